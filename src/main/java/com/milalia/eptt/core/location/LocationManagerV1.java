/*
 * Location manager for protocol version 1. Each request builds a small form map holding "page"
 * plus a group name or comma-joined usernames, and passes it to the transaction processor together
 * with one shared listener. That listener parses every reply and reports to the observer. The
 * request methods queue an event, so the enabled, ready and network checks run when the event is
 * processed rather than when the call is made. upload is not queued and skips those checks. A
 * reply starts with a numeric code ended by the first ':', space, CR or LF; code 36 carries
 * location records, and other codes map to an error or to no callback.
 */
package com.milalia.eptt.core.location;

import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.NamedLocationInfo;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.core.eventqueue.EventQueue;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.transaction.TransactionProcessor;

import java.util.Hashtable;
import java.util.Vector;

public final class LocationManagerV1 extends AbstractLocationManager {

    public LocationManagerV1(EventQueue dispatcher, Network net, TransactionProcessor transport) {
        super(dispatcher, net, transport);
    }

    public final int getVersion() {
        return 1;
    }

    /**
     * Checks run in a fixed order, so only the first failure is reported: disabled gives error 49,
     * not ready gives 33, lower layer down gives 19, and only then is the request sent.
     */
    public final void getLocationInformation(final GroupList.Entry group) {
        dispatcher.enqueue(new EventQueue.Event() {
            public final void process() {
                if (!enabled) {
                    observer.error(49, "Location");
                } else if (!ready) {
                    observer.error(33, "getLocationInformation");
                } else if (!network.isLowerLayerUp(false)) {
                    observer.error(19, null);
                } else {
                    Hashtable requestsData = new Hashtable(2);
                    requestsData.put("page", "getLocation");
                    requestsData.put("group", group.name);

                    transport.addTransaction(
                            serverUrl,
                            requestsData,
                            resultListener);
                }
            }
        });
    }

    /**
     * Version 1 cannot query several groups at once, so this always reports error 49; only the
     * description changes with the enabled flag.
     */
    public final void getLocationInformation(final GroupList.Entry[] groups) {
        dispatcher.enqueue(new EventQueue.Event() {
            public final void process() {
                if (!enabled) {
                    observer.error(49, "Location");
                } else {
                    observer.error(49, "requires V2");
                }
            }
        });
    }

    /**
     * A null or empty array sends the request with no "contacts" key at all.
     */
    public final void getLocationInformation(final Participant[] participants) {
        dispatcher.enqueue(new EventQueue.Event() {
            public final void process() {
                if (!enabled) {
                    observer.error(49, "Location");
                } else if (!ready) {
                    observer.error(33, "getLocationInformation");
                } else if (!network.isLowerLayerUp(false)) {
                    observer.error(19, null);
                } else {
                    Hashtable requestsData = new Hashtable(2);
                    requestsData.put("page", "getLocation");

                    if (participants != null && participants.length > 0) {
                        // A comma is added only after a name has been written, so null entries
                        // leave no gaps; participants ["ann", null, "bob"] give "ann,bob".
                        String usernames = "";
                        for(int ii = 0; ii < participants.length; ii++) {
                            if (participants[ii] != null) {
                                if (usernames.length() > 0) {
                                    usernames += ",";
                                }
                                usernames += participants[ii].name;
                            }
                        }
                        requestsData.put("contacts", usernames);
                    }

                    transport.addTransaction(
                            serverUrl,
                            requestsData,
                            resultListener);
                }
            }
        });
    }

    // request=/page=getLocation&contacts=thisguy[,thatguy]
    public final void getLocationInformation(final ContactList.Entry[] contacts) {
        // Same checks and order as the group request.
        dispatcher.enqueue(new EventQueue.Event() {
            public final void process() {
                if (!enabled) {
                    observer.error(49, "Location");
                } else if (!ready) {
                    observer.error(33, "getLocationInformation");
                } else if (!network.isLowerLayerUp(false)) {
                    observer.error(19, null);
                } else {
                    Hashtable requestsData = new Hashtable(2);
                    requestsData.put("page", "getLocation");

                    if (contacts != null && contacts.length > 0) {
                        String usernames = "";
                        for(int ii = 0; ii < contacts.length; ii++) {
                            if (contacts[ii] != null) {
                                // Only contacts flagged hasLocation are sent. If none qualify,
                                // "contacts" is still added, as an empty string, unlike the null
                                // or empty array case where the key is left out.
                                if (contacts[ii].hasLocation) {
                                    if (usernames.length() > 0) {
                                        usernames += ",";
                                    }
                                    usernames += contacts[ii].username;
                                }
                            }
                        }
                        requestsData.put("contacts", usernames);
                    }

                    transport.addTransaction(
                            serverUrl,
                            requestsData,
                            resultListener);
                }
            }
        });
    }

    /**
     * Every element must be a LocationInfo, or the cast throws. Records go into a jobs map keyed
     * "0" to "n-1", with "COUNT" holding n; an empty vector sends COUNT "0" and no records.
     */
    public final void upload(Vector locationInfoVec) {
        String countKey = "COUNT";

        Hashtable requestsData = new Hashtable(2);
        requestsData.put("page", "bulkLocationUpload");

        Hashtable jobsData = new Hashtable();

        int locationCount = locationInfoVec.size();
        jobsData.put(countKey, Integer.toString(locationCount));

        for (int ii = 0; ii < locationCount; ii++) {
            String key = Integer.toString(ii);
            LocationInfo locationInfo = (LocationInfo) locationInfoVec.get(ii);
            // Signal strength and network type are read again for every record, so each row
            // carries the radio values at upload time, not at the time of the fix.
            String rssi = Integer.toString(network.getSignalStrength());
            String netType = Integer.toString(network.getNetworkType());
            String ecio = Integer.toString(255);

            // Row layout is timestamp, the record's own CSV, "false", network type, signal
            // strength, 0, 255, 0, 0; for example, type 3 and strength 20 end a row with
            // ",false,3,20,0,255,0,0".
            String value = locationInfo.timestamp + "," + locationInfo.getCsvString() + "," +
                    Boolean.toString(false) + "," + netType + "," + rssi + ",0," + ecio + ",0,0";

            jobsData.put(key, value);
        }

        transport.addTransaction(
                serverUrl,
                requestsData,
                jobsData,
                resultListener
        );
    }

    /**
     * One listener serves all requests and uploads, and it reports to whichever observer is
     * registered when the response arrives.
     */
    private TransactionProcessor.TransactionListener resultListener = new TransactionProcessor.TransactionListener() {

        public void onResponse(TransactionProcessor.Transaction txn, byte[] response) {

            String resultString = Helpers.byteArrayToString(response);
            Debug.debug1(8, "LOCMv1: Result len: ", String.valueOf(resultString.length()));
            Debug.debug1(32, "LOCMv1: Result data: ", resultString);

            // the result code ends at the first ':', ' ', '\r' or '\n'
            int ires = -1;
            // Picks the earliest of ':', space, CR and LF; the space, CR and LF searches only
            // count a hit after position 0. With "36:2\n..." the index is 2 and the code parses as
            // 36.
            int colonIdx = resultString.indexOf(':');
            int index = resultString.indexOf(' ');
            if ((index > 0) && ((index < colonIdx) || (colonIdx < 0))) {
                colonIdx = index;
            }
            index = resultString.indexOf('\r');
            if ((index > 0) && ((index < colonIdx) || (colonIdx < 0))) {
                colonIdx = index;
            }
            index = resultString.indexOf('\n');
            if ((index > 0) && ((index < colonIdx) || (colonIdx < 0))) {
                colonIdx = index;
            }
            // With no delimiter at all, as in a bare "40", the code stays -1 and the default
            // branch reports error 34.
            if (colonIdx >= 0) {
                Debug.debug3(32, "LOCMv1: Index: ", Integer.toString(colonIdx),
                        ", substring: ", resultString.substring(0, colonIdx));
                try {
                    ires = Integer.parseInt(resultString.substring(0, colonIdx));
                }
                catch (NumberFormatException nfe) {
                    Debug.debug1(2, "LOCMv1: ", nfe.toString());
                }
            }
            Debug.debug1(8, "LOCMv1: Result Code: ", Integer.toString(ires));

            switch (ires) {
                case 36:
                    // A code at index 0 cannot reach this branch, because the empty substring does
                    // not parse; the check also guards the substring below.
                    if (resultString != null && colonIdx > 0) {
                        // Keeps the body after the delimiter, so "36:2\nann,..." leaves
                        // "2\nann,..." with the record count on the first line.
                        resultString = resultString.substring(colonIdx + 1);
                        String[] lines;
                        // Accepts LF or CRLF line ends. String.split drops trailing empty strings,
                        // so a final newline does not add a line.
                        if ((lines = resultString.split("\r?\n")) != null && lines.length != 0 && lines[0] != null) {
                            int locs;
                            try {
                                locs = Integer.parseInt(lines[0]);
                            } catch (NumberFormatException nfe) {
                                locs = 0;
                            }
                            Debug.debug1(8, "LOCMv1: Result count: ", Integer.toString(locs));
                            // The count must be positive and exactly match the record lines; a
                            // count of 2 needs 3 lines in total. A zero count or a mismatch falls
                            // through to results(null).
                            if ((locs > 0) && (lines.length == (locs + 1))) {
                                NamedLocationInfo[] info = new NamedLocationInfo[locs];
                                for (int i = 1; i <= locs; i++) {
                                    String[] fields;
                                    // Each record needs exactly 7 fields: username, longitude,
                                    // latitude, altitude, heading, speed and accuracy. Since split
                                    // drops trailing empty fields, a record ending in empty values
                                    // also fails, and one bad line discards the whole batch.
                                    if ((fields = lines[i].split(",")) == null || fields.length != 7) {
                                        Debug.debug3(2, "LOCMv1: Location results error: Line=", Integer.toString(i), ":", lines[i]);
                                        observer.results(null);
                                        return;
                                    }
                                    info[i-1] = new NamedLocationInfo(); // allocated
                                    // valid starts empty and gains one bit per field that parses
                                    // and passes its limit, so observers must test the bits before
                                    // using a value.
                                    info[i-1].valid = 0;
                                    info[i-1].userId = 0;
                                    info[i-1].username = fields[0];
                                    // a field that fails to parse stays marked invalid
                                    try {
                                        info[i-1].longitude = Integer.parseInt(fields[1]);
                                        // Longitude and latitude are valid below
                                        // Integer.MAX_VALUE; altitude, heading, speed and accuracy
                                        // are valid below 32767. Negative values pass these
                                        // checks.
                                        if (info[i-1].longitude < Integer.MAX_VALUE) {
                                            info[i-1].valid |= LocationInfo.IS_VALID_LONGITUDE;
                                        }
                                    } catch (NumberFormatException nfe) {
                                    }
                                    try {
                                        info[i-1].latitude = Integer.parseInt(fields[2]);
                                        if (info[i-1].latitude < Integer.MAX_VALUE) {
                                            info[i-1].valid |= LocationInfo.IS_VALID_LATITUDE;
                                        }
                                    } catch (NumberFormatException nfe) {
                                    }
                                    try {
                                        info[i-1].altitude = Integer.parseInt(fields[3]);
                                        if (info[i-1].altitude < 32767) {
                                            info[i-1].valid |= LocationInfo.IS_VALID_ALTITUDE;
                                        }
                                    } catch (NumberFormatException nfe) {
                                    }
                                    try {
                                        info[i-1].heading = Integer.parseInt(fields[4]);
                                        if (info[i-1].heading < 32767) {
                                            info[i-1].valid |= LocationInfo.IS_VALID_HEADING;
                                        }
                                    } catch (NumberFormatException nfe) {
                                    }
                                    try {
                                        info[i-1].speed = Integer.parseInt(fields[5]);
                                        if (info[i-1].speed < 32767) {
                                            info[i-1].valid |= LocationInfo.IS_VALID_SPEED;
                                        }
                                    } catch (NumberFormatException nfe) {
                                    }
                                    try {
                                        info[i-1].accuracy = Integer.parseInt(fields[6]);
                                        if (info[i-1].accuracy < 32767) {
                                            info[i-1].valid |= LocationInfo.IS_VALID_ACCURACY;
                                        }
                                    } catch (NumberFormatException nfe) {
                                    }
                                }
                                // Reached only when every record line had 7 fields; fields that
                                // failed to parse just leave their bit clear.
                                observer.results(info);
                                return;
                            }
                            else {
                                Debug.debug3(2, "LOCMv1: Results size error: ", Integer.toString(locs), ":", Integer.toString(lines.length));
                            }
                        }
                    }
                    // Any code-36 reply whose body could not be parsed ends here, and the observer
                    // gets null instead of an error.
                    observer.results(null);
                    break;
                // An authentication failure gets the same error 34 as the default branch; only the
                // log line differs.
                case 26:
                    Debug.debug0(2, "LOCMv1: Authentication Problem");
                    observer.error(34, null);
                    break;
                // Code 40 produces no callback, so the observer hears nothing for this request.
                case 40:
                    break;

                // Any other code, including -1 from an unparseable reply, reports error 34 without
                // a description.
                default:
                    observer.error(34, null);
                    break;
            }
        }
        // Transport failures also surface as error 34 and keep the transport's description; the
        // transport's own error number appears only in the log.
        public void onError(TransactionProcessor.Transaction txn, int error, String description) {
            Debug.debug3(1, "LOCMv1: error=", error, ", extra=", description);
            observer.error(34, description);
        }
    };
}
