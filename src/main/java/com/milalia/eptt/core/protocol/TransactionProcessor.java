/*
 * Sends queued request packets one at a time over a primary signaling connection, waiting for each
 * to be completed or answered before sending the next. Callers queue a packet with
 * queueTransaction and get back a tid. processTransactions takes the head of the queue, and
 * doTransaction sends it and arms a 6000 ms response timer. transactionComplete or
 * sendTransactionResponse then clears the active transaction and pulls the next one. A failed send
 * or an expired timer makes failPrimarySocket swap to the secondary connection or go OFFLINE.
 * Every state change except pause goes through changeState, which fails outstanding transactions
 * and notifies listeners.
 */
package com.milalia.eptt.core.protocol;

import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.Util;

import java.util.Iterator;
import java.util.Vector;

public final class TransactionProcessor
{
  /**
   * Queue of transactions not yet sent, in arrival order; processTransactions always takes the
   * first element.
   */
  private final Vector transactions = new Vector(10, 1);
  /**
   * Static, so tids keep increasing across every processor instance rather than restarting per
   * instance.
   */
  private static int nextTid = 0;
  private Network network;
  private Util util;
  private SignalingConnection primarySocket;
  private SignalingConnection secondarySocket;
  /**
   * The transaction sent and awaiting completion; set by doTransaction and cleared on completion,
   * cancellation or failure.
   */
  private Transaction activeTransaction = null;
  private State state = State.STOPPED;
  private Vector listeners = new Vector(5);
  private ResponseTimer responseTimer = new ResponseTimer();

  private String logTag = "STP";

  public TransactionProcessor(Network network, Util util)
  {
    this.network = network;
    this.util = util;
  }

  public final void addListener(TransactionListener listener)
  {
    this.listeners.add(listener);
  }

  public final void setLogTag(String logTag)
  {
    this.logTag = logTag;
  }

  /**
   * Only acts from STOPPED, and it only reaches OFFLINE; nothing is sent until goOnline moves the
   * processor to IDLE.
   */
  public final void start(SignalingConnection primary, SignalingConnection secondary)
  {
    if (this.state == State.STOPPED)
    {
      this.primarySocket = primary;
      this.secondarySocket = secondary;
      changeState(State.OFFLINE);
    }
  }

  public final void stop()
  {
    changeState(State.STOPPED);
  }

  /**
   * Only logs; the state does not change here.
   */
  public final void lowerLayerUp()
  {
    Debug.debug2(8, logTag, ": lowerLayerUp state=", this.state);
  }

  public final void lowerLayerDown(int reason)
  {
    Debug.debug4(8, logTag, ": lowerLayerDown state=", this.state, ", reason=", reason);
  }

  /**
   * Sets the state directly instead of calling changeState, so listeners get no onStateChanged and
   * a running response timer is not cancelled. If that timer expires while PAUSED, expired() does
   * nothing because it only acts in BUSY.
   */
  public final void pause()
  {
    if ((this.state == State.BUSY) || (this.state == State.IDLE))
      this.state = State.PAUSED;
  }

  /**
   * With a transaction still in flight it returns to BUSY and restarts the full 6000 ms wait.
   * Moving from PAUSED to BUSY does not count as leaving BUSY, so the transaction is not failed.
   */
  public final void resume()
  {
    if (this.state == State.PAUSED)
    {
      if (this.activeTransaction != null)
      {
        changeState(State.BUSY);
        this.util.cancelTimer(this.responseTimer);
        this.util.scheduleTimer(this.responseTimer, 6000L);
        return;
      }
      changeState(State.IDLE);
      processTransactions();
    }
  }

  /**
   * The sockets are replaced in any state, but sending only starts when coming from OFFLINE.
   */
  public final void goOnline(SignalingConnection primary, SignalingConnection secondary)
  {
    Debug.debug1(4, logTag, ": online");
    this.primarySocket = primary;
    this.secondarySocket = secondary;
    if (this.state == State.OFFLINE)
    {
      changeState(State.IDLE);
      processTransactions();
    }
  }

  public final void goOffline()
  {
    changeState(State.OFFLINE);
  }

  /**
   * Any conn other than the current primary triggers the swap, including a conn that is neither
   * socket.
   */
  public final void swapSockets(boolean swap, SignalingConnection conn) {
    if (!swap || conn == primarySocket)
      return;

    Debug.debug1(4, logTag, ": swap sockets");
    SignalingConnection selfProxy = this.primarySocket;
    this.primarySocket = this.secondarySocket;
    this.secondarySocket = selfProxy;
  }

  /**
   * Checks the active transaction first, then the queue. Returns false for an unknown tid.
   */
  public final boolean cancelTransaction(int tid) {
    Debug.debug2(8, logTag, ": cancelTransaction: tid=", tid);
    if ((this.activeTransaction != null) && (this.activeTransaction.tid == tid))
    {
      this.activeTransaction.release();
      this.activeTransaction = null;
      if (this.state == State.BUSY)
      {
        // Leaving BUSY cancels the response timer; activeTransaction is already null, so no
        // failure is reported for the cancelled tid.
        changeState(State.IDLE);
        processTransactions();
      }
      return true;
    }
    Iterator it = this.transactions.iterator();
    while (it.hasNext())
    {
      Transaction transaction = (Transaction)it.next();
      if (transaction.tid == tid)
      {
        transaction.release();
        // The method returns right after removing, so the iterator is never advanced over the
        // changed vector.
        this.transactions.remove(transaction);
        return true;
      }
    }
    return false;
  }

  /**
   * Returns -1 only in STOPPED. In OFFLINE or BUSY the packet just waits in the queue. In PAUSED,
   * listeners are asked to resume, and resume() then sends it.
   */
  public final int queueTransaction(Packet packet)
  {
    if (this.state == State.STOPPED)
    {
      Debug.debug2(2, logTag, ": ignore queue transaction in state ", this.state);
      return -1;
    }
    
    Transaction transaction = new Transaction(packet);
    this.transactions.addElement(transaction);

    if (this.state == State.IDLE)
      processTransactions();
    else if (this.state == State.PAUSED)
    {
      Debug.debug1(8, logTag, ": request resume");
      Iterator it = this.listeners.iterator();
      while (it.hasNext())
      {
        TransactionListener listener = (TransactionListener)it.next();
        listener.onResumeRequested();
      }
    }
    else
    {
      Debug.debug2(8, logTag, ": not calling process in state ", this.state);
    }
    return transaction.tid;
  }

  /**
   * A null conn means the current primary. The packet is sent only in IDLE, BUSY or PAUSED on a
   * registered connection. It is freed whether or not it was sent, and tid is completed either
   * way, so a false return still ends the transaction.
   */
  public final boolean sendTransactionResponse(SignalingConnection conn, Packet packet, int tid)
  {
    Debug.debug2(8, logTag, ": sendTransactionResponse: tid=", tid);
    boolean bool = false;
    if (conn == null)
    {
      Debug.debug1(8, logTag, ": conn null. send to primary");
      conn = this.primarySocket;
    }

    if (((this.state == State.IDLE) || (this.state == State.BUSY) || (this.state == State.PAUSED)) && (conn.isRegistered()))
      bool = conn.send(packet);
    else
    {
      Debug.debug4(2, logTag, ": transaction response in state=", this.state, ", socket state=", conn.getState());
    }

    this.network.freePacket(packet);
    transactionComplete(tid);
    return bool;
  }

  /**
   * For the active tid, the timer is cancelled and activeTransaction is cleared before
   * changeState(IDLE), so no failure callback fires and the next queued packet is sent. For a
   * queued tid, it is only dropped. An unknown tid does nothing.
   */
  public final void transactionComplete(int tid)
  {
    Debug.debug2(8, logTag, ": transactionComplete: tid=", tid);
    if ((this.activeTransaction != null) && (this.activeTransaction.tid == tid))
    {
      this.util.cancelTimer(this.responseTimer);
      this.activeTransaction.release();
      this.activeTransaction = null;

      changeState(State.IDLE);
      processTransactions();
    }
    else
    {
      Iterator it = this.transactions.iterator();
      while (it.hasNext())
      {
        Transaction transaction = (Transaction)it.next();
        if (transaction.tid == tid)
        {
          Debug.debug1(2, "STP: a transaction is marked complete that has not been sent yet. remove tid=", tid);
          transaction.release();
          this.transactions.remove(transaction);
          // tids are unique; stop before the modified vector is iterated further
          break;
        }
      }
    }
  }

  private void processTransactions()
  {
    Debug.debug2(2, this.logTag, ": ProcessTransactions in state=", this.state);
    // PAUSED, BUSY, OFFLINE and STOPPED all leave the queue untouched here.
    if (this.state != State.IDLE)
    {
      Debug.debug2(2, this.logTag, ": Transaction processor is ", this.state);
      return;
    }
    if (!this.primarySocket.isRegistered())
    {
      Debug.debug3(2, this.logTag, ": Primary socket in state ", this.primarySocket.getState(), ". Going offline");
      // Going OFFLINE fails and frees every queued transaction.
      changeState(State.OFFLINE);
      return;
    }
    Transaction transaction = null;
    try
    {
      // firstElement throws on an empty Vector; the empty catch turns that into a null
      // transaction, and the processor stays IDLE.
      transaction = (Transaction)this.transactions.firstElement();
      this.transactions.removeElement(transaction);
    }
    catch (Exception e)
    {
    }
    if (transaction == null)
      return;

    changeState(State.BUSY);

    doTransaction(transaction);
  }

  private void doTransaction(Transaction transaction)
  {
    Debug.debug2(4, this.logTag, ": doTransaction: tid=", transaction.tid);
    this.activeTransaction = transaction;
    Packet packet = this.activeTransaction.packet;
    // A failed send skips the timer and goes straight to failover, which may retry this same
    // transaction on the swapped-in socket.
    if (this.primarySocket.send(packet))
      this.util.scheduleTimer(this.responseTimer, 6000L);
    else
      failPrimarySocket();
  }

  /**
   * Demotes the primary and promotes the secondary only if the secondary is registered. Otherwise
   * it goes OFFLINE, which fails the active transaction and everything queued.
   */
  private void failPrimarySocket()
  {
    Debug.debug1(2, this.logTag, ": failPrimarySocket");
    this.primarySocket.setRegistered(false, 0L);
    if (this.secondarySocket.isRegistered())
    {
      SignalingConnection failed = this.primarySocket;
      this.primarySocket = this.secondarySocket;
      this.secondarySocket = failed;
      if (this.activeTransaction == null)
      {
        changeState(State.IDLE);
        processTransactions();
      }
      else
      {
        // The state stays BUSY, and a successful resend schedules a fresh 6000 ms timer.
        doTransaction(this.activeTransaction);
      }
    }
    else
    {
      changeState(State.OFFLINE);
    }
  }

  /**
   * Setting the current state again is a no-op with no listener notification. Leaving BUSY fails
   * the in-flight transaction. Entering OFFLINE or STOPPED also fails the queue. Listeners hear
   * the new state last, after all failure callbacks.
   */
  private void changeState(State newState)
  {
    Debug.debug4(4, this.logTag, ": StateChange: ", this.state, "->", newState);
    if (newState == this.state)
      return;

    if (this.state == State.BUSY)
    {
      this.util.cancelTimer(this.responseTimer);
      if (this.activeTransaction != null)
      {
        Debug.debug2(1, this.logTag, ": failTransaction: tid=", this.activeTransaction.tid);
        Iterator it = this.listeners.iterator();
        while (it.hasNext())
        {
          TransactionListener listener = (TransactionListener)it.next();
          listener.onTransactionFailed(this.activeTransaction.tid);
        }
        this.activeTransaction.release();
        this.activeTransaction = null;
      }
    }
    this.state = newState;
    if ((this.state == State.OFFLINE) || (this.state == State.STOPPED))
    {
      // reset: fail the active transaction and every queued one
      Debug.debug1(8, this.logTag, ": reset");
      // The active transaction can still be set here when the previous state was PAUSED, because
      // pause keeps it.
      if (this.activeTransaction != null)
      {
        Debug.debug2(1, this.logTag, ": failTransaction: tid=", this.activeTransaction.tid);
        Iterator it = this.listeners.iterator();
        while (it.hasNext())
        {
          TransactionListener listener = (TransactionListener)it.next();
          listener.onTransactionFailed(this.activeTransaction.tid);
        }
        this.activeTransaction.release();
        this.activeTransaction = null;
      }
      synchronized (this.transactions)
      {
        Iterator it = this.transactions.iterator();
        Transaction transaction;
        while (it.hasNext())
        {
          transaction = (Transaction)it.next();
          Debug.debug2(1, this.logTag, ": failTransaction: tid=", transaction.tid);
          Iterator innerIt = this.listeners.iterator();
          while (innerIt.hasNext())
          {
            TransactionListener listener = (TransactionListener)innerIt.next();
            listener.onTransactionFailed(transaction.tid);
          }
          transaction.release();
        }
        this.transactions.clear();
      }

      if ((this.state != State.STOPPED) && (this.state != State.OFFLINE))
        changeState(State.OFFLINE);
    }

    Iterator stateIter = this.listeners.iterator();
    while (stateIter.hasNext())
    {
      TransactionListener listener = (TransactionListener)stateIter.next();
      listener.onStateChanged(this.state);
    }
  }

  /**
   * Runs 6000 ms after a successful send. A response that never arrives is treated the same as a
   * failed send on the primary, but only while BUSY.
   */
  final class ResponseTimer extends Util.Timer
  {
    private TransactionProcessor processor;

    ResponseTimer()
    {
      this.processor = TransactionProcessor.this;this.name = "STP: ResponseTimer";
    }

    @Override
    public final void expired()
    {
      Debug.debug1(8, this.processor.logTag, ": ResponseTimer expired");
      if (this.processor.state == TransactionProcessor.State.BUSY)
        this.processor.failPrimarySocket();
    }
  }

  /**
   * Pairs a packet with its tid. release hands the packet back to Network, and every path that
   * drops a transaction calls it first.
   */
  final class Transaction
  {
    private TransactionProcessor processor;
    private Packet packet;
    private int tid;

    public Transaction(Packet packet)
    {
      this.processor = TransactionProcessor.this;this.packet = packet;
      this.tid = TransactionProcessor.nextTid++;
    }

    public final void release()
    {
      this.processor.network.freePacket(this.packet);
    }
  }

  public static abstract interface TransactionListener
  {
    /**
     * changeState passes the failed transaction's tid here.
     */
    public abstract void onTransactionFailed(int reason);

    public abstract void onStateChanged(TransactionProcessor.State newState);

    /**
     * Called from queueTransaction when a packet is queued while PAUSED.
     */
    public abstract void onResumeRequested();
  }

  public static enum State
  {
    STOPPED, 
    IDLE, 
    BUSY, 
    OFFLINE, 
    PAUSED;

    /**
     * Returns a separate array holding every constant in declaration order.
     */
    public static State[] copyValues()
    {
      return (State[])values().clone();
    }
  }
}
