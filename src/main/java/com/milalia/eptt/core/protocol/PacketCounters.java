package com.milalia.eptt.core.protocol;

/**
 * PacketCounters is a report on the packet usage for a client.
 * This tracks the packet count based on outcome.
 */
public final class PacketCounters extends Report {
    /** Total successfully processed packets */
    public int rxCount = 0;
    /** Total successfully transmitted packets */
    public int txCount = 0;
    /** Total errored (bad) packets */
    public int errCount = 0;
    /** Total dropped packets */
    public int dropCount = 0;
}
