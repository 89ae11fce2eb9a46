/*
 * Turns each list-management call into a keyed text request for the legacy server. The public
 * method only enqueues an event; when the dispatcher runs it, the event checks the feature flag
 * for contacts or groups, then whether the network's lower layer is up, then builds a Hashtable
 * whose "page" key names the server operation. The request goes to serviceUrl through the
 * transaction processor, and failures before sending are reported to the observer as error codes.
 * Search replies get their own handler, which records the requested page in the shared page field
 * before parsing; the two blocking methods only report an error.
 */
package com.milalia.eptt.core.list;

import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.ListManagementResponse;
import com.milalia.eptt.core.eventqueue.EventQueue;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.transaction.TransactionProcessor;

import java.util.Hashtable;

/**
 * List manager for the legacy text protocol. Every operation is queued on the dispatcher, so the
 * enabled flags and network state are checked when the event runs, not when the method is called.
 * All requests other than a search share one response handler, which reports through the
 * current observer.
 */
public final class LegacyListManager extends BaseListManager {
    /**
     * One handler serves every request other than a search, whose handler first stores its page.
     */
    private LegacyResponseHandler responseHandler = new LegacyResponseHandler(this);

    /**
     * Field initializers run after super returns, so responseHandler is built with this instance
     * once dispatcher, network and sender are already stored.
     */
    public LegacyListManager(EventQueue dispatcher, Network network, TransactionProcessor sender) {
        super(dispatcher, network, sender);
    }

    /**
     * The contact reference is captured, not its name, so contact.name is read only when the event
     * runs, and a name changed between the call and processing is what gets sent.
     */
    @Override
    public final void addContact(final ListManagementResponse.LmEntry contact) {
        this.dispatcher.enqueue(new EventQueue.Event() {
            @Override
            public final void process() {
                // The flag is read inside the event, so setContactsEnabled called after addContact
                // but before the queue runs still decides the outcome.
                if (contactsEnabled) {
                    // With the lower layer down the request is not sent and error 19 is reported
                    // with no name.
                    if (!network.isLowerLayerUp(false)) {
                        observer.error(19, null);
                        return;
                    }
                    // Capacity 2 matches the two keys put below.
                    Hashtable<String, String> req = new Hashtable<>(2);
                    req.put("page", "addContact");
                    // Hashtable rejects null values, so a null contact name throws here instead of
                    // sending.
                    req.put("name", contact.name);
                    // serviceUrl is also read at run time, so a URL set after the call but before
                    // processing is the one used.
                    sender.addTransaction(serviceUrl, req, responseHandler);
                    // This return keeps the error 33 call below from also being reported after a
                    // request was sent.
                    return;
                }
                // A disabled contacts feature reports error 33 with the operation name as its
                // second argument.
                observer.error(33, "addContact");
            }
        });
    }

    /**
     * Unlike the group member operations, no null check guards contacts, so a null array throws at
     * contacts.length when the event runs.
     */
    @Override
    public final void addContacts(final ListManagementResponse.LmEntry[] contacts) {
        this.dispatcher.enqueue(new EventQueue.Event() {
            @Override
            public final void process() {
                if (contactsEnabled) {
                    if (!network.isLowerLayerUp(false)) {
                        observer.error(19, null);
                        return;
                    }
                    // Names are joined with commas without escaping: names "a" and "b" give "a,b".
                    // An empty array sends an empty name.
                    String names = "";
                    for (int i = 0; i < contacts.length; i++) {
                        if (i > 0) {
                            names = names + ",";
                        }
                        // String concatenation turns a null name into the text null inside the
                        // joined value.
                        names = names + contacts[i].name;
                    }
                    Hashtable<String, String> req = new Hashtable<>(2);
                    // Uses the same server page as the single addContact, passing several names in
                    // one comma-separated value.
                    req.put("page", "addContact");
                    req.put("name", names);
                    sender.addTransaction(serviceUrl, req, responseHandler);
                    return;
                }
                // Each error 33 call passes its own method name, so observers can tell which
                // disabled operation was refused.
                observer.error(33, "addContacts");
            }
        });
    }

    /**
     * Removes several contacts in one request; as with addContacts, a null array throws when the
     * event runs.
     */
    @Override
    public final void deleteContacts(final ContactList.Entry[] contacts) {
        this.dispatcher.enqueue(new EventQueue.Event() {
            @Override
            public final void process() {
                if (contactsEnabled) {
                    if (!network.isLowerLayerUp(false)) {
                        observer.error(19, null);
                        return;
                    }
                    Hashtable<String, String> req = new Hashtable<>(2);
                    String names = "";
                    for (int i = 0; i < contacts.length; i++) {
                        if (i > 0) {
                            names = names + ",";
                        }
                        // Deletion identifies contacts by fully qualified name, while adds use
                        // LmEntry.name.
                        names = names + contacts[i].getFullyQualifiedName();
                    }
                    // The server page is named in the singular even though the name value may hold
                    // several comma-separated names.
                    req.put("page", "deleteContact");
                    req.put("name", names);
                    sender.addTransaction(serviceUrl, req, responseHandler);
                    return;
                }
                observer.error(33, "deleteContacts");
            }
        });
    }

    /**
     * Builds a request with page, name and optional members, so the Hashtable is sized for three
     * keys.
     */
    @Override
    public final void createPersonalGroup(final String name, final ContactList.Entry[] contacts) {
        this.dispatcher.enqueue(new EventQueue.Event() {
            @Override
            public final void process() {
                // Group operations depend only on groupsEnabled, not contactsEnabled.
                if (groupsEnabled) {
                    if (!network.isLowerLayerUp(false)) {
                        observer.error(19, null);
                        return;
                    }
                    Hashtable<String, String> req = new Hashtable<>(3);
                    req.put("page", "createPersonalGroup");
                    // Hashtable rejects null values, so a null group name throws here.
                    req.put("name", name);
                    // The members parameter is left out entirely when contacts is null or empty.
                    if (contacts != null && contacts.length > 0) {
                        String members = "";
                        int i = 0;
                        while (i < contacts.length) {
                            if (i > 0) {
                                members = members + ",";
                            }
                            // Contacts with fully qualified names "x" and "y" give the members
                            // value "x,y".
                            members = members + contacts[i].getFullyQualifiedName();
                            i++;
                        }
                        req.put("members", members);
                    }
                    sender.addTransaction(serviceUrl, req, responseHandler);
                    return;
                }
                observer.error(33, "createPersonalGroup");
            }
        });
    }

    /**
     * Same request shape as createPersonalGroup; only the page value "createMemberGroup" tells the
     * server which kind of group to create.
     */
    @Override
    public final void createMemberGroup(final String name, final ContactList.Entry[] contacts) {
        this.dispatcher.enqueue(new EventQueue.Event() {
            @Override
            public final void process() {
                if (groupsEnabled) {
                    if (!network.isLowerLayerUp(false)) {
                        observer.error(19, null);
                        return;
                    }
                    Hashtable<String, String> req = new Hashtable<>(3);
                    req.put("page", "createMemberGroup");
                    req.put("name", name);
                    if (contacts != null && contacts.length > 0) {
                        String members = "";
                        int i = 0;
                        while (i < contacts.length) {
                            if (i > 0) {
                                members = members + ",";
                            }
                            members = members + contacts[i].getFullyQualifiedName();
                            i++;
                        }
                        req.put("members", members);
                    }
                    sender.addTransaction(serviceUrl, req, responseHandler);
                    return;
                }
                observer.error(33, "createMemberGroup");
            }
        });
    }

    /**
     * Takes an LmEntry, as returned by search, and sends its plain name, while the other group
     * operations send a GroupList entry's fully qualified name.
     */
    @Override
    public final void addGroup(final ListManagementResponse.LmEntry group) {
        this.dispatcher.enqueue(new EventQueue.Event() {
            @Override
            public final void process() {
                if (groupsEnabled) {
                    if (!network.isLowerLayerUp(false)) {
                        observer.error(19, null);
                        return;
                    }
                    Hashtable<String, String> req = new Hashtable<>(3);
                    req.put("page", "addGroup");
                    req.put("name", group.name);
                    // The new group's only member sent is the current user.
                    req.put("members", sender.getUsername());
                    // getUsername is read when the event runs, so the member sent is whoever the
                    // sender reports at that moment.
                    sender.addTransaction(serviceUrl, req, responseHandler);
                    return;
                }
                observer.error(33, "addGroup");
            }
        });
    }

    /**
     * Adds contacts to an existing group, identified by its fully qualified name, in one request.
     */
    @Override
    public final void addMembersToGroup(final GroupList.Entry group, final ContactList.Entry[] contacts) {
        this.dispatcher.enqueue(new EventQueue.Event() {
            @Override
            public final void process() {
                if (groupsEnabled) {
                    if (!network.isLowerLayerUp(false)) {
                        observer.error(19, null);
                        return;
                    }
                    Hashtable<String, String> req = new Hashtable<>(3);
                    // The server page is "addContactsToGroup", not the method's name.
                    req.put("page", "addContactsToGroup");
                    req.put("name", group.getFullyQualifiedName());
                    if (contacts != null && contacts.length > 0) {
                        // The current user is put first in the member list: user "me" with
                        // contacts "a" and "b" sends "me,a,b". Nothing is sent for members when
                        // contacts is null or empty.
                        String members = "" + sender.getUsername();
                        // Appending the comma here means the loop's i > 0 rule still leaves
                        // exactly one separator between the user and the first contact.
                        String str = members + ",";
                        int i = 0;
                        while (i < contacts.length) {
                            if (i > 0) {
                                str = str + ",";
                            }
                            str = str + contacts[i].getFullyQualifiedName();
                            i++;
                        }
                        req.put("members", str);
                    }
                    sender.addTransaction(serviceUrl, req, responseHandler);
                    return;
                }
                observer.error(33, "addMembersToGroup");
            }
        });
    }

    /**
     * Sends the group's fully qualified name to the "groupVisibleOff" page.
     */
    @Override
    public final void hideGroup(final GroupList.Entry group) {
        this.dispatcher.enqueue(new EventQueue.Event() {
            @Override
            public final void process() {
                if (groupsEnabled) {
                    if (!network.isLowerLayerUp(false)) {
                        observer.error(19, null);
                        return;
                    }
                    Hashtable<String, String> req = new Hashtable<>(2);
                    req.put("page", "groupVisibleOff");
                    req.put("name", group.getFullyQualifiedName());
                    sender.addTransaction(serviceUrl, req, responseHandler);
                    return;
                }
                observer.error(33, "hideGroup");
            }
        });
    }

    /**
     * Same request shape as hideGroup and deleteGroup; only the page value differs.
     */
    @Override
    public final void removeGroup(final GroupList.Entry group) {
        this.dispatcher.enqueue(new EventQueue.Event() {
            @Override
            public final void process() {
                if (groupsEnabled) {
                    if (!network.isLowerLayerUp(false)) {
                        observer.error(19, null);
                        return;
                    }
                    Hashtable<String, String> req = new Hashtable<>(2);
                    req.put("page", "removeGroup");
                    req.put("name", group.getFullyQualifiedName());
                    sender.addTransaction(serviceUrl, req, responseHandler);
                    return;
                }
                observer.error(33, "removeGroup");
            }
        });
    }

    /**
     * Distinguished from removeGroup solely by the page value "deleteGroup".
     */
    @Override
    public final void deleteGroup(final GroupList.Entry group) {
        this.dispatcher.enqueue(new EventQueue.Event() {
            @Override
            public final void process() {
                if (groupsEnabled) {
                    if (!network.isLowerLayerUp(false)) {
                        observer.error(19, null);
                        return;
                    }
                    Hashtable<String, String> req = new Hashtable<>(2);
                    req.put("page", "deleteGroup");
                    req.put("name", group.getFullyQualifiedName());
                    sender.addTransaction(serviceUrl, req, responseHandler);
                    return;
                }
                observer.error(33, "deleteGroup");
            }
        });
    }

    /**
     * Removes members, identified by fully qualified name, from the named group in one request.
     */
    @Override
    public final void deleteMembersFromGroup(final GroupList.Entry group, final GroupMemberList.Entry[] members) {
        this.dispatcher.enqueue(new EventQueue.Event() {
            @Override
            public final void process() {
                if (groupsEnabled) {
                    if (!network.isLowerLayerUp(false)) {
                        observer.error(19, null);
                        return;
                    }
                    Hashtable<String, String> req = new Hashtable<>(3);
                    req.put("page", "deleteMemberFromGroupMultiple");
                    req.put("name", group.getFullyQualifiedName());
                    // With null or empty members the request carries only the group name.
                    if (members != null && members.length > 0) {
                        String s = "";
                        int i = 0;
                        while (i < members.length) {
                            if (i > 0) {
                                s = s + ",";
                            }
                            s = s + members[i].getFullyQualifiedName();
                            i++;
                        }
                        req.put("members", s);
                    }
                    sender.addTransaction(serviceUrl, req, responseHandler);
                    return;
                }
                observer.error(33, "deleteMembersFromGroup");
            }
        });
    }

    /**
     * The page parameter shadows the inherited page field; inside the reply handler, plain page is
     * this captured argument and LegacyListManager.this.page is the field.
     */
    @Override
    public final void search(final boolean isGroup, final String prefix, final int page) {
        this.dispatcher.enqueue(new EventQueue.Event() {
            @Override
            public final void process() {
                // Group searches need groupsEnabled; contact searches need contactsEnabled.
                if (!(isGroup && !groupsEnabled) && (isGroup || contactsEnabled)) {
                    if (!network.isLowerLayerUp(false)) {
                        observer.error(19, null);
                        return;
                    }
                    // Capacity 4 covers page, itemsPerPage, pageNumber and name.
                    Hashtable<String, String> req = new Hashtable<>(4);
                    if (isGroup) {
                        req.put("page", "searchGroups");
                    } else {
                        req.put("page", "searchContacts");
                    }
                    // The page size of 1000 must match the 1000 used to page results in
                    // LegacyResponseHandler.
                    req.put("itemsPerPage", Integer.toString(1000));
                    // The caller's page is one-based and the server's is zero-based: page 1 is
                    // sent as "0".
                    req.put("pageNumber", Integer.toString(page - 1));
                    // A null prefix throws here, because Hashtable rejects null values.
                    req.put("name", prefix);
                    // The reply's own handler stores this search's page before the shared code
                    // reads it, so results are labelled with the page they answer.
                    sender.addTransaction(serviceUrl, req, new LegacyResponseHandler(LegacyListManager.this) {
                        @Override
                        public void onResponse(TransactionProcessor.Transaction transaction, byte[] response) {
                            // The field is set when this reply arrives, not when the search is
                            // queued, so it holds the page of the reply now being parsed.
                            LegacyListManager.this.page = page;
                            // The inherited onResponse parses the text and calls the observer,
                            // reading the page just stored.
                            super.onResponse(transaction, response);
                        }
                    });
                    return;
                }
                observer.error(33, "search");
            }
        });
    }

    /**
     * No feature flag or network check comes before the error, so it is reported even when
     * contacts are disabled or the lower layer is down.
     */
    @Override
    public final void setBlockContactsRecursive(int count, boolean doWalk) {
        this.dispatcher.enqueue(new EventQueue.Event() {
            @Override
            public final void process() {
                // The legacy protocol has no blocking; the arguments are ignored and error 49 is
                // always reported through the queue.
                observer.error(49, "requires V2");
            }
        });
    }

    /**
     * Behaves like setBlockContactsRecursive for groups: arguments ignored, no flag or network
     * check, error 49 reported on the dispatcher.
     */
    @Override
    public final void setBlockGroupsRecursive(int count, boolean doWalk) {
        this.dispatcher.enqueue(new EventQueue.Event() {
            @Override
            public final void process() {
                observer.error(49, "requires V2");
            }
        });
    }
}
