package com.milalia.eptt.core.platform;

import java.util.LinkedHashMap;

/**
 * Runs queued events in the order they are enqueued. Registered observers receive delay and error
 * reports.
 */
public interface EventQueue {
    abstract class Event {
        // Time at which the event was queued.
        //
        public long enqueueTimestamp;

        // Processes the event.
        //
        public abstract void process();
    }

    /**
     * Observers receive processingDelayExceeded and error callbacks.
     */
    void registerObserver(Observer observer);

    // Add e to the eventQueue.
    // Events will be processed in the order they are enqueued.
    //
    void enqueue(Event e);

    // Clears event queue.
    //
    // Caller must ensure that no more events can be queued prior to calling clearQueue with shutdown==true.
    //
    // If shutdown==true, no observer notifications will be sent.
    //
    void clearQueue(boolean shutdown);

    // Returns true if a StartupEvent is in the queue.
    //
    boolean hasStartupEvent();

    // Returns debug information about the queue.
    LinkedHashMap getDebugInfo();

    interface Observer {
        /**
         * Codes passed as the code argument of Observer.error.
         */
        final class Error {
            public static final int ERROR_EXCEPTION = 0;
            public static final int ERROR_SECURITY_EXCEPTION = 1;
        }

        // Reports that event processing was delayed by the given amount.
        // Must be lightweight and non-blocking.
        //
        void processingDelayExceeded(long delay);

        void error(int code, String message);
    }
}
