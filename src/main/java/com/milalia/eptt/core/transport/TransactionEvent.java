package com.milalia.eptt.core.transport;

/**
 * Four traffic counters, each starting at 0. Nothing here keeps them consistent with each other.
 */
public final class TransactionEvent extends TransactionInfo{

    public int sent = 0;
    public int received = 0;
    public int errors = 0;
    public int dropped = 0;
}
