/*
 * Numbers the boolean feature keys and maps each number to its name. FEATURE_KEYS is indexed
 * directly by key value, and getName reads from it after a bounds check, so the array order must
 * match the constant values.
 */
package com.milalia.eptt.core.common;

public final class FeatureKey {
    public static final int FK_REPORT_LOCATION = 0;
    public static final int FK_SHOW_MAP = 1;
    public static final int FK_ALLOW_USER_DEACTIVATE = 2;
    public static final int FK_ALLOW_LM_CONTACTS = 3;
    public static final int FK_ALLOW_LM_GROUPS = 4;
    public static final int FK_ENABLE_PM_STATS = 5;
    public static final int FK_ENABLE_ACT = 6;
    public static final int FK_MESSAGING = 7;
    public static final int FK_ALLOW_LOCATION_DISABLE = 9;
    public static final int FK_FORCE_DUTY_MODE = 10;
    public static final int FK_SHOW_CONTACTS = 11;
    public static final int FK_SHOW_GROUPS = 12;
    public static final int FK_SHOW_RECENT = 13;
    public static final int FK_SHOW_SETTINGS = 14;
    public static final int FK_SENT_MESSAGE_STATUS = 15;
    public static final int FK_ALLOW_VOICE_RECORD = 16;
    public static final int FK_ALLOW_REFRESH = 17;
    public static final int FK_ALLOW_DND = 18;
    public static final int FK_LOC_TRACKING_ENABLED = 19;
    public static final int FK_SEND_DEBUG_LOG = 21;
    /**
     * Equals FEATURE_KEYS.length (22) and is one above the highest key, 21. The numbers 8 and 20
     * fall inside this count even though no constant uses them.
     */
    public static final int NUM_FEATURE_KEYS = 22;

    /**
     * Slots 8 and 20 hold "OBSOLETE" so that every later name sits at the index equal to its
     * constant. Removing either entry would shift all names after it to the wrong number.
     */
    public static final String[] FEATURE_KEYS = {
            "FK_REPORT_LOCATION",           // 0
            "FK_SHOW_MAP",                  // 1
            "FK_ALLOW_USER_DEACTIVATE",     // 2
            "FK_ALLOW_LM_CONTACTS",         // 3
            "FK_ALLOW_LM_GROUPS",           // 4
            "FK_ENABLE_PM_STATS",           // 5
            "FK_ENABLE_ACT",                // 6
            "FK_MESSAGING",                 // 7
            "OBSOLETE",                     // 8
            "FK_ALLOW_LOCATION_DISABLE",    // 9
            "FK_FORCE_DUTY_MODE",           // 10
            "FK_SHOW_CONTACTS",             // 11
            "FK_SHOW_GROUPS",               // 12
            "FK_SHOW_RECENT",               // 13
            "FK_SHOW_SETTINGS",             // 14
            "FK_SENT_MESSAGE_STATUS",       // 15
            "FK_ALLOW_VOICE_RECORD",        // 16
            "FK_ALLOW_REFRESH",             // 17
            "FK_ALLOW_DND",                 // 18
            "FK_LOC_TRACKING_ENABLED",      // 19
            "OBSOLETE",                     // 20
            "FK_SEND_DEBUG_LOG",            // 21
    };

    /**
     * Bounds-checked array lookup: getName(19) gives "FK_LOC_TRACKING_ENABLED" and getName(8)
     * gives "OBSOLETE", while -1 or 22 give "FK_UNKNOWN" instead of throwing
     * ArrayIndexOutOfBoundsException.
     */
    public static final String getName(int feature) {
        if (feature >= 0 && feature < FEATURE_KEYS.length) {
            return FEATURE_KEYS[feature];
        } else {
            return "FK_UNKNOWN";
        }
    }
}
