package com.milalia.eptt.desktop.app;

import com.google.gson.Gson;
import com.milalia.eptt.core.platform.Debug;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Turns an address into a location and a location into an address, through the geocoding web
 * service named by geocodeUrl in strings/config (JSON answer: status and a list of results, each
 * with formatted_address and geometry.location.lat/lng). Calls block, so callers run them off the
 * event thread or accept the wait.
 */
public class GeoCoder {

    /** Chooses one of several matches, or null for none. */
    public interface ResultSelector {
        GeocodeResponse.Result selectResult(List<GeocodeResponse.Result> results);
    }

    public interface Location {
        double getLat();

        double getLng();
    }

    /** The service's answer, as Gson reads it. */
    public static final class GeocodeResponse {
        String status;
        List<Result> results;

        public static final class Result {
            String formatted_address;
            Geometry geometry;

            /** Shown in the list of matches. */
            @Override
            public String toString() {
                return formatted_address;
            }
        }

        static final class Geometry {
            LatLng location;
        }

        static final class LatLng implements Location {
            double lat;
            double lng;

            public double getLat() {
                return lat;
            }

            public double getLng() {
                return lng;
            }
        }
    }

    /** @return the first address found at this place, or null */
    public String getAddressForLocation(String apiKey, double lat, double lng, String lang) {
        GeocodeResponse response = request("latlng=" + lat + "," + lng, apiKey, lang);
        return (response == null) ? null : response.results.get(0).formatted_address;
    }

    /** @return the place of the address (the selector picks one of several matches), or null */
    public Location getLocationForAddress(String apiKey, String address, ResultSelector selector, String lang) {
        GeocodeResponse response = request("address=" + encode(address), apiKey, lang);
        if (response == null) {
            return null;
        }
        GeocodeResponse.Result result = (response.results.size() == 1)
                ? response.results.get(0) : selector.selectResult(response.results);
        return (result == null || result.geometry == null) ? null : result.geometry.location;
    }

    private GeocodeResponse request(String query, String apiKey, String lang) {
        try {
            URL url = new URL(ResourceBundle.getBundle("strings/config").getString("geocodeUrl") + "?" + query
                    + "&key=" + encode(apiKey) + "&language=" + encode(lang));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (Reader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                GeocodeResponse response = new Gson().fromJson(in, GeocodeResponse.class);
                if (response == null || !"OK".equals(response.status) || response.results == null
                        || response.results.isEmpty()) {
                    Debug.debug1(8, "GC: no result, status=", (response == null) ? null : response.status);
                    return null;
                }
                return response;
            }
        } catch (IOException | RuntimeException e) {
            Debug.debug1(2, "GC: geocoding failed: ", e.toString());
            return null;
        }
    }

    private static String encode(String s) {
        return URLEncoder.encode((s == null) ? "" : s, StandardCharsets.UTF_8);
    }
}
