package com.milalia.eptt.core.location;

import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Location;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.core.protocol.LatencyConfig;

import java.util.Vector;

public final class LocationTracker {

    // -------------------------------------------------------------------------
    // References to other objects
    // -------------------------------------------------------------------------
    private LocationManagerImpl manager;
    private Location location;
    private LatencyConfig samplingConfig;

    private final Util util;

    private boolean sampling = false;
    private boolean stateNotified = false;
    private boolean osDriven = false;

    /**
     * This cap applies until a valid config sets its own.
     */
    private int maxHistorySize = 120;

    // -------------------------------------------------------------------------
    // Internal objects
    // -------------------------------------------------------------------------
    private final Location.Observer locationObserver = new LocationObserver();
    private final Vector<LocationInfo> history = new Vector<LocationInfo>();
    private final SampleTimer sampleTimer = new SampleTimer();
    private final ReportTimer reportTimer = new ReportTimer();

    public interface StateListener {
        void onStateChanged(boolean startLocking);
    }
    private StateListener stateListener = null;

    /**
     * Constructor to initialize all of the references to external objects,
     * and the internal objects
     *
     * @param utl
     *            The helpers utility
     */
    public LocationTracker(final Util utl) {
        util = utl;
    }

    public final void setStateListener(StateListener listener) {
        stateListener = listener;
    }

    public final void setManager(LocationManagerImpl mgr) {
        manager = mgr;
    }

    public final void applySamplingConfig(LatencyConfig config) {
        samplingConfig = config;
        // A running session is stopped first so that new periods take effect on restart.
        if (config.isEnabled()) {
            if (sampling) {
                stopSampling();
            }
            final int samplePeriod = config.getSamplePeriod();
            final int reportPeriod = config.getReportPeriod();
            if ((samplePeriod > 0) && (reportPeriod > 0)) {
                // The history holds two hours of samples plus 10 spare, with the period in
                // seconds. For example, 30 s gives 7200/30+10 = 250 entries.
                maxHistorySize = 2 * 3600 / samplePeriod + 10;
                startSampling();
            } else {
                Debug.debug4(8,
                        "LT: bad sample (",
                        samplePeriod, ") or report (", reportPeriod, ") period. Disabling");
                // A non-positive period is stored as a disabled config, so flushReport and
                // setLocation will not start sampling with it.
                samplingConfig = new LatencyConfig(false, samplePeriod, reportPeriod);
            }
        } else if (sampling) {
            stopSampling();
        }
    }

    public final boolean isStateNotified() {
        return stateNotified;
    }

    public final void setOsDriven(final boolean od) {
        osDriven = od;
        // Switching to OS-driven mode only cancels the app timer. OS tracking begins at the next
        // startSampling.
        if (osDriven) {
            util.cancelTimer(sampleTimer);
        }
    }

    private void stopSampling() {
        Debug.debug0(8, "LT: stopSampling: " + sampling + ", " + osDriven +
                ", " + location + ", " + samplingConfig);
        sampling = false;
        util.cancelTimer(sampleTimer);

        // The listener is told locking stopped only if it was told it started.
        if (stateNotified == true) {
            stateNotified = false;
            stateListener.onStateChanged(false);
        }

        if (osDriven && (location != null)) {
            location.stopTracking();
            location.registerObserver(null);
        }

        // Pending history is flushed before clearing. Because sampling is already false,
        // sendReport does not reschedule the report timer.
        sendReport();

        history.clear();
        util.cancelTimer(reportTimer);
    }

    private void startSampling() {
        Debug.debug0(8, "LT: startSampling: " + sampling + ", " + osDriven +
                ", " + location + ", " + samplingConfig);
        // This is a no-op when already sampling or when location or config is missing.
        if (!sampling && location != null && samplingConfig != null) {
            if (osDriven) {
                location.registerObserver(locationObserver);
                location.startTracking(samplingConfig.getSamplePeriod());
                util.cancelTimer(sampleTimer);
            } else {
                location.registerObserver(null);
                if (!stateNotified) {
                    stateNotified = true;
                    stateListener.onStateChanged(true);
                }
                sampleTimer.scheduleNext();
            }
            Debug.debug0(8, "LT: startSampling: success");
            reportTimer.scheduleNext();
            // The flag is set last, so a skipped start leaves sampling false.
            sampling = true;
        }
    }

    public final void flushReport() {
        if (samplingConfig != null) {
            if (samplingConfig.isEnabled()) {
                sendReport();
            }
        }
    }

    private void sendReport() {
        if (manager != null) {
            Debug.debug0(8,
                    "LT: sendReport, history size: " + history.size());

            // An empty history sends nothing, but the report timer still repeats while sampling.
            if (history.size() > 0) {
                manager.sendBulkUpload(history);
                history.clear();
            }

            if (sampling) {
                reportTimer.scheduleNext();
            }
        }
    }

    public final void setLocation(Location loc) {
        if (loc == null) {
            // Losing the location ends sampling and sends what was gathered.
            if (location != null && sampling) {
                stopSampling();
            }
            location = null;
        } else {
            location = loc;
            // startSampling ignores this if sampling is already running.
            if (samplingConfig != null && samplingConfig.isEnabled()) {
                startSampling();
            }
        }
    }

    // -------------------------------------------------------------------------
    // --------------------- Internal objects ----------------------------------
    // -------------------------------------------------------------------------

    final class LocationObserver implements Location.Observer {
        private LocationTracker tracker = LocationTracker.this;

        @Override
        public void locationUpdate(LocationInfo l) {
            Debug.debug0(8, "LT: locationUpdate");
            // Updates arriving after the location was cleared are dropped.
            if (tracker.location != null) {
                tracker.history.add(l);
                synchronized (tracker.history) {
                    // Only the oldest entry is removed, keeping the size at maxHistorySize.
                    if (tracker.history.size() > tracker.maxHistorySize) {
                        Debug.debug0(8,
                                "LT: max entries exceeded. drop oldest entry");
                        tracker.history.remove(0);
                    }
                }
            }
        }
    }

    final class SampleTimer extends Util.Timer {
        private LocationTracker tracker = LocationTracker.this;

        public SampleTimer() {
            name = "SampleTimer";
        }

        public final void scheduleNext() {
            // The period is in seconds, minus 10 ms. For example, 60 s schedules 59990 ms.
            tracker.util.scheduleTimer(this, samplingConfig.getSamplePeriod() * 1000L - 10L);
        }

        @Override
        public void expired() {
            Debug.debug0(8, "LT: sampleTimerExpired");
            if (sampling && !osDriven && location != null) {
                // The listener is notified before the sample so locking can start during the
                // delay.
                if (!stateNotified) {
                    stateNotified = true;
                    stateListener.onStateChanged(true);
                }
                // Take the sample after a delay, then clear the notified state
                tracker.util.scheduleTimer(new Util.Timer() {
                    @Override
                    public void expired() {
                        if (sampling) {
                            LocationInfo l =
                                    location.getCurrentLocation(false);
                            if (stateNotified) {
                                stateNotified = false;
                                stateListener.onStateChanged(false);
                            }
                            tracker.history.add(l);
                            synchronized (tracker.history) {
                                if (tracker.history.size() > tracker.maxHistorySize) {
                                    Debug.debug0(8,
                                            "LT: max entries exceeded. drop oldest entry");
                                    tracker.history.remove(0);
                                }
                            }
                        }
                    }
                }, 20000L);
                // start next sample period
                tracker.sampleTimer.scheduleNext();
            } else {
                Debug.debug0(2,
                        "LT: sampleTimerExpired when location null or not sampling or in OS driven mode");
            }
        }
    }

    final class ReportTimer extends Util.Timer {
        private LocationTracker tracker = LocationTracker.this;

        public ReportTimer() {
            name = "ReportTimer";
        }

        public final void scheduleNext() {
            // The period is in minutes, less one second. For example, 5 gives 299000 ms.
            tracker.util.scheduleTimer(this, samplingConfig.getReportPeriod() * 60 * 1000 - 1000);
        }

        @Override
        public void expired() {
            sendReport();
        }
    }

}
// vim:sw=4:sts=4:et:ai
