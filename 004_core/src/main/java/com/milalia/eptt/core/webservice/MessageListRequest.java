/*
 * Request body asking for up to 100 messages newer than a given message ID and time.
 */
package com.milalia.eptt.core.webservice;

import java.util.Date;

public final class MessageListRequest extends WebserviceRequest.Request
{
	private static int MESSAGE_RESULTS_MAX = 100;

	public String request = "getMessageList";
	public int sinceMid;
	public long sinceTimestamp; // in seconds
	public int maxResults = MESSAGE_RESULTS_MAX;

	public MessageListRequest(int messageId, Date lastReceived) {
		sinceMid = messageId;
		// A null date sends 0; otherwise milliseconds are truncated to whole seconds, so 1999 ms
		// gives 1.
		sinceTimestamp = lastReceived == null ? 0 : lastReceived.getTime() / 1000;
	}
}
