/*
 * Checks how ExifFile turns EXIF degree, minute and second rationals into signed decimal degrees,
 * and when a JPEG counts as having a usable GPS position.
 */
package com.appspot.dranoto.kmlkmz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExifFileTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void degreesAreSignedBySouthAndWestAndMalformedValuesGiveZero() {
		// 37 + 25/60 + 18/3600 = 37.421667, where 1800/100 is 18 seconds.
		assertEquals(37.421667, Double.parseDouble(ExifFile.hmsDegrees("37/1,25/1,1800/100", "N")), 1e-6);
		assertEquals(-122.5, Double.parseDouble(ExifFile.hmsDegrees("122/1,30/1,0/1", "W")), 1e-9);
		assertEquals(-33.5, Double.parseDouble(ExifFile.hmsDegrees("33/1,30/1,0/1", "S")), 1e-9);
		// A missing value, fewer than three parts, a part without a slash or a missing reference
		// all give the string "0".
		assertEquals("0", ExifFile.hmsDegrees(null, null));
		assertEquals("0", ExifFile.hmsDegrees("37/1,25/1", "N"));
		assertEquals("0", ExifFile.hmsDegrees("37,25/1,0/1", "N"));
		assertEquals("0", ExifFile.hmsDegrees("37/1,25/1,0/1", null));
	}

	@Test
	public void onlyAJpegWithANonZeroGpsPositionHasExif() throws Exception {
		File dir = temp.getRoot();
		assertTrue(ExifFile.fileHasExif(AppRun.photo(dir, "a.jpg", "48/1,51/1,0/1", "2/1,17/1,0/1").getPath()));
		assertFalse(ExifFile.fileHasExif(AppRun.photo(dir, "b.jpg", null, null).getPath()));
		// A position of exactly 0,0 counts as no GPS, and a missing file gives false rather than
		// an exception.
		assertFalse(ExifFile.fileHasExif(AppRun.photo(dir, "c.jpg", "0/1,0/1,0/1", "0/1,0/1,0/1").getPath()));
		assertFalse(ExifFile.fileHasExif(new File(dir, "missing.jpg").getPath()));
	}
}
