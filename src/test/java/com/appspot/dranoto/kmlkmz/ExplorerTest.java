/*
 * Exercises Explorer end to end through AppRun. The tests cover first start and the saved folder,
 * browsing and the row text, sorting and how it persists across restarts, the zoomable photo
 * dialog, and building a KMZ from one photo. They also cover opening a KML or KMZ in Earth or by
 * email, the options menu, the exit prompt and the gate on the creator row. folder()'s
 * modification times fix the date order that several tests index rows by.
 */
package com.appspot.dranoto.kmlkmz;

import static com.appspot.dranoto.kmlkmz.AppRun.dialog;
import static com.appspot.dranoto.kmlkmz.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dranoto.touchimage.TouchImageView;
import com.dranoto.touchimage.TouchImageViewDialog;
import com.google.ads.AdView;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExplorerTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private AppRun run = new AppRun();
	private Application app = RuntimeEnvironment.getApplication();

	/** Two geotagged photos, one without GPS, a KML, a KMZ, a sub-folder, a hidden and a text file. */
	private File folder() throws Exception {
		File dir = temp.newFolder("photos");
		AppRun.photos(dir);
		FileUtils.writeStringToFile(new File(dir, "route.kml"), "<kml/>", "UTF-8");
		// In ascending time: beach 1000000, route.kml 2000000, Trip (1) 3000000, sub 4000000,
		// tour.kmz 5000000. This is the Date Asc order that the sort test expects.
		new File(dir, "route.kml").setLastModified(2000000);
		AppRun.kmz(new File(dir, "tour.kmz"), "doc.kml", "pic.png").setLastModified(5000000);
		// The hidden and text files count toward "processed 8/8" but are never listed as rows.
		FileUtils.writeStringToFile(new File(dir, ".hidden"), "x", "UTF-8");
		FileUtils.writeStringToFile(new File(dir, "notes.txt"), "x", "UTF-8");
		new File(dir, "sub").mkdirs();
		new File(dir, "sub").setLastModified(4000000);
		return dir;
	}

	private ListView list(Activity activity) {
		return (ListView) activity.findViewById(android.R.id.list);
	}

	private List<String> names(Activity activity) {
		List<String> rows = AppRun.rows(list(activity));
		for (int i = 0; i < rows.size(); i++) {
			// Keeps only the text before " | ", which is the row's name.
			rows.set(i, rows.get(i).substring(0, rows.get(i).indexOf(" | ")));
		}
		return rows;
	}

	@Test
	public void startMakesHomeClearsItAndOpensTheSavedFolder() throws Exception {
		File home = FileUtilities.getHomeFile(app);
		home.mkdirs();
		// Start clears old files from home but keeps a KMZ, even one with an upper-case extension.
		FileUtils.writeStringToFile(new File(home, "old.png"), "x", "UTF-8");
		FileUtils.writeStringToFile(new File(home, "keep.KMZ"), "x", "UTF-8");
		File dir = temp.newFolder("empty");
		Activity explorer = run.start(dir);
		assertEquals(Explorer.class, explorer.getClass());
		assertTrue(new File(home, "keep.KMZ").exists());
		assertFalse(new File(home, "old.png").exists());
		assertEquals("Path: " + dir.getPath() + "/", text(explorer, R.id.current_path));
		assertEquals("Date", text(explorer, R.id.sort_type));
		assertEquals("Desc", text(explorer, R.id.sort_direction));
		assertTrue(((LinearLayout) explorer.findViewById(R.id.adlayout)).getChildAt(0) instanceof AdView);
		AppRun.shown(explorer, android.R.id.list, R.id.current_path, R.id.sort_type, R.id.sort_direction,
				R.id.button_refresh, R.id.root, R.id.home, R.id.up);
		// An empty folder still shows the parent row and the creator row, with zero counts.
		assertEquals(Arrays.asList("..  (processed 0/0 files) | .  KML: 0   KMZ: 0",
				"Multi-photo KMZ creator | 0 geotagged photos found"), AppRun.rows(list(explorer)));

		// With the saved folder deleted, the next start without a folder falls back to "/".
		dir.delete();
		run.controller.pause().stop().destroy();
		assertEquals("Path: /", text(new AppRun().start((File) null), R.id.current_path));
	}

	@Test
	public void browseListsFoldersGeotaggedPhotosAndKmlKmzAndMovesAround() throws Exception {
		File dir = folder();
		Activity explorer = run.start(dir);
		List<String> rows = AppRun.rows(list(explorer));
		assertEquals("..  (processed 8/8 files) | .  KML: 1   KMZ: 1", rows.get(0));
		// Only the two geotagged photos are counted; nogps.jpg is neither counted nor listed.
		assertEquals("Multi-photo KMZ creator | 2 geotagged photos found", rows.get(1));
		// In the default Date Desc order, folders and files mix by time: tour.kmz 5000000, sub
		// 4000000, Trip (1) 3000000, route.kml 2000000, beach 1000000.
		assertEquals(Arrays.asList("..  (processed 8/8 files)", "Multi-photo KMZ creator", "tour.kmz", "sub",
				"Trip (1).jpg", "route.kml", "beach.jpg"), names(explorer));

		// Row 3 is sub, which shows only the parent and creator rows; its row 0 goes back up.
		run.click(list(explorer), 3);
		assertEquals("Path: " + dir.getPath() + "/sub/", text(explorer, R.id.current_path));
		assertEquals(2, list(explorer).getAdapter().getCount());
		run.click(list(explorer), 0);
		assertEquals("Path: " + dir.getPath() + "/", text(explorer, R.id.current_path));
		run.click(explorer.findViewById(R.id.up));
		assertEquals("Path: " + dir.getParent() + "/", text(explorer, R.id.current_path));
		run.click(explorer.findViewById(R.id.home));
		// getHomeDir already ends in a slash, as the email path in the one-photo test also shows.
		assertEquals("Path: " + FileUtilities.getHomeDir(app), text(explorer, R.id.current_path));
		run.click(explorer.findViewById(R.id.root));
		// The root button's own label is the path it opens.
		assertEquals("Path: " + text(explorer, R.id.root), text(explorer, R.id.current_path));

		run.click(explorer.findViewById(R.id.home));
		FileUtils.writeStringToFile(new File(FileUtilities.getHomeFile(app), "new.kml"), "x", "UTF-8");
		run.click(explorer.findViewById(R.id.button_refresh));
		// After refresh, the newest file, new.kml, comes right after the two fixed rows.
		assertEquals("new.kml", names(explorer).get(2));
	}

	@Test
	public void sortByNameOrDateBothWaysAndKeepTheChoice() throws Exception {
		Activity explorer = run.start(folder());
		run.click(explorer.findViewById(R.id.sort_type));
		assertEquals("Name", text(explorer, R.id.sort_type));
		// The direction stays Desc, and names compare case-sensitively, so the upper-case "Trip
		// (1).jpg" sorts below every lower-case name.
		assertEquals(Arrays.asList("tour.kmz", "sub", "route.kml", "beach.jpg", "Trip (1).jpg"),
				names(explorer).subList(2, 7));
		run.click(explorer.findViewById(R.id.sort_direction));
		assertEquals(Arrays.asList("Trip (1).jpg", "beach.jpg", "route.kml", "sub", "tour.kmz"),
				names(explorer).subList(2, 7));
		// Switching back to Date keeps the Asc direction that was just chosen.
		run.click(explorer.findViewById(R.id.sort_type));
		List<String> dateAsc = Arrays.asList("beach.jpg", "route.kml", "Trip (1).jpg", "sub", "tour.kmz");
		assertEquals(dateAsc, names(explorer).subList(2, 7));

		run.controller.pause().stop().destroy();
		// A fresh AppRun with no folder shows that both the sort type and the direction were
		// saved.
		explorer = new AppRun().start((File) null);
		assertEquals("Date", text(explorer, R.id.sort_type));
		assertEquals("Asc", text(explorer, R.id.sort_direction));
		assertEquals(dateAsc, names(explorer).subList(2, 7));
	}

	/**
	 * Builds a MotionEvent with one pointer for each x value, all at y 200, with pointer ids 0, 1
	 * and so on.
	 */
	private static MotionEvent touch(int action, float... xs) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = 200;
			coords[i].touchMajor = coords[i].touchMinor = 1;
		}
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private static float zoomOf(TouchImageView view) {
		float[] values = new float[9];
		view.getImageMatrix().getValues(values);
		// Element 0 of the matrix values is the x scale, which is the zoom when there is no
		// rotation.
		return values[0];
	}

	@Test
	public void aPhotoThumbnailOpensTheZoomablePhotoAndBackClosesIt() throws Exception {
		Activity explorer = run.start(folder());
		// Row 4 in date order is "Trip (1).jpg".
		View row = list(explorer).getAdapter().getView(4, null, list(explorer));
		run.click(row.findViewById(R.id.image_clickable));
		TouchImageViewDialog photo = (TouchImageViewDialog) dialog();
		assertTrue(photo.isShowing());
		TouchImageView image = (TouchImageView) photo.findViewById(R.id.touch_image_view);
		assertNotNull(image.getDrawable());
		float fitted = zoomOf(image);
		image.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 60));
		// The second finger goes down at x 260, with pointer index 1 encoded in the action.
		image.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 260));
		for (int step = 1; step <= 100; step++) {
			// Each step moves the fingers 5 px further apart, so the span grows from 200 to 1200.
			// The ratio still ends at 5, not 6, because the zoom is clamped at its maximum.
			image.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 60 - step * 5, 260 + step * 5));
			if (step == 20) {
				// By step 20 the span is 400, twice the start, so the zoom already exceeds 1.5
				// times the fitted scale.
				assertTrue(zoomOf(image) > fitted * 1.5f);
			}
		}
		assertEquals(5.0f, zoomOf(image) / fitted, 0.01f);

		photo.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(photo.isShowing());
		// Row 6 is beach.jpg, and tapping its thumbnail opens a new dialog.
		row = list(explorer).getAdapter().getView(6, null, list(explorer));
		run.click(row.findViewById(R.id.image_clickable));
		assertTrue(dialog() != photo && dialog().isShowing());
	}

	private static String entry(ZipFile zip, String name) throws Exception {
		return new String(zip.getInputStream(zip.getEntry(name)).readAllBytes(), "UTF-8");
	}

	@Test
	public void tappingAGeotaggedPhotoBuildsAKmzUnderTheChosenName() throws Exception {
		File dir = folder();
		// An upper-case .JPG extension is still treated as a photo.
		new File(dir, "Trip (1).jpg").renameTo(new File(dir, "Trip (1).JPG"));
		Activity explorer = run.start(dir);
		// Tapping the row rather than its thumbnail asks for a KMZ name, suggested from the
		// photo's name.
		run.click(list(explorer), 4);
		DialogEditText ask = (DialogEditText) dialog();
		EditText name = (EditText) ask.findViewById(R.id.edit_text);
		assertEquals("Trip (1).kmz", name.getText().toString());
		name.setText("holiday");
		run.click(ask.findViewById(R.id.button_ok));

		ZipFile kmz = new ZipFile(new File(FileUtilities.getHomeFile(app), "holiday.kmz"));
		// Three entries: the KML, the image and its icon.
		assertEquals(3, kmz.size());
		String kml = entry(kmz, "holiday.kml");
		assertTrue(kml.contains("<href>Trip_(1)-icon.png</href>"));
		assertTrue(kml.contains("src=\"Trip_(1).png\""));
		// 48 + 51/60 + 29.59/3600 = 48.8582 and 2 + 17/60 + 40/3600 = 2.2944, written longitude
		// first.
		assertTrue(kml.matches("(?s).*<coordinates>2\\.2944\\d*,48\\.8582\\d*</coordinates>.*"));
		// The single-photo KMZ carries the image at 40 wide.
		assertEquals(40, ImageIO.read(kmz.getInputStream(kmz.getEntry("Trip_(1).png"))).getWidth());
		assertNotNull(ImageIO.read(kmz.getInputStream(kmz.getEntry("Trip_(1)-icon.png"))));
		assertTrue(dialog() instanceof DialogEarthEmail && dialog().isShowing());
		run.click(dialog().findViewById(R.id.button_email));
		Intent send = shadowOf(explorer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The email shares the KMZ from the home directory as a file URI.
		assertEquals("file://" + FileUtilities.getHomeDir(app) + "holiday.kmz",
				send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
	}

	@Test
	public void aKmlOrKmzOpensInEarthThroughViewerOrGoesByEmail() throws Exception {
		File dir = folder();
		Activity explorer = run.start(dir);
		// Row 5 is route.kml, and tapping it opens the dialog with Earth and email buttons.
		run.click(list(explorer), 5);
		run.click(dialog().findViewById(R.id.button_email));
		Intent chooser = shadowOf(explorer).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		File route = new File(dir, "route.kml");
		// A KML goes by email from where it lies, not from a copy in home.
		assertEquals("file://" + route.getPath(), send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
		assertTrue(route.exists());

		run.click(list(explorer), 5);
		run.click(dialog().findViewById(R.id.button_earth));
		Intent viewer = shadowOf(explorer).getNextStartedActivity();
		assertEquals(Viewer.class.getName(), viewer.getComponent().getClassName());
		assertEquals("route.kml", viewer.getStringExtra(app.getString(R.string.internal_file)));
		assertEquals(Constants.EARTH, viewer.getIntExtra(app.getString(R.string.view), -1));
		// Opening in Earth first copies the KML into home, the directory that WebService serves.
		assertEquals("<kml/>", FileUtils.readFileToString(new File(FileUtilities.getHomeFile(app), "route.kml"), "UTF-8"));
	}

	/**
	 * Makes the shadow ActivityManager list WebService as running, so that the stop asserted
	 * afterwards can be observed.
	 */
	private void webServiceRuns() {
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(app, WebService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(info));
	}

	@Test
	public void menuShowsAboutManagesAppsAndClearsHome() throws Exception {
		// The saved file name holiday.kmz makes clearing home remove what was extracted from it,
		// including holiday.kml, while the unrelated other.kml stays.
		app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit()
				.putString(app.getString(R.string.filename), "holiday.kmz").commit();
		Activity explorer = run.start(temp.newFolder("empty"));
		shadowOf(explorer).clickMenuItem(11);
		assertEquals(app.getString(R.string.about), text(dialog(), R.id.message_text));

		shadowOf(explorer).clickMenuItem(12);
		// Item 12 starts nothing until a package named com.google.earth is installed; after that
		// it opens that package's URI.
		assertNull(shadowOf(explorer).getNextStartedActivity());
		PackageInfo earth = new PackageInfo();
		earth.packageName = "com.google.earth";
		shadowOf(app.getPackageManager()).installPackage(earth);
		shadowOf(explorer).clickMenuItem(12);
		assertEquals("package:com.google.earth", shadowOf(explorer).getNextStartedActivity().getDataString());
		shadowOf(explorer).clickMenuItem(13);
		Intent manage = shadowOf(explorer).getNextStartedActivity();
		// Item 13 opens this app's details in settings.
		assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, manage.getAction());
		assertEquals("package:com.appspot.dranoto.kmlkmz", manage.getDataString());

		File home = FileUtilities.getHomeFile(app);
		AppRun.kmz(new File(home, "holiday.kmz"), "holiday.kml", "sub/", "sub/a.png");
		// Unzipping puts holiday.kml and sub/a.png into home beside the archive.
		FileUtilities.unZipFile(app, "holiday.kmz");
		FileUtils.writeStringToFile(new File(home, "other.png"), "x", "UTF-8");
		FileUtils.writeStringToFile(new File(home, "other.kml"), "x", "UTF-8");
		webServiceRuns();
		shadowOf(explorer).clickMenuItem(14);
		// The first clear has its background work run but its results not delivered, so the second
		// clear starts while the first is still flagged as running.
		dialog().findViewById(R.id.button_ok).performClick();
		run.executor.runAll();
		shadowOf(explorer).clickMenuItem(14);
		AppRun.clickNotWaitingOn(Explorer.class, "clearHomeRunning", dialog().findViewById(R.id.button_ok));
		run.runAll();
		// Only the archive and the unrelated KML remain; the PNG, the extracted KML and sub are
		// gone.
		assertEquals(Arrays.asList("holiday.kmz", "other.kml"), Arrays.asList(home.list()).stream().sorted().toList());
		// Clearing home also stops WebService.
		assertEquals(WebService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void backAsksBeforeExitingAndStopsTheWebService() throws Exception {
		Activity explorer = run.start(temp.newFolder("empty"));
		explorer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(app.getString(R.string.exit_app_confirm), text(dialog(), R.id.message_text));
		// Cancel keeps the app open, while OK finishes it and stops WebService.
		run.click(dialog().findViewById(R.id.button_cancel));
		assertFalse(explorer.isFinishing());
		webServiceRuns();
		explorer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		run.click(dialog().findViewById(R.id.button_ok));
		assertTrue(explorer.isFinishing());
		assertEquals(WebService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void theCreatorRowStartsCreatorOnlyWithGeotaggedPhotosLoaded() throws Exception {
		Activity explorer = run.start(temp.newFolder("empty"));
		// With no geotagged photos, the creator row only shows a toast.
		run.click(list(explorer), 1);
		assertEquals(app.getString(R.string.at_least_one_found), ShadowToast.getTextOfLatestToast());

		Activity photos = run.start(folder());
		// Refresh starts a new load. Running the executor without idling the looper leaves that
		// load unfinished when the creator row is tapped.
		photos.findViewById(R.id.button_refresh).performClick();
		run.executor.runAll();
		// performItemClick is called directly because the harness click would first run the
		// pending work.
		list(photos).performItemClick(null, 1, 1);
		// While images are still loading, the creator row shows a toast and starts nothing.
		assertEquals(app.getString(R.string.wait_for_images), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(photos).getNextStartedActivity());
		run.runAll();
		run.click(list(photos), 1);
		assertEquals(Creator.class.getName(), shadowOf(photos).getNextStartedActivity().getComponent().getClassName());
	}
}
