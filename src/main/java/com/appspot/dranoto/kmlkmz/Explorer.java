/*
 * Browses the device's directories and lists only the files this app handles: subdirectories,
 * JPEGs that carry EXIF data, and .kml and .kmz files. It can also turn one tapped JPEG into a
 * single-placemark KMZ. browseTo sorts a directory's entries and hands them to fill. fill resets
 * the shared counters and seeds fileEntries with the ".." and creator rows, then a LoadDirectory
 * task classifies each file off the main thread and publishes accepted ones to the list that
 * SelectedItemArrayAdapter draws. Tapping a JPEG opens a name dialog; BuildKmz then writes a KML
 * and two PNGs into the home directory, zips them and offers the result to DialogEarthEmail, which
 * emails it or opens it through Viewer. Static counters and flags carry state between the loader,
 * the adapter, the dialogs and later instances, while preferences keep the path, the sort settings
 * and filebase across onPause and onResume.
 */
package com.appspot.dranoto.kmlkmz;

import android.app.ActivityManager;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.dranoto.touchimage.TouchImageViewDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.comparator.NameFileComparator;

/**
 * The static fields belong to the class, not the instance, so a recreated activity in the same
 * process starts with the previous flags and counts until fill or onCreate resets them.
 */
public class Explorer extends ListActivity {

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 milliseconds, which fits in an int before it is widened to
	 * long.
	 */
	static final long dayMillis = 1000 * 60 * 60 * 24;
	/**
	 * Lets only one image dialog open at a time: startViewImageDialog sets it and OnDoneListener
	 * clears it when the dialog closes.
	 */
	private static boolean viewingImage = false;

    /**
     * Shown in the ".." row as "processed N/M"; fill zeroes it and the loader raises it once per
     * file, hidden or not.
     */
    private static int processedFiles;
    private static int totalFiles;
    /**
     * Holds the name of the last tapped file, which makeFileKMZ replaces with the new .kmz name.
     * It is saved in preferences and read by startViewer and ClearHome.
     */
    public static String filebase = "";
    /**
     * Absolute path of the directory last passed to fill; OnReadyListener puts the new KMZ's base
     * name under it.
     */
    private static String dirbase = "";
    private static int kmlCount = 0;
    private static int kmzCount = 0;
    /**
     * Volatile because ClearHome clears it on a worker thread while startClearingHome polls it on
     * the main thread.
     */
    private static volatile boolean clearHomeRunning = false;
    /**
     * Goes true on the first progress update and false on cancel or completion. It gates the
     * creator row, the colour of the ".." row and the wait in runBuildKmz.
     */
    private static boolean loaderRunning = false;
    /**
     * Result of zipFiles, reset in BuildKmz.onPreExecute and read in its onPostExecute to choose
     * between the Earth dialog and a failure toast.
     */
    private static boolean kmzCreated = false;
    private static int exifCount = 0;
    /**
     * Filled by the loader's background thread with every JPEG that has EXIF data and cleared by
     * fill for each new listing.
     */
    public static ArrayList<File> exifFiles = new ArrayList<File>();

	private static String TAG="KMLZ to Earth";
	/**
	 * The adapter is built on this exact list, so adding to it and then calling
	 * notifyDataSetChanged is how rows appear. Row 0 is ".." unless the directory has no parent.
	 */
	private List<File> fileEntries = new ArrayList<File>();
	
    private String sortType;
	private String sortDir;
	private TextView currentPath;
	private Button sortTypeButton;
	private Button sortDirButton;
	private File currentDirectory = new File("/");
	/**
	 * Recreated on every onResume and attached as the list adapter there.
	 */
	private SelectedItemArrayAdapter directoryList;
	private static boolean runningEarth = false;
	private String filename;
	private String filejpg;
	private StringBuffer sb;
	private StringBuffer head;
	private ArrayList<String> markerStyles;
	private BuildKmz builderTask;
	private LoadDirectory loadDirTask;
	/**
	 * Set in onCreate to "/mnt/" if that path is a directory, else "/". It is also the label on
	 * the root button.
	 */
	private static String rootFile = "/mnt/";
	/**
	 * Fallback for the saved path; on first run it makes the browser open at "/".
	 */
	private String path = "/";
	private Typeface font;
	/**
	 * Application context stored in onCreate; the adapter, the loader and the dialogs use it for
	 * resources and intents.
	 */
	private static Context context;
	private static final int ACTIVITY_CREATE = 100;
	/**
	 * Menu ids are offsets from MENU, so the four items get ids 11 to 14.
	 */
	private static final int MENU = 10;
    private static final int MENU_ABOUT = MENU + 1;
    private static final int MENU_EARTH = MENU + 2;
    private static final int MENU_KMLZ = MENU + 3;
    private static final int MENU_CLEAR_HOME = MENU + 4;
	
	private AdView adView;
	private static final String MY_AD_UNIT_ID = "YOUR_AD_UNIT_ID";
	private AdRequest request;
	private LinearLayout layout;
	
    /**
     * Each read falls back to the field's current value. sortType is still null on first run,
     * which setSortType turns into date order; sortDir falls back to the ascending value set in
     * onCreate.
     */
    private void getPrefs() {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        filebase = mPrefs.getString(getString(R.string.filename), filebase);
        path = mPrefs.getString(getString(R.string.path_out), path);
        sortType = mPrefs.getString(getString(R.string.sort_type), sortType);
    	sortDir  = mPrefs.getString(getString(R.string.sort_dir),  sortDir);
        // currentDirectory follows the saved path even if it no longer exists; onResume checks
        // that it is a directory before listing it.
        currentDirectory = new File(path);
    }

    /**
     * Copies currentDirectory into path first, so the saved path is wherever the user is browsing
     * now. commit writes synchronously.
     */
    private void setPrefs() {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = mPrefs.edit();
        path = currentDirectory.getAbsolutePath();
        editor.putString(getString(R.string.path_out), path);
        editor.putString(getString(R.string.sort_type), sortType);
        editor.putString(getString(R.string.sort_dir), sortDir);
        editor.putString(getString(R.string.filename), filebase);
        editor.commit();
    }

    @Override 
    protected void onPause() {
    	super.onPause();
    	// Preferences are saved before the loader is stopped, so the directory being loaded is
    	// still the one remembered.
    	setPrefs();

        // A paused activity stops its loader and clears the flag, so the creator row does not wait
        // on a task that will never finish.
        if (loaderRunning) {
            if (loadDirTask != null ) { 
                loadDirTask.cancel(true); }
            loaderRunning = false;
        }    	
	}

	/*
	   Menu Items
	 */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        menu.add(0, MENU_ABOUT, 0, R.string.menu_about);
        menu.add(0, MENU_EARTH, 0, R.string.manage_earth);
        menu.add(0, MENU_KMLZ, 0, R.string.manage_kmlz);
        menu.add(0, MENU_CLEAR_HOME, 0, R.string.clear_home);
        return result;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
        case MENU_ABOUT:
        	dialogAbout();
            break;
        case MENU_EARTH:
            manageEarth();
            break;
        case MENU_KMLZ:
            manageKmlz();
            break;
        case MENU_CLEAR_HOME:
        	confirmClearHome();
            break;
        }
        // Each handled item still falls through to the superclass, and its result is what is
        // returned.
        return super.onMenuItemSelected(featureId, item);
    }

	
	@Override
	protected void onResume() {
		super.onResume();
		// Order matters on first run: setSortType with null sets sortDir to descending, and
		// setSortDir then reads that updated field, so the list opens newest first.
		getPrefs();
    	setSortType(sortType);
    	setSortDir(sortDir);
		directoryList = new SelectedItemArrayAdapter();
		setListAdapter(directoryList);
		this.request = new AdRequest();
	    // A fresh ad request is loaded into the banner on every resume.
	    adView.loadAd(request);
		
        File testDir = new File(currentDirectory.getAbsolutePath());
        // A saved path that is no longer a directory, such as an unmounted card, falls back to
        // "/".
        if (!testDir.isDirectory()) { 
        	currentDirectory = new File("/"); }
        if (!runningEarth) { browseTo(currentDirectory); }
        else {
         	browseTo(currentDirectory);
        	directoryList.notifyDataSetChanged();
        }
        // Cleared after the refresh, so only the resume right after opening the viewer takes the
        // runningEarth branch.
        runningEarth=false;
        Log.d(TAG, "Resumed Explorer Activity");
	}

	@Override
	protected void onDestroy() {
	    // The ad view is destroyed before the activity so that it releases its resources first.
	    adView.destroy();
	    super.onDestroy();
	}
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
        // The application context must be set before makeHomeDir, deleteCacheFiles and any adapter
        // use it.
        context = getApplicationContext();
        font = Typeface.createFromAsset(getAssets(), "fonts/Ubuntu-B.ttf");

        Log.d(TAG, "Started Explorer Activity");
		// The layout must be inflated before findViewById and the ad container lookup below.
		setContentView(R.layout.explorer);
		
		// Admob
		
		layout = (LinearLayout) findViewById(R.id.adlayout);
	    // A smart-banner ad view is created in code and added to the adlayout container.
	    adView = new AdView(this, AdSize.SMART_BANNER, MY_AD_UNIT_ID);
	    layout.addView(adView);
		
	    // Ensures the home directory exists and clears cached files each time the activity is
	    // created.
	    FileUtilities.makeHomeDir(context);
		FileUtilities.deleteCacheFiles(context);
		
		// Default direction that getPrefs falls back on when no direction is saved.
		sortDir=getString(R.string.asc);
		
		currentPath = (TextView)findViewById(R.id.current_path);
		currentPath.setTypeface(font);
		TextView sortText = (TextView)findViewById(R.id.sort_text); 
		sortText.setTypeface(font);
		TextView goText = (TextView)findViewById(R.id.go_text); 
		goText.setTypeface(font);
		
		File testRoot = new File("/mnt/");
        if (testRoot.isDirectory()) {
        	rootFile = "/mnt/";
        } else {
        	rootFile = "/";
        }
		
		Button rootButton = (Button)findViewById(R.id.root);
		rootButton.setText(rootFile);
		rootButton.setTypeface(font);
		rootButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) { browseToRoot(); }
		});

		Button homeButton = (Button)findViewById(R.id.home);
		homeButton.setTypeface(font);
		homeButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				browseTo(FileUtilities.getHomeFile(context)); }
		});
		
		Button upButton = (Button)findViewById(R.id.up);
		upButton.setTypeface(font);
		upButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Cancels any running loader before the listing changes; browseTo cancels again,
				// which changes nothing.
				if (loadDirTask != null ) { 
					loadDirTask.cancel(true); }
				upOneLevel(); }
		});
		
		sortTypeButton = (Button)findViewById(R.id.sort_type); 
		sortTypeButton.setTypeface(font);
		sortTypeButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The sort is toggled first so that the re-listing of the same directory uses the
				// new order.
				toggleSortType(sortType);
				browseTo(currentDirectory);
				}
		});
		
		sortDirButton = (Button)findViewById(R.id.sort_direction);
		sortDirButton.setTypeface(font);
		sortDirButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				toggleSortDir(sortDir);
				browseTo(currentDirectory); }
		});
		
		Button refreshButton = (Button)findViewById(R.id.button_refresh);
		refreshButton.setTypeface(font);
		refreshButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				browseTo(currentDirectory); }
		});
	}
	
	/**
	 * Any value other than the alpha string becomes alpha, and alpha becomes date, so the button
	 * alternates between the two and the label always matches sortType.
	 */
	private void toggleSortType(String oldSortType) {
		if (!oldSortType.equals(getString(R.string.alpha))) { 
			sortType = getString(R.string.alpha);
			sortTypeButton.setText(getString(R.string.alpha));
    	} else {
    		sortType = getString(R.string.date);
    		sortTypeButton.setText(getString(R.string.date));
    	}
    }

    /**
     * A null value means no saved preference; it defaults to date and also forces descending
     * order. Any unrecognised string is treated as date.
     */
    private void setSortType(String newSortType) {
    	if (newSortType == null) {
    		sortType = getString(R.string.date);
    		sortTypeButton.setText(getString(R.string.date));
    		sortDirButton.setText(getString(R.string.desc));
    		sortDir=getString(R.string.desc);
    	} else {
    		if (newSortType.equals(getString(R.string.alpha))) { 
    			sortType = getString(R.string.alpha);
    			sortTypeButton.setText(getString(R.string.alpha));
    		} else {
    			sortType = getString(R.string.date);
    			sortTypeButton.setText(getString(R.string.date));
    		}
    	}  
    }

    /**
     * Any value other than the ascending string becomes ascending, and ascending becomes
     * descending.
     */
    private void toggleSortDir(String oldSortDir) {
        if (!oldSortDir.equals(getString(R.string.asc))) { 
        	sortDirButton.setText(getString(R.string.asc)); 
        	sortDir = getString(R.string.asc);
        } else {
        	sortDirButton.setText(getString(R.string.desc));
        	sortDir = getString(R.string.desc);
        }
    }

    /**
     * newSortDir must not be null; onResume satisfies this because onCreate sets sortDir before
     * getPrefs falls back to it. Any value other than ascending becomes descending.
     */
    private void setSortDir(String newSortDir) {
        if (newSortDir.equals(getString(R.string.asc))) { 
        	sortDirButton.setText(getString(R.string.asc)); 
        	sortDir = getString(R.string.asc);
        } else {
        	sortDirButton.setText(getString(R.string.desc));
        	sortDir = getString(R.string.desc);
        }
    }

		
	private void browseToRoot() {
		browseTo(new File(rootFile)); }
	
	/**
	 * At "/" getParent is null, so the up button does nothing there.
	 */
	private void upOneLevel() {
		if(this.currentDirectory.getParent() != null) {
			this.browseTo(this.currentDirectory.getParentFile()); }
	}
	
	/**
	 * A non-directory argument is ignored and the current listing stays. An unreadable directory
	 * still becomes current, with only the placeholder rows listed.
	 */
	private void browseTo(final File aDirectory) {
		if (loadDirTask != null) { 
			loadDirTask.cancel(true); }

		Log.d(TAG, "browseTo(" + aDirectory.toString() + ")");
		
		if (aDirectory.isDirectory()) {
			this.currentDirectory = aDirectory;
			// The label gets a trailing slash except at the root, e.g. "/mnt/sdcard/" but just
			// "/".
			if (!aDirectory.getAbsolutePath().equals("/")) {
				this.currentPath.setText(getString(R.string.current_path)
			+ " " + currentDirectory.getPath() + "/");} 
			else { this.currentPath.setText(getString(R.string.current_path)
			+ " " + currentDirectory.getPath()); }
			// listFiles returns null on an I/O error or when the directory can't be read; fill
			// handles that by showing only the fixed rows.
			File[] files = aDirectory.listFiles();

	        if (files != null) {
	            // Arrays with zero or one entry need no sorting.
	            if (files.length > 1) {
	                if (sortType.equals(getString(R.string.alpha))) {
	                	if (sortDir.equals(getString(R.string.asc))) {
	        	            Arrays.sort(files, NameFileComparator.NAME_COMPARATOR);
	                	} else { Arrays.sort(files, NameFileComparator.NAME_REVERSE); }
	                }
	                if (sortType.equals(getString(R.string.date))) {
	                	if (sortDir.equals(getString(R.string.asc))) {
	               			 // Compares the lastModified times as Long values; the descending
	               			 // comparator below swaps f1 and f2 instead of negating, so a file
	               			 // from 10:00 sorts before one from 11:00 here and after it there.
	               			 Arrays.sort(files, new Comparator<File>() {
	                     		public int compare(File f1, File f2) {
	                     			return Long.valueOf(f1.lastModified()).compareTo(
	                     		            f2.lastModified()); } });
	                	} else {
	                		Arrays.sort(files, new Comparator<File>() {
	                			public int compare(File f1, File f2) {
	                				return Long.valueOf(f2.lastModified()).compareTo(
	                      		            f1.lastModified()); } });
	                	}
	                }
	            }
	        }
	        fill(files);
		}
	}

	/**
	 * Zeroes every counter before the new task starts, so the ".." row starts at 0/N. The ".." and
	 * creator rows are added before any file so that they stay on top.
	 */
	private void fill(File[] files) {
		processedFiles = 0;
		kmlCount = 0;
		kmzCount = 0;
		totalFiles = 0;
		fileEntries.clear();
		exifFiles.clear();
		exifCount = 0;
        dirbase = currentDirectory.getAbsolutePath();
        
		// The ".." row is only added when there is a parent, so at "/" the creator row is row 0.
		if(this.currentDirectory.getParent() != null)
			this.fileEntries.add(new File(".."));
		this.fileEntries.add(new File(getString(R.string.start_kmz_creator)));
		// Refreshes at once, so an empty directory still shows the placeholder rows with zero
		// counts.
		directoryList.notifyDataSetChanged();

        if (files == null) { return; }
        if (files.length == 0) { return; }
        else {
        	// Counts every entry, including hidden or skipped ones, so "processed" reaches this
        	// number even though fewer rows appear.
        	totalFiles = files.length;    
            loadDirTask=new LoadDirectory(); 
            loadDirTask.execute(files);
            Log.d(TAG, "Updated Explorer Activity files");
		}
	}
	
	/**
	 * Takes the sorted File array and publishes each accepted file, or null for a skipped one, to
	 * the main thread in the array's order.
	 */
	private class LoadDirectory extends AsyncTask<File, File, Void> {
		
		protected void onPreExecute() {
			// The path label is dimmed while loading and set back to white in onPostExecute.
			currentPath.setTextColor(context.getResources()
					.getColor(R.color.rocket_white));
		}
		
        @Override
		protected void onCancelled() {
        	loaderRunning = false;
			return;
		}
		
		/**
		 * publishProgress(null) reaches this method as a null array, so skipped files only refresh
		 * the rows. That keeps the processed count in the ".." row moving even when nothing is
		 * added. An update that a cancelled loader had already queued changes nothing.
		 */
		protected void onProgressUpdate(File... valueSet) {
			if (isCancelled()) { loaderRunning=false; return; }
			else { loaderRunning = true; }
			if (valueSet != null) { 
				// A dot-named .kml, .kmz or EXIF JPEG is counted in the background but dropped
				// here, so the counts can exceed the listed rows.
				if (!valueSet[0].getName().startsWith(".")) {
					fileEntries.add(valueSet[0]);
				}
			}
	    	directoryList.notifyDataSetChanged();
		}
		
        protected void onPostExecute(Void feed) {
        	loaderRunning = false;
			currentPath.setTextColor(Color.WHITE);
	        Log.d(TAG, "Updated Explorer list of files");
		}

		@Override
		protected Void doInBackground(File... files) {
			// Creates the cache directory plus the listed directory's own path, e.g. /mnt/sdcard
			// becomes <cache>/mnt/sdcard. files is never empty here because fill returns early on
			// an empty array.
			String cacheDir = getCacheDir().getAbsolutePath();
			File currentDir = new File(cacheDir + files[0].getParent());
			currentDir.mkdirs();
			// About 50 ms is spent per file, so 200 entries take at least 10 seconds. cancel(true)
			// interrupts the sleep, and the isCancelled check right after then ends the loop.
			long timeout = 50;
			exifCount = 0;
			kmlCount = 0;
			kmzCount = 0;
			for (File file : files) {
				try {
					Thread.sleep(timeout);
				} catch (InterruptedException e) { }
				if (isCancelled()) {
					loaderRunning = false;
					return null;
				}
				// Incremented before classification, so skipped files also move the processed
				// count.
				processedFiles++;
				// Extensions are matched without regard to case. A JPEG is listed only if ExifFile
				// finds EXIF data, and each listed JPEG is recorded in exifFiles for later use.
				if ((file.getName().toLowerCase().endsWith(".jpg")) ||
						(file.getName().toLowerCase().endsWith(".jpeg"))) {
					if (ExifFile.fileHasExif(file.getAbsolutePath())) {
						exifFiles.add(file);
						exifCount++;
						publishProgress(file);
					} else {
							publishProgress(null);
					}
				}
				else if (file.getName().toLowerCase().endsWith(".kml")) {
					kmlCount++;
					publishProgress(file); 	}
				else if (file.getName().toLowerCase().endsWith(".kmz")) {
					kmzCount++;
					publishProgress(file); 	}
				else { 
					// For other names, hidden entries and the names BackupPlus and tmp are
					// skipped. A directory is listed if it is writable, if it is named mnt, or if
					// external storage is mounted read-only. Plain files of other types are
					// skipped.
					if (file.getName().startsWith(".")) {
						publishProgress(null); }
					else if (file.getName().equals("BackupPlus")) {
						publishProgress(null); }
					else if (file.getName().equals("tmp")) {
						publishProgress(null); }
					else if (file.isDirectory() && file.canWrite()) {
						publishProgress(file); }
					else if (file.isDirectory() && file.getName().equals("mnt")) {
						publishProgress(file); }
					else if (file.isDirectory() && 
							Environment.getExternalStorageState().equals("mounted_ro") ) {
						publishProgress(file); }
					 else { publishProgress(null); }
				}
			 }
			// A loader cancelled while it read the last file leaves the flag cleared.
			loaderRunning = !isCancelled();
			return null;
		}
	}
	    
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// An ArrayAdapter's item id equals its position, so this indexes fileEntries directly.
		final int selectionRowID = (int) id;
		final String selectedFileString = this.fileEntries.get(selectionRowID).getName();
		// fill never adds a "." row, but tapping one would reload the current directory.
		if (selectedFileString.equals(".")) {
			if (loadDirTask != null ) { 
				loadDirTask.cancel(true); }
			browseTo(currentDirectory);
		} else if (selectedFileString.equals("..")) {
			if (loadDirTask != null ) { 
				loadDirTask.cancel(true); }
			upOneLevel();
			
		} else if (selectedFileString.equals(getString(R.string.start_kmz_creator))) {
			// Creator opens only when the finished listing has at least one EXIF JPEG. Preferences
			// are saved first so that the current path is stored for it.
			if ((exifCount > 0) && (!loaderRunning)) {
				setPrefs();
				Intent intent = new Intent(context, Creator.class);
				startActivityForResult(intent, ACTIVITY_CREATE);
			} else { if (!loaderRunning) { 
				Toast toast = Toast.makeText(context, getString(R.string.at_least_one_found), Toast.LENGTH_LONG);
				toast.show();
			} else {
				Toast toast = Toast.makeText(context, getString(R.string.wait_for_images), Toast.LENGTH_LONG);
				toast.show();
				}
			}
		} else {
			if (loadDirTask != null ) { 
				loadDirTask.cancel(true); }
			// Other taps cancel the loader first, so a new listing or a KMZ build does not run
			// beside it.
			File clickedFile = this.fileEntries.get(selectionRowID);
			if(clickedFile != null) {
				  if(clickedFile.isDirectory()) {
					  this.browseTo(clickedFile); }
				  else {
					  filebase = clickedFile.getName();
					  // Only directories, EXIF JPEGs, .kml and .kmz files are ever listed. A
					  // trailing "g" or "G" therefore picks out the JPEGs, and everything else goes
					  // to the Earth/email dialog.
					  if (clickedFile.getName().toLowerCase().endsWith("g")) {
						  filejpg = clickedFile.getAbsolutePath();
						  filename = clickedFile.getAbsolutePath();
						  startCreatingKMZ();
					  } else { dialogEarth(clickedFile); }
				  }
			  }
		}
	}
	
	
    /**
     * Opens the system app-details page for the Earth package, and only if isGoogleEarthInstalled
     * finds it.
     */
    private void manageEarth() {
        if (isGoogleEarthInstalled()==true) { 
            Intent intentManage = new Intent();
            intentManage.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intentManage.setData(Uri.parse("package:com.google.earth"));
            startActivity(intentManage);
        }
    }

    /**
     * Opens the system app-details page for this app's own package.
     */
    private void manageKmlz() {
        Intent intentManage = new Intent();
        intentManage.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intentManage.setData(Uri.parse("package:com.appspot.dranoto.kmlkmz"));
        startActivity(intentManage);
    }

	private void dialogEarth(File file) {
		if (loadDirTask != null ) { 
			loadDirTask.cancel(true); }
    	// The prompt is made as do_you_want_to, then the file name, then view_earth; the dialog
    	// reports the choice to OnEarthDialogListener.
    	String dMessage = this.getResources().getString(R.string.do_you_want_to);
    	dMessage += " " + file.getName() + " ";
    	dMessage += this.getResources().getString(R.string.view_earth);
		
		DialogEarthEmail earthDialog 
		= new DialogEarthEmail(
				this, dMessage, file, new OnEarthDialogListener());
		earthDialog.show();
    }

    private void sendEmailAttachment(String filename) {
    	Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        Log.v(this.getClass().getSimpleName(), "filename=" + Uri.parse("file://" + filename));
        emailIntent.setType(getString(R.string.mime_binary));
        emailIntent.putExtra(android.content.Intent.EXTRA_STREAM,
        		Uri.parse("file://" + filename));
        startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));
     }

    public void dialogAbout() {
    	String dMessage = getResources().getString(R.string.about);
    	final DialogOkay aboutDialog = new DialogOkay(this, dMessage);
    	aboutDialog.show();
    }

	/**
	 * Runs on ClearHome's worker thread. The web service is stopped before any file is deleted.
	 * Only names ending in ".png" are deleted, though the log line runs for every entry.
	 */
	private void clearHome() {
		if (isWebServiceRunning()) {
			stopServer();
		}
		File homeFile = FileUtilities.getHomeFile(this);
	    File[] fileEntries = homeFile.listFiles();
		for (File file : fileEntries) {
			if (file.getName().endsWith(".png")) {
				file.delete(); }
			Log.d(TAG, "Deleted home file: " + file.getName());
		}
	}
	
	/**
	 * The clear and exit dialogs share OnOkayListener and are told apart by the title string.
	 */
	private void confirmClearHome() {
    	String message = getResources().getString(R.string.clear_home_confirm) + " " + 
    	FileUtilities.getHomeDir(context) + "?";
    	String title = getString(R.string.clear_home);
		DialogOkayCancel clearDialog 
		= new DialogOkayCancel(
				this, message, title, new OnOkayListener());
		clearDialog.show();
	}
	
	private void confirmExit() {
    	String message = getString(R.string.exit_app_confirm);
    	String title = getString(R.string.exit_app);
		DialogOkayCancel myDialog 
		= new DialogOkayCancel(
				this, message, title, new OnOkayListener());
		myDialog.show();
	}	    

	/**
	 * The back key is consumed and asks for confirmation instead of closing the activity. Other
	 * keys return false without calling super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean trapKey = false;
		switch(keyCode) {
			case KeyEvent.KEYCODE_BACK:
				trapKey = true;
				confirmExit();
				break;
		}
		return trapKey;
	}
	
	/**
	 * Draws three kinds of rows from fileEntries: the creator row, the ".." progress row and file
	 * or directory rows, chosen by name and extension.
	 */
	public class SelectedItemArrayAdapter extends ArrayAdapter<File> {
	
		Drawable drawableKml;
		Drawable drawableKmz;
		Drawable drawableJpg;
		Drawable drawableFolder;
	    /**
	     * Set from the activity's cache directory when the field is created, then reassigned in
	     * the constructor from the application context.
	     */
	    String cacheDir = getCacheDir().getAbsolutePath();
		final float largeFont = 16;
	    
		public SelectedItemArrayAdapter() {
			// The adapter shares fileEntries itself, which is why fill and onProgressUpdate change
			// that list and not the adapter.
			super(context, R.layout.file_row, fileEntries);
			drawableKml = context.getResources().getDrawable(R.drawable.kml_icon);
			drawableKmz = context.getResources().getDrawable(R.drawable.kmz_icon);
			drawableJpg = context.getResources().getDrawable(R.drawable.jpg_icon);
			drawableFolder = context.getResources().getDrawable(R.drawable.folder_icon);
			cacheDir = context.getCacheDir().getAbsolutePath();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
		    // Recycles convertView when it is given. Because rows are reused, each branch sets its
		    // own text, icon and colours.
		    LayoutInflater inflater = getLayoutInflater();
		    View rowView = convertView;
		    if (rowView == null) {
			    rowView = inflater.inflate(R.layout.file_row, null, true);
		    }
				
				TextView textView = (TextView) rowView.findViewById(R.id.file);
				textView.setTypeface(font);
				TextView dateView = (TextView) rowView.findViewById(R.id.file_date);
				dateView.setTypeface(font);
				ImageView imageView = (ImageView) rowView.findViewById(R.id.image);
				LinearLayout imageLayout = (LinearLayout) rowView.findViewById(R.id.image_clickable);
				
				File file = fileEntries.get(position);
				String viewfile = file.getName();
				if (viewfile.startsWith("/")) { viewfile = viewfile.substring(1, viewfile.length()); }
				// Recognised by comparing the row's name with the same string resource that fill
				// used to add it; the second line reads the count, e.g. "3 " followed by
				// exif_files_found.
				if (viewfile.equals(getString(R.string.start_kmz_creator))) {
					if (exifCount == 0) {
						textView.setTextColor(Color.WHITE);
						dateView.setTextColor(getResources().getColor(R.color.rocket_white));
						textView.setText(viewfile);
						dateView.setText(exifCount + " " +
								getString(R.string.exif_files_found));
						imageView.setImageDrawable(drawableJpg);
					} else {
						textView.setText(viewfile);
						dateView.setText(exifCount + " " +
								getString(R.string.exif_files_found));
						imageView.setImageDrawable(drawableJpg);
					}
				} else if (viewfile.startsWith("..")) {
					// The ".." row is white while the loader runs and cyan once it is done. It
					// reads e.g. "..  (processed 12/40 files)" above the KML and KMZ counts.
					if (loaderRunning) {
						textView.setTextColor(Color.WHITE);
						dateView.setTextColor(Color.WHITE);
					} else {
						textView.setTextColor(Color.CYAN);
						dateView.setTextColor(Color.CYAN);
					}
					textView.setText(viewfile + "  (" +
							getString(R.string.processed) + " " +
							String.valueOf(processedFiles) + "/" +
							String.valueOf(totalFiles) + " " +
							getString(R.string.files) + ")");
					imageView.setImageDrawable(drawableFolder);
					dateView.setText(".  " + getString(R.string.kml_files_found) + " " + 
							String.valueOf(kmlCount) + "   " +
							getString(R.string.kmz_files_found) + " " + String.valueOf(kmzCount));
				} else {
					// Date and size are read from the file every time the row is drawn.
					long filedatelong =  fileEntries.get(position).lastModified();
					long filesize =  fileEntries.get(position).length();
					
					textView.setTextColor(Color.WHITE);
					dateView.setTextColor(getResources().getColor(R.color.rocket_white));
			    	textView.setText(viewfile);
			    	if (viewfile.toLowerCase().endsWith(".kml")) {
			    		imageView.setImageDrawable(drawableKml);
			    		dateView.setText(formatDateTime(filedatelong) + "   " +
			    				FileUtilities.formatBytes(Long.valueOf(filesize)));
			    	} else if (viewfile.toLowerCase().endsWith(".kmz")) {
			    		imageView.setImageDrawable(drawableKmz);
			 	    		dateView.setText(formatDateTime(filedatelong) + "   " +
			 	    				FileUtilities.formatBytes(Long.valueOf(filesize)));
			    	} else if (viewfile.toLowerCase().endsWith(".jpg") || 
			    			viewfile.toLowerCase().endsWith("jpeg")) {
				   		if (convertView == null) {
				   			convertView = new ImageView(parent.getContext());
					        ImageView imView = (ImageView) convertView;
					        imView.setPadding(6, 6, 6, 6);
					    }
				   		// The image's path is stored as the clickable layout's tag, so the
				   		// listener reads the path from the view it was given, not from a captured
				   		// row.
				   		final String fileUrl = currentDirectory.getAbsolutePath() + "/" + viewfile;			   		
				   		// BitmapUtils.getIcon gets the thumbnail using the cache directory. The
				   		// image view's minimum size is twice the thumbnail, e.g. 48x36 gives at
				   		// least 96x72.
				   		Bitmap thumb = BitmapUtils.getIcon(file, cacheDir);
				   		if (thumb != null) {
				    		imageView.setImageDrawable(new BitmapDrawable(getResources(), thumb));
				    		imageView.setMinimumWidth(thumb.getWidth() * 2);
				    		int rowH = thumb.getHeight() * 2;
				    		imageView.setMinimumHeight(rowH);
				    		imageView.setPadding(10, 10, 10, 10);
				   		}
				   		dateView.setTextColor(getResources().getColor(R.color.rocket_white));
			  	  		dateView.setText(formatDateTime(filedatelong) + "   " +
			    				FileUtilities.formatBytes(Long.valueOf(filesize)));
				   		imageLayout.setTag(fileUrl);
				   		imageLayout.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
									final String fileImagePath = (String) v.getTag();
									startViewImageDialog(fileImagePath);
								}
						    });
   			    	} else {
			    		// Rows that are not KML, KMZ or JPEG are directories here, so they get the
			    		// folder icon and only the date.
			    		imageView.setImageDrawable(drawableFolder);
			    		dateView.setText(formatDateTime(filedatelong));
			    	}
				}
				return rowView;
			}
		}


		/**
		 * Joins the locale's short date with a 24-hour time. "kk" runs from 1 to 24, so a time 5
		 * seconds after midnight shows as 24:00:05. If either format throws, that part is left
		 * empty.
		 */
		private String formatDateTime(long tempD) {
			String d = "";
			String t = "";
        	DateFormat df = DateFormat.getDateInstance(
        			DateFormat.SHORT, Locale.getDefault());
			try { d = df.format(tempD); }
        	catch (Exception e) { e.printStackTrace(); }
        	df = new SimpleDateFormat("kk:mm:ss");
			try { t = df.format(tempD); }
        	catch (Exception e) { e.printStackTrace(); }
        	return d + " " + t;
		}
	
	
	// Start Viewer
	
    private void startViewer(int appView) {
    	// The viewer gets filebase's safe name as internal_file. The file is copied into the home
    	// directory when safeName changes the name, or when the current directory is not named
    	// home_dir.
    	String safebase = FileUtilities.safeName(filebase);
       	Intent intent = new Intent(context, Viewer.class);
        intent.putExtra(getString(R.string.view), appView);
        intent.putExtra(getString(R.string.internal_file), safebase);
        if (!filebase.equals(safebase)) {
            File fromFile = new File(currentDirectory + "/" + filebase);
            File destFile = new File(FileUtilities.getHomeDir(context) + safebase);
            // A failed copy is only logged, and the viewer is still started with the safe name.
            try { FileUtils.copyFile(fromFile, destFile); }
            catch (IOException e) { e.printStackTrace(); }
        } else if (!currentDirectory.getName().equals(context.getString(R.string.home_dir))) {
            try {  
	    		File fromFile = new File(currentDirectory + "/" + filebase);
	    		File destFile = new File(FileUtilities.getHomeDir(context) + safebase);
				FileUtils.copyFile(fromFile, destFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
        } 
        Log.d(TAG, "Starting Viewer for file: " + filebase);
    	startActivity(intent); 
    }

    
    // Web Service
     
    void stopWebService() {
    	Log.d(TAG, "Stopping WebService");
    	Intent intentWWW = new Intent(this, WebService.class);
        bindService(intentWWW, mConnection, Context.BIND_AUTO_CREATE);
        stopService(intentWWW);
        unbindService(mConnection);
    }
          
	/**
	 * The callbacks are empty; the connection object only pairs each bindService with its
	 * unbindService.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
    	public void onServiceConnected(ComponentName className,
    		IBinder service) { }
    	public void onServiceDisconnected(ComponentName className) {
    	}
    };
    
    /*
       Clearing Home
     */

	private class ClearHome extends AsyncTask<Void, Void, Void> {
		
		protected void onPreExecute() { 
			clearHomeRunning = true;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			FileUtilities.deleteZipFiles(context, filebase);
			clearHome();
			// Cleared here too: startClearingHome waits for it on the main thread, where
			// onPostExecute cannot run meanwhile.
			clearHomeRunning = false;
			return null;
		}
		
        protected void onPostExecute(Void feed) {
            clearHomeRunning = false;
            browseTo(currentDirectory);
        }
	}
    
	/**
	 * Waits in 500 ms steps until no clear is running, then starts a new one.
	 */
	private void startClearingHome() {
        while (clearHomeRunning) {
        	try {
        		Thread.sleep (500);
        	} catch (InterruptedException e) { 
        		e.printStackTrace();
        	}
        }
        new ClearHome().execute();
	}


    
	/*
	 * 
	 *    BuildKMZ stuff 
	 * 
	 */

    private boolean isGoogleEarthInstalled() {
		// Scans every installed application for an exact package-name match.
		String earth = "com.google.earth";
        PackageManager pm = getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);
        boolean installed = false;
        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.equals(earth)) {
            	installed = true;
            	Log.d(TAG, "Google Earth is installed"); }
        }
        if (!installed) { Log.d(TAG, "Google Earth is not installed"); }
        return installed;
    }
    
    
    /*
     * Create KMZ
     */

    private void createKMZ() {
    	sb = new StringBuffer();
        head = new StringBuffer();
    	markerStyles = new ArrayList<String>();
    
    	head.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    	head.append("<kml xmlns=\"http://earth.google.com/kml/2.2\">\n");
    	head.append("<Document>\n");
    	head.append("<name>" + FileUtilities.fileBaseName(filename) + "</name>\n");
    
            String cacheDir = context.getCacheDir().getAbsolutePath();
            // Builds an ExifFile from the tapped JPEG (filejpg), using the cache directory and
            // filebase.
            ExifFile exifFile = ExifFile.getExifFile(new File(filejpg), cacheDir, filebase, true);
            parsePlacemark(exifFile);
    
            sb.append("</Document>\n");
            sb.append("</kml>\n");
    
    	String kmlFile = FileUtilities.fileBaseName(filename) + ".kml";
            try {
                // The .kml is written into the home directory under filename's base name, the same
                // name that makeFileKMZ later puts in the archive.
                FileOutputStream out = new FileOutputStream(FileUtilities.getHomeDir(context) + kmlFile);
                out.write(head.toString().getBytes());
        	    out.write(sb.toString().getBytes());
        	    out.close();
        	    Log.d(TAG, kmlFile + " file written");
    	
            } catch (IOException e) {
        	    // On a write failure it returns before zipping, so kmzCreated stays false from
        	    // onPreExecute and the failure toast is shown.
        	    Log.d("CSV", "Could not write file " + kmlFile + e.getMessage());
        	    return;	
            }
            makeFileKMZ(exifFile);
        }

    /**
     * Builds the placemark balloon as an HTML table of the EXIF fields. The image and the title
     * link to "<safe name>.png", the full-size PNG that makeFileKMZ writes under that name and
     * adds to the same archive.
     */
    private String parsePlacemarkHtml(ExifFile file) {
        StringBuffer html = new StringBuffer();
        String imgname = file.getSafeName() + ".png";
        html.append("<div align=\"center\">\n");
        html.append("<a href=\"" + imgname + "\"><img width=\"40%\" src=\"" + imgname + "\"></a>\n");
        html.append("<a href=\"" + imgname + "\"><h2>" + file.getName() + "</h2></a>\n");
        html.append("<h3>EXIF Data</h3>\n");
        html.append("</div>\n");
        html.append("<table width=\"90%\" align=\"center\"><tr><td>\n");
        html.append("Date/Time:");
        html.append("</td><td>" + file.getDate() + "</td></tr><tr><td>\n");
        html.append("Width:");
        html.append("</td><td>" + file.getWidth() + "</td></tr><tr><td>\n");
        html.append("Height:");
        html.append("</td><td>" + file.getHeight() + "</td></tr><tr><td>\n");
        html.append("Latitude:");
        html.append("</td><td>" + file.getLat() + "</td></tr><tr><td>\n");
        html.append("Longitude:");
        html.append("</td><td>" + file.getLon() + "</td></tr><tr><td>\n");
        html.append("Altitude:");
        html.append("</td><td>" + file.getAltitude() + "</td></tr><tr><td>\n");
        html.append("Altitude Ref:");
        html.append("</td><td>" + file.getAltRef() + "</td></tr><tr><td>\n");
        html.append("Aperture:");
        html.append("</td><td>" + file.getAperature() + "</td></tr><tr><td>\n");
        html.append("Exposure:");
        html.append("</td><td>" + file.getExposure() + "</td></tr><tr><td>\n");
        html.append("Flash:");
        html.append("</td><td>" + file.getFlash() + "</td></tr><tr><td>\n");
        html.append("Focal Length:");
        html.append("</td><td>" + file.getFocal() + "</td></tr><tr><td>\n");
        html.append("ISO");
        html.append("</td><td>" + file.getIso() + "</td></tr><tr><td>\n");
        html.append("Make");
        html.append("</td><td>" + file.getMake() + "</td></tr><tr><td>\n");
        html.append("Model");
        html.append("</td><td>" + file.getModel() + "</td></tr></table>\n");
        return html.toString();
    }

    /**
     * Writes one Placemark into sb. Its styleUrl "#<marker>Map" matches the StyleMap id that
     * parseIconStyles writes into head.
     */
    private void parsePlacemark (ExifFile file) {

        sb.append("<Placemark>\n");
        String tag = file.getMarker();
        sb.append("<name><![CDATA[" + tag + "]]></name>\n");
        String marker = file.getSafeName();
        String latitude = file.getLat();
        String longitude = file.getLon();
        sb.append("<description><![CDATA[" + parsePlacemarkHtml(file) + "]]></description>\n");
        markerStyles.add(marker);
        parseIconStyles(marker);   
        sb.append("<styleUrl>#" + marker  + "Map</styleUrl>\n");
        String coord;
        // KML coordinates put longitude first, so lat "48.85" and lon "2.35" become "2.35,48.85".
        coord = longitude  + "," + latitude;
        sb.append("<Point><coordinates>" + coord + "</coordinates></Point>\n");
        sb.append("</Placemark>\n");
    }

    /**
     * Adds a Style whose icon is "<marker>-icon.png" and a StyleMap that points both the normal
     * and highlight keys at that same style.
     */
    private void parseIconStyles(String marker) {
        String iconFile = marker + "-icon.png";
        head.append("<Style id=\"" + marker + "\">\n");
        head.append("<IconStyle>\n" + "<Icon>\n");
        head.append("<href>" + iconFile + "</href>" + "</Icon>\n" + "</IconStyle>\n" + "</Style>\n");
        head.append("<StyleMap id=\"" + marker + "Map\">\n");
        head.append("<Pair><key>highlight</key><styleUrl>#" + marker + "</styleUrl></Pair>\n");
        head.append("<Pair><key>normal</key><styleUrl>#" + marker + "</styleUrl></Pair>\n" + "</StyleMap>\n");
    }

    /**
     * Writes the two PNGs into the home directory and zips them with the .kml as three entries:
     * the KML, the full image and the icon. Any exception skips the zip, so kmzCreated stays
     * false.
     */
    private void makeFileKMZ(ExifFile file) {
        int IMAGE_DEFAULT_SIZE = 4;
        String homedir = FileUtilities.getHomeDir(context);
        try {
            String [] files = new String [3];
            String kmlFile = FileUtilities.fileBaseName(filename) + ".kml";
            files[0] = kmlFile;
            String imgFile = file.getSafeName() + ".png";
            files[1] = imgFile;
            // The image is decoded with IMAGE_DEFAULT_SIZE as both size arguments, and the bitmap
            // is written as PNG bytes.
            Bitmap bitmap = BitmapUtils.decodeFile(file.getFile(), IMAGE_DEFAULT_SIZE, IMAGE_DEFAULT_SIZE);
            FileOutputStream out = new FileOutputStream(homedir + imgFile);
            out.write(BitmapUtils.getBitmapAsByteArray(bitmap));
            out.close();
            imgFile = file.getSafeName() + "-icon.png";
            files[2] = imgFile;
            // The ExifFile's own thumbnail is saved as the placemark icon named in
            // parseIconStyles.
            bitmap = file.getThumb();  
            FileOutputStream out1 = new FileOutputStream(homedir + imgFile);
            out1.write(BitmapUtils.getBitmapAsByteArray(bitmap));
            out1.close();
            Log.d(TAG, "Wrote images for " + file.getName());
            // filebase becomes the .kmz name chosen in the dialog before zipping. BuildKmz.onPostExecute
            // then offers that archive, and OnEarthDialogListener resolves it in the home directory by
            // name.
            filebase = FileUtilities.fileBaseName(filename) + ".kmz";
            kmzCreated = FileUtilities.zipFiles(context, files, filebase);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /*
     * Builds the KMZ on a separate thread with a progress dialog
     */

	private class BuildKmz extends AsyncTask<Void, Void, Void> {
    	
        /**
         * Built with the activity as its context when the task object is created in runBuildKmz.
         */
        private ProgressDialog progressDialog = new ProgressDialog(Explorer.this);

		protected void onPreExecute() {
			this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			this.progressDialog.setMessage(getString(R.string.creating_kmz));
		    this.progressDialog.show();
		    // Reset before the build, so a failure at any step leaves it false.
		    kmzCreated = false;
		}
       
		@Override
		protected Void doInBackground(Void... params) {
			// All file I/O for the KMZ happens here, off the main thread.
			createKMZ();
			return null;
		}

        @Override
        protected void onPostExecute(Void feed) { 
        	try {
	        	this.progressDialog.dismiss();
	        	// Only getName() of this relative File is used later. The listener prefixes the
	        	// home directory itself. Only a KMZ that was zipped whole is offered.
	        	if (kmzCreated) {
	        		dialogEarth(new File(filebase));
	        	} else {
	        		Toast.makeText(context, getString(R.string.not_created), Toast.LENGTH_LONG).show();
	        	}
	    	} catch (Exception e) { e.printStackTrace(); }
            Log.d(TAG, "Finished Creating KMZ file");
        }
    }
    
    /**
     * Offers fileBaseName(filename) plus ".kmz" as the default name; the message shows the home
     * directory the file will be written to.
     */
    private void startCreatingKMZ() {
		// A cancelled loader lists no more files, so runBuildKmz need not wait for it.
		if (loadDirTask != null ) { 
			loadDirTask.cancel(true); }
		// The flag is cleared at once, not left to onCancelled, so the wait loop in runBuildKmz
		// ends.
		loaderRunning = false;
		String name = FileUtilities.fileBaseName(filename) + ".kmz";
    	String title = getString(R.string.create_kmz);
    	String message = getString(R.string.choose_filename) + FileUtilities.getHomeDir(context);
    	String button = title;
    	DialogEditText myDialog = 
    			new DialogEditText(
    					this, name, title, message, button, new OnReadyListener());
    	myDialog.show();	
    }

    /*
     * Called after creating a file name in the Dialog.
     */
    private class OnReadyListener implements DialogEditText.ReadyListener {
        public void ready(String name, String title) {
        	if (title.equals(getString(R.string.create_kmz))) {
        		String s = FileUtilities.safeName(name);
        		filename = dirbase + "/" + s;
		        runBuildKmz(); }
        }
    }
    
    /**
     * Cancels a previous builder that has not already been cancelled, waits in 1-second steps
     * while loaderRunning is set, then executes the new task.
     */
    private void runBuildKmz() {
		if (builderTask != null) { 
			if (!builderTask.isCancelled()) { 
        		builderTask.cancel(true); }
		}
        builderTask = new BuildKmz();
        long millis = 1000;
        while (loaderRunning) {
        	try {
        		Thread.sleep (millis);
        	} catch (InterruptedException e) { 
        		e.printStackTrace();
        	}
        }
		builderTask.execute();
    }
   
    private class OnEarthDialogListener implements DialogEarthEmail.DialogListener {
    	
      	/**
      	 * Email attaches a tapped file (an absolute path) itself, and a KMZ just built (a bare name)
      	 * from the home directory. Choosing Earth sets runningEarth so that onResume refreshes the list.
      	 */
      	public void answer(File file, String type) {
      		if (type.equals(getString(R.string.send_email))) {
      			sendEmailAttachment(file.isAbsolute() ? file.getPath() : FileUtilities.getHomeDir(context) + file.getName()); } 
      		else if (type.equals(getString(R.string.google_earth))) {
      			runningEarth=true; 
   				if (loadDirTask != null ) { 
   					loadDirTask.cancel(true); }
   				// startViewer reads filebase, not the file passed in; after a build, filebase
   				// already holds the new archive's name.
   				startViewer(Constants.EARTH); }
    	}
    }
    
    
    /*
     * Handles the answers of the exit and clear home dialogs
     */
    private class OnOkayListener implements DialogOkayCancel.OkayListener {
    	public void okay(Boolean answer, String type) {
        	if (type.equals(getString(R.string.exit_app))) {			
        		if (answer) {
        			// On exit, a running web service is stopped before finish.
        			if (isWebServiceRunning()) { stopServer(); }
    				finish();
        		}
        	} else if (type.equals(getString(R.string.clear_home))) {
        		if (answer) { 
        			startClearingHome();
        		}
        	}
    	}
    }
    
    
    /*
     * Viewing Images
     */

    private void startViewImageDialog(String filepath) { 
    	if (!viewingImage) { 
    		viewingImage = true; 
    		Display display = getWindowManager().getDefaultDisplay(); 
    		int screenWidth = display.getWidth();
    		int screenHeight = display.getHeight();
    		TouchImageViewDialog myDialog = new TouchImageViewDialog(this, 
    				filepath, screenWidth, screenHeight, new OnDoneListener());
    		myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    		myDialog.show();
    	}
    }
    
    public class OnDoneListener implements TouchImageViewDialog.DoneListener {
    	public void onDone() { viewingImage = false; }
    }
    
    /*
     *  WebService
     */
    private void stopServer() {
    	ServiceConnection connection = new ServiceConnection() {
    		public void onServiceConnected(ComponentName name, IBinder service) { }
    		public void onServiceDisconnected(ComponentName name) { }
    	};

    	try {
	    	bindService(new Intent(this, WebService.class), connection, Context.BIND_AUTO_CREATE);
	    	stopService(new Intent(this, WebService.class));
	    	unbindService(connection);
    	}catch (Exception e) {
    		e.printStackTrace();
    	}

    }

    /**
     * Integer.MAX_VALUE asks for every running service. A match is any class name containing this
     * app's WebService class name.
     */
    private boolean isWebServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            String serviceString = service.service.getClassName();	
        	if (serviceString.contains("com.appspot.dranoto.kmlkmz.WebService")) {	
        		Log.d(TAG, "WebService is running: " + serviceString);
        		return true;
        	}
        }
		Log.d(TAG, "WebService is not running");
        return false;
    }
    
}
