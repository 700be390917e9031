/*
 * Checks BitmapUtils' decoding against PNGs written to a temporary folder: the sample size chosen
 * for a target width, repeated halving to fit a box, and the icon cache kept under the photo's
 * path.
 */
package com.appspot.dranoto.kmlkmz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapUtilsTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private File image(int width, int height) throws Exception {
		File file = temp.newFile(width + "x" + height + ".png");
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	}

	@Test
	public void decodeFileSamplesByTheNearestPowerOfTwoUnlessGivenOneOrSmall() throws Exception {
		File big = image(200, 100);
		// Width 200 against 48 samples by 4 to give 50, nearest to 48; a given sample of 2
		// overrides this, and an image 40 wide is below 48, so the 8 is ignored.
		assertEquals(50, BitmapUtils.decodeFile(big, 48, 0).getWidth());
		assertEquals(100, BitmapUtils.decodeFile(big, 48, 2).getWidth());
		assertEquals(40, BitmapUtils.decodeFile(image(40, 30), 48, 8).getWidth());
	}

	@Test
	public void decodeFileToSizeHalvesUntilTheImageFits() throws Exception {
		Bitmap fitted = BitmapUtils.decodeFileToSize(image(250, 250), 100, 100);
		// 250 halves to 125, which is still above 100, and then to 62.
		assertEquals(62, fitted.getWidth());
		assertEquals(80, BitmapUtils.decodeFileToSize(image(80, 60), 100, 100).getWidth());
	}

	@Test
	public void iconsAreCachedUnderTheFilesPathAndMadeAgainWhenBroken() throws Exception {
		File photo = image(160, 120);
		String cache = temp.newFolder("cache").getPath();
		assertEquals(40, BitmapUtils.getIcon(photo, cache).getWidth());
		// The cached icon's path is the cache folder followed by the photo's absolute path.
		File cached = new File(cache + photo.getAbsolutePath());
		assertTrue(cached.exists());
		assertEquals(40, ImageIO.read(cached).getWidth());
		assertEquals(40, BitmapUtils.getIcon(photo, cache).getWidth());

		try (RandomAccessFile cut = new RandomAccessFile(cached, "rw")) {
			// A cached icon cut to 16 bytes cannot be decoded, and getIcon must rebuild it from
			// the photo.
			cut.setLength(16);
		}
		assertEquals(40, BitmapUtils.getIcon(photo, cache).getWidth());
		assertEquals(40, ImageIO.read(cached).getWidth());
		// A JPEG with no image data gives null, not an icon.
		assertNull(BitmapUtils.getIcon(AppRun.cut(AppRun.photo(temp.getRoot(), "cut.jpg", null, null)), cache));
	}
}
