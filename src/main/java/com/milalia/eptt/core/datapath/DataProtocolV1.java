/*
 * Builds and parses the per-call data path of a voice session over UDP. Most outgoing signals are
 * a three-byte header (dpId and two zero bytes) followed by an element of length, type and usually
 * an id. When ackRequired is set they are signed, then passed to sendSignal through sendPacket,
 * which reads the type and id from bytes 4 and 5. Voice frames from sendVoiceBlob carry the voice
 * bytes, one queued signal and a vocoder-format element. Incoming packets are matched against dpId
 * and their voice data split out. The signature is verified when ackRequired is set, and the
 * signals and voice are then handed to the superclass. onConnectionLost_socket rebuilds the socket
 * whenever the remote descriptor changes.
 */
package com.milalia.eptt.core.datapath;

import com.milalia.eptt.core.common.EmergencyState;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.common.VoiceQualityRxReport;
import com.milalia.eptt.core.common.VoiceQualityTxReport;
import com.milalia.eptt.core.events.EventQueue;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.Voice;
import com.milalia.eptt.core.platform.VoicePrivacy;
import com.milalia.eptt.core.protocol.PeerIdentity;

import java.util.UUID;

/**
 * Fills in the packet-layout hooks of VoiceSession. The fields it reads (dpId, socket,
 * remoteEndpoint, encrypted, ackRequired, sigCount, rxSeq, callMode) are inherited.
 */
public final class DataProtocolV1 extends VoiceSession {
    public DataProtocolV1(int sessionId,
                          EventQueue events,
                          Network network,
                          Voice voice,
                          VoicePrivacy voicePrivacy) {
        super(sessionId, events, network, voice, voicePrivacy);
    }

    /**
     * Only adds a log line; the result is whatever VoiceSession.startFt1 returns.
     */
    @Override
    public final boolean startFt1(int callId, PeerIdentity desc, int floorTimeOut, boolean maySend, int qci, UUID ridFt1) {
        boolean result = false;
        Debug.debug2(8, "DP[", sessionId, "]: start FT1");
        result = super.startFt1(callId, desc, floorTimeOut, maySend, qci, ridFt1);
        return result;
    }

    /**
     * Ignored while the session is not running. When desc no longer matches remoteEndpoint, the
     * old socket is closed and freed first, so onConnectionLost_socket finds none left and opens a
     * fresh one to the new address. A matching descriptor leaves the socket untouched.
     */
    public final void updateDescriptor(PeerIdentity desc) {
        if (!running) {
            Debug.debug2(8, "DP[", sessionId, "]: not running in update desc");
            return;
        }

        if (!desc.matches(remoteEndpoint)) {
            Debug.debug2(2, "DP[", sessionId, "]: desc changed. re-connect socket");

            if (socket != null) {
                socket.close();
                network.freeUdpSocket(socket);
                socket = null;
            }
            remoteEndpoint = desc;
            onConnectionLost_socket();
        }
    }


    @Override
    public final void stopSession() {
        super.stopSession();
    }

    /**
     * Sends type 0x06 with element length 2 (type and id) unless the superclass reports id as
     * already sent. The same header and sign-then-send pattern repeats in the handlers below, with
     * only the type and any extra bytes changing.
     */
    @Override
    public final void onFloorRequestTimeout(int id) {
        Debug.debug2(8, "DP[", sessionId, "]: Send SoD TryingAck");
        if (!isTryingAckDuplicate(id)) {
            Packet pkt = new Packet();
            // dpId and two zero bytes, in the positions where sendVoiceBlob writes dpId, vdata and
            // the voice length.
            pkt.pack8(dpId);
            pkt.pack8(0x00);
            pkt.pack8(0x00);
            pkt.pack8(0x02);
            pkt.pack8(0x06);
            pkt.pack8(id);
            // Signing stays last because the signature is appended after the packed elements;
            // signPacket trims the last 30 bytes when it re-signs.
            if (ackRequired)
                signPacket(pkt);
            sendPacket(pkt);
        }
    }

    @Override
    public final void onFloorGrantTimeout(int id) {
        Debug.debug2(8, "DP[", sessionId, "]: Send SoD Ack");
        // Type 0x07 also carries the vocoder-format element after the id.
        if (!isAckDuplicate(id)) {
            Packet pkt = new Packet();
            pkt.pack8(dpId);
            pkt.pack8(0x00);
            pkt.pack8(0x00);
            pkt.pack8(0x02);
            pkt.pack8(0x07);
            pkt.pack8(id);
            packVocoderFormat(pkt);
            if (ackRequired)
                signPacket(pkt);
            sendPacket(pkt);
        }
    }

    /**
     * Type 0x08 followed by the location and tx-report elements. If location encryption fails,
     * packLocation has already reported the error and nothing is sent.
     */
    @Override
    public final void sendLocationWithTxReport(int id, LocationInfo loc, VoiceQualityTxReport rep) {
        Debug.debug2(8, "DP[", sessionId, "]: Send SoD FloorGrantAck");
        if (!isLocationDuplicate(id, loc)) {
            Packet pkt = new Packet();
            pkt.pack8(dpId);
            pkt.pack8(0x00);
            pkt.pack8(0x00);
            pkt.pack8(0x02);
            pkt.pack8(0x08);
            pkt.pack8(id);
            if (!packLocation(pkt, loc))
                return;
            packTxReport(pkt, rep);
            if (ackRequired)
                signPacket(pkt);
            sendPacket(pkt);
        }
    }

    @Override
    public final void onFloorIdleTimeout(int id) {
        Debug.debug2(8, "DP[", sessionId, "]: Send SoD NotifyAck");
        if (!isNotifyAckDuplicate(id)) {
            Packet pkt = new Packet();
            pkt.pack8(dpId);
            pkt.pack8(0);
            pkt.pack8(0);
            pkt.pack8(0x02);
            pkt.pack8(0x05);
            pkt.pack8(id);
            if (ackRequired)
                signPacket(pkt);
            sendPacket(pkt);
        }
    }

    /**
     * No duplicate check guards this send, so every call emits a packet; the same holds for the
     * handlers below.
     */
    @Override
    public final void onRevokeTimeout(int id) {
        Packet pkt = new Packet();
        pkt.pack8(dpId);
        pkt.pack8(0x00);
        pkt.pack8(0x00);
        pkt.pack8(0x02);
        pkt.pack8(0x1c);
        pkt.pack8(id);
        if (ackRequired)
            signPacket(pkt);
        sendPacket(pkt);
    }

    @Override
    public final void onEmergencyTimeout(int id) {
        Packet pkt = new Packet();
        pkt.pack8(dpId);
        pkt.pack8(0x00);
        pkt.pack8(0x00);
        pkt.pack8(0x02);
        pkt.pack8(0x1d);
        pkt.pack8(id);
        if (ackRequired)
            signPacket(pkt);
        sendPacket(pkt);
    }

    /**
     * Sends type 0x1a with the vocoder element and returns that same Packet. use() is called
     * before sending, as dispatchPacket does on each resend.
     */
    @Override
    public final Packet buildSignalPacket(int id) {
        Packet pkt = new Packet();
        pkt.pack8(dpId);
        pkt.pack8(0x00);
        pkt.pack8(0x00);
        pkt.pack8(0x02);
        pkt.pack8(0x1a/*26*/);
        pkt.pack8(id);
        packVocoderFormat(pkt);
        if (ackRequired)
            signPacket(pkt);
        pkt.use();
        sendPacket(pkt);
        return pkt;
    }

    /**
     * Element length 3 because talkerNameType adds one value byte after the type and id.
     */
    @Override
    public final Packet buildPacket(int id, int talkerNameType) {
        Packet pkt = new Packet();
        pkt.pack8(dpId);
        pkt.pack8(0x00);
        pkt.pack8(0x00);
        pkt.pack8(0x03);
        pkt.pack8(0x16/*22*/);
        pkt.pack8(id);
        pkt.pack8(talkerNameType);
        if (ackRequired)
            signPacket(pkt);
        pkt.use();
        sendPacket(pkt);
        return pkt;
    }

    @Override
    public final void onTalkerNameTimeout(int id) {
        Packet pkt = new Packet();
        pkt.pack8(dpId);
        pkt.pack8(0x00);
        pkt.pack8(0x00);
        pkt.pack8(0x02);
        pkt.pack8(0x17/*23*/);
        pkt.pack8(id);
        if (ackRequired)
            signPacket(pkt);
        sendPacket(pkt);

    }

    /**
     * Element length 3 because audioMode adds one value byte after the type and id.
     */
    @Override
    public final Packet buildAudioPacket(int id, int audioMode) {
        Packet pkt = new Packet();
        pkt.pack8(dpId);
        pkt.pack8(0x00);
        pkt.pack8(0x00);
        pkt.pack8(0x03);
        pkt.pack8(0x18/*24*/);
        pkt.pack8(id);
        pkt.pack8(audioMode);
        if (ackRequired)
            signPacket(pkt);
        pkt.use();
        sendPacket(pkt);
        return pkt;
    }

    @Override
    public final void onHelloTimeout(int id) {
        Packet pkt = new Packet();
        pkt.pack8(dpId);
        pkt.pack8(0x00);
        pkt.pack8(0x00);
        pkt.pack8(0x02);
        pkt.pack8(0x19/*25*/);
        pkt.pack8(id);
        if (ackRequired)
            signPacket(pkt);
        sendPacket(pkt);
    }

    /**
     * Talker name is capped at 72 bytes and its IE length is bytes + 2 (type, id): a 5-byte name
     * gives 7. Desc IE length is 3 + 2·count: 3 descs give 9. A null argument leaves its IE out.
     */
    @Override
    public final void sendNotify(int id, String talkerName, int[] descs) {
        Packet pkt = new Packet();
        pkt.pack8(dpId);
        pkt.pack8(0x00);
        pkt.pack8(0x00);
        pkt.pack8(0x02);
        pkt.pack8(0x0d);
        pkt.pack8(id);
        if (talkerName != null) {
            int namelen = Helpers.stringToByteArray(talkerName).length;
            if (namelen > 72) {
                Debug.debug3(2, "DP[", sessionId, "]: talker name too long ", namelen);
                namelen = 72;
            }
            pkt.pack8(namelen + 2);
            pkt.pack8(0x2f);
            pkt.pack8(id);
            pkt.packFixedString(talkerName, namelen);
        }
        if (descs != null) {
            int count = descs.length;
            pkt.pack8(3 + (count << 1));
            pkt.pack8(0x2e);
            pkt.pack8(id);
            pkt.pack8(count);
            for (int desc : descs)
                pkt.pack16(desc);
        }
        if (ackRequired)
            signPacket(pkt);
        sendPacket(pkt);
    }

    /**
     * No separate signal element is written: the talker-name element starts at byte 3, so
     * sendPacket reports 0x2f and callId as the signal type and id. The length is capped at 72
     * like in sendNotify, so a 10-byte name gives element length 12.
     */
    @Override
    public final void sendFloorTakenName(int callId, String ft) {
        Packet pkt = new Packet();
        int strLen = Helpers.stringToByteArray(ft).length;
        if (strLen > 72) {
            Debug.debug3(2, "DP[", sessionId, "]: talker name too long ", strLen);
            strLen = 72;
        }
        pkt.pack8(dpId);
        pkt.pack8(0);
        pkt.pack8(0);
        pkt.pack8(strLen + 2);
        pkt.pack8(0x2f);
        pkt.pack8(callId);
        pkt.packFixedString(ft, strLen);
        if (ackRequired)
            signPacket(pkt);
        sendPacket(pkt);
    }

    /**
     * Type 0x10 followed directly by the tx-report element.
     */
    @Override
    public final void sendTxQualityReport(int id, VoiceQualityTxReport rep) {
        Packet pkt = new Packet();
        pkt.pack8(dpId);
        pkt.pack8(0x00);
        pkt.pack8(0x00);
        pkt.pack8(0x02);
        pkt.pack8(0x10);
        pkt.pack8(id);
        packTxReport(pkt, rep);
        if (ackRequired)
            signPacket(pkt);
        sendPacket(pkt);
    }

    @Override
    public final void onDisconnect(int id) {
        Packet pkt = new Packet();
        pkt.pack8(dpId);
        pkt.pack8(0);
        pkt.pack8(0);
        pkt.pack8(0x02);
        pkt.pack8(0x0f);
        pkt.pack8(id);
        if (ackRequired)
            signPacket(pkt);
        sendPacket(pkt);
    }

    /**
     * Order is location, rx report, vocoder format, and a failed location encryption aborts the
     * send. It differs from sendRxQualityLocationV13 only in type 0x0c versus 0x12.
     */
    @Override
    public final void sendRxQualityLocation(int id, LocationInfo loc, VoiceQualityRxReport rep) {
        Packet pkt = new Packet();
        pkt.pack8(dpId);
        pkt.pack8(0x00);
        pkt.pack8(0x00);
        pkt.pack8(0x02);
        pkt.pack8(0x0c);
        pkt.pack8(id);
        if (!packLocation(pkt, loc))
            return;
        packRxReport(pkt, rep);
        packVocoderFormat(pkt);
        if (ackRequired)
            signPacket(pkt);
        sendPacket(pkt);
    }

    @Override
    public final void sendRxQualityLocationV13(int id, LocationInfo loc, VoiceQualityRxReport rep) {
        Packet pkt = new Packet();
        pkt.pack8(dpId);
        pkt.pack8(0x00);
        pkt.pack8(0x00);
        pkt.pack8(0x02);
        pkt.pack8(0x12);
        pkt.pack8(id);
        if (!packLocation(pkt, loc))
            return;
        packRxReport(pkt, rep);
        packVocoderFormat(pkt);
        if (ackRequired)
            signPacket(pkt);
        sendPacket(pkt);
    }

    @Override
    public final void onRingingTimeout(int id) {
        Packet pkt = new Packet();
        pkt.pack8(dpId);
        pkt.pack8(0);
        pkt.pack8(0);
        pkt.pack8(0x02);
        pkt.pack8(0x13);
        pkt.pack8(id);
        if (ackRequired)
            signPacket(pkt);
        sendPacket(pkt);
    }

    @Override
    public final void onCancelTimeout(int id) {
        Packet pkt = new Packet();
        pkt.pack8(dpId);
        pkt.pack8(0);
        pkt.pack8(0);
        pkt.pack8(0x02);
        pkt.pack8(0x15);
        pkt.pack8(id);
        if (ackRequired)
            signPacket(pkt);
        sendPacket(pkt);
    }

    /**
     * Element length 1 covers only the type byte 0x03; no id byte follows.
     */
    @Override
    public final void onConnectionLost() {
        Packet pkt = new Packet();
        pkt.pack8(dpId);
        pkt.pack8(0x00);
        pkt.pack8(0x00);
        pkt.pack8(0x01);
        pkt.pack8(0x03);
        if (ackRequired)
            signPacket(pkt);
        sendPacket(pkt);
    }

    /**
     * The state goes on the wire as its enum ordinal, so the first EmergencyState constant sends 0
     * and reordering the constants changes the bytes sent.
     */
    @Override
    public final void sendEmergencyState(int id, EmergencyState state) {
        Packet pkt = new Packet();
        pkt.pack8(dpId);
        pkt.pack8(0);
        pkt.pack8(0);
        pkt.pack8(0x03);
        pkt.pack8(0x25/*37*/);
        pkt.pack8(id);
        pkt.pack8(state.ordinal());
        if (ackRequired)
            signPacket(pkt);
        sendPacket(pkt);
    }

    @Override
    public final void onEmergencyStateTimeout(int id) {
        Packet pkt = new Packet();
        pkt.pack8(dpId);
        pkt.pack8(0);
        pkt.pack8(0);
        pkt.pack8(0x02);
        pkt.pack8(0x26/*38*/);
        pkt.pack8(id);
        if (ackRequired)
            signPacket(pkt);
        sendPacket(pkt);

    }


    /**
     * Re-sends a packet built earlier. A signed packet is signed again because signPacket strips
     * the old 30-byte signature and appends a fresh one; an unsigned one goes out as is.
     */
    @Override
    public final void dispatchPacket(Packet pkt, int siblingSubType) {
        if (pkt == null) {
            Debug.debug2(2, "DP[", sessionId, "]: packet was null in resendPacket");
            return;
        }

        if (pkt.signed) {
            Debug.debug2(8, "DP[", sessionId, "]: Re-signing packet");
            signPacket(pkt);
        }
        pkt.use();
        sendPacket(pkt);
    }

    /**
     * Appends the location element: type 0x1e, sigCount and a zero byte ahead of 17 bytes of
     * fields (1+4+4+2+2+2+2), so its length byte is 3 + 17 = 20 (0x14). When encrypted, 15 zero
     * bytes pad the fields to 32, giving 35 (0x23), and those 32 bytes from off are encrypted in
     * place. Returns false only on encryption failure, after onError(2); a null loc adds nothing
     * and returns true.
     */
    private boolean packLocation(Packet pkt, LocationInfo loc) {
        if (loc != null) {
            if (encrypted)
                pkt.pack8(0x23);
            else
                pkt.pack8(0x14);
            pkt.pack8(0x1e);
            // sigCount is both written here and passed to encryptCallData. It is incremented only
            // after a location element is packed successfully, so the next element gets the next
            // value.
            pkt.pack8(sigCount);
            pkt.pack8(0);
            int off = pkt.len;
            pkt.pack8(loc.valid);
            pkt.pack32(loc.latitude);
            pkt.pack32(loc.longitude);
            pkt.pack16(loc.altitude);
            pkt.pack16(loc.heading);
            pkt.pack16(loc.speed);
            pkt.pack16(loc.accuracy);
            if (encrypted) {
                // pad the location block to 32 bytes before encrypting it in place
                for (int i = 0; i < 15; i++)
                    pkt.pack8(0);
                // 30 here equals the element type 0x1e written above.
                if (!voicePrivacy.encryptCallData(sessionId, sigCount, 30, pkt.data, off, 32)) {
                    Debug.debug2(1, "DP[", sessionId, "]: Encrypt Failure in Location IE");
                    listener.onError(2);
                    return false;
                }
            }
            sigCount++;
        }
        return true;
    }

    /**
     * Vocoder element: length 2, type 0x29, then the format in the low five bits with the top bit
     * set, so format 5 gives 0x85 and format 37 also gives 0x85.
     */
    private void packVocoderFormat(Packet pkt) {
        pkt.pack8(0x02);
        pkt.pack8(0x29/*41*/);
        pkt.pack8((0x80) + (voice.getVocoderFormat() & 31));
    }


    /**
     * Fills pkt with a voice frame but does not send it. Encrypted frames add a pad-length byte
     * and count it in the length, so 20 voice bytes with 4 pad bytes give 25. The trailing vocoder
     * element uses siblingSubType instead of the voice format, and signing comes last.
     */
    @Override
    protected final void sendVoiceBlob(Packet pkt, int siblingSubType, int vdata, Voice.VoiceBlob vblob) {
        pkt.pack8(dpId);
        pkt.pack8(vdata);
        if (encrypted) {
            pkt.pack8(vblob.length + vblob.padLength + 1);
            pkt.pack8(vblob.padLength);
            pkt.packData(vblob.data, 0, vblob.length + vblob.padLength);
        } else {
            pkt.pack8(vblob.length);
            pkt.packData(vblob.data, 0, vblob.length);
        }
        // At most one queued signal rides along per voice frame; its buffer is released once
        // copied.
        SigPacket sig = dequeueSigPacket();
        if (sig != null) {
            pkt.packData(sig.data, 0, sig.length);
            releaseSigPacket(sig);
        }
        pkt.pack8(0x02);
        pkt.pack8(0x29/*41*/);
        pkt.pack8((0x80) + (siblingSubType & 31));
        if (ackRequired)
            signPacket(pkt);
    }

    /**
     * Rebuilds the UDP socket. It clears gotOffline, frees any leftover socket, and stops without
     * a socket when there is no remote address. The TOS is set only for callMode in 1..255, the
     * values one byte can carry besides zero. If connect returns false, the new socket is closed
     * and freed, leaving socket null.
     */
    @Override
    protected final void onConnectionLost_socket() {
        gotOffline = false;
        if (socket != null) {
            Debug.debug2(1, "DP[", sessionId, "]: Old socket still around. Cleaning up");
            socket.close();
            network.freeUdpSocket(socket);
            socket = null;
        }
        if ((remoteEndpoint == null) || (remoteEndpoint.address == null)) {
            Debug.debug2(1, "DP[", sessionId, "]: desc==null in trySocketConnect");
            return;
        }

        socket = network.createUdpSocket();
        if (socket == null)
            return;
        socket.registerListener(socketListener);
        if ((callMode > 0) && (callMode < 256))
            socket.setTos(callMode);
        Debug.debug7(8, "DP[", sessionId, "]: Connect data socket to addr=", Helpers.toHexString(remoteEndpoint.address), ", port=", remoteEndpoint.port, ", callid=", dpId);
        if (socket.connect(remoteEndpoint.addressType, remoteEndpoint.address, remoteEndpoint.port, 5))
            return;
        socket.close();
        network.freeUdpSocket(socket);
        socket = null;
    }

    private void sendPacket(Packet pkt) {
        // byte 4 holds the signal type, byte 5 its id
        sendSignal(pkt, pkt.data[4], pkt.data[5]);
    }

    /**
     * Reads a two-byte call id, vdata and the voice length. A packet shorter than 4 bytes or with
     * a different call id is dropped without touching rxSeq.
     */
    @Override
    protected final void handleIncomingPacket(Packet pkt) {
        int padLen = 0;
        if (pkt.len < 4) {
            Debug.debug3(2, "DP[", sessionId, "]: invalid length packet ", pkt.len);
            return;
        }
        int callId = pkt.unpack16();
        if (callId != dpId) {
            Debug.debug5(2, "DP[", sessionId, "]: Dropping packet with invalid callid: ", callId, " != ", dpId);
            return;
        }
        int vdata = pkt.unpack8();
        int vlen = pkt.unpack8();
        byte[] buf = null;
        // A voice length reaching past the packet drops it but still advances rxSeq modulo 256, so
        // 255 wraps to 0.
        if (vlen > 0) {
            if (pkt.len < 4 + vlen) {
                Debug.debug5(2, "DP[", sessionId, "]: dropping invalid frame: ", pkt.pktNum, ":", pkt.len);
                rxSeq = (rxSeq + 1) % 256;
                return;
            }

            try {
                // Encrypted frames start with the pad-length byte, which is counted in vlen. A
                // length of 25 with pad 4 yields a 24-byte buffer and 20 voice bytes passed to
                // receiveVoice.
                if(encrypted) {
                    padLen = pkt.unpack8();
                    vlen--;
                }
                buf = pkt.unpackData(vlen);
            } catch (IndexOutOfBoundsException e) {
                Debug.debug2(1, "DP[", sessionId, "]: voice data packing invalid");
                Debug.exception(e);
                rxSeq = (rxSeq + 1) % 256;
            }
        }
        // Without ackRequired every packet counts as verified; otherwise both signals and voice
        // are dropped when the signature check fails.
        boolean verified = !ackRequired || verifyPacketSignature(pkt);
        if (verified)
            processSignals(pkt, pkt.len);
        if (verified && (vlen > 0) && (buf != null))
            receiveVoice(vdata, pkt.len, vlen - padLen, padLen, buf, encrypted);
    }

    /**
     * The 30 bytes match what verifyPacketSignature reads: a length byte, type 0x0b, a 4-byte seq
     * and a 24-byte HMAC.
     */
    private void signPacket(Packet pkt) {
        // drop the previous 30-byte signature before signing again
        if (pkt.signed)
            pkt.len -= 30;
        voicePrivacy.signSodPacketHmac(sessionId, pkt);
        pkt.signed = true;
    }

    /**
     * Walks the elements from the current read position. Each length byte counts the type and the
     * rest, so a non-signature element is skipped by len - 1 after its type is read. For type
     * 0x0b, start points at that element's length byte, and the last such element decides the
     * result (false if there is none). A read past the end stops the walk, and loc is restored so
     * processSignals parses from the same place.
     */
    private boolean verifyPacketSignature(Packet pkt) {
        boolean result;
        int oldLoc = pkt.loc;
        int len, t;
        int seq;
        int start;
        byte[] hmac;

        result = false;
        try {
            while (pkt.room()) {
                len = pkt.unpack8();
                t = pkt.unpack8();
                start = pkt.loc - 2;
                if (t == 0x0b) {
                    seq = pkt.unpack32();
                    hmac = pkt.unpackData(24);
                    result = voicePrivacy.verifySodHmacSignature(sessionId, pkt, start, seq, hmac);
                } else {
                    pkt.loc += len - 1;
                }
            }
        } catch (IndexOutOfBoundsException e) {
            Debug.exception(e);
        }
        pkt.loc = oldLoc;
        if (!result) {
            Debug.debug2(2, "DP[", sessionId, "]: Signature failed");
        }
        return result;
    }


}
