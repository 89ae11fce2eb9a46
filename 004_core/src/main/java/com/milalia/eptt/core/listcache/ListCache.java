/*
 * Keeps the contact list, group list, group member lists and an adhoc list in memory, reads them
 * from files through DB, gets newer versions from the server through ListSyncV3, and writes
 * changed lists and DnD flags back to files. Public calls and callbacks only queue work (load,
 * fetch and user requests, DnD flags, a list's dirtyState) and then call process(). process()
 * starts at most one operation at a time, in a fixed priority order, through the current state
 * object. Only IdleState starts operations: it switches to a busy state, and that state's
 * completion or error handler returns to IDLE and calls process() again, so queued work runs as a
 * chain. DB callbacks become EventQueue events handled by whichever state is current when they
 * run, while ListSyncV3 callbacks reach the current state directly. Fetches wait until setParams()
 * has marked the cache configured.
 */
package com.milalia.eptt.core.listcache;

import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.DndState;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.epttprotocol.EpttProtocol;
import com.milalia.eptt.core.eventqueue.EventQueue;
import com.milalia.eptt.core.listproc.ListSyncV3;
import com.milalia.eptt.core.platform.DB;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.JsonParser;
import com.milalia.eptt.core.platform.Pim;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.core.platform.VoicePrivacy;
import com.milalia.eptt.core.transaction.TransactionProcessor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ListCache
{

    /**
     * Receives results. Depending on the path through process(), list data arrives either from
     * inside the call that produced it or later through a ListDataEvent on the event queue.
     */
    public interface Observer
    {

        /**
         * Codes passed as aStatus to asyncStatusInd; aType and aGid then name the list concerned,
         * and the DnD statuses pass 0 as aGid.
         */
        public static final class Status
        {

            public static final int FAILURE_LIST_DOES_NOT_EXIST = 0;
            public static final int FAILURE_LIST_CORRUPT = 1;
            public static final int FAILURE_FILESYSTEM_FULL = 2;
            public static final int DND_UPDATE_REQUIRED = 4;
            public static final int LIST_FETCH_FAILED = 5;
            public static final int FAILURE_DND_LIST_DOES_NOT_EXIST = 6;
        }

        public void asyncStatusInd(int aStatus, int aType, int aGid);


        /**
         * Called on every setState, even when the new state equals the old one, which reset() can
         * do.
         */
        public void stateChangeInd(int aState);


        public void listData(List aList);

    }

    /**
     * Values returned by getState(). setState maps each one to its own BaseState subclass, and
     * only IDLE accepts new operations.
     */
    public static final class State
    {

        public static final int IDLE = 0;
        public static final int LOAD = 1;
        public static final int STORE = 2;
        public static final int LOAD_DND = 3;
        public static final int STORE_DND = 4;
        public static final int FETCH_LIST = 5;

    }
    public final static String LIST_NAME_CONTACTS = "contacts";
    public final static String LIST_NAME_GROUPS = "groups";
    /**
     * Member list files are named with this prefix plus the group id, so gid 12 gives
     * members-12.txt.
     */
    public final static String LIST_NAME_GROUP_MEMBERS_PREFIX = "members-";
    /**
     * DnD flag files for contacts and groups. They hold only the ids of blocked entries and are
     * kept apart from the list files.
     */
    private final static String DND_NAME_CONTACTS = "0-dnd";
    private final static String DND_NAME_GROUPS = "1-dnd";
    public static final String FILENAME_SUFFIX = ".txt";
    private EventQueue eventQueue = null;
    private DB db;
    private Pim pim;
    private Util util;
    private JsonParser parser;
    private TransactionProcessor tp;
    private Vector<Observer> observers = new Vector<Observer>();
    private ContactList contactList = null;
    private GroupList groupList = null;
    /**
     * Built only from rows pushed through listRowBundle(); it is neither loaded from a file nor
     * stored to one.
     */
    private GroupMemberList adhocGroupList = null;
    /**
     * Member lists keyed by group id. File loads and fetches fill it, and the flush timer removes
     * the clean ones.
     */
    private Hashtable<Integer, GroupMemberList> groupMemberLists = new Hashtable<Integer, GroupMemberList>(3);
    private Vector<EpttProtocol.ListObserver.ListRow> adhocListRowQueue = new Vector<EpttProtocol.ListObserver.ListRow>();
    private IdleState idleState = new IdleState();
    private LoadState loadState = new LoadState();
    private StoreState storeState = new StoreState();
    private LoadDndState loadDndState = new LoadDndState();
    private StoreDndState storeDndState = new StoreDndState();
    private FetchListState fetchListState = new FetchListState();
    /**
     * Every request and callback is routed through this object, so what a call does depends on the
     * state at that moment.
     */
    private BaseState currentState = idleState;
    /**
     * The last token from listComplete(). It is shown in getDebugInfo() and cleared by reset().
     */
    private int newToken = 0;
    private boolean tokenDirty = false;
    /**
     * The list that the running operation works on. IdleState sets these when an operation starts,
     * and they go back to -1 when it ends. For types 0 and 1, currentGid repeats the type; request
     * lookups ignore the gid for those types, so they still match.
     */
    private int currentType = 0;
    private int currentGid = 0;
    /**
     * Gates fetches and everything after them in process(). setParams() sets it and stop() clears
     * it.
     */
    private boolean configured = false;
    /**
     * Lists an observer is waiting for. process() hands each one out once it is in memory, or
     * reports FAILURE_LIST_DOES_NOT_EXIST when no load or fetch is left queued.
     */
    private Vector<OpRequest> userLoadRequests = new Vector<OpRequest>(3);
    /**
     * Lists to read from their files. The first entry is started before any fetch, DnD work or
     * store.
     */
    private Vector<OpRequest> loadRequests = new Vector<OpRequest>(3);
    /**
     * A DnD load request asks process() to read the DnD file into the in-memory list once that
     * list exists. A DnD dirty flag asks it to rewrite the file from the list's flags.
     */
    private boolean contactDndLoadRequest = false;
    private boolean contactDndDirty = false;
    private boolean groupDndLoadRequest = false;
    private boolean groupDndDirty = false;
    /**
     * Whether a DnD file is believed to be on disk. These flags are kept in step by the loads,
     * stores and deletes in this class, not by checking the disk.
     */
    private boolean contactDndFileExists = false;
    private boolean groupDndFileExists = false;
    private ListSyncV3 ls3 = null;
    /**
     * Below 4, DnD flags are handled here. From 5 on, member lists are checked for user ids and
     * version 0 member lists are no longer patched to 1.
     */
    private int listSyncerVersion = 3;
    /**
     * Lists to get from the server through ls3. Each carries the version announced by
     * listVersion(), or 0 when it was queued after a failed file load.
     */
    private Vector<OpRequest> fetchRequests = new Vector<OpRequest>(3);
    private FlushTimer flushTimer = new FlushTimer();
    /**
     * Five minutes in milliseconds (300000); the delay before the flush timer fires after a member
     * list load or fetch.
     */
    private final static int FLUSH_TIMEOUT = 1000 * 60 * 5;

    /**
     * Registers observers on the DB and on a new ListSyncV3 built from the parser, voice privacy
     * and transaction processor. Nothing is queued until start(), reset() or another request.
     */
    public ListCache(EventQueue aEventQueue, DB aDb, Pim aPim, Util aUtil, VoicePrivacy aVp, JsonParser aParser,
            TransactionProcessor aTp)
    {

        eventQueue = aEventQueue;
        db = aDb;
        pim = aPim;
        util = aUtil;
        parser = aParser;
        tp = aTp;

        db.registerObserver(new DbObserver());

        ls3 = new ListSyncV3(aParser, aVp, aTp);
        ls3.registerObserver(new ListSyncObserver());
    }


    /**
     * Clears all queued requests, then queues file loads and user requests for the contact list
     * (type 0) and group list (type 1), plus DnD loads for both. process() then starts the contact
     * list load. It always returns true.
     */
    public boolean start()
    {

        Debug.debug0(8, "LC: start");

        loadRequests.clear();

        userLoadRequests.clear();

        fetchRequests.clear();

        // The load fills the cache from the file; the matching user request makes process() hand
        // the list to observers once it is in memory.
        setLoadRequest(0, 0);
        setUserLoadRequest(0, 0);
        contactDndLoadRequest = true;
        setLoadRequest(1, 0);
        setUserLoadRequest(1, 0);
        groupDndLoadRequest = true;

        process();

        return true;
    }


    /**
     * Drops all cached lists and queued work and cancels the flush timer. A DB operation already
     * started still completes, but its event then reaches IdleState, which ignores it.
     */
    public void stop()
    {

        Debug.debug0(8, "LC: stop");

        // While this is false, process() starts no fetch until setParams() is called again.
        configured = false;
        util.cancelTimer(flushTimer);

        contactList = null;
        contactDndLoadRequest = false;
        contactDndDirty = false;

        groupList = null;
        groupDndLoadRequest = false;
        groupDndDirty = false;

        adhocGroupList = null;

        loadRequests.clear();
        userLoadRequests.clear();

        groupMemberLists.clear();

        fetchRequests.clear();

        adhocListRowQueue.removeAllElements();

        if (getState() != State.IDLE)
        {
            setState(State.IDLE);
        }
    }


    public void addObserver(Observer aObserver)
    {

        observers.add(aObserver);
    }


    /**
     * Always passes the URL on to ls3, but marks the cache configured only when the URL is longer
     * than seven characters and the username is not empty. A later call with values that fail the
     * check does not clear configured, and no process() is run here.
     */
    public void setParams(String aUrl, String aUsername)
    {

        ls3.setUrl(aUrl);


        if (aUrl != null && aUrl.length() > 7 && aUsername != null && aUsername.length() > 0)
        {
            configured = true;
        }

    }


    /**
     * Clears the in-memory lists, token and queued requests, deletes numbered files and, if asked,
     * every list file, then queues the same loads as start() and runs process(). DnD files, the
     * DnD exists flags and configured are left as they were.
     */
    public void reset(boolean aDeleteListFiles)
    {
        Debug.debug1(8, "LC: reset, deleteListFiles=", aDeleteListFiles);


        util.cancelTimer(flushTimer);


        tokenDirty = false;
        newToken = 0;


        contactList = null;
        contactDndDirty = false;
        groupList = null;
        groupDndDirty = false;
        adhocGroupList = null;

        loadRequests.clear();
        userLoadRequests.clear();
        groupMemberLists.clear();
        fetchRequests.clear();
        adhocListRowQueue.removeAllElements();

        // Deletes 0.txt through 510.txt, because the loop bound is exclusive.
        for (int i = 0; i < 511; i++)
        {
            db.deleteFile(Integer.toString(i) + FILENAME_SUFFIX);
        }

        if (aDeleteListFiles)
        {
            // Member list files are removed by prefix, because their group ids are not known here.
            db.deleteAllFilesWithPrefix(ListCache.LIST_NAME_GROUP_MEMBERS_PREFIX);
            db.deleteFile(ListCache.LIST_NAME_CONTACTS + FILENAME_SUFFIX);
            db.deleteFile(ListCache.LIST_NAME_GROUPS + FILENAME_SUFFIX);

        }

        // IDLE is forced only from IDLE or FETCH_LIST. A file load or store still running ends in
        // its own state, which then calls process() and starts the loads queued below.
        if (getState() == State.IDLE || getState() == State.FETCH_LIST)
        {
            // A fetch still running in ls3 then reports to IdleState, which ignores the result.
            // fetchRequests was already cleared above, so nothing waits for it.
            setState(State.IDLE);
        }


        setLoadRequest(0, 0);
        setUserLoadRequest(0, 0);
        contactDndLoadRequest = true;
        setLoadRequest(1, 0);
        setUserLoadRequest(1, 0);
        groupDndLoadRequest = true;

        process();
    }


    /**
     * Accepts types 0, 1 and 3 only. It returns false for anything else, including type 2, the
     * adhoc list, which exists only in memory. A true return means the request was queued, not
     * that the list exists; observers receive the list or FAILURE_LIST_DOES_NOT_EXIST later.
     */
    public boolean loadList(int aType, int aGid)
    {

        Debug.debug3(8, "LC: LoadList: ", Integer.toString(aType), ":",
                Integer.toString(aGid));


        if (aType < 0 || aType > 3)
        {
            return false;
        }


        if (aType == 2)
        {
            return false;
        }

        // Matching ignores the gid for types 0 and 1, so a repeated call adds no duplicate
        // entries. For type 3 each gid gets its own entries.
        setLoadRequest(aType, aGid);
        setUserLoadRequest(aType, aGid);

        process();

        return true;
    }


    public GroupMemberList getAdhocGroupList()
    {

        return adhocGroupList;
    }


    /**
     * Only rows whose id is 2 (the adhoc list) are queued; rows for other lists are logged and
     * dropped. The queue is drained at once, so observers get the adhoc list from inside this
     * call.
     */
    public void listRowBundle(EpttProtocol.ListObserver.ListRow[] aListRows)
    {

        boolean processAdhoc = false;

        for (int i = 0; i < aListRows.length; i++)
        {
            Debug.debug9(8, "LC: QueueRow(", i, "): ", aListRows[i].id, ":", aListRows[i].index, ":",
                    aListRows[i].name, ", uid=", aListRows[i].userId);


            if (aListRows[i].id != 2)
            {
                Debug.debug1(1, "LC: Cannot process non adhoc rows: id=", aListRows[i].id);
            } else
            {
                adhocListRowQueue.addElement(aListRows[i]);
                processAdhoc = true;
            }
        }


        if (processAdhoc)
        {
            processAdhocListRowQueue();
        }
    }


    /**
     * Records the token, marks it dirty, and runs process() so that queued work continues.
     */
    public void listComplete(int aToken)
    {

        tokenDirty = true;

        newToken = aToken;

        process();
    }


    /**
     * True when no adhoc rows are waiting in the queue.
     */
    public boolean isListRowProcessingComplete()
    {

        return adhocListRowQueue.isEmpty();
    }


    /**
     * True when any fetch of the given type is queued, whatever its group id. For contacts and
     * groups a pending DnD file load also counts, since that load still changes the list's DnD
     * flags.
     */
    public boolean listFetchOutstanding(int aListType)
    {


        boolean fetch = false;
        for (OpRequest fr : fetchRequests)
        {
            if (fr.type == aListType)
            {
                fetch = true;
            }
        }
        if (aListType == 0)
        {
            return (fetch || contactDndLoadRequest);

        } else if (aListType == 1)
        {
            return (fetch || groupDndLoadRequest);
        }

        return fetch;
    }

    /**
     * Works only for list syncer versions below 4, and only once the contact list is in memory. It
     * finds the entry by the id in aDndState.entry. If the entry's blocked flag differs, it sets
     * the flag and marks the contact DnD file dirty so process() rewrites it. Observers get the
     * contact list synchronously whenever it returns true, including when the entry is unknown or
     * nothing changed.
     */
    public boolean setContactDnd(DndState aDndState)
    {

        if (listSyncerVersion >= 4)
        {
            Debug.debug0(2, "LC: setContactDnd not supported in LSV4 and newer");
            return false;

        }
        if (contactList == null || aDndState == null)
        {
            Debug.debug0(2, "LC: Contact list null setting contact DnD ");
            return false;
        }

        boolean change = false;
        ContactList.Entry e = null;
        int index = contactList.getIndexOfEntry(aDndState.entry.id);
        if (index >= 0)
        {
            e = contactList.getEntry(index);
        }
        if (e != null)
        {
            if (e.isBlocked() != aDndState.state)
            {
                e.setDndOn(aDndState.state);
                contactDndDirty = true;
                change = true;
            }
        } else
        {
            Debug.debug1(32, "LC: Name not found setting contact DnD for ",
                    aDndState.entry.getFullyQualifiedName());
        }


        if (change)
        {
            // If idle, process() may start the DnD store right away. Otherwise contactDndDirty
            // stays set until a later pass reaches it.
            process();
        }


        List data = contactList;

        for (Observer observer : observers)
        {
            observer.listData(data);
        }
        return true;
    }


    /**
     * Group-list counterpart of setContactDnd(), with the same version and null checks and the
     * same synchronous observer callback.
     */
    public boolean setGroupDnd(DndState aDndState)
    {

        if (listSyncerVersion >= 4)
        {
            Debug.debug0(2, "LC: setGroupDnd not supported in LSV4 and newer");
            return false;

        }
        if (groupList == null || aDndState == null)
        {
            Debug.debug0(1, "LC: No group list in setGroupDnd");
            return false;
        }

        boolean change = false;
        GroupList.Entry e = null;
        int index = groupList.getIndexOfEntry(aDndState.entry.id);
        if (index >= 0)
        {
            e = groupList.getEntry(index);
        }
        if (e != null)
        {
            if (e.isBlocked() != aDndState.state)
            {
                e.setDndOn(aDndState.state);
                groupDndDirty = true;
                change = true;
            }
        } else
        {
            Debug.debug1(32, "LC: Could not find entry for group ", aDndState.entry.getFullyQualifiedName());
        }


        if (change)
        {
            process();
        }


        List data = groupList;

        for (Observer observer : observers)
        {
            observer.listData(data);
        }
        return true;
    }


    /**
     * Deletes both DnD files but leaves the in-memory flags and the dirty flags unchanged, so a
     * later DnD store can write the files again.
     */
    public void clearAllContactAndGroupDnd()
    {

        Debug.debug0(2, "LC: ClearAllContactAndGroupDnd");
        db.deleteFile(DND_NAME_CONTACTS + FILENAME_SUFFIX);
        contactDndFileExists = false;

        db.deleteFile(DND_NAME_GROUPS + FILENAME_SUFFIX);
        groupDndFileExists = false;
    }


    /**
     * Reports what this class last did with the file; it does not check the disk.
     */
    public boolean contactDndFileExists()
    {

        return contactDndFileExists;
    }


    public boolean groupDndFileExists()
    {

        return groupDndFileExists;
    }


    /**
     * Also forwarded to ls3. In this class the value controls DnD handling below 4 and the member
     * list checks from 5 on.
     */
    public void setListSyncerVersion(int aVersion)
    {

        listSyncerVersion = aVersion;
        ls3.setListSyncerVersion(aVersion);
    }


    /**
     * Called with the server's current version of a list. If the cached list is missing or has
     * another version, a fetch for that version is queued. If the list is not in memory at all, a
     * file load is queued too; process() runs it first, and LoadState cancels the fetch when the
     * file already holds that version. Example: with an empty cache, listVersion(0, 0, 7) queues
     * both; if contacts.txt holds version 7 the fetch is dropped, otherwise it runs once the cache
     * is configured.
     */
    public void listVersion(int aListType, int aListId, int aVersion)
    {

        if (aListType == 0)
        {
            if (contactList == null || contactList.version != aVersion)
            {
                if (contactList == null)
                {
                    setLoadRequest(aListType, aListType);
                }
                Debug.debug1(8, "LC: Need to fetch contact list version=", aVersion);
                setFetchRequest(aListType, aListId, aVersion);
                process();
            }

        } else if (aListType == 1)
        {
            if (groupList == null || groupList.version != aVersion)
            {
                if (groupList == null)
                {
                    setLoadRequest(aListType, aListType);
                }
                Debug.debug1(8, "LC: Need to fetch group list version=", aVersion);
                setFetchRequest(aListType, aListId, aVersion);
                process();
            }
        } else
        {

            // Any other type is handled as a member list keyed by aListId.
            GroupMemberList gml = getGroupMemberList(aListId);
            if (gml == null || gml.version != aVersion)
            {
                if (gml == null)
                {
                    setLoadRequest(aListType, aListId);
                }
                Debug.debug3(8, "LC: Need to fetch group member list=", aListId, " version=", aVersion);
                setFetchRequest(aListType, aListId, aVersion);
                process();
            }
        }
    }


    /**
     * Returns name/value rows; the first row is a header whose value is null.
     */
    public String[][] getDebugInfo()
    {

        String[][] info = new String[6][2];

        info[0][0] = "ListCache";
        info[0][1] = null;
        info[1][0] = "State";
        info[1][1] = String.valueOf(getState());
        info[2][0] = "NewToken";
        info[2][1] = Integer.toString(newToken);
        info[3][0] = "TokenDirty";
        info[3][1] = "" + tokenDirty;
        info[4][0] = "CurrentType";
        info[4][1] = Integer.toString(currentType);
        info[5][0] = "CurrentGid";
        info[5][1] = Integer.toString(currentGid);

        return info;
    }


    public int getState()
    {

        return currentState.getState();
    }


    /**
     * Swaps the state object and notifies observers. An unknown value leaves the current state in
     * place but is still reported to observers.
     */
    private void setState(int aState)
    {

        Debug.debug3(4, "LC: StateChange: ", Integer.toString(getState()), "->",
                Integer.toString(aState));

        if (aState == State.IDLE)
        {
            currentState = idleState;

        } else if (aState == State.LOAD)
        {
            currentState = loadState;

        } else if (aState == State.STORE)
        {
            currentState = storeState;

        } else if (aState == State.LOAD_DND)
        {
            currentState = loadDndState;

        } else if (aState == State.STORE_DND)
        {
            currentState = storeDndState;

        } else if (aState == State.FETCH_LIST)
        {
            currentState = fetchListState;

        }


        for (Observer observer : observers)
        {
            observer.stateChangeInd(aState);
        }
    }


    /**
     * Central scheduler, run after every request and after every finished operation. It first
     * hands lists that are already cached to waiting observers. Then, only when IDLE, it starts at
     * most one operation, in this order: file load, server fetch (only if configured), contact or
     * group DnD load, delivery of the remaining user requests, store of a dirty contact, group or
     * member list, then the contact and group DnD stores. pim.process() is called only when the
     * pass gets to the end without starting anything.
     */
    private void process()
    {

        Debug.debug0(8, "LC: process");


        OpRequest or;


        // Deliver lists that are already in memory for pending user requests
        OpRequest[] ops = userLoadRequests.toArray(new OpRequest[userLoadRequests.size()]);

        // Iterates over a copy, because userLoadRequests.remove() below would otherwise change the
        // vector during the loop.
        for (OpRequest request : ops)
        {
            or = request;


            List list;
            boolean fake = false;
            if (or.type == 0)
            {
                list = contactList;
            } else if (or.type == 1)
            {
                list = groupList;
            } else
            {
                list = getGroupMemberList(or.gid);


                // A member list requested while its fetch is still queued gets an empty
                // placeholder, named from the group list when the group is known. It is put in
                // groupMemberLists so observers see something at once, and the fetched list later
                // replaces it. dirtyState 0 keeps process() from storing the placeholder.
                if (list == null)
                {
                    if (getFetchRequest(or.type, or.gid) != null)
                    {
                        Debug.debug0(8, "LC: create temp list for group members");
                        GroupMemberList gml = new GroupMemberList();
                        gml.id = or.gid;
                        if (groupList != null)
                        {
                            GroupList.Entry entry = groupList.getEntryByGid(gml.id);
                            if (entry != null)
                            {
                                gml.name = entry.name;
                            } else
                            {
                                gml.name = "Unknown";
                            }
                        } else
                        {
                            gml.name = "Unknown";
                        }
                        list = gml;
                        list.dirtyState = 0;
                        fake = true;
                        groupMemberLists.put(or.gid, gml);
                    }
                }



                // A member list with version 0 that was not created in this loop is treated as
                // absent and not delivered here.
                if (!fake && list != null && list.version == 0)
                {
                    Debug.debug0(2, "LC: Bug7324 skip fake list");
                    list = null;
                }
            }



            if (list != null)
            {


                // Requests for a placeholder stay queued so the real list is delivered after the
                // fetch. Otherwise any matching file load is dropped, because the list is already
                // cached, and the user request is removed unless a queued fetch will bring a newer
                // version.
                if (!fake)
                {
                    if (getLoadRequest(or.type, or.gid))
                    {
                        clearLoadRequest(or.type, or.gid);
                    }
                    if (getFetchRequest(or.type, or.gid) == null)
                    {
                        userLoadRequests.remove(or);
                    }
                }


                List data = list;

                // Delivered later through the event queue rather than from inside process(). A
                // request kept in the queue means the list can be delivered again in a later pass.
                eventQueue.enqueue(new ListDataEvent(data));
            }
        }



        // Everything below either starts a new operation or depends on earlier queued work having
        // finished. While an operation runs, its completion handler calls process() again.
        if (getState() != State.IDLE)
        {
            Debug.debug1(2, "LC: ListCache not idle: ", String.valueOf(getState()));
            return;
        }


        // File loads come first, so a cached file can satisfy a request before the server is
        // asked, and LoadState can cancel a fetch for the same version.
        if (loadRequests.size() > 0)
        {
            or = loadRequests.firstElement();
            Debug.debug3(8, "LC: Need to load list ", or.type, ":", or.gid);


            if (!currentState.loadList(or.type, or.gid))
            {
                Debug.debug0(1, "LC: Aieee! LC already busy!");
            }
            return;
        }


        // Without configuration only file loads and the in-memory delivery above run. Fetches, DnD
        // work, failure reports, stores and pim.process() all wait.
        if (!configured)
        {
            Debug.debug0(8, "LC: no config yet.");
            return;
        }


        // The first queued fetch is started. It stays in fetchRequests until FetchListState clears
        // it, so a refused start is tried again on the next pass.
        if (fetchRequests.size() > 0)
        {
            Debug.debug0(8, "LC: process fetchRequests");
            or = fetchRequests.firstElement();

            if (!currentState.fetchList(or.type, or.gid))
            {
                Debug.debug0(1, "LC: Aieee! LC already busy!");
            }
            return;
        }


        // DnD flags are loaded only once the list they apply to is in memory. In a pass that
        // chooses the contact DnD load, the group DnD load waits. A refused load drops its request
        // instead of retrying.
        if (contactList != null && contactDndLoadRequest)
        {
            if (currentState.loadDndStates(0))
            {
                return;
            }
            Debug.debug0(1, "LC: Failed to load contact Dnd");
            contactDndLoadRequest = false;

        } else if (groupList != null && groupDndLoadRequest)
        {
            if (currentState.loadDndStates(1))
            {
                return;
            }
            Debug.debug0(1, "LC: Failed to load group Dnd");
            groupDndLoadRequest = false;
        }


        // Reached only when no file load or fetch is queued, so a list still missing now is
        // reported as FAILURE_LIST_DOES_NOT_EXIST. Delivery here is synchronous, unlike the
        // event-queue delivery at the top.
        while (userLoadRequests.size() > 0)
        {
            List list;
            or = userLoadRequests.firstElement();
            userLoadRequests.remove(or);
            Debug.debug3(8, "LC: process userLoadRequest: ", or.type, ":", or.gid);


            if (or.type == 0)
            {
                list = contactList;
            } else if (or.type == 1)
            {
                list = groupList;
            } else
            {
                list = getGroupMemberList(or.gid);



                // No placeholder is made here, so a member list with version 0 produces a failure
                // status instead of data.
                if (list != null && list.version == 0)
                {
                    Debug.debug0(2, "LC: Bug7324 skip fake list");
                    list = null;
                }
            }


            if (list == null)
            {
                for (Observer observer : observers)
                {
                    observer.asyncStatusInd(ListCache.Observer.Status.FAILURE_LIST_DOES_NOT_EXIST, or.type, or.gid);
                }

            } else
            {
                List data = list;

                for (Observer observer : observers)
                {
                    observer.listData(data);
                }
            }
        }


        // Only one dirty list is stored per pass: contacts, then groups, then member lists. A
        // refused storeList also ends the pass, so the DnD stores wait for the next call.
        if (contactList != null && contactList.dirtyState == 1)
        {
            if (currentState.storeList(contactList))
            {
                return;
            }
            Debug.debug0(1, "LC: Aieee! LC already busy!");
            return;

        } else if (groupList != null && groupList.dirtyState == 1)
        {
            if (currentState.storeList(groupList))
            {
                return;
            }
            Debug.debug0(1, "LC: Aieee! LC already busy!");
            return;

        } else
        {
            // Member lists are scanned in Hashtable order. The update flag ends the pass after the
            // first dirty one, even if storing it was refused.
            Enumeration<Integer> keys = groupMemberLists.keys();
            boolean update = false;
            while (keys.hasMoreElements())
            {
                int gid = keys.nextElement().intValue();
                GroupMemberList gml = groupMemberLists.get(gid);

                if (gml != null && gml.dirtyState == 1)
                {
                    update = true;
                    if (currentState.storeList(gml))
                    {
                        return;
                    }
                    Debug.debug0(1, "LC: Aieee! LC already busy!");
                    break;
                }
            }


            if (update)
            {
                return;
            }
        }


        // When storeDndStates() refuses, the dirty flag is cleared so that later passes do not
        // stop here again.
        if (contactDndDirty)
        {
            if (currentState.storeDndStates(0))
            {
                return;
            }
            Debug.debug0(1, "LC: Failed to store contact Dnd");
            contactDndDirty = false;
        }


        if (groupDndDirty)
        {
            if (currentState.storeDndStates(1))
            {
                return;
            }
            Debug.debug0(1, "LC: Failed to store group Dnd");
            groupDndDirty = false;
        }


        // Reached only when this pass started no operation.
        pim.process();
    }


    /**
     * Applies queued adhoc rows to the adhoc list. On first use it creates the list with room for
     * the queued rows, id 2 and the name Adhoc. Rows with op 0 are added at their index; other ops
     * are only logged. Afterwards a pending user request for (3, 2) is dropped and observers get
     * the list synchronously.
     */
    private void processAdhocListRowQueue()
    {

        Debug.debug0(8, "LC: processAdhocListRowQueue");

        if (adhocGroupList == null)
        {
            int size = 1;
            if (adhocListRowQueue != null)
            {
                size = adhocListRowQueue.size();
            }
            adhocGroupList = new GroupMemberList(size);
            adhocGroupList.id = 2;
            adhocGroupList.name = "Adhoc";
        }
        GroupMemberList list = adhocGroupList;

        while (!adhocListRowQueue.isEmpty())
        {
            EpttProtocol.ListObserver.ListRow row = adhocListRowQueue.firstElement();
            adhocListRowQueue.removeElement(row);

            int rowIndex = row.index;

            if (row.op == 0)
            {
                Debug.debug5(32, "LC: ProcessAdhocListRowAdd: ", row.index, ":", row.name,
                        ", uid=", row.userId);
                list.addRow(rowIndex, row.name, row.userId);

            } else
            {
                Debug.debug1(1, "LC: Got list row drop on adhoc list, index=", Integer.toString(rowIndex));
            }
        }


        clearUserLoadRequest(3, 2);

        List data = list;
        for (Observer observer : observers)
        {
            observer.listData(data);
        }
    }


    /**
     * Reads a DnD file, a sequence of writeUTF strings, and turns DnD on for each entry it finds.
     * Parsing stops at the first exception, and flags already set are kept. The DnD load request
     * is then cleared, a user request is queued so observers get the updated list, and
     * DND_UPDATE_REQUIRED is sent.
     */
    private boolean processDndStates(int aType, byte[] aData)
    {

        List list = null;
        if (aType == 0)
        {
            list = contactList;

        } else if (aType == 1)
        {
            list = groupList;
        }

        // With no list in memory the data is dropped and the DnD load request stays set, so
        // process() asks again once the list exists.
        if (list == null)
        {
            Debug.debug1(1, "LC: No list to process DnD data for type=",
                    Integer.toString(aType));
            return true;
        }
        try
        {
            ByteArrayInputStream bis = new ByteArrayInputStream(aData);
            DataInputStream stream = new DataInputStream(bis);
            while (stream.available() > 0)
            {
                String nextEntry = stream.readUTF();
                List.Entry e = null;


                // Entries are stored by id; fall back to name lookup when not numeric
                int eid = -1;
                try
                {
                    eid = Integer.parseInt(nextEntry);
                } catch (Exception ex)
                {
                }
                int index;
                // Example: "42" looks up entry id 42, while "0", a negative number or any
                // non-numeric text is looked up by name.
                if (eid > 0)
                {
                    index = list.getIndexOfEntry(eid);
                } else
                {
                    index = list.getIndexOfEntry(nextEntry);
                }
                if (index >= 0)
                {
                    e = list.getEntry(index);
                }
                if (e != null)
                {
                    Debug.debug5(32, "LC: Set DnD for ", index, ":", e.id, ":",
                            e.getFullyQualifiedName());
                    e.setDndOn(true);
                } else
                {
                    Debug.debug1(2, "LC: Could not find entry ", nextEntry);
                }
            }

        } catch (Exception e)
        {
            Debug.debug0(2, "LC: exception processing dnd state data");
            Debug.exception(e);
        }


        // The user request makes process() deliver the list with its new flags.
        if (aType == 0)
        {
            contactDndLoadRequest = false;
            setUserLoadRequest(0, 0);

        } else if (aType == 1)
        {
            groupDndLoadRequest = false;
            setUserLoadRequest(1, 0);
        }


        for (Observer observer : observers)
        {
            observer.asyncStatusInd(ListCache.Observer.Status.DND_UPDATE_REQUIRED, aType, 0);
        }

        return true;
    }


    /**
     * Example: (0, x) gives contacts, (1, x) gives groups and (3, 12) gives members-12; every type
     * except 0 and 1 uses the gid.
     */
    private String getListName(int aType, int aGid)
    {

        if (aType == 0)
        {
            return ListCache.LIST_NAME_CONTACTS;

        } else if (aType == 1)
        {
            return ListCache.LIST_NAME_GROUPS;
        }

        return ListCache.LIST_NAME_GROUP_MEMBERS_PREFIX + aGid;
    }


    /**
     * Only a GroupMemberList supplies a gid; other lists pass 0, which getListName ignores for
     * types 0 and 1.
     */
    private String getListName(List aList)
    {

        int id = 0;

        if (aList instanceof GroupMemberList)
        {
            id = ((GroupMemberList) aList).id;
        }

        return getListName(aList.type, id);
    }


    private GroupMemberList getGroupMemberList(int aGid)
    {

        return groupMemberLists.get(aGid);
    }


    private void removeGroupMemberList(int aGid)
    {

        groupMemberLists.remove(Integer.valueOf(aGid));
    }

    /**
     * Adds a user request unless a matching one exists. Here and in the other request helpers,
     * matching compares the gid only for type 3, so for any other type there is at most one
     * request per type.
     */
    private void setUserLoadRequest(int aType, int aGid)
    {

        if (!getUserLoadRequest(aType, aGid))
        {
            OpRequest fr = new OpRequest();
            fr.type = aType;
            fr.gid = aGid;
            userLoadRequests.add(fr);
        }
    }


    private boolean getUserLoadRequest(int aType, int aGid)
    {

        for (OpRequest fr : userLoadRequests)
        {
            if (fr.type == aType)
            {
                if (aType != 3 || fr.gid == aGid)
                {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Removes only the first matching request and returns at once, so the loop never continues
     * after the vector has changed.
     */
    private void clearUserLoadRequest(int aType, int aGid)
    {

        for (OpRequest fr : userLoadRequests)
        {
            if (fr.type == aType)
            {
                if (aType != 3 || fr.gid == aGid)
                {
                    userLoadRequests.remove(fr);
                    return;
                }
            }
        }
    }

    /**
     * Same duplicate rule as setUserLoadRequest(), applied to file loads.
     */
    private void setLoadRequest(int aType, int aGid)
    {

        if (!getLoadRequest(aType, aGid))
        {
            OpRequest fr = new OpRequest();
            fr.type = aType;
            fr.gid = aGid;
            loadRequests.add(fr);
        }
    }


    private boolean getLoadRequest(int aType, int aGid)
    {

        for (OpRequest fr : loadRequests)
        {
            if (fr.type == aType)
            {
                if (aType != 3 || fr.gid == aGid)
                {
                    return true;
                }
            }
        }
        return false;
    }


    private void clearLoadRequest(int aType, int aGid)
    {

        for (OpRequest fr : loadRequests)
        {
            if (fr.type == aType)
            {
                if (aType != 3 || fr.gid == aGid)
                {
                    loadRequests.remove(fr);
                    return;
                }
            }
        }
    }

    /**
     * If a matching fetch is already queued, it keeps its old version and aVersion is discarded.
     */
    private void setFetchRequest(int aType, int aGid, int aVersion)
    {

        if (getFetchRequest(aType, aGid) == null)
        {
            OpRequest fr = new OpRequest();
            fr.type = aType;
            fr.gid = aGid;
            fr.version = aVersion;
            fetchRequests.add(fr);
        }
    }


    /**
     * Returns the queued request itself so callers can compare its version, or null if none
     * matches.
     */
    private OpRequest getFetchRequest(int aType, int aGid)
    {

        for (OpRequest fr : fetchRequests)
        {
            if (fr.type == aType)
            {
                if (aType != 3 || fr.gid == aGid)
                {
                    return fr;
                }
            }
        }

        return null;
    }


    private void clearFetchRequest(int aType, int aGid)
    {

        for (OpRequest fr : fetchRequests)
        {
            if (fr.type == aType)
            {
                if (aType != 3 || fr.gid == aGid)
                {
                    fetchRequests.remove(fr);
                    return;
                }
            }
        }
    }

    /**
     * Default behaviour for every state: operation requests return false, which process() logs as
     * busy, and completion callbacks are logged and ignored. Each subclass overrides only what it
     * handles.
     */
    private static abstract class BaseState
    {

        public abstract int getState();


        public boolean loadList(int aType, int aGid)
        {

            Debug.debug5(2, "LC: State(", getState(), ") ignore loadList: ",
                    Integer.toString(aType), ":", Integer.toString(aGid));
            return false;
        }


        public boolean storeList(List aList)
        {

            Debug.debug2(2, "LC: State(", getState(), ") ignore storeList");
            return false;
        }


        public boolean loadDndStates(int aType)
        {

            Debug.debug2(2, "LC: State(", getState(), ") ignore loadDndStates");
            return false;
        }


        public boolean storeDndStates(int aType)
        {

            Debug.debug2(2, "LC: State(", getState(), ") ignore storeDndStates");
            return false;
        }


        public boolean fetchList(int aType, int aGid)
        {
            Debug.debug2(2, "LC: State(", getState(), ") ignore fetchList");
            return false;
        }


        public void loadFileComplete(byte[] aData)
        {

            Debug.debug2(8, "LC: State(", getState(), ") ignore loadFileComplete");
        }


        public void storeFileComplete()
        {

            Debug.debug2(8, "LC: State(", getState(), ") ignore storeFileComplete");
        }


        public void dbError(int aError, String aExtra)
        {

            Debug.debug2(8, "LC: State(", getState(), ") ignore dbError");
        }


        public void listFetched(List aList)
        {
            Debug.debug2(8, "LC: State(", getState(), ") ignore listFetched");
        }


        public void fetchError(int aStatus, String aExtra)
        {
            Debug.debug2(8, "LC: State(", getState(), ") ignore fetchError");
        }
    }

    /**
     * The only state that starts operations. Each method records its target in currentType and
     * currentGid, switches state before calling DB or ls3, and returns true once the operation is
     * under way.
     */
    private final class IdleState extends BaseState
    {

        @Override
        public int getState()
        {

            return State.IDLE;
        }


        @Override
        public boolean loadList(int aType, int aGid)
        {

            Debug.debug3(8, "LC: IdleState loadList: ", Integer.toString(aType), ":",
                    Integer.toString(aGid));

            currentType = aType;
            if (aType == 0 || aType == 1)
            {
                currentGid = aType;
            } else
            {
                currentGid = aGid;
            }

            // The state changes before loadFile() so that the completion event, whenever it is
            // processed, finds LoadState.
            setState(State.LOAD);
            db.loadFile(getListName(aType, aGid) + FILENAME_SUFFIX);
            return true;
        }


        /**
         * Packs the list with the parser and writes it under its list name. STORE is set before
         * storeFile() so the completion event reaches StoreState. If packing or writing fails at
         * once, the list gets dirtyState 2, which process() does not try to store, and the state
         * returns to IDLE.
         */
        @Override
        public boolean storeList(List aList)
        {

            String name = getListName(aList);
            List tmpList = aList;

            currentType = aList.type;
            Debug.debug4(8, "LC: IdleState storeList: ", name, "(", currentType, ")");

            if (aList instanceof GroupMemberList)
            {
                currentGid = ((GroupMemberList) aList).id;

            } else
            {
                currentGid = aList.type;

                if (listSyncerVersion < 4 && (aList.type == 0 || aList.type == 1))
                {

                    // DnD flags are kept in their own files, so store a copy with them cleared
                    Debug.debug0(2, "LC: Bug6792 HACK");
                    tmpList = aList.clone();
                    List.ListIterator itr = tmpList.iterator();
                    while (itr.hasNext())
                    {
                        List.Entry e = itr.next();
                        e.setDndOn(false);
                    }
                }
            }


            setState(State.STORE);
            String data = parser.packListFile(tmpList);
            Debug.debug1(32, "LC: packed list data: ", data);
            if (data == null || !db.storeFile(name + FILENAME_SUFFIX, data.getBytes()))
            {
                Debug.debug0(1, "LC: Failed to packList");
                aList.dirtyState = 2;
                currentType = -1;
                currentGid = -1;
                setState(State.IDLE);
                return false;
            }

            return true;
        }


        /**
         * Any type other than 0 reads the group DnD file.
         */
        @Override
        public boolean loadDndStates(int aType)
        {

            Debug.debug1(8, "LC: IdleState loadDndStates: ", Integer.toString(aType));

            currentType = aType;
            currentGid = aType;

            String name;
            if (aType == 0)
            {
                name = DND_NAME_CONTACTS;

            } else
            {
                name = DND_NAME_GROUPS;
            }

            setState(State.LOAD_DND);
            db.loadFile(name + FILENAME_SUFFIX);

            return true;
        }


        /**
         * Writes the id of every blocked entry as a UTF string, the format processDndStates()
         * reads back, with the list locked while it is iterated. With no blocked entries the file
         * is deleted instead and the dirty and exists flags are cleared. process() is then called
         * again at once, since no DB completion will follow, and true is still returned so the
         * caller ends its pass.
         */
        @Override
        public boolean storeDndStates(int aType)
        {

            Debug.debug1(8, "LC: IdleState storeDndStates: ", Integer.toString(aType));

            List list;
            if (aType == 0)
            {
                list = contactList;

            } else if (aType == 1)
            {
                list = groupList;

            } else
            {
                return false;
            }

            int count = 0;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try
            {
                DataOutputStream stream = new DataOutputStream(bos);
                synchronized (list)
                {
                    List.ListIterator itr = list.iterator();
                    while (itr.hasNext())
                    {
                        List.Entry e = itr.next();
                        if (e.isBlocked())
                        {
                            Debug.debug3(32, "LC: add to dnd file: ", e.id, ":",
                                    e.getFullyQualifiedName());
                            count++;
                            stream.writeUTF(Integer.toString(e.id));
                        }
                    }
                }

            } catch (Exception e)
            {
                Debug.debug1(1, "LC: error packing dnd states for listId=",
                        Integer.toString(aType));
                return false;
            }

            String name;
            if (aType == 0)
            {
                name = DND_NAME_CONTACTS + FILENAME_SUFFIX;

            } else
            {
                name = DND_NAME_GROUPS + FILENAME_SUFFIX;
            }

            if (count > 0)
            {
                currentType = aType;
                currentGid = aType;
                setState(State.STORE_DND);
                if (!db.storeFile(name, bos.toByteArray()))
                {
                    currentType = -1;
                    currentGid = -1;
                    setState(State.IDLE);
                    return false;
                }
                // Set as soon as storeFile() accepts the write, before the completion event
                // arrives.
                if (aType == 0)
                {
                    contactDndFileExists = true;

                } else
                {
                    groupDndFileExists = true;
                }

            } else
            {

                Debug.debug1(8, "LC: no dnd to store. delete file ", name);

                if (aType == 0)
                {
                    contactDndDirty = false;
                    contactDndFileExists = false;

                } else if (aType == 1)
                {
                    groupDndDirty = false;
                    groupDndFileExists = false;
                }
                db.deleteFile(name);
                process();
            }

            return true;
        }


        /**
         * Asks ls3 for the list; the result comes back through ListSyncObserver to FetchListState.
         * If getList() refuses, the state returns to IDLE and the fetch request stays queued.
         */
        @Override
        public boolean fetchList(int aType, int aGid)
        {

            Debug.debug3(8, "LC: IdleState fetchList: ", Integer.toString(aType), ":",
                    Integer.toString(aGid));

            currentType = aType;
            if (aType == 0 || aType == 1)
            {
                currentGid = aType;
            } else
            {
                currentGid = aGid;
            }
            setState(State.FETCH_LIST);
            if (!ls3.getList(aType, aGid))
            {
                currentType = -1;
                currentGid = -1;
                setState(State.IDLE);
                return false;
            }
            return true;
        }
    }

    private final class LoadState extends BaseState
    {

        @Override
        public int getState()
        {

            return State.LOAD;
        }


        /**
         * Parses the file as a list of currentType. A file that cannot be parsed, or that holds a
         * different list, is treated as missing: the load request is cleared and a fetch with
         * version 0 is queued instead. Otherwise the list becomes the cached copy, and a queued
         * fetch for the same version is cancelled.
         */
        @Override
        public void loadFileComplete(byte[] aData)
        {
            List data;

            List list = parser.parseListFile(new String(aData), currentType);
            if (list == null)
            {
                clearLoadRequest(currentType, currentGid);
                setFetchRequest(currentType, currentGid, 0);
                currentType = -1;
                currentGid = -1;
                setState(State.IDLE);
                process();
                return;
            }

            if (list.type != currentType
                    || (list.type == 3 && ((GroupMemberList) list).id != currentGid))
            {
                Debug.debug7(1, "LC: Got different list than we expected, type:", list.type, "!=",
                        currentType, ", gid:", (list.type == 3) ? ((GroupMemberList) list).id
                        : list.type, "!=", currentGid);
                clearLoadRequest(currentType, currentGid);
                setFetchRequest(currentType, currentGid, 0);
                currentType = -1;
                currentGid = -1;
                setState(State.IDLE);
                process();
                return;
            }

            clearLoadRequest(currentType, currentGid);


            // The loaded data already matches the file, so process() must not write it back.
            list.dirtyState = 0;


            OpRequest or = getFetchRequest(currentType, currentGid);
            if (or != null && or.version == list.version)
            {
                Debug.debug5(8, "LC: Cancel fetchRequest for list ", currentType, ":", currentGid,
                        " because we loaded current version ", list.version);
                clearFetchRequest(currentType, currentGid);
            }


            int id;
            if (currentType == 0 && list instanceof ContactList)
            {
                id = currentType;
                contactList = (ContactList) list;



            } else if (currentType == 1 && list instanceof GroupList)
            {
                id = currentType;
                groupList = (GroupList) list;

            } else
            {



                // Below syncer version 5, a version 0 member list is raised to 1 so that the
                // version 0 checks in process() do not hide it.
                if (list.version == 0 && listSyncerVersion < 5)
                {
                    Debug.debug1(2, "LC: List is bad. Fix it. version==0, id=", currentGid);
                    list.version = 1;
                }

                id = ((GroupMemberList) list).id;

                // From version 5, member entries carry user ids. A list whose first entry has
                // userId 0 is not cached; its file is deleted, and a new load and user request are
                // queued for the same group.
                if (listSyncerVersion >= 5)
                {

                    GroupMemberList.Entry e = ((GroupMemberList) list).getEntry(0);
                    if (e != null && e.userId == 0)
                    {

                        Debug.debug2(2, "LC: No UserIDs in group member list, gid=", id,
                                ". Dump and re-fetch");


                        db.deleteFile(getListName(list) + FILENAME_SUFFIX);
                        setLoadRequest(3, id);
                        setUserLoadRequest(3, id);

                    } else
                    {

                        groupMemberLists.put(id, (GroupMemberList) list);
                    }

                } else
                {

                    groupMemberLists.put(id, (GroupMemberList) list);
                }
            }


            data = list;
            Debug.debug5(32, "LC: ListData: ", data.name, "(", id, "), version=", list.version);

            // Only member list loads schedule the flush timer, since only member lists are
            // flushed.
            if (currentType == 3)
            {
                util.scheduleTimer(flushTimer, FLUSH_TIMEOUT);
            }

            currentType = -1;
            currentGid = -1;
            setState(State.IDLE);
            process();
        }


        /**
         * A failed read is handled like a missing file: the load request is replaced by a fetch
         * with version 0.
         */
        @Override
        public void dbError(int aError, String aExtra)
        {

            Debug.debug3(1, "LC: LoadState Error: ", Integer.toString(aError), ": ", aExtra);
            clearLoadRequest(currentType, currentGid);
            setFetchRequest(currentType, currentGid, 0);
            currentType = -1;
            currentGid = -1;
            setState(State.IDLE);
            process();
        }
    }

    private final class StoreState extends BaseState
    {

        @Override
        public int getState()
        {

            return State.STORE;
        }


        /**
         * Marks the stored list clean. It finds the list again through currentType and currentGid,
         * which stay set until this completion. If no such list is in memory, nothing is marked.
         */
        @Override
        public void storeFileComplete()
        {

            Debug.debug3(8, "LC: storeFileComplete type=", currentType, ", gid=", currentGid);

            if (currentType == 0)
            {
                if (contactList != null)
                {
                    contactList.dirtyState = 0;
                }
            } else if (currentType == 1)
            {
                if (groupList != null)
                {
                    groupList.dirtyState = 0;
                }
            } else
            {
                GroupMemberList gml = getGroupMemberList(currentGid);
                if (gml != null)
                {
                    gml.dirtyState = 0;
                }
            }

            currentType = -1;
            currentGid = -1;
            setState(State.IDLE);
            process();
        }


        /**
         * Marks the list dirtyState 2 so process() does not retry it. Error 1 is also reported to
         * observers as FAILURE_FILESYSTEM_FULL.
         */
        @Override
        public void dbError(int aError, String aExtra)
        {

            Debug.debug3(1, "LC: StoreState Error: ", Integer.toString(aError), ": ", aExtra);

            if (currentType == 0 && contactList != null)
            {
                contactList.dirtyState = 2;
            } else if (currentType == 1 && groupList != null)
            {
                groupList.dirtyState = 2;
            } else
            {
                GroupMemberList gml = getGroupMemberList(currentGid);
                if (gml != null)
                {
                    gml.dirtyState = 2;
                }
            }

            if (aError == 1)
            {
                for (Observer observer : observers)
                {
                    observer.asyncStatusInd(ListCache.Observer.Status.FAILURE_FILESYSTEM_FULL, currentType,
                            currentGid);
                }
            }

            currentType = -1;
            currentGid = -1;
            setState(State.IDLE);
            process();
        }
    }

    private final class LoadDndState extends BaseState
    {

        @Override
        public int getState()
        {

            return State.LOAD_DND;
        }


        /**
         * Applies the DnD file to the cached list and records that the file exists for the type
         * that was read.
         */
        @Override
        public void loadFileComplete(byte[] aData)
        {

            if (!processDndStates(currentType, aData))
            {
                Debug.debug2(1, "LC: Failed to load Dnd states for ", Integer.toString(currentType),
                        ". Deleteing file.");
                db.deleteFile(DND_NAME_CONTACTS + FILENAME_SUFFIX);
                if (currentType == 0)
                {
                    contactDndFileExists = false;
                } else
                {
                    groupDndFileExists = false;
                }
            } else
            {
                if (currentType == 0)
                {
                    contactDndFileExists = true;
                } else
                {
                    groupDndFileExists = true;
                }
            }

            currentType = -1;
            currentGid = -1;
            setState(State.IDLE);
            process();
        }


        /**
         * A DnD file that cannot be read drops the DnD load request and reports
         * FAILURE_DND_LIST_DOES_NOT_EXIST, so process() does not ask again.
         */
        @Override
        public void dbError(int aError, String aExtra)
        {

            if (currentType == 0)
            {
                contactDndLoadRequest = false;

            } else if (currentType == 1)
            {
                groupDndLoadRequest = false;
            }

            for (Observer observer : observers)
            {
                observer.asyncStatusInd(ListCache.Observer.Status.FAILURE_DND_LIST_DOES_NOT_EXIST, currentType,
                        0);
            }

            currentType = -1;
            currentGid = -1;
            setState(State.IDLE);
            process();
        }
    }

    /**
     * Success and failure both clear the dirty flag, so a failed DnD write is not retried until
     * the next DnD change.
     */
    private final class StoreDndState extends BaseState
    {

        @Override
        public int getState()
        {

            return State.STORE_DND;
        }


        @Override
        public void storeFileComplete()
        {

            if (currentType == 0)
            {
                contactDndDirty = false;
            } else if (currentType == 1)
            {
                groupDndDirty = false;
            }

            currentType = -1;
            currentGid = -1;
            setState(State.IDLE);
            process();
        }


        @Override
        public void dbError(int aError, String aExtra)
        {

            if (currentType == 0)
            {
                contactDndDirty = false;
            } else if (currentType == 1)
            {
                groupDndDirty = false;
            }

            currentType = -1;
            currentGid = -1;
            setState(State.IDLE);
            process();
        }
    }

    private final class FetchListState extends BaseState
    {

        @Override
        public int getState()
        {

            return State.FETCH_LIST;
        }


        /**
         * A list whose type or gid does not match the running fetch is logged and discarded, and
         * the fetch request stays queued for the next pass. A matching list replaces the cached
         * one and gets dirtyState 1, so process() saves it to its file. It also gets a user
         * request so observers receive it, and contacts and groups get a DnD load request so their
         * flags are reapplied from the DnD file.
         */
        @Override
        public void listFetched(List aList)
        {

            Debug.debug6(32, "LC: FetchState listFetched: ", aList.name, " (", currentType, ":", currentGid, ")");

            if (aList.type != currentType)
            {
                Debug.debug3(2, "LC: Warning fetch list type does not match currentType: ", aList.type,
                        " != ", currentType);

            } else if (aList.type == 3 && ((GroupMemberList) aList).id != currentGid)
            {
                Debug.debug3(2, "LC: Warning fetch list id does not match currentGid: ",
                        ((GroupMemberList) aList).id, " != ", currentGid);

            } else
            {

                clearFetchRequest(currentType, currentGid);
                setUserLoadRequest(currentType, currentGid);
                aList.dirtyState = 1;

                if (currentType == 0 && aList instanceof ContactList)
                {
                    contactList = (ContactList) aList;
                    contactDndLoadRequest = true;


                } else if (currentType == 1 && aList instanceof GroupList)
                {
                    groupList = (GroupList) aList;
                    groupDndLoadRequest = true;

                } else
                {



                    if (aList.version == 0 && listSyncerVersion < 5)
                    {
                        Debug.debug1(2, "LC: List is bad. Fix it. version==0, id=", currentGid);
                        aList.version = 1;
                    }

                    GroupMemberList newGml = (GroupMemberList) aList;
                    GroupMemberList oldGml = getGroupMemberList(newGml.id);
                    // Replacing the old entry also replaces any placeholder that process() created
                    // while the fetch was queued.
                    if (oldGml != null)
                    {
                        removeGroupMemberList(oldGml.id);
                    }
                    groupMemberLists.put(newGml.id, newGml);
                }

                if (currentType == 3)
                {
                    util.scheduleTimer(flushTimer, FLUSH_TIMEOUT);
                }
            }

            currentType = -1;
            currentGid = -1;
            setState(State.IDLE);
            process();
        }


        /**
         * Outside tp states 2 and 3 the fetch is abandoned and a waiting observer is told: status
         * 5 becomes FAILURE_LIST_DOES_NOT_EXIST and any other status becomes LIST_FETCH_FAILED. In
         * states 2 and 3 the request stays queued and is first in line for the process() call
         * below.
         */
        @Override
        public void fetchError(int aStatus, String aExtra)
        {

            Debug.debug3(1, "LC: FetchError: ", Integer.toString(aStatus), ": ", aExtra);


            int tpState = tp.getState();
            if (tpState != 3
                    && tpState != 2)
            {
                clearFetchRequest(currentType, currentGid);

                if (getUserLoadRequest(currentType, currentGid))
                {
                    clearUserLoadRequest(currentType, currentGid);

                    int e = ListCache.Observer.Status.LIST_FETCH_FAILED;
                    if (aStatus == 5)
                    {
                        e = ListCache.Observer.Status.FAILURE_LIST_DOES_NOT_EXIST;
                    }

                    for (Observer observer : observers)
                    {
                        observer.asyncStatusInd(e, currentType, currentGid);
                    }
                }

            } else
            {

                Debug.debug0(2, "LC: TP pausing or paused in fetch error. ignore and wait for unpause");
            }

            currentType = -1;
            currentGid = -1;
            setState(State.IDLE);
            process();
        }
    }

    /**
     * When it expires, every member list with dirtyState 0 is removed from memory and unsaved ones
     * are kept. A later loadList() reads a removed list from its file again.
     */
    private final class FlushTimer extends Util.Timer
    {

        FlushTimer()
        {
            name = "Flush Timer";
        }

        @Override
        public void expired()
        {
            Debug.debug0(8, "LC: Flush list cache");

            Enumeration<Integer> keys = groupMemberLists.keys();
            while (keys.hasMoreElements())
            {
                Integer key = keys.nextElement();
                GroupMemberList gml = (GroupMemberList) groupMemberLists.get(key);
                if (gml.dirtyState == 0)
                {
                    Debug.debug4(32, "LC: Flush list ", gml.name, "(",
                            Integer.toString(gml.id), ")");
                    groupMemberLists.remove(key);
                }
            }
        }
    }

    /**
     * Turns DB callbacks into EventQueue events, so each is handled by whatever state is current
     * when the event runs, not inside the DB call.
     */
    private final class DbObserver implements DB.Observer
    {

        @Override
        public void error(int aError, String aExtra)
        {
            Debug.debug3(2, "LC.DbObserver.error: ", String.valueOf(aError), ": ", aExtra);

            eventQueue.enqueue(new ErrorEvent(aError, aExtra));
        }


        @Override
        public void loadFileComplete(byte[] aData)
        {
            eventQueue.enqueue(new LoadFileCompleteEvent(aData));
        }


        @Override
        public void storeFileComplete()
        {
            eventQueue.enqueue(new StoreFileCompleteEvent());
        }
    }

    private final class ErrorEvent extends EventQueue.Event
    {

        private int error;
        private String extra;

        ErrorEvent(int aError, String aExtra)
        {
            error = aError;
            extra = aExtra;
        }

        @Override
        public void process()
        {
            Debug.debug3(8, "LC: State(", currentState.getState(), "): dbError: ", error);
            currentState.dbError(error, extra);
        }
    }

    private final class LoadFileCompleteEvent extends EventQueue.Event
    {

        private byte[] data;

        LoadFileCompleteEvent(byte[] aData)
        {
            data = aData;
        }

        @Override
        public void process()
        {
            currentState.loadFileComplete(data);
        }
    }

    private final class StoreFileCompleteEvent extends EventQueue.Event
    {

        @Override
        public void process()
        {
            currentState.storeFileComplete();
        }
    }

    /**
     * Unlike DB callbacks, ls3 results go straight to the current state without passing through
     * the event queue.
     */
    private final class ListSyncObserver implements ListSyncV3.Observer
    {

        @Override
        public void error(int aStatus, String aExtra)
        {

            currentState.fetchError(aStatus, aExtra);
        }


        @Override
        public void list(List aList)
        {

            currentState.listFetched(aList);
        }
    }

    /**
     * Carries a list to observers from the event queue; the first loop in process() uses it.
     */
    private final class ListDataEvent extends EventQueue.Event
    {

        private List list;

        ListDataEvent(List aList)
        {
            list = aList;
        }

        @Override
        public void process()
        {
            for (Observer observer : observers)
            {
                observer.listData(list);
            }
        }
    }

    /**
     * One queued request. gid matters only for type 3, and version only for fetch requests.
     */
    private static final class OpRequest
    {

        public int type;
        public int gid;
        public int version;
    }
}
