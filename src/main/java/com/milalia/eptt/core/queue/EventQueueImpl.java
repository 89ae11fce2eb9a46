package com.milalia.eptt.core.queue;

import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.EventQueue;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.core.session.CoreMain.ActivateEvent;
import com.milalia.eptt.core.session.CoreMain.StartEvent;
import com.milalia.eptt.core.session.CoreMain.StartProvisionEvent;
import com.milalia.eptt.core.voiceprivacy.KeyInvalidException;

import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Vector;

public final class EventQueueImpl implements EventQueue, Runnable {
	private Observer observer = null;
	private final Vector queue = new Vector();
	
	private enum State {
		STARTUP,
		RUNNING,
		DIED,
	};
	private State state = State.STARTUP;	// State: started - need to tell queue to start
	
	private final TimerObserver timerObserver = new TimerObserver();
	private boolean testMode = false;		// test mode - process events synchronously in enqueue
	private final Util util;
	private EventQueue.Event currentEvent = null;	// Current event we're processing, or null.
	private long currentEventStartTime;	// If currentEvent != null, use this to mark when we started processing it.
	
	
	// Create the event queue.
	public EventQueueImpl(final Util util, final boolean startThread) {
		this.util = util;				// get the platform's Util instance
		// Timer expiries come back through timerObserver as TimerEvents.
		util.registerObserver(timerObserver);
		testMode = false;
	}
	
	public final void registerObserver(final Observer observer) {
		this.observer = observer;
	}
	
	// Enqueue event onto the queue and notify into runloop.
	public final void enqueue(final Event event) {
		if (testMode) {
			// When we're unit testing, make sure events process
			// synchronously.
			event.process();
			return;
		}
		
		if (state == State.DIED) {
			Debug.debug0(1, "EQ: EventQueue died");
			return;
		}
		
		synchronized(queue) {
			// The enqueue timestamp is what run() uses to measure queueing delay.
			event.enqueueTimestamp = util.getTimeMs();
			// Append to end of queue
			queue.addElement(event);
			// Wake the queue
			queue.notifyAll();
		}
		// This warns from the caller's side when the queue thread has spent over 1000 ms on one
		// event.
		if (currentEvent != null) {
			final long elapsedTimeMs = util.getTimeMs() - currentEventStartTime;
			if (elapsedTimeMs > 1000) {
				Debug.debug4(1, "EQ: current event ",currentEvent," has been processing for ",elapsedTimeMs,"ms");
			}
		}
	}

	// Clear anything currently on the queue.
	//@param keepLastStartup if true preserve the last startup event on the queue
	public final void clearQueue(final boolean keepLastStartup) {
		EventQueue.Event startupEvent = null;
		synchronized(queue) {
			while (!queue.isEmpty()) {
				EventQueue.Event tevent = (EventQueue.Event) queue.firstElement();
				// The scan runs front to back, so the last startup event wins: [Start, X,
				// Activate] keeps only Activate.
				if (tevent instanceof StartEvent ||
					tevent instanceof StartProvisionEvent ||
					tevent instanceof ActivateEvent) {
					startupEvent = tevent;
				}
				queue.remove(tevent);
			}
			// Let's put back start or activate so stack can restart properly.
			if (keepLastStartup && startupEvent != null) {
				// The notify wakes run() so the kept startup event is processed.
				queue.addElement(startupEvent);
				// Wake the queue
				queue.notifyAll();
			}
		}
	}
	
	public final boolean hasStartupEvent() {
		synchronized(queue) {
			// Unlike clearQueue(), an ActivateEvent is not counted as a startup event here.
			if (currentEvent instanceof StartEvent ||
				currentEvent instanceof StartProvisionEvent) {
				Debug.debug0(8, "EQ: hasStartupEvent found currentEvent="+currentEvent);
				return true;
			}
			Enumeration e = queue.elements();
			Event tevent;
			while (e.hasMoreElements()) {
				tevent = (Event) e.nextElement();
				if (tevent instanceof StartEvent ||
					tevent instanceof StartProvisionEvent) {
					Debug.debug0(8, "EQ: hasStartupEvent found queue event="+tevent);
					return true;
				}
			}
		}
		return false;
	}
	
	public final LinkedHashMap getDebugInfo() {
		synchronized(queue) {
			final int size = queue.size();
			// There are six fixed entries plus one per queued event.
			final LinkedHashMap drets = new LinkedHashMap(size+6);	// detailed info
			drets.put("EventQueue",null);
			drets.put("State", String.valueOf(state));
			drets.put("TestMode", String.valueOf(testMode));
			drets.put("Current Event", currentEvent!=null ? currentEvent.toString() : "None");
			drets.put("Current Proc Time", currentEvent!=null ? Long.toString(util.getTimeMs() - currentEventStartTime) : "N/A");
			drets.put("QueueSize",Integer.toString(size));
			for (int i=0; i<size; ++i) {
				final Object tevent = queue.elementAt(i);
				drets.put("Event "+i,tevent.toString());
			}
			return drets;
		}
	}
	
	public final void run() {
		EventQueue.Event event = null;
		// Process items until we die
		Debug.debug0(8, "EQ: start");
		state = State.RUNNING;
		try {
			while (state == State.RUNNING) {
				while (state == State.RUNNING && queue.isEmpty()) {
					// Block while waiting for something to process
					synchronized(queue) {
						// We gotta check again while holding the
						// lock to make sure a notify isn't inbetween
						while (state == State.RUNNING && queue.isEmpty()) {
							try {
								queue.wait();
							} catch (final InterruptedException ie) {
								Debug.debug1(1, "EQ: ", ie.toString());
								state = State.DIED;
							}
						}
					}
				}
				// Leaving the wait loop with an empty queue is only possible once state has left
				// RUNNING.
				if (queue.isEmpty()) {	// empty implies state is Die
					break;
				} else {  // it's not empty cause we got a notify for it
					while (!queue.isEmpty()) {	// drain everything that is queued
						// There is something there so process it.
						event = null;
						// Only the removal is locked; process() runs outside the lock so enqueue()
						// on other threads is never blocked by a slow event.
						synchronized(queue) {
							if (queue.isEmpty()) {
								break;
							}
							event = (EventQueue.Event) queue.firstElement();
							queue.removeElement(event);
						}
						// This measures the wait between enqueue and dequeue; over 1000 ms the
						// observer is told before the event runs.
						long elapsedTimeMs = util.getTimeMs() - event.enqueueTimestamp;
						if (elapsedTimeMs  > 1000) {
							Debug.debug3(1, "EQ: took ",elapsedTimeMs ," ms to call process on event ",event);
							observer.processingDelayExceeded(elapsedTimeMs);
						}
						// currentEvent is set only for the duration of process(), so enqueue() and
						// hasStartupEvent() can see the event in progress.
						currentEventStartTime = util.getTimeMs();
						currentEvent = event;
						event.process(); // dispatch the event
						currentEvent = null;
						elapsedTimeMs  = util.getTimeMs() - currentEventStartTime;
						if (elapsedTimeMs > 1000) {
							Debug.debug3(1, "EQ: took ",elapsedTimeMs ," ms to process event ",event);
						}
					}
				}
			}
		} catch (final KeyInvalidException kie) {
			// The event is still null if the failure happens before the first dequeue.
			String stmp = "";
			if (event != null) stmp = event.toString();
			Debug.debug3(1, "EQ: run KIE: ", kie.getMessage(), " for ", stmp);
			Debug.exception(kie);
			// Any exception escaping process() ends the run loop; once DIED, enqueue() drops every
			// later event.
			state = State.DIED;
			// error code 1: invalid key
			observer.error(Observer.Error.ERROR_SECURITY_EXCEPTION, kie.getMessage());
		} catch (final Exception e) {
			String stmp = "";
			if (event != null) stmp = event.toString();
			Debug.debug3(1, "EQ: run E: ", e.getMessage(), " for ", stmp);
			Debug.exception(e);
			state = State.DIED;
			// error code 0: internal error
			observer.error(Observer.Error.ERROR_EXCEPTION, e.getMessage());
		}
		Debug.debug0(8, "EQ: Exiting");
	}
	
	private final class TimerObserver implements Util.Observer {
		private EventQueueImpl eventQueue;
		
		private TimerObserver() {
			eventQueue = EventQueueImpl.this;
		}
		
		/**
		 * The expiry is queued so that timer.expired() runs on the queue thread, in order with
		 * other events, not in this callback.
		 */
		public final void timerExpired(final Util.Timer timer) {
			Debug.debug1(8, "EQ: timerExpired: ", timer);
			eventQueue.enqueue(new TimerEvent(timer));
		}
	}
	
	private static final class TimerEvent extends Event {
		private Util.Timer timer;
		
		TimerEvent(final Util.Timer timer) {
			this.timer = timer;
		}
	
		public final void process() {
			timer.expired();
		}
	}
}
