/*
 * Holds the state and observer wiring shared by message managers: the server URL, the flags for
 * whether messaging is supported, whether it is allowed and whether sent-message status may be
 * fetched, plus the event queue and transaction processor that subclasses use to run requests. The
 * setters only store values, and subclasses read them later when their queued requests are
 * processed. Indications coming up from the server side are filtered here by the flags before they
 * reach the observer or trigger getMessageStatusList.
 */
package com.milalia.eptt.core.messaging;

import com.milalia.eptt.core.api.MessageManager;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageDeliveryStatus;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.core.common.MessageStatusMetaData;
import com.milalia.eptt.core.eventqueue.EventQueue;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.transaction.TransactionProcessor;

public abstract class MessageManagerInternal implements MessageManager {

	public static final int META_DATA_SUMMARY_LEN_MAX = 64;

	/**
	 * The no-op observer keeps observer non-null at all times, so callbacks can be made without
	 * null checks.
	 */
	private NullObserver nullObserver = new NullObserver();
	protected MessageManager.Observer observer = nullObserver;

	protected TransactionProcessor tp;
	protected EventQueue eventQueue;

	protected boolean messagingSupported = false;
	protected boolean messagingAllowed = true;
	protected boolean sentMessageStatusAllowed = false;
	protected String url = null;

	public MessageManagerInternal(EventQueue eventQueue, TransactionProcessor tp) {
		this.eventQueue = eventQueue;
		this.tp = tp;
	}

	/**
	 * Passing null restores the no-op observer instead of storing null.
	 */
	public void registerObserver(MessageManager.Observer o) {
		if (o != null) {
			observer = o;
		} else {
			observer = nullObserver;
		}
	}

	public void setUrl(String url) {
		Debug.debug1(8, "MM: setUrl: ", url);
		this.url = url;
	}

	public void setMessagingSupported(boolean supported) {
		this.messagingSupported = supported;
	}

	public void setMessagingAllowed(boolean allowed) {
		this.messagingAllowed = allowed;
	}

	public void setSentMessageStatusAllowed(boolean allowed) {
		this.sentMessageStatusAllowed = allowed;
	}

	/**
	 * When messaging is not allowed, the counts are dropped without any callback.
	 */
	public void notifyInd(int total, int unopened) {
		if (messagingAllowed) {
			observer.notify(total, unopened);
		}
	}

	/**
	 * Both flags must be true before the subclass is asked to fetch the sent-message status list.
	 */
	public void sentMessageNotifyInd() {
		if (messagingAllowed & sentMessageStatusAllowed) {
			getMessageStatusList();
		}
	}

	/**
	 * Every callback is empty, so events sent to an unregistered manager are discarded.
	 */
	private final class NullObserver implements MessageManager.Observer {

		public void error(int reason, String description) {/* nothing */}

		public void result(int type, int mid, int result) {/* nothing */}

		public void list(int total, int unopened, int maxPerPage, MessageMetaData[] messages) {/* nothing */}

		public void list(int total, int unopened, boolean hasMore, MessageMetaData[] messages) {/* nothing */}

		public void message(Message m) {/* nothing */}

		public void notify(int total, int unopened) {/* nothing */}

		public void statusList(MessageStatusMetaData[] statuses) {/* nothing */}

		public void deliveryStatus(MessageDeliveryStatus d) {/* nothing */}
	}
}
