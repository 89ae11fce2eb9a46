/*
 * Runs repeated automated push-to-talk test calls using one reusable timer. Each timer expiry
 * calls processNextState, which makes the next observer call and schedules the next expiry. The
 * cycle runs INTER_CALL to RECORD, then PLAY back to RECORD for each burst, and finally back to
 * INTER_CALL. stop cancels the timer and sets DISABLED, which halts the cycle.
 */
package com.milalia.eptt.core.act;

import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Util;

public class AutoCallTester {

    /**
     * An inner, non-static class, so a Config can only be created through an AutoCallTester
     * instance. Its delays are in milliseconds, the same unit as the measured burst time they are
     * added to.
     */
    public class Config {
        private int BURSTS_PER_CALL = 4;
        private int PLAYBACKS_PER_RECORD = 0;
        private int STARTUP_DELAY = 10000;
        private int INTER_CALL_TIMEOUT = 30000;
        private int RECORD_TIMEOUT = 5000;
        private int INTRA_BURST_DELAY = 6000;
        private int INTER_BURST_DELAY = 8000;
        /**
         * Passed unchanged to groupInvite when each call starts. It defaults to -1 until
         * setGroupId is called.
         */
        public int gid = -1;

        public int getBURSTS_PER_CALL() {
            return this.BURSTS_PER_CALL;
        }

        public void setBURSTS_PER_CALL(int BURSTS_PER_CALL) {
            this.BURSTS_PER_CALL = BURSTS_PER_CALL;
        }

        public int getPLAYBACKS_PER_RECORD() {
            return this.PLAYBACKS_PER_RECORD;
        }

        public void setPLAYBACKS_PER_RECORD(int PLAYBACKS_PER_RECORD) {
            this.PLAYBACKS_PER_RECORD = PLAYBACKS_PER_RECORD;
        }

        public int getSTARTUP_DELAY() {
            return this.STARTUP_DELAY;
        }

        public void setSTARTUP_DELAY(int STARTUP_DELAY) {
            this.STARTUP_DELAY = STARTUP_DELAY;
        }

        public int getINTER_CALL_TIMEOUT() {
            return this.INTER_CALL_TIMEOUT;
        }

        public void setINTER_CALL_TIMEOUT(int INTER_CALL_TIMEOUT) {
            this.INTER_CALL_TIMEOUT = INTER_CALL_TIMEOUT;
        }

        public int getRECORD_TIMEOUT() {
            return this.RECORD_TIMEOUT;
        }

        public void setRECORD_TIMEOUT(int RECORD_TIMEOUT) {
            this.RECORD_TIMEOUT = RECORD_TIMEOUT;
        }

        public int getINTRA_BURST_DELAY() {
            return this.INTRA_BURST_DELAY;
        }

        public void setINTRA_BURST_DELAY(int INTRA_BURST_DELAY) {
            this.INTRA_BURST_DELAY = INTRA_BURST_DELAY;
        }

        public int getINTER_BURST_DELAY() {
            return this.INTER_BURST_DELAY;
        }

        public void setINTER_BURST_DELAY(int INTER_BURST_DELAY) {
            this.INTER_BURST_DELAY = INTER_BURST_DELAY;
        }

        public int getGroupId() {
            return this.gid;
        }

        public void setGroupId(int gid) {
            this.gid = gid;
        }
    }

    private Config config = new Config();
    private Util util;
    private Observer observer;
    private static final String TAG = "ACT";
    public enum State {
        DISABLED,
        RECORD,
        PLAY,
        INTER_CALL
    };
    private State state = State.DISABLED;
    private int automateBurstCount = 0;
    /**
     * Every step reschedules this one timer instance, so only one step is ever pending.
     */
    private AutomateTimer automateTimer = new AutomateTimer();
    /**
     * Set when the floor is requested, and used when it is released to measure how long the burst
     * actually lasted.
     */
    private long startTime;

    private final class AutomateTimer extends Util.Timer {
        public AutomateTimer() {
            this.name = "AutomateTimer";
        }

        @Override
        public void expired() {
            AutoCallTester.this.processNextState();
        }
    }

    public AutoCallTester(Util util, Observer observer) {
        this.util = util;
        this.observer = observer;
    }

    public State getState() {
        return this.state;
    }

    /**
     * Runs only from DISABLED, so a second call while the cycle is running has no effect. The
     * first call is placed after STARTUP_DELAY.
     */
    public void start() {
        if(this.state == State.DISABLED) {
            this.state = State.INTER_CALL;
            this.util.scheduleTimer(this.automateTimer, this.config.getSTARTUP_DELAY());
        }
    }

    public void stop() {
        Debug.debug1(8, TAG, " Stop AutoCallTester");
        // The timer is cancelled before the state changes. If an expiry still arrives, the
        // DISABLED case only logs it.
        this.util.cancelTimer(this.automateTimer);
        this.state = State.DISABLED;
    }

    private void processNextState() {
        switch(this.state) {
        case DISABLED:
            Debug.debug1(2, TAG, " AutoCallTester disabled");
            break;
        case RECORD:
            long actual = System.currentTimeMillis() - this.startTime;
            Debug.debug1(8, TAG, " RELEASE PTT: " + actual);
            this.observer.floorRelease();
            this.state = State.PLAY;
            // Waits for the expected playback time. With a 5000 ms burst, INTRA 6000, 0 playbacks
            // and INTER 8000, the wait is 8000. With 2 playbacks it is (5000+6000)*2+8000 = 30000.
            // The long casts keep the product from overflowing int.
            this.util.scheduleTimer(this.automateTimer, (actual + (long)this.config.INTRA_BURST_DELAY)*(long)this.config.PLAYBACKS_PER_RECORD + (long)this.config.INTER_BURST_DELAY);
            break;
        case PLAY:
            Debug.debug1(8, TAG, " PRESS PTT");
            this.automateBurstCount++;
            // The call's first burst is requested in INTER_CALL, so with BURSTS_PER_CALL 4 the
            // count reaches 4 after the fourth burst and the call ends.
            if (this.automateBurstCount >= this.config.BURSTS_PER_CALL) {
                Debug.debug1(8, TAG, " END CALL: ");
                this.observer.endCall();
                this.state = State.INTER_CALL;
                this.util.scheduleTimer(this.automateTimer, this.config.INTER_CALL_TIMEOUT);
            }
            else {
                this.state = State.RECORD;
                // record the start time. When the PTT is released, I
                // compute the duration of the "record burst" and
                // use it to schedule the "playback" duration.
                this.startTime = System.currentTimeMillis();
                this.observer.floorRequest();
                this.util.scheduleTimer(this.automateTimer, this.config.RECORD_TIMEOUT);
            }
            break;
        case INTER_CALL:
            Debug.debug1(8, TAG, " START CALL");
            // place a call and invoke ptt
            this.state = State.RECORD;
            this.automateBurstCount = 0;
            this.startTime = System.currentTimeMillis();
            this.util.scheduleTimer(this.automateTimer, this.config.RECORD_TIMEOUT);
            this.observer.groupInvite(this.config.gid);
            this.observer.floorRequest();
            break;
        }
    }

    public Config getConfig() {
        return this.config;
    }

    public void setConfig(Config config) {
        // Replacing the config does not reschedule a pending timer. The new values take effect
        // from the next step.
        this.config = config;
    }

    public interface Observer {
        public void groupInvite(int groupId);
        public void floorRelease();
        public void floorRequest();
        public void endCall();
    }
}
