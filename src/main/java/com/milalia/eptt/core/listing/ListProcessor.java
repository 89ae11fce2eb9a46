/*
 * Drives list synchronisation as a four-state machine (STOPPED, OFFLINE, IDLE, LIST_SYNC) fed by
 * list events from the packet codec. Codec callbacks reach ListIndHandler, which forwards each one
 * to the current State object, so the same event is acted on or ignored depending on state. Row
 * bundles are acknowledged with a ping and handed to the ListProcListener. A list-complete event
 * triggers RowWaitTimer, which polls the listener until its rows are processed and then sends a
 * group presence packet. start() leads to OFFLINE and resume() to IDLE, while a supervision timer
 * returns LIST_SYNC to IDLE with TIMEOUT when bundles stop arriving.
 */
package com.milalia.eptt.core.listing;

import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.core.protocol.PacketCodec;
import com.milalia.eptt.core.protocol.TransactionProcessor;

public class ListProcessor {
    private Util timers;
    private Network network;

    private TransactionProcessor transport;
    private PacketCodec packetSource;

    /**
     * Registered with the codec in the constructor; every list event enters the processor through
     * it.
     */
    private ListIndHandler listHandler = new ListIndHandler();
    private ListProcListener listener = null;

    // Internal States
    private StoppedState stoppedState = new StoppedState();
    private IdleState idleState = new IdleState();
    private ListSyncState listSyncState = new ListSyncState();
    private OfflineState offlineState = new OfflineState();

    /**
     * Current state object; only changeState assigns it after construction, and always to one of
     * the four instances above.
     */
    private State state = stoppedState;

    // Statics
    // Max timeout (in ms) between row bundles
    private static final int LP_SYNC_SUPERVISION_TIMEOUT = 10000;
    // Poll timeout (in ms) to wait for contacts to be processed
    private static final int LP_WAIT_LIST_ROW_PROC_TIMEOUT = 250;

    // Variables
    private int lastRowTag = -1;
    /**
     * List id and row count from the latest list-complete event, passed to buildGroupPresence when
     * the presence packet is built.
     */
    private int listId = -1;
    private int listCount = 0;
    /**
     * Request id used when answering through the transport; it is reset to -1 after each use and
     * by stop().
     */
    private int pendingRequestId = -1;

    // Timer that sends the group presence once the list rows have been processed
    private RowWaitTimer rowWaitTimer = new RowWaitTimer();

    /**
     * Forwards each codec callback unchanged to whichever State is current at the moment of the
     * call.
     */
    final class ListIndHandler implements PacketCodec.ListListener {

        public final void onListAck(final int listId, final int count) {
            Debug.debug3(8, "LP: listCompleteMsgInd: ",
                    Integer.toString(listId), ":", Integer.toString(count));
            state.onListComplete(listId, count);
        }

        public final void onRowBundle(final int listId, final PacketCodec.ListListener.ListRow[] rows) {
            Debug.debug3(8, "LP: listRowBundleMsgInd: ",
                    Integer.toString(listId), ":", Integer.toString(rows.length));
            state.onListRows(listId, rows);
        }

        public final void onRows(final PacketCodec.ListListener.ListRow[] rows) {
            Debug.debug1(8, "LP: listRowBundleAdhocIeInd: ", Integer.toString(rows.length));
            state.onAdhocRows(rows);
        }
    }

    /**
     * Implemented by the list model. RowWaitTimer polls hasRows and reads the four row getters
     * only once hasRows returns true.
     */
    public interface ListProcListener {
        static final class ResultCode {
            //  Processing of the list failed
            public static final int FAILURE     = 1;

            // All requested rows was requested successfully
            public static final int COMPLETE    = 2;

            // We didn't get new rows within a reasonable amount of time
            public static final int TIMEOUT     = 3;

            /**
             * Returns a copy so callers cannot change the shared VALUES array.
             */
            public static int[] values() {
                return VALUES.clone();
            }
            private static final int[] VALUES = new int[] {
                FAILURE, COMPLETE, TIMEOUT
            };
        }

        void onStateChanged(final ListProcState state);
        void onRows(final PacketCodec.ListListener.ListRow[] rows);
        void onComplete(final int count);

        boolean[] getRowFlags();
        int getRowStart();
        boolean[] getRowMask();
        int getRowCount();

        boolean hasRows();

        void onResult(int result);
    }

    public ListProcessor(final Util timers, final Network network,
                             final PacketCodec codec, final TransactionProcessor trans) {
        this.timers = timers;
        this.network = network;
        this.packetSource = codec;
        // From here on codec list events reach this processor, even while STOPPED, where the base
        // State ignores them.
        this.packetSource.setListListener(listHandler);
        this.transport = trans;

        // Lets a failed transaction pull the processor back to IDLE with a FAILURE result.
        trans.addListener(new TransportListener());
    }

    /**
     * Only StoppedState overrides start(), so this returns true once from STOPPED and false in
     * every other state.
     */
    public final boolean start() {
        return state.start();
    }

    public final void stop() {
        if (state.getState() == ListProcState.STOPPED) {
            return; // Stay stopped
        }

        Debug.debug0(8, "LP: stop");
        pendingRequestId = -1;

        resetRowTags();

        // Both timers are cancelled so neither the supervision timeout nor a pending presence poll
        // fires after the processor has stopped.
        timers.cancelTimer(listSyncState.supervisionTimer);
        timers.cancelTimer(rowWaitTimer);

        // An interrupted sync is reported as TIMEOUT before the state changes, so the listener
        // still sees LIST_SYNC when it receives the result.
        if (state.getState() == ListProcState.LIST_SYNC) {
            listener.onResult(ListProcListener.ResultCode.TIMEOUT);
        }

        changeState(ListProcState.STOPPED);
    }

    // Forgets the last row bundle tag and the completed list id
    public final void resetRowTags() {
        // Clearing lastRowTag lets the next bundle be delivered even if it carries the same list
        // id as the last one.
        lastRowTag = -1;
        listId = -1;
    }

    public final void setListener(final ListProcListener listener) {
        this.listener = listener;
    }

    public final void resume() {
        // Only OFFLINE moves to IDLE; in any other state resume has no effect.
        if (state.getState() == ListProcState.OFFLINE) {
            changeState(ListProcState.IDLE);
        }
    }

    public final void goOffline() {
        if (state.getState() == ListProcState.STOPPED) {
            return; // Stay stopped
        }

        // Any running state, LIST_SYNC included, goes OFFLINE without cancelling timers;
        // OfflineState drops all list events, the supervision timer then does nothing, and
        // RowWaitTimer keeps re-polling until resume.
        changeState(ListProcState.OFFLINE);
    }

    public final String[][] describe() {
        // Builds a three-row name/value table for diagnostics; the header row has a null value and
        // the session token is always reported as 0.
        String[][] data = new String[3][2];

        data[0][0] = "ListProc";
        data[0][1] = null;

        data[1][0] = "State";
        data[1][1] = state.getState().toString();

        data[2][0] = "SessionToken";
        data[2][1] = Integer.toString(0);

        return data;
    }

    public final ListProcState getState() {
        return state.getState();
    }

    private void changeState(final ListProcState newState) {
        Debug.debug3(4, "LP: State change: ", state.getState(), "->", newState);
        if (newState == ListProcState.STOPPED) {            // Stopped state
            state = stoppedState;
        } else if (newState == ListProcState.IDLE) {        // Idle state
            state = idleState;
        } else if (newState == ListProcState.LIST_SYNC) {
            state = listSyncState;
        } else if (newState == ListProcState.OFFLINE) {
            state = offlineState;
        }
        // The listener is called without a null check, so setListener has to run before start();
        // it is notified even when newState equals the current state.
        listener.onStateChanged(newState);
    }

    final class TransportListener implements TransactionProcessor.TransactionListener {

        public final void onStateChanged(TransactionProcessor.State newState) {
            // no-op
        }

        /**
         * Any failed transaction while IDLE or LIST_SYNC returns to IDLE and reports FAILURE,
         * without comparing the id to pendingRequestId. The supervision timer keeps running, which
         * has no effect because its expiry checks for LIST_SYNC.
         */
        public final void onTransactionFailed(int transactionId) {
            if (state.getState() == ListProcState.STOPPED
                    || state.getState() == ListProcState.OFFLINE) {
                return;
            }
            changeState(ListProcState.IDLE);
            listener.onResult(ListProcListener.ResultCode.FAILURE);
        }

        public final void onResumeRequested() {
            // no-op
        }
    }

    /**
     * Default behaviour shared by every state: start() fails and all three list events are only
     * logged and dropped. OfflineState overrides nothing but getState, so it drops everything.
     */
    abstract class State {
        public State() {
        }
        public abstract ListProcState getState();

        public boolean start() {
            return false;
        }

        public void onListRows(final int listId, final PacketCodec.ListListener.ListRow[] list) {
            Debug.debug1(8, "LP: Ignore listRowBundle in state ", getState());
        }

        public void onAdhocRows(final PacketCodec.ListListener.ListRow[] list) {
            Debug.debug1(8, "LP: Ignore listRowBundleAdhoc in state ", getState());
        }

        public void onListComplete(final int listId, final int count) {
            Debug.debug1(8, "LP: Ignore listComplete in state ", getState());
        }
    }

    final class StoppedState extends State {

        public final ListProcState getState() {
            return ListProcState.STOPPED;
        }

        /**
         * Starting leads to OFFLINE, not IDLE; list processing begins only after resume().
         */
        public final boolean start() {
            Debug.debug0(8, "LP: start");
            changeState(ListProcState.OFFLINE);
            return true;
        }
    }

    /**
     * Polls the listener every LP_WAIT_LIST_ROW_PROC_TIMEOUT ms until its rows are processed, then
     * answers with group presence. The list-complete handlers call expired() directly for the
     * first check.
     */
    final class RowWaitTimer extends Util.Timer {

        public RowWaitTimer() {
            name = "LpWaitListRowProcTimer";
        }

        public final void expired() {
            if (state.getState() == ListProcState.OFFLINE) {
                // Offline: keep waiting and answer once resume() has returned to IDLE.
                timers.scheduleTimer(this, LP_WAIT_LIST_ROW_PROC_TIMEOUT);
                return;
            }
            // While hasRows is false no packet is sent and the poll repeats, e.g. at 250, 500 and
            // 750 ms after list complete, until the model reports its rows ready.
            if (listener.hasRows()) {
                // This creates a packet and sends it out
                final boolean[] gPresence = listener.getRowFlags();
                final int gStart = listener.getRowStart();
                final boolean[] cPresence = listener.getRowMask();
                final int cStart = listener.getRowCount();
                // The four listener values are passed positionally together with listId and
                // listCount recorded by the last list-complete event.
                final Packet packet = packetSource.buildGroupPresence(listId, listCount, gPresence,
                                                                    gStart, cPresence, cStart);
                if (packet == null) {
                    // An error result goes to idle state
                    changeState(ListProcState.IDLE);
                    listener.onResult(ListProcListener.ResultCode.FAILURE);
                    return;
                }

                // The presence answers the pending request, after which the id is cleared so a
                // later response does not reuse it.
                transport.sendTransactionResponse(null, packet, pendingRequestId);
                pendingRequestId = -1;

                // The state then returns to IDLE whether the poll started in IDLE or LIST_SYNC.
                network.freePacket(packet);
                changeState(ListProcState.IDLE);
            } else {
                // the handler isn't done yet, so delay our response by some short time (250ms)
                Debug.debug0(2, "LP: ListRow processing not complete. Wait.");
                timers.scheduleTimer(this, LP_WAIT_LIST_ROW_PROC_TIMEOUT);
            }
        }
    }

    /***
     * ListProcessor States
     */
    final class IdleState extends State {
         public final ListProcState getState() {
            return ListProcState.IDLE;
        }

         /**
          * First bundle of a new sync. The ping is sent before the duplicate check, so repeated
          * bundles are still acknowledged.
          */
         public final void onListRows(final int listId, final PacketCodec.ListListener.ListRow[] list) {

            Packet ping = packetSource.buildPing(listId);
            if (ping == null) {
                // An error result goes to stopped state
                changeState(ListProcState.STOPPED);
                listener.onResult(ListProcListener.ResultCode.FAILURE);
                return;
            }
            // Sent with request id -1 rather than pendingRequestId, unlike the LIST_SYNC path.
            transport.sendTransactionResponse(null, ping, -1);
            network.freePacket(ping);

            // lastRowTag holds the list id of the last delivered bundle: receiving id 7 twice
            // acknowledges both but delivers rows once and stays in IDLE.
            if (listId == lastRowTag) {
                // same list, no need to deliver again
                Debug.debug1(8, "LP: listRowBundleInd dup: ", Integer.toString(listId));
                return;
            }

            lastRowTag = listId;

            // The state changes before supervision starts and before rows reach the listener, so
            // any event the listener triggers is handled by ListSyncState.
            changeState(ListProcState.LIST_SYNC);
            listSyncState.startSupervision();
            listener.onRows(list);
        }

        /**
         * Adhoc rows are delivered only in IDLE; they cause no ping, no duplicate check and no
         * state change.
         */
        public final void onAdhocRows(final PacketCodec.ListListener.ListRow[] list) {
            //  This will handle ADHOC rows
            listener.onRows(list);
        }

        /**
         * A list-complete arriving in IDLE records id and count and runs the presence poll
         * immediately, staying in IDLE.
         */
        public final void onListComplete(final int listId, final int count) {
            Debug.debug3(8,
                         "LP: listCompleteInd in IDLE state: ",
                         Integer.toString(listId), ": ", Integer.toString(count));
            ListProcessor.this.listId = listId;
            ListProcessor.this.listCount = count;

            rowWaitTimer.expired();

        }
    }

    final class ListSyncState extends State {
        private SupervisionTimer supervisionTimer = new SupervisionTimer();
        public int pendingCount = 0;

        public final ListProcState getState() {
            return ListProcState.LIST_SYNC;
        }

        /**
         * Each further bundle is pinged with the pending request id, which is then cleared; a
         * failed ping reports FAILURE but stays in LIST_SYNC, whereas IdleState stops.
         */
        public final void onListRows(final int listId, final PacketCodec.ListListener.ListRow[] list) {
            Debug.debug0(8, "LP: ListRows");
            Packet ping = packetSource.buildPing(listId);
            if (ping == null) {
                // Can't do anything without this ping
                listener.onResult(ListProcListener.ResultCode.FAILURE);
                return;
            }
            transport.sendTransactionResponse(null, ping, pendingRequestId);
            pendingRequestId = -1;
            network.freePacket(ping);

            if (listId == lastRowTag) {
                // same list, no need to deliver again
                Debug.debug1(8, "LP: listRowBundleInd dup: ", Integer.toString(listId));
                return;
            }

            lastRowTag = listId;
            // Only a new bundle restarts the window, so supervision fires after
            // LP_SYNC_SUPERVISION_TIMEOUT ms without fresh rows even if duplicates keep arriving.
            timers.scheduleTimer(supervisionTimer, LP_SYNC_SUPERVISION_TIMEOUT);

            // Give this to the model and let them know
            listener.onRows(list);
        }

        public final void onListComplete(final int listId, final int count) {
            // Supervision stops first so a timeout cannot fire once the list is complete.
            timers.cancelTimer(supervisionTimer);
            ListProcessor.this.listId = listId;
            ListProcessor.this.listCount = count;

            // Runs the first presence poll synchronously; if rows are ready it already sends
            // presence and moves to IDLE before onComplete below is called.
            rowWaitTimer.expired();

            listener.onComplete(count);
        }

        final class SupervisionTimer extends Util.Timer {

            public SupervisionTimer() {
                name = "LpSupervisionTimer";
            }

            public final void expired() {
                // The timer may expire after the state has left LIST_SYNC, e.g. after stop,
                // goOffline or a transaction failure, so it acts only in LIST_SYNC.
                if (getProcessor().state.getState() != ListProcState.LIST_SYNC) {
                    Debug.debug0(2, "LP: Not in LIST_SYNC state in timeout");
                    return;
                }

                getProcessor().changeState(ListProcState.IDLE);
                getProcessor().listener.onResult(ListProcListener.ResultCode.TIMEOUT);
            }
        }

        public final void startSupervision() {
            timers.scheduleTimer(supervisionTimer, LP_SYNC_SUPERVISION_TIMEOUT);
        }


        public final ListProcessor getProcessor() {
            return ListProcessor.this;
        }

    }

    final class OfflineState extends State {
        public final ListProcState getState() {
            return ListProcState.OFFLINE;
        }
    }

    public enum ListProcState {
        STOPPED,
        IDLE,
        LIST_SYNC,
        OFFLINE;

        /**
         * Returns a further copy of the array that values() produces.
         */
        public static ListProcState[] copyOfValues() {
            return values().clone();
        }
    }

}
