/*
 * Sends configuration, consumer-configuration and OAuth requests as HTTP transactions through the
 * TransactionProcessor, and routes every reply or failure through one ResponseHandler to the
 * ConfigUpdateListener. Replies to exchangeAuthCode transactions are found by their entry in
 * oauthTransactions and parsed as access tokens. Every other reply is parsed as a configuration
 * and reported as provision info, an OAuth setup, a full configuration or a failure. onData sets
 * the shared awaitingOauth flag just before it calls handleResponse. setListener must come before
 * any reply arrives and before requestConfigUpdateSigned, which can report a failure at once.
 */
package com.milalia.eptt.core.config;

import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.FeatureKey;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.OauthAccessToken;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.JsonParser;
import com.milalia.eptt.core.platform.VoicePrivacy;
import com.milalia.eptt.core.service.config.ConfigUpdateHandler;
import com.milalia.eptt.core.transaction.TransactionProcessor;
import com.milalia.eptt.core.webservice.WebserviceFailureResponse;

import java.util.Hashtable;

public final class ConfigUpdateClient
{
  /**
   * onFailure receives transport failures and unusable replies (code 5). onServerFailure receives
   * failures that the server states inside a parsed reply, plus code 3 when no public key is
   * available.
   */
  public static abstract interface ConfigUpdateListener
  {    
    public abstract void onFailure(int failure, String info);
     
    public abstract void onServerFailure(int failure, String info);
    
    public abstract void onProvisionReceived(Configuration.ProvisionInfo provision);
    
    public abstract void onOauthConfigReceived(Configuration configuration);
    
    public abstract void onTokenReceived(OauthAccessToken accessToken);
    
    public abstract void onConfigReceived(Configuration configuration);
  }
  
  /**
   * Type codes stamped on each transaction; the reply handling in this class never branches on
   * them, only on oauthTransactions.
   */
  private static int TYPE_OAUTH_TOKEN = 16386;
  private static int TYPE_CONFIG_UPDATE = 16384;
  
  private static int TYPE_CONSUMER_CONFIG = 16385;
  private final JsonParser jsonParser;
  /**
   * Queues and runs the HTTP transactions; every request except requestConsumerConfig and
   * exchangeAuthCode sets the device token on it before queueing.
   */
  private final TransactionProcessor httpManager;
  private final VoicePrivacy voicePrivacy;
  /**
   * This one flag decides whether a reply is parsed as a token or as a configuration. It is set from
   * the replying transaction before each reply is parsed.
   */
  private boolean awaitingOauth = false;
  /**
   * Token-exchange transactions that are still waiting for a reply; the entry is removed on data
   * or on failure.
   */
  private final Hashtable<TransactionProcessor.Transaction, Boolean> oauthTransactions = new Hashtable<TransactionProcessor.Transaction, Boolean>();
  /**
   * Stays null until setListener is called, and every reply, failure and key-missing path calls
   * it.
   */
  private ConfigUpdateListener listener = null;
  private final ResponseHandler responseHandler = new ResponseHandler();
  
  public ConfigUpdateClient(VoicePrivacy voicePrivacy, JsonParser jsonParser, TransactionProcessor service)
  {
    this.voicePrivacy = voicePrivacy;
    this.jsonParser = jsonParser;
    this.httpManager = service;
  }
  
  public final void setListener(ConfigUpdateHandler configListener)
  {
    this.listener = configListener;
  }  
  
  /**
   * Posts the hex public key and protocol version 14 to the configUpdate page. A key that is
   * missing, or whose lookup throws, is only logged, and the request is still sent without it.
   */
  public final void requestConfigUpdate(String url, String token, boolean allowRetries) {
    Hashtable queryParams = new Hashtable(2);
    queryParams.put("page", "configUpdate");
    Hashtable formParams = new Hashtable(2);

    byte[] publicKey = null;
    try {
      publicKey = this.voicePrivacy.getEcDsaPublicKey();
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

    this.httpManager.setDeviceToken(token);
	    
    TransactionProcessor.Transaction localTransaction = new TransactionProcessor.HttpTransaction(url, queryParams, formParams, headers, this.responseHandler);
    localTransaction.type = TYPE_CONFIG_UPDATE;
    
    localTransaction.setAllowAutoRetries(allowRetries);
    
    localTransaction.setForceVoicePrivacyOff(true);
    
    this.httpManager.addTransaction(localTransaction);
  }
  
  /**
   * Unlike requestConfigUpdate, it sends no page query or protocol version, leaves voice privacy
   * alone and never auto-retries. Without a public key it reports server failure 3 straight away
   * and queues nothing.
   */
  public final void requestConfigUpdateSigned(String url, String token) {
    Hashtable formParams = new Hashtable(2);
    byte[] publicKey = null;
    try {
      publicKey = this.voicePrivacy.getEcDsaPublicKey();
    } catch (Exception e) {
      Debug.exception(e);
    }
    if (publicKey != null) {
      formParams.put("PublicKey", Helpers.toHexString(publicKey));
    } else {
      Debug.debug0(2, "CU: public key null");
      this.listener.onServerFailure(3, null);
      return;
    }
    Hashtable headers = new Hashtable(1);
    headers.put("ACCEPT", "application/json");

    this.httpManager.setDeviceToken(token);

    TransactionProcessor.Transaction localTransaction = new TransactionProcessor.HttpTransaction(url, null, formParams, headers, this.responseHandler);
    localTransaction.type = TYPE_CONFIG_UPDATE;
    
    localTransaction.setAllowAutoRetries(false);
    
    this.httpManager.addTransaction(localTransaction);
  }
  
  /**
   * Trades an activation code for a configuration on the configUpdateConsumer page; it sets no
   * device token and sends no public key.
   */
  public final void requestConsumerConfig(String url, String activationCode) {
    Hashtable queryParams = new Hashtable(1);   
    queryParams.put("page", "configUpdateConsumer");
    Hashtable formParams = new Hashtable(2);    
    formParams.put("ActivationCode", activationCode);
    Hashtable headers = new Hashtable(1);
    headers.put("ACCEPT", "application/json");
	    
    TransactionProcessor.Transaction localTransaction = new TransactionProcessor.HttpTransaction(url, queryParams, formParams, headers, this.responseHandler);
    
    localTransaction.type = TYPE_CONSUMER_CONFIG;
    
    localTransaction.setAllowAutoRetries(false);
    
    localTransaction.setForceVoicePrivacyOff(true);
    
    this.httpManager.addTransaction(localTransaction);
  }
  
  /**
   * Builds an authorization-code grant. redirect_uri and client_id get defaults only when
   * extraParams lacks them; for example, extraParams {client_id: X, scope: s} sends client_id X,
   * the localhost redirect and scope s. extraHeaders go out as given, with no ACCEPT header added.
   */
  public final void exchangeAuthCode(String url, String code, String clientId, Hashtable<String,String> extraParams, Hashtable<String,String> extraHeaders) {
    Hashtable formParams = new Hashtable(4 + ( extraParams != null ? extraParams.size() : 0));
    formParams.put("grant_type", "authorization_code");
    formParams.put("code", code);
    boolean hasRedirect = false;
    boolean hasClientId = false;
    if (extraParams != null) {
      for (String key : extraParams.keySet()) {
        if ("redirect_uri".equals(key)) {
          hasRedirect = true;
        } else if ("client_id".equals(key)) {
          hasClientId = true;
        }
      }
    }
    
    if (!hasRedirect) formParams.put("redirect_uri", "https://localhost");
    
    if (!hasClientId) formParams.put("client_id", clientId);
    
    // Copied last, so any extra key, grant_type or code included, replaces the value set above.
    if (extraParams != null) formParams.putAll(extraParams);    

    TransactionProcessor.Transaction localTransaction = new TransactionProcessor.HttpTransaction(url, null, formParams, extraHeaders, this.responseHandler);
    
    localTransaction.type = TYPE_OAUTH_TOKEN;
    
    localTransaction.setAllowAutoRetries(false);
    
    // Kept so that the reply is parsed as an access token, not as a configuration.
    this.oauthTransactions.put(localTransaction, Boolean.TRUE);
    this.httpManager.addTransaction(localTransaction);
  }
  
  public final void fetchWithAccessToken(String url, String token, String accessToken, Hashtable<String,String> extraParams, Hashtable<String,String> extraHeaders) {
    Hashtable formParams = new Hashtable(2 + ( extraParams != null ? extraParams.size() : 0));
    formParams.put("access_token", accessToken);
    if (extraParams != null) {
      formParams.putAll(extraParams);
    }
    Hashtable headers = new Hashtable(1);
    headers.put("ACCEPT", "application/json");
    // Added after ACCEPT, so a caller's ACCEPT key replaces the default.
    if (extraHeaders != null) {
      headers.putAll(extraHeaders);
    }
    
    this.httpManager.setDeviceToken(token);

    // The type is the token type, but the transaction is not kept among oauthTransactions, so
    // the reply is parsed as a configuration.
    TransactionProcessor.Transaction localTransaction = new TransactionProcessor.HttpTransaction(url, null, formParams, headers, this.responseHandler);
    
    localTransaction.type = TYPE_OAUTH_TOKEN;    
    localTransaction.setAllowAutoRetries(true);
    
    this.httpManager.addTransaction(localTransaction);
  }
  
  /**
   * Decodes the bytes with the system encoding first. awaitingOauth, set by onData just before
   * this call, then picks the token parser or the configuration parser.
   */
  private void handleResponse(byte[] data) {
    String str = Helpers.byteArrayToString(data);
    int i = 0;
    int j = str.length();
    // Token responses carry credentials and are not dumped to the log
    if (!this.awaitingOauth && (Debug.getFilter() & 0x20) == 32) {
      Debug.debug0(32, "CU: Got data: ");
      // Logs in chunks of at most 1024 characters; for example, 2500 characters are logged as
      // 1024, 1024 and 452.
      while (i < j) {
        int k = 1024;
        if (1024 > j - i) { k = j - i;
        }
        Debug.debug0(32, str.substring(i, i + k));
        i += 1024;
      }
    }
    if (this.awaitingOauth) {
      OauthAccessToken localOauthAccessToken = this.jsonParser.parseAccessTokenResponse(str);
      // A token without access_token counts as a bad reply and reports failure 5.
      if ((localOauthAccessToken == null) || (localOauthAccessToken.access_token == null)) {
        this.listener.onFailure(5, "Config Update Failure: ERROR_BAD_CONFIG");
      } else {
        this.listener.onTokenReceived(localOauthAccessToken);
      }
    }
    else {
      Configuration localConfiguration = new Configuration();

      WebserviceFailureResponse.Failure localFailure = this.jsonParser.parseConfigurationFile(localConfiguration, str);
      // When the parsed config names an encoding other than the system one, the raw bytes are
      // decoded again with that encoding and parsed into a fresh Configuration, so no fields from
      // the first pass remain.
      if ((localFailure == null) && 
        (!localConfiguration.encoding.equalsIgnoreCase(Helpers.getSystemEncoding()))) {
        Debug.debug3(2, "CU: The encoding of the received config did not match what we expected. Re-decode it. ", localConfiguration.encoding, " != ", Helpers.getSystemEncoding());
        
        str = Helpers.byteArrayToString(data, 0, data.length, localConfiguration.encoding);

        localConfiguration = new Configuration();

        localFailure = this.jsonParser.parseConfigurationFile(localConfiguration, str);
      }
      // A failure stated in the reply ends handling, whether it came from the first pass or the
      // second; without details, the info is null.
      if (localFailure != null) {
        this.listener.onServerFailure(localFailure.code, localFailure.details != null ? localFailure.details.value : null);

        return;
      }

      // Provision info takes priority only when it carries a configUrl; otherwise handling falls
      // through to the validity checks.
      if (localConfiguration.provisionInfo != null) {
        Debug.debug0(8, "CU: Got provision config");
        if (localConfiguration.provisionInfo.configUrl != null) {
          this.listener.onProvisionReceived(localConfiguration.provisionInfo);

          return;
        }
      }

      boolean valid = localConfiguration.isValid();

      // A config that is invalid but passes the OAuth check is passed on as an OAuth setup instead
      // of being reported as a failure.
      if ((!valid) && (Helpers.isValidOAuthConfig(localConfiguration)))
      {
        this.listener.onOauthConfigReceived(localConfiguration);

        return;
      }
      if (valid) {
        // Forced duty mode also clears the option to disable location, before the listener sees
        // the config.
        if (localConfiguration.featureKeys[FeatureKey.FK_FORCE_DUTY_MODE]) {
          localConfiguration.featureKeys[FeatureKey.FK_ALLOW_LOCATION_DISABLE] = false;
        }
        this.listener.onConfigReceived(localConfiguration);
      }
      // Reached only for a config that is neither valid nor a usable OAuth setup, since that case
      // returned above.
      if (!valid)
        this.listener.onFailure(5, "Config Update Failure: ERROR_BAD_CONFIG");
    }
  }
  
  public final class ResponseHandler
    implements TransactionProcessor.ResponseHandler
  {
    /**
     * Private, so only the enclosing client creates it, as its single shared handler.
     */
    private ResponseHandler()
    {
    }

    @Override
    public final void onData(TransactionProcessor.Transaction transaction, byte[] data)
    {
      // remove both tests the entry and drops it, so a token transaction is parsed as a token
      // once, and any other transaction resets the flag to false.
      ConfigUpdateClient.this.awaitingOauth = ConfigUpdateClient.this.oauthTransactions.remove(transaction) != null;
      ConfigUpdateClient.this.handleResponse(data);
    }
    
    @Override
    public final void onFailure(TransactionProcessor.Transaction transaction, int failure, String info)
    {
      // Drops any token-exchange entry so that none is left behind; the failure code and info
      // reach the listener unchanged.
      ConfigUpdateClient.this.oauthTransactions.remove(transaction);
      ConfigUpdateClient.this.listener.onFailure(failure, info);
    }
  }
}
