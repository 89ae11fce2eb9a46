/*
 * Numeric ids for feature flags plus a name table indexed by those ids. ConfigUpdater indexes
 * Configuration.featureKeys with these same constants, so the numbers must stay stable. Ids 5, 6,
 * 8, 15, 16, 17 and 20 have no constant, and the static block gives them a placeholder name so
 * every slot from 0 to 32 holds a non-null string.
 */
package com.milalia.eptt.core.common;

public final class FeatureKey {
	public static final int FK_REPORT_LOCATION = 0;
	public static final int FK_SHOW_MAP = 1;
	public static final int FK_ALLOW_USER_DEACTIVATE = 2;
	public static final int FK_ALLOW_LM_CONTACTS = 3;
	public static final int FK_ALLOW_LM_GROUPS = 4;
	public static final int FK_MESSAGING = 7;
	public static final int FK_ALLOW_LOCATION_DISABLE = 9;
	public static final int FK_FORCE_DUTY_MODE = 10;
	public static final int FK_SHOW_CONTACTS = 11;
	public static final int FK_SHOW_GROUPS = 12;
	public static final int FK_SHOW_RECENT = 13;
	public static final int FK_SHOW_SETTINGS = 14;
	public static final int FK_ALLOW_DND = 18;
	public static final int FK_LOC_TRACKING_ENABLED = 19;
	public static final int FK_SEND_DEBUG_LOG = 21;
	public static final int FK_ALLOW_CALL_BLOCK = 22;
	public static final int FK_SHOW_CHANNELS = 23;
	public static final int FK_SINGLE_CHANNEL_ISOLATION = 24;
	public static final int FK_DEFAULT_CALLEE_AUTO_SELECT = 25;
	public static final int FK_REPORT_LOCATION_CALL = 26;
	public static final int FK_REPORT_LOCATION_IDLE_PERIODIC = 27;
	public static final int FK_ALLOW_GROUP_MESSAGE_BLOCK = 28;
	public static final int FK_REQUEST_TO_TALK = 29;
	public static final int FK_SINGLE_CALL_TX_SELECT = 30;
	public static final int FK_ZONES = 31;
	public static final int FK_ZONES_AUTO_BLOCK = 32;
	
	/**
	 * Table size, one more than the highest id (32). A new key needs this raised and a name stored
	 * below; otherwise the array write in the static block fails for an id of 33 or more, or
	 * getName returns null for an id left unnamed.
	 */
	public static final int NUM_FEATURE_KEYS = 33;
	
	public static final String[] FEATURE_KEYS;
	
    static {     	
    	FEATURE_KEYS = new String[NUM_FEATURE_KEYS];

    	FEATURE_KEYS[FK_REPORT_LOCATION] = "FK_REPORT_LOCATION";
    	FEATURE_KEYS[FK_SHOW_MAP] = "FK_SHOW_MAP";
    	FEATURE_KEYS[FK_ALLOW_USER_DEACTIVATE] = "FK_ALLOW_USER_DEACTIVATE";
    	FEATURE_KEYS[FK_ALLOW_LM_CONTACTS] = "FK_ALLOW_LM_CONTACTS";
    	FEATURE_KEYS[FK_ALLOW_LM_GROUPS] = "FK_ALLOW_LM_GROUPS";
    	
    	// Retired ids keep their slots with a placeholder name, so later ids keep their numbers.
    	FEATURE_KEYS[5] = "OBSOLETE";
    	FEATURE_KEYS[6] = "OBSOLETE";        	
    	FEATURE_KEYS[FK_MESSAGING] = "FK_MESSAGING";
    	FEATURE_KEYS[8] = "OBSOLETE";
		FEATURE_KEYS[FK_ALLOW_LOCATION_DISABLE] = "FK_ALLOW_LOCATION_DISABLE";
		FEATURE_KEYS[FK_FORCE_DUTY_MODE] = "FK_FORCE_DUTY_MODE";
    	FEATURE_KEYS[FK_SHOW_CONTACTS] = "FK_SHOW_CONTACTS";
    	FEATURE_KEYS[FK_SHOW_GROUPS] = "FK_SHOW_GROUPS";
    	FEATURE_KEYS[FK_SHOW_RECENT] = "FK_SHOW_RECENT";
    	FEATURE_KEYS[FK_SHOW_SETTINGS] = "FK_SHOW_SETTINGS";
    	FEATURE_KEYS[15] = "OBSOLETE";
    	FEATURE_KEYS[16] = "OBSOLETE";

    	FEATURE_KEYS[FK_ALLOW_DND] = "FK_ALLOW_DND";
    	FEATURE_KEYS[FK_LOC_TRACKING_ENABLED] = "FK_LOC_TRACKING_ENABLED";
    	// Written out of numeric order; order in this block does not matter because each write
    	// targets a fixed index.
    	FEATURE_KEYS[17] = "OBSOLETE";
    	FEATURE_KEYS[20] = "OBSOLETE";
    	FEATURE_KEYS[FK_SEND_DEBUG_LOG] = "FK_SEND_DEBUG_LOG";
    	FEATURE_KEYS[FK_ALLOW_CALL_BLOCK] = "FK_ALLOW_CALL_BLOCK";
    	FEATURE_KEYS[FK_SHOW_CHANNELS] = "FK_SHOW_CHANNELS";
    	FEATURE_KEYS[FK_SINGLE_CHANNEL_ISOLATION] = "FK_SINGLE_CHANNEL_ISOLATION";
        FEATURE_KEYS[FK_DEFAULT_CALLEE_AUTO_SELECT] = "FK_DEFAULT_CALLEE_AUTO_SELECT";

    	FEATURE_KEYS[FK_REPORT_LOCATION_CALL] = "FK_REPORT_LOCATION_CALL";
    	FEATURE_KEYS[FK_REPORT_LOCATION_IDLE_PERIODIC] = "FK_REPORT_LOCATION_IDLE_PERIODIC";
    	FEATURE_KEYS[FK_ALLOW_GROUP_MESSAGE_BLOCK] = "FK_ALLOW_GROUP_MESSAGE_BLOCK";
        FEATURE_KEYS[FK_REQUEST_TO_TALK] = "FK_REQUEST_TO_TALK";
        FEATURE_KEYS[FK_SINGLE_CALL_TX_SELECT] = "FK_SINGLE_CALL_TX_SELECT";
        FEATURE_KEYS[FK_ZONES] = "FK_ZONES";
        FEATURE_KEYS[FK_ZONES_AUTO_BLOCK] = "FK_ZONES_AUTO_BLOCK";
    }

    /**
     * Only the upper bound is checked: getName(7) gives FK_MESSAGING, getName(33) or higher gives
     * FK_UNKNOWN, and a negative key throws ArrayIndexOutOfBoundsException.
     */
    public static String getName(int key) {
        if (key < FEATURE_KEYS.length)
            return FEATURE_KEYS[key];
        else
            return "FK_UNKNOWN";
    }
}
