/*
 * Keeps a fixed-capacity array of contact entries inherited from List, with lookups by uid, by
 * name, by department and for duplicate usernames. Entries may be null slots, and each search
 * skips them. An entry is blocked if either its persisted blocked flag or its transient DND flag
 * is set, and setDndOn writes both together. Cloning the list copies the entries through the base
 * class and clones any attached department tree.
 */
package com.milalia.eptt.core.common;

import java.io.Serializable;

/**
 * Represents the list of individually addressable contacts and the details
 * about these contacts.
 */
public class ContactList extends List {

    /**
     * Serializable so contacts can be stored. The fields marked transient are not written, so
     * after reading back dndOn is false and presence is 0.
     */
    public static class Entry extends List.Entry implements Serializable {

        /**
         * Suppress the warning regarding default serialver.
         */
        private static final long serialVersionUID = 5639016565243174563L;

        /** The contact's user name in the format {@code "alias@company.example"} */
        public String username = null;
        public String firstName = null;
        public String lastName = null;
        public String countryCode = null;
        /** The contact's phone number */
        public String phoneNumber = null;
        public String emailAddress = null;
        public String customer = null;
        public int networkType = 0;
        public String networkDisplayName = null;
        public String externalAlias = null;

        public boolean rxMessages = true;
        public boolean hasLocation = true;
        public boolean hasPresence = true;
        public boolean rxAlertCalls = true;
        public boolean rxBargeCalls = true;
        public boolean rxMultiAdhocCalls = true;

        /**
         * Not transient, so a block set through setDndOn survives serialization even though dndOn
         * itself does not.
         */
        protected boolean blocked = false;
        protected transient boolean dndOn = false;
        public transient int presence = 0;

        /**
         * Builds a new Entry field by field, wrapping each non-null string in a new String and
         * keeping nulls as null. The id and dId it copies come from the base entry.
         */
        @Override
        public Entry clone() {
            Entry e = new Entry();
            e.id = id;
            e.dId = dId;
            e.networkType = networkType;
            e.networkDisplayName = networkDisplayName;
            e.externalAlias = externalAlias;
            e.blocked = blocked;
            e.rxMessages = rxMessages;
            e.hasLocation = hasLocation;
            e.hasPresence = hasPresence;
            e.username = username == null ? null : new String(username);
            e.firstName = firstName == null ? null : new String(firstName);
            e.lastName = lastName == null ? null : new String(lastName);
            e.countryCode = countryCode == null ? null : new String(countryCode);
            e.phoneNumber = phoneNumber == null ? null : new String(phoneNumber);
            e.emailAddress = emailAddress == null ? null : new String(emailAddress);
            e.customer = customer == null ? null : new String(customer);
            e.dndOn = dndOn;
            e.presence = presence;
            e.rxAlertCalls = rxAlertCalls;
            e.rxBargeCalls = rxBargeCalls;
            e.rxMultiAdhocCalls = rxMultiAdhocCalls;
            return e;
        }

        @Override
        public String getFullyQualifiedName() {
            return username;
        }

        @Override
        public int getPresence() {
            return presence;
        }

        @Override
        public void setDndOn(final boolean dndOn) {
            this.dndOn = dndOn;
            this.blocked = dndOn;
        }

        @Override
        public boolean isBlocked() {
            // Returns true if either flag is set, which keeps a deserialized entry blocked even
            // though dndOn was reset.
            return dndOn || blocked;
        }
    }

    public DepartmentList departmentList = null;

    public ContactList() {
        // Uses a fixed default capacity when no size is given.
        super(895);
        this.type = 0;
        this.name = "Contacts";
    }

    public ContactList(int maxEntries) {
        super(maxEntries);
        this.type = 0;
        this.name = "Contacts";
    }

    @Override
    public ContactList clone() {
        // Sizes the copy to the same capacity as this list, so empty slots keep their positions.
        final ContactList l = new ContactList(entries.length);
        l.copyData(this);
        if(this.departmentList != null) {
            // The department list is copied shallowly, so both lists share the same Department
            // objects.
            l.departmentList = this.departmentList.clone();
        }
        return l;
    }

    /**
     * Scans the slots in order and returns the position of the first entry whose id equals uid, or
     * -1 when no entry matches.
     */
    public int getIndex(final int uid) {
        for(int i = 0; i < entries.length; i++) {
            if(entries[i] != null && entries[i].id == uid) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Entry getEntry(int index) {
        return (Entry)super.getEntry(index);
    }

    @Override
    public Entry getEntry(final String name) {
        return getEntry(getIndexOfEntry(name));
    }

    public Entry getEntryByUid(final int uid) {
        return (Entry)getEntryById(uid);
    }

    /**
     * Makes two passes: the first counts the matches and the second fills an array of exactly that
     * size, in slot order. For example, dId 5 matching slots 2 and 7 gives a two-element array. It
     * returns null, not an empty array, when nothing matches.
     */
    public Entry[] getEntriesUnderDepartment(final int dId) {
        Entry[] e;
        int count = 0;
        for(int i = 0; i < entries.length; i++) {
            if(entries[i] != null && entries[i].dId == dId) {
                count++;
            }
        }
        if(count == 0) {
            return null;
        }
        e = new Entry[count];
        count = 0;
        for(int i = 0; i < entries.length; i++) {
            if(entries[i] != null && entries[i].dId == dId) {
                e[count] = (Entry)entries[i];
                count++;
            }
        }
        return e;
    }

    public boolean hasDuplicateUsername(Entry e) {
        for(int i = 0; i < entries.length; i++) {
            // Compares by reference, so only the very object passed in is skipped. A different
            // entry with the same username counts as a duplicate.
            if(entries[i] == null || entries[i] == e) {
                continue; // not interested in myself!
            }
            // Uses case-sensitive equals on the username.
            if(((Entry)entries[i]).username.equals(e.username)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public ContactListIterator iterator() {
        return new ContactListIterator(entries);
    }

    public static final class ContactListIterator extends ListIterator {

        public ContactListIterator(List.Entry[] e) {
            super(e);
        }

        /**
         * Narrows the base iterator's result so callers get ContactList.Entry without a cast.
         */
        @Override
        public Entry next() {
            return (Entry)super.next();
        }
    }
}
