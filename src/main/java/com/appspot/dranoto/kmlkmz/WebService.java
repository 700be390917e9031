/*
 * Runs one SimpleWebServer on the configured host and port, rooted at the home directory that
 * Viewer's URLs point into, for the life of the service: it is started in onCreate and stopped in
 * onDestroy.
 */
package com.appspot.dranoto.kmlkmz;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

import fi.iki.elonen.SimpleWebServer;

/**
 * Serves the files of the home directory over HTTP on loopback while the service runs, so that
 * Google Earth can load a KML and the images it refers to.
 */
public class WebService extends Service {

	private static String TAG = "KMLZ to Earth WebService";
	private SimpleWebServer server;

	@Override
	public void onCreate() {
		super.onCreate();
		server = new SimpleWebServer(getString(R.string.web_host),
				getResources().getInteger(R.integer.web_port), FileUtilities.getHomeFile(this), true);
		try {
			server.start();
			Log.d(TAG, "Serving " + FileUtilities.getHomeDir(this));
		} catch (IOException e) {
			// A failed start is only logged, so the service stays up with nothing serving.
			Log.d(TAG, "Could not start: " + e.getMessage());
		}
	}

	@Override
	public void onDestroy() {
		server.stop();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new Binder();
	}
}
