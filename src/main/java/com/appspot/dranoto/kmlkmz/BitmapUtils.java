/*
 * Decodes images from byte arrays or files into bitmaps shrunk toward a size limit. It also
 * rotates bitmaps, hashes them into SQL blob literals, and keeps a disk cache of file icons. Most
 * decoders run two passes: a bounds-only decode fills outWidth and outHeight, a power-of-two
 * sample size is picked from them, and a second decode from a freshly opened stream asks for
 * ALPHA_8. The file decoders swallow failures and return null. getIcon and writeCacheFile build
 * the same cache path, cacheDir followed by the source's absolute path, so the icon one writes is
 * the one the other reads.
 */
package com.appspot.dranoto.kmlkmz;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class BitmapUtils {

	/**
	 * Chains PNG encoding, MD5 and hex formatting; a 16-byte MD5 digest becomes a 35-character
	 * literal: x, a quote, 32 hex digits and a closing quote.
	 */
	public static String blobString(Bitmap bitmap) {
		return toBlobString(getDigest(bitmap));
	}

	public static byte[] getBitmapAsByteArray(Bitmap bitmap) {
		ByteArrayOutputStream outbuffer = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 0 /* ignored for PNG */,
				outbuffer);
		return outbuffer.toByteArray();

	}

	public static byte[] getDigest(Bitmap bitmap) {
		// create digest
		MessageDigest digester = null;
		try {
			digester = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
		}
		digester.update(getBitmapAsByteArray(bitmap));
		return digester.digest();
	}

	// Formats bytes as an SQL blob literal: x'..'
	public static String toBlobString(byte[] array) {
		final int n = array.length;
		// extra length due to single quotes around blob value
		char[] result = new char[2 * n + 3];
		// i is the write position; x and the opening quote fill slots 0 and 1, so for two bytes
		// the 2*2+3 = 7 slots end at index 6 with the closing quote.
		int i = 0;
		result[i++] = 'x';
		result[i++] = '\'';
		for (int j = 0; j < n; j++) {
			int node = array[j];
			// Masking undoes sign extension: byte -1 widens to int -1, and & 0xFF makes it 255,
			// which splits into hi 15 and lo 15 and prints FF; 0x0A gives 0 and 10, printed 0A.
			node &= 0x00FF;
			int hi = node / 16;
			int lo = node % 16;
			result[i++] = toHexDigit(hi);
			result[i++] = toHexDigit(lo);
		}
		result[i] = '\'';
		return new String(result);
	}

	private static char toHexDigit(int nibble) {
		// Adds the code of '0' for 0 to 9 and the code of 'A' minus 10 above that, so 10 maps to
		// 'A' and 15 to 'F'; output is uppercase.
		return (char) (nibble < 10 ? nibble + 0x30 : (nibble + 0x41 - 10));
	}

	public static Bitmap decodeByteArray(byte[] byteArray, int offset,
			int length, int IMAGE_DEFAULT_SIZE) {
		Bitmap b = null;
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(byteArray, offset, length, o);

			int scale = 1;
			if (o.outHeight > IMAGE_DEFAULT_SIZE
					|| o.outWidth > IMAGE_DEFAULT_SIZE) {
				// Picks the power of two nearest on a log scale to the shrink ratio: for a 400x300
				// image and a limit of 48, log(48/400)/log(0.5) is about 3.06, which rounds to 3,
				// so scale is 8 and the decode is about 50 wide.
				scale = (int) Math.pow(
						2,
						(int) Math.round(Math.log(IMAGE_DEFAULT_SIZE
								/ (double) Math.max(o.outHeight, o.outWidth))
								/ Math.log(0.5)));
			}

			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			o2.inPreferredConfig = Bitmap.Config.ALPHA_8;

			b = BitmapFactory.decodeByteArray(byteArray, offset, length, o2);

		} catch (Exception e1) {
			e1.printStackTrace();

		} finally {
			System.gc();
		}

		return b;
	}

	/**
	 * Same two-pass shrink as decodeByteArray, but read from a file; any exception, including a
	 * missing file, is swallowed and yields null.
	 */
	public static Bitmap decodeFileIcon(File f, int IMAGE_DEFAULT_SIZE) {
		Bitmap b = null;
		FileInputStream fis = null;
		try {
			// Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			fis = new FileInputStream(f);
			BitmapFactory.decodeStream(fis, null, o);
			fis.close();

			int scale = 1;
			if (o.outHeight > IMAGE_DEFAULT_SIZE
					|| o.outWidth > IMAGE_DEFAULT_SIZE) {
				scale = (int) Math.pow(
						2,
						(int) Math.round(Math.log(IMAGE_DEFAULT_SIZE
								/ (double) Math.max(o.outHeight, o.outWidth))
								/ Math.log(0.5)));
			}

			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			o2.inPreferredConfig = Bitmap.Config.ALPHA_8;

			// The bounds pass has consumed the first stream, so the pixel pass opens the file
			// again.
			fis = new FileInputStream(f);
			b = BitmapFactory.decodeStream(fis, null, o2);
			fis.close();

		} catch (Exception e) {

		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return b;
	}

	/**
	 * A scale of 0 means compute it from IMAGE_DEFAULT_SIZE as decodeFileIcon does; a positive
	 * scale is used as given, unless the image is below the limit in both dimensions.
	 */
	public static Bitmap decodeFile(File f, int IMAGE_DEFAULT_SIZE, int scale) {
		Bitmap b = null;
		FileInputStream fis = null;
		try {
			// Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			fis = new FileInputStream(f);
			BitmapFactory.decodeStream(fis, null, o);
			fis.close();

			// Find the correct scale value. It should be the power of 2.
			if (scale == 0
					&& (o.outHeight > IMAGE_DEFAULT_SIZE || o.outWidth > IMAGE_DEFAULT_SIZE)) {
				scale = (int) Math.pow(
						2,
						(int) Math.round(Math.log(IMAGE_DEFAULT_SIZE
								/ (double) Math.max(o.outHeight, o.outWidth))
								/ Math.log(0.5)));
			}

			// Overrides any caller scale: a 40x30 image with limit 48 and scale 4 still decodes at
			// 40x30.
			if (o.outHeight < IMAGE_DEFAULT_SIZE
					&& o.outWidth < IMAGE_DEFAULT_SIZE) {
				scale = 1;
			}

			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			o2.inPreferredConfig = Bitmap.Config.ALPHA_8;

			fis = new FileInputStream(f);
			b = BitmapFactory.decodeStream(fis, null, o2);
			fis.close();
			fis = null;

		} catch (Exception e) {

		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return b;
	}

	// Use "sample" decoding
	public static Bitmap decodeFileToSize(File f, int REQUIRED_W,
			int REQUIRED_H) {
		Bitmap b = null;
		FileInputStream fis = null;
		try {
			// Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			fis = new FileInputStream(f);
			BitmapFactory.decodeStream(fis, null, o);
			fis.close();

			// Find the correct scale value. It should be the power of 2.
			int height = o.outHeight;
			int width = o.outWidth;
			int scale = 1;

			if (scale == 1 && (height > REQUIRED_H || width > REQUIRED_W)) {
				int scaleX = 1;
				int scaleY = 1;
				// Starts from integer quotients: a 1000x500 image with a 300x300 target gives
				// 1000/300 = 3 and 500/300 = 1, so the first decode uses scale 3.
				if (height > REQUIRED_H) {
					scaleX = (int) Math.ceil(height / REQUIRED_H);
				}
				if (width > REQUIRED_W) {
					scaleY = (int) Math.ceil(width / REQUIRED_W);
				}
				scale = Math.max(scaleX, scaleY);
			}

			if (scale == 0) {
				scale = 1;
			}
			BitmapFactory.Options bfo = new BitmapFactory.Options();
			bfo.inPreferredConfig = Bitmap.Config.ALPHA_8;
			
			if (height > REQUIRED_H || width > REQUIRED_W) {
				// Each pass decodes with the current scale, reads the decoded size back from bfo
				// and doubles scale, so sample sizes run 3, 6, 12 and so on until both sides fit;
				// b keeps the last decode.
				while (height > REQUIRED_H || width > REQUIRED_W) {
					fis = new FileInputStream(f);
					bfo.inSampleSize = scale;
					b = BitmapFactory.decodeStream(fis, null, bfo);
					height = bfo.outHeight;
					width = bfo.outWidth;
					scale = scale * 2;
					fis.close();
				}
			} else {
				fis = new FileInputStream(f);
				bfo.inSampleSize = scale;
				b = BitmapFactory.decodeStream(fis, null, bfo);
				fis.close();
			}

		} catch (Exception e) {

		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return b;
	}

	/**
	 * Returns null for a null bitmap; rotate is unboxed, so it must not be null. createBitmap
	 * sizes the result to the rotated bounds, so turning 200x100 by 90 gives 100x200, and true
	 * filters the pixels.
	 */
	public static Bitmap rotateBitmap(Integer rotate, Bitmap bitmapOrig) {
		Bitmap resultBitmap = null;

		if (bitmapOrig != null) {
			int w = bitmapOrig.getWidth();
			int h = bitmapOrig.getHeight();

			Matrix mtx = new Matrix();
			mtx.postRotate(rotate);

			resultBitmap = Bitmap.createBitmap(bitmapOrig, 0, 0, w, h,
					mtx, true);// rotating bitmap
		}

		return resultBitmap;
	}

	/**
	 * Decodes at sample size 1 with the ALPHA_8 hint; getIcon reads cache files with it, which
	 * were written already shrunk. Failures print a trace and return null.
	 */
	public static Bitmap decodeFileIcon(File f) {
		Bitmap b = null;
		FileInputStream fis = null;
		try {
			// Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			fis = new FileInputStream(f);
			BitmapFactory.decodeStream(fis, null, o);
			fis.close();

			int scale = 1;

			// Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			o2.inPreferredConfig = Bitmap.Config.ALPHA_8;

			fis = new FileInputStream(f);
			b = BitmapFactory.decodeStream(fis, null, o2);
			fis.close();
		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			if (fis != null) {
				try {
					fis.close();

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return b;
	}

	/**
	 * Writes a shrunken copy of file as PNG at the mirrored cache path; write errors are printed
	 * and otherwise ignored, so getIcon then decodes whatever that path holds.
	 */
	private static void writeCacheFile(File file, String cacheDir) {

		// Plain concatenation: cacheDir /c and file /d/a.kml give /c/d/a.kml, and mkdirs creates
		// /c/d before the stream opens.
		File mFile = new File(cacheDir + file.getAbsolutePath());
		mFile.getParentFile().mkdirs();

		Bitmap mBitmap = BitmapUtils.decodeFileIcon(file,
				Constants.ICON_DEFAULT_SIZE);
		// A file that cannot be decoded gets no cache file, so getIcon returns null for it.
		if (mBitmap == null) {
			return;
		}
		// Write bitmap to cache
		try {
			FileOutputStream out = new FileOutputStream(mFile);
			mBitmap.compress(Bitmap.CompressFormat.PNG, 85, out);
			out.flush();
			out.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the cached icon, creating the cache file first when it does not exist yet or cannot
	 * be decoded, or null when the file itself cannot be decoded.
	 */
	public static Bitmap getIcon(File file, String cacheDir) {
		Bitmap bitmap = null;

		File mFile = new File(cacheDir + file.getAbsolutePath());

		if (mFile.exists()) {
			bitmap = BitmapUtils.decodeFileIcon(mFile);

			// decodeFileIcon returns null for a corrupt or truncated cache file.
			if (bitmap == null) {
				// recreate cache file
				writeCacheFile(file, cacheDir);

				// Try again
				bitmap = BitmapUtils.decodeFileIcon(mFile);
			}

		} else {

			writeCacheFile(file, cacheDir);

			// Reads back what writeCacheFile just wrote; stays null when the source could not be
			// decoded or the write failed.
			bitmap = BitmapUtils.decodeFileIcon(mFile);
		}

		return bitmap;
	}

}
