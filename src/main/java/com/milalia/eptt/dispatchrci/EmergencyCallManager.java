package com.milalia.eptt.dispatchrci;

import com.milalia.eptt.core.api.Call;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.dispatchcommon.RealVoice;
import com.milalia.eptt.jcommon.EmergencyVoice;

/**
 * A manager to handle application level activities related to an emergency call session.
 *
 * External clients access this manager to initiate and terminate emergency calls.
 *
 * Internal clients can use this manager to initiate and terminate emergency calls as well as query the status of on-going emergency calls from the app.
 */
public class EmergencyCallManager {

    private static final int INVALID_CALL_INDEX = -1;

    private static final int EMERGENCY_CALL_INDEX = 0;

    // Delegate observer to listen to Emergency call events and act on those calls.
    public interface Observer {

        void emergencyRecordComplete();

        void emergencyBurstComplete();
    }

    // Emergency call related data
    private EmergencyVoice emergencyVoice = null;

    private EmergencyVoiceListener emergencyVoiceListener = new EmergencyVoiceListener();

    private EmergencyVoiceRecordTimer emergencyVoiceRecordTimer = new EmergencyVoiceRecordTimer();

    private int callIndex = INVALID_CALL_INDEX;

    private boolean activateEmergencyCallPending;

    // Observer
    private Observer observer;

    private DispatchRciApp app;

    public EmergencyCallManager(DispatchRciApp app, Observer observer) {
        this.app = app;
        this.observer = observer;
    }

    /**
     * Called from an external client to start the emergency call session.
     *
     * @return always true.
     */
    public boolean startEmergencyCall() {
        Debug.debug0(8, "ECM: startEmergencyCall: true");
        emergencyVoiceListener.reset();

        // Start recording the audio for the emergency call. We do not wait for the call session to be established before starting the recording.
        setEmergencyCallActive(true);
        return true;
    }

    /**
     * Called from an external or an internal client to cancel an on-going emergency call session.
     */
    public void cancelEmergencyCall() {
        Debug.debug0(8, "ECM: cancelEmergencyCall: true");
        setEmergencyCallActive(false);
    }

    /**
     * Called from an internal client to set the active state of an emergency call.
     *
     * Use this interface internally to activate a pending emergency call as well as to end an existing emergency call.
     *
     * @param active true to mark an emergency call as 'in progress' and false to mark the call as complete.
     */
    public void setEmergencyCallActive(boolean active) {
        RealVoice voice = app.voice;
        Debug.debug3(8, "ECM: setEmergencyCallActive: ", active, ", ", callIndex);
        if (active && emergencyVoice == null) {
            activateEmergencyCallPending = true;
            // End all active calls; activate the pending emergency call now unless a call at the emergency index was ended.
            if (!endActiveCalls()) {
                activateAPendingEmergencyCall();
            }
        } else if (!active && emergencyVoice != null) {
            emergencyVoiceListener.reset();
            // it is a session already up, so stop emergency recording immediately
            voice.stopVoiceRecordEmergency(callIndex);
            // use the Call object to release the floor
            Call call;
            if ((call = app.main.getCallManager().getCall(callIndex)) != null) {
                call.floorRelease();
            }
            emergencyVoice.quit();
            voice.setEmergencyVoice(null, callIndex);
            emergencyVoice = null;
            activateEmergencyCallPending = false;
            // Invoke observer to notify burst completion for any registered listeners.
            observer.emergencyBurstComplete();
        } else if (!active) {
            activateEmergencyCallPending = false;
        }
    }

    /**
     * Called from an external or an internal client to activate a pending emergency call.
     */
    public void activateAPendingEmergencyCall() {
        if (activateEmergencyCallPending) {
            RealVoice voice = app.voice;
            Debug.debug1(8, "ECM: activateAPendingEmergencyCall: ", callIndex);
            setCallIndex(EMERGENCY_CALL_INDEX);
            emergencyVoice = new EmergencyVoice(voice, app.util);
            emergencyVoice.registerListener(emergencyVoiceListener);
            voice.setEmergencyVoice(emergencyVoice, EMERGENCY_CALL_INDEX);
            voice.startVoiceRecordEmergency(EMERGENCY_CALL_INDEX);
            emergencyVoiceRecordTimer.start();
            activateEmergencyCallPending = false;
        }
    }

    public boolean isEmergencyCallActive() {
        Debug.debug0(8, "ECM: isEmergencyCallActive: " + emergencyVoice);
        if (emergencyVoice != null) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isEmergencyCallDeliveryComplete() {
        Debug.debug0(8, "ECM: isEmergencyCallDeliveryComplete: " + emergencyVoice + "," + emergencyVoiceListener.isDeliveryComplete());
        if (emergencyVoice == null || emergencyVoiceListener.isDeliveryComplete()) {
            return true;
        } else {
            return false;
        }
    }

    public void setCallIndex(int callIndex) {
        Debug.debug3(8, "ECM: setCallIndex: ", emergencyVoice, ", ", callIndex);
        this.callIndex = callIndex;
    }

    public int getCallIndex() {
        return callIndex;
    }

    public EmergencyVoice getEmergencyVoice() {
        return emergencyVoice;
    }

    /**
     * Ends all active calls.
     *
     * @return true if a call at the emergency call index was ended.
     */
    private boolean endActiveCalls() {
        boolean res = false;
        Debug.debug0(8, "ECM: endActiveCalls");
        for (int i = 0; i < 8; i++) {
            Call call;
            if ((call = app.main.getCallManager().getCall(i)) != null) {
                Debug.debug1(8, "ECM: endActiveCall index: ", i);
                call.endCall(17);
                if (i == EMERGENCY_CALL_INDEX) {
                    res = true; // a call at the emergency call index was ended
                }
            }
        }
        return res;
    }

    /**
     * Emergency Voice Record Listener implementation.
     */
    final class EmergencyVoiceListener implements EmergencyVoice.Listener {

        private boolean deliveryCompleted = false;

        private EmergencyVoiceListener() {}

        @Override
        public final void voiceRecordError(int error) {
            Debug.debug0(8, "ECM: voiceRecordError: " + error);
        }

        @Override
        public final void voiceRecordComplete() {
            Debug.debug0(8, "ECM: voiceRecordComplete");
            deliveryCompleted = false;
            observer.emergencyRecordComplete();
        }

        @Override
        public final void voiceDeliveryComplete() {

            Debug.debug0(8, "ECM: Emergency voice delivery complete. Release floor");
            deliveryCompleted = true;
            //send floor release early to indicate end of Tx
            Call call;
            if ((call = app.main.getCallManager().getCall(callIndex)) != null) {
                call.floorRelease();
            }

            if (emergencyVoice != null) {
                emergencyVoice.quit();
                app.voice.setEmergencyVoice(null, callIndex);
                emergencyVoice = null;
            }
            observer.emergencyBurstComplete();
        }

        /**
         * Clears the delivery completed flag.
         */
        public final void reset() { deliveryCompleted = false; }

        /**
         * @return true once the emergency voice delivery has completed.
         */
        public final boolean isDeliveryComplete() { return deliveryCompleted; }
    }

    /**
     * Emergency Voice Record timer.
     */
    final class EmergencyVoiceRecordTimer extends Util.Timer {

        private static final int EMERGENCY_BURST_TIMEOUT = 30000;

        private EmergencyVoiceRecordTimer() {}

        public final void start() {
            app.util.scheduleTimer(this, EMERGENCY_BURST_TIMEOUT);
        }

        @Override
        public final void expired() {
            Debug.debug0(8, "ECM: emergency record timer expired: " + callIndex);
            if (emergencyVoice != null) {
                app.voice.stopVoiceRecordEmergency(callIndex);
            }
        }
    }
}
