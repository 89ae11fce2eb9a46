package com.milalia.eptt.core.presence;

import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.DndState;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Location;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.core.protocol.CallDropReport;
import com.milalia.eptt.core.protocol.EpttProtocol;
import com.milalia.eptt.core.protocol.NetworkFailureReport;
import com.milalia.eptt.core.protocol.SignalingConnection;
import com.milalia.eptt.core.protocol.TransactionInfo;
import com.milalia.eptt.core.protocol.TransactionManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

public final class PresenceManager {

    // queues up a location update when we start reporting.
    final class InitialLocationTimer extends Util.Timer
    {
        private int attempts = 0;
        private PresenceManager owner = PresenceManager.this;

        InitialLocationTimer()
        {
            this.name = "IpInitialLocUpTimer";
        }

        public void restart()
        {
            this.attempts = 0;
            owner.util.scheduleTimer(this, 20000L);
        }

        @Override
        public void expired()
        {
            // With no location source at expiry, nothing is sent and the timer is not rescheduled.
            if (null != owner.location) {
                attempts++;

                final LocationInfo info = owner.location.getCurrentLocation(false);

                if (((info.valid & LocationInfo.IS_VALID_LATITUDE) != LocationInfo.IS_VALID_LATITUDE)
                    || ((info.valid & LocationInfo.IS_VALID_LONGITUDE) != LocationInfo.IS_VALID_LONGITUDE)) {
                    // Gives up after the third expiry without a fix and sends the update anyway.
                    // With a 20000 ms period that is 20 s, 40 s, then 60 s after restart.
                    if (3 > attempts) {
                        Debug.debug1(8, "IP: No valid location. Try again. attept=", attempts);
                        owner.util.scheduleTimer(this, 20000L);
                    } else {
                        Debug.debug2(2,
                                    "IP: Failed to get initial location after ", attempts, " tries. Give up.");
                        owner.sendLocationUpdate();
                    }
                } else {
                    Debug.debug0(8, "IP: Got valid initial location.");
                    owner.sendLocationUpdate();
                }
            }
        }
    }

    public interface PresenceListener
    {

        public void onGroupChanged(int tid, int gid);
        public void onGroupPresence(int seq, int gid, int[] state);
        public void onSetFailed(String groupName);
        public void onReady();
        public void onSelectedTx(int seq, int err);
        public void onPresenceUpdate(int seq, int[] status);
        public void onPresenceReport(int seq, int[] status);
        public void onIdle();
        public void onReportSent(int seq, int gid, int srcId);
        public void onEntryDnd(int seq, boolean state, SignalingConnection from);
        public void onPacketFailed();
        public void onTimeSent(long systemTime);
        public void onReporting(boolean reporting);
    }

    private final Util util;
    private final Network network;
    private final EpttProtocol packetBuilder;
    private final TransactionManager transport;
    private Location location = null;
    private PresenceListener listener = null;
    /**
     * All the 0..255 counters wrap modulo 256. seq starts at 250, so its sixth use takes 255 and
     * the seventh wraps to 0.
     */
    private int seq = 250;
    private int presenceSeq = 0;
    private int groupSeq = 0;
    private int timeSeq = 0;
    private long lastTime = 0;

    /**
     * Record of one outstanding request, kept until a matching response completes it or the
     * transport reports it failed.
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

    private final ArrayList<Transaction> transactions = new ArrayList<Transaction>(5);
    private boolean reporting = false;
    private boolean initialReportSent = false;
    private boolean locationLost = false;
    private final InitialLocationTimer initialLocationTimer = this.new InitialLocationTimer();
    private final Vector<TransactionInfo> pendingReports = new Vector<TransactionInfo>(MAX_IES);
    private final Vector<TransactionInfo> sentReports = new Vector<TransactionInfo>(MAX_IES);

    final class ProtocolListener implements EpttProtocol.MessageListener
    {
        private PresenceManager owner = PresenceManager.this;

        @Override
        public void onGroupPresence(int tid, int gid, int[] status, int msgSeq, int seq)
        {
            // groupSeq advances only when a group presence response arrives, not when a request is
            // sent. Until then, repeat requests reuse the same value and are held back by the
            // pending check.
            this.owner.groupSeq = (this.owner.groupSeq + 1) % 256;
	    this.owner.completeTransactions(56, tid, gid);
	    this.owner.listener.onGroupPresence(seq, msgSeq, status);
            // Queued SQM reports are flushed only once no transactions remain outstanding. The
            // same check follows every completion and failure path.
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
	    this.owner.listener.onGroupPresence(tid, msgSeq, status);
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
        public void onListRowUpdate(SignalingConnection from, int tid, String ref)
        {
            Packet buffer = null;
            buffer = this.owner.packetBuilder.buildFloorGrant(tid);
            // Replies to the request with a response built for its tid.
            this.owner.transport.sendTransactionResponse(from, buffer, -1);
            this.owner.listener.onSetFailed(ref);
        }

        @Override
        public void onFloorDenied(SignalingConnection from, int tid)
        {
            Packet buffer = null;
            buffer = this.owner.packetBuilder.buildFloorRelease(tid);
            this.owner.transport.sendTransactionResponse(from, buffer, -1);
        }

        @Override
        public void onFloorRevoked(int tid)
        {
            long now = this.owner.util.getTimeMs();
            this.owner.completeTransactions(44, tid, -1);
            this.owner.listener.onTimeSent(now);
        }

        @Override
        public void onPresenceUpdate(SignalingConnection from, int tid)
        {
            Packet buffer = null;

            LocationInfo info = null;
            if (null != this.owner.location) {
                info = this.owner.location.getCurrentLocation(false);

                // Reporting mode ends at the first location sent after the initial-location timer
                // has stopped.
                if (!this.owner.util.isTimerRunning(this.owner.initialLocationTimer) && this.owner.reporting) {
                    this.owner.reporting = false;
                    this.owner.listener.onReporting(false);
                }
            } else if (this.owner.locationLost) {
                this.owner.locationLost = false;
                info = new LocationInfo();
                info.valid = 0;
                info.timestamp = (int)(this.owner.util.getTimeMs() / 1000);
            }

            buffer = this.owner.packetBuilder.buildLocationAck(tid, info);
            if (null == buffer) {
                this.owner.listener.onPacketFailed();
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

            // The ack ends the in-flight SQM batch. Clearing sentReports is what allows the next
            // pending batch to be sent.
            this.owner.completeTransactions(49, tid, -1);
            this.owner.sentReports.clear();
            if (0 < this.owner.pendingReports.size()) {
                this.owner.sendSqmIes();
            }
        }

        @Override
        public void onSessionReset()
        {
            this.owner.listener.onReady();
        }

        @Override
        public void onListVersion(int seq, int version)
        {
            this.owner.listener.onSelectedTx(seq, version);
        }

        @Override
        public void onPresenceContacts(int tid, int[] status)
        {
            // Completes all pending type-16 presence requests at once.
            this.owner.completeTransactions(16, -1, -1);
            this.owner.listener.onPresenceUpdate(tid, status);
        }

        @Override
	public void onGroupStatus(int tid, int[] status)
        {
            this.owner.listener.onPresenceReport(tid, status);
        }

        @Override
        public void onSentMessageState()
        {
            this.owner.listener.onIdle();
        }

        @Override
        public void onMessageNotify(int seq, int gid, int msgSeq)
        {
            this.owner.listener.onReportSent(seq, gid, msgSeq);
        }

        @Override
        public void onRedundancyStatus(int seq, boolean state, SignalingConnection from)
        {
            this.owner.listener.onEntryDnd(seq, state, from);
        }
    }

    final class TransportListener implements TransactionManager.TransactionListener
    {
        private PresenceManager owner = PresenceManager.this;

        @Override
        public void onTransactionFailed(int tid)
        {
            // Removes every tracked transaction with the failed tid and tells the listener its
            // msgId and gid for each one.
            synchronized (this.owner.transactions) {
                Iterator<Transaction> it = this.owner.transactions.iterator();
                while (it.hasNext()) {
                    Transaction trans = it.next();
                    if (null != trans && trans.tid == tid) {
                        Debug.debug1(2, "IP: Transaction Failure, tid=", tid);
                        this.owner.listener.onGroupChanged(trans.msgId, trans.gid);
                        it.remove();
                    }
                }
            }
            if (0 == this.owner.transactions.size()) {
                Debug.debug0(8, "IP: done processing transactions");
                if (0 == this.owner.sentReports.size() && 0 < this.owner.pendingReports.size()) {
                    this.owner.sendSqmIes();
                }
            }
        }

        // ignored.
        @Override
        public void onStateChanged(TransactionManager.State state) {}
        @Override
        public void onGoOnlineRequested() {}

    }

    public PresenceManager(Util util,
			   Network network,
			   EpttProtocol packetBuilder,
			   TransactionManager transport)
    {
	this.util = util;
	this.network = network;
	this.packetBuilder = packetBuilder;
	this.packetBuilder.setPresenceListener(this.new ProtocolListener());
	this.transport = transport;
	this.transport.addListener(this.new TransportListener());
    }

    public final void setListener(PresenceListener listener)
    {
	this.listener = listener;
    }

    public final void setLocation(Location location)
    {
	// Dropping the location source also leaves reporting mode and marks the location as lost for
	// the next presence reply.
	this.location = location;
        if (null == location) {
            reporting = false;
            locationLost = true;
        }
    }

    public final void stop()
    {
        Debug.debug0(8, "IP: stop");
        // Every still-tracked tid is reported to the transport as failed before the list is
        // cleared. This keeps the transport from holding transactions nobody will complete.
        synchronized(transactions) {
            Iterator<Transaction> it = transactions.iterator();
            while (it.hasNext()) {
                Transaction trans = it.next();
                transport.onTransactionFailed(trans.tid);
            }
            transactions.clear();
        }
        util.cancelTimer(initialLocationTimer);
        // Reset so the next startInitialReport runs the initial report again.
        initialReportSent = false;
        if (reporting) {
            reporting = false;
            listener.onReporting(false);
        }
    }

    public final boolean sendPresenceUpdate()
    {
	TransactionManager.State state = transport.getState();
	int uid = packetBuilder.getUid();
        // 65535 is not a usable uid
        if (TransactionManager.State.STOPPED == state || 65535 == uid) {
            Debug.debug3(2, "IP: Cannot update presence in state=", state, " or with uid=", uid);
            return false;
        }

        // An update already outstanding counts as success, so no duplicate ping is queued.
        if (isTransactionPending(16, -1)) {
            return true;
        }

        final int seq = presenceSeq;
        presenceSeq = (presenceSeq + 1) % 256;
        final Packet buffer = packetBuilder.buildPing(seq);

        return sendPacket(16, seq, buffer);
    }

    // send a request for the presence of a group
    public final boolean requestGroupPresence(int seq, int count, int gid)
    {
	TransactionManager.State state = transport.getState();
	int uid = packetBuilder.getUid();
        if (TransactionManager.State.STOPPED == state || 65535 == uid) {
            Debug.debug3(2, "IP: Cannot get group presence in state=", state, " or with uid=", uid);
            return false;
        }

        // handle groupv13 vs pre groupv13
        if (packetBuilder.getProtocolVersion() >= 13) {
            if (isTransactionPending(59, gid)) {
                return true;
            }
            final Packet buffer = packetBuilder.buildFloorIdle(groupSeq, gid);
            if (null == buffer) {
                listener.onPacketFailed();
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
                                 packetBuilder.buildListRowAck(groupSeq, seq, count), count)) {
                return false;
            }
        }

        return true;
    }

    public final boolean setEntryDnd(DndState entry)
    {
	TransactionManager.State state = transport.getState();
	int uid = packetBuilder.getUid();
        if (TransactionManager.State.STOPPED == state || 65535 == uid) {
            Debug.debug3(2, "IP: Cannot set entry dnd in state=", state, " or with uid=", uid);
            return false;
        }
        if (null == entry) {
            return false;
        }

        Packet buffer = null;
        final int seq = this.seq;
        // Blocking contacts and groups, selected-tx updates, SQM batches and location updates all
        // draw from this one counter and are tracked as type 49.
        this.seq = (this.seq + 1) % 256;

        if (entry.entry instanceof ContactList.Entry) {
            Debug.debug3(32, "IP: ", (entry.state) ? "" : "un", "block contact ", entry.entry.getFullyQualifiedName());
            buffer = packetBuilder.buildPresenceSubscribe(seq, entry.state, entry.entry.id);
        } else if (entry.entry instanceof GroupList.Entry) {
            Debug.debug3(32, "IP: ", (entry.state) ? "" : "un", "block group ", entry.entry.getFullyQualifiedName());
            buffer = packetBuilder.buildTalkRelease(seq, entry.state, entry.entry.id);
        }

        if (null == buffer) {
            listener.onPacketFailed();
            return false;
        }

        return sendPacket(49, seq, buffer);
    }

    public final boolean isReporting()
    {
        return this.reporting;
    }

    public final void startInitialReport()
    {
        // The initial report runs at most once until stop() resets it, and only with a location
        // source set.
        if (null != this.location && !this.initialReportSent) {
            Debug.debug0(8, "IP: do initial location report");
            this.initialReportSent = true;

            if (!this.reporting) {
                this.reporting = true;
                this.listener.onReporting(true);
            }

            // Sets the attempt count back to 0 and schedules the first check 20000 ms out.
            this.initialLocationTimer.restart();
        }
    }

    public final void enableReporting()
    {
        if ((null != this.location) && !this.reporting) {
            this.reporting = true;
            this.listener.onReporting(true);
        }
    }

    public final void addCallDropReport(int flags)
    {

        // Pending plus sent reports never exceed MAX_IES. Once the total reaches 10, new reports
        // are dropped.
        if ((this.pendingReports.size() + this.sentReports.size()) >= PresenceManager.MAX_IES) {
            Debug.debug0(2, "IP: drop call drop report");
            return;
        }

        Debug.debug0(8, "IP: addCallDropReport");

        final CallDropReport ie = new CallDropReport();
        final long now = util.getTimeMs();

        // Whole seconds from getTimeMs. For example, 1234567 ms gives 1234.
        ie.sequence = (int)(now / 1000);
        ie.flags = network.getNetworkType();
        ie.priority = network.getSignalStrength();
        ie.value = 12;
        if (null != this.location) {
            ie.location = this.location.getCurrentLocation(false);
        }

        this.pendingReports.add(ie);
    }

    public final void addNetworkFailureReport(NetworkFailureReport ie)
    {

        if ((this.pendingReports.size() + this.sentReports.size()) >= PresenceManager.MAX_IES) {
            Debug.debug0(2, "IP: drop network failure report");
            return;
        }

        Debug.debug0(8, "IP: addNetworkFailureReport");
        if (null != this.location) {
            ie.location = this.location.getCurrentLocation(false);
        }

        this.pendingReports.add(ie);
    }

    public final boolean updateSelectedTx(int uid, int gt)
    {
        Packet buffer = null;
	TransactionManager.State state = transport.getState();
	int ownUid = packetBuilder.getUid();
        if (TransactionManager.State.STOPPED == state || 65535 == ownUid) {
            Debug.debug3(2, "IP: Cannot update selected tx in state=", state, " or with uid=", ownUid);
            return false;
        }

        final int seq = this.seq;
        this.seq = (this.seq + 1) % 256;

        buffer = packetBuilder.buildFloorTaken(seq, uid, gt);

        return sendPacket(49, seq, buffer);
    }

    private boolean isTransactionPending(final int packetType, final int gid)
    {
        synchronized (this.transactions) {
            Iterator<Transaction> it = this.transactions.iterator();

            while (it.hasNext()) {
                Transaction trans = it.next();
                // A negative gid matches any transaction of the given type.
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

    private boolean sendTransaction(final int packetType, final int seq, final Packet payload, final int gid)
    {
        int tid = -1;
        tid = this.transport.queueTransaction(payload);
	// A negative tid means the transport did not queue the packet, so nothing is tracked.
	if (tid < 0) {
	    return false;
	}

        // The transactions list is guarded by its own lock. The report lists are Vectors.
        synchronized (this.transactions) {
            transactions.add(new Transaction(packetType, seq, tid, gid));
        }

        return true;
    }

    private void packSqmIes(Packet buffer)
    {
        boolean full = false;
        int count = 0;

        // Reports are packed first-in, first-out until the builder reports the packet full. The
        // report that did not fit stays at the head of pendingReports and goes first in the next
        // packet.
        while (0 < this.pendingReports.size() && !full) {
            TransactionInfo ie = this.pendingReports.firstElement();

            // Call drop and network failure reports use different append calls on the same packet.
            if (ie instanceof CallDropReport) {
                final CallDropReport report = (CallDropReport)ie;
                Debug.debug0(8, "IP: pack call drop report");
                full = !packetBuilder.appendInviteIes(buffer, report);
            } else if (ie instanceof NetworkFailureReport) {
                final NetworkFailureReport report = (NetworkFailureReport)ie;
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

    private void sendSqmIes()
    {
	TransactionManager.State state = transport.getState();
	int uid = packetBuilder.getUid();
        if (TransactionManager.State.STOPPED == state || 65535 == uid) {
            Debug.debug3(2, "IP: Cannot send sqm ies in state=", state, " or with uid=", uid);
            return;
        }

        // At most one SQM report packet is in flight. A non-empty sentReports means that packet
        // still awaits its ack, and onPresenceAck clears it before the next batch goes out.
        if (0 < this.sentReports.size() || 0 >= this.pendingReports.size()) {
            return;
        }

        Packet buffer = null;
        final int seq = this.seq;
        this.seq = (this.seq + 1) % 256;

        // The packet starts as a location update with no location, and the SQM reports are packed
        // into it.
        buffer = packetBuilder.buildLocationUpdate(seq, (LocationInfo)null);
        if (null == buffer) {
            listener.onPacketFailed();
            return;
        }

        packSqmIes(buffer);

        sendPacket(49, seq, buffer);
    }

    public final void sendTimeUpdate()
    {
        Packet buffer = null;
        final int seq = timeSeq;
        // Time updates use their own counter, independent of the type-49 seq.
        timeSeq = (timeSeq + 1) % 256;
        buffer = packetBuilder.buildFloorRevoke(seq);
        sendPacket(44, seq, buffer);
    }

    private void sendLocationUpdate()
    {
	TransactionManager.State state = transport.getState();
	int uid = packetBuilder.getUid();
        if (TransactionManager.State.STOPPED == state || 65535 == uid) {
            Debug.debug3(2, "IP: Cannot idle update in state=", state, " or with uid=", uid);
            return;
        }

        // Outside reporting mode, an update is skipped while any type-49 transaction is pending.
        // In reporting mode it is always sent.
        if (!reporting) {
            if (this.isTransactionPending(49, -1)) {
                return;
            }
        }

        Packet buffer = null;
        LocationInfo info = null;
        if (null != this.location) {
            info = this.location.getCurrentLocation(false);

            if (!this.util.isTimerRunning(this.initialLocationTimer) && this.reporting) {
                this.reporting = false;
                this.listener.onReporting(false);
            }
        }

        final int seq = this.seq;
        this.seq = (this.seq + 1) % 256;

        buffer = packetBuilder.buildLocationUpdate(seq, info);

        if (null == buffer) {
            this.listener.onPacketFailed();
        } else {
            sendPacket(49, seq, buffer);
        }
    }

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

    private final boolean transactionMatches(final Transaction trans, final int packetType, final int seq, final int gid)
    {
        // A negative seq or gid acts as a wildcard. For example, (16, -1, -1) matches every
        // pending type-16 transaction, whatever its seq or gid.
        return trans.msgId == packetType && (0 > seq || trans.seq == seq) && (0 > gid || trans.gid == gid);
    }

    private static final int MAX_IES = 10;
}
