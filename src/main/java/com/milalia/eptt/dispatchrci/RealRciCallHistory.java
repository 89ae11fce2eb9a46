/*
 * Adapts a RealCallHistory to the CallHistory interface. Counts, paging, entry lookup and deletion
 * are passed straight through. On top of that it adds queries and playback of recorded talk bursts
 * through an optional DispatchRecordedCallPlayer. The player is supplied after construction with
 * setRecordedCallPlayer; until then every recording and playback method returns false or null and
 * leaves the history alone. Playback resolves a history index to an entry, the entry to its list
 * of recorded bursts, and one burst from that list to the player.
 */
package com.milalia.eptt.dispatchrci;

import com.milalia.eptt.rci.CallHistory;
import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.dispatchcommon.DispatchRecordedCallPlayer;
import com.milalia.eptt.dispatchcommon.RealCallHistory;
import com.milalia.eptt.jcommon.recording.RecordedTalkBurst;

import java.util.ArrayList;
import java.util.List;

public class RealRciCallHistory implements CallHistory {
    private final RealCallHistory callHistory;
    /**
     * Stays null until setRecordedCallPlayer is called; a later call replaces it, and passing null
     * switches the recording features off again.
     */
    private DispatchRecordedCallPlayer recordedCallPlayer = null;

    public RealRciCallHistory(RealCallHistory callHistory) {
        this.callHistory = callHistory;
    }

    public void setRecordedCallPlayer(DispatchRecordedCallPlayer recordedCallPlayer) {
        this.recordedCallPlayer = recordedCallPlayer;
    }

    @Override
    public int getCallHistoryCount() {
        return callHistory.getCount();
    }

    @Override
    public ArrayList getCallHistory(int first, int count) {
        return callHistory.getCallHistory(first, count);
    }

    @Override
    public CallHistEntry getCallHistoryEntry(int index) {
        return callHistory.getEntry(index);
    }

    @Override
    public void deleteCallHistoryEntry(int index) {
        callHistory.deleteEntry(index);
    }

    @Override
    public void deleteAllCallHistoryEntries() {
        callHistory.deleteAllEntries();
    }

    @Override
    public boolean hasRecordings(int _index) {
        if (recordedCallPlayer != null) {
            // When getEntry returns null for the index, no player query is made and the method
            // answers false.
            RealCallHistory.RealCallHistEntry entry = callHistory.getEntry(_index);
            if (entry != null) {
                return recordedCallPlayer.hasRecordedTalkBursts(entry);
            }
        }
        return false;
    }

    @Override
    public List getRecordedCallInfo(int index) {
        if (recordedCallPlayer != null) {
            RealCallHistory.RealCallHistEntry entry = callHistory.getEntry(index);
            if (entry != null) {
                return recordedCallPlayer.getRecordedTalkBursts(entry);
            }
        }
        // null comes back both when no player is set and when the index has no entry, so callers
        // cannot tell these cases apart from the result.
        return null;
    }

    @Override
    public boolean playCallRecording(int _index, int _recordingIndex) {
        if (recordedCallPlayer != null) {
            List list = null;
            RealCallHistory.RealCallHistEntry entry = callHistory.getEntry(_index);
            if (entry != null) {
                list = recordedCallPlayer.getRecordedTalkBursts(entry);
            }

            // Only the upper bound is checked here: with three bursts, _recordingIndex 2 plays the
            // last one while 3 falls through and returns false.
            if (list != null && list.size() > _recordingIndex) {
                // The player hands back a raw list, so the element is cast to RecordedTalkBurst
                // before it is played.
                RecordedTalkBurst burst = (RecordedTalkBurst) list.get(_recordingIndex);
                return recordedCallPlayer.play(burst);
            }
        }
        return false;
    }

    @Override
    public boolean stopPlayback() {
        if (recordedCallPlayer != null) {
            recordedCallPlayer.stop();
            // stop and pause give no result of their own, so true only means a player was present;
            // resume and the skip methods return the player's own answer.
            return true;
        }
        return false;
    }

    @Override
    public boolean pausePlayback() {
        if (recordedCallPlayer != null) {
            recordedCallPlayer.pause();
            return true;
        }
        return false;
    }

    @Override
    public boolean resumePlayback() {
        if (recordedCallPlayer != null) {
            return recordedCallPlayer.resume();
        }
        return false;
    }

    @Override
    public boolean playbackSkip(boolean forward) {
        if (recordedCallPlayer != null) {
            if (forward) {
                return recordedCallPlayer.skipForward();
            } else {
                return recordedCallPlayer.skipReverse();
            }
        }
        return false;
    }
}
