package com.milalia.eptt.core.call;

import com.milalia.eptt.core.api.Call;
import com.milalia.eptt.core.api.CallManager;
import com.milalia.eptt.core.common.CallEndReason;
import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.CallState;
import com.milalia.eptt.core.common.CallTimers;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.EmergencyState;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.ListManagementResponse;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.core.common.VoiceQualityRxReport;
import com.milalia.eptt.core.common.VoiceQualityTxReport;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * Encapsulate call state and control.
 */
public final class CallImpl implements Call {
    /** Used to identify this call */
    private final int callIndex;

    /** Call manager listener */
    private CallManagerImpl.CallManagerListener listener = null;

    /** Observer for outgoing manager events */
    private CallManager.Observer managerObserver = null;

    /** Call events reported to the owner */
    private CallEvents callbacks = null;

    /** Our call state observer */
    private Call.Observer observer = null;

    /** Time source */
    private final Util util;

    /** Used to post API requests */
    private final EventQueue taskQueue;

    /** Network connection */
    private final Network network;

    /** Voice record/playback */
    private final Voice voice;

    /** Protocol configuration */
    private final EpttProtocol callConfig;

    /** Voice privacy manager */
    private final VoicePrivacy voicePrivacy;

    /** List Cache */
    private final ListCache listManager;

    /** Current state of this call */
    private int state = 0;

    /** Call signalling */
    private final CallProc callProc;

    /** Signalling events for start, end, and join */
    private final CallProcObserver procListener;

    /** Media session handler */
    private final DataPath mediaSession;

    /** Current contact list object */
    private ContactList contacts = null;

    /** Current group list object */
    private GroupList groups = null;

    /** Current group member list object */
    private GroupMemberList groupMembers = null;

    /** Track an in process call invite */
    private PendingCallInvite callData = null;

    /** Media connection description */
    private DataPath.ConnectionDesc mediaOffer = null;

    /**
     * Chooses how setTalkerName splits a talker name: 0 leaves first and last names alone, 1 or 4
     * put the name in firstName, and any other value puts it in lastName.
     */
    private int displayNameMode = 0;

    /** User ID of local user */
    private int localUserId = 0;

    /** Display name of local user */
    private String localName = null;

    /** First name of local user */
    private String localFirstName = null;

    /** Last name of local user */
    private String localLastName = null;

    /** Media related flags */
    private int callFlags = 0;

    /** Current talker */
    private int talkerIndex = -1;
    /**
     * User id of the current talker, or -1 when only an index is known; updateCurrentTalker
     * searches the participants by this id when talkerIndex is negative.
     */
    private int talkerUid = -1;
    /**
     * Either an element of callData.participants or a stand-alone Participant built when the
     * talker is not in the list; it is cleared on floor idle, floor revoke and reset.
     */
    private Participant currentTalker = null;
    /**
     * Override flag from the latest floor-taken event, replayed with currentTalker whenever
     * floorTaken is sent again to an observer.
     */
    private boolean currentTalkerOverride = false;

    /** Internal list observer object */
    private final ListObserver listObserver = new ListObserver();

    /** Set once the call has been reported to the manager observer */
    private boolean startCalled = false;

    /** Flag indicating whether we need server data */
    private boolean waitingForServer = false;

    /** For group calls, we need to handle pending info after the call starts */
    private int[] pendingNotifyIds = null;
    /**
     * List version the held notify refers to, or -1 when nothing is held; doPendingUpdates
     * compares it with the loaded member list version before replaying.
     */
    private int pendingNotifyVersion = -1;
    /**
     * Locations keyed by participant index while no usable participant list exists; a later
     * location for the same index replaces the earlier one, and dispatchLocations empties the map
     * once a matching list version is loaded.
     */
    private final HashMap<Integer, LocationInfo> pendingLocations = new HashMap<>();
    /**
     * Set when onCallEnded arrives before the start was reported; doPendingUpdates clears it and
     * calls onCallEnded again with pendingEndReason once startCalled is true.
     */
    private boolean callEndPending;
    /**
     * Set by cancelEmergency and cleared whenever the cancel is reported, so onCallEnded sends
     * emergencyCancel to the observer only if no earlier path has done so.
     */
    boolean emergencyCancelled;
    private int pendingEndReason;
    /**
     * Set when changeState(0) arrives while an end is pending, so the idle state is applied only
     * after the held end has been reported.
     */
    private boolean idlePending;

    /** If the contact list has not been fetched, handle call invites asynchronously */
    private int pendingCallType;
    /**
     * Contact ids of an adhoc invite held while the contact list is re-fetched; the contact-list
     * branch of ListObserver replays them through handleInvite.
     */
    private int[] pendingInviteIds = null;
    private int pendingInviteOriginator = -1;
    private boolean pendingReInvite = false;
    private boolean pendingInviteFlag = false;

    /** If emergency info not fetched, handle emergency asynchronously */
    private int pendingEmergencyVersion = -1;
    /**
     * Participant indices from a held emergency state; only this or pendingEmergencyUids is
     * non-null, and which one is set picks the replay routine.
     */
    private int[] pendingEmergencyStates = null;
    /**
     * User ids from a held V13 emergency state, replayed through processEmergencyUids.
     */
    private int[] pendingEmergencyUids = null;

    /** Whether the user ended the call, and whether ended was reported */
    private boolean endRequested = false;
    /**
     * Set once the end has been reported to the observer; a later supervision failure then skips
     * onCallFailed. clearCallState resets it for the next call.
     */
    private boolean emergencyEnded = false;

    /**
     * Optional; with no recorder every burst and recording step is skipped, and the history entry
     * gets no recording data.
     */
    private VoiceRecorder voiceRecorder = null;

    /** Recorder id of the current call */
    private UUID recordingUuid = null;

    /**
     * The DataPath and CallProc both take this call's index, and CallProc gets the same DataPath,
     * so signalling can drive the media path directly; the list observer stays registered until
     * release().
     */
    CallImpl(final int callIndex, final EventQueue taskQueue, final Util util, final Network network,
             final Voice voice, final EpttProtocol callConfig, final VoicePrivacy voicePrivacy,
             final ListCache listManager) {
        this.callIndex = callIndex;
        this.taskQueue = taskQueue;
        this.util = util;
        this.network = network;
        this.voice = voice;
        this.callConfig = callConfig;
        this.voicePrivacy = voicePrivacy;
        this.listManager = listManager;
        this.listManager.addListener(this.listObserver);
        this.mediaSession = new DataPath(callIndex, taskQueue, network, voice, voicePrivacy);
        this.callProc = new CallProc(callIndex, util, network, callConfig, this.mediaSession);
        this.procListener = new CallProcObserver();
        this.callProc.setListener(this.procListener);
    }

    /**
     * Sorts each loaded list by data.type: 0 is the contact list, 1 the group list, and anything
     * else is treated as a group member list that is used only when its id matches the group the
     * call is waiting for.
     */
    final class ListObserver implements ListCache.ListObserver {
        @Override
        public final void onListLoaded(final List data) {
            // The group the call waits on, or -1 with no call data; with -1 the member-list branch
            // never matches, so member lists arriving between calls are ignored.
            final int waitGid = (callData != null) ? callData.groupIndex : -1;
            final int version = data.version;
            Debug.debug5(32, "CI[", callIndex, "]: ListData: ", data.name, ", callWaitList=", waitGid);

            // check which list this is
            if (data.type == 0) {
                contacts = (ContactList) data;
                // The pending fields are cleared before handleInvite runs, because
                // processAdhocInvite may store the invite again if the version still does not
                // match; clearing afterwards would erase that new copy.
                if (pendingInviteIds != null) {
                    Debug.debug2(8, "CI[", callIndex, "]: reprocess invite");
                    final int callType = pendingCallType;
                    final int[] contactIds = pendingInviteIds;
                    final int originator = pendingInviteOriginator;
                    final boolean historyOnly = pendingInviteFlag;
                    final boolean reInvite = pendingReInvite;
                    pendingCallType = 0;
                    pendingInviteIds = null;
                    pendingInviteOriginator = -1;
                    pendingInviteFlag = false;
                    pendingReInvite = false;
                    // Passing data.version makes processAdhocInvite's version check match the list
                    // stored just above, so the replay builds participants instead of being held a
                    // second time.
                    handleInvite(reInvite, callType, originator, data.version, contactIds, null, null, historyOnly);
                    doPendingUpdates();
                }
            } else if (data.type == 1) {
                groups = (GroupList) data;
                // For a group call waiting on this group, the fresh group list supplies the group
                // name for the call and its history entry.
                if (callData != null && callData.isIncoming && waitGid > 0) {
                    final GroupList.Entry g = groups.getEntryByGid(waitGid);
                    if (g != null) {
                        callData.groupName = g.name;
                        if (callData.callHistEntry != null) {
                            callData.callHistEntry.groupName = g.name;
                        }
                        // A group reported as large has no member list to fetch, so the call
                        // switches to large-group handling and builds its one-entry participant
                        // list with setGroupCallData.
                        if (g.largeGroup && !callData.isRecording) {
                            Debug.debug2(8, "CI[", callIndex, "]: convert to large group call");
                            callData.isRecording = true;
                            // The participant list is built only if it is missing, so a member
                            // list that was already processed is kept.
                            if ((callData.participants == null) || (callData.callHistEntry == null)) {
                                setGroupCallData(waitGid, g.name);
                            }
                            // Pending updates run unless the call is mobile originated (isActive)
                            // while waitingForServer is false; attachCallData sets
                            // waitingForServer.
                            if (!callData.isActive || waitingForServer) {
                                doPendingUpdates();
                            }
                        }
                    }
                }
            } else if (waitGid > 0 && ((GroupMemberList) data).id == waitGid) {
                // Check to see that the call is still valid. The returned
                // list may be old and the call might have terminated already
                final CallProc.ProcState state = callProc.getProcState();
                // A member list can arrive after the call was torn down; in STOPPED, BYE or CANCEL
                // nothing is built from it.
                if ((state == CallProc.ProcState.STOPPED) || (state == CallProc.ProcState.BYE) ||
                        (state == CallProc.ProcState.CANCEL)) {
                    Debug.debug3(32, "CI[", callIndex, "]: " +
                            "CallProc state invalid for listData, drop it. state=", state);
                    return;
                }
                // The same group and version arriving twice is dropped only when participants
                // already exist; with no participants the list is rebuilt from the duplicate.
                if ((groupMembers != null) && (groupMembers.id == waitGid) && (groupMembers.version == version)) {
                    Debug.debug7(2, "CI[", callIndex, "]: ListData. " +
                            "Got same list ", waitGid, " and version ", version, ". Drop this one? ",
                            callData.participants != null);
                    if (callData.participants != null) {
                        // We already have a list. Drop this one
                        return;
                    }
                }
                // The list is stored before the type check, so a type 2 list still replaces
                // groupMembers even though no participants are built from it.
                groupMembers = (GroupMemberList) data;

                if (data.type == 2) {
                    // ignore this
                    return;
                }

                callData.groupName = data.name;
                // userId is reset to -1 so the loop below can find the local user; if it stays -1
                // the user is appended after the loop.
                callData.userId = -1;
                int count = groupMembers.getEntryCount();
                if (callData.groupId > 0) {
                    // room for entry of dispatch caller
                    Debug.debug0(8, "CM: Make room for dispatch caller");
                    // An extra slot is reserved when callData.groupId is positive; for example, 5
                    // members give a 6-entry array whose last slot gets the dispatch caller.
                    count++;
                }
                boolean reInvite = false;
                // callData.endReason holds the originator's user id (startGroupCall stores it
                // there), so a re-invite whose originator is this user counts as mobile originated
                // in history.
                if (callData.isMissed && callData.endReason > 0 && callData.endReason == localUserId) {
                    Debug.debug2(8, "CI[", callIndex, "]: This is a re-invite for a call I started.");
                    reInvite = true;
                }
                // save call history entry
                callData.callHistEntry = new CallHistEntry();
                callData.callHistEntry.callid = getCallId();
                // Timestamps are whole seconds; onCallEnded and cancelEmergency subtract this
                // value from the current time to get the duration.
                callData.callHistEntry.timestamp = System.currentTimeMillis() / 1000;
                callData.callHistEntry.callType = 1;
                callData.callHistEntry.mobileOriginated = reInvite || callData.isActive;
                callData.callHistEntry.missed = false;
                callData.callHistEntry.groupId = waitGid;
                callData.callHistEntry.groupName = callData.groupName;
                Participant[] p = new Participant[count];
                final GroupMemberList.GroupMemberListIterator gEntries = groupMembers.iterator();
                int i = 0;
                while (gEntries.hasNext()) {
                    final GroupMemberList.Entry e = gEntries.next();
                    Debug.debug7(32, "CI[", callIndex, "]: adding ", i, ": ", e.username, ", id=", e.userId);
                    p[i] = new Participant();
                    p[i].index = i;
                    p[i].name = e.username;
                    p[i].userId = e.userId;
                    p[i].firstName = e.firstName;
                    p[i].lastName = e.lastName;
                    boolean doCheck = true;
                    // When the local user is in the list, their index becomes callData.userId. If
                    // isConnected is set, which escalateInternal does when this user escalates,
                    // they are marked as in emergency directly.
                    if (e.userId > 0 && e.userId == localUserId) {
                        if (callData.isConnected) {
                            // we started an emergency, so mark ourselves
                            Debug.debug2(8, "CI[", callIndex, "]: Setting myself in emergency state");
                            p[i].isEmergency = true;
                            doCheck = false;
                        }
                        callData.userId = i;
                        callData.isListening = e.listenOnly;
                    }
                    p[i].state = 1;
                    p[i].listenOnly = e.listenOnly;
                    if (doCheck) {
                        // callData.participants still holds the previous list at this point (it is
                        // replaced further down), so emergency flags are carried over from the old
                        // list by user id.
                        p[i].isEmergency = isParticipantEmergency(CallImpl.this, e.userId);
                    }
                    // The member whose user id equals the stored originator id supplies the call's
                    // username and the originator of the history entry.
                    if ((callData.endReason > 0) && (p[i].userId == callData.endReason)) {
                        Debug.debug3(32, "CI[", callIndex, "]: setting originator to be ", p[i].name);
                        callData.username = p[i].name;
                        callData.callHistEntry.originator = new CallHistEntry.Participant(p[i].userId,
                                p[i].name, p[i].firstName, p[i].lastName);
                    }
                    i++;
                }
                // The dispatch caller is looked up in the adhoc list and put in the last reserved
                // slot.
                if (callData.groupId > 0) {
                    // If this is a dispatch call, add the caller as a participant
                    Debug.debug3(8, "CI[", callIndex, "]: Adding originator ", callData.groupId);

                    // lookup originator
                    final GroupMemberList adhocList = listManager.getAdhocList();
                    if (adhocList == null) {
                        Debug.debug2(8, "CI[", callIndex, "]: adhoc list is null");
                        callData.userId = -1;
                        callData.groupId = -1;
                        // startCalled is set before endCall so that the resulting onCallEnded is
                        // processed at once instead of being held as a pending end.
                        startCalled = true;
                        endCall(0);
                        return;
                    }
                    final GroupMemberList.Entry gme = adhocList.getEntry(callData.groupId - 895);
                    if (gme == null) {
                        Debug.debug4(8, "CI[", callIndex, "]: Contact ", callData.groupId,
                                " not found in other list");
                        callData.userId = -1;
                        callData.groupId = -1;
                        startCalled = true;
                        endCall(0);
                        return;
                    }
                    Debug.debug3(32, "CI[", callIndex, "]: Dispatch caller is ", gme.username);

                    // add the participant
                    p[count - 1] = new Participant();
                    p[count - 1].index = count - 1;
                    p[count - 1].name = gme.username;
                    p[count - 1].userId = gme.userId;
                    p[count - 1].firstName = gme.firstName;
                    p[count - 1].lastName = gme.lastName;
                    p[count - 1].state = 1;
                    p[count - 1].listenOnly = gme.listenOnly;
                    p[count - 1].isEmergency = isParticipantEmergency(CallImpl.this, gme.userId);
                    if ((callData.endReason > 0) && (p[i].userId == callData.endReason)) {
                        Debug.debug3(32, "CI[", callIndex, "]: setting originator to be ",
                                p[count - 1].name);
                        callData.username = p[count - 1].name;
                        callData.callHistEntry.originator = new CallHistEntry.Participant(p[count - 1].userId,
                                p[count - 1].name, p[count - 1].firstName, p[count - 1].lastName);
                    }

                }

                // The local user is not in the member list, so a copy one entry longer is made
                // with the user at the end. For example, 4 members give a 5-entry list with the
                // user at index 4 in state 2.
                if (callData.userId == -1) {
                    // Add myself to the list of group members
                    Debug.debug2(8, "CI[", callIndex, "]: Add myself to group list");
                    final Participant[] groupP2 = new Participant[p.length + 1];
                    int idx2;
                    for (idx2 = 0; idx2 < p.length; idx2++) {
                        groupP2[idx2] = p[idx2];
                    }
                    groupP2[idx2] = new Participant();
                    groupP2[idx2].index = idx2;
                    groupP2[idx2].name = localName;
                    groupP2[idx2].userId = localUserId;
                    groupP2[idx2].firstName = localFirstName;
                    groupP2[idx2].lastName = localLastName;
                    groupP2[idx2].state = 2;
                    if (callData.isConnected) {
                        Debug.debug2(8, "CI[", callIndex, "]: Setting myself in emergency state");
                        groupP2[idx2].isEmergency = true;
                    }

                    callData.userId = idx2;
                    p = groupP2;
                }

                // the originator goes first in the list
                if (callData.isDirty && p.length > 1 && p[0].userId != callData.endReason) {
                    Debug.debug2(8, "CI[", callIndex, "]: Swap list order for MT SCOCLAPG");
                    final Participant tempP = p[0];
                    p[0] = p[1];
                    p[0].index = 0;
                    p[1] = tempP;
                    p[1].index = 1;
                }

                // The finished list is published; doPendingUpdates then replays held notifies,
                // emergencies and talker data against it and reports the call start if that has
                // not happened yet.
                callData.participants = p;
                if (!callData.isActive || waitingForServer) {
                    doPendingUpdates();
                } else {
                    Debug.debug2(2, "CI[", callIndex, "]: waiting for server, don't call doPendingUpdates");
                }
            }
        }

        @Override
        public final void onListState(final int state) {
            // Nothing for now
        }

        @Override
        public final void onListStatus(final int status, final int type, final int id) {
            // Only member-list (type 3) status reports for the group this call is waiting on are
            // handled; the group name comes from the cached group list when one exists.
            if (type == 3 && callData != null && id > 0 && id == callData.groupIndex) {
                final GroupList.Entry g = (groups != null) ? groups.getEntryByGid(id) : null;

                if (status == 4) {
                    // large group call, can not fetch member list, so build fake data
                    Debug.debug3(2, "CI[", callIndex, "]: " +
                            "LCO: Failed to fetch call list, large group, gid=", id);
                    // Without a member list the call still needs participants, so setGroupCallData
                    // builds a list that holds only the local user.
                    setGroupCallData(id, (g != null) ? g.name : "Unknown");
                    // The same gate as in onListLoaded: updates are skipped only for a
                    // mobile-originated call that is not waiting for the server.
                    if (callData.isActive && !waitingForServer) {
                        Debug.debug2(2, "CI[", callIndex, "]: " +
                                "waiting for server, don't call doPendingUpdates");
                    } else {
                        doPendingUpdates();
                    }
                    return;
                }

                // Statuses 0, 1 and 3 are turned into an empty member list fed through
                // onListLoaded, so the call goes on with the usual list handling instead of
                // waiting forever.
                if (status == 0 || status == 1 || status == 3) {
                    // Handle this list fetch error as if we fetched an empty list
                    Debug.debug5(2, "CI[", callIndex, "]: LCO: asyncStatusInd: " +
                            "Fail to fetch call list: ", id, ", status=", status);
                    final GroupMemberList list = new GroupMemberList();
                    list.id = id;
                    list.name = (g != null) ? g.name : "Unknown";
                    list.dirtyState = 0;
                    onListLoaded(list);
                }
            }
        }
    }

    /**
     * Receives CallProc's signalling events for this call; most handlers drop the event when
     * callData is null, because there is no call to apply it to.
     */
    final class CallProcObserver implements CallProc.ProcListener {

        @Override
        public final void onError(final ProcError errorType, final String errorMessage) {
            // Emergency not supported: the local emergency flags set by escalateInternal are
            // undone before the observer is told.
            if (errorType == ProcError.EMERGENCY_NOT_SUPPORTED) {
                if ((callData != null) && callData.isConnected) {
                    // mark my emergency state invalid
                    callData.isConnected = false;
                    if (callData.userId >= 0) {
                        callData.participants[callData.userId].isEmergency = false;
                    }
                }
                Debug.event("EMERGENCY_ERROR CODE=%d NETWORK=%s", errorType.ordinal(),
                        Network.networkTypeGetName(network.getNetworkType()));
                if (observer != null) {
                    observer.emergencyError();
                }
            } else {
                // other call procedure failure
                voice.cleanup(callIndex);
                listener.onProcError(errorType, errorMessage);
                if ((errorType == ProcError.SUPERVISION_FAILURE) && !emergencyEnded) {
                    Debug.debug2(2, "CI[", callIndex, "]: supervision timeout before call start");
                    callbacks.onCallFailed(CallImpl.this);
                }
            }
        }

        @Override
        public final void onStateChange(final CallProc.ProcState newState) {
            // Maps signalling states to call states: STOPPED, IDLE and OFFLINE give 0, TRYING 1,
            // RINGING 2 and CONNECTED 3; any other ProcState leaves the call state unchanged.
            if (newState == CallProc.ProcState.STOPPED) {
                changeState(0);
            } else if (newState == CallProc.ProcState.IDLE) {
                changeState(0);
            } else if (newState == CallProc.ProcState.TRYING) {
                changeState(1);
            } else if (newState == CallProc.ProcState.RINGING) {
                changeState(2);
            } else if (newState == CallProc.ProcState.CONNECTED) {
                changeState(3);
            } else if (newState == CallProc.ProcState.OFFLINE) {
                changeState(0);
            }
        }

        @Override
        public final void onAdhocInvite(final boolean reInvite, final int callType, final int originator,
                                        final int listVersion, final int[] contactIds, final int[] uids,
                                        final byte[] adhocListKey) {
            // A live invite, so historyOnly is false and the call will be reported to the manager.
            handleInvite(reInvite, callType, originator, listVersion, contactIds, uids, adhocListKey, false);
        }

        @Override
        public final void onGroupInvite(final boolean override, final boolean reInvite, final int originator,
                                        final int gid) {
            // Group invites always start a live call; the history-only form of startGroupCall is
            // reached only through direct package calls.
            startGroupCall(override, reInvite, originator, gid, false);
        }

        @Override
        public final void onCallEnded(final int reason) {
            if (callData == null) {
                Debug.debug2(2, "CI[", callIndex, "]: Drop call ended on invalid call");
                return;
            }

            // the call start has not been reported yet, so hold the end
            // until it has
            if (!startCalled) {
                Debug.debug2(2, "CI[", callIndex, "]: " +
                        "got callEnded when callStart has not been called yet. Wait.");
                // The reason is stored so doPendingUpdates can call this handler again with it
                // once the start has been reported.
                callEndPending = true;
                pendingEndReason = reason;
                return;
            }

            Debug.debug2(8, "CI[", callIndex, "]: " +
                    "callEndedInd, reason: " + reason);
            // All per-call pending data is dropped so nothing held for this call is replayed
            // later, and startCalled is cleared so the next call reports its start again.
            callData.userId = -1;
            pendingNotifyIds = null;
            pendingNotifyVersion = -1;
            pendingLocations.clear();
            callData.groupId = -1;
            startCalled = false;
            pendingEmergencyVersion = -1;
            pendingEmergencyStates = null;
            pendingEmergencyUids = null;
            waitingForServer = false;
            // Any open recorder burst and call are closed; recordingUuid stays set so the history
            // entry below can refer to it.
            if ((voiceRecorder != null) && (recordingUuid != null)) {
                voiceRecorder.stopVoiceBurst(recordingUuid);
                voiceRecorder.endCall(recordingUuid);
            }
            // Reason 7 also asks the service to resync lists, besides counting as a missed outcome
            // for a mobile-originated call.
            if (reason == 7) {
                Debug.debug2(2, "CI[", callIndex, "]: list sync issue. attempt to sync.");
                callbacks.onSyncRequest();
            }
            // The observer hears about the end only once: it is set to null afterwards, so later
            // events for this call reach no observer. callbacks.onCallEnded runs only when an
            // observer was registered.
            if (observer != null) {
                if (emergencyCancelled) {
                    Debug.event("EMERGENCY_CANCEL CALLID=%d", getCallId());
                    observer.emergencyCancel();
                }
                emergencyEnded = true;
                Debug.event("CALL_END CALLID=%d REASON=%s NETWORK=%s", getCallId(), CallEndReason.getName(reason), Network.networkTypeGetName(network.getNetworkType()));
                observer.ended(endRequested, reason);
                observer = null;
                callbacks.onCallEnded(CallImpl.this);
            }
            // History is written here only while isConnected is clear; cancelEmergency writes it
            // when the emergency is cancelled on an idle call. The entry is set to null afterwards
            // so it is never reported twice.
            if (!callData.isConnected && (callData.callHistEntry != null)) {
                // failure of a call I initiated is missed, and so is
                // cancellation of someone else's call
                if (callData.callHistEntry.mobileOriginated && (reason == 3 ||
                        reason == 4 ||
                        reason == 5 ||
                        reason == 6 ||
                        reason == 11 ||
                        reason == 10 ||
                        reason == 14 ||
                        reason == 1 ||
                        reason == 7 ||
                        reason == 8 ||
                        reason == 9 ||
                        reason == 22) ||
                        ((!callData.callHistEntry.mobileOriginated) && (reason == 16))) {
                    // For example, a call this user started that ends with reason 5 is marked
                    // missed, while a call someone else started is marked missed only with reason
                    // 16.
                    callData.callHistEntry.missed = true;
                }

                // check to see if we recorded parts of this call.
                if ((voiceRecorder != null) && (recordingUuid != null) && (mediaOffer != null)) {
                    callData.callHistEntry.voiceRecorderUuid = recordingUuid;
                    callData.callHistEntry.voiceRecorderKey = voicePrivacy.reWrapRecordedCallKey(mediaOffer.signingKey);
                    callData.callHistEntry.voiceRecorderNonce = mediaOffer.sessionKey;
                } else {
                    Debug.debug5(8, "CI: no recorder: ", (voiceRecorder != null) ? "true" : "false",
                            ",", recordingUuid, ",", (mediaOffer != null) ? "true" : "false");
                }
                callData.callHistEntry.endReason = reason;
                // Whole seconds since the entry was made; for example, a timestamp of 1000 and a
                // current time of 1045000 ms give 45.
                callData.callHistEntry.duration = (int) ((System.currentTimeMillis() / 1000) - callData.callHistEntry.timestamp);
                callbacks.onCallHistory(callData.callHistEntry);
                callData.callHistEntry = null;
            }
        }

        @Override
        public final void onNotify(final int listVersion, final int[] entries) {
            processNotify(listVersion, entries, true);
        }

        @Override
        public final void onFloorIdle() {
            if (callData == null) {
                Debug.debug2(2, "CI[", callIndex, "]: Drop floor idle on invalid call");
                return;
            }
            Debug.debug2(8, "CI[", callIndex, "]: " +
                    "floorIdleInd");
            // Voice mode 1 is stopped with stopVoiceRecord and mode 2 with stopVoicePlayback; for
            // playback the media path stops first so no more frames are passed to the player.
            if (voice.getMode(callIndex) == 1) {
                voice.stopVoiceRecord(callIndex);
            } else if (voice.getMode(callIndex) == 2) {
                mediaSession.stopPlaying();
                // An IllegalStateException from the player is logged and swallowed so the talker
                // fields are still cleared and the observer still gets floorIdle.
                try {
                    voice.stopVoicePlayback(callIndex);
                } catch (final IllegalStateException e) {
                    Debug.debug2(2, "CI[", callIndex, "]: " +
                            "floorIdleInd: stopVoicePlayback: ISE");
                    Debug.exception(e);
                }
            }

            // The media sequence is reset so the next burst starts a fresh sequence.
            mediaSession.resetSequence();

            // The monitor is the outer instance, the one the synchronized methods of CallImpl lock.
            synchronized (CallImpl.this) {
                talkerIndex = -1;
                talkerUid = -1;
                currentTalker = null;
                currentTalkerOverride = false;
            }

            if (observer != null) {
                observer.floorIdle();
            }
        }

        @Override
        public final void onFloorGrant(final int startTime) {
            // The local user id is read before the null check and used as the talker id for the
            // recorder burst.
            final int myUser = localUserId;
            if (callData == null) {
                Debug.debug2(2, "CI[", callIndex, "]: Drop floor grant on invalid call");
                return;
            }
            Debug.debug2(8, "CI[", callIndex, "]: " +
                    "floorGrantInd");
            if (observer != null) {
                // The grant is reported with this user's participant index; talker fields are
                // updated only when a participant list exists.
                observer.floorGrant(callData.userId);
            }

            // update current talker data
            if (callData.participants != null && callData.userId < callData.participants.length) {
                talkerUid = myUser;
                talkerIndex = callData.userId;
                currentTalkerOverride = false;
                currentTalker = callData.participants[callData.userId];
            }

            // start new talk burst
            if ((voiceRecorder != null) && (recordingUuid != null)) {
                // The burst time is whole seconds from util, tagged with this user's id and the
                // floor start time from signalling.
                voiceRecorder.startNewVoiceBurst(recordingUuid, (util.getTimeMs() / 1000), myUser, startTime);
            }

            // Local capture starts before the media path begins recording, at the start time given
            // by the grant.
            voice.startVoiceRecord(callIndex);
            mediaSession.startRecording(startTime);
        }

        @Override
        public final void onFloorDeny() {
            if (callData == null) {
                Debug.debug2(2, "CI[", callIndex, "]: Drop floor deny on invalid call");
                return;
            }
            Debug.debug2(8, "CI[", callIndex, "]: " +
                    "floorDenyInd");

            // A denied floor needs no local capture, so record mode is stopped if it is on.
            if (voice.getMode(callIndex) == 1) {
                voice.stopVoiceRecord(callIndex);
            }

            if (observer != null) {
                observer.floorDeny();
            }
        }

        @Override
        public final void onFloorTaken(final int participantIndex, final boolean override, final int startTime) {
            if (callData == null) {
                Debug.debug2(2, "CI[", callIndex, "]: Drop floor taken on invalid call");
                return;
            }
            Debug.debug2(8, "CI[", callIndex, "]: " +
                    "floorTakenInd");

            int uid = 0;

            // stop record mode if active
            if (voice.getMode(callIndex) == 1) {
                Debug.debug2(8, "CI[", callIndex, "]: " +
                        "stopping record in floor taken");
                voice.stopVoiceRecord(callIndex);
            }
            // In media states 1 to 4 the outgoing media path is stopped as well, so no audio is
            // sent while another user holds the floor.
            final int state = mediaSession.getState();
            if (state == 1 || state == 3 || state == 4 || state == 2) {
                Debug.debug2(8, "CI[", callIndex, "]: stop data protocol record mode");
                mediaSession.stopRecording();
                mediaSession.stopSending();
            }

            // save the participant
            talkerIndex = participantIndex;
            talkerUid = -1;
            currentTalkerOverride = override;
            boolean fakeTalk = false;
            // A known participant is marked as joined and becomes the talker; with no list or an
            // out-of-range index a stand-alone "Unknown" talker is used, and fakeTalk makes the
            // recorder start a burst for it regardless of index.
            if (callData.participants != null && (participantIndex < callData.participants.length) &&
                    (callData.participants[participantIndex] != null)) {
                // if this one has never talked, mark as joined
                if (callData.participants[participantIndex].state != 2) {
                    Debug.debug4(32, "CI[", callIndex, "]: " +
                                    "marking participant ",
                            callData.participants[participantIndex].name, " as joined");
                    callData.participants[participantIndex].state = 2;
                }
                currentTalker = callData.participants[participantIndex];
                uid = currentTalker.userId;
            } else {
                Debug.debug5(1, "CI[", callIndex, "]: " +
                        "floorTakenInd null participants", callData.participants, ", ",
                        callIndex);
                // create a "fake" talker
                currentTalker = new Participant();
                currentTalker.index = participantIndex;
                currentTalker.name = "Unknown";
                currentTalker.firstName = null;
                currentTalker.lastName = null;
                currentTalker.state = 2;
                fakeTalk = true;
            }

            // Bursts for this user are started in onFloorGrant, so here one is started only for
            // other talkers.
            if ((voiceRecorder != null) && (recordingUuid != null) &&
                    (fakeTalk || (participantIndex != callData.userId))) {
                // start a new talk burst, if this is not me
                voiceRecorder.startNewVoiceBurst(recordingUuid, (util.getTimeMs() / 1000), uid, startTime);
            }

            mediaSession.resetSequence();

            // See if this is a broadcast call
            boolean broadcast = false;
            // A broadcast is recognised only on a group call where both the talker and the local
            // user are at index 0 and the cached group has type 3.
            if (callData.isIncoming && participantIndex == 0 && callData.userId == 0) {
                final GroupList.Entry group = (groups != null) ? groups.getEntryByGid(callData.groupIndex) : null;
                broadcast = (group != null) && (group.groupType == 3);
                if (broadcast) {
                    Debug.debug2(8, "CI[", callIndex, "]: broadcast talk burst");
                }
            }

            // When the talker index is this user's own and the call is not a broadcast, playback
            // is skipped; otherwise received media is played.
            if (participantIndex == callData.userId && !broadcast) {
                Debug.debug2(8, "CI[", callIndex, "]: early media taken");
            } else {
                mediaSession.startPlaying(startTime);
                voice.startVoicePlayback(callIndex);
            }
            if (observer != null) {
                observer.floorTaken(currentTalker, override);
            }
        }

        @Override
        public final void onFloorTakenName(final int listVersion, final int participantIndex, final String name, final boolean override, final int start) {
            if (callData == null) {
                Debug.debug2(2, "CI[", callIndex, "]: Drop floor taken named on invalid call");
                return;
            }
            Debug.debug3(8, "CI[", callIndex, "]: " +
                    "floorTakenNameInd, participantIndex=", participantIndex);

            int uid = 0;

            // stop record mode if active
            if (voice.getMode(callIndex) == 1) {
                Debug.debug2(8, "CI[", callIndex, "]: " +
                        "stopping record in floor taken");
                voice.stopVoiceRecord(callIndex);
            }
            final int state = mediaSession.getState();
            if (state == 1 || state == 3 || state == 4 || state == 2) {
                Debug.debug2(2, "CI[", callIndex, "]: stop data protocol record mode");
                mediaSession.stopRecording();
                mediaSession.stopSending();
            }

            // if this is a newer list than what we already have, go get it
            if (callData.isIncoming && !callData.isDirty && groupMembers != null &&
                    listVersion > groupMembers.version) {
                Debug.debug2(2, "CI[", callIndex, "]: " +
                        "list version out of date. Get new copy");
                listManager.checkVersion(3, groupMembers.id, listVersion);
                pendingNotifyVersion = listVersion;
            }

            // save the participant
            talkerIndex = participantIndex;
            talkerUid = -1;
            currentTalkerOverride = override;
            boolean fakeTalk = false;
            if (callData.participants != null && (participantIndex < callData.participants.length) &&
                    (callData.participants[participantIndex] != null)) {
                if (callData.participants[participantIndex].state != 2) {
                    Debug.debug4(32, "CI[", callIndex, "]: " +
                                    "marking participant ",
                            callData.participants[participantIndex].name, " as joined");
                    callData.participants[participantIndex].state = 2;
                }
                currentTalker = callData.participants[participantIndex];
                // setTalkerName overwrites the participant's name and, depending on
                // displayNameMode, its first or last name.
                setTalkerName(currentTalker, name);
                uid = currentTalker.userId;
            } else {
                Debug.debug3(32, "CI[", callIndex, "]: " +
                        "no list. make fake talker for ", name);
                currentTalker = new Participant();
                currentTalker.index = participantIndex;
                setTalkerName(currentTalker, name);
                currentTalker.state = 2;
                fakeTalk = true;
            }

            // start a new talk burst, if this is not me
            if ((voiceRecorder != null) && (recordingUuid != null) &&
                    (fakeTalk || (participantIndex != callData.userId))) {
                voiceRecorder.startNewVoiceBurst(recordingUuid, (util.getTimeMs() / 1000), uid, start);
            }

            mediaSession.resetSequence();

            // Unlike onFloorTaken, this variant always starts playback, even when the talker index
            // is this user's own.
            mediaSession.startPlaying(start);
            voice.startVoicePlayback(callIndex);

            if (observer != null) {
                observer.floorTaken(currentTalker, override);
            }
        }

        @Override
        public final void onFloorTakenV13(final int listVersion, final int uid, final String name, final boolean override, final int startTime) {
            if (callData == null) {
                Debug.debug2(2, "CI[", callIndex, "]: Drop floor taken named on invalid call");
                return;
            }
            Debug.debug2(8, "CI[", callIndex, "]: " +
                    "floorTakenV13Ind");

            int index = -1;
            // stop record mode if active
            if (voice.getMode(callIndex) == 1) {
                Debug.debug2(8, "CI[", callIndex, "]: " +
                        "stopping record in floor taken");
                voice.stopVoiceRecord(callIndex);
            }
            final int state = mediaSession.getState();
            if (state == 1 || state == 3 || state == 4 || state == 2) {
                Debug.debug2(2, "CI[", callIndex, "]: stop data protocol record mode");
                mediaSession.stopRecording();
                mediaSession.stopSending();
            }

            // if this is a newer list than what we already have, go get it
            if (!callData.isRecording && callData.isIncoming && !callData.isDirty && groupMembers != null &&
                    listVersion > groupMembers.version) {
                Debug.debug2(2, "CI[", callIndex, "]: list version out of date. Get new copy");
                listManager.checkVersion(3, groupMembers.id, listVersion);
                pendingNotifyVersion = listVersion;
            }

            // find the participant index from the uid
            if (callData.participants != null) {
                // Only a positive uid can match; with none found index stays -1 and the talker is
                // treated as unknown.
                for (final Participant p : callData.participants) {
                    if (uid > 0 && (p.userId == uid)) {
                        index = p.index;
                        Debug.debug5(8, "CI[", callIndex, "]: Found uid=", uid, " at index ", index);
                        break;
                    }
                }
            }
            // When uid is not positive, talkerUid keeps whatever value it had before this event.
            if (uid > 0) {
                talkerUid = uid;
            }
            // A talker missing from the list is stored with index -1; once the list arrives,
            // doPendingUpdates calls updateCurrentTalker, which looks them up by talkerUid.
            talkerIndex = index;
            if (index < 0) {
                Debug.debug4(2, "CI[", callIndex, "]: Don't have uid=", uid, " yet.");
            }
            currentTalkerOverride = override;
            boolean fakeTalk = false;
            if (callData.participants != null && (index >= 0) && index < callData.participants.length &&
                    (callData.participants[index] != null)) {
                Debug.debug3(8, "CI[", callIndex, "]: Update participant ", index);
                if (callData.participants[index].state != 2) {
                    Debug.debug4(32, "CI[", callIndex, "]: " +
                                    "marking participant ",
                            callData.participants[index].name, " as joined");
                    callData.participants[index].state = 2;
                }
                // A null name leaves the listed participant's existing name in place.
                if (name != null) {
                    Debug.debug3(32, "CI[", callIndex, "]: set talker name ", name);
                    setTalkerName(callData.participants[index], name);
                }
                currentTalker = callData.participants[index];
            } else {
                Debug.debug3(32, "CI[", callIndex, "]: " +
                        "no list or this talker is not in it. make fake talker for ", name);
                // The stand-alone talker keeps the uid and index from this event, so its index may
                // be -1.
                currentTalker = new Participant();
                currentTalker.index = index;
                currentTalker.userId = uid;
                setTalkerName(currentTalker, name);
                currentTalker.state = 2;
                fakeTalk = true;
            }

            // start a new talk burst, if this is not me
            if ((voiceRecorder != null) && (recordingUuid != null) &&
                    (fakeTalk || (index != callData.userId))) {
                voiceRecorder.startNewVoiceBurst(recordingUuid, (util.getTimeMs() / 1000), uid, startTime);
            }

            mediaSession.resetSequence();

            mediaSession.startPlaying(startTime);
            voice.startVoicePlayback(callIndex);

            if (observer != null) {
                observer.floorTaken(currentTalker, override);
            }
        }

        @Override
        public final void onFloorTakenNameUpdate(final String str) {
            if (callData == null) {
                Debug.debug2(2, "CI[", callIndex, "]: Drop floorTakenNameUpdateInd on invalid call");
                return;
            }
            if (str == null) {
                Debug.debug2(2, "CI[", callIndex, "]: Drop floorTakenNameUpdateInd on null talker");
                return;
            }
            // updateCurrentTalker returns true only when the name actually changed, and only then
            // is floorTaken sent again.
            final boolean nameChange = updateCurrentTalker(str);
            if (nameChange && observer != null) {
                observer.floorTaken(currentTalker, currentTalkerOverride);
            }
        }

        @Override
        public final void onFloorRevoke() {
            if (callData == null) {
                Debug.debug2(2, "CI[", callIndex, "]: Drop floor taken named on invalid call");
                return;
            }
            Debug.debug2(8, "CI[", callIndex, "]: floorRevokeInd");

            // Revoke stops capture and the media recording, resets the sequence and clears the
            // talker under the same lock as the synchronized getters.
            if (voice.getMode(callIndex) == 1) {
                voice.stopVoiceRecord(callIndex);
            }
            mediaSession.stopRecording();
            mediaSession.resetSequence();

            synchronized (CallImpl.this) {
                talkerIndex = -1;
                talkerUid = -1;
                currentTalkerOverride = false;
                currentTalker = null;
            }
            if (observer != null) {
                observer.floorRevoke();
            }
        }

        @Override
        public final void onLocation(final int userId, final LocationInfo location) {
            if (callData == null) {
                Debug.debug2(2, "CI[", callIndex, "]: Drop locationInd on invalid call");
                return;
            }

            // without a current participant list, keep this location for later
            if ((callData.isIncoming && !callData.isDirty && (pendingNotifyIds != null)) ||
                    (!callData.isIncoming && (pendingInviteIds != null)) ||
                    (callData.participants == null) || (userId >= callData.participants.length)) {
                Debug.debug2(2, "CI[", callIndex, "]: " +
                        "list version out of date. Waiting for new list to process locations");
                pendingLocations.put(Integer.valueOf(userId), location);
                return;
            }

            if (observer != null) {
                // Locations come in by participant index but reach the observer keyed by that
                // participant's user id.
                observer.location(callData.participants[userId].userId, location);
            }
        }

        @Override
        public final void onLocationV13(final int uid, final LocationInfo location) {
            if (callData == null) {
                Debug.debug2(2, "CI[", callIndex, "]: Drop locationV13Ind on invalid call");
                return;
            }
            // The location is kept if either the latitude or the longitude valid bit is set; with
            // neither it is dropped.
            if ((location.valid & (LocationInfo.IS_VALID_LATITUDE | LocationInfo.IS_VALID_LONGITUDE)) == 0) {
                Debug.debug5(2, "CI[", callIndex, "]: Drop invalid locationV13=", location.valid, " for uid=", uid);
                return;
            }
            // This variant is keyed by uid, so it needs no participant list and is never held.
            if (uid > 0 && observer != null) {
                observer.location(uid, location);
            }
        }

        @Override
        public final void onCallListReady(final boolean inGroupCall) {
            callbacks.onCallListReady(inGroupCall);
        }

        @Override
        public final void onEmergencyState(final EmergencyState state, final int listVersion, final int[] participantIndices) {
            if (callData == null) {
                Debug.debug2(2, "CI[", callIndex, "]: Drop emergencyStateInd on invalid call");
                return;
            }

            // changed is computed before isOriginated is overwritten, so emergencyCall and
            // emergencyCancel are sent only when the emergency state actually flips.
            final boolean changed = (state == EmergencyState.EMERGENCY) != callData.isOriginated;
            callData.isOriginated = (state == EmergencyState.EMERGENCY);
            Debug.debug5(8, "CI[", callIndex, "]: EmergencyStateInd: emergency=",
                    callData.isOriginated, ", change=", changed);
            if (callData.isOriginated) {
                Debug.debug5(8, "CI[", callIndex, "]: " +
                        "Emergency active: ", (participantIndices != null ? participantIndices.length : 0),
                        " users in emergency state, version=", listVersion);
                if (changed && (observer != null)) {
                    logEmergencyCall();
                    observer.emergencyCall();
                }
                // Per-participant flags are applied now, or held by processEmergencyStates until a
                // member list with the same version is loaded.
                if (participantIndices != null) {
                    processEmergencyStates(listVersion, participantIndices);
                }
            } else {
                Debug.debug2(2, "CI[", callIndex, "]: Emergency canceled");
                // clear every participant's emergency state, noting if any was set
                boolean foundEmergency = false;
                if (callData.participants != null) {
                    for (int i = 0; i < callData.participants.length; i++) {
                        if (callData.participants[i].isEmergency) {
                            foundEmergency = true;
                        }
                        callData.participants[i].isEmergency = false;
                    }
                }
                if (changed && (observer != null)) {
                    // Cleared before reporting so onCallEnded does not send emergencyCancel a
                    // second time.
                    emergencyCancelled = false;
                    Debug.event("EMERGENCY_CANCEL CALLID=%d", getCallId());
                    observer.emergencyCancel();
                }
                // An update is sent only if some participant had its emergency flag cleared.
                if (foundEmergency && (observer != null)) {
                    // a participant emergency state change results in the need for an update
                    observer.update();
                }
            }
        }

        @Override
        public final void onEmergencyStateV13(final EmergencyState state, final int listVersion, final int[] participantUids) {
            if (callData == null) {
                Debug.debug2(2, "CI[", callIndex, "]: Drop emergencyStateV13Ind on invalid call");
                return;
            }

            // Same transition handling as onEmergencyState, but participants are named by user id
            // and passed to processEmergencyUids.
            final boolean changed = (state == EmergencyState.EMERGENCY) != callData.isOriginated;
            callData.isOriginated = (state == EmergencyState.EMERGENCY);
            Debug.debug5(8, "CI[", callIndex, "]: EmergencyStateInd: emergency=",
                    callData.isOriginated, ", change=", changed);
            if (callData.isOriginated) {
                Debug.debug5(8, "CI[", callIndex, "]: " +
                        "Emergency active: ", (participantUids != null ? participantUids.length : 0),
                        " users in emergency state, version=", listVersion);
                if (changed && (observer != null)) {
                    logEmergencyCall();
                    observer.emergencyCall();
                }
                if (participantUids != null) {
                    // Applied now or held until the member list version matches.
                    processEmergencyUids(listVersion, participantUids);
                }
            } else {
                Debug.debug2(2, "CI[", callIndex, "]: Emergency canceled");
                // clear every participant's emergency state, noting if any was set
                boolean foundEmergency = false;
                if (callData.participants != null) {
                    for (int i = 0; i < callData.participants.length; i++) {
                        if (callData.participants[i].isEmergency) {
                            foundEmergency = true;
                        }
                        callData.participants[i].isEmergency = false;
                    }
                }
                if (changed && (observer != null)) {
                    emergencyCancelled = false;
                    Debug.event("EMERGENCY_CANCEL CALLID=%d", getCallId());
                    observer.emergencyCancel();
                }
                if (foundEmergency && (observer != null)) {
                    // a participant emergency state change results in the need for an update
                    observer.update();
                }
            }
        }

        @Override
        public final boolean onMediaOffer(final DataPath.ConnectionDesc mediaOffer, final int protocolVersion) {
            // Only the first offer while the media session is not running sets it up; later offers
            // return true without changing anything.
            if (!mediaSession.isRunning()) {
                // The offer is stored even if it is rejected below; its keys are later used for
                // the recording data in history.
                CallImpl.this.mediaOffer = mediaOffer;
                // Only media types 0 and 2 are accepted; any other type makes the offer fail.
                if ((mediaOffer.mediaType != 0) && (mediaOffer.mediaType != 2)) {
                    Debug.debug3(2, "CI[", callIndex, "]: " +
                            "Unsupported media type received: ", mediaOffer.mediaType);
                    return false;
                }
                // Keys are installed for type 2, or for any accepted type once voice privacy
                // version 3 or higher is present; type 2 with no voice privacy layer fails the
                // offer.
                if ((mediaOffer.mediaType == 2) ||
                        ((voicePrivacy != null) && ((voicePrivacy.getVoicePrivacyVersion() >= 3)))) {
                    if (voicePrivacy == null) {
                        Debug.debug2(1, "CI[", callIndex, "]: " +
                                "Tried to start secure call with no VP layer");
                        return false;
                    }
                    voicePrivacy.setKey(callIndex, mediaOffer.signingKey, mediaOffer.sessionKey, protocolVersion);
                }
                if (mediaOffer.mediaType == 2) {
                    Debug.debug2(4, "CI[", callIndex, "]: This is a secure call");
                    if (callData != null) {
                        // isAnswered is what getVoicePrivacyEnabled reports.
                        callData.isAnswered = true;
                    }
                    mediaSession.flushEvents(true);
                } else {
                    Debug.debug2(1, "CI[", callIndex, "]: This is an insecure call");
                    mediaSession.flushEvents(false);
                }
                if (voiceRecorder != null) {
                    // Each accepted offer opens a new recorder call, and its id is handed to the
                    // media session for the bursts.
                    recordingUuid = voiceRecorder.startNewCall();
                }
                // The offer succeeds only if the media session starts; the extra flag is true for
                // protocol version 12 or higher.
                return mediaSession.start(callConfig.getProtocolVersion(), mediaOffer,
                        callProc.getCallProcState(), callConfig.isSecure(),
                        (callConfig.getProtocolVersion() >= 12), callFlags, recordingUuid);
            }
            return true;
        }

        @Override
        public final void onInitialSeqNum(final int seqNum) {
            // set the sequence number for the next data keys
            voicePrivacy.updateInitialSeqNum(callIndex, seqNum);
        }

        @Override
        public final void onPlayTones(final int[] tones) {
            if (callData == null) {
                Debug.debug2(2, "CI[", callIndex, "]: Drop playToneCommands on invalid call");
                return;
            }
            if (observer != null) {
                observer.playTones(tones);
            }
        }

        @Override
        public final void onVoiceQualityReport(final boolean isSync, final VoiceQualityTxReport report) {
            if (callData == null) {
                Debug.debug2(2, "CI[", callIndex, "]: Drop voiceQualityReport on invalid call");
                return;
            }
            if (isSync) {
                // Only sync reports are logged as call events; every report is forwarded to the
                // observer.
                Debug.event("CALL_TX CALLID=%d COUNT=%d NETWORK=%s", getCallId(), report.txVoicePacketCount, Network.networkTypeGetName(network.getNetworkType()));
            }
            if (observer != null) {
                observer.voiceQualityReport(report);
            }
        }

        @Override
        public final void onVoiceQualityReport(final boolean isSync, final VoiceQualityRxReport report) {
            if (callData == null) {
                Debug.debug2(2, "CI[", callIndex, "]: Drop voiceQualityReport on invalid call");
                return;
            }
            if (isSync) {
                // The talker uid is 0 when nobody holds the floor, and the delay figures are
                // logged only when the report marks them valid.
                Debug.event("CALL_RX CALLID=%d UID=%d COUNT=%d DROP=%d AVG=%d MAX=%d NETWORK=%s",
                        getCallId(),
                        (currentTalker != null) ? currentTalker.userId : 0,
                        report.packetCount,
                        report.dropCount,
                        (report.valid > 0) ? report.avgDelay : 0,
                        (report.valid > 0) ? report.maxDelay : 0,
                        Network.networkTypeGetName(network.getNetworkType()));
            }
            if (observer != null) {
                observer.voiceQualityReport(report);
            }
        }
    }

    /**
     * After release the instance gets no more list events; signalling and pending state are
     * cleared first by resetCall.
     */
    final void release() {
        resetCall();
        listManager.removeListener(listObserver);
    }

    final void setListener(final CallManagerImpl.CallManagerListener listener) {
        this.listener = listener;
    }

    final void setManagerObserver(final CallManager.Observer obs) {
        managerObserver = obs;
    }

    final void setCallbacks(final CallEvents callbacks) {
        this.callbacks = callbacks;
    }

    /** @see Call */
    @Override
    public final synchronized void registerObserver(final Call.Observer observer) {
        // A newly registered observer is brought up to date: the current state when it is not 0,
        // the emergency state, then a floor grant (which ends the replay) or the current talker.
        this.observer = observer;
        if (state != 0) {
            observer.stateChange(state);
        }
        if (isEmergencyCall()) {
            logEmergencyCall();
            observer.emergencyCall();
        }
        final int floorState = callProc.getFloorState();
        // Floor state 2 is replayed as a grant to this user's participant index; floor state 3
        // with a known talker is replayed as floorTaken.
        if (floorState == 2) {
            observer.floorGrant(callData.userId);
            return;
        }
        if (floorState == 3 && currentTalker != null) {
            observer.floorTaken(currentTalker, currentTalkerOverride);
        }
    }

    final void updateLocation(final Location location) {
        callProc.updateLocation(location);
    }

    final void setVoiceRecorder(final VoiceRecorder recorder) {
        this.voiceRecorder = recorder;
        // The same recorder is shared with the media session, which records the audio of each
        // burst.
        mediaSession.setVoiceRecorder(recorder);
    }

    final void setLocalIdentity(final int displayName, final int localUserId, final String localName,
                                final String localFirstName, final String localLastName) {
        // These values fill the local participant entry in every list built later, so they must be
        // set before invites or member lists arrive.
        displayNameMode = displayName;
        this.localUserId = localUserId;
        this.localName = localName;
        this.localFirstName = localFirstName;
        this.localLastName = localLastName;
    }

    final void setCallFlags(final int callFlags) { this.callFlags = callFlags; }

    final boolean isTalkAllowed() {
        return callProc.isTalkAllowed();
    }

    final boolean isConnectionActive() {
        return callProc.isConnectionActive();
    }

    /** Reset the call controller to an idle state */
    final void resetCall() {
        // Signalling is reset before resetAll, which then ends any call CallProc still reports as
        // active and clears local data.
        callProc.reset();
        resetAll();
    }

    final void suspendCall() {
        callProc.suspendCall();
    }

    final void resumeCall() {
        callProc.resumeCall();
    }

    final void holdCall() {
        callProc.holdCall();
    }

    final void stopMedia() {
        callProc.stopMedia();
    }

    final void clearCallState() {
        // Clears the end flags from the previous call and restarts signalling, so a supervision
        // failure on the next call is reported again.
        emergencyEnded = false;
        endRequested = false;
        callProc.clearCallState();
        callProc.restart();
    }

    /** Reset the call controller when a call ends */
    final synchronized void resetAll() {
        Debug.debug2(8, "CI[", callIndex, "]: reset");
        // If signalling is still in a call state (not STOPPED, IDLE or OFFLINE) it is ended with
        // reason 0 before the data is cleared.
        final CallProc.ProcState state = callProc.getProcState();
        if ((state != CallProc.ProcState.STOPPED) && (state != CallProc.ProcState.IDLE) &&
                (state != CallProc.ProcState.OFFLINE)) {
            callProc.endCall(0);
        }

        callProc.clear();

        // The contact and group lists are kept across calls; only per-call data, pending data and
        // the observer are dropped.
        callData = null;
        mediaOffer = null;
        pendingNotifyIds = null;
        pendingNotifyVersion = -1;
        pendingLocations.clear();
        observer = null;
        groupMembers = null;
        currentTalker = null;
        talkerIndex = -1;
        talkerUid = -1;
        currentTalkerOverride = false;
        pendingInviteIds = null;
        pendingInviteOriginator = -1;
        pendingInviteFlag = false;
        pendingReInvite = false;
        startCalled = false;
        waitingForServer = false;
        callEndPending = false;
        idlePending = false;
        pendingEmergencyVersion = -1;
        pendingEmergencyStates = null;
        pendingEmergencyUids = null;
        // An open recorder burst and call are closed, then the id is cleared so no later call
        // reuses it.
        if ((voiceRecorder != null) && (recordingUuid != null)) {
            voiceRecorder.stopVoiceBurst(recordingUuid);
            voiceRecorder.endCall(recordingUuid);
        }
        recordingUuid = null;
    }

    /** @return This instance's call index */
    @Override
    public final int getIndex() {
        return callIndex;
    }

    /**
     * @see Call
     */
    @Override
    public final int getState() {
        return state;
    }

    @Override
    public final int getFloorState() {
        return callProc.getFloorState();
    }

    final int getCallProcState() {
        return callProc.getCallProcState();
    }

    /**
     * Set up the signalling for a call from received call data
     */
    final void applyCallData(final int callid, final int groupId, final int originator,
                             final boolean listenOnly, final int callType,
                             final DataPath.ConnectionDesc connectionDesc, final CallTimers timers, final int protocolVersion,
                             final int seqNum, final int dataFlags, final int lastSeqAck,
                             final int[] participantIndices, final int[] participantStates, final byte[] adhocKey) {
        // callData is created here so later signalling events for this call are not dropped as
        // arriving on an invalid call.
        if (callData == null) {
            callData = new PendingCallInvite();
        }
        callProc.applyCallData(callid, groupId, originator, listenOnly, callType, connectionDesc, timers, protocolVersion,
                seqNum, dataFlags, lastSeqAck, participantIndices, participantStates, adhocKey);
    }

    /**
     * Set up the signalling for a call from a received call setup
     */
    final void applyCallSetup(final int callid, final int groupId, final int originator,
                              final boolean recordingOnly, final boolean listenOnly, final boolean override,
                              final DataPath.ConnectionDesc connectionDesc, final CallTimers timers,
                              final int protocolVersion, final int seqNum, final int dataFlags, final boolean isDirty) {
        if (callData == null) {
            callData = new PendingCallInvite();
        }
        // isDirty changes notify handling (a strict 1:1 length check), location holding and the
        // order of the first two participants.
        callData.isDirty = isDirty;
        callProc.applyCallSetup(callid, groupId, originator, recordingOnly, listenOnly, override, connectionDesc,
                timers, protocolVersion, seqNum, dataFlags);
    }

    /**
     * Attach call data prepared elsewhere and start the signalling with it
     */
    final void attachCallData(final PendingCallInvite c, final int callState,
                              final int connectionState, final int persistence,
                              final DataPath.ConnectionDesc media, final CallTimers timers,
                              final int procVersion, final boolean startLocationService) {
        // A null argument keeps the current callData.
        if (c != null) {
            callData = c;
        }
        callProc.attachCallData(callState, connectionState, persistence, media, timers, procVersion, startLocationService);
        if ((callData != null) && (callData.callHistEntry != null)) {
            // The history entry gets the call id now that CallProc has been given the call state.
            callData.callHistEntry.callid = getCallId();
        }
        // Sets the flag read by ListObserver and onListStatus when deciding whether to run pending
        // updates.
        waitingForServer = true;
        // Only in TRYING: a normal group call with a prefetched member list is processed as if it
        // had just loaded, and other calls run pending updates once, provided participants exist
        // and the start has not been reported.
        if (callProc.getProcState() == CallProc.ProcState.TRYING) {
            if (callData.isIncoming && !callData.isRecording) {
                if (callData.groupMembers != null) {
                    listObserver.onListLoaded(callData.groupMembers);
                }
            } else {
                // apply pending updates once, when participants are known
                if (startCalled || (callData.participants == null)) {
                    Debug.debug7(8, "CI[", callIndex, "]: don't call doPendingUpdates, callStartCalled=", startCalled, ", groupCall=", callData.isIncoming, ", participants=", callData.participants != null);
                } else {
                    doPendingUpdates();
                }
            }
        }
    }

    /**
     * Apply the names in LM entries to participants that were only known by UID
     */
    final void applyListEntries(final ListManagementResponse.LmEntry[] entries) {
        // Names are filled in for participants still carrying the "UID:" placeholder made by
        // processAdhocUidInvite; for example, a participant with uid 42 named "UID:42" takes the
        // name of entry 42.
        if ((callData == null) || (entries == null) || (entries.length <= 0)) {
            return;
        }

        boolean doUpdate = false;
        boolean callGroupChange = false;
        for (final Participant p : callData.participants) {
            if (p.name.equals("UID:" + p.userId)) {
                for (final ListManagementResponse.LmEntry e : entries) {
                    if (e.id == p.userId) {
                        p.name = e.name;
                        p.firstName = e.first;
                        p.lastName = e.last;
                        // Participants in state 2 already have a history entry, which gets the new
                        // name.
                        if (p.state == 2) {
                            updateHistParticipant(p);
                        }
                        doUpdate = true;
                        // The renamed participant is the talker if it matches either the stored
                        // talker index or the stored talker uid.
                        final boolean talkerNameChange = (p.index == talkerIndex) || (p.userId == talkerUid);
                        callGroupChange |= talkerNameChange;
                        Debug.debug7(32, "CI[", callIndex, "]: Set participant[", p.index, "]=", p.name, ", isTalker=", talkerNameChange ? "Yes" : "No");
                        break;
                    }
                }
            }
        }

        // The history originator's names are updated from the entry whose id equals the stored
        // originator id.
        if ((callData.callHistEntry != null) && (callData.callHistEntry.originator != null)) {
            for (final ListManagementResponse.LmEntry e : entries) {
                if (e.id == callData.endReason) {
                    Debug.debug3(32, "CI[", callIndex, "]: Set callhistEntry.originator=", e.name);
                    callData.callHistEntry.originator.username = e.name;
                    callData.callHistEntry.originator.firstName = e.first;
                    callData.callHistEntry.originator.lastName = e.last;
                }
            }
        }

        if ((observer != null) && doUpdate) {
            observer.update();
            // With the floor taken by a renamed talker, currentTalker is refreshed and floorTaken
            // is sent again so the shown name changes.
            if (callGroupChange && (callProc.getFloorState() == 3)) {
                updateCurrentTalker(null);
                observer.floorTaken(currentTalker, currentTalkerOverride);
            }
        }
    }

    final void onFetchError(final int listType) {
        // only logged
        if (callData != null) {
            Debug.debug3(1, "CI[", callIndex, "]: error fetching missing call data result=", listType);
        }
    }

    /** @see Call */
    @Override
    public final void endCall(final int reason) {
        // The end is queued like every other API request; endCallInternal then runs on the queue
        // with requested set to true.
        taskQueue.postEvent(new EventQueue.Event2() {
            @Override
            public void process() {
                endCallInternal(true, reason);
            }
        });
    }

    final void endCallInternal(final boolean requested, final int reason) {
        if (callData == null) {
            // Error 36 is reported for any API request made while no call data exists.
            managerObserver.error(callIndex, 36, "EndCall");
            return;
        }

        // onCallEnded may still mark the entry missed again, depending on the end reason.
        if (callData.callHistEntry != null) {
            // not a missed call
            callData.callHistEntry.missed = false;
        }

        // record whether or not we called the end
        endRequested = requested;

        // send the call end command
        callProc.endCall(reason);
    }

    /** @see Call */
    @Override
    public final synchronized boolean getOverrideCall() {
        return ((callData != null) && callData.isEmergency);
    }

    /** @see Call */
    @Override
    public final synchronized boolean isReInviteCall() {
        return ((callData != null) && callData.isMissed);
    }

    @Override
    public final synchronized boolean isEmergencyCall() {
        return ((callData != null) && callData.isOriginated);
    }

    /** @see Call */
    @Override
    public final void answer() {
        // Answering clears the missed mark; if signalling refuses the answer, error 28 is
        // reported.
        taskQueue.postEvent(new EventQueue.Event2() {
            @Override
            public void process() {
                if (callData == null) {
                    managerObserver.error(callIndex, 36, "AnswerCall");
                    return;
                }

                if (callData.callHistEntry != null) {
                    callData.callHistEntry.missed = false;
                }

                if (!callProc.answer()) {
                    managerObserver.error(callIndex, 28, null);
                }
            }
        });
    }

    /** @see Call */
    @Override
    public final void floorRequest() {
        requestFloorInternal(null, null);
    }

    /** @see Call */
    @Override
    public final void floorRequestWithTalker(final String talker) {
        requestFloorInternal(talker, null);
    }

    /**
     * Shared by the plain, named and tone floor requests; talker and tones are passed through
     * unchanged, so each variant sets at most one of them.
     */
    private void requestFloorInternal(final String talker, final int[] tones) {
        taskQueue.postEvent(new EventQueue.Event2() {
            @Override
            public void process() {
                if (callData == null) {
                    managerObserver.error(callIndex, 36, "FloorRequest");
                    return;
                }

                if (callData.callHistEntry != null) {
                    callData.callHistEntry.missed = false;
                }

                // A listen-only call is denied locally without any signalling.
                if (callData.isListening) {
                    Debug.debug2(8, "CI[", callIndex, "]: cannot request floor in listenOnly call");
                    if (observer != null) {
                        observer.floorDeny();
                    }
                    return;
                }

                // send the floor request command
                if (!callProc.floorRequest(talker, tones) && observer != null) {
                    observer.floorDeny();
                }
            }
        });
    }

    /** @see Call */
    @Override
    public final void sendTalkerName(final String floorName) {
        taskQueue.postEvent(new EventQueue.Event2() {
            @Override
            public void process() {
                if (callData == null) {
                    managerObserver.error(callIndex, 36, "FloorRequest");
                    return;
                }

                if (!callProc.sendTalkerName(floorName)) {
                    managerObserver.error(callIndex, 60, "SendTalkerName");
                }
            }
        });
    }

    /** @see Call */
    @Override
    public final void floorRequestWithTones(final int[] toneCommands) {
        requestFloorInternal(null, toneCommands);
    }

    /** @see Call */
    @Override
    public final void floorRelease() {
        taskQueue.postEvent(new EventQueue.Event2() {
            @Override
            public void process() {
                if (callData == null) {
                    managerObserver.error(callIndex, 36, "FloorRelease");
                    return;
                }
                // stop recording locally
                if (voice.getMode(callIndex) == 1) {
                    voice.stopVoiceRecord(callIndex);
                }

                // send the floor release command
                callProc.floorRelease();
            }
        });
    }

    /** @see Call */
    @Override
    public final void cancelEmergency() {
        taskQueue.postEvent(new EventQueue.Event2() {
            @Override
            public void process() {
                if (callData == null) {
                    managerObserver.error(callIndex, 36, "CancelEmergency");
                    return;
                }

                Debug.debug3(8, "CI[", callIndex, "]: cancelEmergency=", callData.isConnected);
                // Only an emergency this user raised (isConnected) can be cancelled; otherwise
                // error 33 is reported.
                if (callData.isConnected) {
                    // The service hears of the cancel for this group before the local flag is
                    // cleared and the new state is signalled.
                    callbacks.onEmergencyCancel(callData.groupIndex);
                    callData.isConnected = false;
                    emergencyCancelled = true;
                    callProc.setEmergencyState(EmergencyState.NO_EMERGENCY);
                    // if the call is already idle, report the end here
                    if (state == 0) {
                        Debug.debug2(8, "CI[", callIndex, "]: tell upper layer emergency call ended");
                        if (observer != null) {
                            // clear the variable so we don't log it twice
                            emergencyCancelled = false;
                            Debug.event("EMERGENCY_CANCEL CALLID=%d", getCallId());
                            observer.emergencyCancel();
                            emergencyEnded = true;
                            Debug.event("CALL_END CALLID=%d REASON=%s NETWORK=%s", getCallId(),
                                    CallEndReason.getName(2), Network.networkTypeGetName(network.getNetworkType()));
                            observer.ended(endRequested, 2);
                            observer = null;
                            callbacks.onCallEnded(CallImpl.this);
                        }
                        // This mirrors the history step of onCallEnded with end reason 2, since
                        // that step is skipped while isConnected is set.
                        if (callData.callHistEntry != null) {
                            // check to see if we recorded parts of this call.
                            if ((voiceRecorder != null) && (recordingUuid != null) && (mediaOffer != null)) {
                                callData.callHistEntry.voiceRecorderUuid = recordingUuid;
                                callData.callHistEntry.voiceRecorderKey = voicePrivacy.reWrapRecordedCallKey(mediaOffer.signingKey);
                                callData.callHistEntry.voiceRecorderNonce = mediaOffer.sessionKey;
                            }
                            callData.callHistEntry.endReason = 2;
                            callData.callHistEntry.duration = (int) ((System.currentTimeMillis() / 1000) - callData.callHistEntry.timestamp);
                            callbacks.onCallHistory(callData.callHistEntry);
                            callData.callHistEntry = null;
                        }
                        // The service is told the call state, which is still 0, after the end has
                        // been reported.
                        callbacks.onCallStateChange(CallImpl.this, state);
                    }
                } else {
                    managerObserver.error(callIndex, 33, "CancelEmergency");
                }
            }
        });
    }

    /** @see Call */
    @Override
    public final synchronized int getCallType() {
        return (callData != null) ? callData.callType : 0;
    }

    /** @see Call */
    @Override
    public final synchronized String getTitle() {
        // Falls back to "Unknown" with no call data or no name.
        if ((callData != null) && (callData.groupName != null)) {
            return callData.groupName;
        }
        Debug.debug2(2, "CI[", callIndex, "]: null call data or title");
        return "Unknown";
    }

    /** @see Call */
    @Override
    public final synchronized boolean isMobileOriginated() {
        return ((callData != null) && callData.isActive);
    }

    @Override
    public final synchronized boolean isInitiatedEmergencyCall() {
        return ((callData != null) && callData.isConnected);
    }

    /** @see Call */
    @Override
    public final synchronized boolean getVoicePrivacyEnabled() {
        return ((callData != null) && callData.isAnswered);
    }

    /** @see Call */
    @Override
    public final synchronized Participant getOriginator() {
        // The originator is the participant whose user id equals the stored originator id;
        // otherwise a stand-alone participant with index -1 is returned when a name or positive id
        // is known.
        if ((callData != null) && (callData.participants != null)) {
            for (final Participant data : callData.participants) {
                if ((callData.endReason > 0) && (data.userId == callData.endReason)) {
                    return data;
                }
            }
        }
        if ((callData != null) && ((callData.username != null) || (callData.endReason > 0))) {
            Debug.debug2(2, "CI[", callIndex, "]: Return fake participant for originator");
            final Participant fake = new Participant();
            fake.index = -1;
            fake.userId = callData.endReason;
            fake.name = callData.username;
            fake.state = 2;
            return fake;
        }
        return null;
    }

    /** @see Call */
    @Override
    public final synchronized Participant[] getParticipants() {
        return (callData != null) ? callData.participants : null;
    }

    @Override
    public final synchronized Participant getCurrentTalker() {
        return currentTalker;
    }

    @Override
    public final boolean getCurrentTalkerOverride() {
        return currentTalkerOverride;
    }

    /** @see Call */
    @Override
    public final synchronized boolean isGroupCall() {
        return ((callData != null) && callData.isIncoming);
    }

    /** @see Call */
    @Override
    public final synchronized int getGroupId() {
        // -1 unless this is a group call with a positive group id.
        return ((callData != null) && callData.isIncoming && (callData.groupIndex > 0)) ? callData.groupIndex : -1;
    }

    /** @see Call */
    @Override
    public final synchronized GroupList.Entry getGroup() {
        // Looked up in the cached group list; null when that list is missing or lacks the group.
        if ((callData != null) && (groups != null) && callData.isIncoming && (callData.groupIndex > 0)) {
            return groups.getEntryByGid(callData.groupIndex);
        }
        return null;
    }

    /** @see Call */
    @Override
    public final synchronized boolean canRxMessages() {
        return ((callData != null) && callData.isMuted);
    }

    /** @see Call */
    @Override
    public final synchronized boolean isListenOnly() {
        return ((callData != null) && callData.isListening);
    }

    /** @see Call */
    @Override
    public final void escalateToEmergency() {
        escalateInternal(false, false);
    }

    /**
     * notifyObserver sends emergencyCall directly; overrideConnectedFlag lets doPendingUpdates
     * send the emergency again even though isConnected is already set.
     */
    final void escalateInternal(final boolean notifyObserver, final boolean overrideConnectedFlag) {
        taskQueue.postEvent(new EventQueue.Event2() {
            @Override
            public void process() {
                if (callData == null) {
                    managerObserver.error(callIndex, 36, "EscalateToEmergency");
                    return;
                }
                // Only group calls can be escalated; anything else reports error 33.
                if (!callData.isIncoming) {
                    // not a group call
                    managerObserver.error(callIndex, 33, "EscalateToEmergency");
                    return;
                }
                if (overrideConnectedFlag || !callData.isConnected) {
                    // mark ourselves as locally in an emergency call
                    callData.isOriginated = true;
                    callData.isConnected = true;
                    if ((callData.participants != null) && (callData.userId >= 0) &&
                            (callData.userId < callData.participants.length)) {
                        callData.participants[callData.userId].isEmergency = true;
                    }
                    // Local flags are set before the state is signalled, so a later emergency
                    // indication already finds isOriginated set.
                    callProc.setEmergencyState(EmergencyState.EMERGENCY);
                    if (notifyObserver) {
                        logEmergencyCall();
                        observer.emergencyCall();
                    }
                }
            }
        });
    }

    /** @see Call */
    @Override
    public final synchronized int getPriority() {
        // Group calls, and calls with no data, take the cached group's priority, or 0 if unknown;
        // other calls get 5 when mobile originated or of call type 1, and 0 otherwise.
        if ((callData == null) || (callData.isIncoming)) {
            GroupList.Entry entry = null;
            if (callData != null && (groups != null) && callData.groupIndex > 0) {
                entry = groups.getEntryByGid(callData.groupIndex);
            }
            return (entry != null) ? entry.priority : 0;
        }

        // normal outgoing call
        return (callData.isActive || (callData.callType == 1))
                ? 5 : 0;
    }

    /** @see Call */
    @Override
    public final int getCallId() {
        return callProc.getCallId();
    }

    @Override
    public final void setSelectedCallTx() {
        taskQueue.postEvent(new EventQueue.Event2() {
            @Override
            public void process() {
                // A group call is selected by group id with type 1, and any other call by call id
                // with type 4; a non-positive id is only logged.
                if (isGroupCall()) {
                    final int gid = getGroupId();
                    if (gid <= 0) {
                        Debug.debug2(2, "CI[", callIndex, "]: " +
                                "cannot set selected call TX because GID is unknown");
                        return;
                    }
                    callbacks.onSelectedTx(1, gid);
                } else {
                    final int callid = getCallId();
                    if ((callData != null) && (callid > 0)) {
                        callbacks.onSelectedTx(4, callid);
                    } else {
                        Debug.debug2(2, "CI[", callIndex, "]: " +
                                "call or callid not valid in set selected call TX");
                    }
                }
            }
        });
    }

    @Override
    public final boolean isLargeGroup() {
        return callData.isRecording;
    }

    /** @return The call data */
    final PendingCallInvite getCallData() {
        return callData;
    }

    /**
     * Applies per-participant states from a notify in participant order; update is false when
     * doPendingUpdates calls it, because that routine sends its own update afterwards.
     */
    private void processNotify(final int listVersion, final int[] entries, final boolean update) {
        Debug.debug5(8, "CI[", callIndex, "]: processNotify version=", listVersion, ", count=", entries.length);
        if (callData == null) {
            return;
        }
        // a newer member list exists: fetch it and keep the notify until it arrives
        if (callData.isIncoming && !callData.isDirty && (groupMembers != null) && (listVersion > groupMembers.version)) {
            Debug.debug5(2, "CI[", callIndex, "]: list version out of date. ", listVersion, " > ", groupMembers.version);
            listManager.checkVersion(3, groupMembers.id, listVersion);
            pendingNotifyVersion = listVersion;
            pendingNotifyIds = entries;
            return;
        }
        // With no participants yet, the notify is held for doPendingUpdates.
        if (callData.participants == null) {
            Debug.debug2(2, "CI[", callIndex, "]: processNotify null participants. set pending");
            pendingNotifyVersion = listVersion;
            pendingNotifyIds = entries;
            return;
        }

        // the order of the participants should match the notify list 1-1
        if (callData.isDirty && (entries.length != callData.participants.length)) {
            Debug.debug2(2, "CI[", callIndex, "]: processNotify participants/entries length mismatch for scoclapg. set pending");
            pendingNotifyVersion = listVersion;
            pendingNotifyIds = entries;
            return;
        }

        int len = entries.length;

        // with an odd participant count, the last notify entry is ignored
        if (callData.participants.length % 2 != 0) {
            Debug.debug5(2, "CI[", callIndex, "]: Odd participants, even notify decrement hack. len=", len, ", cd.p.len=", callData.participants.length);
            len--;
        }

        // Unlike the cases above, a mismatch here is dropped rather than held.
        if (callData.participants.length != len) {
            Debug.debug5(2, "CI[", callIndex, "]: participants/entries length mismatch: ", callData.participants.length, " != ", entries.length);
            return;
        }
        for (int i = 0; i < len; i++) {
            // save the data from the notify message
            callData.participants[i].state = entries[i];
            if (callData.participants[i].state != 0) {
                Debug.debug5(8, "CI[", callIndex, "]: participant[", i, "]: state=", Participant.State.getName(callData.participants[i].state));
            }

            // for history keeping, we must save each member to the call hist entry
            if (entries[i] == 2) {
                updateHistParticipant(callData.participants[i]);
            }
        }

        if ((observer != null) && update) {
            observer.update();
        }
    }

    /**
     * Expects callData.callHistEntry to be set; it makes the participant list on first use,
     * renames a matching entry by positive user id, and otherwise appends one.
     */
    private void updateHistParticipant(final Participant user) {
        if (callData.callHistEntry.participants == null) {
            callData.callHistEntry.participants = new ArrayList<>(2);
        }
        for (final CallHistEntry.Participant p : callData.callHistEntry.participants) {
            // only update entries that actually have userids
            if (p.userId > 0 && (p.userId == user.userId)) {
                if (!p.username.equals(user.name)) {
                    // update the call hist entry
                    Debug.debug3(32, "CI[", callIndex, "]: update call hist participant entry for ", user.name);
                    p.username = user.name;
                    p.firstName = user.firstName;
                    p.lastName = user.lastName;
                }
                return;
            }
        }

        // add a new participant entry
        Debug.debug3(32, "CI[", callIndex, "]: add call hist participant entry for ", user.name);
        callData.callHistEntry.participants.add(new CallHistEntry.Participant(user.userId, user.name, user.firstName, user.lastName));
    }

    /**
     * With no observer the held locations are discarded; otherwise they are sent only when the
     * given version matches the member list (group calls without isDirty) or the contact list
     * (other calls), and are kept if it does not.
     */
    private void dispatchLocations(final int listVersion) {
        if (observer == null) {
            pendingLocations.clear();
            return;
        }

        boolean isGroup = (callData != null) && callData.isIncoming && !callData.isDirty;
        if ((isGroup && (groupMembers != null) && (groupMembers.version == listVersion)) ||
                (!isGroup && (contacts != null) && (contacts.version == listVersion))) {
            // we got a complete list, apply all locations
            for (final Integer index : pendingLocations.keySet()) {
                final LocationInfo location = pendingLocations.get(index);
                // An index beyond the current list is skipped, but is still removed by the clear
                // below.
                if (index >= callData.participants.length) {
                    Debug.debug6(8, "CI[", callIndex, "]: location index=", index, " out of bounds=", callData.participants.length, ". Dropping.");
                    continue;
                }
                if (location != null) {
                    observer.location(callData.participants[index].userId, location);
                }
            }
            pendingLocations.clear();
        }
    }

    /**
     * Held when the member list is missing, has another version, or no participants exist; a
     * refetch is asked for only when the version is wrong.
     */
    private void processEmergencyStates(final int listVersion, final int[] entries) {
        if ((groupMembers == null) || (groupMembers.version != listVersion) || (callData.participants == null)) {
            Debug.debug2(8, "CI[", callIndex, "]: Wait to process emergency states");
            if ((groupMembers == null) || (groupMembers.version != listVersion)) {
                Debug.debug6(2, "CI[", callIndex, "]: Group member list out of date. ", (groupMembers != null) ? groupMembers.version : -1, " != ", listVersion, ". Re-fetch");
                listManager.checkVersion(3, callData.groupIndex, listVersion);
            }
            // group member list is not loaded yet, wait for it
            pendingEmergencyVersion = listVersion;
            pendingEmergencyStates = entries;
            pendingEmergencyUids = null;
        } else {
            // clear all participant states
            for (int i = 0; i < callData.participants.length; i++) {
                callData.participants[i].isEmergency = false;
            }
            // now set participant emergency states from the list
            for (final int pid : entries) {
                if (pid < callData.participants.length) {
                    Debug.debug6(32, "CI[", callIndex, "]: Participant[", pid, "] = ", callData.participants[pid].name, " is under emergency");
                    callData.participants[pid].isEmergency = true;
                    if (pid == callData.userId && !callData.isConnected) {
                        Debug.debug2(2, "CI[", callIndex, "]: Server thinks I am under emergency but I don't. Make it so. Psych! Bug10494");
                    }
                }
            }
            if (observer != null) {
                observer.update();
            }
        }
    }

    /**
     * Same as processEmergencyStates, but each uid is searched linearly among the participants.
     */
    private void processEmergencyUids(final int listVersion, final int[] uids) {
        if ((groupMembers == null) || (groupMembers.version != listVersion) || (callData.participants == null)) {
            Debug.debug2(8, "CI[", callIndex, "]: Wait to process emergency states");
            if ((groupMembers == null) || (groupMembers.version != listVersion)) {
                Debug.debug6(2, "CI[", callIndex, "]: Group member list out of date. ", (groupMembers == null) ? -1 : groupMembers.version, " != ", listVersion, ". Re-fetch");
                listManager.checkVersion(3, callData.groupIndex, listVersion);
            }
            // group member list is not loaded yet, wait for it
            pendingEmergencyVersion = listVersion;
            pendingEmergencyUids = uids;
            pendingEmergencyStates = null;
        } else {
            // clear all participant states
            for (int i = 0; i < callData.participants.length; i++) {
                callData.participants[i].isEmergency = false;
            }
            for (final int uid : uids) {
                int index;
                for (index = 0; index < callData.participants.length; index++) {
                    if (callData.participants[index].userId == uid) {
                        break;
                    }
                }
                // The inner loop ends with index equal to the length when no participant has that
                // uid.
                if (index < callData.participants.length) {
                    Debug.debug6(32, "CI[", callIndex, "]: Participant[", index, "] = ", callData.participants[index].name, " is under emergency");
                    callData.participants[index].isEmergency = true;
                    if ((index == callData.userId) && !callData.isConnected) {
                        Debug.debug2(2, "CI[", callIndex, "]: Server thinks I am under emergency but I don't. Make it so. Psych! Bug10494");
                    }
                } else {
                    Debug.debug4(1, "CI[", callIndex, "]: Cannot find UID ", uid, " in call data");
                }
            }
            if (observer != null) {
                observer.update();
            }
        }
    }

    /**
     * True for a group call not started by this user whose cached group has type 3;
     * doPendingUpdates then replays floorTaken even without a known talker.
     */
    private boolean isBroadcastGroup() {
        if ((callData != null) && !isMobileOriginated() && callData.isIncoming) {
            final GroupList.Entry group = getGroup();
            if (group != null) {
                if (group.groupType == 3) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Idle is deferred while an end is pending; otherwise the state is stored, then the observer
     * and the service are told. Reaching 0 while isConnected is set also asks the service to
     * restart the emergency call to that group.
     */
    private void changeState(final int newState) {
        if ((newState == 0) && callEndPending) {
            Debug.debug2(2, "CI[", callIndex, "]: Don't change to idle state until pendingCallEnded called");
            idlePending = true;
            return;
        }
        Debug.debug5(4, "CI[", callIndex, "]: State Change: ", CallState.getName(state), "->", CallState.getName(newState));
        state = newState;
        if (observer != null) {
            observer.stateChange(state);
        }
        if (callbacks != null) {
            if ((newState == 0) && (callData != null) && (callData.isConnected)) {
                Debug.debug3(1, "CI[", callIndex, "]: Restart emergency call to gid=", callData.groupIndex);
                Debug.debug3(32, "CI[", callIndex, "]: Restart emergency call to title=", callData.groupName);
                callbacks.onEmergencyRestart(callData.groupIndex);
            }
            callbacks.onCallStateChange(CallImpl.this, state);
        }
    }

    /**
     * Contact ids take precedence over uids; with neither, a live invite ends the call, with
     * startCalled set so the end is not held.
     */
    final void handleInvite(final boolean reInvite, final int callType, final int originator, final int listVersion, final int[] contacts, final int[] uids, final byte[] adhocKey, final boolean historyOnly) {
        if (contacts != null) {
            processAdhocInvite(reInvite, callType, originator, listVersion, contacts, historyOnly);
        } else if (uids != null) {
            processAdhocUidInvite(reInvite, callType, originator, listVersion, uids, adhocKey, historyOnly);
        } else {
            Debug.debug2(2, "CI[", callIndex, "]: Failed adhocInvite null contacts/uids");
            if (!historyOnly) {
                startCalled = true;
                endCall(0);
            }
        }
    }

    /** Process an adhoc invite that carries user ids */
    private void processAdhocUidInvite(final boolean reInvite, final int callType, final int originator, final int listVersion, final int[] uids, final byte[] adhocKey, final boolean historyOnly) {

        // UIDs with no known name, to be looked up at the server
        final ArrayList<Integer> unknownUids = new ArrayList<>();

        // Marks the invite as mobile originated in history when it is a re-invite whose originator
        // is this user.
        boolean reInviteFlag = false;
        if (reInvite && (originator > 0) && (originator == localUserId)) {
            Debug.debug2(8, "CI[", callIndex, "]: This is a re-invite for a call I started.");
            reInviteFlag = true;
        }
        // The contact list is checked for a newer version, but this path carries on with whatever
        // lists are loaded and does not wait.
        if (listVersion > 0) {
            listManager.checkVersion(0, 0, listVersion);
        }
        if (callData == null) {
            callData = new PendingCallInvite();
        }
        callData.endReason = originator;

        // The adhoc list serves as a name cache for uids missing from the contact list.
        groupMembers = listManager.getAdhocList();

        // save call history entry
        callData.callHistEntry = new CallHistEntry();
        callData.callHistEntry.callid = getCallId();
        callData.callHistEntry.timestamp = System.currentTimeMillis() / 1000;
        callData.callHistEntry.callType = 0;
        callData.callHistEntry.mobileOriginated = reInviteFlag || callData.isActive;
        // Marked missed up front when there are exactly two participants; answering, requesting
        // the floor or ending the call clears the mark.
        callData.callHistEntry.missed = (uids.length == 2);
        // Defaults to index 0 if the local uid is not in the invite.
        callData.userId = 0;
        callData.participants = new Participant[uids.length];
        for (int i = 0; i < uids.length; i++) {
            Debug.debug3(32, "CI[", callIndex, "]: Lookup UID ", uids[i]);
            callData.participants[i] = new Participant();
            callData.participants[i].index = i;
            callData.participants[i].userId = uids[i];
            callData.participants[i].state = 1;
            if (uids[i] == localUserId) {
                // add myself to the list
                Debug.debug2(8, "CI[", callIndex, "]: Adding myself");
                callData.participants[i].name = localName;
                callData.participants[i].firstName = localFirstName;
                callData.participants[i].lastName = localLastName;
                callData.participants[i].state = 2;
                callData.userId = i;
                continue;
            }
            ContactList.Entry c = null;
            // A name is looked up first in the contact list, then in the adhoc list; failing both,
            // a "UID:<uid>" placeholder is used and the uid is queued for a server lookup.
            if (contacts != null) {
                c = contacts.getEntryByUid(uids[i]);
            }
            if (c != null) {
                callData.participants[i].name = c.username;
                callData.participants[i].firstName = c.firstName;
                callData.participants[i].lastName = c.lastName;
                if (c.rxMessages) {
                    // Any listed contact that can receive messages makes canRxMessages true for
                    // the whole call.
                    callData.isMuted = true;
                }
            } else {
                Debug.debug4(8, "CI[", callIndex, "]: UID ", uids[i], " not found in contact list");
                // See if UID is previously cached
                GroupMemberList.Entry entry = null;
                if (groupMembers != null) {
                    entry = groupMembers.getEntryByUserId(uids[i]);
                }
                if (entry != null) {
                    callData.participants[i].name = entry.username;
                    callData.participants[i].firstName = entry.firstName;
                    callData.participants[i].lastName = entry.lastName;
                } else {
                    Debug.debug4(8, "CI[", callIndex, "]: UID ", uids[i], " not found in adhoc list. Add to lookup");
                    // temporary name until the server lookup returns
                    callData.participants[i].name = "UID:" + uids[i];
                    callData.participants[i].firstName = "";
                    callData.participants[i].lastName = "";
                    unknownUids.add(uids[i]);
                }
            }
            // The originator's entry supplies the call's username and the history originator.
            if (callData.participants[i].userId == originator) {
                callData.endReason = originator;
                callData.username = callData.participants[i].name;
                Debug.debug3(32, "CI[", callIndex, "]: setting originator to be ", callData.username);
                callData.callHistEntry.originator = new CallHistEntry.Participant(originator, callData.username, callData.participants[i].firstName, callData.participants[i].lastName);
            }
        }

        // History-only invites write the entry at once with zero duration and never report a call.
        if (historyOnly) {
            // save info for the history but do not bring up a call screen
            callData.callHistEntry.endReason = 0;
            callData.callHistEntry.duration = 0;
            if (callbacks != null) {
                callbacks.onCallHistory(callData.callHistEntry);
            }
            callData.callHistEntry = null;
        } else {
            if (unknownUids.size() > 0) {
                Debug.debug4(8, "CI[", callIndex, "]: Need to query server for ", unknownUids.size(), " contacts");
                // The unknown uids go to the manager listener with the adhoc key; the answers come
                // back through applyListEntries, which replaces the placeholders.
                listener.onAdhocData(unknownUids, adhocKey);
            }

            // set the normal data
            callData.isIncoming = false;
            callData.groupIndex = -1;
            callData.isEmergency = false;
            callData.isMissed = reInvite;
            callData.isOriginated = false;
            callData.isActive = false;
            callData.isConnected = false;
            callData.callType = callType;
            // An adhoc call reports voice privacy when the media session is encrypted.
            callData.isAnswered = mediaSession.isEncrypted();
            callData.groupName = "Adhoc";

            // An adhoc call is reported straight away, with no list wait, and startCalled stops
            // doPendingUpdates from reporting it again.
            logCallStart();
            managerObserver.call(CallImpl.this);
            startCalled = true;
        }
    }

    /** The method to process an adhoc invite that includes the contact id list */
    private void processAdhocInvite(final boolean reInvite, final int callType, final int originator, final int listVersion, final int[] contacts, final boolean historyOnly) {
        boolean reInviteFlag = false;
        if (reInvite && (originator > 0) && (originator == localUserId)) {
            Debug.debug2(8, "CI[", callIndex, "]: This is a re-invite for a call I started.");
            reInviteFlag = true;
        }
        // Contact ids are usable only if the contact list is loaded and either has the invite's
        // version or the invite gives no positive version; otherwise the invite is held.
        if ((this.contacts != null) && ((this.contacts.version == listVersion) || (listVersion <= 0))) {
            // contact list is valid, start a call
            if (callData == null) {
                callData = new PendingCallInvite();
            }
            callData.endReason = originator;
            groupMembers = listManager.getAdhocList();

            // save call history entry
            callData.callHistEntry = new CallHistEntry();
            callData.callHistEntry.callid = getCallId();
            callData.callHistEntry.timestamp = System.currentTimeMillis() / 1000;
            callData.callHistEntry.callType = 0;
            callData.callHistEntry.mobileOriginated = reInviteFlag || callData.isActive;
            callData.callHistEntry.missed = (contacts.length == 2);
            callData.userId = 0;
            callData.participants = new Participant[contacts.length];
            for (int i = 0; i < contacts.length; i++) {
                Debug.debug3(32, "CI[", callIndex, "]: Lookup contact ", contacts[i]);
                // Id 1023 stands for the local user, who is added in state 2 and whose index
                // becomes callData.userId.
                if (contacts[i] == 1023) {
                    // I can be in the list
                    Debug.debug2(8, "CI[", callIndex, "]: Adding myself");
                    callData.participants[i] = new Participant();
                    callData.participants[i].index = i;
                    callData.participants[i].userId = localUserId;
                    callData.participants[i].name = localName;
                    callData.participants[i].firstName = localFirstName;
                    callData.participants[i].lastName = localLastName;
                    callData.participants[i].state = 2;
                    callData.userId = i;
                    continue;
                }

                String name;
                int uid;
                String first;
                String last;

                // Ids below 895 index the contact list; larger ids index the adhoc list at id
                // minus 895, so id 900 refers to adhoc entry 5.
                if (contacts[i] < 895) {
                    // lookup in user list
                    if (this.contacts == null) {
                        Debug.debug2(2, "CI[", callIndex, "]: contact list null");
                        // A missing entry ends a live invite, with startCalled set so the end is
                        // not held; a history-only invite just stops.
                        if (!historyOnly) {
                            startCalled = true;
                            endCall(0);
                        }
                        return;
                    }
                    final ContactList.Entry c = this.contacts.getEntry(contacts[i]);
                    if (c == null) {
                        Debug.debug4(32, "CI[", callIndex, "]: Contact ", contacts[i], " not found in contact list");
                        if (!historyOnly) {
                            startCalled = true;
                            endCall(0);
                        }
                        return;
                    }
                    name = c.username;
                    uid = c.id;
                    first = c.firstName;
                    last = c.lastName;
                    if (c.rxMessages) {
                        callData.isMuted = true;
                    }
                } else {
                    // lookup in other list
                    if (groupMembers == null) {
                        Debug.debug2(2, "CI[", callIndex, "]: other list is null");
                        if (!historyOnly) {
                            startCalled = true;
                            endCall(0);
                        }
                        return;
                    }
                    final GroupMemberList.Entry gme = groupMembers.getEntry(contacts[i] - 895);
                    if (gme == null) {
                        Debug.debug4(2, "CI[", callIndex, "]: Contact ", contacts[i], " not found in other list");
                        if (!historyOnly) {
                            startCalled = true;
                            endCall(0);
                        }
                        return;
                    }
                    name = gme.username;
                    uid = gme.userId;
                    first = gme.firstName;
                    last = gme.lastName;
                }

                callData.participants[i] = new Participant();
                callData.participants[i].index = i;
                callData.participants[i].name = name;
                callData.participants[i].userId = uid;
                callData.participants[i].firstName = first;
                callData.participants[i].lastName = last;
                callData.participants[i].state = 1;
                // Only a positive originator id is matched.
                if ((originator > 0) && (uid == originator)) {
                    Debug.debug3(32, "CI[", callIndex, "]: setting originator to be ", name);
                    callData.endReason = uid;
                    callData.username = name;
                    callData.callHistEntry.originator = new CallHistEntry.Participant(uid, name, first, last);
                }
            }

            if (historyOnly) {
                // save info for the history but do not bring up a call screen
                callData.callHistEntry.endReason = 0;
                callData.callHistEntry.duration = 0;
                if (callbacks != null) {
                    callbacks.onCallHistory(callData.callHistEntry);
                }
                callData.callHistEntry = null;
            } else {
                // set the normal data
                callData.isIncoming = false;
                callData.groupIndex = -1;
                callData.isEmergency = false;
                callData.isMissed = reInvite;
                callData.isOriginated = false;
                callData.isActive = false;
                callData.isConnected = false;
                callData.callType = callType;
                callData.isAnswered = mediaSession.isEncrypted();
                callData.groupName = "Adhoc";

                logCallStart();
                managerObserver.call(CallImpl.this);
                startCalled = true;
            }
        } else {
            Debug.debug6(2, "CI[", callIndex, "]: Contact list out of date. ", (this.contacts == null) ? -1 : this.contacts.version, " != ", listVersion, ". Re-fetch");

            // store off invite data for later
            listManager.checkVersion(0, 0, listVersion);
            pendingCallType = callType;
            pendingInviteIds = contacts;
            pendingInviteOriginator = originator;
            pendingInviteFlag = historyOnly;
            pendingReInvite = reInvite;
        }
    }

    /**
     * The talker is found by stored index first, then by stored uid; it returns true only when a
     * non-null name differs from the current one and has been applied.
     */
    private boolean updateCurrentTalker(final String name) {
        int index = -1;
        if (talkerIndex >= 0) {
            index = talkerIndex;
        } else if (talkerUid > 0) {
            // look for index with this uid
            for (final Participant p : callData.participants) {
                if (p.userId == talkerUid) {
                    index = p.index;
                    break;
                }
            }
        }
        boolean rv = false;
        if ((index >= 0) && index < callData.participants.length) {
            currentTalker = callData.participants[index];
            Debug.debug7(8, "CI[", callIndex, "]: updateCurrentTalker index=", index, ", uid=", currentTalker.userId, ", talker=", ((name != null) ? name : "(null)"));
            if ((name != null) && !name.equals(currentTalker.name)) {
                setTalkerName(currentTalker, name);
                rv = true;
            }
        } else {
            Debug.debug2(2, "CI[", callIndex, "]: not updating current talker");
        }
        return rv;
    }

    /**
     * For example, with displayNameMode 1 and the name "Ann", firstName becomes "Ann" and lastName
     * ""; with mode 2 they are swapped; with mode 0 only name changes.
     */
    private void setTalkerName(final Participant p, final String name) {
        Debug.debug5(32, "CI[", callIndex, "]: setTalkerName=", name, ", displayName=", displayNameMode);
        p.name = name;
        if (displayNameMode != 0) {
            if ((displayNameMode == 4) ||
                    (displayNameMode == 1)) {
                p.firstName = name;
                p.lastName = "";
            } else {
                p.lastName = name;
                p.firstName = "";
            }
        }
    }

    /**
     * Sets up callData as a group call with the originator id stored in endReason, then either
     * writes a history-only entry or starts loading the member list, which continues in
     * ListObserver.
     */
    final void startGroupCall(final boolean override, final boolean reInvite, final int originator, final int gid, final boolean historyOnly) {
        if (callData == null) {
            callData = new PendingCallInvite();
        }
        callData.isIncoming = true;
        callData.groupIndex = gid;
        callData.isEmergency = override;
        callData.isMissed = reInvite;
        callData.callType = 0;
        callData.isActive = false;
        callData.isConnected = false;
        callData.endReason = originator;
        // lookup the group data
        final GroupList.Entry g = (groups != null) ? groups.getEntryByGid(gid) : null;
        final String groupName;
        final String title;
        // For an unknown group, placeholder names are used and the group list is requested at one
        // version past the cached one, for example 8 when version 7 is cached, to force a fresh
        // copy.
        if (g == null) {
            Debug.debug4(2, "CI[", callIndex, "]: Could not find group ", gid, " in group list. Re-fetch group list.");
            groupName = "Group";
            title = "Group";
            if (groups != null) {
                // Fetch the group list again
                listManager.checkVersion(1, 1, groups.version + 1);
            }
        } else {
            groupName = g.name;
            title = g.getFullyQualifiedName();
            // The group's flags set canRxMessages, listen-only and large-group handling for the
            // call.
            callData.isMuted = g.rxMessages;
            callData.isListening = g.listenOnly;
            callData.isRecording = g.largeGroup;
        }

        if (historyOnly) {
            // save call history entry only
            boolean mobileOriginated = false;
            if (reInvite && (originator > 0) && (originator == localUserId)) {
                Debug.debug2(8, "CI[", callIndex, "]: This is a re-invite for a call I started.");
                mobileOriginated = true;
            }
            callData.callHistEntry = new CallHistEntry();
            callData.callHistEntry.callid = getCallId();
            callData.callHistEntry.timestamp = System.currentTimeMillis() / 1000;
            callData.callHistEntry.callType = 1;
            callData.callHistEntry.mobileOriginated = mobileOriginated;
            callData.callHistEntry.missed = false;
            callData.callHistEntry.groupId = gid;
            callData.callHistEntry.groupName = title;
            callData.callHistEntry.endReason = 0;
            callData.callHistEntry.duration = 0;
            callbacks.onCallHistory(callData.callHistEntry);
            callData.callHistEntry = null;
        } else {
            callData.groupName = groupName;
            // isActive was just set to false, so voice privacy here depends only on the media
            // session being encrypted.
            if (!callData.isActive && mediaSession.isEncrypted()) {
                callData.isAnswered = true;
            }
            // Old participants and member list are dropped so that the loaded list is built fresh
            // and not skipped as a duplicate.
            callData.participants = null;
            groupMembers = null;

            Debug.debug3(8, "CI[", callIndex, "]: Call to group gid=", gid);
            // A large group is never fetched: the one-entry list is built and pending updates run
            // at once, which also reports the call start.
            if (callData.isRecording) {
                // the member list of a large group is not fetched
                setGroupCallData(gid, groupName);
                doPendingUpdates();
            } else {
                // The member list arrives later through onListLoaded or onListStatus; if the load
                // cannot start, the call is ended.
                if (!listManager.loadList(3, gid)) {
                    // load list failed
                    Debug.debug5(2, "CI[", callIndex, "]: Fail groupInvite gid=", gid, " lcState=", listManager.getState());
                    startCalled = true;
                    endCall(0);
                }
            }
        }
    }

    final boolean isCallEndPending() {
        return callEndPending;
    }

    private void logCallStart() {
        if (isGroupCall()) {
            Debug.event("CALL_START CALLID=%d GROUP=%d NETWORK=%s", getCallId(), callData.groupIndex, Network.networkTypeGetName(network.getNetworkType()));
        } else {
            // A two-party call logs the other party's uid, taking the second entry when the first
            // is this user; any other count is logged as adhoc with its size.
            if ((callData.participants != null) && (callData.participants.length == 2)) {
                int uid = callData.participants[0].userId;
                if (uid == localUserId) {
                    uid = callData.participants[1].userId;
                }
                Debug.event("CALL_START CALLID=%d PRIVATE=%d NETWORK=%s", getCallId(), uid, Network.networkTypeGetName(network.getNetworkType()));
            } else {
                Debug.event("CALL_START CALLID=%d ADHOC=%d NETWORK=%s", getCallId(), (callData.participants != null) ? callData.participants.length : 0, Network.networkTypeGetName(network.getNetworkType()));
            }
        }
    }

    private void logEmergencyCall() {
        Debug.event("EMERGENCY_CALL CALLID=%d ME=%s", getCallId(), (isInitiatedEmergencyCall() ? "YES" : "NO"));
    }

    /**
     * Builds the large-group form of a call: this user as the only participant (index 0, state 2)
     * and a history entry listing only this user, with no call id set here.
     */
    private void setGroupCallData(final int gid, final String groupName) {
        callData.groupName = groupName;
        callData.participants = new Participant[1];
        callData.participants[0] = new Participant();
        callData.participants[0].index = 0;
        callData.participants[0].name = localName;
        callData.participants[0].userId = localUserId;
        callData.participants[0].firstName = localFirstName;
        callData.participants[0].lastName = localLastName;
        callData.participants[0].state = 2;
        callData.userId = 0;
        callData.callHistEntry = new CallHistEntry();
        callData.callHistEntry.timestamp = System.currentTimeMillis() / 1000;
        callData.callHistEntry.callType = 1;
        // Mobile originated when this user started the call, or when it is a re-invite whose
        // originator is this user.
        callData.callHistEntry.mobileOriginated = (callData.isActive ||
                (callData.isMissed && (callData.endReason > 0) && (callData.endReason == localUserId)));
        callData.callHistEntry.missed = false;
        callData.callHistEntry.groupId = gid;
        callData.callHistEntry.groupName = groupName;
        callData.callHistEntry.participants = new ArrayList<>(1);
        callData.callHistEntry.participants.add(new CallHistEntry.Participant(localUserId, localName, localFirstName, localLastName));
    }

    /**
     * Handle the events that were held back while the contact or group
     * list data was incomplete.
     */
    private void doPendingUpdates() {
        // Runs after a list arrives, in this order: re-resolve the talker, apply held emergencies,
        // re-escalate if needed, replay the notify, report the start or an update, send held
        // locations, then the held end and the held idle change.
        Debug.debug2(8, "CI[", callIndex, "]: doPendingUpdates");
        final int floor = callProc.getFloorState();
        if (floor == 3 && (talkerIndex >= 0 || talkerUid > 0)) {
            // reapply the talker now that the participants are known
            updateCurrentTalker(null);
        }
        // Held emergencies are applied only when the loaded member list has the same version they
        // were received with.
        if ((pendingEmergencyVersion > 0) && (groupMembers != null) && (pendingEmergencyVersion == groupMembers.version)) {
            final int listVersion = pendingEmergencyVersion;
            final int[] entries = pendingEmergencyStates;
            final int[] uids = pendingEmergencyUids;
            pendingEmergencyVersion = -1;
            pendingEmergencyStates = null;
            pendingEmergencyUids = null;
            Debug.debug2(2, "CI[", callIndex, "]: process pending emergency states");
            if (uids != null) {
                processEmergencyUids(listVersion, uids);
            } else {
                processEmergencyStates(listVersion, entries);
            }
        }

        // If this user escalated but the rebuilt list does not show them in emergency, the
        // escalation is sent again with the connected check bypassed.
        if ((callData.isConnected) && (callData.participants != null) && (callData.userId >= 0)) {
            final Participant p = callData.participants[callData.userId];
            if (!p.isEmergency) {
                // we think we are in an emergency call and the server doesn't
                // agree, so escalate again
                Debug.debug2(2, "CI[", callIndex, "]: I think I am under emergency but server doesn't. Make it so.");
                escalateInternal(false, true);
            }
        }

        boolean processedNotify = false;
        if (pendingNotifyIds != null) {
            final int groupVersion = (groupMembers != null) ? groupMembers.version : -1;
            // A held notify on a group call without isDirty waits for the matching version: it is
            // dropped when the loaded list is already newer, and otherwise the notify's version is
            // requested.
            if (callData.isIncoming && !callData.isDirty && (pendingNotifyVersion != groupVersion)) {
                // list not updated yet, wait for the new list
                Debug.debug2(8, "CI[", callIndex, "]: can't process pending notify yet");

                if (groupVersion > pendingNotifyVersion) {
                    Debug.debug4(2, "CI[", callIndex, "]: list version new than notify version. dump notify. ", groupVersion, pendingNotifyVersion);
                    pendingNotifyIds = null;
                    pendingNotifyVersion = -1;
                } else {
                    Debug.debug5(2, "CI[", callIndex, "]: list version out of date. Get new copy. ", groupVersion, " != ", pendingNotifyVersion);
                    if (groupMembers != null) {
                        listManager.checkVersion(3, groupMembers.id, pendingNotifyVersion);
                    }
                }
            } else {
                Debug.debug2(8, "CI[", callIndex, "]: process pending notify");
                final int[] entries = pendingNotifyIds;
                final int notifyVersion = pendingNotifyVersion;
                pendingNotifyIds = null;
                pendingNotifyVersion = -1;
                processedNotify = true;
                processNotify(notifyVersion, entries, false);
            }
        }

        // The first run reports the call to the manager; later runs send the observer an update
        // and, with the floor taken, send floorTaken again (also for a broadcast group with no
        // known talker).
        if (!startCalled) {
            startCalled = true;
            logCallStart();
            managerObserver.call(CallImpl.this);
        } else if (observer != null) {
            observer.update();
            if (floor == 3 && (currentTalker != null || isBroadcastGroup())) {
                if (currentTalker != null) {
                    currentTalker.state = 2;
                }
                observer.floorTaken(currentTalker, currentTalkerOverride);
            }
        }
        // Held locations are sent only after a notify was processed in this run, and only those
        // matching the member list version.
        if (processedNotify && (groupMembers != null)) {
            dispatchLocations(groupMembers.version);
        }

        // process call ended
        if (callEndPending) {
            // The held end runs only after the start has been reported above, so onCallEnded finds
            // startCalled set and processes it.
            Debug.debug2(8, "CI[", callIndex, "]: process pending call end");
            callEndPending = false;
            procListener.onCallEnded(pendingEndReason);
        }
        if (idlePending) {
            Debug.debug2(8, "CI[", callIndex, "]: process pending idle state change");
            // Idle is applied last, after the held end, because changeState(0) was deferred for
            // it.
            idlePending = false;
            changeState(0);
        }
    }

    /**
     * Static and given the call explicitly; it reads the current participants by positive user id
     * and returns false when there is no list or no match.
     */
    private static boolean isParticipantEmergency(final CallImpl call, final int uid) {
        if ((call.callData != null) && (call.callData.participants != null)) {
            for (final Participant p : call.callData.participants) {
                if ((p.userId > 0) && (p.userId == uid)) {
                    return p.isEmergency;
                }
            }
        }
        return false;
    }

    /** Any call info that the service needs gets conveyed through here */
    interface CallEvents {
        /**
         * Called with finished history entries by onCallEnded, cancelEmergency and the
         * history-only invite paths; the return value is not used here.
         */
        boolean onCallHistory(CallHistEntry entry);
        void onCallStateChange(CallImpl call, int state);
        void onCallListReady(boolean largeGroup);
        void onEmergencyRestart(int groupId);
        void onEmergencyCancel(int groupId);
        void onCallFailed(CallImpl call);
        /**
         * Type 1 carries a group id and type 4 a call id, as sent by setSelectedCallTx.
         */
        void onSelectedTx(int type, int value);
        void onSyncRequest();
        void onCallEnded(CallImpl call);
    }

}
