/*
 * Forwards location lookups by user id or group id to the core LocationManager. Incoming location
 * data is kept in a single RealLocation, which is created lazily and registered with the app's
 * main object. That object is created at most once, on the first setLocation call made while the
 * app config enables location; later calls reuse it.
 */
package com.milalia.eptt.dispatchrci;

import com.milalia.eptt.rci.LocationManager2;
import com.milalia.eptt.rci.LocationObserver;
import com.milalia.eptt.core.api.LocationManager;
import com.milalia.eptt.core.common.LocationInfo;

public class RealRciLocationManager implements LocationManager2 {
    private final DispatchRciApp app;
    private final LocationManager locationManager;
    /**
     * Null until the first setLocation that finds location enabled in the config; once created it
     * is never cleared here.
     */
    private RealLocation location = null;

    public RealRciLocationManager(DispatchRciApp app, LocationManager _locationManager) {
        this.app = app;
        locationManager = _locationManager;
    }

    @Override
    public void setLocation(LocationInfo _location) {
        // the location object is only created when a location feature key (27 or 26) is enabled
        if (location == null && app.config != null && (app.config.featureKeys[27] || app.config.featureKeys[26])) {
            location = new RealLocation();
        }

        // When the config is absent or both keys are off and no location exists yet, the update is
        // dropped.
        if (location != null) {
            location.setLocation(_location);
        }

        // The same RealLocation is registered again on every update while app.main is present.
        if (app.main != null){
            if (location != null)
                app.main.registerLocation(location);
        }
    }

    @Override
    public void getLocationInformationByUserId(int[] userIds) {
        locationManager.getLocationInformationByUserId(userIds);
    }

    @Override
    public void getLocationInformationByGroupId(int groupId) {
        locationManager.getLocationInformationByGroupId(groupId);
    }

    @Override
    public void getLocationInformationByGroupId(int[] groupIds) {
        locationManager.getLocationInformationByGroupId(groupIds);
    }

    public void registerObserver(LocationObserver _observer) {
    }
}
