/*
 * Collects the constants shared by the protocol code: version numbers, limits on lists and names,
 * message and information-element codes for the control and data protocols, key and buffer sizes,
 * and the pieces of the provisioning URLs. Every member is a public static final field with no
 * state and no methods, and each is a compile-time constant. Java copies such values into the
 * classes that use them, so after changing a value those classes must be recompiled. A few values
 * are built from others (name byte limits, the current version, the signature size), so changing a
 * base value also changes the values built on it.
 */
package com.milalia.eptt.core.common;

/**
 * Protocol related constants.
 *
 */
public final class Protocol {

    /**
     * 0xC and 0xD are decimal 12 and 13, which match the numbers in the names.
     */
    public static final int EPTT_PROTOCOL_VERSION_12 = 0xC;
    /**
     * EPTT_PROTOCOL_VERSION just below is set to this constant. To change the current version,
     * point that alias at another constant rather than editing either number.
     */
    public static final int EPTT_PROTOCOL_VERSION_13 = 0xD;
    // Current Version
    public static final int EPTT_PROTOCOL_VERSION = EPTT_PROTOCOL_VERSION_13;
    /**
     * 0x0080 is 128, a single bit (bit 7), and it has no bits in common with VOCODER_FORMAT_MASK
     * on the next line.
     */
    public static final int DATA_PROTOCOL_VERSION = 0x0080;
    /**
     * 0x001F keeps the low five bits, so a masked value falls in 0–31. Every VOCODER_FORMAT_* code
     * below (3, 4, 6, 11) fits inside this mask.
     */
    public static final int VOCODER_FORMAT_MASK = 0x001F;
    /**
     * The same version number appears under different sub-protocols (3 for voice privacy and for
     * the list manager), so a version value alone does not tell which sub-protocol it belongs to.
     */
    public static final int SUB_PROTOCOL_VERSION_LIST_SYNCER_V5 = 5;
    public static final int SUB_PROTOCOL_VERSION_LIST_SYNCER_V6 = 6;
    public static final int SUB_PROTOCOL_VERSION_VOICE_PRIVACY_V3 = 3;
    public static final int SUB_PROTOCOL_VERSION_LIST_MANAGER_V2 = 2;
    public static final int SUB_PROTOCOL_VERSION_LIST_MANAGER_V3 = 3;
    public static final int SUB_PROTOCOL_VERSION_LIST_MANAGER_V4 = 4;
    public static final int SUB_PROTOCOL_VERSION_LOCATION_MANAGER_V2 = 2;
    public static final int SUB_PROTOCOL_VERSION_MESSAGE_MANAGER_V2 = 2;
    public static final int SUB_PROTOCOL_VERSION_CONFIG_UPDATER_V1 = 1;

    /**
     * The vocoder codes are not contiguous (3, 4, 6, 11), so a range check on them must test each
     * value rather than an interval.
     */
    public static final int VOCODER_FORMAT_OPUS_WB_10 = 3;
    public static final int VOCODER_FORMAT_OPUS_WB_5 = 4;
    public static final int VOCODER_FORMAT_OPUS_WB_2 = 6;
    public static final int VOCODER_FORMAT_OPUS_NB = 11;

    /**
     * 0xFFFF is 65535, the largest unsigned 16-bit value.
     */
    public static final int UID_SESSION_RESET_VALUE = 0xFFFF;
    /**
     * The two invalid call-id markers differ: the old one is 0xFFFF (65535) and the new one is -1.
     * A comparison must use the marker that matches the form of the id being checked.
     */
    public static final int OLD_CALLID_INVALID = 0xFFFF;
    public static final int NEW_CALLID_INVALID = -1;

    /**
     * Multiplier that turns a character limit into a byte limit; the two *_BYTES_LEN_MAX values
     * below use it.
     */
    public static final int CODE_POINTS_PER_CHAR = 3;

    /**
     * Unlike USERNAME_LEN_MAX, the 16-character V11 username limit has no matching byte-length
     * constant.
     */
    public static final int USERNAME_LEN_MAX_V11 = 16;
    public static final int USERNAME_LEN_MAX = 24;
    /**
     * 24 characters × 3 gives 72 bytes.
     */
    public static final int USERNAME_BYTES_LEN_MAX = USERNAME_LEN_MAX * CODE_POINTS_PER_CHAR;
    public static final int ENTERPRISE_GROUPNAME_LEN_MAX = 33;
    /**
     * 33 characters × 3 gives 99 bytes.
     */
    public static final int ENTERPRISE_GROUPNAME_BYTES_LEN_MAX = ENTERPRISE_GROUPNAME_LEN_MAX * CODE_POINTS_PER_CHAR;
    /**
     * 1023 is 2^10 − 1, the largest 10-bit value, and lies well above ADHOC_CALL_MAX (128).
     */
    public static final int ADHOC_CALL_SELF_INDEX = 1023;

    /**
     * Both activation URLs are written out in full rather than built from the prefix, domain and
     * suffix constants below. The test URL is TEST_PROVISION_URL_PREFIX, then SLA_BRANDED_DOMAIN,
     * then PROVISION_URL_SUFFIX, so editing any of those pieces leaves it unchanged; it must be
     * edited on its own.
     */
    public static final String PROVISION_ACTIVATE_URL = "https://provision.branded.example/provision/handset.php";
    public static final String PROVISIONTEST_ACTIVATE_URL = "https://provision-b.branded.example/provision/handset.php";
    /**
     * Each prefix ends with a dot, so any domain appended to it must not start with one.
     */
    public static final String LOCAL_PROVISION_URL_PREFIX = "https://localprovision.";
    public static final String TEST_PROVISION_URL_PREFIX = "https://provision-b.";
    /**
     * The suffix starts with a slash, so any domain placed before it must not end with one.
     */
    public static final String PROVISION_URL_SUFFIX = "/provision/handset.php";
    public static final String SLA_BRANDED_DOMAIN = "branded.example";

    /**
     * Some limits are one below a power of two (GROUPS_MAX 511 is 2^9 − 1; GROUP_MEMBERS_MAX and
     * CALL_MAX 255 are 2^8 − 1), while 895 and 128 are not. Each limit is set on its own and none
     * is derived from another.
     */
    public static final int CONTACTS_MAX = 895;
    public static final int GROUPS_MAX = 511;
    public static final int GROUP_MEMBERS_MAX = 255;
    public static final int PERSONAL_GROUP_MEMBERS_MAX = 128;
    public static final int ADHOC_CALL_MAX = 128;
    public static final int CALL_MAX = 255;
    /**
     * MAX_ACTIVE_CALLS is 8, but PlatformInfo.maxCalls defaults to 4, so the per-device value can
     * be smaller than this limit.
     */
    public static final int MAX_ACTIVE_CALLS = 8;
    public static final int MAX_TONE_COMMANDS = 5;

    /**
     * List type codes run 0–3 with no gaps, and LIST_TYPE_GROUP_LIST_BASE is the highest value
     * defined.
     */
    public static final int LIST_TYPE_CONTACT = 0;
    public static final int LIST_TYPE_GROUP = 1;
    public static final int LIST_TYPE_ADHOC_GROUP = 2;
    public static final int LIST_TYPE_GROUP_LIST_BASE = 3;

    /**
     * The registration status codes skip 8 and 9, so there are nine values and STANDBY is 10. Any
     * other status has no constant here.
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
     * Service types are numbered 0–3. The state constants for each service below all use the same
     * encoding: 0 for off and 1 for on.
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
     * Sub-protocol ids run 0–5 with no gaps, and SUB_PROTOCOL_MAX (6) equals their count, so it
     * can serve as an exclusive upper bound or array length for these ids.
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
     * Control message codes are not contiguous (3, 5–9 and 12–15 are among the missing values).
     * PROTOCOL_MSG_MAX (63) is one above the highest code, 62, so it bounds the range, but not
     * every value below it is a defined message.
     */
    public static final int PROTOCOL_MSG_REGISTER = 1;
    public static final int PROTOCOL_MSG_REGISTER_ACK = 2;
    public static final int PROTOCOL_MSG_TRYING = 4;
    public static final int PROTOCOL_MSG_CANCEL = 10;
    public static final int PROTOCOL_MSG_CANCEL_ACK = 11;
    public static final int PROTOCOL_MSG_UPDATE_PRESENCE = 16;
    public static final int PROTOCOL_MSG_LIST_ROW_ACK = 20;
    public static final int PROTOCOL_MSG_LIST_COMPLETE = 21;
    public static final int PROTOCOL_MSG_LIST_COMPLETE_ACK = 22;
    public static final int PROTOCOL_MSG_CONFIG_UPDATE = 42;
    public static final int PROTOCOL_MSG_CONFIG_UPDATE_ACK = 43;
    public static final int PROTOCOL_MSG_PING = 44;
    public static final int PROTOCOL_MSG_PING_ACK = 45;
    public static final int PROTOCOL_MSG_IDLE_UPDATE = 49;
    public static final int PROTOCOL_MSG_IDLE_UPDATE_ACK = 50;
    /**
     * Codes with the _EX, _V9, _V12 and _V13 suffixes are separate numbers from the plain ones
     * (for example CANCEL is 10 and CANCEL_V13 is 61), so both forms exist side by side and must
     * be handled as distinct codes.
     */
    public static final int PROTOCOL_MSG_INVITE_EX = 51;
    public static final int PROTOCOL_MSG_LIST_ROW_BUNDLE_EX = 52;
    public static final int PROTOCOL_MSG_AUTHENTICATE = 53;
    public static final int PROTOCOL_MSG_KEY_AGREEMENT = 54;
    public static final int PROTOCOL_MSG_GROUP_PRESENCE_REQ_V9 = 56;
    public static final int PROTOCOL_MSG_GROUP_PRESENCE_ACK_V9 = 57;
    public static final int PROTOCOL_MSG_REGISTER_V12 = 58;
    public static final int PROTOCOL_MSG_GROUP_PRESENCE_REQ_V13 = 59;
    public static final int PROTOCOL_MSG_GROUP_PRESENCE_ACK_V13 = 60;
    public static final int PROTOCOL_MSG_CANCEL_V13 = 61;
    public static final int PROTOCOL_MSG_CANCEL_ACK_V13 = 62;
    public static final int PROTOCOL_MSG_MAX = 63;

    // Protocol Information Elements
    public static final int PROTOCOL_IE_SOFTWARE_INFO = 1;
    /**
     * Information-element codes reuse numbers that are also control message codes (16 is both
     * UPDATE_PRESENCE and NONCE), so a bare number does not say which table applies. Gaps such as
     * 2, 5, 18 and 24–26 have no element.
     */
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
    public static final int PROTOCOL_IE_FEATURE_SUPPORTED = 21;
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
    /**
     * An element with a versioned form has a separate code for each form: ACTIVE_CALL_STATE is 47
     * and its _V11 form is 49; LOCATION_V9 is 44 and LOCATION_V11 is 50.
     */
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

    /**
     * Codes 70 through 82 are contiguous, unlike the earlier elements.
     */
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

    /**
     * Data-protocol message codes also start at 1 and overlap the control message and element
     * codes, so a bare number does not say which set it belongs to.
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
    /**
     * 27 is skipped between OK and RINGING, and 32–36 are skipped after NOTIFY_V11.
     */
    public static final int DATA_PROTOCOL_MSG_RINGING = 28;
    public static final int DATA_PROTOCOL_MSG_RINGING_ACK = 29;
    public static final int DATA_PROTOCOL_MSG_LOCATION_V9 = 30;
    public static final int DATA_PROTOCOL_MSG_NOTIFY_V11 = 31;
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
    /**
     * 50 is one above the highest data message code, 49, and shares the same gaps described above.
     */
    public static final int DATA_PROTOCOL_MSG_MAX = 50;

    /**
     * Key sizes.
     */
    public static final int ECDSA_KEY_SIZE_BITS = 384;
    /**
     * Bit sizes are either 384 or 256. The byte constants below write out bits ÷ 8 by hand (384 →
     * 48, 256 → 32) rather than computing it, so changing a bit size here needs the matching byte
     * constant changed as well.
     */
    public static final int ECDH_KEY_SIZE_BITS = 384;
    public static final int IDLE_KEY_SIZE_BITS = 256;
    public static final int CALL_KEY_SIZE_BITS = 256;
    public static final int VP_KEY_SIZE_BITS = 256;
    public static final int MAC_KEY_SIZE_BITS = 384;
    public static final int HTTP_KEY_SIZE_BITS = 384;
    public static final int SOD_KEY_SIZE_BITS = 384; // secure on demand key
    public static final int HASH_SIZE_BITS = 384;

    /**
     * Required memory allocation sizes.
     */
    public static final int ECDSA_PRIVATE_KEY_SIZE_BYTES = 48;
    /**
     * Public keys take 97 bytes and private keys take 48, for both ECDSA and ECDH.
     */
    public static final int ECDSA_PUBLIC_KEY_SIZE_BYTES = 97;
    /**
     * Defined from the private key size, so it follows any change to ECDSA_PRIVATE_KEY_SIZE_BYTES
     * (currently 48).
     */
    public static final int ECDSA_SIGNATURE_SIZE_BYTES = ECDSA_PRIVATE_KEY_SIZE_BYTES;
    public static final int ECDSA_CHALLENGE_SIZE_BYTES = 48;
    public static final int ECDH_PRIVATE_KEY_SIZE_BYTES = 48;
    public static final int ECDH_PUBLIC_KEY_SIZE_BYTES = 97;
    public static final int IDLE_KEY_SIZE_BYTES = 32;
    public static final int CALL_KEY_SIZE_BYTES = 32;
    public static final int MAC_KEY_SIZE_BYTES = 48;
    public static final int HTTP_KEY_SIZE_BYTES = 48;
    public static final int SOD_KEY_SIZE_BYTES = 48; // secure on demand key
    public static final int VP_KEY_SIZE_BYTES = 32;
    public static final int HASH_SIZE_BYTES = 48;
    /**
     * Nonce sizes differ by use (12, 9, 16 and 4 bytes), so a buffer sized for one kind does not
     * fit another.
     */
    public static final int IDLE_NONCE_SIZE_BYTES = 12;
    public static final int CALL_NONCE_SIZE_BYTES = 9;
    public static final int ECDSA_SIGNATURE_NONCE_SIZE_BYTES = 16;
    /**
     * The 24-byte HMAC signature is half the 48-byte MAC key and HTTP signature sizes.
     */
    public static final int HMAC_SIGNATURE_SIZE_BYTES = 24;
    public static final int HTTP_SIGNATURE_SIZE_BYTES = 48;
    public static final int CIPHER_BLOCK_SIZE_BYTES = 16;
    public static final int HTTP_NONCE_SIZE_BYTES = 4;

    // Feature Types
    public static final int FEATURE_MESSAGING = 0;
    public static final int FEATURE_LOCATION = 1;
    public static final int FEATURE_EXTERNAL_PTT = 2;

    // IP Types
    public static final int IP_ADDRESS_TYPE_V4 = 0;
    public static final int IP_ADDRESS_TYPE_V6 = 1;

    /**
     * Each secure media type is its plain type plus 2 (audio 0 → 2, video 1 → 3).
     */
    public static final int MEDIA_TYPE_AUDIO = 0;
    public static final int MEDIA_TYPE_VIDEO = 1;
    public static final int MEDIA_TYPE_SECURE_AUDIO = 2;
    public static final int MEDIA_TYPE_SECURE_VIDEO = 3;

    /**
     * The VP length is 41 bytes longer than the non-VP length (62 − 21).
     */
    public static final int DATA_DESC_IE_NOVP_LENGTH = 21;
    public static final int DATA_DESC_IE_VP_LENGTH = 62;
    // TXCallType
    public static final int SELECTED_TX_CALL_TYPE_NONE = 0x0;
    /**
     * Selected transmit call types run 0x0–0x4 with no gaps, and NONE is 0.
     */
    public static final int SELECTED_TX_CALL_TYPE_GROUP = 0x1;
    public static final int SELECTED_TX_CALL_TYPE_USER = 0x2;
    public static final int SELECTED_TX_CALL_TYPE_INVITE = 0x3;
    public static final int SELECTED_TX_CALL_TYPE_CALL = 0x4;
}
