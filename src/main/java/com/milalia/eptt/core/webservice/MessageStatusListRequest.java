/*
 * Carries only its request name; there are no other parameters.
 */
package com.milalia.eptt.core.webservice;

public record MessageStatusListRequest(String request) implements WebserviceRequest.Request {
	public static final String REQUEST = "getStatusList";
}
