/*
 * Builds JSON webservice requests for location lookups by one group, several groups, participants
 * or contacts, and for bulk uploads of LocationInfo records, then hands each to the transport as
 * an EschatTransaction aimed at serverUrl. Lookups are queued on the dispatcher, and their
 * enabled, ready and network checks run only when the event is processed; upload builds and
 * enqueues at once on the caller's thread. Each body is a WebserviceRequest carrying a hex-encoded
 * nonce from voicePrivacy, packed by jsonParser. Replies come back through the single
 * resultListener, which reports failures as error 34 and passes lookup results to applyResults,
 * where the validity flags are recomputed before observer.results is called.
 */
package com.milalia.eptt.core.location;

import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.LocationManagerResponse;
import com.milalia.eptt.core.common.NamedLocationInfo;
import com.milalia.eptt.core.common.Participant;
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
 * Version 2 sends JSON webservice requests. Lookups and uploads share one listener, which tells
 * them apart by transactionId.
 */
public final class LocationManagerV2 extends AbstractLocationManager {

    /**
     * Every lookup must set getRequestType, or its results are dropped by the listener.
     */
    private static int uploadRequestType = 0x2001;
    /**
     * Both tags are static, so every instance shares them; onResponse compares txn.transactionId
     * with this value to decide whether to call applyResults.
     */
    private static int getRequestType = 0x2000;
    /**
     * Only logged when the parser has no failure detail; the observer gets 34 either way.
     */
    private static int defaultErrorCode = 3;

    /**
     * One instance serves all transactions of its manager, so it keeps no per-request state; it
     * reaches the observer and parser only through owner.
     */
    final class ResultListener implements TransactionProcessor.TransactionListener {
        /**
         * Captured once at construction; every callback reads the observer and jsonParser through
         * this reference.
         */
        private LocationManagerV2 owner = LocationManagerV2.this;

        public final void onResponse(TransactionProcessor.Transaction txn, byte[] response) {
            final LocationManagerV2 instance = owner;
            // Decoded with the platform's default charset before parsing.
            String data = new String(response);
            LocationManagerResponse result = null;
            String emsg = null;

            Debug.debug1(32, "LOCMv2: parseResults: ", data);
            try {
                // Any exception, not only a parse failure, is caught here; its text is kept in
                // emsg for the log line below.
                result = instance.jsonParser.parseLocationManagerResponse(data);
            } catch (Exception e) {
                Debug.exception(e);
                emsg = e.toString();
            }

            // A parse exception and a null parse result are handled alike: one error 34 to the
            // observer. The code value goes only to the log.
            if (result == null) {
                int code = defaultErrorCode;
                // Consulted only to choose the logged code; when the parser reports no failure,
                // the logged code stays at defaultErrorCode.
                WebserviceFailureResponse.Failure f = instance.jsonParser.getLastError();
                if (f != null) {
                    code = f.code;
                }
                Debug.debug3(1, "LOCMv2: code: ", code, ": ", emsg);
                instance.observer.error(34, null);
                return;
            }

            // only lookups deliver results; uploads are just acknowledged
            if (txn.transactionId == getRequestType) {
                // Replies to other transaction ids are dropped after a successful parse. If
                // result.results is null, applyResults throws on its length check.
                instance.applyResults(result.results);
            }
        }
        /**
         * Transport failures reach the observer as error 34, carrying the transport's description.
         */
        public final void onError(TransactionProcessor.Transaction txn, int error, String description) {
            Debug.debug3(1, "LOCMv2: error=", error, ", extra=", description);
            // The transport's own error number goes only to the log; the observer always receives
            // 34.
            owner.observer.error(34, description);
        }
    }

    /**
     * Created during field initialisation, before the constructor body assigns jsonParser; it only
     * reads owner's fields when a reply arrives.
     */
    private ResultListener resultListener = new ResultListener();
    private JsonParser jsonParser;
    private VoicePrivacy voicePrivacy;

    /**
     * jp and vp are stored as given; every request path calls both, so a null for either fails on
     * the first lookup or upload.
     */
    public LocationManagerV2(EventQueue dispatcher, Network net, JsonParser jp, VoicePrivacy vp, TransactionProcessor transport) {
        super(dispatcher, net, transport);
        jsonParser = jp;
        voicePrivacy = vp;
    }

    public final int getVersion() {
        return 2;
    }

    public final void getLocationInformation(final GroupList.Entry group) {
        dispatcher.enqueue(new EventQueue.Event() {
            public final void process() {
                // Checks run in this order when the event is processed: disabled gives 49, not
                // ready gives 33, lower layer down gives 19, and only when all pass is a request
                // built and sent.
                if (!enabled) {
                    observer.error(49, "Location");
                } else if (!ready) {
                    observer.error(33, "getLocationInformation");
                } else if (!network.isLowerLayerUp(false)) {
                    observer.error(19, null);
                } else {
                    // group must be non-null; only its id is read, and that happens on the event
                    // thread rather than at call time.
                    GroupLocationRequest gr = new GroupLocationRequest(group.id);

                    // Each request is wrapped with a hex-encoded nonce from
                    // voicePrivacy.getTransactionNonce().
                    WebserviceRequest wr = new WebserviceRequest(gr, Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                    // The packed JSON string becomes the transaction body; the nonce is fetched
                    // anew for each request.
                    String body = jsonParser.packWebserviceRequest(wr);

                    // The shared resultListener is attached here, so the reply and any transport
                    // error return through its onResponse or onError.
                    TransactionProcessor.EschatTransaction eschat = new TransactionProcessor.EschatTransaction(
                            serverUrl,
                            body,
                            true,
                            resultListener);
                    // Must be set before enqueue; without this id the reply would be parsed but
                    // never passed to applyResults.
                    eschat.transactionId = getRequestType;
                    eschat.setHeaders(WebserviceRequest.getHeaders(true));

                    // Returns once queued; the outcome reaches the observer later through the
                    // listener, never as a return value here.
                    transport.enqueue(eschat);
                }
            }
        });
    }

    public final void getLocationInformation(final GroupList.Entry[] groups) {
        dispatcher.enqueue(new EventQueue.Event() {
            public final void process() {
                if (!enabled) {
                    observer.error(49, "Location");
                } else if (!ready) {
                    observer.error(33, "getLocationInformation");
                } else if (!network.isLowerLayerUp(false)) {
                    observer.error(19, null);
                } else {
                    // groups and every entry must be non-null. An empty array sends an empty id
                    // list.
                    int[] groupIds = new int[groups.length];
                    // Ids are copied in array order; duplicates are kept, and a null entry throws
                    // NullPointerException inside the event.
                    for(int ii = 0; ii < groups.length; ii++) {
                        groupIds[ii] = groups[ii].id;
                    }

                    // Unlike the single-group path, this request carries a list of ids.
                    GroupsLocationRequest glr = new GroupsLocationRequest(groupIds);

                    WebserviceRequest wr = new WebserviceRequest(glr, Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                    String body = jsonParser.packWebserviceRequest(wr);

                    TransactionProcessor.EschatTransaction eschat = new TransactionProcessor.EschatTransaction(
                            serverUrl,
                            body,
                            true,
                            resultListener);
                    eschat.transactionId = getRequestType;
                    eschat.setHeaders(WebserviceRequest.getHeaders(true));

                    transport.enqueue(eschat);
                }
            }
        });
    }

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
                    // participants and every entry must be non-null; ids come from userId.
                    int[] participantIds = new int[participants.length];
                    for(int ii = 0; ii < participants.length; ii++) {
                        // Ids come from userId, not from the name.
                        participantIds[ii] = participants[ii].userId;
                    }
                    ContactsLocationRequest clr = new ContactsLocationRequest(participantIds);
                    WebserviceRequest wr = new WebserviceRequest(clr, Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                    String body = jsonParser.packWebserviceRequest(wr);

                    TransactionProcessor.EschatTransaction eschat = new TransactionProcessor.EschatTransaction(
                            serverUrl,
                            body,
                            true,
                            resultListener);
                    eschat.transactionId = getRequestType;
                    eschat.setHeaders(WebserviceRequest.getHeaders(true));

                    transport.enqueue(eschat);
                }
            }
        });
    }

    public final void getLocationInformation(final ContactList.Entry[] contacts) {
        dispatcher.enqueue(new EventQueue.Event() {
            public final void process() {
                if (!enabled) {
                    observer.error(49, "Location");
                } else if (!ready) {
                    observer.error(33, "getLocationInformation");
                } else if (!network.isLowerLayerUp(false)) {
                    observer.error(19, null);
                } else {
                    // Stays null when contacts is null or when no contact has hasLocation. The
                    // request is still sent with the null list. Entries must be non-null.
                    int[] participantIds = null;

                    if (contacts != null) {
                        int count = 0;
                        // Counting first lets the id array be sized exactly. For example, contacts
                        // with hasLocation true, false, true give count 2, and the second pass
                        // stores the first and third ids.
                        for(int ii = 0; ii < contacts.length; ii++) {
                            if (contacts[ii].hasLocation) {
                                count++;
                            }
                        }

                        if (count > 0) {
                            participantIds = new int[count];
                            int index = 0;
                            for(int ii = 0; ii < contacts.length; ii++) {
                                if (contacts[ii].hasLocation) {
                                    // index only advances on qualifying contacts, so
                                    // participantIds has no gaps.
                                    participantIds[index++] = contacts[ii].id;
                                }
                            }
                        }
                    }

                    // The same request type as the participant lookup is used, with ids taken from
                    // contacts[ii].id.
                    ContactsLocationRequest clr = new ContactsLocationRequest(participantIds);
                    WebserviceRequest wr = new WebserviceRequest(clr, Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                    String body = jsonParser.packWebserviceRequest(wr);

                    TransactionProcessor.EschatTransaction eschat = new TransactionProcessor.EschatTransaction(
                            serverUrl,
                            body,
                            true,
                            resultListener);
                    eschat.transactionId = getRequestType;
                    eschat.setHeaders(WebserviceRequest.getHeaders(true));

                    transport.enqueue(eschat);
                }
            }
        });
    }

    /**
     * Runs on the caller's thread with no enabled, ready or network checks. Every element must be
     * a LocationInfo, or toArray throws ArrayStoreException.
     */
    public final void upload(Vector locationInfoVec) {
        // The typed zero-length array gives a result sized to the vector. For example, two entries
        // give a LocationInfo array of length 2, and an empty vector gives an empty array.
        BulkUploadRequest bur = new BulkUploadRequest((LocationInfo[])locationInfoVec.toArray(new LocationInfo[0]));

        // Each upload gets its own nonce, just as each lookup does.
        WebserviceRequest wr = new WebserviceRequest(bur, Helpers.toHexString(voicePrivacy.getTransactionNonce()));
        String body = jsonParser.packWebserviceRequest(wr);

        TransactionProcessor.EschatTransaction eschat = new TransactionProcessor.EschatTransaction(
                serverUrl,
                body,
                true,
                resultListener);
        // This id makes the listener skip applyResults, so a successful upload is not reported to
        // the observer.
        eschat.transactionId = uploadRequestType;
        // Headers come from the same getHeaders(true) call that every lookup uses.
        eschat.setHeaders(WebserviceRequest.getHeaders(true));

        transport.enqueue(eschat);
    }

    /**
     * Rebuilds valid from zero, discarding any flags the parser set, then passes the same array to
     * the observer. results must be non-null; an empty array still reaches the observer.
     */
    private void applyResults(NamedLocationInfo[] results) {
        Debug.debug2(8, "LOCMv2: Got ", results.length, " results.");

        for(int ii = 0; ii < results.length; ii++) {
            // Cleared first so that only the bounds below decide each flag.
            results[ii].valid = 0;
            // Integer.MAX_VALUE leaves the bit clear.
            if (results[ii].longitude < Integer.MAX_VALUE) {
                results[ii].valid |= LocationInfo.IS_VALID_LONGITUDE;
            }
            if (results[ii].latitude < Integer.MAX_VALUE) {
                results[ii].valid |= LocationInfo.IS_VALID_LATITUDE;
            }
            // The bounds are exclusive: altitude 32766 sets the bit and 32767 leaves it clear,
            // while negative values always pass.
            if (results[ii].altitude < 32767) {
                results[ii].valid |= LocationInfo.IS_VALID_ALTITUDE;
            }
            if (results[ii].heading < 32767) {
                results[ii].valid |= LocationInfo.IS_VALID_HEADING;
            }
            if (results[ii].speed < 32767) {
                results[ii].valid |= LocationInfo.IS_VALID_SPEED;
            }
            if (results[ii].accuracy < 32767) {
                results[ii].valid |= LocationInfo.IS_VALID_ACCURACY;
            }
        }

        // The array is changed in place and then handed over; no copy is made.
        observer.results(results);
    }
}
