/*
 * Asks for messages since a given message id and timestamp.
 */
package com.milalia.eptt.core.webservice;

public record MessageListRequest(String request, int sinceMid, long sinceTimestamp, int maxResults)
		implements WebserviceRequest.Request {
	public static final String REQUEST = "getMessageList";
	/**
	 * Cap defined for maxResults.
	 */
	public static final int MESSAGE_RESULTS_MAX = 100;
}
