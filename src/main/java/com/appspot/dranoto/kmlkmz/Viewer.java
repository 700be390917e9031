/*
 * Turns a file name from the intent into a loopback HTTP URL served by WebService, hands that URL
 * to another app to view, and then finishes at once. A KMZ is unpacked into the home directory
 * first unless skip_extract is present. The view extra chooses between a geo: query carrying the
 * URL and a typed ACTION_VIEW.
 */
package com.appspot.dranoto.kmlkmz;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

/**
 * Opens a KML or KMZ file of the home directory in Google Earth. A KMZ is extracted into the home
 * directory first unless skip_extract is given, and the file is handed over as a URL on
 * WebService, which serves the home directory.
 */
public class Viewer extends Activity {

	private static String TAG = "KMLZ to Earth Viewer";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String file = intent.getStringExtra(getString(R.string.internal_file));
		int view = intent.getIntExtra(getString(R.string.view), Constants.EARTH);
		// Without a file name there is nothing to view, so the activity closes before it starts
		// the web service.
		if (file == null) {
			finish();
			return;
		}
		boolean kmz = file.toLowerCase().endsWith(".kmz");
		if (kmz && !intent.hasExtra(getString(R.string.skip_extract))) {
			FileUtilities.unZipFile(this, file);
		}
		startService(new Intent(this, WebService.class));

		// The name is percent-encoded so that spaces and brackets, as in "Trip (1).kmz", survive
		// in the URL path.
		String url = "http://" + getString(R.string.web_host) + ":"
				+ getResources().getInteger(R.integer.web_port) + "/" + Uri.encode(file);
		Intent intentView = new Intent(Intent.ACTION_VIEW);
		if (view == Constants.MAPS) {
			intentView.setData(Uri.parse("geo:0,0?q=" + Uri.encode(url)));
		} else {
			intentView.setDataAndType(Uri.parse(url), getString(kmz ? R.string.mime_kmz : R.string.mime_kml));
		}
		Log.d(TAG, "Viewing " + url);
		try {
			startActivity(intentView);
		} catch (ActivityNotFoundException e) {
			Log.d(TAG, "No application views " + url);
		}
		finish();
	}
}
