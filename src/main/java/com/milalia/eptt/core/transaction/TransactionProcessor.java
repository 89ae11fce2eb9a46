/*
 * Runs queued HTTP transactions one at a time over a single HttpSocket that is created on first
 * use, ordered by priority and then by enqueue order. SocketListener turns socket results into
 * events on the EventQueue. Their process methods pass the data or failure to the current
 * transaction's listener, then call processTransactions to start the next one. The int state moves
 * among 0 (idle), 1 (a transaction running), 2 (paused), 3 (pause asked for while running) and 4
 * (waiting on the backoff timer); callback must be set before anything changes state.
 * FormTransaction sends optionally signed form posts, while WebServiceTransaction signs, pads and
 * encrypts its body and then decrypts and verifies the reply.
 */
package com.milalia.eptt.core.transaction;

import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.TransactionProcessorState;
import com.milalia.eptt.core.config.ConfigUpdater;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.EventQueue;
import com.milalia.eptt.core.platform.HttpSocket;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.core.platform.VoicePrivacy;
import com.milalia.eptt.core.voiceprivacy.KeyInvalidException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.PriorityQueue;
import java.util.UUID;

public final class TransactionProcessor
{
	/**
	 * Restored by cancelBackoffTimer, so each successful reply or manual kick starts the doubling
	 * over from here.
	 */
	private static final int BACKOFF_START_MILLIS   = 1000;
	/**
	 * Fixed delay used for the first BACKOFF_MAX_RETRIES consecutive failures, before the doubling
	 * backoff takes over.
	 */
	private static final int BACKOFF_AUTO_RETRY_MILLIS = 2000;
	private static final int BACKOFF_MAX_RETRIES = 2;     // Maximum times we do auto retry using the backoff timer.
	private static final int BACKOFF_MAX_MILLIS     = 60000;  // Maximum backoff millis.
	private static final int TRANSACTION_TIMEOUT_MILLIS       = 60000;
	/**
	 * Applied by useLongTimeout; prepareRequest only sets a socket read timeout when the value
	 * differs from TRANSACTION_TIMEOUT_MILLIS.
	 */
	private static final int TRANSACTION_BUILD_TIMEOUT_MILLIS = 300000;

	/**
	 * Must match the four header lines built in WebServiceTransaction.prepareRequest: DEVICETOKEN,
	 * TID, SEQUENCE and ENCODING.
	 */
	private static final String TRANSACTION_HEADER_COUNT = "COUNT=4\r\n";
	private static final String TRANSACTION_HEADER_DEVICETOKEN = "DEVICETOKEN=";
	private static final String TRANSACTION_HEADER_TID = "TID=";
	private static final String TRANSACTION_HEADER_SEQ = "SEQUENCE=";
	private static final String TRANSACTION_HEADER_ENCODING = "ENCODING=";
	private static final String TRANSACTION_LINE_ENDING = "\r\n";

	public interface TransactionListener
	{
		void onResponse(Transaction theTransaction, byte[] response);
		void onFailure(Transaction theTransaction, int theFailureReason, String extra);
	}

	public interface ProcessorCallback
	{
		boolean isSigningEnabled();
		void reportError(String theMessage);
		void onStateChanged(int theNewState);
	}

	/**
	 * A subclass builds the request in prepareRequest, returning 0 on success or a negative code
	 * whose negation goes to onFailure, and passes the reply to its listener in handleResponse.
	 */
	public static abstract class Transaction
	{
		/**
		 * Matched against the kept types in retainTransactions; a transaction left at -1 survives
		 * only if -1 is listed.
		 */
		public int type = -1;

		protected String url;
		Hashtable params;
		Hashtable headers;
		protected TransactionListener listener;
		protected TransactionProcessor processor;

		/**
		 * When true, a failed start or an unmapped socket error requeues the transaction instead
		 * of failing it.
		 */
		boolean retryable = true;
		boolean signingDisabled = false;
		int timeout = TRANSACTION_TIMEOUT_MILLIS;

		/**
		 * Higher values run first; only WebServiceTransaction sets it, so other transactions stay
		 * at 0.
		 */
		protected int priority;
		/**
		 * Set by enqueue from nextSequence and kept on requeue, so a retried transaction keeps its
		 * place among others of equal priority.
		 */
		int sequence = -1;

		public Transaction(String theUrl, Hashtable theParams, TransactionListener theListener)
		{
			url = theUrl;
			params = theParams;
			listener = theListener;
		}

		public Transaction(String theUrl, Hashtable theParams, Hashtable theHeaders, TransactionListener theListener)
		{
			this(theUrl, theParams, theListener);

			headers = theHeaders;
		}

		/**
		 * Gives prepareRequest access to the processor's callback, deviceToken and voicePrivacy,
		 * so a transaction must pass through enqueue before it runs.
		 */
		final void attach(TransactionProcessor processor)
		{
			this.processor = processor;
		}

		protected abstract int prepareRequest(HttpSocket socket);
		protected abstract void handleResponse(byte[] response);

		public final void setRetryable(boolean transactionRetryable)
		{
			retryable = transactionRetryable;
		}

		public final void disableSigning(boolean disableSigning)
		{
			signingDisabled = disableSigning;
		}

		public final void useLongTimeout(int type)
		{
			timeout = TRANSACTION_BUILD_TIMEOUT_MILLIS;
		}

		public final String getUrl()  { return url; }
	}

	/**
	 * Orders by descending priority, then ascending sequence; for example, priority 5 with
	 * sequence 9 is polled before priority 1 with sequence 0.
	 */
	private final PriorityQueue<Transaction> pendingTransactions = new PriorityQueue<Transaction>(
		(o1, o2) -> {
			if (o2.priority != o1.priority) { return (o2.priority - o1.priority); }
			return Long.compare(o1.sequence, o2.sequence);
		});

	private final EventQueue eventQueue;
	private final Network network;
	private final Util util;
	private final VoicePrivacy voicePrivacy;

	private Transaction currentTransaction = null;
	private HttpSocket socket = null;
	/**
	 * Starts paused, so nothing runs until resumeProcessing is called.
	 */
	private int state = 2;
	private ProcessorCallback callback = null;
	private final SocketListener socketListener = new SocketListener();

	private String deviceToken = null;

	/**
	 * A single timer object serves both the fixed auto-retry delay and the doubling backoff, and
	 * each expiry calls processTransactions.
	 */
	private final BackoffTimer backoffTimer = new BackoffTimer();
	private int backoffMillis = BACKOFF_START_MILLIS;
	/**
	 * Counts consecutive failures and is reset to 0 only when a reply arrives in DataEvent.
	 */
	private int retryCount = 0;
	private int nextSequence = 0;

	public TransactionProcessor(EventQueue eventqueue, Network network, Util util, VoicePrivacy voicePrivacy)
	{
		eventQueue = eventqueue;
		this.network = network;
		this.util = util;
		this.voicePrivacy = voicePrivacy;
	}

	public final void setCallback(ProcessorCallback cb)
	{
		callback = cb;
	}

	public final void setDeviceToken(String deviceToken)
	{
		Debug.debug2(32, "TP", ": setDeviceToken=", deviceToken);
		this.deviceToken = deviceToken;
	}

	public final int getState()
	{
		return state;
	}

	public final LinkedHashMap getDebugInfo()
	{
		LinkedHashMap info = new LinkedHashMap<>(3);

		info.put("TransactionProcessor", null);
		info.put("State", TransactionProcessorState.getName(state));
		info.put("QueueSize", Integer.toString(pendingTransactions.size()));

		return info;
	}

	/**
	 * Drops every pending transaction whose type is not listed and gives up the socket, either
	 * cancelling its transaction or, when the current transaction's type is listed, leaving it to
	 * finish. currentTransaction itself is not cleared here.
	 */
	public final boolean retainTransactions(int[] type)
	{
		boolean _retain = false;

		boolean retainCurrentTransaction = false;
		int retainedCurrentTransactionType = -1;
		if (currentTransaction != null)
		{
			for (int t : type)
			{
				if (t == currentTransaction.type)
				{
					retainCurrentTransaction = true;
					retainedCurrentTransactionType = currentTransaction.type;
					break;
				}
			}
		}

		Iterator iterator = pendingTransactions.iterator();
		while (iterator.hasNext() == true)
		{
			Transaction t = (Transaction)iterator.next();

			boolean retain = false;
			for (int x : type)
			{
				if (x == t.type)
				{
					_retain = true;
					retain = true;
					break;
				}
			}

			if (retain == false)
			{
				Debug.debug1(8, "TP: Remove non-kept message transaction: ", t.type);
				iterator.remove();
			}
		}

		if (socket != null)
		{
			if (retainCurrentTransaction)
			{
				Debug.debug1(2, "TP: Keep current transaction. We might leak this socket. Type=", retainedCurrentTransactionType);
			}
			else
			{
				socket.cancelTransaction();
			}

			// Clearing the reference makes the next processTransactions create and register a new
			// socket.
			socket = null;
		}

		// The state is set to 0 without notifying the callback, unless a transaction is in flight:
		// its reply, or the error of its cancelled socket, still comes and runs the queue on. The
		// result is true only if some pending transaction was kept; keeping the current one does
		// not count.
		if (currentTransaction == null)
		{
			state = 0;
		}
		return _retain;
	}

	/**
	 * The sequence grows on each call, which gives FIFO order within one priority.
	 */
	public final void enqueue(Transaction theTransaction)
	{
		theTransaction.attach(this);
		theTransaction.sequence = nextSequence++;
		pendingTransactions.add(theTransaction);

		// Only an idle processor or one waiting on backoff is started here; in backoff this skips
		// the remaining delay and resets backoffMillis to its start value, while retryCount is
		// kept.
		if (state == 0 ||
			state == 4)
		{
			Debug.debug1(8, "TP", ": kick transaction processor");
			cancelBackoffTimer();
			processTransactions();
		}
		else
		{
			Debug.debug2(8, "TP", ": transaction processor is ", TransactionProcessorState.getName(state));
		}
	}

	public final Iterator transactions()
	{
		return pendingTransactions.iterator();
	}

	public final Transaction getCurrentTransaction()
	{
		return currentTransaction;
	}

	/**
	 * In state 1 the running transaction is allowed to finish: state 3 becomes 2 in the next
	 * processTransactions. Calling this in states 2 or 3 does nothing.
	 */
	public final void pauseProcessing()
	{
		Debug.debug2(8, "TP", ": pause processing in state ", TransactionProcessorState.getName(state));

		if (state == 0)
		{
			state = 2;
			callback.onStateChanged(state);
		}
		else if (state == 1)
		{
			state = 3;
			callback.onStateChanged(state);
		}
		else if (state == 4)
		{
			cancelBackoffTimer();
			state = 2;
			callback.onStateChanged(state);
		}
	}

	public final void resumeProcessing()
	{
		Debug.debug2(8, "TP", ": resume processing in state ", TransactionProcessorState.getName(state));

		// A pause was asked for but the transaction has not finished yet, so going back to 1
		// cancels the pause before it takes effect.
		if (state == 3)
		{
			state = 1;
			callback.onStateChanged(state);
		}
		else
		{
			if (currentTransaction != null && state == 1)
			{
				//  A transaction is already in progress.
			}
			else
			{
				if (state != 2 &&
					state != 4)
				{
					Debug.debug2(1, "TP", ": Invalid state in resuming processing: ", TransactionProcessorState.getName(state));
				}

				// Resuming always cancels any backoff wait and starts the next transaction at
				// once.
				if (pendingTransactions.size() > 0)
				{
					if (state != 1)
					{
						state = 1;
						callback.onStateChanged(state);
					}

					cancelBackoffTimer();
					processTransactions();
				}
				else
				{
					if (state != 0)
					{
						state = 0;
						callback.onStateChanged(state);
					}
				}
			}
		}
	}

	/**
	 * Has an effect only while waiting on the backoff timer; in any other state the call is
	 * ignored.
	 */
	public final void retryNow()
	{
		if (state == 4)
		{
			Debug.debug1(8, "TP", ": kick transaction processor");
			cancelBackoffTimer();
			processTransactions();
		}
	}

	/**
	 * Single entry point that moves the queue forward; it runs after every finished, failed or
	 * requeued transaction and on each timer expiry.
	 */
	private void processTransactions()
	{
		Debug.debug2(2, "TP", ": ProcessTransactions: ", TransactionProcessorState.getName(state));

		// Completes a pause that was asked for while a transaction ran, without starting the next
		// one.
		if (state == 3)
		{
			state = 2;
			callback.onStateChanged(state);
		}
		else if (state == 2)
		{
			//  Ignore call - we are paused.
		}
		else
		{
			if (socket == null)
			{
				// Created once and reused across transactions until retainTransactions drops it.
				socket = network.createHttpSocket();

				if (socket == null)
				{
					callback.reportError("Could not get HTTP socket");

					if (state != 0)
					{
						state = 0;
						callback.onStateChanged(state);
					}

					return;
				}

				//  Register for socket data and error events.
				socket.registerListener(socketListener);
			}

			// Clears the previous transaction's request settings before the next prepareRequest
			// configures the socket again.
			socket.reset();

			Transaction newTransaction = null;

			try
			{
				newTransaction = pendingTransactions.poll();
			}
			catch (Exception e)
			{
				//  Ignored; treated as an empty queue.
			}

			if (newTransaction == null)
			{
				if (state != 0)
				{
					state = 0;
					callback.onStateChanged(state);
				}
			}
			else
			{
				if (state != 1)
				{
					state = 1;
					callback.onStateChanged(state);
				}

				startTransaction(newTransaction);
			}
		}
	}

	/**
	 * currentTransaction is set before prepareRequest so that ErrorEvent and DataEvent can route
	 * socket results to it.
	 */
	private void startTransaction(Transaction theTransaction)
	{
		currentTransaction = theTransaction;

		int r = currentTransaction.prepareRequest(socket);
		// The negated return value becomes the failure reason, for example -4 from a signing
		// failure is reported as 4, and the queue moves on.
		if (r < 0)
		{
			Debug.debug2(1, "TP", ": Failed to setup transaction, ret=", r);
			currentTransaction.listener.onFailure(currentTransaction, -r, null);
			currentTransaction = null;
			processTransactions();
			return;
		}

		if (socket.startTransaction() == false)
		{
			Debug.debug1(1, "TP", ": Failed to start transaction");

			if (theTransaction.retryable == true)
			{
				requeue(currentTransaction);

				retryCount++;
				// For example, the first and second consecutive failures retry after 2000 ms with
				// no state change; the third pushes retryCount to 3, starts the doubling timer and
				// enters state 4.
				if (retryCount > BACKOFF_MAX_RETRIES)
				{
					startBackoffTimer();

					state = 4;
					callback.onStateChanged(state);
				}
				else
				{
					Debug.debug1(8, "TP", ": Start backoff timer (auto retry)");

					util.scheduleTimer(backoffTimer, BACKOFF_AUTO_RETRY_MILLIS);
				}
			}
			else
			{
				currentTransaction.listener.onFailure(currentTransaction, 2, null);
				currentTransaction = null;
				processTransactions();
			}
		}
		else
		{
			if (state != 1)
			{
				state = 1;
				callback.onStateChanged(state);
			}
		}
	}

	private void requeue(Transaction theTransaction)
	{
		pendingTransactions.add(theTransaction);
	}

	/**
	 * The timer runs with the current delay, then the delay is doubled for the next call: 1000,
	 * 2000, 4000, 8000, 16000, 32000, then 64000, which the cap below turns into 60000.
	 */
	private void startBackoffTimer()
	{
		Debug.debug2(8, "TP", ": startBackoffTimer=", backoffMillis);

		util.scheduleTimer(backoffTimer, backoffMillis);

		//  Increase the backoff time.
		backoffMillis = backoffMillis << 1;

		if (backoffMillis == 240000)
		{
			backoffMillis = backoffMillis << 1;
		}

		if (backoffMillis > BACKOFF_MAX_MILLIS)
		{
			backoffMillis = BACKOFF_MAX_MILLIS;
		}
	}

	/**
	 * Resets the delay as well as stopping the timer, so the next backoff starts again at
	 * BACKOFF_START_MILLIS.
	 */
	private void cancelBackoffTimer()
	{
		Debug.debug1(8, "TP", ": cancelBackoffTimer");

		backoffMillis = BACKOFF_START_MILLIS;
		util.cancelTimer(backoffTimer);
	}


	private final class BackoffTimer extends Util.Timer
	{
		BackoffTimer()
		{
			name = "TpBackoffTimer";
		}

		@Override
		public final void expired()
		{
			Debug.debug1(8, "TP", ": backoff timer expired");

			processTransactions();
		}
	}

	/**
	 * Posts socket callbacks to the EventQueue rather than acting on them, so changes to the
	 * processor's state happen only inside event processing.
	 */
	private final class SocketListener implements HttpSocket.Listener
	{
		@Override
		public final void error(int error, int code, String extra)
		{
			eventQueue.enqueue(new ErrorEvent(error, code, extra));
		}

		@Override
		public final void dataInd(byte[] data)
		{
			eventQueue.enqueue(new DataEvent(data));
		}
	}

	private final class ErrorEvent extends EventQueue.Event
	{
		ErrorEvent(int error, int code, String extra)
		{
			this.error = error;
			this.code = code;
			this.extra = extra;
		}

		@Override
		public final void process()
		{
			Debug.debug6(1, "TP", ": error=", error, ", code=", code, ", extra=", extra);

			// An error can arrive after retainTransactions or a reply has already cleared the
			// current transaction; it is then dropped.
			if (currentTransaction == null)
			{
				Debug.debug1(1, "TP", ": currentTransaction null. ignore error");
				return;
			}

			// Socket errors 2, 5, 4 and 3 always fail the transaction, with reasons 5, 7, 9 and 6
			// respectively, whether or not it is retryable.
			if (error == 2)
			{
				currentTransaction.listener.onFailure(currentTransaction, 5, extra);
				currentTransaction = null;
				processTransactions();
			}
			else if (error == 5)
			{
				currentTransaction.listener.onFailure(currentTransaction, 7, extra);
				currentTransaction = null;
				processTransactions();
			}
			else if (error == 4)
			{
				currentTransaction.listener.onFailure(currentTransaction, 9, extra);
				currentTransaction = null;
				processTransactions();
			}
			else if(error == 3)
			{
				currentTransaction.listener.onFailure(currentTransaction, 6, extra);
				currentTransaction = null;
				processTransactions();
			}
			else
			{
				// Any other error is retried when possible; unlike the failed-start path in
				// startTransaction, the state is not set to 4 here.
				if (currentTransaction.retryable == true)
				{
					requeue(currentTransaction);
					currentTransaction = null;

					retryCount++;
					if (retryCount > BACKOFF_MAX_RETRIES)
					{
						startBackoffTimer();
					}
					else
					{
						Debug.debug1(8, "TP", ": Start backoff timer (auto retry)");

						util.scheduleTimer(backoffTimer, BACKOFF_AUTO_RETRY_MILLIS);
					}
				}
				else
				{
					// For a non-retryable transaction, error 0 maps to reason 2, error 6 to reason
					// 8, and anything else to reason 1.
					if (error == 0)
					{
						currentTransaction.listener.onFailure(currentTransaction, 2, extra);
						currentTransaction = null;
						processTransactions();
					}
					else if (error == 6)
					{
						currentTransaction.listener.onFailure(currentTransaction, 8, extra);
						currentTransaction = null;
						processTransactions();
					}
					else
					{
						currentTransaction.listener.onFailure(currentTransaction, 1, extra);
						currentTransaction = null;
						processTransactions();
					}
				}
			}
		}

		private final int error;
		private final int code;
		private final String extra;
	}

	private final class DataEvent extends EventQueue.Event
	{
		DataEvent(byte[] data)
		{
			this.data = data;
		}

		@Override
		public final void process()
		{
			// A reply counts as success for the retry logic even when no transaction is current,
			// so the counters are reset in both cases.
			if (currentTransaction != null)
			{
				currentTransaction.handleResponse(data);
			}
			else
			{
				//  Current Transaction is no longer in play.
				Debug.debug0(2, "TP: current transaction null in DataEvent");
			}

			retryCount = 0;

			cancelBackoffTimer();

			currentTransaction = null;
			processTransactions();
		}

		private final byte[] data;
	}

	/**
	 * Sends a form post. The body is either raw bytes, form params with an optional device token,
	 * or signed params carrying AUTH, Nonce, HMAC and DeviceToken fields.
	 */
	public static final class FormTransaction extends Transaction
	{
		/**
		 * These params go into the query string, and the raw body replaces any form fields; params
		 * stays null.
		 */
		public FormTransaction(String url, Hashtable params, byte[] body, TransactionListener listener)
		{
			super(url, null, listener);

			queryParams = params;
			this.body = body;
		}

		/**
		 * The body stays null, so params are posted as form fields; the listener is passed on as
		 * the TransactionListener.
		 */
		public FormTransaction(String url, Hashtable queryParams, Hashtable params, Hashtable headers, ConfigUpdater.ResponseHandler listener)
		{
			super(url, params, headers, listener);

			this.queryParams = queryParams;
		}

		@Override
		protected final int prepareRequest(HttpSocket socket)
		{
			StringBuilder urlWithParamsEncoded = new StringBuilder(getUrl());
			// Two copies of the URL are built: the encoded one is sent, and the unencoded one is
			// the signing input when there are no form params.
			StringBuilder urlWithParams = new StringBuilder(urlWithParamsEncoded.toString());

			if (queryParams != null && queryParams.isEmpty() == false)
			{
				boolean first = true;
				for (Enumeration e = queryParams.keys(); e.hasMoreElements(); /**/)
				{
					String name = (String)e.nextElement();
					String value = (String)queryParams.get(name);

					// The first parameter gets '?' and the rest get '&', in the Hashtable's
					// enumeration order.
					if (first)
					{
						first = false;
						urlWithParamsEncoded.append("?");
						urlWithParams.append("?");
					}
					else
					{
						urlWithParamsEncoded.append("&");
						urlWithParams.append("&");
					}

					urlWithParams.append(name).append("=").append(value);
					urlWithParamsEncoded.append(socket.urlEncodePart(name)).append("=").append(socket.urlEncodePart(value));
				}
			}

			String url = urlWithParamsEncoded.toString();

			Debug.debug2(32, "TP", ": doTransaction: ", url);

			// Returns -1 if the socket is missing or rejects the URL or request method;
			// startTransaction reports this as failure reason 1.
			if (socket != null &&
				socket.setUrl(url) == true &&
				socket.setRequestMethod(1) == true)
			{
				if (timeout != TRANSACTION_TIMEOUT_MILLIS)
				{
					socket.setTransactionReadTimeout(timeout);
				}

				boolean contentType = false;
				if (headers != null)
				{
					for (Enumeration e = headers.keys(); e.hasMoreElements(); /**/)
					{
						String name = (String)e.nextElement();
						String value = (String)headers.get(name);

						// The match is exact and case-sensitive, so a header named differently in
						// case does not stop the default Content-Type from also being set.
						if (name.equals("Content-Type") == true)
						{
							contentType = true;
						}

						socket.setProperty(name, value);
					}
				}

				if (contentType == false)
				{
					Debug.debug1(8, "TP", ": set default content type");
					socket.setProperty("Content-Type", "application/x-www-form-urlencoded");
				}

				// Signing is skipped when either this transaction disables it or the processor's
				// callback reports signing as off.
				if (signingDisabled == true ||
					processor.callback.isSigningEnabled() == false)
				{
					// Raw body bytes take precedence; when they are set, params and the device
					// token are not added.
					if (body != null)
					{
						Debug.debug2(32, "TP", ": Doing postData method: ", body);

						//  The raw body data to post has been passed in.
						socket.setPostData(body);
					}
					else
					{
						if (params != null && params.isEmpty() == false)
						{
							for (Enumeration e = params.keys(); e.hasMoreElements(); /**/)
							{
								String name = (String)e.nextElement();
								socket.addPostData(name, (String)params.get(name));
							}
						}

						if (processor.deviceToken != null)
						{
							socket.addPostData("DeviceToken", processor.deviceToken);
						}
					}
				}
				else
				{
					//  Sign the data.
					byte[] nonce = new byte[4];
					// Both arrays are passed to the signing call and then sent hex-encoded, as a
					// 4-byte nonce and a 48-byte HMAC.
					byte[] hmac = new byte[48];

					StringBuilder postData = new StringBuilder();
					if (params != null && params.isEmpty() == false)
					{
						for (Enumeration e = params.keys(); e.hasMoreElements(); /**/)
						{
							String name = (String)e.nextElement();
							String value = (String)params.get(name);

							// Pairs are joined with no separator, so params a=1 and b=2 sign as
							// "a=1b=2" in enumeration order, while each pair is still posted
							// separately.
							postData.append(name).append("=").append(value);

							socket.addPostData(name, value);
						}
					}
					else
					{
						// With no form params, the unencoded URL with its query string is signed
						// instead.
						postData = new StringBuilder(urlWithParams.toString());
					}


					Debug.debug2(32, "TP", ": sign body: ", postData.toString());

					try
					{
						processor.voicePrivacy.signListManagementTransaction(postData.toString(), nonce, hmac);
					}
					catch (KeyInvalidException kie)
					{
						Debug.debug1(1, "TP", ": Could not sign transaction");
						// -4 reaches the listener as failure reason 4.
						return -4;
					}

					socket.addPostData("AUTH", "VP");
					socket.addPostData("Nonce", Helpers.toHexString(nonce));
					socket.addPostData("HMAC", Helpers.toHexString(hmac));
					socket.addPostData("DeviceToken", processor.deviceToken);
				}

				return 0;
			}
			else
			{
				return -1;
			}
		}

		@Override
		protected final void handleResponse(byte[] data)
		{
			listener.onResponse(this, data);
		}

		private final Hashtable queryParams;
		private byte[] body;
	}

	/**
	 * Sends one body as a signed, padded and encrypted post, and checks the reply by decrypting
	 * and verifying it. seq links the two steps, so the same object must handle the reply after
	 * prepareRequest.
	 */
	public static abstract class WebServiceTransaction extends Transaction
	{
		public WebServiceTransaction(String url, String body, TransactionListener listener, int priority)
		{
			super(url, new Hashtable(), listener);

			this.body = body;
			this.priority = priority;
		}

		@Override
		protected final int prepareRequest(HttpSocket socket)
		{
			boolean isVersion3 = isVersion3();
			Debug.debug2(32, "TP", ": doTransaction: url=", url);

			if (socket == null ||
				socket.setUrl(url) == false ||
				socket.setRequestMethod(1) == false)
			{
				return -1;
			}

			// Any headers passed earlier are replaced; only ACCEPT and Content-Type are sent, with
			// the v3 or v2 media type chosen by isVersion3.
			headers = new Hashtable(2);
			String cType = isVersion3 ? "application/eschat-client-webservice-v3" : "application/eschat-client-webservice-v2";
			headers.put("ACCEPT", cType);
			headers.put("Content-Type", cType);

			if (timeout != TRANSACTION_TIMEOUT_MILLIS)
			{
				socket.setTransactionReadTimeout(timeout);
			}

			if (headers != null)
			{
				for (Enumeration e = headers.keys(); e.hasMoreElements(); /**/)
				{
					String name = (String)e.nextElement();
					String value = (String)headers.get(name);

					socket.setProperty(name, value);
				}
			}

			byte[] hmac = new byte[48];

			Debug.debug2(32, "TP", ": body=", body);
			try
			{
				processor.voicePrivacy.signTransaction(body, hmac);
			}
			catch (KeyInvalidException kie)
			{
				Debug.debug1(1, "TP", ": Could not sign transaction");
				return -4;
			}

			// The HMAC line comes first so the reply format can be parsed the same way, with the
			// HMAC up to "\r\n" and the JSON after it.
			String hmacBody = "HMAC=" + Helpers.toHexString(hmac) + TRANSACTION_LINE_ENDING + body;

			//  Pad the body length to a multiple of 16 bytes before encrypting.
			int endPaddSize = 16 - (hmacBody.getBytes().length % 16);
			// For example, a 100-byte hmacBody gets 16 - 4 = 12 '0' characters, making 112; a
			// length already a multiple of 16 would give 16, so it becomes 0.
			if (endPaddSize == 16)
			{
				endPaddSize = 0;
			}

			StringBuilder postData = new StringBuilder();
			for (int i = 0; i < endPaddSize; i++)
			{
				postData.append("0");
			}

			hmacBody += postData;
			byte[] encrypt = hmacBody.getBytes();

			try
			{
				// The returned sequence is stored for handleResponse and sent in the SEQUENCE
				// header. The same encrypt array is what gets posted after the header, and a retry
				// runs this again and gets a new value.
				seq = processor.voicePrivacy.encryptTransaction(encrypt);
			}
			catch (KeyInvalidException kie)
			{
				Debug.debug1(1, "TP", ": Could not encrypt transaction");
				return -3;
			}

			int len = encrypt.length;

			// A fresh random TID is made on every prepareRequest, including retries.
			UUID uuid = UUID.randomUUID();

			String theHeader = TRANSACTION_HEADER_COUNT + TRANSACTION_HEADER_DEVICETOKEN + processor.deviceToken
							   + TRANSACTION_LINE_ENDING + TRANSACTION_HEADER_TID + uuid.toString()
							   + TRANSACTION_LINE_ENDING + TRANSACTION_HEADER_SEQ + Helpers.toFixedHexString(seq)
							   + TRANSACTION_LINE_ENDING + TRANSACTION_HEADER_ENCODING + Helpers.getSystemEncoding()
							   + TRANSACTION_LINE_ENDING;

			Debug.debug2(32, "TP", ": header: ", theHeader);

			// The plain-text header is followed directly by the encrypted bytes in one post body,
			// with headerLen + len bytes in all.
			byte[] header = Helpers.stringToByteArray(theHeader);
			int headerLen = header.length;
			int totalLen = headerLen + len;

			byte[] outgoing = new byte[totalLen];

			System.arraycopy(header, 0, outgoing, 0, headerLen);
			System.arraycopy(encrypt, 0, outgoing, headerLen, len);

			socket.setPostData(outgoing);

			return 0;
		}

		/**
		 * Exactly one listener callback is made: onResponse once verification passes, otherwise
		 * onFailure from the finally block with result 1 by default, 3 for decrypt or key errors,
		 * or 4 for a failed verification.
		 */
		@Override
		protected final void handleResponse(byte[] response)
		{
			int result = 1;
			boolean done = false;
			try
			{
				// A length that is not a multiple of 16 is rejected before decrypting. The
				// response array is then read as text after decryptTransaction, so the plaintext
				// is taken from that same array.
				if ((response.length % 16 != 0) ||
					processor.voicePrivacy.decryptTransaction(seq, response) == false)
				{
					Debug.debug6(1, "TP", ": failed to decrypt transaction: seq=", seq, ", len=", response.length, ", data=", Debug.hexDump(response, 0, Math.min(response.length, 256)));
					result = 3;
				}
				else
				{
					String decryptedResponse = Helpers.byteArrayToString(response);
					String raw = decryptedResponse.substring(0, Math.min(decryptedResponse.length(), 256));

					// HMAC establishes integrity of the message
					if (decryptedResponse.startsWith("HMAC=0x") == false)
					{
						Debug.debug4(1, "TP", ": could not find HMAC in message: seq=", seq, ", mesg=", raw);
					}
					else
					{
						// The first '\r' must sit exactly at index 103: 7 characters of "HMAC=0x"
						// plus 96 hex digits for the 48-byte HMAC.
						int hmacEnd = decryptedResponse.indexOf('\r');
						if (hmacEnd != 7 + 2 * 48)  // "HMAC=0x"; hex string of HMAC
						{
							Debug.debug4(1, "TP", ": could not find end of HMAC in message: seq=", seq, ", mesg=", raw);
						}
						else
						{
							String hmacHex = decryptedResponse.substring(7, hmacEnd);

							Debug.debug2(32, "TP", ": hmac        : ", hmacHex);

							byte[] hmacBin = Helpers.toBytes(hmacHex);
							// The JSON runs from just past "\r\n" to the last '}' inclusive, which
							// drops the '0' padding added by the sender.
							int jsonEnd = decryptedResponse.lastIndexOf('}');

							if (jsonEnd <= 0)
							{
								Debug.debug4(1, "TP", ": could not find end of json data in message: seq=", seq, ", mesg=", raw);
							}
							else
							{
								String jsonM = decryptedResponse.substring(hmacEnd + 2, jsonEnd + 1);

								Debug.debug2(32, "TP", ": response: ", jsonM);

								done = processor.voicePrivacy.verifyTransaction(seq, jsonM, hmacBin);
								if (done == true)
								{
									listener.onResponse(this, jsonM.getBytes());
								}
								else
								{
									Debug.debug4(1, "TP", ": failed to verify transaction: seq=", seq, ", mesg=", raw);
									result = 4;
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				Debug.exception(e);
				Debug.debug4(1, "TP", ": failed to process transaction: seq=", seq, ", data=", Debug.hexDump(response, 0, Math.min(response.length, 256)));

				// Other exceptions keep result 1; because done is set before onResponse, an
				// exception thrown by onResponse does not also trigger onFailure.
				if (e instanceof KeyInvalidException)
				{
					result = 3;
				}
			}
			finally
			{
				if (!done)
				{
					listener.onFailure(this, result, null);
				}
			}
		}

		protected abstract boolean isVersion3();

		private final String body;
		/**
		 * -1 until prepareRequest encrypts; handleResponse uses it to decrypt and verify the reply
		 * for that request.
		 */
		private int seq = -1;
	}
}
