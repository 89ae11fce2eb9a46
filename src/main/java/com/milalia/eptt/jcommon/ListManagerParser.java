/*
 * Turns a list manager JSON reply into a ListManagementResponse, using Gson with FailureAdapter
 * for the failure member and reporting any failure to the error listener instead of returning it.
 */
package com.milalia.eptt.jcommon;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.milalia.eptt.core.common.ListManagementResponse;
import com.milalia.eptt.core.webservice.WebserviceFailureResponse;
import com.milalia.eptt.core.webservice.WebserviceRequest;

/**
 * Parse and process the list manager response
 *
 */
public class ListManagerParser {
	
	private static final String TAG = "LMP";
	
	private Gson gson;
	private RealJsonParser.ErrorListener errorListener;

	// Helper class to determine where to map the ListManagerResponse if successful
	public class Response {
		/**
		 * Gson fills success or failure from the top-level keys of the same names.
		 */
		public ListManagementResponse success;
		public WebserviceFailureResponse.Failure failure;
		public WebserviceRequest.Authenticator auth;
	}

	public ListManagerParser(RealJsonParser.ErrorListener listener) {
		errorListener = listener;
		gson = new GsonBuilder().registerTypeAdapter(WebserviceFailureResponse.Failure.class, new FailureAdapter()).create();
	}
	
	ListManagementResponse parseListManagerResponse(String message) {
		Response response = null;
		try {
			// A parse error is logged and leaves response null, which falls through to the generic
			// failure below.
			response = gson.fromJson(message, Response.class);
		} catch(Exception e) {
			Debugger.e(TAG, "Exception parsing list manager response: " + e.toString());
		}
		ListManagementResponse resp = null;
		// success wins when both keys are present; the listener is called only when there is no
		// success, and the method then returns null.
		if (response != null && response.success != null) {
			resp = response.success;
		} else if (response != null && response.failure != null) {
			errorListener.setFailure(response.failure);
		} else {
			// With neither success nor failure, as after a parse error or empty input, the
			// listener gets a Failure with code 32767.
			errorListener.setFailure(new WebserviceFailureResponse.Failure(32767));
		}
		return resp;
	}
}
