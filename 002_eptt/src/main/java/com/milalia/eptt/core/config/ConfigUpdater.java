/*
 * Requests device configuration and OAuth tokens from a web service and reports each result to one
 * ConfigUpdateListener. Each request method fills query, body and header Hashtables, builds a
 * FormTransaction and enqueues it on the shared TransactionProcessor. The config-update and
 * access-token requests set the processor's device token before enqueueing. Completed transactions
 * come back to one of two ResponseHandler instances: the OAuth one parses an access token, and the
 * other parses a Configuration and routes it by its content. setListener must be called before any
 * request, because the handlers and requestConfigUpdateMinimal call the listener without a null
 * check.
 */
package com.milalia.eptt.core.config;

import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.FeatureKey;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.OauthAccessToken;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.JsonParser;
import com.milalia.eptt.core.platform.VoicePrivacy;
import com.milalia.eptt.core.transaction.TransactionProcessor;
import com.milalia.eptt.core.transaction.TransactionProcessor.FormTransaction;
import com.milalia.eptt.core.transaction.TransactionProcessor.Transaction;
import com.milalia.eptt.core.transaction.TransactionProcessor.TransactionCallback;
import com.milalia.eptt.core.webservice.WebserviceFailureResponse;

import java.util.Hashtable;

public final class ConfigUpdater
{
    /**
     * The ids are consecutive: 0x4000 for config, 0x4001 for consumer and 0x4002 for OAuth. The
     * response handler picks its parse mode from the handler instance, not from these ids.
     */
    private static int configUpdateRequestId = 0x4000;

    private static int consumerUpdateRequestId = configUpdateRequestId + 1;

    private static int oauthRequestId = consumerUpdateRequestId + 1;

    public interface ConfigUpdateListener {
        /**
         * Called for general failures, such as a failed request or a bad config*/
        public void onFailure(int errorCode, String msg);
        /**
         * Called when the server response reports a failure*/
        public void onServerFailure(int errorCode, String msg);

        /**
         * Receives the provision info of a config whose provisionInfo carries a configUrl; no
         * validity check is made before this call.
         */
        public void onProvisionInfo(Configuration.ProvisionInfo provisionInfo);

        /**
         * Called when the received config is not valid itself but is a valid OAuth config*/
        public void onConfigReceived(Configuration config);

        /**
         * Receives a token only when it is non-null and has an access_token.
         */
        public void onOauthToken(OauthAccessToken accessToken);

        /**
         * Receives a valid config after the duty-mode feature-key adjustment.
         */
        public void onConfigUpdated(Configuration config);
    }

    private final VoicePrivacy voicePrivacy;

    private final JsonParser jsonParser;

    private final TransactionProcessor webService;

    private ConfigUpdateListener listener = null;

    /**
     * Handles every non-token response, including the config fetched with an access token; only
     * exchangeAuthCode uses oauthResponseHandler.
     */
    private final ResponseHandler responseHandler = new ResponseHandler(false);

    private final ResponseHandler oauthResponseHandler = new ResponseHandler(true);

    public ConfigUpdater(VoicePrivacy voicePrivacy, JsonParser jsonParser, TransactionProcessor webService)
    {
        this.voicePrivacy = voicePrivacy;
        this.jsonParser = jsonParser;
        this.webService = webService;
    }

    public final void setListener(ConfigUpdateListener listener)
    {
        this.listener = listener;
    }

    /**
     * Sends a signed config-update request carrying the device's public key as hex and protocol
     * version 13. If reading the key throws or returns null, the failure is only logged and the
     * request still goes out without PublicKey. retryOnFailure is passed through to the
     * transaction.
     */
    public final void requestConfigUpdate(String url, String devToken, boolean retryOnFailure)
    {
        final Hashtable<String, String> qParams = new Hashtable<>(2);
        qParams.put("page", "configUpdate");

        final Hashtable<String, String> bodyParams = new Hashtable<>(2);

        byte[] pk = null;
        try { pk = voicePrivacy.getEcDsaPublicKey();
        } catch (Exception ex) { Debug.exception(ex); }
        if (pk != null) bodyParams.put("PublicKey", Helpers.toHexString(pk));
        else Debug.debug0(2, "CU: public key null");
        bodyParams.put("PROTOCOL_VERSION", Integer.toString(13));
        
        final Hashtable<String, String> reqProps = new Hashtable<>(1);
        reqProps.put("ACCEPT", "application/json");
        webService.setDeviceToken(devToken);

        final FormTransaction transaction = new FormTransaction(url, qParams, bodyParams, reqProps, responseHandler);
        transaction.id = configUpdateRequestId;
        transaction.setRetryOnFailure(retryOnFailure);
        transaction.setSigned(true);
        webService.enqueue(transaction);
    }

    /**
     * Unlike requestConfigUpdate, this sends no query parameters or protocol version, does not
     * call setSigned, and never retries. Without a public key nothing is enqueued, and the
     * listener gets onServerFailure(3, null) at once on the caller's thread.
     */
    public final void requestConfigUpdateMinimal(String url, String devToken)
    {
        final Hashtable<String, String> bodyParams = new Hashtable<>(2);

        byte[] pk = null;
        try { pk = voicePrivacy.getEcDsaPublicKey();
        } catch (Exception ex) { Debug.exception(ex); }
        if (pk != null) {
        	bodyParams.put("PublicKey", Helpers.toHexString(pk));
	        final Hashtable<String, String> reqProps = new Hashtable<>(1);
	        reqProps.put("ACCEPT", "application/json");
	        webService.setDeviceToken(devToken);
	
	        final FormTransaction transaction = new FormTransaction(url, null, bodyParams, reqProps, responseHandler);
	        transaction.id = configUpdateRequestId;
	        transaction.setRetryOnFailure(false);
	        webService.enqueue(transaction);
        } else {
        	Debug.debug0(2, "CU: public key null");
            listener.onServerFailure(3, null);
        }
    }

    // Requests a consumer config using an activation code
    public final void requestConsumerConfig(String url, String acode)
    {
        final Hashtable<String, String> qParams = new Hashtable<>(1);
        qParams.put("page", "configUpdateConsumer");

        final Hashtable<String, String> bodyParams = new Hashtable<>(2);
        bodyParams.put("ActivationCode", acode);

        final Hashtable<String, String> reqProps = new Hashtable<>(1);
        reqProps.put("ACCEPT", "application/json");

        // Signed and never retried. Unlike the config-update requests, it does not call
        // setDeviceToken. Hashtable rejects null values, so a null acode throws before anything is
        // enqueued.
        final FormTransaction transaction = new FormTransaction(url, qParams, bodyParams, reqProps, responseHandler);
        transaction.id = consumerUpdateRequestId;
        transaction.setRetryOnFailure(false);
        transaction.setSigned(true);
        webService.enqueue(transaction);
    }

    /**
     * Builds an OAuth authorization-code grant with a fixed localhost redirect URI. Entries in
     * credentials are added last, so a key that matches a standard field replaces it. Hashtable
     * rejects null values, so code and clientId must not be null. reqProps is handed on as given,
     * with no ACCEPT header added.
     */
    public final void exchangeAuthCode(String url, String code, String clientId,
                                       Hashtable<String, String> credentials, Hashtable<String, String> reqProps)
    {
        final Hashtable<String, String> bodyParams = new Hashtable<>(4 + (credentials != null ? credentials.size() : 0));
        bodyParams.put("grant_type", "authorization_code");
        bodyParams.put("code", code);
        bodyParams.put("redirect_uri", "https://localhost");
        bodyParams.put("client_id", clientId);
        if (credentials != null) bodyParams.putAll(credentials);

        // The OAuth handler makes the response parse as an access token and keeps it out of the
        // debug log.
        final FormTransaction transaction = new FormTransaction(url, null, bodyParams, reqProps, oauthResponseHandler);
        transaction.id = oauthRequestId;
        transaction.setRetryOnFailure(false);
        webService.enqueue(transaction);
    }

    public final void fetchConfigWithAccessToken(String url, String devToken, String accessToken,
                                                 Hashtable<String, String> storedParams, Hashtable<String, String> reqProps)
    {
        // storedParams are added after access_token, so a stored access_token entry replaces the
        // argument. Likewise, reqProps can replace the default ACCEPT header.
        final Hashtable<String, String> bodyParams = new Hashtable<>(2 + (storedParams != null ? storedParams.size() : 0));
        bodyParams.put("access_token", accessToken);
        if (storedParams != null) bodyParams.putAll(storedParams);

        final Hashtable<String, String> headers = new Hashtable<>(1);
        headers.put("ACCEPT", "application/json");
        if (reqProps != null) headers.putAll(reqProps);
        webService.setDeviceToken(devToken);

        // The response goes to the config handler, not the OAuth one, so it is parsed as a
        // Configuration even though the transaction carries the OAuth id. This request retries on
        // failure.
        final FormTransaction transaction = new FormTransaction(url, null, bodyParams, headers, responseHandler);
        transaction.id = oauthRequestId;
        transaction.setRetryOnFailure(true);
        webService.enqueue(transaction);
    }

    /**
     * One instance serves OAuth token requests and another serves all other requests, so each
     * behaviour depends on the instance's own oauth value.
     */
    final class ResponseHandler implements TransactionCallback
    {
        private final boolean oauth;

        ResponseHandler(boolean oauth)
        {
            this.oauth = oauth;
        }

        @Override
		public final void onSuccess(Transaction transaction, byte[] data)
        {
            final String strData = Helpers.byteArrayToString(data);

            // Access token responses are not dumped to the log
            if (!oauth && (Debug.getFilter() & 32) == 32) {
                Debug.debug0(32, "CU: Got data: ");
                for (int idx = 0, left = strData.length(); left > 0; left -= 1024, idx += 1024)
                    Debug.debug0(32, strData.substring(idx, idx + (1024 < left ? 1024 : left)));
            }

            // A null token, or one without access_token, is reported with failure code 5, the same
            // code used for a bad config.
            if (oauth) {
                final OauthAccessToken accessToken = jsonParser.parseAccessTokenResponse(strData);
                if (accessToken == null || accessToken.access_token == null) {
                    listener.onFailure(5, "Config Update Failure: ERROR_BAD_CONFIG");
                    return;
                }
                listener.onOauthToken(accessToken);
                return;
            }

            Configuration config = new Configuration();
            WebserviceFailureResponse.Failure parseFailure;

            // When the declared encoding differs from the system encoding, the bytes are decoded
            // with it and parsed again into a fresh Configuration. The second parse's failure result then decides the
            // outcome.
            if ((parseFailure = jsonParser.parseConfigurationFile(config, strData)) == null) {
                // Reached only when the first parse succeeded, since parseConfigurationFile
                // returns null when there is no failure. The encoding names are compared ignoring
                // case.
                if (!config.encoding.equalsIgnoreCase(Helpers.getSystemEncoding())) {
                    Debug.debug3(2,"CU: The encoding of the received config did not match what we expected. Re-decode it. ", config.encoding, " != ", Helpers.getSystemEncoding());
                    final String decoded = Helpers.byteArrayToString(data, 0, data.length, config.encoding);
                    config = new Configuration();
                    parseFailure = jsonParser.parseConfigurationFile(config, decoded);
                }
            }
            // A failure from either parse goes to onServerFailure with its code and, when present,
            // the detail text.
            if (parseFailure != null) {
                listener.onServerFailure(parseFailure.code, parseFailure.details != null ? parseFailure.details.value : null);
                return;
            }

            // A provision config with a configUrl is passed on as provision info and nothing else
            // is checked. Without a configUrl, it falls through to the validity checks below.
            if (config.provisionInfo != null) {
                Debug.debug0(8, "CU: Got provision config");
                if (config.provisionInfo.configUrl != null) {
                    listener.onProvisionInfo(config.provisionInfo);
                    return;
                }
            }
            // Exactly one listener callback follows: onConfigReceived for a config that is invalid
            // but a valid OAuth config, onConfigUpdated for a valid one, and onFailure with code 5
            // for the rest.
            boolean validConfig = config.isValid();
            boolean validOAuthCfg = false;
            if (!validConfig) {
                validOAuthCfg = Helpers.isValidOAuthConfig(config);
                if (validOAuthCfg) {
                    listener.onConfigReceived(config);
                    return;
                }
            }
            if (validConfig) {
                // Feature key 10 turns off feature key 9
                if (config.featureKeys[FeatureKey.FK_FORCE_DUTY_MODE]) {
                    config.featureKeys[FeatureKey.FK_ALLOW_LOCATION_DISABLE] = false;
                }
                listener.onConfigUpdated(config);
            }
            if (!validConfig) {
                listener.onFailure(5, "Config Update Failure: ERROR_BAD_CONFIG");
            }
        }

        @Override
		public final void onFailure(Transaction transaction, int failureCode, String details)
        {
        	// Passes the processor's own code and details straight to the listener, for both
        	// handler instances.
        	listener.onFailure(failureCode, details);
        }
    }
}
