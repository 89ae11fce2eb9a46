/*
 * Payload for a search request, where type is 1 for groups and 0 otherwise, and itemsPerPage asks
 * for up to 1000 results.
 */
package com.milalia.eptt.core.webservice;

public class SearchRequest implements WebserviceRequest.Request {
    public int type;
    public String value;
    public String request = "search";
    public int itemsPerPage = 1000;
    
    public SearchRequest(boolean isGroup, String value) {
        this.type = isGroup ? 1 : 0;
        this.value = value;
    }

    public SearchRequest(String request, int type, String value) {
        this.request = request;
        this.type = type;
        this.value = value;
    }
}
