/*
 * Payload for a setFavorite web-service request: a group flag, an id and an on/off state, each
 * sent as an integer.
 */
package com.milalia.eptt.core.webservice;

public class FavoriteRequest implements WebserviceRequest.Request {
    public int group;
    public int id;
    public int state;
    public String request = "setFavorite";
    
    /**
     * Maps each boolean to 1 for true and 0 for false.
     */
    public FavoriteRequest(boolean isGroup, int id, boolean isEnabled) {
        this.group = isGroup ? 1 : 0;
        this.id = id;
        this.state = isEnabled ? 1 : 0;
    }

    public FavoriteRequest(String request, int group, int id, int state) {
        this.request = request;
        this.group = group;
        this.id = id;
        this.state = state;
    }
}
