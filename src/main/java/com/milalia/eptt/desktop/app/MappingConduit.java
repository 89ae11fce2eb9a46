/*
 * Links the app's location model (mapping) to a map page shown in the system web browser, talking
 * to it through a local web socket server (mws) and a message packer/parser (mp). Enabling mapping
 * starts the server; when the server is ready the browser is opened on the map URL with the
 * server's port, and once the page connects a load-map message starts the map and a timeout timer.
 * When the map reports ready, the base station, center, zoom and contacts are pushed. Later
 * callbacks from mapping are packed and sent as they arrive, while replies from the page are
 * parsed by mp and handed to the listener taken from mapping. Many steps are posted to the Swing
 * event thread, so state such as mapReady, firstResponse and the floor holder is read and written
 * from more than one thread.
 */
package com.milalia.eptt.desktop.app;

import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.dispatchcommon.config.ConfigurationHelper;
import com.milalia.eptt.dispatchcommon.config.LocalConfiguration;

import java.awt.Component;
import java.awt.Desktop;
import java.net.URI;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class MappingConduit implements RealMapping.Observer {
    private static final String DEFAULT_URL_BASE_SECURE = "https://downloads.example/dispatch/map";
    private static final String DEFAULT_URL_BASE = "http://map-client.example";
    private static final String MAP_FILENAME = "map.html";

    /**
     * True while a location update for the floor holder may still re-send the floor-taken message;
     * cleared once that has been sent and set again by floorIsIdleInd.
     */
    private boolean doContactHasFloorInd;
    /** Set from contactHasFloorInd to find the uid of the user when querying contact location.  Set
     * to null when floorIsIdleInd is received. */
    private Participant userHasFloor;
    private DesktopEpttApp app;
    private Component dialogDisplayComponent;
    private LocationInputDlg locDlg;
    private RealMapping mapping;
    /**
     * Set by enableMapping and cleared by disableMapping; only reported through isMapViewEnabled.
     */
    private boolean mapViewEnabled;
    /**
     * Becomes true in mapReadyInd and false on disconnect or disable; setLocations sends nothing
     * until it is true.
     */
    private boolean mapReady;

    /**
     * False until the first batch from setLocations has been handled; while false, a non-empty
     * batch may also zoom the map to fit all pins.
     */
    private boolean firstResponse = false;

    private Observer observer;

    private final MapWebSocket mws;
    private final MapProtocol mp = new MapProtocol();
    private String mapViewUrlBase = DEFAULT_URL_BASE;
    /**
     * True when enableMapping was given a non-empty URL, so a later change of the secure setting
     * keeps that URL rather than rebuilding the default.
     */
    private boolean useCustomUrl = false;
    private boolean useSecure = false;

    private final int mapCallbackTimeout = 15000;
    private GoogleCallbackTimer googleCallbackTimer;

    final int pingTimeout = 2000;

    /**
     * The map page's replies reach mapping through the listener set on mp here, and socket events
     * come back through mapSocketObserver below.
     */
    MappingConduit(DesktopEpttApp app, Observer observer, Component dialogDisplayComponent) {
        this.app = app;
        this.observer = observer;
        this.dialogDisplayComponent = dialogDisplayComponent;
        this.mapping = this.app.mapping;
        locDlg = new LocationInputDlg(this.app);
        doContactHasFloorInd = true;
        mws = new MapWebSocket(mapSocketObserver);
        mp.setListener(mapping.getMapProtocolListener());
    }

    boolean isMapViewEnabled() {
        return mapViewEnabled;
    }

    /**
     * useSecure is assigned before the URL is chosen because setMapViewUrlDefault reads it to pick
     * the secure or plain base; a null or empty URL means the default is used.
     */
    void enableMapping(boolean useSecure, String mapViewUrlBase) {
        this.useSecure = useSecure;
        mapViewEnabled = true;
        if (mapViewUrlBase != null && mapViewUrlBase.length() > 0) {
            useCustomUrl = true;
            this.mapViewUrlBase = mapViewUrlBase;
        } else {
        	setMapViewUrlDefault();
        }

        Debug.debug0(8, "MV: enableMapping, mapViewUrl=" + this.mapViewUrlBase);
        // Starting the server leads, through readyInd, to the browser window being opened; the
        // observer is then registered so mapping callbacks reach this class.
        mws.start(this.useSecure);
        mapping.registerObserver(this);
    }

    /**
     * Builds base + "/" + major + "." + minor + "/map.html"; for example major 3 and minor 2 give
     * ".../3.2/map.html". ResourceBundle.getBundle throws MissingResourceException if the
     * strings/version bundle is absent.
     */
    void setMapViewUrlDefault() {
    	// get the client/map version so the right version of the map html/js/css is used
    	ResourceBundle rb =  ResourceBundle.getBundle("strings/version");
        String major = rb.getString("versionMajor");
        String minor = rb.getString("versionMinor");
        mapViewUrlBase = (useSecure ? MappingConduit.DEFAULT_URL_BASE_SECURE : MappingConduit.DEFAULT_URL_BASE) + "/" + major + "." + minor + "/" + MAP_FILENAME;

    }

    /**
     * Stop sharing contact data with the map window and shut down the map socket server.
     */
    void disableMapping() {
        Debug.debug0(8, "MV: disableMapping");
        // All three flags are reset so a later enableMapping starts again from a map that is not
        // ready and whose first batch of pins will zoom to fit.
        mapViewEnabled = false;
        mapReady = false;
        firstResponse = false;
        mapping.deregisterObserver(this);
        mapping.stop();
        mws.stop();
    }

    /**
     * Does nothing when the value is unchanged. Otherwise the server is restarted, which makes the
     * browser page connect again under the new setting.
     */
    void setUseSecure(boolean newVal) {
    	if (useSecure != newVal) {
    		useSecure = newVal;

    		// switch to the default map url for the new setting
    		if (!useCustomUrl) {
    			setMapViewUrlDefault();
    		}

    		// restart the ws server with the new setting
    		mws.stop();
    		mws.start(useSecure);
    	}
    }

    boolean isMapConnected() {
        return mws.isConnected();
    }

    void setMyLocationGui() {
        // Runs on the Swing event thread because it shows a modal dialog; the dialog is filled
        // with the current base station position before it is shown.
        SwingUtilities.invokeLater(new Runnable() {


            @Override
            public void run() {
                locDlg.locLatDec = mapping.getBaseStationLat();
                locDlg.locLongDec = mapping.getBaseStationLong();
                Debug.debug3(32, "MV: setMyLocationGui: was: ", locDlg.locLatDec, ", ", locDlg.locLongDec);

                if (locDlg.showDlg(dialogDisplayComponent) == JOptionPane.OK_OPTION) {
                    LocalConfiguration lc = app.getLocalConfiguration();
                    Debug.debug5(32, "MV: setMyLocationGui: disabled=", lc.locationIsDisabled, ", ",
                            locDlg.locLatDec, ", ", locDlg.locLongDec);
                    lc.baseStationLat = locDlg.locLatDec;
                    lc.baseStationLong = locDlg.locLongDec;
                    observer.setBaseStationHiddenState(lc.locationIsDisabled);
                    mapping.setBaseStationLatLong(locDlg.locLatDec, locDlg.locLongDec);
                    // A 0,0 position means no location. It is stored here and the marker is
                    // cleared, since baseStationLocChangeInd below stores and marks only non-zero
                    // positions.
                    if (lc.baseStationLat == 0 && lc.baseStationLong == 0) {
                        app.storeBaseStationLocConfig();
                        clearBaseStation();
                    } else {
                    	mapping.moveMapToBaseStation();
                    }
                    // send Register as soon as we change location
                    app.main.forceRegister();
                }
            }
        });
    }

    /**
     * Re-applies the current base station position and moves the map to it on a new background
     * thread, so the caller does not wait for those calls.
     */
    void setMyLocation() {
        Runnable setter = new Runnable() {

            @Override
            public void run() {
                mapping.setBaseStationLatLong(mapping.getBaseStationLat(), mapping.getBaseStationLong());
                mapping.moveMapToBaseStation();
            }
        };
        new Thread(setter).start();
    }

    void clearBaseStation() {
        mws.sendMessage(mp.packClearMyLocation());
    }

    void loadBasicMap() {
        Debug.debug0(8, "MV: loadBasicMap");

        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                // send a message with some parameters to the browser to start up the map
                String lang = app.locale.getLanguage();
                String key = app.configBundle.getString("mapApiKey");
                // Lifetime is read as minutes and turned into seconds; a lifetime of 30 gives
                // 1800, while a lifetime of 0 or no main object keeps the 720 default.
                int expirationSecs = 12 * 60; // default 12 minutes
                if (app.main != null) {
                    if (app.main.getLifetime() > 0) {
                        expirationSecs = app.main.getLifetime() * 60;
                    }
                }
                // first time around will be null
                if (googleCallbackTimer != null) {
                    // Only one timer may be pending, so any earlier one is cancelled before a new
                    // one is scheduled; mapReadyInd cancels it when the page reports ready in
                    // time.
                    app.util.cancelTimer(googleCallbackTimer);
                }
                googleCallbackTimer = new GoogleCallbackTimer();
                app.util.scheduleTimer(googleCallbackTimer, mapCallbackTimeout);
                Debug.debug0(4, "MV: loadmap lang=" + lang + ", isRtl=" + UiHelper.isRtl());
                mws.sendMessage(mp.packLoadMap(key, lang, UiHelper.isRtl() ? "rtl" : "ltr", expirationSecs));
                // The UI is told the map is connected as soon as the load request is sent, before
                // the page has confirmed it is ready.
                app.ui.mapConnectedStateChange(true);
            }
        });
    }

    void mapDisconnected() {
        mapReady = false;
        app.ui.mapConnectedStateChange(false);
    }


    /**
     * Called when the map reports it is ready: cancels the load timer, marks the base station,
     * sends the current center and zoom, and shows the contacts.
     */
    @Override
    public void mapReadyInd() {
        // mapReady is set at once, on the calling thread, so setLocations can send pins without
        // waiting for the posted timer cancellation below.
        mapReady = true;

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (googleCallbackTimer != null) {
                    Debug.debug0(8, "MV: mapReadyInd canceling googleCallbackTimer");
                    app.util.cancelTimer(googleCallbackTimer);
                    googleCallbackTimer = null;
                }
            }
        });

        // The base station marker is sent only when location is not disabled and the position is
        // not exactly 0,0.
        if (!app.getLocalConfiguration().locationIsDisabled && (mapping.getBaseStationLat() != 0 || mapping.getBaseStationLong() != 0)) {
            markBaseStation();
        }

        // the map starts at a default center until we send the center location
        mapCenterLocChangeInd(mapping.getCenterLat(), mapping.getCenterLong());

        // send the current zoom level
        mapZoomChangeInd(mapping.getZoomLevel());

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Contacts are requested after the center and zoom messages have been sent, and
                // the observer hears that the map is ready only after that.
                mapping.showContacts();
                observer.mapReady();
            }
        });
    }

    /**
     * Open the browser window to display our map html file
     */
    private void openMapWindow() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    // The page learns which local port to connect back to from the port query
                    // parameter; a URI syntax error or a browse failure is only logged.
                    URI fileUri = new URI(mapViewUrlBase + "?port=" + mws.getPort());
                    Debug.debug1(8, "MV: openMapWindow, URI=", fileUri);
                    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                        Desktop.getDesktop().browse(fileUri);
                    } else {
                        Debug.debug0(1, "MV: Could not open browser for map");
                    }
                } catch (Exception e) {
                    Debug.debug1(16, "MV: Exception opening browser for map: ", e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * From the RealMapping interface.
     */
    @Override
    public void markBaseStation() {
        String ret = mp.packSetMyLocation(mapping.getBaseStationLat(), mapping.getBaseStationLong());
        mws.sendMessage(ret);
    }

    @Override
    public void mapCenterLocChangeInd(double latitude, double longitude) {
        String ret = mp.packMoveMapCenter(latitude, longitude);
        mws.sendMessage(ret);
    }

    @Override
    public void baseStationLocChangeInd(double latitude, double longitude) {
        Debug.debug3(8, "MV: baseStationLocChangeInd: ", latitude, " x ", longitude);
        // A 0,0 position is ignored here, so clearing the position never stores a config or moves
        // the marker through this path.
        if (latitude != 0 || longitude != 0) {
            app.storeBaseStationLocConfig();
            markBaseStation();
        }
    }

    @Override
    public void mapZoomChangeInd(int zoomLevel) {
        Debug.debug1(64, "MV: mapZoomChangeInd: ", zoomLevel);
        mws.sendMessage(mp.packSetZoomLevel(zoomLevel));
    }

    @Override
    public void setContextDescription(String desc) {
        Debug.debug1(96, "MW: setContextDescription: ", desc);
        String packed = mp.packSetNowShowingLabel(desc);
        Debug.debug1(96, "MW: packed=", packed);
        mws.sendMessage(packed);
    }

    /**
     * Send the location entries to the map, marking only those that are valid and not hidden.
     */
    @Override
    public void setLocations(final ArrayList<RealMapping.LocationEntry> updList) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                Debug.debug1(8, "MV: setLocations: ", firstResponse);

                // Counts only the entries actually sent as pins, and is used to decide whether to
                // zoom to fit them.
                int mapSize = 0;
                if (!mapReady)
                    return;

                // Pins are sent between begin and end messages, so each call replaces the whole
                // set of pins on the map; a null list sends an empty set.
                mws.sendMessage(mp.packBeginLocationMarking());
                // reset/create the list with the new contacts to display
                ArrayList<Integer> uidlist = null;

                if (updList != null) {
                    uidlist = new ArrayList<Integer>();
                    for (int i = 0, max = updList.size(); i < max; i++) {
                        RealMapping.LocationEntry rme = updList.get(i);
                        Debug.debug0(96, "MV: Location: name=" + rme.name + ", lat=" + rme.latitude + ", lon=" + rme.longitude
                                + ", acc=" + rme.accuracy + ", pres=" + rme.presence + ", info=" + rme.info + ", groups=" + rme.groups
                                + ", show=" + (rme.valid && !rme.hidden));

                        if (rme.valid && !rme.hidden) {
                            uidlist.add(rme.uid);

                            String groups = null;
                            String info = null;
                            // Positions are held as integers scaled by RealMapping.LOC_MULT; an
                            // entry whose latitude is 2.5 times LOC_MULT is sent as 2.5 degrees.
                            double latd = (double) rme.latitude / RealMapping.LOC_MULT;
                            double lngd = (double) rme.longitude / RealMapping.LOC_MULT;
                            if (rme.groups != null) {
                                groups = rme.groups;
                            }
                            if (rme.info != null) {
                                info = rme.info;
                            }
                            mws.sendMessage(mp.packMarkLocation(rme.uid, rme.name, latd, lngd, rme.accuracy, rme.timestamp, rme.presence, info, groups,
                                    app.getLocalConfiguration().centerMapOnRemoteTalker));
                            mapSize++;
                        }
                    }
                }
                mws.sendMessage(mp.packEndLocationMarking());
                Debug.debug3(8, "MV: setLocations: ", mapSize, ", ", app.getCallManager().getState());

                // Zooming to fit happens only on the first non-empty batch, and only when the call
                // manager state is 0 or the centerMapOnRemoteTalker setting is on. The flag passed
                // is true only when the state is non-zero and location is not disabled.
                if (!firstResponse && mapSize > 0 && (app.getCallManager().getState() == 0 || app.getLocalConfiguration().centerMapOnRemoteTalker)) {
                    // zoom the map so all the pins are shown
                    mws.sendMessage(mp.packZoomToEnclosePins(app.getCallManager().getState() != 0 && !ConfigurationHelper.isLocationDisabled()));
                }
                Debug.debug1(64, "MV: setLocations done: ", firstResponse);
                firstResponse = true;

                // If the floor holder is among the pins just sent, the floor-taken message is sent
                // again so the page marks that pin, since the new pin set was built after the
                // earlier message.
                if (userHasFloor != null && uidlist != null && uidlist.contains(userHasFloor.userId)) {
                    contactHasFloorInd(userHasFloor);
                    doContactHasFloorInd = false;
                }
            }
        });
    }

    /**
     * Sends one pin without the begin and end messages, so it adds to or updates the pins already
     * on the map rather than replacing them.
     */
    @Override
    public void setLocation(RealMapping.LocationEntry entry) {
        if (entry == null) return;
        Debug.debug9(96, "MV: Location: name=", entry.name, ", lat=", entry.latitude, ", lon=", entry.longitude,
                ", info=", entry.info, ", groups=", entry.groups + ", show=" + (entry.valid && !entry.hidden));
        if (entry.valid && !entry.hidden) {
            String groups = null;
            if (entry.groups != null) {
                groups = entry.groups;
            }
            String info = null;
            if (entry.info != null) {
                info = entry.info;
            }
            double latd = (double) entry.latitude / RealMapping.LOC_MULT;
            double lngd = (double) entry.longitude / RealMapping.LOC_MULT;
            mws.sendMessage(mp.packMarkLocation(entry.uid, entry.name, latd, lngd, entry.accuracy, entry.timestamp, entry.presence, info, groups,
                    app.getLocalConfiguration().centerMapOnRemoteTalker));
            // The floor-taken message is re-sent only for the first valid update of the floor
            // holder; floorIsIdleInd re-arms this.
            if (userHasFloor != null && entry.uid == userHasFloor.userId && doContactHasFloorInd && entry.valid) {
                contactHasFloorInd(userHasFloor);
                doContactHasFloorInd = false;
            }
        }
    }

    /**
     * Send the contact address to the map, dropping a trailing ", USA" and a trailing 5 digit zip code.
     */
    @Override
    public void setContactAddress(int uid, String addr) {
        Debug.debug3(8, "MV: setContactAddress uid=", uid, ", address=", addr);
        // addr must not be null. For example "X 12345, USA" first loses ", USA" to give "X 12345",
        // and then the space and five digits are removed to give "X".
        String val = addr;
        if (addr.endsWith(", USA")) {
            val = val.substring(0, val.length() - ", USA".length());
        }
        // if the last characters are numeric then get rid of those too
        int l = val.length();
        // The check needs a space followed by exactly five digits at the end, so "X 1234" or
        // "X12345" is left as it is.
        if (l >= 6 && val.charAt(l - 6) == ' ') {
            boolean zip = true;
            for (int i = 1; i < 6; i++) {
                if (!Character.isDigit(val.charAt(l-i))) {
                    zip = false;
                    break;
                }
            }
            if (zip)
                val = val.substring(0, l-6);
        }
        mws.sendMessage(mp.packSetContactAddress(uid, val));
    }

   /**
    * Tell the map that the given participant has taken the floor, and remember
    * the participant until floorIsIdleInd() is received.
    */
    @Override
    public void contactHasFloorInd(Participant p) {
        // The participant is stored after sending so that setLocations and setLocation can send
        // the message again once that user's pin appears.
        mws.sendMessage(mp.packFloorTaken(p.userId, app.getLocalConfiguration().centerMapOnRemoteTalker));
        userHasFloor = p;
    }

    @Override
    public void floorIsIdleInd() {
        mws.sendMessage(mp.packFloorIdle());
        userHasFloor = null;
        // Clears the floor holder and allows the next floor holder's first location update to
        // re-send its floor-taken message.
        doContactHasFloorInd = true;
    }

    @Override
    public void showAllPopups() {
        mws.sendMessage(mp.packShowAllPopups());
    }

    @Override
    public void closeAllPopups() {
        mws.sendMessage(mp.packCloseAllPopups());
    }

    @Override
    public void launchMap() {
        // Opens the browser only while no page is connected; otherwise the user is told the map is
        // already open.
        if (!mws.isConnected()) {
            openMapWindow();
        } else {
            JOptionPane.showMessageDialog(app.getFrame(), app.rb.getString("mapAlreadyOpen"));
        }
    }

    /**
     * query the map to get the list of contact ids and then dispatch them to the observer
     */
    @Override
    public void getDisplayedContactNames() {
        Debug.debug0(64, "MV: getDisplayedContactNames");
        // The reply arrives later, through mp and mapping, as pinsInViewInd.
        mws.sendMessage(mp.packGetPinsInView());
    }

    /**
     * Called with the list of pin ids in the map view when previously asked
     */
    @Override
    public void pinsInViewInd(int[] arr) {
        Debug.debug1(64, "MV: pinsInViewInd: size: ", arr.length);
        // Pin ids with no matching contact are dropped, so the observer may get fewer entries than
        // ids, or an empty array.
        ArrayList<ContactList.Entry> entries = new ArrayList<ContactList.Entry>(arr.length);
        for (int uid : arr) {
            ContactList.Entry e;
            if ((e = app.contactList.getEntryByUid(uid)) != null) {
                Debug.debug1(96, "MV: getDisplayedContactNames: ", e.username);
                entries.add(e);
            }
        }
        observer.onContactsInMapView(entries.toArray(new ContactList.Entry[entries.size()]));
    }

    @Override
    public void setFirstResponse(boolean firstResponse) {
        Debug.debug1(8, "MV: setFirstResponse: ", firstResponse);
        this.firstResponse = firstResponse;
    }


    public interface Observer {
        /** Called when map is completely ready */
        public void mapReady();
        /** Called when map base station position changes from map side*/
        public void updateBaseStationMapDisplay();
        /** Called when user sets Hidden in location dialog */
        public void setBaseStationHiddenState(boolean hide);
        /** Called when response received from asking which contacts are in the map view */
        public void onContactsInMapView(ContactList.Entry[] entries);
    }


    /**
     * Scheduled by loadBasicMap and cancelled by mapReadyInd or a socket startup failure. If it
     * runs out first, the user is told the map could not be loaded.
     */
    class GoogleCallbackTimer extends Util.Timer {
        @Override
        public void expired() {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    Debug.debug0(8, "MV: error could not load the map. Timer expired");
                    JOptionPane.showMessageDialog(app.getFrame(), app.rb.getString("googleMapUnavailable"));
                }
            });
        }
    }

    /**
     * Receives the socket server's events. Ready opens the browser, connect sends the load-map
     * message, disconnect clears mapReady, and each text message is handed to mp to parse.
     */
    private MapWebSocket.Observer mapSocketObserver = new MapWebSocket.Observer() {
        @Override
        public void readyInd() {
            openMapWindow();
        }

        @Override
        public void startupFailureInd() {
            Debug.debug0(8, "MV: startupFailure");
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    Debug.debug0(8, "MV: error could not start map socket");
                    // The load timer is cancelled first so its message does not appear on top of
                    // this error dialog.
                    if (googleCallbackTimer != null) {
                        app.util.cancelTimer(googleCallbackTimer);
                        googleCallbackTimer = null;
                    }
                    int ret = JOptionPane.showConfirmDialog(dialogDisplayComponent,
                        app.rb.getString("mapSocketErrorMesg"),
                        app.rb.getString("mapSocketErrorTitle"),
                        JOptionPane.YES_NO_OPTION
                    );
                    Debug.debug1(8, "MV: here ", ret);

                    // try the same thing again
                    if (ret == JOptionPane.YES_OPTION) {
                        mws.stop();
                        mws.start(useSecure);
                    }
                }
            });
        }

        @Override
        public void connectInd() {
            Debug.debug0(8, "MV: connected");
            loadBasicMap();
        }

        @Override
        public void disconnectInd() {
            mapDisconnected();
        }

        @Override
        public void messageInd(String msg) {
            Debug.debug0(8, "MV: Got a message: " + msg);
            mp.parseMsg(msg);
        }
    };

}
