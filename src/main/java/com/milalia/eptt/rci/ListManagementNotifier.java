/*
 * Turns list-management events (errors, operation results and search hits) into JSON-RPC 2.0
 * notifications and hands their JSON text to the RciServer given at construction. Each method
 * builds a parameter map, wraps it under a fixed method name and sends it. Any exception while
 * building or sending is swallowed, so the caller gets no sign of failure and nothing reaches the
 * client.
 */
package com.milalia.eptt.rci;

import com.milalia.eptt.core.common.ErrorCode;
import com.milalia.eptt.core.common.ListManagementResponse;
import com.milalia.eptt.core.common.ListManagementResult;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Notification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListManagementNotifier {
    private RciServer transport;

    ListManagementNotifier(RciServer transport) {
        this.transport = transport;
    }

    /**
     * extra is put as given, so a null extra still appears under the "extra" key.
     */
    public final void notifyError(int errorcode, String extra) {
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("error", ErrorCode.getName(errorcode));
            params.put("extra", extra);
            JSONRPC2Notification notification = new JSONRPC2Notification(
                    "listManagementError", params);
            transport.send(notification.toString());
        } catch (Exception e) {}
    }

    public final void notifyResult(int result) {
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("result", ListManagementResult.getName(result));
            JSONRPC2Notification notification = new JSONRPC2Notification(
                    "listManagementResult", params);
            transport.send(notification.toString());
        } catch (Exception e) {}
    }

    /**
     * totalResults comes from the caller and is not counted from results, so it can differ from
     * the number of entries sent, e.g. 40 with a 10-entry array.
     */
    public final void notifySearchResults(int totalResults, ListManagementResponse.LmEntry[] results) {
        try {
            List<Map<String, Object>> reslist = new ArrayList<>();
            // A null results array throws here and the catch drops the whole notification. An
            // empty array sends an empty results list.
            for (ListManagementResponse.LmEntry result : results) {
                Map<String, Object> m = new HashMap<>();
                m.put("id", result.id);
                m.put("name", result.name);
                // customer, first and last are left out of the entry map when null, so the key is
                // absent for the client. id and name are put even when null.
                if(result.customer != null) {
                    m.put("customer", result.customer);
                }
                if(result.first != null) {
                    m.put("first", result.first);
                }
                if(result.last != null) {
                    m.put("last", result.last);
                }
                reslist.add(m);
            }
            Map<String, Object> params = new HashMap<>();
            params.put("totalResults", totalResults);
            params.put("results", reslist);
            JSONRPC2Notification notification = new JSONRPC2Notification(
                    "searchResults", params);
            transport.send(notification.toString());
        } catch (Exception e) {}
    }

}
