/*
 * Maps transaction failure codes 1 to 9 to their names and back: getName turns a code into its
 * constant's name and parseString turns that name into the code, so parseString(getName(c))
 * returns c for each of the nine codes.
 */
package com.milalia.eptt.core.common;

public class TransactionProcessorError {
    public static final int GENERAL = 1;
    public static final int SOCKET_CLOSED = 2;
    public static final int SECURITY_VIOLATION = 3;
    public static final int SIGNATURE_FAILURE = 4;
    public static final int NO_DATA = 5;
    public static final int TRANSACTION_CANCELED = 6;
    public static final int SSL_HANDSHAKE_FAILURE = 7;
    public static final int TIMEOUT = 8;
    public static final int SERVER_ERROR = 9;

    /**
     * Any code outside 1 to 9, including 0, returns "UNKNOWN", which parseString maps to -1.
     */
    public static String getName(final int error) {
        switch (error) {
            case GENERAL:
                return "GENERAL";
            case SOCKET_CLOSED:
                return "SOCKET_CLOSED";
            case SECURITY_VIOLATION:
                return "SECURITY_VIOLATION";
            case SIGNATURE_FAILURE:
                return "SIGNATURE_FAILURE";
            case NO_DATA:
                return "NO_DATA";
            case TRANSACTION_CANCELED:
                return "TRANSACTION_CANCELED";
            case SSL_HANDSHAKE_FAILURE:
                return "SSL_HANDSHAKE_FAILURE";
            case TIMEOUT:
                return "TIMEOUT";
            case SERVER_ERROR:
                return "SERVER_ERROR";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Matching is exact and case-sensitive; any other string gives -1, which no code uses, and a
     * null argument throws NullPointerException from the String switch.
     */
    public static int parseString(final String error) {
        switch (error) {
            case "GENERAL":
                return GENERAL;
            case "SOCKET_CLOSED":
                return SOCKET_CLOSED;
            case "SECURITY_VIOLATION":
                return SECURITY_VIOLATION;
            case "SIGNATURE_FAILURE":
                return SIGNATURE_FAILURE;
            case "NO_DATA":
                return NO_DATA;
            case "TRANSACTION_CANCELED":
                return TRANSACTION_CANCELED;
            case "SSL_HANDSHAKE_FAILURE":
                return SSL_HANDSHAKE_FAILURE;
            case "TIMEOUT":
                return TIMEOUT;
            case "SERVER_ERROR":
                return SERVER_ERROR;
            default:
                return -1;
        }
    }
}
