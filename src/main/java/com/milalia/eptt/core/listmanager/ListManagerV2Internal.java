/*
 * Turns contact, group, search and department-block operations into JSON webservice requests and
 * reports their outcomes to an observer. Each public operation only enqueues an event. When the
 * queue runs that event, it checks a permission flag and the network, packs a request carrying a
 * fresh transaction nonce, and hands a TransactionV2 to the transaction processor. Every
 * transaction shares one LmResponse callback, which sends replies to parseResults and turns
 * transport errors into numeric result codes. The transaction type is what separates search
 * replies, which go to observer.searchResults, from all other replies, which yield
 * observer.result.
 */
package com.milalia.eptt.core.listmanager;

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
 * Uses eventQueue, network, tp, url, observer, contactManagementAllowed and groupManagementAllowed
 * from ListManagerInternal; none of them are set in this class.
 */
public final class ListManagerV2Internal extends ListManagerInternal {
    /**
     * Failure codes as read from the parser's last webservice failure. processFailure maps most of
     * them to their own observer result; the first two have no branch and end in the same
     * catch-all result as FAILURE_UNKNOWN.
     */
    private final static int FAILURE_BAD_REQUEST_OBJECT         = 0;
    private final static int FAILURE_BAD_REQUEST_PARAM          = 1;
    private final static int FAILURE_NOT_ALLOWED                = 2;
    private final static int FAILURE_CONTACT_LIST_FULL          = 3;
    private final static int FAILURE_GROUP_LIST_FULL            = 4;
    private final static int FAILURE_GROUP_MEMBER_LIST_FULL     = 5;
    private final static int FAILURE_INVALID_GROUP_NAME         = 6;
    private final static int FAILURE_DUPLICATE_NAME             = 7;
    private final static int FAILURE_NO_RESULTS                 = 8;
    /**
     * Also used when the parser reports no last error, so a reply that cannot be parsed and has no
     * failure detail still ends as result 14.
     */
    private final static int FAILURE_UNKNOWN                    = 9;

    // Transaction types used to tell search responses apart from all other requests
    private static int TRANSACTION_TYPE_NON_SEARCH              = 4096;
    /**
     * Only search() sets this type; parseResults compares against it to choose searchResults over
     * result(0).
     */
    private static int TRANSACTION_TYPE_SEARCH                  = 4097;

    /**
     * One callback instance is passed to every queued transaction and holds no per-request state,
     * so replies are told apart only by the transaction object they arrive with.
     */
    private LmResponse response = new LmResponse();
    /**
     * Packs every outgoing request and parses every reply; parseResults also reads its last error
     * after a failed parse.
     */
    private JsonParser parser;
    /**
     * Supplies the transaction nonce that each request carries as a hex string.
     */
    private VoicePrivacy voicePrivacy;

    /**
     * Gates both department block methods. It starts false, so those methods report error 33 until
     * setDndAllowed(true) is called.
     */
    private boolean dndAllowed = false;

    public ListManagerV2Internal(EventQueue eventQueue, Network network, JsonParser parser, VoicePrivacy voicePrivacy, TransactionProcessor tp) {
        super(eventQueue, network, tp);
        this.parser = parser;
        this.voicePrivacy = voicePrivacy;
    }


    /**
     * The flag is read when the queued block event runs, not when the block method was called.
     */
    public void setDndAllowed(boolean value) {
        this.dndAllowed = value;
    }


    @Override
    public void addContact(final ListManagementResponse.LmEntry contact) {
        // The work runs later on the event queue, so this method returns at once and any error or
        // result reaches the observer afterwards; the permission and network checks see the state
        // at that later moment.
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public void process() {
                Debug.debug1(8, "LMv2: addContact: ", contact.name);
                // Checks run in a fixed order: permission first (error 33 with the operation
                // name), then network (error 19 with no detail). In either case no transaction is
                // queued.
                if (!contactManagementAllowed) {
                    observer.error(33, "addContact");
                } else if (!network.isLowerLayerUp(false)) {
                    observer.error(19, null);
                } else {

                    // A single contact is sent as a one-element id array under the same
                    // "addContacts" operation as the batch form.
                    int[] uids = {contact.id};

                    // A nonce is fetched and hex-encoded for each request, so each packed body
                    // carries its own value; the request is packed to a string first because that
                    // string becomes the transaction body.
                    WebserviceRequest req = new WebserviceRequest(new ContactsRequest("addContacts",uids), Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                    String data = parser.packWebserviceRequest(req);
                    // Every method here passes the same true flag, the shared response callback
                    // and the headers from getHeaders(true).
                    TransactionProcessor.TransactionV2 t = new TransactionProcessor.TransactionV2(url, data, true, response);
                    // Marks a non-search, so a successfully parsed reply is reported as
                    // observer.result(0).
                    t.type = TRANSACTION_TYPE_NON_SEARCH;
                    t.setSocketProperties(WebserviceRequest.getHeaders(true));

                    // Queuing is the last step; nothing here waits for the reply.
                    tp.queueTransaction(t);
                }
            }
        });
    }


    @Override
    public void addContacts(final ListManagementResponse.LmEntry[] contacts) {
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public void process() {
                Debug.debug0(8, "LMv2: addContacts");
                if (!contactManagementAllowed) {
                    observer.error(33, "addContacts");
                } else if (!network.isLowerLayerUp(false)) {
                    observer.error(19, null);
                } else {

                    // contacts is read directly, so it must not be null; an empty array yields an
                    // empty id list that is still sent. Example: entries with ids 5, 9 and 12 give
                    // uids {5, 9, 12}, in input order.
                    int[] uids = new int[contacts.length];
                    for (int i = 0; i < contacts.length; i++) {
                        uids[i] = contacts[i].id;
                    }

                    WebserviceRequest req = new WebserviceRequest(new ContactsRequest("addContacts",uids), Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                    String data = parser.packWebserviceRequest(req);
                    TransactionProcessor.TransactionV2 t = new TransactionProcessor.TransactionV2(url, data, true, response);
                    t.type = TRANSACTION_TYPE_NON_SEARCH;
                    t.setSocketProperties(WebserviceRequest.getHeaders(true));

                    tp.queueTransaction(t);
                }
            }
        });
    }


    @Override
    public void deleteContacts(final ContactList.Entry[] contacts) {
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public void process() {
                Debug.debug0(8, "LMv2: deleteContacts");
                if (!contactManagementAllowed) {
                    observer.error(33, "deleteContacts");
                } else if (!network.isLowerLayerUp(false)) {
                    observer.error(19, null);
                } else {

                    // Same id copy as addContacts; only the operation name "deleteContacts"
                    // differs, and contacts must not be null.
                    int[] uids = new int[contacts.length];
                    for (int i = 0; i < contacts.length; i++) {
                        uids[i] = contacts[i].id;
                    }

                    WebserviceRequest req = new WebserviceRequest(new ContactsRequest("deleteContacts", uids), Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                    String data = parser.packWebserviceRequest(req);
                    TransactionProcessor.TransactionV2 t = new TransactionProcessor.TransactionV2(url, data, true, response);
                    t.type = TRANSACTION_TYPE_NON_SEARCH;
                    t.setSocketProperties(WebserviceRequest.getHeaders(true));

                    tp.queueTransaction(t);
                }
            }
        });
    }


    @Override
    public void createPersonalGroup(final String name, final ContactList.Entry[] contacts) {
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public void process() {
                Debug.debug0(8, "LMv2: createPersonalGroup");
                // Group creation is gated by groupManagementAllowed, not by the contact flag.
                if (!groupManagementAllowed) {
                    observer.error(33, "createPersonalGroup");
                } else if (!network.isLowerLayerUp(false)) {
                    observer.error(19, null);
                } else {
                    // A null contacts array is treated as empty, so a group can be created with no
                    // initial members. Example: null gives contactslength 0 and a zero-length uids
                    // array.
                    int contactslength = 0;
                    if (contacts != null) {
                        contactslength = contacts.length;
                    }
                    int[] uids = new int[contactslength];
                    for (int i = 0; i < contactslength; i++) {
                        uids[i] = contacts[i].id;
                    }

                    // The first CreateGroupRequest argument is true here and false in
                    // createMemberGroup. Apart from the name and ids, that flag is the only thing
                    // that separates the two packed requests.
                    WebserviceRequest req = new WebserviceRequest(new CreateGroupRequest(true, name, uids), Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                    String data = parser.packWebserviceRequest(req);
                    TransactionProcessor.TransactionV2 t = new TransactionProcessor.TransactionV2(url, data, true, response);
                    t.type = TRANSACTION_TYPE_NON_SEARCH;
                    t.setSocketProperties(WebserviceRequest.getHeaders(true));

                    tp.queueTransaction(t);
                }
            }
        });
    }


    @Override
    public void createMemberGroup(final String name, final ContactList.Entry[] contacts) {
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public void process() {
                Debug.debug0(8, "LMv2: createMemberGroup");
                if (!groupManagementAllowed) {
                    observer.error(33, "createMemberGroup");
                } else if (!network.isLowerLayerUp(false)) {
                    observer.error(19, null);
                } else {
                    // Same null-as-empty handling as createPersonalGroup.
                    int contactslength = 0;
                    if (contacts != null) {
                        contactslength = contacts.length;
                    }
                    int[] uids = new int[contactslength];
                    for (int i = 0; i < contactslength; i++) {
                        uids[i] = contacts[i].id;
                    }

                    WebserviceRequest req = new WebserviceRequest(new CreateGroupRequest(false, name, uids), Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                    String data = parser.packWebserviceRequest(req);
                    TransactionProcessor.TransactionV2 t = new TransactionProcessor.TransactionV2(url, data, true, response);
                    t.type = TRANSACTION_TYPE_NON_SEARCH;
                    t.setSocketProperties(WebserviceRequest.getHeaders(true));

                    tp.queueTransaction(t);
                }
            }
        });
    }


    @Override
    public void addGroup(final ListManagementResponse.LmEntry group) {
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public void process() {
                // addGroup, hideGroup, removeGroup and deleteGroup build the same GroupRequest
                // from group.id and differ only in the operation name.
                Debug.debug0(8, "LMv2: addGroup");
                if (!groupManagementAllowed) {
                    observer.error(33, "addGroup");
                } else if (!network.isLowerLayerUp(false)) {
                    observer.error(19, null);
                } else {

                    WebserviceRequest req = new WebserviceRequest(new GroupRequest("addGroup", group.id), Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                    String data = parser.packWebserviceRequest(req);
                    TransactionProcessor.TransactionV2 t = new TransactionProcessor.TransactionV2(url, data, true, response);
                    t.type = TRANSACTION_TYPE_NON_SEARCH;
                    t.setSocketProperties(WebserviceRequest.getHeaders(true));

                    tp.queueTransaction(t);
                }
            }
        });
    }


    @Override
    public void addMembersToGroup(final GroupList.Entry group, final ContactList.Entry[] contacts) {
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public void process() {
                Debug.debug0(8, "LMv2: addMembersToGroup");
                if (!groupManagementAllowed) {
                    observer.error(33, "addMembersToGroup");
                } else if (!network.isLowerLayerUp(false)) {
                    observer.error(19, null);
                } else {
                    // contacts must not be null here; the group id and the contact ids travel
                    // together in one GroupMembersRequest.
                    int[] uids = new int[contacts.length];
                    for (int i = 0; i < contacts.length; i++) {
                        uids[i] = contacts[i].id;
                    }

                    WebserviceRequest req = new WebserviceRequest(new GroupMembersRequest("addMembersToGroup", group.id, uids), Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                    String data = parser.packWebserviceRequest(req);
                    TransactionProcessor.TransactionV2 t = new TransactionProcessor.TransactionV2(url, data, true, response);
                    t.type = TRANSACTION_TYPE_NON_SEARCH;
                    t.setSocketProperties(WebserviceRequest.getHeaders(true));

                    tp.queueTransaction(t);
                }
            }
        });
    }


    @Override
    public void hideGroup(final GroupList.Entry group) {
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public void process() {
                Debug.debug0(8, "LMv2: hideGroup");
                if (!groupManagementAllowed) {
                    observer.error(33, "hideGroup");
                } else if (!network.isLowerLayerUp(false)) {
                    observer.error(19, null);
                } else {

                    // group must not be null, since group.id is read when the event runs.
                    WebserviceRequest req = new WebserviceRequest(new GroupRequest("hideGroup", group.id), Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                    String data = parser.packWebserviceRequest(req);
                    TransactionProcessor.TransactionV2 t = new TransactionProcessor.TransactionV2(url, data, true, response);
                    t.type = TRANSACTION_TYPE_NON_SEARCH;
                    t.setSocketProperties(WebserviceRequest.getHeaders(true));

                    tp.queueTransaction(t);
                }
            }
        });
    }


    @Override
    public void removeGroup(final GroupList.Entry group) {
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public void process() {
                Debug.debug0(8, "LMv2: removeGroup");
                if (!groupManagementAllowed) {
                    observer.error(33, "removeGroup");
                } else if (!network.isLowerLayerUp(false)) {
                    observer.error(19, null);
                } else {

                    WebserviceRequest req = new WebserviceRequest(new GroupRequest("removeGroup", group.id), Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                    String data = parser.packWebserviceRequest(req);
                    TransactionProcessor.TransactionV2 t = new TransactionProcessor.TransactionV2(url, data, true, response);
                    t.type = TRANSACTION_TYPE_NON_SEARCH;
                    t.setSocketProperties(WebserviceRequest.getHeaders(true));

                    tp.queueTransaction(t);
                }
            }
        });
    }


    @Override
    public void deleteGroup(final GroupList.Entry group) {
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public void process() {
                Debug.debug0(8, "LMv2: deleteGroup");
                if (!groupManagementAllowed) {
                    observer.error(33, "deleteGroup");
                } else if (!network.isLowerLayerUp(false)) {
                    observer.error(19, null);
                } else {

                    WebserviceRequest req = new WebserviceRequest(new GroupRequest("deleteGroup", group.id), Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                    String data = parser.packWebserviceRequest(req);
                    TransactionProcessor.TransactionV2 t = new TransactionProcessor.TransactionV2(url, data, true, response);
                    t.type = TRANSACTION_TYPE_NON_SEARCH;
                    t.setSocketProperties(WebserviceRequest.getHeaders(true));

                    tp.queueTransaction(t);
                }
            }
        });
    }


    @Override
    public void deleteMembersFromGroup(final GroupList.Entry group, final GroupMemberList.Entry[] members) {
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public void process() {
                Debug.debug0(8, "LMv2: deleteMembersFromGroup");
                if (!groupManagementAllowed) {
                    observer.error(33, "deleteMembersFromGroup");
                } else if (!network.isLowerLayerUp(false)) {
                    observer.error(19, null);
                } else {

                    // Member entries supply userId rather than id, so uids holds the user ids of
                    // the members. Example: members with userId 40 and 41 produce {40, 41}.
                    int[] uids = new int[members.length];
                    for (int i = 0; i < members.length; i++) {
                        uids[i] = members[i].userId;
                    }

                    WebserviceRequest req = new WebserviceRequest(new GroupMembersRequest("deleteMembersFromGroup", group.id, uids), Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                    String data = parser.packWebserviceRequest(req);
                    TransactionProcessor.TransactionV2 t = new TransactionProcessor.TransactionV2(url, data, true, response);
                    t.type = TRANSACTION_TYPE_NON_SEARCH;
                    t.setSocketProperties(WebserviceRequest.getHeaders(true));

                    tp.queueTransaction(t);
                }
            }
        });
    }


    @Override
    public void search(final boolean group, final String value, final int pageNum) {
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public void process() {
                Debug.debug3(8, "LMv2: search: group=", group, " value=", value);
                // Search is gated by contactManagementAllowed for both contact and group searches.
                if (!contactManagementAllowed) {
                    observer.error(33, "search");
                } else if (!network.isLowerLayerUp(false)) {
                    observer.error(19, null);
                } else {

                    // pageNum is passed through unchanged; the pageNumber that reaches
                    // observer.searchResults comes from the reply.
                    WebserviceRequest req = new WebserviceRequest(new SearchRequest(group, value, pageNum), Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                    String data = parser.packWebserviceRequest(req);
                    TransactionProcessor.TransactionV2 t = new TransactionProcessor.TransactionV2(url, data, true, response);
                    // The search type makes parseResults hand the decoded results to
                    // observer.searchResults instead of result(0).
                    t.type = TRANSACTION_TYPE_SEARCH;
                    t.setSocketProperties(WebserviceRequest.getHeaders(true));

                    tp.queueTransaction(t);
                }
            }
        });
    }


    @Override
    public void setBlockContactsRecursive(final int departmentId, final boolean state) {
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public void process() {
                Debug.debug3(8, "LMv2: setBlockContactsRecursive: did=", departmentId, " state=", state);
                // Gated by dndAllowed, which is separate from both management flags.
                if (!dndAllowed) {
                    observer.error(33, "setBlockContactsRecursive");
                } else if (!network.isLowerLayerUp(false)) {
                    observer.error(19, null);
                } else {

                    // state picks the operation name: true sends "blockDepartment" and false sends
                    // "unblockDepartment". The false second argument is what separates this call
                    // from setBlockGroupsRecursive, which uses the same names with true.
                    WebserviceRequest req = new WebserviceRequest(new BlockRequest((state ? "blockDepartment" : "unblockDepartment"), false, departmentId), Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                    String data = parser.packWebserviceRequest(req);
                    TransactionProcessor.TransactionV2 t = new TransactionProcessor.TransactionV2(url, data, true, response);
                    t.type = TRANSACTION_TYPE_NON_SEARCH;
                    t.setSocketProperties(WebserviceRequest.getHeaders(true));

                    tp.queueTransaction(t);
                }
            }
        });
    }


    @Override
    public void setBlockGroupsRecursive(final int departmentId, final boolean state) {
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public void process() {
                Debug.debug3(8, "LMv2: setBlockGroupsRecursive: did=", departmentId, " state=", state);
                if (!dndAllowed) {
                    observer.error(33, "setBlockGroupsRecursive");
                } else if (!network.isLowerLayerUp(false)) {
                    observer.error(19, null);
                } else {

                    // Identical to setBlockContactsRecursive except that the second BlockRequest
                    // argument is true.
                    WebserviceRequest req = new WebserviceRequest(new BlockRequest((state ? "blockDepartment" : "unblockDepartment"), true, departmentId), Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                    String data = parser.packWebserviceRequest(req);
                    TransactionProcessor.TransactionV2 t = new TransactionProcessor.TransactionV2(url, data, true, response);
                    t.type = TRANSACTION_TYPE_NON_SEARCH;
                    t.setSocketProperties(WebserviceRequest.getHeaders(true));

                    tp.queueTransaction(t);
                }
            }
        });
    }


    /**
     * Called from LmResponse.response for every reply. It decodes the body with the platform
     * default charset and parses it. A null parse result goes through processFailure; otherwise
     * the transaction type decides between searchResults and result(0).
     */
    private void parseResults(TransactionProcessor.Transaction transaction, byte[] data) {
        String text = new String(data);
        // This local shadows the shared response field, so from here on response means the parsed
        // reply.
        ListManagementResponse response = null;
        String extra = null;

        Debug.debug1(32, "LMv2: parseResults: ", text);

        try {
            // A parse exception is logged and its text is kept as extra for the failure log. It is
            // not rethrown, so a bad body becomes a failure result instead of escaping into the
            // transaction processor.
            response = parser.parseListManagerResponse(text);
        } catch (Exception e) {
            Debug.exception(e);
            extra = e.toString();
        }

        // A null response covers both a thrown exception and the parser returning null. Example:
        // an exception with no recorded failure leaves code 9, so processFailure(9) gives
        // result(14).
        if (response == null) {
            WebserviceFailureResponse.Failure failure = parser.getLastError();
            int code = FAILURE_UNKNOWN;
            if (failure != null) {
                code = failure.code;
            }
            processFailure(code, extra);
        } else {
            if (transaction.type == TRANSACTION_TYPE_SEARCH) {
                Debug.debug2(32, "LMv2: Got ", response.totalResults, " results");
                // A reply that claims results but has no array is normalized to a total of zero,
                // so the observer never gets a positive count paired with null. Example:
                // totalResults 25 with null results gives searchResults(0, pageNumber, null).
                if (response.totalResults > 0 && response.results == null) {
                    Debug.debug0(2, "LMv2: results array null");
                    response.totalResults = 0;
                } else if (response.results != null) {
                    for (int i = 0; i < response.results.length; i++) {
                        Debug.debug1(32, "LMv2: ", response.results[i].name);
                    }
                }

                // The results array is passed as parsed and may be null when the total is zero or
                // less.
                observer.searchResults(response.totalResults, response.pageNumber, response.results);
            } else {
                // Any parsed non-search reply counts as success, whatever its content.
                observer.result(0);
            }
        }
    }

    /**
     * Maps each listed failure code to one observer result; any other code, including
     * FAILURE_BAD_REQUEST_OBJECT, FAILURE_BAD_REQUEST_PARAM and FAILURE_UNKNOWN, gives 14.
     * Example: code 5 gives result(9), and code 1 gives result(14).
     */
    private void processFailure(int code, String extra) {
        Debug.debug3(1, "LMv2: code: ", code, ": ", extra);

        if (code == FAILURE_NOT_ALLOWED) {
            observer.result(3);
        } else if (code == FAILURE_CONTACT_LIST_FULL) {
            observer.result(7);
        } else if (code == FAILURE_GROUP_LIST_FULL) {
            observer.result(8);
        } else if (code == FAILURE_GROUP_MEMBER_LIST_FULL) {
            observer.result(9);
        } else if (code == FAILURE_INVALID_GROUP_NAME) {
            observer.result(11);
        } else if (code == FAILURE_DUPLICATE_NAME) {
            observer.result(17);
        } else if (code == FAILURE_NO_RESULTS) {
            observer.result(13);
        } else {
            observer.result(14);
        }
    }


    /**
     * Stateless adapter between the transaction processor and this class; each outcome depends
     * only on the transaction and the data or error code passed in.
     */
    private final class LmResponse implements TransactionProcessor.Response {
        @Override
        public void response(TransactionProcessor.Transaction t, byte[] data) {
            // Delegates to the outer parseResults, which reads the transaction type to route the
            // reply.
            ListManagerV2Internal.this.parseResults(t, data);
        }

        @Override
        public void error(TransactionProcessor.Transaction t, int error, String extra) {
            Debug.debug3(1, "LMv2: error: ", error, ": ", extra);
            // Transport error codes: 6 reports nothing to the observer, 3, 4 and 7 collapse to
            // result 2, and every other code becomes 14. Example: error 4 gives result(2), and
            // error 5 gives result(14).
            switch (error) {
                // Only logged, so the caller gets neither a result nor an error for this
                // transaction.
                case 6:
                    break;
                case 3:
                case 4:
                case 7:
                    observer.result(2);
                    break;
                default:
                    observer.result(14);
                    break;
            }
        }
    }
}
