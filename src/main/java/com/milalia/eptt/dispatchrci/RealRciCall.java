/*
 * Adapts a core Call to the ActiveCall interface used by the RCI layer. Almost every method passes
 * straight through to the wrapped call and returns its result unchanged. answer and endCall first
 * switch off the app's endless alert through app.voice, then act on the call. The wrapper holds no
 * state of its own beyond the two final references set in the constructor.
 */
package com.milalia.eptt.dispatchrci;

import com.milalia.eptt.rci.ActiveCall;
import com.milalia.eptt.core.api.Call;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.Participant;

public class RealRciCall implements ActiveCall {
    private final DispatchRciApp app;
    private final Call call;

    /**
     * Both references are fixed for the wrapper's lifetime; app is used only to reach its voice
     * field for stopping the alert.
     */
    public RealRciCall(DispatchRciApp app, Call call) {
        this.app = app;
        this.call = call;
    }

    /**
     * Gives callers that need the core Call API direct access to the wrapped call.
     */
    public Call getCall() {
        return call;
    }

    @Override
    public int getIndex() {
        return call.getIndex();
    }

    @Override
    public int getState() {
        return call.getState();
    }

    @Override
    public int getFloorState() {
        return call.getFloorState();
    }

    @Override
    public void endCall(int releaseCause) {
        // The alert is switched off before the call is ended, so it stops even if ending the call
        // fails.
        app.voice.playEndlessAlert(false);
        call.endCall(releaseCause);
    }

    public boolean getOverrideCall() {
        return call.getOverrideCall();
    }

    @Override
    public boolean isReInviteCall() {
        return call.isReInviteCall();
    }

    @Override
    public boolean isEmergencyCall() {
        return call.isEmergencyCall();
    }

    @Override
    public void answer() {
        // The same alert shutdown runs before answering, so the alert stops as the call is
        // accepted.
        app.voice.playEndlessAlert(false);
        call.answer();
    }

    @Override
    public void floorRequest() {
        call.floorRequest();
    }

    @Override
    public void floorRequestWithTalker(String aNewLocalTalker) {
        call.floorRequestWithTalker(aNewLocalTalker);
    }

    @Override
    public void sendTalkerName(String mName) {
        call.sendTalkerName(mName);
    }

    /**
     * The tone array is handed to the wrapped call without copying.
     */
    @Override
    public void floorRequestWithTones(int[] pttTone) {
        call.floorRequestWithTones(pttTone);
    }

    @Override
    public void floorRequestWithRadioId(String radioId) {
        call.floorRequestWithRadioId(radioId);
    }

    @Override
    public void floorRelease() {
        call.floorRelease();
    }

    @Override
    public void cancelEmergency() {
        call.cancelEmergency();
    }

    @Override
    public int getCallType() {
        return call.getCallType();
    }

    @Override
    public String getTitle() {
        return call.getTitle();
    }

    @Override
    public boolean isMobileOriginated() {
        return call.isMobileOriginated();
    }

    @Override
    public boolean isInitiatedEmergencyCall() {
        return call.isInitiatedEmergencyCall();
    }

    public boolean getVoicePrivacyEnabled() {
        return call.getVoicePrivacyEnabled();
    }

    @Override
    public Participant getOriginator() {
        return call.getOriginator();
    }

    @Override
    public Participant[] getParticipants() {
        return call.getParticipants();
    }

    @Override
    public Participant getCurrentTalker() {
        return call.getCurrentTalker();
    }

    @Override
    public String getCurrentTalkerName() {
        return call.getCurrentTalkerName();
    }

    @Override
    public String getCurrentTalkerRadioId() {
        return call.getCurrentTalkerRadioId();
    }

    @Override
    public boolean isGroupCall() {
        return call.isGroupCall();
    }

    @Override
    public int getGroupId() {
        return call.getGroupId();
    }

    @Override
    public GroupList.Entry getGroup() {
        return call.getGroup();
    }

    @Override
    public boolean canRxMessages() {
        return call.canRxMessages();
    }

    @Override
    public boolean isListenOnly() {
        return call.isListenOnly();
    }

    @Override
    public void escalateToEmergency() {
        call.escalateToEmergency();
    }

    public int getPriority() {
        return call.getPriority();
    }

    @Override
    public int getCallId() {
        return call.getCallId();
    }

    @Override
    public boolean isLargeGroup() {
        return call.isLargeGroup();
    }

    @Override
    public void setSelectedCallTx() {
        call.setSelectedCallTx();
    }
}
