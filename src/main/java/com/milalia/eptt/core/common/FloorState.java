/*
 * Defines the floor states as the integer constants 0 to 5. getName returns each state's constant
 * name as a string.
 */
package com.milalia.eptt.core.common;

public final class FloorState {

    public static final int IDLE = 0;
    public static final int REQUEST = 1;
    public static final int GRANTED = 2;
    public static final int TAKEN = 3;
    public static final int RELEASE = 4;
    public static final int REQUEST_OVERRIDE = 5;

    public static String getName(int floorState) {
        switch (floorState) {
            case IDLE:
                return "IDLE";
            case REQUEST:
                return "REQUEST";
            case GRANTED:
                return "GRANTED";
            case TAKEN:
                return "TAKEN";
            case RELEASE:
                return "RELEASE";
            case REQUEST_OVERRIDE:
                return "REQUEST_OVERRIDE";
            default:
                // Any value outside 0 to 5, such as 6 or -1, falls through to "UNKNOWN".
                return "UNKNOWN";
        }
    }
}
