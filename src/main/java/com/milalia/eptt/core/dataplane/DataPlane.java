/*
 * Runs one voice channel's media path over a UDP socket. It records and sends encoded voice blobs,
 * puts received blobs back in sequence order and plays them, and parses and queues the small
 * signalling elements carried beside the voice. Socket and voice-engine callbacks become events on
 * the event queue, and each event's process method checks the current socket and voice state
 * before acting. A single int state (IDLE, RECORD, WAITTOSEND, RECORDANDSEND, SEND, PLAY) gates
 * most steps, and setState sends or drops the blob queue as it changes. Subclasses supply
 * reconnect, packet dispatch, blob packing and the protocol-specific senders, and results go
 * upward through Callbacks, which is used without null checks and so must be set first.
 */
package com.milalia.eptt.core.dataplane;

import com.milalia.eptt.core.common.EmergencyState;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.common.Protocol;
import com.milalia.eptt.core.common.VoiceQualityRxReport;
import com.milalia.eptt.core.common.VoiceQualityTxReport;
import com.milalia.eptt.core.signaling.ConnectionParams;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.EventQueue;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.Socket;
import com.milalia.eptt.core.platform.UdpSocket;
import com.milalia.eptt.core.platform.Voice;
import com.milalia.eptt.core.platform.Voice.VoiceBlob;
import com.milalia.eptt.core.platform.VoicePrivacy;
import com.milalia.eptt.core.platform.VoiceRecorder;
import com.milalia.eptt.core.voiceprivacy.KeyInvalidException;

import java.util.Iterator;
import java.util.UUID;
import java.util.Vector;

/**
 * The start and stop methods for recording, sending and playing are synchronized on this instance,
 * while event processing, sendBlobs and processSignals are not. The blob, signal, pool and
 * outbound queues each lock their own Vector.
 */
public abstract class DataPlane {
    // These are unchanged values that are stored locally for easy reference
    protected final int channelId;
    /**
     * Prefix for debug lines. start changes it to channelId-ownerChannelId, and teardown sets it
     * back to channelId alone.
     */
    protected String logTag;
    /**
     * Socket and voice callbacks are re-posted here as events, so their handling runs in later
     * process() calls rather than inside the callback.
     */
    protected final EventQueue eventQueue;

    // running is set to true by start() and cleared again by teardown().
    protected boolean running = false;
    /**
     * Stays 0x0c until start() sets it. processSignals compares it with 14 to decide whether
     * location and FloorTakenV13 payloads are decrypted and pad-checked in this class.
     */
    private int protocolVersion = 0x0c;

    // State variable for voice handling logic. This is how we know if we're
    // speaking or listening. Values are named by StateNames:
    // 0 IDLE, 1 RECORD, 2 WAITTOSEND, 3 RECORDANDSEND, 4 SEND, 5 PLAY.
    protected int state = 0;

    /**
     * Sequence number of the next outgoing voice blob, in the range 0..255. sendBlobs uses it for
     * encryption, recording and packing, then wraps it with % 256, so 255 is followed by 0.
     */
    private int txSeq = 0x00;
    /**
     * Sequence number expected next during playback. playBlob and fillHole each advance it by one
     * modulo 256, and onAudioPacket compares each incoming number against it.
     */
    protected int rxSeq = 0x00;
    /**
     * Written only by start and shown in the connected-event log line; it stays 0xffff until start
     * is called.
     */
    protected int dpId = 0xffff;
    /**
     * Reset to 0 by start().
     */
    protected int rxBlobCount = 0;
    /**
     * False until the first audio packet after start(). That packet's sequence number becomes
     * rxSeq, so playback begins wherever the sender's numbering is.
     */
    private boolean seqInitialized = false;

    // Connection parameters. Need this to reconnect etc
    protected ConnectionParams params = null;

    // Priority passed to start()
    protected int priority = 0;

    // Keep track of lower layer and reset our state
    private boolean lowerLayerDown = false;

    // Recorded voice blobs arrive in recordedVoiceBlob and are queued up for
    // sending while in a sending state. During playback, blobs missing from
    // the received sequence are synthesized in fillHole.
    protected final Voice voice;
    /**
     * May be null. The sequence-start calls and fillHole check for null before using it.
     */
    protected final VoicePrivacy voicePrivacy;

    // Dataplanes communicate over UDP sockets. Socket events are handled as
    // events on the event queue.
    protected boolean encrypted = false;
    /**
     * Set from start(). In processSignals it makes an HmacSignature element end parsing instead of
     * being skipped over.
     */
    protected boolean playbackEnabled = false;
    protected final Network network;
    /**
     * The current UDP socket, or null. Events carry the socket they came from and are ignored once
     * this field holds a different one. teardown closes it and returns it to network.
     */
    protected UdpSocket socket = null;
    protected final SocketListener socketListener;
    /**
     * Becomes true only when a SocketConnectedEvent for the current socket is processed while
     * running. Until then, sendSignal parks packets in outboundQueue. teardown clears it together
     * with the socket.
     */
    protected boolean socketReady = false;

    // Signalling packets are taken from a fixed pool and queued for sending.
    private Vector sigPool = new Vector(16);
    /**
     * FIFO of filled SigPackets waiting for a subclass to take them with nextPendingSig.
     * hasPendingSig scans it so that the same ack type is not queued twice.
     */
    private Vector sigQueue = new Vector(16);

    /**
     * A signal held back until the socket is ready. sigType and seq are kept only so that the
     * later sendSignal call can log them.
     */
    protected final static class QueuedPacket {
        Packet packet;
        int sigType;
        int seq;

        QueuedPacket(Packet p, int t, int s) {
            packet = p;
            sigType = t;
            seq = s;
        }
    }

    // Signals waiting for the socket to become ready
    private Vector outboundQueue = new Vector(3);

    /**
     * Copy of the arguments of one out-of-order audio packet, enough to call playBlob later.
     * encryptedFlag is the packet's own flag, not the dataplane's encrypted field.
     */
    protected final static class HeldBlob {
        int seq;
        int vocoderFormat;
        int frameCount;
        byte[] blobData;
        boolean encryptedFlag;

        HeldBlob(int seq, int vocoderFormat, int frameCount, byte[] blobData,
                boolean encryptedFlag) {
            super();
            this.seq = seq;
            this.vocoderFormat = vocoderFormat;
            this.frameCount = frameCount;
            this.blobData = blobData;
            this.encryptedFlag = encryptedFlag;
        }
    }

    // This blob arrived ahead of the playback sequence number. We will play
    // it once the sequence catches up with it.
    private HeldBlob heldBlob = null;
    // Recorded audio blobs waiting to be put on the wire
    private Vector blobQueue = new Vector();

    // We use a callbacks interface to communicate up to the ptt control session.
    protected Callbacks callbacks = null;

    // Optional recorder for voice bursts
    private VoiceRecorder recorder = null;
    /**
     * Recorder burst key passed to start(). Both recorder and burstId must be non-null before any
     * blob is recorded or a burst is stopped.
     */
    private UUID burstId = null;

    /**
     * Upward notifications. They are called synchronously from event processing, the state methods
     * and processSignals, so an implementation that calls back into this dataplane runs nested
     * inside those calls.
     */
    public interface Callbacks {
        /**
         * Receives small integer codes. This class passes 0 after a socket connects, and other
         * values on key, padding, recorder and player errors.
         */
        void onStatus(int reason);

        /**
         * false after a SEND state empties its queue in sendBlobs; true after a recorder-stopped
         * error.
         */
        void onSendingDone(boolean error);

        /**
         * Called for each audio packet accepted in PLAY, before any resequencing or dropping.
         */
        void onPacketRx();

        void onFloorTaken(int cvp_u, int cvp_t, int gss, boolean privateCall);

        void onFloorTakenName(int cvp_u, int cpp, int cvp_t, String talkerAlias,
                int gss, boolean privateCall);

        /**
         * processSignals passes the element's cvp and cpp into the first two parameters, and
         * either a Radio ID string or null as radioID.
         */
        void onFloorTakenV13(int optionCnt, int cvp, int uid, String talkerAlias, int gss,
                boolean privateCall, String radioID);

        void onFloorDeny(int cvp);

        /**
         * no is -1 for the plain Notify element and the 16-bit number for NotifyV11. digits holds
         * the unpacked 4-bit values.
         */
        void onNotify(int cvp, int no, int[] digits);

        void onRinging(int cvp);

        void onRingingAck(int cvp);

        void onOk(int cvp);

        void onAck(int op);

        void onCancel(int oper, int reason);

        void onCancelAck(int oper);

        /**
         * failurePeerUnreachable is bit 0 of the Bye element's byte, and reason holds its
         * remaining bits shifted down.
         */
        void onBye(int oper, boolean failurePeerUnreachable, int reason);

        void onByeAck(int oper);

        void onFloorGrant(int op, int gss);

        void onFloorIdle(int op);

        void onFloorRevoke(int op);

        void onLocation(int op, LocationInfo locationInfo);

        void onLocationV13(int uid, LocationInfo locationInfo);

        void onEmergencyState(int cvp, EmergencyState emergencyState, int gss_u,
                int[] gss_u_list);

        void onEmergencyStateV13(int gcep, EmergencyState emergencyState, int gssToken,
                int[] gssTokenList);

        void onEmergencyStateAck(int cvp);

        void onEmergencyStateNack(int cvp);

        void onPlayTones(int oper, int[] toneList);

        void onTalkerNameAck(int talkerNameAckOper);

        /**
         * Called once after each blob that sendBlobs packs, whether or not the socket send
         * succeeded.
         */
        void onSendReady();

        /**
         * Called just before a successfully decoded blob is handed to the voice engine. It is not
         * called for synthesized holes.
         */
        void onPlayback();

        /**
         * Receives a count of blobs dropped or synthesized, which may be 0. A large resequencing
         * gap reports 255.
         */
        void onFillHoles(int numHoles);
    }

    // Used for logging
    public final static class StateNames {
        /**
         * Maps the state ints 0..5 to names for log lines; any other value reads UNKNOWN.
         */
        public static String nameOf(int state) {
            switch (state) {
                case 0:
                    return "IDLE";
                case 1:
                    return "RECORD";
                case 2:
                    return "WAITTOSEND";
                case 3:
                    return "RECORDANDSEND";
                case 4:
                    return "SEND";
                case 5:
                    return "PLAY";
            }
            return "UNKNOWN";
        }
    }

    // This sets up a leaf-level object ready to accept connections
    // and receive parameters.
    protected DataPlane(int channelId, EventQueue eventQueue, Network network, Voice voice,
            VoicePrivacy voicePrivacy) {
        this.channelId = channelId;
        this.logTag = Integer.toString(channelId);
        this.eventQueue = eventQueue;
        this.network = network;
        this.voice = voice;
        // Because the observer is registered here, recorded blobs and voice errors arrive as
        // events from construction on, not only after start(). stop() unregisters it by passing
        // null.
        voice.registerObserver(channelId, new VoiceListener());
        this.voicePrivacy = voicePrivacy;
        this.socketListener = new SocketListener();

        // The sixteen SigPackets are created once and then recycled. teardown returns queued ones
        // to this pool instead of creating new ones.
        for (int i = 0; i < 16; i++) {
            sigPool.addElement(new SigPacket());
        }
    }

    // Called when some upper layer is done with this dataplane instance. Release
    // everything.
    public final void stop() {
        // teardown runs while the voice observer is still registered, including voice.cleanup; the
        // observer is removed only afterward.
        teardown();
        // Unregister our voice observer.
        voice.registerObserver(channelId, null);
    }

    /**
     * Must be called before start, teardown or any event processing, because callbacks is used
     * without a null check.
     */
    public final void setCallbacks(Callbacks callback) {
        this.callbacks = callback;
    }

    /**
     * Optional. When null, the send, play and fill paths record nothing.
     */
    public final void setRecorder(VoiceRecorder recorder) {
        this.recorder = recorder;
    }

    // Start the dataplane. This is the first step in reaching a running state.
    // After this is called, running is set to true.
    //
    // start() resets some important state.
    protected boolean start(int protocolVersion, ConnectionParams param, int dpId, int ownerChannelId,
            boolean playbackEnabled, int priority, UUID burstId) {
        // A second start while running returns true without touching the sequence numbers, params,
        // logTag or burstId.
        if (running) {
            Debug.debug2(8, "DP[", logTag, "]: Already started");
            return true;
        }

        this.protocolVersion = protocolVersion;
        // Both sequence counters restart at 0 and seqInitialized is cleared, so the first received
        // packet sets rxSeq afresh.
        this.txSeq = 0x00;
        this.rxSeq = 0x00;
        this.dpId = dpId;
        this.logTag = Integer.toString(channelId) + "-" + ownerChannelId;
        this.playbackEnabled = playbackEnabled;
        this.rxBlobCount = 0;
        this.seqInitialized = false;
        this.params = param;
        this.priority = priority;
        this.burstId = burstId;

        // running must be true before reconnect(), because the socket events that reconnect leads
        // to are ignored or dropped while running is false.
        this.running = true;
        voice.start(channelId);
        reconnect();

        // running is read after reconnect() has run, not cached from the line above.
        return running;
    }

    public void teardown() {
        int numToFill;

        Debug.debug2(8, "DP[", logTag, "]: Stop");
        // setState(0) runs while state still holds the old value. That way a burst in
        // RECORDANDSEND, SEND or PLAY is stopped in the recorder, and queued blobs are dropped and
        // reported, before the fields below are cleared.
        setState(0);
        // logTag is reset after the state change, so that change is still logged with the owner
        // channel in the tag.
        logTag = Integer.toString(channelId);
        running = false;
        encrypted = false;
        params = null;
        lowerLayerDown = false;

        // Empty all the pools. This helps us ensure that packets don't get
        // double-freed
        for (SigPacket pkt = nextPendingSig(); pkt != null; pkt = nextPendingSig()) {
            // Each queued SigPacket goes back to sigPool, leaving sigQueue empty.
            freeSigPacket(pkt);
        }
        // Packets parked for a socket that was not ready are discarded, not sent.
        outboundQueue.clear();

        // We are stopping. Clear everything out and help leaf classes release resources
        numToFill = 0;
        // Any blobs still queued are discarded and counted. The count, possibly 0, is reported
        // through onFillHoles below.
        for (VoiceBlob blob = nextBlob(); blob != null; blob = nextBlob()) {
            // This likely hasn't been sent yet. ignore it;
            numToFill++;
        }
        callbacks.onFillHoles(numToFill);

        if (heldBlob != null) {
            heldBlob = null;
        }

        // The socket is closed and returned to network, and socketReady is cleared with it. Events
        // still carrying this socket will then no longer match the field and are ignored.
        if (socket != null) {
            socket.close();
            network.freeUdpSocket(socket);
            socket = null;
            socketReady = false;
        }

        voice.cleanup(channelId);
    }

    /**
     * A running dataplane reconnects if the lower layer went down since the last call, if there is
     * no socket, or if the state is IDLE. lowerLayerDown is cleared afterward whether or not a
     * reconnect happened.
     */
    public final void onOnline() {
        Debug.debug9(8, "DP[", logTag, "]: online, running=", running,
                ", gotLowerLayerDown=", lowerLayerDown,
                ", state=", StateNames.nameOf(state),
                ", socket null?", socket == null ? "Yes" : "No");
        if (running) {
            if (lowerLayerDown || socket == null || state == 0) {
                reconnect();
            }
        }
        lowerLayerDown = false;
    }

    /**
     * Only records the flag. The next onOnline or onLowerLayerUp acts on it.
     */
    public final void onLowerLayerDown() {
        Debug.debug2(8, "DP[", logTag, "]: lowerLayerDown");
        lowerLayerDown = true;
    }

    /**
     * Unlike onOnline, this reconnects whenever the dataplane is running, whatever the socket or
     * state.
     */
    public final void onLowerLayerUp() {
        Debug.debug9(8, "DP[", logTag, "]: lowerLayerUp, running=", running,
                ", gotLowerLayerDown=", lowerLayerDown,
                ", state=", StateNames.nameOf(state),
                ", socket null?", socket == null ? "Yes" : "No");
        if (running) {
            lowerLayerDown = false;
            reconnect();
        }
    }

    public final boolean isRunning() {
        return running;
    }

    public final int getState() {
        return state;
    }

    public final void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public final boolean isEncrypted() {
        return encrypted;
    }

    /**
     * Only IDLE moves to RECORD. The voice-privacy sequence start is set on that move and left
     * unchanged otherwise.
     */
    public final synchronized void startRecording(int firstSeq) {
        if (state == 0) {
            // Only set the first sequence number if we are idle.
            if (voicePrivacy != null) {
                voicePrivacy.setGlobalSequenceStart(channelId, firstSeq);
            }
            setState(1);
        } else {
            Debug.debug4(2, "DP[", logTag, "]: Bad state(", StateNames.nameOf(state), ") in startRecording");
        }
    }

    /**
     * Any of the four recording or sending states drops to IDLE. setState(0) then discards queued
     * blobs and, when leaving RECORDANDSEND or SEND, stops the recorder burst. PLAY and IDLE stay
     * as they are.
     */
    public final synchronized void stopRecording() {
        if (state == 1 || state == 3 || state == 2
                || state == 4) {
            setState(0);
        }
    }

    /**
     * Only IDLE moves to PLAY. Leaving seqInitialized unchanged means the first packet after
     * start() still fixes rxSeq.
     */
    public final synchronized void startPlaying(int firstSeq) {
        if (state == 0) {
            // Set first sequence number
            if (voicePrivacy != null) {
                voicePrivacy.setGlobalSequenceStart(channelId, firstSeq);
            }
            setState(5);
        } else {
            Debug.debug4(2, "DP[", logTag, "]: Bad state(", StateNames.nameOf(state), ") in startPlaying");
        }
    }

    /**
     * A held out-of-order blob is not discarded. A synthesized blob for its sequence number is
     * played first, then the held blob itself, both while state is still PLAY so that fillHole and
     * playBlob act, and only then does the state move to IDLE.
     */
    public final synchronized void stopPlaying() {
        if (state == 5) {
            if (heldBlob != null) {
                HeldBlob blob = heldBlob;
                heldBlob = null;
                // first fill in the hole at the held blob's sequence number.
                fillHole(blob.seq);
                // then play the held blob
                playBlob(blob.seq, blob.vocoderFormat, blob.frameCount, blob.blobData,
                        blob.encryptedFlag);
            }
            setState(0);
        } else {
            Debug.debug4(2, "DP[", logTag, "]: Bad state(", StateNames.nameOf(state), ") in stopPlaying");
        }
    }

    // If we are recording, move to RECORDANDSEND state which will
    // process data as it comes and queue through media socket.
    // If recording has already completed, move to SEND state to
    // drain the blob queue.
    public final synchronized void startSending(int firstSeq) {
        if (state == 1) {
            if (voicePrivacy != null) {
                voicePrivacy.setGlobalSequenceStart(channelId, firstSeq);
            }
            setState(3);
        } else if (state == 2) {
            if (voicePrivacy != null) {
                voicePrivacy.setGlobalSequenceStart(channelId, firstSeq);
            }
            // From WAITTOSEND, recording is already over. setState(4) sends the whole queue and,
            // once it is empty, returns to IDLE with onSendingDone(false), unless encryption fails
            // partway.
            setState(4);
        } else {
            Debug.debug4(2, "DP[", logTag, "]: Bad state(", StateNames.nameOf(state), ") in startSending");
        }
    }

    /**
     * RECORDANDSEND is not left here. Only WAITTOSEND and SEND return to IDLE, and the queued
     * blobs are dropped on the way.
     */
    public final synchronized void stopSending() {
        // Return to idle from the send states
        if (state == 2 || state == 4) {
            setState(0);
        }
    }

    /**
     * Unlike start, this leaves seqInitialized as it is, so playback already under way keeps
     * resequencing against an expected rxSeq of 0.
     */
    public final void resetSeq() {
        txSeq = 0;
        rxSeq = 0;
    }

    // While sending, queued blobs are flushed to the socket. Otherwise they
    // are dropped and reported as holes.
    public final void dropBlobs() {
        // In a send state the queue is sent through sendBlobs and nothing is reported. Otherwise
        // each queued blob is discarded. With three queued blobs the loop's update step runs three
        // times, so onFillHoles(3) is reported; an empty queue reports 0.
        int numToFill;

        if ((state == 3) || (state == 4)) {
            sendBlobs();
            return;
        }

        VoiceBlob blob;
        for (blob = nextBlob(), numToFill = 0; blob != null; blob = nextBlob(), numToFill++) {
            // This likely hasn't been sent yet. ignore it;
            Debug.debug4(8, "DP[", logTag, "]: Drop ", blob.length, " byte blob");
        }
        callbacks.onFillHoles(numToFill);
    }

    public abstract void sendTryingAck2(int transportSequence);

    /**
     * Builds a three-byte element in the layout processSignals reads: a length byte of 2 (counting
     * the type and one payload byte), the TryingAck type 6, and the low byte of transportSequence.
     * It returns false without queuing when not in RECORDANDSEND or SEND, when a TryingAck is
     * already queued, or when the pool is empty.
     */
    protected final boolean sendTryingAck(int transportSequence) {
        SigPacket pkt;

        // Do not trying ack if we are not in sending state or already have trying ack
        // in queue
        if ((state == 3 || state == 4)
                && !hasPendingSig(6)) {
            pkt = allocSigPacket();
            if (pkt != null) {
                pkt.data[0] = 2;
                pkt.data[1] = 6;
                // The cast keeps only the low 8 bits; 300, for example, becomes 44.
                pkt.data[2] = (byte) transportSequence;
                pkt.length = 3;
                enqueueSig(pkt);
                return true;
            }
        }
        return false;
    }

    public abstract void sendAck2(int transportSequence);

    /**
     * Same three-byte layout with type 7 (Ack), and the same state, duplicate and pool checks.
     */
    protected final boolean sendAck(int transportSequence) {
        SigPacket pkt;

        // Do not floor ack if we are not in sending state or already have floor ack in
        // queue
        if ((state == 3 || state == 4)
                && !hasPendingSig(7)) {
            pkt = allocSigPacket();
            if (pkt != null) {
                pkt.data[0] = 2;
                pkt.data[1] = 7;
                pkt.data[2] = (byte) transportSequence;
                pkt.length = 3;
                enqueueSig(pkt);
                return true;
            }
        }
        return false;
    }

    public abstract void sendFloorGrantAck(int transportSequence, LocationInfo locationInfo,
            VoiceQualityTxReport voiceQuality);

    // Only queued when no location info is given
    protected final boolean sendFloorGrantAck(int transportSequence, LocationInfo locationInfo) {
        SigPacket pkt;

        if ((locationInfo == null)
                && (state == 3 || state == 4)
                && !hasPendingSig(8)) {
            pkt = allocSigPacket();
            if (pkt != null) {
                pkt.data[0] = 2;
                pkt.data[1] = 8;
                pkt.data[2] = (byte) transportSequence;
                pkt.length = 3;
                enqueueSig(pkt);
                return true;
            }
        }
        return false;
    }

    public abstract void sendNotifyAck2(int transportSequence);

    /**
     * Same three-byte layout with type 5 (NotifyAck), and the same state, duplicate and pool
     * checks.
     */
    protected final boolean sendNotifyAck(int transportSequence) {
        SigPacket pkt;

        // Do not notify ack if we are not in sending state or already have notify ack
        // in queue
        if ((state == 3 || state == 4)
                && !hasPendingSig(5)) {
            pkt = allocSigPacket();
            if (pkt != null) {
                pkt.data[0] = 2;
                pkt.data[1] = 5;
                pkt.data[2] = (byte) transportSequence;
                pkt.length = 3;
                enqueueSig(pkt);
                return true;
            }
        }
        return false;
    }

    public abstract void sendRinging(int transportSequence);

    public abstract void sendRingingAck(int transportSequence);

    public abstract Packet createOkPacket(int transportSequence);

    public abstract Packet createCancelPacket(int transportSequence, int reason);

    public abstract void sendCancelAck(int transportSequence);

    public abstract Packet createByePacket(int transportSeq, int reason);

    public abstract void sendByeAck(int transportSequence);

    public abstract void sendTalkerInfo(int transportSequence, String username, int[] speakerChange);

    public abstract void onTalkerName(int oper, String talkerName);

    public abstract void sendTalkerName(int oper, String userName);

    public abstract void sendTxReport(int trasportSeq, VoiceQualityTxReport voiceQualityTxReport);

    public abstract void sendFloorTakenAck(int transportSequence);

    public abstract void sendRxReport(int transportSequence, LocationInfo locationInfo,
            VoiceQualityRxReport voiceQualityRxReport);

    public abstract void sendRxReportAlt(int transportSequence, LocationInfo locationInfo,
            VoiceQualityRxReport voiceQualityRxReport);

    public abstract void sendFloorDenyAck(int transportSequence);

    public abstract void sendFloorRevokeAck(int trasnportSequence);

    public abstract void sendClose();

    public abstract void sendEmergencyState(int transportSequence, EmergencyState emergencyState);

    public abstract void sendEmergencyStateAck(int transportSequence);

    public abstract void resendPacket(Packet pkt, int sigType);

    /**
     * In this class, state is written only here. Entering RECORDANDSEND or SEND sends whatever is
     * queued at once, and SEND can come back into this method to reach IDLE once its queue is
     * empty. Entering IDLE discards the queue, and stops the recorder burst when the old state was
     * RECORDANDSEND, SEND or PLAY.
     */
    private void setState(int newState) {
        int oldState = state;
        state = newState;
        Debug.debug5(4, "DP[", logTag, "]: StateChange: ",
                StateNames.nameOf(oldState), "->", StateNames.nameOf(newState));
        if ((newState == 3) || (newState == 4)) {
            sendBlobs();
        } else if (newState == 0) {
            // dropBlobs reads state, which is already 0, so it drops and reports rather than
            // sends.
            dropBlobs();
            // stop burst.
            if ((oldState == 3)
                    || (oldState == 4)
                    || (oldState == 5)) {
                // Burst was stopped, stop the recording
                if (recorder != null && burstId != null) {
                    recorder.stopVoiceBurst(burstId);
                }
            }
        }
    }

    /**
     * Plays a blob made by createMissingBlob for a missing sequence number. This only happens in
     * PLAY; in any other state nothing is played and rxSeq does not move, so callers must still be
     * in PLAY. The recorder copy is encrypted only when the call is encrypted.
     */
    private void fillHole(int seq) {
        if (state == 5) {
            Voice.VoiceBlob pktBlob = voice.createMissingBlob(channelId, seq);
            voice.playVoiceBlob(channelId, pktBlob);
            if ((recorder != null) && (burstId != null)) {
                // The recorder's copy comes from clone(), and encryption is applied to that clone,
                // not to pktBlob, which was already played.
                VoiceBlob dat = pktBlob.clone();
                // the recorder gets the same form as received blobs
                if (encrypted && voicePrivacy != null) {
                    voicePrivacy.encryptVoiceBlob(channelId, seq, dat);
                }
                recorder.recordVoiceBlob(burstId, seq, dat);
            }
            // Advances rxSeq the same way playBlob does, so a hole takes up one sequence slot; 255
            // wraps to 0.
            rxSeq = (rxSeq + 1) % 256;
        } else {
            Debug.debug3(2, "DP[", logTag, "]: Incorrect state in fillHole: ",
                    StateNames.nameOf(state));
        }
    }

    /**
     * Plays one received blob and advances rxSeq. On a key failure or non-zero padding it reports
     * one hole and returns without calling onPlayback; rxSeq still advances past a padding failure,
     * not past a key failure. The recorder gets the
     * blob as received, before decryption, with the frame count taken from the decrypted form.
     */
    private void playBlob(int seq, int vocoderFormat, int frameCount, byte[] blobData,
            boolean dataEncrypted) {
        VoiceBlob blob, decryptedBlob;
        int i;

        blob = new VoiceBlob(vocoderFormat, frameCount, blobData);
        if (dataEncrypted) {
            decryptedBlob = null;
            if (recorder != null && burstId != null) {
                // The clone is taken before decryptVoiceBlob changes blob, which is how the
                // recorder gets the received form.
                decryptedBlob = blob.clone();
            }
            Debug.debug6(64, "DP[", logTag, "]: Decrypt voice blob: ",
                    blob.length, " bytes, ", blob.padLength, " pad");
            try {
                voicePrivacy.decryptVoiceBlob(channelId, seq, blob);
            } catch (KeyInvalidException e) {
                Debug.exception(e);
                // audio decryption failure
                callbacks.onFillHoles(1);
                callbacks.onStatus(2);
                return;
            }
            // After decryption, the padLength bytes starting at index length must all be zero, and
            // a single non-zero byte rejects the blob. For example, length 37 with padLength 11
            // checks data[37] through data[47].
            for (i = 0; i < blob.padLength; i++) {
                if (blob.data[blob.length + i] != 0) {
                    Debug.debug5(2, "DP[", logTag, "]: pad failure @ ", i, "=",
                            blob.data[blob.length + i]);
                    callbacks.onFillHoles(1);
                    rxSeq = (rxSeq + 1) % 256;
                    return;
                }
            }
            // The frame count is recomputed from the decrypted data rather than taken from the
            // packet's frameCount argument.
            blob.frameCount = voice.getFrameCount(blob, true);
            // no need to strip out padding in recorder
            if (decryptedBlob != null) {
                decryptedBlob.frameCount = blob.frameCount;
                recorder.recordVoiceBlob(burstId, seq, decryptedBlob);
            }
        } else {
            blob.frameCount = voice.getFrameCount(blob, true);
            if (recorder != null && burstId != null) {
                recorder.recordVoiceBlob(burstId, seq, blob);
            }
        }
        callbacks.onPlayback();
        voice.playVoiceBlob(channelId, blob);
        // rxSeq moves by one per played blob regardless of the seq argument. Callers must
        // therefore pass the expected number, or set rxSeq to seq first as the large-gap path
        // does.
        rxSeq = (rxSeq + 1) % 256;
    }

    /**
     * Walks the element list of a received packet from pkt.loc up to dataLen. Each element is a
     * length byte that counts the type byte, then a type byte, then the payload. A length,
     * decryption or padding failure returns and discards every later element in the packet.
     * Reading past the data throws IndexOutOfBoundsException, which is caught below and also ends
     * the walk.
     */
    protected final void processSignals(Packet pkt, int dataLen) {
        int sigLen = 0;
        int sigType = 0;
        String sigName = "Unknown";

        try {
            while (pkt.room() && (pkt.loc < dataLen)) {
                sigLen = pkt.unpack8();
                sigType = pkt.unpack8();
                sigName = "Unknown";
                // sigNames is indexed by type code and used only for logging. Code 0 and codes
                // past the table log as Unknown.
                if ((sigType > 0) && (sigType < sigNames.length)) {
                    sigName = sigNames[sigType];
                }
                Debug.debug7(4, "DP[", logTag, "]: RX SIG ", sigName,
                        "(", sigType, ") len=", sigLen);
                // After the decrement, sigLen is the payload size; a length byte of 2 leaves one
                // payload byte.
                sigLen--; // Don't include type in length

                switch (sigType) {
                    case Protocol.DATA_PROTOCOL_MSG_OK:
                        // Like the other one-argument elements, OK must carry exactly one payload
                        // byte, which is passed up as the sequence number.
                        if (sigLen != 1) {
                            Debug.debug3(2, "DP[", logTag, "]: invalid OK: ", sigLen);
                            return;
                        }
                        int blobSeqNum;
                        blobSeqNum = pkt.unpack8();
                        callbacks.onOk(blobSeqNum);
                        break;
                    case Protocol.DATA_PROTOCOL_MSG_FLOOR_GRANT:
                        // The FloorGrant payload is one sequence byte followed by a 16-bit gss, 3
                        // bytes in total.
                        if (sigLen != 3) {
                            Debug.debug3(2, "DP[", logTag, "]: invalid floor grant length: ", sigLen);
                            return;
                        }
                        blobSeqNum = pkt.unpack8();
                        int gss = pkt.unpack16();
                        callbacks.onFloorGrant(blobSeqNum, gss);
                        break;
                    case Protocol.DATA_PROTOCOL_MSG_FLOOR_IDLE:
                        if (sigLen != 1) {
                            Debug.debug3(2, "DP[", logTag, "]: invalid floor idle length: ", sigLen);
                            return;
                        }
                        blobSeqNum = pkt.unpack8();
                        callbacks.onFloorIdle(blobSeqNum);
                        break;
                    case Protocol.DATA_PROTOCOL_MSG_FLOOR_REVOKE:
                        if (sigLen != 1) {
                            Debug.debug3(2, "DP[", logTag, "]: invalid floor revoke length: ", sigLen);
                            return;
                        }
                        blobSeqNum = pkt.unpack8();
                        callbacks.onFloorRevoke(blobSeqNum);
                        break;
                    case Protocol.DATA_PROTOCOL_MSG_FLOOR_DENY:
                        if (sigLen != 1) {
                            Debug.debug3(2, "DP[", logTag, "]: invalid floor deny length: ", sigLen);
                            return;
                        }
                        blobSeqNum = pkt.unpack8();
                        callbacks.onFloorDeny(blobSeqNum);
                        break;
                    case Protocol.DATA_PROTOCOL_MSG_NOTIFY:
                        Debug.debug2(8, "DP[", logTag, "]: Got SoD Notify");
                        // The payload is a sequence byte, an ignored count byte, and 1 to 128
                        // bytes of packed digits; sigLen 3 gives one digit byte and sigLen 130
                        // gives 128.
                        if (sigLen < 3 || sigLen > 2 + 128) {
                            Debug.debug3(2, "DP[", logTag, "]: invalid notify length: ", sigLen);
                            return;
                        }
                        blobSeqNum = pkt.unpack8();
                        pkt.unpack8(); // ignore count
                        int byteVal = 0;
                        // Each digit byte yields two 4-bit digits, low nibble first. sigLen 5
                        // gives 3 digit bytes and 6 digits, and a byte 0x4B gives 11 and then 4.
                        int[] digits = new int[(sigLen - 2) << 1]; // two digits per byte
                        for (int i = 0; i < digits.length; i++) {
                            if ((i % 2) == 0) {
                                byteVal = pkt.unpack8();
                            }
                            digits[i] = (byteVal >> ((i % 2) << 2)) & 0xF;
                        }
                        callbacks.onNotify(blobSeqNum, -1, digits);
                        break;
                    case Protocol.DATA_PROTOCOL_MSG_NOTIFY_V11:
                        Debug.debug2(8, "DP[", logTag, "]: Got SoD NotifyV11");
                        // NotifyV11 adds a 16-bit number after the count, so the fixed part is 4
                        // bytes and the digits come from the remaining sigLen - 4 bytes, again low
                        // nibble first.
                        if (sigLen < 5 || sigLen > 4 + 128) {
                            Debug.debug3(2, "DP[", logTag, "]: invalid notify length: ", sigLen);
                            return;
                        }
                        blobSeqNum = pkt.unpack8();
                        pkt.unpack8(); // ignore count
                        int no = pkt.unpack16();
                        byteVal = 0;
                        digits = new int[(sigLen - 4) << 1]; // two digits per byte
                        for (int i = 0; i < digits.length; i++) {
                            if ((i % 2) == 0) {
                                byteVal = pkt.unpack8();
                            }
                            digits[i] = (byteVal >> ((i % 2) << 2)) & 0xF;
                        }
                        callbacks.onNotify(blobSeqNum, no, digits);
                        break;
                    case Protocol.DATA_PROTOCOL_MSG_ACK:
                        if (sigLen != 1) {
                            Debug.debug3(2, "DP[", logTag, "]: invalid Ack: ", sigLen);
                            return;
                        }
                        blobSeqNum = pkt.unpack8();
                        callbacks.onAck(blobSeqNum);
                        break;
                    case Protocol.DATA_PROTOCOL_MSG_LOCATION_V9:
                        // The unencrypted payload is 2 header bytes plus 17 location bytes: valid
                        // 1, latitude 4, longitude 4, and altitude, heading, speed and accuracy 2
                        // each. The encrypted form adds 15 pad bytes to make a 32-byte block.
                        if ((encrypted && sigLen != 2 + 32) || (!encrypted && sigLen != 2 + 17)) {
                            Debug.debug3(2, "DP[", logTag, "]: invalid location: ", sigLen);
                            return;
                        }
                        int tmpSeq = pkt.unpack8();
                        int uid = pkt.unpack8();
                        // opaque data now. we can decrypt it
                        int skipLoc = pkt.loc;
                        // Below protocol version 14, the 32-byte block is decrypted in place in
                        // pkt.data using the element's sequence byte and type. Bytes 17 to 31 of
                        // the block must then be zero.
                        if (protocolVersion < 14 && encrypted) {
                            boolean locDecryptSuccess = voicePrivacy.decryptCallData(channelId, tmpSeq,
                                    sigType, pkt.data, skipLoc, 32);
                            if (!locDecryptSuccess) {
                                Debug.debug2(1, "DP[", logTag, "]: Decrypt Failure in Location IE");
                                callbacks.onStatus(2);
                                return; // Discard packet from here on out
                            }
                            for (int i = 17; i < 32; i++) {
                                if (pkt.data[skipLoc + i] != 0) {
                                    Debug.debug5(2, "DP[", logTag, "]: Pad Failure in Location IE @ ", i, " = ",
                                            Byte.toString(pkt.data[skipLoc + i]));
                                    return; // Discard packet from here on out
                                }
                            }
                        }
                        LocationInfo locationInfo = new LocationInfo();
                        locationInfo.valid = pkt.unpack8();
                        locationInfo.latitude = pkt.unpack32();
                        locationInfo.longitude = pkt.unpack32();
                        locationInfo.altitude = pkt.unpack16();
                        locationInfo.heading = pkt.unpack16();
                        locationInfo.speed = pkt.unpack16();
                        locationInfo.accuracy = pkt.unpack16();
                        // When encrypted, the 15 pad bytes are skipped at any protocol version, so
                        // the next element is read from the right place.
                        if (encrypted) {
                            pkt.unpackData(15); // Skip 15 bytes padding
                        }
                        callbacks.onLocation(uid, locationInfo);
                        break;
                    case Protocol.DATA_PROTOCOL_MSG_LOCATION_V13:
                        // Below version 14, an encrypted LocationV13 is 37 bytes: a sequence byte,
                        // a 4-byte uid, and a 32-byte block holding 21 location bytes (the 17
                        // above plus a 4-byte timestamp) and 11 pad bytes. From version 14 it must
                        // be 26 bytes, with no pad.
                        if ((protocolVersion < 14 && encrypted && sigLen != 37) ||
                                (protocolVersion >= 14 && sigLen != 26)) {
                            Debug.debug3(2, "DP[", logTag, "]: invalid location V13: ", sigLen);
                            return;
                        }
                        blobSeqNum = pkt.unpack8();
                        uid = pkt.unpack32();
                        skipLoc = pkt.loc;    // opaque data now. we can decrypt it
                        if (protocolVersion < 14 && encrypted
                                && !voicePrivacy.decryptCallData(channelId, blobSeqNum,
                                sigType, pkt.data, skipLoc, 32)) {
                            Debug.debug2(1, "DP[", logTag, "]: Decrypt Failure in Location IE");
                            callbacks.onStatus(2);
                            return; // Discard packet from here on out
                        }
                        locationInfo = new LocationInfo();
                        locationInfo.valid = pkt.unpack8();
                        locationInfo.latitude = pkt.unpack32();
                        locationInfo.longitude = pkt.unpack32();
                        locationInfo.altitude = pkt.unpack16();
                        locationInfo.heading = pkt.unpack16();
                        locationInfo.speed = pkt.unpack16();
                        locationInfo.accuracy = pkt.unpack16();
                        locationInfo.timestamp = pkt.unpack32();
                        if (protocolVersion < 14 && encrypted) {
                            // The 11 pad bytes after the timestamp are read one by one, and each
                            // must be zero.
                            for (int i = 0; i < 11; i++) {
                                int padByte;
                                if ((padByte = pkt.unpack8()) != 0) {
                                    Debug.debug5(2, "DP[", logTag, "]: Pad Failure in Location IE @ ", i, " = ",
                                            padByte);
                                    return; // Discard packet from here on out
                                }
                            }
                        }
                        callbacks.onLocationV13(uid, locationInfo);
                        break;
                    // HelloAck is always skipped by its payload length; HmacSignature is skipped
                    // the same way only when playback is disabled.
                    case Protocol.DATA_PROTOCOL_MSG_HELLO_ACK:
                    case Protocol.DATA_PROTOCOL_MSG_HMAC_SIGNATURE:
                        // A checked signature is the last signed element, so parsing stops there
                        if (sigType == Protocol.DATA_PROTOCOL_MSG_HMAC_SIGNATURE && playbackEnabled) {
                            return;
                        }
                        // Skipped
                        pkt.loc += sigLen;
                        break;
                    case Protocol.DATA_PROTOCOL_MSG_FLOOR_TAKEN:
                        Debug.debug2(2, "DP[", logTag, "]: Got SoD Floor Taken");
                        // 4 bytes carry cvp_u, cvp_t and a 16-bit gss. A fifth byte, when present,
                        // is the private-call flag, where any non-zero value means true.
                        if (sigLen != 4 && sigLen != 5) {
                            Debug.debug3(2, "DP[", logTag, "]: invalid floor taken length: ", sigLen);
                            return;
                        }
                        int cvp_u = pkt.unpack8();
                        int cvp_t = pkt.unpack8();
                        gss = pkt.unpack16();
                        boolean privateCall = false;
                        if (sigLen == 5 && pkt.room()) {
                            privateCall = pkt.unpack8() != 0;
                        }
                        callbacks.onFloorTaken(cvp_u, cvp_t, gss, privateCall);
                        break;
                    case Protocol.DATA_PROTOCOL_MSG_FLOOR_TAKEN_NAME:
                        Debug.debug2(8, "DP[", logTag, "]: Got SoD Floor Taken Name");
                        // Longer floor taken message, includes name.
                        if (sigLen < 8 || sigLen > 7 + Helpers.getUsernameBytesMax()) {
                            Debug.debug3(2, "DP[", logTag, "]: invalid floor taken named length: ", sigLen);
                            return;
                        }
                        // The 7 fixed bytes are cvp_u, a 16-bit cpp, cvp_t, a 16-bit gss and a
                        // private-call byte. The rest, at most Helpers.getUsernameBytesMax()
                        // bytes, is the talker name, read as a fixed-length string.
                        cvp_u = pkt.unpack8();
                        int cpp = pkt.unpack16();
                        cvp_t = pkt.unpack8();
                        gss = pkt.unpack16();
                        privateCall = pkt.unpack8() != 0;
                        String talkerAlias = pkt.unpackFixedString(sigLen - 7);
                        callbacks.onFloorTakenName(cvp_u, cpp, cvp_t, talkerAlias, gss, privateCall);
                        break;
                    case Protocol.DATA_PROTOCOL_MSG_FLOOR_TAKEN_V13:
                        Debug.debug2(8, "DP[", logTag, "]: Got SoD Floor Taken V13: " + Helpers.toHexString(pkt.data, 0, pkt.len));
                        // Length is at least 11: the 3 clear header bytes (cvp and a 16-bit cpp)
                        // plus the 8 fixed bytes of the protected part (uid 4, gss 2, private 1,
                        // name length 1). At most, the maximum username size is added to that.
                        if (sigLen < 11 || sigLen > 11 + Helpers.getUsernameBytesMax()) {
                            Debug.debug3(2, "DP[", logTag, "]: invalid floor taken V13 length: ", sigLen);
                            return;
                        }
                        int cvp = pkt.unpack8();
                        cpp = pkt.unpack16();
                        // opaque data now. we can decrypt it
                        skipLoc = pkt.loc;
                        int ovp = 0;
                        if (protocolVersion < 14) {
                            // Below version 14, the decrypted span is (sigLen - 4) / 16 + 1 blocks
                            // of 16 bytes. For example, sigLen 40 gives 36 / 16 = 2, plus 1, for
                            // 48 bytes.
                            ovp = ((((sigLen - 4) / 16) + 1) << 4); // (23/16)+1 = 2. (7/16)+1 = 1
                            if (encrypted) {
                                if (!voicePrivacy.decryptCallData(channelId, cvp, sigType, pkt.data,
                                        skipLoc, ovp)) {
                                    Debug.debug2(1, "DP[", logTag, "]: Decrypt Failure in Floor Taken V13");
                                    callbacks.onStatus(2);
                                    return; // Discard packet from here on out
                                }
                            }
                        }
                        uid = pkt.unpack32();
                        gss = pkt.unpack16();
                        // Only a byte of exactly 1 counts as a private call here, unlike
                        // FloorTaken, where any non-zero byte does.
                        privateCall = pkt.unpack8() == 1;
                        int nameLen = pkt.unpack8();
                        talkerAlias = null;
                        Debug.debug5(8, "DP[", logTag, "]: FloorTakenV13: uid=",
                                uid, ", gss=", gss);
                        if (nameLen > 0) {
                            talkerAlias = pkt.unpackFixedString(nameLen);
                            Debug.debug3(32, "DP[", logTag, "]: FloorTakenV13: name=", talkerAlias);
                        }
                        // skip pad
                        if ((protocolVersion < 14) && encrypted && (ovp > nameLen + 8)) {
                            // we have pad. check
                            int padLen = ovp - (nameLen + 8);
                            Debug.debug7(8, "DP[", logTag, "]: Check pad encLen=", ovp,
                                    ", padLen=", padLen, ", total=", sigLen);
                            // padLen is what the decrypted span holds beyond the 8 fixed bytes and
                            // the name. With ovp 16 and a 5-byte name it is 3, and each of those
                            // bytes must be zero.
                            for (int i = 0; i < padLen; i++) {
                                int padByte;
                                if ((padByte = pkt.unpack8()) != 0) {
                                    Debug.debug5(1, "DP[", logTag, "]: Pad Failure in FloorTakenV13 @ ",
                                            i, " = ", padByte);
                                    callbacks.onStatus(2);
                                    return; // Discard packet from here on out
                                }
                            }
                        }
                        // An optional FloorTakenID element is recognised by peeking at the type
                        // byte after the next length byte, which needs more than two bytes left
                        // after loc. It is consumed here, so the main loop does not see it as a
                        // separate element.
                        String rid = null;
                        // A FloorTakenID (33) element may follow
                        if ((pkt.len > pkt.loc + 2) && (pkt.data[pkt.loc + 1] == Protocol.DATA_PROTOCOL_MSG_FLOOR_TAKEN_ID)) {
                            // The FloorTakenID payload of 4 to 11 bytes holds a cvp byte that
                            // replaces the one read above, one ignored byte, a length byte, and
                            // the Radio ID string of that length.
                            int len = pkt.unpack8() - 1;
                            pkt.unpack8(); // element type
                            Debug.debug2(8, "DP[", logTag, "]: Got SoD Floor Taken ID");
                            if (len < 4 || len > 11) {
                                Debug.debug3(2, "DP[", logTag, "]: invalid Radio ID length: ", len);
                                return;
                            }
                            cvp = pkt.unpack8();
                            pkt.unpack8();
                            int rlen = pkt.unpack8();
                            rid = pkt.unpackFixedString(rlen);
                        }
                        callbacks.onFloorTakenV13(cvp, cpp, uid, talkerAlias, gss, privateCall, rid);
                        break;
                    case Protocol.DATA_PROTOCOL_MSG_EXT_NET_LINK_STATUS:
                        if (sigLen != 1) {
                            Debug.debug3(2, "DP[", logTag, "]: invalid ext net link status len: ", sigLen);
                            return;
                        }
                        pkt.unpack8();
                        break;
                    case Protocol.DATA_PROTOCOL_MSG_RINGING:
                        if (sigLen != 1) {
                            Debug.debug3(2, "DP[", logTag, "]: invalid ringing: ", sigLen);
                            return;
                        }
                        blobSeqNum = pkt.unpack8();
                        callbacks.onRinging(blobSeqNum);
                        break;
                    case Protocol.DATA_PROTOCOL_MSG_RINGING_ACK:
                        if (sigLen != 1) {
                            Debug.debug3(2, "DP[", logTag, "]: invalid ringing ack: ", sigLen);
                            return;
                        }
                        blobSeqNum = pkt.unpack8();
                        callbacks.onRingingAck(blobSeqNum);
                        break;
                    case Protocol.DATA_PROTOCOL_MSG_CANCEL:
                        if (sigLen != 2) {
                            Debug.debug3(2, "DP[", logTag, "]: invalid cancel: ", sigLen);
                            return;
                        }
                        blobSeqNum = pkt.unpack8();
                        int reason = pkt.unpack8();
                        callbacks.onCancel(blobSeqNum, reason);
                        break;
                    case Protocol.DATA_PROTOCOL_MSG_CANCEL_ACK:
                        if (sigLen != 1) {
                            Debug.debug3(2, "DP[", logTag, "]: invalid cancel ack: ", sigLen);
                            return;
                        }
                        blobSeqNum = pkt.unpack8();
                        callbacks.onCancelAck(blobSeqNum);
                        break;
                    case Protocol.DATA_PROTOCOL_MSG_BYE:
                        if (sigLen != 2) {
                            Debug.debug3(2, "DP[", logTag, "]: invalid bye: ", sigLen);
                            return;
                        }
                        blobSeqNum = pkt.unpack8();
                        int failure = pkt.unpack8();
                        Debug.debug3(8, "DP[", logTag, "]: reason=", failure);
                        // Bit 0 is the peer-unreachable flag, and the remaining bits shift down
                        // into reason; a byte of 5 gives true and reason 2.
                        callbacks.onBye(blobSeqNum, (failure & 0x01) == 1, failure >> 1);
                        break;
                    case Protocol.DATA_PROTOCOL_MSG_BYE_ACK:
                        if (sigLen != 1) {
                            Debug.debug3(2, "DP[", logTag, "]: invalid bye ack: ", sigLen);
                            return;
                        }
                        blobSeqNum = pkt.unpack8();
                        callbacks.onByeAck(blobSeqNum);
                        break;
                    case Protocol.DATA_PROTOCOL_MSG_JITTER_BUFFER:
                        if (sigLen != 3) {
                            Debug.debug3(2, "DP[", logTag, "]: invalid jitter buffer len: ", sigLen);
                            return;
                        }
                        blobSeqNum = pkt.unpack8();
                        int jbTime = pkt.unpack16();
                        Debug.debug3(8, "DP[", logTag, "]: Got jitter buffer=", jbTime);
                        // The 16-bit value goes to the voice engine for this channel. The sequence
                        // byte before it is read but not passed on.
                        voice.setJitterBufferDuration(channelId, jbTime);
                        break;
                    case Protocol.DATA_PROTOCOL_MSG_EMERGENCY_STATE:
                        Debug.debug2(2, "DP[", logTag, "]: Got SoD EmergencyState");
                        // Fields are optional, and how many are read depends on sigLen. One byte
                        // gives only gcep, a second byte adds the emergency flag, and anything
                        // longer adds a 16-bit gss_u, a count, and that many single-byte list
                        // entries.
                        int gcep = pkt.unpack8();
                        int gss_u = 0;
                        EmergencyState emergencyState = EmergencyState.NO_EMERGENCY;

                        if (sigLen - 1 > 0) {
                            // Only a byte equal to EMERGENCY's ordinal selects EMERGENCY; any
                            // other value reads as NO_EMERGENCY.
                            emergencyState = pkt.unpack8() == EmergencyState.EMERGENCY.ordinal() ? EmergencyState.EMERGENCY
                                    : EmergencyState.NO_EMERGENCY;
                        }

                        int[] gss_u_list = null;

                        if (sigLen - 2 > 0) {
                            int gss_u_list_size;

                            gss_u = pkt.unpack16();
                            gss_u_list_size = pkt.unpack8();

                            gss_u_list = new int[gss_u_list_size];

                            for (int i = 0; i < gss_u_list_size; i++) {
                                gss_u_list[i] = pkt.unpack8();
                            }
                        }

                        callbacks.onEmergencyState(gcep, emergencyState, gss_u, gss_u_list);
                        break;
                    case Protocol.DATA_PROTOCOL_MSG_EMERGENCY_STATE_V13:
                        Debug.debug2(2, "DP[", logTag, "]: Got SoD EmergencyStateV13");
                        // V13 reads gcep, an optional state byte, an optional 16-bit token, and,
                        // when sigLen exceeds 4, a count followed by 4-byte tokens. gssToken stays
                        // -1 and the list stays null when those fields are absent.
                        gcep = pkt.unpack8();
                        emergencyState = EmergencyState.NO_EMERGENCY;
                        int gssToken = -1;
                        if (sigLen - 1 > 0) {
                            emergencyState =
                                    pkt.unpack8() == EmergencyState.EMERGENCY.ordinal()
                                            ? EmergencyState.EMERGENCY
                                            : EmergencyState.NO_EMERGENCY;
                        }
                        if (sigLen - 2 > 0) {
                            gssToken = pkt.unpack16();
                        }
                        int[] gssTokenList = null;
                        if (sigLen - 4 > 0) {
                            int gssTokenListSize;
                            gssTokenListSize = pkt.unpack8();
                            // With a list present, the total must be 5 + 4 × count; for example, 2
                            // tokens need sigLen 13.
                            if (sigLen != 5 + 4 * gssTokenListSize) {
                                Debug.debug3(2, "DP[", logTag, "]: Invalid EmergencyStateV13 len: ", sigLen);
                                return;
                            }
                            gssTokenList = new int[gssTokenListSize];

                            for (int i = 0; i < gssTokenListSize; i++) {
                                gssTokenList[i] = pkt.unpack32();
                            }
                        }
                        callbacks.onEmergencyStateV13(gcep, emergencyState, gssToken, gssTokenList);
                        break;
                    case Protocol.DATA_PROTOCOL_MSG_EMERGENCY_STATE_ACK:
                        Debug.debug2(2, "DP[", logTag, "]: Got SoD EmergencyStateAck");
                        if (sigLen != 1) {
                            Debug.debug3(2, "DP[", logTag, "]: invalid emergency state ack: ", sigLen);
                            return;
                        }
                        cvp = pkt.unpack8();
                        callbacks.onEmergencyStateAck(cvp);
                        break;
                    case Protocol.DATA_PROTOCOL_MSG_EMERGENCY_STATE_NACK:
                        Debug.debug2(2, "DP[", logTag, "]: Got SoD EmergencyStateNack");
                        if (sigLen != 1) {
                            Debug.debug3(2, "DP[", logTag, "]: invalid emergency state nack: ", sigLen);
                            return;
                        }
                        cvp = pkt.unpack8();
                        callbacks.onEmergencyStateNack(cvp);
                        break;
                    case Protocol.DATA_PROTOCOL_MSG_PLAY_TONE:
                        Debug.debug2(8, "DP[", logTag, "]: Got SoD Play Tone");

                        // The payload is oper, a count, and 16-bit tone codes, so sigLen must
                        // equal 2 + 2 × count. With count 3, for example, sigLen must be 8.
                        int oper = pkt.unpack8();
                        int toneListSize = 0;

                        if (sigLen - 1 > 0) {
                            toneListSize = pkt.unpack8();
                        }

                        if (sigLen == 2 + 2 * toneListSize) {
                            int[] toneList = new int[toneListSize];
                            // At most 5 codes are read. With 7 tones, sigLen is 16: entries 0 to 4
                            // are filled, entries 5 and 6 stay 0, and loc skips their 4 bytes.
                            int toneListUnpack = (toneListSize > 5) ? 5 : toneListSize;

                            if (sigLen - 2 > 0) {
                                for (int i = 0; i < toneListUnpack; i++) {
                                    toneList[i] = pkt.unpack16();
                                }
                                pkt.loc += 2 * (toneListSize - toneListUnpack);
                            }

                            callbacks.onPlayTones(oper, toneList);
                        } else {
                            Debug.debug3(2, "DP[", logTag, "]: invalid play tones: ", sigLen);
                            return;
                        }

                        break;
                    case Protocol.DATA_PROTOCOL_MSG_TALKER_NAME_ACK:
                        Debug.debug2(8, "DP[", logTag, "]: Got SoD TalkerNameAck");

                        // There is no length check here; one byte is read and passed up.
                        oper = pkt.unpack8();

                        callbacks.onTalkerNameAck(oper);
                        break;
                    default:
                        Debug.debug5(2, "DP[", logTag, "]: Unknown SoD: ", sigType, ":", sigLen);
                        // A length byte of 0 or 1 leaves sigLen at -1 or 0. Nothing is then
                        // skipped, and the next byte is read as the length of a new element.
                        if (sigLen > 0) {
                            pkt.loc += sigLen;
                        }
                        break;
                }
            }
        } catch (IndexOutOfBoundsException ex) {
            // Reading past the end stops the walk. Callbacks already made for earlier elements in
            // the packet stand.
            Debug.debug2(1, "DP[", logTag, "]: SoD unpacking exception");
            Debug.exception(ex);
        }
    }

    protected abstract void packVoiceBlob(Packet pkt, int format, int seq, VoiceBlob blob);

    /**
     * Appends a VoiceQualityRxReport element only when a report is given. Length byte 14 counts
     * the type plus 13 payload bytes (1 + 1 + 2 + 2 + 2 + 1 + 2 + 2).
     */
    protected static void packRxReport(Packet pkt, VoiceQualityRxReport voiceQuality) {
        if (voiceQuality != null) {
            pkt.pack8(14);
            pkt.pack8(Protocol.DATA_PROTOCOL_MSG_VOICE_QUALITY_RX_REPORT);
            pkt.pack8(1);
            pkt.pack8(voiceQuality.networkType);
            pkt.pack16(voiceQuality.signalStrength);
            pkt.pack16(voiceQuality.packetCount);
            pkt.pack16(voiceQuality.dropCount);
            pkt.pack8(voiceQuality.valid);
            pkt.pack16(voiceQuality.avgDelay);
            pkt.pack16(voiceQuality.maxDelay);
        }
    }

    /**
     * Appends a VoiceQualityTxReport element only when a report is given. Length byte 12 counts
     * the type plus 11 payload bytes (1 + 1 + 2 + 2 + 4 + 1).
     */
    protected static void packTxReport(Packet pkt, VoiceQualityTxReport voiceQuality) {
        if (voiceQuality != null) {
            pkt.pack8(12);
            pkt.pack8(Protocol.DATA_PROTOCOL_MSG_VOICE_QUALITY_TX_REPORT);
            pkt.pack8(0);
            pkt.pack8(voiceQuality.networkType);
            pkt.pack16(voiceQuality.signalStrength);
            pkt.pack16(voiceQuality.txVoicePacketCount);
            pkt.pack32(voiceQuality.floorRequestDuration);
            pkt.pack8(voiceQuality.floorRequestResendCount);
        }
    }

    /**
     * Empties blobQueue in FIFO order. Each blob uses the current txSeq for encryption, recording
     * and packing before txSeq advances. A failed send starts a reconnect but does not stop the
     * loop, so later blobs are still packed. In SEND, emptying the queue ends the burst with a
     * move to IDLE and onSendingDone(false).
     */
    private void sendBlobs() {
        VoiceBlob blob = nextBlob();
        while (blob != null) {
            int vocoderFormat = voice.getVocoderFormat(blob);
            // Padding example: a 37-byte blob gets 16 - 5 = 11 zero bytes, reaching 48. A 32-byte
            // blob gives 16, which is turned into 0 because it is already aligned. The blob's data
            // array must have room for the pad beyond length.
            if (encrypted) {
                // pad up to a multiple of 16 bytes
                blob.padLength = 16 - (blob.length % 16);
                if (blob.padLength == 16) {
                    blob.padLength = 0;
                } else {
                    for (int i = 0; i < blob.padLength; i++) {
                        blob.data[blob.length + i] = 0;
                    }
                }
                try {
                    // On a key error the method returns at once. This blob has already left the
                    // queue and is not sent, the rest stay queued, and a SEND state is not moved
                    // to IDLE.
                    voicePrivacy.encryptVoiceBlob(channelId, txSeq, blob);
                } catch (KeyInvalidException e) {
                    Debug.exception(e);
                    callbacks.onStatus(2);
                    // something huge is wrong. key was invalid
                    return;
                }
            } else {
                blob.padLength = 0;
            }
            if (recorder != null && burstId != null) {
                // The recorder sees the blob after any encryption, under the same txSeq that goes
                // on the wire.
                recorder.recordVoiceBlob(burstId, txSeq, blob);
            }
            Packet pkt = new Packet();
            packVoiceBlob(pkt, vocoderFormat, txSeq, blob);
            Debug.debug7(4, "DP[", logTag, "]: TX ",
                    pkt.pktNum, " DATA: ", txSeq, ": ", pkt.len);
            // dispatch the packet. Reconnect if it could not be sent.
            txSeq = (txSeq + 1) % 256;
            // txSeq has already advanced, so a failed send leaves a gap in the numbering rather
            // than reusing the number.
            if ((socket == null) || !socket.sendPacket(pkt)) {
                reconnect();
            }
            callbacks.onSendReady();
            blob = nextBlob();
        }

        if (state == 4) {
            Debug.debug2(8, "DP[", logTag, "]: done sending data");
            setState(0);
            callbacks.onSendingDone(false);
        }
    }

    /**
     * Takes the head of the pool under the pool's own lock, so concurrent callers cannot take the
     * same packet.
     */
    private SigPacket allocSigPacket() {
        // Take a sigPacket from the pool. Returns null if the pool is empty.
        synchronized (sigPool) {
            if (!sigPool.isEmpty()) {
                // Allocated from pool.
                SigPacket pkt = (SigPacket) sigPool.firstElement();
                sigPool.removeElement(pkt);
                return pkt;
            }
            Debug.debug2(2, "DP[", logTag, "]: Fail allocateSigPacket: SigPacket pool drained");
        }

        return null;
    }

    /**
     * A subclass must return here each packet it takes from nextPendingSig once that packet is
     * done. Returning one that is already pooled throws a RuntimeException.
     */
    protected final void freeSigPacket(SigPacket pkt) {
        synchronized (sigPool) {
            if (sigPool.contains(pkt)) {
                throw new RuntimeException("Double Free SigPacket");
            }
            sigPool.addElement(pkt);
        }
    }

    private void enqueueSig(SigPacket pkt) {
        synchronized (sigQueue) {
            sigQueue.addElement(pkt);
        }
    }

    /**
     * Puts a packet back at the head of sigQueue, so nextPendingSig returns it before any packet
     * queued later.
     */
    protected final void requeueSigFront(SigPacket pkt) {
        synchronized (sigQueue) {
            sigQueue.insertElementAt(pkt, 0);
        }
    }

    protected final SigPacket nextPendingSig() {
        // returns null if not available
        synchronized (sigQueue) {
            if (!sigQueue.isEmpty()) {
                SigPacket pkt = (SigPacket) sigQueue.firstElement();
                sigQueue.removeElement(pkt);
                return pkt;
            }
        }
        return null;
    }

    /**
     * Removes and returns the oldest parked signal, or null when none is left.
     */
    private QueuedPacket nextOutboundPacket() {
        QueuedPacket qp;

        synchronized (outboundQueue) {
            if (outboundQueue.isEmpty()) {
                return null;
            }
            qp = (QueuedPacket) outboundQueue.firstElement();
            outboundQueue.remove(qp);
        }
        return qp;
    }

    /**
     * Only stores the blob. Nothing is sent until sendBlobs runs from a state change, a
     * burst-complete event, or a player underflow in a send state.
     */
    private void queueBlob(VoiceBlob blob) {
        synchronized (blobQueue) {
            blobQueue.addElement(blob);
        }
    }

    private VoiceBlob nextBlob() {
        // fetch from front of list. returns null if not available
        synchronized (blobQueue) {
            if (!blobQueue.isEmpty()) {
                VoiceBlob blob = (VoiceBlob) blobQueue.firstElement();
                blobQueue.removeElement(blob);
                return blob;
            }
        }
        return null;
    }

    /**
     * Matches on byte 1, where the ack builders store the element type. Only packets still in
     * sigQueue count, so one already taken by nextPendingSig does not block a new ack of the same
     * type.
     */
    private boolean hasPendingSig(int type) {
        SigPacket pkt;
        for (Iterator iter = sigQueue.iterator(); iter.hasNext();) {
            pkt = (SigPacket) iter.next();
            if (pkt.data[1] == type) {
                return true;
            }
        }
        return false;
    }

    protected abstract void reconnect();

    // Sends the packet through the socket, or queues it while the socket is not ready
    protected final void sendSignal(Packet pkt, int sigType, int seq) {
        if (!socketReady) {
            String sigName = "Unknown";
            if ((sigType > 0) && (sigType < sigNames.length)) {
                sigName = sigNames[sigType];
            }
            Debug.debug6(64, "DP[", logTag, "]: socket not ready. queue ",
                    sigName, "(", sigType, ")");
            synchronized (outboundQueue) {
                outboundQueue.add(new QueuedPacket(pkt, sigType, seq));
            }
            // A reconnect is started only when there is no socket. A socket that exists but is not
            // ready is left to deliver its connected event, which then sends the parked packets.
            if (socket == null) {
                reconnect();
            }
            return;
        }

        String sigName = "Unknown";
        if ((sigType > 0) && (sigType < sigNames.length)) {
            sigName = sigNames[sigType];
        }

        Debug.debug9(4, "DP[", logTag, "]: TX SIG ",
                sigName, "(", sigType, ") len=", pkt.len, ", seq=", seq);
        // A failed send is not retried or parked again; the packet is lost, and only a reconnect
        // is started.
        if ((socket == null) || !socket.sendPacket(pkt)) {
            // Fire off a reconnection sequence so we can reestablish connection
            reconnect();
        }
    }

    /**
     * Called from SocketConnectedEvent after socketReady is set. With socketReady set, each
     * sendSignal sends directly instead of parking the packet again, so the loop ends once the
     * queue is empty.
     */
    private void flushOutbound() {
        QueuedPacket qp;
        if (socketReady) {
            while ((qp = nextOutboundPacket()) != null) {
                sendSignal(qp.packet, qp.sigType, qp.seq);
            }
        } else {
            Debug.debug2(2, "DP[", logTag, "]: processOutboundQueue called when socket not ready");
        }
    }

    protected abstract void sendPacket(Packet pkt);

    /**
     * Receives one voice blob and is ignored outside PLAY. The encrypted parameter is this
     * packet's own flag and hides the field of the same name. Matching numbers play at once;
     * numbers slightly behind are dropped, numbers slightly ahead are held or trigger hole
     * filling, and any other number makes playback resynchronise on this packet. The comparisons
     * below work across the 255-to-0 wrap.
     */
    protected final void onAudioPacket(int seq, int receivedBytes, int vocoderFormat,
            int frameCount, byte[] blobData, boolean encrypted) {
        if (state != 5) {
            // Packet not for us
            Debug.debug3(2, "DP[", logTag, "]: Dropping audio packet in state ",
                    StateNames.nameOf(state));
            return;
        }
        callbacks.onPacketRx();
        Debug.debug7(4, "DP[", logTag, "]: RX ",
                0, " DATA: ", seq, ": ", receivedBytes);
        // Only the first packet after start() sets rxSeq, so the sender's starting number is
        // accepted as is.
        if (!seqInitialized) {
            seqInitialized = true;
            rxSeq = seq;
        }
        // We might have out of order blobs. Resequence them.
        // If we receive seq number equal to seqnum. Go ahead and play.
        if (rxSeq == seq) {
            playBlob(seq, vocoderFormat, frameCount, blobData, encrypted);
            // Playing the expected blob can make the held blob the next one due, so it follows
            // straight away. For example, with rxSeq 10 and 11 held, packet 10 plays and then 11
            // does.
            if (heldBlob != null && heldBlob.seq == rxSeq) {
                HeldBlob blob = heldBlob;
                heldBlob = null;
                playBlob(blob.seq, blob.vocoderFormat, blob.frameCount, blob.blobData,
                        blob.encryptedFlag);
            }
            return;
        }

        // They don't match. see if we need to drop the packet
        if ((seq < rxSeq && rxSeq - seq < 64) ||
                (rxSeq < 64 && (255 - seq + rxSeq) < 64)) {
            // This sequence number is too late to play. Dropped
            Debug.debug2(2, "DP[", logTag, "]: Dropping late packet");
            // Late examples: rxSeq 10 and seq 5 differ by 5. Across the wrap, rxSeq 3 and seq 250
            // give 255 - 250 + 3 = 8. Both are under 64, so the packet is dropped without
            // reporting a hole.
            return;
        }

        // See if seq number is slightly ahead of us
        if ((seq > rxSeq && seq - rxSeq < 64) ||
                (seq < 64 && 255 - rxSeq + seq < 64)) {
            // We need to queue this packet if we don't have one.
            // Otherwise fill the gap up to this packet and play it.
            if (heldBlob != null) {
                // With a blob already held, everything from rxSeq up to seq is handled now.
                // Example: rxSeq 10, 12 held, and 14 arrives. Holes are played for 10 and 11, then
                // 12 plays, then a hole for 13, then onFillHoles(3) is reported and 14 plays. A
                // held blob past seq stays held.
                int queuedBlobSeq = heldBlob.seq;
                Debug.debug3(2, "DP[", logTag, "]: Filling hole and playing queued packet, seq=",
                        queuedBlobSeq);
                int numToFill = 0;
                // Each pass advances rxSeq by one through fillHole or playBlob, and that is what
                // brings the loop to seq.
                while (rxSeq != seq) {
                    if ((heldBlob != null) && (rxSeq == queuedBlobSeq)) {
                        Debug.debug3(2, "DP[", logTag, "]: Play queued packet, seq=", queuedBlobSeq);
                        playBlob(queuedBlobSeq, heldBlob.vocoderFormat, heldBlob.frameCount, heldBlob.blobData,
                                heldBlob.encryptedFlag);
                        heldBlob = null;
                    } else {
                        // fill in any blanks that might exist. unlike
                        // dropped blobs, we can notify here, since we are
                        // at play state
                        fillHole(rxSeq);
                        numToFill++;
                    }
                }
                callbacks.onFillHoles(numToFill);
                playBlob(seq, vocoderFormat, frameCount, blobData, encrypted);
                // A held blob due right after seq plays now. For example, with 15 held, playing 14
                // leaves rxSeq at 15.
                if ((heldBlob != null) && (rxSeq == queuedBlobSeq)) {
                    playBlob(heldBlob.seq, heldBlob.vocoderFormat, heldBlob.frameCount, heldBlob.blobData,
                            heldBlob.encryptedFlag);
                    heldBlob = null;
                }
            } else {
                // queue up the packet for later processing
                Debug.debug6(2, "DP[", logTag, "]: Seq gap ", rxSeq, " != ", seq,
                        ". Queueing for later");
                // Only one blob is held at a time. For example, with rxSeq 10 and seq 20, or rxSeq
                // 250 and seq 2 (255 - 250 + 2 = 7), the packet waits until the sequence reaches
                // it or another early packet arrives.
                heldBlob = new HeldBlob(seq, vocoderFormat, frameCount, blobData, encrypted);
            }
            return;
        }
        // Sequence numbers are too far apart. Resynchronize on this packet.
        Debug.debug2(2, "DP[", logTag, "]: Large sequence gap. Fixing...");
        // Example: rxSeq 10 and seq 100 are neither late nor slightly ahead, so rxSeq jumps to 100
        // and 100 plays. 255 is reported as the hole count rather than the real gap, and any held
        // blob is discarded.
        callbacks.onFillHoles(255);
        rxSeq = seq;
        playBlob(seq, vocoderFormat, frameCount, blobData, encrypted);
        if (heldBlob != null) {
            Debug.debug3(2, "DP[", logTag, "]: drop queued packet: ", heldBlob.seq);
            heldBlob = null;
        }
    }

    /**
     * A fixed 8-byte buffer; the ack builders in this class use only its first 3 bytes and set
     * length to 3.
     */
    protected final static class SigPacket {
        public byte[] data = new byte[8];
        public int length = 0;
    }

    /**
     * Each callback tags its event with the socket field as it stands when the callback runs. The
     * event's process method compares that with the field again and drops the event if a different
     * socket has been installed since.
     */
    protected final class SocketListener implements Socket.Listener {
        protected SocketListener() {
        }

        @Override
        public final void socketConnectedInd() {
            eventQueue.enqueue(new SocketConnectedEvent(socket));
        }

        @Override
        public final void packetInd(Packet p) {
            eventQueue.enqueue(new PacketEvent(socket, p));
        }

        @Override
        public final void error(int errCode, String errString) {
            eventQueue.enqueue(new SocketErrorEvent(socket, errCode, errString));
        }
    }

    // Voice callbacks are passed on to the event queue and handled there.
    private final class VoiceListener implements Voice.Observer {
        private VoiceListener() {
        }

        @Override
        public final void recordedVoiceBlob(VoiceBlob blob) {
            // The blob is not queued here. RecordedBlobEvent decides whether to keep it based on
            // the state when the event is processed.
            eventQueue.enqueue(new RecordedBlobEvent(blob));
        }

        @Override
        public final void recordedVoiceData(short[] pcmData) {
            eventQueue.enqueue(new RecordedDataEvent(pcmData));
        }

        @Override
        public final void voiceBlobBurstComplete() {
            eventQueue.enqueue(new BurstCompleteEvent());
        }

        @Override
        public final void recordComplete() {
            eventQueue.enqueue(new RecordCompleteEvent());
        }

        @Override
        public final void error(int errType, String detail) {
            eventQueue.enqueue(new RecorderErrorEvent(errType, detail));
        }
    }

    /**
     * Marks the current socket ready and sends everything parked while it was not. A connect for a
     * replaced socket, or one that arrives while stopped, changes nothing. params.port is read for
     * the log line, so params must be set while running.
     */
    private final class SocketConnectedEvent extends EventQueue.Event {
        private final UdpSocket udpSocket;

        SocketConnectedEvent(UdpSocket s) {
            udpSocket = s;
        }

        @Override
        public final void process() {
            if (udpSocket != socket) {
                // connection intended for older socket. ignore it
                Debug.debug2(8, "DP[", logTag, "]: UDP Socket mismatch. Drop status event.");
                return;
            }
            if (running) {
                Network.IpAddress ipAddress = udpSocket.getRemoteIpAddress();
                Debug.event("DP_CONNECTED DP_ID=%d IP=%s PORT=%d LOCAL_PORT=%d",
                        dpId,
                        ipAddress != null ? Debug.beSensitiveIp(network.getHostAddress(ipAddress))
                                : "(unknown)",
                        params.port,
                        udpSocket.getLocalPort());
                // socketReady is set before flushOutbound, so each parked signal is sent rather
                // than parked again.
                socketReady = true;
                flushOutbound();
                callbacks.onStatus(0);
            }
        }
    }

    /**
     * Hands a received packet to the subclass's sendPacket only for the current socket and only
     * while running. An IndexOutOfBoundsException from parsing drops that one packet instead of
     * propagating into the event queue.
     */
    private final class PacketEvent extends EventQueue.Event {
        private final UdpSocket udpSocket;
        private final Packet packet;

        PacketEvent(UdpSocket s, Packet pkt) {
            udpSocket = s;
            packet = pkt;
        }

        @Override
        public final void process() {
            if (udpSocket != socket) {
                // packet intended for older socket. ignore it
                Debug.debug2(8, "DP[", logTag, "]: UDP Socket mismatch. Drop packet event.");
                return;
            }
            if (!running) {
                // ignore any pending messages while stopped
                Debug.debug2(2, "DP[", logTag, "]: not running in packet event");
                return;
            }
            // dispatch the packet. drop it on unpacking errors
            try {
                sendPacket(packet);
            } catch (IndexOutOfBoundsException e) {
                Debug.debug3(1, "DP[", logTag, "]: error unpacking packet. drop it. exception=",
                        e.getMessage());
            }
        }
    }

    private final class SocketErrorEvent extends EventQueue.Event {
        private final UdpSocket udpSocket;
        private final int code;
        private final String message;

        SocketErrorEvent(UdpSocket s, int errCode, String errString) {
            udpSocket = s;
            code = errCode;
            message = errString;
        }

        @Override
        public final void process() {
            if (udpSocket != socket) {
                // Wrong socket. Ignore
                Debug.debug2(8, "DP[", logTag, "]: UDP Socket mismatch. Drop error event.");
                return;
            }
            Debug.debug4(1, "DP[", logTag, "]: Socket error: ",
                    code + ": ", message);
            // Reconnect if we're running. It's fine to ignore if we're not running
            if (running) {
                // An error on the current socket leads to a reconnect only while running; when
                // stopped it is only logged.
                reconnect();
            }
        }
    }

    /**
     * Blobs are kept only in RECORD or RECORDANDSEND. One that arrives after the state has moved
     * on, for example to WAITTOSEND, is dropped and only logged.
     */
    private final class RecordedBlobEvent extends EventQueue.Event {
        private final VoiceBlob blob;

        RecordedBlobEvent(VoiceBlob b) {
            blob = b;
        }

        @Override
        public final void process() {
            if (state == 1 || state == 3) {
                queueBlob(blob);
            } else {
                Debug.debug4(2, "DP[", logTag, "]: Wrong state(", StateNames.nameOf(state),
                        ") in recordedVoiceBlob");
            }
        }
    }

    /**
     * Raw PCM is encoded into a blob when the event is processed, and a null result from
     * encodePcmData is skipped.
     */
    private final class RecordedDataEvent extends EventQueue.Event {
        private final short[] samples;

        RecordedDataEvent(short[] data) {
            samples = data;
        }

        @Override
        public final void process() {
            VoiceBlob blob;

            if (state == 1 || state == 3) {
                blob = voice.encodePcmData(samples);
                if (blob != null) {
                    queueBlob(blob);
                }
            } else {
                Debug.debug4(2, "DP[", logTag, "]: Wrong state(", StateNames.nameOf(state),
                        ") in recordedVoiceData");
            }
        }
    }

    /**
     * During RECORDANDSEND this is what sends queued blobs, since queueBlob only stores them.
     */
    private final class BurstCompleteEvent extends EventQueue.Event {
        @Override
        public final void process() {
            if (state == 3 || state == 4) {
                sendBlobs();
            } else {
                // Not sending. Just ignore it
                Debug.debug2(8, "DP[", logTag, "]: flow disabled");
            }
        }
    }

    /**
     * From RECORDANDSEND, the move to SEND sends what is left and then ends the burst. From
     * RECORD, WAITTOSEND waits for startSending, which then moves straight to SEND.
     */
    private final class RecordCompleteEvent extends EventQueue.Event {
        @Override
        public final void process() {
            Debug.debug3(8, "DP[", logTag, "]: recordComplete in state ",
                    StateNames.nameOf(state));

            if (state == 3) {
                setState(4);
            } else if (state == 1) {
                // We've pre-recorded and are waiting for send to happen.
                setState(2);
            } else {
                Debug.debug4(2, "DP[", logTag, "]: Bad state(", StateNames.nameOf(state),
                        ") in recordComplete");
            }
        }
    }

    /**
     * Code 0 is only logged. Code 2 drops RECORD or RECORDANDSEND to IDLE, and reports status 4
     * and onSendingDone(true) in any state. Code 1 in a send state sends the queue; in any other
     * state it reports status 1.
     */
    private final class RecorderErrorEvent extends EventQueue.Event {
        private final int errorCode;
        private final String message;

        RecorderErrorEvent(int type, String msg) {
            errorCode = type;
            message = msg;
        }

        @Override
        public final void process() {
            if (errorCode == 0) {
                // Player stopped. Only log it
                Debug.debug3(1, "DP[", logTag, "]: Player stopped error: ", message);
            } else if (errorCode == 2) {
                // Report stopped condition to upper layers.
                Debug.debug5(1, "DP[", logTag, "]: Recorder stopped error: ",
                        StateNames.nameOf(state),
                        ": ", message);
                if (state == 1 || state == 3) {
                    setState(0);
                }
                callbacks.onStatus(4);
                callbacks.onSendingDone(true);
            } else if (errorCode == 1) {
                Debug.debug2(2, "DP[", logTag, "]: Player Underflow");
                if (state == 3 || state == 4) {
                    sendBlobs(); // for last partial buffer
                } else {
                    callbacks.onStatus(1);
                }
            }
        }
    }

    /**
     * Logging names indexed by element type code. processSignals and sendSignal look up only codes
     * from 1 up to one less than the table length.
     */
    private String[] sigNames = {
        "Unknown",
        "Notify", // 0x01
        "FloorDeny", // 0x02
        "Hello", // 0x03
        "FloorTaken", // 0x04
        "NotifyAck", // 0x05
        "TryingAck", // 0x06
        "Ack", // 0x07
        "FloorGrantAck", // 0x08
        "FloorTakenName", // 0x09
        "HelloAck", // 0x0a
        "HmacSignature", // 0x0b
        "FloorTakenPing", // 0x0c
        "FloorRequest", // 0x0d
        "FloorGrant", // 0x0e
        "FloorTakenAck", // 0x0f
        "FloorRelease", // 0x10
        "FloorIdle", // 0x11
        "FloorIdleAck", // 0x12
        "FloorDenyAck", // 0x13
        "FloorRevoke", // 0x14
        "FloorRevokeAck", // 0x15
        "Cancel", // 0x16
        "CancelAck", // 0x17
        "Bye", // 0x18
        "ByeAck", // 0x19
        "Ok", // 0x1a
        "Location", // 0x1b
        "Ringing", // 0x1c
        "RingingAck", // 0x1d
        "LocationV9", // 0x1e
        "NotifyV11", // 0x1f
        "FloorGrantID", // 0x20
        "FloorTakenID", // 0x21
        "FIXME", // 0x22
        "FIXME", // 0x23
        "FloorRequestID", // 0x24
        "EmergencyState", // 0x25
        "EmergencyStateAck", // 0x26
        "VoiceQualityTxReport", // 0x27
        "VoiceQualityRxReport", // 0x28
        "PayloadType", // 0x29
        "LocationV13", // 0x2a
        "EmergencyStateV13", // 0x2b
        "FloorTakenV13", // 0x2c
        "EmergencyStateNack", // 0x2d
        "PlayTones", // 0x2e
        "TalkerName", // 0x2f
        "TalkerNameAck", // 0x30
        "JitterBuffer", // 0x31
        "NetworkType", // 0x32
        "ExtNetLinkStatus", // 0x33
    };
}
