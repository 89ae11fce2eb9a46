/*
 * Holds one immutable signal-strength sample (time, network type, strength) with an optional
 * fixed-point location, and writes it as a single debug event line. The copy constructor lets a
 * stored sample take a newer location while keeping its own measurement.
 */
package com.milalia.eptt.core.common;

import com.milalia.eptt.core.platform.Debug;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SignalStrengthReport {
    public final long timestamp;
    public final int networkType;
    public final int signalStrength;

    /**
     * Bit mask tested against LocationInfo.IS_VALID_LATITUDE and IS_VALID_LONGITUDE; 0 means no
     * usable location.
     */
    public final int valid;
    public final int latitude;
    public final int longitude;

    private static final SimpleDateFormat ssDateFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
    private static final int LOCATION_SCALE = 1000000;  // latitude/longitude are fixed-point values with this scale

    public SignalStrengthReport(long time, int networkType, int signalStrength, LocationInfo locationInfo) {

        this.timestamp = time;
        this.networkType = networkType;
        this.signalStrength = signalStrength;

        // A null location leaves valid at 0, so outputEvent prints no location.
        if (locationInfo != null) {
            this.valid = locationInfo.valid;
            this.latitude = locationInfo.latitude;
            this.longitude = locationInfo.longitude;
        } else {
            this.valid = 0;
            this.latitude = 0;
            this.longitude = 0;
        }
    }

    public SignalStrengthReport(SignalStrengthReport signalStrengthReport, LocationInfo locationInfo) {
        this.timestamp = signalStrengthReport.timestamp;
        this.networkType = signalStrengthReport.networkType;
        this.signalStrength = signalStrengthReport.signalStrength;

        // The given location replaces the old one only when non-null; otherwise the source
        // report's location is kept.
        if (locationInfo != null) {
            this.valid = locationInfo.valid;
            this.latitude = locationInfo.latitude;
            this.longitude = locationInfo.longitude;
        } else {
            this.valid = signalStrengthReport.valid;
            this.latitude = signalStrengthReport.latitude;
            this.longitude = signalStrengthReport.longitude;
        }
    }

    public void outputEvent() {

        // The location is printed only when both validity bits are set.
        if (((valid & LocationInfo.IS_VALID_LATITUDE) == LocationInfo.IS_VALID_LATITUDE) &&
                ((valid & LocationInfo.IS_VALID_LONGITUDE) == LocationInfo.IS_VALID_LONGITUDE)) {

            // Integer division truncates toward zero, so the sign is printed separately: -12345678
            // gives latI -12, latF 345678, printed "-12.345678"; -500000 gives latI 0 and would
            // lose its sign without the "-" prefix.
            int latI = latitude / LOCATION_SCALE;
            int latF = Math.abs(latitude - latI * LOCATION_SCALE);
            int lonI = longitude / LOCATION_SCALE;
            int lonF = Math.abs(longitude - lonI * LOCATION_SCALE);

            Debug.event("SIGNAL_STRENGTH TIME=%s NETWORK=%s SS=%d LOCATION=%s%d.%06d, %s%d.%06d",
                    ssDateFormat.format(new Date(timestamp)),
                    NetworkType.getName(networkType),
                    signalStrength,
                    latitude < 0 ? "-" : "", Math.abs(latI), latF,
                    longitude < 0 ? "-" : "", Math.abs(lonI), lonF);

        } else {
            // Without a valid location, only the time, network and strength are logged.
            Debug.event("SIGNAL_STRENGTH TIME=%s NETWORK=%s SS=%d",
                    ssDateFormat.format(new Date(timestamp)),
                    NetworkType.getName(networkType),
                    signalStrength);
        }
    }
}
