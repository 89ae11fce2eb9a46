/*
 * Fetches contacts, groups or one id's members from the web service by queueing a JSON
 * transaction, then hands the parsed List or an error code to the registered Listener. requestList
 * packs a ListRequest with a fresh transaction nonce and tags the transaction with the list kind.
 * ResponseCallback routes the reply back to onResponse, which recovers that kind for the parser.
 * The base URL and list version are read when a request is built, so setBaseUrl and setListVersion
 * must come before requestList.
 */
package com.milalia.eptt.core.listsync;

import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.NetworkType;
import com.milalia.eptt.core.common.TransactionProcessorError;
import com.milalia.eptt.core.listcache.ListCache.ListFetchCallback;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.JsonParser;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.VoicePrivacy;
import com.milalia.eptt.core.transaction.TransactionProcessor;
import com.milalia.eptt.core.transaction.TransactionProcessor.Transaction;
import com.milalia.eptt.core.transaction.TransactionProcessor.TransactionListener;
import com.milalia.eptt.core.transaction.TransactionProcessor.WebServiceTransaction;
import com.milalia.eptt.core.webservice.ListRequest;
import com.milalia.eptt.core.webservice.WebserviceRequest;

public final class ListSyncer {
    /**
     * Used without a null check on every response and failure, so setListener must be called
     * before the first requestList.
     */
    private Listener listener = null;
    private final Network network;
    private final JsonParser jsonParser;
    private final VoicePrivacy voicePrivacy;
    private final TransactionProcessor requestQueue;
    private String baseUrl = null;
    private final ResponseCallback callback = new ResponseCallback();
    /**
     * Sent in each ListRequest; any value of 5 or more also makes ListTransaction report version
     * 3, so the default does.
     */
    private int listVersion = 5;

    public interface Listener {
        void onList(List list);
        void onError(int code, String errorText);
    }

    public ListSyncer(Network network, JsonParser jsonParser,
                      VoicePrivacy voicePrivacy, TransactionProcessor requestQueue) {
        this.network = network;
        this.jsonParser = jsonParser;
        this.voicePrivacy = voicePrivacy;
        this.requestQueue = requestQueue;
    }

    public final void setListener(ListFetchCallback listener_) {
        listener = listener_;
    }

    public final void setBaseUrl(String url) {
        baseUrl = url;
    }

    public final void setListVersion(int lsv) {
        listVersion = lsv;
    }

    /**
     * Always returns true, because results and failures arrive later through the Listener.
     * Example: type 1 with id 42 sends a groups request with member id 0, while type 2 with id 42
     * asks for the members of 42.
     */
    public final boolean requestList(int type, int id) {
        Debug.debug5(8, "LS3: getList: ", type, ":", id, ", lsv=", listVersion);

        String request = "members";
        int memberId = id;

        // type 0 requests contacts, 1 groups, anything else the members of the given id
        if (type == 0) {
            request = "contacts";
            memberId = 0;
        } else if (type == 1) {
            request = "groups";
            memberId = 0;
        }

        ListTransaction r = new ListTransaction(jsonParser.packWebserviceRequest(
                new WebserviceRequest(
                        new ListRequest(request, memberId, listVersion),
                        Helpers.toHexString(voicePrivacy.getTransactionNonce())
                )));
        // The kind is offset by 12288 into the transaction type so that onResponse can subtract it
        // back: type 1 becomes 12289 and returns to 1 for the parser.
        r.type = type + 12288;
        requestQueue.enqueue(r);

        return true;
    }

    /**
     * Any exception while decoding or parsing, or a null parse result, falls through to onError.
     * The code is 2 when the parser's last error has code 2, and 1 otherwise; the error text is
     * always null.
     */
    private void onResponse(Transaction t, byte[] body) {
        try {
            int type = t.type - 12288;
            List result;
            if ((result = jsonParser.parseListResponse(new String(body, "UTF-8"), type)) != null) {
                listener.onList(result);
                return;
            }
        } catch (Exception e) {
            Debug.exception(e);
        }

        int code = 1;
        if (jsonParser.getLastError() != null && jsonParser.getLastError().code == 2)
            code = 2;

        listener.onError(code, null);
    }

    private final class ResponseCallback implements TransactionListener {
        private ListSyncer owner = ListSyncer.this;

        @Override
        public void onResponse(Transaction transaction, byte[] response) {
            owner.onResponse(transaction, response);
        }

        @Override
        public void onFailure(Transaction transaction, int error, String extra) {
            Debug.event("LIST_SYNCER ERROR=%s NETWORK=%s",
                    TransactionProcessorError.getName(error),
                    NetworkType.getName(owner.network.getNetworkType()));
            // Maps NO_DATA to 1 and every other transport error to 0, passing the extra text
            // through; 1 is also the generic parse-failure code in onResponse.
            owner.listener.onError(
                    error == TransactionProcessorError.NO_DATA
                            ? 1
                            : 0,
                    extra
            );
        }
    }

    private final class ListTransaction extends WebServiceTransaction {
        private ListSyncer owner = ListSyncer.this;

        ListTransaction(String body) {
            // baseUrl and callback are read at construction, so a later setBaseUrl affects only
            // new requests; every list transaction uses priority 0.
            super(ListSyncer.this.baseUrl, body, ListSyncer.this.callback, 0);
        }

        @Override
        protected boolean isVersion3() {
            return owner.listVersion >= 5;
        }
    }
}
