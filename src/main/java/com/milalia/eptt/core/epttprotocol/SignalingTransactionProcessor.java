package com.milalia.eptt.core.epttprotocol;

import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.Util;

import java.util.Vector;

/**
 * Low level core signaling transaction processor
 */
public class SignalingTransactionProcessor {

	/*
	 * Observer Interface to the transaction processor.
	 */
	public interface Observer {
		/**
		 * Notify of an STP state change
		 * 
		 * @param state
		 *            the new state
		 */
		void stateChange(SignalingTransactionProcessor.State state);

		/**
		 * Notify of a transaction failure.
		 * 
		 * @param tid
		 *            the failed transaction ID
		 */
		void transactionFailure(int tid);

		/**
		 * The resume request.
		 */
		void resumeReq();
	}

	/*
	 * Internal states for this STP
	 */
	public enum State {
		STOPPED, IDLE, BUSY, OFFLINE, PAUSED
	}

	/** Transaction response timer. */
	private static final int RESPONSE_TIMEOUT = 6000;

	/** number of transactions to allocate room for. */
	private static final int NUM_TRANSACTIONS = 10;

	/** transaction queue. */
	private final Vector<Transaction> transactionQueue = new Vector<Transaction>(NUM_TRANSACTIONS, 1);

	/** Network platform. */
	private Network network;

	/** Utility platform. */
	private Util util;

	/** Primary signaling socket. */
	private SignalingConnection primary;

	/** Secondary signaling connection. */
	private SignalingConnection secondary;

	/** Is the STP running or stopped. */
	private State state = State.STOPPED;

	/** The current active transaction being processed. */
	private Transaction currentTransaction = null;

	/** Observers of this STP. */
	private Vector<Observer> observers = new Vector<Observer>(5);

	/** Generate transaction id's for all Transaction objects. */
	private static int transactionCount = 0;

	/**
	 * Response timer - generate a transaction processing error on this
	 * preemptive timer event.
	 */
	private ResponseTimer responseTimer = new ResponseTimer();

	/**
	 * Log tag for this STP.
	 */
	private String TAG = "STP";

	/**
	 * Constructor for the core processor
	 * 
	 * @param network
	 *            network platform
	 * @param util
	 *            utility platform
	 */
	public SignalingTransactionProcessor(Network network, Util util) {
		this.network = network;
		this.util = util;
	}

	/**
	 * Add an STP observer
	 * 
	 * @param observer
	 *            the observer to add
	 */
	public void addObserver(Observer observer) {
		observers.addElement(observer);
	}

	/**
	 * Set tag for the STP
	 * 
	 * @param tag
	 *            the log tag
	 */
	public void setTag(String tag) {
		TAG = tag;
	}

	/**
	 * Start the core STP with primary and secondary signaling connections
	 * 
	 * @param primary
	 *            primary connection
	 * @param secondary
	 *            secondary connection
	 */
	public void start(SignalingConnection primary, SignalingConnection secondary) {
		// Only a STOPPED processor can start; a second call keeps the existing connections.
		if (state == State.STOPPED) {
			this.primary = primary;
			this.secondary = secondary;
			setState(State.OFFLINE);
		}
	}

	/**
	 * Stop the STP
	 */
	public void stop() {
		setState(State.STOPPED);
	}

	/**
	 * Reset STP transactions
	 */
	private void reset() {
		// Each transaction is reported failed to every observer before its packet is freed.
		Debug.debug1(8, TAG, ": reset");
		if (currentTransaction != null) {
			Debug.debug2(1, TAG, ": failTransaction: tid=", currentTransaction.tid);
			for (Observer observer : observers) {
				observer.transactionFailure(currentTransaction.tid);
			}
			currentTransaction.cleanup();
			currentTransaction = null;
		}

		synchronized (transactionQueue) {
			// Loops through transactions on the queue
			for (Transaction t : transactionQueue) {
				Debug.debug2(1, TAG, ": failTransaction: tid=", t.tid);
				for (Observer observer : observers) {
					observer.transactionFailure(t.tid);
				}
				t.cleanup();
			}
			transactionQueue.clear();
		}

		if (state != State.STOPPED && state != State.OFFLINE) {
			setState(State.OFFLINE);
		}
	}

	/**
	 * Notify the stp of the lower layer up
	 */
	public void lowerLayerUp() {
		Debug.debug2(8, TAG, ": lowerLayerUp state=", state);
	}

	/**
	 * Notify the stp of the lower later down.
	 * 
	 * @param reason
	 *            reason code for the failure.
	 */
	public void lowerLayerDown(int reason) {
		Debug.debug4(8, TAG, ": lowerLayerDown state=", state, ", reason=", reason);
	}

	/**
	 * Pause this STP.
	 */
	public void pause() {
		if (state == State.BUSY || state == State.IDLE) {
			// Set directly, not through setState, so observers get no stateChange and the response
			// timer keeps running. A timeout while paused is ignored because responseTimerExpired
			// acts only in BUSY.
			state = State.PAUSED;
		}
	}

	/**
	 * Resume this STP.
	 */
	public void resume() {
		if (state == State.PAUSED) {
			setState(State.IDLE);
			processTransactions();
		}
	}

	/**
	 * This STP is coming online.
	 * 
	 * @param primary
	 *            primary sockcet
	 * @param secondary
	 *            secondary socket
	 */
	public void online(SignalingConnection primary, SignalingConnection secondary) {
		Debug.debug1(4, TAG, ": online");
		// use the primary and secondary connections provided
		this.primary = primary;
		this.secondary = secondary;
		// Connections are replaced in any state, but only an OFFLINE processor goes IDLE and
		// starts sending.
		if (state == State.OFFLINE) {
			setState(State.IDLE);
			processTransactions();
		}
	}

	/**
	 * This STP is going offline.
	 */
	public void offline() {
		setState(State.OFFLINE);
	}

	/**
	 * Set the redundancy mode on this STP.
	 * 
	 * @param primaryConnection
	 *            is this the primary connection.
	 * @param conn
	 *            this is the signaling connection.
	 */
	public void redundancyStatus(boolean primaryConnection, SignalingConnection conn) {
		// A swap happens only when conn is reported primary but is held as secondary; a false flag
		// changes nothing.
		if (primaryConnection && (primary != conn)) {
			// primary socket is no longer primary
			Debug.debug1(4, TAG, ": swap sockets");
			SignalingConnection tmp = primary;
			primary = secondary;
			secondary = tmp;
		}
	}

	/**
	 * Get the current stp state.
	 * 
	 * @return the current state of this stp.
	 */
	public State getState() {
		return state;
	}

	/**
	 * Get the debug information for this STP.
	 * 
	 * @return the debug information for this STP.
	 */
	public String[][] getDebugInfo() {
		String[][] info = new String[4][2];
		info[0][0] = "SignalingTransactionProcessor";
		info[0][1] = null;
		info[1][0] = "State";
		info[1][1] = state.toString();
		info[2][0] = "QueueSize";
		info[2][1] = Integer.toString(transactionQueue.size());
		info[3][0] = "CurrentTransaction";
		// -1 means no transaction is in flight.
		info[3][1] = (currentTransaction != null) ? Integer.toString(currentTransaction.tid) : "-1";
		return info;
	}

	// transactions

	/**
	 * Cancel a given transaction
	 * 
	 * @param tid
	 *            transaction id
	 * @return true if the transaction was found and cancelled
	 */
	public boolean cancelTransaction(int tid) {
		Debug.debug2(8, TAG, ": cancelTransaction: tid=", tid);
		if (currentTransaction != null && currentTransaction.tid == tid) {
			currentTransaction.cleanup();
			// Cleared before setState(IDLE), so the cancelled transaction is freed but not
			// reported as failed; leaving BUSY cancels the response timer.
			currentTransaction = null;
			if (state == State.BUSY) {
				setState(State.IDLE);
				processTransactions();
			}
			return true;
		} else {
			// search queue
			for (Transaction t : transactionQueue) {
				if (t.tid == tid) {
					// Returning straight after the removal stops the for-each from continuing over
					// the modified vector.
					transactionQueue.remove(t);
					t.cleanup();
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Queue a transaction to the designated socket.
	 * 
	 * @param packet
	 *            the packet to send
	 * @return the transaction id, or -1 if stopped
	 */
	public int queueTransaction(Packet packet) {
		if (state == State.STOPPED) {
			// dont queue any new transactions if stopped
			Debug.debug2(2, TAG, ": ignore queue transaction in state ", state);
			// -1 never clashes with a real tid, since ids count up from zero.
			return -1;
		}
		// create a new transaction
		Transaction t = new Transaction(packet);
		transactionQueue.addElement(t);
		// nudge the queue
		if (state == State.IDLE) {
			processTransactions();
		} else if (state == State.PAUSED) {
			// While paused, the transaction stays queued and observers are asked to resume.
			Debug.debug1(8, TAG, ": request resume");
			for (Observer o : observers) {
				o.resumeReq();
			}
		} else {
			// In OFFLINE or BUSY the transaction waits until online() or the end of the current
			// transaction starts the queue.
			Debug.debug2(8, TAG, ": not calling process in state ", state);
		}
		return t.tid;
	}

	/**
	 * Send the transaction to the requested connection
	 * 
	 * @param conn
	 *            connection to send on, or null for the primary
	 * @param packet
	 *            the response packet
	 * @param tid
	 *            transaction id
	 * @return true if the packet was sent
	 */
	public boolean sendTransactionResponse(SignalingConnection conn, Packet packet, int tid) {
		Debug.debug2(8, TAG, ": sendTransactionResponse: tid=", tid);
		boolean ret = false;
		if (conn == null) {
			Debug.debug1(8, TAG, ": conn null. send to primary");
			// Falls back to whichever connection is primary now, after any swap by
			// redundancyStatus or a timeout.
			conn = primary;
		}
		if ((state == State.IDLE || state == State.BUSY || state == State.PAUSED) && conn.isReady()) {
			ret = conn.sendPacket(packet);
		} else {
			Debug.debug4(2, TAG, ": transaction response in state=", state, ", socket state=", conn.getState());
		}
		// The packet is freed and the tid completed even when the send fails or is refused, so the
		// caller must not reuse the packet.
		network.freePacket(packet);
		transactionComplete(tid);

		return ret;
	}

	/**
	 * Mark a given transaction as complete.
	 * 
	 * @param tid
	 *            transaction id
	 */
	public void transactionComplete(int tid) {
		Debug.debug2(8, TAG, ": transactionComplete: tid=", tid);
		if (currentTransaction != null && currentTransaction.tid == tid) {
			util.cancelTimer(responseTimer);
			currentTransaction.cleanup();
			// Cleared before setState so leaving BUSY does not report this completed transaction
			// as failed.
			currentTransaction = null;
			setState(State.IDLE);
			processTransactions();
		} else {
			// work through the queue and clean up any transactions still
			// hanging around
			for (Transaction t : transactionQueue) {
				if (t.tid == tid) {
					Debug.debug1(2, "STP: a transaction is marked complete that has not been sent yet. remove tid=", tid);
					transactionQueue.remove(t);
					break;
				}
			}
		}
	}

	/**
	 * process transactions for the requested socket
	 */
	private void processTransactions() {
		Debug.debug2(2, TAG, ": ProcessTransactions in state=", state);
		if (state != State.IDLE) {
			// not ready to process transactions
			Debug.debug2(2, TAG, ": Transaction processor is ", state);
			return;
		}
		// A primary that is not ready moves the processor OFFLINE, which fails everything still
		// queued.
		if (!primary.isReady()) {
			// not ready. go offline...
			Debug.debug3(2, TAG, ": Primary socket in state ", primary.getState(), ". Going offline");
			setState(State.OFFLINE);
			return;
		}
		Transaction t = null;
		try {
			// allow the queue size to shrink by removing the element we get
			t = transactionQueue.firstElement();
			transactionQueue.removeElement(t);
		} catch (Exception e) {
			// no more Transactions
		}
		if (t == null) {
			return;
		}

		// BUSY must be set before sending, since responseTimerExpired acts only in BUSY and
		// leaving BUSY is what cancels the timer.
		setState(State.BUSY);
		doTransaction(t);
	}

	/**
	 * Actually process the requested transaction.
	 * 
	 * @param transaction
	 *            the transaction to send
	 */
	private void doTransaction(Transaction transaction) {
		Debug.debug2(4, TAG, ": doTransaction: tid=", transaction.tid);
		currentTransaction = transaction;
		Packet p = currentTransaction.packet;
		// A refused send is handled at once like a response timeout, falling over to the secondary
		// connection.
		if (primary.sendPacket(p)) {
			util.scheduleTimer(responseTimer, RESPONSE_TIMEOUT);
		} else {
			transactionTimeout();
		}
	}

	/**
	 * Transaction time out and the socket should be considered failed.
	 */
	private void transactionTimeout() {
		Debug.debug1(2, TAG, ": failPrimarySocket");
		// The flag is cleared before the swap so it lands on the connection that failed.
		primary.setRegistered(false, 0);
		// swap sockets
		if (secondary.isReady()) {
			SignalingConnection tmp = primary;
			primary = secondary;
			secondary = tmp;
			// resend latest transaction
			if (currentTransaction != null) {
				// Still BUSY here, so the same transaction is resent on the new primary and the
				// response timer is rescheduled.
				doTransaction(currentTransaction);
			} else {
				setState(State.IDLE);
				processTransactions();
			}
		} else {
			// With no ready secondary, going OFFLINE fails the current and all queued
			// transactions.
			setState(State.OFFLINE);
		}
	}

	/**
	 * Set the internal state and act on any state dependant directions.
	 * 
	 * @param newState
	 *            the state to enter
	 */
	private void setState(State newState) {
		Debug.debug4(4, TAG, ": StateChange: ", state, "->", newState);

		if (newState == state) {
			// ignore re-sets of the same state
			return;
		}

		// Leaving BUSY for any state cancels the response timer and reports the in-flight
		// transaction as failed. Callers that finished or cancelled a transaction clear
		// currentTransaction first so it is not reported.
		if (state == State.BUSY) {
			util.cancelTimer(responseTimer);
			if (currentTransaction != null) {
				Debug.debug2(1, TAG, ": failTransaction: tid=", currentTransaction.tid);
				for (Observer observer : observers) {
					observer.transactionFailure(currentTransaction.tid);
				}
				currentTransaction.cleanup();
				currentTransaction = null;
			}
		}
		state = newState;

		// Entering OFFLINE or STOPPED fails and frees every pending transaction before observers
		// hear of the new state.
		if (state == State.OFFLINE || state == State.STOPPED) {
			reset();
		}

		// notify all the observers
		for (Observer observer : observers) {
			observer.stateChange(state);
		}
	}

	/**
	 * Do something about the time out.
	 */
	private void responseTimerExpired() {
		if (state == State.BUSY) {
			transactionTimeout();
		}
	}

	/**
	 * Transaction class for the STP.
	 * 
	 */
	private final class Transaction {
		/** packet for the transaction. */
		private Packet packet;

		/** transaction id. */
		private int tid;

		public Transaction(Packet packet) {
			this.packet = packet;
			// The counter is static, so ids are shared across all processors and start at zero.
			this.tid = transactionCount++;
		}

		public void cleanup() {
			network.freePacket(packet);
		}
	}

	/** Response timer. */
	private final class ResponseTimer extends Util.Timer {
		ResponseTimer() {
			this.name = "STP: ResponseTimer";
		}

		public void expired() {
			Debug.debug1(8, TAG, ": ResponseTimer expired");
			// An expiry that arrives after the state left BUSY does nothing.
			responseTimerExpired();
		}
	}

} // end class
