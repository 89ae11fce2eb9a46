/*
 * Data holder for message-service replies, with field groups for three reply kinds: a message list
 * with counts and MetaData, one message's content with a hasMore flag, and status details with
 * per-recipient RecipientInfo. It has no logic. Its timestamps are longs, unlike the Date fields
 * in MessageDeliveryStatus.
 */
package com.milalia.eptt.core.common;

public class MessageManagerResponse {

    public int version;
    public int total;
    public int unopened;
    public MetaData[] messages;

    // Message Content
    public boolean hasMore;
    public int mid;
    public MessageContent[] content;

    // Message Status Details
    public MessageStatusMetaData statuses[];
    public RecipientInfo receivers[];

    public static class RecipientInfo {
        public int uid;
        public boolean received;
        public long receivedTimestamp;
        public boolean opened;
        public long openedTimestamp;
    }

    public static class MetaData {
        public int mid;
        public long timestamp;
        public int fromUid;
        public String from;
        public String fromFirst;
        public String fromLast;
        public String fromCustomer;
        /**
         * Stays false unless set.
         */
        public boolean senderNotReceiver = false;
        public int toGid;
        public String toGroup;
        public ContentMetaData[] content;
        public int status;
        public String summary;
        public int total;
        public int received;
        public int opened;
        public MessageParticipant[] receivers;
    }

    public static class ContentMetaData {
        public int id;
        public String type;
    }
}
