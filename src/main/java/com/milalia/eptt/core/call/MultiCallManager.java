/*
 * Pools a fixed set of CallSession objects and moves each one between an idle list and an active
 * list as outgoing invites are answered and incoming invites arrive, while tracking a manager
 * state of 0 idle, 1 busy and 2 offline. Outgoing calls are built as CallData on the command
 * queue, sent through the signaling channel and parked in pendingInvites until a setup response or
 * cancel (matched by sequence) or an invite failure (matched by tag) resolves them. The inner
 * listener classes receive signaling, list, floor control, timer and session callbacks, and all of
 * them work on the same shared lists and state field. Every move between the two lists happens
 * while holding the activeCalls lock. An emergency group call that fails or is canceled is
 * restarted by a timer one second later, and again each second while the restart fails, until
 * cancelEmergencyCall clears its group id.
 */
package com.milalia.eptt.core.call;

import com.milalia.eptt.core.api.Call;
import com.milalia.eptt.core.api.CallManager;
import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.CallState;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.core.floor.FloorControl;
import com.milalia.eptt.core.lists.ListManager2;
import com.milalia.eptt.core.platform.CallHist;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Location;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.core.platform.Voice;
import com.milalia.eptt.core.platform.VoicePrivacy;
import com.milalia.eptt.core.signaling.CallInfo;
import com.milalia.eptt.core.signaling.CallOptions;
import com.milalia.eptt.core.signaling.CallTimers;
import com.milalia.eptt.core.signaling.SignalingChannel;
import com.milalia.eptt.core.signaling.SignalingConnection;
import com.milalia.eptt.core.queue.CommandQueue;

import java.util.Iterator;
import java.util.Vector;

/**
 * Call manager implementation supporting multiple simultaneous calls.
 *
 * Manages outgoing and incoming call initiation and termination and reports
 * call manager state changes to its observer.
 */
public final class MultiCallManager implements CallManager {

	/*
	 * Call Manager states: 0 online and idle, 1 calls in progress, 2 offline.
	 */
	private int state = 2;

	/**
	 * Commands posted here run the originate methods later, so their checks see the manager state
	 * at execution time rather than at the time of the request.
	 */
	private CommandQueue taskQueue;
	/**
	 * Consulted only for the recorder busy flag.
	 */
	private Voice voice;
	/**
	 * Schedules and cancels the emergency restart timer.
	 */
	private Util util;
	/**
	 * Checked for lower-layer state before each invite, and used to free every packet once it has
	 * been sent.
	 */
	private Network network;
	/**
	 * Asked for a group's member list before each group invite goes out.
	 */
	private ListManager2 listManager;
	/**
	 * Sends invites, which return a tag, as well as cancels and cancel responses, and stops invite
	 * retries once a setup response arrives.
	 */
	private SignalingChannel signaling;
	/**
	 * Builds every outgoing invite, cancel and cancel-response packet, reports registration state
	 * and protocol version, and delivers incoming invites to IncomingInviteListener.
	 */
	private CallTimers packetFactory;
	/**
	 * Receives finished history entries through CallEventListener.saveCallHistory.
	 */
	private CallHist callHistory;

	/**
	 * Set by registerObserver. The originate paths and invite handlers call it without a null
	 * check, so it has to be registered before calls start.
	 */
	private Observer observer = null;
	/**
	 * Set by setStateListener and also handed to each session as its call setup listener.
	 * Availability checks and state changes go through it without a null check.
	 */
	private CallStateListener stateListener = null;

	/**
	 * Filled in when the list manager reports a loaded list of type 0. The multi-contact
	 * originateAdhocCall refuses to run while it is null.
	 */
	private ContactList contactList;
	/**
	 * Filled in for list type 1. It is only used to look up messaging and blocked flags, and those
	 * lookups are skipped while it is null.
	 */
	private GroupList groupList;

	/**
	 * Contains the most recently missed call ID to avoid duplicate indications.
	 */
	private int lastMissedCallId = -1;

	/**
	 * Vector of call sessions that contains all free Call session instances.
	 */
	private final Vector<CallSession> idleCalls;

	/**
	 * Vector of call sessions that are in use.
	 */
	private final Vector<CallSession> activeCalls;

	/**
	 * Last call session.
	 */
	private CallSession lastCall = null;

	/**
	 * Allows emergency group calls (external PTT).
	 */
	private boolean externalPttAllowed = false;

	/**
	 * Invites that we have sent, waiting for call setup response or cancel.
	 */
	private final Vector<CallData> pendingInvites;

	/**
	 * Local user identification information, set by setIdentity.
	 */
	private int userId = 0; // User Id
	/**
	 * Copied into each session and into the originator of every outgoing CallData and history
	 * entry.
	 */
	private String username = null; // alias
	private String firstName = null; // first name
	private String lastName = null; // last name

	/** Outbound message sequence number. */
	private int sequence = 0;

	/**
	 * Reserved.
	 */
	private int reserved = 0;

	/* Floor control helper. */
	private FloorControl floorControl;

	/**
	 * CallSession associated with floor control.
	 */
	private CallSession floorCall = null;

	/**
	 * Invite obtained using FC.
	 */
	private CallData floorInvite = null;

	/** Delayed restart of the emergency call. */
	private EmergencyRestartTimer emergencyRestartTimer = new EmergencyRestartTimer();

	/** CallSession associated with emergency call. */
	private CallSession emergencyCall = null;

	/**
	 * Group id of the pending emergency call, zero or less when none.
	 */
	private int emergencyGroupId = -1;

	/**
	 * Constructs the call manager.
	 *
	 * @param numberOfCalls
	 *            - Number of call sessions
	 * @param queue
	 *            - Task queue (Command queue)
	 * @param utilities
	 *            - Util interface
	 * @param net
	 *            - Network interface
	 * @param voicePlatform
	 *            - Voice interface
	 * @param timers
	 *            - Call packet interface
	 * @param privacyFeature
	 *            - Voice privacy interface
	 * @param listManager
	 *            - List manager interface
	 * @param callHistory
	 *            - Call history
	 * @param signalingChannel
	 *            - Signaling channel
	 */
    public MultiCallManager(final int numberOfCalls, final CommandQueue queue,
                            final Util utilities, final Network net,
                            final Voice voicePlatform, final CallTimers timers,
                            final VoicePrivacy privacyFeature, final ListManager2 listManager,
                            final CallHist callHistory, final SignalingChannel signalingChannel) {

        // Register for signaling events
        taskQueue = queue;
        network = net;
        packetFactory = timers;
        this.callHistory = callHistory;
        voice = voicePlatform;

        util = utilities;
        signaling = signalingChannel;
        // Invite failures come back through this listener, which drops the matching pending invite
        // by its tag.
        signaling.setListener(new InviteFailureListener());
        this.listManager = listManager;
        // Incoming invites, setup responses and cancels reach the manager through the packet
        // interface rather than through the signaling channel.
        timers.setInviteListener(new IncomingInviteListener());
        // Loaded contact, group and group member lists arrive through this listener.
        this.listManager.addListListener(new ListLoadListener());

        // Create call sessions
        idleCalls = new Vector<CallSession>(numberOfCalls);
        // All three vectors are sized for numberOfCalls, the fixed pool size. Sessions are created
        // only in the loop below.
        activeCalls = new Vector<CallSession>(numberOfCalls);
        pendingInvites = new Vector<CallData>(numberOfCalls);
        // Each session keeps its index for life, so indexes run from 0 to numberOfCalls-1. With
        // numberOfCalls of 0, every adhoc originate that passes the network checks reports error
        // 35.
        for (int index = 0; index < numberOfCalls; index++) {
                    final CallSession callSession = new CallSession(index, queue, utilities,
                            net, voicePlatform, timers, privacyFeature,
                            listManager);
                    // Sessions report state changes, history entries and emergency restarts back
                    // to this manager through this listener.
                    callSession.setHistoryListener(new CallEventListener());
                    idleCalls.add(callSession);
        }

        // Floor control requests come back through FloorListener, which starts and drives the
        // floor call.
        floorControl = new FloorControl(utilities, new FloorListener());
    }

	/**
	 * Update registration information
	 *
	 * @param userId
	 * @param username
	 * @param firstName
	 * @param lastName
	 */
	public void setIdentity(final int userId, final String username,
			final String firstName, final String lastName) {
		// Stored here for the CallData and history entries that the originate methods build.
		this.userId = userId;
		this.username = username;
		this.firstName = firstName;
		this.lastName = lastName;

		CallSession[] snapshotIdleCalls;
		CallSession[] snapshotActiveCalls;
		// Both lists are copied under the activeCalls lock, which guards every move between them,
		// so each session appears in exactly one snapshot. The per-session calls then run without
		// holding the lock.
		synchronized (activeCalls) {
            snapshotIdleCalls = idleCalls.toArray(new CallSession[idleCalls.size()]);
            snapshotActiveCalls = activeCalls.toArray(new CallSession[activeCalls.size()]);
		}
		// Idle sessions are updated as well, so a session taken from the pool later already
		// carries the identity.
		for (final CallSession callSession : snapshotIdleCalls) {
			callSession.setLocalUser(userId, username, firstName, lastName);
		}
		for (final CallSession callSession : snapshotActiveCalls) {
			callSession.setLocalUser(userId, username, firstName, lastName);
		}
	}

	/**
	 * Set floor control mode on all call sessions
	 *
	 * @param mode
	 */
	public void setPriority(final int mode) {
		// The mode is passed unchanged to setFloorMode on every pooled session, idle or active.
		CallSession[] snapshotIdleCalls;
		CallSession[] snapshotActiveCalls;
		synchronized (activeCalls) {
            snapshotIdleCalls = idleCalls.toArray(new CallSession[idleCalls.size()]);
            snapshotActiveCalls = activeCalls.toArray(new CallSession[activeCalls.size()]);
		}
		for (final CallSession callSession : snapshotIdleCalls) {
			callSession.setFloorMode(mode);
		}
		for (final CallSession callSession : snapshotActiveCalls) {
			callSession.setFloorMode(mode);
		}
	}

	/**
	 * Moves the manager from 1 back to 0 only when no session is active and no sent invite is
	 * still waiting, so an unanswered invite keeps the state busy. It does nothing in state 0 or
	 * 2, so an offline manager stays offline. It is used after an invite fails or is canceled.
	 */
	private void returnToIdleWhenNothingPending() {
		if (activeCalls.size() == 0 && pendingInvites.size() == 0) {
			if (state == 1) {
				state = 0;
				if (observer != null) {
					observer.stateChange(state);
				}
				// Both the observer and the state listener hear the change.
				stateListener.onStateChanged(state);
			}
		}
	}

	/**
	 * Allow emergency group calls
	 *
	 * @param allowed
	 */
	public void setExternalPttAllowed(final boolean allowed) {
		// Checked when an emergency group call is requested. A false value makes
		// originateGroupCall report error 49.
		this.externalPttAllowed = allowed;
	}

	/**
	 * Set 'manager' scope observer
	 *
	 * @param observer
	 */
	@Override
	public void registerObserver(final Observer observer) {
		// The observer is stored here and also pushed into every session, so that sessions can
		// report manager-level events themselves.
		this.observer = observer;
		CallSession[] snapshotIdleCalls;
		CallSession[] snapshotActiveCalls;
		synchronized (activeCalls) {
            snapshotIdleCalls = idleCalls.toArray(new CallSession[idleCalls.size()]);
            snapshotActiveCalls = activeCalls.toArray(new CallSession[activeCalls.size()]);
		}
		for (final CallSession callSession : snapshotIdleCalls) {
			callSession.setManagerObserver(observer);
		}
		for (final CallSession callSession : snapshotActiveCalls) {
			callSession.setManagerObserver(observer);
		}
	}

	public void setStateListener(final CallStateListener listener) {
		// The same listener serves as this manager's state listener and as each session's call
		// setup listener.
		this.stateListener = listener;
		CallSession[] snapshotIdleCalls;
		CallSession[] snapshotActiveCalls;
		synchronized (activeCalls) {
            snapshotIdleCalls = idleCalls.toArray(new CallSession[idleCalls.size()]);
            snapshotActiveCalls = activeCalls.toArray(new CallSession[activeCalls.size()]);
		}
		for (final CallSession callSession : snapshotIdleCalls) {
			callSession.setCallSetupListener(listener);
		}
		for (final CallSession callSession : snapshotActiveCalls) {
			callSession.setCallSetupListener(listener);
		}
	}

	/**
	 * Notify all call sessions on the latest location update
	 *
	 * @param location
	 */
	public void onLocationUpdate(final Location location) {
		// Idle sessions receive the location as well as active ones.
		CallSession[] idleCallsSnapshot;
		CallSession[] activeCallsSnapshot;
		synchronized (activeCalls) {
            idleCallsSnapshot = idleCalls.toArray(new CallSession[idleCalls.size()]);
            activeCallsSnapshot = activeCalls.toArray(new CallSession[activeCalls.size()]);
		}
		for (final CallSession callSession : idleCallsSnapshot) {
			callSession.updateLocation(location);
		}
		for (final CallSession callSession : activeCallsSnapshot) {
			callSession.updateLocation(location);
		}
	}

	/**
	 * Returns true when any active session reports isFloorAvailable. Idle sessions are not
	 * consulted, and an empty active list gives false. onVoiceModeChanged uses this to decide
	 * whether to withdraw the PTT flag.
	 */
	public boolean hasBusyCall() {
		boolean busy = false;
		CallSession[] activeCallsSnapshot;
		synchronized (activeCalls) {
            activeCallsSnapshot = activeCalls.toArray(new CallSession[activeCalls.size()]);
		}
		for (final CallSession callSession : activeCallsSnapshot) {
			busy |= callSession.isFloorAvailable();
		}
		return busy;
	}

	/**
	 * Returns true only when every pooled session, idle and active, reports isFloorBusy. A single
	 * session that does not makes the result false, and an empty pool gives true.
	 */
	public boolean allCallsReady() {
		boolean ready = true;
		CallSession[] idleCallsSnapshot;
		CallSession[] activeCallsSnapshot;
		synchronized (activeCalls) {
            idleCallsSnapshot = idleCalls.toArray(new CallSession[idleCalls.size()]);
            activeCallsSnapshot = activeCalls.toArray(new CallSession[activeCalls.size()]);
		}
		for (final CallSession callSession : idleCallsSnapshot) {
			if (!callSession.isFloorBusy()) {
				ready = false;
			}
		}
		for (final CallSession callSession : activeCallsSnapshot) {
			if (!callSession.isFloorBusy()) {
				ready = false;
			}
		}
		return ready;
	}

	/**
	 * Reset all call sessions
	 */
	public void reset() {
		// Releases every session and restarts the outbound sequence at 0. A busy state drops back
		// to 0, but an offline state of 2 is left alone, and only the observer hears the change.
		CallSession[] idleCallsSnapshot;
		CallSession[] activeCallsSnapshot;
		synchronized (activeCalls) {
            idleCallsSnapshot = idleCalls.toArray(new CallSession[idleCalls.size()]);
            activeCallsSnapshot = activeCalls.toArray(new CallSession[activeCalls.size()]);
		}
		for (final CallSession idleCall : idleCallsSnapshot) {
			idleCall.releaseCall();
		}
		for (final CallSession activeCall : activeCallsSnapshot) {
			activeCall.releaseCall();
		}

		// The next invite will carry sequence 0 again.
		sequence = 0;
		if (state == 1) {
			state = 0;
			if (observer != null) {
                observer.stateChange(state);
            }
		}
	}

	@Override
	public int getState() {
		// Returns 0 for idle, 1 for busy and 2 for offline, as set by start, goOffline, reset and
		// the call paths.
		return state;
	}

	/**
	 * Looks up an active call session by its index
	 */
	@Override
	public Call getCall(final int index) {
		// Only active sessions are searched, by their fixed pool index. An index that belongs to
		// an idle session, or that lies outside the pool, returns null.
		CallSession[] activeCallsSnapshot;
		synchronized (activeCalls) {
            activeCallsSnapshot = activeCalls.toArray(new CallSession[activeCalls.size()]);
		}
		for (final CallSession callSession : activeCallsSnapshot) {
			if (callSession.getIndex() == index) {
                return callSession;
            }
		}
		return null;
	}

	/** Going online. Start all call sessions. */
	public void start() {
		// Going online sets state 1 if any session is still active and 0 otherwise. The observer
		// is told before any session is started.
		Debug.debug0(8, "CMI: online");
		CallSession[] idleCallsSnapshot;
		CallSession[] activeCallsSnapshot;
		synchronized (activeCalls) {
            idleCallsSnapshot = idleCalls.toArray(new CallSession[idleCalls.size()]);
            activeCallsSnapshot = activeCalls.toArray(new CallSession[activeCalls.size()]);
		}

		// Notify the observer about state change
		if (activeCallsSnapshot.length > 0) {
			state = 1;
			if (observer != null) {
                observer.stateChange(state);
            }
		} else {
			state = 0;
			if (observer != null) {
                observer.stateChange(state);
            }
		}

		for (final CallSession callSession : idleCallsSnapshot) {
			callSession.startSession();
		}
		for (final CallSession callSession : activeCallsSnapshot) {
			callSession.startSession();
		}
	}

	/** Going offline. Stop all call sessions. */
	public void goOffline() {
		// The offline state is set and reported before the sessions are suspended, so invites
		// handled afterwards are refused by the state checks. Sessions stay in whichever list they
		// are already in.
		Debug.debug0(8, "CMI: offline");
		state = 2;
		if (observer != null) {
            observer.stateChange(state);
        }
		CallSession[] idleCallsSnapshot;
		CallSession[] activeCallsSnapshot;
		synchronized (activeCalls) {
            idleCallsSnapshot = idleCalls.toArray(new CallSession[idleCalls.size()]);
            activeCallsSnapshot = activeCalls.toArray(new CallSession[activeCalls.size()]);
		}
		for (final CallSession callSession : idleCallsSnapshot) {
			callSession.suspendSession();
		}
		for (final CallSession callSession : activeCallsSnapshot) {
			callSession.suspendSession();
		}
	}

	/** Lower layer came up. Notify all call sessions. */
	public void onLowerLayerUp() {
		// Each pooled session, idle or active, gets resumeSession. The manager state is not
		// changed here.
		Debug.debug0(8, "CMI: lowerLayerUp");
		CallSession[] idleCallsSnapshot;
		CallSession[] activeCallsSnapshot;
		synchronized (activeCalls) {
            idleCallsSnapshot = idleCalls.toArray(new CallSession[idleCalls.size()]);
            activeCallsSnapshot = activeCalls.toArray(new CallSession[activeCalls.size()]);
		}
		for (final CallSession callSession : idleCallsSnapshot) {
			callSession.resumeSession();
		}
		for (final CallSession callSession : activeCallsSnapshot) {
			callSession.resumeSession();
		}
	}

	/** Lower layer went down. Notify all call sessions. */
	public void onLowerLayerDown() {
		// Each pooled session gets activateSession and the manager state is left unchanged. The
		// originate methods check network.isLowerLayerUp themselves.
		Debug.debug0(8, "CMI: lowerLayerDown");
		CallSession[] idleCallsSnapshot;
		CallSession[] activeCallsSnapshot;
		synchronized (activeCalls) {
            idleCallsSnapshot = idleCalls.toArray(new CallSession[idleCalls.size()]);
            activeCallsSnapshot = activeCalls.toArray(new CallSession[activeCalls.size()]);
		}
		for (final CallSession callSession : idleCallsSnapshot) {
			callSession.activateSession();
		}
		for (final CallSession callSession : activeCallsSnapshot) {
			callSession.activateSession();
		}
	}

	/**
	 * Access method for floor control.
	 *
	 * @return FloorControl instance
	 */
	public FloorControl getFloorControl() {
	    // Returns the instance created in the constructor. Its listener drives floorInvite and
	    // floorCall.
	    return floorControl;
    }

	/**
	 * Returns the call ids of all active call sessions
	 *
	 * @return array of call ids, or null when there are no active calls
	 */
	public int[] getActiveCallIds() {
		CallSession[] activeCallsSnapshot;
		synchronized (activeCalls) {
            activeCallsSnapshot = activeCalls.toArray(new CallSession[activeCalls.size()]);
		}

		// An empty active list yields null rather than an empty array, so callers must check for
		// null.
		if (activeCallsSnapshot.length == 0) {
			return null;
		}

		// Each slot holds the getSessionStatus value of one active session, which is the same
		// value findActiveCall compares against incoming call ids.
		final int[] callStatus = new int[activeCallsSnapshot.length];
		Debug.debug2(8, "CMI: ", activeCalls.size(), " active calls");
		for (int i = 0; i < activeCallsSnapshot.length; i++) {
			callStatus[i] = activeCallsSnapshot[i].getSessionStatus();
		}

		return callStatus;
	}

	/** Force all active calls to end */
	public void endAllCalls() {
		// Each active session is asked to end with reason 12. Sessions are not moved here; they
		// stay in the active list until a state callback of 0 reaches CallEventListener, which
		// returns them to the pool.
		Debug.debug0(8, "CMI: endAllCalls");
		CallSession[] activeCallsSnapshot;
		synchronized (activeCalls) {
            activeCallsSnapshot = activeCalls.toArray(new CallSession[activeCalls.size()]);
		}
		for (int i = 0; i < activeCallsSnapshot.length; i++) {
			Debug.debug2(8, "CMI: endCall[", i, "]");
			activeCallsSnapshot[i].endCall(12);
		}
	}

	/**
	 * Overridden methods from CallManager
	 */

	@Override
	public void originateAdhocCall(final ContactList.Entry[] entries) {
		// All the work runs later on the command queue. The caller gets no result, and every
		// failure is reported through observer.error instead.
		taskQueue.post(new CommandQueue.Command() {
            @Override
            public void execute() {
				Debug.debug1(8, "CMI: startAdhocCall count=", entries.length);

                // Rejected with error 19 while offline (state 2) or while the network's lower
                // layer is down.
                if (state == 2 || !network.isLowerLayerUp(false)) {
					Debug.debug0(2, "CMI: Cannot do invite when network offline");
					observer.error(-1, 19, null);
					return;
				}

				// A registration state of 65535 is treated as unregistered and rejected with the
				// same error.
				if (packetFactory.getRegistrationState() == 65535) {
					Debug.debug0(2, "CMI: Cannot do invite when unregistered");
					observer.error(-1, 19, null);
					return;
				}

				// Checked without the lock. The session itself is taken later, by takeFreeCall,
				// when the setup response arrives.
				if (idleCalls.size() == 0) {
					observer.error(-1, 35, "No free calls or pending MO call");
					return;
				}

				if (contactList == null) {
					Debug.debug0(1, "CMI: contact list null");
					observer.error(-1,
							15, "No contact list");
					return;
				}

				// Verify we have valid participants
                if (entries.length > 127) {
                    // At most 127 contacts are accepted. A request with 128 or more is refused
                    // before anything is built.
                    Debug.debug0(1, "CMI: too many contacts");
                    observer.error(-1, 15, "Too many contacts");
                    return;
                }

				// Create call data
				final CallData pendingCall = new CallData();
				// Slot 0 holds the local user and slots 1 to n hold the contacts. For example, 3
				// entries give 4 participants, while the history and ids arrays hold just the 3
				// contacts.
				pendingCall.participants = new Participant[entries.length + 1];
				pendingCall.mobileOriginated = true;
				pendingCall.callName = "Adhoc";
				pendingCall.originatorId = userId;
				pendingCall.originatorName = username;
				// The history timestamp is stored in whole seconds since the epoch.
				pendingCall.history = new CallHistEntry();
				pendingCall.history.timestamp = System.currentTimeMillis() / 1000L;
				pendingCall.history.callType = 0;
				pendingCall.history.mobileOriginated = true;
				pendingCall.history.missed = false;

				pendingCall.history.originator = new CallHistEntry.Participant();
				pendingCall.history.originator.userId = userId;
				pendingCall.history.originator.username = username;
				pendingCall.history.originator.firstName = firstName;
				pendingCall.history.originator.lastName = lastName;

				pendingCall.history.participants = new CallHistEntry.Participant[entries.length];

				// Send invite
				final int ids[] = new int[entries.length];
				// The index variable walks the participants array one slot ahead of i, which walks
				// entries, history and ids.
				int index = 1;
				pendingCall.participants[0] = new Participant();
				pendingCall.participants[0].index = 0;
				pendingCall.participants[0].name = username;
				pendingCall.participants[0].userId = userId;
				pendingCall.participants[0].firstName = firstName;
				pendingCall.participants[0].lastName = lastName;
				// The local slot gets state 2 and each contact slot gets state 1, and localIndex
				// points back at slot 0.
				pendingCall.participants[0].state = 2;
				pendingCall.localIndex = 0;
				for (int i = 0; i < entries.length; i++) {
					// Each contact must be found in the loaded contact list. The first one that is
					// missing aborts the whole call with error 15 before anything is sent, so no
					// pending invite is left behind.
					final int contactIndex = contactList.getIndex(entries[i].id);
					if (contactIndex < 0) {
						Debug.debug2(1, "CMI: Could not find contact ", entries[i].username, " in contact list");
						observer.error(-1, 15,
								new StringBuilder("Could not find contact: ").append(entries[i].username).toString());
						return;
					}

					final ContactList.Entry entry = contactList.getEntry(contactIndex);

					// Messaging is turned on for the call if any single contact has rxMessages
					// set.
					if (entry.rxMessages) {
                        pendingCall.messaging = true;
                    }

					pendingCall.participants[index] = new Participant();
					pendingCall.participants[index].index = index;
					pendingCall.participants[index].name = entry.username;
					pendingCall.participants[index].userId = entry.id;
					pendingCall.participants[index].firstName = entry.firstName;
					pendingCall.participants[index].lastName = entry.lastName;
					pendingCall.participants[index].state = 1;

					pendingCall.history.participants[i] = new CallHistEntry.Participant();
					pendingCall.history.participants[i].username = entry.username;
					pendingCall.history.participants[i].userId = entry.id;
					pendingCall.history.participants[i].firstName = entry.firstName;
					pendingCall.history.participants[i].lastName = entry.lastName;
					pendingCall.history.participants[i].phoneNumber = entry.phoneNumber;
					// The invite carries contact list positions, not user ids, together with
					// contactList.version.
					ids[i] = contactIndex;
					index++;
				}

				// Send out invite
				final Packet packet = packetFactory.createAdhocInvite(sequence, 0, contactList.version, ids);
				if (packet == null) {
					observer.error(-1, 18, "null packet");
					return;
				}

				pendingCall.sequence = sequence;
				// The returned tag is how onInviteFailed finds this invite later. Setup responses
				// and cancels match it by sequence instead.
				pendingCall.inviteTag = signaling.sendInvite(packet);
				network.freePacket(packet);
				// The invite stays parked here until a setup response, a cancel or an invite
				// failure removes it.
				synchronized(pendingInvites) {
					pendingInvites.add(pendingCall);
				}
				// The sequence wraps within 0 to 255, so the invite after 255 uses 0.
				sequence = (sequence+1)%256;

				// Only an idle manager becomes busy here; a busy one simply stays busy.
				if (state == 0) {
					state = 1;
					if (observer != null) {
                        observer.stateChange(state);
                    }
					stateListener.onStateChanged(state);
				}
			}
		});
	}

	@Override
	public void originateAdhocCall(final int callOptions, final int userId, final String username) {
		// Uses the same queueing and checks as the contact-list variant, but the callee is a
		// single user given by id and name, and no contact list is needed.
		taskQueue.post(new CommandQueue.Command() {
            @Override
            public void execute() {
				Debug.debug5(32, "CMI: startAdhocCall type=", callOptions, ", userId=",
						userId, ", username=",	username);

                if (state == 2 || !network.isLowerLayerUp(false)) {
					Debug.debug0(2, "CMI: Cannot do invite when network offline");
					observer.error(-1, 19, null);
					return;
				}

				if (packetFactory.getRegistrationState() == 65535) {
					Debug.debug0(2, "CMI: Cannot do invite when unregistered");
					observer.error(-1, 19, null);
					return;
				}

				if (idleCalls.size() == 0) {
					observer.error(-1, 35, "No free calls or pending MO call");
					return;
				}

				// Create call data
				final CallData pendingCall = new CallData();
				pendingCall.callType = callOptions;
				pendingCall.mobileOriginated = true;
				pendingCall.callName = "Adhoc";
				// The userId and username parameters hide the fields, so the local identity is
				// read through MultiCallManager.this.
				pendingCall.originatorId = MultiCallManager.this.userId;
				pendingCall.originatorName = MultiCallManager.this.username;

				pendingCall.participants = new Participant[2];
				pendingCall.participants[0] = new Participant();
				pendingCall.participants[0].index = 0;
				pendingCall.participants[0].name = MultiCallManager.this.username;
				pendingCall.participants[0].userId = MultiCallManager.this.userId;
				pendingCall.participants[0].firstName = MultiCallManager.this.firstName;
				pendingCall.participants[0].lastName = MultiCallManager.this.lastName;
				pendingCall.participants[0].state = 2;
				pendingCall.localIndex = 0;
				pendingCall.participants[1] = new Participant();
				pendingCall.participants[1].index = 1;
				pendingCall.participants[1].name = username;
				pendingCall.participants[1].userId = userId;
				// Nothing is known of the callee beyond id and name, so the first and last names
				// are empty.
				pendingCall.participants[1].firstName = "";
				pendingCall.participants[1].lastName = "";
				pendingCall.participants[1].state = 1;

				pendingCall.history = new CallHistEntry();
				pendingCall.history.timestamp = System.currentTimeMillis() / 1000L;
				// The history entry records callType 0 whatever callOptions was passed.
				pendingCall.history.callType = 0;
				pendingCall.history.mobileOriginated = true;
				pendingCall.history.missed = false;

				pendingCall.history.originator = new CallHistEntry.Participant();
				pendingCall.history.originator.userId = MultiCallManager.this.userId;
				pendingCall.history.originator.username = MultiCallManager.this.username;
				pendingCall.history.originator.firstName = MultiCallManager.this.firstName;
				pendingCall.history.originator.lastName = MultiCallManager.this.lastName;

				pendingCall.history.participants = new CallHistEntry.Participant[1];
				pendingCall.history.participants[0] = new CallHistEntry.Participant();
				pendingCall.history.participants[0].userId = userId;
				pendingCall.history.participants[0].username = username;
				pendingCall.history.participants[0].firstName = "";
				pendingCall.history.participants[0].lastName = "";

				// Send out invite
				final Packet packet;
				pendingCall.sequence = sequence;
				// Protocol version 12 or later with a positive id sends an invite by user id.
				// Otherwise the name is used, so protocol 11, or an id of 0, sends a username
				// invite.
				if (packetFactory.getProtocolVersion() >= 12 && userId > 0){
					packet = packetFactory.createUserIdInvite(pendingCall.sequence, pendingCall.callType, userId);
				} else {
					packet = packetFactory.createUsernameInvite(pendingCall.sequence, pendingCall.callType, username);
				}
				// A null packet reports error 18 and nothing is queued or counted.
				if (packet == null) {
					observer.error(-1, 18, "null packet");
					return;
				}

				pendingCall.inviteTag = signaling.sendInvite(packet);
				network.freePacket(packet);
				synchronized(pendingInvites) {
					pendingInvites.add(pendingCall);
				}
				sequence = (sequence+1)%256;

				if (state == 0) {
					state = 1;
					if (observer != null) {
                        observer.stateChange(state);
                    }
					stateListener.onStateChanged(state);
				}
			}
		});
	}

	@Override
	public void originateAdhocCall(final int callOptions,
	        final List.Entry person) {
		// Accepts a contact entry or a group member entry. Any other List.Entry subtype is refused
		// with error 15, after the usual network, registration and free-session checks.
		taskQueue.post(new CommandQueue.Command() {
            @Override
            public void execute() {
				Debug.debug5(32,"CMI: startAdhocCall type=",callOptions,", userId=",person.id,", username=",person.getFullyQualifiedName());

                if (state == 2 || !network.isLowerLayerUp(false)) {
					Debug.debug0(2, "CMI: Cannot do invite when network offline");
					observer.error(-1, 19, null);
					return;
				}

				if (packetFactory.getRegistrationState() == 65535) {
					Debug.debug0(2, "CMI: Cannot do invite when unregistered");
					observer.error(-1, 19, null);
					return;
				}

				if (idleCalls.size() == 0) {
					observer.error(-1, 35, "No free calls or pending MO call");
					return;
				}

				// For the person parameter, we require the object type be either ContactList.Entry or
				// GroupMemberList.Entry.
				if (!(person instanceof ContactList.Entry) &&
				        !(person instanceof GroupMemberList.Entry)) {
					Debug.debug1(2, "CMI: cannot initiate adhoc call to List.Entry type ",
							person.getClass().toString());
					observer.error(-1,
							15, "Bad List.Entry");
					return;
				}

				// Match up the contact or group member information handed to us.
				String firstName;
				String lastName;
				// Both entry types carry first and last names in their own fields, which is why
				// two separate casts are needed.
				if (person instanceof ContactList.Entry) {
					final ContactList.Entry entry = (ContactList.Entry)person;
					firstName = entry.firstName;
					lastName = entry.lastName;
				} else {
					final GroupMemberList.Entry entry = (GroupMemberList.Entry)person;
					firstName = entry.firstName;
					lastName = entry.lastName;
				}
				// A contact's id is used directly as the user id, but a group member carries its
				// user id in its own userId field.
				int userId = person.id;
				if (person instanceof GroupMemberList.Entry) {
					userId = ((GroupMemberList.Entry)person).userId;
				}
				// The fully qualified name serves as the callee name and as the value sent in a
				// username invite.
				final String username = person.getFullyQualifiedName();

				// Create call data
				final CallData pendingCall = new CallData();
				pendingCall.callType = callOptions;
				pendingCall.mobileOriginated = true;
				pendingCall.callName = "Adhoc";
				pendingCall.originatorId = MultiCallManager.this.userId;
				pendingCall.originatorName = MultiCallManager.this.username;

				pendingCall.participants = new Participant[2];
				pendingCall.participants[0] = new Participant();
				pendingCall.participants[0].index = 0;
				pendingCall.participants[0].name = MultiCallManager.this.username;
				pendingCall.participants[0].userId = MultiCallManager.this.userId;
				pendingCall.participants[0].firstName = MultiCallManager.this.firstName;
				pendingCall.participants[0].lastName = MultiCallManager.this.lastName;
				pendingCall.participants[0].state = 2;
				pendingCall.localIndex = 0;

				pendingCall.participants[1] = new Participant();
				pendingCall.participants[1].index = 1;
				pendingCall.participants[1].name = username;
				pendingCall.participants[1].userId = userId;
				pendingCall.participants[1].firstName = firstName;
				pendingCall.participants[1].lastName = lastName;
				pendingCall.participants[1].state = 1;

				pendingCall.history = new CallHistEntry();
				pendingCall.history.timestamp = System.currentTimeMillis() / 1000L;
				pendingCall.history.callType = 0;
		        pendingCall.history.mobileOriginated = true;
		        pendingCall.history.missed = false;

				pendingCall.history.originator = new CallHistEntry.Participant();
				pendingCall.history.originator.userId = MultiCallManager.this.userId;
				pendingCall.history.originator.username = MultiCallManager.this.username;
				pendingCall.history.originator.firstName = MultiCallManager.this.firstName;
				pendingCall.history.originator.lastName = MultiCallManager.this.lastName;

				pendingCall.history.participants = new CallHistEntry.Participant[1];
				pendingCall.history.participants[0] = new CallHistEntry.Participant();
				pendingCall.history.participants[0].userId = userId;
				pendingCall.history.participants[0].username = username;
				pendingCall.history.participants[0].firstName = firstName;
				pendingCall.history.participants[0].lastName = lastName;

				// Only a contact entry sets messaging. A call to a group member leaves messaging
				// unset here.
				if (person instanceof ContactList.Entry) {
					final ContactList.Entry entry = (ContactList.Entry)person;
					pendingCall.messaging = entry.rxMessages;
				}

				// Send out invite
				final Packet packet;
				pendingCall.sequence = sequence;
				// Uses the same version and id rule as the single-user variant: version 12 or
				// later with a positive id invites by id, otherwise by name.
				if (packetFactory.getProtocolVersion() >= 12 && userId > 0){
					packet = packetFactory.createUserIdInvite(pendingCall.sequence, pendingCall.callType, userId);
				} else {
					packet = packetFactory.createUsernameInvite(pendingCall.sequence, pendingCall.callType, username);
				}
				if (packet == null) {
					observer.error(-1, 18, "null packet");
					return;
				}

				pendingCall.inviteTag = signaling.sendInvite(packet);
				network.freePacket(packet);
				synchronized(pendingInvites) {
					pendingInvites.add(pendingCall);
				}
				// Advanced only after the invite has been sent and parked.
				sequence = (sequence+1)%256;

				if (state == 0) {
					state = 1;
					if (observer != null) {
                        observer.stateChange(state);
                    }
					stateListener.onStateChanged(state);
				}
			}
		});
	}

	@Override
	public void originateGroupCall(final GroupList.Entry group, final boolean emergency) {
		// Runs on the command queue. Emergency calls need externalPttAllowed, otherwise error 49
		// is reported and nothing is sent.
		taskQueue.post(new CommandQueue.Command() {
            @Override
            public void execute() {
				// Emergency calls require external PTT to be allowed
				if (emergency && !externalPttAllowed) {
					observer.error(-1, 49, "External PTT");
					return;
				}

                // The emergency group id is recorded after the invite attempt, whatever its
                // result.
                startGroupCall(group.id, emergency);

				if (emergency) {
				    emergencyGroupId = group.id;
                }
			}
		});
	}

	/**
	 * Shared by originateGroupCall, the emergency restart timer and floor control. It runs
	 * directly rather than being posted to the queue, and unlike the adhoc paths it does not check
	 * for a free session. It returns the pending CallData, or null after reporting an error, in
	 * which case nothing is added to pendingInvites.
	 */
	private CallData startGroupCall(final int groupId, final boolean emergency) {
		Debug.debug3(32, "CMI: startGroupCall gid=", groupId,
				", isEmergency=", emergency);

        // Offline, a lower layer that is down, or a registration state of 65535 all give error 19.
        if (state == 2 || !network.isLowerLayerUp(false) ||
                packetFactory.getRegistrationState() == 65535) {
			Debug.debug0(2, "CMI: Cannot do invite when network offline or unregistered");
			observer.error(-1, 19, null);
			return null;
		}

		// Create call data
		final CallData pendingCall = new CallData();
		pendingCall.callType = 0;
		pendingCall.mobileOriginated = true;
		pendingCall.groupCall = true;
		pendingCall.groupId = groupId;
		pendingCall.emergency = emergency;
		pendingCall.initialEmergency = emergency;
		pendingCall.originatorId = userId;
		pendingCall.originatorName = username;

		// Messaging follows the group's rxMessages flag when the group list is loaded and contains
		// the group; otherwise it is not set here.
		GroupList.Entry group = null;
		if (groupList != null) {
			group = groupList.getEntryByGid(groupId);
		}
		if (group != null && group.rxMessages) {
            pendingCall.messaging = true;
        }

		// Send out invite
		final Packet packet = packetFactory.createGroupInvite(sequence, groupId, emergency);
		if (packet == null) {
			observer.error(-1, 18,
					"null packet");
			return null;
		}

		// request a list load from thread
		if (!listManager.requestListLoad(3, groupId)) {
			network.freePacket(packet);
			observer.error(-1, 18,
					"bad list load reuqest");
			return null;
		}

		// The sequence is stored with the call and advanced only after the invite has been sent.
		pendingCall.sequence = sequence;
		pendingCall.inviteTag = signaling.sendInvite(packet);
		network.freePacket(packet);
		synchronized (pendingInvites) {
			pendingInvites.add(pendingCall);
		}
		sequence = (sequence + 1) % 256;

		// Only an idle manager becomes busy here.
		if (state == 0) {
			state = 1;
			if (observer != null) {
                observer.stateChange(state);
            }
			stateListener.onStateChanged(state);
		}

		return pendingCall;
	}

	/**
	 * Always returns false in this manager.
	 */
	@Override
	public boolean getLastCallWasOverrideCall() {
		return false;
	}

	/**
	 * Passes through the voice platform's recorder flag.
	 */
	@Override
	public boolean getRecorderBusy() {
		return voice.getRecorderBusy();
	}

	/**
	 * Cancel an emergency call
	 *
	 * @return whether an emergency call was pending
	 */
	@Override
	public boolean cancelEmergencyCall() {
		// Returns true only if a positive group id was pending. Clearing the id to 0 stops the
		// restart paths, which all require a positive id, and the reused emergency session is
		// forgotten.
		final boolean wasEmergency = emergencyGroupId > 0;
		Debug.debug2(8, "CMI: Emergency call to gid=", emergencyGroupId, " canceled");
		emergencyGroupId = 0;
		emergencyCall = null;
		// Cancelling the timer stops a restart that has already been scheduled.
		util.cancelTimer(emergencyRestartTimer);
		return wasEmergency;
	}

	/** Looks up given call id in currently active calls */
	private CallSession findActiveCall(final int callId) {
		// Matches callId against the getSessionStatus value of each active session, and the first
		// match wins. Idle sessions are never matched.
		CallSession[] activeCallsSnapshot;
		synchronized (activeCalls) {
            activeCallsSnapshot = activeCalls.toArray(new CallSession[activeCalls.size()]);
		}
		for (final CallSession callSession : activeCallsSnapshot) {
			if (callSession.getSessionStatus() == callId) {
                return callSession;
            }
		}
		return null;
	}

	/**
	 * Define the MultiCallManager class callback interface
	 */
     public interface CallStateListener {
        // Checks whether a new incoming call can be taken; negative values reject it
        int checkAvailability();

        /**
         * Receives 0 or 1 when the manager goes idle or busy. goOffline and reset report only to
         * the observer.
         */
        void onStateChanged(int state);

        /**
         * Called when a cancel packet for a refused invite cannot be built.
         */
        void onSessionEvent(int event);

        /**
         * Driven by onVoiceModeChanged: true is passed at once, false only when no active call
         * reports isFloorAvailable.
         */
        void onPttAllowedChanged(boolean availability);
    }

	/** Handles failure of invites to not-connected server */
	final class InviteFailureListener implements SignalingChannel.SignalingListener {

		/**
		 * Plain signaling messages are ignored by this listener.
		 */
		@Override
		public void onMessage(final SignalingChannel.SignalMessage message) {
		}

		@Override
		public void onInviteFailed(final int tag) {
			// The loop stops at the first pending invite whose tag matches. An unknown tag changes
			// nothing.
			CallData call = null;
			synchronized (pendingInvites) {
				for (final Iterator<CallData> i = pendingInvites.iterator(); i.hasNext() && call == null;)
				{
					final CallData pendingCall = i.next();
					if (pendingCall.inviteTag == tag) {
                        call = pendingCall;
                    }
				}
			}

			if (call != null) {
				// Removal happens in a second locked section. If another path removed the invite
				// in between, remove simply finds nothing.
				synchronized (pendingInvites) {
					pendingInvites.remove(call);
				}

				// Check for emergency restart
				if (emergencyGroupId > 0 && call.groupId == emergencyGroupId) {
					// A failed invite for the pending emergency group is retried by the timer one
					// second later.
					Debug.debug0(2, "CMI: Failed to setup call. Restart emergency call timer");
					util.scheduleTimer(emergencyRestartTimer, 1000L);
				}

				// Report the failure against the group or the contact list
				if (call.groupCall) {
					// Group invites report error 16 and adhoc invites report error 15.
					observer.error(-1, 16, "Invite failure");
				} else {
					observer.error(-1, 15, "Invite failure");
				}

				// Update state according to active calls
				returnToIdleWhenNothingPending();
			}
		}

		@Override public void onIdle() {
		}
	}

	/** List loaded event listener */
	final class ListLoadListener implements ListManager2.ListListener {

		@Override public void onListDetailChanged(final int listType,
				final int pageNumber, final int recordCount) {
		}

		@Override public void onListError(final int transactionId) {
		}

		@Override
		public void onListLoaded(final List list) {
			// Type 0 replaces the contact list and type 1 replaces the group list. Any other type
			// is cast to GroupMemberList.
			if (list.type == 0) {
				contactList = (ContactList)list;
			} else if (list.type == 1) {
				groupList = (GroupList)list;
			} else {
				// Attach the group member list to pending invites of that group so that the group members
				// will be displayed on any incoming display for this group call
				final GroupMemberList gml = (GroupMemberList)list;

				// Every pending group invite for the list's group id receives the member list.
				// Adhoc invites and invites to other groups are untouched, and a list that arrives
				// after its invite was answered attaches to nothing.
				synchronized(pendingInvites) {
					for (final Iterator<CallData> i = pendingInvites.iterator(); i.hasNext();) {
						final CallData pendingCall = i.next();
						if (pendingCall.groupCall == true) {
							if (pendingCall.groupId == gml.id) {
								pendingCall.groupMembers = gml;
							}
						}
					}
				}
			}
		}
	}


	/** Emergency group call restart timer. */
	final class EmergencyRestartTimer extends Util.Timer {
		EmergencyRestartTimer() {
			name = "CmEmergencyCallRestartTimer";
		}

		@Override
		public void expired() {
			// Stays true when no emergency is pending, so a canceled emergency ends the retries
			// instead of rescheduling the timer.
			boolean sendSucceeded = true;

			Debug.debug1(8, "CMI: Restart emergency call to gid=", emergencyGroupId);
			// Being offline counts as a failed send, so the timer keeps firing each second until
			// the manager is back online or the emergency is canceled.
			if (state == 2) {
				Debug.debug2(1, "CMI: Failed to restart emergency call to gid=", emergencyGroupId, " because we are offline");
				sendSucceeded = false;
			} else if (emergencyGroupId > 0) {
				// Increment sequence for the call
				sequence = (sequence + 1) % 256;

				// The sequence is advanced before startGroupCall, so the restart skips one number.
				// For example, a last invite sent as 7 leaves the sequence at 8, and the restart
				// then goes out as 9.
				final CallData pendingCall = startGroupCall(emergencyGroupId, true);
				if (pendingCall == null) {
					Debug.debug1(1, "CMI: Failed to restart emergency call to gid=", emergencyGroupId);
					sendSucceeded = false;
				}
			} else {
				Debug.debug0(2, "CM: emergenyCall not set in restart emergency call");
			}

			// Set the timer for a while longer, in case of a failure
			if (sendSucceeded == false) {
                // A failed restart is tried again one second later.
                util.scheduleTimer(emergencyRestartTimer, 1000L);
            }
		}
	}

	/**
	 * Turns floor control requests into calls. A group call request stores its pending invite in
	 * floorInvite, and onCallSetupResponse then makes the matching session the floorCall. The
	 * other three requests act on floorCall and do nothing until it is set.
	 */
	final class FloorListener implements FloorControl.FloorControlListener {
		@Override
		public void onGroupCallRequested(final int groupId) {
            // A null result, which comes after an error has been reported, leaves floorInvite
            // null.
            floorInvite = startGroupCall(groupId, false);
		}

		@Override
		public void onCallEndRequested() {
			if (floorCall != null) {
                // Ends the floor call with reason 2.
                floorCall.endCall(2);
            }
		}

		@Override
		public void onFloorRequested() {
			if (floorCall != null) {
                floorCall.floorRequest();
            }
		}

		@Override
		public void onFloorReleaseRequested() {
			if (floorCall != null) {
                floorCall.floorRelease();
            }
		}
	}

	/** Call dispatcher for incoming calls */
	final class IncomingInviteListener implements CallTimers.InviteListener {

		/**
		 * Handles an adhoc invite. A new invite is either accepted into a free session, refused
		 * with a cancel, or recorded as missed, and a busy invite goes straight to the missed
		 * path. A repeated invite whose call id already has an active session is not canceled; it
		 * reaches setupCallSession on that existing session.
		 */
		@Override
		public void onInvite(final int seq, final int callId, final boolean busyInvite,
				final boolean emergency, final int priority, final CallInfo callInfo,
				CallOptions callOptions, final int groupId, final String message, final int notSet,
				final int entryCount, final int[] entries) {
			// A busy invite starts out as missed and skips the accept checks.
			boolean missedCall = busyInvite;
			boolean ignoreInvite = false;
			int result = 0;
			CallSession callSession = null;

			if (!busyInvite) {
				// Get a free call.
				callSession = findActiveCall(callId);
				if (callSession != null) {
					Debug.debug0(8, "CMI: duplicate invite received");
					ignoreInvite = true;
				}

				if (!ignoreInvite) {
					// Availability is checked first, and being offline overrides it with -1. Only
					// a result of exactly 0 goes on to ask the observer; a positive result from
					// checkAvailability skips that question and is treated as accepted.
					result = stateListener.checkAvailability();

					// If we're offline exit right away
					if (state == 2) {
						result = -1;
					}

					if (result == 0) {
						result = observer.acceptIncomingCall(false);
					}

					if (result >= 0) {
						// Make sure we have something available
						if (idleCalls.size() == 0) {
							Debug.debug0(2, "CMI: No free calls. Sending cancel.");
							result = -1;
						} else {
							// Allocate a free call
							synchronized (activeCalls) {
                                // The first idle session moves to the active list under the lock.
                                // The size check above runs outside the lock.
                                callSession = idleCalls.firstElement();
                                idleCalls.remove(callSession);
                                activeCalls.add(callSession);
							}
						}
					} else {
						Debug.debug0(2, "CMI: Can't start call. Sending cancel.");
					}
				}

				// If there was a problem, we have to cancel the call and send information about missed call
				if (!ignoreInvite && (result < 0 || callSession == null)) {
					// The cancel carries the negated result as its reason, so a result of -1 sends
					// 1 and a result of -10 sends 10.
					Packet packet;

					// Send call cancel
					packet = packetFactory.createCallCancel(0, callId, -1 * result);
					if (packet == null) {
						// If no cancel packet can be built, the session event is raised and the
						// invite is dropped without any missed-call record.
						stateListener.onSessionEvent(SessionController.SessionListener.Status.value);
						return;
					}

					// The cancel is sent with no connection and with tag -1.
					signaling.send(null, packet, -1);
					network.freePacket(packet);

					// Check to see if we should report missed calls and if this call was already reported somehow
					if (lastMissedCallId == callId || emergency) {
                        return;
                    }
					// Emergency invites and call ids that were already reported have returned
					// above. Every other refused invite falls through as missed.
					Debug.debug1(8, "CMI: Missed Call ", callId);
					missedCall = true;
				}
			}

			if (missedCall) {
				// lastMissedCallId holds only the latest id. Missed calls A, B, A therefore report
				// all three, while A followed by A reports only once.
				if (lastMissedCallId != callId && !emergency) {
					Debug.debug1(8, "CMI: Missed Call ", callId);
					lastMissedCallId = callId;

					// Skip local missed call indication if we already have setup session with this call ID.
					if (callSession == null) {
						// For a busy invite, an active session with this call id means the call is
						// already under way, so no missed record is made.
						callSession = findActiveCall(callId);
						if (callSession != null && busyInvite) {
							Debug.debug1(2, "CMI: Dropped missed invite since call appears to be going, callid=", callId);
							return;
						}
					}

					// If there is no call session, allocate one to process the call info to get call contents
					if (callSession == null) {
						// If there are no free calls, there are no duplicate missed calls
						if (idleCalls.size() == 0) {
                            return;
                        }

						// Allocate a free call
						synchronized (activeCalls) {
                            // A session is borrowed only to turn the invite into call contents and
                            // a history entry. With no idle session, the missed call goes
                            // unrecorded.
                            callSession = idleCalls.firstElement();
                            idleCalls.remove(callSession);
                            activeCalls.add(callSession);
						}
					}

					// Add to call history
					callSession.handleAdhocInvite(emergency, priority, groupId, message, notSet, entries, true);
				}

				// Return a 'free' call back to the pool
				if (callSession != null) {
					synchronized (activeCalls) {
                        // Whatever session was used is cleared and returned to the idle list, so
                        // the pool keeps its size.
                        activeCalls.remove(callSession);
                        callSession.clearCallState();
                        idleCalls.add(callSession);
					}
				}
			} else {
				// Update state according to the activeCalls
				if (state == 0) {
					// An accepted call makes an idle manager busy before the session is set up.
					state = 1;
					if (observer != null) {
                        observer.stateChange(state);
                    }
					stateListener.onStateChanged(state);
				}

				// Setup the call
				callSession.setupCallSession(seq, callId, emergency, priority, callInfo, callOptions, groupId, message, notSet, entryCount, entries);
			}
		}

		/**
		 * Follows the same flow as onInvite, with two differences. A blocked group is refused with
		 * result -10 unless the call is emergency or override-to-voice. A floor call, or an invite
		 * with indicateMissedCall false, never produces a missed record.
		 */
		@Override
		public void onGroupInvite(final int seq, final int callId, final boolean missedCall,
				final boolean emergency, final boolean floorCall, final boolean overrideToVoice,
				final boolean indicateMissedCall, final CallInfo callInfo,
				final CallOptions callOptions, final int callTypeId, final String groupName,
				final int groupNumber) {
			boolean displayMissedCall = missedCall;
			boolean ignoreInvite = false;
			int result = 0;
			CallSession callSession = null;

			if (!missedCall) {
				// Get a free call.
				callSession = findActiveCall(callId);
				if (callSession != null) {
					Debug.debug0(8, "CMI: duplicate invite received");
					ignoreInvite = true;
				}

				if (!ignoreInvite) {
					result = stateListener.checkAvailability();

					// If we're offline exit right away
					if (state == 2) {
						result = -1;
					}

					if (result == 0) {
						// The observer is told whether the call is emergency or override-to-voice.
						result = observer.acceptIncomingCall(emergency || overrideToVoice);
					}

                    GroupList.Entry group;

					// The block check needs a loaded group list, and it is skipped when acceptance
					// has already failed.
					if (!emergency && !overrideToVoice && result >= 0 && groupList != null) {
						group = groupList.getEntryByGid(groupNumber);

						if (group != null && group.isBlocked()) {
							Debug.debug2(2, "CMI: Group ", group.getName(), " is blocked. Cancel call.");
							// A result of -10 becomes reason 10 in the cancel below.
							result = -10;
						}
					}

					if (result >= 0) {
						// Make sure we have something available
						if (idleCalls.size() == 0) {
							Debug.debug0(2, "CMI: No free calls. Sending cancel.");
							result = -1;
						} else {
							// Allocate a free call
							synchronized (activeCalls) {
                                callSession = idleCalls.firstElement();
                                idleCalls.remove(callSession);
                                activeCalls.add(callSession);
							}
						}
					} else {
						Debug.debug0(2, "CMI: Can't start call. Sending cancel.");
					}
				}

				// If there was a problem, we have to cancel the call and send information about missed call
				if (!ignoreInvite && (result < 0 || callSession == null)) {
					// As in onInvite, the reason sent is the negated result.
					Packet packet;

					// Send call cancel
					packet = packetFactory.createCallCancel(0, callId, -1 * result);
					if (packet == null) {
						stateListener.onSessionEvent(SessionController.SessionListener.Status.value);
						return;
					}

					signaling.send(null, packet, -1);
					network.freePacket(packet);

					// Check to see if we should report missed calls and if this call was already reported somehow
					if (lastMissedCallId == callId || floorCall || !indicateMissedCall) {
						return;
					}
					// Floor calls, invites without indicateMissedCall, and call ids already
					// reported have stopped after the cancel.
					Debug.debug1(8, "CMI: Missed Call ", Integer.toString(callId));
					displayMissedCall = true;
				}
			}

			if (displayMissedCall) {
				if (lastMissedCallId != callId && !floorCall && indicateMissedCall) {
					Debug.debug1(8, "CMI: Missed Call ", Integer.toString(callId));
					lastMissedCallId = callId;

					// Skip local missed call indication if we already have setup session with this call ID.
					if (callSession == null) {
						// For a missed invite, an active session with this call id means the call
						// is already under way, so no record is made.
						callSession = findActiveCall(callId);
						if (callSession != null && missedCall) {
							Debug.debug1(2, "CMI: Dropped missed invite since call appears to be going, callid=", callId);
							return;
						}
					}

					// If there is no call session, allocate one to process the call info to get call contents
					if (callSession == null) {
						// If there are no free calls, there are no duplicate missed calls
						if (idleCalls.size() == 0) {
                            return;
                        }

						// Allocate a free call
						synchronized (activeCalls) {
                            // The borrowed session is used only to build the history entry.
                            callSession = idleCalls.firstElement();
                            idleCalls.remove(callSession);
                            activeCalls.add(callSession);
						}
					}

					// Add to call history
					callSession.handleGroupInvite(emergency, floorCall, callTypeId, groupName, groupNumber, true);
					synchronized (activeCalls) {
						// Unlike onInvite, the session is returned to the pool only inside this
						// branch. When the checks above skip the record, no session was borrowed.
						activeCalls.remove(callSession);
						callSession.clearCallState();
						idleCalls.add(callSession);
					}
				}
			} else {
				// Update state according to the activeCalls
				if (state == 0) {
					// An accepted group call makes an idle manager busy before the session is set
					// up.
					state = 1;
					if (observer != null) {
                        observer.stateChange(state);
                    }
					stateListener.onStateChanged(state);
				}
				// Setup the call
				callSession.setupCallSessionExtended(seq, callId, emergency, floorCall,
						overrideToVoice, callInfo, callOptions,
						callTypeId, groupName, groupNumber);
			}
		}

		/**
		 * Answers to our own invites arrive here. A call id already held by an active session just
		 * updates that session. Otherwise the pending invite with the same sequence is removed,
		 * its retry is stopped, and its CallData is applied to a session. A restarted emergency
		 * group reuses its earlier session, and the invite started by floor control makes its
		 * session the floor call.
		 */
		@Override
		public void onCallSetupResponse(final int seq, final int callId,
				final CallInfo callInfo, final CallOptions callOptions, final boolean messaging, final int rxMode) {
			// Find the call session that is already active or reserve a free
			CallSession remoteCall = findActiveCall(callId);

			// Ok, we have call session for this call id
			if (remoteCall != null) {
				// We've got dup trying for this call
				Debug.debug1(8, "CMI: Got dup trying for callid ", callId);

				// Pass the response to the existing session
				remoteCall.applyCallData(null, seq, callId, callInfo, callOptions, messaging);
				return;
			}

			// Get the call data associated with this sequence number

			final CallData pendingCall = findPendingInvite(seq);

			if (pendingCall != null) {
				// Remove call from pointers
				synchronized (pendingInvites) {
					// The invite leaves pendingInvites before a session is chosen, so it is gone
					// even when no session turns out to be free.
					pendingInvites.remove(pendingCall);
				}

				// Cancel the invite retry
				signaling.cancelInviteRetry(pendingCall.inviteTag);

                CallSession newCall;

				// Reuse the emergency call session when restarting the emergency call
				if (emergencyGroupId > 0 && pendingCall.groupId == emergencyGroupId && emergencyCall != null) {
                    // emergencyCall is set by onEmergencyRestart and cleared by
                    // cancelEmergencyCall, so only a restart of a still-pending emergency reuses
                    // it.
                    newCall = emergencyCall;
                } else {
                    // Any other response takes the first idle session.
                    newCall = takeFreeCall();
                }

				if (newCall != null) {
					// This is an identity comparison, so only the exact CallData created for floor
					// control sets floorCall.
					if (pendingCall == floorInvite) {
                        floorCall = newCall;
                    }

					// Fill in the originator when it is unknown
					if (pendingCall.originatorId < 0) {
                        // An originator id below 0 is replaced by the response's rxMode.
                        pendingCall.originatorId = rxMode;
                    }
					newCall.applyCallData(pendingCall, seq, callId, callInfo, callOptions, messaging);
				} else {
					Debug.debug0(2, "CMI: No free calls");
					// With the pool exhausted, the answered invite is reported as error 35.
					observer.error(-1, 35, "No free calls");
				}
			} else {
				// A response with no matching active session or pending sequence is only logged.
				Debug.debug1(2, "CMI: cannot get call for seq ", seq);
			}
		}

		/**
		 * Handles a server cancel of one of our invites, matched by sequence. The invite is
		 * removed and answered with a cancel response. An emergency group invite schedules a
		 * restart one second later. The observer learns whether a restart is coming before the
		 * manager state is rechecked.
		 */
		@Override
		public void onCallCanceled(final SignalingConnection con, final int seq, final int callId, final int reason) {
			// Get call data associated with this sequence number
			boolean emergencyRestart = false;
			CallData pendingCall = null;
			pendingCall = findPendingInvite(seq);
			if (pendingCall != null) {
				// Remove call from pointers
				synchronized (pendingInvites) {
					pendingInvites.remove(pendingCall);
				}

				// Answer the cancel
				final Packet packet = packetFactory.createCancelResponse(seq, callId);
				if (packet != null) {
					// The reply goes back on the connection the cancel arrived on, carrying the
					// invite's tag.
					signaling.send(con, packet, pendingCall.inviteTag);
					network.freePacket(packet);
				} else {
					observer.error(-1, 18, "null packet");
				}

				// Emergency is restarting
				if (emergencyGroupId > 0 && pendingCall.groupId == emergencyGroupId) {
					Debug.debug0(2, "CMI: Server canceled call. Restart emergency call timer");
					emergencyRestart = true;
					util.scheduleTimer(emergencyRestartTimer, 1000L);
				}

				// Stop call setup indication
				observer.callCanceled(reason, emergencyRestart);

				// Update state according to active calls
				returnToIdleWhenNothingPending();
			} else {
				// A cancel for an unknown sequence is only logged and gets no response.
				Debug.debug1(2, "CMI: Cannot get call for seq ", seq);
			}
		}

		/**
		 * Returns the first pending invite with this sequence, searching a snapshot so the lock is
		 * not held during the loop. Because sequences wrap at 256, when two invites share a number
		 * the one added earlier is returned.
		 */
		private CallData findPendingInvite(final int sequence) {
			CallData[] invitesSnapshot;
			synchronized (pendingInvites) {
                invitesSnapshot = pendingInvites.toArray(new CallData[pendingInvites.size()]);
			}
			for (final CallData pendingCallSnapshot : invitesSnapshot) {
				if (pendingCallSnapshot.sequence == sequence) {
                    return pendingCallSnapshot;
                }
			}
			return null;
		}

		/**
		 * The check and the move happen under one lock, so two callers cannot take the same idle
		 * session. Returns null when the pool is empty.
		 */
		private CallSession takeFreeCall() {
			CallSession newCall = null;
			synchronized (activeCalls) {
				if (idleCalls.size() > 0) {
					newCall = idleCalls.firstElement();
					idleCalls.remove(newCall);
					activeCalls.add(newCall);
				}
			}
			return newCall;
		}
	}

	/**
	 * Redirects interaction with call history to outer class's component
	 */
	final class CallEventListener implements CallSession.CallCallbacks {

		@Override
		public void onCallStateChanged(final CallSession call, final int state) {
			// The state parameter is the session's state and hides the manager's own state field,
			// which is reached through MultiCallManager.this.
			Debug.debug3(4, "CMI: Call[", call.getIndex(), "].stateChange: ", CallState.getName(state));

			// Only state 0 is acted on: the session leaves the active list, is cleared, and
			// rejoins the idle pool.
			if (state == 0) {
				// A session that is not in the active list is ignored, so a repeated report
				// changes nothing.
				if (activeCalls.contains(call)) {
					// Remove call and session data from active calls
					synchronized (activeCalls) {
						activeCalls.remove(call);
						call.clearCallState();
						idleCalls.add(call);
					}

					// Update state according to active sessions
					if (activeCalls.size() == 0) {
						// Only the active list is consulted here, whereas
						// returnToIdleWhenNothingPending also checks pendingInvites.
						if (MultiCallManager.this.state == 1) {
							MultiCallManager.this.state = 0;
							if (observer != null) {
                                observer.stateChange(MultiCallManager.this.state);
                            }
							stateListener.onStateChanged(MultiCallManager.this.state);
						}
					}
				}
			}
		}

		@Override
        public boolean saveCallHistory(final CallHistEntry entry) {
		    // Returns whatever the history store reports for adding the entry.
		    return callHistory.addEntry(entry);
	    }

		/**
		 * Reports a voice mode change; it is only cleared when no call is busy
		 */
		@Override
		public void onVoiceModeChanged(final boolean active) {
			// PTT becomes allowed as soon as any session reports an active voice mode. It is
			// withdrawn only when hasBusyCall finds no active session reporting isFloorAvailable.
			if (active) {
				stateListener.onPttAllowedChanged(true);
			} else if (!hasBusyCall()) {
				stateListener.onPttAllowedChanged(false);
			}
		}

		@Override
		public void onEmergencyRestart(final CallSession call, final int groupId) {
			// Remembers the session and group, so the restarted invite's setup response reuses
			// this session. The timer fires one second later.
			emergencyCall = call;
			emergencyGroupId = groupId;
			util.scheduleTimer(emergencyRestartTimer, 1000L);
		}

		@Override
		public void onEmergencyCancelled() {
			// Clears the pending emergency group, the stored session and any scheduled restart.
			cancelEmergencyCall();
		}
	}
}
