/*
 * Builds location lookups and bulk location uploads as query-string and form-parameter requests,
 * and decodes the plain-text replies. Each lookup is queued on the event queue. When it runs, it
 * checks the support flag, the management flag and the network, then queues an HTTP transaction on
 * the shared URL. Every transaction, lookups and bulk uploads alike, reports back through the
 * single LmResponse instance. Its parseResults reads a leading numeric result code and decides
 * whether to decode a location table, report an error through the observer, or ignore the reply.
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

/**
 * LocationManagerV1Internal - Manages location information v1 for remote http system
 **/
public final class LocationManagerV1Internal extends LocationManagerInternal
{

    //==========================================================================
    // Private Inner Types
    //==========================================================================

    private static final int NO_CALL_ENDED = 0xFF;
    
    /**
     * Passes success bodies to parseResults and turns transport failures into observer errors. The
     * same instance serves every transaction this class queues, so replies to lookups and to bulk
     * uploads take the same path.
     */
    private final class LmResponse implements TransactionProcessor.Response 
    {

        //----------------------------------
        // TransactionProcessor.Response interface methods
        //----------------------------------

        public void response(TransactionProcessor.Transaction t, byte[] data)
        {
            parseResults(t, data);
        }

        public void error(TransactionProcessor.Transaction t, int errorCode, String description)
        {
            Debug.debug3(1, "LOCMv1: error=", errorCode, ", extra=", description);
            // The processor's own error code is only logged. The observer always receives 34,
            // together with the processor's description.
            observer.error(34, description);
        }

    }


    //==========================================================================
    // Private Member Variables
    //==========================================================================

    private LmResponse response = new LmResponse();
    
    
    //==========================================================================
    // Constructors, factory methods, destructors
    //==========================================================================
    
    public LocationManagerV1Internal(
        EventQueue    eventQueue, 
        Network network,
        TransactionProcessor tp)
    {
        super(eventQueue, network, tp);
    }


    //==========================================================================
    // Public interface methods
    //==========================================================================


    // Location Manager Interface Implementation Methods
    
    public void getLocationInformation(final ContactList.Entry contacts[])
    {
        // The checks and the request-building both run later, when the event queue processes the
        // event, so they see the flag and network state at that moment rather than at call time.
        // All outcomes, including rejections, reach the caller through the observer.
        eventQueue.enqueue(
            new EventQueue.Event() {
                public void process() {
                    // The checks run in a fixed order: support, then management permission, then
                    // the lower network layer. The first one that fails decides the error code,
                    // and no request is sent.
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
                    Hashtable<String, String> urlParams = new Hashtable<String, String>(2);
                    urlParams.put("page", "getLocation");
                    // A null or empty array sends no "contacts" parameter at all, so the request
                    // contains only the page name.
                    if (contacts != null && contacts.length > 0) {
                        String contactsStr = "";
                        for (int i=0; i < contacts.length; i++) {
                            if (contacts[i] != null) {
                                // Null entries are skipped without leaving gaps. For example,
                                // [alice, null, bob] becomes "alice,bob". If every entry is null,
                                // "contacts" is still sent as an empty string.
                                if (contactsStr.length() > 0) {
                                    contactsStr += ",";
                                }
                                contactsStr += contacts[i].username;
                            }
                        }
                        urlParams.put("contacts", contactsStr);
                    }
                    // Send request
                    tp.queueTransaction(url, urlParams, response);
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
                    Hashtable<String, String> urlParams = new Hashtable<String, String>(2);
                    urlParams.put("page", "getLocation");
                    // Only the group's name is sent. The request carries no group id.
                    urlParams.put("group", group.name);
                    // Send request
                    tp.queueTransaction(url, urlParams, response);
                }
            });
    }

    /**
     * Unlike the other lookups, this one never sends anything. After the support check it always
     * reports error 49 with "requires V2", and it skips the permission and network checks.
     */
    public void getLocationInformation(final GroupList.Entry groups[])
    {
        eventQueue.enqueue(
            new EventQueue.Event() {
                public void process() {
                    if (!locationSupported) {
                        observer.error(49, "Location");
                        return;
                    }
                    observer.error(49, "requires V2");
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
                    Hashtable<String, String> urlParams = new Hashtable<String, String>(2);
                    urlParams.put("page", "getLocation");
                    if (participants != null && participants.length > 0) {
                        String contactsStr = "";
                        for (int i=0; i < participants.length; i++) {
                            if (participants[i] != null) {
                                if (contactsStr.length() > 0) {
                                    contactsStr += ",";
                                }
                                // Participants are identified by name here, where the contact
                                // overload uses username. Both are joined into the same "contacts"
                                // parameter.
                                contactsStr += participants[i].name;
                            }
                        }
                        urlParams.put("contacts", contactsStr);
                    }
                    // Send request
                    tp.queueTransaction(url, urlParams, response);
                }
            });
    }

	public int getVersion()
	{
		return 1;
	}
    
    
    //==========================================================================
    // Internal interface methods
    //==========================================================================

    
    // LocationManagerInternal Implementation Methods
    
    public void bulkLocationUpload(Vector<LocationInfo> locationHistory)
    {
        // Runs on the caller's thread. It does not go through the event queue, and it does not
        // check the support flag, the permission flag or the network.
        Hashtable<String, String> urlParams = new Hashtable<String, String>(2);
        urlParams.put("page", "bulkLocationUpload");

        // Package params
        Hashtable<String, String> postParams = new Hashtable<String, String>();
        int size = locationHistory.size();
        // The post body holds "COUNT" plus one key per entry, "0" through "size-1". Two entries
        // give COUNT=2, 0=..., 1=...; an empty history sends only COUNT=0.
        postParams.put("COUNT", Integer.toString(size));
        for (int i = 0; i < size; i++) {
            postParams.put(Integer.toString(i), buildLocationString(locationHistory.get(i)));
        }
        
        // The reply goes through the same parseResults as lookups. A result code of 40 is silently
        // ignored, and any code other than 36 or 40 reaches the observer as error 34.
        tp.queueTransaction(url, urlParams, postParams, response);
    }
    

    //==========================================================================
    // Private Helper methods
    //==========================================================================

    private String buildLocationString(LocationInfo info) 
    {
        // Signal strength and network type are read from the network once per entry, at upload
        // time. Every history entry therefore carries the current values, not those in effect when
        // the position was recorded.
        String signalStrength = Integer.toString(network.getSignalStrength());
        String networkType = Integer.toString(network.getNetworkType());
        // NO_CALL_ENDED is 0xFF, so this field is always written as "255".
        String callFailuresString = Integer.toString(NO_CALL_ENDED);
        
        // Each entry becomes one comma-separated line: timestamp, the entry's own CSV fields,
        // "false", network type, signal strength, "0", "255", "0", "0". The fixed fields are
        // written the same way for every entry.
        StringBuilder builder = new StringBuilder();
        builder.append(info.timestamp);     // Timestamp
        builder.append(",");
        builder.append(info.getCsvString()); // Location Information
        builder.append(",");
        builder.append(Boolean.toString(false));
        builder.append(",");
        builder.append(networkType);        // Network Type
        builder.append(",");
        builder.append(signalStrength);     // Signal Strength
        builder.append(",");
        builder.append("0");
        builder.append(",");
        builder.append(callFailuresString); // Call Failures
        builder.append(",");                
        builder.append("0");
        builder.append(",");
        builder.append("0");

        return builder.toString();
    }
    
    /**
     * Decodes the text reply. It reads a leading integer result code, then branches on it. Only
     * code 36 carries a location table, which is handed to parseLocationResults as the text after
     * the code's separator.
     */
    private void parseResults(TransactionProcessor.Transaction transaction, byte[] data)
    {
        String d = Helpers.byteArrayToString(data);
        int result = -1;
        int index = -1;
        int tmp = -1;

        Debug.debug1(8, "LOCMv1: Result len: ", String.valueOf(d.length()));
        Debug.debug1(32, "LOCMv1: Result data: ", d);

        // The result code ends at the first ':', ' ', '\r' or '\n'
        index = d.indexOf(':');
        // The code ends at the earliest of ':', space, CR or LF. A ':' at position 0 still counts,
        // which makes the code empty so it fails to parse. A space, CR or LF at position 0 is
        // ignored by the > 0 test. For "36:1\nbob,..." the index is 2 and the code is 36.
        if ((tmp = d.indexOf(' ')) > 0 &&
            (tmp < index || index < 0)) {
            index = tmp;
        }
        if ((tmp = d.indexOf('\r')) > 0 &&
            (tmp < index || index < 0)) {
            index = tmp;
        }
        if ((tmp = d.indexOf('\n')) > 0 &&
            (tmp < index || index < 0)) {
            index = tmp;
        }
        // If no separator is found, or the text before it is not an integer, result stays -1 and
        // the reply falls to the default branch, error 34.
        if (index >= 0) {
            Debug.debug3(32, "LOCMv1: Index: ", Integer.toString(index), ", substring: ", d.substring(0, index));
            try {
                result = Integer.parseInt(d.substring(0, index));
            } catch (NumberFormatException e) {
                Debug.debug1(2, "LOCMv1: ", e.toString());
            }
        }
        Debug.debug1(8, "LOCMv1: Result Code: ", Integer.toString(result));
        switch (result) {
            case 36:
                // Everything after the single separator character is passed on. For
                // "36:1\nbob,10,20,30,40,50,60" this is "1\nbob,10,20,30,40,50,60".
                parseLocationResults(d.substring(index+1));
                break;
            case 26:
                Debug.debug0(2, "LOCMv1: Authentication Problem");
                observer.error(34, null);
                break;
            case 40:
                // We do nothing with this return code.
                break;
            default:
                observer.error(34, null);
        }

    }

    private void parseLocationResults(String results)
    {
        if (results == null) {
            observer.results(null);
            return;
        }

        // Lines may end in LF or CRLF. String.split drops trailing empty strings, so a final
        // newline does not add a line that would break the count check below.
        String[] lines = results.split("\r?\n");
        if (lines == null || lines.length == 0 || lines[0] == null) {
            observer.results(null);
            return;
        }
        
        int count;
        try {
            count = Integer.parseInt(lines[0]);
        } catch (NumberFormatException e) {
            Debug.debug1(2, "LOCMv1: ", e.toString());
            observer.results(null);
            return;
        }
        Debug.debug1(8, "LOCMv1: Result count: ", Integer.toString(count));
        // The first line must give a positive count that exactly matches the number of following
        // lines. For example, "2" followed by three data lines is rejected, and so is a count of
        // 0, even for an empty table. Every rejection reports null results to the observer.
        if (count <= 0 || lines.length != (count+1)) {
            Debug.debug3(2, "LOCMv1: Results size error: ", Integer.toString(count), ":", Integer.toString(lines.length));
            observer.results(null);
            return;
        }
        
        NamedLocationInfo[] locations = new NamedLocationInfo[count];
        for (int i = 1; i <= count; i++) {
            // Each data line needs exactly seven comma-separated fields: name, longitude,
            // latitude, altitude, heading, speed, accuracy. One bad line discards the whole table,
            // including entries already built.
            String[] elements = lines[i].split(",");
            if (elements == null || elements.length != 7) {
                Debug.debug3(2, "LOCMv1: Location results error: Line=", Integer.toString(i), ":", lines[i]);
                observer.results(null);
                return;
            }

            // Entries from this reply never carry a user id. The valid mask starts empty and gains
            // one bit for each field that parses and passes its limit.
            locations[i-1] = new NamedLocationInfo();
            locations[i-1].valid = 0;
            locations[i-1].userId = 0;
            locations[i-1].username = elements[0];

   			// If a field is not a number, the field keeps its default and its valid bit stays
   			// clear. The rest of the line is still used.
   			try {
            	locations[i-1].longitude = Integer.parseInt(elements[1]);
            	// Only Integer.MAX_VALUE itself is excluded, so any other parsed value, including
            	// a negative one, marks the coordinate valid.
            	if(locations[i-1].longitude < Integer.MAX_VALUE)
            		locations[i-1].valid |= LocationInfo.IS_VALID_LONGITUDE;
    		} catch (NumberFormatException e) { }
   			try {
            	locations[i-1].latitude = Integer.parseInt(elements[2]);
            	if(locations[i-1].latitude < Integer.MAX_VALUE)
            		locations[i-1].valid |= LocationInfo.IS_VALID_LATITUDE;
    		} catch (NumberFormatException e) { }
   			try {
            	locations[i-1].altitude = Integer.parseInt(elements[3]);
            	// The remaining numeric fields use 32767 as the bound instead. Any value of 32767
            	// or more is stored but left unflagged, while negative values are flagged.
            	if(locations[i-1].altitude < 32767)
            		locations[i-1].valid |= LocationInfo.IS_VALID_ALTITUDE;
    		} catch (NumberFormatException e) { }
   			try {
            	locations[i-1].heading = Integer.parseInt(elements[4]);
            	if(locations[i-1].heading < 32767)
            		locations[i-1].valid |= LocationInfo.IS_VALID_HEADING;
    		} catch (NumberFormatException e) { }
   			try {
            	locations[i-1].speed = Integer.parseInt(elements[5]);
            	if(locations[i-1].speed < 32767)
            		locations[i-1].valid |= LocationInfo.IS_VALID_SPEED;
    		} catch (NumberFormatException e) { }
   			try {
            	locations[i-1].accuracy = Integer.parseInt(elements[6]);
            	if(locations[i-1].accuracy < 32767)
            		locations[i-1].valid |= LocationInfo.IS_VALID_ACCURACY;
    		} catch (NumberFormatException e) { }
        }

        // SUCCESS
        observer.results(locations);
    }
    
} // end of LocationManagerV1Internal
