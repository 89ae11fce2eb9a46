package com.milalia.eptt.core.common;

/**
 * Floor state constants. getName repeats each value as a literal, so the two must be changed
 * together.
 */
public final class FloorState {

    public static final int IDLE = 0;
    public static final int REQUEST = 1;
    public static final int GRANTED = 2;
    public static final int TAKEN = 3;
    public static final int RELEASE = 4;
    public static final int REQUEST_OVERRIDE = 5;

    /**
     * Any value outside 0 to 5 gives "UNKNOWN".
     */
    public static String getName(int floorState) {
        switch (floorState) {
            case 0:
                return "IDLE";
            case 1:
                return "REQUEST";
            case 2:
                return "GRANTED";
            case 3:
                return "TAKEN";
            case 4:
                return "RELEASE";
            case 5:
                return "REQUEST_OVERRIDE";
            default:
                return "UNKNOWN";
        }
    }
}
