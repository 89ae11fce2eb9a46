package com.milalia.eptt.core.signaling;

import com.milalia.eptt.core.common.CallTimers;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.common.PlatformInfo;
import com.milalia.eptt.core.common.Protocol;
import com.milalia.eptt.core.common.ServiceStates;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.core.platform.Voice;
import com.milalia.eptt.core.platform.VoicePrivacy;
import com.milalia.eptt.core.transport.CallDropReport;
import com.milalia.eptt.core.transport.TransactionEvent;

import java.util.LinkedHashMap;

/**
 * CallContext contains methods to create packets and actions to take
 *
 */
public final class CallContext {
    static final int UID_UNASSIGNED = 0xFFFF;

    static final int IE_SUBCHANNEL_BYTE_LEN = 4;

    static final int MAX_TRACKED_SUB_PROTOCOLS = 6;

    interface SessionResetListener {
        /**
         * onSessionReset - called when the server has dropped us and we should re-authenticate
         */
        void onSessionReset();
    }

    private final Util util;
    private final Network network;
    private final VoicePrivacy voicePrivacy;
    private final Voice voice;

    private int uid = UID_UNASSIGNED;
    private int vocoderFormat = 0;
    private boolean secure = false;
    private int protocolVersion = 12;
    private final int [] subProtocolVersions = new int[MAX_TRACKED_SUB_PROTOCOLS];

    private PlatformInfo platformInfo = null;

    /**
     * Idle Sequence Number
     */
    private int idleSequence = 0;

    /**
     * CallListener - called when a callstatus packet is received
     */
    public interface CallListener extends SessionResetListener {
        void onRegisterAck(final int sessionId, final int messageId, final int uid, final boolean redirect, final int statusId, final int transmitTime, final int redundancyType, final boolean redundancyPrimary, final boolean secure);
        void onChallenge(final int sessionId, final int uid, final byte[] type17Data);
        void onKeyAgreement(final int sessionId, final int uid, final byte[] publicKey, final byte[] signatureMod1, final byte[] signatureMod2);
        void onChallengeResponse(final byte[] type18Data, final byte[] type19Data);
        /**
         * onProtocolVersion - called with the protocol version reported by the server
         * @param protocolVersion - the server's protocol version
         */
        void onProtocolVersion(final int protocolVersion);
        void onSubProtocolVersion(final int subProtocolId, final int protocolVersion);
        void onConfigUpdateRequired(String label);
        void onSecured();
        void onFeatureSupported(int request);
    }

    private CallListener callListener = null;

    public interface MessageListener extends SessionResetListener {
        /**
         * onPresenceContacts - called to send a list of online contacts
         * @param numContacts - number of contacts parsed
         * @param contacts - Array of contacts
         */
        void onPresenceContacts(int numContacts, int[] contacts);
        void onGroupStatus(int numGroups, int[] groups);
        void onRequestToTalk(boolean granted, String username);
        void onPresenceUpdate(SignalingConnection conn, int sessionId);
        void onConfigUpdate(SignalingConnection conn, int sessionId, String label);
        void onPresenceAck(int sessionId);

        void onGroupPresence(int statusId, int listId, int[] statuses, int listVersion, int listIdentifier);
        void onGroupPresenceV13(int statusId, int listId, int listVersion, int[] statuses);

        void onListVersion(int listType, int listId, int version);
        void onMessageNotify(int total, int unopened);
        void onSentMessageState();
        void onRedundancyStatus(int redundancyType, boolean isPrimary, SignalingConnection conn);

        void onPingAck(int sessionId);
        void onPing(SignalingConnection conn, int sessionId);
    }
    private MessageListener presenceListener = null;

    public interface Listener {
        void groupInviteMsgInd(int sessionId, int messageType, int groupId, int talkTimedOut, boolean isGroupAlert, boolean redirect, boolean isPriority, boolean bUnknownFlag, ConnectionParams connDesc, String userText, CallTimers timers, int initialSequence, int originator, int groupListVersion, int adhocListVersion, int adhocId);
        void tryingMsgInd(int sessionId, int messageType, int uid, ConnectionParams connDesc, String userText, CallTimers timers, int initialSequence, boolean isPriority, int originator);

        /* Delayed invite extended processing */
        void adhocInviteMsgInd(int sessionId, int messageType, int callId, int talkTimemOut, boolean redirect, int status, ConnectionParams connDesc, String userText, CallTimers timers, int initialSequence, int originator, int groupListVersion, int adhocListVersion, int[] adhocUids, int [] adhocUidsV13, byte[] adhocListToken);
        void cancelMsgInd(SignalingConnection conn, int sessionId, int messageType, int callId, int ownerId);
        void overrideMsgInd(int sessionId);
    }
    private Listener inviteListener = null;

    public interface AdhocQueue {
        void onListUpdate(final int sessionId, final int uid);
        final class Row {
            public int kind;
            public int index;
            public int listId;
            public int uid;
            public String name;
        }
        void onListSync(final Row[] listRows);
        void onListRows(final int sessionId, final Row[] listRows);
    }
    private AdhocQueue adhocListener = null;

    /**
     * CallContext - Creates a new CallContext object
     * @param network Network class
     * @param util Utility class
     * @param voicePrivacy Voice privacy (encryption) class
     * @param voice Voice class
     */
    public CallContext(final Network network, final Util util, final VoicePrivacy voicePrivacy, final Voice voice) {
        this.network = network;
        this.util = util;
        this.voicePrivacy = voicePrivacy;
        this.voice = voice;
    }

    /**
     * setPlatformInfo - set platform parameters for the system
     * @param info the PlatformInfo for the system
     */
    public void setPlatformInfo(final PlatformInfo info) {
        this.platformInfo = info;
        this.uid = UID_UNASSIGNED;
        this.secure = false;
        this.protocolVersion = 12;

        this.subProtocolVersions[0] = 5;
        this.subProtocolVersions[1] = 3;
        this.subProtocolVersions[2] = 2;
        this.subProtocolVersions[3] = 2;
        this.subProtocolVersions[4] = 2;
        this.subProtocolVersions[5] = 1;
    }

    /**
     * @param uid User ID
     */
    public void setUid(final int uid) {
        this.uid = uid;
    }

    /**
     * @return User ID
     */
    public int getUid() {
        return this.uid;
    }

    /**
     * The call module's name for getUid.
     */
    public int getRegistrationId() {
        return this.uid;
    }

    /**
     * @return Protocol Version
     */
    public int getProtocolVersion() {
        return this.protocolVersion;
    }

    /**
     * The call module's names for getProtocolVersion.
     */
    public int getVersion() {
        return this.protocolVersion;
    }

    public int protocolVersion() {
        return this.protocolVersion;
    }

    /**
     * setVocoderFormat - informs the protocol what the negotiated vocoder format is
     * @param format vocoder format
     */
    public void setVocoderFormat(final int format) {
        this.vocoderFormat = format & 31;
    }

    public boolean isVoicePrivacy() {
        return this.secure;
    }

    /**
     * True once key agreement is done: the data plane then signs its packets.
     */
    public boolean mediaFlags() {
        return this.secure;
    }

    /**
     * setCallListener - Sets the call listener
     * @param listener  Interface to call when a response to a callSetup message is received
     */
    public void setCallListener(CallListener listener) {
        this.callListener = listener;
    }

    public void setMessageListener(final MessageListener listener) {
        this.presenceListener = listener;
    }

    public void setInviteListener(final Listener listener) {
        this.inviteListener = listener;
    }

    public void setAdhocListener(final AdhocQueue listener) {
        this.adhocListener = listener;
    }

    public Packet buildRegister(int sessionId, int messageId, boolean expectAck, int presenceIe, int maxResends, ServiceStates serviceStates, int adhocSize, boolean adhocMemForbidden, int[] groups, SocketState servicesLost)
    {
        Packet packet = new Packet();
        packet.pack8(58);
        packet.pack8(sessionId);
        packet.pack8(13);
        packet.pack8(expectAck ? 1 : 0);

        packet.pack32(messageId);   // Message ID (uint32)
        packet.pack16(uid);         // User ID (uint16)
        packet.pack16(presenceIe);  // Max PresenceAck (uint16)
        packet.pack16(maxResends);  // Max Retries (uint16)

        if (expectAck) {
            packet.pack8(1);
            packet.pack8(8);
            packet.pack16(platformInfo.make.length() + platformInfo.model.length() + platformInfo.os.length() + platformInfo.osVer.length() + platformInfo.brand.length() + 10);
            packet.pack8(60);
            packet.pack16(platformInfo.softwareVersion);
            packet.pack16(2010);
            packet.pack8(platformInfo.make.length());
            packet.packFixedString(platformInfo.make, platformInfo.make.length(), "iso-latin-1");
            packet.pack8(platformInfo.model.length());
            packet.packFixedString(platformInfo.model, platformInfo.model.length(), "iso-latin-1");
            packet.pack8(platformInfo.os.length());
            packet.packFixedString(platformInfo.os, platformInfo.os.length(), "iso-latin-1");
            packet.pack8(platformInfo.osVer.length());
            packet.packFixedString(platformInfo.osVer, platformInfo.osVer.length(), "iso-latin-1");
            packet.pack8(platformInfo.brand.length());
            packet.packFixedString(platformInfo.brand, platformInfo.brand.length(), "iso-latin-1");

            setVocoderFormat(voice.getVocoderFormat());

            packet.pack8(2);
            packet.pack8(4);
            packet.pack8(128 + vocoderFormat);
            packet.pack8(2);
            packet.pack8(30);
            packet.pack8(network.getNetworkType());
            packet.pack8(3);
            packet.pack8(41);
            packet.pack8(2);
            packet.pack8(serviceStates.dnd | serviceStates.silent);
            packet.pack8(3);
            packet.pack8(41);
            packet.pack8(3);
            packet.pack8(0);
            packet.pack8(3);
            packet.pack8(41);
            packet.pack8(0);
            packet.pack8(serviceStates.location);
            packet.pack8(3);
            packet.pack8(41);
            packet.pack8(1);
            packet.pack8(serviceStates.dutyMode);
            packet.pack8(2);
            packet.pack8(48);
            packet.pack8(adhocSize);
            packet.pack8(8);
            packet.pack8(51);
            packet.pack8(13);
            packet.pack8(6);
            packet.pack8(3);
            packet.pack8(4);
            packet.pack8(2);
            packet.pack8(2);
            packet.pack8(1);

            /* Include a list of groups for the network to subscribe us to.
             * This is an optional field.
             */
            if (adhocMemForbidden && groups != null && groups.length > 0) {
                packet.pack8(2 + 2 * groups.length);
                packet.pack8(49);
                packet.pack8(groups.length);
                for (int group : groups)
                    packet.pack16(group);
            }

            packet.pack8(8);
            packet.pack8(56);
            packet.pack8(servicesLost.active ? 1 : 0);
            packet.pack16(servicesLost.level);
            if (servicesLost.timestamp != null)
                packet.pack32((int)(servicesLost.timestamp.getTime() / 1000L));
            else {
                packet.pack32(0);
            }
        }
        return packet;
    }

    /**
     * buildAdhocInvite - Sends a list of uids to the server
     * @param sessionId The current sessionId
     * @param messageId The current messageId
     * @param listVersion The current list version
     * @param listUids The array of UIDs to send
     */
    public Packet buildAdhocInvite(int sessionId, int messageId, int listVersion, int listUids[])
    {
        Packet packet = new Packet();

        packet.pack8(51);
        packet.pack8(sessionId);
        packet.pack16(uid);

        /* Build ListVersion IE */
        packet.pack8(8);
        packet.pack8(52);
        packet.pack8(0);
        packet.pack32(0);   // ListID
        packet.pack16(listVersion);
        packet.pack8(2 + (listUids.length * 10 + 7) / 8); // Data size, rounded up to the bytes needed for 10 bits per uid
        packet.pack8(6);
        packet.pack8(listUids.length);
        int bitOffset = 0;
        int carry = 0;
        for (int uid : listUids) {
            if (bitOffset == 0) {
                packet.pack8(uid >> 2 & 0xff);
                carry = uid << 6 & 0xc0;
            }
            else if (bitOffset == 2) {
                packet.pack8(carry | uid >> 4 & 0x3f);
                carry = uid << 4 & 0xf0;
            }
            else if (bitOffset == 4) {
                packet.pack8(carry | uid >> 6 & 0xf);
                carry = uid << 2 & 0xfc;
            }
            else {
                carry |= uid >> 8 & 3;
                packet.pack8(carry);
                packet.pack8(uid & 0xff);
            }
            bitOffset = (bitOffset + 2) % 8;
        }

        if (bitOffset != 0) {
            packet.pack8(carry);
        }

        packet.pack8(2);
        packet.pack8(38);
        packet.pack8(0);

        return packet;
    }

    public Packet buildPrivateInvite(int sessionId, int featureId, int featureQuery)
    {
        Packet packet = new Packet();

        packet.pack8(51);
        packet.pack8(sessionId);
        packet.pack16(uid);

        /* Build Feature Query IE */
        packet.pack8(5);
        packet.pack8(71);
        packet.pack32(featureQuery);

        packet.pack8(2);
        packet.pack8(38);
        packet.pack8(featureId);

        return packet;
    }

    public Packet buildAdhocListInvite(int sessionId, int[] encryptedIds) {
        /* This currently only works for servers on v13 or higher */
        if ((protocolVersion < 13) || (encryptedIds == null || encryptedIds.length == 0)) {
            return null;
        }

        Packet packet = new Packet();

        packet.pack8(51);
        packet.pack8(sessionId);
        packet.pack16(uid);

        packet.pack8(2);
        packet.pack8(38);
        packet.pack8(0);

        // Encrypted idle message big IE, padded to a multiple of 16 bytes
        packet.pack8(1);
        packet.pack8(8);
        int bundleSize = (encryptedIds.length << 2) + 1;
        int padding = (bundleSize % 16 == 0) ? 0 : 16 - bundleSize % 16;
        packet.pack16(bundleSize + padding + 5);
        packet.pack8(78);
        packet.pack32(idleSequence);

        int pos = packet.len;
        packet.pack8(encryptedIds.length);
        for (int i : encryptedIds)
            packet.pack32(i);
        for (int j = 0; j < padding; j++)
            packet.pack8(0);
        if (!voicePrivacy.encryptIdleMessage(packet, pos, bundleSize + padding, idleSequence)) {
            return null;
        }

        idleSequence++;

        return packet;
    }

    public Packet buildGroupInvite(int sessionId, int statusId, boolean oneShot)
    {
        Packet packet = new Packet();
        packet.pack8(51);
        packet.pack8(sessionId);
        packet.pack16(uid);

        /* Build ListRow IE */
        packet.pack8(7);
        packet.pack8(54);
        packet.pack32(statusId);   // User ID subscribing to
        packet.pack8(0);
        packet.pack8(0);

        if (oneShot)
        {
            packet.pack8(1);
            packet.pack8(61);
        }

        return packet;
    }

    public Packet buildRejectLegacy(int sessionId, int messageId, int reason)
    {
        Packet packet = new Packet();
        packet.pack8(10);
        packet.pack8(sessionId);
        packet.pack16(messageId);   // Message ID (uint16)
        packet.pack8(reason);       // Reason (uint8)

        /* Build AckingAgentID IE */
        packet.pack8(5);
        packet.pack8(57);
        packet.pack32(uid);

        return packet;
    }

    /**
     * buildRejectCall - Builds the cancel that rejects a call, from protocol version 13 on
     * @param sessionId The current sessionId
     * @param callId The id of the call rejected
     * @param reason The reason sent with the cancel
     */
    public Packet buildRejectCall(int sessionId, int callId, int reason)
    {
        if (protocolVersion < 13)
            return null;

        Packet packet = new Packet();
        packet.pack8(61);
        packet.pack8(sessionId);
        packet.pack16(uid);

        packet.pack32(callId);      // Call ID (uint32)
        packet.pack8(reason);       // Reason (uint8)

        return packet;
    }

    public Packet buildCancelAckLegacy(int sessionId, int messageId)
    {
        Packet packet = new Packet();
        packet.pack8(11);
        packet.pack8(sessionId);
        packet.pack16(messageId);   // Message ID (uint16)

        /* Build AckingAgentID IE */
        packet.pack8(5);
        packet.pack8(57);
        packet.pack32(uid);

        return packet;
    }

    public Packet buildCancelAck(int sessionId, int messageId) {
        if (protocolVersion < 13)
            return null;

        Packet packet = new Packet();
        packet.pack8(62);
        packet.pack8(sessionId);
        packet.pack16(uid);           // Local UID
        packet.pack32(messageId);     // Message ID (uint32)

        return packet;
    }

    public Packet buildPresenceUpdate(int sessionId) {
        Packet packet = new Packet();
        packet.pack8(16);
        packet.pack8(sessionId);
        packet.pack16(uid);
        return packet;
    }

    public Packet buildGroupPresenceRequest(int sessionId, int version, int listVersion) {
        Packet packet = new Packet();
        packet.pack8(56);
        packet.pack8(sessionId);
        packet.pack16(uid);
        packet.pack16(listVersion);

        /* Build ListVersion IE */
        packet.pack8(8);
        packet.pack8(52);
        packet.pack8(1);
        packet.pack32(0);
        packet.pack16(version);

        return packet;
    }

    public Packet buildGroupPresenceRequestV13(int sessionId, int gid)
    {
        if (protocolVersion < 13)
            return null;

        Packet packet = new Packet();

        packet.pack8(59);
        packet.pack8(sessionId);
        packet.pack16(uid);           // Local UID
        packet.pack32(gid);

        return packet;
    }

    public Packet buildListRowAck(int sessionId)
    {
        Packet packet = new Packet();
        packet.pack8(20);
        packet.pack8(sessionId);
        packet.pack16(uid);
        return packet;
    }

    public Packet buildListCompleteAck(int sessionId, int messageId)
    {
        Packet packet = new Packet();
        packet.pack8(22);
        packet.pack8(sessionId);
        packet.pack16(uid);
        packet.pack16(messageId);
        return packet;
    }

    public Packet buildConfigUpdateAck(int sessionId)
    {
        Packet packet = new Packet();
        packet.pack8(43);
        packet.pack8(sessionId);
        packet.pack16(uid);
        return packet;
    }

    public Packet buildPing(int sessionId)
    {
        Packet packet = new Packet();
        packet.pack8(44);
        packet.pack8(sessionId);
        packet.pack16(uid);
        return packet;
    }

    public Packet buildPingAck(int sessionId)
    {
        Packet packet = new Packet();
        packet.pack8(45);
        packet.pack8(sessionId);
        packet.pack16(uid);
        return packet;
    }


    /**
     * Appends a location IE to an outgoing packet, encrypted when secure
     */
    private boolean appendLocation(Packet packet, LocationInfo inLocation)
    {
        if (secure)
            packet.pack8(37);
        else
            packet.pack8(26);

        packet.pack8(50);
        packet.pack32(idleSequence);

        int pos = packet.len;

        packet.pack8(inLocation.valid);
        packet.pack32(inLocation.latitude);
        packet.pack32(inLocation.longitude);
        packet.pack16(inLocation.altitude);
        packet.pack16(inLocation.heading);
        packet.pack16(inLocation.speed);
        packet.pack16(inLocation.accuracy);
        packet.pack32(inLocation.timestamp);

        if (secure)
        {
            // pad to a full encryption block
            for (int i = 0; i < 11; ++i)
                packet.pack8(0);

            if (!voicePrivacy.encryptIdleMessage(packet, pos, 32, idleSequence))
            {
                Debug.debug0(1, "EP: failed to encrypt location ie");
                return false;
            }
            ++idleSequence;
        }

        return true;
    }

    public Packet buildLocationUpdate(int sessionId, LocationInfo inLocation)
    {
        Packet packet = new Packet();

        packet.pack8(49);
        packet.pack8(sessionId);
        packet.pack8(5);
        packet.pack8(57);
        packet.pack32(uid);

        if (inLocation != null && !appendLocation(packet, inLocation))
            return null;

        return packet;
    }

    public Packet buildContactBlock(int sessionId, boolean blocked, int contactId)
    {
        Packet packet = new Packet();

        packet.pack8(49);
        packet.pack8(sessionId);
        packet.pack8(5);
        packet.pack8(57);
        packet.pack32(uid);

        packet.pack8(6);
        packet.pack8(72);
        packet.pack8(blocked ? 0x01 : 0x00);
        packet.pack32(contactId);
        return packet;
    }

    public Packet buildGroupBlock(int sessionId, boolean blocked, int groupId)
    {
        Packet packet = new Packet();

        packet.pack8(49);
        packet.pack8(sessionId);
        packet.pack8(5);
        packet.pack8(57);
        packet.pack32(uid);

        packet.pack8(6);
        packet.pack8(73);
        packet.pack8(blocked ? 0x01 : 0x00);
        packet.pack32(groupId);
        return packet;
    }

    public static void appendInChannelSelectedTx(Packet packet)
    {
        if (packet == null)
            return;

        packet.pack8(6);
        packet.pack8(76);
        packet.pack8(3);
        packet.pack32(0);
    }

    public static void appendSelectedTx(Packet packet, int type, int id)
    {
        if (packet == null)
            return;

        packet.pack8(6);
        packet.pack8(76);
        packet.pack8(type);
        packet.pack32(id);
    }

    public Packet buildSelectedTxUpdate(int sessionId, int type, int id)
    {
        Packet packet = new Packet();

        packet.pack8(49);
        packet.pack8(sessionId);
        packet.pack8(5);
        packet.pack8(57);
        packet.pack32(uid);

        packet.pack8(6);
        packet.pack8(76);
        packet.pack8(type);
        packet.pack32(id);

        return packet;
    }

    public Packet buildLocationAck(int sessionId, LocationInfo inLocation)
    {
        Packet packet = new Packet();

        packet.pack8(50);
        packet.pack8(sessionId);
        packet.pack16(uid);

        if (inLocation != null && !appendLocation(packet, inLocation))
            return null;

        packet.pack8(5);
        packet.pack8(32);
        packet.pack32((int)(util.getTimeMs() / 1000L));

        return packet;
    }

    public static Packet buildChallenge(int sessionId, int uid, byte[] type17Data, byte[] key, byte[] signature)
    {
        Packet packet = new Packet();

        packet.pack8(53);
        packet.pack8(sessionId);
        packet.pack16(uid);

        //Challenge
        packet.pack8(49);
        packet.pack8(14);
        packet.packData(type17Data, 0, 48);

        //ChallengeResponse
        packet.pack8(97);
        packet.pack8(15);
        packet.packData(key, 0, 48);
        packet.packData(signature, 0, 48);

        return packet;
    }

    public Packet buildKeyAgreement(int sessionId, int uid, byte[] publicKey, byte[] signatureMod1, byte[] signatureMod2)
    {
        Packet packet = new Packet();

        packet.pack8(54);
        packet.pack8(sessionId);
        packet.pack16(uid);

        //EphemeralPublicKey
        packet.pack8(194);
        packet.pack8(17);
        packet.packData(publicKey, 0, 97);
        packet.packData(signatureMod1, 0, 48);
        packet.packData(signatureMod2, 0, 48);

        secure = true;
        callListener.onSecured();

        return packet;
    }

    public boolean appendInviteIes(Packet packet, CallDropReport report)
    {
        // v12
        if (protocolVersion < 12)
        {
            return true;
        }

        int maxSize = 1500 - packet.len;

        int extraLen = 11;
        if (report.location != null)
        {
            extraLen = 11 + (secure ? 38 : 27);
        }

        if (maxSize < extraLen)
            return false;

        packet.pack8(10);
        packet.pack8(69);
        packet.pack8(0);
        packet.pack32(report.sequence);
        packet.pack8(report.flags);
        packet.pack16(report.priority);
        packet.pack8(report.value);

        if (report.location != null)
        {
            int pos = packet.len;

            if (!appendLocation(packet, report.location))
                packet.len = pos;
        }

        return true;
    }

    public boolean appendGroupIes(Packet packet, TransactionEvent report)
    {
        // v12
        if (protocolVersion < 12)
        {
            return true;
        }

        int maxSize = 1500 - packet.len;

        int extraLen = 20;
        if (report.location != null)
        {
            extraLen = 20 + (secure ? 38 : 27);
        }

        if (maxSize < extraLen)
            return false;

        packet.pack8(19);
        packet.pack8(68);
        packet.pack8(0);
        packet.pack32(report.sequence);
        packet.pack8(report.flags);
        packet.pack16(report.priority);
        packet.pack8(report.sent);
        packet.pack8(report.received);
        packet.pack32(report.errors);
        packet.pack32(report.dropped);

        if (report.location != null)
        {
            int pos = packet.len;

            if (!appendLocation(packet, report.location))
                packet.len = pos;
        }

        return true;
    }

    /*
     * dispatch - Parses an incoming signaling packet and notifies the listeners
     */
    public void dispatch(Packet packet, SignalingConnection connection) {
        try {
            int messageId = packet.unpack8();
            int sessionId = packet.unpack8();

            switch (messageId) {
                case Protocol.PROTOCOL_MSG_REGISTER_ACK: {
                    boolean verified = false;
                    int callStatus = packet.unpack8();
                    int userId = packet.unpack16();

                    /* Verify UID */
                    if (uid != UID_UNASSIGNED && userId != UID_UNASSIGNED && uid != userId) {
                        Debug.debug3(2, "EP: uid mismatch: ", Integer.toString(uid), " != ", Integer.toString(userId));
                        return;
                    }

                    int statusByte = packet.unpack8();
                    int transmitTime = packet.unpack16();
                    int statusId = statusByte >> 1 & 0x7f;

                    if (voicePrivacy != null)
                        verified = connection.verifySignatures(packet);

                    int redundancyType = 0;
                    boolean redundancyPrimary = false;
                    int pos = packet.loc;

                    while (packet.room()) {
                        int ieLen = packet.unpack8();
                        if (ieLen == 0) {
                            Debug.debug0(2, "EP: Invalid IE length 0");
                            return;
                        }
                        int ieId = -1;
                        if (packet.room())
                            ieId = packet.unpack8();
                        switch (ieId) {
                            case Protocol.PROTOCOL_IE_NEXT_IE_BIG: { /* Big IE, skipped here */
                                int subSize = packet.unpack16();
                                packet.unpack8();
                                packet.loc += subSize - 1;
                                break;
                            }

                            case Protocol.PROTOCOL_IE_REDUNDANCY_STATUS:
                                if (ieLen != 3) {
                                    Debug.debug2(2, "EP: IE RedundancyStatus length mistmatch: ", Integer.toString(ieLen), " != 3");
                                }

                                redundancyType = packet.unpack8();
                                redundancyPrimary = packet.unpack8() == 1;

                                Debug.debug3(8, "EP: Got RedundancyStatus type=", redundancyType, ", isPrimary=", redundancyPrimary ? "Yes" : "No");
                                break;

                            default:
                                packet.loc += ieLen - 1;
                                break;
                        }
                    }
                    packet.loc = pos; // Reset buffer to original spot for later processing

                    processOptionalIes(packet, connection, callListener);

                    callListener.onRegisterAck(sessionId, callStatus, userId, uid != userId, statusId, transmitTime, redundancyType, redundancyPrimary, verified);
                    break;
                }

                case 4: { /* Adhoc Invite */
                    ConnectionParams connDesc = null;
                    CallTimers timers = null;
                    int inviterUid = packet.unpack16();
                    boolean isEmergency = false;
                    int originator = -1;
                    int callId = -1;
                    int initialSequence = 0;

                    /* Verify HMAC signature */
                    if (secure && !connection.verifySignatures(packet)) {
                        return;
                    }

                    while (packet.room()) {
                        int ieSize = packet.unpack8();
                        if (ieSize == 0) {
                            Debug.debug1(2, "EP: Invalid IE length 0. Dropping msgid ", messageId);
                            return;
                        }
                        int ieType = packet.unpack8();
                        switch (ieType) {
                            case Protocol.PROTOCOL_IE_NEXT_IE_BIG: {
                                int subSize = packet.unpack16();
                                packet.loc += subSize;
                                break;
                            }

                            case Protocol.PROTOCOL_IE_HMAC_SIGNATURE:
                                packet.loc += ieSize - 1;
                                break;

                            case Protocol.PROTOCOL_IE_CALL_TIMERS:
                                Debug.debug0(8, "EP: Got Call Timer IE");
                                if (ieSize != 16) {
                                    Debug.debug1(2, "EP: IE CallTimers length mismatch: ", Integer.toString(ieSize));
                                    return;
                                }
                                timers = new CallTimers();
                                timers.resendTimer = packet.unpack16();
                                timers.floorResendTimer = packet.unpack16();
                                timers.supervisionTimer = packet.unpack32(); // uint32
                                timers.floorTakenPingTimer = packet.unpack16();
                                timers.helloResendTimer = packet.unpack16();
                                timers.maxResends = packet.unpack8();
                                timers.maxHelloResends = packet.unpack8();
                                timers.maxFloorResends = packet.unpack8();
                                break;

                            case Protocol.PROTOCOL_IE_DATA_DESCRIPTION:
                                Debug.debug0(8, "EP: Got Data Desc IE");
                                if (ieSize != 21 && ieSize != 62) {
                                    Debug.debug1(2, "EP: IE Data Desc length mismatch: ", ieSize);
                                    return;
                                }
                                connDesc = new ConnectionParams();
                                connDesc.addressType = packet.unpack8();
                                connDesc.address = packet.unpackData(16);
                                connDesc.port = packet.unpack16();
                                connDesc.mediaType = packet.unpack8();

                                Debug.debug2(8, "EP: Got IPv", connDesc.addressType == 0 ? "4" : "6", " server address");
                                if (connDesc.addressType == 0)
                                {
                                    byte[] tmpAddress = new byte[4];
                                    System.arraycopy(connDesc.address, 0, tmpAddress, 0, 4);
                                    connDesc.address = tmpAddress;
                                }

                                if (ieSize == 62)
                                {
                                    connDesc.nonce = packet.unpackData(9);
                                    connDesc.key = packet.unpackData(32);
                                } else {
                                    connDesc.nonce = null;
                                    connDesc.key = null;
                                }
                                break;

                            case Protocol.PROTOCOL_IE_EMERGENCY_CALL:
                                if (ieSize != 1) {
                                    Debug.debug2(2, "EP: IE EmergencyCall length mismatch: ", ieSize, " != 1");
                                }
                                isEmergency = true;
                                break;

                            case Protocol.PROTOCOL_IE_ORIGINATOR_V12: /* This uid originated this call */
                                if (ieSize != 5)
                                {
                                    Debug.debug1(2, "EP: IE OriginatorV12 length mismatch: ", ieSize);
                                    break;
                                }

                                originator = packet.unpack32();
                                Debug.debug1(8, "EP: Got originatorV12: ", originator);
                                break;

                            case Protocol.PROTOCOL_IE_CALL_ID:
                                if (ieSize != 5)
                                {
                                    Debug.debug1(2, "EP: IE Call ID length mismatch: ", ieSize);
                                    break;
                                }

                                callId = packet.unpack32();
                                Debug.debug1(8, "EP: Got new Call ID: ", callId);
                                break;

                            case Protocol.PROTOCOL_IE_INITIALIZE_HMAC:
                                if (ieSize != 5)
                                {
                                    Debug.debug1(2, "EP: IE Initialize HMAC length mismatch: ", ieSize);
                                    break;
                                }

                                initialSequence = packet.unpack32();
                                Debug.debug1(8, "EP: Got DP initial seq num: ", initialSequence);
                                break;

                            default:
                                Debug.debug3(2, "EP: Unknown IE TRYING: ", ieType, ":", ieSize);
                                packet.loc += ieSize - 1;
                                break;
                        }
                    }

                    if (connDesc != null) {
                        inviteListener.tryingMsgInd(sessionId, inviterUid, callId, connDesc, null, timers, initialSequence, isEmergency, originator);
                    }
                    break;
                }

                case Protocol.PROTOCOL_MSG_CANCEL: {
                    int inviterUid = packet.unpack16();
                    int status = packet.unpack8();
                    if (secure && !connection.verifySignatures(packet)) {
                        return;
                    }
                    inviteListener.cancelMsgInd(connection, sessionId, inviterUid, 0, status);
                    break;
                }

                case Protocol.PROTOCOL_MSG_CANCEL_ACK: {
                    packet.unpack16();
                    if (secure && !connection.verifySignatures(packet)) {
                        return;
                    }
                    break;
                }

                case Protocol.PROTOCOL_MSG_LIST_COMPLETE: {
                    int listUid = packet.unpack16();
                    if (secure && !connection.verifySignatures(packet)) {
                        return;
                    }
                    adhocListener.onListUpdate(sessionId, listUid);
                    break;
                }

                case Protocol.PROTOCOL_MSG_CONFIG_UPDATE: {
                    String label = packet.unpackString("iso-latin-1");
                    if (secure && !connection.verifySignatures(packet)) {
                        return;
                    }
                    presenceListener.onConfigUpdate(connection, sessionId, label);
                    break;
                }

                case 44:
                    presenceListener.onPing(connection, sessionId);
                    break;

                case 45:
                    presenceListener.onPingAck(sessionId);
                    break;

                case 49: /* Presence update */
                    if (secure && !connection.verifySignatures(packet)) {
                        return;
                    }
                    presenceListener.onPresenceUpdate(connection, sessionId);
                    processOptionalIes(packet, connection, presenceListener);
                    break;

                case 50: /* Presence ack */
                    if (secure && !connection.verifySignatures(packet)) {
                        return;
                    }
                    presenceListener.onPresenceAck(sessionId);
                    processOptionalIes(packet, connection, presenceListener);
                    break;

                case Protocol.PROTOCOL_MSG_INVITE_EX: {
                    boolean isAdhoc = false;
                    boolean isGroup = false;
                    boolean isOverride = false;
                    int adhocSize = 0;
                    int[] adhocUids = null;
                    int[] adhocUidsV13 = null;
                    int messageType = 0;
                    boolean isNewInvite = true;
                    int expired = 0;
                    int inviterUid = packet.unpack16();
                    ConnectionParams connDesc = null;
                    CallTimers timers = null;
                    int groupListVersion = -1;
                    int adhocListVersion = -1;
                    int listId = -1;
                    int listVersion = -1;
                    boolean isEmergency = false;
                    boolean redirect = false;
                    int groupId = -1;
                    int originator = -1;
                    int callId = -1;
                    int initialSequence = 0;
                    byte[] adhocListToken = null;
                    int overrideCallId = -1;

                    if (secure && !connection.verifySignatures(packet)) {
                        return;
                    }

                    while (packet.room()) {
                        int ieSize = packet.unpack8();
                        if (ieSize == 0) {
                            Debug.debug1(2, "EP: Invalid IE length 0. Dropping msgid ", messageId);
                            return;
                        }
                        int ieType = packet.unpack8();
                        switch (ieType) {
                            case Protocol.PROTOCOL_IE_ADHOC_CALL: { /* Adhoc call, 10 bits per uid */
                                if (ieSize < 5)
                                {
                                    Debug.debug1(2, "EP: IE Adhoc Call invalid length: ", ieSize);
                                    return;
                                }
                                ieSize--;

                                int highMask = 1020;
                                int lowMask = 3;
                                int shift = 0;

                                adhocSize = packet.unpack8();
                                ieSize--;

                                if (ieSize != (adhocSize * 10 + 7) / 8)
                                {
                                    Debug.debug3(2, "EP: IE Adhoc Call invalid: ", ieSize, ": ", adhocSize);
                                    return;
                                }

                                isAdhoc = true;
                                adhocUids = new int[adhocSize];
                                Debug.debug2(8, "EP: AdhocCall IE, Got ", adhocSize, " entries");

                                int byte1 = packet.unpack8();
                                int byte2 = packet.unpack8();
                                ieSize -= 2;

                                for (int uidIndex = 0; uidIndex < adhocSize; uidIndex++) {
                                    adhocUids[uidIndex] = (byte1 << (shift + 2) & highMask) | (byte2 >> (6 - shift) & lowMask);
                                    if (shift == 6)
                                    {
                                        if (packet.room() && ieSize > 0)
                                        {
                                            byte1 = packet.unpack8();
                                            ieSize--;
                                        }
                                        if (packet.room() && ieSize > 0)
                                        {
                                            byte2 = packet.unpack8();
                                            ieSize--;
                                        }
                                        shift = 0;
                                    } else {
                                        byte1 = byte2;
                                        if (packet.room() && ieSize > 0)
                                        {
                                            byte2 = packet.unpack8();
                                            ieSize--;
                                        }
                                        shift += 2;
                                    }
                                    highMask = shift > 0 ? highMask & (highMask << 2) : 1020;
                                    lowMask = shift > 0 ? 4 * lowMask + 3 : 3;
                                }
                                break;
                            }

                            case Protocol.PROTOCOL_IE_NEXT_IE_BIG: { /* Big IE with its own subtypes */
                                int subSize = packet.unpack16();
                                if (subSize == 0)
                                {
                                    Debug.debug1(2, "EP: Invalid big IE length 0. Dropping msgid ", messageId);
                                    return;
                                }
                                int subType = packet.unpack8();
                                if (subType == 10) {
                                    Debug.debug0(8, "EP: Got ListRowBundle IE");
                                    // listVersion
                                    packet.unpack32();

                                    int count = packet.unpack8();
                                    AdhocQueue.Row[] rows = new AdhocQueue.Row[count];
                                    for (int i = 0; i < count; i++) {
                                        rows[i] = new AdhocQueue.Row();

                                        // type
                                        int type = packet.unpack8();
                                        if (type != 70) {
                                            Debug.debug1(2, "EP: Unkown row type in adhoc list sync: ", type);
                                            return;
                                        }
                                        rows[i].kind = 0; // group
                                        rows[i].index = packet.unpack16();
                                        rows[i].listId = packet.unpack16();
                                        rows[i].uid = packet.unpack32();
                                        int group_name_len = packet.unpack8();
                                        rows[i].name = packet.unpackFixedString(group_name_len);
                                    }
                                    adhocListener.onListSync(rows);
                                    break;
                                }

                                if (subType == 78) {
                                    Debug.debug0(8, "EP: Got AdhocCallV13 IE");
                                    int nonce = packet.unpack32();
                                    if (!voicePrivacy.decryptIdleMessage(packet, packet.loc, subSize - 5, nonce)) {
                                        Debug.debug0(2, "EP: Failed to decrypt AdhocCallV13 IE");
                                        return;
                                    }
                                    isAdhoc = true;
                                    adhocSize = packet.unpack8();
                                    int pad_num = subSize - 6 - (adhocSize << 2);
                                    adhocUidsV13 = new int[adhocSize];
                                    for (int i = 0; i < adhocSize && packet.room(); i++) {
                                        adhocUidsV13[i] = packet.unpack32();
                                        Debug.debug1(8, "EP: Got UID=", adhocUidsV13[i]);
                                    }
                                    /*Clean padded bytes*/
                                    for (int i = 0; i < pad_num; i++) {
                                        if (!packet.room() || packet.unpack8() != 0) {
                                            Debug.debug3(2, "EP: pad failure in AdhocCallV13 IE at index ", i, " of ", pad_num);
                                            return;
                                        }
                                    }
                                    break;
                                }

                                Debug.debug3(2, "EP: Unknown BigIE: ", subType, ":", subSize);
                                packet.loc += subSize - 1;
                                break;
                            }

                            case Protocol.PROTOCOL_IE_TIME_TO_LIVE: {
                                Debug.debug0(8, "EP: Got TTL IE");
                                if (ieSize != 3) {
                                    Debug.debug1(2, "EP: IE TTL length mismatch: ", ieSize);
                                    return;
                                }
                                int ttl = packet.unpack16();
                                int seconds_short = (int)(util.getTimeMs() / 1000L) & 0xffff;
                                // handle the 16-bit clock rollover at both edges
                                if (((ttl < 8192 && seconds_short > 57344) || ttl >= seconds_short) &&
                                        (ttl <= 57344 || seconds_short >= 8192)) {
                                    break;
                                }
                                Debug.debug3(2, "EP: InviteEx Expired: ", ttl, " < ", seconds_short);
                                expired = (seconds_short - ttl) & 0xffff;
                                break;
                            }

                            case Protocol.PROTOCOL_IE_HMAC_SIGNATURE:
                                packet.loc += ieSize - 1;
                                break;

                            case Protocol.PROTOCOL_IE_CALL_TIMERS:
                                Debug.debug0(8, "EP: Got Call Timer IE");
                                if (ieSize != 16) {
                                    Debug.debug1(2, "EP: IE CallTimers length mismatch: ", ieSize);
                                    return;
                                }
                                timers = new CallTimers();
                                timers.resendTimer = packet.unpack16();
                                timers.floorResendTimer = packet.unpack16();
                                timers.supervisionTimer = packet.unpack32(); // uint32
                                timers.floorTakenPingTimer = packet.unpack16();
                                timers.helloResendTimer = packet.unpack16();
                                timers.maxResends = packet.unpack8();
                                timers.maxHelloResends = packet.unpack8();
                                timers.maxFloorResends = packet.unpack8();
                                break;

                            case Protocol.PROTOCOL_IE_DATA_DESCRIPTION:
                                Debug.debug0(8, "EP: Got Data Desc IE");
                                if (ieSize != 21 && ieSize != 62) {
                                    Debug.debug1(2, "EP: IE Data Desc length mismatch: ", ieSize);
                                    return;
                                }
                                connDesc = new ConnectionParams();
                                connDesc.addressType = packet.unpack8();
                                connDesc.address = packet.unpackData(16);
                                connDesc.port = packet.unpack16();
                                connDesc.mediaType = packet.unpack8();

                                Debug.debug2(8, "EP: Got IPv", connDesc.addressType == 0 ? "4" : "6", " server address");
                                if (connDesc.addressType == 0)
                                {
                                    byte[] tmpAddress = new byte[4];
                                    System.arraycopy(connDesc.address, 0, tmpAddress, 0, 4);
                                    connDesc.address = tmpAddress;
                                }

                                if (ieSize == 62)
                                {
                                    connDesc.nonce = packet.unpackData(9);
                                    connDesc.key = packet.unpackData(32);
                                } else {
                                    connDesc.nonce = null;
                                    connDesc.key = null;
                                }
                                break;

                            case Protocol.PROTOCOL_IE_CALL_TYPE:
                                Debug.debug0(8, "EP: Got Call MessageType IE");
                                if (ieSize != 2) {
                                    Debug.debug1(2, "EP: IE Call MessageType length mismatch: ", ieSize);
                                    return;
                                }
                                messageType = packet.unpack8();
                                break;

                            case Protocol.PROTOCOL_IE_LIST_VERSION: {
                                if (ieSize != 8)
                                {
                                    Debug.debug2(2, "EP: IE ListVersion length mismatch: ", ieSize, " != 8");
                                }
                                int type = packet.unpack8();
                                int id = packet.unpack32();
                                int version = packet.unpack16();

                                Debug.debug5(8, "EP: ListVersion ", type, ":", id, ":", version);
                                if (type == 0)
                                {
                                    groupListVersion = version;
                                } else if (type == 1)
                                {
                                    adhocListVersion = version;
                                } else {
                                    listId = id;
                                    listVersion = version;
                                }
                                break;
                            }

                            case Protocol.PROTOCOL_IE_GROUP_CALL_V11:
                                if (ieSize != 7) {
                                    Debug.debug2(2, "EP: IE GroupCallV11 length mistmatch: ", ieSize, " != 7");
                                    return;
                                }
                                isGroup = true;
                                groupId = packet.unpack32();
                                isNewInvite = packet.unpack8() == 1;
                                isOverride = packet.unpack8() != 0;
                                Debug.debug3(8, "EP: Got GroupCallV11 IE, gid=", groupId, ", override=", isOverride ? "true" : "false");
                                break;

                            case Protocol.PROTOCOL_IE_EMERGENCY_CALL:
                                if (ieSize != 1) {
                                    Debug.debug2(2, "EP: IE EmergencyCall length mismatch: ", ieSize, " != 1");
                                }
                                Debug.debug0(8, "EP: Got EmergencyCall IE");
                                isEmergency = true;
                                break;

                            case Protocol.PROTOCOL_IE_RE_INVITE:
                                if (ieSize != 1) {
                                    Debug.debug2(2, "EP: IE ReInvite length mismatch: ", ieSize, " != 1");
                                }
                                redirect = true;
                                isNewInvite = false;
                                break;

                            case Protocol.PROTOCOL_IE_ORIGINATOR_V12: /* This uid originated this call */
                                if (ieSize != 5)
                                {
                                    Debug.debug1(2, "EP: IE OriginatorV12 length mismatch: ", ieSize);
                                    break;
                                }

                                originator = packet.unpack32();
                                Debug.debug1(8, "EP: Got originatorV12: ", originator);
                                break;

                            case Protocol.PROTOCOL_IE_CALL_ID:
                                if (ieSize != 5)
                                {
                                    Debug.debug1(2, "EP: IE Call ID length mismatch: ", ieSize);
                                    break;
                                }

                                callId = packet.unpack32();
                                break;

                            case Protocol.PROTOCOL_IE_INITIALIZE_HMAC:
                                if (ieSize != 5)
                                {
                                    Debug.debug1(2, "EP: IE Initialize HMAC length mismatch: ", ieSize);
                                    break;
                                }

                                initialSequence = packet.unpack32();
                                Debug.debug1(8, "EP: Got DP initial seq num: ", initialSequence);
                                break;

                            case Protocol.PROTOCOL_IE_ADHOC_LIST_TOKEN: {
                                if (ieSize != 33) {
                                    Debug.debug1(2, "EP: IE Adhoc List Token length mismatch: ", ieSize);
                                    return;
                                }
                                if (adhocUidsV13 == null) {
                                    Debug.debug0(2, "EP: Did not get the AdhocCallV13 IE");
                                    return;
                                }

                                int timeValid = packet.unpack32();
                                int nonce = packet.unpack32();
                                byte[] checksum1 = packet.unpackData(24);

                                // token is the adhoc uids followed by expiry, nonce and checksum
                                Packet tmp = new Packet();
                                for (int adhocUid : adhocUidsV13)
                                    tmp.pack32(adhocUid);
                                tmp.pack32(timeValid);
                                tmp.pack32(nonce);
                                tmp.packData(checksum1, 0, 24);

                                tmp.loc = 0;
                                adhocListToken = tmp.unpackData(tmp.len);

                                Debug.debug3(8, "EP: Got Adhoc List Token, expires=", timeValid, ", nonce=", nonce);
                                break;
                            }

                            case Protocol.PROTOCOL_IE_OVERRIDE_CALL:
                                if (ieSize != 5) {
                                    Debug.debug1(2, "EP: IE Override Call length mismatch: ", ieSize);
                                    break;
                                }
                                overrideCallId = packet.unpack32();
                                Debug.debug1(8, "EP: Got Override Call: ", overrideCallId);
                                break;

                            default:
                                Debug.debug3(2, "EP: Unknown IE INVITE_EX: ", ieType, ":", ieSize);
                                Debug.debug1(2, "EP: ", Debug.hexDump(packet.data, 0, packet.len));

                                packet.loc += ieSize - 1;
                                break;
                        }
                    }

                    if (connDesc == null || (!isAdhoc && !isGroup))
                    {
                        Debug.debug0(2, "EP: InviteEx without group or adhoc IE");
                        return;
                    }

                    /* Revoke first */
                    if (overrideCallId > 0)
                    {
                        inviteListener.overrideMsgInd(overrideCallId);
                    }

                    if (isAdhoc) {
                        inviteListener.adhocInviteMsgInd(sessionId, inviterUid, callId, expired, redirect, messageType, connDesc, null, timers, initialSequence, originator, groupListVersion, adhocSize, adhocUids, adhocUidsV13, adhocListToken);
                    } else if (isGroup) {
                        /* Clear out listVersion if the list doesn't match the group call */
                        if (listId > 0 && listId != groupId)
                        {
                            Debug.debug3(2, "EP: list ID mismatch between GroupCall IE ", groupId, " and ListVersion IE ", listId);
                            listVersion = -1;
                        }

                        inviteListener.groupInviteMsgInd(sessionId, inviterUid, callId, expired, isOverride, redirect, isEmergency, isNewInvite, connDesc, null, timers, initialSequence, originator, adhocListVersion, listVersion, groupId);
                    }
                    break;
                }

                case Protocol.PROTOCOL_MSG_LIST_ROW_BUNDLE_EX: {
                    if (secure && !connection.verifySignatures(packet)) {
                        return;
                    }
                    packet.unpack8();
                    int rowSize = packet.unpack8();
                    if (rowSize != 8) {
                        Debug.debug0(2, "EP: Invalid ListRowBundleEx");
                        return;
                    }

                    int ieLen = packet.unpack16();
                    if (ieLen == 0) {
                        Debug.debug1(2, "EP: Invalid big IE length 0. Dropping msgid ", Integer.toString(messageId));
                        return;
                    }
                    int ieType = packet.unpack8();
                    if (ieType != 10) {
                        Debug.debug0(2, "EP: Invalid ListRowBundleEx");
                        return;
                    }

                    int nonce = packet.unpack32();
                    if (secure && !voicePrivacy.decryptIdleMessage(packet, packet.loc, ieLen - 5, nonce)) {
                        Debug.debug0(2, "EP: Failed to decrypt ListRowBundle IE");
                        return;
                    }

                    int count = packet.unpack8();
                    AdhocQueue.Row[] rows = new AdhocQueue.Row[count];
                    for (int i = 0; i < count; i++) {
                        rows[i] = new AdhocQueue.Row();

                        // type
                        int type = packet.unpack8();
                        if (type == 70) {
                            rows[i].kind = 0; // group
                            rows[i].index = packet.unpack16();
                            rows[i].listId = packet.unpack16();
                            rows[i].uid = packet.unpack32();
                            int group_name_len = packet.unpack8();
                            rows[i].name = packet.unpackFixedString(group_name_len);
                        }
                    }
                    adhocListener.onListRows(sessionId, rows);
                    break;
                }

                case Protocol.PROTOCOL_MSG_AUTHENTICATE: {
                    int authUID = packet.unpack16();

                    if (uid != UID_UNASSIGNED && uid != authUID) {
                        Debug.debug3(2, "EP: uid mismatch: ", Integer.toString(uid), " != ", Integer.toString(authUID));
                        return;
                    }

                    int id17 = packet.unpack8();
                    int size17 = packet.unpack8();

                    if (id17 != 49 || size17 != 14) {
                        Debug.debug3(2, "EP: Incorrect IE in Authenticate: ", Integer.toString(id17), ": ", Integer.toString(size17));
                        return;
                    }

                    byte[] type17Data = packet.unpackData(48);

                    callListener.onChallenge(sessionId, authUID, type17Data);

                    break;
                }

                case Protocol.PROTOCOL_MSG_KEY_AGREEMENT: {
                    byte[] publicKey = null;
                    byte[] signatureMod1 = null;
                    byte[] signatureMod2 = null;

                    int keyUid = packet.unpack16();

                    if (uid != UID_UNASSIGNED && uid != keyUid) {
                        Debug.debug3(2, "EP: uid mismatch: ", Integer.toString(uid), " != ", Integer.toString(keyUid));
                        return;
                    }

                    while (packet.room()) {
                        int ieSize = packet.unpack8();
                        if (ieSize == 0) {
                            Debug.debug1(2, "EP: Invalid IE length 0. Dropping msgid ", Integer.toString(messageId));
                            return;
                        }
                        int ieType = packet.unpack8();

                        switch (ieType) {
                            case Protocol.PROTOCOL_IE_CHALLENGE_RESPONSE: {
                                if (ieSize != 97) {
                                    Debug.debug1(2, "EP: ChallengeResponse IE length mismatch: ", Integer.toString(ieSize));
                                    return;
                                }

                                byte[] type18Data = packet.unpackData(48);
                                byte[] type19Data = packet.unpackData(48);
                                callListener.onChallengeResponse(type18Data, type19Data);
                                break;
                            }

                            case Protocol.PROTOCOL_IE_NONCE: {
                                byte[] serverNonce = packet.unpackData(12);

                                voicePrivacy.setIdleNonce(serverNonce);
                                break;
                            }

                            case Protocol.PROTOCOL_IE_EPHEMERAL_PUBLIC_KEY:
                                if (ieSize != 194) {
                                    Debug.debug1(2, "EP: EphemeralPublicKey IE length mismatch: ", Integer.toString(ieSize));
                                    return;
                                }
                                publicKey = packet.unpackData(97);
                                signatureMod1 = packet.unpackData(48);
                                signatureMod2 = packet.unpackData(48);
                                break;

                            default:
                                Debug.debug3(2, "EP: Unknown IE KEY_AGREE: ", Integer.toString(ieType), ":", Integer.toString(ieSize));
                                packet.loc += ieSize - 1;
                                break;
                        }
                    }

                    if (publicKey == null || signatureMod1 == null || signatureMod2 == null) {
                        Debug.debug0(2, "EP: Invalid key agreement msg");
                        return;
                    }

                    callListener.onKeyAgreement(sessionId, keyUid, publicKey, signatureMod1, signatureMod2);
                    break;
                }

                case Protocol.PROTOCOL_MSG_GROUP_PRESENCE_ACK_V9: { /* GroupPresenceAckV9 - 4 bits of presence per group */
                    int shift = 4;
                    int curByte = 0;

                    Debug.debug0(32, Debug.hexDump(packet.data, 0, packet.len).toString());

                    int listId = packet.unpack16();
                    int numGroups = packet.unpack8();
                    int groupStatus[] = new int[numGroups];

                    if (numGroups > 0 && packet.room())
                        curByte = packet.unpack8();

                    for (int g = 0; g < numGroups; g++) {
                        groupStatus[g] = (curByte >> (IE_SUBCHANNEL_BYTE_LEN - shift)) & (1 << IE_SUBCHANNEL_BYTE_LEN) - 1;
                        if (shift == 0) {
                            shift = IE_SUBCHANNEL_BYTE_LEN;

                            if (g + 1 < numGroups && packet.room())
                                curByte = packet.unpack8();
                        }
                        else
                            shift -= IE_SUBCHANNEL_BYTE_LEN;
                    }

                    /* Skip the following bitmap, 1 bit per group */
                    int bitsLeft;
                    if (shift == IE_SUBCHANNEL_BYTE_LEN && numGroups > 0 && packet.room())
                    {
                        packet.unpack8();
                        bitsLeft = 7;
                    } else {
                        bitsLeft = 3;
                    }

                    for (int g = 0; g < numGroups; g++) {
                        if (bitsLeft == 0) {
                            bitsLeft = 7;

                            if (g + 1 < numGroups && packet.room())
                                packet.unpack8();
                        }
                        else
                            --bitsLeft;
                    }

                    if (secure && !connection.verifySignatures(packet)) {
                        return;
                    }

                    int listVersion = -1;
                    int listIdentifier = -1;
                    while (packet.room()) {
                        int ieSize = packet.unpack8();
                        if (ieSize == 0) {
                            Debug.debug1(2, "EP: Invalid IE length 0. Dropping msgid ", Integer.toString(messageId));
                            return;
                        }
                        int ieType = packet.unpack8();

                        switch (ieType) {
                            case Protocol.PROTOCOL_IE_HMAC_SIGNATURE:
                                packet.loc += ieSize - 1;
                                break;

                            case Protocol.PROTOCOL_IE_LIST_VERSION: {
                                if (ieSize != 8)
                                {
                                    Debug.debug2(2, "EP: IE ListVersion length mismatch: ", Integer.toString(ieSize), " != 8");
                                }
                                int type = packet.unpack8();
                                int id = packet.unpack32();
                                if (type == 1) {
                                    // Adhoc List
                                    packet.unpack16();
                                } else {
                                    listIdentifier = id;
                                    listVersion = packet.unpack16();
                                }
                                break;
                            }

                            default:
                                Debug.debug3(2, "EP: Unknown IE in GroupPresenceAckV9: ", Integer.toString(ieType), ":", Integer.toString(ieSize));
                                packet.loc += ieSize - 1;
                                break;
                        }
                    }
                    presenceListener.onGroupPresence(sessionId, listId, groupStatus, listVersion, listIdentifier);
                    break;
                }

                case Protocol.PROTOCOL_MSG_GROUP_PRESENCE_ACK_V13: { /* GroupPresenceAckV13 - 4 bits of presence per group */
                    int shift = 4;
                    int curByte = 0;

                    int statusId = packet.unpack32();
                    int numGroups = packet.unpack8();
                    int listVersion = packet.unpack16();

                    int groupStatus[] = new int[numGroups];

                    Debug.debug0(8, "EP: GroupPresenceAckV13");
                    if (numGroups > 0 && packet.room())
                        curByte = packet.unpack8();

                    for (int g = 0; g < numGroups; g++) {
                        groupStatus[g] = (curByte >> (IE_SUBCHANNEL_BYTE_LEN - shift)) & (1 << IE_SUBCHANNEL_BYTE_LEN) - 1;
                        Debug.debug3(8, "EP: GroupPres: ", g, ": p=", groupStatus[g]);
                        if (shift == 0) {
                            shift = IE_SUBCHANNEL_BYTE_LEN;

                            if (g + 1 < numGroups && packet.room())
                                curByte = packet.unpack8();
                        }
                        else
                            shift -= IE_SUBCHANNEL_BYTE_LEN;
                    }

                    if (secure && !connection.verifySignatures(packet)) {
                        return;
                    }
                    presenceListener.onGroupPresenceV13(sessionId, statusId, listVersion, groupStatus);
                    break;
                }

                case Protocol.PROTOCOL_MSG_CANCEL_V13: {
                    packet.unpack16(); // consume the UID
                    int sequence = packet.unpack32();
                    int statusId = packet.unpack8();

                    /* Verify signatures */
                    if (secure && !connection.verifySignatures(packet)) {
                        return;
                    }

                    inviteListener.cancelMsgInd(connection, sessionId, 0, sequence, statusId);
                    break;
                }

                case Protocol.PROTOCOL_MSG_CANCEL_ACK_V13: {
                    packet.unpack16();
                    packet.unpack32();

                    /* Verify signatures */
                    if (secure && !connection.verifySignatures(packet)) {
                        return;
                    }
                    break;
                }

                default:
                    break;
            }
        }
        catch (IndexOutOfBoundsException e) {
            Debug.debug3(2, "EP: Got bad packet(", Integer.toString(packet.len), "): ", Debug.hexDump(packet.data, 0, packet.len));
            Debug.exception(e);
        }
    }

    private void processOptionalIes(Packet packet, SignalingConnection connection, SessionResetListener listener) {

        Debug.debug0(8, "EP: Process OptionalIes");

        while (packet.room()) {
            int ieSize = packet.unpack8();
            if (ieSize == 0) {
                Debug.debug0(2, "EP: Invalid IE length 0");
                return;
            }
            int ieType = -1;
            if (packet.room())
                ieType = packet.unpack8();
            switch (ieType) {
                case Protocol.PROTOCOL_IE_SESSION_RESET:          /* Server dropped the call */
                    if (ieSize != 1) {
                        Debug.debug2(2, "EP: IE Session Reset length mistmatch: ", Integer.toString(ieSize), " != 1");
                    }
                    listener.onSessionReset();
                    break;

                case Protocol.PROTOCOL_IE_NEXT_IE_BIG: { /* A big IE that can have its own subtypes */
                    int subSize = packet.unpack16();
                    if (subSize == 0)
                    {
                        Debug.debug0(2, "EP: Invalid big IE length 0.");
                    }
                    int subType = packet.unpack8();
                    if (subType == 53) {
                        Debug.debug0(8, "EP: Presence Contacts V11");
                        processContacts(packet);
                        break;
                    }
                    Debug.debug3(2, "EP: Unknown BigIE: ", Integer.toString(subType), ":", Integer.toString(subSize));
                    packet.loc += subSize - 1;
                    break;
                }

                case 11: { /* Label */
                    String label = packet.unpackString("iso-latin-1");
                    callListener.onConfigUpdateRequired(label);
                    break;
                }

                case Protocol.PROTOCOL_IE_HMAC_SIGNATURE: /* There is a HMAC signature in the payload. Currently just ignore it */
                    Debug.debug0(8, "EP: Found HMAC sig. Ignoring");
                    packet.loc += ieSize - 1;
                    break;

                case Protocol.PROTOCOL_IE_DSA_SIGNATURE: /* There is a DSA signature in the payload. Currently just ignore it */
                    Debug.debug0(8, "EP: Found DSA sig. Ignoring");
                    packet.loc += ieSize - 1;
                    break;

                case Protocol.PROTOCOL_IE_CHALLENGE_RESPONSE: {
                    if (ieSize != 97) {
                        Debug.debug1(2, "EP: ChallengeResponse IE length mismatch: ", Integer.toString(ieSize));
                        return;
                    }

                    byte[] type18Data = packet.unpackData(48);
                    byte[] type19Data = packet.unpackData(48);
                    callListener.onChallengeResponse(type18Data, type19Data);
                    break;
                }

                case Protocol.PROTOCOL_IE_NONCE: /* There is a nonce in the payload. */
                    Debug.debug0(8, "EP: Found nonce. Ignoring");
                    packet.loc += ieSize - 1;
                    break;

                case 21:
                    if (ieSize != 2) {
                        Debug.debug2(2, "EP: IE Feature Supported length mistmatch: ", Integer.toString(ieSize), " != 2");
                    }
                    callListener.onFeatureSupported(packet.unpack8());
                    break;

                case Protocol.PROTOCOL_IE_MESSAGE_NOTIFY: {
                    /*
                     * Message Notify
                     * Size: 5 bytes
                     */
                    if (ieSize != 5)
                        Debug.debug2(2, "EP: IE Message Notify length mistmatch: ", Integer.toString(ieSize), " != 5");
                    int total = packet.unpack16();
                    int unopened = packet.unpack16();

                    Debug.debug3(8, "EP: IE Message Notify, total=", total, ", unopened=", unopened);

                    presenceListener.onMessageNotify(total, unopened);
                    break;
                }

                case Protocol.PROTOCOL_IE_SUBSCRIPTION_TIMEOUT:
                    Debug.debug0(2, "EP: IE Subscription Timeout obsolete");
                    break;

                case Protocol.PROTOCOL_IE_PRESENCE_CONTACTS:
                    processContacts(packet);
                    break;

                case Protocol.PROTOCOL_IE_LOCATION_TRACKING_CONFIG:
                    Debug.debug0(2, "EP: LocationTrackingConfig IE no longer supported");
                    if (ieSize > 0)
                        packet.loc += ieSize - 1;
                    break;

                case Protocol.PROTOCOL_IE_PRESENCE_GROUPS_V9: {
                    /*
                     * Group Status - 2 bytes group count, then 1 bit per group, LSB first
                     */
                    int groupCount = packet.unpack16();
                    int[] groupStatus = new int[groupCount];

                    int bitsLeft = 7;
                    int curByte = 0;

                    Debug.debug2(8, "EP: Unpack ", Integer.toString(groupCount), " groups");

                    if (groupCount > 0 && packet.room())
                        curByte = packet.unpack8();

                    for (int i = 0; i < groupCount; i++) {
                        groupStatus[i] = (curByte >> (7 - bitsLeft)) & 1;

                        if (bitsLeft == 0) {
                            bitsLeft = 7;
                            if (i + 1 < groupCount && packet.room())
                                curByte = packet.unpack8();
                        }
                        else
                            bitsLeft--;
                    }

                    presenceListener.onGroupStatus(groupCount, groupStatus);
                    break;
                }

                case Protocol.PROTOCOL_IE_SENT_MESSAGE_STATE_NOTIFY:
                    if (ieSize != 1) {
                        Debug.debug2(2, "EP: IE SentMessageStateNotify length mismatch: ", Integer.toString(ieSize), " != 1");
                    }
                    presenceListener.onSentMessageState();
                    break;

                case Protocol.PROTOCOL_IE_PROTOCOL_VERSIONS:
                    if (ieSize < 2) {
                        Debug.debug2(2, "EP: IE ProtocolVersion length mismatch: ", Integer.toString(ieSize), " != 2");
                    }
                    protocolVersion = packet.unpack8();
                    Debug.debug1(4, "EP: Server Protocol Version ", protocolVersion);
                    callListener.onProtocolVersion(protocolVersion);

                    ieSize -= 2;
                    int extra = 0;
                    if (ieSize > MAX_TRACKED_SUB_PROTOCOLS) {
                        Debug.debug3(2, "EP: Server sent more sub protocols than we support: ", ieSize, ">", MAX_TRACKED_SUB_PROTOCOLS);
                        extra = ieSize - MAX_TRACKED_SUB_PROTOCOLS;
                        ieSize = MAX_TRACKED_SUB_PROTOCOLS;
                    }

                    for (int i = 0; i < ieSize; i++) {
                        subProtocolVersions[i] = packet.unpack8();
                        Debug.debug3(4, "EP: Server SubProtocol ", i, ", Version ", subProtocolVersions[i]);
                        callListener.onSubProtocolVersion(i, subProtocolVersions[i]);
                    }
                    packet.loc += extra;
                    break;

                case Protocol.PROTOCOL_IE_LIST_VERSION: {
                    /*
                     * List Version
                     * Size: 8 bytes
                     */
                    if (ieSize != 8)
                        Debug.debug2(2, "EP: IE ListVersion length mismatch: ", Integer.toString(ieSize), " != 8");
                    int listType = packet.unpack8();
                    int listId = packet.unpack32();
                    int version = packet.unpack16();

                    Debug.debug5(8, "EP: Got List ", listType, ":", listId, " Version ", version);

                    presenceListener.onListVersion(listType, listId, version);
                    break;
                }

                case Protocol.PROTOCOL_IE_REDUNDANCY_STATUS: {
                    if (ieSize != 3) {
                        Debug.debug2(2, "EP: IE RedundancyStatus length mismatch: ", Integer.toString(ieSize), " != 3");
                    }
                    int redundancyType = packet.unpack8();
                    boolean isPrimaryServer = packet.unpack8() == 1;
                    Debug.debug3(8, "EP: Got RedundancyStatus type=", redundancyType, ", isPrimary=", isPrimaryServer);

                    if (listener instanceof MessageListener)
                        ((MessageListener) listener).onRedundancyStatus(redundancyType, isPrimaryServer, connection);
                    break;
                }

                case Protocol.PROTOCOL_IE_UID:
                    packet.loc += ieSize - 1;
                    break;

                case Protocol.PROTOCOL_IE_REQUEST_TO_TALK: {
                    if (ieSize < 3) {
                        Debug.debug2(2, "EP: IE RequestToTalk length mismatch: ", Integer.toString(ieSize), " < 3");
                    }
                    boolean granted = packet.unpack8() == 1;
                    String username = packet.unpackFixedString(ieSize - 2);
                    presenceListener.onRequestToTalk(granted, username);
                    break;
                }

                default:
                    Debug.debug3(2, "EP: Unknown IE: ", Integer.toString(ieType), ":", Integer.toString(ieSize));
                    if (ieSize > 0)
                        packet.loc += ieSize - 1;
                    break;

            }
        }
    }

    /*
     * Presence Contacts - 2 bytes numContacts, then 4 bits per contact, low nibble first
     */
    private void processContacts(Packet packet)
    {
        int shift = 4;
        int numContacts = packet.unpack16();
        if (numContacts > 895)
        {
            Debug.debug0(1, "EP: numContacts greater than max contacts");
            numContacts = 895;
        }

        int presences[] = new int[numContacts];

        int curByte = 0;
        Debug.debug2(8, "EP: Unpack ", Integer.toString(numContacts), " contacts");
        if (numContacts > 0 && packet.room())
            curByte = packet.unpack8();

        for (int c = 0; c < numContacts; c++) {
            presences[c] = (curByte >> (IE_SUBCHANNEL_BYTE_LEN - shift)) & (1 << IE_SUBCHANNEL_BYTE_LEN) - 1;
            if (shift == 0) {
                shift = IE_SUBCHANNEL_BYTE_LEN;

                if (c + 1 < numContacts && packet.room())
                    curByte = packet.unpack8();
            }
            else
                shift -= IE_SUBCHANNEL_BYTE_LEN;
        }

        presenceListener.onPresenceContacts(numContacts, presences);
    }

    private static final String[] messageNames = {
        /*   0 */ "ERROR",
        /*   1 */ "Register",
        /*   2 */ "RegisterAck",
        /*   3 */ "Invite-ERROR",
        /*   4 */ "Trying",
        /*   5 */ "TryingAck-ERROR",
        /*   6 */ "Ringing-ERROR",
        /*   7 */ "RingingAck-ERROR",
        /*   8 */ "OK-ERROR",
        /*   9 */ "Ack-ERROR",
        /*  10 */ "Cancel",
        /*  11 */ "CancelAck",
        /*  12 */ "Bye-ERROR",
        /*  13 */ "ByeAck-ERROR",
        /*  14 */ "Notify-ERROR",
        /*  15 */ "NotifyAck-ERROR",
        /*  16 */ "UpdatePresence",
        /*  17 */ "Presence-ERROR",
        /*  18 */ "PresenceAck-ERROR",
        /*  19 */ "ListRequest-ERROR",
        /*  20 */ "ListRowAck",
        /*  21 */ "ListComplete",
        /*  22 */ "ListCompleteAck",
        /*  23 */ "FloorRequest-ERROR",
        /*  24 */ "FloorGrant-ERROR",
        /*  25 */ "FloorGrantAck-ERROR",
        /*  26 */ "FloorTaken-ERROR",
        /*  27 */ "FloorTakenAck-ERROR",
        /*  28 */ "FloorRelease-ERROR",
        /*  29 */ "FloorIdle-ERROR",
        /*  30 */ "FloorIdleAck-ERROR",
        /*  31 */ "FloorDeny-ERROR",
        /*  32 */ "FloorDenyAck-ERROR",
        /*  33 */ "FloorRevoke-ERROR",
        /*  34 */ "FloorRevokeAck-ERROR",
        /*  35 */ "ListRowBundle-ERROR",
        /*  36 */ "FloorTakenPing-ERROR",
        /*  37 */ "NetStartPing-ERROR",
        /*  38 */ "GroupPresenceReq-ERROR",
        /*  39 */ "GroupPresenceAck-ERROR",
        /*  40 */ "AuthChallenge-ERROR",
        /*  41 */ "AuthResponse-ERROR",
        /*  42 */ "ConfigUpdate",
        /*  43 */ "ConfigUpdateAck",
        /*  44 */ "Ping",
        /*  45 */ "PingAck",
        /*  46 */ "Debug-ERROR",
        /*  47 */ "DebugAck-ERROR",
        /*  48 */ "FloorTakenName",
        /*  49 */ "IdleUpdate",
        /*  50 */ "IdleUpdateAck",
        /*  51 */ "InviteEx",
        /*  52 */ "ListRowBundleEx",
        /*  53 */ "Authenticate",
        /*  54 */ "KeyAgreement",
        /*  55 */ "PagingHello-ERROR",
        /*  56 */ "GroupPresenceReqV9",
        /*  57 */ "GroupPresenceAckV9",
        /*  58 */ "RegisterV12",
        /*  59 */ "GroupPresenceReqV13",
        /*  60 */ "GroupPresenceAckV13",
        /*  61 */ "CancelV13",
        /*  62 */ "CancelAckV13",
    };

    static String signalName(int messageId) {
        if (messageId <= 0 || messageId >= messageNames.length)
            return "MID-" + messageId;
        else
            return messageNames[messageId];
    }

    public void resetIdleSequence()
    {
        idleSequence = 1;
    }

    /**
     * getDebugInfo - Gets a listing of debug information
     * @return Map
     */
    public LinkedHashMap<String, String> getDebugInfo() {
        LinkedHashMap<String, String> debugMap = new LinkedHashMap<String, String>(3);
        debugMap.put("CallContext", null);
        debugMap.put("UID", Integer.toString(uid));
        debugMap.put("VocoderFormat", Integer.toString(vocoderFormat));
        return debugMap;
    }
}
