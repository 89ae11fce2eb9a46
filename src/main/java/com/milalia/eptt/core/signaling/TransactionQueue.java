/*
 * Runs signaling transactions one at a time over a primary and a secondary SignalingConnection.
 * Transactions wait in a FIFO queue, and processTransactions takes the head and hands it to
 * doTransaction. doTransaction sends it, keeps it as current and arms a response timer until
 * transactionComplete clears it and moves to the next. A send failure or timeout runs
 * failPrimarySocket, which closes the primary and either swaps in a ready secondary and retries or
 * goes OFFLINE. Observers receive state changes, onStatus for each failed transaction id, and
 * onRegistrationRequired when work is queued while OFFLINE. setConnections must be called while
 * STOPPED before the queue leaves STOPPED.
 */
package com.milalia.eptt.core.signaling;

import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.Util;

import java.util.Iterator;
import java.util.Vector;

public final class TransactionQueue {
    /**
     * Transactions not yet sent, oldest first.
     */
    private final Vector queue = new Vector(10, 1);

    /**
     * The transaction sent and awaiting completion, or null when none is in flight.
     */
    private Transaction current = null;

    /**
     * Static, so transaction ids rise from 0 across every queue instance, not per queue.
     */
    private static int nextTid = 0;

    private final Network network;

    private final Util util;

    private SignalingConnection primary;

    private SignalingConnection secondary;

    private QueueState state = QueueState.STOPPED;

    private final Vector observers = new Vector(5);

    private final ResponseTimer responseTimer = new ResponseTimer();

    private String logTag = "STP";

    public enum QueueState {
        STOPPED,
        IDLE,
        BUSY,
        OFFLINE
    }

    public interface Listener {
        void onStateChanged(QueueState state);

        void onStatus(int tid);

        void onRegistrationRequired();
    }

    public TransactionQueue(final Network network, final Util util) {
        this.network = network;
        this.util = util;
    }

    /**
     * Adds an observer rather than replacing one, so adding the same observer twice makes it
     * receive each callback twice.
     */
    public final void setListener(final Listener observer) {
        observers.add(observer);
    }

    public final void setLogTag(final String logTag) {
        this.logTag = logTag;
    }

    /**
     * Ignored unless STOPPED. Moving to OFFLINE is what lets transactions be queued.
     */
    public final void setConnections(final SignalingConnection primary, final SignalingConnection secondary) {
        if (state == QueueState.STOPPED) {
            this.primary = primary;
            this.secondary = secondary;
            changeState(QueueState.OFFLINE);
        }
    }

    public final void stop() {
        changeState(QueueState.STOPPED);
    }

    /**
     * With fail set, observers get onStatus for the current transaction and then for each queued
     * one. current is cleared first, so the BUSY to IDLE change does not report it a second time.
     */
    public final void clearQueue(final boolean fail) {
        Debug.debug1(8, logTag, ": clearTransactionQueue");
        if (current != null) {
            final int tid = current.tid;
            current = null;
            if (fail) {
                Debug.debug2(1, logTag, ": failTransaction: tid=", tid);
                for (final Listener observer : (Vector< Listener >) observers) {
                    observer.onStatus(tid);
                }
            }
        }
        synchronized (queue) {
            if (fail) {
                for (final Transaction candidate : (Vector< Transaction >) queue) {
                    Debug.debug2(1, logTag, ": failTransaction: tid=", candidate.tid);
                    for (final Listener observer : (Vector< Listener >) observers) {
                        observer.onStatus(candidate.tid);
                    }
                }
            }
            queue.clear();
        }
        if (state == QueueState.BUSY) {
            changeState(QueueState.IDLE);
        }
    }

    /**
     * Runs from changeState on entering STOPPED. The state is already STOPPED by then, so
     * clearQueue makes no state change and the OFFLINE branch is skipped.
     */
    private void reset() {
        Debug.debug1(8, logTag, ": reset");
        clearQueue(true);
        if (state != QueueState.STOPPED && state != QueueState.OFFLINE) {
            changeState(QueueState.OFFLINE);
        }
    }

    /**
     * Processing starts only from OFFLINE, and it can return straight to OFFLINE if the new
     * primary is not ready.
     */
    public final void goOnline(final SignalingConnection primary, final SignalingConnection secondary) {
        this.primary = primary;
        this.secondary = secondary;
        if (state == QueueState.OFFLINE) {
            Debug.debug1(4, logTag, ": online");
            processTransactions();
        }
    }

    public final void goOffline() {
        if (state != QueueState.OFFLINE && state != QueueState.STOPPED) {
            Debug.debug1(4, logTag, ": offline");
            changeState(QueueState.OFFLINE);
        }
    }

    /**
     * The swap happens only when failed is true and the given connection is not the current
     * primary.
     */
    public final void updateConnection(final boolean failed, final SignalingConnection failedSocket) {
        if (failed && primary != failedSocket) {
            Debug.debug1(4, logTag, ": swap sockets");
            final SignalingConnection old = primary;
            primary = secondary;
            secondary = old;
        }
    }

    public final QueueState getState() {
        return state;
    }

    public final int getCurrentTid() {
        if (current != null) {
            return current.tid;
        } else {
            return -1;
        }
    }

    /**
     * Cancelling current moves on to the next transaction. A queued match is removed without
     * onStatus.
     */
    public final void cancelTransaction(final int tid) {
        Debug.debug2(8, logTag, ": cancelTransaction: tid=", tid);
        if (current != null && current.tid == tid) {
            current = null;
            processTransactions();
            return;
        }

        for (final Transaction candidate : (Vector< Transaction >) queue) {
            if (candidate.tid == tid) {
                queue.remove(candidate);
                break;
            }
        }
    }

    /**
     * Returns the transaction id, or -1 while STOPPED.
     */
    public final int enqueue(final Packet packet) {
        return queueTransaction(packet, false, null);
    }

    private int queueTransaction(final Packet packet, final boolean isResponse, final SignalingConnection con) {
        if (state == QueueState.STOPPED) {
            Debug.debug2(2, logTag, ": ignore queue transaction in state ", state);
            return -1;
        }

        final Transaction tx = new Transaction(packet, isResponse, con);
        Debug.debug2(8, logTag, ": queueTransaction: tid=", tx.tid);

        queue.addElement(tx);
        Debug.debug4(64, logTag, ": queued transaction, tid=", tx.tid, ", count=", queue.size());
        // From IDLE the transaction starts at once. From OFFLINE the observers are asked to
        // register, and it waits. In BUSY it waits for the current transaction to finish.
        if (state == QueueState.IDLE) {
            if (current != null) {
                Debug.debug1(2, logTag, ": currentTransaction not null in IDLE state. fixing.");
                current = null;
            }
            processTransactions();
        } else if (state == QueueState.OFFLINE) {
            Debug.debug1(8, logTag, ": offline. request go online.");
            for (final Listener observer : (Vector< Listener >) observers) {
                observer.onRegistrationRequired();
            }
        } else {
            Debug.debug2(8, logTag, ": not calling process in state ", state);
        }

        return tx.tid;
    }

    /**
     * A null connection means the primary. Responses go out directly when IDLE or BUSY and the
     * connection is ready, are queued as response transactions when OFFLINE, and are dropped
     * otherwise. A non-negative tid then completes the transaction being answered.
     */
    public final void sendTransactionResponse(final SignalingConnection con, final Packet packet, final int tid) {
        Debug.debug2(8, logTag, ": sendTransactionResponse: tid=", tid);
        boolean success = false;

        SignalingConnection conn = con;
        if (conn == null) {
            Debug.debug1(8, logTag, ": conn null. send to primary");
            conn = primary;
        }

        if ((state == QueueState.IDLE || state == QueueState.BUSY) && conn.isReady(true)) {
            success = conn.onPacketReceived(packet);
        } else if (state == QueueState.OFFLINE) {
            Debug.debug1(8, logTag, ": need to queue response since we are offline right now.");
            success = queueTransaction(packet, true, conn) >= 0;
        } else {
            Debug.debug5(2, logTag, ": transaction response in state=", state, ", socket state=", conn.getState(), ". Dropping.");
        }

        // A failed or dropped send on the primary goes through primary failover while running.
        if (!success) {
            if (conn == primary && state != QueueState.STOPPED) {
                failPrimarySocket();
            }
            return;
        }

        if (tid >= 0) {
            transactionComplete(tid);
        }
    }

    /**
     * Completing current cancels its timer and moves on. A matching transaction still in the queue
     * is removed without being sent.
     */
    public final void transactionComplete(final int tid) {
        Debug.debug2(8, logTag, ": transactionComplete: tid=", tid);

        if (current != null && current.tid == tid) {
            util.cancelTimer(responseTimer);
            current = null;
            processTransactions();
            return;
        }

        synchronized (queue) {
            /*
             Remove the transaction from the queue if it has not been sent yet.
             */

            for (final Iterator i = queue.iterator(); i.hasNext();) {
                final Transaction t = (Transaction) i.next();
                if (t.tid == tid) {
                    Debug.debug1(2, "STP: a transaction is marked complete that has not been sent yet. remove tid=", tid);
                    i.remove();
                }
            }
        }
    }

    private void processTransactions() {
        Debug.debug2(2, logTag, ": ProcessTransactions in state=", state);
        if (current != null) {
            Debug.debug2(2, logTag, ": Transaction already in progress, state=", state);
        }

        // Primary readiness is checked before the queue, so an unready primary sends the queue
        // OFFLINE even when nothing is waiting.
        if (!primary.isReady(true)) {
            Debug.debug3(2, logTag, ": Primary socket in state ", primary.getState(), ". Going offline");
            changeState(QueueState.OFFLINE);
            return;
        }

        Transaction next = null;

        try {
            // firstElement throws on an empty Vector. The catch leaves next null, which leads to
            // IDLE.
            next = (Transaction) queue.firstElement();
            queue.removeElement(next);
        } catch (final Exception dontCare) {
        }

        if (next == null) {
            changeState(QueueState.IDLE);
            return;
        }

        if (state != QueueState.BUSY) {
            changeState(QueueState.BUSY);
        }

        doTransaction(next);
    }

    /**
     * Waits 6000 ms for a response, or 15000 ms when the network type is 20. Response transactions
     * complete as soon as they are sent and arm no timer.
     */
    private void doTransaction(final Transaction tx) {
        long timeout = 6000;

        if (network.getNetworkType() == 20) {
            timeout = 15000;
        }
        Debug.debug4(4, logTag, ": doTransaction: tid=", tx.tid, ", timeout=", timeout);
        current = tx;

        final Packet pkt = current.packet;
        boolean success = false;

        // A response queued for a given connection goes there while that connection is ready.
        if ((current.connection != null && current.connection.isReady(true) ? current.connection : primary).onPacketReceived(pkt)) {
            success = true;
        }

        if (!success) {
            failPrimarySocket();
            return;
        }

        if (tx.response) {
            transactionComplete(tx.tid);
            return;
        }

        util.scheduleTimer(responseTimer, timeout);
    }

    /**
     * closeSocket(true) reports the primary's drop to its listener. After the swap, an in-flight
     * transaction is resent on the new primary with its connection binding cleared.
     */
    private void failPrimarySocket() {
        Debug.debug1(2, logTag, ": failPrimarySocket");
        primary.closeSocket(true);
        if (secondary.isReady(true)) {
            final SignalingConnection old = primary;
            primary = secondary;
            secondary = old;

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

    /**
     * Setting the current state again does nothing. Leaving BUSY cancels the timer and fails any
     * in-flight transaction, and entering STOPPED clears the queue before observers are told.
     */
    private void changeState(final QueueState newState) {
        Debug.debug4(4, logTag, ": StateChange: ", state, "->", newState);
        if (newState == state) {
            return;
        }

        if (state == QueueState.BUSY) {
            util.cancelTimer(responseTimer);
            if (current != null) {
                final int tid = current.tid;
                current = null;
                Debug.debug2(1, logTag, ": failTransaction: tid=", tid);
                for (final Listener observer : (Vector< Listener >) observers) {
                    observer.onStatus(tid);
                }
            }
        }

        state = newState;

        if (state == QueueState.STOPPED) {
            reset();
        }

        for (final Listener observer : (Vector< Listener >) observers) {
            observer.onStateChanged(state);
        }
    }

    /**
     * A timer that fires after the queue has left BUSY is ignored.
     */
    private void onResponseTimeout() {
        if (state == QueueState.BUSY) {
            failPrimarySocket();
        }
    }

    private static final class Transaction {
        private final Packet packet;

        private final int tid;

        /**
         * Set for responses queued while OFFLINE, which complete on send without waiting for a
         * reply.
         */
        boolean response;

        /**
         * The connection a queued response should go to. failPrimarySocket clears it when
         * retrying.
         */
        SignalingConnection connection;

        public Transaction(final Packet packet, final boolean response, final SignalingConnection connection) {
            this.packet = packet;
            this.tid = nextTid++;
            this.response = response;
            this.connection = connection;
        }
    }

    /**
     * Fires when no completion arrives within the doTransaction timeout.
     */
    private final class ResponseTimer extends Util.Timer {
        {
            name = "STP: ResponseTimer";
        }

        @Override
        public void expired() {
            Debug.debug1(8, logTag, ": ResponseTimer expired");
            onResponseTimeout();
        }
    }
}
