package com.milalia.eptt.core.epttprotocol;

/**
 * Adds only the end reason; all other report fields come from SqmReportIE.
 */
public class CallDropReportIE extends SqmReportIE {
    // SQM Call Drop Report IE
    public int callEndReason = 0;
}
