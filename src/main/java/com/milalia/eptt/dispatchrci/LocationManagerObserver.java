package com.milalia.eptt.dispatchrci;

import com.milalia.eptt.notify.LocationEventForwarder;
import com.milalia.eptt.core.api.LocationManager;
import com.milalia.eptt.core.common.NamedLocationInfo;

/**
 * This class receives location manager updates from lower layer and forwards them to the RCI server's observer.
 */
public final class LocationManagerObserver implements LocationManager.Observer {

    private LocationEventForwarder rciObserver;

    public LocationManagerObserver(DispatchRciApp app) {
        this.rciObserver = app.rcServer.getLocationEventForwarder();
    }

    @Override
    public final void error(int result, String msg) {
        rciObserver.error(result, msg);
    }

    @Override
    public final void results(NamedLocationInfo[] infos) {
        rciObserver.results(infos);
    }

}
