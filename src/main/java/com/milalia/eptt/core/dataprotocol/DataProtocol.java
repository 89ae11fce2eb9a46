/*
 * Runs one call's UDP data channel, which carries voice frames and short signaling (SoD) messages
 * in the same packets. Recorded blobs are queued, and once the state machine allows sending, each
 * becomes a sequence-numbered packet. That packet may be padded and encrypted, may carry one
 * waiting SoD message and optional report IEs, and gets its HMAC signature added last. Socket and
 * voice callbacks only enqueue inner Event objects on the shared EventQueue; the events' process()
 * methods do the work, and socket events from a socket that is no longer current are dropped.
 * Incoming packets are filtered by call id and their SoD messages passed to the Observer; in PLAY
 * their voice is reordered through a one-packet holding slot before playback. start() must come
 * before use, and registerObserver() before anything that reports upward.
 */
package com.milalia.eptt.core.dataprotocol;

import com.milalia.eptt.core.common.EmergencyState;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.epttprotocol.DataDescription;
import com.milalia.eptt.core.eventqueue.EventQueue;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.Voice;
import com.milalia.eptt.core.platform.Voice.VoiceBlob;
import com.milalia.eptt.core.platform.VoicePrivacy;
import com.milalia.eptt.core.voiceprivacy.KeyInvalidException;

import java.util.Vector;

/**
 * Each instance serves one channel; its index is passed to the Voice and VoicePrivacy calls that
 * keep per-channel state (observer registration, playback, hole filling, cleanup, encryption,
 * signing) and prefixes every debug line.
 */
public final class DataProtocol {

    /**
     * Holds values of the state machine.
     */
    public static final class State {

        /**
         * Not sending or receiving.
         */
        public static final int IDLE = 0;

        /**
         * In PTT press, but sending isn't allowed yet. Recording is active.
         */
        public static final int RECORD = 1;

        /**
         * Recording has finished, but sending isn't allowed yet.
         */
        public static final int WAITTOSEND = 2;

        /**
         * In PTT press, and sending is allowed. Recording is active.
         */
        public static final int RECORDANDSEND = 3;

        /**
         * Sending is allowed, but recording is NOT active.
         */
        public static final int SEND = 4;

        /**
         * Oh boy! Hear that talkspurt?
         */
        public static final int PLAY = 5;
    }

    /**
     * Receives everything this channel reports upward: status codes, send and receive counts, and
     * one *MsgInd call per SoD message parsed from an incoming packet, in the order the messages
     * appear. Calls come from event processing or from the public methods of this class; the
     * socket and voice callbacks themselves only enqueue events.
     */
    public interface Observer {

        /**
         * Called with a value from Observer.Status; that class lists when each code is raised.
         */
        void asyncStatusInd(int event);

        void packetSent();

        /**
         * The count may be zero, because stop() and flushVoiceQueue() report even an empty drain;
         * a large sequence jump reports a fixed 255 rather than an exact count.
         */
        void packetsDropped(int droppedPackets);

        /**
         * Raised at the start of playPacket, so it counts every packet handed to playback,
         * including ones playPacket then drops as malformed or undecryptable.
         */
        void packetReceived();

        /**
         * Raised for each incoming packet that carries voice while in PLAY, before the sequence
         * check, so late and out-of-window packets are counted too.
         */
        void voiceActivityInd();

        /**
         * Raised when the SEND state drains its last queued blob, and when a recorder error forces
         * IDLE.
         */
        void sendCompleteInd();

        /**
         * overridePossible is false unless the Floor Taken body is five bytes long and a byte
         * remains to read it.
         */
        void floorTakenMsgInd(
                int sodSeqNum,
                int participantIndex,
                int globalSequenceStart,
                boolean overridePossible);

        /**
         * name is read from the bytes after the seven fixed bytes, so its length is the SoD length
         * minus seven.
         */
        void floorTakenNameMsgInd(
                int sodSeqNum,
                int callId,
                int participantIndex,
                String name,
                int globalSequenceStart,
                boolean overridePossible);

        void floorDenyMsgInd(int sodSeqNum);

        /**
         * version is -1 for the original Notify and the 16-bit version field for NotifyV11;
         * entries holds one 4-bit value per nibble, low nibble first.
         */
        void notifyMsgInd(int sodSeqNum, int version, int[] entries);

        void ringingMsgInd(int sodSeqNum);

        void ringingAckMsgInd(int sodSeqNum);

        void okMsgInd(int sodSeqNum);

        void ackMsgInd(int sodSeqNum);

        void cancelMsgInd(int sodSeqNum, int reason);

        void cancelAckMsgInd(int sodSeqNum);

        /**
         * odd carries bit 0 of the received reason byte and reason the remaining bits shifted
         * down, so a wire value of 5 arrives as odd=true, reason=2.
         */
        void byeMsgInd(int sodSeqNum, boolean odd, int reason);

        void byeAckMsgInd(int sodSeqNum);

        void floorGrantMsgInd(int sodSeqNum, int globalSequenceStart);

        void floorIdleMsgInd(int sodSeqNum);

        void floorRevokeMsgInd(int sodSeqNum);

        void locationMsgInd(int participantIndex, LocationInfo locationInfo);

        /**
         * emergencyState is NO_EMERGENCY unless the optional state byte equals EMERGENCY's
         * ordinal; memberListVersion is 0 and the index array null when the message is too short
         * to carry them.
         */
        void emergencyStateMsgInd(int sodSequenceNumber,
                                  EmergencyState emergencyState,
                                  int memberListVersion,
                                  int[] emergencyParticipantIndexes);

        void emergencyStateAckMsgInd(int sodSequenceNumber);

        /**
         * SOCKET_CONNECTED follows a status 0 from the current socket, DATA_BUFFER_EMPTY a player
         * underflow outside the sending states, CRYPTO_FAILURE a failed encryption, decryption or
         * key, and FATAL a signaling packet that could not be allocated.
         */
        final class Status {

            public static final int SOCKET_CONNECTED = 0;
            public static final int DATA_BUFFER_EMPTY = 1;
            public static final int CRYPTO_FAILURE = 2;
            public static final int FATAL = 3;
        }
    }

    /**
     * A piggybacked SoD message uses three of these bytes (length, message id, sequence number);
     * the pool size caps how many can wait for voice frames at once.
     */
    private static final int SIG_PACKET_SIZE = 8; // XXX: Consolidate?
    private static final int SIG_PACKET_POOL_SIZE = 16; // XXX: Consolidate?

    /**
     * Channel number handed to the Voice and VoicePrivacy services and printed in every debug
     * line.
     */
    private int index;

    private EventQueue eventQueue = null;
    private boolean running = false;
    /**
     * Current State value; changed only through setState, which also sends or drops the outgoing
     * blob queue.
     */
    private int state = State.IDLE;

    /**
     * Sequence number written into each outgoing voice packet, wrapping from 255 to 0;
     * signaling-only packets carry 0 instead.
     */
    private int outSeqNum = 0;
    /**
     * Sequence number the next incoming voice packet should carry; advanced modulo 256 as packets
     * play, holes are filled or malformed packets are discarded, and re-anchored by the first
     * packet or a large gap.
     */
    private int nextSeqNumExpect = 0;
    /**
     * Call id set by start(); incoming packets whose 16-bit call id differs are discarded before
     * any parsing.
     */
    private int callid = 0xffff;
    /**
     * Counter for outgoing Location IEs, used as the IE's sequence byte and as an encryption
     * input, and advanced after each IE is built.
     */
    private int locSeqNum = 0;
    /**
     * False until the first voice packet after start() arrives; that packet's sequence number then
     * becomes nextSeqNumExpect.
     */
    private boolean rxFirstPacket = false;

    private DataDescription desc = null;
    /**
     * True until the first status 0 after start(), so the initial connection is not followed by a
     * Hello while later reconnections are.
     */
    private boolean initialConnect = true;

    /**
     * IP type-of-service value, applied to new sockets only when it lies in 1..255.
     */
    private int tos = 0;

    private Voice voiceInterface = null;
    private VoicePrivacy voicePrivacy = null;
    /**
     * Selects the encrypted formats: padded, encrypted voice blobs and 32-byte encrypted Location
     * bodies. Cleared by stop().
     */
    private boolean voicePrivacyActive = false;
    /**
     * When true, standalone signaling packets and voice packets carrying SoD content are
     * HMAC-signed, and incoming packets must verify before their SoD messages are parsed.
     */
    private boolean useVoicePrivacyOnSod = false;

    /**
     * Enables the vocoder format IE and, where a report is supplied, the voice quality IEs on
     * outgoing packets.
     */
    private boolean sendSqmReports = false;

    private Network network = null;
    /**
     * Current socket, or null while unconnected; events carrying any other socket instance are
     * discarded, so replacing it invalidates pending events of the old one.
     */
    private Network.UdpSocket socket = null;
    private DataProtocol.SocketListener listener = null;

    /**
     * sigPool holds free SigPackets and sigQueue those waiting for a voice frame; a SigPacket
     * cycles pool, queue, pool, and none is created after construction.
     */
    private final Vector<SigPacket> sigPool = new Vector<>();
    private final Vector<SigPacket> sigQueue = new Vector<>();

    /**
     * One-slot reorder buffer: a voice packet that arrived ahead of the expected number, held
     * until the gap is filled or given up on.
     */
    private Packet queuedPacket = null;

    /**
     * Recorded blobs waiting to be sent, oldest first; access goes through enqueueVoiceBlob and
     * dequeueVoiceBlob, which lock it.
     */
    private final Vector<VoiceBlob> blobQueue = new Vector<>();

    /**
     * Must be set through registerObserver before start() or any send, since it is called without
     * a null check.
     */
    private DataProtocol.Observer observer = null;

    /**
     * Constructor.
     */
    public DataProtocol(
            int index,
            EventQueue eventQueue,
            Network network,
            Voice voiceInterface,
            VoicePrivacy voicePrivacy) {

        this.index = index;
        this.eventQueue = eventQueue;
        this.network = network;

        this.voiceInterface = voiceInterface;
        // Voice callbacks for this index arrive through VoiceObserver, which only turns them into
        // queued events.
        this.voiceInterface.registerObserver(index,
                new DataProtocol.VoiceObserver());

        this.voicePrivacy = voicePrivacy;

        listener = new DataProtocol.SocketListener();

        // Fills the SigPacket pool once; allocateSigPacket returns null when all of these are
        // queued, and the sender then uses a standalone packet.
        for (int i = 0; i < DataProtocol.SIG_PACKET_POOL_SIZE; i++) {
            sigPool.addElement(new DataProtocol.SigPacket());
        }
    }

    /**
     * Register an observer for events passed up from the EventQueue for
     * platform specific actions.
     *
     * @param observer the observer to register
     */
    public void registerObserver(DataProtocol.Observer observer) {
        // Replaces any earlier observer; only one is kept.
        this.observer = observer;
    }

    /**
     * Start the dataProtocol channel using the passed parameters.
     *
     * @return true if channel started, or was already started. False otherwise
     */
    public boolean start(DataDescription desc,
                         int callid,
                         boolean useVoicePrivacyOnSod,
                         boolean sendSqmReports,
                         int tos) {
        // A second start() returns true without resetting counters or changing the descriptor;
        // updateDesc() is the way to change the address.
        if (running) {
            Debug.debug2(8, "DP[", index,
                    "]: Already started");
            return true;
        }

        // Every per-call counter and flag is reset so a restarted channel begins a fresh sequence
        // space and a fresh first-connect.
        outSeqNum = 0;
        nextSeqNumExpect = 0;
        this.callid = callid;
        this.useVoicePrivacyOnSod = useVoicePrivacyOnSod;
        this.sendSqmReports = sendSqmReports;
        locSeqNum = 0;
        rxFirstPacket = false;
        this.desc = desc;
        initialConnect = true;
        this.tos = tos;

        running = true;

        // The connect result is ignored: start() reports success even when no socket could be
        // opened, and the connection outcome arrives later as a socket status event.
        trySocketConnect();

        return running;
    }

    /**
     * Update the data protocol connection descriptor.
     */
    public void updateDesc(DataDescription desc) {
        // Ignored before start(), so the first descriptor must come through start().
        if (!running) {
            Debug.debug2(8, "DP[", index,
                    "]: not running in update desc");
            return;
        }

        // reconnect the socket only when the descriptor has changed
        if (!desc.isEqualTo(this.desc)) {
            Debug.debug2(2, "DP[", index,
                    "]: desc changed. re-connect socket");
            if (socket != null) {
                socket.close();
                network.freeUdpSocket(socket);
                socket = null;
            }
            // Stored before reconnecting because trySocketConnect reads this.desc.
            this.desc = desc;
            trySocketConnect();
        }
    }

    /**
     * Stop the channel.
     * Any queued packets are freed, and any observer is notified with number of
     * packets dropped.
     * Socket is closed and freed.
     */
    public void stop() {
        // setState(IDLE) runs first and already drops queued blobs through flushVoiceQueue, so the
        // later blob drain usually finds nothing and reports zero; then the signaling queue,
        // reorder slot and socket are released.
        Debug.debug2(8, "DP[", index, "]: Stop");
        setState(DataProtocol.State.IDLE);
        running = false;
        voicePrivacyActive = false;
        desc = null;

        // Waiting piggyback messages are returned to the pool, not sent.
        SigPacket sp = dequeueSigPacket();
        while (sp != null) {
            freeSigPacket(sp);
            sp = dequeueSigPacket();
        }

        int dropCount = 0;
        VoiceBlob vb = dequeueVoiceBlob();
        while (vb != null) {
            voiceInterface.freeVoiceBlob(vb);
            vb = dequeueVoiceBlob();
            dropCount++;
        }
        observer.packetsDropped(dropCount);

        // A held out-of-order packet is freed without being played.
        if (queuedPacket != null) {
            network.freePacket(queuedPacket);
            queuedPacket = null;
        }

        if (socket != null) {
            socket.close();
            network.freeUdpSocket(socket);
            socket = null;
        }

        // Lets the voice service release what it holds for this channel index.
        voiceInterface.cleanup(index);
    }

    /**
     * Only logs; connection handling is driven by lowerLayerUp and socket events.
     */
    public void online() {
        Debug.debug2(8, "DP[", index, "]: online");
    }

    public void offline() {
        Debug.debug2(8, "DP[", index, "]: offline");
    }

    public void lowerLayerUp() {
        Debug.debug2(8, "DP[", index, "]: lowerLayerUp");
        // Reconnects while running; trySocketConnect closes any existing socket first, so a call
        // here replaces a live connection.
        if (running) {
            // TODO: Does this cause a double connect in tandem with trySocketConnect()
            // in start()?
            trySocketConnect();
        }
    }

    public void lowerLayerDown() {
        Debug.debug2(8, "DP[", index, "]: lowerLayerDown");
        // TODO: do anything?
    }

    /**
     * Returns seven label/value rows for diagnostics; the first row is a heading whose value is
     * null.
     */
    public String[][] getDebugInfo() {
        String[][] info = new String[7][2];
        info[0][0] = "DataProtocol";
        info[0][1] = null;
        info[1][0] = "Running";
        info[1][1] = "" + running;
        info[2][0] = "State";
        info[2][1] = "" + state;
        info[3][0] = "CallID";
        info[3][1] = "" + Integer.toString(callid);
        info[4][0] = "SigPoolSize";
        info[4][1] = "" + Integer.toString(sigPool.size());
        info[5][0] = "SigQueueSize";
        info[5][1] = "" + Integer.toString(sigQueue.size());
        info[6][0] = "BlobQueueSize";
        info[6][1] = "" + Integer.toString(blobQueue.size());
        return info;
    }

    /**
     * Is the channel running.
     *
     * @return true if running
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * Return the current state.
     *
     * @return the state
     */
    public int getState() {
        return state;
    }

    /**
     * Set Voice Privacy state.
     *
     * @param value the new state
     */
    public void setVoicePrivacyActive(boolean value) {
        voicePrivacyActive = value;
    }

    /**
     * Get Voice Privacy state.
     *
     * @return true if privacy active
     */
    public boolean getVoicePrivacyActive() {
        return voicePrivacyActive;
    }

    /**
     * Start recording.
     */
    public synchronized void startRecording() {

        // Recording may begin only from IDLE; in any other state the call is logged and ignored.
        if (state == State.IDLE) {
            setState(State.RECORD);
        } else {
            Debug.debug4(2, "DP[", index, "]: Bad state(",
                    Integer.toString(state), ") in startRecording");
        }
    }

    /**
     * Stop recording.
     */
    public synchronized void stopRecording() {

        // Any recording or sending state goes straight to IDLE, which drops every blob still
        // queued, including ones in WAITTOSEND or SEND that had not gone out yet.
        if ((state == State.RECORD) || (state == State.RECORDANDSEND)
                || (state == State.WAITTOSEND) || (state == State.SEND)) {
            setState(State.IDLE);
        }
    }

    /**
     * Start playing.
     */
    public synchronized void startPlaying() {
        // Playback may begin only from IDLE, so a channel cannot play while recording or sending.
        if (state == State.IDLE) {
            setState(State.PLAY);
        } else {
            Debug.debug4(2, "DP[", index, "]: Bad state(",
                    Integer.toString(state), ") in startPlaying");
        }
    }

    /**
     * Stop playing.
     */
    public synchronized void stopPlaying() {
        // The held packet is flushed before the state change because fillHole does nothing outside
        // PLAY.
        if (state == State.PLAY) {
            flushReorderBuffer();
            setState(State.IDLE);
        } else {
            Debug.debug4(2, "DP[", index, "]: Bad state(",
                    Integer.toString(state), ") in stopPlaying");
        }
    }

    /**
     * Start sending.
     */
    public synchronized void startSending() {
        // RECORD becomes RECORDANDSEND and WAITTOSEND becomes SEND, and setState then immediately
        // sends whatever blobs are already queued.
        if (state == State.RECORD) {
            setState(State.RECORDANDSEND);
        } else if (state == State.WAITTOSEND) {
            setState(State.SEND);
        } else {
            Debug.debug4(2, "DP[", index, "]: Bad state(",
                    Integer.toString(state), ") in startSending");
        }
    }

    /**
     * Stop sending.
     */
    public synchronized void stopSending() {

        // Affects only the states where recording has finished; RECORDANDSEND is left alone and is
        // ended through stopRecording.
        if ((state == State.WAITTOSEND) || (state == State.SEND)) {
            setState(State.IDLE);
        }
    }

    /**
     * Reset the sequence number counters.
     */
    public void resetSequenceNumbers() {
        // rxFirstPacket is not cleared, so afterwards the next incoming packet is compared against
        // 0 instead of re-anchoring the expected number.
        outSeqNum = 0;
        nextSeqNumExpect = 0;
    }

    /**
     * Gives up on the missing packet before the held one: fillHole advances the expected number by
     * one and the held packet then plays, even if several slots were missing.
     */
    private void flushReorderBuffer() {
        if (queuedPacket != null) {
            Packet tmpPacket = queuedPacket;
            queuedPacket = null;
            fillHole(tmpPacket.data[0]);
            playPacket(tmpPacket);
        }
    }

    /**
     * Flush the send queue.
     * Any frames are sent (if applicable based on state), otherwise they are freed.
     */
    public void flushVoiceQueue() {
        // only drop if we are not in a sending state
        // otherwise, the flow control should be enabled to finish "sending"
        // the queued voice blobs
        if ((state == State.RECORDANDSEND) || (state == State.SEND)) {
            // While sending is allowed the queue is sent rather than dropped; processFrameQueue
            // may itself move SEND to IDLE once it drains.
            processFrameQueue();
        } else {
            VoiceBlob vb = dequeueVoiceBlob();
            int dropCount = 0;
            while (vb != null) {
                Debug.debug4(8, "DP[", index, "]: Drop ",
                        Integer.toString(vb.length), " byte blob");
                voiceInterface.freeVoiceBlob(vb);
                vb = dequeueVoiceBlob();
                dropCount++;
            }

            // Reported even when the count is zero.
            observer.packetsDropped(dropCount);
        }
    }

    /**
     * Set the global sequence number start.
     *
     * @param seq the sequence number to set
     */
    public void setGlobalSequenceStart(int seq) {
        // Forwarded to the privacy service for this channel; ignored when there is none.
        if (voicePrivacy != null) {
            voicePrivacy.setGlobalSequenceStart(index, seq);
        }
    }

    /**
     * Send a TryingAck message.
     *
     * @param seq the sequence number to send in message
     */
    public void sendTryingAckMsg(int seq) {
        Debug.debug2(8, "DP[", index, "]: Send SoD TryingAck");

        // While voice frames are going out, the ack rides on the next frame unless one with the
        // same message id is already waiting; outside sending, on a duplicate, or with the pool
        // empty it is sent in its own packet.
        if (((state == State.RECORDANDSEND) || (state == State.SEND))
                && !sodDupCheck(6)) {
            // piggyback on the outgoing voice frames while sending
            SigPacket p = allocateSigPacket();
            if (p != null) {
                // SigPacket layout matches a SoD message: a length byte counting the id and
                // payload (2 here), the message id, then the low byte of seq.
                p.data[0] = 2;
                p.data[1] = 6;
                p.data[2] = (byte) (seq & 0xff);
                p.len = 3;
                enqueueSigPacket(p);
                return;
            }
        }
        // otherwise send immediately in its own packet
        Packet p = network.allocatePacket();
        // Without a packet the message cannot be sent at all, which is reported as FATAL.
        if (p == null) {
            Debug.debug2(1, "DP[", index,
                    "]: No more packets");
            observer.asyncStatusInd(Observer.Status.FATAL);
            return;
        }

        p.pack8(callid);
        p.pack8(0);    // seq=0
        p.pack8(0);           // blob=0
        p.pack8(2);           // sig=1
        p.pack8(6);
        p.pack8(seq);
        // Signing comes after all IEs are packed because the signature covers the packet up to the
        // signature IE.
        if (useVoicePrivacyOnSod) {
            signMsg(p);
        }
        sendPacket(p);
    }

    /**
     * Send an Ack message.
     *
     * @param seq the sequence number
     */
    public void sendAckMsg(int seq) {
        Debug.debug2(8, "DP[", index, "]: Send SoD Ack");

        if (((state == State.RECORDANDSEND) || (state == State.SEND))
                && !sodDupCheck(7)) {
            // piggyback on the outgoing voice frames while sending
            SigPacket p = allocateSigPacket();
            if (p != null) {
                p.data[0] = 2;
                p.data[1] = 7;
                p.data[2] = (byte) (seq & 0xff);
                p.len = 3;
                enqueueSigPacket(p);
                return;
            }
        }
        Packet p = network.allocatePacket();
        if (p == null) {
            Debug.debug2(1, "DP[", index,
                    "]: No more packets");
            observer.asyncStatusInd(Observer.Status.FATAL);
            return;
        }

        p.pack8(callid);
        p.pack8(0);    // seq=0
        p.pack8(0);           // blob=0
        p.pack8(2);           // sig=1
        p.pack8(7);
        p.pack8(seq);

        // The vocoder format IE has the id and one value byte after its length byte; the value
        // sets bit 7 and keeps the format's low five bits, so format 3 is sent as 0x83.
        if (sendSqmReports) {
            // append vocoderFormat IE for sqm reporting
            p.pack8(2);
            p.pack8(41);
            p.pack8(0x80 + (voiceInterface.getVocoderFormat() & 0x1f));
        }
        if (useVoicePrivacyOnSod) {
            // sign the message last
            signMsg(p);
        }
        sendPacket(p);
    }

    /**
     * Piggybacks only without a location; otherwise a standalone packet carries the ack, an
     * optional Location IE, an optional transmit-quality IE, then the signature, in that order.
     */
    public void sendFloorGrantAckMsg(int seq, LocationInfo locationInfo, VoiceQualityTxReport sqmReportOut) {
        Debug.debug2(8, "DP[", index, "]: Send SoD FloorGrantAck");

        if ((locationInfo == null) &&
                ((state == State.RECORDANDSEND) || (state == State.SEND))
                && !sodDupCheck(8)) {
            // piggyback on the outgoing voice frames while sending
            SigPacket p = allocateSigPacket();
            if (p != null) {
                p.data[0] = 2;
                p.data[1] = 8;
                p.data[2] = (byte) (seq & 0xff);
                p.len = 3;
                enqueueSigPacket(p);
                return;
            }
        }

        Packet p = network.allocatePacket();
        if (p == null) {
            Debug.debug2(1, "DP[", index,
                    "]: No more packets");
            observer.asyncStatusInd(Observer.Status.FATAL);
            return;
        }

        p.pack8(callid);
        p.pack8(0);    // seq=0
        p.pack8(0);           // blob=0
        p.pack8(2);           // sig=1
        p.pack8(8);
        p.pack8(seq);

        // The Location IE length counts id and body: sequence byte, reserved byte and 17 location
        // bytes make 19, plus the id gives 20; with privacy 15 zero bytes pad the 17 to 32 for
        // encryption, giving 35.
        if (locationInfo != null) {
            if (voicePrivacyActive) {
                p.pack8(35);
            } else {
                p.pack8(20);
            }
            p.pack8(30);
            p.pack8(locSeqNum);
            p.pack8(0); // tag reserved

            // offset marks the first location byte; encryption starts here and leaves the IE
            // header readable.
            int offset = p.len;

            p.pack8(locationInfo.valid);
            p.pack32(locationInfo.latitude);
            p.pack32(locationInfo.longitude);
            p.pack16(locationInfo.altitude);
            p.pack16(locationInfo.heading);
            p.pack16(locationInfo.speed);
            p.pack16(locationInfo.accuracy);

            if (voicePrivacyActive) {
                for (int i = 0; i < 15; i++) {
                    p.pack8(0);
                }

                // Encrypts the 32 bytes in place, keyed by this channel, locSeqNum and the
                // Location message id; on failure the packet is freed and nothing is sent.
                if (!voicePrivacy.encryptCallData(index, locSeqNum,
                        30, p.data, offset,
                        32)) {
                    Debug.debug2(1, "DP[", index,
                            "]: Encrypt Failure in Location IE");
                    network.freePacket(p);
                    observer.asyncStatusInd(Observer.Status.CRYPTO_FAILURE);
                    return;
                }
            }

            // Advanced only once the IE is built successfully, so a crypto failure reuses the same
            // number next time.
            locSeqNum++;
        }

        // The transmit-quality IE length 12 covers the id, the reserved tag and 1+2+2+4+1 bytes of
        // report fields.
        if (sendSqmReports
                && (sqmReportOut != null)) {
            // append sqm report in SoD if enabled
            p.pack8(12);
            p.pack8(39);
            p.pack8(0); // reserved tag. not used in the SQM IES
            p.pack8(sqmReportOut.networkType);
            p.pack16(sqmReportOut.signalStrength);
            p.pack16(sqmReportOut.txVoicePacketCount);
            p.pack32(sqmReportOut.floorRequestDuration);
            p.pack8(sqmReportOut.floorRequestResendCount);
        }

        if (useVoicePrivacyOnSod) {
            // sign the message last
            signMsg(p);
        }
        sendPacket(p);
    }

    /**
     * Send NotifyAck message.
     *
     * @param seq the sequence number
     */
    public void sendNotifyAckMsg(int seq) {
        Debug.debug2(8, "DP[", index, "]: Send SoD NotifyAck");

        if (((state == State.RECORDANDSEND) || (state == State.SEND))
                && !sodDupCheck(5)) {
            // piggyback on the outgoing voice frames while sending
            SigPacket p = allocateSigPacket();
            if (p != null) {
                p.data[0] = 2;
                p.data[1] = 5;
                p.data[2] = (byte) (seq & 0xff);
                p.len = 3;
                enqueueSigPacket(p);
                return;
            }
        }

        Packet p = network.allocatePacket();
        if (p == null) {
            Debug.debug2(1, "DP[", index,
                    "]: No more packets");
            observer.asyncStatusInd(Observer.Status.FATAL);
            return;
        }

        p.pack8(callid);
        p.pack8(0);    // seq=0
        p.pack8(0);           // blob=0
        p.pack8(2);           // sig=1
        p.pack8(5);
        p.pack8(seq);

        if (useVoicePrivacyOnSod) {
            // sign the message last
            signMsg(p);
        }
        sendPacket(p);
    }

    /**
     * Ringing is always sent in its own packet, never piggybacked on voice.
     */
    public void sendRingingMsg(int seq) {
        Packet p = network.allocatePacket();
        if (p == null) {
            Debug.debug2(1, "DP[", index,
                    "]: No more packets");
            observer.asyncStatusInd(Observer.Status.FATAL);
            return;
        }

        p.pack8(callid);
        p.pack8(0);    // seq=0
        p.pack8(0);           // blob=0
        p.pack8(2);           // sig=1
        p.pack8(28);
        p.pack8(seq);

        if (useVoicePrivacyOnSod) {
            // sign the message last
            signMsg(p);
        }
        sendPacket(p);
    }

    public void sendRingingAckMsg(int seq) {
        Packet p = network.allocatePacket();
        if (p == null) {
            Debug.debug2(1, "DP[", index,
                    "]: No more packets");
            observer.asyncStatusInd(Observer.Status.FATAL);
            return;
        }

        p.pack8(callid);
        p.pack8(0);    // seq=0
        p.pack8(0);           // blob=0
        p.pack8(2);           // sig=1
        p.pack8(29);
        p.pack8(seq);

        if (useVoicePrivacyOnSod) {
            // sign the message last
            signMsg(p);
        }
        sendPacket(p);
    }

    public Packet sendOkMsg(int seq) {
        Packet p = network.allocatePacket();
        if (p == null) {
            Debug.debug2(1, "DP[", index,
                    "]: No more packets");
            // Unlike most senders here, allocation failure returns null without raising FATAL,
            // leaving the reaction to the caller.
            return null;
        }

        p.pack8(callid);
        p.pack8(0);    // seq=0
        p.pack8(0);           // blob=0
        p.pack8(2);           // sig=1
        p.pack8(26);
        p.pack8(seq);

        if (sendSqmReports) {
            // append vocoderFormat IE for sqm reporting
            p.pack8(2);
            p.pack8(41);
            p.pack8(0x80 + (voiceInterface.getVocoderFormat() & 0x1f));
        }

        if (useVoicePrivacyOnSod) {
            // sign the message last
            signMsg(p);
        }
        // user messaging: increment the reference counter in packet to allow
        // it to be resent multiple times.
        p.use();
        sendPacket(p);

        // The returned packet still holds the reference taken by use(), so it stays valid after
        // sendPacket's free and can later go to resendPacket.
        return p;
    }

    public Packet sendCancelMsg(int seq, int reason) {
        Packet p = network.allocatePacket();
        if (p == null) {
            Debug.debug2(1, "DP[", index,
                    "]: No more packets");
            return null;
        }

        p.pack8(callid);
        p.pack8(0);    // seq=0
        p.pack8(0);           // blob=0
        // Length 3 covers the message id, seq and reason.
        p.pack8(3);           // sig=2
        p.pack8(22);
        p.pack8(seq);
        p.pack8(reason);

        if (useVoicePrivacyOnSod) {
            // sign the message last
            signMsg(p);
        }
        // user messaging: increment the reference counter in packet to allow
        // it to be resent multiple times.
        p.use();
        sendPacket(p);

        return p;
    }

    public void sendCancelAckMsg(int seq) {
        Packet p = network.allocatePacket();
        if (p == null) {
            Debug.debug2(1, "DP[", index,
                    "]: No more packets");
            observer.asyncStatusInd(Observer.Status.FATAL);
            return;
        }

        p.pack8(callid);
        p.pack8(0);    // seq=0
        p.pack8(0);           // blob=0
        p.pack8(2);           // sig=1
        p.pack8(23);
        p.pack8(seq);

        if (useVoicePrivacyOnSod) {
            // sign the message last
            signMsg(p);
        }
        sendPacket(p);
    }

    public Packet sendByeMsg(int seq, int reason) {
        Packet p = network.allocatePacket();
        if (p == null) {
            Debug.debug2(1, "DP[", index,
                    "]: No more packets");
            return null;
        }

        p.pack8(callid);
        p.pack8(0);    // seq=0
        p.pack8(0);           // blob=0
        p.pack8(3);           // sig=2
        p.pack8(24);
        p.pack8(seq);
        p.pack8(reason);

        if (useVoicePrivacyOnSod) {
            // sign the message last
            signMsg(p);
        }
        // user messaging: increment the reference counter in packet to allow
        // it to be resent multiple times.
        p.use();
        sendPacket(p);

        return p;
    }

    public void sendByeAckMsg(int seq) {
        Packet p = network.allocatePacket();
        if (p == null) {
            Debug.debug2(1, "DP[", index,
                    "]: No more packets");
            observer.asyncStatusInd(Observer.Status.FATAL);
            return;
        }

        p.pack8(callid);
        p.pack8(0);    // seq=0
        p.pack8(0);           // blob=0
        p.pack8(2);           // sig=1
        p.pack8(25);
        p.pack8(seq);

        if (useVoicePrivacyOnSod) {
            // sign the message last
            signMsg(p);
        }
        sendPacket(p);
    }

    /**
     * Send a floor request message using the UDP Channel.
     *
     * @param seq the sequence number
     */
    public void sendFloorRequestMsg(int seq) {

        Packet p = network.allocatePacket();
        if (p == null) {
            Debug.debug2(1, "DP[", index,
                    "]: No more packets");
            observer.asyncStatusInd(Observer.Status.FATAL);
            return;
        }

        p.pack8(callid);
        p.pack8(0);    // seq=0
        p.pack8(0);           // blob=0
        p.pack8(2);           // sig=1
        p.pack8(13);
        p.pack8(seq);

        if (useVoicePrivacyOnSod) {
            // sign the message last
            signMsg(p);
        }
        sendPacket(p);
    }

    /**
     * The transmit-quality report is appended only when SQM reporting is on and a report is
     * supplied.
     */
    public void sendFloorReleaseMsg(int seq, VoiceQualityTxReport sqmReportOut) {
        Packet p = network.allocatePacket();
        if (p == null) {
            Debug.debug2(1, "DP[", index,
                    "]: No more packets");
            observer.asyncStatusInd(Observer.Status.FATAL);
            return;
        }

        p.pack8(callid);
        p.pack8(0);    // seq=0
        p.pack8(0);           // blob=0
        p.pack8(2);           // sig=1
        p.pack8(16);
        p.pack8(seq);

        if (sendSqmReports
                && (sqmReportOut != null)) {
            // append sqm report in SoD if enabled
            p.pack8(12);
            p.pack8(39);
            p.pack8(0); // reserved tag. not used in the SQM IES
            p.pack8(sqmReportOut.networkType);
            p.pack16(sqmReportOut.signalStrength);
            p.pack16(sqmReportOut.txVoicePacketCount);
            p.pack32(sqmReportOut.floorRequestDuration);
            p.pack8(sqmReportOut.floorRequestResendCount);
        }

        if (useVoicePrivacyOnSod) {
            // sign the message last
            signMsg(p);
        }
        sendPacket(p);
    }

    public void sendFloorTakenAckMsg(int seq) {
        Packet p = network.allocatePacket();
        if (p == null) {
            Debug.debug2(1, "DP[", index,
                    "]: No more packets");
            observer.asyncStatusInd(Observer.Status.FATAL);
            return;
        }

        p.pack8(callid);
        p.pack8(0);    // seq=0
        p.pack8(0);           // blob=0
        p.pack8(2);           // sig=1
        p.pack8(15);
        p.pack8(seq);

        if (useVoicePrivacyOnSod) {
            // sign the message last
            signMsg(p);
        }
        sendPacket(p);

    }

    /**
     * With SQM reporting on, the receive-quality IE (length 11: id, tag and nine report bytes)
     * comes before the vocoder format IE; the vocoder IE is added even without a report.
     */
    public void sendFloorTakenPingMsg(int seq, VoiceQualityRxReport sqmReportIn) {
        Packet p = network.allocatePacket();
        if (p == null) {
            Debug.debug2(1, "DP[", index,
                    "]: No more packets");
            observer.asyncStatusInd(Observer.Status.FATAL);
            return;
        }

        p.pack8(callid);
        p.pack8(0);    // seq=0
        p.pack8(0);           // blob=0
        p.pack8(2);           // sig=1
        p.pack8(12);
        p.pack8(seq);

        if (sendSqmReports
                && (sqmReportIn != null)) {
            // append sqm report in SoD if enabled
            p.pack8(11);
            p.pack8(40);
            p.pack8(0); // reserved tag. not used in the SQM IES
            p.pack8(sqmReportIn.networkType);
            p.pack16(sqmReportIn.signalStrength);
            p.pack16(sqmReportIn.packetCount);
            p.pack8(sqmReportIn.dropCount);
            p.pack8(sqmReportIn.valid);
            p.pack8(sqmReportIn.avgDelay);
            p.pack8(sqmReportIn.maxDelay);
        }

        if (sendSqmReports) {
            // append vocoderFormat IE for sqm reporting
            p.pack8(2);
            p.pack8(41);
            p.pack8(0x80 + (voiceInterface.getVocoderFormat() & 0x1f));
        }

        if (useVoicePrivacyOnSod) {
            // sign the message last
            signMsg(p);
        }
        sendPacket(p);
    }

    /**
     * IE order is Location, receive-quality report, vocoder format, then signature; a Location
     * crypto failure abandons the whole ack.
     */
    public void sendFloorIdleAckMsg(int seq, LocationInfo locationInfo, VoiceQualityRxReport sqmReportIn) {
        Packet p = network.allocatePacket();
        if (p == null) {
            Debug.debug2(1, "DP[", index,
                    "]: No more packets");
            observer.asyncStatusInd(Observer.Status.FATAL);
            return;
        }

        p.pack8(callid);
        p.pack8(0);    // seq=0
        p.pack8(0);           // blob=0
        p.pack8(2);           // sig=1
        p.pack8(18);
        p.pack8(seq);

        if (locationInfo != null) {
            if (voicePrivacyActive) {
                p.pack8(35);
            } else {
                p.pack8(20);
            }
            p.pack8(30);
            p.pack8(locSeqNum);
            p.pack8(0); // tag reserved

            int offset = p.len;

            p.pack8(locationInfo.valid);
            p.pack32(locationInfo.latitude);
            p.pack32(locationInfo.longitude);
            p.pack16(locationInfo.altitude);
            p.pack16(locationInfo.heading);
            p.pack16(locationInfo.speed);
            p.pack16(locationInfo.accuracy);

            if (voicePrivacyActive) {
                for (int i = 0; i < 15; i++) {
                    p.pack8(0);
                }

                if (!voicePrivacy.encryptCallData(index, locSeqNum,
                        30, p.data, offset,
                        32)) {
                    Debug.debug2(1, "DP[", index,
                            "]: Encrypt Failure in Location IE");
                    network.freePacket(p);
                    observer.asyncStatusInd(Observer.Status.CRYPTO_FAILURE);
                    return;
                }
            }

            locSeqNum++;
        }

        if (sendSqmReports
                && (sqmReportIn != null)) {
            // append sqm report in SoD if enabled
            p.pack8(11);
            p.pack8(40);
            p.pack8(0); // reserved tag. not used in the SQM IES
            p.pack8(sqmReportIn.networkType);
            p.pack16(sqmReportIn.signalStrength);
            p.pack16(sqmReportIn.packetCount);
            p.pack8(sqmReportIn.dropCount);
            p.pack8(sqmReportIn.valid);
            p.pack8(sqmReportIn.avgDelay);
            p.pack8(sqmReportIn.maxDelay);
        }

        if (sendSqmReports) {
            // append vocoderFormat IE for sqm reporting
            p.pack8(2);
            p.pack8(41);
            p.pack8(0x80 + (voiceInterface.getVocoderFormat() & 0x1f));
        }

        if (useVoicePrivacyOnSod) {
            // sign the message last
            signMsg(p);
        }
        sendPacket(p);
    }

    public void sendFloorDenyAckMsg(int seq) {
        Packet p = network.allocatePacket();
        if (p == null) {
            Debug.debug2(1, "DP[", index,
                    "]: No more packets");
            observer.asyncStatusInd(Observer.Status.FATAL);
            return;
        }

        p.pack8(callid);
        p.pack8(0);    // seq=0
        p.pack8(0);           // blob=0
        p.pack8(2);           // sig=1
        p.pack8(19);
        p.pack8(seq);

        if (useVoicePrivacyOnSod) {
            // sign the message last
            signMsg(p);
        }
        sendPacket(p);
    }

    public void sendFloorRevokeAckMsg(int seq) {
        Packet p = network.allocatePacket();
        if (p == null) {
            Debug.debug2(1, "DP[", index,
                    "]: No more packets");
            observer.asyncStatusInd(Observer.Status.FATAL);
            return;
        }

        p.pack8(callid);
        p.pack8(0);    // seq=0
        p.pack8(0);           // blob=0
        p.pack8(2);           // sig=1
        p.pack8(21);
        p.pack8(seq);

        if (useVoicePrivacyOnSod) {
            // sign the message last
            signMsg(p);
        }
        sendPacket(p);
    }

    /**
     * Sends a Location IE as the only SoD content, with the same layout, padding and encryption as
     * the one appended to acks.
     */
    public void sendLocationMsg(int seq, LocationInfo locationInfo) {
        Packet p = network.allocatePacket();
        if (p == null) {
            Debug.debug2(1, "DP[", index,
                    "]: No more packets");
            observer.asyncStatusInd(Observer.Status.FATAL);
            return;
        }

        p.pack8(callid);
        p.pack8(0);    // seq=0
        p.pack8(0);           // blob=0
        if (voicePrivacyActive) {
            p.pack8(35);
        } else {
            p.pack8(20);
        }
        p.pack8(30);
        p.pack8(locSeqNum);
        p.pack8(0); // tag reserved

        int offset = p.len;

        p.pack8(locationInfo.valid);
        p.pack32(locationInfo.latitude);
        p.pack32(locationInfo.longitude);
        p.pack16(locationInfo.altitude);
        p.pack16(locationInfo.heading);
        p.pack16(locationInfo.speed);
        p.pack16(locationInfo.accuracy);

        if (voicePrivacyActive) {
            for (int i = 0; i < 15; i++) {
                p.pack8(0);
            }

            if (!voicePrivacy.encryptCallData(index, locSeqNum, 30,
                    p.data, offset, 32)) {
                Debug.debug2(1, "DP[", index,
                        "]: Encrypt Failure in Location IE");
                network.freePacket(p);
                observer.asyncStatusInd(Observer.Status.CRYPTO_FAILURE);
                return;
            }
        }

        locSeqNum++;

        if (useVoicePrivacyOnSod) {
            // sign the message last
            signMsg(p);
        }
        sendPacket(p);
    }

    /**
     * Hello carries only its message id (length 1); it is sent when the socket reconnects after
     * the first connection.
     */
    private void sendHelloMsg() {
        Packet p = network.allocatePacket();
        if (p == null) {
            Debug.debug2(1, "DP[", index,
                    "]: No more packets");
            observer.asyncStatusInd(Observer.Status.FATAL);
            return;
        }

        p.pack8(callid);
        p.pack8(0);    // seq=0
        p.pack8(0);           // blob=0
        p.pack8(1);           // sig=1
        p.pack8(3);

        if (useVoicePrivacyOnSod) {
            signMsg(p);
        }
        sendPacket(p);
    }

    /**
     * The state goes out as its enum ordinal; the receiving side here treats only EMERGENCY's
     * ordinal as an emergency.
     */
    public void sendEmergencyStateMsg(int seq, EmergencyState emergencyState) {
        Packet p = network.allocatePacket();
        if (p == null) {
            Debug.debug2(1, "DP[", index, "]: No more packets");
            observer.asyncStatusInd(Observer.Status.FATAL);
            return;
        }

        p.pack8(callid);
        p.pack8(0); // seq=0
        p.pack8(0); // blob=0
        p.pack8(3); // sigLen=2
        p.pack8(37);
        p.pack8(seq);
        p.pack8(emergencyState.ordinal());

        if (useVoicePrivacyOnSod) {
            signMsg(p); // sign last
        }

        sendPacket(p);
    }

    public void sendEmergencyStateAckMsg(int seq) {
        Packet p = network.allocatePacket();
        if (p == null) {
            Debug.debug2(1, "DP[", index, "]: No more packets");
            observer.asyncStatusInd(Observer.Status.FATAL);
            return;
        }

        p.pack8(callid);
        p.pack8(0); // seq=0
        p.pack8(0); // blob=0
        p.pack8(2); // sigLen=1
        p.pack8(38);
        p.pack8(seq);

        if (useVoicePrivacyOnSod) {
            signMsg(p); // sign last
        }

        sendPacket(p);
    }

    /**
     * A previously signed packet is re-signed (signMsg strips the old signature first), then
     * another reference is taken so sendPacket's free leaves the caller's reference intact. A null
     * packet is only logged.
     */
    public void resendPacket(Packet p) {
        if (p == null) {
            Debug.debug2(2, "DP[", index,
                    "]: packet was null in resendPacket");
        } else {
            if (p.signed) {
                signMsg(p);
            }
            p.use();
            sendPacket(p);
        }
    }

    /**
     * Entering SEND or RECORDANDSEND sends any queued blobs at once and entering IDLE drops them;
     * other states leave the queue alone, so blobs recorded in RECORD wait for permission.
     */
    private void setState(int state) {
        Debug.debug3(4, "DP[", index, "]: StateChange: ",
                Integer.toString(state));
        this.state = state;

        // if changing state to one that allows sending, then
        // check if there is enqueued frames to send now
        if ((state == State.SEND) || (state == State.RECORDANDSEND)) {
            processFrameQueue();
        } else if (state == State.IDLE) {
            flushVoiceQueue();
        }
    }

    /**
     * Only in PLAY: asks the voice service to conceal one missing frame and advances the expected
     * number, wrapping 255 to 0.
     */
    private void fillHole(int seq) {
        if (state != State.PLAY) {
            Debug.debug3(2, "DP[", index,
                    "]: Incorrect state in fillHole: ", Integer.toString(state));
            return;
        }

        voiceInterface.fillHole(index);
        nextSeqNumExpect = (nextSeqNumExpect + 1) % 256;
    }

    /**
     * Decodes one voice packet and hands its blob to the voice service; every path frees the
     * packet, so callers must not touch it afterwards.
     */
    private void playPacket(Packet packet) {
        observer.packetReceived();

        // Reading restarts from the beginning because the packet may already have been parsed for
        // signaling or peeked at for its sequence number.
        packet.reset();
        packet.unpack16(); // callid
        int seq = packet.unpack8();
        int blobLen = packet.unpack8();

        // validate packet size
        if (packet.len < blobLen + 4) {
            String packetNum = Integer.toString(packet.pktNum);
            Debug.debug5(2, "DP[", index,
                    "]: dropping invalid frame: ", packetNum, ":",
                    Integer.toString(packet.len));
            network.freePacket(packet);
            // A frame whose declared blob length exceeds the received bytes is discarded; the
            // expected number still advances so following packets are not treated as late.
            nextSeqNumExpect = (nextSeqNumExpect + 1) % 256;
            return;
        }

        // get voice blob
        VoiceBlob blob = null;
        // A zero blob length plays nothing and leaves nextSeqNumExpect unchanged.
        if (blobLen > 0) {
            blob = voiceInterface.allocateVoiceBlob();
            if (blob == null) {
                Debug.debug2(1, "DP[", index,
                        "]: out of voice blobs");
                network.freePacket(packet);
                nextSeqNumExpect = (nextSeqNumExpect + 1) % 256;
                return;
            }

            // Encrypted layout: a pad-length byte, then the encrypted blob with its padding; the
            // declared blob length includes the pad-length byte.
            if (voicePrivacyActive) {
                try {
                    blob.padLength = packet.unpack8();
                    blobLen--; // one byte used for padlen above
                    blob.unpack(packet, blobLen);
                    // Example: declared length 49 with pad byte 15 unpacks 48 bytes and leaves a
                    // 33-byte voice frame.
                    blob.length = blobLen - blob.padLength;
                } catch (IndexOutOfBoundsException e) {
                    Debug.debug2(1, "DP[", index,
                            "]: voice data packing invalid");
                    Debug.exception(e);
                    voiceInterface.freeVoiceBlob(blob);
                    network.freePacket(packet);
                    nextSeqNumExpect = (nextSeqNumExpect + 1) % 256;
                    return;
                }

                try {
                    // Decryption uses the packet's own sequence number, the same outSeqNum the
                    // sender encrypted with.
                    voicePrivacy.decryptVoiceBlob(index, seq, blob);
                } catch (KeyInvalidException e) {
                    Debug.exception(e);
                    voiceInterface.freeVoiceBlob(blob);
                    network.freePacket(packet);
                    // A key failure is reported as CRYPTO_FAILURE and, unlike the other drops,
                    // does not advance the expected number.
                    observer.asyncStatusInd(Observer.Status.CRYPTO_FAILURE);
                    return;
                }

                // the padding must be all zeros
                for (int i = 0; i < blob.padLength; i++) {
                    // Decrypted padding must be all zero. A packet that fails this check is
                    // dropped and the expected number still advances.
                    if (blob.data[blob.length + i] != 0) {
                        Debug.debug5(2, "DP[", index,
                                "]: pad failure @ ", Integer.toString(i),
                                "=",
                                Integer.toString(blob.data[blob.length + i]));
                        voiceInterface.freeVoiceBlob(blob);
                        network.freePacket(packet);
                        nextSeqNumExpect = (nextSeqNumExpect + 1) % 256;
                        return;
                    }
                }
            } else {
                try {
                    blob.unpack(packet, blobLen);
                } catch (IndexOutOfBoundsException e) {
                    Debug.debug2(1, "DP[", index,
                            "]: voice data packing invalid");
                    Debug.exception(e);
                    voiceInterface.freeVoiceBlob(blob);
                    network.freePacket(packet);
                    nextSeqNumExpect = (nextSeqNumExpect + 1) % 256;
                    return;
                }
            }
        }

        // inject the frame into media queue
        if (blob != null) {
            // nextSeqNumExpect advances only after the blob has been handed over for playback.
            voiceInterface.playVoiceBlob(index, blob);
            nextSeqNumExpect = (nextSeqNumExpect + 1) % 256;
        }
        network.freePacket(packet);
    }

    /**
     * Walks the SoD messages after the voice data and reports each one; a malformed message ends
     * the walk, but messages already reported stay reported.
     */
    private void processPacketForSignaling(Packet packet) {
        try {
            packet.reset();
            packet.unpack16(); // callid
            packet.unpack8(); // seq = 0
            int blobLen = packet.unpack8();

            // make sure msg is long enough to hold flow info before touching signaling channel
            if (packet.len < blobLen + 4) {
                return;
            }

            // The audio bytes are skipped unread, since playPacket handles voice; the signature
            // check below runs only when bytes remain after them.
            packet.unpackData(blobLen); // skip audio data

            // if packet is signed
            if (this.useVoicePrivacyOnSod && packet.room()) {
                // process signature IE
                if (!processSignatureIe(packet)) {
                    // A failing signature drops every SoD message in the packet.
                    Debug.debug2(2, "DP[", index, "]: Signature Failed");
                    return;
                }
            }

            // process SOD messages
            while (packet.room()) {
                // Each SoD message starts with a length byte that includes the message id byte.
                int sodLen = packet.unpack8();
                int sodMsgId = packet.unpack8();

                String msgname = "Unknown";
                // msgNames is indexed by message id; ids outside the table log as Unknown.
                if (sodMsgId > 0 && sodMsgId < msgNames.length) {
                    msgname = msgNames[sodMsgId];
                }
                Debug.debug7(4, "DP[", index, "]: RX SIG ", msgname, "(",
                        Integer.toString(sodMsgId), ") len=", Integer.toString(sodLen));

                // sodLen includes msgid. account for that
                sodLen--;

                switch (sodMsgId) {
                    case 1:
                        Debug.debug2(8, "DP[", index, "]: Got SoD Notify");
                        // After removing the id, a Notify body is seq, channel id and 1 to 128
                        // bytes of packed entries.
                        if (sodLen < 3 || sodLen > 130) {
                            Debug.debug3(2, "DP[", index,
                                    "]: invalid notify length: ", Integer.toString(sodLen));
                            return;
                        } else {
                            int sodSeq = packet.unpack8();
                            packet.unpack8(); // channelId - ignore for now. control will handle
                            // Each remaining byte yields two entries: sodLen 4 leaves 2 bytes and
                            // 4 entries, and byte 0x3A becomes 10 then 3, low nibble first.
                            int count = (sodLen - 2) * 2;
                            int[] entries = new int[count];
                            int tmp = 0;
                            for (int i = 0; i < count; i++) {
                                if (i % 2 == 0) {
                                    tmp = packet.unpack8();
                                }
                                entries[i] = (tmp >> ((i % 2) * 4)) & 0x0F;
                            }
                            observer.notifyMsgInd(sodSeq, -1, entries);
                        }
                        break;
                    case 2:
                        if (sodLen != 1) {
                            Debug.debug3(2, "DP[", index,
                                    "]: invalid floor deny length: ", Integer.toString(sodLen));
                            return;
                        } else {
                            observer.floorDenyMsgInd(packet.unpack8());
                        }
                        break;
                    case 4:
                        Debug.debug2(2, "DP[", index, "]: Got SoD Floor Taken");
                        // Floor Taken is seq, participant, 16-bit global sequence start and an
                        // optional override flag byte.
                        if (sodLen != 4 && sodLen != 5) {
                            Debug.debug3(2, "DP[", index,
                                    "]: invalid floor taken length: ", Integer.toString(sodLen));
                            return;
                        } else {
                            int sodSeq = packet.unpack8();
                            int participantIndex = packet.unpack8();
                            int globalSeqStart = packet.unpack16();
                            boolean overridePossible = false;
                            if (sodLen == 5 && packet.room()) {
                                overridePossible = packet.unpack8() != 0;
                            }
                            observer.floorTakenMsgInd(
                                    sodSeq, participantIndex, globalSeqStart, overridePossible);
                        }
                        break;
                    case 7:
                        if (sodLen != 1) {
                            Debug.debug3(2, "DP[", index,
                                    "]: invalid Ack: ", Integer.toString(sodLen));
                            return;
                        } else {
                            observer.ackMsgInd(packet.unpack8());
                        }
                        break;
                    case 9:
                        Debug.debug2(8, "DP[", index, "]: Got SoD Floor Taken Name: " +
                                Helpers.toHexString(packet.data, 0, packet.len));
                        // Body is seq, 16-bit call id, participant, 16-bit global sequence start
                        // and override flag (7 bytes), then from one name byte up to the username
                        // limit.
                        if (sodLen < 8 ||
                                sodLen > (Helpers.getUsernameBytesMax() + 7)) {
                            Debug.debug3(2, "DP[", index,
                                    "]: invalid floor taken named length: ", Integer.toString(sodLen));
                            return;
                        } else {
                            int sodSeq = packet.unpack8();
                            int callId = packet.unpack16();
                            int participantIndex = packet.unpack8();
                            int globalSequenceStart = packet.unpack16();
                            boolean overridePossible = packet.unpack8() != 0;
                            // sodLen 12 leaves a 5-byte name.
                            String name = packet.unpackFixedString(sodLen - 7);
                            observer.floorTakenNameMsgInd(sodSeq, callId,
                                    participantIndex, name, globalSequenceStart, overridePossible);
                        }
                        break;
                    case 10:
                        // HelloAck: nothing to process, skip its body
                        packet.loc += sodLen;
                        break;
                    case 11:
                        // HmacSignature: already verified above. When signing is in use it is the
                        // last signed IE, so parsing stops here; otherwise skip its body
                        if (this.useVoicePrivacyOnSod) {
                            // When signing is on, the signature is treated as the last SoD element
                            // and anything after it is ignored.
                            return;
                        }
                        packet.loc += sodLen;
                        break;
                    case 14:
                        if (sodLen != 3) {
                            Debug.debug3(2, "DP[", index,
                                    "]: invalid floor grant length: ", Integer.toString(sodLen));
                            return;
                        } else {
                            int sodSeq = packet.unpack8();
                            // Floor Grant's 3 bytes are seq and a 16-bit global sequence start.
                            int globalSeqStart = packet.unpack16();
                            observer.floorGrantMsgInd(sodSeq, globalSeqStart);
                        }
                        break;
                    case 17:
                        if (sodLen != 1) {
                            Debug.debug3(2, "DP[", index,
                                    "]: invalid floor idle length: ", Integer.toString(sodLen));
                            return;
                        } else {
                            observer.floorIdleMsgInd(packet.unpack8());
                        }
                        break;
                    case 20:
                        if (sodLen != 1) {
                            Debug.debug3(2, "DP[", index,
                                    "]: invalid floor revoke length: ", Integer.toString(sodLen));
                            return;
                        } else {
                            int sodSeq = packet.unpack8();
                            observer.floorRevokeMsgInd(sodSeq);
                        }
                        break;
                    case 22:
                        if (sodLen != 2) {
                            Debug.debug3(2, "DP[", index, "]: invalid cancel: ",
                                    Integer.toString(sodLen));
                            return;
                        } else {
                            int sodSeq = packet.unpack8();
                            int reason = packet.unpack8();
                            observer.cancelMsgInd(sodSeq, reason);
                        }
                        break;
                    case 23:
                        if (sodLen != 1) {
                            Debug.debug3(2, "DP[", index, "]: invalid cancel ack: ",
                                    Integer.toString(sodLen));
                            return;
                        } else {
                            observer.cancelAckMsgInd(packet.unpack8());
                        }
                        break;
                    case 24:
                        if (sodLen != 2) {
                            Debug.debug3(2, "DP[", index, "]: invalid bye: ",
                                    Integer.toString(sodLen));
                            return;
                        } else {
                            int sodSeq = packet.unpack8();
                            int reason = packet.unpack8();
                            Debug.debug3(8, "DP[", index, "]: reason=", Integer.toString(reason));
                            // Bit 0 of the reason byte becomes the odd flag and the rest the
                            // reason; 5 arrives as odd=true, reason=2.
                            observer.byeMsgInd(sodSeq, (reason & 1) == 1, reason >> 1);
                        }
                        break;
                    case 25:
                        if (sodLen != 1) {
                            Debug.debug3(2, "DP[", index, "]: invalid bye ack: ",
                                    Integer.toString(sodLen));
                            return;
                        } else {
                            observer.byeAckMsgInd(packet.unpack8());
                        }
                        break;
                    case 26:
                        if (sodLen != 1) {
                            Debug.debug3(2, "DP[", index, "]: invalid OK: ",
                                    Integer.toString(sodLen));
                            return;
                        } else {
                            observer.okMsgInd(packet.unpack8());
                        }
                        break;
                    case 28:
                        if (sodLen != 1) {
                            Debug.debug3(2, "DP[", index, "]: invalid ringing: ",
                                    Integer.toString(sodLen));
                            return;
                        } else {
                            observer.ringingMsgInd(packet.unpack8());
                        }
                        break;
                    case 29:
                        if (sodLen != 1) {
                            Debug.debug3(2, "DP[", index, "]: invalid ringing ack: ",
                                    Integer.toString(sodLen));
                            return;
                        } else {
                            observer.ringingAckMsgInd(packet.unpack8());
                        }
                    break;
                    case 30:
                        // The Location body is 19 bytes in the clear or 34 with privacy (seq,
                        // participant, 32 encrypted bytes), matching what the sending methods
                        // pack.
                        if ((voicePrivacyActive && sodLen != 34) ||
                                (!voicePrivacyActive && sodLen != 19)) {
                            Debug.debug3(2, "DP[", index, "]: invalid location: ",
                                    Integer.toString(sodLen));
                            return;
                        } else {
                            int sodSeq = packet.unpack8();
                            int participantIndex = packet.unpack8();
                            // offset marks the location fields, the part that was encrypted.
                            int offset = packet.loc;

                            // decrypt
                            if (voicePrivacyActive) {
                                // Decrypts the 32 bytes in place with the received seq and the
                                // message id, the same inputs the sender passed with its
                                // locSeqNum.
                                if (!voicePrivacy.decryptCallData(index, sodSeq, sodMsgId, packet.data, offset, 32)) {
                                    Debug.debug2(1, "DP[", index, "]: Decrypt Failure in Location IE");
                                    observer.asyncStatusInd(Observer.Status.CRYPTO_FAILURE);
                                    return;
                                }
                                // Bytes 17 to 31 are the sender's zero padding; a nonzero byte
                                // abandons the rest of the packet's SoD messages without a status
                                // report.
                                for (int i = 17; i < 32; i++) {
                                    if (packet.data[offset + i] != '\0') {
                                        Debug.debug5(2, "DP[", index,
                                                "]: Pad Failure in Location IE @ ",
                                                Integer.toString(i), " = ", Byte.toString(packet.data[offset + i]));
                                        return;
                                    }
                                }
                            }

                            LocationInfo locationInfo = new LocationInfo();
                            locationInfo.valid = packet.unpack8();
                            locationInfo.latitude = packet.unpack32();
                            locationInfo.longitude = packet.unpack32();
                            locationInfo.altitude = packet.unpack16();
                            locationInfo.heading = packet.unpack16();
                            locationInfo.speed = packet.unpack16();
                            locationInfo.accuracy = packet.unpack16();

                            // Skips the 15 padding bytes so the next SoD message starts at the
                            // right place.
                            if (voicePrivacyActive) {
                                packet.unpackData(15);
                            }
                            observer.locationMsgInd(participantIndex, locationInfo);
                        }
                        break;
                    case 31:
                        Debug.debug2(8, "DP[", index, "]: Got SoD NotifyV11");
                        if (sodLen < 5 || sodLen > 132) {
                            Debug.debug3(2, "DP[", index,
                                    "]: invalid notify length: ", Integer.toString(sodLen));
                            return;
                        } else {
                            int sodSeq = packet.unpack8();
                            packet.unpack8(); // channelId - ignore for now. control will handle
                            int version = packet.unpack16();
                            // NotifyV11 adds a 16-bit version, so four fixed bytes precede the
                            // entries: sodLen 6 leaves 2 bytes and 4 entries.
                            int count = (sodLen - 4) * 2;
                            int[] entries = new int[count];
                            int tmp = 0;
                            for (int i = 0; i < count; i++) {
                                if (i % 2 == 0) {
                                    tmp = packet.unpack8();
                                }
                                entries[i] = (tmp >> ((i % 2) * 4)) & 0x0F;
                            }
                            observer.notifyMsgInd(sodSeq, version, entries);
                        }
                        break;
                    case 37: {
                        Debug.debug2(2, "DP[", index, "]: Got SoD EmergencyState");
                        // Emergency State has no length check: the state byte is read when sodLen
                        // exceeds 1 and the member list when it exceeds 2.
                        int sodSeq = packet.unpack8();
                        EmergencyState emergencyState = EmergencyState.NO_EMERGENCY;
                        int memberListVersion = 0;
                        int[] indicies = null;
                        if (sodLen > 1) {
                            int es = packet.unpack8();
                            if (es == EmergencyState.EMERGENCY.ordinal()) {
                                emergencyState = EmergencyState.EMERGENCY;
                            }
                        }
                        if (sodLen > 2) {
                            memberListVersion = packet.unpack16();
                            int count = packet.unpack8();
                            // The count byte sets how many one-byte participant indexes follow.
                            indicies = new int[count];
                            for (int i = 0; i < count; i++) {
                                indicies[i] = packet.unpack8();
                            }
                        }
                        observer.emergencyStateMsgInd(sodSeq, emergencyState, memberListVersion, indicies);
                    }
                    break;
                    case 38:
                        Debug.debug2(2, "DP[", index, "]: Got SoD EmergencyStateAck");
                        if (sodLen != 1) {
                            Debug.debug3(2, "DP[", index,
                                    "]: invalid emergency state ack: ", Integer.toString(sodLen));
                            return;
                        } else {
                            observer.emergencyStateAckMsgInd(packet.unpack8());
                        }
                    break;
                    default:
                        Debug.debug5(2, "DP[", index,
                                "]: Unknown SoD: ", Integer.toString(sodMsgId), ":",
                                Integer.toString(sodLen));
                        // Unknown messages are skipped by their length so later messages in the
                        // packet are still parsed.
                        if (sodLen > 0) {
                            packet.loc += sodLen;
                        }
                        break;
                }
            }
        } catch (IndexOutOfBoundsException e) {
            // Running off the end of the buffer aborts signaling parsing; the caller still goes on
            // to handle the voice part.
            Debug.debug2(1, "DP[", index,
                    "]: SoD unpacking exception");
            Debug.exception(e);
            return;
        }
    }

    /**
     * Turns each queued blob into a voice packet and sends it, stopping early if no packet can be
     * allocated or encryption fails; once the queue empties in SEND, the state returns to IDLE and
     * sendCompleteInd is raised.
     */
    private void processFrameQueue() {
        VoiceBlob vb = dequeueVoiceBlob();
        while (vb != null) {
            Packet p = network.allocatePacket();
            if (p == null) {
                Debug.debug2(1, "DP[", index,
                        "]: No more packets");
                return;
            }

            p.pack8(callid);
            p.pack8(outSeqNum);

            // add audio data
            if (voicePrivacyActive) {
                // pad the blob to a multiple of 16 bytes
                vb.padLength = 16 - vb.length % 16;
                // Padding brings the blob to a multiple of 16, none when already aligned: a
                // 33-byte blob gets 15 bytes to reach 48, a 32-byte blob gets 0.
                if (vb.padLength == 16) {
                    vb.padLength = 0;
                }

                // Padding is zeroed because the receiving side rejects any nonzero decrypted pad
                // byte.
                for (int i = 0; i < vb.padLength; i++) {
                    vb.data[vb.length + i] = 0;
                }

                try {
                    // Encryption is keyed by outSeqNum, the number written into the header, so the
                    // receiver can decrypt with the received seq.
                    voicePrivacy.encryptVoiceBlob(index, outSeqNum, vb);
                } catch (KeyInvalidException e) {
                    Debug.exception(e);
                    voiceInterface.freeVoiceBlob(vb);
                    network.freePacket(p);
                    observer.asyncStatusInd(Observer.Status.CRYPTO_FAILURE);
                    return;
                }

                // The length byte counts the pad-length byte too: 33 data bytes plus 15 padding
                // give 49.
                p.pack8(vb.length + vb.padLength + 1);
                p.pack8(vb.padLength);
                p.packData(vb.data, 0, vb.length + vb.padLength);
            } else {
                p.pack8(vb.length);
                p.packData(vb.data, 0, vb.length);
            }
            voiceInterface.freeVoiceBlob(vb);
            boolean hasSod = false;

            // do we have an outgoing SoD message?
            SigPacket sp = dequeueSigPacket();
            // At most one waiting SoD message rides on each voice frame; the rest wait for later
            // frames.
            if (sp != null) {
                p.packData(sp.data, 0, sp.len);
                freeSigPacket(sp);
                hasSod = true;
            }

            // With SQM reporting on, every voice packet carries the vocoder format IE and so
            // counts as having SoD content.
            if (sendSqmReports) {
                // append vocoderFormat IE for sqm reporting
                p.pack8(2);
                p.pack8(41);
                p.pack8(0x80 + (voiceInterface.getVocoderFormat() & 0x1f));
                hasSod = true;
            }

            // sign the message last and then send
            if (useVoicePrivacyOnSod && hasSod) {
                // Packets without SoD content go unsigned; the receiving side verifies only when
                // bytes follow the audio.
                signMsg(p);
            }

            Debug.debug7(4, "DP[", index, "]: TX ", Integer.toString(p.pktNum), " DATA: ",
                    Integer.toString(outSeqNum), ": ", Integer.toString(p.len));

            // The number advances before the send, so a failed send still consumes it.
            outSeqNum = (outSeqNum + 1) % 256;

            // A failed send triggers a reconnect; the packet is freed either way and still
            // reported through packetSent.
            if ((socket == null) || !socket.sendPacket(p)) {
                // send failed
                trySocketConnect();
            }
            network.freePacket(p);

            observer.packetSent();

            vb = dequeueVoiceBlob();
        }

        // Only SEND ends here; RECORDANDSEND keeps waiting because recording may still produce
        // blobs.
        if (state == State.SEND) {
            Debug.debug2(8, "DP[", index,
                    "]: done sending data");
            setState(State.IDLE);
            observer.sendCompleteInd();
        }
    }

    /**
     * Takes the oldest free SigPacket, or returns null when the pool is empty.
     */
    private SigPacket allocateSigPacket() {
        synchronized (sigPool) {
            if (!sigPool.isEmpty()) {
                SigPacket p = sigPool.firstElement();
                sigPool.removeElement(p);
                return p;
            }

            Debug.debug2(2, "DP[", index,
                    "]: Fail allocateSigPacket: SigPacket pool drained");
            return null;
        }
    }

    /**
     * Returning a SigPacket that is already in the pool throws, catching a packet freed twice.
     */
    private void freeSigPacket(SigPacket packet) throws RuntimeException {
        synchronized (sigPool) {
            if (sigPool.contains(packet)) {
                throw new RuntimeException("Double Free SigPacket");
            }

            sigPool.addElement(packet);
        }
    }

    private void enqueueSigPacket(SigPacket packet) {
        synchronized (sigQueue) {
            sigQueue.addElement(packet);
        }
    }

    /**
     * Removes and returns the oldest waiting SigPacket, or null if none waits.
     */
    private SigPacket dequeueSigPacket() {
        synchronized (sigQueue) {
            if (!sigQueue.isEmpty()) {
                SigPacket sp = sigQueue.firstElement();
                sigQueue.removeElement(sp);
                return sp;
            }

            return null;
        }
    }

    private void enqueueVoiceBlob(VoiceBlob blob) {
        synchronized (blobQueue) {
            blobQueue.addElement(blob);
        }
    }

    private VoiceBlob dequeueVoiceBlob() {
        synchronized (blobQueue) {
            if (!blobQueue.isEmpty()) {
                VoiceBlob vb = blobQueue.firstElement();
                blobQueue.removeElement(vb);
                return vb;
            }

            return null;
        }
    }

    /**
     * The signature IE is 30 bytes (length, id, 4-byte sequence, 24-byte signature), so a
     * previously signed packet drops its last 30 bytes before being signed again.
     */
    private void signMsg(Packet packet) {
        if (packet.signed) {
            // strip the previous signature IE before signing again
            packet.len = packet.len - 30;
        }
        voicePrivacy.signSodPacketHmac(index, packet);
        packet.signed = true;
    }

    /**
     * Scans the IEs after the audio for the signature IE and verifies it against every byte before
     * it, skipping other IEs by length; the read position is put back, and false comes back when
     * no signature is found or the buffer runs out.
     */
    private boolean processSignatureIe(Packet packet) {
        boolean ret = false;

        int curLoc = packet.loc;

        try {
            while (packet.room()) {
                int len = packet.unpack8();
                int type = packet.unpack8();

                // signature covers packet up to this location
                int packetLenToVerify = packet.loc - 2;

                // packetLenToVerify is the offset of this IE's length byte, so the signed region
                // ends just before the signature IE.
                switch (type) {
                    case 11:
                        int sequenceNumber = packet.unpack32();

                        byte[] signature =
                                packet.unpackData(24);
                        ret = voicePrivacy.verifySodHmacSignature(
                                index, packet, packetLenToVerify,
                                sequenceNumber, signature);
                        break;

                    default:
                        // len counts the type byte already read, so len - 1 bytes remain in this
                        // IE.
                        packet.loc += (len - 1);
                        break;
                }
            }
        } catch (IndexOutOfBoundsException e) {
            Debug.exception(e);
        }

        // The position is restored so the SoD loop parses the IEs again from the start, up to
        // the signature IE, where it stops as id 11.
        packet.loc = curLoc;

        if (!ret) {
            Debug.debug2(2, "DP[", index,
                    "]: Signature failed");
        }

        return ret;
    }

    /**
     * True when a message with this id is already waiting, so the same message is not queued
     * twice.
     */
    private boolean sodDupCheck(int type) {
        for (SigPacket p : sigQueue) {
            if (p.data[1] == type) {
                return true;
            }
        }

        return false;
    }

    /**
     * Logs an outgoing signaling packet, reading the message id and sequence byte at fixed offsets
     * 4 and 5.
     */
    private void printPacketDebug(Packet p) {
        String msgname = "Unknown";
        if (p.data[4] > 0 && p.data[4] < msgNames.length) {
            msgname = msgNames[p.data[4]];
        }
        Debug.debug9(4, "DP[", index, "]: TX SIG ", msgname, "(", p.data[4],
                ") len=", p.len, ", seq=", p.data[5]);
    }

    /**
     * Always discards the current socket, then opens and connects a new one to desc; returns false
     * and leaves socket null when there is no address or creation or connect fails.
     */
    private boolean trySocketConnect() {
        // cleanup existing socket
        if (socket != null) {
            Debug.debug2(1, "DP[", index,
                    "]: Old socket still around. Cleaning up");
            socket.close();
            network.freeUdpSocket(socket);
            socket = null;
        }

        if (desc == null || desc.ipAddress == null) {
            Debug.debug2(1, "DP[", index,
                    "]: desc==null in trySocketConnect");
            return false;
        }
        // connect new socket
        socket = network.createUdpSocket();
        if (socket == null) {
            return false;
        }
        socket.registerListener(listener);

        // A TOS of 0 or outside 1..255 leaves the socket's TOS untouched.
        if (tos > 0 && tos < 256) {
            socket.setTos(tos);
        }


        Debug.debug7(8, "DP[", index,
                "]: Connect data socket to addr=", Helpers.toHexString(desc.ipAddress), ", port=",
                Integer.toString(desc.port), ", callid=",
                Integer.toString(callid));

        // On a failed connect the socket is released at once, so later sends find null and retry
        // the connection.
        boolean ret =
                socket.connect(
                        desc.ipAddressType, desc.ipAddress, desc.port, 5);
        if (!ret) {
            socket.close();
            network.freeUdpSocket(socket);
            socket = null;
        }

        return ret;
    }

    /**
     * Sends and then frees one reference of the packet; a missing socket or failed send triggers a
     * reconnect, and the message itself is not retried.
     */
    private void sendPacket(Packet p) {
        printPacketDebug(p);

        if ((socket == null)
                || !socket.sendPacket(p)) {
            // send failed
            trySocketConnect();
        }
        network.freePacket(p);
    }

    /**
     * Fixed-size buffer for one SoD message waiting to ride on a voice frame; len is the number of
     * bytes used.
     */
    private static final class SigPacket {

        public byte[] data = new byte[SIG_PACKET_SIZE];
        public int len = 0;
    }

    /**
     * Socket callbacks are queued, not handled here, each capturing the socket field as it is when
     * the callback runs; process() later compares that with the then-current socket.
     */
    private final class SocketListener implements Network.Socket.Listener {

        @Override
        public void asyncStatusInd(int status) {
            eventQueue.enqueue(new SocketAsyncStatusIndEvent(socket, status));
        }

        @Override
        public void packetInd(Packet packet) {
            eventQueue.enqueue(new PacketEvent(socket, packet));
        }

        @Override
        public void error(int error, String extra) {
            eventQueue.enqueue(new SocketErrorEvent(socket, error, extra));
        }
    }

    /**
     * Forwards each voice service callback as an event, so recording and sending logic runs from
     * the EventQueue.
     */
    private final class VoiceObserver implements Voice.Observer {

        @Override
        public void recordedVoiceBlob(VoiceBlob voiceBlob) {
            eventQueue.enqueue(new RecordedVoiceBlobEvent(voiceBlob));
        }

        @Override
        public void recordedVoiceData(short[] pcmData) {
            eventQueue.enqueue(new DataProtocol.RecordedVoiceDataEvent(pcmData));
        }

        @Override
        public void voiceBlobBurstComplete() {
            eventQueue.enqueue(new VoiceBlobBurstCompleteEvent());
        }

        @Override
        public void recordComplete() {
            eventQueue.enqueue(new RecordCompleteEvent());
        }

        @Override
        public void error(int error, String extra) {
            eventQueue.enqueue(new VoiceErrorEvent(error, extra));
        }
    }

    /**
     * Status 0 from the current socket while running counts as connected: later connections also
     * send Hello, and the observer gets SOCKET_CONNECTED each time. Other statuses are ignored.
     */
    private final class SocketAsyncStatusIndEvent extends EventQueue.Event {

        private Network.UdpSocket socket;
        private int status;

        SocketAsyncStatusIndEvent(Network.UdpSocket socket, int status) {
            this.socket = socket;
            this.status = status;
        }

        @Override
        public void process() {
            if (socket != DataProtocol.this.socket) {
                Debug.debug2(8, "DP[", index,
                        "]: UDP Socket mismatch. Drop status event.");
                return;
            }

            if (running) {
                if (status == 0) {

                    // Hello is skipped only for the first connection after start().
                    if (initialConnect) {
                        // first connect after start: no hello needed
                        initialConnect = false;
                    }
                    else {
                        sendHelloMsg();
                    }
                    observer.asyncStatusInd(Observer.Status.SOCKET_CONNECTED);
                }
            }
        }
    }

    /**
     * Handles one received packet: socket, running and call id checks, signaling in every state,
     * then voice only in PLAY with sequence reordering. Every path frees the packet or hands it to
     * playPacket or the reorder slot.
     */
    private final class PacketEvent extends EventQueue.Event {

        private Network.UdpSocket socket;
        private Packet packet;

        PacketEvent(Network.UdpSocket socket, Packet packet) {
            this.socket = socket;
            this.packet = packet;
        }

        @Override
        public void process() {
            // disregard messages that are not from our active connection
            if (socket != DataProtocol.this.socket) {
                Debug.debug2(8, "DP[", index,
                        "]: UDP Socket mismatch. Drop packet event.");
                network.freePacket(packet);
                return;
            }

            if (!running) {
                Debug.debug2(2, "DP[", index,
                        "]: not running in packet event");
                network.freePacket(packet);
                return;
            }

            // validate packet size
            if (packet.len < 4) {
                // Shorter than the four header bytes read below: call id, sequence number and blob
                // length.
                Debug.debug3(2, "DP[", index,
                        "]: invalid length packet ", Integer.toString(packet.len));
                network.freePacket(packet);
                return;
            }

            // Packets for another call are discarded before any signaling or voice parsing.
            int callid = packet.unpack16();
            if (callid != DataProtocol.this.callid) {
                Debug.debug5(2, "DP[", index,
                        "]: Dropping packet with invalid callid: ",
                        "" + callid, " != ",
                        "" + DataProtocol.this.callid);
                network.freePacket(packet);
                return;
            }

            // process signaling portion of packet for SoD content
            processPacketForSignaling(packet);

            // incoming voice packets are only processed in PLAY state
            if (state != State.PLAY) {
                // Signaling was already handled above, so outside PLAY only the audio is
                // discarded.
                Debug.debug3(2, "DP[", index,
                        "]: Dropping audio packet in state ", state);
                network.freePacket(packet);
                return;
            }
            // The header is read again because the signaling pass moved the read position.
            packet.reset();
            packet.unpack16(); // callid
            int seq = packet.unpack8();
            int blobLen = packet.unpack8();

            // Sequence 0 with no blob is a signaling-only packet; it raises no voice activity and
            // leaves the sequence state alone.
            if (seq == 0 && blobLen == 0) {
                // signaling-only packet without voice; discard and wait for the next packet
                network.freePacket(packet);
                return;
            }

            // notify we got voice activity;
            observer.voiceActivityInd();

            String packetNum = Integer.toString(packet.pktNum);
            String seqStr = Integer.toString(seq);
            String lenStr = Integer.toString(packet.len);
            Debug.debug7(4, "DP[", index, "]: RX ", packetNum, " DATA: ",
                    seqStr, ": ", lenStr);

            // the first received packet sets the expected sequence number
            if (!rxFirstPacket) {
                // Example: if the first voice packet carries 200, playback then expects 200, 201,
                // 202 and so on.
                rxFirstPacket = true;
                nextSeqNumExpect = seq;
            }

            // Differences are judged in a 64-wide window on the 0..255 ring: with 10 expected, 5
            // is late and 12 ahead; with 2 expected, 250 is late; with 250 expected, 3 is ahead;
            // anything outside both windows is a large gap.
            if (nextSeqNumExpect != seq) {
                if ((seq < nextSeqNumExpect && nextSeqNumExpect - seq < 64) ||
                        (nextSeqNumExpect < 64 && 255 - seq + nextSeqNumExpect < 64)) {
                    // be paranoid in realtime app & drop late packets
                    Debug.debug2(2, "DP[", index,
                            "]: Dropping late packet");
                    // Late packets are freed without touching the expected number or the drop
                    // count.
                    network.freePacket(packet);
                } else if ((seq > nextSeqNumExpect && seq - nextSeqNumExpect < 64) ||
                        (seq < 64 && 255 - nextSeqNumExpect + seq < 64)) {
                    // higher seq num on jump. fill sequence hole and then play packet
                    if (queuedPacket != null) {
                        // detected jump while waiting for an earlier queued packet. patch the hole
                        // and then play both packets in seq num order
                        int dropCount = 0;

                        // peek at the queued packet for the seq num
                        queuedPacket.reset();
                        // Reads only the held packet's sequence number; playPacket resets it again
                        // before decoding.
                        queuedPacket.unpack16();
                        int qSeq = queuedPacket.unpack8();

                        Debug.debug3(2, "DP[", index,
                                "]: Filling hole and playing queued packet, seq=",
                                Integer.toString(qSeq));

                        // Walks the expected number up to the arriving packet: the held packet
                        // plays when its turn comes, and each other slot is concealed and counted
                        // as dropped. With 10 expected, 12 held and 14 arriving: holes 10 and 11,
                        // play 12, hole 13, then 14.
                        while (nextSeqNumExpect != seq) {
                            if ((queuedPacket != null) && (nextSeqNumExpect == qSeq)) {
                                Debug.debug3(2, "DP[", index,
                                        "]: Play queued packet, seq=",
                                        Integer.toString(qSeq));
                                // send our queued packet if in seqnum order
                                playPacket(queuedPacket);
                                queuedPacket = null;
                            } else {
                                fillHole(nextSeqNumExpect);
                                dropCount++;
                            }
                        }
                        // let everyone know we dropped these
                        observer.packetsDropped(dropCount);

                        // If the held packet is newer than the arriving one the loop never reached
                        // it; with 10 expected, 13 held and 12 arriving, holes 10 and 11 are
                        // filled, 12 plays, then 13.
                        playPacket(packet);
                        if (queuedPacket != null && nextSeqNumExpect == qSeq) {
                            playPacket(queuedPacket);
                            queuedPacket = null;
                        }

                    } else {
                        // this is the first queued packet. add it and move on with life
                        Debug.debug6(2, "DP[", index,
                                "]: Seq gap ",
                                Integer.toString(nextSeqNumExpect), " != ",
                                Integer.toString(seq), ". Queueing for later");
                        // The first early packet is held instead of played, giving the missing one
                        // a chance to arrive; nextSeqNumExpect stays unchanged.
                        queuedPacket = packet;
                    }

                } else {
                    // sequence number has jumped too far to expect packet resent
                    // we will reset our expected sequence number to this packet's seq num and play it
                    // we may drop quite a few frames on the floor, but it's the only reasonable thing to do

                    Debug.debug2(2, "DP[", index,
                            "]: Large sequence gap. Fixing...");
                    // notify we dropped 255 packets
                    observer.packetsDropped(255);

                    // Large gap: the arriving packet re-anchors the sequence and plays; a held
                    // packet belongs to the old sequence and is freed unplayed.
                    nextSeqNumExpect = seq;

                    // process this incoming packet
                    playPacket(packet);

                    // and if there is a queued packet, dequeue it
                    if (queuedPacket != null) {
                        // drop the queued packet
                        queuedPacket.reset();
                        queuedPacket.unpack16();
                        int s = queuedPacket.unpack8();
                        Debug.debug3(2, "DP[", index,
                                "]: drop queued packet: ",
                                Integer.toString(s));
                        network.freePacket(queuedPacket);
                        queuedPacket = null;
                    }
                }
            } else {
                // play back the packet we got
                playPacket(packet);

                // new packet just arrived and it "filled our hole"
                // is there something in the packet holder?
                // play it if its seq == nextSeqNumExpect now
                if (queuedPacket != null) {
                    // The arriving packet filled the gap; the held one plays only if it is now
                    // exactly next.
                    queuedPacket.reset();
                    queuedPacket.unpack16();
                    int s = queuedPacket.unpack8();
                    if (s == nextSeqNumExpect) {
                        playPacket(queuedPacket);
                        queuedPacket = null;
                    }
                }
            }
        }
    }

    /**
     * An error from the current socket while running replaces it through trySocketConnect; errors
     * from older sockets are ignored.
     */
    private final class SocketErrorEvent extends EventQueue.Event {

        private Network.UdpSocket socket;
        private int error;
        private String extra;

        SocketErrorEvent(Network.UdpSocket socket, int error, String extra) {
            this.socket = socket;
            this.error = error;
            this.extra = extra;
        }

        @Override
        public void process() {
            // disregard messages that are not from our active connection
            if (socket != DataProtocol.this.socket) {
                Debug.debug2(8, "DP[", index,
                        "]: UDP Socket mismatch. Drop error event.");
                return;
            }

            Debug.debug4(1, "DP[", index,
                    "]: Socket error: ",
                    Integer.toString(error) + ": ", extra);
            if (running) {
                trySocketConnect();
            }
        }
    }

    /**
     * Only RECORD and RECORDANDSEND keep a recorded blob; in other states it goes back to the
     * voice service. Queued blobs are sent later by a burst-complete event or a state change, not
     * here.
     */
    private final class RecordedVoiceBlobEvent extends EventQueue.Event {

        private VoiceBlob blob;

        RecordedVoiceBlobEvent(VoiceBlob blob) {
            this.blob = blob;
        }

        @Override
        public void process() {
            if ((state == State.RECORD) || (state == State.RECORDANDSEND)) {
                enqueueVoiceBlob(blob);
            } else {
                Debug.debug4(2, "DP[", index,
                        "]: Wrong state(", Integer.toString(state),
                        ") in recordedVoiceBlob");
                voiceInterface.freeVoiceBlob(blob);
            }
        }
    }

    /**
     * PCM input is encoded into a blob only while recording; a null encoding result is dropped
     * quietly and PCM arriving in other states is discarded.
     */
    private final class RecordedVoiceDataEvent extends EventQueue.Event {
        private short[] pcmData;

        RecordedVoiceDataEvent(short[] pcmData) {
            this.pcmData = pcmData;
        }

        @Override
        public void process() {
            if ((state == State.RECORD) || (state == State.RECORDANDSEND)) {
                VoiceBlob blob =
                        voiceInterface.encodePcmData(pcmData);
                if (blob != null) {
                    enqueueVoiceBlob(blob);
                }
            } else {
                Debug.debug4(2, "DP[", index,
                        "]: Wrong state(", Integer.toString(state),
                        ") in recordedVoiceData");
            }
        }
    }

    /**
     * At the end of a burst, all queued blobs go out while sending is allowed; otherwise they stay
     * queued.
     */
    private final class VoiceBlobBurstCompleteEvent extends EventQueue.Event {

        @Override
        public void process() {
            if ((state == State.RECORDANDSEND) || (state == State.SEND)) {

                processFrameQueue();
            } else {
                Debug.debug2(8, "DP[", index,
                        "]: flow disabled");
            }
        }
    }

    /**
     * Recording has ended: with permission to send the channel moves to SEND to finish the queue,
     * without it to WAITTOSEND until startSending.
     */
    private final class RecordCompleteEvent extends EventQueue.Event {

        @Override
        public void process() {
            Debug.debug3(8, "DP[", index,
                    "]: recordComplete in state ", Integer.toString(state));

            if (state == State.RECORDANDSEND) {
                setState(State.SEND);
            } else if (state == State.RECORD) {
                setState(State.WAITTOSEND);
            } else {
                Debug.debug4(2, "DP[", index,
                        "]: Bad state(", Integer.toString(state),
                        ") in recordComplete");
            }
        }
    }

    private final class VoiceErrorEvent extends EventQueue.Event {

        private int error;
        private String extra;

        VoiceErrorEvent(int error, String extra) {
            this.error = error;
            this.extra = extra;
        }

        @Override
        public void process() {
            if (error == 0) {
                // player stopped
                Debug.debug3(1, "DP[", index,
                        "]: Player stopped error: ", extra);
            } else if (error == 2) {
                // recorder stopped
                Debug.debug5(1, "DP[", index,
                        "]: Recorder stopped error: ", Integer.toString(state),
                        ": ", extra);
                // A recorder error ends the talk burst at once, dropping queued blobs through
                // setState, and tells the observer sending is complete.
                setState(State.IDLE);
                observer.sendCompleteInd();
            } else if (error == 1) {
                // player underflow
                Debug.debug2(2, "DP[", index,
                        "]: Player Underflow");
                if (state == State.RECORDANDSEND || state == State.SEND) {
                    processFrameQueue();
                } else {
                    // An underflow while sending pushes out whatever is queued; otherwise it is
                    // reported as DATA_BUFFER_EMPTY. Other error codes are ignored.
                    observer.asyncStatusInd(Observer.Status.DATA_BUFFER_EMPTY);
                }
            }
        }
    }

    /**
     * Debug names indexed by SoD message id, used only when logging incoming and outgoing
     * signaling.
     */
    private String[] msgNames = {
            "Unknown", "Notify", "FloorDeny", "Hello", "FloorTaken",
            "NotifyAck", "TryingAck", "Ack", "FloorGrantAck", "FloorTakenName",
            "HelloAck", "HmacSignature", "FloorTakenPing", "FloorRequest", "FloorGrant",
            "FloorTakenAck", "FloorRelease", "FloorIdle", "FloorIdleAck", "FloorDenyAck",
            "FloorRevoke", "FloorRevokeAck", "Cancel", "CancelAck", "Bye",
            "ByeAck", "Ok", "Location", "Ringing", "RingingAck",
            "LocationV9", "NotifyV11", "FIXME", "FIXME", "FIXME",
            "FIXME", "FIXME", "EmergencyState", "EmergencyStateAck"
    };
}
