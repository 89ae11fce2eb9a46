/*
 * Requests a contacts, groups or members list from a webservice, queues the request on the
 * transaction processor, and reports either the parsed list or an error code to the registered
 * callback. requestList encodes the list type in the transaction id, and ResponseHandler decodes
 * it from there to parse the reply. Set the callback and endpoint before calling requestList:
 * ListRequest2 reads the endpoint when it is constructed, and the handler calls the callback
 * without a null check.
 */
package com.milalia.eptt.core.listproc;

import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.TransactionProcessorError;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.JsonParser;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.VoicePrivacy;
import com.milalia.eptt.core.transaction.TransactionProcessor;
import com.milalia.eptt.core.webservice.ListRequest;
import com.milalia.eptt.core.webservice.WebserviceRequest;

final public class  ListSyncer {
    private final Network network;
    private final JsonParser parser;
    private final VoicePrivacy voicePrivacy;
    private final TransactionProcessor transport;
    private ListCallback callback = null;
    private String endpoint = null;
    private final ResponseHandler responseHandler = new ResponseHandler();
    /**
     * Defaults to 5, so requests are signed unless a lower version is set.
     */
    private int listVersion = 5;


    public ListSyncer(Network network, JsonParser parser, VoicePrivacy voicePrivacy,
                      TransactionProcessor transport) {
        this.network = network;
        this.parser = parser;
        this.voicePrivacy = voicePrivacy;
        this.transport = transport;
    }

    public final void setCallback(ListCallback payloadCallback) {
        this.callback = payloadCallback;
    }

    public final void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public final void setListVersion(int listVersion) {
        this.listVersion = listVersion;
    }

    /**
     * Any listType other than 0 or 1 requests members and sends compatibility as the row count,
     * while contacts and groups always send 0. For example, listType 2 with compatibility 7 gives
     * "members", row count 7 and id 12290. The method always returns true.
     */
    public final boolean requestList(int listType, int compatibility) {
        Debug.debug5(8, "LS3: getList: ", listType, ":", compatibility, ", lsv=", listVersion);
        String listName = "members";
        int rowCount = compatibility;

        if (listType == 0) {
            listName = "contacts";
            rowCount = 0;
        } else if (listType == 1) {
            listName = "groups";
            rowCount = 0;
        }

        ListRequest listRequest = new ListRequest(listName, rowCount, listVersion);
        WebserviceRequest request = new WebserviceRequest(listRequest, Helpers.toHexString(voicePrivacy.getTransactionNonce()));
        String payload = parser.packWebserviceRequest(request);
        ListRequest2 transaction = new ListRequest2(payload);
        // the list type is carried in the transaction id above this base
        transaction.id = 12288 + listType;
        transport.enqueue(transaction);
        return true;
    }

    public interface ListCallback {
        void onListReceived(List list);

        void onListError(int message, String errorMsg);
    }

    /**
     * isSigned reads listVersion each time it is called, so versions 5 and above are signed and
     * lower ones are not.
     */
    final class ListRequest2 extends TransactionProcessor.SignedTransaction {
        ListRequest2(String payload) {
            super(endpoint, payload, responseHandler);
        }

        @Override protected final boolean isSigned() {
            if (listVersion >= 5) {
                return true;
            } else {
                return false;
            }
        }
    }

    final class ResponseHandler implements TransactionProcessor.TransactionCallback {
        @Override
        public final void onSuccess(TransactionProcessor.Transaction transaction, byte[] body) {
            try {
                // Reverses the id encoding from requestList, so id 12289 gives listType 1
                // (groups).
                int listType = transaction.id - 12288;
                List list = parser.parseListResponse(new String(body, "UTF-8"), listType);
                if (list != null) {
                    callback.onListReceived(list);
                    return;
                }
            } catch (Exception ex) {
                Debug.exception(ex);
            }

            // Reached when parsing returned null or threw. Reason 2 is reported only when the
            // parser's last error has code 2; otherwise the reason is 1, with no message.
            int reason = 1;
            if (parser.getLastError() != null && parser.getLastError().code == 2) {
                reason = 2;
            }
            callback.onListError(reason, null);
        }

        @Override
        public final void onFailure(TransactionProcessor.Transaction transaction, int cause, String errorMsg) {
            Debug.event("LIST_SYNCER ERROR=%s NETWORK=%s", TransactionProcessorError.getName(cause), Network.networkTypeGetName(network.getNetworkType()));
            // Transport failures map to reason 0, except cause 5, which maps to 1, the same value
            // as an unparsable response. The transport's message is passed through.
            int reason = 0;
            if (cause == 5) {
                reason = 1;
            }
            callback.onListError(reason, errorMsg);
        }
    }
}
