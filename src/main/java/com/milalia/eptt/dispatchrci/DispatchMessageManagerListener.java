/*
 * Passes message manager callbacks one for one to the remote observer, except for messages whose
 * text and image together exceed the MessageHelpers limit. Such a message is sent from a
 * background task: first a message notification with no image, carrying chunkCount, then one
 * imageChunk notification per piece in index order.
 */
package com.milalia.eptt.dispatchrci;

import com.milalia.eptt.rci.MessageNotifier;
import com.milalia.eptt.rci.NotificationMapper;
import com.milalia.eptt.rci.RciServer;
import com.milalia.eptt.core.common.MessageDeliveryStatus;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.dispatchcommon.AsyncUtil;
import com.milalia.eptt.jcommon.messaging.ThreadedMessage;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Notification;

import java.util.Map;

/** forwards message manager events to the remote observer */
public class DispatchMessageManagerListener {
	/**
	 * Used directly for chunked messages, bypassing the remote observer.
	 */
	private final RciServer rciServer;
	private final MessageNotifier remoteObserver;

	public DispatchMessageManagerListener (RciServer rciServer, MessageNotifier remoteObserver) {
		this.rciServer = rciServer;
		this.remoteObserver = remoteObserver;
	}

	public void error(int code, String description) {
		remoteObserver.sendMessagingError(code, description);
	}

	public void update(long messageId,  long[] groups,  boolean invalidateMessagesCache) {
		remoteObserver.sendNewMessageNotify(messageId, groups, invalidateMessagesCache);
	}

	public void result(long messageId, int resultCode, long threadId, int threadCount) {
		remoteObserver.sendMessagingResult(messageId, resultCode, threadId, threadCount);
	}

	public void sentMessage(long threadId, long mid, long timestamp, int resultCode) {
		remoteObserver.sendSentMessage(threadId, mid, timestamp, resultCode);
	}

	/** forward the new incoming message notification to the remote observer */
	public void message(final ThreadedMessage m) {
		// An oversized message is handled off the calling thread. The message object itself is
		// changed: its image field is cleared.
		if (MessageHelpers.messageTooBig(m)) {

			//if required, chunk and send image in pieces
			AsyncUtil.invokeLater(new Runnable() {
				@Override
				public void run() {
					// The image is chunked before the field is cleared, so the chunks still hold
					// the data while the parent notification goes out without it.
					String chunks[] = MessageHelpers.chunkImage(m.image);

					try {
						//send parent notification
						m.image = null;
						final Map mParams = NotificationMapper.threadedMessageToMap(m);
						mParams.put("chunkCount", chunks.length); //tells the receiver how many image chunks follow
						final JSONRPC2Notification n = new JSONRPC2Notification("message", mParams);
						rciServer.send(n.toString());

						// Chunks follow the parent in ascending index, and each repeats the total
						// count. An exception drops the remaining chunks and is only logged.
						for (int i = 0; i < chunks.length; i++) { //send children
							final JSONRPC2Notification childn = new JSONRPC2Notification("imageChunk", MessageHelpers.packChunk(chunks.length, i, chunks[i]));
							rciServer.send(childn.toString());
						}
					} catch (Exception e) {
						Debug.debug1(1, "DMML: Exception sending chunked message: ", e.toString());
					}
				}
			});
		} else {
			remoteObserver.sendMessage(m);
		}
	}

	public void messageDeliveryStatusUpdate(long threadId, long mid, int resultCode, int recipientKind, int recipientId) {
		remoteObserver.sendMessageDeliveryStatusUpdate(threadId, mid, resultCode, recipientKind, recipientId);
	}

	public void deliveryStatus(MessageDeliveryStatus status) {
		remoteObserver.sendMessageDeliveryStatus(status);
	}

	public void contextDeleted(long unitID) {
		remoteObserver.sendMessageContextDeleted(unitID);
	}
}
