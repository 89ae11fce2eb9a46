/*
 * Performs location lookups and bulk location uploads as JSON web-service requests, then validates
 * the returned locations before passing them to the observer. Each lookup is queued on the event
 * queue, runs the same support, permission and network checks as the other variant, and packs a
 * typed request with a hex-encoded transaction nonce from VoicePrivacy. All transactions share one
 * LmResponse. The transaction type stamped on each request decides whether a successful reply is
 * delivered as results or silently accepted. Failures are reduced to observer error 34.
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
 * LocationManagerV2Internal - Manages location information for remote http system v2
 **/
public class LocationManagerV2Internal extends LocationManagerInternal
{

    //==========================================================================
    // Private Inner Types
    //==========================================================================
    
    private final class LmResponse implements TransactionProcessor.Response 
    {

        //----------------------------------
        // TransactionProcessor.Response interface methods
        //----------------------------------

        public void response(TransactionProcessor.Transaction t, byte[] data)
        {
            // Every successful body goes through parseResults. The transaction is passed along so
            // that parseResults can read the type stamped on it when the request was queued.
            parseResults(t, data);
        }

        public void error(TransactionProcessor.Transaction t, int errorCode, String description)
        {
            Debug.debug3(1, "LOCMv2: error=", errorCode, ", extra=", description);
            // The transport's error code is only logged. The observer gets 34 plus the transport's
            // description, the same code parse failures produce but without their detail.
            observer.error(34, description);
        }

    }


    //==========================================================================
    // Private Constants
    //==========================================================================
    
    private static int FAILURE_BAD_REQUEST_OBJECT = 0;
    /**
     * Of these failure constants, only FAILURE_UNKNOWN is read in this class. It is the code used
     * when the parser offers no failure of its own.
     */
    private static int FAILURE_BAD_REQUEST_PARAM  = 1;
    private static int FAILURE_NOT_ALLOWED        = 2;
    private static int FAILURE_UNKNOWN            = 3;

    /**
     * Stamped on each queued transaction and checked in parseResults. Only GET_LOCATIONS replies
     * are turned into observer results, so a successful bulk upload produces no callback.
     */
    private static int TRANSACTION_TYPE_GET_LOCATIONS     = 8192;
    private static int TRANSACTION_TYPE_BULK_UPLOAD       = 8193;

    
    //==========================================================================
    // Private Member Variables
    //==========================================================================

    private JsonParser   parser = null;
    /**
     * Supplies the transaction nonce that is hex-encoded into every request, lookups and bulk
     * uploads alike.
     */
    private VoicePrivacy voicePrivacy = null;
    private LmResponse   response = new LmResponse();

    //==========================================================================
    // Constructors, factory methods, destructors
    //==========================================================================
    
    public LocationManagerV2Internal(
        EventQueue    eventQueue, 
        Network network,
        JsonParser parser,
        VoicePrivacy voicePrivacy,
        TransactionProcessor tp)
    {
        super(eventQueue, network, tp);

        this.parser       = parser;
        this.voicePrivacy = voicePrivacy;
    }


    //==========================================================================
    // Public interface methods
    //==========================================================================


    // Location Manager Interface Implementation Methods
    
    public void getLocationInformation(final ContactList.Entry contacts[])
    {
        // The checks and request packing run later, when the event is processed, so they use the
        // flag and network state at that time. Every outcome is reported through the observer.
        eventQueue.enqueue(
            new EventQueue.Event() {
                public void process() {
                    if (!locationSupported) {
                        observer.error(49, "Location");
                        return;
                    }
                    if (!locationManagementAllowed) {
                        observer.error(33, "getLocationInformation");
                        return;
                    }
                    if (!network.isLowerLayerUp(false)) {
                        observer.error(19, null);
                        return;
                    }
                    // Convert params
                    int[] uids = null;
                    // A null array is passed on as a null id list, not an empty one. Every element
                    // of a non-null array is read, with no null check.
                    if (contacts != null) {
                        uids = new int[contacts.length];
                        for (int i=0; i < contacts.length; i++) {
                            // Contacts are sent by numeric id here, whereas the plain-text variant
                            // sends usernames.
                            uids[i] = contacts[i].id;
                        }
                    }
                    // Send request
                    WebserviceRequest req = new WebserviceRequest(
                        new ContactsLocationRequest(uids),
                        Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                    String data = parser.packWebserviceRequest(req);
                    // The packed JSON is the body, posted to the shared URL. The reply comes back
                    // through the shared LmResponse.
                    TransactionProcessor.TransactionV2 t = new TransactionProcessor.TransactionV2(url, data, true, response);
                    t.type = TRANSACTION_TYPE_GET_LOCATIONS;
                    // Headers come from WebserviceRequest.getHeaders(true), the same call every
                    // transaction in this class makes.
                    t.setSocketProperties(WebserviceRequest.getHeaders(true));
                    tp.queueTransaction(t);
                }
            });
    }

    public void getLocationInformation(final GroupList.Entry group)
    {
        eventQueue.enqueue(
            new EventQueue.Event() {
                public void process() {
                    if (!locationSupported) {
                        observer.error(49, "Location");
                        return;
                    }
                    if (!locationManagementAllowed) {
                        observer.error(33, "getLocationInformation");
                        return;
                    }
                    if (!network.isLowerLayerUp(false)) {
                        observer.error(19, null);
                        return;
                    }
                    // Send request
                    WebserviceRequest req = new WebserviceRequest(
                        new GroupLocationRequest(group.id),
                        Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                    String data = parser.packWebserviceRequest(req);
                    TransactionProcessor.TransactionV2 t = new TransactionProcessor.TransactionV2(url, data, true, response);
                    t.type = TRANSACTION_TYPE_GET_LOCATIONS;
                    t.setSocketProperties(WebserviceRequest.getHeaders(true));
                    tp.queueTransaction(t);
                }
            });
    }

    public void getLocationInformation(final GroupList.Entry groups[])
    {
        eventQueue.enqueue(
            new EventQueue.Event() {
                public void process() {
                    if (!locationSupported) {
                        observer.error(49, "Location");
                        return;
                    }
                    if (!locationManagementAllowed) {
                        observer.error(33, "getLocationInformation");
                        return;
                    }
                    if (!network.isLowerLayerUp(false)) {
                        observer.error(19, null);
                        return;
                    }
                    // Convert params
                    int[] gids = new int[groups.length];
                    // Unlike the contact overload, the groups array itself is read without a null
                    // check, so it must not be null.
                    for (int i=0; i < groups.length; i++) {
                        gids[i] = groups[i].id;
                    }
                    // Send request
                    WebserviceRequest req = new WebserviceRequest(
                        new GroupsLocationRequest(gids),
                        Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                    String data = parser.packWebserviceRequest(req);
                    TransactionProcessor.TransactionV2 t = new TransactionProcessor.TransactionV2(url, data, true, response);
                    t.type = TRANSACTION_TYPE_GET_LOCATIONS;
                    t.setSocketProperties(WebserviceRequest.getHeaders(true));
                    tp.queueTransaction(t);
                }
            });
    }

    public void getLocationInformation(final Participant participants[])
    {
        eventQueue.enqueue(
            new EventQueue.Event() {
                public void process() {
                    if (!locationSupported) {
                        observer.error(49, "Location");
                        return;
                    }
                    if (!locationManagementAllowed) {
                        observer.error(33, "getLocationInformation");
                        return;
                    }
                    if (!network.isLowerLayerUp(false)) {
                        observer.error(19, null);
                        return;
                    }
                    // Convert params
                    int[] uids = new int[participants.length];
                    for (int i=0; i < participants.length; i++) {
                        // Participants are identified by userId and packed as the same contacts
                        // request that the contact overload uses.
                        uids[i] = participants[i].userId;
                    }
                    // Send request
                    WebserviceRequest req = new WebserviceRequest(
                        new ContactsLocationRequest(uids),
                        Helpers.toHexString(voicePrivacy.getTransactionNonce()));
                    String data = parser.packWebserviceRequest(req);
                    TransactionProcessor.TransactionV2 t = new TransactionProcessor.TransactionV2(url, data, true, response);
                    t.type = TRANSACTION_TYPE_GET_LOCATIONS;
                    t.setSocketProperties(WebserviceRequest.getHeaders(true));
                    tp.queueTransaction(t);
                }
            });
    }

	public int getVersion()
	{
		return 2;
	}
    

    //==========================================================================
    // Internal interface methods
    //==========================================================================
    
    // LocationManagerInternal Implementation Methods
    
    public void bulkLocationUpload(Vector<LocationInfo> locationHistory)
    {
        // Runs directly on the caller's thread, with no event queue and no support, permission or
        // network checks. The whole history vector is copied into an array for the request.
        WebserviceRequest req = new WebserviceRequest(
            new BulkUploadRequest(locationHistory.toArray(new LocationInfo[0])),
            Helpers.toHexString(voicePrivacy.getTransactionNonce()));
        String data = parser.packWebserviceRequest(req);
        TransactionProcessor.TransactionV2 t = new TransactionProcessor.TransactionV2(url, data, true, response);
        // Marked as a bulk upload, so a successful reply is parsed but produces no observer
        // callback.
        t.type = TRANSACTION_TYPE_BULK_UPLOAD;
        t.setSocketProperties(WebserviceRequest.getHeaders(true));
        tp.queueTransaction(t);
    }
    

    //==========================================================================
    // Private Helper methods
    //==========================================================================

    private void parseResults(TransactionProcessor.Transaction transaction, byte[] data)
    {
        String s = new String(data);
        LocationManagerResponse response = null;
        String extra = null;
        Debug.debug1(32, "LOCMv2: parseResults: ", s);
        try {
            // A parser exception is logged and its text kept as extra for the failure log. Both a
            // thrown exception and a null return lead to the failure branch.
            response = parser.parseLocationManagerResponse(s);
        } catch (Exception e) {
            Debug.exception(e);
            extra = e.toString();
        }
        if (response == null) {
            // FAILED
            int code = FAILURE_UNKNOWN;
            // The parser's last recorded failure code is used when present; otherwise the code is
            // FAILURE_UNKNOWN. Either way it is only logged, because processFailure always reports
            // 34.
            WebserviceFailureResponse.Failure failure = parser.getLastError();
            if (failure != null) {
                code = failure.code;
            }
            processFailure(code, extra);
        } else if (transaction.type == TRANSACTION_TYPE_GET_LOCATIONS) {
            // SUCCESS
            parseLocationResults(response.results);
        }        
    }    
    
    private void parseLocationResults(NamedLocationInfo[] results)
    {
        // The parsed result array is passed on as is. The checks below only rewrite each entry's
        // valid mask.
        Debug.debug2(8, "LOCMv2: Got ", results.length, " results.");
        for (int i=0; i < results.length; i++) {
            // Any valid mask set by the parser is discarded and rebuilt from the field values.
            // Latitude and longitude count as valid unless they equal Integer.MAX_VALUE; the other
            // fields count as valid when below 32767. For example, altitude 120 sets its bit,
            // while 32767 leaves it clear.
            results[i].valid = 0;
        	if(results[i].longitude < Integer.MAX_VALUE)
        		results[i].valid |= LocationInfo.IS_VALID_LONGITUDE;
        	if(results[i].latitude < Integer.MAX_VALUE)
        		results[i].valid |= LocationInfo.IS_VALID_LATITUDE;
        	if(results[i].altitude < 32767)
        		results[i].valid |= LocationInfo.IS_VALID_ALTITUDE;
        	if(results[i].heading < 32767)
        		results[i].valid |= LocationInfo.IS_VALID_HEADING;
        	if(results[i].speed < 32767)
        		results[i].valid |= LocationInfo.IS_VALID_SPEED;
        	if(results[i].accuracy < 32767)
        		results[i].valid |= LocationInfo.IS_VALID_ACCURACY;
        }
        // The same array the parser produced goes to the observer, with its valid masks updated in
        // place.
        observer.results(results);
    }

    private void processFailure(int code, String extra)
    {
        // The failure code and any exception text appear only in the debug log. The observer
        // always receives error 34 with a null description.
        Debug.debug3(1, "LOCMv2: code: ", code, ": ", extra);
        observer.error(34, null);
    }

    
} // end of LocationManagerV2Internal
