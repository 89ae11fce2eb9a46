/*
 * Keeps an ordered in-memory list of message metadata loaded from a MessageDatabase and shows it
 * to Swing through a one-column, read-only table model. User actions (delete, open, mark all read)
 * update the list, the database and the server-side MessageManager. MessageManager callbacks write
 * to the database first; the list is then re-read in the current sort order and a table event is
 * queued on the Swing event thread. setMessageManager must run before actions that call
 * messageManager, and registerMessageDbListener before the paths that refresh call controls. A
 * timer re-runs the purge of messages older than a configured number of hours once an hour.
 */
package com.milalia.eptt.desktop.app;

import com.milalia.eptt.core.api.MessageManager;
import com.milalia.eptt.core.common.FeatureKeyInt;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.core.common.MessageStatus;
import com.milalia.eptt.core.common.MessageStatusMetaData;
import com.milalia.eptt.core.common.MessagingResult;
import com.milalia.eptt.core.common.MessagingTransactionType;
import com.milalia.eptt.core.common.OutgoingMessage;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.dispatchcommon.FileStorage;
import com.milalia.eptt.dispatchcommon.RealVoice;
import com.milalia.eptt.jcommon.lists.ListHelper;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * Manages message list.
 * Has a table model for viewing messages.
 */
public final class RealMessageList extends MessageManagerObserverNull
implements MessageDatabase.Listener {

    /**
     * One hour in milliseconds: 60 * 60 * 1000 = 3,600,000, the delay between purge runs.
     */
    private static final int PURGE_OLD_MESSAGES_TIMEOUT = 60 * 60 * 1000;

    private DesktopEpttApp app;
    private MessageDatabase messageDatabase;
    private RealVoice voice;
    private MessageListModelTable messageListModelTable =
            new MessageListModelTable();
    /**
     * Replaced as a whole on sort changes and on list and status updates; the table model reads
     * through this field, so each event refers to whatever list is current.
     */
    private LinkedList<MessageMetaData> messageList = null;
    private LinkedList<MessageListener> msgListeners =
            new LinkedList<MessageListener>();

    private MessageManager messageManager = null;

    /**
     * Hours used by the purge timer; -1 until purgeOldMessages first runs, and the timer only
     * purges while this is positive.
     */
    private long purgeTime = -1;

    private UiMessageListener uiMessageListener;

    /**
     * Starts at 1 to match the order loaded in the constructor; setSortOrder compares against it
     * to skip reloads when the order does not change.
     */
    public int sort = 1;

    // Constructor
    //------------

    RealMessageList(DesktopEpttApp app, FileStorage fileStorage,
                    String dbName, RealVoice voice) {
        this.app = app;
        this.voice = voice;
        messageDatabase = new MessageDatabase(fileStorage, dbName);
        messageDatabase.registerListener(this);
        messageList = messageDatabase.getMessageList(1);
    }

    // Service
    //--------

    public final void setMessageManager(MessageManager messageManager) {
        Debug.debug0(8, "RML: setMessageManager: " +
                     messageManager);
        this.messageManager = messageManager;
        // The list is re-read after enabling, replacing the one loaded in the constructor; a purge
        // runs only when a config exists and its purge-time feature value is positive.
        messageDatabase.enable();
        messageList = messageDatabase.getMessageList(1);

        if (app.config != null &&
                app.config.featureKeyInts[FeatureKeyInt.FK_MESSAGE_PURGE_TIME] > 0) {
            purgeOldMessages(app.config.featureKeyInts[FeatureKeyInt.FK_MESSAGE_PURGE_TIME]);
        }
    }

    public final void registerMessageDbListener(UiMessageListener listener) {
        uiMessageListener = listener;
    }

    public final void stop() {
        messageDatabase.disable();
    }

    public final int getTotalMessageCount() {
        return messageDatabase.getMessageCount();
    }

    public final int getUnopenedCount() {
        return messageDatabase.getUnopenedMessageCount();
    }

    public final int getNewCount() {
        return messageDatabase.getNewMessageCount();
    }

    public final void resetNewCount() {
        messageDatabase.resetNewMessageCount();
    }

    public final MessageMetaData getMessageMetaData(long msgId) {
        return messageDatabase.getMessageMetaDataByMid(msgId);
    }

    public final void setSortOrder(int newSort) {
        // The event spans the old row count, e.g. 5 old rows give rows 0..4, and an empty list
        // gives row 0, even if the reloaded list has a different size.
        if (this.sort != newSort) {
            int size = messageList.size();
            sort = newSort;
            messageList = messageDatabase.getMessageList(newSort);
            messageListModelTable.notifyTableModelListeners(
                new TableModelEvent(messageListModelTable,
                                    0,
                                    size > 0 ? size - 1 : 0,
                                    TableModelEvent.ALL_COLUMNS,
                                    TableModelEvent.UPDATE));
        }
    }

    public final void markAllAsRead() {
        Debug.debug0(8, "Marking all messages as read.");
        MessageMetaData md;
        int size = messageList.size();
        // Cached entries are updated in place so rows show as opened at once, then the database
        // and the server are told; null entries are skipped.
        ListIterator<MessageMetaData> i = messageList.listIterator();
        while (i.hasNext()) {
            if ((md = i.next()) != null) {
                md.status = MessageStatus.OPENED;
            }
        }
        messageDatabase.markAllAsRead();
        messageManager.markAllMessagesAsRead();
        messageListModelTable.notifyTableModelListeners(
            new TableModelEvent(messageListModelTable,
                                0,
                                size > 0 ? size - 1 : 0,
                                TableModelEvent.ALL_COLUMNS,
                                TableModelEvent.UPDATE));
    }

    public final void reset() {
        // Clears only the local list and database, without deleting on the server or re-enabling
        // the database.
        deleteAllMessages(false);
    }

    public final void deleteAllMessages() {
        deleteAllMessages(true);
    }

    public final void deleteAllMessages(boolean notifyModel) {
        Debug.debug0(8, "Deleting all messages.");
        // The size is captured before clearing so the DELETE event covers the rows that were
        // shown.
        int size = messageList.size();
        messageList.clear();
        messageDatabase.reset();

        if (notifyModel) {
            messageManager.deleteAllMessages();
            messageDatabase.enable();
        }

        // Requires registerMessageDbListener to have been called first.
        uiMessageListener.updateCallControls();

        messageListModelTable.notifyTableModelListeners(
		new TableModelEvent(messageListModelTable,
                                    0,
                                    size > 0 ? size - 1 : 0,
                                    TableModelEvent.ALL_COLUMNS,
                                    TableModelEvent.DELETE));
    }

    public final MessageListModelTable getMessageListModelTable() {
        return messageListModelTable;
    }


    public final MessageMetaData getValueAt(int row) {
        // Reads through the table model, i.e. messageList.get(row), so a row outside the list
        // throws IndexOutOfBoundsException.
        return (MessageMetaData) getMessageListModelTable().getValueAt(row, 0);
    }

    // Message List Manipulation
    //--------------------------

    public final int getMessageListIndex(long msgId) {
        MessageMetaData md;
        ListIterator<MessageMetaData> i = messageList.listIterator();
        while (i.hasNext()) {
            // nextIndex is read before next(), so row is the index of the element returned by
            // next().
            int row = i.nextIndex();
            if ((md = i.next()) != null) {
                if (md.mid == msgId) {
                    return row;
                }
            }
        }
        return -1;
    }


    public static String humanizeGroup(String contactURI) {
        return ListHelper.getHumanizedGroupName(contactURI);
    }

    public final Message getMessage(long msgId) {
        return messageDatabase.getMessage(msgId);
    }

    public final void sendMessage(OutgoingMessage msg) {
        // Only a message with non-empty text or a non-empty image is sent; anything else is
        // dropped with no notice.
        if (((msg.text != null) && !msg.text.isEmpty()) ||
                ((msg.image != null) && !msg.image.isEmpty())) {
            messageManager.sendMessage(msg);
        }
    }

    public final void deleteMessage(long msgId) {
        // The row and its DELETE event depend on the message being listed, but the server status
        // and the database deletion happen in either case.
        int index = getMessageListIndex(msgId);
        if (index >= 0) {
            messageList.remove(index);
            messageListModelTable.notifyTableModelListeners(
                new TableModelEvent(messageListModelTable, index, index,
                                    TableModelEvent.ALL_COLUMNS,
                                    TableModelEvent.DELETE));
        }

        messageManager.statusMessage(msgId, MessageStatus.DELETED);
        messageDatabase.deleteMessage(msgId, true);
    }

    public final void markMessageAsOpened(long msgId) {
        int index = getMessageListIndex(msgId);
        if (index >= 0) {
            MessageMetaData metaData = messageList.get(index);
            if (metaData != null) {
                // Only UNOPENED entries change, so a missing or already-opened message causes no
                // server call and no event.
                if (metaData.status == MessageStatus.UNOPENED) {
                    Debug.debug0(8, "RML: Calling statusMessage()" +
                                 ", msgId " + msgId + " to OPENED");
                    messageManager.statusMessage(msgId, MessageStatus.OPENED);
                    messageDatabase.statusMessage(msgId, MessageStatus.OPENED);
                    metaData.status = MessageStatus.OPENED;
                    messageListModelTable.notifyTableModelListeners(
                        new TableModelEvent(messageListModelTable, index,
                                            index, TableModelEvent.ALL_COLUMNS,
                                            TableModelEvent.UPDATE));
                }
            }
        }
    }

    @Override
    public final void result(int op, long id, int result) {
        Debug.debug0(8, "RML: result(" +
                     MessagingTransactionType.getName(op) + ", " + id + ", " +
                     MessagingResult.getName(result) + ")");

        if (op == 2) {
            refreshPageForNewMessages();
        }

        // Any nonzero result shows a modal warning built from the resource pattern with the result
        // name, code, id and op; the modal dialog blocks the calling thread until OK is pressed.
        if (result != 0) {
            String message = String.format(
                                 app.rb.getString("mesgTransactionResult"),
                                 MessagingResult.getName(result), result,
                                 id, op);

            Debug.debug0(8, "RML: result: " + op +
                         ", " + id + ", " + result);
            JOptionPane.showOptionDialog(app.getFrame(),
                                         message,
                                         app.rb.getString("messagingFailure"),
                                         JOptionPane.DEFAULT_OPTION,
                                         JOptionPane.WARNING_MESSAGE,
                                         null,
                                         new Object[]{ app.rb.getString("ok") },
                                         app.rb.getString("ok"));
        }
    }

    // Plays the new-message sound and refreshes the call controls
    // when new messages have arrived.
    @Override
    public final void newMessage(int msgNew, int msgUnopened, int msgTotal) {
        Debug.debug5(8, "RML: newMessage: new=", msgNew,
                     ", unopened=", msgUnopened, ", total=", msgTotal);
        // The sound plays and the timer starts only when message audio is enabled; call controls
        // are refreshed whenever the new count is positive.
        if (msgNew > 0) {
            if (app.messageAudioEnabled) {
                voice.playNewMessage(0, true);
                app.startNewMessageTimer();
            }
            uiMessageListener.updateCallControls();
        }
    }

    @Override
    public final void notify(int msgTotal, int msgUnopened) {
        Debug.debug0(8, "RML: messageNotify() totalMessages: " +
                     msgTotal + "  unopened: " + msgUnopened);
        // The counts are only logged; the actual list is requested from the server.
        refreshPageForNewMessages();
    }

    @Override
    public final void message(Message m) {
        // The message is stored before markMessageAsOpened, which acts only if its mid is already
        // in messageList; listeners are then told in the order they were added.
        messageDatabase.addMessageToDatabase(m);
        markMessageAsOpened(m.mid);

        ListIterator<MessageListener> i = msgListeners.listIterator();
        while (i.hasNext()) {
            MessageListener listener = i.next();
            listener.message(m);
        }
    }

    @Override
    public final void list(int msgTotal,
                           int msgUnopened, boolean more, MessageMetaData[] list) {
        Debug.debug0(8,
                     "RML: messageListv2(" + msgTotal + ", " + msgUnopened + ", metadata)");
        // Any nonzero count or a non-null array is treated as data to merge.
        if (msgTotal > 0 || msgUnopened > 0 || list != null) {
            int oldSize = messageList.size();
            messageDatabase.addMetaDataToDatabase(list);
            messageList = messageDatabase.getMessageList(sort);

            int newSize = messageList.size();
            Debug.debug0(8,
                         "RML: notify table " + oldSize + " -> " + newSize);
            // E.g. 3 -> 5 rows gives INSERT for rows 0..4, 5 -> 5 gives UPDATE for 0..4, and 1 ->
            // 0 gives UPDATE for row 0 because the old size is not above 1.
            messageListModelTable.notifyTableModelListeners(
                new TableModelEvent(messageListModelTable,
                                    0,
                                    newSize > oldSize ? newSize - 1 :
                                    (oldSize > 1 ? oldSize - 1 : 0),
                                    TableModelEvent.ALL_COLUMNS,
                                    newSize > oldSize ? TableModelEvent.INSERT :
                                    TableModelEvent.UPDATE));
        } else {
            // A report with zero counts and no array, while the database still holds messages,
            // clears everything locally without a server delete.
            if (messageDatabase.getMessageCount() > 0) {
                deleteAllMessages(false);
            }
        }

        // While the server reports more, the next page is requested from the newest stored mid (a
        // negative mid becomes 0); the final page with more false then triggers the purge.
        if (more) {
            long mostRecentMessage = messageDatabase.getMostRecentMid();
            if (mostRecentMessage < 0) {
                mostRecentMessage = 0;
            }

            messageManager.getMessageList(mostRecentMessage, null);
        } else if (app.config != null) {
            // A zero or negative feature value stores that purge time and cancels the timer, so
            // purging stops.
            purgeOldMessages(app.config.featureKeyInts[FeatureKeyInt.FK_MESSAGE_PURGE_TIME]);
        }
    }


    @Override
    public final void statusList(MessageStatusMetaData[] updateList) {
        int oldSize = messageList.size();

        messageDatabase.updateMessageStatusMetaDataInDatabase(updateList);
        messageList = messageDatabase.getMessageList(sort);
        // Assumes status updates never remove items; the larger size is notified.

        int newSize = messageList.size();
        // The event spans the larger of the old and new sizes, e.g. 4 -> 6 rows gives UPDATE for
        // rows 0..5.
        if (newSize > oldSize) {
            oldSize = newSize;
        }
        messageListModelTable.notifyTableModelListeners(
            new TableModelEvent(messageListModelTable,
                                0,
                                oldSize > 0 ? oldSize - 1 : 0,
                                TableModelEvent.ALL_COLUMNS,
                                TableModelEvent.UPDATE));

    }


    // Requests the messages newer than the most recent stored one.
    final void refreshPageForNewMessages() {
        if (messageManager != null) {
            // Version 2 or later asks only for messages after the newest stored mid; older
            // versions request the whole list from 0.
            if (messageManager.getVersion() >= 2) {
                long mostRecentMessage = messageDatabase.getMostRecentMid();
                if (mostRecentMessage < 0) {
                    mostRecentMessage = 0;
                }

                messageManager.getMessageList(mostRecentMessage, null);
            } else {
                messageManager.getMessageList(0, null);
            }

        }
    }


    public final void addMessageListener(MessageListener l) {
        msgListeners.add(l);
    }

    public final void removeMessageListener(MessageListener l) {
        msgListeners.remove(l);
    }

    // Helpers
    //--------

    public class MessageListModelTable implements TableModel {

        @Override
        public int getRowCount() {
            return messageList.size();
        }

        @Override
        public int getColumnCount() {
            return 1;
        }

        @Override
        public String getColumnName(int columnIndex) {
            return "";
        }

        @Override
        public Class<MessageMetaData> getColumnClass(int columnIndex) {
            return MessageMetaData.class;
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return false;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // The column index is ignored because there is only one column.
            return messageList.get(rowIndex);
        }

        @Override
        public void setValueAt(Object value, int rowIndex, int columnIndex) {
            // Do nothing.
        }

        @Override
        public void addTableModelListener(TableModelListener l) {
            listeners.add(l);
        }

        @Override
        public void removeTableModelListener(TableModelListener l) {
            listeners.remove(l);
        }

        /**
         * Carries one event to the event thread, where every registered listener receives it in
         * registration order.
         */
        class NotifyTableModelListenersRunnable implements Runnable {
            TableModelEvent event;

            public NotifyTableModelListenersRunnable(TableModelEvent event) {
                this.event = event;
            }

            @Override
            public void run() {
                ListIterator<TableModelListener> i = listeners.listIterator();
                while (i.hasNext()) {
                    TableModelListener l = i.next();
                    l.tableChanged(event);
                }
            }
        }

        void notifyTableModelListeners(TableModelEvent event) {
            // Events are queued with invokeLater, so listeners run later on the Swing thread,
            // carrying row ranges computed from sizes at posting time.
            SwingUtilities.invokeLater(new NotifyTableModelListenersRunnable(
                                           event));
        }

        public List<TableModelListener> listeners
            = new LinkedList<TableModelListener>();
    }

    public interface UiMessageListener {
        void updateCallControls();
    }

    public interface MessageListener {
        void message(Message m);
    }

    // Message housekeeping
    //---------------------

    private void purgeOldMessages(long purgeHours) {
        // The hours are stored for the timer and any pending timer is cancelled first, so at most
        // one purge timer is outstanding.
        this.purgeTime = purgeHours;
        app.util.cancelTimer(purgeOldMessagesTimeout);
        if (purgeHours > 0) {
            // purgeHours is a long, so the product is computed in long, e.g. 24 hours gives
            // 86,400,000 ms before now as the cutoff.
            long millis = purgeHours * 60 * 60 * 1000;
            long beforeThis = System.currentTimeMillis() - millis;
            Debug.debug7(8, "RML: purgeMessagesOlderThan: ", System.currentTimeMillis(),
                         " - (", purgeHours, " * 60 * 60 * 1000)[", millis, "]=", beforeThis);
            int[] mids = messageDatabase.getMessageMidsOlderThan(beforeThis);

            Debug.debug3(8, "RML: purgeOldMessages: purgeHours=", purgeHours,
                         ", count=", mids != null ? mids.length : 0);

            if (mids != null) {
                // minRow and maxRow bound the removed rows for the debug line, and a single event
                // then refreshes every row. If none of the mids were in the list, maxRow stays -1
                // and no event is sent.
                int minRow = Integer.MAX_VALUE;
                int maxRow = -1;
                for (int mid : mids) {
                    // Each row is looked up after earlier removals, so the index is current; the
                    // database entry is deleted for every mid, listed or not, with the second
                    // argument false, unlike deleteMessage.
                    int row = getMessageListIndex(mid);
                    if (row >= 0) {
                        messageList.remove(row);
                        if (row > maxRow) {
                            maxRow = row;
                        }
                        if (row < minRow) {
                            minRow = row;
                        }
                    }
                    messageDatabase.deleteMessage(mid, false);
                }

                if (maxRow >= 0) {
                    Debug.debug3(8, "RML: purgeRows: ", minRow, " to ", maxRow);
                    messageListModelTable.notifyTableModelListeners(
                        new TableModelEvent(messageListModelTable));
                }
            }

            // Rescheduled one hour later only on the positive-hours path.
            app.util.scheduleTimer(purgeOldMessagesTimeout, PURGE_OLD_MESSAGES_TIMEOUT);
        }
    }

    @Override
    public final long getMostRecentMidReq() {
        // An empty database (negative mid) asks from 0, as the other requests here do.
        return Math.max(0, messageDatabase.getMostRecentMid());
    }

    private final Util.Timer purgeOldMessagesTimeout = new Util.Timer() {
        @Override
        public void expired() {
            // The expired timer repeats the purge with the stored hours; with a zero or negative
            // value nothing runs and no new timer is set.
            if (purgeTime > 0) {
                purgeOldMessages(purgeTime);
            }
        }
    };
}
