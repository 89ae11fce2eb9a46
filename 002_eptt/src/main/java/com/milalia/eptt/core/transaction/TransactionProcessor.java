/*
 * Runs queued HTTP transactions one at a time over a single reused socket, driven by events posted
 * to an EventQueue. enqueue appends to the queue, and processTransactions takes the head and hands
 * it to startTransaction. That method lets the transaction configure the socket through
 * doTransaction, then starts the socket. The socket's callbacks come back as DataEvent or
 * ErrorEvent, whose process() reports the outcome to the current transaction and then calls
 * processTransactions again for the next one. When a start or error is retried, the transaction
 * goes back to the head of the queue and BackoffTimer re-runs the loop later; a received response
 * resets the retry count and delay. The integer state and the current transaction are shared by
 * all of these paths, and setListener must be called before any path that changes state.
 */
package com.milalia.eptt.core.transaction;

import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.TransactionProcessorState;
import com.milalia.eptt.core.eventqueue.EventQueue;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.HttpSocket;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.core.platform.VoicePrivacy;
import com.milalia.eptt.core.voiceprivacy.KeyInvalidException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.UUID;
import java.util.Vector;

/** 
 * TransactionProcessor executes data transactions 
 */
public final class TransactionProcessor {
    /**
     * Socket callbacks are not handled in place; SocketListener posts them here as events, and
     * their process() methods drive the queue forward.
     */
    private final EventQueue eventDispatcher;
    private final Network network;

    /**
     * Pending transactions in FIFO order; retried transactions are put back at index 0 so they run
     * before newer ones.
     */
    private final Vector<Transaction> queue = new Vector<>(20, 1);
    /**
     * The transaction whose request is on the socket; it is non-null from startTransaction until
     * its response or error event is processed, and events arriving while it is null are ignored.
     */
    private Transaction curTransaction = null;
    private final Util util;
    private final VoicePrivacy voicePrivacy;
    /**
     * Created lazily by processTransactions, reused and reset for each transaction, and dropped by
     * purgeExcept so that the next run creates a new one.
     */
    private HttpSocket socket = null;
    /**
     * Starts at 2, where processTransactions does nothing, so enqueue alone does not start work
     * until resume() moves the processor out of that state.
     */
    private int state = 2;
    private ProcessorListener listener = null;
    private final SocketListener socketListener = new SocketListener();
    /**
     * Sent as the DeviceToken post field or the DEVICETOKEN header line; a SignedTransaction built
     * while it is null sends the text "null".
     */
    private String deviceToken = null;

    /* Exponential backoff timer */
    private final BackoffTimer backoffTimer = new BackoffTimer();
    /**
     * Delay for the next call to startBackoffTimer; it doubles after each use and returns to 1000
     * on cancelBackoffTimer.
     */
    private int backoffDelayMs = 1000;
    /**
     * Counts consecutive failed starts and retried errors; the first two retries use a fixed 2000
     * ms delay, and only a DataEvent resets the count to 0.
     */
    private int retryCount = 0;

    /**
     * TransactionProcessor Listener
     */
    public interface ProcessorListener {
    	/** Called when ProcessorState changes */
    	void onStateChanged(int state);

    	/** Called when transaction processor encounters an error */
    	void onError(String description);

        /**
         * Check if we have what we need to do a signed transaction.
         */
        boolean isReady();
    }

    /**
     * Timer that manages retries after exponential backoff
     */
    final class BackoffTimer extends Util.Timer {
        private TransactionProcessor processor;
        BackoffTimer() {
            processor = TransactionProcessor.this;
            name = "TpBackoffTimer";
        }
        /**
         * Re-enters the main loop so the transaction that was put back at the head of the queue is
         * attempted again.
         */
        @Override
        public final void expired() {
            Debug.debug1(8, "TP", ": backoff timer expired");
            processor.processTransactions();
        }
    }

    /**
     * TransactionCallback to be notified of Transaction result
     * Result could either be a success or a failure
     * @see TransactionProcessor.TransactionCallback#onFailure(TransactionProcessor.Transaction, int, String)
     * @see TransactionProcessor.TransactionCallback#onSuccess(TransactionProcessor.Transaction, byte[])
     */
    public interface TransactionCallback {
        /**
         * Called when transaction succeeded
         * @param callback the transaction
         * @param contents results from the transaction
         */
    	public void onSuccess(Transaction callback, byte[] contents);

        /**
         * Called when transaction failed
         * @param callback the transaction
         * @param error type of error encountered
         * @param desc optional error description text
         */
        void onFailure(Transaction callback, int error, String desc);
    }
    
    /**
     * Transaction base class
     * To use, extend this class and implement #doTransaction() and #onResponse()
     */
    public static abstract class Transaction {
        protected TransactionProcessor processor;
        /**
         * Used by purgeExcept to decide which transactions survive; -1 unless the caller assigns
         * one.
         */
        public int id = -1;
        protected String url;
        Hashtable<String, String> extraHeaders;
        Hashtable<String, String> headers;
        protected TransactionCallback callback;
        /**
         * Read by startTransaction and ErrorEvent: when true, a failed start or a retryable error
         * puts the transaction back at the head of the queue instead of reporting failure.
         */
        boolean retryOnFailure = true;
        /**
         * Read only by FormTransaction; the signed path is taken only if the listener also reports
         * isReady().
         */
        boolean signed = false;
        /**
         * The 60000 default is never pushed to the socket; only a changed value is applied with
         * setTransactionReadTimeout.
         */
        int timeoutMs = 60000;

        public Transaction(String url, Hashtable<String, String> headers,
                TransactionCallback callback) {
            this.url = url;
            this.headers = headers;
            this.callback = callback;
        }

        public Transaction(String url, Hashtable<String, String> headers,
                Hashtable<String, String> extraHeaders,
                TransactionCallback callback) {
            this(url, headers, callback);
            this.extraHeaders = extraHeaders;
        }

        /**
         * Called by enqueue, so processor is null until then; subclasses reach the listener,
         * VoicePrivacy and device token through it.
         */
        final void bindProcessor(TransactionProcessor processor) {
            this.processor = processor;
        }

        public final void setRetryOnFailure(boolean retry) {
            retryOnFailure = retry;
        }

        public final void setSigned(boolean enabled) {
            signed = enabled;
        }

        /**
         * Always sets 300000 ms, which doTransaction then applies because it differs from the
         * 60000 default.
         */
        public final void extendTimeout(int ms) {
            timeoutMs = 300000;
        }

        public final String getUrl() { return url; }

        /**
         * Returns 0 when the socket is ready to start; a negative value makes startTransaction
         * report failure with code -ret and move on without starting the socket.
         */
        protected abstract int doTransaction(HttpSocket socket);
        /**
         * Invoked from DataEvent with the raw response bytes while this is still the current
         * transaction.
         */
        protected abstract void onResponse(byte[] contents);
    }

    /**
     * Sends params as a URL query string and sends either raw postData, form fields from headers,
     * or signed form fields, depending on the constructor used and the signing flags.
     */
    public static final class FormTransaction extends Transaction {
        private Hashtable<String, String> params;
        private byte[] postData;

        /**
         * headers is null here, so the unsigned path sends postData as the whole body.
         */
        public FormTransaction(String url, Hashtable<String, String> params,
                byte[] postData, TransactionCallback callback) {
            super(url, null, callback);
            this.params = params;
            this.postData = postData;
        }

		/**
		 * postData stays null, so the unsigned path sends each headers entry as a form field.
		 */
		public FormTransaction(String url, Hashtable<String, String> params,
		        Hashtable<String, String> headers,
                Hashtable<String, String> extraHeaders,
                TransactionCallback callback) {
            super(url, headers, extraHeaders, callback);
            this.params = params;
        }
        
        @Override
        protected final int doTransaction(HttpSocket socket) {
        	// Two copies of the URL are built: the encoded one is requested, and the raw one is
        	// signed when there are no headers to sign.
        	StringBuilder urlWithParams = new StringBuilder(getUrl());
			String key, value;
			StringBuilder preEncodedParams = new StringBuilder(urlWithParams.toString());
			
			if(params != null && !params.isEmpty()) {
				Enumeration keys = params.keys();
				
				boolean firstParam = true;
				while(keys.hasMoreElements())
				{
					key = (String) keys.nextElement();
					value = (String) params.get(key);
					if(firstParam) {
						firstParam = false;
						urlWithParams.append("?");
						preEncodedParams.append("?");
					} else {
						urlWithParams.append("&");
						preEncodedParams.append("&");
					}
					preEncodedParams.append(key).append("=").append(value);
					// Each key and value is encoded separately so the '?', '&' and '=' separators
					// added here stay literal.
					urlWithParams.append(socket.urlEncodePart(key)).append("=").append(socket.urlEncodePart(value));
				}
			}
			
			Debug.debug2(32, "TP", ": doTransaction: ",
					urlWithParams.toString());
            // A return of -1 reaches the callback as failure code 1.
            if (socket == null || !socket.setUrl(urlWithParams.toString()) ||
            		!socket.setRequestMethod(1)) {
                return -1;
            }
            
            if (timeoutMs != 60000) {
                socket.setTransactionReadTimeout(timeoutMs);
            }

            boolean hasContentType = false;
            
            if(extraHeaders != null) {
            	Enumeration extraKeys = extraHeaders.keys();
                while(extraKeys.hasMoreElements())
                {
                	key = (String) extraKeys.nextElement();
                	value = (String) extraHeaders.get(key);
                	// The match is exact and case-sensitive; any other spelling still gets the
                	// form-urlencoded default added below.
                	if(key.equals("Content-Type")) {
                		hasContentType = true;
                	}
                	socket.setProperty(key, value);
                }
            }
            
            if(!hasContentType) {
            	Debug.debug1(8, "TP", ": set default content type");
            	socket.setProperty("Content-Type", "application/x-www-form-urlencoded");
            }

            // Signing needs the listener to report isReady(); otherwise a transaction marked
            // signed silently uses the unsigned path below.
            if(signed && processor.listener.isReady()) {
                byte[] nonce = new byte[4];
    		    byte[] hmac = new byte[48];
    		    StringBuilder signedParameters = new StringBuilder();

                if(headers != null && !headers.isEmpty()) {
                    Enumeration keys = headers.keys();
                    while(keys.hasMoreElements())
                    {
                        key = (String) keys.nextElement();
                        value = (String) headers.get(key);
                            // The signature input is the key=value pairs joined with no separator,
                            // in the table's enumeration order, and the same pairs are also added
                            // as post data.
                            signedParameters.append(key).append("=").append(value);
                            socket.addPostData(key, value);
                    }
                } else {
                    // Without headers the raw, unencoded URL with its query string is signed; e.g.
                    // params {a=1} on url U sign "U?a=1".
                    signedParameters = new StringBuilder(preEncodedParams.toString());
                }

    			Debug.debug2(32, "TP", ": sign body: ", signedParameters.toString());
			    
			    try {
			    	// Fills the 4-byte nonce and 48-byte hmac buffers that are sent below as hex;
			    	// a KeyInvalidException becomes failure code 4.
			    	processor.voicePrivacy.signListManagementTransaction(signedParameters.toString(), nonce, hmac);
			    } catch (KeyInvalidException kie) {
			    	Debug.debug1(1, "TP", ": Could not sign transaction");
			    	return -4;
			    }

			    // These fields are added in addition to any header fields, and DeviceToken is
			    // added even when the token is null.
			    socket.addPostData("AUTH", "VP");
			    socket.addPostData("Nonce", Helpers.toHexString(nonce));
			    socket.addPostData("HMAC", Helpers.toHexString(hmac));
			    socket.addPostData("DeviceToken", processor.deviceToken);
            } else {
            	// Raw postData takes priority, so headers and the device token are not sent with
            	// it.
            	if(postData != null) {
                    Debug.debug2(32, "TP", ": Doing postData method: ", postData);
            		socket.setPostData(postData);
            	} else {
            		if(headers != null && !headers.isEmpty()) {
            			Enumeration keys = headers.keys();
	                    while(keys.hasMoreElements())
	                    {
	                        key = (String) keys.nextElement();
	                        value = (String) headers.get(key);
		                    	socket.addPostData(key, value);
	                    }
            		}
            		
            		if(processor.deviceToken != null) {
	        			socket.addPostData("DeviceToken", processor.deviceToken);
            		}
            	}
            }

            return 0;
        }

        @Override
        protected final void onResponse(byte[] contents) {
            callback.onSuccess(this, contents);
        }
    }

    /** Base class for encrypted transactions */
    public static abstract class SignedTransaction extends Transaction {
        /**
         * Plain text that is signed and encrypted into the request body.
         */
        private String body;
        /**
         * Returned by encryptTransaction in doTransaction and needed by onResponse to decrypt and
         * verify the reply; it stays -1 until doTransaction succeeds.
         */
        private int sequence = -1;

        public SignedTransaction(String url, String body,
                TransactionCallback callback) {
            // Passes an empty header table, since all request content is carried in body.
            super(url, new Hashtable<String, String>(), callback);
            this.body = body;
        }

        /** Chooses between the v3 (true) and v2 (false) content types */
        protected abstract boolean isSigned();

        @Override
        protected final int doTransaction(HttpSocket socket) {
            // Only the v2 or v3 content type depends on this; the body is signed and encrypted in
            // both cases.
            boolean signThisMsg = isSigned();
            
            Debug.debug2(32, "TP", ": doTransaction: url=", url);

            if (socket == null || !socket.setUrl(url) ||
                    !socket.setRequestMethod(1)) {
                return -1;
            }
            
            // Any extraHeaders given by a caller are replaced here, so only ACCEPT and
            // Content-Type are set.
            extraHeaders = new Hashtable<String, String>(2);
            
            extraHeaders.put("ACCEPT", signThisMsg ? "application/eschat-client-webservice-v3" : "application/eschat-client-webservice-v2");
            extraHeaders.put("Content-Type", signThisMsg ? "application/eschat-client-webservice-v3" : "application/eschat-client-webservice-v2");
            
            if (timeoutMs != 60000) {
                socket.setTransactionReadTimeout(timeoutMs);
            }
            
            if(extraHeaders != null) {
                Enumeration keys = extraHeaders.keys();
                while(keys.hasMoreElements())
                {
                	String s = (String) keys.nextElement();
                	String v = extraHeaders.get(s);
                	socket.setProperty(s, v);
                }
            }

            /*
             * Compute HMAC of the body.
             * Then encrypt the padded message
             */
            byte[] hmac = new byte[48];

            Debug.debug2(32, "TP", ": body=", body);

            try {
                // A KeyInvalidException here becomes failure code 4 through startTransaction.
                processor.voicePrivacy.signTransaction(body, hmac);
            } catch (KeyInvalidException kie) {
                Debug.debug1(1, "TP", ": Could not sign transaction");
                return -4;
            }

            // The 48-byte HMAC goes first as hex, then CRLF, then the body; the response parser
            // expects the same layout.
            String mesg = "HMAC=" + Helpers.toHexString(hmac) +
                    "\r\n" + body;

            // Pad the message to a multiple of 16 characters
            int len = 16 - mesg.getBytes().length % 16;
            // E.g. a 100-byte message gives 16 - 4 = 12, so twelve '0' characters make it 112
            // bytes; an exact multiple gives 16, which is turned into 0.
            if (len == 16) {
                len = 0;
            }

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < len; i++) {
                sb.append("0");
            }
            mesg += sb;
            byte[] tmp = mesg.getBytes();

            try {
                // A KeyInvalidException here becomes failure code 3; the returned sequence is sent
                // in the header and kept for the reply.
                sequence = processor.voicePrivacy.encryptTransaction(tmp);
            } catch (KeyInvalidException kie) {
                Debug.debug1(1, "TP", ": Could not encrypt transaction");
                return -3;
            }
            int tmpLen = tmp.length;

            /* Generate datagram header */
            UUID tid = UUID.randomUUID();
            // The header is sent unencrypted ahead of the encrypted bytes as COUNT=4 followed by
            // four CRLF-terminated fields.
            sb = new StringBuilder();
            sb.append("COUNT=4")
                .append("\r\n")
                .append("DEVICETOKEN=")
                .append(processor.deviceToken)
                .append("\r\n")
                .append("TID=")
                .append(tid.toString())
                .append("\r\n")
                .append("SEQUENCE=")
                .append(Helpers.toFixedHexString(sequence))
                .append("\r\n")
                .append("ENCODING=")
                .append(Helpers.getSystemEncoding())
                .append("\r\n");

            String headerStr = sb.toString();
            Debug.debug2(32, "TP", ": header: ", headerStr);
            byte[] header = Helpers.stringToByteArray(headerStr);
            
            int headerLength = header.length;
            // The request body is the header bytes followed by tmp as left by encryptTransaction.
            byte[] outData = new byte[headerLength + tmpLen];
            
            System.arraycopy(header, 0, outData, 0, headerLength);
            System.arraycopy(tmp, 0, outData, headerLength, tmpLen);

            socket.setPostData(outData);

            return 0;
        }

        @Override
        protected final void onResponse(byte[] contents) {
            // Set before onSuccess is called, so if the callback throws, the exception is logged
            // and onFailure is not also reported.
            boolean success = false;

            try {
                // Decryption uses the sequence saved by doTransaction for this same transaction.
                if (processor.voicePrivacy.decryptTransaction(sequence, contents)) {
                    String result = Helpers.byteArrayToString(contents);

                    // At most 256 characters are kept, only for the log messages below.
                    String str = result.substring(0, result.length() > 256 ?
                            256 : result.length());
                    if (result.startsWith("HMAC=0x")) {
                        int pos = result.indexOf('\r');
                        // The carriage return must be at index 103, so exactly 96 characters
                        // follow the 7-character "HMAC=0x" prefix; any other length is rejected.
                        if (pos == 103) {
                            String hmac = result.substring(7, pos);
                            Debug.debug2(32, "TP", ": hmac        : ", hmac);
                            byte[] tmpHmac = Helpers.toBytes(hmac);

                            // Anything after the last '}' is dropped; a reply with no '}' after
                            // index 0 is rejected.
                            int end = result.lastIndexOf('}');
                            if (end > 0) {
                                // pos + 2 skips the CRLF, and end + 1 keeps the closing brace.
                                result = result.substring(pos + 2, end + 1);
                                Debug.debug2(32, "TP", ": response: ", result);
                                // The HMAC is checked against the sliced text, not the whole
                                // decrypted reply.
                                success = processor.voicePrivacy.verifyTransaction(sequence, result, tmpHmac);
                                if (success) {
                                    callback.onSuccess(this, result.getBytes());
                                } else {
                                    Debug.debug4(1, "TP",
                                            ": failed to verify transaction: seq=", sequence,
                                            ", mesg=", str);
                                }
                            } else {
                                Debug.debug4(1, "TP",
                                    ": could not find end of json data in message: seq=", sequence,
                                    ", mesg=", str);
                            }
                        } else {
                            Debug.debug4(1, "TP",
                                ": could not find end of HMAC in message: seq=", sequence,
                                ", mesg=", str);
                        }
                    } else {
                        Debug.debug4(1, "TP",
                            ": could not find HMAC in message: seq=", sequence,
                            ", mesg=", str);
                    }
                } else {
                    Debug.debug4(1, "TP",
                        ": failed to decrypt transaction: seq=", sequence,
                        ", data=",
                        Debug.hexDump(contents, 0,
                            contents.length > 256 ? 256 : contents.length));
                }
            } catch (Exception e) {
                Debug.exception(e);
                Debug.debug4(1, "TP",
                    ": failed to process transaction: seq=", sequence,
                    ", data=",
                    Debug.hexDump(contents, 0,
                        contents.length > 256 ? 256 : contents.length));
            } finally {
                // Every rejection path above, including a caught exception, reaches here with
                // success false and reports failure code 3.
                if (!success) {
                    callback.onFailure(this, 3, null);
                }
            }
        }
    }

    /**
     * SocketListener
     * 
     * Forwards socket events to events that post onto the eventQueue
     */
    final class SocketListener implements HttpSocket.Listener {
        private final TransactionProcessor processor;

        private SocketListener() {
            processor = TransactionProcessor.this;
        }

        /**
         * Errors are turned into events and handled later in ErrorEvent.process.
         */
        @Override
        public final void error(int errorType, int errorCode, String desc) {
            processor.eventDispatcher.postEvent(processor.new ErrorEvent(
                        errorType, errorCode, desc));
        }

        @Override
        public final void dataInd(byte[] contents) {
            // DataEvent.process delivers the bytes to whichever transaction is current when it
            // runs.
            processor.eventDispatcher.postEvent(processor.new DataEvent(contents));
        }
    }

    /**
     * Processor Error Event
     */
    final class ErrorEvent extends EventQueue.Event2 {
        private final TransactionProcessor processor;
        
        private int errorType;
        private int errorCode;
        private String extra;

        ErrorEvent(int errorType, int errorCode, String extra) {
            processor = TransactionProcessor.this;
            this.errorType = errorType;
            this.errorCode = errorCode;
            this.extra = extra;
        }

        @Override
        public final void process() {
            // Error types 2, 5, 4 and 3 fail at once as codes 5, 7, 3 and 6, even for retryable
            // transactions, because they are checked before retryOnFailure; other types are
            // retried if allowed, or else fail as 0 to 2, 6 to 8 and anything else to 1.
            Debug.debug6(1, "TP", ": error=", errorType, ", code=",
                errorCode, ", extra=", extra);
            
            // An error after purgeExcept or a response has already cleared the current transaction
            // is dropped here.
            if (processor.curTransaction == null) {
                Debug.debug1(1, "TP", ": currentTransaction null. ignore error");
                return;
            }
            /* If there is an error, notify the current transaction */
            if (errorType == 2) {
                processor.curTransaction.callback.onFailure(processor.curTransaction,
                        5, extra);
                processor.curTransaction = null;
                processor.processTransactions();
            } else if (errorType == 5) {
                processor.curTransaction.callback.onFailure(processor.curTransaction,
                        7, extra);
                processor.curTransaction = null;
                processor.processTransactions();
            } else if (errorType == 4) {
            	processor.curTransaction.callback.onFailure(processor.curTransaction,
            			3, extra);
            	processor.curTransaction = null;
            	processor.processTransactions();
            } else if (errorType == 3) {
            	processor.curTransaction.callback.onFailure(processor.curTransaction,
            			6, extra);
            	processor.curTransaction = null;
            	processor.processTransactions();
            /*
             * If transaction specified retry when it encounters failure, start
             * retry timer and re-insert to queue
             */
            } else if (processor.curTransaction.retryOnFailure) {
                // The state is left unchanged while waiting, so enqueue does not kick the loop;
                // the timer does when it expires.
                processor.requeueFirst(processor.curTransaction);
                processor.curTransaction = null;
                processor.retryCount++;
                // E.g. the first and second failures wait 2000 ms each, the third waits
                // backoffDelayMs (1000 ms unless it was already raised) and later ones keep
                // doubling.
                if (processor.retryCount <= 2) {
                    Debug.debug1(8, "TP", ": Start backoff timer (auto retry)");
                    processor.util.scheduleTimer(
                            processor.backoffTimer, 2000L);
                } else {
                    processor.startBackoffTimer();
                }
            // Report transaction failed.
            } else if (errorType == 0) {
                processor.curTransaction.callback.onFailure(processor.curTransaction,
                        2, extra);
                processor.curTransaction = null;
                processor.processTransactions();
            } else if (errorType == 6) {
                processor.curTransaction.callback.onFailure(processor.curTransaction,
                        8, extra);
                processor.curTransaction = null;
                processor.processTransactions();
            } else {
                processor.curTransaction.callback.onFailure(processor.curTransaction,
                        1, extra);
                    processor.curTransaction = null;
                    processor.processTransactions();
            }
        }
    }

    final class DataEvent extends EventQueue.Event2 {
        private final TransactionProcessor processor;
        private byte[] data;

        DataEvent(byte[] data) {
            processor = TransactionProcessor.this;
            this.data = data;
        }

        @Override
        public final void process() {
            // onResponse runs while curTransaction still points at this transaction, so its
            // callbacks see it as current.
            if (processor.curTransaction != null) {
                processor.curTransaction.onResponse(data);
            } else {
                Debug.debug0(2, "TP: current transaction null in DataEvent");
            }

            // A response ends the retry cycle: the count is zeroed and the next backoff starts
            // again at 1000 ms.
            processor.retryCount = 0;
            processor.cancelBackoffTimer();

            processor.curTransaction = null;
            // Transactions enqueued during the callback while the state was 1 were not kicked by
            // enqueue; this call picks them up.
            processor.processTransactions();
        }
    }

    /**
     * No listener is set here, and the initial state 2 keeps the queue stopped until resume.
     */
    public TransactionProcessor(EventQueue eventDispatcher, Network network,
            Util util, VoicePrivacy voicePrivacy) {
        this.eventDispatcher = eventDispatcher;
        this.network = network;
        this.util = util;
        this.voicePrivacy = voicePrivacy;
    }

    /**
     * Must be called before pause, resume, enqueue or any socket event, because state changes call
     * the listener without a null check.
     */
    public final void setListener(ProcessorListener listener) {
        this.listener = listener;
    }

    public final void setDeviceToken(String token) {
        Debug.debug2(32, "TP", ": setDeviceToken=", token);
        this.deviceToken = token;
    }

    public final int getState() {
        return state;
    }

    /**
     * Insertion order is kept; the first entry has a null value and the others report the state
     * name and queue length.
     */
    public final LinkedHashMap<String, String> getDebugInfo() {
        LinkedHashMap<String, String> info = new LinkedHashMap<>(3);
        info.put("TransactionProcessor", null);
        info.put("State", TransactionProcessorState.getName(state));
        info.put("QueueSize", Integer.toString(queue.size()));
        return info;
    }

    /**
     * Purge queued transactions whose id is not kept; only the first entry of
     * transactions is compared. The current transaction's socket is kept if
     * the current transaction matches, otherwise it is cancelled.
     *
     * Returns true if a queued transaction was kept.
     */
    public final boolean purgeExcept(final int[] transactions) {
    	// Only transactions[0] is read, so the array needs at least one element whenever a
    	// transaction is current or the queue is non-empty.
    	final int numToKeep = 1;
    	boolean isKeptInQueue = false;
    	boolean isCurrTransPresent = false;
    	int selTcpConnID = -1;

    	// E.g. with transactions {7} and current id 7, the current socket is left running below
    	// instead of being cancelled.
    	if(curTransaction != null) {
    		for (int i = 0; i < numToKeep; i++) {
    			if (transactions[i] == curTransaction.id) {
    				selTcpConnID = curTransaction.id;
    				isCurrTransPresent = true;
    			}
    		}

    	}
    	
    	/* Traverse the whole queue to remove ALL non-kept occurrences */
    	for (Iterator<Transaction> iterator = queue.iterator(); iterator.hasNext();) {
    		// E.g. queue ids [7, 3, 7] with transactions {7} become [7, 7], and the method returns
    		// true.
    		Transaction t = iterator.next();
    		boolean keep = false;

    		for (int i = 0; i < numToKeep && !keep; i++) {
    			if (transactions[i] == t.id) {
    				isKeptInQueue = true;
    				keep = true;
    			}
    		}

    		if (!keep) {
    			Debug.debug1(8, "TP: Remove non-kept message transaction: ", t.id);
    			iterator.remove();
    		}
    	}

        // In both branches the socket is dropped, so the next processTransactions creates a new
        // one.
        if (socket != null) {
        	if(isCurrTransPresent) {
        		Debug.debug1(2, "TP: Keep current transaction. We might leak this socket. Type=", selTcpConnID);
        	} else {
            	socket.cancelTransaction();
        	}
        
        	socket = null;
        }

        // The state is set to 0 without notifying the listener, unless a transaction is in
        // flight: its reply, or the error of its cancelled socket, still comes and runs the queue on.
        if (curTransaction == null) {
            state = 0;
        }
        return isKeptInQueue;
    }

    /** 
     * Add transaction to be executed. This will start the transaction 
     * process if it is idle or waiting to retry. 
     */
    public final void enqueue(Transaction transaction) {
    	// Binding here gives the transaction access to the processor's signing and token state
    	// before doTransaction runs.
    	transaction.bindProcessor(this);
        queue.addElement(transaction);

        // Only in states 0 and 4 does the loop start at once; in state 4 this also cancels the
        // waiting timer and resets the delay to 1000 ms.
        if (state == 0 ||
        		state == 4) {
            Debug.debug1(8, "TP", ": kick transaction processor");
            cancelBackoffTimer();
            processTransactions();
        } else {
            Debug.debug2(8, "TP", ": transaction processor is ",
            		TransactionProcessorState.getName(state));
        }
    }

    /** Returns a list of Transaction objects still to be processed */
    public final Iterator<Transaction> getQueue() {
        // Vector's iterator is fail-fast, so enqueue or processTransactions during iteration makes
        // it throw ConcurrentModificationException.
        return queue.iterator();
    }

    /** Returns the currently processing Transaction object */
    public final Transaction getCurrentTransaction() {
        return curTransaction;
    }

    /** Pause transaction execution */
    public final void pause() {
        Debug.debug2(8, "TP", ": pause processing in state ",
                TransactionProcessorState.getName(state));
        // State 1 becomes 3 so the in-flight transaction can finish; the next processTransactions
        // call then turns 3 into 2 and stops.
        if (state == 0) {
            state = 2;
            listener.onStateChanged(state);
        } else if (state == 1) {
            state = 3;
            listener.onStateChanged(state);
        } else if (state == 4) {
            cancelBackoffTimer();
            state = 2;
            listener.onStateChanged(state);
        }
    }

    /** Resume if Paused. */
    public final void resume() {
        Debug.debug2(8, "TP", ": resume processing in state ",
                TransactionProcessorState.getName(state));
        // From 3 the transaction still in flight completes normally, so nothing has to be started
        // here.
        if (state == 3) {
            state = 1;
            listener.onStateChanged(state);
            return;
        }

        // A transaction already on the socket in state 1 must not be restarted.
        if(curTransaction != null &&
                state == 1) {
            return;
        }

        if(state == 2 ||
        		state == 4) {
            /* do nothing */
        } else {
            Debug.debug2(1, "TP", ": Invalid state in resuming processing: ",
                    TransactionProcessorState.getName(state));
        }

        // The queue decides the final state: 1 and run if anything is pending, otherwise 0.
        if (queue.size() > 0) {
            if (state != 1) {
                state = 1;
                listener.onStateChanged(state);
            }
            processTransactions();
        } else {
            if (state != 0) {
                state = 0;
                listener.onStateChanged(state);
            }
        }
    }

    /** Kick processor in case it's WaitingToStart */
    public final void kick() {
        // Only state 4 is affected; in state 1 the retry timer still runs its own course.
        if(state == 4) {
        	Debug.debug1(8, "TP", ": kick transaction processor");
            cancelBackoffTimer();
            processTransactions();
        }
    }

    /** Main Loop for processing transactions */
    private void processTransactions() {
        Debug.debug2(2, "TP", ": ProcessTransactions: ",
                TransactionProcessorState.getName(state));

        // Reached after the in-flight transaction completes while in state 3, which makes pause
        // take effect without starting the next transaction.
        if (state == 3) {
            state = 2;
            listener.onStateChanged(state);
            return;
        }
        
        if(state == 2) {
            return;
        }

        // If no socket can be made, the queue is left untouched and the state goes to 0, so a
        // later enqueue tries again.
        if (socket == null) {
            socket = network.createHttpSocket();
            if (socket == null) {
                listener.onError("Could not get HTTP socket");
                if (state != 0) {
                    state = 0;
                    listener.onStateChanged(state);
                }
                return;
            }
            socket.registerListener(socketListener);
        }

        // Clears what the previous transaction left on the shared socket before the next one
        // configures it.
        socket.reset();

        Transaction upcomingTransaction = null;
        try {
            // firstElement throws on an empty Vector; the catch turns that into a null
            // transaction, which goes to idle below.
            upcomingTransaction 	= queue.firstElement();
            queue.removeElement(upcomingTransaction);
        } catch (Exception e) {
        	/* do nothing */
        }

        if (upcomingTransaction == null) {
            if (state != 0) {
                state = 0;
                listener.onStateChanged(state);
            }
            return;
        }

        // Set before startTransaction so that a failure inside it sees state 1.
        if(state != 1) {
            state = 1;
            listener.onStateChanged(state);
        }

        startTransaction(upcomingTransaction);
    }

    /** Set up and start the given transaction */
    private void startTransaction(Transaction t) {
        // Set before doTransaction so that any error event that follows is matched to this
        // transaction.
        this.curTransaction = t;

        int ret = t.doTransaction(socket);
        if(ret < 0) {
            Debug.debug2(1, "TP", ": Failed to setup transaction, ret=", ret);
            // Setup errors are never retried; e.g. -4 from a signing failure reaches the callback
            // as code 4.
            curTransaction.callback.onFailure(curTransaction, -ret, null);
            curTransaction = null;
            processTransactions();
            return;
        }
        
        // Failure to start the socket is the one setup failure that honours retryOnFailure.
        if (!socket.startTransaction()) {
            Debug.debug1(1, "TP", ": Failed to start transaction");
            if (t.retryOnFailure) {
                requeueFirst(curTransaction);
                retryCount++;
                
                // The first two retries wait a fixed 2000 ms and leave the state unchanged.
                if (retryCount <= 2) {
                    Debug.debug1(8, "TP", ": Start backoff timer (auto retry)");
                    util.scheduleTimer(backoffTimer, 2000L);
                    return;
                }

                startBackoffTimer();

                // From the third retry the state becomes 4, so enqueue or kick can cancel the wait
                // and try again at once.
                state = 4;
                listener.onStateChanged(state);
                return;
            }

            // A non-retryable start failure reports code 2 and moves on to the next queued
            // transaction.
            curTransaction.callback.onFailure(curTransaction, 2, null);

            curTransaction = null;
            processTransactions();
            return;
        }

        if (state != 1) {
            state = 1;
            listener.onStateChanged(state);
        }
    }

    private void requeueFirst(Transaction transaction) {
        // Index 0 makes the retried transaction run before any later ones.
        queue.add(0, transaction);
    }

    private void startBackoffTimer() {
        Debug.debug2(8, "TP", ": startBackoffTimer=",
                Integer.toString(backoffDelayMs));
        // The value scheduled here is used before it is doubled, so the delays run 1000, 2000,
        // 4000 up to 32000 ms and then stay at 60000 ms.
        util.scheduleTimer(backoffTimer, backoffDelayMs);

        // Geometric Scaling
        backoffDelayMs <<= 1;

        /* Skip a 4 minute delay by doubling again */

        if (backoffDelayMs == 240000) {
            backoffDelayMs <<= 1;
        }

        // Doubling 32000 gives 64000, which is capped here to 60000, and every later doubling is
        // capped to 60000 as well.
        if (backoffDelayMs > 60000) {
            backoffDelayMs = 60000;
        }
    }

    private void cancelBackoffTimer() {
        Debug.debug1(8, "TP", ": cancelBackoffTimer");
        // Only the delay is reset; retryCount keeps its value until a DataEvent.
        backoffDelayMs = 1000;
        util.cancelTimer(backoffTimer);
    }
}
