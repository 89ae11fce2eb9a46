/*
 * Runs contact, group, search and department-block operations against a list-management webservice
 * without blocking the caller: each public method only posts an event to the inherited dispatcher
 * queue. When that event runs, it checks a feature flag and then whether the lower network layer
 * is up, reporting failures through the inherited observer. Otherwise it packs a request and a
 * fresh hex-encoded transaction nonce into JSON and queues an HTTP transaction for the inherited
 * sender to post to serviceUrl. Every transaction shares one ResponseHandler, which turns the
 * reply or transport error into observer result codes or search results.
 */
package com.milalia.eptt.core.list;

import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.ListManagementResponse;
import com.milalia.eptt.core.eventqueue.EventQueue;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.JsonParser;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.VoicePrivacy;
import com.milalia.eptt.core.transaction.TransactionProcessor;
import com.milalia.eptt.core.webservice.BlockRequest;
import com.milalia.eptt.core.webservice.ContactsRequest;
import com.milalia.eptt.core.webservice.CreateGroupRequest;
import com.milalia.eptt.core.webservice.GroupMembersRequest;
import com.milalia.eptt.core.webservice.GroupRequest;
import com.milalia.eptt.core.webservice.SearchRequest;
import com.milalia.eptt.core.webservice.WebserviceFailureResponse;
import com.milalia.eptt.core.webservice.WebserviceRequest;

/**
 * Final list manager whose public methods all follow one pattern: queue an event, check permission
 * and connectivity inside it, then send one HTTP transaction whose reply comes back to the shared
 * responseHandler.
 */
public final class ListManagerV2 extends BaseListManager {
    // Transaction ids that tell search replies apart from other list requests.
    private static int REQUEST_TYPE_DEFAULT = 0x1000;
    /**
     * Only search() tags its transaction with this id, and ResponseHandler.onResponse compares
     * against it to send the parsed reply to searchResults instead of a plain result.
     */
    private static int REQUEST_TYPE_SEARCH = 0x1001;

    /**
     * Webservice failure codes that onResponse turns into observer result codes; each named value
     * equals the code it stands for, so ERROR_CODE_2 matches a failure whose code is 2.
     */
    private static int ERROR_CODE_2 = 2;
    private static int ERROR_CODE_3 = 3;
    private static int ERROR_CODE_4 = 4;
    private static int ERROR_CODE_5 = 5;
    private static int ERROR_CODE_6 = 6;
    private static int ERROR_CODE_7 = 7;
    private static int ERROR_CODE_8 = 8;
    /**
     * Fallback code used when parsing failed but the parser has no failure record; it matches none
     * of the checks for 2 to 8, so it ends up reported as result(14).
     */
    private static int ERROR_CODE_9 = 9;

    /**
     * One handler instance serves every transaction this manager sends, so it can only tell
     * replies apart by their transactionId.
     */
    private ResponseHandler responseHandler;
    private JsonParser jsonParser;
    /**
     * Source of the per-request transaction nonce, which each request carries as a hex string.
     */
    private VoicePrivacy voicePrivacy;
    /**
     * Gates only the two department-block methods; it starts false, so blocking is refused with
     * error 33 until setBlockAllowed(true) is called.
     */
    private boolean blockAllowed;

    /**
     * The inherited parts (queue, network, transaction processor) go to the base class; the parser
     * and voice-privacy objects are kept here because every request and reply needs them.
     */
    public ListManagerV2(EventQueue eventQueue, Network network, JsonParser jsonParser, VoicePrivacy voicePrivacy, TransactionProcessor txProcessor) {
        super(eventQueue, network, txProcessor);
        this.responseHandler = new ResponseHandler();
        this.blockAllowed = false;

        this.jsonParser = jsonParser;
        this.voicePrivacy = voicePrivacy;
    }

    /**
     * Takes effect for block events processed after the change, since the flag is read when the
     * queued event runs, not when the block method is called.
     */
    public final void setBlockAllowed(boolean blockAllowed) {
        this.blockAllowed = blockAllowed;
    }

    @Override
    public final void addContact(ListManagementResponse.LmEntry entry) {
        // The checks and the send happen later on the dispatcher, so contactsEnabled and the
        // network state are judged at processing time; a change between the call and processing
        // decides the outcome.
        dispatcher.enqueue(new EventQueue.Event() {
            @Override
            public final void process() {
                Debug.debug1(8, "LMv2: addContact: ", entry.name);
                // The feature flag is checked before connectivity, so a disabled feature reports
                // 33 with the method name even while offline; only an enabled feature offline
                // reports 19.
                if (!contactsEnabled) {
                    observer.error(33, "addContact");
                } else if (!network.isLowerLayerUp(false)) {
                    observer.error(19, null);
                } else {
                    // The single entry is sent as a one-element id array with the same
                    // "addContacts" action that the batch method uses.
                    WebserviceRequest request = new WebserviceRequest(new ContactsRequest("addContacts", new int[] {entry.id}), Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                    String json = jsonParser.packWebserviceRequest(request);
                    TransactionProcessor.HttpTransaction tx = new TransactionProcessor.HttpTransaction(serviceUrl, json, true, responseHandler);
                    // The default id means a successful parse of the reply is reported as
                    // result(0), not as search results.
                    tx.transactionId = REQUEST_TYPE_DEFAULT;
                    // The nonce goes in the JSON body; the headers come from WebserviceRequest and
                    // are added before the transaction is queued.
                    tx.setHeaders(WebserviceRequest.getHeaders(true));
                    sender.enqueue(tx);
                }
            }
        });
    }

    @Override
    public final void addContacts(ListManagementResponse.LmEntry[] entries) {
        dispatcher.enqueue(new EventQueue.Event() {
            @Override
            public final void process() {
                Debug.debug0(8, "LMv2: addContacts");
                if (!contactsEnabled) {
                    observer.error(33, "addContacts");
                } else if (!network.isLowerLayerUp(false)) {
                    observer.error(19, null);
                } else {
                    // Builds the id array in the same order as entries; an empty array sends an
                    // empty id list, while a null array would fail here because, unlike the
                    // create-group methods, there is no null guard.
                    int[] hp = new int[entries.length];
                    for (int i = 0; i < entries.length; i++) {
                        hp[i] = entries[i].id;
                    }
                    WebserviceRequest request = new WebserviceRequest(new ContactsRequest("addContacts", hp), Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                    String json = jsonParser.packWebserviceRequest(request);
                    TransactionProcessor.HttpTransaction tx = new TransactionProcessor.HttpTransaction(serviceUrl, json, true, responseHandler);
                    tx.transactionId = REQUEST_TYPE_DEFAULT;
                    tx.setHeaders(WebserviceRequest.getHeaders(true));
                    sender.enqueue(tx);
                }
            }
        });
    }

    @Override
    public final void deleteContacts(ContactList.Entry[] entries) {
        dispatcher.enqueue(new EventQueue.Event() {
            @Override
            public final void process() {
                Debug.debug0(8, "LMv2: deleteContacts");
                if (!contactsEnabled) {
                    observer.error(33, "deleteContacts");
                } else if (!network.isLowerLayerUp(false)) {
                    observer.error(19, null);
                } else {
                    // Ids are taken from ContactList entries, the same id field addContacts uses,
                    // so the server gets the same kind of id for adding and deleting.
                    int[] hp = new int[entries.length];
                    for (int i = 0; i < entries.length; i++) {
                        hp[i] = entries[i].id;
                    }
                    WebserviceRequest request = new WebserviceRequest(new ContactsRequest("deleteContacts", hp), Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                    String json = jsonParser.packWebserviceRequest(request);
                    TransactionProcessor.HttpTransaction tx = new TransactionProcessor.HttpTransaction(serviceUrl, json, true, responseHandler);
                    tx.transactionId = REQUEST_TYPE_DEFAULT;
                    tx.setHeaders(WebserviceRequest.getHeaders(true));
                    sender.enqueue(tx);
                }
            }
        });
    }

    @Override
    public final void createPersonalGroup(String name, ContactList.Entry[] entries) {
        dispatcher.enqueue(new EventQueue.Event() {
            @Override
            public final void process() {
                Debug.debug0(8, "LMv2: createPersonalGroup");
                // Group operations are gated by groupsEnabled instead of contactsEnabled, so
                // contacts and groups can be turned on and off separately.
                if (!groupsEnabled) {
                    observer.error(33, "createPersonalGroup");
                } else if (!network.isLowerLayerUp(false)) {
                    observer.error(19, null);
                } else {
                    int i;
                    // A null entries array gives a zero-length id list, so a group can be created
                    // with no initial members; for example, entries == null leaves hp.length 0 and
                    // the loop never runs.
                    int[] hp = new int[entries != null ? entries.length : 0];
                    for (i = 0; i < hp.length; i++) {
                        hp[i] = entries[i].id;
                    }
                    // The true flag marks a personal group; createMemberGroup sends the same
                    // request with false and is otherwise identical.
                    WebserviceRequest request = new WebserviceRequest(new CreateGroupRequest(true, name, hp), Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                    String json = jsonParser.packWebserviceRequest(request);
                    TransactionProcessor.HttpTransaction tx = new TransactionProcessor.HttpTransaction(serviceUrl, json, true, responseHandler);
                    tx.transactionId = REQUEST_TYPE_DEFAULT;
                    tx.setHeaders(WebserviceRequest.getHeaders(true));
                    sender.enqueue(tx);
                }
            }
        });
    }

    @Override
    public final void createMemberGroup(String name, ContactList.Entry[] entries) {
        dispatcher.enqueue(new EventQueue.Event() {
            @Override
            public final void process() {
                Debug.debug0(8, "LMv2: createMemberGroup");
                if (!groupsEnabled) {
                    observer.error(33, "createMemberGroup");
                } else if (!network.isLowerLayerUp(false)) {
                    observer.error(19, null);
                } else {
                    int i;
                    int[] hp = new int[entries != null ? entries.length : 0];
                    for (i = 0; i < hp.length; i++) {
                        hp[i] = entries[i].id;
                    }
                    // False here is the only difference from createPersonalGroup.
                    WebserviceRequest request = new WebserviceRequest(new CreateGroupRequest(false, name, hp), Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                    String json = jsonParser.packWebserviceRequest(request);
                    TransactionProcessor.HttpTransaction tx = new TransactionProcessor.HttpTransaction(serviceUrl, json, true, responseHandler);
                    tx.transactionId = REQUEST_TYPE_DEFAULT;
                    tx.setHeaders(WebserviceRequest.getHeaders(true));
                    sender.enqueue(tx);
                }
            }
        });
    }

    @Override
    public final void addGroup(ListManagementResponse.LmEntry entry) {
        dispatcher.enqueue(new EventQueue.Event() {
            @Override
            public final void process() {
                Debug.debug0(8, "LMv2: addGroup");
                if (!groupsEnabled) {
                    observer.error(33, "addGroup");
                } else if (!network.isLowerLayerUp(false)) {
                    observer.error(19, null);
                } else {
                    // GroupRequest carries one action name and one group id; hideGroup,
                    // removeGroup and deleteGroup build the same request with a different action
                    // string.
                    WebserviceRequest request = new WebserviceRequest(new GroupRequest("addGroup", entry.id), Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                    String json = jsonParser.packWebserviceRequest(request);
                    TransactionProcessor.HttpTransaction tx = new TransactionProcessor.HttpTransaction(serviceUrl, json, true, responseHandler);
                    tx.transactionId = REQUEST_TYPE_DEFAULT;
                    tx.setHeaders(WebserviceRequest.getHeaders(true));
                    sender.enqueue(tx);
                }
            }
        });
    }

    @Override
    public final void addMembersToGroup(GroupList.Entry group, ContactList.Entry[] entries) {
        dispatcher.enqueue(new EventQueue.Event() {
            @Override
            public final void process() {
                Debug.debug0(8, "LMv2: addMembersToGroup");
                if (!groupsEnabled) {
                    observer.error(33, "addMembersToGroup");
                } else if (!network.isLowerLayerUp(false)) {
                    observer.error(19, null);
                } else {
                    // The group is identified by group.id, and the contacts to add by their
                    // ContactList ids.
                    int[] hp = new int[entries.length];
                    for (int i = 0; i < entries.length; i++) {
                        hp[i] = entries[i].id;
                    }
                    WebserviceRequest request = new WebserviceRequest(new GroupMembersRequest("addMembersToGroup", group.id, hp), Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                    String json = jsonParser.packWebserviceRequest(request);
                    TransactionProcessor.HttpTransaction tx = new TransactionProcessor.HttpTransaction(serviceUrl, json, true, responseHandler);
                    tx.transactionId = REQUEST_TYPE_DEFAULT;
                    tx.setHeaders(WebserviceRequest.getHeaders(true));
                    sender.enqueue(tx);
                }
            }
        });
    }

    @Override
    public final void hideGroup(GroupList.Entry group) {
        dispatcher.enqueue(new EventQueue.Event() {
            @Override
            public final void process() {
                Debug.debug0(8, "LMv2: hideGroup");
                if (!groupsEnabled) {
                    observer.error(33, "hideGroup");
                } else if (!network.isLowerLayerUp(false)) {
                    observer.error(19, null);
                } else {
                    // Only the "hideGroup" action string sets this apart from removeGroup and
                    // deleteGroup.
                    WebserviceRequest request = new WebserviceRequest(new GroupRequest("hideGroup", group.id), Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                    String json = jsonParser.packWebserviceRequest(request);
                    TransactionProcessor.HttpTransaction tx = new TransactionProcessor.HttpTransaction(serviceUrl, json, true, responseHandler);
                    tx.transactionId = REQUEST_TYPE_DEFAULT;
                    tx.setHeaders(WebserviceRequest.getHeaders(true));
                    sender.enqueue(tx);
                }
            }
        });
    }

    @Override
    public final void removeGroup(GroupList.Entry group) {
        dispatcher.enqueue(new EventQueue.Event() {
            @Override
            public final void process() {
                Debug.debug0(8, "LMv2: removeGroup");
                if (!groupsEnabled) {
                    observer.error(33, "removeGroup");
                } else if (!network.isLowerLayerUp(false)) {
                    observer.error(19, null);
                } else {
                    // Only the "removeGroup" action string sets this apart from hideGroup and
                    // deleteGroup.
                    WebserviceRequest request = new WebserviceRequest(new GroupRequest("removeGroup", group.id), Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                    String json = jsonParser.packWebserviceRequest(request);
                    TransactionProcessor.HttpTransaction tx = new TransactionProcessor.HttpTransaction(serviceUrl, json, true, responseHandler);
                    tx.transactionId = REQUEST_TYPE_DEFAULT;
                    tx.setHeaders(WebserviceRequest.getHeaders(true));
                    sender.enqueue(tx);
                }
            }
        });
    }

    @Override
    public final void deleteGroup(GroupList.Entry group) {
        dispatcher.enqueue(new EventQueue.Event() {
            @Override
            public final void process() {
                Debug.debug0(8, "LMv2: deleteGroup");
                if (!groupsEnabled) {
                    observer.error(33, "deleteGroup");
                } else if (!network.isLowerLayerUp(false)) {
                    observer.error(19, null);
                } else {
                    // Only the "deleteGroup" action string sets this apart from hideGroup and
                    // removeGroup.
                    WebserviceRequest request = new WebserviceRequest(new GroupRequest("deleteGroup", group.id), Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                    String json = jsonParser.packWebserviceRequest(request);
                    TransactionProcessor.HttpTransaction tx = new TransactionProcessor.HttpTransaction(serviceUrl, json, true, responseHandler);
                    tx.transactionId = REQUEST_TYPE_DEFAULT;
                    tx.setHeaders(WebserviceRequest.getHeaders(true));
                    sender.enqueue(tx);
                }
            }
        });
    }

    @Override
    public final void deleteMembersFromGroup(GroupList.Entry group, GroupMemberList.Entry[] entries) {
        dispatcher.enqueue(new EventQueue.Event() {
            @Override
            public final void process() {
                Debug.debug0(8, "LMv2: deleteMembersFromGroup");
                if (!groupsEnabled) {
                    observer.error(33, "deleteMembersFromGroup");
                } else if (!network.isLowerLayerUp(false)) {
                    observer.error(19, null);
                } else {
                    int[] hp = new int[entries.length];
                    for (int i = 0; i < entries.length; i++) {
                        // Group members are identified by userId, not by an id field as in the add
                        // methods, so the list of ids to remove is built from GroupMemberList
                        // entries.
                        hp[i] = entries[i].userId;
                    }
                    WebserviceRequest request = new WebserviceRequest(new GroupMembersRequest("deleteMembersFromGroup", group.id, hp), Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                    String json = jsonParser.packWebserviceRequest(request);
                    TransactionProcessor.HttpTransaction tx = new TransactionProcessor.HttpTransaction(serviceUrl, json, true, responseHandler);
                    tx.transactionId = REQUEST_TYPE_DEFAULT;
                    tx.setHeaders(WebserviceRequest.getHeaders(true));
                    sender.enqueue(tx);
                }
            }
        });
    }

    @Override
    public final void search(boolean group, String name, int page) {
        dispatcher.enqueue(new EventQueue.Event() {
            @Override
            public final void process() {
                Debug.debug3(8, "LMv2: search: group=", group, " value=", name);
                // Both contact and group searches are gated by contactsEnabled; groupsEnabled
                // plays no part here, even when group is true.
                if (!contactsEnabled) {
                    observer.error(33, "search");
                } else if (!network.isLowerLayerUp(false)) {
                    observer.error(19, null);
                } else {
                    WebserviceRequest request = new WebserviceRequest(new SearchRequest(group, name, page), Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                    String json = jsonParser.packWebserviceRequest(request);
                    TransactionProcessor.HttpTransaction tx = new TransactionProcessor.HttpTransaction(serviceUrl, json, true, responseHandler);
                    // This is the only place REQUEST_TYPE_SEARCH is set, which lets onResponse
                    // send the reply to searchResults with its count and page.
                    tx.transactionId = REQUEST_TYPE_SEARCH;
                    tx.setHeaders(WebserviceRequest.getHeaders(true));
                    sender.enqueue(tx);
                }
            }
        });
    }

    @Override
    public final void setBlockContactsRecursive(int department, boolean state) {
        dispatcher.enqueue(new EventQueue.Event() {
            @Override
            public final void process() {
                Debug.debug3(8, "LMv2: setBlockContactsRecursive: did=", department, " state=", state);
                // Blocking depends on blockAllowed alone, not on contactsEnabled or groupsEnabled.
                if (!blockAllowed) {
                    observer.error(33, "setBlockContactsRecursive");
                } else if (!network.isLowerLayerUp(false)) {
                    observer.error(19, null);
                } else {
                    // state picks the action: true sends "blockDepartment", false sends
                    // "unblockDepartment"; the false second argument marks the contacts variant,
                    // while setBlockGroupsRecursive passes true for the same department id.
                    WebserviceRequest request = new WebserviceRequest(new BlockRequest(state ? "blockDepartment" : "unblockDepartment", false, department), Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                    String json = jsonParser.packWebserviceRequest(request);
                    TransactionProcessor.HttpTransaction tx = new TransactionProcessor.HttpTransaction(serviceUrl, json, true, responseHandler);
                    tx.transactionId = REQUEST_TYPE_DEFAULT;
                    tx.setHeaders(WebserviceRequest.getHeaders(true));
                    sender.enqueue(tx);
                }
            }
        });
    }

    @Override
    public final void setBlockGroupsRecursive(int department, boolean state) {
        dispatcher.enqueue(new EventQueue.Event() {
            @Override
            public final void process() {
                Debug.debug3(8, "LMv2: setBlockGroupsRecursive: did=", department, " state=", state);
                if (!blockAllowed) {
                    observer.error(33, "setBlockGroupsRecursive");
                } else if (!network.isLowerLayerUp(false)) {
                    observer.error(19, null);
                } else {
                    // The true argument is the only difference from setBlockContactsRecursive.
                    WebserviceRequest request = new WebserviceRequest(new BlockRequest(state ? "blockDepartment" : "unblockDepartment", true, department), Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                    String json = jsonParser.packWebserviceRequest(request);
                    TransactionProcessor.HttpTransaction tx = new TransactionProcessor.HttpTransaction(serviceUrl, json, true, responseHandler);
                    tx.transactionId = REQUEST_TYPE_DEFAULT;
                    tx.setHeaders(WebserviceRequest.getHeaders(true));
                    sender.enqueue(tx);
                }
            }
        });
    }

    /**
     * Turns HTTP outcomes into observer callbacks: onResponse handles a received body, parse
     * failures included, and onError handles transport-level failures reported by the transaction
     * processor.
     */
    final class ResponseHandler implements TransactionProcessor.TransactionListener {
        private ListManagerV2 owner;

        private ResponseHandler() {
            // Holds the enclosing manager so the handler can reach its parser and observer.
            this.owner = ListManagerV2.this;
        }

        @Override
        public final void onResponse(TransactionProcessor.Transaction tx, byte[] responseBody) {
            // The bytes are decoded with the platform default charset before they are given to the
            // JSON parser.
            String body = new String(responseBody);
            String errMsg = null;
            ListManagementResponse resp = null;
            Debug.debug1(32, "LMv2: parseResults: ", body);
            // Any parse exception is logged and turned into a null resp; its text is only used in
            // the debug line, never passed to the observer.
            try {
                resp = owner.jsonParser.parseListManagerResponse(body);
            } catch (Exception ef) {
                Debug.exception(ef);
                errMsg = ef.toString();
            }
            if (resp == null) {
                int errCode;
                // The parser's last error is shared state, read right after the parse attempt so
                // that it describes this reply.
                WebserviceFailureResponse.Failure mJsonFailRes = owner.jsonParser.getLastError();
                if (mJsonFailRes == null) {
                    errCode = ListManagerV2.ERROR_CODE_9;
                } else {
                    errCode = mJsonFailRes.code;
                }
                Debug.debug3(1, "LMv2: code: ", errCode, ": ", errMsg);
                // Maps failure codes to observer results: 2→3, 3→7, 4→8, 5→9, 6→11, 7→17, 8→13,
                // and anything else, including the fallback 9, →14. For example, a failure with
                // code 6 is reported as result(11).
                if (errCode == ListManagerV2.ERROR_CODE_2) {
                    owner.observer.result(3);
                } else if (errCode == ListManagerV2.ERROR_CODE_3) {
                    owner.observer.result(7);
                } else if (errCode == ListManagerV2.ERROR_CODE_4) {
                    owner.observer.result(8);
                } else if (errCode == ListManagerV2.ERROR_CODE_5) {
                    owner.observer.result(9);
                } else if (errCode == ListManagerV2.ERROR_CODE_6) {
                    owner.observer.result(11);
                } else if (errCode == ListManagerV2.ERROR_CODE_7) {
                    owner.observer.result(17);
                } else if (errCode == ListManagerV2.ERROR_CODE_8) {
                    owner.observer.result(13);
                } else {
                    owner.observer.result(14);
                }
            } else if (tx.transactionId == ListManagerV2.REQUEST_TYPE_SEARCH) {
                Debug.debug2(32, "LMv2: Got ", resp.totalResults, " results");
                // If the count is positive but the array is missing, the count is reset to 0 so
                // the observer never gets a non-zero total with null results; for example,
                // totalResults 5 with results null is reported as 0 with null.
                if (resp.totalResults > 0 && resp.results == null) {
                    Debug.debug0(2, "LMv2: results array null");
                    resp.totalResults = 0;
                } else if (resp.results != null) {
                    for (int i = 0; i < resp.results.length; i++) {
                        Debug.debug1(32, "LMv2: ", resp.results[i].name);
                    }
                }
                // The page number and results come from the reply as they are; null results with a
                // zero count are passed on as null.
                owner.observer.searchResults(resp.totalResults, resp.pageNumber, resp.results);
            } else {
                // Every successful non-search reply gives the same result(0), so the observer
                // cannot tell from this callback which operation succeeded.
                owner.observer.result(0);
            }
        }

        @Override
        public final void onError(TransactionProcessor.Transaction tx, int error, String errMsg) {
            Debug.debug3(1, "LMv2: error: ", error, ": ", errMsg);
            // Transport errors 3, 4 and 7 are reported as result(2), error 6 is logged and nothing
            // else, and any other code is reported as result(14), the same value as an unknown
            // webservice failure.
            switch (error) {
                case 3:
                case 4:
                case 7:
                    owner.observer.result(2);
                    return;
                case 6:
                    return;
                default:
                    owner.observer.result(14);
                    return;
            }
        }
    }
}
