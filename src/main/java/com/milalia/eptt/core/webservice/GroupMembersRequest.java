/*
 * Adds members to, or deletes members from, the group identified by gid.
 */
package com.milalia.eptt.core.webservice;

public record GroupMembersRequest(String request, int gid, int[] members) implements WebserviceRequest.Request {
	public static final String ADD = "addMembersToGroup";
	public static final String DELETE = "deleteMembersFromGroup";
}
