/*
 * On expiry, reports the owner's selected transmit type and id to its listener, but only in
 * channel mode with single-call transmit select on or more than one call allowed.
 */
package com.milalia.eptt.core.call;

import com.milalia.eptt.core.platform.Util;

final class SelectedTxTimer extends Util.Timer {
	private CallManagerImpl owner;

	SelectedTxTimer(CallManagerImpl owner, String name) {
		this.name = name;
		this.owner = owner;
	}
	
	@Override
	public final void expired() {
		if (owner.inChannelMode && (owner.doSingleCallTxSelect || owner.getMaxCalls() > 1)) {
			owner.listener.onSelectedTxChanged(owner.selectedTx.type, owner.selectedTx.id);
		}
	}
}
