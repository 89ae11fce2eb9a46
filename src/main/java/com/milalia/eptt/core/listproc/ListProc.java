/*
 * Runs a state machine (STOPPED, OFFLINE, IDLE, LIST_SYNC) that takes list-row bundles and
 * list-complete messages from the protocol layer, acknowledges them through the signaling
 * transaction processor, and forwards rows and results to one observer. Each protocol event is
 * passed to the current state object, so the same message is handled differently per state, and
 * setState swaps that object and notifies the observer. A supervision timer bounds a sync in
 * LIST_SYNC, and a polling timer holds back the list-complete ack until the observer reports its
 * row processing done. Sequence numbers, the pending token and the transaction id are shared by
 * all states and cleared on stop. The observer must be registered before start, because every
 * transition calls it.
 */
package com.milalia.eptt.core.listproc;

import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.epttprotocol.EpttProtocol;
import com.milalia.eptt.core.epttprotocol.EpttProtocol.ListObserver.ListRow;
import com.milalia.eptt.core.epttprotocol.SignalingTransactionProcessor;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Location;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.Util;

/**
 * List Processor
 * 
 */
public final class ListProc {
  
  /**
   * Supervision limit for a sync; when it expires while still in LIST_SYNC the processor falls
   * back to IDLE with a LIST_SYNC_TIMEOUT error.
   */
  private static final int LIST_SYNC_TIMEOUT = 10000;
  /**
   * Interval for rechecking whether the observer has finished its rows, and for waiting out
   * OFFLINE, before the list-complete ack is sent.
   */
  private static final int WAIT_LIST_ROW_PROC_TIMEOUT = 250;
  
  /**
   * List processor state
   */
  public static enum State {
    STOPPED,
    IDLE,
    LIST_SYNC,
    OFFLINE
  }
  
  /**
   * List processor observer interface
   */
  public static interface Observer {
    /** Error kinds reported to the observer */
    public static enum Error {
      FATAL,
      TRANSACTION_FAILURE,
      LIST_SYNC_TIMEOUT
    }
    
    /**
     * State change indication
     * 
     * @param state current state
     */
    public void stateChangeInd(State state);
    
    /**
     * Rows of List Indication
     * 
     * @param listRows Array of list rows
     */
    public void listRowBundleInd(ListRow[] listRows);
    
    /**
     * Error indication
     * 
     * @param error Error being reported
     * @param detail Reason for error
     */
    public void error(Error error, String detail);
    
    /**
     * List complete indication
     * 
     * @param token The token ID from the lms
     */
    public void listCompleteInd(int token);

    /**
     * Boolean value if list row packets are all processed yet
     */
    public boolean isListRowProcessingComplete();
    
    /**
     * DND array of the contacts
     */
    public boolean[] getContactsDnd();
    
    /**
     * Request version value for Contact List
     */
    public int getContactsVersion();
    
    /**
     * DND array of the groups
     */
    public boolean[] getGroupsDnd();
    
    /**
     * Request version value for Groups List
     */
    public int getGroupsVersion();
  }
  private Observer observer = null;
  private StoppedState stoppedState = new StoppedState();
  private IdleState idleState = new IdleState();
  private ListSyncState listSyncState = new ListSyncState();
  private OfflineState offlineState = new OfflineState();
  private BaseState currentState = stoppedState;
  
  /**
   * Last accepted sequence numbers, -1 meaning none; duplicate detection compares only against the
   * latest accepted bundle.
   */
  private int listRowBundleSeqRecv = -1;
  private int listCompleteSeqRecv = -1;
  /**
   * Token from the latest list-complete message, echoed in the ack built when WaitListRowProcTimer
   * fires.
   */
  private int listCompleteTokenRecv = 0;
  /**
   * Transaction id passed with acks; it is reset to -1 after each use and on stop.
   */
  private int currentTid = -1;
  private WaitListRowProcTimer waitListRowProcTimer = new WaitListRowProcTimer();
  
  private ListObserver listObserver = new ListObserver();

  private Util util;
  private Network network;
  private Location location = null;
  private SignalingTransactionProcessor stp;
  private EpttProtocol epttProtocol;

  public ListProc(Util util, Network network, EpttProtocol ep, SignalingTransactionProcessor stp) {
    this.util = util;
    this.network = network;
    epttProtocol = ep;
    // Protocol events are routed to currentState from construction onward, so events that arrive
    // while STOPPED reach the ignoring handlers of BaseState.
    epttProtocol.registerListObserver(listObserver);
    this.stp = stp;
    stp.addObserver(new SignalingTransactionObserver());
  }
  
  /**
   * Start the list processor
   */
  public boolean start() {
    // Only StoppedState overrides start; in any other state this returns false and changes
    // nothing.
    return currentState.start();
  }
  
  /**
   * Stop the list processor
   */
  public void stop() {
    currentState.stop();
  }
  
  /**
   * Reset sequence numbers
   */
  public void resetSequenceNumbers() {
    listRowBundleSeqRecv = -1;
    listCompleteSeqRecv = -1;
  }
  
  /**
   * Register list processor observer
   * 
   * @param observer Observer to register
   */
  public void registerObserver(Observer observer) {
    this.observer = observer;
  }
  
  /**
   * Register location object
   * 
   * @param location Location
   */
  public void registerLocation(Location location) {
    this.location = location;
  }
  
  /**
   * Go online
   */
  public void online() {
    // Only OFFLINE is left, always to IDLE; in any other state this does nothing.
    if (getState() == State.OFFLINE) {
      setState(State.IDLE);
    }
  }
  
  /**
   * Go offline
   */
  public void offline() {
    // Moves to OFFLINE without cancelling timers, so a pending wait timer keeps polling until
    // online() returns to IDLE.
    if (getState() != State.STOPPED) {
      setState(State.OFFLINE);
    }
  }
  
  /**
   * Get debug information
   * 
   * @return Array of name / value pairs
   */
  public String[][] getDebugInfo() {
    // Three name/value rows; the first is a header row whose value is null.
    String[][] info = new String[3][2];
    info[0][0] = "ListProc";
    info[0][1] = null;
    info[1][0] = "State";
    info[1][1] = getState().toString();
    info[2][0] = "SessionToken";
    info[2][1] = Integer.toString(listSyncState.sessionToken);
    return info;
  }
  
  public State getState() {
    return currentState.getState();
  }
  
  /**
   * The state object is swapped before the observer is notified, so the observer already sees the
   * new state from getState().
   */
  private void setState(State state) {
    Debug.debug3(4, "LP: State change: ", getState(), "->", state);
    if (state == State.STOPPED) {
      currentState = stoppedState;
    } else if (state == State.IDLE) {
      currentState = idleState;
    } else if (state == State.LIST_SYNC) {
      currentState = listSyncState;
    } else if (state == State.OFFLINE) {
      currentState = offlineState;
    }
    observer.stateChangeInd(state);
  }
  
  private abstract class BaseState {
    public abstract State getState();
    public boolean start() { return false; }
    /**
     * A no-op when already STOPPED; otherwise it clears the tid and sequence numbers, cancels both
     * timers and moves to STOPPED. Stopping during a sync reports LIST_SYNC_TIMEOUT before the
     * STOPPED indication.
     */
    public void stop() {
      if (getState() != State.STOPPED) {
        Debug.debug0(8, "LP: stop");
        currentTid = -1;
        resetSequenceNumbers();
        util.cancelTimer(listSyncState.supervisionTimer);
        util.cancelTimer(waitListRowProcTimer);
        if (getState() == State.LIST_SYNC) {
          observer.error(Observer.Error.LIST_SYNC_TIMEOUT, null);
        }
        setState(State.STOPPED);
      }
    }
    /**
     * Default handlers drop events; STOPPED and OFFLINE use all three, and LIST_SYNC uses the ad
     * hoc one.
     */
    public void listRowBundleInd(int seq, ListRow[] listRows) {
      Debug.debug1(8, "LP: Ignore listRowBundle in state ", getState());
    }
    public void listRowBundleAdhocInd(ListRow[] listRows) {
      Debug.debug1(8, "LP: Ignore listRowBundleAdhoc in state ", getState());
    }
    public void listCompleteInd(int seq, int token) {
      Debug.debug1(8, "LP: Ignore listComplete in state ", getState());
    }
  }
  
  private final class StoppedState extends BaseState {
    @Override
    public State getState() {
      return State.STOPPED;
    }
    public boolean start() {
      Debug.debug0(8, "LP: start");
      // Start leads to OFFLINE, not IDLE, so online() must be called before any list event is
      // handled.
      setState(State.OFFLINE);
      return true;
    }
  }
  
  private final class IdleState extends BaseState {
    @Override
    public State getState() {
      return State.IDLE;
    }
    @Override
    public void listRowBundleInd(int seq, ListRow[] listRows) {
      // Every bundle is acked before the duplicate check, so a resent bundle is acked again but
      // not forwarded a second time.
      Packet p = epttProtocol.packListRowAckMsg(seq);
      if (p == null) {
        // Without an ack the processor goes straight to STOPPED and then reports FATAL.
        setState(State.STOPPED);
        observer.error(Observer.Error.FATAL, "null packet");
        return;
      }
      // IDLE tracks no transaction id, so -1 is passed.
      stp.sendTransactionResponse(null, p, -1);
      network.freePacket(p);
      if (seq == listRowBundleSeqRecv) {
        Debug.debug1(8, "LP: listRowBundleInd dup: ", Integer.toString(seq));
        return;
      }
      listRowBundleSeqRecv = seq;
      // A new bundle in IDLE starts a sync: enter LIST_SYNC, arm supervision, then pass the rows
      // on. For example, if seq 4 was last accepted, a repeated 4 is only acked, while 5 enters
      // LIST_SYNC.
      setState(State.LIST_SYNC);
      listSyncState.startSupervisionTimer();
      observer.listRowBundleInd(listRows);
    }
    @Override
    public void listRowBundleAdhocInd(ListRow[] listRows) {
      // Ad hoc rows go straight to the observer with no ack, sequence check or state change.
      observer.listRowBundleInd(listRows);
    }
    @Override
    public void listCompleteInd(int seq, int token) {
      Debug.debug3(8, "LP: listCompleteInd in IDLE state: ", Integer.toString(seq), ": ", Integer.toString(token));
      //On list complete, acknowledge now or keep waiting for list row processing
      listCompleteSeqRecv = seq;
      listCompleteTokenRecv = token;
      // The wait check runs at once rather than being scheduled, so the ack goes out now if rows
      // are done and polling starts otherwise. Unlike LIST_SYNC, observer.listCompleteInd is not
      // called here.
      waitListRowProcTimer.expired();
    }
  }
  
  private final class ListSyncState extends BaseState {
  
    private final class SupervisionTimer extends Util.Timer {
      public SupervisionTimer() {
        name = "LpSupervisionTimer";
      }
      @Override
      public void expired() {
        // Covers a timer that fires after the state has already left LIST_SYNC, e.g. after a
        // transaction failure moved it to IDLE or offline() moved it to OFFLINE.
        if (currentState.getState() != State.LIST_SYNC) {
          Debug.debug0(2, "LP: Not in LIST_SYNC state in timeout");
          return;
        }
        setState(State.IDLE);
        observer.error(Observer.Error.LIST_SYNC_TIMEOUT, null);
      }
    }
    private SupervisionTimer supervisionTimer = new SupervisionTimer();
    
    public int sessionToken = 0;
    
    @Override
    public State getState() {
      return State.LIST_SYNC;
    }
    @Override
    public void listRowBundleInd(int seq, ListRow[] listRows) {
      Debug.debug0(8, "LP: ListRows");
      // Same ack-then-duplicate order as IDLE, but the ack uses currentTid and clears it. A null
      // packet reports FATAL yet stays in LIST_SYNC, so the supervision timer can still end the
      // sync.
      Packet p = epttProtocol.packListRowAckMsg(seq);
      if (p == null) {
        observer.error(Observer.Error.FATAL, "null packet");
        return;
      }
      stp.sendTransactionResponse(null, p, currentTid);
      currentTid = -1;
      network.freePacket(p);
      if (seq == listRowBundleSeqRecv) {
        Debug.debug1(8, "LP: listRowBundleInd dup: ", Integer.toString(seq));
        return;
      }
      listRowBundleSeqRecv = seq;
      // Supervision is scheduled again for each new bundle; duplicates return earlier and do not
      // reschedule it.
      util.scheduleTimer(supervisionTimer, LIST_SYNC_TIMEOUT);
      observer.listRowBundleInd(listRows);
    }
    @Override
    public void listCompleteInd(int seq, int token) {
        // Supervision ends before the wait check, so it cannot fire while the ack is pending. The
        // observer's listCompleteInd follows that first check, which may already have sent the ack
        // and moved to IDLE.
        util.cancelTimer(supervisionTimer);
        listCompleteSeqRecv = seq;
        listCompleteTokenRecv = token;
        waitListRowProcTimer.expired();
        observer.listCompleteInd(token);
    }
    public void startSupervisionTimer() {
      util.scheduleTimer(supervisionTimer, LIST_SYNC_TIMEOUT);
    }
  }
  
  private final class OfflineState extends BaseState {
    @Override
    public State getState() {
      return State.OFFLINE;
    }
  }
  
  private final class WaitListRowProcTimer extends Util.Timer {    
    public WaitListRowProcTimer() {
      name = "LpWaitListRowProcTimer";
    }
    
    @Override
    public void expired() {
      // In OFFLINE the observer is not consulted at all; the check repeats until some other state
      // is reached.
      if (getState() == State.OFFLINE) {
        // Offline: keep waiting and ack once online() has returned to IDLE.
        util.scheduleTimer(waitListRowProcTimer, WAIT_LIST_ROW_PROC_TIMEOUT);
        return;
      }
      if (observer.isListRowProcessingComplete()) {
        //ListRow processing complete. Send List Complete ACK and move to IDLE
        boolean[] contactsDnd = observer.getContactsDnd();
        int contactsVersion = observer.getContactsVersion();
        boolean[] groupsDnd = observer.getGroupsDnd();
        int groupsVersion = observer.getGroupsVersion();
        // The ack carries the sequence number and token of the latest list-complete message, plus
        // the DND arrays and versions read from the observer just above.
        Packet p = epttProtocol.packListCompleteAckMsg(listCompleteSeqRecv, listCompleteTokenRecv, contactsDnd, contactsVersion, groupsDnd, groupsVersion);
        if (p == null) {
          // A null ack still moves to IDLE before FATAL is reported, whereas a null bundle ack in
          // IDLE stops the processor.
          setState(State.IDLE);
          observer.error(Observer.Error.FATAL, "null packet");
          return;
        }
        stp.sendTransactionResponse(null, p, currentTid);
        currentTid = -1;
        network.freePacket(p);
        setState(State.IDLE);
      } else {
        //ListRow processing not complete. Wait for its completion.
        Debug.debug0(2, "LP: ListRow processing not complete. Wait.");
        // There is no retry limit: polling repeats until the observer reports completion or stop
        // cancels the timer.
        util.scheduleTimer(waitListRowProcTimer, WAIT_LIST_ROW_PROC_TIMEOUT);
      }
    }
  }
  
  /**
   * Each handler only logs and hands the event to the current state object; all differences in
   * behaviour live in the state classes.
   */
  private class ListObserver implements EpttProtocol.ListObserver {
    @Override
    public void listCompleteMsgInd(int seq, int token) {
      Debug.debug3(8, "LP: listCompleteMsgInd: ", Integer.toString(seq), ":", Integer.toString(token));
      currentState.listCompleteInd(seq, token);
    }
    @Override
    public void listRowBundleMsgInd(int seq, ListRow[] listRows) {
      Debug.debug3(8, "LP: listRowBundleMsgInd: ", Integer.toString(seq), ":", Integer.toString(listRows.length));
      currentState.listRowBundleInd(seq, listRows);
    }
    @Override
    public void listRowBundleAdhocIeInd(ListRow[] listRows) {
      Debug.debug1(8, "LP: listRowBundleAdhocIeInd: ", Integer.toString(listRows.length));
      currentState.listRowBundleAdhocInd(listRows);
    }
  }
  
  private final class SignalingTransactionObserver implements SignalingTransactionProcessor.Observer {
    /**
     * Signaling state changes and resume requests need no action here.
     */
    @Override
    public void stateChange(SignalingTransactionProcessor.State state) {
    }
    @Override
    public void transactionFailure(int tid) {
      // Every failure in IDLE or LIST_SYNC moves to IDLE, whatever the tid.
      if (getState() == State.STOPPED || getState() == State.OFFLINE) {
        return;
      }
      // A failure during LIST_SYNC leaves supervision scheduled; if it fires later, it meets the
      // not-in-LIST_SYNC guard and does nothing.
      setState(State.IDLE);
      observer.error(Observer.Error.TRANSACTION_FAILURE, null);
    }
    @Override
    public void resumeReq() {
    }
  }
}
