/*
 * Holds one image file's EXIF metadata, its thumbnail and a selection flag. The static getExifFile
 * builds each instance. It opens the image with Android's ExifInterface and turns the GPS rational
 * triples into signed decimal-degree strings through hmsDegrees. It then fetches an icon through
 * BitmapUtils and passes everything to the constructor, returning null if any step throws.
 * fileHasExif runs the same GPS conversion on its own to test whether a file carries a location.
 * After construction only the thumbnail and the selection flag can change.
 */
package com.appspot.dranoto.kmlkmz;

import android.graphics.Bitmap;
import android.media.ExifInterface;

import java.io.File;

public class ExifFile {

	private File file;
	private String date;
	private String latitude;
	private String longitude;
	private Bitmap thumbnail;
	/**
	 * Base name with the last extension dropped and spaces turned into underscores, fixed at
	 * construction.
	 */
	private String safename;
	private String marker;
	private String altitude;
	private String altref;
	private String aperture;
	private String exposure;
	private String focal;
	private String flash;
	private String iso;
	private String make;
	private String model;
	
	
	/**
	 * These defaults are always overwritten by the constructor, which stores whatever it is given,
	 * including null when the tags are absent.
	 */
	private String width = "0";
    private String height = "0";
    private long length = 0;
    
	private boolean selected;
	
	public ExifFile(File file, String date, String latitude, String longitude, Bitmap thumbnail, 
			String width, String height, long length, String tag, String altitude, String altref,
			String aperture, String exposure, String focal, String flash, String iso, String make,
			String model, boolean selected) {
		this.file = file;
		this.date = date;
		this.latitude = latitude;
		this.longitude = longitude;
		this.thumbnail = thumbnail;
		// Example: "My Photo.jpg" becomes "My_Photo"; only the last dot is cut, so "a.b.jpg"
		// becomes "a.b".
		this.safename = replaceSpace(FileUtilities.fileBase(file.getName()));
		this.marker = tag;
		this.altitude = altitude;
		this.altref = altref;
		this.aperture = aperture;
		this.exposure = exposure;
		this.focal = focal;
		this.flash = flash;
		this.iso = iso;
		this.make = make;
		this.model = model;
		this.selected = selected;
		this.width = width;
		this.height = height;
		this.length = length;
	}

	public String getWidth() {
		// String.valueOf passes a String through, but a null field comes back as the text "null".
		return String.valueOf(width);
	}
	
	public String getHeight() {
		return String.valueOf(height);
	}
	
	public long getLength() {
		return length;
	}
	
	public String getAltitude() {
		return altitude;
	}
	
	public String getAltRef() {
		return altref;
	}

	public String getAperature() {
		return aperture;
	}
	
	public String getExposure() {
		return exposure;
	}
	
	public String getFocal() {
		return focal;
	}
	
	public String getFlash() {
		return flash;
	}
	
	public String getIso() {
		return iso;
	}
	
	public String getMake() {
		return make;
	}
	
	public String getModel() {
		return model;
	}
	
	public String getMarker() {
		return marker;
	}
	
	public String getSafeName() {
		return safename;
	}
	
	private String replaceSpace(String name) {
		return name.replace(" ", "_");
	}

	public void setThumb(Bitmap resized) {
		this.thumbnail = resized;
	}
	
	public Bitmap getThumb() {
		return thumbnail;
	}

	public File getFile() {
		return file;
	}
	
	public String getDate() {
		return date;
	}
	
	public String getLat() {
		return latitude;
	}
	
	public String getLon() {
		return longitude;
	}

	public String getPath() {
		return file.getAbsolutePath();
	}

	public String getName() {
		return file.getName();
	}
	
	/**
	 * Reads the file's timestamp on each call rather than storing it; File.lastModified gives 0
	 * when the file is missing.
	 */
	public Long getLastModified() {
		return file.lastModified();
	}
	
	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean select) {
		this.selected = select;
	}

	public void toggleSelected() {
		this.selected = ! this.selected;
	}

	/**
	 * Maps a missing TAG_DATETIME to an empty string so callers never get null; any other value is
	 * returned unchanged.
	 */
	public static String parseEXIFDate(String dt) {
		
        String newDate;
        
        if (dt == null) {
        	newDate = "";
        } else {
        	newDate = dt;
        }
        return newDate;
    }

    // Converts an EXIF "num/den,num/den,num/den" value to signed decimal degrees
    public static String hmsDegrees(String hms, String ref) {
    	
    	// Returned as is whenever parsing throws: a null or short value, a part with no slash, a
    	// non-numeric part or a null ref all end in the empty catch.
    	String degrees = "0";
    	
        try {
        	
        	String[] input = hms.split(",");
        	
        	String[] inH = input[0].split("/");
        	Double numH = Double.valueOf(inH[0]);
        	Double denH = Double.valueOf(inH[1]);
        	
        	String[] inM = input[1].split("/");
        	Double numM = Double.valueOf(inM[0]);
        	Double denM = Double.valueOf(inM[1]);
        	
        	String[] inS = input[2].split("/");
        	Double numS = Double.valueOf(inS[0]);
        	Double denS = Double.valueOf(inS[1]);
        	
        	// Example: "40/1,26/1,4620/100" gives 40 + 26/60 + 46.2/3600 = 40.44616..., and ref
        	// "S" then turns it into -40.44616...
        	Double dDegrees = (numH / denH) + ((numM / denM) / 60.0) + (((numS / denS) / 3600.0) );
        	// Only the first letter of ref is checked, and the sign is flipped only when the value
        	// is not already negative.
        	if ((ref.startsWith("W") || ref.startsWith("S")) && (Math.abs(dDegrees) == dDegrees)) {
        		dDegrees = -dDegrees;
        	}
        	degrees = String.valueOf(dDegrees);
        } catch (Exception e) {
        }
        return degrees;
    }

    public static boolean fileHasExif(String filename) {
    	// Missing tags reach Float.parseFloat as "0", so a file with no GPS data and one located
    	// exactly at 0,0 both give false.
    	boolean gotLatLong = false;
    	try {
    		ExifInterface exifReader = new ExifInterface(filename);
    		Float latitude = Float.parseFloat(hmsDegrees(exifReader.getAttribute(ExifInterface.TAG_GPS_LATITUDE), exifReader.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF)));
    		Float longitude = Float.parseFloat(hmsDegrees(exifReader.getAttribute(ExifInterface.TAG_GPS_LONGITUDE), exifReader.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF)));
    		if ((latitude != 0) || (longitude != 0)) {
    			gotLatLong = true;
    		}
    	} catch (Exception e) {
    	}
    	return gotLatLong;
    }
    
	/**
	 * cacheDir is used only by BitmapUtils.getIcon; tag becomes the marker and selectedDefault the
	 * initial selection.
	 */
	public static ExifFile getExifFile(File file, String cacheDir, String tag, boolean selectedDefault) {
		
		String filename = file.getAbsolutePath();
		
	    ExifFile eFile;
		
		try {
			ExifInterface exifReader = new ExifInterface(filename);
		
			String modDate = parseEXIFDate(exifReader.getAttribute(ExifInterface.TAG_DATETIME));
			
			// Absent or unparsable coordinates come back as "0" rather than null.
			String latitude = hmsDegrees(exifReader.getAttribute(ExifInterface.TAG_GPS_LATITUDE), exifReader.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
			
			String longitude = hmsDegrees(exifReader.getAttribute(ExifInterface.TAG_GPS_LONGITUDE), exifReader.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));

			// ExifInterface.getAttribute returns null for an absent tag, so this field and those
			// below may be null in the result.
			String altitude = exifReader.getAttribute(ExifInterface.TAG_GPS_ALTITUDE);

			String altref = exifReader.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF);
			String aperture = exifReader.getAttribute(ExifInterface.TAG_F_NUMBER);
			String exposure = exifReader.getAttribute(ExifInterface.TAG_EXPOSURE_TIME);

			String focal = exifReader.getAttribute(ExifInterface.TAG_FOCAL_LENGTH);
			String flash = exifReader.getAttribute(ExifInterface.TAG_FLASH);
			String iso = exifReader.getAttribute(ExifInterface.TAG_ISO);
			String make = exifReader.getAttribute(ExifInterface.TAG_MAKE);
			String model = exifReader.getAttribute(ExifInterface.TAG_MODEL);
			String width = exifReader.getAttribute(ExifInterface.TAG_IMAGE_WIDTH);
			String height = exifReader.getAttribute(ExifInterface.TAG_IMAGE_LENGTH);
			
			Bitmap icon = BitmapUtils.getIcon(file, cacheDir);
			
			// file.length() is taken here, at load time, not when getLength is later called.
			eFile = new ExifFile(file, modDate, latitude, longitude, icon, width, height, file.length(), tag, altitude, altref,
					aperture, exposure, focal, flash, iso, make, model, selectedDefault);

		} catch (Exception e) {
			// Any exception, such as ExifInterface failing to read the file or the icon step
			// throwing, yields null, so callers must check for it.
			eFile = null;
		}
        return eFile;
    }
}
