/*
 * Sets one status value on all messages at once.
 */
package com.milalia.eptt.core.webservice;

public record StatusAllMessageRequest(String request, int status) implements WebserviceRequest.Request {
	public static final String REQUEST = "statusAllMessages";
}
