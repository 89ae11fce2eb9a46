/*
 * Builds and owns the pieces of a dispatch remote-control process: version info, configuration
 * files, debug logging, the RCI server and an emergency call manager, all set up once in the
 * constructor. A "personality" is later activated or started, which locks its storage directory,
 * builds the core interfaces, loads configuration and hands them to a Main created by Factory. The
 * shared public fields (main, config, db, voice and others) are the state that RCI services,
 * observers and ConfigurationHelper read. Stopping is two-phase: stop or quit sets the stopping
 * flag, and sessionStateChange releases the interfaces once the session reports state 0.
 */
package com.milalia.eptt.dispatchrci;

import com.milalia.eptt.core.api.Factory;
import com.milalia.eptt.core.api.Main;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.PlatformInfo;
import com.milalia.eptt.core.common.ServiceStates;
import com.milalia.eptt.core.common.SessionState;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.dispatchcommon.ClientVersion;
import com.milalia.eptt.dispatchcommon.DebuggerObserver;
import com.milalia.eptt.dispatchcommon.FileStorage;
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
import com.milalia.eptt.jcommon.RealPim;
import com.milalia.eptt.jcommon.RealVoicePrivacy;
import com.milalia.eptt.notify.RcsServer;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Notification;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.net.ssl.SSLSocketFactory;

/*
 * Application facade for the RCI
 */
public final class DispatchRciApp {
 
	/**
	 * Passed with MAX_DEBUG_FILE_SIZE to every Debugger.create call, so the root log and each
	 * personality log get the same limits.
	 */
	private static final int MAX_DEBUG_FILES = 2;
	private static final long MAX_DEBUG_FILE_SIZE = 10_000_000L;

	public LocalConfiguration localConfig;
	public FileStorage fileStorage;
	public ConfigurationFile configFile;
	
	public RcsServer rcServer;
	private Recording recording = null;
	public Main main = null;
	public Configuration config = null;
	public Configuration.ProvisionInfo provisionConfig = null;
	public ServiceStates serviceStates = null;
	public RealDb db = null; 
	public RealNetwork network = null;
	public RealPim pim = null;
	public RealUtil util = null;
	public RealVoice voice = null;
	public RealVoicePrivacy voicePrivacy = null;
	public RealJsonParser jsonParser = null;
	/**
	 * Created once with the app and passed to every Main built by createCoreForPersonality, unlike
	 * the other interfaces, which are rebuilt for each personality.
	 */
	private RealCallHist callhist = new RealCallHist();
	public PlatformInfo platformInfo = null;
	public AudioConfigurator audioConfigurator = null;

	/**
	 * Set by createCoreForPersonality and cleared when the core is released; it is the key for the
	 * "already running" checks and for unlocking the personality directory.
	 */
	private String myPersonality = null;
	/**
	 * Set by stop and quit and cleared when a core is created; sessionStateChange releases the
	 * core only while it is true, so an ordinary drop to state 0 does not tear down a running
	 * core.
	 */
	private boolean stopping = false;
	
	public SupportUploader supportUploader;
	public SupportUploaderObserver supportUploaderObserver;
	
	// emergency call manager
	private ECMObserver ecmObserver = null;
	public EmergencyCallManager ecm = null;
	
	/**
	 * Supplies appName for the platform brand and the support uploader, and provisionUrl for
	 * activation and for uploads made without a loaded configuration.
	 */
	public ResourceBundle configBundle = ResourceBundle.getBundle("strings/config");

	/**
	 * The order matters here: the version must be set before ConfigurationFile reads the build
	 * number, and the configuration file must exist before the debugger can be rooted in its
	 * directory.
	 */
	public DispatchRciApp(int rciPort) {
		// initialize the client version info
		ResourceBundle bundle = ResourceBundle.getBundle("strings/version");
		ClientVersion.setVersion(
			bundle.getString("versionMajor"),
			bundle.getString("versionMinor"),
			bundle.getString("versionUpdate"),
			bundle.getString("buildNumber")			
		);
				
		// create the configuration and storage objects
		localConfig = new LocalConfiguration(93);
		fileStorage = new FileStorage();
		jsonParser = new RealJsonParser();
		configFile = new ConfigurationFile(
			ClientVersion.getBuildNumber(),
			fileStorage,
			jsonParser.getConfigurationParser()
		);
		util = new RealUtil();

		Debugger.create(
			configFile.getRootConfigAbsoluteDir(),
			new DebuggerObserver(),
			MAX_DEBUG_FILES,
			MAX_DEBUG_FILE_SIZE
		);			
		Debugger.setFilter(63);	
		Debug.debug1(4, "Dispatch RCI version ", ClientVersion.getVersionString());
		Debug.debug3(4, "core libs version ", "2.7.0", ".", 1241);
		
		String jv = System.getProperty("java.version");
		Debug.debug1(8, "Java version: ", jv);
		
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

		// fake hardwareid
		Debug.debug1(8, "Fake hwid: ", ClientVersion.getHardwareId());
		
		// check Java version installed
		final String REQUIRED_JAVA_VERSION = "1.7.0_06";
		// This is a String comparison of the java.version property against the required string; if
		// the property sorts before it, the message is logged and the process exits with status 1
		// before any server is created.
		if (jv.compareTo(REQUIRED_JAVA_VERSION) < 0) {
			Debug.debug0(1, "ESChat Dispatch requires Java version " + REQUIRED_JAVA_VERSION +
				" or greater.\nCurrently running Java version " + jv +
				".\n\nYou may update your Java installation at www.java.com.\n\n");
			System.exit(1);
		}
		
		// Sets the TLS protocol list as a system property before the RCI server or any network
		// object is created.
		System.setProperty("https.protocols", "TLSv1,TLSv1.1,TLSv1.2");

		// load the voice library
		dllOk = RealUtil.loadLibrary("libjnivp");
		
		// load opus
		dllOk = dllOk && RealUtil.loadLibrary("libopus");

		// initialize platform info (static)
		platformInfo = new PlatformInfo();
		platformInfo.platformId = 0x7ffffffe;	// for DRCI
		platformInfo.clientId = "CLIENT_ID_PLACEHOLDER";
		platformInfo.make = "PC";
		platformInfo.model = ClientVersion.getPlatformString();
		platformInfo.os = "Java";
		platformInfo.osVer = System.getProperty("java.version");
		platformInfo.brand = configBundle.getString("appName");
		// Integer.valueOf throws NumberFormatException if the build number from the version bundle
		// is not a plain integer, so the constructor would fail.
		platformInfo.softwareVersion = Integer.valueOf(ClientVersion.getBuildNumber());

		// initialize service states (dynamic)
		serviceStates = new ServiceStates();
		serviceStates.dnd = 0;
		serviceStates.silent = 0;
		serviceStates.location = 1;  // default on
		serviceStates.dutyMode = 1;  // default on
		
		// initialize the RCI server
		rcServer = new RcsServer(rciPort);

		// register built-in app services
		rcServer.registerService(new ApplicationManagerRCI(this));

		// register built-in config services
		rcServer.registerService(new ConfigurationManagerRCI(this));
		
		// initialize the ecm
		ecmObserver = new ECMObserver();
		// The manager receives this app, so it can reach the shared fields once a core exists.
		ecm = new EmergencyCallManager(this, ecmObserver);
	}

	public final void start() {
		// The server runs on its own thread, so start returns at once.
		new Thread(rcServer).start();
	}

	/**
	 * With quit true and a core present, only main.stop(true) is called and cleanup is left to
	 * sessionStateChange. In every other case, including quit true with no core, the interfaces
	 * are dropped, the personality is unlocked and logging goes back to the root directory at
	 * once.
	 */
	public final void stop(boolean quit) {
		stopping = true;
		if (main != null && quit) {
			main.stop(true);
		} else {
			if (main != null) {
				main.stop(false);
				main = null;
			}
			db = null;
			network = null;
			pim = null;
			voice = null;
			recording = null;
			voicePrivacy = null;
			if (myPersonality != null) {
				fileStorage.unlockPersonality(myPersonality);
				myPersonality = null;
			}
	
			Debugger.create(
				configFile.getRootConfigAbsoluteDir(),
				new DebuggerObserver(),
				MAX_DEBUG_FILES,
				MAX_DEBUG_FILE_SIZE
			);		
			Debugger.setFilter(63);
		}
	}
	
	/**
	 * Shuts the server and core down directly and exits the JVM with status 0, without waiting for
	 * the session to reach state 0.
	 */
	public final void quit() {
		stopping = true;
		if (rcServer != null) {
			rcServer.stop();
		}
		if (main != null) {
			main.stop(true);
		}
		if (myPersonality != null) {
			fileStorage.unlockPersonality(myPersonality);
		}
		
		System.exit(0);
	}
	
	/**
	 * Returns 0 once activation has been requested, or a negative code: -32005 when a native
	 * library failed to load, -32004 when already running this personality and -32003 when running
	 * another one.
	 */
	public final int activatePersonality(String personality) { 
		Debug.debug1(8, "DRA: Activate Pesonality: ", personality);
		
		// dllOk is false if libjnivp failed to load; because of the short-circuit, libopus is then
		// not loaded at all.
		if (!dllOk) {
			Debug.debug0(1, "ERROR: DRA: vp init failed");
			return -32005; 
		}
				
		// The comparison ignores case, so running "ABC" and asking for "abc" gives -32004 rather
		// than -32003.
		if (main != null) {
			// already started for a personality, return error code
			if (myPersonality != null && myPersonality.equalsIgnoreCase(personality)) { 
				Debug.debug1(32, "ERROR: DRA: Already running with same code: ", myPersonality);
				return -32004; 
			}
			Debug.debug1(32, "ERROR: DRA: Already running with different code: ", myPersonality);
			return -32003; 
		}
		
		// create the core and lock the personality directory
		createCoreForPersonality(personality);
		// The core is built before the lock is taken, and the lock result is not checked on this
		// path.
		fileStorage.lockPersonality(personality);
		
		// set the password for persistence
		localConfig.password = personality;

		// main is non-null here because createCoreForPersonality just assigned it.
		main.provisionActivate(configBundle.getString("provisionUrl"), personality, platformInfo, serviceStates);
		return 0;
	}
	
	// restart the dra with a personality
	public final int startWithPersonality(String personality) {
		// Same as the two-argument form with force false, so an existing lock on the personality
		// is respected.
		return startWithPersonality(personality, false);
	}
	
	// restart the dra with a personality
	public final int startWithPersonality(String personality, boolean force) {
		// Gives the same -32005, -32004 and -32003 results as activatePersonality, plus -32000
		// when the directory is locked and force is false.
		Debug.debug5(8, "DRA: startWithPersonality: ", personality, ", unlock=", force, "isLocked=", fileStorage.isPersonalityLocked(personality));
		// check if the dll init failed
		if (!dllOk) {
			Debug.debug0(1, "ERROR: DRA: vp init failed");
			return -32005; 
		}
		
		// check if already started for a personality
		if (main != null) {
			// already started for a personality, return error code
			if (myPersonality != null && myPersonality.equalsIgnoreCase(personality)) { 
				Debug.debug1(8, "ERROR: DRA: Already running with same code: ", myPersonality);
				return -32004; 
			}
			Debug.debug1(8, "ERROR: DRA: Already running with different code: ", myPersonality);
			return -32003; 
		}
		
		// if forced, unlock existing first
		if (force) {
			// With force set, the unlock runs first, and a failed lock on the next line is
			// ignored, so the core is built anyway.
			fileStorage.unlockPersonality(personality);
		}
		
		// lock the personality directory
		if (!fileStorage.lockPersonality(personality) && !force) {
			return -32000;
		}
		
		// create the core for this personality
		createCoreForPersonality(personality);

		// process feature keys before the core starts
		ConfigurationHelper.processFeatureKeys(main, platformInfo);

		// initialize all settings from JSON
		ConfigurationHelper.setSettingsFromJson();
		
		// start the core and return
		if (provisionConfig != null) {
			// The start overload is chosen by whether loadProvisionConfig returned a provisioning
			// configuration during core creation.
			main.start(config, platformInfo, serviceStates, provisionConfig);
		} else {
			main.start(config, platformInfo, serviceStates);
		}
		return 0;
	}
	
	/**
	 * The flag is cleared before the worker thread starts, so calling again with the same
	 * Configuration object does not start a second upload.
	 */
	public final void processSendDebug(Configuration config) {
		// support upload debug log (feature key 21)
		if (config != null && config.featureKeys[21]) {
			// upload on a separate thread
			Debug.debug0(8, "Got FK_SEND_DEBUG_LOG. Doing email support");
			config.featureKeys[21] = false;
			new Thread(new Runnable() {
				public void run() {
					// supportUploader is created in createCoreForPersonality, so this relies on a
					// core having been created before feature key 21 is seen.
					supportUploader.start(false, null, null, "Auto-generated by FK_SEND_DEBUG_LOG", supportUploaderObserver);
				}
			}).start();
		}
	}
	
	// save config file
	public final void setConfig(boolean saveLocalConfigFile) {
		// configure the recorder (feature key 16)
		if (config != null && config.featureKeys[16] && recording != null) {
			// recording is null after a stop, so the recorder is only reconfigured while a core
			// exists and feature key 16 is set.
			recording.configure(
				localConfig.recordEnableTx, localConfig.recordFormatTx, localConfig.recordHostTx, localConfig.recordPortTx,
				localConfig.recordEnableRx, localConfig.recordFormatRx, localConfig.recordHostRx, localConfig.recordPortRx
			);
		}
		
		// update the local files if we want
		if (saveLocalConfigFile) {
			// Only when asked does this write config, localConfig and serviceStates together to
			// the JSON file; the recorder update above happens either way.
			configFile.writeConfigurationJsonFile(config, localConfig, serviceStates);
		}
	}
	
	// reset config
	public final void configReset(String personality) {
		Debug.debug0(8, "configReset -- FIXME");
		config = null;
		provisionConfig = null;
		// The nulled config and provisioning are pushed into ConfigurationHelper so that no stale
		// values remain there.
		ConfigurationHelper.setConfiguration(config, localConfig, voice);
		ConfigurationHelper.setProvisionConfig(provisionConfig);
		// db is null unless a core has been created, so this method requires an active
		// personality.
		db.reset();
		configFile.reset(personality);
		fileStorage.reset(personality, true);
		// Writes the JSON file with a null config, so only the local configuration and service
		// states are left to persist.
		configFile.writeConfigurationJsonFile(config, localConfig, serviceStates);
	}

	/**
	 * Field initializers run before the constructor body, so this false value is in place before
	 * the constructor sets the library result and does not overwrite it.
	 */
	private boolean dllOk = false;
		
	// create the core interface objects
	private void createCoreForPersonality(String personality) {
		Debug.debug1(8, "DRA: createCoreForPersonality ", personality);

		// Cleared so that a stop still pending from an earlier core does not release this new one
		// when the session reports state 0.
		stopping = false;
		myPersonality = personality;
		// From here on, the debug log, list file, key file and configuration paths all resolve
		// inside this personality's directory.
		configFile.setMyPersonality(myPersonality);
		
		// reset the debugger 
		Debugger.create(
			configFile.getConfigAbsoluteDir(myPersonality),
			new DebuggerObserver(),
			MAX_DEBUG_FILES,
			MAX_DEBUG_FILE_SIZE
		);	
		Debugger.setFilter(63);
		
		// create the core interface objects
		Debug.debug0(8, "DRA: create core interfaces");
		db = new RealDb(fileStorage.getListFile(myPersonality));
		network = new RealNetwork();
		network.registerObserver(new NetworkObserver());
		pim = new RealPim();
		voice = new RealVoice(util, 8);
		voice.registerErrorObserver(new VoiceObserver());
		voice.init();		// initialize voice now
		recording = new Recording(voice);
		voicePrivacy = new RealVoicePrivacy();
		boolean done = false;
		try {
			// If the key file cannot be opened, done stays false and the next block generates a
			// new key into the same path; a key that opens but fails to load also leads to
			// generation.
			done = voicePrivacy.loadKey(new FileInputStream(fileStorage.getKeyFile(myPersonality)));
		} catch (FileNotFoundException e) {
			Debug.debug0(2, "Unable to read KeyFile");
		}
		try {
			if (!done && !voicePrivacy.generateKey(new FileOutputStream(fileStorage.getKeyFile(myPersonality)))) {
				Debug.debug0(2, "Unable to generate key");
			}
		} catch (FileNotFoundException e) {
			Debug.debug0(2, "Unable to write KeyFile");
		}

		// create other stuff
		Debug.debug0(8, "DRA: create other stuff");
		audioConfigurator = new AudioConfigurator(voice);

		// create the core
		Debug.debug0(8, "DRA: create core");
		// Main is built from the interfaces created above, so it must come after them and before
		// the observers and RCI registrations below.
		main = Factory.createMain(
			callhist, db, network, pim, util, voice, voicePrivacy, jsonParser,
			8		// thread count
		);

		// load the configuration from valid files
		boolean configJson = true;
		Debug.debug0(8, "DRA: load provision config");
		provisionConfig = configFile.loadProvisionConfig();
		Debug.debug0(8, "DRA: load JSON config");
		config = configFile.loadConfigurationJsonFile();
		// The JSON configuration is preferred; the older format is read only when JSON gives null,
		// and configJson remembers which one was used.
		if (config == null) {
			configJson = false;
			Debug.debug0(8, "DRA: load config");
			config = configFile.loadConfigurationFile(false);

			// old style config needs an update
			if (config != null) {
				Debug.debug0(2, "DRA: Read in old style config. Force config update");
				// Both tokens are zeroed and the list database is reset only when the old format
				// actually produced a configuration.
				config.userToken = 0;
				config.globalToken = 0;
				// reset the db and do config update
				db.reset();
			}
		}
		
		// invalidate stored config items in adapters
		ConfigurationHelper.setConfiguration(config, localConfig, voice);

		// load local config
		Debug.debug0(8, "DRA: try load local config json");
		// Reads JSON local settings first; the old local file is read only if that fails, and a
		// successful old read is rewritten as JSON and then deleted, so the next start takes the
		// JSON path.
		if (!configFile.loadLocalConfigurationFileJson(config, localConfig, serviceStates, db)) {
			Debug.debug0(8, "DRA: try load old local config");
			if (configFile.loadLocalConfigurationFile(config, localConfig, serviceStates, db)) {
				// old style config loaded, convert for next time
				Debug.debug0(2, "DRA: Convert old local config file to new json format");
				configFile.writeLocalConfigJson(localConfig, serviceStates);
				configFile.deleteOldLocalConfigFile();
			}
		}
		
		// continue loading config
		processLocalConfigurationExtraItems(localConfig);
		// Settings are copied from the JSON configuration only when the main configuration came
		// from JSON, not from the old format.
		if (configJson) {
			configFile.setLocalConfigurationSettingsFromJson(config, localConfig, voice);
		}
		
		// initialize audio
		audioConfigurator.init();
		
		// setup prerecording (feature key 16)
		if (config != null && config.featureKeys[16]) {
			// Done here as well as in setConfig, so the recorder is set up as soon as the core
			// exists.
			recording.configure(
				localConfig.recordEnableTx, localConfig.recordFormatTx, localConfig.recordHostTx, localConfig.recordPortTx,
				localConfig.recordEnableRx, localConfig.recordFormatRx, localConfig.recordHostRx, localConfig.recordPortRx
			);
		}

		// regiseter rci and hookup the core
		Debug.debug0(8, "DRA: register stuff and hook stuff up");

		// Username registration is skipped when no configuration was loaded or it has no username,
		// but main and its call manager are always registered.
		if (config != null && config.username != null) {
			rcServer.registerString(config.username);
		}
		rcServer.registerMain(main);
		rcServer.registerCallManager(main.getCallManager());
		main.registerObserver(new MainObserver(this));
		main.getCallManager().registerObserver(new CallManagerObserver(this));
		
		// setup support uploader stuff
		supportUploader = new SupportUploader(
			configBundle.getString("appName"),
			myPersonality,
			fileStorage,
			config == null ? configBundle.getString("provisionUrl") : null
		);
		// The uploader built just above gets the provisioning URL only when no configuration
		// loaded; otherwise it gets null.
		supportUploaderObserver = new SupportUploaderObserver();		
		
		Debug.debug0(8, "DRA: done creating core");
	}

	// processes items in the local config
	@SuppressWarnings("deprecation")
	private void processLocalConfigurationExtraItems(LocalConfiguration localConfig) {
		// It is called only with the localConfig field, which the constructor sets, so the null
		// check guards direct use only.
		if (localConfig != null) {
			// apply the default volume and pan
			voice.setDefaultVolume(localConfig.volume);
			Debug.debug1(8, "DRA: volume: ", voice.getDefaultVolume());
			voice.setDefaultPan(localConfig.pan);
			Debug.debug1(8, "DRA: pan: ", voice.getDefaultPan());
		}
	}

	// start an emergency call
	public final boolean startEmergencyCall() {
		// ecm is created in the constructor, so these delegates work even before any personality
		// is started.
		return ecm.startEmergencyCall();
	}
	
	// cancel an emergency call
	public final void cancelEmergencyCall() {
		ecm.cancelEmergencyCall();
	}
	
	// return true if an emergency call is active
	public final boolean isEmergencyCallActive() {
		return ecm.isEmergencyCallActive();
	}
	
	// return true if emergency call delivery is complete
	public final boolean isEmergencyCallDeliveryComplete() {
		return ecm.isEmergencyCallDeliveryComplete();
	}
	
	// called when the main session state changes
	public final void sessionStateChange(int newState) {
		// It is the only place where a two-phase stop finishes; if no stop is pending, state
		// changes are only logged.
		Debug.debug1(8, "DRA: SessionStateChange: ", SessionState.getName(newState));
		
		// we completed stopping after quitting
		if (stopping && newState == 0) {
			// The flag is cleared first, so a later report of state 0 does not run the release
			// again.
			stopping = false;
			// release the personality
			if (myPersonality != null) {
				fileStorage.unlockPersonality(myPersonality);
				myPersonality = null;
			}
			
			// release the interfaces
			main = null;
			db = null;
			network = null;
			pim = null;
			voice = null;
			recording  = null;
			voicePrivacy = null;

			// reset the debugger 
			Debugger.create(
				configFile.getRootConfigAbsoluteDir(),
				new DebuggerObserver(),
				MAX_DEBUG_FILES,
				MAX_DEBUG_FILE_SIZE
			);	
			// Once the core is gone, logging goes back to the root configuration directory, the
			// same as after an immediate stop.
			Debugger.setFilter(63);
		}
	}
	
	/*
	 * Observers
	 */
	
	// network observer
	final class NetworkObserver implements RealNetwork.Observer {
		/**
		 * The private constructor means only this app creates it, in createCoreForPersonality.
		 */
		private NetworkObserver() {
		}
		public final void error(RealNetwork.Error error) {
			Debug.debug1(1, "DRA: Network Error: ", error);
		}
		/**
		 * Network conditions are reported as fixed values: broadband, lower layer always up,
		 * signal strength 0, no resend boost and no wake lock.
		 */
		public int getNetworkType() { return Network.NetworkType.BROADBAND; }
		public boolean isLowerLayerUp(boolean required) { return true; }
		public int getSignalStrength() { return 0; }
		public int getInitialResendTimeoutBoost() { return 0; }
		public Object acquireWakeLock() { return null; }
		public void releaseWakeLock(Object wakeLock) { }
		public SSLSocketFactory getSSLSocketFactory() { return null; }
	}
	
	// voice error observer
	final class VoiceObserver implements RealVoice.ErrorObserver {
		private VoiceObserver() {
		}
		/**
		 * Each voice error is forwarded to RCI clients as an "audioError" JSON-RPC notification,
		 * with the error text and the audio context id as "index".
		 */
		public final void error(int audioContextId, RealVoice.Error error) {
			Debug.debug3(1, "DRA: Audio Error[", audioContextId, "]: ", error.toString());
			try {
				Map<String,Object> m = new HashMap<String,Object>();
				m.put("error", error.toString());
				m.put("index", audioContextId);
				// Any exception from building or sending the notification is caught and dropped,
				// so a reporting failure never propagates back into the voice layer.
				rcServer.sendToClients(
					new JSONRPC2Notification("audioError", m).toString()
				);
			} catch (Exception e) {
			}
		}
	}
	
	// support uploader
	public class SupportUploaderObserver implements SupportUploader.Observer {
		public void onUploadStarted() {
			Debug.debug0(8, "DRA: onUploadStarted");
		}
		public void onUploadProgress(int index) {
			// Reports progress against the configured maximum number of debug files, for example
			// "1 of 2" with MAX_DEBUG_FILES set to 2.
			Debug.debug3(8, "DRA: onUploadProgress: ", index, " of ", Debugger.getInstance().getMaxDebugFiles());
		}
		public void onUploadFinished() {
			Debug.debug0(8, "DRA: onUploadFinished");
		}
		public void onUploadFailure(int error) {
			Debug.debug1(8, "DRA: onUploadFailure: ", error);
		}
		public ServiceStates onGetServiceStates() {
			// Returns the shared serviceStates object itself, so the uploader sees the current
			// states.
			return serviceStates;
		}
		public String[][] onGetDebugInfo() {
			// Relies on main being non-null, so debug info is only available while a core exists.
			return main.getDebugInfo();
		}
		public void onEmailSupport(String username, byte[] b) {
			// Also requires an active core, because the email is handed to main.
			main.emailSupport(username, b);
		}
	}
	
	// emergencycallmanager observer
	class ECMObserver implements EmergencyCallManager.Observer {
		private ECMObserver() {
		}
		/**
		 * Both callbacks only write to the debug log.
		 */
		public void emergencyRecordComplete() {
			Debug.debug0(8, "DRA: emergencyRecordComplete");		
		}
		public void emergencyBurstComplete() {
			Debug.debug0(8, "DRA: emergencyBurstComplete");
		}
	}
	
}
