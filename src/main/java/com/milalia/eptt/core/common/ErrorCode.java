package com.milalia.eptt.core.common;

/**
 * Error codes are plain int constants with gaps in the numbering (6, 7, 10, 24, 25, 27, 30 and 32
 * are unused). getName and parseString repeat every value as a literal. Adding, renumbering or
 * removing a constant therefore means editing both switches by hand, or the name lookups fall out
 * of step.
 */
public final class ErrorCode {

    public static final int AUTH_FAILURE = 0;
    public static final int SERVER_BUSY = 1;
    public static final int SOFTWARE_INVALID = 2;
    public static final int NETWORK_TIMEOUT = 3;
    public static final int NETWORK_FAILURE = 4;
    public static final int FILESYSTEM_FULL = 5;
    public static final int CONFIG_UPDATE_FAILURE_BUSY = 8;
    public static final int CONFIG_UPDATE_FAILURE_TIMEOUT = 9;
    public static final int STARTUP_FAILURE = 11;
    public static final int UPDATE_SERVICE_STATE_FAILURE = 12;
    public static final int UPDATE_PRESENCE_FAILURE = 13;
    public static final int GET_GROUP_MEMBER_PRESENCE_FAILURE = 14;
    public static final int ORIGINATE_ADHOC_CALL_FAILURE = 15;
    public static final int ORIGINATE_GROUP_CALL_FAILURE = 16;
    public static final int LIST_MANAGEMENT_FAILURE = 17;
    public static final int FATAL_ERROR = 18;
    public static final int NETWORK_OFFLINE = 19;
    public static final int UNTRUSTED = 20;
    public static final int KEY_AGREE_FAILED = 21;
    public static final int VP_REQUIRED = 22;
    public static final int SECURITY_ERROR = 23;
    public static final int SERVER_AUTH_FAILURE = 26;
    public static final int ANSWER_CALL_FAILURE = 28;
    public static final int SET_ENTRY_DND_FAILURE = 29;
    public static final int SERVER_UNTRUSTED = 31;
    public static final int OPERATION_NOT_ALLOWED = 33;
    public static final int LOCATION_MANAGEMENT_FAILURE = 34;
    public static final int MAX_CALL_LIMIT = 35;
    public static final int CALL_INVALID = 36;
    public static final int LIST_SYNC_FAILURE = 37;
    public static final int CONFIG_UPDATE_FAILURE_INTERNAL = 38;
    public static final int CONFIG_UPDATE_FAILURE_DEVICE_NOT_FOUND = 39;
    public static final int CONFIG_UPDATE_FAILURE_DEVICE_NOT_TRUSTED = 40;
    public static final int CONFIG_UPDATE_FAILURE_PUBLIC_KEY_REQUIRED = 41;
    public static final int CONFIG_UPDATE_FAILURE_PUBLIC_KEY_MISMATCH = 42;
    public static final int CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_REQUIRED = 43;
    public static final int CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_INVALID = 44;
    public static final int CONFIG_UPDATE_FAILURE_USER_NOT_FOUND = 45;
    public static final int CONFIG_UPDATE_FAILURE_UNIQUE_NAME_MISSING = 46;
    public static final int PROCESSING_DELAY_EXCEEDED = 47;
    public static final int SERVER_TOO_OLD = 48;
    public static final int FEATURE_NOT_SUPPORTED = 49;
    public static final int CONFIG_UPDATE_FAILURE_SECURITY_ERROR = 50;
    public static final int CONFIG_UPDATE_FAILURE_SSL_HANDSHAKE_ERROR = 51;
    public static final int CONFIG_UPDATE_FAILURE_GENERAL_TRANSIENT = 52;
    public static final int SERVER_CERTIFICATE_NAME_MISMATCH = 53;
    public static final int SERVER_CERTIFICATE_EXPIRED = 54;
    public static final int SERVER_CERTIFICATE_BAD = 55;
    public static final int VP_INTERNAL_ERROR = 56;
    public static final int CONFIG_UPDATE_FAILURE_CODE_EXPIRED = 57;
    public static final int EMAIL_SUPPORT_FAILURE = 58;
    public static final int CONFIG_UPDATE_FAILURE_GENERAL_PERMANENT = 59;
    public static final int INVALID_PARAMETER = 60;
    /**
     * This is one past the highest code (60) and is not an error code itself. getName returns
     * "UNKNOWN" for it and parseString has no case for it.
     */
    public static final int ERROR_CODE_MAX = 61;

    /**
     * Returns the constant's name for a defined code. Every other int, including the unused gaps,
     * negatives and ERROR_CODE_MAX, gives "UNKNOWN". For each defined code c,
     * parseString(getName(c)) returns c.
     */
    public static String getName(int errorCode) {
        switch (errorCode) {
            case 0:
                return "AUTH_FAILURE";
            case 1:
                return "SERVER_BUSY";
            case 2:
                return "SOFTWARE_INVALID";
            case 3:
                return "NETWORK_TIMEOUT";
            case 4:
                return "NETWORK_FAILURE";
            case 5:
                return "FILESYSTEM_FULL";
            case 8:
                return "CONFIG_UPDATE_FAILURE_BUSY";
            case 9:
                return "CONFIG_UPDATE_FAILURE_TIMEOUT";
            case 11:
                return "STARTUP_FAILURE";
            case 12:
                return "UPDATE_SERVICE_STATE_FAILURE";
            case 13:
                return "UPDATE_PRESENCE_FAILURE";
            case 14:
                return "GET_GROUP_MEMBER_PRESENCE_FAILURE";
            case 15:
                return "ORIGINATE_ADHOC_CALL_FAILURE";
            case 16:
                return "ORIGINATE_GROUP_CALL_FAILURE";
            case 17:
                return "LIST_MANAGEMENT_FAILURE";
            case 18:
                return "FATAL_ERROR";
            case 19:
                return "NETWORK_OFFLINE";
            case 20:
                return "UNTRUSTED";
            case 21:
                return "KEY_AGREE_FAILED";
            case 22:
                return "VP_REQUIRED";
            case 23:
                return "SECURITY_ERROR";
            case 26:
                return "SERVER_AUTH_FAILURE";
            case 28:
                return "ANSWER_CALL_FAILURE";
            case 29:
                return "SET_ENTRY_DND_FAILURE";
            case 31:
                return "SERVER_UNTRUSTED";
            case 33:
                return "OPERATION_NOT_ALLOWED";
            case 34:
                return "LOCATION_MANAGEMENT_FAILURE";
            case 35:
                return "MAX_CALL_LIMIT";
            case 36:
                return "CALL_INVALID";
            case 37:
                return "LIST_SYNC_FAILURE";
            case 38:
                return "CONFIG_UPDATE_FAILURE_INTERNAL";
            case 39:
                return "CONFIG_UPDATE_FAILURE_DEVICE_NOT_FOUND";
            case 40:
                return "CONFIG_UPDATE_FAILURE_DEVICE_NOT_TRUSTED";
            case 41:
                return "CONFIG_UPDATE_FAILURE_PUBLIC_KEY_REQUIRED";
            case 42:
                return "CONFIG_UPDATE_FAILURE_PUBLIC_KEY_MISMATCH";
            case 43:
                return "CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_REQUIRED";
            case 44:
                return "CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_INVALID";
            case 45:
                return "CONFIG_UPDATE_FAILURE_USER_NOT_FOUND";
            case 46:
                return "CONFIG_UPDATE_FAILURE_UNIQUE_NAME_MISSING";
            case 47:
                return "PROCESSING_DELAY_EXCEEDED";
            case 48:
                return "SERVER_TOO_OLD";
            case 49:
                return "FEATURE_NOT_SUPPORTED";
            case 50:
                return "CONFIG_UPDATE_FAILURE_SECURITY_ERROR";
            case 51:
                return "CONFIG_UPDATE_FAILURE_SSL_HANDSHAKE_ERROR";
            case 52:
                return "CONFIG_UPDATE_FAILURE_GENERAL_TRANSIENT";
            case 53:
                return "SERVER_CERTIFICATE_NAME_MISMATCH";
            case 54:
                return "SERVER_CERTIFICATE_EXPIRED";
            case 55:
                return "SERVER_CERTIFICATE_BAD";
            case 56:
                return "VP_INTERNAL_ERROR";
            case 57:
                return "CONFIG_UPDATE_FAILURE_CODE_EXPIRED";
            case 58:
                return "EMAIL_SUPPORT_FAILURE";
            case 59:
                return "CONFIG_UPDATE_FAILURE_GENERAL_PERMANENT";
            case 60:
                return "INVALID_PARAMETER";
            // For example, getName(6) and getName(-1) both land here.
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Reverses getName with an exact, case-sensitive match on the constant name. A null argument
     * throws NullPointerException, because a String switch dereferences its selector.
     */
    public static int parseString(String codeName) {
        switch (codeName) {
            case "AUTH_FAILURE":
                return 0;
            case "SERVER_BUSY":
                return 1;
            case "SOFTWARE_INVALID":
                return 2;
            case "NETWORK_TIMEOUT":
                return 3;
            case "NETWORK_FAILURE":
                return 4;
            case "FILESYSTEM_FULL":
                return 5;
            case "CONFIG_UPDATE_FAILURE_BUSY":
                return 8;
            case "CONFIG_UPDATE_FAILURE_TIMEOUT":
                return 9;
            case "STARTUP_FAILURE":
                return 11;
            case "UPDATE_SERVICE_STATE_FAILURE":
                return 12;
            case "UPDATE_PRESENCE_FAILURE":
                return 13;
            case "GET_GROUP_MEMBER_PRESENCE_FAILURE":
                return 14;
            case "ORIGINATE_ADHOC_CALL_FAILURE":
                return 15;
            case "ORIGINATE_GROUP_CALL_FAILURE":
                return 16;
            case "LIST_MANAGEMENT_FAILURE":
                return 17;
            case "FATAL_ERROR":
                return 18;
            case "NETWORK_OFFLINE":
                return 19;
            case "UNTRUSTED":
                return 20;
            case "KEY_AGREE_FAILED":
                return 21;
            case "VP_REQUIRED":
                return 22;
            case "SECURITY_ERROR":
                return 23;
            case "SERVER_AUTH_FAILURE":
                return 26;
            case "ANSWER_CALL_FAILURE":
                return 28;
            case "SET_ENTRY_DND_FAILURE":
                return 29;
            case "SERVER_UNTRUSTED":
                return 31;
            case "OPERATION_NOT_ALLOWED":
                return 33;
            case "LOCATION_MANAGEMENT_FAILURE":
                return 34;
            case "MAX_CALL_LIMIT":
                return 35;
            case "CALL_INVALID":
                return 36;
            case "LIST_SYNC_FAILURE":
                return 37;
            case "CONFIG_UPDATE_FAILURE_INTERNAL":
                return 38;
            case "CONFIG_UPDATE_FAILURE_DEVICE_NOT_FOUND":
                return 39;
            case "CONFIG_UPDATE_FAILURE_DEVICE_NOT_TRUSTED":
                return 40;
            case "CONFIG_UPDATE_FAILURE_PUBLIC_KEY_REQUIRED":
                return 41;
            case "CONFIG_UPDATE_FAILURE_PUBLIC_KEY_MISMATCH":
                return 42;
            case "CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_REQUIRED":
                return 43;
            case "CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_INVALID":
                return 44;
            case "CONFIG_UPDATE_FAILURE_USER_NOT_FOUND":
                return 45;
            case "CONFIG_UPDATE_FAILURE_UNIQUE_NAME_MISSING":
                return 46;
            case "PROCESSING_DELAY_EXCEEDED":
                return 47;
            case "SERVER_TOO_OLD":
                return 48;
            case "FEATURE_NOT_SUPPORTED":
                return 49;
            case "CONFIG_UPDATE_FAILURE_SECURITY_ERROR":
                return 50;
            case "CONFIG_UPDATE_FAILURE_SSL_HANDSHAKE_ERROR":
                return 51;
            case "CONFIG_UPDATE_FAILURE_GENERAL_TRANSIENT":
                return 52;
            case "SERVER_CERTIFICATE_NAME_MISMATCH":
                return 53;
            case "SERVER_CERTIFICATE_EXPIRED":
                return 54;
            case "SERVER_CERTIFICATE_BAD":
                return 55;
            case "VP_INTERNAL_ERROR":
                return 56;
            case "CONFIG_UPDATE_FAILURE_CODE_EXPIRED":
                return 57;
            case "EMAIL_SUPPORT_FAILURE":
                return 58;
            case "CONFIG_UPDATE_FAILURE_GENERAL_PERMANENT":
                return 59;
            case "INVALID_PARAMETER":
                return 60;
        }

        // Any unmatched name gives -1, including "UNKNOWN" and lower-case spellings. -1 is never
        // used as a code, so callers can test for it.
        return -1;
    }
}
