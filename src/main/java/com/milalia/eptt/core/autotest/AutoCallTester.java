/*
 * Runs a repeating automated push-to-talk test as a state machine driven by one reusable timer.
 * start() leaves DISABLED only when a positive call index is set, and schedules the first expiry
 * after the inter-call timeout. Each expiry acts on the current state, notifies the callback, sets
 * the next state and schedules the same timer again: INTER_CALL opens a call and starts recording,
 * RECORD stops recording and moves to PLAY, and PLAY either records again or ends the call and
 * waits before the next. stop() cancels the timer and returns to DISABLED.
 */
package com.milalia.eptt.core.autotest;

import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Util;

public final class AutoCallTester {

    public interface Callback {

        void onCallStart(int callIndex);

        void onRecordStart();

        void onRecordStop();

        void onCallEnd();
    }

    public AutoCallTester(final Util util, final Callback callback) {
        this.util = util;
        this.callback = callback;
    }

    private Util util;
    private Callback callback;
    private Config config = new Config();
    private State state = State.DISABLED;
    private long callStartTime;
    /**
     * Counts PLAY expiries within the current call and is reset to zero each time a call begins.
     */
    private int pressCount = 0;
    private AutoCallTimer timer = new AutoCallTimer();

    public enum State {
        DISABLED, RECORD, PLAY, INTER_CALL;

        // returns a copy of all states
        public static State[] copyValues() {
            return values().clone();
        }
    }

    public final State getState() {
        return state;
    }
    public final Config getConfig() { return config; }

    public final void start() {
        // callIndex defaults to -1, so setCallIndex with a positive value must come first; calling
        // start again while already running does nothing.
        if(state == State.DISABLED && config.callIndex > 0) {
            state = State.INTER_CALL;
            util.scheduleTimer(timer, config.getInterCallTimeout());
        }
    }

    public final void stop() {
        Debug.debug1(8, "ACT", " Stop AutoCallTester");
        // Cancelling the pending expiry keeps the cycle from advancing and firing callbacks after
        // the test is stopped.
        util.cancelTimer(timer);
        state = State.DISABLED;
    }

    /**
     * One instance is rescheduled for every phase, and it reads and writes the tester's fields
     * through AutoCallTester.this.
     */
    final class AutoCallTimer extends Util.Timer {

        public AutoCallTimer() {
            super();
            name = "AutomateTimer";
        }

        @Override
        public final void expired() {
            AutoCallTester owner = AutoCallTester.this;
            long callDuration = 0;
            switch (owner.state) {

                case DISABLED:
                    // Reached when an expiry arrives while the tester is disabled; it only logs
                    // and schedules nothing.
                    Debug.debug1(2, "ACT", " AutoCallTester disabled");
                    break;

                case INTER_CALL:
                    Debug.debug1(8, "ACT", " START CALL");
                    owner.state = State.RECORD;
                    owner.pressCount = 0;
                    owner.callStartTime = System.currentTimeMillis();
                    util.scheduleTimer(owner.timer, owner.config.recordTimeout);
                    callback.onCallStart(owner.config.callIndex);
                    callback.onRecordStart();
                    break;

                case RECORD:
                    // Elapsed time since the current record phase began, used for the log line.
                    callDuration = System.currentTimeMillis() - owner.callStartTime;
                    Debug.debug1(8, "ACT", " RELEASE PTT: " + callDuration);
                    callback.onRecordStop();
                    owner.state = State.PLAY;

                    // the release delay is multiplied by zero, so only the play duration counts
                    long releaseDelay = callDuration + owner.config.releaseDelay;
                    util.scheduleTimer(owner.timer, releaseDelay*0 + owner.config.playDuration);
                    break;

                case PLAY:
                    Debug.debug1(8, "ACT", " PRESS PTT");
                    owner.pressCount++;
                    // With the default callCount of 4, the fourth PLAY expiry ends the call, so
                    // each call runs four record phases and four play phases.
                    if(owner.pressCount >= owner.config.callCount) {
                        Debug.debug1(8, "ACT", " END CALL: ");
                        callback.onCallEnd();
                        owner.state = State.INTER_CALL;
                        util.scheduleTimer(owner.timer, owner.config.pauseBetweenCalls);
                    } else {
                        owner.state = State.RECORD;
                        owner.callStartTime = System.currentTimeMillis();
                        callback.onRecordStart();
                        util.scheduleTimer(owner.timer, owner.config.recordTimeout);
                    }
                    break;
            }
        }
    }

    /**
     * Of these settings, code outside the tester can only read interCallTimeout and set callIndex.
     */
    public final class Config {
        private int callCount = 4;
        private int startDelay = 0;
        private int interCallTimeout = 10000; // delay before the first call starts
        private int pauseBetweenCalls = 30000;
        private int recordTimeout = 5000; // PTT press duration
        private int releaseDelay = 6000;
        private int playDuration = 8000; // audio played for this long
        private int callIndex = -1;

        public final int getInterCallTimeout() { return interCallTimeout; }
        public final void setCallIndex(int index) { this.callIndex = index; }
    }
}
