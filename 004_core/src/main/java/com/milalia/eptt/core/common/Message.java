/*
 * Represents one message addressed either to a group, through receiverGid and receiverGroup, or to
 * a list of individual receivers, along with sender, timestamp, type and text. Constructors build
 * a message from scratch, copy another Message, or seed one from a MessageMetaData record. reply
 * then rewrites such a copy in place into an outgoing reply: it replaces the sender, recomputes
 * the receiver list and clears the text. getReceiverContactsAsString formats the receivers for
 * display or for logs, and toString builds on it.
 */
package com.milalia.eptt.core.common;

import com.milalia.eptt.core.platform.Debug;

import java.util.Date;

public final class Message {
	
	public static final String RTT_MESSAGE = "!!!Request to Talk!!!";
	public static final String EMERGENCY_MESSAGE = "!!!Emergency Call!!!";
	
	public int mid;
	public int senderUid;
	public String sender;
	
	public int receiverGid;
	public String receiverGroup;

	public MessageReceiver[] receiverContacts;
	
	public Date timestamp;
	public int type;
	public String message;
	public String imageMessage;
	
	public String summary;
	

	public int templateId;	
	
	public Message()
	{		
		mid = 0;
		senderUid = 0;
		sender = null;
		
		receiverGid = 0;
		receiverGroup = null;
		receiverContacts = null;
		
		timestamp = null;
		type = 0;
		message = null;
		imageMessage = null;
		summary = null;
		templateId = 0;
	}	

	public Message(int mid, int senderUid, String sender, int receiverGid,
			String receiverGroup, Date timestamp, String message)
	{			
		this.mid = mid;
		this.senderUid = senderUid;
		this.sender = sender;
		this.receiverGid = receiverGid;
		this.receiverGroup = receiverGroup;
		this.timestamp = timestamp;
		// Type 1 is the value of MessageType.TEXT.
		this.type = 1;
		this.message = message;
	}

	public Message(int mid, int senderUid, String sender, MessageReceiver[] receiverContacts,
			Date timestamp, String message)
	{			
		this.mid = mid;
		this.senderUid = senderUid;
		this.sender = sender;
		this.receiverContacts = receiverContacts;
		this.timestamp = timestamp;
		this.type = 1;
		this.message = message;
	}
	
	public Message(Message m)
	{
		// A null source leaves every field at its Java default.
		if(m == null)
			return;
		
		mid = m.mid;
		senderUid = m.senderUid;
		sender = m.sender;
		receiverGid = m.receiverGid;
		receiverGroup = m.receiverGroup;
		if(m.receiverContacts != null){
			int max = m.receiverContacts.length;
			// Builds a new array but fills it with the same MessageReceiver objects, so editing a
			// receiver affects both messages.
			receiverContacts = new MessageReceiver[max];
			
			if(receiverContacts != null){
				for(int i = 0; i < max; i++){
					receiverContacts[i] = m.receiverContacts[i];
				}
			}else{
				Debug.debug0(2, "M: Fail Message copy");
			}
		}
		// A null source timestamp is replaced by the current time.
		if(m.timestamp != null){
			timestamp = new Date(m.timestamp.getTime());
		}else{
			timestamp = new Date();
		}
		type = m.type;
		message = m.message;
		templateId = m.templateId;
	}
	
		
	public Message(MessageMetaData m)
	{
		if(m == null)
			return;
		
		// A deleted source is only logged and the copy still goes ahead; m.timestamp must be
		// non-null further down.
		if(m.status == MessageStatus.DELETED){
			Debug.debug1(2, "M: Replying to a deleted mid: ", String.valueOf(m.mid));
		}
		
		mid = m.mid;
		senderUid = m.fromUid;
		sender = m.from;
		receiverGid = m.gid;
		receiverGroup = m.group;
		timestamp = new Date(m.timestamp.getTime());
		type = m.type;
	}
	
	
	/*
	 * Prepare this message instance for a reply by making the given
	 * user the sender and clearing out the message text.
	 */
	public void reply(int senderUid, String sender)
	{
		// mid is cleared to 0, while the group fields and type are kept, so a reply to a group
		// stays addressed to that group.
		mid = 0;
		
		// Drop the replier and the original sender from the receivers;
		// the original sender is added back at the end.
		if(receiverContacts != null){
			int i;
			int originalReceiverCount;
			int currentReceiverCount;
			int senderMatchCount;
			int replierMatchCount;
			originalReceiverCount = 0;
			currentReceiverCount = 0;
			senderMatchCount = 0;
			replierMatchCount = 0;
			
			if(receiverContacts.length > 0){
				originalReceiverCount = receiverContacts.length;
			}
			
			// the original sender is added unless they are the one replying
			if(!this.sender.equals(sender)){
				senderMatchCount++;
			}
			
			// Counts the receivers to drop, meaning any whose username is the replier or the
			// original sender; each receiver needs a non-null username here.
			for(i=0; i < originalReceiverCount; i++){
				if(receiverContacts[ i ].username.equals(sender) ||
				   receiverContacts[ i ].username.equals(this.sender)){
					replierMatchCount++;
				}
			}
			
			// Worked example: original sender A, receivers [B, C, D], replier B. senderMatchCount
			// is 1 and one receiver matches, so 3 + 1 - 1 = 3 slots are filled as [C, D, A].
			currentReceiverCount = originalReceiverCount + senderMatchCount - replierMatchCount;
			if(currentReceiverCount > 0){
				int j = 0;
				MessageReceiver[] receiverContactsTmp = new MessageReceiver[currentReceiverCount]; 
				for(i=0; i < originalReceiverCount; i++){
					// don't want the old sender or the new in the reply list
					if(!receiverContacts[ i ].username.equals(sender) &&
						!receiverContacts[ i ].username.equals(this.sender)){
						receiverContactsTmp[ j++ ] = receiverContacts[ i ];
					}
				}
				if(senderMatchCount > 0){
					// add the original sender at the end
					receiverContactsTmp[ j ] = new MessageReceiver();
					receiverContactsTmp[ j ].uid = this.senderUid;
					receiverContactsTmp[ j ].username = this.sender;
				}
				
				receiverContacts = receiverContactsTmp;
			}else {
				Debug.debug0(2, "M: reply: receiverContacts empty");
				receiverContacts = null;
			}
		}
		
		// The sender fields are replaced only after the loop, because the loop still needs the
		// original this.sender.
		this.senderUid = senderUid;
		this.sender = sender;
		timestamp = new Date();
		message = null;
	}
		
	/*
	 * Entries will be formated as:
	 *  USERNAME1(UID1), USERNAME2(UID2), ...
	 */
	public String getReceiverContactsAsString(boolean isDisplay)
	{
		// Returns null when there are no receivers and an empty string for an empty array. For
		// example, [alice uid 5, bob uid 0] gives "alice(5), bob" with isDisplay false, since a
		// uid is shown only when above zero. With isDisplay true, uids are left out and a receiver
		// matching the sender is skipped.
		String contactString = null;
		if(receiverContacts != null){
			contactString = "";
			int added = 0;

			for(int i = 0; i < receiverContacts.length; i++){
				if(isDisplay){
					if(receiverContacts[ i ] != null && receiverContacts[ i ].username != null
							&& receiverContacts[ i ].username.equals(sender)){
						continue;
					}
				}
				
				if(receiverContacts[ i ] != null){
					String cid = receiverContacts[ i ].uid > 0? "(" + receiverContacts[ i ].uid + ")" : "";
					// added counts printed entries, so skipped or null slots never produce a
					// leading or doubled separator.
					if(added++ > 0){
						contactString = contactString + ", ";
					}
					contactString = contactString + receiverContacts[ i ].username + (isDisplay? "" : cid);
				}
				
			}
		}
		return contactString;
	}
	
	public void setRecipient(MessageReceiver receiver){
		if(receiver == null){
			Debug.debug0(2, "M: Fail setRecipient: null");
			return;
		}
		// Makes the message a direct message to a single receiver and discards any group address.
		receiverGid = 0;
		receiverGroup = null;
		receiverContacts = new MessageReceiver[ 1 ];
		receiverContacts[ 0 ] = receiver;
	}
	
	public String toString()
	{
		String timeStampStr = "NULL";
		String receiver = null;
		int gid = -1;
		// A group and contact receivers combine as "group, (alice(5))"; the gid is appended only
		// when a group is set and gid is above zero.
		if(receiverGroup != null){
			gid = receiverGid;
			receiver = receiverGroup;
		}
		
		if(receiverContacts != null){
			if(receiver != null){
				receiver = receiver + ", ";
			}else{
				receiver = "";
			}
			receiver = receiver + "(" + getReceiverContactsAsString(false) + ")";
		}
		
		if(receiver == null)
			receiver = "NULL";
		
		if(timestamp != null)
			timeStampStr = timestamp.toString();
		
		return "MID: " + mid + " : " + timeStampStr + " TID: " + templateId +" Fr: " + sender + " To: " + receiver + (gid > 0? " (" + gid + ")" : "") + " T: " + type + " : " + message;
	}
	
}
