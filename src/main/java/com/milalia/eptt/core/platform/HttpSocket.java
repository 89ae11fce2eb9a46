package com.milalia.eptt.core.platform;

/**
 * HTTP client socket interface.
 * flow:
 *    reset() - Clears run-time data and resets to default.
 *    setProperty() - Set connection level properties (e.g. user-agent, cookies, etc.)
 *    setPostData() - Set post data (e.g. auth package)  Will clear any post data assembled by addPostData().
 *      -or-
 *    addPostData() - Assemble post data in (key,value) format.
 *    setRequestMethod() - Set desired method (GET, POST, etc.). If the post data was previously assembled by addPostData() it needs to be set here.
 *    setUrl() - Set desired url
 *    startTransaction() - Send HTTP request.
 *    cancelTransaction() - Cancel a previously sent request. (might not be able to cancel based on implementation.
 *    Listener.dataInd() - Data response.
 *    Listener.error() - Error response.
 */

public interface HttpSocket {

	/**
	 * These are the ints passed to setRequestMethod. Only GET and POST exist.
	 */
	public final static class RequestMethod {
		public final static int GET = 0;
		public final static int POST = 1;
	}

	public interface Listener {
		
		/**
		 * These codes arrive as errorType in Listener.error. No code 1 is defined in this set, so
		 * do not treat the values as a dense range.
		 */
		public final static class Error {

			/*
			 * signifies that the socket connection to the proxy or server has closed.
			 * If the socket closes before all the data has been read, this
			 * error is sent up to "signify" that the data is most likely bad/corrupt.
			 */
			public final static int ERROR_SOCKET_CLOSED = 0; 
			public final static int ERROR_NO_DATA = 2;
			public final static int ERROR_TRANSACTION_CANCELED = 3;
			public final static int ERROR_HTTP_RETURN_CODE = 4;
			public final static int ERROR_SSL_HANDSHAKE_FAILURE = 5;
			public final static int ERROR_TIMEOUT = 6;
		}

		/**
		 * errorType is one of the Error codes. ERROR_TRANSACTION_CANCELED lets a listener tell its
		 * own cancellation apart from a failure.
		 */
		public void error(int id, int errorType, String info);

		/**
		 * DataInd. This class maintains ownership of the buffer. It is only guaranteed to be
		 * there in this callback. A copy must be made if it needs to live longer
		 * than that. 
		 */
		public void dataInd(byte[] b);

	}


	/**
	 * HttpSocket.Listener gets events.
	 * 
	 * @param l
	 */
	public void registerListener(Listener l);

	/**
	 * startTransaction().
	 * 
	 * @return
	 */
	public boolean startTransaction();


	/**
	 * cancelTransaction()
	 */
	public boolean cancelTransaction();

	/**
	 * URL Encode part of a URL. Strings are UTF-8 standard.
	 * Example UrlEncoding a=1&b=2&c=3 returns %61%3D%31%26%62%3D%32%26%63%3D%33
	 * @param input
	 * @return
	 */
	public String urlEncodePart(String input);
	
	/**
	 * Set http url.
	 * @param url
	 * @return
	 */
	public boolean setUrl(String url);

	/**
	 * Sets http method, eg GET or POST.<br>
	 * When method is set to POST, data set with addPostData() will be assembled according to the following:<br>
	 * var1=val1&var2=val2&var3=val3%2526foo&ab=cd
	 * 
	 * @param method
	 * @return
	 */
	public boolean setRequestMethod(int method);

	/**
	 * Sets run time key-val pair, such as cookie info.  Key-values may be persistent across sessions in the http socket.<br>
	 * See corresponding platform documentation for full list of properties.  Not all http libraries will support all properties.<br>
	 * <br>
	 *  Some useful keys are:<br>
	 *    cookie - value should look like: key1=value1;key2=value2;key3=value3 etc
	 *    user-agent - Client is requested to identify itself.
	 * 
	 * @param key
	 * @param value
	 * @return
	 */
	public boolean setProperty(String key, String value);

	/**
	 * Sets post data instead of adding key-value pairs with addPostData().  Http lib is responsible for allocating and copying post data.
	 * This takes post data without knowledge of the original key-value pairs.
	 * Clears out post data assembled by addPostData().
	 * 
	 * @param post
	 * @return
	 */
	public boolean setPostData(byte[] post);

	/**
	 * Add data.
	 * 
	 * @param key
	 * @param value
	 */
	public void addPostData(String key, String value);

	/**
	 * Allows following redirects (301's only) or not.
	 * HttpLib may not support auto redirect. which
	 * would make this api do nothing.
	 *
	 * @param enable
	 */
	public void setFollowRedirects(boolean enable);

	/**
	 * Clears out run-time data--post data, attachments, property sets, etc.<br>
	 * Exempts properties and host/port info.
	 */
	public void reset();

	public void setTransactionReadTimeout(int timeout);

}
