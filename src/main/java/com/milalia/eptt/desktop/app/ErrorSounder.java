/*
 * Plays a repeating alert through RealVoice while ErrorConditions reports at least one set entry,
 * and stops once the count drops to zero. As an observer, each update calls start or stop; start
 * schedules a wrapper task on a fresh Timer, and stop only raises a flag that the next timer tick
 * acts on by cancelling the timer. The sounding and stopping flags are shared between callers and
 * the timer thread under this object's lock.
 */
package com.milalia.eptt.desktop.app;

import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.dispatchcommon.RealVoice;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The ErrorSounder is hooked to ErrorConditions and, while there are
 * errors, periodically plays an alert sound.  When there are no errors,
 * nothing is played.
 **/

public class ErrorSounder extends TimerTask implements ErrorConditions.ErrorConditionsObserver {
    private ErrorConditions errorConditions;
    private RealVoice realVoice;
    private Timer timer;
    /**
     * True from start until a tick sees stopping and cancels the timer.
     */
    private boolean sounding = false;
    private boolean stopping = false;
    private boolean registeredFirstTime = false;
    
    public ErrorSounder(ErrorConditions obs, RealVoice realVoice) {
        this.errorConditions = obs;
        this.realVoice = realVoice;
        this.timer = new Timer();
    }

    public void activate() {
        Debug.debug0(8, "ES activate");
        // Checking before registering picks up errors that were already set.
        errorUpdate(null);
        errorConditions.insertObserver(this);
    }

    public void deactivate() {
        Debug.debug0(8, "ES deactivate");
        errorConditions.removeObserver(this);
        stop();
        // If a sound is running, the timer is left for the next tick to cancel through the
        // stopping flag.
        synchronized (this) {
            if (!sounding) {
                timer.cancel();
            }
        }
    }
    
    public void setRegistered() {
        registeredFirstTime = true;
    }

  // ErrorConditionsObserver

    @Override
    public void errorUpdate(ErrorConditions.ErrorInfoId id) {
        Debug.debug0(8, "ES errorUpdate: " + id);
        if (errorConditions.getSetErrorCount() > 0) {
            // A new message alone does not start the sound.
            if (id == null || id != ErrorConditions.ErrorInfoId.NEW_MESSAGE) {
                start();
            }
        }
        else {
            stop();
        }
    }
    
    private synchronized void start() {
        // An update arriving while a stop is pending cancels that stop and keeps the existing
        // schedule.
        if (sounding) {
            stopping = false;
            return;
        }
        Debug.debug0(8, "ES starting");
        long repeatInterval = 10000;

        // The first interval is short once registered.
        long firstInterval;
        if (registeredFirstTime) {
            firstInterval = 1000;
        } else {
            firstInterval = 10000;
        }
        try {
            timer.cancel();
            timer = new Timer();
            // A wrapper is scheduled instead of this object because a Timer accepts a given
            // TimerTask only once; each start uses a new wrapper.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    ErrorSounder.this.run();
                }
            }, firstInterval, repeatInterval);
        } catch (java.lang.IllegalStateException e) {
            // A cancelled timer or an already scheduled task can't be scheduled again; ignore.
        }

        sounding = true;
        stopping = false;
    }

    private synchronized void stop() {
        if (!sounding) return;
        Debug.debug0(8, "ES stopping");
        stopping = true;
    }

  // TimerTask

    @Override
    public void run() {
        synchronized (this) {
            // Stop takes effect at the next tick, which cancels the timer instead of playing.
            if (stopping) {
                timer.cancel();
                sounding = false;
                return;
            }
        }
        realVoice.playEndOfTheWorld();
    }
}
