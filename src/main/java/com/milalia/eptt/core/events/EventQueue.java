/*
 * Serializes asynchronous work onto one thread. Producers on any thread call enqueue, which
 * timestamps an Event, appends it to a shared vector and wakes the run loop. The run loop runs on
 * its own thread: it waits for events, takes them oldest first and calls process one at a time,
 * recording the current event and its start time. Timer expirations from the time source become
 * TimerEvents through a registered observer, so timer work also runs on the queue thread. Any
 * exception from an event ends the loop, marks the queue DIED and is reported to the listener,
 * after which new events are dropped.
 */
package com.milalia.eptt.core.events;

import com.milalia.eptt.core.manager.CoreManager;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.core.voiceprivacy.KeyInvalidException;

import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * Implementation of an event queue which will serialize asynchronous asks.
 */
public final class EventQueue implements Runnable {
    /**
     * Unit of work run on the queue thread; enqueueTime is stamped by enqueue and read by run to
     * measure how long the event waited.
     */
    public static abstract class Event {
        long enqueueTime;

        public abstract void process();
    }

    public interface QueueListener {
        void onSlowEvent(long ms);

        void onError(int error_type, String e_msg);
    }

    /**
     * Moves a timer's expired callback onto the queue thread instead of the thread that detected
     * the expiry.
     */
    private static final class TimerEvent extends Event {
        private Util.Timer timer;

        TimerEvent(Util.Timer t) {
            timer = t;
        }

        @Override
        public final void process() {
            timer.expired();
        }
    }

    private final class TimerObserver implements Util.Observer {
        private EventQueue eventQueue;

        private TimerObserver() {
            eventQueue = EventQueue.this;
        }

        @Override
        public final void timerExpired(Util.Timer t) {
            Debug.debug1(8, "EQ: timerExpired: ", t);
            eventQueue.enqueue(new TimerEvent(t));
        }
    }

    /**
     * STARTUP until run begins, RUNNING while the loop serves events, DIED after an interrupt or
     * exception; nothing moves the state out of DIED.
     */
    private enum QueueState {
        STARTUP,
        RUNNING,
        DIED
    }

    private final Vector<Event> events = new Vector<>();
    private final TimerObserver observer = new TimerObserver();
    private final Util timeSource;

    private QueueListener listener = null;

    private QueueState state = QueueState.STARTUP;
    /**
     * Set just before process is called; enqueue and dumpState subtract it from the current time
     * to report how long the running event has taken.
     */
    private long currentStartMs;
    private Event currentEvent = null;

    private boolean testMode = false;

    public EventQueue(Util timeSource, boolean testMode) {
        this.timeSource = timeSource;
        // From here on, each timer expiry reported to the observer becomes a TimerEvent on this
        // queue.
        this.timeSource.registerObserver(observer);
        // Test mode is always off; the parameter is not used.
        this.testMode = false;
    }

    public final void setListener(CoreManager.TaskQueueErrorHandler listener) {
        // The handler is stored as a QueueListener; run calls it for slow events and fatal errors.
        this.listener = listener;
    }

    public final void enqueue(Event evt) {
        if (testMode) {
            evt.process();
        } else if (state == QueueState.DIED) {
            // Once the queue has died, incoming events are logged and discarded, never processed.
            Debug.debug0(1, "EQ: EventQueue died");
        } else {
            long duration;
            synchronized (events) {
                // The timestamp is taken under the same lock as the append.
                evt.enqueueTime = timeSource.getTimeMs();
                events.addElement(evt);
                events.notifyAll();
            }

            // Each enqueue also acts as a watchdog: with currentStartMs 5000 and now 6200,
            // duration is 1200, above 1000, so a log line names the stuck event.
            if (currentEvent != null &&
                    (duration = (timeSource.getTimeMs() - currentStartMs)) > 1000) {
                Debug.debug4(1, "EQ: current event ",
                        currentEvent,
                        " has been processing for ",
                        duration,
                        "ms");
            }
        }
    }

    /**
     * Empties the queue but keeps one start, provisioning-start or activate task; the parameter is
     * not read. If several are queued, the last one in queue order survives, e.g. [Start, X,
     * Activate] leaves [Activate].
     */
    public final void purgeQueue(boolean testMode) {
        Event keepMe = null;

        synchronized (events) {
            while (!events.isEmpty()) {
                Event firstEvent = events.firstElement();
                if (firstEvent instanceof CoreManager.StartTask ||
                        firstEvent instanceof CoreManager.ProvisionStartTask ||
                        firstEvent instanceof CoreManager.ActivateTask) {
                    keepMe = firstEvent;
                }
                events.remove(firstEvent);
            }
            if (keepMe != null) {
                events.addElement(keepMe);
                // Wakes run in case it is waiting on an empty queue.
                events.notifyAll();
            }
        }
    }

    /**
     * Checks the running event first, then the queued ones; unlike purgeQueue, ActivateTask does
     * not count.
     */
    public final boolean hasStartupEvent() {
        boolean result = false;
        synchronized (events) {
            if ((currentEvent instanceof CoreManager.StartTask) ||
                    (currentEvent instanceof CoreManager.ProvisionStartTask)) {
                Debug.debug0(8, "EQ: hasStartupEvent found currentEvent=" + currentEvent);
                result = true;
            } else {
                for (Event qEvent : events) {
                    if ((qEvent instanceof CoreManager.StartTask) ||
                            (qEvent instanceof CoreManager.ProvisionStartTask)) {
                        Debug.debug0(8, "EQ: hasStartupEvent found queue event=" + qEvent);
                        result = true;
                        break;
                    }
                }
            }
        }

        return result;
    }

    public final LinkedHashMap<String, String> dumpState() {
        LinkedHashMap<String, String> stateDump;
        synchronized (events) {
            int eventsSize = events.size();
            // Capacity covers the per-event entries plus the six fixed keys.
            stateDump = new LinkedHashMap<>(eventsSize + 6);
            stateDump.put("EventQueue", null);
            stateDump.put("State", String.valueOf(state));
            stateDump.put("TestMode", String.valueOf(testMode));

            stateDump.put("Current Event", (currentEvent != null) ? currentEvent.toString() : "None");
            stateDump.put("Current Proc Time",
                    (currentEvent != null) ? Long.toString(timeSource.getTimeMs() - currentStartMs) : "N/A");

            stateDump.put("QueueSize", Integer.toString(eventsSize));
            for (int i = 0; i < eventsSize; ++i) {
                Event evt = events.elementAt(i);
                stateDump.put("Event " + i, evt.toString());
            }
        }
        return stateDump;
    }

    @Override
    public final void run() {
        Event evt = null;
        Debug.debug0(8, "EQ: start");
        state = QueueState.RUNNING;
        try {
            while (state == QueueState.RUNNING) {
                // Wait until events exist.
                synchronized (events) {
                    // Rechecking in a loop covers wakeups while still empty; an interrupt sets
                    // DIED, which ends this loop and the outer one.
                    while (events.isEmpty() && (state == QueueState.RUNNING)) {
                        try {
                            events.wait();
                        } catch (InterruptedException e) {
                            Debug.debug1(1, "EQ: ", e.toString());
                            state = QueueState.DIED;
                        }
                    }
                }

                // service each event
                while (!events.isEmpty()) {
                    evt = null;
                    synchronized (events) {
                        // The vector is checked again under the lock because enqueue and
                        // purgeQueue change it from other threads.
                        if (events.isEmpty()) {
                            break;
                        }
                        evt = events.firstElement();
                        events.removeElement(evt);
                    }

                    long duration;
                    // Time spent waiting in the queue; above 1000 ms it is logged and passed to
                    // onSlowEvent before the event runs.
                    if ((duration = (timeSource.getTimeMs() - evt.enqueueTime)) > 1000) {
                        Debug.debug3(1, "EQ: took ", duration, " ms to call process on event ", evt);
                        listener.onSlowEvent(duration);
                    }

                    currentStartMs = timeSource.getTimeMs();
                    // currentEvent is non-null only while process runs, which is what
                    // hasStartupEvent and dumpState rely on.
                    currentEvent = evt;
                    evt.process();
                    currentEvent = null;

                    if ((duration = (timeSource.getTimeMs() - currentStartMs)) > 1000) {
                        Debug.debug3(1, "EQ: took ", duration, " ms to process event ", evt);
                    }
                }
            }
        } catch (KeyInvalidException kie) {
            String evtString = "";
            if (evt != null) {
                evtString = evt.toString();
            }
            Debug.debug3(1,
                    "EQ: run KIE: ",
                    kie.getMessage(),
                    " for ",
                    evtString);
            Debug.exception(kie);
            // KeyInvalidException is reported as error type 1 and any other exception as type 0;
            // in both cases the loop has ended and queued events are left unprocessed.
            state = QueueState.DIED;
            this.listener.onError(1, kie.getMessage());
        } catch (Exception e) {
            String evtString = "";
            if (evt != null) {
                evtString = evt.toString();
            }
            Debug.debug3(1,
                    "EQ: run E: ",
                    e.getMessage(),
                    " for ",
                    evtString);
            Debug.exception(e);
            state = QueueState.DIED;
            this.listener.onError(0, e.getMessage());
        }
        Debug.debug0(8, "EQ: Exiting");
    }
}
