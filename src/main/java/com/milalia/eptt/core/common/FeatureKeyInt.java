/*
 * Defines integer-valued feature keys, their names, and the allowed range and default for several
 * of them. getValidValue either passes a value through or swaps in a replacement, depending on the
 * key. getName maps a key to its entry in FEATURE_KEYS. Key 3 is retired but keeps a name slot so
 * that keys 4 to 6 index correctly.
 */
package com.milalia.eptt.core.common;

public final class FeatureKeyInt {

    public static final int FK_DEFAULT_VIEW = 0;
    public static final int FK_LOC_TRACKING_SAMPLE_PERIOD = 1;
    public static final int FK_LOC_TRACKING_REPORT_PERIOD = 2;
    public static final int FK_MESSAGE_PURGE_TIME = 4;
    public static final int FK_CLIENT_DEBUG_FILTER = 5;
    public static final int FK_CLIENT_SIDE_RECORDING = 6;
    /**
     * This count includes the retired slot 3, so it matches the seven-entry FEATURE_KEYS array.
     */
    public static final int NUM_FEATURE_KEYS = 7;

    public static final String FEATURE_KEYS[] = {
        "FK_DEFAULT_VIEW",
        "FK_LOC_TRACKING_SAMPLE_PERIOD",
        "FK_LOC_TRACKING_REPORT_PERIOD",
        "OBSOLETE",
        "FK_MESSAGE_PURGE_TIME",
        "FK_CLIENT_DEBUG_FILTER",
        "FK_CLIENT_SIDE_RECORDING"
    };

    /**
     * These are the allowed values of FK_DEFAULT_VIEW. FK_DEFAULT_VIEW_SIZE is their count and
     * serves as the exclusive upper bound in getValidValue.
     */
    public static final int FK_DEFAULT_VIEW_CONTACTS = 0;
    public static final int FK_DEFAULT_VIEW_GROUPS = 1;
    public static final int FK_DEFAULT_VIEW_MESSAGES = 2;
    public static final int FK_DEFAULT_VIEW_MAPS = 3;
    public static final int FK_DEFAULT_VIEW_RECENT = 4;
    public static final int FK_DEFAULT_VIEW_CURRENT = 5;
    public static final int FK_DEFAULT_VIEW_CHANNELS = 6;
    public static final int FK_DEFAULT_VIEW_SIZE = 7;
    public static final int FK_LOC_TRACKING_SAMPLE_PERIOD_MIN = 30;
    public static final int FK_LOC_TRACKING_SAMPLE_PERIOD_MAX = 255;
    /**
     * The default equals the maximum. getValidValue returns the MAX constant on a bad sample
     * period, and the two agree only while both are 255.
     */
    public static final int FK_LOC_TRACKING_SAMPLE_PERIOD_DEFAULT = 255;
    public static final int FK_LOC_TRACKING_REPORT_PERIOD_MIN = 5;
    public static final int FK_LOC_TRACKING_REPORT_PERIOD_MAX = 12;
    public static final int FK_LOC_TRACKING_REPORT_PERIOD_DEFAULT = 10;
    public static final int FK_MESSAGE_PURGE_TIME_DEFAULT = 0;
    public static final int FK_CLIENT_DEBUG_FILTER_DEFAULT = 31;
    public static final int FK_CLIENT_SIDE_RECORDING_DEFAULT = 0;

    public static final int FK_INVALID_VALUE = -1;

    /* returns value, or a replacement when value is out of range;
       FK_INVALID_VALUE for the retired slot 3 and negative keys */
    public static final int getValidValue(int featureKey, int value) {
        // Keys of 7 or more skip every check and come back unchanged through the final return.
        if(featureKey < FEATURE_KEYS.length) {
            if(featureKey == FK_DEFAULT_VIEW) {
                if(value < 0 || value >= FK_DEFAULT_VIEW_SIZE) {
                    // For example, a view value of 9 or -1 is replaced by 5, the current view.
                    return FK_DEFAULT_VIEW_CURRENT;
                }
            } else if(featureKey == FK_LOC_TRACKING_SAMPLE_PERIOD) {
                if(value < FK_LOC_TRACKING_SAMPLE_PERIOD_MIN
                        || value > FK_LOC_TRACKING_SAMPLE_PERIOD_MAX) {
                    // For example, a period of 10 or 300 becomes 255; values from 30 to 255
                    // inclusive are kept.
                    return FK_LOC_TRACKING_SAMPLE_PERIOD_MAX;
                }
            } else if(featureKey == FK_LOC_TRACKING_REPORT_PERIOD) {
                if(value < FK_LOC_TRACKING_REPORT_PERIOD_MIN
                        || value > FK_LOC_TRACKING_REPORT_PERIOD_MAX) {
                    // For example, 3 or 20 becomes 10; values from 5 to 12 inclusive are kept.
                    return FK_LOC_TRACKING_REPORT_PERIOD_DEFAULT;
                }
            } else if(featureKey == FK_MESSAGE_PURGE_TIME) {
                // Zero and any positive value are kept, because only a lower bound is enforced.
                if(value < 0) {
                    return FK_MESSAGE_PURGE_TIME_DEFAULT;
                }
            } else if(featureKey == FK_CLIENT_SIDE_RECORDING) {
                if(value < 0) {
                    return FK_CLIENT_SIDE_RECORDING_DEFAULT;
                }
            } else if(featureKey != FK_CLIENT_DEBUG_FILTER) {
                // Retired slot 3 lands here and gets -1 whatever the value. The debug filter is
                // a bit mask and is kept as given.
                return FK_INVALID_VALUE;
            }
        }
        // This return is reached by in-range values, by any debug-filter value, and by keys of 7
        // or more.
        return value;
    }

    public static final String getName(int featureKey) {
        // As in FeatureKey.getName, a negative key passes this test and the array access throws.
        if(featureKey < FEATURE_KEYS.length) {
            return FEATURE_KEYS[featureKey];
        }
        return "FK_INT_UNKNOWN";
    }
}
