/*
 * Implements Pim with empty method bodies, so adding or removing contacts and processing return
 * without any effect.
 */
package com.milalia.eptt.jcommon;

import com.milalia.eptt.core.platform.Pim;

public final class RealPim implements Pim {


	@Override
	public final void addContact(String userId, String dispName, String routingIp, String routingPort) {
	}
	
	@Override
	public final void removeContact(String userId) {
	}
	
	@Override
	public final void process() {
	}
}
