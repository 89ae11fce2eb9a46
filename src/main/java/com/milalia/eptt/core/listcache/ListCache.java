/*
 * Keeps the contact list, the group list and a small most-recently-used cache of group member
 * lists in memory, backs them with files in a DB and refreshes them from the network through a
 * ListSyncer. The work is driven by four request queues. Load requests read files, and fetch
 * requests go to the network. Pending requests record which lists callers are waiting for, and
 * incompleteFetches holds fetches that returned an unexpected version. processRequests is the
 * scheduler: it posts lists that are already available, then, only while IDLE, starts a single
 * load, fetch or store. Each job moves a State object out of IDLE, and every completion returns to
 * IDLE and calls processRequests again, so jobs run one at a time.
 */
package com.milalia.eptt.core.listcache;

import com.milalia.eptt.core.call.CallSession2;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.listsync.ListSyncer;
import com.milalia.eptt.core.platform.DB;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.EventQueue;
import com.milalia.eptt.core.platform.JsonParser;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.VoicePrivacy;
import com.milalia.eptt.core.signaling.CallContext;
import com.milalia.eptt.core.transaction.TransactionProcessor;

import java.util.LinkedHashMap;
import java.util.Vector;

public final class ListCache {
    /**
     * Number of version-mismatched fetches after which queueFetchRequest stops requeuing a list
     * and only reports ERROR_FETCH_FAILURES; clearListFetchFailures resets the count to 0.
     */
    private static final int FETCH_FAILURE_LIMIT = 3;

    /**
     * State ids reported by getState, getStateId and onStateChanged; setState maps each id to one
     * of the four State objects held in fields below.
     */
    private static final int IDLE = 0;
    private static final int LOADING = 1;
    private static final int STORING = 2;
    private static final int FETCHING = 3;

    /**
     * Callbacks for list consumers. onListLoaded is called directly from processRequests or
     * processAdhocListRowQueue, or later from a queued ListEvent. onError receives one of the
     * ERROR_ codes with the list type and id. onStateChanged fires on every setState call.
     */
    public interface Listener {
        void onListLoaded(List list);

        void onError(int code, int type, int id);

        void onStateChanged(int state);
    }

    /**
     * One queued unit of work for a list. All queue helpers match requests by listType alone,
     * except type 3, which also matches on listId; the add helpers skip a request that already
     * matches. expectedVersion and fetchFailures are used only by the two fetch queues.
     */
    private static final class Request {
        public int listType;
        public int listId;
        public int expectedVersion;
        public int fetchFailures;
    }

    /**
     * Unlike DB results, these calls reach the current state directly rather than through the
     * EventQueue; only FetchingState acts on them.
     */
    public final class ListFetchCallback implements ListSyncer.Listener {
        @Override
        public void onList(List list) {
            currentState.listFetched(list);
        }

        @Override
        public void onError(int code, String errorString) {
            currentState.fetchError(code, errorString);
        }
    }

    /**
     * Every operation is ignored by default, and the start methods return false. Each state
     * overrides only what it can handle. Completions that arrive after stop or reset has switched
     * to IDLE are dropped; reset leaves a running load or store to finish.
     */
    private static abstract class State {
        public abstract int getState();

        public boolean loadList(final int listType, final int listId) {
            Debug.debug5(2, "LC: State(", getState(), ") ignore loadList: ", listType, ":", listId);
            return false;
        }

        public boolean storeList(final List list) {
            Debug.debug2(2, "LC: State(", getState(), ") ignore storeList");
            return false;
        }

        public boolean fetchList(final int listType, final int listId) {
            Debug.debug2(2, "LC: State(", getState(), ") ignore fetchList");
            return false;
        }

        public void loadFileComplete2(final byte[] data) {
            Debug.debug2(8, "LC: State(", getState(), ") ignore loadFileComplete");
        }

        public void storeFileComplete2() {
            Debug.debug2(8, "LC: State(", getState(), ") ignore storeFileComplete");
        }

        public void dbError(int errorCode, final String message) {
            Debug.debug2(8, "LC: State(", getState(), ") ignore dbError");
        }

        public void listFetched(final List list) {
            Debug.debug2(8, "LC: State(", getState(), ") ignore listFetched");
        }

        public void fetchError(int errorCode, final String message) {
            Debug.debug2(8, "LC: State(", getState(), ") ignore fetchError");
        }
    }

    /**
     * The only state that starts work. Each start method records currentType and currentGid, which
     * the handlers of the next state use to find the matching request and in-memory list, since
     * the completions do not carry them.
     */
    private final class IdleState extends State {
        @Override
        public int getState() {
            return IDLE;
        }

        @Override
        public boolean loadList(final int listType, final int listId) {
            Debug.debug3(8, "LC: IdleState loadList: ", listType, ":", listId);
            currentType = listType;
            // For the contact (0) and group (1) lists the gid is the type itself, the same value
            // storeList uses for them; member lists use the group id.
            if ((listType == 0) || (listType == 1)) {
                currentGid = listType;
            } else {
                currentGid = listId;
            }
            // Moving to LOADING before the DB call means any processRequests call made while the
            // read is outstanding stops at its not-idle check instead of starting a second job.
            setState(LOADING);
            // The file name comes from listFileName plus ".txt"; for example, loadList(3, 42)
            // reads members-42.txt and loadList(0, 0) reads contacts.txt.
            db.loadFile(listFileName(listType, listId) + ".txt");
            return true;
        }

        @Override
        public boolean storeList(final List list) {
            // Uses the same file naming as loadList, so a GroupMemberList with id 42 is written to
            // members-42.txt and read back from there.
            final String filename = listFileName(list);
            currentType = list.type;
            Debug.debug4(8, "LC: IdleState storeList: ", filename, "(", currentType, ")");
            if (list instanceof GroupMemberList) {
                currentGid = ((GroupMemberList) list).id;
            } else {
                currentGid = list.type;
            }
            setState(STORING);
            // A null pack result is handled like a refused storeFile call; in both cases no DB
            // callback will arrive, so the code below returns to IDLE itself.
            final String json = parser.packListFile(list);
            Debug.debug1(32, "LC: packed list data: ", json);
            boolean dbReturn;
            if (json == null) {
                dbReturn = false;
            } else {
                dbReturn = db.storeFile(filename + ".txt", json.getBytes());
            }
            if (dbReturn == false) {
                // dbReturn is false if there's an error and listener never hears about it.
                // Clean up
                Debug.debug0(1, "LC: Failed to packList");
                // SYNC_FAIL rather than DIRTY keeps the store pass of processRequests, which only
                // writes DIRTY lists, from picking the same list again and repeating the failure.
                list.dirtyState = List.DirtyState.SYNC_FAIL;
                currentType = -1;
                currentGid = -1;
                setState(IDLE);
                // The caller, processRequests, logs its busy message and returns; no further work
                // is started from this path.
                return false;
            }
            return true;
        }

        @Override
        public boolean fetchList(final int listType, final int listId) {
            Debug.debug3(8, "LC: IdleState fetchList: ", listType, ":", listId);
            currentType = listType;
            if ((listType == 0) || (listType == 1)) {
                currentGid = listType;
            } else {
                currentGid = listId;
            }
            setState(FETCHING);
            // The result arrives through ListFetchCallback and is handled by FetchingState.
            listFetcher.requestList(listType, listId);
            return true;
        }
    }

    /**
     * Handles the outcome of one file read started by IdleState.loadList. Every outcome removes
     * the matching load request. Unreadable, mismatched or failed reads fall back to
     * queueFetchRequest with expected version 0, then the cache goes IDLE and processRequests runs
     * again.
     */
    private final class LoadingState extends State {
        @Override
        public int getState() {
            return LOADING;
        }

        /**
         * The bytes are decoded with the platform default charset, the same default that storeList
         * uses when it writes json.getBytes().
         */
        @Override
        public void loadFileComplete2(final byte[] data) {
            final List list = parser.parseListFile(new String(data), currentType);
            if (list == null) {
                // unreadable file: fetch the list instead
                removeLoadRequest(currentType, currentGid);
                queueFetchRequest(currentType, currentGid, 0);
                currentType = -1;
                currentGid = -1;
                setState(IDLE);
                processRequests();
                return;
            }
            // Guards against a file holding another list, such as members-42.txt whose content
            // carries id 7: the type must match, and for member lists the group id must also
            // match.
            if ((list.type != currentType) || ((list.type == 3) && (((GroupMemberList) list).id != currentGid))) {
                Debug.debug7(1, "LC: Got different list than we expected, type:", list.type,
                        "!=", currentType, ", gid:", ((list.type == 3) ? ((GroupMemberList) list).id : list.type), "!=", currentGid);
                removeLoadRequest(currentType, currentGid);
                queueFetchRequest(currentType, currentGid, 0);
                currentType = -1;
                currentGid = -1;
                setState(IDLE);
                processRequests();
                return;
            }
            // From here the file is accepted and marked CLEAN, because the in-memory copy equals
            // what is on disk.
            removeLoadRequest(currentType, currentGid);
            list.dirtyState = List.DirtyState.CLEAN;
            // If a queued fetch expects exactly the loaded version, the network round trip is
            // unnecessary: completeFetch removes it, and because the versions match, it is not
            // parked in incompleteFetches. Example: a fetch expecting version 7 and a file with
            // version 7 cancel out, while a file with version 6 leaves the fetch queued.
            final Request fetchRequest = findFetchRequest(currentType, currentGid);
            if ((fetchRequest != null) && (fetchRequest.expectedVersion == list.version)) {
                Debug.debug5(8, "LC: Cancel fetchRequest for list ", currentType, ":", currentGid,
                        " because we loaded current version ", list.version);
                completeFetch(currentType, currentGid, list.version);
            }
            int logGid;
            // Contacts and groups replace the in-memory copy outright. Loading groups also reruns
            // bundleContactsWithGroups so that contact-backed groups take names from contacts
            // already loaded, and it reapplies the current sort settings.
            if ((currentType == 0) && (list instanceof ContactList)) {
                logGid = currentType;
                contacts = (ContactList) list;
            } else if ((currentType == 1) && (list instanceof GroupList)) {
                logGid = currentType;
                groups = (GroupList) list;
                groups.updateGroupTypes();
                bundleContactsWithGroups();
                groups.sort(sortReversed, sortColumn);
            } else {
                // Below protocol version 5, a stored member list of version 0 is raised to 1,
                // because getMemberList and processRequests skip any member list whose version is
                // 0.
                if (list.version == 0 && protocolVersion < 5) {
                    Debug.debug1(2, "LC: List is bad. Fix it. version==0, id=", currentGid);
                    list.version = 1;
                }
                logGid = ((GroupMemberList) list).id;
                // A member list without user IDs is dropped and fetched again,
                // unless the group's initiate type is 3.
                boolean doDirty = false;
                // Only the first entry is checked; if getEntry(0) returns null the list is kept as
                // is, and if that entry's userId is 0 the whole list is treated as lacking user
                // IDs.
                if (protocolVersion >= 5) {
                    final GroupMemberList gml = (GroupMemberList) list;
                    final GroupMemberList.Entry entry = gml.getEntry(0);
                    if ((entry != null) && (entry.userId == 0)) {
                        doDirty = true;
                        if (groups != null) {
                            final GroupList.Entry group = groups.getEntryByGid(logGid);
                            if ((group != null) && (group.initiateType == 3)) {
                                doDirty = false;
                            }
                        }
                    }
                }
                if (doDirty) {
                    Debug.debug2(2, "LC: No UserIDs in group member list, gid=", logGid, ". Dump and re-fetch");
                    // The list is not cached. A new load request is queued rather than a fetch, so
                    // when that load fails or does not parse, this state's fallback queues the
                    // fetch; the pending request makes sure the caller is still answered with a
                    // list or an error.
                    db.deleteFile(listFileName(list) + ".txt");
                    addLoadRequest(3, logGid);
                    addPendingRequest(3, logGid);
                } else {
                    cacheMemberList((GroupMemberList) list);
                }
            }
            // The list display name is PII so declare it Sensitive
            Debug.debug5(32, "LC: ListData: ", Debug.beSensitive(list.name), "(", logGid, "), version=", list.version);
            // -1 matches no list type, so getDebugInfo shows that no job is running.
            currentType = -1;
            currentGid = -1;
            setState(IDLE);
            processRequests();
        }

        /**
         * Any DB failure during a load falls back to a network fetch with expected version 0.
         */
        @Override
        public void dbError(int errorCode, final String message) {
            Debug.debug3(1, "LC: LoadState Error: ", errorCode, ": ", message);
            removeLoadRequest(currentType, currentGid);
            // Example: the fetch returns version 4; completeFetch sees that 4 differs from 0,
            // raises fetchFailures to 1 and parks the request in incompleteFetches, while
            // listFetched still caches and delivers the list.
            queueFetchRequest(currentType, currentGid, 0);
            currentType = -1;
            currentGid = -1;
            setState(IDLE);
            processRequests();
        }
    }

    /**
     * Completes one file write started by IdleState.storeList, using currentType and currentGid to
     * find the in-memory list again.
     */
    private final class StoringState extends State {
        @Override
        public int getState() {
            return STORING;
        }

        /**
         * Only the copy now in memory is marked CLEAN; findMemberList also moves a found member
         * list to the front of the cache, and one that was evicted or replaced during the write is
         * simply not found.
         */
        @Override
        public void storeFileComplete2() {
            Debug.debug3(8, "LC: storeFileComplete type=", currentType, ", gid=", currentGid);
            if (currentType == 0) {
                if (contacts != null) {
                    contacts.dirtyState = List.DirtyState.CLEAN;
                }
            } else if (currentType == 1) {
                if (groups != null) {
                    groups.dirtyState = List.DirtyState.CLEAN;
                }
            } else {
                final GroupMemberList list = findMemberList(currentGid);
                if (list != null) {
                    list.dirtyState = List.DirtyState.CLEAN;
                }
            }
            currentType = -1;
            currentGid = -1;
            setState(IDLE);
            processRequests();
        }

        /**
         * The list is marked SYNC_FAIL, so the store pass of processRequests does not retry it
         * until something sets it to DIRTY again.
         */
        @Override
        public void dbError(int errorCode, final String message) {
            Debug.debug3(1, "LC: StoreState Error: ", errorCode, ": ", message);
            if ((currentType == 0) && (contacts != null)) {
                contacts.dirtyState = List.DirtyState.SYNC_FAIL;
            } else if ((currentType == 1) && (groups != null)) {
                groups.dirtyState = List.DirtyState.SYNC_FAIL;
            } else {
                final GroupMemberList list = findMemberList(currentGid);
                if (list != null) {
                    list.dirtyState = List.DirtyState.SYNC_FAIL;
                }
            }
            // Other DB error codes only change the list's dirty state.
            if (errorCode == 1) {
                // Tell listeners the list could not be stored; it is still used for this session.
                for (Listener listener : listeners) {
                    listener.onError(ERROR_STORE, currentType, currentGid);
                }
            }
            currentType = -1;
            currentGid = -1;
            setState(IDLE);
            processRequests();
        }
    }

    /**
     * Handles the single network fetch in flight. A result is accepted only if its type and, for
     * member lists, its group id match currentType and currentGid. A mismatched result is logged
     * and discarded, and its fetch request stays queued.
     */
    private final class FetchingState extends State {
        @Override
        public int getState() {
            return FETCHING;
        }

        @Override
        public void listFetched(final List list) {
            Debug.debug7(32, "LC: FetchState listFetched: ", list.name,
                    " (", currentType, ":", currentGid, "), version=", list.version);
            if (list.type != currentType) {
                Debug.debug3(2, "LC: Warning fetch list type does not match currentType: ", list.type, " != ", currentType);
            } else if ((list.type == 3) && (((GroupMemberList) list).id != currentGid)) {
                Debug.debug3(2, "LC: Warning fetch list id does not match currentGid: ", ((GroupMemberList) list).id, " != ", currentGid);
            } else {
                // completeFetch removes the fetch request and parks it in incompleteFetches if the
                // version differs from expectedVersion; the list is used either way. The pending
                // request makes processRequests deliver the new list, and DIRTY makes a later idle
                // pass write it to its file.
                completeFetch(currentType, currentGid, list.version);
                addPendingRequest(currentType, currentGid);
                list.dirtyState = List.DirtyState.DIRTY;
                if ((currentType == 0) && (list instanceof ContactList)) {
                    contacts = (ContactList) list;
                    // if we don't have the groups queued for fetching, re-bundle them
                    // and depend on tail call for process
                    boolean hasFetch = false;
                    for (final Request request : fetchRequests) {
                        if (request.listType == 1) {
                            hasFetch = true;
                            break;
                        }
                    }
                    if (!hasFetch) {
                        if (bundleContactsWithGroups()) {
                            // If bundling changed any group entry, a pending request for the group
                            // list (type 1, id 0) makes the next processRequests pass deliver the
                            // groups to listeners again.
                            addPendingRequest(1, 0);
                        }
                    }
                } else if ((currentType == 1) && (list instanceof GroupList)) {
                    // Handled as in the load path, except that the new list is DIRTY and so is
                    // later written to groups.txt.
                    groups = (GroupList) list;
                    groups.updateGroupTypes();
                    bundleContactsWithGroups();
                    groups.sort(sortReversed, sortColumn);
                } else {
                    if (list.version == 0 && protocolVersion < 5) {
                        Debug.debug1(2, "LC: List is bad. Fix it. version==0, id=", currentGid);
                        list.version = 1;
                    }
                    // The fetched list replaces any cached copy with the same id and goes to the
                    // front of the cache; because it is DIRTY, cacheMemberList will not evict it
                    // before it is stored.
                    final GroupMemberList gml = (GroupMemberList) list;
                    final GroupMemberList old = findMemberList(gml.id);
                    if (old != null) {
                        removeMemberList(old.id);
                    }
                    cacheMemberList(gml);
                }
            }
            currentType = -1;
            currentGid = -1;
            setState(IDLE);
            processRequests();
        }

        /**
         * While the transaction processor reports state 2 or 3, the failure is not counted and the
         * fetch request stays queued. processRequests starts no fetch in those states, and
         * resume() runs processRequests again.
         */
        @Override
        public void fetchError(int errorCode, final String message) {
            Debug.debug3(1, "LC: FetchError: ", errorCode, ": ", message);
            final int tpState = transactionProcessor.getState();
            if ((tpState == 3) || (tpState == 2)) {
                // Ignore it; after unpause the cache fetches what it still needs.
                Debug.debug0(2, "LC: TP pausing or paused in fetch error. ignore and wait for unpause");
            } else {
                // Otherwise the fetch request is removed without counting a failure (version -1).
                // Listeners get an error only if someone is waiting for this list, or if code 2
                // arrives for a queued fetch. Example: a background fetch from ensureListVersion
                // with no pending request that fails with code 1 is dropped silently.
                final boolean hasFetch = completeFetch(currentType, currentGid, -1);
                if (hasPendingRequest(currentType, currentGid) || ((errorCode == 2) && hasFetch)) {
                    // Removing the pending request keeps the final loop of processRequests from
                    // reporting the same list again as missing.
                    removePendingRequest(currentType, currentGid);
                    int mappedCode = ERROR_OTHER;
                    if (errorCode == 1) {
                        mappedCode = ERROR_INTERRUPTED;
                    } else if (errorCode == 2) {
                        mappedCode = ERROR_VERSION_MISMATCH;
                    }
                    for (Listener listener : listeners) {
                        listener.onError(mappedCode, currentType, currentGid);
                    }
                }
            }
            currentType = -1;
            currentGid = -1;
            setState(IDLE);
            processRequests();
        }
    }

    /**
     * Defers each DB callback through the EventQueue, so state handlers run when the queue
     * processes the event rather than inside the DB call, even if the DB reports completion from
     * within loadFile or storeFile.
     */
    private final class DbObserver implements DB.Observer {
        @Override
        public void loadFileComplete(final byte[] data) {
            eventQueue.enqueue(new LoadFileEvent(data));
        }

        @Override
        public void storeFileComplete() {
            eventQueue.enqueue(new StoreDoneEvent());
        }

        @Override
        public void error(int code, final String message) {
            Debug.debug3(2, "LC.DbObserver.error: ", String.valueOf(code), ": ", message);
            eventQueue.enqueue(new DbErrorEvent(code, message));
        }
    }

    /**
     * Carries the file bytes to the state that is current when the event is processed, not the
     * state current when the DB answered.
     */
    private final class LoadFileEvent extends EventQueue.Event {
        private final byte[] data;

        LoadFileEvent(final byte[] data) {
            this.data = data;
        }

        @Override
        public void process() {
            currentState.loadFileComplete2(data);
        }
    }

    private final class StoreDoneEvent extends EventQueue.Event {
        @Override
        public void process() {
            currentState.storeFileComplete2();
        }
    }

    /**
     * Same deferral for DB failures; during loading and storing the code decides the fallback,
     * while other states ignore it.
     */
    private final class DbErrorEvent extends EventQueue.Event {
        private final int code;
        private final String message;

        DbErrorEvent(final int code, final String message) {
            this.code = code;
            this.message = message;
        }

        @Override
        public void process() {
            Debug.debug3(8, "LC: State(", currentState.getState(), "): dbError: ", code);
            currentState.dbError(code, message);
        }
    }

    /**
     * Delivers one list to every listener when the queue processes it; processRequests uses it for
     * lists that are already in memory.
     */
    private final class ListEvent extends EventQueue.Event {
        private final List list;

        ListEvent(final List list) {
            this.list = list;
        }

        @Override
        public void process() {
            for (final Listener listener : listeners) {
                listener.onListLoaded(list);
            }
        }
    }

    private final DB db;
    private final JsonParser parser;
    private final Vector<Listener> listeners = new Vector<>();
    private ContactList contacts = null;
    private GroupList groups = null;
    private GroupMemberList adhocList = null;
    /**
     * Most recently used member list first; cacheMemberList keeps it near five entries, but never
     * evicts a list that is not CLEAN.
     */
    private final Vector<GroupMemberList> memberListCache = new Vector<>(5);
    /**
     * Adhoc rows waiting to be applied by processAdhocListRowQueue.
     */
    private final Vector<CallContext.AdhocQueue.Row> adhocRows = new Vector<>();
    private final IdleState idleState = new IdleState();
    private final LoadingState loadingState = new LoadingState();
    private final StoringState storingState = new StoringState();
    private final FetchingState fetchingState = new FetchingState();
    /**
     * Starts IDLE; only setState replaces it.
     */
    private State currentState = idleState;
    /**
     * Type and id of the job in progress, set by IdleState and reset to -1 when a job ends.
     */
    private int currentType = 0;
    private int currentGid = 0;

    /**
     * Registers the DB observer and creates the ListSyncer with its callback; no work starts until
     * start() is called.
     */
    public ListCache(final EventQueue eventQueue, final DB db, final Network net,
                     final VoicePrivacy voicePrivacy, final JsonParser parser, final TransactionProcessor transactionProcessor) {
        this.eventQueue = eventQueue;
        this.db = db;
        this.parser = parser;
        this.transactionProcessor = transactionProcessor;
        db.registerObserver(new DbObserver());

        this.listFetcher = new ListSyncer(net, parser, voicePrivacy, transactionProcessor);
        listFetcher.setListener(new ListFetchCallback());
    }

    /**
     * Clears the request queues and queues a load plus a pending delivery for both contacts and
     * groups, then starts processing with the contacts file. Lists already in memory are kept, so
     * a repeated start posts them again at once.
     */
    public boolean start() {
        Debug.debug0(8, "LC: start");
        loadRequests.clear();
        pendingRequests.clear();
        fetchRequests.clear();
        incompleteFetches.clear();
        addLoadRequest(0, 0);
        addPendingRequest(0, 0);
        addLoadRequest(1, 0);
        addPendingRequest(1, 0);
        processRequests();
        return true;
    }

    /**
     * Drops all lists and queues and disables fetching until enableKeys and setConfig enable it
     * again; a job in progress is abandoned by switching to IDLE.
     */
    public void stop() {
        Debug.debug0(8, "LC: stop");
        enableKeys = false;
        enableConfig = false;
        contacts = null;
        groups = null;
        adhocList = null;
        loadRequests.clear();
        pendingRequests.clear();
        memberListCache.clear();
        fetchRequests.clear();
        incompleteFetches.clear();
        adhocRows.removeAllElements();
        if (currentState.getState() != IDLE) {
            setState(IDLE);
        }
    }

    public void addListener(final Listener listener) {
        listeners.addElement(listener);
    }

    public void removeListener(final CallSession2.GroupListListener listener) {
        listeners.removeElement(listener);
    }

    /**
     * enableConfig is set only when the URL is longer than seven characters and a non-empty token
     * is given; this method never clears it, and only stop does.
     */
    public void setConfig(final String configBaseUrl, final String authToken,
                          final boolean reversed, final int type) {
        listFetcher.setBaseUrl(configBaseUrl);
        if ((configBaseUrl != null) && (configBaseUrl.length() > 7) && (authToken != null) && (!authToken.isEmpty())) {
            enableConfig = true;
        }
        boolean changed = false;
        // A new column counts as a change only when sorting is reversed. Example: not reversed
        // before or after, column 0 to 2, gives no re-sort now, but column 2 is stored for the
        // next sort.
        if ((sortReversed != reversed) || (reversed && sortColumn != type)) {
            changed = true;
        }
        sortReversed = reversed;
        sortColumn = type;
        if (changed && (groups != null)) {
            groups.sort(sortReversed, sortColumn);
        }
    }

    /**
     * One of two conditions for fetching; processRequests fetches only when both this flag and
     * enableConfig are set.
     */
    public void enableKeys() {
        enableKeys = true;
    }

    public void disableKeys() {
        enableKeys = false;
    }

    /**
     * With dump set, also deletes the contact and group files and every file starting with
     * members-.
     */
    public void reset(final boolean dump) {
        Debug.debug1(8, "LC: reset, deleteListFiles=", Boolean.FALSE);
        if (dump) {
            db.deleteFile(listFileName(0, 0) + ".txt");
            db.deleteFile(listFileName(1, 0) + ".txt");
            db.deleteAllFilesWithPrefix("members-");
        }
        contacts = null;
        groups = null;
        adhocList = null;
        loadRequests.clear();
        pendingRequests.clear();
        memberListCache.clear();
        fetchRequests.clear();
        incompleteFetches.clear();
        adhocRows.removeAllElements();
        for (int i = 0; i < 511; i++) {
            db.deleteFile(i + ".txt");
        }
        // A file load or store still running ends in its own state, which then calls
        // processRequests and starts the loads queued below.
        if ((currentState.getState() == IDLE) || (currentState.getState() == FETCHING)) {
            // A fetch in flight is abandoned, and its result later reaches IdleState and is
            // ignored.
            setState(IDLE);
        }
        // setup initial requests for lists again
        addLoadRequest(0, 0);
        addPendingRequest(0, 0);
        addLoadRequest(1, 0);
        addPendingRequest(1, 0);
        // If a load or store is still running, this call posts nothing, because every list was
        // just cleared, and it returns at the not-idle check; the queued loads start when that job
        // completes.
        processRequests();
    }

    /**
     * Always requests member list type 3 for listId. If the list is cached, processRequests posts
     * it at once; otherwise a named empty placeholder is posted first, and the real list follows
     * when the load or fetch finishes.
     */
    public boolean loadList(final int listType, final int listId) {
        Debug.debug3(8, "LC: LoadList: ", 3, ":", listId);
        // always loads a group member list and sends events when it's done, or now if we have it
        addLoadRequest(3, listId);
        addPendingRequest(3, listId);
        processRequests();
        return true;
    }

    public GroupList getGroups() {
        return groups;
    }

    public GroupMemberList getAdhocList() {
        return adhocList;
    }

    /**
     * Returns null both when the group is not cached and when its cached list has version 0; a
     * found list also moves to the front of the cache.
     */
    public GroupMemberList getMemberList(final int gid) {
        GroupMemberList gml = findMemberList(gid);
        if (gml != null) {
            if (gml.version == 0) {
                Debug.debug0(2, "LC: skip fake list");
                gml = null;
            }
        }
        return gml;
    }

    /**
     * Only rows with listId 2 are queued; others are logged and dropped. If any row was queued,
     * the adhoc list is updated and sent to listeners right away.
     */
    public void processAdhocRows(final CallContext.AdhocQueue.Row[] rows) {
        boolean processAdhoc = false;
        for (int i = 0; i < rows.length; i++) {
            Debug.debug9(8, "LC: QueueRow(", i, "): ", rows[i].listId, ":", rows[i].index, ":", rows[i].name, ", uid=", rows[i].uid);
            if (rows[i].listId != 2) {
                Debug.debug1(1, "LC: Cannot process non adhoc rows: id=", rows[i].listId);
            } else {
                adhocRows.addElement(rows[i]);
                processAdhoc = true;
            }
        }
        if (processAdhoc) {
            processAdhocListRowQueue();
        }
    }

    /**
     * Restarts processing, for example after the transaction processor leaves state 2 or 3, which
     * blocks fetches.
     */
    public void resume() {
        processRequests();
    }

    public boolean isAdhocQueueEmpty() {
        return adhocRows.isEmpty();
    }

    /**
     * Decides whether member lists get the version-0 adjustment (below 5) or the user-ID check (5
     * and up), and is passed on to the ListSyncer.
     */
    public void setProtocolVersion(int version) {
        protocolVersion = version;
        listFetcher.setListVersion(version);
    }

    /**
     * On a missing list or a version mismatch, queues a fetch expecting the given version. A
     * missing list also gets a load request, which runs first; if the file already has that
     * version, LoadingState cancels the fetch. No pending request is added here, but a successful
     * fetch adds one itself.
     */
    public void ensureListVersion(final int type, final int gid, final int version) {
        boolean doFetch = false;
        GroupMemberList gml;
        if (type == 0) {
            if ((contacts == null) || (contacts.version != version)) {
                doFetch = true;
                if (contacts == null) {
                    // For contacts and groups the id is the type itself, as IdleState uses;
                    // matching ignores the id for these types anyway.
                    addLoadRequest(type, type);
                }
                Debug.debug1(8, "LC: Need to fetch contact list version=", version);
            }
        } else if (type == 1) {
            if ((groups == null) || (groups.version != version)) {
                doFetch = true;
                if (groups == null) {
                    addLoadRequest(type, type);
                }
                Debug.debug1(8, "LC: Need to fetch group list version=", version);
            }
        } else if (((gml = findMemberList(gid)) == null) || (gml.version != version)) {
            doFetch = true;
            if (gml == null) {
                addLoadRequest(type, gid);
            }
            Debug.debug3(8, "LC: Need to fetch group member list=", gid, " version=", version);
        }
        if (doFetch) {
            queueFetchRequest(type, gid, version);
            processRequests();
        }
    }

    /**
     * Moves every parked request back to the fetch queue with its failure count reset to 0,
     * oldest-parked last, then tries to start the first fetch.
     */
    public void clearListFetchFailures() {
        Request req;
        while (!incompleteFetches.isEmpty()) {
            req = incompleteFetches.firstElement();
            incompleteFetches.removeElementAt(0);
            req.fetchFailures = 0;
            fetchRequests.addElement(req);
        }
        processRequests();
    }

    /**
     * Returns the state, type and gid as strings after a "ListCache" key with a null value.
     */
    public LinkedHashMap getDebugInfo() {
        final LinkedHashMap state = new LinkedHashMap(4);
        state.put("ListCache", null);
        int stateNum = currentState.getState();
        state.put("State", String.valueOf(stateNum));
        state.put("CurrentType", Integer.toString(currentType));
        state.put("CurrentGid", Integer.toString(currentGid));
        return state;
    }

    public int getStateId() {
        return currentState.getState();
    }

    /**
     * Listeners hear every call, including a switch to the state that is already current, as reset
     * does when idle.
     */
    private void setState(final int state) {
        Debug.debug3(4, "LC: StateChange: ", currentState.getState(), "->", state);
        if (state == IDLE) {
            currentState = idleState;
        } else if (state == LOADING) {
            currentState = loadingState;
        } else  if (state == STORING) {
            currentState = storingState;
        } else if (state == FETCHING) {
            currentState = fetchingState;
        }
        // notify listeners
        for (final Listener listener : listeners) {
            listener.onStateChanged(state);
        }
    }

    /**
     * Runs after each job ends and after each public request. Phase one posts every pending list
     * already in memory. Phase two runs only while IDLE and starts one job by priority: the first
     * file load, then the first fetch if fetching is allowed. If neither applies, it answers the
     * remaining pending requests directly and then stores the first DIRTY list.
     */
    private void processRequests() {
        // post events for the lists we have right now (contacts, groups, 1 group members)
        GroupMemberList gml;
        List list;
        Debug.debug0(64, "LC: process");
        // Iterates over a copy because matched requests are removed from pendingRequests inside
        // the loop.
        for (final Request request : pendingRequests.toArray(new Request[0])) {
            boolean badList = false;
            list = null;
            if (request.listType == 0) {
                list = contacts;
            } else if (request.listType == 1) {
                list = groups;
            } else {
                if ((gml = findMemberList(request.listId)) == null) {
                    // create an empty placeholder member list
                    Debug.debug0(8, "LC: create temp list for group members");
                    gml = new GroupMemberList();
                    gml.id = request.listId;
                    if (groups != null) {
                        GroupList.Entry entry;
                        if ((entry = groups.getEntryByGid(gml.id)) != null) {
                            gml.name = entry.name;
                        } else {
                            gml.name = "Unknown";
                        }
                    } else {
                        gml.name = "Unknown";
                    }
                    // badList keeps the load and pending requests in place, so the real list is
                    // still loaded and delivered later, while listeners receive a named empty list
                    // right away.
                    badList = true;
                    list = gml;
                    // CLEAN lets cacheMemberList evict the placeholder and keeps the store pass
                    // from writing an empty list to disk.
                    gml.dirtyState = List.DirtyState.CLEAN;
                    // cache it so that members get added to that list
                    cacheMemberList(gml);
                } else {
                    list = gml;
                }
                // A cached version-0 list is not posted, and its pending request stays queued.
                if (!badList && (gml.version == 0)) {
                    Debug.debug0(2, "LC: Bug7324 skip fake list");
                    list = null;
                }
            }
            if (list != null) {
                if (!badList) {
                    // A list already in memory makes its file load unnecessary. The pending
                    // request is dropped only when no fetch is queued; with a fetch queued it
                    // stays, so the fetched list is delivered too.
                    if (hasLoadRequest(request.listType, request.listId) == true) {
                        removeLoadRequest(request.listType, request.listId);
                    }
                    if (findFetchRequest(request.listType, request.listId) == null) {
                        pendingRequests.removeElement(request);
                    }
                }
                eventQueue.enqueue(new ListEvent(list));
            }
        }

        // Only one job runs at a time; the job's completion handler calls this method again.
        if (currentState.getState() != IDLE) {
            Debug.debug1(2, "LC: ListCache not idle: ", String.valueOf(currentState.getState()));
            return;
        }

        // if idle, determine if we need to load a list from db
        if (!loadRequests.isEmpty()) {
            final Request request = loadRequests.firstElement();
            Debug.debug3(8, "LC: Need to load list ", request.listType, ":", request.listId);
            // Loads need neither config nor keys, so cached files are read before fetching is
            // enabled.
            if (currentState.loadList(request.listType, request.listId) == false) {
                Debug.debug0(1, "LC: Aieee! LC already busy!");
            }
            return; // we're starting to do work, wait til its done and try again
        }

        // determine if we should try to fetch anything
        if ((enableConfig == false) || (enableKeys == false)) {
            // Returning here also skips the missing-list errors and the stores below, so pending
            // requests wait instead of failing and DIRTY lists stay unwritten until fetching is
            // enabled.
            Debug.debug3(8, "LC: hasConfig=", enableConfig, " and hasKeys=", enableKeys);
            return;
        }

        // In transaction processor states 2 and 3 no fetch starts, and pending requests are not
        // failed either.
        final int tpState = transactionProcessor.getState();
        if (tpState == 3 || tpState == 2) {
            Debug.debug0(8, "LC: TP paused.");
            return;
        }

        // Fetches come before delivery and stores; lists fetched here are delivered through their
        // pending requests once each fetch completes.
        if (!fetchRequests.isEmpty()) {
            Debug.debug0(8, "LC: process fetchRequests");
            final Request request = fetchRequests.firstElement();
            if (currentState.fetchList(request.listType, request.listId) == false) {
                Debug.debug0(1, "LC: Aieee! LC already busy!");
            }
            return; // we're starting to do work, wait til its done and try again
        }

        // deliver the lists of the remaining pending requests
        while (!pendingRequests.isEmpty()) {
            // Reached only when no load or fetch is queued, so no queued job will bring a list
            // still missing now; listeners get ERROR_MISSING_LIST for it, and a version-0 member
            // list counts as missing.
            final Request request = pendingRequests.firstElement();
            pendingRequests.removeElement(request);
            Debug.debug3(8, "LC: process userLoadRequest: ", request.listType, ":", request.listId);
            if (request.listType == 0) {
                list = contacts;
            } else if (request.listType == 1) {
                list = groups;
            } else {
                list = gml = findMemberList(request.listId);
                if ((gml != null) && (gml.version == 0)) {
                    Debug.debug0(2, "LC: Bug7324 skip fake list");
                    list = null;
                }
            }
            if (list == null) {
                // notify listeners that the list is missing
                for (final Listener listener : listeners) {
                    listener.onError(ERROR_MISSING_LIST, request.listType, request.listId);
                }
            } else {
                for (final Listener listener : listeners) {
                    listener.onListLoaded(list);
                }
            }
        }

        // no events; no files to read
        // find if anything is dirty
        if ((contacts != null) && (contacts.dirtyState == List.DirtyState.DIRTY)) {
            // One write starts per pass, checked in order: contacts, then groups, then member
            // lists from most recently used; each completion calls back here for the next.
            if (currentState.storeList(contacts) == false) {
                Debug.debug0(1, "LC: Aieee! LC already busy!");
            }
            return; // we're starting to do work, wait til its done and try again
        }
        if ((groups != null) && (groups.dirtyState == List.DirtyState.DIRTY)) {
            if (currentState.storeList(groups) == false) {
                Debug.debug0(1, "LC: Aieee! LC already busy!");
            }
            return; // we're starting to do work, wait til its done and try again
        }
        for (final Object o : memberListCache) {
            if (((list = (List) o) != null) &&
                    (list.dirtyState == List.DirtyState.DIRTY)) {
                if (currentState.storeList(list) == false) {
                    Debug.debug0(1, "LC: Aieee! LC already busy!");
                }
                return; // we're starting to do work, wait til it's done and try again
            }
        }
        // nothing to do
    }

    /**
     * Maps a list to its file name without the extension, which callers append as ".txt". Any type
     * other than 0 or 1 is a member list; for example, (3, 42) gives members-42, which reset's
     * dump removes by its prefix.
     */
    private static String listFileName(final int type, final int id) {
        if (type == 0) {
            return "contacts";
        } else if (type == 1) {
            return "groups";
        }
        return "members-" + id;
    }

    private String listFileName(final List list) {
        int id = 0;
        if (list instanceof GroupMemberList) {
            id = ((GroupMemberList) list).id;
        }
        return listFileName(list.type, id);
    }

    /**
     * Linear search by group id; a hit is also moved to the front of the cache, so every lookup
     * counts as a use for eviction.
     */
    private GroupMemberList findMemberList(final int gid) {
        GroupMemberList gml;
        for (final Object o : memberListCache) {
            gml = (GroupMemberList) o;
            if (gml.id == gid) {
                // move to front of cache;
                cacheMemberList(gml);
                return gml;
            }
        }
        return null;
    }

    private void removeMemberList(final int gid) {
        memberListCache.removeIf(o -> {
            GroupMemberList gml;
            gml = o;
            if (gml.id == gid) {
                return true;
            } else {
                return false;
            }
        });
    }

    /**
     * Puts gml at the front after removing any entry with the same id. While five or more lists
     * are cached, CLEAN lists are evicted from the back, and the first non-CLEAN list there stops
     * eviction. Example: with five cached lists where the oldest is DIRTY, nothing is evicted and
     * the cache grows to six.
     */
    private void cacheMemberList(final GroupMemberList gml) {
        removeMemberList(gml.id);
        GroupMemberList old;
        boolean unsaved = false;
        while ((memberListCache.size() >= 5) && (unsaved == false)) {
            old = memberListCache.lastElement();
            // only evict lists that are already saved
            if (old.dirtyState == List.DirtyState.CLEAN) {
                Debug.debug2(8, "LC: Remove list ", old.id, " from cache.");
                memberListCache.removeElement(old);
            } else {
                unsaved = true;
            }
        }
        memberListCache.insertElementAt(gml, 0);
    }

    /**
     * Adds nothing if a matching request exists, so repeated requests for one list produce one
     * delivery.
     */
    private void addPendingRequest(final int listType, final int listId) {
        if (hasPendingRequest(listType, listId) == false) {
            final Request request = new Request();
            request.listType = listType;
            request.listId = listId;
            pendingRequests.addElement(request);
        }
    }

    /**
     * For types other than 3, any request of that type matches regardless of id;
     * hasPendingRequest(1, 99) finds the request for (1, 0).
     */
    private boolean hasPendingRequest(final int listType, final int listId) {
        boolean found = false;
        for (final Request request : pendingRequests) {
            if (request.listType == listType) {
                found = true;
                if ((listType == 3) && (request.listId != listId)) {
                    found = false;
                }
                if (found == true) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes only the first match; the break also ends the for-each loop before it continues over
     * the Vector it just changed.
     */
    private void removePendingRequest(final int listType, final int listId) {
        for (final Request request : pendingRequests) {
            if (request.listType == listType) {
                if ((request.listType != 3) || (request.listId == listId)) {
                    pendingRequests.removeElement(request);
                    break;
                }
            }
        }
    }

    /**
     * Load requests are served from the front, in the order they were added.
     */
    private void addLoadRequest(final int listType, final int listId) {
        if (hasLoadRequest(listType, listId) == false) {
            final Request request = new Request();
            request.listType = listType;
            request.listId = listId;
            loadRequests.addElement(request);
        }
    }

    private boolean hasLoadRequest(final int listType, final int listId) {
        boolean found = false;
        for (final Request request : loadRequests) {
            final Request r = request;
            if (r.listType == listType) {
                found = true;
                if ((r.listType == 3) && (r.listId != listId)) {
                    found = false;
                }
                if (found == true) {
                    return true;
                }
            }
        }
        return false;
    }

    private void removeLoadRequest(final int listType, final int listId) {
        for (final Request req : loadRequests) {
            final Request request = req;
            if (request.listType == listType) {
                if ((request.listType != 3) || (request.listId == listId)) {
                    loadRequests.removeElement(request);
                    break;
                }
            }
        }
    }

    /**
     * Queues at most one fetch per list. If the list already has an incomplete fetch, that same
     * Request is reused. A new expected version, or fewer than FETCH_FAILURE_LIMIT failures, moves
     * it back to the fetch queue with its fetchFailures count kept. At the limit, listeners get
     * ERROR_FETCH_FAILURES and nothing is queued. Example: after three mismatched fetches
     * fetchFailures is 3, so every later call only reports the error until clearListFetchFailures
     * resets the count.
     */
    private void queueFetchRequest(final int listType, final int listId, final int expectedVersion) {
        // If a fetch is already queued for the list, it stays as is, and the new expected version
        // is not recorded.
        if (findFetchRequest(listType, listId) == null) {
            boolean clear = false;
            Request inr;
            if ((inr = findIncompleteFetch(listType, listId)) == null) {
                // don't have incomplete request at all
                inr = new Request();
            } else {
                // we do have incomplete request
                if (inr.expectedVersion != expectedVersion) {
                    // incomplete request is for a different version. Clear it
                    clear = true;
                    Debug.debug8(64, "LC: List ", listType, ":", listId,
                            " got new version ", inr.expectedVersion, "!=", expectedVersion, ". Clear incomplete request");
                } else if (inr.fetchFailures < FETCH_FAILURE_LIMIT) {
                    // Tried a few times, don't give up yet
                    Debug.debug6(64, "LC: List ", listType, ":", listId,
                            " fetch count below error limit ", inr.fetchFailures, ". Remove it.");
                    clear = true;
                } else {
                    // Hit the fetch failures limit - report the error
                    Debug.debug5(8, "LC: List ", listType, ":", listId, " is in fetch failure, count=", inr.fetchFailures);
                    for (final Listener listener : listeners) {
                        listener.onError(ERROR_FETCH_FAILURES, inr.listType, inr.listId);
                    }
                    return;
                }
            }
            if (clear) {
                incompleteFetches.removeElement(inr);
            }
            inr.listType = listType;
            inr.listId = listId;
            inr.expectedVersion = expectedVersion;
            fetchRequests.addElement(inr);
        }
    }

    /**
     * Returns the queued fetch for the list, with the same matching rule as the other queues, or
     * null.
     */
    private Request findFetchRequest(final int listType, final int listId) {
        for (final Request request : fetchRequests) {
            if (request.listType == listType) {
                if ((request.listType != 3) || (request.listId == listId)) {
                    return request;
                }
            }
        }
        return null;
    }

    // if success, pass in fetchedVersion = or > 0
    // if failure, pass in fetchedVersion = -1 or < 0
    private boolean completeFetch(final int listType, final int listId, final int fetchedVersion) {
        // Removes the first matching fetch and returns true, or returns false if none is queued.
        // Only a success with a different version parks it at the front of incompleteFetches with
        // fetchFailures raised. Example: expected 7 and fetched 8 gives fetchFailures 1. Returning
        // right after removal stops iterating the changed Vector.
        for (final Request request : fetchRequests) {
            if (request.listType == listType) {
                if ((request.listType != 3) || (request.listId == listId)) {
                    fetchRequests.removeElement(request);
                    // if the fetched version doesn't match what we planned for, add to incomplete list so we retry later
                    if ((fetchedVersion >= 0)&&(fetchedVersion != request.expectedVersion)) {
                        request.fetchFailures++;
                        Debug.debug7(8, "LC: add non-matching fetched list to incomplete list list=",
                                listType, ":", listId, ", fetchedVersion=", fetchedVersion,
                                ", expectedVersion=", request.expectedVersion);
                        // add to front of list
                        incompleteFetches.insertElementAt(request, 0);
                    }
                    return true;
                }
            }
        }
        return false;

    }

    /**
     * Used by queueFetchRequest to reuse a parked request together with its failure count.
     */
    private Request findIncompleteFetch(final int listType, final int listId) {
        for (final Request request : incompleteFetches) {
            if (request.listType == listType) {
                if ((request.listType != 3) || (request.listId == listId)) {
                    return request;
                }
            }
        }
        return null;
    }

    /**
     * Applies queued rows to adhocList, creating it with id 2 on first use. Rows with an index
     * below 255 are added, and others are logged and dropped. The list is then handed to listeners
     * directly, never through the cache or a file.
     */
    private void processAdhocListRowQueue() {
        CallContext.AdhocQueue.Row row;
        int index;
        int i;

        Debug.debug0(8, "LC: processAdhocListRowQueue");

        // create adhoc list if it doesn't exist
        if (adhocList == null) {
            adhocList = new GroupMemberList();
            adhocList.id = 2;
            adhocList.name = "Adhoc";
        }

        // apply the queued row updates to the adhoc list
        while (!adhocRows.isEmpty()) {
            row = adhocRows.firstElement();
            adhocRows.removeElement(row);
            i = row.kind; // doesn't matter.
            index = row.index;
            if (index < 255) {
                Debug.debug5(32, "LC: ProcessAdhocListRowAdd: ",
                        row.index, ":", row.name, ", uid=", row.uid);
                adhocList.addRow(index, row.name, row.uid);
            } else {
                Debug.debug1(1, "LC: Got list row drop on adhoc list, index=", index);
            }
        }

        // Because listeners receive the list directly below, any pending type 3 request for id 2
        // is dropped.
        removePendingRequest(3, 2);

        for (final Listener listener : listeners) {
            listener.onListLoaded(adhocList);
        }
    }

    // return true if at least one contact was bundled
    // return false otherwise
    private boolean bundleContactsWithGroups() {
        // Copies names and blocked flags from contacts into groups of groupType 6, and returns
        // false unless both lists are present. A name of COCL followed by a number takes that
        // number as uid; for example, COCL1234 takes its name and blocked flag from the contact
        // with uid 1234. Other groupType 6 groups use their stored uid.
        if ((contacts == null) || (groups == null)) {
            return false;
        }
        Debug.debug0(8, "LC: bundleContactsWithGroups");
        boolean found = false;
        GroupList.Entry grp;
        ContactList.Entry con;
        int uid;
        for (final GroupList.GroupListIterator iter = groups.iterator(); iter.hasNext(); ) {
            grp = iter.next();
            if ((grp != null) && (grp.groupType == 6)) {
                if (grp.name.startsWith("COCL")) {
                    uid = 0;
                    // A suffix that is not a number leaves uid at 0, and the group is skipped.
                    try {
                        uid = Integer.parseInt(grp.getName().substring(4));
                    } catch (final Exception e) {
                        uid = 0;
                    }
                    if (uid > 0) {
                        Debug.debug3(8, "LC: Rename COCL group ", Debug.beSensitive(grp.name),
                                " -> ", uid);
                        if ((con = contacts.getEntryByUid(uid)) != null) {
                            Debug.debug1(32, "LC: Found contact ", con.username);
                            // After renaming, the name no longer starts with the prefix, so later
                            // passes find this group through the stored uid in the branch below.
                            grp.name = con.username;
                            grp.uid = uid;
                            grp.blocked = con.blocked;
                            found = true;
                        } else {
                            Debug.debug3(2, "LC: Could not find contact ", uid,
                                    " for COCL gid=", grp.id);
                        }
                    }
                } else {
                    if (grp.uid > 0) {
                        if ((con = contacts.getEntryByUid(grp.uid)) != null) {
                            Debug.debug1(32, "LC: Found contact ", con.username);
                            grp.name = con.username;
                            grp.blocked = con.blocked;
                            found = true;
                        } else {
                            Debug.debug3(2, "LC: Could not find contact ",
                                    grp.uid, " for COCL gid=", grp.id);
                        }
                    } else {
                        Debug.debug1(2, "LC: No contact set for COCL gid=", grp.id);
                    }
                }
            }
        }
        return found;
    }

    /**
     * Both flags must be true before processRequests starts a fetch or reaches its delivery and
     * store steps; stop clears both.
     */
    private boolean enableConfig = false;
    private boolean enableKeys = false;
    /**
     * Passed to groups.sort whenever a group list is loaded or fetched, and by setConfig when they
     * change.
     */
    private boolean sortReversed = false;
    private int sortColumn = 0;

    private final EventQueue eventQueue;
    private final TransactionProcessor transactionProcessor;
    /**
     * Lists callers are waiting for; each is answered with the list or with an error.
     */
    private final Vector<Request> pendingRequests = new Vector<>(3);
    private final Vector<Request> loadRequests = new Vector<>(3);
    private final ListSyncer listFetcher;
    /**
     * Stays 5 unless setProtocolVersion changes it.
     */
    private int protocolVersion = 5;
    /**
     * Fetches to run, served from the front.
     */
    private final Vector<Request> fetchRequests = new Vector<>(3);
    /**
     * Fetches that returned an unexpected version, most recent first, each keeping its failure
     * count.
     */
    private final Vector<Request> incompleteFetches = new Vector<>(3);

    /**
     * Codes passed as the first argument of Listener.onError.
     */
    private final static int ERROR_OTHER = 3;
    private final static int ERROR_STORE = 2;
    private final static int ERROR_INTERRUPTED = 0;
    private final static int ERROR_MISSING_LIST = 0;
    private final static int ERROR_FETCH_FAILURES = 5;
    private final static int ERROR_VERSION_MISMATCH = 4;
}
