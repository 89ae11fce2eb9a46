/*
 * Defines the integer codes for why a call ended, with lookups in both directions between a code
 * and its upper-case name. getName turns a code into text and getValue parses text back into a
 * code. The two are not exact inverses: unmatched input gives -1 from getValue, which getName
 * reports as "UNKNOWN".
 */
package com.milalia.eptt.core.common;

public final class CallEndReason {
    /**
     * Zero is the default end reason, used for example by CallHistEntry.endReason before a real
     * reason is known.
     */
    public static final int UNKNOWN = 0;
    public static final int NO_RESOURCES = 1;
    public static final int USER_INITIATED = 2;
    public static final int UNAVAILABLE = 3;
    public static final int SIGNED_OUT = 4;
    public static final int NOT_RESPONDING = 5;
    public static final int BUSY = 6;
    public static final int LIST_NOT_SYNCED = 7;
    public static final int GROUP_FULL = 8;
    public static final int NO_PRIVS = 9;
    public static final int DND = 10;
    public static final int CIRCUIT_CALL = 11;
    public static final int CALL_DROPPED = 12;
    public static final int CRYPTO_ERROR = 13;
    public static final int SILENT = 14;
    public static final int USER_REJECT = 15;
    public static final int NO_ANSWER = 16;
    public static final int OVERRIDE = 17;
    public static final int DUPLICATE_GROUP = 18;
    public static final int REMOVED_FROM_GROUP = 19;
    public static final int NOT_SUPPORTED = 20;
    public static final int AMBIGUOUS_NAME = 21;
    public static final int EXTERNAL_NETWORK_UNAVAILABLE = 22;
    public static final int LISTEN_ONLY = 23;

    /**
     * Maps a code to its constant's name through a switch. Any value outside 0 to 23, such as 99
     * or -1, falls to the default branch and yields "UNKNOWN".
     */
    public static String getName(int cer) {
        switch(cer) {
        case NO_RESOURCES:
            return "NO_RESOURCES";
        case USER_INITIATED:
            return "USER_INITIATED";
        case UNAVAILABLE:
            return "UNAVAILABLE";
        case SIGNED_OUT:
            return "SIGNED_OUT";
        case NOT_RESPONDING:
            return "NOT_RESPONDING";
        case BUSY:
            return "BUSY";
        case LIST_NOT_SYNCED:
            return "LIST_NOT_SYNCED";
        case GROUP_FULL:
            return "GROUP_FULL";
        case NO_PRIVS:
            return "NO_PRIVS";
        case DND:
            return "DND";
        case CIRCUIT_CALL:
            return "CIRCUIT_CALL";
        case CALL_DROPPED:
            return "CALL_DROPPED";
        case CRYPTO_ERROR:
            return "CRYPTO_ERROR";
        case SILENT:
            return "SILENT";
        case USER_REJECT:
            return "USER_REJECT";
        case NO_ANSWER:
            return "NO_ANSWER";
        case OVERRIDE:
            return "OVERRIDE";
        case DUPLICATE_GROUP:
            return "DUPLICATE_GROUP";
        case REMOVED_FROM_GROUP:
            return "REMOVED_FROM_GROUP";
        case NOT_SUPPORTED:
            return "NOT_SUPPORTED";
        case AMBIGUOUS_NAME:
            return "AMBIGUOUS_NAME";
        case EXTERNAL_NETWORK_UNAVAILABLE:
            return "EXTERNAL_NETWORK_UNAVAILABLE";
        case LISTEN_ONLY:
            return "LISTEN_ONLY";
        // UNKNOWN shares the default branch, so a stored zero and an unrecognised code print the
        // same.
        case UNKNOWN:
        default:
            return "UNKNOWN";
        }
    }

    /**
     * Compares the input against each name in turn, ignoring case, so "busy" or "Busy" both return
     * 6. Each literal is the receiver of equalsIgnoreCase, so a null argument compares as false at
     * every test and reaches -1 rather than throwing.
     */
    public static int getValue(String s) {
        if("NO_RESOURCES".equalsIgnoreCase(s)) {
            return NO_RESOURCES;
        }
        if("USER_INITIATED".equalsIgnoreCase(s)) {
            return USER_INITIATED;
        }
        if("UNAVAILABLE".equalsIgnoreCase(s)) {
            return UNAVAILABLE;
        }
        if("SIGNED_OUT".equalsIgnoreCase(s)) {
            return SIGNED_OUT;
        }
        if("NOT_RESPONDING".equalsIgnoreCase(s)) {
            return NOT_RESPONDING;
        }
        if("BUSY".equalsIgnoreCase(s)) {
            return BUSY;
        }
        if("LIST_NOT_SYNCED".equalsIgnoreCase(s)) {
            return LIST_NOT_SYNCED;
        }
        if("GROUP_FULL".equalsIgnoreCase(s)) {
            return GROUP_FULL;
        }
        if("NO_PRIVS".equalsIgnoreCase(s)) {
            return NO_PRIVS;
        }
        if("DND".equalsIgnoreCase(s)) {
            return DND;
        }
        if("CIRCUIT_CALL".equalsIgnoreCase(s)) {
            return CIRCUIT_CALL;
        }
        if("CALL_DROPPED".equalsIgnoreCase(s)) {
            return CALL_DROPPED;
        }
        if("CRYPTO_ERROR".equalsIgnoreCase(s)) {
            return CRYPTO_ERROR;
        }
        if("SILENT".equalsIgnoreCase(s)) {
            return SILENT;
        }
        if("USER_REJECT".equalsIgnoreCase(s)) {
            return USER_REJECT;
        }
        if("NO_ANSWER".equalsIgnoreCase(s)) {
            return NO_ANSWER;
        }
        if("OVERRIDE".equalsIgnoreCase(s)) {
            return OVERRIDE;
        }
        if("DUPLICATE_GROUP".equalsIgnoreCase(s)) {
            return DUPLICATE_GROUP;
        }
        if("REMOVED_FROM_GROUP".equalsIgnoreCase(s)) {
            return REMOVED_FROM_GROUP;
        }
        if("NOT_SUPPORTED".equalsIgnoreCase(s)) {
            return NOT_SUPPORTED;
        }
        if("AMBIGUOUS_NAME".equalsIgnoreCase(s)) {
            return AMBIGUOUS_NAME;
        }
        if("EXTERNAL_NETWORK_UNAVAILABLE".equalsIgnoreCase(s)) {
            return EXTERNAL_NETWORK_UNAVAILABLE;
        }
        if("LISTEN_ONLY".equalsIgnoreCase(s)) {
            return LISTEN_ONLY;
        }
        // "UNKNOWN" has no branch above, so parsing it also returns -1, not 0. Callers must treat
        // -1 as "no such reason" because it is not one of the defined codes.
        return -1;
    }
}
