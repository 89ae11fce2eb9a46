/*
 * Names the integer-valued feature keys and corrects their values to allowed ranges. Each key
 * constant indexes FEATURE_KEYS for getName. getValidValue uses the key to pick the range check
 * and the replacement default for a supplied value.
 */
package com.milalia.eptt.core.common;

public final class FeatureKeyInt {
    public static final int FK_DEFAULT_VIEW = 0;
    public static final int FK_LOC_TRACKING_SAMPLE_PERIOD = 1;
    public static final int FK_LOC_TRACKING_REPORT_PERIOD = 2;
    public static final int FK_CALL_PRIORITY = 3;
    public static final int FK_MESSAGE_PURGE_TIME = 4;
    public static final int FK_CLIENT_DEBUG_FILTER = 5;
    public static final int NUM_FEATURE_KEYS = 6;

    public static final String[] FEATURE_KEYS = {
            "FK_DEFAULT_VIEW",              // 0
            "FK_LOC_TRACKING_SAMPLE_PERIOD",// 1
            "FK_LOC_TRACKING_REPORT_PERIOD",// 2
            "FK_CALL_PRIORITY",             // 3
            "FK_MESSAGE_PURGE_TIME",        // 4
            "FK_CLIENT_DEBUG_FILTER",       // 5
    };

    /**
     * These are the allowed values for key FK_DEFAULT_VIEW. FK_DEFAULT_VIEW_SIZE is one past the
     * last of them and acts as the exclusive upper bound in getValidValue.
     */
    public static final int FK_DEFAULT_VIEW_CONTACTS = 0;
    public static final int FK_DEFAULT_VIEW_GROUPS = 1;
    public static final int FK_DEFAULT_VIEW_MESSAGES = 2;
    public static final int FK_DEFAULT_VIEW_MAPS = 3;
    public static final int FK_DEFAULT_VIEW_RECENT = 4;
    public static final int FK_DEFAULT_VIEW_SIZE = 5;
    public static final int FK_LOC_TRACKING_SAMPLE_PERIOD_MIN = 30;
    public static final int FK_LOC_TRACKING_SAMPLE_PERIOD_MAX = 255;
    public static final int FK_LOC_TRACKING_SAMPLE_PERIOD_DEFAULT = 255;
    public static final int FK_LOC_TRACKING_REPORT_PERIOD_MIN = 5;
    public static final int FK_LOC_TRACKING_REPORT_PERIOD_MAX = 12;
    public static final int FK_LOC_TRACKING_REPORT_PERIOD_DEFAULT = 10;
    public static final int FK_MESSAGE_PURGE_TIME_DEFAULT = 0;

    public static final int FK_CLIENT_DEBUG_FILTER_DEFAULT = 0x1F;

    public static final int FK_CLIENT_DEBUG_FILTER_DEV = 0x3F;

    public static final int FK_CLIENT_DEBUG_FILTER_VAL = FK_CLIENT_DEBUG_FILTER_DEV;

    public static final int FK_INVALID_VALUE = -1;

    /**
     * Returns value unchanged when it is in range for the key, and otherwise the key's default.
     * For example, key 1 with 20 gives 255, key 2 with 13 gives 10, key 3 with 4 gives 1, and key
     * 0 with 5 gives 0.
     */
    public static final int getValidValue(int fk, int value) {
        int retval = value;
        // Only the upper bound of the key is tested. A key of 6 or more skips every check and
        // returns value unchanged, while a negative key enters the chain, matches no branch and
        // ends at FK_INVALID_VALUE.
        if (fk < FEATURE_KEYS.length) {
            if (fk == FK_DEFAULT_VIEW) {
                if ((value < 0) || (value >= FK_DEFAULT_VIEW_SIZE)) {
                    retval = FK_DEFAULT_VIEW_CONTACTS;
                }
            } else if (fk == FK_LOC_TRACKING_SAMPLE_PERIOD) {
                // Both bounds are inclusive, so 30 and 255 pass while 29 and 256 become 255. The
                // default here equals the maximum.
                if ((value < FK_LOC_TRACKING_SAMPLE_PERIOD_MIN) || (value > FK_LOC_TRACKING_SAMPLE_PERIOD_MAX)) {
                    retval = FK_LOC_TRACKING_SAMPLE_PERIOD_DEFAULT;
                }
            } else if (fk == FK_LOC_TRACKING_REPORT_PERIOD) {
                // Accepts 5 to 12 inclusive; anything else, such as 4 or 13, becomes 10.
                if ((value < FK_LOC_TRACKING_REPORT_PERIOD_MIN) || (value > FK_LOC_TRACKING_REPORT_PERIOD_MAX)) {
                    retval = FK_LOC_TRACKING_REPORT_PERIOD_DEFAULT;
                }
            } else if (fk == FK_CALL_PRIORITY) {
                // Call priority accepts 0 to 3 inclusive and falls back to 1, a literal that no
                // constant here holds.
                if ((value < 0) || (value > 3)) {
                    retval = 1;
                }
            } else if (fk == FK_MESSAGE_PURGE_TIME) {
                // Only negative values are replaced, so zero and every positive purge time pass
                // through.
                if (value < 0) {
                    retval = FK_MESSAGE_PURGE_TIME_DEFAULT;
                }
            } else if (fk == FK_CLIENT_DEBUG_FILTER) {
                // There is no range check for the debug filter, so any int, including a negative
                // one, is returned as given.
                retval = value;
            } else {
                retval = FK_INVALID_VALUE;
            }
        }
        return retval;
    }

    /**
     * Same bounds-checked lookup as for the boolean keys, but an unknown number gives
     * "FK_INT_UNKNOWN".
     */
    public static final String getName(int feature) {
        if (feature >= 0 && feature < FEATURE_KEYS.length) {
            return FEATURE_KEYS[feature];
        } else {
            return "FK_INT_UNKNOWN";
        }
    }
}
