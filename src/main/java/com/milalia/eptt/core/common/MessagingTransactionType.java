package com.milalia.eptt.core.common;

/**
 * Values run 0..7. getName and parseString are inverses, so a new constant needs a case in both
 * switches.
 */
public final class MessagingTransactionType {
    public static final int GET_MESSAGE_LIST = 0;       // Get list of recent messages with metadata
    public static final int GET_MESSAGE = 1;            // Get actual data for a message by id
    public static final int SEND_MESSAGE = 2;           // Send an actual message to group or users
    public static final int STATUS_MESSAGE = 3;         // Report on the stats of a message
    public static final int MARK_ALL_AS_READ = 4;       // Mark all messages as read
    public static final int DELETE_ALL = 5;             // Delete all messages

    // Get status for all sent messages
    public static final int GET_STATUS_LIST = 6;
    public static final int GET_MESSAGE_STATE = 7;

    public static String getName(int transId) {
        switch (transId) {
            case GET_MESSAGE_LIST: return "GET_MESSAGE_LIST";
            case GET_MESSAGE: return "GET_MESSAGE";
            case SEND_MESSAGE: return "SEND_MESSAGE";
            case STATUS_MESSAGE: return "STATUS_MESSAGE";
            case MARK_ALL_AS_READ: return "MARK_ALL_AS_READ";
            case DELETE_ALL: return "DELETE_ALL";
            case GET_STATUS_LIST: return "GET_STATUS_LIST";
            case GET_MESSAGE_STATE: return "GET_MESSAGE_STATE";
        }

        return "UNKNOWN";
    }

    /**
     * Unknown names give -1; null throws NullPointerException from the string switch.
     */
    public static int parseString(String type) {
        switch (type) {
            case "GET_MESSAGE_LIST":
                return GET_MESSAGE_LIST;

            case "GET_MESSAGE":
                return GET_MESSAGE;

            case "SEND_MESSAGE":
                return SEND_MESSAGE;

            case "STATUS_MESSAGE":
                return STATUS_MESSAGE;

            case "MARK_ALL_AS_READ":
                return MARK_ALL_AS_READ;

            case "DELETE_ALL":
                return DELETE_ALL;

            case "GET_STATUS_LIST":
                return GET_STATUS_LIST;

            case "GET_MESSAGE_STATE":
                return GET_MESSAGE_STATE;

            default:
                return -1;
        }
    }

}
