// Stand-in for the ad service's banner sizes: ads are not rebuilt here.
package com.google.ads;

public class AdSize {

	/**
	 * A bare instance with no dimensions, unlike the real SMART_BANNER, which sizes to the screen.
	 */
	public static final AdSize SMART_BANNER = new AdSize();
}
