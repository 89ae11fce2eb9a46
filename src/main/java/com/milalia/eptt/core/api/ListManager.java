/*
 * Declares list operations on contacts and groups: adding and deleting contacts; creating, adding,
 * hiding, removing or deleting groups; changing group members; searching; and setting favorites or
 * recursive blocking. Every request method returns void, so outcomes arrive only through a
 * registered Observer.
 */
package com.milalia.eptt.core.api;

import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.ListManagementResponse;

public interface ListManager {
    interface Observer {
        /**
         * Errors come with their ErrorCode; the other outcomes are keyed by requestId rather than
         * returned, so one observer can tell several requests apart.
         */
        void error(int errorCode, String errorText);

        void result(int requestId);

        void searchResults(int requestId, int totalResults, ListManagementResponse.LmEntry[] results);
    }

    void registerObserver(Observer o);

    void addContact(ListManagementResponse.LmEntry contact);

    void addContacts(ListManagementResponse.LmEntry[] contacts);

    void deleteContacts(ContactList.Entry[] contacts);

    void createPersonalGroup(String name, ContactList.Entry[] members);

    void createMemberGroup(String name, ContactList.Entry[] members);

    void addGroup(ListManagementResponse.LmEntry addGroup);

    void addMembersToGroup(GroupList.Entry group, ContactList.Entry[] members);

    void hideGroup(GroupList.Entry group);

    void removeGroup(GroupList.Entry group);

    void deleteGroup(GroupList.Entry group);

    void deleteMembersFromGroup(GroupList.Entry group, GroupMemberList.Entry[] members);

    /**
     * Returns nothing directly. Matches come back through the observer's searchResults, which
     * reports a total count alongside the entries.
     */
    void search(boolean forward, String text);

    void setBlockContactsRecursive(int version, boolean recursive);

    void setBlockGroupsRecursive(int version, boolean recursive);

    void setFavoriteContact(int id, boolean favorite);

    void setFavoriteGroup(int id, boolean favorite);

    int getVersion();
}
