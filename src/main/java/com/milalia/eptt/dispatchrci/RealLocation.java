/*
 * Holds whatever location was last given to setLocation and returns it on request, null until one
 * is set; it does no tracking of its own, so the tracking calls always return false.
 */
package com.milalia.eptt.dispatchrci;

import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.platform.Location;

public class RealLocation implements Location {
    private LocationInfo currentLocation = null;

    public void setLocation(LocationInfo location) {
        this.currentLocation = location;
    }

    @Override
    public boolean updateCurrentLocation() {
        return true;
    }

    @Override
    public LocationInfo getCurrentLocation(boolean longRange) {
        return currentLocation;
    }

    @Override
    public void registerObserver(Observer observer) {
    }


    @Override
    public boolean startTracking(int interval) {
        return false;
    }

    @Override
    public boolean stopTracking() {
        return false;
    }
}
