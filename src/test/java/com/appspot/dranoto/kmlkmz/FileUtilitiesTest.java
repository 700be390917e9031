/*
 * Checks FileUtilities on real files in the Robolectric app's home folder: byte formatting, name
 * cleaning, and a zip/unzip round trip. The tests also check that archive entries that would land
 * outside home are never written or deleted.
 */
package com.appspot.dranoto.kmlkmz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileUtilitiesTest {

	private Application app = RuntimeEnvironment.getApplication();
	private File home = FileUtilities.getHomeFile(app);

	@Test
	public void bytesShowAsBytesKilobytesOrMegabytesToOneDecimal() {
		// The values are traced as follows: 1536/1024 gives 1.5Kb, and 2621440 is 2.5 × 1048576.
		// 1048575 is one byte below a megabyte, so it stays in Kb and rounds up to 1024.0Kb.
		assertEquals("1023b", FileUtilities.formatBytes(1023L));
		assertEquals("1.0Kb", FileUtilities.formatBytes(1024L));
		assertEquals("1.5Kb", FileUtilities.formatBytes(1536L));
		assertEquals("1024.0Kb", FileUtilities.formatBytes(1048575L));
		assertEquals("2.5Mb", FileUtilities.formatBytes(2621440L));
	}

	@Test
	public void namesAreMadeSafeAndCutAtTheFirstOrLastDot() {
		// Spaces and parentheses each become one underscore, and the dot is kept.
		assertEquals("My_Trip__1_.kml", FileUtilities.safeName("My Trip (1).kml"));
		assertEquals("a_b_c_d_e", FileUtilities.safeName("a/b\\c:d?e"));
		// fileBaseName drops the folder and cuts at the first dot. fileBase keeps the folder and
		// cuts at the last dot. A name with no dot stays whole.
		assertEquals("a", FileUtilities.fileBaseName("dir/a.b.kmz"));
		assertEquals("dir/a.b", FileUtilities.fileBase("dir/a.b.kmz"));
		assertEquals("noext", FileUtilities.fileBase("noext"));
	}

	@Test
	public void zipKeepsFoldersAndUnzipRestoresThem() throws Exception {
		new File(home, "sub").mkdirs();
		FileUtils.writeStringToFile(new File(home, "a.kml"), "kml", "UTF-8");
		FileUtils.writeStringToFile(new File(home, "sub/b.png"), "png", "UTF-8");
		// Entry names are paths relative to home.
		FileUtilities.zipFiles(app, new String[] {"a.kml", "sub/b.png"}, "x.kmz");
		ZipFile zip = new ZipFile(new File(home, "x.kmz"));
		assertEquals(2, zip.size());
		// The entry name keeps its folder prefix.
		assertTrue(zip.getEntry("sub/b.png") != null);

		// The originals are removed so that unZipFile has to recreate them, sub folder included.
		FileUtils.deleteDirectory(new File(home, "sub"));
		new File(home, "a.kml").delete();
		FileUtilities.unZipFile(app, "x.kmz");
		assertEquals("kml", FileUtils.readFileToString(new File(home, "a.kml"), "UTF-8"));
		assertEquals("png", FileUtils.readFileToString(new File(home, "sub/b.png"), "UTF-8"));
	}

	@Test
	public void entriesThatWouldLeaveHomeAreNeitherWrittenNorDeleted() throws Exception {
		home.mkdirs();
		File outside = new File(home.getParentFile(), "outside.kml");
		FileUtils.writeStringToFile(outside, "mine", "UTF-8");
		// The later check on in.kml shows that each entry's content is its own name. The "dir/"
		// entry is a folder.
		AppRun.kmz(new File(home, "evil.kmz"), "../outside.kml", "dir/", "dir/in.kml");
		// ../outside.kml would resolve next to home, so it must be skipped while dir/in.kml is
		// written.
		FileUtilities.unZipFile(app, "evil.kmz");
		assertEquals("mine", FileUtils.readFileToString(outside, "UTF-8"));
		assertArrayEquals("dir/in.kml".getBytes(), Files.readAllBytes(new File(home, "dir/in.kml").toPath()));

		// Deletes what the entries name but keeps the archive itself. The outside file survives,
		// and dir goes once it is empty.
		FileUtilities.deleteZipFiles(app, "evil.kmz");
		assertTrue(outside.exists());
		assertFalse(new File(home, "dir").exists());
		assertTrue(new File(home, "evil.kmz").exists());

		FileUtilities.unZipFile(app, "evil.kmz");
		// other.png did not come from the archive, so the next delete keeps it, and dir along with
		// it.
		FileUtils.writeStringToFile(new File(home, "dir/other.png"), "x", "UTF-8");
		FileUtilities.deleteZipFiles(app, "evil.kmz");
		assertEquals(Collections.singletonList("other.png"), java.util.Arrays.asList(new File(home, "dir").list()));
	}
}
