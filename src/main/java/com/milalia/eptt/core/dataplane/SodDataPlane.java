/*
 * Builds, signs and parses the packets one call channel exchanges over a UDP socket. Outgoing
 * control messages share one header: the channel id byte, two zero bytes, a length byte, then the
 * message type and sequence number. Optional elements follow as length, type, value, and the
 * packet is HMAC-signed when playbackEnabled is set before sendPacket2 hands it on with its type
 * and sequence bytes. Incoming frames are parsed in sendPacket, checked by verifySignature, and
 * then split into signal elements and audio. updateDescriptor and reconnect replace the socket
 * whenever the connection parameters change.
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
import com.milalia.eptt.core.platform.Voice;
import com.milalia.eptt.core.platform.VoicePrivacy;

import java.util.UUID;

/*
 * SoD data plane: builds, signs and parses SoD packets.
 */
public final class SodDataPlane extends DataPlane {

    public SodDataPlane(int dpId, EventQueue eventQueue, Network network,
        Voice voiceQueue, VoicePrivacy dataPrivacy) {
        super(dpId, eventQueue, network, voiceQueue, dataPrivacy);
    }

    @Override
    public final boolean start(int myAddr, ConnectionParams connectParams, int txSeq, int rxSeq,
                         boolean encrypted, int priority, UUID remotePeerId) {
        Debug.debug2(8, "DP[", channelId + "-" + rxSeq, "]: start FT1");
        return super.start(myAddr, connectParams, txSeq, rxSeq, encrypted, priority, remotePeerId);
    }

    /**
     * Does nothing unless the plane is running and the new parameters differ from the current
     * ones. Otherwise it closes and frees the old socket first, so reconnect never finds a stale
     * socket, and then connects to the new address.
     */
    public final void updateDescriptor(ConnectionParams con) {
        if (!running) {
            Debug.debug2(8, "DP[", logTag, "]: not running in update desc");
            return;
        }
        if (con.isSameAs(params)) {
            return;
        }
        Debug.debug2(2, "DP[", logTag, "]: desc changed. re-connect socket");

        if (socket != null) {
            socket.close();
            network.freeUdpSocket(socket);
            socket = null;
            socketReady = false;
        }

        params = con;
        reconnect();
    }

    @Override
    public final void teardown() {
        super.teardown();
    }

    /**
     * If the inherited sendTryingAck returns true, nothing more is built here. Otherwise a
     * six-byte header packet is sent whose length byte 2 counts the type and sequence bytes. The
     * other ack senders below follow the same pattern.
     */
    @Override
    public final void sendTryingAck2(int seqNum) {
        Debug.debug2(8, "DP[", logTag, "]: Send SoD TryingAck");
        if (sendTryingAck(seqNum)) {
            return;
        }
        Packet pkt = new Packet();
        pkt.pack8(dpId);
        pkt.pack8(0);
        pkt.pack8(0);
        pkt.pack8(2);                   // length
        pkt.pack8(Protocol.DATA_PROTOCOL_MSG_TRYING_ACK);
        pkt.pack8(seqNum);
        if (playbackEnabled) {
            signPacket(pkt);
        }
        sendPacket2(pkt);
    }

    /**
     * Same as the trying ack, but a payload-type element carrying the current vocoder format is
     * appended before signing.
     */
    @Override
    public final void sendAck2(int seqNum) {
        Debug.debug2(8, "DP[", logTag, "]: Send SoD Ack");
        if (sendAck(seqNum)) {
            return;
        }
        Packet pkt = new Packet();
        pkt.pack8(dpId);
        pkt.pack8(0);
        pkt.pack8(0);
        pkt.pack8(2);                   // length
        pkt.pack8(Protocol.DATA_PROTOCOL_MSG_ACK);
        pkt.pack8(seqNum);
        packVocoder(pkt);
        if (playbackEnabled) {
            signPacket(pkt);
        }
        sendPacket2(pkt);
    }

    /**
     * Appends the location element and then the transmit report. If encrypting the location fails,
     * the packet is dropped without being sent.
     */
    @Override
    public final void sendFloorGrantAck(int seqNum, LocationInfo loc, VoiceQualityTxReport txReport) {
        Debug.debug2(8, "DP[", logTag, "]: Send SoD FloorGrantAck");
        if (sendFloorGrantAck(seqNum, loc)) {
            return;
        }
        Packet pkt = new Packet();
        pkt.pack8(dpId);
        pkt.pack8(0);
        pkt.pack8(0);
        pkt.pack8(2);  // length
        pkt.pack8(Protocol.DATA_PROTOCOL_MSG_FLOOR_GRANT_ACK);
        pkt.pack8(seqNum);
        if (!packLocation(pkt, loc)) {
            return;
        }
        packTxReport(pkt, txReport);
        if (playbackEnabled) {
            signPacket(pkt);
        }
        sendPacket2(pkt);
    }

    @Override
    public final void sendNotifyAck2(int seqNum) {
        Debug.debug2(8, "DP[", logTag, "]: Send SoD NotifyAck");
        if (sendNotifyAck(seqNum)) {
            return;
        }
        Packet pkt = new Packet();
        pkt.pack8(dpId);
        pkt.pack8(0);
        pkt.pack8(0);
        pkt.pack8(2);  // length
        pkt.pack8(Protocol.DATA_PROTOCOL_MSG_NOTIFY_ACK);
        pkt.pack8(seqNum);
        if (playbackEnabled) {
            signPacket(pkt);
        }
        sendPacket2(pkt);
    }

    @Override
    public final void sendRinging(int seqNum) {
        Packet pkt = new Packet();
        pkt.pack8(dpId);
        pkt.pack8(0);
        pkt.pack8(0);
        pkt.pack8(2);  // length
        pkt.pack8(Protocol.DATA_PROTOCOL_MSG_RINGING);
        pkt.pack8(seqNum);
        if (playbackEnabled) {
            signPacket(pkt);
        }
        sendPacket2(pkt);
    }

    @Override
    public final void sendRingingAck(int seqNum) {
        Packet pkt = new Packet();
        pkt.pack8(dpId);
        pkt.pack8(0);
        pkt.pack8(0);
        pkt.pack8(2);  // length
        pkt.pack8(Protocol.DATA_PROTOCOL_MSG_RINGING_ACK);
        pkt.pack8(seqNum);
        if (playbackEnabled) {
            signPacket(pkt);
        }
        sendPacket2(pkt);
    }

    /**
     * The OK packet is sent at once and also returned to the caller after use(). The caller can
     * therefore pass it back later to resendPacket. Cancel and bye are built the same way.
     */
    @Override
    public final Packet createOkPacket(int seqNum) {
        Packet pkt = new Packet();
        pkt.pack8(dpId);
        pkt.pack8(0);
        pkt.pack8(0);
        pkt.pack8(2);  // length
        pkt.pack8(Protocol.DATA_PROTOCOL_MSG_OK);
        pkt.pack8(seqNum);
        packVocoder(pkt);
        if (playbackEnabled) {
            signPacket(pkt);
        }
        pkt.use();
        sendPacket2(pkt);
        return pkt;
    }

    /**
     * The length byte is 3 because a reason byte follows the type and sequence bytes.
     */
    @Override
    public final Packet createCancelPacket(int seqNum, int reason) {
        Packet pkt = new Packet();
        pkt.pack8(dpId);
        pkt.pack8(0);
        pkt.pack8(0);
        pkt.pack8(3);  // length
        pkt.pack8(Protocol.DATA_PROTOCOL_MSG_CANCEL);
        pkt.pack8(seqNum);
        pkt.pack8(reason);
        if (playbackEnabled) {
            signPacket(pkt);
        }
        pkt.use();
        sendPacket2(pkt);
        return pkt;
    }

    @Override
    public final void sendCancelAck(int seqNum) {
        Packet pkt = new Packet();
        pkt.pack8(dpId);
        pkt.pack8(0);
        pkt.pack8(0);
        pkt.pack8(2);  // length
        pkt.pack8(Protocol.DATA_PROTOCOL_MSG_CANCEL_ACK);
        pkt.pack8(seqNum);
        if (playbackEnabled) {
            signPacket(pkt);
        }
        sendPacket2(pkt);
    }

    @Override
    public final Packet createByePacket(int seqNum, int reason) {
        Packet pkt = new Packet();
        pkt.pack8(dpId);
        pkt.pack8(0);
        pkt.pack8(0);
        pkt.pack8(3);  // length
        pkt.pack8(Protocol.DATA_PROTOCOL_MSG_BYE);
        pkt.pack8(seqNum);
        pkt.pack8(reason);
        if (playbackEnabled) {
            signPacket(pkt);
        }
        pkt.use();
        sendPacket2(pkt);
        return pkt;
    }

    @Override
    public final void sendByeAck(int seqNum) {
        Packet pkt = new Packet();
        pkt.pack8(dpId);
        pkt.pack8(0);
        pkt.pack8(0);
        pkt.pack8(2);  // length
        pkt.pack8(Protocol.DATA_PROTOCOL_MSG_BYE_ACK);
        pkt.pack8(seqNum);
        if (playbackEnabled) {
            signPacket(pkt);
        }
        sendPacket2(pkt);
    }

    /**
     * Sent with the floor-request type. It can carry up to two elements: a talker name, and a list
     * of 16-bit source ids under element type 46.
     */
    @Override
    public final void sendTalkerInfo(int seqNum, String talkerName, int[] talkerPri) {
        Packet pkt = new Packet();
        pkt.pack8(dpId);
        pkt.pack8(0);
        pkt.pack8(0);
        pkt.pack8(2);  // length
        pkt.pack8(Protocol.DATA_PROTOCOL_MSG_FLOOR_REQUEST);
        pkt.pack8(seqNum);

        if (talkerName != null) {
            int tmpLen = Helpers.stringToByteArray(talkerName).length;
            if (tmpLen > 72) {
                Debug.debug3(2, "DP[", logTag, "]: talker name too long ", tmpLen);
                tmpLen = 72;
            }

            // The name is cut to 72 bytes. The element length adds the type and sequence
            // bytes, so 72 gives 74.
            pkt.pack8(tmpLen + 2);    // length tlv
            pkt.pack8(Protocol.DATA_PROTOCOL_MSG_TALKER_NAME);
            pkt.pack8(seqNum);
            pkt.packFixedString(talkerName, tmpLen);
        }

        // The element length is 3 plus two bytes per id: type, sequence, count, then the ids. For
        // example, three ids give 3 + 6 = 9.
        if (talkerPri != null) {
            int tmpLen = talkerPri.length;
            pkt.pack8(3 + (tmpLen << 1));  // length tlv
            pkt.pack8(46);
            pkt.pack8(seqNum);
            pkt.pack8(tmpLen);

            for (int sourceId : talkerPri) {
                pkt.pack16(sourceId);
            }
        }

        if (playbackEnabled) {
            signPacket(pkt);
        }
        sendPacket2(pkt);
    }

    /**
     * Deliberately does nothing for this data plane.
     */
    @Override
    public final void onTalkerName(int seqNum, String name) {
        return;
    }

    /**
     * The name is cut to 72 bytes the same way as in sendTalkerInfo. Here, though, it fills the
     * main message rather than an extra element.
     */
    @Override
    public final void sendTalkerName(int sequenceNum, String name) {
        Packet pkt = new Packet();
        int nameLen = Helpers.stringToByteArray(name).length;

        if (nameLen > 72) {
            Debug.debug3(2, "DP[", logTag, "]: talker name too long ", nameLen);
            nameLen = 72;
        }

        pkt.pack8(dpId);
        pkt.pack8(0);
        pkt.pack8(0);
        pkt.pack8(nameLen + 2);  // length
        pkt.pack8(Protocol.DATA_PROTOCOL_MSG_TALKER_NAME);
        pkt.pack8(sequenceNum);
        pkt.packFixedString(name, nameLen);
        if (playbackEnabled) {
            signPacket(pkt);
        }
        sendPacket2(pkt);
    }

    /**
     * The transmit report is sent under the floor-release message type.
     */
    @Override
    public final void sendTxReport(int sequenceNum, VoiceQualityTxReport report) {
        Packet pkt = new Packet();
        pkt.pack8(dpId);
        pkt.pack8(0);
        pkt.pack8(0);
        pkt.pack8(2);  // length
        pkt.pack8(Protocol.DATA_PROTOCOL_MSG_FLOOR_RELEASE);
        pkt.pack8(sequenceNum);
        packTxReport(pkt, report);
        if (playbackEnabled) {
            signPacket(pkt);
        }
        sendPacket2(pkt);
    }

    @Override
    public final void sendFloorTakenAck(int seqNum) {
        Packet pkt = new Packet();
        pkt.pack8(dpId);
        pkt.pack8(0);
        pkt.pack8(0);
        pkt.pack8(2);  // length
        pkt.pack8(Protocol.DATA_PROTOCOL_MSG_FLOOR_TAKEN_ACK);
        pkt.pack8(seqNum);
        if (playbackEnabled) {
            signPacket(pkt);
        }
        sendPacket2(pkt);
    }

    /**
     * Carries location, receive report and vocoder format under the floor-taken-ping type.
     * sendRxReportAlt builds the same contents under the floor-idle-ack type. Both drop the packet
     * if location encryption fails.
     */
    @Override
    public final void sendRxReport(int seqNumber, LocationInfo loc, VoiceQualityRxReport report) {
        Packet pkt = new Packet();
        pkt.pack8(dpId);
        pkt.pack8(0);
        pkt.pack8(0);
        pkt.pack8(2);  // length
        pkt.pack8(Protocol.DATA_PROTOCOL_MSG_FLOOR_TAKEN_PING);
        pkt.pack8(seqNumber);

        if (!packLocation(pkt, loc)) {
            return;
        }

        packRxReport(pkt, report);
        packVocoder(pkt);
        if (playbackEnabled) {
            signPacket(pkt);
        }
        sendPacket2(pkt);
    }

    @Override
    public final void sendRxReportAlt(int seqNumber, LocationInfo loc, VoiceQualityRxReport report) {
        Packet pkt = new Packet();
        pkt.pack8(dpId);
        pkt.pack8(0);
        pkt.pack8(0);
        pkt.pack8(2);  // length
        pkt.pack8(Protocol.DATA_PROTOCOL_MSG_FLOOR_IDLE_ACK);
        pkt.pack8(seqNumber);

        if (!packLocation(pkt, loc)) {
            return;
        }

        packRxReport(pkt, report);
        packVocoder(pkt);
        if (playbackEnabled) {
            signPacket(pkt);
        }
        sendPacket2(pkt);
    }

    @Override
    public final void sendFloorDenyAck(int seqNum) {
        Packet pkt = new Packet();
        pkt.pack8(dpId);
        pkt.pack8(0);
        pkt.pack8(0);
        pkt.pack8(2);  // length
        pkt.pack8(Protocol.DATA_PROTOCOL_MSG_FLOOR_DENY_ACK);
        pkt.pack8(seqNum);
        if (playbackEnabled) {
            signPacket(pkt);
        }
        sendPacket2(pkt);
    }

    @Override
    public final void sendFloorRevokeAck(int seqNum) {
        Packet pkt = new Packet();
        pkt.pack8(dpId);
        pkt.pack8(0);
        pkt.pack8(0);
        pkt.pack8(2);  // length
        pkt.pack8(Protocol.DATA_PROTOCOL_MSG_FLOOR_REVOKE_ACK);
        pkt.pack8(seqNum);
        if (playbackEnabled) {
            signPacket(pkt);
        }
        sendPacket2(pkt);
    }

    /**
     * Unlike the other messages, the length byte is 1 because only the type byte 3 follows, with
     * no sequence number.
     */
    @Override
    public final void sendClose() {
        Packet pkt = new Packet();
        pkt.pack8(dpId);
        pkt.pack8(0);
        pkt.pack8(0);
        pkt.pack8(1);  // length
        pkt.pack8(3);
        if (playbackEnabled) {
            signPacket(pkt);
        }
        sendPacket2(pkt);
    }

    /**
     * The emergency state is sent as its enum ordinal in one byte, so the length byte is 3.
     */
    @Override
    public final void sendEmergencyState(int sequenceNum, EmergencyState emergencyState) {
        Packet pkt = new Packet();
        pkt.pack8(dpId);
        pkt.pack8(0);
        pkt.pack8(0);
        pkt.pack8(3);  // length
        pkt.pack8(Protocol.DATA_PROTOCOL_MSG_EMERGENCY_STATE);
        pkt.pack8(sequenceNum);
        pkt.pack8(emergencyState.ordinal());
        if (playbackEnabled) {
            signPacket(pkt);
        }
        sendPacket2(pkt);
    }

    @Override
    public final void sendEmergencyStateAck(int seqNum) {
        Packet pkt = new Packet();
        pkt.pack8(dpId);
        pkt.pack8(0);
        pkt.pack8(0);
        pkt.pack8(2);  // length
        pkt.pack8(Protocol.DATA_PROTOCOL_MSG_EMERGENCY_STATE_ACK);
        pkt.pack8(seqNum);
        if (playbackEnabled) {
            signPacket(pkt);
        }
        sendPacket2(pkt);
    }

    /**
     * A packet that was signed before is signed again, and signPacket first strips the old
     * trailer. This keeps a single signature on the packet each time it is resent.
     */
    @Override
    public final void resendPacket(Packet pkt, int currTime) {
        if (pkt == null) {
            Debug.debug2(2, "DP[", logTag, "]: packet was null in resendPacket");
            return;
        }

        if (pkt.signed) {
            Debug.debug2(8, "DP[", logTag, "]: Re-signing packet");
            signPacket(pkt);
        }

        pkt.use();
        sendPacket2(pkt);
    }

    /**
     * Appends a location element and returns false only when encryption fails. The caller must
     * then abandon the packet. A null location appends nothing and returns true.
     */
    private boolean packLocation(Packet pkt, LocationInfo loc) {
        // The 20-byte length counts type, counter and reserved bytes (3) plus the 17-byte body: 1
        // valid, 4 latitude, 4 longitude and four 2-byte fields. Encryption adds 15 padding bytes,
        // giving 35.
        if (loc != null) {
            if (encrypted) {
                pkt.pack8(35);
            } else {
                pkt.pack8(20);
            }

            pkt.pack8(Protocol.DATA_PROTOCOL_MSG_LOCATION_V9);
            pkt.pack8(rxBlobCount);
            pkt.pack8(0);

            // dataStart marks the first body byte. With encryption, the 17 body bytes plus 15
            // padding bytes form the 32 bytes encrypted in place below.
            int dataStart = pkt.len;
            pkt.pack8(loc.valid);
            pkt.pack32(loc.latitude);
            pkt.pack32(loc.longitude);
            pkt.pack16(loc.altitude);
            pkt.pack16(loc.heading);
            pkt.pack16(loc.speed);
            pkt.pack16(loc.accuracy);

            if (encrypted) {
                // Pad for extra 15 bytes of encryption
                for (int i = 0; i < 15; i++) {
                    pkt.pack8(0);
                }

                // rxBlobCount, which was also written into the element, is passed as the counter
                // for encryption. It is advanced only after the element has been fully built.
                if (!voicePrivacy.encryptCallData(channelId, rxBlobCount, 30,
                        pkt.data, dataStart, 32)) {
                    Debug.debug2(1, "DP[", logTag, "]: Encrypt Failure in Location IE");
                    callbacks.onStatus(2);
                    return false;
                }
            }

            rxBlobCount++;
        }
        return true;
    }

    /**
     * The value byte is the masked vocoder format plus 128, so the top bit is set. packVoiceBlob
     * writes the same element for a vocoder id it is given.
     */
    private void packVocoder(Packet pkt) {
        pkt.pack8(2);
        pkt.pack8(Protocol.DATA_PROTOCOL_MSG_PAYLOAD_TYPE);
        pkt.pack8(128 + (voice.getVocoderFormat() & Protocol.VOCODER_FORMAT_MASK));
    }

    /**
     * Frame layout: channel id, sequence number, length byte, then audio. With encryption, the
     * length also counts the pad-length byte and the padding. For example, 20 audio bytes with 4
     * padding bytes give 20 + 4 + 1 = 25.
     */
    @Override
    protected final void packVoiceBlob(Packet pkt, int vocoderId, int seqNum, Voice.VoiceBlob blob) {
        pkt.pack8(dpId);
        pkt.pack8(seqNum);

        if (encrypted) {
            pkt.pack8(blob.length + blob.padLength + 1);
            pkt.pack8(blob.padLength);
            pkt.packData(blob.data, 0, blob.length + blob.padLength);
        } else {
            pkt.pack8(blob.length);
            pkt.packData(blob.data, 0, blob.length);
        }

        // At most one pending signal element is placed into each voice frame. It is freed once its
        // bytes have been copied.
        SigPacket sig = nextPendingSig();
        if (sig != null) {
            pkt.packData(sig.data, 0, sig.length);
            freeSigPacket(sig);
        }

        pkt.pack8(2);
        pkt.pack8(Protocol.DATA_PROTOCOL_MSG_PAYLOAD_TYPE);
        pkt.pack8(128 + (vocoderId & Protocol.VOCODER_FORMAT_MASK));
        if (playbackEnabled) {
            signPacket(pkt);
        }
    }

    /**
     * Any leftover socket is released first. Without valid parameters and an address, the method
     * returns with no socket.
     */
    @Override
    protected final void reconnect() {
        if (socket != null) {
            Debug.debug2(1, "DP[", logTag, "]: Old socket still around. Cleaning up");
            socket.close();
            network.freeUdpSocket(socket);
            socket = null;
        }

        if (params == null || params.address == null) {
            Debug.debug2(1, "DP[", logTag, "]: desc==null in trySocketConnect");
            return;
        }

        socket = network.createUdpSocket();
        if (socket == null) {
            return;
        }

        socket.registerListener(socketListener);

        // The priority is applied as the socket's type-of-service only when it fits in one byte
        // and is non-zero.
        if (priority > 0 && priority < 256) {
            socket.setTos(priority);
        }

        Debug.debug7(8, "DP[", logTag, "]: Connect data socket to addr=",
                Helpers.toHexString(params.address), ", port=", params.port, ", callid=", dpId);

        // If the connect fails, the socket is closed and freed again. The plane then has no socket
        // until the next reconnect or descriptor update.
        if (!socket.connect(params.addressType, params.address, params.port, 5)) {
            socket.close();
            network.freeUdpSocket(socket);
            socket = null;
            socketReady = false;
        }
    }

    /**
     * Bytes 4 and 5 are the message type and sequence number. This relies on every caller having
     * packed the four-byte header first.
     */
    private void sendPacket2(Packet pkt) {
        sendSignal(pkt, pkt.data[4], pkt.data[5]);
    }

    /**
     * Parses a received frame: a 16-bit id that must equal dpId, a vocoder id byte, and an audio
     * length byte. The audio comes next, and trailing signal elements follow it.
     */
    @Override
    protected final void sendPacket(Packet pkt) {
        if (pkt.len < 4) {
            Debug.debug3(2, "DP[", logTag, "]: invalid length packet ", pkt.len);
            return;
        }

        int addr = pkt.unpack16();
        if (addr != dpId) {
            Debug.debug5(2, "DP[", logTag, "]: Dropping packet with invalid callid: ",
                addr, " != ", dpId);
            return;
        }

        byte[] data = null;
        int vocoderId = pkt.unpack8();

        int pktLen = pkt.unpack8();
        int padLen = 0;

        if (pktLen > 0) {
            int remaining = (pkt.len - 4);

            // If the frame is shorter than its length byte claims, it is dropped. rxSeq still
            // advances modulo 256, so 255 wraps to 0.
            if (remaining < pktLen) {
                Debug.debug5(2, "DP[", logTag, "]: dropping invalid frame: ",
                        pkt.pktNum, ":", pkt.len);
                rxSeq = (rxSeq + 1) % 256;
                return;
            }

            try {
                // On an encrypted frame, the first counted byte is the pad length. Continuing the
                // 25-byte example: the pad is 4, 24 bytes are read, and 20 bytes of audio with 4
                // padding bytes are delivered.
                if (encrypted) {
                    padLen = pkt.unpack8();
                    pktLen--;
                }

                data = pkt.unpackData(pktLen);
            } catch (IndexOutOfBoundsException ex) {
                Debug.debug2(1, "DP[", logTag, "]: voice data packing invalid");
                Debug.exception(ex);
                rxSeq = (rxSeq + 1) % 256;
            }
        }

        // The signature is checked only when playbackEnabled is set. A failed check suppresses
        // both the signal processing and the audio.
        boolean accepted = !playbackEnabled || verifySignature(pkt);
        if (accepted) {
            processSignals(pkt, pkt.len);
        }

        if (accepted && pktLen > 0 && data != null) {
            onAudioPacket(vocoderId, pkt.len, pktLen - padLen, padLen, data, encrypted);
        }
    }

    /**
     * The signature trailer is 30 bytes: length, type, a 4-byte counter and a 24-byte HMAC.
     * Cutting len by 30 on an already signed packet removes the old trailer before the new one is
     * added.
     */
    private void signPacket(Packet pkt) {
        if (pkt.signed) {
            pkt.len -= 30;
        }
        voicePrivacy.signSodPacketHmac(channelId, pkt);
        pkt.signed = true;
    }

    /**
     * Walks the remaining elements as length, type, value, without consuming them. Each
     * non-signature element is skipped by its length minus the type byte already read. For a
     * type-11 element, marker points at its length byte, and the 4-byte counter and 24-byte
     * signature are checked over the packet.
     */
    private boolean verifySignature(Packet pkt) {
        boolean verified = false;
        int len1;
        int type;
        int marker;
        int counter;
        byte[] sig;
        int oldLoc = pkt.loc;

        try {
            while (pkt.room()) {
                len1 = pkt.unpack8();
                type = pkt.unpack8();
                marker = pkt.loc - 2;
                if (type == 11) {
                    counter = pkt.unpack32();
                    sig = pkt.unpackData(24);
                    verified = voicePrivacy.verifySodHmacSignature(channelId, pkt, marker,
                        counter, sig);
                } else {
                    pkt.loc += (len1 - 1);
                }
            }
        } catch (IndexOutOfBoundsException ex) {
            Debug.exception(ex);
        }

        // The read position is restored so processSignals can parse the same elements. The result
        // is whatever the last type-11 element found gave, and it is false if there was none.
        pkt.loc = oldLoc;
        if (!verified) {
            Debug.debug2(2, "DP[", logTag, "]: Signature failed");
        }
        return verified;
    }
}
