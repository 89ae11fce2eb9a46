/*
 * Immutable location tracking settings: the flag and both periods are fixed at construction and
 * only readable afterwards.
 */
package com.milalia.eptt.core.epttprotocol;

import com.milalia.eptt.core.platform.Debug;

public class LocationTrackingConfig {

    private boolean enabled;
    private int samplePeriod;
    private int reportPeriod;

    /**
     * Logs the values as given, at debug level 8 under the "LCT" tag, before storing them
     * unchanged; no range checks are made on either period.
     */
    public LocationTrackingConfig(boolean enabled, int samplePeriod, int reportPeriod) {
        Debug.debug1(8, "LCT", " new, enabled: " + enabled + ", samplePeriod:" + Integer.toString(samplePeriod) + " reportPeriod:" + Integer.toString(reportPeriod));
        this.enabled = enabled;
        this.samplePeriod = samplePeriod;
        this.reportPeriod = reportPeriod;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getSamplePeriod() {
        return samplePeriod;
    }

    public int getReportPeriod() {
        return reportPeriod;
    }

}
