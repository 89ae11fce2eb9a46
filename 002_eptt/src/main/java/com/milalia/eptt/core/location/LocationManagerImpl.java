package com.milalia.eptt.core.location;

import com.milalia.eptt.core.api.LocationManager;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.LocationManagerResponse;
import com.milalia.eptt.core.common.NamedLocationInfo;
import com.milalia.eptt.core.common.TransactionProcessorError;
import com.milalia.eptt.core.eventqueue.EventQueue;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.JsonParser;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.VoicePrivacy;
import com.milalia.eptt.core.transaction.TransactionProcessor;
import com.milalia.eptt.core.webservice.BulkUploadRequest;
import com.milalia.eptt.core.webservice.ContactsLocationRequest;
import com.milalia.eptt.core.webservice.GroupLocationRequest;
import com.milalia.eptt.core.webservice.GroupsLocationRequest;
import com.milalia.eptt.core.webservice.WebserviceFailureResponse;
import com.milalia.eptt.core.webservice.WebserviceRequest;

import java.util.Vector;

/**
 * Handles calls to the Location Manager API functions, and the associated
 * webservice and json messages.
 */
public final class LocationManagerImpl implements LocationManager {

    // -------------------------------------------------------------------------
    // References to external objects
    // -------------------------------------------------------------------------
    private final EventQueue          commandQueue;
    private final Network             network;
    private final TransactionProcessor transactionProcessor;
    private final JsonParser           jsonParser;
    private final VoicePrivacy         voicePrivacy;

    // -------------------------------------------------------------------------
    // Internal objects
    // -------------------------------------------------------------------------
    private static final class NullObserver implements Observer {
        @Override
        public void results(NamedLocationInfo[] locations) {}
        @Override
        public void error(int problem, String extra) {}
    }
    /**
     * The observer is never null. Clearing it falls back to this no-op, so callbacks need no null
     * checks.
     */
    private final NullObserver      nullObserver = new NullObserver();
    private Observer                observer = nullObserver;

    /**
     * Requests fail with error 49 until setEnabled(true) is called.
     */
    private boolean enabled = false;
    private boolean ready = true;
    /**
     * This stays null until setUrl is called. LocationRequest reads it when constructed, so it
     * must be set before any request is made.
     */
    private String url = null;

    /**
     * Transaction ids let ResponseHandler tell the two request kinds apart. On success only
     * TID_GET_LOCATIONS results are handled, and bulk upload replies are ignored.
     */
    private static final int TID_GET_LOCATIONS = 0x2000;
    private static final int TID_BULK_UPLOAD   = 0x2001;

    /**
     * Constructor to initialize all the references to external objects
     */
    public LocationManagerImpl(EventQueue             evQ,
                               Network                net,
                               JsonParser             json,
                               VoicePrivacy           vp,
                               TransactionProcessor   tp) {
        commandQueue          = evQ;
        network               = net;
        transactionProcessor  = tp;
        jsonParser            = json;
        voicePrivacy          = vp;
    }

    // -------------------------------------------------------------------------
    // Methods for the LocationManager interface
    // -------------------------------------------------------------------------

    /**
     * LocationManager: Allows the UI to register an observer (class that implements Observer interface).
     */
    @Override
    public final void registerObserver(Observer obs) {
        // Passing null unregisters by restoring the no-op observer.
        if (obs != null) {
            observer = obs;
        } else {
            observer = nullObserver;
        }
    }

    public final void setUrl(String u) {
        this.url = u;
    }

    /**
     * Set the enabled value
     */
    public final void setEnabled(boolean e) {
        enabled = e;
    }

    public final void setReady(boolean r) {
        ready = r;
    }

    /**
     * LocationManager: Asynchronously get the current locations of the given contacts that have location.
     */
    @Override
    public final void getLocationInformation(ContactList.Entry[] users) {
        // This stays null when users is null or no entry has location, and null is passed on
        // unchanged.
        int[] ids = null;

        if (users != null) {
            // Two passes: the first counts, so the array is sized exactly. Null entries and
            // entries without location are skipped, e.g. 5 entries with 2 located give ids of
            // length 2.
            int count = 0;
            for (ContactList.Entry u : users) {
                if (u != null && u.hasLocation) {
                    count++;
                }
            }
            if (count > 0) {
                ids = new int[count];

                int i = 0;
                for (ContactList.Entry u : users) {
                    if (u != null && u.hasLocation) {
                        ids[i++] = u.id;
                    }
                }
            }
        }

        getLocationInformationByUserId(ids);
    }

    /**
     * LocationManager: Asynchronously get the current locations of all of the specified accounts.
     */
    @Override
    public final void getLocationInformationByUserId(final int[] accountIds) {
        // The checks run when the queue processes the event, not at call time, so state changed in
        // between decides the outcome. The first failing check is reported and nothing is
        // enqueued.
        commandQueue.postEvent(
                new EventQueue.Event2() {
                    @Override
                    public void process() {
                        if (!enabled) {
                            observer.error(49, "Location");
                            return;
                        } else if (!ready) {
                            observer.error(33, "getLocationInformation");
                            return;
                        } else if (!network.isLowerLayerUp(false)) {
                            observer.error(19, null);
                            return;
                        }

                        // Create a webservice request to get the locations,
                        // and pack it into the location manager request
                        WebserviceRequest ws =
                                new WebserviceRequest(
                                        new ContactsLocationRequest(accountIds),
                                        Helpers.toHexString(voicePrivacy.getTransactionNonce()));

                        // Convert the request to json
                        String json = jsonParser.packWebserviceRequest(ws);

                        LocationRequest ptp = new LocationRequest(json);
                        ptp.id = TID_GET_LOCATIONS;
                        // Add the transaction to the transaction queue
                        transactionProcessor.enqueue(ptp);
                    }
                });
    }

    /**
     * LocationManager: Asynchronously get the current locations of all of the accounts in the specified group.
     */
    @Override
    public final void getLocationInformation(final GroupList.Entry group) {
        // group is dereferenced on the caller's thread, so it must not be null.
        getLocationInformationByGroupId(group.id);
    }

    /**
     * LocationManager: Asynchronously get the current locations of all of the accounts in the specified group.
     */
    @Override
    public final void getLocationInformationByGroupId(final int groupId) {
        commandQueue.postEvent(
                new EventQueue.Event2() {
                    @Override
                    public void process() {
                        if (!enabled) {
                            observer.error(49, "Location");
                            return;
                        } else if (!ready) {
                            observer.error(33, "getLocationInformation");
                            return;
                        } else if (!network.isLowerLayerUp(false)) {
                            observer.error(19, null);
                            return;
                        }

                        // Create a webservice request to get the locations,
                        // and pack it into the location manager request
                        WebserviceRequest ws =
                                new WebserviceRequest(
                                        new GroupLocationRequest(groupId),
                                        Helpers.toHexString(voicePrivacy.getTransactionNonce()));

                        // Convert the request to json
                        String json = jsonParser.packWebserviceRequest(ws);

                        LocationRequest ptp = new LocationRequest(json);
                        ptp.id = TID_GET_LOCATIONS;
                        // Add the transaction to the transaction queue
                        transactionProcessor.enqueue(ptp);
                    }
                });
    }

    /**
     * LocationManager: Asynchronously get the current locations of all of the accounts in the specified groups.
     */
    @Override
    public final void getLocationInformation(GroupList.Entry[] groups) {
        // groups and every entry must be non-null. Order and duplicates are kept as given.
        int[] ids = new int[groups.length];
        for (int i = 0; i < groups.length; i++) {
            ids[i] = groups[i].id;
        }
        getLocationInformationByGroupId(ids);
    }

    /**
     * LocationManager: Asynchronously get the current locations of all of the accounts in the specified groups.
     */
    @Override
    public final void getLocationInformationByGroupId(final int[] groupIds) {
        commandQueue.postEvent(
                new EventQueue.Event2() {
                    @Override
                    public void process() {
                        if (!enabled) {
                            observer.error(49, "Location");
                            return;
                        } else if (!ready) {
                            observer.error(33, "getLocationInformation");
                            return;
                        } else if (!network.isLowerLayerUp(false)) {
                            observer.error(19, null);
                            return;
                        }

                        // Create a webservice request to get the locations,
                        // and pack it into the location manager request
                        WebserviceRequest ws =
                                new WebserviceRequest(
                                        new GroupsLocationRequest(groupIds),
                                        Helpers.toHexString(voicePrivacy.getTransactionNonce()));

                        // Convert the request to json
                        String json = jsonParser.packWebserviceRequest(ws);

                        LocationRequest ptp = new LocationRequest(json);
                        ptp.id = TID_GET_LOCATIONS;
                        // Add the transaction to the transaction queue
                        transactionProcessor.enqueue(ptp);
                    }
                });
    }

    /**
     * LocationManager: Returns the version number as an integer
     */
    @Override
    public final int getVersion() {
        return 2;
    }

    // -------------------------------------------------------------------------

    final void sendBulkUpload(Vector<LocationInfo> history) {
        // This runs on the caller's thread with none of the enabled, ready or network checks. The
        // history is copied into an array here, so the caller may clear it after return.
        WebserviceRequest ws =
                new WebserviceRequest(
                        new BulkUploadRequest(history.toArray(new LocationInfo[0])),
                        Helpers.toHexString(voicePrivacy.getTransactionNonce()));
        String json = jsonParser.packWebserviceRequest(ws);

        LocationRequest ptp = new LocationRequest(json);
        ptp.id = TID_BULK_UPLOAD;
        transactionProcessor.enqueue(ptp);
    }

    // -------------------------------------------------------------------------
    // Internal methods
    // -------------------------------------------------------------------------

    private void handleResults(NamedLocationInfo[] results) {
        // results must be non-null.
        Debug.debug2(8,
                "LOCMv2: Got ", results.length," results.");

        for (NamedLocationInfo l : results) {
            // Validity bits are rebuilt from scratch, so any bits set by the parser are discarded.
            // A coordinate at Integer.MAX_VALUE counts as absent.
            l.valid = 0;
            if (l.longitude < Integer.MAX_VALUE) {
                l.valid |= LocationInfo.IS_VALID_LONGITUDE;
            }
            if (l.latitude < Integer.MAX_VALUE) {
                l.valid |= LocationInfo.IS_VALID_LATITUDE;
            }
            if (l.altitude < 32767) {
                l.valid |= LocationInfo.IS_VALID_ALTITUDE;
            }
            if (l.heading < 32767) {
                l.valid |= LocationInfo.IS_VALID_HEADING;
            }
            if (l.speed < 32767) {
                l.valid |= LocationInfo.IS_VALID_SPEED;
            }
            if (l.accuracy < 32767) {
                l.valid |= LocationInfo.IS_VALID_ACCURACY;
            }
        }

        // Results reach the observer only after the valid flags are set.
        observer.results(results);
    }

    // -------------------------------------------------------------------------
    // Classes for supporting transactions
    // -------------------------------------------------------------------------

    /**
     * Location webservice transaction; always signed.
     */
    final class LocationRequest extends TransactionProcessor.SignedTransaction {
        /**
         * The url and handler are captured per transaction, so a later setUrl does not affect
         * requests already built.
         */
        LocationRequest(String postContent) {
            super(LocationManagerImpl.this.url,
                    postContent,
                    responseHandler);
        }

        @Override
        protected final boolean isSigned() {
            return true;
        }
    }

    // -------------------------------------------------------------------------
    // Handler for HTTP queries related to location services events
    // -------------------------------------------------------------------------

    private final ResponseHandler responseHandler = new ResponseHandler();
    final class ResponseHandler implements TransactionProcessor.TransactionCallback {

        private LocationManagerImpl owner = LocationManagerImpl.this;

        @Override
        public void onSuccess(TransactionProcessor.Transaction t, byte[] response) {
            LocationManagerResponse managerResponse = null;
            String webserviceError = null;

            // The response bytes are decoded with the platform default charset.
            String data = new String(response);
            Debug.debug1(32, "LOCMv2: parseResults: ", data);

            // A thrown parse error and a null result are both treated as failure below.
            try {
                managerResponse = owner.jsonParser.parseLocationManagerResponse(data);
            } catch (Exception e) {
                Debug.exception(e);
                webserviceError = e.toString();
            }

            if (managerResponse == null) {
                // The code defaults to 3 when the parser kept no error. It is only logged, and the
                // observer always gets 34.
                int code = 3;
                WebserviceFailureResponse.Failure err = owner.jsonParser.getLastError();
                if (err != null) {
                    code = err.code;
                }
                Debug.debug3(1,
                             "LOCMv2: code: ", code, ": ", webserviceError);

                observer.error(34, null);
            }
            else {
                // Only location queries deliver results. Other ids, including bulk uploads, end
                // here silently.
                switch(t.id) {
                default:
                    break;

                case TID_GET_LOCATIONS:
                    handleResults(managerResponse.results);
                    break;
                }
            }
        }

        @Override
        public void onFailure(TransactionProcessor.Transaction t, int error, String extra) {
            Debug.debug3(1,
            		"LOCMv2: error=", error, ", extra=", extra);

            String typeStr;
            // typeStr is used only for the event log.
            switch(t.id) {
            case TID_GET_LOCATIONS: typeStr = "GET_LOCATIONS"; break;
            case TID_BULK_UPLOAD:   typeStr = "BULK_UPLOAD"; break;
            default:
                typeStr = "UNKNOWN";
            }
            Debug.event("LOCATION_MANAGER ERROR=%s TYPE=%s NETWORK=%s",
    				TransactionProcessorError.getName(error), typeStr, Network.networkTypeGetName(owner.network.getNetworkType()));

            // Every failure reaches the observer as 34, including bulk uploads the UI never asked
            // for.
            observer.error(34, extra);
        }
    }
}
// vim:sw=4:sts=4:et:ai
