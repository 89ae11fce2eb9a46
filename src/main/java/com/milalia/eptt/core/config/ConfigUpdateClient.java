package com.milalia.eptt.core.config;

import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.OauthAccessToken;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.JsonParser;
import com.milalia.eptt.core.platform.VoicePrivacy;
import com.milalia.eptt.core.service.config.ConfigUpdateHandler;
import com.milalia.eptt.core.transaction.TransactionProcessor;
import com.milalia.eptt.core.webservice.WebserviceFailureResponse;

import java.util.Hashtable;

/**
 * Builds HTTP transactions for configuration, consumer configuration and OAuth token requests. One
 * shared ResponseHandler sends every reply to handleResponse.
 */
public final class ConfigUpdateClient
{
  public static abstract interface ConfigUpdateListener
  {    
    public abstract void onFailure(int paramInt, String paramString);
     
    public abstract void onServerFailure(int paramInt, String paramString);
    
    public abstract void onProvisionReceived(Configuration.ProvisionInfo paramProvisionInfo);
    
    public abstract void onOauthConfigReceived(Configuration paramConfiguration);
    
    public abstract void onTokenReceived(OauthAccessToken paramOauthAccessToken);
    
    public abstract void onConfigReceived(Configuration paramConfiguration);
  }
  
  private static int TYPE_OAUTH_TOKEN = 16386;
  private static int TYPE_CONFIG_UPDATE = 16384;
  
  private static int TYPE_CONSUMER_CONFIG = 16385;
  private final JsonParser jsonParser;
  private final TransactionProcessor httpManager;
  private final VoicePrivacy voicePrivacy;
  /**
   * This one flag decides whether a reply is parsed as a token or as a configuration. It is set from
   * the replying transaction before each reply is parsed.
   */
  private boolean awaitingOauth = false;
  private final Hashtable<TransactionProcessor.Transaction, Boolean> oauthTransactions = new Hashtable<TransactionProcessor.Transaction, Boolean>();
  /**
   * setListener must be called before any request completes, because every result path calls the
   * listener without a null check.
   */
  private ConfigUpdateListener listener = null;
  private final ResponseHandler responseHandler = new ResponseHandler();
  
  public ConfigUpdateClient(VoicePrivacy paramVoicePrivacy, JsonParser paramJsonParser, TransactionProcessor paramTransactionProcessor)
  {
    this.voicePrivacy = paramVoicePrivacy;
    this.jsonParser = paramJsonParser;
    this.httpManager = paramTransactionProcessor;
  }
  
  public final void setListener(ConfigUpdateHandler paramConfigUpdateHandler)
  {
    this.listener = paramConfigUpdateHandler;
  }  
  
  public final void requestConfigUpdate(String paramString1, String paramString2, boolean paramBoolean) {
    Hashtable localHashtable1 = new Hashtable(2);
    localHashtable1.put("page", "configUpdate");
    Hashtable localHashtable2 = new Hashtable(2);

    // If the key cannot be read, the error is logged and the request is still sent, just without
    // PublicKey.
    byte[] arrayOfByte = null;
    try {
      arrayOfByte = this.voicePrivacy.getEcDsaPublicKey();
    } catch (Exception localException) {    
      Exception localException1 = localException;
      Debug.exception(localException1);
    }
    if (arrayOfByte != null) {
      localHashtable2.put("PublicKey", Helpers.toHexString(arrayOfByte));      
    } else {
      Debug.debug0(2, "CU: public key null");
    }
    // The protocol version is sent as the string "14".
    localHashtable2.put("PROTOCOL_VERSION", Integer.toString(14));
    
    Hashtable localHashtable3 = new Hashtable(1);
    localHashtable3.put("ACCEPT", "application/json");

    // The device token is stored on the shared processor before queuing, so it also applies to
    // later transactions.
    this.httpManager.setDeviceToken(paramString2);
	    
    TransactionProcessor.Transaction localTransaction = new TransactionProcessor.HttpTransaction(paramString1, localHashtable1, localHashtable2, localHashtable3, this.responseHandler);
    localTransaction.type = TYPE_CONFIG_UPDATE;
    
    localTransaction.setAllowAutoRetries(paramBoolean);
    
    localTransaction.setForceVoicePrivacyOff(true);
    
    this.httpManager.addTransaction(localTransaction);
  }
  
  public final void requestConfigUpdateSigned(String paramString1, String paramString2) {
    Hashtable localHashtable = new Hashtable(2);
    byte[] arrayOfByte = null;
    try {
      arrayOfByte = this.voicePrivacy.getEcDsaPublicKey();
    } catch (Exception localException1) {
      Exception localException = localException1;
      Debug.exception(localException);
    }
    if (arrayOfByte != null) {
      localHashtable.put("PublicKey", Helpers.toHexString(arrayOfByte));
    } else {
      // The signed request needs the key. Without one it reports server failure code 3 and sends
      // nothing.
      Debug.debug0(2, "CU: public key null");
      this.listener.onServerFailure(3, null);
      return;
    }
    Hashtable localHashtable1 = new Hashtable(1);
    localHashtable1.put("ACCEPT", "application/json");

    this.httpManager.setDeviceToken(paramString2);

    // Unlike requestConfigUpdate, this sends no query parameters and leaves voice privacy at its
    // default.
    TransactionProcessor.Transaction localTransaction = new TransactionProcessor.HttpTransaction(paramString1, null, localHashtable, localHashtable1, this.responseHandler);
    localTransaction.type = TYPE_CONFIG_UPDATE;
    
    localTransaction.setAllowAutoRetries(false);
    
    this.httpManager.addTransaction(localTransaction);
  }
  
  public final void requestConsumerConfig(String paramString1, String paramString2) {
    Hashtable localHashtable1 = new Hashtable(1);   
    localHashtable1.put("page", "configUpdateConsumer");
    Hashtable localHashtable2 = new Hashtable(2);    
    localHashtable2.put("ActivationCode", paramString2);
    Hashtable localHashtable3 = new Hashtable(1);
    localHashtable3.put("ACCEPT", "application/json");
	    
    TransactionProcessor.Transaction localTransaction = new TransactionProcessor.HttpTransaction(paramString1, localHashtable1, localHashtable2, localHashtable3, this.responseHandler);
    
    localTransaction.type = TYPE_CONSUMER_CONFIG;
    
    localTransaction.setAllowAutoRetries(false);
    
    localTransaction.setForceVoicePrivacyOff(true);
    
    this.httpManager.addTransaction(localTransaction);
  }
  
  public final void exchangeAuthCode(String paramString1, String paramString2, String paramString3, Hashtable<String,String> paramHashtable1, Hashtable<String,String> paramHashtable2) {
    // Capacity is the four fixed entries plus the caller's extras, so 3 extras give 7.
    Hashtable localHashtable = new Hashtable(4 + ( paramHashtable1 != null ? paramHashtable1.size() : 0));
    localHashtable.put("grant_type", "authorization_code");
    localHashtable.put("code", paramString2);
    boolean bool1 = false;
    boolean bool2 = false;
    if (paramHashtable1 != null) {
      for (String str2 : paramHashtable1.keySet()) {
        if ("redirect_uri".equals(str2)) {
          bool1 = true;
        } else if ("client_id".equals(str2)) {
          bool2 = true;
        }
      }
    }
    
    // Defaults are added only when the extras lack these keys. The extras are copied last, so
    // their values always win, even over grant_type and code.
    if (!bool1) localHashtable.put("redirect_uri", "https://localhost");
    
    if (!bool2) localHashtable.put("client_id", paramString3);
    
    if (paramHashtable1 != null) localHashtable.putAll(paramHashtable1);    

    TransactionProcessor.Transaction localTransaction = new TransactionProcessor.HttpTransaction(paramString1, null, localHashtable, paramHashtable2, this.responseHandler);
    
    localTransaction.type = TYPE_OAUTH_TOKEN;
    
    localTransaction.setAllowAutoRetries(false);
    
    // Kept so that the reply is parsed as an access token, not as a configuration.
    this.oauthTransactions.put(localTransaction, Boolean.TRUE);
    this.httpManager.addTransaction(localTransaction);
  }
  
  public final void fetchWithAccessToken(String paramString1, String paramString2, String paramString3, Hashtable<String,String> paramHashtable1, Hashtable<String,String> paramHashtable2) {
    // The extras are copied after access_token and can replace it. Header extras can likewise
    // replace ACCEPT.
    Hashtable localHashtable2 = new Hashtable(2 + ( paramHashtable1 != null ? paramHashtable1.size() : 0));
    localHashtable2.put("access_token", paramString3);
    if (paramHashtable1 != null) {
      localHashtable2.putAll(paramHashtable1);
    }
    Hashtable localHashtable1 = new Hashtable(1);
    localHashtable1.put("ACCEPT", "application/json");
    if (paramHashtable2 != null) {
      localHashtable1.putAll(paramHashtable2);
    }
    
    this.httpManager.setDeviceToken(paramString2);

    // The type is the token type, but the transaction is not kept among oauthTransactions, so
    // the reply is parsed as a configuration.
    TransactionProcessor.Transaction localTransaction = new TransactionProcessor.HttpTransaction(paramString1, null, localHashtable2, localHashtable1, this.responseHandler);
    
    localTransaction.type = TYPE_OAUTH_TOKEN;    
    localTransaction.setAllowAutoRetries(true);
    
    this.httpManager.addTransaction(localTransaction);
  }
  
  private void handleResponse(byte[] paramArrayOfByte) {
    String str = Helpers.byteArrayToString(paramArrayOfByte);
    int i = 0;
    int j = str.length();
    // Token responses carry credentials and are not dumped to the log
    if (!this.awaitingOauth && (Debug.getFilter() & 0x20) == 32) {
      Debug.debug0(32, "CU: Got data: ");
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
      if ((localOauthAccessToken == null) || (localOauthAccessToken.access_token == null)) {
        // A missing token or a token without access_token is reported as failure 5.
        this.listener.onFailure(5, "Config Update Failure: ERROR_BAD_CONFIG");
      } else {
        this.listener.onTokenReceived(localOauthAccessToken);
      }
    }
    else {
      Configuration localConfiguration = new Configuration();

      WebserviceFailureResponse.Failure localFailure = this.jsonParser.parseConfigurationFile(localConfiguration, str);
      // On a successful parse, encoding must be non-null. If it differs from the system encoding,
      // the body is parsed again into a fresh Configuration, and the second result is what counts.
      if ((localFailure == null) && 
        (!localConfiguration.encoding.equalsIgnoreCase(Helpers.getSystemEncoding()))) {
        Debug.debug3(2, "CU: The encoding of the received config did not match what we expected. Re-decode it. ", localConfiguration.encoding, " != ", Helpers.getSystemEncoding());
        
        str = Helpers.byteArrayToString(paramArrayOfByte, 0, paramArrayOfByte.length, localConfiguration.encoding);

        localConfiguration = new Configuration();

        localFailure = this.jsonParser.parseConfigurationFile(localConfiguration, str);
      }
      if (localFailure != null) {
        // The details may be absent, in which case the listener gets null text.
        this.listener.onServerFailure(localFailure.code, localFailure.details != null ? localFailure.details.value : null);

        return;
      }

      if (localConfiguration.provisionInfo != null) {
        Debug.debug0(8, "CU: Got provision config");
        // Provision info wins only when it carries a configUrl. Otherwise the normal validity
        // checks run.
        boolean bool = localConfiguration.provisionInfo.configUrl != null;
        if (bool) {
          this.listener.onProvisionReceived(localConfiguration.provisionInfo);

          return;
        }
      }

      boolean bool = localConfiguration.isValid();

      // A configuration that fails isValid but passes the OAuth check is passed on as an OAuth
      // configuration.
      if ((!bool) && (Helpers.isValidOAuthConfig(localConfiguration)))
      {
        this.listener.onOauthConfigReceived(localConfiguration);

        return;
      }
      if (bool) {
        // When feature key 10 is set, key 9 is cleared before delivery.
        if (localConfiguration.featureKeys[10]) {
          localConfiguration.featureKeys[9] = false;
        }
        this.listener.onConfigReceived(localConfiguration);
      }
      if (!bool)
        this.listener.onFailure(5, "Config Update Failure: ERROR_BAD_CONFIG");
    }
  }
  
  /**
   * The private constructor means only the enclosing client creates it. Transport failures pass to
   * the listener unchanged.
   */
  public final class ResponseHandler
    implements TransactionProcessor.ResponseHandler
  {
    private ResponseHandler()
    {
    }

    @Override
    public final void onData(TransactionProcessor.Transaction paramTransaction, byte[] paramArrayOfByte)
    {
      ConfigUpdateClient.this.awaitingOauth = ConfigUpdateClient.this.oauthTransactions.remove(paramTransaction) != null;
      ConfigUpdateClient.this.handleResponse(paramArrayOfByte);
    }
    
    @Override
    public final void onFailure(TransactionProcessor.Transaction paramTransaction, int paramInt, String paramString)
    {
      ConfigUpdateClient.this.oauthTransactions.remove(paramTransaction);
      ConfigUpdateClient.this.listener.onFailure(paramInt, paramString);
    }
  }
}
