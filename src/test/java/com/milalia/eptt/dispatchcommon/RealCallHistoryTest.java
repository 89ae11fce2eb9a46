package com.milalia.eptt.dispatchcommon;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.milalia.eptt.core.common.CallHistEntry;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The service's call history: one SQLite file, loaded into memory by enable. */
class RealCallHistoryTest {
    @TempDir
    Path dir;

    private static CallHistEntry groupCall(int callid, String groupName) {
        CallHistEntry entry = new CallHistEntry();
        entry.callid = callid;
        entry.callType = CallHistEntry.CallType.GROUP;
        entry.timestamp = 1000L + callid;
        entry.groupInfo = new CallHistEntry.GroupInfo(7, groupName, 0, null, 0, null);
        return entry;
    }

    @Test
    void closeAndEnableAgainKeepsOneCopyOfEachEntry() {
        RealCallHistory history = new RealCallHistory(dir.resolve("history.db").toFile());
        history.enable();
        history.addEntry(groupCall(1, "Dispatch"));
        history.close();
        history.enable();
        assertEquals(1, history.getCount());
        history.close();
    }

    @Test
    void aGroupNameOfDigitsReadsBackUnchanged() {
        RealCallHistory history = new RealCallHistory(dir.resolve("history.db").toFile());
        history.enable();
        history.addEntry(groupCall(1, "0042"));
        history.close();
        RealCallHistory reopened = new RealCallHistory(dir.resolve("history.db").toFile());
        reopened.enable();
        assertEquals("0042", reopened.getEntry(1).groupInfo.groupName);
        reopened.close();
    }
}
