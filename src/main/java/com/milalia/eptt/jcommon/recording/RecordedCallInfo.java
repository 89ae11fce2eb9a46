/*
 * Plain holder with public fields: call details, group and participants, and three voice-recorder
 * strings. participants is a raw List, so its element type is unchecked.
 */
package com.milalia.eptt.jcommon.recording;

import com.milalia.eptt.core.common.CallHistEntry;

import java.util.List;

public class RecordedCallInfo {

	public int callid;
	public String callType;
	public String callAnswerType;
	public boolean mobileOriginated;
	public boolean missed;
	public String endReason;

	public int duration;
	public long timestamp;

	public int groupId;
	public String groupName;
	public CallHistEntry.Participant originator;
	public List participants;

	public String voiceRecorderUuid;
	public String voiceRecorderKey;
	public String voiceRecorderNonce;

}
