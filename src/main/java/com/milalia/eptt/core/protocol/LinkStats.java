package com.milalia.eptt.core.protocol;

/**
 * LinkStats is a general-purpose container for aggregated link stats.
 */
public final class LinkStats {
    /** Start of measurement period */
    public long startTime;
    /** Histogram counters: number of readings falling into each bin */
    public int[] counts;
    /** Histogram bins: value represents the high bin boundary */
    public int[] bins;
}
