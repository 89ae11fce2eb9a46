/*
 * Turns a location manager JSON reply into a LocationManagerResponse, using Gson with
 * FailureAdapter for the failure member and passing any failure to the error listener.
 */
package com.milalia.eptt.jcommon;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.milalia.eptt.core.common.LocationManagerResponse;
import com.milalia.eptt.core.webservice.WebserviceFailureResponse;
import com.milalia.eptt.core.webservice.WebserviceRequest;

/**
 * Parse and process the location manager response
 *
 */
public class LocationManagerParser {
	
	private static final String TAG = "LMP";
	private Gson gson;
	private RealJsonParser.ErrorListener errorListener;

	public LocationManagerParser(RealJsonParser.ErrorListener listener) {
		errorListener = listener;
		gson = new GsonBuilder().registerTypeAdapter(WebserviceFailureResponse.Failure.class, new FailureAdapter()).create();
	}

	public class Response {
		public LocationManagerResponse success;
		public WebserviceFailureResponse.Failure failure;
		public WebserviceRequest.Authenticator auth;
	}
	
	LocationManagerResponse parseLocationManagerResponse(String message) {
		Response response = null;
		try {
			// An exception here is only logged; response stays null and the generic failure branch
			// below handles it.
			response = gson.fromJson(message, Response.class);
		} catch(Exception e) {
			Debugger.e(TAG, "Exception parsing location manager response: " + e.toString());
		}
		LocationManagerResponse resp = null;
		// When both keys are present, success is returned and the failure is ignored.
		if (response != null && response.success != null) {
			resp = response.success;
		} else if (response != null && response.failure != null) {
			errorListener.setFailure(response.failure);
		} else {
			// Used when the reply had neither key or could not be parsed; the listener receives a
			// Failure with code 32767 and the method returns null.
			errorListener.setFailure(new WebserviceFailureResponse.Failure(32767));
		}
		return resp;
	}
}
