/*
 * Forwards the events of one call channel to clients as JSON-RPC notifications, each tagged with
 * the channel index fixed at construction. Every handler builds a params map, wraps it in a
 * JSONRPC2Notification, sends its text through RcsServer.sendToClients and drops any exception.
 * The Call object arrives later through setCall, which CallManagerObserver.call invokes when a
 * call starts; only update() reads it, to list the current participants. Participant maps come
 * from CallManagerObserver.participantToMap, so they match those in callStart.
 */
package com.milalia.eptt.notify;

import com.milalia.eptt.core.api.Call;
import com.milalia.eptt.core.common.CallEndReason;
import com.milalia.eptt.core.common.CallState;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.Participant;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Notification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class CallObserver implements Call.Observer {

    private RcsServer sink;
    /**
     * Channel number sent as "index" in every notification; it never changes after construction.
     */
    private int index;
    /**
     * Stays null until setCall runs, and is replaced whenever a new call is set on this channel.
     */
    private Call call = null;

    public CallObserver(RcsServer sink, int index) {
        this.sink = sink;
        this.index = index;
    }

    /**
     * CallManagerObserver.call runs this before building its callStart notification, so later
     * update() calls list this call's participants.
     */
    public final void setCall(Call call) {
        this.call = call;
    }

    // callObs
    public final void stateChange(int state) {
        try {
            Map<String, Object> params = new HashMap<String, Object>();

            params.put("index", index);
            params.put("state", CallState.getName(state));

            JSONRPC2Notification n = new JSONRPC2Notification("callStateChange", params);
            sink.sendToClients(n.toString());
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * If no call has been set, call.getParticipants throws NullPointerException, which is caught,
     * so no callUpdate is sent; an empty participant array gives an empty list.
     */
    public final void update() {
        try {
            ArrayList<Map<String, Object>> plist = new ArrayList<Map<String, Object>>();
            Participant[] participants;

            participants = call.getParticipants();
            for (int i = 0; i < participants.length; i++) {
                plist.add(CallManagerObserver.participantToMap(participants[i]));
            }
            Map<String, Object> params = new HashMap<String, Object>();

            params.put("index", index);

            params.put("participants", plist);

            JSONRPC2Notification n = new JSONRPC2Notification("callUpdate", params);
            sink.sendToClients(n.toString());
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * The reason code is sent as its name from CallEndReason.getName; the stored call is not
     * cleared here.
     */
    public final void ended(int reason) {
        try {
            Map<String, Object> params = new HashMap<String, Object>();

            params.put("index", index);
            params.put("reason", CallEndReason.getName(reason));

            JSONRPC2Notification n = new JSONRPC2Notification("callEnded", params);
            sink.sendToClients(n.toString());
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * The parameter index is the participant's index and shadows the channel field, which is why
     * the channel is read as this.index below.
     */
    public final void location(int index, LocationInfo location) {
        try {
            Map<String, Object> loc = new HashMap<String, Object>();

            // Each field is copied only when its flag bit is set in location.valid; for example,
            // with only the latitude and longitude bits set, loc gets exactly those two keys, and
            // with no bits set it goes out as an empty map.
            if ((location.valid & LocationInfo.IS_VALID_LATITUDE) == LocationInfo.IS_VALID_LATITUDE) {
                loc.put("latitude", location.latitude);
            }
            if ((location.valid & LocationInfo.IS_VALID_LONGITUDE) == LocationInfo.IS_VALID_LONGITUDE) {
                loc.put("longitude", location.longitude);
            }
            if ((location.valid & LocationInfo.IS_VALID_ALTITUDE) == LocationInfo.IS_VALID_ALTITUDE) {
                loc.put("altitude", location.altitude);
            }
            if ((location.valid & LocationInfo.IS_VALID_HEADING) == LocationInfo.IS_VALID_HEADING) {
                loc.put("heading", location.heading);
            }
            if ((location.valid & LocationInfo.IS_VALID_SPEED) == LocationInfo.IS_VALID_SPEED) {
                loc.put("speed", location.speed);
            }
            if ((location.valid & LocationInfo.IS_VALID_ACCURACY) == LocationInfo.IS_VALID_ACCURACY) {
                loc.put("accuracy", location.accuracy);
            }

            Map<String, Object> params = new HashMap<String, Object>();

            params.put("index", this.index);
            params.put("participantIndex", index);
            params.put("location", loc);

            JSONRPC2Notification n = new JSONRPC2Notification("callLocation", params);
            sink.sendToClients(n.toString());
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Like floorDeny, floorRevoke, emergencyCall and emergencyCancel, this sends only the channel
     * index under its own method name.
     */
    public final void floorIdle() {
        try {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("index", index);

            JSONRPC2Notification n = new JSONRPC2Notification("floorIdle", params);
            sink.sendToClients(n.toString());
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * userIndex identifies the participant granted the floor and is sent as "participantIndex"
     * next to the channel index.
     */
    public final void floorGrant(int userIndex) {
        try {
            Map<String, Object> params = new HashMap<String, Object>();

            params.put("index", index);
            params.put("participantIndex", userIndex);

            JSONRPC2Notification n = new JSONRPC2Notification("floorGrant", params);
            sink.sendToClients(n.toString());
        } catch (Exception e) {
            // ignore
        }
    }

    public final void floorDeny() {
        try {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("index", index);

            JSONRPC2Notification n = new JSONRPC2Notification("floorDeny", params);
            sink.sendToClients(n.toString());
        } catch (Exception e) {
            // ignore
        }
    }

    public final void floorRevoke() {
        try {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("index", index);

            JSONRPC2Notification n = new JSONRPC2Notification("floorRevoke", params);
            sink.sendToClients(n.toString());
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * The override flag is renamed "overridePossible" in the notification; a null participant
     * throws inside participantToMap and nothing is sent.
     */
    public final void floorTaken(Participant participant, boolean override) {
        try {
            Map<String, Object> params = new HashMap<String, Object>();

            params.put("index", index);
            params.put("participant", CallManagerObserver.participantToMap(participant));
            params.put("overridePossible", override);

            JSONRPC2Notification n = new JSONRPC2Notification("floorTaken", params);
            sink.sendToClients(n.toString());
        } catch (Exception e) {
            // ignore
        }
    }

    public final void emergencyCall() {
        try {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("index", index);

            JSONRPC2Notification n = new JSONRPC2Notification("emergencyCall", params);
            sink.sendToClients(n.toString());
        } catch (Exception e) {
            // ignore
        }
    }

    public final void emergencyCancel() {
        try {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("index", index);

            JSONRPC2Notification n = new JSONRPC2Notification("emergencyCancel", params);
            sink.sendToClients(n.toString());
        } catch (Exception e) {
            // ignore
        }
    }
}
