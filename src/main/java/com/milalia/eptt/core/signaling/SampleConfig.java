package com.milalia.eptt.core.signaling;

import com.milalia.eptt.core.platform.Debug;

/**
 * SampleConfig is a simple value container for Local Congestion Tracking (LCT) settings.
 */
public final class SampleConfig {
    /** Enable/disable local congestion tracking */
    private boolean enabled;
    /** Duration of each sample considered for congestion analysis */
    private int samplePeriod;
    /** Period of notifying the server */
    private int reportPeriod;

    /**
     * Create a new {@link SampleConfig}
     * 
     * @param enabled
     * @param samplePeriod
     * @param reportPeriod
     */
    public SampleConfig(boolean enabled, int samplePeriod, int reportPeriod) {
        // There are no setters, so the settings are fixed once built. Values are stored unchecked,
        // so a zero or negative period passes through as given.
        Debug.debug1(8, "LCT", " new, enabled: " + enabled + ", samplePeriod:" + samplePeriod
                + " reportPeriod:" + reportPeriod);
        this.enabled = enabled;
        this.samplePeriod = samplePeriod;
        this.reportPeriod = reportPeriod;
    }

    /**
     * Enable/disable local congestion tracking
     * 
     * @return boolean
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Get duration of each sample considered for congestion analysis
     * 
     * @return int duration
     */
    public int getSamplePeriod() {
        // This returns exactly what the constructor received. No default or clamping is applied.
        return samplePeriod;
    }

    /**
     * Get period of notifying the server
     * 
     * @return int period
     */
    public int getReportPeriod() {
        return reportPeriod;
    }
}
