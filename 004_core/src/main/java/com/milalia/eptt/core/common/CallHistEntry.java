/*
 * Holds one call-history record: the call kind, how it ended, timing, and who took part. Each
 * participant is a plain value holder.
 */
package com.milalia.eptt.core.common;

public class CallHistEntry {

    public static final class CallType {

        public static final int ADHOC = 0;
        public static final int GROUP = 1;
    }

    /**
     * A new record counts as an ad hoc call until a caller sets GROUP.
     */
    public int callType = CallType.ADHOC;
    public int callAnswerType = 0;
    public boolean mobileOriginated = false;
    public boolean missed = false;
    public int endReason = CallEndReason.UNKNOWN;
    public int duration = 0;
    public long timestamp = 0;
    public Participant originator = null;
    /**
     * Stays null until filled, so readers must check before iterating.
     */
    public Participant[] participants = null;
    public int groupId = 0;
    public String groupName = null;

    public static class Participant {
        public int userId = 0;
        public String username;
        public String firstName = null;
        public String lastName = null;
        public String phoneNumber = null;
    }
}
