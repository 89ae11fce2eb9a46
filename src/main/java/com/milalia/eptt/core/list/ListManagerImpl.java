/*
 * Turns contact, group, search, block, favourite and contact-info operations into JSON web service
 * requests, and reports their replies. Each public operation only puts an event on the EventQueue.
 * When that event runs, it checks the ready flag and any enable flag, most operations also check
 * that the lower network layer is up, and it then packs a payload with a hex transaction nonce
 * into a PendingRequest for the TransactionProcessor. Replies and transport failures come back
 * through one shared ResponseHandler, which routes them by the request's transaction type:
 * contact-info outcomes go to the Callbacks data source and all other outcomes go to the
 * registered Observer. setServerUrl, setListener and setReady must run before requests can
 * succeed, because PendingRequest reads serverUrl when it is built and several paths dereference
 * the data source.
 */
package com.milalia.eptt.core.list;

import com.milalia.eptt.core.api.ListManager;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.DndState;
import com.milalia.eptt.core.common.ErrorCode;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.ListManagementResponse;
import com.milalia.eptt.core.common.NetworkType;
import com.milalia.eptt.core.common.TransactionProcessorError;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.EventQueue;
import com.milalia.eptt.core.platform.JsonParser;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.core.platform.VoicePrivacy;
import com.milalia.eptt.core.session.CoreMain;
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
import java.util.Objects;

/**
 * The setters write plain fields, while the queued events read those fields only when they run. A
 * setter called after an operation but before that operation's event runs can therefore still
 * change how the operation is checked or where it is sent.
 */
public final class ListManagerImpl implements ListManager {
    /**
     * Carries every PendingRequest. Responses and failures do not come back through this field;
     * each request hands them to responseHandler.
     */
    private final TransactionProcessor transport;
    private final JsonParser jsonParser;
    private final VoicePrivacy voicePrivacy;
    /**
     * A single handler shared by every PendingRequest. It forwards parsed replies to
     * handleResponse and turns transport failures into result codes.
     */
    private final ResponseHandler responseHandler;
    private final Util util;
    /**
     * An observer that ignores every call. It is kept so that observer is never null, and
     * registerObserver(null) falls back to it.
     */
    private final NoOpObserver nullObserver;
    private final Network network;
    private final EventQueue eventQueue;

    /**
     * Receives errors, search results and result codes for every transaction type except contact
     * info (4098). Contact-info outcomes go to dataSource instead.
     */
    private Observer observer;
    /**
     * Null until setListener is called. isAllLocal, addMembersToGroup and both contact-info
     * response paths dereference it, so a listener must be set before any of those run.
     */
    private Callbacks dataSource;

    /**
     * Every queued operation checks this flag when its event runs. While it is false, the
     * operation reports OPERATION_NOT_ALLOWED to the observer and sends nothing.
     */
    private boolean ready;
    /**
     * Contacts and groups start enabled and blocking starts disabled. addContact, addContacts,
     * deleteContacts and contact search require contactsEnabled; the group methods and group
     * search require groupsEnabled.
     */
    private boolean contactsEnabled;
    private boolean groupsEnabled;
    /**
     * Only the two recursive department-block calls check this flag. setEntryDnd and setEntriesDnd
     * block entries without consulting it.
     */
    private boolean blockEnabled;
    /**
     * Read by each PendingRequest constructor, so a new value applies only to requests built after
     * it is set. Until it is set, requests carry null.
     */
    private String serverUrl;
    /**
     * Defaults to 4 and is only stored and returned. No request built here reads it.
     */
    private int version;


    /**
     * Starts not ready, with the no-op observer and no data source. Most operations queued before
     * setup therefore report OPERATION_NOT_ALLOWED to an observer that drops it.
     */
    public ListManagerImpl(EventQueue eventQueue, Network network, JsonParser jsonParser, VoicePrivacy voicePrivacy, TransactionProcessor transport, Util util) {
        this.nullObserver = new NoOpObserver();
        this.observer = nullObserver;
        this.dataSource = null;

        this.responseHandler = new ResponseHandler();
        this.ready = false;
        this.contactsEnabled = true;
        this.groupsEnabled = true;
        this.blockEnabled = false;
        this.serverUrl = null;
        this.version = 4;

        this.eventQueue = eventQueue;
        this.network = network;
        this.transport = transport;
        this.jsonParser = jsonParser;
        this.voicePrivacy = voicePrivacy;
        this.util = util;
    }

    public final void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public final void setVersion(int version) {
        this.version = version;
    }

    public final void setReady(boolean ready) {
        this.ready = ready;
    }

    public final boolean isReady() {
        return this.ready;
    }

    public final void setContactsEnabled(boolean enabled) {
        this.contactsEnabled = enabled;
    }

    public final void setGroupsEnabled(boolean enabled) {
        this.groupsEnabled = enabled;
    }

    public final void setBlockEnabled(boolean enabled) {
        this.blockEnabled = enabled;
    }

    @Override
    public final void registerObserver(Observer observer) {
        // A null argument restores the no-op observer instead of storing null, so passing null
        // unregisters the current observer.
        this.observer = Objects.requireNonNullElse(observer, nullObserver);
    }

    public final void setListener(CoreMain.ListManagerListener dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Sends an addContacts request that holds only this entry's id. The id is read when the queued
     * event runs, not at call time.
     */
    @Override
    public final void addContact(final ListManagementResponse.LmEntry entry) {
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public final void process() {
                Debug.debug1(32, "LMv2: addContact: ", entry.name);

                // The ready and contactsEnabled checks come before the network check. A disabled
                // feature is therefore reported as OPERATION_NOT_ALLOWED even while offline, and
                // the offline error is sent with a null message.
                if (ready && contactsEnabled) {
                    if (!network.isLowerLayerUp(false)) {
                        observer.error(ErrorCode.NETWORK_OFFLINE, null);
                        return;
                    }

                    // Wraps the single id in an array, so one entry uses the same addContacts
                    // action and payload shape as the batch method.
                    int[] contacts = new int[]{entry.id};
                    ContactsRequest request = new ContactsRequest("addContacts", contacts);
                    // The payload is paired with the transaction nonce from voicePrivacy, rendered
                    // as a hex string, and the JSON parser then packs both into the request text.
                    WebserviceRequest wsRequest = new WebserviceRequest(request, Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                    final String requestString = jsonParser.packWebserviceRequest(wsRequest);

                    PendingRequest pendingRequest = new PendingRequest(requestString);
                    // Type 4096 marks a non-search change. When its reply parses, handleResponse
                    // reports result 0 to the observer; when it fails, a mapped code goes to the
                    // observer.
                    pendingRequest.type = 4096;
                    transport.enqueue(pendingRequest);
                } else {
                    observer.error(ErrorCode.OPERATION_NOT_ALLOWED, "addContact");
                }
            }
        });
    }

    /**
     * Batch form of addContact. entries must be non-null because its length is read; an empty
     * array sends an addContacts request with an empty id list.
     */
    @Override
    public final void addContacts(final ListManagementResponse.LmEntry[] entries) {
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public final void process() {
                Debug.debug0(8, "LMv2: addContacts");

                if (ready && contactsEnabled) {
                    if (!network.isLowerLayerUp(false)) {
                        observer.error(ErrorCode.NETWORK_OFFLINE, null);
                        return;
                    }

                    // Copies each entry's id in order, so the server receives the ids in the same
                    // order, including any duplicates.
                    int[] ids = new int[entries.length];
                    for (int i = 0; i < entries.length; ++i)
                        ids[i] = entries[i].id;

                    ContactsRequest request = new ContactsRequest("addContacts", ids);
                    WebserviceRequest wsRequest = new WebserviceRequest(request, Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                    final String requestString = jsonParser.packWebserviceRequest(wsRequest);

                    PendingRequest pendingRequest = new PendingRequest(requestString);
                    pendingRequest.type = 4096;
                    transport.enqueue(pendingRequest);
                } else {
                    observer.error(ErrorCode.OPERATION_NOT_ALLOWED, "addContacts");
                }
            }
        });
    }

    /**
     * Removes contacts by their ContactList ids in one deleteContacts request, under the same
     * ready, contactsEnabled and network checks as adding.
     */
    @Override
    public final void deleteContacts(final ContactList.Entry[] entries) {
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public final void process() {
                Debug.debug0(8, "LMv2: deleteContacts");

                if (ready && contactsEnabled) {
                    if (!network.isLowerLayerUp(false)) {
                        observer.error(ErrorCode.NETWORK_OFFLINE, null);
                        return;
                    }

                    int[] ids = new int[entries.length];
                    for (int i = 0; i < entries.length; ++i)
                        ids[i] = entries[i].id;

                    ContactsRequest request = new ContactsRequest("deleteContacts", ids);
                    WebserviceRequest wsRequest = new WebserviceRequest(request, Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                    final String requestString = jsonParser.packWebserviceRequest(wsRequest);

                    PendingRequest pendingRequest = new PendingRequest(requestString);
                    pendingRequest.type = 4096;
                    transport.enqueue(pendingRequest);
                } else {
                    observer.error(ErrorCode.OPERATION_NOT_ALLOWED, "deleteContacts");
                }
            }
        });
    }

    /**
     * Creates a group of kind 0 from the given contacts. The checks run in this order: ready and
     * groupsEnabled, then that every contact is local, then the network, then the size limit. The
     * first check that fails decides the reported error.
     */
    @Override
    public final void createPersonalGroup(final String groupName, final ContactList.Entry[] entries) {
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public final void process() {
                Debug.debug0(8, "LMv2: createPersonalGroup");

                if (ready && groupsEnabled) {
                    // Rejected when any entry matches, by uid, a contact-list entry whose
                    // networkType is not 0; isAllLocal describes the full rule.
                    if (!isAllLocal(entries)) {
                        observer.error(ErrorCode.OPERATION_NOT_ALLOWED, "createPersonalGroup");
                        return;
                    }

                    if (!network.isLowerLayerUp(false)) {
                        observer.error(ErrorCode.NETWORK_OFFLINE, null);
                        return;
                    }

                    // A null entries array passes isAllLocal and creates a group with no member
                    // ids.
                    int n = entries != null ? entries.length : 0;
                    // Allows at most 127 contacts. With 127 entries the request is sent; with 128
                    // the observer gets INVALID_PARAMETER with the text contacts count.
                    if (n >= 128) {
                        observer.error(ErrorCode.INVALID_PARAMETER, "contacts count");
                        return;
                    }

                    int[] ids = new int[n];
                    for (int i = 0; i < n; ++i)
                        ids[i] = entries[i].id;

                    // The second argument is the only payload difference between the two creation
                    // methods: 0 here and 1 in createMemberGroup.
                    CreateGroupRequest request = new CreateGroupRequest("createGroup", 0, groupName, ids);
                    WebserviceRequest wsRequest = new WebserviceRequest(request, Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                    final String requestString = jsonParser.packWebserviceRequest(wsRequest);

                    PendingRequest pendingRequest = new PendingRequest(requestString);
                    pendingRequest.type = 4096;
                    transport.enqueue(pendingRequest);
                } else {
                    observer.error(ErrorCode.OPERATION_NOT_ALLOWED, "createPersonalGroup");
                }
            }
        });
    }

    /**
     * Follows the same checks and order as createPersonalGroup, but sends kind 1 and allows up to
     * 254 contacts.
     */
    @Override
    public final void createMemberGroup(final String groupName, final ContactList.Entry[] entries) {
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public final void process() {
                Debug.debug0(8, "LMv2: createMemberGroup");
                if (ready && groupsEnabled) {
                    if (!isAllLocal(entries)) {
                        observer.error(ErrorCode.OPERATION_NOT_ALLOWED, "createMemberGroup");
                        return;
                    }

                    if (!network.isLowerLayerUp(false)) {
                        observer.error(ErrorCode.NETWORK_OFFLINE, null);
                        return;
                    }

                    final int max = 255;
                    int n = entries != null ? entries.length : 0;
                    // With max at 255, 254 entries are sent and 255 are rejected as
                    // INVALID_PARAMETER.
                    if (n >= max) {
                        observer.error(ErrorCode.INVALID_PARAMETER, "contacts count");
                        return;
                    }

                    int[] ids = new int[n];
                    for (int i = 0; i < n; ++i)
                        ids[i] = entries[i].id;

                    CreateGroupRequest request = new CreateGroupRequest("createGroup", 1, groupName, ids);
                    WebserviceRequest wsRequest = new WebserviceRequest(request, Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                    final String requestString = jsonParser.packWebserviceRequest(wsRequest);

                    PendingRequest pendingRequest = new PendingRequest(requestString);
                    pendingRequest.type = 4096;
                    transport.enqueue(pendingRequest);
                } else {
                    observer.error(ErrorCode.OPERATION_NOT_ALLOWED, "createMemberGroup");
                }
            }
        });
    }

    /**
     * Sends addGroup with the entry's id. Unlike group creation, it applies no locality or count
     * check.
     */
    @Override
    public final void addGroup(final ListManagementResponse.LmEntry entry) {
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public final void process() {
                Debug.debug0(8, "LMv2: addGroup");
                if (ready && groupsEnabled) {
                    if (!network.isLowerLayerUp(false)) {
                        observer.error(ErrorCode.NETWORK_OFFLINE, null);
                        return;
                    }

                    // Only the entry's id goes into the payload; the name and other fields of the
                    // entry are not sent.
                    GroupRequest request = new GroupRequest("addGroup", entry.id);
                    WebserviceRequest wsRequest = new WebserviceRequest(request, Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                    final String requestString = jsonParser.packWebserviceRequest(wsRequest);

                    PendingRequest pendingRequest = new PendingRequest(requestString);
                    pendingRequest.type = 4096;
                    transport.enqueue(pendingRequest);
                } else {
                    observer.error(ErrorCode.OPERATION_NOT_ALLOWED, "addGroup");
                }
            }
        });
    }

    /**
     * Adds contacts to an existing group. It checks group types, locality, the network and a count
     * limit whose size depends on the stored copy of the group.
     */
    @Override
    public final void addMembersToGroup(final GroupList.Entry group, final ContactList.Entry[] contacts) {
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public final void process() {
                Debug.debug0(8, "LMv2: addMembersToGroup");
                // Looks up the stored copy of the group by gid before the ready check runs, so
                // dataSource must already be set even when the call will be rejected.
                final GroupList grpList = dataSource.getGroupList();
                final GroupList.Entry groupEntry = grpList != null ? grpList.getEntryByGid(group.id) : null;
                // The passed group must have a groupType other than 6, and so must its stored copy
                // when one is found. If either one is 6, the call is rejected as
                // OPERATION_NOT_ALLOWED.
                if (ready && groupsEnabled && group.groupType != 6 && ((groupEntry == null) || (groupEntry.groupType != 6))) {
                    if (!isAllLocal(contacts)) {
                        observer.error(ErrorCode.OPERATION_NOT_ALLOWED, "addMembersToGroup");
                        return;
                    }

                    if (!network.isLowerLayerUp(false)) {
                        observer.error(ErrorCode.NETWORK_OFFLINE, null);
                        return;
                    }

                    // The limit depends on the stored copy: a known group of type 0 allows 127
                    // contacts, and any other or unknown group allows 254. For example, 128
                    // contacts for a stored type 0 group are rejected, but the same 128 for a
                    // group missing from the list are sent.
                    final int max = (groupEntry != null && groupEntry.groupType == 0) ? 128 : 255;
                    // contacts must be non-null at this point because its length is read, even
                    // though isAllLocal returns true for a null array.
                    if (contacts.length >= max) {
                        observer.error(ErrorCode.INVALID_PARAMETER, "contacts count");
                        return;
                    }

                    int[] ids = new int[contacts.length];
                    for (int i = 0; i < contacts.length; ++i)
                        ids[i] = contacts[i].id;

                    GroupMembersRequest request = new GroupMembersRequest("addMembersToGroup", group.id, ids);
                    WebserviceRequest wsRequest = new WebserviceRequest(request, Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                    final String requestString = jsonParser.packWebserviceRequest(wsRequest);

                    PendingRequest pendingRequest = new PendingRequest(requestString);
                    pendingRequest.type = 4096;
                    transport.enqueue(pendingRequest);
                } else {
                    observer.error(ErrorCode.OPERATION_NOT_ALLOWED, "addMembersToGroup");
                }
            }
        });
    }

    /**
     * Sends hideGroup for the group's id under the usual ready, groupsEnabled and network checks.
     * Group type is not consulted.
     */
    @Override
    public final void hideGroup(final GroupList.Entry group) {
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public final void process() {
                Debug.debug0(8, "LMv2: hideGroup");

                if (ready && groupsEnabled) {
                    if (!network.isLowerLayerUp(false)) {
                        observer.error(ErrorCode.NETWORK_OFFLINE, null);
                        return;
                    }

                    GroupRequest request = new GroupRequest("hideGroup", group.id);
                    WebserviceRequest webReq = new WebserviceRequest(request, Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                    final String req = jsonParser.packWebserviceRequest(webReq);

                    PendingRequest pendingRequest = new PendingRequest(req);
                    pendingRequest.type = 4096;
                    transport.enqueue(pendingRequest);
                } else {
                    observer.error(ErrorCode.OPERATION_NOT_ALLOWED, "hideGroup");
                }
            }
        });
    }

    /**
     * Uses the same checks and payload shape as hideGroup; only the action name removeGroup
     * differs.
     */
    @Override
    public final void removeGroup(final GroupList.Entry group) {
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public final void process() {
                Debug.debug0(8, "LMv2: removeGroup");
                if (ready && groupsEnabled) {
                    if (!network.isLowerLayerUp(false)) {
                        observer.error(ErrorCode.NETWORK_OFFLINE, null);
                        return;
                    }

                    GroupRequest request = new GroupRequest("removeGroup", group.id);
                    WebserviceRequest wsRequest = new WebserviceRequest(request, Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                    final String requestString = jsonParser.packWebserviceRequest(wsRequest);

                    PendingRequest pendingRequest = new PendingRequest(requestString);
                    pendingRequest.type = 4096;
                    transport.enqueue(pendingRequest);
                } else {
                    observer.error(ErrorCode.OPERATION_NOT_ALLOWED, "removeGroup");
                }
            }
        });
    }

    /**
     * Uses the same checks and payload shape as hideGroup; only the action name deleteGroup
     * differs.
     */
    @Override
    public final void deleteGroup(final GroupList.Entry group) {
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public final void process() {
                Debug.debug0(8, "LMv2: deleteGroup");
                if (ready && groupsEnabled) {
                    if (!network.isLowerLayerUp(false)) {
                        observer.error(ErrorCode.NETWORK_OFFLINE, null);
                        return;
                    }

                    GroupRequest request = new GroupRequest("deleteGroup", group.id);
                    WebserviceRequest wsRequest = new WebserviceRequest(request, Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                    final String requestString = jsonParser.packWebserviceRequest(wsRequest);

                    PendingRequest pendingRequest = new PendingRequest(requestString);
                    pendingRequest.type = 4096;
                    transport.enqueue(pendingRequest);
                } else {
                    observer.error(ErrorCode.OPERATION_NOT_ALLOWED, "deleteGroup");
                }
            }
        });
    }

    @Override
    public final void deleteMembersFromGroup(final GroupList.Entry group, final GroupMemberList.Entry[] members) {
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public final void process() {
                Debug.debug0(8, "LMv2: deleteMembersFromGroup");
                // Only the passed group's groupType is compared with 6; the stored copy is not
                // consulted. No locality or count limit applies to removals.
                if (ready && groupsEnabled && group.groupType != 6) {
                    if (!network.isLowerLayerUp(false)) {
                        observer.error(ErrorCode.NETWORK_OFFLINE, null);
                        return;
                    }

                    // Construct payload
                    int[] ids = new int[members.length];
                    // Members are identified by userId, not by the id field that the contact-based
                    // methods send.
                    for (int i = 0; i < members.length; ++i)
                        ids[i] = members[i].userId;

                    GroupMembersRequest request = new GroupMembersRequest("deleteMembersFromGroup", group.id, ids);
                    WebserviceRequest wsReq = new WebserviceRequest(request, Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                    final String requestString = jsonParser.packWebserviceRequest(wsReq);

                    PendingRequest pendingRequest = new PendingRequest(requestString);
                    pendingRequest.type = 4096;
                    transport.enqueue(pendingRequest);
                } else {
                    observer.error(ErrorCode.OPERATION_NOT_ALLOWED, "deleteMembersFromGroup");
                }
            }
        });
    }

    /**
     * Searches groups when group is true and contacts otherwise, and each kind is gated by its own
     * enable flag. For example, a group search with groupsEnabled false is rejected even if
     * contactsEnabled is true.
     */
    @Override
    public final void search(final boolean group, final String value) {
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public final void process() {
                Debug.debug3(32, "LMv2: search: group=", group, " value=", value);
                if (ready && (!group && contactsEnabled || group && groupsEnabled)) {
                    if (!network.isLowerLayerUp(false)) {
                        observer.error(ErrorCode.NETWORK_OFFLINE, null);
                        return;
                    }

                    // The kind flag is 1 for a group search and 0 for a contact search. value is
                    // passed into the payload unchanged.
                    SearchRequest request = new SearchRequest("search", group ? 1 : 0, value);
                    WebserviceRequest wsRequest = new WebserviceRequest(request, Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                    final String requestString = jsonParser.packWebserviceRequest(wsRequest);

                    PendingRequest pendingRequest = new PendingRequest(requestString);
                    // Type 4097 sends a parsed reply to observer.searchResults with the total, the
                    // page number and the entries, rather than a plain result code.
                    pendingRequest.type = 4097;
                    transport.enqueue(pendingRequest);
                } else {
                    observer.error(ErrorCode.OPERATION_NOT_ALLOWED, "search");
                }
            }
        });
    }

    /**
     * Blocks or unblocks a department identified by did, using kind 0 in this variant and kind 1
     * in setBlockGroupsRecursive. It requires blockEnabled, and the action is blockDepartment when
     * state is true and unblockDepartment otherwise.
     */
    @Override
    public final void setBlockContactsRecursive(final int did, final boolean state) {
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public final void process() {
                Debug.debug3(8, "LMv2: setBlockContactsRecursive: did=", did, " state=", state);
                if (ready && blockEnabled) {
                    if (!network.isLowerLayerUp(false)) {
                        observer.error(ErrorCode.NETWORK_OFFLINE, null);
                        return;
                    }

                    int type = 0;
                    String actionStr = state ? "blockDepartment" : "unblockDepartment";
                    BlockRequest request = new BlockRequest(actionStr, type, did);
                    WebserviceRequest wsRequest = new WebserviceRequest(request, Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                    final String requestString = jsonParser.packWebserviceRequest(wsRequest);

                    PendingRequest pendingRequest = new PendingRequest(requestString);
                    pendingRequest.type = 4096;
                    transport.enqueue(pendingRequest);
                } else {
                    observer.error(ErrorCode.OPERATION_NOT_ALLOWED, "setBlockContactsRecursive");
                }
            }
        });
    }

    /**
     * Identical to setBlockContactsRecursive except for kind 1. Its reply is still type 4096, so
     * success reports result 0.
     */
    @Override
    public final void setBlockGroupsRecursive(final int did, final boolean state) {
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public final void process() {
                Debug.debug3(8, "LMv2: setBlockGroupsRecursive: did=", did, " state=", state);
                if (ready && blockEnabled) {
                    if (!network.isLowerLayerUp(false)) {
                        observer.error(ErrorCode.NETWORK_OFFLINE, null);
                        return;
                    }

                    int type = 1;
                    String actionStr = state ? "blockDepartment" : "unblockDepartment";
                    BlockRequest request = new BlockRequest(actionStr, type, did);
                    WebserviceRequest wsRequest = new WebserviceRequest(request, Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                    final String requestString = jsonParser.packWebserviceRequest(wsRequest);

                    PendingRequest pendingRequest = new PendingRequest(requestString);
                    pendingRequest.type = 4096;
                    transport.enqueue(pendingRequest);
                } else {
                    observer.error(ErrorCode.OPERATION_NOT_ALLOWED, "setBlockGroupsRecursive");
                }
            }
        });
    }

    /**
     * Checks only ready and the network; no enable flag applies. Sends setFavorite with kind 0,
     * the uid, and state encoded as 1 for true and 0 for false.
     */
    @Override
    public final void setFavoriteContact(final int uid, final boolean state) {
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public final void process() {
                Debug.debug3(8, "LMv2: setFavoriteContact: uid=", uid, " state=", state);
                if (!ready) {
                    observer.error(ErrorCode.OPERATION_NOT_ALLOWED, "setFavoriteContact");
                    return;
                }

                if (!network.isLowerLayerUp(false)) {
                    observer.error(ErrorCode.NETWORK_OFFLINE, null);
                    return;
                }

                int type = 0;
                int stateInt = state ? 1 : 0;

                FavoriteRequest request = new FavoriteRequest("setFavorite", type, uid, stateInt);
                WebserviceRequest wsRequest = new WebserviceRequest(request, Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                final String requestString = jsonParser.packWebserviceRequest(wsRequest);

                PendingRequest pendingRequest = new PendingRequest(requestString);
                pendingRequest.type = 4096;
                transport.enqueue(pendingRequest);
            }
        });
    }

    /**
     * The group counterpart of setFavoriteContact: it sends kind 1 with the gid and uses the same
     * state encoding.
     */
    @Override
    public final void setFavoriteGroup(final int gid, final boolean state) {
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public final void process() {
                Debug.debug3(8, "LMv2: setFavoriteGroup: gid=", gid, " state=", state);
                if (!ready) {
                    observer.error(ErrorCode.OPERATION_NOT_ALLOWED, "setFavoriteGroup");
                    return;
                }

                if (!network.isLowerLayerUp(false)) {
                    observer.error(ErrorCode.NETWORK_OFFLINE, null);
                    return;
                }

                int type = 1;
                int stateInt = state ? 1 : 0;

                FavoriteRequest request = new FavoriteRequest("setFavorite", type, gid, stateInt);
                WebserviceRequest wsRequest = new WebserviceRequest(request, Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                final String requestString = jsonParser.packWebserviceRequest(wsRequest);

                PendingRequest pendingRequest = new PendingRequest(requestString);
                pendingRequest.type = 4096;
                transport.enqueue(pendingRequest);
            }
        });
    }

    @Override
    public final int getVersion() {
        return version;
    }

    /**
     * Requests contact info for the given uids using a token. Each element of ids must be an
     * Integer because it is cast and unboxed, and token must be non-null because its length is
     * logged. Only ready is checked before the transaction is queued.
     */
    public final void lookupContacts(final ArrayList ids, final byte[] token) {
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public final void process() {
                if (!ready) {
                    observer.error(ErrorCode.OPERATION_NOT_ALLOWED, "lookupContacts");
                } else {
                    Debug.debug0(8, "LMv2: lookupContacts");

                    int[] uids = new int[ids.size()];
                    for (int i = 0; i < uids.length; i++) {
                        uids[i] = ((Integer) ids.get(i)).intValue();
                    }

                    // The token goes into the payload as base64 text produced by util, and is also
                    // logged in that form.
                    final String tokenB64 = util.base64Encode(token);
                    Debug.debug3(8, "LMv2: token bytes=", token.length, ", token=", tokenB64);

                    // Create the request
                    final GetContactInfoRequest rawRequest = new GetContactInfoRequest("getContactInfo", uids, tokenB64);
                    final WebserviceRequest wsRequest = new WebserviceRequest(rawRequest, Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                    // The packed JSON may contain the escape sequence backslash-u003d for an
                    // equals sign. This replaces each one with a literal = so the base64 token's
                    // padding appears as written.
                    final String searchRequest = jsonParser.packWebserviceRequest(wsRequest).replaceAll("\\\\u003d", "=");

                    PendingRequest pendingRequest = new PendingRequest(searchRequest);
                    // Type 4098 sends a parsed reply to dataSource.onContactInfo and any failure
                    // to dataSource.onResult; the observer is bypassed in both cases.
                    pendingRequest.type = 4098;
                    transport.enqueue(pendingRequest);
                }
            }
        });
    }


    /**
     * Blocks or unblocks a single contact or group according to the DndState. The entry counts as
     * a contact only if it is a ContactList.Entry; any other entry type takes the group branch.
     * Only ready is checked.
     */
    public final void setEntryDnd(final DndState dnd, final FailureCallback callback) {
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public final void process() {
                if (!ready) {
                    observer.error(ErrorCode.OPERATION_NOT_ALLOWED, "setEntryDnd");
                } else {
                    Debug.debug3(8, "LMv2: setEntryDnd, id=", dnd.entry.id, ", state=", dnd.state);
                    int[] idarr = {dnd.entry.id};

                    WebserviceRequest.Request payload;
                    if (dnd.entry instanceof ContactList.Entry) {
                        // Each call logs an event naming the id and ON or OFF, alongside the debug
                        // line above.
                        Debug.event("BLOCK_CONTACT UID=%d STATE=%s", dnd.entry.id, (dnd.state ? "ON" : "OFF"));
                        payload = new BlockContactsRequest(dnd.state ? "blockContacts" : "unblockContacts", idarr);
                    } else {
                        Debug.event("BLOCK_GROUP GID=%d STATE=%s", dnd.entry.id, (dnd.state ? "ON" : "OFF"));
                        payload = new BlockGroupsRequest(dnd.state ? "blockGroups" : "unblockGroups", idarr);
                    }

                    WebserviceRequest wsRequest = new WebserviceRequest(payload, Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                    String request = jsonParser.packWebserviceRequest(wsRequest);
                    PendingRequest pendingRequest = new PendingRequest(request);
                    // Type 4099 marks a block request. A reply that parses reports nothing, while
                    // a failure reports a mapped result code to the observer.
                    pendingRequest.type = 4099;
                    // The callback runs when the reply fails to parse or when the transport
                    // reports a failure. In both cases it runs before any result code is
                    // delivered.
                    pendingRequest.failureCallback = callback;
                    transport.enqueue(pendingRequest);
                }
            }
        });
    }

    /**
     * Batch form of setEntryDnd for ids of a single kind, chosen by group. ids must be non-null,
     * and no failure callback is attached.
     */
    public final void setEntriesDnd(final boolean group, final int[] ids, final boolean state) {
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public final void process() {
                if (!ready) {
                    observer.error(ErrorCode.OPERATION_NOT_ALLOWED, "setEntriesDnd");
                } else {
                    StringBuilder sbuf = new StringBuilder();
                    int[] idArray = ids;
                    int count = idArray.length;

                    // Builds a log string in which every id is followed by a comma: ids {5, 9}
                    // give 5,9, and an empty array gives an empty string. The string is used only
                    // for logging.
                    for (int i = 0; i < count; ++i) {
                        int id = idArray[i];
                        sbuf.append(id);
                        sbuf.append(",");
                    }

                    String strIds = sbuf.toString();
                    Debug.debug3(8, "LMv2: setEntriesDnd, ids=", strIds, " state=", state);
                    WebserviceRequest.Request payload;
                    if (!group) {
                        Debug.event("BLOCK_CONTACT UIDS=%s STATE=%s", strIds, state ? "ON" : "OFF");
                        payload = new BlockContactsRequest(state ? "blockContacts" : "unblockContacts", ids);
                    } else {
                        Debug.event("BLOCK_GROUP GIDS=%s STATE=%s", strIds, state ? "ON" : "OFF");
                        payload = new BlockGroupsRequest(state ? "blockGroups" : "unblockGroups", ids);
                    }

                    WebserviceRequest wsRequest = new WebserviceRequest(payload, Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                    String request = jsonParser.packWebserviceRequest(wsRequest);
                    PendingRequest pendingRequest = new PendingRequest(request);
                    pendingRequest.type = 4099;
                    pendingRequest.failureCallback = null;
                    transport.enqueue(pendingRequest);
                }
            }
        });
    }

    /**
     * Returns false only when some contact matches, by uid, a stored contact-list entry whose
     * networkType is not 0. Contacts missing from the list count as local, and a null list or null
     * array gives true. For example, with stored uid 7 of type 0 and uid 9 of type 2, the array
     * {7} is local and {7, 9} is not.
     */
    private boolean isAllLocal(ContactList.Entry[] contacts) {
        // dataSource is dereferenced before any null check, so the listener must already be set.
        ContactList cntList = this.dataSource.getContactList();
        if (cntList == null || contacts == null) {
            return true;
        } else {
            ContactList.Entry[] entries = contacts;
            int count = contacts.length;

            for (int i = 0; i < count; ++i) {
                ContactList.Entry c = entries[i];
                ContactList.Entry e = cntList.getEntryByUid(c.id);
                if (e != null && e.networkType != 0) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Parses a reply and reports it according to the transaction type. A parse exception or a null
     * parse result takes the failure path; otherwise the success branch for that type runs.
     */
    private void handleResponse(TransactionProcessor.Transaction transaction, byte[] data) {
        // Decodes the reply bytes with the platform default charset.
        String req = new String(data);
        ListManagementResponse rsp = null;
        String errMsg = null;

        Debug.debug1(32, "LMv2: parseResults: ", req);
        try {
            // Any exception is caught and logged, so a malformed reply becomes a mapped failure
            // result rather than propagating to the transport.
            rsp = this.jsonParser.parseListManagerResponse(req);
        } catch (Exception ex) {
            Debug.exception(ex);
            errMsg = ex.toString();
        }

        if (rsp == null) {
            // Runs the request's failure callback before any code is mapped, mirroring the order
            // used in onFailure.
            if (transaction instanceof PendingRequest) {
                final PendingRequest pr = (PendingRequest) transaction;
                if (pr.failureCallback != null) {
                    pr.failureCallback.failed();
                }
            }

            // The parser's last error supplies the server code. When there is none, the code
            // defaults to 9, which has no mapping below and so yields result 14.
            WebserviceFailureResponse.Failure f = this.jsonParser.getLastError();
            int code = 9;
            if (f != null) {
                code = f.code;
            }

            int type = transaction.type;
            int serr = code;
            // Result 14 is the fallback for any code not listed. For example, server code 3
            // becomes result 7, code 8 becomes 13, and code 1 becomes 14.
            int result = 14;

            Debug.debug3(1, "LMv2: code: ", serr, ": ", errMsg);
            // Map the server failure code to a list manager result
            if (serr == 2) {
                result = 3;
            } else if (serr == 3) {
                result = 7;
            } else if (serr == 4) {
                result = 8;
            } else if (serr == 5) {
                result = 9;
            } else if (serr == 6) {
                result = 11;
            } else if (serr == 7) {
                result = 17;
            } else if (serr == 8) {
                result = 13;
            }

            // Contact-info (4098) failures go to dataSource.onResult. Every other type, including
            // block requests, reports to observer.result.
            if (type == 4098) {
                this.dataSource.onResult(result);
            } else {
                this.observer.result(result);
            }
        } else {
            // Success for a non-search change is result 0. A block (4099) reply that parses
            // matches none of these branches and reports nothing.
            if (transaction.type == 4096) {
                this.observer.result(0);
            } else if (transaction.type == 4098) {
                Debug.debug2(8, "LMv2: Got ", rsp.results != null ? rsp.results.length : 0, " results");
                // results may be null and is passed to the data source unchanged.
                this.dataSource.onContactInfo(rsp.results);
            } else if (transaction.type == 4097) {
                Debug.debug2(8, "LMv2: Got ", rsp.totalResults, " results");
                // A positive totalResults with no array is reset to 0, so the observer never
                // receives a positive count alongside null results.
                if (rsp.totalResults > 0 && rsp.results == null) {
                    Debug.debug0(2, "LMv2: results array null");
                    rsp.totalResults = 0;
                } else if (rsp.results != null) {
                    for (int i = 0; i < rsp.results.length; ++i) {
                        Debug.debug1(32, "LMv2: ", rsp.results[i].name);
                    }
                }
                // The page number is passed through from the reply unchanged.
                this.observer.searchResults(rsp.totalResults, rsp.pageNumber, rsp.results);
            }

        }
    }

    /**
     * Callbacks from the ListManager to its owner
     */
    public interface Callbacks {
        /**
         * Called when a contact info request completes successfully
         * @param results Array of LmEntry objects corresponding to the requested contacts
         */
        void onContactInfo(ListManagementResponse.LmEntry[] results);

        /**
         * Called when a contact info request fails
         * @param result Result code of the request
         */
        void onResult(int result);

        /**
         * Gets the current contact list
         * @return A ContactList object with the current contact list
         */
        ContactList getContactList();

        /**
         * Gets the current group list
         * @return A GroupList object with the current group list
         */
        GroupList getGroupList();
    }

    /**
     * Run by both failure paths for a request that carries one; only setEntryDnd attaches a
     * callback.
     */
    public interface FailureCallback {
        void failed();
    }

    /**
     * Discards all three observer calls. It serves as the observer until one is registered and
     * again after registerObserver(null).
     */
    private static final class NoOpObserver implements ListManager.Observer {
        private NoOpObserver() {}

        @Override
        public final void result(int result) {}

        @Override
        public final void error(int error, String message) {}

        @Override
        public final void searchResults(int totalResults, int pageNumber, ListManagementResponse.LmEntry[] results) {}
    }

    // Receives responses and failures of the list manager transactions
    private final class ResponseHandler implements TransactionProcessor.TransactionListener
    {
        /**
         * Holds the enclosing ListManagerImpl and is used to reach handleResponse, network,
         * dataSource and observer.
         */
        private ListManagerImpl owner;

        private ResponseHandler() {
            this.owner = ListManagerImpl.this;
        }

        /**
         * Every reply, including a successful block reply, is passed to handleResponse, which
         * decides what to report.
         */
        @Override
        public final void onResponse(TransactionProcessor.Transaction transaction, byte[] data) {
            this.owner.handleResponse(transaction, data);
        }

        /**
         * Logs a LIST_MANAGER event with the error name, a label for the transaction type and the
         * current network type. It then runs any failure callback and reports a result code.
         */
        @Override
        public final void onFailure(TransactionProcessor.Transaction transaction, int errCode, String errMsg) {
            Debug.debug3(1, "LMv2: error: ", errCode, ": ", errMsg);
            String errType = TransactionProcessorError.getName(errCode);
            String txnType = null;
            // The labels follow the transaction types set by the request methods; any other type
            // is logged as UNKNOWN.
            switch (transaction.type) {
                case 4096:
                    txnType = "NON_SEARCH";
                    break;
                case 4097:
                    txnType = "SEARCH";
                    break;
                case 4098:
                    txnType = "CONTACT_INFO";
                    break;
                case 4099:
                    txnType = "BLOCK";
                    break;
                default:
                    txnType = "UNKNOWN";
            }

            String networkType = NetworkType.getName(this.owner.network.getNetworkType());
            Debug.event("LIST_MANAGER ERROR=%s TYPE=%s NETWORK=%s", errType, txnType, networkType);
            if (transaction instanceof PendingRequest) {
                PendingRequest pr = (PendingRequest) transaction;
                // The callback runs even for error code 6, which reports no result afterwards.
                if (pr.failureCallback != null) {
                    pr.failureCallback.failed();
                }
            }

            // Transport error codes 3, 4 and 7 report result 2, code 6 reports nothing, and every
            // other code reports 14. As in handleResponse, a failed contact info request is
            // reported to the data source, not to the observer.
            int result = 2;
            if (errCode != 3 && errCode != 4 && errCode != 7) {
                if (errCode == 6) {
                    return;
                }
                result = 14;
            }
            // Either way, the type decides who hears about the failure: contact info goes to the
            // data source, and every other type goes to the observer.
            if (transaction.type == 4098) {
                this.owner.dataSource.onResult(result);
            } else {
                this.owner.observer.result(result);
            }
        }
    }

    /**
     * Web service transaction used for list manager requests; isVersion3 always returns true.
     * May carry a callback that is run when the request fails.
     */
    private final class PendingRequest extends TransactionProcessor.WebServiceTransaction {
        PendingRequest(String requestString) {
            // Reads serverUrl when constructed and registers the shared responseHandler for both
            // replies and failures.
            super(ListManagerImpl.this.serverUrl, requestString, responseHandler, 2);
        }

        @Override
        protected final boolean isVersion3() {
            return true;
        }

        /**
         * Null unless setEntryDnd assigns a callback after construction; setEntriesDnd sets it to
         * null explicitly.
         */
        FailureCallback failureCallback = null;
    }
}
