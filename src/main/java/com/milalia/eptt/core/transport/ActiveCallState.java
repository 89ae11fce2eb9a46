package com.milalia.eptt.core.transport;

/**
 * Calls the call manager reports for a register: the ids of active calls and of recently ended
 * ones, taken at timestamp (ms).
 */
public final class ActiveCallState {
    public int[] activeCallIds;
    public int[] endedCallIds;
    public long timestamp;
}
