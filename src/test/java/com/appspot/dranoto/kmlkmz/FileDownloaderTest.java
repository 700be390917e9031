/*
 * Robolectric tests of the FileDownloader activity, reached the way a browser link would reach it.
 * Before each test a loopback HTTP server starts on a free port and serves fixed bytes at
 * /maps/tour.kmz. Each test then opens the link, answers the confirmation dialog, and checks the
 * home folder, the saved filename preference and the next activity started. url() only works after
 * serve has bound the server, because the port is chosen at bind time.
 */
package com.appspot.dranoto.kmlkmz;

import static com.appspot.dranoto.kmlkmz.AppRun.dialog;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

	/**
	 * The tests only compare these bytes with what lands on disk and never open them as an
	 * archive.
	 */
	private static final byte[] KMZ = "PK tour".getBytes();
	private AppRun run = new AppRun();
	private Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;

	@Before
	public void serve() throws Exception {
		// Port 0 makes the OS pick a free port, and a backlog of 0 means the system default.
		// Binding to loopback keeps the test off the network.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/maps/tour.kmz", exchange -> {
			// The declared length must equal the bytes written, or the exchange ends short or
			// hangs.
			exchange.sendResponseHeaders(200, KMZ.length);
			exchange.getResponseBody().write(KMZ);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stop() {
		// A delay of 0 stops the server at once instead of waiting for open exchanges.
		server.stop(0);
	}

	/** A VIEW intent for the link, sent to the activity that the manifest resolves it to. */
	private Intent link(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		// resolveActivity gives null when no manifest filter matches a BROWSABLE VIEW of this URL,
		// so a missing filter fails here with a NullPointerException.
		return intent.setComponent(new ComponentName(app,
				app.getPackageManager().resolveActivity(intent, 0).activityInfo.name));
	}

	private String url() {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/maps/tour.kmz";
	}

	@Test
	public void okDownloadsTheLinkedKmzIntoHomeAndOpensIt() throws Exception {
		// The home folder must be absent at first, so the download is what creates it and the
		// file.
		assertFalse(FileUtilities.getHomeFile(app).exists());
		Activity downloader = run.start(link(url()));
		assertEquals(FileDownloader.class, downloader.getClass());
		assertEquals("Download " + url() + "?", AppRun.text(dialog(), R.id.message_text));
		run.click(dialog().findViewById(R.id.button_ok));

		// The file is saved under the URL's last path segment.
		assertArrayEquals(KMZ, Files.readAllBytes(new File(FileUtilities.getHomeFile(app), "tour.kmz").toPath()));
		assertEquals("tour.kmz", PreferenceManager.getDefaultSharedPreferences(app)
				.getString(app.getString(R.string.filename), null));
		Intent viewer = shadowOf(downloader).getNextStartedActivity();
		assertEquals(Viewer.class.getName(), viewer.getComponent().getClassName());
		assertEquals("tour.kmz", viewer.getStringExtra(app.getString(R.string.internal_file)));
		assertTrue(downloader.isFinishing());
	}

	@Test
	public void cancelAnUnusableLinkOrAFailedDownloadClosesWithoutOpening() throws Exception {
		Activity downloader = run.start(link(url()));
		run.click(dialog().findViewById(R.id.button_cancel));
		assertTrue(downloader.isFinishing());
		assertFalse(new File(FileUtilities.getHomeFile(app), "tour.kmz").exists());

		// No filter matches this scheme, so the component is set by hand. The activity then
		// finishes straight away without showing a dialog.
		Intent unusable = new Intent(Intent.ACTION_VIEW, Uri.parse("bogus://host/tour.kmz"));
		assertTrue(run.start(unusable.setComponent(new ComponentName(app, FileDownloader.class))).isFinishing());

		// /maps/gone.kmz matches no server context, so the server answers 404.
		Activity failed = run.start(link(url().replace("tour", "gone")));
		run.click(dialog().findViewById(R.id.button_ok));
		assertTrue(failed.isFinishing());
		// A failed download must not start the Viewer.
		assertNull(shadowOf(failed).getNextStartedActivity());
	}
}
