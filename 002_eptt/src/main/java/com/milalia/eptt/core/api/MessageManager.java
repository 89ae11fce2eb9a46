package com.milalia.eptt.core.api;

import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageDeliveryStatus;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.core.common.MessageStatusMetaData;
import com.milalia.eptt.core.common.OutgoingMessage;

import java.util.Date;

/**
 * Like the other managers, requests return nothing. Outcomes come back through the Observer,
 * matched by requestId or message id.
 */
public interface MessageManager {

    /**
     * 10223616 equals 9.75 × 1048576, which is 9.75 MiB when counted in bytes.
     */
    int MESSAGE_LENGTH_MAX = 10223616;

    /**
     * getMostRecentMidReq is the only callback here that returns a value, so the observer supplies
     * data to the core as well as receiving it.
     */
    interface Observer {

        /** Error result. */
        void error(int requestId, String errorText);

        /** Response. */
        void result(int requestId, long messageId, int resultCode);

        /** List response. */
        void list(int requestId, int totalResults, boolean last, MessageMetaData[] metaData);

        /** Incoming message. */
        void message(Message message);

        /**
         * Incoming message notification.
         *
         * @param count
         *            unread count
         * @param total
         *            total count
         */
        void notify(int count, int total);

        /** Message status list. */
        void statusList(MessageStatusMetaData[] metaData);

        /** Message delivery status. */
        void deliveryStatus(MessageDeliveryStatus deliveryStatus);

        /** The most recent MID */
        long getMostRecentMidReq();
    }

    /** Register for messaging events. */
    void registerObserver(Observer o);

    /** Request a list of messages. */
    void getMessageList(long mid, Date sinceDate);

    /** Get message. */
    void getMessage(long mid);

    /** Send message. */
    void sendMessage(OutgoingMessage message);

    /** Message is durable, delivered, opened. */
    void statusMessage(long mid, int status);

    /** Mark all messages read. */
    void markAllMessagesAsRead();

    /** Delete all messages. */
    void deleteAllMessages();

    /** Message status list. */
    void getMessageStatusList();

    /** Request message delivery status. */
    void getMessageDeliveryStatus(long mid);

    int getVersion();
}
