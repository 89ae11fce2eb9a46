/*
 * Holds latency-measurement settings: whether sampling is on, plus a sample period and a report
 * period, all fixed at construction and logged there.
 */
package com.milalia.eptt.core.protocol;

import com.milalia.eptt.core.platform.Debug;

public class LatencyConfig {

    private boolean enabled;
    /**
     * Both periods are stored as given with no range check, so zero or negative values pass
     * through unchanged to callers.
     */
    private int samplePeriod;
    private int reportPeriod;

    public LatencyConfig(boolean enabled, int samplePeriod, int reportPeriod) {
        Debug.debug1(8, "LCT", " new, enabled: " + enabled + ", samplePeriod:" + samplePeriod + " reportPeriod:" + reportPeriod);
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
