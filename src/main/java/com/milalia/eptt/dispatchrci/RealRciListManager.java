/*
 * Implements ListManager2 by forwarding contact and group list changes, searches, blocking and
 * favorites to the core ListManager, one core call per method. It keeps no state beyond that
 * reference. Most arguments pass through unchanged. The favorite setters pass only the entry's id,
 * and search forwards exact and keyword only.
 */
package com.milalia.eptt.dispatchrci;

import com.milalia.eptt.rci.ListManagementNotifier;
import com.milalia.eptt.rci.ListManager2;
import com.milalia.eptt.core.api.ListManager;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.ListManagementResponse;

public class RealRciListManager implements ListManager2 {
    /**
     * Set once in the constructor; every forwarding method below goes through it.
     */
    private final ListManager listManager;

    public RealRciListManager(ListManager _listManager) {
        listManager = _listManager;
    }

    @Override
    public void addContact(ListManagementResponse.LmEntry _newContact) {
        listManager.addContact(_newContact);
    }

    @Override
    public void addContacts(ListManagementResponse.LmEntry[] _newContacts) {
        listManager.addContacts(_newContacts);
    }

    @Override
    public void deleteContacts(ContactList.Entry[] _contactsToDelete) {
        listManager.deleteContacts(_contactsToDelete);
    }

    @Override
    public void createPersonalGroup(String _groupName, ContactList.Entry[] _contactsToAdd) {
        listManager.createPersonalGroup(_groupName, _contactsToAdd);
    }

    @Override
    public void createMemberGroup(String _groupName, ContactList.Entry[] _contactsToAdd) {
        listManager.createMemberGroup(_groupName, _contactsToAdd);
    }

    @Override
    public void addGroup(ListManagementResponse.LmEntry _newGroup) {
        listManager.addGroup(_newGroup);
    }

    @Override
    public void addMembersToGroup(GroupList.Entry _groupEntry, ContactList.Entry[] _contactsToAdd) {
        listManager.addMembersToGroup(_groupEntry, _contactsToAdd);
    }

    @Override
    public void removeGroup(GroupList.Entry _groupToRemove) {
        // removeGroup and deleteGroup map to distinct core methods of the same names, so the two
        // must not be swapped when editing.
        listManager.removeGroup(_groupToRemove);
    }

    @Override
    public void deleteGroup(GroupList.Entry _groupToDelete) {
        listManager.deleteGroup(_groupToDelete);
    }

    @Override
    public void deleteMembersFromGroup(GroupList.Entry _groupEntry, GroupMemberList.Entry[] _contactsToDelete) {
        listManager.deleteMembersFromGroup(_groupEntry, _contactsToDelete);
    }

    @Override
    public void search(final boolean exact, final String keyword, final int tag) {
        // The core search takes only the exact flag and the keyword.
        listManager.search(exact, keyword);
    }

    @Override
    public void setBlockContactsRecursive(int _gid, boolean _block) {
        listManager.setBlockContactsRecursive(_gid, _block);
    }

    @Override
    public void setBlockGroupsRecursive(int _gid, boolean _block) {
        listManager.setBlockGroupsRecursive(_gid, _block);
    }

    public void registerObserver(ListManagementNotifier _observer) {
    }

    @Override
    public void setFavoriteContact(ContactList.Entry _contact, boolean _isFavorite) {
        // Only the contact's id is forwarded; _contact is dereferenced here, so a null entry
        // throws NullPointerException before the core is reached.
        listManager.setFavoriteContact(_contact.id, _isFavorite);
    }

    @Override
    public void setFavoriteGroup(GroupList.Entry _groupEntry, boolean _isFavorite) {
        // As with contacts, only the group's id is forwarded and _groupEntry must not be null.
        listManager.setFavoriteGroup(_groupEntry.id, _isFavorite);
    }

    @Override
    public void createContactOnChannelListGroup(ContactList.Entry contact) {

    }

    @Override
    public void deleteContactOnChannelListGroup(ContactList.Entry contact) {

    }

    @Override
    public int getVersion() {
        return listManager.getVersion();
    }
}
