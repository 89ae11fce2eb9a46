/*
 * Holds the summary record of a message: ids, sender, group, timestamp, type, open status, a short
 * summary and delivery counters. A record can be copied from another record or derived from a full
 * Message.
 */
package com.milalia.eptt.core.common;

import java.util.Date;

public final class MessageMetaData {

	public int mid;
	public int fromUid;
	public String from;

	public MessageReceiver[] receiverContacts = null;	
	
	public int gid;
	public String group;
	
	public Date timestamp;
	public int type;

	public int status = MessageStatus.UNOPENED;

	public String summary;
					
	public int total;
	public int received;
	public int opened;
	
	public MessageMetaData()
	{
		
	}
	
	/**
	 * Copies field by field; the receiverContacts array and the timestamp Date are shared with the
	 * source, not duplicated.
	 */
	public MessageMetaData(MessageMetaData m)
	{
		if(m == null)
			return;
		
		mid = m.mid;
		fromUid = m.fromUid;
		from = m.from;
		receiverContacts = m.receiverContacts;
		gid = m.gid;
		group = m.group;
		timestamp = m.timestamp;
		type = m.type;
		status = m.status;
		summary = m.summary;
		
		total = m.total;
		received = m.received;
		opened = m.opened;
	}
	
	public MessageMetaData(Message m, int status)
	{
		// status is stored even when m is null, leaving everything else at its defaults.
		this.status = status;
			
		if(m == null)
			return;
		
		mid = m.mid;
		from = m.sender;
		gid = m.receiverGid;
		group = m.receiverGroup;
		timestamp = m.timestamp;
		type = m.type;
		
		// summary holds at most the first 64 characters
		int max = m.message.length();
		if(max > 64){
			max = 64;
		}		
		summary =  m.message.substring(0, max);
		
		// Delivery counters start at zero for a record built from a Message.
		total = 0;
		received = 0;
		opened = 0;
	}
	
	public String toString()
	{
		String timeStampStr = timestamp != null? timestamp.toString() : "NULL";
		return "MID: " + mid + " Fr: " + from + " G: "
				+ group + " T: " + timeStampStr + " : " + type + " : " + status + " : "
				+ summary + " : " + total + " : " + received + " : " + opened; 
	}
}
