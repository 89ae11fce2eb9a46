/*
 * Contract for one active call session: its slot index, state and floor state, answering and
 * ending, PTT floor requests and release, emergency handling, and queries about originator,
 * participants, group and current talker.
 */
package com.milalia.eptt.rci;

import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.Participant;

public interface ActiveCall {

	/**
	 * RciServer.doCallStart uses this value to pick one of eight call session notifiers, so it
	 * must lie in 0 to 7.
	 */
	public int getIndex();

	/**
	 * doCallStart sends a state change only when this is non-zero.
	 */
	public int getState();
	
	/**
	 * doCallStart treats 3 as floor taken and 2 as floor granted; any other value sends no floor
	 * notification.
	 */
	public int getFloorState();

	public void endCall(int reasonCode);

	public boolean isReInviteCall();

	public boolean isEmergencyCall();

	// start metod calls
	public void answer();

	// ptt methods
	public void floorRequest();
	public void floorRequestWithTalker(String sessionId);
	public void sendTalkerName(String talkerName);
	public void floorRequestWithTones(int[] tones);
	public void floorRequestWithRadioId(String radioId);
	public void floorRelease();

	// private call and group call emergency methods
	public void cancelEmergency();

	// query calls

	public int getCallType();

	public String getTitle();

	// query private calls

	public boolean isMobileOriginated();

	public boolean isInitiatedEmergencyCall();

	public Participant getOriginator();

	// query group calls and adhoc calls
	public Participant[] getParticipants();

	/**
	 * May be null; doCallStart then reports a floor grant with index -1.
	 */
	public Participant getCurrentTalker();

	public String getCurrentTalkerName();

	public String getCurrentTalkerRadioId();

	public boolean isGroupCall();

	public int getGroupId();

	public GroupList.Entry getGroup();

	public boolean canRxMessages();

	public boolean isListenOnly();

	public void escalateToEmergency();

	public boolean isLargeGroup();

	
	public int getCallId();

	public void setSelectedCallTx();
	
}
