package com.milalia.eptt.core.common;

/**
 * This class defines the fixed names for the UA states. The UA includes these
 * in state transition indications that it sends to the App.
 *
 * Context: <font color="red"><b>**CP**</b></font>
 *          <font color="red"><b>**UA**</b></font>
 *            <font color="green">(ALL)</font>
 */
public final class SessionState {

    /**
     * UA state, no sessions running
     */
    public static final int STOPPED = 0;

    /**
     * UA state, not registered
     */
    public static final int UNREGISTERED = 1;

    /**
     * UA state, process of registration has started
     */
    public static final int REGISTERING = 2;

    /**
     * UA state, authentication reset or refresh period is up. Need to
     * re-authenticate.
     */
    public static final int AUTHENTICATING = 3;

    /**
     * UA state, registration complete, no other sessions running
     */
    public static final int IDLE = 4;

    /**
     * User Agent state indicating that a presence subscription is running.
     */
    public static final int PRESENCE = 5;

    /**
     * User Agent state indicating that a group presence session is running.
     */
    public static final int GROUP_PRESENCE = 6;

    /**
     * User Agent state indicating that an update session is running.
     */
    public static final int UPDATE = 7;

    /**
     * User Agent state indicating that a list sync task is running.
     */
    public static final int LIST_SYNC = 8;

    /**
     * User Agent state indicating that a configuration update session is
     * running.
     */
    public static final int CONFIG_UPDATE = 9;

    /**
     * User Agent state indicating that provision download is running.
     */
    public static final int PROVISION = 10;

    /**
     * User Agent state indicating that network is offline. UA is maintaining
     * sorta parked registration.
     */
    public static final int NETWORK_OFFLINE = 11;

    /**
     * User Agent state indicating that network is offline. UA is maintaining
     * sorta parked registration. There is also active conference going on.
     */
    public static final int NETWORK_OFFLINE_VOICECALL = 12;

    /**
     * User Agent state indicating that Radio is off (Airplane mode on
     * Android). Radio needs to be powered on before we can register again.
     */
    public static final int NETWORK_OFFLINE_RADIO_OFF = 13;

    /**
     * User Agent state indicating that deregistring is ongoing.
     */
    public static final int DEREGISTERING = 14;

    /**
     * User Agent state indicating that user is already authenticated but
     * waiting for calling SCA to kick start the state machine. This state can
     * be used as an opportunity to do something before the device registers to
     * the server.
     */
    public static final int USER_AUTHENTICATION = 15;

    /**
     * Returns ready to use string for the numeric state value. Use this for
     * displaying errors in any way.
     *
     * @param state
     *            numeric state value from one of the constants.
     * @return text name of the numeric code. "Unknown" if unknown code.
     */
    public static final String getName(int state) {
        // Values 0 to 15 map to their constant names. Anything else, including negatives, gives
        // "Unknown". parseString does not accept "Unknown" and turns it into -1. The App receives
        // these ints in state transition indications, so renumbering a constant changes what the
        // App sees. A new state needs a case here and in parseString so the two stay inverse.
        switch (state) {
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

        case PRESENCE:
            return "PRESENCE";

        case GROUP_PRESENCE:
            return "GROUP_PRESENCE";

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

        // For example, getName(16) and getName(-1) both land here.
        default:
            return "Unknown";
        }
    }


    /*
     * Parse the state string.
     */
    public static final int parseString(String state) {
        // Matching is exact and case-sensitive, so "idle" or " IDLE" returns -1. A switch on a
        // String throws NullPointerException when state is null, so callers must pass a non-null
        // value.
        switch (state) {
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

        case "PRESENCE":
            return PRESENCE;

        case "GROUP_PRESENCE":
            return GROUP_PRESENCE;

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

        // -1 can never collide with a real state because the constants start at 0. For every known
        // state s, parseString(getName(s)) == s.
        default:
            return -1;
        }
    }

} // SessionState
