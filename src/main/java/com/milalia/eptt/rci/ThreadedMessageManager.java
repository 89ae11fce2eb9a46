/*
 * Contract for threaded messaging: sending messages, reading them by context with a count or a
 * date range, creating or finding contexts for groups and ad hoc user sets, tracking read, new and
 * unopened counts, delivery status, and the last seen message per context.
 */
package com.milalia.eptt.rci;

import com.milalia.eptt.jcommon.messaging.LastSeenMessage;
import com.milalia.eptt.jcommon.messaging.ThreadedMessage;
import com.milalia.eptt.jcommon.messaging.ThreadedOutgoingMessage;

import java.util.Date;

public interface ThreadedMessageManager {
	public long sendMessage(ThreadedOutgoingMessage message);
	public ThreadedMessage[] getMostRecentMessageMetaData();
	public ThreadedMessage getMessage(long contextId, boolean retrieveAllText);
	public void statusMessage(long recipientId, int status);
	
	public long createContextForGroup(int sentlistGroupId);
	public long createContextForAdhoc(int[] individualUserIds);
	/**
	 * Takes both a group id and individual user ids, unlike createContextForGroup, which takes
	 * only the group id.
	 */
	public long getContextForGroup(int sentlistGroupId, int[] individualUserIds);
	public long getContextForAdhoc(int[] individualUserIds);
	/**
	 * Both getMessagesByContext overloads carry a requestId and saveGid; the second also bounds
	 * results by from and to dates.
	 */
	public ThreadedMessage[] getMessagesByContext(long contextId, int count, int requestId, boolean saveGid);
	
	public ThreadedMessage[] getMessagesByContext(long contextId, Date from, Date to, int requestId, int count, boolean saveGid);
	public void markAllMessagesAsRead();
	public void markAllMessagesAsRead(long contextId);
	
	public void deleteAllMessages();
	public void deleteContext(long contextId);
	public int getMessageCount(long contextId);
	public int getUnopenedMessageCount(long contextId);
	public int getNewMessageCount(long contextId);
	public void resetAllNewMessageCounts();
	public void resetNewMessageCount(long contextId);
	public void getMessageDeliveryStatus(long recipientId);
	
    /**
     * The last seen pair keys on a long named sentlistGroupId, unlike the int group ids used to
     * create contexts.
     */
    public void setLastSeenMessageForContext(long sentlistGroupId, long messageId);
	public LastSeenMessage getLastSeenMessageForContext(long sentlistGroupId);
	public int getVersion();
}
