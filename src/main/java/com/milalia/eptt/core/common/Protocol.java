/*
 * Defines constants only, with no methods or state: protocol and sub-protocol version numbers,
 * control and data message codes, IE codes, status and service values, list and call limits,
 * provisioning URL parts, and key, nonce and signature sizes. Callers compare received codes
 * against these values and size buffers from them. Many byte sizes are computed from the bit sizes
 * defined above them, so changing a bit size changes every byte size derived from it.
 */
package com.milalia.eptt.core.common;

public final class Protocol {
    public static final int EPTT_PROTOCOL_VERSION_12 = 12;

    public static final int EPTT_PROTOCOL_VERSION_13 = 13;

    public static final int EPTT_PROTOCOL_VERSION_14 = 14;

    /**
     * Defined by reference to the _14 constant rather than as a literal, so moving to a new level
     * means adding a named constant and repointing this alias, and the two cannot drift apart.
     */
    public static final int EPTT_PROTOCOL_VERSION = EPTT_PROTOCOL_VERSION_14;

    /**
     * The framing flags are single bits, 0x80 and 0x40, and lie outside bits 0 to 4 kept by
     * VOCODER_FORMAT_MASK, so a flag and a format code can share one int and be split again with
     * the mask.
     */
    public static final int DATA_PROTOCOL_FRAMING_1 = (1 << 7);
    public static final int DATA_PROTOCOL_FRAMING_2 = (1 << 6);

    /**
     * 0x1f keeps the low five bits, so format codes range 0 to 31; each OPUS code here (3, 4, 6,
     * 11) fits, and a value such as 0x83 masks down to 0x03.
     */
    public static final int VOCODER_FORMAT_MASK = 0x1f;
    public static final int VOCODER_FORMAT_OPUS_WB_10 = 0x03;
    public static final int VOCODER_FORMAT_OPUS_WB_5 = 0x04;
    public static final int VOCODER_FORMAT_OPUS_WB_2 = 0x06;
    public static final int VOCODER_FORMAT_OPUS_NB = 0x0b;

    /**
     * Sub-protocol versions are counted per feature, and numbers repeat across features (location
     * manager V2 and message manager V2 are both 2), so compare a version only within its own
     * feature.
     */
    public static final int SUB_PROTOCOL_VERSION_LIST_SYNCER_V5 = 5;
    public static final int SUB_PROTOCOL_VERSION_LIST_SYNCER_V6 = 6;
    public static final int SUB_PROTOCOL_VERSION_VOICE_PRIVACY_V3 = 3;
    public static final int SUB_PROTOCOL_VERSION_LIST_MANAGER_V4 = 4;
    public static final int SUB_PROTOCOL_VERSION_LOCATION_MANAGER_V2 = 2;
    public static final int SUB_PROTOCOL_VERSION_MESSAGE_MANAGER_V2 = 2;
    public static final int SUB_PROTOCOL_VERSION_MESSAGE_MANAGER_V3 = 3;
    public static final int SUB_PROTOCOL_VERSION_CONFIG_UPDATER_V1 = 1;


    /**
     * 0xffff is 65535, the largest unsigned 16-bit value; OLD_CALLID_INVALID uses the same number,
     * while NEW_CALLID_INVALID uses -1, so the sentinel to test depends on which call id form is
     * in use.
     */
    public static final int UID_SESSION_RESET_VALUE = 0xffff;

    public static final int OLD_CALLID_INVALID = 0xffff;
    public static final int NEW_CALLID_INVALID = -1;

    /**
     * Byte limits are the character limit times CODE_POINTS_PER_CHAR: USERNAME_BYTES_LEN_MAX is 24
     * * 3 = 72 and ENTERPRISE_GROUPNAME_BYTES_LEN_MAX is 33 * 3 = 99.
     */
    public static final int CODE_POINTS_PER_CHAR = 3;
    /**
     * The byte limit below is computed only from USERNAME_LEN_MAX (24), not from the smaller
     * 16-character V11 limit.
     */
    public static final int USERNAME_LEN_MAX_V11 = 16;
    public static final int USERNAME_LEN_MAX = 24;
    public static final int USERNAME_BYTES_LEN_MAX = USERNAME_LEN_MAX * CODE_POINTS_PER_CHAR;

    public static final int ENTERPRISE_GROUPNAME_LEN_MAX = 33;
    public static final int ENTERPRISE_GROUPNAME_BYTES_LEN_MAX =
            ENTERPRISE_GROUPNAME_LEN_MAX * CODE_POINTS_PER_CHAR;

    public static final int RADIO_ID_LEN_MAX = 8;

    /**
     * 0x3ff is 1023, the largest value that fits in 10 bits.
     */
    public static final int ADHOC_CALL_SELF_INDEX = 0x3ff;
    public static final int ACTIVATION_CODE_LEN_MIN = 6;
    public static final int ACTIVATION_CODE_LEN_MAX = 30;

    /**
     * Each full provisioning URL in this class ends with PROVISION_URL_SUFFIX, and
     * PROVISIONTEST_ACTIVATE_URL equals TEST_PROVISION_URL_PREFIX + SLA_BRANDED_DOMAIN +
     * PROVISION_URL_SUFFIX; the full URLs are literals, so changing the domain or suffix constants
     * does not update them.
     */
    public static final String PROVISION_ACTIVATE_URL =
            "https://provision.provider.example/provision/handset.php";

    public static final String PROVISIONTEST_ACTIVATE_URL =
            "https://provision-b.provider.example/provision/handset.php";

    /**
     * These prefixes hold only a scheme and a host label ending in a dot, so a usable URL needs a
     * domain such as SLA_BRANDED_DOMAIN and then PROVISION_URL_SUFFIX appended.
     */
    public static final String LOCAL_PROVISION_URL_PREFIX = "https://localprovision.";

    public static final String TEST_PROVISION_URL_PREFIX = "https://provision-b.";

    public static final String PROVISION_URL_SUFFIX = "/provision/handset.php";

    public static final String SLA_BRANDED_DOMAIN = "provider.example";

    /**
     * These three URLs differ only in host and share the PROVISION_URL_SUFFIX path.
     */
    public static final String FEDRAMP_PROVISION_URL =
            "https://provision.fedcloud.example/provision/handset.php";

    public static final String FEDRAMP_STAGE_PROVISION_URL =
            "https://provision.stage-fedcloud.example/provision/handset.php";

    public static final String FEDRAMP_DEV_PROVISION_URL =
            "https://provision.dev-fedcloud.example/provision/handset.php";

    public static final int CONTACTS_MAX = 895;

    public static final int GROUPS_MAX = 511;

    public static final int GROUP_MEMBERS_MAX = 255;
    public static final int PERSONAL_GROUP_MEMBERS_MAX = 128;
    public static final int ADHOC_CALL_MAX = 128;
    public static final int CALL_MAX = 255;

    /**
     * MAX_ACTIVE_CALLS (8) is a separate, much smaller cap than CALL_MAX (255).
     */
    public static final int MAX_ACTIVE_CALLS = 8;

    public static final int MAX_TONE_COMMANDS = 5;

    /**
     * Values 0 to 2 name single list types; LIST_TYPE_GROUP_LIST_BASE is 3, so any list type of 3
     * or more lies at or above that base.
     */
    public static final int LIST_TYPE_CONTACT = 0;
    public static final int LIST_TYPE_GROUP = 1;
    public static final int LIST_TYPE_ADHOC_GROUP = 2;
    public static final int LIST_TYPE_GROUP_LIST_BASE = 3;

    /**
     * Codes jump from 7 to 10, leaving 8 and 9 unnamed, so a switch over register status needs a
     * default branch for them.
     */
    public static final int REGISTER_STATUS_GOOD = 0;
    public static final int REGISTER_STATUS_AUTH_FAIL = 1;
    public static final int REGISTER_STATUS_BUSY = 2;
    public static final int REGISTER_STATUS_CONFIG_UPDATE = 3;
    public static final int REGISTER_STATUS_INVALID_SOFTWARE = 4;
    public static final int REGISTER_STATUS_UNTRUSTED = 5;
    public static final int REGISTER_STATUS_KEY_AGREE_FAILED = 6;
    public static final int REGISTER_STATUS_VP_REQUIRED = 7;
    public static final int REGISTER_STATUS_STANDBY = 10;

    public static final int CALL_TYPE_BARGE = 0;
    public static final int CALL_TYPE_ALERT = 1;

    /**
     * SERVICE_TYPE_* picks the service and the matching *_SERVICE_STATE_* pair gives its value;
     * every state pair uses 0 for off and 1 for on.
     */
    public static final int SERVICE_TYPE_LOCATION = 0;
    public static final int SERVICE_TYPE_DUTY_MODE = 1;
    public static final int SERVICE_TYPE_DND = 2;
    public static final int SERVICE_TYPE_SILENT = 3;

    public static final int LOCATION_SERVICE_STATE_OFF = 0;
    public static final int LOCATION_SERVICE_STATE_ON = 1;

    public static final int DUTY_MODE_SERVICE_STATE_OFF = 0;
    public static final int DUTY_MODE_SERVICE_STATE_ON = 1;

    public static final int DND_SERVICE_STATE_OFF = 0;
    public static final int DND_SERVICE_STATE_ON = 1;

    public static final int SILENT_SERVICE_STATE_OFF = 0;
    public static final int SILENT_SERVICE_STATE_ON = 1;

    /**
     * Sub-protocol indexes run 0 to 5 without gaps and SUB_PROTOCOL_MAX is 6, one past the last,
     * so it works as an array length or an exclusive loop bound.
     */
    public static final int SUB_PROTOCOL_LIST_SYNCER = 0;
    public static final int SUB_PROTOCOL_VOICE_PRIVACY = 1;
    public static final int SUB_PROTOCOL_LIST_MANAGER = 2;
    public static final int SUB_PROTOCOL_LOCATION_MANAGER = 3;
    public static final int SUB_PROTOCOL_MESSAGE_MANAGER = 4;
    public static final int SUB_PROTOCOL_CONFIG_UPDATER = 5;
    public static final int SUB_PROTOCOL_MAX = 6;

    public static final int REDUNDANCY_TYPE_WARM_STANDBY = 0;
    public static final int REDUNDANCY_TYPE_FULL = 1;

    /**
     * Message codes have gaps (0x05 to 0x09 are unnamed), and versioned codes sit beside older
     * ones for the same message, such as PROTOCOL_MSG_CANCEL at 0x0a and PROTOCOL_MSG_CANCEL_V13
     * at 0x3d.
     */
    public static final int PROTOCOL_MSG_REGISTER = 0x01;
    public static final int PROTOCOL_MSG_REGISTER_ACK = 0x02;
    public static final int PROTOCOL_MSG_TRYING = 0x04;
    public static final int PROTOCOL_MSG_CANCEL = 0x0a;
    public static final int PROTOCOL_MSG_CANCEL_ACK = 0x0b;
    public static final int PROTOCOL_MSG_UPDATE_PRESENCE = 0x10;
    public static final int PROTOCOL_MSG_LIST_ROW_ACK = 0x14;
    public static final int PROTOCOL_MSG_LIST_COMPLETE = 0x15;
    public static final int PROTOCOL_MSG_LIST_COMPLETE_ACK = 0x16;
    public static final int PROTOCOL_MSG_CONFIG_UPDATE = 0x2a;
    public static final int PROTOCOL_MSG_CONFIG_UPDATE_ACK = 0x2b;
    public static final int PROTOCOL_MSG_PING = 0x2c;
    public static final int PROTOCOL_MSG_PING_ACK = 0x2d;
    public static final int PROTOCOL_MSG_IDLE_UPDATE = 0x31;
    public static final int PROTOCOL_MSG_IDLE_UPDATE_ACK = 0x32;
    public static final int PROTOCOL_MSG_INVITE_EX = 0x33;
    public static final int PROTOCOL_MSG_LIST_ROW_BUNDLE_EX = 0x34;
    public static final int PROTOCOL_MSG_AUTHENTICATE = 0x35;
    public static final int PROTOCOL_MSG_KEY_AGREEMENT = 0x36;
    public static final int PROTOCOL_MSG_GROUP_PRESENCE_REQ_V9 = 0x38;
    public static final int PROTOCOL_MSG_GROUP_PRESENCE_ACK_V9 = 0x39;

    public static final int PROTOCOL_MSG_REGISTER_V12 = 0x3a;
    public static final int PROTOCOL_MSG_GROUP_PRESENCE_REQ_V13 = 0x3b;
    public static final int PROTOCOL_MSG_GROUP_PRESENCE_ACK_V13 = 0x3c;
    public static final int PROTOCOL_MSG_CANCEL_V13 = 0x3d;
    public static final int PROTOCOL_MSG_CANCEL_ACK_V13 = 0x3e;
    public static final int PROTOCOL_MSG_GROUP_PRESENCE_NACK = 0x3f;

    /**
     * 0x40 (64) is one above the highest code here, 0x3f, so an array of this length covers every
     * named message code.
     */
    public static final int PROTOCOL_MSG_MAX = 0x40;

    /**
     * IE codes have gaps (2, 5, 18 and others are unnamed), and some appear in versioned forms,
     * such as ACTIVE_CALL_STATE at 47, _V11 at 49 and _V14 at 83.
     */
    public static final int PROTOCOL_IE_SOFTWARE_INFO = 1;
    public static final int PROTOCOL_IE_SESSION_RESET = 3;
    public static final int PROTOCOL_IE_DATA_PROTOCOL_PROFILES = 4;
    public static final int PROTOCOL_IE_ADHOC_CALL = 6;
    public static final int PROTOCOL_IE_FEATURE_VERSIONS = 7;
    public static final int PROTOCOL_IE_NEXT_IE_BIG = 8;
    public static final int PROTOCOL_IE_TIME_TO_LIVE = 9;
    public static final int PROTOCOL_IE_LIST_ROW_BUNDLE = 10;
    public static final int PROTOCOL_IE_CONFIG_UPDATE = 11;
    public static final int PROTOCOL_IE_HMAC_SIGNATURE = 12;
    public static final int PROTOCOL_IE_DSA_SIGNATURE = 13;
    public static final int PROTOCOL_IE_CHALLENGE = 14;
    public static final int PROTOCOL_IE_CHALLENGE_RESPONSE = 15;
    public static final int PROTOCOL_IE_NONCE = 16;
    public static final int PROTOCOL_IE_EPHEMERAL_PUBLIC_KEY = 17;
    public static final int PROTOCOL_IE_SOURCE_ADDRESS = 19;
    public static final int PROTOCOL_IE_GW_INVITE_ADDRESS = 20;
    public static final int PROTOCOL_IE_MESSAGE_NOTIFY = 22;
    public static final int PROTOCOL_IE_SUBSCRIPTION_TIMEOUT = 23;
    public static final int PROTOCOL_IE_PRESENCE_CONTACTS = 27;
    public static final int PROTOCOL_IE_NETWORK_TYPE = 30;
    public static final int PROTOCOL_IE_LOCATION_TRACKING_CONFIG = 31;
    public static final int PROTOCOL_IE_TIMESTAMP = 32;
    public static final int PROTOCOL_IE_CALL_TIMERS = 33;
    public static final int PROTOCOL_IE_DATA_DESCRIPTION = 34;
    public static final int PROTOCOL_IE_PRESENCE_GROUPS_V9 = 35;
    public static final int PROTOCOL_IE_CALL_TYPE = 38;
    public static final int PROTOCOL_IE_SERVICE_STATE = 41;
    public static final int PROTOCOL_IE_FULLY_QUALIFIED_NAME_CALL = 42;
    public static final int PROTOCOL_IE_LOCATION_V9 = 44;
    public static final int PROTOCOL_IE_SENT_MESSAGE_STATE_NOTIFY = 46;
    public static final int PROTOCOL_IE_ACTIVE_CALL_STATE = 47;
    public static final int PROTOCOL_IE_MULTI_CALL_SUPPORT = 48;
    public static final int PROTOCOL_IE_ACTIVE_CALL_STATE_V11 = 49;
    public static final int PROTOCOL_IE_LOCATION_V11 = 50;
    public static final int PROTOCOL_IE_PROTOCOL_VERSIONS = 51;
    public static final int PROTOCOL_IE_LIST_VERSION = 52;
    public static final int PROTOCOL_IE_PRESENCE_CONTACTS_V11 = 53;
    public static final int PROTOCOL_IE_GROUP_CALL_V11 = 54;
    public static final int PROTOCOL_IE_REDUNDANCY_STATUS = 55;
    public static final int PROTOCOL_IE_SERVER_CONNECTION_STATUS = 56;
    public static final int PROTOCOL_IE_UID = 57;
    public static final int PROTOCOL_IE_WAKE_UP = 58;
    public static final int PROTOCOL_IE_APNS_TOKEN = 59;
    public static final int PROTOCOL_IE_VERSION_INFO = 60;
    public static final int PROTOCOL_IE_EMERGENCY_CALL = 61;
    public static final int PROTOCOL_IE_RE_INVITE = 62;
    public static final int PROTOCOL_IE_REQUEST_TO_TALK = 63;
    public static final int PROTOCOL_IE_EMERGENCY_USER = 67;
    public static final int PROTOCOL_IE_NETWORK_FAILURE_REPORT = 68;
    public static final int PROTOCOL_IE_CALL_DROP_REPORT = 69;

    public static final int PROTOCOL_IE_ADHOC_LIST_ROW_V12 = 70;
    public static final int PROTOCOL_IE_USER_ID_CALL = 71;
    public static final int PROTOCOL_IE_CONTACT_BLOCK_V12 = 72;
    public static final int PROTOCOL_IE_GROUP_BLOCK_V12 = 73;
    public static final int PROTOCOL_IE_ORIGINATOR_V12 = 74;
    public static final int PROTOCOL_IE_APNS_TOKEN_V12 = 75;
    public static final int PROTOCOL_IE_SELECTED_TX = 76;
    public static final int PROTOCOL_IE_CALL_ID = 77;

    public static final int PROTOCOL_IE_ADHOC_CALL_V13 = 78;
    public static final int PROTOCOL_IE_INITIALIZE_HMAC = 79;
    public static final int PROTOCOL_IE_ADDRESS_NAME_DP = 80;
    public static final int PROTOCOL_IE_ADHOC_LIST_TOKEN = 81;
    public static final int PROTOCOL_IE_OVERRIDE_CALL = 82;
    public static final int PROTOCOL_IE_ACTIVE_CALL_STATE_V14 = 83;

    /**
     * Data message codes start at 1 and skip 27 and 54; DATA_PROTOCOL_MSG_MAX is 55, above the
     * highest named code 53, so an array of that length covers them all.
     */
    public static final int DATA_PROTOCOL_MSG_NOTIFY = 1;
    public static final int DATA_PROTOCOL_MSG_FLOOR_DENY = 2;
    public static final int DATA_PROTOCOL_MSG_HELLO = 3;
    public static final int DATA_PROTOCOL_MSG_FLOOR_TAKEN = 4;
    public static final int DATA_PROTOCOL_MSG_NOTIFY_ACK = 5;
    public static final int DATA_PROTOCOL_MSG_TRYING_ACK = 6;
    public static final int DATA_PROTOCOL_MSG_ACK = 7;
    public static final int DATA_PROTOCOL_MSG_FLOOR_GRANT_ACK = 8;
    public static final int DATA_PROTOCOL_MSG_FLOOR_TAKEN_NAME = 9;
    public static final int DATA_PROTOCOL_MSG_HELLO_ACK = 10;
    public static final int DATA_PROTOCOL_MSG_HMAC_SIGNATURE = 11;
    public static final int DATA_PROTOCOL_MSG_FLOOR_TAKEN_PING = 12;
    public static final int DATA_PROTOCOL_MSG_FLOOR_REQUEST = 13;
    public static final int DATA_PROTOCOL_MSG_FLOOR_GRANT = 14;
    public static final int DATA_PROTOCOL_MSG_FLOOR_TAKEN_ACK = 15;
    public static final int DATA_PROTOCOL_MSG_FLOOR_RELEASE = 16;
    public static final int DATA_PROTOCOL_MSG_FLOOR_IDLE = 17;
    public static final int DATA_PROTOCOL_MSG_FLOOR_IDLE_ACK = 18;
    public static final int DATA_PROTOCOL_MSG_FLOOR_DENY_ACK = 19;
    public static final int DATA_PROTOCOL_MSG_FLOOR_REVOKE = 20;
    public static final int DATA_PROTOCOL_MSG_FLOOR_REVOKE_ACK = 21;
    public static final int DATA_PROTOCOL_MSG_CANCEL = 22;
    public static final int DATA_PROTOCOL_MSG_CANCEL_ACK = 23;
    public static final int DATA_PROTOCOL_MSG_BYE = 24;
    public static final int DATA_PROTOCOL_MSG_BYE_ACK = 25;
    public static final int DATA_PROTOCOL_MSG_OK = 26;
    public static final int DATA_PROTOCOL_MSG_RINGING = 28;
    public static final int DATA_PROTOCOL_MSG_RINGING_ACK = 29;
    public static final int DATA_PROTOCOL_MSG_LOCATION_V9 = 30;
    public static final int DATA_PROTOCOL_MSG_NOTIFY_V11 = 31;

    /**
     * The _ID floor codes 32 to 36 are distinct from the earlier FLOOR_DENY, FLOOR_TAKEN,
     * FLOOR_REQUEST and FLOOR_GRANT codes 2, 4, 13 and 14.
     */
    public static final int DATA_PROTOCOL_MSG_FLOOR_GRANT_ID = 32;
    public static final int DATA_PROTOCOL_MSG_FLOOR_TAKEN_ID = 33;
    public static final int DATA_PROTOCOL_MSG_FLOOR_DENY_ID = 34;
    public static final int DATA_PROTOCOL_MSG_FLOOR_WAIT_ID = 35;

    public static final int DATA_PROTOCOL_MSG_FLOOR_REQUEST_ID = 36;

    public static final int DATA_PROTOCOL_MSG_EMERGENCY_STATE = 37;
    public static final int DATA_PROTOCOL_MSG_EMERGENCY_STATE_ACK = 38;

    public static final int DATA_PROTOCOL_MSG_VOICE_QUALITY_TX_REPORT = 39;
    public static final int DATA_PROTOCOL_MSG_VOICE_QUALITY_RX_REPORT = 40;
    public static final int DATA_PROTOCOL_MSG_PAYLOAD_TYPE = 41;
    public static final int DATA_PROTOCOL_MSG_LOCATION_V13 = 42;
    public static final int DATA_PROTOCOL_MSG_EMERGENCY_STATE_V13 = 43;
    public static final int DATA_PROTOCOL_MSG_FLOOR_TAKEN_V13 = 44;
    public static final int DATA_PROTOCOL_MSG_EMERGENCY_STATE_NACK = 45;
    public static final int DATA_PROTOCOL_MSG_PLAY_TONE = 46;
    public static final int DATA_PROTOCOL_MSG_TALKER_NAME = 47;
    public static final int DATA_PROTOCOL_MSG_TALKER_NAME_ACK = 48;
    public static final int DATA_PROTOCOL_MSG_JITTER_BUFFER = 49;
    public static final int DATA_PROTOCOL_MSG_NETWORK_TYPE = 50;
    public static final int DATA_PROTOCOL_MSG_EXT_NET_LINK_STATUS = 51;
    public static final int DATA_PROTOCOL_MSG_EXT_NET_LINK_STATUS_ACK = 52;
    public static final int DATA_PROTOCOL_MSG_RADIO_ID = 53;
    public static final int DATA_PROTOCOL_MSG_MAX = 55;

    /**
     * Sizes are in bits and are divided by 8 below: each 384-bit size gives 48 bytes and each
     * 256-bit size gives 32.
     */
    public static final int ECDSA_KEY_SIZE_BITS = 384;
    public static final int ECDH_KEY_SIZE_BITS = 384;
    public static final int IDLE_KEY_SIZE_BITS = 256;
    public static final int CALL_KEY_SIZE_BITS = 256;
    public static final int VP_KEY_SIZE_BITS = 256;
    public static final int MAC_KEY_SIZE_BITS = 384;
    public static final int HTTP_KEY_SIZE_BITS = 384;
    public static final int SOD_KEY_SIZE_BITS = 384;
    public static final int HASH_SIZE_BITS = 384;

    // ECDSA uncompressed encoded public key X and Y are the size of the ECDSA key size in BYTES
    public static final int ECDSA_PRIVATE_KEY_SIZE_BYTES = ECDSA_KEY_SIZE_BITS / 8;
    /**
     * 384 / 8 * 2 + 1 = 97 bytes; the ECDH public key uses the same formula and also comes to 97.
     */
    public static final int ECDSA_PUBLIC_KEY_SIZE_BYTES = (ECDSA_KEY_SIZE_BITS / 8) * 2 + 1;
    /**
     * Both the signature and challenge sizes are one key length, 48 bytes.
     */
    public static final int ECDSA_SIGNATURE_SIZE_BYTES = ECDSA_KEY_SIZE_BITS / 8;
    public static final int ECDSA_CHALLENGE_SIZE_BYTES = ECDSA_KEY_SIZE_BITS / 8;

    public static final int ECDH_PRIVATE_KEY_SIZE_BYTES = ECDH_KEY_SIZE_BITS / 8;
    public static final int ECDH_PUBLIC_KEY_SIZE_BYTES = (ECDH_KEY_SIZE_BITS / 8) * 2 + 1;

    public static final int IDLE_KEY_SIZE_BYTES = IDLE_KEY_SIZE_BITS / 8;
    public static final int CALL_KEY_SIZE_BYTES = CALL_KEY_SIZE_BITS / 8;
    public static final int MAC_KEY_SIZE_BYTES = MAC_KEY_SIZE_BITS / 8;
    public static final int HTTP_KEY_SIZE_BYTES = HTTP_KEY_SIZE_BITS / 8;
    public static final int SOD_KEY_SIZE_BYTES = SOD_KEY_SIZE_BITS / 8;
    public static final int VP_KEY_SIZE_BYTES = VP_KEY_SIZE_BITS / 8;
    public static final int HASH_SIZE_BYTES = HASH_SIZE_BITS / 8;

    public static final int IDLE_NONCE_SIZE_BYTES = 12;
    /**
     * Derived from IDLE_KEY_SIZE_BITS, not CALL_KEY_SIZE_BITS: 256 / 32 + 1 = 9 bytes, so changing
     * the idle key size changes this nonce size, while IDLE_NONCE_SIZE_BYTES stays a fixed 12.
     */
    public static final int CALL_NONCE_SIZE_BYTES = IDLE_KEY_SIZE_BITS / (8 * 4) + 1;
    /**
     * 384 / 24 = 16 bytes; integer division would drop any remainder for a key size not divisible
     * by 24.
     */
    public static final int ECDSA_SIGNATURE_NONCE_SIZE_BYTES = ECDSA_KEY_SIZE_BITS / (8 * 3);

    /**
     * These are fixed literals rather than derived sizes: 24 bytes for the HMAC signature, 48 for
     * the HTTP signature and 16 for a cipher block.
     */
    public static final int HMAC_SIGNATURE_SIZE_BYTES = 24;
    public static final int HTTP_SIGNATURE_SIZE_BYTES = 48;
    public static final int CIPHER_BLOCK_SIZE_BYTES = 16;

    public static final int HTTP_NONCE_SIZE_BYTES = 4;  // 32 bits

    public static final int IP_ADDRESS_TYPE_V4 = 0;
    public static final int IP_ADDRESS_TYPE_V6 = 1;

    /**
     * The secure media types are the plain ones plus 2: audio 0 becomes 2 and video 1 becomes 3.
     */
    public static final int MEDIA_TYPE_AUDIO = 0;
    public static final int MEDIA_TYPE_VIDEO = 1;
    public static final int MEDIA_TYPE_SECURE_AUDIO = 2;
    public static final int MEDIA_TYPE_SECURE_VIDEO = 3;

    /**
     * Two fixed lengths for the data description IE, 21 in the NOVP form and 62 in the VP form, so
     * the expected length follows from which form applies.
     */
    public static final int DATA_DESC_IE_NOVP_LENGTH = 21;
    public static final int DATA_DESC_IE_VP_LENGTH = 62;

    /**
     * Values run 0 to 4, with 0 meaning no transmit target is selected.
     */
    public static final int SELECTED_TX_CALL_TYPE_NONE = 0;
    public static final int SELECTED_TX_CALL_TYPE_GROUP = 1;
    public static final int SELECTED_TX_CALL_TYPE_USER = 2;
    public static final int SELECTED_TX_CALL_TYPE_INVITE = 3;
    public static final int SELECTED_TX_CALL_TYPE_CALL = 4;

    /**
     * The flags are bits 7, 6 and 5 (0x80, 0x40, 0x20), so they combine with OR and test
     * independently with AND; FLAG_VOICE_ENCRYPTED and FLAG_SOD_ENCRYPTED share values with
     * DATA_PROTOCOL_FRAMING_1 and _2, so the two sets cannot be told apart within one field.
     */
    public static final int FLAG_VOICE_ENCRYPTED = (1 << 7);
    public static final int FLAG_SOD_ENCRYPTED = (1 << 6);
    public static final int FLAG_HMAC_INCLUDED = (1 << 5);
}
