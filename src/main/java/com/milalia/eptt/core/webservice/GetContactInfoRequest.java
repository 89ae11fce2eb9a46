/*
 * Looks up contact details for user ids, sending a token alongside.
 */
package com.milalia.eptt.core.webservice;

public record GetContactInfoRequest(String request, int[] uids, String token) implements WebserviceRequest.Request {
	public static final String REQUEST = "getContactInfo";
}
