/*
 * Defines the integer result codes a messaging transaction can end with and converts between each
 * code and its name. getName and parseString are inverses over the eight listed codes, which run 0
 * to 5 and then jump to 100 and 101.
 */
package com.milalia.eptt.core.common;

public final class MessagingResult {
    public static final int SUCCESS               = 0;
    public static final int AUTHENTICATION_FAILURE = 1;
    public static final int COMMAND_FAILURE        = 2;
    public static final int INVALID_PARAMS        = 3;
    public static final int INVALID_MID           = 4;
    public static final int INVALID_FEATURE       = 5;
    public static final int BAD_RESPONSE          = 100;
    public static final int UNKNOWN_FAILURE       = 101;

    /**
     * Maps a code to the text of its constant name, e.g. 100 gives "BAD_RESPONSE"; any unlisted
     * code, including 6 through 99, gives "UNKNOWN".
     */
    public static final String getName(int result) {
        switch(result) {
            case  0: return "SUCCESS";
            case  1: return "AUTHENTICATION_FAILURE";
            case  2: return "COMMAND_FAILURE";
            case  3: return "INVALID_PARAMS";
            case  4: return "INVALID_MID";
            case  5: return "INVALID_FEATURE";
            case  100: return "BAD_RESPONSE";
            case  101: return "UNKNOWN_FAILURE";
        }
        return "UNKNOWN";
    }

    /**
     * Matching is exact and case-sensitive, and any other text gives -1, which is not a valid
     * code. A null argument throws NullPointerException, because a Java switch on a String
     * dereferences it.
     */
    public static final int parseString(String result) {
        switch(result) {
            case "SUCCESS": return 0;
            case "AUTHENTICATION_FAILURE": return 1;
            case "COMMAND_FAILURE": return 2;
            case "INVALID_PARAMS": return 3;
            case "INVALID_MID": return 4;
            case "INVALID_FEATURE": return 5;
            case "BAD_RESPONSE": return   100;
            case "UNKNOWN_FAILURE": return   101;
        }
        return -1;
    }
}
