/*
 * Runs one call slot, identified by its index, between the call processing engine, the voice and
 * data path, the list cache and the upper-layer observers. Public Call methods that change the
 * call put their work on the event queue. The owned CallProc reports back through
 * CallProcObserver, and list data arrives through ListCacheObserver, which builds the participant
 * array from the contact, adhoc or group member list. A call is reported upward with
 * managerObserver.call only once its participants can be built. Notifications, location updates,
 * emergency indices, the call end and the idle state change that arrive earlier wait in the
 * pending fields until doPendingUpdates or adhocInvite replays them. callData holds the current
 * call and reset drops it, while the contact and group lists survive from one call to the next.
 */
package com.milalia.eptt.core.callproc;

import com.milalia.eptt.core.api.Call;
import com.milalia.eptt.core.api.CallManager;
import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.CallState;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.EmergencyState;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.core.dataprotocol.DataProtocol;
import com.milalia.eptt.core.epttprotocol.CallTimersIE;
import com.milalia.eptt.core.epttprotocol.DataDescription;
import com.milalia.eptt.core.epttprotocol.EpttProtocol;
import com.milalia.eptt.core.eventqueue.EventQueue;
import com.milalia.eptt.core.listcache.ListCache;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Location;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.core.platform.Voice;
import com.milalia.eptt.core.platform.VoicePrivacy;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * CallInternal
 *
 * Manages a single call. Bridges call processing, data protocol and list cache
 * events to the call and call manager observers.
 */

public class CallInternal implements Call {
  /**
   * Slot number of this call; it is handed to DataProtocol, CallProc and every voice call, and it
   * appears in every debug line and error report.
   */
  private int index = 0;

  /**
   * Owner-side callbacks for call history, state changes, location needs and emergency restart or
   * cancel requests.
   */
  private InternalObserver internalObserver = null;
  /**
   * The public Call observer; reset sets it back to null, so every use checks it first.
   */
  private Observer observer = null;

  /**
   * Receives CallProc errors, which are forwarded with this call's index.
   */
  private CallManagerInternal.InternalObserver managerInternalObserver = null;
  /**
   * Gets call(this) when the call is first reported upward, and error() when a queued request
   * finds no call data.
   */
  private CallManager.Observer managerObserver = null;

  // Small encapsulated objects
  private EventQueue eventQueue = null; // non-owned
  private Voice voice = null; // non-owned
  private ListCache lc = null; // non-owned
  /**
   * Call state as reported to observers, changed only in setCallState; CallProc's STOPPED, IDLE
   * and OFFLINE states all map to 0, and TRYING, RINGING and CONNECTED map to 1, 2 and 3.
   */
  private int state = 0;
  /**
   * Created in the constructor and fed invites and trying messages by the *MsgInd methods; its
   * callbacks arrive through cpObserver.
   */
  private CallProc cp = null; // owned
  private CallProcObserver cpObserver = null; // owned
  private DataProtocol dp = null; // owned

  /**
   * Latest contact list (type 0) and group list (type 1) delivered by the list cache; reset keeps
   * both.
   */
  private ContactList contactList = null;
  private GroupList groupList = null;
  /**
   * Member list used to resolve participants: the adhoc group list for adhoc invites, or the group
   * member list whose id matches callWaitList for group calls; its version is compared with server
   * versions to decide whether to refetch.
   */
  private GroupMemberList otherList = null;
  /**
   * Everything about the current call; null means no call. It is created by the invite handlers or
   * supplied to tryingMsgInd, and reset sets it to null.
   */
  private CallData callData = null;
  private int myUserId = 0;
  private String myUsername = null;
  private String myFirstName = null;
  private String myLastName = null;
  /**
   * Index and participant of whoever holds the floor; both are cleared on floor idle and revoke,
   * and doPendingUpdates re-resolves the participant once participants exist.
   */
  private int currentTalkerIndex = -1;
  private Participant currentTalker = null;
  /**
   * Participant state array from a notify that could not be applied yet, with its list version;
   * doPendingUpdates applies it once otherList reaches that version.
   */
  private int[] pendingNotify = null;
  private int pendingNotifyVersion = -1;
  // Key: participant index ; Value: location info
  private HashMap<Integer, LocationInfo> pendingLocationUpdates;
  private ListCacheObserver listCacheObserver = null; // owned
  /**
   * True once the call has been reported with managerObserver.call, or once this class has started
   * ending the call itself; while false, callEndedInd parks the end as pending.
   */
  private boolean callStartCalled = false;
  /**
   * Set when the server's trying message arrives; a mobile originated group call does not run
   * doPendingUpdates from listData until it is set.
   */
  private boolean gotTrying = false; // group only
  /**
   * A call end that arrived before the call start was reported, its reason, and an idle state
   * change held back behind it; all three are replayed once callStartCalled becomes true.
   */
  private boolean pendingCallEnded;
  private int pendingCallEndReason;
  private boolean pendingIdleStateChange;
  /**
   * Arguments of an adhoc invite saved while a newer contact list is fetched; listData replays
   * them when a type 0 list arrives.
   */
  private int pendingAdhocCallType;
  private int[] pendingAdhocInviteContacts = null;
  //Adhoc originator, can be userid or username
  private int pendingOriginatorUid = -1;
  private String pendingOriginator = null;
  private boolean pendingReInvite = false;
  private boolean pendingAdhocMissed = false;
  /**
   * Emergency participant indices waiting for the member list of this version; doPendingUpdates
   * applies them when otherList.version matches.
   */
  private int pendingEmergencyVersion = -1;
  private int pendingEmergencyIndicies[] = null;

  CallInternal(int index, EventQueue eq, Util util, Network network, Voice voice,
      EpttProtocol ep, VoicePrivacy vp, ListCache lc) {
    // Both objects must exist before lc.addObserver below hands the observer to the list cache.
    pendingLocationUpdates = new HashMap<Integer, LocationInfo>();
    listCacheObserver = new ListCacheObserver();
    this.index = index;
    this.eventQueue = eq;
    this.voice = voice;
    this.lc = lc;
    lc.addObserver(listCacheObserver);
    // DataProtocol is built before CallProc because CallProc takes it as an argument; registering
    // cpObserver last means any CallProc indication finds this object fully wired.
    dp = new DataProtocol(index, eq, network, voice, vp);
    cp = new CallProc(index, util, network, ep, dp, vp);
    cpObserver = new CallProcObserver();
    cp.registerObserver(cpObserver);
  }

  void registerManagerInternalObserver(CallManagerInternal.InternalObserver observer) {
    this.managerInternalObserver = observer;
  }

  void registerManagerObserver(CallManager.Observer observer) {
    this.managerObserver = observer;
  }

  void registerInternalObserver(InternalObserver observer) {
    this.internalObserver = observer;
  }

  /**
   * Replaces any earlier observer and replays what happened before it was attached: a non-zero
   * state, an emergency flag, and a floor grant (floor state 2, reported with our own participant
   * index) or floor taken (floor state 3, reported with the current talker).
   */
  @Override
  public void registerObserver(Observer observer) {
    this.observer = observer;
    // push out any needed state changes after init
    if (state != 0) {
      observer.stateChange(state);
    }

    if (isEmergencyCall()) {
      observer.emergencyCall();
    }

    // Report a floor grant or floor taken that happened before registration.
    int cpFloorState = cp.getFloorState();
    if (cpFloorState == 2) {
      observer.floorGrant(callData.callIndexMe);
    }
    else if (cpFloorState == 3) {
      observer.floorTaken(currentTalker, false);
    }

  }

  /**
   * Passed straight to CallProc, which decides whether this call needs location updates.
   */
  void registerLocation(Location location) {
    cp.registerLocation(location);
  }

  /**
   * Keep own user details around for use in creating participants.
   */
  void setUsername(int userId, String username, String firstName, String lastName) {
    this.myUserId = userId;
    this.myUsername = username;
    this.myFirstName = firstName;
    this.myLastName = lastName;
  }

  /**
   * Set voice TOS
   */
  void setVoiceTos(int value) {
    cp.setVoiceTos(value);
  }

  /**
   * Get need location update.
   *
   * @return true if this call needs location updating, otherwise false.
   */
  boolean getNeedLocationUpdating() {
    return cp.getNeedLocationUpdating();
  }

  boolean start() {
    return cp.start();
  }

  /**
   * CallProc is stopped before reset so that reset sees a STOPPED state and does not ask CallProc
   * to end the call again.
   */
  void stop() {
    cp.stop();
    reset();
  }


  void online() {
    cp.online();
  }


  void offline() {
    cp.offline();
  }


  void lowerLayerUp() {
    cp.lowerLayerUp();
  }


  void lowerLayerDown() {
    cp.lowerLayerDown();
  }


  /**
   * Ends the CallProc call with reason 0 only while CallProc is in an active state, then discards
   * all per-call data and every pending buffer so the slot can take a new call. Observers
   * registered through the register* methods, other than the public one, are kept, and so are the
   * contact and group lists.
   */
  void reset() {
    CallProc.State cpState = cp.getState();

    if (cpState != CallProc.State.STOPPED
        && cpState != CallProc.State.IDLE
        && cpState != CallProc.State.OFFLINE) {
      cp.endCall(0);
    }
    callData = null;
    pendingNotify = null;
    pendingNotifyVersion = -1;
    pendingLocationUpdates.clear();
    // With callWaitList at -1, listData ignores any member list that arrives late for the old
    // call.
    listCacheObserver.callWaitList = -1;
    observer = null;
    otherList = null;
    currentTalker = null;
    currentTalkerIndex = -1;
    pendingAdhocInviteContacts = null;
    pendingOriginatorUid = -1;
    pendingOriginator = null;
    pendingAdhocMissed = false;
    pendingReInvite = false;
    callStartCalled = false;
    gotTrying = false;
    pendingCallEnded = false;
    pendingIdleStateChange = false;
    pendingEmergencyVersion = -1;
    pendingEmergencyIndicies = null;
  }

  public int getIndex() {
    return index;
  }

  public int getState() {
    return state;
  }

  public int getFloorState() {
    return cp.getFloorState();
  }


  int getCallId() {
    return cp.getCallId();
  }


  /**
   * callData is created before CallProc sees the invite because every CallProcObserver handler
   * that needs call data drops its indication while callData is null.
   */
  void adhocInviteMsgInd(int seq, int callid, boolean reInvite, int callType,
      DataDescription desc, CallTimersIE callTimers, int originatorUid, String originator,
      int version, int numEntries, int[] entries) {
    if (callData == null) {
      callData = new CallData();
    }
    cp.adhocInviteMsgInd(seq, callid, reInvite, callType, desc, callTimers, originatorUid,
        originator, version, numEntries, entries);
  }



  void groupInviteMsgInd(int seq, int callid, boolean override, boolean reInvite, boolean emergency,
      DataDescription desc, CallTimersIE callTimers, int originatorUid, String originator,
      int gid) {
    if (callData == null) {
      callData = new CallData();
    }
    cp.groupInviteMsgInd(seq, callid, override, reInvite, emergency, desc, callTimers, originatorUid,
        originator, gid);
  }



  /**
   * Handles the server's trying response. A supplied callDataIn replaces the current call data;
   * otherwise the existing callData is kept.
   */
  void tryingMsgInd(CallData callDataIn, int seq, int callid, DataDescription desc,
      CallTimersIE callTimers, boolean emergency) {
    if (callDataIn != null) {
      callData = callDataIn;
    }
    cp.tryingMsgInd(seq, callid, desc, callTimers, emergency);

    // Set only after CallProc has handled the message, so a member list replayed below passes the
    // mobile originated check in listData.
    gotTrying = true;

    // For group calls, the member list may already sit in callData.gml; replaying it through
    // listData builds the participants now that trying has been received, which then leads to
    // doPendingUpdates.
    if (callData.groupCall) {
      listCacheObserver.callWaitList = callData.calledGid;
      if (callData.gml != null) {
        listCacheObserver.callWaitList = callData.calledGid;
        GroupMemberList gml = callData.gml;
        listCacheObserver.listData(gml);
      }
    }
    else {
      // This branch runs only for non-group calls, so the groupCall test always passes and
      // callStartCalled alone decides whether the call is reported now.
      if (!callStartCalled && (!callData.groupCall || callData.participants != null)) {
        doPendingUpdates();
      }
      else {
        Debug.debug7(8, "CI[", index, "]: don't call doPendingUpdates, callStartCalled=",
            Boolean.valueOf(callStartCalled), ", groupCall=", Boolean.valueOf(callData.groupCall),
            ", participants=", (callData.participants != null));
      }
    }
  }






  /**
   * Ends the current call.
   *
   * @param reason
   *            End reason.
   */
  public void endCall(final int reason) {
    eventQueue.enqueue(new EventQueue.Event() {
      public void process() {
        if (callData == null) {
          managerObserver.error(index, 36, "EndCall");
          return;
        }
        // Answering, ending or requesting the floor all count as user interaction with the call,
        // so each of them clears missed.
        if (callData.callhistEntry != null) {
          callData.callhistEntry.missed = false;
        }
        cp.endCall(reason);
      }
    });

  }


  /**
   * Queries if the call is an override call.
   *
   * @return true if override call, otherwise false.
   */
  public boolean getOverrideCall() {
    return (callData != null ? callData.overrideCall : false);
  }

  public boolean isReInviteCall() {
    return (callData != null ? callData.reInviteCall : false);
  }

  /**
   * Queries if the call is an emergency call.
   *
   * @return true if and only if the call is emergency.
   */
  public boolean isEmergencyCall() {
    return (callData != null ? callData.emergencyCall : false);
  }

  /**
   * Answer a call.
   */
  public void answer() {
    eventQueue.enqueue(new EventQueue.Event() {
      public void process() {
        if (callData == null) {
          managerObserver.error(index, 36, "AnswerCall");
          return;
        }
        if (callData.callhistEntry != null) {
          callData.callhistEntry.missed = false;
        }
        // Error 28 is reported when CallProc refuses the answer; observers get no other signal.
        if (!cp.answerCall()) {
          managerObserver.error(index, 28, null);
        }
      }
    });
  }

  /**
   * Request the floor.
   */
  public void floorRequest() {
    eventQueue.enqueue(new EventQueue.Event() {
      public void process() {
        if (callData == null) {
          managerObserver.error(index, 36, "FloorRequest");
          return;
        }
        if (callData.callhistEntry != null) {
          callData.callhistEntry.missed = false;
        }
        // Listen-only calls are denied locally without contacting CallProc; the observer receives
        // the same floorDeny it would get from a refused request.
        if (callData.listenOnly) {
          Debug.debug2(8, "CI[", index, "]: cannot request floor in listenOnly call");
          if (observer != null) {
            observer.floorDeny();
          }
          return;
        }
        if (!cp.floorRequest()) {
          if (observer != null) {
            observer.floorDeny();
          }
        }
      }
    });

  }

  /**
   * Release the floor.
   */
  public void floorRelease() {
    eventQueue.enqueue(new EventQueue.Event() {
      public void process() {
        if (callData == null) {
          managerObserver.error(index, 36, "FloorRelease");
          return;
        }
        // Voice mode 1 is the mode in which floor handlers in this class stop recording; recording
        // is stopped before CallProc releases the floor.
        int voiceMode = voice.getMode(index);
        if (voiceMode == 1) {
          voice.stopVoiceRecord(index);
        }
        cp.floorRelease();
      }
    });
  }

  /**
   * Cancel an emergency.
   */
  public void cancelEmergency() {
    eventQueue.enqueue(new EventQueue.Event() {
      public void process() {
        if (callData == null) {
          managerObserver.error(index, 36, "CancelEmergency");
          return;
        }
        Debug.debug3(8, "CI[", index, "]: cancelEmergency=", callData.moEmergencyCall);
        if (callData.moEmergencyCall) {
          internalObserver.cancelEmergencyCallReq(CallInternal.this);
          callData.moEmergencyCall = false;
          cp.setEmergencyState(EmergencyState.NO_EMERGENCY);
          // At state 0 no call is running, and setCallState sent the internal observer an
          // emergency restart request instead of a state change. Here the emergency end is
          // reported as reason 2, the history entry is closed, and the missing stateChange is
          // sent.
          if (state == 0) {
            Debug.debug2(8, "CI[", index, "]: tell upper layer emergency call ended");
            if (observer != null) {
              observer.ended(2);
            }
            if (callData.callhistEntry != null) {
              callData.callhistEntry.endReason = 2;
              // Duration in whole seconds from the timestamp taken when the entry was created; a
              // timestamp of 1000 and a current time of 1090000 ms give 1090 - 1000 = 90.
              callData.callhistEntry.duration = (int) (System.currentTimeMillis() / 1000 - callData.callhistEntry.timestamp);
              internalObserver.addEntry(callData.callhistEntry);
              callData.callhistEntry = null;
            }
            internalObserver.stateChange(CallInternal.this, state);
          }
        }
        else {
          managerObserver.error(index, 33, "CancelEmergency");
        }
      }
    });
  }

  /**
   * Gets the call type.
   *
   * @return integer representation of the call type
   */
  public int getCallType() {
    return (callData != null ? callData.callType : 0);
  }


  /**
   * Gets the call title (group name or "Adhoc").
   *
   * @return Call title as described.
   */
  public String getTitle() {
    String ret = null;
    if (callData == null) {
      Debug.debug2(2, "CI[", index, "]: null call data");
      ret = null;
    }
    else if (callData.title == null) {
      Debug.debug2(2, "CI[", index, "]: null call title");
      ret = "Unknown";
    }
    else {
      ret = callData.title;
    }
    return ret;
  }


  /**
   * Queries if our call is a mobile originated call or an incoming call.
   *
   * @return true if the call was mobile originated by this mobile, otherwise
   *         false
   */
  public boolean isMobileOriginated() {
    return (callData != null ? callData.mobileOriginated : false);
  }

  /**
   * Queries if this subscriber has originated an emergency call or has an emergency group call.
   *
   * @return true if the call was mobile originated emergency call by this subscriber, otherwise
   *         false
   */
  public boolean isInitiatedEmergencyCall() {
    return (callData != null ? callData.moEmergencyCall : false);
  }


  /**
   * Gets the voice privacy state in our call.
   *
   * @return true if and only if voice privacy is enabled.
   */
  public boolean getVoicePrivacyEnabled() {
    return (callData != null ? callData.voicePrivacyEnabled : false);
  }


  /**
   * Gets the originator of the call.
   *
   * @return participant representing the originator of the call.
   */
  public Participant getOriginator() {
    Participant p = null;

    if (callData != null) {
      for (Participant tmp : callData.participants) {
        if ((tmp.userId == callData.originatorUid)
            || (callData.originatorUid == -1 && callData.originator != null && callData.originator
                .equals(tmp.name))) {
          p = tmp;
          break;
        }
      }
    }

    // If failed to find the originator model in participant model, create a
    // fake one
    if (p == null && callData != null && callData.originator != null) {
      Debug.debug2(2, "CI[", index, "]: Return fake participant for originator");
      // create a fake one
      p = new Participant();
      p.index = -1;
      p.userId = callData.originatorUid;
      p.name = callData.originator;
      p.state = 2;
    }

    return p;
  }


  /**
   * Gets the call participants.
   *
   * @return array of call participants
   */
  public Participant[] getParticipants() {
    return (callData != null ? callData.participants : null);
  }


  /**
   * Gets the current talker.
   *
   * @return participant current talking
   */
  public Participant getCurrentTalker() {
    return currentTalker;
  }

  public boolean isGroupCall() {
    return (callData != null ? callData.groupCall : false);
  }

  /**
   * Gets the group we called or whose call we are in if this is a group call and it exists
   * locally.
   *
   * @return Group or null if this is not a group call or the group cannot be found.
   */
  public GroupList.Entry getGroup() {
    GroupList.Entry entry = null;
    if (callData != null && groupList != null && callData.groupCall && callData.calledGid > 0) {
      entry = groupList.getEntryByGid(callData.calledGid);
    }
    return entry;
  }

  public boolean canRxMessages() {
    return (callData != null ? callData.canRxMessages : false);
  }

  public boolean isListenOnly() {
    return (callData != null ? callData.listenOnly : false);
  }

  /**
   * Escalate a group call to emergency state.
   */
  public void escalateToEmergency() {
    eventQueue.enqueue(new EventQueue.Event() {
      public void process() {
        if (callData == null) {
          managerObserver.error(index, 36, "EscalateToEmergency");
          return;
        }
        if (!callData.groupCall) {
          managerObserver.error(index, 33, "EscalateToEmergency");
          return;
        }
        // EscalateToEmergency is not allowed to be called more
        // than once.
        if (!callData.moEmergencyCall) {
          callData.emergencyCall = true;
          callData.moEmergencyCall = true;
          if (callData.callIndexMe >= 0) {
            callData.participants[callData.callIndexMe].isEmergency = true;
          }
          cp.setEmergencyState(EmergencyState.EMERGENCY);
        }
      }
    });

  }

  /**
   * Process list notify.
   *
   * @param version list version
   * @param entries participant states
   * @param doCallback whether to notify the observer
   */
  private void processNotify(int version, int[] entries, boolean doCallback) {
    int i;

    Debug.debug5(8, "CI[", Integer.toString(index), "]: processNotify version=", version,
        ", count=", entries.length);

    if (callData != null) {
      if (callData.groupCall && otherList != null && version > otherList.version) {
        Debug.debug5(2, "CI[", index, "]: list version out of date. ", version,
            " > ", otherList.version);
        lc.listVersion(3, otherList.id, version);
        pendingNotifyVersion = version;
        pendingNotify = entries;
        return;
      }

      if (callData.participants == null) {
        Debug.debug2(2, "CI[", Integer.toString(index),
            "]: processNotify null participants. set pending");
        pendingNotifyVersion = version;
        pendingNotify = entries;
        return;
      }

      // With an odd participant count, the last entry is not taken into account.
      int size = entries.length;
      if (callData.participants.length % 2 != 0) {
        size -= 1;
      }

      if (callData.participants.length != size) {
        Debug.debug5(2, "CI[", index, "]: participants/entries length mismatch: ",
            callData.participants.length, " != ", entries.length);
        return;
      }

      for (i = 0; i < size; i++) {
        callData.participants[i].state = entries[i];
        Debug.debug3(8, "CM: participant[", i, "]: state=",
            Participant.State.getName(callData.participants[i].state));
      }

      if (observer != null && doCallback) {
        observer.update();
      }
    }
  }

  /**
   * Process pending location updates after list version update
   *
   * @param version list version
   */
  private void processPendingLocationUpdates(int version) {
    if (observer == null) {
      pendingLocationUpdates.clear();
      return;
    }

    boolean groupCall = (callData == null ? false : callData.groupCall);
    if ((groupCall && otherList != null && otherList.version == version)
        || (!groupCall && contactList != null && contactList.version == version)) {
      Set<Integer> keys = pendingLocationUpdates.keySet();
      for (Iterator<Integer> i = keys.iterator(); i.hasNext();) {
        // This local variable is the participant index key, not the call index field it shadows.
        Integer index = i.next();
        LocationInfo location = pendingLocationUpdates.get(index);
        if (location != null)
          observer.location(index, location);
      }
      pendingLocationUpdates.clear();
    }
  }

  /**
   * Process emergency state indicies
   *
   * @param version member list version
   * @param indicies participant indicies in emergency state
   */
  private void processEmergencyStateIndicies(int version, int[] indicies) {
    if (otherList != null && otherList.version == version && callData.participants != null) {
      for (int i = 0; i < callData.participants.length; i++) {
        callData.participants[i].isEmergency = false;
      }
      for (int idx : indicies) {
        if (idx < 0 || idx >= callData.participants.length || callData.participants[idx] == null) {
          Debug.debug4(2, "CI[", index, "]: Ignoring emergency participant index ", idx);
          continue;
        }
        Debug.debug6(8, "CI[", index, "]: Participant[", idx, "] = ",
            callData.participants[idx].name, " is under emergency");
        callData.participants[idx].isEmergency = true;
        // Adopting the server's view sets moEmergencyCall, which makes later call ends request an
        // emergency restart and allows cancelEmergency.
        if (idx == callData.callIndexMe && !callData.moEmergencyCall) {
          Debug.debug2(2, "CI[", index,
              "]: Server thinks I am under emergency but I don't. Make it so.");
          callData.moEmergencyCall = true;
        }
      }
      if (observer != null) {
        observer.update();
      }
    }
  }

  /**
   * Update our call state with the new state. Also reports the change to the observer and
   * the internal observers.
   *
   * @param newState
   *            New state.
   */
  private void setCallState(int newState) {
    // Don't go idle until the pending call end has been processed.
    if (newState == 0 && pendingCallEnded) {
      Debug.debug2(2, "CI[", index, "]: Don't change to idle state until pendingCallEnded called");
      pendingIdleStateChange = true;
      return;
    }

    Debug.debug5(4, "CI[", index, "]: State Change: ", CallState
        .getName(state), "->", CallState.getName(newState));
    state = newState;
    if (observer != null) {
      observer.stateChange(state);
    }
    if (internalObserver != null) {
      // When the call goes to state 0 while our own emergency is active, the internal observer
      // gets a restart request for the called gid instead of a state change; cancelEmergency later
      // sends the missing stateChange.
      if (newState == 0
          && callData != null
          && callData.moEmergencyCall) {
        Debug.debug3(1, "CI[", index, "]: Restart emergency call to ", callData.title);
        internalObserver.restartEmergencyCallReq(CallInternal.this, callData.calledGid);
      }
      else {
        internalObserver.stateChange(CallInternal.this, state);
      }
    }
  }

  // -----------------------------------------------------------------------------------

  /**
   * Process an adhoc call invite coming from lower layers.
   *
   * @param senderUid User ID of originator
   * @param contacts An array of contact extension IDs. 1023 is this user, values below 895
   *        index the contact list, others index the adhoc group list offset by 895.
   */
  void adhocInvite(boolean reInvite, int callType, int senderUid, String originator, int version, int[] contacts, boolean missed) {
    if (contactList != null && contactList.version > version) {
      Debug.debug6(1, "CI[", index, "]: Our contact list is newer than servers. ", contactList.version, " > ", version, ". Reject call.");
      if (!missed) {
        callStartCalled = true;
        endCall(7);
      }
      return;
    }

    // The newer case has already returned, so this branch runs only when the versions are equal.
    if (contactList != null && contactList.version >= version) {
      int i;

      if (contacts == null) {
        Debug.debug2(2, "CI[", Integer.toString(index), "]: Failed adhocInvite null contacts");
        if (!missed) {
          callStartCalled = true;
          endCall(0);
        }
        return;
      }


      if (callData == null) {
        callData = new CallData();
      }

      // Keep track of who initially made the call
      callData.originatorUid = senderUid;
      callData.originator = originator;

      // Contact extensions of 895 and above are looked up in this adhoc group list.
      otherList = lc.getAdhocGroupList();

      callData.callhistEntry = new CallHistEntry();
      callData.callhistEntry.timestamp = System.currentTimeMillis() / 1000; // Seconds
      callData.callhistEntry.callType = 0;
      callData.callhistEntry.mobileOriginated = callData.mobileOriginated;
      // A two-party adhoc call starts out as missed; answer, endCall and floorRequest clear the
      // flag once the user acts.
      callData.callhistEntry.missed = (contacts.length == 2 ? true : false);
      if (senderUid <= 0 && originator != null) {
        Debug.debug3(32, "CI[", index, "]: Set V11 originator to ", originator);
        callData.callhistEntry.originator = new CallHistEntry.Participant();
        callData.callhistEntry.originator.username = originator;
        callData.callhistEntry.originator.userId = senderUid;
      }

      // One history slot per contact other than ourselves. Example: contacts {1023, 5, 900} give 3
      // participants and 2 history entries, and cheIndex advances only for the other two.
      callData.callhistEntry.participants = new CallHistEntry.Participant[contacts.length - 1];
      int cheIndex = 0;
      String name;
      int userId;
      String firstName;
      String lastName;
      String phoneNumber;
      // Stays 0 if 1023 is absent from contacts, so index 0 is then treated as ourselves.
      callData.callIndexMe = 0;
      callData.participants = new Participant[contacts.length];
      for (i = 0; i < contacts.length; i++) {
        Debug.debug3(8, "CI[", Integer.toString(index), "]: Lookup contact ", Integer
            .toString(contacts[i]));

        // Special Case for me
        if (contacts[i] == 1023) {
          Debug.debug2(8, "CI[", Integer.toString(index), "]: Adding myself");

          callData.participants[i] = new Participant();
          callData.participants[i].index = i;
          callData.participants[i].userId = myUserId;
          callData.participants[i].name = myUsername;
          callData.participants[i].firstName = myFirstName;
          callData.participants[i].lastName = myLastName;
          // We are marked with state 2, the same value floorTakenInd uses to mark a participant as
          // joined; other people start at 1.
          callData.participants[i].state = 2;

          // Remember where we are...
          callData.callIndexMe = i;
          continue;
        }
        // pull them from the contact list
        else if (contacts[i] < 895) {
          if (contactList == null) {
            Debug.debug2(2, "CI[", Integer.toString(index), "]: contact list null");
            if (!missed) {
              callStartCalled = true;
              endCall(0);
            }
            return;
          }

          ContactList.Entry entry = contactList.getEntry(contacts[i]);
          if (entry == null) {
            Debug.debug4(2, "CI[", Integer.toString(index), "]: Contact ", Integer
                .toString(contacts[i]), " not found in contact list");
            if (!missed) {
              callStartCalled = true;
              endCall(0);
            }
            return;
          }
          name = entry.username;
          userId = entry.id;
          firstName = entry.firstName;
          lastName = entry.lastName;
          phoneNumber = entry.phoneNumber;
          if(entry.rxMessages == true){
            callData.canRxMessages = true;
          }
        }
        // Or from the other list
        else {
          if (otherList == null) {
            Debug.debug2(2, "CI[", Integer.toString(index), "]: other list is null");
            if (!missed) {
              callStartCalled = true;
              endCall(0);
            }
            return;
          }

          // The adhoc list is indexed from 0, so extension 900 reads entry 5.
          GroupMemberList.Entry entry = otherList.getEntry(contacts[i] - 895);
          if (entry == null) {
            Debug.debug4(2, "CI[", Integer.toString(index), "]: Contact ", Integer
                .toString(contacts[i]), " not found in other list");
            if (!missed) {
              callStartCalled = true;
              endCall(0);
            }
            return;
          }
          name = entry.username;
          userId = entry.userId;
          firstName = entry.firstName;
          lastName = entry.lastName;
          phoneNumber = entry.phoneNumber;
        }

        // and create a participant
        callData.participants[i] = new Participant();
        callData.participants[i].index = i;
        callData.participants[i].name = name;
        callData.participants[i].userId = userId;
        callData.participants[i].firstName = firstName;
        callData.participants[i].lastName = lastName;
        callData.participants[i].state = 1;

        callData.callhistEntry.participants[cheIndex] = new CallHistEntry.Participant();
        callData.callhistEntry.participants[cheIndex].username = name;
        callData.callhistEntry.participants[cheIndex].userId = userId;
        callData.callhistEntry.participants[cheIndex].firstName = firstName;
        callData.callhistEntry.participants[cheIndex].lastName = lastName;
        callData.callhistEntry.participants[cheIndex].phoneNumber = phoneNumber;
        cheIndex++;
        // If no originator id, assume that other party is the originator if
        // contact size is 2.
        // Set originator if senderUid is not 0 and equals to userId
        if ((senderUid <= 0 && originator == null && contacts.length == 2)
            || (senderUid > 0 && userId == senderUid)) {
          Debug.debug5(32, "CI[", index, "]: ", (senderUid <= 0 ? "infering" : "setting"),
              " originator to be ", name);
          callData.originatorUid = userId;
          callData.originator = name;
          callData.callhistEntry.originator = new CallHistEntry.Participant();
          callData.callhistEntry.originator.userId = userId;
          callData.callhistEntry.originator.username = name;
          callData.callhistEntry.originator.firstName = firstName;
          callData.callhistEntry.originator.lastName = lastName;
        }
      }

      // A missed invite is written to history at once with zero duration and end reason 0, and
      // callData.callhistEntry is cleared so no later end writes it again.
      if (missed) {
        callData.callhistEntry.endReason = 0;
        callData.callhistEntry.duration = 0;
        if (internalObserver != null) {
          internalObserver.addEntry(callData.callhistEntry);
        }
        callData.callhistEntry = null;
      }
      else {
        // Set call data into call ind
        callData.groupCall = false;
        callData.calledGid = -1;
        callData.overrideCall = false;
        callData.reInviteCall = reInvite;
        callData.emergencyCall = false;
        callData.mobileOriginated = false;
        callData.moEmergencyCall = false;
        callData.callType = callType;
        callData.voicePrivacyEnabled = dp.getVoicePrivacyActive();
        callData.title = "Adhoc";

        // Tell upper layer to answer the call
        managerObserver.call(this);

        callStartCalled = true;

        // Deliver a call end and idle change held while the call start was not yet reported.
        if (pendingCallEnded) {
          pendingCallEnded = false;
          cpObserver.callEndedInd(pendingCallEndReason);
        }
        if (pendingIdleStateChange) {
          pendingIdleStateChange = false;
          setCallState(0);
        }
      }
    }
    // list version older than server
    else {
      Debug.debug6(2, "CI[", index, "]: Contact list out of date. ",
          (contactList == null ? -1 : contactList.version), " < ", version, ". Re-fetch");
      // Type 0 is the list type that listData treats as the contact list; its arrival triggers the
      // replay of the arguments saved below.
      lc.listVersion(0, 0, version);
      // Save the arguments for adhocInvite() for processing after list refetch.
      pendingAdhocCallType = callType;
      pendingAdhocInviteContacts = contacts;
      pendingOriginatorUid = senderUid;
      pendingOriginator = originator;
      pendingAdhocMissed = missed;
      pendingReInvite = reInvite;
    }
  }

  //Request the group list contacts if they have not been loaded
  /**
   *
   * Process Group Invite coming from lower layers
   */
  void groupInvite(boolean override, boolean reInvite, int senderUid, String originator, int gid, boolean missed) {
    if (callData == null) {
      callData = new CallData();
    }
    callData.groupCall = true;
    callData.calledGid = gid;
    callData.overrideCall = override;
    callData.reInviteCall = reInvite;
    callData.callType = 0;
    callData.mobileOriginated = false;
    callData.moEmergencyCall = false;
    // Keep track of who initially made the call
    callData.originatorUid = senderUid;
    callData.originator = originator;

    GroupList.Entry g = (groupList != null ? groupList.getEntryByGid(gid) : null);
    String nameString;
    String fullyQualifiedName;
    if (g == null) {
      nameString = "Group";
      fullyQualifiedName = "Group";
    }
    else {
      nameString = g.name;
      fullyQualifiedName = g.getFullyQualifiedName();
      callData.canRxMessages = g.rxMessages;
      callData.listenOnly = g.listenOnly;
    }

    // A missed group invite only records a history entry, with call type 1, zero duration and end
    // reason 0, and loads no list.
    if (missed) {
      callData.callhistEntry = new CallHistEntry();
      callData.callhistEntry.timestamp = System.currentTimeMillis() / 1000; // Seconds
      callData.callhistEntry.callType = 1;
      callData.callhistEntry.mobileOriginated = false;
      callData.callhistEntry.missed = false;
      callData.callhistEntry.groupId = gid;
      callData.callhistEntry.groupName = fullyQualifiedName;
      callData.callhistEntry.endReason = 0;
      callData.callhistEntry.duration = 0;

      if (senderUid <= 0 && originator != null) {
        Debug.debug3(32, "CI[", index, "]: Set V11 originator to ", originator);
        callData.callhistEntry.originator = new CallHistEntry.Participant();
        callData.callhistEntry.originator.username = originator;
        callData.callhistEntry.originator.userId = senderUid;
      }
      internalObserver.addEntry(callData.callhistEntry);
      callData.callhistEntry = null;
    }
    else {
      callData.title = nameString;
      // mobileOriginated was set to false just above, so voice privacy here depends only on
      // whether the data protocol reports it active.
      if (!callData.mobileOriginated && dp.getVoicePrivacyActive()) {
        callData.voicePrivacyEnabled = true;
      }
      // Participants and otherList are cleared so nothing from a previous call is used before the
      // new member list arrives; callWaitList makes listData accept only the list for this gid.
      callData.participants = null;
      // Get the other guys
      this.otherList = null;
      listCacheObserver.callWaitList = gid;
      Debug.debug3(8, "CI[", index, "]: Call to group gid=", gid);
      // If the list cache cannot start the load, the call is ended with reason 0; callStartCalled
      // is set first so that end is not parked.
      if (!lc.loadList(3, gid)) {
        Debug.debug5(2, "CI[", index, "]: Fail groupInvite gid=", gid, " lcState=", lc
            .getState());
        callStartCalled = true;
        endCall(0);

      }
    }
  }


  /**
   * Encapsulated CallProc observer
   *
   * CallProcObserver
   *   Maps CallProc events to CallInternal events.
   */
  private final class CallProcObserver implements CallProc.Observer {
    /**
     * Called by call proc to indicate an error.
     *
     * @param error error constant
     * @param text text describing the error's context
     */
    public void error(CallProc.Observer.Error error, String text) {
      // Voice resources for this slot are released before the error is passed on.
      voice.cleanup(index);
      managerInternalObserver.error(index, error, text);
    }

    /**
     * Called by call proc to indicate call state change
     *
     * @param s new callproc state
     */
    public void stateChangeInd(CallProc.State s) {
      if(s == CallProc.State.STOPPED){
        setCallState(0);
      }
      else if (s == CallProc.State.IDLE) {
        setCallState(0);
      }
      else if (s == CallProc.State.TRYING) {
        setCallState(1);
      }
      else if (s == CallProc.State.RINGING) {
        setCallState(2);
      }
      else if (s == CallProc.State.CONNECTED) {
        setCallState(3);
      }
      else if(s == CallProc.State.OFFLINE){
        setCallState(0);
      }
    }


    /**
     * Called to notify of an adhoc call setup.
     *
     * @param callType call type value
     * @param senderUid call originator userId
     * @param originator call originator username
     * @param version contact list version.
     * @param contacts array of contacts.
     */
    public void adhocInviteInd(boolean reInvite, int callType, int senderUid, String originator, int version, int[] contacts) {
      adhocInvite(reInvite, callType, senderUid, originator, version, contacts, false);
    }


    /**
     * Called to notify of an group call setup.
     *
     * @param senderUid
     *            call originator's userId
     *
     * @param originator
     *            call originator's name
     * @param gid
     *            group ID
     */
    public void groupInviteInd(boolean override, boolean reInvite, int senderUid, String originator, int gid) {
      groupInvite(override, reInvite, senderUid, originator, gid, false);
    }

    /**
     * Called to indicate the call has ended.
     */
    public void callEndedInd(int reason) {
      if (callData == null) {
        Debug.debug2(2, "CI[", index,
            "]: Drop call ended on invalid call");
        return;
      }

      // Don't process call ended until the call start has been reported.
      if (!callStartCalled) {
        Debug.debug2(2, "CI[", index, "]: got callEnded when callStart has not been called yet. Wait.");
        pendingCallEnded = true;
        pendingCallEndReason = reason;
        return;
      }

      Debug.debug2(8, "CI[", Integer.toString(index), "]: callEndedInd, reason: " + reason);
      callData.callIndexMe = -1;
      pendingNotify = null;
      pendingNotifyVersion = -1;
      pendingLocationUpdates.clear();
      callData.dispatchCallerIndex = -1;
      listCacheObserver.callWaitList = -1;
      callStartCalled = false;
      pendingEmergencyVersion = -1;
      pendingEmergencyIndicies = null;
      gotTrying = false;

      // A mobile originated emergency call is restarted unless the end reason is 3, 4 or 9.
      if (callData.moEmergencyCall) {
        if (reason == 3
            || reason == 4
            || reason == 9) {
          Debug.debug2(2, "CI[", index,
              "]: no one to tell about our emergency");
          callData.emergencyCall = false;
          callData.moEmergencyCall = false;
        }
        else {
          Debug.debug3(1, "CI[", index,
              "]: mobile originated emergency call ended. Will restart call to ",
              callData.title);
          return;
        }
      }

      if (observer != null) {
        observer.ended(reason);
      }

      if (callData.callhistEntry != null) {
        // Update missed flag on call
        if (callData.callhistEntry.mobileOriginated
            && (reason == 3 || reason == 4 || reason == 5 || reason == 6 ||
              reason == 11 || reason == 10 || reason == 14 || reason == 1 ||
              reason == 7 || reason == 8 || reason == 9 || reason == 22)
            || ( !callData.callhistEntry.mobileOriginated && reason == 16)) {
          callData.callhistEntry.missed = true;
        }
        callData.callhistEntry.endReason = reason;
        callData.callhistEntry.duration = (int) (System.currentTimeMillis() / 1000 - callData.callhistEntry.timestamp);
        internalObserver.addEntry(callData.callhistEntry);
        callData.callhistEntry = null;
      }
      else {
        Debug.debug2(2, "CI[", Integer.toString(index), "]: CallHist entry was null");
      }
    }

    /**
     * Called to notify of list notification
     *
     * @param version version of list
     * @param entries entries
     */
    public void notifyInd(int version, int[] entries) {
      processNotify(version, entries, true);
    }



    /**
     * Called to indicate that the floor is idle
     */
    public void floorIdleInd() {
      if (callData == null) {
        Debug.debug2(2, "CI[", index,
            "]: Drop floor idle on invalid call");
        return;
      }

      Debug.debug2(8, "CI[", Integer.toString(index),
          "]: floorIdleInd");
      int voiceMode = voice.getMode(index);
      if (voiceMode == 1) {
        voice.stopVoiceRecord(index);
      }
      else if (voiceMode == 2) {
        dp.stopPlaying();
        try {
          voice.stopVoicePlayback(index);
        }
        catch (IllegalStateException e) {
          Debug.debug2(2, "CI[", Integer.toString(index),
              "]: floorIdleInd: stopVoicePlayback: ISE");
          Debug.exception(e);
        }
      }
      dp.resetSequenceNumbers();

      currentTalkerIndex = -1;
      currentTalker = null;
      if (observer != null) {
        observer.floorIdle();
      }

    }

    /**
     * Called to indicate that the floor has been granted
     */
    public void floorGrantInd() {
      if (callData == null) {
        Debug.debug2(2, "CI[", index, "]: Drop floor grant on invalid call");
        return;
      }
      Debug.debug2(8, "CI[", Integer.toString(index), "]: floorGrantInd");
      if (observer != null) {
        observer.floorGrant(callData.callIndexMe);
      }

      if (callData.participants != null && callData.callIndexMe < callData.participants.length) {
        currentTalkerIndex = callData.callIndexMe;
        currentTalker = callData.participants[callData.callIndexMe];
      }

      voice.startVoiceRecord(index);
      dp.startRecording();
    }

    /**
     * Called to indicate that the floor has been denied
     */
    public void floorDenyInd() {
      if (callData == null) {
        Debug.debug2(2, "CI[", index, "]: Drop floor deny on invalid call");
        return;
      }
      Debug.debug2(8, "CI[", Integer.toString(index), "]: floorDenyInd");
      int voiceMode = voice.getMode(index);
      if (voiceMode == 1) {
        voice.stopVoiceRecord(index);
      }
      if (observer != null) {
        observer.floorDeny();
      }
    }

    /**
     * Called to indicate that the floor has been taken
     */
    public void floorTakenInd(int idx, boolean overridePossible) {
      if (callData == null) {
        Debug.debug2(2, "CI[", index,
            "]: Drop floor taken on invalid call");
        return;
      }

      Debug.debug2(8, "CI[", Integer.toString(index),
          "]: floorTakenInd");
      int voiceMode = voice.getMode(index);
      if (voiceMode == 1) {
        Debug
            .debug2(8, "CI[", Integer.toString(index),
                "]: stopping record in floor taken");
        voice.stopVoiceRecord(index);
      }
      int DPState = dp.getState();
      if (DPState == 1
          || DPState == 3
          || DPState == 4
          || DPState == 2) {
        Debug.debug2(8, "CI[", index,
            "]: stop data protocol record mode");
        dp.stopRecording();
        dp.stopSending();
      }
      dp.resetSequenceNumbers();
      if (idx != callData.callIndexMe) {
        dp.startPlaying();
        voice.startVoicePlayback(index);
      }
      else {
        Debug.debug2(8, "CI[", Integer.toString(index),
            "]: early media taken");
      }

      currentTalkerIndex = idx;

      if (callData.participants != null && idx >= 0 && idx < callData.participants.length
          && callData.participants[idx] != null) {
        if (callData.participants[idx].state != 2) {
          Debug.debug4(32, "CI[", index, "]: marking participant ",
              callData.participants[idx].name, " as joined");
          callData.participants[idx].state = 2;
        }
        currentTalker = callData.participants[idx];
        if (observer != null) {
          observer.floorTaken(callData.participants[idx], overridePossible);
        }
      }
      else {
        Debug.debug5(1, "CI[", index,
            "]: floorTakenInd null participants", callData.participants, ", ",
            index);
      }
    }

    /**
     * Called to indicate that the floor has been taken and who has taken it
     */
    public void floorTakenNameInd(int version, int idx, String talker,
        boolean overridePossible) {
      if (callData == null) {
        Debug.debug2(2, "CI[", index,
            "]: Drop floor taken named on invalid call");
        return;
      }

      Debug.debug2(8, "CI[", Integer.toString(index),
          "]: floorTakenNameInd");
      int voiceMode = voice.getMode(index);
      if (voiceMode == 1) {
        Debug
            .debug2(8, "CI[", Integer.toString(index),
                "]: stopping record in floor taken");
        voice.stopVoiceRecord(index);
      }
      int DPState = dp.getState();
      if (DPState == 1
          || DPState == 3
          || DPState == 4
          || DPState == 2) {
        Debug.debug2(2, "CI[", index, "]: stop data protocol record mode");
        dp.stopRecording();
        dp.stopSending();
      }

      dp.resetSequenceNumbers();
      dp.startPlaying();
      voice.startVoicePlayback(index);

      if (callData.groupCall && otherList != null && version > otherList.version) {
        Debug.debug2(2, "CI[",
            index, "]: list version out of date. Get new copy");
        lc.listVersion(3,
            otherList.id, version);
        pendingNotifyVersion = version;
      }

      currentTalkerIndex = idx;

      // Both index and name must match; this protects against an index taken from a member list
      // version different from ours.
      if (callData.participants != null && idx >= 0 && idx < callData.participants.length
          && callData.participants[idx] != null
          && callData.participants[idx].name.equals(talker)) {
        currentTalker = callData.participants[idx];
      }
      else {
        currentTalker = new Participant();
        currentTalker.index = -1;
        currentTalker.name = talker;
        currentTalker.firstName = null;
        currentTalker.lastName = null;
        currentTalker.state = 2;
      }

      if (observer != null) {
        observer.floorTaken(currentTalker, overridePossible);
      }
    }

    /**
     * Called to indicate that the floor has been revoked from us
     */
    public void floorRevokeInd() {
      if (callData == null) {
        Debug.debug2(2, "CI[", index,
            "]: Drop floor taken named on invalid call");
        return;
      }

      Debug.debug2(8, "CI[", Integer.toString(index),
          "]: floorRevokeInd");

      int voiceMode = voice.getMode(index);
      if (voiceMode == 1) {
        voice.stopVoiceRecord(index);
      }
      dp.stopRecording();
      currentTalkerIndex = -1;
      currentTalker = null;
      if (observer != null) {
        observer.floorRevoke();
      }
    }

    /**
     * Called to indicate that voice privacy is active
     */
    public void voicePrivacyActiveInd() {
      if (callData != null) {
        callData.voicePrivacyEnabled = true;
      }
    }

    /**
     * Called to indicate that a location update has been received for a participant.
     */
    public void locationInd(int participantIndex, LocationInfo location) {
      if (callData == null) {
        Debug.debug2(2, "CI[", index,
            "]: Drop locationInd on invalid call");
        return;
      }
      if ((callData.groupCall && pendingNotify != null)
          || (!callData.groupCall && pendingAdhocInviteContacts != null)) {
        Debug.debug2(2, "CI[", index,
            "]: list version out of date. Waiting for new list to process locations");
        pendingLocationUpdates.put(participantIndex, location);
      }
      else if (observer != null) {
        observer.location(participantIndex, location);
      }
    }

    /**
     * Called to indicate that location update is needed
     */
    public void setNeedLocationUpdating(boolean value) {
      internalObserver.setNeedLocationUpdating(value);
    }

    /**
     * Called to indicate that an emergency state change or emergency participants indicies
     * received.
     */
    public void emergencyStateInd(EmergencyState state, int memberListVersion, int[] indicies) {
      if (callData == null) {
        Debug.debug2(2, "CI[", index,
            "]: Drop emergencyStateInd on invalid call");
        return;
      }
      boolean needNotify = ((state == EmergencyState.EMERGENCY) != callData.emergencyCall);
      callData.emergencyCall = (state == EmergencyState.EMERGENCY);
      Debug.debug5(8, "CI[", index, "]: EmergencyStateInd: emergency=",
          callData.emergencyCall, ", change=", needNotify);
      if (callData.emergencyCall) {
        Debug.debug4(8, "CI[", index, "]: Emergency active: ",
            (indicies != null ? indicies.length : 0), " users in emergency state");
        if (needNotify && observer != null) {
          observer.emergencyCall();
        }
        if (indicies != null) {
          // processEmergencyStateIndicies applies the indices only on an exact version match, so a
          // strictly newer local list leaves them unapplied.
          if (otherList != null && otherList.version >= memberListVersion) {
            processEmergencyStateIndicies(memberListVersion, indicies);
          }
          else {
            Debug.debug6(2, "CI[", index,
                "]: Group member list out of date. ",
                (otherList != null ? otherList.version : -1), " < ", memberListVersion,
                ". Re-fetch");
            lc.listVersion(3,
                listCacheObserver.callWaitList, memberListVersion);
            pendingEmergencyVersion = memberListVersion;
            pendingEmergencyIndicies = indicies;
          }
        }
      }
      else {
        Debug.debug2(2, "CI[", index, "]: Emergency canceled");
        if (callData.participants != null) {
          for (int i = 0; i < callData.participants.length; i++) {
            callData.participants[i].isEmergency = false;
          }
        }
        if (needNotify && observer != null) {
          observer.emergencyCancel();
        }
      }
    }
  }





  /**
   * ListCacheObserver
   */
  private final class ListCacheObserver implements ListCache.Observer {
    /**
     * gid of the member list this call waits for, or -1 for none; set by groupInvite and
     * tryingMsgInd and cleared when the call ends or resets.
     */
    int callWaitList = -1;

    /**
     * Handles list cache async status updates.
     *
     * May occur when the server responds with FAIL to a request.
     *
     * @param status status of the request
     * @param type list type
     * @param gid group ID
     */
    public void asyncStatusInd(int status, int type, int gid) {
      if (type == 3
          && callWaitList >= 0
          && gid == callWaitList
          && (status == 0
          || status == 1
          || status == 5)) {
        Debug.debug5(2, "CI[", Integer.toString(index),
            "]: LCO: asyncStatusInd: Fail to fetch call list: ", String.valueOf(gid),
            ", status=", Integer.toString(status));
        GroupMemberList gml = new GroupMemberList();
        gml.id = gid;


        if (groupList != null) {
          GroupList.Entry entry = groupList.getEntryByGid(gml.id);
          if (entry != null) {
            gml.name = entry.name;
          }
          else {
            gml.name = "Unknown";
          }
        }
        else {
          gml.name = "Unknown";
        }

        gml.dirtyState = 0;
        listData(gml);
      }
    }

    /**
     * Handles list cache state changes.
     *
     * Currently ignored.
     *
     * @param state new state
     */
    public void stateChangeInd(int state) {

    }

    /**
     * Handles new list data.
     *
     * Keeps the contact and group lists, reprocesses pending adhoc invites and
     * builds the participants of group calls.
     *
     * @param list new list data
     */
    public void listData(List list) {

      Debug.debug5(32, "CI[", index,
          "]: ListData: ", list.name, ", callWaitList=", callWaitList);

      if (list.type == 0) {
        contactList = (ContactList) list;
        if (pendingAdhocInviteContacts != null) {
          Debug.debug2(8, "CI[", index,
              "]: reprocess invite");
          // Reprocess pending adhoc call invite
          int tmpAdhocCallType = pendingAdhocCallType;
          int[] tmpIndicies = pendingAdhocInviteContacts;
          int tmpOriginatorUid = pendingOriginatorUid;
          String tmpOriginator = pendingOriginator;
          boolean tmpMissed = pendingAdhocMissed;
          boolean tmpReInvite = pendingReInvite;
          // The saved fields are cleared before adhocInvite runs, because adhocInvite saves them
          // again if the new list is still older than the server's version.
          pendingAdhocCallType = 0;
          pendingAdhocInviteContacts = null;
          pendingOriginatorUid = -1;
          pendingOriginator = null;
          pendingAdhocMissed = false;
          pendingReInvite = false;
          adhocInvite(tmpReInvite, tmpAdhocCallType, tmpOriginatorUid, tmpOriginator, list.version, tmpIndicies, tmpMissed);
          processPendingLocationUpdates(list.version);
        }
      }
      else if (list.type == 1) {
        groupList =(GroupList) list;
      }
      else {

        /*
         * The below is either a dispatch group call or a regular group call
         */
        if (callWaitList >= 0) {
          if (((GroupMemberList) list).id != callWaitList) {
            return;
          }
        }
        else {
          return;
        }
        otherList = (GroupMemberList) list;


        // A type 2 list is stored as otherList but builds no participants.
        if (list.type == 2) {
          return;
        }

        // Grab the group name and initial list of People for the group call

        if (callData == null) {
          Debug.debug2(2, "CI[", index, "]: Drop listDataInd on invalid call");
          return;
        }
        callData.title = list.name;
        callData.callIndexMe = -1;
        // One extra slot is reserved at the end for a dispatch caller. Example: 4 members and a
        // dispatch caller index above 0 give 5 slots, with the caller at index 4.
        int count = otherList.getEntryCount();
        // Dispatch case we need to tack on former dispatcher at the end
        // of the list
        if (callData.dispatchCallerIndex > 0) {
          Debug.debug0(8, "CM: Make room for dispatch caller");
          count++;
        }

        // A fresh history entry is started every time the member list is processed, timestamped
        // now in seconds.
        callData.callhistEntry = new CallHistEntry();
        callData.callhistEntry.timestamp = System.currentTimeMillis() / 1000; // Seconds
        callData.callhistEntry.callType = 1;
        callData.callhistEntry.mobileOriginated = callData.mobileOriginated;
        callData.callhistEntry.missed = false;
        callData.callhistEntry.groupId = callWaitList;
        callData.callhistEntry.groupName = callData.title;

        callData.participants = new Participant[count];
        GroupMemberList.Entry entry;
        GroupMemberList.GroupMemberListIterator itr = otherList.iterator();
        int i = 0;
        while (itr.hasNext()) {
          entry = itr.next();

          callData.participants[i] = new Participant();
          callData.participants[i].index = i;
          callData.participants[i].name = entry.username;
          callData.participants[i].userId = entry.userId;
          callData.participants[i].firstName = entry.firstName;
          callData.participants[i].lastName = entry.lastName;

          // Is this entry me?
          if ((myUserId > 0 && entry.userId == myUserId)
              || (myUserId <= 0 && entry.username.compareTo(myUsername) == 0)) {
            if (callData.moEmergencyCall) {
              Debug.debug2(8, "CI[", index, "]: Setting myself in emergency state");
              callData.participants[i].isEmergency = true;
            }
            callData.callIndexMe = i;
            callData.listenOnly = entry.listenOnly;
          }

          callData.participants[i].state = 1;
          callData.participants[i].listenOnly = entry.listenOnly;

          if (callData.originatorUid > 0 && callData.participants[i].userId == callData.originatorUid) {
            Debug.debug3(32, "CI[", index, "]: setting originator to be ", callData.participants[i].name);
            callData.originator = callData.participants[i].name;
            callData.callhistEntry.originator = new CallHistEntry.Participant();
            callData.callhistEntry.originator.userId = callData.participants[i].userId;
            callData.callhistEntry.originator.username = callData.participants[i].name;
            callData.callhistEntry.originator.firstName = callData.participants[i].firstName;
            callData.callhistEntry.originator.lastName = callData.participants[i].lastName;
          }
          i++;
        }

        // Dispatch case
        if (callData.dispatchCallerIndex > 0) {
          Debug.debug3(8, "CI[", Integer.toString(index), "]: Adding originator ",
              Integer.toString(callData.dispatchCallerIndex));

          // The dispatch caller is resolved in the adhoc group list at the dispatch index minus
          // 895. If the list or the entry is missing, the call is ended with reason 0 and further
          // list data is no longer awaited.
          GroupMemberList adhocList = lc.getAdhocGroupList();

          //Adhoc list is null, adhoc list not current
          if (adhocList == null) {
            Debug.debug2(8, "CI[", Integer.toString(index),
                "]: adhoc list is null");
            callWaitList = -1;
            callData.callIndexMe = -1;
            callData.dispatchCallerIndex = -1;
            callStartCalled = true;
            endCall(0);
            return;
          }

          entry = adhocList.getEntry(callData.dispatchCallerIndex - 895);
          if (entry == null) {
            Debug.debug4(8, "CI[", Integer.toString(index), "]: Contact ",
                Integer.toString(callData.dispatchCallerIndex), " not found in other list");
            callWaitList = -1;
            callData.callIndexMe = -1;
            callData.dispatchCallerIndex = -1;
            callStartCalled = true;
            endCall(0);
            return;
          }

          Debug.debug3(32, "CI[", Integer.toString(index), "]: Dispatch caller is ",
              entry.username);
          callData.participants[count - 1] = new Participant();
          callData.participants[count - 1].index = count - 1;
          callData.participants[count - 1].name = entry.username;
          callData.participants[count - 1].userId = entry.userId;
          callData.participants[count - 1].firstName = entry.firstName;
          callData.participants[count - 1].lastName = entry.lastName;
          callData.participants[count - 1].state = 1;
          callData.participants[count - 1].listenOnly = entry.listenOnly;
          if (callData.originatorUid > 0 && callData.participants[i].userId == callData.originatorUid) {
            Debug.debug3(32, "CI[", index, "]: setting originator to be ", callData.participants[count-1].name);
            callData.originator = callData.participants[count - 1].name;
            callData.callhistEntry.originator = new CallHistEntry.Participant();
            callData.callhistEntry.originator.userId = callData.participants[count-1].userId;
            callData.callhistEntry.originator.username = callData.participants[count-1].name;
            callData.callhistEntry.originator.firstName = callData.participants[count-1].firstName;
            callData.callhistEntry.originator.lastName = callData.participants[count-1].lastName;
          }
        }

        // I am not in the member list, add myself at the end
        if (callData.callIndexMe == -1) {
          Debug.debug2(8, "CI[", Integer.toString(index), "]: Add myself to group list");
          Participant newparticipants[] = new Participant[callData.participants.length + 1];
          for (i = 0; i < callData.participants.length; i++) {
            newparticipants[i] = callData.participants[i];
          }
          newparticipants[i] = new Participant();
          newparticipants[i].index = i;
          newparticipants[i].name = myUsername;
          newparticipants[i].userId = myUserId;
          newparticipants[i].firstName = myFirstName;
          newparticipants[i].lastName = myLastName;
          newparticipants[i].state = 2;
          if (callData.moEmergencyCall) {
            Debug.debug2(8, "CI[", index, "]: Setting myself in emergency state");
            newparticipants[i].isEmergency = true;
          }
          callData.callIndexMe = i;
          callData.participants = newparticipants;
        }

        // No pending update until trying is received for a mobile originated call.
        if (callData.mobileOriginated && (!gotTrying)) {
          Debug.debug2(2, "CI[", index, "]: waiting for server, don't call doPendingUpdates");
          return;
        }

        doPendingUpdates();
      }
    }
  }



  /**
   * Runs once participants exist and reports the call. Steps: restore the current talker when the
   * floor is taken (state 3); apply parked emergency indices and notify states when their versions
   * match otherList; report the call start, or refresh the observer; deliver buffered locations;
   * then replay a parked end and idle change. The end comes last because callEndedInd parks it
   * again while callStartCalled is false.
   */
  private void doPendingUpdates() {
    Debug.debug2(8, "CI[", index, "]: doPendingUpdates");
    int floorState = cp.getFloorState();
    if (floorState == 3 &&
        callData.participants != null &&
        currentTalkerIndex >= 0 &&
        currentTalkerIndex < callData.participants.length &&
        callData.participants[currentTalkerIndex] != null) {
      callData.participants[currentTalkerIndex].state = 2;
      currentTalker = callData.participants[currentTalkerIndex];
    }

    if (pendingEmergencyVersion > 0 && pendingEmergencyVersion == otherList.version) {
      int tmpVersion = pendingEmergencyVersion;
      int[] tmp = pendingEmergencyIndicies;
      pendingEmergencyVersion = -1;
      pendingEmergencyIndicies = null;
      Debug.debug2(2, "CI[",
          index, "]: process pending emergency states");
      processEmergencyStateIndicies(tmpVersion, tmp);
    }

    boolean doPendingLocationUpdates = false;
    if (pendingNotify != null && otherList != null && pendingNotifyVersion == otherList.version) {
      Debug.debug2(2, "CI[",
          index, "]: process pending notify");
      int[] tmp = pendingNotify;
      int tmpVersion = pendingNotifyVersion;
      pendingNotify = null;
      pendingNotifyVersion = -1;
      doPendingLocationUpdates = true;
      // The callback is suppressed here because the call start or the update below already tells
      // the observer.
      processNotify(tmpVersion, tmp, false);
    }

    if (!callStartCalled) {
      callStartCalled = true;
      managerObserver.call(this);
    }
    else {
      if (observer != null) {
        observer.update();
        // Notify this call's observer the current floor taken state.
        if (floorState == 3 && currentTalker != null) {
          observer.floorTaken(currentTalker, false);
        }
      }
    }

    // Locations are delivered only when a parked notify was just applied, since that is the point
    // where the member list version they refer to is known to be current.
    if (doPendingLocationUpdates && otherList != null) {
      processPendingLocationUpdates(otherList.version);
    }

    // Process pending call ended after call start has been reported.
    if (pendingCallEnded) {
      Debug.debug2(8, "CI[", index, "]: process pending call end");
      // Clear the flag first since callEndedInd() runs synchronously.
      pendingCallEnded = false;
      cpObserver.callEndedInd(pendingCallEndReason);
    }

    // Apply the idle state change that was held back by the pending call end.
    if (pendingIdleStateChange) {
      Debug.debug2(8, "CI[", index, "]: process pending idle state change");
      pendingIdleStateChange = false;
      setCallState(0);
    }
  }

  /**
   * Callbacks from a call to its owner: history entries, state changes, the need for location
   * updates, and requests to restart or cancel this subscriber's emergency call.
   */
  interface InternalObserver {
    boolean addEntry(CallHistEntry entry);

    void stateChange(CallInternal call, int state);

    void setNeedLocationUpdating(boolean value);

    void restartEmergencyCallReq(CallInternal call, int gid);

    void cancelEmergencyCallReq(CallInternal call);
  }
}
