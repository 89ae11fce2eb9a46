/*
 * Keeps the contact list, the group list and group member lists in memory. It loads them from
 * local files through DB, fetches newer copies from the server through ListSyncer, and writes
 * changed lists back to files. A four-state machine (idle, load, store, fetch) runs one operation
 * at a time, and currentType/currentGid name the list in flight. Public calls queue work in three
 * vectors (pending loads, fetch requests, user requests) and then call processRequests, which
 * starts the next operation only when idle. Each completion returns to idle and calls
 * processRequests again, so the queues drain one step after another. Listeners receive lists,
 * failures and every state change.
 */
package com.milalia.eptt.core.listcache;

import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.eventqueue.EventQueue;
import com.milalia.eptt.core.listproc.ListSyncer;
import com.milalia.eptt.core.platform.DB;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.JsonParser;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.core.platform.VoicePrivacy;
import com.milalia.eptt.core.protocol.ListRow;
import com.milalia.eptt.core.transaction.TransactionProcessor;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Vector;

public final class ListCache {
	/** Observer that is notified of changes in list cache. */
	public interface ListObserver {
		public void onListLoaded(final List data);
		/**
		 * Codes used in this class: 0 when a wanted list is neither cached nor fetched, or when a
		 * fetch fails with error 1; 2 when a store fails with error 1; 3 for other fetch errors; 4
		 * for fetch error 2. For contacts and groups, gid holds the type value.
		 */
		public void onListStatus(final int what, final int type, final int gid);
		/**
		 * Receives 0 (idle), 1 (load), 2 (store) or 3 (fetch) on every changeState call, even when
		 * the state does not change.
		 */
		public void onListState(final int newState);
	}
	
	/**
	 * The base methods refuse or ignore everything, so an event that arrives in the wrong state is
	 * only logged. Only IdleState starts new operations, and each busy state overrides just the
	 * completions of its own operation.
	 */
	abstract static class State {
		public abstract int getId();

		/**
		 * A false return tells processRequests that the machine was busy and nothing was started.
		 */
		public boolean loadList(final int type, final int gid) {
			Debug.debug5(2, "LC: State(", getId(), ") ignore loadList: ", Integer.toString(type), ":", Integer.toString(gid));
			return false;
		}

		public boolean storeList(final List data) {
			Debug.debug2(2, "LC: State(", getId(), ") ignore storeList");
			return false;
		}
		
		public boolean fetchList(final int type, final int gid) {
			Debug.debug2(2, "LC: State(", getId(), ") ignore fetchList");
			return false;
		}
		
		public void loadFileComplete2(final byte[] data) {
			Debug.debug2(8, "LC: State(", getId(), ") ignore loadFileComplete");
		}
		
		public void storeFileComplete2() {
			Debug.debug2(8, "LC: State(", getId(), ") ignore storeFileComplete");
		}
		
		public void dbError(final int error, final String message) {
			Debug.debug2(8, "LC: State(", getId(), ") ignore dbError");
		}
		
		public void listFetched(final List data) {
			Debug.debug2(8, "LC: State(", getId(), ") ignore listFetched");
		}
		
		public void fetchError(final int error, final String message) {
			Debug.debug2(8, "LC: State(", getId(), ") ignore fetchError");
		}
	}
	
	 /**
	  * Each operation records the list in flight and switches state before it starts I/O. This
	  * order matters because a syncer result comes straight back through TpObserver to whatever
	  * state is current, and it must find FetchState.
	  */
	 final class IdleState extends State {
		@Override
		public final int getId() {
			return ListCache.IDLE;
		}

		@Override
		public final boolean loadList(final int type, final int gid) {
			Debug.debug3(8, "LC: IdleState loadList: ", Integer.toString(type), ":", Integer.toString(gid));
			currentType = type;
			// For contacts and groups the recorded gid is set to the type itself, so
			// loadList(TYPE_GROUPS, 7) records currentGid 1. The request matchers compare gid only
			// for member lists.
			if (type == ListCache.TYPE_CONTACTS || type == ListCache.TYPE_GROUPS) {
				currentGid = type;
			} else {
				currentGid = gid;
			}
				
			changeState(ListCache.LOAD);
			// The file name uses the gid as passed. For example, gid 42 gives "members-42.txt",
			// while contacts and groups always give "contacts.txt" and "groups.txt".
			db.loadFile(ListCache.listName(type, gid) + SUFFIX);
			return true;
		}

		@Override
		public final boolean storeList(final List data) {
			// id stays 0 for contacts and groups, and listName ignores it for those types.
			int id = 0;
			if (data instanceof GroupMemberList) {
				final GroupMemberList list = (GroupMemberList)data;
				id = list.id; 
			}
			final String name = ListCache.listName(data.type, id);
			currentType = data.type;
			Debug.debug4(8, "LC: IdleState storeList: ", name, "(", currentType, ")");
			if (data instanceof GroupMemberList) {
				final GroupMemberList list = (GroupMemberList)data;
				currentGid = list.id;
			} else {
				currentGid = data.type;
			}
			
			// STORE is entered before packing. On a synchronous failure the list is marked
			// ERROR_STORE and the state goes back to IDLE. processRequests only stores lists that
			// are DIRTY, so this list is not retried in a loop.
			changeState(ListCache.STORE);
			final String ls = parser.packListFile(data);
			Debug.debug1(32, "LC: packed list data: ", ls);
			// A true return from storeFile only means the write was accepted. The result arrives
			// later as a StoreCompleteEvent or a DbErrorEvent.
			if (ls == null || !db.storeFile(name + SUFFIX, ls.getBytes())) {
				Debug.debug0(1, "LC: Failed to packList");
				data.dirtyState = ListCache.DIRTY_STATE_ERROR_STORE;
				currentType = -1;
				currentGid = -1;
				changeState(ListCache.IDLE);
				return false;
			}
			return true;
		}
		
		@Override
		public final boolean fetchList(final int type, final int gid) {
			Debug.debug3(8, "LC: IdleState fetchList: ", Integer.toString(type), ":", Integer.toString(gid));
			currentType = type;
			if (type == ListCache.TYPE_CONTACTS || type == ListCache.TYPE_GROUPS) {
				currentGid = type;
			} else {
				currentGid = gid;
			}
				
			changeState(ListCache.FETCH);
			// The answer comes back through TpObserver as listFetched or fetchError.
			listClient.requestList(type, gid);
			return true;
		}
	}
	
	 /**
	  * Handles the result of db.loadFile. A parse failure, a file holding a different list, or a
	  * DB error all turn the load into a fetch request with version 0, so the server copy replaces
	  * the local one.
	  */
	 final class LoadState extends State {
		@Override
		public final int getId() {
			return ListCache.LOAD;
		}
		
		@Override
		public final void loadFileComplete2(final byte[] data) {
			// new String(byte[]) decodes the file with the platform default charset.
			final List list = parser.parseListFile(new String(data), currentType);
			if (list == null) {
				removeLoadRequest(currentType, currentGid);
				addFetchRequest(currentType, currentGid, 0);
				currentType = -1;
				currentGid = -1;
				changeState(ListCache.IDLE);
				processRequests();
				return;
			}

			// Parse worked, but confirm this is the list we wanted
			if (list.type != currentType || (list.type == TYPE_MEMBERS && ((GroupMemberList)list).id != currentGid)) {
				Debug.debug7(1, "LC: Got different list than we expected, type:", 
						list.type, "!=", currentType, ", gid:", (list.type == TYPE_MEMBERS) ?
							((GroupMemberList)list).id : list.type, "!=", currentGid);
				removeLoadRequest(currentType, currentGid);
				addFetchRequest(currentType, currentGid, 0);
				currentType = -1;
				currentGid = -1;
				changeState(IDLE);
				processRequests();
				return;
			}

			removeLoadRequest(currentType, currentGid);
			// A list read from its own file matches that file, so it is marked in sync and is not
			// written back.
			list.dirtyState = DIRTY_STATE_IN_SYNC;

			// If this version was about to be fetched, then we no longer need to do it
			ListRequest fetchRequest = findFetchRequest(currentType, currentGid);
			// The queued fetch is dropped only when its version equals the loaded one. For
			// example, if checkVersion queued version 12 and the file holds 12, the fetch is
			// cancelled; if the file holds 11, the fetch stays queued.
			if (fetchRequest != null && fetchRequest.version == list.version) {
				Debug.debug5(8, "LC: Cancel fetchRequest for list ", currentType, ":", currentGid, " because we loaded current version ", list.version);

				// Uses the same match as findFetchRequest, so this removes the entry found above.
				// The break right after remove keeps the Vector iterator from throwing
				// ConcurrentModificationException.
				for (final ListRequest r : fetchRequests) {
					if (r.listType == currentType &&
							(currentType != TYPE_MEMBERS || r.gid == currentGid)) {
						fetchRequests.remove(r);
						break;
					}
				}
			}
			int memId = 0;
			if (currentType == TYPE_CONTACTS && list instanceof ContactList) {
				contacts = (ContactList)list;
				memId = currentType;
			} else if (currentType == TYPE_GROUPS && list instanceof GroupList) {
				// bundleGroupContacts reads each entry's groupType, so types are updated first.
				// Sorting comes last, after bundling may have renamed entries to contact
				// usernames.
				groups = (GroupList)list;
				groups.updateGroupTypes();
				bundleGroupContacts();
				groups.sort();
				memId = currentType;
			} else {
				// Lists of older protocol versions might have a zero version;
				// give them a valid one.
				if (list.version == 0 && protocolVersion < 5) {
					Debug.debug1(2, "LC: List is bad. Fix it. version==0, id=", currentGid);
					list.version = 1;
				}

				final GroupMemberList groupList = (GroupMemberList)list;
				memId = groupList.id;
				if (protocolVersion >= 5) {
					boolean badList = false;

					// Only the first entry is checked. A zero userId there marks the whole list as
					// lacking user ids under protocol 5 or later.
					final GroupMemberList.Entry entry = groupList.getEntry(0);
					if (entry != null && entry.userId == 0) {
						badList = true;

						// Groups with initiate type 3 may have member lists without user ids
						if (groups != null) {
							final GroupList.Entry gEntry = groups.getEntryByGid(memId);
							if (gEntry != null && gEntry.initiateType == 3) {
								badList = false;
							}
						}
					}
					// A bad list never enters memLists. Its file is deleted before the load is
					// queued again, so the next load cannot read the same content.
					if (badList) {
						Debug.debug2(2, "LC: No UserIDs in group member list, gid=", memId, ". Dump and re-fetch");
						// Delete the stored file.
						int gid = 0;
						if (list instanceof GroupMemberList) {
							gid = ((GroupMemberList)list).id;
						}
						db.deleteFile(ListCache.listName(list.type, gid) + SUFFIX);

						// Queue the list again. The user request will ensure the proper callback.
						addLoadRequest(TYPE_MEMBERS, memId);
						addUserRequest(TYPE_MEMBERS, memId);
					} else {
						memLists.put(memId, groupList);
					}
				} else {
					memLists.put(memId, groupList);
				}
			}
			Debug.debug5(32, "LC: ListData: ", list.name, "(", memId, "), version=", list.version);
			// The flush timer is set to 300000 ms (five minutes) after each member list load. When
			// it expires, it drops member lists that are in sync.
			if (currentType == TYPE_MEMBERS) {
				// Schedule timer to flush list cache
				util.scheduleTimer(flushTimer, 300000L);
			}
			// The machine must be idle before processRequests, because processRequests starts new
			// work only in IDLE.
			currentType = -1;
			currentGid = -1;
			changeState(IDLE);
			processRequests();
		}
		
		/**
		 * Any read error becomes a fetch of the same list from the server with version 0.
		 */
		@Override
		public final void dbError(final int error, final String message) {
			Debug.debug3(1, "LC: LoadState Error: ", Integer.toString(error), ": ", message);
			removeLoadRequest(currentType, currentGid);
			addFetchRequest(currentType, currentGid, 0);
			currentType = -1;
			currentGid = -1;
			changeState(ListCache.IDLE);
			processRequests();
		}
	}
	
	 /**
	  * Handles the result of db.storeFile. The stored list is found again through currentType and
	  * currentGid, not through the object that was written.
	  */
	 final class StoreState extends State {
		@Override
		public final int getId() {
			return ListCache.STORE;
		}
		
		@Override
		public final void storeFileComplete2() {
			Debug.debug3(8, "LC: storeFileComplete type=", currentType, ", gid=", currentGid);
			if (currentType == ListCache.TYPE_CONTACTS) {
				if (contacts != null) {
					contacts.dirtyState = ListCache.DIRTY_STATE_IN_SYNC;					
				}
			} else if (currentType == ListCache.TYPE_GROUPS) {
				if (groups != null) {
					groups.dirtyState = ListCache.DIRTY_STATE_IN_SYNC;					
				}
			} else {
				// For member lists, storeList set currentGid from list.id, so this looks up the
				// same key.
				final GroupMemberList list = (GroupMemberList)memLists.get(currentGid);
				if (list != null) {
					list.dirtyState = ListCache.DIRTY_STATE_IN_SYNC;					
				}
			}
			currentType = -1;
			currentGid = -1;
			changeState(ListCache.IDLE);
			processRequests();
		}
		
		@Override
		public final void dbError(final int error, final String message) {
			Debug.debug3(1, "LC: StoreState Error: ", Integer.toString(error), ": ", message);
			// ERROR_STORE keeps processRequests from picking this list for storing again.
			if (currentType == ListCache.TYPE_CONTACTS && contacts != null) {
				contacts.dirtyState = ListCache.DIRTY_STATE_ERROR_STORE;					
			} else if (currentType == ListCache.TYPE_GROUPS && groups != null) {
				groups.dirtyState = ListCache.DIRTY_STATE_ERROR_STORE;					
			} else {
				final GroupMemberList list = (GroupMemberList)memLists.get(currentGid);
				if (list != null) {
					list.dirtyState = ListCache.DIRTY_STATE_ERROR_STORE;					
				}
			}
			// Notify listeners about issue
			if (error == 1) {
				for (final ListObserver l : listeners) {
					l.onListStatus(2, currentType, currentGid);
				}
			}
			currentType = -1;
			currentGid = -1;
			changeState(ListCache.IDLE);
			processRequests();
		}
	}

	 /**
	  * Handles the syncer's answer to the one fetch in flight.
	  */
	 final class FetchState extends State {
		@Override
		public final int getId() {
			return ListCache.FETCH;
		}
		
		@Override
		public final void listFetched(final List list) {
			Debug.debug6(32, "LC: FetchState listFetched: ", list.name, " (", currentType, ":", currentGid, ")");
			// Check if this was the expected list.
			if (list.type != currentType) {
				Debug.debug3(2, "LC: Warning fetch list type does not match currentType: ", list.type, " != ", currentType);
			} else if (list.type == TYPE_MEMBERS && ((GroupMemberList)list).id != currentGid) {
				Debug.debug3(2, "LC: Warning fetch list id does not match currentGid: ", ((GroupMemberList)list).id, " != ", currentGid);
			} else {
				for (final ListRequest r : fetchRequests) {
					if (r.listType == currentType &&
							(currentType != TYPE_MEMBERS || r.gid == currentGid)) {
						fetchRequests.remove(r);
						break;
					}
				}
				
				// Deliver the fetched list to the user on the next processing round.
				addUserRequest(currentType, currentGid);
					
				// Fetched lists are marked DIRTY, so processRequests writes them to file once the
				// other queues are empty.
				list.dirtyState = ListCache.DIRTY_STATE_DIRTY;
				if (currentType == TYPE_CONTACTS && list instanceof ContactList) {
					contacts = (ContactList)list;
					// Bundling waits while a group fetch is still queued, because the group branch
					// below bundles when the groups arrive. If bundling renamed any group, a user
					// request makes the updated group list reach listeners again.
					boolean stillWaiting = false;
					for (final ListRequest r : fetchRequests) {
						if (r.listType == TYPE_GROUPS) {
							stillWaiting = true;
							break;
						}
					}
					if (!stillWaiting && bundleGroupContacts()) {
						// At least one COCL group may need an update. Add it here!
						addUserRequest(TYPE_GROUPS, 0);
					}
				} else if (currentType == TYPE_GROUPS && list instanceof GroupList) {
					groups = (GroupList)list;
					groups.updateGroupTypes();
					bundleGroupContacts();
					groups.sort();
				} else {
					// Lists of older protocol versions might have a zero version;
					// give them a valid one.
					if (list.version == 0 && protocolVersion < 5) {
						Debug.debug1(2, "LC: List is bad. Fix it. version==0, id=", currentGid);
						list.version = 1;
					}

					final GroupMemberList memList = (GroupMemberList)list;
					GroupMemberList old;
					// Any older instance for this gid is replaced by the fetched one.
					if ((old = memLists.get(memList.id)) != null) {
						memLists.remove(old.id);
					}
					memLists.put(memList.id, memList);
				}
				// Schedule timer to flush list cache
				if (currentType == TYPE_MEMBERS) {
					util.scheduleTimer(flushTimer, 300000L);
				}
			}
			// Reset query for list
			currentType = -1;
			currentGid = -1;
			changeState(IDLE);
			processRequests();
		}
		
		@Override
		public final void fetchError(final int error, final String message) {
			Debug.debug3(1, "LC: FetchError: ", Integer.toString(error), ": ", message);
			// Per the code below, in states 2 and 3 the fetch request and any user request stay
			// queued. The processRequests call at the end then starts the same fetch again.
			int state = tpMonitor.getState();
			if (state == 3 || state == 2) {
				// Freeze list cache state and wait for the transaction processor to recover
				Debug.debug0(2, "LC: TP pausing or paused in fetch error. ignore and wait for unpause");
			} else {
				for (final ListRequest r : fetchRequests) {
					if (r.listType == currentType &&
							(currentType != TYPE_MEMBERS || r.gid == currentGid)) {
						fetchRequests.remove(r);
						break;
					}
				}

				// Check if user still waiting
				if (hasUserRequest(currentType, currentGid)) {
					removeUserRequest(currentType, currentGid);
					// Maps syncer errors to listener status: error 1 gives 0, error 2 gives 4, and
					// any other error gives 3.
					int status = 3;
					if (error == 1) {
						status = 0;
					} else if (error == 2) {
						status = 4;
					}
					// Notify all listeners about issue
					for (final ListObserver l : listeners) {
						l.onListStatus(status, currentType, currentGid);
					}
				}
			}
			// Reset query for list
			currentType = -1;
			currentGid = -1;
			changeState(ListCache.IDLE);
			processRequests();
		}
	}

	// Dispatch all received data to appropriate states.
	 final class DbObserver implements DB.Observer {
		/**
		 * DB results are posted as events and not handled inside the DB callback. The current
		 * state is read when the event is processed, not when it is posted.
		 */
		public void error(final int error, final String message) {
			Debug.debug3(2, "LC.DbObserver.error: ", String.valueOf(error), ": ", message);
			dispatcher.postEvent(new DbErrorEvent(error, message));
		}

		public void loadFileComplete(final byte[] data) {
			dispatcher.postEvent(new LoadCompleteEvent(data));
		}

		public void storeFileComplete() {
			dispatcher.postEvent(new StoreCompleteEvent());
		}
	}
	
	 /**
	  * Unlike DbObserver, these callbacks call the current state directly, with no event queue in
	  * between.
	  */
	 final class TpObserver implements ListSyncer.ListCallback {
		public void onListError(final int errorCode, final String reason) {
			state.fetchError(errorCode, reason);
		}

		public void onListReceived(final List data) {
			state.listFetched(data);
		}
	}
	

	 /**
	  * Used by all three queues. version is set only by addFetchRequest and stays 0 for loads and
	  * user requests. gid counts only for TYPE_MEMBERS, because every matcher skips it for other
	  * types.
	  */
	 static final class ListRequest {
		public int listType;
		public int gid;
		public int version;
	}
	
	static final String SUFFIX = ".txt";

	private static final int IDLE = 0;
	private static final int LOAD = 1;
	private static final int STORE = 2;
	private static final int FETCH = 3;

	/**
	 * listName and the state handlers treat any type other than 0 or 1 as a member list.
	 */
	private static final int TYPE_CONTACTS = 0;
	private static final int TYPE_GROUPS = 1;
	private static final int TYPE_MEMBERS = 3;

	/**
	 * IN_SYNC means the list matches its file, and DIRTY means it still has to be stored. Only
	 * DIRTY lists are stored, and only IN_SYNC member lists are flushed by the timer.
	 */
	private static final int DIRTY_STATE_IN_SYNC = 0;
	private static final int DIRTY_STATE_DIRTY = 1;

	// This one does not contain any valid list.
	private static final int DIRTY_STATE_ERROR_STORE = 2;

	private final EventQueue dispatcher;
	private final DB db;
	private final Util util;
	private final JsonParser parser;
	private final TransactionProcessor tpMonitor;

	private final Vector<ListObserver> listeners = new Vector<ListObserver>();
	/**
	 * Work is taken from the head, one item per idle round. Loads run before fetches and need no
	 * configuration.
	 */
	private final Vector<ListRequest> pendingLoads;
	/**
	 * Callers waiting for a list, with no duplicates per list. Each one ends in onListLoaded,
	 * onListStatus, or a list posted through ListFetchedEvent.
	 */
	private final Vector<ListRequest> userRequests;
	private final ListSyncer listClient;

	/**
	 * Fetches are served from the head and removed when the fetched list matches or the fetch
	 * fails. The head entry's version lets a local load cancel it.
	 */
	private final Vector<ListRequest> fetchRequests;

	// List cache data:
	private ContactList contacts = null;
	private GroupList groups = null;

	/**
	 * Keyed by gid. Besides loaded and fetched lists, it also holds empty placeholders created in
	 * processRequests.
	 */
	private final Hashtable<Integer, GroupMemberList> memLists = new Hashtable<Integer, GroupMemberList>(3);

	private final IdleState idleState = new IdleState();
	private final LoadState loadState = new LoadState();
	private final StoreState storeState = new StoreState();
	private final FetchState fetchState = new FetchState();
	private final FlushTimer flushTimer;
	private State state = idleState;
	/**
	 * Set by IdleState when an operation starts and reset to -1 when it ends. The states use these
	 * fields to match results to requests.
	 */
	private int currentType = 0;
	private int currentGid = 0;

	/**
	 * Only fetches need this flag. It becomes true in configure and false again only in stop.
	 */
	private boolean configured = false;
	private int protocolVersion = 5;
	
	/**
	 * Registers the DB observer and builds the syncer with its callback. No I/O happens until
	 * start or another request.
	 */
	public ListCache(final EventQueue queue, 
			         final DB db,
			         final Util util,
			         final Network network, 
			         final VoicePrivacy voicePrivacy,
			         final JsonParser parser,
			         final TransactionProcessor tpMonitor) {
		userRequests = new Vector<ListRequest>(3);
		pendingLoads = new Vector<ListRequest>(3);

		dispatcher = queue;
		this.db = db;
		this.util = util;
		this.parser = parser;
		this.tpMonitor = tpMonitor;
		fetchRequests = new Vector<ListRequest>(3);
		flushTimer = new FlushTimer();

		this.db.registerObserver(new DbObserver());

		listClient = new ListSyncer(network, parser, voicePrivacy, tpMonitor);
		listClient.setCallback(new TpObserver());
	}
	
	/** Initializes the list cache startup process. */
	public final boolean start() {
		Debug.debug0(8, "LC: start");
		pendingLoads.clear();
		userRequests.clear();
		fetchRequests.clear();
		addLoadRequest(TYPE_CONTACTS, 0);
		addUserRequest(TYPE_CONTACTS, 0);
		addLoadRequest(TYPE_GROUPS, 0);
		addUserRequest(TYPE_GROUPS, 0);
		processRequests();
		return true;
	}
	
	/**
	 * Forcing IDLE means a DB or syncer result still on its way is ignored by IdleState's base
	 * methods. A later start is needed to load again.
	 */
	public final void stop() {
		Debug.debug0(8, "LC: stop");
		configured = false;
		util.cancelTimer(flushTimer);
		contacts = null;
		groups = null;
		adhocList = null;
		pendingLoads.clear();
		userRequests.clear();
		memLists.clear();
		fetchRequests.clear();
		adhocRows.removeAllElements();

		if (state.getId() != IDLE) {
			changeState(IDLE);
		}
		
	}
	
	public final void addListener(final ListObserver o) {
		listeners.add(o);
	}

	public final void removeListener(final ListObserver o) {
		listeners.remove(o);
	}
	
	/**
	 * The endpoint is passed on in every case, but configured is set only for an endpoint longer
	 * than 7 characters and a non-empty telephone number. Fetches held back meanwhile start on the
	 * next processRequests, for example through refresh.
	 */
	public final void configure(final String endpoint, final String telephoneNumber) {
		listClient.setEndpoint(endpoint);
		if (endpoint != null && endpoint.length() > 7 && telephoneNumber != null && telephoneNumber.length() > 0) {
			configured = true;
		}
	}
	
	/**
	 * Clears all caches, deletes the local list files and starts loading
	 * the contact and group lists again.
	 */
	public final void reset(final boolean deleteListFiles) {
		Debug.debug1(8, "LC: reset, deleteListFiles=", Boolean.FALSE);
		util.cancelTimer(flushTimer);
		contacts = null;
		groups = null;
		adhocList = null;
		pendingLoads.clear();
		userRequests.clear();
		memLists.clear();
		fetchRequests.clear();
		adhocRows.removeAllElements();

		// The flag only controls the named list files. The numbered deletions below always run.
		if (deleteListFiles) {
			db.deleteFile(ListCache.listName(TYPE_CONTACTS, 0) + SUFFIX);
			db.deleteFile(ListCache.listName(TYPE_GROUPS, 0) + SUFFIX);
			db.deleteAllFilesWithPrefix("members-");
		}
		// Deletes files "0.txt" through "510.txt", since 0x1ff is 511 and the loop stops before
		// it.
		for (int i = 0; i < 0x1ff; i++) {
			db.deleteFile(i + SUFFIX);
		}

		// A file load or store still running ends in its own state, which then calls
		// processRequests and starts the loads queued below.
		if (state.getId() == IDLE || state.getId() == FETCH) {
			changeState(IDLE);
		}

		addLoadRequest(TYPE_CONTACTS, 0);
		addUserRequest(TYPE_CONTACTS, 0);
		addLoadRequest(TYPE_GROUPS, 0);
		addUserRequest(TYPE_GROUPS, 0);
		processRequests();
	}
	
	/** 
	 * Requests a group member list. Listeners are called once the list
	 * is loaded from the cache or fetched from the server.
	 */
	public final boolean loadList(final int type, final int gid) {
		Debug.debug3(8, "LC: LoadList: ", Integer.toString(TYPE_MEMBERS), ":", Integer.toString(gid));
		// the load request will ensure that the list is in the
		// list cache if fetch is called
		addLoadRequest(TYPE_MEMBERS, gid);

		addUserRequest(TYPE_MEMBERS, gid);

		processRequests();
		return true;
	}

	public final GroupMemberList getAdhocList() {
		return adhocList;
	}
	
	/**
	 * Returns null both for a gid that is not cached and for a cached list with version 0.
	 */
	public final GroupMemberList getMemberList(final int id) {
		final GroupMemberList list = (GroupMemberList)memLists.get(id);
		if (list != null && list.version == 0) {
			// Lists with version 0 will not be used until they are
			// re-fetched.
			Debug.debug0(2, "LC: skip fake list");
			return null;
		}
		return list;
	}
	
	private final Vector<ListRow> adhocRows = new Vector<ListRow>();

	/**
	 * Only rows whose first field is 2 are accepted. One accepted row is enough to drain the whole
	 * queue at once.
	 */
	public final void addAdhocRows(final ListRow[] rows) {
		boolean processQueue = false;
		for (int i = 0; i < rows.length; i++) {
			Debug.debug9(8, "LC: QueueRow(", i, "): ",
					rows[i].first, ":",
					rows[i].second, ":",
					rows[i].label, ", uid=", rows[i].value);
			if (rows[i].first != 2) {
				Debug.debug1(1, "LC: Cannot process non adhoc rows: id=", rows[i].first);
				continue;
			}
			processQueue = true;
			adhocRows.addElement(rows[i]);
		}
		if (processQueue) {
			processAdhocListRowQueue();
		}
	}

	/**
	 * The adhoc list is built lazily with id 2 and kept outside memLists. Because of that, the
	 * flush timer never drops it and getMemberList(2) does not return it. Listeners are called
	 * directly here, not through the event queue.
	 */
	private void processAdhocListRowQueue() {
		Debug.debug0(8, "LC: processAdhocListRowQueue");
		// Process members one at a time.
		if (adhocList == null) {
			adhocList = new GroupMemberList();
			adhocList.id = 2;
			adhocList.name = "Adhoc";
		}
		final GroupMemberList tempList = adhocList;
		while (!adhocRows.isEmpty()) {
			final ListRow row = adhocRows.firstElement();
			adhocRows.removeElement(row);
			if (row.second < 255) {
				Debug.debug5(32, "LC: ProcessAdhocListRowAdd: ", row.second, ":", row.label, ", uid=", row.value);
				tempList.addRow(row.second, row.label, row.value);
			} else {
				// Rows with an index of 255 or above cannot be added.
				Debug.debug1(1, "LC: Got list row drop on adhoc list, index=", row.second);
			}
		}
		// The adhoc list is delivered right here, so a waiting user request for member gid 2 is
		// closed before it could get a placeholder or a failure status.
		removeUserRequest(TYPE_MEMBERS, 2);
		for (final ListObserver l : listeners) {
			l.onListLoaded(tempList);
		}
	}

	/**
	 * Re-runs the queues without adding work, for example to start fetches that waited for
	 * configure.
	 */
	public final void refresh() {
		processRequests();
	}

	public final boolean isAdhocQueueEmpty() {
		return adhocRows.isEmpty();
	}

	/**
	 * The version also decides whether processRequests and loads fix version-0 member lists or
	 * check user ids.
	 */
	public final void setProtocolVersion(final int version) {
		protocolVersion = version;
		listClient.setListVersion(version);
	}
	
	private GroupMemberList adhocList = null;

	/**
	 * Checks if a version of a list is what is currently in cache.
	 * Will fetch the list if necessary. 
	 */
	public final void checkVersion(final int type, final int gid, final int version) {
		if (type == TYPE_CONTACTS) {
			// Contact list
			if (contacts == null || contacts.version != version) {
				if (contacts == null) {
					addLoadRequest(type, type);
				}
				Debug.debug1(8, "LC: Need to fetch contact list version=", version);
				addFetchRequest(type, gid, version);
			} else {
				// Do nothing. Bail out quickly
				return;
			}
		} else if (type == TYPE_GROUPS) {
			// Group list
			if (groups == null || groups.version != version) {
				if (groups == null) {
					addLoadRequest(type, type);
				}
				Debug.debug1(8, "LC: Need to fetch group list version=", version);
				addFetchRequest(type, gid, version);
			} else {
				// Do nothing. Bail out quickly
				return;
			}
		} else {
			// Member list
			final GroupMemberList memList = (GroupMemberList)memLists.get(gid);
			if (memList == null || memList.version != version) {
				if (memList == null) {
					addLoadRequest(type, gid);
				}
				Debug.debug3(8, "LC: Need to fetch group member list=", gid, " version=", version);
				addFetchRequest(type, gid, version);
			} else {
				// Do nothing. Bail out quickly
				return;
			}
		}
		processRequests();
	}
	
	/**
	 * An unknown id leaves the state unchanged, but listeners are still told the new value.
	 */
	private void changeState(final int newState) {
		Debug.debug3(4, "LC: StateChange: ", Integer.toString(state.getId()), "->", Integer.toString(newState));
		if (newState == ListCache.IDLE) {
			state = idleState;
		} else if (newState == ListCache.LOAD) {
			state = loadState;
		} else if (newState == ListCache.STORE) {
			state = storeState;
		} else if (newState == ListCache.FETCH) {
			state = fetchState;
		}
		for (final ListObserver l : listeners) {
			l.onListState(newState);
		}
	}
	
	/**
	 * Works in phases. It first answers user requests from memory, then when idle starts one load,
	 * else one fetch if configured. Otherwise it answers the remaining user requests and starts
	 * one store.
	 */
	private void processRequests() {
		Debug.debug0(64, "LC: process");

		// In-parallel, user gets requested lists from cache
		// Foreach userLoadRequest
		//   if currentList, then send callback
		//   otherwise just remove request
		final ListRequest reqs[] = userRequests.toArray(new ListRequest[0]);
		// Iterates a copy, so removing user requests inside the loop does not disturb it.
		for (final ListRequest r : reqs) {
			List list = null;
			boolean tempList = false;
			if (r.listType == TYPE_CONTACTS) {
				list = contacts;
			} else if (r.listType == TYPE_GROUPS) {
				list = groups;
			} else {
				list = (GroupMemberList)memLists.get(r.gid);
				if (list == null) {
					// User asked for an non-cached list. Create an empty list for them
					// with correct id and name
					Debug.debug0(8, "LC: create temp list for group members");
					// A placeholder so the caller sees the group at once: empty, with the gid and
					// the group's name if known. It is IN_SYNC, so it is never stored and the
					// flush timer can drop it. Because it sits in memLists, a later checkVersion
					// queues only a fetch for this gid, not a load.
					GroupMemberList l = new GroupMemberList();
					l.id = r.gid;
					if (groups != null) {
						GroupList.Entry groupEntry = groups.getEntryByGid(l.id); 
						if (groupEntry != null) {
							l.name = groupEntry.name;
						} else {
							l.name = "Unknown";
						}
					} else {
						l.name = "Unknown";
					}
					list = l;
					l.dirtyState = DIRTY_STATE_IN_SYNC;
					tempList = true;
					memLists.put(r.gid, l);
				}
				if (!tempList && list != null && list.version == 0) {
					// If a list has zero version number then
					// it doesnt represent any known real list.
					Debug.debug0(2, "LC: Bug7324 skip fake list");
					list = null;
				}
			}
			if (list != null) {
				// Remove load request. Temp lists are delivered anyway
				// but stay in the user request list.
				if (!tempList) {
					// The list is already in memory, so the load is redundant. The user request is
					// kept while a fetch is still queued, so the fetched version is delivered too.
					if (hasLoadRequest(r.listType, r.gid)) {
						removeLoadRequest(r.listType, r.gid);
					}
					if (findFetchRequest(r.listType, r.gid) == null) {
						removeUserRequest(r.listType, r.gid);
					}
				}
				// Deliver the list to the listeners through the event queue.
				dispatcher.postEvent(new ListFetchedEvent(list));
			}
		}
		// UserRequests left means that there is something, which wasn't in cache.
		if (state.getId() != IDLE) {
			// If the state machine is busy then new requests wont start. 
			Debug.debug1(2, "LC: ListCache not idle: ", String.valueOf(state.getId()));
			return;
		}
		// Loads are not gated by configured, so cached files are read even before a server is set.
		if (pendingLoads.size() > 0) {
			final ListRequest fetch = pendingLoads.firstElement();
			Debug.debug3(8, "LC: Need to load list ", fetch.listType, ":", fetch.gid);
			if (!state.loadList(fetch.listType, fetch.gid)) {
				Debug.debug0(1, "LC: Aieee! LC already busy!");
			}
			return;
		}
		if (!configured) {
			// Can not get any lists without server address.
			Debug.debug0(8, "LC: no config yet.");
			return;
		}
		if (fetchRequests.size() > 0) {
			Debug.debug0(8, "LC: process fetchRequests");
			// Fetch.
			final ListRequest fetch = fetchRequests.firstElement();
			if (!state.fetchList(fetch.listType, fetch.gid)) {
				Debug.debug0(1, "LC: Aieee! LC already busy!");
			}
			return;
		}
		// Reached only when idle with no loads left, configured, and no fetches left. Each
		// remaining user request is answered from memory or with status 0.
		while (userRequests.size() > 0) {
			// We must remove the request before we deliver
			// the callback to avoid looping if the user will request
			// the same list again.
			final ListRequest currentRequest = userRequests.firstElement();
			userRequests.remove(currentRequest);

			Debug.debug3(8, "LC: process userLoadRequest: ",
					currentRequest.listType, ":", currentRequest.gid);
			List list = null;
			if (currentRequest.listType == TYPE_CONTACTS) {
				list = contacts;
			} else if (currentRequest.listType == TYPE_GROUPS) {
				list = groups;
			} else {
				list = (GroupMemberList)memLists.get(currentRequest.gid);
				if (list != null && list.version == 0) {
					// Lists with version 0 will not be used until they are
					// re-fetched.
					Debug.debug0(2, "LC: Bug7324 skip fake list");
					list = null;
				}
			}
				
			if (list != null) {
				// Deliver the cached list.
				for (final ListObserver l : listeners) {
					l.onListLoaded(list);
				}
			} else {
				// User wants a  list which was not in the cache and
				// we will not fetch it. Signal that request has failed!
				for (final ListObserver l : listeners) {
					l.onListStatus(0, currentRequest.listType, currentRequest.gid);
				}
			}
		}
			
		// Store dirty lists. Contacts and groups have first priority.
		if (contacts != null && contacts.dirtyState == DIRTY_STATE_DIRTY) {
			if (!state.storeList(contacts)) {
				Debug.debug0(1, "LC: Aieee! LC already busy!");
				return;
			}
		} else if (groups != null && groups.dirtyState == DIRTY_STATE_DIRTY) {
			if (!state.storeList(groups)) {
				Debug.debug0(1, "LC: Aieee! LC already busy!");
				return;
			}
		} else {
			// Hashtable enumeration order is not defined, so which dirty member list is stored
			// first is not fixed.
			for (final Enumeration<Integer> e = memLists.keys(); e.hasMoreElements(); ) {
				final int key = e.nextElement();
				final GroupMemberList obj = (GroupMemberList)memLists.get(key);
				if (obj != null && obj.dirtyState == DIRTY_STATE_DIRTY) {
					if (!state.storeList(obj)) {
						Debug.debug0(1, "LC: Aieee! LC already busy!");
					}
					return;
				}
			}
		}
	}
	
	private static String listName(final int type, final int gid) {
		if (type == TYPE_CONTACTS) {
			return "contacts";
		} else if (type == TYPE_GROUPS) {
			return "groups";
		} else {
			return "members-" + gid;
		}
	}
	
	private void addUserRequest(final int type, final int gid) {
		if (hasUserRequest(type, gid)) {
			return;
		}
		final ListRequest request = new ListRequest();
		request.listType = type;
		request.gid = gid;
		userRequests.add(request);
	}
	
	/**
	 * gid is compared only for TYPE_MEMBERS, so (TYPE_GROUPS, 0) and (TYPE_GROUPS, 1) match the
	 * same request.
	 */
	private boolean hasUserRequest(final int type, final int gid) {
		for (final ListRequest r : userRequests) {
			if (r.listType == type && (type != TYPE_MEMBERS || r.gid == gid)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Removes only the first match. addUserRequest's check keeps matches unique.
	 */
	private void removeUserRequest(final int type, final int gid) {
		for (final ListRequest r : userRequests) {
			if (r.listType == type && (type != TYPE_MEMBERS || r.gid == gid)) {
				userRequests.remove(r);
				return;
			}
		}
	}

	private void addLoadRequest(final int type, final int gid) {
		if (hasLoadRequest(type, gid)) {
			return;
		}
		final ListRequest request = new ListRequest();
		request.listType = type;
		request.gid = gid;
		pendingLoads.add(request);
	}
	
	private boolean hasLoadRequest(final int type, final int gid) {
		for (final ListRequest r : pendingLoads) {
			if (r.listType == type && (type != TYPE_MEMBERS || r.gid == gid)) {
				return true;
			}
		}
		return false;
	}
	
	private void removeLoadRequest(final int type, final int gid) {
		for (final ListRequest r : pendingLoads) {
			if (r.listType == type && (type != TYPE_MEMBERS || r.gid == gid)) {
				pendingLoads.remove(r);
				return;
			}
		}
	}
	
	/**
	 * An existing fetch for the same list keeps its version. For example, a queued version 5 stays
	 * 5 when checkVersion later asks for 6.
	 */
	private void addFetchRequest(final int type, final int gid, final int version) {
		if (findFetchRequest(type, gid) != null) {
			return;
		}
		final ListRequest request = new ListRequest();
		request.listType = type;
		request.gid = gid;
		request.version = version;
		fetchRequests.add(request);
	}
	
	private ListRequest findFetchRequest(final int type, final int gid) {
		for (final ListRequest r : fetchRequests) {
			if (r.listType == type && (type != TYPE_MEMBERS || r.gid == gid)) {
				return r;
			}
		}
		return null;
	}

	/**
	 * Only entries with groupType 6 are changed. "COCL17" parses to 17; if contact uid 17 exists,
	 * the entry takes its username and blocked flag, and uid becomes 17. A renamed entry no longer
	 * starts with "COCL", so later calls update it through the uid branch. "COCL" alone or
	 * non-numeric tails fail to parse and are skipped. The result is true if any entry changed.
	 */
	private boolean bundleGroupContacts() {
		if (contacts == null || groups == null) {
			return false;
		}
		Debug.debug0(8, "LC: bundleContactsWithGroups");
		boolean groupModified = false;
		final GroupList.GroupListIterator iter = groups.iterator();
		while(iter.hasNext()) {
			final GroupList.Entry entry = iter.next();
			// Bundle COCL groups with contacts
			if (entry == null || entry.groupType != 6) {
				continue;
			}
			if (entry.name.startsWith("COCL")) {
				int protoId = 0;
				try {
					// Find the id of the old-style contact entry.
					protoId = Integer.parseInt(entry.getName().substring(4));
				} catch (final Exception e) {
					// Not a number; the group is left as it is.
				}
				if (protoId > 0) {
					Debug.debug3(8, "LC: Rename COCL group ", entry.name, " -> ", protoId);
					final ContactList.Entry cEntry = contacts.getEntryByUid(protoId);
					if (cEntry != null) {
						Debug.debug1(32, "LC: Found contact ", cEntry.username);
						entry.name = cEntry.username;
						entry.uid = protoId;
						entry.blocked = cEntry.blocked;
						groupModified = true;
					} else {
						Debug.debug3(2, "LC: Could not find contact ", protoId, " for COCL gid=", entry.id);
					}
				}
				continue;
			}
			// We have a group with explicit id reference. Map that to a contact.
			if (entry.uid > 0) {
				final ContactList.Entry cEntry = contacts.getEntryByUid(entry.uid);
				if (cEntry != null) {
					Debug.debug1(32, "LC: Found contact ", cEntry.username);
					entry.name = cEntry.username;
					entry.blocked = cEntry.blocked;
					groupModified = true;
				} else {
					Debug.debug3(2, "LC: Could not find contact ", entry.uid, " for COCL gid=", entry.id);
				}
				continue;
			}
			Debug.debug1(2, "LC: No contact set for COCL gid=", entry.id);
		}
		return groupModified;
	}
	
	/**
	 * Keys come back in insertion order, with "ListCache" as a header that has a null value.
	 */
	public final LinkedHashMap<String, String> getStatus() {
		final LinkedHashMap<String, String> state = new LinkedHashMap<String, String>(4);
		state.put("ListCache", null);
		state.put("State", String.valueOf(this.state.getId()));
		state.put("CurrentType", Integer.toString(currentType));
		state.put("CurrentGid", Integer.toString(currentGid));
		return state;
	}
	
	public final int getState() {
		return state.getId();
	}
	
	/**
	 * process runs on the event queue and calls whatever state is current at that moment.
	 */
	final class LoadCompleteEvent extends EventQueue.Event2 {
		private final byte[] data;

		LoadCompleteEvent(byte[] data) {
			this.data = data;
		}

		public void process() {
			state.loadFileComplete2(data);
		}
	}

	final class StoreCompleteEvent extends EventQueue.Event2 {
		public void process() {
			state.storeFileComplete2();
		}
	}

	final class DbErrorEvent extends EventQueue.Event2 {
		private final int error;
		private final String message;
		
		DbErrorEvent(final int error, final String message) {
			this.error = error;
			this.message = message;
		}

		public void process() {
			Debug.debug3(8, "LC: State(", state.getId(), "): dbError: ", error);
			state.dbError(error, message);
		}
	}
	
	/**
	 * The list reference is fixed when the event is posted. Listeners are read when it is
	 * processed.
	 */
	final class ListFetchedEvent extends EventQueue.Event2 {
		private final List list;
		
		ListFetchedEvent(final List list) {
			this.list = list;
		}
		
		public void process() {
			for (final ListObserver l : listeners) {
				l.onListLoaded(list);
			}
		}
	}

	/**
	 * Lists that are DIRTY or ERROR_STORE survive the flush, so unsaved changes are not lost. The
	 * adhoc list, contacts and groups are never touched.
	 */
	final class FlushTimer extends Util.Timer {
		public FlushTimer() {
			name = "Flush Timer";
		}

		public void expired() {
			Debug.debug0(8, "LC: Flush list cache");
			// Drop all member lists that are in sync.
			for (final Enumeration<Integer> e = memLists.keys(); e.hasMoreElements(); ) {
				final Integer key = e.nextElement();
				final GroupMemberList l = (GroupMemberList)memLists.get(key);
				if (l != null && l.dirtyState == DIRTY_STATE_IN_SYNC) {
					Debug.debug4(32, "LC: Flush list ", l.name, "(", Integer.toString(l.id), ")");
					memLists.remove(key);
				}
			}
		}
	}
}
