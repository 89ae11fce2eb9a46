/*
 * Requests a contact, group or member list from the list web service and hands the parsed result
 * to a ListCallback. requestList wraps the list type and offset with a hex transaction nonce into
 * a JSON request and enqueues it on the WebRequestQueue; ResponseHandler later decodes the reply.
 * The list type travels inside the transaction id so the reply is parsed as the right type.
 */
package com.milalia.eptt.core.listing;

import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.JsonParser;
import com.milalia.eptt.core.platform.VoicePrivacy;
import com.milalia.eptt.core.transaction.WebRequestQueue;
import com.milalia.eptt.core.webservice.ListRequest;
import com.milalia.eptt.core.webservice.WebserviceRequest;

public final class ListRequester {
    public interface ListCallback {
        void onList(final List list);
        void onError(int status, final String reason);
    }


    private VoicePrivacy voicePrivacy;
    private WebRequestQueue webService;
    private ListCallback callback = null;
    private JsonParser parser;

    /**
     * Transaction ids are this base plus the list type, e.g. groups (1) gives 0x3001.
     */
    private static int REQUEST_ID_BASE = 0x00003000;  // 12288

    // List server version
    private int listVersion = 3;

    private String listUrl = null;
    private ResponseHandler responseHandler = new ResponseHandler();


    public ListRequester(JsonParser parser, VoicePrivacy privacy, WebRequestQueue requestQueue) {
        this.parser = parser;
        this.voicePrivacy = privacy;
        this.webService = requestQueue;
    }

    public final void setCallback(ListCallback callback) {
        this.callback = callback;
    }

    public final void setUrl(final String url) {
        this.listUrl = url;
    }

    public final void setListVersion(int version) {
        this.listVersion = version;
    }

    public final boolean requestList(int listType, int startRow) {
        String type;
        int count = 0;

        Debug.debug5(8, "LS3: getList: ", listType, ":", startRow, ", lsv=", listVersion);

        // Types 0 and 1 always request from offset 0; any other value, negative included, requests
        // members starting at startRow.
        switch (listType) {
            // for contacts set offset to "0"
            case 0:
                type = "contacts";
                count = 0;
                break;
            // for groups set offset to "0"
            case 1:
                type = "groups";
                count = 0;
                break;
            // for members set offset to offset provided
            default:
                type = "members";
                count = startRow;
                break;
        }

        ListRequest lp = new ListRequest(type, count);
        WebserviceRequest wsr = new WebserviceRequest(lp,
                Helpers.toHexString(voicePrivacy.getTransactionNonce()));
        String request = parser.packWebserviceRequest(wsr);

        // Versions 5 and above set the transaction flag and select the other header set; the
        // default version 3 uses neither.
        WebRequestQueue.WebTransaction transaction = new WebRequestQueue.WebTransaction(
                listUrl, request, (listVersion >= 5), responseHandler);

        transaction.setHeaders(WebserviceRequest.getHeaders(listVersion >= 5));

        transaction.transactionId = REQUEST_ID_BASE + listType;

        webService.enqueue(transaction);

        // Always returns true; failures arrive later through the callback.
        return true;
    }

    final class ResponseHandler implements WebRequestQueue.TransactionListener {

        public final void onError(WebRequestQueue.Transaction transaction, int errCode, String reason) {
            // Queue errors are passed through unchanged; the callback is used without a null
            // check, so setCallback has to precede requestList.
            callback.onError(errCode, reason);
        }

        public final void onResponse(WebRequestQueue.Transaction transaction, byte[] result) {
            try {
                // Recovers the list type from the id set in requestList, e.g. 0x3002 - 0x3000 = 2
                // for members.
                int listType = transaction.transactionId - REQUEST_ID_BASE;
                String str = new String(result, "UTF-8");
                List list = parser.parseListResponse(str, listType);
                // A null parse result and any thrown exception are both reported with status 5;
                // only the exception path carries a reason string.
                if (list != null) {
                    callback.onList(list);
                } else {
                    // Null list object, probably a parsing error
                    callback.onError(5, null);
                }
            } catch (Exception e) {
                Debug.exception(e);
                callback.onError(5, e.toString());
            }
        }
    }
}
