/*
 * Turns messaging events into JSON-RPC 2.0 notifications and sends their string form through the
 * RciServer. Each method fills a parameter map under fixed key names and converts numeric error,
 * result and transaction-type codes to names through the getName lookups. Every method catches any
 * exception, whether from building the map or from sending. When that happens nothing is sent and
 * the caller sees no failure.
 */
package com.milalia.eptt.rci;

import com.milalia.eptt.core.common.ErrorCode;
import com.milalia.eptt.core.common.MessageDeliveryStatus;
import com.milalia.eptt.core.common.MessagingResult;
import com.milalia.eptt.core.common.MessagingTransactionType;
import com.milalia.eptt.jcommon.messaging.ThreadedMessage;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Notification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MessageNotifier {
	private final RciServer mSender;
	
	/**
	 * Package-private, so only classes in this package can create a notifier.
	 */
	MessageNotifier(RciServer sender) {
		this.mSender = sender;
	}
	
	public final void sendMessagingError(int error,String extra) {
		try {
			Map params = new HashMap();
			params.put("error",ErrorCode.getName(error));
			params.put("extra", extra);
			JSONRPC2Notification note = new JSONRPC2Notification("messagingError", params);
			mSender.send(note.toString());
		} catch (Exception ex) {
			// a notification that cannot be sent is dropped
		}
	}

	public final void sendNewMessageNotify(long context, long[] mids, boolean limitExceeded) {
		try {
			Map params = new HashMap();
			params.put("contextId",context);
			// The newMessageIds key is left out entirely when mids is null or empty, rather than
			// being sent as an empty list.
			if (mids != null && mids.length > 0) {
				ArrayList entry = new ArrayList(mids.length);
				for (int i=0; i<mids.length; ++i) {
					entry.add(Long.valueOf(mids[i]));
				}
				params.put("newMessageIds", entry);
			}
			// hasMore is always present and carries limitExceeded as given.
			params.put("hasMore", limitExceeded);
			
			JSONRPC2Notification note = new JSONRPC2Notification("newMessageNotify", params);
			mSender.send(note.toString());
		} catch (Exception ex) {
			// a notification that cannot be sent is dropped
		}
	}
	
	public final void sendMessagingResult(long context, int txType, long mid, int result) {
		try {
			Map params = new HashMap();
			params.put("contextId",context);
			params.put("transactionType",MessagingTransactionType.getName(txType));
			params.put("mid",mid);
			params.put("result",MessagingResult.getName(result));
			JSONRPC2Notification note = new JSONRPC2Notification("messagingResult", params);			
			mSender.send(note.toString());
		} catch (Exception ex) {
			// a notification that cannot be sent is dropped
		}
	}
	
	/**
	 * Carries both the temporary id and the assigned mid, with the result name, in one
	 * notification.
	 */
	public final void sendSentMessage(long context, long tmpId, long mid, int result) {
		try {
			Map params = new HashMap();
			params.put("contextId",context);
			params.put("tmpId",tmpId);
			params.put("mid",mid);
			params.put("result",MessagingResult.getName(result));
			JSONRPC2Notification note = new JSONRPC2Notification("sentMessage", params);
			mSender.send(note.toString());
		} catch (Exception ex) {
			// a notification that cannot be sent is dropped
		}
	}
	
	public final void sendMessage(ThreadedMessage msg) {
		try {
			// The parameter map comes entirely from NotificationMapper.
			JSONRPC2Notification note = new JSONRPC2Notification("message", NotificationMapper.threadedMessageToMap(msg));
			mSender.send(note.toString());
		} catch (Exception ex) {
			// a notification that cannot be sent is dropped
		}
	}
	
	
	/**
	 * The three counts are forwarded unchanged, with no check that received or opened stay within
	 * total.
	 */
	public final void sendMessageDeliveryStatusUpdate(long context,long mid, int total, int received, int opened) {
		try {
			Map params = new HashMap();
			params.put("contextId",context);
			params.put("mid",mid);
			params.put("total",total);
			params.put("received",received);
			params.put("opened",opened);
			JSONRPC2Notification note = new JSONRPC2Notification("messageDeliveryStatusUpdate", params);
			mSender.send(note.toString());
		} 
		catch (Exception ex) {
			// a notification that cannot be sent is dropped
		}
	}
	
	public final void sendMessageDeliveryStatus(MessageDeliveryStatus s) {
		try {
			ArrayList receivers = new ArrayList();
			// A null receivers array throws here, and the catch below absorbs it, so no
			// notification is sent.
			for (int i=0; i<s.receivers.length; ++i) {
				Map receiver = new HashMap();
				receiver.put("uid",s.receivers[i].uid);
				receiver.put("received",s.receivers[i].received);
				if (s.receivers[i].received) {
					// Converts milliseconds to whole seconds by integer division; for example 1500
					// ms becomes 1. The timestamp is added only when the matching flag is true.
					receiver.put("receivedTimestamp", s.receivers[i].receivedTimestamp.getTime()/1000l);
				}
				receiver.put("opened",s.receivers[i].opened);
				if (s.receivers[i].opened) {
					receiver.put("openedTimestamp", s.receivers[i].openedTimestamp.getTime()/1000l);
				}
				receivers.add(receiver);
			}
			
			Map params = new HashMap();
			params.put("mid",s.mid);
			params.put("receivers",receivers);
			JSONRPC2Notification note = new JSONRPC2Notification("messageDeliveryStatus", params);
			mSender.send(note.toString());
		} 
		catch (Exception ex) {
			// a notification that cannot be sent is dropped
		}
	}
	
	public final void sendMessageContextDeleted(long contextId) {
		try {
			HashMap params = new HashMap();
			params.put("contextId", contextId);
			JSONRPC2Notification note = new JSONRPC2Notification("messageContextDeleted", params);
			mSender.send(note.toString());
		}
		catch (Exception ex) {
			// a notification that cannot be sent is dropped
		}
	}

}
