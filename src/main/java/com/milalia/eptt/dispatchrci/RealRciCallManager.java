/*
 * Exposes the core CallManager through the CallManager2 interface. Call origination and the
 * recorder-busy flag go straight to the core. Active-call lookups instead search a local list of
 * RealRciCall objects that addCall and removeCall keep current. Transmit-target selection and PTT
 * press and release are forwarded to a single Listener set with registerListener; until one is
 * set, the selection methods return false and the PTT methods do nothing. Every lookup scans the
 * list in insertion order and returns the first match, or null.
 */
package com.milalia.eptt.dispatchrci;

import com.milalia.eptt.rci.ActiveCall;
import com.milalia.eptt.rci.CallManager2;
import com.milalia.eptt.rci.CallNotifier;
import com.milalia.eptt.core.api.CallManager;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.FloorState;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.List;

import java.util.ArrayList;

public class RealRciCallManager implements CallManager2 {
    private final CallManager callManager;
    /**
     * Holds calls in the order addCall added them; 8 is only the initial capacity. Lookups cast
     * each element to RealRciCall, so only that type may be added.
     */
    private final ArrayList calls = new ArrayList(8);
    /**
     * Only one listener is kept; registering again replaces the previous one, and registering null
     * disables selection and PTT forwarding.
     */
    private Listener listener = null;

    /**
     * Receives the transmit-selection and PTT requests this manager does not carry out itself;
     * each boolean it returns becomes the result of the matching CallManager2 method.
     */
    interface Listener {
        boolean setSelectedGroupTx(int _groupId);
        boolean setSelectedUsersTx(int[] _saris);
        boolean setSelectedUserTx(int _sari, final String _contactName, final String alias, final String address);

        boolean setSelectedCallTx(ActiveCall _call);

        boolean setSelectedGroupsTx(int[] _groupIds);

        void pttPress();
        void pttRelease();
    }

    RealRciCallManager(CallManager callManager) {
        this.callManager = callManager;
    }

    void registerListener(Listener l) {
        listener = l;
    }

    void addCall(RealRciCall _call) {
        calls.add(_call);
    }

    void removeCall(RealRciCall _call) {
        // ArrayList.remove(Object) drops the first element equal to _call; a call that was never
        // added leaves the list unchanged.
        calls.remove(_call);
    }

    @Override
    public void originateAdhocCall(final int _calltype, final int _priority, String _name, final String alias, final String address) {
        callManager.originateAdhocCall(_calltype, _priority, _name, alias, address);
    }

    @Override
    public void originateAdhocCall(final ContactList.Entry[] _userEntries) {
        callManager.originateAdhocCall(_userEntries);
    }

    public void originateAdhocCall(int _calltype, List.Entry _userOrGroupEntry) {
        callManager.originateAdhocCall(_calltype, _userOrGroupEntry);
    }

    @Override
    public void originateAlertCall(int _priority) {
        // call type 1 is an alert call
        callManager.originateAdhocCall(1, _priority, null, null, null);
    }

    @Override
    public void originateGroupCall(final GroupList.Entry _groupEntry, final boolean _announcement) {
        callManager.originateGroupCall(_groupEntry, _announcement);
    }

    @Override
    public ActiveCall getCall(int _index) {
        // Linear scan: if two calls report the same index, the one added first is returned.
        for (Object o : calls) {
            RealRciCall call = (RealRciCall) o;
            if (call.getIndex() == _index)
                return call;
        }
        return null;
    }

    @Override
    public ActiveCall getCallByGid(int _targetId) {
        for (Object o : calls) {
            RealRciCall call = (RealRciCall) o;
            // The isGroupCall check keeps adhoc calls out even when their group id happens to
            // equal _targetId.
            if (call.isGroupCall() && call.getGroupId() == _targetId)
                return call;
        }
        return null;
    }

    @Override
    public ActiveCall getCallByCallid(int _id) {
        for (Object o : calls) {
            RealRciCall call = (RealRciCall) o;
            if (call.getCallId() == _id)
                return call;
        }
        return null;
    }

    @Override
    public boolean getRecorderBusy() {
        return callManager.getRecorderBusy();
    }

    public void registerObserver(CallNotifier _observer) {
    }

    @Override
    public boolean setSelectedGroupTx(int _groupId) {
        // && short-circuits, so with no listener the result is false and nothing is called; the
        // other selection methods follow the same pattern.
        return listener != null && listener.setSelectedGroupTx(_groupId);
    }

    @Override
    public boolean setSelectedGroupsTx(int[] _groupIds) {
        return listener != null && listener.setSelectedGroupsTx(_groupIds);
    }
    
    @Override
    public boolean setSelectedUserTx(int _sari, final String contactName, final String alias, final String address) {
        return listener != null && listener.setSelectedUserTx(_sari, contactName, alias, address);
    }

    @Override
    public boolean setSelectedUsersTx(int[] _saris) {
        return listener != null && listener.setSelectedUsersTx(_saris);
    }

    @Override
    public boolean setSelectedCallTx(ActiveCall _call) {
        return listener != null && listener.setSelectedCallTx(_call);
    }

    @Override
    public void pttPress() {
        if (listener != null) {
            listener.pttPress();
        }
    }

    @Override
    public void pttRelease() {
        if (listener != null) {
            listener.pttRelease();
        }
    }

    public ActiveCall[] getFloorGrantedCalls() {
        ArrayList grantedList = new ArrayList();

        for (Object o : calls) {
            // Cast to ActiveCall because only getFloorState and getCallId are needed here.
            ActiveCall call = (ActiveCall) o;
            if (call.getFloorState() == FloorState.GRANTED) {
                int callId = call.getCallId();
                // A granted call whose call id is -1 is skipped, so it is not reported as holding
                // the floor.
                if (callId != -1)
                    grantedList.add(call);
            }
        }

        // Sizing the array exactly lets toArray fill and return it; with no granted calls the
        // result is an empty array, not null.
        ActiveCall[] grantedCalls = new ActiveCall[grantedList.size()];
        return (ActiveCall[]) grantedList.toArray(grantedCalls);
    }

    public ActiveCall getAdhocCall() {
        for (Object o : calls) {
            RealRciCall call = (RealRciCall) o;
            // Returns the first call that is not a group call, so with several adhoc calls only
            // the earliest added is found.
            if (!call.isGroupCall())
                return call;
        }
        return null;
    }
}
