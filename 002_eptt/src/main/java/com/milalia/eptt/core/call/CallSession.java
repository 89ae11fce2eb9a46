/*
 * Holds the state of one call as plain package-private fields that other classes in the package
 * read and write directly; boolean flags start false, ids, type and end reason start at -1, and
 * object references start null.
 */
package com.milalia.eptt.core.call;

import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.Participant;

/** Information about any active call we may be in. */
class CallSession {
    boolean active = false; // Active call flag
    boolean muted = false;
    int callId = -1;
    boolean listening = false;
    boolean ringing = false;
    boolean connected = false;
    boolean recording = false;
    boolean emergency = false;
    boolean prioritized = false;
    String callerName = null;
    int retryCount = 0;
    boolean pending = false;
    int groupId = -1;
    String targetName = null;
    int floorOwnerId = -1;
    int originatorId = -1;
    /**
     * Starts null, so readers must check for null before using it.
     */
    Participant[] participants = null;
    CallHistEntry history = null;
    int callType = -1;
    int endReason = -1;
    GroupMemberList members = null;
}
