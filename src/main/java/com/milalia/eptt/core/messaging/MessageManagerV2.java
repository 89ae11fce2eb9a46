/*
 * Turns each messaging call into an event on the event queue, and when that event runs it checks
 * the inherited enable flags, packs a request object into JSON with a fresh hex nonce, wraps it in
 * a MessageWebRequest tagged with a transaction id, and hands it to the transport. The transport
 * calls back ResponseListener, which parses the JSON reply and picks a handler by transaction id.
 * The handlers convert reply records into observer-facing objects and deliver them as a list,
 * message, delivery status, status list or result. Parse failures and transport errors are mapped
 * to numeric result codes and reported through observer.result with the transaction id and message
 * id. The observer, url, transport and the active, notificationsEnabled and statusListEnabled
 * flags come from the base class.
 */
package com.milalia.eptt.core.messaging;

import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageContent;
import com.milalia.eptt.core.common.MessageDeliveryStatus;
import com.milalia.eptt.core.common.MessageManagerResponse;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.core.common.MessageReceiver;
import com.milalia.eptt.core.common.MessageStatusMetaData;
import com.milalia.eptt.core.eventqueue.EventQueue;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.JsonParser;
import com.milalia.eptt.core.platform.VoicePrivacy;
import com.milalia.eptt.core.transaction.TransactionProcessor;
import com.milalia.eptt.core.webservice.MessageListRequest;
import com.milalia.eptt.core.webservice.MessageRequest;
import com.milalia.eptt.core.webservice.MessageStatusListRequest;
import com.milalia.eptt.core.webservice.SendMessageRequest;
import com.milalia.eptt.core.webservice.StatusAllMessageRequest;
import com.milalia.eptt.core.webservice.StatusMessageRequest;
import com.milalia.eptt.core.webservice.WebserviceFailureResponse;
import com.milalia.eptt.core.webservice.WebserviceRequest;

import java.util.Date;

/* This class handles Message Manager commands sent as web service requests
 * and parses their results.
 */
final public class MessageManagerV2 extends AbstractMessageManager {
    /**
     * Failure codes compared against the code from jsonParser.getLastError in
     * ResponseListener.onResponse, where each is mapped to an observer result value; any other
     * code falls through to result 101.
     */
    private static int ERROR_NONE = 0;
    private static int ERROR_BUSY = 1;
    private static int ERROR_TIMEOUT = 2;
    private static int ERROR_DENIED = 3;
    private static int ERROR_UNKNOWN = 4;

    // Transaction identifiers
    private final static int TRANSACTION_GET_MESSAGE_HEADERS = 0;
    /**
     * Each id is stored in MessageWebRequest.transactionId and read back by ResponseListener to
     * choose how a reply is handled, and it is echoed to observer.result. The ids must stay
     * distinct because dispatch is a chain of equality tests.
     */
    private final static int TRANSACTION_GET_MESSAGE = 1;
    private final static int TRANSACTION_SEND_MESSAGE = 2;
    private final static int TRANSACTION_UPDATE_MESSAGE = 3;
    private final static int TRANSACTION_DELETE_ALL_MESSAGES = 5;
    private final static int TRANSACTION_MARK_ALL_MESSAGES_READ = 4;
    private final static int TRANSACTION_MESSAGE_STATUS_LIST = 6;
    private final static int TRANSACTION_MESSAGE_STATUS = 7;

    // Response handler implementation
    private ResponseListener responseListener = new ResponseListener();

    // JSON parser implementation
    private JsonParser jsonParser;
    /**
     * Supplies a new transaction nonce for every request built here and is also handed to
     * SendMessageRequest when a message is sent.
     */
    private VoicePrivacy voicePrivacy;

    public MessageManagerV2(EventQueue eventQueue, JsonParser parser, VoicePrivacy voicePrivacy,
                            TransactionProcessor transport) {
        // The base class keeps the event queue and transport; every public request below goes
        // through both, first the queue and then the transport.
        super(eventQueue, transport);
        this.jsonParser = parser;
        this.voicePrivacy = voicePrivacy;
    }

    @Override
    public void setSortOrder(final int order) {
        // The work runs later on the event queue, not on the caller's thread, so the outcome
        // reaches the caller only through the observer.
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public void process() {
                if (!active) {
                    observer.error(49, "Messaging");
                    return;
                }

                // Even when messaging is active, this always ends in error 49; the requested order
                // is never used or stored.
                observer.error(49, "v1 only");
            }
        });
    }

    @Override
    public int getSortOrder() {
        // Fixed value that does not depend on any earlier setSortOrder call, since that call never
        // stores anything.
        return 1;
    }

    @Override
    public void getMessageList(final int sender) {
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public void process() {
                if (!active) {
                    observer.error(49, "Messaging");
                    return;
                }

                // As with setSortOrder, this overload never sends a request; it only reports error
                // 49, naming "Messaging" when inactive and "v1 only" otherwise.
                observer.error(49, "v1 only");
            }
        });
    }

    @Override
    public void getMessageList(final int sender, final Date timestamp) {
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public void process() {
                // Checks run in a fixed order: inactive messaging gives error 49, then disabled
                // notifications gives error 33 with the method name. Only when both pass is a
                // request built.
                if (!active) {
                    observer.error(49, "Messaging");
                    return;
                }
                if (!notificationsEnabled) {
                    observer.error(33, "getMessageList");
                    return;
                }

                // Build the message request
                MessageListRequest request = new MessageListRequest(sender, timestamp);
                // A new nonce is fetched for each request and sent as a hex string next to the
                // packed request.
                WebserviceRequest message = new WebserviceRequest(request, Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                String body = jsonParser.packWebserviceRequest(message);

                // Build the web request
                MessageWebRequest req = new MessageWebRequest(body);
                // No message id is given, so messageId stays -1 and a failed reply reports -1 as
                // the message. A successful reply is routed to buildMessageList.
                req.transactionId = TRANSACTION_GET_MESSAGE_HEADERS;
                req.setHeaders(WebserviceRequest.getHeaders(true));

                // Enqueue the web request
                transport.enqueue(req);
            }
        });
    }

    @Override
    public void getMessage(final int message) {
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public void process() {
                if (!active) {
                    observer.error(49, "Messaging");
                    return;
                }
                if (!notificationsEnabled) {
                    observer.error(33, "getMessage");
                    return;
                }

                // Build the message request
                MessageRequest request = new MessageRequest("getMessage", message);
                // The "getMessage" name and the message id go into a MessageRequest; the same
                // class is reused for delivery status with a different name.
                WebserviceRequest request2 = new WebserviceRequest(request, Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                String body = jsonParser.packWebserviceRequest(request2);

                // Build the web request
                MessageWebRequest req = new MessageWebRequest(body, message);
                // The message id is stored on the web request as well, so a failed reply can still
                // name the message. A successful reply goes to deliverMessage.
                req.transactionId = TRANSACTION_GET_MESSAGE;
                req.setHeaders(WebserviceRequest.getHeaders(true));

                // Enqueue the web request
                transport.enqueue(req);
            }
        });
    }

    @Override
    public void sendMessage(final Message message) {
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public void process() {
                if (!active) {
                    observer.error(49, "Messaging");
                    return;
                }
                if (!notificationsEnabled) {
                    observer.error(33, "sendMessage");
                    return;
                }

                Debug.debug0(8, "MMv2: sendMessage");

                // Build the message request
                SendMessageRequest request = new SendMessageRequest(voicePrivacy, message);
                // SendMessageRequest receives voicePrivacy along with the message, so it has what
                // it needs to build its own request data.
                WebserviceRequest request2 = new WebserviceRequest(request, Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                String body = jsonParser.packWebserviceRequest(request2);

                // Build the web request
                MessageWebRequest req = new MessageWebRequest(body);
                // On success the observer gets result 0 together with the mid taken from the
                // reply, since the request itself carries no message id.
                req.transactionId = TRANSACTION_SEND_MESSAGE;
                req.setHeaders(WebserviceRequest.getHeaders(true));

                // Enqueue the web request
                transport.enqueue(req);
            }
        });
    }

    @Override
    public void statusMessage(final int mid, final int status) {
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public void process() {
                if (!active) {
                    observer.error(49, "Messaging");
                    return;
                }
                if (!notificationsEnabled) {
                    observer.error(33, "statusMessage");
                    return;
                }

                Debug.debug3(8, "MMv2: statusMessage: mid=", Integer.toString(mid), ", status=",  Integer.toString(status));

                // Build the message request
                StatusMessageRequest request = new StatusMessageRequest(mid, status);
                WebserviceRequest request2 = new WebserviceRequest(request, Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                String body = jsonParser.packWebserviceRequest(request2);

                // Build the web request
                MessageWebRequest req = new MessageWebRequest(body, mid);
                // On success the reported mid comes from the reply, not from the mid passed in
                // here; the stored mid is used only on the failure paths.
                req.transactionId = TRANSACTION_UPDATE_MESSAGE;
                req.setHeaders(WebserviceRequest.getHeaders(true));

                // Enqueue the web request
                transport.enqueue(req);
            }
        });
    }

    @Override
    public void deleteAllMessages() {
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public void process() {
                if (!active) {
                    observer.error(49, "Messaging");
                    return;
                }
                if (!notificationsEnabled) {
                    observer.error(33, "deleteAllMessages");
                    return;
                }

                Debug.debug0(8, "MMv2: deleteAllMessages");

                // Build the message request
                StatusAllMessageRequest request = new StatusAllMessageRequest(2);
                // StatusAllMessageRequest is shared with markAllMessagesAsRead; only its
                // constructor argument differs, 2 here and 1 there.
                WebserviceRequest request2 = new WebserviceRequest(request, Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                String body = jsonParser.packWebserviceRequest(request2);

                // Build the web request
                MessageWebRequest req = new MessageWebRequest(body);
                // A successful reply carries nothing useful, so ResponseListener answers with an
                // empty list of zero total, zero unopened, no more pages and a null array.
                req.transactionId = TRANSACTION_DELETE_ALL_MESSAGES;
                req.setHeaders(WebserviceRequest.getHeaders(true));

                // Enqueue the web request
                transport.enqueue(req);
            }
        });
    }

    @Override
    public void markAllMessagesAsRead() {
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public void process() {
                if (!active) {
                    observer.error(49, "Messaging");
                    return;
                }
                if (!notificationsEnabled) {
                    observer.error(33, "markAllMessagesAsRead");
                    return;
                }

                Debug.debug0(8, "MMv2: markAllAsRead");

                // Build the message request
                StatusAllMessageRequest request = new StatusAllMessageRequest(1);
                WebserviceRequest request2 = new WebserviceRequest(request, Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                String body = jsonParser.packWebserviceRequest(request2);

                // Build the web request
                MessageWebRequest req = new MessageWebRequest(body);
                // On success the observer gets result 0 for this transaction with message id -1,
                // since the request names no single message.
                req.transactionId = TRANSACTION_MARK_ALL_MESSAGES_READ;
                req.setHeaders(WebserviceRequest.getHeaders(true));

                // Enqueue the web request
                transport.enqueue(req);
            }
        });

    }

    @Override
    public void getMessageStatusList() {
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public void process() {
                // Unlike the message calls, this checks only statusListEnabled and not active, so
                // it can run while messaging is inactive.
                if (!statusListEnabled) {
                    observer.error(33, "getMessageStatusList");
                    return;
                }

                // Build the request
                MessageStatusListRequest request = new MessageStatusListRequest();
                WebserviceRequest request2 = new WebserviceRequest(request, Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                String body = jsonParser.packWebserviceRequest(request2);

                // Build the web request
                MessageWebRequest req = new MessageWebRequest(body);
                // On success the parsed statuses array is passed to observer.statusList unchanged.
                req.transactionId = TRANSACTION_MESSAGE_STATUS_LIST;
                req.setHeaders(WebserviceRequest.getHeaders(true));

                // Enqueue the web request
                transport.enqueue(req);
            }
        });
    }

    @Override
    public void getMessageDeliveryStatus(final int mid) {
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public void process() {
                // Gated only by statusListEnabled, like getMessageStatusList; the active flag is
                // not consulted.
                if (!statusListEnabled) {
                    observer.error(33, "getMessageDeliveryStatus");
                    return;
                }

                Debug.debug0(8, "MMv2: getMessageStatus");

                // Build the message request
                MessageRequest request = new MessageRequest("getMessageDeliveryStatus", mid);
                WebserviceRequest request2 = new WebserviceRequest(request, Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                String body = jsonParser.packWebserviceRequest(request2);

                // Build the web request
                MessageWebRequest req = new MessageWebRequest(body, mid);
                // A successful reply goes to deliverStatus, which uses the mid from the reply
                // rather than the one stored here.
                req.transactionId = TRANSACTION_MESSAGE_STATUS;
                req.setHeaders(WebserviceRequest.getHeaders(true));

                // Enqueue the web request
                transport.enqueue(req);
            }
        });
    }

    @Override
    public int getVersion() {
        // Fixed at 2; getMessageList(int) and setSortOrder report "v1 only" from this
        // implementation.
        return 2;
    }

    /**
     * Copies each reply record into a new MessageMetaData, renaming toGid and toGroup to gid and
     * group and receivers to receiverContacts, then calls observer.list. A null or empty input
     * leaves dst_metas null, so the observer gets a null array instead of an empty one.
     */
    private void buildMessageList(int total, int unopened, MessageManagerResponse.MetaData[] src_metas, boolean hasMore) {
        // Build a message list that we can deliver via the observer
        MessageMetaData[] dst_metas = null;
        if (src_metas != null && src_metas.length > 0) {
            dst_metas = new MessageMetaData[src_metas.length];
            for (int i = 0; i < src_metas.length; i++) {
                dst_metas[i] = new MessageMetaData();
                dst_metas[i].mid           = src_metas[i].mid;
                dst_metas[i].fromUid       = src_metas[i].fromUid;
                dst_metas[i].from          = src_metas[i].from;
                dst_metas[i].gid           = src_metas[i].toGid;
                dst_metas[i].group         = src_metas[i].toGroup;
                // Reply timestamps are in seconds and Date wants milliseconds; for example 1500
                // becomes new Date(1500000). The 1000L keeps the multiplication in long
                // arithmetic.
                dst_metas[i].timestamp     = new Date(src_metas[i].timestamp * 1000L);
                dst_metas[i].status        = src_metas[i].status;
                dst_metas[i].summary       = src_metas[i].summary;
                dst_metas[i].total         = src_metas[i].total;
                dst_metas[i].received      = src_metas[i].received;
                dst_metas[i].opened        = src_metas[i].opened;
                dst_metas[i].receiverContacts = src_metas[i].receivers;

                // Without content the type bits are never set, and the record keeps whatever type
                // value MessageMetaData starts with.
                if (src_metas[i].content == null) {
                    continue;
                }

                // Indicate any types of content included with the message
                for (int j = 0; j < src_metas[i].content.length; j++) {
                   // Builds a bitmask in type: text/plain sets 1 and image/jpeg sets 2, so a
                   // message with both gives 3. Any other content type leaves the mask unchanged.
                   if ("text/plain".equals(src_metas[i].content[j].type)) {
                       dst_metas[i].type |= 1;
                   }
                   else if ("image/jpeg".equals(src_metas[i].content[j].type)) {
                       dst_metas[i].type |= 2;
                   }
                }
            }
        }
        observer.list(total, unopened, hasMore, dst_metas);
    }

    /**
     * Builds one Message from the fields of a getMessage reply and hands it to observer.message;
     * the timestamp is converted from seconds to milliseconds as in buildMessageList.
     */
    private void deliverMessage(int mid, long timestamp, int senderUid, String sender, int receiverGid, String receiverGroup,
                                MessageReceiver[] receiverContacts, String summary, MessageContent[] content) {
        Message message = new Message();

        message.mid = mid;
        message.senderUid = senderUid;
        message.sender = sender;
        message.receiverGid = receiverGid;
        message.receiverGroup = receiverGroup;
        message.receiverContacts = receiverContacts;
        message.timestamp = new Date(timestamp * 1000L);
        message.summary = summary;

        // Each part sets its bit in type and its data into message or imageMessage. If two parts
        // share a type, the later part's data overwrites the earlier one.
        if (content != null) {
            for (int i = 0; i < content.length; i++) {
                if ("text/plain".equals(content[i].type)) {
                    message.type |= 1;
                    message.message = content[i].data;
                }
                else if ("image/jpeg".equals(content[i].type)) {
                    message.type |= 2;
                    message.imageMessage = content[i].data;
                }
            }
        }

        observer.message(message);
    }

    /**
     * Converts the recipient records of a delivery status reply into MessageDeliveryStatus. With a
     * null array, receivers is left as the object's own default rather than an empty array.
     */
    private void deliverStatus(int mid, MessageManagerResponse.RecipientInfo[] src_ri) {
        MessageDeliveryStatus dst_ds = new MessageDeliveryStatus();

        dst_ds.mid = mid;

        if (src_ri != null) {
            dst_ds.receivers = new MessageDeliveryStatus.RecipientInfo[src_ri.length];
            for (int i = 0; i < src_ri.length; i++) {
                dst_ds.receivers[i] = new MessageDeliveryStatus.RecipientInfo();

                dst_ds.receivers[i].uid = src_ri[i].uid;
                dst_ds.receivers[i].username = src_ri[i].username;
                dst_ds.receivers[i].customer = src_ri[i].customer;
                dst_ds.receivers[i].received = src_ri[i].received;
                // Both timestamps go from seconds to milliseconds without a zero check, so a 0
                // from the reply becomes new Date(0), not a missing time.
                dst_ds.receivers[i].receivedTimestamp = new Date(src_ri[i].receivedTimestamp * 1000L);
                dst_ds.receivers[i].opened = src_ri[i].opened;
                dst_ds.receivers[i].openedTimestamp = new Date(src_ri[i].openedTimestamp * 1000L);
            }
        }

        observer.deliveryStatus(dst_ds);
    }

    /* These methods parse the results of web transactions */
    final class ResponseListener implements TransactionProcessor.TransactionListener {
        /**
         * Explicit handle on the enclosing manager, used for its parser, helper methods and
         * observer.
         */
        private MessageManagerV2 owner = MessageManagerV2.this;

        @Override
        public void onResponse(TransactionProcessor.Transaction trn, byte[] data) {
            // Decodes the reply bytes with the platform default charset before parsing.
            String json = new String(data);
            String except = null;
            MessageManagerResponse results = null;

            Debug.debug1(32, "MMv2: parseResults: ", json);

            // A parse exception is logged and its text kept for the debug line; results stays
            // null, so control takes the failure branch below.
            try {
                results = owner.jsonParser.parseMessageManagerResponse(json);
            } catch (Exception e) {
                Debug.exception(e);
                except = e.toString();
            }

            if (results == null) {
                // Failure path: the code comes from the parser's last error, or ERROR_UNKNOWN when
                // none is available. For example a code of 2 (timeout) maps to result 5, 1 to 3, 3
                // to 4, 0 to 100 and anything else stays 101.
                WebserviceFailureResponse.Failure response = owner.jsonParser.getLastError();
                int code = MessageManagerV2.ERROR_UNKNOWN;

                if (response != null) {
                    code = response.code;
                }

                // The cast holds for transactions built by this class, all of which are
                // MessageWebRequest; unlike onError there is no instanceof test here.
                MessageWebRequest wreq = (MessageWebRequest)trn;

                int result = 101;

                Debug.debug3(1, "MMv2: code: ", code, ": ", except);

                if (code == MessageManagerV2.ERROR_NONE) {
                    result = 100;
                }
                else if (code == MessageManagerV2.ERROR_BUSY) {
                    result = 3;
                }
                else if (code == MessageManagerV2.ERROR_TIMEOUT) {
                    result = 5;
                }
                else if (code == MessageManagerV2.ERROR_DENIED) {
                    result = 4;
                }

                owner.observer.result(wreq.transactionId, wreq.messageId, result);
                return;
            }

            // Process the successful parsed result
            if (trn.transactionId == TRANSACTION_GET_MESSAGE_HEADERS) {
                owner.buildMessageList(results.total, results.unopened, results.messages, results.hasMore);
            }
            else if (trn.transactionId == TRANSACTION_GET_MESSAGE) {
                owner.deliverMessage(results.mid, results.timestamp, results.fromUid,
                                     results.from, results.toGid, results.toGroup,
                                     results.toContacts, results.summary, results.content);
            }
            else if (trn.transactionId == TRANSACTION_MESSAGE_STATUS_LIST) {
                MessageStatusMetaData[] statuses = results.statuses;
                owner.observer.statusList(statuses);
            }
            else if (trn.transactionId == TRANSACTION_MESSAGE_STATUS) {
                owner.deliverStatus(results.mid, results.receivers);
            }
            else if (trn.transactionId == TRANSACTION_SEND_MESSAGE ||
                     trn.transactionId == TRANSACTION_UPDATE_MESSAGE) {
                // Send and single-message update share this branch and both report result 0 with
                // the mid from the reply.
                owner.observer.result(trn.transactionId, results.mid, 0);
            }
            // These responses carry no data, so key off the transaction and send a result or list.
            else if (trn.transactionId == TRANSACTION_DELETE_ALL_MESSAGES) {
                // Deleting everything is reported as an empty message list rather than as a
                // result.
                owner.observer.list(0, 0, false, null);
            }
            else if (trn.transactionId == TRANSACTION_MARK_ALL_MESSAGES_READ) {
                owner.observer.result(trn.transactionId, -1, 0);
            }
        }

        @Override
        public void onError(TransactionProcessor.Transaction trn, int code, String result) {
            // Transport-level failures map to observer results: code 5 gives 100, codes 3, 4 and 7
            // give 1, and any other code gives 101.
            Debug.debug3(8, "MMv2: error: ", Integer.toString(code), ":", result);

            // Since this is an error, we dig into the transaction to rebuild the appropriate defaults
            int transaction = trn.transactionId;
            int message = -1;
            // A transaction of another type reports message id -1, the same value used when a
            // MessageWebRequest was built without a message id.
            if (trn instanceof MessageWebRequest) {
                message = ((MessageWebRequest)trn).messageId;
            }

            if (code == 5) {
                owner.observer.result(transaction, message, 100);
                return;
            }
            if (code == 4 || code == 3 || code == 7) {
                owner.observer.result(transaction, message, 1);
                return;
            }

            owner.observer.result(transaction, message, 101);
        }
    }

    /* Generic HTTP transaction */
    public final class MessageWebRequest extends TransactionProcessor.EschatTransaction {
        /**
         * Defaults to -1 when the single-argument constructor is used. Failure reports pass this
         * value as the message id.
         */
        public int messageId = -1;

        public MessageWebRequest(String query, int message) {
            // Every request goes to the inherited url with this instance's responseListener.
            // Because the class is inner, a request can only be built through a MessageManagerV2.
            super(url, query, true, responseListener);
            this.messageId = message;
        }

        public MessageWebRequest(String query) {
            super(url, query, true, responseListener);
        }
    }
}
