/*
 * Keeps a newest-first list of call history entries in memory, mirrors it into a SQLite database
 * chosen per personality, and exposes the list to Swing views through a one-column TableModel.
 * enable() must run first: it opens the database, imports any old serialized history file, then
 * loads the stored rows into the list. Until the connection is opened, each DB helper only logs
 * and returns, because it tests the initialized flag. addEntry and the delete methods change the
 * list and the database together, then send TableModelEvents to the listeners held on the inner
 * model. addEntry does its work later on the Swing event thread, while deleteEntry and
 * deleteAllEntries run on the caller's thread.
 */
package com.milalia.eptt.desktop.app;

import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.platform.CallHist;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.dispatchcommon.FileStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * The callHistory list is the single store behind the inner table model, getListIndex and the add
 * and delete methods, so all of them see the same rows in the same order.
 */
public final class RealCallHistory implements CallHist {
    /**
     * The cap is enforced only in addEntry, which trims before inserting; loadDbIntoMemory reads
     * every stored row without checking it.
     */
    public static final int CALL_HISTORY_SIZE = 25;

    // Call history is a FIFO list with a max size on entries.
    private LinkedList<RealCallHistEntry> callHistory =
        new LinkedList<RealCallHistEntry>();
    /**
     * Inner, non-static instance so its methods read callHistory directly; its public listeners
     * list is walked by the outer methods to send change events.
     */
    private CallHistoryModelTable callHistoryModelTable =
        new CallHistoryModelTable();

    /**
     * Supplies both the old serialized history file and the SQLite file, each looked up by the
     * personality string.
     */
    private FileStorage fileStorage = null;
    private String personality = null;
    /**
     * Opened by initDb and left as is by reset, which only drops the reference.
     */
    private Connection connection = null;
    /**
     * Set to true only after the connection is obtained; every DB helper except
     * convertOldHistoryToNew returns early while it is false.
     */
    private boolean initialized = false;


    /**
     * Only stores the arguments; no file or database work happens until enable() is called.
     */
    public RealCallHistory(final FileStorage fileStorage,
                           final String personality) {
        this.fileStorage = fileStorage;
        this.personality = personality;
    }

    /**
     * The order matters: initDb must open the connection before the import writes rows, and the
     * import must finish before loading so that imported entries appear in memory. Once initDb has
     * opened the connection, later calls do nothing until reset() clears the flag.
     */
    public final void enable() {
        Debug.debug1(8, "RCH: enable, initialized=", initialized);

        if (!initialized) {
            // Create or open DB
            initDb();

            // Look for old history file and move its entries to DB.
            convertOldHistoryToNew();

            // Restore history from DB to memory
            loadDbIntoMemory();
        }
    }

    /**
     * deleteDb runs while the flag is still true so the tables are really dropped; clearing the
     * flag afterwards makes the next enable() reopen the file and recreate the tables.
     */
    public final void reset() {
        // Clear memory and drop DB tables
        callHistory.clear();
        deleteDb();
        connection = null;
        initialized = false;
    }

    public final CallHistoryModelTable getCallHistoryModelTable() {
        return callHistoryModelTable;
    }

    /**
     * Reads column 0 of the model row; a negative index or one at or past the list size makes
     * LinkedList.get throw IndexOutOfBoundsException, which is swallowed so the caller gets null.
     */
    public final CallHistEntry getValueAt(final int index) {
        CallHistEntry r = null;
        try {
            r = (CallHistEntry) callHistoryModelTable.getValueAt(index, 0);
        } catch (IndexOutOfBoundsException ex) {
        }
        return r;
    }

    /**
     * Linear scan with the timestamp used as the entry key; if two entries share a timestamp, the
     * first one, the newer, is returned, and -1 means no match.
     */
    public final int getListIndex(final long timestamp) {
        ListIterator li = callHistory.listIterator();
        while (li.hasNext()) {
            int idx = li.nextIndex();
            RealCallHistEntry entry = (RealCallHistEntry) li.next();
            if (entry != null && entry.timestamp == timestamp) {
                return idx;
            }
        }
        return -1;
    }

    /**
     * Always returns true at once, because the list and database are changed later on the event
     * thread; a read straight after this call may not yet see the new entry.
     */
    @Override
    public final boolean addEntry(final CallHistEntry entry) {
        Debug.debug6(8, "RCH: addEntry: ",
                     " duration=", entry.duration,
                     " time=", entry.timestamp,
                     " type=", entry.callType);

        // Running the change inside invokeLater keeps list changes and listener calls on the Swing
        // event thread, where table views read the model.
        SwingUtilities.invokeLater(
            new Runnable() {
                @Override
                public void run() {
                    // Remove oldest entries if the history is full
                    while (callHistory.size() >= CALL_HISTORY_SIZE) {
                        CallHistEntry oldest = callHistory
                            .get(CALL_HISTORY_SIZE - 1);
                        // The database row is found through the list entry's timestamp, so this
                        // must be read before the entry is removed from the list.
                        deleteEntryInDbByTimestamp(oldest.timestamp);
                        callHistory.remove(CALL_HISTORY_SIZE - 1);
                        ListIterator li = callHistoryModelTable
                                              .listeners.listIterator();
                        while (li.hasNext()) {
                            TableModelListener l =
                                        (TableModelListener) li.next();
                            // One DELETE event for row 24 is sent after each single removal, so a
                            // view's row count stays in step with the list at every step.
                            l.tableChanged(new TableModelEvent(
                                callHistoryModelTable,
                                CALL_HISTORY_SIZE - 1, CALL_HISTORY_SIZE - 1,
                                TableModelEvent.ALL_COLUMNS,
                                TableModelEvent.DELETE));
                        }
                    }
                    // Save entry to DB
                    addEntryToDb(entry);
                    // Save entry to memory
                    callHistory.addFirst(new RealCallHistEntry(entry));
                    // Notify View layer to update
                    ListIterator li = callHistoryModelTable.listeners
                                          .listIterator();
                    while (li.hasNext()) {
                        TableModelListener l = (TableModelListener) li.next();
                        l.tableChanged(new TableModelEvent(
                            callHistoryModelTable,
                            0, 0,
                            TableModelEvent.ALL_COLUMNS,
                            TableModelEvent.INSERT));
                    }
                }
            }
        );
        return true;
    }

    /**
     * The list index is found before the database delete; the database row is removed even when
     * the entry is not in memory (index -1), and then no event is sent.
     */
    public final void deleteEntry(final long timestamp) {
        final int idx = getListIndex(timestamp);
        deleteEntryInDbByTimestamp(timestamp);
        // Remove from memory
        if (idx >= 0) {
            callHistory.remove(idx);
            ListIterator li = callHistoryModelTable.listeners.listIterator();
            while (li.hasNext()) {
                TableModelListener l = (TableModelListener) li.next();
                l.tableChanged(new TableModelEvent(
                    callHistoryModelTable,
                    idx, idx,
                    TableModelEvent.ALL_COLUMNS,
                    TableModelEvent.DELETE));
            }
        }
    }

    /**
     * Returns early when the list is empty, so in that case the database tables are left as they
     * are.
     */
    public final void deleteAllEntries() {
        Debug.debug0(8, "RCH: deleteAllEntries");
        final int sz = callHistory.size();
        if (sz <= 0) {
            return;
        }
        // Remove from memory
        callHistory.clear();
        // Reset DB table
        deleteDb();
        // Notify View layer to update
        ListIterator li = callHistoryModelTable.listeners.listIterator();
        // A single DELETE event covers every former row; with 25 entries it spans rows 0 to 24,
        // using the size saved before the clear.
        while (li.hasNext()) {
            TableModelListener l = (TableModelListener) li.next();
            l.tableChanged(new TableModelEvent(
                callHistoryModelTable,
                0, sz - 1,
                TableModelEvent.ALL_COLUMNS,
                TableModelEvent.DELETE));
        }
    }

    /* Exposes the call history through the TableModel interface
     */
    public class CallHistoryModelTable implements TableModel {
        @Override
        /**
         * Get row count
         *
         * @return the row count
         */
        public int getRowCount() {
            // The row count is the live list size, so a view sees a change as soon as the list
            // changes, even before the event arrives.
            return callHistory.size();
        }

        @Override
        /**
         * Get column count
         *
         * @return the column count
         */
        public int getColumnCount() {
            // A single column whose cell holds the whole entry object, so a renderer must draw all
            // call details from that object.
            return 1;
        }

        @Override
        /**
         * Get column  name
         *
         * @param columnIndex the index of column is valid for
         * @return the name of the column
         */
        public String getColumnName(final int columnIndex) {
            // Every column gets an empty header name.
            return "";
        }

        @Override
        /**
         * Get class type of the object held in the column
         * Will always return CallHistEntry as all call history entries
         * are held here.
         *
         * @param columnIndex - the index of column is valid for
         * @return class type
         */
        public Class<CallHistEntry> getColumnClass(final int columnIndex) {
            return CallHistEntry.class;
        }

        @Override
        /**
         * Is cell editable method
         *
         * @param rowIndex the row index the cell is located in
         * @param columnIndex  the column index the cell is located in.
         * @return always false, no cell can be edited.
         */
        public boolean isCellEditable(final int rowIndex,
                                      final int columnIndex) {
            return false;
        }

        @Override
        /**
         * Get value at table cell
         *
         * @param rowIndex the row index
         * @param columnIndex the column index
         * @return the call history entry
         */
        public Object getValueAt(final int rowIndex, final int columnIndex) {
            // columnIndex is ignored and the whole entry for the row is returned; a row outside 0
            // to size-1 throws IndexOutOfBoundsException, which the outer getValueAt catches.
            return callHistory.get(rowIndex);
        }

        /**
         * Does nothing, which fits isCellEditable always returning false.
         */
        @Override
        public void setValueAt(final Object value,
                               final int rowIndex, final int columnIndex) {
        }

        @Override
        public void addTableModelListener(final TableModelListener listener) {
            // A plain list, so a listener added twice is kept twice and receives each event twice.
            listeners.add(listener);
        }

        @Override
        public void removeTableModelListener(final TableModelListener l) {
            listeners.remove(l);
        }

        /**
         * Public so the outer class can walk it directly when sending events; the model itself
         * never sends any.
         */
        public List<TableModelListener> listeners =
                   new LinkedList<TableModelListener>();
    }


    /**
     * DB methods. Convert existing history file in old format to db.
     * */

    private void convertOldHistoryToNew() {
        // The old file holds an Integer count, then for each entry six objects in a fixed order:
        // endReason, a String array of usernames, a Long timestamp, callType, duration and a
        // Boolean mobileOriginated. The reads must follow that order, since any cast or read
        // failure stops the import.
        File f = fileStorage.getHistoryFile(personality);
        int count = 0;
        // No old file means nothing to import; the deletion below is skipped as well.
        if (!f.isFile()) {
            return;
        }
        ObjectInputStream ois = null;
        try {
            // Read objects back from file
            FileInputStream fis = new FileInputStream(f);
            ois = new ObjectInputStream(fis);
            // Number of objects
            int entries = ((Integer) ois.readObject()).intValue();
            for (int i = 0; i < entries; i++) {
                CallHistEntry entry = new CallHistEntry();
                entry.endReason = ((Integer) ois.readObject()).intValue();
                // old format stores participants as usernames only
                String[] participantNames = (String[]) ois.readObject();
                entry.timestamp = ((Long) ois.readObject()).longValue();
                entry.callType = ((Integer) ois.readObject()).intValue();
                entry.duration = ((Integer) ois.readObject()).intValue();
                entry.mobileOriginated = ((Boolean) ois.readObject())
                                         .booleanValue();
                // A null name array leaves participants null; otherwise each name becomes a
                // Participant carrying only a username, with the other fields left at their
                // defaults.
                if (participantNames != null) {
                    entry.participants =
                        new CallHistEntry.Participant[participantNames.length];
                    for (int idx = 0; idx < participantNames.length; ++idx) {
                        entry.participants[idx] =
                            new CallHistEntry.Participant();
                        entry.participants[idx].username =
                            participantNames[idx];
                    }
                }
                // Each entry is written as soon as it is read, so entries read before a failure
                // stay in the database.
                addEntryToDb(entry);
                count++;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            if (ois != null) {
                ois.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // The old file is deleted whether or not every entry was read, so the import is tried only
        // once.
        f = fileStorage.getHistoryFile(personality);
        if (f != null) {
            f.delete();
        }
        // count is the number of entries handed to addEntryToDb, not a count of rows confirmed
        // written.
        Debug.debug1(1,
                     "RCH: converted rows from old to new db: ", count);
    }

    private void initDb() {
        try {
            // Loads the SQLite JDBC driver class by name; if it is missing, the
            // ClassNotFoundException is printed and initialized stays false.
            Class.forName("org.sqlite.JDBC");
            File dbFile = fileStorage.getHistoryDbFile(personality);
            String dbStr = dbFile.getCanonicalPath();
            Debug.debug1(8, "RCH: call history db file: ", dbStr);
            // The URL is built from the canonical path of the personality's database file; the
            // SQLite driver creates the file if it does not exist.
            connection = DriverManager.getConnection("jdbc:sqlite:" + dbStr);
            // The flag is set before createTablesIfNeeded because that method returns early when
            // it is false; set after it, the tables would never be created.
            initialized = true;

            // Check that all tables exist
            createTablesIfNeeded();
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * IF NOT EXISTS lets this run on every open without touching existing data.
     */
    private void createTablesIfNeeded() {
        if (!initialized) {
            Debug.debug0(2, "RCH: not initialized");
            return;
        }

        try {
            Statement statement = connection.createStatement();
            // The timeout is in seconds, as in every statement in this class.
            statement.setQueryTimeout(5);

            // chid is INTEGER PRIMARY KEY, so SQLite treats it as the rowid; Participants rows
            // point back to it through their own chid column, with no declared key.
            statement.executeUpdate(
                "CREATE TABLE IF NOT EXISTS CallHistory "
                + "(chid INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "callType INTEGER,"
                + "callAnswerType INTEGER,"
                + "mobileOriginated INTEGER,"
                + "missed INTEGER,"
                + "endReason INTEGER,"
                + "duration INTEGER,"
                + "timestamp INTEGER,"
                + "groupId INTEGER,"
                + "groupName STRING,"
                + "originatorUid INTEGER,"
                + "originatorUsername TEXT,"
                + "originatorFirstname TEXT,"
                + "originatorLastname TEXT,"
                + "originatorPhonenumber TEXT"
                + ");"
            );

            statement.executeUpdate(
                "CREATE TABLE IF NOT EXISTS Participants "
                + "(chid INTEGER,"
                + "uid INTEGER,"
                + "username TEXT,"
                + "firstname TEXT,"
                + "lastname TEXT,"
                + "phonenumber TEXT"
                + ");"
            );

            Debug.debug0(8, "RCH: created db tables");
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Drops both tables, removing every stored entry and participant; nothing here creates them
     * again.
     */
    private void deleteDb() {
        if (!initialized) {
            Debug.debug0(2, "RCH: not initialized");
            return;
        }

        try {
            Statement statement = connection.createStatement();
            statement.setQueryTimeout(5);

            statement.executeUpdate(
                "DROP TABLE IF EXISTS CallHistory");
            statement.executeUpdate(
                "DROP TABLE IF EXISTS Participants");
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Booleans are stored as 1 or 0, null strings as empty strings, and a null originator as uid 0
     * with empty text. On reload an originator comes back only when its username is non-empty, so
     * an originator with a null username returns as null.
     */
    private void addEntryToDb(final CallHistEntry entry) {
        if (!initialized) {
            Debug.debug0(2, "RCH: not initialized");
            return;
        }

        try {
            String cmd = "INSERT INTO CallHistory"
                       + "(callType,"
                       + "callAnswerType,"
                       + "mobileOriginated,"
                       + "missed,"
                       + "endReason,"
                       + "duration,"
                       + "timestamp,"
                       + "groupId,"
                       + "groupName,"
                       + "originatorUid,"
                       + "originatorUsername,"
                       + "originatorFirstname,"
                       + "originatorLastname,"
                       + "originatorPhonenumber"
                       + ") VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            // RETURN_GENERATED_KEYS gives back the new chid, which each participant row needs.
            PreparedStatement statement = connection.prepareStatement(
                cmd, Statement.RETURN_GENERATED_KEYS);
            statement.setQueryTimeout(5);

            statement.setLong(1, entry.callType);
            statement.setLong(2, entry.callAnswerType);
            statement.setInt(3, entry.mobileOriginated ? 1 : 0);
            statement.setInt(4, entry.missed ? 1 : 0);
            statement.setLong(5, entry.endReason);
            statement.setLong(6, entry.duration);
            statement.setLong(7, entry.timestamp);
            statement.setLong(8, entry.groupId);
            statement.setString(9,
                (entry.groupName != null) ? entry.groupName : "");
            statement.setLong(10,
                (entry.originator != null) ? entry.originator.userId : 0);
            statement.setString(11,
                (entry.originator != null
                    && entry.originator.username != null)
                       ? entry.originator.username : "");
            statement.setString(12,
                (entry.originator != null
                    && entry.originator.firstName != null)
                       ? entry.originator.firstName : "");
            statement.setString(13,
                (entry.originator != null
                    && entry.originator.lastName != null)
                       ? entry.originator.lastName : "");
            statement.setString(14,
                (entry.originator != null
                    && entry.originator.phoneNumber != null)
                       ? entry.originator.phoneNumber : "");

            Debug.debug1(32, "RCH: Add new entry to db: ", cmd);
            statement.executeUpdate();
            ResultSet rs = statement.getGeneratedKeys();
            // The first generated key is the chid of the row just inserted.
            rs.next();
            int newrowid = rs.getInt(1);

            if (entry.participants != null) {
                // Add participants
                cmd = "INSERT INTO Participants VALUES(?,?,?,?,?,?)";
                PreparedStatement participantStatement =
                    connection.prepareStatement(cmd);
                participantStatement.setQueryTimeout(5);
                for (int i = 0; i < entry.participants.length; i++) {
                    // One prepared statement is reused; all six parameters are set again for each
                    // participant, so nothing from the previous row is carried over.
                    participantStatement.setInt(1, newrowid);
                    participantStatement.setLong(2,
                        entry.participants[i].userId);
                    participantStatement.setString(3,
                        entry.participants[i].username != null
                            ? entry.participants[i].username : "");
                    participantStatement.setString(4,
                        entry.participants[i].firstName != null
                            ? entry.participants[i].firstName : "");
                    participantStatement.setString(5,
                        entry.participants[i].lastName != null
                            ? entry.participants[i].lastName : "");
                    participantStatement.setString(6,
                        entry.participants[i].phoneNumber != null
                            ? entry.participants[i].phoneNumber : "");
                    Debug.debug1(32,
                                 "RCH: Add participant to db: ", cmd);
                    participantStatement.executeUpdate();
                }
            }
            Debug.debug0(8, "RCH: Added new entry to db");
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Appends rows in timestamp DESC order, so index 0 is the newest, matching addEntry's
     * addFirst. The list is not cleared first; enable() calls this only while the flag is false,
     * and reset() clears the list.
     */
    private void loadDbIntoMemory() {
        if (!initialized) {
            Debug.debug0(2, "RCH: not initialized");
            return;
        }

        try {
            Statement statement = connection.createStatement();
            statement.setQueryTimeout(5);

            ResultSet rs = statement
                .executeQuery("SELECT * FROM CallHistory ORDER by timestamp "
                              + "DESC");
            while (rs.next()) {
                RealCallHistEntry entry = new RealCallHistEntry();
                entry.chid = rs.getInt("chid");
                entry.callType = rs.getInt("callType");
                entry.callAnswerType = rs.getInt("callAnswerType");
                // Stored 1 becomes true; any other value becomes false.
                entry.mobileOriginated = (rs.getInt("mobileOriginated") == 1);
                entry.missed = (rs.getInt("missed") == 1);
                entry.endReason = rs.getInt("endReason");
                entry.duration = rs.getInt("duration");
                entry.timestamp = rs.getLong("timestamp");
                entry.groupId = rs.getInt("groupId");
                String tmp = rs.getString("groupName");
                // Empty strings written by addEntryToDb for null values become null again here,
                // but only for the group and originator fields.
                if (tmp != null && tmp.length() > 0) {
                    entry.groupName = tmp;
                }
                // The uid is read first but kept only when a non-empty originator username makes
                // an originator object.
                int oid = rs.getInt("originatorUid");
                tmp = rs.getString("originatorUsername");
                if (tmp != null && tmp.length() > 0) {
                    entry.originator = new CallHistEntry.Participant();
                    entry.originator.userId = oid;
                    entry.originator.username = tmp;
                    tmp = rs.getString("originatorFirstname");
                    if (tmp != null && tmp.length() > 0) {
                        entry.originator.firstName = tmp;
                    }
                    tmp = rs.getString("originatorLastname");
                    if (tmp != null && tmp.length() > 0) {
                        entry.originator.lastName = tmp;
                    }
                    tmp = rs.getString("originatorPhonenumber");
                    if (tmp != null && tmp.length() > 0) {
                        entry.originator.phoneNumber = tmp;
                    }
                }
                callHistory.add(entry);
            }

            // Add participants based on ID
            ListIterator li = callHistory.listIterator();
            while (li.hasNext()) {
                RealCallHistEntry entry = (RealCallHistEntry) li.next();
                int entryCount = 0;
                // The count sizes the participants array before the rows are read; entries with no
                // participant rows keep participants null.
                ResultSet rcount = statement
                    .executeQuery("SELECT COUNT(chid) as count FROM "
                                  + "Participants WHERE chid="
                                  + entry.chid);
                if (rcount.next()) {
                    entryCount = rcount.getInt(1);
                }
                if (entryCount > 0) {
                    int idx = 0;
                    entry.participants =
                        new CallHistEntry.Participant[entryCount];
                    // Read in participants
                    ResultSet ps = statement
                        .executeQuery("SELECT * FROM Participants "
                                      + "WHERE chid="
                                      + entry.chid);
                    while (ps.next()) {
                        CallHistEntry.Participant p = new CallHistEntry
                                                          .Participant();
                        p.userId = ps.getInt("uid");
                        // Unlike the originator fields, empty participant strings are kept as
                        // empty strings, not turned back into null.
                        p.username = ps.getString("username");
                        p.firstName = ps.getString("firstname");
                        p.lastName = ps.getString("lastname");
                        p.phoneNumber = ps.getString("phonenumber");

                        entry.participants[idx++] = p;
                    }
                }
            }

        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        // Notify View layer to update
        SwingUtilities.invokeLater(
            new Runnable() {
                @Override
                public void run() {
                    ListIterator li = callHistoryModelTable.listeners
                                          .listIterator();
                    while (li.hasNext()) {
                        TableModelListener l =
                                    (TableModelListener) li.next();
                        l.tableChanged(new TableModelEvent(
                            callHistoryModelTable, 0, 0,
                            TableModelEvent.ALL_COLUMNS,
                            TableModelEvent.INSERT));
                    }
                }
            }
        );
    }

    /**
     * Only the first row matching the timestamp is deleted. Because chid is the rowid, the same
     * number removes that row's participants.
     */
    private void deleteEntryInDbByTimestamp(final long timestamp) {
        if (!initialized) {
            Debug.debug0(2, "RCH: not initialized");
            return;
        }

        try {
            Statement statement = connection.createStatement();
            statement.setQueryTimeout(5);

            ResultSet rs = statement
                .executeQuery("SELECT rowid FROM CallHistory WHERE "
                              + "timestamp=" + timestamp);
            if (rs.next()) {
                int rowid = rs.getInt("rowid");
                Debug.debug1(8, "RCH: delete call history id: ",
                             rowid);

                // Delete entry
                statement.executeUpdate("DELETE FROM CallHistory "
                            + "WHERE rowid=" + rowid);

                // Delete associated participants
                statement.executeUpdate("DELETE FROM Participants "
                            + "WHERE chid=" + rowid);
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    /* This is the internal structure of a call history entry */
    static final class RealCallHistEntry extends CallHistEntry {
        // DB row id, only used locally within this client
        public int chid = -1;

        /**
         * Used when loading, where every field is filled in afterwards; chid stays -1 until set.
         */
        public RealCallHistEntry() {}
        /**
         * Copies each field by assignment, so originator and the participants array are shared
         * with the source entry; chid stays -1 because the source has no database id.
         */
        public RealCallHistEntry(final CallHistEntry e) {
            callType = e.callType;
            callAnswerType = e.callAnswerType;
            mobileOriginated = e.mobileOriginated;
            missed = e.missed;
            endReason = e.endReason;
            duration = e.duration;
            timestamp = e.timestamp;
            originator = e.originator;
            participants = e.participants;
            groupId = e.groupId;
            groupName = e.groupName;
        }
    }
}
