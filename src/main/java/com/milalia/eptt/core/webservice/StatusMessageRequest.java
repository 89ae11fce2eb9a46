/*
 * Sets a status value on the single message identified by mid.
 */
package com.milalia.eptt.core.webservice;

public record StatusMessageRequest(String request, int mid, int status) implements WebserviceRequest.Request {
	public static final String REQUEST = "statusMessage";
}
