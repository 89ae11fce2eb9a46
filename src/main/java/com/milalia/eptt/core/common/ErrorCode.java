/*
 * Converts error codes between their int values and their constant names, in both directions.
 * getName switches on the int and returns the name, falling back to "UNKNOWN". parseString
 * switches on the string and returns the int, falling back to -1. Both methods are static and read
 * nothing but the constants, so there is no shared state and no call order to respect. getName's
 * case labels are the constants themselves, while parseString's labels are string literals that
 * must be spelled exactly like the names getName returns.
 */
package com.milalia.eptt.core.common;

/**
 * Error codes are plain int constants with gaps in the numbering (6, 7, 10, 24, 25, 27, 30 and 32
 * are unused). getName and parseString list every constant. Adding or removing a constant
 * therefore means editing both switches by hand, or the name lookups fall out of step.
 */
public final class ErrorCode {

    /**
     * Zero is a real code here. An int field left at its default of 0 therefore reads as
     * AUTH_FAILURE, and getName(0) returns "AUTH_FAILURE" rather than "UNKNOWN", so 0 cannot stand
     * for "no error".
     */
    public static final int AUTH_FAILURE = 0;
    public static final int SERVER_BUSY = 1;
    public static final int SOFTWARE_INVALID = 2;
    public static final int NETWORK_TIMEOUT = 3;
    public static final int NETWORK_FAILURE = 4;
    public static final int FILESYSTEM_FULL = 5;
    /**
     * The CONFIG_UPDATE_FAILURE_* codes are not one block: they are 8, 9, 38 to 46, 50 to 52, 57
     * and 59. A numeric range test cannot pick them out, so each constant has to be compared one
     * by one.
     */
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
    /**
     * UNTRUSTED (20) and SERVER_UNTRUSTED (31) are separate codes with separate names. Likewise
     * AUTH_FAILURE (0) and SERVER_AUTH_FAILURE (26), and SECURITY_ERROR (23) and
     * CONFIG_UPDATE_FAILURE_SECURITY_ERROR (50).
     */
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
    /**
     * MAX_CALL_LIMIT is an ordinary code (35) inside the range, unlike ERROR_CODE_MAX. getName(35)
     * returns "MAX_CALL_LIMIT".
     */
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
    /**
     * The three SERVER_CERTIFICATE_* codes are contiguous, 53 to 55, and are each listed
     * separately in both switches.
     */
    public static final int SERVER_CERTIFICATE_NAME_MISMATCH = 53;
    public static final int SERVER_CERTIFICATE_EXPIRED = 54;
    public static final int SERVER_CERTIFICATE_BAD = 55;
    public static final int VP_INTERNAL_ERROR = 56;
    public static final int CONFIG_UPDATE_FAILURE_CODE_EXPIRED = 57;
    public static final int EMAIL_SUPPORT_FAILURE = 58;
    public static final int CONFIG_UPDATE_FAILURE_GENERAL_PERMANENT = 59;
    /**
     * This is the highest code. A new code above 60 needs ERROR_CODE_MAX raised so it stays one
     * past the highest, plus a case in each switch below.
     */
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
        // Each case label is one of the constants above, so two constants given the same value
        // would fail to compile as duplicate case labels. That catches a renumbering clash at
        // build time. Every case returns, so no case falls through and their order does not affect
        // the result.
        switch (errorCode) {
            case AUTH_FAILURE:
                return "AUTH_FAILURE";
            case SERVER_BUSY:
                return "SERVER_BUSY";
            case SOFTWARE_INVALID:
                return "SOFTWARE_INVALID";
            case NETWORK_TIMEOUT:
                return "NETWORK_TIMEOUT";
            case NETWORK_FAILURE:
                return "NETWORK_FAILURE";
            case FILESYSTEM_FULL:
                return "FILESYSTEM_FULL";
            case CONFIG_UPDATE_FAILURE_BUSY:
                return "CONFIG_UPDATE_FAILURE_BUSY";
            case CONFIG_UPDATE_FAILURE_TIMEOUT:
                return "CONFIG_UPDATE_FAILURE_TIMEOUT";
            case STARTUP_FAILURE:
                return "STARTUP_FAILURE";
            case UPDATE_SERVICE_STATE_FAILURE:
                return "UPDATE_SERVICE_STATE_FAILURE";
            case UPDATE_PRESENCE_FAILURE:
                return "UPDATE_PRESENCE_FAILURE";
            case GET_GROUP_MEMBER_PRESENCE_FAILURE:
                return "GET_GROUP_MEMBER_PRESENCE_FAILURE";
            case ORIGINATE_ADHOC_CALL_FAILURE:
                return "ORIGINATE_ADHOC_CALL_FAILURE";
            case ORIGINATE_GROUP_CALL_FAILURE:
                return "ORIGINATE_GROUP_CALL_FAILURE";
            case LIST_MANAGEMENT_FAILURE:
                return "LIST_MANAGEMENT_FAILURE";
            case FATAL_ERROR:
                return "FATAL_ERROR";
            case NETWORK_OFFLINE:
                return "NETWORK_OFFLINE";
            case UNTRUSTED:
                return "UNTRUSTED";
            case KEY_AGREE_FAILED:
                return "KEY_AGREE_FAILED";
            case VP_REQUIRED:
                return "VP_REQUIRED";
            case SECURITY_ERROR:
                return "SECURITY_ERROR";
            // Code 26 is matched on its own value. It shares a suffix with AUTH_FAILURE but has
            // nothing to do with code 0.
            case SERVER_AUTH_FAILURE:
                return "SERVER_AUTH_FAILURE";
            case ANSWER_CALL_FAILURE:
                return "ANSWER_CALL_FAILURE";
            case SET_ENTRY_DND_FAILURE:
                return "SET_ENTRY_DND_FAILURE";
            case SERVER_UNTRUSTED:
                return "SERVER_UNTRUSTED";
            case OPERATION_NOT_ALLOWED:
                return "OPERATION_NOT_ALLOWED";
            case LOCATION_MANAGEMENT_FAILURE:
                return "LOCATION_MANAGEMENT_FAILURE";
            case MAX_CALL_LIMIT:
                return "MAX_CALL_LIMIT";
            case CALL_INVALID:
                return "CALL_INVALID";
            case LIST_SYNC_FAILURE:
                return "LIST_SYNC_FAILURE";
            case CONFIG_UPDATE_FAILURE_INTERNAL:
                return "CONFIG_UPDATE_FAILURE_INTERNAL";
            case CONFIG_UPDATE_FAILURE_DEVICE_NOT_FOUND:
                return "CONFIG_UPDATE_FAILURE_DEVICE_NOT_FOUND";
            case CONFIG_UPDATE_FAILURE_DEVICE_NOT_TRUSTED:
                return "CONFIG_UPDATE_FAILURE_DEVICE_NOT_TRUSTED";
            case CONFIG_UPDATE_FAILURE_PUBLIC_KEY_REQUIRED:
                return "CONFIG_UPDATE_FAILURE_PUBLIC_KEY_REQUIRED";
            case CONFIG_UPDATE_FAILURE_PUBLIC_KEY_MISMATCH:
                return "CONFIG_UPDATE_FAILURE_PUBLIC_KEY_MISMATCH";
            case CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_REQUIRED:
                return "CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_REQUIRED";
            case CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_INVALID:
                return "CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_INVALID";
            case CONFIG_UPDATE_FAILURE_USER_NOT_FOUND:
                return "CONFIG_UPDATE_FAILURE_USER_NOT_FOUND";
            case CONFIG_UPDATE_FAILURE_UNIQUE_NAME_MISSING:
                return "CONFIG_UPDATE_FAILURE_UNIQUE_NAME_MISSING";
            case PROCESSING_DELAY_EXCEEDED:
                return "PROCESSING_DELAY_EXCEEDED";
            case SERVER_TOO_OLD:
                return "SERVER_TOO_OLD";
            case FEATURE_NOT_SUPPORTED:
                return "FEATURE_NOT_SUPPORTED";
            case CONFIG_UPDATE_FAILURE_SECURITY_ERROR:
                return "CONFIG_UPDATE_FAILURE_SECURITY_ERROR";
            case CONFIG_UPDATE_FAILURE_SSL_HANDSHAKE_ERROR:
                return "CONFIG_UPDATE_FAILURE_SSL_HANDSHAKE_ERROR";
            case CONFIG_UPDATE_FAILURE_GENERAL_TRANSIENT:
                return "CONFIG_UPDATE_FAILURE_GENERAL_TRANSIENT";
            case SERVER_CERTIFICATE_NAME_MISMATCH:
                return "SERVER_CERTIFICATE_NAME_MISMATCH";
            case SERVER_CERTIFICATE_EXPIRED:
                return "SERVER_CERTIFICATE_EXPIRED";
            case SERVER_CERTIFICATE_BAD:
                return "SERVER_CERTIFICATE_BAD";
            case VP_INTERNAL_ERROR:
                return "VP_INTERNAL_ERROR";
            case CONFIG_UPDATE_FAILURE_CODE_EXPIRED:
                return "CONFIG_UPDATE_FAILURE_CODE_EXPIRED";
            case EMAIL_SUPPORT_FAILURE:
                return "EMAIL_SUPPORT_FAILURE";
            case CONFIG_UPDATE_FAILURE_GENERAL_PERMANENT:
                return "CONFIG_UPDATE_FAILURE_GENERAL_PERMANENT";
            // This is the last defined case. ERROR_CODE_MAX (61) has no case and goes to the
            // default like any other undefined value.
            case INVALID_PARAMETER:
                return "INVALID_PARAMETER";
            // For example, getName(6) and getName(-1) both land here.
            default:
                // The round trip breaks for undefined codes. getName(7) returns "UNKNOWN", and
                // parseString("UNKNOWN") then returns -1, not 7, so the original int is lost.
                return "UNKNOWN";
        }
    }

    /**
     * Reverses getName with an exact, case-sensitive match on the constant name. A null argument
     * throws NullPointerException, because a String switch dereferences its selector.
     */
    public static int parseString(String codeName) {
        // Unlike getName, this switch has no default. An unmatched string leaves the switch and
        // reaches the return below. Matching compares the whole string, so a name with extra
        // spaces or a different case matches nothing.
        switch (codeName) {
            // These labels are literals, not derived from the constants. A misspelled literal
            // still compiles, and that name then quietly returns -1 instead of its code. Keep each
            // literal identical to the string getName returns for the same constant.
            case "AUTH_FAILURE":
                return AUTH_FAILURE;
            case "SERVER_BUSY":
                return SERVER_BUSY;
            case "SOFTWARE_INVALID":
                return SOFTWARE_INVALID;
            case "NETWORK_TIMEOUT":
                return NETWORK_TIMEOUT;
            case "NETWORK_FAILURE":
                return NETWORK_FAILURE;
            case "FILESYSTEM_FULL":
                return FILESYSTEM_FULL;
            case "CONFIG_UPDATE_FAILURE_BUSY":
                return CONFIG_UPDATE_FAILURE_BUSY;
            case "CONFIG_UPDATE_FAILURE_TIMEOUT":
                return CONFIG_UPDATE_FAILURE_TIMEOUT;
            case "STARTUP_FAILURE":
                return STARTUP_FAILURE;
            case "UPDATE_SERVICE_STATE_FAILURE":
                return UPDATE_SERVICE_STATE_FAILURE;
            case "UPDATE_PRESENCE_FAILURE":
                return UPDATE_PRESENCE_FAILURE;
            case "GET_GROUP_MEMBER_PRESENCE_FAILURE":
                return GET_GROUP_MEMBER_PRESENCE_FAILURE;
            case "ORIGINATE_ADHOC_CALL_FAILURE":
                return ORIGINATE_ADHOC_CALL_FAILURE;
            case "ORIGINATE_GROUP_CALL_FAILURE":
                return ORIGINATE_GROUP_CALL_FAILURE;
            case "LIST_MANAGEMENT_FAILURE":
                return LIST_MANAGEMENT_FAILURE;
            case "FATAL_ERROR":
                return FATAL_ERROR;
            case "NETWORK_OFFLINE":
                return NETWORK_OFFLINE;
            // "UNTRUSTED" matches only that exact string. "SERVER_UNTRUSTED" has its own case
            // further down and returns 31, not 20.
            case "UNTRUSTED":
                return UNTRUSTED;
            case "KEY_AGREE_FAILED":
                return KEY_AGREE_FAILED;
            case "VP_REQUIRED":
                return VP_REQUIRED;
            case "SECURITY_ERROR":
                return SECURITY_ERROR;
            case "SERVER_AUTH_FAILURE":
                return SERVER_AUTH_FAILURE;
            case "ANSWER_CALL_FAILURE":
                return ANSWER_CALL_FAILURE;
            case "SET_ENTRY_DND_FAILURE":
                return SET_ENTRY_DND_FAILURE;
            case "SERVER_UNTRUSTED":
                return SERVER_UNTRUSTED;
            case "OPERATION_NOT_ALLOWED":
                return OPERATION_NOT_ALLOWED;
            case "LOCATION_MANAGEMENT_FAILURE":
                return LOCATION_MANAGEMENT_FAILURE;
            case "MAX_CALL_LIMIT":
                return MAX_CALL_LIMIT;
            case "CALL_INVALID":
                return CALL_INVALID;
            case "LIST_SYNC_FAILURE":
                return LIST_SYNC_FAILURE;
            // For example, "CONFIG_UPDATE_FAILURE_INTERNAL" returns 38. So getName(parseString(s))
            // gives back s for every name listed here.
            case "CONFIG_UPDATE_FAILURE_INTERNAL":
                return CONFIG_UPDATE_FAILURE_INTERNAL;
            case "CONFIG_UPDATE_FAILURE_DEVICE_NOT_FOUND":
                return CONFIG_UPDATE_FAILURE_DEVICE_NOT_FOUND;
            case "CONFIG_UPDATE_FAILURE_DEVICE_NOT_TRUSTED":
                return CONFIG_UPDATE_FAILURE_DEVICE_NOT_TRUSTED;
            case "CONFIG_UPDATE_FAILURE_PUBLIC_KEY_REQUIRED":
                return CONFIG_UPDATE_FAILURE_PUBLIC_KEY_REQUIRED;
            case "CONFIG_UPDATE_FAILURE_PUBLIC_KEY_MISMATCH":
                return CONFIG_UPDATE_FAILURE_PUBLIC_KEY_MISMATCH;
            case "CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_REQUIRED":
                return CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_REQUIRED;
            case "CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_INVALID":
                return CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_INVALID;
            case "CONFIG_UPDATE_FAILURE_USER_NOT_FOUND":
                return CONFIG_UPDATE_FAILURE_USER_NOT_FOUND;
            case "CONFIG_UPDATE_FAILURE_UNIQUE_NAME_MISSING":
                return CONFIG_UPDATE_FAILURE_UNIQUE_NAME_MISSING;
            case "PROCESSING_DELAY_EXCEEDED":
                return PROCESSING_DELAY_EXCEEDED;
            case "SERVER_TOO_OLD":
                return SERVER_TOO_OLD;
            case "FEATURE_NOT_SUPPORTED":
                return FEATURE_NOT_SUPPORTED;
            case "CONFIG_UPDATE_FAILURE_SECURITY_ERROR":
                return CONFIG_UPDATE_FAILURE_SECURITY_ERROR;
            case "CONFIG_UPDATE_FAILURE_SSL_HANDSHAKE_ERROR":
                return CONFIG_UPDATE_FAILURE_SSL_HANDSHAKE_ERROR;
            case "CONFIG_UPDATE_FAILURE_GENERAL_TRANSIENT":
                return CONFIG_UPDATE_FAILURE_GENERAL_TRANSIENT;
            case "SERVER_CERTIFICATE_NAME_MISMATCH":
                return SERVER_CERTIFICATE_NAME_MISMATCH;
            case "SERVER_CERTIFICATE_EXPIRED":
                return SERVER_CERTIFICATE_EXPIRED;
            case "SERVER_CERTIFICATE_BAD":
                return SERVER_CERTIFICATE_BAD;
            case "VP_INTERNAL_ERROR":
                return VP_INTERNAL_ERROR;
            case "CONFIG_UPDATE_FAILURE_CODE_EXPIRED":
                return CONFIG_UPDATE_FAILURE_CODE_EXPIRED;
            case "EMAIL_SUPPORT_FAILURE":
                return EMAIL_SUPPORT_FAILURE;
            case "CONFIG_UPDATE_FAILURE_GENERAL_PERMANENT":
                return CONFIG_UPDATE_FAILURE_GENERAL_PERMANENT;
            // A code added after INVALID_PARAMETER needs a case here with its exact name and a
            // matching case in getName. If only one is added, getName returns the new name while
            // parseString returns -1 for it, or getName returns "UNKNOWN" for a code that
            // parseString accepts.
            case "INVALID_PARAMETER":
                return INVALID_PARAMETER;
        }

        // Any unmatched name gives -1, including "UNKNOWN" and lower-case spellings. -1 is never
        // used as a code, so callers can test for it.
        return -1;
    }
}
