/*
 * Package-private mutable record of one call's state with no behaviour of its own. Its numeric
 * fields other than callType start at -1, its references start at null, its flags start at false,
 * and callType starts as an ad hoc call.
 */
package com.milalia.eptt.core.call;

import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.Participant;

// Holds a set of call state values
class CallStateSnapshot
{
	boolean isActive = false;

	boolean isIncoming = false;

	int groupIndex = -1;

	boolean isEmergency = false;

	boolean isMissed = false;

	boolean isOriginated = false;

	boolean isConnected = false;

	boolean isMuted = false;

	boolean isListening = false;

	boolean isRecording = false;

	String groupName = null;

	/**
	 * Holds a CallHistEntry.CallType value; the default, ADHOC, is 0.
	 */
	int callType = CallHistEntry.CallType.ADHOC;

	boolean isAnswered = false;

	int endReason = -1;

	String username = null;

	int userId = -1;

	int groupId = -1;

	Participant[] participants = null;

	CallHistEntry callHistEntry = null;

	int duration = -1;

	int priority = -1;

	GroupMemberList groupMembers = null;

	boolean isDirty = false;
}
