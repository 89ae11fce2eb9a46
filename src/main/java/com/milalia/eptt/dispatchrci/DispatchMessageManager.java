/*
 * Bridges the app's messaging screens and a MessageManager server link, keeping a local
 * MessageDatabase in step with both. Calls from the app read and write the database and, where
 * content or status must reach the server, forward to mm. Server replies arrive on mmObserver, are
 * written into the database and are relayed to the one registered DispatchMessageManagerListener.
 * New-message counts from the database listener are merged into messageCounts and announced per
 * context until reset. setMessageManager and setUsername must run before sending or fetching,
 * since those paths use mm and me without null checks, and an hourly timer purges old messages
 * once the first full list has arrived.
 */
package com.milalia.eptt.dispatchrci;

import com.milalia.eptt.core.api.MessageManager;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.ErrorCode;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageDeliveryStatus;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.core.common.MessageParticipant;
import com.milalia.eptt.core.common.MessageStatus;
import com.milalia.eptt.core.common.MessageStatusMetaData;
import com.milalia.eptt.core.common.OutgoingMessage;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.dispatchcommon.MessageDatabaseInfo;
import com.milalia.eptt.dispatchcommon.RealUtil;
import com.milalia.eptt.jcommon.messaging.LastSeenMessage;
import com.milalia.eptt.jcommon.messaging.ThreadedMessage;
import com.milalia.eptt.jcommon.messaging.ThreadedMessageContextInfo;
import com.milalia.eptt.jcommon.messaging.ThreadedMessageReceiverType;
import com.milalia.eptt.jcommon.messaging.ThreadedOutgoingMessage;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

public class DispatchMessageManager {

	private final DispatchRciApp app;
	private final RealUtil util;
	private final MessageDatabase mdb;

	private MessageManager mm = null;
	private DispatchMessageManagerListener listener = null;

	/**
	 * One hour in milliseconds (60 * 60 * 1000 = 3,600,000), the interval between purge runs once
	 * purging is active.
	 */
	private static final int PURGE_OLD_MESSAGES_TIMEOUT = 60 * 60 * 1000;
	/**
	 * Retention in hours, set by purgeOldMessages(long) and read again by the timer; 0 or less
	 * keeps the timer from rescheduling.
	 */
	private long purgeTime;

	/**
	 * Gates purging: it becomes true only after the server's first message list is complete, so
	 * nothing is purged while metadata is still being imported.
	 */
	boolean firstMesgListReceived = false;
	/**
	 * Map from context id to MessageDatabase.MessageCount; null means no new messages are pending,
	 * and it is built up by MessageDbListener.newMessage until reset.
	 */
	private HashMap messageCounts = null;
	/**
	 * FIFO of sends awaiting a server result, guarded by synchronizing on the list itself;
	 * sendMessage appends and mmObserver.result removes from the front.
	 */
	final ArrayList pendingSentMessages = new ArrayList(2);
	/**
	 * The local user as a message participant, built by setUsername and passed to context creation
	 * and sending.
	 */
	private MessageParticipant me = null;

	public DispatchMessageManager(DispatchRciApp app, RealUtil util,
			File messageDatabaseFile) {
		Debug.debug0(8, "DMM: DispatchMessageManager");

		this.app = app;
		this.util = util;
		// The database listener is registered here, so new-message counts flow into this object
		// from construction on.
		this.mdb = new MessageDatabase(messageDatabaseFile);
		this.mdb.registerListener(new MessageDbListener());
	}

	void setMessageManager(MessageManager mm) {
		this.mm = mm;
		// Registering the observer routes every server reply for mm into mmObserver below.
		mm.registerObserver(mmObserver);
	}

	void setUsername(int uid, String username, String firstName, String lastName, String customerId) {
		Debug.debug0(32, "DMM: setUsername id=" + uid + ", username=" + username);
		me = new MessageParticipant();
		me.uid = uid;
		me.username = username;
		me.first = firstName;
		me.last = lastName;
		me.customer = customerId;

		// The database also needs the uid, kept in step with the participant built above.
		mdb.setMyUid(uid);
	}

	ContactList getContactList() {
		return app.contactList;
	}

	GroupList getGroupList() {
		return app.groupList;
	}

	public void reset() {
		this.reset(true);
	}

	public void reset(boolean reset) {
		// Cancelling the purge timer first stops an hourly purge from firing against a database
		// that is being reset.
		util.cancelTimer(purgeOldMessagesTimeout);
		this.mdb.reset(reset);
	}

	public void registerListener(DispatchMessageManagerListener listener) {
		this.listener = listener;
	}

	public ThreadedMessage getMessageByMid(long mid, boolean fetchFromServer) {
		Debug.debug0(8,
				"DMM: getMessageByMid mid=" + mid + ", fetch=" + fetchFromServer);

		ThreadedMessage m = this.mdb.getMessageByMid(mid);
		// Only mids from 1 to Integer.MAX_VALUE are asked of the server; other mids are served
		// from the local store alone.
		if (fetchFromServer && mid > 0 && mid <= Integer.MAX_VALUE) {
			boolean needFetch = this.needFetch(m);
			if (needFetch) {
				Debug.debug0(8, "DMM: Fetch mid=" + mid + " from server unique");
				// fetching marks the message as in flight until updateMessageContentForMessage
				// clears it when the content arrives.
				m.fetching = true;
				mm.getMessage(mid);
			}
		}

		// The total is refreshed on every lookup because the stored context info may lag behind
		// later inserts and deletes.
		if (m != null)
			m.contextInfo.totalCount = getMessageCount(m.contextInfo.contextId);

		return m;
	}

	public void fetchMessageFromServerByMid(long mid) {
		Debug.debug0(8, "DMM: fetchMessageFromServerByMid mid=" + mid);
		mm.getMessage(mid);
	}

	public ThreadedMessage[] getMostRecentMessageMetaData() {
		ThreadedMessage list[];

		list = mdb.getMostRecentMessageMetaData();
		if (list != null && list.length > 0) {
			for (int i = 0; i < list.length; i++) {
				// Each entry gets total, unopened, new and last-seen values for its context, so
				// callers can show badges without further calls.
				populateCounts(list[i]);
			}
		}

		return list;
	}

	public long createContextForGroup(GroupList.Entry group) {
		return this.mdb.createContextForGroup(group, me);
	}

	public long createContextForGroup(int gid) {
		return this.mdb.createContextForGroup(gid, me);
	}

	public long createContextForAdhoc(ContactList.Entry[] participants) {
		return this.mdb.createContextForAdhoc(participants, me);
	}

	public long createContextForAdhoc(int[] uids) {
		return this.mdb.createContextForAdhoc(uids, me);
	}

	public long getContextForGroup(int gid) {
		// A null uid array asks the database for the plain group context with no participant
		// filter.
		return this.mdb.getContextForGroup(gid, null);
	}

	public long getContextForGroup(int gid, int[] uids) {
		return this.mdb.getContextForGroup(gid, uids);
	}

	public long getContextForAdhoc(int[] uids) {
		return this.mdb.getContextForAdhoc(uids);
	}

	public ThreadedMessageContextInfo getContextInfo(long contextId) {
		return this.mdb.getMessageContextInfo(contextId);
	}

	public ThreadedMessage[] getMessagesByContext(long contextId, int position,
			int limit, boolean fetch) {
		Debug.debug0(8, "DMM: getMessagesByContext contextId=" + contextId + ", position=" + position + 
				", count=" + limit + ", fetch=" + fetch);

		ThreadedMessage list[] = this.mdb.getMessagesByContext(contextId,
				position, limit);
		if (list != null) {
			// Counted once per call and written into every returned message, since all of them
			// share the same context.
			int totalCount = this.getMessageCount(contextId);

			int i = 0;
			for (ThreadedMessage t : list) {
				Debug.debug0(64,
						"DMM: cid=" + contextId + ", pos=" + (position + i++) + ", mid=" + t.mid
						+ ", textImage=" + ((t.text != null) ? "T" : "") + ((t.image != null) ? "I" : "")
						+ ", text=" + ((t.text != null) ? Debug.beSensitive(t.text) : "(null)"));

				// i was already incremented inside the debug string, which Java builds before the
				// call, so i - 1 is the index of t; for position 10 the first message logs pos=10
				// and writes list[0].
				list[i - 1].contextInfo.totalCount = totalCount;

				if (fetch && t.mid > 0 && t.mid <= Integer.MAX_VALUE) {
					boolean needFetch = this.needFetch(t);
					if (needFetch) {
						Debug.debug0(8, "DMM: Fetch mid=" + t.mid + " from server by context=" + contextId);
						t.fetching = true;
						mm.getMessage(t.mid);
					}
				}
			}
		}

		return list;
	}

	public ThreadedMessage[] getMessagesByContext(long contextId, Date start,
			Date end, int position, int limit, boolean fetch) {
		// start and end must be non-null because both are formatted for the log line before the
		// query runs.
		SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm:ss z",
				Locale.US);

		Debug.debug0(8,
				"DMM: getMessagesByContext contextId=" + contextId + ", start=" + formatter.format(start)
				+ ", end=" + formatter.format(end) + ", position=" + position + ", count=" + limit
				+ ", fetch=" + fetch);

		ThreadedMessage list[] = this.mdb.getMessagesByContext(contextId, start,
				end, position, limit);
		if (list != null) {
			int totalCount = this.getMessageCount(contextId);

			int i = 0;
			for (ThreadedMessage t : list) {
				Debug.debug0(64,
						"DMM: cid=" + contextId + ", position=" + (position + i++) + ", timestamp=" + t.timestamp
						+ ", mid=" + t.mid + ", textImage=" + ((t.text != null) ? "T" : "")
						+ ((t.image != null) ? "I" : "") + ", text="
						+ ((t.text != null) ? Debug.beSensitive(t.text) : "(null)"));

				// Same index trick as the other overload: i++ inside the log argument has already
				// run, so i - 1 points at t.
				list[i - 1].contextInfo.totalCount = totalCount;

				if (fetch && t.mid > 0 && t.mid <= Integer.MAX_VALUE) {
					boolean needFetch = this.needFetch(t);
					if (needFetch) {
						Debug.debug0(8, "DMM: Fetch mid=" + t.mid + " from server by context=" + contextId);
						t.fetching = true;
						mm.getMessage(t.mid);
					}
				}
			}
		}

		return list;
	}

	public void setLastSeenMessageForContext(long contextId, long mid) {
		this.mdb.setLastSeenMessageForContext(contextId, mid);
	}

	public LastSeenMessage getLastSeenMessageForContext(long contextId) {
		return this.mdb.getLastSeenMessageForContext(contextId);
	}

	public int getPositionOfMessageInContext(long contextId, long mid) {
		return this.mdb.getPositionOfMessageInContext(contextId, mid);
	}

	public int getPositionOfOldestUnreadMessageInContext(long contextId) {
		return this.mdb.getPositionOfOldestUnreadMessageInContext(contextId);
	}

	public boolean canSendMessageToGroup(int gid) {
		// Any nonzero code from canSendMessageToGroupInternal, either 5 or 105, means sending is
		// refused.
		if (this.canSendMessageToGroupInternal(gid) == 0)
			return true;
		else
			return false;
	}

	// 0 = allowed, 5 = group unknown or not receiving messages, 105 = group blocked
	private int canSendMessageToGroupInternal(int gid) {
		// Both values are read once so the checks below see one consistent snapshot even if the
		// app replaces them.
		final Configuration config = app.config;
		final GroupList groupList = app.groupList;
		final GroupList.Entry group = (groupList != null ? groupList.getEntryByGid(gid) : null);
		if (group == null || !group.rxMessages)
			return 5;
		else if (config == null || !config.featureKeys[28])
			return 0;
		else if (!group.blocked)
			return 0;
		else
			return 105;
	}

	public long sendMessage(ThreadedOutgoingMessage msg) {
		Debug.debug0(64, "DMM: enter sendMessage");

		long mid = -1;
		// The outgoing server message is built from the threaded one; populateMessageFromContext
		// then fills in its receivers from the context.
		OutgoingMessage m = new OutgoingMessage(msg.text, msg.image, msg.templateId);

		ThreadedMessageReceiverType type = this.mdb
				.populateMessageFromContext(msg.contextId, m, me);

		int result;
		// The group check runs before the INVALID check, so a refused group reports failure to the
		// listener while an invalid context returns -1 silently.
		if (m.toGid > 0 && (result = this.canSendMessageToGroupInternal(m.toGid)) != 0) {
			Debug.debug0(8, "DMM: group=" + m.toGid + " is blocked. cannot send message.");
			sendMessageFail(msg.contextId, result);
			return mid;
		}

		if (type == ThreadedMessageReceiverType.INVALID)
			return mid;

		// The message is stored locally and queued before mm.sendMessage, so the server result,
		// which pairs with the front of the queue, always finds it there.
		MessageDatabase.OutgoingThreadedMessageId outgoingMessage = this.mdb
				.addOutgoingMessageToDatabase(msg, me.uid, type);
		synchronized (pendingSentMessages) {
			pendingSentMessages.add(outgoingMessage);
		}

		mm.sendMessage(m);
		// The returned id is the local one from the database; the server mid comes later through
		// mmObserver.result.
		mid = outgoingMessage.mid;

		return mid;
	}

	public void statusMessage(long mid, int status) {
		if (mid < 0 || mid > Integer.MAX_VALUE) {
			mmObserver.error(ErrorCode.INVALID_PARAMETER, "Invalid mid");
			return;
		}

		Debug.debug0(8, "DMM: statusMessage mid=" + mid + ", status=" + status);
		// The server is told first; DELETED then removes the message locally and everything else
		// only updates the stored status.
		mm.statusMessage(mid, status);

		// DELETED deletes the message
		if (status == MessageStatus.DELETED) {
			// deleteMessage returns a positive context id only when removing the message also
			// removed its context, which is then announced to the listener.
			long contextId = this.mdb.deleteMessage(mid);
			if (contextId > 0)
				this.contextDeleted(contextId);
		} else {
			this.mdb.statusMessage(mid, status);
		}
	}

	public void markAllMessagesAsRead() {
		// With no message manager nothing is marked, locally or on the server.
		if (mm != null) {
			mm.markAllMessagesAsRead();
			this.mdb.markAllAsRead();
		}
	}

	public void markAllMessagesAsRead(long contextId) {
		// Status 1 is sent per message to the server for the mids in int range; the local store
		// marks the whole context regardless.
		ArrayList midList = this.mdb.getMidListForContext(contextId);

		for (Long mid : (ArrayList<Long>) midList) {
			if (mid > 0 && mid <= Integer.MAX_VALUE)
				mm.statusMessage(mid, 1);
		}
		this.mdb.markAllAsRead(contextId);
	}

	public void deleteAllMessages() {
		this.mdb.reset(true);
		mm.deleteAllMessages();
	}

	public void deleteContext(long contextId) {
		ArrayList midList = this.mdb.getMidListForContext(contextId);

		// Servers below version 3 get one status-2 request per message; newer ones take a single
		// batch delete of the in-range mids.
		if (this.mm.getVersion() < 3) {
			for (Long mid : (ArrayList<Long>) midList) {
				if (mid > 0 && mid <= Integer.MAX_VALUE)
					mm.statusMessage(mid, 2);
			}
		} else {
			long[] mids = ((ArrayList<Long>) midList).stream().mapToLong(Long::longValue)
					.filter(mid -> mid > 0 && mid <= Integer.MAX_VALUE).toArray();
			mm.deleteMessages(mids);
		}

		// The local context is removed after the server requests are issued, and the listener is
		// told even if the list was empty.
		this.mdb.deleteContext(contextId);
		this.contextDeleted(contextId);
	}

	public void getMessageDeliveryStatus(long mid) {
		// Negative mids and mids above Integer.MAX_VALUE are reported through the observer's error
		// path instead of reaching the server.
		if (mid < 0 || mid > Integer.MAX_VALUE) {
			mmObserver.error(ErrorCode.INVALID_PARAMETER, "Invalid mid");
			return;
		}

		mm.getMessageDeliveryStatus(mid);
	}

	public int getTotalMessageCount() {
		return this.getTotalMessageCountInternal();
	}

	int getTotalMessageCountInternal() {
		return this.mdb.getTotalMessageCount();
	}

	public int getMessageCount(long contextId) {
		return this.mdb.getMessageCount(contextId);
	}

	public int getUnopenedMessageCount() {
		return this.getUnopenedMessageCountInternal();
	}

	int getUnopenedMessageCountInternal() {
		return this.mdb.getUnopenedMessageCount();
	}

	public int getUnopenedMessageCount(long contextId) {
		return this.mdb.getUnopenedMessageCount(contextId);
	}

	public long[] getContextIdsWithUnopenedMessages() {
		return this.mdb.getContextIdsWithUnopenedMessages();
	}

	public ThreadedMessageContextInfo[] getMessageContextInfoWithUnopenedMessages() {
		return this.mdb.getMessageContextInfoWithUnopenedMessages();
	}

	public int getNewMessageCount() {
		return this.getNewMessageCountInternal();
	}

	int getNewMessageCountInternal() {
		// Sums newCount over every context in messageCounts; for contexts holding 2 and 3 new
		// messages it returns 5, and 0 when the map is null.
		int newCount = 0;

		if (messageCounts != null) {
			Collection values = messageCounts.values();
			Iterator iter = values.iterator();
			while (iter.hasNext()) {
				MessageDatabase.MessageCount count = (MessageDatabase.MessageCount) iter.next();
				newCount += count.newCount;
			}
		}

		return newCount;
	}

	public int getNewMessageCount(long contextId) {
		int newCount = 0;

		if (messageCounts != null) {
			Collection values = messageCounts.values();
			Iterator iter = values.iterator();
			while (iter.hasNext()) {
				MessageDatabase.MessageCount count = (MessageDatabase.MessageCount) iter.next();
				// Entries are keyed by context id, but the scan compares each value's own
				// contextId field.
				if (count.contextId == contextId)
					newCount += count.newCount;
			}
		}

		return newCount;
	}

	public void resetNewMessageCount() {
		// Dropping the map clears every context's new count; the next database notice starts a
		// fresh map.
		messageCounts = null;
	}

	public void resetNewMessageCount(long contextId) {
		// Only the first entry for the context is removed, matching the one-entry-per-context
		// merge in MessageDbListener.
		if (messageCounts != null) {
			Iterator iter = messageCounts.values().iterator();
			while (iter.hasNext()) {
				MessageDatabase.MessageCount count = (MessageDatabase.MessageCount) iter.next();
				if (count.contextId == contextId) {
					iter.remove();
					break;
				}
			}
		}
	}

	/**
	 * The new count comes from the in-memory map and the other three from the database, so the new
	 * count resets independently of read state.
	 */
	private void populateCounts(ThreadedMessage message) {
		message.contextInfo.totalCount = getMessageCount(message.contextInfo.contextId);
		message.contextInfo.unopenedCount = getUnopenedMessageCount(message.contextInfo.contextId);
		message.contextInfo.newCount = getNewMessageCount(message.contextInfo.contextId);
		message.contextInfo.lastSeenMessage = getLastSeenMessageForContext(message.contextInfo.contextId);
	}

	public int getVersion() {
		return this.mm.getVersion();
	}

	// Type bit 1 = text, bit 2 = image; fetch when the content is missing locally
	private boolean needFetch(ThreadedMessage t) {
		// && binds tighter than ||, so a type of 3 with text present but image null returns true,
		// as does type 1 with text null.
		if (t != null
				&& (((t.type & 1) == 1) && t.text == null
				|| ((t.type & 2) == 2) && t.image == null)) {
			return true;
		} else {
			return false;
		}
	}

	void purgeOldMessages() {
	    Configuration config = app.config;
		Debug.debug0(8,
				"DMM: purgeOldMessages, firstRx=" + firstMesgListReceived + ", purgeTime=" + ((config != null) ? config.featureKeyInts[4] : null));

		// featureKeyInts[4] is taken as the retention in hours; with no configuration it is 0 and
		// nothing is purged.
		long purgeTime = (config != null ? config.featureKeyInts[4] : 0);

		// Purging waits for the first complete message list, so an early call here does nothing
		// and leaves no timer running.
		if (firstMesgListReceived && config != null
				&& config.featureKeyInts[4] > 0)
			purgeOldMessages(purgeTime);
	}

	private void purgeOldMessages(long purgeHours) {
		this.purgeTime = purgeHours;

		// The old timer is cancelled before rescheduling, so at most one purge timer is pending at
		// a time.
		util.cancelTimer(purgeOldMessagesTimeout);
		mdb.setPurgeTime(this.purgeTime);

		if (purgeHours > 0) {
			// Hours become milliseconds: 24 hours gives 86,400,000 ms, so before is the time
			// exactly one day ago.
			long purgeMilliAgo = (purgeHours * 60 * 60 * 1000);
			long before = System.currentTimeMillis() - purgeMilliAgo;

			// Purge old content
			long[] mids = mdb.getMessageMidsOlderThan(before);

			Debug.debug0(8, "DMM: purgeOldMessages: purgeHours=" + purgeHours + ", count=" + ((mids != null) ? mids.length : 0));
			if (mids != null) {
				for (long mid : mids) {
					// Each old message is deleted singly so any context emptied by it is announced
					// to the listener.
					long contextId = this.mdb.deleteMessage(mid);
					if (contextId > 0)
						this.contextDeleted(contextId);
				}
			}

			// Each run schedules the next one an hour later; the loop stops only when reset
			// cancels it or purgeTime is 0.
			util.scheduleTimer(purgeOldMessagesTimeout,
					PURGE_OLD_MESSAGES_TIMEOUT);
		}
	}

	String getDebugInfo() {
		return mdb.getDebugInfo();
	}

	MessageDatabaseInfo getDatabaseInfo() {
		return mdb.getDatabaseInfo();
	}

	/**
	 * Fires hourly and repeats the purge with the stored hours, which in turn reschedules this
	 * timer.
	 */
	private final Util.Timer purgeOldMessagesTimeout = new Util.Timer() {
		{ name = "MessagePurgeTimer"; }

		@Override
		public void expired() {
			if (purgeTime > 0)
				purgeOldMessages(purgeTime);
		}
	};

	ThreadedMessage updateMessageContentForMessage(Message m) {
		Debug.debug0(8, "DMM: updateMessageContentForMessage mid=" + m.mid);

		// The content is stored first, then read back, so the returned object reflects the
		// database plus the fresh text and image.
		this.mdb.addMessageToDatabase(m);

		ThreadedMessage t = this.mdb.getMessageByMid(m.mid);
		// Null means the message no longer exists locally; the observer then reports a result
		// instead of a message.
		if (t != null) {
			t.fetching = false;
			t.text = m.text;
			t.image = m.image;
		}

		return t;
	}

	boolean getStillProcessingMetadataInternal() {
		boolean importingMetaData = mdb.getIsImportingMetadata();

		// Metadata counts as still in progress while the database imports or while mm has a list
		// request outstanding.
		if (importingMetaData == false && mm != null
				&& mm.pendingGetMessageList()) {
			Debug.debug0(64, "DMM: Pending getMessageList");
			importingMetaData = true;
		} else if (importingMetaData == true) {
			Debug.debug0(64, "DMM: database still importing metadata");
		}

		return importingMetaData;
	}

	private class MessageDbListener implements MessageDatabase.Listener {
		@Override
		public void newMessage(HashMap messageCounts) {
			// The first batch of counts is adopted as the map itself; later batches are merged
			// into it by context id.
			if (DispatchMessageManager.this.messageCounts == null) {
				DispatchMessageManager.this.messageCounts = messageCounts;
			} else {
				Debug.debug0(8, "DMM: Already have new counts. Merge them");

				Collection entries = messageCounts.values();
				Iterator iter = entries.iterator();
				while (iter.hasNext()) {
					boolean foundExisting = false;

					MessageDatabase.MessageCount countToAdd = (MessageDatabase.MessageCount) iter.next();

					Collection existingCounts = DispatchMessageManager.this.messageCounts
							.values();
					Iterator iterExisting = existingCounts.iterator();
					while (iterExisting.hasNext() && !foundExisting) {
						MessageDatabase.MessageCount countInList = (MessageDatabase.MessageCount) iterExisting
								.next();
						if (countToAdd.contextId == countInList.contextId) {
							foundExisting = true;
							// Counts for a context add up: 2 already held plus 3 arriving gives 5,
							// and the metadata lists are appended.
							countInList.newCount += countToAdd.newCount;

							if (countInList.newMessageMetaData == null)
								countInList.newMessageMetaData = countToAdd.newMessageMetaData;
							else if (countToAdd.newMessageMetaData != null)
								countInList.newMessageMetaData
										.addAll(countToAdd.newMessageMetaData);
						}
					}

					if (!foundExisting)
						DispatchMessageManager.this.messageCounts.put(
								countToAdd.contextId, countToAdd);
				}
			}

			Debug.debug0(8, "DMM: newMessage: newCount=" + getNewMessageCount());
			// The listener is given the whole accumulated map, so contexts from earlier batches
			// are announced again until reset.
			newMessages(DispatchMessageManager.this.messageCounts);
		}

		@Override
		public void updatedMissingMetaDataForReceivers(long contextId) {
			Debug.debug0(2,
					"MMO: __NOT_IMPLEMENTED__ updatedMissingMetaDataForReceivers cid=" + contextId);
		}
	}

	private void newMessages(HashMap messageCounts) {
		int newCount = getNewMessageCountInternal();
		ArrayList meta = new ArrayList(newCount);
		// Read once so every context in this batch reports the same in-progress state.
		final boolean metaDataInProgress = getStillProcessingMetadataInternal();
		final DispatchMessageManagerListener listener = this.listener;

		if (messageCounts != null) {
			Set keys = messageCounts.keySet();
			Iterator iter = keys.iterator();
			while (iter.hasNext()) {
				Long key = (Long) iter.next();
				MessageDatabase.MessageCount count = (MessageDatabase.MessageCount) messageCounts.get(key);
				int countMids = 0;

				if (count.newMessageMetaData != null) {
					meta.addAll(count.newMessageMetaData);
					countMids = count.newMessageMetaData.size();
				}

				long[] mids = null;
				// mids stays null for a context with no new metadata, and the listener receives
				// that null.
				if (countMids > 0)
					mids = new long[countMids];

				if (countMids > 0) {
					int i = 0;
					for (MessageMetaData m : (ArrayList<MessageMetaData>) count.newMessageMetaData) {
						mids[i++] = m.mid;
					}
				}

				// The new-message sound plays once per context entry in the map, not once per
				// batch.
				if (app.voice != null)
					app.voice.playNewMessage();

				if (listener != null)
					listener.update(count.contextId, mids, metaDataInProgress);
			}
		}
	}

	private void contextDeleted(long contextId) {
		Debug.debug0(8, "MMO: Context deleted=" + contextId);
		if (listener != null)
			listener.contextDeleted(contextId);
	}

	private void sendMessageFail(long contextId, int error) {
		if (listener != null)
			listener.sentMessage(contextId, -1, -1, error);
	}

	private final MessageManager.Observer mmObserver = new MessageManager.Observer() {
		@Override
		public void error(int error, String info) {
			Debug.debug0(1, "MMO: error=" + error + ", extra=" + info);
			DispatchMessageManagerListener listenerCopy = DispatchMessageManager.this.listener;
			if (listenerCopy != null)
				listenerCopy.error(error, info);
		}

		@Override
		public void message(Message m) {
			Debug.debug0(8, "MMO: message, got message " + m.mid);

			ThreadedMessage threaded = updateMessageContentForMessage(m);
			// The context id falls back to a database lookup by mid when the message itself is no
			// longer stored.
			long cid = -1;
			if (threaded == null) {
				Debug.debug0(2,
						"MMO: Yikes, message was gone from DB when we received the content. mid="
								+ m.mid);
			}

			cid = (threaded != null) ? threaded.contextInfo.contextId
					: mdb.getContextForMid(m.mid);
			final DispatchMessageManagerListener listenerCopy = DispatchMessageManager.this.listener;
			if (listenerCopy != null) {
				// A missing message is reported as result(cid, 1, mid, 4) instead of handing the
				// listener a null.
				if (threaded == null)
					listenerCopy.result(cid, 1,
							m.mid, 4);
				else
					listenerCopy.message(threaded);
			}
		}

		@Override
		public void list(int messageCount, int unreadMessageCount,
				boolean hasMore, MessageMetaData[] data) {
			Debug.debug0(8, "MMO: messageList: " + messageCount + "; hasMore: " + hasMore);

			// An empty reply only marks the first list as received and returns, so no purge starts
			// from it.
			if (messageCount <= 0 && unreadMessageCount <= 0 && data == null) {
				firstMesgListReceived = true;
				return;
			}

			mdb.addMetaDataToDatabase(data);

			// While the server has more, the next page is requested from the newest stored mid,
			// and the purge runs only after the last page of the first list.
			if (hasMore) {
				long mid = mdb.getMostRecentMid();
				Debug.debug0(8, "MMO: fetching more message meta data since mid " + mid);
				mm.getMessageList(mid, null);
			} else if (!firstMesgListReceived) {
				firstMesgListReceived = true;
				DispatchMessageManager.this.purgeOldMessages();
			}
		}

		@Override
		public void notify(int messageCount, int unreadMessageCount) {
			Debug.debug0(8,
					"MMO: messageNotify total: " + messageCount + ", unopened: " + unreadMessageCount);
			// A notify only signals change; the actual metadata is pulled from the newest stored
			// mid onward.
			long mid = mdb.getMostRecentMid();
			mm.getMessageList(mid, null);
		}

		@Override
		public void statusList(MessageStatusMetaData[] status) {
			Debug.debug0(8, "MMO: messageStatusList: count=" + status.length);

			ArrayList updated = mdb.updateMessageStatusMetaDataInDatabase(status);
			DispatchMessageManagerListener listenerCopy = DispatchMessageManager.this.listener;
			if (updated != null && listenerCopy != null) {
				for (MessageDatabase.UpdatedStats u : (ArrayList<MessageDatabase.UpdatedStats>) updated) {
					listenerCopy.messageDeliveryStatusUpdate(u.contextId, u.mid, u.total, u.recevied, u.opened);
				}
			}
		}

		@Override
		public void deliveryStatus(MessageDeliveryStatus status) {
			Debug.debug0(8, "MMO: messageDeliveryStatus: " + status.mid);
			DispatchMessageManagerListener listenerCopy = DispatchMessageManager.this.listener;
			if (listenerCopy != null)
				listenerCopy.deliveryStatus(status);
		}

		@Override
		public long getMostRecentMidReq() {
			return mdb.getMostRecentMid();
		}

		@Override
		public void result(int command, long mid, int result) {
			Debug.debug0(8, "MMO: messagingResult: " + command + "; " + mid + "; " + result);

			final DispatchMessageManagerListener listener = DispatchMessageManager.this.listener;
			long cid = -1;
			// Command 2 is the result of a sent message
			if (command == 2) {
				MessageDatabase.OutgoingThreadedMessageId outgoingMess = null;

				// Each send result is matched to the oldest pending send, so results are taken to
				// arrive in the order the sends were made.
				synchronized (pendingSentMessages) {
					if (!pendingSentMessages.isEmpty()) {
						outgoingMess = (MessageDatabase.OutgoingThreadedMessageId) pendingSentMessages
								.get(0);
						pendingSentMessages.remove(0);
					}
				}

				if (outgoingMess != null) {
					cid = outgoingMess.cid;
					// A nonzero result marks the stored message failed; zero records the server
					// mid against the local one.
					mdb.updateMessageInDatabase(outgoingMess, mid,
							(result != 0) ? true : false);
					if (outgoingMess.toRemoteContact && result == 0) {
						// After a successful send to a remote contact, the list is requested from
						// one below the server mid to fetch this message's metadata.
						mm.getMessageList(mid - 1, null);
						Debug.debug0(8, "MMO: Get metadata for message sent to remote contact mid=" + mid);
					}
				} else {
					Debug.debug0(8, "MMO: Could not find pending message for this. Fetch list");
					// With no pending send to match, the list is refreshed from the newest stored
					// mid, and the listener gets -1 for both context and local mid.
					long messageId = mdb.getMostRecentMid();
					mm.getMessageList(messageId, null);
				}

				if (listener != null) {
					long c = cid;
					MessageDatabase.OutgoingThreadedMessageId o = outgoingMess;
					listener.sentMessage(c, (o != null) ? o.mid : -1, mid,
							result);
				}
			} else {
				// Results for any other command go to the listener with a context id of -1.
				if (listener != null)
					listener.result(-1, command, mid, result);
			}
		}
	};

}
