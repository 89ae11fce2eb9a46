/*
 * Collects location samples into a bounded history and uploads them in batches through
 * LocationManagerImpl. Sampling runs only while enabled and while a Location and an enabled
 * SampleConfig are both present. It is either timer driven, where SampleTimer opens a 20-second
 * window and then reads the current location, or OS driven, where the Location pushes updates into
 * LocationListener. ReportTimer, stopSampling and onSessionIdle all flush the history through
 * sendReport. modeActive tracks the timer-driven read window, and each change to it is passed to
 * the ModeListener.
 */
package com.milalia.eptt.core.location;

import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.signaling.SampleConfig;
import com.milalia.eptt.core.session.CoreMain;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Location;
import com.milalia.eptt.core.platform.Util;

import java.util.Vector;

public final class LocationReporter {
    private final Util util;
    private final LocationListener locationListener = new LocationListener();
    /**
     * Raw Vector of LocationInfo shared by the sampling timers, the OS observer and sendReport.
     */
    private final Vector history = new Vector();
    /**
     * Default cap, used until setSampleConfig computes one from the sample period.
     */
    private int maxHistory = 120;
    private final SampleTimer sampleTimer = new SampleTimer();
    private final ReportTimer reportTimer = new ReportTimer();
    private SampleConfig sampleConfig;
    private Location location;
    private LocationManagerImpl locationManager;
    private boolean enabled = false;
    private boolean sampling = false;
    /**
     * Chooses between OS-pushed updates and timer sampling at the moment sampling starts.
     */
    private boolean osDriven = false;
    private boolean modeActive = false;
    /**
     * Called without a null check whenever modeActive changes, so setListener must precede
     * timer-driven sampling.
     */
    private ModeListener modeListener = null;

    public interface ModeListener {
        void onModeChanged(boolean active);
    }

    public LocationReporter(Util util_) {
        util = util_;
    }

    public final void setListener(CoreMain.LocationUpdateListener modeListener_) {
        modeListener = modeListener_;
    }

    public final void setLocationManager(LocationManagerImpl lm) {
        locationManager = lm;
    }

    public final void setEnabled(boolean enable) {
        enabled = enable;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    /**
     * Any change while sampling restarts it, which first flushes and clears the history; the new
     * config must have positive sample and report periods for sampling to start again.
     */
    public final void setSampleConfig(SampleConfig sc) {
        sampleConfig = sc;

        if (enabled && sampleConfig != null && sampleConfig.isEnabled()) {
            if (sampling) {
                stopSampling();
            }

            if (sampleConfig.getSamplePeriod() > 0 && sampleConfig.getReportPeriod() > 0) {
                // Sized for 7200 seconds of samples plus 10: a 30-second period gives 7200 / 30 +
                // 10 = 250 entries.
                maxHistory = 7200 / sampleConfig.getSamplePeriod() + 10;
                startSampling();
            } else {
                Debug.debug4(8, "LT: bad sample (", sampleConfig.getSamplePeriod(),
                             ") or report (", sampleConfig.getReportPeriod(), ") period. Disabling");
                // A disabled copy is kept so that onSessionIdle and setLocation will not start
                // sampling with a zero or negative period.
                sampleConfig = new SampleConfig(false, sampleConfig.getSamplePeriod(), sampleConfig.getReportPeriod());
            }
        } else {
            if (sampling) {
                stopSampling();
            }
        }
    }

    public final boolean isUpdating() {
        return modeActive;
    }

    public final void setOsDriven(boolean value) {
        osDriven = value;

        // Only cancels the sample timer; it neither registers nor unregisters the Location
        // observer.
        if (osDriven) {
            util.cancelTimer(sampleTimer);
        }
    }

    private void stopSampling() {
        Debug.debug0(8, "LT: stopSampling: " + sampling + ", " + osDriven + ", " + location + ", " + sampleConfig);

        // Cleared before sendReport so that the report timer is not rearmed, and the timer is then
        // cancelled below.
        sampling = false;

        util.cancelTimer(sampleTimer);

        if (modeActive) {
            modeActive = false;
            modeListener.onModeChanged(modeActive);
        }

        // Unregisters only in OS-driven mode, since timer mode already registered null when it
        // started.
        if (osDriven && location != null) {
            location.stopTracking();
            location.registerObserver(null);
        }

        // Flushes what was collected before the history is discarded.
        sendReport();
        history.clear();
        util.cancelTimer(reportTimer);
    }

    private void startSampling() {
        Debug.debug0(8, "LT: startSampling: " + sampling + ", " + osDriven + ", " + location + ", " + sampleConfig);

        // Does nothing when already sampling or when the Location or config is missing;
        // setLocation and setSampleConfig call it again later.
        if (!sampling && location != null && sampleConfig != null) {
            if (osDriven) {
                location.registerObserver(locationListener);
                location.startTracking(sampleConfig.getSamplePeriod());
                util.cancelTimer(sampleTimer);
            } else {
                // Drops any OS observer so that pushed updates do not also enter the history.
                location.registerObserver(null);

                if (!modeActive) {
                    modeActive = true;
                    modeListener.onModeChanged(modeActive);
                }

                sampleTimer.scheduleNext();
            }

            Debug.debug0(8, "LT: startSampling: success");

            reportTimer.scheduleNext();
            // Set last, after both timers are armed; onSampleTimerExpired and sendReport both
            // check it.
            sampling = true;
        }
    }

    /**
     * Flushes early; sendReport then arms the report timer again while sampling.
     */
    public final void onSessionIdle() {
        if (enabled && sampleConfig != null && sampleConfig.isEnabled()) {
            sendReport();
        }
    }

    private void sendReport() {
        // Without a manager the history is kept and the report timer is not rearmed.
        if (locationManager == null) {
            return;
        }

        Debug.debug0(8, "LT: sendReport, history size: " + history.size());

        if (!history.isEmpty()) {
            // uploadBulkLocations copies the Vector into an array before returning, so clearing it
            // afterwards loses nothing.
            locationManager.uploadBulkLocations(history);
            history.clear();
        }

        if (sampling) {
            reportTimer.scheduleNext();
        }
    }

    // *****************************************************************************************************************
    // Sample timer
    // *****************************************************************************************************************

    private final class SampleTimer extends Util.Timer {
        private LocationReporter owner;

        public SampleTimer() {
            owner = LocationReporter.this;
            name = "SampleTimer";
        }

        @Override
        public final void expired() { owner.onSampleTimerExpired(); }
        public final void scheduleNext() {
            // The sample period is taken as seconds, less 10 ms: a period of 30 gives 29990 ms.
            owner.util.scheduleTimer(this, owner.sampleConfig.getSamplePeriod() * 1000L - 10L);
        }
    }

    private void onSampleTimerExpired() {
        Debug.debug0(8, "LT: sampleTimerExpired");

        // Ignores expiries that arrive after stopSampling, a switch to OS-driven mode or a cleared
        // Location.
        if (!enabled || !sampling || osDriven || location == null) {
            Debug.debug0(2, "LT: sampleTimerExpired when location null or not sampling or in OS driven mode");
            return;
        }

        if (!modeActive) {
            modeActive = true;
            modeListener.onModeChanged(modeActive);
        }

        // Opens a 20-second window during which modeActive is true, then reads the current
        // location once and closes the window. The sample timer is rearmed at once, so with a
        // sample period of 20 seconds or less the next window opens before this read.
        util.scheduleTimer(new Util.Timer() {
                @Override
                public void expired() {
                    // Rechecks sampling because stopSampling cancels only the sample and report
                    // timers, not this one-shot timer.
                    if (sampling) {
                        LocationInfo i = location.getCurrentLocation(false);

                        if (modeActive) {
                            modeActive = false;
                            modeListener.onModeChanged(modeActive);
                        }

                        if (i != null) {
                            history.add(i);
                            trimHistory();
                        }
                    }
                }
        }, 20000L);

        sampleTimer.scheduleNext();
    }

    // *****************************************************************************************************************
    // Report timer
    // *****************************************************************************************************************

    private final class ReportTimer extends Util.Timer {
        private LocationReporter owner;

        public ReportTimer() {
            owner = LocationReporter.this;
            name = "ReportTimer";
        }

        @Override
        public final void expired() { owner.onReportTimerExpired(); }
        public final void scheduleNext() {
            // The report period is taken as minutes, less one second: a period of 5 gives 299000
            // ms.
            owner.util.scheduleTimer(this, owner.sampleConfig.getReportPeriod() * 60L * 1000L - 1000L);
        }
    }

    private void onReportTimerExpired() {
        sendReport();
    }

    // *****************************************************************************************************************
    // Location listener
    // *****************************************************************************************************************

    public final void setLocation(Location l) {
        // Clearing the Location stops a running session, which also flushes the history.
        if (l == null) {
            if (location != null && sampling) {
                stopSampling();
            }

            location = null;
            return;
        }

        location = l;

        if (enabled && sampleConfig != null && sampleConfig.isEnabled()) {
            startSampling();
        }
    }

    private final class LocationListener implements Location.Observer {
        private LocationReporter owner;

        private LocationListener() {
            owner = LocationReporter.this;
        }

        @Override
        public final void locationUpdate(LocationInfo i) {
            Debug.debug0(8, "LT: locationUpdate");
            // Updates that arrive after setLocation(null) are dropped.
            if (owner.location != null) {
                owner.history.add(i);
                owner.trimHistory();
            }
        }
    }

    private void trimHistory() {
        // Removes at most one oldest entry, which is enough because every add is followed by this
        // call, so the size stays at maxHistory once it is reached.
        synchronized(history) {
            if (history.size() > maxHistory) {
                Debug.debug0(8, "LT: max entries exceeded. drop oldest entry");
                history.remove(0);
            }
        }
    }
}
