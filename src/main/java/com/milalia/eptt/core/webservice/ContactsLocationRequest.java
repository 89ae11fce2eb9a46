/*
 * Asks for the locations of the given user ids.
 */
package com.milalia.eptt.core.webservice;

public record ContactsLocationRequest(String request, int[] uids) implements WebserviceRequest.Request {
	public static final String REQUEST = "getLocation";
}
