/*
 * Public-field record of one call: its type, direction, outcome, duration and timestamp, the
 * originator and participants, the group, and a UUID with key and nonce bytes for a voice
 * recording. Every field starts at zero, false or null, except endReason, which starts at
 * CallEndReason.UNKNOWN.
 */
package com.milalia.eptt.core.common;

import java.util.UUID;

public class CallHistEntry
{
	/**
	 * Values stored in callType: ADHOC is 0 and GROUP is 1.
	 */
	public static final class CallType
	{
		public static final int ADHOC = 0;
		public static final int GROUP = 1;
	}

	public int callid = 0;
	public int callType = 0;
	public int callAnswerType = 0;
	public boolean mobileOriginated = false; // incoming if false
	public boolean missed = false;  // not answered if true
	public int endReason = CallEndReason.UNKNOWN;
	public int duration = 0;
	public long timestamp = 0;
	public Participant originator = null;
	public java.util.List<Participant> participants = null;
	public int groupId = 0;
	public String groupName = null;
	public UUID voiceRecorderUuid = null;
	public byte[] voiceRecorderKey = null;
	public byte[] voiceRecorderNonce = null;

	public static class Participant
	{
		public int userId;
		public String username;
		public String firstName;
		public String lastName;

		public Participant(int userId, String username, String firstName, String lastName)
		{
			this.userId = userId;
			this.username = username;
			this.firstName = firstName;
			this.lastName = lastName;
		}
	}
}
