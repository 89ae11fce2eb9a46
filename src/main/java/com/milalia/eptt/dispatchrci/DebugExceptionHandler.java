package com.milalia.eptt.dispatchrci;

import com.milalia.eptt.core.platform.Debug;

/**
 * provides Debug of exceptions that fall through all basic exception handling
 *
 */
public class DebugExceptionHandler implements Thread.UncaughtExceptionHandler {
	/**
	 * Static, so one observer is shared by every handler instance; setting another replaces it and
	 * null removes it.
	 */
	private static Observer observer = null;
	/**
	 * Optional observer interface
	 *
	 */
	public interface Observer {
		void crash(Thread t, Throwable e);
	}

	/**
	 * Optional observer that may be added by main to be notified of unhandled exceptions
	 * @param observer to add
	 */
	public static void setObserver(Observer observer) {
		DebugExceptionHandler.observer = observer;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		Debug.debug1(16, "DEH: Uncaught Exception in thread=", t.toString());
		Debug.exception(e);
		if (observer != null) {
			observer.crash(t, e);
		}
	}
}
