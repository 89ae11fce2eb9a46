/*
 * Runs queued HTTP requests against a server one at a time, signing and optionally encrypting
 * their bodies through the voice privacy layer, and hands each reply or a mapped error code to the
 * request's Response callback. Callers add Transaction objects to a Vector queue.
 * processTransactions takes the head, and doTransaction has it configure the shared HttpSocket
 * through setupSocket and then starts the socket. The socket's listener turns callbacks into
 * ErrorEvent or DataEvent objects on the EventQueue; those clear currentTransaction and call
 * processTransactions again, so the next request starts only after the previous one ends. An int
 * state (0 idle, 1 in transaction, 2 paused, 3 paused during a transaction, 4 backing off) is
 * reported to the Observer on each change, so the Observer must be registered before work starts.
 */
package com.milalia.eptt.core.transaction;

import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.TransactionProcessorState;
import com.milalia.eptt.core.eventqueue.EventQueue;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.core.platform.VoicePrivacy;
import com.milalia.eptt.core.voiceprivacy.KeyInvalidException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.UUID;
import java.util.Vector;

/*
 * The TransactionProcessor provides an http transaction processor
 * for doing client/server data interactions.  It has a queue of
 * transactions and processes them one at a time.  If successive
 * transactions fail, it will do exponential back off.
 */
public final class TransactionProcessor {
	/********************************************
	 * Constants
	 ********************************************/

	private static final String TAG = "TP";

	/**
	 * Initial capacity of the transaction queue; past it the Vector grows by one slot at a time.
	 */
	private static final int NUM_TRANSACTIONS = 20;

	/********************************************
	 * Member variables
	 ********************************************/

	private EventQueue eventQueue;
	private Network network;
	private Util util;
	/**
	 * Signs V1 bodies when voice privacy is on, and signs, encrypts, decrypts and verifies every
	 * V2 exchange.
	 */
	private VoicePrivacy voicePrivacy;

	/**
	 * Pending transactions in order. The head is taken next, and retried transactions are put back
	 * at index 0 so they go before newer ones.
	 */
	private Vector<Transaction> transactionQueue = new Vector<Transaction>(NUM_TRANSACTIONS, 1);
	/**
	 * Created lazily by processTransactions and reused after a reset for each request; cleanup
	 * drops it so that a fresh one is made.
	 */
	private Network.HttpSocket socket = null;

	/**
	 * queueTransaction, pauseProcessing, resumeProcessing and kick read this to decide whether to
	 * start work; the values 0 to 4 are listed in the overview.
	 */
	private int state = 0;
	private Observer observer = null;
	/**
	 * The request whose socket reply is awaited. ErrorEvent and DataEvent act on it and set it to
	 * null before running the queue on.
	 */
	private Transaction currentTransaction = null;
	private HttpListener listener = new HttpListener();

	/**
	 * Sent as UserLogin with V1 requests and as USERNAME in V2 headers.
	 */
	private String username = null;
	/**
	 * Sent as DeviceToken with V1 requests when set, and as DEVICETOKEN in V3 headers.
	 */
	private String deviceToken = null;

	private BackoffTimer backoffTimer = new BackoffTimer();
	/**
	 * Milliseconds for the next exponential backoff wait; doubled on each use up to 60000 and put
	 * back to 1000 by cancelBackoffTimer.
	 */
	private int backoffTimeout = 1000; // 1 second
	/**
	 * Counts consecutive network failures on auto-retry transactions. The first two retry after a
	 * fixed 2000 ms and later ones use exponential backoff; only a DataEvent resets it.
	 */
	private int netFailCount = 0;

	/********************************************
	 * Interfaces
	 ********************************************/

	/*
	 * Observer interface for notifying clients of various events,
	 * such as fatal errors, and state transitions.
	 */
	public interface Observer {
		/**
		 * Called when no HTTP socket can be created at all.
		 */
		public void fatal(String reason);
		/**
		 * Receives the new state value after each transition.
		 */
		public void stateChange(int newState);
		/**
		 * Checked by TransactionV1 on each setup to choose signed or password login, unless the
		 * transaction forces voice privacy off.
		 */
		public boolean getUseVoicePrivacy();
		/**
		 * Read on each unsigned V1 request that has a username; a null result sends no UserPwd
		 * field.
		 */
		public String getPassword();
	}

	/**
	 * Callback held by each transaction. response gets the reply body; error gets a code chosen by
	 * ErrorEvent, doTransaction or TransactionV2.parseResults, plus optional detail text.
	 */
	public interface Response {
		public void response(Transaction transaction, byte[] data);
		public void error(Transaction transaction, int error, String extra);
	}

	/********************************************
	 * Subclasses
	 ********************************************/

	private final class HttpListener implements Network.HttpSocket.Listener {
		public void error(int error, int code, String extra) {
			eventQueue.enqueue(new ErrorEvent(error, code, extra));
		}

		public void dataInd(byte[] data) {
			eventQueue.enqueue(new DataEvent(data));
		}
	}

	/**
	 * Handles a socket failure for the current transaction, either by reporting a mapped error
	 * code or by requeuing the transaction for a retry.
	 */
	private final class ErrorEvent extends EventQueue.Event {
		private int error;
		private int code;
		private String extra;

		ErrorEvent(int error, int code, String extra) {
			this.error = error;
			this.code = code;
			this.extra = extra;
		}

		public void process() {
			Debug.debug4(1, TAG, ": error=", error, ", extra=", extra);
			// An error that arrives when no transaction is current has nothing to report to, so
			// the queue is not run on from here.
			if (currentTransaction == null) {
				Debug.debug1(1, TAG, ": currentTransaction null. ignore error");
				return;
			}
			// Socket errors 1 to 5 end the transaction at once, whatever allowAutoRetries says,
			// mapped as 1→3, 2→5, 3→6, 4→3 and 5→7. Other errors are retried if the transaction
			// allows it.
			if (error == 2) {
				// Immediate fatal error
				currentTransaction.response.error(currentTransaction, 5, extra);
				currentTransaction = null;
				processTransactions();
			} else if (error == 5) {
				// Immediate fatal error
				currentTransaction.response.error(currentTransaction, 7, extra);
				currentTransaction = null;
				processTransactions();
			} else if (error == 1) {
				// Immediate fatal error
				currentTransaction.response.error(currentTransaction, 3, extra);
				currentTransaction = null;
				processTransactions();
			} else if (error == 4) {
				// Immediate fatal error
				currentTransaction.response.error(currentTransaction, 3, extra);
				currentTransaction = null;
				processTransactions();
			} else if (error == 3) {
				currentTransaction.response.error(currentTransaction, 6, extra);
				currentTransaction = null;
				processTransactions();
			} else {
				// Give some leniency before reporting the error
				if (currentTransaction.allowAutoRetries) {
					// Retry path: the transaction goes back to the head of the queue and the timer
					// later calls processTransactions. The first and second consecutive failures
					// wait 2000 ms; the third waits backoffTimeout, which is 1000 ms after a
					// reset.
					reQueueTransaction(currentTransaction);
					currentTransaction = null;
					netFailCount++;
					if (netFailCount <= 2) {
						Debug.debug1(8, TAG, ": Start backoff timer (auto retry)");
						util.scheduleTimer(backoffTimer, 2000);
					} else {
						startBackoffTimer();
					}
				} else {
					// Without auto retry, errors outside 1 to 5 map 0→2, 6→8 and any other
					// value→1.
					if (error == 0) {
						currentTransaction.response.error(currentTransaction, 2, extra);
						currentTransaction = null;
						processTransactions();
					} else if (error == 6) {
						currentTransaction.response.error(currentTransaction, 8, extra);
						currentTransaction = null;
						processTransactions();
					} else {
						currentTransaction.response.error(currentTransaction, 1, extra);
						currentTransaction = null;
						processTransactions();
					}
				}
			}
		}
	}

	/**
	 * Delivers a reply body to the current transaction and counts it as a success for backoff.
	 */
	private final class DataEvent extends EventQueue.Event {
		private byte[] data;

		DataEvent(byte[] data) {
			this.data = data;
		}

		public void process() {
			if (currentTransaction != null) {
				currentTransaction.parseResults(data);
			} else {
				Debug.debug0(2, "TP: current transaction null in DataEvent");
			}
			// Any data, even with no current transaction, clears the failure count and the
			// backoff, so the next failure starts again with the 2000 ms retries.
			netFailCount = 0;
			cancelBackoffTimer();
			currentTransaction = null;
			processTransactions();
		}
	}

	/**
	 * Base of a queued request. It holds the URL, post parameters, optional socket headers and
	 * callback; subclasses build the request in setupSocket and interpret the reply in
	 * parseResults.
	 */
	public static abstract class Transaction {
		/**
		 * Tag that cleanup uses to pick which queued transactions to keep; -1 unless a caller sets
		 * it.
		 */
		public int type = -1;
		protected String url;
		Hashtable<String, String> postParam;
		Hashtable<String, String> socketProperties;
		protected Response response;
		/**
		 * When true, network failures requeue the transaction instead of reporting an error.
		 */
		boolean allowAutoRetries = true;
		/**
		 * Makes TransactionV1 skip signing even if the observer asks for voice privacy;
		 * TransactionV2 does not read it.
		 */
		boolean forceVoicePrivacyOff = false;
		/**
		 * Set by queueTransaction. Subclasses reach the processor's observer, voicePrivacy,
		 * username and deviceToken through it, so setupSocket must not run before the transaction
		 * is queued.
		 */
		protected TransactionProcessor tp;

		public Transaction(String url, Hashtable<String, String> postParam, Response response) {
			this.url = url;
			this.postParam = postParam;
			this.response = response;
		}

		public Transaction(String url, Hashtable<String, String> postParam, Hashtable<String, String> socketProperties, Response response) {
			this(url, postParam, response);
			this.socketProperties = socketProperties;
		}

		void setTransactionProcessor(TransactionProcessor tp) {
			this.tp = tp;
		}

		public void setAllowAutoRetries(boolean allowAutoRetries) {
			this.allowAutoRetries = allowAutoRetries;
		}

		public void setForceVoicePrivacyOff(boolean value) {
			this.forceVoicePrivacyOff = value;
		}

		public String getUrl() {
			return url;
		}

    public Hashtable<String, String> getPostParam() {
      return postParam;
    }

    public Hashtable<String, String> getSocketProperties() {
			return socketProperties;
		}

		/**
		 * Does nothing when there is no post parameter table. Hashtable.put throws
		 * NullPointerException for a null name or value; that is caught and logged, and the
		 * parameter is dropped.
		 */
		public void add(String name, String value) {
			if (postParam != null) {
				try {
					postParam.put(name, value);
				} catch(NullPointerException e) {
					Debug.debug4(32, TAG, ": Fail Transaction.add: ", name, ":", value);
				}
			}
		}

		/**
		 * Returns 0 when the socket is ready, or a negative value whose negation doTransaction
		 * passes to Response.error.
		 */
		protected abstract int setupSocket(Network.HttpSocket socket);
		protected abstract void parseResults(byte[] data);
	}

	/**
	 * Form-style request: URL query parameters plus either name/value post fields or a raw byte
	 * body, authenticated by an HMAC signature or by login and password.
	 */
	public static class TransactionV1 extends Transaction {
		private Hashtable<String, String> urlParams;
		/**
		 * Raw body, sent only on the path that neither signs nor sends post fields.
		 */
		byte[] postData;
		/**
		 * Only a false value is passed to the socket; true leaves the socket's own default in
		 * place.
		 */
		private boolean followRedirects = true;

		public TransactionV1(String url, Hashtable<String, String> urlParams, Hashtable<String, String> postParam, Response response) {
			super(url, postParam, response);
			this.urlParams = urlParams;
		}

		public TransactionV1(String url, Hashtable<String, String> urlParams, byte[] postData, Response response) {
			super(url, null, response);
			this.urlParams = urlParams;
			this.postData = postData;
		}

		TransactionV1(String url, Hashtable<String, String> urlParams, Hashtable<String, String> postParam, boolean followRedirects, Response response) {
			super(url, postParam, response);
			this.urlParams = urlParams;
			this.followRedirects = followRedirects;
		}

		public TransactionV1(String url, Hashtable<String, String> urlParams, Hashtable<String, String> postParam, Hashtable<String, String> socketProperties, Response response) {
			super(url, postParam, socketProperties, response);
			this.urlParams = urlParams;
		}

		public TransactionV1(String url, Hashtable<String, String> urlParams, Hashtable<String, String> postParam, byte[] postData, Response response) {
			super(url, postParam, response);
			this.urlParams = urlParams;
			this.postData = postData;
		}

		public Hashtable<String, String> getUrlParams() {
			return urlParams;
		}

		public byte[] getPostData() {
			return postData;
		}

	    // Override
		protected int setupSocket(Network.HttpSocket socket) {
			// Two query strings are built side by side. u has URL-encoded parts and goes to the
			// socket; authU keeps the raw parts and becomes the signed text when there are no post
			// parameters. For example, a value with a space stays raw in authU but goes through
			// urlEncodePart in u. The order follows Hashtable enumeration, not insertion order.
			StringBuilder u = new StringBuilder(getUrl());
			StringBuilder authU = new StringBuilder(u.toString());

			if (urlParams != null && !urlParams.isEmpty()) {
				boolean firstOne = true;

				Enumeration<String> e = urlParams.keys();
				while (e.hasMoreElements()) {
					String key = e.nextElement();
					String value = urlParams.get(key);
					if (firstOne) {
						firstOne = false;
						u.append("?");
						authU.append("?");
					}
					else {
						u.append("&");
						authU.append("&");
					}
					authU.append(key).append("=").append(value);
					u.append(socket.urlEncodePart(key)).append("=").append(socket.urlEncodePart(value));
				}
			}

			Debug.debug2(32, TAG, ": doTransaction: ", u.toString());

			if (socket != null) {
				if (socket.setUrl(u.toString())) {
					if (socket.setRequestMethod(1)) {
						if(!this.followRedirects) {
							socket.setFollowRedirects(this.followRedirects);
						}
						// Caller-supplied headers are copied first. The form content type is added
						// only when none of them is named exactly Content-Type, since the match is
						// case-sensitive.
						boolean contentTypePresent = false;
						if (socketProperties != null) {
							Enumeration<String> keys = socketProperties.keys();
							while(keys.hasMoreElements()) {
								String key = keys.nextElement();
								String value = socketProperties.get(key);
								if (key.equals("Content-Type")) {
									contentTypePresent = true;
								}
								socket.setProperty(key, value);
							}
						}
						if (!contentTypePresent) {
							Debug.debug1(8, TAG, ": set default content type");
							socket.setProperty("Content-Type", "application/x-www-form-urlencoded");
						}
						// Signed path: post fields are joined as key=value with no separator into
						// the text to sign, in the same enumeration order in which they are added
						// to the socket. The 4-byte nonce and 48-byte HMAC filled in by
						// signListManagementTransaction are sent as hex along with the login;
						// postData is not sent here.
						if (!forceVoicePrivacyOff && tp.observer.getUseVoicePrivacy()) {
							byte[] nonce = new byte[4];
							byte[] signature = new byte[48];
							StringBuilder body = new StringBuilder();

							if (postParam != null && !postParam.isEmpty()) {
								Enumeration<String> keys = postParam.keys();
								while(keys.hasMoreElements()) {
									String key = keys.nextElement();
									String value = postParam.get(key);
									body.append(key).append("=").append(value);
									// TODO: need some encoding for , or = ??
									socket.addPostData(key, value);
								}
							}
							else {
								body = new StringBuilder(authU.toString());
							}

							Debug.debug2(32, TAG, ": sign body: ", body.toString());

							try {
								tp.voicePrivacy.signListManagementTransaction(body.toString(), nonce, signature);
							} catch (KeyInvalidException e) {
								Debug.debug1(1, TAG, ": Could not sign transaction");
								// doTransaction reports this as error code 4.
								return -4;
							}

							socket.addPostData("AUTH", "VP");
							socket.addPostData("UserLogin", tp.username);
							socket.addPostData("Nonce", Helpers.toHexString(nonce));
							socket.addPostData("HMAC", Helpers.toHexString(signature));
							if (tp.deviceToken != null) {
								socket.addPostData("DeviceToken", tp.deviceToken);
							}
						}
						else if (postData != null) {
							// Raw body path: the bytes are sent without post fields, login,
							// password or device token.
							Debug.debug2(8, TAG, ": Doing postData method: ", postData);
							socket.setPostData(postData);
						}
						else {
							// Unsigned form path: all parameters, plus AUTH=NOVP credentials when
							// a username is set.
							if (postParam != null && !postParam.isEmpty()) {
								Enumeration<String> e = postParam.keys();
								while (e.hasMoreElements()) {
									String key = e.nextElement();
									String value = postParam.get(key);
									socket.addPostData(key, value);
								}
							}
							if (tp.username != null) {
								socket.addPostData("AUTH", "NOVP");
								socket.addPostData("UserLogin", tp.username);
								String pw = tp.observer.getPassword();
								if (pw != null) {
									socket.addPostData("UserPwd", pw);
								}
							}
							if (tp.deviceToken != null) {
								socket.addPostData("DeviceToken", tp.deviceToken);
							}
						}
					}
					else {
						// doTransaction reports -1 as error code 1.
						return -1;
					}
				}
				else {
					return -1;
				}
			}
			else {
				return -1;
			}
			return 0;
		}

		// Override
		protected void parseResults(byte[] data) {
			// The reply is passed on unchanged.
			response.response(this, data);
		}
	}

	/**
	 * Request whose whole body is signed and encrypted with the voice privacy keys. The sequence
	 * number returned by encryption is kept so the reply can be decrypted and verified.
	 */
	public static class TransactionV2 extends Transaction {
		private String body;
		/**
		 * Set by encryptTransaction during setupSocket and passed to decryptTransaction in
		 * parseResults; -1 until then.
		 */
		private int seq = -1;
		/**
		 * Selects the v3 content type and header set, which carries DEVICETOKEN and ENCODING
		 * instead of USERNAME.
		 */
		private boolean isV3 = false;

		/**
		 * Supplies an empty table so that add() works. The table is never sent, because
		 * setupSocket sends only the header and encrypted body.
		 */
		public TransactionV2(String url, String body, Response response) {
			// No post parameters for version 2 msgs
			super(url, new Hashtable<String, String>(), response);
			this.body = body;
		}

		public TransactionV2(String url, String body, boolean isV3, Response response) {
			// No post parameters for version 2 msgs
			super(url, new Hashtable<String, String>(), response);
			this.body = body;
			this.isV3 = isV3;
		}

		public void setSocketProperties(Hashtable<String, String> socketProperties) {
			this.socketProperties = socketProperties;
		}

		// Override
		protected int setupSocket(Network.HttpSocket socket) {
			Debug.debug2(32, TAG, ": doTransaction: url=", url);

			if (socket != null) {
				if (socket.setUrl(this.url)) {
					if (socket.setRequestMethod(1)) {
						boolean contentTypePresent = false;
						if (socketProperties != null) {
							Enumeration<String> keys = socketProperties.keys();
							while(keys.hasMoreElements()) {
								String key = keys.nextElement();
								String value = socketProperties.get(key);
								if (key.equals("Content-Type")) {
									contentTypePresent = true;
								}
								socket.setProperty(key, value);
							}
						}
						if (!contentTypePresent) {
							Debug.debug1(8, TAG, ": set default content type");
							socket.setProperty("Content-Type", isV3 ? "application/eschat-client-webservice-v3" : "application/eschat-client-webservice-v2");
						}

						Debug.debug2(32, TAG, ": body=", body);
						// The plaintext is the line HMAC=<hex signature> followed by the body. A
						// signing or encryption failure returns -3, which is reported as error
						// code 3.
						byte[] signature = new byte[48];
						try {
							tp.voicePrivacy.signTransaction(body, signature);
						} catch (KeyInvalidException e) {
							Debug.debug1(1, TAG, ": Could not sign transaction");
							return -3;
						}
						String plaintext = "HMAC=" + Helpers.toHexString(signature) + "\r\n" + body;

						// Pad to a multiple of the 16 byte block size
						int padCount = 16 - (plaintext.getBytes().length % 16);
						// A length already on a 16-byte boundary needs no pad. For example, 100
						// bytes give 100 % 16 = 4 and so 12 '0' characters, making 112, while 96
						// bytes give 16, which is reset to 0.
						if (padCount == 16) padCount = 0;
						StringBuilder padStr = new StringBuilder();
						for (int i = 0; i < padCount; i++) padStr.append("0");
						plaintext = plaintext + padStr;
						byte[] encData = plaintext.getBytes();
						try {
							// The returned sequence number goes into the header and is kept in seq
							// for decrypting the reply.
							seq = tp.voicePrivacy.encryptTransaction(encData);
						} catch (KeyInvalidException e) {
							Debug.debug1(1, TAG, ": Could not encrypt transaction");
							return -3;
						}
						int dataLen = encData.length;

						// The header stays unencrypted ahead of the encrypted bytes as CRLF-ended
						// NAME=value lines. Each setup makes a new random TID and sequence, so a
						// requeued retry is sent with fresh values.
						UUID uuid = UUID.randomUUID();
						String headerStr;
						if (isV3) {
							headerStr = "COUNT=4\r\n" +
									"DEVICETOKEN=" + tp.deviceToken + "\r\n" +
									"TID=" + uuid.toString() + "\r\n" +
									"SEQUENCE=" + Helpers.toFixedHexString(seq) + "\r\n" +
									"ENCODING=" + Helpers.getSystemEncoding() + "\r\n";
						} else {
							headerStr = "USERNAME=" + tp.username + "\r\n" +
									"TID=" + uuid.toString() + "\r\n" +
									"SEQUENCE=" + Helpers.toFixedHexString(seq) + "\r\n";
						}
						Debug.debug2(32, TAG, ": header: ", headerStr);
						byte[] headerBytes = Helpers.stringToByteArray(headerStr);
						int hdrLen = headerBytes.length;
						// The final body is the header bytes followed directly by the encrypted
						// data, with nothing between them beyond the header's last CRLF.
						byte[] postData = new byte[dataLen+hdrLen];
						System.arraycopy(headerBytes, 0, postData, 0, hdrLen);
						System.arraycopy(encData, 0, postData, 0+hdrLen, dataLen);

						socket.setPostData(postData);

					}
					else {
						return -1;
					}
				}
				else {
					return -1;
				}
			}
			else {
				return -1;
			}
			return 0;
		}

		// Override
		protected void parseResults(byte[] data) {
			// success stays false on every early exit and on any exception, and the finally block
			// then reports error code 3.
			boolean success = false;
			try {
				if (tp.voicePrivacy.decryptTransaction(seq, data)) {
					String tmp = Helpers.byteArrayToString(data);
					// Expected reply: HMAC=0x, then 96 hex characters (48 bytes, the size of the
					// signatures made here), then CRLF, the JSON body and any padding. endIndex
					// 103 is the 7 prefix characters plus those 96.
					if (tmp.startsWith("HMAC=0x")) {
						int endIndex = tmp.indexOf('\r');
						if (endIndex == 103) {
							String hmac = tmp.substring(7, endIndex);
							Debug.debug2(32, TAG, ": hmac        : ", hmac);
							byte[] signature = Helpers.toBytes(hmac);

							int endCurly = tmp.lastIndexOf('}');
							if (endCurly > 0) {
								// The body runs from just after CR LF to the last '}', which drops
								// trailing padding. It must verify against the received HMAC
								// before it is passed on.
								String response = tmp.substring(endIndex + 2, endCurly + 1);
								Debug.debug2(32, TAG, ": response: ", response);
								success = tp.voicePrivacy.verifyTransaction(response, signature);
								if (success) {
									this.response.response(this, response.getBytes());
								} else {
									// Logged text is cut to its first 256 characters.
									Debug.debug4(1, TAG, ": failed to verify transaction: seq=", seq, ", mesg=", tmp.substring(0, tmp.length() > 256 ? 256 : tmp.length()));
								}
							} else {
								Debug.debug4(1, TAG, ": could not find end of json data in message: seq=", seq, ", mesg=", tmp.substring(0, tmp.length() > 256 ? 256 : tmp.length()));
							}
						} else {
							Debug.debug4(1, TAG, ": could not find end of HMAC in message: seq=", seq, ", mesg=", tmp.substring(0, tmp.length() > 256 ? 256 : tmp.length()));
						}
					} else {
						Debug.debug4(1, TAG, ": could not find HMAC in message: seq=", seq, ", mesg=", tmp.substring(0, tmp.length() > 256 ? 256 : tmp.length()));
					}
				} else {
					Debug.debug4(1, TAG, ": failed to decrypt transaction: seq=", seq, ", data=", Debug.hexDump(data, 0, (data.length > 256 ? 256 : data.length)));
				}
			} catch (Exception e) {
				Debug.exception(e);
				Debug.debug4(1, TAG, ": failed to process transaction: seq=", seq, ", data=", Debug.hexDump(data, 0, (data.length > 256 ? 256 : data.length)));
			} finally {
				if (!success) {
					response.error(this, 3, null);
				}
			}
		}
	}

	/**
	 * Fires the retry by re-entering processTransactions, which takes the requeued transaction
	 * from the head of the queue.
	 */
	private final class BackoffTimer extends Util.Timer {
		BackoffTimer() {
			name = "TpBackoffTimer";
		}

		public void expired() {
			Debug.debug1(8, TAG, ": backoff timer expired");
			processTransactions();
		}
	}

	/********************************************
	 * Public Member Functions
	 ********************************************/

	public TransactionProcessor(EventQueue eventQueue, Network network, Util util, VoicePrivacy voicePrivacy) {
		// No socket is made here; processTransactions creates one when work first starts.
		this.eventQueue = eventQueue;
		this.network = network;
		this.util = util;
		this.voicePrivacy = voicePrivacy;
	}

	/**
	 * Must be called before any transaction is queued or processing is paused or resumed, because
	 * state changes call the observer directly.
	 */
	public void registerObserver(Observer observer) {
		this.observer = observer;
	}

	public int getState() {
		return state;
	}

	/**
	 * Label/value rows for a debug display: username, state name and queue length.
	 */
	public String[][] getDebugInfo() {
		String[][] info = new String[3][2];
		info[0][0] = "Username";
		info[0][1] = username;
		info[1][0] = "State";
		info[1][1] = TransactionProcessorState.getName(state);
		info[2][0] = "QueueSize";
		info[2][1] = Integer.toString(transactionQueue.size());
		return info;
	}

	/**
	 * Keeps queued transactions whose type appears in keepTransactionTypes and returns true if any
	 * was kept. A null array leaves the queue untouched; an empty one removes every queued
	 * transaction.
	 */
	public boolean cleanup(int[] keepTransactionTypes) {
		boolean ret = false;

		if (keepTransactionTypes != null) {
			for (Iterator<Transaction> itr = transactionQueue.iterator(); itr.hasNext();) {
				Transaction t = (Transaction)itr.next();
				boolean keep = false;
				for (int j = 0; j < keepTransactionTypes.length && keep == false; j++) {
					if (keepTransactionTypes[j] == t.type) {
						ret = true;
						keep = true;
					}
				}
				if (keep == false) {
					Debug.debug1(8, "TP: Remove non-kept message transaction: ", Integer.toString(t.type));
					itr.remove();
				}
			}
		}
		// Dropping the socket makes the next processTransactions create a fresh one. The state is
		// reset to 0 without notifying the observer, unless a transaction is in flight: the error
		// of its cancelled socket still comes and runs the queue on.
		if (socket != null) {
			socket.cancelTransaction();
			socket = null;
		}
		if (currentTransaction == null) {
			state = 0;
		}
		return ret;
	}

	public void setUsername(String username) {
		Debug.debug2(8, TAG, ": setUsername=", username);
		this.username = username;
	}

	public String getUsername() {
		return username;
	}

	public void setDeviceToken(String deviceToken) {
		Debug.debug2(8, TAG, ": setDeviceToken=", deviceToken);
		this.deviceToken = deviceToken;
	}

	/**
	 * Returns the live Vector, so changes made by callers alter what gets processed.
	 */
	public Vector<Transaction> getTransactionQueue() {
		return transactionQueue;
	}

	/**
	 * Cancels only in states 1 or 3 and only with a socket; the result is whatever the socket
	 * reports.
	 */
	public boolean cancelCurrentTransaction() {
		boolean ret = false;
		if ((state == 1 || state == 3) && socket != null ) {
			ret = socket.cancelTransaction();
		} else {
			Debug.debug3(8, TAG, ": state=", state, " or null socket in cancel");
		}
		return ret;
	}

	public void queueTransaction(String url, Hashtable<String, String> urlParams, Response response) {
		queueTransaction(url, urlParams, null, response);
	}

	public void queueTransaction(String url, Hashtable<String, String> urlParams, Hashtable<String, String> postParam, Response response) {
		Transaction t = new TransactionV1(url, urlParams, postParam, response);
		queueTransaction(t);
	}

	/* Allows the transaction to not follow redirects */
	protected void queueTransaction(String url, Hashtable<String, String> urlParams, Hashtable<String, String> postParam, boolean followRedirects, Response response) {
		Transaction t = new TransactionV1(url, urlParams, postParam, followRedirects, response);
		queueTransaction(t);
	}

	protected void queueTransaction(String url, Hashtable<String, String> urlParams, Hashtable<String, String> postParam, Hashtable<String, String> socketProperties, Response response) {
		Transaction t = new TransactionV1(url, urlParams, postParam, socketProperties, response);
		queueTransaction(t);
	}

	/**
	 * Binds the transaction to this processor, appends it, and starts work only from idle or
	 * backoff. In backoff, cancelling the timer also resets the delay to 1000 ms and the queue
	 * runs at once. In states 1 to 3 the transaction waits until the current one ends or
	 * processing resumes.
	 */
	public void queueTransaction(Transaction transaction) {
		transaction.setTransactionProcessor(this);
		/*
		 * Add to end of queue.
		 */
		transactionQueue.addElement(transaction);
		if (state == 0 || state == 4) {
			/* Not doing a transaction so process transaction queue again */
			Debug.debug1(8, TAG, ": kick transaction processor");
			cancelBackoffTimer();
			processTransactions();
		} else {
			// Transaction queued
			Debug.debug2(8, TAG, ": transaction processor is ", TransactionProcessorState.getName(state));
		}
	}

	/**
	 * Matches by identity and removes every occurrence. A transaction already taken off the queue
	 * and in flight is not affected.
	 */
	public void removeTransaction(Transaction t) {
		for (Iterator<Transaction> itr = transactionQueue.iterator(); itr.hasNext();) {
			Transaction next = (Transaction) itr.next();
			if (next == t) {
				itr.remove();
			}
		}
	}

	/*
	 * Do not start doing transactions.
	 */
	public void pauseProcessing() {
		// From idle or backoff this pauses at once (state 2) and cancels any backoff timer. With a
		// transaction in flight it moves to 3, so the completion path stops instead of starting
		// the next request. States 2 and 3 stay as they are.
		Debug.debug2(8, TAG, ": pause processing in state ", TransactionProcessorState.getName(state));
		if (state == 0) {
			state = 2;
			observer.stateChange(state);
		}
		else if (state == 1) {
			state = 3;
			observer.stateChange(state);
		}
		else if (state == 4) {
			cancelBackoffTimer();
			state = 2;
			observer.stateChange(state);
		}
	}

	/*
	 * Start doing transactions again, if you have any in the queue.
	 */
	public void resumeProcessing() {
		Debug.debug2(8, TAG, ": resume processing in state ", TransactionProcessorState.getName(state));
		// In 3 the in-flight transaction is still running, and its completion will continue the
		// queue, so nothing more is done here.
		if (state == 3) {
			// Was in transaction when we paused, so go back to being in transaction.
			state = 1;
			observer.stateChange(state);
			return;
		}
		else if (state != 2 && state != 4) {
			Debug.debug2(1, TAG, ": Invalid state in resuming processing: ", TransactionProcessorState.getName(state));
		}
		// From 2 or 4, a non-empty queue moves to state 1 and starts the head transaction; an
		// empty queue goes idle.
		if (transactionQueue.size() > 0) {
			if (state != 1) {
				state = 1;
				observer.stateChange(state);
			}
			processTransactions();
		}
		else {
			if (state != 0) {
				state = 0;
				observer.stateChange(state);
			}
		}
	}

	/**
	 * Skips the remaining backoff wait and retries now; it has no effect in any other state.
	 */
	public void kick() {
		if (state == 4) {
			Debug.debug1(8, TAG, ": kick transaction processor");
			cancelBackoffTimer();
			processTransactions();
		}
	}
	/********************************************
	 * Private Member Functions
	 ********************************************/

	private void processTransactions() {
		boolean done = false;

		Debug.debug2(2, TAG, ": ProcessTransactions: ", TransactionProcessorState.getName(state));
		if (state == 3) {
			// In the middle of a transaction but there is some reason to pause processing.
			// So instead of getting the next transaction, just pause and
			// return.  We will restart when the resume request is given.
			state = 2;
			observer.stateChange(state);
			return;
		}
		else if (state == 2) {
			return;
		}

		// We have started processing so we need a socket
		if (socket == null) {
			// The socket is created once and reused; the listener is registered only at creation.
			socket = network.createHttpSocket();
			if (socket != null) {
				socket.registerListener(listener);
			} else {
				// Major failure, we cannot connect at all
				observer.fatal("Could not get HTTP socket");
				// With no socket nothing is dequeued, so queued transactions stay for a later
				// call.
				if (state != 0) {
					state = 0;
					observer.stateChange(state);
				}
				return;
			}
		}

		// Reset the socket, aborting any transactions, putting socket in known state.
		socket.reset();

		Transaction t = null;
		// The loop body runs once because both branches set done. At most one transaction starts
		// per call, and the next call comes from the event or timer that ends it.
		while (!done) {
			t = null;

			try {
				// firstElement throws on an empty queue, and the catch leaves t null, which marks
				// the queue as drained.
				t = (Transaction) transactionQueue.firstElement();
				transactionQueue.removeElement(t);
			} catch (Exception e) {
			}

			if (t == null) {
				done = true;
				if (state != 0) {
					// No more transactions, go idle
					state = 0;
					observer.stateChange(state);
				}
			} else {
				if (state != 1) {
					state = 1;
					observer.stateChange(state);
				}
				done = true;
				doTransaction(t);
			}
		}
	}

	private void doTransaction(Transaction transaction) {
		// Set before setupSocket so that the failure paths below and the socket's later events act
		// on this transaction.
		currentTransaction = transaction;

		// Complete transaction setup. Calls back to setup socket, etc.

		// Starts up asynchronously, completing in the listener.
		int ret = transaction.setupSocket(socket);
		if (ret < 0) {
			// We were unable to setup the request on the socket
			Debug.debug2(1, TAG, ": Failed to setup transaction, ret=", ret);
			// Negative setup codes become positive error codes: -1 becomes 1, -3 becomes 3 and -4
			// becomes 4.
			currentTransaction.response.error(currentTransaction, -ret, null);
			currentTransaction = null;
			processTransactions();
			return;
		}

		// A start failure follows the same retry rules as ErrorEvent. From the third failure on,
		// state 4 is set so that queueTransaction and kick can cut the backoff wait short.
		if (!socket.startTransaction()) {
			// We were unable to get the socket to start the transaction
			Debug.debug1(1, TAG, ": Failed to start transaction");
			if (transaction.allowAutoRetries) {
				reQueueTransaction(currentTransaction);
				netFailCount++;
				if (netFailCount <= 2) {
					Debug.debug1(8, TAG, ": Start backoff timer (auto retry)");
					util.scheduleTimer(backoffTimer, 2000);
				} else {
					// Do the backoff for retries
					startBackoffTimer();
					/*
					 * Setting the state to back off for preserving current transaction.
					 */
					state = 4;
					observer.stateChange(state);
				}
			} else {
				// Immediate fatal error
				currentTransaction.response.error(currentTransaction, 2, null);
				currentTransaction = null;
				processTransactions();
			}
			return;
		}

		if (state != 1) {
			state = 1;
			observer.stateChange(state);
		}
	}

	/**
	 * add(0, ...) shifts the rest back so the retried transaction is taken next.
	 */
	private void reQueueTransaction(Transaction t) {
		// Add to head of queue so it goes first
		transactionQueue.add(0, t);
	}

	/**
	 * Schedules the current delay, then doubles it for next time, capped at 60000 ms. Successive
	 * waits are 1000, 2000, 4000, 8000, 16000 and 32000, then 60000 each time after, since 64000
	 * is cut to 60000.
	 */
	private void startBackoffTimer() {
		Debug.debug2(8, TAG, ": startBackoffTimer=", Integer.toString(backoffTimeout));
		util.scheduleTimer(backoffTimer, backoffTimeout);
		backoffTimeout *= 2;
		if (backoffTimeout == 240000) {
			backoffTimeout *= 2;
		}
		// 60 second timeout is maximum
		if (backoffTimeout > 60000) {
			backoffTimeout = 60000;
		}
	}

	/**
	 * Resets the delay so the next backoff sequence starts again at 1000 ms.
	 */
	private void cancelBackoffTimer() {
		Debug.debug1(8, TAG, ": cancelBackoffTimer");
		backoffTimeout = 1000;
		util.cancelTimer(backoffTimer);
	}
}
