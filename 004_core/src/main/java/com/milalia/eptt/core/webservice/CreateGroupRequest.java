/*
 * Request body for creating a named group from member user IDs; type is 0 for a personal group and
 * 1 otherwise.
 */
package com.milalia.eptt.core.webservice;

public final class CreateGroupRequest extends WebserviceRequest.Request
{
	public String request = "createGroup";
	public int type;
	public String name;
	public int[] members;

	public CreateGroupRequest(boolean personal, String groupName, int[] memberIds) {
		type = personal ? 0 : 1;
		name = groupName;
		members = memberIds;
	}
}
