/*
 * Carries a reply version and an array of named location records.
 */
package com.milalia.eptt.core.common;

public class LocationManagerResponse {

    public int                 version;
    public NamedLocationInfo[] results;

}
