package com.milalia.eptt.core.common;

/**
 * This is the API facing object to represent the internal call states of the library.
 * These states are basic and represent the state of a single invite at any time.
 */
public final class CallState {
    public static final int IDLE = 0;
    /** Invite has been sent, including originated and terminated call types*/
    public static final int TRYING = 1;
    /** Inviting state transitions to ringing once the other end has notified a ring state is started */
    public static final int RINGING = 2;
    /** Call is connected and operating end-to-end */
    public static final int IN_CALL = 3;

    /**
     * Any other value yields "Unknown".
     */
    public static final String getName(int value) {
        switch(value) {
            case IDLE: return "IDLE";
            case TRYING: return "TRYING";
            case RINGING: return "RINGING";
            case IN_CALL: return "IN_CALL";
            default: break;
        }
        return "Unknown";
    }

    /**
     * The match is exact and case sensitive, and unmatched text gives -1. A switch on a null
     * String throws NullPointerException.
     */
    public static final int parseString(String state) {
        switch(state) {
            case "IDLE": return IDLE;
            case "TRYING": return TRYING;
            case "RINGING": return RINGING;
            case "IN_CALL": return IN_CALL;
        }
        return -1;
    }
}
