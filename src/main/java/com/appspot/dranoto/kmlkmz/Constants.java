/*
 * Holds app-wide flags and sizes; ICON_DEFAULT_SIZE of 48 bounds the icons BitmapUtils caches.
 */
package com.appspot.dranoto.kmlkmz;

public class Constants {

	public static final boolean DEBUG = true;
	public static final boolean PRO = false;
	
	public static final int MEGABYTE = (1024*1024);

	public static final int ICON_DEFAULT_SIZE=48;
	public static final int EARTH = 0; // Earth
	public static final int MAPS = 1; // Maps	
}
