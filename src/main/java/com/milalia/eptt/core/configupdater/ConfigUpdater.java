/*
 * Builds and queues HTTP transactions that fetch a device or user configuration, or an OAuth
 * access token, and turns each reply into one observer callback. Each request method fills URL
 * parameters, post parameters and usually an ACCEPT property, may set the user name or device
 * token on the shared transaction processor, and then queues a TransactionV1. Every such
 * transaction reports back to the single CuResponse instance. Data goes to parseConfig, which
 * parses it either as an access token or as a configuration; transport errors go straight to
 * Observer.tpError. registerObserver must run before any reply arrives, since observer is used
 * without a null check.
 */
package com.milalia.eptt.core.configupdater;

import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.FeatureKey;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.OauthAccessToken;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.JsonParser;
import com.milalia.eptt.core.platform.VoicePrivacy;
import com.milalia.eptt.core.transaction.TransactionProcessor;
import com.milalia.eptt.core.webservice.WebserviceFailureResponse;

import java.util.Hashtable;

public final class ConfigUpdater {

    /**
     * Handed one outcome per parsed reply: tpError for transport failures and unusable data,
     * wsError for server-reported failures, and otherwise one of the four indications.
     */
    public interface Observer {

        public void tpError(int error, String description);

        public void wsError(int httpCode, String wsStatusV);

        public void provisionConfigInd(Configuration.ProvisionInfo provisionInfo);

        public void oauthConfigInd(Configuration c);

        public void accessTokenInd(OauthAccessToken accessToken);

        public void userConfigInd(Configuration c);

    }

    /**
     * Codes passed as the first argument of Observer.wsError; getDeviceConfig reports
     * PUBLIC_KEY_REQUIRED itself when no key is available.
     */
    public static final class WebserviceErrorCode {

        public static final int INTERNAL_ERROR = 0;

        public static final int DEVICE_NOT_FOUND = 1;

        public static final int DEVICE_NOT_TRUSTED = 2;

        public static final int PUBLIC_KEY_REQUIRED = 3;

        public static final int PUBLIC_KEY_MISMATCH = 4;

        public static final int ACCESS_TOKEN_REQUIRED = 5;

        public static final int ACCESS_TOKEN_INVALID = 6;

        public static final int USER_NOT_FOUND = 7;

        public static final int UNIQUE_NAME_MISSING = 8;

    }

    private VoicePrivacy voicePrivacy = null;
    private JsonParser jsonParser = null;
    /**
     * setUsername and setDeviceToken are called on this shared processor before queueing, not on
     * the transaction.
     */
    private TransactionProcessor tp;
    /**
     * This is set when a response arrives, from the transaction that it answers: true only for
     * accessTokenTransaction, the latest access token request.
     */
    private boolean forAccessToken = false;  // in the middle of getting an access token?
    /**
     * Lets CuResponse tell the token reply apart from configuration replies. Each getAccessToken
     * call replaces it, so only the latest token request's reply is parsed as a token.
     */
    private TransactionProcessor.Transaction accessTokenTransaction = null;
    private String url = null;
    private Observer observer = null;

    /**
     * Sent as redirect_uri in the token request.
     */
    private static final String REDIRECT_URI = "https://localhost";

    public ConfigUpdater(VoicePrivacy voicePrivacy,
                         JsonParser jsonParser,
                         TransactionProcessor tp) {
        this.voicePrivacy = voicePrivacy;
        this.jsonParser = jsonParser;
        this.tp = tp;
    }

    /**
     * Registers the observer for config update. Only one observer is
     * kept.
     *
     * @param observer
     */
    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Unlike getDeviceConfig, a missing public key is only logged and the request is still sent
     * without PublicKey. A null deviceToken leaves the processor's current token unchanged.
     */
    public void getConfig(String url, String userName, String deviceToken, boolean allowRetries) {
        Hashtable<String, String> urlParams = new Hashtable<String, String>(2);
        urlParams.put("page", "configUpdate");
        Hashtable<String, String> postParams = new Hashtable<String, String>(2);

        /*
         * Set the PublicKey post parameter, sent in hex.
         */
        byte[] publicKey = null;
        try {
            publicKey = voicePrivacy.getEcDsaPublicKey();
        } catch (Exception e) {
            Debug.exception(e);
        }
        if (publicKey != null)
            postParams.put("PublicKey", Helpers.toHexString(publicKey));
        else
            Debug.debug0(2, "CU: public key null");

        postParams.put("PROTOCOL_VERSION", Integer.toString(12));

        Hashtable<String, String> socketProperties = new Hashtable<String, String>(1);
        socketProperties.put("ACCEPT", "application/json");
        tp.setUsername(userName);
        if(deviceToken != null) {
            tp.setDeviceToken(deviceToken);
        }
        // Replies reach the shared response; this transaction is never accessTokenTransaction, so
        // its data is parsed as a configuration.
        TransactionProcessor.TransactionV1 t = new TransactionProcessor.TransactionV1(url, urlParams, postParams, socketProperties, response);
        t.setAllowAutoRetries(allowRetries);

        /*
         * Config update is done with voice privacy forced off.
         */
        t.setForceVoicePrivacyOff(true);
        tp.queueTransaction(t);
    }

    /**
     * Get device config after device token has already been acquired.
     *
     * @param url
     * @param deviceToken
     */
    public void getDeviceConfig(String url, String deviceToken) {
        // The device token is sent as a URL parameter and also set on the processor.
        Hashtable<String, String> urlParams = new Hashtable<String, String>(1);
        urlParams.put("deviceToken", deviceToken);

        Hashtable<String, String> postParams = new Hashtable<String, String>(2);

        /*
         * Set the PublicKey post parameter, sent in hex.
         */
        byte[] publicKey = null;
        try {
            publicKey = voicePrivacy.getEcDsaPublicKey();
        } catch (Exception e) {
            Debug.exception(e);
        }
        if (publicKey != null)
            postParams.put("PublicKey", Helpers.toHexString(publicKey));
        else {
            Debug.debug0(2, "CU: public key null");
            // Without a key the request is never queued, and the observer gets PUBLIC_KEY_REQUIRED
            // with null details.
            observer.wsError(WebserviceErrorCode.PUBLIC_KEY_REQUIRED, null);
            return;
        }

        Hashtable<String, String> socketProperties = new Hashtable<String, String>(1);
        socketProperties.put("ACCEPT", "application/json");
        tp.setDeviceToken(deviceToken);
        TransactionProcessor.TransactionV1 t = new TransactionProcessor.TransactionV1(url, urlParams, postParams, socketProperties, response);
        t.setAllowAutoRetries(false);
        tp.queueTransaction(t);
    }

    /**
     * Downloads the configuration file for a device using an activation
     * code.
     *
     * @param url full URL where to get
     * @param activationCode
     */
    public void getConfigActivate(String url, String activationCode) {
        // Sends only the ActivationCode post parameter and sets neither user name nor device token
        // on the processor.
        Hashtable<String, String> urlParams = new Hashtable<String, String>(1);
        urlParams.put("page", "configUpdateConsumer");

        Hashtable<String, String> postParams = new Hashtable<String, String>(2);

        /*
         * Set the ActivationCode post parameter.
         */
        postParams.put("ActivationCode", activationCode);

        Hashtable<String, String> socketProperties = new Hashtable<String, String>(1);
        socketProperties.put("ACCEPT", "application/json");
        TransactionProcessor.TransactionV1 t = new TransactionProcessor.TransactionV1(url, urlParams, postParams, socketProperties, response);
        t.setAllowAutoRetries(false);
        t.setForceVoicePrivacyOff(true);
        tp.queueTransaction(t);
    }

    /**
     * Hashtable rejects nulls, so authorizationCode and clientId must be set. No ACCEPT property
     * is passed here. Its response is parsed as an access token rather than a configuration.
     */
    public void getAccessToken(String url, String authorizationCode, String clientId) {
        Hashtable<String, String> postParams = new Hashtable<String, String>(4);
        postParams.put("grant_type", "authorization_code");
        postParams.put("code", authorizationCode);
        postParams.put("redirect_uri", REDIRECT_URI);
        postParams.put("client_id", clientId);
        // Uses the four-argument constructor: no URL parameters and no socket properties.
        TransactionProcessor.TransactionV1 t = new TransactionProcessor.TransactionV1(url, null, postParams, response);
        t.setAllowAutoRetries(false);
        // Recorded before queueing, so the reference is already in place when the reply comes
        // back.
        accessTokenTransaction = t;
        tp.queueTransaction(t);
    }

    /**
     * Sends the access token and device token as post parameters, with automatic retries on.
     */
    public void getConfigWithAccessToken(String url, String deviceToken, String accessToken) {
        Hashtable<String, String> postParams = new Hashtable<String, String>(2);
        postParams.put("access_token", accessToken);
        postParams.put("deviceToken", deviceToken);
        Hashtable<String, String> socketProperties = new Hashtable<String, String>(1);
        socketProperties.put("ACCEPT", "application/json");
        tp.setDeviceToken(deviceToken);
        TransactionProcessor.TransactionV1 t = new TransactionProcessor.TransactionV1(url, null, postParams, socketProperties, response);
        t.setAllowAutoRetries(true);
        tp.queueTransaction(t);
    }

    /**
     * One instance serves every transaction this class queues.
     */
    private final class CuResponse implements TransactionProcessor.Response {

        @Override
        public void response(TransactionProcessor.Transaction t, byte[] data) {
            // Recomputed for each reply, so a configuration reply that follows a token reply is
            // not parsed as a token.
            forAccessToken = (t == accessTokenTransaction);
            parseConfig(data);
        }

        @Override
        public void error(TransactionProcessor.Transaction t, int error, String description) {
            observer.tpError(error, description);
        }

    }

    /**
     * Field initialisers run before the constructor body, so the request methods never pass a null
     * callback.
     */
    private CuResponse response = new CuResponse();

    private void parseConfig(byte[] data) {
        String fileContent = Helpers.byteArrayToString(data);
        int pos=0;
        int l=fileContent.length();
        // log the received data in 1024 character chunks
        if ((Debug.getFilter() & 0x20) == 32) {
            Debug.debug0(32, "CU: Got data: ");
            while (pos<l) {
                int t=1024;
                // Clamps the last chunk. For example, l=2500 logs 0–1024, 1024–2048 and 2048–2500,
                // and then pos reaches 3072 and ends the loop.
                if (t>l-pos) {
                    t=l-pos;
                }
                Debug.debug0(32, fileContent.substring(pos, pos+t));
                pos+=1024;
            }
        }
        if (forAccessToken) {
            // A null token is reported as the same tpError, code 5 with ERROR_BAD_CONFIG, that bad
            // configurations use.
            OauthAccessToken token = jsonParser.parseAccessTokenResponse(fileContent);
            if (token == null)
                observer.tpError(5, "Config Update Failure: ERROR_BAD_CONFIG");
            else
                observer.accessTokenInd(token);
        } else {
            Configuration c = new Configuration();
            boolean forProvisioning = false;

            WebserviceFailureResponse.Failure failure = jsonParser.parseConfigurationFile(c, fileContent);
            // If the parsed config declares an encoding other than the system one, the raw bytes
            // are decoded again in that encoding. They are parsed into a fresh Configuration and
            // the first parse is discarded, so only the second parse's failure counts.
            if (failure == null && !c.encoding.equalsIgnoreCase(Helpers.getSystemEncoding())) {
                Debug.debug3(2, "CU: The encoding of the received config did not match what we expected. Re-decode it. ", c.encoding, " != ", Helpers.getSystemEncoding());
                fileContent = Helpers.byteArrayToString(data, 0, data.length, c.encoding);
                c = new Configuration();
                failure = jsonParser.parseConfigurationFile(c, fileContent);
            }
            if (failure != null) {
                observer.wsError(failure.code, failure.details != null ? failure.details.value : null);
                return;
            }
            // Provisioning is reported only when configUrl is present; a provisionInfo without it
            // falls through to the normal checks.
            if (c.provisionInfo != null) {
                Debug.debug0(8, "CU: Got provision config");
                forProvisioning = c.provisionInfo.configUrl != null;
                if (forProvisioning) {
                    observer.provisionConfigInd(c.provisionInfo);
                    return;
                }
            }
            boolean isValid = c.isValid();
            // OAuth is chosen only for an invalid config whose oauthUrl and configUrl are both
            // non-empty; a valid config never takes this path.
            boolean isOauth = isValid == false && c.oauthConfig != null && c.oauthConfig.oauthUrl != null && c.oauthConfig.oauthUrl.length() > 0 && c.oauthConfig.configUrl != null && c.oauthConfig.configUrl.length() > 0;
            if (isOauth) {
                observer.oauthConfigInd(c);
                return;
            } else {
                if (isValid) {
                    /*
                     * Feature key 10 enabled turns feature key 9 off.
                     */
                    if (c.featureKeys[FeatureKey.FK_FORCE_DUTY_MODE] == true) {
                        c.featureKeys[FeatureKey.FK_ALLOW_LOCATION_DISABLE] = false;
                    }
                    observer.userConfigInd(c);
                }
            }
            // Reached for an invalid config that is not OAuth, including one with provisionInfo
            // but no configUrl.
            if (!isValid) {
                observer.tpError(5, "Config Update Failure: ERROR_BAD_CONFIG");
            }
        } // else: config, not access token
    }

}
