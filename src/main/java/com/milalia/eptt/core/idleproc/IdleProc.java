/*
 * Runs the client's idle-time signaling as a state machine. It sends idle updates carrying
 * location and do-not-disturb lists, presence and group presence requests, block/unblock and
 * request-to-talk messages, and it answers server ping, config update and idle update messages.
 * Public calls go to the current state object; BaseState supplies defaults and each subclass
 * overrides the replies, cancels and failures it handles. Every queued request is recorded as a
 * Transaction in a list guarded by its own lock; replies complete these records, while cancels and
 * reset cancel them. registerObserver must be called before start, since every state change
 * notifies the observer.
 */
package com.milalia.eptt.core.idleproc;

import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.DndState;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.epttprotocol.CallDropReportIE;
import com.milalia.eptt.core.epttprotocol.EpttProtocol;
import com.milalia.eptt.core.epttprotocol.NetworkFailureReportIE;
import com.milalia.eptt.core.epttprotocol.SignalingConnection;
import com.milalia.eptt.core.epttprotocol.SignalingTransactionProcessor;
import com.milalia.eptt.core.epttprotocol.SqmReportIE;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Location;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

public final class IdleProc {
    /**
     * Declaration order matters: doInitialLocationReport compares ordinals, so only states lying
     * strictly between STOPPED and OFFLINE count as active.
     */
    public enum State {
        STOPPED,
        IDLE,
        PRESENCE,
        GROUP_PRESENCE,
        UPDATE,
        OFFLINE
    }

    /**
     * Receives every indication. On FATAL the machine has already moved to STOPPED; on
     * TRANSACTION_FAILURE it has already moved to OFFLINE.
     */
    public interface Observer {
        public enum Error {
            FATAL,
            TRANSACTION_FAILURE
        }

        public void error(Error type, String description);
        public void stateChangeInd(State state);
        public void groupPresenceInd(int group, int count, int[] presence, int version, int memberListVersion);
        public void configUpdateInd(String configUrl);
        public void softwareUpgradeInd(int ver);
        public void sessionResetInd();
        public void messageNotifyInd(int totalMessages, int unopenedMessages);
        public void contactPresenceInd(int count, int[] presence);
        public void groupPresenceInd(int count, int[] presence);
        public void sentMessageStateNotify();
        public void listVersion(int listType, int listId, int version);
        public void redundancyStatus(int id, boolean primary, SignalingConnection connID);

        public void requestToTalk(boolean emergency, String id);
        public void forceReRegister();

        /**
         * Called only when the needLocationUpdating flag actually flips, not on every check.
         */
        public void setNeedLocationUpdating(boolean needUpdating);

        /**
         * The four getters are read afresh each time sendIdleUpdate builds a message.
         */
        public boolean[] getContactsDnd();
        public int getContactsVersion();
        public boolean[] getGroupsDnd();
        public int getGroupsVersion();
    }

    /**
     * Caps the pending and in-flight reports together; any report past the cap is logged and
     * dropped.
     */
    private static final int SQM_NODES_MAX = 10;

    private Util util;
    private Network network;
    private EpttProtocol ep;
    private SignalingTransactionProcessor stp;

    private Location location = null;

    /**
     * One instance of each state is created here and reused; switching states only reassigns
     * currentState.
     */
    private StoppedState stoppedState = new StoppedState();
    private IdleState idleState = new IdleState();
    private PresenceState presenceState = new PresenceState();
    private GroupPresenceState groupPresenceState = new GroupPresenceState();
    private UpdateState updateState = new UpdateState();
    private OfflineState offlineState = new OfflineState();
    private BaseState currentState = stoppedState;

    private Observer observer = null;
    /**
     * Shared by idle updates, SQM batches, block messages and request-to-talk, and it wraps modulo
     * 256. Starting at 250, it hands out 250 through 255, then 0.
     */
    private int idleUpdateSeq = 250;
    private int updatePresenceSeq = 0;
    /**
     * Advanced only when a group presence reply arrives, so repeated requests without a reply
     * reuse the same sequence.
     */
    private int groupPresenceReqSeq = 0;
    /**
     * Bumped for every idle update, idle update ack and SQM report that carries a location. It
     * restarts at 0 whenever the machine leaves STOPPED.
     */
    private int locationIeSeq = 0;
    /**
     * Holds the outstanding requests; each access synchronizes on this list.
     */
    private ArrayList<Transaction> transactions = new ArrayList<Transaction>(5);
    /**
     * Set when an idle update is asked for in a state that cannot send one; the next entry into
     * IDLE sends it.
     */
    private boolean idleUpdateRequired = false;
    private boolean needLocationUpdating = false;
    /**
     * Becomes true once an outgoing message has carried a fix with both latitude and longitude
     * valid.
     */
    private boolean initialLocationReported = false;
    private InitialLocationUpdateTimer initialLocationUpdateTimer = new InitialLocationUpdateTimer();
    /**
     * Reports are queued here, moved to sqmSentList once packed, and the sent list is cleared by
     * the next idle update ack. Only one batch is in flight at a time, because sending requires
     * sqmSentList to be empty.
     */
    private Vector<SqmReportIE> sqmList = new Vector<SqmReportIE>(SQM_NODES_MAX);
    private Vector<SqmReportIE> sqmSentList = new Vector<SqmReportIE>(SQM_NODES_MAX);

    /**
     * Hooks this object into the protocol and transaction processor at once, so their callbacks
     * can arrive before registerObserver is called.
     */
    public IdleProc(Util util,
                    Network network,
                    EpttProtocol ep,
                    SignalingTransactionProcessor stp) {
        this.util = util;
        this.network = network;
        this.ep = ep;
        ep.registerIdleObserver(new EpttIdleObserver());
        this.stp = stp;
        stp.addObserver(new SignalingTransactionObserver());
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    /**
     * Passing null clears the location-update flag without notifying the observer.
     */
    public void registerLocation(Location location) {
        this.location = location;

        if (location == null) {
            needLocationUpdating = false;
        }
    }

    /**
     * Only StoppedState accepts this, and it enters OFFLINE, so online() is needed before
     * IDLE-only requests work.
     */
    public boolean start() {
        return currentState.start();
    }

    public void stop() {
        currentState.stop();
    }

    public boolean updatePresence() {
        return currentState.updatePresence();
    }

    public boolean cancelUpdatePresence() {
        return currentState.cancelUpdatePresence();
    }

    public boolean getGroupPresence(int version, int group) {
        return currentState.getGroupPresence(version, group);
    }

    public boolean cancelGetGroupPresence() {
        return currentState.cancelGetGroupPresence();
    }

    public void doIdleUpdate() {
        currentState.doIdleUpdate();
    }

    public void requestToTalk(boolean emergency, String target) {
        currentState.requestToTalk(emergency, target);
    }

    /**
     * Stops at the first entry that fails, and a failure only happens when a packet could not be
     * built, which also stops the machine. With three entries where the second fails, the third is
     * never sent and the result is false. An empty array returns true.
     */
    public boolean setEntryDnd(DndState[] params) {
        if (params == null)
            return false;

        boolean ret = true;
        for (int i = 0; (i < params.length) && ret; i++) {
            ret &= currentState.setEntryDnd(params[i]);
        }
        return ret;
    }

    /**
     * Entering IDLE also flushes any deferred idle update or pending SQM reports.
     */
    public void online() {
        if (getState() == IdleProc.State.OFFLINE)
            setState(IdleProc.State.IDLE);
    }

    /**
     * Pending transactions stay in the list; a later failure callback for them is handled by
     * OfflineState's logging default.
     */
    public void offline() {
        if (getState() != IdleProc.State.STOPPED)
            setState(IdleProc.State.OFFLINE);
    }

    /**
     * Two rows of name and value: a title row with no value, then the current state name.
     */
    public String[][] getDebugInfo ()
    {
        String[][] info = new String[2][2];
        info[0][0] = "IdleProc";
        info[0][1] = null;
        info[1][0] = "State";
        info[1][1] = getState().toString();
        return info;
    }

    public State getState() {
        return currentState.getState();
    }

    public boolean getNeedLocationUpdating() {
        return needLocationUpdating;
    }

    /**
     * Only acts in IDLE, PRESENCE, GROUP_PRESENCE or UPDATE with a location source. It restarts a
     * 20-second timer whose expiry requests an idle update; sendIdleUpdate cancels that timer once
     * a valid fix has gone out.
     */
    public void doInitialLocationReport() {
        State s = getState();
        if (location != null && s.ordinal() > State.STOPPED.ordinal() && s.ordinal() < State.OFFLINE.ordinal()) {
            Debug.debug0(8, "IP: do initial location report");

            initialLocationReported = false;
            if (!needLocationUpdating) {
                needLocationUpdating = true;
                observer.setNeedLocationUpdating(true);
            }
            util.cancelTimer(initialLocationUpdateTimer);
            util.scheduleTimer(initialLocationUpdateTimer, 20000L);
        }
    }

    public void locationUpdateNeeded() {
        if (location != null && !needLocationUpdating) {
            needLocationUpdating = true;
            observer.setNeedLocationUpdating(true);
        }
    }

    /**
     * The timestamp is whole seconds from util's clock, truncated; for example 5,900 ms gives 5.
     * Both lists count toward the cap, so 6 pending plus 4 sent already drops the new report.
     */
    public void addCallDropReport(int callEndReason) {
        if (sqmList.size() + sqmSentList.size() < SQM_NODES_MAX) {
            Debug.debug0(8, "IP: addCallDropReport");
            CallDropReportIE cdr = new CallDropReportIE();
            cdr.timestamp = (int)(util.getTimeMs() / 1000L);
            cdr.networkType = network.getNetworkType();
            cdr.signalStrength = network.getSignalStrength();
            cdr.callEndReason = callEndReason;
            if (location != null) {
                cdr.location = location.getCurrentLocation(false);
            }

            sqmList.add(cdr);
        } else {
            Debug.debug0(2, "IP: drop call drop report");
        }
    }

    /**
     * The caller's report object itself is queued, and its location field is overwritten whenever
     * a location source is set.
     */
    public void addNetworkFailureReport(NetworkFailureReportIE report) {
        if (sqmList.size() + sqmSentList.size() < SQM_NODES_MAX) {
            Debug.debug0(8, "IP: addNetworkFailureReport");
            if (location != null) {
                report.location = location.getCurrentLocation(false);
            }

            sqmList.add(report);
        } else {
            Debug.debug0(2, "IP: drop network failure report");
        }
    }

    /**
     * Cancels every outstanding transaction and clears the flags. The SQM lists and the sequence
     * counters are kept.
     */
    private void reset() {
        Debug.debug0(8, "IP: reset");
        synchronized (transactions) {
            Iterator<Transaction> itr = transactions.iterator();
            while (itr.hasNext()) {
                Transaction t = itr.next();
                stp.cancelTransaction(t.tid);
            }
            transactions.clear();
        }
        idleUpdateRequired = false;
        if (needLocationUpdating) {
            needLocationUpdating = false;
            observer.setNeedLocationUpdating(false);
        }
    }

    /**
     * The observer hears about the new state before any IDLE entry actions run, so it can see IDLE
     * followed at once by UPDATE.
     */
    private void setState(State state) {
        Debug.debug3(4, "IP: StateChange: ", getState(), "->", state);
        // Any transition out of STOPPED, even to STOPPED again, restarts the location IE sequence.
        if (currentState.getState() == State.STOPPED) {
            locationIeSeq = 0;
        }
        
        if (state == State.STOPPED) {
            currentState = stoppedState;
        } else if (state == State.IDLE) {
            currentState = idleState;
        } else if (state == State.PRESENCE) {
            currentState = presenceState;
        } else if (state == State.GROUP_PRESENCE) {
            currentState = groupPresenceState;
        } else if (state == State.UPDATE) {
            currentState = updateState;
        } else if (state == State.OFFLINE) {
            currentState = offlineState;
        }
        observer.stateChangeInd(state);
        // A deferred idle update takes precedence; SQM reports go out only when none is due and no
        // batch is in flight. doIdleUpdate now runs on IdleState because currentState was already
        // switched.
        if (state == State.IDLE) { // current state is already set at this point
            if (idleUpdateRequired) {
                doIdleUpdate();
            } else if (sqmSentList.size() == 0 && sqmList.size() > 0) {
                sendSqmIes();
            }
        }
    }

    /**
     * The location counts as reported only when both the latitude and longitude bits are set in
     * valid. After that, the need-update flag is cleared and the initial-report timer cancelled.
     */
    private void sendIdleUpdate() {
        LocationInfo info = null;
        if (location != null) {
            info = location.getCurrentLocation(false);
            if (((info.valid & LocationInfo.IS_VALID_LATITUDE) == LocationInfo.IS_VALID_LATITUDE) &&
                ((info.valid & LocationInfo.IS_VALID_LONGITUDE) == LocationInfo.IS_VALID_LONGITUDE)) {
                util.cancelTimer(initialLocationUpdateTimer);
                initialLocationReported = true;
            }
            if (initialLocationReported && needLocationUpdating) {
                needLocationUpdating = false;
                observer.setNeedLocationUpdating(false);
            }
        }

        boolean[] contactsDnd = observer.getContactsDnd();
        int contactsVersion = observer.getContactsVersion();
        boolean[] groupsDnd = observer.getGroupsDnd();
        int groupsVersion = observer.getGroupsVersion();

        // The sequence is taken before the counter advances; the ack must echo it, because
        // idleUpdateAckMsgInd matches on message 49 and this seq.
        int seq = idleUpdateSeq;
        idleUpdateSeq = (idleUpdateSeq + 1) % 256;

        Packet p = ep.packIdleUpdateMsg(seq, locationIeSeq++, info, contactsDnd, contactsVersion, groupsDnd, groupsVersion);
        // On a null packet the machine stops and returns without entering UPDATE, and
        // idleUpdateRequired stays set.
        if (p == null) {
            setState(State.STOPPED);
            observer.error(Observer.Error.FATAL, "null packet");
            return;
        } else {
            idleUpdateRequired = false;

            synchronized (transactions) {
                int tid = stp.queueTransaction(p);
                transactions.add(new Transaction(49, seq, tid));
            }

            network.freePacket(p);
        }
        setState(State.UPDATE);
    }

    /**
     * Packs queued reports from the head until the protocol refuses one, which is taken to mean
     * the packet is full. A report that did not fit stays at the head for the next batch. A report
     * with a location uses the next location IE sequence; one without passes 0.
     */
    private void packSqmIes(Packet p) {
        boolean full = false;
        int count = 0;

        while (sqmList.size() > 0 && !full) {
            SqmReportIE tmp = sqmList.firstElement();

            if (tmp instanceof CallDropReportIE) {
                CallDropReportIE cdr = (CallDropReportIE)tmp;
                Debug.debug0(8, "IP: pack call drop report");
                full = !ep.packCallDropReport(p, cdr, (cdr.location != null) ? locationIeSeq++ : 0);

                if (!full) {
                    count++;
                    sqmList.remove(tmp);
                    sqmSentList.add(tmp);
                }
            } else if (tmp instanceof NetworkFailureReportIE) {
                NetworkFailureReportIE nfr = (NetworkFailureReportIE)tmp;
                Debug.debug0(8, "IP: pack network failure report");
                full = !ep.packNetworkFailureReport(p, nfr, (nfr.location != null) ? locationIeSeq++ : 0);

                if (!full) {
                    count++;
                    sqmList.remove(tmp);
                    sqmSentList.add(tmp);
                }
            } else {
                Debug.debug1(2, "IP: bad IE type in packSqmIes: ", tmp.getClass());
            }
        }
        if (count > 0) {
            Debug.debug2(8, "IP: packed ", count, " sqms into packet");
        }
    }

    /**
     * Builds an idle update with no location or DND data and fills it with reports. It moves to
     * UPDATE only from IDLE; sent from UPDATE or another state, the machine stays where it is.
     */
    private void sendSqmIes() {
        if (sqmSentList.size() == 0 && sqmList.size() > 0) {
            int seq = idleUpdateSeq;
            idleUpdateSeq = (idleUpdateSeq + 1) % 256;
            Packet p = ep.packIdleUpdateMsg(seq, 0, null, null, 0, null, 0);
            if (p == null) {
                setState(State.STOPPED);
                observer.error(Observer.Error.FATAL, "null packet");
                return;
            } else {
                packSqmIes(p);
                synchronized (transactions) {
                    int tid = stp.queueTransaction(p);
                    transactions.add(new Transaction(49, seq, tid));
                }

                if (currentState.getState() == State.IDLE) {
                    setState(State.UPDATE);
                }

                network.freePacket(p);
            }
        }
    }

    /**
     * Default behavior: presence requests are refused, cancels report success, and block and
     * request-to-talk messages are sent in every state except STOPPED, OFFLINE included.
     */
    private abstract class BaseState {
        public abstract State getState();
        public boolean start() { return false; }
        public void stop() {
            Debug.debug0(8, "IP: stop");
            reset();
            setState(State.STOPPED);
        }
        public boolean updatePresence() {
            Debug.debug2(8, "IP: Wrong state(", getState(), ") in updatePresnce");
            return false;
        }
        public boolean cancelUpdatePresence() { return true; }
        public boolean getGroupPresence(int version, int id) {
            Debug.debug2(8, "IP: Wrong state(", getState(), ") in getGroupPresence");
            return false;
        }
        public boolean cancelGetGroupPresence() { return true; }

        /**
         * Defers the update rather than sending; IdleState overrides this to send at once.
         * Requests are ignored in STOPPED.
         */
        public void doIdleUpdate() {
            State current = currentState.getState();

            if (current != State.STOPPED) {
                idleUpdateRequired = true;
            }
        }

        /**
         * A server protocol version of 12 or above gets the id-based message; older ones get the
         * fully qualified name. Any entry that is not a ContactList.Entry is treated as a group.
         * Returns true without sending in STOPPED.
         */
        public boolean setEntryDnd(DndState params) {
            State current = currentState.getState();

            if (current != State.STOPPED) {
                int seq = idleUpdateSeq;
                idleUpdateSeq = (idleUpdateSeq + 1) % 256;

                Packet p;

                if (params.entry instanceof ContactList.Entry) {
                    Debug.debug3(32, "IP: ", params.state ? "" : "un", "block contact ", params.entry.getFullyQualifiedName());

                    if (ep.getServerProtocolVersion() >= 12)
                        p = ep.packContactBlockV12Msg(seq, params.state, params.entry.id);
                    else
                        p = ep.packContactBlockMsg(seq, params.state, params.entry.getFullyQualifiedName());
                } else {
                    Debug.debug3(32, "IP: ", params.state ? "" : "un", "block group ", params.entry.getFullyQualifiedName());

                    if (ep.getServerProtocolVersion() >= 12)
                   	 p = ep.packGroupBlockV12Msg(seq, params.state, params.entry.id);
                    else
                   	 p = ep.packGroupBlockMsg(seq, params.state, params.entry.getFullyQualifiedName());
                }

                if (p == null) {
                    setState(State.STOPPED);
                    observer.error(Observer.Error.FATAL, "null packet");
                    return false;
                } else {
                    synchronized (transactions) {
                        int tid = stp.queueTransaction(p);
                        transactions.add(new Transaction(49, seq, tid));
                    }

                    network.freePacket(p);
                }
            }
            return true;
        }
        public void requestToTalk(boolean emergency, String target) {
            State current = currentState.getState();

            if (current != State.STOPPED) {
                int seq = idleUpdateSeq;
                idleUpdateSeq = (idleUpdateSeq + 1) % 256;

                Packet p = ep.packRequestToTalkMsg(seq, emergency, target);
                if (p == null) {
                    setState(State.STOPPED);
                    observer.error(Observer.Error.FATAL, "null packet");
                    return;
                } else {
                    synchronized (transactions) {
                        int tid = stp.queueTransaction(p);
                        transactions.add(new Transaction(49, seq, tid));
                    }

                    network.freePacket(p);
                }
            }
        }
        public void groupPresenceMsgInd(int seq, int id, int count, int[] presence, int version, int memberListVersion) {}
        /**
         * The ack goes back on the same connection as a response with tid -1. The observer hears
         * the URL only if the ack could be built.
         */
        public void configUpdateMsgInd(SignalingConnection conn, int seq, String configUrl) {
            Packet p = ep.packConfigUpdateAckMsg(seq);
            if (p == null) {
                setState(State.STOPPED);
                observer.error(Observer.Error.FATAL, "null packet");
                return;
            } else {
                stp.sendTransactionResponse(conn, p, -1);

                network.freePacket(p);
            }

            observer.configUpdateInd(configUrl);
        }
        /**
         * Pings are answered in every state, STOPPED included, since no state overrides this.
         */
        public void pingMsgInd(SignalingConnection conn, int seq) {
            Packet p = ep.packPingAckMsg(seq);
            if (p == null) {
                setState(State.STOPPED);
                observer.error(Observer.Error.FATAL, "null packet");
                return;
            } else {
                stp.sendTransactionResponse(conn, p, -1);

                network.freePacket(p);
            }
        }
        /**
         * Handles a server-initiated idle update by answering with the current location. A valid
         * fix marks the initial report done, as in sendIdleUpdate. Afterward, any queued SQM
         * reports are flushed when no batch is in flight.
         */
        public void idleUpdateMsgInd(SignalingConnection conn, int seq) {
            LocationInfo info = null;
            if (location != null) {
                info = location.getCurrentLocation(false);
                if (((info.valid & LocationInfo.IS_VALID_LATITUDE) == LocationInfo.IS_VALID_LATITUDE) &&
                    ((info.valid & LocationInfo.IS_VALID_LONGITUDE) == LocationInfo.IS_VALID_LONGITUDE)) {
                    util.cancelTimer(initialLocationUpdateTimer);
                    initialLocationReported = true;
                }
                if (initialLocationReported && needLocationUpdating) {
                    needLocationUpdating = false;
                    observer.setNeedLocationUpdating(false);
                }
            }

            Packet p = ep.packIdleUpdateAckMsg(seq, locationIeSeq++, info);
            if (p == null) {
                setState(State.STOPPED);
                observer.error(Observer.Error.FATAL, "null packet");
                return;
            } else {
                stp.sendTransactionResponse(conn, p, -1);

                network.freePacket(p);
            }

            if (currentState.getState() != State.PRESENCE) {
                if (sqmSentList.size() == 0 && sqmList.size() > 0) {
                    sendSqmIes();
                }
            }
        }
        /**
         * Any idle update ack clears the whole in-flight SQM batch, whichever sequence it carries,
         * and then sends the next batch if reports are waiting.
         */
        public void idleUpdateAckMsgInd(int seq) {
            completeTransactions(49, seq);

            sqmSentList.clear();
            if (sqmList.size() > 0) {
                sendSqmIes();
            }
        }
        /**
         * IDLE, OFFLINE and STOPPED keep this log-only default; the waiting states override it to
         * go OFFLINE.
         */
        public void transactionFailure() {
            Debug.debug1(8, "IP: Transaction Failure in state ", getState());
        }
    }

    private final class StoppedState extends BaseState {
        public State getState() { return State.STOPPED; }
        /**
         * Enters OFFLINE, not IDLE; online() must follow before requests are accepted.
         */
        public boolean start() {
            Debug.debug0(8, "IP: start");
            setState(State.OFFLINE);
            return true;
        }
    }

    private final class IdleState extends BaseState {
        public State getState() { return State.IDLE; }
        /**
         * Uses its own sequence counter and message id 16, which PresenceState later answers and
         * cancels by.
         */
        public boolean updatePresence() {
            int seq = updatePresenceSeq;
            updatePresenceSeq = (updatePresenceSeq + 1) % 256;

            Packet p = ep.packUpdatePresenceMsg(seq);
            if (p == null) {
                setState(State.STOPPED);
                observer.error(Observer.Error.FATAL, "null packet");
                return false;
            } else {
                synchronized (transactions) {
                    int tid = stp.queueTransaction(p);
                    transactions.add(new Transaction(16, seq, tid));
                }

                network.freePacket(p);
            }
            setState(State.PRESENCE);
            return true;
        }
        /**
         * The sequence is not advanced here; GroupPresenceState advances it when the reply
         * arrives.
         */
        public boolean getGroupPresence(int version, int id) {
            Packet p = ep.packGroupPresenceReqMsg(groupPresenceReqSeq, version, id);
            if (p == null) {
                setState(State.STOPPED);
                observer.error(Observer.Error.FATAL, "null packet");
                return false;
            } else {
                synchronized (transactions) {
                    int tid = stp.queueTransaction(p);
                    transactions.add(new Transaction(56, groupPresenceReqSeq, tid));
                }

                network.freePacket(p);
            }
            setState(State.GROUP_PRESENCE);
            return true;
        }
        public void doIdleUpdate() {
            // older servers cannot take an idle update, so register again instead
            if (ep.getServerProtocolVersion() > 10) {
                // In the re-register branch, idleUpdateRequired is left as it was.
                sendIdleUpdate();
            } else {
                observer.forceReRegister();
            }
        }
    }

    /**
     * The server answers a presence update with its own idle update message, and that message is
     * what returns this state to IDLE.
     */
    private final class PresenceState extends BaseState {
        public State getState() { return State.PRESENCE; }
        /**
         * Cancels every pending message-16 transaction regardless of sequence.
         */
        public boolean cancelUpdatePresence() {
            cancelTransactions(16);
            setState(State.IDLE);
            return true;
        }
        /**
         * Unlike the base handler, this neither marks the initial location as reported nor flushes
         * SQM reports here; entering IDLE afterward does the flush.
         */
        public void idleUpdateMsgInd(SignalingConnection conn, int seq) {
            Packet p = ep.packIdleUpdateAckMsg(seq, locationIeSeq++, (location != null) ? location.getCurrentLocation(false) : null);
            if (p == null) {
                setState(State.STOPPED);
                observer.error(Observer.Error.FATAL, "null packet");
            } else {
                // the ack answers every pending presence update
                synchronized (transactions) {
                    Iterator<Transaction> itr = transactions.iterator();
                    while (itr.hasNext()) {
                        Transaction t = itr.next();
                        if (t != null && t.msgId == 16) {
                            Debug.debug1(8, "IP: send transaction response for tid=", t.tid);
                            stp.sendTransactionResponse(conn, p, t.tid);
                            itr.remove();
                        }
                    }
                }
                network.freePacket(p);
                setState(State.IDLE);
            }
        }

        public void transactionFailure() {
            Debug.debug0(2, "IP: Transaction Failure in Presence State");
            setState(State.OFFLINE);
            observer.error(Observer.Error.TRANSACTION_FAILURE, null);
        }
    }

    /**
     * Waits for the reply to a group presence request.
     */
    private final class GroupPresenceState extends BaseState {
        public State getState() { return State.GROUP_PRESENCE; }
        public boolean cancelGetGroupPresence() {
            cancelTransactions(56);
            setState(State.IDLE);
            return true;
        }
        /**
         * The observer is called only after the IDLE entry actions, which may already have sent a
         * deferred idle update.
         */
        public void groupPresenceMsgInd(int seq, int id, int count, int[] presence, int version, int memberListVersion) {
            groupPresenceReqSeq = (groupPresenceReqSeq + 1) % 256;
            completeTransactions(56, seq);
            setState(State.IDLE);
            observer.groupPresenceInd(id, count, presence, version, memberListVersion);
        }
        public void transactionFailure() {
            Debug.debug0(2, "IP: Transaction Failure in GroupPresence State");
            setState(State.OFFLINE);
            observer.error(Observer.Error.TRANSACTION_FAILURE, null);
        }
    }

    /**
     * Waits for the ack to an idle update or SQM batch.
     */
    private final class UpdateState extends BaseState {
        public State getState() { return State.UPDATE; }
        public void idleUpdateAckMsgInd(int seq) {
            // The base handler may queue the next SQM batch; the state still returns to IDLE,
            // where a deferred idle update can go out.
            super.idleUpdateAckMsgInd(seq);
            setState(State.IDLE);
        }
        public void transactionFailure() {
            Debug.debug0(2, "IP: Transaction Failure in Update State");
            setState(State.OFFLINE);
            observer.error(Observer.Error.TRANSACTION_FAILURE, null);
        }
    }

    /**
     * Uses every default: presence requests are refused and failures only logged.
     */
    private final class OfflineState extends BaseState {
        public State getState() { return State.OFFLINE; }
    }

    /**
     * Runs doIdleUpdate on whichever state is current at expiry. In IDLE this sends immediately;
     * elsewhere it only sets the deferred flag.
     */
    private final class InitialLocationUpdateTimer extends Util.Timer {
        public InitialLocationUpdateTimer() {
            name = "IpInitialLocUpTimer";
        }

        public void expired() {
            currentState.doIdleUpdate();
        }
    }

    /**
     * Messages whose handling depends on the state go to currentState; the rest are passed
     * straight to the observer.
     */
    private final class EpttIdleObserver implements EpttProtocol.IdleObserver {
        public void groupPresenceMsgInd(int seq, int id, int count, int[] presence, int version, int memberListVersion) {
            currentState.groupPresenceMsgInd(seq, id, count, presence, version, memberListVersion);
        }
        public void configUpdateMsgInd(SignalingConnection conn, int seq, String configUrl) {
            currentState.configUpdateMsgInd(conn, seq, configUrl);
        }
        public void pingMsgInd(SignalingConnection conn, int seq) {
            currentState.pingMsgInd(conn, seq);
        }
        public void idleUpdateMsgInd(SignalingConnection conn, int seq) {
            currentState.idleUpdateMsgInd(conn, seq);
        }
        public void idleUpdateAckMsgInd(int seq) {
            currentState.idleUpdateAckMsgInd(seq);
        }
        public void softwareUpgradeInd(int ver) {
            observer.softwareUpgradeInd(ver);
        }
        public void sessionResetInd() {
            observer.sessionResetInd();
        }
        public void messageNotifyInd(int totalMessages, int unopenedMessages) {
            observer.messageNotifyInd(totalMessages, unopenedMessages);
        }
        public void contactPresenceInd(int count, int[] presence) {
            observer.contactPresenceInd(count, presence);
        }
        public void groupPresenceInd(int count, int[] presence) {
            observer.groupPresenceInd(count, presence);
        }
        public void sentMessageStateNotify() {
            observer.sentMessageStateNotify();
        }
        public void listVersion(int listType, int listId, int version) {
            observer.listVersion(listType, listId, version);
        }
        public void redundancyStatus(int streamId, boolean status, SignalingConnection connID) {
            observer.redundancyStatus(streamId, status, connID);
        }
        public boolean[] getContactsDnd() {
            return observer.getContactsDnd();
        }
        public boolean[] getGroupsDnd() {
            return observer.getGroupsDnd();
        }
        public void requestToTalk(boolean emergency, String id) {
            observer.requestToTalk(emergency, id);
        }
    }

    /**
     * State changes reported by the processor and resume requests are ignored.
     */
    private final class SignalingTransactionObserver implements SignalingTransactionProcessor.Observer {
        public void stateChange(SignalingTransactionProcessor.State state) {}
        /**
         * The state's failure handler runs inside the synchronized block, so its state change and
         * observer calls happen while the transactions lock is held.
         */
        public void transactionFailure(int tid) {
            synchronized (transactions) {
                Iterator<Transaction> itr = transactions.iterator();
                while (itr.hasNext()) {
                    Transaction t = itr.next();
                    if (t != null && t.tid == tid) {
                        currentState.transactionFailure();
                        itr.remove();
                    }
                }
            }
        }
        public void resumeReq() {}
    }

    /**
     * Records one queued request. This class uses msgId 49 for idle updates, SQM batches, block
     * messages and request-to-talk, 16 for presence updates, and 56 for group presence requests.
     */
    private final class Transaction {
        public int msgId;
        public int seq;
        public int tid;

        public Transaction(int msgId, int seq, int tid) {
            Debug.debug5(8, "IP: new Transaction for msgid=", msgId, ", seq=", seq, ", tid=", tid);
            this.msgId = msgId;
            this.seq = seq;
            this.tid = tid;
        }
    }

    /**
     * Both message id and sequence must match. The processor is told each matching request is
     * complete, and the record is dropped; if nothing matches, nothing happens.
     */
    private void completeTransactions(int msgId, int seq) {
        Debug.debug3(8, "IP: completeTransactions for msgid=", msgId, ", seq=", seq);
        synchronized (transactions) {
            Iterator<Transaction> itr = transactions.iterator();
            while (itr.hasNext()) {
                Transaction t = itr.next();
                if (t != null && t.msgId == msgId && t.seq == seq) {
                    Debug.debug1(8, "IP: completeTransaction for tid=", t.tid);
                    stp.transactionComplete(t.tid);
                    itr.remove();
                }
            }
        }
    }

    /**
     * Cancels every transaction with this message id, whatever its sequence.
     */
    private void cancelTransactions(int msgId) {
        Debug.debug1(8, "IP: cancelTransactions for msgid=", msgId);
        synchronized (transactions) {
            Iterator<Transaction> itr = transactions.iterator();
            while (itr.hasNext()) {
                Transaction t = itr.next();
                if (t != null && t.msgId == msgId) {
                    Debug.debug1(8, "IP: cancelTransaction for tid=", t.tid);
                    stp.cancelTransaction(t.tid);
                    itr.remove();
                }
            }
        }
    }
}
