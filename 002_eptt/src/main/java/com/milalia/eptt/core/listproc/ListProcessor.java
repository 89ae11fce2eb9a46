package com.milalia.eptt.core.listproc;

import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.core.protocol.EpttProtocol;
import com.milalia.eptt.core.protocol.TransactionManager;

import java.util.LinkedHashMap;

/**
 * State machine that runs STOPPED -> OFFLINE on start(), OFFLINE -> IDLE on connect(), and IDLE ->
 * LIST_SYNC on the first new row bundle. LIST_SYNC returns to IDLE on completion, timeout or
 * transaction failure. The listener must be set before start(), because every state change calls
 * it.
 */
public final class ListProcessor {
    private EpttProtocol protocol;
    private TransactionManager transactions;
    private Util timers;
    private ListProcessorListener listener = null;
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

    public interface ListProcessorListener {
        enum Failure {
            FATAL,
            TRANSACTION_FAILURE,
            LIST_SYNC_TIMEOUT
        }

        void onError(Failure error);

        void onStateChange(StateId state);

        void onListRows(EpttProtocol.AdhocListListener.ListRow[] rows);

        void onListComplete();

        boolean isRowProcessed();
    }

    public enum StateId {
        STOPPED,
        IDLE,
        LIST_SYNC,
        OFFLINE,
    }

    public ListProcessor(Util timers, EpttProtocol protocol, TransactionManager transactions) {
        this.timers = timers;
        this.protocol = protocol;
        this.protocol.setAdhocListener(new ListRowSink());
        this.transactions = transactions;
        this.transactions.addListener(new TransactionSink());
    }

    public final boolean start() {
        return state.canStart();
    }

    /**
     * Cancels both timers, so no timeout or completion response follows the stop. A stop during
     * LIST_SYNC reports LIST_SYNC_TIMEOUT before the listener is told about STOPPED.
     */
    public final void stop() {
        if (state.stateId() != StateId.STOPPED) {
            Debug.debug0(8, "LP: stop");
            transactionId = -1;
            resetListCursor();
            timers.cancelTimer(syncState.supervisionTimer);
            timers.cancelTimer(waitRowTimer);
            if (state.stateId() == StateId.LIST_SYNC) {
                listener.onError(ListProcessorListener.Failure.LIST_SYNC_TIMEOUT);
            }
            setState(StateId.STOPPED);
        }
    }

    /**
     * After a reset, the next bundle is treated as new even if its id matches the last one
     * received.
     */
    public final void resetListCursor() {
        lastRowBundleId = -1;
        listCompleteId = -1;
    }

    public final void setListener(ListProcessorListener listener) {
        this.listener = listener;
    }

    public final void connect() {
        if (state.stateId() == StateId.OFFLINE) {
            setState(StateId.IDLE);
        }
    }

    public final void disconnect() {
        if (state.stateId() != StateId.STOPPED) {
            setState(StateId.OFFLINE);
        }
    }

    public final LinkedHashMap<String, String> getStatus() {
        LinkedHashMap<String, String> map = new LinkedHashMap<>(3);

        map.put("ListProc", null);
        map.put("State", state.stateId().toString());
        map.put("SessionToken", Integer.toString(0));

        return map;
    }

    public final StateId getState() {
        return state.stateId();
    }

    /**
     * The listener is notified after the switch, so it always sees the new state already in place.
     */
    private void setState(StateId state) {
        Debug.debug3(4, "LP: State change: ", this.state.stateId(), "->", state);
        if (state == StateId.STOPPED) {
            this.state = stoppedState;
        } else if (state == StateId.IDLE) {
            this.state = idleState;
        } else if (state == StateId.LIST_SYNC) {
            this.state = syncState;
        } else if (state == StateId.OFFLINE) {
            this.state = offlineState;
        }
        listener.onStateChange(state);
    }

    abstract class ListState {
        abstract public StateId stateId();

        public boolean canStart() {
            return false;
        }

        public void onListRowBundle(int bundleId, EpttProtocol.AdhocListListener.ListRow rows[]) {
            Debug.debug1(8, "LP: Ignore listRowBundle in state ",
                    stateId());
        }

        public void onListRowBundleAdhoc(EpttProtocol.AdhocListListener.ListRow rows[]) {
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
            if (listener.isRowProcessed()) {
                // Answers with the list id and row count saved by the latest onListComplete.
                Packet response = protocol.buildFloorDeny(listCompleteId, listCompleteCount);
                transactions.sendTransactionResponse(null, response, transactionId);
                transactionId = -1;
                setState(StateId.IDLE);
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
        public final StateId stateId() {
            return StateId.LIST_SYNC;
        }

        @Override
        public final void onListRowBundle(int rowBundleId,
                                          EpttProtocol.AdhocListListener.ListRow rows[]) {
            Debug.debug0(8, "LP: ListRows");

            // The bundle is acknowledged before the duplicate check, so a repeated bundle is
            // answered again but not forwarded.
            Packet request = protocol.buildDebugRequest(rowBundleId);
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
            listener.onListRows(rows);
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
            listener.onListComplete();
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
                // does not cancel it, such as disconnect().
                if (state.stateId() != StateId.LIST_SYNC) {
                    Debug.debug0(2, "LP: Not in LIST_SYNC state in timeout");
                    return;
                }
                setState(StateId.IDLE);
                listener.onError(ListProcessorListener.Failure.LIST_SYNC_TIMEOUT);
            }
        }
    }

    final class StoppedState extends ListState {
        @Override
        public final StateId stateId() {
            return StateId.STOPPED;
        }

        /**
         * Has a side effect: leaves STOPPED for OFFLINE. connect() is still needed to reach IDLE.
         */
        @Override
        public final boolean canStart() {
            Debug.debug0(8, "LP: start");
            setState(StateId.OFFLINE);
            return true;
        }
    }

    final class IdleState extends ListState {
        @Override
        public final StateId stateId() {
            return StateId.IDLE;
        }

        @Override
        public final void onListRowBundle(int rowBundleId,
                                          EpttProtocol.AdhocListListener.ListRow rows[]) {
            Packet request = protocol.buildDebugRequest(rowBundleId);
            transactions.sendTransactionResponse(null, request, -1);

            if (rowBundleId == lastRowBundleId) {
                Debug.debug1(8, "LP: listRowBundleInd dup: ", Integer.toString(rowBundleId));
                return;
            }
            lastRowBundleId = rowBundleId;

            // The state is switched before supervision starts and rows are forwarded, so the
            // listener sees LIST_SYNC first.
            setState(StateId.LIST_SYNC);
            syncState.restartSupervision();
            listener.onListRows(rows);
        }

        /**
         * Adhoc rows skip the acknowledgement, the duplicate check and any state change. They are
         * handled only in IDLE.
         */
        @Override
        public final void onListRowBundleAdhoc(
                EpttProtocol.AdhocListListener.ListRow rows[]) {
            listener.onListRows(rows);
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
        public final StateId stateId() {
            return StateId.OFFLINE;
        }
    }

    /**
     * Routes protocol callbacks to the current state. rows must be non-null, since its length is
     * logged.
     */
    final class ListRowSink implements EpttProtocol.AdhocListListener {
        @Override
        public final void onListUpdate(int listId, int listRowCount) {
            Debug.debug3(8, "LP: listCompleteMsgInd: ",
                    Integer.toString(listId), ":", Integer.toString(listRowCount));
            state.onListComplete(listId, listRowCount);
        }

        @Override
        public final void onListRows(int rowBundleId,
                                     EpttProtocol.AdhocListListener.ListRow rows[]) {
            Debug.debug3(8, "LP: listRowBundleMsgInd: ",
                    Integer.toString(rowBundleId), ":", Integer.toString(rows.length));
            state.onListRowBundle(rowBundleId, rows);
        }

        @Override
        public final void onListSync(EpttProtocol.AdhocListListener.ListRow rows[]) {
            Debug.debug1(8, "LP: listRowBundleAdhocIeInd: ",
                    Integer.toString(rows.length));
            state.onListRowBundleAdhoc(rows);
        }
    }

    final class TransactionSink implements TransactionManager.TransactionListener {
        @Override
        public final void onStateChanged(TransactionManager.TransactionState state) {
        }

        /**
         * Any transaction failure ends a sync by forcing IDLE before the error is reported.
         */
        @Override
        public final void onTransactionFailed(int code) {
            setState(StateId.IDLE);
            listener.onError(ListProcessorListener.Failure.TRANSACTION_FAILURE);
        }

        @Override
        public final void onGoOnlineRequested() {
        }
    }
}
