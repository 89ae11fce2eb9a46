package com.milalia.eptt.core.registration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.core.platform.Voice;
import com.milalia.eptt.core.platform.VoicePrivacy;
import com.milalia.eptt.core.signaling.CallContext;
import com.milalia.eptt.core.signaling.TransactionQueue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The idle manager's requests on the STP-I queue (kept offline here, so requests wait in it):
 * nothing goes out before registration gives a uid, one presence request is in flight at a time,
 * and a request the queue fails reaches the core as a failure of its message type.
 */
class IdleManagerTest {
    private final List<String> failures = new ArrayList<>();
    private final CallContext context = new CallContext(stub(Network.class), stub(Util.class), stub(VoicePrivacy.class), stub(Voice.class));
    private final TransactionQueue queue = new TransactionQueue(stub(Network.class), stub(Util.class));
    private int queued = 0;
    private IdleManager idleManager;

    private static <T> T stub(Class<T> type) {
        return com.milalia.eptt.core.signaling.SignalingFakes.stub(type, (m, a) -> null);
    }

    @BeforeEach
    void setUp() {
        queue.setConnections(null, null);
        queue.setListener((TransactionQueue.Listener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{TransactionQueue.Listener.class}, (p, m, a) -> {
                    if (m.getName().equals("onRegistrationRequired")) {
                        queued++;
                    }
                    return null;
                }));
        idleManager = new IdleManager(stub(Util.class), stub(Network.class), context, queue);
        idleManager.setListener((IdleManager.Listener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IdleManager.Listener.class}, (p, m, a) -> {
                    if (m.getName().equals("onFailure")) {
                        failures.add(a[0] + "/" + a[1]);
                    }
                    return null;
                }));
    }

    @Test
    void nothingIsSentBeforeRegistrationGivesAUid() {
        assertFalse(idleManager.updatePresence(false));
        assertFalse(idleManager.requestGroupMemberPresence(1, 3, 42));
        assertEquals(0, queued);
    }

    @Test
    void oneRequestInFlightAndFailuresReachTheCoreByMessageType() {
        context.setUid(7);
        assertTrue(idleManager.updatePresence(false));
        assertTrue(idleManager.updatePresence(true));
        idleManager.sendPing();
        assertEquals(2, queued);

        queue.clearQueue(true);
        assertEquals(List.of("16/-1", "44/-1"), failures);

        assertTrue(idleManager.updatePresence(false));
        assertEquals(3, queued);
    }
}
