package com.milalia.eptt.core.location;

import static com.milalia.eptt.core.transaction.WebServiceFixture.stub;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.milalia.eptt.core.api.LocationManager;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.NamedLocationInfo;
import com.milalia.eptt.core.platform.Location;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.core.signaling.SampleConfig;
import com.milalia.eptt.core.transaction.WebServiceFixture;
import com.milalia.eptt.jcommon.RealJsonParser;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Own location samples go to the location web service in bulk; fetched locations get their valid flags. */
class LocationManagerImplTest {
    private final List<NamedLocationInfo> results = new ArrayList<>();
    private String answer = "{\"success\":{\"version\":2}}";
    private final WebServiceFixture web = new WebServiceFixture(request -> answer);
    private LocationManagerImpl manager;

    @BeforeEach
    void setUp() {
        manager = new LocationManagerImpl(web.queue, web.network, new RealJsonParser(), web.voicePrivacy, web.processor);
        manager.registerObserver(stub(LocationManager.Observer.class, (m, a) -> {
            if (m.getName().equals("results")) {
                results.addAll(List.of((NamedLocationInfo[]) a[0]));
            }
            return null;
        }));
        manager.setBaseUrl("http://127.0.0.1:8880/locmanager.php");
        manager.setEnabled(true);
    }

    @Test
    void samplesFromTheDeviceAreUploadedWhenTheSessionGoesIdle() {
        Location.Observer[] device = new Location.Observer[1];
        LocationReporter reporter = new LocationReporter(stub(Util.class, (m, a) -> null));
        reporter.setLocationManager(manager);
        reporter.setEnabled(true);
        reporter.setOsDriven(true);
        reporter.setLocation(stub(Location.class, (m, a) -> m.getName().equals("registerObserver") ? device[0] = (Location.Observer) a[0] : null));
        reporter.setSampleConfig(new SampleConfig(true, 30, 5));
        device[0].locationUpdate(sample(100));
        device[0].locationUpdate(sample(200));

        reporter.onSessionIdle();
        web.drain();
        assertEquals(1, web.requests.size());
        String sent = web.requests.get(0);
        assertTrue(sent.contains("\"data\":{\"request\":\"bulkLocationUpload\",\"locations\":[{\"valid\":3,\"latitude\":100,"), sent);
        assertTrue(sent.contains("\"latitude\":200"), sent);
        assertTrue(results.isEmpty());
    }

    @Test
    void fetchedLocationsAreValidOnlyForKnownValues() {
        answer = "{\"success\":{\"version\":2,\"results\":[{\"userId\":5,\"username\":\"alice\",\"latitude\":2147483647,"
                + "\"longitude\":-1000,\"altitude\":32767,\"heading\":90,\"speed\":40000,\"accuracy\":12}]}}";
        manager.getLocationInformationByUserId(new int[]{5});
        web.drain();
        assertTrue(web.requests.get(0).contains("\"data\":{\"request\":\"getLocation\",\"uids\":[5]}"), web.requests.get(0));
        assertEquals(1, results.size());
        assertEquals("alice", results.get(0).username);
        assertEquals(LocationInfo.IS_VALID_LONGITUDE | LocationInfo.IS_VALID_HEADING | LocationInfo.IS_VALID_ACCURACY,
                results.get(0).valid);
    }

    private static LocationInfo sample(int latitude) {
        LocationInfo info = new LocationInfo();
        info.valid = LocationInfo.IS_VALID_LATITUDE | LocationInfo.IS_VALID_LONGITUDE;
        info.latitude = latitude;
        info.longitude = 50;
        return info;
    }
}
