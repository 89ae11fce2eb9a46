package com.milalia.eptt.core.signaling;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.core.platform.VoicePrivacy;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * STP queue: requests wait while offline and ask for registration, one request is in flight at a
 * time, and a request without an answer in time fails and drops the primary connection.
 */
class TransactionQueueTest {
    private final SignalingFakes fakes = new SignalingFakes();
    private final List<String> events = new ArrayList<>();
    private final SignalingConnection primary = new SignalingConnection(0, fakes.events, fakes.network, fakes.util,
            SignalingFakes.stub(VoicePrivacy.class, (m, a) -> null));
    private final SignalingConnection secondary = new SignalingConnection(1, fakes.events, fakes.network, fakes.util, null);
    private final TransactionQueue queue = new TransactionQueue(fakes.network, fakes.util);

    @BeforeEach
    void setUp() {
        primary.setListener(SignalingFakes.stub(SignalingConnection.SignalingListener.class,
                (m, a) -> m.getName().equals("onResolveHost") ? true : null));
        queue.setListener(SignalingFakes.stub(TransactionQueue.Listener.class, (m, a) -> events.add(
                m.getName() + (a == null ? "" : ":" + a[0]))));
        queue.setConnections(primary, secondary);
        fakes.connect(primary);
        primary.setRegistered(true, Long.MAX_VALUE);
    }

    private static Packet packet(int msgId) {
        Packet p = new Packet();
        p.pack8(msgId);
        p.pack8(1);
        return p;
    }

    @Test
    void requestsWaitOfflineThenGoOutOneAtATime() {
        int first = queue.enqueue(packet(16));
        int second = queue.enqueue(packet(49));
        assertEquals(List.of("onStateChanged:OFFLINE", "onRegistrationRequired", "onRegistrationRequired"), events);
        assertEquals(0, fakes.sent.size());

        queue.goOnline(primary, secondary);
        assertEquals(TransactionQueue.QueueState.BUSY, queue.getState());
        assertEquals(1, fakes.sent.size());
        assertEquals(first, queue.getCurrentTid());

        queue.transactionComplete(first);
        assertEquals(2, fakes.sent.size());
        assertEquals(49, fakes.sent.get(1).data[0]);
        queue.transactionComplete(second);
        assertEquals(TransactionQueue.QueueState.IDLE, queue.getState());
    }

    @Test
    void clearingTheQueueWhileBusyLetsTheNextRequestGoOut() {
        queue.goOnline(primary, secondary);
        queue.enqueue(packet(16));
        queue.clearQueue(true);
        queue.enqueue(packet(49));
        assertEquals(2, fakes.sent.size());
        assertEquals(49, fakes.sent.get(1).data[0]);
    }

    @Test
    void unansweredRequestFailsAndDropsThePrimary() {
        queue.goOnline(primary, secondary);
        int tid = queue.enqueue(packet(16));
        Util.Timer responseTimer = fakes.timers.keySet().iterator().next();
        assertEquals(6000L, fakes.timers.get(responseTimer));

        responseTimer.expired();
        assertEquals(TransactionQueue.QueueState.OFFLINE, queue.getState());
        assertEquals(SignalingConnection.ConnState.DISCONNECTED, primary.getState());
        assertEquals(1, fakes.closed);
        assertEquals(List.of("onStatus:" + tid, "onStateChanged:OFFLINE"), events.subList(events.size() - 2, events.size()));
    }
}
