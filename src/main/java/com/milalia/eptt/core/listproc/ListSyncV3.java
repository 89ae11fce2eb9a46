/*
 * Fetches contact, group or member lists from a webservice and reports each parsed list or an
 * error to one observer. requestList builds a list request with a transaction nonce, packs it as
 * JSON and queues it with the transaction processor. The shared listener then gets either response
 * bytes, which handleResponse decodes and parses, or a failure, which it maps to an observer error
 * code. The list type travels in the transaction's type field, offset by 12288. The observer and
 * base URL should be set before requesting, since callbacks call the observer and each transaction
 * takes the base URL when built.
 */
package com.milalia.eptt.core.listproc;

import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.NetworkType;
import com.milalia.eptt.core.common.TransactionProcessorError;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.JsonParser;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.VoicePrivacy;
import com.milalia.eptt.core.transaction.TransactionProcessor;
import com.milalia.eptt.core.webservice.ListRequest;
import com.milalia.eptt.core.webservice.WebserviceRequest;

public final class ListSyncV3 {

    /**
     * Each queued request ends in one of these callbacks, either list or error.
     */
    public static interface Observer {
        final class Error {
            public static final int GENERAL = 0;
            public static final int DOES_NOT_EXIST = 1;
            public static final int BAD_LIST = 2;
        }

        void list(final List list);
        void error(final int error, final String desc);
    }

    private final Network network;
    private final JsonParser jsonParser;
    private final VoicePrivacy voicePrivacy;
    private final TransactionProcessor transactionManager;

    private Observer observer = null;
    private String baseUrl = null;
    private final TransactionListener transactionListener = new TransactionListener();

    /**
     * Protocol version sent with every request; values of 5 or more make ListTransaction report
     * itself as a V3 webservice call.
     */
    private int listVersion = 5;

    public ListSyncV3(final Network network, final JsonParser jsonParser,
                      final VoicePrivacy voicePrivacy, final TransactionProcessor transactionManager) {
        this.network = network;
        this.jsonParser = jsonParser;
        this.voicePrivacy = voicePrivacy;
        this.transactionManager = transactionManager;
    }

    public final void setObserver(final Observer observer) {
        this.observer = observer;
    }

    public final void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public final void setListVersion(int listVersion) {
        this.listVersion = listVersion;
    }

    /**
     * Type 0 maps to contacts, 1 to groups and any other value to members. Only member requests
     * pass the caller's version on; contacts and groups always ask for version 0. For example,
     * type 2 with version 7 gives a "members" request for version 7 and transaction type 12290.
     * The return value is always true, and the list itself arrives later through the observer.
     */
    public final boolean requestList(final int type, final int version) {
        String name;

        Debug.debug5(Debug.DEBUG, "LS3: getList: ", type, ":", version,
                ", lsv=", this.listVersion);

        if (type == 0) {
            name = "contacts";
        } else if (type == 1) {
            name = "groups";
        } else {
            name = "members";
        }
        /* For contacts and groups, request list version 0 */
        final ListRequest request = new ListRequest(name, type == 0 ||
                type == 1 ? 0 : version, this.listVersion);

        /* Encode list request command with a transaction nonce */
        final WebserviceRequest WR = new WebserviceRequest(request,
                Helpers.toHexString(voicePrivacy.getTransactionNonce()));
        final String requestString = jsonParser.packWebserviceRequest(WR);

        final ListTransaction t = new ListTransaction(requestString);
        // Stores the list type in the transaction so handleResponse can recover it by subtracting
        // 12288.
        t.type = 12288 + type;
        this.transactionManager.addTransaction(t);

        return true;
    }

    private final class ListTransaction
    extends TransactionProcessor.WebserviceTransaction {

        ListTransaction (final String requestString) {
            // Passes the base URL as it stands when the transaction is built.
            super(baseUrl, requestString, transactionListener);
        }

        @Override
        protected final boolean webserviceIsV3() {
            // Reads listVersion at call time rather than when the transaction was built.
            return (ListSyncV3.this.listVersion >= 5) ? true : false;
        }

    }

    private final class TransactionListener
    implements TransactionProcessor.ResponseHandler {
        private ListSyncV3 owner = ListSyncV3.this;
        @Override
        public final void onData(TransactionProcessor.Transaction transaction, byte[] data) {
            this.owner.handleResponse(transaction, data);
        }
        @Override
        public final void onFailure(
            TransactionProcessor.Transaction transaction,
            int error, String desc
        ) {
            Debug.event("LIST_SYNCER ERROR=%s NETWORK=%s",
                        TransactionProcessorError.getName(error),
                        NetworkType.getName(this.owner.network.getNetworkType()));
            int typefail;

            // Transaction error 5 becomes DOES_NOT_EXIST; every other failure becomes GENERAL,
            // with the processor's description passed through.
            if (error == 5) {
                typefail = Observer.Error.DOES_NOT_EXIST;
            } else {
                typefail = Observer.Error.GENERAL;
            }
            this.owner.observer.error(typefail, desc);
        }
    }

    private void handleResponse(TransactionProcessor.Transaction transaction,
                                final byte[] data) {
        try {
            // A decoding or parsing exception is logged and falls through to error reporting, as
            // does a null parse result.
            final String s = new String(data, "UTF-8");
            int list_type = transaction.type - 12288;

            /* Parse list response */
            final List l = jsonParser.parseListResponse(s, list_type);

            if (l != null) {
                this.observer.list(l);
                return;
            }
        } catch (Exception e) {
            Debug.exception(e);
        }

        // Starts as DOES_NOT_EXIST and becomes BAD_LIST only when the parser's last error has code
        // 2; no description is given in either case.
        int errorType = Observer.Error.DOES_NOT_EXIST;

        if (this.jsonParser.getLastError() != null) {
            if (this.jsonParser.getLastError().code == 2) {
                errorType = Observer.Error.BAD_LIST;
            }
        }
        this.observer.error(errorType, null);
    }

}
