/*
 * Robolectric tests of the Viewer. Opened from Explorer with Earth chosen, it extracts a KMZ into
 * home, starts WebService, and hands Earth an http URL for the archive. The tests create and
 * destroy the service themselves to check what it serves and that it stops. A second test starts
 * the Viewer with skip_extract and Maps and checks the geo query.
 */
package com.appspot.dranoto.kmlkmz;

import static com.appspot.dranoto.kmlkmz.AppRun.dialog;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest {

	/**
	 * Gives a fresh folder that is deleted after each test.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private AppRun run = new AppRun();
	private Application app = RuntimeEnvironment.getApplication();
	private File home = FileUtilities.getHomeFile(app);

	private String web(String file) {
		return "http://" + app.getString(R.string.web_host) + ":" + app.getResources().getInteger(R.integer.web_port)
				+ "/" + file;
	}

	@Test
	public void aKmzFromExplorerIsExtractedServedAndHandedToEarth() throws Exception {
		File dir = temp.newFolder("maps");
		File tour = AppRun.kmz(new File(dir, "tour.kmz"), "doc.kml", "pic.png");
		Activity explorer = run.start(dir);
		// The assertions below rely on row 2 being tour.kmz.
		run.click((ListView) explorer.findViewById(android.R.id.list), 2);
		run.click(dialog().findViewById(R.id.button_earth));
		// Robolectric only records started activities, so the Viewer is launched from the recorded
		// intent.
		Activity viewer = run.start(shadowOf(explorer).getNextStartedActivity());

		assertTrue(new File(home, "doc.kml").exists() && new File(home, "pic.png").exists());
		// The service start is recorded on the application, not the activity.
		assertEquals(WebService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		Intent earth = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, earth.getAction());
		assertEquals(web("tour.kmz"), earth.getDataString());
		assertEquals(app.getString(R.string.mime_kmz), earth.getType());
		assertTrue(viewer.isFinishing());

		// Recording a start does not run the service, so it is created here. It is destroyed in
		// finally so that a failed assertion still frees the port.
		ServiceController<WebService> service = Robolectric.buildService(WebService.class).create();
		try {
			// The served archive must match the original file byte for byte.
			assertArrayEquals(Files.readAllBytes(tour.toPath()), new URL(earth.getDataString()).openStream().readAllBytes());
			assertArrayEquals("pic.png".getBytes(), new URL(web("pic.png")).openStream().readAllBytes());
		} finally {
			service.destroy();
		}
		try {
			new URL(web("pic.png")).openStream();
			// Reached only if the connection succeeds after destroy.
			assertTrue("the stopped service still serves", false);
		} catch (IOException stopped) {
		}
	}

	@Test
	public void skipExtractLeavesTheKmzWholeAndMapsGetsAGeoQuery() throws Exception {
		home.mkdirs();
		// The archive is put directly in home, as the Viewer reads internal_file relative to home.
		AppRun.kmz(new File(home, "trip.kmz"), "trip.kml");
		Intent intent = new Intent().setComponent(new ComponentName(app, Viewer.class))
				.putExtra(app.getString(R.string.internal_file), "trip.kmz")
				.putExtra(app.getString(R.string.view), Constants.MAPS)
				.putExtra(app.getString(R.string.skip_extract), app.getString(R.string.ok));
		Activity viewer = run.start(intent);
		assertFalse(new File(home, "trip.kml").exists());
		// Uri.encode escapes ':' and '/', so the whole web URL becomes one q value.
		assertEquals("geo:0,0?q=" + Uri.encode(web("trip.kmz")),
				shadowOf(viewer).getNextStartedActivity().getDataString());
	}
}
