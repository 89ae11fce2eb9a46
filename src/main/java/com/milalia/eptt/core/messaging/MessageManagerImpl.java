/*
 * Turns the app's messaging calls into JSON web-service requests and reports each outcome to one
 * registered observer. Each request operation posts an event on the event queue. That event checks
 * the ready and active flags and validates ids, then packs a request with a fresh transaction
 * nonce. It wraps the request in a PendingRequest tagged with a transaction type, drops it if a
 * matching request is already running or queued, and otherwise enqueues it on the transaction
 * processor. ResponseHandler receives the replies, and parseResponse maps each one to observer
 * callbacks by its type. The first list fetch waits for an observer, is retried once on failure,
 * and pulls the status list when it succeeds.
 */
package com.milalia.eptt.core.messaging;

import com.milalia.eptt.core.api.MessageManager;
import com.milalia.eptt.core.common.ErrorCode;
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
import com.milalia.eptt.core.listcache.ListCache;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.EventQueue;
import com.milalia.eptt.core.platform.JsonParser;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.VoicePrivacy;
import com.milalia.eptt.core.transaction.TransactionProcessor;
import com.milalia.eptt.core.webservice.DeleteMessagesRequest;
import com.milalia.eptt.core.webservice.MessageListRequest;
import com.milalia.eptt.core.webservice.MessageRequest;
import com.milalia.eptt.core.webservice.MessageStatusListRequest;
import com.milalia.eptt.core.webservice.SendMessageRequest;
import com.milalia.eptt.core.webservice.StatusAllMessageRequest;
import com.milalia.eptt.core.webservice.StatusMessageRequest;
import com.milalia.eptt.core.webservice.WebserviceFailureResponse;
import com.milalia.eptt.core.webservice.WebserviceRequest;

import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;

/**
 * Mutable state here is read and written from events on the event queue and from the response
 * handler; listFetchPending is recomputed after session changes, list enqueues and every response.
 */
public final class MessageManagerImpl implements MessageManager {
    /**
     * Every request operation defers its work to an event on this queue instead of acting in the
     * caller's frame.
     */
    private final EventQueue eventQueue;

    private final Network network;

    /**
     * Holds the running transaction and the waiting ones; duplicate detection and the pending-list
     * flag both scan it.
     */
    private final TransactionProcessor requestQueue;
    private final VoicePrivacy voicePrivacy;
    private final JsonParser jsonParser;
    private final ListCache groupRepository;

    /**
     * A do-nothing observer stands in while none is registered, so callbacks can be made without
     * null checks.
     */
    private final NullObserver nullObserver = new NullObserver();
    /**
     * fetchInitialMessageList compares against nullObserver by identity to decide whether an app
     * observer exists yet.
     */
    private MessageManager.Observer observer = nullObserver;

    /**
     * Most operations need both ready and active to be true, or they report OPERATION_NOT_ALLOWED
     * instead of sending.
     */
    private boolean ready = false;
    private boolean active = true;
    /**
     * When true, sending to a group the cached list marks as blocked is refused with result 105.
     */
    private boolean enforceBlocking = false;

    /**
     * Read when each PendingRequest is built, so setUrl only affects requests created afterwards.
     */
    private String url = null;
    /**
     * Set when the first list fetch is requested and cleared once that fetch succeeds or finally
     * fails; while set, a successful list also triggers a status-list fetch.
     */
    private boolean firstFetchPending = false;
    /**
     * Limits the first list fetch to a single automatic retry.
     */
    private boolean firstFetchRetried = false;
    private boolean listFetchPending = false;
    /**
     * deleteMessages is refused unless this is at least 3.
     */
    private int version = 2;

    private final ResponseHandler responseHandler = new ResponseHandler();

    public MessageManagerImpl(EventQueue eventQueue, Network network, JsonParser jsonParser,
            VoicePrivacy voicePrivacy, TransactionProcessor requestQueue, ListCache groupRepository) {
        this.eventQueue = eventQueue;
        this.network = network;
        this.requestQueue = requestQueue;
        this.jsonParser = jsonParser;
        this.voicePrivacy = voicePrivacy;
        this.groupRepository = groupRepository;
    }

    @Override
    public void registerObserver(MessageManager.Observer observer) {
        if (observer != null) {
            this.observer = observer;
            if (firstFetchPending) {
                Debug.debug0(8, "MM: Observer registered. Do first time list fetch");
                fetchInitialMessageList();
            }
        } else {
            this.observer = nullObserver;
        }
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isReady() {
        return ready;
    }

    public void setUrl(String url) {
        Debug.debug1(32, "MM: setUrl: ", url);
        this.url = url;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setEnforceBlocking(boolean enforceBlocking) {
        this.enforceBlocking = enforceBlocking;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * Session changes can cancel or start queued transactions, so the pending-list flag is
     * recomputed from the queue.
     */
    public void onSessionStart() {
        updatePendingListFetch();
    }

    public void onSessionEnd() {
        updatePendingListFetch();
    }

    /**
     * Counts are passed straight to the observer only while ready and active; otherwise they are
     * dropped without an error.
     */
    public void onMessageIndication(int missed, int unread) {
        if (ready && active) {
            observer.notify(missed, unread);
        }
    }

    /**
     * A server hint that messages are waiting is answered with a status-list fetch, which goes
     * through the usual ready and active checks.
     */
    public void onMessagesPending() {
        if (ready && active) {
            getMessageStatusList();
        }
    }

    /**
     * The pending flag is set before the observer check, so with no observer the fetch is only
     * deferred and registerObserver performs it later. Clearing firstFetchRetried gives each
     * initial fetch its own single retry.
     */
    public void fetchInitialMessageList() {
        firstFetchPending = true;
        firstFetchRetried = false;

        if (observer == null || observer == nullObserver) {
            Debug.debug0(2, "MM: wait for app observer to do first message list fetch");
            return;
        }

        // Asks the app for the newest mid it holds, so only newer messages are requested; the null
        // observer would answer 0.
        final long mostRecentMessageId = observer.getMostRecentMidReq();

        getMessageList(mostRecentMessageId, null);
    }

    @Override
    public void getMessageList(final long sinceMid, final Date fromDate) {
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public void process() {
                if (!ready || !active) {
                    observer.error(ErrorCode.OPERATION_NOT_ALLOWED, "Messaging");
                    return;
                }

                // The id travels as an int, so values outside 0 to Integer.MAX_VALUE are refused;
                // for example 2147483648 is answered with result(0, 2147483648, 4).
                if (sinceMid < 0 || sinceMid > Integer.MAX_VALUE) {
                    Debug.debug0(2, "MM: getMessage: invalid sinceMid");
                    observer.result(0, sinceMid, 4);
                    return;
                }

                Debug.debug1(64, "MM: getMessageList sinceMid=", sinceMid);
                int mostRecentMid = (int) sinceMid;

                // The maximum number of messages to request.
                int requestCount = 100;

                // Optional date to request messages from, in seconds. 0 means no date was given.
                long sinceDate = fromDate == null ? 0 : fromDate.getTime() / 1000L;

                WebserviceRequest request = new WebserviceRequest(
                        new MessageListRequest("getMessageList", mostRecentMid, sinceDate, requestCount),
                        Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                String requestData = jsonParser.packWebserviceRequest(request);

                // Storing sinceMid as the mid makes duplicate detection compare list requests by
                // their starting id; a sinceMid of 0 never counts as a duplicate because only
                // positive mids match.
                PendingRequest pending = new PendingRequest(requestData, mostRecentMid, 2);
                pending.type = MessagingTransactionType.GET_MESSAGE_LIST;

                if (isDuplicateRequest(pending)) {
                    Debug.debug1(2,
                            "MM: duplicate getMessageList sinceMid=", sinceMid);
                    return;
                }

                requestQueue.enqueue(pending);
                // Recomputed right after enqueueing so pendingGetMessageList reports true while
                // the list request waits.
                updatePendingListFetch();
            }
        });
    }

    @Override
    public void getMessage(final long mid) {
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public void process() {
                if (!ready || !active) {
                    observer.error(ErrorCode.OPERATION_NOT_ALLOWED, "Messaging");
                    return;
                }

                if (mid < 0 || mid > Integer.MAX_VALUE) {
                    Debug.debug0(2, "MM: getMessage: invalid mid");
                    observer.result(1, mid, 4);
                    return;
                }

                WebserviceRequest request = new WebserviceRequest(new MessageRequest("getMessage", (int) mid),
                        Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                String requestData = jsonParser.packWebserviceRequest(request);

                // Keyed on the mid, so a second getMessage for the same positive mid is dropped
                // while the first is still queued or running.
                PendingRequest pending = new PendingRequest(requestData, (int) mid, 2);
                pending.type = MessagingTransactionType.GET_MESSAGE;

                if (isDuplicateRequest(pending)) {
                    Debug.debug1(2, "MM: duplicate getMessage mid=", mid);
                    return;
                }

                requestQueue.enqueue(pending);
            }
        });
    }

    @Override
    public void sendMessage(final OutgoingMessage outgoing) {
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public void process() {
                if (!ready || !active) {
                    observer.error(ErrorCode.OPERATION_NOT_ALLOWED, "Messaging");
                    return;
                }

                // Validate inputs
                boolean valid = outgoing.toGid > 0;

                // If a group is given, check it against the known group list.
                if (valid) {
                    // A group missing from the cached list, or a missing list, does not block
                    // sending; the checks below only apply to groups that are found.
                    GroupList groups = groupRepository.getGroups();
                    GroupList.Entry group = groups == null ? null : groups.getEntryByGid(outgoing.toGid);
                    if (group != null) {
                        // Only allow messaging when it is enabled for a group
                        if (!group.rxMessages) {
                            observer.result(2, -1L, 5);
                            return;
                        }
                        // Apply group message blocking, if it is enabled here
                        if (enforceBlocking && group.blocked) {
                            observer.result(2, -1L, 105);
                            return;
                        }
                    }
                }

                // If no group then check the contact list for validity
                if (!valid && outgoing.toUids != null) {
                    int numUids = outgoing.toUids.length;

                    if (numUids > 0 && numUids < 128) {
                        valid = true;
                        // The loop stops at the first non-positive uid; for example toUids {5, 0}
                        // leaves valid false and is reported with result 3.
                        for (int uidIdx = 0; uidIdx < numUids && valid; uidIdx++) {
                            int uid = outgoing.toUids[uidIdx];

                            if (uid <= 0) {
                                valid = false;
                            }
                        }
                    } else {
                        valid = false;
                    }
                }

                // At least one of text or image must be provided.
                if (valid) {
                    // Empty strings still count as content here; only null is rejected.
                    valid = outgoing.text != null || outgoing.image != null;
                }

                if (!valid) {
                    Debug.debug0(2, "MM: sendMessage: no valid group or "
                            + "contacts to send to, or no content included");
                    observer.result(2, -1L, 3);
                    return;
                }

                // Make sure the total bytes doesn't exceed the max message size
                int byteCount = 0;
                if (outgoing.text != null) {
                    // getBytes() uses the platform default charset, so the counted size follows
                    // that encoding.
                    byteCount += outgoing.text.getBytes().length;
                }
                if (outgoing.image != null) {
                    byteCount += outgoing.image.getBytes().length;
                }
                // Text and image sizes are summed; for example a 10,000,000-byte image with
                // 300,000 bytes of text gives 10,300,000, which exceeds 10223616 and is refused
                // with result 3.
                if (byteCount > 10223616) {
                    Debug.debug1(2, "sendMessage: message length exceeds maximum: ", byteCount);
                    observer.result(2, -1, 3);
                    return;
                }

                Debug.debug0(8, "MMv2: sendMessage");

                WebserviceRequest request = new WebserviceRequest(new SendMessageRequest(voicePrivacy, outgoing),
                        Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                String requestData = jsonParser.packWebserviceRequest(request);

                // Built without a mid, so send requests are never matched as duplicates and
                // identical sends are all queued.
                PendingRequest pending = new PendingRequest(requestData, 2);
                pending.type = MessagingTransactionType.SEND_MESSAGE;
                requestQueue.enqueue(pending);
            }
        });
    }

    @Override
    public void statusMessage(final long mid, final int status) {
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public void process() {
                if (!ready || !active) {
                    observer.error(ErrorCode.OPERATION_NOT_ALLOWED, "Messaging");
                    return;
                }

                if (mid < 0 || mid > Integer.MAX_VALUE) {
                    Debug.debug0(2, "MM: statusMessage: invalid mid");
                    observer.result(3, mid, 4);
                    return;
                }

                Debug.debug3(8,
                        "MMv2: statusMessage: mid=", mid, ", status=", status);

                WebserviceRequest request = new WebserviceRequest(
                        new StatusMessageRequest("statusMessage", (int) mid, status),
                        Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                String requestData = jsonParser.packWebserviceRequest(request);

                // Duplicates are matched on type and mid only, so a second status change for the
                // same mid while the first is queued or running is dropped, whatever its status
                // value.
                PendingRequest pending = new PendingRequest(requestData, (int) mid, 0);
                pending.type = MessagingTransactionType.STATUS_MESSAGE;

                if (isDuplicateRequest(pending)) {
                    Debug.debug1(2, "MM: duplicate statusMessage mid=", mid);
                    return;
                }

                requestQueue.enqueue(pending);
            }
        });
    }

    @Override
    public void deleteMessages(final long[] mids) {

        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public void process() {
                // This operation checks active and the version, not the ready flag.
                if (!active || version < 3) {
                    observer.error(ErrorCode.OPERATION_NOT_ALLOWED, "Messaging");
                    return;
                }

                if ((mids == null) || (mids.length == 0)) {
                    Debug.debug0(2, "MM: deleteMessages: invalid mid list");
                    observer.result(8, -1, 4);
                    return;
                }

                StringBuilder sb = new StringBuilder();
                final int[] intMids = new int[mids.length];
                int i = 0;

                // The first out-of-range id aborts the whole request and is the mid reported with
                // result 4; no partial list is sent.
                for (long mid : mids) {
                    if (mid < 0 || mid > Integer.MAX_VALUE) {
                        Debug.debug0(2, "MM: deleteMessages: invalid mid");
                        observer.result(8, mid, 4);
                        return;
                    }
                    intMids[i++] = (int) mid;
                    // The comma-joined text is only used for log lines.
                    sb.append(mid).append(',');
                }

                Debug.debug1(8, "MMv2: deleteMessages: mid=", sb);

                WebserviceRequest request = new WebserviceRequest(
                        new DeleteMessagesRequest("deleteMessages", intMids),
                        Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                String requestData = jsonParser.packWebserviceRequest(request);

                // Requests built from a list keep mid at -1, so duplicate detection compares the
                // whole id arrays; the order matters, and {1,2} does not match {2,1}.
                PendingRequest pending = new PendingRequest(requestData, intMids, 0);
                pending.type = 8;

                if (isDuplicateRequest(pending)) {
                    Debug.debug1(2, "MM: duplicate deleteMessages mid=", sb);
                    return;
                }

                requestQueue.enqueue(pending);
            }
        });
    }

    @Override
    public void deleteAllMessages() {
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public void process() {
                if (!ready || !active) {
                    observer.error(ErrorCode.OPERATION_NOT_ALLOWED, "Messaging");
                    return;
                }

                Debug.debug0(8, "MMv2: deleteAllMessages");

                // Deleting everything is sent as a statusAllMessages request with value 2; marking
                // all read below uses the same request with value 1.
                WebserviceRequest request = new WebserviceRequest(
                        new StatusAllMessageRequest("statusAllMessages", 2),
                        Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                String requestData = jsonParser.packWebserviceRequest(request);

                // No mid is stored, so repeated delete-all calls are not merged and each one is
                // queued.
                PendingRequest pending = new PendingRequest(requestData, 0);
                pending.type = MessagingTransactionType.DELETE_ALL;
                requestQueue.enqueue(pending);
            }
        });
    }

    @Override
    public void markAllMessagesAsRead() {
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public void process() {
                if (!ready || !active) {
                    observer.error(ErrorCode.OPERATION_NOT_ALLOWED, "Messaging");
                    return;
                }

                Debug.debug0(8, "MMv2: markAllAsRead");

                WebserviceRequest request = new WebserviceRequest(
                        new StatusAllMessageRequest("statusAllMessages", 1),
                        Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                String requestData = jsonParser.packWebserviceRequest(request);

                PendingRequest pending = new PendingRequest(requestData, 2);
                pending.type = MessagingTransactionType.MARK_ALL_AS_READ;
                requestQueue.enqueue(pending);
            }
        });
    }

    @Override
    public void getMessageStatusList() {
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public void process() {
                if (!ready || !active) {
                    observer.error(ErrorCode.OPERATION_NOT_ALLOWED, "Messaging");
                    return;
                }

                WebserviceRequest request = new WebserviceRequest(
                        new MessageStatusListRequest("getStatusList"),
                        Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                String requestData = jsonParser.packWebserviceRequest(request);

                // Status-list fetches carry no mid and are therefore never treated as duplicates.
                PendingRequest pending = new PendingRequest(requestData, 2);
                pending.type = MessagingTransactionType.GET_STATUS_LIST;
                requestQueue.enqueue(pending);
            }
        });
    }

    @Override
    public void getMessageDeliveryStatus(final long mid) {
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public void process() {
                if (!ready || !active) {
                    observer.error(ErrorCode.OPERATION_NOT_ALLOWED, "Messaging");
                    return;
                }

                if (mid < 0 || mid > Integer.MAX_VALUE) {
                    Debug.debug0(2, "MM: getMessageDeliveryStatus: invalid mid");
                    observer.result(7, mid, 4);
                    return;
                }

                Debug.debug0(8, "MMv2: getMessageStatus");

                WebserviceRequest request = new WebserviceRequest(
                        new MessageRequest("getMessageDeliveryStatus", (int) mid),
                        Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                String requestData = jsonParser.packWebserviceRequest(request);

                // A positive mid makes a repeated delivery-status query for the same message a
                // duplicate while the first is pending.
                PendingRequest pending = new PendingRequest(requestData, (int) mid, 1);
                pending.type = MessagingTransactionType.GET_MESSAGE_STATE;

                if (isDuplicateRequest(pending)) {
                    Debug.debug1(2, "MM: duplicate getMessageStatus mid=", mid);
                    return;
                }

                requestQueue.enqueue(pending);
            }
        });
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public boolean pendingGetMessageList() {
        return listFetchPending;
    }

    /**
     * Checks the running transaction first, then walks the queue until the first GET_MESSAGE_LIST
     * made by this class is found. If neither holds one, the flag ends false.
     */
    final void updatePendingListFetch() {
        TransactionProcessor.Transaction active = requestQueue.getCurrentTransaction();
        listFetchPending = active instanceof PendingRequest && active.type == MessagingTransactionType.GET_MESSAGE_LIST;

        // The list fetch may also be waiting further back in the queue.
        Iterator<TransactionProcessor.Transaction> transactions = requestQueue.transactions();
        while (transactions.hasNext() && listFetchPending == false) {
            TransactionProcessor.Transaction tran = transactions.next();
            listFetchPending = tran instanceof PendingRequest && tran.type == MessagingTransactionType.GET_MESSAGE_LIST;
        }
    }

    /**
     * Carries the transaction type plus either a single mid or a list of mids, which isSameRequest
     * uses to spot duplicates. Every instance reports its replies to this manager's
     * responseHandler.
     */
    protected final class PendingRequest extends TransactionProcessor.WebServiceTransaction {
        public int mid = -1;
        public int[] mids = null;

        public PendingRequest(String request, int mid, int priority) {
            // The URL is copied from the manager at construction, so requests already queued keep
            // the old one after setUrl.
            super(MessageManagerImpl.this.url, request, responseHandler, priority);
            this.mid = mid;
        }

        public PendingRequest(String request, int[] mids, int priority) {
            super(MessageManagerImpl.this.url, request, responseHandler, 0);
            this.mids = mids;
        }

        public PendingRequest(String request, int priority) {
            super(MessageManagerImpl.this.url, request, responseHandler, priority);
        }

        @Override
        protected boolean isVersion3() {
            return true;
        }
    }

    /**
     * Decodes the reply with the platform default charset and parses it. A null result, whether
     * from a parser exception or a null return, is treated as a failure and mapped to a result
     * code. Otherwise the reply is dispatched by transaction type to the matching observer
     * callback.
     */
    private void parseResponse(TransactionProcessor.Transaction transaction, byte[] response) {
        String responseText = new String(response);

        MessageManagerResponse data = null;
        String dataExceptionText = null;
        Debug.debug1(32, "MMv2: parseResults: ", responseText);

        try {
            data = jsonParser.parseMessageManagerResponse(responseText);
        } catch (Exception e) {
            Debug.exception(e);
            dataExceptionText = e.toString();
        }

        if (data == null) {
            WebserviceFailureResponse.Failure err = jsonParser.getLastError();
            // Without a recorded parser error the code falls back to 4, which the table below
            // leaves at the default 101.
            int code = err != null ? err.code : 4;

            // Only PendingRequest objects are built with this handler in the shown code, so the
            // cast holds for replies routed here.
            PendingRequest req = (PendingRequest) transaction;

            // Server codes not listed below, such as 4, keep this generic value; for example code
            // 3 becomes result 4, and code 9 becomes 105.
            int messageError = 101;

            Debug.debug3(1, "MMv2: code: ", code, ": ", dataExceptionText);

            // Map the server's failure code to a result code.
            if (code == 0) {
                messageError = 100;
            } else if (code == 1) {
                messageError = 3;
            } else if (code == 2) {
                messageError = 5;
            } else if (code == 3) {
                messageError = 4;
            } else if (code == 5) {
                messageError = 102;
            } else if (code == 6) {
                messageError = 103;
            } else if (code == 7) {
                messageError = 104;
            } else if (code == 8) {
                messageError = 3;
            } else if (code == 9) {
                messageError = 105;
            }

            // A failed first list fetch is tried once more, unless permission was denied.
            if (req.type == MessagingTransactionType.GET_MESSAGE_LIST && firstFetchPending) {
                // The flag stays set for the retry, so its success still pulls the status list.
                // The retry is marked, so a second failure reaches the observer instead of looping.
                if (messageError != 5 && !firstFetchRetried) {
                    firstFetchRetried = true;
                    Debug.debug0(2, "MM: Failure during first time mesg "
                            + "sync. Try it once more.");
                    getMessageList(observer.getMostRecentMidReq(), null);
                    return;
                }
                // A permission denial or a second failure ends the first-fetch phase, so later
                // list failures are reported without retries.
                firstFetchPending = false;
            }

            // Requests created without a mid report -1 here, and list requests report the sinceMid
            // they were sent with.
            observer.result(req.type, req.mid, messageError);
            return;
        }

        if (transaction.type == MessagingTransactionType.GET_MESSAGE_LIST) {
            int total = data.total;
            int unopened = data.unopened;
            MessageManagerResponse.MetaData[] msgs = data.messages;
            boolean hasMore = data.hasMore;
            MessageMetaData[] list = null;

            // An empty or absent message array leaves list null, and the observer then receives
            // null rather than an empty array.
            if (msgs != null && msgs.length > 0) {
                list = new MessageMetaData[msgs.length];

                for (int i = 0; i < msgs.length; i++) {
                    list[i] = new MessageMetaData();
                    list[i].mid = msgs[i].mid;
                    list[i].sender = new MessageParticipant();
                    list[i].sender.uid = msgs[i].fromUid;
                    list[i].sender.username = msgs[i].from;
                    list[i].sender.first = msgs[i].fromFirst;
                    list[i].sender.last = msgs[i].fromLast;
                    list[i].sender.customer = msgs[i].fromCustomer;
                    list[i].senderNotReceiver = msgs[i].senderNotReceiver;
                    list[i].gid = msgs[i].toGid;
                    list[i].group = msgs[i].toGroup;
                    // Server timestamps are seconds; multiplying by a long literal does the
                    // arithmetic in long, so large values do not wrap before the Date is built.
                    list[i].timestamp = new Date(msgs[i].timestamp * 1000L);
                    list[i].status = msgs[i].status;
                    list[i].summary = msgs[i].summary;
                    list[i].total = msgs[i].total;
                    list[i].received = msgs[i].received;
                    list[i].opened = msgs[i].opened;
                    // Receiver arrays longer than 128 are cut to their first 128 entries; for
                    // example 200 receivers become 128.
                    if (msgs[i].receivers.length > 128) {
                        Debug.debug2(2,
                                "MMv2: message has too many receivers=",
                                msgs[i].receivers.length, ". Cutting to max allowed.");
                        list[i].receivers = new MessageParticipant[128];
                        System.arraycopy(
                                msgs[i].receivers, 0,
                                list[i].receivers, 0,
                                128);
                    } else {
                        list[i].receivers = msgs[i].receivers;
                    }

                    if (msgs[i].content != null) {
                        // Record which content types the message carries.
                        for (int j = 0; j < msgs[i].content.length; j++) {
                            if ("text/plain".equals(msgs[i].content[j].type)) {
                                list[i].type |= 1;
                            } else if ("image/jpeg".equals(msgs[i].content[j].type)) {
                                list[i].type |= 2;
                            }
                        }
                    }
                }
            }
            // Only the first successful list fetch pulls the status list; clearing the flag
            // afterwards keeps later fetches from repeating it.
            if (firstFetchPending) {
                getMessageStatusList();
            }
            firstFetchPending = false;
            observer.list(total, unopened, hasMore, list);
        } else if (transaction.type == MessagingTransactionType.GET_MESSAGE) {
            int mid = data.mid;
            MessageContent[] contents = data.content;
            Message msg = new Message();
            msg.mid = mid;

            int types = 0;
            if (contents != null) {
                // If several entries share a type, the last one's data is kept.
                for (MessageContent content : contents) {
                    if ("text/plain".equals(content.type)) {
                        types |= 1;
                        msg.text = content.data;
                    } else if ("image/jpeg".equals(content.type)) {
                        types |= 2;
                        msg.image = content.data;
                    }
                }
            }

            // A declared text or image part with null or empty data is only logged; the message is
            // still delivered to the observer.
            if ((types & 1) == 1
                    && (msg.text == null || msg.text.isEmpty())
                    || (types & 2) == 2
                    && (msg.image == null || msg.image.isEmpty())) {
                Debug.event("EMPTY_MESSAGE MID=%d", mid);
            }

            observer.message(msg);
        } else if (transaction.type == MessagingTransactionType.GET_STATUS_LIST) {
            MessageStatusMetaData[] list = data.statuses;
            observer.statusList(list);
        } else if (transaction.type == MessagingTransactionType.GET_MESSAGE_STATE) {
            int mid = data.mid;
            MessageManagerResponse.RecipientInfo[] recipients = data.receivers;
            MessageDeliveryStatus status = new MessageDeliveryStatus();
            status.mid = mid;

            if (recipients != null) {
                // As with message lists, only the first 128 recipients are copied, and the loop
                // runs over the trimmed array length.
                if (recipients.length > 128) {
                    status.receivers = new MessageDeliveryStatus.RecipientInfo[128];
                } else {
                    status.receivers = new MessageDeliveryStatus.RecipientInfo[recipients.length];
                }

                for (int i = 0; i < status.receivers.length; i++) {
                    status.receivers[i] = new MessageDeliveryStatus.RecipientInfo();
                    status.receivers[i].uid = recipients[i].uid;
                    status.receivers[i].received = recipients[i].received;
                    // Both timestamps arrive in seconds and are converted to milliseconds for
                    // Date.
                    status.receivers[i].receivedTimestamp = new Date(recipients[i].receivedTimestamp * 1000L);
                    status.receivers[i].opened = recipients[i].opened;
                    status.receivers[i].openedTimestamp = new Date(recipients[i].openedTimestamp * 1000L);
                }
            }

            observer.deliveryStatus(status);
        } else if (transaction.type == MessagingTransactionType.SEND_MESSAGE
                || transaction.type == MessagingTransactionType.STATUS_MESSAGE) {
            // For a send, the mid comes from the server reply and not from the request, so the
            // observer learns the new message's id.
            int mid = data.mid;
            observer.result(transaction.type, mid, 0);
        } else if (transaction.type == MessagingTransactionType.DELETE_ALL) {
            // A completed delete-all is presented as an empty list: zero totals, no more pages and
            // no messages.
            observer.list(0, 0, false, null);
        } else if (transaction.type == MessagingTransactionType.MARK_ALL_AS_READ ||
                transaction.type == 8) {
            // Mark-all-read and the list delete report no mid, only success.
            observer.result(transaction.type, -1L, 0);
        }
    }

    /**
     * Bridges transaction outcomes back into this manager: replies go to parseResponse and
     * transport failures become observer results. In both cases the pending-list flag is then
     * recomputed on the event queue.
     */
    final class ResponseHandler implements TransactionProcessor.TransactionListener {
        @Override
        public void onResponse(TransactionProcessor.Transaction transaction, byte[] response) {
            // Observer callbacks from parsing run inside this call, before the flag-update event
            // is posted.
            parseResponse(transaction, response);

            // Update the pending list fetch flag on the event queue.
            eventQueue.enqueue(new EventQueue.Event() {
                @Override
                public void process() {
                    updatePendingListFetch();
                }
            });
        }

        @Override
        public void onFailure(TransactionProcessor.Transaction transaction, int code, String error) {
            Debug.debug3(8, "MMv2: error: ", code, ":", error);

            int type = transaction.type;
            // Transactions not made by this class report mid -1.
            int mid = -1;

            if (transaction instanceof PendingRequest) {
                mid = ((PendingRequest) transaction).mid;
            }

            Debug.event("MESSAGE_MANAGER ERROR=%s TYPE=%s MID=%d NETWORK=%s",
                    TransactionProcessorError.getName(code), MessagingTransactionType.getName(type), mid, NetworkType.getName(network.getNetworkType()));

            // Transport errors collapse into a few results: no data gives 100, the security,
            // signature and handshake errors give 1, and everything else gives 101.
            switch (code) {
                case TransactionProcessorError.NO_DATA:
                    observer.result(type, mid, 100);
                    break;
                case TransactionProcessorError.SECURITY_VIOLATION:
                case TransactionProcessorError.SIGNATURE_FAILURE:
                case TransactionProcessorError.SSL_HANDSHAKE_FAILURE:
                    observer.result(type, mid, 1);
                    break;
                case TransactionProcessorError.TRANSACTION_CANCELED:
                    // No result is reported for this error.
                    break;
                default:
                    observer.result(type, mid, 101);
                    break;
            }

            eventQueue.enqueue(new EventQueue.Event() {
                @Override
                public void process() {
                    updatePendingListFetch();
                }
            });
        }
    }

    /**
     * Swallows every callback; its getMostRecentMidReq answers 0, which as a sinceMid would
     * request the list from the start.
     */
    private static final class NullObserver implements MessageManager.Observer {

        @Override
        public void error(int result, String extra) {
        }

        @Override
        public void notify(int missed, int unread) {
        }

        @Override
        public void list(int total, int unopened, boolean more, MessageMetaData[] messages) {
        }

        @Override
        public long getMostRecentMidReq() {
            return 0;
        }

        @Override
        public void message(Message message) {
        }

        @Override
        public void statusList(MessageStatusMetaData[] statuses) {
        }

        @Override
        public void deliveryStatus(MessageDeliveryStatus status) {
        }

        @Override
        public void result(int type, long mid, int result) {
        }
    }

    /*
     * Determine if the given request is a duplicate of one that's either being processed
     * now or waiting in the queue.
     */
    private boolean isDuplicateRequest(PendingRequest pending) {
        // The running transaction is checked as well as the waiting ones, so a request identical
        // to the one in flight is also dropped.
        TransactionProcessor.Transaction transaction = requestQueue.getCurrentTransaction();

        if (isSameRequest(transaction, pending)) {
            return true;
        }

        Iterator<TransactionProcessor.Transaction> iter = requestQueue.transactions();

        while (iter.hasNext()) {
            transaction = iter.next();
            if (isSameRequest(transaction, pending)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Requests match only when both are PendingRequest objects of the same type. A shared positive
     * mid is enough; for example two getMessage requests for mid 42 match. Failing that, equal mid
     * arrays match. Requests with neither a positive mid nor mid arrays, such as sends or a list
     * fetch from 0, never match.
     */
    private static boolean isSameRequest(TransactionProcessor.Transaction t, PendingRequest pending) {
        if (t instanceof PendingRequest) {
            PendingRequest req = (PendingRequest) t;

            if (req.type != pending.type) {
                return false;
            }

            /*
             * A positive matching mid is a match. Otherwise requests carrying
             * mid lists match when the lists are equal.
             */
            if (pending.mid > 0 && req.mid == pending.mid) {
                return true;
            }
            if (req.mids != null && pending.mids != null) {
                return Arrays.equals(req.mids, pending.mids);
            }
        }

        return false;
    }
}
