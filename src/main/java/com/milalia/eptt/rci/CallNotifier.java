/*
 * Builds JSON-RPC 2.0 notifications about calls and the call manager, and passes each one as a
 * string to the RciServer supplied at construction. Each notify method fills a HashMap of named
 * parameters, wraps it with a fixed method name and sends it. Failures while building or sending
 * are swallowed, and only notifyCallStart prints a stack trace. notifyCallStart also binds the
 * call to the CallSessionNotifier that the server keeps for its index, and later per-call
 * notifications read the callId from that binding. callToMap and participantToMap are
 * package-level so that CallSessionNotifier can reuse the same encoding.
 */
package com.milalia.eptt.rci;

import com.milalia.eptt.core.common.CallEndReason;
import com.milalia.eptt.core.common.CallManagerState;
import com.milalia.eptt.core.common.CallState;
import com.milalia.eptt.core.common.ErrorCode;
import com.milalia.eptt.core.common.FloorState;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.core.platform.Debug;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Notification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CallNotifier {
    private RciServer sender;

    CallNotifier(RciServer sender) {
        this.sender = sender;
    }

    /**
     * Numeric codes such as error are sent as names looked up through their code classes, not as
     * raw integers.
     */
    public final void notifyCallError(int index, int error, String extra) {
        try {
            Map map = new HashMap<>();
            map.put("index", index);
            map.put("error", ErrorCode.getName(error));
            map.put("extra", extra);
            JSONRPC2Notification req = new JSONRPC2Notification("callError", map);
            sender.send(req.toString());
        } catch (Exception e) { }
    }

    public final void notifyCallManagerState(int state) {
        try {
            HashMap map = new HashMap<>();
            map.put("state", CallManagerState.getName(state));
            JSONRPC2Notification req = new JSONRPC2Notification("callManagerStateChange", map);
            sender.send(req.toString());
        } catch (Exception e) { }
    }

    public final void notifyCallStart(ActiveCall call) {
        Debug.debug0(8, "RCI-CMO: Call");
        Debug.debug1(32, "RCI-CMO: Call: ", call.getTitle() != null ? call.getTitle() : "");

        try {

            int index = call.getIndex();

            // This binding must happen before the session notifier for this index sends anything,
            // because its methods read the callId from the call set here.
            CallSessionNotifier cso = sender.getCallObserver(index);
            cso.setCall(call);
            // With fullState false, the map leaves out state, floorState and currentTalker.
            Map map = callToMap(call, false);

            JSONRPC2Notification req = new JSONRPC2Notification("callStart", map);

            sender.send(req.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void notifyCallCanceled(int[] uids, int reason) {
        try {
            Map map = new HashMap<>();
            map.put("reason", CallEndReason.getName(reason));
            // Both cancel variants use the method name callCanceled, and forGroup tells the
            // receiver whether uids or gid is present.
            map.put("forGroup", false);
            map.put("uids", uids);
            JSONRPC2Notification req = new JSONRPC2Notification("callCanceled", map);
            sender.send(req.toString());
        } catch (Exception e) { }
    }

    public final void notifyGroupCallCanceled(int gid, int reason, boolean emergency) {
        try {
            Map map = new HashMap<>();
            map.put("reason", CallEndReason.getName(reason));
            map.put("emergencyAutoRetry", emergency);
            map.put("forGroup", true);
            map.put("gid", gid);
            JSONRPC2Notification req = new JSONRPC2Notification("callCanceled", map);
            sender.send(req.toString());
        } catch (Exception e) { }
    }

    public final void notifyEmergencyCallCanceled(int gid, boolean userRequested) {
        try {
            Map map = new HashMap<>();
            map.put("gid", gid);
            map.put("byUser", userRequested);
            JSONRPC2Notification req = new JSONRPC2Notification("emergencyCallCanceled", map);
            sender.send(req.toString());
        } catch (Exception e) { }
    }

    public final void notifyPttButtonState(boolean pressed) {
        try {
            HashMap map = new HashMap<>();
            map.put("pressed", pressed);
            JSONRPC2Notification req = new JSONRPC2Notification("pttButtonStateChange", map);
            sender.send(req.toString());
        } catch (Exception e) { }
    }

    /**
     * When the group has no name, the name key is left out rather than sent as null.
     */
    private static Map groupToMap(GroupList.Entry entry) {
        Map map = new HashMap<>();
        map.put("id", entry.id);

        if (entry.name != null) {
            map.put("name", entry.name);
        }
        return map;
    }

    /**
     * Assembles the shared call description. With fullState true it adds the call state and the
     * floor state, and it also adds the current talker when the floor state code is 2 or 3 and a
     * talker is known.
     */
    static Map callToMap(ActiveCall call, boolean fullState) {
        int index = call.getIndex();
        Participant[] participants = call.getParticipants();
        ArrayList part_list = new ArrayList();

        // A null participant array yields an empty participants list, never a missing key.
        if (participants != null) {
            for (Participant part : participants) {
                part_list.add(participantToMap(part));
            }
        }

        Map map = new HashMap<>();
        map.put("index", index);
        map.put("callId", call.getCallId());
        // Only callType 1 is sent as ALERT, and every other value, including 0, becomes BARGE.
        map.put("callType", call.getCallType() == 1 ? "ALERT" : "BARGE");
        map.put("title", call.getTitle() != null ? call.getTitle() : "");
        map.put("mobileOriginated", call.isMobileOriginated());
        map.put("emergencyCall", call.isEmergencyCall());
        map.put("initiatedEmergencyCall", call.isInitiatedEmergencyCall());
        map.put("reInviteCall", call.isReInviteCall());
        map.put("canRxMessages", call.canRxMessages());
        map.put("listenOnly", call.isListenOnly());

        if (call.getOriginator() != null) {
            map.put("originator", participantToMap(call.getOriginator()));
        }

        map.put("groupCall", call.isGroupCall());
        map.put("largeGroup", call.isLargeGroup());

        if (call.isGroupCall()) {
            GroupList.Entry entry = call.getGroup();

            // Without a GroupList entry, a fresh entry carrying only the group id is built, so the
            // group map then has an id and no name.
            if (entry == null) {
                entry = new GroupList.Entry();
                entry.id = call.getGroupId();
            }
            map.put("group", groupToMap(entry));
        }
        map.put("participants", part_list);

        if (fullState) {
            map.put("state", CallState.getName(call.getState()));
            int fstate = call.getFloorState();
            map.put("floorState", FloorState.getName(fstate));

            if (fstate == 2 || fstate == 3) {
                Participant talker = call.getCurrentTalker();

                if (talker != null) {
                    map.put("currentTalker", participantToMap(talker));
                }
            }
        }
        return map;
    }

    /**
     * The optional name fields are left out when null. State is sent as its name, while index,
     * userId and both flags are always present.
     */
    static Map participantToMap(Participant part) {
        Map map = new HashMap<>();
        map.put("index", part.index);
        map.put("userId", part.userId);

        if (part.name != null) {
            map.put("name", part.name);
        }

        if (part.firstName != null) {
            map.put("firstName", part.firstName);
        }

        if (part.lastName != null) {
            map.put("lastName", part.lastName);
        }
        map.put("state", Participant.State.getName(part.state));
        map.put("listenOnly", part.listenOnly);
        map.put("isEmergency", part.isEmergency);
        return map;
    }
}
