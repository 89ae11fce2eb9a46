package com.milalia.eptt.core.listmanager;

import com.milalia.eptt.core.api.ListManager;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.DndState;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.ListManagementResponse;
import com.milalia.eptt.core.common.NetworkType;
import com.milalia.eptt.core.common.TransactionProcessorError;
import com.milalia.eptt.core.events.EventQueue;
import com.milalia.eptt.core.manager.CoreManager;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.JsonParser;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.core.platform.VoicePrivacy;
import com.milalia.eptt.core.transaction.TransactionProcessor;
import com.milalia.eptt.core.webservice.BlockContactsRequest;
import com.milalia.eptt.core.webservice.BlockGroupsRequest;
import com.milalia.eptt.core.webservice.BlockRequest;
import com.milalia.eptt.core.webservice.ContactsRequest;
import com.milalia.eptt.core.webservice.CreateGroupRequest;
import com.milalia.eptt.core.webservice.FavoriteRequest;
import com.milalia.eptt.core.webservice.GetContactInfoRequest;
import com.milalia.eptt.core.webservice.GroupMembersRequest;
import com.milalia.eptt.core.webservice.GroupRequest;
import com.milalia.eptt.core.webservice.SearchRequest;
import com.milalia.eptt.core.webservice.WebserviceFailureResponse;
import com.milalia.eptt.core.webservice.WebserviceRequest;

import java.util.ArrayList;

public final class ListManagerInternal implements ListManager {
	private final NoOpObserver defaultObserver = new NoOpObserver();
	private ListManager.Observer observer = defaultObserver;
	/**
	 * Stays null until setInternalObserver. Group creation, addMembersToGroup and 4098 responses
	 * dereference it.
	 */
	private InternalObserver internalObserver = null;
	private final EventQueue events;
	private final Network network;
	private final TransactionProcessor transactionProcessor;
	private final JsonParser jsonParser;
	private final VoicePrivacy voicePrivacy;
	private final Util util;
	private boolean contactsAllowed = true;
	private boolean groupsAllowed = true;
	private boolean blockingAllowed = false;
	private String serverUrl = null;
	/**
	 * Reported by getVersion as 4 until setVersion changes it.
	 */
	private int version = 4;
	private final ResponseHandler responseHandler = new ResponseHandler();

	public ListManagerInternal(EventQueue events, Network network, JsonParser jsonParser, VoicePrivacy voicePrivacy, TransactionProcessor transactionProcessor, Util util) {
		this.events = events;
		this.network = network;
		this.transactionProcessor = transactionProcessor;
		this.jsonParser = jsonParser;
		this.voicePrivacy = voicePrivacy;
		this.util = util;

	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	/**
	 * Sets if contacts are allowed
	 *
	 * @param allowed True/False depending on if contact list is allowed
	 */
	public void setContactsAllowed(boolean allowed) {
		contactsAllowed = allowed;
	}

	/**
	 * Sets if groups are allowed
	 *
	 * @param allowed True/False depending on if group list is allowed
	 */
	public void setGroupsAllowed(boolean allowed) {
		groupsAllowed = allowed;
	}

	/**
	 * Sets if blocking is allowed
	 *
	 * @param allowed True/False depending on if blocking is allowed
	 */
	public void setBlockingAllowed(boolean allowed) {
		blockingAllowed = allowed;
	}

	/**
	 * Sets the observer that will be informed of list manager events
	 *
	 * @param observer Observer
	 */
	@Override
	public void registerObserver(Observer observer) {
		// Null restores the no-op observer, so callbacks never need a null check.
		if (observer != null) {
			this.observer = observer;
		} else {
			this.observer = defaultObserver;
		}
	}

	/**
	 * Sets the internal observer that will be informed of list manager data requests and posted query results
	 *
	 * @param observer CoreManager's list manager handler
	 */
	public void setInternalObserver(CoreManager.ListManagerHandler observer) {
		this.internalObserver = observer;
	}

	/**
	 * Add a user to a contact list
	 *
	 * @param entry Contact list entry
	 */
	@Override
	public void addContact(final ListManagementResponse.LmEntry entry) {
		//Verify application requirements
		//Notify user of results in observer result callback
		events.post(new EventQueue.Event() {
			@Override
			public void execute() {
				Debug.debug1(32, "LMv2: addContact: ", entry.name);
				// Checks run when the queued event executes, not when addContact is called, so the
				// flags and link state at that moment decide. The permission error (33) is checked
				// before the network error (19). A rejected request never reaches the transaction
				// processor.
				if (!contactsAllowed) {
					observer.error(33, "addContact");
					return;
				}

				if (!network.isLowerLayerUp(false)) {
					observer.error(19, null);
					return;
				}

				int[] objIdList = new int[] {entry.id};
				WebserviceRequest request = new WebserviceRequest(new ContactsRequest("addContacts", objIdList), Helpers.toHexString(com.milalia.eptt.core.listmanager.ListManagerInternal.this.voicePrivacy.getTransactionNonce()));
				String json = com.milalia.eptt.core.listmanager.ListManagerInternal.this.jsonParser.packWebserviceRequest(request);
				ServiceRequest service = new ServiceRequest(json);
				// Type 4096 makes a successful response report result(0).
				service.type = 4096;
				com.milalia.eptt.core.listmanager.ListManagerInternal.this.transactionProcessor.addTransaction(service);
			}
		});
	}

	/**
	 * Add multiple users to a contact list
	 *
	 * @param entries Contact list entries
	 */
	@Override
	public void addContacts(final ListManagementResponse.LmEntry[] entries) {
		//Verify application requirements
		//Notify user of results in observer result callback
		events.post(new EventQueue.Event() {
			@Override
			public void execute() {
				Debug.debug0(8, "LMv2: addContacts");
				if (!contactsAllowed) {
					observer.error(33, "addContacts");
					return;
				}

				if (!network.isLowerLayerUp(false)) {
					observer.error(19, null);
					return;
				}

				int[] objIdList = new int[entries.length];
				for (int i = 0; i < entries.length; i++) {
					objIdList[i] = entries[i].id;
				}

				WebserviceRequest request = new WebserviceRequest(new ContactsRequest("addContacts", objIdList), Helpers.toHexString(com.milalia.eptt.core.listmanager.ListManagerInternal.this.voicePrivacy.getTransactionNonce()));
				String json = com.milalia.eptt.core.listmanager.ListManagerInternal.this.jsonParser.packWebserviceRequest(request);
				ServiceRequest service = new ServiceRequest(json);
				service.type = 4096;
				com.milalia.eptt.core.listmanager.ListManagerInternal.this.transactionProcessor.addTransaction(service);
			}
		});

	}

	/**
	 * Delete multiple contacts from a contact list
	 *
	 * @param entries Contact list entries
	 */
	@Override
	public void deleteContacts(final ContactList.Entry[] entries) {
		//Verify application requirements
		//Notify user of results in observer result callback
		events.post(new EventQueue.Event() {
			@Override
			public void execute() {
				Debug.debug0(8, "LMv2: deleteContacts");
				if (!contactsAllowed) {
					observer.error(33, "deleteContacts");
					return;
				}

				if (!network.isLowerLayerUp(false)) {
					observer.error(19, null);
					return;
				}

				int[] objIdList = new int[entries.length];
				for (int i = 0; i < entries.length; i++) {
					objIdList[i] = entries[i].id;
				}

				WebserviceRequest request = new WebserviceRequest(new ContactsRequest("deleteContacts", objIdList), Helpers.toHexString(com.milalia.eptt.core.listmanager.ListManagerInternal.this.voicePrivacy.getTransactionNonce()));
				String json = com.milalia.eptt.core.listmanager.ListManagerInternal.this.jsonParser.packWebserviceRequest(request);
				ServiceRequest service = new ServiceRequest(json);
				service.type = 4096;
				com.milalia.eptt.core.listmanager.ListManagerInternal.this.transactionProcessor.addTransaction(service);
			}
		});

	}

	/**
	 * Create a personal group
	 *
	 * @param name    Group name
	 * @param members (optional) Contact list entries
	 */
	@Override
	public void createPersonalGroup(final String name, final ContactList.Entry[] members) {
		//Verify application requirements
		//Notify user of results in observer result callback
		events.post(new EventQueue.Event() {
			@Override
			public void execute() {
				Debug.debug0(8, "LMv2: createPersonalGroup");
				if (!groupsAllowed || !com.milalia.eptt.core.listmanager.ListManagerInternal.this.allContactsOnDefaultNetwork(members)) {
					observer.error(33, "createPersonalGroup");
					return;
				}

				if (!com.milalia.eptt.core.listmanager.ListManagerInternal.this.network.isLowerLayerUp(false)) {
					observer.error(19, null);
					return;
				}

				int count = (members != null) ? members.length : 0;
				// A personal group takes at most 127 members; 128 or more is rejected with error
				// 60 before any request is built. Null members gives an empty group.
				if (count >= 128) {
					observer.error(60, "contacts count");
					return;
				}

				int[] objIdList = new int[count];
				for (int i = 0; i < count; i++) {
					objIdList[i] = members[i].id;
				}

				// Kind 0 here, 1 in createMemberGroup; otherwise the two requests are alike.
				WebserviceRequest request = new WebserviceRequest(new CreateGroupRequest("createGroup", 0, name, objIdList), Helpers.toHexString(com.milalia.eptt.core.listmanager.ListManagerInternal.this.voicePrivacy.getTransactionNonce()));
				String json = com.milalia.eptt.core.listmanager.ListManagerInternal.this.jsonParser.packWebserviceRequest(request);
				ServiceRequest service = new ServiceRequest(json);
				service.type = 4096;
				com.milalia.eptt.core.listmanager.ListManagerInternal.this.transactionProcessor.addTransaction(service);

			}
		});

	}

	/**
	 * Create a member group
	 *
	 * @param name    Group name
	 * @param members (optional) Contact list entries
	 */
	@Override
	public void createMemberGroup(final String name, final ContactList.Entry[] members) {
		//Verify application requirements
		//Notify user of results in observer result callback
		events.post(new EventQueue.Event() {
			@Override
			public void execute() {
				Debug.debug0(8, "LMv2: createMemberGroup");
				if (!groupsAllowed || !com.milalia.eptt.core.listmanager.ListManagerInternal.this.allContactsOnDefaultNetwork(members)) {
					observer.error(33, "createMemberGroup");
					return;
				}

				if (!com.milalia.eptt.core.listmanager.ListManagerInternal.this.network.isLowerLayerUp(false)) {
					observer.error(19, null);
					return;
				}

				int count = (members != null) ? members.length : 0;
				// A member group takes at most 254 members; 255 or more is rejected with error 60.
				if (count >= 255) {
					observer.error(60, "contacts count");
					return;
				}

				int[] objIdList = new int[count];
				for (int i = 0; i < count; i++) {
					objIdList[i] = members[i].id;
				}

				WebserviceRequest request = new WebserviceRequest(new CreateGroupRequest("createGroup", 1, name, objIdList), Helpers.toHexString(com.milalia.eptt.core.listmanager.ListManagerInternal.this.voicePrivacy.getTransactionNonce()));
				String json = com.milalia.eptt.core.listmanager.ListManagerInternal.this.jsonParser.packWebserviceRequest(request);
				ServiceRequest service = new ServiceRequest(json);
				service.type = 4096;
				com.milalia.eptt.core.listmanager.ListManagerInternal.this.transactionProcessor.addTransaction(service);

			}
		});

	}

	/**
	 * Add a group
	 *
	 * @param entry Group list entry
	 */
	@Override
	public void addGroup(final ListManagementResponse.LmEntry entry) {
		//Verify application requirements
		//Notify user of results in observer result callback
		events.post(new EventQueue.Event() {
			@Override
			public void execute() {
				Debug.debug0(8, "LMv2: addGroup");
				if (!groupsAllowed) {
					observer.error(33, "addGroup");
					return;
				}

				if (!network.isLowerLayerUp(false)) {
					observer.error(19, null);
					return;
				}

				WebserviceRequest request = new WebserviceRequest(new GroupRequest("addGroup", entry.id), Helpers.toHexString(com.milalia.eptt.core.listmanager.ListManagerInternal.this.voicePrivacy.getTransactionNonce()));
				String json = com.milalia.eptt.core.listmanager.ListManagerInternal.this.jsonParser.packWebserviceRequest(request);
				ServiceRequest service = new ServiceRequest(json);
				service.type = 4096;
				com.milalia.eptt.core.listmanager.ListManagerInternal.this.transactionProcessor.addTransaction(service);
			}
		});

	}

	/**
	 * Add members to a group
	 *
	 * @param group   Group list entry
	 * @param members Contact list entries
	 */
	@Override
	public void addMembersToGroup(final GroupList.Entry group, final ContactList.Entry[] members) {
		//Verify application requirements and remove any invalid entries before posting request
		//Notify user of results in observer result callback

		events.post(new EventQueue.Event() {
			@Override
			public void execute() {
				Debug.debug0(8, "LMv2: addMembersToGroup");
				// internalObserver must be set before this runs. A null group list only skips the
				// stored-entry checks.
				GroupList list = internalObserver.getGroupListReq();
				GroupList.Entry e = null;

				if (list != null)
					e = list.getEntryByGid(group.id);

				// Type 6 is checked both on the passed entry and on the stored entry found by gid,
				// so a stale passed entry still gets refused.
				if (!groupsAllowed || group.groupType == 6 || (e != null && e.groupType == 6) || !com.milalia.eptt.core.listmanager.ListManagerInternal.this.allContactsOnDefaultNetwork(members)) {
					observer.error(33, "addMembersToGroup");
					return;
				}

				if (!network.isLowerLayerUp(false)) {
					observer.error(19, null);
					return;
				}

				// Known groups of type 0 take fewer members
				int max = 255;
				if (e != null && e.groupType == 0)
					max = 128;

				// Example: 128 members to a known type-0 group are rejected, while 254 to any
				// other group pass. members must not be null here, unlike in the create methods.
				if (members.length >= max) {
					observer.error(60, "contacts count");
					return;
				}

				int[] objIdList = new int[members.length];
				for (int i = 0; i < members.length; i++) {
					objIdList[i] = members[i].id;
				}
				WebserviceRequest request = new WebserviceRequest(new GroupMembersRequest("addMembersToGroup", group.id, objIdList), Helpers.toHexString(com.milalia.eptt.core.listmanager.ListManagerInternal.this.voicePrivacy.getTransactionNonce()));
				String json = com.milalia.eptt.core.listmanager.ListManagerInternal.this.jsonParser.packWebserviceRequest(request);
				ServiceRequest service = new ServiceRequest(json);
				service.type = 4096;
				com.milalia.eptt.core.listmanager.ListManagerInternal.this.transactionProcessor.addTransaction(service);
			}
		});

	}

	/**
	 * Hide a group
	 *
	 * @param group Group list entry
	 */
	@Override
	public void hideGroup(final GroupList.Entry group) {
		//Verify application requirements
		//Notify user of results in observer result callback
		events.post(new EventQueue.Event() {
			@Override
			public void execute() {
				Debug.debug0(8, "LMv2: hideGroup");
				if (!groupsAllowed) {
					observer.error(33, "hideGroup");
					return;
				}

				if (!network.isLowerLayerUp(false)) {
					observer.error(19, null);
					return;
				}

				WebserviceRequest request = new WebserviceRequest(new GroupRequest("hideGroup", group.id), Helpers.toHexString(com.milalia.eptt.core.listmanager.ListManagerInternal.this.voicePrivacy.getTransactionNonce()));
				String json = com.milalia.eptt.core.listmanager.ListManagerInternal.this.jsonParser.packWebserviceRequest(request);
				ServiceRequest service = new ServiceRequest(json);
				service.type = 4096;
				com.milalia.eptt.core.listmanager.ListManagerInternal.this.transactionProcessor.addTransaction(service);
			}
		});

	}

	/**
	 * Remove a group
	 *
	 * @param group Group list entry
	 */
	@Override
	public void removeGroup(final GroupList.Entry group) {
		//Verify application requirements
		//Notify user of results in observer result callback
		events.post(new EventQueue.Event() {
			@Override
			public void execute() {
				Debug.debug0(8, "LMv2: removeGroup");
				if (!groupsAllowed) {
					observer.error(33, "removeGroup");
					return;
				}

				if (!network.isLowerLayerUp(false)) {
					observer.error(19, null);
					return;
				}

				WebserviceRequest request = new WebserviceRequest(new GroupRequest("removeGroup", group.id), Helpers.toHexString(com.milalia.eptt.core.listmanager.ListManagerInternal.this.voicePrivacy.getTransactionNonce()));
				String json = com.milalia.eptt.core.listmanager.ListManagerInternal.this.jsonParser.packWebserviceRequest(request);
				ServiceRequest service = new ServiceRequest(json);
				service.type = 4096;
				com.milalia.eptt.core.listmanager.ListManagerInternal.this.transactionProcessor.addTransaction(service);
			}
		});

	}

	/**
	 * Delete a group
	 *
	 * @param group Group list entry
	 */
	@Override
	public void deleteGroup(final GroupList.Entry group) {
		//Verify application requirements
		//Notify user of results in observer result callback
		events.post(new EventQueue.Event() {
			@Override
			public void execute() {
				Debug.debug0(8, "LMv2: deleteGroup");
				if (!groupsAllowed) {
					observer.error(33, "deleteGroup");
					return;
				}

				if (!network.isLowerLayerUp(false)) {
					observer.error(19, null);
					return;
				}

				WebserviceRequest request = new WebserviceRequest(new GroupRequest("deleteGroup", group.id), Helpers.toHexString(com.milalia.eptt.core.listmanager.ListManagerInternal.this.voicePrivacy.getTransactionNonce()));
				String json = com.milalia.eptt.core.listmanager.ListManagerInternal.this.jsonParser.packWebserviceRequest(request);
				ServiceRequest service = new ServiceRequest(json);
				service.type = 4096;
				com.milalia.eptt.core.listmanager.ListManagerInternal.this.transactionProcessor.addTransaction(service);
			}
		});

	}

	/**
	 * Remove members from a group
	 *
	 * @param group   Group list entry
	 * @param members Group member list entries
	 */
	@Override
	public void deleteMembersFromGroup(final GroupList.Entry group, final GroupMemberList.Entry[] members) {
		//Verify application requirements
		//Notify user of results in observer result callback

		events.post(new EventQueue.Event() {
			@Override
			public void execute() {
				Debug.debug0(8, "LMv2: deleteMembersFromGroup");
				if (!groupsAllowed || group.groupType == 6) {
					observer.error(33, "deleteMembersFromGroup");
					return;
				}

				if (!network.isLowerLayerUp(false)) {
					observer.error(19, null);
					return;
				}


				int[] objIdList = new int[members.length];
				for (int i = 0; i < members.length; i++) {
					// Group members are sent by userId, not by the entry id used for contacts.
					objIdList[i] = members[i].userId;
				}

				WebserviceRequest request = new WebserviceRequest(new GroupMembersRequest("deleteMembersFromGroup", group.id, objIdList), Helpers.toHexString(com.milalia.eptt.core.listmanager.ListManagerInternal.this.voicePrivacy.getTransactionNonce()));
				String json = com.milalia.eptt.core.listmanager.ListManagerInternal.this.jsonParser.packWebserviceRequest(request);
				ServiceRequest service = new ServiceRequest(json);
				service.type = 4096;
				com.milalia.eptt.core.listmanager.ListManagerInternal.this.transactionProcessor.addTransaction(service);
			}
		});

	}

	/**
	 * Search server for contacts or groups
	 *
	 * @param group Set to true if searching for groups, contacts otherwise
	 * @param name  The name to search for
	 */
	@Override
	public void search(final boolean group, final String name) {
		//Verify application requirements
		//Notify user of results or error in observer results/error callbacks

		events.post(new EventQueue.Event() {
			@Override
			public void execute() {
				Debug.debug3(32, "LMv2: search: group=", group, " value=", name);
				// Contact search needs contactsAllowed and group search needs groupsAllowed.
				if ((!group && !contactsAllowed) || (group && !groupsAllowed)) {
					observer.error(33, "search");
					return;
				}

				if (!network.isLowerLayerUp(false)) {
					observer.error(19, null);
					return;
				}

				// Search type 1 means groups and 0 means contacts.
				WebserviceRequest request = new WebserviceRequest(new SearchRequest("search", (group) ? 1 : 0, name), Helpers.toHexString(com.milalia.eptt.core.listmanager.ListManagerInternal.this.voicePrivacy.getTransactionNonce()));
				String json = com.milalia.eptt.core.listmanager.ListManagerInternal.this.jsonParser.packWebserviceRequest(request);
				ServiceRequest service = new ServiceRequest(json);
				// Type 4097 routes the response to searchResults instead of result(0).
				service.type = 4097;
				com.milalia.eptt.core.listmanager.ListManagerInternal.this.transactionProcessor.addTransaction(service);
			}
		});

	}

	/**
	 * Block all contacts belonging to a department and its children
	 *
	 * @param did   Department id
	 * @param state True to block, False otherwise
	 */
	@Override
	public void setBlockContactsRecursive(final int did, final boolean state) {
		//Verify application requirements
		//Notify user of results in observer result callback
		events.post(new EventQueue.Event() {
			@Override
			public void execute() {
				Debug.debug3(8, "LMv2: setBlockContactsRecursive: did=", did, " state=", state);
				if (!blockingAllowed) {
					observer.error(33, "setBlockContactsRecursive");
					return;
				}

				if (!network.isLowerLayerUp(false)) {
					observer.error(19, null);
					return;
				}

				// Second argument 0 here, 1 in setBlockGroupsRecursive. The state only picks the
				// block or unblock action.
				WebserviceRequest request = new WebserviceRequest(new BlockRequest((state) ? "blockDepartment" : "unblockDepartment", 0, did), Helpers.toHexString(com.milalia.eptt.core.listmanager.ListManagerInternal.this.voicePrivacy.getTransactionNonce()));
				String json = com.milalia.eptt.core.listmanager.ListManagerInternal.this.jsonParser.packWebserviceRequest(request);
				ServiceRequest service = new ServiceRequest(json);
				service.type = 4096;
				com.milalia.eptt.core.listmanager.ListManagerInternal.this.transactionProcessor.addTransaction(service);
			}
		});

	}

	/**
	 * Block all groups belonging to a department and its children
	 *
	 * @param did   Department id
	 * @param state True to block, False otherwise
	 */
	@Override
	public void setBlockGroupsRecursive(final int did, final boolean state) {
		//Verify application requirements
		//Notify user of results in observer result callback

		events.post(new EventQueue.Event() {
			@Override
			public void execute() {
				Debug.debug3(8, "LMv2: setBlockGroupsRecursive: did=", did, " state=", state);
				if (!blockingAllowed) {
					observer.error(33, "setBlockGroupsRecursive");
					return;
				}

				if (!network.isLowerLayerUp(false)) {
					observer.error(19, null);
					return;
				}

				WebserviceRequest request = new WebserviceRequest(new BlockRequest((state) ? "blockDepartment" : "unblockDepartment", 1, did), Helpers.toHexString(com.milalia.eptt.core.listmanager.ListManagerInternal.this.voicePrivacy.getTransactionNonce()));
				String json = com.milalia.eptt.core.listmanager.ListManagerInternal.this.jsonParser.packWebserviceRequest(request);
				ServiceRequest service = new ServiceRequest(json);
				service.type = 4096;
				com.milalia.eptt.core.listmanager.ListManagerInternal.this.transactionProcessor.addTransaction(service);
			}
		});

	}

	/**
	 * Favorite a contact
	 *
	 * @param uid   User id
	 * @param state True to add to favorites, False otherwise
	 */
	@Override
	public void setFavoriteContact(final int uid, final boolean state) {
		//Verify application requirements
		//Notify user of results in observer result callback
		events.post(new EventQueue.Event() {
			@Override
			public void execute() {
				Debug.debug3(8, "LMv2: setFavoriteContact: uid=", uid, " state=", state);
				// Favorites have no allowed flag; only the network is checked.
				if (!network.isLowerLayerUp(false)) {
					observer.error(19, null);
					return;
				}

				// Second argument is 0 for a contact and 1 for a group; the state is sent as 1 or
				// 0.
				WebserviceRequest request = new WebserviceRequest(new FavoriteRequest("setFavorite", 0, uid, (state) ? 1 : 0), Helpers.toHexString(com.milalia.eptt.core.listmanager.ListManagerInternal.this.voicePrivacy.getTransactionNonce()));
				String json = com.milalia.eptt.core.listmanager.ListManagerInternal.this.jsonParser.packWebserviceRequest(request);
				ServiceRequest service = new ServiceRequest(json);
				service.type = 4096;
				com.milalia.eptt.core.listmanager.ListManagerInternal.this.transactionProcessor.addTransaction(service);
			}
		});

	}

	/**
	 * Favorite a group
	 *
	 * @param gid   Group id
	 * @param state True to add to favorites, False otherwise
	 */
	@Override
	public void setFavoriteGroup(final int gid, final boolean state) {
		//Verify application requirements
		//Notify user of results in observer result callback

		events.post(new EventQueue.Event() {
			@Override
			public void execute() {
				Debug.debug3(8, "LMv2: setFavoriteGroup: gid=", gid, " state=", state);
				if (!network.isLowerLayerUp(false)) {
					observer.error(19, null);
					return;
				}

				WebserviceRequest request = new WebserviceRequest(new FavoriteRequest("setFavorite", 1, gid, (state) ? 1 : 0), Helpers.toHexString(com.milalia.eptt.core.listmanager.ListManagerInternal.this.voicePrivacy.getTransactionNonce()));
				String json = com.milalia.eptt.core.listmanager.ListManagerInternal.this.jsonParser.packWebserviceRequest(request);
				ServiceRequest service = new ServiceRequest(json);
				service.type = 4096;
				com.milalia.eptt.core.listmanager.ListManagerInternal.this.transactionProcessor.addTransaction(service);
			}
		});
	}

	/**
	 * Get the current lists manager version
	 *
	 * @return the current version
	 */
	@Override
	public int getVersion() {
		return version;
	}

	/**
	 * Requests contact info for the given user ids
	 *
	 * @param uids  User ids to look up
	 * @param token Token sent base64 encoded with the request
	 */
	public void lookupContacts(final ArrayList<Integer> uids, final byte[] token) {
		events.post(new EventQueue.Event() {
			@Override
			public void execute() {
				Debug.debug0(8, "LMv2: lookupContacts");
				// There is no allowed flag or network check. Results and parse errors go to the
				// internal observer.
				int[] objIdList = new int[uids.size()];
				for (int i = 0; i < objIdList.length; i++) {
					// Each Integer is unboxed, so a null element throws.
					objIdList[i] = uids.get(i);
				}
				String encodedToken = util.base64Encode(token);
				// token must not be null, since its length is logged.
				Debug.debug2(8, "LMv2: token bytes=", token.length, "");
				WebserviceRequest request = new WebserviceRequest(new GetContactInfoRequest("getContactInfo", objIdList, encodedToken), Helpers.toHexString(voicePrivacy.getTransactionNonce()));
				String json = jsonParser.packWebserviceRequest(request);
				ServiceRequest service = new ServiceRequest(json);
				service.type = 4098;
				transactionProcessor.addTransaction(service);
			}
		});
	}

	public interface InternalObserver {
		ContactList getContactListReq();

		GroupList getGroupListReq();

		void getContactInfoErrorInd(int reason);

		void getContactInfoResultsInd(ListManagementResponse.LmEntry[] entries);
	}

	/**
	 * Sends a block or unblock request for a contact or group
	 */
	public void setEntryDnd(final DndState dnd, final ErrorCallback errorCallback) {
		//Verify application requirements
		//Notify user of results in observer result callback

		events.post(new EventQueue.Event() {
			@Override
			public void execute() {
				// There is no allowed flag or network check here. Failures reach the caller only
				// through errorCallback and observer.result.
				Debug.debug3(8, "LMv2: setEntryDnd, id=", dnd.entry.id, ", state=", dnd.state);

				int[] objIdList = new int[] {dnd.entry.id};
				WebserviceRequest.Request req;
				// Any entry that is not a ContactList.Entry is sent as a group block.
				if (dnd.entry instanceof ContactList.Entry) {
					Debug.event("BLOCK_CONTACT UID=%d STATE=%s", dnd.entry.id, (dnd.state) ? "ON" : "OFF");
					req = new BlockContactsRequest((dnd.state) ? "blockContacts" : "unblockContacts", objIdList);
				} else {
					Debug.event("BLOCK_GROUP GID=%d STATE=%s", dnd.entry.id, (dnd.state) ? "ON" : "OFF");
					req = new BlockGroupsRequest((dnd.state) ? "blockGroups" : "unblockGroups", objIdList);
				}

				final WebserviceRequest request = new WebserviceRequest(req, Helpers.toHexString(voicePrivacy.getTransactionNonce()));
				final String json = jsonParser.packWebserviceRequest(request);
				ServiceRequest service = new ServiceRequest(json);
				// Type 4099 only labels the failure log; a successful response triggers no
				// callback.
				service.type = 4099;
				service.errorCallback = errorCallback;
				transactionProcessor.addTransaction(service);
			}
		});
	}

	/**
	 * Checks that no known contact is on a network other than the default one
	 *
	 * @param entries Contacts to check
	 * @return True if every known contact is on the default network
	 */
	private boolean allContactsOnDefaultNetwork(ContactList.Entry[] entries) {
		// internalObserver must be set. Contacts missing from the stored list are accepted; only a
		// known contact with a nonzero networkType fails. A null list or null entries pass.
		ContactList list = internalObserver.getContactListReq();
		if (list == null || entries == null)
			return true;

		for (ContactList.Entry entry : entries) {
			ContactList.Entry e1 = list.getEntryByUid(entry.id);
			if (e1 == null)
				continue;

			if (e1.networkType != 0)
				return false;
		}

		return true;
	}

	/**
	 * Handles the web service response
	 *
	 * @param transaction The transaction being processed
	 * @param data        WebService data to be processed
	 */
	private void handleResponse(TransactionProcessor.Transaction transaction, byte[] data) {
		// Bytes are decoded with the platform default charset.
		String json = new String(data);
		String jsonParsingException = null;
		Debug.debug1(32, "LMv2: parseResults: ", json);

		ListManagementResponse response = null;

		try {
			response = jsonParser.parseListManagerResponse(json);
		} catch (Exception e) {
			Debug.exception(e);
			// The exception text is only logged, never passed to observers.
			jsonParsingException = e.toString();
		}

		// A response that parses counts as success. Type 4099 block requests get no callback on
		// success; their error callback runs only on failure.
		if (response != null) {
			//Non-search request
			if (transaction.type == 4096) {
				observer.result(0);
			}
			//Contact Info Lookup
			else if (transaction.type == 4098) {
				Debug.debug2(8, "LMv2: Got ", response.results != null ? response.results.length : 0, " results");

				internalObserver.getContactInfoResultsInd(response.results);
			}
			//Search
			else if (transaction.type == 4097) {
				Debug.debug2(8, "LMv2: Got ", response.totalResults, " results");

				// A positive total with no result array is reported as zero, so observers never
				// see a nonzero count with a null array.
				if (response.totalResults > 0 && response.results == null) {
					Debug.debug0(2, "LMv2: results array null");
					response.totalResults = 0;
				} else if (response.results != null) {
					for (int i = 0; i < response.results.length; i++)
						Debug.debug1(32, "LMv2: ", response.results[i].name);
				}

				observer.searchResults(response.totalResults, response.pageNumber, response.results);
			}

			return;
		}

		// Only ServiceRequest carries an error callback. The callback fires once per failed
		// response, before the reason is mapped.
		if (transaction instanceof ServiceRequest) {
			if (((ServiceRequest) transaction).errorCallback != null)
				((ServiceRequest) transaction).errorCallback.failed();
		}

		WebserviceFailureResponse.Failure e = jsonParser.getLastError();
		// When the parser recorded no failure, code 9 is used, and 9 falls through to reason 14
		// below.
		int code = (e != null) ? e.code : 9;
		final int type = transaction.type;

		Debug.debug3(1, "LMv2: code: ", code, ": ", jsonParsingException);


		// Map the webservice failure code to a request error
		int reason = 14;
		// Only codes 2 to 8 map to their own reasons; any other code gives 14. Example: code 5
		// gives reason 9, code 1 gives 14.
		if (code == 2)
			reason = 3;
		else if (code == 3)
			reason = 7;
		else if (code == 4)
			reason = 8;
		else if (code == 5)
			reason = 9;
		else if (code == 6)
			reason = 11;
		else if (code == 7)
			reason = 17;
		else if (code == 8)
			reason = 13;

		// Contact info lookups (4098) report parse failures to the internal observer. Every other
		// type reports through observer.result, including 4099 block requests whose error callback
		// has already run above.
		if (type != 4098)
			this.observer.result(reason);
		else
			this.internalObserver.getContactInfoErrorInd(reason);
	}

	//WebService response handler
	private final class ResponseHandler implements TransactionProcessor.ResponseHandler {

		@Override
		public void onData(TransactionProcessor.Transaction transaction, byte[] data) {
			handleResponse(transaction, data);
		}

		@Override
		public void onFailure(TransactionProcessor.Transaction transaction, int errorCode, String errorMsg) {
			Debug.debug3(1, "LMv2: error: ", errorCode, ": ", errorMsg);
			Debug.event("LIST_MANAGER ERROR=%s TYPE=%s NETWORK=%s", TransactionProcessorError.getName(errorCode),
					transaction.type == 4096 ? "NON_SEARCH" :
							transaction.type == 4097 ? "SEARCH" :
									transaction.type == 4098 ? "CONTACT_INFO" :
											transaction.type == 4099 ? "BLOCK" :
													"UNKNOWN", NetworkType.getName(network.getNetworkType()));

			// The error callback runs before the observer is told, the same as on a parse failure.
			if (transaction instanceof ServiceRequest) {
				if (((ServiceRequest) transaction).errorCallback != null)
					((ServiceRequest) transaction).errorCallback.failed();
			}

			// Error 6 is not reported to the observer
			int reason = 14;
			if (errorCode == 3 || errorCode == 4 || errorCode == 7)
				reason = 2;
			else if (errorCode == 6)
				return;

			if (transaction.type == 4098)
				internalObserver.getContactInfoErrorInd(reason);
			else
				observer.result(reason);
		}
	}

	//Transaction for servicing webservice queries
	private final class ServiceRequest extends TransactionProcessor.WebserviceTransaction {
		ErrorCallback errorCallback = null;

		ServiceRequest(String json) {
			// serverUrl is read at construction, so setServerUrl affects only requests built
			// afterwards. All requests share one response handler.
			super(serverUrl, json, responseHandler);
		}

		@Override
		protected boolean webserviceIsV3() {
			return true;
		}
	}

	public interface ErrorCallback {
		void failed();
	}

	/**
	 * Stands in whenever no observer is registered, so events are dropped without null checks.
	 */
	private static final class NoOpObserver implements Observer {
		@Override
		public void result(int result) {
		}

		@Override
		public void error(int reason, String jsonError) {
		}

		@Override
		public void searchResults(int totalResults, int currentPage, ListManagementResponse.LmEntry[] results) {
		}
	}
}
