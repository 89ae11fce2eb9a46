/*
 * Envelope for each webservice call. It pairs a Request subclass body with an authenticator nonce.
 * getHeaders gives one media type for both Accept and Content-Type: v3 when latest is true and v2
 * otherwise.
 */
package com.milalia.eptt.core.webservice;

import java.util.Hashtable;

public final class WebserviceRequest
{

	public WebserviceRequest(Request data, String nonce) {
		this.data = data;
		// auth is created by its field initializer before this body runs, so it is not null here.
		auth.nonce = nonce;
	}

	public final static class Authenticator
	{
		public String nonce;
	}

	public Authenticator auth = new Authenticator();

	public Request data; // abstract class

	public abstract static class Request
	{
	}

	public static Hashtable<String, String> getHeaders(boolean latest){
		final Hashtable<String, String> headers = new Hashtable<String,String>(1);
		headers.put("ACCEPT",latest ? "application/eschat-client-webservice-v3" :
			"application/eschat-client-webservice-v2");
		headers.put("Content-Type",latest ? "application/eschat-client-webservice-v3" :
			"application/eschat-client-webservice-v2");
		return headers;
	}
}
