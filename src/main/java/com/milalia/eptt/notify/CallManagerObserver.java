/*
 * Turns call-manager callbacks into JSON-RPC 2.0 notifications and broadcasts their text through
 * RcsServer.sendToClients. Each callback fills a params map, wraps it in a JSONRPC2Notification
 * under a fixed method name and serialises it with toString. Every exception is caught and
 * dropped, so a formatting or send failure never reaches the caller and only means that no
 * notification goes out. When a call starts, call() first attaches it to the channel for its index
 * and then reports the call's details. participantToMap is also used by CallObserver, so both
 * classes emit participants in one shape.
 */
package com.milalia.eptt.notify;

import com.milalia.eptt.core.api.Call;
import com.milalia.eptt.core.api.CallManager;
import com.milalia.eptt.core.common.CallManagerState;
import com.milalia.eptt.core.common.ErrorCode;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.core.platform.Debug;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Notification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class CallManagerObserver implements CallManager.Observer {
    private RcsServer sink;

    public CallManagerObserver(RcsServer sink) {
        this.sink = sink;
    }

    // callManagerObs
    public final void error(int callType, int errorCode, String message) {
        try {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("index", callType);
            // The numeric code is sent as its symbolic name from ErrorCode.getName, while callType
            // goes out unchanged under "index".
            params.put("error", ErrorCode.getName(errorCode));
            params.put("extra", message);
            JSONRPC2Notification n = new JSONRPC2Notification("callError", params);
            sink.sendToClients(n.toString());
        } catch (Exception e) {
            // ignore
        }
    }

    public final void stateChange(int state) {
        try {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("state", CallManagerState.getName(state));
            JSONRPC2Notification n = new JSONRPC2Notification("callManagerStateChange", params);
            sink.sendToClients(n.toString());
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Returns 0 whatever the accept flag is, and sends nothing to clients.
     */
    public final int acceptIncomingCall(boolean accept) {
        return 0;
    }

    public final void call(Call call) {
        Debug.debug0(8, "RCI-CMO: Call");
        Debug.debug1(32, "RCI-CMO: Call: ", call.getTitle());

        try {
            // The index both selects the channel and tags the notification; if getChannel or any
            // getter below throws, the catch drops the whole callStart.
            int index = call.getIndex();

            // hand the call to the observer of its channel
            sink.getChannel(index).setCall(call);

            Participant[] participants;
            participants = call.getParticipants();
            ArrayList<Map<String, Object>> plist = new ArrayList<Map<String, Object>>();

            for (int i = 0; i < participants.length; i++) {
                plist.add(participantToMap(participants[i]));
            }

            Map<String, Object> params = new HashMap<String, Object>();

            params.put("index", index);
            // Only callType 1 becomes "ALERT"; every other value, for example 2 or 0, is reported
            // as "BARGE".
            params.put("callType", call.getCallType() == 1 ? "ALERT" : "BARGE");
            params.put("title", call.getTitle());
            params.put("mobileOriginated", call.isMobileOriginated());
            params.put("emergencyCall", call.isEmergencyCall());
            params.put("initiatedEmergencyCall", call.isInitiatedEmergencyCall());
            params.put("reInviteCall", call.isReInviteCall());
            params.put("canRxMessages", call.canRxMessages());
            params.put("listenOnly", call.isListenOnly());

            // originator is an optional key: it is absent, not null, when the call has no
            // originator.
            if (call.getOriginator() != null) {
                params.put("originator", participantToMap(call.getOriginator()));
            }

            params.put("groupCall", call.isGroupCall());

            // "group" appears only for group calls whose group entry is non-null, and it carries
            // just that entry's id and name.
            if (call.isGroupCall()) {
                GroupList.Entry group = call.getGroup();
                // the group may be missing
                if (group != null) {

                    Map<String, Object> m = new HashMap<String, Object>();

                    m.put("id", group.id);
                    m.put("name", group.name);

                    params.put("group", m);
                }
            }

            params.put("participants", plist);

            JSONRPC2Notification n = new JSONRPC2Notification("callStart", params);
            sink.sendToClients(n.toString());
        } catch (Exception e) {
            // ignore
        }
    }

    public final void callCanceled(int index, boolean emergencyAutoRetry) {
        try {
            Map<String, Object> params = new HashMap<String, Object>();

            params.put("reason", index);
            params.put("emergencyAutoRetry", emergencyAutoRetry);

            JSONRPC2Notification n = new JSONRPC2Notification("callCanceled", params);
            sink.sendToClients(n.toString());
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Builds a seven-key participant map, converting state to its name with
     * Participant.State.getName; a null participant throws NullPointerException, which each
     * caller's catch swallows, so that notification is not sent.
     */
    static Map participantToMap(Participant p) {
        Map<String, Object> m = new HashMap<String, Object>();

        m.put("index", p.index);
        m.put("userId", p.userId);
        m.put("name", p.name);
        m.put("firstName", p.firstName);
        m.put("lastName", p.lastName);
        m.put("state", Participant.State.getName(p.state));
        m.put("listenOnly", p.listenOnly);

        return m;
    }
}
