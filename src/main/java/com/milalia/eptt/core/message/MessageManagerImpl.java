/*
 * Client side of the messaging web service. Each public request is wrapped in an event posted to
 * taskQueue. When that event runs, it checks the connected, available and statusSupported flags
 * and the mid range, packs a JSON WebserviceRequest carrying a hex nonce from voicePrivacy, and
 * enqueues a signed MessageTransaction on transactionProcessor. The transaction's id records the
 * request kind (0 list, 1 message, 2 send, 3 status, 4 mark all read, 5 delete all, 6 status list,
 * 7 delivery status), and the shared TransactionResponseListener routes each reply back by that
 * id. Successful replies are converted into the observer's model types, while transport and parse
 * failures become observer result codes. The first message list after fetchFirstMessageList waits
 * for an app observer, is retried once on failure, and is followed by a status-list fetch when
 * status is supported.
 */
package com.milalia.eptt.core.message;

import com.milalia.eptt.core.api.MessageManager;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageContent;
import com.milalia.eptt.core.common.MessageDeliveryStatus;
import com.milalia.eptt.core.common.MessageManagerResponse;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.core.common.MessageParticipant;
import com.milalia.eptt.core.common.MessageStatusMetaData;
import com.milalia.eptt.core.common.MessagingTransactionType;
import com.milalia.eptt.core.common.OutgoingMessage;
import com.milalia.eptt.core.common.TransactionProcessorError;
import com.milalia.eptt.core.eventqueue.EventQueue;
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

/**
 * Holds the state shared between callers and queued events; the flags are read when each event
 * runs, so a flag change after a call but before its event is processed still affects that
 * request.
 */
public final class MessageManagerImpl implements MessageManager
{
    private final NullObserver noOpObserver = new NullObserver();
    /**
     * Starts as the no-op observer so callbacks made before an app registers are dropped instead
     * of needing null checks.
     */
    private MessageManager.Observer observer = noOpObserver;
    /**
     * Gates every request except the status-list and delivery-status ones, which check only
     * statusSupported.
     */
    private boolean connected = false;
    /**
     * Also gates forwardNotify and fetchStatusListIfReady; true until told otherwise.
     */
    private boolean available = true;
    private boolean statusSupported = false;
    /**
     * Set by fetchFirstMessageList. Cleared when the first list is delivered, or when a list fetch
     * fails after its one retry or with result 5.
     */
    private boolean firstFetchPending = false;
    /**
     * Set when the single retry of the first list fetch starts; reset only by
     * fetchFirstMessageList.
     */
    private boolean firstFetchRetried = false;
    private final EventQueue taskQueue;
    private final Network network;
    private final TransactionProcessor transactionProcessor;
    private final VoicePrivacy voicePrivacy;
    private final JsonParser jsonParser;
    /**
     * Read when each MessageTransaction is constructed, that is when its event runs, so setUrl
     * affects only requests built afterwards.
     */
    private String url = null;
    /**
     * One listener shared by every MessageTransaction; it sends successes to parseResults and
     * handles failures itself.
     */
    private final TransactionResponseListener responseListener = new TransactionResponseListener();

    public MessageManagerImpl(EventQueue taskQueue, Network network, JsonParser jsonParser, VoicePrivacy voicePrivacy, TransactionProcessor transactionProcessor)
    {
        this.taskQueue = taskQueue;
        this.network = network;
        this.transactionProcessor = transactionProcessor;
        this.jsonParser = jsonParser;
        this.voicePrivacy = voicePrivacy;
    }


    /**
     * Installs the app observer, or falls back to the no-op one on null; if fetchFirstMessageList
     * ran before any observer existed, the deferred first list fetch starts now.
     */
    @Override
    public void registerObserver(MessageManager.Observer observer)
    {
        if (observer != null)
        {
            this.observer = observer;

            if (firstFetchPending)
            {
                Debug.debug0(8, "MM: Observer registered. Do first time list fetch");
                fetchFirstMessageList();
            }
        }
        else
            this.observer = noOpObserver;
    }

    public void setUrl(String url)
    {
        Debug.debug1(32, "MM: setUrl: ", url);
        this.url = url;
    }

    public void setConnected(boolean connected)
    {
        this.connected = connected;
    }

    public void setAvailable(boolean available)
    {
        this.available = available;
    }

    public void setStatusSupported(boolean statusSupported)
    {
        this.statusSupported = statusSupported;
    }

    /**
     * Passes server notifications straight to the observer on the caller's call, and drops them
     * while messaging is unavailable.
     */
    public void forwardNotify(int action, int count)
    {
        if (available)
            observer.notify(action, count);
    }

    /**
     * Both flags must be true here, whereas getMessageStatusList itself checks only
     * statusSupported.
     */
    public void fetchStatusListIfReady()
    {
        if (available & statusSupported)
            getMessageStatusList();
    }

    public void fetchFirstMessageList()
    {
        // The flags are set before the observer check so that a later registerObserver sees
        // firstFetchPending and restarts the fetch; resetting firstFetchRetried gives each
        // first-fetch cycle its own single retry.
        firstFetchPending = true;
        firstFetchRetried = false;

        if ((observer == null) || (observer == noOpObserver))
        {
            Debug.debug0(2, "MM: wait for app observer to do first message list fetch");
            return;
        }

        // The observer supplies the mid to start from; fromDate is null, so only the mid bounds
        // the list.
        long mid = observer.getMostRecentMidReq();
        this.getMessageList(mid, null);
    }

    @Override
    public void getMessageList(final long sinceMid, final Date fromDate)
    {
        // Checks run when the event is processed, in this order: not connected gives error 49,
        // unavailable gives 33, a bad mid gives 60; the first failing check wins and nothing is
        // enqueued.
        EventQueue.Event2 mm = new EventQueue.Event2()
        {
            @Override
            public final void process()
            {
                if (!connected)
                {
                    observer.error(49, "Messaging");
                    return;
                }

                if (!available)
                { //messaging middleware is unavailable
                    observer.error(33, "getMessageList");
                    return;
                }

                // The mid is a long but is sent as an int; for example 2147483648 exceeds
                // Integer.MAX_VALUE and is rejected here instead of wrapping to a negative value
                // in the (int) cast.
                if ((sinceMid < 0) || (sinceMid > Integer.MAX_VALUE))
                { //lets catch this error here before sending a request to the WS
                    observer.error(60, "Invalid mid");
                    return;
                }
                Debug.debug1(64, "MM: getMessageList sinceMid=", sinceMid);

                // Each request asks voicePrivacy for a transaction nonce and sends it hex-encoded
                // alongside the packed request.
                WebserviceRequest wsr = new WebserviceRequest(new MessageListRequest((int) sinceMid, fromDate), Helpers.toHexString(voicePrivacy.getTransactionNonce()));

                String body = jsonParser.packWebserviceRequest(wsr);
                MessageTransaction mt = new MessageTransaction(body);
                // Unlike getMessage, list fetches are enqueued without a duplicate check.
                mt.id = 0; // message list
                transactionProcessor.enqueue(mt);
            }
        };
        // The method returns before any check or request is made, so validation errors reach the
        // caller later through observer.error.
        taskQueue.postEvent(mm);
    }

    @Override
    public void getMessage(final long mid)
    {
        EventQueue.Event2 mm = new EventQueue.Event2()
        {
            @Override
            public final void process()
            {
                if (!connected)
                {
                    observer.error(49, "Messaging");
                    return;
                }

                if (!available)
                { //messaging middleware is unavailable
                    observer.error(33, "getMessage");
                    return;
                }

                if ((mid < 0) || (mid > Integer.MAX_VALUE))
                { //lets catch this error here before sending a request to the WS
                    observer.error(60, "Invalid mid");
                    return;
                }

                WebserviceRequest wsr = new WebserviceRequest(new MessageRequest("getMessage", (int) mid), Helpers.toHexString(voicePrivacy.getTransactionNonce()));

                String body = jsonParser.packWebserviceRequest(wsr);
                // The mid is stored on the transaction so duplicate detection and failure reports
                // can name it.
                MessageTransaction mt = new MessageTransaction(body, (int) mid);
                mt.id = 1; // get message

                // Duplicates match on request type and mid, against the running transaction and the
                // queue. Transactions without a mid hold -1 and never match, because mid here is at
                // least 0.
                if (!isAlreadyQueued(mt))
                    transactionProcessor.enqueue(mt);
                else
                    Debug.debug1(2, "MM: duplicate getMessage mid=", mid);
            }
        };
        taskQueue.postEvent(mm);
    }

    @Override
    public void sendMessage(final OutgoingMessage message)
    {
        EventQueue.Event2 mm = new EventQueue.Event2()
        {
            @Override
            public final void process()
            {
                if (!connected)
                {
                    observer.error(49, "Messaging");
                    return;
                }

                if (!available)
                { //messaging middleware is unavailable
                    observer.error(33, "sendMessage");
                    return;
                }

                // A positive toGid is enough on its own, and the UID list is checked only when
                // there is no group. For example, toGid 0 with toUids {5, 0} fails at index 1, and
                // toGid 0 with toUids null stays false.
                boolean ok = (message.toGid > 0);

                if (!ok && message.toUids != null)
                {
                    // The check below accepts 1 to 127 UIDs; 128 or more fail.
                    int count = message.toUids.length;

                    //max number of UIDs
                    ok = (count > 0 && count < 128);

                    // Every UID must be positive. An empty toUids array is rejected.
                    for (int i = 0; i < count && ok; i++)
                        ok = (message.toUids[i] > 0);
                }

                // Content is checked only once the addressees are valid; either text or an image
                // suffices.
                if (ok) //has a group or valid UIDs
                    ok = (message.text != null || message.image != null); //message has text or an image to send

                if (!ok)
                { //lets catch this error here before sending a request to the WS
                    observer.error(60, "sendMessage: no valid group or contacts to send to, or no content included");
                    return;
                }

                //check length of message
                int length = 0;

                // Length is the byte count from getBytes() in the platform default charset, summed
                // over text and image; for example 10 bytes of text plus 10223610 of image gives
                // 10223620, which is over the limit.
                if (message.text != null)
                    length += message.text.getBytes().length;

                if (message.image != null)
                    length += message.image.getBytes().length;

                if (length > 10223616)
                {
                    observer.error(60, "sendMessage: message length exceeds maximum: " + length);
                    return;
                }

                Debug.debug0(8, "MMv2: sendMessage");
                // SendMessageRequest receives voicePrivacy as well as the message, besides the
                // nonce passed to the wrapper.
                WebserviceRequest wsr = new WebserviceRequest(new SendMessageRequest(voicePrivacy, message), Helpers.toHexString(voicePrivacy.getTransactionNonce()));

                String body = jsonParser.packWebserviceRequest(wsr);
                MessageTransaction mt = new MessageTransaction(body);
                mt.id = 2; // send message
                transactionProcessor.enqueue(mt);
            }
        };
        taskQueue.postEvent(mm);
    }

    @Override
    public void statusMessage(final long mid, final int status)
    {
        EventQueue.Event2 mm = new EventQueue.Event2()
        {
            @Override
            public final void process()
            {
                if (!connected)
                {
                    observer.error(49, "Messaging");
                    return;
                }

                if (!available)
                { //messaging middleware is unavailable
                    observer.error(33, "statusMessage");
                    return;
                }

                if ((mid < 0) || (mid > Integer.MAX_VALUE))
                {
                    observer.error(60, "Invalid mid");
                    return;
                }

                Debug.debug3(8, "MMv2: statusMessage: mid=", mid, ", status=", status);
                WebserviceRequest wsr = new WebserviceRequest(new StatusMessageRequest((int) mid, status), Helpers.toHexString(voicePrivacy.getTransactionNonce()));

                String body = jsonParser.packWebserviceRequest(wsr);
                // The mid is recorded for result reporting, but unlike getMessage there is no
                // duplicate check.
                MessageTransaction mt = new MessageTransaction(body, (int) mid);
                mt.id = 3; // status message
                transactionProcessor.enqueue(mt);
            }
        };
        taskQueue.postEvent(mm);
    }

    @Override
    public void deleteAllMessages()
    {
        EventQueue.Event2 mm = new EventQueue.Event2()
        {
            @Override
            public final void process()
            {
                if (!connected)
                {
                    observer.error(49, "Messaging");
                    return;
                }

                if (!available)
                { //messaging middleware is unavailable
                    observer.error(33, "deleteAllMessages");
                    return;
                }

                Debug.debug0(8, "MMv2: deleteAllMessages");
                // The argument 2 here and 1 in markAllMessagesAsRead select the bulk action on the
                // server; the reply is routed by the transaction id set below.
                WebserviceRequest wsr = new WebserviceRequest(new StatusAllMessageRequest(2), Helpers.toHexString(voicePrivacy.getTransactionNonce()));

                String body = jsonParser.packWebserviceRequest(wsr);
                MessageTransaction mt = new MessageTransaction(body);
                // Id 5 makes a successful reply produce an empty list callback so the app fetches
                // the list again.
                mt.id = 5; // delete all
                transactionProcessor.enqueue(mt);
            }
        };
        taskQueue.postEvent(mm);
    }

    @Override
    public void markAllMessagesAsRead()
    {
        EventQueue.Event2 mm = new EventQueue.Event2()
        {
            @Override
            public final void process()
            {
                if (!connected)
                {
                    observer.error(49, "Messaging");
                    return;
                }

                if (!available)
                { //messaging middleware is unavailable
                    observer.error(33, "markAllMessagesAsRead");
                    return;
                }

                Debug.debug0(8, "MMv2: markAllAsRead");
                WebserviceRequest wsr = new WebserviceRequest(new StatusAllMessageRequest(1), Helpers.toHexString(voicePrivacy.getTransactionNonce()));

                String body = jsonParser.packWebserviceRequest(wsr);
                MessageTransaction mt = new MessageTransaction(body);
                // Id 4 makes a successful reply report result 0 with mid -1, since no single
                // message is involved.
                mt.id = 4; // mark all as read
                transactionProcessor.enqueue(mt);
            }
        };
        taskQueue.postEvent(mm);
    }

    @Override
    public void getMessageStatusList()
    {
        EventQueue.Event2 mm = new EventQueue.Event2()
        {
            @Override
            public final void process()
            {
                // Only statusSupported is checked here; connected and available are not consulted,
                // and fetchStatusListIfReady is the caller that adds the available check.
                if (!statusSupported)
                {
                    observer.error(33, "getMessageStatusList");
                    return;
                }

                WebserviceRequest wsr = new WebserviceRequest(new MessageStatusListRequest(), Helpers.toHexString(voicePrivacy.getTransactionNonce()));

                String body = jsonParser.packWebserviceRequest(wsr);
                MessageTransaction mt = new MessageTransaction(body);
                mt.id = 6; // message status list
                transactionProcessor.enqueue(mt);
            }
        };
        taskQueue.postEvent(mm);
    }

    @Override
    public void getMessageDeliveryStatus(final long mid)
    {
        EventQueue.Event2 mm = new EventQueue.Event2()
        {
            @Override
            public final void process()
            {
                // Same gate as getMessageStatusList, followed by the same int range check on the
                // mid as the other per-message requests.
                if (!statusSupported)
                {
                    observer.error(33, "getMessageDeliveryStatus");
                    return;
                }

                if ((mid < 0) || (mid > Integer.MAX_VALUE))
                {
                    observer.error(60, "Invalid mid");
                    return;
                }

                Debug.debug0(8, "MMv2: getMessageStatus");
                WebserviceRequest wsr = new WebserviceRequest(new MessageRequest("getMessageDeliveryStatus", (int) mid), Helpers.toHexString(voicePrivacy.getTransactionNonce()));

                String body = jsonParser.packWebserviceRequest(wsr);
                MessageTransaction mt = new MessageTransaction(body, (int) mid);
                mt.id = 7; // message delivery status
                transactionProcessor.enqueue(mt);
            }
        };
        taskQueue.postEvent(mm);
    }

    @Override
    public int getVersion()
    {
        return 2;
    }


    /**
     * Converts the server's list entries into MessageMetaData for the observer. Null or empty
     * metas give a null array, not an empty one. Sender fields are grouped into one
     * MessageParticipant, and the recipient group is copied as gid and group.
     */
    private void deliverMessageList(int total, int unopened, MessageManagerResponse.MetaData[] metas, boolean hasMore)
    {
        MessageMetaData[] mmd = null;

        if (metas != null && metas.length > 0)
        {
            mmd = new MessageMetaData[metas.length];

            for (int i = 0; i < metas.length; i++)
            {
                mmd[i] = new MessageMetaData();
                mmd[i].mid = metas[i].mid;

                mmd[i].sender = new MessageParticipant();
                mmd[i].sender.uid = metas[i].fromUid;
                mmd[i].sender.username = metas[i].from;
                mmd[i].sender.first = metas[i].fromFirst;
                mmd[i].sender.last = metas[i].fromLast;
                mmd[i].sender.customer = metas[i].fromCustomer;
                mmd[i].senderNotReceiver = metas[i].senderNotReceiver;
                mmd[i].gid = metas[i].toGid;
                mmd[i].group = metas[i].toGroup;

                // The server timestamp is in seconds. Casting to long before multiplying by 1000
                // keeps large values from overflowing int; for example 1000 s becomes 1000000 ms.
                mmd[i].timestamp = new Date(((long) metas[i].timestamp) * 1000);

                mmd[i].status = metas[i].status;

                mmd[i].summary = metas[i].summary;

                mmd[i].total = metas[i].total;
                mmd[i].received = metas[i].received;
                mmd[i].opened = metas[i].opened;

                if (metas[i].receivers.length > 128)
                { // more receivers than allowed: keep only the first 128
                    Debug.debug2(2, "MMv2: message has too many receivers=", metas[i].receivers.length, ". Cutting to max allowed.");
                    mmd[i].receivers = new MessageParticipant[128];
                    System.arraycopy(metas[i].receivers, 0, mmd[i].receivers, 0, 128);
                }
                else
                    mmd[i].receivers = metas[i].receivers;


                // Type is a bit set over the content parts: text/plain sets 1 and image/jpeg sets
                // 2, so a message with both gives 3, and other content types leave it unchanged.
                if (metas[i].content != null)
                {
                    for (int j = 0; j < metas[i].content.length; j++)
                    {
                        if ("text/plain".equals(metas[i].content[j].type))
                            mmd[i].type |= 1;
                        else if ("image/jpeg".equals(metas[i].content[j].type))
                            mmd[i].type |= 2;
                    }
                }
            }
        }

        // The status list is requested only on the first list delivery, and before
        // firstFetchPending is cleared because the check reads that flag; it is posted as an
        // event, so it runs after this delivery completes.
        if (firstFetchPending && statusSupported)
            getMessageStatusList(); //on first time mesg sync get this after list

        // Cleared before observer.list, so an observer that calls fetchFirstMessageList from
        // inside the callback starts a new cycle that is not cleared afterwards.
        firstFetchPending = false;
        observer.list(total, unopened, hasMore, mmd);
    }

    /**
     * Builds a Message from the content parts; if several parts share a type, the last one's data
     * wins.
     */
    private void deliverMessage(int mid, MessageContent[] content)
    {
        Message message = new Message();
        message.mid = mid;
        int type = 0; // bit 1: text, bit 2: image

        if (content != null)
        {
            for (MessageContent c : content)
            {
                if ("text/plain".equals(c.type))
                {
                    type |= 1;
                    message.text = c.data;
                }
                else if ("image/jpeg".equals(c.type))
                {
                    type |= 2;
                    message.image = c.data;
                }
            }
        }

        // Because && binds tighter than ||, this reads as (text seen and empty) or (image seen and
        // empty); an empty part is only logged, and the message is still delivered.
        if (((type & 1) == 1) && (message.text == null || message.text.length() == 0) ||
            ((type & 2) == 2) && (message.image == null || message.image.length() == 0))
        { //found empty message
            Debug.event("EMPTY_MESSAGE MID=%d", mid);
        }

        observer.message(message);
    }

    /**
     * Null receivers leave status.receivers unset; more than 128 are cut to the first 128, so for
     * example 200 receivers copy indices 0 to 127.
     */
    private void deliverDeliveryStatus(int mid, MessageManagerResponse.RecipientInfo[] receivers)
    {
        MessageDeliveryStatus status = new MessageDeliveryStatus();
        status.mid = mid;

        if (receivers != null)
        {
            if (receivers.length > 128)
                status.receivers = new MessageDeliveryStatus.RecipientInfo[128];
            else
                status.receivers = new MessageDeliveryStatus.RecipientInfo[receivers.length];

            for (int i = 0; i < status.receivers.length; i++)
            { //copy maximum number of receivers allowed
                status.receivers[i] = new MessageDeliveryStatus.RecipientInfo();
                status.receivers[i].uid = receivers[i].uid;
                status.receivers[i].received = receivers[i].received;
                // receivedTimestamp and openedTimestamp are in server seconds and are scaled to
                // milliseconds, like the list timestamp.
                status.receivers[i].receivedTimestamp = new Date(receivers[i].receivedTimestamp * 1000L);
                status.receivers[i].opened = receivers[i].opened;
                // The long literal makes the multiplication long, so large second values are
                // scaled without int overflow.
                status.receivers[i].openedTimestamp = new Date(receivers[i].openedTimestamp * 1000L);
            }
        }

        observer.deliveryStatus(status);
    }


    /**
     * Returns true when the running transaction or any queued one is a MessageTransaction with the
     * same id and mid; transactions of other types in the processor are skipped.
     */
    private boolean isAlreadyQueued(MessageTransaction newTransaction)
    {
        TransactionProcessor.Transaction t = transactionProcessor.getCurrentTransaction();

        if (t instanceof MessageTransaction)
        {
            MessageTransaction mt = (MessageTransaction) t;

            if (mt.id == newTransaction.id && mt.mid == newTransaction.mid)
                return true;
        }

        Iterator iterator = transactionProcessor.getQueue();

        while (iterator.hasNext())
        {
            t = (TransactionProcessor.Transaction) iterator.next();

            if (t instanceof MessageTransaction)
            {
                MessageTransaction mt = (MessageTransaction) t;

                if (mt.id == newTransaction.id && mt.mid == newTransaction.mid)
                    return true;
            }
        }

        return false;
    }


    /**
     * Shared by every MessageTransaction: successes go to parseResults, and failures are logged
     * with their names and network type, then mapped to observer result codes.
     */
    final class TransactionResponseListener implements TransactionProcessor.TransactionCallback
    {
        private MessageManagerImpl manager = MessageManagerImpl.this;

        @Override
        public void onSuccess(TransactionProcessor.Transaction transaction, byte[] data)
        {
            manager.parseResults(transaction, data);
        }

        @Override
        public void onFailure(TransactionProcessor.Transaction transaction, int errorCode, String error)
        {
            Debug.debug3(8, "MMv2: error: ", Integer.toString(errorCode), ":", error);
            // The transaction id doubles as the request type reported to the observer.
            int type = transaction.id;
            // Stays -1 when the transaction is not a MessageTransaction or was built without a
            // mid.
            int mid = -1;

            if (transaction instanceof MessageTransaction)
                mid = ((MessageTransaction) transaction).mid;

            Debug.event("MESSAGE_MANAGER ERROR=%s TYPE=%s MID=%d NETWORK=%s",
                    TransactionProcessorError.getName(errorCode),
                    MessagingTransactionType.getName(type),
                    mid,
                    Network.networkTypeGetName(manager.network.getNetworkType()));

            // Processor error 5 gives result 100; 3, 4 and 7 give 1; 6 reports nothing; any other
            // code gives 101. This path neither retries nor touches firstFetchPending, unlike
            // parse failures in parseResults.
            switch (errorCode)
            {
                case 5:
                    manager.observer.result(type, mid, 100);
                    break;
                case 3:
                case 4:
                case 7:
                    manager.observer.result(type, mid, 1);
                    break;
                case 6:
                    break;
                default:
                    manager.observer.result(type, mid, 101);
            }
        }
    }


    /**
     * Signed transaction carrying the request id and an optional mid, which stays -1 with the
     * one-argument constructor; both constructors attach the shared responseListener, so every
     * reply returns through parseResults or onFailure.
     */
    public final class MessageTransaction extends TransactionProcessor.SignedTransaction
    {
        public int mid = -1;

        public MessageTransaction(String jsonBody, int mid)
        {
            // The url is read from the manager at construction time.
            super(MessageManagerImpl.this.url, jsonBody, MessageManagerImpl.this.responseListener);
            this.mid = mid;
        }

        public MessageTransaction(String jsonBody)
        {
            super(MessageManagerImpl.this.url, jsonBody, MessageManagerImpl.this.responseListener);
        }

        @Override
        protected final boolean isSigned()
        {
            return true;
        }
    }


    /**
     * Parses the reply body and dispatches on transaction.id; a failed parse becomes an observer
     * result, and a failed first list fetch is retried once.
     */
    private void parseResults(TransactionProcessor.Transaction transaction, byte[] data)
    {
        // Decodes the reply bytes with the platform default charset.
        String str = new String(data);
        MessageManagerResponse response = null;
        String error = null;

        Debug.debug1(32, "MMv2: parseResults: ", str);

        try
        {
            response = jsonParser.parseMessageManagerResponse(str);
        }
        catch (Exception e)
        {
            Debug.exception(e);
            error = e.toString();
        }

        // The response is null when the parser threw or returned null; the failure code then comes
        // from jsonParser.getLastError, defaulting to 4 when none is recorded.
        if (response == null)
        {
            WebserviceFailureResponse.Failure failure = jsonParser.getLastError();

            int code = 4;

            if (failure != null)
                code = failure.code;

            // The cast holds because responseListener is attached only by MessageTransaction
            // constructors.
            MessageTransaction mt = (MessageTransaction) transaction;
            Debug.debug3(1, "MMv2: code: ", code, ": ", error);

            int result;

            // Server codes map to results as follows: 0 gives 100, 1 gives 3, 2 gives 5, 3 gives
            // 4, and anything else gives 101. For example, with no failure recorded the code is 4,
            // which gives result 101.
            switch (code)
            {
                case 0:
                    result = 100;
                    break;
                case 1:
                    result = 3;
                    break;
                case 2:
                    result = 5;
                    break;
                case 3:
                    result = 4;
                    break;
                default:
                    result = 101;
            }

            // a failed first list fetch is retried once
            if ((mt.id == 0) && firstFetchPending)
            {
                // The retry is marked, so a second failure clears the flag and reports its result
                // instead of retrying again. Result 5 is never retried.
                if ((result != 5) && !firstFetchRetried)
                {
                    // The retry goes through getMessageList rather than fetchFirstMessageList, so
                    // firstFetchRetried is not reset and firstFetchPending stays set for the
                    // retried reply.
                    firstFetchRetried = true;
                    Debug.debug0(2, "MM: Failure during first time mesg sync. Try it once more.");
                    long mid = observer.getMostRecentMidReq();
                    this.getMessageList(mid, null);
                    return;
                }

                firstFetchPending = false;
            }

            // The failed request is reported with its own id and mid, which is -1 for requests
            // built without one.
            observer.result(mt.id, mt.mid, result);
            return;
        }

        // Success dispatch: ids 0, 1 and 7 go through the deliver methods, 6 passes the statuses
        // straight through, 2 and 3 report result 0 with the server's mid, 5 sends an empty list
        // callback, and 4 reports result 0 with mid -1; any other id is ignored.
        if (transaction.id == 0)
            deliverMessageList(response.total, response.unopened, response.messages, response.hasMore);
        else if (transaction.id == 1)
            deliverMessage(response.mid, response.content);
        else if (transaction.id == 6)
            observer.statusList(response.statuses);
        else if (transaction.id == 7)
            deliverDeliveryStatus(response.mid, response.receivers);
        else if ((transaction.id == 2) || (transaction.id == 3))
            observer.result(transaction.id, response.mid, 0);
        else if (transaction.id == 5)
            observer.list(0, 0, false, null); //trigger app to get list again
        else if (transaction.id == 4)
            observer.result(transaction.id, -1, 0);
    }

    /**
     * No-op observer used while no app observer is registered.
     */
    static final class NullObserver implements MessageManager.Observer
    {
        @Override
        public void result(int type, long MID, int resultCode) {}

        @Override
        public void list(int total, int unopened, boolean hasMore, MessageMetaData[] messages) {}

        @Override
        public void message(Message message) {}

        @Override
        public void deliveryStatus(MessageDeliveryStatus status) {}

        @Override
        public void error(int error, String reason) {}

        @Override
        public void notify(int notType, int mid) {}

        @Override
        public void statusList(MessageStatusMetaData[] statuses) {}

        @Override
        public long getMostRecentMidReq()
        {
            // A caller asking the no-op observer for a starting mid gets 0, which passes the mid
            // range check.
            return 0;
        }

    }
}
