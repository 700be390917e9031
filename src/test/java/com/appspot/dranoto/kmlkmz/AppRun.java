/*
 * Test harness shared by the Robolectric tests. It routes AsyncTask work onto a paused executor,
 * so that tests decide when background work runs. It starts activities through an
 * ActivityController and keeps the controller for later lifecycle calls. It also builds fixture
 * files: JPEGs with or without GPS tags, truncated JPEGs and small zips. The click helpers call
 * runAll afterwards so that the results of a click can be seen, while clickNotWaitingOn detects a
 * main thread that blocks.
 */
package com.appspot.dranoto.kmlkmz;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.ExifInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs the app as its launcher does under Robolectric: AsyncTasks go through an executor that
 * runAll drains, and photos with or without GPS tags are made on disk.
 */
public class AppRun {

	public final PausedExecutorService executor = new PausedExecutorService();
	public ActivityController<? extends Activity> controller;

	public AppRun() {
		// Because the override happens in the constructor, every AsyncTask started by activities
		// built through this instance queues on executor.
		ShadowPausedAsyncTask.overrideExecutor(executor);
	}

	/** Runs queued background work and main-looper messages until both are idle. */
	public void runAll() {
		// Looper tasks can queue background work, and that work posts results back to the looper.
		// So the two alternate until executor.runAll reports that nothing ran, and the final idle
		// delivers what the last batch posted.
		do {
			shadowOf(Looper.getMainLooper()).idle();
		} while (executor.runAll() > 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the launcher activity with folder saved as the last folder, and loads it. */
	public Activity start(File folder) throws Exception {
		android.app.Application app = RuntimeEnvironment.getApplication();
		// A null folder leaves the saved preference as it is, so a second start sees what the
		// previous run saved.
		if (folder != null) {
			PreferenceManager.getDefaultSharedPreferences(app).edit()
					.putString(app.getString(R.string.path_out), folder.getAbsolutePath()).commit();
		}
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return start(launch);
	}

	/** Builds the activity that the intent names, as Android starts it, and lets it load. */
	public Activity start(Intent intent) throws Exception {
		// setup() takes the activity through create, start, resume and visible, as a launch would.
		controller = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		runAll();
		return controller.get();
	}

	/** Taps row position of the list. */
	public void click(ListView list, int position) {
		// The row view is built fresh from the adapter because the list has no laid-out children
		// to pass; position also serves as the row id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		runAll();
	}

	/** Clicks a view and lets what it starts run. */
	public void click(View view) {
		view.performClick();
		runAll();
	}

	/**
	 * Clicks a view whose listener may wait on the main thread while flag, a static boolean of cls,
	 * is set. A click still waiting after 5 s fails; the flag is then cleared so that it returns.
	 */
	public static void clickNotWaitingOn(Class<?> cls, String flag, View view) throws Exception {
		Field field = cls.getDeclaredField(flag);
		field.setAccessible(true);
		AtomicBoolean waited = new AtomicBoolean();
		// The watchdog runs on its own thread because a blocked main thread cannot time itself
		// out. Clearing the flag by reflection releases the wait, so performClick returns and the
		// test fails instead of hanging.
		Thread watchdog = new Thread(() -> {
			try {
				Thread.sleep(5000);
				waited.set(true);
				field.setBoolean(null, false);
			} catch (Exception e) {
			}
		});
		watchdog.start();
		view.performClick();
		// Interrupting the watchdog while it sleeps ends it before it sets anything, so after a
		// prompt click waited stays false and the flag is left alone.
		watchdog.interrupt();
		watchdog.join();
		assertFalse("the main thread waited on " + flag, waited.get());
	}

	public static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Asserts that each view, after the window's layout pass, has room to show: a height above 0. */
	public static void shown(Activity activity, int... ids) {
		for (int id : ids) {
			assertTrue(activity.getResources().getResourceEntryName(id), activity.findViewById(id).getHeight() > 0);
		}
	}

	public static String text(Object parent, int id) {
		View view = parent instanceof Activity ? ((Activity) parent).findViewById(id)
				: parent instanceof Dialog ? ((Dialog) parent).findViewById(id) : ((View) parent).findViewById(id);
		return ((TextView) view).getText().toString();
	}

	/** The list's rows as the screen shows them: a row's name, then its second line. */
	public static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.file)).getText() + " | "
					+ ((TextView) row.findViewById(R.id.file_date)).getText());
		}
		return rows;
	}

	/** Two geotagged photos, "Trip (1).jpg" and the older "beach.jpg", and "nogps.jpg" without GPS. */
	public static void photos(File dir) throws Exception {
		// These times make "Trip (1).jpg" newer than "beach.jpg", which the date-sorted lists rely
		// on; nogps.jpg keeps the time it was written.
		photo(dir, "Trip (1).jpg", "48/1,51/1,2959/100", "2/1,17/1,4000/100").setLastModified(3000000);
		photo(dir, "beach.jpg", "43/1,17/1,0/1", "5/1,22/1,0/1").setLastModified(1000000);
		photo(dir, "nogps.jpg", null, null);
	}

	/** Cuts a photo short after its EXIF and JFIF segments: its GPS tags stay, its image data is gone. */
	public static File cut(File photo) throws Exception {
		byte[] bytes = Files.readAllBytes(photo.toPath());
		// The scan starts after the two-byte start-of-image marker and skips every segment whose
		// marker's second byte is 0xE0 to 0xEF. Each such segment is skipped by its big-endian
		// length, which counts its two length bytes but not the marker, hence the extra 2.
		int end = 2;
		while ((bytes[end + 1] & 0xF0) == 0xE0) {
			// Length bytes 0x00 0x10 give 16, so a segment whose marker sits at offset 2 ends at 2
			// + 2 + 16 = 20.
			end += 2 + ((bytes[end + 2] & 0xFF) << 8 | (bytes[end + 3] & 0xFF));
		}
		RandomAccessFile file = new RandomAccessFile(photo, "rw");
		file.setLength(end);
		file.close();
		return photo;
	}

	/** A zip archive whose entries hold their own names as bytes. */
	public static File kmz(File file, String... entries) throws Exception {
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		for (String entry : entries) {
			zip.putNextEntry(new ZipEntry(entry));
			zip.write(entry.getBytes());
		}
		zip.close();
		return file;
	}

	/** A 160x120 JPEG; with latitude and longitude given as EXIF "num/den,..." it is geotagged. */
	public static File photo(File dir, String name, String lat, String lon) throws Exception {
		dir.mkdirs();
		File file = new File(dir, name);
		BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		image.getGraphics().setColor(Color.ORANGE);
		image.getGraphics().fillRect(20, 20, 80, 60);
		ImageIO.write(image, "jpg", file);
		// ExifInterface rewrites the existing file, so the GPS tags are added only after ImageIO
		// has written the JPEG.
		if (lat != null) {
			ExifInterface exif = new ExifInterface(file.getAbsolutePath());
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, lat);
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, lon);
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
			exif.saveAttributes();
		}
		return file;
	}
}
