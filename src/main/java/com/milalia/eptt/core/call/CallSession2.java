/*
 * Tracks one call slot: it wraps a CallProcessor, which handles signalling, and a DataPlane, which
 * handles media framing, and turns the processor's events into state, floor, emergency, location
 * and call history updates. Those events arrive through the inner ProcEventHandler. Public Call
 * actions are posted to the EventQueue and run later, while getters read the per-call CallSession
 * in callData, most of them under the instance lock. Participant lists come from ListCache through
 * GroupListListener. Notify, location, emergency, invite and call-end events that arrive before a
 * matching list or an observer are parked in pending fields and replayed by doPendingUpdates or
 * registerObserver, and resetCallState clears everything between calls.
 */
package com.milalia.eptt.core.call;

import com.milalia.eptt.core.api.Call;
import com.milalia.eptt.core.api.CallManager;
import com.milalia.eptt.core.call.CallProcessor.CallProcListener;
import com.milalia.eptt.core.call.CallProcessor.CallProcListener.CallProcError;
import com.milalia.eptt.core.call.CallProcessor.CallProcState;
import com.milalia.eptt.core.common.CallDropReason;
import com.milalia.eptt.core.common.CallEndReason;
import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.CallState;
import com.milalia.eptt.core.common.CallTimers;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.DepartmentList;
import com.milalia.eptt.core.common.EmergencyState;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.ListManagementResponse;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.NetworkType;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.core.common.SignalStrengthReport;
import com.milalia.eptt.core.common.VoiceQualityRxReport;
import com.milalia.eptt.core.common.VoiceQualityTxReport;
import com.milalia.eptt.core.signaling.CallContext;
import com.milalia.eptt.core.signaling.ConnectionParams;
import com.milalia.eptt.core.dataplane.DataPlane;
import com.milalia.eptt.core.dataplane.DataProtocolV2;
import com.milalia.eptt.core.dataplane.SodDataPlane;
import com.milalia.eptt.core.listcache.ListCache;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.EventQueue;
import com.milalia.eptt.core.platform.Location;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.core.platform.Voice;
import com.milalia.eptt.core.platform.VoicePrivacy;
import com.milalia.eptt.core.platform.VoiceRecorder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;
import java.util.Vector;

/**
 * Created only from package code through the package-private constructor. The expected order is:
 * construct, then setCoordinator, setManagerObserver, setCallbacks and setOwnIdentity, then one or
 * more setup/invite cycles, each closed by resetCallState, and finally dispose. managerObserver,
 * callbacks and coordinator are used without null checks on most paths, so they must be set before
 * any call is handled.
 */
public final class CallSession2 implements Call {
    private final EventQueue eventQueue;
    private final Util util;
    private final Network network;
    private final Voice voice;
    private final CallContext callContext;
    private final VoicePrivacy voicePrivacy;
    /**
     * Shared list cache. This session adds listListener to it in the constructor and removes it in
     * dispose. It asks the cache to load or refresh lists by type number: 0 for contacts, 1 for
     * the group list, 3 for a group's member list.
     */
    private final ListCache listManager;

    /**
     * Slot number of this call. It is passed to Voice, VoicePrivacy and both data planes so they
     * act on this call's channel, and it is the default log tag.
     */
    private final int index;
    /**
     * Prefix for debug lines. It is reset to the slot index and widened to index-privateCallId
     * when a call is set up; for example, slot 2 with private id 15 logs as "2-15".
     */
    private String logTag;
    private CallManagerImpl.CallEventListener coordinator = null;
    private CallManager.Observer managerObserver = null;
    private CallCallbacks callbacks = null;
    private Call.Observer callObserver = null;
    private Location location = null;
    /**
     * Last value passed to changeState. 0 is the value set when the processor stops, goes idle or
     * goes offline. registerObserver replays any nonzero value to a newly set observer.
     */
    private int callState = 0;
    private final CallProcessor processor;
    /**
     * Receives every processor event. It is also called directly to replay a held call end from
     * registerObserver and doPendingUpdates.
     */
    private final ProcEventHandler procListener;
    /**
     * Not final because switchProtocol replaces it. The processor and the recorder hold their own
     * references, so both are updated whenever the instance changes.
     */
    private DataPlane dataProtocol;

    private ContactList contacts = null;
    private GroupList groups = null;
    private GroupMemberList groupMembers = null;

    /**
     * Per-call record, where null means no call: nearly every public action then reports error 36
     * and stops. Its fields are used here by position rather than by name. answered is what
     * isGroupCall returns, dropReason holds the group id, txChannel holds the originator's user
     * id, rxChannel holds this user's participant index, and recording is what
     * isInitiatedEmergencyCall returns.
     */
    private CallSession callData = null;
    /**
     * Set in onMediaSetup. Its key and nonce are copied into the history entry when the recorder
     * captured the call.
     */
    private ConnectionParams mediaParams = null;
    /**
     * Sequence number the media channel started at. onSeqNumUpdate compares against it and pushes
     * changes to VoicePrivacy.
     */
    private int initialSeqNum = 0;
    private int ownUserId = 0;
    private String ownName = null;
    private String ownFirstName = null;
    private String ownLastName = null;
    /**
     * Passed unchanged to the data plane's start in onMediaSetup.
     */
    private int callAnswerType = 0;
    

    /**
     * The talker is tracked by participant index, by user id, or both; -1 means unknown.
     * updateCurrentTalker turns either one into a Participant once the list is present, and the
     * index wins when both are set.
     */
    private int talkerIndex = -1;
    private int talkerUid = -1;
    private Participant currentTalker = null;
    private String talkerName = null;
    private boolean talkerOverride = false;
    private String talkerRadioId = null;

    /**
     * Receives contact, group and member list loads for this session. It is registered for the
     * whole life of the instance, not per call.
     */
    private final GroupListListener listListener = new GroupListListener();

    /**
     * True once managerObserver.call has announced the call, or once a failed invite has forced it
     * so that its end is not held for lack of a start. onCallEnd holds the end in pendingEnd while
     * this is false.
     */
    private boolean callStarted = false;
    /**
     * Set by attachCallData once the processor has the invite. Together with the connected state,
     * it decides whether a newly loaded list may run doPendingUpdates at once.
     */
    private boolean dataReady = false;

    /**
     * callEnded marks that an end was seen. observerEnded marks that the observer was actually
     * told, which onError checks before reporting a supervision failure. endedByUser is passed to
     * observer.ended.
     */
    private boolean callEnded = false;
    private boolean observerEnded = false;
    private boolean endedByUser = false;

    // notify and locations kept until the member list matches
    private int[] pendingNotify = null;
    private int pendingNotifyVersion = 0;
    /**
     * Raw map from participant index to LocationInfo. A later report for the same index replaces
     * the earlier one, and flushLocations empties the map once it is delivered or dropped.
     */
    private final HashMap pendingLocations = new HashMap();

    // call end held back until the call is started and an observer is set
    private boolean pendingEnd;
    /**
     * Set by cancelEmergency so that the observer still gets emergencyCancel when the call end
     * arrives later. It is cleared as soon as that notice is sent.
     */
    boolean emergencyCancelPending;
    private int pendingEndReason;
    private int pendingEndDetail;
    private boolean pendingIdle;

    // invite kept until an up to date contact list arrives
    private int pendingInviteAnswer;
    /**
     * pendingInviteAnswer, pendingInviteUids, pendingInviteOriginator, pendingInviteReinvite and
     * pendingInviteFlag are filled together by onInvite. The contact list load in
     * GroupListListener replays them together, and a non-null pendingInviteUids is the marker that
     * an invite is waiting.
     */
    private int[] pendingInviteUids = null;
    private int pendingInviteOriginator = -1;
    private boolean pendingInviteReinvite = false;
    private boolean pendingInviteFlag = false;

    // emergency states kept until the member list matches
    private int pendingEmergencyVersion = 0;
    /**
     * At most one of pendingEmergencyIndices and pendingEmergencyUids is non-null.
     * doPendingUpdates takes the user id path when pendingEmergencyUids is set, and the index path
     * otherwise.
     */
    private int[] pendingEmergencyIndices = null;
    private int[] pendingEmergencyUids = null;

    // voice capturing
    private VoiceRecorder voiceRecorder = null;
    /**
     * Id returned by the recorder's startNewCall for the current call. Every recorder call below
     * checks it, so a null value disables burst and end-of-call recording.
     */
    private UUID recorderUuid = null;

    /**
     * Starts with the SodDataPlane framing and hands the same instance to the processor.
     * switchProtocol later swaps both together once the protocol version is known.
     */
    CallSession2(int index, EventQueue queue, Util util,
            Network network, Voice voice, CallContext callContext,
            VoicePrivacy voicePrivacy, ListCache listCache) {
        this.index = index;
        this.eventQueue = queue;
        this.util = util;
        this.network = network;
        this.voice = voice;
        this.callContext = callContext;
        this.voicePrivacy = voicePrivacy;
        this.listManager = listCache;
        logTag = Integer.toString(index);
        // Registered before any call exists so that list loads for this slot are never missed.
        listManager.addListener(listListener);
        // throw in default v1, allow to switch to v2 later
        dataProtocol = new SodDataPlane(index, queue, network, voice, voicePrivacy);
        processor = new CallProcessor(index, util, network, callContext, dataProtocol);
        procListener = new ProcEventHandler();
        processor.setListener(procListener);
    }

    /**
     * Halts and clears the call, then unregisters from the list cache. The instance is not
     * reusable for list events afterwards.
     */
    final void dispose() {
        resetAll();
        listManager.removeListener(listListener);
    }

    final void setCoordinator(CallManagerImpl.CallEventListener listener) {
        this.coordinator = listener;
    }

    final void setManagerObserver(CallManager.Observer listener) {
        this.managerObserver = listener;
    }

    final void setCallbacks(CallCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public final synchronized void registerObserver(Call.Observer observer) {
       this.callObserver = observer;

       if(callObserver == null) {
           return;
       }

       if(pendingEnd) {
           Debug.debug2(8, "CI[", logTag, "]: call ended before observer set. call end now");
           // pendingEnd is not cleared here. The replayed onCallEnd ends the call only if
           // callStarted is true, and otherwise holds it again.
           procListener.onCallEnd(pendingEndReason, pendingEndDetail);
           if(pendingIdle) {
               Debug.debug2(8, "CI[", logTag, "]: process pending idle state change");
               pendingIdle = false;
               // The idle change held back by changeState while the end was pending is retried
               // after the end replay.
               changeState(0);
           }
       } else  {
           if(callState != 0) {
               observer.stateChange(callState);
           }
           // Logs and reports the emergency with callData.recording, so the observer can tell
           // whether this user started it.
           if(isEmergencyCall()) {
               logEmergencyStart();
               observer.emergencyCall(callData.recording);
           }
           // Floor state 2 is reported as a grant to this user's participant index. Floor state 3
           // is reported as taken, but only when a talker is already known.
           int floorState = processor.floorState();
           if(floorState == 2) {
               observer.floorGrant(callData.rxChannel);
           } else if(floorState == 3 && currentTalker != null) {
               observer.floorTaken(currentTalker, talkerOverride, talkerName, talkerRadioId);
           }
       }
    }

    /**
     * Stored here for the signal-strength report in logCallEnd, and passed to the processor.
     */
    final void setLocation(Location location) {
        this.location = location;
        this.processor.setLocation(location);
    }

    /**
     * Also kept in voiceRecorder so that switchProtocol can attach it to a new data plane.
     */
    final void setVoiceRecorder(VoiceRecorder recorder) {
        voiceRecorder = recorder;
        dataProtocol.setRecorder(recorder);
    }

    final void setOwnIdentity(int userId, String name, String firstName, String lastName) {
        this.ownUserId = userId;
        this.ownName = name;
        this.ownFirstName = firstName;
        this.ownLastName = lastName;
    }

    final void setCallAnswerType(int answerType) {
        callAnswerType = answerType;
    }

    /**
     * Protocol version 14 is the dividing line: 14 or higher selects DataProtocolV2, and anything
     * lower selects SodDataPlane. For example, version 13 with a V2 plane in place stops it and
     * builds a SodDataPlane. When the right type is already in place nothing changes, so repeated
     * calls cost nothing. The old plane is stopped before the processor receives the new one.
     */
    final void switchProtocol(int protocolVersion) {
        Debug.debug3(64, "CI[", logTag, "]: Protocol Version ", protocolVersion);
        if((protocolVersion >= 14) && !(dataProtocol instanceof DataProtocolV2)) {
            Debug.debug2(4, "CI[", logTag, "]: Switch data protocol to Framing Type 2");
            dataProtocol.stop();
            dataProtocol = new com.milalia.eptt.core.dataplane.DataProtocolV2(index, eventQueue, network, voice, voicePrivacy);
            dataProtocol.setRecorder(voiceRecorder);
            processor.setDataPlane(dataProtocol);
        } else if( (protocolVersion < 14) && !(dataProtocol instanceof SodDataPlane) ) {
            Debug.debug2(4, "CI[", logTag, "]: Switch data protocol to Framing Type 1");
            dataProtocol.stop();
            dataProtocol = new SodDataPlane(index, eventQueue, network, voice, voicePrivacy);
            dataProtocol.setRecorder(voiceRecorder);
            processor.setDataPlane(dataProtocol);
        }
    }

    final boolean isProcessing() {
        return processor.isBusy();
    }

    final boolean isCallActive() {
        return processor.isActive();
    }

    /**
     * Halts the processor first, then clears per-call state. dispose relies on this before
     * unregistering.
     */
    final void resetAll() {
        processor.halt();
        resetCallState();
    }

    final void pauseProcessor() {
        processor.pause();
    }

    final void resumeProcessor() {
        processor.resume();
    }

    final void enableProcessor() {
        processor.enable();
    }

    final void disableProcessor() {
        processor.disable();
    }

    final void refreshProcessor() {
        processor.refresh();
    }

    /**
     * Resets only the end flags and the log tag and leaves callData and the observer in place,
     * unlike resetCallState. The processor is reset before it is reinitialized.
     */
    final void reinitialize() {
        callEnded = false;
        observerEnded = false;
        endedByUser = false;
        logTag = Integer.toString(index);
        processor.reset();
        processor.reinitialize();
    }

    /**
     * Ends any call the processor still has in progress with reason 0 before dropping the data;
     * STOPPED, IDLE and OFFLINE count as nothing to end. The user identity, lists, callbacks and
     * recorder are kept, and everything call-specific returns to its initial value.
     */
    final synchronized void resetCallState() {
        Debug.debug2(8, "CI[", logTag, "]: reset");

        CallProcState procState = processor.getState();
        if((procState != CallProcState.STOPPED) && (procState != CallProcState.IDLE)
                && (procState != CallProcState.OFFLINE)) {
            processor.endCall(0);
        }

        processor.clearState();

        callData = null;
        mediaParams = null;
        initialSeqNum = 0;
        logTag = Integer.toString(index);
        pendingNotify = null;
        pendingNotifyVersion = 0;
        pendingLocations.clear();
        // The observer is dropped, so the next call needs registerObserver again before it reports
        // anything.
        callObserver = null;
        groupMembers = null;

        // call specific state
        currentTalker = null;
        talkerName = null;
        talkerRadioId = null;
        talkerIndex = -1;
        talkerUid = -1;
        talkerOverride = false;
        pendingInviteFlag = false;
        pendingInviteReinvite = false;

        callStarted = false;
        dataReady = false;
        callEnded = false;
        observerEnded = false;
        pendingEnd = false;
        pendingIdle = false;

        pendingEmergencyVersion = 0;
        pendingEmergencyIndices = null;
        pendingEmergencyUids = null;
        pendingInviteUids = null;
        pendingInviteOriginator = -1;
        // Closes an open recorder burst and recorded call so that the recorder is not left
        // mid-call when the session is reset.
        if(voiceRecorder != null && recorderUuid != null) {
            voiceRecorder.stopVoiceBurst(recorderUuid);
            voiceRecorder.endCall(recorderUuid);
        }
        recorderUuid = null;
    }

    ///////////////////////////////////////////////////
    // State accessors
    ///////////////////////////////////////////////////

    @Override
    public final int getIndex() {
        return index;
    }

    @Override
    public final int getState() {
        return callState;
    }

    @Override
    public final int getFloorState() {
        return processor.floorState();
    }

    /**
     * Flags come from the processor. onMediaSetup also passes them to the data plane's start.
     */
    final int getProcessorFlags() {
        return processor.getFlags();
    }

    /**
     * True only while the processor is in BYE or CANCEL.
     */
    final boolean isTerminating() {
        CallProcState state = processor.getState();
        return (state == CallProcState.BYE) || (state == CallProcState.CANCEL);
    }

    /**
     * True for CONNECTED, TRYING, MT_SETUP and RINGING; every other processor state returns false.
     */
    final boolean isSetupOrConnected() {
        CallProcState state = processor.getState();
        return (state == CallProcState.CONNECTED)
                || (state == CallProcState.TRYING)
                || (state == CallProcState.MT_SETUP)
                || (state == CallProcState.RINGING);
    }

    ///////////////////////////////////////////////////
    // invites
    ///////////////////////////////////////////////////

    final void setupCall(int callId, int talkerId, int privateCallId, boolean emergency,
            int callType, ConnectionParams connParams, String callerId, CallTimers callTimers,
            int retryCount, int callFlags, int srcLoc, int coverageLevel, int[] users, int[] groups,
                         byte[] replayToken) {
        // callData is created only when absent, so fields filled by an earlier invite survive. A
        // new record gets localEnded from emergency and txChannel from callFlags. The processor
        // always receives every argument unchanged.
        logTag = index + "-" + privateCallId;
        if(callData == null) {
            callData = new CallSession();
            callData.muted = false;
            callData.answered = false;
            callData.localEnded = emergency;
            callData.txChannel = callFlags;
        }

        processor.setupCall(callId, talkerId, privateCallId,
                emergency, callType, connParams, callerId, callTimers, retryCount,
                callFlags, srcLoc, coverageLevel, users, groups, replayToken);
    }

    final void setupGroupCall(int callId, int talkerId, int privateCallId, boolean override, boolean emergency,
        boolean broadcast, ConnectionParams connParams, String groupName, CallTimers callTimers,
        int callFlags, int participantCount, int srcLoc, boolean mtSetup) {
        // For a new record, answered true marks a group call, dropReason takes srcLoc, remoteEnded
        // the override flag, localEnded the emergency flag, emergency the broadcast flag, and
        // txChannel participantCount. These are the fields the getters below read back.
        logTag = index + "-" + privateCallId;
        if(callData == null) {
            callData = new CallSession();
            callData.muted = false;
            callData.answered = true;
            callData.dropReason = srcLoc;
            callData.remoteEnded = override;
            callData.localEnded = emergency;
            callData.emergency = broadcast;
            callData.txChannel = participantCount;
        }
        // dirty is set even when callData already exists. processNotify, flushLocations and the
        // list listener use it to handle a member list from this set-up path: notify must match
        // the participant count, and the originator is moved to the front.
        callData.dirty = mtSetup;

        processor.setupGroupCall(callId, talkerId, privateCallId, override, emergency, broadcast,
                connParams, groupName, callTimers, callFlags, participantCount, srcLoc);
    }

    final void attachCallData(CallSession info, int callId, int talkerId, int privateCallId, ConnectionParams connParams,
            String callerId, CallTimers callTimers, int callFlags, boolean emergency) {
        // Adopts a record prepared elsewhere when given, gives the processor the invite, and
        // updates the history call id now that the processor has one. It then sets dataReady,
        // which lets list loads run doPendingUpdates.
        logTag = index + "-" + privateCallId;

        if(info != null) {
            callData = info;
        }

        processor.setupInvite(callId, talkerId, privateCallId, connParams, callerId, callTimers, callFlags, emergency);

        if(callData != null) {
            if(callData.histEntry != null) {
                callData.histEntry.callid = getCallId();
            }
        }

        dataReady = true;
        // In TRYING, a normal group call replays a member list already stored on the record
        // through the list listener. A private call that has participants but has not started is
        // brought up by doPendingUpdates instead.
        if(processor.getState() == CallProcState.TRYING) {
            if(callData.answered && !callData.held) {
                if(callData.groupMembers != null) {
                    listListener.onListLoaded(callData.groupMembers);
                }
            } else if((!callStarted) && (callData.participants != null)) {
                doPendingUpdates();
            } else {
                Debug.debug7(8, "CI[", logTag, "]: don't call doPendingUpdates, callStartCalled=",
                callStarted, ", groupCall=", callData.answered, ", participants=",
                callData.participants != null);
            }
        }

        // A group call marked as initiated emergency is escalated with force true. Without force,
        // escalateEmergency skips the update because recording is already true, and the processor
        // would not be told.
        if(callData.answered && !emergency && callData.recording) {
            Debug.debug2(8, "CI[", logTag, "]: escalate call to emergency in trying");
            escalateEmergency(false, true);
        }
    }

    /*package*/ final void applyListEntries(ListManagementResponse.LmEntry [] entries) {
        // Renames participants that still carry the placeholder "UID:<id>" name set by onInvite.
        // For example, a participant named "UID:412" takes name, first and last name from the
        // entry with id 412. Renamed participants that have joined (state 2) are written to
        // history. The history originator is renamed from the entry whose id equals txChannel. The
        // observer is told only when something changed, and floorTaken is re-sent when the talker
        // was among those renamed.
        if(callData != null && entries != null && entries.length > 0) {
            boolean updatesMade = false;
            boolean talkerUpdated = false;
            for(Participant p : callData.participants) {
                if (p.name.equals("UID:" + p.userId) ) {
                    for(ListManagementResponse.LmEntry entry : entries) {
                        if( entry.id == p.userId) {
                            // Correct User
                            p.name = entry.name;
                            p.firstName = entry.first;
                            p.lastName = entry.last;
                            if( p.state == 2) {
                                recordParticipantHistory(p);
                            }
                            updatesMade = true;

                            boolean isTalker = ((p.index == talkerIndex) || (p.userId == talkerUid));
                            talkerUpdated |= isTalker;

                            Debug.debug7(32, "CI[", logTag, "]: Set participant[", p.index, "]=",
                                    p.name, ", isTalker=", isTalker ? "Yes" : "No");
                            break;
                        }
                    }
                }
            }

            //Find latest originator to update Callhist
            if(callData.histEntry != null && callData.histEntry.originator != null) {
                for (ListManagementResponse.LmEntry entry : entries) {
                    if (entry.id == callData.txChannel ) {
                        // Correct User
                        Debug.debug3(32, "CI[", logTag, "]: Set callhistEntry.originator=", entry.name);
                        callData.histEntry.originator.username = entry.name;
                        callData.histEntry.originator.firstName = entry.first;
                        callData.histEntry.originator.lastName = entry.last;
                    }
                }
            }

            if (( null != callObserver) && updatesMade) {
                callObserver.update();

                if (talkerUpdated && (processor.floorState() == 3)) {
                    updateCurrentTalker();
                    callObserver.floorTaken(currentTalker, talkerOverride, talkerName, talkerRadioId);
                }
            }
        }
    }

    /*package*/ final void onListFetchError(int result) {
        // Only logs; the placeholder names stay until a later applyListEntries.
        if(callData != null ) {
            Debug.debug3(1, "CI[", logTag, "]: error fetching missing call data result=", result);
        }
    }

    ///////////////////////////////////////////////////
    // public call actions
    ///////////////////////////////////////////////////

    @Override
    public final void endCall(final int reason) {
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public final void process() {
                endCallWithReason(true, reason, false);
            }
        });
    }

    /**
     * Reason 28 asks to block the group while ending. It falls back to reason 2 when the protocol
     * version is below 14, when the call is not a group call, or when callbacks.blockGroup returns
     * false. For example, reason 28 on protocol 13 in a group call still attempts blockGroup, but
     * reason 2 is sent. With forceBlock true, reason 28 is passed through without any of these
     * checks.
     */
    public final void endCallWithReason(final boolean byUser, int reason, boolean forceBlock) {

        if(callData == null) {
            managerObserver.error(index, 36, "EndCall");
            return;
        }

        // A call the user ended is not counted as missed, even if it was never answered.
        if(callData.histEntry != null) {
            // if the user terminates the call they are not missing it
            callData.histEntry.missed = false;
        }

        endedByUser = byUser;

        if(!forceBlock && reason == 28) {
            if(callContext.protocolVersion() < 14) {
                Debug.debug2(2, "CI[", logTag, "]: CallEndReason.USER_INITIATED_WITH_BLOCK only " +
                    "supported on pv14 and higher. Will still do the group block.");
                reason = 2;
            }

            if(!isGroupCall()) {
                Debug.debug2(2, "CI[", logTag, "]: call end reason user initiated with block only supported " +
                "on group calls");
                reason = 2;
            } else {
                if(!callbacks.blockGroup(getGroupId())) {
                    Debug.debug3(2, "CI[", logTag, "]: call end reason user initiated with block failed " +
                    "to block gid=", getGroupId());
                    reason = 2;
                }
                // failure to block is not an error here, still attempt end call
            }
        }

        // The observer hears the end only when the processor reports onCallEnd.
        processor.endCall(reason);
    }

    /**
     * Bypasses the event queue and the reason handling. Clearing pendingEnd afterwards drops any
     * held end, so registerObserver and doPendingUpdates do not replay it.
     */
    final void forceEnd() {
        if(callData == null) {
            return;
        }

        if(callData.histEntry != null) {
            // if the user terminates the call they are not missing it
            callData.histEntry.missed = false;
        }

          endedByUser = true;
          processor.forceEnd();
          pendingEnd = false;
    }

    @Override
    public final synchronized boolean getOverrideCall() {
        // The override flag is stored in remoteEnded by setupGroupCall and inviteGroup.
        if(callData != null) {
            return callData.remoteEnded;
        }

        return false;
    }

    @Override
    public final synchronized boolean isReInviteCall() {
        // The re-invite flag is stored in localEnded by setupCall, setupGroupCall, inviteGroup and
        // onInvite.
        if(callData != null) {
            return callData.localEnded;
        }

        return false;
    }

    @Override
    public final synchronized boolean isEmergencyCall() {
        // Reflects the call-wide emergency state, which escalation and the server's emergency
        // indications update. isInitiatedEmergencyCall reports only this user's own emergency.
        if(callData != null) {
            return callData.emergency;
        }

        return false;
    }

    @Override
    public final void answer() {
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public final void process() {
                // Checked when the event runs, so a call reset between the answer press and its
                // processing reports error 36.
                if(callData == null) {
                    managerObserver.error(index, 36, "AnswerCall");
                    return;
                }

                if(callData.histEntry != null) {
                    // if the user answers the call they are not missing it
                    callData.histEntry.missed = false;
                }

                // Error 28 is reported when the processor refuses the answer.
                if(!processor.answer()) {
                    managerObserver.error(index, 28, null);
                }
            }
        });
    }

    @Override
    public final void floorRequest() {
        requestFloor(null, null);
    }

    @Override
    public final void floorRequestWithTalker(String talkerId) {
        requestFloor(talkerId, null);
    }

    @Override
    public final void floorRequestWithRadioId(final String radioId) {
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public final void process() {
                if(callData == null) {
                    managerObserver.error(index, 36, "FloorRequestWithRadioId");
                } else if(callContext.protocolVersion() < 14) {
                    managerObserver.error(index, 33, "FloorRequestWithRadioId");
                } else {
                    if(callData.histEntry != null) {
                        // if the user requests the floor they are not missing it
                        callData.histEntry.missed = false;
                    }

                    // Refusals during the call go to the observer as floorDeny. Only a missing
                    // call or an unsupported protocol goes to managerObserver as an error.
                    if(callData.queued) {
                        Debug.debug2(8, "CI[", logTag, "]: cannot request floor in listenOnly call");
                        if(callObserver != null) {
                            Debug.event("FLOOR_DENY REASON=LISTEN_ONLY");
                            callObserver.floorDeny();
                        }
                    } else if((callData.retryCount == 1)
                           && (processor.getState() != CallProcState.CONNECTED)) {
                        Debug.debug2(8, "CI[", index, "]: cannot request floor in alert call until its connected");

                        if(callObserver != null) {
                            Debug.event("FLOOR_DENY REASON=STATE");
                            callObserver.floorDeny();
                        }
                     } else if(!processor.requestFloorByRadio(radioId)) {
                        if(callObserver != null) {
                            Debug.event("FLOOR_DENY REASON=STATE");
                            callObserver.floorDeny();
                        }
                    }
                }
            }
        });
    }

    /**
     * Shared by floorRequest, floorRequestWithTalker and floorRequestWithTones, of which at most
     * one of talkerId and toneArray is set. A request is denied in a listen-only call (queued) and
     * in a call of type 1 (retryCount 1) before it connects. Otherwise the processor decides, and
     * its refusal also becomes floorDeny.
     */
    private void requestFloor(final String talkerId, final int[] toneArray) {
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public final void process() {
                if(callData == null) {
                    managerObserver.error(index, 36, "FloorRequest");
                    return;
                }

                // Asking for the floor counts as taking part, so the call is not marked missed.
                if(callData.histEntry != null) {
                    // if the user requests the floor they are not missing it
                    callData.histEntry.missed = false;
                }

                if(callData.queued) {
                    Debug.debug2(8, "CI[", logTag, "]: cannot request floor in listenOnly call");
                    if(callObserver != null) {
                        Debug.event("FLOOR_DENY REASON=LISTEN_ONLY");
                        callObserver.floorDeny();
                    }
                } else if((callData.retryCount == 1)
                       && (processor.getState() != CallProcState.CONNECTED)) {
                    Debug.debug2(8, "CI[", index, "]: cannot request floor in alert call until its connected");

                    if(callObserver != null) {
                        Debug.event("FLOOR_DENY REASON=STATE");
                        callObserver.floorDeny();
                    }
                 } else if(!processor.requestFloor(talkerId, toneArray)) {
                    if(callObserver != null) {
                        Debug.event("FLOOR_DENY REASON=STATE");
                        callObserver.floorDeny();
                    }
                }
            }
        });
    }

    @Override
    public final void sendTalkerName(final String radioId) {
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public final void process() {
                if(callData == null) {
                    managerObserver.error(index, 36, "FloorRequest");
                    return;
                }

                // Error 60 is reported when the processor cannot send the name.
                if(!processor.sendTalkerName(radioId)) {
                    managerObserver.error(index, 60, "SendTalkerName");
                }
            }
        });
    }

    @Override
    public final void floorRequestWithTones(final int[] toneArray) {
        requestFloor(null, toneArray);
    }

    @Override
    public final void floorRelease() {
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public final void process() {
                if(callData == null) {
                    managerObserver.error(index, 36, "FloorRelease");
                    return;
                }

                // Voice mode exactly 1 has local capture running, so it is stopped before the
                // processor releases the floor.
                if(voice.getMode(index) == 1) {
                    voice.stopVoiceRecord(index);
                }

                processor.releaseFloor();
            }
        });
    }

    /**
     * Valid only when this user started the emergency, that is when recording is true; otherwise
     * it reports error 33. It asks callbacks to cancel the group emergency for the group id in
     * dropReason, clears the flag, and tells the processor there is no emergency.
     * emergencyCancelPending makes a later onCallEnd still report the cancel.
     */
    @Override
    public final void cancelEmergency() {
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public final void process() {
                if(callData == null) {
                    managerObserver.error(index, 36, "CancelEmergency");
                    return;
                }

                Debug.debug3(8, "CI[", logTag, "]: cancelEmergency=", callData.recording);
                if(callData.recording) {
                    callbacks.cancelEmergencyGroup(callData.dropReason);
                    // Clearing recording before the call returns to idle stops changeState from
                    // asking callbacks to restart the emergency.
                    callData.recording = false;
                    emergencyCancelPending = true;
                    processor.setEmergency(EmergencyState.NO_EMERGENCY);
                    // With callState 0 the session closes the call here instead of waiting for the
                    // processor's onCallEnd. It sends emergencyCancel and ended with reason 2 and
                    // saves the held history entry.
                    if(callState == 0) {
                        Debug.debug2(8, "CI[", logTag, "]: tell upper layer emergency call ended");
                        callEnded = true;
                        if(callObserver != null) {
                            emergencyCancelPending = false;
                            logEmergencyCancel();
                            callObserver.emergencyCancel();

                            observerEnded = true;
                            logCallEnd(2, 0);
                            callObserver.ended(endedByUser, 2);
                            callObserver = null;
                            callbacks.onCallEnded(CallSession2.this, 2, 0);

                        } else {
                            Debug.debug2(1, "CI[", logTag, "]: No observer at emergency call end. Very bad.");
                        }

                        if(callData.histEntry != null) {
                            if(voiceRecorder != null && recorderUuid != null && mediaParams != null) {
                                callData.histEntry.voiceRecorderUuid = recorderUuid;
                                callData.histEntry.voiceRecorderKey =
                                    voicePrivacy.reWrapRecordedCallKey(mediaParams.key);
                                callData.histEntry.voiceRecorderNonce = mediaParams.nonce;
                            }
                            callData.histEntry.endReason = 2;
                            // Duration is in whole seconds from the history timestamp; for
                            // example, a timestamp of 1000 and a current time of 1045 seconds
                            // gives 45.
                            callData.histEntry.duration =
                                (int)((System.currentTimeMillis() / 1000) - callData.histEntry.timestamp);
                            // The entry is nulled after saving so that a later onCallEnd cannot
                            // save it a second time.
                            callbacks.saveCallHistory(callData.histEntry);
                            callData.histEntry = null;
                        }
                    }
                } else {
                    managerObserver.error(index, 33, "CancelEmergency");
                }
            }
        });
    }

    ///////////////////////////////////////////////////
    // utility functions
    ///////////////////////////////////////////////////

    @Override
    public final synchronized int getCallType() {
        // The call type is stored in retryCount, which onInvite sets from callType and inviteGroup
        // sets to 0.
        if(callData != null) {
            return callData.retryCount;
        }

        return 0;
    }

    @Override
    public final synchronized String getTitle() {
        // Falls back to "Unknown" when there is no call or no title.
        if(callData != null && callData.callee != null) {
            return callData.callee;
        }

        Debug.debug2(2, "CI[", logTag, "]: null call data or title");
        return "Unknown";
    }

    @Override
    public final synchronized boolean isMobileOriginated() {
        // muted holds the mobile-originated flag. onInvite and inviteGroup clear it, and setupCall
        // and setupGroupCall start it false.
        if(callData != null) {
            return callData.muted;
        }

        return false;
    }

    @Override
    public final synchronized boolean isInitiatedEmergencyCall() {
        if(callData != null) {
            // recording marks an emergency started by this user. It is set by escalation or by
            // adopting the server's view, and cleared by cancelEmergency or when emergency is not
            // supported.
            return callData.recording;
        }

        return false;
    }

    @Override
    public final synchronized boolean getVoicePrivacyEnabled() {
        if(callData != null) {
            // groupCall holds whether the media is encrypted. It is set from the data plane and
            // from onMediaSetup for secure media.
            return callData.groupCall;
        }

        return false;
    }

    @Override
    public final synchronized Participant getOriginator() {
        if(callData != null && callData.participants != null) {
            for(Participant p : callData.participants) {
                if ( (callData.txChannel > 0) && (p.userId == callData.txChannel) ) {
                    return p;
                } else if(!callData.answered &&
                           (callData.txChannel <= 0) &&
                        (callData.participants.length == 2) &&
                        ( p.userId != ownUserId) ) {
                    return p;
                }
            }
        }

        // With an originator id but no matching participant, it builds a stand-alone Participant
        // with index -1, that user id and state 2, so callers still get a user id.
        if(callData != null && callData.txChannel > 0) {
            Debug.debug2(2, "CI[", logTag, "]: Return fake participant for originator");
            Participant fakeParticipant = new Participant();
            fakeParticipant.index = -1;
            fakeParticipant.userId = callData.txChannel;
            fakeParticipant.state = 2;
            return fakeParticipant;
        }

        return null;
    }

    @Override
    public final synchronized Participant[] getParticipants() {
        if(callData != null) {
            return callData.participants;
        }

        return null;
    }

    @Override
    public final synchronized Participant getCurrentTalker() {
        return currentTalker;
    }

    @Override
    public final synchronized String getCurrentTalkerName() {
        return talkerName;
    }

    @Override
    public final synchronized String getCurrentTalkerRadioId() {
        return talkerRadioId;
    }

    @Override
    public final boolean getCurrentTalkerOverride() {
        return talkerOverride;
    }

    @Override
    public final synchronized boolean isGroupCall() {
        if(callData != null) {
            return callData.answered;
        }

        return false;
    }

    @Override
    public final synchronized int getGroupId() {
        // A group id is reported only for a group call with a positive dropReason; otherwise it
        // returns -1.
        if(callData != null && callData.answered && callData.dropReason > 0) {
            return callData.dropReason;
        }

        return -1;
    }

    @Override
    public final synchronized GroupList.Entry getGroup() {
        // Needs the group list to be loaded; until then it returns null even in a group call.
        if(callData != null && groups != null && callData.answered && callData.dropReason > 0) {
            return groups.getEntryByGid(callData.dropReason);
        }

        return null;
    }

    public final synchronized int getPeerUserId() {
        // Only for a non-group call with exactly two participants. It returns whichever of the two
        // is not this user, and -1 otherwise.
        if(callData != null && !callData.answered) {
            if(callData.participants != null && callData.participants.length == 2) {
                if(callData.participants[0].userId == ownUserId) {
                    return callData.participants[1].userId;
                } else {
                    return callData.participants[0].userId;
                }
            }
        }

        return -1;
    }

    @Override
    public final synchronized boolean canRxMessages() {
        if(callData != null) {
            // forwarded is set when a contact, or the group entry, allows receiving messages.
            return callData.forwarded;
        }

        return false;
    }

    @Override
    public final synchronized boolean isListenOnly() {
        if(callData != null) {
            // queued holds the listen-only flag, taken from the group entry or from this user's
            // member list entry.
            return callData.queued;
        }

        return false;
    }


    ///////////////////////////////////////////////////
    // call utilities
    ///////////////////////////////////////////////////

    @Override
    public final void escalateToEmergency() {
        // User-triggered escalation: the observer is not notified from here, and an already
        // initiated emergency is not re-sent.
        escalateEmergency(false, false);
    }

    /**
     * Refused in this order: no call (error 36), not a group call, a large group (held), a
     * listen-only group (queued), and group type 0 or 6 in maxCalls (all error 33). maxCalls is
     * filled from the group type when the member list loads. force makes it re-send even when
     * recording is already set, which is how attachCallData and doPendingUpdates resync the
     * processor.
     */
    final void escalateEmergency(final boolean notify, final boolean force) {
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public final void process() {
                if(callData == null) {
                    managerObserver.error(index, 36, "EscalateToEmergency");
                    return;
                }

                if(!callData.answered) {
                    managerObserver.error(index, 33, "EscalateToEmergency");
                    return;
                }

                if(callData.held) {
                    Debug.debug2(2, "CI[", logTag, "]: Cannot escalate large group call into emergency");
                    managerObserver.error(index, 33, "EscalateToEmergency");
                    return;
                }
                if(callData.queued) {
                    Debug.debug2(2, "CI[", logTag, "]: Cannot escalate listen only call into emergency");
                    managerObserver.error(index, 33, "EscalateToEmergency");
                    return;
                }

                if(   (callData.maxCalls == 0)
                    ||(callData.maxCalls == 6)) {
                    Debug.debug2(2, "CI[", logTag, "]: Cannot escalate personal group call into emergency");
                    managerObserver.error(index, 33, "EscalateToEmergency");
                    return;
                }


                if(force || !callData.recording) {
                    callData.emergency = true;
                    callData.recording = true;

                    // Flags this user's own participant, found at index rxChannel, when the index
                    // is inside the array.
                    if(callData.participants != null && callData.rxChannel >= 0 &&
                            callData.rxChannel < callData.participants.length) {
                        callData.participants[callData.rxChannel].isEmergency = true;
                    }
                    processor.setEmergency(EmergencyState.EMERGENCY);

                    if(notify) {
                        logEmergencyStart();
                        if(callObserver != null) {
                            callObserver.emergencyCall(callData.recording);
                        }
                    }
                }
            }
        });
    }

    @Override
    public final synchronized int getPriority() {
        // Non-group calls report a fixed priority of 5. Group calls take the group entry's
        // priority, and fall back to 0 when the group list or entry is missing.
        if(callData != null && !callData.answered) {
            return 5;
        }

        GroupList.Entry gentry = null;

        if(callData != null && groups != null && callData.dropReason > 0) {
            gentry = groups.getEntryByGid(callData.dropReason);
        }

        if(null != gentry) {
            return gentry.priority;
        }

        return 0;
    }

    @Override
    public final int getCallId() {
        return processor.getCallId();
    }

    @Override
    public final void setSelectedCallTx() {
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public final void process() {
                if(isGroupCall()) {
                    int gid = getGroupId();
                    if(gid <= 0) {
                        Debug.debug2(2, "CI[", logTag, "]: cannot set selected call TX because GID is unknown");
                    } else {
                        callbacks.onCallDropped(1, gid);
                    }
                } else {
                    int callId = getCallId();
                    if(callData == null || callId <= 0) {
                        Debug.debug2(2, "CI[", logTag, "]: call or callid not valid in set selected call TX");
                    } else {
                        callbacks.onCallDropped(4, callId);
                    }
                }
            }
        });
    }

    @Override
    public final boolean isLargeGroup() {
        if(callData != null) {
            return callData.held;
        }

        return false;
    }

    @Override
    public final boolean canInitiate() {
        // assume true for private invites
        if(callData != null && callData.answered) {
            return callData.active;
        }

        return true;
    }

    @Override
    public final boolean isValid() {
        if(callData != null) {
            return true;
        }

        return false;
    }

    final CallSession getCallData() {
        // Gives package code the live record.
        return callData;
    }

    ///////////////////////////////////////////////////
    // group update notification
    ///////////////////////////////////////////////////

    private void processNotify(int version, int[] notify, boolean isRemote) {

        Debug.debug5(8, "CI[", logTag, "]: processNotify version=", version,
                ", count=", notify.length);

        // notify holds one state per participant, in participant order. A group call not set up
        // through setupGroupCall with mtSetup true parks the notify when its list version differs
        // from the loaded member list, after asking the cache for that version. A missing
        // participant array, or a set-up member list whose length differs, also parks it.
        // doPendingUpdates replays parked notifies.
        if(callData == null) {
            // no call established yet
        } else if (callData.answered && !callData.dirty &&
                   (groupMembers != null) && (version > 0) && (version != groupMembers.version) ) {
            Debug.debug5(2, "CI[", logTag, "]: list version out of date. ", version,
                    " != ", groupMembers.version);

            listManager.ensureListVersion(3, groupMembers.id, version);

            pendingNotifyVersion = version;
            pendingNotify = notify;
        } else if (callData.participants == null) {
            Debug.debug2(2, "CI[", logTag, "]: processNotify null participants. set pending");
            pendingNotifyVersion = version;
            pendingNotify = notify;
        } else if (callData.dirty && (notify.length != callData.participants.length)) {
            Debug.debug2(2, "CI[", logTag, "]: processNotify participants/entries length" +
            " mismatch for scoclapg. set pending");
            pendingNotifyVersion = version;
            pendingNotify = notify;
        } else {
            int len = notify.length;

            // With an odd participant count, the last notify entry is not used. For example, 3
            // participants and a 4-entry notify give len 3, which matches, so states 0 to 2 are
            // applied.
            if(callData.participants.length % 2 != 0) {
                Debug.debug5(2, "CI[", logTag, "]: Odd participants, even notify decrement hack. len=", len,
                ", cd.p.len=", callData.participants.length);
                --len;
            }

            // A remaining length mismatch is only logged; the notify is neither applied nor
            // parked.
            if(callData.participants.length != len) {
                Debug.debug5(2, "CI[", logTag, "]: participants/entries length mismatch: ",
                        callData.participants.length, " != ", notify.length);
            } else {
                for(int i = 0; i < len; i++) {
                    if(callData.participants[i] == null) {
                        Debug.debug4(2, "CI[", logTag, "]: participant[", i, "] is null");
                    } else {
                        callData.participants[i].state = notify[i];
                        if(callData.participants[i].state != 0) {
                            Debug.debug5(8, "CI[", logTag, "]: participant[", i, "]: state=",
                                    Participant.State.getName(callData.participants[i].state));
                        }

                        // State 2 participants are added to the call history participant list.
                        if(notify[i] == 2) {
                            recordParticipantHistory(callData.participants[i]);
                        }
                    }
                }

                // Only server-sent notifies trigger update here. Replays from doPendingUpdates
                // pass false because that method sends its own update.
                if(callObserver != null && isRemote) {
                    callObserver.update();
                }
            }
        }
    }

    private void recordParticipantHistory(Participant participant) {
        // Matches existing history entries by positive user id and only refreshes names that
        // differ. A participant with id 0 or less never matches, so it is appended on every call.
        if(callData.histEntry == null) {
            Debug.debug2(2, "CI[", logTag, "]: don't have call history entry yet");
            return;
        }

        if(callData.histEntry.participants == null) {
            callData.histEntry.participants = new ArrayList<>(2);
        }

        for(CallHistEntry.Participant p : callData.histEntry.participants) {
            if((p.userId > 0) && (p.userId == participant.userId)) {
                if((p.username == null) || !p.username.equals(participant.name)) {
                    Debug.debug3(32, "CI[", logTag, "]: update call hist participant entry for ", participant.name);
                    p.username = participant.name;
                    p.firstName = participant.firstName;
                    p.lastName = participant.lastName;
                }
                return;
            }
        }

        Debug.debug3(32, "CI[", logTag, "]: add call hist participant entry for ", participant.name);
        callData.histEntry.participants.add(new CallHistEntry.Participant(
                participant.userId, participant.name,
                participant.firstName, participant.lastName));
    }

    private void flushLocations(int listVersion) {
        // Delivers parked locations only when the list they refer to has the given version. That
        // list is the member list for a group call not set up through setupGroupCall with mtSetup
        // true, and the contact list otherwise. Indices outside the participant array are skipped,
        // and the map is emptied after delivery. Without an observer the locations are discarded.
        if(callObserver == null) {
            // Can't tell the observer anything since we don't have one
            pendingLocations.clear();
            return;
        }

        boolean groupCall = (callData != null) && callData.answered && !callData.dirty;

        if( (groupCall && (groupMembers != null) && groupMembers.version == listVersion) ||
           (!groupCall && (contacts != null) && contacts.version == listVersion)) {
            for(Iterator i = pendingLocations.keySet().iterator(); i.hasNext();) {
                Integer index = (Integer)i.next();
                if(index < 0 || index >= callData.participants.length) {
                    Debug.debug6(8, "CI[", logTag, "]: location index=", index, " out of bounds=",
                        callData.participants.length, ". Dropping.");
                    continue;
                }

                LocationInfo info = (LocationInfo)pendingLocations.get(index);
                if(info != null) {
                    callObserver.location(callData.participants[index].userId, info);
                }
            }
            pendingLocations.clear();
        }
    }

    private void processEmergencyIndices(int version, int[] indices) {
        // Applies only when the member list has the given version and participants exist. All
        // flags are cleared first, so the indices given form the complete set in emergency, and
        // out-of-range indices are ignored. If this user's own index is listed but recording is
        // false, the session adopts the emergency and tells the observer.
        if((groupMembers != null) && (groupMembers.version == version) &&
                (callData.participants != null)) {

            // Clear emergency states
            for(int i = 0; i < callData.participants.length; i++) {
                callData.participants[i].isEmergency = false;
            }

            // add missing ones back. the indices passed in are the ones under emergency
            for(int index : indices) {
                if(index >= 0 && index < callData.participants.length) {
                    Debug.debug6(32, "CI[", logTag, "]: Participant[",
                            index, "] = ", callData.participants[index].name, " is under emergency");
                    callData.participants[index].isEmergency = true;
                    if((index == callData.rxChannel) && (!callData.recording)) {
                        Debug.debug2(2, "CI[", logTag, "]: Server thinks I am " +
                        "under emergency but I don't. Make it so.");
                        callData.recording = true;
                        if(callObserver != null) {
                            callObserver.emergencyCall(true);
                        }
                    }
                }
            }

            if(callObserver != null) {
                callObserver.update();
            }
        } else {
            // we will process the group members when they come in. don't do anything (yet)
            Debug.debug2(8, "CI[", logTag, "]: Wait to process emergency states");

            // in case the version does not match
            if(!isLargeGroup() && ((groupMembers == null) ||
               ((version > 0) && (groupMembers.version != version)))) {
                Debug.debug6(2, "CI[", logTag, "]: Group member list out of date. ",
                groupMembers != null ? groupMembers.version : 0,
                " != ", version, ". Re-fetch");
                // opportunistically refetch the list
                listManager.ensureListVersion(3, callData.dropReason, version);
            }

            pendingEmergencyVersion = version;
            pendingEmergencyIndices = indices;
            pendingEmergencyUids = null;
        }
    }

    private void processEmergencyUserIds(int version, int[] uids) {
        // Same as processEmergencyIndices, but each user id is found by a linear search over
        // participants. A user id not found is logged and skipped. Parking stores the user ids and
        // clears any parked indices.
        if((groupMembers != null) && (groupMembers.version == version) &&
                (callData.participants != null)) {

            // Clear emergency states
            for(int i = 0; i < callData.participants.length; i++) {
                callData.participants[i].isEmergency = false;
            }

            // add missing ones back. the uids passed in are the ones under emergency
            for(int uid : uids) {
                int index = -1;
                for(int i = 0; i < callData.participants.length && index < 0; i++) {
                    if(callData.participants[i].userId == uid) {
                        index = i;
                    }
                }

                if(index >= 0) {
                    Debug.debug6(32, "CI[", logTag, "]: Participant[",
                            index, "] = ", callData.participants[index].name, " is under emergency");
                    callData.participants[index].isEmergency = true;
                    if((index == callData.rxChannel) && (!callData.recording)) {
                        Debug.debug2(2, "CI[", logTag, "]: Server thinks I am " +
                                "under emergency but I don't. Make it so.");
                        callData.recording = true;
                        if(callObserver != null) {
                            callObserver.emergencyCall(true);
                        }
                    }
                } else {
                    Debug.debug4(1, "CI[", logTag, "]: Cannot find UID ", uid, " in call data");
                }
            }

            if(callObserver != null) {
                callObserver.update();
            }
        } else {
            // we will process the group members when they come in. don't do anything (yet)
            Debug.debug2(8, "CI[", logTag, "]: Wait to process emergency states");

            // in case the version does not match
            if(!isLargeGroup() && ((groupMembers == null) ||
                   ((version > 0) && (groupMembers.version != version)))) {
                Debug.debug6(2, "CI[", logTag, "]: Group member list out of date. ",
                        groupMembers == null ? 0 : groupMembers.version,
                        " != ", version, ". Re-fetch");
                // opportunistically refetch the list
                listManager.ensureListVersion(3, callData.dropReason, version);
            }

            pendingEmergencyVersion = version;
            pendingEmergencyIndices = null;
            pendingEmergencyUids = uids;
        }
    }

    private boolean isParticipantEmergency(int userId) {
        // Only positive user ids match. The list listener uses this while the previous participant
        // array is still in callData, carrying flags over to the rebuilt array.
        if(callData != null && callData.participants != null) {
            for(Participant p : callData.participants) {
                if(p.userId > 0 && p.userId == userId) {
                    return p.isEmergency;
                }
            }
        }

        return false;
    }

    private boolean isBroadcastGroup() {
        // Only mobile-terminated group calls whose group entry has type 3 count. onFloorTaken uses
        // a similar check before playing this user's own index.
        if(callData != null && !isMobileOriginated() && callData.answered) {
            GroupList.Entry gentry = getGroup();
            if(gentry != null) {
                return gentry.groupType == 3;
            }
        }

        return false;
    }

    ///////////////////////////////////////////////////
    // util
    ///////////////////////////////////////////////////

    private void changeState(int newState) {
        // Idle (0) is held while a call end is pending and is applied after the end has been
        // replayed. doPendingUpdates and registerObserver retry it.
        if((newState == 0) && pendingEnd) {
            Debug.debug2(2, "CI[", logTag, "]: Don't change to idle state until pendingCallEnded called");
            pendingIdle = true;
        } else {
        	Debug.debug5(4, "CI[", logTag, "]: State Change: ",
                CallState.getName(callState), "->", CallState.getName(newState));

            callState = newState;
            if(callObserver != null) {
                callObserver.stateChange(callState);
            }

            if(callbacks != null) {
                // On return to idle with recording still set, callbacks is asked to restart the
                // emergency for the group id in dropReason. cancelEmergency clears recording
                // first, so a cancelled emergency is not restarted.
                if(newState == 0) {
                    if(callData != null && callData.recording) {
                        Debug.debug3(1, "CI[", logTag, "]: Restart emergency call to gid=", callData.dropReason);
                        Debug.debug3(32, "CI[", logTag, "]: Restart emergency call to title=", callData.callee);
                        callbacks.restartEmergency(callData.dropReason);
                    }
                }
                callbacks.onStateChanged(this, callState);
            }
        }
    }

    final void onInvite(boolean reinvite, int callType, int caller, int contactsListVersion,
                               int []uids, int []otherUids, byte[] sharedKey, boolean pendingInvite) {

        if (uids != null) {
            // A re-invite whose caller is this user counts as mobile-originated in history.
            boolean reinvitePrivate = reinvite && (caller > 0) && (caller == ownUserId);

            if(reinvitePrivate) {
                Debug.debug2(8, "CI[", logTag, "]: This is a re-invite for a call I started.");
            }

            // A contactsListVersion of 0 or less accepts whatever contact list is loaded;
            // otherwise the versions must be equal, or the invite is parked below.
            if(contacts != null && (contactsListVersion <= 0 || contacts.version == contactsListVersion)) {
                if (callData == null) {
                    callData = new CallSession();
                }

                callData.txChannel = caller;

                groupMembers = listManager.getAdhocList();

                callData.histEntry = new CallHistEntry();
                callData.histEntry.callid = getCallId();
                callData.histEntry.timestamp = (System.currentTimeMillis() / 1000);
                callData.histEntry.callType = 0;
                callData.histEntry.callAnswerType = callType;
                callData.histEntry.pttNetworkType = 0;
                callData.histEntry.mobileOriginated = reinvitePrivate || callData.muted;
                // A two-party call starts as missed. answer, endCall and floor requests clear the
                // flag when the user acts.
                callData.histEntry.missed = (uids.length == 2);
                callData.rxChannel = 0;
                callData.participants = new Participant[uids.length];

                for(int i = 0; i < uids.length; i++) {
                    Debug.debug3(32, "CI[", logTag, "]: Lookup contact ", uids[i]);

                    // Id 1023 in uids stands for this user. It is filled from the own identity,
                    // joined, and made the rxChannel index.
                    if(uids[i] == 1023) {
                        Debug.debug2(8, "CI[", logTag, "]: Adding myself");
                        callData.participants[i] = new Participant();
                        callData.participants[i].index = i;
                        callData.participants[i].userId = ownUserId;
                        callData.participants[i].name = ownName;
                        callData.participants[i].firstName = ownFirstName;
                        callData.participants[i].lastName = ownLastName;
                        callData.participants[i].state = 2;
                        callData.rxChannel = i;

                        recordParticipantHistory(callData.participants[i]);
                        continue;
                    }

                    String name;
                    int uid;
                    String firstName;
                    String lastName;

                    // contact ids below 895 are in the contact list, the others in the other list
                    if(uids[i] < 895) {
                        // contact
                        if(contacts == null) {
                            Debug.debug2(2, "CI[", logTag, "]: contact list null");
                            // A lookup failure ends the call unless only history is being
                            // recorded. callStarted is set first so that the end is not held back
                            // for lack of a started call.
                            if(!pendingInvite) {
                                callStarted = true;
                                endCall(0);
                            }
                            return;
                        }

                        ContactList.Entry e = contacts.getEntry(uids[i]);
                        if(e == null) {
                            Debug.debug4(32, "CI[", logTag, "]: Contact ", uids[i], " not found in contact list");
                            if(!pendingInvite) {
                                callStarted = true;
                                endCall(0);
                            }
                            return;
                        }

                        name = e.username;
                        uid = e.id;
                        firstName = e.firstName;
                        lastName = e.lastName;

                        if(e.rxMessages) {
                            callData.forwarded = true;
                        }
                        callData.histEntry.pttNetworkType = e.networkType;
                    } else {
                        // other list
                        if(groupMembers == null) {
                            Debug.debug2(2, "CI[", logTag, "]: other list is null");
                            if(!pendingInvite) {
                                callStarted = true;
                                endCall(0);
                            }
                            return;
                        }

                        // Ids from 895 up index the ad hoc member list after subtracting 895; for
                        // example, uid 900 reads entry 5.
                        GroupMemberList.Entry e = groupMembers.getEntry(uids[i] - 895);
                        if(e == null) {
                            Debug.debug4(2, "CI[", logTag, "]: Contact ", uids[i], " not found in other list");
                            if(!pendingInvite) {
                                callStarted = true;
                                endCall(0);
                            }
                            return;
                        }

                        name = e.username;
                        uid = e.userId;
                        firstName = e.firstName;
                        lastName = e.lastName;
                    }

                    callData.participants[i] = new Participant();
                    callData.participants[i].index = i;
                    callData.participants[i].name = name;
                    callData.participants[i].userId = uid;
                    callData.participants[i].firstName = firstName;
                    callData.participants[i].lastName = lastName;
                    callData.participants[i].state = 1;

                    // The originator is the participant matching a positive caller id. In a
                    // two-party call with no caller id, it is the participant that is not this
                    // user. That participant is marked joined and recorded as originator in
                    // txChannel and history.
                    if ((caller > 0 && uid == caller) ||
                       (caller <= 0 && (callData.participants.length == 2) && (uid != ownUserId))) {
                        Debug.debug3(32, "CI[", logTag, "]: setting originator to be ", name);
                        callData.participants[i].state = 2;
                        callData.txChannel = uid;
                        callData.histEntry.originator = new CallHistEntry.Participant(uid, name, firstName, lastName);

                        recordParticipantHistory(callData.participants[i]);
                    }
                }

                if(!pendingInvite) {
                    // Resets the flags the getters read so that the call reads as a non-group,
                    // non-emergency, mobile-terminated call. The call type is stored in
                    // retryCount, and encryption comes from the data plane.
                    callData.answered = false;
                    callData.dropReason = -1;
                    callData.remoteEnded = false;
                    callData.localEnded = reinvite;
                    callData.emergency = false;
                    callData.muted = false;
                    callData.recording = false;
                    callData.retryCount = callType;
                    callData.groupCall = dataProtocol.isEncrypted();
                    callData.callee = "Adhoc";

                    logCallStart();

                    // Announces the call. A later registerObserver then receives the state and
                    // floor replay.
                    managerObserver.call(this);
                    callStarted = true;
                } else {
                    // History-only invites are saved with duration 0 and end reason 0. The entry
                    // is then dropped, so a later call end does not save it again.
                    callData.histEntry.endReason = 0;
                    callData.histEntry.duration = 0;
                    if(callbacks != null) {
                        callbacks.saveCallHistory(callData.histEntry);
                    }
                    callData.histEntry = null;
                }
            } else {
                // The invite waits for the contact list: the cache is asked for
                // contactsListVersion, and the list listener replays the parked invite when type 0
                // arrives.
                Debug.debug6(2, "CI[", logTag, "]: Contact list out of date. ",
                        contacts == null ? 0 : contacts.version, " != ", contactsListVersion, ". Re-fetch");
                listManager.ensureListVersion(0, 0, contactsListVersion);
                pendingInviteAnswer = callType;
                pendingInviteUids = uids;
                pendingInviteOriginator = caller;
                pendingInviteFlag = pendingInvite;
                pendingInviteReinvite = reinvite;
            }
        } else if (otherUids != null) {
            ArrayList <Integer> toLookup = new ArrayList<Integer>();

            boolean reinvitePrivate = reinvite && (caller > 0) && (caller == ownUserId);

            if(reinvitePrivate) {
                Debug.debug2(8, "CI[", logTag, "]: This is a re-invite for a call I started.");
            }

            // The contact list is refreshed here but not waited for; unknown users get
            // placeholders below instead.
            if(contactsListVersion > 0) {
                listManager.ensureListVersion(0, 0, contactsListVersion);
            }

            if (callData == null) {
                callData = new CallSession();
            }

            callData.txChannel = caller;

            groupMembers = listManager.getAdhocList();

            callData.histEntry = new CallHistEntry();
            callData.histEntry.callid = getCallId();
            callData.histEntry.timestamp = (System.currentTimeMillis() / 1000);
            callData.histEntry.callType = 0;
            callData.histEntry.callAnswerType = callType;
            callData.histEntry.pttNetworkType = 0;
            callData.histEntry.mobileOriginated = reinvitePrivate || callData.muted;
            callData.histEntry.missed = (otherUids.length == 2);
            callData.rxChannel = 0;
            callData.participants = new Participant[otherUids.length];

            for(int i = 0; i < otherUids.length; i++) {
                Debug.debug3(32, "CI[", logTag, "]: Lookup UID ", otherUids[i]);

                callData.participants[i] = new Participant();
                callData.participants[i].index = i;
                callData.participants[i].userId = otherUids[i];
                callData.participants[i].state = 1;

                // This user's own entry replaces the participant just built, is marked joined, and
                // becomes the rxChannel index.
                if(otherUids[i] == ownUserId) {
                    Debug.debug2(8, "CI[", logTag, "]: Adding myself");
                    callData.participants[i] = new Participant();
                    callData.participants[i].index = i;
                    callData.participants[i].userId = ownUserId;
                    callData.participants[i].name = ownName;
                    callData.participants[i].firstName = ownFirstName;
                    callData.participants[i].lastName = ownLastName;
                    callData.participants[i].state = 2;
                    callData.rxChannel = i;

                    recordParticipantHistory(callData.participants[i]);
                } else {
                    ContactList.Entry e = contacts != null ? contacts.getEntryByUid(otherUids[i]) : null;
                    if(e != null) {
                        callData.participants[i].name = e.username;
                        callData.participants[i].firstName = e.firstName;
                        callData.participants[i].lastName = e.lastName;
                        if(e.rxMessages) {
                            callData.forwarded = true;
                        }
                        callData.histEntry.pttNetworkType = e.networkType;
                    } else {
                        Debug.debug4(8, "CI[", logTag, "]: UID ", otherUids[i], " not found in contact list");
                        GroupMemberList.Entry m = groupMembers != null ?
                                groupMembers.getEntryByUserId(otherUids[i]) : null;
                        if(m != null) {
                            callData.participants[i].name = m.username;
                            callData.participants[i].firstName = m.firstName;
                            callData.participants[i].lastName = m.lastName;
                        } else {
                            Debug.debug4(8, "CI[", logTag, "]: UID ", otherUids[i],
                                    " not found in adhoc list. Add to lookup");
                            // "UID:" plus the user id is the placeholder that applyListEntries
                            // looks for when the queried names come back.
                            callData.participants[i].name = "UID:" + otherUids[i];
                            callData.participants[i].firstName = "";
                            callData.participants[i].lastName = "";
                            toLookup.add(otherUids[i]);
                        }
                    }

                    // The caller's participant is marked joined and recorded as originator.
                    // Because the name may still be the placeholder, applyListEntries renames the
                    // history originator later.
                    if(callData.participants[i].userId == caller) {
                        Debug.debug3(32, "CI[", logTag, "]: setting originator to be ", callData.participants[i].name);
                        callData.txChannel = caller;
                        callData.participants[i].state = 2;
                        callData.histEntry.originator = new CallHistEntry.Participant(caller,
                                callData.participants[i].name, callData.participants[i].firstName,
                                callData.participants[i].lastName);

                        recordParticipantHistory(callData.participants[i]);
                    }
                }
            }

            if(!pendingInvite) {
                // Unknown users are queried only for real calls, with sharedKey passed along.
                if(!toLookup.isEmpty()) {
                    Debug.debug4(8, "CI[", logTag, "]: Need to query server for ", toLookup.size(), " contacts");
                    coordinator.queryContacts(toLookup, sharedKey);
                }
                callData.answered = false;
                callData.dropReason = -1;
                callData.remoteEnded = false;
                callData.localEnded = reinvite;
                callData.emergency = false;
                callData.muted = false;
                callData.recording = false;
                callData.retryCount = callType;
                callData.groupCall = dataProtocol.isEncrypted();
                callData.callee = "Adhoc";

                logCallStart();

                managerObserver.call(this);
                callStarted = true;
            } else {
                callData.histEntry.endReason = 0;
                callData.histEntry.duration = 0;
                if(callbacks != null) {
                    callbacks.saveCallHistory(callData.histEntry);
                }
                callData.histEntry = null;
            }
        } else {
             // With neither id array there is nothing to build, so a real invite is ended; a
             // history-only invite is ignored.
             Debug.debug2(2, "CI[", logTag, "]: Failed adhocInvite null contacts/uids");
             if (!pendingInvite) {
                callStarted = true;
                endCall(0);
             }
        }
    }

    private void updateCurrentTalker() {
        // A known index wins. Otherwise the participant with talkerUid is searched for and its
        // Participant.index is used. If neither yields an index inside the array, the previous
        // talker is kept.
        int idx = -1;

        if(talkerIndex >= 0) {
            idx = talkerIndex;
        } else if(talkerUid > 0) {
            for(Participant p : callData.participants) {
                if(p.userId == talkerUid) {
                    idx = p.index;
                    break;
                }
            }
        }
        
        if ((idx >= 0) && (idx < callData.participants.length)) {
            currentTalker = callData.participants[idx];
            talkerName = currentTalker.name;
            Debug.debug5(8, "CI[", logTag, "]: updateCurrentTalker index=", idx, ", uid=", currentTalker.userId);
        } else {
            Debug.debug2(2, "CI[", logTag, "]: not updating current talker");
        }
    }

    /**
     * Fills callData as a group call with the group id in dropReason and copies the group entry's
     * flags. It then either saves a history-only entry or starts loading participants: large
     * groups get only this user, and other groups wait for their member list.
     */
    final void inviteGroup(boolean emergencyCall, boolean reinviteCall, int callType, int gid, boolean pendingInvite) {
        if(callData == null) {
            callData = new CallSession();
        }

        callData.answered = true;
        callData.dropReason = gid;
        callData.remoteEnded = emergencyCall;
        callData.localEnded = reinviteCall;
        callData.retryCount = 0;
        callData.muted = false;
        callData.recording = false;
        // callType is stored in txChannel, which later code treats as the originator's user id.
        callData.txChannel = callType;

        // Get group and customer info if available
        GroupList.Entry gentry = null;
        DepartmentList.Department department = null;
        String groupName = "Group";
        String groupFullName = "Group";
        int customerId = 0;
        String customerName = null;
        int dId = 0;
        String depName = null;
        int pttNetworkType = 0;

        if(groups != null) {
            gentry = groups.getEntryByGid(gid);
            if((null != gentry) && (groups.departmentList != null)) {
                department = groups.departmentList.getDepartment(gentry.dId);
            }
        }

        // An unknown group gets the default name "Group". Asking for version groups.version + 1
        // forces the group list to be fetched again, but only when a group list has been loaded at
        // least once.
        if( (null == gentry) || (groups == null) ) {
            Debug.debug4(2, "CI[", logTag, "]: Could not find group ",
                gid, " in group list. Re-fetch group list.");

            // use a default group name and fetch them from server for future use
            groupName = "Group";
            groupFullName = "Group";

            customerId = 0;
            customerName = null;
            dId = 0;
            depName = null;
            pttNetworkType = 0;

            if(groups != null) {
                listManager.ensureListVersion(1, 1, groups.version+1);
            }
        } else {
            groupName = gentry.name;
            groupFullName = gentry.getFullyQualifiedName();
            customerId = department != null ? department.customerId : 0;
            customerName = gentry.customer;
            dId = gentry.dId;
            depName = department != null ? department.name : null;
            // Copies the group's receive-messages, listen-only, large-group and can-initiate flags
            // into forwarded, queued, held and active.
            callData.forwarded = gentry.rxMessages;
            callData.queued = gentry.listenOnly;
            callData.held = gentry.largeGroup;
            callData.active = gentry.canInitiate;
            pttNetworkType = gentry.networkType;
        }

        if(pendingInvite) {
            // only record the call in the history
            boolean reInvitePrivate = false;
            // A re-invite whose callType equals this user's id counts as mobile-originated in
            // history.
            if(reinviteCall && (callType > 0) && (callType == ownUserId)) {
                Debug.debug2(8, "CI[", logTag, "]: This is a re-invite for a call I started.");
                reInvitePrivate = true;
            }

            callData.histEntry = new CallHistEntry();
            callData.histEntry.callid = getCallId();
            callData.histEntry.timestamp = (System.currentTimeMillis() / 1000);
            callData.histEntry.callType = 1;
            callData.histEntry.callAnswerType = 0;
            callData.histEntry.pttNetworkType = pttNetworkType;
            callData.histEntry.mobileOriginated = reInvitePrivate;
            callData.histEntry.missed = false;
            callData.histEntry.groupInfo =
                new CallHistEntry.GroupInfo(gid, groupFullName, customerId, customerName, dId, depName);
            callData.histEntry.endReason = 0;
            callData.histEntry.duration = 0;

            callbacks.saveCallHistory(callData.histEntry);
            callData.histEntry = null;
            return;
        }

        callData.callee = groupName;

        // muted was cleared above, so groupCall follows the data plane's encryption state.
        if( !(callData.muted) && dataProtocol.isEncrypted()) {
            callData.groupCall = true;
        }

        // Both are cleared so that the next member list load rebuilds the participants instead of
        // being dropped as a duplicate.
        callData.participants = null;
        groupMembers = null;

        Debug.debug3(8, "CI[", logTag, "]: Call to group gid=", gid);

        // A large group has no member list. This user is the only participant, and
        // doPendingUpdates starts the call at once.
        if(callData.held) {
            CallHistEntry.GroupInfo info = new CallHistEntry.GroupInfo(gid, groupFullName, customerId,
                customerName, dId, depName);
            // no members for large groups
            setupGroupParticipants(info);
            doPendingUpdates();
        } else {
            // start call routine on response of group list fetch
            if(!listManager.loadList(3, gid)) {
                Debug.debug5(2, "CI[", logTag, "]: Fail groupInvite gid=", gid,
                    " lcState=", listManager.getStateId());
                callStarted = true;
                endCall(0);
            }
        }
    }

    final boolean isEndPending() {
        // Lets package code see an end held until the call starts and an observer is set.
        return pendingEnd;
    }

    private void logCallStart() {
        // Logs group calls with the group id, two-party calls with the peer's id, and everything
        // else with the participant count.
        if(isGroupCall()) {
            Debug.event("CALL_START CALLID=%d GROUP=%d DIR=%s NETWORK=%s",
                getCallId(), callData.dropReason, isMobileOriginated() ? "MO" : "MT",
                NetworkType.getName(network.getNetworkType()));
        } else if(callData.participants != null && callData.participants.length == 2) {
            int peerId = callData.participants[0].userId;
            if(peerId == ownUserId) {
                peerId = callData.participants[1].userId;
            }
            Debug.event("CALL_START CALLID=%d PRIVATE=%d DIR=%s NETWORK=%s",
                getCallId(), peerId, isMobileOriginated() ? "MO" : "MT",
                NetworkType.getName(network.getNetworkType()));
        } else {
            Debug.event("CALL_START CALLID=%d ADHOC=%d DIR=%s NETWORK=%s",
                getCallId(), callData.participants != null ? callData.participants.length : 0,
                isMobileOriginated() ? "MO" : "MT",
                NetworkType.getName(network.getNetworkType()));
        }
    }

    private void logCallEnd(int endReason, int detail) {
        // End reason 12 is logged as a drop with its detail code. With sensitive logging on, a
        // signal-strength report is also output, including the current location when a Location is
        // set.
        if(endReason == 12) {
            int net = network.getNetworkType();
            Debug.event("CALL_DROP CALLID=%d REASON=%s NETWORK=%s",
                getCallId(), CallDropReason.getName(detail), NetworkType.getName(net));

            if(Debug.hasSensitive()) {
                SignalStrengthReport report = network.getSignalStrength();
                if(null != report) {
                    if(null != location) {
                        report = new SignalStrengthReport(report, location.getCurrentLocation(false));
                    }
                    report.outputEvent();
                }
            }
        } else {
            Debug.event("CALL_END CALLID=%d REASON=%s NETWORK=%s",
                getCallId(), CallEndReason.getName(endReason), NetworkType.getName(network.getNetworkType()));
        }
    }

    private void logEmergencyStart() {
        Debug.event("EMERGENCY_CALL CALLID=%d ME=%s", getCallId(), isInitiatedEmergencyCall() ? "YES" : "NO");
    }

    private void logEmergencyCancel() {
        Debug.event("EMERGENCY_CANCEL CALLID=%d", getCallId());
    }

    /**
     * Used for large groups and for member lists that fail with status 4. It builds a one-entry
     * array for this user, joined and at rxChannel 0, plus a fresh history entry listing only this
     * user.
     */
    private void setupGroupParticipants(CallHistEntry.GroupInfo groupInfo) {
        callData.callee = groupInfo.groupName;

        callData.participants = new Participant[1];
        callData.participants[0] = new Participant();
        callData.participants[0].index = 0;
        callData.participants[0].name = ownName;
        callData.participants[0].userId = ownUserId;
        callData.participants[0].firstName = ownFirstName;
        callData.participants[0].lastName = ownLastName;
        callData.participants[0].state = 2;
        callData.rxChannel = 0;

        callData.histEntry = new CallHistEntry();
        callData.histEntry.timestamp = (System.currentTimeMillis() / 1000);
        callData.histEntry.callType = 1;
        callData.histEntry.callAnswerType = 0;
        callData.histEntry.pttNetworkType = 0;
        // Mobile-originated when muted is set, or when this is a re-invite whose originator
        // (txChannel) is this user.
        callData.histEntry.mobileOriginated = callData.muted ||
                (callData.localEnded && callData.txChannel > 0 &&
                        callData.txChannel == ownUserId);
        callData.histEntry.missed = false;
        callData.histEntry.groupInfo = groupInfo;
        callData.histEntry.participants = new ArrayList<CallHistEntry.Participant>(1);
        callData.histEntry.participants.add(new CallHistEntry.Participant(ownUserId, ownName, ownFirstName, ownLastName));
    }

    /**
     * Outputs only when sensitive logging is on. A report is kept if at least 5000 ms passed since
     * the last one output, and the final report is always output. For example, timestamps 10000,
     * 12000, 16000 and 17000 output 10000, 16000 and 17000.
     */
    private static void logSignalReports(Vector reports) {
        if(Debug.hasSensitive()) {
            long lastReport = 0;
            int count = reports.size();
            for(int i = 0; i < count; i++) {
                SignalStrengthReport r = (SignalStrengthReport)reports.get(i);
                // at most one report every five seconds, plus the last one
                if(r.timestamp >= lastReport + 5000 || i == count - 1) {
                    lastReport = r.timestamp;
                    r.outputEvent();
                }
            }
        }
    }

    /**
     * Runs after a list, invite or set-up makes the call usable. The order matters: the talker and
     * parked emergency states come first, then the own emergency is resynced, parked notifies are
     * applied, the call is announced or the observer updated, and parked locations are delivered.
     * A held end and idle are processed last, so the observer learns of the call before its end.
     */
    private void doPendingUpdates() {
        Debug.debug2(8, "CI[", logTag, "]: doPendingUpdates");

        boolean notified = false;
        int floorState = processor.floorState();

        if(floorState == 3 && (talkerIndex >= 0 || talkerUid > 0)) {
            updateCurrentTalker();
        }

        // Parked emergency states apply only when the member list now has their version; otherwise
        // they stay parked.
        if(pendingEmergencyVersion > 0 && groupMembers != null && pendingEmergencyVersion == groupMembers.version) {
            int version = pendingEmergencyVersion;
            int[] indices = pendingEmergencyIndices;
            int[] uids = pendingEmergencyUids;
            pendingEmergencyVersion = 0;
            pendingEmergencyIndices = null;
            pendingEmergencyUids = null;

            Debug.debug2(2, "CI[", logTag, "]: process pending emergency states");

            if(uids != null) {
                processEmergencyUserIds(version, uids);
            } else {
                processEmergencyIndices(version, indices);
            }
        }

        // If recording is set but this user's own participant is not flagged, the processor is
        // told again through a forced escalation.
        if(callData.recording && callData.participants != null &&
                callData.rxChannel >= 0 && !callData.participants[callData.rxChannel].isEmergency) {
            Debug.debug2(2, "CI[", logTag, "]: I think I am under emergency " +
                    "but server doesn't. Make it so.");
            escalateEmergency(false, true);
        }

        if(pendingNotify != null) {
            int listVersion = groupMembers != null ? groupMembers.version : 0;

            // A parked notify is applied for non-group calls, for member lists set up through
            // setupGroupCall with mtSetup true once any list is loaded, or when the versions
            // match. A mismatch with a loaded list drops the notify and asks for the version it
            // named. With no list loaded, the notify stays parked.
            if(!callData.answered ||
                    (callData.dirty && listVersion > 0) ||
                    (listVersion > 0 && pendingNotifyVersion == listVersion)) {
                Debug.debug2(8, "CI[", logTag, "]: process pending notify");
                int[] notify = pendingNotify;
                int version = pendingNotifyVersion;
                pendingNotify = null;
                pendingNotifyVersion = 0;
                processNotify(version, notify, false);
                notified = true;
            } else if(listVersion > 0) {
                Debug.debug6(2, "CI[", logTag, "]: list version ",
                    listVersion, " != notify version ", pendingNotifyVersion, ". dump both.");
                listManager.ensureListVersion(3, groupMembers.id, pendingNotifyVersion);
                pendingNotify = null;
                pendingNotifyVersion = 0;
            }
        }

        // On first run the call is announced to managerObserver. Later runs refresh the observer
        // and re-send the talker, which for a broadcast group may be null.
        if(!callStarted) {
            callStarted = true;
            logCallStart();
            managerObserver.call(this);
        } else if(callObserver != null) {
            callObserver.update();

            // but if we have a talker, tell the UI
            if( (floorState == 3) && ((currentTalker != null) || isBroadcastGroup())) {
                if(currentTalker != null) {
                    currentTalker.state = 2;
                }
                callObserver.floorTaken(currentTalker, talkerOverride, talkerName, talkerRadioId);
            }
        }

        // Locations are delivered only after a notify was applied, since their indices refer to
        // the same list.
        if(notified && groupMembers != null) {
            flushLocations(groupMembers.version);
        }

        // pendingEnd is cleared before the replay. The replayed onCallEnd now sees callStarted
        // true and ends the call if an observer is set.
        if(pendingEnd) {
            Debug.debug2(8, "CI[", logTag, "]: process pending call end");
            pendingEnd = false;
            procListener.onCallEnd(pendingEndReason, pendingEndDetail);
        }

        if(pendingIdle) {
            Debug.debug2(8, "CI[", logTag, "]: process pending idle state change");
            pendingIdle = false;
            changeState(0);
        }
    }

    // call event processor

    final class ProcEventHandler implements CallProcListener {
        /**
         * The enclosing session, to which every processor event is applied.
         */
        private CallSession2 owner;

        private ProcEventHandler() {
            owner = CallSession2.this;
        }

        @Override
        public final void onStateChanged(CallProcState newState) {
            // STOPPED, IDLE and OFFLINE map to state 0, TRYING to 1, RINGING to 2 and CONNECTED to
            // 3, and MT_SETUP is ignored. Before going to 0 during a call, the voice mode is
            // tested bitwise: bit 1 stops capture and bit 2 stops playback.
            if(newState == CallProcState.STOPPED || newState == CallProcState.IDLE
                    || newState == CallProcState.OFFLINE) {
                if (owner.callState != 0) {
                    if ((owner.voice.getMode(owner.index) & 1) == 1) {
                        owner.voice.stopVoiceRecord(owner.index);
                    }

                    if ((owner.voice.getMode(owner.index) & 2) == 2) {
                        owner.voice.stopVoicePlayback(owner.index);
                    }
                }
                owner.changeState(0);
            } else if(newState == CallProcState.TRYING) {
                owner.changeState(1);
            } else if(newState == CallProcState.RINGING) {
                owner.changeState(2);
            } else if(newState == CallProcState.MT_SETUP) {
                // ignore, call is already in this state
            } else if(newState == CallProcState.CONNECTED) {
                owner.changeState(3);
                // A member list loaded during set-up waited for the call to connect (see the list
                // listener), so the pending updates run now.
                if(!owner.callStarted && owner.callData != null && !owner.callData.muted && owner.callData.participants != null) {
                    owner.doPendingUpdates();
                }
            }
        }

        @Override
        public final void onError(CallProcError err, String reason) {
            // When emergency is not supported, this user's emergency flags are cleared and the
            // observer gets emergencyError. The call itself continues.
            if(err == CallProcError.EMERGENCY_NOT_SUPPORTED) {
                if(owner.callData != null && owner.callData.recording) {
                    owner.callData.recording = false;
                    if(owner.callData.rxChannel >= 0) {
                        owner.callData.participants[owner.callData.rxChannel].isEmergency = false;
                    }
                }

                Debug.event("EMERGENCY_ERROR CODE=%d NETWORK=%s",
                        err.ordinal(), NetworkType.getName(owner.network.getNetworkType()));
                if(owner.callObserver != null) {
                    owner.callObserver.emergencyError();
                }
            } else {
                // Any other error releases voice resources for the slot and is passed to the
                // coordinator.
                owner.voice.cleanup(owner.index);
                CallManagerImpl.CallEventListener coordinator = owner.coordinator;
                int index = owner.index;
                coordinator.onError(err, reason);

                // A supervision failure before the observer saw an end means the call never
                // properly started, so callbacks is told separately.
                if(err == CallProcError.SUPERVISION_FAILURE && !owner.observerEnded) {
                    // failed to start the call
                    Debug.debug2(2, "CI[", logTag, "]: supervision timeout before call start");
                    owner.callbacks.onSupervisionFailure(owner);
                }
            }
        }

        @Override
        public final void onInvite(boolean isPending, int callflow, int pILoc, int listVersion, int[] participants,
                                                            int[] participantsInternal, byte [] sharedSecret) {
           // Forwards the processor's arguments positionally to the session's onInvite with
           // pendingInvite false.
           owner.onInvite(isPending, callflow, pILoc, listVersion, participants, participantsInternal, sharedSecret, false);
        }

        @Override
        public final void onGroupInvite(boolean emergencyCall, boolean reinvite, int pILoc, int gid) {
            // Real group invites only; pendingInvite is false.
            owner.inviteGroup(emergencyCall, reinvite, pILoc, gid, false);
        }

        @Override
        public final void onCallEnd(int reason, int detail) {
            if(owner.callData == null) {
                // already cleaned up
                Debug.debug2(2, "CI[", logTag, "]: Drop call ended on invalid call");
            } else {
                owner.callEnded = true;
                // The end is held until the call has been announced and an observer exists. Its
                // reason and detail are stored and replayed by doPendingUpdates or
                // registerObserver.
                if(!(owner.callStarted && owner.callObserver != null)) {
                    Debug.debug2(2, "CI[", logTag, "]: got callEnded when callStart has not " +
                    "been called yet or observer is null. Wait.");
                    owner.pendingEnd = true;
                    owner.pendingEndReason = reason;
                    owner.pendingEndDetail = detail;
                } else {
                    Debug.debug2(8, "CI[", logTag, "]: callEndedInd, reason: " + reason);

                    // cleanup call resources ready for observer
                    owner.callData.rxChannel = -1;
                    owner.pendingNotify = null;
                    owner.pendingNotifyVersion = 0;
                    owner.pendingLocations.clear();
                    owner.callStarted = false;
                    owner.pendingEmergencyVersion = 0;
                    owner.pendingEmergencyIndices = null;
                    owner.pendingEmergencyUids = null;
                    owner.dataReady = false;
                    if(owner.voiceRecorder != null && owner.recorderUuid != null) {
                        owner.voiceRecorder.stopVoiceBurst(owner.recorderUuid);
                        owner.voiceRecorder.endCall(owner.recorderUuid);
                    }

                    // Reasons 7 and 27 trigger a list resync through callbacks.
                    if(reason == 7 || reason == 27) {
                        Debug.debug2(2, "CI[", logTag, "]: list sync issue. attempt to sync.");
                        owner.callbacks.syncLists();
                    }

                    // An emergency cancel that arrived earlier through cancelEmergency is reported
                    // before the end.
                    if(owner.emergencyCancelPending) {
                        owner.emergencyCancelPending = false;
                        owner.logEmergencyCancel();
                        owner.callObserver.emergencyCancel();
                    }

                    owner.observerEnded = true;
                    owner.logCallEnd(reason, detail);
                    // Reason 12 is reported as dropped with the detail code; all other reasons go
                    // to ended with the user flag.
                    if(reason == 12) {
                        owner.callObserver.dropped(detail);
                    } else {
                        owner.callObserver.ended(owner.endedByUser, reason);
                    }
                    // The observer is dropped before onCallEnded, so the next call must register a
                    // new one.
                    owner.callObserver = null;
                    owner.callbacks.onCallEnded(CallSession2.this, reason, detail);

                    // While recording is still set, the history entry is not saved here;
                    // cancelEmergency saves it when it finds the call idle.
                    if(!owner.callData.recording && owner.callData.histEntry != null) {

                        // mark the call as missed for these end reasons
                        if( (owner.callData.histEntry.mobileOriginated &&
                              (reason == 3 ||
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
                                   reason == 22 ||
                                   reason == 27)) ||
                                  (!owner.callData.histEntry.mobileOriginated &&
                               reason  == 16) ) {
                            owner.callData.histEntry.missed = true;
                        }

                        // The recording id and its key, re-wrapped by VoicePrivacy, are stored
                        // only when recorder, recording id and media parameters are all present.
                        if(owner.voiceRecorder != null && owner.recorderUuid != null && owner.mediaParams != null) {
                            owner.callData.histEntry.voiceRecorderUuid = owner.recorderUuid;
                            owner.callData.histEntry.voiceRecorderKey =
                                    owner.voicePrivacy.reWrapRecordedCallKey(owner.mediaParams.key);
                            owner.callData.histEntry.voiceRecorderNonce = owner.mediaParams.nonce;
                        } else {
                            Debug.debug7(8, "CI[", logTag, "]: no recorder: ",
                                    owner.voiceRecorder != null ? "true" : "false", ",",
                                    owner.recorderUuid,
                                    ",", owner.mediaParams != null ? "true" : "false");
                        }

                        owner.callData.histEntry.endReason = reason;
                        // Duration in seconds since the history timestamp, as in cancelEmergency.
                        owner.callData.histEntry.duration =
                                (int)((System.currentTimeMillis() / 1000) - owner.callData.histEntry.timestamp);
                        owner.callbacks.saveCallHistory(owner.callData.histEntry);
                        owner.callData.histEntry = null;

                    }
                }
            }
        }

        @Override
        public final void onNotify(int version, int[] participants) {
           // Marked as remote, so the observer gets update when the notify is applied.
           owner.processNotify(version, participants, true);
        }

        @Override
        public final void onFloorIdle() {
            if(owner.callData == null) {
                // already cleaned up
                Debug.debug2(2, "CI[", logTag, "]: Drop floor idle on invalid call");
            } else {
                Debug.debug2(8, "CI[", logTag, "]: floorIdleInd");
                // Mode 1 stops capture. Mode 2 stops the data plane's playing and then voice
                // playback, and an IllegalStateException from playback is logged instead of
                // escaping.
                if(owner.voice.getMode(owner.index) == 1) {
                    owner.voice.stopVoiceRecord(owner.index);
                } else if(owner.voice.getMode(owner.index) == 2) {
                    owner.dataProtocol.stopPlaying();
                    try {
                        owner.voice.stopVoicePlayback(owner.index);
                    } catch(IllegalStateException e) {
                        Debug.debug2(2, "CI[", logTag, "]: floorIdleInd: stopVoicePlayback: ISE");
                        Debug.exception(e);
                    }
                }
                owner.dataProtocol.resetSeq();

                // Talker fields are cleared under the session lock, which the synchronized getters
                // also take.
                synchronized(owner) {
                    owner.talkerIndex = -1;
                    owner.talkerUid = -1;
                    owner.currentTalker = null;
                    owner.talkerName = null;
                    owner.talkerRadioId = null;
                    owner.talkerOverride = false;
                }

                if (owner.callObserver != null) {
                    owner.callObserver.floorIdle();
                }
            }
        }

        @Override
        public final void onFloorGrant(int voiceParticipant) {
            // The granted talker is this user.
            int uid = owner.ownUserId;
            if(owner.callData == null) {
                // already cleaned up
                Debug.debug2(2, "CI[", logTag, "]: Drop floor grant on invalid call");
            } else {
                Debug.debug2(8, "CI[", logTag, "]: floorGrantInd");
                if(owner.callObserver != null) {
                    owner.callObserver.floorGrant(owner.callData.rxChannel);
                }

                // This user's own participant at rxChannel becomes the talker, but only when
                // participants exist.
                if((owner.callData.participants != null) && (owner.callData.rxChannel < owner.callData.participants.length)) {
                    owner.talkerUid = uid;
                    owner.talkerIndex = owner.callData.rxChannel;
                    owner.talkerOverride = false;

                    owner.currentTalker = owner.callData.participants[owner.callData.rxChannel];
                    owner.talkerName = owner.currentTalker.name;
                }

                // The recorder burst starts before voice capture and data plane recording.
                if(owner.voiceRecorder != null && owner.recorderUuid != null) {
                    owner.voiceRecorder.startNewVoiceBurst(owner.recorderUuid, owner.util.getTimeMs() / 1000, uid, voiceParticipant);
                }
                owner.voice.startVoiceRecord(owner.index);
                owner.dataProtocol.startRecording(voiceParticipant);
            }
        }

        @Override
        public final void onFloorDeny() {
            if(owner.callData == null) {
                // already cleaned up
                Debug.debug2(2, "CI[", logTag, "]: Drop floor deny on invalid call");
            } else {
                Debug.debug2(8, "CI[", logTag, "]: floorDenyInd");
                if(owner.voice.getMode(owner.index) == 1) {
                    owner.voice.stopVoiceRecord(owner.index);
                }
                if (owner.callObserver != null) {
                    owner.callObserver.floorDeny();
                }
            }
        }

        @Override
        public final void onFloorTaken(int participant, boolean broadcastGroupCall, int voiceParticipant) {
            int uid = 0;
            boolean fakeParticipant = false;

            if(owner.callData == null) {
                // already cleaned up
                Debug.debug2(2, "CI[", logTag, "]: Drop floor taken on invalid call");
            } else {
                Debug.debug2(8, "CI[", logTag, "]: floorTakenInd");

                // stop recording if you were a talker right before this
                if(owner.voice.getMode(owner.index) == 1) {
                    Debug.debug2(8, "CI[", logTag, "]: stopping record in floor taken");
                    owner.voice.stopVoiceRecord(owner.index);
                }

                int dpState = owner.dataProtocol.getState();
                // Data plane states 1 to 4 are the ones in which recording and sending are stopped
                // here.
                if( (dpState == 1) || (dpState == 3)
                        || (dpState == 4) || (dpState == 2)) {
                    Debug.debug2(8, "CI[", logTag, "]: stop data protocol record mode");
                    owner.dataProtocol.stopRecording();
                    owner.dataProtocol.stopSending();
                }

                owner.talkerIndex = participant;
                owner.talkerUid = -1;
                owner.talkerOverride = broadcastGroupCall;

                Participant newCurrentTalker = null;

                if((owner.callData.participants != null) && (participant >= 0) && (participant < owner.callData.participants.length) &&
                        (owner.callData.participants[participant] != null)) {
                    // A talker is counted as joined even if no notify said so.
                    if(owner.callData.participants[participant].state != 2) {
                        Debug.debug4(32, "CI[", logTag, "]: marking participant ", owner.callData.participants[participant].name, " as joined");
                        owner.callData.participants[participant].state = 2;
                    }

                    newCurrentTalker = owner.callData.participants[participant];
                    owner.currentTalker = newCurrentTalker;
                    owner.talkerName = owner.currentTalker.name;
                    owner.talkerRadioId = null;
                    uid = owner.currentTalker.userId;
                } else {
                    Debug.debug5(1, "CI[", logTag, "]: floorTakenInd null participants",
                            owner.callData.participants, ", ", owner.index);

                    // no participant known yet, use a placeholder talker
                    newCurrentTalker = new Participant();
                    // Without a list entry, the placeholder talker keeps the index and is named
                    // "Unknown", and uid stays 0 for the recorder.
                    newCurrentTalker.index = participant;
                    newCurrentTalker.name = "Unknown";
                    newCurrentTalker.firstName = null;
                    newCurrentTalker.lastName = null;
                    newCurrentTalker.state = 2;
                    owner.currentTalker = newCurrentTalker;
                    owner.talkerName = owner.currentTalker.name;
                    owner.talkerRadioId = null;
                    fakeParticipant = true;
                }

                // start recording new talk burst in recorder
                if(owner.voiceRecorder != null && owner.recorderUuid != null &&
                        (fakeParticipant || participant != owner.callData.rxChannel)) {
                    owner.voiceRecorder.startNewVoiceBurst(owner.recorderUuid, owner.util.getTimeMs() / 1000, uid, voiceParticipant);
                }

                owner.dataProtocol.resetSeq();

                boolean isBroadCast = false;

                // A group call where the talker index and this user's own index are both 0, in a
                // group of type 3, counts as a broadcast burst.
                if(owner.callData.answered && participant == 0 && owner.callData.rxChannel == 0) {
                    GroupList.Entry gentry = owner.groups != null ?
                        owner.groups.getEntryByGid(owner.callData.dropReason) : null;
                    isBroadCast = gentry != null &&
                        gentry.groupType == 3;
                    if (isBroadCast) {
                        Debug.debug2(8, "CI[", logTag, "]: broadcast talk burst");
                    }
                }

                // When the talker index is this user's own and the call is not a broadcast,
                // playback is not started.
                if( (participant == owner.callData.rxChannel) && !isBroadCast) {
                    // early media
                    Debug.debug2(8, "CI[", logTag, "]: early media taken");
                } else {
                    owner.dataProtocol.startPlaying(voiceParticipant);
                    owner.voice.startVoicePlayback(owner.index);
                }

                if (owner.callObserver != null) {
                    owner.callObserver.floorTaken(owner.currentTalker, broadcastGroupCall, owner.talkerName,
                            owner.talkerRadioId);
                }
            }
        }

        @Override
        public final void onFloorTakenNamed(int listVersion, int participant, String name, boolean broadcastGroupCall, int voiceParticipant) {
            int uid = 0;
            boolean fakeParticipant = false;

            if(owner.callData == null) {
                // already cleaned up
                Debug.debug2(2, "CI[", logTag, "]: Drop floor taken named on invalid call");
            } else {
                Debug.debug3(8, "CI[", logTag, "]: floorTakenNameInd, participantIndex=", participant);

                // stop recording if you were a talker right before this
                if(owner.voice.getMode(owner.index) == 1) {
                    Debug.debug2(8, "CI[", logTag, "]: stopping record in floor taken");
                    owner.voice.stopVoiceRecord(owner.index);
                }

                int dpState = owner.dataProtocol.getState();
                if( (dpState == 1) || (dpState == 3)
                        || (dpState == 4) || (dpState == 2)) {
                    Debug.debug2(2, "CI[", logTag, "]: stop data protocol record mode");
                    owner.dataProtocol.stopRecording();
                    owner.dataProtocol.stopSending();
                }

                if(owner.callData.answered && !owner.callData.dirty && owner.groupMembers != null &&
                        (listVersion > 0) && (listVersion != owner.groupMembers.version)) {
                    Debug.debug2(2, "CI[", logTag, "]: list version out of date. Get new copy");
                    listManager.ensureListVersion(3, owner.groupMembers.id, listVersion);
                    owner.pendingNotifyVersion = listVersion;
                }

                owner.talkerIndex = participant;
                owner.talkerUid = -1;
                owner.talkerOverride = broadcastGroupCall;

                Participant newCurrentTalker = null;

                if((owner.callData.participants != null) && (participant >= 0) && (participant < owner.callData.participants.length) &&
                        (owner.callData.participants[participant] != null)) {
                    if(owner.callData.participants[participant].state != 2) {
                        Debug.debug4(32, "CI[", logTag, "]: marking participant ", owner.callData.participants[participant].name, " as joined");
                        owner.callData.participants[participant].state = 2;
                    }

                    newCurrentTalker = owner.callData.participants[participant];
                    owner.currentTalker = newCurrentTalker;
                    owner.talkerName = name;
                    owner.talkerRadioId = null;
                    if(name != null) {
                        Debug.debug3(32, "CI[", logTag, "]: set talker name ", name);
                    }
                    uid = owner.currentTalker.userId;

                } else {
                    Debug.debug3(32, "CI[", logTag, "]: no list. make fake talker for ", name);

                    // no participant known yet, use a placeholder talker
                    newCurrentTalker = new Participant();
                    newCurrentTalker.index = participant;
                    if(name != null) {
                        Debug.debug3(32, "CI[", logTag, "]: set talker name ", name);
                        newCurrentTalker.name = name;
                    } else {
                        // uid is still 0 in this branch, so a nameless placeholder is named
                        // "UID:0".
                        newCurrentTalker.name = "UID:" + uid;
                    }
                    newCurrentTalker.state = 2;
                    owner.currentTalker = newCurrentTalker;
                    owner.talkerName = name;
                    owner.talkerRadioId = null;
                    fakeParticipant = true;
                }

                // start recording new talk burst in recorder
                if(owner.voiceRecorder != null && owner.recorderUuid != null &&
                        (fakeParticipant || participant != owner.callData.rxChannel)) {
                    owner.voiceRecorder.startNewVoiceBurst(owner.recorderUuid, owner.util.getTimeMs() / 1000, uid, voiceParticipant);
                }

                owner.dataProtocol.resetSeq();
                owner.dataProtocol.startPlaying(voiceParticipant);
                owner.voice.startVoicePlayback(owner.index);

                if (owner.callObserver != null) {
                    owner.callObserver.floorTaken(owner.currentTalker, broadcastGroupCall, owner.talkerName,
                            owner.talkerRadioId);
                }
            }
        }

        @Override
        public final void onFloorTakenV13(int listVersion, int userId, String username, boolean broadcastGroupCall,
                                                                            int voiceParticipant, String radioId) {
            int idx = -1;
            boolean fakeParticipant = false;

            if(owner.callData == null) {
                // already cleaned up
                Debug.debug2(2, "CI[", logTag, "]: Drop floor taken named on invalid call");
            } else {
                Debug.debug2(8, "CI[", logTag, "]: floorTakenV13Ind");

                // stop recording if you were a talker right before this
                if(owner.voice.getMode(owner.index) == 1) {
                    Debug.debug2(8, "CI[", logTag, "]: stopping record in floor taken");
                    owner.voice.stopVoiceRecord(owner.index);
                }

                int dpState = owner.dataProtocol.getState();
                if( (dpState == 1) || (dpState == 3)
                        || (dpState == 4) || (dpState == 2)) {
                    Debug.debug2(2, "CI[", logTag, "]: stop data protocol record mode");
                    owner.dataProtocol.stopRecording();
                    owner.dataProtocol.stopSending();
                }

                // Large groups and non-group calls have no member list version to compare.
                if(owner.callData.held || !owner.callData.answered) {
                    // no member list version to check for large groups and private calls
                } else if(!owner.callData.dirty && owner.groupMembers != null &&
                            (listVersion > 0) && (listVersion != owner.groupMembers.version)) {
                    Debug.debug2(2, "CI[", logTag, "]: list version out of date. Get new copy");
                    listManager.ensureListVersion(3, owner.groupMembers.id, listVersion);
                    owner.pendingNotifyVersion = listVersion;
                }

                // In a large group, the first talker whose user id equals txChannel and who has a
                // non-empty name becomes the history originator.
                if(owner.callData.held && userId == owner.callData.txChannel) {
                    // set the originator of a large group call from the talker
                    if(owner.callData.histEntry.originator == null &&
                            username != null && !username.isEmpty()) {
                        Debug.debug6(8, "CI[", logTag, "]: Set originator on large group to ",
                                Debug.beSensitive(username), "(", userId, ")");
                        owner.callData.histEntry.originator =
                            new CallHistEntry.Participant(userId, username, "", "");
                    }
                }

                if(owner.callData.participants != null) {
                    for(Participant p : owner.callData.participants) {
                        if ((userId > 0) && (p.userId == userId)) {
                            idx = p.index;
                            Debug.debug5(8, "CI[", logTag, "]: Found uid=", userId, " at index ", idx);
                            break;
                        }
                    }
                }

                // A non-positive user id leaves the previous talkerUid in place, while talkerIndex
                // still becomes -1 when no participant matched.
                if (userId > 0) {
                    owner.talkerUid = userId;
                }
                owner.talkerIndex = idx;
                if (idx < 0) {
                    Debug.debug4(2, "CI[", logTag, "]: Don't have uid=", userId, " yet.");
                }
                owner.talkerOverride = broadcastGroupCall;
                owner.talkerRadioId = radioId;

                Participant newCurrentTalker = null;

                if ((owner.callData.participants != null) && (idx >= 0) && (idx < owner.callData.participants.length) &&
                        (owner.callData.participants[idx] != null)) {
                    Debug.debug3(8, "CI[", logTag, "]: Update participant ", idx);
                    if(owner.callData.participants[idx].state != 2) {
                        Debug.debug4(32, "CI[", logTag, "]: marking participant ", owner.callData.participants[idx].name, " as joined");
                        owner.callData.participants[idx].state = 2;
                    }

                    newCurrentTalker = owner.callData.participants[idx];
                    owner.currentTalker = newCurrentTalker;
                    if(username != null) {
                        Debug.debug3(32, "CI[", logTag, "]: set talker name ", username);
                    }

                    owner.talkerName = username;

                } else {
                    Debug.debug3(32, "CI[", logTag, "]: no list or this talker is not in it. make fake talker for ", username);

                    // talker not in the list, use a placeholder talker
                    newCurrentTalker = new Participant();
                    // The placeholder keeps the user id and index -1, and is named "UID:<id>" when
                    // no name came with the message.
                    newCurrentTalker.index = idx;
                    newCurrentTalker.userId = userId;
                    if(username != null) {
                        Debug.debug3(32, "CI[", logTag, "]: set talker name ", username);
                        newCurrentTalker.name = username;
                    } else {
                        newCurrentTalker.name = "UID:" + userId;
                    }
                    newCurrentTalker.state = 2;
                    owner.currentTalker = newCurrentTalker;
                    owner.talkerName = username;
                    fakeParticipant = true;
                }

                // start recording new talk burst in recorder
                if(owner.voiceRecorder != null && owner.recorderUuid != null &&
                        (fakeParticipant || idx != owner.callData.rxChannel)) {
                    owner.voiceRecorder.startNewVoiceBurst(owner.recorderUuid, owner.util.getTimeMs() / 1000, userId, voiceParticipant);
                }

                owner.dataProtocol.resetSeq();
                owner.dataProtocol.startPlaying(voiceParticipant);
                owner.voice.startVoicePlayback(owner.index);

                if (owner.callObserver != null) {
                    owner.callObserver.floorTaken(owner.currentTalker, broadcastGroupCall, owner.talkerName,
                            owner.talkerRadioId);
                }

                // The talker, including a placeholder, is added to or refreshed in the history
                // participants.
                owner.recordParticipantHistory(owner.currentTalker);
            }
        }

        @Override
        public final void onTalkerNameUpdate(final String talker) {
            if(owner.callData == null) {
                // already cleaned up
                Debug.debug2(2, "CI[", logTag, "]: Drop floorTakenNameUpdateInd on invalid call");
            } else if( talker == null ){
                // no update needed if there is no name
                Debug.debug2(2, "CI[", logTag, "]: Drop floorTakenNameUpdateInd on null talker");
            } else if( !talker.equals(owner.talkerName)) {
                owner.talkerName = talker;

                if (owner.callObserver != null) {
                    owner.callObserver.floorTaken(owner.currentTalker, owner.talkerOverride, owner.talkerName,
                            owner.talkerRadioId);
                }
            }
        }

        @Override
        public final void onFloorRevoke() {
            if(owner.callData == null) {
                // already cleaned up
                Debug.debug2(2, "CI[", logTag, "]: Drop floor taken named on invalid call");
            } else {
                Debug.debug2(8, "CI[", logTag, "]: floorRevokeInd");

                // stop recording if you were a talker right before this
                if(owner.voice.getMode(owner.index) == 1) {
                    owner.voice.stopVoiceRecord(owner.index);
                }

                owner.dataProtocol.stopRecording();
                owner.dataProtocol.resetSeq();

                synchronized(owner) {
                    owner.talkerIndex = -1;
                    owner.talkerUid = -1;
                    owner.talkerOverride = false;
                    owner.currentTalker = null;

                }
                if (owner.callObserver != null) {
                    owner.callObserver.floorRevoke();
                }
            }
        }

        @Override
        public final void onLocation(int senderIndex, LocationInfo locationInfo) {
            if(owner.callData == null) {
                // already cleaned up
                Debug.debug2(2, "CI[", logTag, "]: Drop locationInd on invalid call");
            } else {
                // The location is parked while a group call's notify is parked, while a private
                // invite waits for contacts, when there are no participants, or when the index is
                // out of range. flushLocations delivers parked locations once the list matches.
                if( (owner.callData.answered && !owner.callData.dirty && owner.pendingNotify != null) ||
                        (!owner.callData.answered && owner.pendingInviteUids != null) ||
                        (owner.callData.participants == null) || (senderIndex < 0) ||
                        (senderIndex >= owner.callData.participants.length)) {
                    Debug.debug2(2, "CI[", logTag, "]: list version out of date. Waiting for new " +
                            "list to process locations");
                    owner.pendingLocations.put(senderIndex, locationInfo);
                } else if (owner.callObserver != null) {
                    owner.callObserver.location(owner.callData.participants[senderIndex].userId, locationInfo);
                }
            }
        }

        @Override
        public final void onLocationV13(int userId, LocationInfo locationInfo) {
            if(owner.callData == null) {
                // already cleaned up
                Debug.debug2(2, "CI[", logTag, "]: Drop locationV13Ind on invalid call");
            } else if(!locationInfo.isValidPoint()) {
                Debug.debug5(2, "CI[", logTag, "]: Drop invalid locationV13=", locationInfo.valid,
                    " for uid=", userId);
            } else {
                if(userId > 0 && owner.callObserver != null) {
                    Debug.debug7(96, "CI[", logTag, "]: uid=", userId, ", location=",
                        locationInfo.latitude , " x ",  locationInfo.longitude);
                    owner.callObserver.location(userId, locationInfo);
                }
            }
        }

        @Override
        public final void onSecureState(boolean secureState) {
            owner.callbacks.onSecureStateChanged(secureState);
        }

        @Override
        public final void onEmergencyState(EmergencyState emergencyState, int listVersion, int[] participantIndices) {
            if(owner.callData == null) {
                // already cleaned up
                Debug.debug2(2, "CI[", logTag, "]: Drop emergencyStateInd on invalid call");
            } else {
                boolean notify = (emergencyState == EmergencyState.EMERGENCY) != owner.callData.emergency;
                owner.callData.emergency = (emergencyState == EmergencyState.EMERGENCY);
                Debug.debug5(8, "CI[", logTag, "]: EmergencyStateInd: emergency=",
                        owner.callData.emergency, ", change=", notify);

                int count = 0;

                if(owner.callData.emergency) {
                    count = participantIndices != null ? participantIndices.length : 0;
                    Debug.debug5(8, "CI[", logTag, "]: Emergency active: ", count,
                            " users in emergency state, version=", listVersion);

                    if(notify && owner.callObserver != null) {
                        owner.logEmergencyStart();
                        owner.callObserver.emergencyCall(owner.callData.recording);
                    }
                    if(participantIndices != null) {
                        processEmergencyIndices(listVersion, participantIndices);
                    }
                } else {
                    Debug.debug2(2, "CI[", logTag, "]: Emergency canceled");

                    boolean clearFlag = false;
                    if(owner.callData.participants != null) {
                        for(int i = 0; i < owner.callData.participants.length; i++) {
                            if(owner.callData.participants[i].isEmergency) {
                                clearFlag = true;
                            }
                            owner.callData.participants[i].isEmergency = false;
                        }
                    }
                    if(notify && owner.callObserver != null) {
                        owner.emergencyCancelPending = false;
                        owner.logEmergencyCancel();
                        owner.callObserver.emergencyCancel();
                    }
                    // update is sent only when a participant flag was actually cleared.
                    if(clearFlag && owner.callObserver != null) {
                        owner.callObserver.update();
                    }
                }
            }
        }

        @Override
        public final void onEmergencyStateV13(EmergencyState emergencyState, int listVersion, int[] uids) {
            if(owner.callData == null) {
                // already cleaned up
                Debug.debug2(2, "CI[", logTag, "]: Drop emergencyStateV13Ind on invalid call");
            } else {
                boolean notify = (emergencyState == EmergencyState.EMERGENCY) != owner.callData.emergency;
                owner.callData.emergency = (emergencyState == EmergencyState.EMERGENCY);
                Debug.debug5(8, "CI[", logTag, "]: EmergencyStateInd: emergency=",
                        owner.callData.emergency, ", change=", notify);

                int count = 0;

                if(owner.callData.emergency) {
                    count = uids != null ? uids.length : 0;
                    Debug.debug5(8, "CI[", logTag, "]: Emergency active: ", count,
                            " users in emergency state, version=", listVersion);

                    if(notify && owner.callObserver != null) {
                        owner.logEmergencyStart();
                        owner.callObserver.emergencyCall(owner.callData.recording);
                    }
                    if(uids != null) {
                        processEmergencyUserIds(listVersion, uids);
                    }
                } else {
                    Debug.debug2(2, "CI[", logTag, "]: Emergency canceled");

                    boolean clearFlag = false;
                    if(owner.callData.participants != null) {
                        for(int i = 0; i < owner.callData.participants.length; i++) {
                            if(owner.callData.participants[i].isEmergency) {
                                clearFlag = true;
                            }
                            owner.callData.participants[i].isEmergency = false;
                        }
                    }
                    if(notify && owner.callObserver != null) {
                        owner.emergencyCancelPending = false;
                        owner.logEmergencyCancel();
                        owner.callObserver.emergencyCancel();
                    }
                    if(clearFlag && owner.callObserver != null) {
                        owner.callObserver.update();
                    }
                }
            }
        }

        @Override
        public final boolean onMediaSetup(ConnectionParams params, int currentChannelSeqNum, String username) {
            // Media setup runs only while the data plane is stopped; a repeat while it runs
            // returns true without changes. Media types 0 and 2 are accepted and any other returns
            // false.
            if (!owner.dataProtocol.isRunning()) {
                owner.mediaParams = params;
                owner.initialSeqNum = currentChannelSeqNum;

                if ((params.mediaType != 0) &&
                    (params.mediaType != 2)) {
                    Debug.debug3(2, "CI[", logTag,
                        "]: Unsupported media type received: ", params.mediaType);
                    return false;
                } else if (params.mediaType == 2 ||
                                (owner.voicePrivacy != null && owner.voicePrivacy.getVoicePrivacyVersion()
                                >= 3)) {

                    if( owner.voicePrivacy == null ) {
                        Debug.debug2(1, "CI[", logTag, "]: Tried to start secure call " +
                            "with no VP layer");
                        return false;
                    }

                    owner.voicePrivacy.setKey(owner.index, params.key, params.nonce, currentChannelSeqNum);
                }

                if (params.mediaType == 2) {
                    Debug.debug2(4, "CI[", logTag, "]: This is a secure call");
                    if (owner.callData != null) {
                        callData.groupCall = true;
                    }
                    owner.dataProtocol.setEncrypted(true);
                } else {
                    Debug.debug2(1, "CI[", logTag, "]: This is an insecure call");
                    owner.dataProtocol.setEncrypted(false);
                }

                // A new recording is opened per media setup, and its id goes into the data plane
                // start.
                if(owner.voiceRecorder != null) {
                    owner.recorderUuid = owner.voiceRecorder.startNewCall();
                }

                // The start method depends on the framing in place; only DataProtocolV2 takes the
                // user name.
                if(owner.dataProtocol instanceof DataProtocolV2) {
                    return ((DataProtocolV2)owner.dataProtocol).start(owner.callContext.protocolVersion(),
                            params, username, owner.processor.getFlags(), owner.processor.getCallId(),
                            owner.callContext.mediaFlags(), owner.callAnswerType, owner.recorderUuid);
                } else {
                    return ((SodDataPlane)owner.dataProtocol).start(owner.callContext.protocolVersion(),
                            params, owner.processor.getFlags(), owner.processor.getCallId(),
                            owner.callContext.mediaFlags(), owner.callAnswerType, owner.recorderUuid);
                }
            }

            return true;
        }

        @Override
        public final void onSeqNumUpdate(int clearTextSeqNum) {
            // Only changes seen while media runs are applied, and an unchanged number is ignored.
            if (owner.dataProtocol.isRunning() && (clearTextSeqNum != owner.initialSeqNum)) {
                Debug.debug3(8, "CI", logTag, "]: update dpInitialSeqNum=0x",
                        Integer.toHexString(clearTextSeqNum));

                owner.initialSeqNum = clearTextSeqNum;
                owner.voicePrivacy.updateInitialSeqNum(owner.index, clearTextSeqNum);
            }
        }

        @Override
        public final void onPlayTones(int[] tones) {
            if(owner.callData == null) {
                // already cleaned up
                Debug.debug2(2, "CI[", logTag, "]: Drop playToneCommands on invalid call");
            } else {
                if(owner.callObserver != null) {
                    owner.callObserver.playTones(tones);
                }
            }
        }

        @Override
        public final void onTxQuality(boolean nidChanged, VoiceQualityTxReport rpt, Vector reports) {
            if(owner.callData == null) {
                // already cleaned up
                Debug.debug2(2, "CI[", logTag, "]: Drop voiceQualityReport on invalid call");
            } else {
                if(nidChanged) {
                    // REQ_COUNT is the resend count plus one; for example, 0 resends logs 1
                    // request.
                    Debug.event("CALL_TX CALLID=%d COUNT=%d NETWORK=%s REQ_DELAY=%d REQ_COUNT=%d",
                            owner.getCallId(),
                            rpt.txVoicePacketCount,
                            NetworkType.getName(owner.network.getNetworkType()),
                            rpt.floorRequestDuration, rpt.floorRequestResendCount + 1);
                    logSignalReports(reports);
                }
                if (owner.callObserver != null) {
                    owner.callObserver.voiceQualityReport(rpt);
                }
            }
        }

        @Override
        public final void onRxQuality(boolean nidChanged, VoiceQualityRxReport rpt, Vector reports) {
            if(owner.callData == null) {
                // already cleaned up
                Debug.debug2(2, "CI[", logTag, "]: Drop voiceQualityReport on invalid call");
            } else {
                // Delays are logged only when the report marks them valid, and as 0 otherwise.
                if(nidChanged) {
                    Debug.event("CALL_RX CALLID=%d UID=%d COUNT=%d DROP=%d AVG=%d MAX=%d UNDERFLOW=%d " +
                                "NETWORK=%s VOLUME=%d%%",
                            owner.getCallId(),
                            owner.currentTalker != null ?
                                    owner.currentTalker.userId : 0,
                            rpt.packetCount, rpt.dropCount,
                            rpt.valid > 0 ? rpt.avgDelay : 0,
                            rpt.valid > 0 ? rpt.maxDelay : 0,
                            owner.voice.getUnderflowCount(owner.index),
                            NetworkType.getName(owner.network.getNetworkType()),
                            owner.voice.getVolume());
                    logSignalReports(reports);
                }
                if (owner.callObserver != null) {
                    owner.callObserver.voiceQualityReport(rpt);
                }
            }
        }

        @Override
        public final void onPrivateCallDropped(int dropReason, int callAnswerType, int txChannel) {
            // Saves a history entry for a private call that dropped, using end reason 12, missed
            // set, and duration 0. The originator is this user when txChannel matches the own id,
            // and otherwise a contact when one is found.
            owner.logCallEnd(12, dropReason);

            CallHistEntry entry = new CallHistEntry();
            entry.callid = owner.getCallId();
            entry.timestamp = (System.currentTimeMillis() / 1000);
            entry.callType = 0;
            entry.callAnswerType = callAnswerType;
            entry.missed = true;
            if(txChannel == owner.ownUserId) {
                entry.mobileOriginated = true;
                entry.originator = new CallHistEntry.Participant(owner.ownUserId, owner.ownName,
                    owner.ownFirstName, owner.ownLastName);
            } else {
                entry.mobileOriginated = false;
                ContactList.Entry contact = owner.contacts != null ?
                    owner.contacts.getEntryByUid(txChannel) : null;
                if(null != contact) {
                    entry.originator = new CallHistEntry.Participant(contact.id,
                        contact.username, contact.firstName, contact.lastName);
                }
            }

            entry.endReason = 12;
            entry.duration = 0;

            owner.callbacks.saveCallHistory(entry);
        }

        @Override
        public final void onGroupCallDropped(int dropReason, int txChannel, int gid) {
            // Saves a history entry for a dropped group call with end reason 12. The originator is
            // looked up in the current member list when it belongs to gid, else in the cache's
            // list for gid, then in contacts.
            owner.logCallEnd(12, dropReason);

            CallHistEntry entry = new CallHistEntry();
            entry.callid = owner.getCallId();
            entry.timestamp = (System.currentTimeMillis() / 1000);
            entry.callType = 1;
            entry.callAnswerType = 0;
            entry.missed = false;
            String groupName = null;
            GroupList.Entry group = owner.groups != null ?
                    owner.groups.getEntryByGid(gid) : null;
            if(null != group) {
                groupName = group.name;
            }
            // Customer and department ids are -1, the group name is null if the group is unknown.
            entry.groupInfo = new CallHistEntry.GroupInfo(gid, groupName, -1, null, -1, null);
            if(txChannel == owner.ownUserId) {
                entry.mobileOriginated = true;
                entry.originator = new CallHistEntry.Participant(owner.ownUserId, owner.ownName,
                        owner.ownFirstName, owner.ownLastName);
            } else {
                entry.mobileOriginated = false;
                GroupMemberList blist = owner.groupMembers;
                if( (blist == null) || (blist.id != gid)) {
                    blist = owner.listManager.getMemberList(gid);
                }

                GroupMemberList.Entry m = blist != null ?
                        blist.getEntryByUserId(txChannel) : null;
                if(null != m) {
                    entry.originator = new CallHistEntry.Participant(m.userId,
                            m.username, m.firstName, m.lastName);
                } else {
                    ContactList.Entry contact = owner.contacts != null ?
                            owner.contacts.getEntryByUid(txChannel) : null;
                    if(null != contact) {
                        entry.originator = new CallHistEntry.Participant(contact.id,
                                contact.username, contact.firstName, contact.lastName);
                    }
                }
            }

            entry.endReason = 12;
            entry.duration = 0;

            owner.callbacks.saveCallHistory(entry);
        }
    }

    public final class GroupListListener implements ListCache.Listener {
        /**
         * The enclosing session that list events update.
         */
        private CallSession2 owner;

        private GroupListListener() {
            owner = CallSession2.this;
        }

        @Override
        public final void onError(int status, int listType, int id) {
            // Only member list (type 3) failures for the current call's group are handled. Status
            // 4 turns the call into a self-only call like a large group. Statuses 0, 1 and 3 feed
            // an empty member list through onListLoaded, so the call can still start.
            if( (listType == 3) && (owner.callData != null) && (id > 0) &&
                    (id == owner.callData.dropReason)) {
                GroupList.Entry gentry = owner.groups != null ? owner.groups.getEntryByGid(id) : null;
                if(status == 4) {
                    DepartmentList.Department department = (gentry != null) && (owner.groups.departmentList != null) ?
                            owner.groups.departmentList.getDepartment(gentry.dId) : null;
                    CallHistEntry.GroupInfo info;
                    if(gentry != null) {
                        if(department != null) {
                            info = new CallHistEntry.GroupInfo(id, gentry.name, department.customerId,
                                department.customerName, department.dId, department.name);
                        } else {
                            info = new CallHistEntry.GroupInfo(id, gentry.name, 0,
                                    gentry.customer, gentry.dId, null);
                        }
                    } else {
                        info = new CallHistEntry.GroupInfo(id, "Unknown", 0, null, 0, null);
                    }

                    Debug.debug3(2, "CI[", logTag, "]: LCO: Failed to fetch call list, large group, gid=", id);
                    owner.setupGroupParticipants(info);

                    // Starts the call only once the server side is ready: mobile-terminated and
                    // connected, or after attachCallData set dataReady.
                    if((!owner.callData.muted && (owner.processor.getState() == CallProcState.CONNECTED)) || owner.dataReady) {
                        owner.doPendingUpdates();
                    } else {
                        Debug.debug2(2, "CI[", logTag, "]: waiting for server, don't call doPendingUpdates");
                    }
                } else if( (status == 0) || (status == 1) ||
                        (status == 3)) {
                    Debug.debug5(2, "CI[", logTag, "]: LCO: asyncStatusInd: Fail to fetch call list: ",
                            id, ", status=", status);
                    // create an empty list
                    GroupMemberList list = new GroupMemberList();
                    list.id = id;
                    list.name = gentry != null ? gentry.name : "Unknown";
                    list.dirtyState = 0;
                    onListLoaded(list);
                }
            }
        }

        @Override
        public final void onStateChanged(int newState) {
            // don't care
        }

        @Override
       public final void onListLoaded(com.milalia.eptt.core.common.List listdata) {
            int callWaitList = owner.callData != null ? owner.callData.dropReason : -1;
            // The version of the loaded list, used in the duplicate check below.
            int listId = listdata.version;

            Debug.debug5(64, "CI[", logTag, "]: ListData: ", Debug.beSensitive(listdata.name),
                ", callWaitList=", callWaitList);

            if(listdata.type == 0) {
                owner.contacts = (ContactList)listdata;
                if(pendingInviteUids != null) {
                    Debug.debug2(8, "CI[", owner.logTag, "]: reprocess invite");
                    int answer = owner.pendingInviteAnswer;
                    int[] uids = pendingInviteUids;
                    int caller = pendingInviteOriginator;
                    boolean pendingFlag = pendingInviteFlag;
                    boolean reInvite = pendingInviteReinvite;

                    owner.pendingInviteAnswer = 0;
                    pendingInviteUids = null;
                    pendingInviteOriginator = -1;
                    pendingInviteFlag = false;
                    pendingInviteReinvite = false;

                    // The parked invite is replayed with the loaded list's version so that its
                    // version check passes, and doPendingUpdates then starts the call.
                    onInvite(reInvite, answer, caller, listdata.version, uids, null, null, pendingFlag);

                    doPendingUpdates();
                }
            } else if(listdata.type == 1) {
                owner.groups = (GroupList)listdata;
                if( (owner.callData != null) && owner.callData.answered && (callWaitList > 0)) {
                    GroupList.Entry gentry = owner.groups.getEntryByGid(callWaitList);

                    if(gentry != null) {
                        DepartmentList.Department department = owner.groups.departmentList != null ?
                            owner.groups.departmentList.getDepartment(gentry.dId) : null;

                        CallHistEntry.GroupInfo info;

                        if(department != null) {
                            info = new CallHistEntry.GroupInfo(callWaitList, gentry.name,
                                department.customerId, department.customerName, department.dId, department.name);
                        } else {
                            info = new CallHistEntry.GroupInfo(callWaitList, gentry.name, 0,
                                    gentry.customer, gentry.dId, null);
                        }

                        owner.callData.callee = gentry.name;
                        if(owner.callData.histEntry != null) {
                            owner.callData.histEntry.groupInfo = info;
                        }

                        // did the group become large? convert to large group call
                        if(gentry.largeGroup && !owner.callData.held) {
                            Debug.debug2(8, "CI[", owner.logTag, "]: convert to large group call");
                            owner.callData.held = true;

                            if(owner.callData.participants == null || owner.callData.histEntry == null) {
                                owner.setupGroupParticipants(info);
                            }

                            if((!owner.callData.muted && (owner.processor.getState() == CallProcState.CONNECTED))
                            || owner.dataReady) {
                                owner.doPendingUpdates();
                            }
                        }
                    }
                }

            } else {
                // member list
                if((callWaitList > 0) && (((GroupMemberList)listdata).id == callWaitList)) {
                    CallProcState state = owner.processor.getState();
                    // Member lists arriving after the processor stopped or began ending are
                    // ignored.
                    if( (state == CallProcState.STOPPED) || (state == CallProcState.BYE) ||
                            (state == CallProcState.CANCEL) ) {
                        Debug.debug3(32, "CI[", owner.logTag,
                            "]: CallProc state invalid for listData, drop it. state=", state);
                        return;
                    }

                    // The same list id and version is ignored when participants already exist, and
                    // used when they do not.
                    if( (owner.groupMembers != null) && (owner.groupMembers.id == callWaitList) &&
                        (owner.groupMembers.version == listId)) {
                        Debug.debug7(2, "CI[", owner.logTag, "]: ListData. Got same list ", callWaitList,
                            " and version ", listId, ". Drop this one? ", owner.callData.participants != null);
                        if(owner.callData.participants != null) {
                            return;
                        }
                    }

                    owner.groupMembers = (GroupMemberList)listdata;

                    // A list of type 2 is kept in groupMembers but not turned into participants.
                    if(listdata.type == 2) {
                        // list type 2 is kept but not turned into participants
                    } else {
                        owner.callData.callee = listdata.name;

                        GroupList.Entry g = owner.groups != null ? owner.groups.getEntryByGid(owner.groupMembers.id) : null;
                        DepartmentList.Department department = (g != null) && (owner.groups.departmentList != null) ?
                                owner.groups.departmentList.getDepartment(g.dId) : null;

                        // The group type goes into maxCalls, defaulting to 2 for an unknown group;
                        // escalateEmergency checks it.
                        owner.callData.maxCalls = g != null ? g.groupType : 2;
                        // -1 marks that this user's own entry has not been found yet in the list.
                        owner.callData.rxChannel = -1;

                        int count = owner.groupMembers.getEntryCount();
                        boolean reInvitePrivate = owner.callData.localEnded && owner.callData.txChannel > 0 &&
                                owner.callData.txChannel == owner.ownUserId;

                        if (reInvitePrivate) {
                            Debug.debug2(8, "CI[", owner.logTag,
                                "]: This is a re-invite for a call I started.");
                        }

                        owner.callData.histEntry = new CallHistEntry();
                        owner.callData.histEntry.callid = owner.getCallId();
                        owner.callData.histEntry.timestamp = (System.currentTimeMillis() / 1000);
                        owner.callData.histEntry.callType = 1;
                        owner.callData.histEntry.callAnswerType = 0;
                        owner.callData.histEntry.pttNetworkType = g != null ? g.networkType : 0;
                        owner.callData.histEntry.mobileOriginated = reInvitePrivate || owner.callData.muted;
                        owner.callData.histEntry.missed = false;
                        if (department != null) {
                            owner.callData.histEntry.groupInfo = new CallHistEntry.GroupInfo(callWaitList, g.name,
                                department.customerId, department.customerName, department.dId, department.name);
                        } else {
                            owner.callData.histEntry.groupInfo = new CallHistEntry.GroupInfo(callWaitList,
                                g != null ? g.name : listdata.name, 0,
                                    g != null ? g.customer : null, g != null ? g.dId : 0, null);
                        }
                        Participant[] p = new Participant[count];

                        int idx = 0;
                        GroupMemberList.GroupMemberListIterator iterator = owner.groupMembers.iterator();
                        while (iterator.hasNext()) {
                            GroupMemberList.Entry e = iterator.next();
                            p[idx] = new Participant();
                            Debug.debug7(32, "CI[", owner.logTag, "]: adding ", idx, ": ", e.username, ", id=", e.userId);
                            p[idx].index = idx;
                            p[idx].name = e.username;
                            p[idx].userId = e.userId;
                            p[idx].firstName = e.firstName;
                            p[idx].lastName = e.lastName;

                            // This user's own entry is flagged when recording is set and becomes
                            // rxChannel. Other entries copy their flag from the previous
                            // participant array, which stays in callData until the new array
                            // replaces it.
                            boolean setEmergency = false;
                            if (e.userId > 0 && e.userId == owner.ownUserId) {
                                if (owner.callData.recording) {
                                    Debug.debug2(8, "CI[", owner.logTag, "]: Setting myself in emergency state");
                                    p[idx].isEmergency = true;
                                    setEmergency = true;
                                }
                                owner.callData.rxChannel = idx;
                                owner.callData.queued = e.listenOnly;
                            }

                            p[idx].state = 1;
                            p[idx].listenOnly = e.listenOnly;
                            if (!setEmergency) {
                                p[idx].isEmergency = owner.isParticipantEmergency(e.userId);
                            }

                            // The entry matching txChannel is marked joined and recorded as the
                            // history originator.
                            if (owner.callData.txChannel > 0 && p[idx].userId == owner.callData.txChannel) {
                                Debug.debug3(32, "CI[", owner.logTag, "]: setting originator to be ",
                                    p[idx].name);
                                p[idx].state = 2;
                                owner.callData.histEntry.originator =
                                    new CallHistEntry.Participant(p[idx].userId, p[idx].name,
                                    p[idx].firstName, p[idx].lastName);
                                owner.recordParticipantHistory(p[idx]);
                            }

                            ++idx;
                        }

                        // add myself if the list does not contain me
                        if (owner.callData.rxChannel == -1) {
                            Debug.debug2(8, "CI[", owner.logTag, "]: Add myself to group list");
                            Participant[] p2 = new Participant[p.length + 1];
                            int i = 0;
                            for (i = 0; i < p.length; i++) {
                                p2[i] = p[i];
                            }

                            p2[i] = new Participant();
                            p2[i].index = i;
                            p2[i].name = owner.ownName;
                            p2[i].userId = owner.ownUserId;
                            p2[i].firstName = owner.ownFirstName;
                            p2[i].lastName = owner.ownLastName;
                            p2[i].state = 2;
                            if (owner.callData.recording) {
                                Debug.debug2(8, "CI[", owner.logTag, "]: Setting myself in emergency state");
                                p2[i].isEmergency = true;
                            }
                            owner.callData.rxChannel = i;

                            p = p2;
                        }

                        // for MT SCOCLAPG the originator goes first
                        if (owner.callData.dirty && p.length > 1) {
                            if (p[0].userId != owner.callData.txChannel) {
                                Debug.debug2(8, "CI[", owner.logTag,
                                        "]: Swap list order for MT SCOCLAPG");
                                Participant tmp = p[0];
                                p[0] = p[1];
                                p[0].index = 0;
                                p[1] = tmp;
                                p[1].index = 1;

                                // set rx channel acordingly
                                if (p[1].userId == owner.ownUserId) {
                                    owner.callData.rxChannel = 1;
                                } else {
                                    owner.callData.rxChannel = 0;
                                }
                            }
                        }
                        // The new array replaces the old one only after all flags were copied from
                        // it.
                        owner.callData.participants = p;

                        if((!owner.callData.muted && (owner.processor.getState() == CallProcState.CONNECTED)) || owner.dataReady) {
                            owner.doPendingUpdates();
                        } else {
                            Debug.debug2(2, "CI[", owner.logTag, "]: waiting for server, don't call doPendingUpdates");
                        }
                    }
                }
            }
        }
    }

    /**
     * Calls made by the session to the code that created it. changeState checks callbacks for
     * null, but most other paths call it directly.
     */
    interface CallCallbacks {
        boolean saveCallHistory(CallHistEntry entry);
        void onStateChanged(CallSession2 callInst, int state);
        void onSecureStateChanged(boolean security);
        void restartEmergency(int callId);
        void cancelEmergencyGroup(int dropReason);
        void onSupervisionFailure(CallSession2 callInst);
        void onCallDropped(int type, int callId);
        void syncLists();
        void onCallEnded(CallSession2 callInst, int reason, int detail);
        boolean blockGroup(int id);
    }
}
