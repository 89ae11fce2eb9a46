/*
 * Wraps another CallManager.Observer and replays most events on the Swing event dispatch thread
 * via SwingUtilities.invokeLater, so the wrapped observer can update Swing components. Each method
 * returns to the calling thread at once, and the parameters are captured as finals for the queued
 * Runnable. Tester state changes and emergency cancels are dropped, and the wrapped observer is
 * never asked to accept an incoming call.
 */
package com.milalia.eptt.desktop.app;

import com.milalia.eptt.core.api.Call;
import com.milalia.eptt.core.api.CallManager;
import com.milalia.eptt.core.common.AutoCallState;
import com.milalia.eptt.core.common.CallHistEntry;

import javax.swing.SwingUtilities;

public class CallManagerObserver
	implements com.milalia.eptt.core.api.CallManager.Observer
{
	private CallManager.Observer observer = null;

	/**
	 * Constructor.
	 * @param observer  The observer to forward events to.
	 */
	public CallManagerObserver(CallManager.Observer observer) {
		// A null observer is not rejected here; the failure would appear later on the event
		// dispatch thread when a queued Runnable runs.
		this.observer = observer;
	}

	@Override
	public void error(final int call, final int error, final String param) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				observer.error(call, error, param);
			}
		});
	}

	@Override
	public void stateChange(final int state) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				observer.stateChange(state);
			}
		});
	}

	@Override
	public void call(final Call call) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				observer.call(call);
			}
		});
	}

	@Override
	public boolean addCallHistEntry(final CallHistEntry callHistEntry)
	{
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				observer.addCallHistEntry(callHistEntry);
			}
		});

		// Returns true before the wrapped observer has run, so the wrapped observer's own return
		// value is discarded.
		return true;
	}

	/**
	 * Tester state changes and emergency call cancels are dropped, and acceptIncomingCall below
	 * answers 0 without asking the wrapped observer.
	 */
	@Override
	public void automatedCallTesterStateChangeInd(AutoCallState autotest)
	{
	}

	@Override
	public void emergencyCallCanceled(int errCode)
	{
	}

	@Override
	public int acceptIncomingCall(final boolean hasEmergency, final boolean overrideCall)
	{
		return 0;
	}

	@Override
	public void adhocCallCanceled(final int[] userIds, final int reasonCode) {
		// The userIds array is queued by reference, so changes the caller makes before the
		// Runnable runs will be seen by the wrapped observer.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				observer.adhocCallCanceled(userIds, reasonCode);
			}
		});
	}

	@Override
	public void groupCallCanceled(final int gid, final int reasonCode, final boolean autoRetryExpected) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				observer.groupCallCanceled(gid, reasonCode, autoRetryExpected);
			}
		});
	}
}
