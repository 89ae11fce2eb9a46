package com.milalia.eptt.jcommon.messaging;

public class ThreadedMessageContextInfo {

    // context descriptor: { gid, [uid], total, unopened, new, lastseenmessage, lastseenposition }

    public long contextId;

    /**
     * Every int field starts at -1, so -1 means never set, not zero.
     */
    public int gid = -1;                        // group id if group
    public int [] uids = null;                  // user ids
    public int totalCount = -1;                 // Total message count
    public int unopenedCount = -1;              // Unopened message count
    public int newCount = -1;                   // New message count

    public LastSeenMessage lastSeenMessage = null;
    /**
     * Separate from lastSeenMessage.position; nothing here keeps the two in step.
     */
    public int lastSeenPos = -1;

}
