package com.milalia.eptt.core.transaction;

import static com.milalia.eptt.core.transaction.WebServiceFixture.stub;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.milalia.eptt.core.platform.EventQueue;
import com.milalia.eptt.core.platform.HttpSocket;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.core.platform.VoicePrivacy;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TransactionProcessorTest {
    // JUnit makes a new instance for each test, so each starts with an empty queue and socket list.
    private final ArrayDeque<EventQueue.Event> events = new ArrayDeque<>();
    private final List<HttpSocket.Listener> sockets = new ArrayList<>();
    private final List<String> got = new ArrayList<>();
    private final TransactionProcessor processor = new TransactionProcessor(
            stub(EventQueue.class, (m, a) -> m.getName().equals("enqueue") ? events.add((EventQueue.Event) a[0]) : null),
            stub(Network.class, (m, a) -> m.getName().equals("createHttpSocket")
                    ? stub(HttpSocket.class, (sm, sa) -> sm.getName().equals("registerListener") ? sockets.add((HttpSocket.Listener) sa[0]) : null)
                    : null),
            stub(Util.class, (m, a) -> null), stub(VoicePrivacy.class, (m, a) -> null));

    @BeforeEach
    void start() {
        processor.setCallback(stub(TransactionProcessor.ProcessorCallback.class, (m, a) -> null));
        processor.resumeProcessing();
    }

    @Test
    void keptTransactionGetsTheReplyOfItsOwnSocket() {
        processor.enqueue(new Named("kept", 2));
        processor.retainTransactions(new int[]{2});
        processor.enqueue(new Named("next", 1));
        sockets.get(0).dataInd("reply for kept".getBytes(UTF_8));
        processEvents();

        assertEquals(List.of("kept:reply for kept"), got);
    }

    @Test
    void droppedTransactionGetsTheErrorOfItsCancelledSocket() {
        processor.enqueue(new Named("dropped", 1));
        processor.retainTransactions(new int[]{2});
        processor.enqueue(new Named("next", 1));
        sockets.get(0).error(3, 0, null);
        processEvents();
        sockets.get(sockets.size() - 1).dataInd("reply for next".getBytes(UTF_8));
        processEvents();

        assertEquals(List.of("dropped:failure 6", "next:reply for next"), got);
    }

    private void processEvents() {
        while (!events.isEmpty()) {
            events.poll().process();
        }
    }

    private final class Named extends TransactionProcessor.Transaction {
        private final String name;

        Named(String name, int type) {
            super("http://localhost/", null, stub(TransactionProcessor.TransactionListener.class,
                    (m, a) -> m.getName().equals("onFailure") ? got.add(name + ":failure " + a[1]) : null));
            this.name = name;
            this.type = type;
        }

        @Override
        protected int prepareRequest(HttpSocket socket) {
            return 0;
        }

        @Override
        protected void handleResponse(byte[] response) {
            got.add(name + ":" + new String(response, UTF_8));
        }
    }
}
