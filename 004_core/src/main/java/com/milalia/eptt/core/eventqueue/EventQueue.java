package com.milalia.eptt.core.eventqueue;

import com.milalia.eptt.core.main.CoreMain;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.core.voiceprivacy.KeyInvalidException;

import java.util.Vector;

/**
 * Event queue for the core.
 *
 * Events are queued from other parts of the core and processed one at a
 * time on the queue thread, so event processing needs no external
 * synchronization.
 * 
 */
public final class EventQueue implements Runnable {
	/**
	 * Notify listeners when the event queue encounters an uncaught exception
	 * or a slow event.
	 */
	public interface Observer {

		final class Error {
			public static final int ERROR_EXCEPTION = 0;
			public static final int ERROR_SECURITY_EXCEPTION = 1;
		}

		/**
		 * Signal an error in Event queue execution.
		 * 
		 * @param error
		 *            one of Error.XXX values
		 * @param errorString
		 *            string with additional information about the error
		 */
		void error(int error, String errorString);
		/**
		 * An event on the queue exceeded the max time limit for processing
		 *
		 * @param delay
		 *            time in ms the event waited on the queue
		 */
		void processingDelayExceeded(long delay);
	}

	/**
	 * Observer for this class.
	 */
	private Observer observer = null;

	/**
	 * Util class for scheduling events in the event queue.
	 */
	private Util util;

	/**
	 * Event base class. Implemented by other parts of the core.
	 */
	public static abstract class Event {

		public long enqueueTimestamp;

		/**
		 * Process this event
		 */
		public abstract void process();
	}

	/**
	 * This class is used to fire event timers for expired timers
	 *
	 */
	private final class TimerEvent extends Event {
		Util.Timer timer;

		public TimerEvent(Util.Timer timer) {
			this.timer = timer;
		}

		@Override
		public void process() {
			timer.expired();
		}
	}

	/**
	 * Util observer that enqueues a timer event when a timer expires.
	 *
	 */
	private final class UtilObserver implements Util.Observer {
		/*
		 * Schedule a timer event when the timer expires. Internal use only.
		 */
		public void timerExpired(Util.Timer timer) {
			Debug.debug1(8, "EQ: timerExpired: ", timer);
			enqueue(new TimerEvent(timer));
		}
	}

	/**
	 * Run state of this EQ.
	 */
	private enum State {
		STARTUP, RUNNING, DIED;
	}

	/**
	 * Current run state of this EQ.
	 */
	private State state = State.STARTUP;

	/**
	 * Observer for this EQ.
	 */
	private UtilObserver utilObserver = new UtilObserver();

	/**
	 * The queue of events.
	 */
	private Vector<Event> queue = new Vector<Event>();

	/**
	 * When test mode, stack is not running normally. Use this to force
	 * blocking behavior so that event results will be ready by time
	 * operation returns
	 */
	private boolean testMode = false;

	public EventQueue(Util util) {
		this.util = util;
		// Timer expiries go through enqueue, so Timer.expired runs like any other event on the
		// queue thread.
		util.registerObserver(utilObserver);
	}

	public EventQueue(Util util, boolean testMode) {
		this.util = util;
		util.registerObserver(utilObserver);
		this.testMode = testMode;
	}

	public void registerObserver(Observer observer) {
		// A single observer is kept and replaced on each call. It must be set before run, because
		// delay and error reports call it without a null check.
		this.observer = observer;
	}

	/**
	 * Add the requested event to the event queue. All event processing is
	 * handled internally by the class. The notification of processing failure
	 * is also handled internally.
	 * 
	 * @param event
	 *            the event to queue
	 */
	public void enqueue(Event event) {
		if (testMode) {
			// Test mode runs the event at once on the caller's thread, skipping the DIED check and
			// the timestamp, so results are ready when enqueue returns.
			event.process();
		} else {
			// Once the queue thread has died, new events are dropped and only logged.
			if (state == State.DIED) {
				Debug.debug0(1, "EQ: EventQueue died");
			} else {
				// add the event to the queue and notify any
				// waiting readers
				synchronized (queue) {
					event.enqueueTimestamp = util.getTimeMs();
					queue.addElement(event);
					queue.notifyAll();
				}
			}
		}
	}

	/**
	 * Clear the event queue of all events and optionally keep the startup
	 * event.
	 * 
	 * @param leaveStartup
	 *            leave the startupEvent on the queue.
	 */
	public void clearQueue(boolean leaveStartup) {
		CoreMain.StartupEvent startupEvent = null;

		// clear the event queue
		synchronized (queue) {
			Event e;
			while (!queue.isEmpty()) {
				e = queue.firstElement();
				// try and get a startup event reference
				if (e instanceof CoreMain.StartupEvent) {
					startupEvent = (CoreMain.StartupEvent) e;
				}
				queue.remove(e);
			}
			// enqueue a startupEvent
			if (leaveStartup && startupEvent != null) {
				// Only the last StartupEvent found is kept, and it is re-added alone.
				queue.addElement(startupEvent);
				// notify any waiting threads
				queue.notifyAll();
			}
		}
	}

	/**
	 * Get the debugging information for this EQ.
	 * 
	 * @return the debugging information for this EQ.
	 */
	public String[][] getDebugInfo() {
		Object[] events = queue.toArray();
		int size = events.length;
		String[][] info = new String[4 + size][2];
		info[0][0] = "EventQueue";
		info[0][1] = null;
		info[1][0] = "State";
		info[1][1] = "" + state;
		info[2][0] = "TestMode";
		info[2][1] = (testMode) ? "true" : "false";
		info[3][0] = "QueueSize";
		info[3][1] = Integer.toString(size);
		for (int i = 0; i < size; i++) {
			Event e = (Event) events[i];
			info[4 + i][0] = "Event " + i;
			info[4 + i][1] = e.toString();
		}
		return info;
	}

	/**
	 * Maximum time in ms an event may wait on the queue before the observer
	 * is notified.
	 */
	private static final long PROCESS_DELAY_MAX = 1000;

	/**
	 * Main event queue thread. Will continue until the queue emits an exception.
	 */
	public void run() {
		Event e = null;
		Debug.debug0(8, "EQ: start");
		state = State.RUNNING;
		try  {
			while (state == State.RUNNING) {
				// wait for events to arrive
				synchronized (queue) {
					while (queue.isEmpty() && state == State.RUNNING) {
						try {
							// wait releases the queue lock so enqueue can add events and notify.
							queue.wait();
						} catch (InterruptedException ex) {
							// An interrupt also marks the queue DIED, so the outer loop exits
							// without running what is left.
							Debug.debug1(1, "EQ: ", ex.toString());
							// queue interrupted (huh?) exit
							state = State.DIED;
						}
					}
				}
				// service all the events in the queue
				while (!queue.isEmpty()) {
					// get the next entry on the queue
					e = null;
					synchronized (queue) {
						if (queue.isEmpty()) {
							break;
						}
						// get the object at the top of the queue
						e = queue.firstElement();
						// Now remove what we pulled off the queue
						// Note: there is an inherent assumption that all
						// adds go to the tail of the queue and all
						// removes come from the head.. This should probably
						// be enforced though...
						queue.removeElement(e);
					}

					// This measures time spent waiting, not processing: an event enqueued at 5000
					// and taken at 6200 gives 1200, above 1000, so the observer is told, and the
					// event still runs.
					long delay = util.getTimeMs() - e.enqueueTimestamp;
					if (delay > PROCESS_DELAY_MAX) {
						Debug.debug3(1, "EQ: took ", delay, " ms to call process on event ", e);
						observer.processingDelayExceeded(delay);
					}
					// now we can process the element we got off the queue
					e.process();

				}
			}
		} catch (KeyInvalidException kie) {
			// Any exception from an event ends the loop for good: the state becomes DIED and later
			// enqueues are dropped. Key failures get ERROR_SECURITY_EXCEPTION, all others
			// ERROR_EXCEPTION.
			String es = "";
			if (e != null) {
				es = e.toString();
			}
			Debug.debug3(1, "EQ: run KIE: ", kie.toString(), " for ", es);
			kie.printStackTrace();
			state = State.DIED;
			observer.error(Observer.Error.ERROR_SECURITY_EXCEPTION, kie.toString());
		} catch (Exception ex) {
			String es = "";
			if (e != null) {
				es = e.toString();
			}
			Debug.debug3(1, "EQ: run E: ", ex.toString(), " for ", es);
			Debug.exception(ex);
			state = State.DIED;
			observer.error(Observer.Error.ERROR_EXCEPTION, ex.toString());
		}
		Debug.debug0(8, "EQ: Exiting");
	}

} // end class
