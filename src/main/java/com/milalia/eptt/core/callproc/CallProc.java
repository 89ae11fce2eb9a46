/*
 * Runs the signalling state machine for one floor-controlled voice call: peer messages and user
 * actions move a state object through STOPPED, OFFLINE, IDLE, TRYING, RINGING, CONNECTED, BYE and
 * CANCEL, and a separate integer floor state tracks who may talk. The data protocol delivers peer
 * messages to DataObserver, which hands each one to the current state object. The public entry
 * points also delegate to that object, and BaseState supplies defaults that mostly just log. Every
 * state change goes through setState, which runs the old state's exit actions (cancel timers, free
 * retained packets, report the call end), then the new state's entry actions, then tells the
 * Observer. Supervision, retransmission, floor, ping, ringing and emergency timers share the
 * call's fields, and transmit and receive quality reports ride on floor acknowledgements, releases
 * and pings. The expected order is start(), which reaches OFFLINE, then online(), which reaches
 * IDLE, before any invite is handled.
 */
package com.milalia.eptt.core.callproc;

import com.milalia.eptt.core.common.EmergencyState;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.dataprotocol.DataProtocol;
import com.milalia.eptt.core.dataprotocol.VoiceQualityRxReport;
import com.milalia.eptt.core.dataprotocol.VoiceQualityTxReport;
import com.milalia.eptt.core.epttprotocol.CallTimersIE;
import com.milalia.eptt.core.epttprotocol.DataDescription;
import com.milalia.eptt.core.epttprotocol.EpttProtocol;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Location;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.core.platform.VoicePrivacy;

public final class CallProc {
    /**
     * Default timer periods and retry limits. The constructor copies them into callTimers, and an
     * invite or trying message that carries its own CallTimersIE replaces the whole set, so the
     * timers below read callTimers rather than these constants. The exceptions are ringing and
     * emergency-state resends, which use their own constants directly.
     */
    private static final int SUPERVISION_TIMEOUT = 10000;
    private static final int FLOOR_TAKEN_PING_TIMEOUT = 1000;
    private static final int RESEND_TIMEOUT = 500;
    /**
     * Serves as both maxResends and maxFloorResends: with doubling back-off a message is sent once
     * and resent at most twice before the call is dropped.
     */
    private static final int MAX_RESENDS = 2;
    private static final int FLOOR_MSG_RESEND_TIMEOUT = 300;
    private static final int HELLO_RESEND_TIMEOUT = 500;
    private static final int HELLO_MAX_RESENDS = 4;
    /**
     * Ringing is resent at this fixed period for as long as the call stays in RINGING; no count
     * limits it.
     */
    private static final int RINGING_RESEND_TIMEOUT = 1000;
    /**
     * Emergency-state messages are resent at this fixed period with no back-off, up to
     * callTimers.maxResends times.
     */
    private static final int EMERGENCY_STATE_RESEND_TIMEOUT = 500;
    /**
     * Minimum gap between supervision kicks caused by voice activity, so a steady stream of voice
     * indications does not reschedule the timer on every one.
     */
    private static final long VOICE_ACTIVITY_KICK_MIN_KICK_INTERVAL = 2000L;

    /**
     * Call-level states. Each value has exactly one BaseState object in the fields below, and
     * getState() on that object returns the value.
     */
    public enum State { STOPPED, IDLE, TRYING, RINGING, CONNECTED, BYE, CANCEL, OFFLINE }

    /**
     * Optional source of the local position; while it is null, floor-grant and floor-idle
     * acknowledgements are sent with a null location.
     */
    private Location location = null;
    /**
     * May be null; startDataProtocol then refuses a call whose description has media type 2.
     */
    private VoicePrivacy voicePrivacy;

    public void registerLocation(Location location) {
        this.location = location;
    }

    /**
     * Receives every upward indication from this call. registerObserver must run before any
     * message or state change, because the code calls observer without a null check.
     */
    public interface Observer {
        void stateChangeInd(State state);

        /**
         * memberID and alias come from the invite's originator uid and name; memberList is the
         * invite's entry array as received.
         */
        void adhocInviteInd(boolean reInvite,
                            int callType,
                            int memberID,
                            String alias,
                            int epttVersion,
                            int[] memberList);
        void groupInviteInd(boolean preempt,
                            boolean reInvite,
                            int memberID,
                            String alias,
                            int groupID);
        /**
         * The reason is the one passed to setState, or 0 when the transition gave none.
         */
        void callEndedInd(int reason);

        void notifyInd(int epttVersion,
                int[] memberList);

        void floorIdleInd();
        void floorGrantInd();
        void floorDenyInd();
        void floorTakenInd(int index, boolean overridePossible);
        void floorTakenNameInd(int epttVersion, int index, String name, boolean overridePossible);
        void floorRevokeInd();
        void voicePrivacyActiveInd();
        void locationInd(int index, LocationInfo location);
        void emergencyStateInd(EmergencyState state, int epttVersion, int[] memberList);
        /**
         * Called with true on entering CONNECTED and with false when a call reaches IDLE, OFFLINE
         * or STOPPED, each time only if the flag actually changes.
         */
        void setNeedLocationUpdating(boolean need);

        /**
         * FATAL covers null packets from the data protocol and data-protocol status 3.
         * PACKET_TIMEOUT follows exhausted resends. SUPERVISION_FAILURE follows supervision expiry
         * or the trying-state timeout. DATA_SOCKET_FAILURE follows a failed data-protocol start or
         * a cancel retry with the data protocol stopped.
         */
        enum Error { FATAL, TRANSACTION_FAILURE, DATA_SOCKET_FAILURE, PACKET_TIMEOUT, SUPERVISION_FAILURE }
        void error(Error type, String reason);
    }

    /**
     * Identifies this call instance in log lines and selects the voice-privacy key slot in
     * startDataProtocol.
     */
    private int index;
    private Util util;
    private Network network;
    private EpttProtocol epttProtocol;
    private DataProtocol dataProtocol;

    private Observer observer = null;

    /**
     * One object per state, created once and reused for every call. Each carries its own resend
     * timer, resend count and retained packet, so a packet under retransmission lives on the state
     * that resends it: OK on connectedState, Bye on byeState, Cancel on cancelState.
     */
    private StoppedState stoppedState = new StoppedState();
    private IdleState idleState = new IdleState();
    private TryingState tryingState = new TryingState();
    private RingingState ringingState = new RingingState();
    private ConnectedState connectedState = new ConnectedState();
    private ByeState byeState = new ByeState();
    private CancelState cancelState = new CancelState();
    private OfflineState offlineState = new OfflineState();
    /**
     * The machine starts in STOPPED; only setState replaces this reference afterwards.
     */
    private BaseState currentState = stoppedState;

    /**
     * Holds one of the FloorState constants. It is kept apart from the call state so floor control
     * can change while the call stays TRYING or CONNECTED.
     */
    private int floorState = 0;
    private FloorMsgResendTimer floorMsgResendTimer;
    private EmergencyState emergencyState;

    /**
     * 65535 is the value held while no call is active: setState writes it on every return to IDLE,
     * OFFLINE or STOPPED, and invites or trying messages in IDLE overwrite it. Later states drop
     * invites and trying messages whose call id differs.
     */
    private int callid = 65535;
    private SupervisionTimer supervisionTimer;
    private FloorTakenPingTimer floorTakenPingTimer;
    private EmergencyStateResendTimer emergencyStateResendTimer;
    /**
     * Copied from the latest non-duplicate floor-taken message in CONNECTED; floorRequest refuses
     * to request a TAKEN floor while this is false.
     */
    private boolean overridePossible = false;
    /**
     * Participant index of the current talker, -1 when none. setFloorState overwrites it on every
     * call, so callers that want to keep it pass floorTakenIndex back in.
     */
    private int floorTakenIndex = -1;
    /**
     * Set when the user releases the floor while a request or grant is outstanding. The Release
     * then goes out later: on send completion or on a late grant. A floor idle that arrives first
     * absorbs it without sending.
     */
    private boolean floorReleasePending = false;

    /**
     * Active timer settings: the constructor's defaults until an invite or trying message in IDLE
     * supplies its own object, which then stays in use for later calls too.
     */
    private CallTimersIE callTimers;
    private RingingResendTimer ringingResendTimer = new RingingResendTimer();
    /**
     * Mirrors the last value passed to observer.setNeedLocationUpdating, so the observer is told
     * only when it changes.
     */
    private boolean needLocationUpdating = false;

    /**
     * Passed unchanged to dataProtocol.start, so setVoiceTos affects only data protocols started
     * after it.
     */
    private int voiceTos = 0;

    /**
     * Last received sequence numbers, -1 meaning none seen. Trying, ringing, OK and notify
     * handlers compare against these to treat a repeat as a duplicate. inviteSeqRecv instead keeps
     * the invite number that answerCall's OK must echo.
     */
    private int inviteSeqRecv = -1;
    private int tryingSeqRecv = -1;
    /**
     * Outgoing sequence counters. Ringing, floor-taken-ping and emergency-state numbers advance on
     * every send. Cancel, bye, floor request and floor release advance modulo 256 only when the
     * matching ack, grant or idle arrives, so all resends of one message carry the same number.
     */
    private int ringingSeqSend = 0;
    private int ringingSeqRecv = -1;
    private int okSeqRecv = -1;
    private int cancelSeqSend = 0;
    private int byeSeqSend = 0;
    private int notifySeqRecv = -1;
    private int floorRequestSeqSend = 0;
    private int floorReleaseSeqSend = 0;
    private int floorTakenPingSeqSend = 0;
    private int emergencyStateSeqSend = 0;

    /**
     * Transmit-side quality report. A fresh one is created at each floor request, filled with
     * request duration, resend count, network type, signal strength and sent voice-packet count,
     * and attached to grant acks and floor releases.
     */
    private VoiceQualityTxReport sqmTxReport = new VoiceQualityTxReport();
    /**
     * Time of the last floor request; the grant handlers subtract it from the grant time to get
     * floorRequestDuration.
     */
    private long floorRequestStartTime = 0;
    /**
     * Receive-side quality report. setFloorState replaces it on most floor changes, and
     * updateSqmRxReport fills it from the delay counters below.
     */
    private VoiceQualityRxReport sqmRxReport = new VoiceQualityRxReport();
    /**
     * Arrival time of the previous data packet. It stays 0 until the first packet after a reset,
     * so that packet yields no delay sample.
     */
    private long sqmLastTimestamp = 0;
    private int sqmDelayCount = 0;
    /**
     * Holds the running sum of inter-arrival gaps until updateSqmRxReport divides it by
     * sqmDelayCount.
     */
    private int sqmAvgDelay = 0;
    private int sqmMaxDelay = 0;

    /**
     * Package-private, so instances come from code in this package. It wires the collaborators,
     * registers a DataObserver so peer messages reach currentState, and seeds callTimers with the
     * defaults above.
     */
    CallProc(int index, Util util, Network network, EpttProtocol epttProtocol,
             DataProtocol dataProtocol, VoicePrivacy voicePrivacy) {
        this.index = index;
        floorMsgResendTimer = new FloorMsgResendTimer();
        supervisionTimer = new SupervisionTimer();
        floorTakenPingTimer = new FloorTakenPingTimer();
        emergencyStateResendTimer = new EmergencyStateResendTimer();
        this.util = util;
        this.network = network;
        this.epttProtocol = epttProtocol;
        this.dataProtocol = dataProtocol;
        // From here on, data-protocol indications are routed into this object's current state.
        this.dataProtocol.registerObserver(new DataObserver());
        this.voicePrivacy = voicePrivacy;

        callTimers = new CallTimersIE();
        callTimers.resendTimer = RESEND_TIMEOUT;
        callTimers.floorResendTimer = FLOOR_MSG_RESEND_TIMEOUT;
        callTimers.supervisionTimer = SUPERVISION_TIMEOUT;
        callTimers.floorTakenPingTimer = FLOOR_TAKEN_PING_TIMEOUT;
        callTimers.helloResendTimer = HELLO_RESEND_TIMEOUT;
        callTimers.maxResends = MAX_RESENDS;
        callTimers.maxHelloResends = HELLO_MAX_RESENDS;
        // Floor retries share MAX_RESENDS with the call-message retries.
        callTimers.maxFloorResends = MAX_RESENDS;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    void setVoiceTos(int voiceTos) {
        this.voiceTos = voiceTos;
    }

    /**
     * Only StoppedState overrides start, so this returns true once, moving to OFFLINE, and false
     * from every other state.
     */
    public boolean start() {
        return currentState.start();
    }

    /**
     * In any state except STOPPED, this frees the retained resend packets and moves to STOPPED; in
     * STOPPED it does nothing.
     */
    public void stop() {
        currentState.stop();
    }

    /**
     * Clears only the memory of received numbers; the outgoing counters keep running across calls.
     */
    private void resetSequenceNumbers() {
        inviteSeqRecv = -1;
        tryingSeqRecv = -1;
        ringingSeqRecv = -1;
        okSeqRecv = -1;
        notifySeqRecv = -1;
    }

    /**
     * Coming online from OFFLINE makes the instance IDLE and ready for invites. During TRYING,
     * RINGING or CONNECTED it only informs the data protocol, and in IDLE, BYE, CANCEL or STOPPED
     * it has no effect.
     */
    public void online() {
        Debug.debug2(8, "CP[", index, "]: online");
        State cs = currentState.getState();
        if (cs == State.OFFLINE) {
            setState(State.IDLE);
        } else {
            if (cs == State.TRYING || cs == State.RINGING || cs == State.CONNECTED) {
                dataProtocol.online();
            }
        }
    }

    /**
     * During TRYING, RINGING or CONNECTED the call is kept and only the data protocol is told. In
     * IDLE, BYE, CANCEL or OFFLINE the instance moves to OFFLINE with reason 12, which runs the
     * full teardown in setState.
     */
    public void offline() {
        Debug.debug2(8, "CP[", index, "]: offline");
        State cs = currentState.getState();
        if (cs == State.TRYING || cs == State.RINGING || cs == State.CONNECTED) {
            dataProtocol.offline();
        } else {
            if (cs != State.STOPPED) {
                setState(State.OFFLINE, 12);
            }
        }
    }

    public void lowerLayerUp() {
        dataProtocol.lowerLayerUp();
    }

    void lowerLayerDown() {
        dataProtocol.lowerLayerDown();
    }

    /**
     * @return success or failure
     */
    boolean answerCall() {
        // Only RINGING overrides answerCall; every other state returns false.
        return currentState.answerCall();
    }

    /**
     * @param reason reason code
     */
    public void endCall(int reason) {
        Debug.debug5(8, "CP[", index, "]: endCall in state: ", getState(), ", reason: ", Integer.toString(reason));
        // Only TRYING, RINGING and CONNECTED act on this; the other states ignore it.
        currentState.endCall(reason);
    }

    /**
     * @return success or failure
     */
    boolean floorRequest() {
        // Only TRYING and CONNECTED override floorRequest; other states log and return false.
        return currentState.floorRequest();
    }

    /**
     * @return success or failure
     */
    boolean floorRelease() {
        Debug.debug3(2, "CP[", index, "]: floorRelease in state: ", getState());
        return currentState.floorRelease();
    }

    /**
     * @param state the EmergencyState the member wants
     * @return success or failure
     */
    boolean setEmergencyState(EmergencyState state) {
        // Stored before delegating, so the resend timer and later sends use the latest value even
        // when the current state refuses the request. The next return to IDLE, OFFLINE or STOPPED
        // resets it to NO_EMERGENCY.
        emergencyState = state;
        return currentState.setEmergencyState(state);
    }

    void adhocInviteMsgInd(int seq,
                           int callid,
                           boolean reInvite,
                           int callType,
                           DataDescription description,
                           CallTimersIE callTimers,
                           int originatorUid,
                           String originator,
                           int version,
                           int numEntries,
                           int[] entries) {
        // In IDLE an invite starts a call; in RINGING and CONNECTED a matching call id is handled
        // as a repeat; other states log and drop it.
        currentState.adhocInviteMsgInd(seq, callid, reInvite, callType, description, callTimers,
                originatorUid, originator, version, numEntries, entries);
    }

    void groupInviteMsgInd(int seq,
                           int callid,
                           boolean override,
                           boolean reInvite,
                           boolean emergency,
                           DataDescription description,
                           CallTimersIE callTimers,
                           int originatorUid,
                           String originator,
                           int gid) {
        currentState.groupInviteMsgInd(seq, callid, override, reInvite, emergency, description, callTimers,
                originatorUid, originator, gid);
    }

    void tryingMsgInd(int seq, int callid, DataDescription description, CallTimersIE callTimers, boolean emergency) {
        // A trying message starts an outgoing call in IDLE and refreshes supervision in TRYING.
        currentState.tryingMsgInd(seq, callid, description, callTimers, emergency);
    }

    /**
     * @return the details
     */
    public String[][] getDebugInfo() {
        // Rows are name/value pairs; the first row is a header whose value is null.
        String[][] info = new String[5][2];

        info[0][0] = "CallProc";
        info[0][1] = null;
        info[1][0] = "State";
        info[1][1] = getState().toString();
        info[2][0] = "FloorState";
        info[2][1] = String.valueOf(floorState);
        info[3][0] = "CallID";
        info[3][1] = Integer.toString(callid);
        info[4][0] = "FloorReleasePending";
        info[4][1] = Boolean.toString(floorReleasePending);

        return info;
    }

    /**
     * @return the floor state
     */
    int getFloorState() {
        return floorState;
    }

    /**
     * @return the caller state
     */
    public State getState() {
        return currentState.getState();
    }

    /**
     * @return the call id
     */
    int getCallId() {
        return callid;
    }

    /**
     * @return the need location updating flag
     */
    boolean getNeedLocationUpdating() {
        return needLocationUpdating;
    }

    /**
     * Bridges data-protocol callbacks into the state machine. Message indications go to
     * currentState, while the packet counters update the quality statistics directly in any state.
     */
    private final class DataObserver implements DataProtocol.Observer {
        @Override
        public void asyncStatusInd(int status) {
            // Status 2 ends the call with reason 13 through the current state's endCall, so a
            // Cancel or Bye goes out wherever the state supports one. Status 3 is reported as
            // fatal. Other values are ignored.
            if (status == 2) {
                currentState.endCall(13);
            } else if (status == 3) {
                observer.error(Observer.Error.FATAL, "data protocol error");
            }
        }
        @Override
        public void sendCompleteInd() {
            // Completes a deferred floor release. Once the data protocol reports that its send is
            // complete, the Release goes out with the current quality report, the floor moves to
            // RELEASE keeping the talker index, and the floor resend timer starts so an unanswered
            // release is retried.
            if (floorReleasePending) {
                Debug.debug2(8, "CP[", index, "]: Process pending floor release");
                floorReleasePending = false;
                sqmTxReport.networkType = network.getNetworkType();
                sqmTxReport.signalStrength = network.getSignalStrength();
                dataProtocol.sendFloorReleaseMsg(floorReleaseSeqSend, sqmTxReport);
                setFloorState(FloorState.RELEASE, floorTakenIndex);
                floorMsgResendTimer.start(FloorState.RELEASE);
            }
        }
        @Override
        public void voiceActivityInd() {
            currentState.voiceActivityInd();
        }
        @Override
        public void notifyMsgInd(int seq, int epttVersion, int[] memberList) {
            Debug.debug2(8, "CP[", index, "]: SoD presenceMsgInd");
            currentState.notifyMsgInd(seq, epttVersion, memberList);
        }
        @Override
        public void ringingMsgInd(int seq) {
            Debug.debug2(8, "CP[", index, "]: SoD ringingMsgInd");
            currentState.ringingMsgInd(seq);
        }
        @Override
        public void ringingAckMsgInd(int seq) {
            Debug.debug2(8, "CP[", index, "]: SoD ringingAckMsgInd");
            currentState.ringingAckMsgInd(seq);
        }
        @Override
        public void okMsgInd(int seq) {
            Debug.debug2(8, "CP[", index, "]: SoD okMsgInd");
            currentState.okMsgInd(seq);
        }
        @Override
        public void ackMsgInd(int seq) {
            Debug.debug2(8, "CP[", index, "]: SoD ackMsgInd");
            currentState.ackMsgInd(seq);
        }
        @Override
        public void cancelMsgInd(int seq, int reason) {
            Debug.debug2(8, "CP[", index, "]: SoD cancelMsgInd");
            currentState.cancelMsgInd(seq, reason);
        }
        @Override
        public void cancelAckMsgInd(int seq) {
            Debug.debug2(8, "CP[", index, "]: SoD cancelAckMsgInd");
            currentState.cancelAckMsgInd(seq);
        }
        @Override
        public void byeMsgInd(int seq, boolean surveyInd, int reason) {
            Debug.debug2(8, "CP[", index, "]: SoD byeMsgInd");
            currentState.byeMsgInd(seq, surveyInd, reason);
        }
        @Override
        public void byeAckMsgInd(int seq) {
            Debug.debug2(8, "CP[", index, "]: SoD byeAckMsgInd");
            currentState.byeAckMsgInd(seq);
        }
        @Override
        public void floorTakenMsgInd(int seq, int participantIndex, int globalSequenceStart,
                                     boolean overridePossible) {
            Debug.debug3(8, "CP[", index, "]: SoD floorTakenMsgInd: ", Integer.toString(index));
            currentState.floorTakenMsgInd(seq, participantIndex, globalSequenceStart, overridePossible);
        }
        @Override
        public void floorTakenNameMsgInd(int seq, int epptVersion, int participantIndex, String name,
                                         int globalSequenceStart, boolean overridePossible) {
            Debug.debug7(32, "CP[", index, "]: SoD floorTakenNameMsgInd: ", name,
                        ", floorState=", floorState, ", op=", overridePossible);
            currentState.floorTakenNameMsgInd(seq, epptVersion, participantIndex, name,
                        globalSequenceStart, overridePossible);
        }
        @Override
        public void floorDenyMsgInd(int seq) {
            Debug.debug2(8, "CP[", index, "]: SoD floorDenyMsgInd");
            currentState.floorDenyMsgInd(seq);
        }
        @Override
        public void floorGrantMsgInd(int seq, int globalSequenceStart) {
            Debug.debug2(8, "CP[", index, "]: SoD floorGrantMsgInd");
            currentState.floorGrantMsgInd(seq, globalSequenceStart);
        }
        @Override
        public void floorIdleMsgInd(int seq) {
            Debug.debug2(8, "CP[", index, "]: SoD floorIdleMsgInd");
            currentState.floorIdleMsgInd(seq);
        }
        @Override
        public void floorRevokeMsgInd(int seq) {
            Debug.debug2(8, "CP[", index, "]: SoD floorRevokeMsgInd");
            currentState.floorRevokeMsgInd(seq);
        }
        @Override
        public void locationMsgInd(int participantIndex, LocationInfo location) {
            Debug.debug2(8, "CP[", index, "]: SoD locationMsgInd");
            currentState.locationMsgInd(participantIndex, location);
        }
        @Override
        public void emergencyStateMsgInd(int seq, EmergencyState state, int epttVersion, int[] participantIndicies) {
            Debug.debug2(8, "CP[", index, "]: SoD emergencyStateMsgInd");
            currentState.emergencyStateMsgInd(seq, state, epttVersion, participantIndicies);
        }

        @Override
        public void emergencyStateAckMsgInd(int seq) {
            Debug.debug2(8, "CP[", index, "]: SoD emergencyStateAckMsgInd");
            currentState.emergencyStateAckMsgInd(seq);
        }
        @Override
        public void packetReceived() {
            // Each received packet counts toward the report and, from the second packet on, adds
            // one inter-arrival gap. Example: arrivals at 1000, 1020 and 1060 give gaps of 20 and
            // 40, so count 2, sum 60 and max 40, and updateSqmRxReport later reports an average of
            // 30.
            sqmRxReport.packetCount++;
            long ts = util.getTimeMs();
            if (sqmLastTimestamp > 0) {
                long delta = ts - sqmLastTimestamp;
                sqmDelayCount++;
                sqmAvgDelay += delta;
                if (delta > sqmMaxDelay) {
                    sqmMaxDelay = (int)delta;
                }
            }
            sqmLastTimestamp = ts;
        }
        @Override
        public void packetSent() {
            sqmTxReport.txVoicePacketCount++;
        }
        @Override
        public void packetsDropped(int count) {
            // Dropped counts accumulate until setFloorState replaces the report.
            sqmRxReport.dropCount += count;
        }
    }

    /**
     * Default behaviour for every state: message handlers only log, requests return false, and
     * stop tears the call down from any state other than STOPPED. Subclasses override only what
     * their state accepts.
     */
    private abstract class BaseState {
        /**
         * Per-state retransmission timer. It remembers which state created it, so an expiry after
         * a state change is logged and ignored instead of running the new state's timeout.
         */
        private final class ResendTimer extends Util.Timer {
            private State state;
            ResendTimer(State state) {
                this.state = state;
                name = "CP[" + index + "]: " + BaseState.this.getState() + ": ResendTimer";
            }
            @Override
            public void expired() {
                Debug.debug4(8, "CP[", index, "]: ", currentState.getState(), ": ResendTimer expired");
                // setState cancels these timers on exit; this check also stops an expiry that
                // still arrives after a state change from acting on the wrong state.
                if (currentState.getState() == state) {
                    BaseState.this.timeout();
                } else {
                    Debug.debug7(2, "CP[", index, "]: State changed before timer processed: ",
                            currentState.getState(), " != ", state, ", ", BaseState.this.getState());
                }
            }
        }
        /**
         * Built in the BaseState initializer. The virtual getState call works there because every
         * override returns a constant without reading subclass fields.
         */
        ResendTimer resendTimer = new ResendTimer(getState());
        public abstract State getState();
        public boolean start() { return false; }
        /**
         * Frees every retained resend packet before setState(STOPPED), because setState's exit
         * step frees only the packet of the state being left.
         */
        public void stop() {
            if (getState() != State.STOPPED) {
                Debug.debug2(8, "CP[", index, "]: stop");
                if (needLocationUpdating) {
                    needLocationUpdating = false;
                    observer.setNeedLocationUpdating(false);
                }
                resetSequenceNumbers();
                if (ringingState.resendPacket != null) {
                    network.freePacket(ringingState.resendPacket);
                    ringingState.resendPacket = null;
                }
                if (connectedState.resendPacket != null) {
                    network.freePacket(connectedState.resendPacket);
                    connectedState.resendPacket = null;
                }
                if (byeState.resendPacket != null) {
                    network.freePacket(byeState.resendPacket);
                    byeState.resendPacket = null;
                }
                if (cancelState.resendPacket != null) {
                    network.freePacket(cancelState.resendPacket);
                    cancelState.resendPacket = null;
                }
                setState(State.STOPPED);
            }
        }
        public boolean answerCall() { return false; }
        public void endCall(int reason) {}
        public boolean floorRequest() {
            Debug.debug3(8, "CP[", index, "]: floorRequest in state ", getState());
            return false;
        }
        public boolean floorRelease() {
            Debug.debug3(8, "CP[", index, "]: BaseState: floorRelease in state: ", getState());
            return false;
        }
        public boolean setEmergencyState(EmergencyState state) {
            Debug.debug3(8, "CP[", index, "]: BaseState: setEmergencyState in state: ", getState());
            return false;
        }
        public void adhocInviteMsgInd(int seq,
                                      int callid,
                                      boolean reInvite,
                                      int callType,
                                      DataDescription description,
                                      CallTimersIE callTimers,
                                      int originatorUid,
                                      String originator,
                                      int version,
                                      int numEntries,
                                      int[] entries) {
            Debug.debug3(8, "CP[", index, "]: adhocInviteMsgInd in state ", getState());
        }

        public void groupInviteMsgInd(int seq,
                                      int callid,
                                      boolean override,
                                      boolean reInvite,
                                      boolean emergency,
                                      DataDescription description,
                                      CallTimersIE callTimers,
                                      int originatorUid,
                                      String originator,
                                      int gid) {
            Debug.debug3(8, "CP[", index, "]: groupInviteMsgInd in state ", getState());
        }
        public void tryingMsgInd(int seq, int callid, DataDescription description, CallTimersIE callTimers, boolean emergency) {
            Debug.debug3(8, "CP[", index, "]: tryingMsgInd in state ", getState());
        }
        public void ringingMsgInd(int seq) {
            Debug.debug3(8, "CP[", index, "]: ringingMsgInd in state ", getState());
        }
        public void ringingAckMsgInd(int seq) {
            Debug.debug3(8, "CP[", index, "]: ringingAckMsgInd in state ", getState());
        }
        public void okMsgInd(int seq) {
            Debug.debug3(8, "CP[", index, "]: okMsgInd in state ", getState());
        }
        public void ackMsgInd(int seq) {
            Debug.debug3(8, "CP[", index, "]: ackMsgInd in state ", getState());
        }

        public void notifyMsgInd(int seq, int epttVersion, int[] memberList) {
            Debug.debug3(8, "CP[", index, "]: notifyMsgInd in state ", getState());
        }

        public void byeMsgInd(int seq, boolean surveyInd, int reason) {
            Debug.debug3(8, "CP[", index, "]: byeMsgInd in state ", getState());
        }
        public void byeAckMsgInd(int seq) {
            Debug.debug3(8, "CP[", index, "]: byeAckMsgInd in state ", getState());
        }
        public void cancelMsgInd(int seq, int reason) {
            Debug.debug3(8, "CP[", index, "]: cancelMsgInd in state ", getState());
        }
        public void cancelAckMsgInd(int seq) {
            Debug.debug3(8, "CP[", index, "]: cancelAckMsgInd in state ", getState());
        }
        public void floorIdleMsgInd(int seq) {
            Debug.debug3(8, "CP[", index, "]: floorIdleMsgInd in state ", getState());
        }
        public void floorTakenMsgInd(int seq, int participantIndex, int globalSequenceStart,
                                     boolean overridePossible) {
            Debug.debug3(8, "CP[", participantIndex, "]: floorTakenMsgInd in state ", getState());
        }
        public void floorTakenNameMsgInd(int seq, int epptVersion, int participantIndex, String name,
                                         int globalSequenceStart, boolean overridePossible) {
            Debug.debug3(8, "CP[", participantIndex, "]: floorTakenNameMsgInd in state ", getState());
        }
        public void floorGrantMsgInd(int seq, int globalSequenceStart) {
            Debug.debug3(8, "CP[", index, "]: floorGrantMsgInd in state ", getState());
        }
        public void floorDenyMsgInd(int seq) {
            Debug.debug3(8, "CP[", index, "]: floorDenyMsgInd in state ", getState());
        }
        public void floorRevokeMsgInd(int seq) {
            Debug.debug3(8, "CP[", index, "]: floorRevokeMsgInd in state ", getState());
        }
        public void locationMsgInd(int participantIndex, LocationInfo location) {
            Debug.debug3(8, "CP[", participantIndex, "]: locationMsgInd in state ", getState());
        }

        public void emergencyStateMsgInd(int seq, EmergencyState state, int epttVersion,
                                         int[] participantIndicies) {
            Debug.debug3(8, "CP[", index, "]: emergencyStateMsgInd in state ", getState());
        }

        /**
         * No state overrides this, so an emergency-state acknowledgement stops the resend timer
         * whatever the call state.
         */
        void emergencyStateAckMsgInd(int seq) {
            Debug.debug3(8, "CP[", index, "]: emergencyStateAckMsgInd in state ", getState());
            emergencyStateResendTimer.stop();
        }

        public void voiceActivityInd() {
            Debug.debug3(8, "CP[", index, "]: voiceActivityInd in state ", getState());
        }
        public void timeout() {
            Debug.debug3(8, "CP[", index, "]: timeout in state ", getState());
        }
        /**
         * Retry count and retained packet for this state's resendTimer. The packet belongs to the
         * state until setState or stop frees it through network.freePacket.
         */
        int resendCount = 0;
        Packet resendPacket = null;
    }

    // Initial state before start(); start() moves to OFFLINE
    private final class StoppedState extends BaseState {
        public State getState() {
            return State.STOPPED;
        }
        /**
         * online() must still follow before any invite is handled, since only IdleState accepts
         * invites.
         */
        public boolean start() {
            Debug.debug2(8, "CP[", index, "]: start");
            setState(State.OFFLINE);
            return true;
        }
    }

    // "entry point" for all call types into element
    private final class IdleState extends BaseState {
        public State getState() {
            return State.IDLE;
        }

        @Override
        public void adhocInviteMsgInd(int seq,
                                      int callid,
                                      boolean reInvite,
                                      int callType,
                                      DataDescription description,
                                      CallTimersIE callTimers,
                                      int originatorUid,
                                      String originator,
                                      int version,
                                      int numEntries,
                                      int[] entries) {
            // The call id is stored before the data protocol starts, because startDataProtocol
            // passes it to dataProtocol.start.
            CallProc.this.callid = callid;
            // A timer set carried by the invite replaces the defaults for this call and later
            // ones; the CallProc.this.callTimers reads below then see the same object.
            if (callTimers != null) {
                CallProc.this.callTimers = callTimers;
                callTimers.dump();
            }

            // On failure the call stays IDLE; only the observer's error callback hears of it, and
            // nothing goes back to the peer.
            if (!startDataProtocol(description)) {
                observer.error(Observer.Error.DATA_SOCKET_FAILURE, "Could not start data protocol");
                return;
            }

            // Kept so answerCall can echo this invite's number in the later OK.
            inviteSeqRecv = seq;
            // The floor starts INVALID, not IDLE. In CONNECTED, a floor request from INVALID is
            // recorded as REQUEST_OVERRIDE, and a floor idle from INVALID moves the floor to IDLE
            // with floorIdleInd.
            floorState = FloorState.INVALID;

            // Call type 1 waits for the user: Ringing goes out with sequence 0 and repeats through
            // ringingResendTimer until answerCall sends OK. Any other type is answered with OK at
            // once.
            if (callType == 1) {
                // Send Ringing
                ringingSeqSend = 0;
                dataProtocol.sendRingingMsg(ringingSeqSend++);
                ringingResendTimer.start();
                setState(State.RINGING);
            } else {
                // Send 200 OK
                connectedState.resendPacket = dataProtocol.sendOkMsg(seq);
                if (connectedState.resendPacket == null) {
                    observer.error(Observer.Error.FATAL, "null packet");
                    return;
                }
                connectedState.resendCount = 0;
                // Scheduled here because CONNECTED's entry step in setState starts only
                // supervision; this is what arms the OK retransmission.
                util.scheduleTimer(connectedState.resendTimer, CallProc.this.callTimers.resendTimer);
                setState(State.CONNECTED);
            }

            // The observer hears of the invite after the state change, so stateChangeInd for
            // RINGING or CONNECTED arrives first.
            observer.adhocInviteInd(reInvite, callType, originatorUid, originator, version, entries);
        }

        @Override
        public void groupInviteMsgInd(int seq,
                                      int callid,
                                      boolean override,
                                      boolean reInvite,
                                      boolean emergency,
                                      DataDescription description,
                                      CallTimersIE callTimers,
                                      int originatorUid,
                                      String originator,
                                      int gid) {
            // Group invites never ring: the call is accepted with OK at once, and an emergency
            // flag is reported after the invite indication.
            CallProc.this.callid = callid;
            if (callTimers != null) {
                CallProc.this.callTimers = callTimers;
                callTimers.dump();
            }

            if (!startDataProtocol(description)) {
                observer.error(Observer.Error.DATA_SOCKET_FAILURE, "Could not start data protocol");
                return;
            }

            inviteSeqRecv = seq;
            floorState = FloorState.INVALID;

            // Send 200 OK
            connectedState.resendPacket = dataProtocol.sendOkMsg(seq);
            if (connectedState.resendPacket == null) {
                observer.error(Observer.Error.FATAL, "null packet");
                return;
            }
            connectedState.resendCount = 0;
            util.scheduleTimer(connectedState.resendTimer, CallProc.this.callTimers.resendTimer);
            setState(State.CONNECTED);

            observer.groupInviteInd(override, reInvite, originatorUid, originator, gid);

            if (emergency) {
                // Version 0 and a null member list are passed because the group invite carries
                // neither.
                observer.emergencyStateInd(EmergencyState.EMERGENCY, 0, null);
            }
        }

        @Override
        public void tryingMsgInd(int seq, int callid, DataDescription description, CallTimersIE callTimers, boolean emergency) {
            CallProc.this.callid = callid;
            if (callTimers != null) {
                CallProc.this.callTimers = callTimers;
                callTimers.dump();
            }

            // Unlike the invite paths, a start failure here calls setState(IDLE) again. That
            // reruns the idle teardown (data protocol stop, call id back to 65535) before the
            // error is reported.
            if (!startDataProtocol(description)) {
                setState(State.IDLE);
                observer.error(Observer.Error.DATA_SOCKET_FAILURE, "could not start data protocol");
                return;
            }

            // Acknowledged before the duplicate check, so every retransmitted trying is answered
            // even when it changes nothing.
            dataProtocol.sendTryingAckMsg(seq);

            if (seq == tryingSeqRecv) {
                Debug.debug3(8, "CP[", index, "]: tryingMsgInd dup: ", Integer.toString(seq));
                return;
            }
            tryingSeqRecv = seq;
            // Entering TRYING starts the supervision timer in setState.
            setState(State.TRYING);

            if (emergency) {
                observer.emergencyStateInd(EmergencyState.EMERGENCY, 0, null);
            }
        }
    }

    /**
     * Outgoing-call state. The peer keeps sending trying and may move on to ringing or OK, and the
     * user may already request the floor or set emergency state here.
     */
    private final class TryingState extends BaseState {
        public State getState() {
            return State.TRYING;
        }
        @Override
        public void endCall(int reason) {
            // Cancel's number stays fixed across retries and advances only when CancelAck arrives
            // in CANCEL; the packet is retained on cancelState for resends.
            cancelState.resendPacket = dataProtocol.sendCancelMsg(cancelSeqSend, reason);
            if (cancelState.resendPacket == null) {
                // setState(IDLE, reason) reports callEndedInd before the fatal error reaches the
                // observer.
                setState(State.IDLE, reason);
                observer.error(Observer.Error.FATAL, "null packet");
                return;
            }
            setState(State.CANCEL, reason);
        }

        @Override
        public boolean floorRequest() {
            // Only an IDLE floor can be requested here; TRYING has no override path.
            if (floorState != FloorState.IDLE) {
                Debug.debug3(8, "CP[", index, "]: Floor not IDLE in trying.floorRequest: ",
                        Integer.toString(floorState));
                return false; // Unexpected in trying
            }
            Debug.debug2(8, "CP[", index, "]: FloorRequest in Trying state");
            floorRequestStartTime = util.getTimeMs();
            // A fresh transmit report for each request, so counters from an earlier talk burst do
            // not carry over.
            sqmTxReport = new VoiceQualityTxReport();
            dataProtocol.sendFloorRequestMsg(floorRequestSeqSend);
            setFloorState(FloorState.REQUEST, floorTakenIndex);
            // Resends the request with doubling delay until a floor reply stops the timer, or
            // drops the call after maxFloorResends retries.
            floorMsgResendTimer.start(floorState);
            return true;
        }

        @Override
        public boolean floorRelease() {
            Debug.debug3(2, "CP[", index, "]: floorRelease: ", floorState);
            // A release is accepted only while this side has asked for or holds the floor.
            if (!(floorState == FloorState.REQUEST || floorState == FloorState.REQUEST_OVERRIDE ||
                    floorState == FloorState.GRANTED)) {
                return false;
            }
            Debug.debug2(8, "CP[", index, "]: floor release pending");
            floorReleasePending = true;
            // The release message is sent once the data protocol reports send complete.
            return true;
        }

        @Override
        public boolean setEmergencyState(EmergencyState state) {
            // Sends the stored emergencyState, which CallProc.setEmergencyState has just written;
            // the state argument is not read.
            dataProtocol.sendEmergencyStateMsg(emergencyStateSeqSend++, emergencyState);
            // Same effect as emergencyStateResendTimer.start(): the retry count is reset and the
            // first resend scheduled.
            emergencyStateResendTimer.resendCount = 0;
            util.scheduleTimer(emergencyStateResendTimer, EMERGENCY_STATE_RESEND_TIMEOUT);
            return true;
        }

        @Override
        public void tryingMsgInd(int seq, int callid, DataDescription description, CallTimersIE callTimers, boolean emergency) {
            // Messages for another call id are dropped without an acknowledgement.
            if (callid != CallProc.this.callid) {
                Debug.debug5(8, "CP[", index, "]: CallId mismatch in tryingMsgInd: ",
                        Integer.toString(callid), " != ", Integer.toString(CallProc.this.callid));
                return;
            }
            // Each trying for this call keeps supervision alive; without them the supervision
            // timer ends the attempt with reason 5.
            supervisionTimer.kick();
            dataProtocol.sendTryingAckMsg(seq);

            if (seq == tryingSeqRecv) {
                Debug.debug3(8, "CP[", index, "]: tryingMsgInd dup: ", Integer.toString(seq));
                return;
            }
            tryingSeqRecv = seq;
        }

        @Override
        public void ringingMsgInd(int seq) {
            // Acknowledged before the duplicate test; only a ringing with a new number moves the
            // call to RINGING.
            dataProtocol.sendRingingAckMsg(seq);

            if (seq == ringingSeqRecv) {
                Debug.debug3(8, "CP[", index, "]: ringingMsgInd dup: ", Integer.toString(seq));
                return;
            }
            ringingSeqRecv = seq;
            setState(State.RINGING);
        }

        @Override
        public void okMsgInd(int seq) {
            // The OK is answered with ACK every time it arrives, because the peer resends it until
            // an ACK gets through.
            dataProtocol.sendAckMsg(seq);

            if (seq == okSeqRecv) {
                Debug.debug3(8, "CP[", index, "]: okMsgInd dup: ", Integer.toString(seq));
                return;
            }
            okSeqRecv = seq;
            // Entering CONNECTED asks the observer for location updates and restarts supervision.
            setState(State.CONNECTED);
        }

        @Override
        public void cancelMsgInd(int seq, int reason) {
            // A peer cancel ends the attempt at once; this side needs no CANCEL state or
            // retransmission for it.
            dataProtocol.sendCancelAckMsg(seq);
            setState(State.IDLE, reason);
        }

        @Override
        public void notifyMsgInd(int seq, int epttVersion, int[] memberList) {
            processNotify(seq, epttVersion, memberList);
        }

        @Override
        public void floorGrantMsgInd(int seq, int globalSequenceStart) {
            // A grant that arrives while a release is in progress is ignored without an
            // acknowledgement.
            if (floorState == FloorState.RELEASE) {
                Debug.debug2(2, "CP[", index, "]: Unwanted FloorGrant in State/FloorState: Trying/Release");
                return;
            }
            Debug.debug3(8, "CP[", index, "]: FloorGrant in State/FloorState: Trying/", Integer.toString(floorState));
            LocationInfo currentLocation = null;
            supervisionTimer.kick();
            floorMsgResendTimer.stop();
            if (location != null) {
                currentLocation = location.getCurrentLocation(false);
            }
            // Request duration is measured unless the floor is in REQUEST_OVERRIDE.
            if (floorState != FloorState.REQUEST_OVERRIDE) {
                sqmTxReport.floorRequestDuration = (int)(util.getTimeMs() - floorRequestStartTime);
            }
            sqmTxReport.networkType = network.getNetworkType();
            sqmTxReport.signalStrength = network.getSignalStrength();
            // Every grant that gets this far is acknowledged, repeats included, so the peer stops
            // resending it.
            dataProtocol.sendFloorGrantAckMsg(seq, currentLocation, sqmTxReport);
            // From REQUEST_OVERRIDE nothing else changes. Otherwise the request number advances
            // only when the grant answers a REQUEST, for example from 7 to 8 or from 255 back to
            // 0.
            if (floorState != FloorState.REQUEST_OVERRIDE) {
                if (floorState == FloorState.REQUEST) {
                    floorRequestSeqSend = (floorRequestSeqSend+1)%256;
                }
                if (floorReleasePending  || floorState == FloorState.IDLE) {
                    // A grant arriving while the floor is idle is released right away.
                    Debug.debug2(8, "CP[", index, "]: Process pending floor release");
                    // With a pending release the grant is taken and handed straight back: Release
                    // is sent, the floor goes to RELEASE with retries, and sending is started
                    // before the voice queue is flushed and recording stopped.
                    floorReleasePending = false;
                    dataProtocol.sendFloorReleaseMsg(floorReleaseSeqSend, sqmTxReport);
                    setFloorState(FloorState.RELEASE, floorTakenIndex);
                    floorMsgResendTimer.start(FloorState.RELEASE);
                    dataProtocol.setGlobalSequenceStart(globalSequenceStart);
                    dataProtocol.startSending();
                    dataProtocol.flushVoiceQueue();
                    dataProtocol.stopRecording();
                } else {
                    // Normal grant: the talker index is cleared, the observer is told, and sending
                    // starts from the peer's global sequence start.
                    setFloorState(FloorState.GRANTED, -1);
                    observer.floorGrantInd();
                    dataProtocol.setGlobalSequenceStart(globalSequenceStart);
                    dataProtocol.startSending();
                }
            }

        }

        @Override
        public void floorTakenMsgInd(int seq, int participantIndex, int globalSequenceStart,
                                     boolean overridePossible) {
            // Any floor-taken message ends an outstanding floor request or release retry and is
            // acknowledged, even when it repeats.
            floorMsgResendTimer.stop();
            supervisionTimer.kick();
            dataProtocol.sendFloorTakenAckMsg(seq);
            // Only the first taken while the floor is not TAKEN changes state and starts the ping
            // timer; later ones, even naming another participant, are only acknowledged.
            if (floorState != FloorState.TAKEN) {
                setFloorState(FloorState.TAKEN, participantIndex);
                floorTakenPingTimer.start();
                dataProtocol.setGlobalSequenceStart(globalSequenceStart);
                observer.floorTakenInd(participantIndex, overridePossible);
            }
        }

        @Override
        public void floorTakenNameMsgInd(int seq, int epptVersion, int participantIndex, String name,
                                         int globalSequenceStart, boolean overridePossible) {
            floorMsgResendTimer.stop();
            supervisionTimer.kick();
            dataProtocol.sendFloorTakenAckMsg(seq);
            // Same handling as floorTakenMsgInd, with the talker's name and protocol version
            // passed to the observer.
            if (floorState != FloorState.TAKEN) {
                setFloorState(FloorState.TAKEN, participantIndex);
                floorTakenPingTimer.start();
                dataProtocol.setGlobalSequenceStart(globalSequenceStart);
                observer.floorTakenNameInd(epptVersion, participantIndex, name, overridePossible);
            }
        }

        @Override
        public void emergencyStateMsgInd(int seq, EmergencyState state,
                                         int epttVersion, int[] participantIndicies) {
            // Emergency state from the peer is acknowledged and passed up. There is no duplicate
            // check, so a resent message is reported again.
            dataProtocol.sendEmergencyStateAckMsg(seq);
            observer.emergencyStateInd(state, epttVersion, participantIndicies);
        }

        /**
         * Ends the outgoing attempt as a supervision failure; setState(IDLE) reports callEndedInd
         * with reason 0 before the error.
         */
        public void timeout() {
            Debug.debug2(2, "CP[", index, "]: Timeout waiting for OK");
            setState(State.IDLE);
            observer.error(Observer.Error.SUPERVISION_FAILURE, null);
        }
    }

    /**
     * Waiting-for-answer state, entered after sending Ringing for a call-type-1 invite or after
     * receiving Ringing while TRYING; the ringing traffic of both sides is handled here.
     */
    private final class RingingState extends BaseState {
        public State getState() {
            return State.RINGING;
        }

        @Override
        public boolean answerCall() {
            // The OK echoes the stored invite number and is retained for resends until the peer's
            // ACK arrives in CONNECTED.
            connectedState.resendPacket = dataProtocol.sendOkMsg(inviteSeqRecv);
            if (connectedState.resendPacket == null) {
                setState(State.IDLE);
                observer.error(Observer.Error.FATAL, "null packet");
                return false;
            }
            connectedState.resendCount = 0;
            util.scheduleTimer(connectedState.resendTimer, callTimers.resendTimer);
            setState(State.CONNECTED);
            return true;
        }

        @Override
        public void endCall(int reason) {
            // As in TRYING: the Cancel packet is retained for resends, and CANCEL's entry step
            // schedules the first retry.
            cancelState.resendPacket = dataProtocol.sendCancelMsg(cancelSeqSend, reason);
            if (cancelState.resendPacket == null) {
                setState(State.IDLE, reason);
                observer.error(Observer.Error.FATAL, "null packet");
                return;
            }
            setState(State.CANCEL, reason);
        }

        @Override
        public boolean setEmergencyState(EmergencyState state) {
            // Starts the emergency retry series; each retry goes out with a new number.
            dataProtocol.sendEmergencyStateMsg(emergencyStateSeqSend++, emergencyState);
            emergencyStateResendTimer.start();
            return true;
        }

        @Override
        public void adhocInviteMsgInd(int seq,
                                      int callid,
                                      boolean reInvite,
                                      int callType,
                                      DataDescription description,
                                      CallTimersIE callTimers,
                                      int originatorUid,
                                      String originator,
                                      int version,
                                      int numEntries,
                                      int[] entries) {
            // A repeated invite for this call id is answered with another Ringing at the next
            // number rather than with OK, because answerCall has not run yet.
            if (callid != CallProc.this.callid) {
                Debug.debug5(2, "CP[", index, "]: CallId mismatch in inviteMsgInd: ",
                        Integer.toString(callid), " != ", Integer.toString(CallProc.this.callid));
                return;
            }
            dataProtocol.sendRingingMsg(ringingSeqSend++);
        }

        @Override
        public void groupInviteMsgInd(int seq,
                                      int callid,
                                      boolean override,
                                      boolean reInvite,
                                      boolean emergency,
                                      DataDescription description,
                                      CallTimersIE callTimers,
                                      int originatorUid,
                                      String originator,
                                      int gid) {
            if (callid != CallProc.this.callid) {
                Debug.debug5(2, "CP[", index, "]: CallId mismatch in inviteMsgInd: ",
                        Integer.toString(callid), " != ", Integer.toString(CallProc.this.callid));
                return;
            }
            dataProtocol.sendRingingMsg(ringingSeqSend++);
        }

        @Override
        public void ringingMsgInd(int seq) {
            // The peer's ringing keeps supervision alive and is acknowledged; this state does no
            // duplicate filtering.
            supervisionTimer.kick();
            dataProtocol.sendRingingAckMsg(seq);
        }

        @Override
        public void ringingAckMsgInd(int seq) {
            // The peer's ack of our Ringing only refreshes supervision; the resends continue on
            // ringingResendTimer regardless.
            supervisionTimer.kick();
        }

        @Override
        public void okMsgInd(int seq) {
            dataProtocol.sendAckMsg(seq);

            if (seq == okSeqRecv) {
                Debug.debug3(8, "CP[", index, "]: okMsgInd dup: ", Integer.toString(seq));
                return;
            }
            okSeqRecv = seq;

            // Leaving RINGING stops ringingResendTimer in setState.
            setState(State.CONNECTED);
        }

        @Override
        public void cancelMsgInd(int seq, int reason) {
            // A cancel before the answer ends the call with the peer's reason.
            dataProtocol.sendCancelAckMsg(seq);
            setState(State.IDLE, reason);
        }

        @Override
        public void notifyMsgInd(int seq, int epttVersion, int[] memberList) {
            processNotify(seq, epttVersion, memberList);
        }

        @Override
        public void emergencyStateMsgInd(int seq, EmergencyState state,
                                         int epttVersion, int[] participantIndicies) {
            dataProtocol.sendEmergencyStateAckMsg(seq);
            observer.emergencyStateInd(state, epttVersion, participantIndicies);
        }

    }

    /**
     * Active-call state. Floor control runs here, repeated invites renegotiate the data
     * description, and an OK this side sent on entry is resent until ACK.
     */
    private final class ConnectedState extends BaseState {
        public State getState() {
            return State.CONNECTED;
        }

        @Override
        public void endCall(int reason) {
            // The state changes to BYE before the Bye is sent. CONNECTED's exit actions (OK retry
            // cancelled, packet freed, timers stopped, callEndedInd) run first, and BYE's entry
            // schedules the retry; byeState.resendPacket is filled in right after.
            setState(State.BYE, reason);
            byeState.resendPacket = dataProtocol.sendByeMsg(byeSeqSend, reason);
            if (byeState.resendPacket == null) {
                // If no Bye packet was produced, the call drops to IDLE; CONNECTED's exit already
                // ran when BYE was entered.
                setState(State.IDLE);
                observer.error(Observer.Error.FATAL, "null packet");
            }
        }

        @Override
        public boolean floorRequest() {
            // During a release a new request is refused through floorDenyInd, yet the method still
            // returns true.
            if (floorState == FloorState.RELEASE) {
                Debug.debug2(2, "CP[", index, "]: Floor is being released. Deny this one");
                observer.floorDenyInd();
                return true;
            }
            // A request already pending, or a floor already held, makes this a no-op that still
            // reports success.
            if (floorState == FloorState.REQUEST || floorState == FloorState.REQUEST_OVERRIDE ||
                    floorState == FloorState.GRANTED) {
                Debug.debug4(8, "CP[", index, "]: FloorState is ", Integer.toString(floorState),
                        " in FloorRequest. Ignoring.");
                return true;
            }
            // A TAKEN floor can be requested only when the last floor-taken message allowed
            // override.
            if (floorState == FloorState.TAKEN && !overridePossible) {
                Debug.debug2(8, "CP[", index, "]: Floor not IDLE or overridable in FloorRequest");
                return false;
            }
            floorRequestStartTime = util.getTimeMs();
            sqmTxReport = new VoiceQualityTxReport();
            dataProtocol.sendFloorRequestMsg(floorRequestSeqSend);
            // Any floor state other than IDLE that gets here, that is TAKEN with override allowed
            // or INVALID, is recorded as REQUEST_OVERRIDE, keeping the current talker index.
            if (floorState == FloorState.IDLE) {
                setFloorState(FloorState.REQUEST, floorTakenIndex);
            } else {
                setFloorState(FloorState.REQUEST_OVERRIDE, floorTakenIndex);
            }
            floorMsgResendTimer.start(floorState);
            return true;
        }

        @Override
        public boolean floorRelease() {
            if (!(floorState == FloorState.REQUEST || floorState == FloorState.REQUEST_OVERRIDE ||
                    floorState == FloorState.GRANTED)) {
                return false;
            }
            Debug.debug2(8, "CP[", index, "]: floor release pending");
            floorReleasePending = true;
            // The release message is sent once the data protocol reports send complete.
            return true;
        }

        @Override
        public boolean setEmergencyState(EmergencyState state) {
            dataProtocol.sendEmergencyStateMsg(emergencyStateSeqSend++, emergencyState);
            emergencyStateResendTimer.start();
            return true;
        }

        @Override
        public void adhocInviteMsgInd(int seq,
                                      int callid,
                                      boolean reInvite,
                                      int callType,
                                      DataDescription description,
                                      CallTimersIE callTimers,
                                      int originatorUid,
                                      String originator,
                                      int version,
                                      int numEntries,
                                      int[] entries) {
            if (callid != CallProc.this.callid) {
                Debug.debug5(2, "CP[", index, "]: CallId mismatch in inviteMsgInd: ",
                        Integer.toString(callid), " != ", Integer.toString(CallProc.this.callid));
                return;
            }
            // A re-invite for the current call updates the running data protocol's description and
            // is answered with a fresh OK. That OK is freed at once rather than retained, so it is
            // not retransmitted.
            dataProtocol.updateDesc(description);
            Packet p = dataProtocol.sendOkMsg(seq);
            if (p == null) {
                setState(State.IDLE);
                observer.error(Observer.Error.FATAL, "null packet");
                return;
            }
            network.freePacket(p);
        }

        @Override
        public void groupInviteMsgInd(int seq,
                                      int callid,
                                      boolean override,
                                      boolean reInvite,
                                      boolean emergency,
                                      DataDescription description,
                                      CallTimersIE callTimers,
                                      int originatorUid,
                                      String originator,
                                      int gid) {
            if (callid != CallProc.this.callid) {
                Debug.debug5(2, "CP[", index, "]: CallId mismatch in inviteMsgInd: ",
                        Integer.toString(callid), " != ", Integer.toString(CallProc.this.callid));
                return;
            }
            dataProtocol.updateDesc(description);
            Packet p = dataProtocol.sendOkMsg(seq);
            if (p == null) {
                setState(State.IDLE);
                observer.error(Observer.Error.FATAL, "null packet");
                return;
            }
            network.freePacket(p);
        }

        @Override
        public void okMsgInd(int seq) {
            // A repeated OK, meaning our ACK was lost, is answered again; the state does not
            // change.
            dataProtocol.sendAckMsg(seq);
        }

        @Override
        public void ackMsgInd(int seq) {
            Debug.debug2(8, "CP[", index, "]: ackMsgInd in connected state");
            // The ACK for the OK this side sent ends its retransmission; the packet stays retained
            // until setState frees it on leaving CONNECTED.
            util.cancelTimer(resendTimer);
        }

        @Override
        public void byeMsgInd(int seq, boolean surveyInd, int reason) {
            Debug.debug3(8, "CP[", index, "]: byeMsgInd: reason=", Integer.toString(reason));
            // A peer Bye is acknowledged and ends the call with the peer's reason.
            supervisionTimer.kick();
            dataProtocol.sendByeAckMsg(seq);
            setState(State.IDLE, reason);
        }
        @Override
        public void cancelMsgInd(int seq, int reason) {
            supervisionTimer.kick();
            dataProtocol.sendCancelAckMsg(seq);
            setState(State.IDLE, reason);
        }
        @Override
        public void floorIdleMsgInd(int seq) {
            // An idle floor does not stop retries of an outstanding request; for any other floor
            // state the resend timer is stopped.
            if (!(floorState == FloorState.REQUEST || floorState == FloorState.REQUEST_OVERRIDE)) {
                floorMsgResendTimer.stop();
            }
            supervisionTimer.kick();
            LocationInfo currentLocation = null;
            if (location != null) {
                currentLocation = location.getCurrentLocation(false);
            }
            // Receive statistics are finalised only when this side was listening, just before the
            // idle ack carries them.
            if (floorState == FloorState.TAKEN) {
                updateSqmRxReport();
            }
            dataProtocol.sendFloorIdleAckMsg(seq, currentLocation, sqmRxReport);
            // A release still pending at idle time no longer needs sending. The floor is treated
            // as GRANTED so the block below moves it to IDLE and notifies the observer.
            if (floorReleasePending) {
                floorMsgResendTimer.stop();
                floorReleasePending = false;
                floorState = FloorState.GRANTED;
            }
            // IDLE needs nothing, and REQUEST and REQUEST_OVERRIDE keep waiting for their grant.
            // GRANTED, TAKEN, RELEASE and INVALID all end at IDLE with floorIdleInd; RELEASE also
            // advances the release number, since the idle answers it.
            if (!(floorState == FloorState.IDLE ||
                    floorState == FloorState.REQUEST ||
                    floorState == FloorState.REQUEST_OVERRIDE)) {
                if (floorState == FloorState.RELEASE) {
                    floorReleaseSeqSend = (floorReleaseSeqSend+1)%256;
                }
                floorTakenPingTimer.stop();
                setFloorState(FloorState.IDLE, -1);
                observer.floorIdleInd();
            }
        }

        @Override
        public void floorTakenMsgInd(int seq, int participantIndex, int globalSequenceStart,
                                     boolean overridePossible) {
            floorMsgResendTimer.stop();
            supervisionTimer.kick();
            dataProtocol.sendFloorTakenAckMsg(seq);
            // A repeat from the current talker is only acknowledged. REQUEST_OVERRIDE counts here
            // because floorTakenIndex still names the talker being overridden.
            if ((floorState == FloorState.TAKEN || floorState == FloorState.REQUEST_OVERRIDE) &&
                    participantIndex == floorTakenIndex) {
                // Duplicate
                return;
            }
            CallProc.this.overridePossible = overridePossible;
            // Before the new talker is announced, the observer is told what was lost: revoke if
            // this side held the floor, idle if someone else did.
            if (floorState == FloorState.GRANTED) {
                observer.floorRevokeInd();
            } else if (floorState == FloorState.TAKEN) {
                observer.floorIdleInd();
            }
            // An overridable taken during a plain request turns it into REQUEST_OVERRIDE. The
            // first setFloorState resets the receive report and records the talker; the second
            // switches state with no further reset, because the old state is then TAKEN.
            if (floorState == FloorState.REQUEST && overridePossible) {
                Debug.debug2(8, "CP[", participantIndex, "]: setting request override from floor taken");
                setFloorState(FloorState.TAKEN, participantIndex);
                setFloorState(FloorState.REQUEST_OVERRIDE, participantIndex);
            } else if (floorState != FloorState.REQUEST_OVERRIDE) {
                setFloorState(FloorState.TAKEN, participantIndex);
            }
            // The ping timer is restarted on every non-duplicate taken, even in REQUEST_OVERRIDE,
            // but it sends pings only while the floor is TAKEN.
            floorTakenPingTimer.start();
            dataProtocol.setGlobalSequenceStart(globalSequenceStart);
            observer.floorTakenInd(participantIndex, overridePossible);
        }
        /**
         * Mirrors floorTakenMsgInd, passing the talker's name and protocol version to the
         * observer.
         */
        @Override
        public void floorTakenNameMsgInd(int seq, int epptVersion, int participantIndex, String name,
                                         int globalSequenceStart, boolean overridePossible) {
            floorMsgResendTimer.stop();
            supervisionTimer.kick();
            dataProtocol.sendFloorTakenAckMsg(seq);
            if ((floorState == FloorState.TAKEN || floorState == FloorState.REQUEST_OVERRIDE) &&
                    participantIndex == floorTakenIndex) {
                // Duplicate
                return;
            }
            CallProc.this.overridePossible = overridePossible;
            if (floorState == FloorState.GRANTED) {
                observer.floorRevokeInd();
            } else if (floorState == FloorState.TAKEN) {
                observer.floorIdleInd();
            }
            if (floorState == FloorState.REQUEST && overridePossible) {
                Debug.debug2(8, "CP[", participantIndex, "]: setting request override from floor taken");
                setFloorState(FloorState.TAKEN, participantIndex);
                setFloorState(FloorState.REQUEST_OVERRIDE, participantIndex);
            } else if (floorState != FloorState.REQUEST_OVERRIDE) {
                setFloorState(FloorState.TAKEN, participantIndex);
            }
            floorTakenPingTimer.start();
            dataProtocol.setGlobalSequenceStart(globalSequenceStart);
            observer.floorTakenNameInd(epptVersion, participantIndex, name, overridePossible);
        }
        @Override
        public void floorGrantMsgInd(int seq, int globalSequenceStart) {
            // As in TRYING, a grant that arrives during a release is dropped without an
            // acknowledgement.
            if (floorState == FloorState.RELEASE) {
                Debug.debug2(2, "CP[", index, "]: Unwanted FloorGrant in State/FloorState: Connected/Release");
                return;
            }
            Debug.debug3(8, "CP[", index, "]: FloorGrant in State/FloorState: Connected/", Integer.toString(floorState));
            floorMsgResendTimer.stop();
            supervisionTimer.kick();
            LocationInfo currentLocation = null;
            if (location != null) {
                currentLocation = location.getCurrentLocation(false);
            }
            // A repeated grant while already GRANTED is acknowledged but changes nothing and does
            // not recompute the request duration.
            if (floorState != FloorState.GRANTED) {
                sqmTxReport.floorRequestDuration = (int)(util.getTimeMs() - floorRequestStartTime);
            }
            sqmTxReport.networkType = network.getNetworkType();
            sqmTxReport.signalStrength = network.getSignalStrength();
            dataProtocol.sendFloorGrantAckMsg(seq, currentLocation, sqmTxReport);
            if (floorState != FloorState.GRANTED) {
                // Grants for both kinds of request advance the request number; 255 wraps to 0.
                if (floorState == FloorState.REQUEST || floorState == FloorState.REQUEST_OVERRIDE) {
                    floorRequestSeqSend = (floorRequestSeqSend+1)%256;
                }
                if (floorReleasePending  || floorState == FloorState.IDLE) {
                    // A grant arriving while the floor is idle is released right away.
                    Debug.debug2(8, "CP[", index, "]: Process pending floor release");
                    floorReleasePending = false;
                    dataProtocol.sendFloorReleaseMsg(floorReleaseSeqSend, sqmTxReport);
                    setFloorState(FloorState.RELEASE, floorTakenIndex);
                    floorMsgResendTimer.start(FloorState.RELEASE);
                    dataProtocol.setGlobalSequenceStart(globalSequenceStart);
                    dataProtocol.startSending();
                    dataProtocol.flushVoiceQueue();
                    dataProtocol.stopRecording();
                } else {
                    // An override grant first clears the previous talker: the ping timer stops and
                    // the floor passes through IDLE with floorIdleInd, then reaches GRANTED with
                    // floorGrantInd.
                    if (floorState == FloorState.REQUEST_OVERRIDE) {
                        floorTakenPingTimer.stop();
                        setFloorState(FloorState.IDLE, -1);
                        observer.floorIdleInd();
                    }
                    setFloorState(FloorState.GRANTED, -1);
                    observer.floorGrantInd();
                    dataProtocol.setGlobalSequenceStart(globalSequenceStart);
                    dataProtocol.startSending();
                }
            }
        }

        /**
         * A field of the shared connectedState object, so it persists across calls. Starting at 0
         * lets the first activity at a time above 2000 kick immediately.
         */
        private long lastVoiceActivityKick = 0;

        @Override
        public void voiceActivityInd() {
            long now = util.getTimeMs();
            // Example: with the last kick at 0, activity at 5000 kicks (gap 5000); activity at
            // 6500 does not (gap 1500); activity at 7100 kicks again (gap 2100).
            if ((now - lastVoiceActivityKick) > VOICE_ACTIVITY_KICK_MIN_KICK_INTERVAL) {
                lastVoiceActivityKick = now;
                supervisionTimer.kick();
            }
        }

        @Override
        public void locationMsgInd(int participantIndex, LocationInfo location) {
            // Peer locations are passed up only in CONNECTED; the other states log and drop them.
            observer.locationInd(participantIndex, location);
        }

        @Override
        public void floorDenyMsgInd(int seq) {
            floorMsgResendTimer.stop();
            supervisionTimer.kick();
            dataProtocol.sendFloorDenyAckMsg(seq);
            // A deny matters only to a pending request. With the data protocol in state 5 the
            // floor returns to TAKEN with no talker index; otherwise it stays in its request
            // state.
            if (floorState == FloorState.REQUEST || floorState == FloorState.REQUEST_OVERRIDE) {
                if (dataProtocol.getState() == 5) {
                    Debug.debug2(8, "CP[", index, "]: Got floor deny while playing. Re-enter taken state");
                    setFloorState(FloorState.TAKEN, -1);
                }
                observer.floorDenyInd();
            }
        }

        @Override
        public void floorRevokeMsgInd(int seq) {
            floorMsgResendTimer.stop();
            supervisionTimer.kick();
            dataProtocol.sendFloorRevokeAckMsg(seq);
            // Revoke clears any non-idle floor, including REQUEST and TAKEN, and the observer
            // hears floorRevokeInd whenever it does.
            if (floorState != FloorState.IDLE) {
                setFloorState(FloorState.IDLE, -1);
                observer.floorRevokeInd();
            }
        }

        @Override
        public void notifyMsgInd(int seq, int epttVersion, int[] memberList) {
            processNotify(seq, epttVersion, memberList);
        }

        @Override
        public void emergencyStateMsgInd(int seq, EmergencyState state,
                                         int epttVersion, int[] participantIndicies) {
            dataProtocol.sendEmergencyStateAckMsg(seq);
            observer.emergencyStateInd(state, epttVersion, participantIndicies);
        }

        public void timeout() {
            Debug.debug2(2, "CP[", index, "]: Timeout waiting for Ack");
            // Doubling back-off with the defaults (period 500, two retries): the first expiry
            // after 500 resends the OK and waits 1000; the second resends and waits 2000; the
            // third makes the count 3, above the limit, so the call drops to IDLE with
            // PACKET_TIMEOUT.
            if (++resendCount <= callTimers.maxResends) {
                dataProtocol.resendPacket(resendPacket);
                util.scheduleTimer(resendTimer, callTimers.resendTimer * (1<<resendCount));
            } else {
                setState(State.IDLE);
                observer.error(Observer.Error.PACKET_TIMEOUT, null);
            }
        }
    }


    /**
     * Waits for ByeAck after this side hangs up; the Bye packet is retained and resent with
     * doubling delays.
     */
    private final class ByeState extends BaseState {
        public State getState() {
            return State.BYE;
        }
        @Override
        public void byeMsgInd(int seq, boolean surveyInd, int reason) {
            Debug.debug3(8, "CP[", index, "]: byeMsgInd: reason=", Integer.toString(reason));
            // Crossing Byes: the peer's Bye is acknowledged and ends the call with the peer's
            // reason, without waiting for our own ack.
            dataProtocol.sendByeAckMsg(seq);
            setState(State.IDLE, reason);
        }
        @Override
        public void byeAckMsgInd(int seq) {
            // Bye's number advances only on its ack, so every retry of one Bye shares a number and
            // the next call's Bye uses the next one; 255 wraps to 0.
            byeSeqSend = (byeSeqSend+1)%256;
            setState(State.IDLE);
        }
        @Override
        public void timeout() {
            Debug.debug2(2, "CP[", index, "]: Timeout waiting for ByeAck");
            // Same schedule as ConnectedState.timeout: the retained Bye is resent after delays of
            // 500 and then 1000 with the defaults, and the call is dropped to IDLE when the third
            // expiry exceeds the limit.
            if (++resendCount <= callTimers.maxResends) {
                dataProtocol.resendPacket(resendPacket);
                util.scheduleTimer(resendTimer, callTimers.resendTimer * (1<<resendCount));
            } else {
                setState(State.IDLE);
                observer.error(Observer.Error.PACKET_TIMEOUT, null);
            }
        }
    }

    private final class CancelState extends BaseState {
        public State getState() {
            return State.CANCEL;
        }
        @Override
        public void cancelAckMsgInd(int seq) {
            // As with Bye, the Cancel number advances only on its ack and wraps after 255.
            cancelSeqSend = (cancelSeqSend+1)%256;
            setState(State.IDLE);
        }
        @Override
        public void timeout() {
            Debug.debug2(2, "CP[", index, "]: Timeout waiting for CancelAck");
            // Retries stop early once the data protocol is no longer running, and the error then
            // names the socket rather than a packet timeout.
            if (++resendCount <= callTimers.maxResends && dataProtocol.isRunning()) {
                dataProtocol.resendPacket(resendPacket);
                util.scheduleTimer(resendTimer, callTimers.resendTimer * (1<<resendCount));
            } else {
                setState(State.IDLE);
                if (dataProtocol.isRunning()) {
                    observer.error(Observer.Error.PACKET_TIMEOUT, null);
                } else {
                    observer.error(Observer.Error.DATA_SOCKET_FAILURE, null);
                }
            }
        }
    }

    /**
     * Has no handlers of its own: only online() leaves OFFLINE for IDLE, and stop() leaves it for
     * STOPPED.
     */
    private final class OfflineState extends BaseState {
        public State getState() {
            return State.OFFLINE;
        }
    }

    /**
     * Watchdog for TRYING, RINGING and CONNECTED. setState starts it on entering those states and
     * stops it on teardown, and peer traffic kicks it back to a full period.
     */
    private final class SupervisionTimer extends Util.Timer {
        SupervisionTimer() { name = "CP[" + index + "]: SupervisionTimer"; }
        public void start() {
            util.scheduleTimer(this, callTimers.supervisionTimer);
        }
        void kick() {
            // Kicks outside the three call states are only logged, so stray messages in BYE,
            // CANCEL or IDLE cannot start it.
            if (getState() == State.CONNECTED || getState() == State.TRYING || getState() == State.RINGING) {
                util.scheduleTimer(this, callTimers.supervisionTimer);
            } else {
                Debug.debug3(8, "CP[", index, "]: kick supervision timer in state ", getState());
            }
        }
        public void stop() {
            util.cancelTimer(this);
        }
        @Override
        public void expired() {
            State currentState = CallProc.this.currentState.getState();
            Debug.debug3(2, "CP[", index, "]: Supervision timer expired in state ", currentState);
            // Reason 5 is used for attempts that never connected, 12 for connected calls and 0
            // otherwise; the error reaches the observer after callEndedInd.
            if (currentState == State.TRYING || currentState == State.RINGING) {
                setState(State.IDLE, 5);
            } else if (currentState == State.CONNECTED) {
                setState(State.IDLE, 12);
            } else {
                setState(State.IDLE);
            }
            observer.error(Observer.Error.SUPERVISION_FAILURE, null);
        }
    }

    /**
     * While the floor is TAKEN, sends a ping with the current receive report every
     * floorTakenPingTimer period; on expiry in any other floor state it stops by not rescheduling.
     */
    private final class FloorTakenPingTimer extends Util.Timer {
        FloorTakenPingTimer() { name = "CP[" + index + "]: FloorTakenPingTimer"; }
        public void start() {
            util.scheduleTimer(this, callTimers.floorTakenPingTimer);
        }
        public void stop() {
            util.cancelTimer(this);
        }
        @Override
        public void expired() {
            if (floorState == FloorState.TAKEN) {
                updateSqmRxReport();
                dataProtocol.sendFloorTakenPingMsg(floorTakenPingSeqSend, sqmRxReport);
                // Ping numbers advance on every send and wrap after 255.
                floorTakenPingSeqSend = (floorTakenPingSeqSend+1)%256;
                util.scheduleTimer(this, callTimers.floorTakenPingTimer);
            } else {
                Debug.debug3(2, "CP[", index, "]: FloorTakenPing expired in floor state ", Integer.toString(floorState));
            }
        }
    }

    /**
     * Retransmits the last floor request or release. resendState is fixed by start, so a later
     * floor change does not alter what gets resent until start is called again.
     */
    private final class FloorMsgResendTimer extends Util.Timer {
        private int resendCount = 0;
        private int resendState = FloorState.IDLE;
        FloorMsgResendTimer() { name = "CP[" + index + "]: FloorMsgResendTimer"; }
        public void start(int state) {
            resendCount = 0;
            resendState = state;
            util.scheduleTimer(this, callTimers.floorResendTimer);
        }
        public void stop() {
            util.cancelTimer(this);
        }
        @Override
        public void expired() {
            Debug.debug1(2, "CP: FloorMsgResendTimer expired in CpState ", currentState.getState());
            // With the defaults (period 300, two retries): the first expiry resends and waits 600,
            // the second resends and waits 1200, and the third exceeds the limit and ends the
            // whole call with PACKET_TIMEOUT.
            if (++resendCount <= callTimers.maxFloorResends) {
                if (resendState == FloorState.REQUEST || resendState == FloorState.REQUEST_OVERRIDE) {
                    dataProtocol.sendFloorRequestMsg(floorRequestSeqSend);
                    sqmTxReport.floorRequestResendCount++;
                    util.scheduleTimer(this, callTimers.floorResendTimer * (1<<resendCount));
                } else if (resendState == FloorState.RELEASE) {
                    dataProtocol.sendFloorReleaseMsg(floorReleaseSeqSend, sqmTxReport);
                    util.scheduleTimer(this, callTimers.floorResendTimer * (1<<resendCount));
                }
            } else {
                setState(State.IDLE);
                observer.error(Observer.Error.PACKET_TIMEOUT, null);
            }
        }
    }

    /**
     * Resends Ringing every RINGING_RESEND_TIMEOUT, each time with a new number, for as long as
     * the call is RINGING; setState stops it on leaving RINGING.
     */
    private final class RingingResendTimer extends Util.Timer {
        RingingResendTimer() { name = "CP: RingingResendTimer"; }
        public void start() {
            util.scheduleTimer(this, RINGING_RESEND_TIMEOUT);
        }
        public void stop() {
            util.cancelTimer(this);
        }
        @Override
        public void expired() {
            if (getState() == State.RINGING) {
                dataProtocol.sendRingingMsg(ringingSeqSend++);
                start();
            } else {
                Debug.debug3(2, "CP[", index, "]: RingingResendTimer expired in state ", getState());
            }
        }
    }

    /**
     * Retries the emergency-state message at a fixed period, each retry with a new number, until
     * an ack stops it in any state; after maxResends retries the call is dropped to IDLE.
     */
    private final class EmergencyStateResendTimer extends Util.Timer {
        private int resendCount = 0;
        EmergencyStateResendTimer() { name = "CP[" + index + "]: EmergencyStateResendTimer"; }
        public void start() {
            resendCount = 0;
            util.scheduleTimer(this, EMERGENCY_STATE_RESEND_TIMEOUT);
        }
        public void stop() {
            util.cancelTimer(this);
        }
        @Override
        public void expired() {
            Debug.debug1(2, "CP: EmergencyStateResendTimer expired in CpState ", currentState.getState());
            if (++resendCount <= callTimers.maxResends) {
                dataProtocol.sendEmergencyStateMsg(emergencyStateSeqSend++, emergencyState);
                util.scheduleTimer(this, EMERGENCY_STATE_RESEND_TIMEOUT);
            } else {
                setState(State.IDLE);
                observer.error(Observer.Error.PACKET_TIMEOUT, null);
            }
        }
    }

    /**
     * Transitions without a reason report 0 to callEndedInd.
     */
    private void setState(State newState) {
        setState(newState, 0);
    }

    /**
     * The one place where the call state changes. It runs the exit step for the old state, then
     * either the shared teardown for IDLE, OFFLINE and STOPPED or the entry step for a call state,
     * and finally stateChangeInd. Moving from IDLE or OFFLINE to the same state runs the teardown
     * again.
     */
    private void setState(State newState, int reason) {
        final State cs = currentState.getState();
        Debug.debug7(4, "CP[", index, "]: State Change: ", cs, "->", newState, ", Reason=", Integer.toString(reason));

        // Leaving IDLE clears the OK and notify memory, so the first of each in the new call is
        // not taken for a repeat.
        if (cs == State.IDLE) {
            okSeqRecv = -1;
            notifySeqRecv = -1;
        } else if (cs == State.TRYING) {
            util.cancelTimer(tryingState.resendTimer);
            // An outgoing attempt counts as ended when it goes to IDLE, CANCEL, OFFLINE or
            // STOPPED; moving on to RINGING or CONNECTED reports nothing.
            if (newState == State.IDLE || newState == State.CANCEL ||
                    newState == State.OFFLINE || newState == State.STOPPED) {
                observer.callEndedInd(reason);
            }
        } else if (cs == State.RINGING) {
            ringingResendTimer.stop();
            util.cancelTimer(ringingState.resendTimer);
            if (newState == State.IDLE || newState == State.CANCEL ||
                    newState == State.OFFLINE || newState == State.STOPPED) {
                observer.callEndedInd(reason);
            }
        } else if (cs == State.CONNECTED) {
            util.cancelTimer(connectedState.resendTimer);
            if (connectedState.resendPacket != null) {
                network.freePacket(connectedState.resendPacket);
                connectedState.resendPacket = null;
            }
            floorTakenPingTimer.stop();
            supervisionTimer.stop();
            floorMsgResendTimer.stop();
            observer.callEndedInd(reason);
        } else if (cs == State.BYE) {
            util.cancelTimer(byeState.resendTimer);
            if (byeState.resendPacket != null) {
                network.freePacket(byeState.resendPacket);
                byeState.resendPacket = null;
            }
        } else if (cs == State.CANCEL) {
            util.cancelTimer(cancelState.resendTimer);
            if (cancelState.resendPacket != null) {
                network.freePacket(cancelState.resendPacket);
                cancelState.resendPacket = null;
            }
        }
        // Shared teardown: every call timer is stopped and the data protocol shut down, the call
        // id returns to 65535, the floor returns to IDLE and the emergency state is cleared.
        if (newState == State.IDLE || newState == State.OFFLINE || newState == State.STOPPED) {
            if (needLocationUpdating) {
                needLocationUpdating = false;
                observer.setNeedLocationUpdating(false);
            }
            emergencyStateResendTimer.stop();
            floorTakenPingTimer.stop();
            supervisionTimer.stop();
            floorMsgResendTimer.stop();
            dataProtocol.stop();
            callid = 65535;
            // setFloorState here also clears floorTakenIndex and, unless the floor was TAKEN, the
            // receive report.
            setFloorState(FloorState.IDLE, -1);
            emergencyState = EmergencyState.NO_EMERGENCY;
            floorReleasePending = false;
            if (newState == State.STOPPED) {
                currentState = stoppedState;
            } else {
                if (newState == State.OFFLINE) {
                    currentState = offlineState;
                } else {
                    currentState = idleState;
                }
            }
        } else {
            // Entry steps: TRYING and RINGING start supervision; CONNECTED also requests location
            // updates; BYE and CANCEL reset their retry count and arm the first retransmission.
            if (newState == State.TRYING) {
                supervisionTimer.start();
                currentState = tryingState;
            } else if (newState == State.RINGING) {
                supervisionTimer.start();
                currentState = ringingState;
            } else if (newState == State.CONNECTED) {
                if (!needLocationUpdating) {
                    needLocationUpdating = true;
                    observer.setNeedLocationUpdating(true);
                }
                supervisionTimer.start();
                currentState = connectedState;
            } else if (newState == State.BYE) {
                // The Bye timer is armed before ConnectedState.endCall stores the packet, so the
                // retry relies on that store following immediately after this call returns.
                byeState.resendCount = 0;
                util.scheduleTimer(byeState.resendTimer, callTimers.resendTimer);
                currentState = byeState;
            } else if (newState == State.CANCEL) {
                cancelState.resendCount = 0;
                util.scheduleTimer(cancelState.resendTimer, callTimers.resendTimer);
                currentState = cancelState;
            }
        }
        // Sent after currentState has changed, so an observer that calls getState() sees the new
        // value.
        observer.stateChangeInd(newState);
    }

    /**
     * Shared by TRYING, RINGING and CONNECTED: refresh supervision, acknowledge every notify, and
     * pass each sequence number up once.
     */
    private void processNotify(int seq, int epttVersion, int[] memberList) {
        Debug.debug5(8, "CP[", index, "]: notify version=", epttVersion, ", count=", Integer.toString(memberList.length));
        supervisionTimer.kick();
        dataProtocol.sendNotifyAckMsg(seq);

        if (notifySeqRecv == seq) {
            Debug.debug3(8, "CP[", index, "]: notifyMsgInd dup: ", Integer.toString(seq));
            return;
        }
        notifySeqRecv = seq;
        observer.notifyInd(epttVersion, memberList);
    }

    /**
     * Starts the data protocol for a new call, or does nothing and succeeds when one is already
     * running. Only media types 0 and 2 are accepted. Type 2, or a voice-privacy layer at version
     * 3, needs a key loaded through voicePrivacy, and only type 2 turns voice privacy on and
     * notifies the observer.
     */
    private boolean startDataProtocol(DataDescription description) {
        if (!dataProtocol.isRunning()) {
            if (description.mediaType != 0 &&
                    description.mediaType != 2) {
                Debug.debug3(2, "CP[", index, "]: Unsupported media type received: ", Integer.toString(description.mediaType));
                return false;
            } else {
                if (description.mediaType == 2 ||
                        (voicePrivacy != null && voicePrivacy.getVoicePrivacyVersion() == 3)) {
                    if (voicePrivacy == null) {
                        Debug.debug2(1, "CP[", index, "]: Tried to start secure call with no VP layer");
                        return false;
                    } else {
                        voicePrivacy.setKey(index, description.key, description.nonce);
                    }
                }
                if (description.mediaType == 2) {
                    Debug.debug2(1, "CP[", index, "]: This is a secure call");
                    dataProtocol.setVoicePrivacyActive(true);
                    observer.voicePrivacyActiveInd();
                } else {
                    Debug.debug2(1, "CP[", index, "]: This is an insecure call");
                    dataProtocol.setVoicePrivacyActive(false);
                }
                // Success depends on dataProtocol.start's result; the flags come from the
                // signalling protocol's voice-privacy setting and from its server version being at
                // least 12.
                return dataProtocol.start(description,
                        callid,
                        epttProtocol.getUseVoicePrivacy(), epttProtocol.getServerProtocolVersion() >= 12,
                        voiceTos);
            }
        }
        return true;
    }

    /**
     * Integer codes kept in floorState; INVALID is what invites set before any floor message
     * arrives.
     */
    private static final class FloorState {
        static final int INVALID = -1;
        static final int IDLE = 0;
        static final int REQUEST = 1;
        static final int GRANTED = 2;
        static final int TAKEN = 3;
        static final int RELEASE = 4;
        static final int REQUEST_OVERRIDE = 5;
        private FloorState() {}
    }

    /**
     * Records the talker, then changes the floor state. The receive report is reset first unless
     * the floor is leaving TAKEN, so statistics gathered while listening survive until floor idle
     * or a ping reads them. The old state is tested before the assignment, so entering TAKEN from
     * any other state starts a fresh report.
     */
    private void setFloorState(int newFloorState, int participantIndex) {
        floorTakenIndex = participantIndex;
        if (floorState != FloorState.TAKEN) {
            initSqmRxReport();
        }
        floorState = newFloorState;
    }

    /**
     * Starts a new receive report and zeroes the delay counters, so the next packet only sets
     * sqmLastTimestamp.
     */
    private void initSqmRxReport() {
        sqmRxReport = new VoiceQualityRxReport();
        sqmLastTimestamp = 0;
        sqmDelayCount = 0;
        sqmAvgDelay = 0;
        sqmMaxDelay = 0;
    }

    /**
     * Fills the receive report with current network readings and, once at least one delay sample
     * exists, sets the integer average and the maximum delay; with no samples, valid keeps the
     * value the fresh report started with.
     */
    private void updateSqmRxReport() {
        sqmRxReport.networkType = network.getNetworkType();
        sqmRxReport.signalStrength = network.getSignalStrength();
        if (sqmDelayCount > 0) {
            sqmRxReport.valid = 1;
            sqmRxReport.avgDelay = sqmAvgDelay / sqmDelayCount;
            sqmRxReport.maxDelay = sqmMaxDelay;
        }
    }
}
