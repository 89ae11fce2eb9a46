package com.milalia.eptt.core.platform;

/**
 * Utility services, such as timers. 
 * 
 * Timers can be thought of as ONE-SHOT timers, meaning that they are NOT 
 * automatically rescheduled.  However, the shared Timer functions
 * allow for rescheduling by simply calling the corresponding schedule
 * function during a "fired" routine.
 * 
 *
 */
public interface Util {
	/**
	 * One-shot timer. The instance itself is what scheduleTimer, cancelTimer and isTimerRunning
	 * act on, so to reschedule, reuse the same object inside expired.
	 */
	public static abstract class Timer {
		protected String name = "Timer";
		
		/**
		 * Called when the timer expires.
		 */
		public abstract void expired();
		/**
		 * Log output shows only name. Subclasses should set name so their timers can be told apart
		 * from the default "Timer".
		 */
		public String toString() {
			return name;
		}
	}
	
	/**
	 * Client must implement this observer interface
	 * to get notifications of expired timers.
	 */
	public static interface Observer {
		/** Timer has expired. */
		public void timerExpired(Timer timer);
	}
	
	/**
	 * Registers to have the Timer Service
	 * send notifications for expired timers.
	 */
	public void registerObserver(Observer observer);
	
	/** Schedules the specified timer. 
	 *  NOTE: If the Timer is already in the queue,
	 *    it is first cancelled. 
	 *    This will return false only when there are no more available timer slots            */
	public boolean scheduleTimer(Timer timer, long delayInMs);

	/** 
	 * Cancels the specified timer.
	 */
    public void cancelTimer(Timer timer);

    /** 
     * Returns true if alarm has been scheduled and not yet expired.
     *
     *  NOTE:  This check will return false immediately after
     *  the timer has expired.  You can use this to check
     *  if you will be re-scheduling during a timer-expired routine.
     * @param timer
     * @return
     */
    public boolean isTimerRunning(Timer timer);
   
    /** 
     *  Returns the current time in milliseconds.  This is
     *  irrespective of calling base in case events are stored in a central location.    
     * @return
     */
    long getTimeMs();
    
	/**
	 * Base64 encodes the given data.
	 */
	public String base64Encode(byte[] input);
}
