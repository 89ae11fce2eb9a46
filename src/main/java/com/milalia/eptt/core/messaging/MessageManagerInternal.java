/*
 * Turns app messaging requests into JSON webservice transactions and reports their outcomes to one
 * observer. The requests are list, fetch, send, per-message status, bulk read or delete, status
 * list and delivery status. Each public request enqueues a task-queue event that, when it runs,
 * checks the enabled, allowed and status-list flags, validates its arguments, and packs a request
 * with a fresh transaction nonce. It then hands a Transaction to the transaction processor,
 * dropping it if one of the same type and mid is already current or queued. Replies return through
 * the shared TransactionCallback: onData dispatches parsed results by transaction type, while
 * onFailure maps processor errors to result codes, and both then recompute the list-pending flag.
 * The first list sync waits for a real observer and, on a webservice error other than code 5, is
 * retried once.
 */
package com.milalia.eptt.core.messaging;

import com.milalia.eptt.core.api.MessageManager;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageContent;
import com.milalia.eptt.core.common.MessageDeliveryStatus;
import com.milalia.eptt.core.common.MessageManagerResponse;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.core.common.MessageParticipant;
import com.milalia.eptt.core.common.MessageStatusMetaData;
import com.milalia.eptt.core.common.MessagingTransactionType;
import com.milalia.eptt.core.common.NetworkType;
import com.milalia.eptt.core.common.OutgoingMessage;
import com.milalia.eptt.core.common.TransactionProcessorError;
import com.milalia.eptt.core.events.EventQueue;
import com.milalia.eptt.core.listcache.ListCache;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.JsonParser;
import com.milalia.eptt.core.platform.Network;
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
import java.util.Iterator;

public class MessageManagerInternal implements MessageManager {
    /**
     * Each Transaction reads this at construction, so setUrl must run before request events
     * execute; a later change affects only transactions built afterwards.
     */
    private String url = null;
    /**
     * One handler is shared by every Transaction this manager builds, so every reply and failure
     * comes back through parseResults or the failure mapping below.
     */
    private final TransactionCallback responseCallback = new TransactionCallback();
    private final NoOpObserver noOpObserver = new NoOpObserver();
    /**
     * Never null, because registerObserver(null) falls back to the no-op observer; dispatch code
     * therefore calls it without checks.
     */
    private Observer observer = noOpObserver;

    private final Network network;
    private final JsonParser jsonParser;
    private final VoicePrivacy voicePrivacy;
    private final EventQueue taskQueue;
    private final TransactionProcessor transactionProcessor;
    private final ListCache groupListProvider;

    /**
     * Starts false, so every request event reports error 49 until setEnabled(true). allowed starts
     * true, and while it is false most requests answer with result code 5.
     */
    private boolean enabled = false;
    private boolean allowed = true;
    private boolean statusListEnabled = false;
    private boolean blockingEnabled = false;

    /**
     * firstListPending means the initial list sync is wanted but not finished. It drives the
     * deferred fetch in registerObserver, the single retry and the status-list kickoff in
     * parseResults. messageListPending records whether a list transaction is current or queued.
     */
    private boolean firstListPending = false;
    private boolean messageListPending = false;

    /**
     * Discards every callback. startFirstListFetch refuses to fetch while this observer is
     * installed, so its most-recent mid of 0 is not used there.
     */
    private static final class NoOpObserver implements Observer {
        public final void error(int code, String text) {}
        public final void result(int type, long mid, int code) {}
        public final void list(int total, int unopened, boolean hasMore, MessageMetaData[] messageMetaDatas) {}
        public final void message(Message message) {}
        public final void notify(int event, int update) {}
        public final void statusList(MessageStatusMetaData[] messageStatusMetaDatas) {}
        public final void deliveryStatus(MessageDeliveryStatus messageDeliveryStatus) {}
        public final long getMostRecentMidReq() { return 0L; }
    }

    @Override
    public void registerObserver(Observer newObserver) {
        if (newObserver != null) {
            observer = newObserver;
            if (firstListPending) {
                Debug.debug0(8,"MM: Observer registered. Do first time list fetch");
                startFirstListFetch();
            }
        } else {
            observer = noOpObserver;
        }
    }

    public final void setUrl(String url) {
        Debug.debug1(32,"MM: setUrl: ", url);
        this.url = url;
    }

    public final void setEnabled(boolean enable) {
        enabled = enable;
    }

    public final void setAllowed(boolean allow) {
        allowed = allow;
    }

    public final void setStatusListEnabled(boolean statusListEnabled) {
        this.statusListEnabled = statusListEnabled;
    }

    public final void setBlockingEnabled(boolean blockingEnabled) {
        this.blockingEnabled = blockingEnabled;
    }

    /**
     * Both queue notifications recompute messageListPending, so pendingGetMessageList follows the
     * processor's queue.
     */
    public final void onQueueChanged() {
        updatePendingFlag();
    }

    public final void onQueueUpdated() {
        updatePendingFlag();
    }

    /**
     * Notifications are dropped silently while messaging is not allowed.
     */
    public final void notifyObserver(int event, int update) {
        boolean isAllowed = allowed;
        if (isAllowed) {
            observer.notify(event, update);
        }
    }

    public final void fetchStatusListIfAllowed() {
        boolean isAllowed = allowed;
        boolean isStatusListEnabled = statusListEnabled;

        // Both flags must be set. The queued request still checks enabled when it runs.
        if (isAllowed & isStatusListEnabled) {
            getMessageStatusList();
        }
    }

    public final void startFirstListFetch() {
        // The flag is set before the observer check so that a later registerObserver can resume
        // the fetch.
        firstListPending = true;

        if (observer == null || observer == noOpObserver) {
            Debug.debug0(2,"MM: wait for app observer to do first message list fetch");
            return;
        }

        getMessageList(observer.getMostRecentMidReq(), null);
    }

    public MessageManagerInternal(EventQueue eventQueue, Network networkGlue, JsonParser jsonParser,
                                  VoicePrivacy voicePrivacy, TransactionProcessor transactionProcessor,
                                  ListCache groupListProvider) {
        this.taskQueue = eventQueue;
        this.network = networkGlue;
        this.transactionProcessor = transactionProcessor;
        this.jsonParser = jsonParser;
        this.voicePrivacy = voicePrivacy;
        this.groupListProvider = groupListProvider;
    }

    /**
     * Work runs later as a task-queue event, so enabled and allowed are read when the event
     * executes, not when this is called. Result type 0 reports code 5 when not allowed and code 4
     * for an out-of-range sinceMid.
     */
    public void getMessageList(final long sinceMid, final Date since) {
        taskQueue.enqueue(new EventQueue.Event() {
            public final void execute() {
                if(!enabled) {
                    observer.error(49, "Messaging");
                    return;
                }

                if(!allowed) {
                    observer.result(0, sinceMid, 5);
                    return;
                }

                // The mid travels as an int, so values outside 0..Integer.MAX_VALUE are rejected
                // before the cast. For example, 3000000000 gets code 4 instead of wrapping to a
                // negative number.
                if (sinceMid < 0 || sinceMid > Integer.MAX_VALUE) {
                    Debug.debug0(2,"MM: getMessage: invalid sinceMid");
                    observer.result(0, sinceMid, 4);
                    return;
                }

                Debug.debug1(64,"MM: getMessageList sinceMid=",sinceMid);

                // since is sent as whole seconds, or 0 when null; a Date 90500 ms after the epoch
                // becomes 90. Every request carries a new nonce from voicePrivacy, as a hex
                // string.
                WebserviceRequest request = new WebserviceRequest(new MessageListRequest("getMessageList", (int)sinceMid,
                        (since == null ? 0 : since.getTime() / 1000), 100), Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                // sinceMid doubles as the transaction mid, so a second list request from the same
                // mid is dropped while the first is current or queued, even if its since date
                // differs.
                Transaction transaction = new Transaction(jsonParser.packWebserviceRequest(request), (int)sinceMid);
                transaction.type = 0;

                if (!isDuplicate(transaction)) {
                    transactionProcessor.addTransaction(transaction);
                    // A list transaction is now queued, so pendingGetMessageList is refreshed at
                    // once rather than waiting for a queue callback.
                    updatePendingFlag();
                } else {
                    Debug.debug1(2,"MM: duplicate getMessageList sinceMid=",sinceMid);
                }
            }
        });
    }

    /**
     * Uses the same gating order and mid range rule as the list request; results use type 1 and
     * carry the requested mid.
     */
    public void getMessage(final long mid) {
        taskQueue.enqueue(new EventQueue.Event() {
            public final void execute() {
                if(!enabled) {
                    observer.error(49, "Messaging");
                    return;
                }

                if(!allowed) {
                    observer.result(1, mid, 5);
                    return;
                }

                if (mid < 0 || mid > Integer.MAX_VALUE) {
                    Debug.debug0(2,"MM: getMessage: invalid mid");
                    observer.result(1, mid, 4);
                    return;
                }

                WebserviceRequest request = new WebserviceRequest(new MessageRequest("getMessage", (int)mid), Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                Transaction transaction = new Transaction(jsonParser.packWebserviceRequest(request), (int)mid);
                transaction.type = 1;

                if (!isDuplicate(transaction)) {
                    transactionProcessor.addTransaction(transaction);
                } else {
                    Debug.debug1(2,"MM: duplicate getMessage mid=", mid);
                }
            }
        });
    }

    /**
     * Destination and content are checked before packing. A failure reports type 2 with mid -1 and
     * code 5 if the group does not take messages, 105 if the group is blocked while blocking is
     * enabled, or 3 if there is no usable destination, no content, or the content is too large.
     */
    public void sendMessage(final OutgoingMessage message) {
        taskQueue.enqueue(new EventQueue.Event() {
            public final void execute() {
                if(!enabled) {
                    observer.error(49, "Messaging");
                    return;
                }

                if(!allowed) {
                    observer.result(2, -1, 5);
                    return;
                }

                boolean isValidDest = false;

                // If we have a destination group, make sure we're allowed to send messages to that group,
                // and if it is blocked
                if (message.toGid > 0) {
                    isValidDest = true;
                    // A null group list, or a gid missing from it, still counts as a valid
                    // destination; only a found entry can refuse the send.
                    GroupList groupList = groupListProvider.getGroups();
                    GroupList.Entry entry = null;
                    if (groupList != null){
                        entry = groupList.getEntryByGid(message.toGid);
                    }
                    if (entry != null) {
                        if (!entry.rxMessages) {
                            observer.result(2, -1, 5);
                            return;
                        }
                        if (blockingEnabled && entry.blocked) {
                            observer.result(2, -1, 105);
                            return;
                        }
                    }
                }

                // Contacts are used only when no group qualified. The array must hold fewer than
                // 128 uids, each positive; {5, 0} fails at the second uid and 128 uids fail
                // outright. An empty array passes this check.
                if (!isValidDest) {
                    if (message.toUids != null) {
                        isValidDest = true;
                        int count = message.toUids.length;
                        if (count >= 128) {
                            isValidDest = false;
                        }
                        for (int i = 0; i < count && isValidDest; i++) {
                            isValidDest = (message.toUids[i] > 0);
                        }
                    }
                }

                // Whichever destination passed, at least one of text or image must be present.
                if (isValidDest) {
                    isValidDest = (message.text != null || message.image != null);
                }

                if (!isValidDest) {
                    Debug.debug0(2, "MM: sendMessage: no valid group or contacts to send to, or no content included");
                    observer.result(2, -1, 3);
                    return;
                }

                // Size is the sum of both parts' byte lengths in the platform default charset, so
                // multi-byte text counts for more than its character length.
                int len = 0;
                if (message.text != null) {
                    len += message.text.getBytes().length;
                }
                if (message.image != null) {
                    len += message.image.getBytes().length;
                }

                if (len > 10223616) {
                    Debug.debug1(2, "sendMessage: message length exceeds maximum: ", len);
                    observer.result(2, -1, 3);
                    return;
                }

                Debug.debug0(8,"MMv2: sendMessage");
                WebserviceRequest request = new WebserviceRequest(new SendMessageRequest(voicePrivacy, message), Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                // Sends carry no mid (it stays -1) and skip the duplicate check, so identical
                // sends are each queued.
                Transaction transaction = new Transaction(jsonParser.packWebserviceRequest(request));
                transaction.type = 2;
                transactionProcessor.addTransaction(transaction);
            }
        });
    }

    /**
     * Changes one message's status; results use type 3 with the same mid range rule. Duplicates
     * are judged on type and mid alone, so a second request for the same mid with a different
     * status is dropped while the first is pending.
     */
    public void statusMessage(final long mid, final int status) {
        taskQueue.enqueue(new EventQueue.Event() {
            public final void execute() {
                if(!enabled) {
                    observer.error(49, "Messaging");
                    return;
                }

                if(!allowed) {
                    observer.result(3, mid, 5);
                    return;
                }

                if (mid < 0 || mid > Integer.MAX_VALUE) {
                    Debug.debug0(2,"MM: statusMessage: invalid mid");
                    observer.result(3, mid, 4);
                    return;
                }

                Debug.debug3(8,"MMv2: statusMessage: mid=",mid, ", status=",status);
                WebserviceRequest request = new WebserviceRequest(new StatusMessageRequest("statusMessage", (int)mid, status), Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                Transaction transaction = new Transaction(jsonParser.packWebserviceRequest(request), (int)mid);
                transaction.type = 3;

                if (!isDuplicate(transaction)) {
                    transactionProcessor.addTransaction(transaction);
                } else {
                    Debug.debug1(2,"MM: duplicate statusMessage mid=",mid);
                }
            }
        });
    }

    /**
     * Bulk status request with value 2. Success is reported as an empty list (total 0, no
     * messages) rather than as a result.
     */
    public void deleteAllMessages() {
        taskQueue.enqueue(new EventQueue.Event() {
            public final void execute() {
                if(!enabled) {
                    observer.error(49, "Messaging");
                    return;
                }

                if(!allowed) {
                    observer.result(5, -1, 5);
                    return;
                }

                Debug.debug0(8, "MMv2: deleteAllMessages");
                WebserviceRequest request = new WebserviceRequest(new StatusAllMessageRequest("statusAllMessages", 2), Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                Transaction transaction = new Transaction(jsonParser.packWebserviceRequest(request));
                transaction.type = 5;
                transactionProcessor.addTransaction(transaction);
            }
        });
    }

    /**
     * Same bulk request with value 1; success reports result type 4 with mid -1.
     */
    public void markAllMessagesAsRead() {
        taskQueue.enqueue(new EventQueue.Event() {
            public final void execute() {
                if(!enabled) {
                    observer.error(49, "Messaging");
                    return;
                }

                if(!allowed) {
                    observer.result(4, -1, 5);
                    return;
                }

                Debug.debug0(8, "MMv2: markAllAsRead");
                WebserviceRequest request = new WebserviceRequest(new StatusAllMessageRequest("statusAllMessages", 1), Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                Transaction transaction = new Transaction(jsonParser.packWebserviceRequest(request));
                transaction.type = 4;
                transactionProcessor.addTransaction(transaction);
            }
        });
    }

    // This sends a request to get the status of all of our messages.
    public void getMessageStatusList() {
        // Gated by enabled and statusListEnabled but not by allowed. The reply reaches
        // observer.statusList.
        taskQueue.enqueue(new EventQueue.Event() {
            public final void execute() {
                if(!enabled) {
                    observer.error(49, "Messaging");
                    return;
                }

                if(!statusListEnabled) {
                    observer.result(6, -1, 5);
                    return;
                }

                WebserviceRequest request = new WebserviceRequest(new MessageStatusListRequest("getStatusList"), Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                Transaction transaction = new Transaction(jsonParser.packWebserviceRequest(request));
                transaction.type = 6;
                transactionProcessor.addTransaction(transaction);
            }
        });
    }

    /**
     * Checks only statusListEnabled and then the mid range. A repeat request for the same mid is
     * dropped while one is pending.
     */
    public void getMessageDeliveryStatus(final long mid) {
        taskQueue.enqueue(new EventQueue.Event() {
            public final void execute() {
                if(!statusListEnabled) {
                    observer.result(7, mid, 5);
                    return;
                }

                if (mid < 0 || mid > Integer.MAX_VALUE) {
                    Debug.debug0(2,"MM: getMessageDeliveryStatus: invalid mid");
                    observer.result(7, mid, 4);
                    return;
                }

                Debug.debug0(8, "MMv2: getMessageStatus");
                WebserviceRequest request = new WebserviceRequest(new MessageRequest("getMessageDeliveryStatus", (int)mid), Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                Transaction transaction = new Transaction(jsonParser.packWebserviceRequest(request), (int)mid);
                transaction.type = 7;

                if (!isDuplicate(transaction)) {
                    transactionProcessor.addTransaction(transaction);
                } else {
                    Debug.debug1(2,"MM: duplicate getMessageStatus mid=",mid);
                }
            }
        });
    }

    public int getVersion() { return 2; }

    public boolean pendingGetMessageList() {
        return messageListPending;
    }

    /**
     * Checks the current transaction, then walks the queue and stops at the first list transaction
     * of this class; transactions of other classes never count.
     */
    final void updatePendingFlag() {
        TransactionProcessor.Transaction transaction = transactionProcessor.getCurrentTransaction();
        boolean pending = (transaction instanceof Transaction && transaction.type == 0);
        messageListPending = pending;
        Iterator it = transactionProcessor.getTransactions();
        while (it.hasNext() && !messageListPending) {
            TransactionProcessor.Transaction transaction2 = (TransactionProcessor.Transaction)it.next();
            messageListPending = (transaction2 instanceof Transaction && transaction2.type == 0);
        }
    }

    // Transaction types: 0 list, 1 get, 2 send, 3 status, 4 mark all read, 5 delete all,
    // 6 status list, 7 delivery status
    private void parseResults(TransactionProcessor.Transaction transaction, byte[] data) {
        // A parse exception leaves response null and takes the same path as a webservice error
        // below; its text is only logged.
        WebserviceFailureResponse.Failure error = null;
        String errorMessage = null;
        String dataString = new String(data);
        MessageManagerResponse response = null;
        Debug.debug1(32,"MMv2: parseResults: ", dataString);

        try {
            response = jsonParser.parseMessageManagerResponse(dataString);
        } catch (Exception e) {
            Debug.exception(e);
            errorMessage = e.toString();
        }

        // If the response came back as null, there was an error...
        if (response == null) {
            error = jsonParser.getLastError();
            // Unidentified error type from WebService
            int code = 4;
            if (error != null) {
                code = error.code;
            }
            Debug.debug3(1, "MMv2: code: ", code, ": ", errorMessage);

            // Translate to a common response code
            switch (code) {
                // Webservice failure codes become observer result codes: 2 becomes 5, while
                // unlisted codes such as 4 or 12 become 101.
                case 0:     code = 100; break;
                case 1:     code = 3; break;
                case 2:     code = 5; break;
                case 3:     code = 4; break;
                case 5:     code = 102; break;
                case 6:     code = 103; break;
                case 7:     code = 104; break;
                case 8:     code = 3; break;
                case 9:     code = 105; break;
                default:    code = 101; break;
            }

            // If the list fails on initial sync, try it once more
            if (transaction.type == 0 && firstListPending) {
                // Clearing the flag first limits the retry to one attempt, because a second list
                // failure finds firstListPending false and goes straight to the observer. Code 5
                // is reported without retrying.
                firstListPending = false;
                if (code != 5) {
                    Debug.debug0(2, "MM: Failure during first time mesg sync. Try it once more.");
                    getMessageList(observer.getMostRecentMidReq(), null);
                } else {
                    observer.result(transaction.type, ((Transaction) transaction).mid, code);
                }
            } else {
                observer.result(transaction.type, ((Transaction) transaction).mid, code);
            }
            return;
        }

        // A successful list copies server metadata into MessageMetaData. A null or empty messages
        // array gives the observer a null array.
        if (transaction.type == 0) {
            int total = response.total;
            int unopened = response.unopened;
            MessageMetaData[] responseMessages = null;
            MessageManagerResponse.MetaData[] metaDataArray = response.messages;
            if (metaDataArray != null && metaDataArray.length > 0) {
                responseMessages = new MessageMetaData[metaDataArray.length];
                for (int i = 0; i < metaDataArray.length; i++) {
                    responseMessages[i] = new MessageMetaData();
                    responseMessages[i].mid = metaDataArray[i].mid;
                    responseMessages[i].sender = new MessageParticipant();
                    responseMessages[i].sender.uid = metaDataArray[i].fromUid;
                    responseMessages[i].sender.username = metaDataArray[i].from;
                    responseMessages[i].sender.first = metaDataArray[i].fromFirst;
                    responseMessages[i].sender.last = metaDataArray[i].fromLast;
                    responseMessages[i].sender.customer = metaDataArray[i].fromCustomer;
                    responseMessages[i].senderNotReceiver = metaDataArray[i].senderNotReceiver;
                    responseMessages[i].gid = metaDataArray[i].toGid;
                    responseMessages[i].group = metaDataArray[i].toGroup;
                    // Server timestamps are seconds; multiplying by 1000L in long arithmetic gives
                    // milliseconds, so 90 becomes 90000 ms after the epoch.
                    responseMessages[i].timestamp = new Date(metaDataArray[i].timestamp * 1000L);
                    responseMessages[i].status = metaDataArray[i].status;
                    responseMessages[i].summary = metaDataArray[i].summary;
                    responseMessages[i].total = metaDataArray[i].total;
                    responseMessages[i].received = metaDataArray[i].received;
                    responseMessages[i].opened = metaDataArray[i].opened;
                    // Only the first 128 receivers are kept. Shorter arrays are assigned by
                    // reference, not copied.
                    if (metaDataArray[i].receivers.length > 128) {
                        Debug.debug2(2,"MMv2: message has too many receivers=",metaDataArray[i].receivers.length,". Cutting to max allowed.");
                        responseMessages[i].receivers = new MessageParticipant[128];
                        System.arraycopy(metaDataArray[i].receivers, 0, responseMessages[i].receivers, 0, 128);
                    } else {
                        responseMessages[i].receivers = metaDataArray[i].receivers;
                    }
                    if (metaDataArray[i].content != null) {
                        // type is a bit set: text/plain sets 1 and image/jpeg sets 2, so a message
                        // with both reads 3. Other content types leave it unchanged.
                        for (int j = 0; j < metaDataArray[i].content.length; j++) {
                            if ("text/plain".equals(metaDataArray[i].content[j].type)) {
                                responseMessages[i].type |= 1;
                            } else if ("image/jpeg".equals(metaDataArray[i].content[j].type)) {
                                responseMessages[i].type |= 2;
                            }
                        }
                    }
                }
            }
            boolean moreThanMaxMessages = response.hasMore;

            // start status fetch
            if (firstListPending && statusListEnabled) {
                getMessageStatusList();
            }

            // Any successful list ends the first-sync phase, so the status fetch above starts only
            // after the list that completes it.
            firstListPending = false;
            observer.list(total, unopened, moreThanMaxMessages, responseMessages);

        } else if (transaction.type == 1) {
            // When several parts share a kind, the last text or image part wins.
            int mid = response.mid;
            int type = 0;
            String text = null;
            String image = null;
            MessageContent[] contentArray = response.content;
            if (contentArray != null) {
                for (MessageContent messageContent : contentArray) {
                    if ("text/plain".equals(messageContent.type)) {
                        type |= 1;
                        text = messageContent.data;
                    } else if ("image/jpeg".equals(messageContent.type)) {
                        type |= 2;
                        image = messageContent.data;
                    }
                }
            }
            Message message = new Message();
            message.mid = mid;
            message.text = text;
            message.image = image;

            // If a message comes back empty, note in logs for further analysis
            if (((type & 1) == 1 && (message.text == null || message.text.length() == 0)) ||
                    (((type & 2) == 2 && (message.image == null || message.image.length() == 0)))) {
                // The empty part is only logged; the message still reaches the observer.
                Debug.event("EMPTY_MESSAGE MID=%d", mid);
            }

            observer.message(message);

        } else if (transaction.type == 6) {
            MessageStatusMetaData[] messages = response.statuses;
            // Statuses are passed through unchanged and may be null.
            observer.statusList(messages);

        } else if (transaction.type == 7) {
            int mid = response.mid;
            MessageDeliveryStatus deliveryStatus = null;
            MessageManagerResponse.RecipientInfo[] receiverArray = response.receivers;
            // A delivery status is always sent. With no receivers, only its mid is filled and
            // receivers stays unset.
            deliveryStatus = new MessageDeliveryStatus();
            deliveryStatus.mid = mid;
            if (receiverArray != null) {
                // Same 128-recipient cap as the list: 200 receivers yield 128 entries taken from
                // the front.
                if(receiverArray.length > 128) {
                    deliveryStatus.receivers = new MessageDeliveryStatus.RecipientInfo[128];
                } else {
                    deliveryStatus.receivers = new MessageDeliveryStatus.RecipientInfo[receiverArray.length];
                }
                for (int i = 0; i < deliveryStatus.receivers.length; i++) {
                    deliveryStatus.receivers[i] = new MessageDeliveryStatus.RecipientInfo();
                    deliveryStatus.receivers[i].uid = receiverArray[i].uid;
                    deliveryStatus.receivers[i].received = receiverArray[i].received;
                    // Timestamps are in server seconds and are scaled to milliseconds, like the
                    // list timestamps.
                    deliveryStatus.receivers[i].receivedTimestamp = new Date(receiverArray[i].receivedTimestamp * 1000L);
                    deliveryStatus.receivers[i].opened = receiverArray[i].opened;
                    deliveryStatus.receivers[i].openedTimestamp = new Date(receiverArray[i].openedTimestamp * 1000L);
                }
            }
            observer.deliveryStatus(deliveryStatus);

        } else if (transaction.type == 2 ||
                transaction.type == 3) {
            // Code 0 is reported with the mid taken from the reply, not from the transaction; for
            // a send, the transaction itself holds only -1.
            int mid = response.mid;
            observer.result(transaction.type, mid, 0);

        } else if (transaction.type == 5) {
            observer.list(0, 0, false, null);

        } else if (transaction.type == 4) {
            observer.result(transaction.type, -1L, 0);

        }
    }

    /**
     * A request counts as a duplicate when the current or any queued Transaction of this class has
     * the same type and mid; request payloads are not compared.
     */
    private boolean isDuplicate(Transaction newTransaction) {
        TransactionProcessor.Transaction transaction = transactionProcessor.getCurrentTransaction();
        if (transaction instanceof Transaction && transaction.type == newTransaction.type && ((Transaction)transaction).mid == newTransaction.mid) {
            return true;
        }
        Iterator <TransactionProcessor.Transaction> it = transactionProcessor.getTransactions();
        while (it.hasNext()) {
            transaction = (TransactionProcessor.Transaction)it.next();
            if (transaction instanceof Transaction && transaction.type == newTransaction.type && ((Transaction)transaction).mid == newTransaction.mid) {
                return true;
            }
        }
        return false;
    }
    // transaction to track progress of http's
    protected final class Transaction extends TransactionProcessor.WebserviceTransaction {
        /**
         * -1 marks transactions that target no single message, and failure reports carry -1 for
         * them.
         */
        public int mid = -1;

        protected final boolean webserviceIsV3() {
            return true;
        }

        public Transaction(String data, int mid) {
            // The outer manager's url and callback are read here, so each transaction keeps the
            // endpoint in force when its event ran.
            super(MessageManagerInternal.this.url, data, MessageManagerInternal.this.responseCallback);
            this.mid = mid;
        }

        public Transaction(String data) {
            super(MessageManagerInternal.this.url, data, MessageManagerInternal.this.responseCallback);
        }
    }

    final class TransactionCallback implements TransactionProcessor.ResponseHandler {
        private TransactionCallback() {
        }

        /**
         * The reply is parsed and dispatched first; the pending-flag refresh is then queued as its
         * own task instead of running inline.
         */
        public final void onData(TransactionProcessor.Transaction transaction, byte[] data) {
            parseResults(transaction, data);
            taskQueue.enqueue(new EventQueue.Event() {
                public final void execute() {
                    updatePendingFlag();
                }
            });
        }

        public final void onFailure(TransactionProcessor.Transaction transaction, int error, String errorMessage) {
            Debug.debug3(8, "MMv2: error: ", error, ":", errorMessage);
            // mid stays -1 for transactions that are not this manager's Transaction class.
            int type = transaction.type;
            int mid = -1;
            if (transaction instanceof Transaction) {
                mid = ((Transaction)transaction).mid;
            }
            Debug.event("MESSAGE_MANAGER ERROR=%s TYPE=%s MID=%d NETWORK=%s", TransactionProcessorError.getName(error), MessagingTransactionType.getName(type), mid, NetworkType.getName(network.getNetworkType()));
            // map TransactionProcessorError error codes to MessagingManager error codes;
            // error 6 reports no result
            if (error == 5) {
                // Processor error 5 becomes 100; errors 3, 4 and 7 become 1; error 6 reports
                // nothing; any other error, such as 2, becomes 101. None of these paths retries
                // the first list fetch or clears firstListPending.
                observer.result(type, mid, 100);
            } else if (error == 4 || error == 3 || error == 7) {
                observer.result(type, mid, 1);
            } else if (error != 6) {
                observer.result(type, mid, 101);
            }
            // The refresh is queued even when no result was reported, so the pending flag is still
            // recomputed after error 6.
            taskQueue.enqueue(new EventQueue.Event() {
                public final void execute() {
                    updatePendingFlag();
                }
            });
        }
    }
}
