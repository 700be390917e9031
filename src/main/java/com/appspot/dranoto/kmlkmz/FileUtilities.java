/*
 * Static helpers for the app's home folder on external storage: building its path, creating it,
 * clearing non-KML files from it, and zipping, unzipping or removing archive contents inside it.
 * Names passed to the zip methods are relative to that folder, and getHomeDir ends with a slash so
 * they can be appended directly. unZipFile and deleteZipFiles resolve each entry's path through
 * isInHomeDir and skip any that would land outside the folder. The remaining helpers format byte
 * counts, map a media Uri to a file, copy streams and derive base names or underscore-only names.
 */
package com.appspot.dranoto.kmlkmz;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class FileUtilities {

	private static final String TAG = "KMLZ FileUtils";
	
	/**
	 * Example: 500 gives "500b"; 1536 gives 1536/1024 = 1.5, times 10 rounds to 15, and 15/10
	 * gives "1.5Kb"; the Mb branch uses the same one-decimal rounding.
	 */
	public static String formatBytes (Long bytes) {
		String display = "";
		if (bytes < 1024) {
			display = String.valueOf(bytes) + "b";
		} else {
			if ((bytes > 1023) && (bytes < Constants.MEGABYTE)) {
				int i = Math.round(bytes / 1024f * 10);
				Float f = i / 10f;
				display = String.valueOf(f) + "Kb";
			} else {
				int i = Math.round(bytes / (float) Constants.MEGABYTE * 10);
				Float f = i / 10f;
				display = String.valueOf(f) + "Mb";
			}
		}
		return display;
	}
	
	public static String getRoot() {
		
		String sdDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		
		// The trailing slash lets callers append a relative path directly.
		return sdDir + "/";
	}
	
	public static String getHomeDir(Context context) {
		
		String sdDir = Environment.getExternalStorageDirectory().getAbsolutePath();

		File pathOut = new File(sdDir + "/" + context.getString(R.string.home_dir));
		
		return pathOut.getAbsolutePath() + "/";
	}

	/**
	 * Same folder as getHomeDir, but as a File without the trailing slash, for listing and
	 * canonical-path checks.
	 */
	public static File getHomeFile(Context context) {
		
		String sdDir = Environment.getExternalStorageDirectory().getAbsolutePath();

		File pathOut = new File(sdDir + "/" + context.getString(R.string.home_dir));
		
		return pathOut;
	}
	
	public static boolean makeHomeDir(Context context) {

		return makeDirs(context.getString(R.string.home_dir));
		
	}

	/**
	 * File.mkdirs returns false when the folder already exists as well as on failure, so false
	 * alone does not mean the folder is missing.
	 */
	public static boolean makeDirs(String path) {
		String sdDir = Environment.getExternalStorageDirectory().getAbsolutePath();

		File pathOut = new File(sdDir + "/" + path);

		return pathOut.mkdirs();
	}
	
	public static void deleteCacheFiles(Context context) {
	 	
        try {
    		File folder = getHomeFile(context);
    		// listFiles gives null when the folder is missing or unreadable, in which case nothing
    		// is deleted.
    		File[]  files = folder.listFiles();
			if (files != null) {

				for (File file : files) {

					// Keep KML and KMZ files
					String name = file.getAbsolutePath();
					// Every entry whose path does not end in .kml or .kmz, checked
					// case-insensitively, is deleted: "trip.KMZ" stays, "icon.png" goes;
					// File.delete leaves a non-empty subfolder in place.
					if (! ((name.startsWith(".") && (name.length() == 1))) && 
							! ((name.startsWith("..") && (name.length() == 2))) &&
							! (name.toLowerCase().endsWith(".kml")) &&
							! (name.toLowerCase().endsWith(".kmz"))) {
						file.delete();
		            }
				}
	    	}
        } catch (Exception e){
        	e.printStackTrace();
        }
	}
	
	// True when the file resolves to a location below the home directory
	private static boolean isInHomeDir(Context context, File file) throws IOException {
		// The appended separator makes the home folder itself fail the check and stops a sibling
		// such as "homeX" from matching by prefix; canonical paths resolve "..", so an entry like
		// "../x.kml" is rejected.
		String home = getHomeFile(context).getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(home);
	}
	
	// Ensure only get the correct directories and files and not ".", "..", or files
	// outside of homeDir
	public static void deleteZipFiles(Context context, 	String zipname) {
        try {
            FileInputStream zipIn = new FileInputStream(new File(FileUtilities.getHomeDir(context) + zipname));
            ZipInputStream zipStream = new ZipInputStream(new BufferedInputStream(zipIn));
        	ZipEntry zipEntry;
        	ArrayList<File> zipDirs = new ArrayList<File>();
            
            // Entries are listed but their data is not read; each file the archive names inside
            // the home folder is deleted, whether or not it came from this archive.
            while((zipEntry = zipStream.getNextEntry()) != null) {
            	if (zipEntry.isDirectory()) {
            		File zipDir = new File(FileUtilities.getHomeDir(context) + zipEntry.getName());
            		if (isInHomeDir(context, zipDir)) {
            			zipDirs.add(zipDir);
            			Log.d(TAG, "Added directory to delete: " + zipEntry.getName());
            		}
            	} else {
            		String zipFile = zipEntry.getName();
            		Log.d(TAG, "Deleting file: " + zipFile);
            		File delFile = new File(FileUtilities.getHomeDir(context) + zipFile);
            		if (isInHomeDir(context, delFile)) {
            			delFile.delete();
            		}
            	}
            }
            
            // A directory that still holds files not listed in the archive survives this step.
            // Reverse path order puts a nested folder before the folder that holds it.
            Collections.sort(zipDirs, Collections.reverseOrder());
            for(File zipDir : zipDirs) {
            	zipDir.delete();
            }
            
            zipStream.close();
            zipIn.close();
        } catch(IOException ioe) {}
	}
	
	public static void unZipFile(Context context, String zipname) {
        try {
            // The archive is read from the home folder, and its entries are written back into that
            // same folder, overwriting files of the same name.
            FileInputStream zipIn = new FileInputStream(new File(FileUtilities.getHomeDir(context) + zipname));
            ZipInputStream zipStream = new ZipInputStream(new BufferedInputStream(zipIn));
        	ZipEntry zipEntry;
            byte[] buffer = new byte[1024];
            int count = 0;
            while((zipEntry = zipStream.getNextEntry()) != null) {
            	File outPath = new File(FileUtilities.getHomeDir(context) + zipEntry.getName());
            	// Entries that resolve outside the home folder are skipped, not extracted.
            	if (!isInHomeDir(context, outPath)) {
            		continue;
            	}
            	if (zipEntry.isDirectory()) {
		            try {
	            	outPath.mkdirs();
		            } catch (Exception e) {
		            	e.printStackTrace();
		            }
	            	Log.d(TAG, "Extracted directory: " + zipEntry.getName());
            	} else {
	            	Log.d(TAG, "Extracting file: " + zipEntry.getName());
	            	// Each file entry is buffered whole in memory, so its output file is opened
	            	// only after all its data has been read.
	            	ByteArrayOutputStream baos = new ByteArrayOutputStream();
		            while((count = zipStream.read(buffer)) != -1) {
		                baos.write(buffer, 0, count);
		            }
		            byte[] bytes = baos.toByteArray();
		            // An archive need not list an entry's folder before it, as zipFiles' do not.
		            outPath.getParentFile().mkdirs();
		            FileOutputStream outFile = new FileOutputStream(outPath);
		            outFile.write(bytes);
		            outFile.close();
	            	Log.d(TAG, "Wrote file for " + zipEntry.getName());
            	}
            }
            
            // Closing the zip stream also closes the buffered and file streams beneath it.
            zipStream.close();
        } catch(IOException ioe) {}
	}
	
	/**
	 * Names are relative to the home directory and are used unchanged as entry names, so
	 * "sub/a.kml" keeps its folder in the archive. A failure partway leaves a partial zip and
	 * returns false.
	 */
	public static boolean zipFiles(Context context, String[] filenames, String zipname) {
        
        byte[] buf = new byte[1024];
     
        try {
            // The archive and every input name are resolved against the home folder.
            FileOutputStream outFile = new FileOutputStream(new File(FileUtilities.getHomeDir(context) + zipname));
            ZipOutputStream out = new ZipOutputStream(outFile);
            int len;
            for (int i=0; i<filenames.length; i++) {
                // A missing input file throws FileNotFoundException here, which also leads to
                // false.
                FileInputStream in = new FileInputStream(FileUtilities.getHomeDir(context) + filenames[i]);
                // Add ZIP entry to output stream.
                ZipEntry zipEntry = new ZipEntry(filenames[i]); 
                // A duplicate name makes putNextEntry throw a ZipException, an IOException, so the
                // method returns false.
                out.putNextEntry(zipEntry);

                // Transfer bytes from the file to the ZIP file
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                
            	out.closeEntry();
                in.close();
            	Log.d(TAG, "Wrote zip entry for " + zipEntry.getName());
            }
            out.close();
            outFile.close();
        	Log.d(TAG, "Wrote zip file " + zipname);
        	return true;
        } catch (IOException e) {
        	return false;
        }
	}
	
	/**
	 * Returns the file named by the first row's DATA column, or null when the query yields no
	 * rows.
	 */
	public static File convertImageUriToFile(Uri imageUri, Activity activity)  {
		
	    Cursor cursor = null;
	    try {
	        String [] proj={MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID, MediaStore.Images.ImageColumns.ORIENTATION};
	        // Not a managed query: the activity would requery this cursor after it is closed below.
	        cursor = activity.getContentResolver().query( imageUri,
	                        proj, // Which columns to return
	                        null,       // WHERE clause; which rows to return (all rows)
	                        null,       // WHERE clause selection arguments (none)
	                        null); // Order-by clause (ascending by name)
	        int file_ColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

	        if (cursor.moveToFirst()) {
	             return new File(cursor.getString(file_ColumnIndex));
	        }
	        return null;
	    } finally {
	        // The cursor is closed on every exit, including the early return of a file.
	        if (cursor != null) {
	            cursor.close();
	        }
	    }
	}
	
	/**
	 * Drops any folder and cuts at the first dot: "dir/a.tar.gz" gives "a", and ".hidden" gives an
	 * empty string.
	 */
	public static String fileBaseName(String filename) {
		String start = new File(filename).getName();
		if(start.contains(".")) {
		    return start.substring(0, start.indexOf("."));
		} else {
			return start;
		}
	}
	
	public static void copyFile(FileInputStream fromFile, FileOutputStream toFile) throws IOException {
	    FileChannel fromChannel = null;
	    FileChannel toChannel = null;
	    try {
	        fromChannel = fromFile.getChannel();
	        toChannel = toFile.getChannel();
	        // Copies from position 0 for the source's full size in one transferTo call.
	        fromChannel.transferTo(0, fromChannel.size(), toChannel);
	    } finally {
	        // The nested finally closes the destination channel even if closing the source channel
	        // throws.
	        try {
	            if (fromChannel != null) {
	                fromChannel.close();
	            }
	        } finally {
	            if (toChannel != null) {
	                toChannel.close();
	            }
	        }
	    }
	}
	
    public static final void copyInputStream(InputStream in, OutputStream out) throws IOException {
    	byte[] buffer = new byte[1024];
    	int len;
   
    	// Reads until -1; both streams are closed once the copy completes, so callers must not
    	// reuse them.
    	while((len = in.read(buffer)) >= 0) {
    		out.write(buffer, 0, len);
    	}

    	in.close();
    	out.close();
    }
    
	/**
	 * Unlike fileBaseName, cuts at the last dot and keeps any folder: "a.tar.gz" gives "a.tar",
	 * "notes" is returned unchanged, and ".hidden" becomes empty.
	 */
	public static String fileBase(String file) {
	    int dot = file.lastIndexOf(".");
	    return (dot >= 0) ? file.substring(0, dot) : file;
	}

	/**
	 * Replaces the space and each listed punctuation character with an underscore, keeping
	 * letters, digits and dots: "My (Trip)!.kml" gives "My__Trip__.kml".
	 */
	public static String safeName(String name) {
	    return name.replace(" ", "_")
	    .replace("(", "_")
	    .replace(")", "_")
	    .replace("/", "_")
	    .replace("\\", "_")
	    .replace("!", "_")
	    .replace("'", "_")
	    .replace("$", "_")
	    .replace("%", "_")
	    .replace("*", "_")
	    .replace("^", "_")
	    .replace("#", "_")
	    .replace("@", "_")
	    .replace("+", "_")
	    .replace("&", "_")
	    .replace("=", "_")
	    .replace("|", "_")
	    .replace("`", "_")
	    .replace("~", "_")
	    .replace(":", "_")
	    .replace(";", "_")
	    .replace(",", "_")
	    .replace("\"", "_")
	    .replace("?", "_")
	    .replace("<", "_")
	    .replace(">", "_");
	}

}
