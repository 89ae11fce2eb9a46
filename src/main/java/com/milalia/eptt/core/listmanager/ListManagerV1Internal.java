/*
 * Sends contact, group and search requests to the list management service and reports the outcome
 * to the registered observer. Each public call only enqueues an event. When the event runs it
 * checks the matching permission flag and then the network, reporting error 33 or 19 to the
 * observer and stopping if either fails. Otherwise it builds a Hashtable of URL parameters whose
 * "page" value names the operation and queues a transaction to url with an LmResponse handler.
 * Each reply passes through parseResults, which turns the leading result code into an observer
 * result, or into search entries for code 7 using the shared currentPage. Both url and the flags
 * are read when the event runs, not when the public method is called.
 */
package com.milalia.eptt.core.listmanager;

import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.ListManagementResponse;
import com.milalia.eptt.core.eventqueue.EventQueue;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.transaction.TransactionProcessor;

import java.util.Hashtable;

/**
 *
 * This handles talking to the <b>list management</b> service.  <br>
 * <br>
 * Note: In the Contact Management interface the <code>deleteContacts</code>
 * call is given an array of
 * {@link com.milalia.eptt.core.common.ContactList.Entry} classes, while in the
 * Group Management interface the <code>deleteMembersFromGroup</code> call is
 * given an array of {@link com.milalia.eptt.core.common.GroupMemberList.Entry}
 * classes.  Both only make use of the fully qualified name.
 *
 */

public final class ListManagerV1Internal extends ListManagerInternal {

    /**
     * One handler serves every request other than a search, which gets its own handler carrying
     * its page. All replies are parsed by parseResults whichever call queued them.
     */
    private LmResponse response = new LmResponse();


    public ListManagerV1Internal(EventQueue eventQueue, Network network,
                                    TransactionProcessor tp) {
        super(eventQueue, network, tp);
    }


    //---------------------------------------------------------------------
    //
    // Personal Contact Management
    //
    //---------------------------------------------------------------------


    @Override
    public void addContact(final ListManagementResponse.LmEntry contact) {
        // The work is deferred to the event queue, and the final parameter is captured and read
        // only when process runs.
        eventQueue.enqueue(new EventQueue.Event() {
            public void process() {
                // The permission check comes before the network check, so error 33 is reported
                // even while the network is down.
                if (! contactManagementAllowed) {
                    observer.error(33, "addContact");
                    return;
                }
                if (! network.isLowerLayerUp(false)) {
                    observer.error(19, null);
                    return;
                }

                Hashtable<String, String> urlParams = new Hashtable<>(2);
                urlParams.put("page", "addContact");
                // Only the entry's name is sent; its other fields are not used here.
                urlParams.put("name", contact.name);
                tp.queueTransaction(url, urlParams, response);
            }
        });
    }


    @Override
    public void addContacts(final ListManagementResponse.LmEntry[] contacts) {

        eventQueue.enqueue(new EventQueue.Event() {
            public void process() {
                if (! contactManagementAllowed) {
                    observer.error(33, "addContacts");
                    return;
                }
                if (! network.isLowerLayerUp(false)) {
                    observer.error(19, null);
                    return;
                }

                // Names are joined with commas, so a, b, c becomes "a,b,c". An empty array sends
                // an empty name, and a null array throws a NullPointerException on contacts.length
                // inside process.
                String tmp = "";
                for(int i=0; i<contacts.length; i++) {
                    if(i > 0) {
                        tmp += ",";
                    }
                    tmp += contacts[i].name;
                }

                Hashtable<String, String> urlParams = new Hashtable<>(2);
                // Uses the same page value as addContact; the whole comma-joined list goes as a
                // single name value.
                urlParams.put("page", "addContact");
                urlParams.put("name", tmp);
                tp.queueTransaction(url, urlParams, response);
            }
        });
    }


    @Override
    public void deleteContacts(final ContactList.Entry[] contacts) {
        eventQueue.enqueue(new EventQueue.Event() {
            public void process() {
                if (! contactManagementAllowed) {
                    observer.error(33, "deleteContacts");
                    return;
                }
                if (! network.isLowerLayerUp(false)) {
                    observer.error(19, null);
                    return;
                }

                Hashtable<String, String> urlParams = new Hashtable<>(2);

                String tmp = "";
                for(int i=0; i<contacts.length; i++) {
                    if(i > 0) {
                        tmp += ",";
                    }
                    // Deletion uses each entry's fully qualified name, not its plain name.
                    tmp += contacts[i].getFullyQualifiedName();
                }

                urlParams.put("page", "deleteContact");
                urlParams.put("name", tmp);
                tp.queueTransaction(url, urlParams, response);
            }
        });
    }


    //---------------------------------------------------------------------
    //
    // Group Management
    //
    //---------------------------------------------------------------------


    @Override
    public void createPersonalGroup(final String name, final ContactList.Entry[] contacts) {

        eventQueue.enqueue(new EventQueue.Event() {
            public void process() {
                if (! groupManagementAllowed) {
                    observer.error(33, "createPersonalGroup");
                    return;
                }
                if (! network.isLowerLayerUp(false)) {
                    observer.error(19, null);
                    return;
                }

                Hashtable<String, String> urlParams = new Hashtable<>(3);
                urlParams.put("page", "createPersonalGroup");
                urlParams.put("name", name);
                // The members parameter is added only for a non-empty array, so null or empty
                // contacts create the group with just its name.
                if (contacts != null && contacts.length > 0) {

                    String tmp = "";
                    for(int i=0; i<contacts.length; i++) {
                        if(i > 0) {
                            tmp += ",";
                        }
                        tmp += contacts[i].getFullyQualifiedName();
                    }

                    urlParams.put("members", tmp);
                }
                tp.queueTransaction(url, urlParams, response);
            }
        });
    }


    @Override
    public void createMemberGroup(final String name, final ContactList.Entry[] contacts) {

        eventQueue.enqueue(new EventQueue.Event() {
            public void process() {
                if (! groupManagementAllowed) {
                    observer.error(33, "createMemberGroup");
                    return;
                }
                if (! network.isLowerLayerUp(false)) {
                    observer.error(19, null);
                    return;
                }

                Hashtable<String, String> urlParams = new Hashtable<>(3);
                urlParams.put("page", "createMemberGroup");
                urlParams.put("name", name);

                // Same rule as createPersonalGroup: no members parameter unless at least one
                // contact is given.
                if (contacts != null && contacts.length > 0) {

                    String tmp = "";
                    for(int i=0; i<contacts.length; i++) {
                        if(i > 0) {
                            tmp += ",";
                        }
                        tmp += contacts[i].getFullyQualifiedName();
                    }
                    urlParams.put("members", tmp);
                }
                tp.queueTransaction(url, urlParams, response);
            }
        });
    }


    @Override
    public void addGroup(final ListManagementResponse.LmEntry group) {
        eventQueue.enqueue(new EventQueue.Event() {
            public void process() {
                if (! groupManagementAllowed) {
                    observer.error(33, "addGroup");
                    return;
                }
                if (! network.isLowerLayerUp(false)) {
                    observer.error(19, null);
                    return;
                }

                Hashtable<String, String> urlParams = new Hashtable<>(3);
                urlParams.put("page", "addGroup");
                urlParams.put("name", group.name);
                // The members value is the processor's own username, so the new group is requested
                // with this user as its only member.
                urlParams.put("members", tp.getUsername());
                tp.queueTransaction(url, urlParams, response);
            }
        });
    }


    @Override
    public void addMembersToGroup(final GroupList.Entry group, final ContactList.Entry[] contacts) {
        eventQueue.enqueue(new EventQueue.Event() {
            public void process() {
                if (! groupManagementAllowed) {
                    observer.error(33, "addMembersToGroup");
                    return;
                }
                if (! network.isLowerLayerUp(false)) {
                    observer.error(19, null);
                    return;
                }
                Hashtable<String, String> urlParams = new Hashtable<>(3);
                urlParams.put("page", "addContactsToGroup");
                urlParams.put("name", group.getFullyQualifiedName());

                // Our own username goes first in the member list
                if ((contacts != null) && (contacts.length > 0)) {
                    // With username "me" and contacts a and b, members becomes "me,a,b". When
                    // contacts is null or empty no members parameter is sent, so the username is
                    // not sent either.
                    String tmp = "";

                    tmp += tp.getUsername();
                    tmp += ",";

                    for(int i=0; i<contacts.length; i++) {
                        if(i > 0) {
                            tmp += ",";
                        }
                        tmp += contacts[i].getFullyQualifiedName();
                    }

                    urlParams.put("members", tmp);
                }
                tp.queueTransaction(url, urlParams, response);
            }
        });
    }


    @Override
    public void hideGroup(final GroupList.Entry group) {
        eventQueue.enqueue(new EventQueue.Event() {
            public void process() {
                if (! groupManagementAllowed) {
                    observer.error(33, "hideGroup");
                    return;
                }
                if (! network.isLowerLayerUp(false)) {
                    observer.error(19, null);
                    return;
                }

                Hashtable<String, String> urlParams = new Hashtable<>(2);
                // Hiding uses its own page value and sends only the group's fully qualified name.
                urlParams.put("page", "groupVisibleOff");
                urlParams.put("name", group.getFullyQualifiedName());
                tp.queueTransaction(url, urlParams, response);
            }
        });
    }


    @Override
    public void removeGroup(final GroupList.Entry group) {

        eventQueue.enqueue(new EventQueue.Event() {
            public void process() {
                if (! groupManagementAllowed) {
                    observer.error(33, "removeGroup");
                    return;
                }
                if (! network.isLowerLayerUp(false)) {
                    observer.error(19, null);
                    return;
                }

                Hashtable<String, String> urlParams = new Hashtable<>(2);
                // removeGroup and deleteGroup build the same parameters and differ only in the
                // page value.
                urlParams.put("page", "removeGroup");
                urlParams.put("name", group.getFullyQualifiedName());
                tp.queueTransaction(url, urlParams, response);
            }
        });
    }


    @Override
    public void deleteGroup(final GroupList.Entry group) {
        eventQueue.enqueue(new EventQueue.Event() {
            public void process() {
                if (! groupManagementAllowed) {
                    observer.error(33, "deleteGroup");
                    return;
                }
                if (! network.isLowerLayerUp(false)) {
                    observer.error(19, null);
                    return;
                }

                Hashtable<String, String> urlParams = new Hashtable<>(2);
                urlParams.put("page", "deleteGroup");
                urlParams.put("name", group.getFullyQualifiedName());
                tp.queueTransaction(url, urlParams, response);
            }
        });
    }


    @Override
    public void deleteMembersFromGroup(final GroupList.Entry group, final GroupMemberList.Entry[] members) {
        eventQueue.enqueue(new EventQueue.Event() {
            public void process() {
                if (! groupManagementAllowed) {
                    observer.error(33, "deleteMembersFromGroup");
                    return;
                }
                if (! network.isLowerLayerUp(false)) {
                    observer.error(19, null);
                    return;
                }

                Hashtable<String, String> urlParams = new Hashtable<>(3);
                // All members go in one request as a comma-joined list of fully qualified names;
                // with none, only the group name is sent.
                urlParams.put("page", "deleteMemberFromGroupMultiple");
                urlParams.put("name", group.getFullyQualifiedName());

                if (members != null && members.length > 0) {

                    String tmp = "";
                    for(int i=0; i<members.length; i++) {
                        if(i > 0) {
                            tmp += ",";
                        }
                        tmp += members[i].getFullyQualifiedName();
                    }
                    urlParams.put("members", tmp);
                }
                tp.queueTransaction(url, urlParams, response);
            }
        });
    }


    //---------------------------------------------------------------------
    //
    // Search Functions
    //
    //---------------------------------------------------------------------


    @Override
    public void search(final boolean group, final String value, final int pageNum) {
        eventQueue.enqueue(new EventQueue.Event() {
            public void process() {
                // Group searches need group management and contact searches need contact
                // management, so one flag can block one kind of search and not the other.
                if ((group && ! groupManagementAllowed)
                    || (! group && ! contactManagementAllowed)) {
                    observer.error(33, "search");
                    return;
                }
                if (! network.isLowerLayerUp(false)) {
                    observer.error(19, null);
                    return;
                }

                Hashtable<String, String> urlParams = new Hashtable<>(4);

                if (group) {
                    urlParams.put("page", "searchGroups");
                }
                else {
                    urlParams.put("page", "searchContacts");
                }
                // The page size of 1000 is also hard-coded in parseSearchResults for page counts
                // and slot limits, so both places must change together.
                urlParams.put("itemsPerPage", Integer.toString(1000));

                // The interface uses base 1 while the request uses base 0
                currentPage = pageNum;
                // Page 1 is sent as "0". The search's own handler sets currentPage to this page
                // when its reply arrives, before parseSearchResults uses it.
                int p = pageNum - 1;
                urlParams.put("pageNumber", Integer.toString(p));

                urlParams.put("name", value);

                // Unlike the shared response handler, each search gets a new handler holding its
                // own page. When several searches are in flight, each reply restores the page that
                // was requested with it.
                tp.queueTransaction(url, urlParams, new LmResponse(pageNum));
            }
        });
    }

    @Override
    public void setBlockContactsRecursive(final int departmentId, final boolean state) {
        // Only supported by V2
        eventQueue.enqueue(new EventQueue.Event() {
            public void process() {
                // No request is sent and both arguments are ignored. The error still goes through
                // the queue so it reaches the observer on the same path as other results.
                observer.error(49, "requires V2");
            }            
        });
    }


    @Override
    public void setBlockGroupsRecursive(final int departmentId, final boolean state) {
        // Only supported by V2
        eventQueue.enqueue(new EventQueue.Event() {
            public void process() {
                observer.error(49, "requires V2");
            }            
        });
    }

    /**
     * Reads the numeric code at the start of the reply, maps it to an observer result code, and
     * passes the rest of the text to parseSearchResults for code 7.
     */
    private void parseResults(byte[] data) {
        String d = Helpers.byteArrayToString(data);
        // Stays -1 when the code cannot be parsed, and -1 falls to the default branch, which
        // reports 4.
        int result = -1;

        Debug.debug1(8, "LMv1: Result len: ", String.valueOf(d.length()));
        Debug.debug1(32, "LMv1: Result data: ", d);

        // The result code ends at the first ':', ' ', '\r' or '\n'
        int index = d.indexOf(':');
        int tmp = d.indexOf(' ');
        // A space, CR or LF is used only when it is past position 0 and earlier than the current
        // choice. For "12 ok:x", the ':' at 5 is replaced by the space at 2, giving code "12". A
        // ':' at position 0 is kept as found, which yields an empty code string.
        if(tmp > 0 && (tmp < index || index < 0)) {
            index = tmp;
        }
        tmp = d.indexOf('\r');
        if(tmp > 0 && (tmp < index || index < 0)) {
            index = tmp;
        }
        tmp = d.indexOf('\n');
        if(tmp > 0 && (tmp < index || index < 0)) {
            index = tmp;
        }
        // A reply with none of the four delimiters, such as "5", reports 14 without trying to
        // parse a number.
        if(index < 0) {
            Debug.debug0(2, "LMv1: Could not find result code");

            observer.result(14);
            return;
        }
        Debug.debug3(8, "LMv1: Index: ", Integer.toString(index), ", substring: ", d.substring(0, index));

        // Parse out the result code
        try {
            // Any non-digit in the prefix, including an empty prefix, makes parseInt throw; the
            // exception is only logged and result remains -1.
            result = Integer.parseInt(d.substring(0, index));
        }
        catch(NumberFormatException e) {
            Debug.debug1(2, "LMv1: ", e.toString());
        }

        Debug.debug1(8, "LMv1: Result Code: ", Integer.toString(result));

        // Several server codes collapse onto one observer code, for example 1, 2 and 4 all report
        // 0. Any code not listed, including -1, reports 4.
        switch(result) {
            case 1:
            case 2:
            case 4:
            case 5:
            case 9:
            case 11:
            case 13:
            case 15:
            case 17:
            case 19:
            case 34:
            case 35:
            case 40:
                observer.result(0);
                break;
            case 7: // Search results
                // Everything after the delimiter is passed on. For "7\n2\nann:Ann\tbob:Bob\t" the
                // index is 1, so the search parser receives "2\nann:Ann\tbob:Bob\t".
                parseSearchResults(d.substring(index + 1));
                break;
            case 8:
                observer.result(13);
                break;
            case 10:
            case 12:
            case 14:
            case 16:
            case 18:
            case 20:
            case 21:
                observer.result(3);
                break;
            case 22:
                observer.result(9);
                break;
            case 23:
                observer.result(7);
                break;
            case 24:
                observer.result(11);
                break;
            case 25:
                observer.result(8);
                break;
            case 26:
                Debug.debug0(2, "Authentication Problem");
                observer.result(2);
                break;
            case 29:
                observer.result(12);
                break;
            case 32:
                observer.result(10);
                break;
            case 33:
                observer.result(15);
                break;
            case 38:
                observer.result(16);
                break;
            case 47:
                observer.result(17);
                break;
            default:
                observer.result(4);
                break;
        }
    }


    /**
     * Parses the count line, then up to one page of name:description pairs, and calls
     * searchResults exactly once on every path. Failures before any entry is parsed report 0, 0
     * and null.
     */
    private void parseSearchResults(String results) {
        // Expects the search results as
        // <search results count>
        // or <search results count><'\n'><userid><':'><userdescription><'\t'>...<userid><':'><userdescription><'\t'>

        int count;

        if(results == null) {
            observer.searchResults(0, 0, null);
            return;
        }

        // The first newline ends the count. It also becomes the starting position for the entry
        // loop below.
        int index = results.indexOf('\n');
        if(index < 0) {
            Debug.debug0(2, "LMv1: Could not find result count delimeter");
            observer.searchResults(0, 0, null);
            return;
        }

        // A count of zero or less is reported the same way as a malformed reply, as 0, 0 and null,
        // so the observer cannot tell "no matches" from an error.
        count = Integer.parseInt(results.substring(0, index));
        Debug.debug1(8, "LMv1: Result count: ", Integer.toString(count));
        if(count <= 0) {
            Debug.debug1(2, "LMv1: Results size error: ", Integer.toString(count));
            observer.searchResults(0, 0, null);
            return;
        }

        // Calculate total pages
        int totalPages = (count / 1000) + ((count % 1000) > 0 ? 1 : 0);
        // totalPages is only used for logging. For example, 2500 results give 2 full pages plus 1
        // for the remainder, so 3.
        Debug.debug5(8, "LMv1: pages: ", Integer.toString(totalPages), ", results: ", Integer.toString(count), ", results/page: ", Integer.toString(1000));

        // On the last page we may have less than a full slates worth of
        // results so use the remainder to determine how many elements to
        // add to the slate
        int max = count - ((currentPage - 1) * 1000);
        // max is the number of entries expected on currentPage. With 2500 results, page 1 gives
        // 2500 and is capped to 1000, while page 3 gives 2500 - 2000 = 500.
        if(max > 1000) {
            Debug.debug3(8, "LMv1: Reduce max ", Integer.toString(max), " -> ", Integer.toString(1000));
            max = 1000;
        }
        // A page past the end, such as page 4 of 2500 results, gives a negative value. This is
        // clamped to 0, so an empty array is reported along with the count.
        if(max < 0) {
            max = 0;
        }

        // The array is sized to the expected count before parsing, so a reply with fewer pairs
        // than expected leaves trailing slots null.
        ListManagementResponse.LmEntry[] entries = new ListManagementResponse.LmEntry[max];

        int curloc;
        int actual;
        // Each pass starts just after the previous delimiter, which is the count's newline the
        // first time and a tab after that. It reads the name up to the next ':' and then skips the
        // description up to the next tab. Tracing "2\nann:Ann\tbob:Bob\t" gives names "ann" and
        // "bob" and ends when actual reaches max.
        for(actual=0; (index > 0) && (index < results.length()) && actual < max; actual++) {
            curloc = index + 1;
            index = results.indexOf(':', curloc);
            if(index < 0) {
                if(actual > 0) {
                    // parsing error, but we got at least one to save off
                    Debug.debug7(8, "LMv1: SearchResults: Page ", Integer.toString(currentPage), "/", Integer.toString(totalPages), ", Count ", Integer.toString(actual), "/", Integer.toString(count));
                    // Partial results are reported with the full server count, and slots from
                    // actual onward are still null.
                    observer.searchResults(count, currentPage, entries);
                }
                else {
                    Debug.debug0(2, "LMv1: Could not find username");
                    observer.searchResults(0, 0, null);
                }
                return;
            }
            entries[actual] = new ListManagementResponse.LmEntry();
            // The id is always 0 and the description is not stored; only the name is kept.
            entries[actual].id = 0;
            entries[actual].name = results.substring(curloc, index);
            Debug.debug3(32, "LMv1: Name ", Integer.toString(actual), ": ", entries[actual].name);

            curloc = index + 1;
            // The character with code 9 is a tab, which ends each description.
            index = results.indexOf((char) 9, curloc);
            if(index < 0) {
                if(actual > 0) {
                    // parsing error, but we got at least one to save off
                    Debug.debug7(8, "LMv1: SearchResults: Page ", Integer.toString(currentPage), "/", Integer.toString(totalPages), ", Count ", Integer.toString(actual), "/", Integer.toString(count));
                    observer.searchResults(count, currentPage, entries);
                }
                else {
                    Debug.debug0(2, "LMv1: Could not find description");
                    observer.searchResults(0, 0, null);
                }
                return;
            }
            Debug.debug5(8, "LMv1: loc: ", Integer.toString(index), ", ", Integer.toString(actual), ", ", Integer.toString(count));
        }

        Debug.debug7(8, "LMv1: SearchResults: Page ", Integer.toString(currentPage), "/", Integer.toString(totalPages), ", Count ", Integer.toString(actual), "/", Integer.toString(count));
        // This is reached only after max entries are parsed, because every earlier exit returns.
        // Every slot is therefore filled, and with max 0 an empty array is sent.
        observer.searchResults(count, currentPage, entries);
    }


    //---------------------------------------------------------------------
    //
    // Response Handlers
    //
    //---------------------------------------------------------------------


    private final class LmResponse implements TransactionProcessor.Response {
        /**
         * Null for the shared handler used by non-search requests; otherwise the page the search
         * asked for.
         */
        private final Integer page;

        LmResponse() {
            this(null);
        }

        LmResponse(Integer page) {
            this.page = page;
        }

        @Override
        public void response(TransactionProcessor.Transaction t, byte[] data) {
            if (page != null) {
                // currentPage is set just before parsing so that parseSearchResults sizes and
                // labels this reply by its own page. Handlers with no page leave currentPage
                // unchanged.
                currentPage = page;
            }
            parseResults(data);
        }

        @Override
        public void error(TransactionProcessor.Transaction t, int type, String errorMessage) {
            // Error 6 is not reported to the observer
            if (type != 6) {
                // Transport error types are translated to observer result codes, and type 6
                // produces no callback at all.
                observer.result(handleTransactionError(type));
            }
        }

        /**
         * Types 3, 4 and 7 report 2, type 5 reports 13, and every other type reports 14.
         */
        private int handleTransactionError( int type) {
            switch (type) {
                case 3:
                case 4:
                case 7:
                    return 2;
                case 5:
                    return 13;
                default:
                    return 14;
            }
        }
    }
}
