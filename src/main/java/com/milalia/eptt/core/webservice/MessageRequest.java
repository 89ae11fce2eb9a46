/*
 * Fetches either a message's content or its delivery status, by message id.
 */
package com.milalia.eptt.core.webservice;

public record MessageRequest(String request, int mid) implements WebserviceRequest.Request {
	public static final String CONTENT = "getMessage";
	public static final String STATUS = "getMessageDeliveryStatus";
}
