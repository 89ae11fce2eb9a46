/*
 * Adds or deletes contacts by user id, with the name taken from ADD or DELETE.
 */
package com.milalia.eptt.core.webservice;

public record ContactsRequest(String request, int[] uids) implements WebserviceRequest.Request {
	public static final String ADD = "addContacts";
	public static final String DELETE = "deleteContacts";
}
