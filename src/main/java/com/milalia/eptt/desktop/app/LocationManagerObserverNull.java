package com.milalia.eptt.desktop.app;

import com.milalia.eptt.core.api.LocationManager;
import com.milalia.eptt.core.common.NamedLocationInfo;

// This interface receives location info from the MM and discards it.

public class LocationManagerObserverNull implements LocationManager.Observer
{

	/**
	 * Every callback returns without action, so location results and errors are dropped.
	 */
	public LocationManagerObserverNull() {
	}

	public void error(int error, String parameter)
	{
	}

	public void results(final NamedLocationInfo[] locations)
	{
	}
}
