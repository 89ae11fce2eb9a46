package com.milalia.eptt.jcommon.lists;

import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.platform.Debug;

// For internal helper functions...
public class ListHelper
{
	public final static int INVALID_UID  = 0xFFFF;

	/*
	 * For parsing name fields, and extracting the parts.
	 */
	// Group type ids; the order matches the index into typeSymbol
	private final static int PERSONALGROUP_IDPART  = 0;
	private final static int MEMBERGROUP_IDPART    = 1;
	private final static int ENTERPRISEGROUP_IDPART= 2;

	public static class EntryInfo
	{
		public String	name;
		public int		networkType;
		public int		groupType;
		public String	owner;

		private final static String[] typeSymbol = { "@", "%", "" };

		public EntryInfo()
		{
			networkType = 0;
			groupType = ENTERPRISEGROUP_IDPART;
			owner = null;
		}

		public String getFullName()
		{
			// Types above ENTERPRISEGROUP_IDPART are clamped so typeSymbol is never indexed past
			// its end. For example, name "x", type 1 and owner "bob" give "x%bob".
			final int type   = ((groupType > ENTERPRISEGROUP_IDPART) ? ENTERPRISEGROUP_IDPART : groupType);
			final String gid = (name + typeSymbol[type]);

			return (gid + ((owner == null) ? "" : owner));
		}

		public String getFormattedGroupTypeStr()
		{
			String str;
			// Any nonzero networkType reports "Remote Group", whatever the group type.
			if (networkType == 0)
			{
				switch (groupType) {
					case PERSONALGROUP_IDPART:
						str = "Personal Group";
						break;
					case MEMBERGROUP_IDPART:
						str = "Member Group (owner: " + owner + ")";
						break;
					case ENTERPRISEGROUP_IDPART:
						// Fall through
						default:
						str = "Enterprise Group";
						break;
				}
			}
			else
				str = "Remote Group";
			return str;
		}
	}

	/***
	 * Helper routine to detect if a number string is valid. Numbers starting
	 * with 000 are filtered out.
	 *
	 * @param number 	Phone number/extension that can be dialed.
	 * @return true if looks valid, false otherwise.
	 */
	public final static boolean isValidNumber(String number)
	{
		// At least three characters are needed, so "911" passes while "12" and "000123" fail.
		return ((number != null) && (number.length() > 2) && (!number.substring(0, 3).equals("000")));
	}

	/**
	 * Decodes a group name of the form [name][type][owner] and returns only the name part (no owner).
	 * This is heuristic logic.
	 *
	 * @param groupName Full Group ID (i.e. name@owner or name%owner) which is "personal" or "member"
	 * @return 			Humanized Name that is just the Name parsed
	 */
	public static String getHumanizedGroupName(final String groupName)
    {
        EntryInfo nameinfo;

        // For a null groupName this returns "" rather than null, since parsing sets the name to
        // "".
        if (((nameinfo = parseName(groupName, 0)) != null) && (nameinfo.name != null))
                return nameinfo.name;
        return groupName;
    }
	public static String getHumanizedGroupNameEx(final String groupName, final String siteName)
	{
		EntryInfo nameinfo;
		String extra = "";

		// Format: "GroupName (owner) [siteName]", the owner only for member groups
		String owner = ((((nameinfo = parseName(groupName, 0)) != null) && (nameinfo.owner != null) && (nameinfo.groupType == MEMBERGROUP_IDPART)) ? " (" + nameinfo.owner + ")" : "");
		extra += ((siteName != null) && (siteName.length() > 0) ? " [" + siteName + "]" : "");
		return (((nameinfo != null) && (nameinfo.name != null)) ? nameinfo.name + owner : groupName) + extra;
	}

	public static EntryInfo parseName(String entryName, int networkGroupID)
	{
		EntryInfo ei = new EntryInfo();
		parseEntryInfo(ei, entryName, networkGroupID);
		return ei;
	}

	public static void printList(List list)
	{
		if (list == null)
			return;

		int id = list.type;

		if (list instanceof GroupMemberList)	// Use ID for GroupMemberList!!
			id = ((GroupMemberList) list).id;
		Debug.debug6(32, "LIH List ", list.name, " (", list.type, ":", id, ")");

		List.ListIterator iter = list.iterator();

		while (iter.hasNext())
		{
			iter.next();
		}
	}

	public static void printListEntry(List.Entry entry)
	{
		if (entry == null)
			return;

		Debug.debug5(32, "LIH Entry: ", entry.getFullyQualifiedName(), ": ", (entry.id + ": " + entry.dId), ": ", entry.getPresence());
	}

	/***
	 * Convert the ContactEntries to messageReceivers, filtering out those that are NOT eligible
	 * for receiving text messages.
	 *
	 * @param contactEntries	Array of Contact Entries from ContactList to filter for messaging
	 * @return messageReceives	Array of UserId's/Ext's filtered, or null if there are none.
	 */
	public static int[] contactsToMessageReceivers(List.Entry[] contactEntries)
	{
		int[] messageRxId = null;

		if (contactEntries != null)
		{
			int entryCount = 0;

			// Every element must be a non-null ContactList.Entry, or the cast throws. The first
			// pass counts receivers so the array is exactly sized, and null is returned instead of
			// an empty array.
			for (List.Entry entry : contactEntries)
				// ONLY check if MessageReceiver, then get its ID
				if (((ContactList.Entry) entry).rxMessages)
					entryCount++;

			if (entryCount > 0)
			{
				messageRxId = new int[entryCount];
				entryCount = 0;
				// Now we fill out the array;
				for (List.Entry entry : contactEntries)
					if (((ContactList.Entry) entry).rxMessages)
						messageRxId[entryCount++] = entry.id;
			}
		}
		return messageRxId;
	}

	// Helper to determine if a contact is a candidate for a "radio" station
	public static boolean isRadio(ContactList.Entry e)
	{
		// A radio candidate accepts alert calls but not barge calls.
		return ((e != null) && !e.rxBargeCalls && e.rxAlertCalls);
	}

	// Helpers to determine validity of ID's...
	public static final boolean isValidUser(int userId, String sipNumber)
	{
		return ((userId > 0) || ((sipNumber != null) && (sipNumber.length() > 0)));
	}

	public static final boolean isValidUser(final CallHistEntry.Participant p)
	{
		return ((p != null) && isValidUser(p.userId, p.username));
	}

	public static final boolean isSameUser(final int id1, final String user1, final int id2, final String user2)
	{
		// Ids decide only when both are positive; otherwise the names are compared, and a null
		// user1 never matches. (5,"a",7,"a") is false, while (0,"a",7,"a") is true.
		return (((id1 > 0) && (id2 > 0)) ? (id1 == id2) : ((user1 != null) && user1.equals(user2)));
	}

	public static final boolean isSameUser(final CallHistEntry.Participant p, final int userId, final String user)
	{
		return ((p != null) && isSameUser(p.userId, p.username, userId, user));
	}

	// Looks up a contact by user id if valid, otherwise by name
	public static final ContactList.Entry getContact(List cList, final int userId, final String siteUri)
	{
		// A positive userId looks up by id and ignores siteUri; otherwise the lookup is by
		// siteUri. A null list gives null.
		return ((cList != null) ? ((userId > 0) ? (ContactList.Entry) cList.getEntryById(userId) : ((ContactList.Entry) cList.getEntry(siteUri))) : null);
	}

	/***
	 * Given a groupname in either of these forms, Personal (name@tenant), Member (name%owner)
	 * or Enterprise (name) we parse these and put the parts into the Entry Fields.
	 * A URI style name (name:rest) only keeps the part before ':'.
	 *
	 * @param ei			Info object that receives the parsed parts.
	 * @param entryName		Name to parse.
	 * @param networkType	GroupNetworkType that is passed in.
	 */
	private static void parseEntryInfo(EntryInfo ei, final String entryName, int networkType)
	{
		// Null or empty input leaves networkType at 0 instead of the passed value, and sets name
		// to "".
		if ((entryName == null) || (entryName.length() == 0))
		{
			ei.name = "";
			return;
		}

		// The '%' check comes before '@', and a separator at index 0 does not count. "team%bob"
		// gives member group "team" owned by "bob", "a@b%c" gives member name "a@b" with owner
		// "c", and "%x" falls through to enterprise name "%x".
		int uix2  = entryName.indexOf('%');

		// Start by assuming group is has networkType passed in.
		ei.networkType = networkType;

		if (uix2 > 0)
			ei.groupType = MEMBERGROUP_IDPART;
		else
		{
			uix2 = entryName.indexOf('@');
			if (uix2 > 0)
			{
				// COCL groups get their own group type
				if (entryName.startsWith("COCL"))
				{
					// This value is above ENTERPRISEGROUP_IDPART, so getFullName adds no symbol
					// for it and getFormattedGroupTypeStr shows "Enterprise Group".
					ei.groupType = 6;
				}else{
					ei.groupType = PERSONALGROUP_IDPART;
				}

			}
			else
			{
				uix2 = entryName.indexOf(':');	// URI style..
				// A URI style name returns here with the default enterprise type and no owner, so
				// "sip:x" gives name "sip".
				if (uix2 > 0)
				{
					ei.name = entryName.substring(0, uix2);
					return;
				}

					ei.groupType = ENTERPRISEGROUP_IDPART;
			}
		}

		// So we know we're and Extended GroupID, since we have at least the first @ or % in the GroupId.
		if (ei.groupType != ENTERPRISEGROUP_IDPART)
		{
			ei.name = entryName.substring(0, uix2);
			ei.owner = entryName.substring(uix2 + 1);
		}
		else
			ei.name = entryName;
	}
}
