/*
 * Numbers the kinds of messaging transaction from 0 to 7 and converts between each number and its
 * name. getName returns "UNKNOWN" and parseString returns -1 for values outside the eight listed.
 */
package com.milalia.eptt.core.common;

public final class MessagingTransactionType {
    public static final int GET_MESSAGE_LIST  = 0;
    public static final int GET_MESSAGE       = 1;
    public static final int SEND_MESSAGE      = 2;
    public static final int STATUS_MESSAGE    = 3;
    public static final int MARK_ALL_AS_READ  = 4;
    public static final int DELETE_ALL        = 5;
    public static final int GET_STATUS_LIST   = 6;
    public static final int GET_MESSAGE_STATE  = 7;

    /**
     * Returns the constant's name for 0 to 7, e.g. 6 gives "GET_STATUS_LIST"; negative or larger
     * values give "UNKNOWN".
     */
    public static final String getName(int type) {
        switch(type) {
            case  0: return "GET_MESSAGE_LIST";
            case  1: return "GET_MESSAGE";
            case  2: return "SEND_MESSAGE";
            case  3: return "STATUS_MESSAGE";
            case  4: return "MARK_ALL_AS_READ";
            case  5: return "DELETE_ALL";
            case  6: return "GET_STATUS_LIST";
            case  7: return "GET_MESSAGE_STATE";
        }
        return "UNKNOWN";
    }

    /**
     * The name must match a constant exactly, in the same case, or the result is -1. Passing null
     * throws NullPointerException from the String switch.
     */
    public static final int parseString(String type) {
        switch(type) {
            case "GET_MESSAGE_LIST": return 0;
            case "GET_MESSAGE": return 1;
            case "SEND_MESSAGE": return 2;
            case "STATUS_MESSAGE": return 3;
            case "MARK_ALL_AS_READ": return 4;
            case "DELETE_ALL": return 5;
            case "GET_STATUS_LIST": return   6;
            case "GET_MESSAGE_STATE": return   7;
        }
        return -1;
    }
}
