/*
 * Asks for locations by a single group id, reusing the getLocation name.
 */
package com.milalia.eptt.core.webservice;

public record GroupLocationRequest(String request, int gid) implements WebserviceRequest.Request {
	public static final String REQUEST = "getLocation";
}
