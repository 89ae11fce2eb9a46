/*
 * Plain int constants 0 to 7 naming network speed classes; the class holds no state or methods, so
 * callers store and compare these raw values.
 */
package com.milalia.eptt.core.common;

public class NetworkSpeedType {
	public static final int NETWORK_BROADBAND   = 0;
	public static final int NETWORK_WIFI	      = 1;
	public static final int NETWORK_4G	        = 2;
	public static final int NETWORK_3G	        = 3;
	public static final int NETWORK_2G	        = 4;
	public static final int NETWORK_1G          = 5;

    //on failure to identify
	public static final int NETWORK_UNKNOWN     = 6;
	public static final int NETWORK_SATELLITE   = 7;
}
