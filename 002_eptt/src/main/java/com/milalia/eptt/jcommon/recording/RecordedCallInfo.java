/*
 * Holds the details of one recorded call as plain public fields: type, answer type, end reason,
 * timing, direction, participants, group and voice-recorder values.
 */
package com.milalia.eptt.jcommon.recording;

import com.milalia.eptt.core.common.CallHistEntry;

import java.util.List;

/**
 * There is no constructor and no checks, so any field left unset stays zero, false or null,
 * including the participants list.
 */
public class RecordedCallInfo {
    public int callid;
    public String callType;
    public String callAnswerType;
    public String endReason;
    public int duration;
    public long timestamp;
    public boolean mobileOriginated;
    public boolean missed;
    public CallHistEntry.Participant originator;
    public List<CallHistEntry.Participant> participants;
    public int groupId;
    public String groupName;

    public String voiceRecorderUuid;
    public String voiceRecorderKey;
    public String voiceRecorderNonce;
}
