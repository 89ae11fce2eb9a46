/*
 * Keeps a newest-first list of call history entries in memory, mirrored in an SQLite file with a
 * CallHistory table and a Participants table linked by chid, and shows that list to Swing as a
 * one-column table model. enable opens the file, trims it to the 100 newest rows by timestamp and
 * loads them. Until then, and after close, reset or deleteAllEntries, the query helpers only log
 * and return, while the in-memory list still changes. An addition goes to the database first, then
 * to the front of the list, and the list is then trimmed to 100. Table listeners hear of changes
 * on the Swing event thread.
 */
package com.milalia.eptt.dispatchcommon;

import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.platform.Debug;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public final class RealCallHistory {
    /**
     * Cap used both for the in-memory list (trimCallHistory) and for stored rows (trimDb).
     */
    private static final int CALL_HIST_ENTRIES_MAX = 100;

    // database data
    private File dbFile = null;
    private Connection connection = null;
    /**
     * True only while a connection is open; each query helper checks it and skips its work when
     * false, so the list can change while the file does not.
     */
    private boolean initialized = false;

    private int cid = 0;
    private int uid = 0;

    // call history data
    private ArrayList<RealCallHistEntry> callHistory = new ArrayList<RealCallHistEntry>();
    /**
     * Reads callHistory directly, so it always shows the current list, whatever events have been
     * posted.
     */
    private final CallHistoryModelTable callHistoryModelTable = new CallHistoryModelTable();
    /**
     * Set by enable even when the database could not be opened.
     */
    private boolean hasLoadedDbIntoMemory = false;

    /*
     * public api
     */

    public RealCallHistory(File dbFile) {
        this.dbFile = dbFile;
    }

    /**
     * The desktop program keeps one history file per personality.
     */
    public RealCallHistory(FileStorage fileStorage, String personality) {
        this(fileStorage.getHistoryDbFile(personality));
    }

    /**
     * Does nothing while a connection is open, so a repeated call is harmless; after close or
     * reset it reopens or recreates the file and reloads it. The INSERT event names only row 0,
     * whatever the number of rows loaded.
     */
    public final void enable() {
        Debug.debug0(8, "RCH: enable for " + cid + "-" + uid + ", initialized=" + initialized);
        if (!initialized) {
            initDb();
            trimDb();
            // The list is cleared only when the open succeeded, so loadDbIntoMemory does not
            // append stored rows after ones already held; when the open fails the list is kept as
            // it was.
            if (initialized) {
                callHistory.clear();
            }
            loadDbIntoMemory();
            hasLoadedDbIntoMemory = true;
            fireTableChanged(0, 0, TableModelEvent.INSERT);
        }
    }

    /**
     * Empties the list and closes and deletes the file without telling table listeners; later
     * additions stay in memory only, until enable creates a fresh file.
     */
    public final void reset() {
        callHistory.clear();
        deleteDb();
    }

    public final void close() {
        if (connection != null) {
            try {
                connection.close();
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
            connection = null;
        }
        initialized = false;
    }

    public final int getCount() {
        return callHistory.size();
    }

    /**
     * Returns the live list itself, so changes made through it reach neither the database nor the
     * listeners.
     */
    public final ArrayList getCallHistory() {
        return callHistory;
    }

    /**
     * Example: with 100 entries, offset 95 and size 10 give last = 105, clipped to 100, so 5
     * entries; an offset at or past the count gives an empty list.
     */
    public final ArrayList getCallHistory(int offset, int size) {
        ArrayList subHistory = new ArrayList(size);
        int historySize = callHistory.size();
        if (historySize > offset) {
            int last = offset + size;
            if (last > historySize) {
                last = historySize;
            }
            for (int i = offset; i < last; i++) {
                subHistory.add(callHistory.get(i));
            }
        }
        return subHistory;
    }

    /**
     * Index 0 holds the newest entry; on an empty list getFirst throws NoSuchElementException.
     */
    public final RealCallHistEntry getMostRecentCall() {
        return callHistory.getFirst();
    }

    /**
     * Linear scan that returns the first entry with this callid, or null.
     */
    public final RealCallHistEntry getEntry(int callid) {
        for (RealCallHistEntry callEntry : callHistory) {
            if (callEntry.callid == callid) {
                return callEntry;
            }
        }
        return null;
    }

    /**
     * The entry reaches memory and is counted even when the database insert was skipped or failed,
     * and the result is true in every case. The new in-memory entry keeps chid -1 because the copy
     * constructor takes no chid.
     */
    public final boolean addEntry(CallHistEntry callEntry) {
        Debug.debug0(8,
                "RCH: addEntry: callid=" + callEntry.callid
                + " duration=" + callEntry.duration
                + " time=" + callEntry.timestamp
                + " type=" + callEntry.callType);
        addEntryToDb(callEntry);
        callHistory.addFirst(new RealCallHistEntry(callEntry));
        trimCallHistory();
        fireTableChanged(0, 0, TableModelEvent.INSERT);
        return true;
    }

    /**
     * Removes the first in-memory entry with this callid and the first stored row with it, and
     * posts no table event. The break right after remove is needed, since going on with the
     * for-each loop after changing the list would throw ConcurrentModificationException.
     */
    public final void deleteEntry(int callid) {
        for (RealCallHistEntry callEntry : callHistory) {
            if (callEntry.callid == callid) {
                callHistory.remove(callEntry);
                break;
            }
        }
        deleteEntryInDbByCallid(callid);
    }

    public final void deleteAllEntries() {
        Debug.debug0(8, "RCH: deleteAllEntries");
        // The size is taken before clearing so that the DELETE event covers the old rows 0 to
        // size-1; nothing is posted when the list was already empty.
        int size = callHistory.size();
        callHistory.clear();
        deleteDb();
        if (size > 0) {
            fireTableChanged(0, size - 1, TableModelEvent.DELETE);
        }
    }

    /*
     * desktop api: the list as a one-column Swing table, row index = list index
     */

    public final CallHistoryModelTable getCallHistoryModelTable() {
        return callHistoryModelTable;
    }

    public final boolean getHasLoadedDbIntoMemory() {
        return hasLoadedDbIntoMemory;
    }

    public final CallHistEntry getValueAt(final int row) {
        // Out-of-range rows give null here, while the model table's getValueAt calls get directly
        // and throws.
        return row >= 0 && row < callHistory.size() ? callHistory.get(row) : null;
    }

    /**
     * Index of the newest entry with this timestamp, or -1 when none matches.
     */
    public final int getListIndex(final long timestamp) {
        for (int i = 0; i < callHistory.size(); i++) {
            if (callHistory.get(i).timestamp == timestamp) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The stored row is removed even when no entry for it is in memory.
     */
    public final void deleteEntry(final long timestamp) {
        // The index is looked up before the stored row goes; memory and database each remove their
        // own first match for the timestamp.
        int listIndex = getListIndex(timestamp);
        deleteEntryInDbByTimestamp(timestamp);
        if (listIndex >= 0) {
            callHistory.remove(listIndex);
            fireTableChanged(listIndex, listIndex, TableModelEvent.DELETE);
        }
    }

    /**
     * Row r is callHistory.get(r), the column index is ignored, and setValueAt discards edits.
     */
    public class CallHistoryModelTable implements TableModel {
        public int getRowCount() { return callHistory.size(); }
        public int getColumnCount() { return 1; }
        public String getColumnName(int i) { return ""; }
        public Class<CallHistEntry> getColumnClass(int i) { return CallHistEntry.class; }
        public boolean isCellEditable(int r, int c) { return false; }
        public Object getValueAt(int r, int c) { return callHistory.get(r); }
        public void setValueAt(Object aValue, int r, int c) {}

        public void addTableModelListener(TableModelListener l) { listeners.add(l); }
        public void removeTableModelListener(TableModelListener l) { listeners.remove(l); }
        /**
         * Public so that fireTableChanged can check it and walk it.
         */
        public List<TableModelListener> listeners = new LinkedList<TableModelListener>();
    }

    /**
     * Table listeners (the desktop's) hear of changes on the Swing thread; without any nothing is
     * posted.
     */
    private void fireTableChanged(final int first, final int last, final int type) {
        if (callHistoryModelTable.listeners.isEmpty()) {
            return;
        }
        // The Runnable reads the listener list when it runs, not when it is posted.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                for (TableModelListener l : callHistoryModelTable.listeners) {
                    l.tableChanged(new TableModelEvent(callHistoryModelTable, first, last, TableModelEvent.ALL_COLUMNS, type));
                }
            }
        });
    }

    /*
    * local api
    */

    private void initDb() {
        try {
            // Loading the driver class by name lets DriverManager find it for the jdbc:sqlite URL.
            Class.forName("org.sqlite.JDBC");

            // getCanonicalPath may throw IOException, which is caught below with initialized left
            // false.
            String path = dbFile.getCanonicalPath();
            Debug.debug1(8, "RCH: call history db file: ", Debug.beSensitive(path));
            connection = DriverManager.getConnection("jdbc:sqlite:" + path);
            // Set before createTablesIfNeeded, which returns at once while it is false; a failure
            // creating tables still leaves the connection open and initialized true.
            initialized = true;

            createTablesIfNeeded();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void createTablesIfNeeded() {
        if (!initialized) {
            Debug.debug0(2, "RCH: not initialized");
            return;
        }
        try {
            try (Statement stmt = connection.createStatement()) {
                stmt.setQueryTimeout(5);
                // IF NOT EXISTS makes repeated enable calls harmless on an existing file; the
                // autoincrement chid is the key that links participant rows and the recording
                // update.
                stmt.executeUpdate("CREATE TABLE IF NOT EXISTS CallHistory (" +
                                          "chid INTEGER PRIMARY KEY AUTOINCREMENT," +
                                          "callid INTEGER," +
                                          "callType INTEGER," +
                                          "callAnswerType INTEGER," +
                                          "mobileOriginated INTEGER," +
                                          "missed INTEGER," +
                                          "endReason INTEGER," +
                                          "duration INTEGER," +
                                          "timestamp INTEGER," +
                                          "groupId INTEGER," +
                                          "groupName TEXT," +
                                          "originatorUid INTEGER," +
                                          "originatorUsername TEXT," +
                                          "originatorFirstname TEXT," +
                                          "originatorLastname TEXT," +
                                          "originatorPhonenumber TEXT," +
                                          "voiceRecorderUuid TEXT," +
                                          "voiceRecorderKey BLOB," +
                                          "voiceRecorderNonce BLOB" +
                                          ");");

                // Participants has no key of its own and ties to a history row only through chid;
                // addEntryToDb inserts into it by position, so its column order matters.
                stmt.executeUpdate("CREATE TABLE IF NOT EXISTS Participants (chid INTEGER,uid INTEGER,username TEXT,firstname TEXT,lastname TEXT,phonenumber TEXT);");

                Debug.debug0(8, "RCH: created db tables");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void deleteDb() {
        // Closing first releases the connection and clears initialized before the file is removed.
        close();
        if (dbFile != null) {
            dbFile.delete();
        }
    }

    // doubles single quotes so a value can be placed inside an SQL string literal
    private static String escapeSql(String value) {
        // Example: O'Neil becomes O''Neil. Callers swap null for "" first, since replace on null
        // throws NullPointerException.
        return value.replace("'", "''");
    }

    private void addEntryToDb(CallHistEntry callEntry) {
        if (!initialized) {
            Debug.debug0(2, "RCH: not initialized");
            return;
        }
        try {
            try (Statement stmt = connection.createStatement()) {
                stmt.setQueryTimeout(5);
                // The phone number and recording columns are left out; the recording is set by a
                // later UPDATE and originatorPhonenumber stays NULL.
                String columnString = "callid,callType,callAnswerType,mobileOriginated,missed," +
                                              "endReason,duration,timestamp,groupId,groupName," +
                                              "originatorUid,originatorUsername,originatorFirstname,originatorLastname";
                // Booleans are stored as 1 or 0, and a missing group or originator as 0 and ''.
                String valuesString = callEntry.callid + "," +
                                              callEntry.callType + "," +
                                              callEntry.callAnswerType + "," +
                                              (callEntry.mobileOriginated ? 1 : 0) + "," +
                                              (callEntry.missed ? 1 : 0) + "," +
                                              callEntry.endReason + "," +
                                              callEntry.duration + "," +
                                              callEntry.timestamp + "," +
                                              ((callEntry.groupInfo != null) ? callEntry.groupInfo.groupId : 0) + "," +
                                              "'" + escapeSql((callEntry.groupInfo != null && callEntry.groupInfo.groupName != null) ? callEntry.groupInfo.groupName : "") + "'," +
                                              ((callEntry.originator != null) ? callEntry.originator.userId : 0) + "," +
                                              "'" + escapeSql((callEntry.originator != null && callEntry.originator.username != null) ? callEntry.originator.username : "") + "'," +
                                              "'" + escapeSql((callEntry.originator != null && callEntry.originator.firstName != null) ? callEntry.originator.firstName : "") + "'," +
                                              "'" + escapeSql((callEntry.originator != null && callEntry.originator.lastName != null) ? callEntry.originator.lastName : "") + "'";
                String sqlString = "INSERT INTO CallHistory(" + columnString + ") VALUES(" + valuesString + ")";
                Debug.debug1(32, "RCH: Add new entry to db: ", sqlString);
                stmt.executeUpdate(sqlString);
                int chid = 0;
                // The generated key is the new chid. If no key row comes back, getInt throws
                // SQLException, caught at the end, and participants and recording are skipped.
                try (ResultSet rs = stmt.getGeneratedKeys()) {
                    rs.next();
                    chid = rs.getInt(1);
                }

                // add participants if any
                if (callEntry.participants != null) {
                    for (int i = 0; i < callEntry.participants.size(); i++) {
                        // Positional values for chid, uid, username, firstname, lastname and
                        // phonenumber, the last always ''.
                        String pValues = chid + ","
                                                 + callEntry.participants.get(i).userId + ","
                                                 + "'" + escapeSql(callEntry.participants.get(i).username != null ? callEntry.participants.get(i).username : "") + "',"
                                                 + "'" + escapeSql(callEntry.participants.get(i).firstName != null ? callEntry.participants.get(i).firstName : "") + "',"
                                                 + "'" + escapeSql(callEntry.participants.get(i).lastName != null ? callEntry.participants.get(i).lastName : "") + "',"
                                                 + "''";
                        sqlString = "INSERT INTO Participants VALUES(" + pValues + ")";
                        Debug.debug1(32, "RCH: Add participant to db: ", sqlString);
                        stmt.executeUpdate(sqlString);
                    }
                }

                // add recording info if any
                if (callEntry.voiceRecorderUuid != null) {
                    Debug.debug1(8, "RCH: Update entry with call recording info: ", callEntry.voiceRecorderUuid);
                    // A prepared statement binds the UUID text and the raw key and nonce bytes,
                    // which the string-built insert cannot hold.
                    try (PreparedStatement prepStmt = connection.prepareStatement("UPDATE CallHistory SET voiceRecorderUuid=?,voiceRecorderKey=?,voiceRecorderNonce=? WHERE chid=?")) {
                        prepStmt.setQueryTimeout(5);
                        prepStmt.setString(1, callEntry.voiceRecorderUuid.toString());
                        prepStmt.setBytes(2, callEntry.voiceRecorderKey);
                        prepStmt.setBytes(3, callEntry.voiceRecorderNonce);
                        prepStmt.setInt(4, chid);
                        prepStmt.executeUpdate();
                    }
                }

                Debug.debug0(8, "RCH: Added new entry to db");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void trimCallHistory() {
        // Example: after addEntry puts a 101st entry at the front, one pass deletes by the oldest
        // entry's callid and leaves 100.
        while (callHistory.size() > CALL_HIST_ENTRIES_MAX) {
            deleteEntry(callHistory.getLast().callid);
        }
    }

    private void trimDb() {
        if (!initialized) {
            Debug.debug0(2, "RCH: not initialized");
            return;
        }
        try {
            try (Statement stmt = connection.createStatement()) {
                // Keeps the rows with the 100 largest timestamps, ranked by timestamp rather than
                // by chid.
                String sqlString = "DELETE FROM CallHistory WHERE chid NOT IN (SELECT chid FROM CallHistory ORDER by timestamp DESC LIMIT " + CALL_HIST_ENTRIES_MAX + ")";
                stmt.executeUpdate(sqlString);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void loadDbIntoMemory() {
        if (!initialized) {
            Debug.debug0(2, "RCH: not initialized");
            return;
        }
        try {
            try (Statement stmt = connection.createStatement()) {
                stmt.setQueryTimeout(5);
                // Newest first, so index 0 is the newest, matching addFirst in addEntry.
                try (ResultSet rs = stmt.executeQuery("SELECT * FROM CallHistory ORDER by timestamp DESC")) {
                    while (rs.next()) {
                        RealCallHistEntry callEntry = new RealCallHistEntry();
                        callEntry.chid = rs.getInt("chid");
                        callEntry.callid = rs.getInt("callid");
                        callEntry.callType = rs.getInt("callType");
                        callEntry.callAnswerType = rs.getInt("callAnswerType");
                        callEntry.mobileOriginated = rs.getInt("mobileOriginated") == 1;
                        callEntry.missed = rs.getInt("missed") == 1;
                        callEntry.endReason = rs.getInt("endReason");
                        callEntry.duration = rs.getInt("duration");
                        callEntry.timestamp = rs.getLong("timestamp");
                        int groupId = rs.getInt("groupId");
                        // Group info is rebuilt only for callType 1 rows with a nonzero groupId;
                        // the other group fields come back as 0 or null.
                        if (callEntry.callType == 1
                                    && groupId != 0) {
                            String groupName = rs.getString("groupName");
                            callEntry.groupInfo = new CallHistEntry.GroupInfo(groupId, groupName, 0, null, 0, null);
                        }
                        int originatorUid = rs.getInt("originatorUid");
                        String originatorUsername = rs.getString("originatorUsername");
                        // An empty or null username means no originator was stored; the recording
                        // fields are read for every row.
                        if (originatorUsername != null && originatorUsername.length() > 0) {
                            String originatorFirstName = rs.getString("originatorFirstname");
                            // Null and empty names both become "".
                            if (originatorFirstName == null || originatorFirstName.length() <= 0) {
                                originatorFirstName = "";
                            }
                            String originatorLastName = rs.getString("originatorLastname");
                            if (originatorLastName == null || originatorLastName.length() <= 0) {
                                originatorLastName = "";
                            }
                            callEntry.originator = new CallHistEntry.Participant(originatorUid, originatorUsername, originatorFirstName, originatorLastName);
                        }
                            String uuidString = rs.getString("voiceRecorderUuid");
                            if (uuidString != null && uuidString.length() > 0) {
                                callEntry.voiceRecorderUuid = UUID.fromString(uuidString);
                            }
                            try {
                                // available() is taken as the whole blob length; a null or empty
                                // stream leaves the field null.
                                InputStream binaryStream = rs.getBinaryStream("voiceRecorderKey");
                                if (binaryStream != null && binaryStream.available() > 0) {
                                    callEntry.voiceRecorderKey = new byte[binaryStream.available()];
                                    binaryStream.read(callEntry.voiceRecorderKey);
                                }
                                binaryStream = rs.getBinaryStream("voiceRecorderNonce");
                                if (binaryStream != null && binaryStream.available() > 0) {
                                    callEntry.voiceRecorderNonce = new byte[binaryStream.available()];
                                    binaryStream.read(callEntry.voiceRecorderNonce);
                                }
                            } catch (IOException e) {
                                Debug.exception(e);
                            }
                        // Appended in query order, which keeps the list newest first.
                        callHistory.add(callEntry);
                    }
                }

                // read associated participants if any
                for (RealCallHistEntry callEntry : callHistory) {
                    callEntry.participants = new ArrayList<CallHistEntry.Participant>();
                    try (ResultSet rs = stmt.executeQuery("SELECT * FROM Participants WHERE chid=" + callEntry.chid)) {
                        while (rs.next()) {
                            int uid = rs.getInt("uid");
                            String username = rs.getString("username");
                            String firstName = rs.getString("firstname");
                            if (firstName == null || firstName.length() <= 0) {
                                firstName = "";
                            }
                            String lastName = rs.getString("lastname");
                            if (lastName == null || lastName.length() <= 0) {
                                lastName = "";
                            }
                            callEntry.participants.add(new CallHistEntry.Participant(uid, username, firstName, lastName));
                        }
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes only the first stored row with this callid, together with its participant rows; when
     * no row matches, nothing changes.
     */
    private void deleteEntryInDbByCallid(int callid) {
        if (!initialized) {
            Debug.debug0(2, "RCH: not initialized");
            return;
        }
        try {
            try (Statement stmt = connection.createStatement()) {
                try (ResultSet rs = stmt.executeQuery("SELECT rowid FROM CallHistory WHERE callid=" + callid)) {
                    if (rs.next()) {
                        int chid = rs.getInt("chid");
                        Debug.debug1(8, "RCH: delete call history id: ", chid);
                        stmt.executeUpdate("DELETE FROM CallHistory WHERE chid=" + chid);
                        stmt.executeUpdate("DELETE FROM Participants WHERE chid=" + chid);
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles only the first row with this timestamp, together with that row's participant rows.
     */
    private void deleteEntryInDbByTimestamp(long timestamp) {
        if (!initialized) {
            Debug.debug0(2, "RCH: not initialized");
            return;
        }
        try {
            try (Statement stmt = connection.createStatement()) {
                try (ResultSet rs = stmt.executeQuery("SELECT rowid FROM CallHistory WHERE timestamp=" + timestamp)) {
                    if (rs.next()) {
                        int chid = rs.getInt("chid");
                        Debug.debug1(8, "RCH: delete call history id: ", chid);
                        stmt.executeUpdate("DELETE FROM CallHistory WHERE chid=" + chid);
                        stmt.executeUpdate("DELETE FROM Participants WHERE chid=" + chid);
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /*
    * call history entry
    */
    public static final class RealCallHistEntry extends CallHistEntry {
        /**
         * -1 for entries made by either constructor until loadDbIntoMemory sets the stored key.
         */
        public int chid = -1;

        public RealCallHistEntry() {
        }

        /**
         * originator, the participants list and the key and nonce arrays are shared with the
         * source; groupInfo becomes a new GroupInfo built from the source's, and chid is not
         * copied.
         */
        public RealCallHistEntry(CallHistEntry callEntry) {
            this.callid = callEntry.callid;
            this.callType = callEntry.callType;
            this.callAnswerType = callEntry.callAnswerType;
            this.mobileOriginated = callEntry.mobileOriginated;
            this.missed = callEntry.missed;
            this.endReason = callEntry.endReason;
            this.duration = callEntry.duration;
            this.timestamp = callEntry.timestamp;
            this.originator = callEntry.originator;
            this.participants = callEntry.participants;
            if (callEntry.groupInfo != null) {
                this.groupInfo = new GroupInfo(callEntry.groupInfo);
            }
            this.voiceRecorderUuid = callEntry.voiceRecorderUuid;
            this.voiceRecorderKey = callEntry.voiceRecorderKey;
            this.voiceRecorderNonce = callEntry.voiceRecorderNonce;
        }
    }
}
