/*
 * Same shape as the contact block request, but carries group ids instead.
 */
package com.milalia.eptt.core.webservice;

public record BlockGroupsRequest(String request, int[] gids) implements WebserviceRequest.Request {
	public static final String BLOCK = "blockGroups";
	public static final String UNBLOCK = "unblockGroups";
}
