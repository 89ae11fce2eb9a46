/*
 * Keeps a local SQLite store of message threads in four tables: contexts (one per group or ad hoc
 * set of users), per-message metadata, message bodies, and the participants of each context.
 * Incoming metadata arrays are queued by addMetaDataToDatabase and drained by a low-priority
 * background thread in passes of up to twenty items, each pass in one transaction. When a run
 * ends, the registered Listener hears about the new unopened messages through AsyncUtil. Public
 * readers and writers synchronize on the MessageDatabase instance, the same lock each import pass
 * takes, so they share the single JDBC connection in the inner NonEncryptedSql wrapper without
 * interleaving transactions. Outgoing messages are stored under a temporary mid until
 * updateMessageInDatabase swaps in the server's mid or removes the rows.
 */
package com.milalia.eptt.dispatchrci;

import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.core.common.MessageParticipant;
import com.milalia.eptt.core.common.MessageStatus;
import com.milalia.eptt.core.common.MessageStatusMetaData;
import com.milalia.eptt.core.common.OutgoingMessage;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.dispatchcommon.AsyncUtil;
import com.milalia.eptt.dispatchcommon.MessageDatabaseInfo;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.messaging.LastSeenMessage;
import com.milalia.eptt.jcommon.messaging.ThreadedMessage;
import com.milalia.eptt.jcommon.messaging.ThreadedMessageContextInfo;
import com.milalia.eptt.jcommon.messaging.ThreadedMessageReceiverType;
import com.milalia.eptt.jcommon.messaging.ThreadedOutgoingMessage;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A context row is keyed by a canonical string built from a group id and sorted user ids, so the
 * same conversation maps to the same cid whatever order its users arrive in. Metadata and message
 * rows are inserted with _id equal to their mid.
 */
public class MessageDatabase {
    /**
     * Per-context tally built during an import run. newCount counts metadata whose status is
     * UNOPENED, and newMessageMetaData holds those same MessageMetaData objects; it stays null
     * until the first unopened one is seen.
     */
    public static final class MessageCount {
        public long contextId;
        public int newCount;
        public ArrayList newMessageMetaData;
    }

    /**
     * Handle returned for an outgoing message and later passed back to updateMessageInDatabase.
     * mid is the temporary mid that is also the row _id in both tables, cid is the context, and
     * toRemoteContact is true when the destination was REMOTE.
     */
    public static final class OutgoingThreadedMessageId {
        public long mid;
        public long cid;
        public boolean toRemoteContact;
    }

    /**
     * Snapshot of delivery counters after a status update. It is built only by
     * updateMessageStatusMetadataInDatabase, which looks up contextId from the stored metadata row
     * of the same mid.
     */
    public static class UpdatedStats {
        public long contextId;
        public long mid;
        public int total;
        public int recevied;
        public int opened;

        private UpdatedStats(long cid, long mid, int total, int rec, int opn) {
            this.contextId = cid;
            this.mid = mid;
            this.total = total;
            this.recevied = rec;
            this.opened = opn;
        }
    }

    /**
     * newMessage is posted through AsyncUtil.invokeLater once per import run with a map from cid
     * (Long) to MessageCount. updatedMissingMetaDataForReceivers is called directly on the import
     * thread, inside the open pass transaction, when participant rows of a context were inserted
     * or given names.
     */
    public interface Listener {
        void newMessage(HashMap messageCounts); // HashMap<Long, MessageCount>
        void updatedMissingMetaDataForReceivers(long contextId);
    }

    /**
     * Result of matching a uid against a context's loaded participant rows; updateParticipantInfo
     * uses it to choose between insert, update and no change.
     */
    private enum ParticipantInfo {
        MISSING,        // not in the participants table
        UPDATE,         // lacks textual particpants info
        CACHED;         // we have it all
    }

    /**
     * A single listener; registerListener replaces it. The import thread and the AsyncUtil
     * callback read it without taking the instance lock.
     */
    private Listener listener = null;

    /**
     * FIFO of MessageMetaData waiting for import. Mutations happen under the list's own monitor,
     * separate from the instance lock, so producers can enqueue while a pass holds the instance
     * lock.
     */
    private final ArrayList mmdImportQueue = new ArrayList<>(100);
    /**
     * Non-null while an import thread exists. It is set and cleared only while holding the
     * instance lock, which keeps addMetaDataToDatabase from starting a second thread.
     */
    private Thread mmdImportThread = null;

    private final NonEncryptedSql sqlDb;

    /**
     * Uid of the local user, 0 until setMyUid is called. It is left out of group context strings
     * built from metadata and out of the toUids filled by populateMessageFromContext.
     */
    private int myUid = 0;
    /**
     * Retention window in hours; zero or negative turns off the age filter in doNextPass.
     */
    private long purgeTime = 0;

    /**
     * Pause between passes while more metadata is queued, and the base of the join timeout in
     * reset (250 + 100 = 350 ms).
     */
    private static final int THREAD_BREAK_TIME = 250; // msec
    /**
     * Upper bound on metadata kept per pass and per transaction; items dropped as too old do not
     * count toward it.
     */
    private static final int META_DATA_PER_PASS = 20;

    // CONTEXT TABLE
    // _id,context,name,lastMid
    private static final String CONTEXT_TABLE_NAME = "context";

    // METADATA TABLE
    // _id,mid,cid,msgfromid,timestamp,type,status,summary,total,received,opened
    private static final String METADATA_TABLE_NAME = "metadata";

    // MESSAGES TABLE
    // _id,mid,text,image
    private static final String MESSAGE_TABLE_NAME = "messages";

    // MESSAGE PARTICIPANTS TABLE
    // cid,uid,username,firstname,lastname,customer
    private static final String MESSAGE_PARTICIPANTS_TABLE_NAME = "mesgrxers";

    /**
     * Opens or creates the database file and its tables at once; failures are only logged, which
     * leaves the wrapper's connection null.
     */
    public MessageDatabase(File dbFile) {
        sqlDb = new NonEncryptedSql(dbFile);
    }

    /**
     * Only one listener is kept, so a later call replaces the earlier one.
     */
    public void registerListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Closes the SQLite connection when the garbage collector finalizes this object.
     */
    @Override
    protected void finalize() throws Throwable {
        Debug.debug0(2, "MDB: close db");
        sqlDb.close();
        super.finalize();
    }

    /**
     * Set before metadata is imported: contextIdForMetadata drops this uid from group receivers,
     * so a different value gives a different context string for the same group conversation.
     */
    public void setMyUid(int uid) {
        myUid = uid;
    }

    /**
     * Value is in hours; doNextPass multiplies it by 3,600,000 to get milliseconds.
     */
    public void setPurgeTime(long purgeTime) {
        this.purgeTime = purgeTime;
    }

    /**
     * Returns at once; the metadata is written later by the import thread. A null array is
     * ignored, while an empty array still starts a thread that finds nothing and exits after
     * scheduling a vacuum.
     */
    public void addMetaDataToDatabase(MessageMetaData[] mmds) {
        if (mmds == null) {
            Debug.debug0(2, "MDB: Ignore addMetaDataToDatabase null");
            return;
        }

        Debug.debug0(8, "MDB: Add " + mmds.length + " metadatas to DB");

        synchronized (mmdImportQueue) {
            Collections.addAll(mmdImportQueue, mmds);
        }

        // The thread check uses the same instance lock under which the import thread decides to
        // exit, so an item queued just as a run finishes is picked up either by that thread
        // restarting or by a new one started here.
        synchronized (this) {
            if (mmdImportThread == null) {
                startImport();
            }
        }
    }

    /**
     * Called only while the instance lock is held. It creates a fresh thread each time, at minimum
     * priority so imports yield to other work.
     */
    private void startImport() {
        mmdImportThread = new Thread(new MetadataImportRunnable());
        mmdImportThread.setName("MdbImport");
        mmdImportThread.setPriority(Thread.MIN_PRIORITY);
        mmdImportThread.start();
    }

    /**
     * One import run: passes repeat until the queue is empty, then the listener is notified, a
     * vacuum is scheduled, and the thread either restarts itself or clears mmdImportThread.
     */
    private final class MetadataImportRunnable implements Runnable {
        @Override
        public final void run() {
            Debug.debug0(8, "MDB: Start metadata import thread");

            // Shared across every pass of this run and handed to the listener once at the end, so
            // a context's newCount is the sum over all passes.
            HashMap messageCounts = new HashMap<>();

            int added = 0;
            // Each doNextPass takes the instance lock for its whole pass; between passes the lock
            // is free for public callers.
            while (!mmdImportQueue.isEmpty()) {
                added += doNextPass(messageCounts);
                // Between passes check if anything was added by another thread
                if (!mmdImportQueue.isEmpty()) {
                    Debug.debug0(8, "MDB: metadata import: take a break");

                    // The break lets other threads use the database between passes. An interrupt
                    // from reset only cuts the sleep short; the loop keeps running until the queue
                    // is empty.
                    try {
                        Thread.sleep(THREAD_BREAK_TIME);
                    } catch (InterruptedException ex){
                        // Ignore while sleep interrupted
                    }
                }
            }

            // The listener is told only when at least one row was stored, and the lambda reads the
            // listener field when it runs, so a listener registered meanwhile is used.
            if (added > 0) {
                Debug.debug0(8, "MDB: Added " + added + " metadatas to db. " + messageCounts.size() + " contexts have new messages.");
                AsyncUtil.invokeLater(() -> {
                    if (listener != null) {
                        listener.newMessage(messageCounts);
                    }
                });
            }

            // Cleanup
            AsyncUtil.invokeLater(() -> {
                // The vacuum runs on the AsyncUtil thread under the instance lock after every run,
                // even when nothing was added, so it cannot overlap a pass or a public call.
                synchronized (MessageDatabase.this) {
                    sqlDb.vacuum();
                }
            });

            // Checked under the instance lock that addMetaDataToDatabase also takes: if items
            // arrived after the last pass, a new thread continues; otherwise mmdImportThread is
            // cleared so the next enqueue starts one.
            synchronized (MessageDatabase.this) {
                if (!mmdImportQueue.isEmpty()) {
                    Debug.debug0(8, "MDB: Restart import thread");
                    startImport();
                } else {
                    mmdImportThread = null;
                }
            }
            Debug.debug0(8, "MDB: Exit metadata import thread");
        }
    }

    // Synchronized like the public methods that use the shared connection, so none of them can
    // commit, end or reopen it in the middle of this pass's transaction.
    private synchronized int doNextPass(HashMap messageCounts) {
        // startTs serves both as the reference for the age cutoff and for the pass duration logged
        // at the end.
        final long startTs = System.currentTimeMillis();
        final long purgeCheckTs;
        if (purgeTime > 0) {
            // Example: purgeTime 24 gives 24 * 60 * 60 * 1000 = 86,400,000 ms, so metadata stamped
            // more than a day before this pass started is dropped.
            purgeCheckTs = startTs - (purgeTime * 60 * 60 * 1000); // hours->ms
        } else {
            purgeCheckTs = 0;
        }

        Debug.debug0(64, "MDB: doNextPass");

        // Copy a batch of metadatas for checking
        final ArrayList batch = new ArrayList<>(META_DATA_PER_PASS);
        // Counts only kept items, so a pass can remove more than twenty entries from the queue
        // when some of them are too old.
        int processed = 0;
        StringBuilder midList = new StringBuilder();
        boolean more = false;

        // Items are taken from the front of the queue under its lock, so the order of arrival is
        // the order of insertion.
        synchronized (mmdImportQueue) {
            while (!mmdImportQueue.isEmpty() && processed < META_DATA_PER_PASS) {
                MessageMetaData mmd = (MessageMetaData) mmdImportQueue.get(0); // fifo
                mmdImportQueue.remove(0); // careful, big synch block

                long timestamp = mmd.timestamp.getTime();
                // Too-old items are already gone from the queue at this point, so they are never
                // stored and never retried.
                if (purgeCheckTs > 0 && timestamp < purgeCheckTs) {
                    Debug.debug0(2, "MDB: Message=" + mmd.mid + " is too old. Should have been purged by server. " + timestamp + " < " + purgeCheckTs);
                    continue;
                }

                // Builds a comma-separated mid list such as "101,102,105" for the IN clause of the
                // existence check below.
                if (more) {
                    midList.append(",");
                }
                midList.append(mmd.mid);
                more = true;
                batch.add(mmd);
                ++processed;
            }
        }

        // Check if these metadatas exist in the database
        ResultSet c = sqlDb.query(
                METADATA_TABLE_NAME,
                new String[]{"mid"},
                "mid IN (" + midList + ")",
                null, null, null, null, null);
        // Mids of this batch that are already stored; they are skipped so a replayed batch does
        // not insert again.
        ArrayList midsInDb = new ArrayList<>();
        try {
            if (c != null) {
                while (c.next()) {
                    midsInDb.add(c.getLong("mid"));
                }
            }
        }
        catch (Exception e) {
            Debug.debug0(8, "MDB: Fail doNextPass: " + e);
            // A read failure drops and reopens the connection; the pass then carries on with
            // whatever mids were read before the error.
            sqlDb.reopen();
        }
        finally {
            // Avoid sqlite database lock
            if (c != null) {
                // rawQuery opens a Statement for each query that nothing else closes, so both the
                // ResultSet and its Statement are closed here.
                try {
                    Statement st = c.getStatement();
                    c.close();
                    st.close();
                }
                catch (SQLException ignore) {
                }
            }
        }

        // From batch create a list of new metadatas
        int cntAdded = 0;

        // Every context, participant and metadata insert of this pass goes into one transaction,
        // committed after the loop.
        sqlDb.beginTransaction();

        for (Iterator iter = batch.iterator(); iter.hasNext();) {
            MessageMetaData mmd = (MessageMetaData) iter.next();
            if (!midsInDb.contains(mmd.mid)) {
                // May create the context row and insert or fill in participant rows, all inside
                // this pass's transaction.
                long cid = contextIdForMetadata(mmd);
                // contextIdForMetadata only touches participants when the context has fewer than
                // two named rows, so this lookup adds the sender to an established context it has
                // not yet joined.
                if (getParticipantForContext(cid, mmd.sender.uid) == null) {
                    addParticipantToParticpantsTable(cid, mmd.sender);
                }
                addMetadataToDatabase(cid, mmd);
                ++cntAdded;

                MessageCount mc;
                // The map is keyed by the boxed cid; an entry is created for every context that
                // gets a new row, even when none of its new messages is unopened.
                mc = (MessageCount) messageCounts.get(cid);
                if (mc == null) {
                    mc = new MessageCount();
                    mc.contextId = cid;
                    messageCounts.put(cid, mc);
                }

                // Only unopened messages are counted and kept for the listener; already opened or
                // sent ones are stored but not reported.
                if (mmd.status == MessageStatus.UNOPENED) {
                    if (mc.newMessageMetaData == null) {
                        mc.newMessageMetaData = new ArrayList<>();
                    }
                    mc.newMessageMetaData.add(mmd);
                    mc.newCount++;
                }
            } else {
                Debug.debug0(64, "MDB: Already have mid=" + mmd.mid);
            }
        }

        // Commits the pass and then restores autocommit; a transaction left open would hold back
        // every later single-statement write.
        sqlDb.setTransactionSuccessful();
        sqlDb.endTransaction();

        final long duration = System.currentTimeMillis() - startTs;
        Debug.debug0(8, "MDB: Completed import pass, added=" + cntAdded + ", took(ms)=" + duration);
        return cntAdded;
    }

    // Create Groups
    public synchronized long createContextForGroup(GroupList.Entry group, MessageParticipant localUser) {
        // Looks up the uid-less group string, e.g. "G:12,". Only on a miss are the context (named
        // after the group's fully qualified name) and the local participant created, in one
        // transaction; an existing context is returned unchanged.
        final String contextStr = getContextStrForGroup(group.id, null);
        long cid = getContextId(contextStr);
        if (cid < 0) {
            sqlDb.beginTransaction();
            cid = createContext(contextStr, group.getFullyQualifiedName());
            if (localUser != null) {
                addParticipantToParticpantsTable(cid, localUser);
            }
            sqlDb.setTransactionSuccessful();
            sqlDb.endTransaction();
        }
        return cid;
    }

    /**
     * Same as the other overload, but the new context row gets no name, so context info read for
     * it later has group null.
     */
    public synchronized long createContextForGroup(int gid, MessageParticipant localUser) {
        final String contextStr = getContextStrForGroup(gid, null);
        long cid = getContextId(contextStr);
        if (cid < 0) {
            sqlDb.beginTransaction();
            cid = createContext(contextStr, null);
            if (localUser != null) {
                addParticipantToParticpantsTable(cid, localUser);
            }
            sqlDb.setTransactionSuccessful();
            sqlDb.endTransaction();
        }
        return cid;
    }

    /**
     * Only looks up and never creates. The uids array is sorted in place while the string is
     * built.
     */
    public synchronized long getContextForGroup(int gid, int[] uids) {
        final String contextStr = getContextStrForGroup(gid, uids);
        long cid = getContextId(contextStr);
        return cid; // possibly -1 if not found
    }

    /**
     * Reads the cid from the stored metadata row of this mid; -1 when the mid is unknown.
     */
    public synchronized long getContextForMid(long mid) {
        return getCidForMid(mid);
    }

    /**
     * Example: gid 12 with uids {9, 3} gives "G:12,3,9,", and null uids give "G:12,". Sorting
     * makes the string independent of uid order; it sorts the caller's array in place.
     */
    private String getContextStrForGroup(int gid, int[] uids) {
        StringBuilder contextStr = new StringBuilder("G:" + gid + ",");

        if (uids != null) {
            Arrays.sort(uids);
            for (int uid: uids) {
                contextStr.append(uid).append(",");
            }
        }
        return contextStr.toString();
    }

    // Context info plus the name and last seen mid from the context table
    private static final class MessageContextInfoInternal extends ThreadedMessageContextInfo {
        /**
         * Value of the context row's name column; null when the context was created without a
         * name.
         */
        public String group;
        /**
         * Mid stored by setLastSeenMessageForContext. JDBC getLong returns 0 for SQL NULL, so 0
         * means no last-seen message was recorded.
         */
        public long lastMid;
    }

    /**
     * Returns the internal subclass typed as its base; null when the context row is missing or
     * could not be read.
     */
    public synchronized ThreadedMessageContextInfo getMessageContextInfo(long cid) {
        return getMessageContextInfoInternal(cid);
    }

    /**
     * Reads the name and lastMid columns, then derives gid and uids by parsing the stored context
     * string.
     */
    private MessageContextInfoInternal getMessageContextInfoInternal(long cid) {
        ResultSet c = sqlDb.query(
                CONTEXT_TABLE_NAME,
                null,
                "_id=?",
                new Object[]{cid},
                null, null, null,
                "1");
        MessageContextInfoInternal mci = null;
        String contextStr = null;
        try {
            // The query is limited to one row; context strings are UNIQUE, and _id is the primary
            // key anyway.
            if (c != null && c.next()) {
                contextStr = c.getString("context");

                Debug.debug0(64, "MDB: Got contextStr=" + contextStr);

                mci = new MessageContextInfoInternal();
                mci.group = c.getString("name");
                mci.lastMid = c.getLong("lastMid");
            } else {
                Debug.debug1(8, "MDB: Could not load contextId=", cid);
            }
        }
        catch (Exception e) {
            Debug.debug0(8, "MDB: Fail getMessageContextInfo: " + e);
            // A read failure reopens the connection and leaves mci null, so the caller gets null.
            sqlDb.reopen();
        }
        finally {
            // Avoid sqlite database lock
            if (c != null) {
                try {
                    Statement st = c.getStatement();
                    c.close();
                    st.close();
                }
                catch (SQLException ignore) {
                }
            }
        }

        // The context string is parsed only after the cursor is closed, and only when a row was
        // found.
        if (contextStr != null && mci != null) {
            fillOutMessageContextInfo(mci, cid, contextStr);
        } else {
            Debug.debug1(8, "MDB: double suck, contextId=", cid);
        }
        return mci;
    }

    /**
     * Reports only whether items are still queued; once the last batch has been taken off the
     * queue, this returns false while that batch is still being written.
     */
    public boolean getIsImportingMetadata() {
        if (!mmdImportQueue.isEmpty()) {
            return true;
        }
        return false;
    }

    // internal
    /*
    Use cases for context string:
        Group: G:gid,user1,user2,user3
        Group: G:gid,
        Adhoc: C:user1,user2,user3
    */
    private void fillOutMessageContextInfo(ThreadedMessageContextInfo mci, final long cid, final String contextStr) {
        // Examples: "G:12,3,9," gives gid 12 and uids [3, 9]; "G:12," gives gid 12 and uids null;
        // "C:3,5,7," gives gid -1 and uids [3, 5, 7]. A parse error is logged and leaves the
        // fields set so far.
        mci.contextId = cid;
        try {
            // Any string longer than two characters that starts with "G" is a group; everything
            // else, including strings of two characters or fewer, takes the ad hoc branch.
            if (contextStr.length() > 2 && contextStr.startsWith("G")) {
                // Group may come without uids, so check for the separator
                int idx = contextStr.indexOf(",");
                // For a group string without any comma, e.g. "G:12", indexOf returns -1 and the
                // whole rest is parsed as the gid, leaving uids unset.
                if (idx > 0) {
                    mci.gid = Integer.parseInt(contextStr.substring(2, idx)); // 2 for G: and idx for ,
                    mci.uids = splitUids(contextStr.substring(idx + 1));
                } else {
                    mci.gid = Integer.parseInt(contextStr.substring(2)); // 2 for G:
                }
            } else {
                mci.gid = -1;
                // For "C:" with no users the remainder is empty, and splitUids returns null for
                // it.
                mci.uids = splitUids(contextStr.substring(2)); // 2 for C:
            }
        }
        catch (Exception e) {
            Debug.debug0(1, "MDB: Exception:" + e);
        }
    }

    /**
     * Examples: "3,9" gives [3, 9], "" gives null, and a non-numeric element makes
     * Integer.parseInt throw, which is logged and returns null.
     */
    private int[] splitUids(final String csvUids) {
        try {
            String[] suids = csvUids.split(",");

            // String.split drops trailing empty strings, so "," splits to an empty array and
            // returns null here.
            if (suids.length <= 0) {
                return null;
            }

            // a trailing empty element is not counted
            final int length;
            // Because trailing empties are already dropped, "9," splits to ["9"]; the else branch
            // is reached only by "", which splits to a single empty element and ends with length
            // 0.
            if (suids[suids.length - 1] != null && !suids[suids.length - 1].isEmpty()) {
                length = suids.length;
            } else {
                length = suids.length - 1;
            }

            if (length <= 0) {
                return null;
            }

            // The loop skips empty elements and fills the array from index zero, counting with
            // cnt.
            int[] uids = new int[length];
            int cnt = 0;
            for (String s: suids) {
                if (s != null && !s.isEmpty()) {
                    uids[cnt++] = Integer.parseInt(s);
                }
            }
            return uids;
        }
        catch (Exception e) {
            Debug.debug0(1, "MDB: Exception: " + e);
        }

        return null;
    }

    /**
     * Builds the uid set from the local user plus the contacts, e.g. local 5 with contacts 9 and 3
     * gives "C:3,5,9,". On a miss, the context, the local participant and one named row per
     * contact are inserted in one transaction.
     */
    public synchronized long createContextForAdhoc(ContactList.Entry[] users, MessageParticipant localUser) {
        int uids[] = new int[users.length + 1];
        int i = 0;
        uids[i++] = localUser.uid;
        for (ContactList.Entry c: users) {
            uids[i++] = c.id;
        }
        final String contextStr = getContextStrForAdhoc(uids);
        long cid = getContextId(contextStr);
        if (cid < 0) {
            sqlDb.beginTransaction();
            cid = createContext(contextStr, null);
            if (localUser != null) {
                addParticipantToParticpantsTable(cid, localUser);
            }
            for (ContactList.Entry c: users) {
                addContactToParticipantsTable(cid, c);
            }
            sqlDb.setTransactionSuccessful();
            sqlDb.endTransaction();
        }
        return cid;
    }

    /**
     * Same as the contact overload, but the other users get rows holding only cid and uid, so
     * their names stay NULL until contextIdForMetadata fills them in from incoming metadata.
     */
    public synchronized long createContextForAdhoc(int[] uidsIn, MessageParticipant localUser) {
        int uids[] = new int[uidsIn.length + 1];
        int i = 0;
        uids[i++] = localUser.uid;
        for (int uid: uidsIn) {
            uids[i++] = uid;
        }
        final String contextStr = getContextStrForAdhoc(uids);
        long cid = getContextId(contextStr);
        if (cid < 0) {
            sqlDb.beginTransaction();
            cid = createContext(contextStr, null);
            if (localUser != null) {
                addParticipantToParticpantsTable(cid, localUser);
            }
            for (int uid: uidsIn) {
                addContactToParticipantsTable(cid, uid);
            }
            sqlDb.setTransactionSuccessful();
            sqlDb.endTransaction();
        }
        return cid;
    }

    /**
     * Examples of the built SQL: "INSERT INTO context(context,name) VALUES(?,?)" with a name,
     * "INSERT INTO context(context) VALUES(?)" without one. Returns the new _id, or -1 when the
     * insert fails, e.g. because the context string already exists (it is UNIQUE).
     */
    private long createContext(final String contextStr, final String group) {
        long id = -1;
        Connection conn = sqlDb.getConnection();

        StringBuilder sql = new StringBuilder("INSERT INTO ");
        sql.append(CONTEXT_TABLE_NAME);
        sql.append("(context");
        if (group != null) sql.append(",name");
        sql.append(") VALUES(?");
        if (group != null) sql.append(",?");
        sql.append(")");

        try (PreparedStatement insert = conn.prepareStatement(sql.toString())) {
            insert.setString(1, contextStr);
            if (group != null) insert.setString(2, group);
            insert.executeUpdate();

            // The only generated key is the INTEGER PRIMARY KEY _id, which becomes the cid.
            ResultSet rs = insert.getGeneratedKeys();
            rs.next(); // returns the col, we have only one (_id)
            id = rs.getLong(1);
        }
        catch (SQLException e) {
            Debug.debug0(1, "MDB: createContext exception " + e);
        }

        Debug.debug0(8, "MDB: created new contextId=" + id + " for context "  + contextStr);
        Debug.debug0(32, "MDB: created new context group=" + (group != null ? group : ""));
        return id;
    }

    /**
     * Inserts all six columns; first, last and customer become empty strings when null, which
     * contextParticipantInfo then counts as present. A second row for the same cid and uid
     * violates UNIQUE(cid, uid) and is only logged.
     */
    private void addParticipantToParticpantsTable(long cid, MessageParticipant part) {
        Connection conn = sqlDb.getConnection();

        StringBuilder sql = new StringBuilder("INSERT INTO ");
        sql.append(MESSAGE_PARTICIPANTS_TABLE_NAME);
        sql.append("(");
        sql.append("cid,uid");
        sql.append(",username,firstname,lastname,customer");
        sql.append(") VALUES(?,?,?,?,?,?)");

        Debug.debug0(32, "MDB: add participant to cid=" + cid + ", uid=" + part.uid + ", username=" + part.username);

        try (PreparedStatement insert = conn.prepareStatement(sql.toString()))
        {
            insert.setLong(1, cid);
            insert.setInt(2, part.uid);
            insert.setString(3, part.username);
            insert.setString(4, part.first != null ? part.first : "");
            insert.setString(5, part.last != null ? part.last : "");
            insert.setString(6, part.customer != null ? part.customer : "");
            insert.executeUpdate();
        }
        catch (SQLException e) {
            Debug.debug0(1, "MDB: addParticipantToParticpantsTable exception " + e);
        }
    }

    /**
     * Fills the four text columns of an existing row matched by cid and uid; parameters are bound
     * by index, so their order in the code differs from the SQL. A match count other than one is
     * logged.
     */
    private void updateParticipantInParticipantsTable(long cid, MessageParticipant part) {
        Connection conn = sqlDb.getConnection();

        StringBuilder sql = new StringBuilder("UPDATE ");
        sql.append(MESSAGE_PARTICIPANTS_TABLE_NAME);
        sql.append(" SET ");
        sql.append("username=?,firstname=?,lastname=?,customer=?");
        sql.append(" WHERE cid=? AND uid=?");

        Debug.debug0(32, "MDB: update participant textual info in cid=" + cid + ", username=" + part.username);

        try (PreparedStatement update = conn.prepareStatement(sql.toString())) {
            update.setLong(5, cid);
            update.setInt(6, part.uid);
            update.setString(1, part.username);
            update.setString(2, part.first != null ? part.first : "");
            update.setString(3, part.last != null ? part.last : "");
            update.setString(4, part.customer != null ? part.customer : "");
            int updated = update.executeUpdate();
            if (updated != 1) {
                Debug.debug0(2, "MDB: Problem updating textual info in participants table, count=" + updated);
            }
        }
        catch (SQLException e) {
            Debug.debug0(1, "MDB: updateParticipantInParticipantsTable exception " + e);
        }
    }

    /**
     * Same insert as for a MessageParticipant, but the names come from a contact list entry; null
     * names become empty strings here too.
     */
    private void addContactToParticipantsTable(long cid, ContactList.Entry contact) {
        Connection conn = sqlDb.getConnection();

        StringBuilder sql = new StringBuilder("INSERT INTO ");
        sql.append(MESSAGE_PARTICIPANTS_TABLE_NAME);
        sql.append("(");
        sql.append("cid,uid");
        sql.append(",username,firstname,lastname,customer");
        sql.append(") VALUES(?,?,?,?,?,?)");

        Debug.debug0(32, "MDB: add contact to cid=" + cid + ", uid=" + contact.id + ", username-" + contact.username);

        try (PreparedStatement insert = conn.prepareStatement(sql.toString()))
        {
            insert.setLong(1, cid);
            insert.setInt(2, contact.id);
            insert.setString(3, contact.username);
            insert.setString(4, contact.firstName != null ? contact.firstName : "");
            insert.setString(5, contact.lastName != null ? contact.lastName : "");
            insert.setString(6, contact.customer != null ? contact.customer : "");
            insert.executeUpdate();
        }
        catch (SQLException e) {
            Debug.debug0(1, "MDB: addContactToParticipantsTable exception " + e);
        }
    }

    /**
     * Leaves username and the name columns NULL, so contextParticipantInfo reports UPDATE for this
     * row until names arrive.
     */
    private void addContactToParticipantsTable(long cid, int uidIn) {
        Connection conn = sqlDb.getConnection();

        StringBuilder sql = new StringBuilder("INSERT INTO ");
        sql.append(MESSAGE_PARTICIPANTS_TABLE_NAME);
        sql.append("(");
        sql.append("cid,uid");
        sql.append(") VALUES(?,?)");

        Debug.debug0(32, "MDB: add contact to cid=" + cid + ", uid=" + uidIn);

        try (PreparedStatement insert = conn.prepareStatement(sql.toString()))
        {
            insert.setLong(1, cid);
            insert.setInt(2, uidIn);
            insert.executeUpdate();
        }
        catch (SQLException e) {
            Debug.debug0(1, "MDB: addContactToParticipantsTable exception " + e);
        }
    }

    /**
     * Looks up without creating. The uids must include the local user, since createContextForAdhoc
     * puts it into the key; the array is sorted in place.
     */
    public synchronized long getContextForAdhoc(int[] uids) {
        final String contextStr = getContextStrForAdhoc(uids);
        long cid = getContextId(contextStr);
        return cid; // possibly -1 if not found
    }

    /**
     * Example: uids {9, 3, 5} give "C:3,5,9,", and null gives "C:". The array is sorted in place.
     */
    private String getContextStrForAdhoc(int[] uids) {
        StringBuilder contextStr = new StringBuilder("C:");
        if (uids != null) {
            Arrays.sort(uids);
            for (int uid: uids) {
                contextStr.append(uid).append(",");
            }
        }
        return contextStr.toString();
    }

    /**
     * Exact match on the UNIQUE context column; returns the _id, or -1 when the string is absent
     * or the read fails.
     */
    private long getContextId(String contextStr) {
        Debug.debug0(64, "MDB: getContextIdFor " + contextStr);
        ResultSet c = sqlDb.query(
                CONTEXT_TABLE_NAME,
                null,
                "context=?", new String[]{contextStr},
                null, null, null,
                "1");
        long id = -1;
        try {
            if (c != null && c.next()) {
                id = c.getLong("_id");
            }
        }
        catch (Exception e) {
            Debug.debug0(8, "MDB: Fail getContextIdFor: " + e);
            sqlDb.reopen();
        }
        finally {
            // Avoid sqlite database lock
            if (c != null) {
                try {
                    Statement st = c.getStatement();
                    c.close();
                    st.close();
                }
                catch (SQLException ignore) {
                }
            }
        }
        return id;
    }

    // return cid
    private long contextIdForMetadata(MessageMetaData mmd) {
        // Builds the context key for an incoming metadata, finds or creates the context, and
        // refreshes its participants. Example: ad hoc (gid 0), sender 7, receivers 3 and 5 gives
        // "C:3,5,7,". Example: group 12 with myUid 5, receivers 5 and 9, senderNotReceiver false
        // gives "G:12,9,".
        String contextStr = null;

        int uids[] = null;
        int cnt = 0;
        int idx = 0;

        boolean updateParticipantInfo = false;

        // In an ad hoc message the sender is always part of the key; in a group only when
        // senderNotReceiver is set. The counting pass and the filling pass below must apply
        // identical conditions so that idx ends exactly at cnt.
        if (mmd.gid == 0 || mmd.senderNotReceiver) {
            if (mmd.sender != null) {
                ++cnt; // Sender at start of list
            }
        }

        if (mmd.receivers != null) {
            for (MessageParticipant mp: mmd.receivers) {
                // In a group the local user is left out
                if (mmd.gid == 0 || mp.uid != myUid) {
                    ++cnt;
                }
            }
        }

        // With no uids the array stays null, which gives "G:gid," or "C:".
        if (cnt > 0) {
            uids = new int[cnt];

            if (mmd.gid == 0 || mmd.senderNotReceiver) {
                if (mmd.sender != null) {
                    uids[idx] = mmd.sender.uid;
                    idx++;
                }
            }

            if (mmd.receivers != null) {
                for (MessageParticipant mp: mmd.receivers) {
                    if (mmd.gid == 0 || mp.uid != myUid) {
                        uids[idx++] = mp.uid;
                    }
                }
            }
            Arrays.sort(uids);
        }

        // A gid above zero selects the group key; zero and negative values take the ad hoc key.
        if (mmd.gid > 0) {
            contextStr = getContextStrForGroup(mmd.gid, uids);
        } else {
            contextStr = getContextStrForAdhoc(uids);
        }

        long cid = getContextId(contextStr);

        int cntContextParts = 0;
        if (cid >= 0) {
            // Counts participant rows of this cid that have a non-null username.
            cntContextParts = sqlDb.getCount(
                    MESSAGE_PARTICIPANTS_TABLE_NAME,
                    new String[]{"cid", "username"},
                    "username IS NOT NULL AND cid = ?",
                    new Object[]{cid}, null, null, null, null);
        }

        // Participants are refreshed only for a new context or one with fewer than two named rows;
        // established contexts skip the extra reads and writes for each metadata.
        if (cid < 0 || cntContextParts < 2) { // new context or fewer than two named participants
            if (cid < 0) {
                // Only group contexts get a name, taken from the metadata's group.
                cid = createContext(contextStr, mmd.gid > 0 ? mmd.group : null);
            }

            // Snapshot taken before any insert below, so every classification compares against the
            // rows as they were at this point.
            MessageParticipant[] participants = loadParticipantsForContext(cid);

            ParticipantInfo partInfo;

            if (mmd.sender != null) {
                // The sender is classified and stored before the receivers.
                partInfo = contextParticipantInfo(participants, mmd.sender.uid);
                updateParticipantInfo(cid, partInfo, mmd.sender);
                if (partInfo == ParticipantInfo.UPDATE || partInfo == ParticipantInfo.MISSING) {
                    updateParticipantInfo = true;
                }
            }

            if (mmd.receivers != null) {
                for (int i = 0; i < mmd.receivers.length; i++) {
                    partInfo = contextParticipantInfo(participants, mmd.receivers[i].uid);
                    updateParticipantInfo(cid, partInfo, mmd.receivers[i]);
                    // The flag stays true once any participant was inserted or updated.
                    updateParticipantInfo |= (partInfo == ParticipantInfo.UPDATE || partInfo == ParticipantInfo.MISSING);
                }
            }

            Debug.debug0(64, "MDB: update UI on missing textual info for message receivers refreshUi " + updateParticipantInfo);

            // Runs on the import thread while the pass transaction is still open.
            if (listener != null && updateParticipantInfo) {
                listener.updatedMissingMetaDataForReceivers(cid);
            }
        }

        return cid;
    }

    /**
     * MISSING inserts a full row, UPDATE fills in the text columns of the existing row, and CACHED
     * writes nothing.
     */
    private void updateParticipantInfo(long cid, ParticipantInfo partInfo, MessageParticipant part) {
        switch(partInfo) {
            case MISSING:
                // No entry in the participants table, insert as new
                addParticipantToParticpantsTable(cid, part);
                break;
            case UPDATE:
                // Entry exists but lacks textual info, update it
                Debug.debug0(8, "MDB: updateParticipantInfo updating missing part info");
                updateParticipantInParticipantsTable(cid, part);
                break;
            case CACHED:
                Debug.debug0(64, "MDB: updateParticipantInfo info cached for local user");
                break;
            default:
                break;
        }
    }

    /**
     * MISSING when no row has the uid or the array is null; CACHED when username, first, last and
     * customer are all non-null, with empty strings counting as present; otherwise UPDATE.
     */
    private ParticipantInfo contextParticipantInfo(MessageParticipant[] participants, int uid) {
        ParticipantInfo ret = ParticipantInfo.MISSING;

        if (participants != null) {
            for (MessageParticipant p: participants) {
                if (p.uid == uid) {
                    if (
                            p.username != null &&
                            p.first != null &&
                            p.last != null &&
                            p.customer != null
                    ) {
                        ret = ParticipantInfo.CACHED;
                    } else {
                        ret = ParticipantInfo.UPDATE;
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Stores the metadata with _id equal to mid. mmd.sender must be non-null because msgfromid is
     * read from it; a null summary is stored as an empty string.
     */
    private void addMetadataToDatabase(long cid, MessageMetaData mmd) {
        long ts = mmd.timestamp.getTime();

        Connection conn = sqlDb.getConnection();

        StringBuilder sql = new StringBuilder("INSERT INTO ");
        sql.append(METADATA_TABLE_NAME);
        sql.append("(");
        sql.append("_id,mid,cid");
        sql.append(",msgfromid,timestamp");
        sql.append(",type,status,summary,total,received,opened");
        sql.append(") VALUES(?,?,?,?,?,?,?,?,?,?,?)");

        Debug.debug0(64, "MDB: add cid " + cid + " / mid " + mmd.mid + " to metadata in db, ts=" + ts + ", r=" + mmd.received);

        try (PreparedStatement insert = conn.prepareStatement(sql.toString()))
        {
            insert.setLong(1, mmd.mid); // _id=mid
            insert.setLong(2, mmd.mid); // mid
            insert.setLong(3, cid);
            insert.setInt(4, mmd.sender.uid);
            insert.setLong(5, ts);
            insert.setInt(6, mmd.type);
            insert.setInt(7, mmd.status);
            insert.setString(8, mmd.summary == null ? "" : mmd.summary);
            insert.setInt(9, mmd.total);
            insert.setInt(10, mmd.received);
            insert.setInt(11, mmd.opened);
            insert.executeUpdate();
        }
        catch (SQLException e) {
            Debug.debug0(1, "MDB: addMetadataToDatabase exception " + e);
        }
    }

    // Outgoing messages
    public synchronized OutgoingThreadedMessageId addOutgoingMessageToDatabase(
            ThreadedOutgoingMessage omsg,
            final int localUid,
            final ThreadedMessageReceiverType destination
    ) {
        // cid comes from the outgoing message; the context must already exist.
        OutgoingThreadedMessageId omi = new OutgoingThreadedMessageId();
        omi.cid = omsg.contextId;

        // The current time in milliseconds doubles as the temporary mid, the row _id of both
        // tables and the stored timestamp until the server replies.
        omi.mid = System.currentTimeMillis(); // Our tmp mid

        omi.toRemoteContact = (destination == ThreadedMessageReceiverType.REMOTE);

        Debug.debug0(64, "MDB: add outgoing message for context=" + omi.cid + " to messages in db as tmp mid=" + omi.mid + " to remoteContact=" + omi.toRemoteContact);

        // Two insert, begin transaction
        sqlDb.beginTransaction();
        // Both inserts share one transaction. A failed insert is only logged, and the commit below
        // still runs.
        Connection conn = sqlDb.getConnection();

        // add the metadata
        StringBuilder sql1 = new StringBuilder("INSERT INTO ");
        sql1.append(METADATA_TABLE_NAME);
        sql1.append("(");
        sql1.append("_id,mid,cid");
        sql1.append(",msgfromid,timestamp");
        sql1.append(",type,status,summary,total,received,opened");
        sql1.append(") VALUES(?,?,?,?,?,?,?,?,?,?,?)");

        try (PreparedStatement insert = conn.prepareStatement(sql1.toString()))
        {
            insert.setLong(1, omi.mid); // _id=mid
            insert.setLong(2, omi.mid); // mid
            insert.setLong(3, omi.cid);
            insert.setInt(4, localUid);
            insert.setLong(5, omi.mid); // local timestamp

            // type is a bitmask: text sets 1 and an image adds 2, so both give 3, image only gives
            // 2, and neither gives 0.
            int type = 0;
            String summary = "";
            if (omsg.text != null) {
                type = 1; // text
                // Example: a 100-character text stores its first 64 characters as the summary.
                summary = omsg.text.length() > 64 ?
                    omsg.text.substring(0, 64) : omsg.text;
            }
            if (omsg.image != null) {
                type |= 2; // image
            }

            insert.setInt(6, type);
            // Status 1 keeps the sender's own message out of the status=0 unopened counts.
            insert.setInt(7, 1); // we sent it hence we read it
            insert.setString(8, summary);
            // total, received and opened start at zero until status metadata for the real mid
            // arrives.
            insert.setInt(9, 0);
            insert.setInt(10, 0);
            insert.setInt(11, 0);
            insert.executeUpdate();
        }
        catch (SQLException e) {
            Debug.debug0(1, "MDB: addOutgoingMessageToDatabase exception " + e);
        }

        // Add the message
        StringBuilder sql2 = new StringBuilder("INSERT INTO ");
        sql2.append(MESSAGE_TABLE_NAME);
        // The column list and the placeholders grow together; i tracks the next parameter index,
        // so text alone binds at 3, image alone at 3, and both at 3 and 4.
        sql2.append("(_id,mid");
        if (omsg.text != null) sql2.append(",text");
        if (omsg.image != null) sql2.append(",image");
        sql2.append(") VALUES(?,?");
        if (omsg.text != null) sql2.append(",?");
        if (omsg.image != null) sql2.append(",?");
        sql2.append(")");

        try (PreparedStatement insert = conn.prepareStatement(sql2.toString())) {
            insert.setLong(1, omi.mid); // _id=mid
            insert.setLong(2, omi.mid); // mid

            int i = 3;
            if (omsg.text != null) {
                insert.setString(i++, omsg.text);
            }
            if (omsg.image != null) {
                insert.setString(i++,  omsg.image);
            }
            insert.executeUpdate();
        }
        catch (SQLException e) {
            Debug.debug0(1, "MDB: addOutgoingMessageToDatabase exception " + e);
        }

        sqlDb.setTransactionSuccessful();
        sqlDb.endTransaction();
        return omi;
    }

    /**
     * Fills omsg.toGid from the context string and omsg.toUids with every participant except the
     * local user, makes sure the local user has a participant row, and returns the destination
     * type.
     */
    public synchronized ThreadedMessageReceiverType populateMessageFromContext(
            long cid,
            OutgoingMessage omsg,
            MessageParticipant localUser
    ) {
        ThreadedMessageReceiverType destinations = ThreadedMessageReceiverType.INVALID;
        // Track whether the local user is in the participants table
        boolean addedLocal = false;

        MessageContextInfoInternal mci = getMessageContextInfoInternal(cid);
        MessageParticipant[] participants = loadParticipantsForContext(cid);

        if (mci != null) {
            omsg.toGid = mci.gid;
        }
        if (participants != null) {
            // Collects the uids of non-local participants in table order.
            ArrayList<Integer> l = new ArrayList<>(participants.length);
            for (MessageParticipant p: participants) {
                if (p.uid == myUid) {
                    addedLocal = true;
                } else {
                    l.add(p.uid);
                    // The destination is decided by the last non-local participant visited:
                    // complete names give LOCAL, any missing name gives REMOTE. Rows inserted from
                    // a bare uid have NULL names and so give REMOTE.
                    if (p.first != null && p.last != null && p.username != null && p.customer != null) {
                        destinations = ThreadedMessageReceiverType.LOCAL;
                    } else {
                        destinations = ThreadedMessageReceiverType.REMOTE;
                    }
                }
                // Rebuilt on every iteration, so after the loop it holds all the non-local uids;
                // with no participant rows toUids is left as it was.
                omsg.toUids = l.stream().mapToInt(Integer::intValue).toArray();
            }
        }

        // Skipping the insert when the local row exists avoids the UNIQUE(cid, uid) violation.
        if (!addedLocal) {
            // Make sure local user is in participants db
            addParticipantToParticpantsTable(cid, localUser);
        }

        // A group target is LOCAL whatever the participant rows say.
        if (omsg.toGid > 0) {
            destinations = ThreadedMessageReceiverType.LOCAL;
        }

        return destinations;
    }

    // Remove temp mid and replace with new one returned from
    // the server or remove the unfinished row if failed
    public synchronized void updateMessageInDatabase(
            OutgoingThreadedMessageId omi,
            final long mid,
            boolean failed
    ) {
        // On failure both rows are deleted by their temporary mid, and the context goes too when
        // that was its last message.
        if (failed) {
            Debug.debug0(8, "MDB: delete failed sent message omid=" + omi.mid);
            deleteMessage(omi);
            return;
        }

        Debug.debug0(8, "MDB: Update mid to " + mid + " for omid=" + omi.mid);

        // Only the mid column changes; _id keeps the temporary value, which is why both updates
        // match on _id. Each update commits on its own under autocommit.
        Connection conn = sqlDb.getConnection();

        // Update the message table mid
        StringBuilder sql2 = new StringBuilder("UPDATE ");
        sql2.append(MESSAGE_TABLE_NAME);
        sql2.append(" SET mid=? WHERE _id=?");

        try (PreparedStatement update = conn.prepareStatement(sql2.toString())) {
            update.setLong(1, mid);
            update.setLong(2, omi.mid);
            int updated = update.executeUpdate();
            if (updated != 1) {
                Debug.debug0(2, "MDB:  Problem updating mid in message table, count=" + updated);
            }
        }
        catch (SQLException e) {
            Debug.debug0(1, "MDB: updateMessageInDatabase exception " + e);
        }


        // Update the metadata table mid
        StringBuilder sql3 = new StringBuilder("UPDATE ");
        sql3.append(METADATA_TABLE_NAME);
        sql3.append(" SET mid=? WHERE _id=?");

        try (PreparedStatement update = conn.prepareStatement(sql3.toString())) {
            update.setLong(1, mid);
            update.setLong(2, omi.mid);
            int updated = update.executeUpdate();
            if (updated != 1) {
                Debug.debug0(2, "MDB:  Problem updating mid in metadata table, count=" + updated);
            }
        }
        catch (SQLException e) {
            Debug.debug0(1, "MDB: updateMessageInDatabase exception " + e);
            sqlDb.reopen();
        }
    }

    // Incoming messages
    public synchronized void addMessageToDatabase(Message msg) {
        // Stores only the body; the metadata row for this mid comes through the import queue.
        Debug.debug0(8, "MDB: add mid " + msg.mid + " to messages in db");

        // With LIMIT 1 the count is 0 or 1, so an existing body is never inserted twice.
        int count = sqlDb.getCount(MESSAGE_TABLE_NAME, null,
                "mid=?", new Object[] {msg.mid}, null, null, null, "1");
        if (count > 0) {
            Debug.debug0(8, "MDB: already have mid " + msg.mid + " in the db");
            return;
        }

        Connection conn = sqlDb.getConnection();
        StringBuilder sql = new StringBuilder("INSERT INTO ");
        sql.append(MESSAGE_TABLE_NAME);
        sql.append("(_id,mid");
        // The columns appended follow the same pattern as for outgoing messages, so a message with
        // only an image binds it at index 3.
        if (msg.text != null) sql.append(",text");
        if (msg.image != null) sql.append(",image");
        sql.append(") VALUES(?,?");
        if (msg.text != null) sql.append(",?");
        if (msg.image != null) sql.append(",?");
        sql.append(")");

        try (PreparedStatement insert = conn.prepareStatement(sql.toString())) {
            insert.setLong(1, msg.mid); // _id=mid
            insert.setLong(2, msg.mid);

            int i = 3;
            if (msg.text != null) {
                insert.setString(i++, msg.text);
            }
            if (msg.image != null) {
                insert.setString(i++, msg.image);
            }
            insert.executeUpdate();
        }
        catch (SQLException e) {
            Debug.debug0(1, "MDB: addMessageToDatabase exception " + e);
            sqlDb.reopen();
        }
    }

    /**
     * Applies every status in one transaction and returns an UpdatedStats for each mid that
     * matched a metadata row; null or empty input returns null.
     */
    public synchronized ArrayList updateMessageStatusMetaDataInDatabase(MessageStatusMetaData[] mostats) {
        if (mostats == null || mostats.length == 0) {
            Debug.debug0(2, "MDB: Ignore updateMessageStatusMetaDataInDatabase null");
            return null;
        }

        Debug.debug0(64, "MDB: updateMessageStatusMetaDataInDatabase, count=" + mostats.length);

        ArrayList ret = new ArrayList(mostats.length);
        sqlDb.beginTransaction();

        for (MessageStatusMetaData msmd: mostats) {
            UpdatedStats us;
            if ((us = updateMessageStatusMetadataInDatabase(msmd)) != null) {
                ret.add(us);
            }
        }

        sqlDb.setTransactionSuccessful();
        sqlDb.endTransaction();
        return ret;
    }

    /**
     * Overwrites the three delivery counters of the metadata row with this mid. On a match the cid
     * is read back inside the same transaction; no match returns null and is logged.
     */
    private UpdatedStats updateMessageStatusMetadataInDatabase(MessageStatusMetaData msmd) {
        Debug.debug0(8, "MDB: update mid " + msmd.mid + " MessageStatusMetaData in db");

        Connection conn = sqlDb.getConnection();

        StringBuilder sql = new StringBuilder("UPDATE ");
        sql.append(METADATA_TABLE_NAME);
        sql.append(" SET ");
        sql.append("total=?,received=?,opened=?");
        sql.append(" WHERE mid=?");

        try (PreparedStatement update = conn.prepareStatement(sql.toString())) {
            update.setInt(1, msmd.total);
            update.setInt(2, msmd.received);
            update.setInt(3, msmd.opened);
            update.setLong(4, msmd.mid);
            int updated = update.executeUpdate();
            if (updated > 0) {
                return new UpdatedStats(getCidForMid(msmd.mid), msmd.mid, msmd.total, msmd.received, msmd.opened);
            } else {
                Debug.debug0(2, "MDB: Nothing updated, count=" + updated);
            }
        }
        catch (SQLException e) {
            Debug.debug0(1, "MDB: updateMessageStatusMetadataInDatabase exception " + e);
            sqlDb.reopen();
        }

        return null;
    }

    /**
     * Counts metadata rows with status 0 across all contexts.
     */
    public synchronized int getUnopenedMessageCount() {
        long start = System.nanoTime();
        int ret = getMessageCountWhere("status=0");
        final long duration = (System.nanoTime() - start) / 1000;
        Debug.debug0(64, "MDB: getUnopenedMessageCount=" + ret + ", took(\u00b5s)=" + duration);
        return ret;
    }

    public synchronized int getUnopenedMessageCount(long cid) {
        long start = System.nanoTime();
        // The cid is a long, so appending it to the clause yields a plain numeric literal.
        int ret = getMessageCountWhere("status=0 AND cid=" + cid);
        final long duration = (System.nanoTime() - start) / 1000;
        Debug.debug0(64, "MDB: getUnopenedMessageCount for cid=" + cid + ", count=" + ret + ", took(\u00b5s)=" + duration);
        return ret;
    }

    /**
     * Counts by walking the selected rows one by one rather than with COUNT(*).
     */
    private int getMessageCountWhere(String where) {
        int ret = sqlDb.getCount(METADATA_TABLE_NAME, new String[]{"_id"},
                where, null, null, null, null, null);
        return ret;
    }

    // Usage: find contexts with unopened messages
    public synchronized long[] getContextIdsWithUnopenedMessages() {
        // GROUP BY cid returns each context with an unopened message once; the result is null when
        // the query itself returned null.
        long start = System.nanoTime();
        ResultSet c = sqlDb.query(
                METADATA_TABLE_NAME,
                new String[]{"cid"},
                "status=0",
                null, "cid", null, null, null);
        long[] ret = null;
        try {
            if (c != null) {
                ArrayList<Long> cids = new ArrayList<>();
                while (c.next()) {
                    cids.add(c.getLong("cid") );
                }
                ret = cids.stream().mapToLong(Long::longValue).toArray();
            }
        }
        catch (Exception e) {
            Debug.debug0(8, "MDB: Fail getContextIdsWithUnopenedMessages: " + e);
            sqlDb.reopen();
        }
        finally {
            // Avoid sqlite database lock
            if (c != null) {
                try {
                    Statement st = c.getStatement();
                    c.close();
                    st.close();
                }
                catch (SQLException ignore) {
                }
            }
        }
        final long duration = (System.nanoTime() - start) / 1000;
        Debug.debug0(64, "MDB: got " + (ret != null ? ret.length : 0) + " contextIds with unopened messages, took(\u00b5s)=" + duration);
        return ret;
    }

    public synchronized ThreadedMessageContextInfo[] getMessageContextInfoWithUnopenedMessages() {
        final long start = System.nanoTime();
        // The join gives each context's string once so fillOutMessageContextInfo can derive gid
        // and uids; column 1 is the cid and column 2 the context string.
        final String Q_MMD_UNOPENED = "SELECT " +
                "metadata.cid,context.context " +
                "FROM metadata " +
                "JOIN context ON metadata.cid==context._id " +
                "WHERE status=0 "
                + "GROUP BY metadata.cid";
        Debug.debug0(64, "MDB: getMessageContextInfoWithUnopenedMessages: " + Q_MMD_UNOPENED);

        ResultSet c = sqlDb.rawQuery(Q_MMD_UNOPENED, null);
        ThreadedMessageContextInfo[] ret = null;
        try {
            ArrayList l = new ArrayList();
            while (c.next()) {
                ThreadedMessageContextInfo mci = new ThreadedMessageContextInfo();
                fillOutMessageContextInfo(mci, c.getLong(1), c.getString(2));
                l.add(mci);
            }
            ret = (ThreadedMessageContextInfo[]) l.toArray(new ThreadedMessageContextInfo[0]);
        }
        catch (Exception e) {
            Debug.debug0(8, "MDB: Fail getMessageContextInfoWithUnopenedMessages: " + e);
            sqlDb.reopen();
        }
        finally {
            // Avoid sqlite database lock
            if (c != null) {
                try {
                    Statement st = c.getStatement();
                    c.close();
                    st.close();
                }
                catch (SQLException ignore) {
                }
            }
        }

        final long duration = (System.nanoTime() - start) / 1000;
        Debug.debug0(64, "MDB: got " + (ret != null ? ret.length : 0) + " contextInfos with unopened messages, took(\u00b5s)=" + duration);
        return ret;
    }

    /**
     * Counts metadata rows, i.e. message headers, not bodies.
     */
    public synchronized int getTotalMessageCount() {
        int count = (int)sqlDb.queryNumEntries();
        Debug.debug0(64, "MDB: got " + count + " total messages");
        return count;
    }

    /**
     * Counts every metadata row of the context, read or unread.
     */
    public synchronized int getMessageCount(long cid) {
        return getMessageCountWhere("cid=" + cid);
    }

    /**
     * Combines the metadata row, the context info, the participants and the body; null when the
     * mid is unknown.
     */
    public synchronized ThreadedMessage getMessageByMid(long mid) {
        Debug.debug0(64, "MDB: getMessageByMid mid=" + mid);

        ResultSet c = null;
        ThreadedMessage[] mmds = null;
        try {
            c = sqlDb.query(
                    METADATA_TABLE_NAME, null,
                    "mid=?", new Object[]{mid},
                    null, null, null,
                    "1");
            mmds = getMessageMetaDataWithCursor(c);

            if (mmds != null && mmds.length > 0) {
                loadContentIntoMessages(mmds); // Fetch textual content
            }
        }
        catch (SQLException e) {
            Debug.debug0(8, "MDB: Fail getMessageByMid: " + e);
            sqlDb.reopen();
        }
        finally {
            // Avoid sqlite database lock
            if (c != null) {
                try {
                    Statement st = c.getStatement();
                    c.close();
                    st.close();
                }
                catch (SQLException ignore) {
                }
            }
        }

        if (mmds != null && mmds.length > 0) {
            return mmds[0];
        }

        return null;
    }


    /**
     * Paging example: pos 20 and msgCount 10 give "LIMIT 20, 10", which returns the 21st through
     * 30th oldest messages of the context.
     */
    public synchronized ThreadedMessage[] getMessagesByContext(long cid, int pos, int msgCount) {
        long start = System.nanoTime();
        Debug.debug0(64, "MDB: getMessagesByContext cid=" + cid + ", pos=" + pos + ", count=" + msgCount);

        ResultSet c = null;
        ThreadedMessage[] mmds = null;
        try {
            c = sqlDb.query(
                    METADATA_TABLE_NAME, null,
                    "cid=?", new Object[]{cid},
                    null, null, "timestamp ASC",
                    " " + pos + ", " + msgCount); // LIMIT offset, count

            mmds = getMessageMetaDataWithCursor(c);

            if (mmds != null && mmds.length > 0) {
                loadContentIntoMessages(mmds);
            }
        }
        catch (SQLException e) {
            Debug.debug0(8, "MDB: Fail getMessagesByContext: " + e);
            sqlDb.reopen();
        }
        finally {
            // Avoid sqlite database lock
            if (c != null) {
                try {
                    Statement st = c.getStatement();
                    c.close();
                    st.close();
                }
                catch (SQLException ignore) {
                }
            }
        }

        final long duration = (System.nanoTime() - start) / 1000;
        Debug.debug0(64, "MDB: getMessagesByContext(pos), count=" + (mmds != null ? mmds.length : 0) + ", took(\u00b5s) " + duration);
        return mmds;
    }

    /**
     * Both bounds are inclusive and compared in milliseconds; pos and msgCount page within the
     * matching range exactly as in the other overload.
     */
    public synchronized ThreadedMessage[] getMessagesByContext(
            long cid,
            Date start,
            Date end,
            int pos,
            int msgCount
    ) {
        long a = System.nanoTime();
        long s = start.getTime();
        long e = end.getTime();

        Debug.debug0(64, "MDB: getMessagesByContext cid=" + cid + ", start=" + s + ", end=" + e + ", pos=" + pos + ", count=" + msgCount);

        ResultSet c = null;
        ThreadedMessage[] mmds = null;
        try {
            c = sqlDb.query(
                    METADATA_TABLE_NAME, null,
                    "cid=? AND timestamp>=? AND timestamp<=?", new Object[]{cid, s, e},
                    null, null, "timestamp ASC",
                    " " + pos + ", " + msgCount); // LIMIT offset, count

            mmds = getMessageMetaDataWithCursor(c);

            if (mmds != null && mmds.length > 0) {
                loadContentIntoMessages(mmds);
            }
        } catch (SQLException ee) {
            Debug.debug0(8, "MDB: Fail getMessagesByContext: " + ee);
            sqlDb.reopen();
        }
        finally {
            // Avoid sqlite database lock
            if (c != null) {
                try {
                    Statement st = c.getStatement();
                    c.close();
                    st.close();
                }
                catch (SQLException ignore) {
                }
            }
        }

        long b = System.nanoTime();
        final long duration = (b - a) / 1000;
        Debug.debug0(64, "MDB: getMessagesByContext(date), count=" + (mmds != null ? mmds.length : 0) + ", took(\u00b5s) " + duration);
        return mmds;
    }

    /**
     * Writes lastMid without checking that the mid belongs to the context; an unknown cid updates
     * nothing.
     */
    public synchronized void setLastSeenMessageForContext(long cid, long mid) {
        Debug.debug0(8, "MDB: setLastSeenMessageForContext=" + cid + ", mid=" + mid);
        Connection conn = sqlDb.getConnection();
        StringBuilder sql = new StringBuilder("UPDATE ");
        sql.append(CONTEXT_TABLE_NAME);
        sql.append(" SET ");
        sql.append("lastMid=? WHERE _id=?");

        try (PreparedStatement update = conn.prepareStatement(sql.toString())) {
            update.setLong(1, mid);
            update.setLong(2, cid);
            update.executeUpdate();
        }
        catch (SQLException e) {
            Debug.debug0(1, "MDB: setLastSeenMessageForContext exception " + e);
        }
    }

    /**
     * The position is -1 when lastMid is no longer in the context or is 0 because none was set.
     */
    public synchronized LastSeenMessage getLastSeenMessageForContext(long cid) {
        MessageContextInfoInternal mci = getMessageContextInfoInternal(cid);

        if (mci != null) {
            int pos = getPositionOfMessageInContext(cid, mci.lastMid);
            return new LastSeenMessage(mci.lastMid, pos);
        }

        return null;
    }

    /**
     * Zero-based index in timestamp order, the same order and offset getMessagesByContext uses.
     * Example: mids in order 40, 41, 45 give position 2 for mid 45.
     */
    public synchronized int getPositionOfMessageInContext(long cid, long mid) {
        int pos = -1; // not found
        Debug.debug0(8, "MDB: getPositionOfMessageInContext cid=" + cid + ", mid=" + mid);
        ResultSet c = sqlDb.query(
                METADATA_TABLE_NAME, new String[]{"mid"},
                "cid=?", new Object[]{cid},
                null, null, "timestamp ASC",
                null);
        try {
            int cnt = 0;
            if (c != null) {
                while (c.next()) {
                    long thismid = c.getLong("mid");

                    if (thismid == mid) {
                        pos = cnt;
                        Debug.debug0(8, "MDB: Found mid=" + mid + " at pos=" + pos + " in context=" + cid);
                        break;
                    }
                    ++cnt;
                }
            }
        }
        catch (Exception e) {
            Debug.debug0(8, "MDB: Fail getPositionOfMessageInContext: " + e);
            sqlDb.reopen();
        }
        finally {
            // Avoid sqlite database lock
            if (c != null) {
                try {
                    Statement st = c.getStatement();
                    c.close();
                    st.close();
                }
                catch (SQLException ignore) {
                }
            }
        }
        return pos;
    }

    /**
     * Walks the context in timestamp order and returns the index of the first row whose status is
     * UNOPENED, or -1 when none is.
     */
    public synchronized int getPositionOfOldestUnreadMessageInContext(long cid) {
        int pos = -1; // not found
        Debug.debug0(8, "MDB: getPositionOfOldestUnreadMessageInContext cid=" + cid);
        ResultSet c = sqlDb.query(
                METADATA_TABLE_NAME, new String[]{"status"},
                "cid=?", new Object[]{cid},
                null, null, "timestamp ASC",
                null);
        try {
            int cnt = 0;
            if (c != null) {
                while (c.next()) {
                    long status = c.getLong("status");

                    if (status == MessageStatus.UNOPENED) {
                        pos = cnt;
                        Debug.debug0(8, "MDB: Found oldest unread message at pos=" + pos + " in context=" + cid);
                        break;
                    }
                    ++cnt;
                }
            }
        }
        catch (Exception e) {
            Debug.debug0(8, "MDB: Fail getMessageByMid: " + e);
            sqlDb.reopen();
        }
        finally {
            // Avoid sqlite database lock
            if (c != null) {
                try {
                    Statement st = c.getStatement();
                    c.close();
                    st.close();
                }
                catch (SQLException ignore) {
                }
            }
        }
        return pos;
    }

    // Get the most recent message metadata of each context, newest first
    public synchronized ThreadedMessage[] getMostRecentMessageMetaData() {
        // Relies on SQLite's rule for bare columns beside a single MAX(): the other columns come
        // from the row holding the maximum, so each row is the newest metadata of its context.
        // Bodies are not loaded here.
        long start = System.nanoTime();
        Debug.debug0(64, "MDB: getMostRecentMessageMetaData");

        ThreadedMessage[] mmds = null;
        ResultSet c = null;
        final String Q_MMD = "SELECT *,MAX(timestamp) AS foo FROM metadata GROUP BY cid ORDER by timestamp DESC";
        try {
            c = sqlDb.rawQuery(Q_MMD, null);
            mmds = getMessageMetaDataWithCursor(c);
        }
        catch (SQLException e) {
            Debug.debug0(8, "MDB: Fail getMessageByMid: " + e);
            sqlDb.reopen();
        }
        finally {
            // Avoid sqlite database lock
            if (c != null) {
                try {
                    Statement st = c.getStatement();
                    c.close();
                    st.close();
                }
                catch (SQLException ignore) {
                }
            }
        }

        final long duration = (System.nanoTime() - start) / 1000;
        Debug.debug0(8, "MDB: getMostRecentMessageMetaData, count=" + (mmds != null ? mmds.length : 0) + ", took(\u00b5s) " + duration);
        return mmds;
    }


    // This method gets meta data + info
    private ThreadedMessage[] getMessageMetaDataWithCursor(ResultSet c) throws SQLException {
        // First pass turns each row into a ThreadedMessage and collects the distinct cids; the
        // second pass loads each context's info and participants once and copies them onto that
        // context's messages.
        ThreadedMessage[] mmds = null;
        ArrayList contexts = new ArrayList();

        if (c != null) {
            ArrayList l = new ArrayList();
            while (c.next()) {
                ThreadedMessage mmd = new ThreadedMessage();

                mmd.mid = c.getLong("mid");

                long cid = c.getLong("cid");

                mmd.contextInfo = new ThreadedMessageContextInfo();
                mmd.contextInfo.contextId = cid;

                // Boxed cids are compared with equals, so each context is loaded only once however
                // many of its messages appear.
                if (!contexts.contains(cid)) {
                    contexts.add(cid);
                }

                mmd.sender = new MessageParticipant();
                mmd.sender.uid = c.getInt("msgfromid");

                long ts = c.getLong("timestamp");
                mmd.timestamp = new Date(ts); // millis

                mmd.type = c.getInt("type");
                mmd.status = c.getInt("status");
                mmd.summary = c.getString("summary");

                mmd.total = c.getInt("total");
                mmd.received = c.getInt("received");
                mmd.opened = c.getInt("opened");

                Debug.debug0(64, "MDB: Got mid " + mmd.mid);

                l.add(mmd);
            }
            mmds = (ThreadedMessage[]) l.toArray(new ThreadedMessage[0]);
        }

        // Fetch info for the contexts to populate the mmd
        if (!contexts.isEmpty()) {
            Debug.debug0(64, "MDB: Get info and participants for " + contexts.size() + " unique contexts");
            Iterator iter = contexts.iterator();
            while (iter.hasNext()) {
                Long cid = (Long) iter.next();
                MessageContextInfoInternal mci = getMessageContextInfoInternal(cid);
                if (mci == null) {
                    Debug.debug0(1, "MDB: MessageConextInfo null for cid=" + cid);
                }

                // Fetch the participants
                MessageParticipant[] participants = loadParticipantsForContext(cid);

                // Every message is checked for every distinct context, so the work grows with
                // messages times contexts.
                for (ThreadedMessage mmd: mmds) {
                    if (mci != null) {
                        if (mmd.contextInfo.contextId == mci.contextId) {
                            mmd.contextInfo.gid = mci.gid;
                            mmd.contextInfo.uids = mci.uids;
                            if (mci.gid > 0) {
                                mmd.gid = mci.gid;
                                mmd.group = mci.group;
                            }
                            // All messages of one context share the same participants array as
                            // receivers, and it includes the sender and the local user.
                            if (null != participants) {
                                fillOutSender(participants, mmd.sender);
                                mmd.receivers = participants;
                            }
                        }
                    }
                }
            }
        }

        return mmds;
    }

    /**
     * Copies the names of the first row with the sender's uid; the sender keeps only its uid when
     * no row matches.
     */
    private void fillOutSender(MessageParticipant[] participants, MessageParticipant sender) {
        // Find the sender
        for (MessageParticipant p: participants) {
            if (p.uid == sender.uid) {
                sender.username = p.username;
                sender.first = p.first;
                sender.last = p.last;
                sender.customer = p.customer;
                break;
            }
        }
    }

    /**
     * Returns an empty array when the context has no rows, and null when the query failed.
     */
    private MessageParticipant[] loadParticipantsForContext(long cid) {
        Debug.debug1(64, "enter loadParticipantsForContext cid=", cid);
        MessageParticipant[] participants = null;
        ResultSet c = null;
        try {
            c = sqlDb.query(
                    MESSAGE_PARTICIPANTS_TABLE_NAME,
                    null,
                    "cid=?", new Object[]{cid},
                    null, null, null,
                    null);

            if (c != null) {
                Debug.debug0(64, "c is not null");

                MessageParticipant p;
                ArrayList l = new ArrayList();
                while (c.next()) {
                    p = new MessageParticipant();
                    p.uid = c.getInt("uid");
                    p.username = c.getString("username");
                    p.first = c.getString("firstname");
                    p.last = c.getString("lastname");
                    p.customer = c.getString("customer");
                    Debug.debug0(32, "MDB: got receiver for cid=" + cid + ", " + p.uid + ":" + p.username);
                    l.add(p);
                }
                participants = (MessageParticipant[]) l.toArray(new MessageParticipant[0]);
            } else {
                Debug.debug0(64, "c is null");
            }
        }
        catch (SQLException e) {
            Debug.debug0(8, "MDB: Fail loadParticipantsForContext: " + e);
            sqlDb.reopen();
        }
        finally {
            // Avoid sqlite database lock
            if (c != null) {
                try {
                    Statement st = c.getStatement();
                    c.close();
                    st.close();
                }
                catch (SQLException ignore) {
                }
            }
        }
        Debug.debug1(64, "leave loadParticipantsForContext cid=", cid);
        return participants;
    }

    /**
     * Returns the first row for this cid and uid, or null; the return inside try still runs the
     * finally block that closes the cursor.
     */
    private MessageParticipant getParticipantForContext(long cid, int uid) {
        ResultSet c = null;
        try {
            c = sqlDb.query(
                    MESSAGE_PARTICIPANTS_TABLE_NAME,
                    null,
                    "cid=? AND uid=?", new Object[]{cid, uid},
                    null, null, null,
                    null);

            if (c != null && c.next()) {
                MessageParticipant p;
                p = new MessageParticipant();
                p.uid = c.getInt("uid");
                p.username = c.getString("username");
                p.first = c.getString("firstname");
                p.last = c.getString("lastname");
                p.customer = c.getString("customer");
                return p;
            }
        }
        catch (SQLException e) {
            Debug.debug0(8, "MDB: Fail getParticipantForContext: " + e);
            sqlDb.reopen();
        }
        finally {
            // Avoid sqlite database lock
            if (c != null) {
                try {
                    Statement st = c.getStatement();
                    c.close();
                    st.close();
                }
                catch (SQLException ignore) {
                }
            }
        }
        return null;
    }

    /**
     * when is in milliseconds since the epoch, matching the stored timestamp. The columns are
     * passed as one string that query appends verbatim. Null when the query returned null.
     */
    public synchronized long[] getMessageMidsOlderThan(long when) {
        ResultSet c = sqlDb.query(
                METADATA_TABLE_NAME,
                new String[]{"mid,timestamp"},
                "timestamp<?", new Object[]{when},
                null, null, null,
                null);
        long[] ret = null;
        try {
            if (c != null) {
                ArrayList<Long> mids = new ArrayList<>();
                while (c.next()) {
                    long mid = c.getLong("mid");
                    Debug.debug0(32, "MDB: mid=" + mid + ", " + c.getLong("timestamp") + " < " + when);
                    mids.add(mid);
                }
                ret = mids.stream().mapToLong(Long::longValue).toArray();
            }
        }
        catch (SQLException e) {
            Debug.debug0(8, "MDB: Fail getMessageMidsOlderThan: " + e);
            sqlDb.reopen();
        }
        finally {
            // Avoid sqlite database lock
            if (c != null) {
                try {
                    Statement st = c.getStatement();
                    c.close();
                    st.close();
                }
                catch (SQLException ignore) {
                }
            }
        }
        Debug.debug0(8, "MDB: getMessageMidsOlderThan: " + when + ", " + (ret != null ? ret.length : 0));
        return ret;
    }

    // Returns the highest mid in the import queue or the db
    public synchronized long getMostRecentMid() {
        // Takes the larger of the highest queued mid and the highest stored mid. Example: queue
        // max 500 and stored max 480 give 500; 0 means neither has one.
        long mmdMid = 0;
        synchronized (mmdImportQueue) {
            for (Iterator iter = mmdImportQueue.iterator(); iter.hasNext();) {
                MessageMetaData mmd = (MessageMetaData) iter.next();
                if (mmd.mid > mmdMid) {
                    mmdMid = mmd.mid;
                }
            }
        }

        long dbMid = 0;
        ResultSet c = null;
        try {
            c = sqlDb.query(
                    METADATA_TABLE_NAME, new String[]{"mid"},
                    "mid<?", new Object[]{Integer.MAX_VALUE},
                    null, null,
                    "mid DESC",
                    "1");

            if (c != null && c.next()) {
                long mid = c.getLong("mid");
                // Non-positive stored mids are ignored and leave dbMid at 0.
                if (mid > 0) {
                    dbMid = mid;
                }
            }
        }
        catch (SQLException e) {
            Debug.debug0(8, "MDB: Fail getMostRecentMid: " + e);
            sqlDb.reopen();
        }
        finally {
            // Avoid sqlite database lock
            if (c != null) {
                try {
                    Statement st = c.getStatement();
                    c.close();
                    st.close();
                }
                catch (SQLException ignore) {
                }
            }
        }

        if (dbMid > mmdMid) {
            Debug.debug0(8, "MDB: Most recent MID in DB=" + dbMid);
            return dbMid;
        } else {
            Debug.debug0(8, "MDB: Most recent MID in import queue=" + mmdMid);
            return mmdMid;
        }
    }

    /**
     * Loads text and image for the given messages with one IN query; messages without a body row
     * keep their content fields as they were.
     */
    private void loadContentIntoMessages(ThreadedMessage[] mmds) {
        StringBuilder sb = new StringBuilder();
        boolean more = false;
        for (MessageMetaData mmd: mmds) {
            if (more) {
                sb.append(",");
            }
            sb.append(mmd.mid);
            more = true;
        }

        Debug.debug0(64, "MDB: loadContentIntoMessages: count=" + mmds.length + ", midList=" + Debugger.beSensitive(sb.toString()));

        ResultSet c = null;
        try {
            c = sqlDb.query(
                    MESSAGE_TABLE_NAME,
                    null,
                    "mid IN (" + sb + ")", null,
                    null, null, null,
                    null);

            if (c != null) {
                while (c.next()) {
                    long mid = c.getLong("mid");
                    boolean foundit = false;
                    // Linear search per returned row; the loop stops at the first message with
                    // that mid.
                    for (int i = 0; i < mmds.length && !foundit; i++) {
                        if (mmds[i].mid == mid) {
                            foundit = true;
                            mmds[i].text = c.getString("text");
                            mmds[i].image = c.getString("image");
                            // fetching false marks the content as loaded.
                            mmds[i].fetching = false;
                            Debug.debug0(64, "MDB: Got content for mid=" + mid + ", textExists=" + (mmds[i].text != null) + ", text=" + Debugger.beSensitive(mmds[i].text));
                        }
                    }
                    if (!foundit) {
                        Debug.debug0(2, "MDB: Did not find mid=" + mid + " in messages while loading content");
                    }
                }
            }
        }
        catch (SQLException e) {
            Debug.debug0(8, "MDB: Fail loadContentIntoMessages: " + e);
            sqlDb.reopen();
        }
        finally {
            // Avoid sqlite database lock
            if (c != null) {
                try {
                    Statement st = c.getStatement();
                    c.close();
                    st.close();
                }
                catch (SQLException ignore) {
                }
            }
        }
    }

    /**
     * Sets status on the metadata row with this mid; the counts in this class treat 0 as unopened
     * and markAllAsRead uses 1 for read.
     */
    public synchronized void statusMessage(long mid, int status) {
        Debug.debug0(64, "MDB: statusMessage, mid=" + Long.toString(mid) + ", status=" + status);

        Connection conn = sqlDb.getConnection();
        StringBuilder sql = new StringBuilder("UPDATE ");
        sql.append(METADATA_TABLE_NAME);
        sql.append(" SET ");
        sql.append("status=? WHERE mid=?");

        try (PreparedStatement update = conn.prepareStatement(sql.toString())) {
            update.setInt(1, status);
            update.setLong(2, mid);
            update.executeUpdate();
        }
        catch (SQLException e) {
            Debug.debug0(1, "MDB: updateMessageStatusMetadataInDatabase exception " + e);
            sqlDb.reopen();
        }
    }

    // Returns the cid of the context if the context was deleted
    // with its last message, else -1
    public synchronized long deleteMessage(long mid) {
        // Returns the cid only when the message was the context's last one and the context was
        // removed; otherwise -1, including for an unknown mid.
        long cid = getCidForMid(mid);
        if (deleteMessageInternal(cid, mid)) {
            return cid;
        }
        return -1;
    }

    // Has context cleanup
    private void deleteMessage(OutgoingThreadedMessageId omi) {
        // Uses the cid stored in the handle, so the emptied context is removed as well.
        deleteMessageInternal(omi.cid, omi.mid);
    }

    // Returns true if this is final in the context
    private boolean deleteMessageInternal(
            final long cidIn,
            final long mid
    ) {
        // Deletes the metadata and body rows first, then counts what is left in the cid; at zero
        // the context row and its participant rows are deleted in the same transaction. A negative
        // cid never deletes a context.
        long cid = cidIn;
        boolean finalInContext = false;

        Debug.debug0(8, "MDB: deleteMessage, mid=" + mid);

        sqlDb.beginTransaction();
        sqlDb.delete(METADATA_TABLE_NAME, "mid=?", new Object[] {mid});
        sqlDb.delete(MESSAGE_TABLE_NAME, "mid=?", new Object[] {mid});

        // Re-enters the synchronized public method, which works because every caller already holds
        // the instance lock.
        int cnt = getMessageCount(cid);

        if (cnt <= 0) {
            if (cid >= 0) {
                // The cid is bound as a string here, while other deletes bind it as a Long.
                final String scid = Long.toString(cid);
                Debug.debug0(8, "MDB: Deleting context " + scid);
                sqlDb.delete(CONTEXT_TABLE_NAME, "_id=?", new String[] {scid});
                sqlDb.delete(MESSAGE_PARTICIPANTS_TABLE_NAME, "cid=?", new String[] {scid});
                finalInContext = true;
            }
        }

        sqlDb.setTransactionSuccessful();
        sqlDb.endTransaction();

        return finalInContext;
    }

    /**
     * -1 when no metadata row has this mid or the read fails.
     */
    private long getCidForMid(long mid) {
        ResultSet c = null;
        long cid = -1;
        try {
            c = sqlDb.query(
                    METADATA_TABLE_NAME, new String[]{"cid"},
                    "mid=?", new Object[]{mid},
                    null, null, null,
                    "1");

            if (c != null && c.next()) {
                cid = c.getLong("cid");
            }
        }
        catch (SQLException e) {
            Debug.debug0(8, "MDB: Fail getCidForMid: " + e);
            sqlDb.reopen();
        }
        finally {
            // Avoid sqlite database lock
            if (c != null) {
                try {
                    Statement st = c.getStatement();
                    c.close();
                    st.close();
                }
                catch (SQLException ignore) {
                }
            }
        }
        Debug.debug0(8, "MDB: getCidForMid=" + mid + ", cid=" + cid);
        return cid;
    }

    /**
     * Returns the mids as Longs; the list is empty when the context has none or the read failed.
     */
    public synchronized ArrayList getMidListForContext(long cid) {
        ResultSet c = sqlDb.query(
                METADATA_TABLE_NAME, new String[]{"mid"},
                "cid=?", new Object[]{cid},
                null, null, null,
                null);

        ArrayList mids = new ArrayList();
        try {
            if (c != null) {
                while (c.next()) {
                    mids.add(c.getLong("mid"));
                }
            }
        }
        catch (SQLException e) {
            Debug.debug0(8, "MDB: Fail getMidListForContext: " + e);
            sqlDb.reopen();
        }
        finally {
            // Avoid sqlite database lock
            if (c != null) {
                try {
                    Statement st = c.getStatement();
                    c.close();
                    st.close();
                }
                catch (SQLException ignore) {
                }
            }
        }
        return mids;
    }

    public synchronized void deleteContext(long cid) {
        // The mids are read before the metadata rows go, because the messages table has no cid
        // column and is only reachable through them.
        ArrayList midList = getMidListForContext(cid);

        // Purge the messages
        sqlDb.beginTransaction();

        // Delete the context
        sqlDb.delete(CONTEXT_TABLE_NAME, "_id=?", new Object[] {cid});
        sqlDb.delete(METADATA_TABLE_NAME, "cid=?", new Object[] {cid});

        if (!midList.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            boolean more = false;
            for (Iterator iter = midList.iterator(); iter.hasNext();) {
                Long mid = (Long) iter.next();
                if (more) {
                    sb.append(",");
                }
                sb.append(mid);
                more = true;
            }
            Debug.debug0(8, "MDB: Delete messages for cid=" + cid + ", midlist=" + sb);
            // Bodies are deleted by mid using the list built above, e.g. "mid IN (40,41,45)".
            sqlDb.delete(MESSAGE_TABLE_NAME, "mid IN (" + sb + ")", null);
        }

        sqlDb.delete(MESSAGE_PARTICIPANTS_TABLE_NAME, "cid=?", new Object[] {cid});
        sqlDb.setTransactionSuccessful();
        sqlDb.endTransaction();

        // Vacuum here only when the import thread will not do it
        if (mmdImportThread == null) {
            // SQLite refuses VACUUM inside a transaction, so it runs only after endTransaction has
            // restored autocommit.
            sqlDb.vacuum();
        }
    }

    /**
     * Sets status 1 on every metadata row in every context; delivery counters are left as they
     * are.
     */
    public synchronized void markAllAsRead() {
        Debug.debug0(8, "MDB: markAllAsRead");

        Connection conn = sqlDb.getConnection();
        StringBuilder sql = new StringBuilder("UPDATE ");
        sql.append(METADATA_TABLE_NAME);
        sql.append(" SET ");
        sql.append("status=1");

        try (Statement stmt = conn.createStatement()) {
            stmt.executeUpdate(sql.toString());
        }
        catch (SQLException e) {
            Debug.debug0(1, "MDB: markAllAsRead exception " + e);
        }
    }

    /**
     * Same as the global version, limited to one context.
     */
    public synchronized void markAllAsRead(long cid) {
        Connection conn = sqlDb.getConnection();
        StringBuilder sql = new StringBuilder("UPDATE ");
        sql.append(METADATA_TABLE_NAME);
        sql.append(" SET ");
        sql.append("status=1");
        sql.append(" WHERE cid=?");

        try (PreparedStatement update = conn.prepareStatement(sql.toString())) {
            update.setLong(1, cid);
            update.executeUpdate();
        }
        catch (SQLException e) {
            Debug.debug0(1, "MDB: markAllAsRead exception " + e);
        }
    }

    /**
     * Drops queued metadata, interrupts the import thread and waits up to 350 ms for it; with
     * empty true every row of the four tables is deleted and the file vacuumed. The interrupt only
     * shortens the sleep between passes.
     */
    public synchronized void reset(boolean empty) {
        Debug.debug0(8, "MDB: reset: " + empty);

        synchronized (mmdImportQueue) {
            if (!mmdImportQueue.isEmpty()) {
                Debug.debug0(2, "MDB: Unprocessed meta data. Dropping items, count=" + mmdImportQueue.size());
                mmdImportQueue.clear();
            }
        }

        // Kill the import thread
        if (mmdImportThread != null) {
            Debug.debug0(2, "MDB: mmd import thread running. stop it");
            try {
                mmdImportThread.interrupt();
                // Waits THREAD_BREAK_TIME + 100 = 350 ms at most; the thread may still be running
                // afterwards.
                mmdImportThread.join(THREAD_BREAK_TIME + 100);
            }
            catch (Exception e) {
            }
            Debug.debug0(2, "MDB: mmd import thread stopped.");
        }

        if (empty) {
            sqlDb.delete(CONTEXT_TABLE_NAME, null, null);
            sqlDb.delete(METADATA_TABLE_NAME, null, null);
            sqlDb.delete(MESSAGE_TABLE_NAME, null, null);
            sqlDb.delete(MESSAGE_PARTICIPANTS_TABLE_NAME, null, null);
            sqlDb.vacuum();
        }

        Debug.debug0(8, "MDB: reset exit");

    }

    public synchronized String getDebugInfo() {
        return sqlDb.getDebugInfo();
    }

    public synchronized MessageDatabaseInfo getDatabaseInfo() {
        return sqlDb.getDatabaseInfo();
    }

    /**
     * _id INTEGER PRIMARY KEY is SQLite's rowid alias, which lets metadata and message rows reuse
     * the mid as _id. UNIQUE on context, on each mid column and on (cid, uid) makes duplicate
     * inserts fail, and those failures are logged.
     */
    private String[] getTableCreationStrings() {
        return new String[] {
            "CREATE TABLE IF NOT EXISTS " + CONTEXT_TABLE_NAME + " "
                    + "(_id INTEGER PRIMARY KEY,"
                    + "context TEXT NOT NULL UNIQUE,"
                    + "name TEXT,"
                    + "lastMid INTEGER);",
            "CREATE TABLE IF NOT EXISTS " + METADATA_TABLE_NAME + " "
                    + "(_id INTEGER PRIMARY KEY,"
                    + "mid INTEGER UNIQUE,"
                    + "cid INTEGER,"
                    + "msgfromid INTEGER,timestamp INTEGER,"
                    + "type INTEGER,status INTEGER,summary TEXT,"
                    + "total INTEGER,received INTEGER,opened INTEGER);",
            "CREATE TABLE IF NOT EXISTS " + MESSAGE_TABLE_NAME + " "
                    + "(_id INTEGER PRIMARY KEY,"
                    + "mid INTEGER UNIQUE,"
                    + "text TEXT,image TEXT);",
            "CREATE TABLE IF NOT EXISTS " + MESSAGE_PARTICIPANTS_TABLE_NAME + " "
                    + "(cid INTEGER,uid INTEGER"
                    + ",username TEXT,firstname TEXT,lastname TEXT,customer TEXT"
                    + ",UNIQUE(cid, uid));"
        };
    }

    /**
     * Indexes cover the columns used in lookups: context strings, metadata by cid and mid, bodies
     * by mid, and participants by cid.
     */
    private String[] getTableIndexCreationStrings() {
        return new String[] {
            "CREATE INDEX IF NOT EXISTS context_index ON " + CONTEXT_TABLE_NAME + "(context)",
            "CREATE INDEX IF NOT EXISTS cid_mmd_index ON " + METADATA_TABLE_NAME + "(cid)",
            "CREATE INDEX IF NOT EXISTS mid_mmd_index ON " + METADATA_TABLE_NAME + "(mid)",
            "CREATE INDEX IF NOT EXISTS mid_msg_index ON " + MESSAGE_TABLE_NAME + "(mid)",
            "CREATE INDEX IF NOT EXISTS cid_mr_index ON " + MESSAGE_PARTICIPANTS_TABLE_NAME + "(cid)"
        };
    }

    /**
     * Wraps the single JDBC connection to the SQLite file. query and rawQuery hand back ResultSets
     * whose Statement the caller must close, and transactions are made by switching autocommit
     * off, committing, and switching it back on.
     */
    private final class NonEncryptedSql {
        private final File dbFile;
        /**
         * Null before a successful open, after close, or when open failed.
         */
        private Connection connection = null;
        /**
         * True only after a successful connect; it makes repeated open calls no-ops and gates
         * table creation.
         */
        private boolean initialized = false;

        NonEncryptedSql(File file) {
            dbFile = file;
            open();
        }

        /**
         * Loads the SQLite JDBC driver class, then connects to "jdbc:sqlite:" plus the canonical
         * path; any failure is logged and leaves initialized false.
         */
        private void open() {
            if (initialized) {
                Debug.debug0(2,"MDB: already initialized");
                return;
            }

            try {
                Class.forName("org.sqlite.JDBC");
                final String dbPath = dbFile.getCanonicalPath();
                Debug.debug0(2, "MDB: open non-encrypted db=" + Debug.beSensitive(dbPath));
                connection = DriverManager.getConnection("jdbc:sqlite:" + dbPath);
                connection.setAutoCommit(true);
                initialized = true;
                createTablesIfNeeded();
            } catch (ClassNotFoundException | IOException | SQLException e) {
                Debug.debug0(1, "MDB: open exception " + e);
            }
        }

        private void createTablesIfNeeded() {
            if (!initialized) {
                Debug.debug0(2,"MDB: not initialized");
                return;
            }

            try (Statement statement = connection.createStatement()) {
                // Each DDL statement may wait up to five seconds, e.g. on a locked database file.
                statement.setQueryTimeout(5);

                final String[] tableCreationStrings = getTableCreationStrings();
                for (int i = 0; i < tableCreationStrings.length; i++) {
                    statement.executeUpdate(tableCreationStrings[i]);
                }

                final String[] tableIndexCreationStrings = getTableIndexCreationStrings();
                for (int i = 0; i < tableIndexCreationStrings.length; i++) {
                    statement.executeUpdate(tableIndexCreationStrings[i]);
                }
                Debug.debug0(8, "MDB: created db tables");

            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        /**
         * Clears initialized as well, so a later open connects again.
         */
        public final void close() {
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    e.printStackTrace();

                }
                connection = null;
            }
            initialized = false;
        }

        /**
         * Used after failed reads to drop and recreate the connection; open switches autocommit
         * back on.
         */
        public final void reopen() {
            close();
            open();
        }

        public final Connection getConnection() {
            return connection;
        }

        /**
         * The no-argument form counts the metadata table.
         */
        public final long queryNumEntries() {
            return queryNumEntries(METADATA_TABLE_NAME);
        }

        /**
         * The table name is concatenated into the SQL, so only the class's table constants are
         * passed in.
         */
        public final long queryNumEntries(String table) {
            long count = 0;

            // table names are internal constants only
            try (Statement statement = connection.createStatement()) {
                ResultSet results = statement.executeQuery("SELECT COUNT(*) AS rowcount FROM " + table);
                if (results.next()) {
                    count = results.getLong("rowcount");
                }
            } catch (SQLException e) {
                Debug.debug0(2, "MDB: queryNumEntries, e=" + e);
            }
            return count;
        }

        /**
         * VACUUM rewrites the database file to reclaim space freed by deletes; a failure reopens
         * the connection.
         */
        public final void vacuum() {
            try (Statement st = connection.createStatement()) {
                st.executeUpdate("VACUUM");
            }
            catch (SQLException e) {
                Debug.debug0(2, "MDB: Fail VACUUM, e=" + e);
                reopen();
            }
        }

        /**
         * A forward-only cursor is counted by stepping through it and cannot be read afterwards; a
         * scrollable one uses last() and getRow().
         */
        public final int getCount(ResultSet c) { // note a forward only cursor is consumed while counting
            int cnt = 0;
            if (c != null) {
                try {
                    if (c.getType() == ResultSet.TYPE_FORWARD_ONLY) {
                        while (c.next()) {
                            cnt++;
                        }
                    } else {
                        c.last();
                        cnt = c.getRow();
                    }
                }
                catch (SQLException e) {
                    Debug.debug0(1, "MDB: getCount exception " + e);
                }
            }
            return cnt;
        }

        /**
         * Runs the query, counts the rows, and closes both the cursor and its Statement; returns 0
         * when the query failed.
         */
        public final int getCount(
                String table,
                String[] columns,
                String where,
                Object[] whereArgs,
                String groupBy,
                String having,
                String orderBy,
                String limit
        ) {
            int cnt = 0;
            ResultSet c = query(table, columns, where, whereArgs, groupBy, having, orderBy, limit);
            cnt = getCount(c);

            // Avoid sqlite database lock
            if (c != null) {
                try {
                    Statement st = c.getStatement();
                    c.close();
                    st.close();
                }
                catch (SQLException e) {
                    Debug.debug0(1, "MDB: getCount exception " + e);
                }
            }

            return cnt;
        }

        public final ResultSet query(
                String table,
                String[] columns,
                String where,
                Object[] whereArgs,
                String groupBy,
                String having,
                String orderBy,
                String limit
        ) {
            // Example: table "metadata", columns {"mid"}, where "cid=?", orderBy "timestamp ASC",
            // limit "1" give "SELECT mid FROM metadata WHERE cid=? ORDER BY timestamp ASC LIMIT
            // 1"; null columns select *.
            StringBuilder sb = new StringBuilder("SELECT ");
            if (columns != null) {
                for (int i = 0; i < columns.length; i++) {
                    if (i > 0) sb.append(",");
                    sb.append(columns[i]);
                }
            } else {
                sb.append("*");
            }

            sb.append(" FROM ").append(table);

            if (where != null) sb.append(" WHERE ").append(where);
            if (groupBy != null) sb.append(" GROUP BY ").append(groupBy);
            if (having != null) sb.append(" HAVING ").append(having);
            if (orderBy != null) sb.append(" ORDER BY ").append(orderBy);
            if (limit != null) sb.append(" LIMIT ").append(limit);

            return rawQuery(sb.toString(), whereArgs);
        }

        // Args are bound by type: String, Long, Integer, else as string
        public final ResultSet rawQuery(String sql, Object[] args) {
            // Returns null when preparing or running the SQL fails, after closing the statement.
            // On success the statement stays open and the caller closes it through getStatement().
            ResultSet rs = null;

            if (args != null) {
                Debug.debug3(64, "MDB: runQuery with ", args.length, " args: ", sql);

                PreparedStatement preparedInsert = null;
                try {
                    preparedInsert = connection.prepareStatement(sql);

                    for (int i = 0; i < args.length; i++) {
                        // Arguments bind by runtime type: String with setString, Long with
                        // setLong, Integer with setInt, and anything else as its toString() text.
                        if (args[i] instanceof String) {
                            preparedInsert.setString(i + 1, (String)args[i]);
                        }
                        else if (args[i] instanceof Long) {
                            preparedInsert.setLong(i + 1, (Long)args[i]);
                        }
                        else if (args[i] instanceof Integer) {
                            preparedInsert.setInt(i + 1, (Integer)args[i]);
                        }
                        else {
                            Debug.debug1(2, "MDB: Don't have cast for class ", args[i].getClass());
                            preparedInsert.setString(i + 1, args[i].toString());
                        }
                    }
                    rs = preparedInsert.executeQuery();
                }
                catch (SQLException e) {
                    Debug.debug0(1, "MDB: rawQuery exception " + e);
                    if (preparedInsert != null) {
                        try {
                           preparedInsert.close();
                        } catch (Exception igg) {
                        }
                    }
                }
            } else {
                Debug.debug1(64, "MDB: runQuery: ", sql);
                Statement statement = null;
                try {
                    statement = connection.createStatement();
                    rs = statement.executeQuery(sql);
                }
                catch (SQLException e) {
                    Debug.debug0(1, "MDB: rawQuery exception " + e);
                    if (statement != null) {
                        try {
                           statement.close();
                        } catch (Exception igg) {
                        }
                    }
                }
            }

            if (rs == null) {
                Debug.debug0(2, "MDB: query returned null");
            }
            return rs;
        }

        // where with args
        public final void delete(String table, String where, Object[] whereArgs) {
            // Without arguments the where clause is appended as is; a null where deletes every row
            // of the table, which reset relies on.
            StringBuilder sb = new StringBuilder("DELETE FROM ");
            sb.append(table);

            if (whereArgs == null || whereArgs.length <= 0) {
                if (where != null) {
                    sb.append(" WHERE ").append(where);
                } else {
                    Debug.debug1(8, "MDB: deleting a table unconditionally=", sb.toString());
                }
                try (Statement stmt = connection.createStatement()) {
                    stmt.executeUpdate(sb.toString());
                }
                catch (SQLException e) {
                    Debug.debug0(1, "MDB: delete exception " + e);
                }
                return;
            }

            // With arguments the ? placeholders are bound using the same type rules as rawQuery.
            sb.append(" WHERE ").append(where);

            try (PreparedStatement deleteStmt = connection.prepareStatement(sb.toString())) {
                for (int i = 0; i < whereArgs.length; i++) {
                    if (whereArgs[i] instanceof String) {
                        deleteStmt.setString(i + 1, (String)whereArgs[i]);
                    }
                    else if (whereArgs[i] instanceof Long) {
                        deleteStmt.setLong(i + 1, (Long)whereArgs[i]);
                    }
                    else if (whereArgs[i] instanceof Integer) {
                        deleteStmt.setInt(i + 1, (Integer)whereArgs[i]);
                    }
                    else {
                        Debug.debug1(2, "MDB: Don't have cast for class ", whereArgs[i].getClass());
                        deleteStmt.setString(i + 1, whereArgs[i].toString());
                    }
                }

                deleteStmt.executeUpdate();
            }
            catch (SQLException e) {
                Debug.debug0(1, "MDB: delete exception " + e);
            }
        }

        /**
         * Switching autocommit off starts a transaction that lasts until the next commit.
         */
        public final void beginTransaction() {
            try {
                connection.setAutoCommit(false);
            }
            catch (SQLException e) {
                Debug.debug0(1, "MDB: beginTransaction exception " + e);
            }
        }

        /**
         * Commits right away; endTransaction must follow to restore autocommit.
         */
        public final void setTransactionSuccessful() {
            try {
                connection.commit();
            }
            catch (SQLException e) {
                Debug.debug0(1, "MDB: endTransaction exception " + e);
            }
        }

        /**
         * Without this, later single statements would stay uncommitted until some later commit.
         */
        public final void endTransaction() {
            try {
                connection.setAutoCommit(true);
            }
            catch (SQLException e) {
                Debug.debug0(1, "MDB: endTransaction exception " + e);
            }
        }

        /**
         * Row counts of three tables plus the number of bodies whose image is non-empty.
         */
        public final String getDebugInfo() {
            return "Message Database (Std):" +
                    "\nMetadata Count: " + queryNumEntries(METADATA_TABLE_NAME) +
                    "\nMessage Count: " + queryNumEntries(MESSAGE_TABLE_NAME) +
                    "\nParticipants Count: " + queryNumEntries(MESSAGE_PARTICIPANTS_TABLE_NAME) +
                    "\nImage Count: " + getCount(
                            MESSAGE_TABLE_NAME,
                            new String[]{"_id"},
                            "LENGTH(image) > 0",
                            null, null, null, null, null);
        }

        /**
         * Same counts as getDebugInfo, returned as fields of a MessageDatabaseInfo; the long row
         * counts are cast to int.
         */
        public final MessageDatabaseInfo getDatabaseInfo() {
            MessageDatabaseInfo mdi = new MessageDatabaseInfo();
            mdi.metadataCount = (int) queryNumEntries(METADATA_TABLE_NAME);
            mdi.messageCount = (int) queryNumEntries(MESSAGE_TABLE_NAME);
            mdi.receiversCount = (int) queryNumEntries(MESSAGE_PARTICIPANTS_TABLE_NAME);
            mdi.imageCount = getCount(
                    MESSAGE_TABLE_NAME,
                    new String[]{"_id"},
                    "LENGTH(image) > 0",
                    null, null, null, null, null);
            return mdi;
        }
    }
}
