/*
 * Carries a failure result together with the authenticator. The Failure holds a numeric code,
 * which starts at FAILURE_NONE, plus either a param/value Details pair or a free-form detail
 * string.
 */
package com.milalia.eptt.core.webservice;

public final class WebserviceFailureResponse {
    public WebserviceRequest.Authenticator auth;
    public Failure failure;

    public final static int FAILURE_NONE = 65535;
    public final static int FAILURE_OTHER = 32767;
    public final static int FAILURE_BAD_REQUEST_OBJECT = 0;
    public final static int FAILURE_BAD_REQUEST_PARAM = 1;

    public static final class Failure {
        public int code = FAILURE_NONE;
        public Details details;
        public String detailString;

        public Failure() {
        }

        public Failure(int code) {
            this.code = code;
        }

        public Failure(int code, Details details) {
            this.set(code, details);
        }

        public Failure(int code, String detailString) {
            this.set(code, detailString);
        }

        /**
         * Each set overload replaces the code and one detail field but leaves the other field as
         * it was; call reset first to drop both.
         */
        public final void set(int code, Details details) {
            this.code = code;
            this.details = details;
        }

        public final void set(int code, String detailString) {
            this.code = code;
            this.detailString = detailString;
        }

        /**
         * Returns to the initial no-failure state so that the object can be reused.
         */
        public final void reset() {
            this.code = FAILURE_NONE;
            this.details = null;
            this.detailString = null;
        }
    }

    public static final class Details {
        public String param;
        public String value;

        public Details() {
        }

        public Details(String param, String value) {
            this.param = param;
            this.value = value;
        }
    }
}
