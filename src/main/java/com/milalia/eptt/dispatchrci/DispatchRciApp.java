/*
 * Hosts a dispatch client that a remote controller drives over TCP, a WebSocket or standard input,
 * and connects that controller to a core call engine. The constructor sets up logging, file
 * storage, platform info and the remote-control server. start() opens that server, and
 * startWithActivationCode() locks an activation code, builds the core through
 * createCoreForPersonality and starts it. Core events return through the observer fields
 * (mainObserver, cmObserver, one CallObserver per call, list and location observers), which
 * forward them to the server's notifiers and play tones. The selection fields shared by the PTT
 * and call-manager listeners decide which call or group a push-to-talk press targets, while stop,
 * sessionStateChange and quit tear the core down and release the activation lock.
 */
package com.milalia.eptt.dispatchrci;

import com.milalia.eptt.rci.ActiveCall;
import com.milalia.eptt.rci.CallNotifier;
import com.milalia.eptt.rci.CallSessionNotifier;
import com.milalia.eptt.rci.RciServer;
import com.milalia.eptt.rci.RpcServer;
import com.milalia.eptt.rci.TcpRciServer;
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
import com.milalia.eptt.core.common.CallState;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.ErrorCode;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.ListManagementResponse;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.NamedLocationInfo;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.core.common.PlatformInfo;
import com.milalia.eptt.core.common.ServiceStates;
import com.milalia.eptt.core.common.SessionState;
import com.milalia.eptt.core.common.SignalStrengthReport;
import com.milalia.eptt.core.common.VoiceQualityRxReport;
import com.milalia.eptt.core.common.VoiceQualityTxReport;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.voiceprivacy.KeyInvalidException;
import com.milalia.eptt.dispatchcommon.AsyncUtil;
import com.milalia.eptt.dispatchcommon.ClientVersion;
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
import com.milalia.eptt.dispatchcommon.config.ConfigurationFile;
import com.milalia.eptt.dispatchcommon.config.ConfigurationHelper;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.RealHttpSocket;
import com.milalia.eptt.jcommon.RealJsonParser;
import com.milalia.eptt.jcommon.RealNetwork;
import com.milalia.eptt.jcommon.recording.RealVoiceRecorder;
import com.milalia.eptt.jcommon.recording.RecordedCallPlayerInterface;
import com.milalia.eptt.jcommon.recording.RecordedTalkBurst;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Fields that depend on the core are null until createCoreForPersonality assigns them, and the
 * teardown paths set them back to null.
 */
public final class DispatchRciApp {

	/**
	 * The constructor uses this to pick the server class. STDIN selects BrowserExtensionServer and
	 * sends debug console output to System.err, WS selects RemoteControlWebSocketServer, and TCP,
	 * the default, selects TcpRciServer.
	 */
	public enum RemoteControlMode {
		TCP,
		WS,
		STDIN
	}

	/**
	 * Passed to Debugger.create as the number of rotated log files and the byte limit for each.
	 * With these values the logs can grow to about 25,000,000 bytes (5 files of 5,000,000).
	 */
	private static final int MAX_DEBUG_FILES = 5;
	private static final long MAX_DEBUG_FILE_SIZE = 5000000L; //5MB

	public ConfigurationFile configFile;
	public FileStorage fileStorage;

	private RciServer rcServer;
	/**
	 * Turns RCI press and release requests into pttButtonPressed and pttButtonReleased callbacks
	 * on pttBsmListener. cmObserver also asks it whether PTT is still held when a new outgoing
	 * call appears.
	 */
	PTTButtonStateMachine pttBsm;
	private RealRciCallManager rciCallManager = null;
	/**
	 * Transmit selection. The rciCallManagerListener setters each set one of selectedCall,
	 * selectedGid, selectedUsers and selectedGids and clear the others. pttButtonPressed checks
	 * them in that order, so the first one that is set decides what a press does; -1 and null mean
	 * unset.
	 */
	private ActiveCall selectedCall = null;
	private int selectedGid = -1;
	private int[] selectedUsers = null;
	private int[] selectedGids = null;
	/**
	 * Indices of calls whose floor request was denied or revoked. An index is removed on floor
	 * idle, floor grant or call end, and pttButtonPressed leaves these indices out of the
	 * multiselect list it gives to voice.
	 */
	private HashSet deniedCallIndices = new HashSet();
	/**
	 * Filled only by setSelectedUserTx. They are passed along with selectedUsers[0] when a press
	 * originates a call to a single user.
	 */
	private String singleSelectedUsername = null;
	private String singleSelectedFirstName = null;
	private String singleSelectedLastName = null;

	public Main main = null;

	public Configuration config = null;
	public Configuration.ProvisionInfo provisionConfig = null;
	public ServiceStates serviceStates = null;
	public RealDb db = null;
	public RealNetwork network = null;
	public RealUtil util = null;
	public RealVoice voice = null;
	/**
	 * Created with the app, before any core exists, and its observer only logs.
	 * startEmergencyCall, cmObserver.call and CallObserver consult it to tie an emergency to a
	 * call index.
	 */
	public EmergencyCallManager ecm = new EmergencyCallManager(this, new EmergencyCallManager.Observer() {
		public void emergencyRecordComplete() { Debug.debug0(8, "DRA: emergencyRecordComplete"); }
		public void emergencyBurstComplete() { Debug.debug0(8, "DRA: emergencyBurstComplete"); }
	});
	public DispatchVoicePrivacy voicePrivacy = null;
	public RealJsonParser jsonParser = null;
	public PlatformInfo platformInfo = null;

	/**
	 * Created once per core by processCallHistory, and closed and cleared on teardown.
	 * rciCallHistory wraps it for the server and also receives the recorded-call player.
	 */
	RealCallHistory callHistory = null;
	private RealRciCallHistory rciCallHistory = null;

	private RealVoiceRecorder voiceRecorder = null;
	private DispatchRecordedCallPlayer recordedCallPlayer = null;

	/**
	 * Assigned on a later AsyncUtil task from messageManagerAvailable, so it can still be null for
	 * a short time after the core reports a message manager.
	 */
	DispatchMessageManager messageManager = null;

	/**
	 * The code whose activation lock this instance holds. Key, provision and user config files are
	 * looked up by it, and the teardown paths unlock it and clear it.
	 */
	private String myActivationCode = null;

	/**
	 * stopping marks a requested stop, so sessionStateChange finishes the teardown once the
	 * session reaches STOPPED. oauthStopRestart is set only by stop(true) with an OAuth config,
	 * and it makes that step restart the core from provisionConfig instead.
	 */
	private boolean stopping = false;
	private boolean oauthStopRestart = false;

	public ResourceBundle configBundle = ResourceBundle.getBundle("strings/config");

	private RemoteControlMode rcMode = RemoteControlMode.TCP;

	/**
	 * True only when both native libraries loaded; startWithActivationCode refuses to start
	 * otherwise.
	 */
	private boolean dllOk = false;
	/**
	 * Makes readyStateChange check for a crash file only the first time the core becomes ready.
	 */
	private boolean crashCheck = false;

	/**
	 * rcServerObserver, webSocketObserver and pttBsmListener are declared further down but already
	 * exist here, because field initializers run before the constructor body. configFile is
	 * created before Debugger.create because the log directory comes from it.
	 */
	public DispatchRciApp(final RemoteControlMode mode, final int rciPort) {

		this.rcMode = mode;

		// Registers crashObserver, so a crash reported through DebugExceptionHandler writes the
		// crash file and ends the process.
		DebugExceptionHandler.setObserver(crashObserver);

		ResourceBundle verBundle;
		verBundle = ResourceBundle.getBundle("strings/version");
		ClientVersion.setServiceVersion(
				verBundle.getString("versionMajor"),
				verBundle.getString("versionMinor"),
				verBundle.getString("versionUpdate"),
				verBundle.getString("buildNumber"));

		fileStorage = new FileStorage();
		jsonParser = new RealJsonParser();
		configFile = new ConfigurationFile(fileStorage, jsonParser.getConfigurationParser());
		util = new RealUtil();

		// In STDIN mode console log output goes to System.err rather than System.out.
		Debugger.create(configFile.getRootConfigAbsoluteDir(),
				new DebuggerObserver(mode == RemoteControlMode.STDIN ? System.err : System.out),
				MAX_DEBUG_FILES, MAX_DEBUG_FILE_SIZE);

		// The same filter value 31 is set again each time a core is torn down.
		Debugger.setFilter(31);

		Debug.debug1(4, "Dispatch RCI version ", ClientVersion.getVersionString());
		Debug.debug3(4, "core libs version ", "3.9.0", ".", 3679);
		Debug.debug1(8, "Java version: ", System.getProperty("java.version"));
		Debug.debug1(8, "Operating System: ", ClientVersion.getPlatformString());

		Debug.debug1(8, "java.class.path: ", System.getProperty("java.class.path"));
		Debug.debug1(8, "java.home: ", System.getProperty("java.home"));
		Debug.debug1(8, "java.vendor: ", System.getProperty("java.vendor"));
		Debug.debug1(8, "user.dir: ", System.getProperty("user.dir"));
		Debug.debug1(8, "user.home: ", System.getProperty("user.home"));
		Debug.debug1(8, "user.name: ", System.getProperty("user.name"));
		Debug.debug1(8, "public.path: ", FileStorage.getPublicPath());
		Debug.debug1(8, "env OS: ", System.getenv("OS"));
		Debug.debug1(8, "env PATH: ", System.getenv("PATH"));
		Debug.debug1(8, "env PROCESSOR_ARCHITECTURE: ", System.getenv("PROCESSOR_ARCHITECTURE"));
		Debug.debug1(8, "file.encoding: ", System.getProperty("file.encoding"));

		Debug.debug1(8, "Fake hwid: ", ClientVersion.getHardwareId());

		//enable TLS1.3
		System.setProperty("https.protocols", "TLSv1.1,TLSv1.2,TLSv1.3");
		RealHttpSocket.setUserAgent("ESChatPCClient");

		RealUtil.deleteTmpFiles();

		// libopus is loaded only if libjnivp loaded, so dllOk ends up true only when both succeed.
		dllOk = RealUtil.loadLibrary("libjnivp");
		if (dllOk) {
			dllOk = RealUtil.loadLibrary("libopus");
		}

		// Describes this client to the core on every start path. clientId is later passed to the
		// remote client in userAuthenticationRequired, and maxCalls is 8, the same count given to
		// RealVoice in createCoreForPersonality.
		platformInfo = new PlatformInfo();
		platformInfo.platformId = 2147483646;
		platformInfo.clientId = "YOUR_OAUTH_CLIENT_ID";
		platformInfo.make = "PC";
		platformInfo.model = ClientVersion.getPlatformString();
		platformInfo.os = "Java";
		platformInfo.osVer = System.getProperty("java.version");
		platformInfo.brand = configBundle.getString("appName");
		platformInfo.softwareVersion = Integer.valueOf(ClientVersion.getBuildNumber());
		platformInfo.maxCalls = 8;

		// Initial service flags passed to the core when it starts. The same object is returned to
		// SupportUploader through onGetServiceStates.
		serviceStates = new ServiceStates();
		serviceStates.dnd = 0;
		serviceStates.silent = 0;
		serviceStates.location = 1;
		serviceStates.dutyMode = 1;

		if (mode == RemoteControlMode.STDIN) {
			rcServer = new BrowserExtensionServer(util, new RpcServer(), rcServerObserver);
		} else if (mode == RemoteControlMode.WS) {
			rcServer = new RemoteControlWebSocketServer(util, rciPort, new RpcServer(), webSocketObserver);
		} else {
			rcServer = new TcpRciServer(util, rciPort, new RpcServer(), rcServerObserver);
		}
		// The application and configuration managers are registered only here. The core-dependent
		// managers are registered in createCoreForPersonality and the mainObserver callbacks, and
		// set back to null on teardown.
		rcServer.registerApplicationManager(new ApplicationManagerRCI(this));
		rcServer.registerConfigurationManager(new ConfigurationManagerRCI(this, rcServer));

		pttBsm = new PTTButtonStateMachine();
		pttBsm.registerListener(pttBsmListener);
	}

	/**
	 * Only opens the remote-control server; no core exists until startWithActivationCode creates
	 * one.
	 */
	public final void start() {
		Debug.event("START VERSION=%s EVENT_LOG_VERSION=%d OS_VERSION=%s", ClientVersion.getVersionString(), 8, System.getProperty("os.version"));

		// A WebSocket server is started with secure mode turned off.
		if (rcServer instanceof RemoteControlWebSocketServer) {
			((RemoteControlWebSocketServer)rcServer).setSecureMode(false);
		}

		rcServer.start();
	}

	/**
	 * With forgetMe and a running core, it ends the calls, deletes an OAuth user config and the
	 * recorded bursts, calls main.stop(true) and returns, leaving the rest to sessionStateChange
	 * once the session reaches STOPPED. Otherwise it stops the core, unregisters every core
	 * manager from the server, and drops the core objects and the activation lock at once.
	 */
	public final void stop(boolean forgetMe) {
		if (voice != null) {
			voice.playEndlessAlert(false);
		}

		// Set before any call is ended, so the STOPPED state the core reports later is taken as
		// the end of a requested stop.
		stopping = true;
		oauthStopRestart = false;

		if (main != null) {
			CallManager cm = main.getCallManager();
			if (cm != null) {
				int maxCalls = cm.getMaxCalls();
				// Visits every slot from 0 to maxCalls-1. An emergency that this client started is
				// cancelled before its call is ended with reason 4.
				for (int i = 0; i < maxCalls; i++) {
					Call c = cm.getCall(i);
					if (c != null) {
						if (c.isInitiatedEmergencyCall()) {
							c.cancelEmergency();
						}
						c.endCall(4);
					}
				}
			}
		}

		if (main != null && forgetMe) {
			// Only an OAuth config is deleted here. oauthStopRestart then makes sessionStateChange
			// restart from the stored provisionConfig instead of tearing the core down.
			if (config!= null && config.oauthConfig != null && myActivationCode != null) {
				Debug.debug1(8, "Delete user config on OAuth sign out, code=", Debug.beSensitive(myActivationCode));
				oauthStopRestart = true;
				File f = fileStorage.getJsonConfigFile(myActivationCode);
				if (f != null) {
					Debug.debug1(8, "Delete ", f.getAbsolutePath());
					if (!f.delete()) {
						Debug.debug0(2, "Failed to delete config file");
					}
				} else {
					Debug.debug1(2, "Could not get config file for code=", Debug.beSensitive(myActivationCode));
				}

				config = null;
			}
			if (voiceRecorder != null) {
				voiceRecorder.deleteAllTalkBursts();
			}
			// Returns with the activation lock still held and the core objects still set;
			// sessionStateChange handles them when the session reaches STOPPED.
			main.stop(true);
			return;
		} else if (main != null) {
			main.stop(false);
			main = null;
			rcServer.registerCoreMain(null);
			rcServer.registerCallManager(null);
			rcServer.registerListManager(null);
			rcServer.registerLocationManager(null);
			rcServer.registerThreadedMessageManager(null);
		}
		db = null;

		if (callHistory != null) {
			callHistory.close();
			callHistory = null;
			rciCallHistory = null;
			rcServer.registerCallHistory(null);
		}

		network = null;
		voice = null;
		voicePrivacy = null;
		voiceRecorder = null;
		provisionConfig = null;
		config = null;

		// Releasing the lock lets startWithActivationCode take this code again without
		// replaceExistingInterface.
		if (myActivationCode != null) {
			fileStorage.unlockActivation(myActivationCode);
			myActivationCode = null;
		}

		Debugger.setFilter(31);
	}

	public final void quit() {
		quit(false);
	}

	/**
	 * Stops the server and the core, then ends the JVM with status 0. Unlike stop, forgetMe here
	 * deletes the user config through deleteUserConfig for any loaded config, OAuth or not, and
	 * also removes the recorded bursts.
	 */
	public final void quit(boolean forgetMe) {
		Debug.debug0(2, "quitting app");

		stopping = true;
		oauthStopRestart = false;

		rcServer.stop();

		if (main != null) {
			main.stop(false);
		}

		if (forgetMe) {
			if (config != null && myActivationCode != null) {
				Debug.debug1(32, "Delete user config on sign out, code=", Debug.beSensitive(myActivationCode));
				fileStorage.deleteUserConfig(myActivationCode);
				config = null;
			}
			if (voiceRecorder != null) {
				voiceRecorder.deleteAllTalkBursts();
			}

		}

		if (myActivationCode != null) {
			fileStorage.unlockActivation(myActivationCode);
		}

		// Flushes buffered log output before System.exit ends the JVM.
		Debugger.getInstance().flush(true);
		System.exit(0);
	}

	public final String getActivationCode() {
		return myActivationCode;
	}

	/**
	 * Returns 0 once the core has been asked to start, or a negative code. -32005 means the native
	 * libraries did not load, -32004 means a core already runs with the same code (compared
	 * ignoring case), -32003 means a core runs with a different code, and -32000 means the
	 * activation lock was not granted.
	 */
	public final int startWithActivationCode(String code, boolean replaceExistingInterface) {
		Debug.debug5(8, "DRA: startWithUserConfig: ", Debug.beSensitive(code),
				", unlock=", replaceExistingInterface, " isActivationLocked=", fileStorage.isActivationLocked(code));

		if (!dllOk) {
			Debug.debug0(1, "ERROR: DRA: vp init failed");
			return -32005;
		}

		if (main != null) {
			if (myActivationCode != null && myActivationCode.equalsIgnoreCase(code)) {
				Debug.debug1(8, "ERROR: DRA: Already running with same code: ", Debug.beSensitive(myActivationCode));
				return -32004;
			} else {
				Debug.debug1(8, "ERROR: DRA: Already running with different code: ", Debug.beSensitive(myActivationCode));
				return -32003;
			}
		}

		// Dropping an existing lock on the code first lets lockActivation take it over.
		if (replaceExistingInterface) {
			fileStorage.unlockActivation(code);
		}

		boolean granted = fileStorage.lockActivation(code);
		if (granted) {
			// createCoreForPersonality loads the stored provision and user configs for the code,
			// and the branch below picks the start mode from them. With both, the core starts
			// normally. With only provisionConfig, it starts from that. With no provisionConfig,
			// provisionActivate runs against the bundled provision URL and branded domain, even if
			// a user config file exists.
			createCoreForPersonality(code);
			ConfigurationHelper.processFeatureKeys(this.main);
			ConfigurationHelper.setSettingsFromJson();
			voice.setConfig(config);

			if ((config != null) && (provisionConfig != null)) {
				main.start(config, platformInfo, serviceStates, provisionConfig);
			} else if (provisionConfig != null) {
				main.startWithProvisionConfig(provisionConfig, platformInfo, serviceStates);
			} else {
				main.provisionActivate(configBundle.getString("provisionUrl"), configBundle.getString("brandedDomain"), code, platformInfo, serviceStates);
			}
		} else {
			return -32000;
		}
		return 0;
	}

	/**
	 * When feature key 21 is set, the flag is cleared on the incoming object and an upload starts
	 * on its own thread, so the core callback does not wait for it. storeUserConfiguration calls
	 * this before copying the config, so the flag is already false when copied.
	 */
	public final void processSendDebug(Configuration config) {
		if (config != null && config.featureKeys[21]) {
			Debug.debug0(8, "Got FK_SEND_DEBUG_LOG. Doing email support");
			config.featureKeys[21] = false;
			new Thread(new Runnable() {
				public void run() {
					supportUploader.start(false, null, null, "Auto-generated by FK_SEND_DEBUG_LOG", null, supportUploaderObserver);
				}}).start();
		}
	}

	public SupportUploader supportUploader;
	public SupportUploaderObserver supportUploaderObserver;
	/**
	 * The latest lists delivered through mainObserver.listData; startEmergencyCall looks up the
	 * emergency group in groupList.
	 */
	ContactList contactList;
	GroupList groupList;

	/**
	 * Supplies data to SupportUploader and handles what it reports back. cleanupFakeCore records
	 * that onEmailSupport had to build a core just to send the email, so a finished or failed
	 * upload stops that core again.
	 */
	class SupportUploaderObserver implements SupportUploader.Observer {

		private boolean cleanupFakeCore = false;

		private SupportUploaderObserver() {}

		public void onUploadStarted() {
			Debug.debug0(8, "DRA: onUploadStarted");
		}

		public void onUploadProgress(int fileNum) {
			Debug.debug3(8, "DRA: onUploadProgress: ", fileNum,
					" of ", Debugger.getInstance().getMaxDebugFiles());
		}

		public void onUploadFinished() {
			Debug.debug0(8, "DRA: onUploadFinished");
			if (cleanupFakeCore) stop(false);
		}

		public void onUploadFailure(int failCode) {
			Debug.debug1(8, "DRA: onUploadFailure: ", failCode);
			// The failure goes to the remote client as error 58, with the uploader's text for
			// failCode.
			rcServer.getCoreObserver().notifyError(58,
					SupportUploader.Observer.FAIL_STRS[failCode]);
			if (cleanupFakeCore) stop(false);
		}

		public ServiceStates onGetServiceStates() {
			return serviceStates;
		}

		/**
		 * Turns the core's debug map into rows of [key, value] in the map's iteration order. For
		 * example {a=1, b=2} becomes {{"a","1"},{"b","2"}}. Returns null when no core exists.
		 */
		public String[][] onGetDebugInfo() {
			if (main == null) return null;
			Map<String,String> debugInfo = main.getDebugInfo();
			String[][] retval = new String[debugInfo.size()][2];
			int i = 0;
			for (Map.Entry<String, String> entry : debugInfo.entrySet()) {
				retval[i][0] = entry.getKey();
				retval[i][1] = entry.getValue();
				i++;
			}
			return retval;
		}

		/**
		 * Without a core it creates one under a fixed code, without starting it, so that
		 * main.emailSupport has an object to call.
		 */
		public void onEmailSupport(String emailAddress, byte[] pdf) {
			Debug.debug0(8, "DRA: onEmailSupport");
			if (main == null) {
				cleanupFakeCore = true;
				String myCode = "0FAKEEMAILSUPPORT";
				createCoreForPersonality(myCode);
			}
			main.emailSupport(emailAddress, pdf);
		}

		public MessageDatabaseInfo onGetMessageDbInfo() {
			if (messageManager != null) {
				return messageManager.getDatabaseInfo();
			}
			return null;
		}

		public LinkedList onGetCallHistory() {
			return null;
		}
	}

	/**
	 * Returns -32002 when an emergency this client started is already up. Returns -1 when there is
	 * no config or group list, when select.use matches neither branch, or when no group is found,
	 * and 0 otherwise. An existing call on the group is escalated; otherwise
	 * ecm.startEmergencyCall runs before originateGroupCall, so cmObserver.call can bind the new
	 * call index and emergency voice.
	 */
	public final int startEmergencyCall() {
		if (config != null && groupList != null) {
			if (isInitiatedEmergencyCallActive()) {
				Debug.debug0(1, "DRA: Initiated emergency call already active");
				return -32002;
			}

			GroupList.Entry e = null;
			if ("Current TX".equals(config.emergencyCall.select.use)) {
				e = main.getCallManager().getSelectedGroupTx();
			} else if ("Configured Group".endsWith(config.emergencyCall.select.use)) {
				e = groupList.getEntryByGid(config.emergencyCall.groupId.use);
			}  else {
				Debug.debug0(2, "DRA: emergency mode is NONE");
				return -1;
			}

			if (e != null) {
				Call c = main.getCallManager().getCallByGid(e.id);
				if (c != null) {
					Debug.debug0(8, "DRA: escalate call into emergency");
					c.escalateToEmergency();
				} else {
					ecm.startEmergencyCall();
					main.getCallManager().originateGroupCall(e, true);
				}
			} else {
				Debug.debug0(1, "DRA: could not find emergency group in group list");
				return -1;
			}
		} else {
			Debug.debug0(2, "DRA: no config or group list");
			return -1;
		}
		return 0;
	}

	/**
	 * Cancels the emergency on the first call slot holding one that this client started. If no
	 * slot has one, the emergency may still be pending in the call manager, so the call manager's
	 * own cancel is used.
	 */
	public final void cancelEmergencyCall() {
		ecm.cancelEmergencyCall();
		boolean found = false;
		int maxCalls = main.getCallManager().getMaxCalls();
		for (int i = 0; i < maxCalls && !found; i++) {
			Call c = main.getCallManager().getCall(i);
			if (c != null && c.isInitiatedEmergencyCall()) {
				c.cancelEmergency();
				found = true;
			}
		}

		if (!found) {
			Debug.debug0(2, "DRA: Emergency call not found. Cancel pending emergency");
			main.getCallManager().cancelEmergencyCall();
		}
	}

	/**
	 * Expects main to be set; it scans every call slot for an emergency that this client started.
	 */
	public final boolean isInitiatedEmergencyCallActive() {
		int maxCalls = main.getCallManager().getMaxCalls();
		for (int i = 0; i < maxCalls; i++) {
			Call c = main.getCallManager().getCall(i);
			if (c != null && c.isInitiatedEmergencyCall()) {
				return true;
			}
		}
		return false;
	}

	public final void sessionStateChange(int state) {
		Debug.debug1(8, "DRA: SessionStateChange: ", SessionState.getName(state));
		// Teardown runs only when a stop was requested and the session reaches STOPPED. Other
		// state changes during a stop are ignored.
		if (stopping && state == SessionState.STOPPED) {
			stopping = false;
			config = null;
			// After an OAuth sign-out the core restarts from the stored provisioning info. config
			// was cleared just above, so the deleted user config is not reused.
			if (oauthStopRestart && provisionConfig != null) {
				main.startWithProvisionConfig(provisionConfig, platformInfo, serviceStates);
			} else {
				// Otherwise it releases the same objects that stop(false) releases, including the
				// activation lock.
				if (myActivationCode != null) {
					fileStorage.unlockActivation(myActivationCode);
					myActivationCode = null;
				}
				main = null;
				rcServer.registerCoreMain(null);
				rcServer.registerCallManager(null);
				rcServer.registerListManager(null);
				rcServer.registerLocationManager(null);
				rcServer.registerThreadedMessageManager(null);
				db = null;
				if (callHistory != null) {
					callHistory.close();
					callHistory = null;
					rcServer.registerCallHistory(null);
					rciCallHistory = null;
				}
				network = null;
				voice = null;
				voicePrivacy = null;
				voiceRecorder = null;
				provisionConfig = null;
				Debugger.setFilter(31);
			}
			oauthStopRestart = false;
		}
	}

	/**
	 * Writes the current config only when save is true; otherwise nothing happens.
	 */
	public final void setConfig(final boolean save) {
		if (save) {
			configFile.writeConfigurationJsonFile(config);
		}
	}

	/**
	 * Clears the config in this class and in ConfigurationHelper, resets stored device data for
	 * customerId and deletes recorded bursts. The running core is not stopped.
	 */
	public final void configReset(String customerId) {
		Debug.debug0(8, "configReset -- FIXME");
		config = null;
		provisionConfig = null;
		ConfigurationHelper.setConfiguration(config);
		ConfigurationHelper.setProvisionConfig(provisionConfig);
		fileStorage.deviceReset(customerId);
		if (voiceRecorder != null) {
			voiceRecorder.deleteAllTalkBursts();
		}
	}

	/**
	 * Builds a new core for one activation code but does not start it. It creates the database,
	 * network and voice objects, initialises voice privacy with a loaded or new key, creates Main,
	 * loads the stored configs for the code, and connects the call manager and observers to the
	 * server. If voice privacy cannot initialise, it throws KeyInvalidException after db, network
	 * and voice are already assigned.
	 */
	private void createCoreForPersonality(final String code) {
		Debug.debug1(8, "DRA: createCoreForPersonality ", Debug.beSensitive(code));

		stopping = false;
		oauthStopRestart = false;
		// Set first, because the key, provision and config file lookups below use it.
		myActivationCode = code;

		db = new RealDb();

		network = new RealNetwork();
		network.registerObserver(new NetworkObserver());

		voice = new RealVoice(util, 8);
		voice.registerErrorObserver(new VoiceObserver());
		voice.init();

		voicePrivacy = new DispatchVoicePrivacy();
		boolean success = voicePrivacy.init();
		if (!success) {
			Debug.debug0(1, "DRA: Failed to init VP module. Die");
			throw new KeyInvalidException("Failed to init VP module");
		}

		InputStream in;

		//try read
		boolean keyLoaded = false;
		// A missing key file, or a loadKey result of false, leaves keyLoaded false so that a new
		// key is generated below.
		try {
			in = new FileInputStream(fileStorage.getKeyFile(myActivationCode));
			keyLoaded = voicePrivacy.loadKey(in);
		} catch (FileNotFoundException e) {
			Debug.debug0(2, "DRA: Unable to read KeyFile");
		}

		// try write
		try {
			// Failure to write or generate the key is only logged, and the core is still created.
			if (!keyLoaded && !voicePrivacy.generateKey(new FileOutputStream(fileStorage.getKeyFile(myActivationCode)))) {
				Debug.debug0(2, "DRA: Unable to generate key");
			}
		} catch (FileNotFoundException e) {
			Debug.debug0(2, "DRA: Unable to write KeyFile");
		}

		Debug.debug0(8, "DRA: create core");
		main = Factory.createMain(db, network, util, voice, voicePrivacy, jsonParser);

		Debug.debug0(8, "DRA: load provision config");
		provisionConfig = configFile.loadProvisionConfig(myActivationCode);

		Debug.debug0(8, "DRA: load JSON config");
		// May be null when nothing is stored yet. In that case the list directory, history and
		// recording steps below are skipped until storeUserConfiguration receives a config from
		// the core.
		config = configFile.loadConfigurationJsonFile(myActivationCode);
		ConfigurationHelper.setConfiguration(config);


		Debug.debug0(8, "DRA: register stuff and hook stuff up");
		// rciCallManagerListener is attached here, so selection and PTT requests from the remote
		// client arrive in this class.
		rciCallManager = new RealRciCallManager(main.getCallManager());
		rciCallManager.registerListener(rciCallManagerListener);

		rcServer.registerCoreMain(new RealRciMain(main));
		rcServer.registerCallManager(rciCallManager);

		main.registerObserver(mainObserver);
		main.getCallManager().registerObserver(cmObserver);

		if (config != null) {
			db.setDirectory(fileStorage.getListFile(config.customerId, config.userId));
			processCallHistory(config);
			processClientSideRecording(config);
		}

		// The provision URL is passed only while no user config exists. storeUserConfiguration
		// sets the URL to null once a config arrives.
		supportUploader = new SupportUploader(platformInfo.brand, platformInfo.brand, myActivationCode, fileStorage,
				(config == null ? configBundle.getString("provisionUrl") : null));
		supportUploaderObserver = new SupportUploaderObserver();
		Debug.debug0(8, "DRA: done creating core");
	}

	/**
	 * Logs each audio error and forwards its priority and text to the remote client.
	 */
	private final class VoiceObserver implements RealVoice.ErrorObserver {

		public final void error(final int priority, final RealVoice.Error error) {
			Debug.debug3(1, "DRA: Audio Error[", priority, "]: ", error.toString());
			rcServer.sendAudioError(priority, error.toString());
		}
	}

	/**
	 * Reports a broadband link whose lower layer is up for every hint. It gives no signal report,
	 * no resend boost and no wake locks, and it takes root certificates from voicePrivacy.
	 */
	private final class NetworkObserver implements RealNetwork.Observer {

		public final void error(final RealNetwork.Error error) {
			Debug.debug1(1, "DRA: Network Error: ", error);
		}

		public final int getNetworkType() {
			return Network.NetworkType.BROADBAND;
		}

		public final boolean isLowerLayerUp(final boolean hint) {
			return true;
		}

		public final SignalStrengthReport getSignalStrength() {
			return null;
		}

		public final int getInitialResendTimeoutBoost() {
			return 0;
		}

		public final Object acquireWakeLock() {	return null; }

		public final void releaseWakeLock(Object lock) {}

		public final String[] getRootCerts() { return voicePrivacy.getRootCerts(); }
	}

	/**
	 * Returns false and records nothing when no history exists. The added entry is announced with
	 * a flag telling whether recorded bursts exist for it, which is false when there is no player.
	 */
	public final boolean addCallHistEntry(CallHistEntry e) {
		boolean result = false;
		if (callHistory != null) {
			callHistory.addEntry(e);
			rcServer.getCallHistoryObserver().notifyEntryAdded(e,
					recordedCallPlayer != null ? recordedCallPlayer.hasRecordedTalkBursts(e) : false);
			result = true;
		}
		return result;
	}

	/**
	 * Picks the tone for a call not ended by this client. The first group of reasons plays
	 * call-lost and the second plays busy-bonk, each only if the default sound profile enables it;
	 * any other reason plays nothing. For example, reason BUSY with playBusyBonk on calls
	 * playBusyBonk(-1).
	 */
	public final void callEnded(boolean byMe, int reason) {
		Debug.debug0(8, "DRA: got callEnded -> deciding to play a tone or not. Reason="+reason);

		if (voice != null && !byMe && config != null && config.defaultSoundProfile != null) {
			if (reason == CallEndReason.CALL_DROPPED ||
					reason == CallEndReason.UNKNOWN ||
					reason == CallEndReason.OVERRIDE ||
					reason == CallEndReason.CRYPTO_ERROR) {
				if (config.defaultSoundProfile.playCallLostTone.use) {
					voice.playCallLost();
				}
			} else if (reason == CallEndReason.NO_RESOURCES ||
					reason == CallEndReason.UNAVAILABLE ||
					reason == CallEndReason.SIGNED_OUT ||
					reason == CallEndReason.NOT_RESPONDING ||
					reason == CallEndReason.BUSY ||
					reason == CallEndReason.LIST_NOT_SYNCED ||
					reason == CallEndReason.GROUP_FULL ||
					reason == CallEndReason.NO_PRIVS ||
					reason == CallEndReason.DND ||
					reason == CallEndReason.CIRCUIT_CALL ||
					reason == CallEndReason.SILENT ||
					reason == CallEndReason.NOT_SUPPORTED ||
					reason == CallEndReason.EXTERNAL_NETWORK_UNAVAILABLE ||
					reason == CallEndReason.LISTEN_ONLY ||
					reason == 27) {
				if (config.defaultSoundProfile.playBusyBonk.use) {
					voice.playBusyBonk(-1);
				}
			}
		} else {
			Debug.debug7(8, "DRA: early exiting and not playing a tone due to config not readyvoice == null ? ",
					voice == null, "byMe ? ",  byMe, "config == null ? ", config == null, "config.defaultSoundProfile == null ?", 	(config == null ? true : config.defaultSoundProfile == null));
		}


	}

	/**
	 * Creates the history only once per core. Later calls with a new config leave it unchanged, so
	 * the database file stays the one for the first customer and user.
	 */
	public final void processCallHistory(Configuration config) {
		if (callHistory == null) {
			callHistory = new RealCallHistory(fileStorage.getHistoryDbFile(config.customerId, config.userId));
			callHistory.enable();
			rciCallHistory = new RealRciCallHistory(callHistory);
			rcServer.registerCallHistory(rciCallHistory);
		}
	}

	/**
	 * A positive featureKeyInts[6] turns recording on and is passed to setStorageHours, which runs
	 * only when the recorder is created. A value of 0 or below unregisters the recorder, deletes
	 * every stored burst and detaches the player. rciCallHistory must already exist, so
	 * processCallHistory runs first in both callers.
	 */
	public final void processClientSideRecording(Configuration config) {
		if (config.featureKeyInts[6] > 0) {
			if (voiceRecorder == null) {
				File recordFile = fileStorage.getRecordingFile(config.customerId, config.userId);
				voiceRecorder = new RealVoiceRecorder(recordFile);
				voiceRecorder.setStorageHours(config.featureKeyInts[6]);
				main.registerVoiceRecorder(voiceRecorder);

				recordedCallPlayer = new DispatchRecordedCallPlayer(recordFile, voice, voicePrivacy);
				recordedCallPlayer.setListener(recordedCallPlayerListener);
				rciCallHistory.setRecordedCallPlayer(recordedCallPlayer);
			}
		} else {
			if (voiceRecorder != null) {
				main.registerVoiceRecorder(null);
				voiceRecorder.deleteAllTalkBursts();
				voiceRecorder = null;

				rciCallHistory.setRecordedCallPlayer(null);
				recordedCallPlayer = null;
			}
		}
	}

	//**** RCI ********

	private final RciServer.RciListener rcServerObserver = new RciServer.RciListener() {

		// A client disconnect ends the process through quit(true), which also deletes a loaded
		// user config and the recorded bursts.
		public void disconnectInd() {
			Debug.debug0(2, "RCI-RCSO: disconnectInd");
			quit(true);
		}

		public void pingReq() {
			rcServer.sendPingReq();
		}
	};

	private final RemoteControlWebSocketServer.Observer webSocketObserver = new RemoteControlWebSocketServer.Observer() {
		public void readyInd() {
			Debug.debug0(8, "RCI-WSO: readyInd");
		}

		public void startupFailureInd() {
			Debug.debug0(8, "RCI-WSO: startupFailureInd");
		}

		public void connectInd() {
			Debug.debug0(8, "RCI-WSO: connectInd");
		}

		// Same as the TCP and STDIN listener: losing the WebSocket client quits and forgets the
		// user.
		public void disconnectInd() {
			Debug.debug0(8, "RCI-WSO: disconnectInd");
			quit(true);
		}

		public void pingReq() {
			rcServer.sendPingReq();
		}
	};

	private final RecordedCallPlayerInterface.Listener recordedCallPlayerListener = new RecordedCallPlayerInterface.Listener() {

		// Playback events are forwarded to the remote client, keyed by the burst's index.
		public void playbackStarted(RecordedTalkBurst tb, int index, int length) {
			rcServer.getCallHistoryObserver().notifyPlaybackStarted(index, length);
		}

		public void playbackProgress(RecordedTalkBurst tb, int index, int progress) {
			rcServer.getCallHistoryObserver().notifyPlaybackProgress(tb.index, index, progress);
		}

		public void playbackPaused(RecordedTalkBurst tb) {
			rcServer.getCallHistoryObserver().notifyPlaybackPaused(tb.index);
		}

		public void playbackComplete(RecordedTalkBurst tb) {
			rcServer.getCallHistoryObserver().notifyPlaybackComplete(tb.index);
		}

		public void playbackError(RecordedTalkBurst tb, RecordedCallPlayerInterface.Listener.Error error, String detail) {
			rcServer.getCallHistoryObserver().notifyPlaybackError(tb.index, error.name());
		}
	};

	private final PTTButtonStateMachine.Listener pttBsmListener = new PTTButtonStateMachine.Listener() {

		// A press acts on the first selection that is set. For multi-group selection, each group
		// either gets a floor request, and its call index is collected, or gets a new call.
		// Example: gids {10, 20} where only 10 has a call, at index 2, requests the floor on 2,
		// starts a call for 20, and gives voice [2] unless index 2 was denied earlier.
		public void pttButtonPressed() {
			Debug.debug0(8, "DRA: ptt press");	

			if (selectedCall != null) {
				selectedCall.floorRequest();
			} else if (selectedGid > 0) {
				requestFloorOrStartCallForGid(selectedGid);
			} else if (selectedUsers != null) {
				if (main != null) {
					CallManager cm = main.getCallManager();
					if (cm != null) {
						if (selectedUsers.length == 1) {
							cm.originateAdhocCall(0,selectedUsers[0],
									singleSelectedUsername, singleSelectedFirstName, singleSelectedLastName);
						} else {
							cm.originateAdhocCall(selectedUsers);
						}
					}
				}
			} else if (selectedGids != null) {
				ArrayList<Integer> indexes = new ArrayList<Integer>();
				for (int gid : selectedGids) {
					int idx = requestFloorOrStartCallForGid(gid);
					if (idx != -1) {
						indexes.add(idx);
					}
				}
				if (voice != null) {
					indexes.removeIf(index -> deniedCallIndices.contains(index));
					voice.setMultiselectIndexes(indexes);
				}
			}
			// The remote client learns the button state after the press has been applied.
			CallNotifier o = rcServer.getCallManagerObserver();
			if (o != null) {
				o.notifyPttButtonState(true);
			}
		}

		// Releases the floor on every call that holds it, not only the selected one.
		public void pttButtonReleased() {
			ActiveCall[] list = rciCallManager.getFloorGrantedCalls();
			for (ActiveCall c : list) {
				releaseFloorForCall(c);
			}

			CallNotifier o = rcServer.getCallManagerObserver();
			if (o != null) {
				o.notifyPttButtonState(false);
			}
		}

		// Returns the call index after a floor request on an existing call. Returns -1 when a new
		// call had to be originated or when no core exists; cmObserver.call requests the new
		// call's floor if PTT is still held.
		private int requestFloorOrStartCallForGid(int gid) {
			if (main != null) {
				CallManager cm = main.getCallManager();
				if (cm != null) {
					Call c = cm.getCallByGid(gid);
					if (c != null) {
						Debug.debug1(8, "DRA: requesting floor for gid=", gid);
						ActiveCall rc = new RealRciCall(DispatchRciApp.this, c);
						rc.floorRequest();
						return rc.getIndex();
					} else {
						Debug.debug1(8, "DRA: cannot find call => cannot request floor. gid= ",gid);
						cm.originateGroupCall(gid, false);
						return -1;
					}
				}
			}
			Debug.debug1(1, "DRA: failed to request floor and start call for gid= ", gid);
			return -1;
		}

		private void releaseFloorForCall(ActiveCall c) {
			Debug.debug1(8, "DRA: releasing floor for callId=", c.getCallId());
			c.floorRelease();
		}
	};

	private final RealRciCallManager.Listener rciCallManagerListener = new RealRciCallManager.Listener()	{

		// Any call currently holding the floor blocks every selection change below, so the
		// transmit target cannot change while transmitting.
		private boolean anyFloorGranted() {
			ActiveCall[] floorGrantedCalls = rciCallManager.getFloorGrantedCalls();
			if (floorGrantedCalls.length > 0) {
				return true;
			} else {
				return false;
			}
		}

		// The core is told too, through a GroupList.Entry carrying only the id, and its result is
		// returned. Returns false when no core exists.
		public boolean setSelectedGroupTx(int gid) {
			if (anyFloorGranted()) {
				Debug.debug0(8, "DRA: early exiting from changing tx because we have the floor");
				return false;
			}
			Debug.debug1(8, "DRA: setSelectedGroupTx gid=", gid);
			if (main != null) {
				CallManager cm = main.getCallManager();
				if (cm != null) {
					selectedCall = null;
					selectedGid = gid;
					selectedUsers = null;
					selectedGids = null;
					GroupList.Entry g = new GroupList.Entry();
					g.id = gid;
					return cm.setSelectedGroupTx(g);
				}
			}
			return false;
		}

		// Multi-group selection is stored here only; the core's selected group is not changed.
		public boolean setSelectedGroupsTx(int[] gids) {
			if (anyFloorGranted()) {
				Debug.debug0(8, "DRA: early exiting from changing tx because we have the floor");
				return false;
			}
			selectedCall = null;
			selectedGid = -1;
			selectedUsers = null;
			selectedGids = gids;
			return true;
		}

		// While an ad hoc call exists, it only switches the transmit target to that call when the
		// participants match, skipping the floor check; if they don't match, it returns false.
		public boolean setSelectedUsersTx(int[] userIndex) {
			RealRciCall adhoc = (RealRciCall)rciCallManager.getAdhocCall();
			if (adhoc != null) {
				return switchTxToCallIfSelectionMatches(adhoc.getCall(), userIndex);
			} else {
				if (anyFloorGranted()) {
					Debug.debug0(8, "DRA: early exiting from changing tx because we have the floor");
					return false;
				}
				selectedCall = null;
				selectedGid = -1;
				selectedUsers = userIndex;
				selectedGids = null;
				return true;
			}
		}

		public boolean setSelectedUserTx(int userIndex, String username, String first, String last) {
			RealRciCall adhoc = (RealRciCall)rciCallManager.getAdhocCall();
			if (adhoc != null) {
				return switchTxToCallIfSelectionMatches(adhoc.getCall(), new int[]{userIndex});
			} else {
				if (anyFloorGranted()) {
					Debug.debug0(8, "DRA: early exiting from changing tx because we have the floor");
					return false;
				}
				selectedCall = null;
				selectedGid = -1;
				selectedUsers = new int[]{userIndex};
				singleSelectedUsername = username;
				singleSelectedFirstName = first;
				singleSelectedLastName = last;
				selectedGids = null;
				return true;
			}
		}

		// call must not be null; the call is also told it is the transmit target.
		public boolean setSelectedCallTx(ActiveCall call) {
			if (anyFloorGranted()) {
				Debug.debug0(8, "DRA: early exiting from changing tx because we have the floor");
				return false;
			}
			selectedCall = call;
			selectedGid = -1;
			selectedUsers = null;
			selectedGids = null;
			call.setSelectedCallTx();
			return true;
		}

		//RCI PTT
		public void pttPress() {	
			// Both RCI requests go through the state machine, which calls back pttBsmListener.
			pttBsm.pttButtonPressRci();
		}

		public void pttRelease() {
			pttBsm.pttButtonReleaseRci();
		}

	};

	//**** CORE *****

	private final Main.Observer mainObserver = new Main.Observer() {

		// Every error goes to the remote client first. FATAL_ERROR and SECURITY_ERROR crash and exit
		// the process. The first list stops the core. The second list stops it only when the core is
		// not running or the config is not valid. Other codes are only forwarded.
		public void error(int code, String str) {
			rcServer.getCoreObserver().notifyError(code, str);
			if (code == ErrorCode.FATAL_ERROR || code == ErrorCode.SECURITY_ERROR) {
				doCoreCrash(code, str);
			} else if (code == ErrorCode.AUTH_FAILURE || code == ErrorCode.SOFTWARE_INVALID
					|| code == ErrorCode.NETWORK_FAILURE || code == ErrorCode.STARTUP_FAILURE
					|| code == ErrorCode.UNTRUSTED || code == ErrorCode.KEY_AGREE_FAILED
					|| code == ErrorCode.VP_REQUIRED || code == ErrorCode.SERVER_AUTH_FAILURE
					|| code == ErrorCode.SERVER_UNTRUSTED
					|| code == ErrorCode.CONFIG_UPDATE_FAILURE_INTERNAL
					|| code == ErrorCode.CONFIG_UPDATE_FAILURE_DEVICE_NOT_FOUND
					|| code == ErrorCode.CONFIG_UPDATE_FAILURE_DEVICE_NOT_TRUSTED
					|| code == ErrorCode.CONFIG_UPDATE_FAILURE_PUBLIC_KEY_REQUIRED
					|| code == ErrorCode.CONFIG_UPDATE_FAILURE_PUBLIC_KEY_MISMATCH
					|| code == ErrorCode.CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_REQUIRED
					|| code == ErrorCode.CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_INVALID
					|| code == ErrorCode.CONFIG_UPDATE_FAILURE_USER_NOT_FOUND
					|| code == ErrorCode.CONFIG_UPDATE_FAILURE_UNIQUE_NAME_MISSING
					|| code == ErrorCode.SERVER_TOO_OLD
					|| code == ErrorCode.SERVER_CERTIFICATE_NAME_MISMATCH
					|| code == ErrorCode.SERVER_CERTIFICATE_EXPIRED
					|| code == ErrorCode.SERVER_CERTIFICATE_BAD || code == ErrorCode.VP_INTERNAL_ERROR
					|| code == ErrorCode.CONFIG_UPDATE_FAILURE_CODE_EXPIRED
					|| code == ErrorCode.CONFIG_UPDATE_FAILURE_GENERAL_PERMANENT || code == 64) {
				stop(false);
			} else if (code == ErrorCode.CONFIG_UPDATE_FAILURE_TIMEOUT
					|| code == ErrorCode.CONFIG_UPDATE_FAILURE_SECURITY_ERROR
					|| code == ErrorCode.CONFIG_UPDATE_FAILURE_SSL_HANDSHAKE_ERROR
					|| code == ErrorCode.CONFIG_UPDATE_FAILURE_GENERAL_TRANSIENT || code == 63
					|| code == 65) {
				// A code from the second list is only forwarded while the core runs with a valid
				// config. Example: a timeout during a normal session leaves the core running.
				if (main == null || ! main.isRunning() || config == null || !config.isValid()) {
					stop(false);
				}
			}
		}

		public void sessionStateChange(int state) {
			// The local teardown runs before the remote client hears of the new state.
			DispatchRciApp.this.sessionStateChange(state);
			rcServer.getCoreObserver().notifySessionState(state);
		}

		public void serviceStateUpdate() {
			rcServer.getCoreObserver().notifyServiceStateUpdate();
		}

		public void listData(List list) {
			// Caches the list by type before forwarding it.
			if (list instanceof ContactList) {
				contactList = (ContactList) list;
			} else if (list instanceof GroupList) {
				groupList = (GroupList) list;
			}
			rcServer.getCoreObserver().notifyListData(list);
		}

		public void groupMemberPresenceFailure(int code) {
			rcServer.getCoreObserver().notifyGroupMemberPresenceFailure(code);
		}

		// Keeps the provisioning info, shares it with ConfigurationHelper and saves it under the
		// current activation code, so a later start can use startWithProvisionConfig.
		public void storeProvisionConfiguration(Configuration.ProvisionInfo config) {
			provisionConfig = config;
			ConfigurationHelper.setProvisionConfig(config);
			configFile.writeProvisionConfig(getActivationCode(), config);
		}

		// Merges the core's config into the app config (creating one on first delivery), applies
		// feature keys and settings, updates voice, makes sure history and recording exist, saves
		// the merged config and informs the remote client. History, recording and the notification
		// receive the incoming object, not the merged copy.
		public void storeUserConfiguration(Configuration config) {
			Debug.debug1(8, "MO: StoreConfig: ",config);
			db.setDirectory(fileStorage.getListFile(config.customerId, config.userId));

			processSendDebug(config);

			if ( DispatchRciApp.this.config == null) {
				 DispatchRciApp.this.config = new Configuration();
			}

			 DispatchRciApp.this.config.copyWithVersionCompare(config);
			 supportUploader.setUrl(null);
			ConfigurationHelper.setConfiguration(DispatchRciApp.this.config);
			ConfigurationHelper.processFeatureKeys(main);
			ConfigurationHelper.setSettingsFromJson();
			voice.setConfig( DispatchRciApp.this.config);
			processCallHistory(config);
			processClientSideRecording(config);
			configFile.writeConfigurationJsonFile( DispatchRciApp.this.config);

			rcServer.getCoreObserver().notifyConfiguration(config);
		}

		// The activation code is the password given to the core.
		public String getPassword() {
			return getActivationCode();
		}

		public void lowerLayerUp() {
			rcServer.getCoreObserver();
		}

		public void userAuthenticationRequired(String partnerId, String url) {
			rcServer.getCoreObserver().notifyUserAuthenticationRequired(partnerId, url, platformInfo.clientId);
		}

		public void setThreadPriority() { /* NOP */ }

		// Registers a wrapper with the server and subscribes lmObserver before announcing the
		// manager, so the client's first requests already have a route for their results.
		public void listManagerAvailable() {
			ListManager lm = main.getListManager();
			if (lm != null) {
				rcServer.registerListManager(new RealRciListManager(lm));
				lm.registerObserver(lmObserver);
				rcServer.getCoreObserver().notifyListManagerAvailable();
			}
		}

		public void locationManagerAvailable() {
			LocationManager lm = main.getLocationManager();
			if (lm != null) {
				rcServer.registerLocationManager(new RealRciLocationManager(DispatchRciApp.this, lm));
				lm.registerObserver(locmObserver);
				String apikey = null;
				try {
					// ResourceBundle.getString throws when the key is absent, leaving apikey null.
					apikey = configBundle.getString("mapApiKey");
				} catch (Exception e) {/*not set*/}
				rcServer.getCoreObserver().notifyLocationManagerAvailable(apikey);
			}
		}

		// Setup runs later through AsyncUtil.invokeLater and reads config at that time, so config
		// must be set by then. A null manager clears messageManager immediately.
		public void messageManagerAvailable() {
			final MessageManager mm = main.getMessageManager();
			if (mm != null) {
				AsyncUtil.invokeLater(new Runnable() {
					public void run() {
						messageManager = new DispatchMessageManager(DispatchRciApp.this, util,
								fileStorage.getMessageDbFile(config.customerId, config.userId));
						messageManager.setMessageManager(mm);
						messageManager.setUsername(config.userId,
								config.username, config.firstname, config.lastname, config.customer);
						rcServer.registerThreadedMessageManager(new RealRciThreadedMessageManager(
								messageManager, rcServer));
						messageManager.registerListener(new DispatchMessageManagerListener(rcServer,
								rcServer.getThreadedMessageManagerObserver()));
						rcServer.getCoreObserver().notifyMessageManagerAvailable();
					}
				});
			} else {
				messageManager = null;
			}
		}

		public void transactionProcessorStateChange(int state) {
			rcServer.getCoreObserver().notifyTransactionProcessorState(state);
		}

		public void tcpSocketRtt(long rttMillis) { /* NOP */ }

		public void pingAck(long userData) { /* NOP */ }

		public void readyStateChange(boolean ready) {
			rcServer.getCoreObserver().notifyReadyState(ready);
			// Only on the first ready state: a crash file left by an earlier run is reported with
			// rcServer.crash(false, ...).
			if (ready && !crashCheck) {
				crashCheck = true;
				//check for crash file
				File f = fileStorage.getCrashFile();
				if (f != null && f.exists()) {
					rcServer.crash(false, "Existing crash.txt file");
				}
			}
		}

		public void listFetchLoopFailure(int type, int error) {
			rcServer.getCoreObserver().notifyListFetchLoopFailure(type, error);
		}
	};

	private final CallManager.Observer cmObserver = new CallManager.Observer() {

		public void error(int index, int priority, String category) {
			rcServer.getCallManagerObserver().notifyCallError(index, priority, category);
		}

		public void stateChange(int state) {
			rcServer.getCallManagerObserver().notifyCallManagerState(state);
		}

		// Each new core call is wrapped, added to rciCallManager and given a CallObserver tied to
		// the server's notifier for its slot. An incoming call of type 1 plays the endless alert
		// until it ends or drops. An incoming emergency plays the klaxon at ringGain/100, so 80
		// gives 0.8f. setPlayNextFloorTaken(false) mutes the first floor-taken tone on incoming
		// calls.
		public void call(final Call call) {
			Debug.debug1(8, "CMO: call: ", Debug.beSensitive(call.getTitle() != null ? call.getTitle() : ""));

			RealRciCall rc = new RealRciCall(DispatchRciApp.this, call);
			rciCallManager.addCall(rc);
			CallObserver o = new CallObserver(rc, rcServer.getCallObserver(call.getIndex()));
			rcServer.getCallObserver(call.getIndex()).setCall(rc);
			call.registerObserver(o);

			//play the start/ringing tones
			if (!call.isMobileOriginated()) {
				if (call.getCallType() == 1) {
					voice.playEndlessAlert(true);
				} else if (call.isEmergencyCall() && config.emergencyReceiverSoundProfile.ringOnIncomingCall.use) {
					voice.playKlaxon(call.getIndex(), config.emergencyReceiverSoundProfile.ringGain.use / 100.0f);
				} else if (!call.isEmergencyCall() && config.defaultSoundProfile.ringOnIncomingCall.use) {
					voice.playCallStart(call.getIndex());
				}
				o.setPlayNextFloorTaken(false);
			}
			// Binds a pending emergency to the slot of this call so the emergency voice plays on
			// it.
			if (ecm.isEmergencyCallActive()) {
				ecm.setCallIndex(call.getIndex());
				voice.setEmergencyVoice(ecm.getEmergencyVoice(), call.getIndex());
			}

			rcServer.getCallManagerObserver().notifyCallStart(rc);

			switchTxToCallIfSelectionMatches(call);

			// When PTT is still held as an outgoing call appears, for example one started by
			// pttButtonPressed, the call joins the multiselect set if it matches the selection.
			// Non-group calls always match, and the floor is requested at once.
			if (call.isMobileOriginated() && pttBsm.isPttPressed()) {
				if (voice != null) {
					boolean matchesSelection = false;

					int groupId = call.getGroupId();
					if (groupId != -1) {
						if (selectedGids != null && Arrays.stream(selectedGids).anyMatch(g -> { if (g == groupId) return true; else return false; })) {
							matchesSelection = true;
						}
					}
					if (selectedGid == call.getGroupId()) {
						matchesSelection = true;
					}
					if (selectedCall != null && selectedCall.getCallId() == call.getCallId()) {
						matchesSelection = true;
					}
					if (!call.isGroupCall()) {
						matchesSelection = true;
					}
					if (matchesSelection) {
						voice.addIndexToMultiselect(call.getIndex());
					}
				}
				Debug.debug0(8, "RRCM: got new call. request floor");
				call.floorRequest();
			}
		}

		public boolean addCallHistEntry(CallHistEntry e) {
			return DispatchRciApp.this.addCallHistEntry(e);
		}

		public void automatedCallTesterStateChangeInd(AutoCallState state) { /* NOP */ }

		// Returns 0 for every incoming call.
		public int acceptIncomingCall(boolean isEmergency, boolean patched) { return 0; }

		// Both cancellations are forwarded and then treated as calls not ended by this client, so
		// callEnded can play call-lost or busy-bonk.
		public void adhocCallCanceled(int[] userIds, int reason) {
			Debug.debug0(8, "DRA: adhoc  call canceled");
			rcServer.getCallManagerObserver().notifyCallCanceled(userIds, reason);
			callEnded(false, reason);
		}

		public void groupCallCanceled(int groupId, int reason, final boolean emergency) {
			Debug.debug0(8, "DRA: group call canceled");
			rcServer.getCallManagerObserver().notifyGroupCallCanceled(groupId, reason, emergency);
			callEnded(false, reason);
		}

		@Override
		public void emergencyCallCanceled(int index) {
			rcServer.getCallManagerObserver().notifyEmergencyCallCanceled(index, false);
		}
	};

	/**
	 * Makes a new call the transmit target when it matches the selection. Multi-group mode never
	 * switches. A group call on selectedGid replaces selectedGid, and anything else is compared
	 * with selectedUsers.
	 */
	private boolean switchTxToCallIfSelectionMatches(Call call) {
		if (selectedGids != null) {
			Debug.debug0(8, "DRA: avoiding switching tx because multi mode");
			return false;
		}
		if (call.isGroupCall() && call.getGroupId() == selectedGid) {
			Debug.debug0(8, "DRA: call started and matches selectedGid => switching selectedCall to it.");
			selectedGid = -1;
			selectedCall = new RealRciCall(this, call);
			call.setSelectedCallTx();
			return true;
		} else {
			return switchTxToCallIfSelectionMatches(call, selectedUsers);
		}
	}

	/**
	 * Compares participant ids and selected ids after removing this user's own id and sorting both
	 * lists. Example: participants {7, 3, 5} with own id 5 and selection {3, 7} both become [3,
	 * 7], so they match. Duplicates count, so {3, 3, 7} does not match [3, 7]. Needs config to be
	 * set, and returns false when participants or users are null.
	 */
	private boolean switchTxToCallIfSelectionMatches(Call call, int[] users) {
		boolean result = false;
		Participant[] parts = call.getParticipants();
		if (parts != null) {
			int[] others = null;
			if (users != null) {
				others = Arrays.stream(parts).mapToInt(p -> p.userId).filter(u -> { if (u != config.userId) return true; else return false;
				}).sorted().toArray();
				int[] retain = Arrays.stream(users).filter(u -> { if (u != config.userId) return true; else return false;
				}).sorted().toArray();
				if (Arrays.equals(others, retain)) {
					Debug.debug0(8, "DRA: call matches selectedUsers => switching selectedCall to it.");
					selectedUsers = null;
					selectedCall = new RealRciCall(DispatchRciApp.this, call);
					call.setSelectedCallTx();
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Handles events for one core call. It plays floor tones, keeps deniedCallIndices and the
	 * multiselect set in step for its slot, and forwards each event to the server's notifier for
	 * that slot.
	 */
	private final class CallObserver implements Call.Observer {

		private RealRciCall rciCall;
		private int callIndex;
		private CallSessionNotifier remoteObserver;
		/**
		 * Cleared for incoming calls, so the first floor-taken tone is skipped; floorTaken sets it
		 * back to true.
		 */
		private boolean playNextFloorTaken = true;

		public CallObserver(RealRciCall rciCall, CallSessionNotifier remoteObserver) {
			this.rciCall = rciCall;
			this.callIndex = rciCall.getIndex();
			this.remoteObserver = remoteObserver;
		}

		public final void setPlayNextFloorTaken(boolean flag) {
			playNextFloorTaken = flag;
		}

		public final void stateChange(int state) {
			Debug.debug1(8, "CO: stateChange: ", CallState.getName(state));
			if (state == CallState.IDLE) {
				// An idle call slot lets ecm start an emergency that was waiting for one.
				ecm.activateAPendingEmergencyCall();
			}
			remoteObserver.notifyStateChange(state);
		}

		public final void update() {
			remoteObserver.notifyParticipantsUpdate();
		}

		/**
		 * Stops the alert, clears this slot's denied entry and removes the call before the
		 * notification and the tone decision.
		 */
		public final void ended(boolean byMe, int reason) {
			if (voice != null) {
				voice.playEndlessAlert(false);
			}

			removeIndexFromDeniedSet();
			rciCallManager.removeCall(rciCall);
			remoteObserver.notifyCallEnded(byMe, reason);
			DispatchRciApp.this.callEnded(byMe, reason);	
		}

		public final void dropped(int reason) {
			voice.playEndlessAlert(false);
			// CALL_DROPPED is in callEnded's call-lost group, so a drop plays the call-lost tone when
			// enabled.
			DispatchRciApp.this.callEnded(false, CallEndReason.CALL_DROPPED);
			rciCallManager.removeCall(rciCall);
			remoteObserver.notifyCallDropped(reason);
		}

		public final void location(int userId, LocationInfo l) {
			remoteObserver.notifyLocation(userId, l);
		}

		/**
		 * On deny or revoke, this slot leaves the multiselect set and is remembered, so the next
		 * press leaves it out.
		 */
		private void cleanupMultiSelectOnThisIndex() {
			if (voice != null) {
				voice.removeIndexFromMultiselect(callIndex);
			}
			deniedCallIndices.add(callIndex);
		}

		private void removeIndexFromDeniedSet() {
			deniedCallIndices.remove(callIndex);
		}

		/**
		 * Whenever any call's floor goes idle while an emergency is active, the floor is requested
		 * again on the emergency call's slot.
		 */
		public final void floorIdle() {
			removeIndexFromDeniedSet();
			if (config != null && config.defaultSoundProfile.playIdleTone.use) {
				voice.playFloorIdle(callIndex);
			}
			remoteObserver.notifyFloorIdle();
			Call ec = ecm.isEmergencyCallActive() ? main.getCallManager().getCall(ecm.getCallIndex()) : null;
			if (ec != null) {
				ec.floorRequest();
			}
		}

		public final void floorGrant(int userIndex) {
			removeIndexFromDeniedSet();
			if (config != null &&config.defaultSoundProfile.playGrantTone.use) {
				voice.playFloorGrant(callIndex);
			}
			remoteObserver.notifyFloorGrant(userIndex);
		}

		public final void floorDeny() {
			cleanupMultiSelectOnThisIndex();
			if (config != null && config.defaultSoundProfile.playDenyTone.use) {
				voice.playFloorDeny(callIndex);
			}
			remoteObserver.notifyFloorDeny();
		}

		/**
		 * A revoke also marks the emergency in ecm as no longer active.
		 */
		public final void floorRevoke() {
			cleanupMultiSelectOnThisIndex();
			if (config != null && config.defaultSoundProfile.playRevokeTone.use) {
				voice.playFloorRevoke(callIndex);
			}
			remoteObserver.notifyFloorRevoke();
			if (ecm.isEmergencyCallActive()) {
				ecm.setEmergencyCallActive(false);
			}
		}

		public final void floorTaken(Participant p, boolean emergency, String eventCreator, String eventUpdated) {
			if (config.defaultSoundProfile.playTakenTone.use && playNextFloorTaken) {
				voice.playFloorTaken(callIndex);
			}
			playNextFloorTaken = true; // Reset every time; we only want to discard on the initial one
			remoteObserver.notifyFloorTaken(p, emergency, eventCreator, eventUpdated);
		}

		public final void emergencyCall(boolean patching) {
			remoteObserver.notifyEmergencyCall(patching);
		}

		public final void emergencyCancel() {
			remoteObserver.notifyEmergencyCancel();
		}

		public final void emergencyError() {
			remoteObserver.notifyEmergencyError();
		}

		public final void playTones(int[] tones) {
			remoteObserver.notifyPlayTones(tones);
		}

		public final void voiceQualityReport(VoiceQualityTxReport r) {
			remoteObserver.notifyVoiceQualityTx(r);
		}

		public final void voiceQualityReport(VoiceQualityRxReport r) {
			remoteObserver.notifyVoiceQualityRx(r);
		}
	}

	private final ListManager.Observer lmObserver = new ListManager.Observer() {

		public void error(int errorCode, String message) {
			rcServer.getListManagerObserver().notifyError(errorCode, message);
		}

		public void result(int requestId) {
			rcServer.getListManagerObserver().notifyResult(requestId);
		}

		// The result code is not forwarded; the remote client gets only the request id and
		// entries.
		public void searchResults(int requestId, int result, ListManagementResponse.LmEntry[] entries) {
			rcServer.getListManagerObserver().notifySearchResults(requestId, entries);
		}
	};

	private final LocationManager.Observer locmObserver = new LocationManager.Observer() {

		public void error(int requestId, String message) {
			rcServer.getLocationManagerObserver().notifyError(requestId, message);
		}

		// Keys results by userId; for duplicate ids the later entry replaces the earlier one.
		public void results(NamedLocationInfo[] entries) {
			HashMap<Integer,NamedLocationInfo> map = new HashMap<Integer,NamedLocationInfo>(entries.length);
			for (NamedLocationInfo nli : entries) {
				map.put(nli.userId, nli);
			}
			rcServer.getLocationManagerObserver().notifyResults(map);
		}
	};

	/**
	 * Tells the remote client, writes the crash file with the error name and message, then exits.
	 * A later run's readyStateChange reports that file.
	 */
	private void doCoreCrash(int errCode, String errMsg) {
		if (rcServer != null) {
			rcServer.crash(true, "Crash in CoreThread" + ((errMsg != null) ? " with " + errMsg : ""));
		}

		try (FileOutputStream fos = new FileOutputStream(fileStorage.getCrashFile());
				OutputStreamWriter osw = new OutputStreamWriter(fos)) {
			osw.append("Thread: CoreThread\n");
			osw.append("Error: "+ErrorCode.getName(errCode)+"\n");
			osw.append("Exception: "+errMsg+"\n");
			osw.flush();
			osw.close();
		} catch (Exception ex) {
			Debug.debug0(1, "DRA: failed to write crash.txt");
		}

		Debug.debug0(8, "DRA: done writing crash file");
		doCrashDie();
	}

	private final DebugExceptionHandler.Observer crashObserver = new DebugExceptionHandler.Observer() {
		public void crash(Thread thread, Throwable t) {
			// on exception, attempt to flush log to file
			Debugger.getInstance().flush(true);
			// Logs are flushed first so that output written before the crash reaches disk; the
			// thread is named as id-name.
			String threadName = thread.threadId() + "-" + thread.getName();
			String errMsg = t.getMessage();
			String errStr = "Crash in " + threadName + " with " + errMsg;
			if (rcServer != null) {
				rcServer.crash(true, errStr);
			}

			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			t.printStackTrace(pw);
			String stack = sw.toString();

			try (FileOutputStream fos = new FileOutputStream(fileStorage.getCrashFile());
					OutputStreamWriter osw = new OutputStreamWriter(fos)) {
				osw.append("Thread: "+threadName+"\n");
				osw.append("Exception: "+errMsg+"\n");
				osw.append("Stack: "+stack+"\n");
				osw.flush();
				osw.close();
			} catch (Exception ex) {
				Debug.debug0(1, "DRA: failed to write crash.txt");
			}
			Debug.debug0(8, "DRA: done writing crash file");
			doCrashDie();
		}
	};

	/**
	 * The exit is queued with AsyncUtil.invokeLater and runs after a 200 ms pause, so the calling
	 * thread returns first; the process ends with status 1.
	 */
	private void doCrashDie() {
		AsyncUtil.invokeLater(new Runnable() {
			public void run() {
				// brief pause before exiting
				try {
					Thread.sleep(200);
				} catch (InterruptedException ex) {
					// do nothing
				}
				Debug.debug0(1, "DRA: exiting after crash");
				System.exit(1);
			}
		});
	}
}
