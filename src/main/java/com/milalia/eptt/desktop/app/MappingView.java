/*
 * Embeds a JavaFX WebView in a Swing panel, loads an HTML map page into it and drives that page by
 * calling its JavaScript functions. enableMapping picks the page URL and builds the scene. When
 * the page finishes loading, loadBasicMap configures it, starts the map and registers this view as
 * a RealMapping observer. mapReadyInd then marks the map ready and starts the worker thread that
 * runs queued scripts. Most observer callbacks only append script text to javascriptQueue, which
 * JavascriptRunnable drains in order, one call at a time, on the JavaFX thread. disableMapping
 * clears the queue and stops that worker.
 */
package com.milalia.eptt.desktop.app;

import com.milalia.eptt.core.common.CallManagerState;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.dispatchcommon.ClientVersion;
import com.milalia.eptt.dispatchcommon.config.ConfigurationHelper;
import com.milalia.eptt.dispatchcommon.config.LocalConfiguration;

import java.awt.BorderLayout;
import java.awt.ComponentOrientation;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.scene.web.WebView;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

import org.apache.commons.text.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

public class MappingView extends JPanel  implements RealMapping.Observer {

    private static final long serialVersionUID = 3030844625576537030L;
    /**
     * Used when enableMapping gets no URL; the version folder and MAP_FILENAME are appended to it.
     */
    private static final String DEFAULT_URL_BASE = "https://downloads.mapvendor.example/dispatch/map";
    private static final String MAP_FILENAME = "map.html";

    private DesktopEpttApp app;
    private LocationInputDlg locDlg;
    private RealMapping mapping;
    /**
     * Set by enableMapping and cleared by disableMapping; only read through isMapViewEnabled.
     */
    private boolean mapViewEnabled;
    /**
     * Set only by mapReadyInd and cleared by disableMapping; the worker thread, setLocations and
     * getDisplayedContactNames all do nothing with the page until it is true.
     */
    private boolean mapReady;
    /**
     * While false, the next location batch with visible markers may fit the map to them;
     * setLocations sets it true after its first ready batch, and disableMapping or
     * setFirstResponse(false) re-arm it.
     */
    private boolean firstResponse = false;
    private Observer observer;

    private JFXPanel jfxPanel;
    private WebView webView;
    private URL mapViewUrl;
    /**
     * FIFO of script text waiting to run, and also the monitor that executeScript, disableMapping
     * and the worker use for wait/notify.
     */
    private Vector<String> javascriptQueue = new Vector<>(10);
    /**
     * Loop flag of the worker: set true when the worker starts, and set false by disableMapping,
     * by an interrupt or by an exception so that the loop ends.
     */
    private Boolean javascriptThreadRunning = false;
    /**
     * Starts as an unstarted placeholder; mapReadyInd replaces it with the running worker.
     */
    private Thread javascriptThread = new Thread();

    /**
     * Milliseconds the page has to report ready (mapReadyInd) before GoogleCallbackTimer shows the
     * unavailable message.
     */
    private final int mapCallbackTimeout = 15000; //15 seconds
    private GoogleCallbackTimer googleCallbackTimer;

    /**
     * True while a recorded floor holder still has to be replayed onto the map once that holder's
     * marker appears; it is cleared after one replay and set again by floorIsIdleInd.
     */
    private boolean doContactHasFloorInd;
    /**
     * Last participant reported by contactHasFloorInd, or null after floorIsIdleInd.
     */
    private Participant userHasFloor;
    /**
     * Milliseconds given to InetAddress.isReachable in checkGoogleMapsReachable.
     */
    final int pingTimeout = 2000;

    MappingView(DesktopEpttApp app, Observer observer) {
        this.app = app;
        this.observer = observer;
        mapping = app.mapping;
        locDlg = new LocationInputDlg(app);
        jfxPanel = new JFXPanel();
        setLayout(new BorderLayout());
        new JOptionPane();
        doContactHasFloorInd = true;
        // Keeps the JavaFX runtime alive when no JavaFX window is open, because the scene lives
        // inside this Swing panel and is not a JavaFX stage.
        Platform.setImplicitExit(false);
        // Lays out the panel right-to-left or left-to-right according to the application locale.
        applyComponentOrientation(ComponentOrientation.getOrientation(app.locale));
    }

    boolean isMapViewEnabled() {
        return mapViewEnabled;
    }

    void enableMapping(String url) {
        Debug.debug0(8, "MV: enableMapping, mapViewUrl=" + ((url == null) ? "" : url));

        mapViewEnabled = true;
        // With no URL, the page comes from the default base plus the version from strings/version;
        // for example, major 3 and minor 2 give DEFAULT_URL_BASE + "/3.2/map.html".
        if (url == null || url.length() == 0) {
            final ResourceBundle rb = ResourceBundle.getBundle("strings/version");
            final String major = rb.getString("versionMajor");
            final String minor = rb.getString("versionMinor");
            url = DEFAULT_URL_BASE + "/" + major + "." + minor + "/" + MAP_FILENAME;
        }
        try {
            mapViewUrl = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        // The JFXPanel is added before the scene is built; loadJavaFxScene fills it later on the
        // JavaFX thread.
        add(jfxPanel, BorderLayout.CENTER);
        loadJavaFxScene();
    }

    void disableMapping() {
        Debug.debug0(8, "MV: disableMapping");

        mapViewEnabled = false;
        mapReady = false;
        firstResponse = false;
        // Clearing the flag and then notifying on the queue wakes a worker that is waiting for
        // work, so it sees the flag and exits instead of blocking forever.
        javascriptThreadRunning = false;
        synchronized (javascriptQueue) {
            javascriptQueue.clear();
            javascriptQueue.notifyAll();
        }
        javascriptThread = null;
        // Stopping and deregistering from mapping ends the callbacks that would otherwise keep
        // adding scripts to the queue.
        mapping.stop();
        mapping.deregisterObserver(this);
        setVisible(false);
    }

    /**
     * Runs on the JavaFX thread and fills the location dialog with the current base-station
     * coordinates. When the user confirms, it writes the new coordinates to the local
     * configuration and to mapping. A non-zero position moves the map there. A position of 0,0
     * means no location.
     */
    void setMyLocationGui() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                locDlg.locLatDec = mapping.getBaseStationLat();
                locDlg.locLongDec = mapping.getBaseStationLong();
                Debug.debug3(32, "MV: setMyLocationGui: was: ", locDlg.locLatDec,
                        ", ", locDlg.locLongDec);

                if (locDlg.showDlg(MappingView.this) == JOptionPane.OK_OPTION) {
                    final LocalConfiguration lc = app.getLocalConfiguration();
                    Debug.debug5(32, "MV: setMyLocationGui: disabled=", lc.locationIsDisabled,
                            ", ", locDlg.locLatDec, ", ", locDlg.locLongDec);
                    lc.baseStationLat = locDlg.locLatDec;
                    lc.baseStationLong = locDlg.locLongDec;

                    observer.setBaseStationHiddenState(lc.locationIsDisabled);
                    mapping.setBaseStationLatLong(locDlg.locLatDec, locDlg.locLongDec);
                    // baseStationLocChangeInd ignores 0,0, so in the else branch the configuration
                    // is stored and the marker removed here instead.
                    if (lc.baseStationLat != 0.0 || lc.baseStationLong != 0.0) {
                        mapping.moveMapToBaseStation();
                    } else {
                        app.storeBaseStationLocConfig();
                        executeScript("clearBaseStation()");
                    }
                    app.main.forceRegister();
                }
            }
        });
    }

    /**
     * Reapplies the current base-station coordinates to mapping and recentres on them, on a new
     * background thread so the caller is not blocked.
     */
    void setMyLocation() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                mapping.setBaseStationLatLong(mapping.getBaseStationLat(), mapping.getBaseStationLong());
                mapping.moveMapToBaseStation();

            }
        };

        new Thread(r).start();
    }

    void clearBaseStation() {
        executeScript("clearBaseStation()");
    }

    /**
     * Runs on the JavaFX thread once the page has loaded. These calls go straight to the engine
     * rather than through executeScript, because the queue is not drained until mapReady is true.
     */
    void loadBasicMap() {
        Debug.debug0(8, "loadBasicMap");
        javafx.application.Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // Only shows a warning; the map load continues even when the host seems
                // unreachable, and this check can hold the JavaFX thread for up to pingTimeout.
                checkGoogleMapsReachable();

                String locale = app.locale.getLanguage();
                String baseStationText = app.rb.getString("baseStationPopupText");
                String mapApiKey = app.configBundle.getString("mapApiKey");
                try {
                    // The timer is armed before loadmap so that a page that never calls back still
                    // leads to the unavailable message after mapCallbackTimeout.
                    googleCallbackTimer = new GoogleCallbackTimer();
                    app.util.scheduleTimer(googleCallbackTimer, mapCallbackTimeout);
                    Debug.debug0(4, "MV: loadmap=" + locale + ", " + baseStationText
                            + ", " + UiHelper.isRtl());
                    Debug.debug0(32, "MV: mapApiKey set=" + (mapApiKey != null && !mapApiKey.isEmpty()));
                    // Language, text direction and popup text are sent before loadmap; only the
                    // popup text is escaped, while the locale and the API key are inserted as they
                    // are.
                    webView.getEngine().executeScript("setLang('" + locale + "')");
                    webView.getEngine().executeScript("setDir('" + (UiHelper.isRtl() ? "rtl" : "ltr") + "')");
                    webView.getEngine().executeScript("setBaseStationPopupText('"
                            + StringEscapeUtils.escapeEcmaScript(baseStationText) + "')");
                    webView.getEngine().executeScript("loadmap('" + mapApiKey + "')");

                    // The view registers as an observer only if every call above succeeded; on a
                    // JSException it shows the remedy message and stays unregistered.
                    mapping.registerObserver(MappingView.this);
                } catch (JSException e) {
                    JOptionPane.showMessageDialog(app.getFrame(), app.rb.getString("mapUnavailableRemedy"));
                    Debug.debug1(8, "exception ", e.toString());
                }
            }
        });
    }

    /**
     * Called once the page reports that the map is ready. The timer is cancelled so the
     * unavailable message is not shown. The scripts for the initial view are queued before the
     * worker starts, and the queue keeps them until the new thread drains them.
     */
    @Override
    public void mapReadyInd() {
        mapReady = true;
        app.util.cancelTimer(googleCallbackTimer);
        Debug.debug0(8, "mapReadyInd canceling googleCallbackTimer");

        // The base station is drawn only when location is enabled and its position is not 0,0.
        if (!app.getLocalConfiguration().locationIsDisabled &&
                (mapping.getBaseStationLat() != 0.0 || mapping.getBaseStationLong() != 0.0)) {
            markBaseStation();
        }
        executeScript("moveMapCenter(" + mapping.getCenterLatStr() + ", "
                + mapping.getCenterLongStr() + ")");
        executeScript("setZoomLevel(" + mapping.getZoomLevelStr() + ")");
        setContextDescription(app.rb.getString("showing") + " " +
                app.rb.getString("allContacts"));

        // Showing the panel and notifying the observer are posted to the JavaFX thread rather than
        // done on the calling thread.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                setVisible(true);
                observer.mapReady();
            }
        });

        javascriptThread = new Thread(new JavascriptRunnable());
        javascriptThread.start();
    }

    /**
     * Builds the WebView on the JavaFX thread, where JavaFX requires it, and starts loading
     * mapViewUrl.
     */
    private void loadJavaFxScene() {
        javafx.application.Platform.runLater(new Runnable() {
            @Override
            public void run() {
                Debug.debug0(8, "MappingView.loadJavaFxScene()");

                BorderPane root = new BorderPane();

                webView = new WebView();
                webView.setContextMenuEnabled(false);
                webView.getEngine().setJavaScriptEnabled(true);

                webView.getEngine().getLoadWorker().stateProperty().addListener(
                        new ChangeListener<Worker.State>()
                {
                    @Override
                    public void changed(ObservableValue<? extends Worker.State> ov, Worker.State oldState,
                                        Worker.State newState) {
                        Debug.debug1(8, "WebEngine LOAD PAGE STATE: ", newState);
                        // loadBasicMap posts its work with runLater, so window.app is set to
                        // mapping below before loadmap runs; this lets the page's scripts call
                        // into mapping.
                        if (newState == Worker.State.SUCCEEDED) {
                            addClickHandler(webView.getEngine().getDocument());
                            loadBasicMap();

                            JSObject window = (JSObject)webView.getEngine().executeScript("window");
                            window.setMember("app", mapping);
                        } else if (newState == Worker.State.CANCELLED || newState == Worker.State.FAILED) {
                            JOptionPane.showMessageDialog(app.getFrame(), app.rb.getString("mapUpdateNeededDescription"));
                        }
                    }
                });

                Debug.debug1(8, "MV: mapViewUrl=", mapViewUrl.toExternalForm());
                webView.getEngine().load(mapViewUrl.toExternalForm());

                root.setCenter(webView);
                Scene scene = new Scene(root);
                jfxPanel.setScene(scene);

                Debug.debug0(8, "MappingView.loadJavaFxScene() done: "
                        + ClientVersion.getJavaFXVersion());
            }
        } );
    }

    /**
     * Safe to call from any thread because it only appends under the queue monitor and wakes the
     * worker. Scripts queued before the map is ready stay queued until the worker starts. A null
     * or empty script is logged and dropped.
     */
    private void executeScript(String script) {
        if (script != null && !script.isEmpty()) {
            synchronized (javascriptQueue) {
                javascriptQueue.addElement(script);
                javascriptQueue.notifyAll();
            }
        } else {
            Debug.debug0(1, "MappingView.executeScript() received null or empty script.");
        }
    }

    @Override
    public void markBaseStation() {
        executeScript("markBaseStation(" + mapping.getBaseStationLatStr() + ", "
                + mapping.getBaseStationLongStr() + ")");
    }

    /**
     * The arguments are not used; the centre is read again from mapping's string accessors.
     */
    @Override
    public void mapCenterLocChangeInd(double newLat, double newLong) {
        executeScript("moveMapCenter(" + mapping.getCenterLatStr() + ", "
                + mapping.getCenterLongStr() + ")");
    }

    @Override
    public void baseStationLocChangeInd(double newLat, double newLong) {
        Debug.debug3(32, "MappingView.baseStationLocChangeInd: ", newLat,
                ", ", newLong);
        // Ignore 0,0 locations
        if (newLat != 0.0 || newLong != 0.0) {
            app.storeBaseStationLocConfig();
            markBaseStation();
        }
    }

    @Override
    public void mapZoomChangeInd(int zoomLevel) {
        Debug.debug1(8, "MappingView.mapZoomChangeInd: ", zoomLevel);
        executeScript("setZoomLevel(" + zoomLevel + ")");
    }

    @Override
    public void setContextDescription(String desc) {
        Debug.debug1(8, "MW: setContextDescription: ", desc);
        // The description is escaped so that quotes in translated strings cannot end the
        // JavaScript string literal.
        executeScript("setNowShowingLabel('" + StringEscapeUtils.escapeEcmaScript(desc) + "')");
    }

    /**
     * Sends a full batch of markers between beginLocationMarking and endLocationMarking. It
     * returns at once if the scene has not been built yet. The batch is dropped when it runs on
     * the JavaFX thread before mapReady is set.
     */
    @Override
    public void setLocations(final ArrayList<RealMapping.LocationEntry> entries) {
        if (webView == null) {
            return;
        }
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                String groups;
                String info;
                int count = 0;

                Debug.debug1(8, "setLocations: ", firstResponse);
                if (!mapReady) {
                    return;
                }
                executeScript("beginLocationMarking()");

                ArrayList<Integer> uids = null;
                if (entries != null) {
                    uids = new ArrayList<>();
                    for (int i = 0, n = entries.size(); i < n; ++i) {
                        RealMapping.LocationEntry e = entries.get(i);
                        Debug.debug9(32, "Location: name=", e.name, ", lat=",
                                e.latitude, ", lon=", e.longitude, ", info=", e.info, ", groups=",
                                e.groups + ", show=" + (e.valid && !e.hidden));
                        if (e.valid && !e.hidden) {
                            uids.add(e.uid);

                            groups = null;
                            if (e.groups != null) {
                                groups = StringEscapeUtils.escapeEcmaScript(e.groups);
                            }

                            info = null;
                            if (e.info != null) {
                                info = StringEscapeUtils.escapeEcmaScript(e.info);
                            }

                            // Stored coordinates are divided by RealMapping.LOC_MULT before being
                            // passed to the page.
                            double latitude = e.latitude / RealMapping.LOC_MULT;
                            double longitude = e.longitude / RealMapping.LOC_MULT;
                            // A null info or groups value is concatenated as the text null inside
                            // quotes, so the page receives the string 'null'.
                            executeScript("markLocation('" + StringEscapeUtils.escapeEcmaScript(e.name) +
                                    "', " + latitude + ", " + longitude + ", " + e.presence + ", '" + info +
                                    "', '" + groups + "', " + app.getLocalConfiguration().centerMapOnRemoteTalker + ")");
                            ++count;
                        }
                    }
                }
                executeScript("endLocationMarking()");
                Debug.debug3(8, "setLocations: ", count, ", ", app.getCallManager().getState());
                // The map is fitted to the markers only for the first batch that shows any marker,
                // and only when the call manager is idle or center-on-talker is on. The argument
                // is true only during a call with location enabled.
                if (!firstResponse && count > 0 && (app.getCallManager().getState() == CallManagerState.IDLE ||
                        app.getLocalConfiguration().centerMapOnRemoteTalker)) {
                    executeScript("mapExtentToMarkers(" +
                        (app.getCallManager().getState() != CallManagerState.IDLE &&
                        !ConfigurationHelper.isLocationDisabled()) + ")");
                }

                Debug.debug1(8, "setLocations done: ", firstResponse);

                // Set even when count is 0, so an empty first batch also turns off later extent
                // fitting until setFirstResponse(false) or disableMapping.
                firstResponse = true;

                // If we have received a floor indication while waiting for map display readiness, then process it now.
                if (userHasFloor != null && uids != null && uids.contains(userHasFloor.userId) && doContactHasFloorInd) {
                    contactHasFloorInd(userHasFloor);
                    doContactHasFloorInd = false;
                }
            }
        });
    }

    /**
     * Queues a single marker with the same formatting as setLocations. Unlike setLocations, it
     * does not check mapReady and is not posted to the JavaFX thread, so the script waits in the
     * queue until the worker runs.
     */
    @Override
    public void setLocation(RealMapping.LocationEntry loc) {
        if (loc == null) {
            return;
        }

        String groups;
        String info;

        Debug.debug1(32, "setLocation: ", loc.name);
        Debug.debug9(32, "Location: name=", loc.name, ", lat=",
                loc.latitude,  ", lon=", loc.longitude, ", info=", loc.info, ", groups=",
                loc.groups + ", show=" + (loc.valid && !loc.hidden));
        if (loc.valid && !loc.hidden) {
            groups = null;
            if (loc.groups != null) {
                groups = StringEscapeUtils.escapeEcmaScript(loc.groups);
            }

            info = null;
            if (loc.info != null) {
                info = StringEscapeUtils.escapeEcmaScript(loc.info);
            }

            double latitude = loc.latitude / RealMapping.LOC_MULT;
            double longitude = loc.longitude / RealMapping.LOC_MULT;
            executeScript("markLocation('" + StringEscapeUtils.escapeEcmaScript(loc.name) +
                    "', " + latitude + ", " + longitude + ", " + loc.presence + ", '" + info +
                    "', '" + groups + "', " + app.getLocalConfiguration().centerMapOnRemoteTalker + ")");

            // If we have received a floor indication while waiting for map display readiness,
            // then process it now (but only if this is the first time).
            if (userHasFloor != null && loc.uid == userHasFloor.userId && doContactHasFloorInd && loc.valid) {
                contactHasFloorInd(userHasFloor);
                doContactHasFloorInd = false;
            }
        }
    }

    /**
     * Shortens the address before showing it: a trailing ", USA" is removed, then a trailing space
     * followed by five digits. For example, "1 Main St, Springfield, IL 62704, USA" becomes "1
     * Main St, Springfield, IL". A ZIP+4 ending such as "62704-1234" is left in place, because the
     * sixth character from the end is not a space.
     */
    @Override
    public void setContactAddress(String name, String addr) {
        Debug.debug3(8, "MV: setContactAddress username=", name, ", address=", addr);
        int zipIdx;
        String destAddr = addr;

        if (addr.endsWith(", USA")) {
            destAddr = destAddr.substring(0, destAddr.length() - 5);
        }

        // If the last 6 characters are a space and 5 digits, that is a ZIP code;
        // remove those 6 characters
        if ((zipIdx = destAddr.length()) >= 6 && destAddr.charAt(zipIdx - 6) == ' ') {
            boolean zipCode = true;
            for (int i = 1; i < 6; i++) {
                if (!Character.isDigit(destAddr.charAt(zipIdx - i))) {
                    zipCode = false;
                    break;
                }
            }
            if (zipCode)
                destAddr = destAddr.substring(0, zipIdx - 6);
        }

        executeScript("setContactAddress('" + StringEscapeUtils.escapeEcmaScript(name) + "', '" +
                StringEscapeUtils.escapeEcmaScript(destAddr) + "')");
    }

    /**
     * Records the holder so that setLocations or setLocation can replay the indication if its
     * marker was not on the map yet; doContactHasFloorInd is left unchanged here.
     */
    @Override
    public void contactHasFloorInd(Participant floorHolder) {
        String displayName = floorHolder.name;
        executeScript("contactHasFloorInd('" + StringEscapeUtils.escapeEcmaScript(displayName) +
                "', " + app.getLocalConfiguration().centerMapOnRemoteTalker + ")");
        userHasFloor = floorHolder;
    }

    @Override
    public void floorIsIdleInd() {
        executeScript("floorIsIdleInd(false)");
        userHasFloor = null;
        doContactHasFloorInd = true;
    }

    @Override
    public void showAllPopups() {
        executeScript("showAllPopups()");
    }

    @Override
    public void closeAllPopups() {
        executeScript("closeAllPopups()");
    }

    /**
     * Asks the page which contacts are in view and passes the matching contact-list entries to the
     * observer. The page call is synchronous and runs on the JavaFX thread. The observer is not
     * called if the map is not ready or there is no contact list.
     */
    @Override
    public void getDisplayedContactNames() {
        if (webView == null) {
            return;
        }

        Debug.debug0(8, "MappingView.getDisplayedContactNames");
        javafx.application.Platform.runLater(new Runnable() {
            @Override
            public void run() {
                List<String> contactNames = null;
                ArrayList<ContactList.Entry> names = new ArrayList<>();
                Debug.debug0(8, "MappingView.getDisplayedContactNames.run");
                if (mapReady && app.contactList != null) {
                    Object result = webView.getEngine().executeScript("getContactNamesInView()");
                    // A result that is not a String leaves contactNames null, so the observer
                    // receives an empty array.
                    if (result instanceof String) {
                        // Remove whitespace surrounding the comma separators
                        contactNames = Arrays.asList(((String) result).split("\\s*,\\s*"));
                    }
                    Debug.debug1(8, "MappingView.getDisplayedContactNames: size: ",
                            (contactNames != null ? contactNames.size() : 0));
                    if (contactNames != null) {
                        for (String userName : contactNames) {
                            ContactList.Entry entry;
                            Debug.debug1(32, "MappingView.getDisplayedContactNames FIXME: ", userName);
                            // Names with no contact-list entry are dropped from the result.
                            if ((entry = app.contactList.getEntry(userName)) != null) {
                                names.add(entry);
                            }
                        }
                    }

                    ContactList.Entry [] ce;
                    observer.onContactsInMapView(names.toArray((ce = new ContactList.Entry[names.size()])));
                }
            }
        });
    }

    /**
     * Passing false lets the next location batch fit the map to its markers again.
     */
    @Override
    public void setFirstResponse(boolean arg) {
        Debug.debug1(8, "MV: setFirstResponse: ", arg);
        firstResponse = arg;
    }

    /**
     * Cancels the default click action, such as following a link, on every element present when
     * the page finished loading, so the map page is not replaced. Elements that scripts add later
     * get no listener.
     */
    private void addClickHandler(Document doc) {
        EventListener listener = new EventListener() {

            @Override
            public void handleEvent(Event event) {
                String type = event.getType();
                if (type.equals("click")){
                    Debug.debug3(8, "MV: event: ", event, ", href=", ((Element) event.getTarget()).getAttribute("href"));
                    event.preventDefault();
                }
            }

        };

        NodeList nodeList = doc.getElementsByTagName("*");

        for (int i = 0; i < nodeList.getLength(); i++) {
            ((EventTarget) nodeList.item(i)).addEventListener("click", listener, false);
        }
    }

    /**
     * The single consumer of javascriptQueue. Each script is posted to the JavaFX thread and the
     * worker blocks until it finishes, so scripts run strictly in queue order, one at a time.
     */
    private final class JavascriptRunnable implements Runnable {
        Object wait = new Object();
        boolean doingJsCall = false;

        @Override
        public final void run() {
            Debug.debug0(8, "MV: javascriptThread starting");

            javascriptThreadRunning = true; // FIXME Should probably be volatile
            String marker = null;

            try {
                while (javascriptThreadRunning) {
                    // Wait until the map is ready and there is work, or the thread is stopped.
                    while(javascriptQueue.isEmpty() || !mapReady) {
                        if (javascriptThreadRunning) {
                            synchronized (javascriptQueue) {
                                try {
                                    if (javascriptThreadRunning && (javascriptQueue.isEmpty() || !mapReady))
                                        javascriptQueue.wait(); // Wait for something to do
                                } catch (InterruptedException e) {
                                    Debug.debug1(1, "MV: ", e.toString());
                                    javascriptThreadRunning = false;
                                }
                            }
                        } else {
                            // Thread needs to be killed.
                            break;
                        }
                    }

                    Debug.debug1(8, "MV: javascriptThread wakeup to process count=",
                            javascriptQueue.size());

                    while(!javascriptQueue.isEmpty()) {
                        String script = "";
                        synchronized (javascriptQueue) {
                            script = javascriptQueue.firstElement();
                            javascriptQueue.removeElement(script);
                        }

                        if (script != null) {
                            Debug.debug1(32, "MV: executeScript(): ", script);
                            // Kept so that an exception that escapes the loop can be logged with
                            // the last script taken.
                            marker = script; // Last script, reported if an error occurs.

                            // Hardened JS call Start
                            final String s = script;
                            doingJsCall = true;
                            javafx.application.Platform.runLater(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        webView.getEngine().executeScript(s);
                                    } catch (Exception e) {
                                        Debug.exception(e);
                                    }
                                    synchronized (wait) {
                                        doingJsCall = false;
                                        wait.notifyAll();
                                    }
                                }
                            });

                            synchronized (wait) {
                                // doingJsCall is tested under the same lock the JavaFX task uses
                                // to clear it, so a call that finished before this point is not
                                // waited for and the worker does not hang.
                                if (doingJsCall) {
                                    Debug.debug0(8, "MV: wait for JsCall to complete");
                                    try {
                                        wait.wait(); // Wait for Javascript call to complete
                                    } catch (InterruptedException e) {
                                        Debug.debug1(1, "MV: ", e.toString());
                                    }
                                }
                            }

                            // Hardened JS call End
                        }
                    }
                }
            } catch (Exception e) {
                Debug.debug3(1, "MV: run E: ", e.toString(), " for ", (marker != null) ? marker : "null");
                Debug.exception(e);
                javascriptThreadRunning = false;
            }

            Debug.debug0(8, "MV: javascriptThread exiting");
        }
    }

    /**
     * Resolves the Google Maps API host and tests it with InetAddress.isReachable within
     * pingTimeout. An unreachable result, or any exception including a failed lookup, shows the
     * same unavailable message.
     */
    public void checkGoogleMapsReachable() {
        try {
            InetAddress address = InetAddress.getByName("maps.googleapis.com");

            boolean googleMapsIsReachable = address.isReachable(pingTimeout);
            if (!googleMapsIsReachable) {
                Debug.debug0(8, "MV: error could not ping googleapis.com");
            }

            Debug.debug0(8, "MV: googleMapsIsReachable= " + googleMapsIsReachable);
            if (!googleMapsIsReachable) {
                JOptionPane.showMessageDialog(app.getFrame(), app.rb.getString("googleMapUnavailable"));
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(app.getFrame(), app.rb.getString("googleMapUnavailable"));
            Debug.debug0(8, "MV: something bad happened in googleMapsIsReachable");
        }
    }

    /**
     * Scheduled by loadBasicMap; if mapReadyInd has not cancelled it before mapCallbackTimeout
     * ends, it shows the unavailable message on the JavaFX thread.
     */
    class GoogleCallbackTimer extends Util.Timer {
        @Override
        public void expired() {
            javafx.application.Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    Debug.debug0(8, "MV: error could not ping googleapis.com. Timer expired");
                    JOptionPane.showMessageDialog(app.getFrame(), app.rb.getString("googleMapUnavailable"));
                }
            });
        }
    }

    /**
     * Callbacks to the owner: mapReady after the panel is shown, setBaseStationHiddenState after
     * the location dialog, and onContactsInMapView with the result of getDisplayedContactNames.
     */
    public static interface Observer {
        void mapReady();
        void updateBaseStationMapDisplay();
        void setBaseStationHiddenState(boolean baseStationIsHidden);
        void onContactsInMapView(ContactList.Entry[] ce);
    }
}
