/*
 * Turns location-manager callbacks into JSON-RPC notifications and broadcasts them as text to
 * every connected client through the RcsServer given at construction. An error is sent as
 * "locationError" with the code's name and the extra text. A result batch becomes one
 * "locationResults" notification holding a list of per-user maps. Any exception while building or
 * sending is swallowed, so nothing propagates back to the caller of the observer.
 */
package com.milalia.eptt.notify;

import com.milalia.eptt.core.api.LocationManager;
import com.milalia.eptt.core.common.ErrorCode;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.NamedLocationInfo;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Notification;

import java.util.ArrayList;
import java.util.HashMap;

public final class LocationEventForwarder implements LocationManager.Observer {

    private RcsServer server = null;

    public LocationEventForwarder(RcsServer server) {

        this.server = server;
    }

    @Override
    public final void error(int error, String extra) {

        try {
            // A fresh map per call, so concurrent callbacks never share parameter state.
            HashMap params = new HashMap();

            params.put("error", ErrorCode.getName(error));
            params.put("extra", extra);

            JSONRPC2Notification message = new JSONRPC2Notification("locationError", params);

            server.sendToClients(message.toString());

        } catch (Exception ex) {
        }
    }

    @Override
    public final void results(NamedLocationInfo[] infos) {

        try {
            ArrayList results = new ArrayList();

            // A null infos array throws here; the catch below swallows it and no notification is
            // sent.
            for (int i = 0; i < infos.length; i++) {

                HashMap params = new HashMap();

                params.put("userId", infos[i].userId);
                params.put("username", infos[i].username);
                params.put("customer", infos[i].customer);
                params.put("gids", infos[i].gids);

                // Each measurement is added only when its bit is set in the valid mask, so clients
                // must treat a missing key as unknown. For example, with only the latitude and
                // longitude bits set, the map holds userId, username, customer, gids, latitude and
                // longitude.
                if ((infos[i].valid & LocationInfo.IS_VALID_LATITUDE) == LocationInfo.IS_VALID_LATITUDE) {
                    params.put("latitude", infos[i].latitude);
                }

                if ((infos[i].valid & LocationInfo.IS_VALID_LONGITUDE) == LocationInfo.IS_VALID_LONGITUDE) {
                    params.put("longitude", infos[i].longitude);
                }

                if ((infos[i].valid & LocationInfo.IS_VALID_ALTITUDE) == LocationInfo.IS_VALID_ALTITUDE) {
                    params.put("altitude", infos[i].altitude);
                }

                if ((infos[i].valid & LocationInfo.IS_VALID_HEADING) == LocationInfo.IS_VALID_HEADING) {
                    params.put("heading", infos[i].heading);
                }

                if ((infos[i].valid & LocationInfo.IS_VALID_SPEED) == LocationInfo.IS_VALID_SPEED) {
                    params.put("speed", infos[i].speed);
                }

                if ((infos[i].valid & LocationInfo.IS_VALID_ACCURACY) == LocationInfo.IS_VALID_ACCURACY) {
                    params.put("accuracy", infos[i].accuracy);
                }

                results.add(params);
            }

            HashMap params = new HashMap();

            // All users go out in a single notification; an empty array still sends one with an
            // empty list.
            params.put("locations", results);

            JSONRPC2Notification message = new JSONRPC2Notification("locationResults", params);

            server.sendToClients(message.toString());

        } catch (Exception ex) {
        }
    }
}
