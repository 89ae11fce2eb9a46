/*
 * Keeps a per-personality call history in a SQLite database and mirrors it in an in-memory
 * newest-first list, which a one-column Swing table model exposes. enable() opens the database,
 * creates the tables, adds the recording columns when the field check fails, and loads every call
 * with its participants into the list. After that, addEntry, deleteEntry and deleteAllEntries
 * change both the database and the list, then send insert or delete events to the model's
 * listeners. Every database helper checks the initialized flag first. close(), reset() and
 * deleteAllEntries() clear that flag, so new rows reach only memory until enable() runs again.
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
import java.util.ListIterator;
import java.util.UUID;

import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public final class RealCallHistory
{
    /**
     * List position equals table row: index 0 is the newest call, because loading reads rows by
     * descending timestamp and addEntry inserts at the front.
     */
    private LinkedList<RealCallHistEntry> callHistory = new LinkedList<RealCallHistEntry>();
    /**
     * The inner model reads callHistory directly, so its row count and cells always reflect the
     * list as it is now.
     */
    private CallHistoryModelTable callHistoryModelTable = new CallHistoryModelTable();

    /**
     * Together with personality, this picks the database file; it is asked again on open and on
     * delete.
     */
    private FileStorage fileStorage = null;
    private String personality = null;
    /**
     * Null whenever the database is closed.
     */
    private Connection connection = null;
    /**
     * Becomes true only after a connection is obtained in initDb; close() resets it, and every
     * database helper returns early while it is false.
     */
    private boolean initialized = false;
    private boolean hasLoadedDbIntoMemory = false; // Set on the Swing thread once the DB contents have been loaded

    public RealCallHistory(FileStorage fileStorage, String personality)
    {
        this.fileStorage = fileStorage;
        this.personality = personality;
    }

    /**
     * Does nothing once initialized. If opening fails, the flag stays false, so the column check
     * is skipped and loadDbIntoMemory returns without loading or notifying.
     */
    public final void enable()
    {
        Debug.debug1(8, "RCH: enable, initialized=", initialized);
    	if (!initialized)
    	{
            initDb();
            // CREATE TABLE IF NOT EXISTS leaves an existing table's columns as they are, so a
            // database made without the recording columns needs them added by ALTER.
            if (initialized && !isFieldExist("CallHistory", "voiceRecorderUuid")) { addCallRecordingColumns(); }
            loadDbIntoMemory();
    	}
    }

    /**
     * Unlike deleteAllEntries, this empties the list and deletes the file without sending any
     * table event to listeners.
     */
    public final void reset()
    {
        callHistory.clear();
        deleteDb();
    }

    /**
     * With no connection open, this only clears the flag, so calling it twice does no harm.
     */
    public final void close()
    {
    	if (connection != null)
    	{
	        try { connection.close(); } catch (SQLException closeEx) { closeEx.printStackTrace(); }
	        connection = null;
    	}
        initialized = false;
    }

    public final CallHistoryModelTable getCallHistoryModelTable() { return callHistoryModelTable; }

    /**
     * Returns null for any row outside the list, negative rows included, because LinkedList.get
     * throws IndexOutOfBoundsException; with 3 entries, row 3 gives null.
     */
    public final CallHistEntry getValueAt(final int row)
    {
    	CallHistEntry value = null;
        try { value = (CallHistEntry)callHistoryModelTable.getValueAt(row, 0); }
        catch (IndexOutOfBoundsException ioobe) {}
        return value;
    }

    /**
     * Linear scan that returns the first match, so a duplicate timestamp yields the newer entry.
     * For timestamps [300, 200, 100], 200 gives 1 and 50 gives -1.
     */
    public final int getListIndex(final long timestamp)
    {
        RealCallHistEntry realCallHistEntry;

        ListIterator<RealCallHistEntry> li = callHistory.listIterator();
        int k;
        while (li.hasNext())
        {
        	k = li.nextIndex();
            if ((realCallHistEntry = li.next()) != null && realCallHistEntry.timestamp == timestamp) { return k; }
        }
        return -1;
    }

    /**
     * Returns true at once, before anything is stored, because the database write, the list insert
     * and the event all run later on the Swing thread. If the database is not initialized, the
     * entry still goes into the list.
     */
    public final boolean addEntry(final CallHistEntry entry)
    {
        Debug.debug6(8, "RCH: addEntry: ", " duration=", entry.duration, " time=", entry.timestamp, " type=", entry.callType);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                addEntryToDb(entry);
                // Entries added this way keep chid -1, since the generated key is not copied back;
                // deletion works by timestamp, so that does not matter there.
                callHistory.addFirst(new RealCallHistEntry(entry));
                ListIterator<TableModelListener> li = callHistoryModelTable.listeners.listIterator();
                TableModelListener l;
                // Row 0 in the insert event matches the addFirst just above.
                while (li.hasNext()) { (l = li.next()).tableChanged(new TableModelEvent(callHistoryModelTable, 0, 0, TableModelEvent.ALL_COLUMNS, TableModelEvent.INSERT)); }
            }
        });
        return true;
    }

    /**
     * Runs on the caller's thread. The index is found before the database delete, and only the
     * first list entry with this timestamp is removed and reported.
     */
    public final void deleteEntry(final long timestamp)
    {
        int listIndex = getListIndex(timestamp);
        deleteEntryInDbByTimestamp(timestamp);
        if (listIndex >= 0)
        {
            callHistory.remove(listIndex);
            ListIterator<TableModelListener> li = callHistoryModelTable.listeners.listIterator();
            TableModelListener l;
            while (li.hasNext()) { (l = li.next()).tableChanged(new TableModelEvent(callHistoryModelTable, listIndex, listIndex, TableModelEvent.ALL_COLUMNS, TableModelEvent.DELETE)); }
        }
    }

    /**
     * An empty list returns early, so in that case the database file is not deleted and no event
     * is sent.
     */
    public final void deleteAllEntries()
    {
    	Debug.debug0(8, "RCH: deleteAllEntries");
    	final int size;
    	if ((size = callHistory.size()) <= 0) { return; }
        callHistory.clear();
        // deleteDb closes the connection, so later addEntry calls update only the list until
        // enable() is called again.
        deleteDb();
        ListIterator<TableModelListener> li = callHistoryModelTable.listeners.listIterator();
        TableModelListener l;
        // For a size of 5, the event covers rows 0 to 4, the rows that existed before the clear.
        while (li.hasNext()) { (l = li.next()).tableChanged(new TableModelEvent(callHistoryModelTable, 0, size-1, TableModelEvent.ALL_COLUMNS, TableModelEvent.DELETE)); }
    }



    /**
     * Read-only, single-column model in which each cell is the whole entry object; edits are
     * ignored.
     */
    public class CallHistoryModelTable implements TableModel
    {
        //
        // implements TableModel
        //
        public int getRowCount() { return callHistory.size(); }
        public int getColumnCount() { return 1; }
        public String getColumnName(int i) { return ""; }
        public Class<CallHistEntry> getColumnClass(int i) { return CallHistEntry.class; }
        public boolean isCellEditable(int r, int c) { return false; }
        /**
         * The column is ignored, and row r is callHistory.get(r), which throws for a row out of
         * range.
         */
        public Object getValueAt(int r, int c) { Object value; return (value = callHistory.get(r)); }
        public void setValueAt(Object aValue, int r, int c) {}

        public void addTableModelListener(TableModelListener l) { listeners.add(l); }
        public void removeTableModelListener(TableModelListener l) { listeners.remove(l); }
        /**
         * Public so the outer class can loop over it to send its own events.
         */
        public List<TableModelListener> listeners = new LinkedList<TableModelListener>();
    } // end of CallHistoryModelTable


    /////////////////// Db related /////////////////


    private void initDb() // Call this in enable()
    {
        try
        {
            // Loads the SQLite JDBC driver so DriverManager can resolve the jdbc:sqlite URL; a
            // missing driver ends in the ClassNotFoundException catch.
            Class.forName("org.sqlite.JDBC");
            File dbFile = fileStorage.getHistoryDbFile(personality);
            final String dbPath = dbFile.getCanonicalPath();
            Debug.debug1(8, "RCH: call history db file: ", dbPath);
            connection = DriverManager.getConnection("jdbc:sqlite:" + dbPath);
            // Set before table creation, so a failure there is only logged and the flag stays
            // true.
            initialized = true;
            createTablesIfNeeded();
        }
        catch (ClassNotFoundException classNotFoundEx) { classNotFoundEx.printStackTrace(); }
        catch (IOException ioEx) { ioEx.printStackTrace(); }
        catch (SQLException sqlEx) { sqlEx.printStackTrace(); }
    }

    /**
     * Both statements use IF NOT EXISTS, so repeated calls leave existing tables and rows as they
     * are.
     */
    private void createTablesIfNeeded()
    {
        if (!initialized) { Debug.debug0(2, "RCH: not initialized"); return; }
        try
        {
            Statement statement;
            (statement = connection.createStatement()).setQueryTimeout(5);  // set timeout to 5 sec.
            // chid is the autoincrement key that links participants; the boolean fields are stored
            // as integers 0 or 1.
            statement.executeUpdate(
                "CREATE TABLE IF NOT EXISTS CallHistory ("
               + "chid INTEGER PRIMARY KEY AUTOINCREMENT,"
               + "callType INTEGER,"
               + "callAnswerType INTEGER,"
               + "mobileOriginated INTEGER,"
               + "missed INTEGER,"
               + "endReason INTEGER,"
               + "duration INTEGER,"
               + "timestamp INTEGER,"
               + "groupId INTEGER,"
               + "groupName TEXT,"

               + "originatorUid INTEGER,"
               + "originatorUsername TEXT,"
               + "originatorFirstname TEXT,"
               + "originatorLastname TEXT,"
               + "originatorPhonenumber TEXT,"

               + "voiceRecorderUuid TEXT,"
               + "voiceRecorderKey BLOB,"
               + "voiceRecorderNonce BLOB"
               + ");");
            // No key of its own: several rows share one chid, one row per participant of that
            // call.
            statement.executeUpdate(
                    "CREATE TABLE IF NOT EXISTS Participants ("
                   + "chid INTEGER,"
                   + "uid INTEGER,"
                   + "username TEXT,"
                   + "firstname TEXT,"
                   + "lastname TEXT,"
                   + "phonenumber TEXT"
                   + ");");

            Debug.debug0(8, "RCH: created db tables");
        }
        catch (SQLException sqlEx) { sqlEx.printStackTrace(); }
    }

    /**
     * Closes first so the connection no longer holds the file; the result of delete is not
     * checked.
     */
    private void deleteDb()
	{
		close();
		File dbFile = null;
		if ((dbFile = fileStorage.getHistoryDbFile(personality)) != null) { dbFile.delete(); }
	}

    /**
     * Inserts the call row, reads its generated chid, inserts one Participants row per participant
     * under that chid, then writes the recording fields to the same row.
     */
    private void addEntryToDb(final CallHistEntry entry)
    {
        if (!initialized) { Debug.debug0(2, "RCH: not initialized"); return; }
        try
        {
            // Phone number and recording columns are left out here; the recording columns are
            // filled by the UPDATE below.
            String entryCmd =
                    "INSERT INTO CallHistory(callType,callAnswerType,mobileOriginated,missed,endReason,duration,timestamp,"
                  + "groupId,groupName,"
                  + "originatorUid,originatorUsername,originatorFirstname,originatorLastname) VALUES("
                  + "?,?,?,?,?,?,?,?,?,?,?,?,?"
                  + ")";
            PreparedStatement statement;
            (statement = connection.prepareStatement(entryCmd)).setQueryTimeout(5);  // set timeout to 5 sec.
            statement.setLong(1, entry.callType);
            statement.setLong(2, entry.callAnswerType);
            // Stored as 1 or 0; loading maps only 1 back to true.
            statement.setInt(3, (entry.mobileOriginated) ? 1 : 0);
            statement.setInt(4, (entry.missed) ? 1 : 0);
            statement.setLong(5, entry.endReason);
            statement.setLong(6, entry.duration);
            statement.setLong(7, entry.timestamp);
            statement.setLong(8, entry.groupId);
            // Null becomes an empty string, and loading maps an empty groupName back to unset, so
            // a null name comes back as it went in.
            statement.setString(9, (entry.groupName != null) ? entry.groupName : "");
            // With no originator, uid 0 and an empty username are stored; loading skips creating
            // an originator when the username is empty.
            statement.setLong(10, (entry.originator != null) ? entry.originator.userId : 0);
            statement.setString(11, (entry.originator != null && entry.originator.username != null) ? entry.originator.username : "");
            statement.setString(12, (entry.originator != null && entry.originator.firstName != null) ? entry.originator.firstName : "");
            statement.setString(13, (entry.originator != null && entry.originator.lastName != null) ? entry.originator.lastName : "");
            Debug.debug1(32, "RCH: Add new entry to db: ", entryCmd);
            statement.executeUpdate();
            ResultSet result;
            (result = statement.getGeneratedKeys()).next();
            int chIdentity = result.getInt(1);
            result.close();
            statement.close();

            if (entry.participants != null)
            {
                // Five placeholders fill chid, uid, username, firstname and lastname in table
                // column order; the phone number is always stored as an empty string.
                String partCmd =
                        "INSERT INTO Participants VALUES("
                       + "?,?,?,?,?,"
                       + "''" // number
                       + ")";
                PreparedStatement partStatement;
                (partStatement = connection.prepareStatement(partCmd)).setQueryTimeout(5);  // set timeout to 5 sec.
                // One prepared statement is reused, with its parameters rebound for each
                // participant.
                for (int i = 0; i < entry.participants.size(); i++)
                {
                    partStatement.setInt(1, chIdentity);
                    partStatement.setLong(2, entry.participants.get(i).userId);
                    partStatement.setString(3, (entry.participants.get(i).username != null) ? entry.participants.get(i).username : "");
                    partStatement.setString(4, (entry.participants.get(i).firstName != null) ? entry.participants.get(i).firstName : "");
                    partStatement.setString(5, (entry.participants.get(i).lastName != null) ? entry.participants.get(i).lastName : "");
                    Debug.debug1(32, "RCH: Add participant to db: ", partCmd);
                    partStatement.executeUpdate();
                }
                partStatement.close();
            }

            // Runs only when a recorder UUID exists; the UUID is stored as text, and the key and
            // nonce as raw bytes.
            if (entry.voiceRecorderUuid != null) {
                Debug.debug1(8, "RCH: Update entry with call recording info: ", entry.voiceRecorderUuid);
                PreparedStatement updateStatement = connection.prepareStatement(
                        "UPDATE CallHistory SET voiceRecorderUuid=?,"
                        + "voiceRecorderKey=?,"
                        + "voiceRecorderNonce=? WHERE chid=?");
                updateStatement.setString(1, entry.voiceRecorderUuid.toString());
                updateStatement.setBytes(2, entry.voiceRecorderKey);
                updateStatement.setBytes(3, entry.voiceRecorderNonce);
                updateStatement.setInt(4, chIdentity);
                updateStatement.executeUpdate();
                updateStatement.close();
            }

            Debug.debug0(8, "RCH: Added new entry to db");

        }
        catch (SQLException sqlEx) { sqlEx.printStackTrace(); }
    }

    /**
     * Adds the database key to an entry; it stays -1 unless the entry was read from the database.
     */
    private final class RealCallHistEntry extends CallHistEntry
    {
        public int chid = -1;

        public RealCallHistEntry() { super(); }
        /**
         * Copies field by field. Reference fields such as participants and the key arrays are
         * shared with the source entry.
         */
        public RealCallHistEntry(CallHistEntry entry)
        {
        	super();
            this.callType = entry.callType;
            this.callAnswerType = entry.callAnswerType;
            this.mobileOriginated = entry.mobileOriginated;
            this.missed = entry.missed;
            this.endReason = entry.endReason;
            this.duration = entry.duration;
            this.timestamp = entry.timestamp;
            this.originator = entry.originator;
            this.participants = entry.participants;
            this.groupId = entry.groupId;
            this.groupName = entry.groupName;
            this.voiceRecorderUuid = entry.voiceRecorderUuid;
            this.voiceRecorderKey = entry.voiceRecorderKey;
            this.voiceRecorderNonce = entry.voiceRecorderNonce;
        }
    }

    /**
     * Runs on the caller's thread, clears the list and appends, so the list keeps the query's newest-first order;
     * listeners and the loaded flag are updated later on the Swing thread.
     */
    private void loadDbIntoMemory()
    {
        if (!initialized) { Debug.debug0(2, "RCH: not initialized"); return; }
        // Cleared first, so loading again does not duplicate entries.
        callHistory.clear();
        try
        {
            Statement statement;
            (statement = connection.createStatement()).setQueryTimeout(5);  // set timeout to 5 sec.
            // Descending timestamp puts the newest call at index 0, matching addFirst in addEntry.
            ResultSet entries = statement.executeQuery("SELECT * FROM CallHistory ORDER by timestamp DESC");
            while (entries.next())
            {
            	RealCallHistEntry entry;
                (entry = new RealCallHistEntry()).chid = entries.getInt("chid");
                entry.callType = entries.getInt("callType");
                entry.callAnswerType = entries.getInt("callAnswerType");
                entry.mobileOriginated = (entries.getInt("mobileOriginated") == 1);
                entry.missed = (entries.getInt("missed") == 1);
                entry.endReason = entries.getInt("endReason");
                entry.duration = entries.getInt("duration");
                entry.timestamp = entries.getLong("timestamp");
                entry.groupId = entries.getInt("groupId");
                String value;
                // An empty or null groupName leaves the field unset.
                if ((value = entries.getString("groupName")) != null && value.length() > 0) { entry.groupName = value; }

                int uid = entries.getInt("originatorUid");
                String username;
                String firstname;
                String lastname;
                // Rows with an empty originator username get no originator; recording fields are
                // read for every row.
                if ((username = entries.getString("originatorUsername")) != null && username.length() > 0)
                {
                    if ((firstname = entries.getString("originatorFirstname")) == null || firstname.length() <= 0) { firstname = ""; }
                    if ((lastname = entries.getString("originatorLastname")) == null || lastname.length() <= 0) { lastname = ""; }
                    entry.originator = new CallHistEntry.Participant(uid, username, firstname, lastname);
                }

                    if ((value = entries.getString("voiceRecorderUuid")) != null && value.length() > 0) { entry.voiceRecorderUuid = UUID.fromString(value); }
                    InputStream stream;
                    try {
                        // The key and nonce are read only when the column yields a stream with
                        // bytes available; otherwise those fields stay unset.
                        if ((stream = entries.getBinaryStream("voiceRecorderKey")) != null && stream.available() > 0) {
                            entry.voiceRecorderKey = new byte[stream.available()];
                            stream.read(entry.voiceRecorderKey);
                        }
                        if ((stream = entries.getBinaryStream("voiceRecorderNonce")) != null && stream.available() > 0) {
                            entry.voiceRecorderNonce = new byte[stream.available()];
                            stream.read(entry.voiceRecorderNonce);
                        }
                    } catch (IOException ioe) {
                        Debug.exception(ioe);
                    }
                callHistory.add(entry);
            }

            // Participants are queried only after the call loop ends, because running another
            // query on the same Statement closes its open ResultSet.
            int rowCount;
            for (RealCallHistEntry entry : callHistory)
            {
                rowCount = 0;
                ResultSet partResults;
                // The count is used only to decide whether to create a participant list; calls
                // without participants keep participants unset.
                if ((partResults = statement.executeQuery("SELECT COUNT(chid) as count FROM Participants WHERE chid=" + entry.chid)).next())
                {
                    rowCount = partResults.getInt(1);
                }
                if (rowCount > 0)
                {
                    entry.participants = new ArrayList<CallHistEntry.Participant>();
                    ResultSet parts = statement.executeQuery("SELECT * FROM Participants WHERE chid=" + entry.chid);
                    String firstname;
                    String lastname;
                    while (parts.next())
                    {
                        if ((firstname = parts.getString("firstname")) == null || firstname.length() <= 0) { firstname = ""; }
                        if ((lastname = parts.getString("lastname")) == null || lastname.length() <= 0) { lastname = ""; }
                        // First and last names become "" when empty or null; the username is
                        // passed through as read.
                        entry.participants.add(new CallHistEntry.Participant(parts.getInt("uid"), parts.getString("username"), firstname, lastname));
                    }
                }
            }
        }
        catch (SQLException sqlEx) { sqlEx.printStackTrace(); }

        // Runs even when loading failed. Listeners are told that all rows changed, and the flag
        // is set only after listeners have been told.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                ListIterator<TableModelListener> li = callHistoryModelTable.listeners.listIterator();
                TableModelListener l;
                while (li.hasNext()) { (l = li.next()).tableChanged(new TableModelEvent(callHistoryModelTable)); }
                hasLoadedDbIntoMemory = true;
            }
        });
    }

    private void deleteEntryInDbByTimestamp(final long timestamp)
    {
        if (!initialized) { Debug.debug0(2, "RCH: not initialized"); return; }
        try
        {
            Statement statement;
            (statement = connection.createStatement()).setQueryTimeout(5);  // set timeout to 5 sec.
            ResultSet results;
            // Only the first row with this timestamp is handled; its call row and its participant
            // rows are removed by the same chid.
            if ((results = statement.executeQuery("SELECT rowid FROM CallHistory WHERE timestamp=" + timestamp)).next())
            {
                int chid = results.getInt("chid");
                Debug.debug1(8, "RCH: delete call history id: ", chid);
                statement.executeUpdate("DELETE FROM CallHistory WHERE chid=" + chid);
                statement.executeUpdate("DELETE FROM Participants WHERE chid=" + chid);
            }
        }
        catch (SQLException sqlEx) { sqlEx.printStackTrace(); }
    }

    /**
     * Reads at most one row and asks for the column by name. JDBC findColumn throws SQLException
     * for an unknown name, which leads to the catch and a false result. With no rows, the loop
     * body never runs and the result is also false.
     */
    private boolean isFieldExist(final String tableName, final String fieldname)
    {
        boolean doesExist = false;
        try
        {
            Statement statement;
            (statement = connection.createStatement()).setQueryTimeout(1);  // set timeout to 1 sec.
            ResultSet results = statement.executeQuery("SELECT * FROM " + tableName + " LIMIT 1");
            int columnIndex;
            while (results.next())
            {
                if ((columnIndex = results.findColumn(fieldname)) > 0)
                { doesExist = true; }
            }
        }
        catch (SQLException sqlEx)
        {
            Debug.exception(sqlEx);
        }
        return doesExist;
    }

    /**
     * The ALTER statements run in order, so an error stops the remaining ones; the error is only
     * logged.
     */
    private void addCallRecordingColumns()
    {
        Debug.debug0(8, "RCH: Add call recording columns to table");
        try
        {
            Statement statement;
            (statement = connection.createStatement()).setQueryTimeout(1);  // set timeout to 1 sec.
            statement.execute("ALTER TABLE CallHistory ADD COLUMN voiceRecorderUuid TEXT");
            statement.execute("ALTER TABLE CallHistory ADD COLUMN voiceRecorderKey BLOB");
            statement.execute("ALTER TABLE CallHistory ADD COLUMN voiceRecorderNonce BLOB");
        }
        catch (SQLException sqlEx) { sqlEx.printStackTrace(); }
    }
    
    /**
     * False until the event posted by a load has run on the Swing thread.
     */
    public final boolean getHasLoadedDbIntoMemory() { return hasLoadedDbIntoMemory; }
}
