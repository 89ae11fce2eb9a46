/*
 * Runs an automated push-to-talk test loop on a single timer, so at most one pending step exists
 * at a time. start() enters INTER_CALL with the startup delay, and each timer expiry calls
 * advance(), which acts on the current state and moves to the next one. The timer is rescheduled
 * with that state's configured timeout, and the loop runs INTER_CALL → RECORD → PLAY → RECORD … →
 * INTER_CALL until stop() selects DISABLED. The listener performs the call and PTT actions and
 * hears of every state change.
 */
package com.milalia.eptt.core.autocall;

import com.milalia.eptt.core.call.CallManagerImpl;
import com.milalia.eptt.core.common.AutoCallState;
import com.milalia.eptt.core.common.AutoCallTesterConfig;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Util;

public final class AutoCallTester {

	private static final String TAG = "ACT";

	private AutoCallState state = AutoCallState.DISABLED;
	private final Util util;
	private final Listener listener;
	private int burstCount = 0;
	private final AutoCallTimer timer = new AutoCallTimer();
	/**
	 * Used only to log how long each PTT press lasted.
	 */
	private long callStartTime;
	private int callCount;
	private int groupId = -1;
	private final AutoCallTesterConfig config = new AutoCallTesterConfig();

	public AutoCallTester(Util util, CallManagerImpl.AutoCallListener listener) {
		this.util = util;
		this.listener = listener;
	}

	public interface Listener {
		void startCall(int groupId);
		void releasePtt();
		void pressPtt();
		void endCall();
		void onStateChanged(AutoCallState newState);
	}

	public final void setGroupId(final int newGroupId)
	{
		this.groupId = newGroupId;
	}

	/**
	 * Copies the five fields into this tester's own config object, so later edits to the caller's
	 * object have no effect here.
	 */
	public final void setConfig(final AutoCallTesterConfig config)
	{
		this.config.burstsPerCall = config.burstsPerCall;
		this.config.interBurstDelay = config.interBurstDelay;
		this.config.interCallTimeout = config.interCallTimeout;
		this.config.recordTimeout = config.recordTimeout;
		this.config.startupDelay = config.startupDelay;
		
		Debug.debug2(8, TAG, " setConfig burstsPerCall=",config.burstsPerCall);
		Debug.debug2(8, TAG, " setConfig interBurstDelay=",config.interBurstDelay);
		Debug.debug2(8, TAG, " setConfig interCallTimeout=",config.interCallTimeout);
		Debug.debug2(8, TAG, " setConfig recordTimeout=",config.recordTimeout);
		Debug.debug2(8, TAG, " setConfig startupDelay=",config.startupDelay);
	}

	/**
	 * Returns the internal instance, so fields changed on it are read at the next transition.
	 */
	public final AutoCallTesterConfig getConfig()
	{
		return config;
	}

	public final AutoCallState getState()
	{
		return state;
	}

	/**
	 * Does nothing when already running or when no positive group id has been set.
	 */
	public final void start()
	{
		if (state == AutoCallState.DISABLED && groupId > 0) {
			callCount = 0;
			setState(AutoCallState.INTER_CALL, config.startupDelay);
		}
	}

	public final void stop()
	{
		Debug.debug1(8, TAG, " Stop AutoCallTester");
		transitionTo(AutoCallState.DISABLED);
	}

	public final void onCallEnded()
	{
		Debug.debug1(8, TAG, " AutoCallTester call ended");
		// A call ending during RECORD or PLAY restarts the inter-call wait; burstCount is reset
		// when the next call starts.
		if (state != AutoCallState.INTER_CALL && state != AutoCallState.DISABLED) {
			transitionTo(AutoCallState.INTER_CALL);
		}
	}

	private void advance()
	{
		switch(state) {
		case DISABLED:
			Debug.debug1(2, TAG, " AutoCallTester disabled");
			break;
		case INTER_CALL:
			callCount++;
			Debug.debug2(8, TAG, " START CALL COUNT=",callCount);
			burstCount = 0;
			callStartTime = System.currentTimeMillis();
			// The state is already RECORD, with its timer scheduled, before the listener starts
			// the call and presses PTT.
			transitionTo(AutoCallState.RECORD);
			listener.startCall(groupId);
			listener.pressPtt();
			break;
		case RECORD:
			Debug.debug1(8, TAG, " RELEASE PTT: " + (System.currentTimeMillis() - callStartTime));
			listener.releasePtt();
			transitionTo(AutoCallState.PLAY);
			break;
		case PLAY:
			Debug.debug1(8, TAG, " PRESS PTT");
			// Counts completed bursts per call. With burstsPerCall 3, the press at call start plus
			// two presses from this branch give three bursts, and the third expiry here ends the
			// call. A value of 1 or less ends the call after the first burst.
			if (++burstCount >= config.burstsPerCall) {
				Debug.debug1(8, TAG, " END CALL: ");
				listener.endCall();
				transitionTo(AutoCallState.INTER_CALL);
			} else {
				callStartTime = System.currentTimeMillis();
				transitionTo(AutoCallState.RECORD);
				listener.pressPtt();
			}
			break;
		}
	}

	private void transitionTo(final AutoCallState newState)
	{
		// DISABLED keeps timeout 0, but setState cancels the timer for it rather than scheduling
		// one.
		int timeout = 0;

		switch(newState) {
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
		setState(newState, timeout);
	}
	
	private void setState(final AutoCallState newState, final int timeout)
	{
		Debug.debug6(4, TAG,": StateChange ",state, "->",newState, ", timeout=", timeout);
		state = newState;
		
		if (state == AutoCallState.DISABLED) {
			util.cancelTimer(timer);
		}
		else {
			// Rescheduling the same timer object replaces any pending expiry for this tester.
			util.scheduleTimer(timer, timeout);
		}
		
		listener.onStateChanged(state);
	}

	private final class AutoCallTimer extends Util.Timer {
		private AutoCallTester owner = AutoCallTester.this;

		AutoCallTimer() {
			super();
			name = "AutomateTimer";
		}

		@Override
		public final  void expired() {
			owner.advance();
		}
	}
}
