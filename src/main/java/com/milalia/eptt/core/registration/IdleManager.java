/*
 * Carries out the idle-state signaling of a client session between calls: presence and group
 * member presence requests, contact and group blocking, service states, selected transmit target,
 * pings, location updates and a queue of call-drop and network-failure reports. Each outgoing
 * request is enqueued on the TransactionQueue and recorded as a Transaction (packet type,
 * sequence, tid, gid). ProtocolListener completes recorded transactions as replies arrive, and
 * TransportListener drops them and calls onFailure when the transport reports a failure. Whenever
 * the last recorded transaction goes away and no report batch is in flight, the queued reports are
 * packed into one type-49 packet by sendSqmIes, and the next presence ack releases that batch.
 * setListener must be called before any traffic, since every path calls the listener without a
 * null check.
 */
package com.milalia.eptt.core.registration;

import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.DndState;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.common.ServiceStates;
import com.milalia.eptt.core.common.SignalStrengthReport;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Location;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.core.signaling.CallContext;
import com.milalia.eptt.core.signaling.SignalingConnection;
import com.milalia.eptt.core.signaling.TransactionQueue;
import com.milalia.eptt.core.transport.CallDropReport;
import com.milalia.eptt.core.transport.TransactionEvent;
import com.milalia.eptt.core.transport.TransactionInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

/**
 * Only the transactions list is guarded by a lock; the report vectors, sequence counters and flags
 * are read and written without one.
 */
public final class IdleManager {

    // queues up a location update when we start reporting.
    final class InitialLocationTimer extends Util.Timer
    {
        /**
         * Counts expiries since the last restart(); the retry limit below compares against it.
         */
        private int attempts = 0;
        private IdleManager owner = IdleManager.this;

        InitialLocationTimer()
        {
            this.name = "IpInitialLocUpTimer";
        }

        public void restart()
        {
            this.attempts = 0;
            // Delay is in milliseconds: the first check comes 20 s after restart, a retry at 40 s
            // and the last at 60 s.
            owner.util.scheduleTimer(this, 20000L);
        }

        @Override
        public void expired()
        {
            // If setLocation(null) ran while the timer was armed, the timer ends here without
            // sending anything or rescheduling.
            if (null != owner.location) {
                attempts++;

                final LocationInfo info = owner.location.getCurrentLocation(false);

                // A fix counts only when both the latitude and the longitude bits are set. Trace:
                // attempts 1 and 2 reschedule, and attempt 3 fails the 3 > attempts test and sends
                // whatever is there.
                if (((info.valid & LocationInfo.IS_VALID_LATITUDE) != LocationInfo.IS_VALID_LATITUDE)
                    || ((info.valid & LocationInfo.IS_VALID_LONGITUDE) != LocationInfo.IS_VALID_LONGITUDE)) {
                    if (3 > attempts) {
                        Debug.debug1(8, "IP: No valid location. Try again. attept=", attempts);
                        owner.util.scheduleTimer(this, 20000L);
                    } else {
                        Debug.debug2(2,
                                    "IP: Failed to get initial location after ", attempts, " tries. Give up.");
                        // The update is sent even without a valid fix, so the server still gets an
                        // initial report; sendLocationUpdate reads the location again itself.
                        owner.sendLocationUpdate();
                    }
                } else {
                    Debug.debug0(8, "IP: Got valid initial location.");
                    owner.sendLocationUpdate();
                }
            }
        }
    }

    /**
     * Receives every event this class forwards; most methods are called straight from the message
     * and transport callbacks.
     */
    public interface Listener
    {

        public void onFailure(int code, int id);
        public void onGroupMemberPresence(int id, int version, int[] presence);
        public void onGroupMemberPresenceNack(int id, int version);
        public void onConfigUpdateRequired(String configUrl);
        public void onSessionResetNeeded();
        public void onMessageIndication(int total, int unopened);
        public void onContactPresence(int seq, int count, int[] presence);
        public void onGroupPresence(int seq, int count, int[] presence);
        public void onMessagesPending();
        public void onListVersion(int listType, int listId, int version);
        public void onConnectionChanged(int side, boolean bothOnline, SignalingConnection pconn);
        public void onNetworkFailure();
        public void onPingAck(long ns);
        public void setNeedLocationUpdating(boolean needLocationUpdate);
        public void onServiceStateUpdate();
    }

    private final Util util;
    private final Network network;
    private final CallContext packetBuilder;
    private final TransactionQueue transport;
    private Location location = null;
    private Listener listener = null;
    /**
     * Shared by setEntryDnd, updateServiceStates, setSelectedTx, sendSqmIes and
     * sendLocationUpdate; each takes the current value, then advances it modulo 256, so it runs
     * 250 to 255, then 0.
     */
    private int seq = 250;
    /**
     * Used only by updatePresence, so presence sequence numbers advance independently of seq.
     */
    private int presenceSeq = 0;
    /**
     * Advanced only when a group presence reply arrives, not when a request is sent, so a request
     * repeated before its reply reuses the same number.
     */
    private int groupSeq = 0;
    private int timeSeq = 0;
    /**
     * Time of the last sendPing, read by onPingAck to compute the elapsed time.
     */
    private long lastTime = 0;

    /**
     * One outstanding request: msgId is the packet type, and gid is -1 for requests not scoped to
     * a group.
     */
    private static final class Transaction
    {
        int msgId;
	int seq;
        int tid;
	int gid;

	Transaction(int packetType, int seq, int tid, int gid)
        {
            Debug.debug7(8, "IP: new Transaction for msgid=", packetType,
                   ", seq=", seq, ", tid=", tid, ", gid=", gid);

            this.msgId = packetType;
            this.seq = seq;
            this.tid = tid;
	    this.gid = gid;
        }
    }

    /**
     * Also serves as the lock object for every walk over the list.
     */
    private final ArrayList<Transaction> transactions = new ArrayList<Transaction>(5);
    /**
     * Mirrors the last value given to listener.setNeedLocationUpdating; every change of it is
     * paired with one listener call, so the listener sees each transition once.
     */
    private boolean reporting = false;
    /**
     * Makes startLocationUpdate run only once until stop() or onSessionStart clears it.
     */
    private boolean initialReportSent = false;
    /**
     * Set when the location source is removed, and consumed by the next onPresenceUpdate to answer
     * once with an explicitly invalid location.
     */
    private boolean locationLost = false;
    // Set while a service state update waits for its presence ack.
    private boolean serviceStatesPending = false;
    private final InitialLocationTimer initialLocationTimer = this.new InitialLocationTimer();
    /**
     * Reports waiting to be sent; sentReports holds the batch inside the one outstanding type-49
     * packet. Their combined size is kept below MAX_IES by the two report methods.
     */
    private final Vector<TransactionInfo> pendingReports = new Vector<TransactionInfo>(MAX_IES);
    private final Vector<TransactionInfo> sentReports = new Vector<TransactionInfo>(MAX_IES);

    /**
     * Handles inbound signaling: completes matching transactions, answers server requests and
     * forwards events to the listener.
     */
    final class ProtocolListener implements CallContext.MessageListener
    {
        private IdleManager owner = IdleManager.this;

        @Override
        public void onGroupPresence(int tid, int gid, int[] status, int msgSeq, int seq)
        {
            // Advancing here means the next group presence request goes out with a fresh sequence
            // number.
            this.owner.groupSeq = (this.owner.groupSeq + 1) % 256;
	    this.owner.completeTransactions(56, tid, gid);
	    this.owner.listener.onGroupMemberPresence(seq, msgSeq, status);
            // With nothing outstanding and no batch in flight, queued reports are flushed now
            // rather than waiting for another request to finish.
            if (0 == this.owner.transactions.size()) {
                Debug.debug0(8, "IP: done processing transactions");
                if (0 == this.owner.sentReports.size() && 0 < this.owner.pendingReports.size()) {
                    this.owner.sendSqmIes();
                }
            }
        }

        @Override
        public void onGroupPresenceV13(int gid, int tid, int msgSeq, int[] status)
        {
            this.owner.groupSeq = (this.owner.groupSeq + 1) % 256;
	    this.owner.completeTransactions(59, gid, tid);
	    this.owner.listener.onGroupMemberPresence(tid, msgSeq, status);
            if (0 == this.owner.transactions.size()) {
                Debug.debug0(8, "IP: done processing transactions");
                if (0 == this.owner.sentReports.size() && 0 < this.owner.pendingReports.size()) {
                    this.owner.sendSqmIes();
                }
            }
        }

        @Override
        public void onRequestToTalk(boolean denied, String reason)
        {
        }

        @Override
        public void onConfigUpdate(SignalingConnection from, int tid, String ref)
        {
            Packet buffer = null;
            // The ack goes out before the listener is told, so the server sees its request
            // answered even if the listener starts a long reconfiguration.
            buffer = this.owner.packetBuilder.buildConfigUpdateAck(tid);
            this.owner.transport.sendTransactionResponse(from, buffer, -1);
            this.owner.listener.onConfigUpdateRequired(ref);
        }

        @Override
        public void onPing(SignalingConnection from, int tid)
        {
            Packet buffer = null;
            buffer = this.owner.packetBuilder.buildPingAck(tid);
            this.owner.transport.sendTransactionResponse(from, buffer, -1);
        }

        @Override
        public void onPingAck(int tid)
        {
            // Taken before completing the transaction so the elapsed time is not inflated by that
            // work.
            long now = this.owner.util.getTimeMs();
            this.owner.completeTransactions(44, tid, -1);
            // The core reports the round trip time since the ping was sent.
            this.owner.listener.onPingAck(now - this.owner.lastTime);
        }

        @Override
        public void onPresenceUpdate(SignalingConnection from, int tid)
        {
            Packet buffer = null;

            LocationInfo info = null;
            if (null != this.owner.location) {
                info = this.owner.location.getCurrentLocation(false);

                // While the initial timer is no longer armed, a server location request ends the
                // reporting phase, since this answer carries the location.
                if (!this.owner.util.isTimerRunning(this.owner.initialLocationTimer) && this.owner.reporting) {
                    this.owner.reporting = false;
                    this.owner.listener.setNeedLocationUpdating(false);
                }
            } else if (this.owner.locationLost) {
                this.owner.locationLost = false;
                info = new LocationInfo();
                info.valid = 0;
                // Seconds, taken from the millisecond clock: 1234567 ms gives 1234.
                info.timestamp = (int)(this.owner.util.getTimeMs() / 1000);
            }

            buffer = this.owner.packetBuilder.buildLocationAck(tid, info);
            // A null packet is treated as a network failure and no answer is sent.
            if (null == buffer) {
                this.owner.listener.onNetworkFailure();
            } else {
                this.owner.transport.sendTransactionResponse(from, buffer, -1);
                if (0 == this.owner.transactions.size()) {
                    Debug.debug0(8, "IP: done processing transactions");
                    if (0 == this.owner.sentReports.size() && 0 < this.owner.pendingReports.size()) {
                        this.owner.sendSqmIes();
                    }
                }
            }
        }

        @Override
        public void onPresenceAck(int tid)
        {

            // The incoming value is compared with each type-49 transaction's recorded sequence
            // number; any gid matches.
            this.owner.completeTransactions(49, tid, -1);
            // Only one batch is ever in flight, since sendSqmIes refuses while sentReports is
            // non-empty, so any presence ack releases the whole batch.
            this.owner.sentReports.clear();
            // Reported on the first presence ack after updateServiceStates, whatever request that
            // ack answers.
            if (this.owner.serviceStatesPending) {
                this.owner.serviceStatesPending = false;
                this.owner.listener.onServiceStateUpdate();
            }
            if (0 < this.owner.pendingReports.size()) {
                this.owner.sendSqmIes();
            }
        }

        @Override
        public void onSessionReset()
        {
            this.owner.listener.onSessionResetNeeded();
        }

        @Override
        public void onMessageNotify(int total, int unopened)
        {
            this.owner.listener.onMessageIndication(total, unopened);
        }

        @Override
        public void onPresenceContacts(int tid, int[] status)
        {
            // Both wildcards are -1, so every recorded type-16 transaction completes.
            this.owner.completeTransactions(16, -1, -1);
            // This protocol sends no list version with presence; 0 skips the version check.
            this.owner.listener.onContactPresence(0, tid, status);
        }

        @Override
	public void onGroupStatus(int tid, int[] status)
        {
            // No transaction is completed here; the group status is only forwarded.
            this.owner.listener.onGroupPresence(0, tid, status);
        }

        @Override
        public void onSentMessageState()
        {
            this.owner.listener.onMessagesPending();
        }

        @Override
        public void onListVersion(int listType, int listId, int version)
        {
            this.owner.listener.onListVersion(listType, listId, version);
        }

        @Override
        public void onRedundancyStatus(int seq, boolean state, SignalingConnection from)
        {
            this.owner.listener.onConnectionChanged(seq, state, from);
        }
    }

    /**
     * Handles transport-level outcomes; only failures are acted on.
     */
    final class TransportListener implements TransactionQueue.Listener
    {
        private IdleManager owner = IdleManager.this;

        @Override
        public void onStatus(int tid)
        {
            // Every transaction with this tid is removed and reported through onFailure with its
            // packet type and gid (-1 when not group-scoped).
            synchronized (this.owner.transactions) {
                Iterator<Transaction> it = this.owner.transactions.iterator();
                while (it.hasNext()) {
                    Transaction trans = it.next();
                    if (null != trans && trans.tid == tid) {
                        Debug.debug1(2, "IP: Transaction Failure, tid=", tid);
                        this.owner.listener.onFailure(trans.msgId, trans.gid);
                        it.remove();
                    }
                }
            }
            // A failure can free the last outstanding slot, so queued reports get flushed here as
            // well.
            if (0 == this.owner.transactions.size()) {
                Debug.debug0(8, "IP: done processing transactions");
                if (0 == this.owner.sentReports.size() && 0 < this.owner.pendingReports.size()) {
                    this.owner.sendSqmIes();
                }
            }
        }

        // ignored.
        @Override
        public void onStateChanged(TransactionQueue.QueueState state) {}
        @Override
        public void onRegistrationRequired() {}

    }

    /**
     * Registers the inner listeners on both collaborators, so replies and failures for this
     * instance's requests come back through them.
     */
    public IdleManager(Util util,
			   Network network,
			   CallContext packetBuilder,
			   TransactionQueue transport)
    {
	this.util = util;
	this.network = network;
	this.packetBuilder = packetBuilder;
	this.packetBuilder.setMessageListener(this.new ProtocolListener());
	this.transport = transport;
	this.transport.setListener(this.new TransportListener());
    }

    public final void setListener(Listener listener)
    {
	this.listener = listener;
    }

    /**
     * Clearing the source ends any reporting phase and flags the loss for the next presence
     * answer; setting a new source does not start reporting by itself.
     */
    public final void setLocation(Location location)
    {
	this.location = location;
        if (null == location) {
            if (reporting) {
                reporting = false;
                listener.setNeedLocationUpdating(false);
            }
            locationLost = true;
        }
    }

    /**
     * Cancels every outstanding transaction at the transport and forgets them, disarms the initial
     * location timer and ends reporting. Queued and in-flight reports are left untouched.
     */
    public final void stop()
    {
        Debug.debug0(8, "IP: stop");
        synchronized(transactions) {
            Iterator<Transaction> it = transactions.iterator();
            while (it.hasNext()) {
                Transaction trans = it.next();
                transport.cancelTransaction(trans.tid);
            }
            transactions.clear();
        }
        util.cancelTimer(initialLocationTimer);
        // Reset so the next startLocationUpdate runs the initial report again.
        initialReportSent = false;
        if (reporting) {
            reporting = false;
            listener.setNeedLocationUpdating(false);
        }
    }

    /**
     * Returns false when the queue is stopped or the uid is 65535; returns true without sending
     * when a type-16 request is already outstanding.
     */
    public final boolean updatePresence(boolean full)
    {
	TransactionQueue.QueueState state = transport.getState();
	int uid = packetBuilder.getUid();
        // 65535 is not a usable uid
        if (TransactionQueue.QueueState.STOPPED == state || 65535 == uid) {
            Debug.debug3(2, "IP: Cannot update presence in state=", state, " or with uid=", uid);
            return false;
        }

        if (isTransactionPending(16, -1)) {
            return true;
        }

        final int seq = presenceSeq;
        presenceSeq = (presenceSeq + 1) % 256;
        final Packet buffer = packetBuilder.buildPresenceUpdate(seq);

        return sendPacket(16, seq, buffer);
    }

    // send a request for the presence of a group
    public final boolean requestGroupMemberPresence(int seq, int count, int gid)
    {
	TransactionQueue.QueueState state = transport.getState();
	int uid = packetBuilder.getUid();
        if (TransactionQueue.QueueState.STOPPED == state || 65535 == uid) {
            Debug.debug3(2, "IP: Cannot get group presence in state=", state, " or with uid=", uid);
            return false;
        }

        // handle groupv13 vs pre groupv13
        if (packetBuilder.getProtocolVersion() >= 13) {
            if (isTransactionPending(59, gid)) {
                return true;
            }
            // groupSeq is used here without advancing; ProtocolListener advances it on the reply.
            final Packet buffer = packetBuilder.buildGroupPresenceRequestV13(groupSeq, gid);
            // Only this path checks for a null packet; the older path hands the builder's result
            // straight to sendTransaction.
            if (null == buffer) {
                listener.onNetworkFailure();
                return false;
            }
            if (!sendTransaction(59, groupSeq, buffer, gid)) {
                return false;
            }
        } else {
            if (isTransactionPending(56, count)) {
                return true;
            }
            if (!sendTransaction(56, groupSeq,
                                 packetBuilder.buildGroupPresenceRequest(groupSeq, seq, count), count)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns false for a stopped queue, an unusable uid or a null entry. An entry that is neither
     * a contact nor a group leaves buffer null and is reported as a network failure.
     */
    public final boolean setEntryDnd(DndState entry)
    {
	TransactionQueue.QueueState state = transport.getState();
	int uid = packetBuilder.getUid();
        if (TransactionQueue.QueueState.STOPPED == state || 65535 == uid) {
            Debug.debug3(2, "IP: Cannot set entry dnd in state=", state, " or with uid=", uid);
            return false;
        }
        if (null == entry) {
            return false;
        }

        Packet buffer = null;
        // The sequence number is used up before the packet is built, so a failed build still
        // advances seq.
        final int seq = this.seq;
        this.seq = (this.seq + 1) % 256;

        if (entry.entry instanceof ContactList.Entry) {
            Debug.debug3(32, "IP: ", (entry.state) ? "" : "un", "block contact ", entry.entry.getFullyQualifiedName());
            buffer = packetBuilder.buildContactBlock(seq, entry.state, entry.entry.id);
        } else if (entry.entry instanceof GroupList.Entry) {
            Debug.debug3(32, "IP: ", (entry.state) ? "" : "un", "block group ", entry.entry.getFullyQualifiedName());
            buffer = packetBuilder.buildGroupBlock(seq, entry.state, entry.entry.id);
        }

        if (null == buffer) {
            listener.onNetworkFailure();
            return false;
        }

        // Blocking requests are recorded as type 49, so they also count as pending for
        // sendLocationUpdate's duplicate check.
        return sendPacket(49, seq, buffer);
    }

    public final boolean isLocationActive()
    {
        return this.reporting;
    }

    /**
     * Runs once per session and only with a location source; without one the flag stays false, so
     * a later call can still start the initial report.
     */
    public final void startLocationUpdate()
    {
        if (null != this.location && !this.initialReportSent) {
            Debug.debug0(8, "IP: do initial location report");
            this.initialReportSent = true;

            if (!this.reporting) {
                this.reporting = true;
                this.listener.setNeedLocationUpdating(true);
            }

            this.initialLocationTimer.restart();
        }
    }

    /**
     * Starts a reporting phase without the initial timer; the next sendLocationUpdate ends it.
     */
    public final void locationUpdateNeeded()
    {
        if ((null != this.location) && !this.reporting) {
            this.reporting = true;
            this.listener.setNeedLocationUpdating(true);
        }
    }

    /**
     * Queued only; sending happens in sendSqmIes. With 7 pending and 3 sent the total is 10 and
     * the report is dropped.
     */
    public final void reportCallDrop(int callId, int reason, int error)
    {

        if ((this.pendingReports.size() + this.sentReports.size()) >= IdleManager.MAX_IES) {
            Debug.debug0(2, "IP: drop call drop report");
            return;
        }

        Debug.debug0(8, "IP: addCallDropReport");

        final CallDropReport ie = new CallDropReport();
        final long now = util.getTimeMs();

        // Seconds since the clock's epoch: 1234567 ms gives 1234.
        ie.sequence = (int)(now / 1000);
        ie.flags = network.getNetworkType();
        final SignalStrengthReport ssr = network.getSignalStrength();
        // -1 stands for an unknown signal strength when the network returns none.
        ie.priority = (ssr != null) ? ssr.signalStrength : -1;
        ie.value = reason;
        if (null != this.location) {
            ie.location = this.location.getCurrentLocation(false);
        }

        this.pendingReports.add(ie);
    }

    /**
     * Same cap as reportCallDrop. The caller's event is changed in place to carry the current
     * location, then queued.
     */
    public final void handleTransactionEvent(TransactionEvent ie)
    {

        if ((this.pendingReports.size() + this.sentReports.size()) >= IdleManager.MAX_IES) {
            Debug.debug0(2, "IP: drop network failure report");
            return;
        }

        Debug.debug0(8, "IP: addNetworkFailureReport");
        if (null != this.location) {
            ie.location = this.location.getCurrentLocation(false);
        }

        this.pendingReports.add(ie);
    }

    // A new session: reports sent but never acked go back to the queue, and the initial
    // location report may run again.
    public final void onSessionStart()
    {
        Debug.debug0(8, "IP: onSessionStart");
        // Inserting at index 0 keeps the unacked reports, in their order, ahead of anything queued
        // since.
        this.pendingReports.addAll(0, this.sentReports);
        this.sentReports.clear();
        // Dropped so an ack on the new session does not fire onServiceStateUpdate for a request of
        // the old one.
        this.serviceStatesPending = false;
        this.initialReportSent = false;
    }

    // The session is up: send the reports queued while it was down.
    public final void onSessionUp()
    {
        Debug.debug0(8, "IP: onSessionUp");
        // With transactions outstanding, the flush happens instead when the last one completes.
        if (0 == this.transactions.size()) {
            sendSqmIes();
        }
    }

    // The session is about to end: its requests get no answer any more, and location reporting
    // stops, as on stop().
    public final void onSessionEnding()
    {
        Debug.debug0(8, "IP: onSessionEnding");
        // stop() leaves the report queues alone, so reports survive to the next onSessionStart.
        stop();
    }

    // From protocol 14 on, service states go in a presence update (49) as the ServiceState IEs
    // (41) that Register carries: type 0 location, 1 duty mode, 2 dnd or silent.
    public final boolean updateServiceStates(ServiceStates states)
    {
	TransactionQueue.QueueState state = transport.getState();
	int uid = packetBuilder.getUid();
        if (TransactionQueue.QueueState.STOPPED == state || 65535 == uid) {
            Debug.debug3(2, "IP: Cannot update service states in state=", state, " or with uid=", uid);
            return false;
        }

        // The packet is a location update with no location, followed by three 4-byte IEs of length
        // 3, IE 41, type and value.
        final int seq = this.seq;
        this.seq = (this.seq + 1) % 256;
        final Packet buffer = packetBuilder.buildLocationUpdate(seq, (LocationInfo)null);
        if (null == buffer) {
            listener.onNetworkFailure();
            return false;
        }
        // dnd and silent share one value by bitwise OR: location 1, dutyMode 0, dnd 2, silent 1
        // give {1, 0, 3}.
        final int[] values = {states.location, states.dutyMode, states.dnd | states.silent};
        for (int type = 0; type < values.length; type++) {
            buffer.pack8(3);
            buffer.pack8(41);
            buffer.pack8(type);
            buffer.pack8(values[type]);
        }
        // Set before sending; it stays set until the next presence ack or onSessionStart, even if
        // the enqueue fails.
        serviceStatesPending = true;
        return sendPacket(49, seq, buffer);
    }

    public final boolean setSelectedTx(int uid, int gt)
    {
        Packet buffer = null;
	TransactionQueue.QueueState state = transport.getState();
	// The client's own uid is checked; the uid argument is the target written into the packet.
	int ownUid = packetBuilder.getUid();
        if (TransactionQueue.QueueState.STOPPED == state || 65535 == ownUid) {
            Debug.debug3(2, "IP: Cannot update selected tx in state=", state, " or with uid=", ownUid);
            return false;
        }

        final int seq = this.seq;
        this.seq = (this.seq + 1) % 256;

        buffer = packetBuilder.buildSelectedTxUpdate(seq, uid, gt);

        return sendPacket(49, seq, buffer);
    }

    /**
     * A negative gid matches any gid, so (49, -1) finds any outstanding type-49 request.
     */
    private boolean isTransactionPending(final int packetType, final int gid)
    {
        synchronized (this.transactions) {
            Iterator<Transaction> it = this.transactions.iterator();

            while (it.hasNext()) {
                Transaction trans = it.next();
                if (trans.msgId == packetType && (0 > gid || trans.gid == gid)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean sendPacket(final int packetType, final int seq, final Packet payload)
    {
        return sendTransaction(packetType, seq, payload, -1);
    }

    /**
     * The transport's tid is the key later used for completion and failure; a negative tid means
     * the packet was not queued and nothing is recorded.
     */
    private boolean sendTransaction(final int packetType, final int seq, final Packet payload, final int gid)
    {
        int tid = -1;
        tid = this.transport.enqueue(payload);
	if (tid < 0) {
	    return false;
	}

        synchronized (this.transactions) {
            transactions.add(new Transaction(packetType, seq, tid, gid));
        }

        return true;
    }

    /**
     * Appends reports in queue order until the builder reports no room; the report that did not
     * fit stays first in pendingReports for the next packet. Each packed report moves to
     * sentReports.
     */
    private void packSqmIes(Packet buffer)
    {
        boolean full = false;
        int count = 0;

        while (0 < this.pendingReports.size() && !full) {
            TransactionInfo ie = this.pendingReports.firstElement();

            if (ie instanceof CallDropReport) {
                final CallDropReport report = (CallDropReport)ie;
                Debug.debug0(8, "IP: pack call drop report");
                full = !packetBuilder.appendInviteIes(buffer, report);
            } else if (ie instanceof TransactionEvent) {
                final TransactionEvent report = (TransactionEvent)ie;
                Debug.debug0(8, "IP: pack network failure report");
                full = !packetBuilder.appendGroupIes(buffer, report);
            } else {
                Debug.debug1(2, "IP: bad IE type in packSqmIes: ", ie.getClass());
                continue;
            }

            if (!full) {
                count++;
                this.pendingReports.remove(ie);
                this.sentReports.add(ie);
            }
        }

        if (count > 0) {
            Debug.debug2(8, "IP: packed ", count, " sqms into packet");
        }
    }

    /**
     * Keeps one batch in flight: returns at once while sentReports is non-empty or nothing is
     * pending.
     */
    private void sendSqmIes()
    {
	TransactionQueue.QueueState state = transport.getState();
	int uid = packetBuilder.getUid();
        if (TransactionQueue.QueueState.STOPPED == state || 65535 == uid) {
            Debug.debug3(2, "IP: Cannot send sqm ies in state=", state, " or with uid=", uid);
            return;
        }

        if (0 < this.sentReports.size() || 0 >= this.pendingReports.size()) {
            return;
        }

        Packet buffer = null;
        final int seq = this.seq;
        this.seq = (this.seq + 1) % 256;

        // The reports ride in a location update without a location; packSqmIes appends them after
        // the header.
        buffer = packetBuilder.buildLocationUpdate(seq, (LocationInfo)null);
        if (null == buffer) {
            listener.onNetworkFailure();
            return;
        }

        packSqmIes(buffer);

        // If the enqueue fails, the packed batch returns to the front of the queue so nothing is
        // lost or reordered.
        if (!sendPacket(49, seq, buffer)) {
            this.pendingReports.addAll(0, this.sentReports);
            this.sentReports.clear();
        }
    }

    /**
     * Pings get their own sequence counter and are recorded as type 44, which onPingAck completes.
     */
    public final void sendPing()
    {
        Packet buffer = null;
        final int seq = timeSeq;
        timeSeq = (timeSeq + 1) % 256;
        buffer = packetBuilder.buildPing(seq);
        // Taken before the enqueue, so the reported time includes the transport's queueing.
        lastTime = util.getTimeMs();
        sendPacket(44, seq, buffer);
    }

    /**
     * Returns without sending when the queue is stopped or the uid is unusable.
     */
    private void sendLocationUpdate()
    {
	TransactionQueue.QueueState state = transport.getState();
	int uid = packetBuilder.getUid();
        if (TransactionQueue.QueueState.STOPPED == state || 65535 == uid) {
            Debug.debug3(2, "IP: Cannot idle update in state=", state, " or with uid=", uid);
            return;
        }

        // Outside a reporting phase, an update is skipped while any type-49 request is
        // outstanding; during one, every call sends.
        if (!reporting) {
            if (this.isTransactionPending(49, -1)) {
                return;
            }
        }

        Packet buffer = null;
        LocationInfo info = null;
        if (null != this.location) {
            info = this.location.getCurrentLocation(false);

            // Once the initial timer is no longer armed, this send ends the reporting phase, so it
            // is the last update of that phase.
            if (!this.util.isTimerRunning(this.initialLocationTimer) && this.reporting) {
                this.reporting = false;
                this.listener.setNeedLocationUpdating(false);
            }
        }

        final int seq = this.seq;
        this.seq = (this.seq + 1) % 256;

        buffer = packetBuilder.buildLocationUpdate(seq, info);

        if (null == buffer) {
            this.listener.onNetworkFailure();
        } else {
            sendPacket(49, seq, buffer);
        }
    }

    /**
     * Each match is reported complete to the transport and removed; a negative seq or gid acts as
     * a wildcard.
     */
    private void completeTransactions(final int packetType, final int seq, final int gid)
    {
        Debug.debug3(8, "IP: completeTransactions for msgid=", packetType, ", seq=", seq);

        synchronized (this.transactions) {
            Iterator<Transaction> it = this.transactions.iterator();

            while (it.hasNext()) {
                Transaction trans = it.next();
                if (null != trans &&
                    transactionMatches(trans, packetType, seq, gid)) {
                    Debug.debug1(8, "IP: completeTransaction for tid=", trans.tid);
                    this.transport.transactionComplete(trans.tid);
                    it.remove();
                }
            }
        }
    }

    /**
     * (49, 7, -1) matches a type-49 transaction with seq 7 and any gid; (16, -1, -1) matches every
     * type-16 transaction.
     */
    private final boolean transactionMatches(final Transaction trans, final int packetType, final int seq, final int gid)
    {
        return trans.msgId == packetType && (0 > seq || trans.seq == seq) && (0 > gid || trans.gid == gid);
    }

    /**
     * Cap on pending plus sent reports; new reports beyond it are dropped, not queued.
     */
    private static final int MAX_IES = 10;
}
