/*
 * Relays list-management callbacks to clients as JSON-RPC notifications: errors with their
 * ErrorCode name, operation results with their ListManagementResult name, and search hits. Each
 * handler builds a params map, sends the notification text through RcsServer.sendToClients and
 * drops any exception.
 */
package com.milalia.eptt.notify;

import com.milalia.eptt.core.api.ListManager;
import com.milalia.eptt.core.common.ErrorCode;
import com.milalia.eptt.core.common.ListManagementResponse;
import com.milalia.eptt.core.common.ListManagementResult;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Notification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class ListManagerObserver implements ListManager.Observer {
    private RcsServer sink;

    public ListManagerObserver(RcsServer sink) {
        this.sink = sink;
    }

    // listMgrObs
    public final void error(int errorCode, String extra) {
        // Same params as MainObserver.error, sent under the method name listManagementError
        // instead.
        try {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("error", ErrorCode.getName(errorCode));
            params.put("extra", extra);
            JSONRPC2Notification n = new JSONRPC2Notification("listManagementError", params);
            sink.sendToClients(n.toString());
        } catch (Exception e) {
            // ignore
        }
    }

    public final void result(int result) {
        try {
            HashMap<String, Object> params = new HashMap<String, Object>();
            // Only the named form of the result is sent; no numeric value goes with it.
            params.put("result", ListManagementResult.getName(result));
            JSONRPC2Notification n = new JSONRPC2Notification("listManagementResult", params);
            sink.sendToClients(n.toString());
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Each entry always carries id and name, while customer, first and last appear only when
     * non-null; requestId is not put into the notification. An empty entries array sends an empty
     * results list, and totalResults is passed through unchanged, independent of how many entries
     * are sent.
     */
    public final void searchResults(int totalResults, int requestId, ListManagementResponse.LmEntry[] entries) {
        try {
            ArrayList<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
            for (int i = 0; i < entries.length; i++) {
                Map<String, Object> m = new HashMap<String, Object>();
                m.put("id", entries[i].id);
                m.put("name", entries[i].name);
                if (entries[i].customer != null) {
                    m.put("customer", entries[i].customer);
                }
                if (entries[i].first != null) {
                    m.put("first", entries[i].first);
                }
                if (entries[i].last != null) {
                    m.put("last", entries[i].last);
                }
                results.add(m);
            }

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("totalResults", totalResults);
            params.put("results", results);

            JSONRPC2Notification n = new JSONRPC2Notification("searchResults", params);
            sink.sendToClients(n.toString());
        } catch (Exception e) {
            // ignore
        }
    }
}
