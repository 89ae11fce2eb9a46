package com.milalia.eptt.core.platform;

import com.milalia.eptt.core.common.LocationInfo;

/**
 * Units differ between members. The pre-timeout is in milliseconds (20000 = 20 s), while the
 * storage time (120 = 2 min) and the tracking period are in seconds.
 */
public interface Location {
	
	/**
	 * locationUpdate may receive null. Observers must treat null as location lost, not skip it.
	 */
	public static interface Observer {
		/**
		 * Notification of available location information.
		 * This may be null to indicate that location information has become
		 * unavailable. 
		 */
		public void locationUpdate(LocationInfo info);
	}
	
	/** Stock amount of time for prelocation timeout, in ms. */
	public static final int LOCATION_UPDATING_PRE_TIMEOUT = 20000;
	/**
	 * Amount of time to keep tracking information, in seconds.
	 * This should generally be longer than the location server's 
	 * expire timer.
	 */
	public static final int LOCATION_TRACKER_STORAGE_TIME = 120;
	
	/** Registers an observer of location updates. */
	public void registerObserver(Observer observer);
	
	/**
	 * Updates and gets the current location. A platform may choose to
	 * do nothing with this call.
	 * @return
	 */
	public boolean updateCurrentLocation();
	
	/** Reports availability of location information for client side use. 
	 *  This can also be used to update location information on the server. 
	 */
	public LocationInfo getCurrentLocation(boolean trackLocation);
	
	/**
	 * Starts tracking location.  A location tracker will
	 * typically be running during an outbound emergency.
	 * If the Location lib already has a tracking update, this call is ignored and it returns with
	 * success.
	 * 
	 * @param period location update period in seconds.
	 * @return
	 */
	public boolean startTracking(int period);
	
	/**
	 * Stop tracking location.
	 * @return
	 */
	public boolean stopTracking();

}
