/*
 * Sends provisioning and configuration requests as form transactions through a shared
 * TransactionProcessor and turns the replies into listener callbacks. Each request method builds
 * parameters and headers, tags the transaction and enqueues it with the single ResponseHandler.
 * Replies come back through handleResponse, which parses either an OAuth token or a configuration,
 * depending on whether the reply belongs to oauthTransaction. A configuration reply ends in
 * exactly one of server error, provision info, OAuth config, full config or failure. The listener
 * is called without a null check, so setListener must run before any request.
 */
package com.milalia.eptt.core.config;

import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.FeatureKey;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.OauthAccessToken;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.JsonParser;
import com.milalia.eptt.core.platform.VoicePrivacy;
import com.milalia.eptt.core.session.CoreMain;
import com.milalia.eptt.core.transaction.TransactionProcessor;
import com.milalia.eptt.core.transaction.TransactionProcessor.FormTransaction;
import com.milalia.eptt.core.transaction.TransactionProcessor.Transaction;
import com.milalia.eptt.core.transaction.TransactionProcessor.TransactionListener;
import com.milalia.eptt.core.webservice.WebserviceFailureResponse;

import java.util.Hashtable;
import java.util.Set;

public final class ConfigUpdater {
	/**
	 * Values written to transaction.type. handleResponse does not read them; reply routing depends
	 * on oauthTransaction instead.
	 */
	private static int CONFIG_UPDATE_REQUEST = 16384;
	private static int CONFIG_CONSUMER_REQUEST = 16385;
	private static int OAUTH_REQUEST = 16386;

	private final TransactionProcessor webService;
	private final VoicePrivacy voicePrivacy;
	private final JsonParser jsonParser;
	
	/**
	 * Decides how the reply body at hand is parsed: true means an OAuth token reply, false means a
	 * configuration. It is set for each reply from the transaction that it answers: true only for
	 * oauthTransaction, the latest token request.
	 */
	private boolean awaitingOauth = false;
	private Transaction oauthTransaction = null;
	private ConfigUpdateListener listener = null;
	private final ResponseHandler responseHandler = new ResponseHandler();

	public ConfigUpdater(VoicePrivacy voicePrivacy, JsonParser jsonParser, TransactionProcessor service) {
		this.voicePrivacy = voicePrivacy;
		this.jsonParser = jsonParser;
		webService = service;
	}

	public final void setListener(CoreMain.ConfigListener configListener) {
		listener = configListener;
	}

	/**
	 * The public key is optional here: if it cannot be read, the request is still sent without it.
	 * usePendingCred only decides whether the transaction may be retried, and signing is turned
	 * off.
	 */
	public final void requestConfigUpdate(String url, String token, boolean usePendingCred) {
		Hashtable queryParams = new Hashtable(2);
		queryParams.put("page", "configUpdate");

		Hashtable formParams = new Hashtable(2);
		
		byte[] publicKey = null;
		try {
			publicKey = voicePrivacy.getEcDsaPublicKey();
		} catch (Exception e) {
			Debug.exception(e);
		}
		if (publicKey != null) {
			formParams.put("PublicKey", Helpers.toHexString(publicKey));
		} else {
			Debug.debug0(2, "CU: public key null");
		}
		
		formParams.put("PROTOCOL_VERSION", Integer.toString(14));

		Hashtable headers = new Hashtable(1);
		headers.put("ACCEPT", "application/json");
		
		// The device token is handed to the shared processor before this transaction is queued.
		webService.setDeviceToken(token);
		
		Transaction transaction = new FormTransaction(url,
	        queryParams, formParams, headers, responseHandler);
		transaction.type = CONFIG_UPDATE_REQUEST;
		transaction.setRetryable(usePendingCred);
		transaction.disableSigning(true);
		
		webService.enqueue(transaction);
	}

	/**
	 * Unlike requestConfigUpdate, this requires the key: without it the listener gets
	 * onServerError(3, null) and nothing is sent. No page query parameter is added, signing is not
	 * disabled, and retry is off.
	 */
	public final void requestConfigUpdateWithKey(String url, String token) {
		Hashtable formParams = new Hashtable(2);
		
		byte[] publicKey = null;
		try {
			publicKey = voicePrivacy.getEcDsaPublicKey();
		} catch (Exception e) {
			Debug.exception(e);
		}
		if (publicKey != null) {
			formParams.put("PublicKey", Helpers.toHexString(publicKey));
		} else {
			Debug.debug0(2, "CU: public key null");
			listener.onServerError(3, null);
			return;
		}

		Hashtable headers = new Hashtable(1);
		headers.put("ACCEPT", "application/json");
		
		webService.setDeviceToken(token);
		
		Transaction transaction = new FormTransaction(url,
	        null, formParams, headers, responseHandler);
		transaction.type = CONFIG_UPDATE_REQUEST;
		transaction.setRetryable(false);
		
		webService.enqueue(transaction);
	}

	/**
	 * Sends the user's activation code without setting a device token; the request is unsigned and
	 * not retryable.
	 */
	public final void requestConsumerConfig(String url, String userInput) {
		Hashtable queryParams = new Hashtable(1);
		queryParams.put("page", "configUpdateConsumer");

		Hashtable formParams = new Hashtable(2);
		formParams.put("ActivationCode", userInput);

		Hashtable headers = new Hashtable(1);
		headers.put("ACCEPT", "application/json");
		
		Transaction transaction = new FormTransaction(url,
	        queryParams, formParams, headers, responseHandler);
		transaction.type = CONFIG_CONSUMER_REQUEST;
		transaction.setRetryable(false);
		transaction.disableSigning(true);
		
		webService.enqueue(transaction);
	}

	public final void requestOauthToken(String url, String code,
			String client_id,
			Hashtable extraParams,
			Hashtable extraHeaders) {
		Hashtable formParams = new Hashtable(4 + 
			(extraParams != null ? extraParams.size() : 0));
		// Hashtable rejects null values, so code must be non-null, and so must client_id when it
		// is used.
		formParams.put("grant_type", "authorization_code");
		formParams.put("code", code);

		boolean udRedirect = false;
		boolean udClientId = false;
		// The redirect_uri and client_id defaults are added only when extraParams lacks those
		// keys. putAll then copies all extras, so on any other shared key the caller's value wins.
		// For example, extras {redirect_uri=X} give redirect_uri X and client_id from the
		// argument.
		if (extraParams != null) {
			for (String key : (Set<String>) extraParams.keySet()) {
				if ("redirect_uri".equals(key)) {
					udRedirect = true;
				} else if ("client_id".equals(key)) {
					udClientId = true;
				}
			}
		}
		if (!udRedirect) {
			formParams.put("redirect_uri", "https://localhost");
		}
		if (!udClientId) {
			formParams.put("client_id", client_id);
		}

		if (extraParams != null) {
			formParams.putAll(extraParams);
		}

		// extraHeaders are passed as given, with no ACCEPT header added as the other requests do.
		Transaction transaction = new FormTransaction(url,
	        null, formParams, extraHeaders, responseHandler);
		transaction.type = OAUTH_REQUEST;
		transaction.setRetryable(false);
		// Only this request's reply is parsed as a token.
		oauthTransaction = transaction;
		
		// Because the field is overwritten, a reply to an earlier token request that arrives after
		// a newer request is parsed as a configuration.
		webService.enqueue(transaction);
	}

	public final void requestWithAccessToken(
			String url, 
			String token,
			String accessToken,
			Hashtable extraParams,
			Hashtable extraHeaders) {
		// access_token goes in first, so an access_token key in extraParams replaces it. Likewise,
		// extraHeaders can replace the ACCEPT header.
		Hashtable formParams = new Hashtable(2 + 
			(extraParams != null ? extraParams.size() : 0));
		formParams.put("access_token", accessToken);

		if (extraParams != null) {
			formParams.putAll(extraParams);
		}

		Hashtable headers = new Hashtable(1);
		headers.put("ACCEPT", "application/json");
		if (extraHeaders != null) {
			headers.putAll(extraHeaders);
		}
		
		webService.setDeviceToken(token);
		
		Transaction transaction = new FormTransaction(url,
	        null, formParams, headers, responseHandler);
		// This is tagged as an OAuth request, but it is not oauthTransaction, so its reply is
		// parsed as a configuration.
		transaction.type = OAUTH_REQUEST;
		transaction.setRetryable(true);
		
		webService.enqueue(transaction);
	}
	
	/**
	 * When debug filter bit 0x20 is set, the body is logged in chunks of at most 1023 characters;
	 * a 2500-character body prints as 1023, 1023 and 454.
	 */
	private void handleResponse(byte[] data) {
		String text = Helpers.byteArrayToString(data);
		int p = 0;
		int textLen = text.length();
		int len = 1024 - 1;
		if ((Debug.getFilter() & 0x20) == 32) {
			Debug.debug0(32, "CU: Got data: ");
			while (p < textLen)	{			
				if (len > (textLen - p)) len = textLen-p;
				Debug.debug0(32, text.substring(p, p+len));
				p += len;
			}
		}
		
		// A token reply that cannot be parsed or lacks the token is reported as failure type 5,
		// like a bad configuration.
		if (awaitingOauth) {
			// OAUTH //
			OauthAccessToken oat = jsonParser.parseAccessTokenResponse(text);
			if (oat == null || oat.access_token == null) {
				listener.onFailure(5, 
					"Config Update Failure: ERROR_BAD_CONFIG");
			} else {
				listener.onAccessTokenReceived(oat);
			}
			return;
		} // else CONFIG //
		
		Configuration config = new Configuration();
		
		WebserviceFailureResponse.Failure failure = jsonParser.parseConfigurationFile(config, text);
		if (failure == null) {
			// The first parse uses the system encoding. If the parsed config names a different
			// encoding, the raw bytes are decoded again with it and parsed into a fresh
			// Configuration, whose result replaces the first. A successful parse must leave
			// config.encoding non-null.
			if (!config.encoding.equalsIgnoreCase(Helpers.getSystemEncoding())) {
				Debug.debug3(2, "CU: The encoding of the received config did not match what we expected. Re-decode it. ",
					config.encoding, " != ", Helpers.getSystemEncoding());
				text = Helpers.byteArrayToString(data, 0, data.length, config.encoding);
				config = new Configuration();
				failure = jsonParser.parseConfigurationFile(config, text);
			} 
		}

		if (failure != null) {
			if (failure.code == 32767 ||
					data == null || data.length == 0 ||
				text.startsWith("Bad Req")) {
				// Parse errors, empty replies and plain "Bad Request" pages are reported with code 0.
				failure.code = 0;
			}
			listener.onServerError(failure.code, (failure.details != null) ? failure.details.value : null);
			return;
		} else if (config.provisionInfo != null) {
			Debug.debug0(8, "CU: Got provision config");
			boolean validConfig = config.provisionInfo.configUrl != null;
			if (validConfig) {
				listener.onProvisionReceived(config.provisionInfo);
				return;
			}
		}

		boolean validConfig = config.isValid();
		
		// An incomplete configuration may still carry OAuth settings; only when it does not is it
		// reported as a bad configuration.
		if (!validConfig) {
			if (Helpers.isValidOAuthConfig(config)) {
				listener.onOAuthConfigReceived(config);
				return;
			}
		}
		
		// Forced duty mode also turns off the location-disable control.
		if (validConfig) {
			if (config.featureKeys[FeatureKey.FK_FORCE_DUTY_MODE]) {
				config.featureKeys[FeatureKey.FK_ALLOW_LOCATION_DISABLE] = false;
			}	
		}
		
		if (validConfig) {
			listener.onConfigReceived(config);
		}

		if (!validConfig) {	// notify user of response that is missing values
			listener.onFailure(5, 
				"Config Update Failure: ERROR_BAD_CONFIG");
		}
	}
	
	public interface ConfigUpdateListener {
		void onFailure(int type, String details);
		void onServerError(int code, String details);
		void onProvisionReceived(Configuration.ProvisionInfo provisionInfo);
		void onOAuthConfigReceived(Configuration config);
		void onAccessTokenReceived(OauthAccessToken oat);
		void onConfigReceived(Configuration config);
	}
	
    public final class ResponseHandler implements TransactionListener {
    	/**
    	 * Alias for the enclosing ConfigUpdater; the private constructor means only that
    	 * ConfigUpdater creates the handler.
    	 */
    	private ConfigUpdater owner = ConfigUpdater.this;

		private ResponseHandler() {
		}
		
		@Override
		public final void onResponse(Transaction transaction, byte[] data) {
			// The flag is recomputed for each reply, so a token reply never leaves the next
			// configuration reply parsed as a token.
			owner.awaitingOauth = (transaction == owner.oauthTransaction);
			owner.handleResponse(data);
		}
		
		@Override
		public final void onFailure(Transaction transaction, int code, String details) {
			// Transport failures skip handleResponse and go straight to the listener with the
			// processor's code.
			owner.listener.onFailure(code, details);
		}
	}
}
