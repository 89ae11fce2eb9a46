/*
 * Blocks or unblocks a whole department; the type component selects contacts or groups.
 */
package com.milalia.eptt.core.webservice;

public record BlockRequest(String request, int type, int departmentId) implements WebserviceRequest.Request {
	/**
	 * Values for the type component.
	 */
	public static final int CONTACTS = 0;
	public static final int GROUPS = 1;

	public static final String BLOCK = "blockDepartment";
	public static final String UNBLOCK = "unblockDepartment";
}
