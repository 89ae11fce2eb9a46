package com.milalia.eptt.core.api;

import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.core.common.VoiceQualityRxReport;
import com.milalia.eptt.core.common.VoiceQualityTxReport;

/**
 * One call instance. It has two separate identifiers: getIndex is its slot in the call list, used
 * by CallManager.getCall, and getCallId is the id looked up by CallManager.getCallByCallid and
 * carried by Observer.location and Observer.floorGrant.
 */
public interface Call {
	String ADHOC_TITLE = "Adhoc";

	/**
	 * Register a Call observer.
	 */
	void registerObserver(Observer observer);

	/**
	 * Return the index in the call list of this call.
	 * 
	 * @return index in the CallList.
	 */
	int getIndex();

	/**
	 * Return the state of this call instance.
	 */
	int getState();

	/**
	 * Return the floor state of the call.
	 */
	int getFloorState();

	/**
	 * End the call.
	 */
	void endCall(int cause);

	/**
	 * Return whether this session was an override session 
	 */
	boolean getOverrideCall();

	/**
	 * Return true if this is a re-invite call.
	 */
	boolean isReInviteCall();

	/**
	 * Return true if this is an emergency call, false otherwise.
	 */
	boolean isEmergencyCall();

	/**
	 * Answer this incoming call.
	 */
	void answer();

	/**
	 * Place a floor request.
	 */
	void floorRequest();

	/**
	 * Place a floor request with an attached list of tones.
	 * 
	 * @param tones
	 */
	void floorRequestWithTones(int [] tones);
	
	/**
	 * Place a floor request with the attached text-as-tone string.
	 * @param text
	 */
	void floorRequestWithTalker(String text);
	
	/**
	 * Immediately transmit the talker name.
	 */
	void sendTalkerName(String text);
	
	/**
	 * Place a floor request with the appropriate DTMF tones for the radio ID.
	 * @param radioId
	 */
	void floorRequestWithRadioId(String radioId);

	/**
	 * Place a floor release.
	 */
	void floorRelease();

	/**
	 * Cancel an emergency call.
	 */
	void cancelEmergency();

	/**
	 * Return an Integer describing the call type.
	 */
	int getCallType();

	/**
	 * Return the title of the call.
	 */
	String getTitle();

	/**
	 * Return true if this phone originated the call, and false if it was
	 * someone else.
	 */
	boolean isMobileOriginated();
	
	/**
	 * Return true if the user initiated the emergency call.
	 */
	boolean isInitiatedEmergencyCall();

	/**
	 * Returns whether the voice privacy feature is enabled for this call
	 */
	boolean getVoicePrivacyEnabled();

	/**
	 * Return the originator of this call.
	 */
	Participant getOriginator();

	/**
	 * Return a list of the known participants of this call.
	 */
	Participant[] getParticipants();

	/**
	 * Return the current talker for this call.
	 */
	Participant getCurrentTalker();

	/**
	 * Return the current talker name for this call.
	 */
	String getCurrentTalkerName();

	/**
	 * Return the current talker ID for this call.
	 */
	String getCurrentTalkerRadioId();

	/**
	 * Returns whether or not the current talker is transmitting under override.
	 */
	boolean getCurrentTalkerOverride();

	/**
	 * Returns true if the call is to or from a group, false if not.
	 */
	boolean isGroupCall();

	/**
	 * Return the gid in play for this call.
	 */
	int getGroupId();

	/**
	 * Return the group of this call.
	 */
	GroupList.Entry getGroup();

	/**
	 * Returns true if this call can receive messages.
	 */
	boolean canRxMessages();

	/**
	 * Returns true if this is a "Listen Only" call - that is, a call where the 
	 * user will never be given the ability to floor request. 
	 */
	boolean isListenOnly();

	/**
	 * Escalates the call to Emergency status.
	 */
	void escalateToEmergency();

	int getPriority();
	
	/**
	 * Not the same value as getIndex, so the two should not be passed in place of each other.
	 */
	int getCallId();

	void setSelectedCallTx();
	
	boolean isLargeGroup();

	/**
	 * Whether this call supports originating.
	 */
	boolean canInitiate();

	boolean isValid();

	/*****************************************************************
	 ************ CALL OBSERVER INTERFACE ****************************
	 *****************************************************************/
	interface Observer {
		
		// receives updates to the call status
		void update();
		
		/**
		 * Receive an indication that the call <code>state</code> for
		 * this call instance has changed.
		 * 
		 * @param state The new state.
		 */
		void stateChange(int state);

		/**
		 * Indicate that this call session has ended.
		 * 
		 * @param normalCallTimeout		The call has ended normally or the call timed out.
		 * @param errorCode				Error code
		 */
		void ended(boolean normalCallTimeout, int errorCode);

		/**
		 * Delivers notification that the call has been dropped.
		 */
		void dropped(int reason);

		/**
		 * Delivers notification that the location data for this call has
		 * changed.
		 */
		void location(int userId, LocationInfo locationInfo);

		/**
		 * Receive notification that floor has reverted to idle.
		 */
		void floorIdle();

		/**
		 * Receive notification that floor has been granted.
		 */
		void floorGrant(int callId);

		/**
		 * Receive notification that floor has been denied.
		 */
		void floorDeny();

		/**
		 * Receive notification that floor has been revoked.
		 */
		void floorRevoke();

		/**
		 * Notification that floor has been taken by a participant.
		 * 
		 * @param participant	The talker.
		 * @param override		True if the talk was under override.
		 * @param talkerName	Name of the talker.
		 * @param radioId		Radio ID of the talker.
		 */
		void floorTaken(Participant participant, boolean override, String talkerName, String radioId);

		/**
		 * Notification that the emergency state of the call has changed.
		 */
		void emergencyCall(boolean emergencyActive);

		/**
		 * Notification of end of emergency.
		 */
		void emergencyCancel();

		/**
		 * Notification of an error on an emergency call
		 */
		void emergencyError();

		/**
		 * Receive instructions to play a series of tones.
		 * @param tones
		 */
		void playTones(int [] tones);

		/**
		 * Report on received audio.
		 */
		void voiceQualityReport(VoiceQualityRxReport report);
			
		/**
		 * Report on transmitted audio.
		 */
		void voiceQualityReport(VoiceQualityTxReport report);
	}
}
