/*
 * Holds the desktop client's core state and connects the core components to the user interface.
 * The constructor loads resources, native libraries and platform details; a personality is then
 * either activated or started, and both paths build every core object through
 * createCoreForPersonality. Core callbacks arrive at the private observer classes ending in App,
 * which update shared fields such as config, the contact and group lists and currentCall, then
 * pass each event, in registration order, to the listener lists filled by the add and remove
 * methods. Location and message events reach listeners only while the map or messaging feature is
 * enabled. cleanup removes the listeners createCoreForPersonality registered and unlocks the
 * personality, so switchPersonalities and the reset paths can call start() again, while quit saves
 * local settings and ends the process.
 */
package com.milalia.eptt.desktop.app;

import com.milalia.eptt.core.api.Call;
import com.milalia.eptt.core.api.CallManager;
import com.milalia.eptt.core.api.Factory;
import com.milalia.eptt.core.api.ListManager;
import com.milalia.eptt.core.api.LocationManager;
import com.milalia.eptt.core.api.Main;
import com.milalia.eptt.core.api.MessageManager;
import com.milalia.eptt.core.common.AutoCallState;
import com.milalia.eptt.core.common.CallEndReason;
import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.FeatureKey;
import com.milalia.eptt.core.common.FeatureKeyInt;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageDeliveryStatus;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.core.common.MessageStatusMetaData;
import com.milalia.eptt.core.common.NamedLocationInfo;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.core.common.PlatformInfo;
import com.milalia.eptt.core.common.ServiceStates;
import com.milalia.eptt.core.common.SessionState;
import com.milalia.eptt.core.common.SignalStrengthReport;
import com.milalia.eptt.core.common.VoiceQualityRxReport;
import com.milalia.eptt.core.common.VoiceQualityTxReport;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.dispatchcommon.ClientVersion;
import com.milalia.eptt.dispatchcommon.CoreHelper;
import com.milalia.eptt.dispatchcommon.DebuggerObserver;
import com.milalia.eptt.dispatchcommon.DispatchRecordedCallPlayer;
import com.milalia.eptt.dispatchcommon.DispatchVoicePrivacy;
import com.milalia.eptt.dispatchcommon.FileStorage;
import com.milalia.eptt.dispatchcommon.MessageDatabaseInfo;
import com.milalia.eptt.dispatchcommon.RealCallHistory;
import com.milalia.eptt.dispatchcommon.RealDb;
import com.milalia.eptt.dispatchcommon.RealUtil;
import com.milalia.eptt.dispatchcommon.RealVoice;
import com.milalia.eptt.dispatchcommon.SupportUploader;
import com.milalia.eptt.dispatchcommon.config.AudioConfigurator;
import com.milalia.eptt.dispatchcommon.config.ConfigurationFile;
import com.milalia.eptt.dispatchcommon.config.ConfigurationHelper;
import com.milalia.eptt.dispatchcommon.config.LocalConfiguration;
import com.milalia.eptt.dispatchcommon.recording.Recording;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.RealJsonParser;
import com.milalia.eptt.jcommon.RealNetwork;
import com.milalia.eptt.jcommon.recording.RealVoiceRecorder;

import java.awt.Component;
import java.awt.ComponentOrientation;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

import javafx.application.Platform;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The application core providing all of the behavior and logic.
 * This is accomplished by instantiating core components and implementing all
 * behavior-related observers listening to these components.
 *
 */
public class DesktopEpttApp {
    /**
     * Log limits for a personality, passed to Debugger.create in createCoreForPersonality;
     * resetDebugger uses its own smaller pair, 1 and 1000000L, for the root configuration
     * directory before any personality is known.
     */
    private static final int MAX_DEBUG_FILES = 2;
    private static final long MAX_DEBUG_FILE_SIZE = 10000000L;

    /* Core components */
    public  Main        main        = null;
    /**
     * The current core configuration. It is null until it is loaded from the personality's JSON
     * file or received in storeUserConfiguration, and cleanup sets it back to null. Many callbacks
     * below read it without a null check, so they expect a personality's core to be running.
     */
    public  Configuration config       = null;
    /**
     * Provisioning info, loaded from file in createCoreForPersonality or stored by
     * storeProvisionConfiguration. startWithPersonality starts the core directly only when this is
     * non-null; otherwise it resets and provisions the personality again.
     */
    public  Configuration.ProvisionInfo provisionConfig = null;
    public  ServiceStates     serviceStates = null;
    public  RealCallHistory   callhist    = null;
    public  RealDb            db          = null;
    public  RealNetwork       network     = null;
    public  RealUtil          util        = null;
    public  RealVoice         voice       = null;
    public  DispatchVoicePrivacy voicePrivacy  = null;
    public  RealJsonParser    jsonParser  = null;
    public  RealMessageList   messaging   = null;
    public  RealMapping       mapping     = null;
    public  AudioConfigurator  audioConfigurator = null;
    public  FloorControl       floorControl = null;

    public  PlatformInfo       platformInfo        = null;
    public  LocalConfiguration localConfig         = null;
    public  ContactList        contactList         = null;
    public  GroupList          groupList           = null;
    public  GroupMemberList    adhocList           = null;
    /**
     * Member lists keyed by group id, each a clone of a list received in listData. cleanup
     * replaces both maps with fresh ones; 511 is only the initial capacity.
     */
    public  Map<Integer, GroupMemberList>           groupMemberList = new HashMap<Integer, GroupMemberList>(511);
    /**
     * Vectors sorted by presence then alphabetically by DisplayName
     */
    public  Map<Integer, Vector<GroupMemberList.Entry>> sortedGroupMemberList = new HashMap<Integer, Vector<GroupMemberList.Entry>>(511);
    private PersonalitySelectView            personalitySelectView = null;
    private FileStorage                      fileStorage 		      = null;
    private ConfigurationFile                configFile 		    = null;
    public  UserInterface                    ui        					= null;

    /**
     * Primary receivers for core callbacks, each registered with the core inside a wrapper.
     * callObserver is registered once per call in CallManagerObserverApp.call, and locmObserver
     * and mmObserver only once their managers are reported available.
     */
    private MainObserverApp                  observer           = null;
    private CallManagerObserverApp           cmObserver         = null;
    private CallObserverApp                  callObserver       = null;
    private LocationManagerObserverApp       locmObserver       = null;
    private MessageManagerObserverApp        mmObserver         = null;

    /**
     * Listener lists fed by the add and remove methods. LinkedList.add appends, so listeners are
     * notified in the order they registered; the same listener can be added twice, and remove
     * drops only the first match.
     */
    private List<Main.Observer>              observerList       = new LinkedList<Main.Observer>();
    private List<CallManager.Observer>       cmObserverList     = new LinkedList<CallManager.Observer>();
    private List<Call.Observer>              callObserverList   = new LinkedList<Call.Observer>();
    private List<LocationManager.Observer>   locmObserverList   = new LinkedList<LocationManager.Observer>();
    private List<MessageManager.Observer>    mmObserverList     = new LinkedList<MessageManager.Observer>();

    private CallManagerObserverBeeper        callManagerObserverBeeper = null;
    private CallObserverBeeper               callObserverBeeper        = null;
    /**
     * Components whose focus registeredEditControlHasFocus checks. It stays null until
     * createCoreForPersonality creates it, so registerEditControl ignores components offered
     * before then.
     */
    private List <Component>            	 editControlList           = null;

    /**
     * Set when the core reports a call in CallManagerObserverApp.call, and cleared when a call
     * ends, is dropped, or an adhoc or group call is canceled; getCurrentCall returns it.
     */
    private Call currentCall    = null;

    public PresenceRequester presenceRequester = null;
    public ErrorConditions	 errorConditions   = null;
    public ErrorSounder      errorSounder      = null;
    /**
     * Built in a field initializer that passes this, before the constructor body runs; the
     * constructor later adds it as a Main observer so it stays registered across personalities.
     */
    public UserStateControl  userState         = new UserStateControl(this);

    /**
     * The featureSupported flags become true once the core reports the matching manager available
     * and go back to false only in cleanup; the Allowed flags follow the FK_MESSAGING and
     * FK_SHOW_MAP keys. getFeatureMessaging and isMapEnabled need both halves.
     */
    public  boolean featureSupportedMessaging;
    public  boolean messagingAllowed;
    public  boolean featureSupportedLocation;
    public  boolean mapAllowed;
    private String  myPersonality      = null;
    private Recording recording        = null;

    /**
     * setGogMisconfiguration empties and refills this same map, so any code holding the reference
     * sees the new contents.
     */
    public Map<String, Vector<String>> invalidGroupsMap = new HashMap<String, Vector<String>> (0);

    public SupportUploader        	  supportUploader;
    public SupportUploaderObserver    supportUploaderObserver;


    public  Locale			  				locale 		  	 = UiHelper.getLocale();
    /**
     * Field initializers run before the constructor body, so rb is already loaded when the
     * constructor needs it for the Java version dialog.
     */
    public  ResourceBundle                  rb               = ResourceBundle.getBundle("strings/strings", locale, new UTF8Control());
    /**
     * Supplies the provisionUrl and brandedDomain keys read by activatePersonality and
     * createCoreForPersonality.
     */
    public  ResourceBundle					configBundle     = ResourceBundle.getBundle("strings/config");

    /**
     * True only when both native libraries loaded and voicePrivacy was created. While it is false,
     * activatePersonality and startWithPersonality report error 11 and return before any core is
     * built.
     */
    private boolean                         dllOk            = false;
    public boolean                          messageAudioEnabled = true;

    public DispatchRecordedCallPlayer      callPlayer       = null;
    public RealVoiceRecorder                voiceRecorder    = null;
	public ContactList.Entry                lastAlertEntry   = null;
	public ArrayList<ContactList.Entry>     lastCallSelection  = new ArrayList<ContactList.Entry>();

    /**
     * Constructor
     */
    public DesktopEpttApp() {
        /*
         * Setup version
         */
        ResourceBundle rb_version = ResourceBundle.getBundle("strings/version");
        // The version is set first because the build number feeds ConfigurationFile and
        // platformInfo below, and the version string is logged.
        ClientVersion.setVersion(rb_version.getString("versionMajor"), rb_version.getString("versionMinor"), rb_version.getString("buildNumber"));
        localConfig = new LocalConfiguration(93);

        /*
         * Setup interfaces
         */
        fileStorage = new FileStorage();
        jsonParser = new RealJsonParser();
        // configFile must exist before resetDebugger, which asks it for the root configuration
        // directory.
        configFile = new ConfigurationFile(ClientVersion.getBuildNumber(), fileStorage, jsonParser.getConfigurationParser());
        util = new RealUtil();

        // Starts a single log file in the root configuration directory; createCoreForPersonality
        // later re-creates the debugger in the chosen personality's own directory.
        resetDebugger();

        Debug.debug1(4, "PC Client Client version ", ClientVersion.getVersionString());
        Debug.debug3(4, "core libs version ", "3.3.1", ".", 2010);

        String jvmVersion = System.getProperty("java.version");
        Debug.debug1(8, "Java version: ", jvmVersion);
        Debug.debug1(8, "Operating System: ", ClientVersion.getPlatformString());
        Debug.debug1(8, "java.class.path: ", System.getProperty("java.class.path"));
        Debug.debug1(8, "java.home: ", System.getProperty("java.home"));
        Debug.debug1(8, "java.vendor: ", System.getProperty("java.vendor"));
        Debug.debug1(8, "user.dir: ", System.getProperty("user.dir"));
        Debug.debug1(8, "user.home: ", System.getProperty("user.home"));
        Debug.debug1(8, "user.name: ", System.getProperty("user.name"));
        Debug.debug1(8, "env OS: ", System.getenv("OS"));
        Debug.debug1(8, "env PATH: ", System.getenv("PATH"));
        Debug.debug1(8, "env PROCESSOR_ARCHITECTURE: ", System.getenv("PROCESSOR_ARCHITECTURE"));
        Debug.debug1(8, "file.encoding: ", System.getProperty("file.encoding"));
        Debug.debug1(8, "Fake hwid: ", ClientVersion.getHardwareId());

        String minJavaVersion = "1.7.0_06";
        // The versions are compared as strings, character by character, not as numbers. For
        // example 1.7.0_05 sorts below 1.7.0_06 and shows the dialog, while 1.8.0_01 sorts above
        // it and passes.
        if (jvmVersion.compareTo(minJavaVersion) < 0) {
            Object[] options = { rb.getString("ok"), rb.getString("cancel") };
            int    selection = JOptionPane.showOptionDialog(null,
                String.format(rb.getString("minJavaVersionWarning"),
                    rb.getString("brandName"),
                    minJavaVersion,
                    jvmVersion),
                rb.getString("brandName") + " " + rb.getString("appName"),
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                options,
                options[0]);
            // Any choice other than OK, including closing the dialog, exits the JavaFX platform
            // and then the process with status 1; OK lets the client continue on the older
            // runtime.
            if (selection != JOptionPane.OK_OPTION) {
                Platform.exit();
                System.exit(1);
            }
        }

        // Limits the TLS versions that HttpsURLConnection clients may negotiate; it is set before
        // any core network object is created in this class.
        System.setProperty("https.protocols", "TLSv1,TLSv1.1,TLSv1.2");

        errorConditions = new ErrorConditions(rb);
        // Added first, so errorConditions receives every Main event before the listeners
        // registered later by createCoreForPersonality.
        addObserver(errorConditions);

        /*
         * Clean out any temp files (i.e. extracted DLLs)
         */
        RealUtil.deleteTmpFiles();

        /*
         * Load DLLs
         */
        dllOk = RealUtil.loadLibrary("libjnivp");
        // libopus is tried only when libjnivp loaded, so any single failure leaves dllOk false and
        // stops voicePrivacy from being created.
        if (dllOk)
            dllOk = RealUtil.loadLibrary("libopus");

        /*
         * Create Voice Privacy object
         */
        if (dllOk) {
            voicePrivacy = new DispatchVoicePrivacy();
            dllOk = voicePrivacy != null;
        }

        /*
         * Setup platform info for use at provisioning time
         */
        platformInfo = new PlatformInfo();
       	platformInfo.platformId = 2147483646;
        platformInfo.clientId   = "YOUR_CLIENT_ID";
        platformInfo.make       = "PC";
        platformInfo.model      = ClientVersion.getPlatformString();
        platformInfo.os         = "Java";
        platformInfo.osVer      = System.getProperty("java.version");
        platformInfo.brand      = rb.getString("brandName");
        platformInfo.softwareVersion = Integer.valueOf(ClientVersion.getBuildNumber());
        // One call at a time, matching the single currentCall field and the single call index held
        // by callObserver.
        platformInfo.maxCalls   = 1;

        platformInfo.forceGroupOrChannelMode = 1;

        /*
         * Setup service states
         */
        serviceStates = new ServiceStates();
        // Initial service states, handed to provisioning and core start, passed to
        // loadLocalConfigurationFileJson and written back with the local configuration.
        serviceStates.dnd      = 0;
        serviceStates.silent   = 0;
        serviceStates.location = 1;
        serviceStates.dutyMode = 1;
        addObserver(userState);
        // No core exists yet to deliver a service state update, so userState is called directly
        // once here.
        userState.serviceStateUpdate();

        // The selection view is created before ui, which is the last object the constructor
        // builds.
        personalitySelectView = new PersonalitySelectView(this);

        /*
         * Gotta have a UI....
         */
        ui = new UserInterfaceReal(this);
    }

    /**
     * Activate the Platform with a personality (called from PersonalitySelectView for a new personality)
     * @param personality
     */
    public void activatePersonality(String personality) {
        Debug.debug0(8, "DEA: Activate Pesonality");

        // Without the native libraries no core can be built. The error goes through
        // MainObserverApp, created on demand because createCoreForPersonality has not run, and it
        // forwards the error to listeners such as errorConditions.
        if (!dllOk) {
            if (observer == null) {
                observer = new MainObserverApp();
            }
            observer.error(11, "DLL Load Failure");
            return;
        }

        createCoreForPersonality(personality);

        // The lock is taken after the core objects exist, and quit or cleanup release it for this
        // personality.
        fileStorage.lockPersonality(personality);

        // The personality string is kept as the password that MainObserverApp.getPassword hands
        // back to the core.
        localConfig.password = personality;
        main.provisionActivate(configBundle.getString("provisionUrl"), configBundle.getString("brandedDomain"), personality, platformInfo, serviceStates);
    }

    /**
     * Start the Platform using an activated personality (called from main or
     * PersonalitySelectView for an existing personality)
     * @param personality
     */
    public void startWithPersonality(String personality) {
        startWithPersonality(personality, false);
    }

    /**
     * Start the Platform using an activated personality (called from main or
     * PersonalitySelectView for an existing personality)
     * @param personality
     */
    public void startWithPersonality(String personality, boolean unlock) {
        Debug.debug3(8, "startWithPersonality: ", personality, ", unlock=", unlock);

        if (!dllOk) {
            if (observer == null) {
                observer = new MainObserverApp();
            }
            observer.error(11, "DLL Load Failure");
            return;
        }
        // An unlock request clears the existing lock first, so the lockPersonality call just below
        // can take it.
        if (unlock) {
            fileStorage.unlockPersonality(personality);
        }

        // The dialog appears only when the lock is held by someone else and no unlock was
        // requested; the recursive call passes unlock true, so it never reaches this dialog again.
        if (!fileStorage.lockPersonality(personality) && !unlock) {
            JFrame frame = new JFrame();
            frame.applyComponentOrientation(ComponentOrientation.getOrientation(locale));
            Object[] options = {rb.getString("ok"),
                    rb.getString("unlock")};
            int selection = JOptionPane.showOptionDialog(frame,
                String.format(rb.getString("personalityLockedWarning"),
                    rb.getString("brandName"),
                    rb.getString("brandName")),
                rb.getString("personalityLocked"),
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.WARNING_MESSAGE,
                null,
                options,
                options[0]);
            Debug.debug1(8, "lock dialog option selected ", selection);

            // Option 0 forgets the remembered personality and restarts selection through start().
            // Any other result, including -1 from closing the dialog, takes the unlock branch.
            if (selection == 0) { // Don't
                fileStorage.removePersonalityFile();
                fileStorage.setDefaultPersonality(null);
                // Reset the activation process
                start();
                return;

            } else { // Unlock
                // recurse
                startWithPersonality(personality, true);
                return;
            }
        }

        createCoreForPersonality(personality);

        // Process any pre-existing feature keys
        processFeatureKeys();

        // config here comes from the personality's saved JSON, so feature keys are processed and
        // voice settings applied before the core connects; storeUserConfiguration repeats both
        // steps when the server sends a new configuration.
        voice.setConfig(config);

        // A saved provision config means the personality was activated before, so the core starts
        // directly and the main window is shown.
        if (provisionConfig != null) { // Start up
            main.start(config, platformInfo, serviceStates, provisionConfig);

            provisioningComplete();

        } else { // No provision config, reset and re-activate
            // reset(false) tears the freshly built core down through cleanup and resets stored
            // data with deleteConfig false. Provisioning then starts again, and connect is queued
            // on the Swing thread so it runs after startup has returned.
            Debug.debug0(1, "No provision config. Try to config reset and re-activate");
            reset(false);
            personalitySelectView.provisioner.startup(personality);
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    personalitySelectView.provisioner.connect(personality);
                }
            });
        }

        // errorSounder is created in createCoreForPersonality, so activation has to follow it;
        // both branches above reach this line.
        errorSounder.activate();
    }

    /**
     * Create all core components with interfaces bound to files in storage relevant to the personality
     * @param personality
     */
    private void createCoreForPersonality(String personality) {
        // Every object built here is bound to the personality's files in storage. The order
        // matters: voice before the objects that take it, beepers before floorControl, and main
        // before the observers registered with it.
        Debug.debug1(8, "DEA: createCoreForPersonality ", personality);
        // Set first because every storage lookup below is keyed on it.
        myPersonality = personality;
        // configFile must know the personality before getConfigAbsoluteDir is asked for its
        // directory, where the debugger is re-created with MAX_DEBUG_FILES and
        // MAX_DEBUG_FILE_SIZE.
        configFile.setMyPersonality(personality);

        /*
         * Setup debugging
         */
        Debugger.create(configFile.getConfigAbsoluteDir(myPersonality), new DebuggerObserver(), MAX_DEBUG_FILES, MAX_DEBUG_FILE_SIZE);
        Debugger.setFilter(31);

        /*
         * Create core
         */
        Debug.debug0(8, "DEA: create core interfaces");

        // Marks the start of this personality's event log with the client version.
        Debug.event("START VERSION=" + ClientVersion.getVersionString() + " EVENT_LOG_VERSION=1");
        callhist = new RealCallHistory(fileStorage, myPersonality);
        // The list database file is per personality, so contacts and groups of one personality are
        // kept apart from another's.
        db = new RealDb(fileStorage.getListFile(myPersonality));
        network = new RealNetwork();
        // Network errors reach NetworkObserver, which handles them on the Swing thread.
        network.registerObserver(new NetworkObserver());
        voice = new RealVoice(util, 1);
        voice.registerErrorObserver(new VoiceObserver());
        // voice is created and initialised before Recording, RealMessageList, the beepers,
        // errorSounder, audioConfigurator and main, which all receive it.
        voice.init();
        recording = new Recording(voice);
        // messaging and mapping listen through this class's listener lists rather than directly on
        // the core; mapping supplies one listener for each of four lists.
        messaging = new RealMessageList(this, fileStorage, myPersonality, voice);
        addMessageManagerObserver(messaging);
        mapping = new RealMapping(this);
        addObserver(mapping.getMainObserver());
        addCallManagerObserver(mapping.getCallManagerObserver());
        addCallObserver(mapping.getCallObserver());
        addLocationManagerObserver(mapping.getLocationObserver());

        // bTest stays false when the key file is missing or loadKey fails, and only then is a new
        // key generated into the same file; a successful load skips generation.
        boolean bTest = false;
        try {
            if (!(bTest = voicePrivacy.loadKey(new FileInputStream(fileStorage.getKeyFile(myPersonality)))))
                Debug.debug0(2, "Failed to load KeyFile");
        }
        catch (FileNotFoundException e) {
            Debug.debug0(2, "Unable to read KeyFile");
        }

        try {
            if (!bTest && !(voicePrivacy.generateKey(new FileOutputStream(fileStorage.getKeyFile(myPersonality)))))
                Debug.debug0(2, "Unable to generate key");
        }
        catch (FileNotFoundException e) {
            Debug.debug0(2, "Unable to write KeyFile");
        }

        Debug.debug0(8, "DEA: create other stuff");

        /*
         * Setup sound beepers
         */
        callObserverBeeper = new CallObserverBeeper(0, voice, this);
        addCallObserver(callObserverBeeper);
        callManagerObserverBeeper = new CallManagerObserverBeeper(voice, this, callObserverBeeper);
        addCallManagerObserver(callManagerObserverBeeper);

        /*
         * Alert tones when no component (UI) has focus
         */
        editControlList = new LinkedList<Component>();

        /*
         * Error beeps for operator input
         */
        errorSounder = new ErrorSounder(errorConditions, voice);

        audioConfigurator = new AudioConfigurator(voice);

        Debug.debug0(8, "DEA: create core");

        /*
         * Create core observer management
         */
        main = Factory.createMain(db, network, util, voice, voicePrivacy, jsonParser);

        // floorControl needs callObserverBeeper, so it is made after the beepers and joins the
        // call listener list last.
        floorControl = new FloorControl(voice, callObserverBeeper);
        addCallObserver(floorControl);

        /*
         * Set configuration
         */

        // Load Provision config.json, if it exists
        Debug.debug0(8, "DEA: load provision config");
        // The result may be null, which startWithPersonality treats as a personality that must be
        // provisioned again.
        provisionConfig = configFile.loadProvisionConfig();

        // Load Main config.json
        Debug.debug0(8, "DEA: load JSON config");
        // The main config is loaded and handed to ConfigurationHelper before the local file is
        // read, since loadLocalConfigurationFileJson receives that config along with localConfig.
        config = configFile.loadConfigurationJsonFile();
        ConfigurationHelper.setConfiguration(config, localConfig, voice);

        // Load the Local Config items if it exists
        Debug.debug0(8, "DEA: try load local config json");
        configFile.loadLocalConfigurationFileJson(config, localConfig, serviceStates, db);

        // Now that we have both Configs loaded see what the Local Configuration
        // Items wants to do
        processLocalConfigurationExtraItems(localConfig);
        // processLocalConfigurationExtraItems, just above, has already pushed the saved map
        // position, zoom, volume and pan into mapping and voice before this call.
        configFile.setLocalConfigurationSettingsFromJson(config, localConfig, voice);

        // hide if location disabled
        if ( ConfigurationHelper.isLocationDisabled() && mapping != null ) {
        	// With location disabled, the base station is reset to 0,0 even if the local file
        	// supplied a position above.
        	mapping.setBaseStationLatLong(0,0);
        }

        /*
         * Configure audio input/output/mics
         */
        audioConfigurator.init();

        // Recording is configured from localConfig only after the local file has been read;
        // setConfig repeats this when the user changes settings.
        recording.configure(localConfig.recordEnableTx, localConfig.recordFormatTx, localConfig.recordHostTx, localConfig.recordPortTx, localConfig.recordEnableRx,
                            localConfig.recordFormatRx, localConfig.recordHostRx, localConfig.recordPortRx);

        ui.setExternalPttKeyEnable(localConfig.externalPttEnable);

        /*
         * Register for observers
         */
        Debug.debug0(8, "DEA: register core observer");
        // A fresh MainObserverApp replaces any one created earlier for a library error, and the
        // core reaches it only through the MainObserver wrapper. The other three App observers are
        // created now but registered later, as described on their fields.
        observer = new MainObserverApp();
        main.registerObserver(new MainObserver(observer));
        cmObserver = new CallManagerObserverApp();
        main.getCallManager().registerObserver(new CallManagerObserver(cmObserver));
        callObserver = new CallObserverApp();
        locmObserver = new LocationManagerObserverApp();
        mmObserver = new MessageManagerObserverApp();

        // presenceRequester needs main, so it follows createMain; cleanup stops it and sets it to
        // null.
        presenceRequester = new PresenceRequester(this, main);

        processUiFeatureKeys();
        
        // The provision URL is passed to the uploader only when there is no config yet;
        // storeUserConfiguration later clears the URL with setUrl(null).
        supportUploader = new SupportUploader(rb.getString("brandName"), myPersonality, fileStorage, (config == null) ? configBundle.getString("provisionUrl") : null);
        supportUploaderObserver = new SupportUploaderObserver();

        // Create the call recorder and player when recording is enabled
        if ( config != null && config.featureKeyInts[FeatureKeyInt.FK_CLIENT_SIDE_RECORDING] > 0) {
        	if ( config.featureKeys[FeatureKey.FK_SHOW_RECENT] ) {
        		voiceRecorder = new RealVoiceRecorder(fileStorage.getRecordingFile(myPersonality));
                callPlayer = new DispatchRecordedCallPlayer(fileStorage.getRecordingFile(myPersonality), voice, voicePrivacy);
                voiceRecorder.setStorageHours(config.featureKeyInts[FeatureKeyInt.FK_CLIENT_SIDE_RECORDING]);
                main.registerVoiceRecorder(voiceRecorder);
        	}
        }

        Debug.debug0(8, "DEA: done creating core");
    }

    public void start() {
        // A default personality named by configFile overrides the one fileStorage remembers: it is
        // stored as the new default and the personality file removed.
        String newPersonality = configFile.getDefaultPersonality(); // Non-null indicates a call to reset the default personality
        if (newPersonality != null) {
            fileStorage.setDefaultPersonality(newPersonality);
            fileStorage.removePersonalityFile();
        } else {
            newPersonality = fileStorage.getDefaultPersonality();
        }

        // A remembered personality is used only if fileStorage validates it; otherwise, or when
        // none is stored, the selection view is shown.
        if ((newPersonality != null) && fileStorage.validatePersonality(newPersonality)) {
            startWithPersonality(newPersonality);
        } else {
            showPersonalitySelectView();
        }
    }

    public void quit() {
        // Local settings are written first, while localConfig still holds this session's values.
        // The map, core and player are stopped before the personality lock is released, and each
        // null guard allows quitting before any personality was started.
        writeLocalConfig();

        if (mapping != null) {
            mapping.stop();
        }

        if (main != null) {
            main.stop(true);
        }

        if (callPlayer != null) {
    		callPlayer.stop();
    	}
        
        if (myPersonality != null) {
            fileStorage.unlockPersonality(myPersonality);
        }

        Debugger.event("APP_EXIT");
        Debugger.getInstance().flush(true);
        Platform.exit();
        // System.exit ends the JVM even if other non-daemon threads are still running.
        System.exit(0);
    }

    /**
     * Apply preferences and side-effects for active Feature Keys in Configuration
     */
    public void processFeatureKeys() {
        // Runs at start with the saved config and again from storeUserConfiguration; without a
        // config there are no feature keys to apply.
        if (config == null) {
        	Debug.debug0(1, "Fail processFeatureKeys: config null");
            return;
        }

        if (config.qosInfo != null) {
            voice.setJitterBufferDuration(config.qosInfo.jitterBufferDuration);
        }

        ConfigurationHelper.processFeatureKeys(main, platformInfo);

        // The base station is cleared when location reporting is off or location is disabled.
        if (( !config.featureKeys[FeatureKey.FK_REPORT_LOCATION] || ConfigurationHelper.isLocationDisabled()) && mapping != null) {
            mapping.setBaseStationLatLong(0, 0);
        }

        // Recording switched off: recordings are deleted while callPlayer still exists, because
        // deleteRecordedTalkBursts does nothing once it is null, and the recorder is then
        // unregistered from the core.
        if ( config.featureKeyInts[FeatureKeyInt.FK_CLIENT_SIDE_RECORDING] <= 0 || !config.featureKeys[FeatureKey.FK_SHOW_RECENT] ){
        		deleteRecordedTalkBursts();
        		voiceRecorder = null;
        		callPlayer = null;
        		main.registerVoiceRecorder(null);
        	}

        // Recording switched on with no recorder yet: one is created, registered and given the
        // storage hours. An existing recorder is kept unchanged.
        if( config.featureKeyInts[FeatureKeyInt.FK_CLIENT_SIDE_RECORDING] > 0 && config.featureKeys[FeatureKey.FK_SHOW_RECENT] && voiceRecorder == null ) {
        		voiceRecorder = new RealVoiceRecorder(fileStorage.getRecordingFile(myPersonality));
        		main.registerVoiceRecorder(voiceRecorder);
        		callPlayer = new DispatchRecordedCallPlayer(fileStorage.getRecordingFile(myPersonality), voice, voicePrivacy);
                voiceRecorder.setStorageHours(config.featureKeyInts[FeatureKeyInt.FK_CLIENT_SIDE_RECORDING]);
        	}

        processUiFeatureKeys();
    }

    /**
     * Apply preferences and side-effects for active Feature Keys in Configuration that are user interface related.
     */
    private void processUiFeatureKeys() {
        if (config == null) {
        	return;
        }

        ConfigurationHelper.setSettingsFromJson();
        // The two flags follow the keys. The location panel follows mapAllowed right away, while
        // the messaging panel is switched in provisioningComplete and messageManagerAvailable.
        messagingAllowed = config.featureKeys[FeatureKey.FK_MESSAGING];
        mapAllowed = config.featureKeys[FeatureKey.FK_SHOW_MAP];
        if (mapAllowed) {
            ui.enableLocation();
        } else {
            ui.disableLocation();
        }
        ui.displayUI();
        ui.selectDefaultView();
    }

    public void processSendDebug(Configuration config) {
        // Acts only when the incoming config carries FK_SEND_DEBUG_LOG. supportUploader and its
        // observer are created in createCoreForPersonality, before any core callback can arrive.
        if ((config != null) && config.featureKeys[FeatureKey.FK_SEND_DEBUG_LOG]) {
            Debug.debug0(8, "Got FK_SEND_DEBUG_LOG. Doing email support");
            // Clear the key so the upload is only triggered once
            config.featureKeys[FeatureKey.FK_SEND_DEBUG_LOG] = false;

            // Don't block executing thread for detecting net and uploading
            // files
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    supportUploader.start(false, null, null, "Auto-generated by FK_SEND_DEBUG_LOG", supportUploaderObserver, false, null);
                }
            });
            thread.start();
        }
    }

    public void showPersonalitySelectView() {
        Debug.debug0(8, "showPersonalitySelectView");
        personalitySelectView.start();
    }

    /**
     * Undoes createCoreForPersonality. Each listener it added is removed, so the next
     * personality's registrations do not duplicate them; errorConditions and userState, added once
     * by the constructor, stay registered.
     */
    private void cleanup() {
        if (presenceRequester != null) {
            presenceRequester.stop();
            presenceRequester = null;
        }

        removeObservers();
        removeCallObserver(callObserverBeeper);
        removeCallManagerObserver(callManagerObserverBeeper);
        removeCallObserver(floorControl);
        // Paired with errorSounder.activate at the end of startWithPersonality.
        errorSounder.deactivate();
        ui.disableLocation();

        if (mapping != null) {
            mapping.stop();
            // mapping's listeners are removed while mapping is still set, since their getters are
            // called on it, and only then is it nulled.
            removeObserver(mapping.getMainObserver());
            removeCallManagerObserver(mapping.getCallManagerObserver());
            removeCallObserver(mapping.getCallObserver());
            removeLocationManagerObserver(mapping.getLocationObserver());
            mapping = null;
        }

        ui.disableMessaging();

        if (messaging != null) {
            messaging.stop();
            removeMessageManagerObserver(messaging);
            messaging = null;
        }

        ui.closeMainWindow();
        main.stop(true);

        config = null;
        provisionConfig = null;
        // Passing the now-null config clears ConfigurationHelper's copy as well.
        ConfigurationHelper.setConfiguration(config, localConfig, voice);
        contactList = null;
        groupList = null;
        adhocList = null;
        groupMemberList = new HashMap<Integer, GroupMemberList>(511);
        sortedGroupMemberList = new HashMap<Integer, Vector<GroupMemberList.Entry>>(511);
        featureSupportedMessaging = false;
        messagingAllowed = false;
        featureSupportedLocation = false;
        mapAllowed = false;

        // Unlocking and clearing the default personality make the next start() show the selection
        // view unless configFile names a default.
        fileStorage.unlockPersonality(myPersonality);
        fileStorage.removePersonalityFile();
        fileStorage.setDefaultPersonality(null);
    }

    public void switchPersonalities() {
        // Queued on the Swing thread. Local settings are saved and call history closed before
        // cleanup drops the core, then start() picks the next personality.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                Debug.debug0(8, "SwitchPersonalityRunnable.run");
                writeLocalConfig();
                callhist.close();
                cleanup();
                start();
            }
        });
    }

    /**
     * cleanup runs first, so config is null when the blank configuration file is written at the
     * end, while localConfig and serviceStates are kept.
     */
    private void reset(boolean deleteConfig) {
        cleanup();

        callhist.reset();
        db.reset();
        if (messaging != null)
            messaging.reset();

        // Storage for myPersonality is reset here; cleanup leaves myPersonality set, so these
        // calls still know which personality to clear.
        configFile.reset(myPersonality);
        fileStorage.reset(myPersonality, deleteConfig);

        // Write out a local blank config manually since the config.json was
        // blown away
        configFile.writeConfigurationJsonFile(config, localConfig, serviceStates);
    }

    public void resetProvisioningInfo() {
        // Same as switchPersonalities but with reset(true), which passes true for deleteConfig to
        // fileStorage.reset before start() runs.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                Debug.debug0(8, "ResetProvisioningInfoRunnable.run");
                reset(true);
                start();
            }
        });
    }

    /**
     * Runs after main.start. Messaging is shown only when getFeatureMessaging is true, and
     * removeDuplicatePersonality compares stored personalities against config's username,
     * password, customer and department.
     */
    void provisioningComplete() {
        Debug.debug0(8, "provisioning complete");
        ui.showMainWindow(true);

        // Turn on Messaging, if available
        if (getFeatureMessaging()) {
            ui.enableMessaging();
        } else {
            ui.disableMessaging();
        }

        removeDuplicatePersonality();
    }

    /**
     * Reached from MainObserverApp.error with code 20, on the Swing thread: the personality's
     * recorded audio is deleted, the main window hidden and the selection view told.
     */
    void untrusted() {
    	deleteRecordedTalkBursts();
        ui.hideMainWindow();
        personalitySelectView.untrusted();
    }

    /**
     * These lists are the only route by which the registered components receive core events from
     * this class; adding the same listener twice makes it hear each event twice.
     */
    public void addObserver(Main.Observer obs) {
        observerList.add(obs);
    }

    public void removeObserver(Main.Observer obs) {
        observerList.remove(obs);
    }

    public void addCallManagerObserver(CallManager.Observer obs) {
        cmObserverList.add(obs);
    }

    public void removeCallManagerObserver(CallManager.Observer obs) {
        cmObserverList.remove(obs);
    }

    public void addCallObserver(Call.Observer obs) {
        callObserverList.add(obs);
    }

    public void removeCallObserver(Call.Observer obs) {
        callObserverList.remove(obs);
    }

    public void addLocationManagerObserver(LocationManager.Observer obs) {
        locmObserverList.add(obs);
    }

    public void removeLocationManagerObserver(LocationManager.Observer obs) {
        locmObserverList.remove(obs);
    }

    public void addMessageManagerObserver(MessageManager.Observer obs) {
        mmObserverList.add(obs);
    }

    public void removeMessageManagerObserver(MessageManager.Observer obs) {
        mmObserverList.remove(obs);
    }

    /**
     * Set audio configuration value
     * @param promptName
     * @param value
     */
    public void setAudioConfig(String promptName, String value) {
        ConfigurationHelper.setAudioConfig(promptName, value);
    }

    /**
     * Reapplies recording and external PTT settings from localConfig after the user changes them.
     * With saveConfig the full configuration file is rewritten as well; otherwise only the live
     * objects change.
     */
    public void setConfig(boolean saveConfig) {
        if (recording != null) {
            recording.configure(localConfig.recordEnableTx, localConfig.recordFormatTx, localConfig.recordHostTx, localConfig.recordPortTx, localConfig.recordEnableRx,
                                localConfig.recordFormatRx, localConfig.recordHostRx, localConfig.recordPortRx);
        }

        ui.setExternalPttKeyEnable(localConfig.externalPttEnable);

        if (saveConfig) {
            configFile.writeConfigurationJsonFile(config, localConfig, serviceStates);
        }
    }

    public void writeLocalConfig() {
        configFile.writeLocalConfigJson(localConfig, serviceStates);
    }

    /**
     * Makes the stored base station the map's centre and saves local settings; does nothing
     * without mapping.
     */
    public void storeBaseStationLocConfig() {
        if (mapping != null) {
            mapping.setCenterLatLong(mapping.getBaseStationLat(), mapping.getBaseStationLong());
            configFile.writeLocalConfigJson(localConfig, serviceStates);
        }
    }

    public void registerEditControl(Component component ) {
    	if (editControlList != null && component != null) {
    		editControlList.add(component);
    	}
    }

    public void deregisterEditControl(Component component) {
    	// Unlike registerEditControl this has no null check, so it needs createCoreForPersonality
    	// to have created the list.
    	editControlList.remove(component);
    }

    public boolean registeredEditControlHasFocus() {
    	// Returns true at the first registered component that has focus and false for an empty
    	// list; calling it before the list exists throws.
    	ListIterator<Component> listIterator = editControlList.listIterator();
    	Component editControl;
    	while (listIterator.hasNext()) {
    		editControl = listIterator.next();
    		if (editControl.hasFocus()) return true;
    	}
    	return false;
    }

    /*
     * ********************************************************************** APPLICATION CALLBACKS
     */

    // =====================================================================================
    // Main Observer
    // =====================================================================================
    private final class MainObserverApp implements Main.Observer {
        @Override
        public final void sessionStateChange(int state) {
            Debug.debug1(8, "MO: SessionStateChange: ", state);

            // On reaching IDLE, errorSounder is told registration succeeded and recordings older
            // than FK_CLIENT_SIDE_RECORDING hours are purged. A value of 0 passes 0 hours, so
            // every entry stamped before now qualifies.
            if (state == SessionState.IDLE) {
                errorSounder.setRegistered();
                purgeOldRecordings(config.featureKeyInts[FeatureKeyInt.FK_CLIENT_SIDE_RECORDING]);
            }

            // Copying to an array lets a listener add or remove Main observers during this
            // callback without disturbing the iteration.
            Main.Observer[] observers = observerList.toArray(new Main.Observer[observerList.size()]);
            for (int i = 0; i < observers.length; i++ ) {
                observers[i].sessionStateChange(state);
            }
        }

        @Override
        public final void error(final int error, String msg) {
        	Debug.debug3(1, "MO: ERROR: ", error, ": ", msg);

            // Listeners hear the error synchronously on the calling thread; the follow-up below
            // runs later on the Swing thread.
            ListIterator<Main.Observer> listIterator = observerList.listIterator();
            while (listIterator.hasNext()) {
                listIterator.next().error(error, msg);
            }

            // For some permanent errors we need to further act
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // Code 20 hands off to untrusted; codes 0, 45 and 59 restart provisioning with
                    // no personality and delete recorded audio. Any other code, such as 14 or 37
                    // from the methods below, stops at the listeners.
                    if (error == 20) {
                        untrusted();

                    } else if ((error == 0) || (error == 45)) {
                        Debug.debug0(8, "MO: ERROR: deleting recorded call audio. Show activation screen.");
                        personalitySelectView.provisioner.startup(null);

                        // Remove voice recordings tied to the personality
                        deleteRecordedTalkBursts();

                    } else if (error == 59) {
                        Debug.debug0(8, "MO: ERROR: GENERAL_PERMANENT " +
                        	" delete recorded call audio"  +
                        	" maybe activation code changed" +
                        	" show activation screen");
                        personalitySelectView.provisioner.startup(null);
                        deleteRecordedTalkBursts();
                    }
                }
            });
        }

        @Override
        public final void serviceStateUpdate() {
            Debug.debug0(8, "MO: ServiceStateChange");
            ListIterator<Main.Observer> listIterator = observerList.listIterator();
            while (listIterator.hasNext()) {
                listIterator.next().serviceStateUpdate();
            }
        }

        @Override
        public final void listData(com.milalia.eptt.core.common.List eptList) {
            // Update local list, pass between Entries
            com.milalia.eptt.core.common.List uiList = null;
            Debug.debug4(32, "MO: List ", eptList.name, " (", eptList.type, ")");

            // type selects the target: 0 contacts, 1 groups, 2 adhoc members, and anything else a
            // group member list keyed by its id. Stored lists are clones from eptList.clone()
            // rather than the core's object.
            if (eptList.type == 0) {
                uiList = contactList = (ContactList) eptList.clone();

            } else if (eptList.type == 1) {
                uiList = groupList = (GroupList) eptList.clone();

            } else if (eptList.type == 2) {
                uiList = adhocList = (GroupMemberList) eptList.clone();

            } else { // GroupMemberList type
                // The map and the listeners get separate clones, while the Vector is filled from
                // eptList's own entries and sorted with the presence comparator; a list of 3
                // members yields a Vector of 3.
                GroupMemberList groupMemberListUpdate = (GroupMemberList) eptList;
                uiList = eptList.clone();
                groupMemberList.put(groupMemberListUpdate.id, groupMemberListUpdate.clone());

                Vector<GroupMemberList.Entry> gmListVec = new Vector<GroupMemberList.Entry>(groupMemberListUpdate.getEntryCount());
                GroupMemberList.GroupMemberListIterator gmListIterator = groupMemberListUpdate.iterator();
                while (gmListIterator.hasNext()) {
                    gmListVec.add(gmListIterator.next());
                }
                sortedGroupMemberList.put(groupMemberListUpdate.id, gmListVec);
                Collections.sort(sortedGroupMemberList.get(groupMemberListUpdate.id), CoreHelper.getListEntryWithPresenceComparator());
            }

            // Listeners get the clone chosen above; for types 0 to 2 that is the same object now
            // held in contactList, groupList or adhocList.
            final com.milalia.eptt.core.common.List list = uiList;
            /*
             * Inform all other observers
             */
            ListIterator<Main.Observer> listIterator = observerList.listIterator();
            while (listIterator.hasNext()) {
                listIterator.next().listData(list);
            }
        }

        @Override
        public final void storeUserConfiguration(Configuration config) {
            Debug.debug1(8, "MO: StoreConfig: ", config);

            // Runs on the incoming config before it is copied, so FK_SEND_DEBUG_LOG is tested and
            // cleared on that object.
            processSendDebug(config);

            // The first configuration for a personality without a saved JSON creates the app's
            // object; later ones are merged into it by copyWithVersionCompare.
            if (DesktopEpttApp.this.config == null) {
                DesktopEpttApp.this.config = new Configuration();
            }

            // Copy the received Config to the current core Config
            DesktopEpttApp.this.config.copyWithVersionCompare(config);
            ConfigurationHelper.setConfiguration(DesktopEpttApp.this.config, localConfig, voice);

            // Clearing the URL makes the uploader use the new configuration's address instead of
            // the provision URL set in createCoreForPersonality.
            supportUploader.setUrl(null); // Clear the URL string so the new one will be used

            // Apply preferences and side-effects for active Feature Keys in Configuration
            processFeatureKeys();

            // Apply configuration to voice
            voice.setConfig(DesktopEpttApp.this.config);

            // Write the new config to Local Storage
            configFile.writeConfigurationJsonFile(DesktopEpttApp.this.config, localConfig, serviceStates);

            // Inform all other observers
            ListIterator<Main.Observer> listIterator = observerList.listIterator();
            // Listeners are given the received config object, not the merged app config.
            while (listIterator.hasNext()) {
                listIterator.next().storeUserConfiguration(config);
            }
        }

        @Override
        public final void storeProvisionConfiguration(Configuration.ProvisionInfo provisionInfo) {
            // Kept in memory and written to file, so the next startWithPersonality finds it and
            // starts the core directly.
            provisionConfig = provisionInfo;
            configFile.writeProvisionConfig(provisionInfo);
        }

        @Override
        public final String getPassword() {
            // activatePersonality sets this to the personality string.
            return localConfig.password;
        }

        @Override
        public final void userAuthenticationRequired(String realm, String method) {
        }

        @Override
        public final void lowerLayerUp() {
            Debug.debug0(2, "DesktopEpttApp.Observer stub called: lowerLayerUp()");
        }

        @Override
        public final void readyStateChange(boolean ready) {
            Debug.debug1(8, "MO: readyStateChange: ", ready);
        }

        /**
         * This and listFetchLoopFailure reuse error(), so listeners get them as ordinary core
         * errors and none of error's follow-up actions matches their codes.
         */
        @Override
        public final void groupMemberPresenceFailure(int gid) {
            // Shown as the group member presence failure (error 14).
            error(14, "Failed to get group presence, gid=" + gid);
        }

        @Override
        public final void listFetchLoopFailure(int listType, int reason) {
            // Shown as the list sync failure (error 37).
            error(37, "List fetch loop, type=" + listType + ", reason=" + reason);
        }

        @Override
        public final void setThreadPriority() {
            return;
        }

        @Override
        public final void listManagerAvailable() {
            return;
        }

        @Override
        public final void locationManagerAvailable() {
            // All work runs on the Swing thread. The location listener is registered with the core
            // only on the first call, guarded by featureSupportedLocation, while mapAllowed and
            // the UI location state are refreshed from FK_SHOW_MAP on every call.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (!featureSupportedLocation) {
                        featureSupportedLocation = true;
                        if (main.getLocationManager() != null) {
                            main.getLocationManager().registerObserver(new LocationManagerObserver(locmObserver));
                        } else {
                            Debug.debug0(2, "DEA: location manager null in locationManagerAvailable");
                        }
                    }

                    if (ui != null) {
                        // config is read without a null check, so a configuration must have been
                        // loaded or received by the time this runs.
                        Debug.debug1(8, "featureSupported() Mapping: FK_SHOW_MAP: ", String.valueOf(config.featureKeys[FeatureKey.FK_SHOW_MAP]));
                        mapAllowed = config.featureKeys[FeatureKey.FK_SHOW_MAP];
                        Debug.debug1(8, "featureSupported() Mapping: mapAllowed: ", String.valueOf(mapAllowed));
                        if (mapAllowed) {
                            ui.enableLocation();
                        } else {
                            ui.disableLocation();
                        }
                    } else {
                        Debug.debug0(1, "No UI! in featureSupported mapping");
                    }

                    // Inform all other observers
                    ListIterator<Main.Observer> listIterator = observerList.listIterator();
                    while( listIterator.hasNext() ) {
                        listIterator.next().locationManagerAvailable();
                    }
                }
            });
            return;
        }

        @Override
        public final void messageManagerAvailable() {
        	// Unlike the location path, the registration and flag updates run on the calling
        	// thread and only the UI switch is queued. The Runnable reads messagingAllowed when it
        	// runs, so a later change before then is what it applies.
        	if( !featureSupportedMessaging ) {
        		featureSupportedMessaging = true;
        		// messaging gets the manager before the wrapper is registered, so it already holds
        		// it when the first message event arrives through mmObserver.
        		messaging.setMessageManager(main.getMessageManager());
        		main.getMessageManager().registerObserver(new MessageManagerObserver(mmObserver));
        	}
        	
        	Debug.debug1(8, "featureSupported() Messaging: FK_MESSAGING: ", String.valueOf(config.featureKeys[FeatureKey.FK_MESSAGING]));
        	messagingAllowed = config.featureKeys[FeatureKey.FK_MESSAGING];
        	Debug.debug1(8, "featureSupported() Messaging: messagingAllowed: ", String.valueOf(messagingAllowed));

        	SwingUtilities.invokeLater(new Runnable() {
        		public void run() {
        			if (ui != null) {
        				if (messagingAllowed) {
        					ui.enableMessaging();
        				} else {
        					ui.disableMessaging();
        				}
        			} else {
        				Debug.debug0(1, "No UI! in featureSupported messaging");
        			}
        		}
        	});
        	return;
        }

        @Override
        public final void transactionProcessorStateChange(int state) {
            // Inform all other observers
            ListIterator<Main.Observer> listIterator = observerList.listIterator();
            while( listIterator.hasNext() ) {
                listIterator.next().transactionProcessorStateChange(state);
            }
        }

        @Override
        public final void tcpSocketRtt(long tcpSocketRttMs) {
        	Debug.debug0(8, "MO: tcpSocketRtt");

        	// Inform all other observers
        	ListIterator<Main.Observer> listIterator = observerList.listIterator();
        	while( listIterator.hasNext() ) {
        		listIterator.next().tcpSocketRtt(tcpSocketRttMs);
        	}
        }

        @Override
        public final void pingAck(long rtt) {
            Debug.debug0(8, "MO: pingAck");
            // Inform all other observers
            ListIterator<Main.Observer> listIterator = observerList.listIterator();
            while( listIterator.hasNext() ) {
                listIterator.next().pingAck(rtt);
            }
        }
    }

    // =====================================================================================
    // CallManager Observer
    // =====================================================================================
    private final class CallManagerObserverApp implements CallManager.Observer {
        @Override
        public final void emergencyCallCanceled(int errCode) {
            Debug.debug1(8, "MO: emergencyCallCanceled: ", errCode);
        }

        @Override
        public final void error(int error, int index, String msg) {
            // Call manager errors pass straight through, with no gating and no action of their
            // own.
            ListIterator<CallManager.Observer> listIterator = cmObserverList.listIterator();
            while (listIterator.hasNext()) {
                listIterator.next().error(error, index, msg);
            }
        }

        @Override
        public final void stateChange(int state) {
            ListIterator<CallManager.Observer> listIterator = cmObserverList.listIterator();
            while (listIterator.hasNext()) {
                listIterator.next().stateChange(state);
            }
        }

        @Override
        public final void call(Call call) {
            Debug.debug1(32, "MO: CallStart: ", (call.getTitle() != null ? call.getTitle() : ""));

            // currentCall, floorControl and callObserver's index all track the new call, and a new
            // CallObserver wrapper around the one shared callObserver is registered for each call.
            currentCall = call;
            floorControl.setCall(call);
            callObserver.setIndex(call.getIndex());
            call.registerObserver(new CallObserver(callObserver));

            // With foregroundAppOnIncomingCall enabled, the main window is shown for every call
            // the core reports.
            if (config.foregroundAppOnIncomingCall.use) {
                ui.showMainWindow(false);
            }

            ListIterator<CallManager.Observer> listIterator = cmObserverList.listIterator();
            while (listIterator.hasNext()) {
                listIterator.next().call(call);
            }
        }

        @Override
        public final boolean addCallHistEntry(CallHistEntry callhistEntry) {
            // callhist's boolean result is returned to the core unchanged.
            return callhist.addEntry(callhistEntry);
        }

        @Override
        public final void automatedCallTesterStateChangeInd(AutoCallState state) {
            return;
        }

        @Override
        public final int acceptIncomingCall(boolean hasEmergency, boolean overrideCall) {
            Debug.debug0(2, "DesktopEpttApp.Observer stub called: acceptIncomingCall()");
            return 0;
        }

        @Override
        public final void adhocCallCanceled(int[] userIds, int reason) {
            Debug.debug1(8, "MO: AdhocCallCanceled: reason=", CallEndReason.getName(reason));
            // currentCall is cleared and the busy tone checked before listeners hear of the
            // cancellation; groupCallCanceled below follows the same order.
            currentCall = null;
            checkCERBusyBonk(reason);

            ListIterator<CallManager.Observer> listIterator = cmObserverList.listIterator();
            while (listIterator.hasNext()) {
                listIterator.next().adhocCallCanceled(userIds, reason);
            }
        }

        @Override
        public final void groupCallCanceled(int id, int reason, boolean isMyCall) {
            Debug.debug1(8, "MO: GroupCallCanceled: reason=", CallEndReason.getName(reason));
            currentCall = null;
            checkCERBusyBonk(reason);

            ListIterator<CallManager.Observer> listIterator = cmObserverList.listIterator();
            while (listIterator.hasNext()) {
                listIterator.next().groupCallCanceled(id, reason, isMyCall);
            }
        }

        /**
         * Plays the busy tone on index 0 for the listed end reasons when the sound profile allows
         * it. CallObserverApp.ended uses the same list plus NOT_SUPPORTED and its own call index.
         */
        private void checkCERBusyBonk(int reason) {
            switch (reason) {
            case CallEndReason.NO_RESOURCES:
            case CallEndReason.UNAVAILABLE:
            case CallEndReason.SIGNED_OUT:
            case CallEndReason.NOT_RESPONDING:
            case CallEndReason.BUSY:
            case CallEndReason.LIST_NOT_SYNCED:
            case CallEndReason.GROUP_FULL:
            case CallEndReason.NO_PRIVS:
            case CallEndReason.DND:
            case CallEndReason.CIRCUIT_CALL:
            case CallEndReason.SILENT:
            case CallEndReason.EXTERNAL_NETWORK_UNAVAILABLE:
                if (config.defaultSoundProfile.playBusyBonk.use) {
                    voice.playBusyBonk(0);
                }
                break;

            default:
            }
        }
    }

    // =====================================================================================
    // Call Observer
    // =====================================================================================
    private final class CallObserverApp implements Call.Observer {
        /**
         * Index of the current call, set in call() before the observer is registered; -1 until
         * then.
         */
        private int callIndex = -1;

        public final void setIndex(int index) {
            this.callIndex = index;
        }

        @Override
        public final void ended(boolean byMe, int reason) {
            Debug.debug3(8, "MO: CallEnded: byMe=", byMe, ", reason=", reason);
            currentCall = null;

            // Only endings with byMe false can sound the busy tone here; when the local user ends
            // the call, listeners are told but no tone plays.
            if (!byMe) {
                switch (reason) {
                case CallEndReason.NO_RESOURCES:
                case CallEndReason.UNAVAILABLE:
                case CallEndReason.SIGNED_OUT:
                case CallEndReason.NOT_RESPONDING:
                case CallEndReason.BUSY:
                case CallEndReason.LIST_NOT_SYNCED:
                case CallEndReason.GROUP_FULL:
                case CallEndReason.NO_PRIVS:
                case CallEndReason.DND:
                case CallEndReason.CIRCUIT_CALL:
                case CallEndReason.SILENT:
                case CallEndReason.EXTERNAL_NETWORK_UNAVAILABLE:
                case CallEndReason.NOT_SUPPORTED:
                    if (config.defaultSoundProfile.playBusyBonk.use) {
                        voice.playBusyBonk(callIndex);
                    }
                    break;
                }
            }

            ListIterator<Call.Observer> listIterator = callObserverList.listIterator();
            while (listIterator.hasNext()) {
                listIterator.next().ended(byMe, reason);
            }
        }

        @Override
        public final void floorDeny() {
            Debug.debug0(8, "MO: FloorDeny");
            ListIterator<Call.Observer> listIterator = callObserverList.listIterator();
            while (listIterator.hasNext()) {
                listIterator.next().floorDeny();
            }
        }

        @Override
        public final void floorGrant(int index) {
            Debug.debug1(8, "MO: FloorGrant: ", index);
            ListIterator<Call.Observer> listIterator = callObserverList.listIterator();
            while (listIterator.hasNext()) {
                listIterator.next().floorGrant(index);
            }
        }

        @Override
        public final void floorIdle() {
            Debug.debug0(8, "MO: FloorIdle");
            ListIterator<Call.Observer> listIterator = callObserverList.listIterator();
            while (listIterator.hasNext()) {
                listIterator.next().floorIdle();
            }
        }

        @Override
        public final void floorRevoke() {
            Debug.debug0(8, "MO: FloorRevoke");
            ListIterator<Call.Observer> listIterator = callObserverList.listIterator();
            while (listIterator.hasNext()) {
                listIterator.next().floorRevoke();
            }
        }

        @Override
        public final void floorTaken(Participant name, boolean broadcastEnabled, String talkerName, String radioId) {
            Debug.debug4(32, "MO: FloorTaken: ", name.name, "(", name.index, ")");
            ListIterator<Call.Observer> listIterator = callObserverList.listIterator();
            while (listIterator.hasNext()) {
                listIterator.next().floorTaken(name, broadcastEnabled, talkerName, radioId);
            }
        }

        @Override
        public final void location(int userId, LocationInfo locationInfo) {
            Debug.debug1(8, "MO: CallLocation: E", userId);
            ListIterator<Call.Observer> listIterator = callObserverList.listIterator();
            while (listIterator.hasNext()) {
                listIterator.next().location(userId, locationInfo);
            }
        }

        @Override
        public final void stateChange(int state) {
            Debug.debug1(8, "MO: CallStateChange: ", state);
            ListIterator<Call.Observer> listIterator = callObserverList.listIterator();
            while (listIterator.hasNext()) {
                listIterator.next().stateChange(state);
            }
        }

        @Override
        public final void update() {
            Debug.debug0(8, "MO: CallUpdate");
            ListIterator<Call.Observer> listIterator = callObserverList.listIterator();
            while (listIterator.hasNext()) {
                listIterator.next().update();
            }
        }

        @Override
        public final void playTones(int[] tones) {
            // NOP
        }

        @Override
        public final void voiceQualityReport(VoiceQualityRxReport voiceQualityReport) {
            // NOP
        }

        @Override
        public final void voiceQualityReport(VoiceQualityTxReport voiceQualityReport) {
            // NOP
        }

        @Override
        public final void emergencyCall(boolean active) {
            Debug.debug0(8, "MO: EmergencyCall");
            ListIterator<Call.Observer> listIterator = callObserverList.listIterator();
            while (listIterator.hasNext()) {
                listIterator.next().emergencyCall(active);
            }
        }

        /**
         * currentCall is cleared and listeners see ended(false, CALL_DROPPED); the busy tone plays
         * only if that reason is among the values listed in ended.
         */
        @Override
        public final void dropped(int detail) {
            // The core reports a dropped call here instead of through ended.
            ended(false, CallEndReason.CALL_DROPPED);
        }

        @Override
        public final void emergencyCancel() {
            Debug.debug0(8, "MO: EmergencyCancel");
            ListIterator<Call.Observer> listIterator = callObserverList.listIterator();
            while (listIterator.hasNext()) {
                listIterator.next().emergencyCancel();
            }
        }

        @Override
        public final void emergencyError() {
            ListIterator<Call.Observer> listIterator = callObserverList.listIterator();
            while (listIterator.hasNext()) {
                listIterator.next().emergencyError();
            }
        }
    }

    // =====================================================================================
    // LocationManager Observer
    // =====================================================================================
    private final class LocationManagerObserverApp implements LocationManager.Observer {
        @Override
        public final void error(int error, String msg) {
            // Location events are dropped unless isMapEnabled, for example when FK_SHOW_MAP is off
            // or cleanup has cleared mapping.
            if (isMapEnabled()) {
                ListIterator<LocationManager.Observer> listIterator = locmObserverList.listIterator();
                while (listIterator.hasNext()) {
                    listIterator.next().error(error, msg);
                }
            }
        }

        @Override
        public final void results(NamedLocationInfo[] results) {
            if (isMapEnabled()) {
                ListIterator<LocationManager.Observer> listIterator = locmObserverList.listIterator();
                while (listIterator.hasNext()) {
                    listIterator.next().results(results);
                }
            }
        }
    }

    // =====================================================================================
    // MessageManager Observer
    // =====================================================================================
    private final class MessageManagerObserverApp implements MessageManager.Observer {
        @Override
        public final void error(int error, String msg) {
            // Every message callback below is delivered only while getFeatureMessaging is true;
            // otherwise the event is dropped.
            if (getFeatureMessaging()) {
                ListIterator<MessageManager.Observer> listIterator = mmObserverList.listIterator();
                while (listIterator.hasNext()) {
                    listIterator.next().error(error, msg);
                }
            }
        }

        @Override
        public final void result(int mid, long index, int result) {
            if (getFeatureMessaging()) {
                ListIterator<MessageManager.Observer> listIterator = mmObserverList.listIterator();
                while (listIterator.hasNext()) {
                    listIterator.next().result(mid, index, result);
                }
            }
        }

        @Override
        public final void list(int marker, int id, boolean before, MessageMetaData[] msgList) {
            if (getFeatureMessaging()) {
                ListIterator<MessageManager.Observer> listIterator = mmObserverList.listIterator();
                while (listIterator.hasNext()) {
                    listIterator.next().list(marker, id, before, msgList);
                }
            }
        }

        @Override
        public final void message(Message msg) {
            if (getFeatureMessaging()) {
                ListIterator<MessageManager.Observer> listIterator = mmObserverList.listIterator();
                while (listIterator.hasNext()) {
                    listIterator.next().message(msg);
                }
            }
        }

        @Override
        public final void notify(int sequence, int mid) {
            if (getFeatureMessaging()) {
                ListIterator<MessageManager.Observer> listIterator = mmObserverList.listIterator();
                while (listIterator.hasNext()) {
                    listIterator.next().notify(sequence, mid);
                }
            }
        }

        @Override
        public final void statusList(MessageStatusMetaData[] msgList) {
            if (getFeatureMessaging()) {
                ListIterator<MessageManager.Observer> listIterator = mmObserverList.listIterator();
                while (listIterator.hasNext()) {
                    listIterator.next().statusList(msgList);
                }
            }
        }

        @Override
        public final void deliveryStatus(MessageDeliveryStatus status) {
            if (getFeatureMessaging()) {
                ListIterator<MessageManager.Observer> listIterator = mmObserverList.listIterator();
                while (listIterator.hasNext()) {
                    listIterator.next().deliveryStatus(status);
                }
            }
        }

		@Override
		public final long getMostRecentMidReq() {
			// Answered by messaging directly and not gated by getFeatureMessaging.
			return messaging.getMostRecentMidReq();
		}
    }

    // =====================================================================================
    // Voice Observer
    // =====================================================================================
    private class VoiceObserver implements RealVoice.ErrorObserver {
        @Override
        public void error(final int index, final RealVoice.Error error) {
            // errorConditions is updated from the Swing thread through invokeLater, whatever
            // thread reports the voice error.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    errorConditions.voiceError(index, error);
                }
            });
        }
    }

    // =====================================================================================
    // Network Observer
    // =====================================================================================
    private class NetworkObserver implements RealNetwork.Observer {
        class NetworkObserverRunnable implements Runnable {
            private RealNetwork.Error error;

            public NetworkObserverRunnable(RealNetwork.Error error) {
                this.error = error;
            }

            public void run() {
                switch (error) {
                // A UDP bind failure ends the session: after the dialog, quit() saves settings and
                // exits. Other errors only update errorConditions.
                case UDP_BIND_FAILURE:
                    // Cannot continue without the network socket
                    JOptionPane.showOptionDialog(null,
                        rb.getString("networkBindError"),
                        rb.getString("networkError"),
                        JOptionPane.DEFAULT_OPTION,
                        JOptionPane.ERROR_MESSAGE,
                        null,
                        new Object[] { rb.getString("ok") },
                        rb.getString("ok"));
                    quit();
                    break;

                default:
                    errorConditions.networkError(error);
                    break;
                }
            }
        }

        @Override
        public void error(RealNetwork.Error error) {
            SwingUtilities.invokeLater(new NetworkObserverRunnable(error));
        }

        @Override
        public int getNetworkType() {
            return 18;
        }

        /**
         * The lower layer is reported as up whatever the argument, and no signal strength, wake
         * lock or resend boost is given; the root certificates come from voicePrivacy.
         */
        @Override
        public boolean isLowerLayerUp(boolean attemptToSwitchStreamInterface) {
            return true;
        }

        @Override
        public SignalStrengthReport getSignalStrength() {
            return null;
        }

        @Override
        public String[] getRootCerts() {
            return voicePrivacy.getRootCerts();
        }

        @Override
        public int getInitialResendTimeoutBoost() {
            return 0;
        }

        @Override
        public Object acquireWakeLock() {
            return null;
        }

        @Override
        public void releaseWakeLock(Object wakeLock) {
        }
    }

    /*
     * ********************************************************************** NON CALLBACK OUTBOUND API
     */
    public CallManager getCallManager() {
        // These getters delegate to main, so they need a personality's core to have been built.
        return main.getCallManager();
    }

    public Call getCurrentCall() {
        return currentCall;
    }

    public ListManager getListManager() {
        return main.getListManager();
    }

    public LocationManager getLocationManager() {
        return main.getLocationManager();
    }

    public MessageManager getMessageManager() {
        return main.getMessageManager();
    }

    /**
     * True only when the core has reported a message manager and FK_MESSAGING allows messaging.
     */
    public boolean getFeatureMessaging() {
        boolean messagingEnabled = false;

        if( featureSupportedMessaging && messagingAllowed ) {
            messagingEnabled = true;
        }

        return messagingEnabled;
    }

    public void setServerConnectionState(boolean connected) {
    	errorConditions.setServerConnectionState(connected);
    }

    public void setNewMessage(boolean newMessage) {
    	errorConditions.setNewMessage(newMessage);
    }

    public void setMissedCall() {
    	errorConditions.setMissedCall();
    }

    /**
     * The map is emptied and refilled rather than replaced, so entries from an earlier call are
     * dropped.
     */
    public void setGogMisconfiguration(boolean misconfigured, Map<String, Vector<String>> misconfiguredGroupsMap) {
    	invalidGroupsMap.clear();
    	invalidGroupsMap.putAll(misconfiguredGroupsMap);
    	errorConditions.setGogMisconfiguration(misconfigured);
    }

    public void setGogFailure(boolean failure, String name) {
    	errorConditions.setGogFailure(failure, name);
    }

    public void sendMessage(ContactList.Entry[] messageRecipients) {
    	ui.sendMessage(messageRecipients);
    }

    public void sendMessage(GroupList.Entry recipient) {
    	ui.sendMessage(recipient);
    }

    public FileStorage getFileStorage() {
        return fileStorage;
    }

    public ConfigurationFile getConfigurationFile() {
        return configFile;
    }

    public LocalConfiguration getLocalConfiguration() {
        return localConfig;
    }

    public RealVoice getRealVoice() {
        return voice;
    }

    /**
     * All of these must hold: the location manager was reported, mapAllowed is set, mapping exists
     * and the current config has FK_SHOW_MAP; a null config gives false.
     */
    public boolean isMapEnabled() {
        if (featureSupportedLocation && mapAllowed && mapping != null) {
            if( config != null && config.featureKeys[FeatureKey.FK_SHOW_MAP] ) return true;
        }
        return false;
    }

    public void setMapOnLeft(boolean mapOnLeft) {
        ui.setMapOnLeft(mapOnLeft);
    }

    public boolean getMapOnLeft() {
        return ui.getMapOnLeft();
    }

    public JFrame getFrame() {
        return ui.getFrame();
    }

    /**
     * Callbacks from SupportUploader mostly log. Service states come from the shared field, and
     * support mail is sent through main, so main must exist when the uploader runs.
     */
    public class SupportUploaderObserver implements SupportUploader.Observer {
        @Override
        public void onUploadStarted() {
            Debug.debug0(8, "DEA: onUploadStarted");
        }

        @Override
        public void onUploadProgress(int fileNum) {
            // fileNum is logged against the debugger's maximum file count, for example 1 of 2 for
            // a personality log.
            Debug.debug3(8, "DEA: onUploadProgress: ", fileNum, " of ", Debugger.getInstance().getMaxDebugFiles());
        }

        @Override
        public void onUploadFinished() {
            Debug.debug0(8, "DEA: onUploadFinished");
        }

        @Override
        public void onUploadFailure(int code) {
            Debug.debug1(8, "DEA: onUploadFailure: ", code);
        }

        @Override
        public ServiceStates onGetServiceStates() {
            return serviceStates;
        }

        @Override
        public String[][] onGetDebugInfo() {
            // No extra debug rows are supplied; an empty 0-by-0 array is returned rather than
            // null.
            return new String[0][0];
        }

        @Override
        public void onEmailSupport(String file, byte[] fileData) {
        	main.emailSupport(file, fileData);
        }

        // The desktop's support mail carries no message database or call history summary.
        @Override
        public MessageDatabaseInfo onGetMessageDbInfo() {
            return null;
        }

        @Override
        public LinkedList onGetCallHistory() {
            return null;
        }
    }

    /**
     * Resets the debugger to write into the root configuration directory
     */
    public void resetDebugger() {
        // Called from the constructor before any personality is known, writing one log file to the
        // root directory; createCoreForPersonality replaces it with the personality's own log.
        String rootConfigDir = configFile.getRootConfigAbsoluteDir();
        Debugger.create(rootConfigDir, new DebuggerObserver(), 1, 1000000L);
        Debugger.setFilter(31);
        Debug.debug0(2, "DEA: resetDebugger");
        Debug.debug1(32, "DEA: resetDebugger: ", rootConfigDir);
    }

    private void processLocalConfigurationExtraItems(LocalConfiguration localConfig) {
        Debug.debug0(8, "DEA: processLocalConfig");
        if (localConfig != null) {
            // 0.0 marks an unset coordinate, so a position is applied when either value is
            // non-zero: latitude 0.0 with longitude 12.5 is applied, while 0.0 and 0.0 is skipped.
            // The map centre below follows the same rule.
            if (mapping != null && (localConfig.baseStationLat != 0.0 || localConfig.baseStationLong != 0.0)) {
                mapping.setBaseStationLatLong(localConfig.baseStationLat, localConfig.baseStationLong);
                Debug.debug1(32, "DEA: baseStationLat: ", mapping.getBaseStationLat());
                Debug.debug1(32, "DEA: baseStationLong: ", mapping.getBaseStationLong());
            }

            if (mapping != null && (localConfig.mapLastCenterLat != 0.0 || localConfig.mapLastCenterLong != 0.0)) {
                mapping.setInitCenterLatLong(localConfig.mapLastCenterLat, localConfig.mapLastCenterLong);
                Debug.debug1(32, "DEA: mapLastCenterLat: ", mapping.getCenterLat());
                Debug.debug1(32, "DEA: mapLastCenterLong: ", mapping.getCenterLong());
            }

            // A zoom of 0 counts as unset and leaves mapping's zoom unchanged.
            if (mapping != null && localConfig.mapLastZoom != 0) {
                mapping.setZoomLevel(localConfig.mapLastZoom);
                Debug.debug3(8, "DEA: mapLastZoom: ", localConfig.mapLastZoom, " -> ", mapping.getZoomLevel());
            }

            // Volume and pan are set both as defaults and on index 0. These steps run even without
            // mapping, so voice must already exist.
            voice.setDefaultVolume(localConfig.volume);
            voice.setVolume(0, localConfig.volume);
            Debug.debug1(8, "DEA: volume: ", voice.getDefaultVolume());

            voice.setDefaultPan(localConfig.pan);
            voice.setPan(0, localConfig.pan);
            Debug.debug1(8, "DEA: pan: ", voice.getDefaultPan());
        }
    }

    public void doCoreDebug() {
        // The core is asked for its debug info before the UI markers are logged.
        main.getDebugInfo();
        Debug.debug0(8, "---START UI DEBUG---");
        Debug.debug1(8, "buildNumber: ", ClientVersion.getBuildNumber());
        Debug.debug1(8, "cfgBuildNumber: ", localConfig.cfgBuildNumber);
        Debug.debug0(8, "---END UI DEBUG---");
        Debug.debug0(8, "---START CORE DEBUG---");
        Debug.debug0(8, "---END CORE DEBUG---");
    }

    /**
     * Remove all Observers
     */
    private void removeObservers() {
        // Only the UI's observers are removed here; cleanup removes the rest itself.
        ui.removeObservers();
    }

    /**
     * Needs ui.getFrame() to be a MainWindow; any other frame type throws ClassCastException, and
     * the same holds for the stop method below.
     */
    public void startNewMessageTimer() {
        ((MainWindow) ui.getFrame()).startNewMessageTimer();
    }

    public void stopNewMessageTimer() {
        ((MainWindow) ui.getFrame()).stopNewMessageTimer();
    }

    /**
     * Turning always-on-top on around toFront and requestFocus lifts the view above other windows,
     * then turning it off lets it return to normal stacking.
     */
    public void foregroundPersonalitySelectView() {
        if( personalitySelectView != null ) {
        	personalitySelectView.toFront();
        	personalitySelectView.setAlwaysOnTop(true);
        	personalitySelectView.toFront();
        	personalitySelectView.requestFocus();
        	personalitySelectView.setAlwaysOnTop(false);
        }
    }

    public boolean isPersonalitySelectViewVisible() {
        return personalitySelectView.isVisible();
    }

    public String getPersonality() {
        return myPersonality;
    }

    /**
     * Delete the recorded audio of every call history entry
     */
    public void deleteRecordedTalkBursts() {
    	// Does nothing without callPlayer. Otherwise playback stops and the audio of each call
    	// history row, read from column 0, is deleted; processFeatureKeys calls this before it
    	// nulls callPlayer.
    	Debug.debug0(8, "DEA: deleteRecordedTalkBursts");
    	if (callPlayer != null) {
    		callPlayer.stop();
    		CallHistEntry callHistEntry;

    		for (int i = 0; i < callhist.getCallHistoryModelTable().getRowCount(); ++i) {
    			callHistEntry = (CallHistEntry)callhist.getCallHistoryModelTable().getValueAt(i, 0);
    			callPlayer.deleteRecordedTalkBursts(callHistEntry);
    		}
    	}
    }

    /**
     * Delete older items than numberOfHours from now, if numberOfhours == 0 delete all
     * @param numberOfHours
     */
    public void purgeOldRecordings(long numberOfHours) {
        // Example: 24 hours gives 24 * 60 * 60 * 1000 = 86,400,000 ms. Entry timestamps are in
        // seconds, so an entry whose timestamp times 1000 lies more than a day before now loses
        // its audio. Entries are checked only when callPlayer exists, while the recorder's storage
        // check runs regardless.
        CallHistEntry callhistEntry;
        long earliestAge = numberOfHours * 60 * 60 * 1000; // Hours to milliseconds
        // now - amount of time
        long earliestTime = System.currentTimeMillis() - earliestAge;
        Debug.debug7(8, "RCH: purgeRecordingsOlderThan: ", System.currentTimeMillis(), " - (", numberOfHours, " * 60 * 60 * 1000)[", earliestAge, "]=", earliestTime);

        for (int i = 0; i < callhist.getCallHistoryModelTable().getRowCount(); ++i) {
            callhistEntry = callhist.getValueAt(i); // saved in seconds
            long missionTimestamp = callhistEntry.timestamp * 1000L; // convert to milliseconds

            if (callPlayer != null && missionTimestamp < earliestTime) {
                callPlayer.stop();
                callPlayer.deleteRecordedTalkBursts(callhistEntry);
            }
        }

        if (voiceRecorder != null)
            voiceRecorder.checkStorage(true);
    }

    /**
     * Check for a duplicate personality where the User is matching another personality based on username
     * but does NOT match the password which indicates that the user changed their activation code
     */
    public void removeDuplicatePersonality() {
        // personalities and personalityFile are paired by index, so deleting personalityFile[i]
        // removes the personality named personalities[i].
        String[] personalities = fileStorage.listPersonalities();
        File[] personalityFile = fileStorage.getPersonalityFiles();
        ConfigurationFile localConfigFile;
        Configuration matchConfig = null;

        localConfigFile = getConfigurationFile();
        for (int i = 0; i < personalities.length; i++) {
            if (localConfigFile != null) {
                matchConfig = localConfigFile.loadConfigurationFile(personalities[i], true);
            }
            // A personality is deleted when its username, customer and department match the
            // current config but its password differs; one with the same password is kept. A
            // personality whose configuration cannot be loaded is deleted as well.
            if (matchConfig != null && matchConfig.username != null && matchConfig.department != null && matchConfig.customer != null) {
                Debug.debug1(32, "checking for duplicate personalities ", personalities[i]);

                // check username, department and customer
                if (matchConfig.username.equals(config.username) && !matchConfig.password.equals(config.password) && matchConfig.customer.equals(config.customer)
                        && matchConfig.department.equals(config.department)) {
                    // erase it
                    Debug.debug0(32, "delete personality " + personalities[i]);
                    fileStorage.deleteDir(personalityFile[i]);
                }
            } else if (matchConfig == null && localConfigFile != null) {
                Debug.debug0(32, "cant use this to create a config. delete personality " + personalities[i]);
                fileStorage.deleteDir(personalityFile[i]);
            }
        }
    }

}
