/*
 * Translates MessageManager callbacks into JSON-RPC notifications and broadcasts each one with
 * RcsServer.sendToClients. Every handler fills a new HashMap, wraps it in a JSONRPC2Notification
 * under a fixed method name and sends its string form. The two static-style helpers,
 * receiversToMaps and metadataToList, turn nested arrays into lists of maps that the handlers
 * embed. Optional string fields are left out when null, and Date values are sent as whole seconds
 * by dividing getTime() by 1000. When conversion throws, nothing is sent; some handlers print the
 * stack trace and others drop the failure silently.
 */
package com.milalia.eptt.notify;

import com.milalia.eptt.core.api.MessageManager;
import com.milalia.eptt.core.common.ErrorCode;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageDeliveryStatus;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.core.common.MessageReceiver;
import com.milalia.eptt.core.common.MessageStatus;
import com.milalia.eptt.core.common.MessageStatusMetaData;
import com.milalia.eptt.core.common.MessageType;
import com.milalia.eptt.core.common.MessagingResult;
import com.milalia.eptt.core.common.MessagingTransactionType;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Notification;

import java.util.ArrayList;
import java.util.HashMap;

public final class MessageEventForwarder implements MessageManager.Observer {

    private RcsServer server = null;

    public MessageEventForwarder(RcsServer server) {

        this.server = server;
    }

    @Override
    public final void error(int error, String extra) {

        try {
            HashMap params = new HashMap();

            params.put("error", ErrorCode.getName(error));
            params.put("extra", extra);

            JSONRPC2Notification message = new JSONRPC2Notification("messagingError", params);

            server.sendToClients(message.toString());

        } catch (Exception ex) {
        }
    }

    @Override
    public final void result(int transactionType, int mid, int result) {

        try {
            HashMap params = new HashMap();

            // The transaction type and the result go out as names, while mid stays the raw int so
            // clients can match it to their request.
            params.put("transactionType", MessagingTransactionType.getName(transactionType));
            params.put("mid", mid);
            params.put("result", MessagingResult.getName(result));

            JSONRPC2Notification message = new JSONRPC2Notification("messagingResult", params);

            server.sendToClients(message.toString());

        } catch (Exception ex) {
        }
    }

    /**
     * Builds one map per receiver with uid and username, plus customer only when it is non-null. A
     * null array would throw, so every caller checks for null before calling.
     */
    private static ArrayList receiversToMaps(MessageReceiver[] receivers) {

        // Presized to the array length, since each receiver yields exactly one map.
        ArrayList results = new ArrayList(receivers.length);

        for (int i = 0; i < receivers.length; i++) {

            HashMap params = new HashMap();

            params.put("uid", receivers[i].uid);
            params.put("username", receivers[i].username);

            if (receivers[i].customer != null) {
                params.put("customer", receivers[i].customer);
            }

            results.add(params);
        }
        return results;
    }


    /**
     * Returns null, not an empty list, when the array is null or empty, so the "metadata" entry
     * then holds null. Null elements are skipped, so the list can be shorter than the array.
     */
    private ArrayList metadataToList(MessageMetaData[] messages) {

        ArrayList messageMetaDataList = null;

        if (messages != null && messages.length > 0) {

            messageMetaDataList = new ArrayList();

            for (int i = 0; i < messages.length; i++) {

                if (messages[i] != null) {

                    HashMap message = new HashMap();

                    message.put("mid", messages[i].mid);
                    message.put("fromUid", messages[i].fromUid);
                    message.put("from", messages[i].from);
                    message.put("gid", messages[i].gid);

                    if (messages[i].group != null) {
                        message.put("group", messages[i].group);
                    }

                    if (messages[i].receiverContacts != null) {
                        message.put("receiverContacts", receiversToMaps(messages[i].receiverContacts));
                    }

                    // Integer division truncates to whole seconds: a timestamp of 1,700 ms becomes
                    // 1. A null timestamp throws, and the catch in the calling handler then drops
                    // the whole list.
                    message.put("timestamp", (messages[i].timestamp.getTime() / 1000));
                    message.put("type", MessageType.toString(messages[i].type));
                    message.put("status", MessageStatus.toString(messages[i].status));

                    if (messages[i].summary != null) {
                        message.put("summary", messages[i].summary);
                    }

                    message.put("total", messages[i].total);
                    message.put("received", messages[i].received);
                    message.put("opened", messages[i].opened);

                    messageMetaDataList.add(message);
                }
            }
        }

        return messageMetaDataList;
    }

    /**
     * Paged variant; it shares the "messageList" method name with the hasMore variant below, so
     * clients tell them apart by whether "page" or "hasMore" is present.
     */
    @Override
    public final void list(int totalMessageCount, int unopenedCount, int page,
            MessageMetaData[] messages) {

        try {
            HashMap params = new HashMap();

            params.put("totalMessageCount", totalMessageCount);
            params.put("unopenedCount", unopenedCount);
            params.put("page", page);
            params.put("metadata", metadataToList(messages));

            JSONRPC2Notification message = new JSONRPC2Notification("messageList", params);

            server.sendToClients(message.toString());

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Cursor-style variant: hasMore replaces the page number, and the rest of the payload is built
     * the same way.
     */
    @Override
    public final void list(int totalMessageCount, int unopenedCount, boolean hasMore,
            MessageMetaData[] messages) {

        try {
            HashMap params = new HashMap();

            params.put("totalMessageCount", totalMessageCount);
            params.put("unopenedCount", unopenedCount);
            params.put("hasMore", hasMore);
            params.put("metadata", metadataToList(messages));

            JSONRPC2Notification message = new JSONRPC2Notification("messageList", params);

            server.sendToClients(message.toString());

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends one full message, including its body text, under the method name "message"; sender and
     * receiverGid are always present, and the group, contacts, summary, body and image are added
     * only when non-null.
     */
    @Override
    public final void message(Message messageIn) {

        try {
            HashMap message = new HashMap();

            message.put("mid", messageIn.mid);
            message.put("senderUid", messageIn.senderUid);
            message.put("sender", messageIn.sender);
            message.put("receiverGid", messageIn.receiverGid);

            if (messageIn.receiverGroup != null) {
                message.put("receiverGroup", messageIn.receiverGroup);
            }

            if (messageIn.receiverContacts != null) {
                message.put("receiverContacts", receiversToMaps(messageIn.receiverContacts));
            }

            // Same seconds conversion as in metadataToList; a null timestamp aborts this
            // notification.
            message.put("timestamp", (messageIn.timestamp.getTime() / 1000));
            message.put("type", MessageType.toString(messageIn.type));

            if (messageIn.summary != null) {
                message.put("summary", messageIn.summary);
            }

            if (messageIn.message != null) {
                message.put("message", messageIn.message);
            }

            if (messageIn.imageMessage != null) {
                message.put("imageMessage", messageIn.imageMessage);
            }

            // templateId is always sent, whether or not a template was used.
            message.put("templateId", messageIn.templateId);

            JSONRPC2Notification notification = new JSONRPC2Notification("message", message);
            server.sendToClients(notification.toString());

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Carries only the two counters; failures are dropped without any trace.
     */
    @Override
    public final void notify(int totalMessages, int unopenedMessages) {

        try {
            HashMap params = new HashMap();

            params.put("totalMessages", totalMessages);
            params.put("unopenedMessages", unopenedMessages);

            JSONRPC2Notification message = new JSONRPC2Notification("messageNotify", params);

            server.sendToClients(message.toString());

        } catch (Exception ex) {
        }
    }

    /**
     * Unlike metadataToList, a null or empty array here yields an empty list rather than null, so
     * "metadata" is always a list.
     */
    @Override
    public final void statusList(MessageStatusMetaData[] statusMetaData) {

        try {
            ArrayList messages = new ArrayList();

            if (statusMetaData != null && statusMetaData.length > 0) {

                for (int i = 0; i < statusMetaData.length; i++) {

                    // Null entries are skipped, so the list can hold fewer items than the array.
                    if (statusMetaData[i] != null) {

                        HashMap status = new HashMap();

                        status.put("mid", statusMetaData[i].mid);
                        status.put("total", statusMetaData[i].total);
                        status.put("received", statusMetaData[i].received);
                        status.put("opened", statusMetaData[i].opened);

                        messages.add(status);
                    }
                }
            }

            HashMap params = new HashMap();

            params.put("metadata", messages);

            JSONRPC2Notification message = new JSONRPC2Notification("messageStatusList", params);

            server.sendToClients(message.toString());

        } catch (Exception ex) {
        }
    }

    /**
     * Reports per-receiver delivery for a single message. The receivers array must be non-null;
     * otherwise the loop throws and the catch prints the trace instead of sending.
     */
    @Override
    public final void deliveryStatus(MessageDeliveryStatus statusMetaData) {

        try {
            ArrayList receivers = new ArrayList();

            for (int i = 0; i < statusMetaData.receivers.length; i++) {

                HashMap params = new HashMap();

                params.put("uid", statusMetaData.receivers[i].uid);
                params.put("username", statusMetaData.receivers[i].username);

                if (statusMetaData.receivers[i].customer != null) {
                    params.put("customer", statusMetaData.receivers[i].customer);
                }

                params.put("received", statusMetaData.receivers[i].received);

                // The timestamp is read only when the flag is true, so a receiver with received
                // false may carry a null receivedTimestamp. For example, received true at 90,000
                // ms gives receivedTimestamp 90.
                if (statusMetaData.receivers[i].received) {
                    params.put("receivedTimestamp", statusMetaData.receivers[i].receivedTimestamp.getTime() / 1000);
                }

                params.put("opened", statusMetaData.receivers[i].opened);

                if (statusMetaData.receivers[i].opened) {
                    params.put("openedTimestamp", statusMetaData.receivers[i].openedTimestamp.getTime() / 1000);
                }

                receivers.add(params);
            }

            HashMap params = new HashMap();

            params.put("mid", statusMetaData.mid);
            params.put("receivers", receivers);

            JSONRPC2Notification message = new JSONRPC2Notification("messageDeliveryStatus", params);

            server.sendToClients(message.toString());

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
