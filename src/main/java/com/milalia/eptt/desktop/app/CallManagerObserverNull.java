/*
 * Implements every CallManager.Observer method as a no-op so that subclasses override only the
 * events they need; addCallHistEntry answers false and acceptIncomingCall answers 0.
 */
package com.milalia.eptt.desktop.app;

import com.milalia.eptt.core.api.Call;
import com.milalia.eptt.core.api.CallManager;
import com.milalia.eptt.core.common.AutoCallState;
import com.milalia.eptt.core.common.CallHistEntry;

public class CallManagerObserverNull
		implements CallManager.Observer
{

	@Override
	public void error(int call, int error, String param) {
	}

	@Override
	public void call(Call call) {
	}

	@Override
	public void stateChange(int state) {
	}

	@Override
	public boolean addCallHistEntry(CallHistEntry callHistEntry) {
		// Returns false, whereas the event-dispatch wrapper CallManagerObserver returns true.
		return false;
	}

	@Override
	public void automatedCallTesterStateChangeInd(AutoCallState autotest) {
	}

	@Override
	public int acceptIncomingCall(boolean hasEmergency, boolean overrideCall) {
		return 0;
	}

	@Override
	public void adhocCallCanceled(int[] userIds, int reasonCode) {
	}

	@Override
	public void groupCallCanceled(int targetId, int reasonCode, boolean autoRetryExepected) {
	}

	@Override
	public void emergencyCallCanceled(int errCode) {
	}

}
