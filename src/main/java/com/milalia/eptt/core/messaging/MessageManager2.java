/*
 * Turns messaging requests into form transactions for a server, and turns the server's key/value
 * replies back into observer callbacks. Each public request posts an event to the event queue.
 * When the event runs, it checks that messaging is active and the relevant feature is enabled,
 * builds a MessageRequest2 tagged with a numeric transactionId, and enqueues it on the transport;
 * the ids are 0 list, 1 message, 2 send, 3 status, 4 mark all read, 5 delete all, 6 status list
 * and 7 delivery state. Replies reach ResponseHandler.transactionResult, which parses the body
 * with parseKeyValues, dispatches on CODE and RESPONSE to a handle method, and that method reports
 * to observer. isRequestQueued and isPageQueued scan the transport queue so that repeated fetches
 * are not enqueued twice, and sortOrder is shared state set through the queue and read when list
 * requests are built.
 */
package com.milalia.eptt.core.messaging;

import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageDeliveryStatus;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.core.common.MessageReceiver;
import com.milalia.eptt.core.common.MessageSort;
import com.milalia.eptt.core.common.MessageStatus;
import com.milalia.eptt.core.common.MessageStatusMetaData;
import com.milalia.eptt.core.eventqueue.EventQueue;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.transaction.TransactionProcessor;
import com.milalia.eptt.core.transaction.TransactionProcessor.FormTransaction;
import com.milalia.eptt.core.transaction.TransactionProcessor.Transaction;
import com.milalia.eptt.core.transaction.TransactionProcessor.TransactionListener;

import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public final class MessageManager2 extends AbstractMessageManager {
	/**
	 * Sort order sent as SORTORDER with every message-list request; it is changed only by
	 * setSortOrder's queued event, so it affects list requests built after that event has run.
	 */
	private int sortOrder = 1;

	/**
	 * Passed to every MessageRequest2 this manager builds, so all of their replies come back
	 * through this one handler.
	 */
	private ResponseHandler responseHandler = new ResponseHandler(this);

	public MessageManager2(EventQueue eventQueue, TransactionProcessor transport) {
		super(eventQueue, transport);
	}

	@Override
	public void setSortOrder(final int newSortOrder) {
			// The new value is applied on the queue thread, after the active and notifications
			// checks; if either check fails, the old order stays and the observer gets an error
			// instead.
			eventQueue.post(new EventQueue.Event() {
				@Override
				public void process() {
					if (active == false) {
						observer.error(49, "Messaging");
						return;
					}
	
					if (notificationsEnabled == false) {
						observer.error(33, "setSortOrder");
						return;
					}
	
					sortOrder = newSortOrder;
				}
			});
	}
	
	@Override
	public int getSortOrder() {
		// Read directly rather than through the queue, so right after setSortOrder it can still
		// return the previous value until the posted event has run.
		return (sortOrder);
	}

	@Override
	public void getMessageList(final int page) {
			eventQueue.post(new EventQueue.Event() {
				@Override
				public void process() {
					if (active == false) {
						observer.error(49, "Messaging");
						return;
					}
	
					if (notificationsEnabled == false) {
						observer.error(33, "getMessageList");
						return;
					}
	
					Debug.debug1(8, "MM: getMessageList page=", page);
					// A list request for the same page that is already waiting in the transport
					// queue is not sent again, so repeated calls for one page produce one request.
					if (isPageQueued(page) == false) {
						// pages hold 20 messages each
						int startIndex = (page - 1) * 20;
						Debug.debug3(8, "MM: Requesting page: ", page, ", StartIndex=",
								startIndex);
						// Pages start at 1, so page 3 sends STARTINDEX 40 and NUMROWS 20, and
						// handleMessageList maps STARTINDEX 40 back to page 40/20+1 = 3;
						// transactionId 0 is what isPageQueued matches on.
						MessageRequest2 getMsgList = new MessageRequest2();
						getMsgList.transactionId = 0;
						getMsgList.page = page;
						Debug.debug1(8, "MM: OrigPage=", getMsgList.page);
						getMsgList.addPostField("COMMAND", "GetMessageList");
						getMsgList.addPostField("SORTORDER", MessageSort
								.toString(sortOrder));
						getMsgList.addPostField("STARTINDEX", Integer
								.toString(startIndex));
						getMsgList.addPostField("NUMROWS", Integer.toString(20));
						transport.enqueue(getMsgList);
					}
				}
			});
	}

	@Override
	public void getMessage(final int mid) {
			eventQueue.post(new EventQueue.Event() {
				@Override
				public void process() {
					if (active == false) {
						observer.error(49, "Messaging");
						return;
					}
	
					if (notificationsEnabled == false) {
						observer.error(33, "getMessage");
						return;
					}
	
					// Only one GetMessage per mid waits in the queue; a repeat call instead nudges
					// the transport with retryProcessing when its state is 0 or 4, and otherwise
					// does nothing.
					if (isRequestQueued(1, mid) == false) {
						Debug.debug1(8, "MM: GetMessage: ", Integer.toString(mid));
						MessageRequest2 getMsg = new MessageRequest2();
						getMsg.transactionId = 1;
						getMsg.messageId = mid;
						getMsg.addPostField("COMMAND", "GetMessage");
						getMsg.addPostField("MID", Integer.toString(mid));
						transport.enqueue(getMsg);
					} else {
						if ((transport.getState() == 0)
								|| (transport.getState() == 4)) {
							Debug.debug2(8, "MM: GetMessage: ", Integer
									.toString(mid),
									" already queued. Kicking TP");
							transport.retryProcessing();
						}
					}
				}
			});
	}

	@Override
	public void sendMessage(final Message msg) {
			eventQueue.post(new EventQueue.Event() {
				@Override
				public void process() {
					if (active == false) {
						observer.error(49, "Messaging");
						return;
					}
	
					if (notificationsEnabled == false) {
						observer.error(33, "sendMessage");
						return;
					}
	
					// There is no duplicate check here, so every call enqueues a new send;
					// transactionId 2 tells handleMessage to report a result rather than deliver a
					// message.
					MessageRequest2 sendMsg = new MessageRequest2();
					sendMsg.transactionId = 2;
					sendMsg.addPostField("COMMAND", "SendMessage");
					sendMsg.addPostField("TEMPLATEID", Integer
							.toString(msg.templateId));
					if (msg.receiverGroup != null) {
						sendMsg.addPostField("TOGROUP", msg.receiverGroup);
						Debug.debug1(32, "MM: SendMessage to ", msg.receiverGroup);
					}
					if (msg.receiverContacts != null) {
						// Usernames are joined with commas, so ann and bob give
						// TOCONTACTS=ann,bob; an empty array sends an empty field.
						String contacts = "";
						for (int i = 0; i < msg.receiverContacts.length; i++) {
							if (i > 0) {
								contacts = contacts + ",";
							}
							contacts = contacts + msg.receiverContacts[i].username;
						}
						sendMsg.addPostField("TOCONTACTS", contacts);
						Debug.debug1(32, "MM: SendMessage to ", contacts);
					}
					// bit 1: text part
					if ((msg.type & 1) == 1) {
						sendMsg.addPostField("TEXTMSG", msg.message);
					}
					// bit 2: image part
					if ((msg.type & 2) == 2) {
						sendMsg.addPostField("IMAGEMSG", msg.imageMessage);
					}
					// A type of 3 sends both TEXTMSG and IMAGEMSG; a type with neither bit set
					// sends only the template and receivers.
					transport.enqueue(sendMsg);
				}
			});
	}

	@Override
	public void statusMessage(final int mid, final int status) {
			eventQueue.post(new EventQueue.Event() {
				@Override
				public void process() {
					if (active == false) {
						observer.error(49, "Messaging");
						return;
					}
	
					if (notificationsEnabled == false) {
						observer.error(33, "statusMessage");
						return;
					}
	
					Debug.debug3(8, "MM: statusMessage: mid=", Integer.toString(mid),
							", status=", Integer.toString(status));
					// Every call enqueues a new request, even for a mid that already has one
					// queued; messageId is kept so that a failure can be reported against this
					// mid.
					MessageRequest2 statMsg = new MessageRequest2();
					statMsg.transactionId = 3;
					statMsg.messageId = mid;
					statMsg.addPostField("COMMAND", "StatusMessage");
					statMsg.addPostField("MID", Integer.toString(mid));
					statMsg.addPostField("STATUS", MessageStatus
							.toString(status));
					transport.enqueue(statMsg);
				}
			});
	}

	@Override
	public void deleteAllMessages() {
			eventQueue.post(new EventQueue.Event() {
				@Override
				public void process() {
					if (active == false) {
						observer.error(49, "Messaging");
						return;
					}
	
					if (notificationsEnabled == false) {
						observer.error(33, "deleteAllMessages");
						return;
					}
	
					Debug.debug0(8, "MM: deleteAllMessages");
					MessageRequest2 delMsg = new MessageRequest2();
					delMsg.transactionId = 5;
					delMsg.addPostField("COMMAND", "DeleteAll");
					transport.enqueue(delMsg);
				}
			});
	}

	@Override
	public void markAllMessagesAsRead() {
			eventQueue.post(new EventQueue.Event() {
				@Override
				public void process() {
					if (active == false) {
						observer.error(49, "Messaging");
						return;
					}
	
					if (notificationsEnabled == false) {
						observer.error(33, "markAllMessagesAsRead");
						return;
					}
	
					Debug.debug0(8, "MM: markAllAsRead");
					MessageRequest2 markRead = new MessageRequest2();
					markRead.transactionId = 4;
					markRead.addPostField("COMMAND", "MarkAllAsRead");
					transport.enqueue(markRead);
				}
			});
	}

	@Override
	public void getMessageStatusList() {
			eventQueue.post(new EventQueue.Event() {
				@Override
				public void process() {
					if (active == false) {
						observer.error(49, "Messaging");
						return;
					}
	
					// Gated by statusListEnabled rather than notificationsEnabled, unlike the list
					// and message requests.
					if (statusListEnabled == false) {
						observer.error(33, "getMessageStatusList");
						return;
					}
	
					// getStatusList itself skips enqueueing when a status-list request is already
					// waiting.
					getStatusList();
				}
			});
	}

	@Override
	public int getVersion() {
		return 1;
	}
	
	@Override
	public void getMessageList(final int page, final java.util.Date filterDate) {
			eventQueue.post(new EventQueue.Event() {
				@Override
				public void process() {
					if (active == false) {
						observer.error(49, "Messaging");
						return;
					}
	
					// Once the active check passes, this date-filtered variant reports an error on
					// every call and sends nothing.
					observer.error(49, "requires v2");
				}
			});
	}

	@Override
	public void getMessageDeliveryStatus(final int mid) {
			eventQueue.post(new EventQueue.Event() {
				@Override
				public void process() {
					if (active == false) {
						observer.error(49, "Messaging");
						return;
					}
	
					if (statusListEnabled == false) {
						observer.error(33, "getMessageDeliveryStatus");
						return;
					}
	
					Debug.debug0(8, "MM: getMessageDeliveryStatus");
					// Same de-duplication and retry rule as getMessage, keyed on transactionId 7
					// and the mid.
					if (isRequestQueued(7, mid) == false) {
						Debug.debug1(8, "MM: GetMessageState: ", Integer
								.toString(mid));
						MessageRequest2 getMsgState = new MessageRequest2();
						getMsgState.transactionId = 7;
						getMsgState.messageId = mid;
						getMsgState.addPostField("COMMAND", "GetMessageStateDetails");
						getMsgState.addPostField("MID", Integer.toString(mid));
						transport.enqueue(getMsgState);
					} else {
						if ((transport.getState() == 0)
								|| (transport.getState() == 4)) {
							Debug.debug2(8, "MM: GetMessageStatus: ", Integer
									.toString(mid),
									" already queued. Kicking TP");
							transport.retryProcessing();
						}
					}
				}
			});
	}

	/**
	 * Builds one MessageMetaData for each comma-separated id in MID, reading that entry's fields
	 * from the key equal to the id, and reports them with the totals through observer.list. A
	 * missing or unparseable TOTAL, UNOPENED or STARTINDEX stays 0, so a reply without STARTINDEX
	 * is reported as page 1.
	 */
	private void handleMessageList(Hashtable data) {
		String value;
		int total = 0;
		int unopened = 0;
		int pageno = 0;
		int startIndex = 0;
		int mids = 0;
		Vector keys = null;

		Vector mmdCache = null;

		if ((value = (String) data.get("TOTAL")) != null) {
			try {
				total = Integer.parseInt(value);
			} catch (Exception e) {
			}
		} else {
			Debug.debug0(2, "MM: TOTAL messages missing");
		}
		Debug.debug1(8, "MM: got total=", total);

		if ((value = (String) data.get("UNOPENED")) != null) {
			try {
				unopened = Integer.parseInt(value);
			} catch (Exception e) {
			}
		} else {
			Debug.debug0(2, "MM: UNOPENED messages missing");
		}
		Debug.debug1(8, "MM: got unopened=", unopened);

		if ((value = (String) data.get("STARTINDEX")) != null) {
			try {
				startIndex = Integer.parseInt(value);
			} catch (Exception e) {
			}
		} else {
			Debug.debug0(2, "MM: STARTINDEX missing");
		}
		Debug.debug1(8, "MM: got startIndex=", startIndex);
		pageno = (startIndex / 20) + 1;

		// splitList returns null for an empty MID, so an empty list skips the loop and
		// observer.list receives a null array.
		if (((value = (String) data.get("MID")) != null)
				&& ((keys = splitList(value, new Character(',')))) != null) {
			MessageMetaData ori = null;
			String mmdData = null;
			Vector mmdInfo = null;
			if (keys.size() > 0) {
				mids = keys.size();
				mmdCache = new Vector(mids);
				Debug.debug2(8, "MM: Got ", Integer.toString(mids), " MMDs");
				for (int i = 0; i < mids; i++) {
					value = (String) keys.elementAt(i);
					ori = new MessageMetaData();
					// An unparseable id leaves mid as the new object had it, but the entry is
					// still kept.
					try {
						ori.mid = Integer.parseInt(value);
					} catch (Exception e) {
					}
					if ((mmdData = (String) data.get(value)) != null) {
						mmdInfo = splitList(mmdData, new Character(','));
						Debug.debug3(32, "MM: got ", value, "("
								+ mmdInfo.size() + ")=", mmdData);
						// A parse error partway through leaves the fields read so far set, and the
						// entry is still added below; fields past index 5 are read only when
						// present.
						try {
							// from,timestamp,type,status,group,summary[,contacts][,total][,received][,opened]
							ori.from = (String) mmdInfo.elementAt(0);
							// Timestamps arrive in seconds, so 60 becomes 60000 ms.
							ori.timestamp = new Date(Long.parseLong((String) mmdInfo.elementAt(1)) * 1000);
							ori.type = Integer.parseInt((String) mmdInfo.elementAt(2));
							ori.status = Integer.parseInt((String) mmdInfo.elementAt(3));
							ori.group = (String) mmdInfo.elementAt(4);
							// Empty group and summary strings are stored as null.
							if ((ori.group != null) && (ori.group.length() == 0)) {
								ori.group = null;
							}
							ori.summary = (String) mmdInfo.elementAt(5);
							if ((ori.summary != null)&((ori.summary.length() == 0))) {
								ori.summary = null;
							}
								
							// receiver contacts are separated by ';'
							Vector tolist = null;
							if ((mmdInfo.size() > 6) && 
									((tolist = splitList((String)mmdInfo.elementAt(6), new Character(';'))) != null)) {
								int ts = tolist.size();
								Debug.debug2(8, "MM: Parse ", Integer.toString(ts), " receiverContacts");
								ori.receiverContacts = new MessageReceiver[ts];
								for(int j = 0; j<ts; j++) {
									ori.receiverContacts[j] = new MessageReceiver();
									ori.receiverContacts[j].username = (String) tolist.elementAt(j);
									Debug.debug1(32, "MM: Add contact ", ori.receiverContacts[j].username);
								}
							}
							// When no receiver contacts were parsed, the sender becomes the single
							// receiver.
							if ((ori.receiverContacts == null) || (ori.receiverContacts.length == 0)) {
								ori.receiverContacts = new MessageReceiver[1];
								ori.receiverContacts[0] = new MessageReceiver();
								ori.receiverContacts[0].username = ori.from;
							}
							if (mmdInfo.size() > 7) {
								ori.total = Integer.parseInt((String) mmdInfo.elementAt(7));
							}
							if (mmdInfo.size() > 8) {
								ori.received = Integer.parseInt((String) mmdInfo.elementAt(8));
							}
							if (mmdInfo.size() > 9) {
								ori.opened = Integer.parseInt((String) mmdInfo.elementAt(9));
							}
						} catch (Exception e) {
							Debug.exception(e);
						}
					} else {
						// An id with no data of its own still yields an entry holding only its
						// mid.
						Debug.debug1(2, "MM: did not find data for mid=", value);
					}
					mmdCache.addElement(ori);
					Debug.debug3(32, "MM: mmdCache[", i, "] = ", ori.toString());
				}
			}
		}

		if (mids == 0) {
			observer.list(total, unopened, pageno, null);
		} else {
			observer.list(total, unopened, pageno,
					(MessageMetaData[]) mmdCache.toArray(new MessageMetaData[mmdCache
							.size()]));
		}
	}

	/**
	 * Fills a Message from the reply's FROM, TOGROUP, TOCONTACTS, TEXTMSG, IMAGEMSG, SUMMARY and
	 * TIMESTAMP keys. Without MID the observer gets result 100 for the request and nothing else.
	 */
	private void handleMessage(MessageRequest2 reply, Hashtable data) {
		Message msg = new Message();
		String value;

		if ((value = (String) data.get("MID")) != null) {
			try {
				msg.mid = Integer.parseInt(value);
			} catch (Exception e) {
			}
		} else {
			Debug.debug0(2, "MM: MID missing");
			observer.result(reply.transactionId, reply.messageId, 100);
			return;
		}
		msg.sender = (String) data.get("FROM");
		msg.receiverGroup = (String) data.get("TOGROUP");
		Vector tolist = null;
		if (((value = (String) data.get("TOCONTACTS")) != null)
				&& ((tolist = splitList(value, new Character(',')))) != null) {
			int len = tolist.size();
			msg.receiverContacts = new MessageReceiver[len];
			for (int i = 0; i < len; i++) {
				msg.receiverContacts[i] = new MessageReceiver();
				msg.receiverContacts[i].username = (String) tolist.elementAt(i);
				Debug.debug1(32, "MM: Add contact ",
						msg.receiverContacts[i].username);
			}
		}
		// As in the list parser, a message without contacts lists its sender as the sole receiver.
		if ((msg.receiverContacts == null)
				|| (msg.receiverContacts.length == 0)) {
			msg.receiverContacts = new MessageReceiver[1];
			msg.receiverContacts[0] = new MessageReceiver();
			msg.receiverContacts[0].username = msg.sender;
		}

		// type is rebuilt from the parts that are present, so a reply with both TEXTMSG and
		// IMAGEMSG gives 3.
		msg.type = 0;
		if (data.get("TEXTMSG") != null) {
			msg.message = (String) data.get("TEXTMSG");
			msg.type |= 1;
		}
		if (data.get("IMAGEMSG") != null) {
			msg.imageMessage = (String) data.get("IMAGEMSG");
			msg.type |= 2;
		}
		msg.summary = (String) data.get("SUMMARY");
		// A missing TIMESTAMP becomes the current time, but an unparseable one leaves the
		// timestamp unset.
		if ((value = (String) data.get("TIMESTAMP")) != null) {
			try {
				msg.timestamp = new Date(Long.parseLong(value) * 1000);
			} catch (Exception e) {
			}
		} else {
			msg.timestamp = new Date();
		}

		// a reply to a send request only reports the result
		if (reply.transactionId == 2) {
			// The parsed mid identifies the sent message in the result.
			observer.result(2, msg.mid, 0);
		} else {
			observer.message(msg);
		}
	}

	/**
	 * Reports per-message counts (total, received, opened) for each id in MID, each read from the
	 * key equal to that id as three comma-separated numbers; with no ids, the observer is not
	 * called at all.
	 */
	private void handleStatusList(Hashtable data) {
		String value;
		int len = 0;
		Vector keys = null;

		Vector msmdCache = null;

		if (((value = (String) data.get("MID")) != null)
				&& ((keys = splitList(value, new Character(',')))) != null) {
			if (keys.size() > 0) {
				len = keys.size();
				msmdCache = new Vector(len);
				Debug.debug2(8, "MM: Got ", Integer.toString(len), " MSMDs");
				for (int i = 0; i < len; i++) {
					value = (String) keys.elementAt(i);
					MessageStatusMetaData msmdata = new MessageStatusMetaData();
					try {
						msmdata.mid = Integer.parseInt(value);
					} catch (Exception e) {
					}
					String data2 = (String) data.get(value);
					if (data2 != null) {
						Debug.debug3(8, "MM: got ", value, "=", data2);
						Vector sinfo = splitList(data2, new Character(','));
						// Counts that are missing or fail to parse are left as constructed, and
						// the entry is still reported.
						try {
							msmdata.total = Integer.parseInt((String) sinfo
									.elementAt(0));
							msmdata.received = Integer.parseInt((String) sinfo
									.elementAt(1));
							msmdata.opened = Integer.parseInt((String) sinfo
									.elementAt(2));
						} catch (Exception e) {
						}
					}
					msmdCache.addElement(msmdata);
				}
			}
		}

		if (len > 0) {
			observer.statusList((MessageStatusMetaData[]) msmdCache
					.toArray(new MessageStatusMetaData[len]));
		}
	}

	/**
	 * Reports per-recipient delivery state for one message: RECEIVERS lists usernames, and each
	 * username's key holds received flag, received time, opened flag and opened time. For example
	 * alice=1,60,0,0 means received at 60000 ms and not opened.
	 */
	private void handleMessageState(Hashtable data) {
		MessageDeliveryStatus mds = new MessageDeliveryStatus();
		String value;

		if ((value = (String) data.get("MID")) != null) {
			try {
				mds.mid = Integer.parseInt(value);
			} catch (Exception e) {
			}
		} else {
			Debug.debug0(2, "MM: MID missing");
		}
		Debug.debug1(8, "MM: got message state for MID=", Integer
				.toString(mds.mid));

		int len = 0;
		Vector keys = null;
		if (((value = (String) data.get("RECEIVERS")) != null)
				&& ((keys = splitList(value, new Character(',')))) != null) {
			if (keys.size() > 0) {
				len = keys.size();
				mds.receivers = new MessageDeliveryStatus.RecipientInfo[len];
				Debug.debug2(8, "MM: Got ", Integer.toString(len), " Users");
				for (int i = 0; i < len; i++) {
					mds.receivers[i] = new MessageDeliveryStatus.RecipientInfo();
					mds.receivers[i].username = (String) keys.elementAt(i);
					String data2 = (String) data
							.get(mds.receivers[i].username);
					if (data2 != null) {
						Debug.debug3(32, "MM: got ", mds.receivers[i].username,
								"=", data2);
						Vector sinfo = splitList(data2, new Character(','));
						try {
							mds.receivers[i].received = Integer
									.parseInt((String) sinfo.elementAt(0)) == 1;
							mds.receivers[i].receivedTimestamp = new Date(Long
									.parseLong((String) sinfo.elementAt(1)) * 1000);
							mds.receivers[i].opened = Integer
									.parseInt((String) sinfo.elementAt(2)) == 1;
							mds.receivers[i].openedTimestamp = new Date(Long
									.parseLong((String) sinfo.elementAt(3)) * 1000);
						} catch (Exception e) {
						}
					}
				}
			}
		}

		// Without receivers no callback is made, even when MID was present.
		if (len > 0) {
			observer.deliveryStatus(mds);
		}
	}

	/**
	 * Shifts the server code up by one before reporting, so CODE=5 reaches the observer as 6; the
	 * DETAILS text is only logged.
	 */
	void handleFailure(MessageRequest2 reply, int code, Hashtable data) {
		String details = (String) data.get("DETAILS");
		Debug.debug3(8, "MM: TransactionFailure: ", Integer.toString(code), ":",
				details);
		observer.result(reply.transactionId, reply.messageId, code + 1);
	}

	// Parses "KEY=VALUE\r\n" lines into a table
	private static Hashtable parseKeyValues(String data) {
		// Scans from valu for the next '=' and then the next CRLF; CODE=0\r\nRESPONSE=Message\r\n
		// yields two entries, a trailing pair without CRLF is dropped, and a later duplicate key
		// replaces the earlier one.
		Hashtable ht = new Hashtable();

		int valu = 0;
		int eku = 0;
		String key = null;
		String value = null;
		do {
			if ((eku = data.indexOf('=', valu)) < 0) {
				Debug.debug1(8, "MM: buildHT1 returning at loc ",
						Integer.toString(valu));
				return (ht);
			}
			key = data.substring(valu, eku);
			eku++;
			if ((valu = data.indexOf("\r\n", eku)) < 0) {
				Debug.debug1(8, "MM: buildHT2 returning at loc ",
						Integer.toString(eku));
				return (ht);
			}
			value = data.substring(eku, valu);
			// valu points at the CRLF, so skipping two characters lands on the start of the next
			// key.
			valu += 2;
			ht.put(key, value);
		} while (true);
	}

	/**
	 * Splits on one character and keeps empty pieces between separators, so a,,b gives a, an empty
	 * string and b. A trailing separator adds no empty piece, so a, gives just a, and null or
	 * empty input gives null rather than an empty Vector.
	 */
	private static Vector splitList(String orig, Character split) {
		int lastloc = 0;
		int nextloc = 0;
		String value;

		if ((orig == null) || (orig.length() <= 0)) {
			return (null);
		}
		Vector list = new Vector();
		while (lastloc < orig.length()) {
			if (((nextloc = orig.indexOf(split.charValue(), lastloc)) < 0)
					&& (lastloc < orig.length())) {
				try {
					value = orig.substring(lastloc);
					list.addElement(value);
				} catch (Exception e) {
				}
				return (list);
			} else {
				value = orig.substring(lastloc, nextloc);
				list.addElement(value);
			}
			lastloc = nextloc + 1;
		}
		return (list);
	}

	/**
	 * Scans the transport queue for a MessageRequest2 with the given transactionId; a negative mid
	 * matches any request of that type, as getStatusList uses with -1, and otherwise messageId
	 * must match too.
	 */
	private boolean isRequestQueued(int messageType, int mid) {
		Iterator i = transport.getQueue().iterator();
		while (i.hasNext()) {
			Transaction transaction = (Transaction) i.next();
			if (transaction instanceof MessageRequest2) {
				MessageRequest2 req = (MessageRequest2) transaction;
				if (req.transactionId == messageType) {
					if ((mid < 0) || (req.messageId == mid)) {
						return (true);
					}
				}
			}
		}
		return (false);
	}

	/**
	 * Works like isRequestQueued for list requests (transactionId 0), but matches on page instead
	 * of messageId.
	 */
	private boolean isPageQueued(int page) {
		Iterator i = transport.getQueue().iterator();
		while (i.hasNext()) {
			Transaction transaction = (Transaction) i.next();
			if (transaction instanceof MessageRequest2) {
				MessageRequest2 req = (MessageRequest2) transaction;
				if (req.transactionId == 0) {
					if (req.page == page) {
						Debug.debug2(8, "MM: pageRequestInQueue: request for page ", page,
								" already queued.");
						return (true);
					}
				}
			}
		}
		return (false);
	}

	/**
	 * Runs inside the queued event of getMessageStatusList, so the queue check and the enqueue
	 * happen on the event thread.
	 */
	private void getStatusList() {
		Debug.debug0(8, "MM: getStatusList");
		if (isRequestQueued(6, -1) == true) {
			Debug.debug0(8, "MM: Currently running a get status list");
			return;
		}
		MessageRequest2 getStats = new MessageRequest2();
		getStats.transactionId = 6;
		getStats.addPostField("COMMAND", "GetStatusList");
		transport.enqueue(getStats);
	}


	/*****************************************************************************
	 ***							inner classes							***
	 ****************************************************************************/

	private static class ResponseHandler
			extends AbstractResponseHandler {

		ResponseHandler(MessageManager2 o) {
			super(o);
		}

		/**
		 * Parses the reply body and picks a path: a nonzero CODE goes to handleFailure, and
		 * otherwise RESPONSE, matched case-insensitively, selects the handler. A missing RESPONSE
		 * reports result 2, and an unrecognised one reports 101.
		 */
		public void transactionResult(Transaction t, byte[] data) {
		MessageRequest2 reply = (MessageRequest2) t;
		String value;

		Debug.debug1(2, "MM: Result Len: ", (data != null) ? data.length : 0);
		Debug.debug1(32, "MM: Result data: ", (data != null) ? new String(data) : "");

		// A null body parses as an empty table, which ends in the missing-RESPONSE result 2.
		Hashtable keys = parseKeyValues((data != null) ? Helpers.byteArrayToString(data) : "");

		int code = 0;
		if ((value = (String) keys.get("CODE")) != null) {
			try {
				code = Integer.parseInt(value);
			} catch (Exception e) {
			}
		}

		String response = (String) keys.get("RESPONSE");
		if (code != 0) {
			owner.handleFailure(reply, code, keys);
		} else if (response == null) {
			owner.observer.result(t.transactionId, reply.messageId, 2);
		} else if (response.equalsIgnoreCase("MessageList")) {
			owner.handleMessageList(keys);
		} else if (response.equalsIgnoreCase("Message")) {
			owner.handleMessage(reply, keys);
		} else if (response.equalsIgnoreCase("MessageUpdated")) {
			// Reported as success (0) for the request this reply belongs to, using its stored
			// transactionId and messageId.
			owner.observer.result(reply.transactionId, reply.messageId, 0);
		} else if (response.equalsIgnoreCase("StatusList")) {
			owner.handleStatusList(keys);
		} else if (response.equalsIgnoreCase("MessageState")) {
			owner.handleMessageState(keys);
		} else if (response.equalsIgnoreCase("Failure")) {
			// Reached only when code is 0, so this passes 1 and the observer gets result 2, the
			// same as for a missing RESPONSE.
			owner.handleFailure(reply, (code > 0) ? code : 1, keys);
		} else {
			Debug.debug3(1, "MM: Unknown transaction failure: MessageType=",
					reply.transactionId, ", MID=", reply.messageId);
			owner.observer.result(reply.transactionId, reply.messageId, 101);
		}
	}
	}

	/**
	 * Maps transport callbacks for a request back onto the manager: responses are forwarded to the
	 * manager's handleResponse, and errors become observer results.
	 */
	static class MessageTransactionListener implements TransactionListener {
		final MessageManager2 manager;

		private MessageTransactionListener(MessageManager2 manager) {
			this.manager = manager;
		}

		@Override
		public void onResponse(Transaction transaction, byte[] result) {
			MessageManager2.handleResponse(this.manager, transaction, result);
		}

		@Override
		public void onError(Transaction transaction, int errorType, String messageText) {
			Debug.debug3(8, "MM: error: ", Integer.toString(errorType), ":", messageText);

			// A transaction that is not a MessageRequest2 is reported with messageId -1.
			int requestId = transaction.transactionId;
			int messageId = -1;
			if (transaction instanceof MessageManager2.MessageRequest2) {
				messageId = ((MessageManager2.MessageRequest2) transaction).messageId;
			}
			// errorType 5 maps to result 100, 3, 4 and 7 map to 1, and anything else maps to 101.
			if (errorType == 5) {
				this.manager.observer.result(requestId, messageId, 100);
			} else if (errorType == 4 || errorType == 3 || errorType == 7) {
				this.manager.observer.result(requestId, messageId, 1);
			} else {
				this.manager.observer.result(requestId, messageId, 101);
			}
		}

		MessageTransactionListener(MessageManager2 manager, byte b) {
			this(manager);
		}
	}

	/**
	 * Declared as an inner, non-static class, so each request is tied to this manager and shares
	 * its responseHandler; messageId stays -1 and page stays 1 unless the code that builds the
	 * request sets them.
	 */
	public final class MessageRequest2
			extends FormTransaction {

		public int messageId = -1;
		public int page = 1;

		public MessageRequest2() {
			super(url, null, new Hashtable(), responseHandler);
		}
	}
}
