/*
 * Implements version 1 of the messaging manager on top of the shared event queue and transaction
 * processor. Each public request is enqueued as an event; when processed it checks that messaging
 * is supported and permitted, then builds a Transaction of NAME/value fields and queues it on the
 * processor. Every Transaction carries the one MmResponse, so each server reply comes back through
 * parseResults, which splits the body into CRLF-terminated NAME=value pairs and dispatches on CODE
 * and RESPONSE to handlers that build objects for the observer. Repeat requests for a queued page,
 * message or status list are suppressed by scanning the processor's pending queue, and message
 * lists are paged in fixed blocks of 20 rows.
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

import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public final class MessageManagerV1Internal extends MessageManagerInternal {
	/**
	 * Request type codes stored in Transaction.type; they are handed back as the first argument of
	 * observer.result so the observer can match each outcome to the kind of request that produced
	 * it.
	 */
	private static final int GET_MESSAGE_LIST=0;
	private static final int GET_MESSAGE=1;
	private static final int SEND_MESSAGE=2;
	private static final int STATUS_MESSAGE=3;
	private static final int MARK_ALL_AS_READ=4;
	private static final int DELETE_ALL=5;
	private static final int GET_STATUS_LIST=6;
	private static final int GET_MESSAGE_DELIVERY_STATUS=7;

	/**
	 * Passed through MessageSort.toString when a list request is built, so a change only affects
	 * list requests processed after it.
	 */
	private int sortOrder = 1;
	/**
	 * The single response handler shared by every Transaction this manager creates; it must be
	 * assigned before any Transaction is built because the Transaction constructor reads it.
	 */
	private MmResponse response;
	
	public MessageManagerV1Internal(final EventQueue eventQueue, final TransactionProcessor tp) {
        super(eventQueue, tp);
        response = new MmResponse();
    }
	
	/**
	 * The new value is applied only when the queued event runs and only if messaging is supported
	 * and allowed; otherwise the observer gets an error and the old order stays.
	 */
	public void setSortOrder(final int sortOrder) {
		eventQueue.enqueue(new EventQueue.Event() {
            public void process() {
                if (messagingSupported==false) {
                	observer.error(49, "Messaging");
                } else if(messagingAllowed==false) {
                	observer.error(33, "setSortOrder");
                } else {
                	MessageManagerV1Internal.this.sortOrder = sortOrder;
                }
            }
        });
	}
	
	/**
	 * Reads the field directly rather than through the queue, so straight after setSortOrder it
	 * can still return the previous value until that event has been processed.
	 */
	public int getSortOrder() {
		return sortOrder;
	}
	
	/**
	 * Page numbers start at 1; the request is skipped entirely when a list request for the same
	 * page is still waiting in the processor queue.
	 */
	public void getMessageList(final int page) {
		eventQueue.enqueue(new EventQueue.Event() {
            public void process() {
                if (messagingSupported==false) {
                	observer.error(49, "Messaging");
                } else if(messagingAllowed==false) {
                	observer.error(33, "getMessageList");
                } else {
                	Debug.debug1(8, "MM: getMessageList page=", page);
                	if (pageRequestInQueue(page)==false) {
                		// Converts the 1-based page to a 0-based row offset with 20 rows per page,
                		// e.g. page 3 gives startIndex 40 and asks for rows 40 to 59.
                		int startIndex = ((page - 1) * 20);
        				Debug.debug3(8, "MM: Requesting page: ",
                				page, ", StartIndex=", startIndex);
        	            Transaction t = new Transaction();
        	            t.type = GET_MESSAGE_LIST;
        	            t.page = page;
        	            Debug.debug1(8, "MM: OrigPage=", t.page);
        	            t.add("COMMAND", "GetMessageList");
        	            t.add("SORTORDER", MessageSort.toString(sortOrder));
        	            t.add("STARTINDEX", Integer.toString(startIndex));
        	            t.add("NUMROWS", Integer.toString(20));
        	            tp.queueTransaction(t); 
                	}
                }
            }
        });
	}
	
	/**
	 * Scans the processor's pending queue for a list request of this manager with the same page
	 * number. A page that has already been answered is no longer in the queue and so does not
	 * count.
	 */
	private boolean pageRequestInQueue(final int page) {
		boolean retval=false;
		final Vector<TransactionProcessor.Transaction> queue = tp.getTransactionQueue();

		for(Iterator<TransactionProcessor.Transaction> itr = queue.iterator(); itr.hasNext();) {
			final TransactionProcessor.Transaction t = (TransactionProcessor.Transaction)itr.next();
			// The instanceof test limits the match to this manager's own Transaction type, since
			// the processor queue can also hold transactions of other types that reuse the same
			// numeric type codes.
			if ((t instanceof Transaction) && (t.type == GET_MESSAGE_LIST)) {
				if (((Transaction)t).page == page) {
					Debug.debug2(8, "MM: pageRequestInQueue: request for page ", page, " already queued.");
					retval=true;
					break;
				}
			}
		}
		return retval;
	}
	
	public void getMessage(final int mid) {
		eventQueue.enqueue(new EventQueue.Event() {
            public void process() {
                if (messagingSupported==false) {
                	observer.error(49, "Messaging");
                } else if(messagingAllowed==false) {
                	observer.error(33, "getMessage");
                } else {
                	// A second request for the same mid is not queued again; instead the processor
                	// is kicked when its state is 0 or 4, so the pending request gets another
                	// chance to run.
                	if (checkExistingTransaction(GET_MESSAGE,mid) == false) {
                    	Debug.debug1(8, "MM: GetMessage: ", Integer.toString(mid));
                    	Transaction t = new Transaction();
        	            t.type = GET_MESSAGE;
        	            t.mid = mid;
        	            t.add("COMMAND", "GetMessage");
        	            t.add("MID", Integer.toString(mid));
        	            tp.queueTransaction(t);
                    } else {
                    	if (tp.getState() == 0 ||
                    			tp.getState() == 4) {
                        	Debug.debug2(8, "MM: GetMessage: ", Integer.toString(mid), " already queued. Kicking TP");
                        	tp.kick();
                    	}
                    }
                }
            }
        });

	}
	
	/**
	 * No duplicate check is made, so every call queues a new send. Group and contact receivers may
	 * both be set and are then sent together.
	 */
	public void sendMessage(final Message message) {
		eventQueue.enqueue(new EventQueue.Event() {
            public void process() {
                if (messagingSupported==false) {
                	observer.error(49, "Messaging");
                } else if(messagingAllowed==false) {
                	observer.error(33, "sendMessage");
                } else {
        			Transaction t = new Transaction();
                	t.type = SEND_MESSAGE;
                	t.add("COMMAND", "SendMessage");
                	t.add("TEMPLATEID", Integer.toString(message.templateId));
                	if (message.receiverGroup != null) {
                    	t.add("TOGROUP", message.receiverGroup);
                    	Debug.debug1(32, "MM: SendMessage to ", message.receiverGroup);
                	}
                	if (message.receiverContacts != null) {
                		// Contact usernames are joined with commas and no trailing separator, e.g.
                		// receivers "ann" and "bob" give "ann,bob"; an empty receiver array sends
                		// an empty TOCONTACTS value.
                		String contacts = "";
                		for (int i = 0; i < message.receiverContacts.length; i++) {
                			if (i > 0)
                				contacts += ",";
                			contacts += message.receiverContacts[i].username;
                		}
                    	t.add("TOCONTACTS", contacts);
                    	Debug.debug1(32, "MM: SendMessage to ", contacts);
                	}
                    // message.type is a bit mask: bit 1 adds the text body and bit 2 the image
                    // body, so type 3 sends both fields in one request.
                    if ((message.type & 1) == 1)
                    	t.add("TEXTMSG", message.message);
                    if ((message.type & 2) == 2)
                    	t.add("IMAGEMSG", message.imageMessage);
                    tp.queueTransaction(t);
                }
			 }
        });
	}
	
	/**
	 * Sets the status of one message; the status code is converted with MessageStatus.toString
	 * and, unlike getMessage, repeated calls each queue their own transaction.
	 */
	public void statusMessage(final int mid, final int status) {
		eventQueue.enqueue(new EventQueue.Event() {
            public void process() {
                if (messagingSupported==false) {
                	observer.error(49, "Messaging");
                } else if(messagingAllowed==false) {
                	observer.error(33, "statusMessage");
                } else {
                	Debug.debug3(8, "MM: statusMessage: mid=",
                    		Integer.toString(mid), ", status=", Integer.toString(status));
                    Transaction t = new Transaction();
                    t.type = STATUS_MESSAGE;
                    t.mid = mid;
                    t.add("COMMAND", "StatusMessage");
	            	t.add("MID", Integer.toString(mid));
	            	t.add("STATUS", MessageStatus.toString(status));
                    tp.queueTransaction(t);
                }
            }
        });
	}
	
	/**
	 * Queues a single DeleteAll command with no mid, so any result comes back with mid -1.
	 */
	public void deleteAllMessages() {
		eventQueue.enqueue(new EventQueue.Event() {
            public void process() {
                if (messagingSupported==false) {
                	observer.error(49, "Messaging");
                } else if(messagingAllowed==false) {
                	observer.error(33, "deleteAllMessages");
                } else {
                	Debug.debug0(8, "MM: deleteAllMessages");
                    Transaction t = new Transaction();
                    t.type = DELETE_ALL;
                    t.add("COMMAND", "DeleteAll");
                    tp.queueTransaction(t);
                }
            }
        });
	}
	
	/**
	 * Like deleteAllMessages, this carries no mid and is never deduplicated against pending
	 * requests.
	 */
	public void markAllMessagesAsRead() {
		eventQueue.enqueue(new EventQueue.Event() {
            public void process() {
                if (messagingSupported==false) {
                	observer.error(49, "Messaging");
                } else if(messagingAllowed==false) {
                	observer.error(33, "markAllMessagesAsRead");
                } else {
                	Debug.debug0(8, "MM: markAllAsRead");
                    Transaction t = new Transaction();
                    t.type = MARK_ALL_AS_READ;
                    t.add("COMMAND", "MarkAllAsRead");
                    tp.queueTransaction(t);
                }
            }
        });
	}
	
	/**
	 * Gated by sentMessageStatusAllowed instead of messagingAllowed, so status queries can be
	 * refused while other messaging works, or the reverse.
	 */
	public void getMessageStatusList() {
		eventQueue.enqueue(new EventQueue.Event() {
            public void process() {
                if (messagingSupported==false) {
                	observer.error(49, "Messaging");
                } else if(sentMessageStatusAllowed==false) {
                	observer.error(33, "getMessageStatusList");
                } else {
                	getMessageStatusListInternal();
                }
            }
        });
	}
	
	private void getMessageStatusListInternal() {
        Debug.debug0(8, "MM: getStatusList");
        // Passing mid -1 makes the check match any pending status-list request regardless of its
        // mid, so at most one is ever queued at a time.
        if (checkExistingTransaction(GET_STATUS_LIST,-1) == false) {
            Transaction t = new Transaction();
            t.type = GET_STATUS_LIST;
            t.add("COMMAND", "GetStatusList");
            tp.queueTransaction(t);
        } else {
        	Debug.debug0(8, "MM: Currently running a get status list");
        }
	}
	
	/**
	 * Same gating as getMessageStatusList; a duplicate for the same mid kicks the processor in
	 * state 0 or 4 rather than queuing again, mirroring getMessage.
	 */
	public void getMessageDeliveryStatus(final int mid) {
		eventQueue.enqueue(new EventQueue.Event() {
            public void process() {
                if (messagingSupported==false) {
                	observer.error(49, "Messaging");
                } else if(sentMessageStatusAllowed==false) {
                	observer.error(33, "getMessageDeliveryStatus");
                } else {
                	Debug.debug0(8, "MM: getMessageDeliveryStatus");
                	if (checkExistingTransaction(GET_MESSAGE_DELIVERY_STATUS,mid) == false) {
                    	Debug.debug1(8, "MM: GetMessageState: ", Integer.toString(mid));
                    	Transaction t = new Transaction();
        				t.type = GET_MESSAGE_DELIVERY_STATUS;
                    	t.mid = mid;
                    	t.add("COMMAND", "GetMessageStateDetails");
                    	t.add("MID", Integer.toString(mid));
                    	tp.queueTransaction(t);
                    } else {
                    	if (tp.getState() == 0 ||
                    			tp.getState() == 4) {
                        	Debug.debug2(8, "MM: GetMessageStatus: ", Integer.toString(mid), " already queued. Kicking TP");
                        	tp.kick();
                    	}
                    }
                }
            }
        });
	}
	
	/**
	 * Callers can use this to tell that the since-based list request below is not available here.
	 */
	public int getVersion() {
		return 1;
	}
	
	/**
	 * Both arguments are ignored; when messaging is supported the observer always receives an
	 * error carrying "requires v2".
	 */
	public void getMessageList(final int sinceMid, final Date sinceTimestamp) {
		// nothing can be done
		eventQueue.enqueue(new EventQueue.Event() {
            public void process() {
                if (messagingSupported==false) {
                	observer.error(49, "Messaging");
                } else {
                	observer.error(49, "requires v2");
                }
			}
        });
	}
	
	/**
	 * Entry point for every successful reply. The body is turned into NAME=value pairs; a nonzero
	 * CODE always wins, otherwise RESPONSE picks the handler, and the Transaction supplies the
	 * type and mid for results that need them.
	 */
	private void parseResults(Transaction t, byte[] data) {
		int code = 0;
		
		Debug.debug1(2, "MM: Result Len: ", data!=null?data.length:0);
		Debug.debug1(32, "MM: Result data: ", new String(data));

		Hashtable<String, String> pairs = buildHashtable(
				Helpers.byteArrayToString(data));
		// Check code and response to determine what to do
		String codeString = pairs.get("CODE");
		// A missing or non-numeric CODE leaves code at 0, so such a reply is handled as a success
		// and the RESPONSE field decides the outcome.
		if (codeString != null) {
			try {
				code = Integer.parseInt(codeString);
			} catch (Exception e) {}
		}
		String response = pairs.get("RESPONSE");

		if (code != 0) {
			processFailure(t, code, pairs);
		} else if (response == null) {
			// A success reply with no RESPONSE is reported as result 2 for the original request.
			observer.result(t.type, t.mid, 2);
		} else if (response.equalsIgnoreCase("MessageList")) {
			processMessageList(pairs);
		} else if (response.equalsIgnoreCase("Message")) {
			processMessage(t, pairs);
		} else if (response.equalsIgnoreCase("MessageUpdated")) {
			processMessageUpdated(t, pairs);
		} else if (response.equalsIgnoreCase("StatusList")) {
			processStatusList(pairs);
		} else if (response.equalsIgnoreCase("MessageState")) {
			processMessageState(pairs);
		} else if (response.equalsIgnoreCase("Failure")) {
			// Only reachable with code 0, so a Failure response without a code becomes code 1 and
			// is reported as result 2 by processFailure.
			if (code <= 0) code = 1;
			processFailure(t, code, pairs);
		} else {
			processUnknownFailure(t);
		}
	}
	
	/**
	 * Builds one MessageMetaData per comma-separated mid in MID and passes them to observer.list
	 * with the totals and a page number. Each mid is also a key whose value holds that message's
	 * fields.
	 */
	private void processMessageList(Hashtable<String, String> pairs) {
		MessageMetaData mmd = null;
		Vector<MessageMetaData> mdV = null;
		String timeString = null;
		int totalMessages = 0;
		int unopenedMessages = 0;
		int startIndex = 0;
		int index = 0;
		String midString = null;
		String mdString = null;
		String ms = null;
		Vector<String> midVector = null;
		Vector<String> mdVector = null;

		// TOTAL, UNOPENED and STARTINDEX each default to 0 when absent or unparseable; absence is
		// logged but does not stop the list from being delivered.
		String totalString = pairs.get("TOTAL");
		if (totalString != null) {
			try {
				totalMessages = Integer.parseInt(totalString);
			} catch (Exception e) {}
		} else {
			Debug.debug0(2, "MM: TOTAL messages missing");
		}
		Debug.debug1(8, "MM: got total=", totalMessages);
		String unopenedString = pairs.get("UNOPENED");
		if (unopenedString != null) {
			try {
				unopenedMessages = Integer.parseInt(unopenedString);
			} catch (Exception e) {}
		} else {
			Debug.debug0(2, "MM: UNOPENED messages missing");
		}
		Debug.debug1(8, "MM: got unopened=", unopenedMessages);
		String startIndexString = pairs.get("STARTINDEX");
		if (startIndexString != null) {
			try {
				startIndex = Integer.parseInt(startIndexString);
			} catch (Exception e) {}
		} else {
			Debug.debug0(2, "MM: STARTINDEX missing");
		}
		// startIndex is turned back into a page number as startIndex/20+1, e.g. 40 gives page 3,
		// matching the offset built in getMessageList; when no mids are listed the observer gets
		// null instead of an array.
		Debug.debug1(8, "MM: got startIndex=", startIndex);
		int numMessages = 0;
		midString = pairs.get("MID");
		if (midString != null) {
			midVector = buildStringVector(midString, ',');
			if (midVector != null && midVector.size() > 0) {
				numMessages = midVector.size();
				mdV = new Vector<MessageMetaData>(numMessages);
				Debug.debug2(8, "MM: Got ", Integer.toString(numMessages), " MMDs");
				for(int i=0; i < numMessages; i++) {
					ms = midVector.elementAt(i);
					mmd = new MessageMetaData();
					try {
						// A mid that does not parse leaves mmd.mid at its default while the entry
						// is still added to the list.
						mmd.mid = Integer.parseInt(ms);
					} catch (Exception e) {}
					mdString = pairs.get(ms);
					if (mdString != null) {
						mdVector = buildStringVector(mdString, ',');
						Debug.debug3(32, "MM: got ", ms, "(" +
								mdVector.size() + ")=", mdString);
						// Per-message value layout: from, timestamp in seconds, type, status,
						// group, summary, then optional semicolon-separated receivers, total,
						// received and opened; e.g. "ann,1000,1,0,,hi" gives sender ann, a time
						// 1000000 ms after the epoch and no group.
						try {
							mmd.from = mdVector.elementAt(0);
							timeString = mdVector.elementAt(1);
							// Seconds are multiplied by 1000 because Date takes milliseconds.
							mmd.timestamp = new Date(Long.parseLong(timeString) * 1000);
							mmd.type = Integer.parseInt(mdVector.elementAt(2));
							mmd.status = Integer.parseInt(mdVector.elementAt(3));
							mmd.group = mdVector.elementAt(4);
							// An empty field between two commas parses as an empty string and is
							// turned into null so observers see no group.
							if (mmd.group != null && mmd.group.length() == 0) mmd.group = null;
							mmd.summary = mdVector.elementAt(5);
							if (mmd.summary != null & mmd.summary.length() == 0) mmd.summary = null;
							// Receivers use semicolons because commas already separate the fields
							// of this value, e.g. "bob;cy" gives two receivers.
							if (mdVector.size() > 6) {
								Vector<String> toVector = buildStringVector(mdVector.elementAt(6),';');
								if (toVector != null) {
									int toSize = toVector.size();
									Debug.debug2(8, "MM: Parse ", Integer.toString(toSize), " receiverContacts");
									mmd.receiverContacts = new MessageReceiver[toSize];
									for (int j = 0; j < toSize; j++) {
										mmd.receiverContacts[j] = new MessageReceiver();
										mmd.receiverContacts[j].username = toVector.elementAt(j);
										Debug.debug1(32, "MM: Add contact ", mmd.receiverContacts[j].username);
									}
								}
							}
							// if no "TO" was received, set to sender
							if (mmd.receiverContacts == null ||
									mmd.receiverContacts.length == 0) {
								// When no receivers were listed, the sender is used as the only
								// receiver so the array is never empty on this path.
								mmd.receiverContacts = new MessageReceiver[1];
								mmd.receiverContacts[0] = new MessageReceiver();
								mmd.receiverContacts[0].username = mmd.from;
							}
							// The three counters are only present in longer entries; shorter ones
							// keep their defaults.
							if (mdVector.size() > 7)
								mmd.total = Integer.parseInt(mdVector.elementAt(7));
							if (mdVector.size() > 8)
								mmd.received = Integer.parseInt(mdVector.elementAt(8));
							if (mdVector.size() > 9)
								mmd.opened = Integer.parseInt(mdVector.elementAt(9));
						} catch (Exception e) {
							// A malformed field stops parsing of that entry at that field, but the
							// partly filled metadata is still added, so earlier fields stay set
							// and later ones, including the sender fallback, may be missing.
							Debug.exception(e);
						}
					} else {
						// The entry is still added with only its mid set.
						Debug.debug1(2, "MM: did not find data for mid=", ms);
					}
					mdV.addElement(mmd);
					Debug.debug3(32, "MM: mmdCache[", index, "] = ", mmd.toString());
					index++;
				}
			}
		} 
		// return message-metadata list to observer
		if (numMessages == 0)
			// no messages in message list
			observer.list(totalMessages, unopenedMessages,
					(startIndex/20)+1, null);
		else
			observer.list(totalMessages, unopenedMessages,
					(startIndex/20)+1,
				mdV.toArray(new MessageMetaData[mdV.size()]));
	}
	
	/**
	 * Builds one Message from the reply. When the request was a send, the observer gets a
	 * SEND_MESSAGE success result with the mid from the reply instead of the message itself; a
	 * missing MID yields result 100.
	 */
	private void processMessage(Transaction t, Hashtable<String, String> pairs) {
		Message mesg = new Message();

		// parse out and notify observer
		String midString = pairs.get("MID");
		if (midString != null) {
			try {
				mesg.mid = Integer.parseInt(midString);
			} catch (Exception e) {}
			mesg.sender = pairs.get("FROM");
			mesg.receiverGroup = pairs.get("TOGROUP");
			String toContacts = pairs.get("TOCONTACTS");
			if (toContacts != null) {
				// Contacts here are comma separated, unlike the semicolons used inside list
				// entries.
				Vector<String> v = buildStringVector(toContacts, ',');
				if (v != null) {
					int size = v.size();
					mesg.receiverContacts = new MessageReceiver[size];
					for (int i = 0; i < size; i++) {
						mesg.receiverContacts[i] = new MessageReceiver();
						mesg.receiverContacts[i].username = v.elementAt(i);
						Debug.debug1(32, "MM: Add contact ", mesg.receiverContacts[i].username);
					}
				}
			}
			// if no "TO" was received, set to sender
			if (mesg.receiverContacts == null || mesg.receiverContacts.length == 0) {
				// As in the list handler, the sender becomes the sole receiver when none were
				// given.
				mesg.receiverContacts = new MessageReceiver[1];
				mesg.receiverContacts[0] = new MessageReceiver();
				mesg.receiverContacts[0].username = mesg.sender;
			}
			// The type mask is rebuilt from the fields present: text sets bit 1 and image sets bit
			// 2.
			mesg.type = 0;
			if (pairs.get("TEXTMSG") != null) {
				mesg.message = pairs.get("TEXTMSG");
				mesg.type |= 1;
			}
			if (pairs.get("IMAGEMSG") != null) {
				mesg.imageMessage = pairs.get("IMAGEMSG");
				mesg.type |= 2;
			}
			mesg.summary = pairs.get("SUMMARY");
			String timeString = pairs.get("TIMESTAMP");
			// A timestamp that fails to parse leaves the field untouched, whereas a missing one is
			// replaced by the current time.
			if (timeString != null) {
				try {
					mesg.timestamp = new Date(Long.parseLong(timeString) * 1000);
				} catch (Exception e) {}
			} else {
				mesg.timestamp = new Date(); // no timestamp received, use current time
			}
			// if this was a send message, send sent for this mid
			if (t.type == SEND_MESSAGE)
				observer.result(SEND_MESSAGE, mesg.mid, 0);
			else
				observer.message(mesg);
		} else {
			Debug.debug0(2, "MM: MID missing");
			observer.result(t.type, t.mid, 100);
		}
	}
	
	/**
	 * Used for replies to status, mark-all and delete requests; success is reported with the
	 * request's own type and mid.
	 */
	private void processMessageUpdated(Transaction t, Hashtable<String, String> pairs) {
		// send message updated event to observer
		observer.result(t.type, t.mid, 0);
	}

	/**
	 * Each mid in MID keys a value "total,received,opened"; entries whose counters are missing or
	 * malformed keep defaults but are still listed.
	 */
	private void processStatusList(Hashtable<String, String> pairs) {
		MessageStatusMetaData msmd = null;
		Vector<MessageStatusMetaData> mdV = null;
		String midString = null;
		Vector<String> midVector = null;
		String ms = null;
		String mdString = null;
		Vector<String> mdVector = null;

		int numMessages = 0;
		midString = pairs.get("MID");
		if (midString != null) {
			midVector = buildStringVector(midString, ',');
			if (midVector != null && midVector.size() > 0) {
				numMessages = midVector.size();
				mdV = new Vector<MessageStatusMetaData>(numMessages);
				Debug.debug2(8, "MM: Got ", Integer.toString(numMessages), " MSMDs");
				for(int i=0; i < numMessages; i++) {
					ms = midVector.elementAt(i);
					msmd = new MessageStatusMetaData();
					try {
						msmd.mid = Integer.parseInt(ms);
					} catch (Exception e) {}
					mdString = pairs.get(ms);
					if (mdString != null) {
						Debug.debug3(8, "MM: got ", ms, "=", mdString);
						mdVector = buildStringVector(mdString, ',');
						try {
							msmd.total = Integer.parseInt(mdVector.elementAt(0));
							msmd.received = Integer.parseInt(mdVector.elementAt(1));
							msmd.opened = Integer.parseInt(mdVector.elementAt(2));
						} catch (Exception e) {}
					}
					mdV.addElement(msmd);
				}
			}
		}
		// With no mids the observer is not called at all, so it receives no empty list.
		if (numMessages > 0)
			observer.statusList(mdV.toArray(new MessageStatusMetaData[numMessages]));
	}
	
	/**
	 * Builds delivery details for one message from RECEIVERS, a comma-separated username list,
	 * where each username keys its own value.
	 */
	private void processMessageState(Hashtable<String, String> pairs) {
		MessageDeliveryStatus mds = new MessageDeliveryStatus();
		String userListString = null;
		Vector<String> userListVector = null;
		String mdString = null;
		Vector<String> mdVector = null;

		String midString = pairs.get("MID");
		if (midString != null) {
			try {
				mds.mid = Integer.parseInt(midString);
			} catch (Exception e) {}
		} else {
			Debug.debug0(2, "MM: MID missing");
		}
		Debug.debug1(8, "MM: got message state for MID=", Integer.toString(mds.mid));
		int numUsers = 0;
		userListString = pairs.get("RECEIVERS");
		if (userListString != null) {
			userListVector = buildStringVector(userListString, ',');
			if (userListVector != null && userListVector.size() > 0) {
				numUsers = userListVector.size();
				mds.receivers = new MessageDeliveryStatus.RecipientInfo[numUsers];
				Debug.debug2(8, "MM: Got ", Integer.toString(numUsers), " Users");
				for (int i = 0; i < numUsers; i++) {
					mds.receivers[i] = new MessageDeliveryStatus.RecipientInfo();
					mds.receivers[i].username = userListVector.elementAt(i);
					mdString = pairs.get(mds.receivers[i].username);
					if (mdString != null) {
						Debug.debug3(32, "MM: got ", mds.receivers[i].username, "=", mdString);
						mdVector = buildStringVector(mdString, ',');
						try {
							// Value layout is received flag, received time in seconds, opened
							// flag, opened time in seconds; a flag counts as true only when it
							// equals 1, and a parse error keeps the fields set before it.
							mds.receivers[i].received = (Integer.parseInt(mdVector.elementAt(0)) == 1);
							mds.receivers[i].receivedTimestamp = new Date(Long.parseLong(mdVector.elementAt(1)) * 1000);
							mds.receivers[i].opened = (Integer.parseInt(mdVector.elementAt(2)) == 1);
							mds.receivers[i].openedTimestamp = new Date(Long.parseLong(mdVector.elementAt(3)) * 1000);
						} catch (Exception e) {}
					}
				}
			}
		}
		// The observer is only notified when at least one receiver was listed; a reply without
		// RECEIVERS produces no callback.
		if (numUsers > 0)
			observer.deliveryStatus(mds);
	}
	
	/**
	 * Server codes are shifted up by one before reporting, e.g. CODE=4 reaches the observer as 5.
	 * DETAILS is only logged.
	 */
	private void processFailure(Transaction t, int code, Hashtable<String, String> pairs) {
		String extra = pairs.get("DETAILS");

		Debug.debug3(8, "MM: TransactionFailure: ", Integer.toString(code), ":", extra);
		observer.result(t.type, t.mid, code + 1);
	}
	
	/**
	 * Reached when RESPONSE holds an unrecognised value; reported as result 101.
	 */
	private void processUnknownFailure(Transaction t) {
		Debug.debug3(1, "MM: Unknown transaction failure: MessageType=",
				t.type, ", MID=", t.mid);
		observer.result(t.type, t.mid, 101);
	}
	
	/**
	 * Parses NAME=value pairs each ending in CRLF. The name runs to the first '=' and the value to
	 * the next CRLF, so values may contain '='. A later duplicate name overwrites an earlier one,
	 * and a trailing pair without CRLF is dropped.
	 */
	private Hashtable<String, String> buildHashtable(String data) {
		Hashtable<String, String> ht = new Hashtable<String, String>();
		int loc = 0;
		int delimiter = -1;
		String name = null, value = null;

		// e.g. "CODE=0\r\nRESPONSE=Message\r\n" yields CODE 0 and RESPONSE Message, then stops
		// when no further '=' is found.
		do {
			delimiter = data.indexOf('=', loc);

			if(delimiter < 0) {
				Debug.debug1(8, "MM: buildHT1 returning at loc ", Integer.toString(loc));
				break;
			}

			name = data.substring(loc, delimiter);
			loc = delimiter+1;

			// now find end of value
			delimiter = data.indexOf("\r\n", loc);
			if(delimiter < 0) {
				Debug.debug1(8, "MM: buildHT2 returning at loc ", Integer.toString(loc));
				break;
			}

			value = data.substring(loc, delimiter);
			loc = delimiter+2;

			// add to hashtable
			ht.put(name, value);

		} while(true);

		return(ht);
	}
	
	/**
	 * Returns null for null or empty input. Adjacent delimiters give empty items and a trailing
	 * delimiter adds none, e.g. "a,,b," gives "a", "", "b".
	 */
	private Vector<String> buildStringVector(final String data, final Character delimiter) {
		Vector<String> v = null;

		if (data != null && data.length() > 0) {
			v = new Vector<String>();

			int loc = 0;
			int delimiterLoc = -1;

			while(loc < data.length()) {
				delimiterLoc = data.indexOf(delimiter.charValue(), loc);
				// With no further delimiter the remainder is the last item; the loop also ends
				// when loc reaches the length, which is why a trailing delimiter yields nothing
				// more.
				if (delimiterLoc < 0 && loc < data.length()) {
					// This is the last item -- take rest of string
					try {
						v.addElement(data.substring(loc));
					} catch (Exception e) {
					}
					break;
				}
				// take substring
				v.addElement(data.substring(loc, delimiterLoc));
				loc = delimiterLoc + 1; 
			}
		}
		return(v);
	}
 		
	/**
	 * Returns true when this manager's queue already holds a transaction of the given type; a
	 * negative mid matches any mid of that type, otherwise the mids must be equal.
	 */
	private boolean checkExistingTransaction(final int transactionType, final int mid) {
		boolean retval=false;
		final Vector<TransactionProcessor.Transaction> queue = tp.getTransactionQueue();
		Iterator<TransactionProcessor.Transaction> itr = queue.iterator();
		
        while(itr.hasNext()) {
        	final TransactionProcessor.Transaction t = (TransactionProcessor.Transaction)itr.next();
        	if ((t instanceof Transaction) && (t.type == transactionType)) {
        		if (mid < 0 || (((Transaction)t).mid == mid)) {
                    retval = true;
                    break;
        		}
            }
        }
        return retval;
	}
	
	/**
	 * Request record used for every command here. Each one uses the manager's url and the shared
	 * MmResponse, so all replies return to parseResults; mid starts at -1 and page at 1 for
	 * requests that set neither.
	 */
	protected final class Transaction extends TransactionProcessor.TransactionV1 {
		
		public int mid;
		public int page;
		
		public Transaction() {
			super(MessageManagerV1Internal.this.url, null, new Hashtable<String, String>(), MessageManagerV1Internal.this.response);
			mid = -1;
			page = 1;
		}
	}

	/**
	 * Receives the processor's callbacks. Replies go to parseResults, which casts to this
	 * manager's Transaction, while errors only need the type and, where available, the mid.
	 */
	private final class MmResponse implements TransactionProcessor.Response {
		public void response(TransactionProcessor.Transaction t, byte[] data) {
			parseResults(((Transaction)t), data);
		}
		public void error(TransactionProcessor.Transaction t, int error, String extra) {
			int type, mid;

			Debug.debug3(8, "MM: error: ", Integer.toString(error), ":", extra);
			type = t.type;
			mid = -1;
			// A transaction of another class has no mid field, so -1 is reported for it.
			if (t instanceof Transaction)
				mid = ((Transaction)t).mid;
			// Processor error codes are folded into three observer results: 5 becomes 100, 3, 4
			// and 7 become 1, and any other code becomes 101.
			if (error == 5) {
				observer.result(type, mid, 100);
			} else if (error == 4 || error == 3 ||
					error == 7) {
				observer.result(type, mid, 1);
			} else {
				observer.result(type, mid, 101);
			}
		}
	}
}
