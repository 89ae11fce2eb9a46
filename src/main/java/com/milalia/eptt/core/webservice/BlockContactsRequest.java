/*
 * Immutable request payload naming a block or unblock operation on a set of user ids.
 */
package com.milalia.eptt.core.webservice;

public record BlockContactsRequest(String request, int[] uids) implements WebserviceRequest.Request {
	public static final String BLOCK = "blockContacts";
	public static final String UNBLOCK = "unblockContacts";
}
