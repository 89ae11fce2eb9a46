package com.milalia.eptt.core.epttprotocol;

/**
 * Adds failure details on top of the fields inherited from SqmReportIE.
 */
public class NetworkFailureReportIE extends SqmReportIE {
    // SQM Network Failure Report IE
    public int failureReason = 0;
    public int failureCount = 0;
    public int backoffTimeoutMax = 0;
    public int downtime = 0;
}
