/*
 * Defines integer codes for transaction-processing failure reasons and converts between each code
 * and its constant name in both directions.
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

    /**
     * Compares the code with each constant in turn; any other value, including 0 or -1, yields
     * "UNKNOWN", so getName(parseString(x)) returns x only for the eight listed names.
     */
    public static String getName(int reason) {
        if (reason == GENERAL) return "GENERAL";
        else if (reason == SOCKET_CLOSED) return "SOCKET_CLOSED";
        else if (reason == SECURITY_VIOLATION) return "SECURITY_VIOLATION";
        else if (reason == SIGNATURE_FAILURE) return "SIGNATURE_FAILURE";
        else if (reason == NO_DATA) return "NO_DATA";
        else if (reason == TRANSACTION_CANCELED) return "TRANSACTION_CANCELED";
        else if (reason == SSL_HANDSHAKE_FAILURE) return "SSL_HANDSHAKE_FAILURE";
        else if (reason == TIMEOUT) return "TIMEOUT";
        else return "UNKNOWN";
    }

    /**
     * Inverse of getName: the text must match a constant name exactly, case included, and any
     * other string yields -1, which no constant uses; a null argument makes the string switch
     * throw NullPointerException.
     */
    public static int parseString(String text) {
        switch (text) {
            case "GENERAL": return GENERAL;
            case "SOCKET_CLOSED": return SOCKET_CLOSED;
            case "SECURITY_VIOLATION": return SECURITY_VIOLATION;
            case "SIGNATURE_FAILURE": return SIGNATURE_FAILURE;
            case "NO_DATA": return NO_DATA;
            case "TRANSACTION_CANCELED": return TRANSACTION_CANCELED;
            case "SSL_HANDSHAKE_FAILURE": return SSL_HANDSHAKE_FAILURE;
            case "TIMEOUT": return TIMEOUT;
            default: return -1;
        }
    }
}
