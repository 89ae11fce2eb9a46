/*
 * Runs the voice data path of one session: it connects through a subclass-supplied UDP socket,
 * moves recorded voice blobs out, and plays received ones in sequence order. Socket and voice
 * callbacks do no work themselves; they enqueue Event objects on the shared EventQueue, and each
 * execute() then acts on this session's state. A small state machine (IDLE, RECORD, WAITTOSEND,
 * RECORDANDSEND, SEND, PLAY) decides whether recorded blobs are held, transmitted or dropped and
 * whether received audio is played. processSignals decodes the signal IEs carried in data packets
 * and passes each one to the SessionListener, while outgoing acks wait in a pooled queue of
 * SigPackets for the subclass to pack. setListener must be called before stopSession, flushBlobs
 * or any receive path runs, because those call the listener without a null check.
 */
package com.milalia.eptt.core.datapath;

import com.milalia.eptt.core.call.CallSession;
import com.milalia.eptt.core.common.EmergencyState;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.common.VoiceQualityRxReport;
import com.milalia.eptt.core.common.VoiceQualityTxReport;
import com.milalia.eptt.core.events.EventQueue;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.Socket;
import com.milalia.eptt.core.platform.UdpSocket;
import com.milalia.eptt.core.platform.Voice;
import com.milalia.eptt.core.platform.VoicePrivacy;
import com.milalia.eptt.core.platform.VoiceRecorder;
import com.milalia.eptt.core.protocol.PeerIdentity;
import com.milalia.eptt.core.voiceprivacy.KeyInvalidException;

import java.util.UUID;
import java.util.Vector;

/**
 * Subclasses supply packet building and parsing, reconnection (onConnectionLost), signal packing
 * and the timeout and send hooks; this class owns the state machine, the sequence counters, the
 * queues and the IE decoder.
 */
public abstract class VoiceSession {
	// datapath signals
	public static final int SPEC_NOTIFY = 1;
	/**
	 * Signal ids as they appear in the second byte of every IE; processSignals switches on them
	 * and the SigPacket builders write them into data[1], so the values must match the wire
	 * protocol.
	 */
	public static final int SPEC_FLOORDENY = 2;
	public static final int SPEC_FLOORTAKEN = 4;
	public static final int SPEC_NOTIFYACK = 5;
	public static final int SPEC_TRYINGACK = 6;
	public static final int SPEC_ACK = 7;
	public static final int SPEC_FLOORGRANTACK = 8;
	public static final int SPEC_FLOORTAKENNAME = 9;
	public static final int SPEC_HELLOACK = 10;
	public static final int SPEC_HMACSIGNATURE = 11;
	public static final int SPEC_FLOORGRANT = 14;
	public static final int SPEC_FLOORIDLE = 17;
	public static final int SPEC_FLOORREVOKE = 20;
	public static final int SPEC_CANCEL = 22;
	public static final int SPEC_CANCELACK = 23;
	public static final int SPEC_BYE = 24;
	public static final int SPEC_BYEACK = 25;
	public static final int SPEC_OK = 26;
	public static final int SPEC_LOCATION = 30;
	public static final int SPEC_RINGING = 28;
	public static final int SPEC_RINGINGACK = 29;
	public static final int SPEC_NOTIFYV11 = 31;
	public static final int SPEC_EMERGENCYSTATE = 37;
	public static final int SPEC_EMERGENCYSTATEACK = 38;
	public static final int SPEC_VOICEQUALITYTXREPORT = 39;
	public static final int SPEC_VOICEQUALITYRXREPORT = 40;
	public static final int SPEC_LOCATIONV13 = 42;
	public static final int SPEC_EMERGENCYSTATEV13 = 43;
	public static final int SPEC_FLOORTAKENV13 = 44;
	public static final int SPEC_EMERGENCYSTATENACK = 45;
	public static final int SPEC_PLAYTONES = 46;
	public static final int SPEC_TALKERNAMEACK = 48;
	public static final int SPEC_JITTERBUFFER = 49;
	public static final int SPEC_EXTNETLINKSTATUS = 51;

	/**
	 * Passed to every Voice and VoicePrivacy call as the key for this session's media and crypto
	 * context, and used as the tag in all debug output.
	 */
	protected final int sessionId;
	protected final EventQueue eventQueue;
	protected boolean running = false;
	/**
	 * Replaced by start(); values below 14 select the layouts in which location and FloorTakenV13
	 * IEs carry their own encrypted block and pad bytes.
	 */
	private int protocolVersion = 12;

	// General states
	protected static final int DPSTATE_IDLE = 0;
	/**
	 * RECORD records and holds blobs; WAITTOSEND holds blobs after recording ended; RECORDANDSEND
	 * and SEND transmit the queue, and SEND goes back to IDLE once the queue is empty; PLAY
	 * accepts received audio.
	 */
	protected static final int DPSTATE_RECORD = 1;
	protected static final int DPSTATE_WAITTOSEND = 2;
	protected static final int DPSTATE_RECORDANDSEND = 3;
	protected static final int DPSTATE_SEND = 4;
	protected static final int DPSTATE_PLAY = 5;

	/**
	 * Only changed through setState, whose side effects (transmitting, dropping blobs, ending a
	 * recorded burst) depend on both the old value and the new one.
	 */
	protected int state = DPSTATE_IDLE;
	/**
	 * Sequence stamped on each transmitted blob and used as the encryption sequence; it wraps from
	 * 255 to 0.
	 */
	private int txSeq = 0;
	protected int rxSeq = 0; // sequence number to expect from remote.
	/**
	 * 0xFFFF until start() stores the real id; it is only read here for the connected event log.
	 */
	protected int dpId = 0xFFFF;

	// signaling
	protected int sigCount = 0;
	/**
	 * Cleared by start(); the first packet accepted in receiveVoice sets rxSeq to its own number,
	 * so playback locks onto whatever sequence the sender uses. resetSequence does not clear it.
	 */
	private boolean seqInitialized = false;

	// endpoint
	protected PeerIdentity remoteEndpoint = null;

	// Call mode
	protected int callMode = 0;

	/**
	 * Set by onOffline and cleared only by stopSession; while it is set, onOnline and
	 * onLowerLayerUp rebuild the connection even if a socket exists.
	 */
	protected boolean gotOffline = false;

	// media
	protected final Voice voice;
	/**
	 * Null is checked only before setting the key sequence start; the encrypt and decrypt paths
	 * call it directly when encrypted is set.
	 */
	protected final VoicePrivacy voicePrivacy;
	/**
	 * Controls padding and encryption of outgoing blobs and the expected length of location IEs.
	 */
	protected boolean encrypted = false;

	/**
	 * When set, processSignals stops at an HmacSignature IE rather than skipping over it.
	 */
	protected boolean ackRequired = false;

	// transport
	protected final Network network;
	/**
	 * Events capture the socket they came from and compare it with this field, so events from a
	 * closed or replaced socket are discarded.
	 */
	protected UdpSocket socket = null;
	/**
	 * Built once in the constructor; the subclass hands it to each socket it opens.
	 */
	protected final SocketEvents socketListener;

	// So we don't have to allocate SigPackets on demand.
	// The pool holds 16 packets. Must releaseSigPacket() packets when we are done with them.
	private Vector<SigPacket> freeSigPackets = new Vector<>();
	/**
	 * FIFO of signals waiting to be packed into outgoing packets; hasPendingSignal scans it so
	 * that no signal type is queued twice.
	 */
	private Vector<SigPacket> pendingSigPackets = new Vector<>();

	// Used to queue a packet that arrives when the sequence is off, hoping the
	// missing ones arrive later.
	protected static final class QueuedPacket {
		/**
		 * Sequence number of the held packet; receiveVoice and stopPlaying compare it with rxSeq
		 * to decide when it can be played.
		 */
		int seq;
		int length;
		int padLength;
		byte[] data;
		boolean encrypted;
		/**
		 * Keeps the caller's data array by reference, so the buffer must not be reused until the
		 * packet is played or dropped.
		 */
		QueuedPacket(int seq, int length, int padLength, byte[] data, boolean encrypted) {
			this.seq = seq;
			this.length = length;
			this.padLength = padLength;
			this.data = data;
			this.encrypted = encrypted;
		}
	}
	/**
	 * At most one out-of-order packet is held at a time; a second gap causes fillers to be played
	 * up to the new packet rather than more queuing.
	 */
	private QueuedPacket queuedPacket = null;
	/**
	 * Recorded blobs wait here until a transmit opportunity; transmitBlobs and the drop loops
	 * consume it from the front.
	 */
	private Vector<Voice.VoiceBlob> pendingBlobs = new Vector<>();

	// to talk with call session
	protected SessionListener listener = null;

	// VoiceBurst recording
	private VoiceRecorder recorder = null;
	/**
	 * Recorder key for the current burst; recording happens only when both this and recorder are
	 * non-null.
	 */
	private UUID burstId = null;

	public final static class StateNames {
		/**
		 * Maps a DPSTATE value to its log label; any value outside the six states yields
		 * "UNKNOWN".
		 */
		public static String stateName(int state) {
			switch (state) {
			case DPSTATE_IDLE:
				return "IDLE";
			case DPSTATE_RECORD:
				return "RECORD";
			case DPSTATE_WAITTOSEND:
				return "WAITTOSEND";
			case DPSTATE_RECORDANDSEND:
				return "RECORDANDSEND";
			case DPSTATE_SEND:
				return "SEND";
			case DPSTATE_PLAY:
				return "PLAY";
			}
			return "UNKNOWN";

		}
	}

	// Callbacks to the call session.
	public interface SessionListener {
		/**
		 * Status codes used in this class: 0 when the socket connects, 1 for player underflow
		 * outside the send states, 2 for key or decrypt failures, and 4 when the recorder stops
		 * with an error.
		 */
		void onStatus(int status);
		void onTransmitState(boolean txon);
		void onReady();
		void onNotify(int statusId, int emergencyId, int zoneList[]);
		void onFloorTaken(int priority, int uid, int statusId, boolean local);
		void onFloorTakenV13(int priority, int statusId, int uid, String username, int talkerCode, boolean local);
		void onFloorTakenNamed(int priority, int uid, int statusId, String username, int talkerCode, boolean local);
		void onFloorDenied(int denyCode);
		void onFloorGranted(int priority, int uid);
		void onFloorIdle(int statusId);
		void onFloorRevoked(int priority);
		void onAck(int ackId);
		void onOk(int inviteAction);
		void onLocation(int uid, LocationInfo location);
		void onLocationV13(int TDID, LocationInfo location);
		void onEmergencyState(int uid, EmergencyState state, int talkerCode, int[] paramInfo);
		void onEmergencyStateV13(int uid, EmergencyState state, int talkerCode, int[] groupList);
		void onEmergencyStateAck(int priority);
		void onEmergencyStateNack(int priority);
		void onPlayTones(int priority, int[] toneIds);
		void onTalkerNameAck(int priority);
		void onRinging(int inviteAction);
		void onRingingAck(int inviteAction);
		void onCancel(int inviteAction, int reason);
		void onCancelAck(int inviteAction);
		void onBye(int inviteAction, boolean emergency, int reason);
		void onByeAck(int inviteAction);
		void onAudioReceived();
		void onSessionReset();
		void onDroppedBlobs(int count);
	}

	// Bridge the socket
	private final class SocketEvents implements Socket.Listener {
		/**
		 * Each callback enqueues an event that captures the current socket, so packet work runs on
		 * the event queue's thread and can be checked against a later socket swap.
		 */
		private VoiceSession s;
		private SocketEvents() {
			s = VoiceSession.this;
		}
		@Override
		public final void socketConnectedInd() {
			// Captures s.socket when the event is enqueued; the event's execute() drops it if the
			// socket has changed by the time it runs.
			s.eventQueue.enqueue(s.new SocketConnectedEvent(s.socket));
		}
		@Override
		public final void packetInd(Packet pkt) {
			s.eventQueue.enqueue(s.new PacketEvent(s.socket, pkt));
		}
		@Override
		public final void error(int e, String txt) {
			s.eventQueue.enqueue(s.new SocketErrorEvent(s.socket, e, txt));
		}
	}

	// Bridge voice
	private final class VoiceEvents implements Voice.Observer {
		/**
		 * Forwards voice layer callbacks as events so that blobs are queued and the state changes
		 * on the event queue's thread, not on the audio callback thread.
		 */
		private VoiceSession s;
		private VoiceEvents() {
			s = VoiceSession.this;
		}
		@Override
		public final void recordedVoiceBlob(Voice.VoiceBlob blob) {
			s.eventQueue.enqueue(s.new VoiceBlobEvent(blob));
		}
		@Override
		public final void recordedVoiceData(short[] data) {
			s.eventQueue.enqueue(s.new VoiceDataEvent(data));
		}
		@Override
		public final void voiceBlobBurstComplete() {
			s.eventQueue.enqueue(s.new BurstCompleteEvent());
		}
		@Override
		public final void recordComplete() {
			s.eventQueue.enqueue(s.new RecordCompleteEvent());
		}
		@Override
		public final void error(int code, String reason) {
			s.eventQueue.enqueue(s.new VoiceErrorEvent(code, reason));
		}
	}

	// Representation of a pending signal packet.
	// Must release these after sending from the pending queue.
	protected static final class SigPacket {
		/**
		 * Layout is data[0] = IE length counting the id byte, data[1] = signal id, then the
		 * payload; the 8-byte buffer bounds how large a pooled signal can be.
		 */
		public byte[] data = new byte[8];
		public int length = 0;
	}

	/**
	 * Registers the voice observer under this session id right away, so voice callbacks for this
	 * id can arrive before start().
	 */
	protected VoiceSession(int id, EventQueue eventQueue, Network net, Voice audio,
			VoicePrivacy voicePrivacy) {
		this.sessionId = id;
		this.eventQueue = eventQueue;
		this.network = net;
		this.voice = audio;
		voice.registerObserver(id, new VoiceEvents());
		this.voicePrivacy = voicePrivacy;
		this.socketListener = new SocketEvents();
		// Prefills the pool with 16 SigPackets; allocateSigPacket returns null once all of them
		// are queued and none have been released.
		for (int i = 0; i < 16; i++) {
			freeSigPackets.addElement(new SigPacket());
		}
	}

	/**
	 * stopSession runs first so that blobs are flushed and the socket is freed while the observer
	 * is still attached; passing null then detaches this session from the voice layer.
	 */
	public final void shutdown() {
		stopSession();
		voice.registerObserver(sessionId, null);
	}

	/**
	 * The field is declared as a SessionListener, so the DataPathListener passed in must be usable
	 * as one; every listener callback in this class goes through it.
	 */
	public final void setListener(CallSession.DataPathListener listener) {
		this.listener = listener;
	}

	public final void setVoiceRecorder(VoiceRecorder recorder) {
		this.recorder = recorder;
	}

	// Start UDP data path and call.
	protected boolean start(int protocolVersion, PeerIdentity remote, int dpId, boolean ackRequired, int callmode, UUID burstId) {
		// A second start while running returns true and leaves the current sequences, endpoint and
		// burst unchanged.
		if (running) {
			Debug.debug2(8, "DP[", sessionId, "]: Already started");
			return true;
		}
		// Resets both sequence counters, the signal count and seqInitialized so that each call
		// starts with fresh numbering.
		this.protocolVersion = protocolVersion;
		this.txSeq = 0;
		this.rxSeq = 0;
		this.dpId = dpId;
		this.ackRequired = ackRequired;
		this.sigCount = 0;
		this.seqInitialized = false;
		this.remoteEndpoint = remote;
		this.callMode = callmode;
		this.burstId = burstId;

		// running is set before voice.start and onConnectionLost so that the subclass's connect
		// path and any events it triggers see a running session.
		running = true;
		voice.start(sessionId);

		// Reused here as the first connect; the same hook handles reconnection after socket errors
		// and failed sends.
		onConnectionLost();

		// Returns running as onConnectionLost left it, rather than a fixed true, so a connect path
		// that clears the flag makes start report false.
		return running;
	}

	// Stop UDP data path and media
	protected void stopSession() {
		Debug.debug2(8, "DP[", sessionId, "]: Stop");
		// setState(IDLE) comes first: it drops queued blobs through flushBlobs and ends any burst
		// recording that was in progress.
		setState(DPSTATE_IDLE);

		running = false;
		encrypted = false;
		remoteEndpoint = null;
		gotOffline = false;

		// Drop pending signals
		SigPacket sig = dequeueSigPacket();
		// Empties the pending signal queue back into the pool, so a later start begins with all 16
		// SigPackets free.
		while (sig != null) {
			releaseSigPacket(sig);
			sig = dequeueSigPacket();
		}

		// Drop pending blobs
		int count = 0;
		// Counts each blob once; for three queued blobs the loop runs three times and reports 3,
		// and with an empty queue it still calls onDroppedBlobs(0).
		Voice.VoiceBlob blob = dequeueBlob();
		while (blob != null)  {
			blob = dequeueBlob();
			count++;
		}
		listener.onDroppedBlobs(count);

		// Drop queued packet
		if (queuedPacket != null) {
			queuedPacket = null;
		}

		// Closes the socket and returns it to the Network pool, then clears the field so that any
		// events still queued for it fail the socket comparison.
		if (socket != null) {
			socket.close();
			network.freeUdpSocket(socket);
			socket = null;
		}

		voice.cleanup(sessionId);
	}

	public final void onOnline() {
		Debug.debug9(8, "DP[", sessionId, "]: online, running=", running,
				", gotOffline=", gotOffline, ", state=", StateNames.stateName(state), ", socket null?",
				socket == null ? "Yes" : "No");
		// Reconnects only while running and only when the link went offline, no socket exists, or
		// nothing is in progress; an active call on a healthy socket is left alone.
		if (running && (gotOffline || socket == null || state == DPSTATE_IDLE)) {
			onConnectionLost();
		}
	}

	public final void onOffline() {
		Debug.debug2(8, "DP[", sessionId, "]: offline");
		gotOffline = true;
	}

	public final void onLowerLayerUp() {
		Debug.debug9(8, "DP[", sessionId, "]: lowerLayerUp, running=", running,
				", gotOffline=", gotOffline, ", state=", StateNames.stateName(state), ", socket null?",
				socket == null ? "Yes" : "No");
		// Same reconnect rule as onOnline, applied when the lower layer comes back.
		if (running && (gotOffline || socket == null || state == DPSTATE_IDLE)) {
			onConnectionLost();
		}
	}

	public final void onLowerLayerDown() {
		Debug.debug2(8, "DP[", sessionId, "]: lowerLayerDown");
	}

	public final boolean isRunning() {
		return running;
	}

	public final int getState() {
		return state;
	}

	public final void setEncrypted(boolean flag) {
		encrypted = flag;
	}

	public final boolean isEncrypted() {
		return encrypted;
	}

	/**
	 * Recording may only start from IDLE; the key sequence start is set before entering RECORD so
	 * that blobs encrypted later use it.
	 */
	public final synchronized void startRecording(int keySequence) {
		if (state == DPSTATE_IDLE) {
			if (voicePrivacy != null) {
				voicePrivacy.setGlobalSequenceStart(sessionId, keySequence);
			}
			setState(DPSTATE_RECORD);
		} else {
			Debug.debug4(2, "DP[", sessionId, "]: Bad state(", StateNames.stateName(state), ") in startRecording");
		}
	}

	public final synchronized void stopRecording() {
		// Any recording or sending state goes straight to IDLE, and the flush inside setState
		// drops whatever is still queued; PLAY and IDLE are left unchanged.
		if (state == DPSTATE_RECORD || state == DPSTATE_RECORDANDSEND || state == DPSTATE_WAITTOSEND || state == DPSTATE_SEND) {
			setState(DPSTATE_IDLE);
		}
	}

	/**
	 * Playback also starts only from IDLE; the key sequence start must be set before the first
	 * received blob is decrypted.
	 */
	public final synchronized void startPlaying(int keySequence) {
		if (state == DPSTATE_IDLE) {
			if (voicePrivacy != null) {
				voicePrivacy.setGlobalSequenceStart(sessionId, keySequence);
			}
			setState(DPSTATE_PLAY);
		} else {
			Debug.debug4(2, "DP[", sessionId, "]: Bad state(", StateNames.stateName(state), ") in startPlaying");
		}
	}

	public final synchronized void stopPlaying() {
		// A held out-of-order packet is not discarded on stop: one filler blob is played (passing
		// qp.seq), then the held packet, then the state goes to IDLE.
		if (state == DPSTATE_PLAY) {
			if (queuedPacket != null) {
				QueuedPacket qp = queuedPacket;
				queuedPacket = null;
				insertMissingBlob(qp.seq);
				playReceivedBlob(qp.seq, qp.length, qp.padLength, qp.data, qp.encrypted);
			}
			setState(DPSTATE_IDLE);
		} else {
			Debug.debug4(2, "DP[", sessionId, "]: Bad state(", StateNames.stateName(state), ") in stopPlaying");
		}
	}

	public final synchronized void startSending(int keySequence) {
		// RECORD becomes RECORDANDSEND (send while still recording) and WAITTOSEND becomes SEND
		// (drain what recording left); both transitions call transmitBlobs at once through
		// setState.
		if (state == DPSTATE_RECORD) {
			// Transmit opportunity during recording
			if (voicePrivacy != null) {
				voicePrivacy.setGlobalSequenceStart(sessionId, keySequence);
			}
			setState(DPSTATE_RECORDANDSEND);
		} else if (state == DPSTATE_WAITTOSEND) {
			// Transmit opportunity after recording finished
			if (voicePrivacy != null) {
				voicePrivacy.setGlobalSequenceStart(sessionId, keySequence);
			}
			setState(DPSTATE_SEND);
		} else {
			Debug.debug4(2, "DP[", sessionId, "]: Bad state(", StateNames.stateName(state), ") in startSending");
		}
	}

	public final synchronized void stopSending()  {
		// RECORDANDSEND is not affected here; stopRecording is the call that ends that state.
		if (state == DPSTATE_WAITTOSEND || state == DPSTATE_SEND) {
			setState(DPSTATE_IDLE);
		}
	}

	/**
	 * seqInitialized is not cleared, so after this the receiver expects sequence 0 rather than
	 * locking onto the next packet it gets.
	 */
	public final void resetSequence() {
		txSeq = 0;
		rxSeq = 0;
	}

	public final void flushBlobs() {
		// In a send state the queue is transmitted; in any other state every queued blob is
		// dropped and the count is reported, even when it is 0.
		if (state == DPSTATE_RECORDANDSEND || state == DPSTATE_SEND) {
			transmitBlobs();
		} else {
			// Drop pending blobs
			int count = 0;
			Voice.VoiceBlob blob = dequeueBlob();
			while (blob != null)  {
				Debug.debug4(8, "DP[", sessionId, "]: Drop ", blob.length, " byte blob");
				blob = dequeueBlob();
				count++;
			}
			listener.onDroppedBlobs(count);
		}
	}

	public abstract void onFloorRequestTimeout(int statusId);


	/**
	 * Signals are queued only in a send state, where outgoing packets are built; returns false
	 * when not sending, when one is already queued, or when the pool is drained.
	 */
	protected final boolean sendTryingAck(int inviteAction) {
		if (state == DPSTATE_RECORDANDSEND || state == DPSTATE_SEND) {
			// Only one TryingAck is kept in the pending queue at a time.
			if (!hasPendingSignal(SPEC_TRYINGACK)) {
				SigPacket sig = allocateSigPacket();
				if (sig != null) {
					// data[0] = 2 counts the id byte plus the one payload byte, matching
					// processSignals, which subtracts one from the length to get the payload size.
					sig.data[0] = 2;
					sig.data[1] = SPEC_TRYINGACK;
					sig.data[2] = (byte) inviteAction;
					sig.length = 3;
					enqueueSigPacket(sig);
					return true;
				}
			}
		}
		return false;
	}

	public abstract void onFloorGrantTimeout(int statusId);

	/**
	 * Same rules as sendTryingAck: send states only, at most one pending Ack, false when the pool
	 * is empty.
	 */
	protected final boolean sendAck(int inviteAction) {
		if (state == DPSTATE_RECORDANDSEND || state == DPSTATE_SEND) {
			if (!hasPendingSignal(SPEC_ACK)) {
				SigPacket sig = allocateSigPacket();
				if (sig != null) {
					sig.data[0] = 2;
					sig.data[1] = SPEC_ACK;
					sig.data[2] = (byte) inviteAction;
					sig.length = 3;
					enqueueSigPacket(sig);
					return true;
				}
			}
		}
		return false;
	}

	public abstract void sendLocationWithTxReport(int callId, LocationInfo location, VoiceQualityTxReport txReport);


	protected final boolean sendFloorGrantAck(int priority, LocationInfo location) {
		// Queued only when no location is given; a non-null location, or a state other than
		// sending, returns false without queuing anything.
		if (location == null && (state == DPSTATE_RECORDANDSEND || state == DPSTATE_SEND)) {
			// A pending FloorGrantAck is not queued twice.
			if (!hasPendingSignal(SPEC_FLOORGRANTACK)) {
				SigPacket sig = allocateSigPacket();
				if (sig != null) {
					sig.data[0] = 2;
					sig.data[1] = SPEC_FLOORGRANTACK;
					sig.data[2] = (byte) priority;
					sig.length = 3;
					enqueueSigPacket(sig);
					return true;
				}
			}
		}
		return false;
	}

	public abstract void onFloorIdleTimeout(int statusId);

	/**
	 * One-byte-payload NotifyAck under the same sending-state and no-duplicate rules.
	 */
	protected final boolean sendNotifyAck(int inviteAction) {
		if (state == DPSTATE_RECORDANDSEND || state == DPSTATE_SEND) {
			// A pending NotifyAck is not queued twice.
			if (!hasPendingSignal(SPEC_NOTIFYACK)) {
				SigPacket sig = allocateSigPacket();
				if (sig != null) {
					sig.data[0] = 2;
					sig.data[1] = SPEC_NOTIFYACK;
					sig.data[2] = (byte) inviteAction;
					sig.length = 3;
					enqueueSigPacket(sig);
					return true;
				}
			}
		}
		return false;
	}

	public abstract void onRevokeTimeout(int statusId);

	public abstract void onEmergencyTimeout(int statusId);

	// Build the UDP packet to send
	public abstract Packet buildSignalPacket(int seq);

	// Build the UDP packet to send
	public abstract Packet buildPacket(int avpSize, int blobSize);

	public abstract void onTalkerNameTimeout(int statusId);

	// Build the UDP packet to send
	public abstract Packet buildAudioPacket(int blobSize, int avpSize);

	public abstract void onHelloTimeout(int statusId);

	public abstract void sendNotify(int inviteAction, String emergencyId, int[] zoneList);

	public abstract void sendFloorTakenName(int priority, String username);

	public abstract void sendTxQualityReport(int inviteAction, VoiceQualityTxReport report);

	public abstract void onEmergencyStateTimeout(int statusId);

	public abstract void sendRxQualityLocation(int talkerCode, LocationInfo location, VoiceQualityRxReport report);
	public abstract void sendRxQualityLocationV13(int TDID, LocationInfo location, VoiceQualityRxReport report);

	public abstract void onCancelTimeout(int statusId);

	public abstract void onRingingTimeout(int statusId);

	public abstract void onDisconnect();

	public abstract void sendEmergencyState(int statusId, EmergencyState state);

	public abstract void onVoiceTimeout(int statusId);

	public abstract void packSignals(Packet pkt, int seq);

	private void setState(int newState) {
		// The old state is kept because ending a burst depends on where the session came from.
		int oldState = state;
		state = newState;
		Debug.debug5(4, "DP[", sessionId, "]: StateChange: ", StateNames.stateName(oldState), "->", StateNames.stateName(state));
		// Entering a send state drains the queue at once; from RECORD to RECORDANDSEND this sends
		// everything recorded before the floor was granted.
		if (state == DPSTATE_RECORDANDSEND || state == DPSTATE_SEND) {
			transmitBlobs();
		} else if (state == DPSTATE_IDLE) {
			// state is already IDLE here, so flushBlobs takes its drop branch and discards any
			// queued blobs instead of sending them.
			flushBlobs();
			// A recorded burst ends only when leaving RECORDANDSEND, SEND or PLAY; leaving RECORD
			// or WAITTOSEND does not stop it.
			if ((oldState == DPSTATE_RECORDANDSEND || oldState == DPSTATE_SEND || oldState == DPSTATE_PLAY)) {
				if (recorder != null && burstId != null) {
					recorder.stopVoiceBurst(burstId);
				}
			}
		}
	}

	// Play a generated filler blob in place of a missing sequence number
	private void insertMissingBlob(int seq) {
		// Fillers make sense only while playing; in any other state neither the filler nor the
		// rxSeq advance happens.
		if (state != DPSTATE_PLAY) {
			Debug.debug3(2, "DP[", sessionId, "]: Incorrect state in fillHole: ", StateNames.stateName(state));
			return;
		}
		Voice.VoiceBlob blob = voice.createMissingBlob(sessionId, seq);
		voice.playVoiceBlob(sessionId, blob);
		if (recorder != null && burstId != null) {
			// The recorder receives the filler in encrypted form, like real received blobs, so a
			// clone is encrypted under the same seq while the clear original is played.
			if (encrypted) {
				// The recorder stores encrypted blobs, so encrypt a copy
				Voice.VoiceBlob blob2 = blob.clone();
				voicePrivacy.encryptVoiceBlob(sessionId, seq, blob2);
				recorder.recordVoiceBlob(burstId, seq, blob2);
			} else {
				recorder.recordVoiceBlob(burstId, seq, blob);
			}
		}
		// Advances past the missing number; for rxSeq 255 this gives 0.
		rxSeq = (rxSeq + 1) % 256; // this will clamp from 0-255
	}

	// Feed a media blob to the audio layer
	private void playReceivedBlob(int seq, int blobLength, int padLength, byte blobData[], boolean encrypted) {
		// Wraps the received bytes without copying; decryption then overwrites this buffer in
		// place.
		Voice.VoiceBlob blob = new Voice.VoiceBlob(blobLength, padLength, blobData);
		if (encrypted) {
			Voice.VoiceBlob blob2 = null;
			// The clone is taken before decryption so that the recorder stores the ciphertext as
			// it arrived.
			if (recorder != null && burstId != null) {
				// We need to store the encrypted data, so decode on a copy
				blob2 = blob.clone();
			}
			Debug.debug6(64, "DP[", sessionId, "]: Decrypt voice blob: ",
					blob.length, " bytes, ", blob.padLength, " pad");
			try {
				voicePrivacy.decryptVoiceBlob(sessionId, seq, blob);
			} catch (KeyInvalidException e) {
				Debug.exception(e);
				listener.onDroppedBlobs(1);
				listener.onStatus(2);
				return;
			}
			// Pad bytes must decrypt to 0, matching the zero fill done before encryption on the
			// sending side. If they do not, the blob is dropped, and rxSeq still advances past it.
			for (int i = 0; i < blob.padLength; i++) {
				// Reads the pad bytes directly after the payload, so data must hold length +
				// padLength bytes.
				if (blob.data[blob.length + i] != 0) {
					Debug.debug5(2, "DP[", sessionId, "]: pad failure @ ", i, "=", blob.data[blob.length+i]);
					listener.onDroppedBlobs(1);
					rxSeq = (rxSeq + 1) % 256;
					return;
				}
			}
			// Frame count is computed after decryption, and the recorder's ciphertext copy gets
			// the same count.
			blob.frameCount = voice.getFrameCount(blob, true);
			if (blob2 != null) {
				blob2.frameCount = blob.frameCount;
				recorder.recordVoiceBlob(burstId, seq, blob2);
			}
		} else {
			blob.frameCount = voice.getFrameCount(blob, true);
			if (recorder != null && burstId != null) {
				recorder.recordVoiceBlob(burstId, seq, blob);
			}
		}
		// Called for every blob actually played, just before it goes to the voice layer.
		listener.onSessionReset();
		voice.playVoiceBlob(sessionId, blob);
		rxSeq = (rxSeq + 1) % 256; // this will clamp from 0-255
	}

	// Process incoming signals in a data packet
	protected final void processSignals(Packet pkt, int endLoc) {
		// Each IE is [length][id][payload], where length counts the id byte, so ieLength is
		// reduced by one to get the payload size. A malformed IE stops all parsing with return; a
		// decoded one moves on with continue; unknown ids fall out of the switch and are skipped.
		// Parsing ends at endLoc or when the packet runs out of bytes.
		try {
			while (pkt.room() && pkt.loc < endLoc) {
				int ieLength = pkt.unpack8();
				int sigId = pkt.unpack8();
				String sigName = "Unknown";
				// The range check guards the signalNames lookup used for logging; ids outside it
				// log as "Unknown".
				if (sigId > 0 && sigId < 52) {
					sigName = signalNames[sigId];
				}
				Debug.debug7(4, "DP[", sessionId, "]: RX SIG ", sigName, "(", sigId, ") len=", ieLength);
				ieLength--;
				switch (sigId) {
				case SPEC_LOCATION:
					// In clear form the IE is sequence 1 + talker 1 + 17 location bytes = 19; when
					// encrypted the 17 bytes sit in a 32-byte block with 15 pad bytes, so 2 + 32 =
					// 34.
					if ((encrypted && ieLength != 34) || (!encrypted && ieLength != 19)) {
						Debug.debug3(2, "DP[", sessionId, "]: invalid location: ", ieLength);
						return;
					}
					int sequence = pkt.unpack8();
					int talkerCode = pkt.unpack8();
					int startLoc = pkt.loc;

					if (protocolVersion < 14)
					{
						if (encrypted)
						{
							// Decrypts the 32-byte block in the packet buffer in place, so the
							// unpack calls below read plaintext.
							if (!voicePrivacy.decryptCallData(sessionId, sequence, sigId, pkt.data, startLoc, 32))
							{
								Debug.debug2(1, "DP[", sessionId, "]: Decrypt Failure in Location IE");
								listener.onStatus(2);
								return;
							}
						
							// Bytes 17 to 31 of the decrypted block are pad and must be zero; any
							// other value ends parsing without a status report.
							for (int padIndex = 17; padIndex < 32; padIndex++)
							{
								if (pkt.data[startLoc + padIndex] != 0)
								{
									Debug.debug5(2, "DP[", sessionId, "]: Pad Failure in Location IE @ ", padIndex, " = ", Byte.toString(pkt.data[startLoc + padIndex]));
									return;
								}
							}
						}
					}

					LocationInfo location = new LocationInfo();
					location.valid = pkt.unpack8();
					location.latitude = pkt.unpack32();
					location.longitude = pkt.unpack32();
					location.altitude = pkt.unpack16();
					location.heading = pkt.unpack16();
					location.speed = pkt.unpack16();
					location.accuracy = pkt.unpack16();

					if (encrypted)
					{
						// skip the padding of the encrypted block
						pkt.unpackData(15);
					}
					listener.onLocation(talkerCode, location);
					continue;

				case SPEC_LOCATIONV13:
					// Clear layout is sequence 1 + TDID 4 + 21 location bytes = 26; below version
					// 14 and encrypted the 21 bytes sit in a 32-byte block, 5 + 32 = 37. Below 14
					// without encryption no length check applies.
					if ((protocolVersion < 14 && encrypted && (ieLength != 37)) || (protocolVersion >= 14 && ieLength != 26)) {
						Debug.debug3(2, "DP[", sessionId, "]: invalid location V13: ", ieLength);
						return;
					}
					sequence = pkt.unpack8();
					int TDID = pkt.unpack32();
					startLoc = pkt.loc;

					if (protocolVersion < 14 && encrypted) {
						// The block starts after the sequence and TDID, and the IE's own sequence
						// byte is passed as the crypto sequence.
						if (!voicePrivacy.decryptCallData(sessionId, sequence, sigId, pkt.data, startLoc, 32)) {
							Debug.debug2(1, "DP[", sessionId, "]: Decrypt Failure in Location IE");
							listener.onStatus(2);
							return;
						}
					}

					location = new LocationInfo();
					location.valid = pkt.unpack8();
					location.latitude = pkt.unpack32();
					location.longitude = pkt.unpack32();
					location.altitude = pkt.unpack16();
					location.heading = pkt.unpack16();
					location.speed = pkt.unpack16();
					location.accuracy = pkt.unpack16();
					location.timestamp = pkt.unpack32();

					if (protocolVersion < 14 && encrypted) {
						// The last 11 bytes of the 32-byte block are pad and must decrypt to zero.
						for (int padIndex = 0; padIndex < 11; padIndex++) {
							int dbyte = pkt.unpack8();
							if (dbyte != 0) {
								Debug.debug5(2, "DP[", sessionId, "]: Pad Failure in Location IE @ ", padIndex, " = ", dbyte);
								return;
							}
						}
					}

					listener.onLocationV13(TDID, location);
					continue;

				case SPEC_HELLOACK:
				case SPEC_HMACSIGNATURE:
					// A checked signature is the last signed IE, so parsing stops there
					if (sigId == SPEC_HMACSIGNATURE && ackRequired) {
						return;
					}
					// HelloAck, and HmacSignature when no ack is required, are skipped by their
					// payload length.
					pkt.loc += ieLength;
					continue;

				case SPEC_BYE:
					if (ieLength != 2) {
						Debug.debug3(2, "DP[", sessionId, "]: invalid bye: ", ieLength);
						return;
					}
					int byeId = pkt.unpack8();
					int reason = pkt.unpack8();
					Debug.debug3(8, "DP[", sessionId, "]: reason=", reason);
					// Bit 0 of the reason byte is the emergency flag and the remaining bits are
					// the reason; for example 5 gives emergency true and reason 2.
					listener.onBye(byeId, (reason & 1) == 1, reason >> 1);
					continue;

				case SPEC_BYEACK:
					if (ieLength != 1) {
						Debug.debug3(2, "DP[", sessionId, "]: invalid bye ack: ", ieLength);
						return;
					}
					int revisedId = pkt.unpack8();
					listener.onByeAck(revisedId);
					continue;

				case SPEC_CANCEL:
					if (ieLength != 2) {
						Debug.debug3(2, "DP[", sessionId, "]: invalid cancel: ", ieLength);
						return;
					}
					byeId = pkt.unpack8();
					reason = pkt.unpack8();
					listener.onCancel(byeId, reason);
					continue;

				case SPEC_CANCELACK:
					if (ieLength != 1) {
						Debug.debug3(2, "DP[", sessionId, "]: invalid cancel ack: ", ieLength);
						return;
					}
					revisedId = pkt.unpack8();
					listener.onCancelAck(revisedId);
					continue;

				case SPEC_ACK:
					if (ieLength != 1) {
						Debug.debug3(2, "DP[", sessionId, "]: invalid Ack: ", ieLength);
						return;
					}
					int ackId = pkt.unpack8();
					listener.onAck(ackId);
					continue;

				case SPEC_OK:
					if (ieLength != 1) {
						Debug.debug3(2, "DP[", sessionId, "]: invalid OK: ", ieLength);
						return;
					}
					revisedId = pkt.unpack8();
					listener.onOk(revisedId);
					continue;

				case SPEC_RINGING:
					if (ieLength != 1) {
						Debug.debug3(2, "DP[", sessionId, "]: invalid ringing: ", ieLength);
						return;
					}
					revisedId = pkt.unpack8();
					listener.onRinging(revisedId);
					continue;

				case SPEC_RINGINGACK:
					if (ieLength != 1) {
						Debug.debug3(2, "DP[", sessionId, "]: invalid ringing ack: ", ieLength);
						return;
					}
					revisedId = pkt.unpack8();
					listener.onRingingAck(revisedId);
					continue;

				case SPEC_FLOORGRANT:
					// Payload is priority 1 + uid 2 = 3 bytes.
					if (ieLength != 3) {
						Debug.debug3(2, "DP[", sessionId, "]: invalid floor grant length: ", ieLength);
						return;
					}
					int priority = pkt.unpack8();
					int uid = pkt.unpack16();
					listener.onFloorGranted(priority, uid);
					continue;

				case SPEC_FLOORDENY:
					if (ieLength != 1) {
						Debug.debug3(2, "DP[", sessionId, "]: invalid floor deny length: ", ieLength);
						return;
					}
					int denyCode = pkt.unpack8();
					listener.onFloorDenied(denyCode);
					continue;

				case SPEC_FLOORTAKEN:
					Debug.debug2(2, "DP[", sessionId, "]: Got SoD Floor Taken");
					// Four bytes is priority, id and a 16-bit status; a fifth byte, when present,
					// is the local-PTT flag, where any non-zero value means local.
					if (ieLength != 4 && ieLength != 5) {
						Debug.debug3(2, "DP[", sessionId, "]: invalid floor taken length: ", ieLength);
						return;
					}
					priority = pkt.unpack8();
					int floorTakenId = pkt.unpack8();
					int floorStatus = pkt.unpack16();
					boolean local = false;
					if (ieLength == 5 && pkt.room()) {
						int localPTT = pkt.unpack8();
						local = localPTT == 0 ? false : true;
					}
					listener.onFloorTaken(priority, floorTakenId, floorStatus, local);
					continue;

				case SPEC_FLOORTAKENNAME:
					Debug.debug2(8, "DP[", sessionId, "]: Got SoD Floor Taken Name");
					// Fixed part is priority 1 + uid 2 + id 1 + gss 2 + local 1 = 7 bytes, and the
					// rest is the name, so the name must be 1 to getUsernameBytesMax() bytes long.
					if (ieLength < 8 || ieLength > Helpers.getUsernameBytesMax() + 7) {
						Debug.debug3(2, "DP[", sessionId, "]: invalid floor taken named length: ", ieLength);
						return;
					}
					priority = pkt.unpack8();
					uid = pkt.unpack16();
					floorTakenId = pkt.unpack8();
					int gss = pkt.unpack16();
					local = pkt.unpack8() != 0;
					String username = pkt.unpackFixedString(ieLength - 7);
					listener.onFloorTakenNamed(priority, uid, floorTakenId, username, gss, local);
					continue;

				case SPEC_FLOORTAKENV13:
					Debug.debug2(8, "DP[", sessionId, "]: Got SoD Floor Taken V13: " + Helpers.toHexString(pkt.data, 0, pkt.len));

					int usernameBytesMax = Helpers.getUsernameBytesMax();
					// Fixed part is priority 1 + uid 2 + id 4 + gss 2 + local 1 + name length 1 =
					// 11 bytes, plus up to getUsernameBytesMax() name bytes.
					if (ieLength < 11 || ieLength > usernameBytesMax+11) {
						Debug.debug3(2, "DP[", sessionId, "]: invalid floor taken V13 length: ", ieLength);
						return;
					}

					priority = pkt.unpack8();
					uid = pkt.unpack16();

					// Below V14 the rest of the IE is encrypted in 16 byte blocks; encLength
					// is later used to check the trailing pad bytes.
					int encLength = 0;
					if (protocolVersion < 14 && encrypted) {
						// Rounds the ieLength - 3 bytes after priority and uid up to a multiple of
						// 16: ieLength 19 gives 16 and ieLength 20 gives 32. The priority byte is
						// passed to decryptCallData as the sequence.
						encLength = ((ieLength - 4) / 16 + 1) << 4;
						if (!voicePrivacy.decryptCallData(sessionId, priority, sigId, pkt.data, pkt.loc, encLength)) {
							Debug.debug2(1, "DP[", sessionId, "]: Decrypt Failure in Floor Taken V13");
							listener.onStatus(2);
							return;
						}
					}

					// Actual IE data
					floorTakenId = pkt.unpack32();
					gss = pkt.unpack16();
					local = pkt.unpack8() == 1;
					int nameLength = pkt.unpack8();

					username = null;
					Debug.debug5(8, "DP[", sessionId, "]: FloorTakenV13: uid=", floorTakenId, ", gss=", gss);
					if (nameLength > 0) {
						username = pkt.unpackFixedString(nameLength);
						Debug.debug3(32, "DP[", sessionId, "]: FloorTakenV13: name=", username);
					}

					// Consume the pad bytes of the encrypted block; each must be 0x00.
					if (protocolVersion < 14 && encrypted) {
						// The 8 is id 4 + gss 2 + local 1 + length 1; for example encLength 16
						// with a 5-byte name leaves 3 pad bytes to check.
						if (encLength > (nameLength + 8)) {
							int padLength = encLength - (nameLength + 8);
							Debug.debug7(8, "DP[", sessionId, "]: Check pad encLen=", encLength, ", padLen=", padLength, ", total=", ieLength);
							for (int padIndex = 0; padIndex < padLength; padIndex++) {
								int paddingByte = pkt.unpack8();
								if (paddingByte != 0) {
									Debug.debug5(1, "DP[", sessionId, "]: Pad Failure in FloorTakenV13 @ ", padIndex, " = ", paddingByte);
									listener.onStatus(2);
									return;
								}
							}
						}
					}

					listener.onFloorTakenV13(priority, uid, floorTakenId, username, gss, local);
					continue;

				case SPEC_FLOORREVOKE:
					if (ieLength != 1) {
						Debug.debug3(2, "DP[", sessionId, "]: invalid floor revoke length: ", ieLength);
						return;
					}
					priority = pkt.unpack8();
					listener.onFloorRevoked(priority);
					continue;

				case SPEC_FLOORIDLE:
					if (ieLength != 1) {
						Debug.debug3(2, "DP[", sessionId, "]: invalid floor idle length: ", ieLength);
						return;
					}
					int statusId = pkt.unpack8();
					listener.onFloorIdle(statusId);
					continue;

				case SPEC_NOTIFY:
					Debug.debug2(8, "DP[", sessionId, "]: Got SoD Notify");
					// After the status byte and one skipped byte, each remaining byte holds two
					// 4-bit zones, low nibble first: 0x52 gives zones 2 and 5, so 3 to 130 bytes
					// yield 2 to 256 zones.
					if (ieLength < 3 || ieLength > 130) {
						Debug.debug3(2, "DP[", sessionId, "]: invalid notify length: ", ieLength);
						return;
					}
					statusId = pkt.unpack8();
					pkt.unpack8();
					// two 4-bit zones per byte
					int[] zoneList = new int[(ieLength - 2) << 1];
					int zone = 0;
					for (int i = 0; i < zoneList.length; i++) {
						if (i % 2 == 0) {
							zone = pkt.unpack8();
						}
						zoneList[i] = (zone >> ((i % 2) << 2)) & 0x0F;
					}
					// Plain Notify has no extra field, so -1 is passed in its place.
					listener.onNotify(statusId, -1, zoneList);
					continue;

				case SPEC_NOTIFYV11:
					// same as Notify, but with the extra info field
					Debug.debug2(8, "DP[", sessionId, "]: Got SoD NotifyV11");
					// Two more header bytes (the 16-bit extra field) shift both length bounds up
					// by 2 and leave ieLength - 4 zone bytes.
					if (ieLength < 5 || ieLength > 132) {
						Debug.debug3(2, "DP[", sessionId, "]: invalid notify length: ", ieLength);
						return;
					}
					statusId = pkt.unpack8();
					pkt.unpack8();

					int extraInfo = pkt.unpack16();
					zoneList = new int[(ieLength - 4) << 1];
					zone = 0;
					for (int i = 0; i < zoneList.length; i++) {
						if (i % 2 == 0) {
							zone = pkt.unpack8();
						}
						zoneList[i] = (zone >> ((i % 2) << 2)) & 0x0F;
					}
					listener.onNotify(statusId, extraInfo, zoneList);
					continue;

				case SPEC_EMERGENCYSTATEV13:
					Debug.debug2(2, "DP[", sessionId, "]: Got SoD EmergencyStateV13");
					// There is no upfront length check; fields are read only while ieLength
					// reaches them. Only a state byte equal to EMERGENCY's ordinal marks an
					// emergency, and any other value means no emergency.
					statusId = pkt.unpack8();
					int emergencyId = -1;
					EmergencyState emergencyState = EmergencyState.NO_EMERGENCY;
					int[] groupList = null;
					if (ieLength > 1) {
						int esVal = pkt.unpack8();
						if (esVal == EmergencyState.EMERGENCY.ordinal())
							emergencyState = EmergencyState.EMERGENCY;
					}
					if (ieLength > 2) {
						emergencyId = pkt.unpack16();
					}

					if (ieLength > 4) {
						// count:U8 followed by count groupId:U32 values
						int count = pkt.unpack8();
						// A group list must fill the IE exactly: 5 header bytes plus 4 per group,
						// so 2 groups need ieLength 13.
						if (ieLength != 5 + 4 * count) {
							Debug.debug3(2, "DP[", sessionId, "]: Invalid EmergencyStateV13 len: ", ieLength);
							return;
						}
						groupList = new int[count];
						for (int i = 0; i < count; i++) {
							groupList[i] = pkt.unpack32();
						}
					}

					listener.onEmergencyStateV13(statusId, emergencyState, emergencyId, groupList);
					continue;

				case SPEC_EMERGENCYSTATE:
					Debug.debug2(2, "DP[", sessionId, "]: Got SoD EmergencyState");

					// Unlike V13, once ieLength exceeds 2 the id, count and count one-byte params
					// are read with no check against ieLength.
					statusId = pkt.unpack8();
					emergencyId = 0;
					emergencyState = EmergencyState.NO_EMERGENCY;
					int[] paramInfo = null;

					if (ieLength > 1) {
						int esVal = pkt.unpack8();
						if (esVal == EmergencyState.EMERGENCY.ordinal())
							emergencyState = EmergencyState.EMERGENCY;
					}
					if (ieLength > 2) {
						emergencyId = pkt.unpack16();
						int count = pkt.unpack8();
						paramInfo = new int[count];
						for (int i = 0; i < count; i++) {
							paramInfo[i] = pkt.unpack8();
						}

					}
					listener.onEmergencyState(statusId, emergencyState, emergencyId, paramInfo);
					continue;

				case SPEC_TALKERNAMEACK:
					Debug.debug2(8, "DP[", sessionId, "]: Got SoD TalkerNameAck");
					// The length is not checked; one status byte is read whatever ieLength says.
					statusId = pkt.unpack8();
					listener.onTalkerNameAck(statusId);
					continue;

				case SPEC_EMERGENCYSTATENACK:
					Debug.debug2(2, "DP[", sessionId, "]: Got SoD EmergencyStateNack");
					if (ieLength != 1) {
						Debug.debug3(2, "DP[", sessionId, "]: invalid emergency state nack: ", ieLength);
						return;
					}
					statusId = pkt.unpack8();
					listener.onEmergencyStateNack(statusId);
					continue;

				case SPEC_EMERGENCYSTATEACK:
					Debug.debug2(2, "DP[", sessionId, "]: Got SoD EmergencyStateAck");
					if (ieLength != 1) {
						Debug.debug3(2, "DP[", sessionId, "]: invalid emergency state ack: ", ieLength);
						return;
					}
					statusId = pkt.unpack8();
					listener.onEmergencyStateAck(statusId);
					continue;

				case SPEC_PLAYTONES:
					Debug.debug2(8, "DP[", sessionId, "]: Got SoD Play Tone");
					// ieLength must equal 2 + 2 per tone, so a bare status byte (ieLength 1) fails
					// since 1 != 2.
					statusId = pkt.unpack8();
					int toneCount = 0;
					if (ieLength > 1) {
						toneCount = pkt.unpack8();
					}
					if (ieLength != 2 + 2 * toneCount) {
						Debug.debug3(2, "DP[", sessionId, "]: invalid play tones: ", ieLength);
						return;
					}

					// At most 5 tones are decoded; for a count of 7 the loop reads 5, skips the
					// last 4 bytes, and tones[5] and tones[6] stay 0.
					int maxToneCount = toneCount;
					if (toneCount > 5) {
						maxToneCount = 5;
					}
					int tones[] = new int[toneCount];
					if (ieLength > 2) {
						for (int i = 0; i < maxToneCount; i++) {
							tones[i] = pkt.unpack16();
						}
						pkt.loc += 2 * (toneCount - maxToneCount);
					}
					listener.onPlayTones(statusId, tones);
					continue;

				case SPEC_JITTERBUFFER:
					if (ieLength != 3) {
						Debug.debug3(2, "DP[", sessionId, "]: invalid jitter buffer len: ", ieLength);
						return;
					}
					// The first payload byte is skipped; the 16-bit value is passed to the voice
					// layer as the jitter buffer duration.
					pkt.unpack8();
					int param = pkt.unpack16();

					Debug.debug3(8, "DP[", sessionId, "]: Got jitter buffer=", param);
					voice.setJitterBufferDuration(sessionId, param);
					continue;

				case SPEC_EXTNETLINKSTATUS:
					if (ieLength != 1) {
						Debug.debug3(2, "DP[", sessionId, "]: invalid ext net link status len: ", ieLength);
						return;
					}
					pkt.unpack8(); // nic number
					continue;

				default:
					break;
				}
				// Also reached for ids defined above but not handled in this switch; their payload
				// is skipped so that the next IE lines up.
				Debug.debug5(2, "DP[", sessionId, "]: Unknown SoD: ", sigId, ":", ieLength);
				if (ieLength > 0) {
					pkt.loc += ieLength;
				}
			}
		} catch (IndexOutOfBoundsException e) {
			Debug.debug2(1, "DP[", sessionId, "]: SoD unpacking exception");
			Debug.exception(e);
			return;
		}
	}

	// Send the voice blob in one or more packets
	protected abstract void sendVoiceBlob(Packet pkt, int vocoderFormat, int seq, Voice.VoiceBlob blob);

	/**
	 * Length byte 14 counts id 1 + tag 1 + network 1 + signal 2 + packets 2 + drops 2 + valid 1 +
	 * avg 2 + max 2; a null report writes nothing.
	 */
	protected static void packRxReport(Packet pkt, VoiceQualityRxReport report) {
		if (report == null)
			return;
		pkt.pack8(14);
		pkt.pack8(SPEC_VOICEQUALITYRXREPORT);
		pkt.pack8(1); // tag
		pkt.pack8(report.networkType);
		pkt.pack16(report.signalStrength);
		pkt.pack16(report.packetCount);
		pkt.pack16(report.dropCount);
		pkt.pack8(report.valid);
		pkt.pack16(report.avgDelay);
		pkt.pack16(report.maxDelay);
	}

	protected static void packTxReport(Packet pkt, VoiceQualityTxReport report) {
		if (report == null)
			return;
		// 12 = id 1 + tag 1 + network 1 + signal 2 + packet count 2 + request duration 4 + resend
		// count 1.
		pkt.pack8(12);
		pkt.pack8(SPEC_VOICEQUALITYTXREPORT);
		pkt.pack8(0); // tag
		pkt.pack8(report.networkType);
		pkt.pack16(report.signalStrength);
		pkt.pack16(report.txVoicePacketCount);
		pkt.pack32(report.floorRequestDuration);
		pkt.pack8(report.floorRequestResendCount);
	}

	// Send audio packets to server
	private void transmitBlobs() {
		// Drains the queue completely; each blob gets the next txSeq and its own packet.
		for (Voice.VoiceBlob blob = dequeueBlob(); blob != null; blob = dequeueBlob()) {
			int vocoderFormat = voice.getVocoderFormat(blob);
			// Pad to a 16-byte boundary before encrypting
			if (encrypted) {
				// Encrypted blobs are padded to a 16-byte multiple: length 37 gets 11 pad bytes
				// (48 in total), and length 32 gets 0.
				blob.padLength = 16 - (blob.length % 16);
				if (blob.padLength == 16) {
					blob.padLength = 0;
				} else {
					for (int i = 0; i < blob.padLength; i++) {
						// The pad is zeroed before encryption because playReceivedBlob drops any
						// blob whose pad does not decrypt to zeros.
						blob.data[blob.length + i] = 0;
					}
				}
				try {
					voicePrivacy.encryptVoiceBlob(sessionId, txSeq, blob);
				} catch (KeyInvalidException e) {
					Debug.exception(e);
					listener.onStatus(2);
					// The current blob is discarded, later blobs stay queued, and the SEND-to-IDLE
					// step below is skipped.
					return;
				}
			} else {
				blob.padLength = 0;
			}
			// The recorder receives the blob exactly as sent, ciphertext when encrypted.
			if (recorder != null && burstId != null)
				recorder.recordVoiceBlob(burstId, txSeq, blob);

			Packet pkt = new Packet();
			sendVoiceBlob(pkt, vocoderFormat, txSeq, blob);
			Debug.debug7(4, "DP[", sessionId, "]: TX ", pkt.pktNum,
					" DATA: " , txSeq, ": ", pkt.len);
			// txSeq advances before the send, so a failed send still uses up that number.
			txSeq = (txSeq + 1) % 256; // clamp at 0-255
			// A missing socket or a failed send hands control to the subclass's reconnect path;
			// the loop still carries on with the next blob.
			if (socket == null || !socket.sendPacket(pkt)) {
				// No socket or the send failed
				onConnectionLost();
			}
			// Called once for each blob handed to the socket, whether or not the send succeeded.
			listener.onReady();
		}

		// If we're only TXing, we are done once the queue is empty
		if (state == DPSTATE_SEND) {
			Debug.debug2(8, "DP[", sessionId, "]: done sending data");
			// The queue is empty here, so the flush inside setState drops nothing and reports 0,
			// and the burst recording ends because SEND was the old state.
			setState(DPSTATE_IDLE);
			listener.onTransmitState(false);
		}
	}

	// -----------------------------------------------------------------------
	// SigPacket pooling methods
	// -----------------------------------------------------------------------
	private SigPacket allocateSigPacket() {
		// Locks the pool so that allocation and release can run on different threads; the first
		// free packet is handed out.
		synchronized (freeSigPackets) {
			if (!freeSigPackets.isEmpty()) {
				SigPacket p = freeSigPackets.firstElement();
				freeSigPackets.removeElement(p);
				return p;
			} else {
				Debug.debug2(2, "DP[", sessionId, "]: Fail allocateSigPacket: SigPacket pool drained");
			}
		}
		return null;
	}

	protected final void releaseSigPacket(SigPacket sig) {
		synchronized (freeSigPackets) {
			// contains relies on SigPacket's default equals, which is identity, so releasing the
			// same instance twice throws.
			if (freeSigPackets.contains(sig)) {
				throw new RuntimeException("Double Free SigPacket");
			} else {
				freeSigPackets.addElement(sig);
			}
		}
	}

	private void enqueueSigPacket(SigPacket sig) {
		synchronized (pendingSigPackets) {
			pendingSigPackets.addElement(sig);
		}
	}

	/**
	 * Puts the packet back at the front so that it is the next one dequeued, ahead of signals
	 * queued later.
	 */
	protected final void requeueSigPacket(SigPacket sig) {
		synchronized (pendingSigPackets) {
			pendingSigPackets.insertElementAt(sig, 0);
		}
	}

	protected final SigPacket dequeueSigPacket() {
		synchronized (pendingSigPackets) {
			if (pendingSigPackets.isEmpty()) {
				return null;
			} else {
				SigPacket p = pendingSigPackets.firstElement();
				pendingSigPackets.removeElement(p);
				return p;
			}
		}
	}

	// -----------------------------------------------------------------------
	// Blob queue methods
	// -----------------------------------------------------------------------
	private void queueBlob(Voice.VoiceBlob blob) {
		synchronized (pendingBlobs) {
			pendingBlobs.addElement(blob);
		}
	}

	private Voice.VoiceBlob dequeueBlob() {
		synchronized (pendingBlobs) {
			if (pendingBlobs.isEmpty()) {
				return null;
			} else {
				Voice.VoiceBlob blob = pendingBlobs.firstElement();
				pendingBlobs.removeElement(blob);
				return blob;
			}
		}
	}

	// Whether a signal of this type is already waiting in the pending queue
	private boolean hasPendingSignal(int sigId) {
		// Compares data[1], the id byte written by the senders; every id defined above fits in a
		// positive byte, so the comparison matches as intended.
		for (SigPacket sig : pendingSigPackets) {
			if (sig.data[1] == sigId) {
				return true;
			}
		}
		return false;
	}

	// (Re)connect the data path socket
	protected abstract void onConnectionLost();

	/**
	 * Logs by name, then sends; a missing socket or failed send triggers the same reconnect as
	 * voice traffic.
	 */
	protected final void sendSignalPacket(Packet pkt, int sigId, int seq) {
		String sigName = "Unknown";
		if (sigId > 0 && sigId < 52) {
			sigName = signalNames[sigId];
		}
		Debug.debug9(4, "DP[", sessionId, "]: TX SIG ", sigName, "(", sigId, ") len=", pkt.len, ", seq=", seq);
		if (socket == null || !socket.sendPacket(pkt)) {
			onConnectionLost();
		}
	}

	// -----------------------------------------------------------------------
	// Receive event handlers
	// -----------------------------------------------------------------------
	// Parse the packet and take action based on it
	protected abstract void handleIncomingPacket(Packet pkt);

	// Parse and play received audio samples
	protected final void receiveVoice(int pktNum, int avpLength, int length, int padLength, byte[] data, boolean encrypted) {
		// Audio outside PLAY is discarded before the listener hears about it or the sequence state
		// changes.
		if (state != DPSTATE_PLAY) {
			Debug.debug3(2, "DP[", sessionId, "]: Dropping audio packet in state ", StateNames.stateName(state));
			return;
		}
		listener.onAudioReceived();
		Debug.debug7(4, "DP[", sessionId, "]: RX ", 0,
				" DATA: " , pktNum, ": ", avpLength);

		if (!seqInitialized) {
			seqInitialized = true;
			rxSeq = pktNum;
		}
		// Sequences are 8-bit with a window of 64 on each side. For rxSeq 10, pktNum 250 is late
		// because (255 - 250) + 10 = 15 < 64; for rxSeq 250, pktNum 5 is ahead because (255 - 250)
		// + 5 = 10. Anything outside both windows counts as a large gap.
		if (rxSeq == pktNum) {
			// Got the expected sequence.
			playReceivedBlob(pktNum, length, padLength, data, encrypted);
			// After an in-order blob, a held packet that is now next is played straight away.
			if (queuedPacket != null && queuedPacket.seq == rxSeq) {
				playReceivedBlob(queuedPacket.seq, queuedPacket.length, queuedPacket.padLength, queuedPacket.data, queuedPacket.encrypted);
				queuedPacket = null;
			}
		} else if ((pktNum < rxSeq && (rxSeq - pktNum) < 64) ||
				(rxSeq < 64 && ((255 - pktNum) + rxSeq) < 64)) {
			// Droppable historical packet
			Debug.debug2(2, "DP[", sessionId, "]: Dropping late packet");
		} else if ((pktNum > rxSeq && (pktNum - rxSeq) < 64) ||
				(pktNum < 64 && ((255 - rxSeq) + pktNum) < 64)) {
			// There is a hole in the stream, so the best we can do is queue the
			// packet and hope the straggling frame shows up later.
			if (queuedPacket != null) {
				// Fill the hole and play the queued packet
				int n = 0;
				// Walks rxSeq up to pktNum, playing a filler for each missing number and the held
				// packet when rxSeq reaches its seq. With rxSeq 5, held 7 and new 9, the fillers
				// are 5, 6 and 8 (n = 3), then 9 is played.
				int seq = queuedPacket.seq;
				Debug.debug3(2, "DP[", sessionId, "]: Filling hole and playing queued packet, seq=", seq);
				while (rxSeq != pktNum) {
					// Not the straggler, fill the hole
					if (queuedPacket == null || rxSeq != seq) {
						insertMissingBlob(rxSeq);
						n++;
					} else {
						Debug.debug3(2, "DP[", sessionId, "]: Play queued packet, seq=", seq);
						playReceivedBlob(seq, queuedPacket.length, queuedPacket.padLength, queuedPacket.data, queuedPacket.encrypted);
						queuedPacket = null;
					}
				}
				listener.onDroppedBlobs(n);

				// Now play the straggler if it hasn't already been played
				playReceivedBlob(pktNum, length, padLength, data, encrypted);
				// If the held packet's seq lay beyond pktNum, it is played only if rxSeq has now
				// caught up with it.
				if (queuedPacket != null && rxSeq == seq) {
					playReceivedBlob(queuedPacket.seq, queuedPacket.length, queuedPacket.padLength, queuedPacket.data, queuedPacket.encrypted);
					queuedPacket = null;
				}
			} else {
				Debug.debug6(2, "DP[", sessionId, "]: Seq gap ", rxSeq, " != ", pktNum, ". Queueing for later");
				// First gap: the packet is held, and nothing is played until the missing one
				// arrives or a later packet forces fillers.
				queuedPacket = new QueuedPacket(pktNum, length, padLength, data, encrypted);
			}
		} else {
			Debug.debug2(2, "DP[", sessionId, "]: Large sequence gap. Fixing...");
			// 0xFF is reported as the drop count for any large jump, and playback resyncs to the
			// new packet, discarding a held one.
			listener.onDroppedBlobs(0xFF);
			rxSeq = pktNum;
			playReceivedBlob(pktNum, length, padLength, data, encrypted);
			if (queuedPacket != null) {
				Debug.debug3(2, "DP[", sessionId, "]: drop queued packet: ", queuedPacket.seq);
				queuedPacket = null;
			}
		}
	}

	// -----------------------------------------------------------------------
	// Socket handlers
	// -----------------------------------------------------------------------
	private final class SocketConnectedEvent extends EventQueue.Event {
		/**
		 * The socket that reported the connection, compared with the session's current socket when
		 * the event runs.
		 */
		private final UdpSocket socket;
		private VoiceSession s;

		SocketConnectedEvent(UdpSocket socket) {
			s = VoiceSession.this;
			this.socket = socket;
		}

		@Override
		public final void execute() {
			if (socket != s.socket) {
				Debug.debug2(8, "DP[", s.sessionId, "]: UDP Socket mismatch. Drop status event.");
				return;
			}

			if (s.running) {
				Network.IpAddress address = socket.getRemoteIpAddress();
				// The remote endpoint is read without a null check; it is set by start and cleared
				// by stopSession, and this branch runs only while running.
				Debug.event("DP_CONNECTED DP_ID=%d IP=%s PORT=%d LOCAL_PORT=%d",
						s.dpId,
						address != null ? s.network.getHostAddress(address) : "(unknown)",
						s.remoteEndpoint.port,
						socket.getLocalPort());
				// Status 0 tells the call session that the data path socket is connected.
				s.listener.onStatus(0);
			}
		}
	}

	private final class PacketEvent extends EventQueue.Event {
		private final UdpSocket socket;
		private final Packet packet;
		private VoiceSession s;

		PacketEvent(UdpSocket socket, Packet packet) {
			s = VoiceSession.this;
			this.socket = socket;
			this.packet = packet;
		}

		@Override
		public final void execute() {
			// The event may have been queued before the socket was replaced or closed
			if (socket != s.socket) {
				Debug.debug2(8, "DP[", s.sessionId, "]: UDP Socket mismatch. Drop packet event.");
				return;
			}

			// Packets that arrive after stopSession, or before start, are ignored.
			if (!s.running) {
				Debug.debug2(2, "DP[", s.sessionId, "]: not running in packet event");
				return;
			}

			// Malformed packets that over-read in the subclass parser are dropped here, so one bad
			// packet does not break the event queue.
			try {
				s.handleIncomingPacket(packet);
			} catch (IndexOutOfBoundsException e) {
				Debug.debug3(1, "DP[", s.sessionId, "]: error unpacking packet. drop it. exception=", e.getMessage());
				return;
			}
		}
	}

	private final class SocketErrorEvent extends EventQueue.Event {
		private final UdpSocket socket;
		private final int errorCode;
		private final String message;
		private VoiceSession s;

		SocketErrorEvent(UdpSocket socket, int errorCode, String message) {
			s = VoiceSession.this;
			this.socket = socket;
			this.errorCode = errorCode;
			this.message = message;
		}

		@Override
		public final void execute() {
			if (socket != s.socket) {
				Debug.debug2(8, "DP[", s.sessionId, "]: UDP Socket mismatch. Drop error event.");
				return;
			}
			Debug.debug4(1, "DP[", s.sessionId, "]: Socket error: ", errorCode + ": ", message);
			// A socket error triggers a reconnect only while running; after stop it is logged and
			// ignored.
			if (s.running) {
				s.onConnectionLost();
			}
		}
	}
	// -----------------------------------------------------------------------
	// Media handlers
	// -----------------------------------------------------------------------
	private final class VoiceBlobEvent extends EventQueue.Event {
		private final Voice.VoiceBlob blob;
		private VoiceSession s;

		VoiceBlobEvent(Voice.VoiceBlob blob) {
			s = VoiceSession.this;
			this.blob = blob;
		}

		@Override
		public final void execute() {
			// Blobs are queued only while the recorder runs; blobs that arrive after recording
			// ended are discarded.
			if (s.state != DPSTATE_RECORD && s.state != DPSTATE_RECORDANDSEND) {
				Debug.debug4(2, "DP[", s.sessionId, "]: Wrong state(", StateNames.stateName(s.state), ") in recordedVoiceBlob");
				return;
			}
			s.queueBlob(blob);
		}
	}

	private final class VoiceDataEvent extends EventQueue.Event {
		private final short[] data;
		private VoiceSession s;

		VoiceDataEvent(short[] data) {
			s = VoiceSession.this;
			this.data = data;
		}

		@Override
		public final void execute() {
			if (s.state != DPSTATE_RECORD && s.state != DPSTATE_RECORDANDSEND) {
				Debug.debug4(2, "DP[", s.sessionId, "]: Wrong state(", StateNames.stateName(s.state), ") in recordedVoiceData");
				return;
			}
			// Raw PCM is encoded into a blob first; a null result queues nothing.
			Voice.VoiceBlob blob = s.voice.encodePcmData(data);
			if (blob != null) {
				s.queueBlob(blob);
			}
		}
	}

	private final class BurstCompleteEvent extends EventQueue.Event {
		private VoiceSession s;

		private BurstCompleteEvent() {
			s = VoiceSession.this;
		}

		@Override
		public final void execute() {
			// The end of a blob burst is a transmit point only in a send state; in any other state
			// the blobs wait in the queue.
			if (s.state == DPSTATE_RECORDANDSEND || s.state == DPSTATE_SEND) {
				s.transmitBlobs();
			} else {
				Debug.debug2(8, "DP[", s.sessionId, "]: flow disabled");
			}
		}
	}

	private final class RecordCompleteEvent extends EventQueue.Event {
		private VoiceSession s;

		private RecordCompleteEvent() {
			s = VoiceSession.this;
		}

		@Override
		public final void execute() {
			Debug.debug3(8, "DP[", s.sessionId, "]: recordComplete in state ", StateNames.stateName(s.state));
			// RECORDANDSEND moves to SEND, which drains the queue and then goes to IDLE; RECORD
			// moves to WAITTOSEND, which holds blobs until startSending.
			if (s.state == DPSTATE_RECORDANDSEND) {
				s.setState(DPSTATE_SEND);
			} else if (s.state == DPSTATE_RECORD) {
				s.setState(DPSTATE_WAITTOSEND);
			} else {
				Debug.debug4(2, "DP[", s.sessionId, "]: Bad state(", StateNames.stateName(s.state), ") in recordComplete");
			}
		}
	}

	private final class VoiceErrorEvent extends EventQueue.Event {
		private final int errorCode;
		private final String message;
		private VoiceSession s;

		VoiceErrorEvent(int errorCode, String message) {
			s = VoiceSession.this;
			this.errorCode = errorCode;
			this.message = message;
		}

		@Override
		public final void execute() {
			// Code 0 is only logged; code 2 ends recording, raises status 4 and reports transmit
			// off; code 1 is a player underflow.
			if (errorCode == 0) {
				Debug.debug3(1, "DP[", s.sessionId, "]: Player stopped error: ", message);
			} else if (errorCode == 2) {
				Debug.debug5(1, "DP[", s.sessionId, "]: Recorder stopped error: ", StateNames.stateName(s.state), ": ", message);

				if (s.state == DPSTATE_RECORD || s.state == DPSTATE_RECORDANDSEND) {
					s.setState(DPSTATE_IDLE);
				}

				s.listener.onStatus(4);
				s.listener.onTransmitState(false);
			} else if (errorCode == 1) {
				Debug.debug2(2, "DP[", s.sessionId, "]: Player Underflow");

				// In a send state an underflow is used as a chance to transmit; in other states it
				// is reported as status 1.
				if (s.state == DPSTATE_RECORDANDSEND || s.state == DPSTATE_SEND) {
					s.transmitBlobs();
				} else {
					s.listener.onStatus(1);
				}
			}
		}
	}

	/**
	 * Indexed directly by signal id for log labels, which is why lookups are guarded by the 0 < id
	 * < 52 check.
	 */
	private String[] signalNames = {"Unknown", "Notify", "FloorDeny", "Hello", "FloorTaken", "NotifyAck", "TryingAck", "Ack",
			"FloorGrantAck", "FloorTakenName", "HelloAck", "HmacSignature", "FloorTakenPing", "FloorRequest",
			"FloorGrant", "FloorTakenAck", "FloorRelease", "FloorIdle", "FloorIdleAck", "FloorDenyAck", "FloorRevoke",
			"FloorRevokeAck", "Cancel", "CancelAck", "Bye", "ByeAck", "Ok", "Location", "Ringing", "RingingAck",
			"LocationV9", "NotifyV11", "FIXME", "FIXME", "FIXME", "FIXME", "FIXME", "EmergencyState",
			"EmergencyStateAck", "VoiceQualityTxReport", "VoiceQualityRxReport", "PayloadType", "LocationV13",
			"EmergencyStateV13", "FloorTakenV13", "EmergencyStateNack", "PlayTones", "TalkerName", "TalkerNameAck",
			"JitterBuffer", "NetworkType", "ExtNetLinkStatus"};
}
