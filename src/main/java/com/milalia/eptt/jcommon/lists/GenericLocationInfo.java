/*
 * Attaches a numeric user id and a username to a copy of another location's eight fields, for
 * users identified by those two values.
 */
package com.milalia.eptt.jcommon.lists;

import com.milalia.eptt.core.common.LocationInfo;

public class GenericLocationInfo extends LocationInfo {
    public int uid;
    public String username;

    public GenericLocationInfo(int uid, String username, LocationInfo loc) {
        this.uid = uid;
        this.username = username;

        // With a null loc, only uid and username are set, and the location fields stay as
        // LocationInfo initializes them.
        if (loc != null) {
            valid       = loc.valid;
            latitude    = loc.latitude;
            longitude   = loc.longitude;
            altitude    = loc.altitude;
            heading     = loc.heading;
            speed       = loc.speed;
            accuracy    = loc.accuracy;
            timestamp   = loc.timestamp;
        }
    }
}
