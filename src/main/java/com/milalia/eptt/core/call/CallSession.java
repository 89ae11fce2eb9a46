/*
 * Mutable per-call state record with no behaviour of its own: flags, channel numbers, ids and
 * participant data start at fixed defaults and are read and written directly by package code.
 */
package com.milalia.eptt.core.call;

import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.Participant;

final class CallSession {
	boolean muted = false;
	boolean answered = false;
	/**
	 * -1 means no drop reason has been recorded yet.
	 */
	int dropReason = -1;
	boolean remoteEnded = false;
	boolean localEnded = false;
	boolean emergency = false;
	boolean recording = false;
	boolean forwarded = false;
	boolean queued = false;
	boolean held = false;
	boolean active = true;
	String callee = null;
	int retryCount = 0;
	int maxCalls = 2;
	boolean groupCall = false;
	int txChannel = -1;
	int rxChannel = -1;
	
	Participant[] participants = null;
	
	CallHistEntry histEntry = null;

	int sessionId = -1;
	
	int pttSession = -1;

	GroupMemberList groupMembers = null;
	
	boolean dirty = false;
}
