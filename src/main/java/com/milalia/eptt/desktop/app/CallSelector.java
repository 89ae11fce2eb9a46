/*
 * Lets a component report what the user has chosen to call (contacts, a group, a group member or
 * an unknown ad hoc target) and notify one listener when that choice changes.
 */
package com.milalia.eptt.desktop.app;

import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;

public interface CallSelector {

	/**
	 * The fields are package-private, so only classes in this package fill or read a selection.
	 */
	public static class CallSelection {
		public enum Type {CONTACTS, GROUP, GROUP_MEMBER, ADHOC_UNKNOWN};
		Type type;
		ContactList.Entry[] contacts;
		GroupList.Entry group;
		GroupMemberList.Entry member;
	}

	public interface CallSelectionListener {
		void callSelectionChanged();
	}

	void setCallSelectionListener(CallSelectionListener listener);
	CallSelection getCallSelection(boolean currentCall);
	boolean isCallSelected();
}
