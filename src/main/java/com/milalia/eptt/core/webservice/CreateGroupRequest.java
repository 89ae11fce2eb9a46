/*
 * Creates a named group with initial member ids; type is PERSONAL or MEMBER.
 */
package com.milalia.eptt.core.webservice;

public record CreateGroupRequest(String request, int type, String name, int[] members) implements WebserviceRequest.Request {
	public static final int PERSONAL = 0;
	public static final int MEMBER = 1;

	public static final String REQUEST = "createGroup";
}
