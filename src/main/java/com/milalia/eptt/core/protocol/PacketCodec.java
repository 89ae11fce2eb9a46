/*
 * Encodes outgoing and decodes incoming binary signalling messages for a push-to-talk protocol.
 * Each message is a one-byte message id and a one-byte session or flags field, often followed by a
 * 16-bit uid, then information elements (IEs). An IE is mostly a length byte that counts its id
 * byte plus payload, then the id and the payload. The build methods take a packet from Network,
 * append fields in a fixed order and return it, or null when allocation or location encryption
 * fails. handleMessage reads the id, walks the IEs of known messages, forwards decoded values to
 * the auth, presence, call and list listeners, and frees the packet on every path. Shared state
 * (uid, server protocol version and the encrypted flag) decides layouts and checks in both
 * directions, and resetSession and the listener setters must run before the calls that use them.
 */
package com.milalia.eptt.core.protocol;

import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.common.PlatformInfo;
import com.milalia.eptt.core.common.ServiceStates;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.core.platform.Voice;
import com.milalia.eptt.core.platform.VoicePrivacy;

/**
 * Builds and parses packets of the EPTT wire protocol.
 */
public final class PacketCodec {

    // Message ids, see messageNames
    private static final int DATAMSGID_REGISTER = 1;
    /**
     * Ids 1 to 58 are also indexes into messageNames, so messageName(DATAMSGID_INVITE_EX) yields
     * "InviteEx"; a new id needs a matching entry at the same position in that table.
     */
    private static final int DATAMSGID_REGISTER_ACK = 2;
    private static final int DATAMSGID_TRYING = 4;
    private static final int DATAMSGID_CANCEL = 10;
    private static final int DATAMSGID_CANCEL_ACK = 11;
    private static final int DATAMSGID_UPDATE_PRESENCE = 16;
    private static final int DATAMSGID_LISTROW_ACK = 20;
    private static final int DATAMSGID_LIST_COMPLETE = 21;
    private static final int DATAMSGID_LIST_COMPLETE_ACK = 22;
    private static final int DATAMSGID_AUTH_CHALLENGE = 40;
    private static final int DATAMSGID_AUTH_RESPONSE = 41;
    private static final int DATAMSGID_CONFIG_UPDATE = 42;
    private static final int DATAMSGID_CONFIG_UPDATE_ACK = 43;
    private static final int DATAMSGID_PING = 44;
    private static final int DATAMSGID_PING_ACK = 45;
    private static final int DATAMSGID_IDLE_UPDATE = 49;
    private static final int DATAMSGID_IDLE_UPDATE_ACK = 50;
    private static final int DATAMSGID_INVITE_EX = 51;
    private static final int DATAMSGID_LIST_ROW_BUNDLE_EX = 52;
    private static final int DATAMSGID_AUTHENTICATE = 53;
    private static final int DATAMSGID_KEY_AGREE = 54;
    private static final int DATAMSGID_GROUPPRESENCE_REQ_V9 = 56;
    private static final int DATAMSGID_GROUPPRESENCE_ACK_V9 = 57;
    private static final int DATAMSGID_REGISTER_V12 = 58;

    // Information element with a 16 bit length
    private static final int IEID_MULTIBYTE_IE = 8;

    /**
     * protocolVersion starts at PROTOCOL_VERSION_USED and is replaced by the server's value from
     * IE 51. Builders and appendLocation compare it with the V11 and V12 thresholds: below 11 the
     * V9 location IE and the single-group ack IE are used, and call and invite detail IEs are
     * written only from 12 on.
     */
    private static final int PROTOCOL_VERSION_USED = 10;
    private static final int PROTOCOL_VERSION_EPTT_V11 = 11;
    private static final int PROTOCOL_VERSION_EPTT_V12 = 12;
    /**
     * Sizes subProtocolVersions and caps how many sub-protocol bytes of an incoming IE 51 are
     * stored; any bytes beyond it are skipped.
     */
    private static final int SUBPROTOCOL_MAX = 6;
    /**
     * Upper bound on msg.len that appendCallDetails and appendInviteDetails test before adding
     * their IEs.
     */
    private static final int PDX_REQ_MAX_LENGTH = 1500;

    // Fields
    private Network network;
    /**
     * Listeners stay null until their setters run. handleMessage, parseOptionalIes, parseContacts,
     * buildRegister and buildKeyAgreeRequest call them directly, so each listener a message or
     * builder uses must be set beforehand.
     */
    private AuthListener authListener = null;
    private PresenceListener presenceListener = null;
    private CallListener callListener = null;
    private ListListener listListener = null;
    private Util util;
    private VoicePrivacy voicePrivacy;
    private Voice voice;

    /**
     * Set by resetSession. buildRegister and buildInvite read the lengths and text of make, model,
     * os, osVer and brand from it when they add the platform IE, so it must be non-null by then.
     */
    private PlatformInfo            platformInfo = null;
    /**
     * 0xffff means no uid has been assigned yet. While it holds, incoming REGISTER_ACK,
     * AUTH_CHALLENGE, AUTHENTICATE and KEY_AGREE skip their uid comparison, and a pmr
     * buildRegister sends the platform IEs instead of the flag IEs.
     */
    private int                     uid = 0xffff;
    /**
     * Kept to five bits by setVocoderFormat and sent as 0x80 plus this value, so format 3 goes out
     * as 0x83.
     */
    private int                     vocoderFormat = 0;
    /**
     * False after construction and resetSession; only buildKeyAgreeRequest sets it. While true,
     * location IEs are padded and encrypted, AUTH_CHALLENGE is dropped, and most incoming messages
     * must pass conn.verifySignature.
     */
    private boolean                 encrypted;
    private int                     sessionType = 1;
    /**
     * Layout selector shared by builders and parsers; overwritten by parseOptionalIes when the
     * server sends IE 51.
     */
    private int                     protocolVersion;
    /**
     * All zero until resetSession fills in defaults. An incoming IE 51 overwrites up to
     * SUBPROTOCOL_MAX entries, starting at index 0.
     */
    private int[]                   subProtocolVersions = new int[SUBPROTOCOL_MAX];

    /**
     * Leaves platformInfo null and subProtocolVersions zeroed, so resetSession still has to run
     * before a register packet with the platform IE is built.
     */
    public PacketCodec(Network network, Util util, VoicePrivacy voicePrivacy, Voice voice, int sessionType) {
        this.network = network;
        this.util = util;
        this.voicePrivacy = voicePrivacy;
        this.voice = voice;
        this.sessionType = sessionType;
        encrypted = false;
        protocolVersion = PROTOCOL_VERSION_USED;
    }

    /**
     * Reset the session state.
     */
    public void resetSession(PlatformInfo platform) {
        // Returning to 0xffff, version 10 and plain mode means the next REGISTER_ACK is accepted
        // for any uid. Builders also use the pre-V11 layouts again until the server's IE 51
        // arrives.
        uid = 0xffff;
        platformInfo = platform;
        encrypted = false;
        protocolVersion = PROTOCOL_VERSION_USED;
        // Default sub-protocol versions, kept until the server sends its own list in IE 51.
        subProtocolVersions[0] = 2;
        subProtocolVersions[1] = 2;
        subProtocolVersions[2] = 1;
        subProtocolVersions[3] = 1;
        subProtocolVersions[4] = 1;
        subProtocolVersions[5] = 1;
    }

    /**
     * handleMessage never calls this. The uid acknowledged in REGISTER_ACK only reaches
     * onGroupCallState, so the stored uid changes only when a caller passes a value in here.
     */
    public void setUid(int uid) {
        this.uid = uid;
    }

    public int getUid() {
        return uid;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public void setVocoderFormat(int vocoder_format) {
        // The & 0x1f keeps the low five bits, so 0x25 becomes 0x05; this keeps 0x80 +
        // vocoderFormat within one byte.
        vocoderFormat = vocoder_format & 0x1f;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    /**
     * Ids from 1 to messageNames.length - 1 map to their names, so 51 gives "InviteEx". 0,
     * negative ids and ids past the table fall back to "MID-" plus the number, so 99 gives
     * "MID-99".
     */
    static String messageName(int id) {
        return (id > 0 && id < messageNames.length)
                ? messageNames[id]
                : "MID-" + id;
    }

    public String[][] getDebugFields() {
        // Returns name/value pairs for a debug display. The first row is a heading whose value is
        // null; the other two hold the current uid and vocoder format as decimal strings.
        String[][] rv = new String[3][2];
        rv[0][0] = "EpttProtocol";
        rv[0][1] = null;
        rv[1][0] = "UID";
        rv[1][1] = Integer.toString(uid);
        rv[2][0] = "VocoderFormat";
        rv[2][1] = Integer.toString(vocoderFormat);
        return rv;
    }

    public void setAuthListener(AuthListener l) {
        authListener = l;
    }

    public void setPresenceListener(PresenceListener l) {
        presenceListener = l;
    }

    public void setCallListener(CallListener l) {
        callListener = l;
    }

    /**
     * Callbacks for incoming list data.
     */
    public interface ListListener {

        /**
         * Called by handleMessage for LIST_COMPLETE with the session id byte and the 16-bit list
         * id, after any signature check has passed.
         */
        void onListAck(int sessionId, int listId);

        /**
         * Called for LIST_ROW_BUNDLE_EX once every row of the bundle has been parsed, after
         * in-place decryption when the session is encrypted.
         */
        void onRowBundle(int sessionId, ListRow[] rows);

        /**
         * Called for a ListRowBundle big IE (big id 10) found inside INVITE_EX; unlike
         * onRowBundle, no session id is passed.
         */
        void onRows(ListRow[] rows);

        /**
         * Filled by handleMessage. type is 0 for named rows (row types 0, 39 and 70) and 1 for
         * rows of type 1 or 40, which carry no name. extendedId is set only for row type 70.
         */
        final class ListRow {
            public int type;
            public int id;
            public int attributes;
            public String name;
            public int extendedId;
        }

    }

    /**
     * Callbacks for call related incoming messages.
     */
    public interface CallListener {

        /**
         * Called for an INVITE_EX that carries both an adhoc call IE and a data descriptor. count
         * and ids hold the decoded 10-bit member ids, listVersion is -1 without a list version IE,
         * and originatorId is -1 without an OriginatorV12 IE.
         */
        void onCallInvite(int sessionId, int callId, boolean expired, boolean reInvite,
                int callMessageType, DataDescriptor descriptor, CallTimers timers,
                int originatorId, String originator, int listVersion, int count, int[] ids);

        /**
         * Called for an INVITE_EX that has a GroupCallV11 IE and a data descriptor but no adhoc
         * IE. groupId comes from the GroupCallV11 IE and originator is null when no IE 66 was
         * accepted.
         */
        void onCallInviteEx(int sessionId, int callId, boolean expired, boolean override,
                boolean reInvite, boolean emergency, boolean displayMissed,
                DataDescriptor descriptor, CallTimers timers,
                int originatorId, String originator, int groupId);

        /**
         * Called for TRYING when a data descriptor, call timers or both were found; the other one
         * may be null and originatorId is -1 when absent.
         */
        void onCallDetails(int sessionId, int callId, DataDescriptor descriptor,
                CallTimers timers, boolean emergency, int originatorId);

        /**
         * Called for CANCEL with the 16-bit call id and the reason byte; conn is the connection
         * the message came in on.
         */
        void onCallCancel(SignalingConnection conn, int sessionId, int callId, int reason);
    }

    /**
     * Callbacks for incoming messages related to presence of the client.
     */
    public interface PresenceListener extends ControlListener {

        /**
         * Called before the optional IEs of the IDLE_UPDATE are parsed, so it precedes any
         * callbacks those IEs trigger.
         */
        void onIdleUpdate(SignalingConnection conn, int sessionId);

        void onIdleUpdateAck(int sessionId);

        /**
         * states holds one 4-bit value per entry. presetListVersion comes from a list version IE
         * of type 1 and listVersion from any other type; each is -1 when absent.
         */
        void onGroupPresence(int sessionId, int id, int count, int[] states, int presetListVersion, int listVersion);

        void onConfigUpdate(SignalingConnection conn, int sessionId, String config);

        void onPing(SignalingConnection conn, int sessionId);

        /**
         * Called for every list version IE 52 met in optional IEs, with the list type byte, 32-bit
         * list id and 16-bit version.
         */
        void onListVersion(int listType, int listId, int version);

        /**
         * Receives the 4-bit-per-entry values decoded by parseContacts from IE 27 or big IE 53.
         */
        void onListRows(int count, int[] contacts);

        /**
         * Receives IE 35 decoded as one 0 or 1 value per group.
         */
        void onGroupBits(int count, int[] groups);

        void onMessageNotify(int type, int seq);

        void onSentMessageState();

        /**
         * Reached only through parseOptionalIes when the listener passed to it is a
         * PresenceListener.
         */
        void onRedundancyStatus(int redundancyType, boolean isPrimary, SignalingConnection conn);

        /** The selected states **/
        boolean[] getActiveFlags();

        /** The preset states **/
        boolean[] getRequestedFlags();

    }

    /**
     * Callbacks for incoming messages related to registration and
     * authentication of the client.
     */
    public interface AuthListener extends ControlListener {

        /**
         * Called once per REGISTER_ACK, after its optional IEs have been parsed. uid is the
         * acknowledged uid and uidChanged compares it with the stored one. registerFlags is the
         * flags byte shifted right by one, and signatureOk stays false when no VoicePrivacy is
         * configured.
         */
        void onGroupCallState(int sessionId,
                int status, int uid,
                boolean uidChanged,
                int registerFlags,
                int registerValue,
                int redundancyType,
                boolean isPrimary,
                boolean signatureOk);

        /**
         * Authentication challenge received.
         * @param salt AuthSalt value the server sent for hashing.
         */
        void onChallenge(int sessionId, int uid, byte[] salt);

        /**
         * Called for AUTHENTICATE with the 48 bytes of its single IE 14.
         */
        void onAuthChallenge(int sessionId, int uid, byte[] data);

        /**
         * Called for KEY_AGREE with the three parts of its EphemeralPublicKey IE: 97, 48 and 48
         * bytes.
         */
        void onKeyAgreement(int sessionId, int uid, byte[] publicKey, byte[] data1, byte[] data2);

        /**
         * Receives the two 48-byte halves of a ChallengeResponse IE 15 of length 97, from
         * KEY_AGREE or from any message's optional IEs.
         */
        void onChallengeResponse(byte[] key1, byte[] key2);

        /**
         * Called after the protocolVersion field has already been updated, and before the
         * sub-protocol callbacks of the same IE.
         */
        void onProtocolVersion(int version);

        /**
         * protocol is the zero-based position of the sub-protocol in IE 51.
         */
        void onSubProtocol(int protocol, int version);

        /**
         * Receives the single byte of IE 21.
         */
        void onFeatureSupported(int feature);

        /**
         * Receives the Latin-1 string of IE 11, whatever listener parseOptionalIes was given.
         */
        void onDisplayName(String name);

        /**
         * Called after the key agreement packet has been built.
         */
        void onKeyAgreementSent();

    }

    /**
     * Base type of the listener passed to parseOptionalIes. Only IE 2 (software upgrade, a 16-bit
     * activation mode) and IE 3 (session reset) are delivered through it.
     */
    interface ControlListener {
        void onSoftwareUpgrade(
            int activationMode);

        void onSessionReset();

    }

    public void setListListener(ListListener l) {
        listListener = l;
    }

    /**
     * Construct a register packet
     */
    public Packet buildRegister(int group,
            String limitText,
            boolean pmr, int trigger,
            int sessionTime, ServiceStates serviceState,
            boolean shouldAck, int[] ackTriggers, RegistrationInfo regInfo) {

        // Allocation can fail. As in every builder here, null is returned before anything is
        // written.
        Packet packet = network.allocatePacket();
        if (packet == null)
            return null;

        // Fixed header: id, group byte, a constant 12, the limit text in a 17-byte slot, the flags
        // byte, a zero 16-bit field, then uid, trigger and sessionTime as 16-bit values.
        packet.pack8(DATAMSGID_REGISTER); // messageType
        packet.pack8(group);
        packet.pack8(12);

        // The width argument is 17 whatever the text's length, which keeps the following header
        // fields at fixed offsets.
        packet.packFixedString(limitText, 17, "iso-latin-1");

        // Bit 0 is DnD, bits 1 and 3 are always set, bit 2 is pmr and bit 4 is silent; DnD on, pmr
        // true and silent off gives 0x0F.
        int flags = 0;
        if (serviceState.dnd == 1) {
            Debug.debug0(8, "EP: DnD mode is on");
            flags |= 1;
        }
        flags |= 0x02;
        if (pmr)
            flags |= 0x04;
        flags |= 0x08;
        if (serviceState.silent == 1) {
            Debug.debug0(8, "EP: Silent mode is on");
            flags |= 0x10;
        }
        packet.pack8(flags);

        packet.pack16(0);

        packet.pack16(uid);
        packet.pack16(trigger);
        packet.pack16(sessionTime);

        // IEs are written only when pmr is true; otherwise the packet ends after the fixed header.
        if (pmr) {

            // A register for an already assigned uid below V11 carries the active and requested
            // flag IEs from presenceListener, both with list version 0. Every other case,
            // including a first register with uid 0xffff, carries the platform description.
            if (uid != 0xffff && protocolVersion < PROTOCOL_VERSION_EPTT_V11) {
                if (protocolVersion < PROTOCOL_VERSION_EPTT_V11) {
                    boolean[] activeFlags = presenceListener.getActiveFlags();
                    boolean[] requestedFlags = presenceListener.getRequestedFlags();
                    if (activeFlags != null) {
                        appendFlagsIe(packet, activeFlags, 0);
                    }
                    if (requestedFlags != null) {
                        appendFlagsIeMarked(packet, requestedFlags, 0);
                    }
                }
            } else {
                // Length 7 covers id 1, the 32-bit platform id and the 16-bit software version.
                packet.pack8(7); // platform IE
                packet.pack8(1);
                packet.pack32(platformInfo.platformId);
                packet.pack16(platformInfo.softwareVersion);
                packet.pack8(1);
                // Multibyte IE header: a length byte of 1 and id 8, then a 16-bit length that
                // counts the big id byte and its payload.
                packet.pack8(IEID_MULTIBYTE_IE);
                int len = platformInfo.make.length() + platformInfo.model.length() + platformInfo.os.length() + platformInfo.osVer.length() + platformInfo.brand.length();
                // 10 is the big id (1), software version (2), constant 1241 (2) and five length
                // bytes (5). With make, model, os, osVer and brand of 5, 6, 7, 2 and 4 characters
                // the value is 34.
                packet.pack16(10 + len);
                packet.pack8(60);
                packet.pack16(platformInfo.softwareVersion);
                packet.pack16(1241);
                // Each string is written as a one-byte length followed by that many Latin-1 bytes,
                // so each must stay under 256 characters for its length byte to hold.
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

                // Below V11 a 3-byte IE with id 7 follows. Its last byte is 2 when voicePrivacy is
                // configured and 0 otherwise.
                if (protocolVersion < PROTOCOL_VERSION_EPTT_V11) {

                    packet.pack8(3);
                    packet.pack8(7);
                    packet.pack8(2);
                    if (voicePrivacy != null) {
                        packet.pack8(2);
                    } else {
                        packet.pack8(0);
                    }
                }

            }

            // The format is refreshed from Voice on every pmr register, so the IE matches the
            // codec in use at build time.
            setVocoderFormat(voice.getVocoderFormat());
            packet.pack8(2);
            packet.pack8(4); // vocoder format
            packet.pack8(0x80 + vocoderFormat);

            packet.pack8(2);
            packet.pack8(30); // network type
            packet.pack8(network.getNetworkType());

            // Two IEs share id 41 and differ in the first payload byte: 0 carries the location
            // state and 1 carries the duty mode.
            packet.pack8(3);
            packet.pack8(41);
            packet.pack8(0);
            packet.pack8(serviceState.location);

            packet.pack8(3);
            packet.pack8(41);
            packet.pack8(1);
            packet.pack8(serviceState.dutyMode);

            packet.pack8(2);
            packet.pack8(48);
            packet.pack8(sessionType);

            // IE 51 with length 8: a version byte of 12 then six more bytes. This is the layout
            // parseOptionalIes reads back from the server as a version followed by SUBPROTOCOL_MAX
            // sub-protocol bytes.
            packet.pack8(8);
            packet.pack8(51); // protocol versions
            packet.pack8(12);
            packet.pack8(5);
            packet.pack8(3);
            packet.pack8(2);
            packet.pack8(2);
            packet.pack8(2);
            packet.pack8(1);

            // From V11 on, all ack triggers go in IE 49 as a count byte followed by 16-bit values.
            // The length is 2 + 2n, so three triggers give 8.
            if (protocolVersion >= PROTOCOL_VERSION_EPTT_V11) {
                if (shouldAck && ackTriggers != null && ackTriggers.length > 0) {
                    int len = ackTriggers.length;
                    packet.pack8(2 + 2 * len);
                    packet.pack8(49);
                    packet.pack8(len);
                    for (int i : ackTriggers) {
                        packet.pack16(i);
                    }
                }
            } else {
                // old way - single group
                if (shouldAck && ackTriggers != null && ackTriggers.length > 0) {
                    // Below V11 only ackTriggers[0] is sent, in IE 47 of length 3; any further
                    // triggers are not sent.
                    packet.pack8(3); // length
                    packet.pack8(47);
                    packet.pack16(ackTriggers[0]);
                }
            }

            // Registration info IE 56: length 8 covers the id, the registered byte, the 16-bit
            // state and a 32-bit time.
            packet.pack8(8 /* length */);
            packet.pack8(56 /* id */);
            packet.pack8(regInfo.registered ? 1 : 0);
            packet.pack16(regInfo.state);
            if (regInfo.timestamp != null) {
                // getTime() divided by 1000 and cast to int; a null timestamp is sent as 0.
                packet.pack32((int) (regInfo.timestamp.getTime() / 1000));
            } else {
                packet.pack32(0);
            }

        }
        return packet;
    }

    /**
     * Construct a V12 register packet
     */
    public Packet buildInvite(int group, int flags, boolean group_call_locked,
            int major, int callee_info, ServiceStates serviceState,
            boolean needs_pmr_ie, int[] group_ids, RegistrationInfo regInfo) {

        Packet packet = network.allocatePacket();
        if (packet == null)
            return null;

        // Header: id DATAMSGID_REGISTER_V12, group, a constant 12, a byte that is 1 when
        // group_call_locked, the 32-bit flags, uid, major and callee_info. Unlike buildRegister
        // there is no limit text, and DnD and silent are sent as IEs rather than flag bits.
        packet.pack8(DATAMSGID_REGISTER_V12);
        packet.pack8(group);
        packet.pack8(12);
        packet.pack8(group_call_locked ? 0x01 : 0x00);
        packet.pack32(flags);
        packet.pack16(uid);
        packet.pack16(major);
        packet.pack16(callee_info);

        // Every IE, the platform description included, is written only when group_call_locked is
        // true; otherwise the packet ends after the header.
        if (group_call_locked) {
            packet.pack8(1);
            packet.pack8(IEID_MULTIBYTE_IE);
            // Same multibyte platform IE as in buildRegister: 10 plus the five string lengths,
            // each string preceded by its own length byte.
            packet.pack16(10 + platformInfo.make.length() + platformInfo.model.length() + platformInfo.os.length() + platformInfo.osVer.length() + platformInfo.brand.length());
            packet.pack8(60);
            packet.pack16(platformInfo.softwareVersion);
            packet.pack16(1241);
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

            // Vocoder and network type IEs have the same layout as in buildRegister.
            setVocoderFormat(voice.getVocoderFormat());
            packet.pack8(2);
            packet.pack8(4); // vocoder format
            packet.pack8(0x80 + vocoderFormat);
            packet.pack8(2);
            packet.pack8(30); // network type
            packet.pack8(network.getNetworkType());

            // Id 41 IEs with selector bytes 2 and 3 carry the dnd and silent values directly,
            // alongside selectors 0 and 1 for location and duty mode.
            packet.pack8(3);
            packet.pack8(41);
            packet.pack8(2);
            packet.pack8(serviceState.dnd);

            packet.pack8(3);
            packet.pack8(41);
            packet.pack8(3);
            packet.pack8(serviceState.silent);

            packet.pack8(3);
            packet.pack8(41);
            packet.pack8(0);
            packet.pack8(serviceState.location);

            packet.pack8(3);
            packet.pack8(41);
            packet.pack8(1);
            packet.pack8(serviceState.dutyMode);

            packet.pack8(2);
            packet.pack8(48);
            packet.pack8(sessionType);

            packet.pack8(8);
            packet.pack8(51); // protocol versions
            packet.pack8(12);
            packet.pack8(5);
            packet.pack8(3);
            packet.pack8(2);
            packet.pack8(2);
            packet.pack8(2);
            packet.pack8(1);

            // Group ids go in IE 49 with a count byte whatever protocolVersion is; the length is 2
            // + 2n.
            if (needs_pmr_ie && group_ids != null && group_ids.length > 0) {
                int len = group_ids.length;
                packet.pack8(2 + 2 * len);
                packet.pack8(49);
                packet.pack8(len);
                for (int i : group_ids) {
                    packet.pack16(i);
                }
            }

            packet.pack8(8 /* length */);
            packet.pack8(56 /* id */);
            packet.pack8(regInfo.registered ? 1 : 0);
            packet.pack16(regInfo.state);
            if (regInfo.timestamp != null) {
                packet.pack32((int) (regInfo.timestamp.getTime() / 1000));
            } else {
                packet.pack32(0);
            }
        }
        return packet;
    }

    public Packet buildSessionData(int call_cmd_flags, int status, byte[] audio_data) {

        Packet packet = network.allocatePacket();
        if (packet == null)
            return null;

        // Writes id DATAMSGID_AUTH_RESPONSE, the flags byte and a 16-bit status, then copies bytes
        // 0 to 19 of audio_data; no IE framing follows.
        packet.pack8(DATAMSGID_AUTH_RESPONSE);
        packet.pack8(call_cmd_flags);
        packet.pack16(status);
        packet.packData(audio_data, 0, 20);

        return packet;
    }

    /**
     * Construct an adhoc call invite
     */
    public Packet buildListRows(int message, int callid, int call_priority, int[] rows) {

        Packet packet = network.allocatePacket();
        if (packet == null)
            return null;

        // The header is id, message byte and uid. A list version IE of type 0 with a zero 32-bit
        // list id follows, and call_priority fills its 16-bit version field.
        packet.pack8(DATAMSGID_INVITE_EX); // messageType
        packet.pack8(message);
        packet.pack16(uid);

        packet.pack8(8);
        packet.pack8(52); // list version
        packet.pack8(0);
        packet.pack32(0);
        packet.pack16(call_priority);
        // The adhoc IE length counts the id, the count byte and ceil(10n/8) packed bytes. Three
        // rows use 30 bits, so they take 4 bytes and the length is 6.
        packet.pack8(2 + (rows.length * 10 + 7) / 8);
        packet.pack8(6); // adhoc call
        // The count is one byte, so at most 255 rows fit.
        packet.pack8(rows.length);

        // 10 bits per row
        int offset = 0;
        // tmp holds the byte still being filled, and offset is how many of its high bits are
        // already used (0, 2, 4 or 6). Only the low 10 bits of each row are kept.
        int tmp = 0;
        for (int row : rows) {
            if (offset == 0) {
                // offset 0: the top 8 of the 10 bits go out now and the low 2 move to the top of
                // tmp.
                tmp = (row >> 2) & 0xff;
                packet.pack8(tmp);
                tmp = (row << 6) & 0xC0;
            } else if (offset == 2) {
                // offset 2: the top 6 bits complete the pending byte and the low 4 wait in tmp.
                tmp |= (row >> 4) & 0x3F;
                packet.pack8(tmp);
                tmp = (row << 4) & 0xF0;
            } else if (offset == 4) {
                // offset 4: the top 4 bits complete the pending byte and the low 6 wait in tmp.
                tmp |= (row >> 6) & 0x0F;
                packet.pack8(tmp);
                tmp = (row << 2) & 0xFC;
            } else {
                // offset 6: the top 2 bits complete the pending byte and the low 8 form a whole
                // byte. Every 4 rows therefore end on a byte boundary after exactly 5 bytes.
                tmp |= (row >> 8) & 0x03;
                packet.pack8(tmp);
                packet.pack8(row & 0xff);
            }
            offset = ((offset + 2) % 8);
        }
        // A partly filled byte is flushed with its low bits at zero. For 3 rows offset ends at 6,
        // and the fourth byte carries the last row's final 6 bits.
        if (offset != 0) {
            packet.pack8(tmp);
        }

        // A call message type IE with value 0 closes the packet.
        packet.pack8(2);
        packet.pack8(38); // call message type
        packet.pack8(0);
        return packet;
    }

    public Packet buildFloorTaken(int call_cmd_flags, int status, int required_status) {

        Packet packet = network.allocatePacket();
        if (packet == null)
            return null;

        packet.pack8(DATAMSGID_INVITE_EX); // messageType
        packet.pack8(call_cmd_flags);
        packet.pack16(uid);

        // IE 71 of length 5 carries required_status as 32 bits, and the call message type IE after
        // it carries status.
        packet.pack8(5);
        packet.pack8(71);
        packet.pack32(required_status);

        packet.pack8(2);
        packet.pack8(38); // call message type
        packet.pack8(status);

        return packet;
    }

    public Packet buildFloorGrant(int call_cmd_flags, int status, boolean show_missed_call) {

        Packet packet = network.allocatePacket();
        if (packet == null)
            return null;

        packet.pack8(DATAMSGID_INVITE_EX); // messageType
        packet.pack8(call_cmd_flags);
        packet.pack16(uid);

        // IE 54 has the layout handleMessage reads as GroupCallV11: a 32-bit group id (status
        // here), then displayMissed and override bytes, both sent as 0.
        packet.pack8(7);
        packet.pack8(54); // group call V11
        packet.pack32(status);
        packet.pack8(0);
        packet.pack8(0);

        // IE 61 is only a length of 1 and its id; the receive side treats its presence as the
        // emergency flag.
        if (show_missed_call) {
            packet.pack8(1);
            packet.pack8(61); // emergency call
        }

        return packet;
    }

    public Packet buildFloorRequest(int call_cmd_flags, int priority, String message) {

        Packet packet = network.allocatePacket();
        if (packet == null)
            return null;

        packet.pack8(DATAMSGID_INVITE_EX); // messageType
        packet.pack8(call_cmd_flags);
        packet.pack16(uid);
        byte[] message_data = Helpers.stringToByteArray(message);

        // The IE length is 1 plus the encoded text length and must fit in a byte, so the text can
        // be at most 254 bytes.
        packet.pack8(1 + message_data.length);

        packet.pack8(42); // ie type
        packet.packData(message_data, 0, message_data.length);

        packet.pack8(2);
        packet.pack8(38); // call message type
        packet.pack8(priority);

        return packet;
    }

    public Packet buildRowAck(int call_cmd_flags, int status, int required_status) {

        Packet packet = network.allocatePacket();
        if (packet == null)
            return null;

        // The header is id DATAMSGID_CANCEL, the flags byte, a 16-bit status and an 8-bit
        // required_status, followed by IE 57 holding the uid as 32 bits.
        packet.pack8(DATAMSGID_CANCEL);
        packet.pack8(call_cmd_flags);
        packet.pack16(status);
        packet.pack8(required_status);

        packet.pack8(5);
        packet.pack8(57); // ie type
        packet.pack32(uid);
        return packet;
    }

    public Packet buildRowComplete(int call_cmd_flags, int status) {

        Packet packet = network.allocatePacket();
        if (packet == null)
            return null;

        // Same as buildRowAck without the required_status byte, using id DATAMSGID_CANCEL_ACK.
        packet.pack8(DATAMSGID_CANCEL_ACK);
        packet.pack8(call_cmd_flags);
        packet.pack16(status);

        packet.pack8(5);
        packet.pack8(57); // ie type
        packet.pack32(uid);

        return packet;
    }

    public Packet buildListRequest(int message) {

        Packet packet = network.allocatePacket();
        if (packet == null)
            return null;

        // The shortest layout: id, session byte and uid. buildPing, buildPresence and
        // buildPresenceAck write the same four bytes with other ids.
        packet.pack8(DATAMSGID_UPDATE_PRESENCE); // messageType
        packet.pack8(message); // sessionId
        packet.pack16(uid);
        return packet;
    }

    public Packet buildListComplete(int message, int request_id, int confirm_id) {
        Packet packet = network.allocatePacket();
        if (packet == null)
            return null;

        // After id, session byte and uid comes confirm_id. Then a list version IE of type 1
        // follows, whose 16-bit version field is request_id.
        packet.pack8(DATAMSGID_GROUPPRESENCE_REQ_V9); // messageType
        packet.pack8(message); // sessionId
        packet.pack16(uid);
        packet.pack16(confirm_id);

        packet.pack8(8);
        packet.pack8(52); // list version
        packet.pack8(1);
        packet.pack32(0);

        packet.pack16(request_id);

        return packet;
    }

    public Packet buildPing(int message) {

        Packet packet = network.allocatePacket();
        if (packet == null)
            return null;

        // Same four-byte layout as buildListRequest, with id DATAMSGID_LISTROW_ACK.
        packet.pack8(DATAMSGID_LISTROW_ACK); // messageType
        packet.pack8(message); // sessionId
        packet.pack16(uid);
        return packet;
    }

    /**
     * Construct a packet for updating the flags describing the settings of the
     * client for receiving group calls.
     */
    public Packet buildGroupPresence(int message, int status,
            boolean[] newFlags, int newOffset, boolean[] presets,
            int presetOffset) {

        Packet packet = network.allocatePacket();
        if (packet == null) {
            return null;
        }

        // After the header come uid and status, then the optional new-flags and preset-flags IEs.
        // Each flags IE is followed by a list version IE that carries its offset.
        packet.pack8(DATAMSGID_LIST_COMPLETE_ACK); // messageType
        packet.pack8(message); // sessionId
        packet.pack16(uid); // userId
        packet.pack16(status);

        if (newFlags != null) {
            appendFlagsIe(packet, newFlags, newOffset);
        }
        if (presets != null) {
            appendFlagsIeMarked(packet, presets, presetOffset);
        }
        return packet;
    }

    public Packet buildPresence(int message) {

        Packet packet = network.allocatePacket();
        if (packet == null)
            return null;

        // Four-byte layout with id DATAMSGID_CONFIG_UPDATE_ACK.
        packet.pack8(DATAMSGID_CONFIG_UPDATE_ACK); // messageType
        packet.pack8(message); // sessionId
        packet.pack16(uid);
        return packet;
    }

    public Packet buildPresenceAck(int message) {

        Packet packet = network.allocatePacket();
        if (packet == null)
            return null;

        // Four-byte layout with id DATAMSGID_PING_ACK.
        packet.pack8(DATAMSGID_PING_ACK); // messageType
        packet.pack8(message); // sessionId
        packet.pack16(uid);
        return packet;
    }

    /**
     * Append a location IE to the packet. In encrypted mode the location data
     * is padded and encrypted in place.
     *
     * @param packet
     *            Packet to append to
     * @param message
     *            Value passed to the encryption
     * @param loc
     *            Location data to include
     * @return false if encryption failed
     */
    private boolean appendLocation(Packet packet, int message, LocationInfo loc) {

        int startMark;

        Debug.debug1(8, "EP: include location ", (protocolVersion >= PROTOCOL_VERSION_EPTT_V11) ? "V11" : "V9");

        // V11 layout: length 26 covers id 50, the 32-bit message, valid (1), latitude and
        // longitude (4 each), altitude, heading, speed and accuracy (2 each), and the 32-bit
        // timestamp.
        if (protocolVersion >= PROTOCOL_VERSION_EPTT_V11) {
            // When encrypted the length is 37, because 11 zero bytes are appended after the
            // timestamp.
            if (encrypted) {
                packet.pack8(37);
            } else {
                packet.pack8(26);
            }
            packet.pack8(50);
            packet.pack32(message);
            // startMark is the offset just past the message value. Encryption therefore covers
            // valid through the padding: 21 data bytes plus 11 padding bytes make the 32 bytes
            // passed to encryptIdleMessage.
            startMark = packet.len;
            packet.pack8(loc.valid); // valid

            packet.pack32(loc.latitude); // latitude
            packet.pack32(loc.longitude); // longitude
            packet.pack16(loc.altitude); // altitude
            packet.pack16(loc.heading); // heading
            packet.pack16(loc.speed); // speed
            packet.pack16(loc.accuracy); // accuracy
            packet.pack32(loc.timestamp);
            // encrypt in place
            if (encrypted) {
                // Zero padding
                for (int i = 0; i < 11; i++) {
                    packet.pack8(0);
                }
                // Encrypts 32 bytes in place from startMark, with message as extra input. On
                // failure the written bytes stay in the packet, so callers free it or restore its
                // length.
                if (!voicePrivacy.encryptIdleMessage(packet, startMark, 32, message)) {
                    Debug.debug0(1, "EP: failed to encrypt location ie");
                    return false;
                }
            }
            return true;
        }

        // Pre-V11 layout: id 44 and no timestamp, so the plain length is 22. When encrypted, 15
        // padding bytes bring the data from 17 to 32 bytes and the length to 37.
        if (encrypted) {
            packet.pack8(37);
        } else {
            packet.pack8(22);
        }

        packet.pack8(44);
        packet.pack32(message);
        startMark = packet.len;
        packet.pack8(loc.valid); // valid

        packet.pack32(loc.latitude); // latitude
        packet.pack32(loc.longitude); // longitude
        packet.pack16(loc.altitude); // altitude
        packet.pack16(loc.heading); // heading
        packet.pack16(loc.speed); // speed
        packet.pack16(loc.accuracy); // accuracy

        // encrypt in place
        if (encrypted) {
            // Zero padding
            for (int i = 0; i < 15; i++) {
                packet.pack8(0);
            }

            if (!voicePrivacy.encryptIdleMessage(packet, startMark, 32, message)) {
                Debug.debug0(1, "EP: failed to encrypt location ie");
                return false;
            }
        }

        return true;
    }

    /**
     * Append a bit packed flags IE followed by its list version IE.
     *
     * @param packet
     *            Packet to append to
     * @param data
     *            New flags
     * @param status
     *            List version
     */
    private static void appendFlagsIe(Packet packet, boolean[] data, int status) {

        // The length counts the id, the 16-bit flag count and ceil(n/8) bitmap bytes, so 10 flags
        // give 3 + 2 = 5.
        packet.pack8(3 + (data.length + 7) / 8);
        packet.pack8(36);
        packet.pack16(data.length);
        // Flags fill each byte from bit 7 downwards; flags true, false, true give a first byte of
        // 0xA0.
        int mask = 7;
        int bit = 0;
        for (boolean p : data) {
            if (p)
                bit |= 1 << mask;
            if (mask == 0) {
                packet.pack8(bit);
                bit = 0;
                mask = 7;
            } else {
                mask -= 1;
            }
        }
        // A partly filled byte is written with its unused low bits at 0. mask is back at 7 only
        // when the last byte was already written or there were no flags.
        if (mask != 7) {
            packet.pack8(bit);
        }

        // A list version IE of type 0 with a zero 32-bit list id follows, and status fills its
        // 16-bit version field.
        packet.pack8(8);
        packet.pack8(52); // list version
        packet.pack8(0);
        packet.pack32(0);
        packet.pack16(status);

    }

    /**
     * Append a bit packed preset flags IE followed by its list version IE.
     */
    private static void appendFlagsIeMarked(Packet packet, boolean[] data, int status) {

        // Identical to appendFlagsIe except for IE id 37 and list type 1, the type that
        // handleMessage maps to the preset list version.
        packet.pack8(3 + (data.length + 7) / 8);
        packet.pack8(37);
        packet.pack16(data.length);
        int mask = 7;
        int bit = 0;
        for (boolean p : data) {
            if (p)
                bit |= 1 << mask;
            if (mask == 0) {
                packet.pack8(bit);
                bit = 0;
                mask = 7;
            } else {
                mask -= 1;
            }
        }
        if (mask != 7) {
            packet.pack8(bit);
        }

        packet.pack8(8);
        packet.pack8(52); // list version
        packet.pack8(1);
        packet.pack32(0);
        packet.pack16(status);

    }

    /**
     * Construct an idle update packet
     */
    public Packet buildGroupCallUpdate(int message, int status, LocationInfo loc,
            boolean[] newFlags, int newOffset, boolean[] presets,
            int presetOffset) {

        Packet packet = network.allocatePacket();
        if (packet == null)
            return null;

        // Id DATAMSGID_IDLE_UPDATE and the session byte are followed by IE 57 carrying the uid as
        // 32 bits, instead of a 16-bit uid header field.
        packet.pack8(DATAMSGID_IDLE_UPDATE); // messageType
        packet.pack8(message); // sessionId

        packet.pack8(5);
        packet.pack8(57);
        packet.pack32(uid);

        if (loc != null) {
            // status is what appendLocation writes as its message value and uses for encryption.
            // If encryption fails the packet is freed here and null is returned.
            if (!appendLocation(packet, status, loc)) {
                network.freePacket(packet);
                return null;
            }
        }
        if (newFlags != null) {
            appendFlagsIe(packet, newFlags, newOffset);
        }

        if (presets != null) {
            appendFlagsIeMarked(packet, presets, presetOffset);
        }

        return packet;
    }

    public Packet buildGroupCallText(int status, boolean secondary, String text) {

        Packet packet = network.allocatePacket();
        if (packet == null)
            return null;

        packet.pack8(DATAMSGID_IDLE_UPDATE); // id
        packet.pack8(status); // sessionId

        packet.pack8(5);
        packet.pack8(57);
        packet.pack32(uid);

        byte[] text_data = Helpers.stringToByteArray(text);
        // The length is 2 plus the text bytes (id and secondary byte), so the encoded text must
        // stay within 253 bytes.
        packet.pack8(2 + text_data.length); // totalLength
        packet.pack8(64);
        packet.pack8(secondary ? 1 : 0);
        packet.packData(text_data, 0, text_data.length);

        return packet;
    }

    public Packet buildGroupCallValue(int status, boolean set, int p1) {

        Packet packet = network.allocatePacket();
        if (packet == null)
            return null;

        packet.pack8(DATAMSGID_IDLE_UPDATE); // id
        packet.pack8(status); // sessionId

        packet.pack8(5);
        packet.pack8(57);
        packet.pack32(uid);

        // Length 6 covers id 72, the set byte and the 32-bit p1.
        packet.pack8(6); // totalLength
        packet.pack8(72);
        packet.pack8(set ? 1 : 0);
        packet.pack32(p1);

        return packet;
    }

    public Packet buildGroupCallMessage(int status, boolean secondary, String text) {

        Packet packet = network.allocatePacket();
        if (packet == null)
            return null;

        packet.pack8(DATAMSGID_IDLE_UPDATE); // id
        packet.pack8(status); // sessionId

        packet.pack8(5);
        packet.pack8(57);
        packet.pack32(uid);

        byte[] text_data = Helpers.stringToByteArray(text);
        // Same layout as buildGroupCallText, with IE id 65 instead of 64.
        packet.pack8(2 + text_data.length); // totalLength
        packet.pack8(65);
        packet.pack8(secondary ? 1 : 0);
        packet.packData(text_data, 0, text_data.length);

        return packet;
    }

    public Packet buildGroupCallAck(int status, boolean secondary, int p1) {

        Packet packet = network.allocatePacket();
        if (packet == null)
            return null;

        packet.pack8(DATAMSGID_IDLE_UPDATE); // id
        packet.pack8(status); // sessionId

        packet.pack8(5);
        packet.pack8(57);
        packet.pack32(uid);

        // Length 6 covers id 73, the secondary byte and the 32-bit p1.
        packet.pack8(6); // totalLength
        packet.pack8(73);
        packet.pack8(secondary ? 1 : 0);
        packet.pack32(p1);

        return packet;
    }

    /**
     * Construct a simple location report
     *
     * @param location
     *            location data, can be null
     * @return location packet, or null on failure
     */
    public Packet buildLocationReport(int call_cmd_flags, int status, LocationInfo location) {

        Packet packet = network.allocatePacket();
        if (packet == null)
            return null;

        // Id DATAMSGID_IDLE_UPDATE_ACK, the call_cmd_flags byte and uid, then an optional location
        // IE, then time IE 32.
        packet.pack8(DATAMSGID_IDLE_UPDATE_ACK); // messageType

        packet.pack8(call_cmd_flags); // sessionId
        packet.pack16(uid); // userId

        if (location != null) {
            // On encryption failure the partly written packet is returned to Network, and the
            // caller gets null.
            if (!appendLocation(packet, status, location)) {
                network.freePacket(packet);
                return null;
            }
        }

        packet.pack8(5);
        packet.pack8(32); // time
        // getTimeMs() / 1000 gives seconds, cast to a 32-bit field.
        packet.pack32((int) (util.getTimeMs() / 1000));

        return packet;
    }

    /**
     * Construct an Authenticate packet
     */
    public Packet buildKeyAgreeReply(int call_cmd_flags, int status, byte[] current_rxe_index,
            byte[] key_expansion, byte[] current_key_epoch_index) {

        Packet packet = network.allocatePacket();
        if (packet == null)
            return null;

        // Two IEs follow the header. The first has length 49, id 14 and the first 48 bytes of
        // current_rxe_index. The second has length 97, id 15 and 48 bytes from each of the other
        // two arrays. These are the layouts handleMessage accepts for AUTHENTICATE and
        // ChallengeResponse.
        packet.pack8(DATAMSGID_AUTHENTICATE);
        packet.pack8(call_cmd_flags);
        packet.pack16(status);

        packet.pack8(49);
        packet.pack8(14);

        packet.packData(current_rxe_index, 0, 48);

        packet.pack8(97);
        packet.pack8(15); // challenge response

        packet.packData(key_expansion, 0, 48);
        packet.packData(current_key_epoch_index, 0, 48);

        return packet;
    }

    /**
     * Construct a KEY_AGREE packet. Switches the session to encrypted mode.
     */
    public Packet buildKeyAgreeRequest(int call_cmd_flags, int status, byte[] current_rxe_index,
            byte[] key_expansion, byte[] current_key_epoch_index) {

        Packet packet = network.allocatePacket();
        if (packet == null)
            return null;

        packet.pack8(DATAMSGID_KEY_AGREE);
        packet.pack8(call_cmd_flags);
        packet.pack16(status);

        // 0xC2 is 194: id 17 plus 97 + 48 + 48 bytes, the exact length handleMessage requires for
        // an EphemeralPublicKey IE.
        packet.pack8(0xC2);
        packet.pack8(17); // ephemeral public key
        packet.packData(current_rxe_index, 0, 97);
        packet.packData(key_expansion, 0, 48);
        packet.packData(current_key_epoch_index, 0, 48);

        // From here on the session is encrypted: location IEs get encrypted, incoming messages
        // must pass a signature check and AUTH_CHALLENGE is refused. Only resetSession clears the
        // flag.
        encrypted = true;

        // authListener must be set. It is told after the packet is built but before the caller has
        // sent it.
        authListener.onKeyAgreementSent();

        return packet;
    }

    /**
     * Append a call details IE.
     *
     * @return false if the packet has no room left for it
     */
    public boolean appendCallDetails(Packet msg, ResendState resendStat, int message) {

        // Below V12 nothing is written but true is returned, so callers cannot tell this case
        // apart from a successful append.
        if (protocolVersion < PROTOCOL_VERSION_EPTT_V12) {
            // Old version, never send this
            return true;
        }

        // 11 is the length byte plus the 10-byte IE. A location adds 27 plain or 38 encrypted,
        // which are the V11 location IE sizes with their length byte, since only V12 sessions get
        // here.
        int total_ie_size = 11/* base size */
                + ((resendStat.location != null) ? (encrypted ? 38 : 27) : 0);

        // Example: with msg.len at 1460 and an encrypted location, 40 bytes remain. That is fewer
        // than 11 + 38 = 49, so nothing is written and false is returned.
        if ((PDX_REQ_MAX_LENGTH - msg.len) < total_ie_size) {
            return false;
        }

        // Length 10: id 69, a zero byte, the 32-bit transaction id, message type, 16-bit uid and
        // retry count.
        msg.pack8(10); // 10 total size

        msg.pack8(69);
        msg.pack8(0);

        msg.pack32(resendStat.transactionId);
        msg.pack8(resendStat.messageType);
        msg.pack16(resendStat.uid);
        msg.pack8(resendStat.retryCount);

        // Drop the location IE again if it could not be added
        if (resendStat.location != null) {
            // If encryption fails, appendLocation leaves bytes behind. Restoring len removes the
            // partial location IE but keeps the details IE, and true is still returned.
            int addedSpace = msg.len;
            if (!appendLocation(msg, message, resendStat.location)) {
                msg.len = addedSpace;
            }
        }

        return true;
    }

    /**
     * Append an invite details IE.
     *
     * @return false if the packet has no room left for it
     */
    public boolean appendInviteDetails(Packet msg, SignalingStats stats, int message) {

        if (protocolVersion < PROTOCOL_VERSION_EPTT_V12) {
            // Old version, never send this
            return true;
        }

        // 20 is the length byte plus the 19-byte IE; a location adds 27 plain or 38 encrypted, as
        // in appendCallDetails.
        int total_ie_size = 20/* base size */
                + ((stats.location != null) ? (encrypted ? 38 : 27) : 0);

        if ((PDX_REQ_MAX_LENGTH - msg.len) < total_ie_size) {
            return false;
        }

        // Length 19: id 68, a zero byte, transaction id (4), message type (1), uid (2), sent and
        // received (1 each), dropped and retries (4 each). Sent and received are cut to one byte.
        msg.pack8(19); // 19 total size

        msg.pack8(68);
        msg.pack8(0);

        msg.pack32(stats.transactionId);
        msg.pack8(stats.messageType);
        msg.pack16(stats.uid);
        msg.pack8(stats.sent);
        msg.pack8(stats.received);
        msg.pack32(stats.dropped);
        msg.pack32(stats.retries);

        // Drop the location IE again if it could not be added
        if (stats.location != null) {
            // Same rollback as in appendCallDetails: a failed location IE is cut off by resetting
            // len, and the details IE stays.
            int addedSpace = msg.len;
            if (!appendLocation(msg, message, stats.location)) {
                msg.len = addedSpace;
            }
        }

        return true;
    }

    /**
     * Parse an incoming EPTT packet and call the corresponding listener.
     * The packet is freed in all cases.
     *
     * @param packet
     * @return true on success, false on failure
     */
    public boolean handleMessage(final Packet packet, final SignalingConnection conn) {

        // Every path, exceptions included, reaches the finally block that frees the packet, so
        // nothing may use it after this returns. Truncated input shows up as an
        // IndexOutOfBoundsException from unpacking and yields false.
        try {
            // Every incoming message starts with its id and a session id byte.
            final int messageType = packet.unpack8();
            final int sessionId = packet.unpack8();

            switch (messageType) {

                case DATAMSGID_REGISTER_ACK: {
                    boolean signatureOk = false;
                    final int status = packet.unpack8();
                    final int ackUid = packet.unpack16();
                    // 0xffff on either side skips the comparison, so a first registration accepts
                    // any uid; two assigned but different uids reject the packet.
                    if (uid != 0xffff && ackUid != 0xffff && uid != ackUid) {
                        Debug.debug3(2, "EP: uid mismatch: ", Integer.toString(uid), " != ", Integer.toString(ackUid));
                        return false;
                    }
                    final int flags = packet.unpack8();
                    final int registerValue = packet.unpack16();
                    // Takes the top seven bits of the flags byte, so 0x0B gives 5.
                    final int registerFlags = flags >> 1 & 0x7f;
                    // The signature is checked only when voicePrivacy exists, and its result is
                    // only reported to the listener; the packet is processed either way.
                    if (voicePrivacy != null) {
                        signatureOk = conn.verifySignature(packet);
                    }
                    int redundancyType = 0;
                    boolean isPrimary = false;
                    // Look for the redundancy status first, the IEs are parsed again below
                    final int start = packet.loc;
                    // The saved start lets parseOptionalIes reread every IE afterwards. This pass
                    // only extracts IE 55, which onGroupCallState needs but parseOptionalIes hands
                    // only to a PresenceListener.
                    while (packet.room()) {
                        final int us = packet.unpack8();
                        if (us == 0) {
                            Debug.debug0(2, "EP: Invalid IE length 0");
                            return false;
                        }
                        int id = -1;
                        // A length byte at the very end leaves id at -1, which falls into the
                        // default skip.
                        if (packet.room()) {
                            id = packet.unpack8();
                        }
                        switch (id) {
                            case IEID_MULTIBYTE_IE: {
                                // bigLen counts the big id byte, which is read next, so bigLen - 1
                                // payload bytes remain to skip.
                                final int bigLen = packet.unpack16();
                                packet.unpack8();
                                packet.loc += bigLen - 1;
                            }
                            break;
                            case 55:
                                if (us != 3) {
                                    Debug.debug2(2, "EP: IE RedundancyStatus length mistmatch: ", Integer.toString(us), " != 3");
                                }
                                redundancyType = packet.unpack8();
                                isPrimary = packet.unpack8() == 1;
                                Debug.debug3(8, "EP: Got RedundancyStatus type=", redundancyType, ", isPrimary=", isPrimary ? "Yes" : "No");
                                break;
                            default:
                                packet.loc += us - 1;
                                break;
                        }
                    }
                    // Without this rewind parseOptionalIes would start at the end and see no IEs.
                    packet.loc = start;
                    parseOptionalIes(packet, conn, authListener);
                    // uidChanged compares with the stored uid, which this method does not update;
                    // with a stored 0xffff and an ackUid of 42 it is true.
                    authListener.onGroupCallState(sessionId, status, ackUid, uid != ackUid, registerFlags,
                            registerValue, redundancyType, isPrimary, signatureOk);
                    return true;
                }

                case DATAMSGID_TRYING: {
                    DataDescriptor descriptor = null;
                    CallTimers timers = null;
                    final int callId = packet.unpack16();
                    boolean emergency = false;
                    int originatorV12 = -1;
                    // In encrypted mode a TRYING that fails the signature check is dropped.
                    if (encrypted && !conn.verifySignature(packet)) {
                        return false;
                    }
                    // Each IE is a length byte counting its id and payload, followed by the id; a
                    // zero length rejects the whole message.
                    while (packet.room()) {
                        final int us = packet.unpack8();
                        if (us == 0) {
                            Debug.debug1(2, "EP: Invalid IE length 0. Dropping msgid ", Integer.toString(messageType));
                            return false;
                        }
                        final int id = packet.unpack8();
                        switch (id) {
                            case IEID_MULTIBYTE_IE: {
                                final int bigLen = packet.unpack16();
                                // Here the big id and payload are skipped together, as bigLen
                                // bytes right after the 16-bit length.
                                packet.loc += bigLen;
                            }
                            break;
                            // IE 12 is skipped unread.
                            case 12:
                                packet.loc += us - 1;
                                break;
                            case 33:
                                Debug.debug0(8, "EP: Got Call Timer IE");
                                // Length 16 is the id plus setup and ring timeouts (2 each), max
                                // duration (4), floor and idle timeouts (2 each) and three single
                                // bytes.
                                if (us != 16) {
                                    Debug.debug1(2, "EP: IE CallTimers length mismatch: ", Integer.toString(us));
                                    return false;
                                }
                                timers = new CallTimers();
                                timers.setupTimeout = packet.unpack16();
                                timers.ringTimeout = packet.unpack16();
                                timers.maxCallDuration = packet.unpack32();
                                timers.floorTimeout = packet.unpack16();
                                timers.idleTimeout = packet.unpack16();
                                timers.retryCount = packet.unpack8();
                                timers.retryInterval = packet.unpack8();
                                timers.flags = packet.unpack8();
                                break;
                            case 34:
                                Debug.debug0(8, "EP: Got Data Desc IE");
                                // 21 is the id plus address type, a 16-byte address, a 16-bit port
                                // and a tag; 62 adds 9 bytes of key info and a 32-byte key.
                                if (us != 21 && us != 62) {
                                    Debug.debug1(2, "EP: IE Data Desc length mismatch: ", Integer.toString(us));
                                    return false;
                                }
                                descriptor = new DataDescriptor();
                                descriptor.addressType = packet.unpack8();
                                descriptor.address = packet.unpackData(16);
                                descriptor.port = packet.unpack16();
                                descriptor.tag = packet.unpack8();
                                Debug.debug2(8, "EP: Got IPv", descriptor.addressType == 0 ? "4" : "6", " server address");
                                // Address type 0 is IPv4, so only the first 4 of the 16 address
                                // bytes are kept.
                                if (descriptor.addressType == 0) {
                                    byte[] address = new byte[4];
                                    System.arraycopy(descriptor.address, 0, address, 0, 4);
                                    descriptor.address = address;
                                }
                                if (us == 62) {
                                    descriptor.keyInfo = packet.unpackData(9);
                                    descriptor.key = packet.unpackData(32);
                                } else {
                                    descriptor.keyInfo = null;
                                    descriptor.key = null;
                                }
                                break;
                            case 61:
                                // IE 61 carries no payload; a different length is logged, but the
                                // flag is still set.
                                if (us != 1) {
                                    Debug.debug2(2, "EP: IE EmergencyCall length mismatch: ", Integer.toString(us), " != 1");
                                }
                                emergency = true;
                                break;
                            case 74:
                                // Only a length of 5 (id plus 32 bits) sets originatorV12;
                                // otherwise it stays -1.
                                if (us != 5) {
                                    Debug.debug1(2, "EP: IE OriginatorV12 length mismatch: ", Integer.toString(us));
                                } else {
                                    originatorV12 = packet.unpack32();
                                    Debug.debug1(8, "EP: Got originatorV12: ", originatorV12);
                                }
                                break;
                            default:
                                Debug.debug3(2, "EP: Unknown IE TRYING: ", Integer.toString(id), ":", Integer.toString(us));
                                packet.loc += us - 1;
                                break;
                        }
                    }
                    // A TRYING without timers and without a descriptor is accepted but not
                    // reported.
                    if (descriptor == null && timers == null) {
                        return true;
                    }
                    callListener.onCallDetails(sessionId, callId, descriptor, timers, emergency, originatorV12);
                    return true;
                }

                case DATAMSGID_CANCEL: {
                    // Call id and reason are read before the signature check.
                    final int callId = packet.unpack16();
                    final int reason = packet.unpack8();
                    if (encrypted && !conn.verifySignature(packet)) {
                        return false;
                    }
                    callListener.onCallCancel(conn, sessionId, callId, reason);
                    return true;
                }

                case DATAMSGID_CANCEL_ACK: {
                    // The 16-bit field is read and not used; the message only has to pass the
                    // signature check.
                    packet.unpack16();
                    if (encrypted && !conn.verifySignature(packet)) {
                        return false;
                    }
                    return true;
                }

                case DATAMSGID_LIST_COMPLETE: {
                    // The 16-bit list id is read before the signature check and handed to the list
                    // listener.
                    final int listId = packet.unpack16();
                    if (encrypted && !conn.verifySignature(packet)) {
                        return false;
                    }
                    listListener.onListAck(sessionId, listId);
                    return true;
                }

                case DATAMSGID_AUTH_CHALLENGE: {

                    // Challenges are only accepted before key agreement; once encrypted they are
                    // dropped.
                    if (encrypted) {
                        Debug.debug0(2, "EP: Drop invalid Challenge message");
                        return false;
                    }
                    // This local uid shadows the field, so this.uid below is the stored one.
                    final int uid = packet.unpack16();
                    if (this.uid != 0xffff && this.uid != uid) {
                        Debug.debug3(2, "EP: uid mismatch: ", Integer.toString(this.uid), " != ", Integer.toString(uid));
                        return false;
                    }
                    // The salt is taken as a fixed 24 bytes with no length byte before it.
                    final byte[] salt = packet.unpackData(24);
                    authListener.onChallenge(sessionId, uid, salt);
                    return true;
                }

                case DATAMSGID_CONFIG_UPDATE: {
                    // The config string is read in ISO Latin-1 before the signature check.
                    final String config = packet.unpackString("iso-latin-1");
                    if (encrypted && !conn.verifySignature(packet)) {
                        return false;
                    }
                    presenceListener.onConfigUpdate(conn, sessionId, config);
                    return true;
                }

                // PING reads nothing after the session id and is reported without a signature
                // check, even in encrypted mode.
                case DATAMSGID_PING:
                    presenceListener.onPing(conn, sessionId);
                    return true;

                case DATAMSGID_IDLE_UPDATE: {
                    if (encrypted && !conn.verifySignature(packet)) {
                        return false;
                    }
                    // onIdleUpdate runs first, so its handler sees the update before any callbacks
                    // from the optional IEs that follow.
                    presenceListener.onIdleUpdate(conn, sessionId);
                    parseOptionalIes(packet, conn, presenceListener);
                    return true;
                }

                case DATAMSGID_IDLE_UPDATE_ACK: {
                    if (encrypted && !conn.verifySignature(packet)) {
                        return false;
                    }
                    presenceListener.onIdleUpdateAck(sessionId);
                    parseOptionalIes(packet, conn, presenceListener);
                    return true;
                }

                case DATAMSGID_INVITE_EX: {
                    boolean adhocCall = false;
                    boolean groupCall = false;
                    boolean override = false;
                    int adhocCount = 0;
                    int[] adhocIds = null;
                    int callMessageType = 0;
                    // displayMissed starts true. A ReInvite IE clears it and a GroupCallV11 IE
                    // sets it from its own byte, so whichever comes later wins.
                    boolean displayMissed = true;
                    boolean expired = false;
                    final int callId = packet.unpack16();
                    DataDescriptor descriptor = null;
                    CallTimers timers = null;
                    // -1 and null mark values whose IE was absent; they are passed on as they are.
                    int listVersion = -1;
                    boolean emergency = false;
                    boolean reInvite = false;
                    int groupId = -1;
                    String originator = null;
                    int originatorV12 = -1;
                    if (encrypted && !conn.verifySignature(packet)) {
                        return false;
                    }
                    while (packet.room()) {
                        int us = packet.unpack8();
                        if (us == 0) {
                            Debug.debug1(2, "EP: Invalid IE length 0. Dropping msgid ", Integer.toString(messageType));
                            return false;
                        }
                        final int id = packet.unpack8();
                        switch (id) {
                            case 6: {
                                Debug.debug0(8, "EP: Got AdhocCall IE");
                                // A length below 5 is rejected outright. After the id and count
                                // are taken off, us must equal ceil(10 * count / 8).
                                if (us < 5) {
                                    Debug.debug1(2, "EP: IE Adhoc Call invalid length: ", Integer.toString(us));
                                    return false;
                                }
                                us--;
                                // Entries are 10 bits each, read through a two byte window
                                int highMask = 1020;
                                // Each id is 10 bits taken from a two-byte window high:low, where
                                // shift is how far into high the id starts. At 0 it is all of high
                                // and the top 2 of low; at 2, high's low 6 and low's top 4; at 4,
                                // high's low 4 and low's top 6; at 6, high's low 2 and all of low.
                                int lowMask = 3;
                                int shift = 0;
                                adhocCount = packet.unpack8();
                                us--;
                                // Example: 3 entries need 30 bits, so 4 data bytes. A length byte
                                // of 6 minus the id and count leaves 4, which passes.
                                if (us != (adhocCount * 10 + 7) / 8) {
                                    Debug.debug3(2, "EP: IE Adhoc Call invalid: ", Integer.toString(us), ": ", Integer.toString(adhocCount));
                                    return false;
                                }
                                adhocCall = true;
                                adhocIds = new int[adhocCount];
                                Debug.debug2(8, "EP: Got ", Integer.toString(adhocCount), " entries");
                                // The first two data bytes fill the window, and from here us
                                // counts the data bytes still unread.
                                int high = packet.unpack8();
                                int low = packet.unpack8();
                                us -= 2;
                                for (int k = 0; k < adhocCount; k++) {
                                    adhocIds[k] = ((high << (shift + 2)) & highMask) | ((low >> (6 - shift)) & lowMask);
                                    // After shift 6 both window bytes are used up, so two fresh
                                    // bytes are loaded; otherwise the window slides by one byte.
                                    if (shift == 6) {
                                        // The room and us checks keep every read inside both the
                                        // packet and this IE.
                                        if (packet.room() && us > 0) {
                                            high = packet.unpack8();
                                            us--;
                                        }
                                        if (packet.room() && us > 0) {
                                            low = packet.unpack8();
                                            us--;
                                        }
                                        shift = 0;
                                    } else {
                                        high = low;
                                        if (packet.room() && us > 0) {
                                            low = packet.unpack8();
                                            us--;
                                        }
                                        shift += 2;
                                    }
                                    // highMask loses its lowest two bits each step (0x3FC, 0x3F0,
                                    // 0x3C0, 0x300) while lowMask gains two (3, 15, 63, 255). Both
                                    // reset when shift returns to 0.
                                    highMask = shift > 0 ? highMask & (highMask << 2) : 1020;
                                    lowMask = shift > 0 ? 4 * lowMask + 3 : 3;
                                }
                            }
                            break;
                            case IEID_MULTIBYTE_IE: {
                                final int bigLen = packet.unpack16();
                                // A zero big length rejects the message.
                                if (bigLen == 0) {
                                    Debug.debug1(2, "EP: Invalid big IE length 0. Dropping msgid ", Integer.toString(messageType));
                                    return false;
                                }
                                final int bigId = packet.unpack8();
                                switch (bigId) {
                                    case 10: {
                                        Debug.debug0(8, "EP: Got ListRowBundle IE");
                                        // Bundle layout: a 32-bit value that is dropped, a count
                                        // byte, then a type byte per row. Type 70 carries a 16-bit
                                        // id, attributes, a 32-bit extended id and a name; types 0
                                        // and 39 carry an 8- or 16-bit id, attributes and a
                                        // Latin-1 name.
                                        packet.unpack32();
                                        final int count = packet.unpack8();
                                        final ListListener.ListRow[] rows = new ListListener.ListRow[count];
                                        for (int k = 0; k < count; k++) {
                                            rows[k] = new ListListener.ListRow();
                                            final int rowType = packet.unpack8();
                                            // Any row type other than 0, 39 or 70 rejects the
                                            // whole message.
                                            if (rowType != 0 && rowType != 39) {
                                                if (rowType != 70) {
                                                    Debug.debug1(2, "EP: Unkown row type in adhoc list sync: ", Integer.toString(rowType));
                                                    return false;
                                                }
                                                rows[k].type = 0;
                                                rows[k].id = packet.unpack16();
                                                rows[k].attributes = packet.unpack16();
                                                rows[k].extendedId = packet.unpack32();
                                                final int nameLen = packet.unpack8();
                                                rows[k].name = packet.unpackFixedString(nameLen);
                                            } else {
                                                rows[k].type = 0;
                                                if (rowType == 39) {
                                                    rows[k].id = packet.unpack16();
                                                } else {
                                                    rows[k].id = packet.unpack8();
                                                }
                                                rows[k].attributes = packet.unpack16();
                                                final int nameLen = packet.unpack8();
                                                rows[k].name = packet.unpackFixedString(nameLen, "iso-latin-1");
                                            }
                                        }
                                        listListener.onRows(rows);
                                    }
                                    break;
                                    default:
                                        Debug.debug3(2, "EP: Unknown BigIE: ", Integer.toString(bigId), ":", Integer.toString(bigLen));
                                        // Unknown big IEs are skipped by bigLen - 1, since their
                                        // id byte has been read.
                                        packet.loc += bigLen - 1;
                                        break;
                                }
                            }
                            break;
                            case 9: {
                                Debug.debug0(8, "EP: Got TTL IE");
                                if (us != 3) {
                                    Debug.debug1(2, "EP: IE TTL length mismatch: ", Integer.toString(us));
                                    return false;
                                }
                                final int ttl = packet.unpack16();
                                // now is the current time in seconds cut to 16 bits, the same
                                // range as ttl.
                                final int now = (int) (util.getTimeMs() / 1000L) & 0xffff;
                                // 16 bit seconds, allowing for wrap around
                                if ((ttl < 8192 && now > 57344 || ttl >= now) && (ttl <= 57344 || now >= 8192)) {
                                    break;
                                }
                                Debug.debug3(2, "EP: InviteEx Expired: ", Integer.toString(ttl), " < ", Integer.toString(now));
                                expired = true;
                            }
                            break;
                            case 12:
                                packet.loc += us - 1;
                                break;
                            case 33:
                                Debug.debug0(8, "EP: Got Call Timer IE");
                                if (us != 16) {
                                    Debug.debug1(2, "EP: IE CallTimers length mismatch: ", Integer.toString(us));
                                    return false;
                                }
                                timers = new CallTimers();
                                timers.setupTimeout = packet.unpack16();
                                timers.ringTimeout = packet.unpack16();
                                timers.maxCallDuration = packet.unpack32();
                                timers.floorTimeout = packet.unpack16();
                                timers.idleTimeout = packet.unpack16();
                                timers.retryCount = packet.unpack8();
                                timers.retryInterval = packet.unpack8();
                                timers.flags = packet.unpack8();
                                break;
                            case 34:
                                Debug.debug0(8, "EP: Got Data Desc IE");
                                if (us != 21 && us != 62) {
                                    Debug.debug1(2, "EP: IE Data Desc length mismatch: ", Integer.toString(us));
                                    return false;
                                }
                                descriptor = new DataDescriptor();
                                descriptor.addressType = packet.unpack8();
                                descriptor.address = packet.unpackData(16);
                                descriptor.port = packet.unpack16();
                                descriptor.tag = packet.unpack8();
                                Debug.debug2(8, "EP: Got IPv", descriptor.addressType == 0 ? "4" : "6", " server address");
                                if (descriptor.addressType == 0) {
                                    byte[] address = new byte[4];
                                    System.arraycopy(descriptor.address, 0, address, 0, 4);
                                    descriptor.address = address;
                                }
                                if (us == 62) {
                                    descriptor.keyInfo = packet.unpackData(9);
                                    descriptor.key = packet.unpackData(32);
                                } else {
                                    descriptor.keyInfo = null;
                                    descriptor.key = null;
                                }
                                break;
                            case 38:
                                Debug.debug0(8, "EP: Got Call MessageType IE");
                                if (us != 2) {
                                    Debug.debug1(2, "EP: IE Call MessageType length mismatch: ", Integer.toString(us));
                                    return false;
                                }
                                callMessageType = packet.unpack8();
                                break;
                            case 52: {
                                // A wrong length is only logged and the fields are read as if it
                                // were 8: the list type and id are dropped and the 16-bit version
                                // kept.
                                if (us != 8) {
                                    Debug.debug2(2, "EP: IE ListVersion length mismatch: ", Integer.toString(us), " != 8");
                                }
                                packet.unpack8();
                                packet.unpack32();
                                listVersion = packet.unpack16();
                            }
                            break;
                            case 54:
                                Debug.debug0(8, "EP: Got GroupCallV11 IE");
                                // Length 7 is the id, a 32-bit group id and the displayMissed and
                                // override bytes. Only a displayMissed byte of exactly 1 counts as
                                // true, while any non-zero override byte counts.
                                if (us != 7) {
                                    Debug.debug2(2, "EP: IE GroupCallV11 length mistmatch: ", Integer.toString(us), " != 7");
                                    return false;
                                }
                                groupCall = true;
                                groupId = packet.unpack32();
                                displayMissed = packet.unpack8() == 1;
                                override = packet.unpack8() != 0;
                                Debug.debug3(8, "EP: displayMissed=", displayMissed, ", override=", override ? "true" : "false");
                                break;
                            case 61:
                                if (us != 1) {
                                    Debug.debug2(2, "EP: IE EmergencyCall length mismatch: ", Integer.toString(us), " != 1");
                                }
                                emergency = true;
                                break;
                            case 62:
                                if (us != 1) {
                                    Debug.debug2(2, "EP: IE ReInvite length mismatch: ", Integer.toString(us), " != 1");
                                }
                                reInvite = true;
                                displayMissed = false;
                                break;
                            case 66:
                                // Originator text of 1 to 16 bytes is read without naming an
                                // encoding; other lengths are only logged.
                                if (us >= 2 && us <= 17) {
                                    originator = packet.unpackFixedString(us - 1);
                                    Debug.debug1(8, "EP: Got originator: ", originator);
                                } else {
                                    Debug.debug1(2, "EP: IE Originator length mismatch: ", Integer.toString(us));
                                }
                                break;
                            case 74:
                                if (us != 5) {
                                    Debug.debug1(2, "EP: IE OriginatorV12 length mismatch: ", Integer.toString(us));
                                } else {
                                    originatorV12 = packet.unpack32();
                                    Debug.debug1(8, "EP: Got originatorV12: ", originatorV12);
                                }
                                break;
                            default:
                                Debug.debug3(2, "EP: Unknown IE INVITE_EX: ", Integer.toString(id), ":", Integer.toString(us));
                                // An unknown IE dumps the whole packet to the log and is then
                                // skipped by us - 1.
                                Debug.debug1(2, "EP: ", Debug.hexDump(packet.data, 0, packet.len));
                                packet.loc += us - 1;
                                break;
                        }
                    }
                    // Without a data descriptor nothing is reported. If both adhoc and group IEs
                    // came, only onCallInvite is called.
                    if (descriptor != null && (adhocCall || groupCall)) {
                        if (adhocCall) {
                            callListener.onCallInvite(sessionId, callId, expired, reInvite, callMessageType,
                                    descriptor, timers, originatorV12, originator, listVersion, adhocCount, adhocIds);
                            return true;
                        }
                        if (groupCall) {
                            callListener.onCallInviteEx(sessionId, callId, expired, override, reInvite, emergency,
                                    displayMissed, descriptor, timers, originatorV12, originator, groupId);
                        }
                    }
                    return true;
                }

                case DATAMSGID_LIST_ROW_BUNDLE_EX: {

                    if (encrypted) {
                        if (!conn.verifySignature(packet)) {
                            return false;
                        }
                    }

                    // The payload is one multibyte IE: a length byte that is ignored, id 8, a
                    // 16-bit length, big id 10 and a 32-bit value.
                    packet.unpack8();
                    int tmp = packet.unpack8();
                    // A malformed header drops the message but still returns true.
                    if (tmp != IEID_MULTIBYTE_IE) {
                        Debug.debug0(2, "EP: Invalid ListRowBundleEx");
                        return true;
                    }

                    final int us = packet.unpack16();
                    if (us == 0) {
                        Debug.debug1(2, "EP: Invalid big IE length 0. Dropping msgid ", Integer.toString(messageType));
                        return false;
                    }

                    tmp = packet.unpack8();
                    if (tmp != 10) {
                        Debug.debug0(2, "EP: Invalid ListRowBundleEx");
                        return true;
                    }

                    // ts is passed to decryptIdleMessage. us - 5 leaves out the big id byte and ts
                    // itself, so exactly the row data from the current position is decrypted in
                    // place.
                    final int ts = packet.unpack32();
                    if (encrypted) {
                        if (!voicePrivacy.decryptIdleMessage(packet, packet.loc, us - 5, ts)) {
                            Debug.debug0(2, "EP: Failed to decrypt ListRowBundle IE");
                            // A decryption failure drops the bundle but still returns true.
                            return true;
                        }
                    }
                    final int count = packet.unpack8();
                    final ListListener.ListRow[] contacts = new ListListener.ListRow[count];
                    for (int i = 0; i < count; i++) {
                        contacts[i] = new ListListener.ListRow();

                        final int rowType = packet.unpack8();
                        // Types 0 and 39 are named rows with an 8- or 16-bit id, and type 70 is a
                        // named row with an extended id. Types 1 and 40 are unnamed rows of type 1
                        // with an 8- or 16-bit id. Any other type reads nothing and leaves the row
                        // at its defaults.
                        if (rowType != 0 && rowType != 39) {
                            if (rowType == 70) {
                                contacts[i].type = 0;
                                contacts[i].id = packet.unpack16();
                                contacts[i].attributes = packet.unpack16();
                                contacts[i].extendedId = packet.unpack32();
                                final int nameLen = packet.unpack8();
                                // Unlike the other row names, this one is read without naming an
                                // encoding.
                                contacts[i].name = packet.unpackFixedString(nameLen);
                            } else if (rowType == 1 || rowType == 40) {
                                contacts[i].type = 1;
                                if (rowType == 40) {
                                    contacts[i].id = packet.unpack16();
                                } else {
                                    contacts[i].id = packet.unpack8();
                                }
                                contacts[i].attributes = packet.unpack16();
                            }
                        } else {
                            contacts[i].type = 0;
                            if (rowType == 39) {
                                contacts[i].id = packet.unpack16();
                            } else {
                                contacts[i].id = packet.unpack8();
                            }
                            contacts[i].attributes = packet.unpack16();
                            final int nameLen = packet.unpack8();
                            contacts[i].name = packet.unpackFixedString(nameLen, "iso-latin-1");
                        }
                    }

                    listListener.onRowBundle(sessionId, contacts);
                    return true;
                }

                case DATAMSGID_AUTHENTICATE: {
                    final int authUid = packet.unpack16();
                    if (uid != 0xffff && uid != authUid) {
                        Debug.debug3(2, "EP: uid mismatch: ", Integer.toString(uid), " != ", Integer.toString(authUid));
                        return false;
                    }
                    // Exactly one IE is expected: length 49, id 14 and 48 bytes, the layout
                    // buildKeyAgreeReply writes first. Anything else returns false.
                    final int us = packet.unpack8();
                    final int id = packet.unpack8();
                    if (us == 49 && id == 14) {
                        final byte[] data = packet.unpackData(48);
                        authListener.onAuthChallenge(sessionId, authUid, data);
                        return true;
                    }
                    Debug.debug3(2, "EP: Incorrect IE in Authenticate: ", Integer.toString(us), ": ", Integer.toString(id));
                    return false;
                }

                case DATAMSGID_KEY_AGREE: {

                    byte[] publicKey = null;
                    byte[] data1 = null;
                    byte[] data2 = null;

                    final int keyUid = packet.unpack16();

                    // Verify the UID against the one we previously received
                    if (uid != 0xffff && uid != keyUid) {
                        Debug.debug3(2, "EP: uid mismatch: ", Integer.toString(uid), " != ", Integer.toString(keyUid));
                        return false;
                    }

                    // IEs may come in any order; only IE 17 is required for the callback below.
                    while (packet.room()) {
                        final int us = packet.unpack8();

                        if (us == 0) {
                            Debug.debug1(2, "EP: Invalid IE length 0. Dropping msgid ", Integer.toString(messageType));
                            return false;
                        }

                        final int id = packet.unpack8();
                        switch (id) {
                            case 15: {
                                // 97 is the id plus two 48-byte halves.
                                if (us != 97) {
                                    Debug.debug1(2, "EP: ChallengeResponse IE length mismatch: ", Integer.toString(us));
                                    return false;
                                }
                                final byte[] key1 = packet.unpackData(48);
                                final byte[] key2 = packet.unpackData(48);
                                authListener.onChallengeResponse(key1, key2);
                            }
                            break;

                            case 16: {
                                // The nonce is read as 12 bytes and handed to voicePrivacy for
                                // idle message encryption.
                                final byte[] nonce = packet.unpackData(12);
                                voicePrivacy.setIdleNonce(nonce);
                            }
                            break;

                            case 17:
                                // 194 is the id plus 97 + 48 + 48 bytes, matching what
                                // buildKeyAgreeRequest writes.
                                if (us != 194) {
                                    Debug.debug1(2, "EP: EphemeralPublicKey IE length mismatch: ", Integer.toString(us));
                                    return false;
                                }
                                publicKey = packet.unpackData(97);
                                data1 = packet.unpackData(48);
                                data2 = packet.unpackData(48);
                                break;

                            default:
                                Debug.debug3(2, "EP: Unknown IE KEY_AGREE: ", Integer.toString(id), ":", Integer.toString(us));
                                packet.loc += us - 1;
                                break;
                        }
                    }

                    // Only a complete EphemeralPublicKey IE produces a callback. Otherwise the
                    // switch is left, the packet is freed, and the method returns false at its
                    // end.
                    if (publicKey != null && data1 != null && data2 != null) {
                        authListener.onKeyAgreement(sessionId, keyUid, publicKey, data1, data2);
                        return true;
                    }
                    Debug.debug0(2, "EP: Invalid key agreement msg");
                    break;
                }

                case DATAMSGID_GROUPPRESENCE_ACK_V9: {
                    // shift 4 reads the low nibble first and shift 0 the high one, so a byte 0x21
                    // yields states 1 then 2.
                    int shift = 4;
                    int current = 0;
                    final int presenceId = packet.unpack16();
                    final int count = packet.unpack8();
                    final int[] states = new int[count];
                    // 4 bits per entry
                    if (count > 0 && packet.room()) {
                        current = packet.unpack8();
                    }
                    for (int i = 0; i < count; i++) {
                        states[i] = (current >> (4 - shift)) & 0xf;
                        if (shift == 0) {
                            shift = 4;
                            // A new byte is loaded only while entries remain, so the read never
                            // goes past the last state byte.
                            if (i + 1 < count && packet.room()) {
                                current = packet.unpack8();
                            }
                        } else {
                            shift -= 4;
                        }
                    }
                    // Skip the following 1 bit per entry data
                    int bit;
                    // With an even count the states end on a byte boundary, so the bit data starts
                    // in a fresh byte at bit 7. With an odd count it starts in the unused high
                    // nibble, at bit 3.
                    if (shift == 4 && count > 0 && packet.room()) {
                        packet.unpack8();
                        bit = 7;
                    } else {
                        bit = 3;
                    }
                    // This loop only moves the read position, one bit per entry; the bits
                    // themselves are not stored.
                    for (int i = 0; i < count; i++) {
                        if (bit == 0) {
                            bit = 7;
                            if (i + 1 < count && packet.room()) {
                                packet.unpack8();
                            }
                        } else {
                            bit--;
                        }
                    }
                    // The signature check runs only after the state and bit fields have been
                    // walked.
                    if (encrypted && !conn.verifySignature(packet)) {
                        return false;
                    }
                    int presetListVersion = -1;
                    int listVersion = -1;
                    while (packet.room()) {
                        final int us = packet.unpack8();
                        if (us == 0) {
                            Debug.debug1(2, "EP: Invalid IE length 0. Dropping msgid ", Integer.toString(messageType));
                            return false;
                        }
                        final int id = packet.unpack8();
                        switch (id) {
                            case 12:
                                packet.loc += us - 1;
                                break;
                            case 52: {
                                if (us != 8) {
                                    Debug.debug2(2, "EP: IE ListVersion length mismatch: ", Integer.toString(us), " != 8");
                                }
                                final int listType = packet.unpack8();
                                packet.unpack32();
                                // List type 1 gives the preset list version and any other type the
                                // main one; both stay -1 when absent.
                                if (listType == 1) {
                                    presetListVersion = packet.unpack16();
                                } else {
                                    listVersion = packet.unpack16();
                                }
                            }
                            break;
                            default:
                                Debug.debug3(2, "EP: Unknown IE in GroupPresenceAckV9: ", Integer.toString(id), ":", Integer.toString(us));
                                packet.loc += us - 1;
                                break;
                        }
                    }
                    presenceListener.onGroupPresence(sessionId, presenceId, count, states, presetListVersion, listVersion);
                    return true;
                }

                // Unknown message ids return false; the packet is still freed by the finally
                // block.
                default:
                    // We don't have this message
                    return false;
            }
        } catch (IndexOutOfBoundsException ex) {
            Debug.debug3(2, "EP: Got bad packet(", Integer.toString(packet.len), "): ", Debug.hexDump(packet.data, 0, packet.len));
            Debug.exception(ex);
            return false;
        } finally {
            // Packet has been handled somehow, free it
            network.freePacket(packet);
        }

        // Reached only by a KEY_AGREE without a complete public key IE, after the finally block
        // has freed the packet.
        return false;
    }

    /**
     * Walks IEs from the current position to the end. Software upgrade, session reset and
     * redundancy IEs go to listener, while other IEs go straight to the authListener and
     * presenceListener fields, so both must be set. Returns false at a zero length or a
     * ChallengeResponse of wrong length, stopping there.
     */
    private boolean parseOptionalIes(final Packet packet, final SignalingConnection con, final ControlListener listener) {

        Debug.debug0(8, "EP: Process OptionalIes");

        while (packet.room()) {
            int us = packet.unpack8(); // IE length (non-zero)
            if (us == 0) {
                Debug.debug0(2, "EP: Invalid IE length 0");
                return false;
            }
            int data = -1;
            // A length byte at the very end leaves data at -1, which falls to the default branch.
            if (packet.room()) {
                data = packet.unpack8(); // IE id
            }
            switch (data) {
                case 2: {
                    // Length mismatches in this method are only logged; the payload is read at its
                    // expected size.
                    if (us != 3) {
                        Debug.debug2(2, "EP: IE Software Upgrade length mistmatch: ", Integer.toString(us), " != 3");
                    }
                    listener.onSoftwareUpgrade(packet.unpack16());
                }
                break;

                case 3: {
                    if (us != 1) {
                        Debug.debug2(2, "EP: IE Session Reset length mistmatch: ", Integer.toString(us), " != 1");
                    }
                    listener.onSessionReset();
                }
                break;

                case IEID_MULTIBYTE_IE: {
                    // Extended length
                    final int tmp = packet.unpack16();
                    if (tmp == 0) {
                        Debug.debug0(2, "EP: Invalid big IE length 0.");
                    }
                    final int bigId = packet.unpack8();
                    switch (bigId) {
                        // Big IE 53 holds a contact list in the same 4-bit format as IE 27.
                        case 53: {
                            Debug.debug0(8, "EP: Presence Contacts V11");
                            parseContacts(packet);
                        }
                        break;

                        default: {
                            Debug.debug3(2, "EP: Unknown BigIE: ", Integer.toString(bigId), ":", Integer.toString(tmp));
                            // Skip unknown IEs
                            packet.loc += (tmp - 1);
                        }
                    }
                }
                break;

                case 11: {
                    // The name is read by unpackString in Latin-1, not by the IE length.
                    final String name = packet.unpackString("iso-latin-1");
                    authListener.onDisplayName(name);
                }
                break;

                // Signature IEs 12 and 13 are skipped by their length here; any check happens in
                // handleMessage through conn.verifySignature.
                case 12: {
                    Debug.debug0(8, "EP: Found HMAC sig. Ignoring");
                    packet.loc += (us - 1);
                }
                break;

                case 13: {
                    Debug.debug0(8, "EP: Found DSA sig. Ignoring");
                    packet.loc += (us - 1);
                }
                break;

                case 15: {
                    if (us != 97) {
                        Debug.debug1(2, "EP: ChallengeResponse IE length mismatch: ", Integer.toString(us));
                        return false;
                    }
                    final byte[] key1 = packet.unpackData(48);
                    final byte[] key2 = packet.unpackData(48);
                    authListener.onChallengeResponse(key1, key2);
                }
                break;

                // The nonce is skipped here; only KEY_AGREE hands it to voicePrivacy.
                case 16: {
                    Debug.debug0(8, "EP: Found nonce. Ignoring");
                    packet.loc += (us - 1);
                }
                break;

                case 21: {
                    if (us != 2) {
                        Debug.debug2(2, "EP: IE Feature Supported length mistmatch: ", Integer.toString(us), " != 2");
                    }
                    // A single feature byte.
                    authListener.onFeatureSupported(packet.unpack8());
                }
                break;

                case 22: {
                    if (us != 5) {
                        Debug.debug2(2, "EP: IE Message Notify length mistmatch: ", Integer.toString(us), " != 5");
                    }
                    // Two 16-bit values, the type then the sequence number.
                    final int type = packet.unpack16();
                    final int seq = packet.unpack16();
                    presenceListener.onMessageNotify(type, seq);
                }
                break;

                case 23:
                    Debug.debug0(2, "EP: IE Subscription Timeout obsolete");
                    break;

                case 27: {
                    // IE 27 carries no length check; parseContacts reads its own 16-bit count.
                    parseContacts(packet);
                }
                break;

                case 31: {
                    Debug.debug0(2, "EP: LocationTrackingConfig IE no longer supported");
                    // The payload of this IE is skipped by its length.
                    if (us > 0) {
                        packet.loc += (us - 1);
                    }
                }
                break;

                case 35: {
                    // A 16-bit count, then one bit per group, least significant bit first; a byte
                    // 0x05 gives 1, 0, 1, then zeros for the first eight groups.
                    final int count = packet.unpack16();
                    final int[] ids = new int[count];

                    // 1 bit per group
                    int shift = 0x07;
                    int status = 0x00;
                    Debug.debug2(8, "EP: Unpack ", Integer.toString(count), " groups");
                    if (count > 0 && packet.room()) {
                        status = packet.unpack8();
                    }
                    for (int i = 0; i < count; i++) {
                        // shift counts down from 7, so 7 - shift walks bits 0 to 7 of the current
                        // byte.
                        ids[i] = (status >> (0x07 - shift)) & 1;
                        if (shift == 0) {
                            shift = 0x07;
                            if (i + 1 < count && packet.room()) {
                                status = packet.unpack8();
                            }
                        } else {
                            shift -= 1;
                        }
                    }
                    presenceListener.onGroupBits(count, ids);
                }
                break;

                case 46: {
                    if (us != 1) {
                        Debug.debug2(2, "EP: IE SentMessageStateNotify length mismatch: ", Integer.toString(us), " != 1");
                    }
                    presenceListener.onSentMessageState();
                }
                break;

                case 51: {
                    if (us < 2) {
                        Debug.debug2(2, "EP: IE ProtocolVersion length mismatch: ", Integer.toString(us), " != 2");
                    }
                    // protocolVersion is updated before the listener hears of it, so builders
                    // called from onProtocolVersion already use the new layout.
                    protocolVersion = packet.unpack8();
                    Debug.debug1(4, "EP: Server Protocol Version ", protocolVersion);
                    authListener.onProtocolVersion(protocolVersion);
                    // us minus the id and version bytes is the number of sub-protocol bytes. A
                    // length of 10 gives 8, of which 6 are stored and 2 skipped through extra.
                    us -= 2;
                    int extra = 0;
                    if (us > SUBPROTOCOL_MAX) {
                        Debug.debug3(2, "EP: Server sent more sub protocols than we support: ", us, ">", SUBPROTOCOL_MAX);
                        extra = us - SUBPROTOCOL_MAX;
                        us = SUBPROTOCOL_MAX;
                    }
                    for (int p = 0; p < us; p++) {
                        subProtocolVersions[p] = packet.unpack8();
                        Debug.debug3(4, "EP: Server SubProtocol ", p, ", Version ", subProtocolVersions[p]);
                        authListener.onSubProtocol(p, subProtocolVersions[p]);
                    }
                    packet.loc += extra;
                }
                break;

                case 52: {
                    if (us != 8) {
                        Debug.debug2(2, "EP: IE ListVersion length mismatch: ", Integer.toString(us), " != 8");
                    }
                    final int listType = packet.unpack8();
                    // The list id is 32 bits and the version 16 bits.
                    final int listId = packet.unpack32();
                    final int version = packet.unpack16();
                    Debug.debug5(8, "EP: Got List ", listType, ":", listId, " Version ", version);
                    presenceListener.onListVersion(listType, listId, version);
                }
                break;

                case 55: {
                    if (us != 3) {
                        Debug.debug2(2, "EP: IE RedundancyStatus length mismatch: ", Integer.toString(us), " != 3");
                    }
                    final int type = packet.unpack8();
                    final boolean isPrimary = packet.unpack8() == 1;
                    Debug.debug3(8, "EP: Got RedundancyStatus type=", type, ", isPrimary=", isPrimary);
                    // Only a PresenceListener receives this IE here. For REGISTER_ACK the auth
                    // listener gets the value from the pre-scan in handleMessage instead.
                    if (listener instanceof PresenceListener) {
                        ((PresenceListener) listener).onRedundancyStatus(type, isPrimary, con);
                    }
                }
                break;

                case 57:
                    // IE 57, the 32-bit uid IE that the builders write, is skipped.
                    packet.loc += (us - 1);
                    break;

                case 63: {
                    if (us < 3) {
                        Debug.debug2(2, "EP: IE RequestToTalk length mismatch: ", Integer.toString(us), " < 3");
                    }
                    // The RequestToTalk fields are read only to move past them; their values are
                    // dropped.
                    packet.unpack8();
                    packet.unpackFixedString(us - 2);
                }
                break;

                default: {
                    // Skip unknown IEs
                    Debug.debug3(2, "EP: Unknown IE: ", Integer.toString(data), ":", Integer.toString(us));

                    // Skips by the IE length; us is at least 1 here because a zero length returned
                    // earlier.
                    if (us > 0) {
                        packet.loc += (us - 1);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Reads a 16-bit count, then 4 bits per contact with the low nibble first, as in
     * GroupPresenceAckV9; a byte 0x53 gives 3 then 5. The result always goes to presenceListener,
     * whatever listener the caller was handling.
     */
    private void parseContacts(final Packet msg) {

        final int count = msg.unpack16();
        final int[] contacts = new int[count];
        // 4 bits per contact
        int shift = 0x04;
        int contact = 0;
        Debug.debug2(8, "EP: Unpack ", Integer.toString(count), " contacts");
        if (count > 0 && msg.room()) {
            contact = msg.unpack8();
        }
        for (int i = 0; i < count; i++) {
            contacts[i] = (contact >> (0x04 - shift)) & 0x0f;

            if (shift == 0) {
                shift = 0x04;
                // The next byte is loaded only while contacts remain.
                if (i + 1 < count && msg.room()) {
                    contact = msg.unpack8();
                }
            } else {
                shift -= 0x04;
            }
        }
        presenceListener.onListRows(count, contacts);
    }

    /**
     * Indexed by message id. Entry 0 is never returned by messageName, and ids 1 to 58 line up
     * with the DATAMSGID constants, so the table's length decides which ids have names.
     */
    private static String[] messageNames = {
            "ERROR",
            "Register",
            "RegisterAck",
            "Invite",
            "Trying",
            "TryingAck-ERROR",
            "Ringing-ERROR",
            "RingingAck-ERROR",
            "OK-ERROR",
            "Ack-ERROR",
            "Cancel",
            "CancelAck",
            "Bye-ERROR",
            "ByeAck-ERROR",
            "Notify-ERROR",
            "NotifyAck-ERROR",
            "UpdatePresence",
            "Presence",
            "PresenceAck",
            "ListRequest",
            "ListRowAck",
            "ListComplete",
            "ListCompleteAck",
            "FloorRequest-ERROR",
            "FloorGrant-ERROR",
            "FloorGrantAck-ERROR",
            "FloorTaken-ERROR",
            "FloorTakenAck-ERROR",
            "FloorRelease-ERROR",
            "FloorIdle-ERROR",
            "FloorIdleAck-ERROR",
            "FloorDeny-ERROR",
            "FloorDenyAck-ERROR",
            "FloorRevoke-ERROR",
            "FloorRevokeAck-ERROR",
            "ListRowBundle",
            "FloorTakenPing-ERROR",
            "NetStartPing",
            "GroupPresenceReq",
            "GroupPresenceAck",
            "AuthChallenge",
            "AuthResponse",
            "ConfigUpdate",
            "ConfigUpdateAck",
            "Ping",
            "PingAck",
            "Debug",
            "DebugAck",
            "FloorTakenName",
            "IdleUpdate",
            "IdleUpdateAck",
            "InviteEx",
            "ListRowBundleEx",
            "Authenticate",
            "KeyAgreement",
            "PagingHello",
            "GroupPresenceReqV9",
            "GroupPresenceAckV9",
            "RegisterV12"
    };
}
