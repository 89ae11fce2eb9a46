/*
 * Numbers the presence values from 0 to 8 and converts between each value and its name.
 * PRESENCE_MAX sits one past the last value and has no name of its own.
 */
package com.milalia.eptt.core.common;

public final class Presence {
    public static final int UNAVAILABLE       = 0;
    public static final int AVAILABLE         = 1;
    public static final int IN_CALL           = 2;
    public static final int DND               = 3;
    public static final int NOT_RESPONDING    = 4;
    public static final int SILENT            = 5;
    public static final int URGENT_COMM_ONLY  = 6;
    public static final int CIRCUIT_CALL      = 7;
    public static final int SIGNED_OUT        = 8;
    /**
     * Equal to the count of presence values, so 0 to PRESENCE_MAX - 1 covers them all;
     * getName(PRESENCE_MAX) returns "UNKNOWN".
     */
    public static final int PRESENCE_MAX      = 9;

    public static String getName(int Presence) {
        switch(Presence) {
            case  0: return "UNAVAILABLE";
            case  1: return "AVAILABLE";
            case  2: return "IN_CALL";
            case  3: return "DND";
            case  4: return "NOT_RESPONDING";
            case  5: return "SILENT";
            case  6: return "URGENT_COMM_ONLY";
            case  7: return "CIRCUIT_CALL";
            case  8: return "SIGNED_OUT";
        }
        return "UNKNOWN";
    }

    /**
     * Exact, case-sensitive match; anything else gives -1, and null throws NullPointerException.
     */
    public static int parseString(String presence) {
        switch(presence) {
            case "UNAVAILABLE": return 0;
            case "AVAILABLE": return 1;
            case "IN_CALL": return 2;
            case "DND": return 3;
            case "NOT_RESPONDING": return 4;
            case "SILENT": return 5;
            case "URGENT_COMM_ONLY": return 6;
            case "CIRCUIT_CALL": return 7;
            case "SIGNED_OUT": return 8;
        }
        return -1;
    }
}
