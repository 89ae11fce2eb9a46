/*
 * Contract for reading and deleting call history entries by index, with a count and paged reads by
 * offset and count, and for playing, pausing, resuming, skipping and stopping their recordings.
 */
package com.milalia.eptt.rci;

import com.milalia.eptt.core.common.CallHistEntry;

import java.util.List;

/**
 * Call history interface.
 */
public interface CallHistory {
    public int getCallHistoryCount();
    public List getCallHistory(int offset, int count);
    public com.milalia.eptt.core.common.CallHistEntry getCallHistoryEntry(int index);
    public void deleteCallHistoryEntry(int index);
    public void deleteAllCallHistoryEntries();
    public boolean hasRecordings(int index);
    public List getRecordedCallInfo(int index);
    public boolean playCallRecording(int index, int playbackPosition);
    public boolean stopPlayback();
    public boolean pausePlayback();
    public boolean resumePlayback();
    public boolean playbackSkip(boolean forward);
}
