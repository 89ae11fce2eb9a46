/*
 * Contact list kept in the fixed array of slots inherited from List; every scan in this class
 * skips null slots. Lookups run linearly over the slots by numeric id, by string id through the
 * parent's index search, or by department id. Results are cast to ContactList.Entry, so storing
 * any other List.Entry subtype makes these methods throw ClassCastException. clone copies the
 * slots with copyData and clones the department list on its own, and the nested iterator narrows
 * next() with the same cast.
 */
package com.milalia.eptt.core.common;

import java.io.Serializable;

public class ContactList extends List
{
	public DepartmentList departmentList = null;

	// Constructor
	public ContactList()
	{
		super(895);
		type = 0;
		name = "Contacts";
	}

	public ContactList(int maxSize)
	{
		super(maxSize);
		type = 0;
		name = "Contacts";
	}

	@Override
	public ContactList clone()
   {
      // The copy is sized from the current slot count and filled by copyData. departmentList is
      // cloned only when present, so otherwise it stays null in the copy.
      ContactList clone = new ContactList(entries.length);
      clone.copyData(this);
      if(departmentList != null)
         clone.departmentList = departmentList.clone();
      return clone;
   }

	/**
	 * Returns the first slot whose entry has this id, stopping at that match, or -1 when no
	 * occupied slot matches.
	 */
	public int getIndex(int id)
	{
		for (int i = 0; i < entries.length; i++)
			if (entries[i] != null && entries[i].id == id)
				return i;
		return -1;
	}

	@Override
	public ContactList.Entry getEntry(int index)
	{
		return (ContactList.Entry)super.getEntry(index);
	}
	
	@Override
	public ContactList.Entry getEntry(String id)
	{
		return getEntry(getIndexOfEntry(id));
	}

	public ContactList.Entry getEntryByUid(int uid)
	{
		return (ContactList.Entry)getEntryById(uid);
	}

	/**
	 * Counts matches first so the result array is exactly sized, then fills it in slot order. With
	 * no match it returns null rather than an empty array.
	 */
	public ContactList.Entry[] getEntriesUnderDepartment(int dId)
	{
		int numEntries = 0;
		for (List.Entry e : entries) {
			if (e != null && e.dId == dId)
				numEntries++;
		}
		if(numEntries == 0)
			return null;
		ContactList.Entry[] result = new ContactList.Entry[numEntries];
		int i = 0;
		for (List.Entry e : entries) {
			if (e != null && e.dId == dId) {
				result[i++] = (ContactList.Entry)e;
			}
		}
		return result;
	}

	//Check if the contact username occurs twice in the list
	public boolean hasDuplicateUsername(ContactList.Entry contact)
	{
		for (List.Entry e : entries) {
			if (e != null && e != contact) {
				if (((ContactList.Entry)e).username.equals(contact.username))
					return true;
			}
		}
		return false;
	}

	@Override
	public ContactListIterator iterator()
	{
		return new ContactListIterator(entries);
	}

	public final static class ContactListIterator extends ListIterator
	{
		ContactListIterator(List.Entry[] entries)
		{
			super(entries);
		}

		@Override
		public final ContactList.Entry next()
		{
			return (ContactList.Entry)super.next();
		}
	}

	public static class Entry extends List.Entry implements Serializable
	{
		/**
		 * Fixed serialization id. presence is transient, so default Java serialization leaves it
		 * out and a deserialized entry has presence 0.
		 */
		private static final long serialVersionUID = 5639016565243174563L;

		// Personal
		public String username = null;
		public String firstName = null;
		public String lastName = null;
		public String countryCode = null;
		public String phoneNumber = null;
		public String emailAddress = null;
		public String customer = null;
		// True contact network type
		public int networkType = 0;
		public String networkDisplayName = null;
		public String externalAlias = null;
		public boolean rxMessages = true;
		public boolean hasLocation = true;
		public boolean hasPresence = true;
		public boolean rxAlertCalls = true;
		public boolean rxBargeCalls = true;
		public boolean rxMultiAdhocCalls = true;

		public boolean blocked = false;
		public boolean favorite = false;
		public transient int presence = 0;

		// Constructor
		public Entry()
		{
		}

		// Copy
		@Override
		public ContactList.Entry clone()
		{
			// Copies id, dId and each field declared in this class. Strings are copied with new
			// String, and a null stays null.
			ContactList.Entry entry = new ContactList.Entry();

			entry.id = id;
			entry.dId = dId;
			entry.networkType = networkType;
			entry.networkDisplayName = networkDisplayName;
			entry.externalAlias = externalAlias;
			entry.blocked = blocked;
			entry.favorite = favorite;
			entry.rxMessages = rxMessages;
			entry.hasLocation = hasLocation;
			entry.hasPresence = hasPresence;
			entry.username = username == null ? null : new String(username);
			entry.firstName = firstName == null ? null : new String(firstName);
			entry.lastName = lastName == null ? null : new String(lastName);
			entry.countryCode = countryCode == null ? null : new String(countryCode);
			entry.phoneNumber = phoneNumber == null ? null : new String(phoneNumber);
			entry.emailAddress = emailAddress == null ? null : new String(emailAddress);
			entry.customer = customer == null ? null : new String(customer);
			entry.presence = presence;
			entry.rxAlertCalls = rxAlertCalls;
			entry.rxBargeCalls = rxBargeCalls;
			entry.rxMultiAdhocCalls = rxMultiAdhocCalls;
			return entry;
		}

		@Override
		public String getFullyQualifiedName()
		{
			return username;
		}
		
		@Override
		public int getPresence()
		{
			return presence;
		}
	}

}
