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

import java.util.Objects;
import java.util.UUID;

public final class DataProtocolV2 extends DataPlane {
    private int sequence;
    private int ftSeq;
    private String dnsName;

    public DataProtocolV2(final int callMode,
                        final EventQueue eventQueue,
                        final Network network,
                        final Voice voice,
                        final VoicePrivacy voicePrivacy) {
        super(callMode, eventQueue, network, voice, voicePrivacy);
        sequence = 0;
        ftSeq = 0;
        dnsName = null;
    }

    public final boolean start(final int id,
                               final ConnectionParams peerIdentity,
                               final String dnsName,
                               final int leader,
                               final int ownerChannelId,
                               final boolean encrypted,
                               final int histLen,
                               final UUID uuid) {

        boolean rv;

        // An already running session returns true and keeps its current DNS name and sequence
        // counters.
        if (running) {
            Debug.debug2(8, "DP[", logTag, "]: Already started");
            rv = true;
        } else {
            Debug.debug2(8, "DP[", logTag, "]: start FT2");
            // store the DNS name before the base start
            this.dnsName = dnsName;

            // Both counters start from zero for each new session, before the base session begins.
            sequence = 0;
            ftSeq = 0;

            rv = super.start(id,
                              peerIdentity,
                              leader,
                              ownerChannelId,
                              encrypted,
                              histLen,
                              uuid);
        }

        return rv;
    }

    public final void updateDescriptor(final ConnectionParams peerIdentity, final String dnsName) {

        if (!running) {
            Debug.debug2(8, "DP[", logTag, "]: not running in update desc");
            return;
        }

        // peerIdentity must not be null. The socket is only rebuilt when the endpoint or the DNS
        // name (null included) has changed.
        if (peerIdentity.isSameAs(params) && Objects.equals(dnsName, this.dnsName)) {
            return;
        }

        Debug.debug2(2, "DP[", logTag, "]: desc or dns name changed. re-connect socket");

        if (socket != null) {
            socket.close();
            network.freeUdpSocket(socket);
            socket = null;
        }

        params = peerIdentity;
        this.dnsName = dnsName;

        // The socket is reconnected with the new endpoint and name stored just above.
        reconnect();
    }

    @Override
    public final void teardown() {
        // The name is cleared before the base stop, so a stopped session keeps no DNS name.
        dnsName = null;
        super.teardown();
    }

    @Override
    public final void sendTryingAck2(final int repeat) {
        final Packet req;
        Debug.debug2(8, "DP[", logTag, "]: Send SoD TryingAck");
        // A pending TryingAck for this repeat means nothing is sent and the sequence is not
        // advanced.
        if (sendTryingAck(repeat)) return;

        req = new Packet();
        req.pack8(dpId);
        // Every outgoing packet takes the next sequence value. sendPacket reads it back as the
        // signal number.
        req.pack32(sequence++);
        req.pack8(encrypted ? 0x20 : 0x00);     // flags
        req.pack8(0);                           // encPad/hmacLen
        req.pack8(0x00);                        // voiceLen
        // 2 counts the type and repeat bytes after it. Packets with one extra argument byte use 3.
        req.pack8(2);                           // sectCnt
        req.pack8(Protocol.DATA_PROTOCOL_MSG_TRYING_ACK); // ctrlSect
        req.pack8(repeat);                      // ctrlRepeat
        packHeader(req);
        if (encrypted) signPacket(req);
        sendPacket(req, Protocol.DATA_PROTOCOL_MSG_TRYING_ACK);
    }

    @Override
    public final void sendAck2(final int repeat) {
        final Packet req;
        Debug.debug2(8, "DP[", logTag, "]: Send SoD Ack");
        if (sendAck(repeat)) return;

        req = new Packet();
        req.pack8(dpId);
        req.pack32(sequence++);
        req.pack8(encrypted ? 0x20 : 0x00);     // flags
        req.pack8(0);                           // encPad/hmacLen
        req.pack8(0x00);                        // voiceLen
        req.pack8(2);                           // sectCnt
        req.pack8(Protocol.DATA_PROTOCOL_MSG_ACK); // ctrlSect
        req.pack8(repeat);                      // ctrlRepeat
        packHeader(req);
        if (encrypted) signPacket(req);
        sendPacket(req, Protocol.DATA_PROTOCOL_MSG_ACK);
    }

    @Override
    public final void sendFloorGrantAck(final int repeat, final LocationInfo loc, final VoiceQualityTxReport txReport) {
        final Packet req;
        Debug.debug2(8, "DP[", logTag, "]: Send SoD FloorGrantAck");
        if (sendFloorGrantAck(repeat, loc)) return;

        req = new Packet();
        int sectLenIndex;
        int numSects;
        req.pack8(dpId);
        req.pack32(sequence++);
        // flags, encFlag | ((loc != null) ? 0x40 : 0x00)
        req.pack8(encrypted ? 0x20 + ((loc != null) ? 0x40 : 0x00) : 0x00);
        // encPad, hmacLen
        sectLenIndex = req.len;
        req.pack8(0);
        req.pack8(0);                           // voice len
        if (loc != null && encrypted) req.pack16(ftSeq);
        // sect cnt
        numSects = req.len;
        // Every section length counts the bytes after the length byte: here the type and the
        // repeat. The signal sections follow the same rule, e.g. location 27, header 3, talker
        // name nameLen + 2.
        req.pack8(2);
        req.pack8(Protocol.DATA_PROTOCOL_MSG_FLOOR_GRANT_ACK); // ctrl sect
        req.pack8(repeat);                      // ctrl repeat
        packLocation(req, loc);
        packTxReport(req, txReport);
        // The HMAC is computed after encryption, so it covers the ciphertext; the receiver
        // verifies it before decrypting.
        if (loc != null && encrypted) {
            final int ft2Pad = encryptPayload(req, numSects, ftSeq++);
            if (ft2Pad < 0) return;
            req.data[sectLenIndex] = (byte) ft2Pad;
        }
        if (encrypted) signPacket(req);
        sendPacket(req, Protocol.DATA_PROTOCOL_MSG_FLOOR_GRANT_ACK);
    }

    @Override
    public final void sendNotifyAck2(final int repeat) {
        final Packet req;
        Debug.debug2(8, "DP[", logTag, "]: Send SoD NotifyAck");
        if (sendNotifyAck(repeat)) return;

        req = new Packet();
        req.pack8(dpId);
        req.pack32(sequence++);
        req.pack8(encrypted ? 0x20 : 0x00);     // flags
        req.pack8(0);                           // encPad/hmacLen
        req.pack8(0x00);                        // voiceLen
        req.pack8(2);                           // sectCnt
        req.pack8(Protocol.DATA_PROTOCOL_MSG_NOTIFY_ACK); // ctrlSect
        req.pack8(repeat);                      // ctrlRepeat
        if (encrypted) signPacket(req);
        sendPacket(req, Protocol.DATA_PROTOCOL_MSG_NOTIFY_ACK);
    }

    @Override
    public final void sendRinging(final int repeat) {
        final Packet req;
        req = new Packet();
        req.pack8(dpId);
        req.pack32(sequence++);
        req.pack8(encrypted ? 0x20 : 0x00);     // flags
        req.pack8(0);                           // encPad/hmacLen
        req.pack8(0x00);                        // voiceLen
        req.pack8(2);                           // sectCnt
        req.pack8(Protocol.DATA_PROTOCOL_MSG_RINGING); // ctrlSect
        req.pack8(repeat);                      // ctrlRepeat
        if (encrypted) signPacket(req);
        sendPacket(req, Protocol.DATA_PROTOCOL_MSG_RINGING);
    }

    @Override
    public final void sendRingingAck(final int repeat) {

        final Packet req;

        req = new Packet();
        req.pack8(dpId);
        req.pack32(sequence++);
        req.pack8(encrypted ? 0x20 : 0x00);     // flags
        req.pack8(0);                           // encPad/hmacLen
        req.pack8(0x00);                        // voiceLen
        req.pack8(2);                           // sectCnt
        req.pack8(Protocol.DATA_PROTOCOL_MSG_RINGING_ACK); // ctrlSect
        req.pack8(repeat);                      // ctrlRepeat
        if (encrypted) signPacket(req);
        sendPacket(req, Protocol.DATA_PROTOCOL_MSG_RINGING_ACK);
    }

    @Override
    public final Packet createOkPacket(final int repeat) {
        final Packet req;
        req = new Packet();
        req.pack8(dpId);
        req.pack32(sequence++);
        req.pack8(encrypted ? 0x20 : 0x00);     // flags
        req.pack8(0);                           // encPad/hmacLen
        req.pack8(0x00);                        // voiceLen
        req.pack8(2);                           // sectCnt
        req.pack8(Protocol.DATA_PROTOCOL_MSG_OK); // ctrlSect
        req.pack8(repeat);                      // ctrlRepeat
        packHeader(req);
        if (encrypted) signPacket(req);
        // The packet is marked used before the first send because it is also returned to the
        // caller for later resends through dispatchPacket.
        req.use();
        sendPacket(req, Protocol.DATA_PROTOCOL_MSG_OK);
        return req;
    }

    @Override
    public final Packet createCancelPacket(final int repeat, final int reason) {
        final Packet req;
        req = new Packet();
        req.pack8(dpId);
        req.pack32(sequence++);
        req.pack8(encrypted ? 0x20 : 0x00); // flags
        req.pack8(0);                       // encPad/hmacLen
        req.pack8(0x00);                    // voiceLen
        req.pack8(3);                       // sectCnt
        req.pack8(Protocol.DATA_PROTOCOL_MSG_CANCEL); // ctrlSect
        req.pack8(repeat);                  // ctrlRepeat
        req.pack8(reason);
        if (encrypted) signPacket(req);
        req.use();
        sendPacket(req, Protocol.DATA_PROTOCOL_MSG_CANCEL);
        return req;
    }

    @Override
    public final void sendCancelAck(final int repeat) {
        final Packet req;
        req = new Packet();
        req.pack8(dpId);
        req.pack32(sequence++);
        req.pack8(encrypted ? 0x20 : 0x00);     // flags
        req.pack8(0);                           // encPad/hmacLen
        req.pack8(0x00);                        // voiceLen
        req.pack8(2);                           // sectCnt
        req.pack8(Protocol.DATA_PROTOCOL_MSG_CANCEL_ACK); // ctrlSect
        req.pack8(repeat);                      // ctrlRepeat
        if (encrypted) signPacket(req);
        sendPacket(req, Protocol.DATA_PROTOCOL_MSG_CANCEL_ACK);
    }

    @Override
    public final Packet createByePacket(final int repeat, final int reason) {
        final Packet req;
        req = new Packet();
        req.pack8(dpId);
        req.pack32(sequence++);
        req.pack8(encrypted ? 0x20 : 0x00);     // flags
        req.pack8(0);                           // encPad/hmacLen
        req.pack8(0x00);                        // voiceLen
        req.pack8(3);                           // sectCnt
        req.pack8(Protocol.DATA_PROTOCOL_MSG_BYE); // ctrlSect
        req.pack8(repeat);                      // ctrlRepeat
        req.pack8(reason);
        if (encrypted) signPacket(req);
        req.use();
        sendPacket(req, Protocol.DATA_PROTOCOL_MSG_BYE);

        return req;
    }

    @Override
    public final void sendByeAck(final int repeat) {
        final Packet req;
        req = new Packet();
        req.pack8(dpId);
        req.pack32(sequence++);
        req.pack8(encrypted ? 0x20 : 0x00);     // flags
        req.pack8(0);                           // encPad/hmacLen
        req.pack8(0x00);                        // voiceLen
        req.pack8(2);                           // sectCnt
        req.pack8(Protocol.DATA_PROTOCOL_MSG_BYE_ACK); // ctrlSect
        req.pack8(repeat);                      // ctrlRepeat
        if (encrypted) signPacket(req);
        sendPacket(req, Protocol.DATA_PROTOCOL_MSG_BYE_ACK);
    }

    @Override
    public final void sendTalkerInfo(final int repeat, final String talkerName, final int[] groupIdsTaken) {
        final Packet req;
        final int len;
        final int sectLenIndex;
        final int numSects;

        req = new Packet();

        req.pack8(dpId);
        req.pack32(sequence++);
        // flags
        req.pack8(encrypted ? 0x20 + ((talkerName != null) ? 0x40 : 0x00) : 0x00);
        // encPad/hmacLen
        sectLenIndex = req.len;
        req.pack8(0);
        // voiceLen
        req.pack8(0x00);
        if (talkerName != null && encrypted) req.pack16(ftSeq);
        // sectCnt
        numSects = req.len;
        req.pack8(2);
        // ctrlSect
        req.pack8(Protocol.DATA_PROTOCOL_MSG_FLOOR_REQUEST);
        req.pack8(repeat);                      // ctrlRepeat
        packHeader(req);
        if(talkerName != null) {
            len = Helpers.stringToByteArray(talkerName).length;
            final int nameLen;
            // Names are cut to 72 bytes, so the section length is at most 74.
            if (len > 72) {
                Debug.debug3(2, "DP[", logTag, "]: talker name too long ", len);
                nameLen = 72;
            } else {
                nameLen = len;
            }

            req.pack8(nameLen + 2);   // sectLen
            req.pack8(Protocol.DATA_PROTOCOL_MSG_TALKER_NAME); // talker name
            req.pack8(repeat);
            req.packFixedString(talkerName, nameLen);
        }
        if(groupIdsTaken != null) {
            final int groupCount = groupIdsTaken.length;
            // Type, repeat and count bytes plus 2 bytes per group ID; e.g. 4 groups give 11. Each
            // ID is packed as 16 bits.
            req.pack8(3 + (groupCount << 1));      // sectLen
            req.pack8(46);  // group ids
            req.pack8(repeat);
            req.pack8(groupCount);
            for (int groupId : groupIdsTaken) {
                req.pack16(groupId);
            }
        }
        if (talkerName != null && encrypted) {
            final int ft2Pad = encryptPayload(req, numSects, ftSeq++);
            if (ft2Pad < 0) return;
            req.data[sectLenIndex] = (byte) ft2Pad;
        }
        if (encrypted) signPacket(req);
        sendPacket(req, Protocol.DATA_PROTOCOL_MSG_FLOOR_REQUEST);
    }

    /**
     * Talker names received on this plane are ignored.
     */
    @Override
    public final void onTalkerName(final int repeat, final String talkerName) {
    }

    @Override
    public final void sendTalkerName(final int repeat, final String talkerName) {
        final Packet req;
        final int ctrlSectIndex;
        final int sectLenIndex;

        req = new Packet();
        // talkerName must not be null. The encrypted region starts at the talker-name section,
        // since this packet has no leading control section.
        final int len = Helpers.stringToByteArray(talkerName).length;
        final int nameLen;
        if (len > 72) {
            Debug.debug3(2, "DP[", logTag, "]: talker name too long ", len);
            nameLen = 72;
        } else {
            nameLen = len;
        }

        req.pack8(dpId);
        req.pack32(sequence++);
        // 0x60 is 0x20 | 0x40: an encrypted packet always carries an FT2 sequence here.
        req.pack8(encrypted ? 0x60 : 0x00);     // flags
        // encPad/hmacLen
        sectLenIndex = req.len;
        req.pack8(0);
        // voiceLen
        req.pack8(0x00);
        if (encrypted) req.pack16(ftSeq);
        // ctrlSect
        ctrlSectIndex = req.len;
        req.pack8(nameLen + 2);   // sectLen
        req.pack8(Protocol.DATA_PROTOCOL_MSG_TALKER_NAME); // talker name
        req.pack8(repeat);

        req.packFixedString(talkerName, nameLen);

        if (encrypted) {
            final int ft2Pad = encryptPayload(req, ctrlSectIndex, ftSeq++);
            if (ft2Pad < 0) return;
            req.data[sectLenIndex] = (byte) ft2Pad;
        }
        if (encrypted) signPacket(req);
        sendPacket(req, Protocol.DATA_PROTOCOL_MSG_TALKER_NAME);
    }

    @Override
    public final void sendTxReport(final int repeat, final VoiceQualityTxReport txReport) {

        final Packet req = new Packet();

        req.pack8(dpId);
        req.pack32(sequence++);
        req.pack8(encrypted ? 0x20 : 0x00);     // flags
        req.pack8(0);                           // encPad/hmacLen
        req.pack8(0x00);                        // voiceLen
        req.pack8(2);                           // sectCnt
        req.pack8(Protocol.DATA_PROTOCOL_MSG_FLOOR_RELEASE); // ctrlSect
        req.pack8(repeat);                      // ctrlRepeat
        packTxReport(req, txReport);
        if (encrypted) signPacket(req);
        sendPacket(req, Protocol.DATA_PROTOCOL_MSG_FLOOR_RELEASE);
    }

    @Override
    public final void sendFloorTakenAck(final int repeat) {
        final Packet req = new Packet();

        req.pack8(dpId);
        req.pack32(sequence++);
        req.pack8(encrypted ? 0x20 : 0x00);       // flags
        req.pack8(0);                           // encPad/hmacLen
        req.pack8(0x00);                        // voiceLen
        req.pack8(2);                           // sectCnt
        req.pack8(Protocol.DATA_PROTOCOL_MSG_FLOOR_TAKEN_ACK); // ctrlSect
        req.pack8(repeat);                      // ctrlRepeat
        packHeader(req);
        if (encrypted) signPacket(req);
        sendPacket(req, Protocol.DATA_PROTOCOL_MSG_FLOOR_TAKEN_ACK);
    }

    @Override
    public final void sendRxReport(final int repeat,
                                            final LocationInfo loc,
                                            final VoiceQualityRxReport rxReport) {

        final Packet req;
        final int sectLenIndex;
        final int numSects;

        req = new Packet();

        req.pack8(dpId);
        req.pack32(sequence++);
        // flags
        req.pack8(encrypted ? 0x20 + ((loc != null) ? 0x40 : 0x00) : 0x00);
        // encPad/hmacLen
        sectLenIndex = req.len;
        req.pack8(0);
        // voiceLen
        req.pack8(0x00);
        if (loc != null && encrypted) req.pack16(ftSeq);
        // sectCnt
        numSects = req.len;
        req.pack8(2);
        // ctrlSect
        req.pack8(Protocol.DATA_PROTOCOL_MSG_FLOOR_TAKEN_PING);
        req.pack8(repeat);                      // ctrlRepeat
        packLocation(req, loc);
        packRxReport(req, rxReport);
        // The header is packed after the RX report, so it falls inside the encrypted region when a
        // location is present.
        packHeader(req);
        if (loc != null && encrypted) {
            final int ft2Pad = encryptPayload(req, numSects, ftSeq++);
            if (ft2Pad < 0) return;
            req.data[sectLenIndex] = (byte) ft2Pad;
        }
        if (encrypted) signPacket(req);
        sendPacket(req, Protocol.DATA_PROTOCOL_MSG_FLOOR_TAKEN_PING);
    }

    @Override
    public final void sendRxReportAlt(final int repeat,
                                               final LocationInfo loc,
                                               final VoiceQualityRxReport rxReport) {
        final Packet req;
        final int sectLenIndex;
        final int numSects;

        req = new Packet();

        req.pack8(dpId);
        req.pack32(sequence++);
        // flags
        req.pack8(encrypted ? 0x20 + ((loc != null) ? 0x40 : 0x00) : 0x00);
        // encPad/hmacLen
        sectLenIndex = req.len;
        req.pack8(0);
        // voiceLen
        req.pack8(0x00);
        if (loc != null && encrypted) req.pack16(ftSeq);
        // sectCnt
        numSects = req.len;
        req.pack8(2);
        // ctrlSect
        req.pack8(Protocol.DATA_PROTOCOL_MSG_FLOOR_IDLE_ACK);
        req.pack8(repeat);                      // ctrlRepeat
        packLocation(req, loc);
        packRxReport(req, rxReport);
        packHeader(req);
        if (loc != null && encrypted) {
            final int ft2Pad = encryptPayload(req, numSects, ftSeq++);
            if (ft2Pad < 0) return;
            req.data[sectLenIndex] = (byte) ft2Pad;
        }
        if (encrypted) signPacket(req);
        sendPacket(req, Protocol.DATA_PROTOCOL_MSG_FLOOR_IDLE_ACK);
    }

    @Override
    public final void sendFloorDenyAck(final int repeat) {
        final Packet req;
        req = new Packet();
        req.pack8(dpId);
        req.pack32(sequence++);
        req.pack8(encrypted ? 0x20 : 0x00);     // flags
        req.pack8(0);                           // encPad/hmacLen
        req.pack8(0x00);                        // voiceLen
        req.pack8(2);                           // sectCnt
        req.pack8(Protocol.DATA_PROTOCOL_MSG_FLOOR_DENY_ACK); // ctrlSect
        req.pack8(repeat);                      // ctrlRepeat
        if (encrypted) signPacket(req);
        sendPacket(req, Protocol.DATA_PROTOCOL_MSG_FLOOR_DENY_ACK);
    }

    @Override
    public final void sendFloorRevokeAck(final int repeat) {
        final Packet req;
        req = new Packet();
        req.pack8(dpId);
        req.pack32(sequence++);
        req.pack8(encrypted ? 0x20 : 0x00);     // flags
        req.pack8(0);                           // encPad/hmacLen
        req.pack8(0x00);                        // voiceLen
        req.pack8(2);                           // sectCnt
        req.pack8(Protocol.DATA_PROTOCOL_MSG_FLOOR_REVOKE_ACK); // ctrlSect
        req.pack8(repeat);                      // ctrlRepeat
        if (encrypted) signPacket(req);
        sendPacket(req, Protocol.DATA_PROTOCOL_MSG_FLOOR_REVOKE_ACK);
    }

    @Override
    public final void sendClose() {

        final Packet req;
        req = new Packet();
        req.pack8(dpId);
        req.pack32(sequence++);
        req.pack8(encrypted ? 0x20 : 0x00);     // flags
        req.pack8(0);                           // encPad/hmacLen
        req.pack8(0x00);                        // voiceLen
        // The section length is 1: only the type byte follows, with no repeat byte.
        req.pack8(1);                           // sectCnt
        req.pack8(3);                           // ctrlSect
        packHeader(req);
        if (encrypted) signPacket(req);
        sendPacket(req, 3);
    }

    @Override
    public final void sendEmergencyState(final int repeat, final EmergencyState emergencyState) {
        final Packet req;
        req = new Packet();
        req.pack8(dpId);
        req.pack32(sequence++);
        req.pack8(encrypted ? 0x20 : 0x00);     // flags
        req.pack8(0);                           // encPad/hmacLen
        req.pack8(0x00);                        // voiceLen
        req.pack8(3);                           // sectCnt
        req.pack8(Protocol.DATA_PROTOCOL_MSG_EMERGENCY_STATE); // ctrlSect
        req.pack8(repeat);                      // ctrlRepeat
        // The enum ordinal is the wire value, so reordering EmergencyState constants changes what
        // is sent.
        req.pack8(emergencyState.ordinal());    // state

        if (encrypted) signPacket(req);
        sendPacket(req, Protocol.DATA_PROTOCOL_MSG_EMERGENCY_STATE);
    }

    @Override
    public final void sendEmergencyStateAck(final int repeat) {
        final Packet req;
        req = new Packet();
        req.pack8(dpId);
        req.pack32(sequence++);
        req.pack8(encrypted ? 0x20 : 0x00);     // flags
        req.pack8(0);                           // encPad/hmacLen
        req.pack8(0x00);                        // voiceLen
        req.pack8(2);                           // sectCnt
        req.pack8(Protocol.DATA_PROTOCOL_MSG_EMERGENCY_STATE_ACK); // ctrlSect
        req.pack8(repeat);                      // ctrlRepeat
        if (encrypted) signPacket(req);
        sendPacket(req, Protocol.DATA_PROTOCOL_MSG_EMERGENCY_STATE_ACK);
    }

    @Override
    public final void resendPacket(final Packet packet, final int ctrlSect) {

        if (packet == null) {
            Debug.debug2(2, "DP[", logTag, "]: packet was null in resendPacket");
            return;
        }

        // Only packets that were signed are re-signed. signPacket strips the old HMAC first, so
        // the length stays the same on each resend.
        if (packet.signed) {
            Debug.debug2(8, "DP[", logTag, "]: Re-signing packet");
            signPacket(packet);
        }
        // Each resend marks the packet used again before sending, the same as when it was first
        // built.
        packet.use();
        sendPacket(packet, ctrlSect);
    }

    /**
     * 27 = type 1 + repeat 1 + blob length 4 + valid 1 + latitude 4 + longitude 4 + four 16-bit
     * fields 8 + timestamp 4. Each location packed advances rxBlobCount, which is sent as its repeat
     * byte.
     */
    private void packLocation(final Packet buffer, final LocationInfo loc) {
        if (loc != null) {
            buffer.pack8(27);                   // sectLen
            buffer.pack8(Protocol.DATA_PROTOCOL_MSG_LOCATION_V13); // ctrlSect
            buffer.pack8(rxBlobCount);             // ctrlRepeat
            buffer.pack32(0);                   // blob len
            buffer.pack8(loc.valid);
            buffer.pack32(loc.latitude);        // int32
            buffer.pack32(loc.longitude);       // int32
            buffer.pack16(loc.altitude);        // int16
            buffer.pack16(loc.heading);         // int16
            buffer.pack16(loc.speed);           // int16
            buffer.pack16(loc.accuracy);        // int16
            buffer.pack32(loc.timestamp);       // uint32
            rxBlobCount++;
        }
    }

    /**
     * The length is 3 because this section has no repeat byte: type, vocoder and network type. The
     * vocoder format is kept to its low 5 bits.
     */
    private void packHeader(final Packet buffer) {
        buffer.pack8(3);                                    // sect len
        buffer.pack8(Protocol.DATA_PROTOCOL_MSG_NETWORK_TYPE); // ctrlSect
        buffer.pack8(voice.getVocoderFormat() & Protocol.VOCODER_FORMAT_MASK); // vocoder
        buffer.pack8(network.getNetworkType());        // network type
    }

    @Override
    protected final void packVoiceBlob(final Packet req, int flags, final int type, final Voice.VoiceBlob voiceBlob) {
        boolean signalsPresent;
        SigPacket sig;
        // Signal room is 248 minus the voice bytes, the voice pad and, when encrypted, the 24-byte
        // HMAC. The buffer is rounded down to whole 16-byte blocks. For example, 33 voice bytes,
        // no pad, encrypted: 248 - 33 - 24 = 191, so the buffer is 176.
        final int maxSignalBytes = (248 - voiceBlob.length - voiceBlob.padLength - (encrypted ? 24 : 0));
        final byte[] signalBuffer = new byte[16 * (maxSignalBytes / 16)];
        int bufLoc;
        int encPad;

        signalsPresent = false;
        bufLoc = 0;
        encPad = 0;
        sig = nextPendingSig();
        // The strict < keeps bufLoc below the buffer size. Because the size is a multiple of 16,
        // padding bufLoc up to the next block always fits.
        while (sig != null && (bufLoc + sig.length) < signalBuffer.length) {
            // Unencrypted packets still carry the gathered signals after the voice, in clear, but
            // the flags and the encPad nibble stay zero.
            signalsPresent = encrypted; // signal data only if we are encrypting
            for (int i = 0; i < sig.length; i++) {
                signalBuffer[bufLoc++] = sig.data[i];
            }
            freeSigPacket(sig);
            sig = nextPendingSig();
        }

        // put back a signal we didn't use
        if (sig != null) {
            requeueSigFront(sig);
        }

        // data
        req.pack8(dpId);                                    // call id
        req.pack32(sequence++);                            // sequence number
        // 0xE0 marks voice, HMAC and encrypted signals with an FT2 sequence; 0xA0 marks voice and
        // HMAC only. These bits are added to the caller's flags.
        flags += encrypted  // flags
                ? ((signalsPresent) ? 0xE0 : 0xA0)
                : 0;

        Debug.debug3(64, "DP[", logTag, "]: pack flags: 0x", Integer.toHexString(flags));

        req.pack8(flags);

        if (encrypted) {
            if (signalsPresent) {
                final int sigLen = bufLoc;
                encPad = 16 - (sigLen % 16);
                if (encPad == 16) {
                    encPad = 0;
                } else {
                    for (int i = 0; i < encPad; i++) {
                        signalBuffer[bufLoc + i] = 0;
                    }
                }
            } else {
                encPad = 0;
            }
            // pack voice pad length and encryption pad
            req.pack8(encPad + (voiceBlob.padLength << 4));
        } else {
            req.pack8(0);
        }

        req.pack8(voiceBlob.length);                        // voice len
        req.pack8(type);                                    // voice type
        req.packData(voiceBlob.data,                        // voice data
                0,
                (voiceBlob.length + voiceBlob.padLength));
        if (signalsPresent) {
            // encrypt after packing
            req.pack16(ftSeq); // FT2 seq num

            // only encrypt signal payload
            if (!voicePrivacy.encryptCallDataFt2(channelId,
                                                 ftSeq,
                                                 signalBuffer,
                                                 0,
                                                 (bufLoc + encPad))) {
                Debug.debug2(1, "DP[", logTag, "]: Encrypt Failure in FT2 SoD data");
                callbacks.onStatus(2);
                return;
            }
            ftSeq++;
        }
        req.packData(signalBuffer,                          // signal data
                0,
                (bufLoc + encPad));
        if (encrypted) signPacket(req);

    }

    @Override
    protected final void reconnect() {

        if (socket != null) {
            Debug.debug2(1, "DP[", logTag, "]: Old socket still around. Cleaning up");
            socket.close();
            network.freeUdpSocket(socket);
            socket = null;
        }

        // A DNS name is tried before the address. With neither one, no socket is created.
        if (params == null || (params.address == null && dnsName == null)) {
            Debug.debug2(1, "DP[", logTag, "]: desc IP and dnsName both null in trySocketConnect");
            return;
        }

        socket = network.createUdpSocket();
        if (socket == null) {
            return;
        }
        socket.registerListener(socketListener);
        // A type-of-service value is only set for a priority of 1 to 255, the range of one byte.
        if (priority > 0 && priority < 256) {
            socket.setTos(priority);
        }
        if (dnsName != null) {
            Debug.debug5(8, "DP[", logTag, "]: Connect data socket to name=", Debug.beSensitive(dnsName),
                    ", port=", params.port);
            if (socket.connect(dnsName, params.port, 5)) return;
        } else {
            Debug.debug7(8, "DP[", logTag, "]: Connect data socket to addr=", Helpers.toHexString(params.address),
                    ", port=", params.port,
                    ", callid=", dpId);
            if (socket.connect(params.addressType, params.address, params.port, 5)) return;
        }
        // failed, clean up
        socket.close();
        network.freeUdpSocket(socket);
        socket = null;
    }

    /**
     * Every packet starts with the one-byte dpId and then the 32-bit sequence number, so reading
     * 32 bits at offset 1 gives that sequence as the signal number. The read position is saved and
     * restored so the caller's packet is left as it was.
     */
    private void sendPacket(final Packet packet, final int ctrlSect) {
        final int saveLoc;
        final int signo;

        saveLoc = packet.loc;
        packet.loc = 1;
        signo = packet.unpack32();
        packet.loc = saveLoc;
        sendSignal(packet, ctrlSect, signo);
    }

    @Override
    protected final void sendPacket(final Packet packet) {
        boolean sodOk;
        int signo;

        int     flags;
        int     encPadHmacLen;
        int     encPad;
        int     hmacLen;
        int     numSects;
        int     ctrlSect;
        byte[]  ctrlBuf;
        int     ftSeqNum;
        int     dataStart;
        int     dataLen;
        byte[]  hmac;

        // 9 bytes is the smallest header that can be read below: sequence, flags, pad byte, voice
        // length and type byte.
        if (packet.len < 9) {
            Debug.debug3(2, "DP[", logTag, "]: invalid length packet ", packet.len);
            return;
        }

        signo = packet.unpack32();
        flags = packet.unpack8();
        encPadHmacLen = packet.unpack8();
        // High nibble is the voice pad length and low nibble the zero pad at the end of the signal
        // data. For example, 0x3B gives encPad 3 and hmacLen 11.
        encPad = (encPadHmacLen >> 4) & 0xF;
        hmacLen = encPadHmacLen & 0xF;
        numSects = packet.unpack8();
        // This byte is the voice length. When it is non-zero, one type byte plus the voice and its
        // pad must remain. Senders of control packets put 0 here, so everything after the FT2
        // sequence is treated as signal data.
        if (numSects > 0 && (packet.len - packet.loc) < (1 + numSects + encPad)) {
            Debug.debug3(2, "DP[", logTag, "]: invalid section length in packet ", packet.len);
            return;
        }
        ctrlSect = (numSects > 0)
                ? packet.unpack8()
                : 0;
        ctrlBuf = (numSects > 0) ? packet.unpackData(numSects + encPad) : null;
        if (((flags & 0x40) == 0x40) && (packet.len - packet.loc) < 2) {
            Debug.debug3(2, "DP[", logTag, "]: invalid length packet ", packet.len);
            return;
        }
        ftSeqNum = ((flags & 0x40) == 0x40) ? packet.unpack16() : 0;

        dataStart = packet.loc;
        dataLen = packet.len - dataStart;

        // check hmac before decrypt
        if (encrypted || ((flags & 0x20) == 0x20)) {
            if ((packet.len - packet.loc) < 24) {
                Debug.debug2(2, "DP[", logTag, "]: HMAC Failed");
                return;
            }
            dataLen -= 24;

            packet.loc = packet.len - 24;
            hmac = packet.unpackData(24);
            if (!(voicePrivacy.verifySodHmacSignature(channelId,
                    packet,
                    (packet.len - 24),
                    signo,
                    hmac))) {
                Debug.debug2(2, "DP[", logTag, "]: HMAC Failed");
                return;
            }
            packet.loc = dataStart;
        }

        // check non-voice SOD
        sodOk = true;
        if (hmacLen > dataLen) {
            Debug.debug3(2, "DP[", logTag, "]: invalid SoD pad length ", hmacLen);
            sodOk = false;
        }
        // Signal data is decrypted in place. The trailing pad bytes must all be zero, or the
        // signals are dropped, though the voice is still delivered.
        if (sodOk && ((flags & 0x40) == 0x40)) {
            if (!voicePrivacy.decryptCallDataFt2(channelId,
                                                 ftSeqNum,
                                                 packet.data,
                                                 packet.loc,
                                                 dataLen)) {
                Debug.debug2(2, "DP[", logTag, "]: Failed to decrypt SoD section");
                sodOk = false;
            } else if (hmacLen > 0) {
                int off = dataLen - hmacLen;
                for (int i = 0; sodOk && i < hmacLen; i++) {
                    if (packet.data[dataStart + off + i] != 0) {
                        Debug.debug5(1, "DP[", logTag, "]: SoD pad failure @ ", i, " = ", packet.data[dataStart + off + i]);
                        sodOk = false;
                    }
                }
            }
        }

        if (sodOk) {
            // This is an absolute end offset in the packet, not a length. For example, dataStart
            // 20, dataLen 48 and pad 5 give 63.
            final int actDataLen = dataStart + dataLen - hmacLen;
            processSignals(packet, actDataLen);
        }

        // data
        if (numSects > 0 && ctrlBuf != null) {
            onAudioPacket(ctrlSect, packet.len, numSects, encPad, ctrlBuf, ((flags & 0x80) == 0x80));
        }
    }

    /**
     * A packet that was already signed still carries its 24-byte HMAC at the end, so the length is
     * cut back first; otherwise a resend would sign over the old HMAC and send two of them.
     */
    private void signPacket(final Packet packet) {
        if (packet.signed) {
            packet.len -= 24;
        }
        voicePrivacy.signDataPacketHmacFt2(channelId, 1, packet);
        packet.signed = true;
    }

    /**
     * Pads the bytes from ctrlSectIndex to the end with zeros to a multiple of 16, then encrypts
     * them in place under the given FT2 sequence. For example, 21 bytes get 11 pad bytes and 32
     * are encrypted; 32 bytes get none. The pad count returned goes into the low nibble of the
     * encPad/hmacLen byte. On encryption failure it reports error 2 and returns -1.
     */
    private int encryptPayload(final Packet req, final int ctrlSectIndex, int ftSeq) {
        final int len;
        int encPad;
        int i;

        len = (req.len - ctrlSectIndex);
        encPad = 16 - (len % 16);
        // padding
        if (encPad == 16) {
            encPad = 0;
        } else {
            for (i = 0; i < encPad; i++) req.pack8(0);
        }

        if (!voicePrivacy.encryptCallDataFt2(channelId, ftSeq, req.data, ctrlSectIndex, (len + encPad))) {
            Debug.debug2(1, "DP[", logTag, "]: Encrypt Failure in FT2 SoD data");
            callbacks.onStatus(2);
            return -1;
        }

        return encPad;
    }

}
