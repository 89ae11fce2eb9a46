/*
 * Turns list-management operations (contacts, groups, blocking, favorites, search, contact lookup
 * and do-not-disturb changes) into signed JSON webservice transactions and routes their replies
 * back to listeners. Each of these operations posts an event to the event queue. When the event
 * runs, it checks feature flags, the protocol version and, for most operations, that the network's
 * lower layer is up. A failed check is reported through the observer; otherwise the request is
 * packed with a hex-encoded nonce, wrapped in a ListRequest2 tagged with a transaction id, and
 * enqueued on the transaction processor. The single shared ListTransactionCallback parses every
 * reply and uses that id to decide whether the observer or the result listener hears about it.
 */
package com.milalia.eptt.core.lists;

import com.milalia.eptt.core.api.ListManager;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.DndState;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.ListManagementResponse;
import com.milalia.eptt.core.common.TransactionProcessorError;
import com.milalia.eptt.core.eventqueue.EventQueue;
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

/**
 * Configuration fields are read inside queued events when they run, so a setter called after an
 * operation is posted but before its event is processed still affects that operation.
 */
public final class ListManagerImpl implements ListManager {

    /**
     * Default target for observer callbacks; registerObserver falls back to it, so observer is
     * never null and callbacks need no null checks.
     */
    private final NoOpObserver noOpObserver = new NoOpObserver();
    private Observer observer = noOpObserver;
    /**
     * Supplies the current contact and group lists and receives contact-info lookup results. It
     * starts null and is used without a null check by hasOnlyLocalContacts, addMembersToGroup and
     * replies with id 4098, so it must be set before those run.
     */
    private ResultListener resultListener = null;
    private final EventQueue eventQueue;
    private final Network network;
    private final TransactionProcessor transactionProcessor;
    private final JsonParser jsonParser;
    private final VoicePrivacy voicePrivacy;
    private final Util util;

    /**
     * Defaults: contacts and groups on, blocking off, protocol version 2. At version 2, searches
     * with spaces and favorite changes are rejected (they need 3 or more), and DND changes are
     * rejected (they need 4 or more).
     */
    private boolean contactsEnabled = true;
    private boolean groupsEnabled = true;
    private boolean blockingEnabled = false;
    /**
     * Read only when a ListRequest2 is constructed inside an event, so a transaction that is
     * already built keeps the URL it was created with.
     */
    private String baseUrl = null;
    private int protocolVersion = 2;

    /**
     * Contact-info lookups (transaction id 4098) report here instead of to the observer, on
     * success and on parse failure alike.
     */
    public interface ResultListener {
        ContactList getContacts();
        GroupList getGroups();
        void onContactInfo(final ListManagementResponse.LmEntry[] results);
        void onContactInfoError(final int result);
    };

    /**
     * Attached only by setEntryDnd. It is called when the protocol version is too old, when the
     * transport fails, or when the reply cannot be parsed.
     */
    public interface FailureCallback {
        void failed();
    }

    /**
     * Only stores the collaborators; the setters and registerObserver configure the rest before
     * operations are used.
     */
    public ListManagerImpl(final EventQueue eventQueue, final Network network, final JsonParser jsonParser,
        final VoicePrivacy voicePrivacy, final TransactionProcessor transactionProcessor, final Util util) {
        this.eventQueue = eventQueue;
        this.network = network;
        this.transactionProcessor = transactionProcessor;
        this.jsonParser = jsonParser;
        this.voicePrivacy = voicePrivacy;
        this.util = util;
    }

    /**
     * Example: after setProtocolVersion(3), a queued search containing spaces is sent instead of
     * being rejected with error 60.
     */
    public void setBaseUrl(final String baseUrl) { this.baseUrl = baseUrl; }
    public void setProtocolVersion(final int version) { this.protocolVersion = version; }
    public void setContactsEnabled(final boolean contactsEnabled) { this.contactsEnabled = contactsEnabled; }
    public void setGroupsEnabled(final boolean groupsEnabled) { this.groupsEnabled = groupsEnabled; }
    public void setBlockingEnabled(final boolean blockingEnabled) { this.blockingEnabled = blockingEnabled; }

    @Override
    public void registerObserver(final Observer observer) {
        // Passing null unregisters the current observer by restoring the no-op one.
        this.observer = observer != null ? observer : noOpObserver;
    }

    public void setResultListener(final ResultListener resultListener) { this.resultListener = resultListener; }

    /**
     * One instance serves every ListRequest2, so replies are told apart only by the transaction id
     * set on each request.
     */
    private final ListTransactionCallback transactionCallback = new ListTransactionCallback();

    /**
     * Receives replies for all list transactions and reaches the outer instance's parser, network
     * and listeners through listManager.
     */
    final class ListTransactionCallback implements TransactionProcessor.TransactionCallback {

        private ListManagerImpl listManager;

        private ListTransactionCallback() { this.listManager = ListManagerImpl.this; }

        @Override
        public void onSuccess(final TransactionProcessor.Transaction transaction, final byte[] bytes) {
            // new String(byte[]) decodes the reply with the platform default charset before it is
            // logged and parsed.
            final String raw = new String(bytes);
            Debug.debug1(32, "LMv2: parseResults: ", raw);

            String error = null;
            ListManagementResponse response = null;

            try {
                // Both a thrown exception and a null return are handled as a parse failure below.
                // The exception text is kept only for the log line.
                response = listManager.jsonParser.parseListManagerResponse(raw);
            } catch (Exception e) {
                Debug.exception(e);
                error = e.toString();
            }

            // Parse failure
            if (response == null) {

                // The DND failure callback fires before the result is mapped, so it runs even when
                // the reply reaches neither the observer nor the result listener.
                if (transaction instanceof ListRequest2) {
                    final ListRequest2 listRequest = ((ListRequest2)transaction);
                    if (listRequest.failureCallback != null) {
                        listRequest.failureCallback.failed();
                    }
                }

                final int code;
                // The parser's last recorded failure supplies the webservice code. Without one,
                // code 9 is used, which falls through to the general result 14.
                final WebserviceFailureResponse.Failure failure = listManager.jsonParser.getLastError();
                if (failure != null) {
                    code = failure.code;
                } else {
                    code = 9;
                }

                Debug.debug3(1, "LMv2: code: ", code, ": ", error);

                // Map the webservice failure code to a list manager result
                int result;
                // Worked examples: failure code 4 yields result 8, code 8 yields 13, and codes 1
                // or 9 yield 14.
                if (code == 2) {
                    result = 3;
                } else if (code == 3) {
                    result = 7;
                } else if (code == 4) {
                    result =  8;
                } else if (code == 5) {
                    result =  9;
                } else if (code == 6) {
                    result =  11;
                } else if (code == 7) {
                    result = 17;
                } else if (code == 8) {
                    result = 13;
                } else {
                    // Any other failure is a general error
                    result = 14;
                }

                // Only contact-info lookups go to the result listener; search (4097), DND (4099)
                // and ordinary (4096) parse failures all reach observer.result.
                if (transaction.id != 4098) {
                    listManager.observer.result(result);
                } else {
                    listManager.resultListener.onContactInfoError(result);
                }
            } else {
                // Parse success
                if (transaction.id == 4096) {
                    listManager.observer.result(0);
                } else if (transaction.id == 4098) {
                    Debug.debug2(8, "LMv2: Got ", response.results != null ? response.results.length : 0, " results");
                    listManager.resultListener.onContactInfo(response.results);
                } else if (transaction.id == 4097) {
                    Debug.debug2(8, "LMv2: Got ", response.totalResults, " results");

                    // Worked example: totalResults 5 with no results array is reported as
                    // searchResults(0, page, null), so listeners never see a positive count
                    // without entries.
                    if (response.totalResults > 0 && response.results == null) {
                        // Results were announced but none were sent; report an empty search
                        Debug.debug0(2, "LMv2: results array null");
                        response.totalResults = 0;
                    } else if (response.results != null) {
                        for (int i = 0; i<response.results.length; i++) {
                            Debug.debug1(32, "LMv2: ", response.results[i].name);
                        }
                    }
                    // pageNumber from the reply is passed as the observer's page offset argument.
                    listManager.observer.searchResults(response.totalResults, response.pageNumber, response.results);
                }
            }
        }

        @Override
        public void onFailure(final TransactionProcessor.Transaction transaction, final int reason, final String error) {
            // Transport-level failures arrive here without any parsing, so the parser's last error
            // is not consulted.
            Debug.debug3(1, "LMv2: error: ", reason, ": ", error);

            final String type;
            // The name is used only in the logged event line and does not affect which callbacks
            // run.
            switch (transaction.id) {
                case 4096:
                    type = "NON_SEARCH";
                    break;
                case 4097:
                    type = "SEARCH";
                    break;
                case 4098:
                    type = "CONTACT_INFO";
                    break;
                case 4099:
                    type = "BLOCK";
                    break;
                default:
                    type = "UNKNOWN";
                    break;
            }
            Debug.event("LIST_MANAGER ERROR=%s TYPE=%s NETWORK=%s", TransactionProcessorError.getName(reason), type,
                    Network.networkTypeGetName(listManager.network.getNetworkType()));

            // As with parse failures, any attached DND failure callback is invoked before the
            // observer is told.
            if (transaction instanceof ListRequest2) {
                final ListRequest2 listRequest = ((ListRequest2)transaction);
                if (listRequest.failureCallback != null) {
                    listRequest.failureCallback.failed();
                }
            }

            // Reasons 3, 4 and 7 map to result 2, reason 6 produces no observer call, and every
            // other reason maps to 14. This path reports only to the observer, even for
            // contact-info lookups.
            if (reason == 3 || reason == 4 || reason == 7) {
                listManager.observer.result(2);
            } else if (reason != 6) {
                // Reason 6 gets no observer callback
                listManager.observer.result(14);
            }
        }

    }

    @Override
    public void addContact(final ListManagementResponse.LmEntry entry) {
        // All work is deferred to the event queue. The feature flag is checked first (error 33),
        // then the network (error 19), and nothing is sent if either fails.
        eventQueue.postEvent(new EventQueue.Event2() {

            @Override
            public void process() {
                Debug.debug1(32, "LMv2: addContact: ", entry.name);

                if (!contactsEnabled) {
                    observer.error(33, "addContact");
                    return;
                }

                if (!network.isLowerLayerUp(false)) {
                    observer.error(19, null);
                    return;
                }

                // A one-element uid array lets a single add use the same ContactsRequest shape as
                // the batch addContacts.
                int[] uids = new int[1];
                uids[0] = entry.id;

                WebserviceRequest.Request requestType = new ContactsRequest("addContacts", uids);
                // A nonce is fetched from voice privacy for each request and sent as a hex string
                // alongside the operation.
                WebserviceRequest request = new WebserviceRequest(requestType, Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                String rawJson = jsonParser.packWebserviceRequest(request);

                // Id 4096 makes a successful reply call observer.result(0).
                ListRequest2 transaction = new ListRequest2(rawJson);
                transaction.id = 4096;

                transactionProcessor.enqueue(transaction);
            }
        });
    }

    @Override
    public void addContacts(final ListManagementResponse.LmEntry[] entries) {
        eventQueue.postEvent(new EventQueue.Event2() {

            @Override
            public void process() {
                Debug.debug0(8, "LMv2: addContacts");

                if (!contactsEnabled) {
                    observer.error(33, "addContacts");
                    return;
                }

                if (!network.isLowerLayerUp(false)) {
                    observer.error(19, null);
                    return;
                }

                // An empty entries array yields an empty uid array, and the request is still sent.
                int uids[] = new int[entries.length];
                for (int i = 0; i< entries.length; i++) {
                    uids[i] = entries[i].id;
                }

                WebserviceRequest.Request requestType = new ContactsRequest("addContacts", uids);
                WebserviceRequest request = new WebserviceRequest(requestType, Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                String rawJson = jsonParser.packWebserviceRequest(request);

                ListRequest2 transaction = new ListRequest2(rawJson);
                transaction.id = 4096;

                transactionProcessor.enqueue(transaction);
            }
        });
    }

    @Override
    public void deleteContacts(final ContactList.Entry[] entries) {
        eventQueue.postEvent(new EventQueue.Event2() {

            @Override
            public void process() {
                Debug.debug0(8, "LMv2: deleteContacts");

                if (!contactsEnabled) {
                    observer.error(33, "deleteContacts");
                    return;
                }

                if (!network.isLowerLayerUp(false)) {
                    observer.error(19, null);
                    return;
                }

                // Deletion uses the same ContactsRequest as adding; only the operation name
                // differs.
                int uids[] = new int[entries.length];
                for (int i = 0; i< entries.length; i++) {
                    uids[i] = entries[i].id;
                }

                WebserviceRequest.Request requestType = new ContactsRequest("deleteContacts", uids);
                WebserviceRequest request = new WebserviceRequest(requestType, Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                String rawJson = jsonParser.packWebserviceRequest(request);

                ListRequest2 transaction = new ListRequest2(rawJson);
                transaction.id = 4096;

                transactionProcessor.enqueue(transaction);
            }
        });
    }

    @Override
    public void createPersonalGroup(final String name, final ContactList.Entry[] entries) {
        eventQueue.postEvent(new EventQueue.Event2() {

            @Override
            public void process() {
                Debug.debug0(8, "LMv2: createPersonalGroup");

                // Groups may only be built from local contacts; hasOnlyLocalContacts treats a null
                // entries array as acceptable.
                if (!groupsEnabled || !hasOnlyLocalContacts(entries)) {
                    observer.error(33, "createPersonalGroup");
                    return;
                }

                if (!network.isLowerLayerUp(false)) {
                    observer.error(19, null);
                    return;
                }

                int count = 0;
                // A null entries array is treated as zero members, so a personal group with no
                // members can be created.
                if (entries != null) {
                    count = entries.length;
                }

                // At most 127 members are allowed; for example, 128 entries are rejected with
                // error 60 before any request is built.
                if (count >= 128) {
                    observer.error(60, "contacts count");
                    return;
                }

                int uids[] = new int[count];
                for (int i = 0; i< count; i++) {
                    uids[i] = entries[i].id;
                }

                // The first argument is true here and false in createMemberGroup; otherwise the
                // two methods differ only in the member limit.
                WebserviceRequest.Request requestType = new CreateGroupRequest(true, name, uids);
                WebserviceRequest request = new WebserviceRequest(requestType, Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                String rawJson = jsonParser.packWebserviceRequest(request);

                ListRequest2 transaction = new ListRequest2(rawJson);
                transaction.id = 4096;

                transactionProcessor.enqueue(transaction);
            }
        });
    }

    @Override
    public void createMemberGroup(final String name, final ContactList.Entry[] entries) {
        eventQueue.postEvent(new EventQueue.Event2() {

            @Override
            public void process() {
                Debug.debug0(8, "LMv2: createMemberGroup");

                if (!groupsEnabled || !hasOnlyLocalContacts(entries)) {
                    observer.error(33, "createMemberGroup");
                    return;
                }

                if (!network.isLowerLayerUp(false)) {
                    observer.error(19, null);
                    return;
                }

                int count = 0;
                if (entries != null) {
                    count = entries.length;
                }

                // Member groups allow up to 254 members; 255 or more are rejected with error 60.
                if (count >= 255) {
                    observer.error(60, "contacts count");
                    return;
                }

                int uids[] = new int[count];
                for (int i = 0; i< count; i++) {
                    uids[i] = entries[i].id;
                }

                WebserviceRequest.Request requestType = new CreateGroupRequest(false, name, uids);
                WebserviceRequest request = new WebserviceRequest(requestType, Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                String rawJson = jsonParser.packWebserviceRequest(request);

                ListRequest2 transaction = new ListRequest2(rawJson);
                transaction.id = 4096;

                transactionProcessor.enqueue(transaction);
            }
        });
    }


    @Override
    public void addGroup(final ListManagementResponse.LmEntry entry) {
        eventQueue.postEvent(new EventQueue.Event2() {

            @Override
            public void process() {
                Debug.debug0(8, "LMv2: addGroup");

                if (!groupsEnabled) {
                    observer.error(33, "addGroup");
                    return;
                }

                if (!network.isLowerLayerUp(false)) {
                    observer.error(19, null);
                    return;
                }

                // Only the entry's id is sent; the rest of the entry is unused here.
                WebserviceRequest.Request requestType = new GroupRequest("addGroup", entry.id);
                WebserviceRequest request = new WebserviceRequest(requestType, Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                String rawJson = jsonParser.packWebserviceRequest(request);

                ListRequest2 transaction = new ListRequest2(rawJson);
                transaction.id = 4096;

                transactionProcessor.enqueue(transaction);
            }
        });
    }

    @Override
    public void addMembersToGroup(final GroupList.Entry group, final ContactList.Entry[] contacts) {
        eventQueue.postEvent(new EventQueue.Event2() {

            @Override
            public void process() {
                Debug.debug0(8, "LMv2: addMembersToGroup");

                // Also check the group type known in the group list for this GID
                GroupList groupList = resultListener.getGroups();
                // The group type is checked both on the caller's entry and on the matching entry
                // in the result listener's group list. If the list is null or lacks this gid, only
                // the caller's entry is checked.
                GroupList.Entry eventGroup = groupList!=null ? groupList.getEntryByGid(group.id) : null;

                // Type 6 groups are rejected whichever of the two sources reports that type, as
                // are member lists containing non-local contacts.
                if (!groupsEnabled || group.groupType == 6 ||
                        (eventGroup!=null && eventGroup.groupType == 6) ||
                    !hasOnlyLocalContacts(contacts)) {
                    observer.error(33, "addMembersToGroup");
                    return;
                }

                if (!network.isLowerLayerUp(false)) {
                    observer.error(19, null);
                    return;
                }

                // The limit depends on the list entry: 128 when its type is 0, otherwise 255. For
                // example, 128 contacts for a type-0 group give error 60, but the same contacts
                // for a type-1 group are sent. Only the contacts being added are counted, not
                // existing members.
                int maxMembers = 255;
                if (eventGroup!=null && eventGroup.groupType==0) {
                    maxMembers = 128;
                }

                if (contacts.length >= maxMembers) {
                    observer.error(60, "contacts count");
                    return;
                }

                int uids[] = new int[contacts.length];
                for (int i = 0; i< contacts.length; i++) {
                    uids[i] = contacts[i].id;
                }

                WebserviceRequest.Request requestType = new GroupMembersRequest("addMembersToGroup", group.id, uids);
                WebserviceRequest request = new WebserviceRequest(requestType, Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                String rawJson = jsonParser.packWebserviceRequest(request);

                ListRequest2 transaction = new ListRequest2(rawJson);
                transaction.id = 4096;

                transactionProcessor.enqueue(transaction);
            }
        });
    }

    @Override
    public void hideGroup(final GroupList.Entry group) {
        eventQueue.postEvent(new EventQueue.Event2() {

            @Override
            public void process() {
                Debug.debug0(8, "LMv2: hideGroup");

                if (!groupsEnabled) {
                    observer.error(33, "hideGroup");
                    return;
                }

                if (!network.isLowerLayerUp(false)) {
                    observer.error(19, null);
                    return;
                }

                // hideGroup, removeGroup and deleteGroup build the same GroupRequest and differ
                // only in the operation name.
                WebserviceRequest.Request requestType = new GroupRequest("hideGroup", group.id);
                WebserviceRequest request = new WebserviceRequest(requestType, Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                String rawJson = jsonParser.packWebserviceRequest(request);

                ListRequest2 transaction = new ListRequest2(rawJson);
                transaction.id = 4096;

                transactionProcessor.enqueue(transaction);
            }
        });
    }

    @Override
    public void removeGroup(final GroupList.Entry group) {
        eventQueue.postEvent(new EventQueue.Event2() {

            @Override
            public void process() {
                Debug.debug0(8, "LMv2: removeGroup");

                if (!groupsEnabled) {
                    observer.error(33, "removeGroup");
                    return;
                }

                if (!network.isLowerLayerUp(false)) {
                    observer.error(19, null);
                    return;
                }

                WebserviceRequest.Request requestType = new GroupRequest("removeGroup", group.id);
                WebserviceRequest request = new WebserviceRequest(requestType, Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                String rawJson = jsonParser.packWebserviceRequest(request);

                ListRequest2 transaction = new ListRequest2(rawJson);
                transaction.id = 4096;

                transactionProcessor.enqueue(transaction);
            }
        });
    }

    @Override
    public void deleteGroup(final GroupList.Entry group) {
        eventQueue.postEvent(new EventQueue.Event2() {

            @Override
            public void process() {
                Debug.debug0(8, "LMv2: deleteGroup");

                if (!groupsEnabled) {
                    observer.error(33, "deleteGroup");
                    return;
                }

                if (!network.isLowerLayerUp(false)) {
                    observer.error(19, null);
                    return;
                }

                WebserviceRequest.Request requestType = new GroupRequest("deleteGroup", group.id);
                WebserviceRequest request = new WebserviceRequest(requestType, Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                String rawJson = jsonParser.packWebserviceRequest(request);

                ListRequest2 transaction = new ListRequest2(rawJson);
                transaction.id = 4096;

                transactionProcessor.enqueue(transaction);
            }
        });
    }

    @Override
    public void deleteMembersFromGroup(final GroupList.Entry group, final GroupMemberList.Entry[] members) {
        eventQueue.postEvent(new EventQueue.Event2() {

            @Override
            public void process() {
                Debug.debug0(8, "LMv2: deleteMembersFromGroup");

                // Unlike addMembersToGroup, only the caller's entry type is checked, and the group
                // list is not consulted.
                if (!groupsEnabled || group.groupType == 6) {
                    observer.error(33, "deleteMembersFromGroup");
                    return;
                }

                if (!network.isLowerLayerUp(false)) {
                    observer.error(19, null);
                    return;
                }

                int uids[] = new int[members.length];
                for (int i = 0; i< members.length; i++) {
                    // Members are identified by userId, not by an id field as contacts are.
                    uids[i] = members[i].userId;
                }

                WebserviceRequest.Request requestType = new GroupMembersRequest("deleteMembersFromGroup", group.id, uids);
                WebserviceRequest request = new WebserviceRequest(requestType, Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                String rawJson = jsonParser.packWebserviceRequest(request);

                ListRequest2 transaction = new ListRequest2(rawJson);
                transaction.id = 4096;

                transactionProcessor.enqueue(transaction);
            }
        });
    }

    @Override
    public void search(final boolean isGroup, final String query) {
        eventQueue.postEvent(new EventQueue.Event2() {

            @Override
            public void process() {
                Debug.debug3(32, "LMv2: search: group=", isGroup, " value=", query);

                // The flag checked depends on what is searched: groups need groupsEnabled,
                // contacts need contactsEnabled.
                if ((!isGroup && !contactsEnabled) || (isGroup && !groupsEnabled)) {
                    observer.error(33, "search");
                    return;
                }

                // Below version 3, a query containing a space is refused; for example, "a b" gives
                // error 60 at version 2 and is sent at version 3. A null query passes this check.
                if (protocolVersion < 3 && query != null && query.contains(" ")) {
                    observer.error(60, "spaces not allowed");
                    return;
                }

                if (!network.isLowerLayerUp(false)) {
                    observer.error(19, null);
                    return;
                }

                WebserviceRequest.Request requestType = new SearchRequest(isGroup, query);

                WebserviceRequest request = new WebserviceRequest(requestType, Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                String rawJson = jsonParser.packWebserviceRequest(request);

                ListRequest2 transaction = new ListRequest2(rawJson);
                // Id 4097 routes the parsed reply to observer.searchResults.
                transaction.id = 4097;

                transactionProcessor.enqueue(transaction);
            }
        });
    }

    @Override
    public void setBlockContactsRecursive(final int did, final boolean state) {
        eventQueue.postEvent(new EventQueue.Event2() {

            @Override
            public void process() {
                Debug.debug3(8, "LMv2: setBlockContactsRecursive: did=", did, " state=", state);

                // Blocking has its own flag, which is off by default, so these calls give error 33
                // until setBlockingEnabled(true).
                if (!blockingEnabled) {
                    observer.error(33, "setBlockContactsRecursive");
                    return;
                }

                if (!network.isLowerLayerUp(false)) {
                    observer.error(19, null);
                    return;
                }

                // state picks the block or unblock operation name, and false marks the contact
                // variant; setBlockGroupsRecursive passes true.
                WebserviceRequest.Request requestType = new BlockRequest(state ? "blockDepartment" : "unblockDepartment",
                        false, did);

                WebserviceRequest request = new WebserviceRequest(requestType, Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                String rawJson = jsonParser.packWebserviceRequest(request);

                ListRequest2 transaction = new ListRequest2(rawJson);
                transaction.id = 4096;

                transactionProcessor.enqueue(transaction);
            }
        });
    }

    @Override
    public void setBlockGroupsRecursive(final int did, final boolean state) {
        eventQueue.postEvent(new EventQueue.Event2() {

            @Override
            public void process() {
                Debug.debug3(8, "LMv2: setBlockGroupsRecursive: did=", did, " state=", state);

                if (!blockingEnabled) {
                    observer.error(33, "setBlockGroupsRecursive");
                    return;
                }

                if (!network.isLowerLayerUp(false)) {
                    observer.error(19, null);
                    return;
                }

                WebserviceRequest.Request requestType = new BlockRequest(state ? "blockDepartment" : "unblockDepartment",
                        true, did);

                WebserviceRequest request = new WebserviceRequest(requestType, Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                String rawJson = jsonParser.packWebserviceRequest(request);

                ListRequest2 transaction = new ListRequest2(rawJson);
                transaction.id = 4096;

                transactionProcessor.enqueue(transaction);
            }
        });
    }

    @Override
    public void setFavoriteContact(final int uid, final boolean state) {
        eventQueue.postEvent(new EventQueue.Event2() {

            @Override
            public void process() {
                Debug.debug3(8, "LMv2: setFavoriteContact: uid=", uid, " state=", state);

                // Favorites are gated on protocol version (error 49), not on the contacts or
                // groups flags.
                if (protocolVersion < 3) {
                    observer.error(49, null);
                    return;
                }

                if (!network.isLowerLayerUp(false)) {
                    observer.error(19, null);
                    return;
                }

                // false selects a contact favorite; setFavoriteGroup passes true with a gid.
                WebserviceRequest.Request requestType = new FavoriteRequest(false, /*uid*/uid, state);

                WebserviceRequest request = new WebserviceRequest(requestType, Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                String json = jsonParser.packWebserviceRequest(request);

                ListRequest2 transaction = new ListRequest2(json);
                transaction.id = 4096;

                transactionProcessor.enqueue(transaction);
            }
        });
    }

    @Override
    public void setFavoriteGroup(final int gid, final boolean state) {
        eventQueue.postEvent(new EventQueue.Event2() {

            @Override
            public void process() {
                Debug.debug3(8, "LMv2: setFavoriteGroup: gid=", gid, " state=", state);

                if (protocolVersion < 3) {
                    observer.error(49, null);
                    return;
                }

                if (!network.isLowerLayerUp(false)) {
                    observer.error(19, null);
                    return;
                }

                WebserviceRequest.Request requestType = new FavoriteRequest(true, /*gid*/gid, state);

                WebserviceRequest request = new WebserviceRequest(requestType, Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                String json = jsonParser.packWebserviceRequest(request);

                ListRequest2 transaction = new ListRequest2(json);
                transaction.id = 4096;

                transactionProcessor.enqueue(transaction);
            }
        });
    }

    @Override
    public int getVersion() { return protocolVersion; }


    /**
     * Runs no feature, version or network check before sending. The reply goes to
     * resultListener.onContactInfo, or to onContactInfoError when it cannot be parsed.
     */
    public void lookupContacts(final ArrayList<Integer> uids, final byte[] rawToken) {
        eventQueue.postEvent(new EventQueue.Event2() {

            @Override
            public void process() {
                Debug.debug0(8, "LMv2: lookupContacts");

                // The boxed uid list is copied into a plain int array in the same order for the
                // request.
                int[] uidArray = new int[uids.size()];
                for (int i=0; i<uidArray.length; i++) {
                    uidArray[i] = uids.get(i);
                }

                // The raw token is base64-encoded for the JSON body; only its byte length is
                // logged.
                final String token = util.base64Encode(rawToken);
                Debug.debug3(8, "LMv2: token bytes=", rawToken.length, ", token=", "<hidden>");

                WebserviceRequest.Request requestType = new GetContactInfoRequest(uidArray, token);

                WebserviceRequest request = new WebserviceRequest(requestType, Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                String rawJson = jsonParser.packWebserviceRequest(request);

                ListRequest2 transaction = new ListRequest2(rawJson);
                // Id 4098 sends the results to the result listener rather than to the observer.
                transaction.id = 4098;

                transactionProcessor.enqueue(transaction);
            }
        });
    }

    /**
     * Needs protocol version 4 or later and runs no network check. The entry's runtime type
     * chooses between contact and group blocking.
     */
    public void setEntryDnd(final DndState dndJobs, final FailureCallback failureCallback) {
        eventQueue.postEvent(new EventQueue.Event2() {

            @Override
            public void process() {
                Debug.debug3(8, "LMv2: setEntryDnd, id=", dndJobs.entry.id, ", state=", dndJobs.state);

                // Below version 4, the caller's failure callback runs before error 49 is reported,
                // so callers can undo any local state change.
                if (protocolVersion < 4) {
                    if (failureCallback != null) {
                        failureCallback.failed();
                    }
                    observer.error(49, null);
                    return;
                }

                final int[] ids = new int[]{dndJobs.entry.id};
                final WebserviceRequest.Request requestType;
                // A ContactList.Entry produces a blockContacts or unblockContacts request; any
                // other entry type is handled as a group.
                if (dndJobs.entry instanceof ContactList.Entry) {
                    Debug.event("BLOCK_CONTACT UID=%d STATE=%s", dndJobs.entry.id, dndJobs.state ? "ON" : "OFF");
                    requestType = new BlockContactsRequest(dndJobs.state ? "blockContacts"
                            : "unblockContacts", ids);
                } else {
                    Debug.event("BLOCK_GROUP GID=%d STATE=%s", dndJobs.entry.id, dndJobs.state ? "ON" : "OFF");
                    requestType = new BlockGroupsRequest(dndJobs.state ? "blockGroups"
                            : "unblockGroups", ids);
                }

                final WebserviceRequest request = new WebserviceRequest(requestType,
                        Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                final String rawJson = jsonParser.packWebserviceRequest(request);

                final ListRequest2 transaction = new ListRequest2(rawJson);
                transaction.id = 4099;
                // Attaching the callback to the transaction lets both the parse-failure and
                // transport-failure paths call it later.
                transaction.failureCallback = failureCallback;

                transactionProcessor.enqueue(transaction);
            }
        });
    }

    /**
     * Returns false only when a requested id is found in the current contact list with a nonzero
     * network type. Ids missing from the list count as local. A null contact list or a null
     * request array returns true. Example: ids {5, 9}, where 9 is listed with network type 1,
     * return false and the loop stops at 9.
     */
    private boolean hasOnlyLocalContacts(final ContactList.Entry[] requestedContacts) {
        boolean result = true;
        ContactList contactList = resultListener.getContacts();

        if (contactList != null && requestedContacts != null) {
            for (ContactList.Entry entry : requestedContacts) {
                ContactList.Entry contactListEntry = contactList.getEntryByUid(entry.id);
                if (contactListEntry != null && contactListEntry.networkType != 0) {
                    // Not a local contact
                    result = false;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Captures baseUrl and the shared callback when constructed, so it must be created inside the
     * event that sends it.
     */
    final class ListRequest2 extends TransactionProcessor.SignedTransaction {
        FailureCallback failureCallback = null;

        ListRequest2(final String rawJson) {
            super(baseUrl, rawJson, transactionCallback);
        }

        @Override
        protected boolean isSigned() {
            // Every list transaction is sent as a signed transaction.
            return true;
        }
    }

    /**
     * Discards every callback; it is used whenever no observer is registered.
     */
    static final class NoOpObserver implements Observer {
        @Override
        public void result(final int result) { /* no-op */ }
        @Override
        public void error(final int errType, final String error) { /* no-op */ }
        @Override
        public void searchResults(final int totalResults, final int pageOffset, final ListManagementResponse.LmEntry[] results) { /* no-op */ }
    }
}
