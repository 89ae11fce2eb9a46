/*
 * Describes one call as the application sees it: queries for its state, floor state, type, title,
 * originator, participants, current talker and group, and actions such as answering, requesting or
 * releasing the floor, escalating to or cancelling an emergency, and ending it. Changes reach the
 * application through the nested Observer, whose callbacks cover call state, floor control,
 * emergency state, tone playback and voice quality.
 */
package com.milalia.eptt.core.api;

import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.core.common.VoiceQualityRxReport;
import com.milalia.eptt.core.common.VoiceQualityTxReport;

public interface Call {
    /**
     * Interface fields are implicitly public static final, so this title is one shared constant
     * reachable as Call.ADHOC_TITLE.
     */
    String ADHOC_TITLE = "Adhoc";
    /**
     * Call observer interface
     */
    interface Observer {
        void stateChange(int s);

        void update();

        void ended(boolean suppressUi, int sipCode);

        void location(int state, LocationInfo info);

        /*
         * For call's floor state.
         */
        void floorIdle();

        void floorGrant(int priority);

        void floorDeny();

        void floorRevoke();

        void floorTaken(Participant currentTalker, boolean isReplacementTalker);

        /**
         * For call's emergency state.
         */
        void emergencyCall();

        void emergencyCancel();

        void emergencyError();

        /**
         * Callback for tone playback.
         *
         * @param cadence of tones
         */
        void playTones(int[] cadence);

        /**
         * The two voiceQualityReport overloads are told apart only by parameter type, so an
         * implementer receives transmit and receive reports in separate methods.
         */
        void voiceQualityReport(VoiceQualityTxReport report);

        void voiceQualityReport(VoiceQualityRxReport report);
    }

    void registerObserver(Observer o);

    int getIndex();

    int getState();

    int getFloorState();

    void endCall(int cause);

    boolean getOverrideCall();

    boolean isReInviteCall();

    boolean isEmergencyCall();

    void answer();

    void floorRequest();

    void floorRequestWithTalker(String newTalkerName);

    void sendTalkerName(String newTalkerName);

    void floorRequestWithTones(int[] cadence);

    void floorRelease();

    void cancelEmergency();

    int getCallType();

    String getTitle();

    boolean isMobileOriginated();

    boolean isInitiatedEmergencyCall();

    boolean getVoicePrivacyEnabled();

    Participant getOriginator();

    Participant[] getParticipants();

    Participant getCurrentTalker();

    boolean getCurrentTalkerOverride();

    boolean isGroupCall();

    int getGroupId();

    GroupList.Entry getGroup();

    boolean canRxMessages();

    boolean isListenOnly();

    void escalateToEmergency();

    int getPriority();

    int getCallId();

    void setSelectedCallTx();

    boolean isLargeGroup();
}
