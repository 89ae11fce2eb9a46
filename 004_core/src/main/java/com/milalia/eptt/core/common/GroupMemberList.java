/*
 * Keeps the members of one group as a List of GroupMemberList.Entry records, each tying a slot
 * index to a user id and to name and contact fields. addRow is the write path: it installs a fresh
 * Entry at the slot, sets id and userId, and parses the colon-separated info string through
 * parseEntryInfo. It then marks the list dirty. Lookups narrow base results to this Entry type or
 * scan for a userId. clone carries the list id and, when present, a cloned DepartmentList along
 * with the copied base data.
 */
package com.milalia.eptt.core.common;

import java.io.Serializable;

public class GroupMemberList extends List
{
	/**
	 * Member record. presence is transient and reads 0 after deserialization; the other fields are
	 * serialized.
	 */
	public static class Entry extends List.Entry implements Serializable
	{
		private static final long serialVersionUID = 2932248912974022194L;
		
		public String     username = null;
		public int        userId = 0;
		public String     firstName = null;
		public String     lastName = null;
		public String     countryCode = null;
		public String     phoneNumber = null;
		public String     emailAddress = null;
		public String     customer = null;
		public boolean    isReceiver = true;
		public boolean    canInitiate = true;
		public int        talkerPrioirty = 0;
		public boolean    listenOnly = false;
		public transient int presence = 0;
		
        @Override
        public Entry clone()
        {
            // Copies id and dId from the base type plus every field declared here, with new String
            // instances for text. presence is copied too, even though it is not serialized.
            Entry ret = new Entry();
            
            ret.id = this.id;
            ret.dId = this.dId;
            
            ret.userId = this.userId;
            ret.username = ((this.username == null) ? null : new String(this.username));
            ret.firstName = ((this.firstName == null) ? null : new String(this.firstName));
            ret.lastName = ((this.lastName == null) ? null : new String(this.lastName));
            ret.countryCode = ((this.countryCode == null) ? null : new String(this.countryCode));
            ret.phoneNumber = ((this.phoneNumber == null) ? null : new String(this.phoneNumber));
            ret.emailAddress = ((this.emailAddress == null) ? null : new String(this.emailAddress));
            ret.customer = ((this.customer == null) ? null : new String(this.customer));
            ret.isReceiver = this.isReceiver;
            ret.canInitiate = this.canInitiate;
            ret.talkerPrioirty = this.talkerPrioirty;
            ret.listenOnly = this.listenOnly;
            ret.presence = this.presence;
            
            return ret;
        }

		
		@Override
        public String getFullyQualifiedName() { return username; }
        
        /********************************************************************
         * @return Device Presence
         *******************************************************************/
        @Override
        public int getPresence()
        {
            return presence;
        }
	};
    
    /**
     * List-level id, separate from the ids of the entries; clone copies it.
     */
    public int id = 0;
    public DepartmentList departmentList = null;

    public GroupMemberList() 
    {
    	super(255);
    	type = 3;
    	name = "Group Member List";
    }
	
	public GroupMemberList(int size)
	{
		super(size);
		type = 3;
		name = "Group Member List";
	}
	
	
    @Override
    public GroupMemberList clone()
    {
        // Built with the current array length, then filled by copyData. The DepartmentList is
        // cloned only when present, and id is copied last.
        GroupMemberList ret = new GroupMemberList(entries.length);
        
        ret.copyData(this);
        if (this.departmentList != null)
        	ret.departmentList = this.departmentList.clone();
        ret.id = id;
        
        return ret;
    }
	
	@Override
    public Entry getEntry(int index)
    {
	    return (Entry) super.getEntry(index);
    }
	
	@Override
	public Entry getEntry(String name)
	{
		return getEntry(getIndexOfEntry(name));
	}
	
	public Entry getEntryByUserId(int id)
	{
		for (int i = 0; i < entries.length; i++) {
			// The lowest slot with a matching userId wins, so duplicate user ids return the first
			// one. Returns null when nothing matches.
			if (entries[i] != null && ((Entry) entries[i]).userId == id) {
				return (Entry) entries[i];
			}
		}
		return null;
	}
	
	/**
	 * Replaces rather than updates: a fresh Entry is created even when the slot is occupied.
	 * Fields not set here (countryCode, emailAddress, customer and the flags) therefore return to
	 * their defaults. The array is grown through expandListForIndex only for a new slot past its
	 * end, and dirtyState is set to 1 on every call.
	 */
	public void addRow(int index, String name, int val)
	{
		Entry itsVal = getEntry(index);
		if (itsVal == null) {
			itsVal = new Entry();
			if (index + 1 > entries.length) {
				expandListForIndex(index);
			}
			entries[index] = itsVal;
		}
		else {
			// entry is already present so replace 
			// it in case the content have changed
			itsVal = new Entry();
			entries[index] = itsVal;
		}
		// The entry id is set to the slot index it was stored at.
		itsVal.id = index;
		itsVal.userId = val;
		parseEntryInfo(itsVal, name);
		dirtyState = 1;
	}
	
	public void dropRow(int index)
	{
	    // not implemented
	}

	@Override
	public GroupMemberListIterator iterator()
	{
		return new GroupMemberListIterator(entries);
	}
	
	/**
	 * Parses "username:first:last:phone". "ann:Ann:Lee:5551234" sets all four fields. "ann:Ann"
	 * sets only username, because firstName is written only when a second colon follows.
	 * "ann::Lee:" gives firstName "" and phoneNumber "", and the phone part keeps any further
	 * colons. A leading colon stores the whole string as username. Null or empty input gives
	 * username "" and leaves the rest unset.
	 */
	private static void parseEntryInfo(Entry entry, String listInfoStr)
	{
		if (listInfoStr == null || listInfoStr.length() == 0) {
			entry.username = "";
			return;
		}
		int i = listInfoStr.indexOf(':');
		if (i > 0) {
			entry.username = listInfoStr.substring(0, i);
			String s = listInfoStr.substring(i + 1);
			i = s.indexOf(':');
			if (i >= 0) {
				if (i == 0) {
					entry.firstName = "";
				}
				else {
					entry.firstName = s.substring(0, i);
				}
				s = s.substring(i + 1);
				i = s.indexOf(':');
				if (i >= 0) {
					if (i == 0) {
						entry.lastName = "";
					}
					else {
						entry.lastName = s.substring(0, i);
					}
					entry.phoneNumber = s.substring(i + 1);
				}
			}
		}
		else {
			entry.username = listInfoStr;
		}
	}
	
	public static final class GroupMemberListIterator extends ListIterator
    {
	    GroupMemberListIterator(List.Entry[] entries)
        {
	        super(entries);
        }
	    
	    @Override
        public GroupMemberList.Entry next()
	    {
            // Narrows each element to GroupMemberList.Entry; casting null passes a null result
            // through unchanged.
            return (GroupMemberList.Entry) super.next();
	    }
    }
}
