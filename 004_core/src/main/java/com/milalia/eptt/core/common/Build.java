/*
 * Holds the library's release version string and build number as constants.
 */
package com.milalia.eptt.core.common;

public class Build {

    public static final String VERSION = "2.6.0";

    public static final int BUILD_NUM = 1212;
}
