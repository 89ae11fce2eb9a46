/*
 * Runs the media path of one push-to-talk channel over one UDP socket. Recorded voice blobs are
 * queued and then sent as sequence-numbered packets, padded and encrypted when voice privacy is
 * on. Received packets are checked for call id, scanned for signalling IEs, and played in sequence
 * order, with missing frames filled in. Outgoing signalling is either sent as a standalone IE
 * packet or, while voice is flowing, added as a small pooled IE to the next voice packet. Socket
 * and voice callbacks become events on the shared EventQueue, and each event checks the current
 * socket and path state before acting. Callers set a listener, call start, then drive the path
 * state through the start/stop methods; results come back through DataPathListener.
 */
package com.milalia.eptt.core.datapath;

import com.milalia.eptt.core.common.EmergencyState;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.common.VoiceQualityRxReport;
import com.milalia.eptt.core.common.VoiceQualityTxReport;
import com.milalia.eptt.core.eventqueue.EventQueue;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.Socket;
import com.milalia.eptt.core.platform.UdpSocket;
import com.milalia.eptt.core.platform.Voice;
import com.milalia.eptt.core.platform.VoicePrivacy;
import com.milalia.eptt.core.platform.VoiceRecorder;
import com.milalia.eptt.core.voiceprivacy.KeyInvalidException;

import java.util.Iterator;
import java.util.UUID;
import java.util.Vector;

/**
 * Each instance serves one channel: channelId is passed into every Voice and VoicePrivacy call,
 * and the fields at the end hold this call's counters, socket and path state, reset by start and
 * by hasStartupEvent.
 */
public final class DataPath {
	/**
	 * Registers a VoiceObserver for this channel at once, so voice callbacks can arrive before
	 * start; they are posted as events and checked against the path state when processed. The pool
	 * is filled with 16 SigPackets, which caps how many acks can wait to ride on voice packets at
	 * one time.
	 */
	public DataPath(int channelId_, EventQueue eventQueue_, Network network_, Voice voice_, VoicePrivacy voicePrivacy_) {
		this.channelId = channelId_;
		this.eventQueue = eventQueue_;
		this.network = network_;
		this.voice = voice_;
		this.voice.registerObserver(channelId_, this.new VoiceObserver());
		this.voicePrivacy = voicePrivacy_;

		this.socketListener = this.new SocketListenerAdapter();

		for(int i = 0; i < 16; ++i)
			this.sigPool.addElement(new SigPacket());
	}

	/**
	 * The listener is called with no null check from the stop, flush, send and packet paths, so it
	 * must be set before any of them run.
	 */
	public final void setListener(DataPathListener listener_) {
		this.listener = listener_;
	}

	/**
	 * Optional; every recording step also needs callUuid from start, so nothing is recorded before
	 * a call has started.
	 */
	public final void setRecorder(VoiceRecorder recorder_) {
		this.recorder = recorder_;
	}

	/**
	 * A second start while running changes nothing and returns true. Otherwise it resets both
	 * voice counters, the location counter and the first-packet flag, stores the call settings and
	 * tries to connect. It returns true even when the socket could not be created or connected,
	 * and leaves recovery to the reconnect paths.
	 */
	public final boolean start(int protocolVersion_, ConnectionDesc desc_, int callId_, boolean signed_, boolean includeVocoder_, int tos_, UUID uuid_) {
		if(this.started) {
			Debug.debug2(8, "DP[", this.channelId, "]: Already started");
			return true;
		}
		else {
			this.protocolVersion = protocolVersion_;
			this.txSeq = 0;
			this.rxSeq = 0;
			this.callId = callId_;
			this.signed = signed_;
			this.includeVocoder = includeVocoder_;
			this.locationSeq = 0;
			this.firstPacketSeen = false;
			this.desc = desc_;
			this.tos = tos_;
			this.started = true;
			this.callUuid = uuid_;

			this.connectSocket();

			return this.started;
		}
	}

	/**
	 * Reconnects only when matches reports a different IP version, port or address. A descriptor
	 * that differs only in keys or media type keeps the current socket and is not stored.
	 */
	public final void updateDescriptor(ConnectionDesc desc_) {
		if(!this.started) {
			Debug.debug2(8, "DP[", this.channelId, "]: not running in update desc");
			return;
		}

		if(!desc_.matches(this.desc)) {
			Debug.debug2(2, "DP[", this.channelId, "]: desc changed. re-connect socket");
			if(this.socket != null) {
				this.socket.close();
				this.network.freeUdpSocket(this.socket);
				this.socket = null;
			}
			this.desc = desc_;
			this.connectSocket();
		}
	}

	/**
	 * Stops the path. setState(IDLE) runs first, so queued voice is dropped and the recorder burst
	 * is closed while the socket still exists. Queued signalling IEs go back to the pool rather
	 * than being discarded, so all 16 are there for the next start. After this, isRunning is false
	 * and packet and connect events are ignored by their started checks.
	 */
	public final void hasStartupEvent() {
		Debug.debug2(8, "DP[", this.channelId, "]: Stop");
		this.setState(0);
		this.started = false;
		this.encrypted = false;
		this.desc = null;

		int dropped = 0;
		for(SigPacket p = this.dequeueSigPacket(); p != null; p = this.dequeueSigPacket())
			this.freeSigPacket(p);

		for(Voice.VoiceBlob b = this.dequeueVoiceBlob(); b != null; b = this.dequeueVoiceBlob())
			++dropped;

		// setState(IDLE) has already drained and reported the voice queue, so this count covers
		// only blobs queued after that; it is reported even when zero.
		this.listener.onPacketsDropped(dropped);

		if(this.heldPacket != null)
			this.heldPacket = null;

		if(this.socket != null) {
			this.socket.close();
			this.network.freeUdpSocket(this.socket);
			this.socket = null;
		}
		this.voice.cleanup(this.channelId);
	}

	/**
	 * Besides logging, it reconnects when running and either no socket exists or the path is IDLE,
	 * the same rule as onLowerLayerUp.
	 */
	public final void getDebugState() {
		Debug.debug7(8, "DP[", this.channelId, "]: online, running=", this.started, ", state=", ConnectionDesc.stateName(this.state), ", socket null?", this.socket == null ? "Yes" : "No");
		if(this.started && (this.socket == null || this.state == 0))
			this.connectSocket();
	}

	public final void onOffline() {
		Debug.debug2(8, "DP[", this.channelId, "]: offline");
	}

	/**
	 * While running, reconnects whenever there is no socket or the path is IDLE, so a live socket
	 * is replaced whenever no voice is flowing.
	 */
	public final void onLowerLayerUp() {
		Debug.debug7(8, "DP[", this.channelId, "]: lowerLayerUp, running=", this.started, ", state=", ConnectionDesc.stateName(this.state), ", socket null?", this.socket == null ? "Yes" : "No");
		if(this.started && (this.socket == null || this.state == 0))
			this.connectSocket();
	}

	public final void onLowerLayerDown() {
		Debug.debug2(8, "DP[", this.channelId, "]: lowerLayerDown");
	}

	public final boolean isRunning() {
		return this.started;
	}

	public final int getState() {
		return this.state;
	}

	/**
	 * Only sets the encrypted flag, which the next voice packet and location IE sent or received
	 * will use; hasStartupEvent clears it.
	 */
	public final void flushEvents(boolean encryptedVoice_) {
		this.encrypted = encryptedVoice_;
	}

	public final boolean isEncrypted() {
		return this.encrypted;
	}

	/**
	 * Valid only from IDLE. Any other state is logged and left unchanged. The VoicePrivacy
	 * sequence start is set before the state changes.
	 */
	public final synchronized void startRecording(int sequence_) {
		if(this.state == PathState.IDLE) {
			if(this.voicePrivacy != null)
				this.voicePrivacy.setGlobalSequenceStart(this.channelId, sequence_);
			this.setState(PathState.RECORD);
		}
		else
			Debug.debug4(2, "DP[", this.channelId, "]: Bad state(", ConnectionDesc.stateName(this.state), ") in startRecording");
	}

	/**
	 * Returns to IDLE from any recording or sending state, which drops the voice still queued (see
	 * setState). PLAY and IDLE are left unchanged.
	 */
	public final synchronized void stopRecording() {
		if(this.state == PathState.RECORD || this.state == PathState.WAITTOSEND || this.state == PathState.RECORDANDSEND || this.state == PathState.SEND)
			this.setState(PathState.IDLE);
	}

	public final synchronized void startPlaying(int sequence_) {
		if(this.state == PathState.IDLE) {
			if(this.voicePrivacy != null)
				this.voicePrivacy.setGlobalSequenceStart(this.channelId, sequence_);
			this.setState(PathState.PLAY);
		}
		else
			Debug.debug4(2, "DP[", this.channelId, "]: Bad state(", ConnectionDesc.stateName(this.state), ") in startPlaying");
	}

	/**
	 * A packet held for a later sequence is not thrown away: one filler blob is played for the
	 * current rxSeq and then the held packet is handled, before going IDLE. Example: rxSeq 7 with
	 * held seq 8 plays a filler for 7, then packet 8.
	 */
	public final synchronized void stopPlaying() {
		if(this.state == PathState.PLAY) {
			if(this.heldPacket != null) {
				Packet p = this.heldPacket;
				this.heldPacket = null;
				this.fillHole(this.rxSeq);
				this.handleVoicePacket(p);
			}
			this.setState(PathState.IDLE);
		}
		else
			Debug.debug4(2, "DP[", this.channelId, "]: Bad state(", ConnectionDesc.stateName(this.state), ") in stopPlaying");
	}

	/**
	 * RECORD moves to RECORDANDSEND and WAITTOSEND moves to SEND. The sequence start is set first
	 * because setState sends and encrypts the queued voice at once. Entering SEND this way sends
	 * every queued blob and drops back to IDLE within this same call.
	 */
	public final synchronized void startSending(int sequence_) {
		if(this.state == PathState.RECORD) {
			if(this.voicePrivacy != null)
				this.voicePrivacy.setGlobalSequenceStart(this.channelId, sequence_);
			this.setState(PathState.RECORDANDSEND);
		}
		else if(this.state == PathState.WAITTOSEND) {
			if(this.voicePrivacy != null)
				this.voicePrivacy.setGlobalSequenceStart(this.channelId, sequence_);
			this.setState(PathState.SEND);
		}
		else
			Debug.debug4(2, "DP[", this.channelId, "]: Bad state(", ConnectionDesc.stateName(this.state), ") in startSending");
	}

	/**
	 * RECORDANDSEND is not stopped here; recording has to end through stopRecording or a
	 * recordComplete event first.
	 */
	public final synchronized void stopSending() {
		if(this.state == PathState.WAITTOSEND || this.state == PathState.SEND)
			this.setState(PathState.IDLE);
	}

	/**
	 * Resets only the voice counters; locationSeq and the first-packet flag keep their values.
	 */
	public final void resetSequence() {
		this.txSeq = 0;
		this.rxSeq = 0;
	}

	/**
	 * While sending, the queue is sent instead of dropped. In any other state each queued blob is
	 * discarded and the count is reported, zero included. setState calls this on every move to
	 * IDLE.
	 */
	public final void flushVoice() {
		if(this.state != PathState.RECORDANDSEND && this.state != PathState.SEND) {
			Voice.VoiceBlob b = this.dequeueVoiceBlob();

			int dropped;
			for(dropped = 0; b != null; ++dropped) {
				Debug.debug4(8, "DP[", this.channelId, "]: Drop ", Integer.toString(b.length), " byte blob");
				b = this.dequeueVoiceBlob();
			}
			this.listener.onPacketsDropped(dropped);
		}
		else
			this.sendQueuedVoice();
	}

	/**
	 * While voice is flowing and no TryingAck is already queued, the ack rides on the next voice
	 * packet as a 3-byte IE: length 2, type, transaction id. When the pool is empty or the path is
	 * not sending, a standalone packet goes out at once. The pooled form keeps only the low 8 bits
	 * of transId_.
	 */
	public final void sendSodTryingAck(int transId_) {
		Debug.debug2(8, "DP[", this.channelId, "]: Send SoD TryingAck");
		if((this.state == PathState.RECORDANDSEND || this.state == PathState.SEND) && !this.hasPendingSig(6)) {
			SigPacket p = this.allocateSigPacket();
			if(p != null) {
				p.data[0] = 2;
				p.data[1] = 6;
				p.data[2] = (byte)transId_;
				p.length = 3;
				this.queueSigPacket(p);
				return;
			}
		}

		// Standalone packets start with callId, then two zero bytes for sequence and voice length,
		// then IEs. Each IE's length byte counts the type byte plus its payload; here 2 covers the
		// type and the transaction id.
		Packet pk = new Packet();
		pk.pack8(this.callId);
		pk.pack8(0);
		pk.pack8(0);
		pk.pack8(2);
		pk.pack8(6);
		pk.pack8(transId_);
		if(this.signed) this.signPacket(pk);
		this.sendSig(pk);
	}

	/**
	 * Same piggyback rule as sendSodTryingAck. Only the standalone form can also carry the vocoder
	 * IE, because the queued 3-byte form has no room for it.
	 */
	public final void sendSodAck(int transId_) {
		Debug.debug2(8, "DP[", this.channelId, "]: Send SoD Ack");
		if((this.state == PathState.RECORDANDSEND || this.state == PathState.SEND) && !this.hasPendingSig(7)) {
			SigPacket p = this.allocateSigPacket();
			if(p != null) {
				p.data[0] = 2;
				p.data[1] = 7;
				p.data[2] = (byte)transId_;
				p.length = 3;
				this.queueSigPacket(p);
				return;
			}
		}

		Packet pk = new Packet();
		pk.pack8(this.callId);
		pk.pack8(0);
		pk.pack8(0);
		pk.pack8(2);
		pk.pack8(7);
		pk.pack8(transId_);

		// Vocoder IE (type 41, named PayloadType in sigNames): 128 plus the low 5 bits of the
		// format, so format 5 gives 133, and format 37 also gives 133.
		if(this.includeVocoder) {
			pk.pack8(2);
			pk.pack8(41);
			pk.pack8(128 + (this.voice.getVocoderFormat() & 31));
		}

		if(this.signed) this.signPacket(pk);
		this.sendSig(pk);
	}

	/**
	 * Piggybacks only when info_ is null, since a location IE (21 or 36 bytes) would not fit the
	 * 8-byte SigPacket. If writeLocationIe fails to encrypt, nothing is sent.
	 */
	public final void sendSodFloorGrantAck(int transId_, LocationInfo info_, VoiceQualityTxReport txReport_) {
		Debug.debug2(8, "DP[", this.channelId, "]: Send SoD FloorGrantAck");
		if(info_ == null && (this.state == PathState.RECORDANDSEND || this.state == PathState.SEND) && !this.hasPendingSig(8)) {
			SigPacket p = this.allocateSigPacket();
			if(p != null) {
				p.data[0] = 2;
				p.data[1] = 8;
				p.data[2] = (byte)transId_;
				p.length = 3;
				this.queueSigPacket(p);
				return;
			}
		}

		Packet pk = new Packet();
		pk.pack8(this.callId);
		pk.pack8(0);
		pk.pack8(0);
		pk.pack8(2);
		pk.pack8(8);
		pk.pack8(transId_);
		if(!this.writeLocationIe(pk, info_)) return;
		this.writeTxReport(pk, txReport_);
		if(this.signed) this.signPacket(pk);
		this.sendSig(pk);
	}

	/**
	 * Same rule as the other acks: it is queued as a 3-byte IE while sending, otherwise sent
	 * alone.
	 */
	public final void sendSodNotifyAck(int transId_) {
		Debug.debug2(8, "DP[", this.channelId, "]: Send SoD NotifyAck");
		if((this.state == PathState.RECORDANDSEND || this.state == PathState.SEND) && !this.hasPendingSig(5)) {
			SigPacket p = this.allocateSigPacket();
			if(p != null) {
				p.data[0] = 2;
				p.data[1] = 5;
				p.data[2] = (byte)transId_;
				p.length = 3;
				this.queueSigPacket(p);
				return;
			}
		}

		Packet pk = new Packet();
		pk.pack8(this.callId);
		pk.pack8(0);
		pk.pack8(0);
		pk.pack8(2);
		pk.pack8(5);
		pk.pack8(transId_);
		if(this.signed) this.signPacket(pk);
		this.sendSig(pk);
	}

	/**
	 * Ringing and the messages after it are always sent as standalone packets, whatever the path
	 * state.
	 */
	public final void sendSodRinging(int transId_) {
		Packet pk = new Packet();
		pk.pack8(this.callId);
		pk.pack8(0);
		pk.pack8(0);
		pk.pack8(2);
		pk.pack8(28);
		pk.pack8(transId_);
		if(this.signed) this.signPacket(pk);
		this.sendSig(pk);
	}

	public final void sendSodRingingAck(int transId_) {
		Packet pk = new Packet();
		pk.pack8(this.callId);
		pk.pack8(0);
		pk.pack8(0);
		pk.pack8(2);
		pk.pack8(29);
		pk.pack8(transId_);
		if(this.signed) this.signPacket(pk);
		this.sendSig(pk);
	}

	/**
	 * Sends the OK once and returns it so the caller can pass it to resendPacket later. Signing
	 * comes before use(), so the returned packet already carries its signature.
	 */
	public final Packet buildSodOk(int transId_) {
		Packet pk = new Packet();
		pk.pack8(this.callId);
		pk.pack8(0);
		pk.pack8(0);
		pk.pack8(2);
		pk.pack8(26);
		pk.pack8(transId_);
		if(this.includeVocoder) {
			pk.pack8(2);
			pk.pack8(41);
			pk.pack8(128 + (this.voice.getVocoderFormat() & 31));
		}

		if(this.signed) this.signPacket(pk);
		pk.use();
		this.sendSig(pk);
		return pk;
	}

	/**
	 * IE length 3 covers the type, the transaction id and the reason byte.
	 */
	public final Packet buildSodCancel(int transId_, int reason_) {
		Packet pk = new Packet();
		pk.pack8(this.callId);
		pk.pack8(0);
		pk.pack8(0);
		pk.pack8(3);
		pk.pack8(22);
		pk.pack8(transId_);
		pk.pack8(reason_);
		if(this.signed) this.signPacket(pk);
		pk.use();
		this.sendSig(pk);
		return pk;
	}

	public final void sendSodCancelAck(int transId_) {
		Packet pk = new Packet();
		pk.pack8(this.callId);
		pk.pack8(0);
		pk.pack8(0);
		pk.pack8(2);
		pk.pack8(23);
		pk.pack8(transId_);
		if(this.signed) this.signPacket(pk);
		this.sendSig(pk);
	}

	public final Packet buildSodBye(int transId_, int reason_) {
		Packet pk = new Packet();
		pk.pack8(this.callId);
		pk.pack8(0);
		pk.pack8(0);
		pk.pack8(3);
		pk.pack8(24);
		pk.pack8(transId_);
		pk.pack8(reason_);
		if(this.signed) this.signPacket(pk);
		pk.use();
		this.sendSig(pk);
		return pk;
	}

	public final void sendSodByeAck(int transId_) {
		Packet pk = new Packet();
		pk.pack8(this.callId);
		pk.pack8(0);
		pk.pack8(0);
		pk.pack8(2);
		pk.pack8(25);
		pk.pack8(transId_);
		if(this.signed) this.signPacket(pk);
		this.sendSig(pk);
	}

	/**
	 * Can add a TalkerName IE and a police-data IE. The name is cut to 72 encoded bytes, so an
	 * 80-byte name gives IE length 74 (type, transaction id, 72 bytes). The police IE length is 3
	 * plus 2 per 16-bit value, so three values give 9.
	 */
	public final void sendSodFloorRequest(int transId_, String talkerName_, int[] policeData_) {
		Packet pk = new Packet();
		pk.pack8(this.callId);
		pk.pack8(0);
		pk.pack8(0);
		pk.pack8(2);
		pk.pack8(13);
		pk.pack8(transId_);
		if(talkerName_ != null) {
			int i = Helpers.stringToByteArray(talkerName_).length;
			if(i > 72) {
				Debug.debug3(2, "DP[", this.channelId, "]: talker name too long ", i);
				i = 72;
			}
			pk.pack8(i + 2);
			pk.pack8(47);
			pk.pack8(transId_);
			pk.packFixedString(talkerName_, i);
		}
		if(policeData_ != null) {
			int i = policeData_.length;
			pk.pack8(3 + (i << 1));
			pk.pack8(46);
			pk.pack8(transId_);
			pk.pack8(i);
			int[] values = policeData_;
			int count = policeData_.length;

			for(int n = 0; n < count; ++n) {
				int elem = values[n];
				pk.pack16(elem);
			}
		}
		if(this.signed) this.signPacket(pk);
		this.sendSig(pk);
	}

	/**
	 * Sends the TalkerName IE alone, with the same 72-byte cap on the length from
	 * Helpers.stringToByteArray; packFixedString writes exactly that many bytes.
	 */
	public final void sendSodTalkerName(int transId_, String talkerName_) {
		Packet pk = new Packet();
		int i = Helpers.stringToByteArray(talkerName_).length;
		if(i > 72) {
			Debug.debug3(2, "DP[", this.channelId, "]: talker name too long ", i);
			i = 72;
		}
		pk.pack8(this.callId);
		pk.pack8(0);
		pk.pack8(0);
		pk.pack8(i + 2);
		pk.pack8(47);
		pk.pack8(transId_);
		pk.packFixedString(talkerName_, i);
		if(this.signed) this.signPacket(pk);
		this.sendSig(pk);
	}

	/**
	 * Carries a TxReport IE only when the vocoder IE is enabled and a report is given.
	 */
	public final void sendSodFloorRelease(int transId_, VoiceQualityTxReport txReport_) {
		Packet pk = new Packet();
		pk.pack8(this.callId);
		pk.pack8(0);
		pk.pack8(0);
		pk.pack8(2);
		pk.pack8(16);
		pk.pack8(transId_);
		this.writeTxReport(pk, txReport_);
		if(this.signed) this.signPacket(pk);
		this.sendSig(pk);
	}

	public final void sendSodFloorTakenAck(int transId_) {
		Packet pk = new Packet();
		pk.pack8(this.callId);
		pk.pack8(0);
		pk.pack8(0);
		pk.pack8(2);
		pk.pack8(15);
		pk.pack8(transId_);
		if(this.signed) this.signPacket(pk);
		this.sendSig(pk);
	}

	/**
	 * IEs go in this order: location, RxReport, vocoder, then the signature. A location encryption
	 * failure drops the whole packet after onError(2).
	 */
	public final void sendSodFloorTakenPing(int transId_, LocationInfo info_, VoiceQualityRxReport rxReport_) {
		Packet pk = new Packet();
		pk.pack8(this.callId);
		pk.pack8(0);
		pk.pack8(0);
		pk.pack8(2);
		pk.pack8(12);
		pk.pack8(transId_);
		if(!this.writeLocationIe(pk, info_)) return;
		this.writeRxReport(pk, rxReport_);
		if(this.includeVocoder) {
			pk.pack8(2);
			pk.pack8(41);
			pk.pack8(128 + (this.voice.getVocoderFormat() & 31));
		}
		if(this.signed) this.signPacket(pk);
		this.sendSig(pk);
	}

	/**
	 * Same layout and failure rule as sendSodFloorTakenPing.
	 */
	public final void sendSodFloorIdleAck(int transId_, LocationInfo info_, VoiceQualityRxReport rxReport_) {
		Packet pk = new Packet();
		pk.pack8(this.callId);
		pk.pack8(0);
		pk.pack8(0);
		pk.pack8(2);
		pk.pack8(18);
		pk.pack8(transId_);
		if(!this.writeLocationIe(pk, info_)) return;
		this.writeRxReport(pk, rxReport_);
		if(this.includeVocoder) {
			pk.pack8(2);
			pk.pack8(41);
			pk.pack8(128 + (this.voice.getVocoderFormat() & 31));
		}
		if(this.signed) this.signPacket(pk);
		this.sendSig(pk);
	}

	public final void sendSodFloorRevokeAck(int transId_) {
		Packet pk = new Packet();
		pk.pack8(this.callId);
		pk.pack8(0);
		pk.pack8(0);
		pk.pack8(2);
		pk.pack8(21);
		pk.pack8(transId_);
		if(this.signed) this.signPacket(pk);
		this.sendSig(pk);
	}

	public final void sendSodFloorDenyAck(int transId_) {
		Packet pk = new Packet();
		pk.pack8(this.callId);
		pk.pack8(0);
		pk.pack8(0);
		pk.pack8(2);
		pk.pack8(19);
		pk.pack8(transId_);
		if(this.signed) this.signPacket(pk);
		this.sendSig(pk);
	}

	/**
	 * The state travels as its enum ordinal, which is how the receiving code in case 37 compares
	 * it against EMERGENCY.ordinal().
	 */
	public final void sendSodEmergencyState(int transId_, EmergencyState emergencyState_) {
		Packet pk = new Packet();
		pk.pack8(this.callId);
		pk.pack8(0);
		pk.pack8(0);
		pk.pack8(3);
		pk.pack8(37);
		pk.pack8(transId_);
		pk.pack8(emergencyState_.ordinal());
		if(this.signed) this.signPacket(pk);
		this.sendSig(pk);
	}

	public final void sendSodEmergencyStateAck(int transId_) {
		Packet pk = new Packet();
		pk.pack8(this.callId);
		pk.pack8(0);
		pk.pack8(0);
		pk.pack8(2);
		pk.pack8(38);
		pk.pack8(transId_);
		if(this.signed) this.signPacket(pk);
		this.sendSig(pk);
	}

	/**
	 * Re-signs only a packet that was signed before; signPacket cuts the old 30-byte signature
	 * first, so the new one replaces it rather than adding a second.
	 */
	public final void resendPacket(Packet pk) {
		if(pk == null) {
			Debug.debug2(2, "DP[", this.channelId, "]: packet was null in resendPacket");
		} else {
			if(pk.signed) {
				Debug.debug2(8, "DP[", this.channelId, "]: Re-signing packet");
				this.signPacket(pk);
			}

			pk.use();
			this.sendSig(pk);
		}
	}

	/**
	 * Side effects depend on the new state. Entering RECORDANDSEND or SEND sends everything queued
	 * at once. Entering IDLE drops what is queued and, when coming from a sending or playing
	 * state, ends the recorder's voice burst for this call. Other states only log the change.
	 */
	private void setState(int pathState) {
		int oldState = this.state;
		this.state = pathState;
		Debug.debug5(4, "DP[", this.channelId, "]: StateChange: ", ConnectionDesc.stateName(oldState), "->", ConnectionDesc.stateName(pathState));
		if(pathState != PathState.RECORDANDSEND && pathState != PathState.SEND) {
			if(pathState == PathState.IDLE) {
				this.flushVoice();
				if((oldState == PathState.RECORDANDSEND || oldState == PathState.SEND || oldState == PathState.PLAY) && this.recorder != null && this.callUuid != null)
					this.recorder.stopVoiceBurst(this.callUuid);
			}
		} else
			this.sendQueuedVoice();
	}

	/**
	 * Plays the blob from voice.createMissingBlob in place of sequence seq_ and advances rxSeq by
	 * one, wrapping 255 to 0. When recording on an encrypted call, the clone is encrypted first,
	 * so the recording holds the same cipher form as received blobs.
	 */
	private void fillHole(int seq_) {
		if(this.state != PathState.PLAY) {
			Debug.debug3(2, "DP[", this.channelId, "]: Incorrect state in fillHole: ", ConnectionDesc.stateName(this.state));
		} else {
			Voice.VoiceBlob blob = this.voice.createMissingBlob(this.channelId, seq_);
			this.voice.playVoiceBlob(this.channelId, blob);

			if(this.recorder != null && this.callUuid != null) {
				Voice.VoiceBlob clone = blob.clone();
				if(this.encrypted && this.voicePrivacy != null)
					this.voicePrivacy.encryptVoiceBlob(this.channelId, seq_, clone);
				this.recorder.recordVoiceBlob(this.callUuid, seq_, clone);
			}
			this.rxSeq = (this.rxSeq + 1) % 256;
		}
	}

	/**
	 * Reads the 4-byte header again from the start (16-bit call id, sequence, voice length), so it
	 * works on packets whose cursor has already moved. rxSeq advances on success, on malformed
	 * frames and on pad failures, but not on KeyInvalidException or when the voice length is zero.
	 */
	private void handleVoicePacket(Packet packet_) {
		this.listener.onPacketReceived();
		packet_.reset();
		packet_.unpack16();
		int rxSeq = packet_.unpack8();
		int voiceLength = packet_.unpack8();
		// The frame must hold the 4 header bytes plus the declared voice bytes; voice length 40
		// needs a len of at least 44.
		if(packet_.len < voiceLength + 4) {
			Debug.debug5(2, "DP[", this.channelId, "]: dropping invalid frame: ", Integer.toString(packet_.pktNum), ":", Integer.toString(packet_.len));
			this.rxSeq = (this.rxSeq + 1) % 256;
		} else {
			Voice.VoiceBlob blob = null;
			if(voiceLength > 0) {
				blob = new Voice.VoiceBlob(voiceLength);
				int padIndex;
				// Encrypted layout: the first voice byte is the pad count and the rest is
				// ciphertext. With voice length 33 and pad byte 4, 32 bytes are read and the audio
				// length is 28.
				if(this.encrypted) {
					Voice.VoiceBlob clone;
					try {
						blob.padLength = packet_.unpack8();
						--voiceLength;
						if(blob.padLength > voiceLength)
							throw new IndexOutOfBoundsException("pad length " + blob.padLength);
						blob.unpack(packet_, voiceLength);
						blob.length = voiceLength - blob.padLength;
					} catch(IndexOutOfBoundsException e) {
						Debug.debug2(1, "DP[", this.channelId, "]: voice data packing invalid");
						Debug.exception(e);
						this.rxSeq = (this.rxSeq + 1) % 256;
						return;
					}

					// The clone is taken before decryption, so the recorder gets the encrypted
					// bytes; only its frame count is copied over later.
					clone = null;
					if(this.recorder != null && this.callUuid != null)
						clone = blob.clone();

					Debug.debug6(64, "DP[", this.channelId, "]: Decrypt voice blob: ", Integer.toString(blob.length), " bytes, ", Integer.toString(blob.padLength), " pad");

					try {
						this.voicePrivacy.decryptVoiceBlob(this.channelId, rxSeq, blob);
					} catch(KeyInvalidException e) {
						Debug.exception(e);
						this.listener.onError(2);
						return;
					}

					// After decryption every pad byte must be zero. A nonzero byte rejects the
					// frame and still uses up its sequence number.
					for(padIndex = 0; padIndex < blob.padLength; ++padIndex)
						if(blob.data[blob.length + padIndex] != 0) {
							Debug.debug5(2, "DP[", this.channelId, "]: pad failure @ ", Integer.toString(padIndex), "=", Integer.toString(blob.data[blob.length + padIndex]));
							this.rxSeq = (this.rxSeq + 1) % 256;
							return;
						}

					blob.frameCount = this.voice.getFrameCount(blob, true);
					if(this.recorder != null && this.callUuid != null && clone != null) {
						clone.frameCount = blob.frameCount;
						this.recorder.recordVoiceBlob(this.callUuid, rxSeq, clone);
					}

				} else {
					try {
						blob.unpack(packet_, voiceLength);
						blob.frameCount = this.voice.getFrameCount(blob, true);
					} catch(IndexOutOfBoundsException e) {
						Debug.debug2(1, "DP[", this.channelId, "]: voice data packing invalid");
						Debug.exception(e);
						this.rxSeq = (this.rxSeq + 1) % 256;
						return;
					}

					if(this.recorder != null && this.callUuid != null)
						this.recorder.recordVoiceBlob(this.callUuid, rxSeq, blob);
				}
			}

			if(blob != null) {
				this.voice.playVoiceBlob(this.channelId, blob);
				this.rxSeq = (this.rxSeq + 1) % 256;
			}
		}
	}

	/**
	 * Empties the voice queue, one packet per blob: callId, txSeq, length, payload, then at most
	 * one queued signalling IE, the vocoder IE and a signature. txSeq advances per packet and
	 * wraps at 256. Once the queue is empty in SEND, sending is over: the state returns to IDLE
	 * and the listener is told flow is off.
	 */
	private void sendQueuedVoice() {
		for(Voice.VoiceBlob blob = this.dequeueVoiceBlob(); blob != null; blob = this.dequeueVoiceBlob()) {
			int vocoderFormat = this.voice.getVocoderFormat(blob);
			Packet pk = new Packet();
			pk.pack8(this.callId);
			pk.pack8(this.txSeq);
			if(this.encrypted) {
				// Pads with zeros to a multiple of 16 bytes: 20 bytes get 12 pad bytes for 32 in
				// all, and 32 bytes get none. The zeros go past blob.length in the blob's own
				// buffer, before encryption.
				blob.padLength = 16 - blob.length % 16;
				if(blob.padLength == 16)
					blob.padLength = 0;

				for(int i = 0; i < blob.padLength; ++i)
					blob.data[blob.length + i] = 0;

				try {
					this.voicePrivacy.encryptVoiceBlob(this.channelId, this.txSeq, blob);
				} catch(KeyInvalidException e) {
					Debug.exception(e);
					this.listener.onError(2);
					// On a key failure the loop stops. The failed blob is already dequeued, later
					// blobs stay queued, and the SEND-to-IDLE step below does not run.
					return;
				}

				if(this.recorder != null && this.callUuid != null)
					this.recorder.recordVoiceBlob(this.callUuid, this.txSeq, blob);

				// The length byte also counts the pad-count byte, matching the receive side: 32
				// encrypted bytes give 33.
				pk.pack8(blob.length + blob.padLength + 1);
				pk.pack8(blob.padLength);
				pk.packData(blob.data, 0, blob.length + blob.padLength);
			} else {
				if(this.recorder != null && this.callUuid != null)
					this.recorder.recordVoiceBlob(this.callUuid, this.txSeq, blob);

				pk.pack8(blob.length);
				pk.packData(blob.data, 0, blob.length);
			}

			// From protocol 13 on, every voice packet is signed; below that, a packet is signed
			// only when it carries an IE. Signing also needs the signed flag from start.
			boolean mustSign = this.protocolVersion >= 13;
			// Piggyback one queued signalling IE on the voice packet
			SigPacket sp = this.dequeueSigPacket();
			if(sp != null) {
				pk.packData(sp.data, 0, sp.length);
				this.freeSigPacket(sp);
				mustSign = true;
			}

			if(this.includeVocoder) {
				pk.pack8(2);
				pk.pack8(41);
				pk.pack8(128 + (vocoderFormat & 31));
				mustSign = true;
			}

			if(this.signed && mustSign)
				this.signPacket(pk);
			Debug.debug7(4, "DP[", this.channelId, "]: TX ", Integer.toString(pk.pktNum), " DATA: ", Integer.toString(this.txSeq), ": ", Integer.toString(pk.len));
			this.txSeq = (this.txSeq + 1) % 256;
			// A failed send or a missing socket starts a reconnect. The sequence number is used up
			// either way, and onPacketSent is still called.
			if(this.socket == null || !this.socket.sendPacket(pk)) {
				this.connectSocket();
			}

			this.listener.onPacketSent();
		}

		if(this.state == PathState.SEND) {
			Debug.debug2(8, "DP[", this.channelId, "]: done sending data");
			this.setState(PathState.IDLE);
			this.listener.onFlowEnabled(false);
		}
	}

	/**
	 * Takes the first pooled packet under the pool's lock. Returns null once all 16 are out, and
	 * callers then send a standalone packet instead.
	 */
	private SigPacket allocateSigPacket() {
		Vector v = this.sigPool;
		synchronized(v) {
			if(!this.sigPool.isEmpty()) {
				SigPacket s = this.sigPool.firstElement();
				this.sigPool.removeElement(s);
				return s;
			} else {
				Debug.debug2(2, "DP[", this.channelId, "]: Fail allocateSigPacket: SigPacket pool drained");
				return null;
			}
		}
	}

	/**
	 * Throws if the packet is already in the pool, so one IE cannot be returned twice; contains
	 * scans at most 16 entries.
	 */
	private void freeSigPacket(SigPacket pkt) {
		Vector v = this.sigPool;
		synchronized(v) {
			if(this.sigPool.contains(pkt))
				throw new RuntimeException("Double Free SigPacket");
			else
				this.sigPool.addElement(pkt);
		}
	}

	/**
	 * FIFO; sendQueuedVoice takes one entry per voice packet, and hasStartupEvent returns the rest
	 * to the pool.
	 */
	private void queueSigPacket(SigPacket pkt_) {
		Vector v = this.sigQueue;
		synchronized(v) {
			this.sigQueue.addElement(pkt_);
		}
	}

	private SigPacket dequeueSigPacket() {
		Vector v = this.sigQueue;
		synchronized(v) {
			if(this.sigQueue.isEmpty()) return null;
			SigPacket s = this.sigQueue.firstElement();
			this.sigQueue.removeElement(s);
			return s;
		}
	}

	/**
	 * Oldest first, so voice goes out in recording order.
	 */
	private Voice.VoiceBlob dequeueVoiceBlob() {
		Vector v = this.voiceQueue;
		synchronized(v) {
			if(this.voiceQueue.isEmpty()) return null;
			Voice.VoiceBlob b = this.voiceQueue.firstElement();
			this.voiceQueue.removeElement(b);
			return b;
		}
	}

	/**
	 * A signature IE is 30 bytes: the 1+1+4+24 bytes verifySignature reads for type 11 (length,
	 * type, 4-byte field, 24-byte HMAC). That is the amount cut from a packet that is already
	 * signed.
	 */
	private void signPacket(Packet pkt_) {
		// Drop the previous signature before re-signing
		if(pkt_.signed) pkt_.len -= 30;
		this.voicePrivacy.signSodPacketHmac(this.channelId, pkt_);
		pkt_.signed = true;
	}

	/**
	 * Walks the IEs from the current cursor. A non-signature IE is skipped by its length minus the
	 * type byte already read. Each type-11 IE is checked using the offset of its length byte, and
	 * the last result wins. The cursor is restored so handleSigPackets parses the same IEs
	 * afterwards. A packet without a type-11 IE gives false.
	 */
	private boolean verifySignature(Packet pk_) {
		boolean verified = false;
		int i = pk_.loc;

		try {
			while(pk_.room()) {
				int ieLen = pk_.unpack8();
				int ieType = pk_.unpack8();
				int ieStart = pk_.loc - 2;
				if(ieType == 11) {
					int sigField = pk_.unpack32();
					byte[] hmac = pk_.unpackData(24);
					verified = this.voicePrivacy.verifySodHmacSignature(this.channelId, pk_, ieStart, sigField, hmac);
				} else {
					pk_.loc = pk_.loc + (ieLen - 1);
				}
			}
		} catch(IndexOutOfBoundsException e) {
			Debug.exception(e);
		}

		pk_.loc = i;
		return verified;
	}

	/**
	 * Looks for a queued IE whose type byte (data[1]) equals msgType_, so at most one IE of each
	 * ack type waits at a time.
	 */
	private boolean hasPendingSig(int msgType_) {
		Iterator iter = this.sigQueue.iterator();

		SigPacket sig;
		do {
			if(!iter.hasNext()) {
				return false;
			}

			sig = (SigPacket)iter.next();
		} while(sig.data[1] != msgType_);

		return true;
	}

	/**
	 * Reads the type at offset 4, the first IE type in a standalone packet (callId, two zero
	 * bytes, IE length, type), and logs the next byte as seq. Types outside 1..49 log as Unknown.
	 */
	private void logSigPacket(Packet pkt_) {
		String name = "Unknown";
		if(pkt_.data[4] > 0 && pkt_.data[4] < 50)
			name = this.sigNames[pkt_.data[4]];

		Debug.debug9(4, "DP[", this.channelId, "]: TX SIG ", name, "(", pkt_.data[4], ") len=", pkt_.len, ", seq=", pkt_.data[5]);
	}

	/**
	 * Always replaces the socket: the old one is closed and freed first, even if it works. The new
	 * one gets the shared listener, and a TOS value only when it is between 1 and 255. On a failed
	 * connect the new socket is freed and socket becomes null, so later sends, lower-layer-up and
	 * socket errors try again.
	 */
	private void connectSocket() {
		if(this.socket != null) {
			Debug.debug2(1, "DP[", this.channelId, "]: Old socket still around. Cleaning up");
			this.socket.close();
			this.network.freeUdpSocket(this.socket);
		}
		if(this.desc != null && this.desc.address != null) {
			this.socket = this.network.createUdpSocket();
			if(this.socket == null) return;

			this.socket.registerListener(this.socketListener);
			if(this.tos > 0 && this.tos < 256)
				this.socket.setTos(this.tos);

			Debug.debug7(8, "DP[", this.channelId, "]: Connect data socket to addr=", Helpers.toHexString(this.desc.address), ", port=", Integer.toString(this.desc.port), ", callid=", Integer.toString(this.callId));
			if(!this.socket.connect(this.desc.ipVersion, this.desc.address, this.desc.port, 5)) {
				this.socket.close();
				this.network.freeUdpSocket(this.socket);
				this.socket = null;
			}
		} else
			Debug.debug2(1, "DP[", this.channelId, "]: desc==null in trySocketConnect");
	}

	/**
	 * Sends once. On failure it reconnects but does not resend this packet.
	 */
	private void sendSig(Packet pkt_) {
		this.logSigPacket(pkt_);
		if(this.socket == null || !this.socket.sendPacket(pkt_))
			this.connectSocket();
	}

	/**
	 * Returns true and writes nothing when info_ is null. The 17 data bytes give IE length 20 in
	 * the clear. When encrypted, 15 zero bytes pad them to 32 and they are encrypted in place from
	 * the valid byte, for length 35. locationSeq is the IE's second byte and grows with each IE
	 * written.
	 */
	private boolean writeLocationIe(Packet pk_, LocationInfo info_) {
		if(info_ != null) {
			if(this.encrypted)
				pk_.pack8(35);
			else
				pk_.pack8(20);
			pk_.pack8(30);
			pk_.pack8(this.locationSeq);
			pk_.pack8(0);
			int i = pk_.len;
			pk_.pack8(info_.valid);
			pk_.pack32(info_.latitude);
			pk_.pack32(info_.longitude);
			pk_.pack16(info_.altitude);
			pk_.pack16(info_.heading);
			pk_.pack16(info_.speed);
			pk_.pack16(info_.accuracy);
			if(this.encrypted) {
				for(int j = 0; j < 15; ++j)
					pk_.pack8(0);

				if(!this.voicePrivacy.encryptCallData(this.channelId, this.locationSeq, 30, pk_.data, i, 32)) {
					Debug.debug2(1, "DP[", this.channelId, "]: Encrypt Failure in Location IE");
					this.listener.onError(2);
					return false;
				}
			}

			++this.locationSeq;
		}

		return true;
	}

	/**
	 * Written only when the vocoder IE is enabled; length 11 covers the type, a zero byte and 9
	 * report bytes.
	 */
	private void writeRxReport(Packet pk_, VoiceQualityRxReport rxReport_) {
		if(this.includeVocoder && rxReport_ != null) {
			pk_.pack8(11);
			pk_.pack8(40);
			pk_.pack8(0);
			pk_.pack8(rxReport_.networkType);
			pk_.pack16(rxReport_.signalStrength);
			pk_.pack16(rxReport_.packetCount);
			pk_.pack8(rxReport_.dropCount);
			pk_.pack8(rxReport_.valid);
			pk_.pack8(rxReport_.avgDelay);
			pk_.pack8(rxReport_.maxDelay);
		}
	}

	/**
	 * Written only when the vocoder IE is enabled; length 12 covers the type, a zero byte and 10
	 * report bytes, including the 32-bit request duration.
	 */
	private void writeTxReport(Packet pk_, VoiceQualityTxReport txReport_) {
		if(this.includeVocoder && txReport_ != null) {
			pk_.pack8(12);
			pk_.pack8(39);
			pk_.pack8(0);
			pk_.pack8(txReport_.networkType);
			pk_.pack16(txReport_.signalStrength);
			pk_.pack16(txReport_.txVoicePacketCount);
			pk_.pack32(txReport_.floorRequestDuration);
			pk_.pack8(txReport_.floorRequestResendCount);
		}
	}

	// Parses the signalling IEs that follow the voice payload of a packet
	private void handleSigPackets(Packet packet_) {
		// Skips the 4-byte header and the voice bytes. On a signed call with IEs present,
		// verifySignature must pass before any IE is acted on. Each length byte is reduced by one
		// for the type byte, so len below is the payload size. An invalid length stops parsing for
		// the rest of the packet, and a read past the end is caught and logged.
		try {
			packet_.reset();
			packet_.unpack16();
			packet_.unpack8();
			int bloblen = packet_.unpack8();
			// A frame too short for its declared voice length is ignored here; handleVoicePacket
			// also rejects it when playing.
			if(packet_.len < bloblen + 4) return;

			packet_.unpackData(bloblen);
			if(this.signed && packet_.room() && !this.verifySignature(packet_)) {
				Debug.debug2(2, "DP[", this.channelId, "]: Signature Failed");
				return;
			}

			while(packet_.room()) {
				int len = packet_.unpack8();
				int type = packet_.unpack8();

				String name = "Unknown";
				if(type > 0 && type < 50)
					name = this.sigNames[type];

				Debug.debug7(4, "DP[", this.channelId, "]: RX SIG ", (name), "(", Integer.toString(type), ") len=", Integer.toString(len));
				--len;
				switch(type) {
				case 1:
					Debug.debug2(8, "DP[", this.channelId, "]: Got SoD Notify");
					// The payload is transaction id, override, then digits packed two per byte,
					// low nibble first: len 4 gives 4 digits, and byte 0x35 gives 5 then 3. The
					// override byte is read but not passed on, and talker is reported as -1.
					if(len >= 3 && len <= 130) {
						int transId = packet_.unpack8();
						int override = packet_.unpack8();
						// Parses as (len - 2) << 1, because shift binds more loosely than
						// subtraction.
						int[] digits = new int[len - 2 << 1];
						int octet = 0;

						for(int i = 0; i < digits.length; ++i) {
							if(i % 2 == 0)
								octet = packet_.unpack8();

							// i % 2 << 2 is 0 for even i and 4 for odd i, which picks the low
							// nibble and then the high nibble.
							digits[i] = octet >> (i % 2 << 2) & 15;
						}

						this.listener.onNotify(transId, -1, digits);
					} else {
						Debug.debug3(2, "DP[", this.channelId, "]: invalid notify length: ", Integer.toString(len));
						return;
					}
					break;
				case 2:
					if(len == 1) {
						int transId = packet_.unpack8();
						this.listener.onFloorDeny(transId);
					} else {
						Debug.debug3(2, "DP[", this.channelId, "]: invalid floor deny length: ", Integer.toString(len));
						return;
					}
					break;
				case 4:
					Debug.debug2(2, "DP[", this.channelId, "]: Got SoD Floor Taken");
					// The emergency byte is optional: len 4 reports false, and len 5 reads it.
					if(len == 4 || len == 5) {
						int transId = packet_.unpack8();
						int talker = packet_.unpack8();
						int mcc = packet_.unpack16();
						boolean emergency = false;
						if(len == 5 && packet_.room())
							emergency = packet_.unpack8() != 0;

						this.listener.onFloorTaken(transId, talker, mcc, emergency);
					} else {
						Debug.debug3(2, "DP[", this.channelId, "]: invalid floor taken length: ", Integer.toString(len));
						return;
					}
					break;
				default:
					Debug.debug5(2, "DP[", this.channelId, "]: Unknown SoD: ", Integer.toString(type), ":", Integer.toString(len));
					if(len > 0) packet_.loc = packet_.loc + len;
					break;
				case 7:
					if(len != 1) {
						Debug.debug3(2, "DP[", this.channelId, "]: invalid Ack: ", Integer.toString(len));
						return;
					} else {
						int transId = packet_.unpack8();
						this.listener.onAck(transId);
					}
					break;
				case 9:
					Debug.debug2(8, "DP[", this.channelId, "]: Got SoD Floor Taken Name");
					// The fixed part is 7 bytes (transaction id, 16-bit talker, mcc byte, 16-bit
					// name length, emergency), so at least one name byte is required, and the name
					// takes the remaining len - 7 bytes.
					if(len < 8 || len > Helpers.getUsernameBytesMax() + 7) {
						Debug.debug3(2, "DP[", this.channelId, "]: invalid floor taken named length: ", Integer.toString(len));
						return;
					} else {
						int transId = packet_.unpack8();
						int talker = packet_.unpack16();
						int mcc = packet_.unpack8();
						int nameLen = packet_.unpack16();
						boolean emergency = packet_.unpack8() != 0;
						String talkerName = packet_.unpackFixedString(len - 7);
						this.listener.onFloorTakenNamed(transId, talker, mcc, talkerName, nameLen, emergency);
					}
					break;
				case 10:
				case 11:
					// A checked signature is the last signed IE, so parsing stops there
					if(type == 11 && this.signed) return;
					// Type 10, and type 11 on unsigned calls, are skipped by their payload length.
					packet_.loc += len;
					break;
				case 14:
					if(len != 3) {
						Debug.debug3(2, "DP[", this.channelId, "]: invalid floor grant length: ", Integer.toString(len));
						return;
					} else {
						// The payload is the transaction id and a 16-bit value passed as the
						// grant's second argument.
						int transId = packet_.unpack8();
						int receipt = packet_.unpack16();
						this.listener.onFloorGrant(transId, receipt);
					}
					break;
				case 17:
					if(len != 1) {
						Debug.debug3(2, "DP[", this.channelId, "]: invalid floor idle length: ", Integer.toString(len));
						return;
					} else {
						int transId = packet_.unpack8();
						this.listener.onFloorIdle(transId);
					}
					break;
				case 20:
					if(len != 1) {
						Debug.debug3(2, "DP[", this.channelId, "]: invalid floor revoke length: ", Integer.toString(len));
						return;
					} else {
						int transId = packet_.unpack8();
						this.listener.onFloorRevoke(transId);
					}
					break;
				case 22:
					if(len != 2) {
						Debug.debug3(2, "DP[", this.channelId, "]: invalid cancel: ", Integer.toString(len));
						return;
					} else {
						int transId = packet_.unpack8();
						int reason = packet_.unpack8();
						this.listener.onCancel(transId, reason);
					}
					break;
				case 23:
					if(len != 1) {
						Debug.debug3(2, "DP[", this.channelId, "]: invalid cancel ack: ", Integer.toString(len));
						return;
					} else {
						int transId = packet_.unpack8();
						this.listener.onCancelAck(transId);
					}
					break;
				case 24:
					if(len != 2) {
						Debug.debug3(2, "DP[", this.channelId, "]: invalid bye: ", Integer.toString(len));
						return;
					} else {
						int transId = packet_.unpack8();
						int reason = packet_.unpack8();
						Debug.debug3(8, "DP[", this.channelId, "]: reason=", Integer.toString(reason));
						// The reason byte is split: the low bit becomes the local flag and the
						// rest becomes the reason, so 5 gives true and 2.
						this.listener.onBye(transId, (reason & 1) == 1, reason >> 1);
					}
					break;
				case 25:
					if(len != 1) {
						Debug.debug3(2, "DP[", this.channelId, "]: invalid bye ack: ", Integer.toString(len));
						return;
					} else {
						int transId = packet_.unpack8();
						this.listener.onByeAck(transId);
					}
					break;
				case 26:
					if(len != 1) {
						Debug.debug3(2, "DP[", this.channelId, "]: invalid OK: ", Integer.toString(len));
						return;
					} else {
						int transId = packet_.unpack8();
						this.listener.onOk(transId);
					}
					break;
				case 28:
					if(len != 1) {
						Debug.debug3(2, "DP[", this.channelId, "]: invalid ringing: ", Integer.toString(len));
						return;
					} else {
						int transId = packet_.unpack8();
						this.listener.onRinging(transId);
					}
					break;
				case 29:
					if(len != 1) {
						Debug.debug3(2, "DP[", this.channelId, "]: invalid ringing ack: ", Integer.toString(len));
						return;
					} else {
						int transId = packet_.unpack8();
						this.listener.onRingingAck(transId);
					}
					break;
				case 30:
					// The expected payload is transaction id, mcc byte and 17 location bytes (19),
					// or 32 encrypted bytes (34); && binds tighter than ||.
					if(this.encrypted && len != 34 || !this.encrypted && len != 19) {
						Debug.debug3(2, "DP[", this.channelId, "]: invalid location: ", Integer.toString(len));
						return;
					} else {
						int transId = packet_.unpack8();
						int mcc = packet_.unpack8();
						int off = packet_.loc;
						if(this.encrypted) {
							// Decrypts 32 bytes in place just after the two header bytes, using
							// the received transaction id; bytes 17 to 31 are padding and must be
							// zero.
							if(this.voicePrivacy.decryptCallData(this.channelId, transId, type, packet_.data, off, 32)) {
								for(int i = 17; i < 32; ++i)
									if(packet_.data[off + i] != 0) {
										Debug.debug5(2, "DP[", this.channelId, "]: Pad Failure in Location IE @ ", Integer.toString(i), " = ", Byte.toString(packet_.data[off + i]));
										return;
									}
							} else {
								Debug.debug2(1, "DP[", this.channelId, "]: Decrypt Failure in Location IE");
								this.listener.onError(2);
								return;
							}
						}

						LocationInfo info = new LocationInfo();
						info.valid = packet_.unpack8();
						info.latitude = packet_.unpack32();
						info.longitude = packet_.unpack32();
						info.altitude = packet_.unpack16();
						info.heading = packet_.unpack16();
						info.speed = packet_.unpack16();
						info.accuracy = packet_.unpack16();
						// Steps over the 15 padding bytes so the next IE starts at the right
						// place.
						if(this.encrypted)
							packet_.unpackData(15);
						this.listener.onLocation(mcc, info);
					}
					break;
				case 31:
					Debug.debug2(8, "DP[", this.channelId, "]: Got SoD NotifyV11");
					// Like type 1 but with a 16-bit talker after the override byte, so digits
					// start at payload byte 4 and len 6 gives 4 digits.
					if(len >= 5 && len <= 132) {
						int transId = packet_.unpack8();
						int override = packet_.unpack8();
						int talker = packet_.unpack16();
						int[] digits = new int[len - 4 << 1];
						int octet = 0;

						for(int i = 0; i < digits.length; ++i) {
							if(i % 2 == 0)
								octet = packet_.unpack8();

							digits[i] = octet >> (i % 2 << 2) & 15;
						}

						this.listener.onNotify(transId, talker, digits);
					} else {
						Debug.debug3(2, "DP[", this.channelId, "]: invalid notify length: ", Integer.toString(len));
						return;
					}
					break;
				case 37: {
					Debug.debug2(2, "DP[", this.channelId, "]: Got SoD EmergencyState");
					int transId = packet_.unpack8();
					EmergencyState emergencyState = EmergencyState.NO_EMERGENCY;
					int talker = 0;
					int[] affiliations = null;

					// Fields are optional by length. Only a transaction id (len 1) gives
					// NO_EMERGENCY, talker 0 and null affiliations. Any state byte other than
					// EMERGENCY's ordinal counts as NO_EMERGENCY.
					if(len > 1) {
						int value = packet_.unpack8();
						if(value == EmergencyState.EMERGENCY.ordinal())
							emergencyState = EmergencyState.EMERGENCY;
					}
					if(len > 2) {
						talker = packet_.unpack16();
						int affCount = packet_.unpack8();
						affiliations = new int[affCount];

						for(int i = 0; i < affCount; ++i)
							affiliations[i] = packet_.unpack8();
					}
					this.listener.onEmergencyState(transId, emergencyState, talker, affiliations);
					break;
				}
				case 38:
					Debug.debug2(2, "DP[", this.channelId, "]: Got SoD EmergencyStateAck");
					if(len != 1) {
						Debug.debug3(2, "DP[", this.channelId, "]: invalid emergency state ack: ", Integer.toString(len));
						return;
					} else {
						int transId = packet_.unpack8();
						this.listener.onEmergencyStateAck(transId);
					}
					break;
				case 42:
					// Encrypted payload is transaction id, 32-bit source id and 32 encrypted bytes
					// (37). Once decrypted, the 21 location bytes, including the 32-bit timestamp,
					// are followed by padding in bytes 21 to 31.
					if(this.encrypted && len != 37) {
						Debug.debug3(2, "DP[", this.channelId, "]: invalid location V13: ", Integer.toString(len));
						return;
					} else {
						int transId = packet_.unpack8();
						int sourceId = packet_.unpack32();
						int off = packet_.loc;
						if(this.encrypted) {
							if(this.voicePrivacy.decryptCallData(this.channelId, transId, type, packet_.data, off, 32)) {
								for(int i = 21; i < 32; ++i)
									if(packet_.data[off + i] != 0) {
										Debug.debug5(2, "DP[", this.channelId, "]: Pad Failure in Location IE @ ", Integer.toString(i), " = ", Byte.toString(packet_.data[off + i]));
										return;
									}
							} else {
								Debug.debug2(1, "DP[", this.channelId, "]: Decrypt Failure in Location IE");
								this.listener.onError(2);
								return;
							}
						}

						LocationInfo info = new LocationInfo();
						info.valid = packet_.unpack8();
						info.latitude = packet_.unpack32();
						info.longitude = packet_.unpack32();
						info.altitude = packet_.unpack16();
						info.heading = packet_.unpack16();
						info.speed = packet_.unpack16();
						info.accuracy = packet_.unpack16();
						info.timestamp = packet_.unpack32();
						if(this.encrypted)
							packet_.unpackData(11);
						this.listener.onLocationV13(sourceId, info);
					}
					break;
				case 43: {
					Debug.debug2(2, "DP[", this.channelId, "]: Got SoD EmergencyStateV13");
					int transId = packet_.unpack8();
					int talker = -1;
					EmergencyState emergencyState = EmergencyState.NO_EMERGENCY;
					int[] affiliations = null;

					// Talker defaults to -1 here, not 0 as in type 37. With affiliations, the
					// length must be 5 plus 4 per entry (transaction id, state, 16-bit talker,
					// count, then 32-bit ids), so two entries need len 13.
					if(len > 1) {
						int value = packet_.unpack8();
						if(value == EmergencyState.EMERGENCY.ordinal())
							emergencyState = EmergencyState.EMERGENCY;
					}
					if(len > 2) {
						talker = packet_.unpack16();
					}
					if(len > 4) {
						int affCount = packet_.unpack8();
						if(len != 5 + 4 * affCount) {
							Debug.debug3(2, "DP[", this.channelId, "]: Invalid EmergencyStateV13 len: ", len);
							return;
						} else {
							affiliations = new int[affCount];

							for(int i = 0; i < affCount; ++i) {
								affiliations[i] = packet_.unpack32();
							}
						}
					}
					this.listener.onEmergencyStateV13(transId, emergencyState, talker, affiliations);
					break;
				}
				case 44:
					Debug.debug2(8, "DP[", this.channelId, "]: Got SoD Floor Taken V13: " + Helpers.toHexString(packet_.data, 0, packet_.len));
					if(len < 11 || len > Helpers.getUsernameBytesMax() + 11) {
						Debug.debug3(2, "DP[", this.channelId, "]: invalid floor taken V13 length: ", Integer.toString(len));
						return;
					} else {
						int transId = packet_.unpack8();
						int ffTalker = packet_.unpack16();
						// Encrypted part is padded to a multiple of 16 bytes
						int enclen = (len - 4) / 16 + 1 << 4;
						// The formula rounds the len - 3 bytes after transaction id and talker up
						// to 16: len 20 gives 17 bytes and enclen 32, and len 19 gives exactly 16.
						int off = packet_.loc;
						if(!this.voicePrivacy.decryptCallData(this.channelId, transId, type, packet_.data, off, enclen)) {
							Debug.debug2(1, "DP[", this.channelId, "]: Decrypt Failure in Floor Taken V13");
							this.listener.onError(2);
							return;
						} else {
							int ffTalkerMcc = packet_.unpack32();
							int ffNameLen = packet_.unpack16();
							// Only the value 1 counts as emergency here, while type 9 treats any
							// nonzero byte as emergency.
							boolean ffEmergency = packet_.unpack8() == 1;
							int ffTalkerNameLen = packet_.unpack8();
							String ffTalkerName = null;
							Debug.debug5(8, "DP[", this.channelId, "]: FloorTakenV13: uid=", ffTalkerMcc, ", gss=", ffNameLen);
							if(ffTalkerNameLen > 0) {
								ffTalkerName = packet_.unpackFixedString(ffTalkerNameLen);
								Debug.debug3(32, "DP[", this.channelId, "]: FloorTakenV13: name=", ffTalkerName);
							}

							// The decrypted block holds 8 fixed bytes (32-bit mcc, 16-bit name
							// length, emergency, name length) plus the name, and every later byte
							// up to enclen must be zero. Example: enclen 32 and a 10-byte name
							// leave 14 pad bytes.
							if(enclen > ffTalkerNameLen + 8) {
								int padlen = enclen - (ffTalkerNameLen + 8);
								Debug.debug7(8, "DP[", this.channelId, "]: Check pad encLen=", enclen, ", padLen=", padlen, ", total=", len);

								for(int i = 0; i < padlen; ++i) {
									int pad = packet_.unpack8();
									if(pad != 0) {
										Debug.debug5(1, "DP[", this.channelId, "]: Pad Failure in FloorTakenV13 @ ", i, " = ", pad);
										this.listener.onError(2);
										return;
									}
								}
							}

							this.listener.onFloorTakenV13(transId, ffTalker, ffTalkerMcc, ffTalkerName, ffNameLen, ffEmergency);
						}
					}
					break;
				case 45:
					Debug.debug2(2, "DP[", this.channelId, "]: Got SoD EmergencyStateNack");
					if(len != 1) {
						Debug.debug3(2, "DP[", this.channelId, "]: invalid emergency state nack: ", Integer.toString(len));
						return;
					} else {
						int transId = packet_.unpack8();
						this.listener.onEmergencyStateNack(transId);
					}
					break;
				case 46: {
					Debug.debug2(8, "DP[", this.channelId, "]: Got SoD Play Tone");
					int transId = packet_.unpack8();
					int policelen = 0;
					// The payload is transaction id, count and 16-bit values, so len must be 2 + 2
					// * count. At most 5 values are read. The array keeps the full count, so
					// entries past the fifth stay 0 while the cursor skips their bytes. Count 7
					// reads 5 values and skips 4 bytes.
					if(len > 1)
						policelen = packet_.unpack8();

					if(len != 2 + 2 * policelen) {
						Debug.debug3(2, "DP[", this.channelId, "]: invalid play tones: ", Integer.toString(len));
						return;
					} else {
						int[] policeData = new int[policelen];
						if(policelen > 5)
							policelen = 5;

						if(len > 2)
							for(int i = 0; i < policelen; ++i)
								policeData[i] = packet_.unpack16();
						packet_.loc += 2 * (policeData.length - policelen);

						this.listener.onPlayTones(transId, policeData);
					}
					break;
				}
				case 48: {
					Debug.debug2(8, "DP[", this.channelId, "]: Got SoD TalkerNameAck");
					int transId = packet_.unpack8();
					this.listener.onTalkerNameAck(transId);
					break;
				}
				case 49:
					if(len != 3) {
						Debug.debug3(2, "DP[", this.channelId, "]: invalid jitter buffer len: ", Integer.toString(len));
						return;
					} else {
						// The first payload byte is skipped; only the 16-bit duration is used, and
						// it goes to the voice layer for this channel.
						packet_.unpack8();
						int duration = packet_.unpack16();
						Debug.debug3(8, "DP[", this.channelId, "]: Got jitter buffer=", duration);
						this.voice.setJitterBufferDuration(this.channelId, duration);
					}
				}
			}
		} catch (IndexOutOfBoundsException e) {
			Debug.debug2(1, "DP[", this.channelId, "]: SoD unpacking exception");
			Debug.exception(e);
		}
	}

	/**
	 * Callbacks run on whichever thread calls into DataPath or processes its events. onError gets
	 * 0 after Hello is sent on connect, and 2 on key or call-data crypto failures.
	 */
	public interface DataPathListener {
		void onError(int errorCode_);

		void onFlowEnabled(boolean sendFlow_);

		void onAudioReceived();

		void onFloorTaken(int cmctId_, int talker_, int mcc_, boolean emergency_);

		void onFloorTakenNamed(int cmctId_, int talker_, int mcc_, String talkerName_, int nameLength_, boolean emergency_);

		void onFloorTakenV13(int cmctId_, int talker_, int tgsi_, String talkerName_, int nameLength_, boolean emergency_);

		void onFloorDeny(int cmdId_);

		void onNotify(int cmdId_, int tgsi_, int[] policeData_);

		void onRinging(int cmdId_);

		void onRingingAck(int cmdId_);

		void onOk(int cmdId_);

		void onAck(int cmdId_);

		void onCancel(int cmdId_, int reason_);

		void onCancelAck(int cmdId_);

		/**
		 * local_ is the low bit of the received reason byte, and reason_ is the remaining bits.
		 */
		void onBye(int cmdId_, boolean local_, int reason_);

		void onByeAck(int cmdId_);

		void onFloorGrant(int cmdId_, int dupId_);

		void onFloorIdle(int cmdId_);

		void onFloorRevoke(int cmdId_);

		void onLocation(int cmdId_, LocationInfo info_);

		void onLocationV13(int cmdId_, LocationInfo info_);

		void onEmergencyState(int cmdId_, EmergencyState emergencyState_, int talker_, int[] affiliations_);

		void onEmergencyStateV13(int cmdId_, EmergencyState emergencyState_, int talker_, int[] affiliations_);

		void onEmergencyStateAck(int cmdId_);

		void onEmergencyStateNack(int cmdId_);

		void onPlayTones(int cmdId_, int[] policeData_);

		void onTalkerNameAck(int cmdId_);

		void onPacketSent();

		void onPacketReceived();

		void onPacketsDropped(int numDropped_);
	}

	/**
	 * The far end of the data socket plus its keys; stateName turns PathState values into log
	 * text.
	 */
	public static class ConnectionDesc {
		public static String stateName(int state_) {
			switch(state_) {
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
			default:
				return "UNKNOWN";
			}
		}

		public int ipVersion;
		public byte[] address;
		public int port;
		public int mediaType;
		public byte[] signingKey;
		public byte[] sessionKey;

		/**
		 * Compares only IP version, port and address: 4 bytes when ipVersion is 0, otherwise 16. A
		 * shorter address array on either side gives false. mediaType and both keys are ignored.
		 */
		public boolean matches(ConnectionDesc desc_) {
			if(desc_ == null)
				return false;
			else if(this.ipVersion != desc_.ipVersion)
				return false;
			else if(this.port != desc_.port)
				return false;
			else {
				int len = this.ipVersion == 0 ? 4 : 16;
				if(this.address.length >= len && desc_.address.length >= len) {
					for(int i = 0; i < len; ++i)
						if(this.address[i] != desc_.address[i])
							return false;

					return true;
				} else
					return false;
			}
		}
	}

	/**
	 * Values of DataPath.state. RECORD and RECORDANDSEND accept recorded voice, RECORDANDSEND and
	 * SEND transmit it, PLAY accepts received audio, and WAITTOSEND keeps a finished recording
	 * until startSending.
	 */
	public static interface PathState {
		int IDLE = 0;
		int RECORD = 1;
		int WAITTOSEND = 2;
		int RECORDANDSEND = 3;
		int SEND = 4;
		int PLAY = 5;
	}

	/**
	 * Posts each Voice callback to the event queue rather than acting on it, so queue and state
	 * changes happen when the event is processed, where the state checks run.
	 */
	final class VoiceObserver implements Voice.Observer {
		@Override
		public final void recordedVoiceBlob(Voice.VoiceBlob blob_) {
			DataPath.this.eventQueue.postEvent(DataPath.this.new RecordedBlobEvent(blob_));
		}

		@Override
		public final void recordedVoiceData(short[] voiceData_) {
			DataPath.this.eventQueue.postEvent(DataPath.this.new RecordedDataEvent(voiceData_));
		}

		@Override
		public final void voiceBlobBurstComplete() {
			DataPath.this.eventQueue.postEvent(DataPath.this.new VoiceBurstCompleteEvent());
		}

		@Override
		public final void recordComplete() {
			DataPath.this.eventQueue.postEvent(DataPath.this.new RecordCompleteEvent());
		}

		@Override
		public final void error(int type_, String message_) {
			DataPath.this.eventQueue.postEvent(DataPath.this.new PlayerErrorEvent(type_, message_));
		}
	}

	/**
	 * An 8-byte buffer for one piggybacked IE, of which the shown code fills 3 bytes. All
	 * instances are made in the DataPath constructor and reused through sigPool.
	 */
	static final class SigPacket {
		public byte[] data;
		public int length;

		private SigPacket() {
			this.data = new byte[8];
			this.length = 0;
		}
	}

	/**
	 * Each callback records the socket that is current when it fires. When processed, an event
	 * whose socket no longer matches is dropped, which discards traffic from a socket that
	 * connectSocket has replaced.
	 */
	final class SocketListenerAdapter implements Socket.Listener {
		@Override
		public final void socketConnectedInd() {
			DataPath.this.eventQueue.postEvent(DataPath.this.new SocketConnectedEvent(DataPath.this.socket));
		}

		@Override
		public final void packetInd(Packet p_) {
			DataPath.this.eventQueue.postEvent(DataPath.this.new PacketEvent(DataPath.this.socket, p_));
		}

		@Override
		public final void error(int type_, String message_) {
			DataPath.this.eventQueue.postEvent(DataPath.this.new SocketErrorEvent(DataPath.this.socket, type_, message_));
		}
	}

	final class SocketConnectedEvent extends EventQueue.Event2 {
		public SocketConnectedEvent(UdpSocket socket_) {
			this.socket = socket_;
		}

		@Override
		public final void process() {
			if(this.socket != DataPath.this.socket)
				Debug.debug2(8, "DP[", DataPath.this.channelId, "]: UDP Socket mismatch. Drop status event.");
			else if(DataPath.this.started) {
				Network.IpAddress addr = this.socket.getRemoteIpAddress();
				Debug.event("DP_CONNECTED DP_ID=%d IP=%s PORT=%d", DataPath.this.callId, addr != null ? Helpers.toHexString(addr.address) : null, DataPath.this.desc.port);

				// Send SoD Hello
				Packet pk = new Packet();
				pk.pack8(DataPath.this.callId);
				pk.pack8(0);
				pk.pack8(0);
				pk.pack8(1);
				pk.pack8(3);
				if(DataPath.this.signed) DataPath.this.signPacket(pk);
				DataPath.this.sendSig(pk);
				DataPath.this.listener.onError(0);
			}
		}

		private final UdpSocket socket;
	}

	final class PacketEvent extends EventQueue.Event2 {
		public PacketEvent(UdpSocket socket_, Packet p_) {
			this.socket = socket_;
			this.packet = p_;
		}

		@Override
		public final void process() {
			if(this.socket != DataPath.this.socket) {
				Debug.debug2(8, "DP[", DataPath.this.channelId, "]: UDP Socket mismatch. Drop packet event.");
			} else if(!DataPath.this.started) {
				Debug.debug2(2, "DP[", DataPath.this.channelId, "]: not running in packet event");
			} else if(this.packet.len < 4) {
				Debug.debug3(2, "DP[", DataPath.this.channelId, "]: invalid length packet ", Integer.toString(this.packet.len));
			} else {
				int callId = this.packet.unpack16();
				if(callId != DataPath.this.callId) {
					Debug.debug5(2, "DP[", DataPath.this.channelId, "]: Dropping packet with invalid callid: ", Integer.toString(callId), " != ", Integer.toString(DataPath.this.callId));
				} else {
					DataPath.this.handleSigPackets(this.packet);
					this.packet.reset();
					this.packet.unpack16();
					int seq = this.packet.unpack8();
					int bloblen = this.packet.unpack8();
					// Sequence 0 with voice length 0 is a signalling-only packet and never touches
					// rxSeq.
					if(seq != 0 || bloblen != 0) {
						if(DataPath.this.state != PathState.PLAY) {
							Debug.debug3(2, "DP[", DataPath.this.channelId, "]: Dropping audio packet in state ", ConnectionDesc.stateName(DataPath.this.state));
						} else {
							DataPath.this.listener.onAudioReceived();
							Debug.debug7(4, "DP[", DataPath.this.channelId, "]: RX ", Integer.toString(this.packet.pktNum), " DATA: ", Integer.toString(seq), ": ", Integer.toString(this.packet.len));

							// The first audio packet of a call sets the expected sequence, so a
							// stream starting at any value plays without a gap.
							if(!DataPath.this.firstPacketSeen) {
								DataPath.this.firstPacketSeen = true;
								DataPath.this.rxSeq = seq;
							}

							// Sequence numbers wrap at 256; a distance under 64 counts as late or ahead
							if(DataPath.this.rxSeq != seq) {
								// Late test with wrap: rxSeq 10 and seq 5 differ by 5, and rxSeq
								// 10 with seq 250 gives 255 - 250 + 10 = 15. Both are under 64, so
								// the packet is dropped.
								if(seq < DataPath.this.rxSeq && DataPath.this.rxSeq - seq < 64 || DataPath.this.rxSeq < 64 && 255 - seq + DataPath.this.rxSeq < 64) {
									Debug.debug2(2, "DP[", DataPath.this.channelId, "]: Dropping late packet");
									return;
								} else if(seq > DataPath.this.rxSeq && seq - DataPath.this.rxSeq < 64 || seq < 64 && 255 - DataPath.this.rxSeq + seq < 64) {
									if(DataPath.this.heldPacket != null) {
										int dropped = 0;
										DataPath.this.heldPacket.reset();
										DataPath.this.heldPacket.unpack16();
										int heldSeq = DataPath.this.heldPacket.unpack8();
										Debug.debug3(2, "DP[", DataPath.this.channelId, "]: Filling hole and playing queued packet, seq=", Integer.toString(heldSeq));

										// Fills each missing sequence with a filler and plays the
										// held packet when its turn comes; each step advances
										// rxSeq by one. Example: rxSeq 4, held 6, new 8 plays
										// fillers for 4 and 5, packet 6, a filler for 7, then
										// packet 8, and reports 3 dropped.
										while(DataPath.this.rxSeq != seq) {
											if(DataPath.this.heldPacket != null && DataPath.this.rxSeq == heldSeq) {
												Debug.debug3(2, "DP[", DataPath.this.channelId, "]: Play queued packet, seq=", Integer.toString(heldSeq));
												DataPath.this.handleVoicePacket(DataPath.this.heldPacket);
												DataPath.this.heldPacket = null;
											} else {
												DataPath.this.fillHole(DataPath.this.rxSeq);
												++dropped;
											}
										}

										DataPath.this.listener.onPacketsDropped(dropped);
										DataPath.this.handleVoicePacket(this.packet);
										// Covers a held packet whose sequence comes right after
										// the new one.
										if(DataPath.this.heldPacket != null && DataPath.this.rxSeq == heldSeq) {
											DataPath.this.handleVoicePacket(DataPath.this.heldPacket);
											DataPath.this.heldPacket = null;
										}
									} else {
										Debug.debug6(2, "DP[", DataPath.this.channelId, "]: Seq gap ", Integer.toString(DataPath.this.rxSeq), " != ", Integer.toString(seq), ". Queueing for later");
										// Only one packet from ahead of rxSeq is kept; it waits
										// for a later packet or stopPlaying to release it.
										DataPath.this.heldPacket = this.packet;
									}
								} else {
									Debug.debug2(2, "DP[", DataPath.this.channelId, "]: Large sequence gap. Fixing...");
									// A packet neither late nor within 64 ahead resynchronises the
									// stream: 255 is reported as dropped, rxSeq jumps to seq, and
									// any held packet is thrown away.
									DataPath.this.listener.onPacketsDropped(255);
									DataPath.this.rxSeq = seq;
									DataPath.this.handleVoicePacket(this.packet);
									if(DataPath.this.heldPacket != null) {
										DataPath.this.heldPacket.reset();
										DataPath.this.heldPacket.unpack16();
										int hseq = DataPath.this.heldPacket.unpack8();
										Debug.debug3(2, "DP[", DataPath.this.channelId, "]: drop queued packet: ", Integer.toString(hseq));
										DataPath.this.heldPacket = null;
									}
								}
							} else {
								// An in-order packet; afterwards a held packet is played if it is
								// now next.
								DataPath.this.handleVoicePacket(this.packet);
								if(DataPath.this.heldPacket != null) {
									DataPath.this.heldPacket.reset();
									DataPath.this.heldPacket.unpack16();
									int hseq = DataPath.this.heldPacket.unpack8();
									if(hseq == DataPath.this.rxSeq) {
										DataPath.this.handleVoicePacket(DataPath.this.heldPacket);
										DataPath.this.heldPacket = null;
									}
								}
							}

						}
					}
				}
			}
		}

		private final UdpSocket socket;
		private final Packet packet;
	}

	final class SocketErrorEvent extends EventQueue.Event2 {
		public SocketErrorEvent(UdpSocket socket_, int type_, String message_) {
			this.socket = socket_;
			this.code = type_;
			this.text = message_;
		}

		@Override
		public final void process() {
			// An error from the current socket triggers a reconnect while running; a stopped path
			// only logs it.
			if(this.socket != DataPath.this.socket)
				Debug.debug2(8, "DP[", DataPath.this.channelId, "]: UDP Socket mismatch. Drop error event.");
			else {
				Debug.debug4(1, "DP[", DataPath.this.channelId, "]: Socket error: ", this.code + ": ", this.text);
				if(DataPath.this.started)
					DataPath.this.connectSocket();
			}
		}

		private final UdpSocket socket;
		private final int code;
		private final String text;
	}

	final class RecordedBlobEvent extends EventQueue.Event2 {
		public RecordedBlobEvent(Voice.VoiceBlob blob_) {
			this.blob = blob_;
		}

		@Override
		public final void process() {
			// Blobs arriving outside RECORD or RECORDANDSEND are dropped with a log line. Accepted
			// blobs wait in voiceQueue until a send state, a burst-complete event or an underflow
			// sends them.
			if(DataPath.this.state != PathState.RECORD && DataPath.this.state != PathState.RECORDANDSEND)
				Debug.debug4(2, "DP[", DataPath.this.channelId, "]: Wrong state(", ConnectionDesc.stateName(DataPath.this.state), ") in recordedVoiceBlob");
			else
				synchronized(DataPath.this.voiceQueue) {
					DataPath.this.voiceQueue.addElement(this.blob);
				}
		}

		private final Voice.VoiceBlob blob;
	}

	final class RecordedDataEvent extends EventQueue.Event2 {
		public RecordedDataEvent(short[] pcmData_) {
			this.pcm = pcmData_;
		}

		@Override
		public final void process() {
			if(DataPath.this.state != PathState.RECORD && DataPath.this.state != PathState.RECORDANDSEND)
				Debug.debug4(2, "DP[", DataPath.this.channelId, "]: Wrong state(", ConnectionDesc.stateName(DataPath.this.state), ") in recordedVoiceData");
			else {
				// The PCM is encoded here, on the thread that processes events; a null result adds
				// nothing.
				Voice.VoiceBlob blob = DataPath.this.voice.encodePcmData(this.pcm);
				if(blob != null)
					synchronized(DataPath.this.voiceQueue) {
						DataPath.this.voiceQueue.addElement(blob);
					}
			}
		}

		private final short[] pcm;
	}

	final class VoiceBurstCompleteEvent extends EventQueue.Event2 {
		@Override
		public final void process() {
			// Each finished burst sends whatever is queued, but only in a send state.
			if(DataPath.this.state != PathState.RECORDANDSEND && DataPath.this.state != PathState.SEND) {
				Debug.debug2(8, "DP[", DataPath.this.channelId, "]: flow disabled");
			} else {
				DataPath.this.sendQueuedVoice();
			}
		}
	}

	final class RecordCompleteEvent extends EventQueue.Event2 {
		@Override
		public final void process() {
			Debug.debug3(8, "DP[", DataPath.this.channelId, "]: recordComplete in state ", ConnectionDesc.stateName(DataPath.this.state));
			// RECORDANDSEND moves to SEND, which sends the rest and returns to IDLE. RECORD moves
			// to WAITTOSEND and keeps its queue until startSending.
			if(DataPath.this.state == PathState.RECORDANDSEND)
				DataPath.this.setState(PathState.SEND);
			else if(DataPath.this.state == PathState.RECORD)
				DataPath.this.setState(PathState.WAITTOSEND);
			else
				Debug.debug4(2, "DP[", DataPath.this.channelId, "]: Bad state(", ConnectionDesc.stateName(DataPath.this.state), ") in recordComplete");
		}
	}

	final class PlayerErrorEvent extends EventQueue.Event2 {
		public PlayerErrorEvent(int type_, String message_) {
			this.code = type_;
			this.text = message_;
		}

		@Override
		public final void process() {
			// Code 2 (recorder stopped) ends recording, reports onError(4) and re-enables flow.
			// Code 1 (underflow) sends queued voice when sending, otherwise reports onError(1).
			// Code 0 is only logged, and other codes are ignored.
			if(this.code == 0) {
				Debug.debug3(1, "DP[", DataPath.this.channelId, "]: Player stopped error: ", this.text);
			} else if(this.code == 2) {
				Debug.debug5(1, "DP[", DataPath.this.channelId, "]: Recorder stopped error: ", ConnectionDesc.stateName(DataPath.this.state), ": ", this.text);
				if(DataPath.this.state == PathState.RECORD || DataPath.this.state == PathState.RECORDANDSEND)
					DataPath.this.setState(PathState.IDLE);
				DataPath.this.listener.onError(4);
				DataPath.this.listener.onFlowEnabled(true);
			} else if(this.code == 1) {
				Debug.debug2(2, "DP[", DataPath.this.channelId, "]: Player Underflow");
				if(DataPath.this.state == PathState.RECORDANDSEND || DataPath.this.state == PathState.SEND)
					DataPath.this.sendQueuedVoice();
				else
					DataPath.this.listener.onError(1);
			}

		}

		private final int code;
		private final String text;
	}

	private final int channelId;
	private final EventQueue eventQueue;
	private final Network network;
	private final Voice voice;
	/**
	 * Encoded blobs waiting to be sent: the record events add to it and sendQueuedVoice or the
	 * flush paths empty it, each under the queue's lock.
	 */
	private final Vector<Voice.VoiceBlob> voiceQueue = new Vector<>();
	private final SocketListenerAdapter socketListener;
	/**
	 * Free SigPackets. The 16 made in the constructor move from here to sigQueue and back as acks
	 * are queued and sent.
	 */
	private final Vector<SigPacket> sigPool = new Vector();
	/**
	 * IEs waiting to ride on a voice packet; one is taken per packet sent.
	 */
	private final Vector<SigPacket> sigQueue = new Vector();
	private final VoicePrivacy voicePrivacy;
	/**
	 * Log names indexed by IE type 0 to 49; both lookups check the range first.
	 */
	private final String[] sigNames = new String[]{"Unknown", "Notify", "FloorDeny", "Hello", "FloorTaken", "NotifyAck", "TryingAck", "Ack", "FloorGrantAck", "FloorTakenName", "HelloAck", "HmacSignature", "FloorTakenPing", "FloorRequest", "FloorGrant", "FloorTakenAck", "FloorRelease", "FloorIdle", "FloorIdleAck", "FloorDenyAck", "FloorRevoke", "FloorRevokeAck", "Cancel", "CancelAck", "Bye", "ByeAck", "Ok", "Location", "Ringing", "RingingAck", "LocationV9", "NotifyV11", "FIXME", "FIXME", "FIXME", "FIXME", "FIXME", "EmergencyState", "EmergencyStateAck", "VoiceQualityTxReport", "VoiceQualityRxReport", "PayloadType", "LocationV13", "EmergencyStateV13", "FloorTakenV13", "EmergencyStateNack", "PlayTones", "TalkerName", "TalkerNameAck", "JitterBuffer"};
	private boolean started = false;
	/**
	 * Replaced by start; 13 or more makes every voice packet signed when signing is on.
	 */
	private int protocolVersion = 12;
	private int state = 0;
	/**
	 * An 8-bit wrapping counter that numbers outgoing voice packets.
	 */
	private int txSeq = 0;
	/**
	 * The next sequence expected for playback; it wraps at 256 and is set by the first audio
	 * packet or a resync.
	 */
	private int rxSeq = 0;
	/**
	 * Holds 65535 until start. It is written as the first byte of sent packets and compared with
	 * the 16-bit field of received ones.
	 */
	private int callId = '\uffff';
	/**
	 * Increments with each location IE written, and is used as that IE's sequence byte and
	 * encryption sequence.
	 */
	private int locationSeq = 0;
	private boolean firstPacketSeen = false;
	private ConnectionDesc desc = null;
	private int tos = 0;
	/**
	 * Changes voice framing (pad byte, 16-byte padding) and location IE size in both directions.
	 */
	private boolean encrypted = false;
	private boolean signed = false;
	private boolean includeVocoder = false;
	private UdpSocket socket = null;
	/**
	 * A single slot for one packet received ahead of rxSeq.
	 */
	private Packet heldPacket = null;
	private DataPathListener listener = null;
	private VoiceRecorder recorder = null;
	/**
	 * Set by start; recording needs both this and a recorder.
	 */
	private UUID callUuid = null;
}
