/*
 * Shape of a failure reply: an authenticator plus a Failure that holds a code and optional
 * parameter Details. A Failure starts with code FAILURE_NONE and no details, meaning no failure,
 * and reset returns it to that state.
 */
package com.milalia.eptt.core.webservice;

public final class WebserviceFailureResponse
{
	public WebserviceRequest.Authenticator auth;

	public Failure failure;

	public static final class Details
	{
		public String param;
		public String value;

		public Details() {
		}

		public Details(String name, String value) {
			this.param = name;
			this.value = value;
		}
	}

	public static final class Failure
	{
		public int code = FAILURE_NONE;
		public Details details;

		public Failure() {
		}

		public Failure(int code, Details details) {
			set(code, details);
		}

		public void set(int code, Details details) {
			this.code = code;
			this.details = details;
		}
		
		public void reset() {
			this.code = FAILURE_NONE;
			this.details = null;
		}
		
	}

	/* Failure codes */
	public static final int FAILURE_BAD_REQUEST_OBJECT = 0;
	public static final int FAILURE_BAD_REQUEST_PARAM = 1;
	/**
	 * The short cast leaves 0x7fff unchanged, so this value is 32767.
	 */
	public static final int FAILURE_OTHER = (short) 0x7fff;
	public static final int FAILURE_NONE = 0xffff;

}
