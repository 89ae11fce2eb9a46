package com.milalia.eptt.core.listsync;

import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.core.signaling.CallContext;
import com.milalia.eptt.core.signaling.TransactionQueue;

import java.util.LinkedHashMap;

/**
 * State machine that runs STOPPED -> OFFLINE on start(), OFFLINE -> IDLE on onSessionStart(), and IDLE ->
 * LIST_SYNC on the first new row bundle. LIST_SYNC returns to IDLE on completion, timeout or
 * transaction failure. The listener must be set before start(), because every state change calls
 * it.
 */
public final class LinkManager {
    private CallContext protocol;
    private TransactionQueue transactions;
    private Util timers;
    private Listener listener = null;
    private StoppedState stoppedState = new StoppedState();
    private IdleState idleState = new IdleState();
    private SyncState syncState = new SyncState();
    private OfflineState offlineState = new OfflineState();
    private ListState state = stoppedState;
    /**
     * -1 means no bundle has been seen yet. Only the immediately previous bundle id is remembered,
     * so only back-to-back repeats are dropped as duplicates.
     */
    private int lastRowBundleId = -1;
    private int listCompleteId = -1;
    private int listCompleteCount = 0;
    private int transactionId = -1;
    private WaitRowTimer waitRowTimer = new WaitRowTimer();

    public interface StartFailure {
        int FATAL = 0;
        int TRANSACTION_FAILURE = 1;
        int LIST_SYNC_TIMEOUT = 2;
        int CHECK_FAILED_BAD_URL = 3;
        int CHECK_FAILED_LOC_FAILED = 4;
        int CHECK_FAILED_NO_NET = 5;
    }

    public interface Listener {
        void onStartFailure(int failure);

        void onStateChanged(LinkState state);

        void onRows(CallContext.AdhocQueue.Row[] rows);

        void onListSyncDone();

        boolean isQueueEmpty();
    }

    public enum LinkState {
        STOPPED,
        IDLE,
        LIST_SYNC,
        OFFLINE,
    }

    public LinkManager(Util timers, CallContext protocol, TransactionQueue transactions) {
        this.timers = timers;
        this.protocol = protocol;
        this.protocol.setAdhocListener(new ListRowSink());
        this.transactions = transactions;
        this.transactions.setListener(new TransactionSink());
    }

    public final boolean start() {
        return state.canStart();
    }

    /**
     * Cancels both timers, so no timeout or completion response follows the stop. A stop during
     * LIST_SYNC reports LIST_SYNC_TIMEOUT before the listener is told about STOPPED.
     */
    public final void stop() {
        if (state.stateId() != LinkState.STOPPED) {
            Debug.debug0(8, "LP: stop");
            transactionId = -1;
            startListSync();
            timers.cancelTimer(syncState.supervisionTimer);
            timers.cancelTimer(waitRowTimer);
            if (state.stateId() == LinkState.LIST_SYNC) {
                listener.onStartFailure(StartFailure.LIST_SYNC_TIMEOUT);
            }
            setState(LinkState.STOPPED);
        }
    }

    /**
     * After a reset, the next bundle is treated as new even if its id matches the last one
     * received.
     */
    public final void startListSync() {
        lastRowBundleId = -1;
        listCompleteId = -1;
    }

    public final void setListener(Listener listener) {
        this.listener = listener;
    }

    public final void onSessionStart() {
        if (state.stateId() == LinkState.OFFLINE) {
            setState(LinkState.IDLE);
        }
    }

    public final void onSessionEnd() {
        if (state.stateId() != LinkState.STOPPED) {
            setState(LinkState.OFFLINE);
        }
    }

    public final LinkedHashMap<String, String> getDebugInfo() {
        LinkedHashMap<String, String> map = new LinkedHashMap<>(3);

        map.put("ListProc", null);
        map.put("State", state.stateId().toString());
        map.put("SessionToken", Integer.toString(0));

        return map;
    }

    public final LinkState getState() {
        return state.stateId();
    }

    /**
     * The listener is notified after the switch, so it always sees the new state already in place.
     */
    private void setState(LinkState state) {
        Debug.debug3(4, "LP: State change: ", this.state.stateId(), "->", state);
        if (state == LinkState.STOPPED) {
            this.state = stoppedState;
        } else if (state == LinkState.IDLE) {
            this.state = idleState;
        } else if (state == LinkState.LIST_SYNC) {
            this.state = syncState;
        } else if (state == LinkState.OFFLINE) {
            this.state = offlineState;
        }
        listener.onStateChanged(state);
    }

    abstract class ListState {
        abstract public LinkState stateId();

        public boolean canStart() {
            return false;
        }

        public void onListRowBundle(int bundleId, CallContext.AdhocQueue.Row rows[]) {
            Debug.debug1(8, "LP: Ignore listRowBundle in state ",
                    stateId());
        }

        public void onListRowBundleAdhoc(CallContext.AdhocQueue.Row rows[]) {
            Debug.debug1(8, "LP: Ignore listRowBundleAdhoc in state ",
                    stateId());
        }

        public void onListComplete(int listId, int rowCount) {
            Debug.debug1(8, "LP: Ignore listComplete in state ",
                    stateId());
        }
    }

    /**
     * Sends the list-complete response only once the listener reports all rows handled. Until then
     * it rechecks every 250 ms.
     */
    final class WaitRowTimer extends Util.Timer {
        WaitRowTimer() {
            super();
            name = "LpWaitListRowProcTimer";
        }

        @Override
        public final void expired() {
            if (state.stateId() == LinkState.OFFLINE) {
                // Offline: keep waiting and answer once onSessionStart has returned to IDLE.
                timers.scheduleTimer(waitRowTimer, 250L);
                return;
            }
            if (listener.isQueueEmpty()) {
                // Answers with the list id and row count saved by the latest onListComplete.
                Packet response = protocol.buildListCompleteAck(listCompleteId, listCompleteCount);
                transactions.sendTransactionResponse(null, response, transactionId);
                transactionId = -1;
                setState(LinkState.IDLE);
                return;
            }
            // rows still being handled by the listener; poll again shortly
            Debug.debug0(2, "LP: ListRow processing not complete. Wait.");
            timers.scheduleTimer(waitRowTimer, 250L);
        }
    }

    final class SyncState extends ListState {
        private SupervisionTimer supervisionTimer = new SupervisionTimer();
        int rowBundleCount = 0;

        @Override
        public final LinkState stateId() {
            return LinkState.LIST_SYNC;
        }

        @Override
        public final void onListRowBundle(int rowBundleId,
                                          CallContext.AdhocQueue.Row rows[]) {
            Debug.debug0(8, "LP: ListRows");

            // The bundle is acknowledged before the duplicate check, so a repeated bundle is
            // answered again but not forwarded.
            Packet request = protocol.buildListRowAck(rowBundleId);
            transactions.sendTransactionResponse(null, request, transactionId);
            transactionId = -1;

            if (rowBundleId == lastRowBundleId) {
                Debug.debug1(8, "LP: listRowBundleInd dup: ", Integer.toString(rowBundleId));
                return;
            }
            lastRowBundleId = rowBundleId;

            // Each new bundle restarts the 10 s window. If neither a bundle nor completion arrives
            // within 10 s, the sync times out.
            timers.scheduleTimer(supervisionTimer, 10000L);
            listener.onRows(rows);
        }

        @Override
        public final void onListComplete(int listId, int rowCount) {
            // Cancelled first so a timeout cannot fire while the listener is still working through
            // rows.
            timers.cancelTimer(supervisionTimer);
            listCompleteId = listId;
            listCompleteCount = rowCount;
            // The first check runs at once. If rows are already done, the response is sent and the
            // state is IDLE before onListComplete below is delivered.
            waitRowTimer.expired();
            listener.onListSyncDone();
        }

        final void restartSupervision() {
            timers.scheduleTimer(supervisionTimer, 10000L);
        }

        final class SupervisionTimer extends Util.Timer {
            SupervisionTimer() {
                super();
                name = "LpSupervisionTimer";
            }

            @Override
            public final void expired() {
                // The timer can still fire after the state has left LIST_SYNC through a path that
                // does not cancel it, such as onSessionEnd().
                if (state.stateId() != LinkState.LIST_SYNC) {
                    Debug.debug0(2, "LP: Not in LIST_SYNC state in timeout");
                    return;
                }
                setState(LinkState.IDLE);
                listener.onStartFailure(StartFailure.LIST_SYNC_TIMEOUT);
            }
        }
    }

    final class StoppedState extends ListState {
        @Override
        public final LinkState stateId() {
            return LinkState.STOPPED;
        }

        /**
         * Has a side effect: leaves STOPPED for OFFLINE. onSessionStart() is still needed to reach IDLE.
         */
        @Override
        public final boolean canStart() {
            Debug.debug0(8, "LP: start");
            setState(LinkState.OFFLINE);
            return true;
        }
    }

    final class IdleState extends ListState {
        @Override
        public final LinkState stateId() {
            return LinkState.IDLE;
        }

        @Override
        public final void onListRowBundle(int rowBundleId,
                                          CallContext.AdhocQueue.Row rows[]) {
            Packet request = protocol.buildListRowAck(rowBundleId);
            transactions.sendTransactionResponse(null, request, -1);

            if (rowBundleId == lastRowBundleId) {
                Debug.debug1(8, "LP: listRowBundleInd dup: ", Integer.toString(rowBundleId));
                return;
            }
            lastRowBundleId = rowBundleId;

            // The state is switched before supervision starts and rows are forwarded, so the
            // listener sees LIST_SYNC first.
            setState(LinkState.LIST_SYNC);
            syncState.restartSupervision();
            listener.onRows(rows);
        }

        /**
         * Adhoc rows skip the acknowledgement, the duplicate check and any state change. They are
         * handled only in IDLE.
         */
        @Override
        public final void onListRowBundleAdhoc(
                CallContext.AdhocQueue.Row rows[]) {
            listener.onRows(rows);
        }

        /**
         * A completion arriving in IDLE is still answered once rows are processed, but
         * listener.onListComplete is not called.
         */
        @Override
        public final void onListComplete(int listId, int rowCount) {
            Debug.debug3(8, "LP: listCompleteInd in IDLE state: ",
                    Integer.toString(listId), ": ", Integer.toString(rowCount));
            listCompleteId = listId;
            listCompleteCount = rowCount;
            waitRowTimer.expired();
        }
    }

    final class OfflineState extends ListState {
        @Override
        public final LinkState stateId() {
            return LinkState.OFFLINE;
        }
    }

    /**
     * Routes protocol callbacks to the current state. rows must be non-null, since its length is
     * logged.
     */
    final class ListRowSink implements CallContext.AdhocQueue {
        @Override
        public final void onListUpdate(int listId, int listRowCount) {
            Debug.debug3(8, "LP: listCompleteMsgInd: ",
                    Integer.toString(listId), ":", Integer.toString(listRowCount));
            state.onListComplete(listId, listRowCount);
        }

        @Override
        public final void onListRows(int rowBundleId,
                                     CallContext.AdhocQueue.Row rows[]) {
            Debug.debug3(8, "LP: listRowBundleMsgInd: ",
                    Integer.toString(rowBundleId), ":", Integer.toString(rows.length));
            state.onListRowBundle(rowBundleId, rows);
        }

        @Override
        public final void onListSync(CallContext.AdhocQueue.Row rows[]) {
            Debug.debug1(8, "LP: listRowBundleAdhocIeInd: ",
                    Integer.toString(rows.length));
            state.onListRowBundleAdhoc(rows);
        }
    }

    final class TransactionSink implements TransactionQueue.Listener {
        @Override
        public final void onStateChanged(TransactionQueue.QueueState state) {
        }

        /**
         * A transaction failure while started and online ends a sync by forcing IDLE before the
         * error is reported.
         */
        @Override
        public final void onStatus(int code) {
            if (state.stateId() == LinkState.STOPPED || state.stateId() == LinkState.OFFLINE) {
                return;
            }
            setState(LinkState.IDLE);
            listener.onStartFailure(StartFailure.TRANSACTION_FAILURE);
        }

        @Override
        public final void onRegistrationRequired() {
        }
    }
}
