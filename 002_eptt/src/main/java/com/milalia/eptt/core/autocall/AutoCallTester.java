/*
 * Drives a repeating cycle of short test calls from one timer. State runs DISABLED to INTER_CALL
 * to RECORD, then alternates RECORD and PLAY until enough bursts are done, then returns to
 * INTER_CALL. Each timer expiry advances the state and asks the listener to select the group,
 * press or release PTT, or end the call. Every state change either reschedules or cancels the
 * timer and reports the new state. setGroupId must supply an id above zero before start does
 * anything.
 */
package com.milalia.eptt.core.autocall;

import com.milalia.eptt.core.common.AutoCallState;
import com.milalia.eptt.core.common.AutoCallTesterConfig;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Util;

/**
 * Used for automated call testing. Make frequent short calls.
 */
public final class AutoCallTester {
    private static final String ID = "ACT";

    /**
     * Only changeState writes this, and the timer reads it to decide what to do on each expiry.
     */
    private AutoCallState state = AutoCallState.DISABLED;
    /**
     * Counts finished RECORD/PLAY rounds in the current call; reset to 0 whenever a call starts.
     */
    private int burstCount = 0;
    private final AutomateTimer timer = new AutomateTimer();
    private final AutoCallListener listener;
    private final Util util;
    /**
     * Time of the latest PTT press, used only to log how long the press lasted.
     */
    private long callStartMillis;
    private int callCount;
    /**
     * Starting at -1 keeps start from running until setGroupId gives a positive id.
     */
    private int groupId = -1;
    /**
     * A private copy: setConfig copies each field, so later edits to the caller's object have no
     * effect here.
     */
    private final AutoCallTesterConfig config = new AutoCallTesterConfig();

    public AutoCallTester(Util util, AutoCallListener listener) {
        this.util = util;
        this.listener = listener;
    }

    public interface AutoCallListener {
        void selectGroup(int groupId);

        void releasePtt();

        void pressPtt();

        void endCall();

        void onStateChange(AutoCallState state);
    }

    public final AutoCallState getState() {
        return state;
    }

    public final void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public final void setConfig(AutoCallTesterConfig config) {
        // could make sure burstsPerCall >= 1;
        this.config.burstsPerCall = config.burstsPerCall;
        this.config.interBurstDelay = config.interBurstDelay;
        this.config.interCallTimeout = config.interCallTimeout;
        this.config.recordTimeout = config.recordTimeout;
        this.config.startupDelay = config.startupDelay;
        Debug.debug2(8, ID, " setConfig burstsPerCall=", this.config.burstsPerCall);
        Debug.debug2(8, ID, " setConfig interBurstDelay=", this.config.interBurstDelay);
        Debug.debug2(8, ID, " setConfig interCallTimeout=", this.config.interCallTimeout);
        Debug.debug2(8, ID, " setConfig recordTimeout=", this.config.recordTimeout);
        Debug.debug2(8, ID, " setConfig startupDelay=", this.config.startupDelay);
    }

    /**
     * Returns the internal object itself; because enterState reads the timeouts each time, changes
     * made through it apply from the next state change.
     */
    public final AutoCallTesterConfig getConfig() {
        return config;
    }

    public final void start() {
        // Only a DISABLED tester can start, so a running cycle is never restarted. The first call
        // waits startupDelay rather than interCallTimeout.
        if (this.state == AutoCallState.DISABLED && this.groupId > 0) {
            this.callCount = 0;
            changeState(AutoCallState.INTER_CALL, config.startupDelay);
        }
    }

    public final void stop() {
        Debug.debug1(8, ID, " Stop AutoCallTester");
        enterState(AutoCallState.DISABLED);
    }

    public final void onCallEnded() {
        Debug.debug1(8, ID, " AutoCallTester call ended");
        // If we're already in inter-call state, the timer will dequeue us
        // Otherwise, if user hung up manually, go straight to inter-call state
        if (this.state != AutoCallState.INTER_CALL && this.state != AutoCallState.DISABLED) {
            enterState(AutoCallState.INTER_CALL);
        }
    }

    /**
     * Picks the timeout for the new state. DISABLED keeps 0, which is harmless because changeState
     * cancels the timer for it instead of scheduling.
     */
    private void enterState(AutoCallState newState) {
        int timeout = 0;
        switch (newState) {
            case INTER_CALL:
                timeout = config.interCallTimeout;
                break;
            case RECORD:
                timeout = config.recordTimeout;
                break;
            case PLAY:
                timeout = config.interBurstDelay;
                break;
        }
        changeState(newState, timeout);

    }

    private void changeState(AutoCallState newState, int timeout) {
        Debug.debug6(4, ID, ": StateChange ", this.state, "->", newState, ", timeout=", timeout);
        // State is set before the timer is armed, so the next expiry acts on the new state.
        this.state = newState;
        if (this.state == AutoCallState.DISABLED)
            this.util.cancelTimer(timer);
        else
            this.util.scheduleTimer(timer, timeout);

        this.listener.onStateChange(state);
    }

    final class AutomateTimer extends Util.Timer {
        /**
         * An explicit handle on the enclosing tester, the same object as AutoCallTester.this.
         */
        private AutoCallTester owner = AutoCallTester.this;

        AutomateTimer() {
            super();
            name = "AutomateTimer";
        }

        @Override
        public final void expired() {
            switch (owner.state) {
                case DISABLED: {
                    Debug.debug1(2, ID, " AutoCallTester disabled");
                    return;
                }
                case INTER_CALL: {
                    owner.callCount++;
                    Debug.debug2(8, ID, " START CALL COUNT=", owner.callCount);
                    owner.burstCount = 0;
                    owner.callStartMillis = System.currentTimeMillis();
                    // Entering RECORD first arms the recordTimeout timer, so the press below is
                    // released after that delay.
                    owner.enterState(AutoCallState.RECORD);
                    owner.listener.selectGroup(owner.groupId);
                    owner.listener.pressPtt();
                    break;
                }
                case RECORD: {
                    long dt = System.currentTimeMillis() - owner.callStartMillis;
                    Debug.debug1(8, ID, " RELEASE PTT: " + dt);
                    owner.listener.releasePtt();
                    owner.enterState(AutoCallState.PLAY);
                    break;
                }
                case PLAY: {
                    Debug.debug1(8, ID, " PRESS PTT");
                    // Example with burstsPerCall 3: two PLAY expiries bring the count to 1 and 2
                    // and press again, and the third reaches 3 and ends the call, giving three
                    // presses in all. Any value of 1 or less ends the call after the first press.
                    if (++owner.burstCount >= owner.config.burstsPerCall) {
                        Debug.debug1(8, ID, " END CALL: ");
                        owner.listener.endCall();
                        owner.enterState(AutoCallState.INTER_CALL);
                    } else {
                        owner.callStartMillis = System.currentTimeMillis();
                        owner.enterState(AutoCallState.RECORD);
                        owner.listener.pressPtt();
                    }
                    break;
                }
            }
        }
    }
}
