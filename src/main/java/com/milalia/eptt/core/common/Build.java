/*
 * Compile-time constants for the version string and build number.
 */
package com.milalia.eptt.core.common;

public class Build {
	public static final String VERSION = "3.9.0";
	public static final int BUILD_NUM = 3679;
}
