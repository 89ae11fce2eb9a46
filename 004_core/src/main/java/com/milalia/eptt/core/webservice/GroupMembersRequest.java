/*
 * Request body that adds members to or removes members from group gid, with the action chosen by
 * passing ADD or DELETE as requestType.
 */
package com.milalia.eptt.core.webservice;

public final class GroupMembersRequest extends WebserviceRequest.Request
{
	public static final String ADD = "addMembersToGroup";
	public static final String DELETE = "deleteMembersFromGroup";
	public String request;
	public int gid;
	public int[] members;

	public GroupMembersRequest(String requestType, int groupId, int[] memberIds) {
		request = requestType;
		this.gid = groupId;
		members = memberIds;
	}
}
