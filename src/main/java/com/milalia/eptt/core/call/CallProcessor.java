package com.milalia.eptt.core.call;

import com.milalia.eptt.core.common.CallDropReason;
import com.milalia.eptt.core.common.CallTimers;
import com.milalia.eptt.core.common.EmergencyState;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.common.SignalStrengthReport;
import com.milalia.eptt.core.common.VoiceQualityRxReport;
import com.milalia.eptt.core.common.VoiceQualityTxReport;
import com.milalia.eptt.core.dataplane.DataPlane;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Location;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.core.signaling.CallContext;
import com.milalia.eptt.core.signaling.ConnectionParams;

import java.util.Vector;

/**
 * Call control for one call slot: the call set-up started by signalling (trying, invite), then
 * the call and floor messages carried on the data plane (ok, ack, ringing, floor request, grant,
 * release, idle, taken, bye, cancel), with their resend and supervision timers.
 */
public final class CallProcessor {
    /**
     * In milliseconds. The call timers come from the call, or CallTimers' defaults.
     */
    private static final int RINGING_RESEND_TIMEOUT = 1000;
    private static final int EMERGENCY_STATE_RESEND_TIMEOUT = 500;
    private static final long VOICE_ACTIVITY_KICK_MIN_KICK_INTERVAL = 2000L;

    // floor states, as reported by floorState()
    private static final int FLOOR_IDLE = 0;
    private static final int FLOOR_REQUEST = 1;
    private static final int FLOOR_GRANTED = 2;
    private static final int FLOOR_TAKEN = 3;
    private static final int FLOOR_RELEASE = 4;
    private static final int FLOOR_REQUEST_OVERRIDE = 5;

    public enum CallProcState { STOPPED, IDLE, TRYING, RINGING, CONNECTED, BYE, CANCEL, OFFLINE, MT_SETUP }

    public interface CallProcListener {
        enum CallProcError { ERROR, FATAL, NETWORK_DOWN, ADDRESS_RESOLUTION_FAILED, EPTT_NOT_RESOLVED,
            LP_RESTARTING_ON_ERROR, EMERGENCY_NOT_SUPPORTED, SUPERVISION_FAILURE }

        void onStateChanged(CallProcState newState);
        void onError(CallProcError err, String reason);
        void onInvite(boolean isPending, int callflow, int pILoc, int listVersion, int[] participants,
                int[] participantsInternal, byte[] sharedSecret);
        void onGroupInvite(boolean emergencyCall, boolean reinvite, int pILoc, int gid);
        void onCallEnd(int reason, int detail);
        void onNotify(int version, int[] participants);
        void onFloorIdle();
        void onFloorGrant(int voiceParticipant);
        void onFloorDeny();
        void onFloorTaken(int participant, boolean broadcastGroupCall, int voiceParticipant);
        void onFloorTakenNamed(int listVersion, int participant, String name, boolean broadcastGroupCall,
                int voiceParticipant);
        void onFloorTakenV13(int listVersion, int userId, String username, boolean broadcastGroupCall,
                int voiceParticipant, String radioId);
        void onTalkerNameUpdate(String talker);
        void onFloorRevoke();
        void onLocation(int senderIndex, LocationInfo locationInfo);
        void onLocationV13(int userId, LocationInfo locationInfo);
        void onSecureState(boolean secureState);
        void onEmergencyState(EmergencyState emergencyState, int listVersion, int[] participantIndices);
        void onEmergencyStateV13(EmergencyState emergencyState, int listVersion, int[] uids);
        boolean onMediaSetup(ConnectionParams params, int currentChannelSeqNum, String username);
        void onSeqNumUpdate(int clearTextSeqNum);
        void onPlayTones(int[] tones);
        void onTxQuality(boolean nidChanged, VoiceQualityTxReport rpt, Vector reports);
        void onRxQuality(boolean nidChanged, VoiceQualityRxReport rpt, Vector reports);
        void onPrivateCallDropped(int dropReason, int callAnswerType, int txChannel);
        void onGroupCallDropped(int dropReason, int txChannel, int gid);
    }

    private final int index;
    private final Util util;
    private final Network network;
    private final CallContext callContext;
    private DataPlane dataPlane;
    private CallProcListener listener = null;
    private Location location = null;
    private final PlaneEvents planeEvents = new PlaneEvents();

    private CallProcState state = CallProcState.STOPPED;
    private int floorState = FLOOR_IDLE;
    private boolean floorReleasePending = false;
    private boolean overridePossible = false;
    private int floorTakenIndex = -1;
    private EmergencyState emergencyState = EmergencyState.NO_EMERGENCY;

    /**
     * dpId is the 16-bit data plane id of the call (0xffff when there is none); callId is the
     * 32-bit call id.
     */
    private int dpId = 0xffff;
    private int callId = 0;
    private int inviteSeq = 0;
    private int answerType = 0;
    private int originator = 0;
    private int groupId = -1;
    private boolean groupCall = false;

    private final CallTimers defaultTimers = new CallTimers();
    private CallTimers callTimers;

    private int ringingSeqSend = 0;
    private int okSeqRecv = -1;
    private int cancelSeqSend = 0;
    private int byeSeqSend = 0;
    private int notifySeqRecv = -1;
    private int floorRequestSeqSend = 0;
    private int floorReleaseSeqSend = 0;
    private int floorTakenPingSeqSend = 0;
    private int emergencyStateSeqSend = 0;
    private int talkerNameSeqSend = 0;

    private Packet resendPacket = null;
    private int resendCount = 0;
    private long lastVoiceActivityKick = 0;

    private VoiceQualityTxReport txReport = new VoiceQualityTxReport();
    private VoiceQualityRxReport rxReport = new VoiceQualityRxReport();
    private long floorRequestStartTime = 0;
    private long rxLastTimestamp = 0;
    private int rxDelayCount = 0;
    private long rxDelaySum = 0;
    private int rxMaxDelay = 0;

    private final ResendTimer resendTimer;
    private final SupervisionTimer supervisionTimer;
    private final FloorTakenPingTimer floorTakenPingTimer;
    private final FloorMsgResendTimer floorMsgResendTimer;
    private final RingingResendTimer ringingResendTimer;
    private final EmergencyStateResendTimer emergencyStateResendTimer;

    CallProcessor(int index, Util util, Network network, CallContext callContext, DataPlane dataPlane) {
        this.index = index;
        resendTimer = new ResendTimer();
        supervisionTimer = new SupervisionTimer();
        floorTakenPingTimer = new FloorTakenPingTimer();
        floorMsgResendTimer = new FloorMsgResendTimer();
        ringingResendTimer = new RingingResendTimer();
        emergencyStateResendTimer = new EmergencyStateResendTimer();
        this.util = util;
        this.network = network;
        this.callContext = callContext;
        callTimers = defaultTimers;
        setDataPlane(dataPlane);
    }

    final void setListener(CallProcListener listener) {
        this.listener = listener;
    }

    final void setDataPlane(DataPlane dataPlane) {
        this.dataPlane = dataPlane;
        dataPlane.setCallbacks(planeEvents);
    }

    final void setLocation(Location location) {
        this.location = location;
    }

    final CallProcState getState() {
        return state;
    }

    final int floorState() {
        return floorState;
    }

    final int getFlags() {
        return dpId;
    }

    final int getCallId() {
        return callId;
    }

    /**
     * A call is being set up, connected or ending.
     */
    final boolean isBusy() {
        return state != CallProcState.STOPPED && state != CallProcState.IDLE && state != CallProcState.OFFLINE;
    }

    /**
     * Starts a stopped slot: it goes OFFLINE until the session is up. Any other state gives false.
     */
    final boolean isActive() {
        if (state != CallProcState.STOPPED) {
            return false;
        }
        setState(CallProcState.OFFLINE, 0, 0);
        return true;
    }

    private boolean inCall() {
        return state == CallProcState.TRYING || state == CallProcState.RINGING
                || state == CallProcState.CONNECTED || state == CallProcState.MT_SETUP;
    }

    // online / offline and lower layer

    final void pause() {
        if (state == CallProcState.OFFLINE) {
            setState(CallProcState.IDLE, 0, 0);
        } else if (inCall()) {
            dataPlane.onOnline();
        }
    }

    final void resume() {
        if (inCall()) {
            dataPlane.onLowerLayerDown();
        } else if (state != CallProcState.STOPPED) {
            setState(CallProcState.OFFLINE, 12, CallDropReason.NETWORK_OFFLINE);
        }
    }

    final void enable() {
        dataPlane.onLowerLayerUp();
    }

    final void disable() {
        dataPlane.onLowerLayerDown();
    }

    final void refresh() {
        if (inCall()) {
            dataPlane.onLowerLayerUp();
        }
    }

    /**
     * Stops the slot; a running call ends. isActive starts it again.
     */
    final void halt() {
        if (state != CallProcState.STOPPED) {
            setState(CallProcState.STOPPED, 0, 0);
        }
    }

    /**
     * Drops the call ids and the floor without telling the listener.
     */
    final void clearState() {
        // A bye or cancel still waiting for its ack is given up, so the slot can take a new call.
        if (state == CallProcState.BYE || state == CallProcState.CANCEL) {
            state = CallProcState.IDLE;
            dataPlane.teardown();
        }
        stopTimers();
        dpId = 0xffff;
        callId = 0;
        groupId = -1;
        groupCall = false;
        floorState = FLOOR_IDLE;
        floorTakenIndex = -1;
        floorReleasePending = false;
        emergencyState = EmergencyState.NO_EMERGENCY;
        callTimers = defaultTimers;
        freeResendPacket();
    }

    final void reset() {
        okSeqRecv = -1;
        notifySeqRecv = -1;
    }

    /**
     * Forgets what the last call left behind that a new call must not inherit.
     */
    final void reinitialize() {
        overridePossible = false;
        floorRequestSeqSend = 0;
        floorReleaseSeqSend = 0;
    }

    // call set-up

    /**
     * Incoming private or adhoc invite. Answer type 1 (alert) rings until answer(); any other
     * type is answered with an OK at once.
     */
    final void setupCall(int seq, int dpId, int callId, boolean reinvite, int answerType,
            ConnectionParams params, String username, CallTimers timers, int initialSeqNum,
            int originator, int listVersion, int callType, int[] uids, int[] otherUids, byte[] sharedSecret) {
        if (state != CallProcState.IDLE) {
            if (inCall() && dpId == this.dpId) {
                Debug.debug2(8, "CP[", index, "]: repeated invite");
                listener.onSeqNumUpdate(initialSeqNum);
                if (state == CallProcState.RINGING) {
                    dataPlane.sendRinging(ringingSeqSend++);
                } else {
                    dataPlane.createOkPacket(seq);
                }
            } else {
                Debug.debug3(2, "CP[", index, "]: invite dropped in state ", state);
            }
            return;
        }
        startCall(dpId, callId, timers);
        this.answerType = answerType;
        this.originator = originator;
        inviteSeq = seq;
        if (!startMedia(params, initialSeqNum, username)) {
            listener.onPrivateCallDropped(CallDropReason.MT_SETUP_FAILURE, answerType, originator);
            setState(CallProcState.IDLE, 0, 0);
            return;
        }
        if (answerType == 1) {
            ringingSeqSend = 0;
            dataPlane.sendRinging(ringingSeqSend++);
            util.scheduleTimer(ringingResendTimer, RINGING_RESEND_TIMEOUT);
            setState(CallProcState.RINGING, 0, 0);
        } else if (!sendOk(seq)) {
            return;
        }
        listener.onInvite(reinvite, answerType, originator, listVersion, uids, otherUids, sharedSecret);
    }

    /**
     * Incoming group invite, always answered with an OK at once.
     */
    final void setupGroupCall(int seq, int dpId, int callId, boolean override, boolean emergency,
            boolean broadcast, ConnectionParams params, String username, CallTimers timers,
            int initialSeqNum, int originator, int gid) {
        if (state != CallProcState.IDLE) {
            if (inCall() && dpId == this.dpId) {
                Debug.debug2(8, "CP[", index, "]: repeated group invite");
                listener.onSeqNumUpdate(initialSeqNum);
                dataPlane.createOkPacket(seq);
            } else {
                Debug.debug3(2, "CP[", index, "]: group invite dropped in state ", state);
            }
            return;
        }
        startCall(dpId, callId, timers);
        this.originator = originator;
        groupCall = true;
        groupId = gid;
        inviteSeq = seq;
        if (!startMedia(params, initialSeqNum, username)) {
            listener.onGroupCallDropped(CallDropReason.MT_SETUP_FAILURE, originator, gid);
            setState(CallProcState.IDLE, 0, 0);
            return;
        }
        if (sendOk(seq)) {
            listener.onGroupInvite(override, emergency, originator, gid);
        }
    }

    /**
     * Trying for an invite this side sent: the data plane starts and acks it.
     */
    final void setupInvite(int seq, int dpId, int callId, ConnectionParams params, String username,
            CallTimers timers, int initialSeqNum, boolean emergency) {
        if (state != CallProcState.IDLE) {
            if (inCall() && dpId == this.dpId) {
                dataPlane.sendTryingAck2(seq);
                listener.onSeqNumUpdate(initialSeqNum);
            } else {
                Debug.debug3(2, "CP[", index, "]: trying dropped in state ", state);
            }
            return;
        }
        startCall(dpId, callId, timers);
        if (!startMedia(params, initialSeqNum, username)) {
            setState(CallProcState.IDLE, 0, 0);
            listener.onError(CallProcListener.CallProcError.ERROR, "could not start data plane");
            return;
        }
        dataPlane.sendTryingAck2(seq);
        setState(CallProcState.TRYING, 0, 0);
        if (emergency) {
            listener.onEmergencyState(EmergencyState.EMERGENCY, 0, null);
        }
    }

    private void startCall(int dpId, int callId, CallTimers timers) {
        this.dpId = dpId;
        this.callId = callId;
        callTimers = (timers != null) ? timers : defaultTimers;
        callTimers.sanityCheck();
        groupCall = false;
        groupId = -1;
        floorState = FLOOR_IDLE;
        floorTakenIndex = -1;
        okSeqRecv = -1;
        notifySeqRecv = -1;
    }

    private boolean startMedia(ConnectionParams params, int initialSeqNum, String username) {
        if (params == null || !listener.onMediaSetup(params, initialSeqNum, username)) {
            Debug.debug2(1, "CP[", index, "]: could not start data plane");
            return false;
        }
        listener.onSecureState(dataPlane.isEncrypted());
        return true;
    }

    /**
     * Sends the OK and keeps it for resending until the Ack; the call waits in MT_SETUP.
     */
    private boolean sendOk(int seq) {
        freeResendPacket();
        resendPacket = dataPlane.createOkPacket(seq);
        if (resendPacket == null) {
            setState(CallProcState.IDLE, 0, 0);
            listener.onError(CallProcListener.CallProcError.FATAL, "null packet");
            return false;
        }
        setState(CallProcState.MT_SETUP, 0, 0);
        startResend();
        return true;
    }

    final boolean answer() {
        if (state != CallProcState.RINGING) {
            return false;
        }
        util.cancelTimer(ringingResendTimer);
        return sendOk(inviteSeq);
    }

    // call end

    final void endCall(int reason) {
        Debug.debug5(8, "CP[", index, "]: endCall in state ", state, ", reason ", reason);
        if (state == CallProcState.TRYING || state == CallProcState.RINGING || state == CallProcState.MT_SETUP) {
            freeResendPacket();
            resendPacket = dataPlane.createCancelPacket(cancelSeqSend, reason);
            setState(CallProcState.CANCEL, reason, 0);
        } else if (state == CallProcState.CONNECTED) {
            freeResendPacket();
            resendPacket = dataPlane.createByePacket(byeSeqSend, reason);
            setState(CallProcState.BYE, reason, 0);
        }
    }

    /**
     * Ends the call at once: the bye or cancel is sent once, without waiting for its ack.
     */
    final void forceEnd() {
        if (inCall()) {
            endCall(2);
        }
        if (state == CallProcState.BYE || state == CallProcState.CANCEL) {
            setState(CallProcState.IDLE, 2, 0);
        }
    }

    // floor

    final boolean requestFloor(String talkerName, int[] tones) {
        if (!(state == CallProcState.CONNECTED || state == CallProcState.TRYING)) {
            Debug.debug3(8, "CP[", index, "]: floor request in state ", state);
            return false;
        }
        if (floorState == FLOOR_RELEASE) {
            listener.onFloorDeny();
            return true;
        }
        if (floorState == FLOOR_REQUEST || floorState == FLOOR_REQUEST_OVERRIDE || floorState == FLOOR_GRANTED) {
            return true;
        }
        if (floorState == FLOOR_TAKEN && !overridePossible) {
            return false;
        }
        floorRequestStartTime = util.getTimeMs();
        txReport = new VoiceQualityTxReport();
        dataPlane.sendTalkerInfo(floorRequestSeqSend, talkerName, tones);
        setFloorState(floorState == FLOOR_IDLE ? FLOOR_REQUEST : FLOOR_REQUEST_OVERRIDE, floorTakenIndex);
        floorMsgResendTimer.start(talkerName, tones);
        return true;
    }

    final boolean requestFloorByRadio(String radioId) {
        return requestFloor(radioId, null);
    }

    /**
     * The release goes out once the data plane has sent the last voice, or at once when nothing
     * is being sent.
     */
    final void releaseFloor() {
        if (!(floorState == FLOOR_REQUEST || floorState == FLOOR_REQUEST_OVERRIDE || floorState == FLOOR_GRANTED)) {
            return;
        }
        floorReleasePending = true;
        if (floorState == FLOOR_GRANTED && dataPlane.getState() == 0) {
            sendPendingRelease();
        }
    }

    private void sendPendingRelease() {
        floorReleasePending = false;
        fillTxReport();
        dataPlane.sendTxReport(floorReleaseSeqSend, txReport);
        setFloorState(FLOOR_RELEASE, floorTakenIndex);
        floorMsgResendTimer.start(null, null);
        listener.onTxQuality(true, txReport, signalReports());
    }

    final boolean sendTalkerName(String name) {
        if (!inCall() || name == null) {
            return false;
        }
        dataPlane.sendTalkerName(talkerNameSeqSend, name);
        talkerNameSeqSend = (talkerNameSeqSend + 1) % 256;
        return true;
    }

    final void setEmergency(EmergencyState newState) {
        emergencyState = newState;
        if (inCall()) {
            dataPlane.sendEmergencyState(emergencyStateSeqSend, emergencyState);
            emergencyStateResendTimer.resendCount = 0;
            util.scheduleTimer(emergencyStateResendTimer, EMERGENCY_STATE_RESEND_TIMEOUT);
        }
    }

    // state changes

    private void setState(CallProcState newState, int reason, int detail) {
        CallProcState old = state;
        Debug.debug7(4, "CP[", index, "]: State Change: ", old, "->", newState, ", Reason=", reason);
        util.cancelTimer(resendTimer);
        if (old == CallProcState.RINGING) {
            util.cancelTimer(ringingResendTimer);
        }
        state = newState;
        boolean ending = newState == CallProcState.IDLE || newState == CallProcState.OFFLINE
                || newState == CallProcState.STOPPED;
        if (ending || newState == CallProcState.BYE || newState == CallProcState.CANCEL) {
            supervisionTimer.stop();
            util.cancelTimer(floorTakenPingTimer);
            util.cancelTimer(floorMsgResendTimer);
        }
        if (newState == CallProcState.BYE || newState == CallProcState.CANCEL) {
            startResend();
        } else if (newState == CallProcState.TRYING || newState == CallProcState.RINGING
                || newState == CallProcState.MT_SETUP || newState == CallProcState.CONNECTED) {
            supervisionTimer.start();
        }
        if (ending) {
            stopTimers();
            freeResendPacket();
            if (dataPlane.isRunning()) {
                dataPlane.teardown();
            }
            dpId = 0xffff;
            floorState = FLOOR_IDLE;
            floorTakenIndex = -1;
            floorReleasePending = false;
            emergencyState = EmergencyState.NO_EMERGENCY;
        }
        if (listener == null) {
            return;
        }
        // The call end is reported when a set-up or connected call goes, before the new state.
        boolean wasInCall = old == CallProcState.TRYING || old == CallProcState.RINGING
                || old == CallProcState.MT_SETUP || old == CallProcState.CONNECTED;
        if (wasInCall && (ending || newState == CallProcState.BYE || newState == CallProcState.CANCEL)) {
            listener.onCallEnd(reason, detail);
        }
        listener.onStateChanged(newState);
    }

    private void stopTimers() {
        util.cancelTimer(resendTimer);
        supervisionTimer.stop();
        util.cancelTimer(floorTakenPingTimer);
        util.cancelTimer(floorMsgResendTimer);
        util.cancelTimer(ringingResendTimer);
        util.cancelTimer(emergencyStateResendTimer);
    }

    private void freeResendPacket() {
        resendPacket = null;
    }

    private void startResend() {
        resendCount = 0;
        util.scheduleTimer(resendTimer, callTimers.resendTimer);
    }

    /**
     * An ack of our OK, or any floor message, shows that the server has the OK.
     */
    private void connectIfSetup() {
        if (state == CallProcState.MT_SETUP) {
            freeResendPacket();
            setState(CallProcState.CONNECTED, 0, 0);
        }
    }

    private boolean floorAllowed() {
        connectIfSetup();
        supervisionTimer.kick();
        return state == CallProcState.CONNECTED || state == CallProcState.TRYING;
    }

    private void setFloorState(int newFloorState, int participantIndex) {
        floorTakenIndex = participantIndex;
        if (floorState != FLOOR_TAKEN) {
            rxReport = new VoiceQualityRxReport();
            rxLastTimestamp = 0;
            rxDelayCount = 0;
            rxDelaySum = 0;
            rxMaxDelay = 0;
        }
        floorState = newFloorState;
    }

    private LocationInfo currentLocation() {
        return location != null ? location.getCurrentLocation(false) : null;
    }

    private Vector signalReports() {
        Vector reports = new Vector(1);
        SignalStrengthReport r = network.getSignalStrength();
        if (r != null) {
            reports.add(r);
        }
        return reports;
    }

    private void fillTxReport() {
        txReport.networkType = network.getNetworkType();
        SignalStrengthReport r = network.getSignalStrength();
        txReport.signalStrength = r != null ? r.signalStrength : 0;
    }

    private void fillRxReport() {
        rxReport.networkType = network.getNetworkType();
        SignalStrengthReport r = network.getSignalStrength();
        rxReport.signalStrength = r != null ? r.signalStrength : 0;
        if (rxDelayCount > 0) {
            rxReport.valid = 1;
            rxReport.avgDelay = (int) (rxDelaySum / rxDelayCount);
            rxReport.maxDelay = rxMaxDelay;
        }
    }

    private void floorTaken(int participantIndex, boolean override) {
        util.cancelTimer(floorMsgResendTimer);
        overridePossible = override;
        if (floorState == FLOOR_GRANTED) {
            listener.onFloorRevoke();
        }
        if (floorState == FLOOR_REQUEST && override) {
            setFloorState(FLOOR_TAKEN, participantIndex);
            setFloorState(FLOOR_REQUEST_OVERRIDE, participantIndex);
        } else if (floorState != FLOOR_REQUEST_OVERRIDE) {
            setFloorState(FLOOR_TAKEN, participantIndex);
        }
        util.scheduleTimer(floorTakenPingTimer, callTimers.floorTakenPingTimer);
    }

    /**
     * Data plane events, handled in the state they arrive in.
     */
    private final class PlaneEvents implements DataPlane.Callbacks {
        @Override
        public void onStatus(int reason) {
            // 2: keys or packets could not be handled, the call cannot go on.
            if (reason == 2) {
                endCall(13);
            }
        }

        @Override
        public void onSendingDone(boolean error) {
            if (floorReleasePending) {
                sendPendingRelease();
            }
        }

        @Override
        public void onPacketRx() {
            rxReport.packetCount++;
            long ts = util.getTimeMs();
            if (rxLastTimestamp > 0) {
                long delta = ts - rxLastTimestamp;
                rxDelayCount++;
                rxDelaySum += delta;
                if (delta > rxMaxDelay) {
                    rxMaxDelay = (int) delta;
                }
            }
            rxLastTimestamp = ts;
            voiceActivity();
        }

        private void voiceActivity() {
            long now = util.getTimeMs();
            if (now - lastVoiceActivityKick > VOICE_ACTIVITY_KICK_MIN_KICK_INTERVAL) {
                lastVoiceActivityKick = now;
                supervisionTimer.kick();
            }
        }

        @Override
        public void onFloorTaken(int seq, int participantIndex, int gss, boolean override) {
            if (!floorAllowed()) {
                return;
            }
            dataPlane.sendFloorTakenAck(seq);
            if ((floorState == FLOOR_TAKEN || floorState == FLOOR_REQUEST_OVERRIDE) && participantIndex == floorTakenIndex) {
                return;
            }
            floorTaken(participantIndex, override);
            listener.onFloorTaken(participantIndex, override, gss);
        }

        @Override
        public void onFloorTakenName(int seq, int listVersion, int participantIndex, String name, int gss,
                boolean override) {
            if (!floorAllowed()) {
                return;
            }
            dataPlane.sendFloorTakenAck(seq);
            if ((floorState == FLOOR_TAKEN || floorState == FLOOR_REQUEST_OVERRIDE) && participantIndex == floorTakenIndex) {
                return;
            }
            floorTaken(participantIndex, override);
            listener.onFloorTakenNamed(listVersion, participantIndex, name, override, gss);
        }

        @Override
        public void onFloorTakenV13(int seq, int listVersion, int uid, String name, int gss,
                boolean override, String radioId) {
            if (!floorAllowed()) {
                return;
            }
            dataPlane.sendFloorTakenAck(seq);
            if ((floorState == FLOOR_TAKEN || floorState == FLOOR_REQUEST_OVERRIDE) && uid == floorTakenIndex) {
                return;
            }
            floorTaken(uid, override);
            listener.onFloorTakenV13(listVersion, uid, name, override, gss, radioId);
        }

        @Override
        public void onFloorDeny(int seq) {
            if (!floorAllowed()) {
                return;
            }
            util.cancelTimer(floorMsgResendTimer);
            dataPlane.sendFloorDenyAck(seq);
            if (floorState == FLOOR_REQUEST || floorState == FLOOR_REQUEST_OVERRIDE) {
                // while someone is talking the floor goes back to taken
                setFloorState(dataPlane.getState() == 5 ? FLOOR_TAKEN : FLOOR_IDLE, -1);
                floorReleasePending = false;
                listener.onFloorDeny();
            }
        }

        @Override
        public void onNotify(int seq, int version, int[] digits) {
            connectIfSetup();
            supervisionTimer.kick();
            dataPlane.sendNotifyAck2(seq);
            if (seq == notifySeqRecv) {
                return;
            }
            notifySeqRecv = seq;
            listener.onNotify(version, digits);
        }

        @Override
        public void onRinging(int seq) {
            supervisionTimer.kick();
            dataPlane.sendRingingAck(seq);
            if (state == CallProcState.TRYING) {
                setState(CallProcState.RINGING, 0, 0);
            }
        }

        @Override
        public void onRingingAck(int seq) {
            supervisionTimer.kick();
        }

        @Override
        public void onOk(int seq) {
            if (!(inCall())) {
                return;
            }
            dataPlane.sendAck2(seq);
            if (seq == okSeqRecv) {
                return;
            }
            okSeqRecv = seq;
            if (state == CallProcState.TRYING || state == CallProcState.RINGING) {
                setState(CallProcState.CONNECTED, 0, 0);
            }
        }

        @Override
        public void onAck(int seq) {
            if (state == CallProcState.MT_SETUP) {
                connectIfSetup();
            } else {
                supervisionTimer.kick();
            }
        }

        @Override
        public void onCancel(int seq, int reason) {
            dataPlane.sendCancelAck(seq);
            if (inCall() || state == CallProcState.CANCEL || state == CallProcState.BYE) {
                setState(CallProcState.IDLE, reason, 0);
            }
        }

        @Override
        public void onCancelAck(int seq) {
            if (state == CallProcState.CANCEL) {
                cancelSeqSend = (cancelSeqSend + 1) % 256;
                setState(CallProcState.IDLE, 0, 0);
            }
        }

        @Override
        public void onBye(int seq, boolean failurePeerUnreachable, int reason) {
            dataPlane.sendByeAck(seq);
            if (inCall() || state == CallProcState.BYE || state == CallProcState.CANCEL) {
                setState(CallProcState.IDLE, reason, CallDropReason.REMOTE);
            }
        }

        @Override
        public void onByeAck(int seq) {
            if (state == CallProcState.BYE) {
                byeSeqSend = (byeSeqSend + 1) % 256;
                setState(CallProcState.IDLE, 0, 0);
            }
        }

        @Override
        public void onFloorGrant(int seq, int gss) {
            if (!floorAllowed() || floorState == FLOOR_RELEASE) {
                return;
            }
            util.cancelTimer(floorMsgResendTimer);
            if (floorState != FLOOR_GRANTED) {
                txReport.floorRequestDuration = (int) (util.getTimeMs() - floorRequestStartTime);
            }
            fillTxReport();
            dataPlane.sendFloorGrantAck(seq, currentLocation(), txReport);
            if (floorState == FLOOR_GRANTED) {
                return;
            }
            if (floorState == FLOOR_REQUEST || floorState == FLOOR_REQUEST_OVERRIDE) {
                floorRequestSeqSend = (floorRequestSeqSend + 1) % 256;
            }
            if (floorReleasePending || floorState == FLOOR_IDLE) {
                // released before the grant came: give the floor straight back
                sendPendingRelease();
                return;
            }
            if (floorState == FLOOR_REQUEST_OVERRIDE) {
                util.cancelTimer(floorTakenPingTimer);
                setFloorState(FLOOR_IDLE, -1);
                listener.onFloorIdle();
            }
            setFloorState(FLOOR_GRANTED, -1);
            listener.onFloorGrant(gss);
            dataPlane.startSending(gss);
        }

        @Override
        public void onFloorIdle(int seq) {
            if (!floorAllowed()) {
                return;
            }
            if (!(floorState == FLOOR_REQUEST || floorState == FLOOR_REQUEST_OVERRIDE)) {
                util.cancelTimer(floorMsgResendTimer);
            }
            boolean listened = floorState == FLOOR_TAKEN;
            if (listened) {
                fillRxReport();
            }
            dataPlane.sendRxReportAlt(seq, currentLocation(), rxReport);
            if (floorReleasePending) {
                floorReleasePending = false;
                floorState = FLOOR_GRANTED;
            }
            if (!(floorState == FLOOR_IDLE || floorState == FLOOR_REQUEST || floorState == FLOOR_REQUEST_OVERRIDE)) {
                if (floorState == FLOOR_RELEASE) {
                    floorReleaseSeqSend = (floorReleaseSeqSend + 1) % 256;
                }
                util.cancelTimer(floorTakenPingTimer);
                if (listened) {
                    listener.onRxQuality(true, rxReport, signalReports());
                }
                setFloorState(FLOOR_IDLE, -1);
                listener.onFloorIdle();
            }
        }

        @Override
        public void onFloorRevoke(int seq) {
            if (!floorAllowed()) {
                return;
            }
            util.cancelTimer(floorMsgResendTimer);
            dataPlane.sendFloorRevokeAck(seq);
            if (floorState != FLOOR_IDLE) {
                floorReleasePending = false;
                setFloorState(FLOOR_IDLE, -1);
                listener.onFloorRevoke();
            }
        }

        @Override
        public void onLocation(int senderIndex, LocationInfo locationInfo) {
            listener.onLocation(senderIndex, locationInfo);
        }

        @Override
        public void onLocationV13(int uid, LocationInfo locationInfo) {
            listener.onLocationV13(uid, locationInfo);
        }

        @Override
        public void onEmergencyState(int seq, EmergencyState state, int listVersion, int[] indices) {
            dataPlane.sendEmergencyStateAck(seq);
            listener.onEmergencyState(state, listVersion, indices);
        }

        @Override
        public void onEmergencyStateV13(int seq, EmergencyState state, int listVersion, int[] uids) {
            dataPlane.sendEmergencyStateAck(seq);
            listener.onEmergencyStateV13(state, listVersion, uids);
        }

        @Override
        public void onEmergencyStateAck(int seq) {
            util.cancelTimer(emergencyStateResendTimer);
            emergencyStateSeqSend = (emergencyStateSeqSend + 1) % 256;
        }

        @Override
        public void onEmergencyStateNack(int seq) {
            util.cancelTimer(emergencyStateResendTimer);
            emergencyStateSeqSend = (emergencyStateSeqSend + 1) % 256;
            listener.onError(CallProcListener.CallProcError.EMERGENCY_NOT_SUPPORTED, null);
        }

        @Override
        public void onPlayTones(int seq, int[] tones) {
            listener.onPlayTones(tones);
        }

        @Override
        public void onTalkerNameAck(int seq) {
            Debug.debug3(8, "CP[", index, "]: talker name ack ", seq);
        }

        @Override
        public void onSendReady() {
            txReport.txVoicePacketCount++;
            voiceActivity();
        }

        @Override
        public void onPlayback() {
            voiceActivity();
        }

        @Override
        public void onFillHoles(int numHoles) {
            if (floorState == FLOOR_TAKEN) {
                rxReport.dropCount += numHoles;
            }
        }
    }

    // timers

    /**
     * Resends the OK (MT_SETUP), the bye or the cancel, doubling the wait each time.
     */
    private final class ResendTimer extends Util.Timer {
        ResendTimer() { name = "CP[" + index + "]: ResendTimer"; }
        @Override
        public void expired() {
            if (++resendCount <= callTimers.maxResends && resendPacket != null && dataPlane.isRunning()) {
                dataPlane.resendPacket(resendPacket, 0);
                util.scheduleTimer(this, callTimers.resendTimer * (1 << resendCount));
            } else if (state == CallProcState.MT_SETUP) {
                if (groupCall) {
                    listener.onGroupCallDropped(CallDropReason.MT_SETUP_FAILURE, originator, groupId);
                } else {
                    listener.onPrivateCallDropped(CallDropReason.MT_SETUP_FAILURE, answerType, originator);
                }
                setState(CallProcState.IDLE, 12, CallDropReason.MT_SETUP_FAILURE);
            } else if (state == CallProcState.BYE || state == CallProcState.CANCEL) {
                setState(CallProcState.IDLE, 0, 0);
            }
        }
    }

    private final class SupervisionTimer extends Util.Timer {
        SupervisionTimer() { name = "CP[" + index + "]: SupervisionTimer"; }
        void start() {
            util.scheduleTimer(this, callTimers.supervisionTimer);
        }
        void kick() {
            if (inCall()) {
                start();
            }
        }
        void stop() {
            util.cancelTimer(this);
        }
        @Override
        public void expired() {
            Debug.debug3(2, "CP[", index, "]: Supervision timer expired in state ", state);
            if (!inCall()) {
                return;
            }
            if (state == CallProcState.CONNECTED) {
                setState(CallProcState.IDLE, 12, CallDropReason.SUPERVISION);
            } else {
                setState(CallProcState.IDLE, 5, CallDropReason.SUPERVISION);
            }
            listener.onError(CallProcListener.CallProcError.SUPERVISION_FAILURE, null);
        }
    }

    private final class FloorTakenPingTimer extends Util.Timer {
        FloorTakenPingTimer() { name = "CP[" + index + "]: FloorTakenPingTimer"; }
        @Override
        public void expired() {
            if (floorState == FLOOR_TAKEN && inCall()) {
                fillRxReport();
                dataPlane.sendRxReport(floorTakenPingSeqSend, currentLocation(), rxReport);
                floorTakenPingSeqSend = (floorTakenPingSeqSend + 1) % 256;
                util.scheduleTimer(this, callTimers.floorTakenPingTimer);
            }
        }
    }

    /**
     * Resends a floor request or release, doubling the wait; when the resends run out the call
     * is dropped.
     */
    private final class FloorMsgResendTimer extends Util.Timer {
        private int count = 0;
        private String talkerName = null;
        private int[] tones = null;
        FloorMsgResendTimer() { name = "CP[" + index + "]: FloorMsgResendTimer"; }
        void start(String talkerName, int[] tones) {
            count = 0;
            this.talkerName = talkerName;
            this.tones = tones;
            util.scheduleTimer(this, callTimers.floorResendTimer);
        }
        @Override
        public void expired() {
            if (++count <= callTimers.maxFloorResends) {
                if (floorState == FLOOR_REQUEST || floorState == FLOOR_REQUEST_OVERRIDE) {
                    dataPlane.sendTalkerInfo(floorRequestSeqSend, talkerName, tones);
                    txReport.floorRequestResendCount++;
                } else if (floorState == FLOOR_RELEASE) {
                    dataPlane.sendTxReport(floorReleaseSeqSend, txReport);
                } else {
                    return;
                }
                util.scheduleTimer(this, callTimers.floorResendTimer * (1 << count));
            } else if (inCall()) {
                setState(CallProcState.IDLE, 12, CallDropReason.PACKET_TIMEOUT);
                listener.onError(CallProcListener.CallProcError.ERROR, "floor message timeout");
            }
        }
    }

    private final class RingingResendTimer extends Util.Timer {
        RingingResendTimer() { name = "CP[" + index + "]: RingingResendTimer"; }
        @Override
        public void expired() {
            if (state == CallProcState.RINGING) {
                dataPlane.sendRinging(ringingSeqSend++);
                util.scheduleTimer(this, RINGING_RESEND_TIMEOUT);
            }
        }
    }

    private final class EmergencyStateResendTimer extends Util.Timer {
        private int resendCount = 0;
        EmergencyStateResendTimer() { name = "CP[" + index + "]: EmergencyStateResendTimer"; }
        @Override
        public void expired() {
            if (++resendCount <= callTimers.maxResends && inCall()) {
                dataPlane.sendEmergencyState(emergencyStateSeqSend, emergencyState);
                util.scheduleTimer(this, EMERGENCY_STATE_RESEND_TIMEOUT);
            }
        }
    }
}
