package com.milalia.eptt.core.protocol;

import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.Util;

import java.util.Iterator;
import java.util.Vector;

/*******************************************************************************
 * Implements the STP transaction handling.
 * Sends queued transactions one at a time over the primary socket and waits for
 * each response before proceeding with the next transaction.
 * Handles socket failovers too.
 *******************************************************************************/

public final class TransactionManager {

	// Transient data about a transaction that is sent as a Signal and terminated by the response Signal
	static final class Transaction {
		private final int tid;
		private final Packet packet;		
		   		
		// true if this is a response, which is complete as soon as it has been sent
		boolean response;
		
		// socket to send on; the primary socket if null
		SignalingConnection socket;
			
		public Transaction(Packet packet, boolean response, SignalingConnection socket) {
			this.packet = packet;			
			// nextTid is static, so ids rise by one across all TransactionManager instances and
			// are not reused; responses queued while offline take an id too.
			this.tid = nextTid++;
			this.response = response;		    
			this.socket = socket;
		}	
	}
	
	/** 
	 * Transaction states
	 */
	public enum TransactionState {
		STOPPED, IDLE, BUSY, OFFLINE
	}
	
	public interface TransactionListener {
		void onStateChanged(TransactionState state);
		void onTransactionFailed(int tid);
		void onGoOnlineRequested();
	}

	/**
	 * FIFO queue: new transactions go to the tail and processTransactions takes the head. Capacity
	 * starts at 10 and grows by one element at a time.
	 */
	private final Vector<Transaction> transactions = new Vector<>(10, 1);
	private Transaction currentTransaction = null;
	private static int nextTid = 0;
	private final Network network;
	private final Util util;
	private SignalingConnection primarySocket;
	private SignalingConnection secondarySocket;
	private TransactionState state = TransactionState.STOPPED;	
	private final Vector<TransactionListener> listeners = new Vector<>(5);	
	private final ResponseTimer responseTimer = new ResponseTimer();
	private String logTag = "STP";
	
	// Timer used to put a limitation on the time we are willing to wait for a response 
	// to the current transaction
	final class ResponseTimer extends Util.Timer {
		private TransactionManager owner;
		ResponseTimer() {
			owner = TransactionManager.this;
			name = "STP: ResponseTimer";
		}

		@Override
		public final void expired() {
			Debug.debug1(8, owner.logTag, ": ResponseTimer expired");

			// Fail only if we're waiting for a response
			if (owner.state == TransactionState.BUSY) {
				owner.failPrimarySocket();
			}
		}

	}
	
	public TransactionManager(Network network, Util util) {
		this.network = network;
		this.util = util;
	}

	public final void addListener(TransactionListener listener) {
		listeners.add(listener);
	}

	/** 
	 * Sets the tag used in log statements
	 */
	public final void setLogTag(String logTag) {
		this.logTag = logTag;
	}
	
	/** 
	 * Starts the transaction manager with the given sockets, if it is stopped.
	 * It stays offline until it is told that it is online.
	 */
	public final void start(SignalingConnection primarySocket, SignalingConnection secondarySocket) {
		// Ignored unless stopped, so a second start keeps the first sockets. The manager begins
		// OFFLINE and sends nothing until online() is called.
		if (this.state == TransactionState.STOPPED) {
			this.primarySocket = primarySocket;
			this.secondarySocket = secondarySocket;
			setState(TransactionState.OFFLINE);
		}
	}

	/**
	 * Stops the transaction manager; pending transactions are failed.
	 */
	public final void stop() {
		// Leaving BUSY fails the current transaction, then reset() fails and empties the queue.
		// Does nothing if already stopped.
		setState(TransactionState.STOPPED);
	}

	/**
	 * Fails the transaction in progress and all queued transactions and empties the queue.
	 */
	public final void clearTransactionQueue() {
		Debug.debug1(8, logTag, ": clearTransactionQueue");

		// The current transaction is failed before the queued ones, so listeners see failures in
		// send order.
		if (currentTransaction != null) {
			Debug.debug2(1, logTag, ": failTransaction: tid=", currentTransaction.tid);
			for (TransactionListener listener : listeners) {
				listener.onTransactionFailed(currentTransaction.tid);
			}

			currentTransaction = null;
		}
		
		// Listeners are called while the queue lock is held.
		synchronized (transactions) {
			for (Transaction transaction : transactions) {
				Debug.debug2(1, logTag, ": failTransaction: tid=", transaction.tid);
				for (TransactionListener listener : listeners) {
					listener.onTransactionFailed(transaction.tid);
				}
			}

			transactions.clear();
		}
	}
	
	/**
	 * Transaction manager resets when it goes offline.
	 */
	private void reset() {
		Debug.debug1(8, logTag, ": reset");
		clearTransactionQueue();

		// When reached from setState the new state is already OFFLINE or STOPPED, so this branch
		// does not fire and the state change does not recurse.
		if (this.state != TransactionState.STOPPED && this.state != TransactionState.OFFLINE) {
			setState(TransactionState.OFFLINE);
		}
	}
	
	/**
	 * Notifies the manager that it may go online with the given sockets.
	 */
	public final void online(SignalingConnection primarySocket, SignalingConnection secondarySocket) {
		// Update sockets reference
		this.primarySocket = primarySocket;
		this.secondarySocket = secondarySocket;
		
		// Sockets are replaced in any state, but processing restarts only from OFFLINE. In IDLE or
		// BUSY the new primary is used from the next send on.
		if (this.state == TransactionState.OFFLINE) {
			Debug.debug1(4, logTag, ": online");
			this.processTransactions(); // If the current state is offline, start processing the transactions immediately
		}
	}

	/**
	 * Puts this transaction manager offline
	 */
	public final void offline() {
		if (this.state != TransactionState.OFFLINE && this.state != TransactionState.STOPPED) {
			Debug.debug1(4, logTag, ": offline");
			setState(TransactionState.OFFLINE);
		}
	}
	
	/**
	 * Swaps the primary and secondary sockets.
	 * @param doSwap indicates whether we should perform swap or not.
	 * @param sender the swap only happens if this is not the primary socket
	 */
	public final void swapSockets(boolean doSwap, SignalingConnection sender) {
		// Compares by reference. A sender that is already primary causes no swap, so repeated
		// calls from the same sender do not flip the sockets back.
		if (doSwap && this.primarySocket != sender) {
			Debug.debug1(4, logTag, ": swap sockets");
			SignalingConnection tempSocket = this.primarySocket;
			this.primarySocket = secondarySocket;
			secondarySocket = tempSocket;
		}
	}

	public final TransactionState getState() {
		return state;
	}

	/**
	 * Cancels the transaction in progress or a queued transaction
	 * @param tid id of the transaction to cancel
	 * @return true if the transaction was found
	 */
	public final boolean cancelTransaction(int tid) {
		Debug.debug2(8, logTag, ": cancelTransaction: tid=", tid);
		
		// Cancel the in progress transaction
		if (currentTransaction != null && currentTransaction.tid == tid) {
			// The next queued transaction starts at once. Listeners get no failure callback for a
			// cancelled transaction.
			currentTransaction = null;
			processTransactions();
			return true;
		}
		
		// Cancel a queued transaction
		for (Transaction transaction : transactions) {
			// Ids are unique, so at most one entry matches. Returning right away also ends the
			// iteration before the removal could disturb it.
			if (transaction.tid == tid) {
				transactions.remove(transaction);
				return true;
			}
		}
		
		return false;
	}

	/**
	* Queues a transaction
	* - returns transaction id for serialization and cancellation
	* - If idle, starts processing transactions
	*/
	public final int queueTransaction(Packet pkt) {
		return queueTransaction(pkt, false, null);
	}
	
	/**
	* Queues a transaction
	* - returns transaction id for serialization and cancellation, or -1 if stopped
	* - If idle, starts processing transactions
	*/
	private int queueTransaction(Packet packet, boolean response, SignalingConnection socket) {    	
		// Callers get -1 while stopped and must not treat it as a transaction id.
		if (state == TransactionState.STOPPED) {
			// Don't queue transactions if we have not been started no point.
			Debug.debug2(2, logTag, ": ignore queue transaction in state ", this.state);
			return -1;
		}

		Transaction transaction = new Transaction(packet, response, socket);

		Debug.debug2(8, logTag, ": queueTransaction: tid=", transaction.tid);
		transactions.addElement(transaction);

		Debug.debug4(64, logTag, ": queued transaction, tid=", transaction.tid, ", count=", transactions.size());
		
		if (this.state == TransactionState.IDLE) {
			// A leftover current transaction in IDLE is dropped without a failure callback.
			if (this.currentTransaction != null) {
				Debug.debug1(2, logTag, ": currentTransaction not null in IDLE state. fixing.");
				this.currentTransaction = null;
			}
			processTransactions();
		} else if (this.state == TransactionState.OFFLINE) {			
			Debug.debug1(8, logTag, ": offline. request go online.");
			// Every transaction queued while offline asks the listeners to go online again, so
			// repeated queueing gives repeated requests.
			for (TransactionListener listener : listeners) {
				listener.onGoOnlineRequested();
			}
		} else {
			Debug.debug2(8, logTag, ": not calling process in state ", this.state);
		}
		
		return transaction.tid;
	}

	/**
	 * Sends a response signal right away, regardless whether we are busy or waiting for response.
	 * While offline the response is queued instead.
	 * @param socket socket to send on; the primary socket if null
	 * @param packet to signal.
	 * @param tid transaction to mark complete, if not negative
	 * @return boolean indicating whether the send or queueing succeeded
	 */
	public final boolean sendTransactionResponse(SignalingConnection socket, Packet packet, int tid) {
		Debug.debug2(8, logTag, ": sendTransactionResponse: tid=", tid);

		boolean success = false;

		// By default if socket is null we send it to primary.
		if (socket == null) {
			Debug.debug1(8, logTag, ": conn null. send to primary");
			socket = primarySocket;
		}

		// In IDLE or BUSY the response skips the queue and goes out even while another transaction
		// awaits its reply. If the socket is not ready, it is dropped and false is returned.
		if ((state == TransactionState.IDLE || state == TransactionState.BUSY) && socket.isReady(true)) {
			// Immediately send it to the socket
			success = socket.sendSignal(packet);
		} else if (state == TransactionState.OFFLINE) {
			Debug.debug1(8, logTag, ": need to queue response since we are offline right now.");
			// Queued with response=true, so doTransaction completes it right after sending and
			// starts no timer.
			success = (queueTransaction(packet, true, socket) >= 0);
		} else {
			Debug.debug5(2, logTag, ": transaction response in state=", state, ", socket state=", socket.getState(), ". Dropping.");
		}

		// If the transaction id (tid) is not queued and not the currentTransaction in progress, this will clear it up.
		if (tid >= 0) {
			// Runs whether the send succeeded, was queued or was dropped.
			transactionComplete(tid);
		}

		return success;
	}

	/**
	* Informs the STP that this transaction is done.
	* It is possible that this transaction has not been sent yet, hence we remove it from
	* the queue, if this is the case.
	* If it is the transaction in progress, the next transaction is processed.
	* - @param tid
	*/
	public final void transactionComplete(int tid) {
		Debug.debug2(8, logTag, ": transactionComplete: tid=", tid);

		// If tid is currentTransaction, consider the current transaction complete
		if (currentTransaction != null && currentTransaction.tid == tid) {
			// The timer is cancelled before the next transaction starts, so its expiry cannot fail
			// the socket on behalf of the finished transaction.
			util.cancelTimer(responseTimer);
			currentTransaction = null;
			processTransactions();
			return;
		}

		// If the tid is in our queue, remove it
		synchronized (transactions) {
			Iterator<Transaction> iter = transactions.iterator();
			while (iter.hasNext()) {
				Transaction transaction = iter.next();
				// No break, so every entry with this id is removed.
				if (transaction.tid == tid) {
					Debug.debug1(2, "STP: a transaction is marked complete that has not been sent yet. remove tid=", tid);
					iter.remove();
				}
			}
		}
	}

	/**
	 * Called when a response is missing or a send fails.
	 * Closes the primary socket and switches to the secondary if it is ready,
	 * otherwise goes offline.
	 */
	private void failPrimarySocket() {
		Debug.debug1(2, logTag, ": failPrimarySocket");
		// The primary is closed first. After the swap below, the closed socket becomes the
		// secondary.
		this.primarySocket.closeSocket(true);	

		// Ready secondary
		if (secondarySocket.isReady(true)) {
			SignalingConnection tempSocket = primarySocket;
			primarySocket = secondarySocket;
			secondarySocket = tempSocket;

			// Retransmit in process transaction
			if (currentTransaction == null) {
				processTransactions();
			} else {
				// The current transaction is resent on the new primary with the same id and a
				// fresh response timer.
				currentTransaction.socket = null;
				this.doTransaction(currentTransaction);
			}
		} else {
			// Going offline fails the current transaction if BUSY and fails every queued one
			// through reset().
			setState(TransactionState.OFFLINE);
		}
	}

	/**
	 * Picks the first transaction in the list (FIFO) & does the transaction
	 */
	private void processTransactions() {
		Debug.debug2(2, logTag, ": ProcessTransactions in state=", state);

		if (this.currentTransaction != null) {
			Debug.debug2(2, logTag, ": Transaction already in progress, state=", state);
		}

		// Checked before dequeuing. A change to OFFLINE fails the whole queue, but if the state is
		// already OFFLINE, setState returns early and the queue is kept.
		if (!primarySocket.isReady(true)) {
			Debug.debug3(2, logTag, ": Primary socket in state ", primarySocket.getState(), ". Going offline");
			setState(TransactionState.OFFLINE);
			return;
		}

		// time to grab the next transaction to process
		Transaction transaction = null;
		// firstElement throws NoSuchElementException on an empty Vector, which is caught and
		// treated as an empty queue.
		try {
			// Grab the first transaction from the queue
			transaction = this.transactions.firstElement();						
			
			// remove it from the list now that we are processing it
			this.transactions.removeElement(transaction);
		} catch (Exception ex) {
			// queue was empty of jobs
		}

		if (transaction == null) {
			// The transaction queue is empty.
			setState(TransactionState.IDLE);
		} else {
			// Staying BUSY between back-to-back transactions sends listeners no state change per
			// transaction.
			if (this.state != TransactionState.BUSY) {
				setState(TransactionState.BUSY);
			}
			doTransaction(transaction);
		}
	}

	/**
	 * Sends one transaction on the primary socket and waits for its response.
	 * @param transaction object to process
	 */	
	private void doTransaction(Transaction transaction) {
		long timeoutMs = 6000;  // time to wait for the asynchronous response to our request
		// The wait is 6000 ms, or 15000 ms when the network type is 20.
		if (network.getNetworkType() == 20) {
			timeoutMs = 15000;
		}

		Debug.debug4(4, logTag, ": doTransaction: tid=", transaction.tid, ", timeout=", timeoutMs);
		
		// Set before sending so that failPrimarySocket can resend this transaction on the
		// secondary.
		currentTransaction = transaction;		
		Packet packet = currentTransaction.packet;
		SignalingConnection socket = (transaction.socket != null && transaction.socket.isReady(true)) ? transaction.socket : this.primarySocket;
		boolean success = socket.sendSignal(packet);
		if (!success) {
			// Something is wrong with the primary socket.
			failPrimarySocket();
		} else if (transaction.response) {
			// A response gets no reply, so it is complete once it has been sent.
			transactionComplete(transaction.tid);
		} else {
			// Schedule the response timer to avoid waiting if the response never comes
			util.scheduleTimer(responseTimer, timeoutMs);
		}
	}

	/**
	 * Changes the state, failing the transaction in progress when leaving BUSY,
	 * and notifies the listeners.
	 * @param newState
	 */
	private void setState(TransactionState newState) {
		Debug.debug4(4, logTag, ": StateChange: ", this.state, "->", newState);
		// Setting the same state again returns early and notifies no one.
		if (newState == this.state) {
			return;
		}

		// Only leaving BUSY fails the in-progress transaction and stops its timer.
		if (this.state == TransactionState.BUSY) {
			util.cancelTimer(responseTimer);
			if (currentTransaction != null) {
				Debug.debug2(1, logTag, ": failTransaction: tid=", currentTransaction.tid);
				for (TransactionListener listener : listeners) {
					listener.onTransactionFailed(currentTransaction.tid);
				}

				currentTransaction = null;
			}
		}

		// The state is assigned before reset() so that reset's own guard sees OFFLINE or STOPPED
		// and does not re-enter setState.
		this.state = newState;
		if (this.state == TransactionState.OFFLINE || this.state == TransactionState.STOPPED) {
			reset();
		}

		// Listeners are notified after any failure callbacks, so onTransactionFailed always comes
		// before onStateChanged.
		for (TransactionListener listener : listeners) {
			listener.onStateChanged(state);
		}
	}
}
