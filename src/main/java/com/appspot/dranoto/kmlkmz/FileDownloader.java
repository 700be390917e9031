/*
 * Downloads the file at the URL this activity was launched with into the app's home folder on
 * external storage. onCreate rebuilds the URL from the intent data and asks for confirmation
 * through DialogOkayCancel. A yes in OnOkayListener starts the DownloadFile task, whose
 * onPostExecute saves sort and file preferences and opens the Viewer on the new file. The fields
 * uri, data, fileOut and mProgressDialog are shared across these steps; fileOut is written on the
 * background thread and read afterwards by setPrefs and the viewer intent.
 */
package com.appspot.dranoto.kmlkmz;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class FileDownloader extends Activity {

	ProgressDialog mProgressDialog;
	private static String TAG = "KMLZ to Earth File Downloader";
	/**
	 * Static, so it outlives this instance; it is only ever set to true, so after one confirmed
	 * download it stays true for the process.
	 */
	private static boolean viewDownload = false;
	Context context;
	
    String uri = null;
    String fileOut = null;
    Uri data = null;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Clear any preferred-activity defaults held by this package
		URL url = null;
		context = getBaseContext();
		
		PackageManager pm = getPackageManager();

		Intent intentDownload = new Intent();
		intentDownload.setClassName(getPackageName(), getClass().getName());
		// An explicit intent naming this very class, so the list is non-empty whenever this
		// activity is installed.
		List<ResolveInfo> appList = getPackageManager().queryIntentActivities(intentDownload, PackageManager.MATCH_DEFAULT_ONLY);
	    if (appList != null && !appList.isEmpty()) 
	       pm.clearPackagePreferredActivities(getPackageName());
	   
		Intent intent = getIntent();
		data = intent.getData();
		try {
	        // Only scheme, host, port and path are kept, so any query string or fragment in the
	        // link is left out of the download URL; a port of -1 means the scheme's default.
	        url = new URL(data.getScheme(), data.getHost(), data.getPort(), data.getPath());
			Log.d(TAG, "Found URI:" + url);
	    } catch (MalformedURLException e) {
	    	Log.d(TAG, "Failed to find a valid URI");
	    	finish();
	    	return;
	    }
		
		// The same string is shown in the confirmation and progress dialogs and handed to the
		// task.
		uri = url.toString();
		dialogDownload(uri);
	}

	private void setPrefs() {
		// Stores the app's internal files folder as the output path and the downloaded name, with
		// date-descending sort; commit writes synchronously, before the Viewer starts.
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
	    SharedPreferences.Editor editor = mPrefs.edit();
	    
	    String path = context.getFilesDir().getAbsolutePath();

	    editor.putString(getString(R.string.sort_type), getString(R.string.date));
	    editor.putString(getString(R.string.sort_dir), getString(R.string.desc));
	    editor.putString(getString(R.string.path_out), path);
	    editor.putString(getString(R.string.filename), fileOut);
	    editor.commit();
	}
	
	private void startDownload() {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.downloading) + " " + uri);
        // Progress is reported as a percentage, so the bar runs to 100.
        mProgressDialog.setMax(100);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.show();
        
        DownloadFile downloadFile = new DownloadFile();
        // The task reads and writes this activity's fields, so it must start only after onCreate
        // has set data and uri.
        downloadFile.execute(uri);
	}
	
	/**
	 * Downloads the URL passed to execute into the home directory under the name of the URI's last
	 * path segment. Returns that name, or null when nothing was downloaded.
	 */
	private class DownloadFile extends AsyncTask<String, Integer, String> {

		@Override
	    protected String doInBackground(String... url) {
	        
			try {
				Log.d(TAG, "Attempting to start download for:" + url);
				URL curl = new URL(url[0]);
	            URLConnection conexion;

	            conexion = curl.openConnection();
	            conexion.connect();
	            // this will be useful so that you can show a tipical 0-100% progress bar
	            int lenghtOfFile = conexion.getContentLength();
	 
	            // download the file
	            InputStream input = new BufferedInputStream(curl.openStream());
	            fileOut = new File(data.getLastPathSegment()).getName();
	            if (fileOut.length() == 0 || fileOut.equals(".") || fileOut.equals("..")) {
	            	input.close();
	            	return null;
	            }
	            FileUtilities.makeHomeDir(context);
	            // getHomeDir ends with a slash, so the name is appended directly; makeHomeDir's
	            // result is ignored because mkdirs also returns false when the folder already
	            // exists.
	            FileOutputStream output = new FileOutputStream(FileUtilities.getHomeDir(context) + fileOut);
	 
	            byte buffer[] = new byte[1024];
	            long total = 0;
	            int count;
	 
	            while ((count = input.read(buffer)) != -1) {
	                total += count;
	                // updating the progress....
	                onProgressUpdate((int)(total*100/lenghtOfFile));
	                output.write(buffer, 0, count);
	            }
	 
	            output.flush();
	            output.close();
	            input.close();
	            Log.d(TAG, "Download complete for:" + url);
	            return fileOut;
	        } catch (Exception e) {
	        	Log.d(TAG, "Download failed for:" + url[0] + " " + e);
	        }
	        // Any exception, from connecting to writing, ends here as null, which onPostExecute
	        // treats as nothing downloaded.
	        return null;
	    }
		
		public void onProgressUpdate(Integer progress) {
            mProgressDialog.setProgress(progress);
        }
 
		@Override
        protected void onPostExecute(String result) {
	        super.onPostExecute(result);

	        try {
	        	// If dismissing throws, the dialog reference is dropped and the result is still
	        	// handled.
	        	mProgressDialog.dismiss();
	        } catch (Exception e) {
	        	mProgressDialog = null;
	        }

	        // A failed download, or a link that names no file, saves nothing and opens nothing.
	        if (result == null) {
	        	finish();
	        	return;
	        }
	 		// Runs on the UI thread after doInBackground has returned, so fileOut is already set.
	 		setPrefs();
	 		
            if (viewDownload) {
		    	// The viewer gets only the file name, relative to the home folder, plus the Earth
		    	// view mode.
		    	Intent intentViewer = new Intent(getBaseContext(), Viewer.class);
		        intentViewer.putExtra(getString(R.string.internal_file), fileOut);
	            intentViewer.putExtra(getString(R.string.view), Constants.EARTH);
	    		Log.d(TAG, "Trying to view:" + fileOut);
	            startActivity(intentViewer);
	            // Quit this activity
	            finish();
            } else {
            	finish();
            }
	 		
	    }
	 }

	private void dialogDownload(String url)
	{
		String message = getResources().getString(R.string.download_message) + " " + url + "?";
		String type = getString(R.string.download);
		// The type string lets OnOkayListener tell this dialog's answer apart from any other
		// dialog's.
		DialogOkayCancel downloadDialog = new DialogOkayCancel(this, message, type, new OnOkayListener());
		downloadDialog.show();
	}

	private class OnOkayListener implements DialogOkayCancel.OkayListener {
		@Override
		public void okay(Boolean answer, String type) {
			// Any other type, or a declined download, closes the activity without downloading.
			if (type.equals(getString(R.string.download))) {
				if (answer) {
					viewDownload = true;
					startDownload();
				} else {
					finish();
				}
			} else {
				finish();
			}
		}
	}
	
}
