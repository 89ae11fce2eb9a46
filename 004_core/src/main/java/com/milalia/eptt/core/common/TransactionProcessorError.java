package com.milalia.eptt.core.common;

/**
 * The error codes from transaction processor. These are used as error codes
 * that are sent to the waiting response. The responses might then be
 * mapped to final error code for application, but that is done in the
 * Response implementation in the API handler thread(s).
 *
 * Context: <font color="red"><b>**UA**</b></font>
 *           <font color="green">(TP)</font>
 */
public class TransactionProcessorError {

    /**
     * Constant for general server error.
     */
    public static final int GENERAL = 1;

    /**
     * Constant for socket close error.
     */
    public static final int SOCKET_CLOSED = 2;

    /**
     * Constant for server-reported security violation error. Means
     * that the proxy has declared session mismatch, which means that the
     * terminal has somehow screwed up the username, password, device token,
     * session key or TLS session.
     */
    public static final int SECURITY_VIOLATION = 3;

    /**
     * Constant for server-reported authentication failure error.
     */
    public static final int AUTHENTICATION_FAILURE = 4;

    /**
     * Constant for server-reported no data error.
     */
    public static final int NO_DATA = 5;

    /**
     * Constant for manually or otherwise from API level canceled
     * transactions.
     */
    public static final int TRANSACTION_CANCELED = 6;

    /**
     * Constant for SSL handshake errors. Treat these as any SSL errors.
     */
    public static final int SSL_HANDSHAKE_FAILURE = 7;


    /**
     * Constant for timeouts.
     */
    public static final int TIMEOUT = 8;

    /**
     * Name of the transaction processor error code. Useful for debugging
     * purposes.
     *
     * @param b error code.
     * @return Name of the error code passed in as parameter.
     */
    public static String getName(int b) {
        // Codes start at 1, so 0 and anything above TIMEOUT give "UNKNOWN". Note the upper case,
        // unlike SessionState's "Unknown". Every branch here needs a matching branch in
        // parseString, or a name will not parse back to its code.
        if (b==GENERAL) {
            return "GENERAL";
        } else if (b==SOCKET_CLOSED) {
            return "SOCKET_CLOSED";
        } else if (b==SECURITY_VIOLATION) {
            return "SECURITY_VIOLATION";
        } else if (b==AUTHENTICATION_FAILURE) {
            return "AUTHENTICATION_FAILURE";
        } else if (b==NO_DATA) {
            return "NO_DATA";
        } else if (b==TRANSACTION_CANCELED) {
            return "TRANSACTION_CANCELED";
        } else if (b==SSL_HANDSHAKE_FAILURE) {
            return "SSL_HANDSHAKE_FAILURE";
        } else if (b==TIMEOUT) {
            return "TIMEOUT";
        } else {
            return "UNKNOWN";
        }
    } // getName


    public static int parseString(String b) {
        // The literal is the receiver of equals, so a null b falls through to -1 instead of
        // throwing. Matching is case-sensitive. "UNKNOWN", lower-case names and any other text all
        // give -1, which is not an assigned code.
        if ("GENERAL".equals(b)) {
            return GENERAL;
        } else if ("SOCKET_CLOSED".equals(b)) {
            return SOCKET_CLOSED;
        } else if ("SECURITY_VIOLATION".equals(b)) {
            return SECURITY_VIOLATION;
        } else if ("AUTHENTICATION_FAILURE".equals(b)) {
            return AUTHENTICATION_FAILURE;
        } else if ("NO_DATA".equals(b)) {
            return NO_DATA;
        } else if ("TRANSACTION_CANCELED".equals(b)) {
            return TRANSACTION_CANCELED;
        } else if ("SSL_HANDSHAKE_FAILURE".equals(b)) {
            return SSL_HANDSHAKE_FAILURE;
        } else if ("TIMEOUT".equals(b)) {
            return TIMEOUT;
        } else {
            return -1;
        }
    } // parseString
} // TransactionProcessorError
