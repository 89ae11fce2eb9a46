/*
 * Contact directory built on the shared List base: each Entry adds user profile, network and
 * permission fields, and the list adds lookups by contact id, by department and by username, plus
 * a typed iterator. An optional DepartmentList travels with the list and is cloned along with it.
 */
package com.milalia.eptt.core.common;

import java.io.Serializable;

public class ContactList extends List {
	/**
	 * Serializable except for presence, which is transient and so comes back as 0 after
	 * deserialization.
	 */
	public static class Entry extends List.Entry implements Serializable {
		private static final long serialVersionUID = 5639016565243174563L;

		public String username = null;
		public String firstName = null;
		public String lastName = null;
		public String countryCode = null;
		public String phoneNumber = null;
		public String emailAddress = null;
		public String customer = null;
		public int networkType = 0;
		public String networkDisplayName = null;
		public String externalAlias = null;
		public boolean rxMessages = true;
		public boolean hasLocation = true;
		public boolean hasLocationIdlePeriodic = true;
		public boolean hasLocationCall = true;
		public boolean hasPresence = true;
		public boolean rxAlertCalls = true;
		public boolean rxBargeCalls = true;
		public boolean rxMultiAdhocCalls = true;
		
		public boolean blocked = false;
		public boolean favorite = false;
		
		public transient int presence = 0;

		@Override
		public ContactList.Entry clone() {
			ContactList.Entry d = new ContactList.Entry();
			d.id = id;
			d.dId = dId;

			d.networkType = networkType;
			d.networkDisplayName = networkDisplayName;
			d.externalAlias = externalAlias;
			d.blocked = blocked;
			d.favorite = favorite;
			d.rxMessages = rxMessages;
			d.hasLocation = hasLocation;
			d.hasLocationIdlePeriodic = hasLocationIdlePeriodic;
			d.hasLocationCall = hasLocationCall;
			d.hasPresence = hasPresence;
			
			d.username = (username == null) ? null : new String(username);
			d.firstName = (firstName == null) ? null : new String(firstName);
			d.lastName = (lastName == null) ? null : new String(lastName);
			d.countryCode = (countryCode == null) ? null : new String(countryCode);
			d.phoneNumber = (phoneNumber == null) ? null : new String(phoneNumber);
			d.emailAddress = (emailAddress == null) ? null : new String(emailAddress);
			d.customer = (customer == null) ? null : new String(customer);

			d.presence = presence;
			
			d.rxAlertCalls = rxAlertCalls;
			d.rxBargeCalls = rxBargeCalls;
			d.rxMultiAdhocCalls = rxMultiAdhocCalls;
			return d;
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

	public DepartmentList departmentList = null;
	
	public ContactList() {
		// Default capacity; type 0 and the name are set the same way by both constructors.
		super(895);
		type = 0;
		name = "Contacts";
	}
	
	public ContactList(int capacity) {
		super(capacity);
		type = 0;
		name = "Contacts";
	}
	
	@Override
	public ContactList clone() {
		// Keeps the source's capacity. Departments are cloned, but DepartmentList.clone copies
		// references, so Department objects stay shared between the two lists.
		ContactList d = new ContactList(entries.length);
		d.copyData(this);
		if (departmentList != null)
			d.departmentList = departmentList.clone();
		return d;
	}
	
	/**
	 * Linear scan that skips empty slots and returns the first index whose id matches, or -1.
	 */
	public int getIndex(int cId) {
		int i = 0;
		for (; i < entries.length; i++) {
			if (entries[i] != null && entries[i].id == cId)
				return i;
		}
		return -1;
	}

	@Override
	public ContactList.Entry getEntry(int i) {
		return (ContactList.Entry)super.getEntry(i);
	}

	@Override
	public ContactList.Entry getEntry(String cuid) {
		return getEntry(getIndexOfEntry(cuid));
	}
	
	public ContactList.Entry getEntryByUid(int uid) {
		return (ContactList.Entry)getEntryById(uid);
	}

	/**
	 * Works in two passes: the first counts matches to size the array, and the second fills it in
	 * slot order. With no match it returns null rather than an empty array, and every matching
	 * slot must hold a ContactList.Entry for the cast.
	 */
	public ContactList.Entry[] getEntriesUnderDepartment(int dId) {
		int count = 0;
		for (List.Entry e : entries) {
			if (e != null && e.dId == dId) {
				++count;
			}
		}
		if (count == 0) return null;
		ContactList.Entry[] array = new ContactList.Entry[count];
		int i = 0;
		for (List.Entry e : entries) {
			if (e != null && e.dId == dId) {
				array[i] = (ContactList.Entry)e;
				++i;
			}
		}
		return array;
	}
	
	/**
	 * Skips entry itself by identity, so passing an entry already in the list does not match
	 * itself. Every other stored entry needs a non-null username because equals is called on it.
	 */
	public boolean hasDuplicateUsername(Entry entry) {
		for (List.Entry e : entries) {
			if (e != null && e != entry) {
				Entry e2 = (Entry)e;
				if (e2.username.equals(entry.username)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public ContactListIterator iterator() {
		return new ContactListIterator(entries);
	}
	
	public final static class ContactListIterator extends ListIterator {
		ContactListIterator(List.Entry[] entries) {
			super(entries);
		}
		
		@Override
		public final Entry next() {
			return (Entry)super.next();
		}
	}
}
