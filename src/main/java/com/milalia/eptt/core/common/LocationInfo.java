/*
 * Holds a position fix as integer fields, with a bit mask recording which fields carry data, and
 * renders the fix as comma-separated text.
 */
package com.milalia.eptt.core.common;

public class LocationInfo {

    /**
     * Each flag is a distinct bit, so several can be OR-ed into valid; 0x0003, for instance, marks
     * latitude and longitude.
     */
    public static int IS_VALID_LATITUDE  = 0x0001;
    public static int IS_VALID_LONGITUDE = 0x0002;
    public static int IS_VALID_ALTITUDE  = 0x0004;
    public static int IS_VALID_HEADING   = 0x0008;
    public static int IS_VALID_SPEED     = 0x0010;
    public static int IS_VALID_ACCURACY  = 0x0020;

    public int        valid       = 0;
    public int        latitude;
    public int        longitude;
    public int        altitude;
    public int        heading;
    public int        speed;
    public int        accuracy;
    public int        timestamp   = 0;

    /**
     * True when both latitude and longitude hold data.
     */
    public boolean isValidPoint() {
        return (valid & (IS_VALID_LATITUDE | IS_VALID_LONGITUDE)) == (IS_VALID_LATITUDE | IS_VALID_LONGITUDE);
    }

    /**
     * Writes valid first, then longitude before latitude, then altitude, heading, speed and
     * accuracy; timestamp is left out. Every field is written whatever the mask says, so a reader
     * must check the first value to know which numbers hold data.
     */
    public String getCsvString() {
        String strResult = 
                Integer.toString(this.valid) + "," +
                Integer.toString(this.longitude) + "," +
                Integer.toString(this.latitude) + "," +
                Integer.toString(this.altitude) + "," +
                Integer.toString(this.heading) + "," +
                Integer.toString(this.speed) + "," +
                Integer.toString(this.accuracy);

        return strResult;
    }

}
