package com.milalia.eptt.core.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.milalia.eptt.core.platform.EventQueue;
import com.milalia.eptt.core.platform.Util;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The core's event queue: events and timer expiries run one by one on the queue thread, in the
 * order they were queued; an event that throws ends the queue and is reported.
 */
class EventQueueImplTest {
    private Util.Observer timerObserver;
    private final Util util = (Util) Proxy.newProxyInstance(Util.class.getClassLoader(), new Class<?>[]{Util.class},
            (p, m, a) -> {
                if (m.getName().equals("registerObserver")) {
                    timerObserver = (Util.Observer) a[0];
                }
                return m.getName().equals("getTimeMs") ? System.currentTimeMillis() : null;
            });
    private final EventQueueImpl queue = new EventQueueImpl(util, false);

    private static EventQueue.Event event(Runnable r) {
        return new EventQueue.Event() {
            @Override
            public void process() {
                r.run();
            }
        };
    }

    @Test
    void eventsAndTimerExpiriesRunInOrderOnTheQueueThread() throws InterruptedException {
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch done = new CountDownLatch(1);
        for (int i = 0; i < 3; i++) {
            String name = "event" + i;
            queue.enqueue(event(() -> seen.add(name + "@" + Thread.currentThread().getName())));
        }
        timerObserver.timerExpired(new Util.Timer() {
            @Override
            public void expired() {
                seen.add("timer@" + Thread.currentThread().getName());
            }
        });
        queue.enqueue(event(done::countDown));

        Thread thread = new Thread(queue, "EpttCore");
        thread.setDaemon(true);
        thread.start();

        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("event0@EpttCore", "event1@EpttCore", "event2@EpttCore", "timer@EpttCore"), seen);
    }

    @Test
    @Timeout(5)
    void aFailingEventStopsTheQueueAndIsReported() {
        List<String> errors = new ArrayList<>();
        queue.registerObserver(new EventQueue.Observer() {
            @Override
            public void processingDelayExceeded(long delay) {
            }

            @Override
            public void error(int code, String message) {
                errors.add(code + ":" + message);
            }
        });
        List<String> seen = new ArrayList<>();
        queue.enqueue(event(() -> {
            throw new IllegalStateException("broken");
        }));
        queue.enqueue(event(() -> seen.add("after")));

        queue.run();
        queue.enqueue(event(() -> seen.add("late")));

        assertEquals(List.of(EventQueue.Observer.Error.ERROR_EXCEPTION + ":broken"), errors);
        assertEquals("DIED", queue.getDebugInfo().get("State"));
        assertEquals("1", queue.getDebugInfo().get("QueueSize"));
        assertTrue(seen.isEmpty());
    }
}
