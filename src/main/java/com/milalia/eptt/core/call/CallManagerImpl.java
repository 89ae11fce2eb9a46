/*
 * Keeps a pool of CallSession2 sessions split between idleCalls and activeCalls. It turns user
 * requests into outgoing private, adhoc and group invites, and matches incoming invite, trying,
 * cancel and override indications to those invites and sessions. An outgoing request is queued on
 * the EventQueue, checked, recorded as a CallSession in pendingInvites under a wrapping sequence
 * number, and enqueued on the TransactionQueue. InviteHandler.tryingMsgInd then moves a session to
 * active and attaches the pending data, while cancelMsgInd and InviteFailureListener drop the
 * entry and report to the observer. Sessions report back through CallObserver, which returns
 * finished sessions to idle and moves the manager from state 1 to 0. The lock on activeCalls
 * guards both session vectors and pendingInvites has its own lock; setListener must run before any
 * state change, because the listener is called unchecked.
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
import com.milalia.eptt.core.common.DepartmentList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.ListManagementResponse;
import com.milalia.eptt.core.common.NetworkType;
import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.core.listcache.ListCache;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.EventQueue;
import com.milalia.eptt.core.platform.Location;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.core.platform.Voice;
import com.milalia.eptt.core.platform.VoicePrivacy;
import com.milalia.eptt.core.platform.VoiceRecorder;
import com.milalia.eptt.core.transport.ActiveCallState;
import com.milalia.eptt.core.signaling.CallContext;
import com.milalia.eptt.core.signaling.ConnectionParams;
import com.milalia.eptt.core.signaling.SignalingConnection;
import com.milalia.eptt.core.signaling.TransactionQueue;
import com.milalia.eptt.core.call.CallProcessor.CallProcListener.CallProcError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * Manages the pool of call sessions and the pending outgoing invites.
 */
public final class CallManagerImpl implements CallManager {

    /**
     * The originate methods, setSelectedGroupTx and the tester's group, start and stop requests
     * run their work as events on this queue, so their checks and their pendingInvites changes
     * happen when the event is processed, not on the caller's thread.
     */
    private final EventQueue eventQueue;
    private final Network network;
    private final CallContext callContext;
    private final Voice voice;
    private final Util util;
    private final VoicePrivacy voicePrivacy;
    /**
     * Outgoing invites go through enqueue, and a negative result means the invite was not queued.
     * The handle it returns is stored as pttSession, so a failure report, a trying or a cancel can
     * find, complete or acknowledge the matching transaction.
     */
    private final TransactionQueue transport;
    /**
     * Receives errors, cancel reports and state changes. registerObserver pushes it to existing
     * sessions and createCalls gives it to sessions made later.
     */
    private CallManager.Observer observer = null;
    /**
     * Coordinator pushed to every session. The manager reports state, selection and FATAL errors
     * to it and asks it for getCallStatus before accepting an incoming invite.
     */
    CallEventListener listener = null;
    private final ListCache listManager;
    private Location location = null;
    private VoiceRecorder voiceRecorder = null;
    /**
     * Filled by ListSyncListener when the list cache loads list types 0 and 1. Both stay null
     * until then, and callers test for null before using them.
     */
    private ContactList contactList;
    private GroupList groupList;
    // 0 = idle, 1 = active call, 2 = offline
    private int state = 2;
    /**
     * Sessions free for a new call. Together with activeCalls this holds the whole pool, so
     * getMaxCalls is the sum of both sizes. Both vectors are guarded by the lock on activeCalls,
     * not by a lock on this one.
     */
    private final Vector idleCalls;
    /**
     * Sessions bound to a call. takeCall, the missed-invite paths, overrideMsgInd and CallObserver
     * move sessions between this vector and idleCalls while holding this vector's lock.
     */
    private final Vector activeCalls;
    /**
     * Id of the last invite recorded as missed: callId2 from protocol 13 on, callId before that. A
     * resent invite for the same call is then not reported as missed a second time.
     */
    private int lastMissedCallId = -1;
    /**
     * Outgoing invites waiting for a trying, a cancel or a transport failure, each a CallSession.
     * Here answered true marks a group invite, with the group id in dropReason and the emergency
     * flag mirrored in recording; answered false marks a private or adhoc invite. Guarded by its
     * own lock.
     */
    private final Vector pendingInvites;
    private int userId = 0;
    private String userName = null;
    private String firstName = null;
    private String lastName = null;
    /**
     * Set by configure. It gates the selected-tx handling, the conversion of private calls to
     * group calls in startOutgoingAdhoc, and the SCOCLAPG conversion of incoming invites.
     */
    boolean inChannelMode = false;
    /**
     * Set by configure. It enables updateSingleChannelIsolation, which the channel-mode selection
     * changes call. It also makes groupInviteMsgInd reject non-emergency, non-auto-answer invites
     * for unknown or blocked groups.
     */
    private boolean singleChannelIsolation = false;
    /**
     * In channel mode this lets selection reports and the selected-tx marker on invites happen
     * even when the pool holds one session. Without it they need getMaxCalls() above 1.
     */
    boolean doSingleCallTxSelect = false;
    /**
     * This version is pushed to sessions. Call handling here checks callContext.getVersion()
     * instead.
     */
    private int protocolVersion = 12;

    /**
     * Coordinator that the manager and its sessions report to. The manager also queries it for two
     * things: getCallStatus before an incoming invite and requestGroupTx when the selected group
     * changes.
     */
    public interface CallEventListener {

        void onError(CallProcError rc, String msg);

        /**
         * Receives 0, 1 or 2 as documented on state. Each change reaches the observer's
         * stateChange first, when an observer is set.
         */
        void onCallStateChanged(int state);

        /**
         * In both incoming invite handlers a nonzero result is used as rc directly and skips
         * acceptIncomingCall. A negative result rejects the invite with reason -rc; for example,
         * -7 sends reason 7.
         */
        int getCallStatus();

        void onActiveChanged(boolean active);

        /**
         * Given 0 for both type and id when the selected group is listen-only, although selectedTx
         * keeps the real group.
         */
        void onSelectedTxChanged(int type, int id);

        void onSyncRequested();

        void queryContacts(ArrayList payloads, byte[] data);

        /**
         * Called with true for the group being released under single channel isolation, and
         * through CallObserver.blockGroup. Called with false for the group newly taken.
         */
        boolean requestGroupTx(int uid, boolean grant);

        /**
         * Called from CallObserver.onCallEnded after the call id is recorded for
         * getActiveCallState and before the auto-call tester is told.
         */
        void onCallEnded(CallSession2 call, int reason, int dropReason);
    }

    /**
     * Transmit selection used in channel mode. setSelectedGroupTx stores type 1 with a group id,
     * or type 0 with id -1 to clear it. onCallDropped copies in whatever channel and id a session
     * reports.
     */
    public static final class SelectedTx {
        // 1 = group
        public int type = 0;
        public int id = 0;
    }

    /**
     * getSelectedTx returns this only in channel mode, but startGroupCall and getSelectedGroupTx
     * read it in any mode.
     */
    SelectedTx selectedTx = new SelectedTx();
    /**
     * The next invite's sessionId, in the range 0..255. It is reset to 0 by stop.
     */
    private int sequenceNumber = 0;
    /**
     * Drives test calls through AutoCallListener. Its call is tracked by pendingAutoCall until the
     * trying arrives and by autoCallCall until the call ends.
     */
    private final AutoCallTester autoCallTester;
    /**
     * Session of the tester's call. tryingMsgInd links it and CallObserver.onCallEnded clears it;
     * AutoCallListener's PTT and end commands do nothing while it is null.
     */
    private CallSession2 autoCallCall = null;
    /**
     * Pending invite that startGroupCall returned for the tester. tryingMsgInd compares entries
     * with it by identity to decide which session becomes autoCallCall.
     */
    private CallSession pendingAutoCall = null;
    /**
     * One shared timer instance. Every emergency retry path schedules it for 1000 ms, and
     * cancelEmergencyCall cancels it.
     */
    private final EmergencyRestartTimer emergencyRestartTimer = new EmergencyRestartTimer();
    /**
     * Group whose emergency call is being kept up. Tests use > 0, so both the initial -1 and the 0
     * written by cancelEmergencyCall mean none. InviteFailureListener and cancelMsgInd compare it
     * with a pending invite's dropReason to find the emergency invite.
     */
    private int emergencyGroupId = -1;
    /**
     * getActiveCallState reports at most this many ended call ids.
     */
    private final int maxActiveCallHistory = 8;
    /**
     * expireEndedCalls drops ended call ids older than this. An id stamped at 1000 ms is removed
     * once the clock passes 6000.
     */
    private final long maxActiveCallHistoryAgeMs = 5000;
    /**
     * Timer sets indexed by network.getNetworkType(). When the array is set and the type is in
     * range, the matching entry replaces the timers received with an invite or a trying.
     */
    private CallTimers[] callTimerConfigs = null;
    /**
     * Maps end time in ms to call id, in insertion order. recordEndedCall fills it, and
     * expireEndedCalls prunes it before each read.
     */
    private final LinkedHashMap endedCalls = new LinkedHashMap(8);

    /**
     * Delayed selection report. setSelectedGroupTx schedules it for 1000 ms when the selected
     * group has no call yet. If a call to that group starts first, startGroupCall cancels the
     * timer and puts the selection marker on its invite instead.
     */
    private class UpdateSelectedTxTimer extends Util.Timer {
        private CallManagerImpl manager;
        UpdateSelectedTxTimer(String name) {
            super();
            manager = CallManagerImpl.this;
            this.name = name;
        }

        @Override
        public void expired() {
            // Reports selectedTx as it stands when the timer fires, not as it was when the timer
            // was scheduled.
            manager.listener.onSelectedTxChanged(manager.selectedTx.type, manager.selectedTx.id);
        }
    }
    private final UpdateSelectedTxTimer updateSelectedTxTimer =
            new UpdateSelectedTxTimer("UpdateSelectedTxTimer");

    /**
     * Per-session callback. createCalls gives each session its own instance, and every instance
     * acts on the enclosing manager.
     */
    final class CallObserver implements CallSession2.CallCallbacks {

        private CallManagerImpl manager;

        private CallObserver() {
            manager = CallManagerImpl.this;
        }

        @Override
        public boolean saveCallHistory(CallHistEntry entry) {
            // The entry a session builds is handed to the observer, and the observer's result goes
            // back to the session unchanged.
            return manager.observer.addCallHistEntry(entry);
        }

        @Override
        public void onStateChanged(CallSession2 call, int state) {
            Debug.debug3(4,
                    "CMI: Call[", call.getIndex() + "-" + call.getCallId(),
                    "].stateChange: ", CallState.getName(state));

            // Only a session that drops to state 0, is not waiting to end and is still in
            // activeCalls goes back to idle. The contains check keeps a session that another path
            // already moved, such as overrideMsgInd or a missed-invite path, from being added to
            // idleCalls twice.
            if (state == 0 && !call.isEndPending() && manager.activeCalls.contains(call)) {
                synchronized (manager.activeCalls) {
                    manager.activeCalls.remove(call);
                    call.resetCallState();
                    manager.idleCalls.add(call);
                }
                // Unlike returnToIdleWhenNothingPending, this ignores pendingInvites. The manager
                // therefore goes to 0 as soon as the last active session is released, even while
                // an outgoing invite is still pending.
                if (manager.activeCalls.isEmpty()
                        && manager.state == 1) {
                    manager.state = 0;
                    if (manager.observer != null) {
                        manager.observer.stateChange(manager.state);
                    }
                    manager.listener.onCallStateChanged(manager.state);
                }
            }
        }

        /**
         * Reports the active state; inactive is only reported once no active call is processing.
         * @param active Whether the call state is active.
         */
        @Override
        public void onSecureStateChanged(boolean active) {
            if (active) {
                manager.listener.onActiveChanged(true);
            } else if (!manager.isInCall()) {
                manager.listener.onActiveChanged(false);
            }
        }

        @Override
        public void restartEmergency(int gid) {
            manager.startEmergencyRestart(gid);
        }

        @Override
        public void cancelEmergencyGroup(int gid) {
            // Only the group currently kept up as an emergency is canceled; any other gid is
            // ignored.
            if (manager.emergencyGroupId == gid) {
                manager.cancelEmergencyCall();
            }
        }

        @Override
        public void onSupervisionFailure(CallSession2 call) {
            // A session without pending call data logs nothing and reports nothing.
            CallSession adhocData = call.getCallData();
            if (adhocData != null) {
                // The same end reason, 12, goes to the log line and to the observer's cancel
                // report.
                manager.logCallCancel(call.getCallId(), adhocData, 12);
                if (call.isGroupCall()) {
                    manager.observer.groupCallCanceled(call.getGroupId(), 12, false);
                } else {
                    int[] uids = null;
                    Participant[] parts = call.getParticipants();
                    // With fewer than two participants the observer gets null instead of an empty
                    // array.
                    if (parts != null && parts.length > 1) {
                        uids = new int[parts.length - 1];
                        int ii = 0;
                        // Exclude user index 0 (self)
                        for (int i = 1; i < parts.length; ++i) {
                            uids[ii++] = parts[i].userId;
                        }
                    }
                    manager.observer.adhocCallCanceled(uids, 12);
                }
            }
        }

        @Override
        public void onCallDropped(int txChannel, int callId) {
            // Outside channel mode the report is ignored. Inside it, a session reporting a channel
            // and id that differ from the current selection makes that pair the new selection.
            if (manager.inChannelMode) {
                if (manager.selectedTx.type != txChannel ||
                    manager.selectedTx.id != callId) {
                    // A listen-only group is still stored as selected, but the listener is told 0,
                    // 0.
                    boolean isListenOnly = false;
                    GroupList.Entry entry = null;
                    if (manager.groupList != null && txChannel == 1) {
                        entry = manager.groupList.getEntryByGid(callId);
                        if (entry != null && entry.listenOnly) {
                            isListenOnly = true;
                        }
                    }
                    // This must run before selectedTx is overwritten, because it reads the old
                    // selection in order to release it.
                    manager.updateSingleChannelIsolation(txChannel, callId);
                    manager.selectedTx.type = txChannel;
                    manager.selectedTx.id = callId;
                    // Any type other than 1 is logged as CALL.
                    Debug.event("SELECTED_TX TYPE=%s ID=%d",
                            manager.selectedTx.type == 1 ? "GROUP" : "CALL",
                            manager.selectedTx.id);
                    // With a single-session pool the listener hears of the change only when
                    // doSingleCallTxSelect is set.
                    if (manager.doSingleCallTxSelect || manager.getMaxCalls() > 1) {
                        manager.listener.onSelectedTxChanged(
                                isListenOnly ? 0 : manager.selectedTx.type,
                                isListenOnly ? 0 : manager.selectedTx.id);
                    }
                }
            }
        }

        @Override
        public boolean blockGroup(int gid) {
            // This is the same request updateSingleChannelIsolation makes with true for the group
            // it leaves. The listener's answer is returned to the session.
            return manager.listener.requestGroupTx(gid, true);
        }

        @Override
        public void syncLists() {
            manager.listener.onSyncRequested();
        }

        @Override
        public void onCallEnded(CallSession2 session, int endReason, int dropReason) {
            // Recorded first, so getActiveCallState can list this id among the ended calls for the
            // next 5000 ms.
            manager.recordEndedCall(session.getCallId());
            manager.listener.onCallEnded(session, endReason, dropReason);
            // Identity check: only the tester's own session notifies the tester and clears the
            // link.
            if (session == manager.autoCallCall) {
                manager.autoCallTester.onCallEnded();
                manager.autoCallCall = null;
            }
            if (session.getState() == 0 && manager.activeCalls.contains(session)) {
                // An ended call still in the active list goes through the idle transition here.
                onStateChanged(session, 0);
            }
        }
    }

    /* Handle messages for Invite Request Success and Failures
     */
    private final class InviteFailureListener implements TransactionQueue.Listener {
        private CallManagerImpl manager;
        private InviteFailureListener() {
            manager = CallManagerImpl.this;
        }

        /*
         * Invite request has failed.
         * Remove pending invite and report the error.
         */
        @Override
        public void onStatus(int session) {
            // session is the transport handle that enqueue returned, so the search matches
            // pttSession, not sessionId. The loop stops at the first match.
            CallSession callData = null;
            synchronized (manager.pendingInvites) {
                Iterator iter = manager.pendingInvites.iterator();
                while (iter.hasNext() && callData == null) {
                    CallSession comp = (CallSession) iter.next();
                    if (comp.pttSession == session) {
                        callData = comp;
                    }
                }
            }
            if (callData != null) {
                synchronized (manager.pendingInvites) {
                    manager.pendingInvites.remove(callData);
                }
                // dropReason holds the group id for group invites, so this picks out the emergency
                // group's own invite. The timer then retries it after 1000 ms.
                if (manager.emergencyGroupId > 0 &&
                        callData.dropReason == manager.emergencyGroupId) {
                    Debug.debug0(2,
                            "CMI: Failed to setup call. Restart emergency call timer");
                    manager.util.scheduleTimer(manager.emergencyRestartTimer, 1000L);
                }
                // Group invites (answered true) are reported with code 16, private and adhoc
                // invites with code 15.
                if (callData.answered) {
                    manager.observer.error(-1, 16,
                            "Invite failure");
                } else {
                    manager.observer.error(-1, 15,
                            "Invite failure");
                }
                // With nothing else active or pending, this can bring the manager back from 1 to
                // 0.
                manager.returnToIdleWhenNothingPending();
            }
        }

        @Override
        public void onStateChanged(TransactionQueue.QueueState state) {
        }

        @Override
        public void onRegistrationRequired() {
        }
    }

    /**
     * Keeps the manager's contact and group list references current and hands loaded member lists
     * to pending group invites.
     */
    private final class ListSyncListener implements ListCache.Listener {
        private CallManagerImpl manager;
        private ListSyncListener() {
            manager = CallManagerImpl.this;
        }

        @Override
        public void onListLoaded(List list) {
            // Type 0 is taken as the contact list and type 1 as the group list. Any other loaded
            // list is cast to GroupMemberList.
            if (list.type == 0) {
                manager.contactList = (ContactList) list;
            } else if (list.type == 1) {
                manager.groupList = (GroupList) list;
            } else {
                // A member list is attached to each pending group invite whose group id
                // (dropReason) equals the list id. This is how the list requested by
                // startGroupCall's loadList(3, gid) reaches the invite.
                GroupMemberList listMember = (GroupMemberList) list;
                synchronized (manager.pendingInvites) {
                    for (CallSession adhocData : (Vector<CallSession>) manager.pendingInvites) {
                        if (adhocData.answered && adhocData.dropReason == listMember.id) {
                            adhocData.groupMembers = listMember;
                        }
                    }
                }
            }
        }

        @Override
        public void onStateChanged(int state) {
        }

        @Override
        public void onError(int listType, int listId, int code) {
        }
    }

    /**
     * Registers the manager with its collaborators: transport failures go to
     * InviteFailureListener, incoming signaling goes to InviteHandler, and list loads go to
     * ListSyncListener.
     */
    public CallManagerImpl(EventQueue q, Util theUtil, Network net, Voice theVoice,
                             CallContext callContext, VoicePrivacy voicePrivacy, ListCache listMgr,
                           TransactionQueue transport) {
        this.eventQueue = q;
        this.network = net;
        this.callContext = callContext;
        this.voice = theVoice;
        this.util = theUtil;
        this.transport = transport;
        transport.setListener(new InviteFailureListener());
        this.listManager = listMgr;
        this.voicePrivacy = voicePrivacy;
        callContext.setInviteListener(new InviteHandler());
        listMgr.addListener(new ListSyncListener());
        idleCalls = new Vector(8);
        activeCalls = new Vector(8);
        pendingInvites = new Vector(8);
        // The pool starts with one session. The listener is not set yet, so setListener pushes
        // it to this session later.
        createCalls(1);
        autoCallTester = new AutoCallTester(theUtil, new AutoCallListener());
    }

    /**
     * Stores the identity used for outgoing invites and history entries, and pushes it to each
     * session, idle or active.
     */
    public void setUser(int uid, String uname, String first, String last) {
        userId = uid;
        userName = uname;
        firstName = first;
        lastName = last;
        CallSession2[] tmpIdle = null;
        CallSession2[] tmpActive = null;
        // Both vectors are copied under the activeCalls lock, and the sessions are called outside
        // it. The broadcast methods below follow the same pattern, so a session callback that
        // moves sessions between the lists does not disturb the loop.
        synchronized (activeCalls) {
            tmpIdle = (CallSession2[]) idleCalls.toArray(new CallSession2[0]);
            tmpActive = (CallSession2[]) activeCalls.toArray(new CallSession2[0]);
        }
        for (CallSession2 call: tmpIdle) {
            call.setOwnIdentity(uid, uname, first, last);
        }
        for (CallSession2 call: tmpActive) {
            call.setOwnIdentity(uid, uname, first, last);
        }
    }

    /**
     * Sets the number of calls
     * @param maxCalls  How many calls
     * @param inChannelMode InChannel Mode behavior
     * @param isSingleChannelIsolation Apply single channel isolation
     * @param doSingleCallTxSelect Do Tx channel selection even when there is single call
     */
    public void configure(int maxCalls, boolean inChannelMode, boolean isSingleChannelIsolation,
                            boolean doSingleCallTxSelect) {
        // The whole resize runs under the activeCalls lock. takeCall and the other moves that take
        // this lock wait until the pool is resized.
        synchronized (activeCalls) {
            int curMax = getMaxCalls();
            Debug.debug9(8,
                    "CMI: setMaxCalls from ", curMax, " to ", maxCalls,
                    ". inChannelMode=", inChannelMode,
                    ", isSingleChannelIsolation=", isSingleChannelIsolation,
                    ", doSingleCallTxSelect=", doSingleCallTxSelect);

            this.inChannelMode = inChannelMode;
            this.singleChannelIsolation = isSingleChannelIsolation;
            this.doSingleCallTxSelect = doSingleCallTxSelect;

            // Shrinking never touches active sessions. Example: 1 active and 3 idle with maxCalls
            // 2 keeps 1 idle and disposes 2. With 3 active and maxCalls 2, every idle session is
            // disposed and the pool stays at 3.
            if (curMax > maxCalls) {
                int numIdleCalls;
                if (activeCalls.size() > maxCalls) {
                    Debug.debug2(1,
                            "CMI: There are ", activeCalls.size(),
                            " active calls. Ignore new max.");
                    numIdleCalls = 0;
                } else {
                    Debug.debug2(8,
                            "CMI: Need to destroy ", curMax - maxCalls,
                            " calls.");
                    numIdleCalls = maxCalls - activeCalls.size();
                }
                // Idle sessions are disposed from the front of the vector.
                while (idleCalls.size() > numIdleCalls) {
                    CallSession2 call = (CallSession2) idleCalls.firstElement();
                    call.dispose();
                    idleCalls.remove(call);
                }
            }
            else if (curMax < maxCalls) {
                int newCalls = maxCalls - curMax;
                Debug.debug2(8,
                        "CMI: Need to create ", newCalls, " new calls.");
                createCalls(newCalls);
            }
        }
    }

    /**
     * Switches the idle calls to another protocol version; refused while calls are active.
     * @param version The protocol version
     */
    public void setProtocolVersion(int version) {
        // Setting the same version does nothing. While calls are active, the request is reported
        // as FATAL and protocolVersion stays as it was. Otherwise only idle sessions are switched,
        // and createCalls switches sessions made later to the stored version.
        if (protocolVersion != version) {
            if (!activeCalls.isEmpty()) {
                listener.onError(CallProcError.FATAL, "active calls not empty on set protocol version");
                return;
            }
            CallSession2[] tmpIdle;
            synchronized (activeCalls) {
                tmpIdle = (CallSession2[]) idleCalls.toArray(new CallSession2[0]);
            }
            protocolVersion = version;
            for (CallSession2 call: tmpIdle) {
                call.switchProtocol(version);
            }
        }
    }

    /**
     * The array is stored as given and indexed by network type on each invite and trying.
     */
    public void setCallTimers(CallTimers[] timerConfigs) {
        callTimerConfigs = timerConfigs;
    }

    @Override
    public int getMaxCalls() {
        // Total pool size, idle plus in use; configure compares it with the new maximum.
        int result = 0;
        synchronized (activeCalls) {
            result = activeCalls.size() + idleCalls.size();
        }
        return result;
    }

    /**
     * Each new session gets the current protocol version, its own CallObserver, and whichever of
     * observer, listener, location and voice recorder are already set. Setters called later push
     * their values to existing sessions.
     */
    private void  createCalls(int numNewCalls) {
        Debug.debug2(8,
                "CMI: create ", numNewCalls, " calls");

        int created = 0;
        while (created < numNewCalls) {
            // Each index is allocated after the previous new session has been added to idleCalls,
            // so the indices within one batch differ.
            int idx = allocateCallIndex();
            CallSession2 call = new CallSession2(idx, eventQueue, util, network, voice, callContext,
                        voicePrivacy, listManager);
            call.switchProtocol(protocolVersion);
            call.setCallbacks(new CallObserver());
            if (observer != null) {
                call.setManagerObserver(observer);
            }
            if (listener != null) {
                call.setCoordinator(listener);
            }
            if (location != null) {
                call.setLocation(location);
            }
            if (voiceRecorder != null) {
                call.setVoiceRecorder(voiceRecorder);
            }

            synchronized (activeCalls) {
                idleCalls.add(call);
                ++created;
            }
        }
        // This loop only logs the index of every idle session.
        synchronized (activeCalls) {
            Iterator iter = idleCalls.iterator();
            while(iter.hasNext()) {
                CallSession2 call = (CallSession2) iter.next();
                Debug.debug1(8,
                        "CMI: CFL index ", call.getIndex());
            }
        }
    }

    /**
     * Finds index of a non-duplicate call
     * @return index needed for call
     */
    private int allocateCallIndex() {
        // Returns the lowest index from 0 to 7 that no session holds, and falls back to the pool
        // size when all eight are taken. Example: indices 0, 1 and 3 in use give 2; indices 0 to 7
        // in use give 8.
        boolean[] indexes = new boolean[8];
        synchronized (activeCalls) {
            Iterator iter = activeCalls.iterator();
            while(iter.hasNext()) {
                CallSession2 call = (CallSession2) iter.next();
                if (call.getIndex() < 8) {
                    indexes[call.getIndex()] = true;
                }
            }
            iter = idleCalls.iterator();
            while(iter.hasNext()) {
                CallSession2 call = (CallSession2) iter.next();
                if (call.getIndex() < 8) {
                    indexes[call.getIndex()] = true;
                }
            }
            for (int i = 0; i < 8; ++i) {
                if (!indexes[i]) {
                    return i;
                }
            }
            return (getMaxCalls());
        }
    }

    public void setVoiceTos(int mode) {
        CallSession2[] tmpIdle = null;
        CallSession2[] tmpActive = null;
        synchronized (activeCalls) {
            tmpIdle = (CallSession2[]) idleCalls.toArray(new CallSession2[0]);
            tmpActive = (CallSession2[]) activeCalls.toArray(new CallSession2[0]);
        }
        for (CallSession2 call: tmpIdle) {
            call.setCallAnswerType(mode);
        }
        for (CallSession2 call: tmpActive) {
            call.setCallAnswerType(mode);
        }
    }

    @Override
    public void registerObserver(CallManager.Observer o) {
        // Sessions created after this call receive the observer in createCalls.
        observer = o;
        CallSession2[] tmpIdle = null;
        CallSession2[] tmpActive = null;
        synchronized (activeCalls) {
            tmpIdle = (CallSession2[]) idleCalls.toArray(new CallSession2[0]);
            tmpActive = (CallSession2[]) activeCalls.toArray(new CallSession2[0]);
        }
        for (CallSession2 call: tmpIdle) {
            call.setManagerObserver(o);
        }
        for (CallSession2 call: tmpActive) {
            call.setManagerObserver(o);
        }
    }

    public void setListener(CallEventListener callListener) {
        // Sessions created after this call receive the listener in createCalls as their
        // coordinator.
        listener = callListener;
        CallSession2[] tmpIdle = null;
        CallSession2[] tmpActive = null;
        synchronized (activeCalls) {
            tmpIdle = (CallSession2[]) idleCalls.toArray(new CallSession2[0]);
            tmpActive = (CallSession2[]) activeCalls.toArray(new CallSession2[0]);
        }
        for (CallSession2 call: tmpIdle) {
            call.setCoordinator(callListener);
        }
        for (CallSession2 call: tmpActive) {
            call.setCoordinator(callListener);
        }
    }

    public void setLocation(Location loc) {
        // Sessions created after this call receive the location in createCalls.
        this.location = loc;
        CallSession2[] tmpIdle = null;
        CallSession2[] tmpActive = null;
        synchronized (activeCalls) {
            tmpIdle = (CallSession2[]) idleCalls.toArray(new CallSession2[0]);
            tmpActive = (CallSession2[]) activeCalls.toArray(new CallSession2[0]);
        }
        for (CallSession2 call: tmpIdle) {
            call.setLocation(loc);
        }
        for (CallSession2 call: tmpActive) {
            call.setLocation(loc);
        }
    }

    public void setVoiceRecorder(VoiceRecorder vox) {
        // Sessions created after this call receive the recorder in createCalls.
        this.voiceRecorder = vox;
        CallSession2[] tmpIdle = null;
        CallSession2[] tmpActive = null;
        synchronized (activeCalls) {
            tmpIdle = (CallSession2[]) idleCalls.toArray(new CallSession2[0]);
            tmpActive = (CallSession2[]) activeCalls.toArray(new CallSession2[0]);
        }
        for (CallSession2 call: tmpIdle) {
            call.setVoiceRecorder(vox);
        }
        for (CallSession2 call: tmpActive) {
            call.setVoiceRecorder(vox);
        }
    }

    /*
     * Reports whether any active call is processing
     */
    public boolean isInCall() {
        // True when at least one active session reports isProcessing. Idle sessions are not asked,
        // and an empty active list gives false.
        boolean processing = false;
        CallSession2[] tmpActive = null;
        synchronized (activeCalls) {
            tmpActive = (CallSession2[]) activeCalls.toArray(new CallSession2[0]);
        }
        for (CallSession2 call: tmpActive) {
            processing |= call.isProcessing();
        }
        return processing;
    }

    /**
     * Checks every call, idle or active.
     *
     * @return true if all of them report isCallActive, false otherwise
     */
    public boolean start() {

        // Starts as true, so an empty pool yields true. Any session that is not isCallActive turns
        // the result false.
        boolean callIdle = true;

        CallSession2[] tmpIdle = null;
        CallSession2[] tmpActive = null;
        synchronized (activeCalls) {
            tmpIdle = (CallSession2[]) idleCalls.toArray(new CallSession2[0]);
            tmpActive = (CallSession2[]) activeCalls.toArray(new CallSession2[0]);
        }

        for (CallSession2 call: tmpIdle) {
            if (!call.isCallActive()) {
                callIdle = false;
            }
        }
        for (CallSession2 call: tmpActive) {
            if (!call.isCallActive()) {
                callIdle = false;
            }
        }
        return callIdle;
    }

    /**
     * End all calls
     */
    public void stop() {
        // cancel outstanding invites.
        onSessionEnding();
        // end all calls.
        CallSession2[] tmpIdle = null;
        CallSession2[] tmpActive = null;
        synchronized (activeCalls) {
            tmpIdle = (CallSession2[]) idleCalls.toArray(new CallSession2[0]);
            tmpActive = (CallSession2[]) activeCalls.toArray(new CallSession2[0]);
        }
        // Every session is reset here, but none is moved between idleCalls and activeCalls.
        for (CallSession2 call: tmpIdle) {
            call.resetAll();
        }
        for (CallSession2 call: tmpActive) {
            call.resetAll();
        }
        // Reset Sequence Number
        sequenceNumber = 0;
        // A reset leaves the manager offline (2), not idle. onSessionStart is what brings it back to 0
        // or 1.
        if (state != 2) {
            state = 2;
            if (observer != null) {
                observer.stateChange(state);
            }
            listener.onCallStateChanged(state);
        }
    }

    /**
     * Clears the transport queue and then the pending list. After this no later trying or cancel
     * can be matched to those invites by sequence number.
     */
    public void onSessionEnding() {
        transport.clearQueue(true);
        synchronized (pendingInvites) {
            pendingInvites.clear();
        }
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public Call getCall(int index) {
        CallSession2[] tmpActive = null;
        synchronized (activeCalls) {
            tmpActive = (CallSession2[]) activeCalls.toArray(new CallSession2[0]);
        }
        for (CallSession2 call: tmpActive) {
            if (call.getIndex() == index) {
                return call;
            }
        }
        return null;
    }

    @Override
    public Call getCallByGid(int gid) {
        return findGroupCall(gid);
    }

    @Override
    public Call getCallByCallid(int callId) {
        // Compares getCallId on active sessions only.
        CallSession2[] tmpActive = null;
        synchronized (activeCalls) {
            tmpActive = (CallSession2[]) activeCalls.toArray(new CallSession2[0]);
        }
        for (CallSession2 call: tmpActive) {
            if (call.getCallId() == callId) {
                return call;
            }
        }
        return null;
    }

    /**
     * Acts only when offline. The new state is 1 if any session is still active and 0 otherwise,
     * and it is reported before the sessions' processors are touched.
     */
    public void onSessionStart() {
        Debug.debug1(8, "CMI: online, state=", state);
        if (state == 2) {
            CallSession2[] tmpIdle = null;
            CallSession2[] tmpActive = null;
            synchronized (activeCalls) {
                tmpIdle = (CallSession2[]) idleCalls.toArray(new CallSession2[0]);
                tmpActive = (CallSession2[]) activeCalls.toArray(new CallSession2[0]);
            }
            if (tmpActive.length > 0) {
                state = 1;
            } else {
                state = 0;
            }
            if (observer != null) {
                observer.stateChange(state);
            }
            listener.onCallStateChanged(state);
            for (CallSession2 call: tmpIdle) {
                call.pauseProcessor();
            }
            for (CallSession2 call: tmpActive) {
                call.pauseProcessor();
            }
        }
    }

    /**
     * Ignored when already offline. The new state is reported before the sessions are told.
     */
    public void onSessionEnd() {
        if (state != 2) {
            Debug.debug0(8, "CMI: offline");
            state = 2;
            if (observer != null) {
                observer.stateChange(state);
            }
            listener.onCallStateChanged(state);
            CallSession2[] tmpIdle = null;
            CallSession2[] tmpActive = null;
            synchronized (activeCalls) {
                tmpIdle = (CallSession2[]) idleCalls.toArray(new CallSession2[0]);
                tmpActive = (CallSession2[]) activeCalls.toArray(new CallSession2[0]);
            }
            for (CallSession2 call: tmpIdle) {
                call.resumeProcessor();
            }
            for (CallSession2 call: tmpActive) {
                call.resumeProcessor();
            }
        }
    }

    /**
     * Notifies every call that the lower layer is up.
     */
    public void lowerLayerUp() {
        Debug.debug0(8, "CMI: lowerLayerUp");
        CallSession2[] tmpIdle = null;
        CallSession2[] tmpActive = null;
        synchronized (activeCalls) {
            tmpIdle = (CallSession2[]) idleCalls.toArray(new CallSession2[0]);
            tmpActive = (CallSession2[]) activeCalls.toArray(new CallSession2[0]);
        }
        for (CallSession2 call: tmpIdle) {
            call.enableProcessor();
        }
        for (CallSession2 call: tmpActive) {
            call.enableProcessor();
        }
    }

    /**
     * Mirror of lowerLayerUp: every idle and active session has its processor disabled.
     */
    public void lowerLayerDown() {
        Debug.debug0(8, "CMI: lowerLayerDown");
        CallSession2[] tmpIdle = null;
        CallSession2[] tmpActive = null;
        synchronized (activeCalls) {
            tmpIdle = (CallSession2[]) idleCalls.toArray(new CallSession2[0]);
            tmpActive = (CallSession2[]) activeCalls.toArray(new CallSession2[0]);
        }
        for (CallSession2 call: tmpIdle) {
            call.disableProcessor();
        }
        for (CallSession2 call: tmpActive) {
            call.disableProcessor();
        }
    }

    /**
     * Notifies every call that the network has changed.
     */
    public void networkChanged() {
        Debug.debug0(8, "CMI: networkChanged");
        CallSession2[] tmpIdle = null;
        CallSession2[] tmpActive = null;
        synchronized (activeCalls) {
            tmpIdle = (CallSession2[]) idleCalls.toArray(new CallSession2[0]);
            tmpActive = (CallSession2[]) activeCalls.toArray(new CallSession2[0]);
        }
        for (CallSession2 call: tmpIdle) {
            call.refreshProcessor();
        }
        for (CallSession2 call: tmpActive) {
            call.refreshProcessor();
        }
    }

    /**
     * Get the status on active and recently ended calls of the call process.
     */
    public ActiveCallState getActiveCallState() {
        // Pruned first, so ended ids older than 5000 ms are not reported and at most 8 are.
        expireEndedCalls();
        ActiveCallState callState = null;
        CallSession2[] tmpActive = null;
        synchronized (activeCalls) {
            tmpActive = (CallSession2[]) activeCalls.toArray(new CallSession2[0]);
        }
        // Returns null when there is nothing to report: no active calls and, below version 14,
        // ended calls never count.
        if (tmpActive.length != 0
                || callContext.getVersion() >= 14 && !endedCalls.isEmpty()) {
            callState = new ActiveCallState();
            callState.activeCallIds = new int[tmpActive.length];
            Debug.debug2(8,
                    "CMI: ", activeCalls.size(), " active calls");
            // Version 14 and up report real call ids, the ended ids and the current time. Older
            // versions put each session's getProcessorFlags value in activeCallIds, the value
            // findCallByCallIdOrSeq matches before version 13, and leave the ended ids null and
            // the timestamp 0.
            if (callContext.getVersion() >= 14) {
                for(int i = 0; i < tmpActive.length; ++i) {
                    callState.activeCallIds[i] = tmpActive[i].getCallId();
                    Debug.debug3(8,
                            "CMI: ActiveCall[", i, "] = ", callState.activeCallIds[i]);
                }
                callState.timestamp = util.getTimeMs();
                if (!endedCalls.isEmpty()) {
                    callState.endedCallIds = new int[endedCalls.size()];
                    // values() follows the map's insertion order, so ended ids come out in the
                    // order they were recorded.
                    Integer[] li = (Integer[]) endedCalls.values().toArray(new Integer[0]);
                    for(int i = 0; i < li.length; ++i) {
                        callState.endedCallIds[i] = li[i].intValue();
                        Debug.debug3(8,
                                "CMI: EndedCall[", i, "] = ", callState.endedCallIds[i]);
                    }
                } else {
                    callState.endedCallIds = null;
                }
            } else {
                for(int i = 0; i < tmpActive.length; ++i) {
                    callState.activeCallIds[i] = tmpActive[i].getProcessorFlags();
                    Debug.debug5(8,
                            "CMI: ActiveCall[", i, "] = ", tmpActive[i].getCallId(),
                            ", oldCallId=", callState.activeCallIds[i]);
                }
                callState.endedCallIds = null;
                callState.timestamp = 0;
            }
        }
        return callState;
    }

    /**
     * End all calls
     */
    @Override
    public void endAllCalls(int reason) {
        Debug.debug0(8,
                "CMI: endAllCalls");
        CallSession2[] tmpActive = null;
        synchronized (activeCalls) {
            tmpActive = (CallSession2[]) activeCalls.toArray(new CallSession2[0]);
        }
        for(int i = 0; i < tmpActive.length; ++i) {
            Debug.debug2(8,
                    "CMI: endCall[", i, "]");
            tmpActive[i].endCall(reason);
        }
    }

    /**
     * Only active sessions receive the entries; idle sessions are not updated.
     */
    public void setContactInfo(ListManagementResponse.LmEntry[] entries) {
        CallSession2[] tmpActive = null;
        synchronized (activeCalls) {
            tmpActive = (CallSession2[]) activeCalls.toArray(new CallSession2[0]);
        }
        for (CallSession2 call: tmpActive) {
            call.applyListEntries(entries);
        }
    }

    /**
     * Passes mode to onListFetchError of every active session.
     */
    public void onListManagementResult(int mode) {
        CallSession2[] tmpActive = null;
        synchronized (activeCalls) {
            tmpActive = (CallSession2[]) activeCalls.toArray(new CallSession2[0]);
        }
        for (CallSession2 call: tmpActive) {
            call.onListFetchError(mode);
        }
    }

    // Only available in channel mode
    public SelectedTx getSelectedTx() {
        if (inChannelMode) {
            return selectedTx;
        }
        return null;
    }

    @Override
    public void originateAdhocCall(final ContactList.Entry[] contacts) {
        // The work is deferred to the event queue, and contacts is read only when the event runs.
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public void process() {
                Debug.debug1(8,
                        "CMI: startAdhocCall count=", contacts.length);
                // A single contact becomes a private call through the List.Entry overload with
                // type 0. That overload queues another event and applies its own checks.
                if (contacts.length == 1) {
                    originateAdhocCall(0, contacts[0]);
                    return;
                }
                // Refused with code 19 when offline (state 2), when the lower layer is down, or
                // when the registration id is 65535.
                if (state == 2
                		|| !network.isLowerLayerUp(false)
                		|| callContext.getRegistrationId() == 65535) {
                    Debug.debug0(2,
                                      "CMI: Cannot do invite when network offline or unregistered");
                    observer.error(-1, 19, null);
                    return;
                }

                if (contactList == null) {
                    Debug.debug0(1, "CMI: contact list null");
                    observer.error(-1, 15, "No contact list");
                    return;
                }

                // More than 127 contacts is refused before any invite is built.
                if (contacts.length > 127) {
                    Debug.debug0(1, "CMI: too many contacts");
                    observer.error(-1, 15, "Too many contacts");
                    return;
                }

                // From protocol 13 the contacts are converted to user ids and handed to the uid
                // overload, which queues another event and builds a list invite. The code below
                // builds the older index-based invite.
                if (callContext.getVersion() >= 13) {
                    int[] uids = new int[contacts.length];
                    for(int i = 0; i < contacts.length; ++i) {
                        uids[i] = contacts[i].id;
                    }
                    originateAdhocCall(uids);
                    return;
                }

                // Only one outgoing private or adhoc invite (answered false) may be pending at a
                // time; a second request is refused with code 61.
                CallSession adhocData = findOutstandingAdhocInvite();
                if (adhocData != null) {
                    Debug.debug0(8,
                                      "CMI: Already have an outstanding adhoc invite");
                    observer.error(-1, 61, "adhocTo=" + contacts.length);
                    return;
                }
                final int count = contacts.length;

                adhocData = new CallSession();
                // Slot 0 holds the caller, so count contacts need count + 1 slots.
                adhocData.participants = new Participant[count + 1];
                adhocData.muted = true;
                adhocData.callee = "Adhoc";
                adhocData.txChannel = userId;
                adhocData.histEntry = new CallHistEntry();
                adhocData.histEntry.timestamp = System.currentTimeMillis() / 1000;
                adhocData.histEntry.callType = 0;
                adhocData.histEntry.callAnswerType = 0;
                adhocData.histEntry.pttNetworkType = 0;
                adhocData.histEntry.mobileOriginated = true;
                adhocData.histEntry.missed = false;
                adhocData.histEntry.originator =
                    new CallHistEntry.Participant(userId, userName, firstName, lastName);
                adhocData.histEntry.participants =
                    new ArrayList<CallHistEntry.Participant>(count + 1);

                // Fill Participants Array.
                // First one goes to user.
                int[] ids = new int[count];
                adhocData.participants[0] = new Participant();
                adhocData.participants[0].index = 0;
                adhocData.participants[0].name = userName;
                adhocData.participants[0].userId = userId;
                adhocData.participants[0].firstName = firstName;
                adhocData.participants[0].lastName = lastName;
                adhocData.participants[0].state = 2;
                adhocData.histEntry.participants.add(new CallHistEntry.Participant(
                    userId, userName, firstName, lastName));
                adhocData.rxChannel = 0;
                int arrayIndex = 1;
                for (int i = 0; i < count; i++) {
                    // ids receives contact list positions, not user ids, and the invite is built
                    // with contactList.version. A null contact, or one missing from the list,
                    // aborts the whole call with code 15 before anything is queued.
                    final int c = contacts[i] == null ? -1 : contactList.getIndex(contacts[i].id);
                    if (c < 0) {
                        String username = contacts[i] != null && contacts[i].username != null ? contacts[i].username : "(null)";
                        Debug.debug2(32, "CMI: Could not find contact ", username, " in contact list");
                        observer.error(-1, 15, "Could not find contact: "+username);
                        return;
                    } else {
                        ContactList.Entry entry = contactList.getEntry(c);
                        // Any participant with rxMessages set marks the whole call as forwarded.
                        if (entry.rxMessages) {
                            adhocData.forwarded = true;
                        }
                        adhocData.participants[arrayIndex] = new Participant();
                        adhocData.participants[arrayIndex].index = arrayIndex;
                        adhocData.participants[arrayIndex].name = entry.username;
                        adhocData.participants[arrayIndex].userId = entry.id;
                        adhocData.participants[arrayIndex].firstName = entry.firstName;
                        adhocData.participants[arrayIndex].lastName = entry.lastName;
                        adhocData.participants[arrayIndex].state = 1;
                        adhocData.histEntry.participants.add(new CallHistEntry.Participant(
                            entry.id, entry.username, entry.firstName, entry.lastName));
                        ids[i] = c;
                        arrayIndex++;
                    }
                }
                final Packet inv = callContext.buildAdhocInvite(sequenceNumber, 0,
                        contactList.version, ids);

                // The selected-tx marker is added only in channel mode, and only when the pool has
                // more than one session or doSingleCallTxSelect is set.
                if (inChannelMode && (doSingleCallTxSelect || getMaxCalls() > 1)) {
                    CallContext.appendInChannelSelectedTx(inv);
                }
                // sessionId keeps the sequence number the invite was built with. tryingMsgInd and
                // cancelMsgInd find the pending entry by this number.
                adhocData.sessionId = sequenceNumber;
                adhocData.pttSession = transport.enqueue(inv);
                // A negative handle means the transport did not take the invite. It is reported
                // with code 15, the entry is not added to pendingInvites, and the sequence number
                // does not advance.
                if (adhocData.pttSession < 0) {
                    observer.error(-1, 15, "Offline");
                    return;
                }
                synchronized (pendingInvites) {
                    pendingInvites.add(adhocData);
                }
                // Wraps at 256, so 255 is followed by 0.
                sequenceNumber = (sequenceNumber + 1) % 256;
                // A queued invite moves an idle manager to state 1. The offline state 2 was
                // already refused above.
                if (state == 0) {
                    state = 1;
                    if (observer != null) {
                        observer.stateChange(state);
                    }
                    listener.onCallStateChanged(state);
                }
            }
        });
    }

    @Override
    public void originateAdhocCall(final int[] uids) {
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public void process() {
                Debug.debug1(8,
                    "CMI: startAdhocCall count=", uids.length);

                // One uid becomes a private call with type 0 and no names; the private overload
                // looks the names up in contactList.
                if (uids.length == 1) {
                    originateAdhocCall(0, uids[0], null, null, null);
                    return;
                }
                if (state == 2
                		|| !network.isLowerLayerUp(false)
                		|| callContext.getRegistrationId() == 65535) {
                    Debug.debug0(2,
                                      "CMI: Cannot do invite when network offline or unregistered");
                    observer.error(-1, 19, null);
                    return;
                }

                // Names come from contactList below, and without the list the request is refused.
                if (contactList == null) {
                    Debug.debug0(1, "CMI: contact list null");
                    observer.error(-1, 15, "No contact list");
                    return;
                }

                if (uids.length > 127) {
                    Debug.debug0(1, "CMI: too many contacts");
                    observer.error(-1, 15, "Too many contacts");
                    return;
                }

                CallSession adhocData = findOutstandingAdhocInvite();
                if (adhocData != null) {
                    Debug.debug0(8,
                            "CMI: Already have an outstanding adhoc invite");
                    observer.error(-1, 61, "adhocTo=" + uids.length);
                    return;
                }
                adhocData = new CallSession();
                adhocData.participants = new Participant[uids.length+1];
                adhocData.muted = true;
                adhocData.callee = "Adhoc";
                adhocData.txChannel = userId;
                adhocData.histEntry = new CallHistEntry();
                adhocData.histEntry.timestamp = System.currentTimeMillis() / 1000;
                adhocData.histEntry.callType = 0;
                adhocData.histEntry.callAnswerType = 0;
                adhocData.histEntry.pttNetworkType = 0;
                adhocData.histEntry.mobileOriginated = true;
                adhocData.histEntry.missed = false;
                adhocData.histEntry.originator =
                    new CallHistEntry.Participant(userId, userName, firstName, lastName);
                adhocData.histEntry.participants =
                                        new ArrayList<CallHistEntry.Participant>(uids.length+1);

                // The caller's own id is appended and the ids are sorted, so participant order
                // follows user id and the caller's slot is wherever its id falls. Example: uids
                // {30, 10} with userId 20 give {10, 20, 30} and rxChannel 1.
                int[] tmpUids = new int[uids.length+1];
                System.arraycopy(uids, 0, tmpUids, 0, uids.length);
                tmpUids[uids.length] = userId;
                Arrays.sort(tmpUids);

                for (int i = 0; i < tmpUids.length; i++) {
                    adhocData.participants[i] = new Participant();
                    adhocData.participants[i].index = i;
                    adhocData.participants[i].userId = tmpUids[i];
                    adhocData.participants[i].state = 1;
                    if (tmpUids[i] == userId) {
                        adhocData.participants[i].name = userName;
                        adhocData.participants[i].firstName = firstName;
                        adhocData.participants[i].lastName = lastName;
                        adhocData.participants[i].state = 2;
                        adhocData.histEntry.participants.add(new CallHistEntry.Participant(
                            userId, userName, firstName, lastName));
                            adhocData.rxChannel = i;
                    } else {
                        // Unknown uids still join the call, named "UID:" plus the id with empty
                        // first and last names, but they are left out of the history participants.
                        ContactList.Entry c = contactList.getEntryByUid(tmpUids[i]);
                        if (c != null) {
                            if (c.rxMessages) {
                                adhocData.forwarded = true;
                            }
                            adhocData.participants[i].name = c.username;
                            adhocData.participants[i].firstName = c.firstName;
                            adhocData.participants[i].lastName = c.lastName;
                            adhocData.histEntry.participants.add(new CallHistEntry.Participant(
                                c.id, c.username, c.firstName, c.lastName));
                        } else {
                            Debug.debug2(8,
                                "CMI: Could not find UID ", tmpUids[i], " in contact list.");
                            adhocData.participants[i].name = "UID:" + tmpUids[i];
                            adhocData.participants[i].firstName = "";
                            adhocData.participants[i].lastName = "";
                        }
                    }
                }
                // A null packet is reported to the listener as FATAL, and nothing is queued or
                // recorded.
                Packet invite = callContext.buildAdhocListInvite(sequenceNumber, tmpUids);
                if (invite == null) {
                    listener.onError(CallProcError.FATAL, "null packet");
                    return;
                }
                if (inChannelMode && (doSingleCallTxSelect || getMaxCalls() > 1)) {
                    CallContext.appendInChannelSelectedTx(invite);
                }
                adhocData.sessionId = sequenceNumber;
                adhocData.pttSession = transport.enqueue(invite);
                if (adhocData.pttSession < 0) {
                    observer.error(-1, 15, "Offline");
                    return;
                }
                synchronized (pendingInvites) {
                    pendingInvites.add(adhocData);
                }
                sequenceNumber = (sequenceNumber + 1) % 256;
                if (state == 0) {
                    state = 1;
                    if (observer != null) {
                        observer.stateChange(state);
                    }
                    listener.onCallStateChanged(state);
                }
            }
        });
    }

    /**
     * Builds the pending data for a one-to-one invite, with the caller in slot 0 and the peer in
     * slot 1 and matching history entries. retryCount carries the call type, which
     * startOutgoingAdhoc puts in the invite and checks for type 1; the same type is stored as the
     * history answer type. The firstName and lastName parameters belong to the peer, and the
     * caller's names come from the fields through this.
     */
    private CallSession buildPrivateAdhoc(int type, int networkType, int uid,
            String name, String firstName, String lastName, boolean forwarded) {
        CallSession adhocData = new CallSession();
        adhocData.retryCount = type;
        adhocData.muted = true;
        adhocData.callee = "Adhoc";
        adhocData.txChannel = userId;
        adhocData.forwarded = forwarded;
        adhocData.participants = new Participant[2];
        adhocData.participants[0] = new Participant();
        adhocData.participants[0].index = 0;
        adhocData.participants[0].name = userName;
        adhocData.participants[0].userId = userId;
        adhocData.participants[0].firstName = this.firstName;
        adhocData.participants[0].lastName = this.lastName;
        adhocData.participants[0].state = 2;
        adhocData.rxChannel = 0;
        adhocData.participants[1] = new Participant();
        adhocData.participants[1].index = 1;
        adhocData.participants[1].name = name;
        adhocData.participants[1].userId = uid;
        adhocData.participants[1].firstName = firstName;
        adhocData.participants[1].lastName = lastName;
        adhocData.participants[1].state = 1;
        adhocData.histEntry = new CallHistEntry();
        adhocData.histEntry.timestamp = System.currentTimeMillis() / 1000;
        adhocData.histEntry.callType = 0;
        adhocData.histEntry.callAnswerType = type;
        adhocData.histEntry.pttNetworkType = networkType;
        adhocData.histEntry.mobileOriginated = true;
        adhocData.histEntry.missed = false;
        adhocData.histEntry.originator = new CallHistEntry.Participant(
            userId, userName, this.firstName, this.lastName);
        adhocData.histEntry.participants =
                                       new ArrayList<CallHistEntry.Participant>(2);
        adhocData.histEntry.participants.add(new CallHistEntry.Participant(
                userId, userName, this.firstName, this.lastName));
        adhocData.histEntry.participants.add(new CallHistEntry.Participant(
                uid, name, firstName, lastName));
        return adhocData;
    }

    /**
     * Sends a private invite for the prepared pending data. In channel mode, a user id that
     * belongs to a group entry instead makes the request a group call, and the prepared data is
     * dropped.
     */
    private void startOutgoingAdhoc(CallSession adhocData, int uid) {
        List.Entry l = null;
        if (inChannelMode) {
            l = (groupList != null)
                ? groupList.getEntryByUid(uid) : null;
            if (l != null) {
                // Type 1 is refused here with code 15 instead of being converted.
                if (adhocData.retryCount == 1) {
                    observer.error(-1, 15, "Alert call to SCOCLAPG");
                    return;
                }
                Debug.debug0(64,
                        "CMI: Convert adhoc to COCL group id=" + l.id);
                // The group call path applies its own checks and reports its own errors; nothing
                // from adhocData is reused.
                startGroupCall(l.id, false);
                return;
            }
        }
        // Follows the same queue, pending and state steps as the adhoc overloads. A negative
        // handle stops before pendingInvites and the sequence number are touched.
        adhocData.sessionId = sequenceNumber;
        Packet invite = callContext.buildPrivateInvite(
                adhocData.sessionId, adhocData.retryCount, uid);
        if (inChannelMode && (doSingleCallTxSelect || getMaxCalls() > 1)) {
            CallContext.appendInChannelSelectedTx(invite);
        }
        adhocData.pttSession = transport.enqueue(invite);
        if (adhocData.pttSession < 0) {
            observer.error(-1, 15, "Offline");
            return;
        }
        synchronized (pendingInvites) {
            pendingInvites.add(adhocData);
        }
        sequenceNumber = (sequenceNumber + 1) % 256;
        if (state == 0) {
            state = 1;
            if (observer != null) {
                observer.stateChange(state);
            }
            listener.onCallStateChanged(state);
        }
    }

    @Override
    public void originateAdhocCall(final int type, final List.Entry entry) {
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public void process() {
                if (entry == null)
                {
                    Debug.debug1(2,
                    "CMI: cannot initiate adhoc call to null List.Entry, type=", type);
                    observer.error(-1, 15, "Null List.Entry");
                    return;
                }
                Debug.debug3(8,
                        "CMI: startAdhocCall type=", type, ", userId=", entry.id);

                if (state == 2
                		|| !network.isLowerLayerUp(false)
                		|| callContext.getRegistrationId() == 65535) {
                    Debug.debug0(2,
                                      "CMI: Cannot do invite when network offline or unregistered");
                    observer.error(-1, 19, null);
                    return;
                }

                // Only contact and group member entries can be called; any other List.Entry is
                // refused with code 15.
                if (!(entry instanceof ContactList.Entry)
                		&& !(entry instanceof GroupMemberList.Entry)) {
                    Debug.debug1(2,
                    	"CMI: cannot initiate adhoc call to List.Entry type ", entry.getClass().toString());
                    observer.error(-1, 15, "Bad List.Entry");
                    return;
                }
                // Refused when any private or adhoc invite is pending, or when an active
                // one-to-one call with this user exists. The error carries the existing call's
                // index with code 62, or -1 with code 61 for a pending invite.
                CallSession adhocData = findOutstandingAdhocInvite();
                CallSession2 call = findPrivateCallByUser(entry.id);
                if (adhocData != null || call != null) {
                    Debug.debug0(8,
                    "CMI: Already have an outstanding adhoc invite or call");
                    observer.error(call != null ? call.getIndex() : -1,
                                   call != null ? 62 : 61,
                                   "uid=" + entry.id);
                    return;
                }

                int userId = entry.id;
                List.Entry l = entry;
                String firstName;
                String lastName;
                boolean forwarded;
                int networkType;

                // A contact entry is replaced by the entry with the same uid in the loaded contact
                // list, when one is found, so names and flags come from the list. A member entry
                // supplies its own userId, is always marked forwarded and uses network type 0.
                if (entry instanceof ContactList.Entry) {
                    if (contactList != null) {
                        List.Entry found = contactList.getEntryByUid(userId);
                        if (found != null) {
                            l = found;
                        }
                    }
                    ContactList.Entry c = (ContactList.Entry) l;
                    firstName = c.firstName;
                    lastName = c.lastName;
                    forwarded = c.rxMessages;
                    networkType = c.networkType;
                } else {
                    GroupMemberList.Entry m = (GroupMemberList.Entry) l;
                    userId = m.userId;
                    firstName = m.firstName;
                    lastName = m.lastName;
                    forwarded = true;
                    networkType = 0;
                }
                // getFullyQualifiedName on the chosen entry names the peer, with "UID:" plus the
                // id as the fallback.
                String name = l.getFullyQualifiedName();
                if (name == null) {
                    name = "UID:" + userId;
                }
                adhocData = buildPrivateAdhoc(type, networkType, userId,
                    name, firstName, lastName, forwarded);
                startOutgoingAdhoc(adhocData, userId);
            }
        });
    }

    @Override
    public void originateAdhocCall(final int type, final int userId, final String name, final String firstName,
            final String lastName) {
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public void process() {
                Debug.debug3(8,
                        "CMI: startAdhocCall type=", type, ", userId=", userId);

                if (state == 2
                		|| !network.isLowerLayerUp(false)
                		|| callContext.getRegistrationId() == 65535) {
                    Debug.debug0(2,
                                      "CMI: Cannot do invite when network offline or unregistered");
                    observer.error(-1, 19, null);
                    return;
                }
                CallSession adhocData = findOutstandingAdhocInvite();
                CallSession2 call = findPrivateCallByUser(userId);
                if (adhocData != null || call != null) {
                    Debug.debug0(8,
                    "CMI: Already have an outstanding adhoc invite or call");
                    observer.error(call != null ? call.getIndex() : -1,
                    		       call != null ? 62 : 61,
                                   "uid=" + userId);
                    return;
                }
                String callName = name;
                String first = firstName;
                String last = lastName;
                // Defaults for a user who is not in the contact list: forwarded, network type 0
                // and the names passed in. A contact list match replaces all of these.
                boolean forwarded = true;
                int networkType = 0;
                if (contactList != null) {
                    ContactList.Entry c = contactList.getEntryByUid(userId);
                    if (c != null) {
                        callName = c.username;
                        first = c.firstName;
                        last = c.lastName;
                        forwarded = c.rxMessages;
                        networkType = c.networkType;
                    }
                }
                // Missing names become "UID:" plus the id, and missing first and last names become
                // empty strings.
                adhocData = buildPrivateAdhoc(type, networkType, userId,
                    callName != null ? callName : "UID:" + userId,
                    first != null ? first : "",
                    last != null ? last : "", forwarded);
                startOutgoingAdhoc(adhocData, userId);
            }
        });
    }

    @Override
    public void originateGroupCall(final GroupList.Entry entry, final boolean emergency) {
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public void process() {
                // emergencyGroupId is assigned after startGroupCall returns, whatever its result.
                // The failure and cancel handlers then recognise the emergency invite by comparing
                // this group id.
                startGroupCall(entry.id, emergency);
                if (emergency) {
                    emergencyGroupId = entry.id;
                }
            }
        });
    }

    @Override
    public void originateGroupCall(final int gid, final boolean emergency) {
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public void process() {
                // Same as the entry overload, with the group id given directly.
                startGroupCall(gid, emergency);
                if (emergency) {
                    emergencyGroupId = gid;
                }
            }
        });
    }

    @Override
    public boolean setSelectedGroupTx(GroupList.Entry entry) {
        // The group list's own entry, when found, replaces the caller's entry, so listenOnly
        // reflects the loaded list.
        if (entry != null && groupList != null) {
            GroupList.Entry tmp = groupList.getEntryByGid(entry.id);
            if (tmp != null) {
                entry = tmp;
            }
        }
        // A null entry clears the selection to type 0 and id -1.
        final int type = (entry != null) ? 1 : 0;
        final int id = (entry != null) ? entry.id : -1;
        final boolean listenOnly = (entry != null) ? entry.listenOnly : false;

        Debug.debug1(64, "CMI: setSelectedGroupTx gid=", id);
        // Listen-only groups can be selected only in channel mode with single channel isolation.
        // This is the only case that returns false, and it returns before anything is queued.
        if (listenOnly && (!inChannelMode || !singleChannelIsolation)) {
            Debug.debug0(64,
                    "CMI: listen only, bail");
            return false;
        }

        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public void process() {
                // The selection is applied in a queued event. True has already been returned by
                // then, even if the event finds nothing to change.
                CallSession2 call = findGroupCall(id);
                if (inChannelMode && (selectedTx.type != type || selectedTx.id != id)) {
                    updateSingleChannelIsolation(type, id);
                    selectedTx.type = type;
                    selectedTx.id = id;
                    Debug.event("SELECTED_TX TYPE=%s ID=%d",
                        selectedTx.type == 1 ? "GROUP" : "NONE",
                        selectedTx.id);
                    // When a call to the group exists, or the group is listen-only (reported as 0,
                    // 0), the listener is told now. Otherwise the report waits for
                    // updateSelectedTxTimer, which startGroupCall may cancel and replace with a
                    // marker on its invite.
                    if (doSingleCallTxSelect || getMaxCalls() > 1) {
                        if (call != null || listenOnly) {
                            listener.onSelectedTxChanged(
                                listenOnly ? 0 : selectedTx.type,
                                listenOnly ? 0 : selectedTx.id);
                        } else {
                            util.scheduleTimer(updateSelectedTxTimer, 1000L);
                        }
                    } else {
                        Debug.debug0(64,
                                "CMI: not multicall nor single call tx select");
                    }
                } else {
                    Debug.debug0(64,
                            "CMI: not channel mode or same group");
                }
            }
        });
        return true;
    }

    @Override
    public GroupList.Entry getSelectedGroupTx() {
        // Null unless a group is selected and the group list is loaded; channel mode is not
        // checked.
        if (selectedTx.type == 1) {
            if (groupList != null) {
                return groupList.getEntryByGid(selectedTx.id);
            }
        }
        return null;
    }

    @Override
    public boolean hasPendingInvites() {
        if (!pendingInvites.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Checks, builds and queues a group invite and returns its pending data, or reports an error
     * and returns null. It is called from the queued originateGroupCall events, from
     * startOutgoingAdhoc's conversion, from the emergency restart timer and from the auto-call
     * tester.
     */
    private CallSession startGroupCall(final int gid, boolean isEmergency) {
        Debug.debug3(8,
            "CMI: startGroupCall gid=", gid, ", isEmergency=", isEmergency);

        // An emergency call skips the offline and lower-layer test here and is handled further
        // down. The registration id test applies to every call.
        if ((!isEmergency && (state == 2 || !network.isLowerLayerUp(false)))
        		|| callContext.getRegistrationId() == 65535) {
            Debug.debug0(2,
                    "CMI: Cannot do invite when network offline or unregistered");
            observer.error(-1, 19, null);
            return null;
        }

        GroupList.Entry entry = null;
        DepartmentList.Department department = null;
        if (groupList != null) {
            entry = groupList.getEntryByGid(gid);
            if (entry != null) {
                if (groupList.departmentList != null) {
                    department = groupList.departmentList.getDepartment(entry.dId);
                }
            }
        }

        // An unknown group passes every permission check. A known group must allow initiation, and
        // an emergency call also needs a group that is not large, not listen-only and of a type
        // other than 0 and 6.
        if (entry != null) {
            if (!entry.canInitiate) {
                Debug.debug1(2,
                    "CMI: Not allowed to initiate calls to gid=", gid);
                observer.error(-1, 33, "canInitiate=false");
                return null;
            }

            if (isEmergency) {
                if (entry.largeGroup) {
                    Debug.debug1(2,
                        "CMI: Not allowed to initiate emergency calls to large group gid=", gid);
                    observer.error(-1, 33, "large group emergency");
                    return null;
                }

                if (entry.listenOnly) {
                    Debug.debug1(2,
                        "CMI: Not allowed to initiate emergency calls to listen only gid=", gid);
                    observer.error(-1, 33, "listen only group emergency");
                    return null;
                }

                if (entry.groupType == 0 ||
                        entry.groupType == 6) {
                    Debug.debug1(2,
                            "CMI: Not allowed to initiate emergency calls to personal group gid=", gid);
                    observer.error(-1, 33, "personal group emergency");
                    return null;
                }
            }
        }

        // A pending invite for the gid, or an active call that is neither terminating nor end
        // pending, refuses a new invite. The error gives the call's index with code 62, or -1 with
        // code 61 for a pending invite.
        CallSession adhocData = findOutstandingInviteByGroup(gid);
        CallSession2 call = findGroupCall(gid);
        if (adhocData != null ||
                (call != null && !call.isTerminating() && !call.isEndPending())) {
            Debug.debug1(8,
            	"CMI: Already have an outstanding invite or call for gid=", gid);
            observer.error(call != null ? call.getIndex() : -1,
                           call != null ? 62 : 61,
                           "gid=" + gid);

            // An emergency request still upgrades what already exists. An active call that is not
            // an initiated emergency is escalated; otherwise a pending invite not yet flagged gets
            // emergency and recording set, so a server retry in cancelMsgInd rebuilds it as an
            // emergency invite.
            if (isEmergency) {
                if (call != null && !call.isInitiatedEmergencyCall()) {
                    Debug.debug1(8,
                                      "CMI: Escalate existing call to emergency for gid=", gid);
                    call.escalateToEmergency();
                } else if (adhocData != null && !adhocData.recording) {
                    Debug.debug1(8,
                                      "CMI: Set outstanding invite to emergency for gid=", gid);
                    adhocData.emergency = true;
                    adhocData.recording = true;
                }
            }
            return null;
        }

        adhocData = new CallSession();
        // Field use for group invites: answered true marks the invite as a group invite,
        // dropReason holds the gid, recording mirrors emergency, queued holds listenOnly and held
        // holds largeGroup.
        adhocData.retryCount = 0;
        adhocData.muted = true;
        adhocData.answered = true;
        adhocData.dropReason = gid;
        adhocData.emergency = isEmergency;
        adhocData.recording = isEmergency;
        adhocData.txChannel = userId;
        adhocData.forwarded = (entry != null) ? entry.rxMessages : false;
        adhocData.queued = (entry != null) ? entry.listenOnly : false;
        adhocData.held = (entry != null) ? entry.largeGroup : false;

        final Packet invite = callContext.buildGroupInvite(sequenceNumber, gid, isEmergency);
        // The selection marker goes on the invite only for the selected group, only while
        // updateSelectedTxTimer is still pending, and only when the group is not listen-only.
        // Cancelling the timer means the listener gets no separate delayed report.
        if (inChannelMode && (doSingleCallTxSelect || getMaxCalls() > 1) &&
                selectedTx.type == 1 && gid == selectedTx.id) {
            if (util.isTimerRunning(updateSelectedTxTimer) && !adhocData.queued) {
                util.cancelTimer(updateSelectedTxTimer);
                CallContext.appendInChannelSelectedTx(invite);
            }
        }

        // A large group gets its history entry here, with only the caller as participant. Other
        // groups have their member list requested from the list cache, and ListSyncListener
        // attaches it when it loads.
        if (adhocData.held) {
            String cname = (entry != null) ? entry.name : "Group";
            adhocData.callee = cname;
            adhocData.participants = new Participant[1];
            adhocData.participants[0] = new Participant();
            adhocData.participants[0].index = 0;
            adhocData.participants[0].name = userName;
            adhocData.participants[0].userId = userId;
            adhocData.participants[0].firstName = firstName;
            adhocData.participants[0].lastName = lastName;
            adhocData.participants[0].state = 2;
            adhocData.rxChannel = 0;
            adhocData.histEntry = new CallHistEntry();
            adhocData.histEntry.timestamp = System.currentTimeMillis() / 1000;
            adhocData.histEntry.callType = 1;
            adhocData.histEntry.callAnswerType = 0;
            adhocData.histEntry.pttNetworkType = entry != null ? entry.networkType : 0;
            adhocData.histEntry.mobileOriginated = true;
            adhocData.histEntry.missed = false;
            if (department != null) {
                adhocData.histEntry.groupInfo = new CallHistEntry.GroupInfo(
                        gid, cname, department.customerId, department.customerName,
                        department.dId, department.name);
            } else {
                // Without department data, the group info carries the entry's customer and
                // department id, or null and 0 when the group is unknown.
                adhocData.histEntry.groupInfo = new CallHistEntry.GroupInfo(gid, cname, 0,
                    entry != null ? entry.customer : null, entry != null ? entry.dId : 0, null);
            }
            adhocData.histEntry.originator = new CallHistEntry.Participant(
                userId, userName, firstName, lastName);
            adhocData.histEntry.participants =
                                           new ArrayList<CallHistEntry.Participant>(1);
            adhocData.histEntry.participants.add(new CallHistEntry.Participant(
                    userId, userName, firstName, lastName));
        } else {
            // A refused list load is reported as FATAL, and the invite is not sent.
            if (!listManager.loadList(3, gid)) {
                listener.onError(CallProcError.FATAL, "null packet");
                return null;
            }
        }

        adhocData.sessionId = sequenceNumber;
        boolean emergencyFail = false;
        // An emergency invite that cannot be sent is not added to pendingInvites. Instead, after
        // the sequence number and state steps below, a queued event reports the group call
        // canceled with the restart flag set and starts the 1000 ms retry timer. A failed
        // non-emergency send returns with code 16 before any of that.
        if (isEmergency && (state == 2 || !network.isLowerLayerUp(false))) {
            // Restart emergency call timer
            emergencyFail = true;
        } else {
            adhocData.pttSession = transport.enqueue(invite);
            if (adhocData.pttSession < 0) {
                if (isEmergency) {
                    emergencyFail = true;
                } else {
                    observer.error(-1, 16, "Offline");
                    return null;
                }
            }
        }

        if (!emergencyFail) {
            synchronized (pendingInvites) {
                pendingInvites.add(adhocData);
            }
        }
        // Advances even for an emergency invite that was not sent.
        sequenceNumber = (sequenceNumber + 1) % 256;
        if (state == 0) {
            state = 1;
            if (observer != null) {
                observer.stateChange(state);
            }
            listener.onCallStateChanged(state);
        }
        if (emergencyFail) {
            eventQueue.enqueue(new EventQueue.Event() {
                @Override
                public void process() {
                    observer.groupCallCanceled(gid, 0, true);
                    startEmergencyRestart(gid);
                }
            });
        }
        return adhocData;
    }

    @Override
    public boolean getRecorderBusy() {
        return voice.getRecorderBusy();
    }

    @Override
    public boolean cancelEmergencyCall() {
        // Returns whether an emergency group was set (id > 0), then clears it to 0 and stops the
        // retry timer.
        boolean rc = emergencyGroupId > 0;
        Debug.debug2(8,
            "CMI: Emergency call to gid=", emergencyGroupId, " canceled");
        emergencyGroupId = 0;
        util.cancelTimer(emergencyRestartTimer);
        return rc;
    }

    @Override
    public void setAutomatedCallTesterGroup(final GroupList.Entry group) {
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public void process() {
                autoCallTester.setGroupId(group.id);
            }
        });
    }

    @Override
    public void startAutomatedCallTester() {
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public void process() {
                autoCallTester.start();
            }
        });
    }

    @Override
    public void stopAutomatedCallTester() {
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public void process() {
                autoCallTester.stop();
            }
        });
    }

    @Override
    public AutoCallState getAutomatedCallTesterState() {
        // Read directly, not through the event queue; the tester's group, start and stop requests
        // are queued.
        return autoCallTester.getState();
    }

    @Override
    public void setAutomatedCallTesterConfig(AutoCallTesterConfig config) {
        autoCallTester.setConfig(config);
    }

    @Override
    public AutoCallTesterConfig getAutomatedCallTesterConfig() {
        return autoCallTester.getConfig();
    }

    /**
     * Looks up an active call by call id, or by sequence number before protocol version 13.
     * @param seq sequence number
     * @param callId call id
     * @return the active call instance or null
     */
    private CallSession2 findCallByCallIdOrSeq(int seq, int callId) {
        // The invite and trying handlers pass the old callId as seq. Before protocol 13 the match
        // is therefore getProcessorFlags against that old id; from 13 on, it is getCallId against
        // callId.
        boolean useCallId = (callContext.getVersion() >= 13);
        CallSession2[] tmpActive = null;
        synchronized (activeCalls) {
            tmpActive = (CallSession2[]) activeCalls.toArray(new CallSession2[0]);
        }
        for (CallSession2 call: tmpActive) {
            if (useCallId) {
                if (call.getCallId() == callId) {
                    return call;
                }
            } else {
                if (call.getProcessorFlags() == seq) {
                    return call;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first active group session with this gid. Terminating and end-pending sessions
     * are included, so startGroupCall and cancelMsgInd check those states themselves.
     */
    public CallSession2 findGroupCall(int gid) {
        CallSession2[] tmpActive = null;
        synchronized (activeCalls) {
            tmpActive = (CallSession2[]) activeCalls.toArray(new CallSession2[0]);
        }
        for (CallSession2 call: tmpActive) {
            if (call.isGroupCall() && call.getGroupId() == gid) {
                return call;
            }
        }
        return null;
    }

    /**
     * Same search as findPrivateCallByUser: the first active non-group session whose peer is uid.
     */
    public CallSession2 findUserCall(int uid) {
        CallSession2[] tmpActive = null;
        synchronized (activeCalls) {
            tmpActive = (CallSession2[]) activeCalls.toArray(new CallSession2[0]);
        }
        for (CallSession2 call: tmpActive) {
            if (!call.isGroupCall() && call.getPeerUserId() == uid) {
                return call;
            }
        }
        return null;
    }


    /**
     * Returns any active private or adhoc session; adhocInviteMsgInd uses it to refuse a second
     * such call.
     */
    private CallSession2 findNonGroupCall() {
        CallSession2[] tmpActive = null;
        synchronized (activeCalls) {
            tmpActive = (CallSession2[]) activeCalls.toArray(new CallSession2[0]);
        }
        for (CallSession2 call: tmpActive) {
            if (!call.isGroupCall()) {
                return call;
            }
        }
        return null;
    }

    private CallSession2 findPrivateCallByUser(int userId) {
        CallSession2[] tmpActive = null;
        synchronized (activeCalls) {
            tmpActive = (CallSession2[]) activeCalls.toArray(new CallSession2[0]);
        }
        for (CallSession2 fred: tmpActive) {
            if (!fred.isGroupCall() && fred.getPeerUserId() == userId) {
                return fred;
            }
        }
        return null;
    }

    /**
     * Matches group invites only (answered true), by the gid stored in dropReason.
     */
    private CallSession findOutstandingInviteByGroup(int gid) {
        CallSession[] tmp;
        synchronized (pendingInvites) {
            tmp = (CallSession[]) pendingInvites.toArray(new CallSession[0]);
        }
        for (CallSession fred: tmp) {
            if (fred.answered && fred.dropReason == gid) {
                return fred;
            }
        }
        return null;
    }

    /**
     * Returns the first pending private or adhoc invite; the originate methods allow only one at a
     * time.
     */
    private CallSession findOutstandingAdhocInvite() {
        CallSession[] tmp;
        synchronized (pendingInvites) {
            tmp = (CallSession[]) pendingInvites.toArray(new CallSession[0]);
        }
        for (CallSession fred: tmp) {
            if (!fred.answered) {
                return fred;
            }
        }
        return null;
    }

    /**
     * Also used when an incoming call to the same group replaces our own emergency invite. When
     * the timer fires it then finds that call and escalates it instead of inviting again.
     */
    private void startEmergencyRestart(int gid) {
        emergencyGroupId = gid;
        util.scheduleTimer(emergencyRestartTimer, 1000L);
    }

    /*
     * With single channel isolation, releases the previously selected group (ending its call)
     * and takes the newly selected one.
     */
    private void updateSingleChannelIsolation(int type, int id) {
        if (singleChannelIsolation) {
            if (selectedTx.type == 1) {
                CallSession2 call = findGroupCall(selectedTx.id);
                Debug.debug3(8, "CMI: updatePerSingleChannelIsolation from ", selectedTx.id,
                        " with end call?", call != null ? "Yes" : "No");
                // When leaving a group from protocol 14 on, an active call to it is ended with
                // reason 28 and no release request is sent. Below 14, or when there is no call,
                // requestGroupTx(old, true) is sent, and any call is ended with reason 2.
                boolean pv14 = callContext.getVersion() >= 14;
                if (call == null || !pv14) {
                    listener.requestGroupTx(selectedTx.id, true);
                }
                if (call != null) {
                    call.endCall(pv14 ? 28 : 2);
                }
            }
            // Only a group selection is requested with false; clearing to type 0 requests nothing.
            if (type == 1) {
                Debug.debug1(8, "CMI: updatePerSingleChannelIsolation to ", id);
                listener.requestGroupTx(id, false);
            }
        }
    }

    /**
     * Retries the emergency group call once per second. It stops when a retry is queued, when the
     * group is found in a set-up or connected call, or when cancelEmergencyCall clears the group.
     */
    private final class EmergencyRestartTimer extends Util.Timer {
        private CallManagerImpl manager;
        EmergencyRestartTimer() {
            super();
            manager = CallManagerImpl.this;
            name = "CmEmergencyCallRestartTimer";
        }

        @Override
        public void expired() {
            boolean rc = true;
            Debug.debug1(8,
                "CMI: Restart emergency call to gid=", manager.emergencyGroupId);
            // While offline no attempt is made; the timer is only rescheduled.
            if (manager.state == 2) {
                Debug.debug2(1,
                    "CMI: Failed to restart emergency call to gid=", manager.emergencyGroupId,
                    " because we are offline");
                rc = false;
            }
            else if (manager.emergencyGroupId > 0) {
                // A live call to the group, such as one that replaced our invite, is escalated
                // instead of sending another invite, and the timer is not rescheduled.
                CallSession2 c = manager.findGroupCall(manager.emergencyGroupId);
                if (c != null && c.isSetupOrConnected()) {
                    Debug.debug0(2,
                        "CMI: Emergency group already in call. Escalate ourselves into emergency");
                    c.escalateEmergency(true, true);
                    return;
                }
                // The sequence number is stepped here and again by startGroupCall after it queues
                // the invite, so a retry's invite uses the number after the one last handed out.
                manager.sequenceNumber = (manager.sequenceNumber + 1) % 256;
                if (manager.startGroupCall(manager.emergencyGroupId, true) == null) {
                    Debug.debug1(1,
                        "CMI: Failed to restart emergency call to gid=", manager.emergencyGroupId);
                    rc = false;
                }
            }
            else {
                // With no group set (0 or below), rc stays true and nothing is rescheduled.
                Debug.debug0(2,
                    "CM: emergenyCall not set in restart emergency call");
            }

            if (!rc) {
                manager.util.scheduleTimer(manager.emergencyRestartTimer, 1000L);
            }
        }
    }

    /**
     * Lets the automated call tester drive the call it started.
     */
    public final class AutoCallListener implements AutoCallTester.Listener  {
        private CallManagerImpl manager;
        private AutoCallListener() {
            manager = CallManagerImpl.this;
        }


        @Override
        public void endCall() {
            // Commands are dropped until tryingMsgInd links the tester's session.
            if (manager.autoCallCall != null) {
                manager.autoCallCall.endCall(2);
            }
        }

        @Override
        public void releasePtt() {
            if (manager.autoCallCall != null) {
                manager.autoCallCall.floorRelease();
            }
        }

        @Override
        public void pressPtt() {
            if (manager.autoCallCall != null) {
                manager.autoCallCall.floorRequest();
            }
        }

        @Override
        public void startCall(int gid) {
            // Kept so that tryingMsgInd can recognise the tester's invite. A null result, meaning
            // the invite was refused, stops the tester.
            manager.pendingAutoCall = manager.startGroupCall(gid, false);
            if (manager.pendingAutoCall == null) {
                Debug.debug1(1,
                        "CMI: Failed to originate ACT call to gid=", gid);
                manager.autoCallTester.stop();
            }
        }

        @Override
        public void onStateChanged(AutoCallState state) {
            if (manager.observer != null) {
                manager.observer.automatedCallTesterStateChangeInd(state);
            }
        }
    }

    private void returnToIdleWhenNothingPending() {
        // Used after an outgoing invite fails or is canceled. Only state 1 drops to 0; an offline
        // manager stays at 2.
        if (activeCalls.isEmpty()
                && pendingInvites.isEmpty()
                && state == 1) {
            state = 0;
            if (observer != null) {
                observer.stateChange(state);
            }
            listener.onCallStateChanged(state);
        }
    }

    private void logCallCancel(int callId, CallSession adhocData, int reason) {
        String fmt;
        Object[] values = new Object[4];
        int value;
        values[0] = callId;
        // Group invites log GROUP with the gid. Two-participant invites log PRIVATE with whichever
        // participant is not the caller: participants 20 and 45 with userId 20 give 45 in either
        // order. Larger invites log ADHOC with the participant count.
        if (adhocData.answered) {
            fmt = "CALL_CANCEL CALLID=%d GROUP=%d REASON=%s NETWORK=%s";
            value = adhocData.dropReason;
        } else if (adhocData.participants != null && adhocData.participants.length == 2) {
            int uid = adhocData.participants[0].userId;
            if (uid == userId) {
                uid = adhocData.participants[1].userId;
            }
            fmt = "CALL_CANCEL CALLID=%d PRIVATE=%d REASON=%s NETWORK=%s";
            value = uid;
        } else {
            fmt = "CALL_CANCEL CALLID=%d ADHOC=%d REASON=%s NETWORK=%s";
            value = adhocData.participants != null ? adhocData.participants.length : 0;
        }
        values[1] = value;
        values[2] = CallEndReason.getName(reason);
        values[3] = NetworkType.getName(network.getNetworkType());
        Debug.event(fmt, values);
    }

    private void recordEndedCall(int callId) {
        // The map is keyed by end time in ms with the call id as value, and it is pruned right
        // after the insert.
        endedCalls.put(util.getTimeMs(), callId);
        expireEndedCalls();
    }

    private void expireEndedCalls() {
        if (!endedCalls.isEmpty()) {
            long now = util.getTimeMs();
            Iterator iter = endedCalls.keySet().iterator();
            while (iter.hasNext()) {
                Long stamp = (Long) iter.next();
                // Drops entries older than 5000 ms. With now at 6000, an entry stamped at 999
                // goes, and entries stamped at 1000 or later stay.
                if (stamp.longValue() + maxActiveCallHistoryAgeMs < now) {
                    Debug.debug1(8,
                        "CMI: expire ended callId [age]=", endedCalls.get(stamp));
                    iter.remove();
                }
            }
            // If more than 8 entries remain, entries are removed by sorted timestamp until exactly
            // 8 are left.
            if (endedCalls.size() > maxActiveCallHistory) {
                Long[] stamps = (Long[]) endedCalls.keySet().toArray(new Long[0]);
                Arrays.sort(stamps);
                for (int i = stamps.length; i > maxActiveCallHistory; --i) {
                    long stamp = stamps[i - 1];
                    Debug.debug1(8,
                        "CMI: expire ended callId [size]=", endedCalls.get(stamp));
                    endedCalls.remove(Long.valueOf(stamp));
                }
            }
        }
    }

    /**
     * Handles incoming invite, trying, cancel and override indications.
     *
     */
    public final class InviteHandler implements CallContext.Listener {

        private CallManagerImpl manager;
        private InviteHandler() {
            manager = CallManagerImpl.this;
        }

        /**
         * Adhoc Invite Listener.
         */
        @Override
        public void adhocInviteMsgInd(int seq, int callId, int callId2, int offlineTime,
            boolean autoAnswer, int adhocType, ConnectionParams cp,
            String userText, CallTimers timers, int flags, int from,
            int initiatingUserId, int callType, int[] unsorted, int[] sorted,
            byte [] callData) {

            // This method should find or start a fully connected call or cancel for
            // the opposite party to avoid having any dangling call setups.

            CallSession2 call = null;
            // rc decides the outcome: 0 or positive sets up a call, negative rejects with reason
            // -rc, and 1 marks a duplicate of a call that is already active.
            int rc = 0;
            // A positive offlineTime means the invite arrives after the call is over, so it is
            // only recorded as missed.
            boolean missed = offlineTime > 0;
            boolean pv13 = manager.callContext.getVersion() >= 13;
            Debug.debug9(8,
                "CMI: adhocInviteMsgInd: missed=", missed,
                ", originatorUid=", from,
                ", pv13=", pv13,
                ", oldCallId=", callId,
                ", newCallId=", callId2);
            if (!missed) {
                // Protocol 13 and up match callId2; earlier versions match callId against
                // getProcessorFlags.
                call = manager.findCallByCallIdOrSeq(callId, callId2);
                if (call == null) {
                    // While offline the invite is dropped without a reply, leaving the sender to
                    // resend.
                    if (manager.state == 2) {
                        Debug.debug0(2,
                            "CMI: Drop invite while OFFLINE. Hopefully it clears by the resend.");
                        return;
                    }

                    rc = manager.listener.getCallStatus();
                    CallSession2 c = manager.findNonGroupCall();
                    // Only one private or adhoc call may run at a time: another active non-group
                    // session turns a fresh invite into a rejection with reason 1.
                    if (rc == 0 && c != null) {
                        Debug.debug4(2,
                                "CaM: Adhoc invite id=", callId2,
                                " when another adhoc call id=", c.getCallId(),
                                " is going");
                        rc = -1;
                    }
                    if (rc == 0) {
                        // The observer is asked only when the listener's status is 0; a nonzero
                        // status is used as rc directly.
                        rc = manager.observer.acceptIncomingCall(false, true);
                    }
                    if (rc >= 0) {
                        // When no idle session is left, takeCall may reclaim a terminating or
                        // end-pending one.
                        call = takeCall();
                        if (call == null) {
                            Debug.debug0(2,
                                    "CMI: No free calls. Sending cancel.");
                            rc = -1;
                        }
                    } else {
                        Debug.debug0(2,
                                "CMI: Can't start call. Sending cancel.");
                    }
                } else {
                    // A duplicate skips the rejection and falls through to setupCall on the
                    // session already handling this call.
                    rc = 1;
                    Debug.debug0(8,
                        "CMI: duplicate invite received");
                }

                // The reject is sent as a response outside any transaction (-1). It then becomes a
                // missed call, unless this call id was already reported missed or the invite is
                // auto-answer.
                if (rc != 1 && rc < 0) {
                    Debug.event("CALL_CANCEL CALLID=%d FROM_USER=%d REASON=%s NETWORK=%s",
                            callId2, from, CallEndReason.getName(-1 * rc),
                            NetworkType.getName(manager.network.getNetworkType()));

                    Packet cancel;
                    if (pv13) {
                        cancel = manager.callContext.buildRejectCall(seq, callId2, -1 * rc);
                    } else {
                        cancel = manager.callContext.buildRejectLegacy(seq, callId, -1 * rc);
                    }
                    manager.transport.sendTransactionResponse(null, cancel, -1);
                    if ((pv13 && manager.lastMissedCallId == callId2)
                            || (!pv13 && manager.lastMissedCallId == callId)
                            || autoAnswer) {
                        return;
                    }
                    Debug.debug1(8,
                        "CMI: Missed Call ", pv13 ? callId2 : callId);
                    missed = true;
                }
            }
            if (missed) {
                if (offlineTime > 0) {
                    Debug.event("CALL_MISSED CALLID=%d FROM_USER=%d REASON=EXPIRED SECONDS=%d NETWORK=%s",
                            callId2, from, offlineTime, NetworkType.getName(
                                           manager.network.getNetworkType()));
                }
                // A call id already reported missed, or an auto-answer invite, is not reported
                // again.
                if ((!pv13 || manager.lastMissedCallId != callId2)
                        && (pv13 || manager.lastMissedCallId != callId)
                        && !autoAnswer) {
                    Debug.debug1(8,
                        "CMI: Missed Call callId=", pv13 ? callId2 : callId);
                    manager.lastMissedCallId = pv13 ? callId2 : callId;
                    // An expired invite for a call that is already running is dropped without a
                    // missed record.
                    if ((call = manager.findCallByCallIdOrSeq(callId, callId2)) != null) {
                        if (offlineTime > 0) {
                            Debug.debug1(2,
                                    "CMI: Dropped missed invite since call appears to be going, callid=",
                                    callId);
                            return;
                        }
                    }

                    if (call == null) {
                        // The missed record needs a session, and it is skipped silently when none
                        // is idle. The first idle session is borrowed directly rather than through
                        // takeCall, so nothing is reclaimed or reinitialized.
                        if (manager.idleCalls.isEmpty()) {
                            return;
                        }
                        synchronized (activeCalls) {
                            call = (CallSession2) manager.idleCalls.firstElement();
                            manager.idleCalls.remove(call);
                            manager.activeCalls.add(call);
                        }
                    }

                    call.onInvite(autoAnswer, adhocType, from, initiatingUserId, unsorted, sorted,
                    		null, true);
                }
                // After the missed record the session goes straight back to idle, so this branch
                // never leaves a session bound to the call.
                if (call != null) {
                    synchronized (activeCalls) {
                        manager.activeCalls.remove(call);
                        call.resetCallState();
                        manager.idleCalls.add(call);
                    }
                }
            } else {
                // For an accepted or duplicate invite, an idle manager becomes active before the
                // session is set up.
                if (manager.state == 0) {
                    manager.state = 1;
                    if (manager.observer != null) {
                        manager.observer.stateChange(manager.state);
                    }
                    manager.listener.onCallStateChanged(manager.state);
                }

                // A configured timer set for the current network type overrides the signaled
                // timers. With three configs, network type 1 uses callTimerConfigs[1], while type
                // 3 keeps the signaled timers.
                int nt = manager.network.getNetworkType();
                if (manager.callTimerConfigs != null &&
                        nt >= 0 &&
                        nt < manager.callTimerConfigs.length) {
                    Debug.debug1(8,
                        "CMI: Set call timers from config for nt=", nt);
                    timers = manager.callTimerConfigs[nt];
                }

                // Possible SCOCLAPG conversion
                if (adhocType == 0 &&
                        callType == 2 &&
                        from > 0 && manager.inChannelMode) {
                    // In channel mode, an invite with adhocType 0 and callType 2 from a user who
                    // has a group entry of type 6 is set up as a group call on that group. The
                    // conversion is skipped when the user is in the contact list with a nonzero
                    // network type.
                    ContactList.Entry c = (manager.contactList != null)
                        ? manager.contactList.getEntryByUid(from) : null;
                    GroupList.Entry g = (manager.groupList != null)
                        ? manager.groupList.getEntryByUid(from) : null;
                    if (g != null) {
                        if (g.groupType == 6) {
                            if (c == null || c.networkType == 0) {
                                Debug.debug3(8,
                                    "CMI: SCOCLAPG conversion UID=", from, " to GID=", g.id);
                                call.setupGroupCall(
                                    seq,
                                    callId, callId2,
                                    false,
                                    autoAnswer,
                                    false, // isAutoAnswer
                                    cp,
                                    userText,
                                    timers,
                                    flags,
                                    from,
                                    g.id,
                                    true);
                                return;
                            }
                        }
                    }
                }

                call.setupCall(
                    seq,
                    callId,
                    callId2,
                    autoAnswer,
                    adhocType,
                    cp,
                    userText,
                    timers,
                    flags,
                    from,
                    initiatingUserId,
                    callType,
                    unsorted,
                    sorted,
                    callData);
            }
        }

        /**
         * Group Invite Listener
         */
        @Override
        public void groupInviteMsgInd(
            int seq, int callId, int callId2, int offlineTime,
            boolean isEmergency,
            boolean isListen,
            boolean isAutoAnswer,
            boolean listensForMissed,
            ConnectionParams cp,
            String userText,
            CallTimers timers,
            int flags,
            int from,
            int groupListVersion,
            int memberListVersion,
            int groupId) {

            // This method should find or start a fully connected call or cancel for
            // the opposite party to avoid having any dangling call setups.
            CallSession2 call = null;
            int rc = 0;
            boolean missed = offlineTime > 0;
            boolean pv13 = manager.callContext.getVersion() >= 13;
            GroupList.Entry g = (manager.groupList != null)
                ? manager.groupList.getEntryByGid(groupId) : null;

            Debug.debug(8,
                    "CMI: groupInviteMsgInd: missed=%s, gid=%d, pv13=%s, oldCallId=%d, "
                    + "newCallId=%d, groupListVersion=%d, groupMemberListVersion=%d",
                    (missed ? "Yes" : "No"), groupId, (pv13 ? "Yes" : "No"),
                    callId, callId2, groupListVersion, memberListVersion);

            // Asks the list cache for at least the signaled group list version (type 1, id 1). For
            // groups not known to be large it also asks for the member list version (type 3, the
            // gid). Both requests are made before the invite is judged.
            if (groupListVersion > 0) {
                manager.listManager.ensureListVersion(1, 1, groupListVersion);
            }

            if (memberListVersion > 0 && (g == null || !g.largeGroup)) {
                manager.listManager.ensureListVersion(3,
                        groupId, memberListVersion);
            }

            if (!missed) {
                call = manager.findCallByCallIdOrSeq(callId, callId2);
                if (call == null) {
                    if (manager.state == 2) {
                        Debug.debug0(2,
                            "CMI: Drop invite while OFFLINE. Hopefully it clears by the resend.");
                        return;
                    }

                    rc = manager.listener.getCallStatus();
                    if (rc == 0) {
                        // The observer's accept check is told whether the invite is an emergency
                        // or auto-answer invite.
                        rc = manager.observer.acceptIncomingCall(
                                isEmergency || isAutoAnswer, false);
                    }

                    // Under single channel isolation, a plain invite is rejected after the
                    // observer has accepted it: with reason 7 for an unknown group and reason 10
                    // for a group marked blocked.
                    if (rc >= 0 && !isEmergency && !isAutoAnswer &&
                            manager.singleChannelIsolation &&
                            (g == null || g.blocked)) {
                        Debug.debug3(2,
                            "CMI: reject call in single channel isolation because null?",
                            g == null ? "Yes" : "No", ", or blocked locally?",
                            g != null ? "Yes" : "No");
                        rc = g == null ? -7 : -10;
                    }

                    if (rc >= 0) {
                        CallSession2[] tmp = null;
                        synchronized (activeCalls) {
                            tmp = (CallSession2[]) activeCalls.toArray(new CallSession2[0]);
                        }
                        // No active call matched this call id, so any active session for the same
                        // group belongs to an older call. It is force-ended before a session is
                        // taken.
                        for (CallSession2 c: tmp) {
                            if (c.isGroupCall()) {
                                if (c.getGroupId() == groupId) {
                                    Debug.debug3(2,
                                        "CMI: drop call for group=", groupId, " with different callid=", c.getCallId());
                                    c.forceEnd();
                                }
                            }
                        }

                        call = takeCall();
                        if (call == null) {
                            Debug.debug0(2,
                                "CMI: No free calls. Sending cancel.");
                            rc = -1;
                        }
                    } else {
                        Debug.debug0(2,
                            "CMI: Can't start call. Sending cancel.");
                    }
                } else {
                    rc = 1;
                    Debug.debug0(8,
                            "CMI: duplicate invite received");
                }

                if (rc != 1 && rc < 0) {
                    Debug.event("CALL_CANCEL CALLID=%d FROM_GROUP=%d REASON=%s NETWORK=%s",
                            callId2, groupId, CallEndReason.getName(-1 * rc),
                            NetworkType.getName(manager.network.getNetworkType()));

                    Packet cancel;
                    if (pv13) {
                        cancel = manager.callContext.buildRejectCall(seq, callId2, -1 * rc);
                    } else {
                        cancel = manager.callContext.buildRejectLegacy(seq, callId, -1 * rc);
                    }

                    manager.transport.sendTransactionResponse(null, cancel, -1);

                    // No missed record is made for a call id already reported missed, for a listen
                    // invite, or when listensForMissed is false.
                    if ((pv13 && manager.lastMissedCallId == callId2) ||
                            (!pv13 && manager.lastMissedCallId == callId)) {
                        return;
                    } else if (isListen || !listensForMissed) {
                        return;
                    }

                    Debug.debug1(8,
                        "CMI: Missed Call ", pv13 ? callId2 : callId);
                    missed = true;
                }
            }

            if (missed) {
                if (offlineTime > 0) {
                    Debug.event("CALL_MISSED CALLID=%d FROM_GROUP=%d REASON=EXPIRED SECONDS=%d NETWORK=%s",
                            callId2, groupId, offlineTime, NetworkType.getName(
                                           manager.network.getNetworkType()));
                }
                // Invites that arrive already missed get the same filter, here applied before any
                // session is borrowed.
                if ((pv13 && manager.lastMissedCallId == callId2) ||
                        (!pv13 && manager.lastMissedCallId == callId)) {
                    return;
                } else if (isListen || !listensForMissed) {
                    return;
                }

                Debug.debug1(8,
                        "CMI: Missed Call ", pv13 ? callId2 : callId);
                manager.lastMissedCallId = pv13 ? callId2 : callId;

                if ((call = manager.findCallByCallIdOrSeq(callId, callId2)) != null) {
                    if (offlineTime > 0) {
                        Debug.debug1(2,
                                "CMI: Dropped missed invite since call appears to be going, callid=",
                                callId);
                        return;
                    }
                }

                if (call == null) {
                    if (manager.idleCalls.isEmpty()) {
                        return;
                    }
                    synchronized (activeCalls) {
                        call = (CallSession2) manager.idleCalls.firstElement();
                        manager.idleCalls.remove(call);
                        manager.activeCalls.add(call);
                    }
                }

                // The found or borrowed session is always returned to idle after the missed
                // record.
                call.inviteGroup(isEmergency, isListen, from, groupId, true);
                synchronized (activeCalls) {
                    manager.activeCalls.remove(call);
                    call.resetCallState();
                    manager.idleCalls.add(call);
                }

            } else {
                if (manager.state == 0) {
                    manager.state = 1;
                    if (manager.observer != null) {
                        manager.observer.stateChange(manager.state);
                    }
                    manager.listener.onCallStateChanged(manager.state);
                }

                // Check for an outgoing invite to the same group.
                CallSession pf = manager.findOutstandingInviteByGroup(groupId);
                // Both sides called the same group, so our outgoing invite is canceled in favour
                // of the incoming one. If ours was an emergency, the restart timer later escalates
                // the joined call.
                if (pf != null) {
                    Debug.debug1(2,
                        "CMI: Got an invite for the same group we sent one for, gid=", groupId);

                    // cancel the outbound request.
                    manager.transport.cancelTransaction(pf.pttSession);
                    synchronized (pendingInvites) {
                        pendingInvites.remove(pf);
                    }
                    if (pf.recording) {
                        Debug.debug0(2,
                            "CMI: The canceled invite was for an emergency. Escalate me.");
                        manager.startEmergencyRestart(groupId);
                    }
                }

                int nt = manager.network.getNetworkType();
                if (manager.callTimerConfigs != null &&
                        nt >= 0 &&
                        nt < manager.callTimerConfigs.length) {
                    Debug.debug1(8,
                        "CMI: Set call timers from config for nt=", nt);
                    timers = manager.callTimerConfigs[nt];
                }

                // The final false marks an ordinary group setup; the SCOCLAPG conversion in
                // adhocInviteMsgInd passes true.
                call.setupGroupCall(
                    seq,
                    callId,
                    callId2,
                    isEmergency,
                    isListen,
                    isAutoAnswer,
                    cp,
                    userText,
                    timers,
                    flags,
                    from,
                    groupId,
                    false);
            }
        }

        /**
         * Trying Listener
         */
        @Override
        public void tryingMsgInd(
            int seq, int callId, int callId2,
            ConnectionParams cp,
            String userText,
            CallTimers timers,
            int flags,
            boolean ignored,
            int originatorId) {

            boolean pv13 = manager.callContext.getVersion() >= 13;
            Debug.debug5(8,
                "CMI: tryingMsgInd: pv13=", pv13,
                ", oldCallId=", callId,
                ", newCallId=", callId2);

            int nt = manager.network.getNetworkType();
            if (manager.callTimerConfigs != null &&
                    nt >= 0 &&
                    nt < manager.callTimerConfigs.length) {
                Debug.debug1(8,
                    "CMI: Set call timers from config for nt=", nt);
                timers = manager.callTimerConfigs[nt];
            }

            // The session lookup uses the call ids, and the pending lookup uses seq, the sequence
            // number the invite was sent with.
            CallSession2 call = manager.findCallByCallIdOrSeq(callId, callId2);
            CallSession pendingData = findPendingBySeq(seq);
            // A session already bound to this call gets the new data without pending data. Any
            // pending entry for seq is dropped and its transaction completed.
            if (call != null) {
                Debug.debug1(8,
                    "CMI: Got dup trying for callid ", callId);
                call.attachCallData(
                    null,
                    seq,
                    callId,
                    callId2,
                    cp,
                    userText,
                    timers,
                    flags,
                    ignored);
                if (pendingData != null) {
                    synchronized (pendingInvites) {
                        pendingInvites.remove(pendingData);
                    }
                    manager.transport.transactionComplete(pendingData.pttSession);
                }
                return;
            }

            // First trying for our invite: a session is taken, the manager moves to 1, the
            // transaction is completed and the pending data is handed to the session.
            if (pendingData != null) {
                call = takeCall();
                // With no session available, the pending entry stays and nothing is reported.
                if (call != null) {
                    if (manager.state == 0) {
                        manager.state = 1;
                        if (manager.observer != null) {
                            manager.observer.stateChange(manager.state);
                        }
                        manager.listener.onCallStateChanged(manager.state);
                    }
                    synchronized (pendingInvites) {
                        pendingInvites.remove(pendingData);
                    }
                    manager.transport.transactionComplete(pendingData.pttSession);

                    // An identity match with the tester's pending invite links this session for
                    // AutoCallListener.
                    if (pendingData == manager.pendingAutoCall) {
                        manager.autoCallCall = call;
                    }

                    // Every builder sets txChannel to our own userId; only a negative value is
                    // replaced by the originator named in the trying.
                    if (pendingData.txChannel < 0) {
                        pendingData.txChannel = originatorId;
                    }

                    call.attachCallData(
                        pendingData,
                        seq,
                        callId,
                        callId2,
                        cp,
                        userText,
                        timers,
                        flags,
                        ignored);
                    return;
                }
            } else {
                Debug.debug1(2,
                    "CMI: cannot get call for seq ", seq);
            }
        }

        /**
         * Cancel Listener. Matches the pending invite by sequence number.
         */
        @Override
        public void cancelMsgInd(SignalingConnection connection, int seq,
                int callId, int callId2, int dropReason) {
            boolean pv13 = manager.callContext.getVersion() >= 13;
            // Only cancels for our own pending invites, found by seq, are handled; anything else
            // is only logged.
            CallSession pendingData = findPendingBySeq(seq);
            if (pendingData != null) {
                boolean emergencyRestart = false;
                synchronized (pendingInvites) {
                    pendingInvites.remove(pendingData);
                }
                Packet packet;
                // The ack reuses the pending transaction handle. A null packet is reported as
                // FATAL, but handling continues.
                if (pv13) {
                    packet = manager.callContext.buildCancelAck(seq, callId2);
                } else {
                    packet = manager.callContext.buildCancelAckLegacy(seq, callId);
                }
                if (packet != null) {
                    manager.transport.sendTransactionResponse(connection, packet, pendingData.pttSession);
                } else {
                    manager.listener.onError(CallProcError.FATAL, "null packet");
                }

                CallSession2 activeCall = null;
                // For a group we are already in an active call with, the cancel is acknowledged
                // but not reported. If it is the emergency group, the call is escalated.
                if (pendingData.answered) {
                    activeCall = manager.findGroupCall(pendingData.dropReason);
                }
                if (activeCall != null && !activeCall.isTerminating() &&
                        !activeCall.isEndPending()) {
                    Debug.debug1(2,
                        "CMI: Got a cancel for group we are already in call with, gid=", pendingData.dropReason);
                    if (manager.emergencyGroupId > 0 && pendingData.dropReason == manager.emergencyGroupId) {
                        Debug.debug0(2,
                            "CMI: And it's an emergency. Escalate it.");
                        activeCall.escalateToEmergency();
                    }
                    return;
                }

                boolean doomed = false;
                // For the emergency group's invite, dropReason 24 leaves the retry to the code
                // below. Reasons 9, 0 and 20 give up and report an emergency cancel. Any other
                // reason schedules the restart timer and passes the restart flag to the observer.
                if (manager.emergencyGroupId > 0 && pendingData.dropReason == manager.emergencyGroupId) {
                    if (dropReason == 24) {
                        Debug.debug0(2,
                            "CMI: Server canceled emergency call but told us to try again.");
                    } else if (dropReason == 9 ||
                                dropReason == 0 ||
                                dropReason == 20) {
                        Debug.debug0(1,
                            "CMI: Server canceled emergency and there is no recovery. We are doomed.");
                        doomed = true;
                    } else {
                        Debug.debug0(2,
                            "CMI: Server canceled call. Restart emergency call timer");
                        emergencyRestart = true;
                        manager.util.scheduleTimer(emergencyRestartTimer, 1000L);
                    }
                    // Unless giving up, when no session is idle the active non-emergency session
                    // with the smallest getPriority value is ended with reason 2 to free one; on a
                    // tie the earliest in list order is ended.
                    if (dropReason != 9 &&
                        dropReason != 0 &&
                        dropReason != 20 &&
                        manager.idleCalls.isEmpty()) {
                        // No free call: end the lowest priority non-emergency call.
                        CallSession2 kicker = null;
                        CallSession2[] tmp = null;
                        synchronized (activeCalls) {
                            tmp = (CallSession2[]) activeCalls.toArray(new CallSession2[0]);
                        }
                        for (CallSession2 c: tmp) {
                            if(!c.isEmergencyCall()) {
                                if (kicker == null || kicker.getPriority() > c.getPriority()) {
                                    kicker = c;
                                }
                            }
                        }
                        if (kicker != null) {
                            Debug.debug0(8,
                                    "CMI: Try to end active call to make room for emergency call");
                            kicker.endCall(2);
                        }
                    }
                }

                // Reasons 7 and 27 ask the listener for a list sync; the cancel is still reported.
                if (dropReason == 7
                        || dropReason == 27) {
                    Debug.debug0(2,
                            "CMI: list sync issue. attempt to sync.");
                    manager.listener.onSyncRequested();
                } else if (dropReason == 24) {
                    // A group invite is resent with a fresh sequence number and the same emergency
                    // flag, and put back in pendingInvites without reporting a cancel. If the
                    // transport refuses it, or the invite was private or adhoc, the cancel is
                    // reported below.
                    if (pendingData.answered) {
                        Debug.debug1(8,
                                "CMI: Server told us to try again for gid=", pendingData.dropReason);
                        pendingData.sessionId = manager.sequenceNumber;
                        Packet retry = manager.callContext.buildGroupInvite(pendingData.sessionId,
                                pendingData.dropReason, pendingData.recording);
                        pendingData.pttSession = manager.transport.enqueue(retry);
                        if (pendingData.pttSession >= 0) {
                            manager.sequenceNumber = (manager.sequenceNumber + 1) % 256;
                            synchronized (pendingInvites) {
                                pendingInvites.add(pendingData);
                            }
                            return;
                        }
                    } else {
                        Debug.debug0(2,
                                "CMI: Server told us to try again on an adhoc call. Oh well");
                    }
                }

                // Logged with callId2 as the call id, whatever the protocol version.
                manager.logCallCancel(callId2, pendingData, dropReason);
                if (doomed) {
                    manager.observer.emergencyCallCanceled(pendingData.dropReason);
                } else if (pendingData.answered) {
                    manager.observer.groupCallCanceled(pendingData.dropReason,
                        dropReason, emergencyRestart);
                } else {
                    int[] uids = null;
                    Participant[] parts = pendingData.participants;
                    if (parts != null && parts.length > 1) {
                        uids = new int[parts.length - 1];
                        int ii = 0;
                        // Exclude user index 0 (self)
                        for (int i = 1; i < parts.length; ++i) {
                            uids[ii++] = parts[i].userId;
                        }
                    }
                    manager.observer.adhocCallCanceled(uids, dropReason);
                }
                manager.returnToIdleWhenNothingPending();
            } else {
                Debug.debug1(2,
                    "CMI: Cannot get call for seq ", seq);
            }
        }

        /**
         *  Ends a call that was overridden.
         */
        @Override
        public void overrideMsgInd(int callId) {
            // Matched by call id; 0 is passed for the older sequence lookup.
            CallSession2 call = manager.findCallByCallIdOrSeq(0, callId);
            if (call != null) {
                Debug.debug1(2,
                        "CMI: found override callid=", callId);
                // Ended with reason 17 and moved back to idle at once, without waiting for the
                // session's own state report.
                call.endCallWithReason(false, 17, false);
                synchronized (activeCalls) {
                    manager.activeCalls.remove(call);
                    call.resetCallState();
                    manager.idleCalls.add(call);
                }

            } else {
                Debug.debug1(2,
                        "CMI: cannot find override callid=", callId);
            }
        }

        /**
         * Returns the first entry whose sessionId equals seq. Since numbers wrap at 256, an older
         * entry comes first if two share a number.
         */
        private CallSession findPendingBySeq(int seqNumber) {
            CallSession[] tmp;
            synchronized (pendingInvites) {
                tmp = (CallSession[]) pendingInvites.toArray(new CallSession[0]);
            }
            for (CallSession fred: tmp) {
                if (fred.sessionId == seqNumber) {
                    return fred;
                }
            }
            return null;
        }

        /**
         * Prefers the first idle session and moves it to active. When none is idle, the first
         * active session that is terminating or end pending is reset and reused, and it stays in
         * activeCalls. Either way the result is reinitialized, and null means every session is
         * busy.
         */
        private CallSession2 takeCall() {
            CallSession2 call = null;
            synchronized (activeCalls) {
                if (!manager.idleCalls.isEmpty()) {
                    call = (CallSession2) manager.idleCalls.firstElement();
                    manager.idleCalls.remove(call);
                    manager.activeCalls.add(call);
                } else {
                    // The first qualifying session in list order is reset and taken.
                    CallSession2[] tmp = (CallSession2[]) manager.activeCalls.toArray(new CallSession2[0]);
                    for (CallSession2 c: tmp) {
                        if (c.isTerminating() || c.isEndPending()) {
                            Debug.debug0(2,
                                "CMI: No free calls but found one in cleanup or pending ended state. Taking it");
                            c.resetCallState();
                            call = c;
                            break;
                        }
                    }
                }
            }
            if (call != null) {
                call.reinitialize();
            }
            return call;
        }
    }
}
