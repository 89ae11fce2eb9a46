package com.milalia.eptt.desktop.app;

import com.milalia.eptt.core.api.LocationManager;
import com.milalia.eptt.core.common.NamedLocationInfo;

import javax.swing.SwingUtilities;

// This interface receives location info from the MM and passes it back to the application
// on the AWT thread.

public class LocationManagerObserver implements LocationManager.Observer
{
	private LocationManager.Observer observer;

	public LocationManagerObserver(LocationManager.Observer observer) {
		this.observer = observer;
	}

	public void error(int error, String parameter)
	{
		// TODO: This is a stub.
	}

	public void results(final NamedLocationInfo[] locations)
	{
		// Queues delivery on the AWT event thread and returns at once. The array reference is
		// captured, so changes to it before delivery are seen by the wrapped observer.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				observer.results(locations);
			}
		});
	}
}
