/*
 * Maps the five transaction processor states between their int codes and their upper-case names.
 * getName and parseString are inverses for these five codes; an unmatched code gives "UNKNOWN",
 * and an unmatched or null string gives -1.
 */
package com.milalia.eptt.core.common;

/*
 * The possible TP states.
 * Context: <font color="red"><b>**UA**</b></font>
 *           <font color="green">(TP)</font>
 */
public class TransactionProcessorState {
    /// TP idle
    public static final int IDLE = 0;

    /// TP busy
    public static final int BUSY = 1;

    /// TP paused
    public static final int PAUSED = 2;

    /// TP preparing pause
    public static final int PAUSING = 3;

    /// TP waiting for back-off timeout
    public static final int BACKOFF = 4;

    public static String getName(int s) {
        if (s==IDLE) {
            return "IDLE";
        } else if (s==BUSY) {
            return "BUSY";
        } else if (s==PAUSED) {
            return "PAUSED";
        } else if (s==PAUSING) {
            return "PAUSING";
        } else if (s==BACKOFF) {
            return "BACKOFF";
        } else {
            return "UNKNOWN";
        }
    }

    /**
     * Calls equals on the literal, so a null s falls through to -1 instead of throwing; matching
     * is case-sensitive, so "idle" also gives -1.
     */
    public static int parseString(String s) {
        if ("IDLE".equals(s)) {
            return IDLE;
        } else if ("BUSY".equals(s)) {
            return BUSY;
        } else if ("PAUSED".equals(s)) {
            return PAUSED;
        } else if ("PAUSING".equals(s)) {
            return PAUSING;
        } else if ("BACKOFF".equals(s)) {
            return BACKOFF;
        } else {
            return -1;
        }
    } // parseString

} // TransactionProcessorState
