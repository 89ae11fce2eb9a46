/*
 * Keeps the members of one group in the entries array inherited from List, each entry holding a
 * user's identity, contact details and talk permissions. addRow puts a fresh entry in a given
 * slot, fills it by parsing a colon-separated text record, and marks the list dirty. Members are
 * found by user id with a linear scan, and clone copies the entries through the parent's copyData,
 * then deep-copies the department list and copies the group id.
 */
package com.milalia.eptt.core.common;

import java.io.Serializable;

public class GroupMemberList extends List {

    /**
     * One member record; presence is transient and is 0 after deserialization.
     */
    public static class Entry extends List.Entry implements Serializable {
        private static final long serialVersionUID = 2932248912974022194L;

        public String username = null;
        public int userId = 0;
        public String firstName = null;
        public String lastName = null;
        public String countryCode = null;
        public String phoneNumber = null;
        public String emailAddress = null;
        public String customer = null;
        public boolean isReceiver = true;
        public boolean canInitiate = true;
        public int talkerPrioirty = 0;
        public boolean listenOnly = false;
        
        /**
         * Not serialized, but clone copies it.
         */
        public transient int presence = 0;

        @Override
        public Entry clone() {
            Entry copy = new Entry();
            copy.id = this.id;
            copy.dId = this.dId;

            copy.userId = this.userId;
            copy.username = this.username == null ? null : new String(this.username);
            copy.firstName = this.firstName == null ? null : new String(this.firstName);
            copy.lastName = this.lastName == null ? null : new String(this.lastName);
            copy.countryCode = this.countryCode == null ? null : new String(this.countryCode);
            copy.phoneNumber = this.phoneNumber == null ? null : new String(this.phoneNumber);
            copy.emailAddress = this.emailAddress == null ? null : new String(this.emailAddress);
            copy.customer = this.customer == null ? null : new String(this.customer);
            copy.isReceiver = this.isReceiver;
            copy.canInitiate = this.canInitiate;
            copy.talkerPrioirty = this.talkerPrioirty;
            copy.listenOnly = this.listenOnly;
            copy.presence = this.presence;

            return copy;
        }

        @Override
        public String getFullyQualifiedName() {
            return username;
        }

        @Override
        public int getPresence() {
            return presence;
        }
    }
    
    /**
     * Group id for this member list, copied by clone.
     */
    public int id = 0;
    public DepartmentList departmentList = null;

    /**
     * Default capacity is 255 members; list type 3 marks this as a group member list.
     */
    public GroupMemberList() {
        super(255);
        type = 3;
        name = "Group Member List";
    }

    public GroupMemberList(int maxSize) {
        super(maxSize);
        type = 3;
        name = "Group Member List";
    }

    @Override
    public GroupMemberList clone() {
        GroupMemberList copy = new GroupMemberList(this.entries.length);
        copy.copyData(this);
        if (this.departmentList != null)
            copy.departmentList = this.departmentList.clone();
        copy.id = this.id;
        return copy;
    }

    @Override
    public Entry getEntry(int index) {
        return (Entry) super.getEntry(index);
    }

    @Override
    public Entry getEntry(String key) {
        int i = getIndexOfEntry(key);
        Entry item = getEntry(i);
        return item;
    }

    public Entry getEntryByUserId(int userId) {
        // Returns the first entry with that user id, skipping null slots, or null if there is
        // none.
        for (int i = 0; i < entries.length; i++) {
            Entry entry = (Entry) entries[i];
            if (entry != null && entry.userId == userId)
                return entry;
        }
        return null;
    }

    public void addRow(int index, String userInfo, int userId) {
        // Both branches put a brand-new entry in the slot, so fields held by any old entry there
        // are discarded, not merged.
        Entry item = getEntry(index);
        if (item == null) {
            item = new Entry();
            // An index outside the entries array throws ArrayIndexOutOfBoundsException here.
            entries[index] = item;
        } else {
            item = new Entry();
            entries[index] = item;
        }

        // The entry's id is its slot index.
        item.id = index;
        item.userId = userId;
        parseEntryInfo(item, userInfo);
        
        dirtyState = 1;
    }

    // userInfo has the form username:firstName:lastName:phoneNumber
    private static void parseEntryInfo(Entry entry, String userInfo) {
        // Null or empty input gives an entry with username "" and every other parsed field left
        // null.
        if (userInfo == null || userInfo.length() == 0) {
            entry.username = "";
            return;
        }

        int index = userInfo.indexOf(':');
        String temp;

        // The first colon must be past position 0; ":x" has its colon at 0, so the whole text,
        // ":x", becomes the username and nothing else is parsed.
        if (index > 0) {
            entry.username = userInfo.substring(0, index);
        } else {
            entry.username = userInfo;
            return;
        }

        // A missing second colon stops parsing, so "jdoe:John" sets only the username and leaves
        // firstName null.
        temp = userInfo.substring(index + 1);
        index = temp.indexOf(':');
        if (index >= 0) {
            if (index == 0) {
                entry.firstName = "";
            } else {
                entry.firstName = temp.substring(0, index);
            }
        } else {
            return;
        }

        // Adjacent colons give empty strings; for "jdoe:John::555", lastName becomes "".
        temp = temp.substring(index + 1);
        index = temp.indexOf(':');
        if (index >= 0) {
            if (index == 0) {
                entry.lastName = "";
            } else {
                entry.lastName = temp.substring(0, index);
            }
        } else {
            return;
        }

        // The phone number takes everything after the third colon, including any further colons.
        temp = temp.substring(index + 1);
        entry.phoneNumber = temp;
    }

    @Override
    public GroupMemberListIterator iterator() {
        return new GroupMemberListIterator(this.entries);
    }

    public static final class GroupMemberListIterator extends ListIterator {

        GroupMemberListIterator(List.Entry entries[]) {
            super(entries);
        }

        @Override
        public final GroupMemberList.Entry next() {
            return (GroupMemberList.Entry) super.next();
        }
    }
}
