/*
 * Implements the version-2 message manager over a JSON web service. Each public request enqueues
 * an event. When the event is processed, it checks the base-class flags, packs a WebserviceRequest
 * with the hex-encoded nonce from voice privacy, and queues a Transaction tagged with a type code
 * and, where relevant, a message id. All transactions share one MmResponse, which sends server
 * replies to parseResults and maps transport errors to result callbacks. parseResults dispatches
 * on the type code to converters that build client-side objects for the observer, and turns
 * unparsable replies into result codes through processFailure.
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

public class MessageManagerV2Internal extends MessageManagerInternal {

	//	Failure codes reported by the web service.
	private static int FAILURE_BAD_REQUEST_OBJECT = 0;
	private static int FAILURE_BAD_REQUEST_PARAM = 1;
	private static int FAILURE_NOT_ALLOWED = 2;
	private static int FAILURE_INVALID_MID = 3;
	/**
	 * FAILURE_UNKNOWN is also the fallback when the parser has no error record to report.
	 */
	private static int FAILURE_UNKNOWN = 4;

	private JsonParser parser = null;
	private VoicePrivacy voicePrivacy = null;
	/**
	 * A single response handler is shared by every Transaction built here, so all replies and
	 * errors for this manager pass through it.
	 */
	private MmResponse response = new MmResponse();

	public MessageManagerV2Internal(EventQueue eventQueue, JsonParser jp, VoicePrivacy vp, TransactionProcessor tp) {
		super(eventQueue, tp);
		parser = jp;
		voicePrivacy = vp;
	}



//	========================================================================
//	========================================================================
//	MessageManagerV1-specific methods.
//	========================================================================
//	========================================================================



	public void setSortOrder(int sortOrder) {
		// Sort order is not offered in this version: the event always reports error 49, with
		// "Messaging" when messaging is unsupported and "v1 only" otherwise.
		eventQueue.enqueue(new EventQueue.Event() {
			public void process() {
				if (messagingSupported == false) {
					observer.error(49, "Messaging");
					return;
				}
				observer.error(49, "v1 only");
			}
		});
	}

	public int getSortOrder() {
		// Always 1, because setSortOrder stores nothing.
		return 1;
	}

	public void getMessageList(int page) {
		// The page-based list behaves like setSortOrder and always ends in error 49.
		eventQueue.enqueue(new EventQueue.Event() {
			public void process() {
				if (messagingSupported == false) {
					observer.error(49, "Messaging");
					return;
				}
				observer.error(49, "v1 only");
			}
		});
	}



//	========================================================================
//	========================================================================
//	MessageManagerV2-specific methods.
//	========================================================================
//	========================================================================



	public void getMessageList(int sinceMid, Date sinceTimestamp) {
		// The flags and url are read when the event is processed, not at call time. Support is
		// checked before permission, so with both false the observer gets 49, not 33.
		eventQueue.enqueue(new EventQueue.Event() {
			public void process() {
				if (messagingSupported == false) {
					observer.error(49, "Messaging");
					return;
				}
				if (messagingAllowed == false) {
					observer.error(33, "getMessageList");
					return;
				}
				
				WebserviceRequest req =
						new WebserviceRequest(
								new MessageListRequest(sinceMid, sinceTimestamp),
									Helpers.toHexString(voicePrivacy.getTransactionNonce()));
				String data = parser.packWebserviceRequest(req);
				Transaction t = new Transaction(data);
				// Type 0 makes parseResults treat the reply as a message list.
				t.type = 0;
				t.setSocketProperties(WebserviceRequest.getHeaders(true));
				tp.queueTransaction(t);
			}
		});
	}


	public void getMessage(int mid) {
		eventQueue.enqueue(new EventQueue.Event() {
			public void process() {
				if (messagingSupported == false) {
					observer.error(49, "Messaging");
					return;
				}
				if (messagingAllowed == false) {
					observer.error(33, "getMessage");
					return;
				}

				WebserviceRequest req =
						new WebserviceRequest(
								new MessageRequest("getMessage", mid),
								Helpers.toHexString(voicePrivacy.getTransactionNonce()));
				String data = parser.packWebserviceRequest(req);
				// The mid travels with the transaction so failure results can name the message.
				Transaction t = new Transaction(data, mid);
				// Type 1 routes the reply to processMessage.
				t.type = 1;
				t.setSocketProperties(WebserviceRequest.getHeaders(true));
				tp.queueTransaction(t);
			}
		});
	}


	public void sendMessage(Message m) {
		eventQueue.enqueue(new EventQueue.Event() {
			public void process() {
				if (messagingSupported == false) {
					observer.error(49, "Messaging");
					return;
				}
				if (messagingAllowed == false) {
					observer.error(33, "sendMessage");
					return;
				}

				Debug.debug0(8, "MMv2: sendMessage");
				WebserviceRequest req =
						new WebserviceRequest(
								new SendMessageRequest(voicePrivacy, m),
								Helpers.toHexString(voicePrivacy.getTransactionNonce()));
				String data = parser.packWebserviceRequest(req);
				Transaction t = new Transaction(data);
				// Type 2 reports the server's mid on success. With no mid stored, failures report
				// -1.
				t.type = 2;
				t.setSocketProperties(WebserviceRequest.getHeaders(true));
				tp.queueTransaction(t);
			}
		});
	}



	public void statusMessage(int mid, int status) {
		eventQueue.enqueue(new EventQueue.Event() {
			public void process() {
				if (messagingSupported == false) {
					observer.error(49, "Messaging");
					return;
				}
				if (messagingAllowed == false) {
					observer.error(33, "statusMessage");
					return;
				}

				Debug.debug3(8, "MMv2: statusMessage: mid=", Integer.toString(mid), ", status=", Integer.toString(status));
				WebserviceRequest req =
						new WebserviceRequest(
								new StatusMessageRequest(mid, status),
								Helpers.toHexString(voicePrivacy.getTransactionNonce()));
				String data = parser.packWebserviceRequest(req);
				// Type 3 also reports the server's mid on success, but failures report this stored
				// mid.
				Transaction t = new Transaction(data, mid);
				t.type = 3;
				t.setSocketProperties(WebserviceRequest.getHeaders(true));
				tp.queueTransaction(t);
			}
		});
	}


	public void deleteAllMessages() {
		eventQueue.enqueue(new EventQueue.Event() {
			public void process() {
				if (messagingSupported == false) {
					observer.error(49, "Messaging");
					return;
				}
				if (messagingAllowed == false) {
					observer.error(33, "deleteAllMessages");
					return;
				}

				Debug.debug0(8, "MMv2: deleteAllMessages");
				WebserviceRequest req =
						new WebserviceRequest(
								new StatusAllMessageRequest(2),
								Helpers.toHexString(voicePrivacy.getTransactionNonce()));
				String data = parser.packWebserviceRequest(req);
				Transaction t = new Transaction(data);
				// Type 5 makes a successful reply emit an empty list rather than a result.
				t.type = 5;
				t.setSocketProperties(WebserviceRequest.getHeaders(true));
				tp.queueTransaction(t);
			}
		});
	}

	public void markAllMessagesAsRead() {
		eventQueue.enqueue(new EventQueue.Event() {
			public void process() {
				if (messagingSupported == false) {
					observer.error(49, "Messaging");
					return;
				}
				if (messagingAllowed == false) {
					observer.error(33, "markAllMessagesAsRead");
					return;
				}

				Debug.debug0(8, "MMv2: markAllAsRead");
				WebserviceRequest req =
						new WebserviceRequest(
								new StatusAllMessageRequest(1),
								Helpers.toHexString(voicePrivacy.getTransactionNonce()));
				String data = parser.packWebserviceRequest(req);
				Transaction t = new Transaction(data);
				// Type 4 reports success with mid -1, because no single message is involved.
				t.type = 4;
				t.setSocketProperties(WebserviceRequest.getHeaders(true));
				tp.queueTransaction(t);
			}
		});

	}

	public void getMessageStatusList() {
		eventQueue.enqueue(new EventQueue.Event() {
			public void process() {
				// Only sentMessageStatusAllowed is checked here, not messagingSupported or
				// messagingAllowed; sentMessageNotifyInd in the base class adds the
				// messagingAllowed check before calling.
				if (sentMessageStatusAllowed == false) {
					observer.error(33, "getMessageStatusList");
					return;
				}
				
				WebserviceRequest req =
						new WebserviceRequest(
								new MessageStatusListRequest(),
								Helpers.toHexString(voicePrivacy.getTransactionNonce()));
				String data = parser.packWebserviceRequest(req);
				Transaction t = new Transaction(data);
				// Type 6 routes the reply to processStatusList.
				t.type = 6;
				t.setSocketProperties(WebserviceRequest.getHeaders(true));
				tp.queueTransaction(t);
			}
		});
	}


	public void getMessageDeliveryStatus(int mid) {
		eventQueue.enqueue(new EventQueue.Event() {
			public void process() {
				if (sentMessageStatusAllowed == false) {
					observer.error(33, "getMessageDeliveryStatus");
					return;
				}

				Debug.debug0(8, "MMv2: getMessageStatus");
				WebserviceRequest req =
						new WebserviceRequest(
								new MessageRequest("getMessageDeliveryStatus", mid),
								Helpers.toHexString(voicePrivacy.getTransactionNonce()));
				String data = parser.packWebserviceRequest(req);
				Transaction t = new Transaction(data, mid);
				// Type 7 routes the reply to processDeliveryStatus, which takes the mid from the
				// reply.
				t.type = 7;
				t.setSocketProperties(WebserviceRequest.getHeaders(true));
				tp.queueTransaction(t);
			}
		});
	}


	public int getVersion() {
		return 2;
	}



//	========================================================================
//	========================================================================
//	End MessageManagerV2 methods.
//	========================================================================
//	========================================================================



	private void parseResults(TransactionProcessor.Transaction transaction, byte[] data) {
		// The bytes are decoded with the platform default charset. If parsing throws, the
		// exception text is kept in extra and response stays null, which takes the failure path.
		String s = new String(data);
		MessageManagerResponse response = null;
		String extra = null;

		Debug.debug1(32, "MMv2: parseResults: ", s);
		try {
			response = parser.parseMessageManagerResponse(s);
		} catch (Exception e) {
			Debug.exception(e);
			extra = e.toString();
		}

		if (response == null) {
			//	Something went wrong.
			WebserviceFailureResponse.Failure f = parser.getLastError();
			// If the parser has no error record, the code stays FAILURE_UNKNOWN, which
			// processFailure maps to 101.
			int code = FAILURE_UNKNOWN;
			if (f != null) {
				code = f.code;
			}
			// The cast holds because MmResponse, the only caller, is attached only to Transaction
			// instances created by this class.
			processFailure((Transaction) transaction, code, extra);

		} else {
			if (transaction.type == 0) {
				processMessageList(response.total, response.unopened, response.messages, response.hasMore);

			} else if (transaction.type == 1) {
				processMessage(response.mid, response.timestamp, response.fromUid, response.from, response.toGid, response.toGroup, response.toContacts, response.summary, response.content);

			} else if (transaction.type == 6) {
				processStatusList(response.statuses);

			} else if (transaction.type == 7) {
				processDeliveryStatus(response.mid, response.receivers);

			} else if (transaction.type == 2 || transaction.type == 3) {
				// Send and single-status updates report result 0 with the mid returned by the
				// server.
				observer.result(transaction.type, response.mid, 0);

			} else if (transaction.type == 5) {
				// After delete-all, the observer gets an empty list with no entries and no more
				// pages.
				observer.list(0, 0, false, null);

			} else if (transaction.type == 4) {
				// Types with no branch here produce no callback at all.
				observer.result(transaction.type, -1, 0);
			}
		}

	}

	/**
	 * A null or empty metadata array gives md null, not an empty array. Content types build a
	 * bitmask in type: text/plain sets 1 and image/jpeg sets 2, so a message with both has type 3,
	 * and other types add nothing.
	 */
	private void processMessageList(int total, final int unopened, MessageManagerResponse.MetaData[] metadata, boolean hasMore) {
		MessageMetaData[] md = null;
		if (metadata != null && metadata.length > 0) {
			md = new MessageMetaData[metadata.length];
			for (int i=0; i<metadata.length; i++) {
				md[i] = new MessageMetaData(); 
				md[i].mid = metadata[i].mid;
				md[i].fromUid = metadata[i].fromUid;
				md[i].from = metadata[i].from;
				md[i].gid = metadata[i].toGid;
				md[i].group = metadata[i].toGroup;
				// Server timestamps are in seconds and Date wants milliseconds, so 1500 becomes
				// 1500000 ms. The L suffix keeps the product in long.
				md[i].timestamp = new Date(metadata[i].timestamp * 1000L);
				md[i].status = metadata[i].status;
				md[i].summary = metadata[i].summary;
				md[i].total = metadata[i].total;
				md[i].received = metadata[i].received;
				md[i].opened = metadata[i].opened;
				md[i].receiverContacts = metadata[i].receivers;

				if (metadata[i].content != null) {
					for (int c=0; c < metadata[i].content.length; c++) {
						if ("text/plain".equals(metadata[i].content[c].type)) {
							md[i].type |= 1;
						} else if ("image/jpeg".equals(metadata[i].content[c].type)) {
							md[i].type |= 2;
						}
					}
				}

			} //	for metadata[]

		} //	if metadata != null

		observer.list(total, unopened, hasMore, md);
	}

	/**
	 * Uses the same type bitmask as the list. If several parts share a type, the last part's data
	 * ends up in message or imageMessage.
	 */
	private void processMessage(int mid, long timestamp, int fromUid, String from, int toGid, String toGroup, MessageReceiver[] toContacts, String summary, MessageContent[] content) {
		Message m = new Message();
		m.mid = mid;
		m.senderUid = fromUid;
		m.sender = from;
		m.receiverGid = toGid;
		m.receiverGroup = toGroup;
		m.receiverContacts = toContacts;
		// timestamp is a long, so the multiplication cannot overflow int.
		m.timestamp = new Date(timestamp * 1000);
		m.summary = summary;
		if (content != null) {
			for (int c=0; c < content.length; c++) {
				if ("text/plain".equals(content[c].type)) {
					m.type |= 1;
					m.message = content[c].data;
				} else if ("image/jpeg".equals(content[c].type)) {
					m.type |= 2;
					m.imageMessage = content[c].data;
				}
			}
		}

		observer.message(m);
	}

	private void processStatusList(MessageStatusMetaData[] statuses) {
		observer.statusList(statuses);
	}

	/**
	 * A null receivers array leaves mds.receivers as MessageDeliveryStatus sets it. A zero
	 * timestamp becomes Date(0).
	 */
	private void processDeliveryStatus(int mid, MessageManagerResponse.RecipientInfo[] receivers) {
		MessageDeliveryStatus mds = new MessageDeliveryStatus();
		mds.mid = mid;
		if (receivers != null) {
			mds.receivers = new MessageDeliveryStatus.RecipientInfo[receivers.length];
			for (int i=0; i<receivers.length; i++) {
				mds.receivers[i] = new MessageDeliveryStatus.RecipientInfo();
				mds.receivers[i].uid = receivers[i].uid;
				mds.receivers[i].username = receivers[i].username;
				mds.receivers[i].customer = receivers[i].customer;
				mds.receivers[i].received = receivers[i].received;
				mds.receivers[i].receivedTimestamp = new Date(receivers[i].receivedTimestamp * 1000L);
				mds.receivers[i].opened = receivers[i].opened;
				mds.receivers[i].openedTimestamp = new Date(receivers[i].openedTimestamp * 1000L);
			}
		}
		observer.deliveryStatus(mds);
	}


	//	Take the failure code from the server-side and map it to one
	//	of the client-side reason codes/callbacks defined.
	private void processFailure(Transaction t, int code, String extra) {
		// 101 is the default for any code outside the four known ones, including FAILURE_UNKNOWN.
		// Example: code 3 (FAILURE_INVALID_MID) gives result 4 with the transaction's type and
		// mid.
		int result = 101;
		Debug.debug3(1, "MMv2: code: ", code, ": ", extra);
		//	The JSON for the error may be empty or otherwise bad.
		if (code == FAILURE_BAD_REQUEST_OBJECT) {
			result = 100;
		} else if (code == FAILURE_BAD_REQUEST_PARAM) {
			result = 3;
		} else if (code == FAILURE_NOT_ALLOWED) {
			result = 5;
		} else if (code == FAILURE_INVALID_MID) {
			result = 4;
		}
		observer.result(t.type, t.mid, result);
	}

	/**
	 * Binds each request to the manager's url at construction time and to the shared response
	 * handler. mid stays -1 for requests that do not target one message.
	 */
	protected final class Transaction extends TransactionProcessor.TransactionV2 {
		//	Carry the mid around so we can hand it up
		//	to the client.
		public int mid = -1;

		public Transaction(String request, int mid) {
			super(MessageManagerV2Internal.this.url, request, true, MessageManagerV2Internal.this.response);
			this.mid = mid;
		}
		public Transaction(String request) {
			super(MessageManagerV2Internal.this.url, request, true, MessageManagerV2Internal.this.response);
		}
	}

	private final class MmResponse implements TransactionProcessor.Response {
		public void response(TransactionProcessor.Transaction t, byte[] response) {
			parseResults(t, response);
		}

		public void error(TransactionProcessor.Transaction t, int reason, String description) {
			Debug.debug3(8, "MMv2: error: ", Integer.toString(reason), ":", description);

			int type = t.type;
			int mid = -1;
			// Only this class's Transaction carries a mid, so any other transaction type reports
			// -1.
			if (t instanceof Transaction) {
				mid = ((Transaction) t).mid;
			}
			// Transport reasons map to result codes: 5 gives 100, 3, 4 and 7 give 1, and anything
			// else gives 101. For example, reason 7 on a sendMessage reports result(2, -1, 1).
			if (reason == 5) {
				observer.result(type, mid, 100);
			} else if (reason == 4
					|| reason == 3
					|| reason == 7) {
				observer.result(type, mid, 1);
			} else {
				observer.result(type, mid, 101);
			}
		}
	}

}
