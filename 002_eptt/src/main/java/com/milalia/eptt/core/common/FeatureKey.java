/*
 * Names a set of integer feature keys and turns a key back into its name. Each constant is also an
 * index into FEATURE_KEYS, which is how getName finds a key's name. Retired numbers keep a
 * placeholder entry so that the later indices still line up.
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
    public static final int FK_ALLOW_REFRESH = 17;
    public static final int FK_ALLOW_DND = 18;
    public static final int FK_LOC_TRACKING_ENABLED = 19;
    public static final int FK_SEND_DEBUG_LOG = 21;
    public static final int FK_ALLOW_CALL_BLOCK = 22;
    public static final int FK_SHOW_CHANNELS = 23;
    public static final int FK_SINGLE_CHANNEL_ISOLATION = 24;
    public static final int FK_DEFAULT_CALLEE_AUTO_SELECT = 25;
    /**
     * This is the length of FEATURE_KEYS (26 entries), which is one more than the highest live
     * key, 25.
     */
    public static final int NUM_FEATURE_KEYS = 26;

    /**
     * Position in this array must equal the key's value. Slots 5, 6, 8, 15, 16 and 20 hold
     * "OBSOLETE" so later names keep their index.
     */
    public static final String FEATURE_KEYS[] = {
        "FK_REPORT_LOCATION",
        "FK_SHOW_MAP",
        "FK_ALLOW_USER_DEACTIVATE",
        "FK_ALLOW_LM_CONTACTS",
        "FK_ALLOW_LM_GROUPS",
        "OBSOLETE",
        "OBSOLETE",
        "FK_MESSAGING",
        "OBSOLETE",
        "FK_ALLOW_LOCATION_DISABLE",
        "FK_FORCE_DUTY_MODE",
        "FK_SHOW_CONTACTS",
        "FK_SHOW_GROUPS",
        "FK_SHOW_RECENT",
        "FK_SHOW_SETTINGS",
        "OBSOLETE",
        "OBSOLETE",
        "FK_ALLOW_REFRESH",
        "FK_ALLOW_DND",
        "FK_LOC_TRACKING_ENABLED",
        "OBSOLETE",
        "FK_SEND_DEBUG_LOG",
        "FK_ALLOW_CALL_BLOCK",
        "FK_SHOW_CHANNELS",
        "FK_SINGLE_CHANNEL_ISOLATION",
        "FK_DEFAULT_CALLEE_AUTO_SELECT"
    };

    public static String getName(int featureKey) {
        // Only the upper bound is checked, so a negative key passes this test and the array access
        // throws ArrayIndexOutOfBoundsException.
        if(featureKey < FEATURE_KEYS.length) {
            return FEATURE_KEYS[featureKey];
        }
        // For example, getName(26) or any larger key returns "FK_UNKNOWN".
        return "FK_UNKNOWN";
    }
}
