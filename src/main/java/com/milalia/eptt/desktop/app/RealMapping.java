/*
 * Keeps map state for a desktop client and feeds it to registered Observer views through three
 * contexts: contacts, groups and call participants. Each context holds its own center, zoom and
 * list of shown entries, and setContext switches between them and tells observers what moved.
 * Location queries go to the app's LocationManager, and LocationObserverMap.results fills
 * locationCache, rebuilds the current context's LocationEntry list and pushes it to observers
 * before starting a repeating Swing timer that queries again. During large-group calls only recent
 * talkers are shown; they are tracked in largeGroupTalkerMap with idle timestamps that a one-shot
 * timer ages out. Reverse-geocoded addresses are fetched on a background thread and cached per
 * user.
 */
package com.milalia.eptt.desktop.app;

import com.milalia.eptt.core.api.Call;
import com.milalia.eptt.core.api.LocationManager;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.FeatureKey;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.NamedLocationInfo;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.core.common.Presence;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Location;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.dispatchcommon.StringHelpers;
import com.milalia.eptt.dispatchcommon.config.LocalConfiguration;
import com.milalia.eptt.jcommon.lists.ListHelper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class RealMapping {

    /**
     * Scale between degrees and the integer coordinates in LocationInfo and LocationEntry; for
     * example 39.828175 degrees is stored as 39828175 by setBaseStationLatLong.
     */
    public final static double LOC_MULT = Math.pow(10, 6);

    /**
     * Reuse threshold in degrees for cached addresses, compared with the sum of the absolute
     * latitude and longitude changes. A move of 0.0002 in latitude and 0.0001 in longitude sums to
     * 0.0003, which exceeds it and forces a new lookup.
     */
    private static final double COORDINATE_TOLERANCE = 0.000277778;

    /**
     * Upper bound on cachedLocationsMap; when a put makes the size 1001, the least recently
     * accessed user entry is evicted.
     */
    private static final int CACHED_LOCATION_MAX = 1000;

    private DesktopEpttApp app;

    private GeoCoder geo = new GeoCoder();

    /**
     * Location implementation given to app.main while location reporting is registered; it answers
     * with locationInfo, which holds the base station coordinates scaled by LOC_MULT.
     */
    private LocationServer location = new LocationServer();
    private LocationInfo locationInfo = new LocationInfo();

    /**
     * True while location is registered with app.main, so registerLocation(location) runs once per
     * enable and registerLocation(null) undoes it.
     */
    private boolean locationRegistered;

    private MapContext currentContext;
    /**
     * Last list view shown before a call; setContext only records the outgoing context when it is
     * not the call context, so this never holds callContext.
     */
    private MapContext previousContext;
    private ContactsMapContext contactListContext = new ContactsMapContext();
    private GroupsMapContext groupListContext = new GroupsMapContext();
    private CallMapContext callContext = new CallMapContext();

    /**
     * Talkers shown during a large-group call, keyed by user id. idleTime stays INVALID_TIMEOUT
     * from the moment the user takes the floor until another talker takes it or the floor goes
     * idle, and then holds the wall-clock milliseconds of that event.
     */
    private HashMap<Integer, LocationParticipant> largeGroupTalkerMap = new HashMap<Integer, LocationParticipant>();
    /**
     * Milliseconds a large-group talker stays on the map after going idle; also the default delay
     * of the one-shot expiry timer.
     */
    private static int LARGE_GROUP_TALKER_TIMEOUT = 10000;
    /**
     * Marker for an active talker in LocationParticipant.idleTime; the boxed Long values unbox
     * when compared with it.
     */
    private static long INVALID_TIMEOUT = 0;

    /**
     * Period in milliseconds of the repeating location query timer for the contact and group
     * contexts.
     */
    private int locationUpdateFreq = 30000;

    private Timer locationUpdateTimer;
    private Timer locationLargeGroupUpdateTimer;
    /**
     * Views notified of each map change, called in registration order.
     */
    private LinkedList<Observer> obsList = new LinkedList<Observer>();

    /**
     * Reverse-geocoded address per username. Access order (third constructor argument true) makes
     * get and put refresh an entry, so eviction drops the user looked up longest ago. It is only
     * read or written while holding its own monitor in getAddressForLocation.
     */
    private Map<String, CachedLocationEntry> cachedLocationsMap =
            new CachedLocationLinkedHashMap<String, CachedLocationEntry>(16, 0.75f, true);

    /**
     * Call set by CallManagerObserverMap.call and cleared when it ends; isLargeGroup and the
     * override-call checks read it.
     */
    private Call call = null;
    /**
     * Participant who last took the floor in a large-group call; their idle time is stamped when
     * someone else takes over.
     */
    private Participant lastTalker = null;

    /**
     * Zero for both means no base station is set, and moveMapToBaseStation then refuses to move.
     */
    private double baseStationLat, baseStationLong;

    private MainObserverMap mainObserver = new MainObserverMap();
    private LocationObserverMap locationObserver = new LocationObserverMap();
    private CallManagerObserverMap cmObserver = new CallManagerObserverMap();
    private CallObserverMap callObserver = new CallObserverMap();

    /**
     * Latest NamedLocationInfo per user, keyed by username + "+" + userId. Each list builder looks
     * entries up with the same key format, so a change to the key must be made in all of them.
     */
    private HashMap<String, NamedLocationInfo> locationCache = new HashMap<String, NamedLocationInfo>();

    public RealMapping(DesktopEpttApp app) {
        this.app = app;
        // Starts in the contacts context with a fixed center and zoom 4; the other contexts keep
        // zoom -1 until setContext copies the current view into them on first use.
        currentContext = contactListContext;
        previousContext = contactListContext;
        currentContext.zoomLevel = 4;
        currentContext.centerLat = 39.828175;
        currentContext.centerLong = -98.5795;
        Debug.debug1(8, "RealMapping: zoomLevel: ", currentContext.zoomLevel);
        // Marks latitude, longitude, speed and accuracy as valid in the reported base station
        // location, though only latitude and longitude are assigned in this class.
        locationInfo.valid = LocationInfo.IS_VALID_LATITUDE | LocationInfo.IS_VALID_LONGITUDE
                | LocationInfo.IS_VALID_SPEED | LocationInfo.IS_VALID_ACCURACY;
        ActionListener al = new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                triggerLocationUpdate();
            }
        };
        // Repeating timer that calls triggerLocationUpdate every locationUpdateFreq ms. It is
        // started when results arrive outside the call context and stopped on entering the call
        // context.
        locationUpdateTimer = new Timer(locationUpdateFreq, al);
        al = new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                Debug.debug(8, "RealMapping: locationLargeGroupTimer expired");
                setLargeGroupTimerIfNeeded();
            }
        };
        // One-shot timer that fires when the oldest idle large-group talker is due to be dropped;
        // its handler rebuilds the call list, which prunes expired talkers, and then re-arms for
        // the next one.
        locationLargeGroupUpdateTimer = new Timer(LARGE_GROUP_TALKER_TIMEOUT, al);
        locationLargeGroupUpdateTimer.setRepeats(false);
    }

    public MainObserverMap getMainObserver() {
        return mainObserver;
    }

    public LocationObserverMap getLocationObserver() {
        return locationObserver;
    }

    public CallManagerObserverMap getCallManagerObserver() {
        return cmObserver;
    }

    public CallObserverMap getCallObserver() {
        return callObserver;
    }

    /**
     * Halts both timers and clears each context's entries and location data. Centers and zoom
     * levels are kept, so the next show call returns to the last view of that context.
     */
    public void stop() {
        locationUpdateTimer.stop();
        locationLargeGroupUpdateTimer.stop();
        contactListContext.resetList();
        groupListContext.resetList();
        callContext.resetList();
    }

    /**
     * Shows only the given contacts. Setting isAll false stops updateMapForContactListContext from
     * replacing them with the full list, and each observer's first-response flag is cleared before
     * the switch.
     */
    public void showContacts(ContactList.Entry[] entries) {
        Debug.debug1(8, "RealMapping: showContacts: ", entries);
        for (ListIterator<Observer> iter = obsList.listIterator(); iter.hasNext(); ) {
            final Observer o = iter.next();
            o.setFirstResponse(false);
        }
        contactListContext.isAll = false;
        synchronized (contactListContext) {
            contactListContext.entries = entries;
        }
        setContext(contactListContext);
        getLocationInformation();
    }

    /**
     * Returns to the contacts context with the list it already holds; null entries there mean the
     * full contact list is built when locations arrive.
     */
    public void showContacts() {
        Debug.debug0(8, "RealMapping: showContacts");
        setContext(contactListContext);
        getLocationInformation();
    }

    /**
     * A null entry clears the group selection and falls back to contacts, so later showGroup()
     * calls also land on contacts.
     */
    public void showGroup(GroupList.Entry entry) {
        if (entry != null) {
            synchronized (groupListContext) {
                groupListContext.entries = new GroupList.Entry[]{entry};
                for (ListIterator<Observer> iter = obsList.listIterator(); iter.hasNext(); ) {
                    final Observer o = iter.next();
                    o.setFirstResponse(false);
                }
            }
            setContext(groupListContext);
        } else {
            synchronized (groupListContext) {
                groupListContext.entries = null;
            }
            setContext(contactListContext);
        }
        getLocationInformation();
    }

    /**
     * A null array is ignored: the context and the map stay as they are.
     */
    public void showGroups(GroupList.Entry[] entries) {
        if (entries != null) {
            synchronized (groupListContext) {
                groupListContext.entries = entries;
            }
            setContext(groupListContext);
            getLocationInformation();
        }
    }

    /**
     * Shows the last group selection again, or contacts when none is held.
     */
    public void showGroup() {
        if (groupListContext.entries == null)
            setContext(contactListContext);
        else
            setContext(groupListContext);
        getLocationInformation();
    }

    /**
     * In a large-group call the given participants are dropped and only the talkers in
     * largeGroupTalkerMap are shown; buildCallParticipantLocationEntries copies them into entries.
     * setLocations first pushes the call context's existing data and, after the rebuild, the new
     * list.
     */
    public void showCallParticipants(Participant[] entries) {
        Debug.debug1(8, "RealMapping: showCallParticipants, participants.count=",
                entries != null ? entries.length : "null");
        setContext(callContext);
        if (isLargeGroup()) {
            callContext.entries = null;
            setLocations();
        } else
            callContext.entries = entries;
        // Builds the call locationData from locationCache or the talker map. A LocationManager of
        // version 2 or later gets no call query in getLocationInformation, so positions then
        // arrive per participant through CallObserverMap.location.
        buildCallParticipantLocationEntries();
        getLocationInformation();
        setLocations();
    }

    public void showCallParticipants() {
        Debug.debug0(8, "RealMapping: showCallParticipants");
        setContext(callContext);
        getLocationInformation();
    }

    /**
     * Switches the current context and tells each observer about it. A context with zoom -1
     * inherits the outgoing center and zoom, so no move is signalled; otherwise a different zoom
     * or center triggers mapZoomChangeInd or mapCenterLocChangeInd. The description is built from
     * resource bundle keys according to the new context and its entries.
     */
    private void setContext(MapContext context) {
        String name = "unknown";
        if (currentContext != callContext) previousContext = currentContext;
        if (context == contactListContext)
            name = "contactList";
        else if (context == groupListContext)
            name = "groupList";
        else if (context == callContext) {
            name = "call";
            // Entering a call halts periodic queries, and LocationObserverMap.results won't
            // restart them while the call context is current.
            locationUpdateTimer.stop();
        }
        boolean moveCenter = false;
        boolean moveZoom = false;
        String desc = app.rb.getString("showing") + " ";

        System.err.println("RealMapping: setContext: moveCenter: " +
                context.zoomLevel + ", " + currentContext.zoomLevel + ", " + moveCenter);
        // Example: switching from contacts at zoom 4 to a group context never shown before (zoom
        // -1) sets the group zoom to 4 and copies the center, so moveZoom and moveCenter both stay
        // false.
        if (context.zoomLevel < 0) {
            context.zoomLevel = currentContext.zoomLevel;
            context.setCenterLatLong(currentContext.centerLat, currentContext.centerLong);
        } else if (currentContext.zoomLevel != context.zoomLevel) {
            moveZoom = true;
        }
        System.err.println("RealMapping: context zooms: " + contactListContext.zoomLevel + ", " +
                groupListContext.zoomLevel + ", " +
                callContext.zoomLevel);

        System.err.println("RealMapping: zoomLevel: " + currentContext.zoomLevel + " -> " + context.zoomLevel);

        System.err.println("RealMapping: Setting new context: " + name + ", moveZoom: " + moveZoom);
        System.err.println("RealMapping: center: " + currentContext.centerLat + ", " + currentContext.centerLong +
                " -> " + context.centerLat + ", " + context.centerLong);

        // Exact double comparison: any difference in center, however small, moves the observers'
        // maps.
        if (currentContext.centerLat != context.centerLat || currentContext.centerLong != context.centerLong) {
            moveCenter = true;
        }

        currentContext = context;
        if (currentContext == callContext) {
            String callDetails = app.rb.getString("callParticipants");
            desc += callDetails;
        } else if (currentContext == groupListContext && groupListContext.entries != null) {
            synchronized (groupListContext) {
                // A single group is described by its humanized name; several groups get a generic
                // label.
                if (groupListContext.entries.length == 1) {
                    String groupName = ListHelper.getHumanizedGroupName(groupListContext.entries[0].getName());
                    desc += app.rb.getString("groupl") + " " + groupName;
                } else {
                    desc += app.rb.getString("requestedGroups");
                }
            }

        } else if (currentContext == contactListContext && contactListContext.entries != null &&
                !contactListContext.isAll) {
            // Contacts chosen through showContacts(entries) get the requested label; the full
            // list, or no list yet, gets the all-contacts label.
            desc += app.rb.getString("requestedContacts");
        } else {
            desc += app.rb.getString("allContacts");
        }
        System.err.println("RealMapping: setContext: moveCenter: " +
                moveCenter + ", " +
                moveZoom + ", " +
                currentContext.centerLat + ", " + currentContext.centerLong);
        // Center is reported before zoom, and every observer gets the description even when
        // nothing moved.
        for (ListIterator<Observer> iter = obsList.listIterator(); iter.hasNext(); ) {
            final Observer o = iter.next();
            if (moveCenter) o.mapCenterLocChangeInd(currentContext.centerLat, currentContext.centerLong);
            if (moveZoom) o.mapZoomChangeInd(currentContext.zoomLevel);
            o.setContextDescription(desc);
        }
    }

    /**
     * Leaves the call view for the last list context seen before the call.
     */
    void showPreviousContextIfCurrentContextIsCallContext() {
        if (currentContext == callContext) setContext(previousContext);
    }

    /**
     * Asks the LocationManager for the current context's positions; the answers arrive later in
     * LocationObserverMap.results. During an override call nothing is queried, and for calls only
     * managers older than version 2 are asked, by user id.
     */
    private void getLocationInformation() {
        Debug.debug1(8, "RealMapping: getLocationInformation, context=", currentContext.getClass().toString());

        if (currentContext == callContext)
            if (call != null) {
                if (call.getOverrideCall()) {
                    Debug.debug0(2, "RealMapping: don't fetch location during override call");
                    return;
                }
            }
        final LocationManager lm = app.getLocationManager();

        if (lm == null) {
            Debug.debug0(2, "RealMapping: LocationManager is null");
        } else {
            if (currentContext == callContext) {
                if (lm.getVersion() >= 2) {
                    Debug.debug0(8, "RealMapping: skip getLocationInformation for call in newer location manager");
                } else {
                    synchronized (callContext) {
                        // Collects each participant's user id into an array of the same length for
                        // the id-based query.
                        final int[] uids = new int[callContext.entries.length];
                        for (int i = 0, l = uids.length; i < l; i++) {
                            uids[i] = callContext.entries[i].userId;
                        }
                        lm.getLocationInformationByUserId(uids);
                    }
                }
            } else if (currentContext == groupListContext) {
                synchronized (groupListContext) {
                    // One group uses the single-entry overload and several use the array overload;
                    // showGroup and showGroups only switch to this context with a non-null array.
                    if (groupListContext.entries.length == 1)
                        lm.getLocationInformation(groupListContext.entries[0]);
                    else
                        lm.getLocationInformation(groupListContext.entries);
                }
            } else if (currentContext == contactListContext) {
                // A null array asks for the whole contact list, which is used while isAll is true.
                ContactList.Entry[] a = contactListContext.isAll ? null : contactListContext.entries;
                lm.getLocationInformation(a);
            } else {
                lm.getLocationInformation((ContactList.Entry[]) null);
            }
        }
    }

    /**
     * Timer callback that queries contacts or groups again as getLocationInformation does, but
     * stops the timer when another context is current.
     */
    public void triggerLocationUpdate() {
        Debug.debug0(8, "RealMapping: triggerLocationUpdate");
        final LocationManager lm = app.getLocationManager();

        if (lm == null) {
            Debug.debug0(2, "RealMapping: LocationManager is null");
        } else if (app == null) {
            Debug.debug0(2, "RealMapping: app is null");
        } else {
            if (currentContext == contactListContext) {
                ContactList.Entry[] a = contactListContext.isAll ? null : contactListContext.entries;
                lm.getLocationInformation(a);
            } else if (currentContext == groupListContext) {
                // Only a single selected group is refreshed periodically, and several groups are
                // not queried. The length is checked again under the lock because showGroup can
                // swap the array in between.
                if (groupListContext.entries.length == 1) {
                    synchronized (groupListContext) {
                        if (groupListContext.entries.length == 1)
                            lm.getLocationInformation(groupListContext.entries[0]);
                        else
                            lm.getLocationInformation(groupListContext.entries);
                    }
                }
            } else {
                locationUpdateTimer.stop();
            }
        }
    }

    /**
     * Resolves an address for the user's position on a new thread, so the network lookup stays off
     * the Swing thread. Non-empty results are handed back on the event thread to each observer's
     * setContactAddress.
     */
    public void getAddressForLocation(final String username, final double lat, final double lng) {
        Debug.debug1(8, "RM: getAddressForLocation username=", username);
        Runnable runnable = new Runnable() {
            public void run() {
                String mapApiKey = app.configBundle.getString("mapApiKey");
                String addr;
                // The whole check, lookup and store sequence holds the cache lock, so a concurrent
                // request for any user waits for a geocoder call already in progress.
                synchronized (cachedLocationsMap) {
                if (cachedLocationsMap.containsKey(username)) {
                    Debug.debug1(8, "RM: getAddressForLocation  KEY FOUND username=", username);
                    CachedLocationEntry cachedLoc = cachedLocationsMap.get(username);
                    // Sum of absolute degree changes: cached (10.0, 20.0) against a new (10.0001,
                    // 20.0001) gives 0.0002, under the tolerance, so the cached address is reused.
                    double delta = Math.abs(cachedLoc.latitude - lat) + Math.abs(cachedLoc.longitude - lng);
                    if (delta > COORDINATE_TOLERANCE) {
                        Debug.debug3(8, "RM: getAddressForLocation  KEY FOUND -> UPDATE KEY DO REQUEST username=", username, "  delta= ", delta);
                        addr = geo.getAddressForLocation(mapApiKey, lat, lng, app.locale.getLanguage());
                        cachedLoc.latitude = lat;
                        cachedLoc.longitude = lng;
                        cachedLoc.addr = addr;
                        // get already refreshed this entry's access order; the put stores the same
                        // updated object again.
                        cachedLocationsMap.put(username, cachedLoc);
                    } else {
                        Debug.debug3(8, "RM: getAddressForLocation  KEY FOUND -> USED CACHED LOCATION username=", username, "  delta=", delta);
                        addr = cachedLoc.addr;
                    }
                } else {
                    Debug.debug1(8, "RM: getAddressForLocation  KEY NOT FOUND DO REQUEST username=", username);
                    addr = geo.getAddressForLocation(mapApiKey, lat, lng, app.locale.getLanguage());
                    CachedLocationEntry cachedLoc = new CachedLocationEntry();
                    cachedLoc.latitude = lat;
                    cachedLoc.longitude = lng;
                    cachedLoc.addr = addr;
                    // A null or empty address is cached as well, so a repeat request near the same
                    // spot reuses it instead of retrying the lookup.
                    cachedLocationsMap.put(username, cachedLoc);
                }
                }
                // Empty results are not passed on, so observers keep whatever address they had.
                if (addr != null && !addr.isEmpty()) {
                    final String address = addr;
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            for (ListIterator<Observer> iter = obsList.listIterator(); iter.hasNext(); ) {
                                final Observer o = iter.next();
                                o.setContactAddress(username, address);
                            }
                        }
                    });
                }
            }
        };
        (new Thread(runnable)).start();
    }

    public void showAllPopups() {
        for (ListIterator<Observer> iter = obsList.listIterator(); iter.hasNext(); ) {
            final Observer o = iter.next();
            o.showAllPopups();
        }
    }

    public void closeAllPopups() {
        for (ListIterator<Observer> iter = obsList.listIterator(); iter.hasNext(); ) {
            final Observer o = iter.next();
            o.closeAllPopups();
        }
    }

    public void getDisplayedContactNames() {
        for (ListIterator<Observer> iter = obsList.listIterator(); iter.hasNext(); ) {
            final Observer o = iter.next();
            o.getDisplayedContactNames();
        }
    }

    /**
     * Sets the same starting center in all three contexts without notifying observers or saving
     * the configuration.
     */
    public void setInitCenterLatLong(double lat, double lng) {
        contactListContext.setCenterLatLong(lat, lng);
        groupListContext.setCenterLatLong(lat, lng);
        callContext.setCenterLatLong(lat, lng);
    }

    /**
     * Changes only the current context's center and schedules a configuration save. Observers are
     * not notified here; moveMapToBaseStation notifies them itself after calling this.
     */
    public void setCenterLatLong(double lat, double lng) {
        Debug.debug3(32, "setCenterLatLong: ", lat, ", ", lng);
        currentContext.centerLat = lat;
        currentContext.centerLong = lng;
        saveLocalConfig();
    }

    public double getCenterLat() {
        return currentContext.centerLat;
    }

    public String getCenterLatStr() {
        return String.valueOf(currentContext.centerLat);
    }

    public double getCenterLong() {
        return currentContext.centerLong;
    }

    public String getCenterLongStr() {
        return String.valueOf(currentContext.centerLong);
    }

    /**
     * Uses the current view's center as the base station position, which also updates location
     * reporting.
     */
    public void setBaseStationToCurrentMapCenter() {
        setBaseStationLatLong(currentContext.centerLat, currentContext.centerLong);
    }

    public boolean moveMapToBaseStation() {
        // (0, 0) counts as unset, so a base station at exactly that point can't be moved to.
        if (baseStationLat == 0 && baseStationLong == 0) return false;
        Debug.debug3(32, "moveMapToBaseStation: ", baseStationLat, ", ", baseStationLong);
        setCenterLatLong(baseStationLat, baseStationLong);
        for (ListIterator<Observer> iter = obsList.listIterator(); iter.hasNext(); ) {
            final Observer o = iter.next();
            o.mapCenterLocChangeInd(currentContext.centerLat, currentContext.centerLong);
        }
        return true;
    }

    /**
     * Stores the base station, notifies observers and copies it into locationInfo at LOC_MULT
     * scale; for example -98.5795 becomes -98579500, and the int cast truncates toward zero.
     * Registration with app.main then depends on the report-location feature key and on whether
     * the point is non-zero.
     */
    public void setBaseStationLatLong(double latitude, double longitude) {
        baseStationLat = latitude;
        baseStationLong = longitude;
        Debug.debug3(32, "Base station coordinates set to Lat: ", latitude, ", Long: ", longitude);
        for (ListIterator<Observer> iter = obsList.listIterator(); iter.hasNext(); ) {
            final Observer o = iter.next();
            o.baseStationLocChangeInd(latitude, longitude);
        }
        locationInfo.latitude = (int) (latitude * LOC_MULT);
        locationInfo.longitude = (int) (longitude * LOC_MULT);
        if (app.config != null) {
            // Registers once when reporting is enabled and the point is non-zero.
            if (app.config.featureKeys[FeatureKey.FK_REPORT_LOCATION] && (latitude != 0 || longitude != 0)) {
                if (!locationRegistered) {
                    locationRegistered = true;
                    app.main.registerLocation(location);
                }
            } else if (!app.config.featureKeys[FeatureKey.FK_REPORT_LOCATION] || locationRegistered) {
                locationRegistered = false;
                app.main.registerLocation(null);
            }
        }
    }

    public double getBaseStationLat() {
        return baseStationLat;
    }

    public String getBaseStationLatStr() {
        return String.valueOf(baseStationLat);
    }

    public double getBaseStationLong() {
        return baseStationLong;
    }

    public String getBaseStationLongStr() {
        return String.valueOf(baseStationLong);
    }

    public int getZoomLevel() {
        Debug.debug1(8, "RealMapping: getZoomLevelStr: ", currentContext.zoomLevel);
        return currentContext.zoomLevel;
    }

    public String getZoomLevelStr() {
        Debug.debug1(8, "RealMapping: getZoomLevelStr: ", String.valueOf(currentContext.zoomLevel));
        return String.valueOf(currentContext.zoomLevel);
    }

    /**
     * Records the zoom and tells observers to zoom, but saves nothing.
     */
    public void setZoomLevel(int level) {
        Debug.debug3(8, "RealMapping: setZoomLevel: ", currentContext.zoomLevel, " -> ", level);
        currentContext.zoomLevel = level;
        for (ListIterator<Observer> iter = obsList.listIterator(); iter.hasNext(); ) {
            final Observer o = iter.next();
            o.mapZoomChangeInd(level);
        }
    }

    /**
     * Unlike setZoomLevel, this records and saves the zoom without notifying observers, so an
     * observer can report its own zoom here without getting it echoed back.
     */
    public void setZoomLevelInd(int level) {
        Debug.debug3(8, "RealMapping: setZoomLevelInd: ", currentContext.zoomLevel, " -> ", level);
        currentContext.zoomLevel = level;
        saveLocalConfig();
    }

    public void mapReadyInd() {
        Debug.debug0(8, "RealMapping: mapReadyInd");
        for (ListIterator<Observer> iter = obsList.listIterator(); iter.hasNext(); ) {
            final Observer o = iter.next();
            o.mapReadyInd();
        }
    }

    /**
     * Adds the observer and immediately queries locations for the current context, so the new view
     * gets data through results. Unlike getLocationInformation, the call branch queries by user id
     * whatever the manager version, and any context other than call or group uses the contacts
     * query.
     */
    public void registerObserver(Observer observer) {
        Debug.debug1(8, "RealMapping: registerObserver(): ", observer);
        obsList.add(observer);
        final LocationManager lm = app.getLocationManager();

        if (lm == null) {
            Debug.debug0(2, "RealMapping: LocationManager is null");
        } else {
            if (currentContext == callContext)
                if (call != null) {
                    if (call.getOverrideCall()) {
                        Debug.debug0(2, "RealMapping: don't fetch location during override call");
                        // The observer is already added when this early return is taken.
                        return;
                    }
                }
            if (currentContext == callContext) {
                synchronized (callContext) {
                    final int[] uids = new int[callContext.entries.length];
                    for (int i = 0, l = uids.length; i < l; i++) {
                        uids[i] = callContext.entries[i].userId;
                    }
                    lm.getLocationInformationByUserId(uids);
                }
            } else if (currentContext == groupListContext) {
                synchronized (groupListContext) {
                    if (groupListContext.entries.length == 1)
                        lm.getLocationInformation(groupListContext.entries[0]);
                    else
                        lm.getLocationInformation(groupListContext.entries);
                }
            } else {
                ContactList.Entry[] a = contactListContext.isAll ? null : contactListContext.entries;
                lm.getLocationInformation(a);
            }
        }
    }

    /**
     * Removes the first matching occurrence; a view registered twice stays registered once.
     */
    public void deregisterObserver(Observer observer) {
        obsList.remove(observer);
    }

    public void logMappingMessage(String msg) {
        Debug.debug0(32, msg);
        System.err.println(msg);
    }

    public void logMappingError(String msg) {
        Debug.debug1(32, "ERROR: ", msg);
        System.err.println(msg);
    }

    /**
     * Rebuilds callContext.locationData from the call participants and returns whether a
     * large-group talker expired. In a large-group call it first prunes expired talkers and
     * replaces entries with those left, taking positions from the talker map; otherwise positions
     * come from locationCache. When a talker was pruned it pushes the new list to observers
     * itself.
     */
    private boolean buildCallParticipantLocationEntries() {
        Debug.debug(8, "RealMapping buildCallParticipantLocationEntries() ");
        boolean hasUpdate = false;
        synchronized (callContext) {
            if (isLargeGroup()) {
                hasUpdate = updateContextForLargeGroup();
            }

            if (callContext.entries != null) {
                final int len = callContext.entries.length;

                ArrayList<LocationEntry> entryList = new ArrayList<LocationEntry>(len);
                for (int i = 0; i < len; i++) {
                    LocationInfo locInfo;
                    final Participant participant = callContext.entries[i];
                    LocationEntry entry = new LocationEntry();

                    entry.uid = participant.userId;
                    entry.name = participant.name;
                    entry.info = "";

                    // groups
                    entry.groups = "";

                    // hidden
                    entry.presence = Participant.State.getInCallPresence(participant.state);
                    // Hidden entries are the local user (matched by id, or by name when the
                    // participant has no id) and anyone whose state isn't JOINED.
                    entry.hidden = (participant.userId != 0 && participant.userId == app.config.userId) ||
                            (participant.userId == 0 && participant.name.equals(app.config.username)) ||
                            (participant.state != Participant.State.JOINED);

                    // set location data
                    entry.valid = false;
                    if (!isLargeGroup()) {
                        NamedLocationInfo nli = locationCache.get(
                                participant.name + "+" + participant.userId);
                        if (nli != null) {
                            // Valid requires both the latitude and the longitude flags; a latitude
                            // flag alone leaves the entry invalid.
                            entry.valid = (nli.valid & (LocationInfo.IS_VALID_LATITUDE | LocationInfo.IS_VALID_LONGITUDE))
                                    == (LocationInfo.IS_VALID_LATITUDE | LocationInfo.IS_VALID_LONGITUDE);
                            entry.latitude = nli.latitude;
                            entry.longitude = nli.longitude;
                        }
                    } else {
                        // Large-group entries all come from largeGroupTalkerMap via
                        // updateContextForLargeGroup, so this lookup finds them. locationInfo
                        // stays null until CallObserverMap.location fills it.
                        locInfo = largeGroupTalkerMap.get(participant.userId).locationInfo;
                        if (locInfo != null) {
                            entry.valid = (locInfo.valid & (LocationInfo.IS_VALID_LATITUDE | LocationInfo.IS_VALID_LONGITUDE)) ==
                                    (LocationInfo.IS_VALID_LATITUDE | LocationInfo.IS_VALID_LONGITUDE);
                            entry.latitude = locInfo.latitude;
                            entry.longitude = locInfo.longitude;
                        }
                    }
                    entryList.add(entry);
                }
                callContext.locationData = entryList;
            }
        }

        // Pushes the list only when a talker was removed; callers push in the other cases
        // themselves.
        if (hasUpdate) {
            setLocations();
        }
        return hasUpdate;
    }

    /**
     * Merges the members of every selected group into one entry per user, keeping only users with
     * a cached location. A user in several groups gets a comma-separated group list such as
     * "Alpha, Bravo".
     */
    private void updateMapForGroupListContext() {
        synchronized (groupListContext) {
            if (groupListContext.entries != null) {
                // go through each group and collect a location entry for each member with cached location info
                GroupList.Entry group;
                GroupMemberList gml;
                // capacity estimate: total member count of all groups (may include duplicates
                // for users that are in more than one group)
                int iCount = 0;
                // First pass only adds up member counts to size the map.
                for (int i = 0; i < groupListContext.entries.length; i++) {
                    group = groupListContext.entries[i];
                    gml = (group != null) ? app.groupMemberList.get(Integer.valueOf(group.id)) : null;
                    if (gml != null) {
                        iCount += gml.getEntryCount();
                    }
                }
                HashMap<String, LocationEntry> map = new HashMap<String, LocationEntry>(iCount);
                for (int i = 0; i < groupListContext.entries.length; i++) {
                    group = groupListContext.entries[i];
                    gml = (group != null) ? app.groupMemberList.get(Integer.valueOf(group.id)) : null;
                    if (gml != null) {
                        for (GroupMemberList.GroupMemberListIterator gmli = gml.iterator(); gmli.hasNext(); ) {
                            final GroupMemberList.Entry gme = gmli.next();
                            final String key = gme.username + "+" + gme.userId;
                            final NamedLocationInfo nli = locationCache.get(key);
                            if (nli != null) {
                                LocationEntry entry = null;
                                Debug.debug4(32, "RealMapping: Got location info from cache for user ", gme.username, "(", gme.userId, ")");
                                if ((entry = map.get(key)) == null) {

                                    // create entry for user
                                    Debug.debug4(32, "RealMapping: Create location entry for group member ", gme.username, "(", gme.userId, ")");
                                    entry = new LocationEntry();
                                    entry.uid = gme.userId;
                                    entry.name = gme.username;
                                    if (gme.phoneNumber != null) {
                                        entry.info = StringHelpers.formatPhoneNumber(gme.phoneNumber);
                                    } else {
                                        entry.info = "";
                                    }
                                    entry.groups = group.name;

                                    // hidden
                                    entry.presence = gme.presence;
                                    // Hidden when it is the local user, the group has no location,
                                    // or the member is unavailable or signed out; the first group
                                    // seen for a user decides this.
                                    entry.hidden = (gme.userId != 0 && gme.userId == app.config.userId) ||
                                            (gme.userId == 0 && gme.username.equals(app.config.username)) ||
                                            !group.hasLocation ||
                                            (gme.presence == Presence.UNAVAILABLE || gme.presence == Presence.SIGNED_OUT);
                                    // set location data
                                    entry.valid = (nli.valid & (LocationInfo.IS_VALID_LATITUDE | LocationInfo.IS_VALID_LONGITUDE)) ==
                                            (LocationInfo.IS_VALID_LATITUDE | LocationInfo.IS_VALID_LONGITUDE);
                                    entry.latitude = nli.latitude;
                                    entry.longitude = nli.longitude;
                                } else {

                                    // update groups variable for existing user
                                    Debug.debug4(32, "RealMapping: Update existing location entry for group member ", gme.username, "(", gme.userId, ")");
                                    // Second and later groups for a user only extend the groups
                                    // string; the hidden state and coordinates from the first
                                    // group are kept.
                                    if (entry.groups.length() > 0) {
                                        entry.groups += ", ";
                                        entry.groups += group.name;
                                    } else {
                                        entry.groups = group.name;
                                    }
                                }
                                map.put(key, entry);
                            }
                        } // gmli
                    }
                }
                // map has all location entries for each group
                currentContext.locationData = new ArrayList<LocationEntry>(map.values());
            }
        }
    }

    /**
     * With no contact list held yet, copies the app's full list and sets isAll, then builds
     * entries for the contacts that have a cached location.
     */
    private void updateMapForContactListContext() {
        if (contactListContext.entries == null && app.contactList != null) {
            synchronized (contactListContext) {
                final int len = app.contactList.entries.length;
                contactListContext.isAll = true;
                contactListContext.entries = new ContactList.Entry[len];
                for (int i = 0; i < len; i++) {
                    contactListContext.entries[i] = app.contactList.getEntry(i);
                }
            }
        }
        if (contactListContext.entries != null) {
            synchronized (contactListContext) {
                final int len = contactListContext.entries.length;
                ArrayList<LocationEntry> entryList = new ArrayList<LocationEntry>(len);
                for (int i = 0; i < len; i++) {
                    ContactList.Entry contact = null,
                            localContact = contactListContext.entries[i];
                    // Prefers the app's current copy of the contact so that presence and phone
                    // number are up to date; a contact missing there falls back to the stored
                    // entry.
                    if (localContact != null && app.contactList != null)
                        contact = (ContactList.Entry) app.contactList.getEntryById(localContact.id);

                    // if the user can't be found in the contact list, use the local entry
                    if (contact == null && localContact != null) {
                        Debug.debug4(2, "RealMapping: found user ", localContact.username, "(", localContact.id, ") in local entries but not in contactList");
                        contact = localContact;
                    }

                    final NamedLocationInfo nli = (contact != null) ? locationCache.get(contact.username + "+" + contact.id) : null;
                    if (nli != null) {
                        Debug.debug4(32, "RealMapping: Got location info from cache for user ", contact.username, "(", contact.id, ")");
                        LocationEntry entry = new LocationEntry();
                        entry.uid = contact.id;
                        entry.name = contact.username;
                        if (contact.phoneNumber != null) {
                            entry.info = StringHelpers.formatPhoneNumber(contact.phoneNumber);
                        } else {
                            entry.info = "";
                        }
                        // groups
                        entry.groups = "";
                        entry.presence = contact.presence;
                        // Hidden contacts are still sent to observers, marked as hidden.
                        if (contact.presence == Presence.UNAVAILABLE || contact.presence == Presence.SIGNED_OUT || !contact.hasLocation) {
                            entry.hidden = true;
                        }
                        entry.valid = (nli.valid & (LocationInfo.IS_VALID_LATITUDE | LocationInfo.IS_VALID_LONGITUDE)) ==
                                (LocationInfo.IS_VALID_LATITUDE | LocationInfo.IS_VALID_LONGITUDE);
                        entry.latitude = nli.latitude;
                        entry.longitude = nli.longitude;
                        entryList.add(entry);
                    }
                }
                // Assigned to currentContext, which is the contacts context when called through
                // updateMapForCurrentContext.
                currentContext.locationData = entryList;
            }
        }
    }

    /**
     * Copies the current center and zoom into the local configuration at once, then asks app.util
     * to run the disk write 10 000 ms later.
     */
    private void saveLocalConfig() {
        final LocalConfiguration localConfig = app.getLocalConfiguration();
        localConfig.mapLastCenterLat = currentContext.centerLat;
        localConfig.mapLastCenterLong = currentContext.centerLong;
        localConfig.mapLastZoom = currentContext.zoomLevel;
        app.util.scheduleTimer(saveLocalConfig, 10 * 1000);
    }

    /**
     * On expiry writes the whole local configuration; the logged center and zoom are those of the
     * context current at that moment.
     */
    private Util.Timer saveLocalConfig = new Util.Timer() {
        public void expired() {
            Debug.debug0(8, "RealMapping: save center at " + currentContext.centerLat + " x " + currentContext.centerLong);
            Debug.debug0(8, "RealMapping: save zoom at " + currentContext.zoomLevel);
            app.writeLocalConfig();
        }
    };

    /**
     * Hands off to the list builder for the current context.
     */
    private void updateMapForCurrentContext() {
        if (currentContext == callContext) {
            buildCallParticipantLocationEntries();
        } else if (currentContext == groupListContext) {
            updateMapForGroupListContext();
        } else if (currentContext == contactListContext) {
            updateMapForContactListContext();
        }
    }

    /**
     * Refreshes held contacts when list data arrives, ignoring lists whose type is not 0 and lists
     * with no entries.
     */
    final class MainObserverMap extends MainObserverNull {

        private MainObserverMap() {
        }

        public final void listData(List list) {
            if (list.type != 0) {
                return;
            }
            if (list.getEntryCount() <= 0) {
                return;
            }
            // only process a contact list that we have already created once...
            // (if we have no contact list, we will _not_ build one right now here, but wait until
            //  we have to get locations for the list context)
            if (contactListContext != null && contactListContext.entries != null && app.contactList != null) {
                // Replaces each stored contact with the app's refreshed copy by id; ids no longer
                // found keep the old entry.
                synchronized (contactListContext) {
                    final int len = contactListContext.entries.length;
                    for (int i = 0; i < len; i++) {
                        ContactList.Entry entry;
                        if ((entry = contactListContext.entries[i]) != null) {
                            ContactList.Entry refreshed = (ContactList.Entry) app.contactList.getEntryById(entry.id);
                            if (refreshed != null) contactListContext.entries[i] = refreshed;
                        } else {
                            Debug.debug2(2, "RealMapping: No entry at contactListContext.entries[", i, "]");
                        }
                    }
                }
            }
            // Only queries locations when contacts are current, no list has been built yet and at
            // least one view is registered.
            if (currentContext == contactListContext && contactListContext.entries == null && !obsList.isEmpty()) {
                getLocationInformation();
            }
        }
    }

    final class LocationObserverMap extends LocationManagerObserverNull {

        private LocationObserverMap() {
        }

        /**
         * Each result replaces any cached location for the same user; then the current context is
         * rebuilt and its whole list is pushed to each observer.
         */
        public final void results(NamedLocationInfo[] locationInfos) {
            // add each location to the cache
            Debug.debug1(8, "locationResults(), context=", currentContext);
            if (locationInfos != null) {
                for (int i = 0; i < locationInfos.length; i++) {
                    final NamedLocationInfo info = locationInfos[i];
                    locationCache.put(info.username + "+" + info.userId, info);
                }
            }
            updateMapForCurrentContext();
            for (ListIterator<Observer> iter = obsList.listIterator(); iter.hasNext(); ) {
                final Observer o = iter.next();
                o.setLocations(currentContext.locationData);
            }
            // Starts the periodic refresh once answers arrive, outside the call context only.
            if (!locationUpdateTimer.isRunning() && currentContext != callContext)
                locationUpdateTimer.start();
        }
    }

    final class CallManagerObserverMap extends CallManagerObserverNull {

        private CallManagerObserverMap() {
        }

        /**
         * Remembers the call and switches the map to its participants; a null participant array
         * leaves the context unchanged.
         */
        public final void call(Call callS) {
            Debug.debug0(8, "RealMapping: callStart");
            call = callS;
            Participant[] entries = callS.getParticipants();
            if (entries != null)
                showCallParticipants(entries);
            else
                Debug.debug0(1, "RealMapping: call participants was null");
        }
    }

    final class CallObserverMap extends CallObserverNull {

        private CallObserverMap() {
        }

        /**
         * Runs the floor-idle handling first, then drops the participants, the talker map, the
         * call and the last talker. The map stays in the call context until
         * showPreviousContextIfCurrentContextIsCallContext or another show call.
         */
        public final void ended(boolean b, int i) {
            floorIdle();
            synchronized (callContext) {
                callContext.entries = null;
            }
            // Stops the talker expiry timer before clearing the map it scans.
            locationLargeGroupUpdateTimer.stop();
            largeGroupTalkerMap.clear();
            call = null;
            lastTalker = null;
        }

        /**
         * Takes fresh participants from the call, or rebuilds the talker list for large groups,
         * then pushes locationData. For a normal call only entries change, so the pushed list is
         * the one built earlier.
         */
        public final void update() {
            synchronized (callContext) {
                if (call != null) {
                    if (!isLargeGroup()) {
                        Debug.debug(8, "RealMapping: update");
                        callContext.entries = call.getParticipants();
                    } else {
                        Debug.debug(8, "RealMapping: update largeGroup ");
                        buildCallParticipantLocationEntries();
                    }
                }
            }
            setLocations();
        }

        /**
         * Stores a large-group talker's position in the talker map, rebuilds the call entries and
         * patches the matching entry's coordinates. Observers get that single entry only when it
         * is valid and not hidden.
         */
        public final void location(int uid, LocationInfo li) {
            LocationParticipant locationParticipant;
            // update location data for large group
            if ((locationParticipant = largeGroupTalkerMap.get(uid)) != null) {
                locationParticipant.locationInfo = li;
            }
            buildCallParticipantLocationEntries();
            // Looks in the current context's list; with the call view current, that is the list
            // just rebuilt.
            LocationEntry entry = getLocationInfoByUid(uid);
            Debug.debug3(8, "RealMapping: callLocation: uid =", uid, " loc count = ",
                    callContext.locationData != null ? callContext.locationData.size() : 0);
            if (entry != null) {
                Debug.debug3(32, "RealMapping: callLocation: ", uid, " = ", entry.name);
                entry.valid = (li.valid & (LocationInfo.IS_VALID_LATITUDE |
                        LocationInfo.IS_VALID_LONGITUDE))
                        == (LocationInfo.IS_VALID_LATITUDE |
                        LocationInfo.IS_VALID_LONGITUDE);
                entry.latitude = li.latitude;
                entry.longitude = li.longitude;
                if (entry.valid && !entry.hidden) {
                    for (ListIterator<Observer> iter = obsList.listIterator(); iter.hasNext(); ) {
                        final Observer o = iter.next();
                        o.setLocation(entry);
                    }
                }
            } else {
                Debug.debug0(2, "RealMapping: no participants to process in call location update");
            }
        }

        /**
         * Large-group talkers get their idle stamps first, then observers are told the floor is
         * free.
         */
        public final void floorIdle() {
            largeGroupFloorIdle();
            for (ListIterator<Observer> iter = obsList.listIterator(); iter.hasNext(); ) {
                final Observer o = iter.next();
                o.floorIsIdleInd();
            }
        }

        public final void floorGrant(int uid) {
        }

        public final void floorTaken(Participant participant, boolean b, String talkerName, String radioId) {
            Debug.debug(8, "RealMapping: floorTaken");
            // The local user taking the floor is not shown here.
            if (participant != null && participant.userId != app.config.userId) {
                largeGroupFloorTaken(participant);
                for (ListIterator<Observer> iter = obsList.listIterator(); iter.hasNext(); ) {
                    final Observer o = iter.next();
                    o.contactHasFloorInd(participant);
                }
            }
        }
    }

    /**
     * Records the new talker and rebuilds. When the talker is new to the map but nobody expired,
     * the rebuild didn't push, so setLocations does it here.
     */
    private void largeGroupFloorTaken(Participant participant) {
        if (isLargeGroup()) {
            lastTalker = participant;
            boolean doUpdate
                    = updateTalkerMapFloorTaken(participant);
            boolean locationUpdated
                    = buildCallParticipantLocationEntries();
            Debug.debug1(8, "RealMapping: largeGroup floorTaken doUpdate= ", doUpdate);
            if (doUpdate && !locationUpdated) {
                setLocations();
            }
        }
    }

    private void largeGroupFloorIdle() {
        if (isLargeGroup()) {
            lastTalker = null;
            updateTalkerMapFloorIdle();
        }
    }


    /**
     * Drops talkers idle for more than LARGE_GROUP_TALKER_TIMEOUT and rebuilds callContext.entries
     * from those left. Example: an idleTime of 1000 with now at 12000 gives 11000 > 10000, so that
     * talker goes, while an idleTime of 0 always stays.
     */
    private boolean updateContextForLargeGroup() {
        boolean doUpdate = false;

        for (Iterator iter = largeGroupTalkerMap.entrySet().iterator(); iter.hasNext(); ) {
            Map.Entry entry = (Map.Entry) iter.next();
            long now = System.currentTimeMillis();
            Long floorIdle = ((LocationParticipant) entry.getValue()).idleTime;
            long difference = now - floorIdle;
            if (floorIdle != INVALID_TIMEOUT &&
                    difference > LARGE_GROUP_TALKER_TIMEOUT) {
                Debug.debug(8, "RealMapping: updateContextForLargeGroup remove participant uid= " + entry.getKey() + " floorIdleTime= " + floorIdle + " difference= " + difference);
                iter.remove();
                doUpdate = true;
            } else {
                Debug.debug(8, "RealMapping: updateContextForLargeGroup keep participant uid= " + entry.getKey() + " floorIdleTime= " + floorIdle);
            }
        }
        Debug.debug(8, "RealMapping: updateContextForLargeGroup size= " + largeGroupTalkerMap.size() + " doUpdate= " + doUpdate);
        callContext.entries = getParticipantsLargeGroup(largeGroupTalkerMap);
        return doUpdate;
    }

    /**
     * Gives every talker still marked active the current time as its idle stamp, then arms the
     * expiry timer.
     */
    private void updateTalkerMapFloorIdle() {
        Debug.debug(8, "RealMapping: updateTalkerMapFloorIdle talkermap size= " + largeGroupTalkerMap.size());

        for (Iterator iter = largeGroupTalkerMap.entrySet().iterator(); iter.hasNext(); ) {
            Map.Entry entry = (Map.Entry) iter.next();
            long now = System.currentTimeMillis();
            Long p = ((LocationParticipant) entry.getValue()).idleTime;
            if (p == INVALID_TIMEOUT) {
                 ((LocationParticipant) entry.getValue()).idleTime = now;
                 Debug.debug(8, "RealMapping: updateTalkerMapFloorIdle participantUid= " + entry.getKey() + " set idle time at " + ((LocationParticipant) entry.getValue()).idleTime);
            }
        }
        setLargeGroupTimerIfNeeded();
    }

    /**
     * True only when there is a current call whose group is flagged as large.
     */
    private boolean isLargeGroup() {
        boolean isLargeGroup = false;
        if (call != null) {
            if (call.getGroup() != null) {
                if (call.getGroup().largeGroup) {
                    isLargeGroup = true;
                }
            }
        }
        Debug.debug(8, "RealMapping: isLargeGroup =" + isLargeGroup);
        return isLargeGroup;
    }


    /**
     * Rebuilds, which prunes expired talkers, then arms the one-shot timer for the earliest idle
     * stamp left. Example: the oldest idle 4000 ms ago gives a delay of 6000, and overdue entries
     * give 0. A timer that is already running is left as it is.
     */
    private void setLargeGroupTimerIfNeeded() {
        Debug.debug(8, "RealMapping: setLargeGroupTimerIfNeeded");
        Long now = System.currentTimeMillis();
        LocationParticipant oldestEntry = null;
        
        // Pruning first keeps talkers that have already expired from forcing a zero delay.
        buildCallParticipantLocationEntries();
        
        for (Iterator iterator = largeGroupTalkerMap.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry  e = (Map.Entry) iterator.next();
            LocationParticipant p = ((LocationParticipant) e.getValue());
            if (p.idleTime != INVALID_TIMEOUT) {
                if (oldestEntry == null) {
                    oldestEntry = p;
                } else {
                    if (p.idleTime < oldestEntry.idleTime) {
                        oldestEntry = p;
                    }
                }
            }
        }

        if (oldestEntry != null) {
            long difference = (now - oldestEntry.idleTime);
            int delay = (int) ((LARGE_GROUP_TALKER_TIMEOUT - difference));
            if (delay < 0) delay = 0;

            if (!locationLargeGroupUpdateTimer.isRunning()) {
                Debug.debug(8, "RealMapping: setLargeGroupTimer delay= " + delay + "uid= " + oldestEntry.participant.userId);
                locationLargeGroupUpdateTimer.setInitialDelay(delay);
                locationLargeGroupUpdateTimer.start();
            }
        }
    }

    /**
     * Adds the talker as active and, when the talker changes, stamps the previous one as idle;
     * returns true when the talker was not already in the map. A talker already present gets a
     * fresh active entry, whose locationInfo starts null until the next location update.
     */
    private boolean updateTalkerMapFloorTaken(Participant participant) {
        Debug.debug(8, "RealMapping: updateMapFloorTaken");
        boolean doUpdate = !largeGroupTalkerMap.containsKey(participant.userId);
        if (lastTalker != null && participant != null &&
                lastTalker.userId != participant.userId) {
            LocationParticipant lastTalkerEntry = largeGroupTalkerMap.get(lastTalker.userId);
            if (lastTalkerEntry != null) {
                lastTalkerEntry.idleTime = System.currentTimeMillis();
                largeGroupTalkerMap.put(lastTalkerEntry.participant.userId, lastTalkerEntry);
                Debug.debug(8, "RealMapping: updateMapFloorTaken " +
                        " talker changed case add lastTalker with idleTime. uid= " + lastTalkerEntry.participant.userId + " doUpdate= " + doUpdate);
            }
        }

        if (participant != null) {
            LocationParticipant lp = new LocationParticipant(participant, INVALID_TIMEOUT);
            largeGroupTalkerMap.put(participant.userId, lp);
            Debug.debug(8, "RealMapping: updateMapFloorTaken add participant to map participant= " + participant.userId + " doUpdate= " + doUpdate);
        }
        return doUpdate;
    }

    /**
     * Linear scan; if several entries share the uid, the last one wins.
     */
    private LocationEntry getLocationInfoByUid(int uid) {
        LocationEntry ret = null;
        if (currentContext.locationData != null) {
            Iterator iterator = currentContext.locationData.iterator();
            while (iterator.hasNext()) {
                LocationEntry e = ((LocationEntry) iterator.next());
                if (e.uid == uid) ret = e;
            }
        }
        return ret;
    }

    /**
     * Copies talkers in HashMap iteration order and returns null when there is no call. It sizes
     * the array from the argument but iterates largeGroupTalkerMap, which is the same map at its
     * one call site.
     */
    private Participant[] getParticipantsLargeGroup(HashMap<Integer, LocationParticipant> talkers) {
        Participant[] participants = null;
        if (call != null) {
            participants = new Participant[talkers.size()];
            Iterator iterator = largeGroupTalkerMap.entrySet().iterator();
            int i = 0;
            while (iterator.hasNext()) {
                Map.Entry<Integer, LocationParticipant> e = (Map.Entry) iterator.next();
                participants[i] = e.getValue().participant;
                i++;
            }
        }
        return participants;
    }

    /**
     * Pushes the current context's list, which may be null, to each observer.
     */
    private void setLocations() {
        Debug.debug(8, "RealMapping: setLocations loc count= " + (currentContext.locationData != null ? currentContext.locationData.size() : 0));
        for (ListIterator<Observer> iter = obsList.listIterator(); iter.hasNext(); ) {
            final Observer o = iter.next();
            o.setLocations(currentContext.locationData);
        }
    }

    /**
     * Minimal Location source given to app.main: it reports the base station info and offers no
     * tracking or observers.
     */
    private class LocationServer implements Location {

        public boolean updateCurrentLocation() {
            return true;
        }

        public LocationInfo getCurrentLocation(boolean b) {
            return locationInfo;
        }

        public void registerObserver(Location.Observer observer) {
        }

        public boolean startTracking(int i) {
            return false;
        }

        public boolean stopTracking() {
            return false;
        }

        LocationServer() {
        }
    }

    /**
     * State for one view: center, zoom and the last list of entries pushed to observers.
     */
    private abstract class MapContext {
        // center lat/long of this context
        private double centerLat = 0;
        private double centerLong = 0;
        // zoom level or -1 if unset
        int zoomLevel = -1;
        /**
         * Built by the update methods and replaced as a whole; CallObserverMap.location is the one
         * place that changes an entry in it directly.
         */
        ArrayList<LocationEntry> locationData;

        void resetList() {
            locationData = null;
        }

        public abstract String toString();

        void setCenterLatLong(double lat, double lng) {
            centerLat = lat;
            centerLong = lng;
        }

    }

    private class ContactsMapContext extends MapContext {
        /**
         * True means entries, once built, is a copy of the whole contact list, and queries pass
         * null to ask for all contacts.
         */
        boolean isAll = true;
        ContactList.Entry[] entries;

        public String toString() {
            return "Contacts";
        }

        void resetList() {
            isAll = true;
            entries = null;
            super.resetList();
        }

    }

    private class GroupsMapContext extends MapContext {

        GroupList.Entry[] entries;

        public String toString() {
            return "Groups";
        }

        void resetList() {
            entries = null;
            super.resetList();
        }
    }

    private class CallMapContext extends MapContext {
        Participant[] entries;

        public String toString() {
            return "Call";
        }

        void resetList() {
            entries = null;
            super.resetList();
        }
    }

    public interface Observer {
        void mapReadyInd();

        void mapCenterLocChangeInd(double lat, double lng);

        void baseStationLocChangeInd(double lat, double lng);

        void mapZoomChangeInd(int level);

        void setContextDescription(String desc);

        void setLocation(LocationEntry entry);

        void setLocations(ArrayList<LocationEntry> entries);

        void setContactAddress(String username, String addr);

        void contactHasFloorInd(Participant participant);

        void floorIsIdleInd();

        void showAllPopups();

        void closeAllPopups();

        void markBaseStation();

        void getDisplayedContactNames();

        void setFirstResponse(boolean isFirstResp);
    }

    /**
     * Row handed to observers; latitude and longitude are degrees times LOC_MULT, and valid means
     * both coordinates were flagged valid.
     */
    public static final class LocationEntry {
        public int uid;
        public String name;
        public String info;
        public int latitude;
        public int longitude;
        public boolean valid;
        public String groups;
        public int presence;
        public boolean hidden;
    }

    /**
     * Large-group talker record; idleTime is INVALID_TIMEOUT while the talker is active, and
     * locationInfo is filled by call location updates.
     */
    public static final class LocationParticipant {
        public LocationParticipant(Participant participant, Long idleTime) {
            this.participant = participant;
            this.idleTime = idleTime;
        }
        public Participant participant;
        public Long idleTime;
        public LocationInfo locationInfo;
    }

    /**
     * Cached reverse-geocode result together with the position it was resolved for, which is
     * compared with new requests.
     */
    public static final class CachedLocationEntry {
        public String name;
        public double latitude;
        public double longitude;
        public String addr;
    }
    
    /**
     * LinkedHashMap capped at CACHED_LOCATION_MAX entries: after each insertion that pushes the
     * size past the cap it drops the eldest entry, which in access order is the least recently
     * used one.
     */
    public class CachedLocationLinkedHashMap<K,V> extends LinkedHashMap<K,V> {
       public CachedLocationLinkedHashMap(int initialCapacity,
                                 float loadFactor,
                                 boolean accessOrder)
        {
           super(initialCapacity, loadFactor, accessOrder);
        }
       protected boolean removeEldestEntry(Map.Entry<K,V> eldest) {
           if (size() > CACHED_LOCATION_MAX) {
               return true;
           }
           return false;
       }
    }
}
