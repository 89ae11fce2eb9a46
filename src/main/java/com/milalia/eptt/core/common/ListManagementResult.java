/*
 * Defines integer result codes for list-management operations and converts in both directions
 * between a code and the text of its constant name. getName and parseString invert each other for
 * every defined code. Other input yields "UNKNOWN" or -1 instead, and neither sentinel is itself a
 * defined code.
 */
package com.milalia.eptt.core.common;

public final class ListManagementResult {
    /**
     * Codes run consecutively from 0 to 17 and must stay unique, since both lookup methods switch
     * on them.
     */
    public static final int SUCCESS                        = 0;
    public static final int CANCELED                       = 1;

    public static final int FAILURE_USER_AUTHENTICATION    = 2;
    public static final int FAILURE_NOT_ALLOWED            = 3;
    public static final int FAILURE_NAME_UNKNOWN           = 4;
    public static final int FAILURE_SERVER_UNAVAILABLE     = 5;
    public static final int FAILURE_OUT_OF_MEMORY          = 6;
    public static final int FAILURE_CONTACT_LIST_FULL      = 7;
    public static final int FAILURE_GROUP_LIST_FULL        = 8;
    public static final int FAILURE_GROUP_MEMBER_LIST_FULL = 9;
    public static final int FAILURE_GLOBAL_LIST_FULL       = 10;
    public static final int FAILURE_INVALID_GROUP_NAME     = 11;
    public static final int FAILURE_GROUP_DELETE_VIOLATION = 12;
    public static final int FAILURE_NO_RESULTS             = 13;
    public static final int FAILURE_UNKNOWN                = 14;
    public static final int FAILURE_USERNAME_TAKEN         = 15;
    /**
     * This code has no FAILURE_ prefix, so testing a name from getName for that prefix does not
     * catch it.
     */
    public static final int BULK_CONTACT_NONE_FOUND        = 16;
    public static final int FAILURE_DUPLICATE_NAME         = 17;
    
    /**
     * Returns the constant name for a code, e.g. 7 gives "FAILURE_CONTACT_LIST_FULL". Adding a
     * code means adding a case both here and in parseString to keep the two in step.
     */
    public static String getName(int state) {
        switch(state) {
        case SUCCESS:                         return "SUCCESS";
        case CANCELED:                        return "CANCELED";
        case FAILURE_USER_AUTHENTICATION:     return "FAILURE_USER_AUTHENTICATION";
        case FAILURE_NOT_ALLOWED:             return "FAILURE_NOT_ALLOWED";
        case FAILURE_NAME_UNKNOWN:            return "FAILURE_NAME_UNKNOWN";
        case FAILURE_SERVER_UNAVAILABLE:      return "FAILURE_SERVER_UNAVAILABLE";
        case FAILURE_OUT_OF_MEMORY:           return "FAILURE_OUT_OF_MEMORY";
        case FAILURE_CONTACT_LIST_FULL:       return "FAILURE_CONTACT_LIST_FULL";
        case FAILURE_GROUP_LIST_FULL:         return "FAILURE_GROUP_LIST_FULL";
        case FAILURE_GROUP_MEMBER_LIST_FULL:  return "FAILURE_GROUP_MEMBER_LIST_FULL";
        case FAILURE_GLOBAL_LIST_FULL:        return "FAILURE_GLOBAL_LIST_FULL";
        case FAILURE_INVALID_GROUP_NAME:      return "FAILURE_INVALID_GROUP_NAME";
        case FAILURE_GROUP_DELETE_VIOLATION:  return "FAILURE_GROUP_DELETE_VIOLATION";
        case FAILURE_NO_RESULTS:              return "FAILURE_NO_RESULTS";
        case FAILURE_UNKNOWN:                 return "FAILURE_UNKNOWN";
        case FAILURE_USERNAME_TAKEN:          return "FAILURE_USERNAME_TAKEN";
        case BULK_CONTACT_NONE_FOUND:         return "BULK_CONTACT_NONE_FOUND";
        case FAILURE_DUPLICATE_NAME:          return "FAILURE_DUPLICATE_NAME";
        }

        // Reached for any int outside 0 to 17, e.g. -1 or 18; parseString maps this text back to
        // -1, not to a code.
        return "UNKNOWN";
    }

    /**
     * Maps the exact, case-sensitive constant name back to its value, e.g. "CANCELED" gives 1
     * while "canceled" gives -1.
     */
    public static final int parseString(String state) {
        // Stays -1 when no case matches, which is how unrecognised text is reported.
        int nRet = -1;

        // A switch on a String throws NullPointerException for null, so callers must not pass
        // null.
        switch(state) {
        case "SUCCESS":                        nRet = SUCCESS;                        break;
        case "CANCELED":                       nRet = CANCELED;                       break;
        case "FAILURE_USER_AUTHENTICATION":    nRet = FAILURE_USER_AUTHENTICATION;    break;
        case "FAILURE_NOT_ALLOWED":            nRet = FAILURE_NOT_ALLOWED;            break;
        case "FAILURE_NAME_UNKNOWN":           nRet = FAILURE_NAME_UNKNOWN;           break;
        case "FAILURE_SERVER_UNAVAILABLE":     nRet = FAILURE_SERVER_UNAVAILABLE;     break;
        case "FAILURE_OUT_OF_MEMORY":          nRet = FAILURE_OUT_OF_MEMORY;          break;
        case "FAILURE_CONTACT_LIST_FULL":      nRet = FAILURE_CONTACT_LIST_FULL;      break;
        case "FAILURE_GROUP_LIST_FULL":        nRet = FAILURE_GROUP_LIST_FULL;        break;
        case "FAILURE_GROUP_MEMBER_LIST_FULL": nRet = FAILURE_GROUP_MEMBER_LIST_FULL; break;
        case "FAILURE_GLOBAL_LIST_FULL":       nRet = FAILURE_GLOBAL_LIST_FULL;       break;
        case "FAILURE_INVALID_GROUP_NAME":     nRet = FAILURE_INVALID_GROUP_NAME;     break;
        case "FAILURE_GROUP_DELETE_VIOLATION": nRet = FAILURE_GROUP_DELETE_VIOLATION; break;
        case "FAILURE_NO_RESULTS":             nRet = FAILURE_NO_RESULTS;             break;
        case "FAILURE_UNKNOWN":                nRet = FAILURE_UNKNOWN;                break;
        case "FAILURE_USERNAME_TAKEN":         nRet = FAILURE_USERNAME_TAKEN;         break;
        case "BULK_CONTACT_NONE_FOUND":        nRet = BULK_CONTACT_NONE_FOUND;        break;
        case "FAILURE_DUPLICATE_NAME":         nRet = FAILURE_DUPLICATE_NAME;         break;
        }

        return nRet;
    }
}
