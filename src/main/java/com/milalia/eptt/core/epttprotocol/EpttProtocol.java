package com.milalia.eptt.core.epttprotocol;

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
 * EpttProtocol.
 *
 * Class to do EPTT protocol packing and unpacking.
 */
public final class EpttProtocol {
    public static final int MIN_VERSION_EPTT_PROTOCOL = 11;

    public static final int MIN_VERSION_LOCATION_MANAGER = 1;

    public static final int MIN_VERSION_VOICE_PRIVACY = 2;

    public static final int MIN_VERSION_CONFIG_UPDATER = 1;

    public static final int MIN_VERSION_MESSAGE_MANAGER = 1;

    public static final int MIN_VERSION_LIST_SYNCER = 3;

    public static final int MIN_VERSION_LIST_MANAGER = 1;

    private Network network;
    private Util util;
    private VoicePrivacy voicePrivacy;
    private Voice voice;

    /**
     * Each observer is null until registered, and the paths that call it assume it is set.
     */
    private RegisterObserver registerObserver = null;
    private IdleObserver idleObserver = null;
    private CallObserver callObserver = null;
    private ListObserver listObserver = null;

    private PlatformInfo platformInfo = null;
    /**
     * 0xffff is the no-UID value. init and reset restore it, parseMsg skips UID matching while it
     * holds, and a Register sends the full platform IEs whenever it holds.
     */
    private int uid = 0xffff;
    private int vocoderFormat = 0;
    /**
     * When true, a RegisterAck is checked for a signature even before voice privacy is on, but
     * only if a VoicePrivacy implementation was given.
     */
    private boolean needRegisterAckSig = false;
    /**
     * Only packKeyAgreementMsg sets this and only init clears it. While it is set, location IEs
     * are padded and encrypted, and most inbound messages must carry a signature IE.
     */
    private boolean useVoicePrivacy = false;
    /**
     * Sent as one byte in Register IE 48, so it must stay within 0..255.
     */
    private int maxCalls = 1;
    /**
     * Starts at 10 and is replaced by the ProtocolVersion IE from the server. Packing branches on
     * it: 11 and up changes the Register and location layouts, and 12 and up enables the report
     * IEs.
     */
    private int serverProtocolVersion = 10;
    /**
     * Filled from the ProtocolVersion IE. At most six entries are stored and any extra ones are
     * dropped.
     */
    private int[] serverSubProtocolVersions = new int[6];

    /**
     * EpttProtocol Constructor.
     *
     * @param network The network.
     * @param util The platform utilities.
     * @param voicePrivacy The voice privacy implementation.
     * @param voice The voice implementation.
     * @param maxCalls The maximum number of calls supported.
     */
    public EpttProtocol(Network network, Util util, VoicePrivacy voicePrivacy,
                        Voice voice, int maxCalls) {
        this.network = network;
        this.util = util;
        this.voicePrivacy = voicePrivacy;
        this.voice = voice;
        this.maxCalls = maxCalls;
    }

    /**
     * Init.
     *
     * @param platformInfo The platform information.
     * @param needRegisterAckSig True if the RegisterAck must carry a signature.
     */
    public void init(PlatformInfo platformInfo, boolean needRegisterAckSig) {
        // Call this before packing a Register. It stores the platform info those packets read,
        // clears voice privacy and returns the server versions to their defaults from before
        // negotiation.
        uid = 0xffff;
        this.platformInfo = platformInfo;
        useVoicePrivacy = false;
        this.needRegisterAckSig = needRegisterAckSig;

        serverProtocolVersion = 10;
        serverSubProtocolVersions[0] = 2;
        serverSubProtocolVersions[1] = 2;
        serverSubProtocolVersions[2] = 1;
        serverSubProtocolVersions[3] = 1;
        serverSubProtocolVersions[4] = 1;
        serverSubProtocolVersions[5] = 1;
    }

    /**
     * Reset.
     */
    public void reset() {
        // Clears only the UID. Voice privacy state and the negotiated server versions are kept.
        uid = 0xffff;
    }

    /**
     * SetUid.
     *
     * @param uid The server assigned UID.
     */
    public void setUid(int uid) {
        this.uid = uid;
    }

    /**
     * GetUid.
     *
     * @return Uid.
     */
    public int getUid() {
        return uid;
    }

    /**
     * GetServerProtocolVersion.
     *
     * @return Version.
     */
    public int getServerProtocolVersion() {
        return serverProtocolVersion;
    }

    /**
     * GetServerSubProtocolVersion.
     *
     * @param sub The sub protocol index.
     * @return The version of the sub protocol.
     */
    public int getServerSubProtocolVersion(int sub) {
        // Indices from 6 upward report 1. A negative index is not checked and throws.
        if (sub < 6) {
            return serverSubProtocolVersions[sub];
        } else {
            return 1;
        }
    }

    /**
     * SetVocoderFormat.
     *
     * @param format The vocoder format.
     */
    public void setVocoderFormat(int format) {
        // Only the low 5 bits are kept, so the value is 0..31 and 128 + format still fits in one
        // byte. For example, 0x25 becomes 5.
        vocoderFormat = format & 0x1f;
    }

    /**
     * GetUseVoicePrivacy.
     *
     * @return Use Voice Privacy.
     */
    public boolean getUseVoicePrivacy() {
        return useVoicePrivacy;
    }

    /**
     * Get message name.
     *
     * @param mid The message id.
     * @return String represention of the message.
     */
    static String getMsgName(int mid) {
        // Index 0 is never returned. Id 0, negative ids and ids past the table get a "MID-" label,
        // so 70 gives "MID-70".
        if (mid > 0 && mid < msgNames.length) {
            return msgNames[mid];
        } else {
            return "MID-" + mid;
        }
    }

    /**
     * GetDebugInfo.
     *
     * @return Info.
     */
    public String[][] getDebugInfo() {
        // Row 0 is a section header with a null value. The other rows are name/value pairs.
        String[][] info = new String[3][2];
        info[0][0] = "EpttProtocol";
        info[0][1] = null;
        info[1][0] = "UID";
        info[1][1] = Integer.toString(uid);
        info[2][0] = "VocoderFormat";
        info[2][1] = Integer.toString(vocoderFormat);
        return info;
    }

    /**
     * Register a RegisterObserver.
     *
     * @param observer The observer.
     */
    public void registerRegisterObserver(RegisterObserver observer) {
        registerObserver = observer;
    }

    /**
     * Register a IdleObserver.
     *
     * @param observer The observer.
     */
    public void registerIdleObserver(IdleObserver observer) {
        idleObserver = observer;
    }

    /**
     * Register a CallObserver.
     *
     * @param observer The observer.
     */
    public void registerCallObserver(CallObserver observer) {
        callObserver = observer;
    }

    /**
     * Register a ListObserver.
     *
     * @param observer The observer.
     */
    @Deprecated
    public void registerListObserver(ListObserver observer) {
        listObserver = observer;
    }

    /**
     * Produce a packet containing a Register message.
     *
     * @param seq The sequence number of the message.
     * @param username The username.
     * @param isRegister True if packet if being used to register.
     * @param globalSessionToken The global session token;
     * @param sessionToken The per-connection session token.
     * @param serviceStates The client service states.
     * @param inCall True if the client is in a call.
     * @param callIds The identifiers of the active calls.
     * @param connStatus The server connection status, may be null.
     * @return The packet to send.
     */
    public Packet packRegisterMsg(int seq, String username, boolean isRegister,
                                  int globalSessionToken, int sessionToken,
                                  ServiceStates serviceStates, boolean inCall,
                                  int[] callIds, ServerConnectionStatusIE connStatus) {
        // Returns null when no packet can be allocated. serviceStates must not be null. With
        // isRegister, the platform info from init and the voice implementation are also needed.
        int flags = 0;

        Packet p = network.allocatePacket();

        if (p == null) {
            return null;
        }

        // Header: message id 1 (Register), the sequence, then a fixed byte 12.
        p.pack8(1);
        p.pack8(seq);
        p.pack8(12);
        // The username always takes exactly 17 bytes of the header.
        p.packFixedString(username, 17, "iso-latin-1");
        // Flag bits: 0x01 DnD, 0x02 and 0x08 always set, 0x04 when registering, 0x10 silent. A
        // register in silent mode without DnD gives 0x1e.
        if (serviceStates.dnd == 1) {
            Debug.debug0(8, "EP: DnD mode is on");
            flags |= 0x01;
        }
        flags |= 0x02;

        if (isRegister) {
            flags |= 0x04;
        }
        flags |= 0x08;

        if (serviceStates.silent == 1) {
            Debug.debug0(8, "EP: Silent mode is on");
            flags |= 0x10;
        }
        p.pack8(flags);
        p.pack16(0); /* Unused. */
        // The UID goes out as 16 bits and stays 0xffff until the server assigns one.
        p.pack16(uid);
        p.pack16(globalSessionToken);
        p.pack16(sessionToken);
        // Without isRegister the packet ends after the two session tokens.
        if (isRegister) {
            // A client with no UID, or any client talking to a server at version 11 or later, gets
            // the full platform IEs. A re-register with an older server sends the DND lists
            // instead.
            if ((uid == 0xffff || serverProtocolVersion >= 11)) {
                // IE type 1, length 7: the type byte, the 32-bit platform id and the 16-bit
                // software version.
                p.pack8(7);
                p.pack8(1);
                p.pack32(platformInfo.platformId);
                p.pack16(platformInfo.softwareVersion);
                // Big IE: the 8-bit length 1 covers only the type byte 8. A 16-bit length follows
                // that counts the inner type byte 60 and its body.
                p.pack8(1);
                p.pack8(8);
                // The 10 counts the inner type byte, the two 16-bit fields and the five one-byte
                // string lengths. Strings of 5, 6, 7, 2 and 4 characters give 34.
                p.pack16(platformInfo.make.length() + platformInfo.model.length()
                    + platformInfo.os.length() + platformInfo.osVer.length()
                    + platformInfo.brand.length() + 10);
                p.pack8(60);
                p.pack16(platformInfo.softwareVersion);
                p.pack16(1212);
                // Each string is prefixed by a one-byte length, so none may exceed 255 characters.
                // The length counts characters, and each character is written as one iso-latin-1
                // byte.
                p.pack8(platformInfo.make.length());
                p.packFixedString(platformInfo.make, platformInfo.make.length(),
                    "iso-latin-1");
                p.pack8(platformInfo.model.length());
                p.packFixedString(platformInfo.model, platformInfo.model.length(),
                    "iso-latin-1");
                p.pack8(platformInfo.os.length());
                p.packFixedString(platformInfo.os, platformInfo.os.length(),
                    "iso-latin-1");
                p.pack8(platformInfo.osVer.length());
                p.packFixedString(platformInfo.osVer, platformInfo.osVer.length(),
                    "iso-latin-1");
                p.pack8(platformInfo.brand.length());
                p.packFixedString(platformInfo.brand, platformInfo.brand.length(),
                    "iso-latin-1");
                // Only servers below version 11 get this IE. Length 3 covers type 7 and two bytes;
                // the last byte is 2 when a VoicePrivacy implementation is present and 0
                // otherwise.
                if (serverProtocolVersion < 11) {
                    p.pack8(3);
                    p.pack8(7);
                    p.pack8(2);
                    if (voicePrivacy != null) {
                        p.pack8(2);
                    } else {
                        p.pack8(0);
                    }
                }
            } else {
                /* Re-register with an old server: send the DND lists */
                boolean[] contactsDnd = idleObserver.getContactsDnd();
                boolean[] groupsDnd = idleObserver.getGroupsDnd();
                // The DND IEs go out with list version 0, and a null array from the observer
                // leaves that IE out. idleObserver must be registered for this path.
                if (contactsDnd != null) {
                    packContactsDnd(p, contactsDnd, 0);
                }
                if (groupsDnd != null) {
                    packGroupsDnd(p, groupsDnd, 0);
                }
            }

            /* Set the vocoder format for the client */
            setVocoderFormat(voice.getVocoderFormat());
            // Vocoder IE 4 carries the format with bit 7 set, so the byte is always 128..159.
            p.pack8(2);
            p.pack8(4);
            p.pack8(128 + vocoderFormat);
            // Network type IE 30 with a one-byte value.
            p.pack8(2);
            p.pack8(30);
            p.pack8(network.getNetworkType());
            // Two IE 41 entries follow, each of length 3: a sub-type byte (0 location, 1 duty
            // mode) and then the state value.
            p.pack8(3);
            p.pack8(41);
            p.pack8(0);
            p.pack8(serviceStates.location);
            p.pack8(3);
            p.pack8(41);
            p.pack8(1);
            p.pack8(serviceStates.dutyMode);
            // IE 48 carries maxCalls in a single byte.
            p.pack8(2);
            p.pack8(48);
            p.pack8(maxCalls);
            /* Protocol version and sub protocol versions */
            p.pack8(8);
            // Length 8 covers the type byte, protocol version 12 and the six sub-protocol versions
            // 5, 3, 2, 2, 2, 1.
            p.pack8(51);
            p.pack8(12);
            p.pack8(5);
            p.pack8(3);
            p.pack8(2);
            p.pack8(2);
            p.pack8(2);
            p.pack8(1);

            // Servers at version 11 and later get every active call id, older ones only the first.
            // Nothing is sent when not in a call or when the list is null or empty.
            if (serverProtocolVersion >= 11) {
                if (inCall && (callIds != null) && (callIds.length > 0)) {
                    // The length covers the type, the count byte and two bytes per id, so 3 calls
                    // give 8. The length byte limits the list to 126 ids.
                    p.pack8(2 + 2 * callIds.length);
                    p.pack8(49);
                    p.pack8(callIds.length);
                    for (int callId : callIds) {
                        p.pack16(callId);
                    }
                }
            } else if (inCall && (callIds != null) && (callIds.length > 0)) {
                // IE 47, length 3: the type plus one 16-bit call id.
                p.pack8(3);
                p.pack8(47);
                p.pack16(callIds[0]);
            }
            // Length 8 covers the type byte, the link flag, the 16-bit failure count and the
            // 32-bit timestamp.
            if (connStatus != null) {
                p.pack8(8); /* IE len */
                p.pack8(56);
                p.pack8(connStatus.otherLinkUp ? 1 : 0);
                p.pack16(connStatus.failedConnectionAttempts);
                if (connStatus.lastConnectedTimestamp != null) {
                    // Milliseconds become whole seconds cut to 32 bits. A null timestamp is sent
                    // as 0.
                    p.pack32((int) (connStatus.lastConnectedTimestamp.getTime() / 1000));
                } else {
                    p.pack32(0);
                }
            }
        }
        return p;
    }

    /**
     * Produce a packet containing a Register message for V12 protocol.
     * <p>Some fields are moved forward. Add userId.</p>
     *
     * @param seq The sequence number of the message.
     * @param userId The user id.
     * @param isRegister True if packet if being used to register.
     * @param globalSessionToken The global session token;
     * @param sessionToken The per-connection session token.
     * @param serviceStates The client service states.
     * @param inCall True if the client is in a call.
     * @param callIds The identifiers of the active calls.
     * @param connStatus The server connection status, may be null.
     * @return The packet to send.
     */
    public Packet packRegisterV12Msg(int seq, int userId, boolean isRegister,
                                     int globalSessionToken, int sessionToken,
                                     ServiceStates serviceStates, boolean inCall,
                                     int[] callIds, ServerConnectionStatusIE connStatus) {
        // Same preconditions as packRegisterMsg. With isRegister, though, the platform big IE and
        // the full call-id list are sent whatever the server version, and DND lists are never
        // sent.
        Packet p = network.allocatePacket();
        if (p == null) {
            return null;
        }

        // Header: message id 58 (RegisterV12), the sequence, byte 12, one register byte in place
        // of the flag bits, then the 32-bit user id in place of the username.
        p.pack8(58);
        p.pack8(seq);
        p.pack8(12);
        p.pack8(isRegister ? 1 : 0);
        p.pack32(userId);
        p.pack16(uid);
        p.pack16(globalSessionToken);
        p.pack16(sessionToken);
        if (isRegister) {
            p.pack8(1);
            p.pack8(8);
            p.pack16(platformInfo.make.length() + platformInfo.model.length()
                    + platformInfo.os.length() + platformInfo.osVer.length()
                    + platformInfo.brand.length() + 10);
            p.pack8(60);
            p.pack16(platformInfo.softwareVersion);
            p.pack16(1212);
            p.pack8(platformInfo.make.length());
            p.packFixedString(platformInfo.make, platformInfo.make.length(),
                    "iso-latin-1");
            p.pack8(platformInfo.model.length());
            p.packFixedString(platformInfo.model, platformInfo.model.length(),
                    "iso-latin-1");
            p.pack8(platformInfo.os.length());
            p.packFixedString(platformInfo.os, platformInfo.os.length(),
                    "iso-latin-1");
            p.pack8(platformInfo.osVer.length());
            p.packFixedString(platformInfo.osVer, platformInfo.osVer.length(),
                    "iso-latin-1");
            p.pack8(platformInfo.brand.length());
            p.packFixedString(platformInfo.brand, platformInfo.brand.length(),
                    "iso-latin-1");

            /* Set the vocoder format for the client */
            setVocoderFormat(voice.getVocoderFormat());
            p.pack8(2);
            p.pack8(4);
            p.pack8(128 + vocoderFormat);

            p.pack8(2);
            p.pack8(30);
            p.pack8(network.getNetworkType());

            // DnD and silent move out of the header flags into IE 41 with sub-types 2 and 3, sent
            // as their raw state values.
            p.pack8(3);
            p.pack8(41);
            p.pack8(2);
            p.pack8(serviceStates.dnd);

            p.pack8(3);
            p.pack8(41);
            p.pack8(3);
            p.pack8(serviceStates.silent);

            p.pack8(3);
            p.pack8(41);
            p.pack8(0);
            p.pack8(serviceStates.location);

            p.pack8(3);
            p.pack8(41);
            p.pack8(1);
            p.pack8(serviceStates.dutyMode);

            p.pack8(2);
            p.pack8(48);
            p.pack8(maxCalls);

            /* Protocol version and sub protocol versions */
            p.pack8(8);
            p.pack8(51);
            p.pack8(12);
            p.pack8(5);
            p.pack8(3);
            p.pack8(2);
            p.pack8(2);
            p.pack8(2);
            p.pack8(1);

            if (inCall && (callIds != null) && (callIds.length > 0)) {
                p.pack8(2 + 2 * callIds.length);
                p.pack8(49);
                p.pack8(callIds.length);
                for (int callId : callIds) {
                    p.pack16(callId);
                }
            }
            if (connStatus != null) {
                p.pack8(8); /* IE len */
                p.pack8(56);
                p.pack8(connStatus.otherLinkUp ? 1 : 0);
                p.pack16(connStatus.failedConnectionAttempts);
                if (connStatus.lastConnectedTimestamp != null) {
                    p.pack32((int) (connStatus.lastConnectedTimestamp.getTime() / 1000));
                } else {
                    p.pack32(0);
                }
            }
        }
        return p;
    }

    /**
     * Produce a packet containing an Authenticate Response message.
     *
     * @param seq The sequence number of the message.
     * @param uid The server assigned UID.
     * @param buffer The signed authentication challenge.
     * @return The packet to send.
     */
    public Packet packAuthResponseMsg(int seq, int uid, byte[] buffer) {
        // buffer must hold at least 20 bytes. Only the first 20 are sent.
        Packet p = network.allocatePacket();
        if (p == null) {
            return null;
        }
        p.pack8(41);
        p.pack8(seq);
        p.pack16(uid);
        /* 20 byte response */
        p.packData(buffer, 0, 20);
        return p;
    }

    /**
     * A method to create a new adhoc call.
     *
     * @param seq The sequence number of the message.
     * @param callType The type of call group/p2p.
     * @param version version for server to check against its version.
     * @param value A list of recipients.
     * @return packet to send.
     */
    public Packet packAdhocInviteMsg(int seq, int callType, int version, int[] value) {
        Packet p = network.allocatePacket();
        if (p == null) {
            return null;
        }
        // Sent as InviteEx (51). value must not be null.
        p.pack8(51);
        p.pack8(seq);
        p.pack16(uid);
        // ListVersion IE: length 8 covers the type, list type, 32-bit list id and 16-bit version.
        p.pack8(8); /* IE-len */
        p.pack8(52); /* IE */
        p.pack8(0); /* List type */
        p.pack32(0); /* ListId */
        p.pack16(version);
        // Length is type + count + the entries at 10 bits each, rounded up to whole bytes. 3
        // entries take 30 bits, so 4 bytes and a length of 6. The length byte caps the list at 202
        // entries.
        p.pack8(2 + ((10 * value.length) + 7) / 8); /* IE-len */
        p.pack8(6); /* IE */
        p.pack8(value.length);
        // off is how many bits of the pending byte in number are already used: 0, 2, 4 or 6. Each
        // entry adds 10 bits, one full byte plus 2, so off moves on by 2 each time.
        int off = 0;
        int number = 0;
        /* Pack 10 bits data to byte stream */
        for (int index : value) {
            // Nothing is pending, so bits 9..2 go out now and bits 1..0 become the top of the
            // pending byte. Bits above bit 9 are dropped, so entries must be 0..1023.
            if (off == 0) {
                p.pack8(0xff & (index >> 2));
                number = 0xc0 & (index << 6);
            } else if (off == 2) {
                // Two bits are pending. Bits 9..4 fill the byte, and bits 3..0 become the top
                // nibble of the next one.
                number |= 0x3f & (index >> 4);
                p.pack8(number);
                number = 0xf0 & (index << 4);
            } else if (off == 4) {
                // Four bits are pending. Bits 9..6 fill the byte, and bits 5..0 become the top of
                // the next one.
                number |= 0xf & (index >> 6);
                p.pack8(number);
                number = 0xfc & (index << 2);
            } else {
                // Six bits are pending. Bits 9..8 complete the byte and bits 7..0 form a whole
                // byte, leaving nothing pending.
                number |= 0x3 & (index >> 8);
                p.pack8(number);
                p.pack8(0xff & index);
            }
            off = (off + 2) % 8;
        }
        // A partly filled last byte is flushed, zero on the right. Entries 1023 and 0 pack as FF
        // C0 00.
        if (off != 0) {
            p.pack8(number);
        }
        p.pack8(2); /* IE-len */
        p.pack8(38); /* IE */
        p.pack8(callType);
        return p;
    }

    /**
     * A method to create a new adhoc call to a single user id, used by v12.
     *
     * @param seq The sequence number of the message.
     * @param callType The type of call group/p2p.
     * @param userId user id 32-bit.
     * @return packet to send.
     */
    public Packet packAdhocInviteMsg(int seq, int callType, int userId) {
        Packet p = network.allocatePacket();
        if (p == null) {
            return null;
        }
        p.pack8(51);
        p.pack8(seq);
        p.pack16(uid);
        // IE 71 carries a 32-bit user id instead of the packed 10-bit list. Length 5 is the type
        // plus four bytes.
        p.pack8(5); /* IE-len */
        p.pack8(71); /* IE */
        p.pack32(userId);
        p.pack8(2); /* IE-len */
        p.pack8(38); /* IE */
        p.pack8(callType);
        return p;
    }

    /**
     * A method to create a new group call with group id.
     *
     * @param seq The sequence number of the message.
     * @param gid Group id 32-bit.
     * @param isEmergency true if this is a emergency call.
     * @return packet to send.
     */
    public Packet packGroupInviteGidMsg(int seq, int gid, boolean isEmergency) {
        Packet p = network.allocatePacket();
        if (p == null) {
            return null;
        }
        p.pack8(51);
        p.pack8(seq);
        p.pack16(uid);
        // Length 7 covers the type, the 32-bit group id and the two bytes below. In an inbound
        // InviteEx the same IE carries the missed-notification and resume flags in those two
        // bytes.
        p.pack8(7); /* IE-len */
        p.pack8(54); /* IE */
        p.pack32(gid); /* GID, 32 bits */
        p.pack8(0);
        p.pack8(0);
        // The emergency IE has no body. Its length 1 covers only the type.
        if (isEmergency) {
            /* IE EmergencyCall */
            p.pack8(1);
            p.pack8(61);
        }
        return p;
    }

    /**
     * A method to create a new call with fully qualified name.
     *
     * @param seq The sequence number of the message.
     * @param callType The type of call group/p2p.
     * @param name The fully qualified name of the destination.
     * @return packet to send.
     */
    public Packet packFullyQualifiedNameInviteMsg(int seq, int callType, String name) {
        Packet p = network.allocatePacket();
        if (p == null) {
            return null;
        }
        p.pack8(51);
        p.pack8(seq);
        p.pack16(uid);
        byte[] nameBytes = Helpers.stringToByteArray(name);
        // The length is the type byte plus the encoded name, so the name may take at most 254
        // bytes.
        p.pack8(1 + nameBytes.length); /* IE-len */
        p.pack8(42); /* IE */
        p.packData(nameBytes, 0, nameBytes.length);
        p.pack8(2); /* IE-len */
        p.pack8(38); /* IE */
        p.pack8(callType);
        return p;
    }

    /**
     * Produce a packet containing a Cancel message.
     *
     * @param seq The sequence number of the message.
     * @param callid The identifier of the call.
     * @param reason The reason for the cancellation.
     * @return The packet to send.
     */
    public Packet packCancelMsg(int seq, int callid, int reason) {
        Packet p = network.allocatePacket();
        if (p == null) {
            return null;
        }
        p.pack8(10);
        p.pack8(seq);
        p.pack16(callid);
        p.pack8(reason);
        // IE 57 carries the UID widened to 32 bits.
        p.pack8(5); /* IE-len */
        p.pack8(57); /* IE */
        p.pack32(uid);
        return p;
    }

    /**
     * Produce a packet containing a Cancel ACK message.
     *
     * @param seq The sequence number of the message.
     * @param callid The identifier of the call.
     * @return The packet to send.
     */
    public Packet packCancelAckMsg(int seq, int callid) {
        Packet p = network.allocatePacket();
        if (p == null) {
            return null;
        }
        p.pack8(11);
        p.pack8(seq);
        p.pack16(callid);
        p.pack8(5); /* IE-len */
        p.pack8(57); /* IE */
        p.pack32(uid);
        return p;
    }

    /**
     * Produce a packet containing a Update Presence message.
     *
     * @param seq The sequence number of the message.
     * @return The packet to send.
     */
    public Packet packUpdatePresenceMsg(int seq) {
        Packet p = network.allocatePacket();
        if (p == null) {
            return null;
        }
        // UpdatePresence (16) carries only the 16-bit UID after the header.
        p.pack8(16);
        p.pack8(seq);
        p.pack16(uid);
        return p;
    }

    /**
     * Produce a packet containing a GroupPresenceReq message.
     *
     * @param seq The sequence number of the message.
     * @param version The list version.
     * @param group The group.
     * @return The packet to send.
     */
    public Packet packGroupPresenceReqMsg(int seq, int version, int group) {
        Packet p = network.allocatePacket();
        if (p == null) {
            return null;
        }
        // GroupPresenceReqV9 (56). The group id is 16 bits here.
        p.pack8(56);
        p.pack8(seq);
        p.pack16(uid);
        p.pack16(group);
        // ListVersion IE with list type 1, the same list type the groups DND IE uses for its
        // version.
        p.pack8(8); /* IE-len */
        p.pack8(52); /* IE */
        p.pack8(1); /* List type */
        p.pack32(0); /* ListId */
        p.pack16(version);
        return p;
    }

    /**
     * Produce a packet containing a ListRow ACK message.
     *
     * @param seq The sequence number of the message.
     * @return The packet to send.
     */
    public Packet packListRowAckMsg(int seq) {
        Packet p = network.allocatePacket();
        if (p == null) {
            return null;
        }
        p.pack8(20);
        p.pack8(seq);
        p.pack16(uid);
        return p;
    }

    /**
     * Acknowledge sync completion to server.
     *
     * @param seq The sequence number of the message.
     * @param listToken The list session token.
     * @param contactsDnd The contacts DND flags, may be null.
     * @param contactsVersion The contacts list version.
     * @param groupsDnd The groups DND flags, may be null.
     * @param groupsVersion The groups list version.
     * @return The packet to send.
     */
    public Packet packListCompleteAckMsg(int seq, int listToken, boolean[] contactsDnd,
                                         int contactsVersion, boolean[] groupsDnd,
                                         int groupsVersion) {
        Packet p = network.allocatePacket();
        if (p == null) {
            return null;
        }
        // ListCompleteAck (22). Each DND IE goes in only when its array is not null, contacts
        // first.
        p.pack8(22);
        p.pack8(seq);
        p.pack16(uid);
        p.pack16(listToken);
        if (contactsDnd != null) {
            packContactsDnd(p, contactsDnd, contactsVersion);
        }
        if (groupsDnd != null) {
            packGroupsDnd(p, groupsDnd, groupsVersion);
        }
        return p;
    }

    /**
     * Produce a packet containing a Config Update ACK.
     *
     * @param seq The sequence number of the message.
     * @return The packet to send.
     */
    public Packet packConfigUpdateAckMsg(int seq) {
        Packet p = network.allocatePacket();
        if (p == null) {
            return null;
        }
        p.pack8(43);
        p.pack8(seq);
        p.pack16(uid);
        return p;
    }

    /**
     * Produce a packet containing a Ping ACK.
     *
     * @param seq The sequence number of the message.
     * @return The packet to send.
     */
    public Packet packPingAckMsg(int seq) {
        Packet p = network.allocatePacket();
        if (p == null) {
            return null;
        }
        p.pack8(45);
        p.pack8(seq);
        p.pack16(uid);
        return p;
    }

    /**
     * Appends a location IE whose form depends on the server version: type 50 with a timestamp for
     * 11 and up, type 44 without one below that. Returns false if encryption fails. The packet is
     * already partly written by then, so callers must free it or rewind p.len.
     */
    private boolean packLocationIe(Packet p, int seq, LocationInfo locationInfo) {
        Debug.debug1(8, "EP: include location ",
            serverProtocolVersion >= 11 ? "V11" : "V9");
        if (serverProtocolVersion >= 11) {
            if (useVoicePrivacy) {
                // Encrypted form: type + 4-byte sequence + a 32-byte encrypted region = 37.
                p.pack8(37); /* length */
            } else {
                // Plain form: type 1 + seq 4 + valid 1 + lat 4 + lon 4 + four 16-bit fields 8 +
                // timestamp 4 = 26.
                p.pack8(26); /* length */
            }
            p.pack8(50); /* IE */
            p.pack32(seq);
            // Encryption starts here, after the sequence number. The sequence stays in clear and
            // is passed to the cipher.
            int loc = p.len;
            p.pack8(locationInfo.valid);
            p.pack32(locationInfo.latitude);
            p.pack32(locationInfo.longitude);
            p.pack16(locationInfo.altitude);
            p.pack16(locationInfo.heading);
            p.pack16(locationInfo.speed);
            p.pack16(locationInfo.accuracy);
            p.pack32(locationInfo.timestamp);
            if (useVoicePrivacy) {
                // The 21 bytes of location data plus 11 zero bytes make the 32-byte region the
                // length byte assumes.
                for (int i = 0; i < 11; i++) {
                    p.pack8(0);
                }

                if (!voicePrivacy.encryptIdleMessage(p, loc, 32, seq)) {
                    Debug.debug0(1, "EP: failed to encrypt location ie");
                    return false;
                }
            }
        } else {
            if (useVoicePrivacy) {
                p.pack8(37); /* length */
            } else {
                // The V11 form without the timestamp: 26 - 4 = 22.
                p.pack8(22); /* length */
            }
            p.pack8(44); /* IE */
            p.pack32(seq);
            int loc = p.len;
            p.pack8(locationInfo.valid);
            p.pack32(locationInfo.latitude);
            p.pack32(locationInfo.longitude);
            p.pack16(locationInfo.altitude);
            p.pack16(locationInfo.heading);
            p.pack16(locationInfo.speed);
            p.pack16(locationInfo.accuracy);
            if (useVoicePrivacy) {
                // 17 bytes of data plus 15 zero bytes fill the same 32-byte region.
                for (int i = 0; i < 15; i++) {
                    p.pack8(0);
                }

                if (!voicePrivacy.encryptIdleMessage(p, loc, 32, seq)) {
                    Debug.debug0(1, "EP: failed to encrypt location ie");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Writes contacts DND IE 36 (a 16-bit count, then one bit per contact, first contact in the
     * top bit of the first byte). ListVersion IE 52 with list type 0 follows. contactsDnd must not
     * be null.
     */
    private void packContactsDnd(Packet p, boolean[] contactsDnd, int contactsVersion) {
        int off = 7;
        int number = 0;
        // Length is type + 16-bit count + one bit per entry, rounded up to bytes. 10 contacts take
        // 2 bytes, giving length 5. The length byte caps the array at 2016 entries.
        p.pack8(3 + ((contactsDnd.length + 7) / 8)); /* IE-len */
        p.pack8(36); /* IE */
        p.pack16(contactsDnd.length);

        for (boolean contactDnd : contactsDnd) {
            if (contactDnd) {
                number |= (1 << off);
            }
            // After the bit at offset 0 the byte is full, so it is emitted and filling restarts at
            // bit 7.
            if (off == 0) {
                p.pack8(number);
                number = 0;
                off = 7;
            } else {
                --off;
            }
        }
        // If off is still 7, every byte was already emitted. Otherwise the partial byte is flushed
        // with its low bits zero.
        if (off != 7) {
            p.pack8(number);
        }
        p.pack8(8); /* IE-len */
        p.pack8(52); /* IE */
        p.pack8(0); /* List type */
        p.pack32(0); /* ListId */
        p.pack16(contactsVersion);
    }

    /**
     * Same layout as packContactsDnd, using IE 37 and list type 1 in the trailing ListVersion IE.
     */
    private void packGroupsDnd(Packet p, boolean[] groupsDnd, int groupsVersion) {
        int off = 7;
        int number = 0;
        p.pack8(3 + ((groupsDnd.length + 7) / 8)); /* IE-len */
        p.pack8(37); /* IE */
        p.pack16(groupsDnd.length);

        for (boolean groupDnd : groupsDnd) {
            if (groupDnd) {
                number |= (1 << off);
            }
            if (off == 0) {
                p.pack8(number);
                number = 0;
                off = 7;
            } else {
                --off;
            }
        }
        if (off != 7) {
            p.pack8(number);
        }
        p.pack8(8); /* IE-len */
        p.pack8(52); /* IE */
        p.pack8(1); /* List type */
        p.pack32(0); /* ListId */
        p.pack16(groupsVersion);
    }

    /**
     * Produce a packet containing a Idle Update message.
     *
     * @param seq The sequence number of the message.
     * @param locationSeq The sequence number of the location IE.
     * @param locationInfo The location, may be null.
     * @param contactsDnd The contacts DND flags, may be null.
     * @param contactsVersion The contacts list version.
     * @param groupsDnd The groups DND flags, may be null.
     * @param groupsVersion The groups list version.
     * @return The packet to send.
     */
    public Packet packIdleUpdateMsg(int seq, int locationSeq, LocationInfo locationInfo,
                                    boolean[] contactsDnd, int contactsVersion,
                                    boolean[] groupsDnd, int groupsVersion) {
        Packet p = network.allocatePacket();
        if (p == null) {
            return null;
        }
        // IdleUpdate (49). The UID IE comes first, then location, contacts DND and groups DND,
        // each only when given.
        p.pack8(49);
        p.pack8(seq);
        p.pack8(5); /* IE-len */
        p.pack8(57); /* IE */
        p.pack32(uid);

        if (locationInfo != null) {
            // A failed location encryption discards the whole packet and returns null.
            if (!packLocationIe(p, locationSeq, locationInfo)) {
                network.freePacket(p);
                return null;
            }
        }

        if (contactsDnd != null) {
            packContactsDnd(p, contactsDnd, contactsVersion);
        }

        if (groupsDnd != null) {
            packGroupsDnd(p, groupsDnd, groupsVersion);
        }

        return p;
    }

    /**
     * Produce a packet containing a Request To Talk.
     *
     * @param seq The sequence number of the message.
     * @param isEmergency True if the request is for an emergency call.
     * @param destination The destination of the call.
     * @return packet to send.
     */
    public Packet packRequestToTalkMsg(int seq, boolean isEmergency, String destination) {
        Packet p = network.allocatePacket();
        if (p == null) {
            return null;
        }
        // Request to talk goes out as an IdleUpdate carrying IE 63. The length is type + emergency
        // byte + destination bytes, so the destination may take at most 253 bytes.
        p.pack8(49);
        p.pack8(seq);
        p.pack8(5); /* IE-len */
        p.pack8(57); /* IE */
        p.pack32(uid);
        byte[] dest = Helpers.stringToByteArray(destination);
        p.pack8(2 + dest.length);
        p.pack8(63);
        p.pack8(isEmergency ? 1 : 0);
        p.packData(dest, 0, dest.length);
        return p;
    }

    /**
     * Produce a packet containing a Contact Block message.
     *
     * @param seq The sequence number of the message.
     * @param blocked True to block the contact.
     * @param contact The contact name.
     * @return The packet to send.
     */
    public Packet packContactBlockMsg(int seq, boolean blocked, String contact) {
        Packet p = network.allocatePacket();
        if (p == null) {
            return null;
        }
        p.pack8(49);
        p.pack8(seq);
        p.pack8(5); /* IE-len */
        p.pack8(57); /* IE */
        p.pack32(uid);
        byte[] dest = Helpers.stringToByteArray(contact);
        // IE 64 holds a flag byte, then the contact name bytes, with the same length limit as the
        // request-to-talk IE.
        p.pack8(2 + dest.length);
        p.pack8(64);
        p.pack8(blocked ? 1 : 0);
        p.packData(dest, 0, dest.length);
        return p;
    }

    /**
     * Produce a packet containing a Contact Block message for v12 protocol.
     *
     * @param seq The sequence number of the message.
     * @param blocked True to block the contact.
     * @param contact Contact id in user id type.
     * @return The packet to send.
     */
    public Packet packContactBlockV12Msg(int seq, boolean blocked, int contact) {
        Packet p = network.allocatePacket();
        if (p == null) {
            return null;
        }
        p.pack8(49);
        p.pack8(seq);
        p.pack8(5); /* IE-len */
        p.pack8(57); /* IE */
        p.pack32(uid);
        // IE 72, length 6: the type, the block flag and the 32-bit contact id.
        p.pack8(6); /* IE-len */
        p.pack8(72);
        p.pack8(blocked ? 1 : 0);
        p.pack32(contact);
        return p;
    }

    /**
     * Produce a packet containing a Group Block message.
     *
     * @param seq The sequence number of the message.
     * @param blocked True to block the group.
     * @param group The group name.
     * @return The packet to send.
     */
    public Packet packGroupBlockMsg(int seq, boolean blocked, String group) {
        Packet p = network.allocatePacket();
        if (p == null) {
            return null;
        }
        p.pack8(49);
        p.pack8(seq);
        p.pack8(5); /* IE-len */
        p.pack8(57); /* IE */
        p.pack32(uid);
        byte[] dest = Helpers.stringToByteArray(group);
        p.pack8(2 + dest.length);
        p.pack8(65);
        p.pack8(blocked ? 1 : 0);
        p.packData(dest, 0, dest.length);
        return p;
    }

    /**
     * Produce a packet containing a Group Block message for v12 protocol.
     *
     * @param seq The sequence number of the message.
     * @param blocked True to block the group.
     * @param group Group id in 32-bit integer.
     * @return The packet to send.
     */
    public Packet packGroupBlockV12Msg(int seq, boolean blocked, int group) {
        Packet p = network.allocatePacket();
        if (p == null) {
            return null;
        }
        p.pack8(49);
        p.pack8(seq);
        p.pack8(5); /* IE-len */
        p.pack8(57); /* IE */
        p.pack32(uid);
        // IE 73, length 6: the type, the block flag and the 32-bit group id.
        p.pack8(6); /* IE-len */
        p.pack8(73);
        p.pack8(blocked ? 1 : 0);
        p.pack32(group);
        return p;
    }

    /**
     * Produce a packet containing a Idle Update ACK message.
     *
     * @param seq The sequence number of the message.
     * @param locationSeq The sequence number of the location IE.
     * @param locationInfo The location, may be null.
     * @return The packet to send.
     */
    public Packet packIdleUpdateAckMsg(int seq, int locationSeq, LocationInfo locationInfo) {
        Packet p = network.allocatePacket();
        if (p == null) {
            return null;
        }
        // IdleUpdateAck (50). The location IE, if any, comes before the timestamp IE.
        p.pack8(50);
        p.pack8(seq);
        p.pack16(uid);

        if (locationInfo != null) {
            if (!packLocationIe(p, locationSeq, locationInfo)) {
                network.freePacket(p);
                return null;
            }
        }

        // Timestamp IE 32, length 5: the type plus 32-bit seconds.
        p.pack8(5); /* Length */
        p.pack8(32); /* IE id */

        // Milliseconds are divided down to seconds and cut to 32 bits.
        int timeSec = (int) (util.getTimeMs() / 1000);
        p.pack32(timeSec);
        return p;
    }

    /**
     * Produce a packet containing an Authenticate message.
     *
     * @param seq The sequence number of the message.
     * @param uid The server assigned UID.
     * @param challenge The authentication challenge.
     * @param crS The first challenge response.
     * @param crR The second challenge response.
     * @return The packet to send.
     */
    public Packet packAuthenticateMsg(int seq, int uid, byte[] challenge, byte[] crS,
                                      byte[] crR) {
        Packet p = network.allocatePacket();
        if (p == null) {
            return null;
        }
        // challenge, crS and crR must each hold at least 48 bytes. Exactly 48 are sent from each.
        p.pack8(53);
        p.pack8(seq);
        p.pack16(uid);
        // 49 = type + 48-byte challenge.
        p.pack8(49); /* length */
        p.pack8(14); /* IE */
        p.packData(challenge, 0, 48);
        // 97 = type + two 48-byte responses.
        p.pack8(97); /* length */
        p.pack8(15); /* IE */
        p.packData(crS, 0, 48);
        p.packData(crR, 0, 48);
        return p;
    }

    /**
     * Produce a packet containing a Key Agreement message.
     *
     * @param seq The sequence number of the message.
     * @param uid The server assigned UID.
     * @param publicKey Public key.
     * @param crS The first challenge response.
     * @param crR The second challenge response.
     * @return The packet to send.
     */
    public Packet packKeyAgreementMsg(int seq, int uid, byte[] publicKey, byte[] crS,
                                      byte[] crR) {
        Packet p = network.allocatePacket();
        if (p == null) {
            return null;
        }

        p.pack8(54);
        p.pack8(seq);
        p.pack16(uid);
        // 194 = type + 97-byte public key + two 48-byte responses. publicKey needs at least 97
        // bytes.
        p.pack8(194); /* length */
        p.pack8(17); /* IE */
        p.packData(publicKey, 0, 97);
        p.packData(crS, 0, 48);
        p.packData(crR, 0, 48);
        // Packing this message turns voice privacy on at once, before anything is sent. From here
        // on, location IEs are encrypted and inbound messages need signatures. This happens only
        // if a packet was allocated, and registerObserver must be registered.
        useVoicePrivacy = true;
        registerObserver.voicePrivacyEnabled();
        return p;
    }

    /**
     * Pack a call drop report IE.
     *
     * @param p The packet.
     * @param callDropReportIE The report.
     * @param locationSeq The sequence number of the location IE.
     * @return false if the IE does not fit in the packet.
     */
    public boolean packCallDropReport(Packet p, CallDropReportIE callDropReportIE,
                                      int locationSeq) {
        // Below server version 12 nothing is written but true is returned, so the caller cannot
        // tell the IE was left out.
        if (serverProtocolVersion < 12) {
            /* old server, do not use this IE*/
            return true;
        }

        // The room check assumes a packet holds 1500 bytes.
        int freeSpace = 1500 - p.len;
        // 11 = length byte + type + zero byte + 32-bit timestamp + network type + 16-bit signal +
        // end reason.
        int size = 11;
        if (callDropReportIE.location != null) {
            if (useVoicePrivacy) {
                // The location IE is a separate IE that follows this one. At version 12 and up it
                // takes the V11 form: 38 with encryption (37 + length byte), 27 without (26 +
                // length byte).
                size = size + 38;
            } else {
                size = size + 27;
            }
        }
        if (freeSpace < size) {
            // not enough room to fit IE
            return false;
        }

        // Length 10 is the 11 bytes counted above minus the length byte itself. It does not
        // include the location IE.
        p.pack8(10);
        p.pack8(69);

        p.pack8(0);
        p.pack32(callDropReportIE.timestamp);
        p.pack8(callDropReportIE.networkType);
        p.pack16(callDropReportIE.signalStrength);
        p.pack8(callDropReportIE.callEndReason);

        if (callDropReportIE.location != null) {
            int loc = p.len;
            if (!packLocationIe(p, locationSeq, callDropReportIE.location)) {
                // A location that fails to encrypt is cut off by rewinding p.len. The report still
                // goes out without it, and true is returned.
                p.len = loc;
            }
        }

        return true;
    }

    /**
     * Pack a network failure report IE.
     *
     * @param p The packet.
     * @param networkFailureReportIE Report.
     * @param locationSeq The sequence number of the location IE.
     * @return false if the IE does not fit in the packet.
     */
    public boolean packNetworkFailureReport(Packet p, NetworkFailureReportIE networkFailureReportIE,
                                            int locationSeq) {
        if (serverProtocolVersion < 12) {
            /* old server, do not use this IE*/
            return true;
        }

        int freeSpace = 1500 - p.len;
        // 20 = length byte + type + zero byte + timestamp 4 + network type 1 + signal 2 + reason 1
        // + count 1 + backoff 4 + downtime 4. Location sizes are as in packCallDropReport.
        int size = 20;
        if (networkFailureReportIE.location != null) {
            if (useVoicePrivacy) {
                size = size + 38;
            } else {
                size = size + 27;
            }
        }
        if (freeSpace < size) {
            // not enough room to fit IE
            return false;
        }

        // 19 is the 20 bytes counted above minus the length byte.
        p.pack8(19);
        p.pack8(68);

        p.pack8(0);
        p.pack32(networkFailureReportIE.timestamp);
        p.pack8(networkFailureReportIE.networkType);
        p.pack16(networkFailureReportIE.signalStrength);
        p.pack8(networkFailureReportIE.failureReason);
        p.pack8(networkFailureReportIE.failureCount);
        p.pack32(networkFailureReportIE.backoffTimeoutMax);
        p.pack32(networkFailureReportIE.downtime);

        if (networkFailureReportIE.location != null) {
            int loc = p.len;
            if (!packLocationIe(p, locationSeq, networkFailureReportIE.location)) {
                p.len = loc;
            }
        }

        return true;
    }

    /**
     * ParseMsg.
     *
     * @param p The packet.
     * @param sc Signalling Connection.
     * @return If successfull.
     */
    public boolean parseMsg(Packet p, SignalingConnection sc) {
        // Every message starts with an id and a sequence. A read past the end throws
        // IndexOutOfBoundsException, which is caught and turned into false. The finally block
        // frees p on every path, success included, so no observer may keep a reference to it.
        try {
            int msgid = p.unpack8();
            int seq = p.unpack8();
            int len;
            int type;
            switch (msgid) {
                case 2: {
                    int ver = p.unpack8();
                    int uid = p.unpack16();
                    // A UID mismatch counts only when both sides hold a real UID; 0xffff on either
                    // side matches anything.
                    if (this.uid != 0xffff && uid != 0xffff && this.uid != uid) {
                        Debug.debug3(2, "EP: uid mismatch: ",
                        Integer.toString(this.uid), " != ", Integer.toString(uid));
                        return false;
                    }
                    int flags = p.unpack8();
                    int connectionLifetime = p.unpack16();
                    // The reject reason is the top 7 bits of flags, and bit 0 is not used here.
                    // Flags 0x07 give reason 3.
                    int reason = ((flags >> 1) & 0x7f);
                    int redundancyType = 0;
                    boolean redundancyIsPrimary = false;
                    int ieLen;
                    // The signature IE is checked when voice privacy is on or a RegisterAck
                    // signature is required, but never without a VoicePrivacy implementation.
                    if (voicePrivacy != null && (this.useVoicePrivacy || this.needRegisterAckSig)) {
                        Debug.debug0(8, "Process SignatureIe");
                        if (!sc.processSignatureIe(p)) {
                            return false;
                        }
                    }
                    // Process multiple IEs
                    int origLoc = p.loc;   // Restored before the optional IEs are processed
                    // This first pass only picks out RedundancyStatus for the ack callback and
                    // skips everything else. processOptionalIes then reads all the IEs again from
                    // origLoc.
                    while (p.room()) {
                        ieLen = p.unpack8();
                        // A zero length would make the skip below step back one byte, and the loop
                        // would never end.
                        if (ieLen == 0) {
                            Debug.debug0(2, "EP: Invalid IE length 0");
                            return false;
                        }
                        // If the length byte is the last byte, type stays -1 and the default skip
                        // runs past the end, which ends the loop.
                        type = -1;
                        if (p.room()) {
                            type = p.unpack8();
                        }
                        switch (type) {
                            case 55: {
                                // A wrong length is only logged. The two fields are read anyway.
                                if (ieLen != 3) {
                                    Debug.debug2(2,
                                    "EP: IE RedundancyStatus length mistmatch: ",
                                            Integer.toString(ieLen), " != 3");
                                }
                                redundancyType = p.unpack8();
                                redundancyIsPrimary = (p.unpack8() == 1) ? true : false;
                                Debug.debug3(8,
                                "EP: Got RedundancyStatus type=", redundancyType,
                                ", isPrimary=", redundancyIsPrimary ? "Yes" : "No");
                                break;
                            }
                            case 8: {
                                // The 16-bit length counts the inner type byte. A 16-bit length of
                                // 34 means the inner type plus 33 bytes, and those 33 are skipped.
                                ieLen = p.unpack16() - 1; // The length includes the type
                                type = p.unpack8();
                                p.loc += ieLen;
                                break;
                            }
                            default:
                                // ieLen counts the type byte already read, so ieLen - 1 bytes
                                // remain.
                                p.loc += ieLen - 1; //Skip unknown IEs
                                continue;
                        }
                    }
                    p.loc = origLoc;
                    processOptionalIes(p, sc, registerObserver);
                    // uidChange compares against the stored UID, which this method never updates.
                    // A first UID arriving while 0xffff is stored also reports a change.
                    registerObserver.registerAckMsgInd(seq, ver, uid,
                    this.uid != uid, reason, connectionLifetime, redundancyType,
                    redundancyIsPrimary);
                    break;
                }
                case 4: {
                    DataDescription desc = null;
                    CallTimersIE callTimers = null;
                    int callid = p.unpack16();
                    boolean isEmergency = false;
                    int originatorV12 = -1;
                    // For Trying (4) the signature, when required, comes before the IEs.
                    if (useVoicePrivacy) {
                        if (!sc.processSignatureIe(p)) {
                            return false;
                        }
                    }
                    while (p.room()) {
                        len = p.unpack8();
                        // A zero length would make the len - 1 skips step backwards and never
                        // finish.
                        if (len == 0) {
                            Debug.debug1(2,
                            "EP: Invalid IE length 0. Dropping msgid ",
                            Integer.toString(msgid));
                            return false;
                        }
                        type = p.unpack8();
                        switch (type) {
                            case 8:
                                // Here the whole 16-bit length is skipped without reading the
                                // inner type. That lands in the same place because the length
                                // counts the inner type.
                                len = p.unpack16();
                                p.loc += len;
                                break;
                            case 12:
                                /* Skip HMAC signature */
                                p.loc += len - 1;
                                break;
                            case 33: {
                                Debug.debug0(8, "EP: Got Call Timer IE");
                                // 16 = type 1 + timers 2 + 2 + 4 + 2 + 2 + three one-byte counts.
                                if (len != 16) {
                                    Debug.debug1(2,
                                    "EP: IE CallTimers length mismatch: ",
                                            Integer.toString(len));
                                    return false;
                                }
                                callTimers = new CallTimersIE();
                                callTimers.resendTimer = p.unpack16();
                                callTimers.floorResendTimer = p.unpack16();
                                callTimers.supervisionTimer = p.unpack32();
                                callTimers.floorTakenPingTimer = p.unpack16();
                                callTimers.helloResendTimer = p.unpack16();
                                callTimers.maxResends = p.unpack8();
                                callTimers.maxHelloResends = p.unpack8();
                                callTimers.maxFloorResends = p.unpack8();
                                break;
                            }
                            case 34: {
                                Debug.debug0(8, "EP: Got Data Desc IE");
                                // 21 = type + address type + 16-byte address + 16-bit port + media
                                // type. 62 adds a 9-byte nonce and a 32-byte key.
                                if (len != 21 && len != 62) {
                                    Debug.debug1(2,
                                    "EP: IE Data Desc length mismatch: ",
                                            Integer.toString(len));
                                    return false;
                                }
                                desc = new DataDescription();
                                desc.ipAddressType = p.unpack8();
                                desc.ipAddress = p.unpackData(16);
                                desc.port = p.unpack16();
                                desc.mediaType = p.unpack8();
                                Debug.debug2(8, "EP: Got IPv",
                                    (desc.ipAddressType == 0) ? "4" : "6",
                                    " server address");
                                // The address field is always 16 bytes. Type 0 keeps only the
                                // first 4 as an IPv4 address.
                                if (desc.ipAddressType == 0) {
                                    byte[] ip = new byte[4];
                                    System.arraycopy(desc.ipAddress, 0, ip, 0, 4);
                                    desc.ipAddress = ip;
                                }
                                if (len == 62) {
                                    desc.nonce = p.unpackData(9);
                                    desc.key = p.unpackData(32);
                                } else {
                                    desc.nonce = null;
                                    desc.key = null;
                                }
                                break;
                            }
                            case 61: {
                                if (len != 1) {
                                    Debug.debug2(2,
                                    "EP: IE EmergencyCall length mismatch: ",
                                    Integer.toString(len), " != 1");
                                }
                                // The emergency flag is set even when the length is wrong.
                                isEmergency = true;
                                break;
                            }
                            case 74: {
                                if (len != 5) {
                                    Debug.debug1(2,
                                      "EP: IE OriginatorV12 length mismatch: ",
                                      Integer.toString(len));
                                    break;
                                }
                                originatorV12 = p.unpack32();
                                Debug.debug1(8,
                                  "EP: Got originatorV12: ", originatorV12);
                                break;
                            }
                            default:
                                Debug.debug3(2, "EP: Unknown IE TRYING: ",
                                        Integer.toString(type),
                                        ":", Integer.toString(len));
                                p.loc += len - 1;
                                break;
                        }
                    }
                    // A Trying with neither a data description nor call timers is consumed with no
                    // callback, and true is still returned.
                    if (desc != null || callTimers != null) {
                        callObserver.tryingMsgInd(seq, callid, desc, callTimers,
                        isEmergency, originatorV12);
                    }
                    break;
                }
                case 10: {
                    int callid = p.unpack16();
                    int reason = p.unpack8();
                    // Cancel and CancelAck read their fixed fields before the signature IE.
                    if (useVoicePrivacy) {
                        if (!sc.processSignatureIe(p)) {
                            return false;
                        }
                    }
                    callObserver.cancelMsgInd(sc, seq, callid, reason);
                    break;
                }
                case 11: {
                    int callid = p.unpack16();
                    if (useVoicePrivacy) {
                        if (!sc.processSignatureIe(p)) {
                            return false;
                        }
                    }
                    callObserver.cancelAckMsgInd(seq, callid);
                    break;
                }
                case 52: {
                    // ListRowBundleEx (52). listObserver must be registered, as it must be for
                    // ListComplete and for the adhoc row bundle in InviteEx.
                    if (useVoicePrivacy) {
                        if (!sc.processSignatureIe(p)) {
                            return false;
                        }
                    }

                    /* There is one IE LIST_ROWS */

                    /* We assume the Internal type 0x8 found here */
                    p.unpack8(); /* IE length */
                    type = p.unpack8();
                    // The first IE must be a big IE. Anything else is dropped while still
                    // reporting success.
                    if (type != 0x8) {
                        Debug.debug0(2, "EP: Invalid ListRowBundleEx");
                        return true;
                    }

                    /*
                    * List content is usually long. It is encrypted as a big IE
                    * type is LIST_ROWS(0xa)
                    */
                    int biglen = p.unpack16();
                    if (biglen == 0) {
                        Debug.debug1(2,
                        "EP: Invalid big IE length 0. Dropping msgid ",
                                Integer.toString(msgid));
                        return false;
                    }
                    type = p.unpack8();
                    if (type != 0xa) {
                        /* Not expected type */
                        Debug.debug0(2, "EP: Invalid ListRowBundleEx");
                        return true;
                    }

                    // The 32-bit sequence number stays in clear and is passed to the decryption of
                    // the rest.
                    int sequenceNumber = p.unpack32();
                    if (useVoicePrivacy) {
                        // biglen counts the inner type byte and the sequence number, so biglen - 5
                        // bytes are decrypted in place from p.loc. A big length of 40 gives 35
                        // bytes.
                        if (!voicePrivacy.decryptIdleMessage(p, p.loc, biglen - 5, sequenceNumber)) {
                            Debug.debug0(2, "EP: Failed to decrypt ListRowBundle IE");
                            // A decryption failure drops the bundle but still returns true.
                            return true;
                        }
                    }

                    /* Compose the list */
                    int nrows = p.unpack8();
                    // A single count byte limits the bundle to 255 rows.
                    ListObserver.ListRow[] value = new ListObserver.ListRow[nrows];

                    for (int i = 0; i < nrows; i++) {
                        value[i] = new ListObserver.ListRow();
                        /* Each row starts with the row operator value */
                        int op = p.unpack8();
                        // Ops 0x00 and 0x27 add a row, 0x46 adds an adhoc group row with a user
                        // id, and 0x01 and 0x28 drop one. 0x27 and 0x28 carry a 16-bit id; 0x00
                        // and 0x01 carry an 8-bit one.
                        if (op == 0x00 || op == 0x27) {
                            /* The row is an ADD operation */
                            value[i].op = ListObserver.ListRow.Operation.ADD;
                            /* Unpack the ListEp from the contact entry */
                            if (op == 0x27) {
                                value[i].id = p.unpack16();
                            } else {
                                value[i].id = p.unpack8();
                            }
                            /* Unpack the ListEp contact identifier */
                            value[i].index = p.unpack16();
                            /* The next byte is the ListEp contact name length */
                            len = p.unpack8();
                            /* Contact Name is fixed string */
                            value[i].name = p.unpackFixedString(len, "iso-latin-1");
                        } else if (op == 0x46) {
                            /* Format of adhoc group */
                            value[i].op = ListObserver.ListRow.Operation.ADD;
                            // Adhoc group rows read their name without the iso-latin-1 encoding
                            // argument the other rows pass.
                            value[i].id = p.unpack16();
                            value[i].index = p.unpack16();
                            value[i].userId = p.unpack32();
                            len = p.unpack8();
                            value[i].name = p.unpackFixedString(len);
                        } else if (op == 0x01 || op == 0x28) {
                            /* Bundle sent as DROP operation */
                            value[i].op = ListObserver.ListRow.Operation.DROP;
                            /* Unpack the ListEp from the contact entry */
                            if (op == 0x28) {
                                value[i].id = p.unpack16();
                            } else {
                                value[i].id = p.unpack8();
                            }
                            /* Unpack the ListEp contact identifier */
                            value[i].index = p.unpack16();
                        }
                    }
                    listObserver.listRowBundleMsgInd(seq, value);
                    break;
                }

                case 21: {
                    int listToken = p.unpack16();
                    if (useVoicePrivacy) {
                        if (!sc.processSignatureIe(p)) {
                            return false;
                        }
                    }
                    listObserver.listCompleteMsgInd(seq, listToken);
                    break;
                }

                // Ping (44) has no body and no signature check.
                case 44:
                    idleObserver.pingMsgInd(sc, seq);
                    break;

                case 42: {
                    // The configuration URL is read before the signature IE.
                    String configUrl = p.unpackString("iso-latin-1");
                    if (useVoicePrivacy) {
                        if (!sc.processSignatureIe(p)) {
                            return false;
                        }
                    }
                    idleObserver.configUpdateMsgInd(sc, seq, configUrl);
                    break;
                }

                case 50: {
                    if (useVoicePrivacy) {
                        if (!sc.processSignatureIe(p)) {
                            return false;
                        }
                    }

                    // The ack callback fires before the optional IEs are read, so any IE callbacks
                    // arrive after it.
                    idleObserver.idleUpdateAckMsgInd(seq);
                    processOptionalIes(p, sc, idleObserver);
                    break;
                }

                case 49: {
                    if (useVoicePrivacy) {
                        if (!sc.processSignatureIe(p)) {
                            return false;
                        }
                    }

                    // As with IdleUpdateAck, the message callback precedes the IE callbacks.
                    idleObserver.idleUpdateMsgInd(sc, seq);
                    processOptionalIes(p, sc, idleObserver);
                    break;
                }

                case 40: {
                    // AuthChallenge (40) is refused once voice privacy is on.
                    if (useVoicePrivacy) {
                        Debug.debug0(2, "EP: Drop invalid Challenge message");
                        return false;
                    }
                    int uid = p.unpack16();
                    // Unlike RegisterAck, only a stored UID of 0xffff skips the match here.
                    if ((this.uid != 0xffff) && (this.uid != uid)) {
                        Debug.debug3(2, "EP: uid mismatch: ",
                        Integer.toString(this.uid), " != ", Integer.toString(uid));
                        return false;
                    }
                    // The challenge is a fixed 24 bytes.
                    byte[] challenge = p.unpackData(24);
                    registerObserver.authChallengeMsgInd(seq, uid, challenge);
                    break;
                }

                case 53: {
                    int uid = p.unpack16();
                    if ((this.uid != 0xffff) && (this.uid != uid)) {
                        Debug.debug3(2, "EP: uid mismatch: ",
                        Integer.toString(this.uid), " != ", Integer.toString(uid));
                        return false;
                    }
                    len = p.unpack8();
                    type = p.unpack8();
                    // Only a 49-byte challenge IE of type 14 is accepted, the same layout
                    // packAuthenticateMsg writes.
                    if (len != 49 || type != 14) {
                        Debug.debug3(2, "EP: Incorrect IE in Authenticate: ",
                        Integer.toString(len), ": ", Integer.toString(type));
                        return false;
                    }
                    byte[] challenge = p.unpackData(48);
                    registerObserver.authenticateMsgInd(seq, uid, challenge);
                    break;
                }

                case 54: {
                    byte[] publicKey = null;
                    byte[] s = null;
                    byte[] r = null;
                    int uid = p.unpack16();
                    if ((this.uid != 0xffff) && (this.uid != uid)) {
                        Debug.debug3(2, "EP: uid mismatch: ",
                        Integer.toString(this.uid), " != ", Integer.toString(uid));
                        return false;
                    }
                    while (p.room()) {
                        len = p.unpack8();
                        if (len == 0) {
                            Debug.debug1(2,
                            "EP: Invalid IE length 0. Dropping msgid ",
                                    Integer.toString(msgid));
                            return false;
                        }
                        type = p.unpack8();
                        switch (type) {
                            case 16: {
                                // The nonce IE is read as 12 bytes whatever its length byte says,
                                // and goes straight to voicePrivacy.
                                byte[] nonce = p.unpackData(12);
                                voicePrivacy.setIdleNonce(nonce);
                                break;
                            }

                            case 15: {
                                // This is the 97-byte layout packAuthenticateMsg writes.
                                // challengeResponseInd runs as soon as the IE is seen, before the
                                // key callback.
                                if (len != 97) {
                                    Debug.debug1(2,
                                    "EP: ChallengeResponse IE length mismatch: ",
                                            Integer.toString(len));
                                    return false;
                                }
                                byte[] crS = p.unpackData(48);
                                byte[] crR = p.unpackData(48);
                                registerObserver.challengeResponseInd(crS, crR);
                                break;
                            }
                            case 17: {
                                // This is the 194-byte layout packKeyAgreementMsg writes.
                                if (len != 194) {
                                    Debug.debug1(2,
                                    "EP: EphemeralPublicKey IE length mismatch: ",
                                            Integer.toString(len));
                                    return false;
                                }
                                publicKey = p.unpackData(97);
                                s = p.unpackData(48);
                                r = p.unpackData(48);
                                break;
                            }

                            default:
                                Debug.debug3(2, "EP: Unknown IE KEY_AGREE: ",
                                        Integer.toString(type),
                                        ":", Integer.toString(len));
                                p.loc += len - 1;
                                break;
                        }
                    }
                    // All three parts come only from IE 17, so a message without it is refused.
                    if (publicKey == null || s == null || r == null) {
                        Debug.debug0(2, "EP: Invalid key agreement msg");
                        return false;
                    } else {
                        registerObserver.keyAgreementMsgInd(seq, uid, publicKey, s, r);
                    }
                    break;
                }

                case 57: {
                    // GroupPresenceAckV9 (57) layout: 16-bit group, count byte, 4-bit presence per
                    // entry, then a 1-bit field per entry that is skipped, then the signature and
                    // the IEs.
                    int off = 4;
                    int number = 0;
                    int group = p.unpack16(); /* Group Identifier */
                    int nrows = p.unpack8(); /* Number of entries in presence */
                    int[] presence = new int[nrows];

                    /* Unpack 4 bits data from byte stream */
                    if (nrows > 0 && p.room()) {
                        number = p.unpack8();
                    }
                    for (int i = 0; i < nrows; i++) {
                        // off 4 takes the low nibble and off 0 the high one, so the first entry of
                        // each byte sits in its low nibble. Byte 0x21 gives 1, then 2.
                        presence[i] = ((number >> (4 - off)) & 0xf);
                        if (off == 0) {
                            off = 4;
                            // A new byte is read only when more entries follow, so reading stops
                            // at the last byte that holds an entry.
                            if ((i + 1) < nrows && p.room()) {
                                number = p.unpack8();
                            }
                        } else {
                            off -= 4;
                        }
                    }
                    /* Skip the 1 bit per entry field that follows */
                    if (off == 4 && nrows > 0 && p.room()) {
                        // An even count used up the last nibble byte, so the bit field starts in a
                        // fresh byte.
                        number = p.unpack8();
                        off = 7;
                    } else {
                        // An odd count left the high nibble free, and the bit field continues in
                        // it. With 3 entries the 3 bits fit there and no byte is read.
                        off = 3;
                    }

                    // These bits are only stepped over to reach the signature. Their values are
                    // not kept.
                    for (int i = 0; i < nrows; i++) {
                        if (off == 0) {
                            off = 7;
                            if ((i + 1) < nrows && p.room()) {
                                number = p.unpack8();
                            }
                        } else {
                            --off;
                        }
                    }
                    // Signature
                    if (useVoicePrivacy) {
                        // Here the signature follows the presence and bit fields instead of coming
                        // right after the header.
                        if (!sc.processSignatureIe(p)) {
                            return false;
                        }
                    }
                    // -1 means no ListVersion IE of that kind arrived.
                    int groupListVersion = -1;
                    int groupMemberListVersion = -1;
                    while (p.room()) {
                        len = p.unpack8();
                        if (len == 0) {
                            Debug.debug1(2,
                            "EP: Invalid IE length 0. Dropping msgid ",
                                    Integer.toString(msgid));
                            return false;
                        }
                        type = p.unpack8();
                        switch (type) {
                            case 12:
                                p.loc += len - 1;
                                break;
                            case 52: {
                                if (len != 8) {
                                    Debug.debug2(2,
                                    "EP: IE ListVersion length mismatch: ",
                                            Integer.toString(len), " != 8");
                                }
                                int listType = p.unpack8(); /* list type */
                                p.unpack32(); /* list id */
                                // List type 1 is the group list. Any other type is taken as the
                                // group member list.
                                if (listType == 0x1) {
                                    groupListVersion = p.unpack16();
                                } else {
                                    groupMemberListVersion = p.unpack16();
                                }
                                break;
                            }
                            default:
                                Debug.debug3(2,
                                "EP: Unknown IE in GroupPresenceAckV9: ",
                                        Integer.toString(type),
                                        ":", Integer.toString(len));
                                p.loc += len - 1;
                                break;
                        }
                    }
                    idleObserver.groupPresenceMsgInd(seq, group, nrows, presence,
                    groupListVersion, groupMemberListVersion);
                    break;
                }

                case 51: {
                    boolean isAdhocCall = false;
                    boolean isGroup = false;
                    boolean isGroupResume = false;
                    int numEntries = 0;
                    int[] entries = null;
                    int callType = 0;
                    // Defaults to true. A GroupCallV11 IE sets it from its flag, and a ReInvite IE
                    // clears it.
                    boolean displayMissedNotification = true;
                    boolean expired = false;
                    int callid = p.unpack16(); /* Call Identifier  */
                    DataDescription descBlock = null;
                    CallTimersIE callTimers = null;
                    int version = -1;
                    boolean isEmergency = false;
                    boolean isReInvite = false;
                    int gid = -1;
                    String originator = null;
                    int originatorV12 = -1;
                    if (useVoicePrivacy) {
                        if (!sc.processSignatureIe(p)) {
                            return false;
                        }
                    }
                    while (p.room()) {
                        len = p.unpack8();
                        if (len == 0) {
                            Debug.debug1(2,
                            "EP: Invalid IE length 0. Dropping msgid ",
                                    Integer.toString(msgid));
                            return false;
                        }
                        type = p.unpack8();
                        switch (type) {
                            case 6: {
                                Debug.debug0(8, "EP: Got AdhocCall IE");
                                if (len < 5) {
                                    Debug.debug1(2,
                                    "EP: IE Adhoc Call invalid length: ",
                                            Integer.toString(len));
                                    return false;
                                }
                                len--; /* "len" includes the IE type byte */
                                // leftMask picks the bits taken from chars1 and rightMask the bits
                                // taken from chars2. Both depend on off, the number of bits of
                                // chars1 already used.
                                int leftMask = 0xff << 2;
                                int rightMask = 0x3;
                                int off = 0;
                                numEntries = p.unpack8();
                                len--;
                                // After removing the type and count, len must equal the packed
                                // size. 3 entries need (30 + 7) / 8 = 4 bytes.
                                if (len != ((numEntries * 10) + 7) / 8) {
                                    Debug.debug3(2,
                                    "EP: IE Adhoc Call invalid: ",
                                            Integer.toString(len), ": ",
                                            Integer.toString(numEntries));
                                    return false;
                                }
                                isAdhocCall = true;
                                entries = new int[numEntries];
                                Debug.debug2(8, "EP: Got ",
                                    Integer.toString(numEntries), " entries");
                                // Two bytes are read up front because every entry spans two of
                                // them.
                                int chars1 = p.unpack8();
                                int chars2 = p.unpack8();
                                /* len is now the number of bytes we have left to parse */
                                len -= 2;
                                /* Unpack 10 bits data from byte stream */
                                for (int i = 0; i < numEntries; i++) {
                                    // At off 0 an entry is all 8 bits of chars1 plus the top 2 of
                                    // chars2. At off 6 it is the low 2 bits of chars1 plus all of
                                    // chars2. Bytes FF C0 give 1023 for the first entry.
                                    entries[i] = ((chars1 << (2 + off)) & leftMask)
                                    | ((chars2 >> (6 - off)) & rightMask);

                                    // At off 6 both bytes are used up, so two fresh ones are read.
                                    if (off == 6) {
                                        // len keeps reads inside this IE, so bytes that would only
                                        // be needed after the last entry are never read.
                                        if (p.room() && len > 0) {
                                            chars1 = p.unpack8(); /* first byte */
                                            len--;
                                        }
                                        if (p.room() && len > 0) {
                                            chars2 = p.unpack8(); /* second byte */
                                            len--;
                                        }
                                        off = 0;
                                    } else {
                                        chars1 = chars2;
                                        if (p.room() && len > 0) {
                                            chars2 = p.unpack8(); /* next byte */
                                            len--;
                                        }
                                        off += 2;
                                    }
                                    // Each step of 2 narrows leftMask and widens rightMask by two
                                    // bits. Off 2 gives 0x3F0 and 0x0F, off 4 gives 0x3C0 and
                                    // 0x3F, and off 6 gives 0x300 and 0xFF.
                                    leftMask = (off > 0) ? (leftMask & (leftMask << 2)) : 0xff << 2;
                                    rightMask = (off > 0) ? (rightMask << 2) + 3 : 0x3;
                                }
                                break;
                            }
                            case 8: {
                                int biglen = p.unpack16();
                                if (biglen == 0) {
                                    Debug.debug1(2,
                                    "EP: Invalid big IE length 0. Dropping msgid ",
                                            Integer.toString(msgid));
                                    return false;
                                }
                                int bigtype = p.unpack8();
                                if (bigtype == 10) {
                                    Debug.debug0(8, "EP: Got ListRowBundle IE");
                                    // These rows are parsed as they stand. The sequence number is
                                    // read past and not used for decryption.
                                    p.unpack32(); /* sequence number */
                                    int nrows = p.unpack8();
                                    ListObserver.ListRow[] rows = new ListObserver.ListRow[nrows];
                                    for (int i = 0; i < nrows; i++) {
                                        rows[i] = new ListObserver.ListRow();
                                        int op = p.unpack8();
                                        if (op == 0x00 || op == 0x27) {
                                            rows[i].op = ListObserver.ListRow.Operation.ADD;
                                            if (op == 0x27) {
                                                rows[i].id = p.unpack16();
                                            } else {
                                                rows[i].id = p.unpack8();
                                            }
                                            rows[i].index = p.unpack16();
                                            int nameLen = p.unpack8();
                                            rows[i].name = p.unpackFixedString(nameLen, "iso-latin-1");
                                        } else if (op == 0x46) {
                                            /* Format of adhoc group */
                                            rows[i].op = ListObserver.ListRow.Operation.ADD;
                                            rows[i].id = p.unpack16();
                                            rows[i].index = p.unpack16();
                                            rows[i].userId = p.unpack32();
                                            int nameLen = p.unpack8();
                                            rows[i].name = p.unpackFixedString(nameLen);
                                        } else {
                                            // Unlike ListRowBundleEx, an unknown row op here
                                            // refuses the whole message.
                                            Debug.debug1(2,
                                            "EP: Unkown row type in adhoc list sync: ",
                                                    Integer.toString(op));
                                            return false;
                                        }
                                    }
                                    listObserver.listRowBundleAdhocIeInd(rows);
                                } else {
                                    Debug.debug3(2, "EP: Unknown BigIE: ",
                                    Integer.toString(bigtype), ":", Integer.toString(biglen));
                                    // biglen counts the inner type byte already read.
                                    p.loc += biglen - 1;
                                }
                                break;
                            }
                            case 34: {
                                Debug.debug0(8, "EP: Got Data Desc IE");
                                if (len != 21 && len != 62) {
                                    Debug.debug1(2,
                                    "EP: IE Data Desc length mismatch: ",
                                            Integer.toString(len));
                                    return false;
                                }
                                descBlock = new DataDescription();
                                descBlock.ipAddressType = p.unpack8();
                                descBlock.ipAddress = p.unpackData(16);
                                descBlock.port = p.unpack16();
                                descBlock.mediaType = p.unpack8();

                                Debug.debug2(8, "EP: Got IPv",
                                    (descBlock.ipAddressType == 0) ? "4" : "6",
                                    " server address");
                                if (descBlock.ipAddressType == 0) {
                                    byte[] ip = new byte[4];
                                    System.arraycopy(descBlock.ipAddress, 0, ip, 0, 4);
                                    descBlock.ipAddress = ip;
                                }

                                if (len == 62) {
                                    descBlock.nonce = p.unpackData(9);
                                    descBlock.key = p.unpackData(32);
                                } else {
                                    descBlock.nonce = null;
                                    descBlock.key = null;
                                }
                                break;
                            }
                            case 9: {
                                Debug.debug0(8, "EP: Got TTL IE");
                                // 3 = type + 16-bit expiry in seconds.
                                if (len != 3) {
                                    Debug.debug1(2,
                                    "EP: IE TTL length mismatch: ",
                                            Integer.toString(len));
                                    return false;
                                }

                                int expiresAt = p.unpack16();
                                // Both times are seconds modulo 65536, so they compare within the
                                // same 16-bit range.
                                int now = ((int) (util.getTimeMs() / 1000)) & 0xffff;

                                /* Check for wraparounds of the 16-bit seconds value */
                                if (((expiresAt < 8192 && now > 57344) || expiresAt >= now)
                                    && (expiresAt <= 57344 || now >= 8192)) {
                                    // Reaching here means not expired. That is the case when
                                    // expiresAt is at or past now, or when expiresAt has already
                                    // wrapped (below 8192) while now is above 57344. An expiry
                                    // above 57344 with now below 8192 counts as expired. For
                                    // example, expiresAt 100 with now 65000 passes, while
                                    // expiresAt 65000 with now 100 expires.
                                    break;
                                }
                                Debug.debug3(2, "EP: InviteEx Expired: ",
                                Integer.toString(expiresAt), " < ", Integer.toString(now));
                                // An expired invite is still passed on, flagged rather than
                                // dropped.
                                expired = true;
                                break;
                            }

                            case 33:
                                Debug.debug0(8, "EP: Got Call Timer IE");
                                if (len != 16) {
                                    Debug.debug1(2,
                                    "EP: IE CallTimers length mismatch: ",
                                            Integer.toString(len));
                                    return false;
                                }

                                callTimers = new CallTimersIE();
                                callTimers.resendTimer = p.unpack16();
                                callTimers.floorResendTimer = p.unpack16();
                                callTimers.supervisionTimer = p.unpack32();
                                callTimers.floorTakenPingTimer = p.unpack16();
                                callTimers.helloResendTimer = p.unpack16();
                                callTimers.maxResends = p.unpack8();
                                callTimers.maxHelloResends = p.unpack8();
                                callTimers.maxFloorResends = p.unpack8();
                                break;

                            case 38:
                                Debug.debug0(8, "EP: Got Call MessageType IE");
                                if (len != 2) {
                                    Debug.debug1(2,
                                    "EP: IE Call MessageType length mismatch: ",
                                            Integer.toString(len));
                                    return false;
                                }
                                callType = p.unpack8();
                                break;

                            case 54:
                                Debug.debug0(8, "EP: Got GroupCallV11 IE");
                                // 7 = type + 32-bit group id + missed-notification byte + resume
                                // byte.
                                if (len != 7) {
                                    Debug.debug2(2,
                                    "EP: IE GroupCallV11 length mistmatch: ",
                                            Integer.toString(len), " != 7");
                                    return false;
                                }
                                isGroup = true;
                                gid = p.unpack32();
                                displayMissedNotification = (p.unpack8() == 1) ? true : false;
                                isGroupResume = (p.unpack8() == 0) ? false : true;
                                Debug.debug3(8, "EP: displayMissed=",
                                displayMissedNotification,
                                ", override=", isGroupResume ? "true" : "false");
                                break;

                            case 61:
                                if (len != 1) {
                                    Debug.debug2(2,
                                    "EP: IE EmergencyCall length mismatch: ",
                                    Integer.toString(len), " != 1");
                                }
                                isEmergency = true;
                                break;

                            case 62:
                                if (len != 1) {
                                    Debug.debug2(2,
                                    "EP: IE ReInvite length mismatch: ",
                                    Integer.toString(len), " != 1");
                                }
                                isReInvite = true;

                                // IE order matters here. A GroupCallV11 IE that comes after this
                                // one sets displayMissedNotification again from its own flag.
                                displayMissedNotification = false;
                                break;
                            case 12:
                                p.loc += len - 1;
                                break;
                            case 52: {
                                if (len != 8) {
                                    Debug.debug2(2,
                                    "EP: IE ListVersion length mismatch: ",
                                            Integer.toString(len), " != 8");
                                }
                                p.unpack8(); /* list type */
                                p.unpack32(); /* list id */
                                version = p.unpack16(); /* list version */
                                break;
                            }
                            case 66: {
                                // Originator names take 1 to 16 bytes after the type byte.
                                if ((len < 2) || (len > 17)) {
                                    Debug.debug1(2,
                                    "EP: IE Originator length mismatch: ",
                                    Integer.toString(len));
                                    break;
                                }
                                originator = p.unpackFixedString(len - 1);
                                Debug.debug1(8,
                                "EP: Got originator: ", originator);
                                break;
                            }
                            case 74: {
                                if (len != 5) {
                                    Debug.debug1(2,
                                      "EP: IE OriginatorV12 length mismatch: ",
                                      Integer.toString(len));
                                    break;
                                }
                                originatorV12 = p.unpack32();
                                Debug.debug1(8,
                                  "EP: Got originatorV12: ", originatorV12);
                                break;
                            }
                            default:
                                Debug.debug3(2, "EP: Unknown IE INVITE_EX: ",
                                        Integer.toString(type),
                                        ":", Integer.toString(len));
                                // This dumps the whole packet, not just the unknown IE.
                                Debug.debug1(2, "EP: ", Debug.hexDump(p.data, 0, p.len));
                                p.loc += len - 1;
                                break;
                        } /* switch (type) */
                    }
                    // The invite is reported only when it has a data description plus an adhoc or
                    // group IE, and adhoc wins if both came. Otherwise it is consumed silently and
                    // true is returned.
                    if (descBlock != null && (isAdhocCall || isGroup)) {
                        if (isAdhocCall) {
                            callObserver.adhocInviteMsgInd(seq, callid, expired, isReInvite,
                                callType, descBlock, callTimers, originatorV12,
                                originator, version, numEntries, entries);
                        } else if (isGroup) {
                            callObserver.groupInviteMsgInd(seq, callid, expired, isGroupResume,
                            isReInvite, isEmergency, displayMissedNotification,
                            descBlock, callTimers, originatorV12, originator, gid);
                        }
                    }
                    break;
                }

                default:
                    // Unknown message ids are refused. The finally block still frees the packet.
                    return false;
            }
        } catch (IndexOutOfBoundsException e) {
            Debug.debug3(2, "EP: Got bad packet(",
            Integer.toString(p.len), "): ", Debug.hexDump(p.data, 0, p.len));
            Debug.exception(e);
            return false;
        } finally {
            network.freePacket(p);
        }

        return true;
    }

    /**
     * Reads the trailing IEs of RegisterAck, IdleUpdate and IdleUpdateAck. Only software upgrade
     * and session reset go to observer; everything else goes straight to registerObserver or
     * idleObserver, so both must be registered whichever observer is passed. The shown callers
     * ignore the result.
     */
    private boolean processOptionalIes(Packet p, SignalingConnection sc, CommonIeObserver observer) {
        Debug.debug0(8, "EP: Process OptionalIes");

        while (p.room()) {
            int len = p.unpack8();
            if (len == 0) {
                Debug.debug0(2, "EP: Invalid IE length 0");
                return false;
            }
            int type = -1;
            if (p.room()) {
                type = p.unpack8();
            }

            switch (type) {
                case 2: {
                    // The length is only logged, and a 16-bit version is read regardless.
                    if (len != 3) {
                        Debug.debug2(2,
                        "EP: IE Software Upgrade length mistmatch: ",
                                Integer.toString(len), " != 3");
                    }
                    int version = p.unpack16();
                    observer.softwareUpgradeInd(version);
                    break;
                }

                // This IE changes serverProtocolVersion, and with it the layout of every later
                // Register, location and report IE.
                case 51: {
                    if (len < 2) {
                        Debug.debug2(2,
                        "EP: IE ProtocolVersion length mismatch: ",
                                Integer.toString(len), " != 2");
                    }
                    /* uint8 eptt protocol version */
                    serverProtocolVersion = p.unpack8();
                    Debug.debug1(4, "EP: Server Protocol Version ", serverProtocolVersion);
                    registerObserver.epttProtocolVersion(serverProtocolVersion);
                    // After the type and version bytes, the rest are sub-protocol versions, so
                    // length 8 gives 6.
                    len = len - 2;
                    int extra = 0;
                    if (len > 6) {
                        Debug.debug3(2,
                        "EP: Server sent more sub protocols than we support: ",
                                len, ">", 6);
                        // Only six fit in serverSubProtocolVersions.
                        extra = len - 6;
                        len = 6;
                    }
                    for (int i = 0; i < len; i++) {
                        serverSubProtocolVersions[i] = p.unpack8();
                        Debug.debug3(4, "EP: Server SubProtocol ",
                            i, ", Version ", serverSubProtocolVersions[i]);
                        registerObserver.subProtocolVersion(i, serverSubProtocolVersions[i]);
                    }
                    p.loc += extra;
                    break;
                }

                case 3:
                    if (len != 1) {
                        Debug.debug2(2,
                        "EP: IE Session Reset length mistmatch: ",
                                Integer.toString(len), " != 1");
                    }
                    observer.sessionResetInd();
                    break;

                case 21:
                    if (len != 2) {
                        Debug.debug2(2,
                        "EP: IE Feature Supported length mistmatch: ",
                                Integer.toString(len), " != 2");
                    }
                    registerObserver.featureSupportedInd(p.unpack8());
                    break;

                case 11: {
                    String configUrl = p.unpackString("iso-latin-1");
                    registerObserver.configUpdateInd(configUrl);
                    break;
                }

                case 22: {
                    if (len != 5) {
                        Debug.debug2(2,
                        "EP: IE Message Notify length mistmatch: ",
                                Integer.toString(len), " != 5");
                    }
                    int messageId = p.unpack16();
                    int notifyVisualType = p.unpack16();
                    idleObserver.messageNotifyInd(messageId, notifyVisualType);
                    break;
                }

                case 46: {
                    if (len != 1) {
                        Debug.debug2(2,
                        "EP: IE SentMessageStateNotify length mismatch: ",
                                Integer.toString(len), " != 1");
                    }
                    idleObserver.sentMessageStateNotify();
                    break;
                }

                case 52: {
                    if (len != 8) {
                        Debug.debug2(2,
                        "EP: IE ListVersion length mismatch: ",
                                Integer.toString(len), " != 8");
                    }
                    // 8 = type + list type + 32-bit list id + 16-bit version.
                    int listType = p.unpack8();
                    int listId = p.unpack32();
                    int version = p.unpack16();
                    Debug.debug5(8, "EP: Got List ",
                    listType, ":", listId, " Version ", version);
                    idleObserver.listVersion(listType, listId, version);
                    break;
                }

                // HMAC, nonce and DSA signature IEs are stepped over here. parseMsg already ran
                // its signature check before calling this.
                case 12:
                    Debug.debug0(8, "EP: Found HMAC sig. Ignoring");
                    p.loc += len - 1;
                    break;

                case 16:
                    Debug.debug0(8, "EP: Found nonce. Ignoring");
                    p.loc += len - 1;
                    break;

                case 13:
                    Debug.debug0(8, "EP: Found DSA sig. Ignoring");
                    p.loc += len - 1;
                    break;

                case 15: {
                    if (len != 97) {
                        Debug.debug1(2,
                        "EP: ChallengeResponse IE length mismatch: ",
                                Integer.toString(len));
                        return false;
                    }
                    byte[] crS = p.unpackData(48);
                    byte[] crR = p.unpackData(48);
                    registerObserver.challengeResponseInd(crS, crR);
                    break;
                }

                case 23:
                    Debug.debug0(2, "EP: IE Subscription Timeout obsolete");
                    break;

                case 27:
                    // IE 27 has the same body as big IE 53, and both are read by
                    // unpackContactPresence.
                    unpackContactPresence(p);
                    break;

                case 31:
                    Debug.debug0(2, "EP: LocationTrackingConfig IE no longer supported");
                    if (len > 0) {
                        p.loc += len - 1;
                    }
                    break;

                case 8: {
                    // The 16-bit length counts the inner type byte, hence the len - 1 skip for
                    // unknown types. A zero length is only logged.
                    len = p.unpack16();
                    if (len == 0) {
                        Debug.debug0(2, "EP: Invalid big IE length 0.");
                    }
                    /* Next byte is type */
                    int ietype = p.unpack8();
                    switch (ietype) {
                        case 53:
                            Debug.debug0(8, "EP: Presence Contacts V11");
                            unpackContactPresence(p);
                            break;
                        default: {
                            Debug.debug3(2, "EP: Unknown BigIE: ",
                            Integer.toString(ietype), ":", Integer.toString(len));
                            p.loc += len - 1;
                        }
                    }
                    break;
                }

                case 35: {
                    // Group presence: a 16-bit count, then one bit per group.
                    int numGroups = p.unpack16();
                    int[] active = new int[numGroups];
                    int off = 7;
                    int number = 0;
                    Debug.debug2(8, "EP: Unpack ", Integer.toString(numGroups), " groups");

                    /* Unpack 1 bit of data from byte stream */
                    if (numGroups > 0 && p.room()) {
                        number = p.unpack8();
                    }
                    for (int i = 0; i < numGroups; i++) {
                        // off 7 takes bit 0, so bits are read from the low end of each byte, the
                        // opposite order from the DND bitmaps this class packs. Byte 0x05 gives 1,
                        // 0, 1, 0, 0, 0, 0, 0.
                        active[i] = ((number >> (7 - off)) & 1);
                        if (off == 0) {
                            off = 7;
                            if ((i + 1) < numGroups && p.room()) {
                                number = p.unpack8();
                            }
                        } else {
                            --off;
                        }
                    }
                    idleObserver.groupPresenceInd(numGroups, active);
                    break;
                }

                case 63: {
                    if (len < 3) {
                        Debug.debug2(2,
                        "EP: IE RequestToTalk length mismatch: ",
                        Integer.toString(len), " < 3");
                    }
                    boolean isEmergency = p.unpack8() == 1;
                    // The destination takes len - 2 bytes, the length minus the type and emergency
                    // bytes.
                    String destination = p.unpackFixedString(len - 2);
                    idleObserver.requestToTalk(isEmergency, destination);
                    break;
                }

                // The UID IE is skipped whole.
                case 57:
                    p.loc += len - 1;
                    break;

                case 55: {
                    if (len != 3) {
                        Debug.debug2(2,
                        "EP: IE RedundancyStatus length mismatch: ",
                                Integer.toString(len), " != 3");
                    }
                    int redundancyType = p.unpack8();
                    boolean isPrimary = p.unpack8() == 1;
                    Debug.debug3(8,
                    "EP: Got RedundancyStatus type=", redundancyType, ", isPrimary=", isPrimary);
                    // Redundancy status reaches only an observer that is also an IdleObserver.
                    if (observer instanceof IdleObserver) {
                        ((IdleObserver) observer).redundancyStatus(redundancyType, isPrimary, sc);
                    }
                    break;
                }

                default:
                    Debug.debug3(2, "EP: Unknown IE: ",
                    Integer.toString(type), ":", Integer.toString(len));
                    // Skips the rest of an unknown IE. A truncated IE with type -1 also ends up
                    // here.
                    if (len > 0) {
                        p.loc += len - 1;
                    }
                    break;
            }
        }
        return true;
    }

    /**
     * Reads a 16-bit contact count, then one 4-bit presence per contact, low nibble first as in
     * GroupPresenceAckV9, so byte 0x21 gives 1 then 2. Ends by calling idleObserver, which must be
     * registered.
     */
    private void unpackContactPresence(Packet p) {
        int off = 4;
        int number = 0;
        int numContacts = p.unpack16();
        int[] presence = new int[numContacts];

        Debug.debug2(8, "EP: Unpack ", Integer.toString(numContacts), " contacts");
        /* Unpack 4 bits of data from byte stream */
        if (numContacts > 0 && p.room()) {
            number = p.unpack8();
        }
        for (int i = 0; i < numContacts; i++) {
            presence[i] = ((number >> (4 - off)) & 0xf);
            if (off == 0) {
                off = 4;
                if ((i + 1) < numContacts && p.room()) {
                    number = p.unpack8();
                }
            } else {
                off -= 4;
            }
        }
        idleObserver.contactPresenceInd(numContacts, presence);
    }

    /**
     * The register observer's interface.
     */
    public interface RegisterObserver extends CommonIeObserver {
        /**
         * Handle a registerAck message.
         *
         * @param seq The sequence number sent by the server.
         * @param ver The session version.
         * @param uid This client's UserId.
         * @param uidChange true if the UserId changed during a re-connect.
         * @param regRejectReason if the register failed, the reason it failed.
         * @param connectionLifetime The connection lifetime sent by the server.
         * @param redundancyType Redundancy Type.
         * @param redundancyIsPrimary True if the Current Server Connection is
         *            the Primary one, in a redundant server setup.
         */
        void registerAckMsgInd(int seq, int ver, int uid, boolean uidChange,
                    int regRejectReason, int connectionLifetime,
                    int redundancyType, boolean redundancyIsPrimary);

        /**
         * Authentication Challenge.
         * <p>Sent by the EPTT server to send the challenge to the client.</p>
         *
         * @param seq The sequence number of the message.
         * @param uid The server assigned UID.
         * @param challenge The challenge.
         */
        void authChallengeMsgInd(int seq, int uid, byte[] challenge);

        /**
         * AuthenticateMsgInd.
         *
         * @param seq The sequence number of the message.
         * @param uid The server assigned UID.
         * @param challenge The challenge.
         */
        void authenticateMsgInd(int seq, int uid, byte[] challenge);
        /**
         * KeyAgreementMsgInd.
         *
         * @param seq The sequence number of the message.
         * @param uid The server assigned UID.
         * @param publicKey The public key.
         * @param crS The first challenge response.
         * @param crR The second challenge response.
         */
        void keyAgreementMsgInd(int seq, int uid, byte[] publicKey, byte[] crS, byte[] crR);
        /**
         * Challenge Response received from the server.
         *
         * @param crS The first challenge response.
         * @param crR The second challenge response.
         */
        void challengeResponseInd(byte[] crS, byte[] crR);

        /**
         * Client Max Calls Supported by Server.
         *
         * @param maxCalls The maximum number of calls.
         */
        void maxCallsSupported(int maxCalls);

        /**
         * Epttprotocol version.
         *
         * @param version The server protocol version.
         */
        void epttProtocolVersion(int version);

        /**
         * Subprotocol version.
         *
         * @param protocolType The sub protocol index.
         * @param version The sub protocol version.
         */
        void subProtocolVersion(int protocolType, int version);

        /**
         * Feature Supported.
         *
         * @param feature The feature.
         */
        void featureSupportedInd(int feature);

        /**
         * Received when the service configuration needs to be updated.
         *
         * @param url The configuration URL.
         */
        void configUpdateInd(String url);

        /**
         * Called when voice privacy is enabled by packing a key agreement message.
         */
        void voicePrivacyEnabled();

    }

    /**
     * Common IE Observer Interface.
     */
    interface CommonIeObserver {
        /**
         * Software Upgrade.
         *
         * @param version The software version.
         */
        void softwareUpgradeInd(int version);

        /**
         * Session Reset.
         */
        void sessionResetInd();

    }

    /**
     * Idle Observer Interface.
     */
    public interface IdleObserver extends CommonIeObserver {
        /**
         * idleUpdateMsgInd.
         *
         * @param sc The signaling connection.
         * @param seq The sequence number of the message.
         */
        void idleUpdateMsgInd(SignalingConnection sc, int seq);

        /**
         * idleUpdateAckMsgInd.
         *
         * @param seq The sequence number of the message.
         */
        void idleUpdateAckMsgInd(int seq);

        /**
         * groupPresenceMsgInd.
         *
         * @param seq The sequence number of the message.
         * @param gid The group.
         * @param nrows The number of entries.
         * @param value The presence entries.
         * @param groupVersion The group list version.
         * @param contactVersion The group member list version.
         */
        void groupPresenceMsgInd(int seq, int gid, int nrows, int[] value,
                          int groupVersion, int contactVersion);

        /**
         * configUpdateMsgInd.
         *
         * @param sc The signaling connection.
         * @param seq The sequence number of the message.
         * @param configUrl The configuration URL.
         */
        void configUpdateMsgInd(SignalingConnection sc, int seq, String configUrl);

        /**
         * pingMsgInd.
         *
         * @param sc The signaling connection.
         * @param seq The sequence number of the message.
         */
        void pingMsgInd(SignalingConnection sc, int seq);

        /**
         * listVersion.
         *
         * @param type The list type.
         * @param id The list id.
         * @param version The list version.
         */
        void listVersion(int type, int id, int version);

        /**
         * contactPresenceInd.
         *
         * @param numContacts The number of contacts.
         * @param presence The presence of each contact.
         */
        void contactPresenceInd(int numContacts, int[] presence);

        /**
         * Received when the presences of groups changes.
         *
         * @param numGroups The number of groups.
         * @param presence The presence bit of each group.
         */
        void groupPresenceInd(int numGroups, int[] presence);

        /**
         * Received when a Message Notify IE arrives.
         *
         * @param messageId The first value of the IE.
         * @param reason The second value of the IE.
         */
        void messageNotifyInd(int messageId, int reason);

        /**
         * Received when the status of sent message is changed.
         */
        void sentMessageStateNotify();

        /**
         * Request to talk to the specified destination.
         *
         * @param isEmergency The boolean that is emergency call.
         * @param destination The destination.
         */
        void requestToTalk(boolean isEmergency, String destination);

        /**
         * Received when the RedundancyStatus IE is received.
         *
         * @param redundancyType Type of redundancy.
         * @param isPrimary If this is the primary server connection.
         * @param sc signaling connection that sent this message.
         */
        void redundancyStatus(int redundancyType, boolean isPrimary,
            SignalingConnection sc);

        /**
         * Read only when re-registering with a server below version 11 after a UID was assigned. A
         * null result leaves the contacts DND IE out.
         */
        @Deprecated
        boolean[] getContactsDnd();

        /**
         * Read on the same path as getContactsDnd. A null result leaves the groups DND IE out.
         */
        @Deprecated
        boolean[] getGroupsDnd();
    }

    /**
     * Call Activity Interface.
     */
    public interface CallObserver {
        /**
         * Adhoc Invite Message Indicator.
         *
         * @param seq The sequence number of the message.
         * @param id The call identifier.
         * @param isExpired True if the invite expired.
         * @param isReInvite True if this is a re-invite.
         * @param callType The call type.
         * @param descBlock The data description.
         * @param callTimers The call timers, may be null.
         * @param originatorV12 The originator user id, -1 if absent.
         * @param originator The originator name, may be null.
         * @param version The list version.
         * @param numEntries The number of entries.
         * @param entries The entries.
         */
        void adhocInviteMsgInd(int seq, int id, boolean isExpired, boolean isReInvite,
            int callType, DataDescription descBlock, CallTimersIE callTimers,
            int originatorV12, String originator,
            int version, int numEntries, int[] entries);

        /**
         * Group Invite Message Indicator.
         *
         * @param seq The sequence number of the message.
         * @param id The call identifier.
         * @param expired True if the invite expired.
         * @param isGroupResume The override flag.
         * @param isReInvite True if this is a re-invite.
         * @param isEmergency True if this is an emergency call.
         * @param displayMissedNotification True to display a missed call notification.
         * @param descBlock The data description.
         * @param callTimers The call timers, may be null.
         * @param originatorV12 The originator user id, -1 if absent.
         * @param originator The originator name, may be null.
         * @param gid The group id.
         */
        void groupInviteMsgInd(int seq, int id, boolean expired, boolean isGroupResume,
            boolean isReInvite, boolean isEmergency, boolean displayMissedNotification,
            DataDescription descBlock, CallTimersIE callTimers, int originatorV12,
            String originator, int gid);

        /**
         * tryingMsgInd.
         *
         * @param seq The sequence number of the message.
         * @param id The call identifier.
         * @param descBlock The data description, may be null.
         * @param callTimers The call timers, may be null.
         * @param isEmergency True if this is an emergency call.
         * @param originatorV12 The originator user id, -1 if absent.
         */
        void tryingMsgInd(int seq, int id, DataDescription descBlock,
            CallTimersIE callTimers, boolean isEmergency, int originatorV12);

        /**
         * cancelMsgInd.
         *
         * @param sc The signaling connection.
         * @param seq The sequence number of the message.
         * @param id The call identifier.
         * @param reason The reason for the cancellation.
         */
        void cancelMsgInd(SignalingConnection sc, int seq, int id, int reason);

        /**
         * cancelAckMsgInd.
         *
         * @param seq The sequence number of the message.
         * @param id The call identifier.
         */
        void cancelAckMsgInd(int seq, int id);

    }

    /**
     * List Activity Interface.
     */
    @Deprecated
    public interface ListObserver {
        /**
         * List Complete Message Indicator.
         *
         * @param id The sequence number of the message.
         * @param token The list session token.
         */
        void listCompleteMsgInd(int id, int token);

        /**
         * List Row Bundle.
         *
         * @param id The sequence number of the message.
         * @param value The rows.
         */
        void listRowBundleMsgInd(int id, ListRow[] value);

        /**
         * Adhoc List Row Bundle Message Indicator.
         *
         * @param rows The rows.
         */
        void listRowBundleAdhocIeInd(ListRow[] rows);

        /**
         * A class holding information on a row in a list.
         */
        final class ListRow {
            /**
             * The Operation performed on this row.
             */
            public int op;

            /**
             * An identifier that represents the type of entity this list represents.
             */
            public int id;

            /**
             * This represents the identity of the entity.
             */
            public int index;

            /**
             * It's the name of the entity.
             */
            public String name;

            /**
             * User ID.
             */
            public int userId;

            /**
             * An operation for a list.
             */
            public static final class Operation {
                /**
                 * Represents adding a row to a list could be an update too.
                 */
                public static final int ADD = 0;

                /**
                 * Represents deleting a row from a list.
                 */
                public static final int DROP = 1;
            }
        }
    }

    /**
     * Message names for debug output.
     */
    private static String[] msgNames = {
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
        "RegisterV12",
    };

}
