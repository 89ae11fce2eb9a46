/*
 * Builds a list-registry web service request for contacts, groups or one group's members, queues
 * it on the transaction processor, and turns the reply into a List for the registered observer.
 * getList packs a ListRequest with a hex nonce from voice privacy into JSON and tags the
 * transaction with its type offset from a fixed base. The shared LsResponse then routes the reply
 * to parseResults, which recovers the type from that offset and decodes the UTF-8 body. setUrl
 * should come before getList, since the URL is passed on as it stands, and an observer must be
 * registered before any reply or error arrives, because both call it directly.
 */
package com.milalia.eptt.core.listproc;

import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.JsonParser;
import com.milalia.eptt.core.platform.VoicePrivacy;
import com.milalia.eptt.core.transaction.TransactionProcessor;
import com.milalia.eptt.core.webservice.ListRequest;
import com.milalia.eptt.core.webservice.WebserviceRequest;

public class ListSyncV3 {
  
  private static final String TYPE_CONTACTS = "contacts";
  private static final String TYPE_GROUPS = "groups";
  private static final String TYPE_MEMBERS = "members";
  
  /**
   * Offset added to the requested type so that the transaction's type field carries it; a groups
   * request (type 1) is queued with type 0x3001.
   */
  private static int TRANSACTION_TYPE_BASE = 0x3000;
  
  /**
   * List syncer observer interface
   */
  public static interface Observer {
    /**
     * Error indication
     * 
     * @param code Error code
     * @param reason Reason for error
     */
    public void error(int code, String reason);
    
    /**
     * List indication
     * 
     * @param aList List object
     */
    public void list(List aList);
  }
  private Observer observer = null;
  
  private JsonParser parser;
  private TransactionProcessor tp;
  private VoicePrivacy voicePrivacy;

  private String url = null;
  /**
   * One handler serves every queued transaction, so requests are told apart only by their
   * transaction type.
   */
  private LsResponse response = new LsResponse();
  /**
   * Versions 5 and above change both the transaction flag and the request headers chosen in
   * getList.
   */
  private int listSyncerVersion = 3; //Start with 3 as a default

  public ListSyncV3(JsonParser jp, VoicePrivacy vp, TransactionProcessor t) {
    parser = jp;
    voicePrivacy = vp;
    tp = t;
  }
  
  /**
   * Register observer object
   * 
   * @param obs Observer to register
   */
  public void registerObserver(Observer obs) {
    observer = obs;
  }
  
  /**
   * Set URL
   * 
   * @param url List registry URL
   */
  public void setUrl(String url) {
    this.url = url;
  }
  
  public void setListSyncerVersion(int version) {
    this.listSyncerVersion = version;
  }
  
  /**
   * Fetch list via list registry service
   * 
   * @param type 0 for contacts, 1 for groups, anything else for members
   * @param gid Group ID, ignored for contacts and groups
   */
  public boolean getList(int type, int gid) {
    Debug.debug5(8, "LS3: getList: ", type, ":", gid, ", lsv=", listSyncerVersion);
    
    // Any type other than 0 or 1 keeps the members list and the caller's gid; contacts and groups
    // force gid to 0.
    String listType = TYPE_MEMBERS;
    if (type == 0) {
      listType = TYPE_CONTACTS;
      gid = 0;
    } else if (type == 1) {
      listType = TYPE_GROUPS;
      gid = 0;
    } 
    
    ListRequest listReq = new ListRequest(listType, gid);
    WebserviceRequest req = new WebserviceRequest(listReq, Helpers.toHexString(voicePrivacy.getTransactionNonce()));
    String data = parser.packWebserviceRequest(req);
    TransactionProcessor.TransactionV2 t = new TransactionProcessor.TransactionV2(url, data, listSyncerVersion >= 5, response);
    t.setSocketProperties(WebserviceRequest.getHeaders(listSyncerVersion >= 5));
    t.type = TRANSACTION_TYPE_BASE + type;
    tp.queueTransaction(t);
    // Always true; the list or an error arrives later through the observer.
    return true;
  }
  
  private void parseResults(TransactionProcessor.Transaction transaction, byte[] data) {
    try {
      // Reverses the offset set in getList, e.g. 0x3001 - 0x3000 = 1 for groups, or 0x3002 -
      // 0x3000 = 2 for members.
      int type = transaction.type - TRANSACTION_TYPE_BASE;
      List list = parser.parseListResponse(new String(data, "UTF-8"), type);
      if (list != null) {
        observer.list(list);
      } else {
        // A null parse result and a thrown exception both report code 5; only the exception case
        // carries a reason.
        observer.error(5, null);
      }
    } catch (Exception e) {
      Debug.exception(e);
      observer.error(5, e.toString());
    }
  }
  
  private final class LsResponse implements TransactionProcessor.Response {
    @Override
    public void response(TransactionProcessor.Transaction t, byte[] data) {
      parseResults(t, data);
    }
    @Override
    public void error(TransactionProcessor.Transaction t, int error, String extra) {
      observer.error(error, extra);
    }
  }
}
