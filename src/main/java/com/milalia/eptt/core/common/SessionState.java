/*
 * Defines the integer session-state codes and converts between a code and its name. For every
 * defined state, parseString(getName(s)) returns s. An undefined code gives "Unknown", which
 * parseString turns into -1. Codes 5 and 6 are unused, so the states do not form a contiguous
 * range.
 */
package com.milalia.eptt.core.common;

public final class SessionState {

    public static final int STOPPED = 0;
    public static final int UNREGISTERED = 1;
    public static final int REGISTERING = 2;
    public static final int AUTHENTICATING = 3;
    /**
     * The codes jump from IDLE (4) to UPDATE (7); 5 and 6 have no state, and getName reports them
     * as Unknown.
     */
    public static final int IDLE = 4;
    public static final int UPDATE = 7;
    public static final int LIST_SYNC = 8;
    public static final int CONFIG_UPDATE = 9;
    public static final int PROVISION = 10;
    public static final int NETWORK_OFFLINE = 11;
    public static final int NETWORK_OFFLINE_VOICECALL = 12;
    public static final int NETWORK_OFFLINE_RADIO_OFF = 13;
    public static final int DEREGISTERING = 14;
    public static final int USER_AUTHENTICATION = 15;

    /**
     * Returns a string representation of the SessionState i
     *
     * @param i session state
     * @return A corresponding String to a SessionState
     */
    public static final String getName(int i) {
        // A new state needs a case here and a case in parseString. Without both, it prints as
        // Unknown and does not round-trip.
        switch (i) {
            case STOPPED:
                return "STOPPED";
            case UNREGISTERED:
                return "UNREGISTERED";
            case REGISTERING:
                return "REGISTERING";
            case AUTHENTICATING:
                return "AUTHENTICATING";
            case IDLE:
                return "IDLE";
            case UPDATE:
                return "UPDATE";
            case LIST_SYNC:
                return "LIST_SYNC";
            case CONFIG_UPDATE:
                return "CONFIG_UPDATE";
            case PROVISION:
                return "PROVISION";
            case NETWORK_OFFLINE:
                return "NETWORK_OFFLINE";
            case NETWORK_OFFLINE_VOICECALL:
                return "NETWORK_OFFLINE_VOICECALL";
            case NETWORK_OFFLINE_RADIO_OFF:
                return "NETWORK_OFFLINE_RADIO_OFF";
            case DEREGISTERING:
                return "DEREGISTERING";
            case USER_AUTHENTICATION:
                return "USER_AUTHENTICATION";
            // Also handles negative codes, such as the -1 that parseString returns for an unknown
            // name.
            default:
                return "Unknown";
        }
    }

    /**
     * Converting the string representation of SessionState into its integer value
     *
     * @param s name of a session state
     * @return int value corresponding to the given String, or -1 if unknown
     */
    public static final int parseString(String s) {
        // Switching on a String calls its hashCode, so a null argument throws NullPointerException
        // rather than returning -1. Matching is exact and case-sensitive, so "idle" or " IDLE"
        // gives -1.
        switch (s) {
            case "STOPPED":
                return STOPPED;
            case "UNREGISTERED":
                return UNREGISTERED;
            case "REGISTERING":
                return REGISTERING;
            case "AUTHENTICATING":
                return AUTHENTICATING;
            case "IDLE":
                return IDLE;
            case "UPDATE":
                return UPDATE;
            case "LIST_SYNC":
                return LIST_SYNC;
            case "CONFIG_UPDATE":
                return CONFIG_UPDATE;
            case "PROVISION":
                return PROVISION;
            case "NETWORK_OFFLINE":
                return NETWORK_OFFLINE;
            case "NETWORK_OFFLINE_VOICECALL":
                return NETWORK_OFFLINE_VOICECALL;
            case "NETWORK_OFFLINE_RADIO_OFF":
                return NETWORK_OFFLINE_RADIO_OFF;
            case "DEREGISTERING":
                return DEREGISTERING;
            case "USER_AUTHENTICATION":
                return USER_AUTHENTICATION;
            // -1 is not one of the state codes, so it cannot be confused with STOPPED (0).
            default:
                return -1;
        }
    }
}
