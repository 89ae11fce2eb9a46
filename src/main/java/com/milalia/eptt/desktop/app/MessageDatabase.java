/*
 * Keeps a local SQLite store of messages for one personality in three tables keyed by mid:
 * metadata with one row per message, messages with its text and image, and receivers with one row
 * per recipient. enable opens the connection and creates any missing tables, and most public
 * methods then check initialized, returning an empty, zero or null result when the connection
 * could not be opened. Incoming metadata batches are checked against stored mids before insert.
 * Status, delete, mark-all and reset changes clear the in-memory new-message counter and push
 * fresh counts to the single registered Listener. SQL failures are logged through Debug rather
 * than thrown.
 */
package com.milalia.eptt.desktop.app;

import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.core.common.MessageParticipant;
import com.milalia.eptt.core.common.MessageStatus;
import com.milalia.eptt.core.common.MessageStatusMetaData;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.dispatchcommon.FileStorage;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.LinkedList;

public class MessageDatabase {

    private static final int DATABASE_VERSION = 1;

    /**
     * These names are used by the create, query and drop statements alike; renaming one would make
     * an existing database file look empty, because CREATE TABLE IF NOT EXISTS would make a new
     * table beside the old one.
     */
    private static final String METADATA_TABLE_NAME = "metadata";
    private static final String MESSAGE_TABLE_NAME = "messages";
    private static final String MESSAGE_RECEIVERS_TABLE_NAME = "mesgrxers";

    // data
    private FileStorage fileStorage = null;
    /**
     * Passed to fileStorage to choose the database file, so it only takes effect when the
     * connection is opened.
     */
    private String personality = null;
    /**
     * Non-null only while a connection is open; disable and deleteDb close it and set it back to
     * null.
     */
    private Connection connection = null;
    /**
     * Set true only after DriverManager returns a connection, and cleared by disable and deleteDb;
     * it is the guard that almost every method checks before touching connection.
     */
    private boolean initialized = false;
    /**
     * Number of unopened entries added by addMetaDataToDatabase since the last reset; it lives
     * only in memory, so it starts at 0 again for each new instance even when the file already
     * holds unopened rows.
     */
    private int newMessageCount = 0;

    /**
     * A single slot: registering a second listener replaces the first, and null disables
     * notifications.
     */
    private Listener listener = null;

    public MessageDatabase(FileStorage fileStorage, String personality) {
        this.fileStorage = fileStorage;
        this.personality = personality;
    }

    /**
     * Does nothing once initialized, so calling it twice keeps the same connection. If the
     * connection fails, createTablesIfNeeded returns early and the object stays uninitialized, so
     * a later enable can try again.
     */
    public void enable() {
        if (!initialized) {
            createDbConnection();
            createTablesIfNeeded();
        }
    }

    /**
     * initialized is cleared even when close throws, so after disable every guarded method returns
     * its empty result until enable is called again.
     */
    public void disable() {
        if (connection != null) {
            try {
                connection.close();
                connection = null;
            } catch (Exception e) {
                Debug.exception(e);
            }
        }
        initialized = false;
    }

    public void registerListener(Listener l) {
        listener = l;
    }

    /**
     * Returns the in-memory counter, not a database count; getUnopenedMessageCount is the one that
     * asks the table.
     */
    public int getNewMessageCount() {
        Debug.debug0(8, "newMessageCount : " + newMessageCount);
        return newMessageCount;
    }

    public void resetNewMessageCount() {
        newMessageCount = 0;
    }

    /**
     * Reads every metadata row into the list before issuing any receiver queries. This order
     * matters because the same Statement is reused, and under JDBC re-executing a Statement closes
     * its previous ResultSet. If a query fails partway, the rows gathered so far are still
     * returned.
     */
    public LinkedList<MessageMetaData> getMessageList(int sortOrder) {
        LinkedList<MessageMetaData> mdlist = new LinkedList<>();
        if (!initialized) {
            Debug.debug1(8, "MDB: messageList size ", mdlist.size());
            return mdlist;
        }

        // 0 sorts oldest first, anything else newest first
        String order = "DESC";
        if (sortOrder == 0) {
            order = "ASC";
        }

        try (Statement statement = connection.createStatement()) {
            // A locked or slow database file fails the call after five seconds instead of blocking
            // the caller.
            statement.setQueryTimeout(5);

            String sql = "SELECT * FROM " + METADATA_TABLE_NAME + " ORDER BY timestamp " + order;
            ResultSet rs = statement.executeQuery(sql);
            while (rs.next()) {
                MessageMetaData md = new MessageMetaData();
                md.sender = new MessageParticipant();

                md.mid = rs.getInt("mid");
                md.sender.uid = rs.getInt("msgfromid");
                md.sender.username = rs.getString("msgfrom");
                md.gid = rs.getInt("msggroupid");
                md.group = rs.getString("msggroup");
                // Timestamps are stored as epoch milliseconds, as written by addMetadataToDatabase
                // through Date.getTime, so new Date(ts) restores the same instant.
                long ts = rs.getLong("timestamp");
                md.timestamp = new Date(ts);
                md.type = rs.getInt("type");
                md.status = rs.getInt("status");
                md.summary = rs.getString("summary");

                md.total = rs.getInt("total");
                md.received = rs.getInt("received");
                md.opened = rs.getInt("opened");
                mdlist.add(md);
            }
            for (MessageMetaData md : mdlist) {
                long mid = md.mid;
                int count = 0;

                // Counting first gives the exact array size. For example, a mid with three
                // receiver rows gets a length-3 array filled at indexes 0, 1 and 2. A message with
                // no receivers keeps whatever receivers value MessageMetaData starts with.
                sql = "SELECT COUNT(uid) as count FROM " + MESSAGE_RECEIVERS_TABLE_NAME + " WHERE mid=" + mid;
                ResultSet res = statement.executeQuery(sql);
                if (res.next()) {
                    count = res.getInt(1);
                }

                if (count > 0) {
                    int c = 0;
                    md.receivers = new MessageParticipant[count];

                    sql = "SELECT * FROM " + MESSAGE_RECEIVERS_TABLE_NAME + " WHERE mid=" + mid;
                    res = statement.executeQuery(sql);
                    while (res.next()) {
                        md.receivers[c] = new MessageParticipant();
                        md.receivers[c].uid = res.getInt("uid");
                        md.receivers[c].username = res.getString("username");
                        c++;
                    }
                }
            }
        } catch (Exception e) {
            Debug.debug1(16, "Fail getMessageList: ", e);
        }
        Debug.debug1(8, "MDB: messageList size ", mdlist.size());
        return mdlist;
    }

    /**
     * Stores each non-null entry whose mid is not yet in the metadata table and returns true only
     * when none of them was already stored. It returns false when not initialized, for a null
     * array, when the duplicate check fails, or when any duplicate was seen. For example, with mids 5, 7, 9 and 7 already stored,
     * 5 and 9 are inserted and false is returned.
     */
    public boolean addMetaDataToDatabase(MessageMetaData[] mds) {
        boolean duplicateMds = false;

        if (!initialized) {
            Debug.debug0(2, "MDB: not initialized");
            return false;
        }
        if (mds == null) {
            Debug.debug0(8, "MDB: Ignore addMetaDataToDatabase null");
            return false;
        }

        // Builds a comma-separated list of the non-null mids so that a single IN query can find
        // which are already stored. For example, entries with mids 5, null and 9 give "5,9".
        String mids = "";
        int c = 0;
        for (int i = 0; i < mds.length; i++) {
            if (mds[i] != null) {
                if (c > 0) {
                    mids += ",";
                }
                mids += Long.toString(mds[i].mid);
                c++;
            }
        }

        int dbmids[] = null;
        try (Statement statement = connection.createStatement()) {
            statement.setQueryTimeout(5);
            String sql = "SELECT mid FROM " + METADATA_TABLE_NAME + " WHERE mid IN (" + mids + ")";
            ResultSet rs = statement.executeQuery(sql);
            // The buffer is sized to the input and then trimmed to the rows actually returned.
            // dbmids stays null when nothing matched, and then every entry counts as not stored.
            // If the query fails, nothing is stored and false is returned.
            int[] smids = new int[mds.length];
            c = 0;
            while (rs.next()) {
                smids[c++] = rs.getInt(1);
            }
            if (c > 0) {
                dbmids = new int[c];
                System.arraycopy(smids, 0, dbmids, 0, c);
            }
        } catch (Exception e) {
            Debug.debug1(16, "Fail addMetaDataToDatabase: ", e);
            return false;
        }

        // This local counts only the unopened entries inserted in this batch, and it shadows the
        // field. It is added to the field below, so the listener sees the running total since the
        // last reset and not just this batch.
        int newMessageCount = 0;
        for (int i = 0; i < mds.length; i++) {
            if (mds[i] != null) {
                boolean found = false;
                for (int j = 0; !found & dbmids != null && j < dbmids.length; j++) {
                    if (mds[i].mid == dbmids[j]) {
                        Debug.debug2(8, "MDB: message meta data ", mds[i].mid, " already in DB");
                        found = true;
                        duplicateMds = true;
                    }
                }
                if (!found) {
                    addMetadataToDatabase(mds[i]);
                    // Only entries inserted with UNOPENED status raise the counter. Entries
                    // already in the database never do.
                    if (mds[i].status == MessageStatus.UNOPENED) {
                        newMessageCount++;
                    }
                }
            }
        }
        if (newMessageCount > 0) {
            Debug.debug2(8, "MDB: Added ", newMessageCount, " metadatas to db");
            this.newMessageCount += newMessageCount;
            // Called only when this batch inserted at least one unopened entry; batches of
            // duplicates or already-opened entries send no notification.
            if (listener != null) {
                listener.newMessage(this.newMessageCount, getUnopenedMessageCount(), getMessageCount());
            }
        }
        return !duplicateMds;
    }

    /**
     * Caller must pass a non-null sender and timestamp. The timestamp is read before the try, so a
     * null timestamp throws to the caller, while a null sender fails inside the try and is only
     * logged.
     */
    private void addMetadataToDatabase(MessageMetaData md) {
        if (!initialized) {
            Debug.debug0(2, "MDB: not initialized");
            return;
        }

        long millis = md.timestamp.getTime();
        Debug.debug5(8, "MDB: add mid ", md.mid, " to metadata in db, ts=", millis, ",r=", md.received);

        try {
            String sql = "INSERT INTO " + METADATA_TABLE_NAME
                    + "(mid,msgfromid,msgfrom,msggroupid,msggroup,timestamp,type,status,summary,total,received,opened)"
                    + " VALUES(?,?,?,?,?,?,?,?,?,?,?,?)";

            Debug.debug1(8, "MDB: insert metadata: ", sql);

            try (PreparedStatement st = connection.prepareStatement(sql)) {
                st.setQueryTimeout(5);
                st.setLong(1, md.mid);
                st.setInt(2, md.sender.uid);
                // Null strings are stored as empty text, so values read back through
                // getMessageList never come back null for these columns.
                st.setString(3, md.sender.username != null ? md.sender.username : "");
                st.setInt(4, md.gid);
                st.setString(5, md.group != null ? md.group : "");
                st.setLong(6, millis);
                st.setInt(7, md.type);
                st.setInt(8, md.status);
                st.setString(9, md.summary != null ? md.summary : "");
                st.setInt(10, md.total);
                st.setInt(11, md.received);
                st.setInt(12, md.opened);
                // Under JDBC's default auto-commit each insert commits on its own, so a failure
                // while adding receivers leaves the metadata row and any earlier receiver rows in
                // place.
                st.executeUpdate();
            }

            if (md.receivers != null) {
                Debug.debug1(8, "MDB: add receivers, count=", md.receivers.length);
                sql = "INSERT INTO " + MESSAGE_RECEIVERS_TABLE_NAME + "(mid,uid,username) VALUES(?,?,?)";
                // One prepared statement is reused for every receiver, with its parameters rebound
                // on each pass; each entry in receivers must be non-null, or the loop stops at
                // that entry and the error is logged.
                try (PreparedStatement st = connection.prepareStatement(sql)) {
                    for (int i = 0; i < md.receivers.length; i++) {
                        st.setLong(1, md.mid);
                        st.setInt(2, md.receivers[i].uid);
                        st.setString(3, md.receivers[i].username != null ? md.receivers[i].username : "");
                        st.executeUpdate();
                    }
                }
            }
        } catch (Exception e) {
            Debug.debug1(16, "Fail addMetaDataToDatabase: ", e);
        }
    }

    /**
     * The duplicate check looks up the messages table, not metadata, so a message body can be
     * stored for a mid that has no metadata row and the other way round.
     */
    public void addMessageToDatabase(Message msg) {
        if (!initialized) {
            Debug.debug0(2, "MDB: not initialized");
            return;
        }

        Message m = getMessage(msg.mid);
        if (m != null) {
            Debug.debug2(8, "MDB: already have mid ", msg.mid, " in the db");
            return;
        }

        Debug.debug2(8, "MDB: add mid ", msg.mid, " to messages in db");

        // Only mid, message and image are written; the table's other columns stay null for rows
        // inserted here.
        String sql = "INSERT INTO " + MESSAGE_TABLE_NAME + "(mid,message,image)" + " VALUES(?,?,?)";
        try (PreparedStatement st = connection.prepareStatement(sql)) {
            st.setQueryTimeout(5);

            st.setLong(1, msg.mid);
            st.setString(2, msg.text != null ? msg.text : "");
            st.setString(3, msg.image != null ? msg.image : "");

            Debug.debug1(8, "MDB: insert message: ", sql);

            st.executeUpdate();
        } catch (Exception e) {
            Debug.debug1(16, "Fail addMessageToDatabase: ", e);
        }
    }

    /**
     * Returns true only when none of the given mids was found in metadata. For example, with mids
     * 3 and 4 and only 4 stored, row 4 is updated and false is returned. If the lookup query
     * fails, dbmids stays null, nothing is updated and true is returned. Unlike
     * addMetaDataToDatabase, this method sends no listener notification.
     */
    public boolean updateMessageStatusMetaDataInDatabase(MessageStatusMetaData[] mds) {
        if (!initialized) {
            Debug.debug0(2, "MDB: not initialized");
            return false;
        }
        if (mds == null) {
            Debug.debug0(2, "MDB: Ignore updateMessageStatusMetaDataInDatabase null");
            return false;
        }

        boolean noneFound = true;

        // Same comma-separated mid list as in addMetaDataToDatabase, skipping null entries.
        String mids = "";
        int c = 0;
        for (int i = 0; i < mds.length; i++) {
            if (mds[i] != null) {
                Debug.debug1(8, "MDB: updateMessageStatusMetaDataInDatabase: ", mds[i]);
                if (c > 0) {
                    mids += ",";
                }
                mids += Long.toString(mds[i].mid);
                c++;
            }
        }

        int dbmids[] = null;
        try (Statement statement = connection.createStatement()) {
            statement.setQueryTimeout(5);
            String sql = "SELECT mid FROM " + METADATA_TABLE_NAME + " WHERE mid IN (" + mids + ")";
            ResultSet rs = statement.executeQuery(sql);
            int[] smids = new int[mds.length];
            c = 0;
            while (rs.next()) {
                smids[c++] = rs.getInt(1);
            }
            if (c > 0) {
                dbmids = new int[c];
                System.arraycopy(smids, 0, dbmids, 0, c);
            }
        } catch (Exception e) {
            Debug.debug1(16, "Fail updateMessageStatusMetaDataInDatabase: ", e);
        }

        for (int i = 0; i < mds.length; i++) {
            if (mds[i] != null) {
                boolean found = false;
                for (int j = 0; !found & dbmids != null && j < dbmids.length; j++) {
                    if (mds[i].mid == dbmids[j]) {
                        found = true;
                        noneFound = false;
                    }
                }
                if (found) {
                    updateMessageStatusMetadataInDatabase(mds[i]);
                } else {
                    Debug.debug2(8, "MDB: message meta data ", mds[i].mid, " not in DB");
                }
            }
        }
        return noneFound;
    }

    /**
     * Overwrites only the three delivery counters of an existing row; sender, status, summary and
     * the other columns are left as they are.
     */
    private void updateMessageStatusMetadataInDatabase(MessageStatusMetaData md) {
        if (!initialized) {
            Debug.debug0(2, "MDB: not initialized");
            return;
        }

        Debug.debug2(8, "MDB: update mid ", md.mid, " MessageStatusMetaData in db");

        try (Statement statement = connection.createStatement()) {
            statement.setQueryTimeout(5);

            String sql = "UPDATE " + METADATA_TABLE_NAME + " SET total=" + md.total + ", received=" + md.received
                    + ", opened=" + md.opened + " WHERE mid=" + md.mid;
            statement.executeUpdate(sql);
        } catch (Exception e) {
            Debug.debug1(16, "Fail addMetaDataToDatabase: ", e);
        }
    }

    /**
     * Counts rows whose status column is 0. markAllAsRead writes status 1, which drops those rows
     * out of this count.
     */
    public int getUnopenedMessageCount() {
        if (!initialized) {
            Debug.debug0(2, "MDB: not initialized");
            return 0;
        }

        Debug.debug0(8, "MDB: getUnopenedMessageCount");

        int count = 0;
        try (Statement statement = connection.createStatement()) {
            statement.setQueryTimeout(5);

            String sql = "SELECT COUNT(mid) as count FROM " + METADATA_TABLE_NAME + " WHERE status=0";
            ResultSet rs = statement.executeQuery(sql);
            if (rs.next()) {
                count = rs.getInt(1);
            }
        } catch (Exception e) {
            Debug.debug1(16, "Fail getUnopenedMessageCount: ", e);
        }
        Debug.debug2(8, "MDB: got ", count, " unopened messages");
        return count;
    }

    /**
     * Counts all metadata rows, whatever their status; it returns 0 when uninitialized or when the
     * query fails.
     */
    public int getMessageCount() {
        if (!initialized) {
            Debug.debug0(2, "MDB: not initialized");
            return 0;
        }

        int count = 0;
        try (Statement statement = connection.createStatement()) {
            statement.setQueryTimeout(5);

            String sql = "SELECT COUNT(mid) as count FROM " + METADATA_TABLE_NAME;
            ResultSet rs = statement.executeQuery(sql);
            if (rs.next()) {
                count = rs.getInt(1);
            }
        } catch (Exception e) {
            Debug.debug1(16, "Fail getMessageCount: ", e);
        }
        Debug.debug2(8, "MDB: got ", count, " total messages");
        return count;
    }

    /**
     * Returns null when the mid is absent, when the object is uninitialized, or when the first
     * query fails. md is assigned before the receiver queries, so if those fail the metadata is
     * still returned, without receivers filled in.
     */
    public MessageMetaData getMessageMetaDataByMid(long mid) {
        if (!initialized) {
            Debug.debug0(2, "MDB: not initialized");
            return null;
        }

        MessageMetaData md = null;

        try (Statement statement = connection.createStatement()) {
            statement.setQueryTimeout(5);

            String sql = "SELECT * FROM " + METADATA_TABLE_NAME + " WHERE mid=" + mid;
            ResultSet rs = statement.executeQuery(sql);
            if (rs.next()) {
                md = new MessageMetaData();
                md.sender = new MessageParticipant();

                md.mid = rs.getInt("mid");
                md.sender.uid = rs.getInt("msgfromid");
                md.sender.username = rs.getString("msgfrom");
                md.gid = rs.getInt("msggroupid");
                md.group = rs.getString("msggroup");
                long ts = rs.getLong("timestamp");
                md.timestamp = new Date(ts);
                md.type = rs.getInt("type");
                md.status = rs.getInt("status");
                md.summary = rs.getString("summary");
                md.total = rs.getInt("total");
                md.received = rs.getInt("received");
                md.opened = rs.getInt("opened");
            }

            if (md != null) {
                int count = 0;

                sql = "SELECT COUNT(uid) as count FROM " + MESSAGE_RECEIVERS_TABLE_NAME + " WHERE mid=" + mid;
                ResultSet res = statement.executeQuery(sql);
                if (res.next()) {
                    count = res.getInt(1);
                }

                if (count > 0) {
                    int c = 0;
                    md.receivers = new MessageParticipant[count];

                    sql = "SELECT * FROM " + MESSAGE_RECEIVERS_TABLE_NAME + " WHERE mid=" + mid;
                    res = statement.executeQuery(sql);
                    while (res.next()) {
                        md.receivers[c] = new MessageParticipant();
                        md.receivers[c].uid = res.getInt("uid");
                        md.receivers[c].username = res.getString("username");
                        c++;
                    }
                }
            }
        } catch (Exception e) {
            Debug.debug1(16, "Fail getMessageMetaDataByMid: ", e);
        }
        return md;
    }

    /**
     * ts is in epoch milliseconds and the comparison is strict, so a row stamped exactly at ts is
     * excluded. Returns null, not an empty array, when no rows match or the object is
     * uninitialized.
     */
    public int[] getMessageMidsOlderThan(long ts) {
        if (!initialized) {
            Debug.debug0(2, "MDB: not initialized");
            return null;
        }

        int[] mids = null;
        try (Statement statement = connection.createStatement()) {
            int count = 0;
            statement.setQueryTimeout(5);

            String sql = "SELECT COUNT(mid) as count FROM " + METADATA_TABLE_NAME + " WHERE timestamp<" + ts;
            ResultSet rs = statement.executeQuery(sql);
            if (rs.next()) {
                count = rs.getInt(1);
            }
            // The count query sizes the array so that the second query can fill it from index 0
            // upward.
            if (count > 0) {
                int c = 0;
                mids = new int[count];
                sql = "SELECT mid FROM " + METADATA_TABLE_NAME + " WHERE timestamp<" + ts;
                rs = statement.executeQuery(sql);
                while (rs.next()) {
                    mids[c++] = rs.getInt(1);
                }
            }
        } catch (Exception e) {
            Debug.debug1(16, "Fail getMessageMidsOlderThan: ", e);
        }
        Debug.debug3(8, "MDB: getMessageMidsOlderThan: ", ts, ", ", mids != null ? mids.length : 0);
        return mids;
    }

    /**
     * Chooses by the latest timestamp, not by the largest mid. Returns -1 when the table is empty
     * or the query fails.
     */
    public int getMostRecentMid() {
        int mid = -1;
        try (Statement statement = connection.createStatement()) {
            statement.setQueryTimeout(5);

            String sql = "SELECT mid FROM " + METADATA_TABLE_NAME + " ORDER BY timestamp DESC LIMIT 1";
            ResultSet rs = statement.executeQuery(sql);
            if (rs.next()) {
                mid = rs.getInt(1);
            }
        } catch (Exception e) {
            Debug.debug1(16, "Fail getMostRecentMid: ", e);
        }
        Debug.debug1(8, "MDB: getMostRecentMid: ", mid);
        return mid;
    }

    /**
     * Reads only the messages table. The result is null when the mid has no stored body, which is
     * how addMessageToDatabase tells that a mid is new.
     */
    public Message getMessage(long mid) {
        if (!initialized) {
            Debug.debug0(2, "MDB: not initialized");
            return null;
        }

        Debug.debug1(8, "MDB: getMessage: ", mid);

        Message m = null;
        try (Statement statement = connection.createStatement()) {
            statement.setQueryTimeout(5);

            String sql = "SELECT * FROM " + MESSAGE_TABLE_NAME + " WHERE mid=" + mid;
            ResultSet rs = statement.executeQuery(sql);
            if (rs.next()) {
                m = new Message();
                m.mid = rs.getInt("mid");
                m.text = rs.getString("message");
                m.image = rs.getString("image");
            }
        } catch (Exception e) {
            Debug.debug1(16, "Fail getMessage: ", e);
        }
        return m;
    }

    /**
     * Resets the new-message counter whatever status is written, so opening a single message
     * clears the whole counter. The listener then gets 0, the count of rows with status 0, and the
     * total.
     */
    public void statusMessage(long mid, int status) {
        if (!initialized) {
            Debug.debug0(2, "MDB: not initialized");
            return;
        }
        try (Statement statement = connection.createStatement()) {
            statement.setQueryTimeout(5);

            String sql = "UPDATE " + METADATA_TABLE_NAME + " SET status=" + status + " WHERE mid=" + mid;
            statement.executeUpdate(sql);
            resetNewMessageCount();
            if (listener != null) {
                listener.newMessage(newMessageCount, getUnopenedMessageCount(), getMessageCount());
            }
        } catch (SQLException e) {
            Debug.exception(e);
        }
    }

    /**
     * Delegates with true for the second argument.
     */
    public void deleteMessage(int mid) {
        deleteMessage(mid, true);
    }

    /**
     * Removes the mid from all three tables in turn. Each delete commits separately, so a failure
     * after the first leaves the remaining tables still holding that mid.
     */
    public void deleteMessage(long mid, boolean isMultiselect) {
        if (!initialized) {
            Debug.debug0(2, "MDB: not initialized");
            return;
        }
        try (Statement statement = connection.createStatement()) {
            statement.setQueryTimeout(5);

            String sql = "DELETE FROM " + METADATA_TABLE_NAME + " WHERE mid=" + mid;
            statement.executeUpdate(sql);

            sql = "DELETE FROM " + MESSAGE_TABLE_NAME + " WHERE mid=" + mid;
            statement.executeUpdate(sql);

            sql = "DELETE FROM " + MESSAGE_RECEIVERS_TABLE_NAME + " WHERE mid=" + mid;
            statement.executeUpdate(sql);

            resetNewMessageCount();
            if (listener != null) {
                listener.newMessage(newMessageCount, getUnopenedMessageCount(), getMessageCount());
            }
        } catch (SQLException e) {
            Debug.exception(e);
        }
    }

    /**
     * Sets status 1 on every metadata row, which brings getUnopenedMessageCount down to 0, then
     * clears the counter and notifies.
     */
    public void markAllAsRead() {
        if (!initialized) {
            Debug.debug0(2, "MDB: not initialized");
            return;
        }
        try (Statement statement = connection.createStatement()) {
            statement.setQueryTimeout(5);

            String sql = "UPDATE " + METADATA_TABLE_NAME + " SET status=1";
            statement.executeUpdate(sql);

            resetNewMessageCount();
            if (listener != null) {
                listener.newMessage(newMessageCount, getUnopenedMessageCount(), getMessageCount());
            }
        } catch (SQLException e) {
            Debug.exception(e);
        }
    }

    /**
     * deleteDb leaves the object uninitialized, so the counts sent to the listener here are all 0,
     * and enable must be called again before any data can be stored.
     */
    public void reset() {
        if (!initialized) {
            Debug.debug0(2, "MDB: not initialized");
            return;
        }

        deleteDb();

        resetNewMessageCount();
        if (listener != null) {
            listener.newMessage(newMessageCount, getUnopenedMessageCount(), getMessageCount());
        }
    }

    /**
     * The driver class is loaded by name so that the sqlite JDBC driver is registered with
     * DriverManager before connecting. The file path comes from fileStorage for this personality.
     * initialized becomes true only once the connection succeeds, so any of the three caught
     * failures leaves it false.
     */
    private void createDbConnection() {
        Debug.debug0(8, "MDB: initDb");

        try {
            Class.forName("org.sqlite.JDBC");
            File sqlfile = fileStorage.getMessageDbFile(personality);
            String file = sqlfile.getCanonicalPath();
            Debug.debug1(8, "MDB: message db file: ", file);
            connection = DriverManager.getConnection("jdbc:sqlite:" + file);
            initialized = true;
        } catch (ClassNotFoundException e) {
            Debug.exception(e);
        } catch (IOException e) {
            Debug.exception(e);
        } catch (SQLException e) {
            Debug.exception(e);
        }
    }

    /**
     * IF NOT EXISTS makes this safe to run on each enable: existing tables and their rows are
     * kept, and only missing tables are created.
     */
    private void createTablesIfNeeded() {
        if (!initialized) {
            Debug.debug0(2, "MDB: not initialized");
            return;
        }

        try {
            Statement statement = connection.createStatement();
            statement.setQueryTimeout(5);

            String sql = "CREATE TABLE IF NOT EXISTS " + METADATA_TABLE_NAME
                    + " (mid INTEGER," + "msgfromid INTEGER," + "msgfrom TEXT," + "msggroupid INTEGER"
                    + ",msggroup TEXT," + "timestamp INTEGER," + "type INTEGER," + "status INTEGER,"
                    + "summary TEXT," + "total INTEGER," + "received INTEGER," + "opened INTEGER);";

            statement.executeUpdate(sql);

            sql = "CREATE TABLE IF NOT EXISTS " + MESSAGE_TABLE_NAME
                    + " (mid INTEGER," + "senderid INTEGER," + "sender TEXT," + "receiverGroupId INTEGER,"
                    + "receiverGroup TEXT," + "timestamp INTEGER," + "type INTEGER," + "message TEXT," + "image TEXT);";

            statement.executeUpdate(sql);

            sql = "CREATE TABLE IF NOT EXISTS " + MESSAGE_RECEIVERS_TABLE_NAME + " (mid INTEGER," + "uid INTEGER,"
                    + "username TEXT);";

            statement.executeUpdate(sql);

            Debug.debug0(8, "MDB: created db tables");
        } catch (SQLException e) {
            Debug.exception(e);
        }
    }

    /**
     * Closes any open connection, opens a fresh one, drops all three tables, then closes again.
     * Whether or not it succeeds, the object ends up with initialized false. If the reconnect
     * fails, no tables are dropped.
     */
    private void deleteDb() {
        Debug.debug0(2, "MDB: deleteDb");
        if (initialized) {
            try {
                // The flag is cleared before close so that even a failed close leaves the object
                // marked uninitialized, and the reconnect below always runs.
                initialized = false;
                connection.close();
                connection = null;
            } catch (Exception e) {
                Debug.exception(e);
            }
        }
        createDbConnection();
        if (initialized) {
            try {
                Statement statement = connection.createStatement();
                statement.setQueryTimeout(5);
                String sql = "DROP TABLE IF EXISTS " + METADATA_TABLE_NAME;
                statement.executeUpdate(sql);
                sql = "DROP TABLE IF EXISTS " + MESSAGE_TABLE_NAME;
                statement.executeUpdate(sql);
                sql = "DROP TABLE IF EXISTS " + MESSAGE_RECEIVERS_TABLE_NAME;
                statement.executeUpdate(sql);

                initialized = false;
                connection.close();
                connection = null;
            } catch (Exception e) {
                Debug.exception(e);
            }
        }
    }

    /**
     * Receives the in-memory new-message count, the number of rows with status 0, and the total
     * row count, in that order.
     */
    public static interface Listener {
        public void newMessage(int newCount, int unopenedCount, int totalCount);
    }

}
