/*
 * Envelope sent to the web service: any Request payload goes under data, with an Authenticator
 * carrying the given nonce.
 */
package com.milalia.eptt.core.webservice;

public final class WebserviceRequest {
    public static final class Authenticator {
        public String nonce;
    }

    public interface Request {
    }
    
    public Authenticator auth;
    public Request data;

    public WebserviceRequest(Request r, String n) {
        auth = new Authenticator();
        this.data = r;
        auth.nonce = n;
    }
}
