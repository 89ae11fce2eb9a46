/*
 * Manages a fixed pool of preallocated CallInternal objects, split between a free list and an
 * active list, plus a list of outgoing invites that the server has not yet answered. Client
 * requests for adhoc or group calls are deferred to the event queue. They are packed into invites
 * whose sequence number wraps at 256 and held as pending CallData until a TRYING binds them to a
 * free call, or until a CANCEL or a transaction failure drops them. Incoming invites from the
 * protocol either take a free call or are answered with a cancel and may be recorded as missed.
 * The manager state is 2 after offline(), 0 when online and idle, and 1 while a call is active or
 * pending. Emergency group calls are retried by a timer after cancels and failures until
 * cancelEmergencyCall clears the group id.
 */
package com.milalia.eptt.core.callproc;

import com.milalia.eptt.core.act.AutoCallTester;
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
import com.milalia.eptt.core.epttprotocol.CallTimersIE;
import com.milalia.eptt.core.epttprotocol.DataDescription;
import com.milalia.eptt.core.epttprotocol.EpttProtocol;
import com.milalia.eptt.core.epttprotocol.SignalingConnection;
import com.milalia.eptt.core.epttprotocol.SignalingTransactionProcessor;
import com.milalia.eptt.core.eventqueue.EventQueue;
import com.milalia.eptt.core.listcache.ListCache;
import com.milalia.eptt.core.platform.CallHist;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Location;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.core.platform.Voice;
import com.milalia.eptt.core.platform.VoicePrivacy;

import java.util.Iterator;
import java.util.Vector;

/**
 * Top level class implementing CallManager interface. Dispatches client requests to the
 * individual calls and handles events like inbound calls and state changes.
 */

public class CallManagerInternal implements CallManager {
  /**
   * Delay passed to util.scheduleTimer each time the emergency restart timer is armed: after a
   * server cancel, after a transaction failure, on a request from a call, and after a retry that
   * could not be sent.
   */
  private static final int EMERGENCY_CALL_RESTART_TIMEOUT = 1000;

  /*
   * interface to internal clients
   */
  public interface InternalObserver {
    /**
     * Used here to report a fatal condition when the cancel for an unwanted incoming invite cannot
     * be packed.
     */
    void error(int callID, CallProc.Observer.Error type, String errString);

    /**
     * Called only on the 0/1 transitions made by originating, accepting or ending calls;
     * offline(), online() and stop() report to the client observer alone.
     */
    void stateChangeInd(int state);

    /**
     * Consulted first for every new incoming invite. A negative result rejects the invite and is
     * sent negated in the cancel. 0 lets the manager go on to ask the client observer. A positive
     * result accepts without asking the client. The flag is true for group invites marked override
     * or emergency.
     */
    int canStartCall(boolean isEmergencyOrOverride);

    /**
     * Receives true as soon as any call needs location updates, but false only once no active call
     * still needs them.
     */
    void setNeedLocationUpdating(boolean needLocationUpdating);
  }

  private SignalingTransactionProcessor stp;
  private EpttProtocol epttProtocol;
  private CallHist callhist;
  private EventQueue eventQueue;
  private Observer observer = null;
  private InternalObserver internalObserver = null;
  private Util util;
  private Network network;
  private Voice voice;
  private ListCache listcache;
  private ContactList contactList;
  private GroupList groupList;
  /** The state */
  private int state = 2;

  /**
   * Calls not in use, taken from the front and appended when released after reset(). Every move
   * between this list and callActiveList happens inside synchronized(callActiveList), so that
   * monitor guards both lists.
   */
  private final Vector<CallInternal> callFreeList;
  /**
   * Calls bound to a server call id or recording a missed call. getCall, getCallInternal,
   * getCallIds and getNeedLocationUpdating search only this list.
   */
  private final Vector<CallInternal> callActiveList;
  private CallInternal lastCall = null;
  /**
   * Server call id of the last invite handled as missed, so repeated invites for the same call are
   * cancelled without a second missed-call entry.
   */
  private int lastMissedCallId = -1;
  private boolean externalPttFeatureSupported = false;

  /* list of pending calls that have not been answered by server */
  private final Vector<CallData> pendingCalls;

  /**
   * Own identity, copied into every outgoing CallData as originator and as participant 0. Until
   * setUsername runs, these stay 0 and null.
   */
  private int myUserId = 0;
  private String myUsername = null;
  private String myFirstName = null;
  private String myLastName = null;

  /* sequence number used in INVITE */
  private int inviteSeqSend = 0;
  /* sequence number used in CANCEL */
  private int cancelSeqSend = 0;

  /** Auto call tester object */
  private AutoCallTester act;

  /* internal copy of current call for auto call tester */
  private CallInternal actCall = null;
  /**
   * CallData of the group call started by the auto call tester. tryingMsgInd compares pending data
   * against it by reference to decide which call becomes actCall.
   */
  private CallData actCallData = null;
  /**
   * One instance shared by every scheduling site, so the cancelTimer in cancelEmergencyCall acts
   * on whichever restart is armed.
   */
  private EmergencyCallRestartTimer emergencyCallRestartTimer = new EmergencyCallRestartTimer();
  /**
   * Call stored by restartEmergencyCallReq. When the answered invite is to emergencyGid,
   * tryingMsgInd reuses it instead of taking a free call.
   */
  private CallInternal emergencyCall = null;
  /**
   * Group of the emergency call to keep retrying. It is -1 at start and 0 after
   * cancelEmergencyCall, and each retry check requires it to be above 0.
   */
  private int emergencyGid = -1;

  /**
   * Constructor
   *
   * @param maxCalls number of calls to preallocate
   */
  public CallManagerInternal(
      int maxCalls,
      EventQueue eq,
      Util util,
      Network network,
      Voice voice,
      EpttProtocol ep,
      VoicePrivacy vp,
      ListCache lc,
      CallHist callhist,
      SignalingTransactionProcessor stp) {
    eventQueue = eq;
    this.network = network;
    epttProtocol = ep;
    this.callhist = callhist;
    this.voice = voice;
    this.util = util;
    this.stp = stp;
    // Transaction failures arrive at SignalingTransactionObserver, which drops the pending invite
    // with the matching transaction id.
    this.stp.addObserver(new SignalingTransactionObserver());

    listcache = lc;
    // Incoming invites, TRYING and CANCEL messages all arrive at CallObserver.
    ep.registerCallObserver(new CallObserver());
    // List data arrives at ListCacheObserver, which stores the contact and group lists that the
    // originate methods read.
    listcache.addObserver(new ListCacheObserver());

    // All calls start on the free list; with maxCalls 4 it holds pool indexes 0 to 3 and the
    // active list is empty.
    callFreeList = new Vector<CallInternal>(maxCalls);
    callActiveList = new Vector<CallInternal>(maxCalls);
    pendingCalls = new Vector<CallData>(maxCalls);

    // preallocate the specified number of calls
    for (int i = 0; i < maxCalls; i++) {
      // The loop counter becomes the call's pool index, the value getCall matches against.
      CallInternal call = new CallInternal(i, eq, util, network, voice, ep, vp, lc);
      // Each call gets its own observer instance, which reports state changes, history entries and
      // emergency restart requests back to this manager.
      CallInternalObserver o = new CallInternalObserver();
      call.registerInternalObserver(o);
      callFreeList.add(call);
    }

    // The tester reaches calls only through ActObserver and the actCall and actCallData fields.
    act = new AutoCallTester(util, new ActObserver());
  }

  /*
   * Call Manager specific methods
   */

  /**
   * Set the user ID, username, first name and last name
   *
   * @param userId
   * @param username
   * @param firstName
   * @param lastName
   */
  public void setUsername(int userId, String username, String firstName, String lastName) {
    myUserId = userId;
    myUsername = username;
    myFirstName = firstName;
    myLastName = lastName;

    CallInternal[] freeList;
    CallInternal[] activeList;
    // Both lists are copied under the lock and the copies are iterated outside it, so callbacks
    // from the calls can move calls between lists without disturbing the loop. Free calls are
    // updated too, so a call taken later already carries the identity.
    synchronized (callActiveList) {
      freeList = callFreeList.toArray(new CallInternal[callFreeList.size()]);
      activeList = callActiveList.toArray(new CallInternal[callActiveList.size()]);
    }

    for (CallInternal call : freeList) {
      call.setUsername(userId, username, firstName, lastName);
    }

    for (CallInternal call : activeList) {
      call.setUsername(userId, username, firstName, lastName);
    }
  }

  /** Set the max number of calls */
  public void setMaxCalls(int maxCalls) {
    Debug.debug1(8, "CMI: setMaxCalls: ", maxCalls);

    // Number of free calls to keep besides the active ones
    int freeCalls;
    // Only the free list is trimmed, from the front; active calls are never dropped and the pool
    // never grows. Example: maxCalls 3 with 1 active and 4 free gives freeCalls 2, so two free
    // calls are removed. With 5 active calls, freeCalls is 0 and every free call goes.
    if (callActiveList.size() > maxCalls) {
      Debug.debug2(1, "CMI: There are ", callActiveList.size(), " active calls.");
      freeCalls = 0;
    } else {
      freeCalls = maxCalls - callActiveList.size();
    }

    // Remove surplus calls from our free list
    while (callFreeList.size() > freeCalls) {
      callFreeList.remove(0);
    }
  }

  /** Set Voice TOS */
  public void setVoiceTos(int value) {
    CallInternal[] freeList;
    CallInternal[] activeList;
    // Same snapshot pattern as setUsername; free calls receive the value so calls started later
    // use it.
    synchronized (callActiveList) {
      freeList = callFreeList.toArray(new CallInternal[callFreeList.size()]);
      activeList = callActiveList.toArray(new CallInternal[callActiveList.size()]);
    }
    for (CallInternal call : freeList) {
      call.setVoiceTos(value);
    }
    for (CallInternal call : activeList) {
      call.setVoiceTos(value);
    }
  }

  /**
   * Gates emergency group calls: while this is false, originateGroupCall rejects isEmergency
   * requests with error 49.
   */
  public void setExternalPttSupported(boolean value) {
    externalPttFeatureSupported = value;
  }

  /*
   * Implementation of CallManager interface
   */

  /** Register a Call Manager observer. */
  @Override
  public void registerObserver(Observer observer) {
    // Kept for manager-level callbacks and also pushed to every call, free or active, so a call
    // already has it when it is taken from the free list.
    this.observer = observer;
    CallInternal[] freeList;
    CallInternal[] activeList;
    synchronized (callActiveList) {
      freeList = callFreeList.toArray(new CallInternal[callFreeList.size()]);
      activeList = callActiveList.toArray(new CallInternal[callActiveList.size()]);
    }

    for (CallInternal call : freeList) {
      call.registerManagerObserver(observer);
    }

    for (CallInternal call : activeList) {
      call.registerManagerObserver(observer);
    }
  }

  /** Register an internal observer */
  public void registerInternalObserver(InternalObserver observer) {
    // Pushed to every call as well, so calls can reach the internal observer without going through
    // this manager.
    internalObserver = observer;
    CallInternal[] freeList;
    CallInternal[] activeList;
    synchronized (callActiveList) {
      freeList = callFreeList.toArray(new CallInternal[callFreeList.size()]);
      activeList = callActiveList.toArray(new CallInternal[callActiveList.size()]);
    }

    for (CallInternal call : freeList) {
      call.registerManagerInternalObserver(observer);
    }

    for (CallInternal call : activeList) {
      call.registerManagerInternalObserver(observer);
    }
  }

  /** Register with location */
  public void registerLocation(Location location) {
    // Only forwarded; the manager itself keeps no reference to the location.
    CallInternal[] freeList;
    CallInternal[] activeList;
    synchronized (callActiveList) {
      freeList = callFreeList.toArray(new CallInternal[callFreeList.size()]);
      activeList = callActiveList.toArray(new CallInternal[callActiveList.size()]);
    }

    for (CallInternal call : freeList) {
      call.registerLocation(location);
    }

    for (CallInternal call : activeList) {
      call.registerLocation(location);
    }
  }

  public String[][] getDebugInfo() {
    return (String[][]) null;
  }

  public boolean getNeedLocationUpdating() {
    boolean value = false;
    CallInternal[] activeList;
    synchronized (callActiveList) {
      activeList = callActiveList.toArray(new CallInternal[callActiveList.size()]);
    }

    for (CallInternal call : activeList) {
      // ORs the flag over active calls only. CallInternalObserver uses this to decide when false
      // may be reported.
      value |= call.getNeedLocationUpdating();
    }

    return value;
  }

  public boolean start() {
    boolean ret = true;
    CallInternal[] freeList;
    CallInternal[] activeList;
    synchronized (callActiveList) {
      freeList = callFreeList.toArray(new CallInternal[callFreeList.size()]);
      activeList = callActiveList.toArray(new CallInternal[callActiveList.size()]);
    }

    // Every call is started even after one fails; the result is false if any call's start returned
    // false.
    for (CallInternal call : freeList) {
      if (!call.start()) {
        ret = false;
      }
    }

    for (CallInternal call : activeList) {
      if (!call.start()) {
        ret = false;
      }
    }

    return ret;
  }

  public void stop() {
    CallInternal[] freeList;
    CallInternal[] activeList;
    synchronized (callActiveList) {
      freeList = callFreeList.toArray(new CallInternal[callFreeList.size()]);
      activeList = callActiveList.toArray(new CallInternal[callActiveList.size()]);
    }

    for (CallInternal call : freeList) {
      call.stop();
    }

    for (CallInternal call : activeList) {
      call.stop();
    }

    // Invite numbering restarts at 0 after a stop.
    inviteSeqSend = 0;

    // Only state 1 drops to 0 here; an offline manager stays at 2 until online().
    if (state == 1) {
      state = 0;
      if (observer != null) {
        observer.stateChange(state);
      }
    }
  }

  /**
   * Returns the state of the call manager.
   *
   * @return <tt>int</tt> the state of the call manager
   */
  @Override
  public int getState() {
    return state;
  }

  /**
   * Get call with specified index
   *
   * @param index index of call
   * @return Call. null if not found
   */
  @Override
  public Call getCall(int index) {
    CallInternal[] activeList;
    synchronized (callActiveList) {
      activeList = callActiveList.toArray(new CallInternal[callActiveList.size()]);
    }

    for (CallInternal call : activeList) {
      if (call.getIndex() == index) {
        return call;
      }
    }

    return null;
  }

  /** Notification that client is online */
  public void online() {
    Debug.debug0(8, "CMI: online");

    CallInternal[] freeList;
    CallInternal[] activeList;
    synchronized (callActiveList) {
      freeList = callFreeList.toArray(new CallInternal[callFreeList.size()]);
      activeList = callActiveList.toArray(new CallInternal[callActiveList.size()]);
    }

    // The online state depends on whether calls survived: 1 if any call is active, else 0. The
    // observer hears the state before the calls receive online().
    if (activeList.length > 0) {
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

    for (CallInternal call : freeList) {
      call.online();
    }

    for (CallInternal call : activeList) {
      call.online();
    }
  }

  /** Notification that client is offline */
  public void offline() {
    Debug.debug0(8, "CMI: offline");

    // While the state is 2, every originate path refuses with error 19, and incoming invites are
    // cancelled with reason -1.
    state = 2;

    if (observer != null) {
      observer.stateChange(state);
    }

    CallInternal[] freeList;
    CallInternal[] activeList;
    synchronized (callActiveList) {
      freeList = callFreeList.toArray(new CallInternal[callFreeList.size()]);
      activeList = callActiveList.toArray(new CallInternal[callActiveList.size()]);
    }

    for (CallInternal call : freeList) {
      call.offline();
    }

    for (CallInternal call : activeList) {
      call.offline();
    }
  }

  public void lowerLayerUp() {
    Debug.debug0(8, "CMI: lowerLayerUp");

    CallInternal[] freeList;
    CallInternal[] activeList;
    synchronized (callActiveList) {
      freeList = callFreeList.toArray(new CallInternal[callFreeList.size()]);
      activeList = callActiveList.toArray(new CallInternal[callActiveList.size()]);
    }

    for (CallInternal call : freeList) {
      call.lowerLayerUp();
    }

    for (CallInternal call : activeList) {
      call.lowerLayerUp();
    }
  }

  public void lowerLayerDown() {
    Debug.debug0(8, "CMI: lowerLayerDown");

    CallInternal[] freeList;
    CallInternal[] activeList;
    synchronized (callActiveList) {
      freeList = callFreeList.toArray(new CallInternal[callFreeList.size()]);
      activeList = callActiveList.toArray(new CallInternal[callActiveList.size()]);
    }

    for (CallInternal call : freeList) {
      call.lowerLayerDown();
    }

    for (CallInternal call : activeList) {
      call.lowerLayerDown();
    }
  }

  public AutoCallTester getAutoCallTester() {
    return act;
  }

  public int[] getCallIds() {
    CallInternal[] activeList;
    synchronized (callActiveList) {
      activeList = callActiveList.toArray(new CallInternal[callActiveList.size()]);
    }

    // Returns null rather than an empty array when no call is active.
    if (activeList.length == 0) {
      return null;
    } else {
      int[] callIds = new int[activeList.length];
      Debug.debug2(8, "CMI: ", callActiveList.size(), " active calls");
      for (int i = 0; i < activeList.length; i++) {
        callIds[i] = activeList[i].getCallId();
      }
      return callIds;
    }
  }

  public void endAllCalls() {
    Debug.debug0(8, "CMI: endAllCalls");

    CallInternal[] activeList;
    synchronized (callActiveList) {
      activeList = callActiveList.toArray(new CallInternal[callActiveList.size()]);
    }

    for (int i = 0; i < activeList.length; i++) {
      Debug.debug2(8, "CMI: endCall[", i, "]");
      // Each snapshot call is ended with the value 12. Calls that reach state 0 are moved back to
      // the free list by CallInternalObserver.stateChange, not here.
      activeList[i].endCall(12);
    }
  }

  /**
   * Make contacts from Contact List into an Ad Hoc call.
   *
   * @param contacts
   */
  @Override
  public void originateAdhocCall(final ContactList.Entry[] contacts) {
    // The work is deferred to the event queue, so the checks and any error callback happen when
    // the event is processed, not before this method returns.
    eventQueue.enqueue(
        new EventQueue.Event() {
          @Override
          public void process() {
            Debug.debug1(8, "CMI: startAdhocCall count=", contacts.length);
            // Checks run in order: not offline and network up, registered (uid not 65535), a free
            // call exists, contact list loaded, at most 127 contacts. The first check that fails
            // reports an error and queues nothing.
            if (state != 2 && network.isLowerLayerUp(false)) {
              if (epttProtocol.getUid() == 65535) {
                Debug.debug0(2, "CMI: Cannot do invite when unregistered");
                observer.error(-1, 19, null);
              } else if (callFreeList.size() == 0) {
                observer.error(-1, 35, "No free calls or pending MO call");
              } else if (contactList != null) {
                if (contacts.length > 127) {
                  Debug.debug0(1, "CMI: too many contacts");
                  observer.error(-1, 15, "Too many contacts");
                } else {
                  CallData pendingCallData = new CallData();
                  // Slot 0 is the local user, so participants has one entry more than contacts.
                  // With 3 contacts it has 4 entries, while the history entry lists 3.
                  pendingCallData.participants = new Participant[contacts.length + 1];
                  pendingCallData.mobileOriginated = true;
                  pendingCallData.title = "Adhoc";
                  pendingCallData.originatorUid = myUserId;
                  pendingCallData.originator = myUsername;
                  pendingCallData.callhistEntry = new CallHistEntry();
                  pendingCallData.callhistEntry.timestamp = System.currentTimeMillis() / 1000L;
                  pendingCallData.callhistEntry.callType = 0;
                  pendingCallData.callhistEntry.mobileOriginated = true;
                  pendingCallData.callhistEntry.missed = false;
                  pendingCallData.callhistEntry.originator = new CallHistEntry.Participant();
                  pendingCallData.callhistEntry.originator.userId = myUserId;
                  pendingCallData.callhistEntry.originator.username = myUsername;
                  pendingCallData.callhistEntry.originator.firstName = myFirstName;
                  pendingCallData.callhistEntry.originator.lastName = myLastName;
                  pendingCallData.callhistEntry.participants =
                      new CallHistEntry.Participant[contacts.length];

                  int[] indicies = new int[contacts.length];

                  pendingCallData.participants[0] = new Participant();
                  pendingCallData.participants[0].index = 0;
                  pendingCallData.participants[0].name = myUsername;
                  pendingCallData.participants[0].userId = myUserId;
                  pendingCallData.participants[0].firstName = myFirstName;
                  pendingCallData.participants[0].lastName = myLastName;
                  // The local user is entered with state 2, and each invited contact below with
                  // state 1.
                  pendingCallData.participants[0].state = 2;
                  pendingCallData.callIndexMe = 0;

                  int pi = 1; // participant index into participants array
                  for (int i = 0; i < contacts.length; i++) {
                    // Contacts are resolved by id in the loaded contact list. Their positions in
                    // that list, not their user ids, are sent in the invite together with
                    // contactList.version.
                    int ci = contactList.getIndex(contacts[i].id);
                    if (ci < 0) {
                      Debug.debug2(1, "CMI: Could not find contact ", contacts[i].username,
                        " in contact list");
                      observer.error(-1, 15,
                        "Could not find contact: " + contacts[i].username);
                      // Returns before any packet is built, so one unknown contact aborts the
                      // whole call and inviteSeqSend is not advanced.
                      return;
                    }

                    ContactList.Entry entry = contactList.getEntry(ci);
                    if (entry.rxMessages) {
                      // Set if any one contact can receive messages.
                      pendingCallData.canRxMessages = true;
                    }

                    pendingCallData.participants[pi] = new Participant();
                    pendingCallData.participants[pi].index = pi;
                    pendingCallData.participants[pi].name = entry.username;
                    pendingCallData.participants[pi].userId = entry.id;
                    pendingCallData.participants[pi].firstName = entry.firstName;
                    pendingCallData.participants[pi].lastName = entry.lastName;
                    pendingCallData.participants[pi].state = 1;

                    pendingCallData.callhistEntry.participants[i] = new CallHistEntry.Participant();
                    pendingCallData.callhistEntry.participants[i].username = entry.username;
                    pendingCallData.callhistEntry.participants[i].userId = entry.id;
                    pendingCallData.callhistEntry.participants[i].firstName = entry.firstName;
                    pendingCallData.callhistEntry.participants[i].lastName = entry.lastName;
                    pendingCallData.callhistEntry.participants[i].phoneNumber = entry.phoneNumber;

                    indicies[i] = ci;
                    pi++;
                  }

                  Packet p =
                      epttProtocol.packAdhocInviteMsg(
                          inviteSeqSend, 0, contactList.version, indicies);
                  if (p != null) {
                    pendingCallData.inviteSeq = inviteSeqSend;
                    // The transaction id lets transactionFailure find this pending call; the
                    // invite sequence lets TRYING and CANCEL find it.
                    pendingCallData.tid = stp.queueTransaction(p);
                    network.freePacket(p);
                    synchronized (pendingCalls) {
                      pendingCalls.add(pendingCallData);
                    }
                    // The sequence wraps modulo 256: after 255 the next invite uses 0.
                    inviteSeqSend = (inviteSeqSend + 1) % 256;
                    // The manager reports state 1 as soon as the invite is pending, before the
                    // server answers.
                    if (state == 0) {
                      state = 1;
                      if (observer != null) {
                        observer.stateChange(state);
                      }
                      internalObserver.stateChangeInd(state);
                    }
                  } else {
                    observer.error(-1, 18, "null packet");
                  }
                }
              } else {
                Debug.debug0(1, "CMI: contact list null");
                observer.error(-1, 15, "No contact list");
              }
            } else {
              Debug.debug0(2, "CMI: Cannot do invite when network offline");
              observer.error(-1, 19, null);
            }
          }
        });
  }

  /**
   * Builds call data for a two-party adhoc call: the local user in slot 0 with state 2, the callee
   * in slot 1 with state 1. It also adds a history entry naming the callee as the only
   * participant.
   */
  private CallData prepCallDataForCallToUser(
      int callType, int uid, String username, String firstName, String lastName) {

    CallData callData = new CallData();
    callData.callType = callType;
    callData.mobileOriginated = true;
    callData.title = "Adhoc";
    callData.originatorUid = myUserId;
    callData.originator = myUsername;
    callData.participants = new Participant[2];
    callData.participants[0] = new Participant();
    callData.participants[0].index = 0;
    callData.participants[0].name = myUsername;
    callData.participants[0].userId = myUserId;
    callData.participants[0].firstName = myFirstName;
    callData.participants[0].lastName = myLastName;
    callData.participants[0].state = 2;
    callData.callIndexMe = 0;
    callData.participants[1] = new Participant();
    callData.participants[1].index = 1;
    callData.participants[1].name = username;
    callData.participants[1].userId = uid;
    callData.participants[1].firstName = firstName;
    callData.participants[1].lastName = lastName;
    callData.participants[1].state = 1;
    callData.callhistEntry = new CallHistEntry();
    // Seconds since the epoch, from milliseconds divided by 1000.
    callData.callhistEntry.timestamp = System.currentTimeMillis() / 1000L;
    callData.callhistEntry.callType = 0;
    callData.callhistEntry.mobileOriginated = true;
    callData.callhistEntry.missed = false;
    callData.callhistEntry.originator = new CallHistEntry.Participant();
    callData.callhistEntry.originator.userId = myUserId;
    callData.callhistEntry.originator.username = myUsername;
    callData.callhistEntry.originator.firstName = myFirstName;
    callData.callhistEntry.originator.lastName = myLastName;
    callData.callhistEntry.participants = new CallHistEntry.Participant[1];
    callData.callhistEntry.participants[0] = new CallHistEntry.Participant();
    callData.callhistEntry.participants[0].userId = uid;
    callData.callhistEntry.participants[0].username = username;
    callData.callhistEntry.participants[0].firstName = firstName;
    callData.callhistEntry.participants[0].lastName = lastName;
    return callData;
  }

  private void doSingleUserAdhocInvite(CallData callData, int uid, String username) {

    callData.inviteSeq = inviteSeqSend;

    Packet p;
    // The callee is addressed by fully qualified name when the server protocol version is below 12
    // or no positive uid is known; otherwise by uid. Example: version 12 with uid 0 still uses the
    // name form.
    if (epttProtocol.getServerProtocolVersion() < 12 || uid <= 0) {
      p =
          epttProtocol.packFullyQualifiedNameInviteMsg(
              callData.inviteSeq, callData.callType, username);
    } else {
      p = epttProtocol.packAdhocInviteMsg(callData.inviteSeq, callData.callType, uid);
    }

    // On a null packet nothing is queued and the sequence number is not used up.
    if (p == null) {
      observer.error(-1, 18, "null packet");
      return;
    }

    callData.tid = stp.queueTransaction(p);
    network.freePacket(p);

    synchronized (pendingCalls) {
      pendingCalls.add(callData);
    }

    inviteSeqSend = (inviteSeqSend + 1) % 256;

    // Report the manager as in a call already while the invite is pending.
    if (state == 0) {
      state = 1;
      if (observer != null) {
        observer.stateChange(state);
      }
      internalObserver.stateChangeInd(state);
    }
  }

  /** Create an Ad Hoc call with one idle participant */
  @Override
  public void originateAdhocCall(final int callType, final List.Entry user) {
    eventQueue.enqueue(
        new EventQueue.Event() {
          @Override
          public void process() {
            Debug.debug5(
                32,
                "CMI: startAdhocCall type=",
                callType,
                ", userId=",
                user.id,
                ", username=",
                user.getFullyQualifiedName());

            // Same order of checks as the contact-array overload, except that no contact list is
            // needed. Only contact entries and group member entries can be called.
            if (state != 2 && network.isLowerLayerUp(false)) {
              if (epttProtocol.getUid() == 65535) {
                Debug.debug0(2, "CMI: Cannot do invite when unregistered");
                observer.error(-1, 19, null);
              } else if (callFreeList.size() == 0) {
                observer.error(-1, 35, "No free calls or pending MO call");
              } else if ((user instanceof ContactList.Entry) || (user instanceof GroupMemberList.Entry)) {
                String firstName;
                String lastName;
                if (user instanceof ContactList.Entry) {
                  firstName = ((ContactList.Entry) user).firstName;
                  lastName = ((ContactList.Entry) user).lastName;
                } else {
                  firstName = ((GroupMemberList.Entry) user).firstName;
                  lastName = ((GroupMemberList.Entry) user).lastName;
                }
                int userId = user.id;
                // A group member entry carries the member's user id in userId; its id field is not
                // used as the callee id.
                if (user instanceof GroupMemberList.Entry) {
                  userId = ((GroupMemberList.Entry) user).userId;
                }
                String username = user.getFullyQualifiedName();

                CallData pendingCallData =
                    prepCallDataForCallToUser(callType, userId, username, firstName, lastName);

                if (user instanceof ContactList.Entry) {
                  // Only contact entries carry rxMessages; for group members canRxMessages is left
                  // unset.
                  pendingCallData.canRxMessages = ((ContactList.Entry) user).rxMessages;
                }

                doSingleUserAdhocInvite(pendingCallData, userId, username);

              } else {
                Debug.debug1(2, "CMI: cannot initiate adhoc call to List.Entry type ", user.getClass().toString());
                observer.error(-1, 15, "Bad List.Entry");
              }
            } else {
              Debug.debug0(2, "CMI: Cannot do invite when network offline");
              observer.error(-1, 19, null);
            }
          }
        });
  }

  @Override
  public void originateAdhocCall(final int callType, final int userId, final String username) {
    eventQueue.enqueue(
        new EventQueue.Event() {
          @Override
          public void process() {
            Debug.debug5(
                32,
                "CMI: startAdhocCall type=",
                callType,
                ", userId=",
                userId,
                ", username=",
                username);

            if (state != 2 && network.isLowerLayerUp(false)) {
              if (epttProtocol.getUid() == 65535) {
                Debug.debug0(2, "CMI: Cannot do invite when unregistered");
                observer.error(-1, 19, null);
              } else if (callFreeList.size() == 0) {
                observer.error(-1, 35, "No free calls or pending MO call");
              } else {
                // No names are known for a callee given only by id and username, so empty strings
                // are stored.
                CallData pendingCallData =
                    prepCallDataForCallToUser(callType, userId, username, "", "");

                doSingleUserAdhocInvite(pendingCallData, userId, username);
              }
            } else {
              Debug.debug0(2, "CMI: Cannot do invite when network offline");
              observer.error(-1, 19, null);
            }
          }
        });
  }

  /** Make group call */
  @Override
  public void originateGroupCall(final GroupList.Entry group, final boolean isEmergency) {
    eventQueue.enqueue(
        new EventQueue.Event() {
          @Override
          public void process() {
            // Emergency requests need external PTT support; without it the error is reported and
            // no invite is sent.
            if (isEmergency && !externalPttFeatureSupported) {
              observer.error(-1, 49, "External PTT");
            } else {
              originateGroupCallInternal(group.id, isEmergency);
              if (isEmergency) {
                // Recorded after the invite is queued. The trying, cancel and failure handlers
                // compare a pending call's calledGid against it.
                emergencyGid = group.id;
              }
            }
          }
        });
  }

  /**
   * Shared by client group calls, auto call tester invites and emergency restarts. Returns the
   * pending CallData, or null after reporting an error.
   */
  private CallData originateGroupCallInternal(int gid, boolean isEmergency) {
    Debug.debug3(
        32, "CMI: startGroupCall gid=", gid, ", isEmergency=", isEmergency);

    // Unlike the adhoc paths, this does not check for a free call; a call is taken from the free
    // list only when TRYING arrives.
    if (state != 2
        && network.isLowerLayerUp(false)
        && epttProtocol.getUid() != 65535) {
      CallData pendingCallData = new CallData();
      pendingCallData.callType = 0;
      pendingCallData.mobileOriginated = true;
      pendingCallData.groupCall = true;
      pendingCallData.calledGid = gid;
      pendingCallData.emergencyCall = isEmergency;
      pendingCallData.moEmergencyCall = isEmergency;
      pendingCallData.originatorUid = myUserId;
      pendingCallData.originator = myUsername;

      GroupList.Entry e = null;
      // groupList stays null until ListCacheObserver has received list type 1; canRxMessages is
      // then left unset.
      if (groupList != null) {
        e = groupList.getEntryByGid(gid);
      }
      if (e != null && e.rxMessages) {
        pendingCallData.canRxMessages = true;
      }

      Packet p = epttProtocol.packGroupInviteGidMsg(inviteSeqSend, gid, isEmergency);
      if (p != null) {
        // Request the member list of the called group
        if (!listcache.loadList(3, gid)) {
          network.freePacket(p);
          observer.error(-1, 18, "bad list load reuqest");
          return null;
        }

        pendingCallData.inviteSeq = inviteSeqSend;
        pendingCallData.tid = stp.queueTransaction(p);
        network.freePacket(p);

        synchronized (pendingCalls) {
          pendingCalls.add(pendingCallData);
        }

        inviteSeqSend = (inviteSeqSend + 1) % 256;

        // Report the manager as in a call already while the invite is pending.
        if (state == 0) {
          state = 1;
          if (observer != null) {
            observer.stateChange(state);
          }
          internalObserver.stateChangeInd(state);
        }
        return pendingCallData;
      } else {
        observer.error(-1, 18, "null packet");
      }
    } else {
      Debug.debug0(2, "CMI: Cannot do invite when network offline or unregistered");
      observer.error(-1, 19, null);
    }

    return null;
  }

  /** Return true if last call was override call */
  @Override
  public boolean getLastCallWasOverrideCall() {
    return (lastCall != null && lastCall.getOverrideCall());
  }

  /** Return true if recorder busy */
  @Override
  public boolean getRecorderBusy() {
    return voice.getRecorderBusy();
  }

  /** Cancel emergency call */
  @Override
  public boolean cancelEmergencyCall() {
    // Returns true only if an emergency group was set. Resetting to 0 turns off the retries in
    // cancelMsgInd and transactionFailure and makes a later timer expiry send nothing.
    boolean ret = (emergencyGid > 0);
    Debug.debug2(8, "CMI: Emergency call to gid=", emergencyGid, " canceled");
    emergencyGid = 0;
    emergencyCall = null;
    util.cancelTimer(emergencyCallRestartTimer);
    return ret;
  }

  /*
   * Internal constructs
   */

  /**
   * Local helper that is called when the call observer callbacks are invoked
   * so we can quickly convert from a call ID to the associated CallInternal
   * object.
   *
   * @param callid The ID of the desired CallInternal object
   * @return The CallInternal object, null if none found
   */
  private CallInternal getCallInternal(int callid) {
    // Matches on the server call id, unlike getCall, which matches the pool index.
    CallInternal[] activeList;
    synchronized (callActiveList) {
       activeList = callActiveList.toArray(new CallInternal[callActiveList.size()]);
    }

    for (CallInternal call : activeList) {
      if (call.getCallId() == callid) {
        return call;
      }
    }
    return null;
  }

  /*
   * Observer of the individual calls
   */
  private void returnToIdleWhenNothingPending() {
    // Goes idle only when no call is active and no invite is pending; state 2 is left unchanged.
    if (callActiveList.size() == 0 && pendingCalls.size() == 0) {
      /*
       * There is a remote possibility of one call being active and
       * another in pendingCalls. Extra caution here.
       */
      if (state == 1) {
        state = 0;
        if (observer != null) {
          observer.stateChange(state);
        }
        internalObserver.stateChangeInd(state);
      }
    }
  }

  private final class CallInternalObserver implements CallInternal.InternalObserver {
    /*
     * Adds an entry to the call history.
     */
    @Override
    public boolean addEntry(CallHistEntry entry) {
      // The result of callhist.addEntry is handed back to the call.
      return callhist.addEntry(entry);
    }

    @Override
    public void stateChange(CallInternal call, int state) {
      Debug.debug3(
          4, "CMI: Call[", call.getIndex(), "].stateChange: ", CallState.getName(state));

      // Only state 0 is acted on: the call is reset and moved back to the free list under the list
      // lock. The contains check keeps a call already released, for example by the missed-call
      // paths, from being added to the free list twice.
      if (state == 0) {
        if (callActiveList.contains(call)) {
          synchronized (callActiveList) {
            callActiveList.remove(call);
            call.reset();
            callFreeList.add(call);
          }

          // The manager returns to 0 when the last active call ends; pending invites are not
          // consulted here.
          if (callActiveList.size() == 0) {
            if (CallManagerInternal.this.state == 1) {
              CallManagerInternal.this.state = 0;
              if (observer != null) {
                observer.stateChange(CallManagerInternal.this.state);
              }
              internalObserver.stateChangeInd(CallManagerInternal.this.state);
            }
          }
        }
      }
    }

    @Override
    public void setNeedLocationUpdating(boolean value) {
      // True is forwarded at once; false only once getNeedLocationUpdating shows that no active
      // call still needs updates. Example: with two active calls needing updates, the first one
      // reporting false is not forwarded.
      if (value) {
        internalObserver.setNeedLocationUpdating(true);
      } else {
        if (!getNeedLocationUpdating()) {
          internalObserver.setNeedLocationUpdating(false);
        }
      }
    }

    @Override
    public void restartEmergencyCallReq(CallInternal call, int gid) {
      // Stores the call so tryingMsgInd reuses it for the restarted invite, then arms the timer;
      // expired() sends the new group invite.
      emergencyCall = call;
      emergencyGid = gid;
      util.scheduleTimer(emergencyCallRestartTimer, EMERGENCY_CALL_RESTART_TIMEOUT);
    }

    // This handles cancel key in between the call.
    @Override
    public void cancelEmergencyCallReq(CallInternal call) {
      // Same effect as the client cancel: clears the group, the stored call and the timer.
      cancelEmergencyCall();
    }
  }

  /** Callback from protocol to handle call messages */
  private final class CallObserver implements EpttProtocol.CallObserver {

    /** Handle incoming ADHOC_INVITE */
    @Override
    public void adhocInviteMsgInd(
        int seq,
        int callid,
        boolean missed,
        boolean reInvite,
        int callType,
        DataDescription desc,
        CallTimersIE callTimers,
        int originatorUid,
        String originator,
        int version,
        int numEntries,
        int[] entries) {

      // An invite the server marks as missed skips acceptance and goes straight to missed-call
      // recording.
      boolean doMissedCall = missed;
      CallInternal call = null;
      boolean isDup = false;
      int reason = 0;

      if (!missed) {
        // An existing call with this call id means the invite is a duplicate; it is left to that
        // call, and no cancel is sent.
        call = getCallInternal(callid);

        if (call == null) {
          // Acceptance runs in order: internal observer first, then offline forces -1, then the
          // client only if the reason is still 0. A negative reason rejects. A reason of 0 or more
          // takes a free call if one exists, otherwise -1.
          reason = internalObserver.canStartCall(false);

          if (state == 2) {
            reason = -1;
          }

          if (reason == 0) {
            reason = observer.acceptIncomingCall(false);
          }

          /* see if there is a free call available */
          if (reason >= 0) {
            if (callFreeList.size() == 0) {
              Debug.debug0(2, "CMI: No free calls. Sending cancel.");
              reason = -1;
            } else {
              synchronized (callActiveList) {
                call = callFreeList.firstElement();
                callFreeList.remove(call);
                callActiveList.add(call);
              }
            }
          } else {
            Debug.debug0(2, "CMI: Can't start call. Sending cancel.");
          }

        } else {
          Debug.debug0(8, "CMI: duplicate invite received");
          isDup = true;
        }

        /*
         * Return if duplicate since we are already processing it.
         * Send cancel response and return if we cannot process it for some
         * reason
         */
        if (!isDup && (reason < 0 || call == null)) {
          // The reason is negated for the message, so -1 is sent as 1. The cancel goes out as a
          // transaction response with no connection and tid -1.
          Packet p = epttProtocol.packCancelMsg(cancelSeqSend, callid, -1 * reason);
          if (p != null) {
            stp.sendTransactionResponse(null, p, -1);
            network.freePacket(p);
            // A repeat of the invite already recorded as missed, or a re-invite, is cancelled
            // without another missed-call entry.
            if (lastMissedCallId == callid || reInvite) {
              return;
            }
            Debug.debug1(8, "CMI: Missed Call ", callid);
            doMissedCall = true;
          } else {
            internalObserver.error(-1, CallProc.Observer.Error.FATAL, "null packet");
            return;
          }
        }
      }

      /* Process the missed call */
      if (doMissedCall) {
        // Missed calls are recorded once per call id, and never for re-invites.
        if (lastMissedCallId != callid) {
          if (!reInvite) {
            Debug.debug1(8, "CMI: Missed Call ", callid);
            lastMissedCallId = callid;
            if (call == null) {
              call = getCallInternal(callid);

              // For an invite the server marks as missed, an active call with that id means the
              // call is going on, so nothing is recorded.
              if (call != null && missed) {
                Debug.debug1(2, "CMI: Dropped missed invite since call appears to be going, callid=",
                    callid);
                return;
              }
            }

            // A free call is borrowed only to record the missed call; with none free, the record
            // is dropped.
            if (call == null) {
              /* see if there is a free call available */
              if (callFreeList.size() == 0) {
                // No free call to record this missed call with.
                return;
              } else {
                synchronized (callActiveList) {
                  call = callFreeList.firstElement();
                  callFreeList.remove(call);
                  callActiveList.add(call);
                }
              }
            }

            call.adhocInvite(
                reInvite,
                callType,
                originatorUid,
                originator,
                version,
                entries,
                true);
          }
        }

        // The borrowed call is reset and freed straight away, so missed calls do not stay in the
        // active list.
        if (call != null) {
          // Return call to freeList of calls
          synchronized (callActiveList) {
            callActiveList.remove(call);
            call.reset();
            callFreeList.add(call);
          }
        }
      } else {
        // For an accepted invite, the manager enters state 1 before the call processes the
        // message.
        if (state == 0) {
          state = 1;
          if (observer != null) {
            observer.stateChange(state);
          }
          internalObserver.stateChangeInd(state);
        }

        call.adhocInviteMsgInd(
            seq,
            callid,
            reInvite,
            callType,
            desc,
            callTimers,
            originatorUid,
            originator,
            version,
            numEntries,
            entries);
      }
    }

    /** Handle incoming GROUP_INVITE */
    @Override
    public void groupInviteMsgInd(
        int seq,
        int callid,
        boolean missed,
        boolean override,
        boolean reInvite,
        boolean emergency,
        boolean displayMissedCallNotification,
        DataDescription desc,
        CallTimersIE callTimers,
        int originatorUid,
        String originator,
        int gid) {

      boolean doMissedCall = missed;
      CallInternal call = null;
      boolean isDup = false;
      int reason = 0;

      if (!missed) {
        call = getCallInternal(callid);

        if (call == null) {
          // Override and emergency invites are passed as priority to both acceptance checks and
          // skip the blocked-group check below.
          reason = internalObserver.canStartCall(override || emergency);

          if (state == 2) {
            reason = -1;
          }

          if (reason == 0) {
            reason = observer.acceptIncomingCall(override || emergency);
          }

          if (!override && !emergency && reason >= 0) {
            if (groupList != null) {
              GroupList.Entry gle = groupList.getEntryByGid(gid);
              if (gle != null) {
                // A blocked group rejects with -10, which is sent in the cancel as 10.
                if (gle.isBlocked()) {
                  Debug.debug2(2, "CMI: Group ", gle.getName(), " is blocked. Cancel call.");
                  reason = -10;
                }
              }
            }
          }

          /* see if there is a free call available */
          if (reason >= 0) {
            if (callFreeList.size() == 0) {
              Debug.debug0(2, "CMI: No free calls. Sending cancel.");
              reason = -1;
            } else {
              synchronized (callActiveList) {
                call = callFreeList.firstElement();
                callFreeList.remove(call);
                callActiveList.add(call);
              }
            }
          } else {
            Debug.debug0(2, "CMI: Can't start call. Sending cancel.");
          }
        } else {
          Debug.debug0(8, "CMI: duplicate invite received");
          isDup = true;
        }

        /*
         * Return if duplicate since we are already processing it.
         * Send cancel response and return if we cannot process it
         * for some reason
         */
        if (!isDup && (reason < 0 || call == null)) {
          Packet p = epttProtocol.packCancelMsg(cancelSeqSend, callid, -1 * reason);
          if (p != null) {
            stp.sendTransactionResponse(null, p, -1);
            network.freePacket(p);
            // Besides the adhoc conditions, a group invite whose displayMissedCallNotification
            // flag is false is cancelled with no missed-call entry.
            if (lastMissedCallId == callid
                || reInvite
                || !displayMissedCallNotification) {
              // Not handle the miss call if we have done it
              // or it is a re-invite or the notification is disabled.
              return;
            }
            Debug.debug1(8, "CMI: Missed Call ", Integer.toString(callid));
            doMissedCall = true;
          } else {
            internalObserver.error(-1, CallProc.Observer.Error.FATAL, "null packet");
            return;
          }
        }
      }

      /* Process the missed call */
      if (doMissedCall) {
        // Not handle the same call again, a re-invite or a disabled notification.
        if (lastMissedCallId != callid && !reInvite && displayMissedCallNotification) {
          Debug.debug1(8, "CMI: Missed Call ", Integer.toString(callid));
          lastMissedCallId = callid;
          if (call == null) {
            call = getCallInternal(callid);

            if (call != null && missed) {
              Debug.debug1(2, "CMI: Dropped missed invite since call appears to be going, callid=",
                  callid);
              return;
            }
          }

          if (call == null) {
            /* see if there is a free call available */
            if (callFreeList.size() == 0) {
              // No free call to record this missed call with.
              return;
            } else {
              synchronized (callActiveList) {
                call = callFreeList.firstElement();
                callFreeList.remove(call);
                callActiveList.add(call);
              }
            }
          }

          call.groupInvite(
              override,
              reInvite,
              originatorUid,
              originator,
              gid,
              true);

          // Return call to freeList of calls
          synchronized (callActiveList) {
            // The call taken for recording is reset and returned to the free list at once.
            callActiveList.remove(call);
            call.reset();
            callFreeList.add(call);
          }
        }
      } else {
        if (state == 0) {
          state = 1;
          if (observer != null) {
            observer.stateChange(state);
          }
          internalObserver.stateChangeInd(state);
        }

        call.groupInviteMsgInd(
            seq,
            callid,
            override,
            reInvite,
            emergency,
            desc,
            callTimers,
            originatorUid,
            originator,
            gid);
      }
    }

    /** Handle TRYING */
    @Override
    public void tryingMsgInd(
        int seq,
        int callid,
        DataDescription desc,
        CallTimersIE callTimers,
        boolean emergency,
        int originatorUid) {
      // A TRYING whose call id already has a call is a repeat; it goes to that call with no
      // CallData.
      CallInternal call = getCallInternal(callid);

      if (call != null) {
        Debug.debug1(8, "CMI: Got dup trying for callid ", callid);
        call.tryingMsgInd(null, seq, callid, desc, callTimers, emergency);
        return;
      }

      // Otherwise the pending invite is found by sequence number, removed, and its transaction
      // completed before it is bound to a call.
      CallData callData = getCallBySeqNum(seq);
      if (callData != null) {
        synchronized (pendingCalls) {
          pendingCalls.remove(callData);
        }
        stp.transactionComplete(callData.tid);
        // A restarted emergency invite to the same gid reuses the call saved by
        // restartEmergencyCallReq; any other invite takes a free call.
        if (emergencyGid > 0
            && callData.calledGid == emergencyGid
            && emergencyCall != null) {
          call = emergencyCall;
        } else {
          call = getFreeCall();
        }
        if (call != null) {
          if (callData == actCallData) {
            actCall = call;
          }
          // When the pending data holds no originator (negative uid), the uid from TRYING is used.
          if (callData.originatorUid < 0) {
            callData.originatorUid = originatorUid;
          }
          call.tryingMsgInd(
              callData,
              seq,
              callid,
              desc,
              callTimers,
              emergency);
        } else {
          // The pending entry and its transaction are already gone here, so this invite is not
          // tracked further.
          Debug.debug0(2, "CMI: No free calls");
          observer.error(-1, 35, "No free calls");
        }
      } else {
        Debug.debug1(2, "CMI: cannot get call for seq ", seq);
      }
    }

    /** Send CANCEL ack */
    @Override
    public void cancelMsgInd(SignalingConnection conn, int seq, int callid, int reason) {
      // Only a CANCEL that matches a pending outgoing invite by sequence number is handled; others
      // are only logged.
      CallData callData = getCallBySeqNum(seq);
      if (callData != null) {
        boolean emergencyAutoRetry = false;
        synchronized (pendingCalls) {
          pendingCalls.remove(callData);
        }

        Packet p = epttProtocol.packCancelAckMsg(seq, callid);
        if (p != null) {
          // The ack is sent on the connection the cancel came in on, against the invite's stored
          // transaction id.
          stp.sendTransactionResponse(conn, p, callData.tid);
          network.freePacket(p);
        } else {
          observer.error(-1, 18, "null packet");
        }

        // A cancelled emergency invite re-arms the restart timer, and the observer is told that
        // the call will be retried.
        if (emergencyGid > 0 && callData.calledGid == emergencyGid) {
          Debug.debug0(2, "CMI: Server canceled call. Restart emergency call timer");
          emergencyAutoRetry = true;
          util.scheduleTimer(emergencyCallRestartTimer, EMERGENCY_CALL_RESTART_TIMEOUT);
        }

        observer.callCanceled(reason, emergencyAutoRetry);

        returnToIdleWhenNothingPending();
      } else {
        Debug.debug1(2, "CMI: Cannot get call for seq ", seq);
      }
    }

    /** CANCEL_ACK needs no handling */
    @Override
    public void cancelAckMsgInd(int seq, int callid) {
    }

    /**
     * Linear search over a snapshot. Sequence numbers wrap every 256 invites, so the first pending
     * entry with the number wins.
     */
    private CallData getCallBySeqNum(int seq) {
      CallData[] callList;
      synchronized (pendingCalls) {
        callList = pendingCalls.toArray(new CallData[pendingCalls.size()]);
      }

      for (CallData call : callList) {
        if (call.inviteSeq == seq) {
          return call;
        }
      }

      return null;
    }

    /**
     * Taking the call and marking it active happen under one lock, so two callers cannot take the
     * same call.
     */
    private CallInternal getFreeCall() {
      CallInternal call = null;
      synchronized (callActiveList) {
        if (callFreeList.size() > 0) {
          call = callFreeList.firstElement();
          callFreeList.remove(call);
          callActiveList.add(call);
        }
      }
      return call;
    }

  }

  /**
   * Forwards tester commands to the call bound in tryingMsgInd; until then actCall is null and
   * commands are ignored.
   */
  private final class ActObserver implements AutoCallTester.Observer {
    @Override
    public void endCall() {
      if (actCall != null) {
        actCall.endCall(2);
      }
    }

    @Override
    public void floorRelease() {
      if (actCall != null) {
        actCall.floorRelease();
      }
    }

    @Override
    public void floorRequest() {
      if (actCall != null) {
        actCall.floorRequest();
      }
    }

    @Override
    public void groupInvite(int gid) {
      // The returned CallData, null on failure, is what tryingMsgInd compares to pick actCall.
      actCallData = originateGroupCallInternal(gid, false);
    }

  }

  private final class EmergencyCallRestartTimer extends Util.Timer {
    EmergencyCallRestartTimer() {
      name = "CmEmergencyCallRestartTimer";
    }

    @Override
    public void expired() {
      boolean good = true;

      Debug.debug1(8, "CMI: Restart emergency call to gid=", emergencyGid);

      // While offline, the retry is postponed by rescheduling rather than abandoned.
      if (state == 2) {
        Debug.debug2(1, "CMI: Failed to restart emergency call to gid=", emergencyGid,
          " because we are offline");
        good = false;
      } else {
        if (emergencyGid > 0) {
          // The counter is advanced once here and again inside originateGroupCallInternal.
          // Example: counter 8 becomes 9, the invite goes out with 9, and the counter is left at
          // 10.
          inviteSeqSend = (inviteSeqSend + 1) % 256; // An retry of the call is a new call
          if (originateGroupCallInternal(emergencyGid, true) == null) {
            Debug.debug1(1, "CMI: Failed to restart emergency call to gid=", emergencyGid);
            good = false;
          }
        } else {
          // With no group set, as after cancelEmergencyCall, good stays true, so nothing is
          // rescheduled and retries stop.
          Debug.debug0(2, "CM: emergenyCall not set in restart emergency call");
        }
      }

      // Retries repeat every timeout until an invite is queued or the group is cleared.
      if (!good) {
        // Retry later
        util.scheduleTimer(emergencyCallRestartTimer, EMERGENCY_CALL_RESTART_TIMEOUT);
      }
    }
  }

  private final class ListCacheObserver implements ListCache.Observer {
    @Override
    public void stateChangeInd(int state) {
    }

    @Override
    public void listData(List list) {
      // List type 0 is stored as the contact list and type 1 as the group list; any other type is
      // treated as a group member list.
      if (list.type == 0) {
        contactList = (ContactList)list;
      } else if (list.type == 1) {
        groupList = (GroupList)list;
      } else {
        GroupMemberList gml = (GroupMemberList)list;
        synchronized (pendingCalls) {
          Iterator<CallData> itr = pendingCalls.iterator();
          while (itr.hasNext()) {
            CallData cd = itr.next();
            // Attached to every pending group call to that gid. Calls already bound by TRYING are
            // no longer in pendingCalls and do not receive it.
            if (cd.groupCall && (cd.calledGid == gml.id)) {
              cd.gml = gml;
            }
          }
        }
      }
    }

    @Override
    public void asyncStatusInd(int status, int type, int gid) {}
  }

  private final class SignalingTransactionObserver implements SignalingTransactionProcessor.Observer {

    @Override
    public void stateChange(SignalingTransactionProcessor.State state) {

    }

    @Override
    public void transactionFailure(int tid) {

      // The pending invite is found by transaction id under the lock, then removed in a second
      // locked step.
      CallData call = null;
      synchronized (pendingCalls) {
        Iterator<CallData> itr = pendingCalls.iterator();
        while (itr.hasNext() && call == null) {
          CallData cd = itr.next();
          if (cd.tid == tid) {
            call = cd;
          }
        }
      }

      if (call != null) {
        synchronized (pendingCalls) {
          pendingCalls.remove(call);
        }

        // A failed emergency invite is retried by the restart timer, as in cancelMsgInd.
        if ((emergencyGid > 0) && (call.calledGid == emergencyGid)) {
          Debug.debug0(2, "CMI: Failed to setup call. Restart emergency call timer");

          util.scheduleTimer(emergencyCallRestartTimer, EMERGENCY_CALL_RESTART_TIMEOUT);
        }

        // Group invites report error 16 and adhoc invites error 15.
        if (call.groupCall) {
          observer.error(-1, 16, "Invite failure");
        } else {
          observer.error(-1, 15, "Invite failure");
        }

        // May return the manager to state 0 if this was the last pending invite and no call is
        // active.
        returnToIdleWhenNothingPending();
      }
    }

    @Override
    public void resumeReq() {
    }
  }

}
