/*
 * Request body that blocks or unblocks a department, with the action set by passing BLOCK or
 * UNBLOCK and type 0 for personal, 1 otherwise.
 */
package com.milalia.eptt.core.webservice;

public final class BlockRequest extends WebserviceRequest.Request
{
	public static final String BLOCK = "blockDepartment";
	public static final String UNBLOCK = "unblockDepartment";

	public String request;
	public int departmentId;
	public int type;

	public BlockRequest(String requestType, boolean personal, int targetId) {
		request = requestType;
		type = personal ? 0 : 1;
		departmentId = targetId;
	}
}
