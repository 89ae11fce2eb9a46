package com.milalia.eptt.core.protocol;

import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.Util;

import java.util.Iterator;
import java.util.Vector;

/**
 * TransactionQueue is an internal class used by Signaling Messages and Transactions. This tracks
 * outbound messages, timeouts and pairing of outbound and inbound messages.
 *
 * <pre>
 * A Transaction is a pair of messages usually in the form of request and response, a handshake,
 * or related messages. Transactions enforce the ordering of interdependent
 * messages and enable timeout handling of expected responses.
 *
 * This class is consumed to implement higher level transactions.
 * </pre>
 *
 */
public final class TransactionQueue {

    /** Queued transactions waiting to be sent */
    private final Vector<Transaction> transactions = new Vector<Transaction>(10, 1);
    /** Current in-processing Transaction */
    private Transaction current = null;
    /** Next/Sequence transaction ID (TID) */
    private static int nextTid = 0;

    private final Network network;
    private final Util util;

    /** Available or live connection */
    private SignalingConnection primary;
    /** Secondary or failover connection */
    private SignalingConnection secondary;
    /** Transaction Queue state */
    private QueueState state = QueueState.STOPPED;
    /** Listeners for state changes */
    private final Vector<QueueListener> listeners = new Vector<QueueListener>(5);
    /**
     * One timer instance serves the single transaction in flight; scheduling again reuses it.
     */
    private final ResponseTimer responseTimer = new ResponseTimer();

    /** Identify/reflect the consumer in the debug log */
    private String logTag = "STP";

    public enum QueueState {
        /** Queue is stopped */
        STOPPED,
        /** Running, no transaction in progress */
        IDLE,
        /** Running, a transaction is in progress */
        BUSY,
        /** No ready connection */
        OFFLINE;
    }

    public interface QueueListener {
        /**
         * Called on a change in queue state.
         *
         * @param newstatus
         */
        void onStateChanged(QueueState newstatus);

        /**
         * Any Transaction Response has timed-out or failed.
         *
         * @param tid Transaction ID
         */
        void onTransactionFailed(int tid);

        /** A transaction was queued while offline; the queue asks to go online. */
        void onOnlineRequested();
    }

    /**
     * Create new Transaction Queue
     *
     * @param network
     * @param util
     */
    public TransactionQueue(Network network, Util util) {
        this.network = network;
        this.util = util;
    }

    public void addListener(QueueListener listener) {
        listeners.add(listener);
    }

    /**
     * Set identification for debugging purposes
     *
     * @param tag String logging indicator
     */
    public void setLogTag(String tag) {
        this.logTag = tag;
    }

    /** Starts the queue with a primary and secondary connection. */
    public void start(SignalingConnection primary, SignalingConnection secondary) {
        if (state == QueueState.STOPPED) {
            this.primary = primary;
            this.secondary = secondary;
            changeState(QueueState.OFFLINE);
        }
    }

    /**
     * Stops the queue.
     *
     * <pre>
     * Any outstanding transactions fail.
     * </pre>
     *
     */
    public void stop() {
        // Leaving BUSY fails the current transaction; entering STOPPED then clears and fails all
        // queued ones through reset().
        changeState(QueueState.STOPPED);
    }

    /**
     * Clears the transaction queue
     *
     * @param reportFailure Set true to report the cleared transactions as failed
     */
    public void clearTransactionQueue(boolean reportFailure) {
        Debug.debug1(8, logTag, ": clearTransactionQueue");
        // The in-flight transaction is reported before the queued ones, which follow in queue
        // order.
        if (current != null) {
            int tidfail = current.tid;
            current = null;

            if (reportFailure) {
                Debug.debug2(
                        1, logTag, ": failTransaction: tid=", tidfail);

                // Notify all listeners of a transaction failure
                for (QueueListener l : listeners) {
                    l.onTransactionFailed(tidfail);
                }
            }
        }

        synchronized (transactions) {
            if (reportFailure) {
                for (Transaction trans : transactions) {
                    Debug.debug2(
                            1, logTag, ": failTransaction: tid=", trans.tid);

                    // Notify all listeners of a transaction failure
                    for (QueueListener l : listeners) {
                        l.onTransactionFailed(trans.tid);
                    }
                }
            }

            transactions.clear();
        }

        if (state == QueueState.BUSY) {
            changeState(QueueState.IDLE);
        }
    }

    private void reset() {
        Debug.debug1(8, logTag, ": reset");
        clearTransactionQueue(true);

        // When reached from changeState(STOPPED) the state is already STOPPED, so this does not
        // move on to OFFLINE.
        if (state != QueueState.STOPPED && state != QueueState.OFFLINE) {
            changeState(QueueState.OFFLINE);
        }
    }

    /**
     * The connections are replaced in any state, but sending resumes only from OFFLINE.
     */
    public void goOnline(SignalingConnection primary, SignalingConnection secondary) {
        this.primary = primary;
        this.secondary = secondary;
        if (state == QueueState.OFFLINE) {
            Debug.debug1(4, logTag, ": online");
            processTransactions();
        }
    }

    public void goOffline() {
        if (state != QueueState.OFFLINE && state != QueueState.STOPPED) {
            Debug.debug1(4, logTag, ": offline");
            changeState(QueueState.OFFLINE);
        }
    }

    public void swapSockets(boolean reverse, SignalingConnection sock) {

        // Swaps only when asked to and when the given connection is not already the primary.
        if (reverse && primary != sock) {
            Debug.debug1(4, logTag, ": swap sockets");
            SignalingConnection temp = primary;
            primary = secondary;
            secondary = temp;
        }
    }

    /**
     * Provides the current state of transaction queue
     *
     * @return State as a QueueState
     */
    public QueueState getState() {
        return state;
    }

    /**
     * Gets the current in-processing Transaction ID
     *
     * @return int value of current Transaction ID
     */
    public int getCurrentTid() {
        if (current != null) {
            return current.tid;
        }
        return -1;
    }

    public void cancelTransaction(int tid) {
        Debug.debug2(8, logTag, ": cancelTransaction: tid=", tid);

        // Cancelling the in-flight transaction moves straight on to the next one.
        if (current != null && current.tid == tid) {
            current = null;
            processTransactions();
        } else {
            for (Transaction t : transactions) {
                if (t.tid == tid) {
                    // Remove the transaction from the queue
                    transactions.remove(t);
                    break;
                }
            }
        }
    }

    /**
     * Add a transaction to the queue
     *
     * @param packet
     * @return transaction ID
     */
    public int queueTransaction(Packet packet) {
        return enqueue(packet, false, null);
    }

    /** Put a transaction on the queue */
    private int enqueue(Packet packet, boolean noReply, SignalingConnection conn) {
        // ignore queue transaction if in STOPPED state.
        if (state == QueueState.STOPPED) {
            Debug.debug2(2, logTag, ": ignore queue transaction in state ", state);
            return -1;
        }

        Transaction current = new Transaction(packet, noReply, conn);

        Debug.debug2(8, logTag, ": queueTransaction: tid=", current.tid);
        // Stopped queues return -1 and store nothing. When IDLE the send starts now, when OFFLINE
        // listeners are asked to go online, and when BUSY it waits behind the current one.
        transactions.addElement(current);
        Debug.debug4(
                64, logTag, ": queued transaction, tid=", current.tid,
                ", count=", transactions.size());
        if (state == QueueState.IDLE) {
            if (this.current != null) {
                Debug.debug1(2, logTag, ": currentTransaction not null in IDLE state. fixing.");
                this.current = null;
            }
            processTransactions();
        } else if (state == QueueState.OFFLINE) {
            Debug.debug1(8, logTag, ": offline. request go online.");
            for (QueueListener l : listeners) {
                l.onOnlineRequested();
            }
        } else {
            Debug.debug2(
                    8, logTag, ": not calling process in state ", state);
        }

        return current.tid;
    }

    public void sendTransactionResponse(SignalingConnection conn, Packet packet, int tid) {
        Debug.debug2(8, logTag, ": sendTransactionResponse: tid=", tid);

        boolean sent = false;

        // A null conn means the primary.
        if (conn == null) {
            Debug.debug1(8, logTag, ": conn null. send to primary");
            conn = primary;
        }

        if ((state == QueueState.IDLE || state == QueueState.BUSY) && conn.isReady(true)) {
            sent = conn.sendPacket(packet);
        } else if (state == QueueState.OFFLINE) {
            Debug.debug1(
                    8,
                    logTag,
                    ": need to queue response since we are offline right now.");
            // It is queued as no-reply, so it counts as complete once sent, without a response
            // timer.
            sent = enqueue(packet, true, conn) >= 0;
        } else {
            Debug.debug5(
                    2,
                    logTag,
                    ": transaction response in state=",
                    state,
                    ", socket state=",
                    conn.getState(),
                    ". Dropping.");
        }

        // A failed or dropped send on the primary goes through primary failover while running.
        if (!sent) {
            if (conn == primary && state != QueueState.STOPPED) {
                failPrimarySocket();
            }
            return;
        }

        // A negative tid means this response closes no transaction.
        if (tid >= 0) {
            transactionComplete(tid);
        }
    }

    // Mark a transaction complete and perform the next one
    public void transactionComplete(int tid) {
        Debug.debug2(8, logTag, ": transactionComplete: tid=", tid);

        // Completing a transaction that has not been sent yet just removes it from the queue.
        if (current != null && current.tid == tid) {
            util.cancelTimer(responseTimer);
            current = null;
            processTransactions();
        } else {
            synchronized (transactions) {
                for (Iterator<Transaction> iter = transactions.iterator(); iter.hasNext(); ) {
                    Transaction trans = iter.next();
                    if (trans.tid == tid)
                    {
                        Debug.debug1(
                                2,
                                "STP: a transaction is marked complete that has not been sent yet. remove tid=",
                                tid);
                        iter.remove();
                    }
                }
            }
        }
    }

    private void processTransactions() {
        Debug.debug2(
                2, logTag, ": ProcessTransactions in state=", state);

        if (current != null) {
            Debug.debug2(
                    2,
                    logTag,
                    ": Transaction already in progress, state=",
                    state);
        }

        // With no ready primary the queue goes OFFLINE, which also fails an in-flight transaction
        // when BUSY.
        if (!primary.isReady(true)) {
            Debug.debug3(
                    2,
                    logTag,
                    ": Primary socket in state ",
                    primary.getState(),
                    ". Going offline");
            changeState(QueueState.OFFLINE);
            return;
        }

        // Grab next transaction
        Transaction next = null;
        try {
            // firstElement throws on an empty Vector; that case is caught and leaves next null.
            next = transactions.firstElement();
            transactions.removeElement(next);
        } catch (Exception e) {
            // Queue is empty
        }

        if (next == null) {
            // Done. Nothing to send
            changeState(QueueState.IDLE);
            return;
        }

        // Transactions are outstanding
        if (state != QueueState.BUSY) {
            changeState(QueueState.BUSY);
        }

        // Send transaction to server
        doTransaction(next);
    }

    private void doTransaction(Transaction transaction) {
        // The response timeout is 6000 ms, or 15000 ms for network type 20.
        long timeoutMs = 6000L;
        // Network type 20 gets a longer response timeout
        if (network.getNetworkType() == 20) {
            timeoutMs = 15000L;
        }

        Debug.debug4(
                4,
                logTag,
                ": doTransaction: tid=",
                transaction.tid,
                ", timeout=",
                timeoutMs);
        current = transaction;
        Packet packet = current.packet;
        // A response queued for a given connection goes there while that connection is ready.
        if ((current.connection != null && current.connection.isReady(true) ? current.connection : primary).sendPacket(packet)) {
            // A no-reply transaction completes at once, which sends the next one through
            // processTransactions.
            if (transaction.noResponse) {
                transactionComplete(transaction.tid);
            } else {
                util.scheduleTimer(responseTimer, timeoutMs);
            }
        } else {
            failPrimarySocket();
        }
    }

    /**
     * This closes the primary and tells its listener. If the secondary is ready, the two swap and
     * the current transaction is resent, or the next one started. A second failure finds the
     * closed connection as secondary and not ready, so it ends OFFLINE instead of swapping back.
     */
    private void failPrimarySocket() {
        Debug.debug1(2, logTag, ": failPrimarySocket");
        primary.closeSocket(true);
        if (secondary.isReady(true)) {
            SignalingConnection temp = primary;
            primary = secondary;
            secondary = temp;

            if (current == null) {
                processTransactions();
            } else {
                current.connection = null;
                doTransaction(current);
            }
        } else {
            changeState(QueueState.OFFLINE);
        }
    }

    private void changeState(QueueState newstatus) {
        Debug.debug4(
                4, logTag, ": StateChange: ", state, "->", newstatus);
        // In the same state nothing changes and listeners are not notified.
        if (newstatus == state) {
            return;
        }
        // Leaving BUSY cancels the response timer and fails the in-flight transaction.
        if (state == QueueState.BUSY) {
            util.cancelTimer(responseTimer);
            if (current != null) {
                int tidfail = current.tid;
                current = null;
                Debug.debug2(
                        1, logTag, ": failTransaction: tid=", tidfail);

                // Notify all listeners of a transaction failure
                for (QueueListener l : listeners) {
                    l.onTransactionFailed(tidfail);
                }
            }
        }

        state = newstatus;

        // STOPPED clears the queue before listeners hear of the change.
        if (state == QueueState.STOPPED) {
            reset();
        }

        // Notify all listeners of a change in transaction state
        for (QueueListener l : listeners) {
            l.onStateChanged(state);
        }
    }

    private void onResponseTimeout() {
        // A late timeout outside BUSY is ignored. In BUSY it counts as a primary failure, so the
        // transaction is retried on the secondary if that is ready.
        if (state == QueueState.BUSY) {
            failPrimarySocket();
        }
    }

    /** Queued Transaction with the packet to send. */
    private static final class Transaction {

        final private Packet packet;

        private final int tid;

        boolean noResponse;

        SignalingConnection connection;

        public Transaction(Packet packet, boolean noResponse, SignalingConnection conn) {
            this.packet = packet;
            // nextTid is static, so ids are unique across every queue in the process until the int
            // wraps.
            this.tid = nextTid++;
            this.noResponse = noResponse;

            this.connection = conn;
        }
    }

    private final class ResponseTimer extends Util.Timer {

        ResponseTimer() {
            name = "STP: ResponseTimer";
        }

        @Override
        public void expired() {
            Debug.debug1(8, logTag, ": ResponseTimer expired");
            onResponseTimeout();
        }
    }
}
