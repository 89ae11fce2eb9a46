/*
 * Maps between numeric error codes and their constant names in both directions. Each code is a
 * static int. getName turns a code into the text of its constant's name, and parseString turns
 * that text back into the code, so for every defined code parseString(getName(code)) returns the
 * code again. The class holds no state and every method is static. The constant list and the two
 * switch statements must be kept in step by hand, since nothing ties them together at compile
 * time.
 */
package com.milalia.eptt.core.common;

/**
 * Declared final and given no instance members, so it serves only as a namespace for constants and
 * static lookups. The codes are plain ints rather than an enum, so any int can be passed where a
 * code is expected, and unknown numbers fall to the default branches of the two lookups.
 */
public final class ErrorCode {
    /**
     * Codes start at 0 and rise, but not every number below ERROR_CODE_MAX is used: 6, 7, 24, 25,
     * 27, 30 and 32 have no constant here. For those numbers getName returns "UNKNOWN", and
     * parseString never yields them.
     */
    public static final int AUTH_FAILURE = 0;
    public static final int SERVER_BUSY = 1;
    public static final int SOFTWARE_INVALID = 2;
    public static final int NETWORK_TIMEOUT = 3;
    public static final int NETWORK_FAILURE = 4;
    public static final int FILESYSTEM_FULL = 5;
    public static final int CONFIG_UPDATE_FAILURE_BUSY = 8;
    public static final int CONFIG_UPDATE_FAILURE_TIMEOUT = 9;
    public static final int CONFIG_UPDATE_FAILURE_NO_DATA = 10;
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
    /**
     * The CONFIG_UPDATE_FAILURE_ codes are split across several ranges (8 to 10, 38 to 46 and 50
     * to 52), so a single range test such as code >= 38 does not catch all of them.
     */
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
    public static final int CONFIG_UPDATE_FAILURE_GENERAL = 52;

    /**
     * One above the highest defined code, 52. It is not itself a code: getName(ERROR_CODE_MAX)
     * returns "UNKNOWN" and parseString has no case for it. It can only serve as an exclusive
     * upper bound when iterating or sizing by code, and the unused gap numbers still lie inside
     * that range.
     */
    public static final int ERROR_CODE_MAX = 53;

    /**
     * Returns the constant's name as text for a known code, matching on the exact int value; for
     * example getName(3) gives "NETWORK_TIMEOUT". The returned strings are literal copies of the
     * constant names, so renaming a constant without editing its string here leaves the two out of
     * step.
     */
    public static String getName(final int error) {
        switch (error) {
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
            case CONFIG_UPDATE_FAILURE_NO_DATA:
                return "CONFIG_UPDATE_FAILURE_NO_DATA";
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
            case CONFIG_UPDATE_FAILURE_GENERAL:
                return "CONFIG_UPDATE_FAILURE_GENERAL";
            // Reached by negative numbers, by the gap numbers, by ERROR_CODE_MAX and by anything
            // larger. For example, getName(-1), where -1 is the value parseString returns on no
            // match, gives "UNKNOWN".
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Reverse of getName: looks up a name string and returns its numeric code, so "SERVER_BUSY"
     * gives 1. The match is exact and case-sensitive, so "server_busy", or a name with surrounding
     * spaces, returns -1.
     */
    public static int parseString(final String error) {
        // Switching on a String calls hashCode on it, so a null argument throws
        // NullPointerException instead of reaching the default branch.
        switch (error) {
            // Each case string is the exact spelling returned by the matching case in getName,
            // which keeps the round trip working. A new code needs a case added in both switches.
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
            case "CONFIG_UPDATE_FAILURE_NO_DATA":
                return CONFIG_UPDATE_FAILURE_NO_DATA;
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
            case "CONFIG_UPDATE_FAILURE_GENERAL":
                return CONFIG_UPDATE_FAILURE_GENERAL;
            // Unmatched text drops out of the switch to the -1 below. This includes the "UNKNOWN"
            // that getName produces for an unknown code.
            default:
                break;
        }
        // -1 lies below every defined code, since they all run from 0 upward, so a caller can test
        // for it to detect an unrecognised name. Passing it back into getName yields "UNKNOWN".
        return -1;
    }
}
