package com.milalia.eptt.core.eventqueue;

import com.milalia.eptt.core.impl.CoreMain.StartCoreTask;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.core.voiceprivacy.KeyInvalidException;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

/*******************************************************************************
 * EventQueue
 *
 * Simple java thread to process events in FIFO order
 * on one thread.
 *******************************************************************************/

public final class EventQueue implements Runnable {
	public interface EventQueueListener {
		void onFatalError(int exceptionType, String exceptionToStr);
		void onSlowEvent(long totalProcessingTimeMs);
	}

	private EventQueueListener listener = null;
	
	// this is where all our incoming work to process goes
	private final Vector<Event2> events = new Vector<Event2>();
	enum EventQueueState
	{
		STARTUP,
		RUNNING,
		DIED
	}

	private volatile EventQueueState state = EventQueueState.STARTUP;

	public static abstract class Event2
	{
		public abstract void process();

		/**
		 * Set when the event is posted; the gap to processing start is the queue delay.
		 */
		long timestampMs; // time ms at which event was received
	}

	static final class TimerEvent extends Event2
	{
		private Util.Timer timer;

		TimerEvent(Util.Timer timer)
		{
			this.timer = timer;
		}

		@Override
		public final void process()
		{
			timer.expired();
		}
	}
	
	final class TimerObserver implements Util.Observer
	{
		private EventQueue owner;

		private TimerObserver()
		{
			owner = EventQueue.this;
		}

		@Override
		public final void timerExpired(final Util.Timer timer)
		{
			// hand the expired timer over to the queue thread instead of running it here
			Debug.debug1(8, "EQ: timerExpired: ", timer);
			// Expired timers are posted so that expired() runs on the queue thread, in order with
			// the other events.
			owner.postEvent(new TimerEvent(timer));
		}
	}

	private final TimerObserver timerObserver = new TimerObserver();
	private final Util util; // interface to threads and timer
	private boolean testMode = false; // events should not be enqueued in test mode

	// only used for debugging
	private Event2 currentEvent = null;
	private long eventStartTimeMs;

	public EventQueue(Util util, boolean testMode)
	{
		this.util = util;
		util.registerObserver(timerObserver);
		this.testMode = testMode;
	}

	public final void setListener(EventQueueListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Posts an event to be processed on the queue thread
	 * 
	 * @param event2
	 */
    public final void postEvent(Event2 event2)
    {
		// Runs synchronously on the caller's thread with no timestamp.
		if (testMode)
		{
			// don't queue events in test mode, process them immediately
			event2.process();
			return;
		}

		// Events posted after the queue has died are dropped with only a log line.
		if (state == EventQueueState.DIED)
		{
			Debug.debug0(1, "EQ: EventQueue died");
			return;
		}

		// lock the event queue
		synchronized (events)        
		{
			// add the event timestamp for tracking and add the event
			event2.timestampMs = util.getTimeMs();
			events.addElement(event2);
			events.notifyAll(); // so our thread can process it
		}

		// warn if the current event has been processing for too long
		if (currentEvent != null)
		{
			long delta = util.getTimeMs() - eventStartTimeMs;
			// Logging only: events running longer than 1000 ms are reported from the posting
			// thread.
			if (delta > 1000)
			{
				Debug.debug4(1, 
							 "EQ: current event ", currentEvent, " has been processing for ", delta, "ms");
			}
		}
    }

	public final void flushEvents(boolean abort)
	{
		synchronized (events)
		{
			Event2 startupEvent = null;

			// Drops every queued event except a StartCoreTask. If several are queued, only the
			// last one is kept.
			while (!events.isEmpty())
			{
				Event2 event = events.firstElement();
				if (event instanceof StartCoreTask)
				{
					startupEvent = event;
				}

				events.remove(event);
			}

			if (startupEvent != null)
			{
				// keep the startup event queued
				events.addElement(startupEvent);
				events.notifyAll();
			}
		}
	}
		
	public final boolean hasStartupEvent()
	{
		synchronized (events)
		{
			// The event being processed has already left the queue, so it is checked separately.
			if (currentEvent instanceof StartCoreTask)
			{
				Debug.debug0(8, "EQ: found StartupEvent in currentEvent");
				return true;
			}

			for (Event2 event : events)
			{
				if (event instanceof StartCoreTask)
				{
					Debug.debug0(8, "EQ: found StartupEvent in queue");
					return true;
				}
			}
		}

		return false;
	}

	public final LinkedHashMap<String, String> getDebugState()
	{
		LinkedHashMap<String, String> h = null;
		synchronized (events) // lock the queue
		{
			int queueSize = events.size();
			// Six fixed entries plus one per queued event.
			h = new LinkedHashMap<String, String>(queueSize + 6);
			h.put("EventQueue", null);
			h.put("State", String.valueOf(state));
			h.put("TestMode", String.valueOf(testMode));
			h.put("Current Event", (currentEvent != null ? currentEvent.toString() : "None"));
			h.put("Current Proc Time", (currentEvent != null ? Long.toString(util.getTimeMs() - eventStartTimeMs) : "N/A"));
			h.put("QueueSize", Integer.toString(queueSize));
			for (int idx = 0; idx < queueSize; ++idx)
			{
				h.put("Event " + idx, events.elementAt(idx).toString());
			}
		}
		return h;
	}

	/**
	 * Main loop for processing events in the queue
	 * Asynchronously run a job someone posted onto our queue
	 */
    @Override
    public final void run() 
    {
        Event2 event = null;

        Debug.debug0(8, "EQ: start");
        state = EventQueueState.RUNNING;

        try
        {
        	while (state == EventQueueState.RUNNING)
        	{
				synchronized (events)
				{
					// The loop re-checks after each wakeup. An interrupt sets DIED, which ends
					// both this wait and the outer loop.
					while (events.isEmpty() && state == EventQueueState.RUNNING)
					{
						// wait until we are told of an event
						try
						{
							events.wait();
						}
						catch (InterruptedException ex)
						{
							Debug.debug1(1, "EQ: ", ex.toString());
							state = EventQueueState.DIED;
						}
					}
				}

				// we should have at least one event 
				while (!events.isEmpty())
				{
					// grab the next event to process
					event = null;

					synchronized (events)
					{
						if (events.isEmpty())
						{
							break;
						}
						event = events.firstElement();
						// Removed before processing, so a running event is visible only through
						// currentEvent.
						events.removeElement(event);
					}

					long delta = util.getTimeMs() - event.timestampMs;
					// This delta is time spent waiting in the queue, not processing time. Over
					// 1000 ms is reported to the listener.
					if (delta > 1000)
					{
						Debug.debug3(1, "EQ: took ", delta, " ms to call process on event ", event); 
						listener.onSlowEvent(delta);
					}

					// execute the event
					eventStartTimeMs = util.getTimeMs();
					currentEvent = event;
					event.process();
					// Skipped if process throws, and the exception then ends the loop.
					currentEvent = null;

					// post-event statistics' handling
					delta = util.getTimeMs() - eventStartTimeMs;
					if (delta > 1000)
					{
						Debug.debug3(1, "EQ: took ", delta, " ms to process event ", event);
					}
				}
			}
		}
		catch(KeyInvalidException ex)
		{
			// We reached a key invalid exception; report it as fatal.
			String eventStr = "";
			if (event != null)
			{
				eventStr = event.toString();
			}
			Debug.debug3(1, "EQ: run KIE: ", ex.toString(), " for ", eventStr);
			ex.printStackTrace();
			// Any exception from an event ends the thread. DIED makes postEvent drop later events.
			// KeyInvalidException is reported with type 1, anything else with 0.
			state = EventQueueState.DIED;
			listener.onFatalError(1, ex.toString());
		}
		catch(Exception ex)
		{
			// Catch any exception thrown that isn't KIE.
			String eventStr = "";
			if (event != null)
			{
				eventStr = event.toString();
			}
			Debug.debug3(1, "EQ: run E: ", ex.toString(), " for ", eventStr);
			Debug.exception(ex);
			state = EventQueueState.DIED;
			listener.onFatalError(0, ex.toString());
		}
		
		Debug.debug0(8, "EQ: Exiting");
	}
}
