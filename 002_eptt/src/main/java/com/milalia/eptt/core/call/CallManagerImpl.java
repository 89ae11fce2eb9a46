/*
 * Manages a fixed pool of CallImpl objects for group and adhoc calls. It builds outgoing invite
 * packets and queues them through the transaction manager as PendingCallInvite records keyed by an
 * 8-bit sequence. It also matches incoming invite, trying, cancel and revoke messages from the
 * protocol layer to pooled calls. Calls move between the freeCalls and activeCalls vectors, and
 * the activeCalls monitor guards both. Public originate and selection requests are posted to the
 * event queue and run there, while inner handler classes receive protocol, transport, list-cache
 * and per-call events and update the shared state, sequence counter and emergency restart timer. A
 * manager-wide state value moves among 0, 1 and 2; each change is reported to the observer and, on
 * most paths, to the listener as well.
 */
package com.milalia.eptt.core.call;

import com.milalia.eptt.core.api.Call;
import com.milalia.eptt.core.api.CallManager;
import com.milalia.eptt.core.autocall.AutoCallTester;
import com.milalia.eptt.core.common.AutoCallState;
import com.milalia.eptt.core.common.AutoCallTesterConfig;
import com.milalia.eptt.core.common.CallEndReason;
import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.CallState;
import com.milalia.eptt.core.common.CallTimers;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.ListManagementResponse;
import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.core.datapath.DataPath;
import com.milalia.eptt.core.eventqueue.EventQueue;
import com.milalia.eptt.core.listcache.ListCache;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Location;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.core.platform.Voice;
import com.milalia.eptt.core.platform.VoicePrivacy;
import com.milalia.eptt.core.platform.VoiceRecorder;
import com.milalia.eptt.core.protocol.EpttProtocol;
import com.milalia.eptt.core.protocol.SignalingConnection;
import com.milalia.eptt.core.protocol.TransactionManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

/**
 * Only this class sets state. offline() and reset() set 2. online() picks 1 or 0 depending on
 * whether any call is active. A queued invite or an accepted incoming invite moves 0 to 1. An
 * emptied activeCalls list, or both lists emptied via returnToIdleWhenNothingPending, moves 1 back
 * to 0. Calls are reused rather than created per call, and getMaxCalls reports the combined size
 * of both vectors.
 */
public final class CallManagerImpl implements CallManager
{
    /**
     * Platform helper used to schedule and cancel the selected-talk and emergency restart timers;
     * it is also handed to every pooled call and to the automated call tester.
     */
    private final Util util;
    /**
     * Voice.
     */
    private final Voice voice;

    /**
     * The packet factory.
     */
    private final EpttProtocol packetFactory;

    /**
     * The task queue.
     */
    private final EventQueue taskQueue;

    /**
     * Network layer.
     */
    private final Network network;

    /**
     * Voice Privacy.
     */
    private final VoicePrivacy voicePrivacy;

    /**
     * Transaction Manager.
     */
    private final TransactionManager transport;

    /**
     * Observer.
     */
    private Observer observer = null;

    /**
     * Listener.
     */
    private CallManagerListener listener = null;

    /**
     * List cache used for group member-list loads and version checks; the ListUpdateHandler
     * registered on it keeps the contacts and groups fields current.
     */
    private final ListCache listManager;

    /**
     * Current location.
     */
    private Location location = null;

    /**
     * The current voice recorder.
     */
    private VoiceRecorder recorder = null;

    /**
     * Local references to our list caches.
     */
    private ContactList contacts; private GroupList groups;

    /**
     * Overall state.
     */
    private int state = 2;

    /**
     * Free list of calls.
     */
    private final Vector<CallImpl> freeCalls;

    /**
     * Active list of calls.
     */
    private final Vector<CallImpl> activeCalls;

    /**
     * Last missed call id.
     */
    private int lastMissedCallId = -1;

    /**
     * Is external PTT allowed?
     */
    private boolean externalPttAllowed = false;

    /**
     * Pending invite list.
     */
    private final Vector<PendingCallInvite> pendingInvites;

    /**
     * Our user id.
     */
    private int userId = 0;

    /**
     * Local user name, copied into the self participant and originator of each outgoing invite and
     * call history entry; null until setUserIdentity runs.
     */
    private String userName = null;

    /**
     * Local first name, used with lastName in self participants and history originators; null
     * until setUserIdentity runs.
     */
    private String firstName = null;

    /**
     * Local last name, set together with firstName by setUserIdentity.
     */
    private String lastName = null;

    /**
     * Are we in in-channel mode?
     */
    private boolean inChannelMode = false;

    /**
     * Are we in single-channel isolation?
     */
    private boolean singleChannelIsolation = false;

    /**
     * The currently selected talk target in in-channel mode.
     */
    SelectedTxState selectedTx = new SelectedTxState();

    /**
     * Next sequence id.
     */
    private int sequence = 0;

    /**
     * Use to implement automated call testing.
     */
    private final AutoCallTester autoCallTester;

    /**
     * Call and invite used by the automated call tester.
     */
    private CallImpl actCall = null;
    /**
     * Invite returned by startGroupCall for the automated call tester; onAdhocInvite compares
     * incoming matches against it by reference to learn which new call becomes actCall.
     */
    private PendingCallInvite pendingActInvite = null;
    /**
     * Single shared timer that retries an emergency group call every 1000 ms while it cannot be
     * started; cancelEmergencyCall cancels it.
     */
    private final EmergencyRestartTimer emergencyRestartTimer = new EmergencyRestartTimer();
    /**
     * Group being escalated. Every check tests for a value above 0, so the initial -1 and the 0
     * written by cancelEmergencyCall both mean no escalation.
     */
    private int emergencyGid = -1;
    /**
     * Per-network-type timer overrides indexed by Network.getNetworkType(); while null, every
     * incoming invite keeps the timers that arrived with it.
     */
    private CallTimers[] callTimersByNetwork = null;
    /**
     * Fires 1000 ms after a group was selected that had no call on it, so the selection is
     * reported late, unless startGroupCall for that same group cancels the timer first.
     */
    private final Util.Timer selectedTxTimer = new Util.Timer() {
        @Override
        public void expired() {
            // Channel mode may have been switched off by setMaxCalls while the timer ran; in that
            // case nothing is reported.
            if (inChannelMode) {
                listener.onSelectedTxChange(selectedTx.type, selectedTx.id);
            }
        }
    };

    /**
     * Mutable pair held in selectedTx; getSelectedTx hands out this same object, so callers see
     * later changes to it.
     */
    public static final class SelectedTxState
    {
        /**
         * 1 when a group is selected and 0 for none; onSelectedTx stores whatever type a call
         * passes in.
         */
        public int type = 0;
        /**
         * Group id when type is 1; setSelectedGroupTx stores -1 when nothing is selected.
         */
        public int id = 0;
    }

    /**
     * Constructor.
     * @param taskQueue The task queue.
     * @param util Platform utilities.
     * @param network The lower layer.
     * @param voice Voice.
     * @param packetFactory The packet factory.
     * @param voicePrivacy Voice privacy.
     * @param listManager The list cache.
     * @param transport The transaction manager.
     */
    public CallManagerImpl(final EventQueue taskQueue,
                       final Util util,
                       final Network network,
                       final Voice voice,
                       final EpttProtocol packetFactory,
                       final VoicePrivacy voicePrivacy,
                       final ListCache listManager,
                       final TransactionManager transport)
    {
        this.taskQueue = taskQueue;

        this.network = network;

        this.packetFactory = packetFactory;

        this.voice = voice;

        this.util = util;

        this.transport = transport;
        // Failed transactions come back through TransportEventHandler, which maps them to pending
        // invites by transaction id.
        this.transport.addListener(new TransportEventHandler());

        this.listManager = listManager;

        this.voicePrivacy = voicePrivacy;

        /* Register for packets of interest. */
        packetFactory.setInviteListener(new MessageEventHandler());

        /* Register list update handler. */
        listManager.addListener(new ListUpdateHandler());

        /* Allocate collections. This is the access lock. */
        freeCalls = new Vector<CallImpl>(8);
        // activeCalls doubles as the monitor for both call vectors, while pendingInvites is locked
        // on its own monitor.
        activeCalls = new Vector<CallImpl>(8);
        pendingInvites = new Vector<PendingCallInvite>(8);

        /* Create one call at start. */
        createCalls(1);

        // Built after the first call exists; the tester's callbacks go through
        // AutoCallTesterHandler, which acts on actCall.
        this.autoCallTester = new AutoCallTester(util, new AutoCallTesterHandler());
    }

    /**
     * Respond to UID and other identity changes.
     */
    public void setUserIdentity(final int uid,
                            final int userId,
                            final String userName,
                            final String firstName,
                            final String lastName)
    {
        // Stored values feed the self participant of later invites; the snapshot below pushes the
        // identity to calls that already exist.
        this.userId = userId;
        this.userName = userName;
        this.firstName = firstName;
        this.lastName = lastName;

        CallImpl[] free;
        CallImpl[] calls;

        // Arrays are copied under the lock and the calls are updated outside it, so no call method
        // runs while the vectors are locked, and calls moving between vectors meanwhile do not
        // disturb the loops.
        synchronized (activeCalls) {
            free = freeCalls.toArray(new CallImpl[0]);
            calls = activeCalls.toArray(new CallImpl[0]);
        }

        // Free calls are updated too, so a call taken from the pool later already carries the
        // identity.
        for (CallImpl c : free) c.setLocalIdentity(uid, userId, userName, firstName, lastName);

        for (CallImpl c : calls) c.setLocalIdentity(uid, userId, userName, firstName, lastName);
    }

    /**
     * Set the number of calls allowed.
     * @param maxCalls How many calls to allow.
     */
    public void setMaxCalls(final int maxCalls,
                            final boolean inChannelMode,
                            final boolean singleChannelIsolation)
    {
        // The whole resize runs under the vector lock, so the pool sizes cannot change between the
        // comparison and the create or destroy step.
        synchronized (activeCalls)
        {
            int cur = getMaxCalls();
            Debug.debug7(8, "CMI: setMaxCalls from ", cur, " to ", maxCalls, ". inChannelMode=", inChannelMode, ", isSingleChannelIsolation=", singleChannelIsolation);

            // Mode flags are stored even when the call count does not change.
            this.inChannelMode        = inChannelMode;
            this.singleChannelIsolation = singleChannelIsolation;

            // Shrinking only releases free calls; active calls are never destroyed here.
            if (cur > maxCalls)
            {
                /* Ok, reduce number of calls. */
                int tokeep;
                // Example: cur 4, maxCalls 2 and one active call give tokeep 1, so free calls are
                // released until one remains. With three active calls tokeep is 0, so every free
                // call is released and the active ones stay.
                if (activeCalls.size() > maxCalls) {
                    Debug.debug2(1, "CMI: There are ", activeCalls.size(), " active calls. Ignore new max.");
                    tokeep = 0;
                }
                else {
                    Debug.debug2(8, "CMI: Need to destroy ", cur - maxCalls, " calls.");
                    tokeep = maxCalls - activeCalls.size();
                }

                /* Destroy enough free calls to achieve the target. */
                CallImpl call;
                // Calls are taken from the front, so the oldest free calls go first, and each is
                // released before it is removed.
                while (freeCalls.size() > tokeep) {
                    call = freeCalls.firstElement();
                    call.release();
                    freeCalls.remove(call);
                }
            }
            else if (cur < maxCalls)
            {
                /* Need more calls. */
                Debug.debug2(8, "CMI: Need to create ", maxCalls - cur, " new calls.");
                // createCalls enters the activeCalls monitor again, which Java allows because this
                // thread already holds it.
                createCalls(maxCalls - cur);
            }
        }
    }

    /**
     * The array is kept by reference and is read by network type on every incoming invite.
     */
    public void setCallTimers(final CallTimers[] callTimers) {
        this.callTimersByNetwork = callTimers;
    }

    /**
     * Get the number of calls configured.
     * @return The value.
     */
    @Override
    public int getMaxCalls()
    {
        // Counts both vectors, so the result is the pool size, not the number of calls in use.
        int n;
        synchronized (activeCalls) {
            n = activeCalls.size() + freeCalls.size();
        }
        return n;
    }

    /**
     * Create some more calls.
     * @param num How many to create?
     */
    private void createCalls(final int num)
    {
        Debug.debug2(8, "CMI: create ", num, " calls");
        for (int i = 0; i < num; i++) {
            // The index is computed from the live vectors, and each new call is added to freeCalls
            // before the next index is computed, so indices stay distinct up to 8.
            int index = nextFreeCallIndex();
            // Each call gets its own CallEventHandler, and all of them route back to this manager.
            CallImpl call = new CallImpl(index, taskQueue, util, network, voice, packetFactory, voicePrivacy, listManager);
            call.setCallbacks(new CallEventHandler());
            // During construction observer, listener, location and recorder are still null, so
            // these branches are skipped; the setters later push those values to existing calls.
            if (observer != null) {
                call.setManagerObserver(observer);
            }
            if (listener != null) {
                call.setListener(listener);
            }
            if (location != null) {
                call.updateLocation(location);
            }
            if (recorder != null) {
                call.setVoiceRecorder(recorder);
            }
            // Added one at a time under the lock because nextFreeCallIndex reads the vectors again
            // on the next iteration.
            synchronized (activeCalls) {
                this.freeCalls.add(call);
            }
        }
        synchronized (activeCalls) {
            for (CallImpl c : freeCalls) {
                Debug.debug1(8, "CMI: CFL index ", c.getIndex());
            }
        }
    }

    /**
     * Moves state 1 to 0 only when no active call and no pending invite remain, and leaves state 2
     * alone; it runs after an outgoing invite is canceled or its transaction fails.
     */
    private void returnToIdleWhenNothingPending()
    {
        if (activeCalls.size() == 0 &&
            pendingInvites.size() == 0 &&
            state == 1) {
            state = 0;
            if (observer != null) {
                observer.stateChange(state);
            }
            listener.onStateChange(state);
        }
    }

    /**
     * Returns the lowest index in 0..7 that no pooled call holds. Example: indices 0, 1 and 3 in
     * use give 2.
     */
    private int nextFreeCallIndex()
    {
        boolean[] used = new boolean[8];
        synchronized (activeCalls) {
            for (CallImpl c : activeCalls) if (c.getIndex() < 8) used[c.getIndex()] = true;
            for (CallImpl c : freeCalls)   if (c.getIndex() < 8) used[c.getIndex()] = true;
        }
        for (int i=0; i < 8; i++) if (!used[i]) return i;
        // With all eight indices taken, the pool size is returned instead, e.g. 8 for a pool of
        // eight.
        return getMaxCalls(); // Out of indices
    }

    /**
     * The mode reaches free and active calls alike, so a call taken from the pool later already
     * carries it.
     */
    public void applyMode(final int mode)
    {
        CallImpl[] free;
        CallImpl[] calls;
        synchronized (activeCalls) {
            free = freeCalls.toArray(new CallImpl[0]);
            calls = activeCalls.toArray(new CallImpl[0]);
        }
        for (CallImpl c : free) c.setCallFlags(mode);
        for (CallImpl c : calls) c.setCallFlags(mode);
    }

    /**
     * Notify if application has permission allowing external PTT.
     * @param allowExternalPtt Is app allowed external PTT?
     */
    public void allowExternalPtt(final boolean allowExternalPtt)
    {
        // Read by originateGroupCall: while this is false, an emergency request fails with error
        // 49 and no invite is sent.
        externalPttAllowed = allowExternalPtt;
    }

    /**
     * Set observer.
     * @param observer The observer.
     */
    @Override
    public void registerObserver(final Observer observer)
    {
        // Stored for calls created later by createCalls; the loops below update calls already in
        // the pool.
        this.observer = observer;

        CallImpl[] free;
        CallImpl[] calls;
        synchronized (activeCalls) {
            free = freeCalls.toArray(new CallImpl[0]);
            calls = activeCalls.toArray(new CallImpl[0]);
        }
        for (CallImpl c : free) c.setManagerObserver(observer);
        for (CallImpl c : calls) c.setManagerObserver(observer);
    }

    public void setListener(final CallManagerListener listener)
    {
        // Kept for future calls and pushed to every existing call; the manager itself also calls
        // it for state, media, selection and error reports.
        this.listener = listener;

        CallImpl[] free;
        CallImpl[] calls;
        synchronized (activeCalls) {
            free = freeCalls.toArray(new CallImpl[0]);
            calls = activeCalls.toArray(new CallImpl[0]);
        }
        for (CallImpl c : free) c.setListener(listener);
        for (CallImpl c : calls) c.setListener(listener);
    }

    public void setLocation(final Location location)
    {
        // Kept so calls created later start with it; existing free and active calls are updated
        // now.
        this.location = location;

        CallImpl[] free;
        CallImpl[] calls;
        synchronized (activeCalls) {
            free = freeCalls.toArray(new CallImpl[0]);
            calls = activeCalls.toArray(new CallImpl[0]);
        }
        for (CallImpl c : free) c.updateLocation(location);
        for (CallImpl c : calls) c.updateLocation(location);
    }
    public void setRecorder(final VoiceRecorder recorder)
    {
        // Kept for calls created later; all current calls get it now, free ones included.
        this.recorder = recorder;

        CallImpl[] free;
        CallImpl[] calls;
        synchronized (activeCalls) {
            free = freeCalls.toArray(new CallImpl[0]);
            calls = activeCalls.toArray(new CallImpl[0]);
        }
        for (CallImpl c : free) c.setVoiceRecorder(recorder);
        for (CallImpl c : calls) c.setVoiceRecorder(recorder);
    }

    /**
     * Is any call busy.
     * @return Are calls busy?
     */
    public boolean isAnyCallBusy()
    {
        // ORs isTalkAllowed over active calls only; an empty active list gives false.
        boolean busy = false;
        final CallImpl[] calls;
        synchronized (activeCalls) {
            calls = activeCalls.toArray(new CallImpl[0]);
        }
        for (CallImpl c : calls) busy |= c.isTalkAllowed();
        return busy;
    }

    /**
     * Check if all calls have an active connection.
     * @return Are all calls ready?
     */
    public boolean allCallsReady()
    {
        // Starts true, so an empty pool reports ready; a single free or active call without an
        // active connection makes the result false.
        boolean ready = true;

        CallImpl[] free;
        CallImpl[] calls;
        synchronized (activeCalls) {
            free = freeCalls.toArray(new CallImpl[0]);
            calls = activeCalls.toArray(new CallImpl[0]);
        }

        for (CallImpl c : free) if (!c.isConnectionActive()) ready = false;

        for (CallImpl c : calls) if (!c.isConnectionActive()) ready = false;

        return ready;
    }

    /**
     * Reset manager to after power-on state.
     */
    public void reset()
    {
        // Every pooled call is reset in place. Calls are not moved between vectors, and pending
        // invites and emergency state are left as they are.
        CallImpl[] free;
        CallImpl[] calls;
        synchronized (activeCalls) {
            free = freeCalls.toArray(new CallImpl[0]);
            calls = activeCalls.toArray(new CallImpl[0]);
        }

        for (CallImpl c : free) c.resetCall();

        for (CallImpl c : calls) c.resetCall();

        // The sequence restarts at 0, so invites queued afterwards reuse low sequence numbers.
        sequence = 0;

        // Only the observer hears of this change; the listener is not called here.
        if (state != 2) {
            state = 2;
            if (observer != null) {
                observer.stateChange(state);
            }
        }
    }

    /**
     * Get call manager state.
     * @return The state.
     */
    @Override
    public int getState()
    {
        return this.state;
    }

    /**
     * Get the call in the given call manager index.
     * @param callManagerIndex The call index.
     * @return The call, or {@code null} if there isn't one in that index.
     */
    @Override
    public Call getCall(final int callManagerIndex)
    {
        // Matches the pool index given in createCalls, and only among active calls, so the index
        // of a free call returns null.
        CallImpl[] calls;
        synchronized (activeCalls) {
            calls = activeCalls.toArray(new CallImpl[0]);
        }
        for (CallImpl c : calls) {
            if (c.getIndex() == callManagerIndex) {
                return c;
            }
        }

        return null;
    }

    /**
     * Get the call with the given group ID.
     * @param gid The group id.
     * @return The call, or {@code null} if there isn't one for that group.
     */
    @Override
    public Call getCallByGid(final int gid)
    {
        // Only active calls are searched, and the first group call with that id wins.
        CallImpl[] calls;
        synchronized (activeCalls) {
            calls = activeCalls.toArray(new CallImpl[0]);
        }
        for (CallImpl c: calls) {
            if (c.isGroupCall() && c.getGroupId() == gid) return c;
        }
        return null;
    }

    /**
     * Returns the first adhoc call, or null if there isn't one.
     * @return The call, or {@code null}.
     */
    public Call getAdhocCall()
    {
        // Any non-group call counts, so the first such call in activeCalls order is returned.
        CallImpl[] calls;
        synchronized (activeCalls) {
            calls = activeCalls.toArray(new CallImpl[0]);
        }
        for (CallImpl c: calls) {
            if (!c.isGroupCall()) return c;
        }
        return null;
    }

    /**
     * Set on-line.
     */
    public void online()
    {
        Debug.debug1(8, "CMI: online, state=", state);
        // Acts only when leaving state 2, so repeated calls while already in state 0 or 1 do
        // nothing.
        if (state == 2) {
            // The new state is taken from the active count before the calls are touched: one or
            // more active calls give 1, none give 0.
            CallImpl[] free;
            CallImpl[] calls;
            synchronized (activeCalls) {
                free = freeCalls.toArray(new CallImpl[0]);
                calls = activeCalls.toArray(new CallImpl[0]);
            }

            /* Move calls per our state. */
            state = calls.length > 0 ? 1 : 0;
            if (observer != null) {
                observer.stateChange(state);
            }

            // suspendCall reaches every pooled call, free ones included.
            for (CallImpl c : free) c.suspendCall();

            for (CallImpl c : calls) c.suspendCall();
        }
    }

    /**
     * Set off-line.
     */
    public void offline()
    {
        // Acts only when not already in state 2. The state and observer are updated before the
        // calls are touched, so observer callbacks see state 2 first.
        if (state != 2) {
            Debug.debug0(8, "CMI: offline");

            /* State change. */
            state = 2;
            if (observer != null) {
                observer.stateChange(state);
            }

            CallImpl[] free;
            CallImpl[] calls;
            synchronized (activeCalls) {
                free = freeCalls.toArray(new CallImpl[0]);
                calls = activeCalls.toArray(new CallImpl[0]);
            }
            // resumeCall reaches free and active calls alike.
            for (CallImpl c : free) c.resumeCall();
            for (CallImpl c : calls) c.resumeCall();
        }
    }

    /**
     * Lower layers up indication.
     */
    public void lowerLayerUp()
    {
        Debug.debug0(8, "CMI: lowerLayerUp");

        // holdCall reaches every pooled call, free and active; the manager state does not change.
        CallImpl[] free;
        CallImpl[] calls;
        synchronized (activeCalls) {
            free = freeCalls.toArray(new CallImpl[0]);
            calls = activeCalls.toArray(new CallImpl[0]);
        }
        for (CallImpl c : free) c.holdCall();
        for (CallImpl c : calls) c.holdCall();
    }

    /**
     * Lower layers down indication.
     */
    public void lowerLayerDown()
    {
        Debug.debug0(8, "CMI: lowerLayerDown");
        CallImpl[] free;
        CallImpl[] calls;

        /* Inform all calls of the lower layer down indication. */
        synchronized (activeCalls) {
            free = freeCalls.toArray(new CallImpl[0]);
            calls = activeCalls.toArray(new CallImpl[0]);
        }
        // Free calls get stopMedia too, so the indication reaches the whole pool.
        for (CallImpl c : free) c.stopMedia();
        for (CallImpl c : calls) c.stopMedia();
    }

    /**
     * Get recorder busy status.
     * @return Is it busy?
     */
    @Override
    public boolean getRecorderBusy()
    {
        // Delegates to voice; no call state is consulted.
        return voice.getRecorderBusy();
    }

    /**
     * Get list of active call ids.
     *
     * @return The list of active call ids, or null if no calls are
     * active.
     */
    public int[] getActiveCallIds()
    {
        // The returned values are each active call's getCallProcState(), in activeCalls order,
        // while the log prints getCallId() next to them.
        CallImpl[] calls;
        synchronized (activeCalls) {
            calls = activeCalls.toArray(new CallImpl[0]);
        }

        int ids[];
        // Null, not an empty array, when no call is active.
        if (calls.length == 0) {
            ids = null;
        }
        else {
            ids = new int[calls.length];
            // Logs the live vector size, which can differ from the snapshot length if calls moved
            // in the meantime.
            Debug.debug2(8, "CMI: ", activeCalls.size(), " active calls");
            for (int i=0; i < calls.length; i++) {
                ids[i] = calls[i].getCallProcState();
                Debug.debug6(8, "CMI: ActiveCall[", i, "] = ", calls[i].getCallId(), " (", ids[i], ")");
            }
        }
        return ids;
    }

    /**
     * End all active calls by local end.
     */
    public void endAllCalls()
    {
        Debug.debug0(8, "CMI: endAllCalls");
        CallImpl[] calls;
        synchronized (activeCalls) {
            calls = activeCalls.toArray(new CallImpl[0]);
        }
        for (int i=0; i < calls.length; i++) {
            Debug.debug2(8, "CMI: endCall[", i, "]");
            // Each active call is ended with reason 12. Calls are not moved here; they go back to
            // freeCalls only when they report call state 0 through CallEventHandler.
            calls[i].endCall(12);
        }
    }

    /**
     * Update list cache entries in all calls.
     * @param entries The updated entries.
     */
    public void updateListEntries(final ListManagementResponse.LmEntry[] entries)
    {
        CallImpl[] calls;
        synchronized (activeCalls) {
            calls = activeCalls.toArray(new CallImpl[0]);
        }
        // Only active calls receive the updated entries.
        for (CallImpl c : calls) c.applyListEntries(entries);
    }

    /**
     * Forward a fetch error to all active calls.
     * @param tmo The value passed to each call.
     */
    public void notifyCallFlag(final int tmo)
    {
        CallImpl[] calls;
        synchronized (activeCalls) {
            calls = activeCalls.toArray(new CallImpl[0]);
        }

        for (CallImpl c : calls) {
            // Each active call gets onFetchError with the value unchanged.
            c.onFetchError(tmo);
        }
    }

    /**
     * Get the selected talk target.
     *
     * @return The selection in in-channel mode, otherwise {@code null}.
     */
    public SelectedTxState getSelectedTx()
    {
        // Outside channel mode null is returned, even if selectedTx still holds an earlier
        // selection.
        return inChannelMode ? selectedTx : null;
    }

    @Override
    public void originateAdhocCall(final ContactList.Entry[] contacts)
    {
        // The work runs later on the event queue and reads the contacts array by reference, so
        // changes made to the array before the event runs are seen.
        taskQueue.postEvent(new EventQueue.Event2() { @Override public void process()
        {
            Debug.debug1(8, "CMI: startAdhocCall count=", contacts.length);
            // Guard shared with the other originate paths: state 2, a lower layer that is not up,
            // or a uid of 65535 ends with error 19 and nothing queued.
            if (state == 2 ||
                network.isLowerLayerUp(false) == false ||
                packetFactory.getUid() == 65535) {
                Debug.debug0(2, "CMI: Cannot do invite when network offline or unregistered");
                observer.error(-1, 19, null);
                return;
            }

            /* Lookup contacts. */
            if (CallManagerImpl.this.contacts == null) {
                Debug.debug0(1, "CMI: contact list null");
                observer.error(-1, 15, "No contact list");
                return;
            }
            // 0x7f is 127, so 127 contacts pass and 128 are refused before any invite is built.
            if (contacts.length > 0x7f) {
                Debug.debug0(1, "CMI: too many contacts");
                observer.error(-1, 15, "Too many contacts");
                return;
            }

            /* Allocate pending invite. */
            final PendingCallInvite invite = new PendingCallInvite();
            // One slot more than the contact count because slot 0 holds the local user.
            invite.participants = new Participant[contacts.length + 1];
            invite.active = true;
            invite.name = "Adhoc";
            invite.originatorId = userId;
            invite.originatorName = userName;
            invite.callHistEntry = new CallHistEntry();
            // Seconds since the epoch, from milliseconds divided by 1000.
            invite.callHistEntry.timestamp = System.currentTimeMillis() / 1000L;
            invite.callHistEntry.callType = 0;
            invite.callHistEntry.mobileOriginated = true;
            invite.callHistEntry.missed = false;
            invite.callHistEntry.originator = new CallHistEntry.Participant(userId, userName, firstName, lastName);
            invite.callHistEntry.participants = new ArrayList<CallHistEntry.Participant>(contacts.length + 1);
            // Holds contact-list indexes, not user ids, for buildAdhocList.
            int[] cindex = new int[contacts.length];

            /* Add self as participant. */
            invite.participants[0] = new Participant();
            invite.participants[0].index = 0;
            invite.participants[0].name = userName;
            invite.participants[0].userId = userId;
            invite.participants[0].firstName = firstName;
            invite.participants[0].lastName = lastName;
            // The local user starts in participant state 2 and each invitee in state 1.
            invite.participants[0].state = 2;

            invite.callHistEntry.participants.add(new CallHistEntry.Participant(userId, userName, firstName, lastName));

            invite.priority = 0;

            /* Lookup contacts. */
            int ei;
            for (int i = 0; i < contacts.length; i++) {
                // A null entry gets index -1 and falls into the not-found branch under the name
                // "(null)".
                ei = contacts[i] == null ? -1 : CallManagerImpl.this.contacts.getIndex(contacts[i].id);
                if (ei >= 0) {
                    ContactList.Entry e = CallManagerImpl.this.contacts.getEntry(ei);
                    // A single invitee with rxMessages set is enough to mark the whole invite.
                    if (e.rxMessages) {
                        invite.rxMessages = true;
                    }
                    invite.participants[i + 1] = new Participant();
                    invite.participants[i + 1].index     = i + 1;
                    invite.participants[i + 1].name      = e.username;
                    invite.participants[i + 1].userId    = e.id;
                    invite.participants[i + 1].firstName = e.firstName;
                    invite.participants[i + 1].lastName  = e.lastName;
                    invite.participants[i + 1].state     = 1;
                    invite.callHistEntry.participants.add(new CallHistEntry.Participant(e.id, e.username, e.firstName, e.lastName));
                    cindex[i] = ei;
                } else {
                    String name = contacts[i] == null ? "(null)" : contacts[i].username;
                    Debug.debug2(32, "CMI: Could not find contact ", name, " in contact list");
                    observer.error(-1, 15, "Could not find contact: " + name);
                    // One unknown contact abandons the whole call; nothing has been queued or
                    // added to pendingInvites yet, so nothing needs undoing.
                    return;
                }
            }

            /* Build the invite packet. */
            Packet packet = packetFactory.buildAdhocList(sequence, invite.priority, CallManagerImpl.this.contacts.version, cindex);

            /* Add null IE if in channel mode. */
            if (inChannelMode == true) EpttProtocol.appendNullIe(packet);

            /* Set data. */
            invite.sequence = sequence;
            // A negative id means the transaction manager refused the packet. The invite is then
            // dropped and the sequence is not advanced, so the next invite reuses it.
            invite.transactionId = transport.queueTransaction(packet);

            if (invite.transactionId < 0) {
                observer.error(-1, 15, "Offline");
                return;
            }

            /* Add to pending. */
            synchronized (pendingInvites) {
                // Invites are registered only after queueing succeeds, so findInvite and
                // TransportEventHandler only ever see invites with a valid transaction id.
                pendingInvites.add(invite);
            }
            // Wraps at 256: after sequence 255 the next invite uses 0.
            sequence = (sequence + 1) % 256;

            /* OK. call will probably succeed, so set state. */
            if (state == 0) {
                // Only 0 moves to 1 here, because the guard above has already excluded state 2.
                state = 1;
                if (observer != null) {
                    observer.stateChange(state);
                }
                listener.onStateChange(state);
            }
        }});
    }

    /**
     * Originate an adhoc call, by specifying the contacts by uid instead of
     * indexes to locally stored ids.
     * 
     * @param uids The user ids to call.
     */
    @Override
    public void originateAdhocCall(final int[] uids)
    {
        taskQueue.postEvent(new EventQueue.Event2() {
            @Override
            public void process()
            {
                Debug.debug1(8, "CMI: startAdhocCall count=", uids.length);
                if (state == 2 ||
                    network.isLowerLayerUp(false) == false ||
                    packetFactory.getUid() == 65535) {
                    Debug.debug0(2, "CMI: Cannot do invite when network offline or unregistered");
                    observer.error(-1, 19, null);
                    return;
                }

                /* Lookup contacts. */
                if (CallManagerImpl.this.contacts == null) {
                    Debug.debug0(1, "CMI: contact list null");
                    observer.error(-1, 15, "No contact list");
                    return;
                }
                // Same 127 limit as the contact-list variant.
                if (uids.length > 0x7f) {
                    Debug.debug0(1, "CMI: too many contacts");
                    observer.error(-1, 15, "Too many contacts");
                    return;
                }

                /* Allocate pending invite. */
                PendingCallInvite inv = new PendingCallInvite();
                inv.participants = new Participant[uids.length + 1];
                inv.active = true;
                inv.name = "Adhoc";
                inv.originatorId = userId;
                inv.originatorName = userName;
                inv.callHistEntry = new CallHistEntry();
                inv.callHistEntry.timestamp = System.currentTimeMillis() / 1000L;
                inv.callHistEntry.callType = 0;
                inv.callHistEntry.mobileOriginated = true;
                inv.callHistEntry.missed = false;
                inv.callHistEntry.originator = new CallHistEntry.Participant(userId, userName, firstName, lastName);
                inv.callHistEntry.participants = new ArrayList<CallHistEntry.Participant>(uids.length + 1);

                ContactList.Entry e;

                /* Add self as participant. */
                inv.participants[0] = new Participant();
                inv.participants[0].index = 0;
                inv.participants[0].name = userName;
                inv.participants[0].userId = userId;
                inv.participants[0].firstName = firstName;
                inv.participants[0].lastName = lastName;
                inv.participants[0].state = 2;

                inv.callHistEntry.participants.add(new CallHistEntry.Participant(userId, userName, firstName, lastName));

                inv.priority = 0;

                /* Lookup contacts. */
                for (int i = 0; i < uids.length; i++) {
                    // Unlike the contact-list variant, every uid becomes a participant even when
                    // it is not in the contact list.
                    inv.participants[i + 1] = new Participant();
                    inv.participants[i + 1].index = i + 1;
                    inv.participants[i + 1].userId = uids[i];
                    inv.participants[i + 1].state = 1;
                    // Lookup is by user id only to fill in names and the rx flag; the packet below
                    // does not need contact-list indexes.
                    e = CallManagerImpl.this.contacts.getEntryByUid(uids[i]);
                    if (e != null) {
                        if (e.rxMessages) {
                            inv.rxMessages = true;
                        }
                        inv.participants[i + 1].name = e.username;
                        inv.participants[i + 1].firstName = e.firstName;
                        inv.participants[i + 1].lastName = e.lastName;

                        inv.callHistEntry.participants.add(new CallHistEntry.Participant(e.id, e.username, e.firstName, e.lastName));
                    }
                    else {
                        // Unknown uids get a name such as "UID:1234" and empty first and last
                        // names, and are left out of the call history participants.
                        Debug.debug2(32, "CMI: Could not find UID ", uids[i], " in contact list.");
                        inv.participants[i + 1].name = "UID:" + uids[i];
                        inv.participants[i + 1].firstName = "";
                        inv.participants[i + 1].lastName  = "";
                    }
                }

                /* Build the invite packet. */
                Packet packet = packetFactory.buildEncryptedIdList(sequence, uids);
                if (packet == null) {
                    // A null packet is reported to the listener as fatal, and nothing is queued.
                    listener.onFatalError(ProcError.FATAL, "null packet");
                    return;
                }

                /* Add null IE if in channel mode. */
                if (inChannelMode == true) {
                    EpttProtocol.appendNullIe(packet);
                }

                /* Set data. */
                inv.sequence = sequence;
                inv.transactionId = transport.queueTransaction(packet);

                if (inv.transactionId < 0) {
                    observer.error(-1, 15, "Offline");
                    return;
                }

                /* Add to pending. */
                synchronized (pendingInvites) {
                    pendingInvites.add(inv);
                }
                sequence = (sequence + 1) % 256;

                /* OK. call will probably succeed, so set state. */
                if (state == 0) {
                    state = 1;
                    if (observer != null) {
                        observer.stateChange(state);
                    }
                    listener.onStateChange(state);
                }
            }});
    }

    @Override
    public void originateAdhocCall(final int callType, final List.Entry entry)
    {
        taskQueue.postEvent(new EventQueue.Event2() { @Override public void process()
        {
            // A null entry is refused inside the queued event, so the caller sees an observer
            // error rather than an exception.
            if (entry == null) {
                Debug.debug1(2, "CMI: cannot initiate adhoc call to null List.Entry, type=", callType);
                observer.error(-1, 15, "Null List.Entry");
                return;
            }

            Debug.debug3(8, "CMI: startAdhocCall type=", callType, ", userId=", entry.id);
            if (state == 2 ||
                network.isLowerLayerUp(false) == false ||
                packetFactory.getUid() == 65535) {
                Debug.debug0(2, "CMI: Cannot do invite when network offline or unregistered");
                observer.error(-1, 19, null);
                return;
            }

            /* Lookup originating contact. */
            List.Entry       oe;

            ContactList.Entry e;
            GroupList.Entry   ge;
            int               id;
            String            firstName, lastName;
            boolean           rx;
            oe = entry;
            id = entry.id;
            // For a contact, the cached contact-list copy with the same uid is preferred over the
            // passed entry when one exists.
            if (entry instanceof ContactList.Entry) {
                if (CallManagerImpl.this.contacts != null && (e = CallManagerImpl.this.contacts.getEntryByUid(id)) != null) {
                    oe = e;
                }
                firstName = ((ContactList.Entry)oe).firstName;
                lastName = ((ContactList.Entry)oe).lastName;
                rx = ((ContactList.Entry)oe).rxMessages;
            }
            else if (entry instanceof GroupMemberList.Entry) {
                // For a group member, the target id comes from userId rather than entry.id, and
                // rxMessages is taken as true.
                id = ((GroupMemberList.Entry)oe).userId;
                firstName = ((GroupMemberList.Entry)oe).firstName;
                lastName = ((GroupMemberList.Entry)oe).lastName;
                rx = true;
            }
            else {
                Debug.debug1(2, "CMI: cannot initiate adhoc call to List.Entry type ", entry.getClass().toString());
                observer.error(-1, 15, "Bad List.Entry");
                return;
            }
            // The display name comes from whichever entry was chosen above.
            String nameFull = oe.getFullyQualifiedName();
            if (nameFull == null) nameFull = "(null)";

            /* Allocate pending invite. */
            final PendingCallInvite invite = new PendingCallInvite();
            invite.callType = callType;
            invite.active = true;
            invite.name = "Adhoc";
            invite.originatorId = userId;
            invite.originatorName = userName;
            invite.rxMessages = rx;
            invite.participants = new Participant[2];

            /* Add self as participant. */
            invite.participants[0] = new Participant();
            invite.participants[0].index = 0;
            invite.participants[0].name = userName;
            invite.participants[0].userId = userId;
            // Qualified with CallManagerImpl.this because the local firstName and lastName in this
            // method hold the target's names.
            invite.participants[0].firstName = CallManagerImpl.this.firstName;
            invite.participants[0].lastName = CallManagerImpl.this.lastName;
            invite.participants[0].state = 2;

            invite.priority = 0;

            /* Add other participant. */
            invite.participants[1] = new Participant();
            invite.participants[1].index = 1;
            invite.participants[1].name = nameFull;
            invite.participants[1].userId = id;
            invite.participants[1].firstName = firstName;
            invite.participants[1].lastName = lastName;
            invite.participants[1].state = 1;

            // call history
            invite.callHistEntry = new CallHistEntry();
            invite.callHistEntry.timestamp = System.currentTimeMillis() / 1000L;
            // The history entry records callType 0 whatever type was requested; only the invite
            // keeps callType.
            invite.callHistEntry.callType = 0;
            invite.callHistEntry.mobileOriginated = true;
            invite.callHistEntry.missed = false;
            invite.callHistEntry.originator = new CallHistEntry.Participant(userId, userName, CallManagerImpl.this.firstName, CallManagerImpl.this.lastName);
            invite.callHistEntry.participants = new ArrayList<CallHistEntry.Participant>(2);
            invite.callHistEntry.participants.add(new CallHistEntry.Participant(userId, userName, CallManagerImpl.this.firstName, CallManagerImpl.this.lastName));
            invite.callHistEntry.participants.add(new CallHistEntry.Participant(id, nameFull, firstName, lastName));

            // Repeats the rx choice for contact entries; for group-member entries rx stays true.
            if (oe instanceof ContactList.Entry) {
                invite.rxMessages = ((ContactList.Entry)oe).rxMessages;
            }

            /* Check if adhoc call to group. */
            if (inChannelMode == true &&
                (ge = groups != null ? groups.getEntryByUid(id) : null) != null) {
                // callType 1 to such a group target is refused with error 15 instead of starting
                // the group call.
                if (invite.callType != 1) {
                    startGroupCall(ge.id, false);
                    return;
                }
                else {
                    observer.error(-1, 15, "Alert call to SCOCLAPG");
                    return;
                }
            }

            /* Build the invite packet. */
            invite.sequence = sequence;
            // Only the single target id is sent, together with the invite's callType.
            Packet packet = packetFactory.buildFeatureQuery(invite.sequence, invite.callType, id);

            /* Add null IE if in channel mode. */
            if (inChannelMode == true) {
                EpttProtocol.appendNullIe(packet);
            }

            invite.transactionId = transport.queueTransaction(packet);

            if (invite.transactionId < 0) {
                observer.error(-1, 15, "Offline");
                return;
            }

            /* Add to pending. */
            synchronized (pendingInvites) {
                pendingInvites.add(invite);
            }
            sequence = (sequence + 1) % 256;

            /* OK. call will probably succeed, so set state. */
            if (state == 0) {
                state = 1;
                if (observer != null) {
                    observer.stateChange(state);
                }
                listener.onStateChange(state);
            }
        }});
    }

    @Override
    public void originateAdhocCall(final int callType, final int ctaIdx, final String ctaHkFrameworkUri)
    {
        taskQueue.postEvent(new EventQueue.Event2() { @Override public void process()
        {
            Debug.debug3(8, "CMI: startAdhocCall type=", callType, ", userId=", ctaIdx);
            if (state == 2 ||
                network.isLowerLayerUp(false) == false ||
                packetFactory.getUid() == 65535) {
                Debug.debug0(2, "CMI: Cannot do invite when network offline or unregistered");
                observer.error(-1, 19, null);
                return;
            }

            /* Lookup originating contact. */
            ContactList.Entry e;
            GroupList.Entry   ge;
            boolean           rx;
            rx = true;
            // The URI string is the fallback display name; a contact whose uid equals ctaIdx
            // overrides it with its username and rxMessages.
            String uriUser = ctaHkFrameworkUri;
            if (CallManagerImpl.this.contacts != null && (e = CallManagerImpl.this.contacts.getEntryByUid(ctaIdx)) != null) {
                uriUser = e.username;
                rx = e.rxMessages;
            }
            // With neither a contact nor a URI, the name becomes "(null)".
            String nameFull = uriUser != null ? uriUser : "(null)";

            /* Allocate pending invite. */
            final PendingCallInvite invite = new PendingCallInvite();
            invite.callType = callType;
            invite.active = true;
            invite.name = "Adhoc";
            invite.originatorId = userId;
            invite.originatorName = userName;
            // rx stays true when no contact matches.
            invite.rxMessages = rx;

            invite.participants = new Participant[2];

            /* Add self as participant. */
            invite.participants[0] = new Participant();
            invite.participants[0].index = 0;
            invite.participants[0].name = userName;
            invite.participants[0].userId = userId;
            invite.participants[0].firstName = firstName;
            invite.participants[0].lastName = lastName;
            invite.participants[0].state = 2;

            invite.priority = 0;

            /* Add other participant. */
            invite.participants[1] = new Participant();
            invite.participants[1].index = 1;
            invite.participants[1].name = nameFull;
            invite.participants[1].userId = ctaIdx;
            // The target's first and last names stay empty on this path, even when a contact was
            // found.
            invite.participants[1].firstName = "";
            invite.participants[1].lastName = "";
            invite.participants[1].state = 1;

            // call history
            invite.callHistEntry = new CallHistEntry();
            invite.callHistEntry.timestamp = System.currentTimeMillis() / 1000L;
            invite.callHistEntry.callType = 0;
            invite.callHistEntry.mobileOriginated = true;
            invite.callHistEntry.missed = false;
            invite.callHistEntry.originator = new CallHistEntry.Participant(userId, userName, firstName, lastName);

            invite.callHistEntry.participants = new ArrayList<CallHistEntry.Participant>(2);
            invite.callHistEntry.participants.add(new CallHistEntry.Participant(userId, userName, firstName, lastName));
            invite.callHistEntry.participants.add(new CallHistEntry.Participant(ctaIdx, nameFull, "", ""));

            /* Check if adhoc call to group. */
            if (inChannelMode == true &&
                (ge = groups != null ? groups.getEntryByUid(ctaIdx) : null) != null) {
                if (invite.callType != 1) {
                    startGroupCall(ge.id, false);
                    return;
                }
                else {
                    observer.error(-1, 15, "Alert call to SCOCLAPG");
                    return;
                }
            }

            /* Build the invite packet. */
            invite.sequence = sequence;
            Packet packet = packetFactory.buildFeatureQuery(invite.sequence, invite.callType, ctaIdx);

            /* Add null IE if in channel mode. */
            if (inChannelMode == true) {
                EpttProtocol.appendNullIe(packet);
            }

            invite.transactionId = transport.queueTransaction(packet);

            if (invite.transactionId < 0) {
                observer.error(-1, 15, "Offline");
                return;
            }

            /* Add to pending. */
            synchronized (pendingInvites) {
                pendingInvites.add(invite);
            }
            sequence = (sequence + 1) % 256;

            /* OK. call will probably succeed, so set state. */
            if (state == 0) {
                state = 1;
                if (observer != null) {
                    observer.stateChange(state);
                }
                listener.onStateChange(state);
            }
        }});
    }

    /**
     * Originate a group call.
     * @param entry Group to call.
     * @param isEmergency Emergency call?
     */
    @Override
    public void originateGroupCall(final GroupList.Entry entry,
                                   final boolean isEmergency)
    {
        taskQueue.postEvent(new EventQueue.Event2() { @Override public void process()
        {
            // Emergency requests need allowExternalPtt(true) first; non-emergency requests never
            // check it.
            if (isEmergency && externalPttAllowed == false) {
                observer.error(-1, 49, "External PTT");
            }
            else {
                startGroupCall(entry.id, isEmergency);

                /* If emergency call, save emergency group id. */
                if (isEmergency) {
                    // emergencyGid is set even when startGroupCall returned null, so a later
                    // cancel or restart still sees this group.
                    emergencyGid = entry.id;
                }
            }
        }});
    }

    /**
     * Set a talkgroup as selected for tx.
     *
     * @param   _group
     *          The group to set as selected, or {@code null} for none.
     *
     * @return whether the selection was allowed.
     */
    @Override
    public boolean setSelectedGroupTx(final GroupList.Entry _group)
    {
        /* Prefer the group list's copy of the entry. */
        GroupList.Entry _selGroup = _group;
        GroupList.Entry _listed;
        // Looked up by gid so that listenOnly comes from the cached group list whenever the group
        // is listed there.
        if ( ( _group != null ) && ( groups != null ) && ( _listed = groups.getEntryByGid(_group.id) ) != null ) {
            _selGroup = _listed;
        }
        // A null group selects type 0 with id -1.
        final int     _type  = ( _selGroup != null ? 1 : 0 );
        final int     _id    = ( _selGroup != null ? _selGroup.id : -1 );
        final boolean listenOnly = ( _selGroup != null && _selGroup.listenOnly );

        // Listen-only groups can be selected only in channel mode with single-channel isolation;
        // otherwise false is returned at once and nothing is queued. Every other request returns
        // true before the queued work runs.
        if ( listenOnly && ( !inChannelMode || !singleChannelIsolation ) ) return false;

        taskQueue.postEvent(new EventQueue.Event2() { @Override public void process()
        {
            // Looked up for the newly requested group, before selectedTx changes.
            CallImpl groupCall = findGroupCall(_id);

            // Outside channel mode the queued event does nothing.
            if ( inChannelMode ) {
                // Reselecting the current target is a no-op, so listener events are not repeated.
                if ( selectedTx.type != _type || selectedTx.id != _id ) {
                    if ( singleChannelIsolation ) {
                        // When a selected group is left under isolation, the listener is told that
                        // group ended, and its call, if any, is ended with reason 2.
                        if ( selectedTx.type == 1 ) {
                            CallImpl toReleaseIfIdle;
                            toReleaseIfIdle = findGroupCall(selectedTx.id);
                            listener.onCallEnded(selectedTx.id, true);

                            Debug.debug3(8, "CMI: updatePerSingleChannelIsolation from ", selectedTx.id, " with end call?",
                                toReleaseIfIdle != null ? "Yes" : "No");
                            if ( toReleaseIfIdle != null ) {
                                toReleaseIfIdle.endCall(2);
                            }
                        }

                        // When a group is entered under isolation, the listener gets onCallEnded
                        // with false for that group.
                        if ( _type == 1 ) {
                            Debug.debug1(8, "CMI: updatePerSingleChannelIsolation to ", _id);
                            listener.onCallEnded(_id, false);
                        }
                    }

                    selectedTx.type = _type;
                    selectedTx.id   = _id;

                    Debug.event("SELECTED_TX TYPE=%s ID=%d",
                        selectedTx.type == 1 ? "GROUP" : "NONE",
                        selectedTx.id
                    );

                    /*
                    * If no call on selected group, defer and call
                    * onSelectedTxChange if idle.
                    */
                    if (groupCall != null || listenOnly || singleChannelIsolation) {
                        // Listen-only selections are reported as type 0, id 0. Example: selecting
                        // gid 5 with no call on it and no isolation takes the else branch and
                        // starts the 1000 ms timer; the report then comes from selectedTxTimer
                        // unless startGroupCall for gid 5 cancels it first.
                        listener.onSelectedTxChange((listenOnly ? 0 : selectedTx.type),
                                                    (listenOnly ? 0 : selectedTx.id));
                    }
                    else {
                        // expired() reads selectedTx when it fires, so it reports the latest
                        // selection, not the one that scheduled it.
                        util.scheduleTimer(selectedTxTimer, 1000L);
                    }
                }
            }
        }});
        return true;
    }

    /**
     * Start a group call.
     * @param gid Group id.
     * @param isEmergency Is emergency call?
     * @return The pending invite, or {@code null} on failure.
     */
    private PendingCallInvite startGroupCall(final int gid,
                                             final boolean isEmergency)
    {
        Debug.debug3(8, "CMI: startGroupCall gid=", gid, ", isEmergency=", isEmergency);

        // Same preconditions as the originate paths; if any fails, error 19 is reported and null
        // returned.
        if (state != 2 && network.isLowerLayerUp(false) && packetFactory.getUid() != 65535) {

            /* Check if we are allowed to initiate calls to this group. */
            GroupList.Entry ge;
            // A group missing from the list is let through; only a listed group with canInitiate
            // false is refused, with error 33.
            if ((ge = groups != null ? groups.getEntryByGid(gid) : null) != null && !ge.canInitiate) {
                Debug.debug1(2, "CMI: Not allowed to initiate calls to gid=", gid);
                observer.error(-1, 33, "canInitiate=false");
                return null;
            }

            final PendingCallInvite invite = new PendingCallInvite();

            /* Set general data. */
            invite.callType = 0;
            invite.active = true;
            invite.group = true;
            invite.groupId = gid;
            invite.emergency = isEmergency;
            invite.emergencyCall = isEmergency;
            invite.originatorId = userId;
            invite.originatorName = userName;
            // Without a group entry, these three flags are false.
            invite.rxMessages = ge != null && ge.rxMessages;
            invite.listenOnly = ge != null && ge.listenOnly;
            invite.largeGroup = ge != null && ge.largeGroup;

            /* Build the invite packet. */
            final Packet packet = packetFactory.buildPresenceSubscribe(sequence, gid, isEmergency);

            /* Add null IE if the deferred selection of this group is pending. */
            if (inChannelMode == true && selectedTx.type == 1 && gid == selectedTx.id &&
                util.isTimerRunning(selectedTxTimer) == true && !invite.listenOnly) {
                // When this group is the selection still waiting on selectedTxTimer, the timer is
                // cancelled so expired() will not report it, and the null IE is appended;
                // listen-only invites skip both.
                util.cancelTimer(selectedTxTimer);
                EpttProtocol.appendNullIe(packet);
            }

            // Large groups get a one-participant invite and history entry at once. Other groups
            // get neither here; instead the list cache is asked for the member list, which
            // onListLoaded attaches to matching pending group invites.
            if (invite.largeGroup) {
                /* Get group name. */
                String name = ge != null ? ge.name : "Group";

                /* Add self as participant. */
                invite.name = name;
                invite.participants = new Participant[1];
                invite.participants[0] = new Participant();
                invite.participants[0].index = 0;
                invite.participants[0].name = userName;
                invite.participants[0].userId = userId;
                invite.participants[0].firstName = firstName;
                invite.participants[0].lastName = lastName;
                invite.participants[0].state = 2;

                invite.priority = 0;

                invite.callHistEntry = new CallHistEntry();
                invite.callHistEntry.timestamp = System.currentTimeMillis() / 1000L;
                // History callType is 1 here, against 0 on the adhoc paths.
                invite.callHistEntry.callType = 1;
                invite.callHistEntry.mobileOriginated = true;
                invite.callHistEntry.missed = false;
                invite.callHistEntry.groupId = gid;
                invite.callHistEntry.groupName = name;

                /* Add self as participant. */
                invite.callHistEntry.originator = new CallHistEntry.Participant(userId, userName, firstName, lastName);
                invite.callHistEntry.participants = new ArrayList<CallHistEntry.Participant>(1);
                invite.callHistEntry.participants.add(new CallHistEntry.Participant(userId, userName, firstName, lastName));
            }
            else {
                // A failed member-list load is reported as fatal, with no invite queued and the
                // sequence unchanged.
                if (listManager.loadList(3, gid) == false) {
                    listener.onFatalError(ProcError.FATAL, "null packet");
                    return null;
                }
            }

            /* Add invite to pending list. */
            invite.sequence = sequence;
            invite.transactionId = transport.queueTransaction(packet);
            // Group queueing failures use error 16, while adhoc ones use 15.
            if (invite.transactionId < 0) {
                observer.error(-1, 16, "Offline");
                return null;
            }
            synchronized (pendingInvites) {
                pendingInvites.add(invite);
            }

            /* Advance sequence. */
            sequence = (sequence + 1) % 256;

            /* OK. call will probably succeed, so set state. */
            if (state == 0) {
                state = 1;
                if (observer != null) {
                    observer.stateChange(state);
                }
                listener.onStateChange(state);
            }
            // Returned so that the automated call tester and the emergency timer can tell success
            // from failure.
            return invite;
        }
        else {
            Debug.debug0(2, "CMI: Cannot do invite when network offline or unregistered");
            observer.error(-1, 19, null);
            return null;
        }
    }

    /**
     * Retries an emergency group call every 1000 ms until a call is started, an existing call is
     * escalated, or emergencyGid is no longer above 0.
     */
    final class EmergencyRestartTimer extends Util.Timer {
        private CallManagerImpl manager;

        EmergencyRestartTimer()
        {
            // Holds the outer instance explicitly; it is the same object as CallManagerImpl.this.
            manager = CallManagerImpl.this;
            // name is inherited from Util.Timer.
            name = "CmEmergencyCallRestartTimer";
        }

        /**
         * Called upon timer expiration.
         */
        @Override
        public void expired()
        {
            CallImpl call;
            boolean  failed;
            int      callState;

            failed = false;

            Debug.debug1(8, "CMI: Restart emergency call to gid=", manager.emergencyGid);

            // In state 2 no attempt is made, but the timer is rescheduled, so retries continue
            // once the manager leaves state 2.
            if (manager.state == 2) {
                failed = true;
                Debug.debug2(1, "CMI: Failed to restart emergency call to gid=", manager.emergencyGid,
                             " because we are offline");
            }
            else if (manager.emergencyGid > 0) {
                /* Check for call in same emergency group. */
                call = findGroupCall(manager.emergencyGid);
                // An existing call on the group in call state 1 or 3 is escalated instead of
                // sending a new invite, and no reschedule follows.
                if (call != null) {
                    callState = call.getState();
                    if (callState == 1 ||
                        callState == 3) {
                        Debug.debug0(2, "CMI: Emergency group already in call. Escalate ourselves into emergency");
                        call.escalateInternal(true, true);
                        return;
                    }
                }

                // The sequence is advanced once here, and startGroupCall advances it again on
                // success. Example: 10 becomes 11, the invite uses 11, and 12 is next.
                manager.sequence = (manager.sequence + 1) % 256;
                if (startGroupCall(manager.emergencyGid, true) == null) {
                    failed = true;
                    Debug.debug1(1, "CMI: Failed to restart emergency call to gid=", manager.emergencyGid);
                }
            }
            else {
                // An emergencyGid of 0 or -1 ends the retries without reporting an error.
                failed = false;
                Debug.debug0(2, "CM: emergenyCall not set in restart emergency call");
            }

            if (failed) {
                // Every failed attempt schedules exactly one more try, 1000 ms later.
                util.scheduleTimer(manager.emergencyRestartTimer, 1000L);
            }
        }
    }

    /**
     * Upward notifications to whoever owns this manager. getPriority is asked on every new
     * incoming invite: a negative value rejects the call, 0 defers to observer.acceptIncomingCall,
     * and a positive value accepts without asking the observer.
     */
    public interface CallManagerListener
    {
        void onFatalError(ProcError error, String message);

        void onStateChange(int state);

        int getPriority();

        void onMediaChange(boolean active);

        void onSelectedTxChange(int type, int id);

        void onListSync();

        void onKeyData(ArrayList<Integer> ids, byte[] data);

        /**
         * Used for single-channel isolation: true when the previously selected group is left,
         * false when a group is newly selected.
         */
        void onCallEnded(int gid, boolean ended);
    }

    /**
     * Receives invite, trying, cancel and revoke indications from the packet factory and maps them
     * onto pooled calls and pending invites.
     */
    final class MessageEventHandler implements EpttProtocol.InviteListener
    {
        private CallManagerImpl owner;

        public MessageEventHandler() { owner = CallManagerImpl.this; }

        @Override
        public void onInviteExtended(final int sequence, final int callId, final int callIdExt,
                                 final boolean cancel, final boolean isEmergencyCall,
                                 final int callType, final DataPath.ConnectionDesc connDesc,
                                 final CallTimers timers, final int prioFlags,
                                 final int originatorId, final int priority,
                                 final int listenId, final int[] pids, final int[] pstates,
                                 final byte[] rtpCryptoKey)
        {
            // From protocol version 13, calls are identified by callIdExt, and below it by callId;
            // this choice drives matching, the reject packet and missed-call tracking.
            final boolean           pv13 = owner.packetFactory.getProtocolVersion() >= 13;
            boolean cancelled = cancel;
            Debug.debug9(8, "CMI: adhocInviteMsgInd: missed=", cancel, ", originatorUid=", originatorId, ", pv13=", pv13, ", oldCallId=", callId, ", newCallId=", callIdExt);

            boolean dup       = false;
            int     reason    = 0;

            /* If invite is not a cancel, get a free call */
            CallImpl call = null;
            if (!cancel) {
                // An existing call with the same id marks a repeated invite, which goes to that
                // call again instead of being rejected.
                call = owner.findCallById(callId, callIdExt);
                if (call == null) {
                    // A negative reason rejects and 0 asks the observer, while a positive value
                    // accepts; state 2 forces -1.
                    reason = owner.listener.getPriority();
                    if (owner.state == 2) {
                        reason = -1;
                    }

                    /* Ask observer whether to accept call. */
                    if (reason == 0) {
                        reason = owner.observer.acceptIncomingCall(false, true /* adhoc */);
                    }

                    /* Get a free call. */
                    if (reason >= 0) {
                        // takeFreeCall can also recycle an active call whose end is pending; a
                        // null result turns into a reject with -1.
                        call = takeFreeCall();
                        if (call == null) {
                            Debug.debug0(2, "CMI: No free calls. Sending cancel.");
                            reason = -1;
                        }
                    }
                    else {
                        Debug.debug0(2, "CMI: Can't start call. Sending cancel.");
                    }
                }
                else {
                    Debug.debug0(8, "CMI: duplicate invite received");
                    dup = true;
                }

                /* Cancel if reason not OK and not dup. */
                if (dup == false && reason < 0) {
                    Packet packet;
                    if (pv13) {
                        // The reason is sent negated, so -1 goes out as 1.
                        packet = owner.packetFactory.buildListSync(sequence, callIdExt, -1 * reason);
                    }
                    else {
                        packet = owner.packetFactory.buildGroupAck(sequence, callId, -1 * reason);
                    }
                    // Sent with a null connection and transaction id -1, since no pending invite
                    // of ours belongs to it.
                    owner.transport.sendTransactionResponse(null, packet, -1);

                    /* Already reported as missed, or emergency. */
                    if ((pv13 == true && owner.lastMissedCallId == callIdExt) ||
                        (pv13 == false && owner.lastMissedCallId == callId) ||
                        isEmergencyCall) {

                        // Emergency invites, and ids already reported as missed, stop here without
                        // a missed-call entry.
                        return;
                    }
                    else {
                        Debug.debug1(8, "CMI: Missed Call ", pv13 ? callIdExt : callId);
                        // Any other rejected invite continues below as a missed call.
                        cancelled = true;
                    }
                }
            }

            // Serves both server cancels and local rejects; lastMissedCallId holds back a second
            // report for the same id.
            if (cancelled) {
                if (((pv13 == true && owner.lastMissedCallId != callIdExt) ||
                    (pv13 == false && owner.lastMissedCallId != callId)) &&
                    !isEmergencyCall) {

                    Debug.debug1(8, "CMI: Missed Call callId=", pv13 ? callIdExt : callId);
                    /* Save callid for next time to avoid duplicate events. */
                    owner.lastMissedCallId = pv13 ? callIdExt : callId;

                    /* Drop missed invite if the call is already going. */
                    if ((call = owner.findCallById(callId, callIdExt)) != null && cancel) {
                        // When the message itself was a cancel and a call with that id is still
                        // running, nothing is reported.
                        Debug.debug1(2, "CMI: Dropped missed invite since call appears to be going, callid=", callId);
                        return;
                    }
                    if (call == null) {
                        // With no free call at all, the missed call is not recorded.
                        if (owner.freeCalls.size() == 0) {
                            return;
                        }
                        synchronized (owner.activeCalls) {
                            /* Take first call. */
                            call = owner.freeCalls.firstElement();
                            owner.freeCalls.remove(call);
                            owner.activeCalls.add(call);
                        }
                    }

                    // The borrowed call records the invite with its last argument true, then is
                    // reset and returned to freeCalls below.
                    call.handleInvite(isEmergencyCall, callType, originatorId, priority, pids, pstates, null, true);
                }

                /* Return the call to the free list. */
                if (call != null) {
                    synchronized (owner.activeCalls) {
                        owner.activeCalls.remove(call);
                        call.resetAll();
                        owner.freeCalls.add(call);
                    }
                }
            }
            else {
                /* OK. call will probably succeed, so set state. */
                if (owner.state == 0) {
                    // State moves 0 to 1 because this invite now occupies a call.
                    owner.state = 1;
                    if (owner.observer != null) {
                        owner.observer.stateChange(owner.state);
                    }
                    owner.listener.onStateChange(owner.state);
                }

                /* Set call timers per our network type. */
                final int networkType = owner.network.getNetworkType();
                // Example: with callTimersByNetwork of length 3, network type 1 uses entry 1,
                // while type 5 or -1 keeps the timers from the invite.
                CallTimers ts = timers;
                if (owner.callTimersByNetwork != null &&
                    networkType >= 0 && networkType < owner.callTimersByNetwork.length) {
                    Debug.debug1(8, "CMI: Set call timers from config for nt=", networkType);
                    ts = owner.callTimersByNetwork[networkType];
                }

                /* Check if the originator is an adhoc group in channel mode. */
                if (callType == 0 && listenId == 2 &&
                    originatorId > 0 && owner.inChannelMode == true) {

                    /* Check for UID that originator is a contact. */
                    ContactList.Entry e = owner.contacts != null ? owner.contacts.getEntryByUid(originatorId) : null;

                    /* Check if originator uid is an adhoc group. */
                    GroupList.Entry   g = owner.groups != null ? owner.groups.getEntryByUid(originatorId) : null;
                    // Group type 6, with an originator that is not a contact or is a contact with
                    // networkType 0, turns the adhoc invite into a group call setup for that
                    // group's id.
                    if (g != null && g.groupType == 6 &&
                        (e == null || e.networkType == 0)) {
                        Debug.debug3(8, "CMI: SCOCLAPG conversion UID=", originatorId, " to GID=", g.id);
                        call.applyCallSetup(sequence, callId, callIdExt, false, isEmergencyCall, false,
                                            connDesc, ts, prioFlags, originatorId, g.id, true);
                        // applyCallData is skipped in this case.
                        return;
                    }
                }

                /* Setup data. */
                call.applyCallData(sequence, callId, callIdExt, isEmergencyCall,
                                   callType, connDesc, ts, prioFlags,
                                   originatorId, priority,
                                   listenId, pids, pstates, rtpCryptoKey);
            }
        }

        @Override
        public void onGroupInvite(final int sequence, final int callId, final int callIdExt,
                                  final boolean cancel, final boolean isEmergencyCall,
                                  final boolean prePtt, final boolean isPrivateCall,
                                  final boolean pushMissedCallInd,
                                  final DataPath.ConnectionDesc connDesc,
                                  final CallTimers timers,
                                  final int callType, final int prioFlags,
                                  final int groupListVersion,
                                  final int groupMemberListVersion, final int groupId)
        {
            final boolean           pv13 = owner.packetFactory.getProtocolVersion() >= 13;
            boolean cancelled = cancel;
            CallImpl call = null;
            boolean dup       = false;
            int     reason    = 0;

            Debug.debug(8,
                    "CMI: groupInviteMsgInd: missed=%s, gid=%d, pv13=%s, oldCallId=%d, newCallId=%d, groupListVersion=%d, groupMemberListVersion=%d",
                    cancel ? "Yes" : "No",
                    groupId, pv13 ? "Yes" : "No", callId, callIdExt,
                    groupListVersion, groupMemberListVersion);

            /* Check list versions. */
            if (groupListVersion > 0) {
                // List versions above 0 are checked before any accept decision, even for cancels
                // and rejected invites.
                owner.listManager.checkVersion(1, 1, groupListVersion);
            }
            if (groupMemberListVersion > 0) {
                owner.listManager.checkVersion(3, groupId, groupMemberListVersion);
            }

            /* If invite is not a cancel, get a free call */
            if (!cancel) {
                call = owner.findCallById(callId, callIdExt);
                if (call == null) {
                    reason = owner.listener.getPriority();
                    if (owner.state == 2) {
                        reason = -1;
                    }

                    /* Ask observer whether to accept call. */
                    if (reason == 0) {
                        // Emergency and private invites are flagged to the observer's accept
                        // decision, and this path passes false for adhoc.
                        reason = owner.observer.acceptIncomingCall(isEmergencyCall || isPrivateCall, false);
                    }

                    /* Check if single channel isolation with unknown or blocked target. */
                    GroupList.Entry rejectedGe = null;
                    // Under single-channel isolation, ordinary group invites get -7 for an unknown
                    // group and -10 for a locally blocked one, and these go out as 7 and 10.
                    if (reason >= 0 && !isEmergencyCall && !isPrivateCall &&
                        owner.singleChannelIsolation == true &&
                        ((rejectedGe = owner.groups != null ? owner.groups.getEntryByGid(groupId) : null) == null ||
                         rejectedGe.blocked == true)) {

                        Debug.debug3(2, "CMI: reject call in single channel isolation because null?",
                                 rejectedGe == null ? "Yes" : "No",
                                 ", or blocked locally?", rejectedGe != null ? "Yes" : "No");
                        reason = rejectedGe == null ? -7 : -10;
                    }

                    /* Get a free call. */
                    if (reason >= 0) {
                        call = takeFreeCall();
                        if (call == null) {
                            Debug.debug0(2, "CMI: No free calls. Sending cancel.");
                            reason = -1;
                        }
                    }
                    else {
                        Debug.debug0(2, "CMI: Can't start call. Sending cancel.");
                    }
                }
                else {
                    Debug.debug0(8, "CMI: duplicate invite received");
                    dup = true;
                }

                /* Cancel if reason not OK and not dup. */
                if (dup == false && reason < 0) {
                    Packet packet;
                    if (pv13) packet = owner.packetFactory.buildListSync(sequence, callIdExt, -1 * reason);
                    else packet = owner.packetFactory.buildGroupAck(sequence, callId, -1 * reason);
                    owner.transport.sendTransactionResponse(null, packet, -1);

                    if ((pv13 == true && owner.lastMissedCallId == callIdExt) ||
                        (pv13 == false && owner.lastMissedCallId == callId)) {
                        // Ids already reported stop here, and so do prePtt invites and those
                        // without pushMissedCallInd, which are rejected without a missed entry.
                        return;
                    }
                    else if (prePtt || pushMissedCallInd == false) {
                        /* Do not treat as missed call. */
                        return;
                    }
                    else {
                        Debug.debug1(8, "CMI: Missed Call ", pv13 ? callIdExt : callId);
                        cancelled = true;
                    }
                }
            }

            if (cancelled) {
                if (((pv13 == true && owner.lastMissedCallId != callIdExt) ||
                    (pv13 == false && owner.lastMissedCallId != callId)) &&
                    !prePtt && pushMissedCallInd) {
                    Debug.debug1(8, "CMI: Missed Call ", pv13 ? callIdExt : callId);
                    /* Save callid for next time to avoid duplicate events. */
                    owner.lastMissedCallId = pv13 ? callIdExt : callId;

                    /* Drop missed invite if the call is already going. */
                    if ((call = owner.findCallById(callId, callIdExt)) != null && cancel) {
                        Debug.debug1(2, "CMI: Dropped missed invite since call appears to be going, callid=", callId);
                        return;
                    }
                    else if (call == null) {
                        if (owner.freeCalls.size() == 0) {
                            return;
                        }
                        synchronized (owner.activeCalls) {
                            /* Take first call. */
                            call = owner.freeCalls.firstElement();
                            owner.freeCalls.remove(call);
                            owner.activeCalls.add(call);
                        }
                    }

                    // The borrowed call gets the group invite with its last argument true, then is
                    // reset and freed.
                    call.startGroupCall(isEmergencyCall, prePtt, prioFlags, groupId, true);

                    /* Return the call to the free list. */
                    synchronized (owner.activeCalls) {
                        owner.activeCalls.remove(call);
                        call.resetAll();
                        owner.freeCalls.add(call);
                    }
                }
            }
            else {
                /* OK. call will probably succeed, so set state. */
                if (owner.state == 0) {
                    owner.state = 1;
                    if (owner.observer != null) {
                        owner.observer.stateChange(owner.state);
                    }
                    owner.listener.onStateChange(owner.state);
                }

                /* Check if we have a pending invite for the same group. */
                final PendingCallInvite invite;
                // An incoming invite for a group this side is also inviting takes over: the
                // transaction of our pending invite is failed and the invite removed.
                if ((invite = findGroupInvite(groupId)) != null) {
                    Debug.debug1(2, "CMI: Got an invite for the same group we sent one for, gid=", groupId);

                    /* Cancel invite. */
                    owner.transport.onTransactionFailed(invite.transactionId);
                    synchronized (owner.pendingInvites) {
                        owner.pendingInvites.remove(invite);
                    }

                    /* If the canceled invite was an emergency, restart escalation. */
                    if (invite.emergencyCall == true) {
                        // A canceled emergency invite restarts escalation through the restart
                        // timer, which on expiry can escalate this incoming call if it is in call
                        // state 1 or 3.
                        Debug.debug0(2, "CMI: The canceled invite was for an emergency. Escalate me.");
                        owner.emergencyGid = groupId;
                        owner.util.scheduleTimer(owner.emergencyRestartTimer, 1000L);
                    }
                }

                /* Set call timers per our network type. */
                final int networkType = owner.network.getNetworkType();
                CallTimers ts = timers;
                if (owner.callTimersByNetwork != null &&
                        networkType >= 0 && networkType < owner.callTimersByNetwork.length) {
                        Debug.debug1(8, "CMI: Set call timers from config for nt=", networkType);
                        ts = owner.callTimersByNetwork[networkType];
                }

                /* Let call handle invite. */
                call.applyCallSetup(sequence, callId, callIdExt, isEmergencyCall,
                                prePtt, isPrivateCall, connDesc, ts,
                                callType, prioFlags, groupId, false);
            }
        }

        @Override
        public void onAdhocInvite(final int sequence, final int callId, final int callIdExt,
                                  final DataPath.ConnectionDesc connDesc,
                                  final CallTimers timers, final int prioFlags,
                                  final boolean isTrying, final int originatorId)
        {
            Debug.debug5(8, "CMI: tryingMsgInd: pv13=", owner.packetFactory.getProtocolVersion() >= 13,
                        ", oldCallId=", callId, ", newCallId=", callIdExt);
            /* Set up call timers per additional config for our networkType. */
            final int networkType = owner.network.getNetworkType();
            CallTimers ts = timers;
            if (owner.callTimersByNetwork != null &&
                networkType >= 0 && networkType < owner.callTimersByNetwork.length) {
                Debug.debug1(8, "CMI: Set call timers from config for nt=", networkType);
                ts = owner.callTimersByNetwork[networkType];
            }

            /* Get call and pending invite associated with this trying. */
            final CallImpl call = owner.findCallById(callId, callIdExt);
            // The invite is matched by sequence and the call by id, and either may be missing.
            final PendingCallInvite invite = findInvite(sequence);
            if (call != null) {
                Debug.debug1(8, "CMI: Got dup trying for callid ", callId);

                // A call already exists, so it gets the message without invite data, and any
                // pending invite with this sequence is retired as complete.
                call.attachCallData(null, sequence, callId, callIdExt, connDesc, ts, prioFlags, isTrying);

                /* Clean pending invite. */
                if (invite != null) {
                    synchronized (owner.pendingInvites) {
                        owner.pendingInvites.remove(invite);
                    }
                    owner.transport.transactionComplete(invite.transactionId);
                }
                return;
            }

            if (invite != null) {
                /* Have pending invite. See if we can get a free call. */
                final CallImpl newCall;
                // With no call available, the invite stays pending and its transaction stays open.
                if ((newCall = takeFreeCall()) != null) {
                    /* OK. Call will probably succeed, so set state. */
                    if (owner.state == 0) {
                        owner.state = 1;
                        if (owner.observer != null) {
                            owner.observer.stateChange(owner.state);
                        }
                        owner.listener.onStateChange(owner.state);
                    }

                    /* Clean pending invite. */
                    synchronized (owner.pendingInvites) {
                        owner.pendingInvites.remove(invite);
                    }
                    owner.transport.transactionComplete(invite.transactionId);

                    /* If this was the automated call tester's invite, save reference. */
                    if (invite == owner.pendingActInvite) {
                        // The automated tester's invite is recognised by reference, and the new
                        // call becomes actCall.
                        owner.actCall = newCall;
                    }

                    // A negative originator id on the invite is replaced by the one from the
                    // message.
                    if (invite.originatorId < 0) {
                        invite.originatorId = originatorId;
                    }

                    /* Let call handle trying. */
                    newCall.attachCallData(invite, sequence, callId, callIdExt, connDesc, ts, prioFlags, isTrying);
                }
            }
            else {
                Debug.debug1(2, "CMI: cannot get call for seq ", sequence);
            }
        }

        @Override
        public void onInviteOwner(final SignalingConnection conn, final int sequence, final int callId, final int callIdExt,
                                  final int reason)
        {
            final boolean pv13 = owner.packetFactory.getProtocolVersion() >= 13;
            PendingCallInvite invite;
            // Cancels with no matching pending invite are only logged.
            if ((invite = findInvite(sequence)) != null) {
                boolean emergencyCallFailed = false;
                CallImpl call;

                /* Remove invite. */
                synchronized (owner.pendingInvites) {
                    // Removed first, so returnToIdleWhenNothingPending below no longer counts it.
                    owner.pendingInvites.remove(invite);
                }

                /* Send reply to cancel message. */
                Packet packet;
                if (pv13) {
                    // The acknowledgement depends on the protocol version and is sent on the
                    // cancel's connection, against the invite's transaction.
                    packet = owner.packetFactory.buildFloorTakenPing(sequence, callIdExt);
                }
                else {
                    packet = owner.packetFactory.buildCancelAck(sequence, callId);
                }
                if (packet != null) {
                    owner.transport.sendTransactionResponse(conn, packet, invite.transactionId);
                }
                else {
                    owner.listener.onFatalError(ProcError.FATAL, "null packet");
                }

                /* Check for group invite. */
                if (invite.group == true &&
                    (call = findGroupCall(invite.groupId)) != null) {
                    // When a call on that group already exists, the cancel only matters for
                    // emergency escalation, and no cancel is reported upward.
                    Debug.debug1(2, "CMI: Got a cancel for group we are already in call with, gid=", invite.groupId);

                    /* If emergency, tell call to escalate. */
                    if (owner.emergencyGid > 0 && invite.groupId == owner.emergencyGid) {
                        Debug.debug0(2, "CMI: And it's an emergency. Escalate it.");
                        call.escalateToEmergency();
                    }
                    return;
                }

                /* Check for emergency call. */
                if (owner.emergencyGid > 0 && invite.groupId == owner.emergencyGid) {
                    // Reason 24 is handled further below as a retry; any other reason restarts the
                    // emergency timer and marks the failure for the observer.
                    if (reason != 24) {
                        Debug.debug0(2, "CMI: Server canceled call. Restart emergency call timer");
                        emergencyCallFailed = true;

                        /* Schedule emergency restart. */
                        owner.util.scheduleTimer(owner.emergencyRestartTimer, 1000L);
                    }
                    else {
                        Debug.debug0(2, "CMI: Server canceled emergecy call but told us to try again.");
                    }

                    /* If no free calls, try to end lowest priority active call. */
                    if (owner.freeCalls.isEmpty() == true) {
                        CallImpl lowestPriorityCall = null;
                        CallImpl[] calls;
                        synchronized (owner.activeCalls) {
                            calls = owner.activeCalls.toArray(new CallImpl[0]);
                        }
                        for (CallImpl c : calls) {
                            if (lowestPriorityCall == null ||
                                lowestPriorityCall.getPriority() > c.getPriority()) {
                                lowestPriorityCall = c;
                            }
                        }

                        if (lowestPriorityCall != null) {
                            Debug.debug0(8, "CMI: Try to end active call to make room for emergency call");
                            lowestPriorityCall.endCall(2);
                        }
                    }
                }

                /* Check reason. */
                if (reason == 7) {
                    // Reason 7 asks the listener for a list sync, and the cancel is still reported
                    // afterwards.
                    Debug.debug0(2, "CMI: list sync issue. attempt to sync.");

                    /* Attempt to sync list. */
                    owner.listener.onListSync();
                }
                else if (reason == 24) {
                    // A group invite is reissued with the current sequence and put back on the
                    // pending list; if queueing fails, the cancel is reported like any other.
                    if (invite.group == true) {
                        Debug.debug1(8, "CMI: Server told us to try again for gid=", invite.groupId);

                        /* Send the invite again. */
                        invite.sequence = owner.sequence;
                        packet = owner.packetFactory.buildPresenceSubscribe(invite.sequence,
                                                                        invite.groupId,
                                                                        invite.emergencyCall);
                        invite.transactionId = owner.transport.queueTransaction(packet);
                        if (invite.transactionId >= 0) {
                            synchronized (owner.pendingInvites) {
                                owner.pendingInvites.add(invite);
                            }
                            owner.sequence = (owner.sequence + 1) % 256;
                            return;
                        }
                    }
                    else {
                        Debug.debug0(2, "CMI: Server told us to try again on an adhoc call. Oh well");
                    }
                }

                // The event logs the group id for group invites, the other party's id for
                // two-participant invites, and the participant count otherwise.
                Debug.event((invite.group ?
                    "CALL_CANCEL CALLID=%d GROUP=%d REASON=%s NETWORK=%s" :
                    (invite.participants != null && invite.participants.length == 2) ?
                        "CALL_CANCEL CALLID=%d PRIVATE=%d REASON=%s NETWORK=%s" :
                        "CALL_CANCEL CALLID=%d ADHOC=%d REASON=%s NETWORK=%s"),
                    callIdExt,
                    (invite.group ? (Object) invite.groupId :
                        (invite.participants != null && invite.participants.length == 2) ?
                            invite.participants[0].userId == owner.userId ?
                                invite.participants[1].userId : invite.participants[0].userId :
                           invite.participants != null ? invite.participants.length : 0),
                    CallEndReason.getName(reason),
                    Network.networkTypeGetName(owner.network.getNetworkType()));

                /* Notify of destruction of invite. */
                if (invite.group == true) {
                    // emergencyCallFailed is true only when this cancel restarted the emergency
                    // timer.
                    owner.observer.groupCallCanceled(invite.groupId, reason, emergencyCallFailed);
                }
                else {
                    // Example: participants of length 3 give a two-element array holding slots 1
                    // and 2; null participants, or only the local user, give null.
                    int[] uids     = null;
                    /* Copy participant ids, skipping the originator entry. */
                    final Participant[] ipa;
                    if ((ipa = invite.participants) != null && ipa.length > 1) {
                        uids = new int[ipa.length - 1];
                        int j = 0;
                        for (int i = 1; i < ipa.length; i++) {
                            uids[j++] = ipa[i].userId;
                        }
                    }
                    owner.observer.adhocCallCanceled(uids, reason);
                }

                /* If nothing is left, go back to idle. */
                owner.returnToIdleWhenNothingPending();
            }
            else {
                Debug.debug1(2, "CMI: Cannot get call for seq ", sequence);
            }
        }

        @Override
        public void onInviteRevoked(final int callIdExt)
        {
            CallImpl call;
            // Looked up by callIdExt, with 0 as the first id.
            if ((call = owner.findCallById(0, callIdExt)) != null) {
                Debug.debug1(2, "CMI: found override callid=", callIdExt);

                /* Take down call and return it to the free list. */
                call.endCallInternal(false, 17);
                synchronized (owner.activeCalls) {
                    owner.activeCalls.remove(call);
                    call.resetAll();
                    owner.freeCalls.add(call);
                }
            }
            else {
                Debug.debug1(2, "CMI: cannot find override callid=", callIdExt);
            }
        }

        /**
         * Returns the first pending invite with that sequence in list order; since sequences wrap
         * at 256, the first match wins.
         */
        private PendingCallInvite findInvite(final int sequence)
        {
            PendingCallInvite   invite = null;
            PendingCallInvite[] invites;
            synchronized (owner.pendingInvites) {
                invites = owner.pendingInvites.toArray(new PendingCallInvite[0]);
            }
            for (PendingCallInvite i : invites) {
                if (i.sequence == sequence) {
                    invite = i;
                    break;
                }
            }

            return invite;
        }

        /**
         * Returns the first pending group invite for gid, found by scanning a snapshot.
         */
        private PendingCallInvite findGroupInvite(final int gid)
        {
            PendingCallInvite   invite = null;
            PendingCallInvite[] invites;
            synchronized (owner.pendingInvites) {
                invites = owner.pendingInvites.toArray(new PendingCallInvite[0]);
            }
            for (PendingCallInvite inv : invites) {
                if (inv.group == true &&
                        inv.groupId == gid) {
                    invite = inv;
                    break;
                }
            }

            return invite;
        }

        /**
         * Moves the first free call to activeCalls and returns it. With no free call, it falls
         * back to the first active call whose end is still pending. That call is reset, stays in
         * activeCalls and is returned. Returns null when neither kind exists, and callers turn that into a reject
         * with reason -1.
         */
        private CallImpl takeFreeCall()
        {
            CallImpl call = null;
            synchronized (owner.activeCalls) {
                /* Get free call. */
                if (owner.freeCalls.size() > 0) {
                    call = owner.freeCalls.firstElement();
                    owner.freeCalls.remove(call);
                    owner.activeCalls.add(call);
                }
                else {
                    /* Look for an active call in pending ended state and take it. */
                    Iterator<CallImpl> it = owner.activeCalls.iterator();
                    while (it.hasNext()) {
                        final CallImpl c = it.next();
                        if (c.isCallEndPending()) {
                            Debug.debug0(2, "CMI: No free calls but found one in pending ended state. Taking it");

                            /* Reset call and use it. */
                            c.resetAll();
                            call = c;
                            break;
                        }
                    }
                }
            }

            if (call != null) {
                // clearCallState runs after the lock is released, on a fresh free call and on a
                // recycled one alike.
                call.clearCallState();
            }
            return call;
        }

    }

    /**
     * Receives callbacks from each pooled CallImpl; there is one instance per call, and all of
     * them act on this manager.
     */
    final class CallEventHandler implements CallImpl.CallEvents
    {
        private CallManagerImpl owner;

        public CallEventHandler() { owner = CallManagerImpl.this; }

        @Override
        public boolean onCallHistory(final CallHistEntry entry)
        {
            // The observer's answer goes back to the call unchanged.
            return owner.observer.addCallHistEntry(entry);
        }

        @Override
        public void onCallStateChange(final CallImpl call, final int callState)
        {
            Debug.debug3(4, "CMI: Call[", call.getIndex(), "].stateChange: ", CallState.getName(callState));

            // Only call state 0 matters. The call leaves activeCalls and is reset and freed; if
            // that empties activeCalls in state 1, the manager goes to 0 even while invites are
            // still pending.
            if (callState == 0) {
                // Calls already returned, for example by onInviteRevoked, fail this check and are
                // skipped.
                if (owner.activeCalls.contains(call)) {
                    synchronized (owner.activeCalls) {
                        owner.activeCalls.remove(call);
                        call.resetAll();
                        owner.freeCalls.add(call);
                    }

                    /* If no active calls but we are still on-line, set IDLE state. */
                    if (owner.activeCalls.size() == 0 && owner.state == 1) {
                        owner.state = 0;
                        if (owner.observer != null) {
                            owner.observer.stateChange(owner.state);
                        }
                        owner.listener.onStateChange(owner.state);
                    }
                }
            }
        }

        @Override
        public void onCallListReady(final boolean ready)
        {
            // Active media is reported at once, while inactive media is reported only when no
            // active call still allows talk.
            if (ready == true) {
                listener.onMediaChange(true);
            }
            else {
                /* Only report inactive media when no call is busy. */
                if (isAnyCallBusy() == false) {
                    listener.onMediaChange(false);
                }
            }
        }

        @Override
        public void onEmergencyRestart(final int gid)
        {
            // A restart request from a call overwrites emergencyGid and starts the 1000 ms retry.
            owner.emergencyGid = gid;
            owner.util.scheduleTimer(owner.emergencyRestartTimer, 1000L);
        }

        @Override
        public void onEmergencyCancel(final int gid)
        {
            // Cancels only the group currently being escalated; other gids are ignored.
            if (owner.emergencyGid == gid) {
                cancelEmergencyCall();
            }
        }

        @Override
        public void onCallFailed(final CallImpl call)
        {
            PendingCallInvite invite;
            // Calls with no invite data attached report nothing.
            if ((invite = call.getCallData()) != null) {
                Debug.event((invite.group ?
                    "CALL_CANCEL CALLID=%d GROUP=%d REASON=%s NETWORK=%s" :
                    (invite.participants != null && invite.participants.length == 2) ?
                        "CALL_CANCEL CALLID=%d PRIVATE=%d REASON=%s NETWORK=%s" :
                        "CALL_CANCEL CALLID=%d ADHOC=%d REASON=%s NETWORK=%s"),
                    call.getCallId(),
                    (invite.group ? (Object) invite.groupId :
                        (invite.participants != null && invite.participants.length == 2) ?
                            invite.participants[0].userId == owner.userId ?
                                invite.participants[1].userId : invite.participants[0].userId :
                            invite.participants != null ? invite.participants.length : 0),
                    CallEndReason.getName(12),
                    Network.networkTypeGetName(owner.network.getNetworkType()));
                // Reported with reason 12 and no emergency failure flag.
                if (call.isGroupCall()) {
                    owner.observer.groupCallCanceled(call.getGroupId(), 12, false);
                }
                else {
                    int[] uids     = null;
                    // Participants come from the call rather than the invite, and slot 0 is
                    // skipped as in onInviteOwner.
                    final Participant[] pa = call.getParticipants();
                    /* Copy participant ids, skipping the originator entry. */
                    final Participant[] ipa;
                    if ((ipa = pa) != null && ipa.length > 1) {
                        uids = new int[ipa.length - 1];
                        int j = 0;
                        for (int i = 1; i < ipa.length; i++) {
                            uids[j++] = ipa[i].userId;
                        }
                    }

                    owner.observer.adhocCallCanceled(uids, 12);
                }
            }
        }

        @Override
        public void onCallEnded(final CallImpl call)
        {
            /* Is this an ended automated tester call? */
            if (call == owner.actCall) {
                owner.autoCallTester.onCallEnded();
                owner.actCall = null;
            }
        }

        @Override
        public void onSelectedTx(final int type, final int id)
        {
            final boolean listenOnly;
            GroupList.Entry entry;
            // Listen-only is taken from the cached group entry, and only for type 1.
            listenOnly = ((entry=( owner.groups != null && (type == 1) ? owner.groups.getEntryByGid(id) : null)) != null && entry.listenOnly);

            // Same isolation handling as setSelectedGroupTx, but it runs directly and is always
            // reported at once, with no deferral timer.
            if ( owner.inChannelMode ) {
                if ( owner.selectedTx.type != type || owner.selectedTx.id != id ) {
                    if ( owner.singleChannelIsolation ) {

                        if ( owner.selectedTx.type == 1 ) {
                            CallImpl toReleaseIfIdle;
                            toReleaseIfIdle = owner.findGroupCall(owner.selectedTx.id);
                            owner.listener.onCallEnded(owner.selectedTx.id, true);

                            Debug.debug3(8, "CMI: updatePerSingleChannelIsolation from ", owner.selectedTx.id,
                                    " with end call?", toReleaseIfIdle != null ? "Yes" : "No");
                            if ( toReleaseIfIdle != null ) {
                                toReleaseIfIdle.endCall(2);
                            }
                        }

                        if ( type == 1 ) {
                            Debug.debug1(8, "CMI: updatePerSingleChannelIsolation to ", id);
                            owner.listener.onCallEnded(id, false);
                        }
                    }

                    owner.selectedTx.type = type;
                    owner.selectedTx.id   = id;

                    // Non-group types are logged as CALL here, against NONE in setSelectedGroupTx.
                    Debug.event("SELECTED_TX TYPE=%s ID=%d",
                        owner.selectedTx.type == 1 ? "GROUP" : "CALL",
                        owner.selectedTx.id
                    );

                    owner.listener.onSelectedTxChange((listenOnly ? 0 : owner.selectedTx.type),
                                                      (listenOnly ? 0 : owner.selectedTx.id));
                }
            }
        }

        @Override
        public void onSyncRequest()
        {
            // List sync requests from a call go straight to the listener.
            listener.onListSync();
        }

        @Override
        public void onCallEnded2(final CallImpl call)
        {
            // Handled exactly like onCallEnded.
            onCallEnded(call);
        }
    }

    /**
     * Below version 13 the first argument is compared with getCallProcState(); from version 13 the
     * second is compared with getCallId(). Since && binds before ||, only one comparison applies
     * for each call.
     */
    private CallImpl findCallById(int sequence, int callIdExt)
    {
        CallImpl callMatched = null;
        boolean pv13;
        pv13 = (packetFactory.getProtocolVersion() >= 13);

        final CallImpl[] calls;
        synchronized (activeCalls) {
            calls = activeCalls.toArray(new CallImpl[0]);
        }

        for (CallImpl call : calls) {
            if (pv13==false && call.getCallProcState() == sequence || pv13==true && call.getCallId() == callIdExt) {
                 callMatched = call;
                 break;
            }
        }

        return callMatched;
    }

    /**
     * Returns the first active group call with gid; used for isolation, emergency escalation and
     * cancel handling.
     */
    private CallImpl findGroupCall(int gid)
    {
        CallImpl call = null;
        CallImpl[] calls;

        synchronized (activeCalls) {
            calls = activeCalls.toArray(new CallImpl[0]);
        }

        for (CallImpl c : calls) {
            if (c.isGroupCall() && c.getGroupId() == gid) {
                call = c;
                break;
            }
        }

        return call;
    }

    /**
     * Cancel emergency call.
     * @return Was a group call canceled?
     */
    @Override
    public boolean cancelEmergencyCall()
    {
        boolean wasCanceledGroupCall;

        // True when an escalation was active, meaning a gid above 0, before it is cleared.
        wasCanceledGroupCall = emergencyGid > 0;

        Debug.debug2(8, "CMI: Emergency call to gid=", emergencyGid, " canceled");

        emergencyGid = 0;

        // Cancelling stops a pending retry, and the 0 gid makes an expiry that is already running
        // end without rescheduling.
        util.cancelTimer(emergencyRestartTimer);

        return wasCanceledGroupCall;
    }

    @Override
    public void setAutomatedCallTesterGroup(final GroupList.Entry group)
    {
        taskQueue.postEvent(new EventQueue.Event2() { @Override public void process()
        {
            // group.id is read when the event runs, not when this method is called.
            autoCallTester.setGroup(group.id);
        }});
    }

    @Override
    public void startAutomatedCallTester()
    {
        taskQueue.postEvent(new EventQueue.Event2() { @Override public void process()
        {
            autoCallTester.start();
        }});
    }

    @Override
    public void stopAutomatedCallTester()
    {
        taskQueue.postEvent(new EventQueue.Event2() { @Override public void process()
        {
            autoCallTester.stop();
        }});
    }

    @Override
    public AutoCallState getAutomatedCallTesterState()
    {
        // Read directly rather than through the queue, so it does not yet reflect start or stop
        // requests still waiting there.
        return autoCallTester.getState();
    }

    @Override
    public void setAutomatedCallTesterConfig(final AutoCallTesterConfig config)
    {
        // Applied at once, unlike start, stop and group changes, which are queued.
        autoCallTester.setConfig(config);
    }

    @Override
    public AutoCallTesterConfig getAutomatedCallTesterConfig()
    {
        return autoCallTester.getConfig();
    }


    /**
     * Keeps contacts and groups pointing at the latest loaded lists and hands group member lists
     * to pending invites.
     */
    final class ListUpdateHandler implements ListCache.ListObserver
    {
        private CallManagerImpl owner;

        public ListUpdateHandler() { owner = CallManagerImpl.this; }

        /**
         * Status and state notifications are ignored.
         */
        @Override
        public void onListStatus(int listType, int subType, int status)
        {
        }

        @Override
        public void onListState(int listsReady)
        {
        }

        @Override
        public void onListLoaded(List list)
        {
            // list.type 0 and 1 replace the cached contact and group lists; any other type is cast
            // to GroupMemberList.
            if (list.type == 0) {
                owner.contacts = (ContactList) list;
            }
            else if (list.type == 1) {
                owner.groups = (GroupList) list;
            }
            else {
                /* Attach the member list to pending invites for that group. */
                final GroupMemberList gm = (GroupMemberList) list;
                // Iterates the live vector under its monitor, and every pending group invite for
                // that gid gets the list, not just the first.
                synchronized (owner.pendingInvites) {
                    for (PendingCallInvite inv : owner.pendingInvites) {
                        if (inv.group == true &&
                                inv.groupId == gm.id) {
                            inv.groupMemberList = gm;
                        }
                    }
                }
            }
        }
    }

    final class TransportEventHandler implements TransactionManager.TransactionListener
    {
        private CallManagerImpl owner;

        public TransportEventHandler() { owner = CallManagerImpl.this; }

        /**
         * Only transaction failures are acted on, while go-online requests and state changes are
         * ignored.
         */
        @Override
        public void onGoOnlineRequested() {}

        @Override
        public void onStateChanged(TransactionManager.TransactionState state) { }

        @Override
        public void onTransactionFailed(int transactionId)
        {
            PendingCallInvite invite = null;
            PendingCallInvite[] invites;
            synchronized (owner.pendingInvites) {
                invites = owner.pendingInvites.toArray(new PendingCallInvite[0]);
            }
            // Matched by transaction id; a failure for an id with no pending invite is ignored.
            for (PendingCallInvite i : invites) {
                if (i.transactionId == transactionId) {
                    invite = i;
                    break;
                }
            }
            if (invite != null) {
                /* Remove pending invite. */
                synchronized (owner.pendingInvites) {
                    owner.pendingInvites.remove(invite);
                }

                /* If we were escalating, reschedule. */
                if (owner.emergencyGid > 0 && invite.groupId == owner.emergencyGid) {
                    Debug.debug0(2, "CMI: Failed to setup call. Restart emergency call timer");
                    owner.util.scheduleTimer(owner.emergencyRestartTimer, 1000L);
                }

                /* Notify of failure. */
                if (invite.group == true) {
                    // Error 16 is used for group invites and 15 for adhoc ones, as on the
                    // originate paths.
                    owner.observer.error(-1, 16, "Invite failure");
                }
                else {
                    owner.observer.error(-1, 15, "Invite failure");
                }

                /* If nothing is left, go back to idle. */
                owner.returnToIdleWhenNothingPending();
            }
        }
    }

    /**
     * Lets the tester drive one call. It starts a group invite, and once onAdhocInvite has linked
     * the resulting call as actCall, it presses, releases and ends through that call.
     */
    final class AutoCallTesterHandler implements AutoCallTester.AutoCallListener {
        private CallManagerImpl owner;

        public AutoCallTesterHandler() {
            owner = CallManagerImpl.this;
        }

        @Override
        public void pressPtt() {
            // Before a call is linked, or after onCallEnded cleared it, these requests do nothing.
            if(owner.actCall != null) {
                owner.actCall.floorRequest();
            }
        }

        @Override
        public void releasePtt() {
            if(owner.actCall != null) {
                owner.actCall.floorRelease();
            }
        }

        @Override
        public void endCall() {
            if(owner.actCall != null) {
                // Ends the tester's call with reason 2.
                owner.actCall.endCall(2);
            }
        }

        @Override
        public void onStateChange(final AutoCallState state) {
            if(owner.observer != null) {
                owner.observer.automatedCallTesterStateChangeInd(state);
            }
        }

        @Override
        public void selectGroup(int groupId) {
            // Runs startGroupCall directly, not through the queue, and replaces pendingActInvite
            // on each selection; on failure the tester is stopped.
            pendingActInvite = startGroupCall(groupId, false);
            if(pendingActInvite == null) {
                Debug.debug1(1, "CMI: Failed to originate ACT call to gid=", groupId);
                autoCallTester.stop();
            }
        }

    }
}
