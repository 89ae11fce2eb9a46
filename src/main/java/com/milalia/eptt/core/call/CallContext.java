/*
 * Holds the mutable state of one call as package-visible fields, read and written directly by
 * other classes in the package. Numeric ids, priority, reason and mode start at -1, the object
 * fields start at null, and enabled is the only flag that starts true.
 */
package com.milalia.eptt.core.call;

import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.Participant;

final class CallContext
{
	boolean inCall = false;
	boolean listening = false;
	int callId = -1;

	boolean muted = false;
	boolean onHold = false;
	boolean ringing = false;
	boolean transmitting = false;
	boolean recording = false;

	boolean pending = false;
	boolean retrying = false;
	boolean enabled = true;

	String target = null;

	int count = 0;

	boolean closed = false;

	int priority = -1;

	int reason = -1;

	Participant[] participants = null;

	CallHistEntry history = null;

	int sessionId = -1;

	int mode = -1;
	
   	GroupMemberList groupJoiners = null;
	
	boolean cancelled = false;
}
