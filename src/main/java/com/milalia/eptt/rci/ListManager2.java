/*
 * Contract for editing contacts and groups: adding entries from list management responses,
 * deleting contacts, creating personal, member and channel list groups, changing group membership,
 * searching, blocking, favorites and a version query.
 */
package com.milalia.eptt.rci;

import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.ListManagementResponse;

public interface ListManager2 {

	public void addContact(ListManagementResponse.LmEntry poc);
	
	public void addContacts(ListManagementResponse.LmEntry [] poc);

	/**
	 * Deletion takes existing ContactList entries, while additions take
	 * ListManagementResponse.LmEntry values.
	 */
	public void deleteContacts(ContactList.Entry arr[]);

    public void createPersonalGroup(String name, ContactList.Entry arr[]);

    public void createMemberGroup(String name, ContactList.Entry arr[]);

    public void createContactOnChannelListGroup(ContactList.Entry user);

	public void addGroup(ListManagementResponse.LmEntry group);

    /**
     * Members are added as ContactList entries.
     */
    public void addMembersToGroup(GroupList.Entry entry, ContactList.Entry arr[]);

	public void removeGroup(GroupList.Entry group);

    public void deleteGroup(GroupList.Entry group);

    public void deleteContactOnChannelListGroup(ContactList.Entry user);

    /**
     * Removal from a group takes GroupMemberList entries, not the ContactList entries used to add
     * them.
     */
    public void deleteMembersFromGroup(GroupList.Entry entry, GroupMemberList.Entry arr[]);

    public void search(boolean includeGroups, String pattern, int max);

	/**
	 * Both recursive block setters take a recursion depth and a selectCallTx flag.
	 */
	public void setBlockContactsRecursive(int recursionDepth, boolean selectCallTx);

    public void setBlockGroupsRecursive(int recursionDepth, boolean selectCallTx);

    public void setFavoriteContact(ContactList.Entry user, boolean isFavorite);

	public void setFavoriteGroup(GroupList.Entry group, boolean isFavorite);

	public int getVersion();


}
