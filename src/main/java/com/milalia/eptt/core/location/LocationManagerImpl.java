/*
 * Queries the web service for the locations of contacts, a group or several groups, and uploads
 * batches of recorded locations, reporting results or errors to a single Observer. The query
 * methods defer their work to the EventQueue, where the enabled, active and network checks run
 * before a JSON transaction with a fresh nonce is queued with priority 2 and type 8192. Bulk
 * uploads are queued directly with priority 0 and type 8193. All transactions share
 * ResponseCallback, which sends transport failures to onFailure and bodies to handleResponse,
 * where the type decides whether results are delivered.
 */
package com.milalia.eptt.core.location;

import com.milalia.eptt.core.api.LocationManager;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.ErrorCode;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.LocationManagerResponse;
import com.milalia.eptt.core.common.NamedLocationInfo;
import com.milalia.eptt.core.common.NetworkType;
import com.milalia.eptt.core.common.TransactionProcessorError;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.EventQueue;
import com.milalia.eptt.core.platform.JsonParser;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.VoicePrivacy;
import com.milalia.eptt.core.transaction.TransactionProcessor;
import com.milalia.eptt.core.transaction.TransactionProcessor.Transaction;
import com.milalia.eptt.core.transaction.TransactionProcessor.TransactionListener;
import com.milalia.eptt.core.webservice.BulkUploadRequest;
import com.milalia.eptt.core.webservice.ContactsLocationRequest;
import com.milalia.eptt.core.webservice.GroupLocationRequest;
import com.milalia.eptt.core.webservice.GroupsLocationRequest;
import com.milalia.eptt.core.webservice.WebserviceFailureResponse;
import com.milalia.eptt.core.webservice.WebserviceRequest;

import java.util.Arrays;
import java.util.Objects;
import java.util.Vector;

public final class LocationManagerImpl implements LocationManager {
    /**
     * Keeps observer non-null, so errors and results produced before registration, or after
     * registering null, are dropped.
     */
    private final NoopObserver noopObserver = new NoopObserver();
    private Observer observer = noopObserver;
    private final EventQueue eventQueue;
    private boolean enabled = false;
    /**
     * Starts true while enabled starts false, so queries fail with OPERATION_NOT_ALLOWED until
     * setEnabled(true).
     */
    private boolean active = true;
    private final Network network;
    private final TransactionProcessor requestQueue;
    private String baseUrl = null;
    private final ResponseCallback responseCallback = new ResponseCallback();
    private final JsonParser jsonParser;
    private final VoicePrivacy voicePrivacy;

    public LocationManagerImpl(EventQueue eventQueue, Network network, JsonParser jsonParser,
                               VoicePrivacy voicePrivacy, TransactionProcessor requestQueue) {
        this.eventQueue = eventQueue;
        this.network = network;
        this.requestQueue = requestQueue;
        this.jsonParser = jsonParser;
        this.voicePrivacy = voicePrivacy;
    }
    private static final class NoopObserver implements Observer {
        @Override
        public void error(int errCode, String errStr) {}
        @Override
        public void results(NamedLocationInfo[] info) {}
    }

    @Override
    public void registerObserver(Observer obs) {
        observer = Objects.requireNonNullElse(obs, noopObserver);
    }

    public final void setEnabled(boolean enable) {
        enabled = enable;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setBaseUrl(String url) {
        baseUrl = url;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Keeps only non-null entries flagged hasLocationIdlePeriodic, counting first so that the
     * array is sized exactly. Example: [A flagged, null, B unflagged, C flagged] gives {A.id,
     * C.id}; a null input or no flagged entry passes null on.
     */
    @Override
    public final void getLocationInformation(ContactList.Entry[] i) {
        int[] userIds = null;
        if (i != null) {
            int count = 0;
            for (ContactList.Entry j : i) {
                if (j != null && j.hasLocationIdlePeriodic) {
                    count++;
                }
            }
            if (count > 0) {
                int index = 0;
                userIds = new int[count];
                for (ContactList.Entry j : i) {
                    if (j != null && j.hasLocationIdlePeriodic) {
                        userIds[index++] = j.id;
                    }
                }
            }
        }
        getLocationInformationByUserId(userIds);
    }

    @Override
    public final void getLocationInformationByUserId(final int[] userId) {
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public void process() {
                // Checked when the event runs, not when the call is made, so a setEnabled or
                // setActive in between decides the outcome.
                if (!enabled || !active) {
                    observer.error(ErrorCode.OPERATION_NOT_ALLOWED, "getLocationInformation");
                    return;
                }
                // When the lower layer is down no transaction is queued and the observer gets
                // NETWORK_OFFLINE with no text.
                if (!network.isLowerLayerUp(false)) {
                    observer.error(ErrorCode.NETWORK_OFFLINE, null);
                    return;
                }
                LocationRequest r = new LocationRequest(jsonParser.packWebserviceRequest(
                        new WebserviceRequest(
                                new ContactsLocationRequest("getLocation", userId),
                                Helpers.toHexString(voicePrivacy.getTransactionNonce())
                        )), 2);
                // 8192 marks a location query; onFailure labels it GET_LOCATIONS, and
                // handleResponse delivers results only for this type.
                r.type = 8192;
                requestQueue.enqueue(r);
            }
        });
    }

    @Override
    public final void getLocationInformation(final GroupList.Entry g) {
        // g is dereferenced on the caller's thread, so a null entry throws here instead of
        // reaching the observer.
        getLocationInformationByGroupId(g.id);
    }

    @Override
    public final void getLocationInformationByGroupId(final int groupId) {
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public void process() {
                if (!enabled || !active) {
                    observer.error(ErrorCode.OPERATION_NOT_ALLOWED, "getLocationInformation");
                    return;
                }
                if (!network.isLowerLayerUp(false)) {
                    observer.error(ErrorCode.NETWORK_OFFLINE, null);
                    return;
                }
                LocationRequest r = new LocationRequest(jsonParser.packWebserviceRequest(
                        new WebserviceRequest(
                                new GroupLocationRequest("getLocation", groupId),
                                Helpers.toHexString(voicePrivacy.getTransactionNonce())
                        )), 2);
                r.type = 8192;
                requestQueue.enqueue(r);
            }
        });
    }

    @Override
    public final void getLocationInformation(final GroupList.Entry[] g) {
        // Boxes each id and unboxes it back to build the int array; a null array or entry throws
        // on the caller's thread.
        getLocationInformationByGroupId(Arrays.stream(g).map(i -> i.id).mapToInt(Integer::intValue).toArray());
    }

    @Override
    public final void getLocationInformationByGroupId(final int[] groupId) {
        eventQueue.enqueue(new EventQueue.Event() {
            @Override
            public void process() {
                if (!enabled || !active) {
                    observer.error(ErrorCode.OPERATION_NOT_ALLOWED, "getLocationInformation");
                    return;
                }
                if (!network.isLowerLayerUp(false)) {
                    observer.error(ErrorCode.NETWORK_OFFLINE, null);
                    return;
                }
                LocationRequest r = new LocationRequest(jsonParser.packWebserviceRequest(
                        new WebserviceRequest(
                                new GroupsLocationRequest("getLocation", groupId),
                                Helpers.toHexString(voicePrivacy.getTransactionNonce())
                        )), 2);
                r.type = 8192;
                requestQueue.enqueue(r);
            }
        });
    }

    @Override
    public final int getVersion() {
        return 2;
    }

    // Called by LocationReporter.sendReport
    final void uploadBulkLocations(Vector locations) {
        // Runs on the caller's thread without the enabled, active or network checks the queries
        // make. The Vector is copied into an array while packing, so the caller may clear it once
        // this returns.
        LocationRequest r = new LocationRequest(jsonParser.packWebserviceRequest(
                new WebserviceRequest(
                        new BulkUploadRequest("bulkLocationUpload", (LocationInfo[]) locations.toArray(new LocationInfo[0])),
                        Helpers.toHexString(voicePrivacy.getTransactionNonce())
                    )), 0);
        // A successful reply to this type is parsed but notifies no one, while a failed one
        // reaches observer.error like a query.
        r.type = 8193;
        requestQueue.enqueue(r);
    }

    // *****************************************************************************************************************
    // Response processing
    // *****************************************************************************************************************

    private final class LocationRequest extends TransactionProcessor.WebServiceTransaction {
        LocationRequest(String r, int priority_) {
            // baseUrl is read at construction, so setBaseUrl must precede the first request.
            super(baseUrl, r, responseCallback, priority_);
        }

        @Override
        protected boolean isVersion3() {
            // Every location transaction reports version 3, whatever the configuration.
            return true;
        }
    }

    private final class ResponseCallback implements TransactionListener {
        @Override
        public void onResponse(Transaction transaction, byte[] response) {
            handleResponse(transaction, response);
        }

        @Override
        public void onFailure(Transaction transaction, int error, String extra) {
            Debug.debug3(1, "LOCMv2: error=", error, ", extra=", extra);
            String t = null;
            // Labels only the two known types for the event log; the observer gets the same error
            // code either way.
            switch (transaction.type) {
            case 8192: t = "GET_LOCATIONS"; break;
            case 8193: t = "BULK_UPLOAD"; break;
            default: t = "UNKNOWN"; break;
            }
            Debug.event("LOCATION_MANAGER ERROR=%s TYPE=%s NETWORK=%s",
                        TransactionProcessorError.getName(error),
                        t,
                        NetworkType.getName(network.getNetworkType()));
            // The transport error number is only logged, and observers see
            // LOCATION_MANAGEMENT_FAILURE with the extra text.
            observer.error(ErrorCode.LOCATION_MANAGEMENT_FAILURE, extra);
        }
    }

    /**
     * Slice length, in characters, for logging long response bodies.
     */
    private final static int MAX_LOG_ENTRY = 512;
    private void handleResponse(Transaction transaction, byte[] r) {
        // Decodes with the platform default charset.
        String results = new String(r);
        LocationManagerResponse res = null;
        String exceptionText = null;
        Debug.debug1(32, "LOCMv2: parseResults: ", results);
        // Logs the body in 512-character slices: a 1200-character body prints slices starting at
        // 0, 512 and 1024, the last being 176 characters long.
        for (int i = 0; i < results.length(); i += MAX_LOG_ENTRY) {
            Debug.debug3(96, "LOCMv2: parseResults[", i, "]=", results.substring(i, Math.min(results.length(), i + MAX_LOG_ENTRY)));
        }
        try {
            res = jsonParser.parseLocationManagerResponse(results);
        } catch (Exception e) {
            Debug.exception(e);
            exceptionText = e.toString();
        }

        // A null result covers both a thrown exception and a parser that returned nothing. The
        // code is 3 unless the parser kept a last error, and the code and text go only to the
        // debug log.
        if (res == null) {
            WebserviceFailureResponse.Failure lastError = jsonParser.getLastError();
            int code = 3;
            String eStr = exceptionText;

            if (lastError != null) {
                code = lastError.code;
            }

            Debug.debug3(1, "LOCMv2: code: ", code, ": ", eStr);
            // The observer always gets null text here, whatever was logged above.
            observer.error(ErrorCode.LOCATION_MANAGEMENT_FAILURE, null);
            return;
        }

        // Bulk uploads (8193) end here with no callback on success.
        if (transaction.type == 8192) {
            NamedLocationInfo[] result = res.results;
            Debug.debug2(8, "LOCMv2: Got ", result.length, " results.");

            for (NamedLocationInfo info : result) {
                // Rebuilds the validity mask from sentinels: longitude or latitude at
                // Integer.MAX_VALUE, and any other field at 32767 or above, counts as missing.
                // Example: longitude 12345 with altitude 32767 sets IS_VALID_LONGITUDE but not
                // IS_VALID_ALTITUDE.
                info.valid = 0;
                if (info.longitude < Integer.MAX_VALUE) info.valid |= LocationInfo.IS_VALID_LONGITUDE;
                if (info.latitude < Integer.MAX_VALUE) info.valid |= LocationInfo.IS_VALID_LATITUDE;
                if (info.altitude < 32767) info.valid |= LocationInfo.IS_VALID_ALTITUDE;
                if (info.heading < 32767) info.valid |= LocationInfo.IS_VALID_HEADING;
                if (info.speed < 32767) info.valid |= LocationInfo.IS_VALID_SPEED;
                if (info.accuracy < 32767) info.valid |= LocationInfo.IS_VALID_ACCURACY;

                Debug.debug5(64,
                             "LOCMv2: Got result: valid=", info.valid,
                             ", accuracy=", Debug.beSensitive(Integer.toString(info.accuracy)),
                             ", uid=", info.userId);
            }

            // The parsed array itself is delivered, with valid filled in on each entry.
            observer.results(result);
        }
    }
}
