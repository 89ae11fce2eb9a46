/*
 * Defines the call manager's three states and maps them to names for logging.
 */
package com.milalia.eptt.core.common;

public final class CallManagerState {
    public static final int IDLE = 0;       // can place calls
    public static final int BUSY = 1;       // call in progress
    public static final int OFFLINE = 2;    // no server connectivity available

    /**
     * Any value other than the three defined states yields "Unknown".
     */
    public static String getName(int state) {
        if(state == IDLE) {
            return "IDLE";
        } else if(state == BUSY) {
            return "BUSY";
        } else if(state == OFFLINE) {
            return "OFFLINE";
        }
        return "Unknown";
    }
}
