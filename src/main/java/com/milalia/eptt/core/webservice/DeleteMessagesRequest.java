package com.milalia.eptt.core.webservice;

/**
 * @param request - requested type as a String value.
 * @param mids - array of integers representing the message ids to delete.
 */
public record DeleteMessagesRequest(String request, int[] mids) implements WebserviceRequest.Request {
    /**
     * Request name for this call, used as the request value.
     */
    public static final String REQUEST = "deleteMessages";
}
