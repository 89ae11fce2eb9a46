/*
 * Location query for many group ids, under the same name as the other location requests.
 */
package com.milalia.eptt.core.webservice;

public record GroupsLocationRequest(String request, int[] gids) implements WebserviceRequest.Request {
	public static final String REQUEST = "getLocation";
}
