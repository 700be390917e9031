/*
 * Lists the photos that Explorer.exifFiles holds, lets the user pick some, and packs the picked
 * ones into a KMZ map file. onResume calls getPrefs and then loadFiles, which starts
 * LoadDirectory. That task builds an ExifFile for each photo in the background and appends it to
 * fileEntries on the UI thread. The create button asks for a name, and OnReadyListener then runs
 * BuildKmz. BuildKmz calls createKMZ, which writes one placemark and its styles per selected entry
 * into a KML file, then makeFileKMZ, which writes the images and zips everything. Static counters
 * and the filename, filebase and dirbase fields are shared by the UI handlers and both tasks.
 */
package com.appspot.dranoto.kmlkmz;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class Creator extends ListActivity {
	/**
	 * Set by createKMZ for each build from the selected bytes. It is passed as both size arguments
	 * to BitmapUtils.decodeFile and picks the image width in parsePlacemarkHtml.
	 */
	private static int IMAGE_DEFAULT_SIZE;
	private static final int MENU = 10;
	private static final int MENU_ABOUT = MENU + 1;
	/**
	 * Set while a TouchImageViewDialog is open so that a second tap opens no second dialog;
	 * OnDoneListener clears it.
	 */
	private static boolean viewingImage = false;
	/**
	 * Taken from getBaseContext in onCreate and used for toasts, the adapter and FileUtilities
	 * calls, including from the background builder.
	 */
	private static Context context;
	/**
	 * createKMZ sets this false for each build, so every placemark gets both a full image and an
	 * icon file.
	 */
	private static boolean skipImage = false;
	private static boolean skipIcon = false;
	/**
	 * Read by the wait loop in runBuildKmz before the builder starts.
	 */
	private static boolean loaderRunning = false;
	/**
	 * Result of FileUtilities.zipFiles. BuildKmz clears it before a build, so any failure leaves
	 * it false and onPostExecute shows the not-created toast.
	 */
	private static boolean kmzCreated = false;
	/**
	 * Selection state given to each newly loaded entry. Select all and select none change it
	 * before reloading.
	 */
	private static boolean selectedDefault = true;
	/**
	 * These three counters appear in updateFilesRatio as loaded/total and selected/loaded.
	 */
	private static int loadedFiles = 0;
	private static int selectedFiles = 0;
	private static int totalFiles = 0;
	/**
	 * Sum in bytes of getLength over the selected entries; createKMZ turns it into megabytes to
	 * pick the image scale.
	 */
	private static long fileSizeTotal = 0;
	/**
	 * Running 1-based count in LoadDirectory whose string form becomes each entry's marker, so
	 * markers are unique within one load.
	 */
	private static int exifCount = 0;
	/**
	 * Holds the user's chosen path while building, and after makeFileKMZ the full path of the KMZ
	 * in the home directory. Email and the viewer use that path.
	 */
	private static String filename = "";
	/**
	 * Stored in preferences. createKMZ sets it to a name ending in .kml, and makeFileKMZ then sets
	 * it to the matching .kmz name.
	 */
	private static String filebase = "";
	/**
	 * Parent folder of the first explorer file, set in loadFiles; the chosen KMZ name is placed
	 * under it.
	 */
	private static String dirbase = "";
	private static String TAG = "KMLZ to Earth";

	/**
	 * Backing list of the adapter. It is cleared in loadFiles and appended only in
	 * onProgressUpdate on the UI thread. parseExifFiles locks it while the builder reads it in the
	 * background.
	 */
	private volatile List<ExifFile> fileEntries = new ArrayList<ExifFile>();
	private BuildKmz builderTask;
	private LoadDirectory loadDirTask;
	/**
	 * Placemarks go into sb and styles go into head. head is written first, so styles added while
	 * placemarks are parsed still come before them in the file.
	 */
	private StringBuffer sb;
	private StringBuffer head;
	/**
	 * One name per parsed placemark; its size sets the length of the zip file array.
	 */
	private ArrayList<String> markerStyles;
	private SelectedItemArrayAdapter directoryList;
	private TextView loadedRatioText;
	private TextView selectedRatioText;
	private AdView adView;
	private LinearLayout layout; 
	private AdRequest request;
	private File currentDirectory = new File("/");
	private String path = "/";
	private String sortType;
	private String sortDir;
	/**
	 * Stored in preferences and passed to Viewer as an intent extra.
	 */
	private static int mView = 0;
	private Typeface font;
	private static final String MY_AD_UNIT_ID = "YOUR_AD_UNIT_ID";

	/**
	 * Each read falls back to the field's current value when the key is absent. currentDirectory
	 * is rebuilt from path and checked afterwards in onResume.
	 */
	private void getPrefs() {
	    // Get preferences
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		filebase = mPrefs.getString(getString(R.string.filename), filebase);
		path = mPrefs.getString(getString(R.string.path_out), path);
		dirbase = path + "/";
		sortType = mPrefs.getString(getString(R.string.sort_type), sortType);
		sortDir = mPrefs.getString(getString(R.string.sort_dir), sortDir);
		mView = mPrefs.getInt(getString(R.string.view), mView);
		currentDirectory = new File(path);
	}

	private void setPrefs() {
		// Save user preferences
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = mPrefs.edit();
		// path is overwritten from currentDirectory here, so the stored folder is always
		// currentDirectory's absolute path.
		path = currentDirectory.getAbsolutePath();
		editor.putString(getString(R.string.path_out), path);
		editor.putString(getString(R.string.sort_type), sortType);
		editor.putString(getString(R.string.sort_dir), sortDir);
		editor.putString(getString(R.string.filename), filebase);
		editor.putInt(getString(R.string.view), mView);
		editor.commit();		
	}

	@Override
	protected void onPause() {
		super.onPause();
		path = dirbase;
		setPrefs();
		// Stops the loader while the activity is hidden; onResume starts a fresh one through
		// loadFiles.
		if (loadDirTask != null) {
			loadDirTask.cancel(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_ABOUT, 0, R.string.menu_about);
		return result;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ABOUT:
			// Show about information
			dialogAbout();
			break;
		}
		// The superclass is still called after the about dialog, so other menu handling runs as
		// well.
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		getPrefs();
		request = new AdRequest();
		adView.loadAd(request);
		// A stored folder that no longer exists falls back to the root directory.
		File testDir = new File(currentDirectory.getAbsolutePath());
        if (!testDir.isDirectory()) {
        	currentDirectory = new File("/");
		}
        // Rebuilds the whole list on every resume, so counters and selections restart from
        // selectedDefault.
        loadFiles();
		Log.d(TAG, "Resumed Creator Activity");
	}
	
	@Override
	protected void onDestroy() {
	    adView.destroy();
	      if (builderTask != null) {
	    	  builderTask.cancel(true);
	      }
	      super.onDestroy();
	}
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Log.d(TAG, "Started Creator Activity");
		setContentView(R.layout.creator);
		layout = (LinearLayout)findViewById(R.id.adlayout);	    
		// Count the files found by the explorer
		totalFiles = Explorer.exifFiles.size();
	    // Create the adView
		adView = new AdView(this, AdSize.SMART_BANNER, MY_AD_UNIT_ID);
	    // Add the adView to it
	    layout.addView(adView);
		context = getBaseContext();
        font = Typeface.createFromAsset(getAssets(), "fonts/Ubuntu-B.ttf");
        selectedRatioText = (TextView) findViewById(R.id.selected_ratio);
        selectedRatioText.setTypeface(font);
        loadedRatioText = (TextView) findViewById(R.id.loaded_ratio);
        loadedRatioText.setTypeface(font);
        Button selectAll = (Button) findViewById(R.id.select_all);
        selectAll.setTypeface(font);
        selectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// selectAllFiles sets selectedDefault to true, and loadFiles then recreates every
            	// entry, so all new entries arrive selected.
            	selectAllFiles();
            	loadFiles();
            }
        });
        Button selectNone = (Button) findViewById(R.id.select_none);
        selectNone.setTypeface(font);
        selectNone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	selectNoFiles();
            	loadFiles();
            }
        });
        Button createButton = (Button) findViewById(R.id.button_create);
        createButton.setTypeface(font);
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Building needs at least one selected entry; otherwise only a toast is shown.
            	if (selectedFiles > 0) {
                	startCreatingKMZ();
            	} else {
                    Toast.makeText(context, getString(R.string.at_least_one_selected), Toast.LENGTH_LONG).show();
            	}
            }
        });
        Button refreshButton = (Button) findViewById(R.id.button_refresh);
        refreshButton.setTypeface(font);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	loadFiles();
            }
        });
	}

	private void updateFilesRatio() {
		// For example, 3 entries loaded out of 10 with 2 selected reads "3/10" and "2/3" after the
		// two labels.
		loadedRatioText.setText(getString(R.string.loaded) + "  " + String.valueOf(loadedFiles) + "/" + String.valueOf(totalFiles));
		selectedRatioText.setText(getString(R.string.selected) + "  " + String.valueOf(selectedFiles) + "/" + String.valueOf(loadedFiles));
	}
	
	private void selectAllFiles() {
		// Counts entries while marking them, so selectedFiles ends equal to the list size.
		selectedFiles = 0;
		for (ExifFile file : fileEntries) {
			file.setSelected(true);
			selectedFiles = selectedFiles + 1;
		}
		updateFilesRatio();
		selectedDefault = true;
		directoryList.notifyDataSetChanged();
	}

	private void selectNoFiles() {
		for (ExifFile file : fileEntries) {
			file.setSelected(false);
		}
		selectedDefault = false;
		selectedFiles = 0;
		updateFilesRatio();
		directoryList.notifyDataSetChanged();
	}
	
	/**
	 * Resets the counters and points a new adapter at the emptied fileEntries, then starts a
	 * loader over a copy of Explorer.exifFiles.
	 */
	private void loadFiles() {
		loadedFiles = 0;
		selectedFiles = 0;
		totalFiles = Explorer.exifFiles.size();
		updateFilesRatio();
		File[] files = new File[totalFiles];
		int index = 0;
		fileEntries.clear();
	    directoryList = new SelectedItemArrayAdapter();
	    setListAdapter(directoryList);
		for (File file : Explorer.exifFiles) {
			files[index++] = file;
		}
		// files[0] needs at least one file in Explorer.exifFiles; dirbase comes from that first
		// file's parent folder.
		File currentDir = files[0].getParentFile();
		dirbase = currentDir.getAbsolutePath();
		// Cancels a running loader and pauses 500 ms before starting the next. Updates the old
		// loader already queued are dropped by its isCancelled check.
		if (loadDirTask != null) {
			loadDirTask.cancel(true);
	        try {
	        	long time = 500;
	        	Thread.sleep(time);
	        } catch (InterruptedException e) {
	        }
		}
		loadDirTask = new LoadDirectory();
		loadDirTask.execute(files);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// ArrayAdapter uses the position as the row id, so id indexes fileEntries directly. The
		// click flips the entry and moves both counters by its length.
		int selectionRowID = (int) id;
		ExifFile clickedFile = fileEntries.get(selectionRowID);
		if (clickedFile.isSelected()) {
			clickedFile.setSelected(false);
			selectedFiles = selectedFiles - 1;
			fileSizeTotal = fileSizeTotal - clickedFile.getLength();
			updateFilesRatio();
		} else {
			clickedFile.setSelected(true);
			selectedFiles = selectedFiles + 1;
			fileSizeTotal = fileSizeTotal + clickedFile.getLength();
			updateFilesRatio();
		}
		directoryList.notifyDataSetChanged();
	}

    private void dialogEarth(String filebase) {
    	// Finished saving file, ask about viewing Earth program
		String dMessage = getResources().getString(R.string.do_you_want_to);
		// The message is the file name, the success text, the question text, " it " and the viewer
		// text, in that order. The filebase argument is not used.
		dMessage += " it ";
		dMessage += getResources().getString(R.string.view_earth);
		dMessage = filename + " " + getString(R.string.successfully_created) + dMessage;
		File file = null;
		DialogEarthEmail earthDialog = new DialogEarthEmail(this, dMessage, file,
				new OnEarthDialogListener());
		earthDialog.show();
	}
    
    private class OnEarthDialogListener implements DialogEarthEmail.DialogListener {
		/**
		 * type is matched against string resources. Email attaches filename. The viewer branch
		 * first saves preferences, then copies the file and starts Viewer.
		 */
		public void answer(File file, String type) {
			if (type.equals(getString(R.string.send_email))) {
				sendEmailAttachment();
			} else if (type.equals(getString(R.string.google_earth))) {
				// Save prefs of filebase to open in viewer
				setPrefs();
				startViewer();
			}
		}
	}

	public void dialogAbout() {
		String dMessage = getResources().getString(R.string.about);
		DialogOkay aboutDialog = new DialogOkay(this, dMessage);
		aboutDialog.show();
	}

	private void sendEmailAttachment() {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		Log.v( this.getClass().getSimpleName(), "filename=" + Uri.parse("file://" + filename));
		emailIntent.setType(getString(R.string.mime_binary));
		emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://" + filename));
		startActivity(Intent.createChooser(emailIntent,	getString(R.string.send_email)));
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Back cancels both tasks before finishing and consumes the key. Any other key returns
		// false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (loadDirTask != null) {
				loadDirTask.cancel(true);
			}
			if (builderTask != null) {
				builderTask.cancel(true);
			}
			finish();
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Short date in the default locale plus a 24-hour time. Pattern kk counts hours 01–24, so
	 * 00:30 prints as 24:30. If either part fails to format it becomes an empty string.
	 */
	private String formatDateTime(long tempD) {
		String d = "";
		String t = "";
		DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
		try {
			d = df.format(tempD);
		} catch (Exception e) {
			e.printStackTrace();
		}
		SimpleDateFormat df2 = new SimpleDateFormat("kk:mm:ss");
		try {
			t = df2.format(tempD);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return d + " " + t;
	}
	
	/**
	 * Built over fileEntries itself, so entries that the loader appends appear once
	 * notifyDataSetChanged is called. The view fields are reassigned on every getView call.
	 */
	public class SelectedItemArrayAdapter extends ArrayAdapter<ExifFile> {
		LayoutInflater inflater = getLayoutInflater();
		String cacheDir = getCacheDir().getAbsolutePath();
		ImageView imageView;
		LinearLayout imageLayout;
		CheckBox dateView;
		TextView textView;

		public SelectedItemArrayAdapter() {
			super(context, R.layout.image_row, fileEntries);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A reused row already holds the same children, so both branches look them up in the
			// same way.
			View rowView = convertView;
			if (rowView == null) {
				rowView = inflater.inflate(R.layout.image_row, null, true);
				imageView = (ImageView) rowView.findViewById(R.id.image);
				imageLayout = (LinearLayout) rowView.findViewById(R.id.image_clickable);
				textView = (TextView) rowView.findViewById(R.id.file);
				dateView = (CheckBox) rowView.findViewById(R.id.file_date);
			} else {
				imageView = (ImageView) rowView.findViewById(R.id.image);
				imageLayout = (LinearLayout) rowView.findViewById(R.id.image_clickable);
				textView = (TextView) rowView.findViewById(R.id.file);
				dateView = (CheckBox) rowView.findViewById(R.id.file_date);
			}
			try {
				ExifFile file = fileEntries.get(position);
				imageView.setBackgroundDrawable(new BitmapDrawable(getResources(), file.getThumb()));
				// The minimum size is twice the thumbnail; a 64×48 thumbnail gives 128×96.
				imageView.setMinimumWidth(file.getThumb().getWidth() * 2);
				int rowH = file.getThumb().getHeight() * 2;
				imageView.setMinimumHeight(rowH);
				imageView.setPadding(10, 10, 10, 10);
				// The tag carries this row's photo path, so a recycled row opens the photo it now
				// shows.
				imageLayout.setTag(file.getFile().getAbsolutePath());				
				imageLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String filename = (String)v.getTag();
						startViewImageDialog(filename);
					}
				});
				// The checkbox tag is the entry's marker, which toggleExifFileSelected uses to
				// find the entry.
				dateView.setTag(file.getMarker());
				dateView.setTypeface(font);
				boolean checked = file.isSelected();
				// The listener is removed before restoring the checked state, so filling a
				// recycled row does not toggle the entry or change the counters.
				dateView.setOnCheckedChangeListener(null);
				dateView.setChecked(checked);
				dateView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						String tag = (String) buttonView.getTag();
						toggleExifFileSelected(tag);
					}
				});
				// Show folder or file path substring to ease readability on limited screen width
				String filename = file.getName();
				long filedatelong = fileEntries.get(position).getLastModified();
				long bytes = fileEntries.get(position).getLength();
				String fileDimen = fileEntries.get(position).getWidth() + " x " + fileEntries.get(position).getHeight();
				dateView.setText(formatDateTime(filedatelong) + "\n" + fileDimen + "  " + FileUtilities.formatBytes(bytes));
				// A leading slash is dropped from the shown name.
				if (filename.startsWith("/")) {
					filename = filename.substring(1, filename.length());
				}
				textView.setText(filename);
				textView.setTypeface(font);
			    if (file.isSelected()) {
					textView.setTextColor(Color.CYAN);
					dateView.setTextColor(getResources().getColor(R.color.rocket_blue_dark));
					// The entry's own state was already applied above, so this call changes
					// nothing and does not fire the listener.
					dateView.setChecked(true);
			    } else {
					dateView.setChecked(false);
					textView.setTextColor(Color.WHITE);
					dateView.setTextColor(getResources().getColor(R.color.rocket_white));
			    }
			} catch (Exception e) {
				e.printStackTrace();
			}
			return rowView;
		}
	}

	private void startViewImageDialog(String filepath) {
		// Screen width and height are passed so the dialog can fit the photo to the display.
		if (!viewingImage) {
			viewingImage = true;			
		    Display display = getWindowManager().getDefaultDisplay();
		    int screenWidth = display.getWidth();
		    int screenHeight = display.getHeight();
			TouchImageViewDialog myDialog = new TouchImageViewDialog(this, filepath, screenWidth, screenHeight, new OnDoneListener());
			myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			myDialog.show(); 
		}
	}
	
	public class OnDoneListener implements TouchImageViewDialog.DoneListener {
		public void onDone() {
			viewingImage = false;
		}
	}

	/**
	 * Markers are unique within a load, so this loop changes at most one entry. Its length moves
	 * fileSizeTotal the same way as a row click.
	 */
	private void toggleExifFileSelected(String tag) {
		for (ExifFile file : fileEntries) {
			if (tag.equals(file.getMarker())) {
				file.toggleSelected();
				if (file.isSelected()) {
					selectedFiles = selectedFiles + 1;
					fileSizeTotal = fileSizeTotal + file.getLength();
				} else {
					selectedFiles = selectedFiles - 1;
					fileSizeTotal = fileSizeTotal - file.getLength();
				}
			}
		}
		updateFilesRatio();
		directoryList.notifyDataSetChanged();
	}
	
	private void startViewer() {
		Intent intent = new Intent(this, Viewer.class);
		intent.putExtra(getString(R.string.view), mView);
		// The viewer gets the view mode, the KMZ's bare name and the skip-extract flag. The file
		// is copied into the home directory before the viewer starts. A failed copy is only
		// logged, and the viewer starts anyway.
		intent.putExtra(getString(R.string.internal_file), new File(filename).getName());
		intent.putExtra(getString(R.string.skip_extract), getString(R.string.ok));
		try {
			FileInputStream fromFile = new FileInputStream(currentDirectory + "/" + filename);
			FileOutputStream toFile = new FileOutputStream(FileUtilities.getHomeDir(context) + filename);
			FileUtilities.copyFile(fromFile, toFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "Starting Viewer for file: " + filebase);
		startActivity(intent);
	}
	
	private void parseExifFiles() {
		// Holds the list lock while the builder thread walks it. Placemarks follow list order and
		// skip unselected entries.
		synchronized (fileEntries) {
			for (ExifFile file : fileEntries) {
				if (file.isSelected()) {
					parsePlacemark(file);
					Log.d(TAG, "Parsed " + file.getName());
				}
			}
		}
	}

	private void createKMZ() {
		// An empty name writes nothing, so kmzCreated stays false.
		if (!filename.equals("")) {
			if (!filename.endsWith(".kmz")) {
				filename += ".kmz";
			}
			// filename = user specified file to write out
			File f = new File(filename);
			skipImage = false; // True to skip adding full images
			int targetMb = 4;
			// The scale comes from whole megabytes. For example, 10 MB is at least 4, and 10/4 is
			// 2 in integer division, which is below 8, so the size is 8. 40 MB gives 40/4 = 10, so
			// the size is 16. Under 1 MB gives 1.
			int selectedMb = Math.round(fileSizeTotal / Constants.MEGABYTE);
			// Scale output image size by overall total MB of input files
			IMAGE_DEFAULT_SIZE = 48;
			if (selectedMb < 1) {
				IMAGE_DEFAULT_SIZE = 1;
			} else if (selectedMb < 2) {
				IMAGE_DEFAULT_SIZE = 2;
			} else if (selectedMb < targetMb) {
				IMAGE_DEFAULT_SIZE = 4;
			} else if (selectedMb/targetMb < 8) {
				IMAGE_DEFAULT_SIZE = 8;
			} else if (selectedMb/targetMb < 16) {
				IMAGE_DEFAULT_SIZE = 16;
			} else if (selectedMb/targetMb < 32) {
				IMAGE_DEFAULT_SIZE = 32;
			} else {
				IMAGE_DEFAULT_SIZE = 64;
			}
			// Only the name part of the chosen path is used, so the KML and the images are written
			// to the home directory, not to dirbase.
			filebase = FileUtilities.fileBase(f.getName()) + ".kml";
			sb = new StringBuffer();
			head = new StringBuffer();
			head.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			head.append("<kml xmlns=\"http://earth.google.com/kml/2.2\">\n");
			head.append("<Document>\n");
			head.append("<name>" + filebase + "</name>\n");
			markerStyles = new ArrayList<String>();
			parseExifFiles();
			// The closing tags go into sb after all placemarks, so the file reads header, styles,
			// placemarks, close.
			sb.append("</Document>\n");
			sb.append("</kml>\n");
			// Write out KML file from StringBuffer objects
			try {
				FileOutputStream out = new FileOutputStream(FileUtilities.getHomeDir(context) + filebase);
				out.write(head.toString().getBytes());
				out.write(sb.toString().getBytes());
				out.close();
				Log.d(TAG, filebase + " file written");
			} catch (IOException e) {
				Log.d("CSV", "Could not write file " + filebase + e.getMessage());
				// On a write failure the zip step is skipped.
				return;
			}
			makeFileKMZ();
		}
	}
	
	private String parsePlacemarkHtml(ExifFile file) {
		StringBuffer html = new StringBuffer();
		String filename = file.getSafeName() + ".png";
		html.append("<div align=\"center\">\n");
		html.append("<a href=\"" + filename + "\"><h1>Photo " + file.getMarker() + "</h1></a>\n");
	    // With the sizes createKMZ produces, 1 to 16 give a 90% wide image and 32 or 64 give 40%.
	    if (IMAGE_DEFAULT_SIZE < 17) {
			html.append("<a href=\"" + filename + "\"><img width=\"90%\" src=\"" + filename + "\"></a>\n");
		} else if (IMAGE_DEFAULT_SIZE == 24) {
			html.append("<a href=\"" + filename + "\"><img width=\"65%\" src=\"" + filename + "\"></a>\n");
		} else if (IMAGE_DEFAULT_SIZE > 31) {
			html.append("<a href=\"" + filename + "\"><img width=\"40%\" src=\"" + filename + "\"></a>\n");
		} else {
			html.append("<a href=\"" + filename + "\"><img src=\"" + filename + "\"></a>\n");
		}
		html.append("<h2>" + file.getName() + "</h2>\n");
		html.append("<h3>EXIF Data</h3>\n");
	    html.append("</div>\n");
	    // EXIF values are inserted as the getters return them; parsePlacemark wraps the whole
	    // block in CDATA.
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
	
	private void parsePlacemark(ExifFile file) {
		sb.append("<Placemark>\n");
		String tag = file.getMarker();
		// The name and description are wrapped in CDATA, so their text is not parsed as KML
		// markup.
		sb.append("<name><![CDATA[Photo " + tag + "]]></name>\n");
		String marker = file.getSafeName();
		String latitude = file.getLat();
		String longitude = file.getLon();
        sb.append("<description><![CDATA[" + parsePlacemarkHtml(file) + "]]></description>\n"); 
		markerStyles.add(marker);
		// Adds this marker's styles to head before the placemark refers to them by id.
		parseIconStyles(marker);
		sb.append("<styleUrl>#" + marker + "Map</styleUrl>\n");
		// KML puts longitude first: latitude "48.85" and longitude "2.35" give "2.35,48.85".
		String coord = longitude + "," + latitude;
		sb.append("<Point><coordinates>" + coord + "</coordinates></Point>\n");
		sb.append("</Placemark>\n");
	}

	/**
	 * Writes three blocks: a normal style with the thumbnail icon, a highlight style with the full
	 * image, and a StyleMap that joins them. Marker "IMG_1" gives the ids IMG_1-icon, IMG_1 and
	 * IMG_1Map.
	 */
	private void parseIconStyles(String marker) {
		String imgFile = marker + ".png";
		String iconFile = marker + "-icon.png";
		if (!skipIcon) {
			head.append("<Style id=\"" + marker + "-icon\">\n");
			head.append("<IconStyle>\n<Icon>\n");
			if (skipImage) {
				head.append("<href>" + imgFile + "</href>\n</Icon>\n");
			} else {
				head.append("<href>" + iconFile + "</href>\n</Icon>\n");
			}
			head.append("</IconStyle>\n</Style>\n");
		}
		head.append("<Style id=\"" + marker + "\">\n");
		head.append("<IconStyle>\n<Icon>\n");
		head.append("<href>" + imgFile + "</href></Icon>\n</IconStyle>\n</Style>\n");
		// Add Style Map
		head.append("<StyleMap id=\"" + marker + "Map\">\n");
		head.append("<Pair><key>highlight</key><styleUrl>#" + marker + "</styleUrl></Pair>\n");
		if (skipIcon) {
			head.append("<Pair><key>normal</key><styleUrl>#blue</styleUrl></Pair>\n</StyleMap>\n");
		} else {
			head.append("<Pair><key>normal</key><styleUrl>#" + marker + "-icon</styleUrl></Pair>\n</StyleMap>\n");
		}
	}

	private void makeFileKMZ() {
		String homedir = FileUtilities.getHomeDir(context);
		try {
			// One KML plus an image and an icon per placemark, so 3 selected entries need 7 names.
			// The selected set must be the same one that parseExifFiles used.
			String[] files = new String[(markerStyles.size() * 2 + 1)];
			if (skipImage) {
				files = new String[(markerStyles.size() + 1)];
			}
			files[0] = filebase;
			int i = 1;
			Bitmap bitmap;
			for (ExifFile file : fileEntries) {
				if (file.isSelected()) {
					String imgFile = file.getSafeName() + ".png";
					// Put image.png, icon.png individually into array of files to be zipped
					// Resize the original photo by the scale factor for the full image
					if (!skipImage) {
						files[i++] = imgFile;
						// The full image is decoded with IMAGE_DEFAULT_SIZE; the icon is the
						// entry's stored thumbnail.
						bitmap = BitmapUtils.decodeFile(file.getFile(), IMAGE_DEFAULT_SIZE, IMAGE_DEFAULT_SIZE);
						FileOutputStream out = new FileOutputStream(homedir + imgFile);
						out.write(BitmapUtils.getBitmapAsByteArray(bitmap));
						out.close();
						imgFile = file.getSafeName() + "-icon.png";
					}
					files[i++] = imgFile;
					bitmap = file.getThumb();
					FileOutputStream out = new FileOutputStream(homedir + imgFile);
					out.write(BitmapUtils.getBitmapAsByteArray(bitmap));
					out.close();
					Log.d(TAG, "Wrote images for " + file.getName());
				}
			}
			// Once written compress and zip content into a KMZ file
			filename = homedir + FileUtilities.fileBase(filebase) + ".kmz";
			filebase = FileUtilities.fileBase(filebase) + ".kmz";
			kmzCreated = FileUtilities.zipFiles(context, files, filebase);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String dateString() {
		Calendar cal = new GregorianCalendar();
		Date now = cal.getTime();
		// Yields a 14-digit timestamp; kk runs 01–24 here too.
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddkkmmss");
		return df.format(now);
	}

	private void startCreatingKMZ() {
		// The loader is stopped before the name is asked for, so the set of entries stays fixed
		// for the build. loadFiles, called from onResume, has already created it. A cancelled
		// loader adds no more entries, so runBuildKmz need not wait for it.
		loadDirTask.cancel(true);
		loaderRunning = false;
		// The name is cleared so that it comes only from the dialog answer.
		filename = "";
		String name = dateString() + ".kmz";
		String title = getString(R.string.create_kmz);
		String message = getString(R.string.choose_filename) + FileUtilities.getHomeDir(context);
		String button = title;
		DialogEditText myDialog = new DialogEditText(this, name, title, message,
				button, new OnReadyListener());
		myDialog.show();
	}

	private class OnReadyListener implements DialogEditText.ReadyListener {
		public void ready(String name, String title) {
			// Only an answer from the create dialog starts a build; the name passes through
			// FileUtilities.safeName first.
			if (title.equals(getString(R.string.create_kmz))) {
				String s = FileUtilities.safeName(name);
				filename = dirbase + "/" + s;
				runBuildKmz();
			}
		}
	}

	private void runBuildKmz() {
    	builderTask = new BuildKmz();
		long millis = 1000;
    	// Polls once a second on the calling thread until loaderRunning is false, then starts the
    	// builder.
    	while (loaderRunning) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
    	}
		builderTask.execute();
	}
	
	private class BuildKmz extends AsyncTask<Void, Void, Void> {
		/**
		 * The progress dialog is made when the task is built. It is shown in onPreExecute and
		 * dismissed in onPostExecute.
		 */
		private ProgressDialog progressDialog = new ProgressDialog(Creator.this);
		@Override
		protected void onPreExecute() {
		    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		    progressDialog.setMessage(getString(R.string.creating_kmz));
		    progressDialog.show();
		    kmzCreated = false;
		}
		@Override
		protected Void doInBackground(Void... params) {
			// Runs the whole build off the UI thread, including file writes and bitmap decoding.
			createKMZ();
			return null;
		}
		@Override
		protected void onPostExecute(Void param) {
			try {
			    progressDialog.dismiss();
			    // Only a KMZ that was zipped whole is offered; a failed build says so.
			    if (kmzCreated) {
			    	dialogEarth(filebase);
			    } else {
			    	Toast.makeText(context, getString(R.string.not_created), Toast.LENGTH_LONG).show();
			    }
			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.d(TAG, "Finished Creating KMZ file");
		}
	}

	private class LoadDirectory extends AsyncTask<File, ExifFile, Void> {
		@Override
		protected void onPreExecute() {
			// Counters start at zero before any entry is published.
			fileSizeTotal = 0;
			selectedFiles = 0;
			loadedFiles = 0;
			selectedRatioText.setTextColor(getResources().getColor(R.color.rocket_white));
			loadedRatioText.setTextColor(getResources().getColor(R.color.rocket_white));
		}

		@Override
		protected void onCancelled() {
			loaderRunning = false;
		}
		
		@Override
		protected void onProgressUpdate(ExifFile... exifFile) {
			// loaderRunning becomes true only once the first entry arrives. It is cleared in
			// onCancelled, onPostExecute and startCreatingKMZ. An update that a cancelled loader had
			// already queued adds nothing.
			if (isCancelled()) {
				loaderRunning = false;
				return;
			} else {
				loaderRunning = true;
			}
			// Each published entry raises the loaded count. It counts as selected only while
			// selectedDefault is true.
			loadedFiles = loadedFiles + 1;
			if (selectedDefault) {
				selectedFiles = selectedFiles + 1;
				fileSizeTotal = fileSizeTotal + exifFile[0].getLength();
			}
			updateFilesRatio();
			fileEntries.add(exifFile[0]);
			directoryList.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				selectedRatioText.setTextColor(Color.WHITE);
				loadedRatioText.setTextColor(Color.WHITE);
				updateFilesRatio();
				loaderRunning = false;
			} catch (Exception e) {
				e.printStackTrace();
			}			
			Log.d(TAG, "Updated Creator Activity files");
		}

		@Override
		protected Void doInBackground(File... files) {
			exifCount = 0;
			loadedFiles = 0;
			long pause = 100;
			String cacheDir = getCacheDir().getAbsolutePath();
			// Makes a folder under the cache directory that mirrors the first file's parent path,
			// so parent /a/b gives cache/a/b.
			File currentDir = new File(cacheDir + files[0].getParent());
			currentDir.mkdirs();
			for (File file : files) {
		        try {
		        	// A 100 ms pause per file means 20 photos take at least two seconds.
		        	// Interrupting the sleep is ignored, and the cancel check comes next.
		        	Thread.sleep(pause);
		        } catch (InterruptedException e) {
		        }
				if (isCancelled()) {
					loaderRunning = false;
					break;
				}
				exifCount = exifCount + 1;
				// The entry gets the cache directory, its 1-based marker and the current selection
				// default.
				ExifFile f = ExifFile.getExifFile(file, cacheDir, String.valueOf(exifCount), selectedDefault);
				publishProgress(f);
			}
			return null;
		}
	}

}
