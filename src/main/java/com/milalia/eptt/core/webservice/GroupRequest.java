/*
 * Applies one of four single-group operations, chosen by name, to the group gid.
 */
package com.milalia.eptt.core.webservice;

public record GroupRequest(String request, int gid) implements WebserviceRequest.Request {
	public static final String ADD = "addGroup";
	public static final String REMOVE = "removeGroup";
	public static final String HIDE = "hideGroup";
	public static final String DELETE = "deleteGroup";
}
