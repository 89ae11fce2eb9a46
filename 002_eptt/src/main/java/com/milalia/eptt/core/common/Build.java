/*
 * Compile-time constants for the release version string and its numeric build number.
 */
package com.milalia.eptt.core.common;

public class Build
{
	public static final String VERSION   = "3.3.1";
	public static final int BUILD_NUM    = 2010;
}
