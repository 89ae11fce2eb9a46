/*
 * Holds the group directory as a List of GroupList.Entry records, plus the integer code tables
 * that describe each group. GroupType, InitiateType and CleanupCallCondition each map their int
 * constants to names and back. Values outside a table come back as "UNKNOWN" or -1. The list
 * narrows the base List accessors to GroupList.Entry and adds lookups by group id and by
 * department id. updateGroupTypes rewrites ENTERPRISE entries into SURVEILLANCE or DISPATCH from
 * their flags. Entry keeps group settings and splits its stored name into a group part and an
 * owner part on '%' or '@'.
 */
package com.milalia.eptt.core.common;

import java.io.Serializable;

public class GroupList extends List 
{
	/**
	 * Integer codes for the kind of a group, stored in Entry.groupType. getName and parseString
	 * are inverses over the six listed names. getName gives "UNKNOWN" for any other int, and
	 * parseString gives -1 for any other string.
	 */
	public static final class GroupType
	{
	    public static final int PERSONAL = 0;
	    public static final int MEMBER = 1;
	    public static final int ENTERPRISE = 2;
	    public static final int BROADCAST = 3;
	    public static final int DISPATCH = 4;
	    public static final int SURVEILLANCE = 5;
	    
	    public static String getName(int value)
	    {
	        switch (value) {
	            case PERSONAL:
	                return "PERSONAL";
	            case MEMBER:
	                return "MEMBER";
	            case ENTERPRISE:
	                return "ENTERPRISE";
	            case BROADCAST:
	                return "BROADCAST";
	            case DISPATCH:
	                return "DISPATCH";
                case SURVEILLANCE:
                    return "SURVEILLANCE";
	            default:
	                return "UNKNOWN";
	        }
	    }
	    
	    public static int parseString(String value)
	    {
	        // A switch on a String calls hashCode on the value, so a null argument throws
	        // NullPointerException instead of returning -1. Matching is case-sensitive, so
	        // "personal" also yields -1.
	        switch (value) {
	            case "PERSONAL":
	                return PERSONAL;
                case "MEMBER":
                    return MEMBER;
                case "ENTERPRISE":
                    return ENTERPRISE;
                case "BROADCAST":
                    return BROADCAST;
                case "DISPATCH":
                    return DISPATCH;
                case "SURVEILLANCE":
                    return SURVEILLANCE;
            }
	        return -1;
	    }
	    
	};
	
	/**
	 * Codes for who may start a call in a group, stored in Entry.initiateType. They follow the
	 * same name and int mapping rules as GroupType, with "UNKNOWN" and -1 as the misses and a
	 * NullPointerException for a null string.
	 */
	public static final class InitiateType
    {
        public static final int OWNER = 0;
        public static final int MEMBER = 1;
        public static final int ANYONE = 2;
        public static final int BROADCAST = 3;
        
        public static String getName(int value)
        {
            switch (value) {
                case OWNER:
                    return "OWNER";
                case MEMBER:
                    return "MEMBER";
                case ANYONE:
                    return "ANYONE";
                case BROADCAST:
                    return "BROADCAST";
                default:
                    return "UNKNOWN";
            }
        }
        
        public static int parseString(String value)
        {
            switch (value) {
                case "OWNER":
                    return OWNER;
                case "MEMBER":
                    return MEMBER;
                case "ANYONE":
                    return ANYONE;
                case "BROADCAST":
                    return BROADCAST;
            }
            return -1;
        }
    };
    
    /**
     * Codes for Entry.cleanupCallCondition, mapped to and from their names the same way as the
     * other tables. A new Entry defaults to WITH_ONE_OR_LESS_MEMBER.
     */
    public static final class CleanupCallCondition
    {
        public static final int WITHOUT_INITIATOR = 0;
        public static final int WITH_ONE_OR_LESS_MEMBER = 1;
        public static final int WITH_ZERO_MEMBERS = 2;
        
        public static String getName(int value)
        {
            switch (value) {
                case WITHOUT_INITIATOR:
                    return "WITHOUT_INITIATOR";
                case WITH_ONE_OR_LESS_MEMBER:
                    return "WITH_ONE_OR_LESS_MEMBER";
                case WITH_ZERO_MEMBERS:
                    return "WITH_ZERO_MEMBERS";
                default:
                    return "UNKNOWN";
            }
        }
        
        public static int parseString(String value)
        {
            switch (value) {
                case "WITHOUT_INITIATOR":
                    return WITHOUT_INITIATOR;
                case "WITH_ONE_OR_LESS_MEMBER":
                    return WITH_ONE_OR_LESS_MEMBER;
                case "WITH_ZERO_MEMBERS":
                    return WITH_ZERO_MEMBERS;
            }
            return -1;
        }
       
    };
	
	/**
	 * Optional DepartmentList attached to the groups. It starts as null, and clone assigns a
	 * cloned one only when this field is set.
	 */
	public DepartmentList departmentList = null;
	
	/**
	 * The default constructor passes 511 to the base List. Both constructors then set the
	 * inherited type and name fields to the same values.
	 */
	public GroupList() 
    {
		super(511);
		type = 1;
		name = "Groups";
    }
	
	public GroupList(int size)
	{
		super(size);
		type = 1;
		name = "Groups";
	}
	
	
	@Override
	public GroupList clone()
	{
	    // The copy is built with the current entries array length as its size argument before
	    // copyData fills it.
	    GroupList ret = new GroupList(entries.length);
	    
	    ret.copyData(this);
	    // A cloned DepartmentList is assigned only when one exists; otherwise the copy keeps its
	    // null default.
	    if (this.departmentList != null)
	        ret.departmentList = this.departmentList.clone();
	    
	    return ret;
	}
	
	
	/************************************************************************
	 * Get an Entry from the List at the given index.
	 * @param index position of the Entry in the List
	 * @return reference to the Entry
	 ***********************************************************************/
	@Override
    public Entry getEntry(int index)
    {
	    return (Entry) super.getEntry(index);
    }
	
	/**
	 * Linear scan over every slot, skipping null ones. It returns the first entry whose id equals
	 * the argument, or null when none matches.
	 */
	public Entry getEntryByGid(int id)
	{
        for (int i = 0; i < entries.length; i++) {
            if ((entries[i] != null) && (entries[i].id == id)) {
                return ((Entry) entries[i]);
            }
        }
	    return null;
	}
	
	/************************************************************************
     * Get an Entry from the List that matches the given name.
     * @param name the name of the Entry in List
     * @return reference to the Entry
     ***********************************************************************/
	@Override
	public Entry getEntry(String name)
	{
		// Two-step lookup: the inherited getIndexOfEntry maps the name to a slot, then
		// getEntry(int) narrows the element at that slot.
		return getEntry(getIndexOfEntry(name));
	}
	
	/**
	 * Works in two passes. The first counts non-null entries with the given dId so the array is
	 * sized exactly; the second fills it in slot order. With no match it returns null, not an
	 * empty array. Example: dIds [5, empty slot, 7, 5] with dId 5 give count 2 and the entries
	 * from slots 0 and 3.
	 */
	public Entry[] getEntriesUnderDepartment(int dId)
	{
		int count = 0;
		for (int i = 0; i < entries.length; i++) {
			if (entries[i] != null && entries[i].dId == dId) {
				count++;
			}
		}
		if (count == 0) {
			return null;
		}
		Entry e[] = new Entry[count];
		count = 0;
		for (int i = 0; i < entries.length; i++) {
			if (entries[i] != null && entries[i].dId == dId) {
				e[count] = (Entry) entries[i];
				count++;
			}
		}
		return e;
	}

	/************************************************************************
	 * Returns a list iterator for this list.
	 * @return ListIterator
	 ***********************************************************************/
	@Override
    public GroupListIterator iterator()
	{
		// Passes the entries array itself to the iterator.
		return new GroupListIterator(entries);
	}
	
	/**
	 * Reclassifies ENTERPRISE entries in place from their flags. alertGroupMembers false makes
	 * SURVEILLANCE; otherwise initiateType ANYONE makes DISPATCH; any other ENTERPRISE entry stays
	 * as it is. Entries of other types are untouched, so a second call changes nothing more.
	 * Example: ENTERPRISE with alertGroupMembers true and initiateType ANYONE becomes DISPATCH.
	 */
	public void updateGroupTypes()
	{
	    for (int i = 0; i < entries.length; i++) {
	        Entry e = (Entry) entries[i];
            if (e != null) {
                if (e.groupType == GroupType.ENTERPRISE) {
                    if (e.alertGroupMembers == false) {
                        e.groupType = GroupType.SURVEILLANCE;
                    }
                    else if (e.initiateType == InitiateType.ANYONE) {
                        e.groupType = GroupType.DISPATCH;
                    }
                }
            }   
	    }
	}
	
	
    public static final class GroupListIterator extends ListIterator
    {
    	/********************************************************************
    	 * Constructor. Is package only / friend access scope.
    	 * @param entries List::Entry array reference from List dataset.
    	 *******************************************************************/
    	GroupListIterator(List.Entry[] entries)
        {
	        super(entries);
        }
    	
    	/********************************************************************
    	 * Returns the current element on or after the first call.
    	 * Returns null when list boundaries are exceeded.
    	 * @return GroupList::Entry
    	 *******************************************************************/
    	@Override
        public Entry next()
    	{
            // Casting null is allowed in Java, so a null result from the base iterator passes
            // through unchanged.
            return (Entry) super.next();
	    }
    }
    
    /**
     * One group record. dndOn and presence are transient, so after deserialization they come back
     * as false and 0; the other instance fields are serialized.
     */
    public static class Entry extends List.Entry implements Serializable
    {
		private static final long serialVersionUID = -8952336162770109013L;
		/**
		 * Separators inside name. getName and getOwner search index 1 ("%") first, then index 0
		 * ("@"). Index 2 is not read in this file.
		 */
		protected static final String[] typeSymbol = { "@", "%", "" };
        
        public int      version = 0;
        public String   name = null;
        /**
         * A new entry is ENTERPRISE with initiateType MEMBER and alertGroupMembers true, so
         * updateGroupTypes leaves it ENTERPRISE until one of those flags changes.
         */
        public int      groupType = GroupType.ENTERPRISE;
        public String   description = null;
        public String   customer = null;
        public int      priority = 0;
        public int      initiateType = InitiateType.MEMBER;
        public boolean  canInitiate = true;
        public boolean  joinCallInProgress = true;
        public boolean  editorOption = true;
        public boolean  visibilityOption = true;
        public boolean  alertGroupMembers = true; // true: enterprise, false: surveillance
        public int      cleanupCallCondition = CleanupCallCondition.WITH_ONE_OR_LESS_MEMBER;
        public int      floorTakenDuration = 30;
        public int      callIdleTimeout = 30;
        public int      networkType = 0;
        public String   networkDisplayName = null;
        public String   externalAlias = null;
        public boolean  rxMessages = true;
        public boolean  hasLocation = true;
        public boolean  viewGroupAllowed = true;
        public boolean  listenOnly = false;
        /**
         * setDndOn ties blocked to dndOn, and isBlocked reads the two together.
         */
        protected boolean blocked = false;
        public MessageTemplate[] messageTemplates = null;
        protected transient boolean dndOn = false;
        public transient int presence = 0;
        
        /**
         * networkType decides first: any non-zero value gives "Remote Group" regardless of
         * groupType. For networkType 0, PERSONAL, MEMBER and BROADCAST get their own labels.
         * ENTERPRISE, DISPATCH, SURVEILLANCE and unknown codes all keep "Enterprise Group". The
         * MEMBER label embeds getOwner, so name "crew%ann" gives "Member Group (owner: ann)".
         */
        public String getFormattedGroupTypeStr()
        {
            String typeStr = "Enterprise Group";
            if (networkType == 0) {
                if (groupType == GroupType.PERSONAL) {
                    typeStr = "Personal Group";
                } else if (groupType == GroupType.MEMBER) {
                    typeStr = "Member Group (owner: " + getOwner() + ")";
                } else if (groupType == GroupType.BROADCAST) {
                    typeStr = "Broadcast Group";
                } 
            } else {
                typeStr = "Remote Group";
            }
            
            return typeStr;
        }
        
		public Entry()
		{
		}
		
        @Override
        public Entry clone()
        {
            // Field-by-field copy. Of the inherited fields, only id and dId are set. Strings get
            // new String instances. Message templates are cloned one by one into a new array of
            // the same length.
            Entry ret = new Entry();
            
            ret.id = this.id;
            ret.dId = this.dId;
            ret.version = this.version;
            ret.networkType = this.networkType;
            ret.networkDisplayName = this.networkDisplayName;
            ret.externalAlias = this.externalAlias;
            ret.rxMessages = this.rxMessages;
            ret.hasLocation = this.hasLocation;
            ret.blocked = this.blocked;
            
            ret.name = ((this.name == null) ? null : new String(this.name));
            ret.groupType = this.groupType;
            ret.description = ((this.description == null) ? null : new String(this.description));
            ret.customer = ((this.customer == null) ? null : new String(this.customer));
            ret.priority = this.priority;
            ret.initiateType = this.initiateType;
            ret.canInitiate = this.canInitiate;
            ret.joinCallInProgress = this.joinCallInProgress;
            ret.editorOption = this.editorOption;
            ret.visibilityOption = this.visibilityOption;
            ret.alertGroupMembers = this.alertGroupMembers;
            ret.cleanupCallCondition = this.cleanupCallCondition;
            ret.floorTakenDuration = this.floorTakenDuration;
            ret.callIdleTimeout = this.callIdleTimeout;
            ret.viewGroupAllowed = this.viewGroupAllowed;
            ret.listenOnly = this.listenOnly;
            ret.dndOn = this.dndOn;
            ret.presence = this.presence;
            if (this.messageTemplates == null) {
                ret.messageTemplates = null;
            }
            else {
                int NofMessages = this.messageTemplates.length;
                ret.messageTemplates = new MessageTemplate[NofMessages];
                for (int i = 0; i < NofMessages; i++) {
                    ret.messageTemplates[i] = this.messageTemplates[i].clone();
                }
            }
            
            return ret;
        }
		
		@Override
		public String getFullyQualifiedName()
		{
			// Returns the stored name whole, including any owner suffix, unlike getName.
			return name;
		}
		
		/********************************************************************
		 * @return the group name part without the owner
		 *******************************************************************/
		public String getName()
		{
			if (name != null) {
				// Uses the first "%" if present, else the first "@". A separator at index 0, or no
				// separator, leaves the whole name. Example: "ops%ann" gives "ops", "a@b%c" gives
				// "a@b" because '%' wins, and "@bob" stays "@bob".
				int i = name.indexOf(typeSymbol[1]);
				if (i < 0) {
					i = name.indexOf(typeSymbol[0]);
				}
				if (i > 0) {
					return name.substring(0,i);
				}
			}
			return name;
		}
		
		/********************************************************************
		 * @return the owner part of the group name
		 *******************************************************************/
		public String getOwner()
		{
			if (name != null) {
				// Mirrors getName's separator search and returns everything after it, so "ops%ann"
				// gives "ann". With no usable separator or a null name, the owner is the empty
				// string, not null.
				int i = name.indexOf(typeSymbol[1]);
				if (i < 0) {
					i = name.indexOf(typeSymbol[0]);
				}
				if (i > 0) {
					return name.substring(i + 1);
				}
			}
			return "";
		}
		
		/********************************************************************
		 * @return Device Presence
		 *******************************************************************/
		@Override
        public int getPresence()
		{
			return presence;
		}
		
        @Override
        public void setDndOn(boolean v)
        {
            // Setting DND also overwrites blocked with the same value, so turning DND off clears
            // any earlier blocked state too.
            dndOn = v;
            blocked = dndOn;
        }
	    
        /********************************************************************
         *  @return  The Dnd state of the contact
         *******************************************************************/
        @Override
        public boolean isBlocked()
        {
            // Either flag blocks. After setDndOn both flags hold the same value, so only a direct
            // write to blocked can make them differ.
            return (dndOn || blocked);
        }
		
    }
}
