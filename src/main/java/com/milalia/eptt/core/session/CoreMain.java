/*
 * Builds every core module in the constructor, wires their listeners back into this class, and
 * starts one maximum-priority thread that drains an event queue. Most public Main methods only
 * wrap their arguments in an event and enqueue it, so config, lists, presence and session state
 * are changed inside event handlers. The inner listener classes turn module callbacks into calls
 * to setSessionState, setCallState and updateReadyState, and into observer notifications. A start,
 * provision-start or activate event brings up the lower layers and sets running. A stop event or a
 * fatal failure calls reset, which tears the modules down and reports STOPPED. Fields filled by
 * one listener, such as config, groupList and the presence arrays, are read by other listeners and
 * events, so the order in which callbacks arrive decides what the observer is sent.
 */
package com.milalia.eptt.core.session;

import com.milalia.eptt.core.api.Call;
import com.milalia.eptt.core.api.CallManager;
import com.milalia.eptt.core.api.ListManager;
import com.milalia.eptt.core.api.LocationManager;
import com.milalia.eptt.core.api.Main;
import com.milalia.eptt.core.api.MessageManager;
import com.milalia.eptt.core.call.CallManagerImpl;
import com.milalia.eptt.core.call.CallProcessor;
import com.milalia.eptt.core.call.CallSession2;
import com.milalia.eptt.core.common.CallManagerState;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.DepartmentList;
import com.milalia.eptt.core.common.DndState;
import com.milalia.eptt.core.common.ErrorCode;
import com.milalia.eptt.core.common.FeatureKey;
import com.milalia.eptt.core.common.FeatureKeyInt;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.ListManagementResponse;
import com.milalia.eptt.core.common.NetworkType;
import com.milalia.eptt.core.common.OauthAccessToken;
import com.milalia.eptt.core.common.PlatformInfo;
import com.milalia.eptt.core.common.Presence;
import com.milalia.eptt.core.common.ServiceStates;
import com.milalia.eptt.core.common.SessionState;
import com.milalia.eptt.core.common.SignalStrengthReport;
import com.milalia.eptt.core.config.ConfigUpdater;
import com.milalia.eptt.core.list.ListManagerImpl;
import com.milalia.eptt.core.listcache.ListCache;
import com.milalia.eptt.core.listsync.LinkManager;
import com.milalia.eptt.core.location.LocationManagerImpl;
import com.milalia.eptt.core.location.LocationReporter;
import com.milalia.eptt.core.messaging.MessageManagerImpl;
import com.milalia.eptt.core.platform.DB;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.EventQueue;
import com.milalia.eptt.core.platform.JsonParser;
import com.milalia.eptt.core.platform.Location;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.TcpSocket;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.core.platform.Voice;
import com.milalia.eptt.core.platform.VoicePrivacy;
import com.milalia.eptt.core.platform.VoiceRecorder;
import com.milalia.eptt.core.queue.EventQueueImpl;
import com.milalia.eptt.core.registration.IdleManager;
import com.milalia.eptt.core.registration.PrimaryManager;
import com.milalia.eptt.core.transaction.TransactionProcessor;
import com.milalia.eptt.core.transport.ActiveCallState;
import com.milalia.eptt.core.signaling.CallContext;
import com.milalia.eptt.core.signaling.SampleConfig;
import com.milalia.eptt.core.signaling.SignalingConnection;
import com.milalia.eptt.core.transport.TransactionEvent;
import com.milalia.eptt.core.signaling.TransactionQueue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

/**
 * Top level EPTT core class that has event queue / processing thread, creates other core modules,
 * and calls public methods on appropriate module.
 */
public final class CoreMain implements Main {

	/**
	 * Platform network. It gets a NetworkListener in the constructor, and it is asked for
	 * lower-layer status and network type before most state changes.
	 */
	final Network network;
	private final Util util;
	private final VoicePrivacy voicePrivacy;
	/**
	 * Platform location source set through registerLocation. It stays null until one is
	 * registered, so every location path checks it first.
	 */
	Location location = null;
	/**
	 * Kept here so that configFeatures can hand it to the call manager again whenever a new config
	 * turns client-side recording on or off.
	 */
	private VoiceRecorder voiceRecorder = null;

	/**
	 * Runs on its own thread. Public calls and network callbacks post events here, so their work
	 * runs one at a time on that thread.
	 */
	private final EventQueueImpl eventQueue;

	/**
	 * Connections 0 and 1. The primary manager and both transaction queues share them, and
	 * startLowerLayers hands them to the queues before anything registers.
	 */
	private final SignalingConnection primaryHandler;
	private final SignalingConnection secondaryHandler;
	private final CallContext callContext;
	/**
	 * ClientStateListener maps only this queue's BUSY and IDLE states to the UPDATE and IDLE
	 * session states. stpCManager is passed to the call manager, and both queues go online and
	 * offline together.
	 */
	private final TransactionQueue stpIManager;
	private final TransactionQueue stpCManager;
	private final PrimaryManager primaryManager;
	/**
	 * Held in a field so that GroupPresenceListener and ConfigListener can call onSessionReset
	 * directly to restart the session.
	 */
	private final SessionListener registrationListener = new SessionListener();
	private final IdleManager idleManager;
	private final LinkManager linkManager;
	private final CallManagerImpl callManager;
	private final ListCache listCache;
	private final ConfigUpdater configUpdater;
	private final ListManagerImpl listManager;
	private final LocationManagerImpl locationManager;
	private final MessageManagerImpl messageManager;
	private final DebugUploader debugUploader;
	private final LocationReporter locationUpdater;
	/**
	 * The transaction processor for registered traffic is paused until setSessionState or the
	 * authenticated path resumes it. pollingProcessor serves config updates and debug uploads, and
	 * it runs from construction onward.
	 */
	private final TransactionProcessor transactionProcessor;
	private final TransactionProcessor pollingProcessor;

	/**
	 * Main observer.
	 */
	Main.Observer observer = null;

	/**
	 * Global core session state.
	 */
	private int sessionState = 0;

	/** Session state before going offline. */
	private int lastSessionState = 0;

	/** Call session manager state. */
	private int callManagerState = 0;

	/**
	 * Supplies the device token for every config request. A start or provision event sets it, and
	 * so does onProvisionReceived. reset leaves it in place.
	 */
	private Configuration.ProvisionInfo provisionInfo = null;
	/**
	 * Null until a start event runs and null again after reset. Most handlers null-check it before
	 * reading feature keys.
	 */
	private Configuration config = null;
	private PlatformInfo platformInfo = null;
	private ServiceStates serviceStates = null;

	/**
	 * Last readiness sent to the observer. updateReadyState compares against it so that
	 * readyStateChange fires only when the value flips.
	 */
	private boolean ready = false;

	/**
	 * List syncer module version. It starts at the minimum of 5 that onModuleVersion accepts, and
	 * reset sets it back to 5.
	 */
	private int listSyncerVersion = 5;

	private ContactList contactList = null;
	/**
	 * Contact presence is kept apart from the contact list, so it can be applied whichever of the
	 * two arrives first. A version of -1 means no presence report has been received yet.
	 */
	private int[] contactPresence = null;
	private int contactListVersion = -1;
	/**
	 * True once the contact list has been forwarded to the observer. After that, a newly loaded
	 * list whose presence is missing or out of date is held back until presence arrives.
	 */
	private boolean contactListReceived = false;

	private GroupList groupList = null;
	private int[] groupPresence = null;
	private int groupListVersion = -1;
	private boolean groupListReceived = false;

	/**
	 * Zero means no zone is selected, and sanityCheckZones does nothing while it is zero or
	 * negative. reset does not clear it.
	 */
	private int selectedZoneId = 0;

	/**
	 * Keyed by group id. An entry is added once a member presence request has been sent, and it is
	 * removed when the member list is delivered or a failure is reported for that gid.
	 */
	private final HashMap<Integer, GroupMemberPresenceRequest> pendingGroupMemberRequests = new HashMap<>();

	/**
	 * running becomes true only after a start path succeeds. stopping is set by StopEvent and
	 * cleared by the start events and by reset.
	 */
	private boolean running = false;
	private boolean stopping;

	/** Messaging is enabled and a first time sync may be needed. */
	private boolean messagingPending = false;
	/**
	 * Set when messaging is turned on, when the session drops to UNREGISTERED, or when the session
	 * resets. The next transition to IDLE consumes it and fetches the initial message list once.
	 */
	private boolean messagingSyncNeeded = false;

	/**
	 * configRefetched limits the config refetch after a server certificate error to one per
	 * session. configErrorCount counts config failures since the last good config, and a third
	 * failure ends the session.
	 */
	private boolean configRefetched = false;
	private int configErrorCount = 0;

	/**
	 * Created lazily when the session enters PROVISION and scheduled for 60000 ms. It is cancelled
	 * and nulled on IDLE, on USER_AUTHENTICATION and in reset.
	 */
	ProvisionTimer provisionTimer = null;

	public CoreMain(
			DB db,
			Network network,
			Util utility,
			Voice voice,
			VoicePrivacy vp,
			JsonParser jsonParser) {

		this.network = network;
		this.network.registerListener(new NetworkListener());

		util = utility;
		voicePrivacy = vp;

		// The queue's observer maps queue errors and processing delays to observer errors.
		eventQueue = new EventQueueImpl(utility, false);
		eventQueue.registerObserver(new EventQueueObserver());

		// The named thread drains the queue for the life of this object. Events posted by public
		// methods and listeners run on it in order.
		final Thread eventQueueProc = new Thread(eventQueue, "EpttCore");
		eventQueueProc.setPriority(Thread.MAX_PRIORITY);
		eventQueueProc.start();

		// Primary connection
		primaryHandler = new SignalingConnection(0, eventQueue, network, utility, vp);

		// Secondary connection
		secondaryHandler = new SignalingConnection(1, eventQueue, network, utility, vp);

		// Call Context
		callContext = new CallContext(network, utility, vp, voice);
		callContext.setVocoderFormat(voice.getVocoderFormat());

		//
		// STP-I
		//
		stpIManager = new TransactionQueue(network, utility);
		// Each queue gets its own listener that holds that queue, because onStateChanged acts only
		// for stpIManager while onRegistrationRequired acts for both.
		stpIManager.setListener(new ClientStateListener(stpIManager));
		stpIManager.setLogTag("STP-I");

		//
		// STP-C
		//
		stpCManager = new TransactionQueue(network, utility);
		stpCManager.setListener(new ClientStateListener(stpCManager));
		stpCManager.setLogTag("STP-C");

		// Primary Manager
		primaryManager = new PrimaryManager(util, network, eventQueue, callContext, vp, primaryHandler, secondaryHandler);
		// The shared registrationListener instance is used here, so a restart requested from
		// elsewhere goes through the same handler as the primary manager's callbacks.
		primaryManager.setListener(registrationListener);

		// Idle Manager
		idleManager = new IdleManager(util, network, callContext, stpIManager);
		idleManager.setListener(new GroupPresenceListener());

		// Link Manager
		linkManager = new LinkManager(util, callContext, stpIManager);
		linkManager.setListener(new IdleStateListener());

		// Processor for config updates and debug uploads
		pollingProcessor = new TransactionProcessor(eventQueue, network, utility, vp);
		pollingProcessor.setCallback(new ServiceErrorListener());
		// Resumed at once, so config fetches and debug uploads work before any registration and
		// even after reset pauses the main processor.
		pollingProcessor.resumeProcessing();

		// Config Updater
		configUpdater = new ConfigUpdater(voicePrivacy, jsonParser, pollingProcessor);
		configUpdater.setListener(new ConfigListener());

		// Debug uploader
		debugUploader = new DebugUploader(pollingProcessor);
		debugUploader.setListener(new StateMachineErrorListener());

		// Transaction Processor, paused until the session is registered
		transactionProcessor = new TransactionProcessor(eventQueue, network, utility, vp);
		transactionProcessor.setCallback(new TransactionErrorListener());
		// Paused now. setSessionState and the authenticated branch of SessionListener resume it
		// only while the session is registered and the network is up.
		transactionProcessor.pauseProcessing();

		// The list cache, list manager, location manager and message manager all get
		// transactionProcessor, whose pause and resume this class controls.
		listCache = new ListCache(eventQueue, db, network, vp, jsonParser, transactionProcessor);
		listCache.addListener(new ListCacheListener());

		// Call Manager
		callManager = new CallManagerImpl(
				eventQueue,
				util,
				network,
				voice,
				callContext,
				vp,
				listCache,
				stpCManager);
		callManager.setListener(new CallListener());

		// List Manager
		listManager = new ListManagerImpl(
				eventQueue,
				network,
				jsonParser,
				vp,
				transactionProcessor,
				utility);
		listManager.setListener(new ListManagerListener());

		// Location Manager
		locationManager = new LocationManagerImpl(
				eventQueue,
				network,
				jsonParser,
				vp,
				transactionProcessor);

		// Location Updater
		locationUpdater = new LocationReporter(utility);
		locationUpdater.setListener(new LocationUpdateListener());

		messageManager = new MessageManagerImpl(
				eventQueue,
				network,
				jsonParser,
				vp, transactionProcessor, listCache);
	}


	//
	// Interface: Main
	//

	@Override
	public final void registerObserver(Main.Observer obs) {
		observer = obs;
	}

	@Override
	public final void registerLocation(final Location loc) {
		// Runs on the queue thread so that it does not race config and call-state changes made by
		// other events.
		eventQueue.enqueue(new EventQueue.Event() {
			@Override
			public final void process() {
				// Registering the same object again does nothing. A new object, or null, is pushed
				// to the idle, primary and call modules and to the location reporter.
				if (location != loc) {
					Debug.debug1(8, "CM: register location: null? ", (loc==null)?"Yes":"No");
					CoreMain.this.location = loc;
					updateLocationRegistration();
					configLocationUpdater();
					if (loc != null) {
						// Not in a call and location needed while idle
						if (callManagerState == 0 && config != null && config.featureKeys[FeatureKey.FK_REPORT_LOCATION_IDLE_PERIODIC]) {
							idleManager.startLocationUpdate();
							return;
						}
						// In a call and call location requested
						if (callManager.isInCall() && config != null && config.featureKeys[FeatureKey.FK_REPORT_LOCATION_CALL]) {
							loc.updateCurrentLocation();
						}
					}
				}
			}
		});
	}

	@Override
	public final void registerVoiceRecorder(final VoiceRecorder recorder) {
		eventQueue.enqueue(new EventQueue.Event() {
			@Override
			public final void process() {
				// The recorder is always stored, so that a later configFeatures can apply it once
				// client-side recording is enabled.
				voiceRecorder = recorder;
				// A null recorder always passes through, so removal takes effect even without
				// config. A non-null recorder reaches the call manager only when
				// FK_CLIENT_SIDE_RECORDING is above 0.
				if (recorder == null || (config != null && config.featureKeyInts[FeatureKeyInt.FK_CLIENT_SIDE_RECORDING] > 0)) {
					callManager.setVoiceRecorder(recorder);
				}
			}
		});
	}

	@Override
	public final boolean start(
			Configuration initConfig,
			PlatformInfo initPlatformInfo,
			ServiceStates initServiceStates,
			Configuration.ProvisionInfo initProvisionInfo) {
		// Returns false and queues nothing unless an observer is registered and all four arguments
		// are non-null. A true result means only that StartEvent was queued. Its outcome arrives
		// later through observer errors and state changes.
		if (observer != null
				&& initConfig != null
				&& initPlatformInfo != null
				&& initServiceStates != null
				&& initProvisionInfo != null) {
			eventQueue.enqueue(new StartEvent(initConfig, initPlatformInfo, initServiceStates, initProvisionInfo));
			return true;
		}
		return false;
	}

	/**
	 * Start with a provision config.
	 */
	@Override
	public final boolean startWithProvisionConfig(
			final Configuration.ProvisionInfo pinfo,
			final PlatformInfo platformInfo,
			final ServiceStates serviceStates) {
		// Same contract as start: true means StartProvisionEvent was queued, and any failure is
		// reported later through the observer.
		if (observer != null
				&& pinfo != null
				&& platformInfo != null
				&& serviceStates != null) {
			eventQueue.enqueue(new StartProvisionEvent(pinfo, platformInfo, serviceStates));
			return true;
		}
		return false;
	}

	@Override
	public final void stop(boolean logoff) {
		// With logoff true, the event first tries a server logoff and leaves the final reset to
		// the STOPPED callback. Otherwise it resets at once.
		eventQueue.enqueue(new StopEvent(logoff));
	}

	@Override
	public final boolean provisionActivate(
			String activationCode,
			PlatformInfo platformInfo,
			ServiceStates serviceStates) {
		Debug.debug1(32, "CM: provisionActivate: ", Debug.beSensitive(activationCode));
		if (observer != null
				&& platformInfo != null
				&& serviceStates != null
				&& activationCode != null) {
			// url and domain stay null, so ActivateEvent picks the provisioning URL from the
			// activation code prefix, or falls back to its default.
			eventQueue.enqueue(new ActivateEvent(null, null, activationCode, platformInfo, serviceStates));
			return true;
		}
		return false;
	}

	@Override
	public final boolean provisionActivate(
			String url,
			String activationCode,
			PlatformInfo platformInfo,
			ServiceStates serviceStates) {
		Debug.debug1(32, "CM: provisionActivate: ", Debug.beSensitive(activationCode));
		if (observer != null
				&& platformInfo != null
				&& serviceStates != null
				&& activationCode != null) {
			// A url given here is used only when the activation code matches none of the known
			// prefixes, because a matching prefix overwrites it.
			eventQueue.enqueue(new ActivateEvent(url, null, activationCode, platformInfo, serviceStates));
			return true;
		}
		return false;
	}

	@Override
	public final boolean provisionActivate(
			String url,
			String domain,
			String activationCode,
			PlatformInfo platformInfo,
			ServiceStates serviceStates) {
		Debug.debug1(32, "CM: provisionActivate: ", Debug.beSensitive(activationCode));
		if (observer != null
				&& platformInfo != null
				&& serviceStates != null
				&& activationCode != null) {
			// The domain is read only for activation codes that start with "1lp", and it replaces
			// that branch's default domain.
			eventQueue.enqueue(new ActivateEvent(url, domain, activationCode, platformInfo, serviceStates));
			return true;
		}
		return false;
	}

	@Override
	public final boolean isRunning() {
		// Also true when the queue reports a startup event, which covers the time between start()
		// returning and StartEvent running.
		return (running || eventQueue.hasStartupEvent());
	}

	@Override
	public final boolean isVoicePrivacy() {
		return callContext.isVoicePrivacy();
	}

	@Override
	public final CallManager getCallManager() {
		return callManager;
	}

	@Override
	public final ListManager getListManager() {
		return listManager;
	}

	@Override
	public final LocationManager getLocationManager() {
		return locationManager;
	}

	@Override
	public final MessageManager getMessageManager() {
		return messageManager;
	}

	/**
	 * Get a list of debug attributes.
	 *
	 * @return map containing attributes in key/value format.
	 */
	@Override
	public final LinkedHashMap getDebugInfo() {

		// Runs on the caller's thread and reads module state directly, not through the queue.
		LinkedHashMap aggregateMap = new LinkedHashMap(64);

		// Create own core info map
		LinkedHashMap ts_map = new LinkedHashMap(2);
		ts_map.put("CoreMain", null);
		ts_map.put("State", SessionState.getName(sessionState));
		// The core's own entries go in first and each subsystem follows in a fixed order. A later
		// map that repeats a key replaces the value but keeps the key's first position, because
		// LinkedHashMap keeps insertion order on overwrite.
		aggregateMap.putAll(ts_map);

		// Add in subsystem info
		aggregateMap.putAll(primaryManager.getDebugInfo());
		aggregateMap.putAll(linkManager.getDebugInfo());
		aggregateMap.putAll(listCache.getDebugInfo());
		aggregateMap.putAll(callContext.getDebugInfo());
		aggregateMap.putAll(transactionProcessor.getDebugInfo());
		aggregateMap.putAll(eventQueue.getDebugInfo());

		return aggregateMap;
	}

	@Override
	public final int getSessionState() {
		return sessionState;
	}

	@Override
	public final boolean isReady() {
		// Recomputes readiness on the caller's thread, so this query can itself fire
		// readyStateChange on the observer.
		return updateReadyState();
	}

	@Override
	public final void forceRegister() {
		eventQueue.enqueue(new ForceRegisterEvent());
	}

	@Override
	public final void updateServiceStates() {
		eventQueue.enqueue(new UpdateServiceStatesEvent());
	}

	/**
	 * Set an entry to be DND
	 *
	 * @param dndState entry and state to set.
	 */
	@Override
	public final void setEntryDnd(DndState dndState) {
		eventQueue.enqueue(new SetDndEvent(dndState));
	}

	@Override
	public final void updatePresence() {
		eventQueue.enqueue(new UpdatePresenceEvent());
	}

	@Override
	public final void getGroupMemberPresence(GroupList.Entry subList) {
		eventQueue.enqueue(new GetGroupMemberPresenceEvent(subList));
	}

	@Override
	public final void emailSupport(byte[] subscribeMsg) {
		// A null server URL keeps the upload URL that configFeatures or ActivateEvent already set.
		eventQueue.enqueue(new EmailSupportEvent(null, subscribeMsg));
	}

	@Override
	public final void emailSupport(String subject, byte[] subscribeMsg) {
		// The callers hand a subject (Main's contract), not the upload URL, which the
		// configuration sets.
		eventQueue.enqueue(new EmailSupportEvent(null, subscribeMsg));
	}

	@Override
	public final void setGrantCode(String grantCode, Hashtable params, Hashtable headers) {
		eventQueue.enqueue(new SetGrantCodeEvent(grantCode, params, headers));
	}

	@Override
	public final void setAccessToken(String accessToken, Hashtable params, Hashtable headers) {
		eventQueue.enqueue(new SetAccessTokenEvent(accessToken, params, headers));
	}

	@Override
	public final String getVersion() {
		return "3.9.0.3679";
	}

	@Override
	public final void kickTransactionProcessor() {
		// Called directly, not queued, so the retry starts from the caller's thread.
		transactionProcessor.retryNow();
	}

	@Override
	public final void reportSocketConnectTime(boolean isSecondaryServer) {
		primaryManager.reportSocketConnectTime(isSecondaryServer);
	}

	@Override
	public final void sendPing() {
		idleManager.sendPing();
	}

	@Override
	public final Network.IpAddress getPrimaryIpAddress() {
		// Reads the primary connection as it is now. The value changes when the primary manager
		// swaps connections.
		return primaryManager.getPrimary().getIpAddress();
	}

	@Override
	public final int getProtocolVersion() {
		return callContext.getProtocolVersion();
	}

	@Override
	public final void clearListFetchFailures() {
		eventQueue.enqueue(new EventQueue.Event() {
			@Override
			public final void process() {
				listCache.clearListFetchFailures();
			}
		});
	}

	@Override
	public final int getLifetime() {
		return primaryManager.getLifetime();
	}

	@Override
	public final void setSelectedZone(final int id) {
		eventQueue.enqueue(new EventQueue.Event() {
			@Override
			public final void process() {
				// All preconditions are checked on the queue thread. If any of them fails, the
				// caller gets NETWORK_OFFLINE whatever the actual cause, and the detail goes only
				// to the debug log.
				if (running && !stopping && config != null && listManager != null
						&& groupList != null && groupList.departmentList != null
						&& network.isLowerLayerUp(false) && updateReadyState()) {
					Debug.debug0(2, "CM: setSelectedZone FK_ZONES=" + config.featureKeys[FeatureKey.FK_ZONES]
							+ " FK_ZONES_AUTO_BLOCK=" + config.featureKeys[FeatureKey.FK_ZONES_AUTO_BLOCK]);
					// Zones turned off in config is reported separately as OPERATION_NOT_ALLOWED,
					// before the department id is looked up.
					if (!config.featureKeys[FeatureKey.FK_ZONES]) {
						observer.error(ErrorCode.OPERATION_NOT_ALLOWED, "setSelectedZone");
						return;
					}
					Debug.debug1(64, "CM: setSelectedZone id=", id);
					DepartmentList.Department department = groupList.departmentList.getDepartment(id);
					if (department == null) {
						Debug.debug2(2, "CM: Department=", id, " not found");
						observer.error(ErrorCode.INVALID_PARAMETER, "setSelectedZone");
						return;
					}
					// dIdChange is true only for a new zone id, and only then may groups in the
					// selected zone be unblocked. Selecting the same zone again only blocks groups
					// outside it that were left unblocked.
					boolean dIdChange = selectedZoneId != id;
					selectedZoneId = id;
					sanityCheckZones(dIdChange);
					return;
				}
				Debug.debug0(2, "CM: Cannot setSelectedZone when not running, stopping, no config, no list manager, no group list,"
						+ " or no department list");
				// This log line calls updateReadyState again, so a failed request can still send a
				// readiness change to the observer.
				Debug.debug0(2, "CM: setSelectedZone running=" + running
						+ " deviceStopping=" + stopping
						+ " config=" + config
						+ " lm=" + listManager
						+ " groupList=" + groupList
						+ " groupList.departmentList=" + (groupList != null && groupList.departmentList != null)
						+ " isLowerLayerUp=" + network.isLowerLayerUp(false)
						+ " readyStateCheck=" + updateReadyState());
				observer.error(ErrorCode.NETWORK_OFFLINE, "setSelectedZone");
			}
		});
	}

	/**
	 * Puts the core back to a stopped, unconfigured state. It drops config, lists and presence,
	 * disables the feature managers, and stops every session module and the list cache. It keeps
	 * only the debug upload job in the polling processor and type 2 jobs in the paused main
	 * processor. provisionInfo, location, the recorder and the selected zone survive.
	 */
	final void reset() {
		messagingPending = false;
		messagingSyncNeeded = false;
		cancelProvisionTimer();
		listManager.setReady(false);
		locationManager.setEnabled(false);
		locationUpdater.setEnabled(false);
		messageManager.setReady(false);
		configRefetched = false;
		configErrorCount = 0;
		config = null;
		serviceStates = null;
		contactList = null;
		contactPresence = null;
		contactListVersion = -1;
		contactListReceived = false;
		groupList = null;
		groupPresence = null;
		groupListVersion = -1;
		groupListReceived = false;
		pendingGroupMemberRequests.clear();
		// Pending debug uploads survive a reset, so a support upload queued just before a failure
		// is still sent.
		pollingProcessor.retainTransactions(new int[]{DebugUploader.UPLOAD_TRANSACTION});
		transactionProcessor.pauseProcessing();
		transactionProcessor.retainTransactions(new int[]{2});
		listCache.stop();
		stopModules();
		if (voicePrivacy != null) {
			voicePrivacy.reset();
		}

		if (sessionState == SessionState.PROVISION) {
			sessionState = SessionState.UNREGISTERED;
		}

		// Discards every event still waiting, so requests queued before the reset do not run
		// against the cleared state.
		eventQueue.clearQueue(true);
		// Back to the minimum list syncer version, until the next onModuleVersion report for index
		// 0.
		listSyncerVersion = 5;

		// Both flags are cleared before the final state change. This makes setSessionState(STOPPED) take
		// its not-running path, which always notifies the observer.
		stopping = false;
		// running is already false here, so the STOPPED change goes through setSessionState's
		// not-running branch. That branch always notifies the observer, even when the state was
		// STOPPED before.
		running = false;

		setSessionState(SessionState.STOPPED);
	}

	/**
	 * Start maintenance modules.
	 * @return True if lower layers started successfully
	 */
	private boolean startLowerLayers(boolean registerImmediate) {
		// The connections are handed to both queues before any module starts, so they already have
		// them once registration begins.
		stpIManager.setConnections(primaryHandler, secondaryHandler);
		stpCManager.setConnections(primaryHandler, secondaryHandler);

		// The link manager must start first and the call manager second. The first one to fail
		// ends startup with false, and callers report that as a startup or fatal error.
		if (!linkManager.start()) {
			return false;
		}

		if (!callManager.start()) {
			return false;
		}

		Debug.debug0(8, "IP: start");

		// With false, the primary manager is not started and nothing registers. Provisioning and
		// activation use this, and registration follows once a user config arrives, through
		// onSessionReset and startLowerLayers(true).
		if (registerImmediate) {
			return primaryManager.start(config, platformInfo, serviceStates);
		}

		return true;
	}

	/**
	 * Stop maintenance modules that track EPTT registration/session
	 */
	private void stopModules() {
		// Stops only the session modules and queues. The list cache, both transaction processors
		// and voice privacy are left to reset or onSessionReset.
		callManager.stop();
		linkManager.stop();
		idleManager.stop();
		primaryManager.stop();
		stpIManager.stop();
		stpCManager.stop();
	}

	//
	// Private core manager states and methods
	//

	enum PresenceSyncResult {
		Success,
		ListNull,
		PresenceNull,
		ListPresenceVersionMismatch
	}

	/**
	 * Presence values are applied by list position: value i goes to entry i. Entries past the end
	 * of the presence array keep the presence they had. A presence index with no entry is only
	 * logged.
	 */
	private PresenceSyncResult applyContactPresence() {
		if (contactList == null) {
			Debug.debug0(2, "CM: Contact List null");
			return PresenceSyncResult.ListNull;
		}
		if (contactPresence == null) {
			Debug.debug0(2, "CM: Contact presence null");
			return PresenceSyncResult.PresenceNull;
		}
		// Presence for another list version can't be applied, so drop it.
		if (contactList.version > 0
			&& contactListVersion > 0
			&& contactList.version != contactListVersion) {
			Debug.debug3(
				2,
				"CM: Drop contactPresence because ",
				contactList.version,
				" != ",
				contactListVersion);
			contactPresence = null;
			return PresenceSyncResult.ListPresenceVersionMismatch;
		}
		for (int i = 0; i < contactPresence.length; ++i) {
			ContactList.Entry entry = contactList.getEntry(i);
			if (entry == null) {
				Debug.debug1(2, "CM: ContactList presence mismatch at index ", i);
			} else {
				entry.presence = contactPresence[i];
				Debug.debug5(96,
					"CM: ContactPresence: ", i, ": ", entry.username,
					"=", Presence.getName(entry.presence));
			}
		}
		return PresenceSyncResult.Success;
	}

	/**
	 * Check only one group is UNBLOCKED when single channel isolation is enabled.
	 */
	private void sanityCheckSingleChannelIsolation() {
		// Relies on groupList being set. Both callers make sure of that, either by loading the
		// list first or by checking it for null.
		if (!updateReadyState()
				|| !isSingleChannelIsolation()
				|| listManager == null) {
			return;
		}

		final CallManagerImpl.SelectedTx selectedTx = callManager.getSelectedTx();
		int selected_gid = 0;
		// Only a selected TX of type 1 is taken as a group id. For any other type selected_gid
		// stays 0, so every unblocked group gets blocked.
		if (selectedTx != null && selectedTx.type == 1) {
			selected_gid = selectedTx.id;
		}
		Debug.debug1(64, "CM: sanityCheckSingleChannelIsolation selectedTx=", selected_gid);

		// Check every group and adjust block value
		GroupList.GroupListIterator gli = groupList.iterator();
		final ArrayList<Integer> blocking_gids = new ArrayList<>();
		final ArrayList<Integer> blocking_uids = new ArrayList<>();
		while (gli.hasNext()) {
			GroupList.Entry thisEntry = gli.next();
			// Isolation needs every group but one to be blockable, so a group the server marked
			// non-blockable is made blockable here.
			if (!thisEntry.blockable) {
				Debug.debug1(64, "CM: single channel isolation. Non-blockable gid=", thisEntry.id);
				thisEntry.blockable = true;
			}
			// The local blocked flag is set before the server request, so views read from this
			// list already show the group as blocked. Example: groups 10, 11 and 12 unblocked with
			// 11 selected blocks 10 and 12.
			if (!thisEntry.blocked && thisEntry.id != selected_gid) {
				Debug.debug3(8, "CM: single channel isolation. TX=", selected_gid, ". Block gid=", thisEntry.id);
				thisEntry.blocked = true;
				// Type 6 groups with a user id are blocked by uid
				if (thisEntry.groupType != 6 || thisEntry.uid <= 0) {
					blocking_gids.add(thisEntry.id);
				} else {
					blocking_uids.add(thisEntry.uid);
				}
			}
		}

		if (!blocking_gids.isEmpty()) {
			final int[] ids = blocking_gids.stream().mapToInt(Integer::intValue).toArray();
			// The first argument is true for gid lists and false for uid lists, and the third
			// argument true means block, the same as in sanityCheckZones.
			listManager.setEntriesDnd(true, ids, true);
		}
		if (!blocking_uids.isEmpty()) {
			final int[] ids = blocking_uids.stream().mapToInt(Integer::intValue).toArray();
			listManager.setEntriesDnd(false, ids, true);
		}

		// If selectedTx is blocked, unblock it
		GroupList.Entry entry = groupList.getEntryByGid(selected_gid);
		if (entry != null && entry.blocked) {
			Debug.debug2(8, "CM: single channel isolation. selectedTx=", selected_gid, " blocked. Unblock it.");
			setEntryDnd(new DndState(entry, false));
		}
	}

	/**
	 * Acts only when a zone is selected, the core is ready, both zone keys are on, and a list
	 * manager and department list exist.
	 */
	private void sanityCheckZones(final boolean dIdChange) {
		if (selectedZoneId <= 0 || !updateReadyState() || !useZones(true) || listManager == null
				|| groupList == null || groupList.departmentList == null) {
			return;
		}

		// Check every group and adjust block value
		GroupList.GroupListIterator gli = groupList.iterator();
		final ArrayList<Integer> blocking_gids = new ArrayList<>();
		final ArrayList<Integer> unblocking_gids = new ArrayList<>();
		final ArrayList<Integer> blocking_uids = new ArrayList<>();
		final ArrayList<Integer> unblocking_uids = new ArrayList<>();
		// Each group falls into one of three cases. Non-blockable groups are left alone. An
		// unblocked group outside the zone is blocked. A blocked group inside the zone is
		// unblocked only when dIdChange is true. Example: zone 3 blocks group dId 2, and unblocks
		// group dId 3 only after a zone switch.
		while (gli.hasNext()) {
			GroupList.Entry thisEntry = gli.next();
			if (!thisEntry.blockable) {
				Debug.debug1(64, "CM: sanityCheckZones. Non-blockable gid=", thisEntry.id);
			} else if (!thisEntry.blocked && thisEntry.dId != selectedZoneId) {
				Debug.debug1(64, "CM: sanityCheckZones. Block gid=", thisEntry.id);
				thisEntry.blocked = true;
				if (thisEntry.groupType != 6 || thisEntry.uid <= 0) {
					blocking_gids.add(thisEntry.id);
				} else {
					blocking_uids.add(thisEntry.uid);
				}
			} else if (dIdChange && thisEntry.blocked && thisEntry.dId == selectedZoneId) {
				Debug.debug1(64, "CM: sanityCheckZones. Unblock gid=", thisEntry.id);
				thisEntry.blocked = false;
				if (thisEntry.groupType != 6 || thisEntry.uid <= 0) {
					unblocking_gids.add(thisEntry.id);
				} else {
					unblocking_uids.add(thisEntry.uid);
				}
			}
		}

		// End cause depends on the protocol version
		int cause = callContext.getProtocolVersion() >= 14 ? 28 : 2;
		if (!blocking_gids.isEmpty()) {
			final int[] ids = blocking_gids.stream().mapToInt(Integer::intValue).toArray();
			listManager.setEntriesDnd(true, ids, true);
			// Calls are ended only for newly blocked groups and users, found by gid or by uid.
			// Unblocking changes no calls.
			for (final int id : ids) {
				// End any call on a newly blocked group
				final Call call = callManager.findGroupCall(id);
				if (call != null) {
					call.endCall(cause);
				}
			}
		}
		if (!blocking_uids.isEmpty()) {
			final int[] ids = blocking_uids.stream().mapToInt(Integer::intValue).toArray();
			listManager.setEntriesDnd(false, ids, true);
			for (final int id : ids) {
				final Call call = callManager.findUserCall(id);
				if (call != null) {
					call.endCall(cause);
				}
			}
		}
		if (!unblocking_gids.isEmpty()) {
			final int[] ids = unblocking_gids.stream().mapToInt(Integer::intValue).toArray();
			listManager.setEntriesDnd(true, ids, false);
		}
		if (!unblocking_uids.isEmpty()) {
			final int[] ids = unblocking_uids.stream().mapToInt(Integer::intValue).toArray();
			listManager.setEntriesDnd(false, ids, false);
		}
	}

	private boolean isSingleChannelIsolation() {
		if (config != null && config.featureKeys[FeatureKey.FK_SINGLE_CHANNEL_ISOLATION]) {
			return true;
		}
		return false;
	}

	/**
	 * See if server will use zones on this interface.
	 * @param checkAutoBlock if true, will check for auto blocking of other zones.
	 * @return true if supports zones
	 */
	@Override
	public final boolean useZones(boolean checkAutoBlock) {
		// With checkAutoBlock false only FK_ZONES is checked. With true, FK_ZONES_AUTO_BLOCK is
		// required as well.
		if (config != null && config.featureKeys[FeatureKey.FK_ZONES]
				&& (!checkAutoBlock || config.featureKeys[FeatureKey.FK_ZONES_AUTO_BLOCK])) {
			return true;
		}
		return false;
	}

	/**
	 * Unlike contact presence, group presence is applied by server index through
	 * getEntryByServerIndex, not by list position.
	 */
	private PresenceSyncResult applyGroupPresence() {
		if (groupList == null) {
			Debug.debug0(2, "CM: Group List null");
			return PresenceSyncResult.ListNull;
		}
		if (groupPresence == null) {
			Debug.debug0(2, "CM: Group presence null");
			return PresenceSyncResult.PresenceNull;
		}
		if (groupList.version > 0 && groupListVersion > 0 && groupList.version != groupListVersion) {
			Debug.debug3(2, "CM: Drop groupPresence because ", groupList.version, " != ", groupListVersion);
			groupPresence = null;
			return PresenceSyncResult.ListPresenceVersionMismatch;
		}
		// Only the shorter of the two lengths is applied. Example: 5 list entries and 3 presence
		// values update server indexes 0 to 2 and leave the other two unchanged. Extra presence
		// values are ignored.
		int count = groupList.entries.length;
		if (groupPresence.length != count) {
			Debug.debug3(2, "CM: mismatch between group list entries array and group presence array, ",
					count, "!=", groupPresence.length);
			if (count > groupPresence.length) {
				count = groupPresence.length;
			}
		}
		for (int i = 0; i < count; ++i) {
			GroupList.Entry entry = groupList.getEntryByServerIndex(i);
			if (entry == null) {
				Debug.debug1(2, "CM: GroupList.Entry null at presence index ", i);
			} else {
				entry.presence = groupPresence[i];
				Debug.debug5(96,
						"CM: GroupPresence: ", i, ": ", entry.name,
						"=", Presence.getName(entry.presence));
			}
		}
		return PresenceSyncResult.Success;
	}

	private static boolean applyGroupMemberPresence(GroupMemberList gmlist, int[] presence) {
		// Member presence is applied by list position. The caller has already checked that the
		// member list version matches the reported version.
		for (int i = 0; i < presence.length; ++i) {
			GroupMemberList.Entry thisEntry = gmlist.getEntry(i);
			if (thisEntry == null) {
				Debug.debug1(2, "CM: OtherList presence mismatch at index ", i);
			} else {
				thisEntry.presence = presence[i];
				Debug.debug5(32,
						"CM: GroupMemberPresence: ", i, ": ", thisEntry.username,
						"=", Presence.getName(thisEntry.presence));
			}
		}
		return true;
	}

	private void idleNetworkFailure(boolean reason) {
		Debug.debug5(2,
				"CM: idleNetworkFailure: ss=", SessionState.getName(sessionState),
				", cms=", CallManagerState.getName(callManagerState),
				": ", String.valueOf(reason));
		// The failure is only logged, and readiness is recomputed from the primary connection. The
		// reason flag changes nothing else.
		updateReadyState();
	}

	/**
	 * The single place where sessionState changes. The steps run in this order: the running gate,
	 * the no-change case, gating of the transaction processor, handling of offline states, rules
	 * per target state, and finally the observer notification and a readiness recompute. Several
	 * early returns skip the notification.
	 */
	private void setSessionState(int nextState) {
		Debug.debug7(4,
				"CM: SessionStateChange: ", SessionState.getName(sessionState),
				"->", SessionState.getName(nextState),
				", running: ", String.valueOf(running),
				", stopping: ", String.valueOf(stopping));
		// Before start or after reset, only STOPPED is accepted, and it is always reported, even
		// when unchanged.
		if (!running) {
			if (nextState == SessionState.STOPPED) {
				sessionState = nextState;
				observer.sessionStateChange(sessionState);
				return;
			}
			Debug.debug0(1, "CM: Core not running. Cannot change states.");
			return;
		}

		// A repeated UNREGISTERED or STOPPED is reported again. Other repeats only recompute
		// readiness.
		if (nextState == sessionState) {
			if (sessionState == SessionState.UNREGISTERED || sessionState == SessionState.STOPPED) {
				observer.sessionStateChange(sessionState);
			}
			Debug.debug0(2, "CM.setState: newState == state");
			updateReadyState();
			return;
		}

		PrimaryManager.PrimaryState psc = primaryManager.getState();
		TransactionQueue.QueueState tsc = stpIManager.getState();
		LinkManager.LinkState lsc = linkManager.getState();

		final boolean lowerLayerUp = network.isLowerLayerUp(false);

		// Run the transaction processor only while registered with the network up
		int transactionProcessorState = transactionProcessor.getState();
		// Relies on the numeric order of the SessionState constants: any target from IDLE up to
		// but not including CONFIG_UPDATE counts as registered. The processor is resumed only from
		// its states 2 or 3.
		if (lowerLayerUp && nextState >= SessionState.IDLE && nextState < SessionState.CONFIG_UPDATE) {
			if (transactionProcessorState == 2
					|| transactionProcessorState == 3) {
				transactionProcessor.resumeProcessing();
			}
			if (nextState == SessionState.IDLE) {

				// The first-time message sync runs at most once per flag setting, when IDLE is
				// requested and messaging is on.
				if (messageManager != null && messagingPending && messagingSyncNeeded) {
					Debug.debug0(8, "CM: do first time mesg sync");
					messagingSyncNeeded = false;
					messageManager.fetchInitialMessageList();
				}

				if (locationUpdater != null) {
					locationUpdater.onSessionIdle();
				}
			}
		} else if (!lowerLayerUp || nextState == SessionState.UNREGISTERED) {
			transactionProcessor.pauseProcessing();
		}

		// Offline states
		if (sessionState == SessionState.NETWORK_OFFLINE
				|| sessionState == SessionState.NETWORK_OFFLINE_VOICECALL
				|| sessionState == SessionState.NETWORK_OFFLINE_RADIO_OFF) {
			Debug.debug3(2, "CM.setState: offline: lowerLayerUp: ",
				String.valueOf(lowerLayerUp),
				", ", SessionState.getName(lastSessionState));
			// While offline with the network still down, a non-offline target is only remembered
			// in lastSessionState. The state stays offline and the observer is not told.
			if (nextState != SessionState.STOPPED
					&& nextState != SessionState.NETWORK_OFFLINE
					&& nextState != SessionState.NETWORK_OFFLINE_VOICECALL
					&& nextState != SessionState.NETWORK_OFFLINE_RADIO_OFF
					&& !lowerLayerUp) {
				// Remember the state to restore once back online
				lastSessionState = nextState;
				updateReadyState();
				return;
			}

			// Once the network is up, a non-offline target replaces the remembered state, unless
			// lastSessionState is 1. An offline target is swapped for the remembered state
			// instead. Example: offline after IDLE, then LowerLayerUpEvent asks for IDLE, which
			// goes on to the IDLE branch below.
			if (lowerLayerUp) {
				if (nextState != SessionState.NETWORK_OFFLINE
						&& nextState != SessionState.NETWORK_OFFLINE_VOICECALL
						&& nextState != SessionState.NETWORK_OFFLINE_RADIO_OFF) {
					if (lastSessionState != 1) {
						lastSessionState = nextState;
					}
				} else {
					nextState = lastSessionState;
				}
			}

			Debug.debug3(4,
					"CM.setState: offline: ", SessionState.getName(nextState),
					":", SessionState.getName(lastSessionState));
		}

		// A requested IDLE is refused while the link manager is in LIST_SYNC. While the primary
		// manager is still registering or stpI is busy, wait state 2 or 7 is used in its place.
		if (nextState == SessionState.IDLE) {
			cancelProvisionTimer();

			if (lsc == LinkManager.LinkState.LIST_SYNC) {
				Debug.debug0(2, "CM.setState: LP not idle so not going to idle state");
				updateReadyState();
				return;
			}

			if (psc != PrimaryManager.PrimaryState.REGISTERING && tsc != TransactionQueue.QueueState.BUSY) {
				sessionState = SessionState.IDLE;
				// Idle location updates start once IDLE is reached, if a location is registered
				// and the call manager state is not 1.
				if (location != null && callManagerState != 1) {
					idleManager.startLocationUpdate();
				}
			} else {
				int waitState;
				if (psc == PrimaryManager.PrimaryState.REGISTERING) {
					waitState = 2;
				} else {
					waitState = 7;
				}
				if (waitState == sessionState) {
					Debug.debug0(2, "CM.setState: altered newState == state");
					updateReadyState();
					return;
				}
				sessionState = waitState;
			}
		} else if (sessionState == SessionState.PROVISION) {
			// While provisioning only the next provisioning step is accepted
			if (nextState != SessionState.USER_AUTHENTICATION) {
				updateReadyState();
				return;
			}
			cancelProvisionTimer();
			sessionState = nextState;
		} else if (nextState == SessionState.UNREGISTERED) {
			// Dropping to UNREGISTERED arms a fresh message sync for the next IDLE. Coming from an
			// offline state while not stopping, it notifies and returns early.
			if (messagingPending) {
				messagingSyncNeeded = true;
			}
			if ((sessionState == SessionState.NETWORK_OFFLINE_VOICECALL
					|| sessionState == SessionState.NETWORK_OFFLINE
					|| sessionState == SessionState.NETWORK_OFFLINE_RADIO_OFF)
					&& !stopping) {
				Debug.debug0(4, "CM.setState: OFFLINE -> UNREGISTERED");
				sessionState = nextState;
				observer.sessionStateChange(sessionState);
				updateReadyState();
				return;
			}
			sessionState = nextState;
		} else {
			if (nextState != SessionState.NETWORK_OFFLINE_VOICECALL && nextState != SessionState.NETWORK_OFFLINE && nextState != SessionState.NETWORK_OFFLINE_RADIO_OFF) {
				// Entering PROVISION schedules the 60000 ms timer, reusing the timer object if one
				// exists. UPDATE is accepted only from IDLE, so stpI going busy during
				// registration or list sync changes nothing.
				if (nextState == SessionState.PROVISION) {
					if (provisionTimer == null) {
						provisionTimer = new ProvisionTimer(this);
					}
					Debug.debug0(8, "CM: start provision timer");
					util.scheduleTimer(provisionTimer, 60000L);
				} else if (nextState == SessionState.UPDATE && sessionState != SessionState.IDLE) {
					Debug.debug1(8, "CM: ignore stp busy state in non-idle session state=", SessionState.getName(sessionState));
					updateReadyState();
					return;
				}
			} else {
				// Capture last state just before dropping offline.
				Debug.debug3(4,
						"CM.setState: NETWORK_OFFLINE: ", SessionState.getName(sessionState),
						" -> ", SessionState.getName(nextState));
				// The state just before going offline is remembered, unless it is STOPPED or
				// already offline, so LowerLayerUpEvent can restore it.
				if (sessionState != SessionState.STOPPED
						&& sessionState != SessionState.NETWORK_OFFLINE
						&& sessionState != SessionState.NETWORK_OFFLINE_VOICECALL
						&& sessionState != SessionState.NETWORK_OFFLINE_RADIO_OFF) {
					lastSessionState = sessionState;
				}
			}
			sessionState = nextState;
		}
		observer.sessionStateChange(sessionState);
		updateReadyState();
	}

	private boolean updateReadyState() {
		// Ready means the primary connection reports ready and the session is in none of the
		// states listed below. Example: a ready primary while in CONFIG_UPDATE still gives false.
		boolean lower = primaryManager.getPrimary().isReady(true);

		if (lower && (sessionState == SessionState.STOPPED
				|| sessionState == SessionState.UNREGISTERED
				|| sessionState == SessionState.AUTHENTICATING
				|| sessionState == SessionState.USER_AUTHENTICATION
				|| sessionState == SessionState.CONFIG_UPDATE
				|| sessionState == SessionState.PROVISION
				|| sessionState == SessionState.NETWORK_OFFLINE
				|| sessionState == SessionState.NETWORK_OFFLINE_RADIO_OFF
				|| sessionState == SessionState.NETWORK_OFFLINE_VOICECALL
				|| sessionState == SessionState.DEREGISTERING)) {
			Debug.debug1(8, "CM: primary indicates ready but session state=",
				SessionState.getName(sessionState));
			lower = false;
		}

		// Report if changed.
		if (ready != lower) {
			ready = lower;
			observer.readyStateChange(ready);
		}
		return ready;
	}

	private void setCallState(int nextState) {
		Debug.debug5(4,
				"CM: CallStateChange: ", CallManagerState.getName(callManagerState),
				"->", CallManagerState.getName(nextState),
				", deviceStopping: ", String.valueOf(stopping));
		if (!running) {
			Debug.debug0(1, "CM: Core not running. Cannot change states.");
			return;
		}
		if (nextState == callManagerState) {
			Debug.debug0(2, "CM: setCallState: newState == state");
			return;
		}

		final boolean lowerLayerUp = network.isLowerLayerUp(false);

		// Call states are compared here with the value of SessionState.STOPPED. On that
		// transition, with the session registered and the network up, the location reporter is
		// told the session is idle. Protocol 14 and above also sends a presence update.
		if (nextState == SessionState.STOPPED) {
			if (lowerLayerUp && sessionState >= SessionState.IDLE && sessionState < SessionState.CONFIG_UPDATE && locationUpdater != null) {
				locationUpdater.onSessionIdle();
			}
			if (callContext.getProtocolVersion() >= 14) {
				idleManager.updatePresence(false);
			}
		}

		callManagerState = nextState;
	}

	/**
	 * Pushes the current config into the call manager, list cache, debug uploader and the feature
	 * managers. It needs config and platformInfo to be non-null. The start events call it after
	 * applyFeatureOverrides, and onConfigReceived calls it for each new config.
	 */
	private void configFeatures() {
		Debug.debug0(8, "CM: configFeatures");
		boolean cmode = config.featureKeys[FeatureKey.FK_SHOW_CHANNELS];
		// Channel mode without isolation allows the platform's maxCalls, and any other case allows
		// one. Example: maxCalls 4 with channels on gives 4, but only 1 once single channel
		// isolation is on.
		int mc = cmode && !isSingleChannelIsolation() ? platformInfo.maxCalls : 1;
		// QoS values are applied for every platform id except 2147483646. For that id, a config
		// without channel mode is forced into channel mode with one call.
		if (platformInfo.platformId != 2147483646) {
			if (config.qosInfo != null) {
				// Only type-of-service values from 1 to 255 are applied, and anything outside is
				// ignored.
				if (config.qosInfo.signalingToS > 0 && config.qosInfo.signalingToS < 256) {
					Debug.debug1(8,
						"CM: set signalingToS=", config.qosInfo.signalingToS);
					primaryHandler.setTypeOfService(config.qosInfo.signalingToS);
					secondaryHandler.setTypeOfService(config.qosInfo.signalingToS);
				}
				if (config.qosInfo.voiceToS > 0 && config.qosInfo.voiceToS < 256) {
					Debug.debug1(8,
						"CM: set voiceToS=", config.qosInfo.voiceToS);
					callManager.setVoiceTos(config.qosInfo.voiceToS);
				}
			}
		} else if (!cmode) {
			Debug.debug0(8, "CM: PC Client Service - force channel mode and max calls 1");
			cmode = true;
			mc = 1;
		}

		callManager.configure(mc, cmode, isSingleChannelIsolation(), config.featureKeys[FeatureKey.FK_SINGLE_CALL_TX_SELECT]);
		callManager.setUser(config.userId, config.username, config.firstname, config.lastname);
		callManager.setCallTimers(config.callTimers);

		// Derive the debug upload URL from the server or provisioning URL
		if (config.serverUrl != null) {
			// A server URL containing handset.php keeps everything before that name and appends
			// debugUpload.php. The name must not sit at index 0, and without a match the upload
			// URL is unchanged.
			int i = config.serverUrl.indexOf("handset.php");
			if (i > 0) {
				debugUploader.setUrl(config.serverUrl.substring(0, i) + "debugUpload.php");
			}
		} else if (provisionInfo != null && provisionInfo.configUrl != null) {
			int i = provisionInfo.configUrl.indexOf("device.php");
			if (i > 0) {
				debugUploader.setUrl(provisionInfo.configUrl.substring(0, i) + "debugUpload.php");
			}
		} else {
			// Otherwise determine from the password prefix
			String password = observer.getPassword();
			if (password != null) {
				// The prefix match ignores case. A password matching none of the five prefixes
				// leaves the upload URL as it was.
				if (password.toLowerCase().startsWith("0pt")) {
					debugUploader.setUrl("https://provision-b.service-one.example/provision/handset.php");
				} else if (password.toLowerCase().startsWith("1lp")) {
					debugUploader.setUrl("https://localprovision.service-one.example/provision/handset.php");
				} else if (password.toLowerCase().startsWith("2fp")) {
					debugUploader.setUrl("https://provision.service-two.example/provision/handset.php");
				} else if (password.toLowerCase().startsWith("3fs")) {
					debugUploader.setUrl("https://provision.stage-service-two.example/provision/handset.php");
				} else if (password.toLowerCase().startsWith("4fd")) {
					debugUploader.setUrl("https://provision.dev-service-two.example/provision/handset.php");
				}
			}
		}

		if (provisionInfo != null) {
			// The device token goes to the main processor's requests. Without provisionInfo the
			// processor keeps any token it already had.
			transactionProcessor.setDeviceToken(provisionInfo.deviceToken);
		}

		Debug.debug3(32,
				"CM: list url: ", config.listUrl,
				", useZones=", config.featureKeys[FeatureKey.FK_ZONES]);
		listCache.setConfig(config.listUrl, config.username, config.featureKeys[FeatureKey.FK_ZONES], config.departmentId);

		// Location registration is refreshed before the location updater is configured, so both
		// use the same feature keys and location.
		updateLocationRegistration();

		configListManager();
		configLocationManager();
		configMessageManager();
		configLocationUpdater();

		// The recorder is passed only when client-side recording is above 0, so a config that
		// turns it off detaches the recorder.
		callManager.setVoiceRecorder((config.featureKeyInts[FeatureKeyInt.FK_CLIENT_SIDE_RECORDING] > 0) ? voiceRecorder : null);
	}

	private void configListManager() {
		if (listManager != null && config != null) {
			if (config.listUrl != null) {
				// The list manager URL is built from the list URL by replacing list.php and what
				// follows with listmanager.php. The location and message managers use the same
				// pattern with their own file names.
				int i = config.listUrl.indexOf("list.php");
				if (i > 0) {
					listManager.setServerUrl(config.listUrl.substring(0, i) + "listmanager.php");
				}
			}
			// The three enable flags are applied even when no URL could be derived, so a later
			// config can switch features off.
			listManager.setBlockEnabled(config.featureKeys[FeatureKey.FK_ALLOW_CALL_BLOCK]);
			listManager.setContactsEnabled(config.featureKeys[FeatureKey.FK_ALLOW_LM_CONTACTS]);
			listManager.setGroupsEnabled(config.featureKeys[FeatureKey.FK_ALLOW_LM_GROUPS]);
		}
	}

	private void configLocationManager() {
		if (locationManager != null && config != null) {
			if (config.listUrl != null) {
				int i = config.listUrl.indexOf("list.php");
				if (i > 0) {
					locationManager.setBaseUrl(config.listUrl.substring(0, i) + "locmanager.php");
				}
			}
			locationManager.setActive(config.featureKeys[FeatureKey.FK_SHOW_MAP]);
		}
	}

	private void updateLocationRegistration() {
		// Each module receives either the registered location or null, depending on its feature
		// key. With a key off, registering a location has no effect on those modules.
		Location pLocation = null;
		if (config != null && config.featureKeys[FeatureKey.FK_REPORT_LOCATION_IDLE_PERIODIC]) {
			Debug.debug0(8,
					"CM: register location to idle modules location=" + (location != null));
			pLocation = location;
		} else {
			Debug.debug0(8, "CM: remove location from idle modules");
		}
		primaryManager.setLocation(pLocation);
		idleManager.setLocation(pLocation);

		if (config != null && config.featureKeys[FeatureKey.FK_REPORT_LOCATION_CALL]) {
			Debug.debug0(8,
					"CM: register location to call module location=" + (location != null));
			pLocation = location;
		} else {
			Debug.debug0(8, "CM: remove location from call module");
			pLocation = null;
		}
		callManager.setLocation(pLocation);
	}

	private void configLocationUpdater() {
		if (locationUpdater != null && config != null) {

			if (locationManager != null) {
				locationUpdater.setLocationManager(locationManager);
			}
			// Reads platformInfo without a null check, so a start path must have set it together
			// with config.
			locationUpdater.setOsDriven(platformInfo.locationOsDriven);

			if (config.featureKeys[FeatureKey.FK_REPORT_LOCATION_IDLE_PERIODIC]) {
				locationUpdater.setLocation(location);
				// The sample config bundles the tracking flag with the sample and report periods.
				// It is cleared together with the location when periodic idle reporting is off.
				final boolean immediate = config.featureKeys[FeatureKey.FK_LOC_TRACKING_ENABLED];
				final int refine = config.featureKeyInts[FeatureKeyInt.FK_LOC_TRACKING_SAMPLE_PERIOD];
				final int report = config.featureKeyInts[FeatureKeyInt.FK_LOC_TRACKING_REPORT_PERIOD];
				locationUpdater.setSampleConfig(new SampleConfig(immediate, refine, report));
			} else {
				locationUpdater.setLocation((Location)null);
				locationUpdater.setSampleConfig((SampleConfig)null);
			}
		}
	}

	private void configMessageManager() {
		if (messageManager != null && config != null) {
			if (config.listUrl != null) {
				int i = config.listUrl.indexOf("list.php");
				if (i>0) {
					messageManager.setUrl(config.listUrl.substring(0, i) + "msgmanager.php");
				}
			}
			// Flags change only when FK_MESSAGING differs from messagingPending. An unchanged key
			// leaves a pending first-time sync in place. Turning messaging on both enables it and
			// asks for the initial sync.
			if (config.featureKeys[FeatureKey.FK_MESSAGING] != messagingPending) {
				if (config.featureKeys[FeatureKey.FK_MESSAGING]) {
					messagingPending = true;
					messagingSyncNeeded = true;
				} else {
					messagingPending = false;
					messagingSyncNeeded = false;
				}
			}
			messageManager.setActive(messagingPending);
			messageManager.setEnforceBlocking(config.featureKeys[FeatureKey.FK_ALLOW_GROUP_MESSAGE_BLOCK]);
		}
	}

	private boolean setCerts() {
		if (voicePrivacy != null) {
			// A missing bundle or certificate starts as error 6 without calling the library.
			// Otherwise the intermediate certificate is set before the server certificate, and the
			// first non-zero result stops the sequence.
			int error = config.certBundle != null && config.certificate != null ? 0 : 6;
			if (error == 0) {
				error = voicePrivacy.setIntermediatePublicKeyCertificate(config.certBundle);
			}

			if (error == 0) {
				error = voicePrivacy.setServerPublicKeyCertificate(config.certificate);
			}
			if (error != 0) {
				Debug.debug1(1, "CM: setCerts vplib error=", error);

				// Errors 10 and 17 are passed through
				if (error != 10 && error != 17) {
					int errorCode;
					switch (error) {
						case 3:
						case 4:
						case 5:
							errorCode = 64;
							break;
						case 6:
						case 7:
						case 8:
						case 9:
						case 14:
							errorCode = 55;
							break;
						case 11:
							errorCode = 53;
							break;
						case 16:
							errorCode = 65;
							break;
						default:
							errorCode = 56;
							break;
					}

					observer.error(errorCode, "setCerts vplib error=" + error);
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Cancel a running provision timer.
	 */
	private void cancelProvisionTimer() {
		// Nulling the timer makes the next entry to PROVISION create and schedule a new one.
		if (provisionTimer != null) {
			Debug.debug0(8, "CM: cancel provision timer");
			util.cancelTimer(provisionTimer);
			provisionTimer = null;
		}
	}

	//
	// Events
	//

	private final class ClientStateListener implements TransactionQueue.Listener {
		private final TransactionQueue queue;

		ClientStateListener(TransactionQueue queue) {
			this.queue = queue;
		}

		@Override
		public final void onStateChanged(TransactionQueue.QueueState state) {
			// Only stpIManager's state moves the session: BUSY requests UPDATE, which
			// setSessionState accepts only from IDLE, and IDLE requests IDLE.
			if (queue == stpIManager) {
				if (state == TransactionQueue.QueueState.BUSY) {
					setSessionState(SessionState.UPDATE);
					return;
				}
				if (state == TransactionQueue.QueueState.IDLE) {
					setSessionState(SessionState.IDLE);
				}
			}
		}

		@Override
		public final void onStatus(int status) {}

		@Override
		public final void onRegistrationRequired() {
			// Either queue can ask for registration, and both go through the primary manager's
			// forced registration.
			primaryManager.forceRegister();
		}
	}

	public final class SessionListener implements PrimaryManager.Listener {

		private SessionListener() {
		}

		@Override
		public final void onRegistrationFailure(int reasonCode, String info) {
			// Reason codes not handled below keep error 18. Each handled case either sets its own
			// code, returns without reporting, or falls through to report-and-reset.
			int errorCode = 18;
			switch (reasonCode) {
				case PrimaryManager.Listener.FailureCode.CERT_VERIFY_FAILED:
				case PrimaryManager.Listener.FailureCode.CERT_EXPIRED:
				case PrimaryManager.Listener.FailureCode.CERT_INVALID:
				case PrimaryManager.Listener.FailureCode.CERT_REVOKED:
				case PrimaryManager.Listener.FailureCode.CERT_TRANSPARENCY_CHECK_FAILED:
					{
						// Refetch the config once on a server certificate error
						if (!configRefetched && config.configUrl != null && !config.configUrl.isEmpty() && !stopping) {
							Debug.debug0(2, "CM: server certificate error. try to refetch config");
							configRefetched = true;
							stopModules();
							configUpdater.requestConfigUpdate(config.configUrl, provisionInfo.deviceToken, false);
							return;
						}
						int certErrorCode;
						switch (reasonCode) {
							case PrimaryManager.Listener.FailureCode.CERT_VERIFY_FAILED:
								certErrorCode = 53;
								break;
							case PrimaryManager.Listener.FailureCode.CERT_EXPIRED:
								certErrorCode = 54;
								break;
							case PrimaryManager.Listener.FailureCode.CERT_INVALID:
								certErrorCode = 55;
								break;
							case PrimaryManager.Listener.FailureCode.CERT_REVOKED:
								certErrorCode = 63;
								break;
							// CERT_TRANSPARENCY_CHECK_FAILED, the only certificate case not
							// listed, falls to the default code 31.
							default:
								certErrorCode = 31;
								break;
						}
						errorCode = certErrorCode;
						break;
					}
				case PrimaryManager.Listener.FailureCode.SERVER_LOGOFF:
					// A server logoff moves the session to CONFIG_UPDATE and returns, with no
					// error and no reset.
					setSessionState(SessionState.CONFIG_UPDATE);
					return;
				case PrimaryManager.Listener.FailureCode.AUTH_FAILED:
					errorCode = 1;
					break;
				case PrimaryManager.Listener.FailureCode.LOGON_FAILED:
					errorCode = 2;
					break;
				case PrimaryManager.Listener.FailureCode.DEVICE_UNREGISTERED:
				case PrimaryManager.Listener.FailureCode.LIFETIME_EXPIRED:
					if (reasonCode == PrimaryManager.Listener.FailureCode.LIFETIME_EXPIRED) {
						errorCode = 0;
					} else {
						errorCode = 20;
					}
					// Both of these reasons reset the core early if it is still provisioning. They
					// still go on to the report and the final reset below.
					if (sessionState == SessionState.PROVISION) {
						cancelProvisionTimer();
						CoreMain.this.reset();
					}
					break;
				case PrimaryManager.Listener.FailureCode.RESOURCE_FAILURE:
					errorCode = 26;
					break;
				case PrimaryManager.Listener.FailureCode.ADDRESS_RESOLUTION_FAILED:
					errorCode = 21;
					break;
				case PrimaryManager.Listener.FailureCode.UNSUPPORTED:
					errorCode = 22;
					break;
				case PrimaryManager.Listener.FailureCode.SERVER_BUSY:
					// Only reported while provisioning
					if (sessionState != SessionState.PROVISION) {
						return;
					}
					errorCode = 4;
					break;
				default:
					break;
			}

			int networkType = network.getNetworkType();
			Debug.event(
					"REGISTER_FAIL ERROR=%s NETWORK=%s",
					ErrorCode.getName(errorCode),
					NetworkType.getName(networkType));
			// Signal strength, with location when available, is logged only when sensitive
			// debugging is enabled.
			if (Debug.hasSensitive()) {
				SignalStrengthReport bsAndSS = network.getSignalStrength();
				if (bsAndSS != null) {
					if (location != null) {
						bsAndSS = new SignalStrengthReport(bsAndSS, location.getCurrentLocation(false));
					}
					bsAndSS.outputEvent();
				}
			}

			// The error is reported before reset, so the observer sees the failure before the
			// STOPPED notification.
			observer.error(errorCode, info);
			CoreMain.this.reset();
		}

		@Override
		public final void onStateChanged(PrimaryManager.PrimaryState state) {
			switch (state) {
				case STOPPED:
					stpIManager.goOffline();
					stpCManager.goOffline();
					// STOPPED during DEREGISTERING means a logoff started by StopEvent has
					// finished, and it completes through reset. Any other STOPPED only changes the
					// session state.
					if (sessionState == SessionState.DEREGISTERING) {
						Debug.event("SIGNOUT NETWORK=%s", NetworkType.getName(network.getNetworkType()));
						CoreMain.this.reset();
						return;
					}
					setSessionState(SessionState.STOPPED);
					return;
				case UNREGISTERED:
					stpIManager.goOffline();
					stpCManager.goOffline();
					setSessionState(SessionState.UNREGISTERED);
					return;
				case STOPPING:
					return;
				case REGISTERING:
					setSessionState(SessionState.REGISTERING);
					return;
				case CONNECTING:
					setSessionState(SessionState.AUTHENTICATING);
					return;
				case LIFETIME_EXPIRED:
					// Lifetime expiry ends every call with cause 12 and leaves the session state
					// to later callbacks.
					callManager.endAllCalls(12);
					return;
				case AUTHENTICATED_P:
				case AUTHENTICATED_S:
				case IDLE:
				case DEGRADED:
					{
						SignalingConnection primary = primaryManager.getPrimary();
						SignalingConnection secondary = primaryManager.getSecondary();
						// Nothing happens unless the primary connection reports ready. Ready
						// brings both queues online, starts the session in each module and resumes
						// the processor from states 2 or 3. Only IDLE and DEGRADED also call
						// onSessionUp, and every ready case asks for IDLE.
						if (primary.isReady(state == PrimaryManager.PrimaryState.CONNECTING_S
								|| state == PrimaryManager.PrimaryState.REGISTERING_S)) {
							// Start modules that need the connection
							stpIManager.goOnline(primary, secondary);
							stpCManager.goOnline(primary, secondary);
							listCache.enableKeys();
							linkManager.onSessionStart();
							idleManager.onSessionStart();
							callManager.onSessionStart();
							if (messageManager != null) {
								messageManager.onSessionStart();
							}
							int transactionProcessorState = transactionProcessor.getState();
							if (transactionProcessorState == 2
									|| transactionProcessorState == 3) {
								transactionProcessor.resumeProcessing();
							}
							if (state == PrimaryManager.PrimaryState.IDLE || state == PrimaryManager.PrimaryState.DEGRADED) {
								idleManager.onSessionUp();
							}
							setSessionState(SessionState.IDLE);
							return;
						}
						break;
					}
				case LOGOFF_STARTING:
					// Teardown for logoff matches the offline teardown below, except that it ends
					// in DEREGISTERING. The STOPPED callback then finishes with reset.
					transactionProcessor.pauseProcessing();
					if (messageManager != null) {
						messageManager.onSessionEnd();
					}
					stpIManager.goOffline();
					stpCManager.goOffline();
					listCache.disableKeys();
					linkManager.onSessionEnd();
					callManager.onSessionEnd();
					setSessionState(SessionState.DEREGISTERING);
					return;
				case NETWORK_OFFLINE:
				case RADIO_OFFLINE:
					{
						int networkType = network.getNetworkType();
						Debug.event(
								"NETWORK_OFFLINE NETWORK=%s RP_STATE=%s",
								NetworkType.getName(networkType),
								state);
						if (Debug.hasSensitive()) {
							SignalStrengthReport bsAndSS = network.getSignalStrength();
							if (bsAndSS != null) {
								if (location != null) {
									bsAndSS = new SignalStrengthReport(bsAndSS, location.getCurrentLocation(false));
								}
								bsAndSS.outputEvent();
							}
						}
						// The processor is paused before the queues go offline, so no list or
						// config traffic is sent over a dead connection.
						transactionProcessor.pauseProcessing();
						if (messageManager != null) {
							messageManager.onSessionEnd();
						}
						stpIManager.goOffline();
						stpCManager.goOffline();
						listCache.disableKeys();
						linkManager.onSessionEnd();
						callManager.onSessionEnd();
						setSessionState(SessionState.NETWORK_OFFLINE);
						break;
					}
				default:
					break;
			}
		}

		@Override
		public final void onSessionReset() {
			Debug.debug0(8, "CM: sessionResetInd");
			// Restarts the session with the current config. It is used after a new config, after a
			// config failure with a still-valid config, and when the idle manager asks for it.
			CoreMain.this.stopModules();

			// Type 2 transactions survive the restart, like in reset and after a server URL
			// change.
			transactionProcessor.retainTransactions(new int[]{2});

			if (messagingPending) {
				messagingSyncNeeded = true;
			}

			listCache.reset(false);

			// Reset vplib
			if (voicePrivacy != null) {
				voicePrivacy.reset();
			}

			// startLowerLayers(true) registers again at once. A failure is reported as fatal, but
			// the core is not reset.
			if (!startLowerLayers(true)) {
				observer.error(ErrorCode.FATAL_ERROR, "Failed to start lower layers");
			}
		}

		@Override
		public final void onListSyncNeeded() {
			linkManager.startListSync();
		}

		@Override
		public final void onListReset() {
			Debug.debug1(8, "CM: ignore listResetInd on listSyncerVersion ", listSyncerVersion);
		}

		@Override
		public final void onServiceStateUpdate() {
			observer.serviceStateUpdate();
		}

		@Override
		public final void onLocationUpdateNeeded() {
			Debug.debug0(8, "CM: locationUpdateNeeded");
			idleManager.locationUpdateNeeded();
		}

		@Override
		public final void onConfigUpdateRequired(String configUrl) {
			setSessionState(SessionState.CONFIG_UPDATE);
			Debug.debug0(32,
				"CM: Do config update, url=" + configUrl
					+ ", username=" + ((config != null && config.username != null) ? config.username : "(null)"));
			stopModules();
			// The success path runs through ConfigListener.onConfigReceived, which restarts the
			// session. Failures go to ConfigListener.onFailure.
			configUpdater.requestConfigUpdate(configUrl, provisionInfo.deviceToken, true);
		}

		@Override
		public final void onProtocolVersion(int setProtocolVersion) {
			// Protocol versions below 12 report SERVER_TOO_OLD and reset the core.
			if (setProtocolVersion < 12) {
				observer.error(ErrorCode.SERVER_TOO_OLD, "EPTT Protocol");
				CoreMain.this.reset();
				return;
			}
			callManager.setProtocolVersion(setProtocolVersion);
		}

		@Override
		public final void onModuleVersion(int idx, int ver) {
			// Minimum versions per index: 0 needs 5, 1 needs 3, 2 needs 4, 3 and 4 need 2, and 5
			// needs more than 0. Anything lower reports SERVER_TOO_OLD and resets the core.
			if (idx == 0) {
				// List syncer
				if (ver < 5) {
					observer.error(ErrorCode.SERVER_TOO_OLD, "List Syncer");
					CoreMain.this.reset();
					return;
				}
				Debug.debug1(8, "CM: setListSyncerVersion: ", ver);
				listSyncerVersion = ver;
				listCache.setProtocolVersion(ver);
			} else if (idx == 1) {
				// Voice privacy
				if (ver < 3) {
					observer.error(ErrorCode.SERVER_TOO_OLD, "List Syncer");
					CoreMain.this.reset();
					return;
				}
				Debug.debug1(8, "CM: setVoicePrivacyVersion: ", ver);
				voicePrivacy.setVoicePrivacyVersion(ver);
			} else if (idx == 2) {
				if (ver < 4) {
					observer.error(ErrorCode.SERVER_TOO_OLD, "List Manager");
					CoreMain.this.reset();
					return;
				}
				// The list manager is enabled only on its first report. With a group list already
				// loaded, isolation and zone blocking are applied again now that the list manager
				// can send block requests.
				if (!listManager.isReady()) {
					Debug.debug1(8, "CM: setListManagerVersion=", ver);
					listManager.setVersion(ver);
					configListManager();
					listManager.setReady(true);
					observer.listManagerAvailable();
					if (groupList != null) {
						sanityCheckSingleChannelIsolation();
						sanityCheckZones(false);
					}
				}
			} else if (idx == 3) {
				if (ver < 2) {
					observer.error(ErrorCode.SERVER_TOO_OLD, "Location Manager");
					CoreMain.this.reset();
					return;
				}
				// The map feature and location tracking are toggled separately, each on its own
				// feature key, every time this version is reported.
				final boolean allowed = config != null && config.featureKeys[FeatureKey.FK_SHOW_MAP];
				final boolean updateLM = config != null && config.featureKeys[FeatureKey.FK_LOC_TRACKING_ENABLED];
				Debug.debug3(8,
					"CM: setLocationManagerVersion=", ver,
					", allowed=", allowed);
				if (allowed && !locationManager.isEnabled()) {
					configLocationManager();
					locationManager.setEnabled(true);
					observer.locationManagerAvailable();
				} else if (!allowed && locationManager.isEnabled()) {
					locationManager.setEnabled(false);
				}
				// The updater is reconfigured after being enabled, so it picks up the current
				// location and sample config.
				if (updateLM && !locationUpdater.isEnabled()) {
					locationUpdater.setEnabled(true);
					configLocationUpdater();
				} else if (!updateLM && locationUpdater.isEnabled()) {
					locationUpdater.setEnabled(false);
				}
			} else if (idx == 4) {
				if (ver < 2) {
					observer.error(ErrorCode.SERVER_TOO_OLD, "Message Message");
					CoreMain.this.reset();
					return;
				}
				final boolean allowed = config != null && config.featureKeys[FeatureKey.FK_MESSAGING];
				Debug.debug3(8,
					"CM: setMessageManagerVersion=", ver,
					", allowed=", allowed);
				// The message manager gets its version before it is configured and marked ready,
				// and the observer is told only on the transition to ready.
				if (allowed && !messageManager.isReady()) {
					messageManager.setVersion(ver);
					configMessageManager();
					messageManager.setReady(true);
					observer.messageManagerAvailable();
				} else if (!allowed && messageManager.isReady()) {
					messageManager.setReady(false);
				}
			} else if (idx == 5) {  // Config Updater
				if (ver <= 0) {
					observer.error(ErrorCode.SERVER_TOO_OLD, "Config Updater");
					CoreMain.this.reset();
				}
			}
		}

		@Override
		public final void onConnectionChanged(boolean bothOnline, SignalingConnection pconn) {
			stpIManager.updateConnection(true, pconn);
			stpCManager.updateConnection(true, pconn);
		}

		@Override
		public final void onTransactionEvent(TransactionEvent evt) {
			idleManager.handleTransactionEvent(evt);
		}

		@Override
		public final ActiveCallState getActiveCallState() {
			return callManager.getActiveCallState();
		}

		@Override
		public final void onSocketRtt(long sockRtt) {
			observer.tcpSocketRtt(sockRtt);
		}

		@Override
		public final int getMaxCalls() {
			return callManager.getMaxCalls();
		}

		@Override
		public final CallManagerImpl.SelectedTx getSelectedTx() {
			return callManager.getSelectedTx();
		}

		@Override
		public final void onSessionEnding() {
			idleManager.onSessionEnding();
			callManager.onSessionEnding();
		}

		@Override
		public final void onPresenceUpdateNeeded() {
			// A presence update is sent only while stpI is idle. A request that arrives while it
			// is busy is dropped, not queued.
			if (stpIManager.getState() == TransactionQueue.QueueState.IDLE) {
				idleManager.updatePresence(false);
			}
		}
	}


	public final class GroupPresenceListener implements IdleManager.Listener {

		private GroupPresenceListener() {
		}

		@Override
		public final void onNetworkFailure() {
			idleNetworkFailure(true);
		}

		@Override
		public final void onFailure(int code, int id) {
			// Code 16 is reported as a presence update failure and code 56 as a member presence
			// failure for the id. Readiness is recomputed in every case.
			if (code == 16) {
				observer.error(ErrorCode.UPDATE_PRESENCE_FAILURE, null);
			} else if (code == 56) {
				observer.groupMemberPresenceFailure(id);
			}
			idleNetworkFailure(false);
		}

		@Override
		public final void onGroupMemberPresence(int id, int version, int[] presence) {
			Debug.debug5(8,
				"CM: GroupMemberPresence: count=", ((presence != null) ? presence.length : 0),
				", version=", version,
				", gid=", id);
			// A response for a gid with no pending request is reported as a failure and not
			// applied.
			GroupMemberPresenceRequest gmpr = pendingGroupMemberRequests.get(id);
			if (gmpr == null) {
				Debug.debug1(8, "CM: groupPresenceFailureInd could not find request for gid=", id);
				observer.groupMemberPresenceFailure(id);
				return;
			}
			List.Entry ent = groupList.getEntryByGid(id);
			if (ent == null) {
				Debug.debug1(2, "CM: Could not find group, gid=", id);
				observer.groupMemberPresenceFailure(id);
				return;
			}
			// The cached member list is brought to the reported version first. If it already
			// matches, presence is applied and the request completes. Otherwise refetch is set,
			// and ListCacheListener.onListLoaded finishes the request when the new list arrives.
			listCache.ensureListVersion(3, id, version);
			GroupMemberList gmlist = listCache.getMemberList(ent.id);
			if (gmlist != null && gmlist.version == version) {
				if (presence != null) {
					CoreMain.applyGroupMemberPresence(gmlist, presence);
				}
				// The request completes here. The observer receives the member list with the new
				// presence, and the pending entry is removed.
				pendingGroupMemberRequests.remove(Integer.valueOf(gmlist.id));
				observer.listData(gmlist);
				return;
			}
			Debug.debug6(2, "CM: No group member list gid=", ent.id, ", or wrong version ",
					(gmlist != null) ? gmlist.version : 0, " vs ", version, ", to populate. re-fetch later");
			// The pending entry stays, and ListCacheListener.onListLoaded issues the presence
			// request again once the newer member list has loaded.
			gmpr.refetch = true;
		}

		@Override
		public final void onGroupMemberPresenceNack(int id, int version) {
			Debug.debug3(8,
					"CM: GroupMemberPresenceNack: gid=", id,
					", groupListVersion=", version);
			// A nack brings the group list, list type 1, up to the reported version, and then
			// fails the pending member request.
			listCache.ensureListVersion(1, 0, version);
			GroupMemberPresenceRequest gmpr = pendingGroupMemberRequests.get(id);
			if (gmpr == null) {
				Debug.debug1(8, "CM: groupPresenceFailureInd could not find request for gid=", id);
				observer.groupMemberPresenceFailure(id);
				return;
			}
			pendingGroupMemberRequests.remove(Integer.valueOf(id));
			observer.groupMemberPresenceFailure(id);
		}

		@Override
		public final void onConfigUpdateRequired(String configUrl) {
			setSessionState(SessionState.CONFIG_UPDATE);
			Debug.debug0(32,
				"CM: Do config update, url=" + configUrl
					+ ", username=" + ((config != null && config.username != null) ? config.username : "(null)"));
			stopModules();
			configUpdater.requestConfigUpdate(configUrl, provisionInfo.deviceToken, true);
		}

		@Override
		public final void onSessionResetNeeded() {
			registrationListener.onSessionReset();
		}

		@Override
		public final void onMessageIndication(int total, int unopened) {
			if (messageManager != null) {
				messageManager.onMessageIndication(total, unopened);
			}
		}

		@Override
		public final void onContactPresence(int seq, int count, int[] presence) {
			Debug.debug1(8, "CM: contactPresenceInd count=", count);
			// The sequence number is stored as the presence version and compared with the contact
			// list version in applyContactPresence.
			contactListVersion = seq;
			contactPresence = new int[count];
			// Copies the first count values, so presence must hold at least count entries.
			System.arraycopy(presence, 0, contactPresence, 0, count);
			PresenceSyncResult r = applyContactPresence();
			// On ListNull or a version mismatch nothing is forwarded here. The list reaches the
			// observer later through onListLoaded.
			if (r == PresenceSyncResult.Success || r == PresenceSyncResult.PresenceNull) {
				observer.listData(contactList);
			}
		}

		@Override
		public final void onGroupPresence(int seq, int count, int[] presence) {
			Debug.debug1(8, "CM: groupPresenceInd count=", count);
			groupListVersion = seq;
			groupPresence = new int[count];
			// Value 1 is stored as 2 and every other value as 0. Example: input 1, 0, 3 becomes 2,
			// 0, 0.
			for (int i = 0; i < count; ++i) {
				if (presence[i] == 1) {
					groupPresence[i] = 2;
				} else {
					groupPresence[i] = 0;
				}
			}
			PresenceSyncResult r = applyGroupPresence();
			if (r == PresenceSyncResult.Success || r == PresenceSyncResult.PresenceNull) {
				observer.listData(groupList);
			}
		}

		@Override
		public final void onMessagesPending() {
			if (messageManager != null) {
				messageManager.onMessagesPending();
			}
		}

		@Override
		public final void onListVersion(int listType, int listId, int version) {
			Debug.debug5(8,
				"CM: ListVersion: ", listType, ":", listId,
				" Version ", version);
			listCache.ensureListVersion(listType, listId, version);
		}

		@Override
		public final void onConnectionChanged(int side, boolean bothOnline, SignalingConnection pconn) {
			primaryManager.connectionChanged(side, bothOnline, pconn);
			stpIManager.updateConnection(bothOnline, pconn);
			stpCManager.updateConnection(bothOnline, pconn);
		}

		@Override
		public final void setNeedLocationUpdating(boolean needLocationUpdate) {
			if (location != null) {
				Debug.debug1(8, "CM: setNeedLocationUpdating: value=", needLocationUpdate);
				// With periodic idle reporting on, a live update is started. Otherwise a single
				// fix is taken, but only when no call is up and the reporter is not already
				// updating.
				if (needLocationUpdate
						&& config != null && config.featureKeys[FeatureKey.FK_REPORT_LOCATION_IDLE_PERIODIC]) {
					location.updateCurrentLocation();
				} else if (!callManager.isInCall()
						&& (locationUpdater == null || !locationUpdater.isUpdating())) {
					location.getCurrentLocation(true);
				}
			} else {
				Debug.debug0(2, "CM: location is null in setNeedLocationUpdating");
			}
		}

		@Override
		public final void onPingAck(long ns) {
			observer.pingAck(ns);
		}

		@Override
		public final void onServiceStateUpdate() {
			observer.serviceStateUpdate();
		}
	}

	public final class IdleStateListener implements LinkManager.Listener {

		private IdleStateListener() {
		}

		@Override
		public final void onStartFailure(int failure) {
			switch (failure) {
				// Bad URL and location failures pass true and a missing network passes false. Both
				// only recompute readiness.
				case LinkManager.StartFailure.CHECK_FAILED_BAD_URL:
				case LinkManager.StartFailure.CHECK_FAILED_LOC_FAILED:
					idleNetworkFailure(true);
					return;
				case LinkManager.StartFailure.CHECK_FAILED_NO_NET:
					idleNetworkFailure(false);
					break;
				default:
					break;
			}
		}

		@Override
		public final void onStateChanged(LinkManager.LinkState state) {
			switch (state) {
				case IDLE:
					// Leaves LIST_SYNC for IDLE only when the list cache is not in its state 3.
					// The list cache listener covers that case when the cache leaves state 3.
					if (sessionState == SessionState.LIST_SYNC && listCache.getStateId() != 3) {
						setSessionState(SessionState.IDLE);
						return;
					}
					break;
				case LIST_SYNC:
					// Only an idle session enters LIST_SYNC, so link activity during registration
					// or a call does not change the state.
					if (sessionState == SessionState.IDLE) {
						setSessionState(SessionState.LIST_SYNC);
					}
					break;
				default:
					break;
			}
		}

		@Override
		public final void onRows(CallContext.AdhocQueue.Row[] queueRows) {
			listCache.processAdhocRows(queueRows);
		}

		@Override
		public final void onListSyncDone() {
			listCache.resume();
		}

		@Override
		public final boolean isQueueEmpty() {
			return listCache.isAdhocQueueEmpty();
		}
	}

	public final class CallListener implements CallManagerImpl.CallEventListener {

		private CallListener() {
		}

		@Override
		public final void onError(CallProcessor.CallProcListener.CallProcError callProcErrorCode, String errorMsg) {
			switch (callProcErrorCode) {
				case ERROR:
					// A general call processor error is reported as fatal with the error text, but
					// the core is not reset.
					observer.error(ErrorCode.FATAL_ERROR, "CMI(" + callProcErrorCode + "): " + errorMsg);
					return;
				case NETWORK_DOWN:
					idleNetworkFailure(true);
					return;
				case ADDRESS_RESOLUTION_FAILED:
				case EPTT_NOT_RESOLVED:
				case LP_RESTARTING_ON_ERROR:
					// Resolution failures and restarts force a new registration through the
					// primary manager.
					primaryManager.forceRegister();
					break;
				default:
					break;
			}
		}

		@Override
		public final void onCallStateChanged(int state) {
			setCallState(state);
		}

		@Override
		public final int getCallStatus() {
			if (sessionState == SessionState.NETWORK_OFFLINE_VOICECALL) {
				Debug.debug0(2, "CM: Can't start call during voicecall");
				// Returning -11 refuses new calls while the network is offline for a voice call. 0
				// lets the call go ahead.
				return -11;
			}
			return 0;
		}

		@Override
		public final void onActiveChanged(boolean needLocationUpdate) {
			if (location != null) {
				Debug.debug1(8, "CM: setNeedLocationUpdating: value=", needLocationUpdate);
				// Mirrors setNeedLocationUpdating, using the call reporting key. A single fix is
				// taken only when idle location and the reporter are both inactive.
				if (needLocationUpdate
						&& config != null && config.featureKeys[FeatureKey.FK_REPORT_LOCATION_CALL]) {
					location.updateCurrentLocation();
				} else if (!idleManager.isLocationActive()
						&& (locationUpdater == null || !locationUpdater.isUpdating())) {
					location.getCurrentLocation(true);
				}
			}
		}

		@Override
		public final void onSelectedTxChanged(int newType, int newTxId) {
			Debug.debug3(8,
				"CM: update selected TX to type=", newType,
				", id=", newTxId);
			idleManager.setSelectedTx(newType, newTxId);
		}

		@Override
		public final void onSyncRequested() {
			idleManager.updatePresence(false);
		}

		@Override
		public final void queryContacts(ArrayList missingContacts, byte[] subscribeMsg) {
			listManager.lookupContacts(missingContacts, subscribeMsg);
		}

		@Override
		public final boolean requestGroupTx(int gid, boolean doDnd) {
			// Needs the call block feature, a list manager, and a group that exists and is
			// blockable. Each failure returns false without telling the observer.
			if (config == null || !config.featureKeys[FeatureKey.FK_ALLOW_CALL_BLOCK]) {
				Debug.debug0(2, "CM: user does not have FK_ALLOW_CALL_BLOCK in setGroupBlock");
				return false;
			}
			GroupList.Entry e = (groupList != null) ? groupList.getEntryByGid(gid) : null;
			if (listManager == null) {
				Debug.debug0(2, "CM: lm null in setGroupBlock");
				return false;
			} else if (e == null) {
				Debug.debug2(2, "CM: Could not find gid=", gid, " in setGroupBlock");
				return false;
			} else if (e.blockable == false) {
				Debug.debug2(2, "CM: Cannot block gid=", gid, " in setGroupBlock");
				return false;
			}
			// A group already in the requested state is sent the request again anyway, and it is
			// only logged.
			if (e.blocked == doDnd) {
				Debug.debug4(2, "CM: Group=", gid, "  already in desired state=", doDnd, " in setGroupBlock. Do it again anyways (Bug 25908).");
			}
			// true means a DND event was queued. The server result comes later through the list
			// manager.
			setEntryDnd(new DndState(e, doDnd));
			return true;
		}

		@Override
		public final void onCallEnded(CallSession2 session, int reasonCode, int errorCode) {
			Debug.debug0(8, "CM: do call drop report");
			// Only drops with reason 12 are reported to the server, together with the call id and
			// error code.
			if (reasonCode == 12) {
				idleManager.reportCallDrop(session.getCallId(), 12, errorCode);
			}
		}
	}

	private final class ListCacheListener implements ListCache.Listener {

		private ListCacheListener() {
		}

		@Override
		public final void onError(int status, int type, int id) {
			// Status 0 is a list that does not exist and is only logged. Status 2 is reported as
			// FILESYSTEM_FULL.
			if (status == 0) {
				Debug.debug3(8, "CM: listcache.asyncStatusInd List DNE: ", type, ":", id);
				return;
			}
			if (status == 2) {
				observer.error(ErrorCode.FILESYSTEM_FULL, null);
				return;
			}
			// Status 4 matters only for member lists (type 3, the type used by loadList for a
			// gid). It fails a pending member presence request for that gid. Status 5 is reported
			// as a fetch loop failure.
			if (status == 4) {
				if (type != 3) {
					return;
				}
				Debug.debug1(2, "CM: tried to fetch a large group list, gid=", id);
				if (pendingGroupMemberRequests.containsKey(id)) {
					pendingGroupMemberRequests.remove(Integer.valueOf(id));
					observer.groupMemberPresenceFailure(id);
					return;
				}
			} else if (status == 5) {
				observer.listFetchLoopFailure(type, id);
			}
		}

		@Override
		public final void onStateChanged(int state) {
			// List cache state 3 moves an idle session with call manager state 0 into LIST_SYNC.
			// Any other cache state while in LIST_SYNC brings the session back to IDLE.
			if (state == 3 && sessionState == SessionState.IDLE && callManagerState == 0) {
				setSessionState(SessionState.LIST_SYNC);
				return;
			}
			if (sessionState == SessionState.LIST_SYNC) {
				setSessionState(SessionState.IDLE);
			}
		}

		@Override
		public final void onListLoaded(List list) {
			Debug.debug5(8, "CM: ListData: ", Debug.beSensitive(list.name), "(", list.type, "), version=", list.version);
			Debug.debug1(8, "CM: LC State=", listCache.getStateId());
			// Type 0 is the contact list and type 1 the group list. Every other type is cast to a
			// member list.
			if (list.type == 0) {
				contactList = (ContactList) list;
				PresenceSyncResult r = applyContactPresence();
				// A contact list without usable presence triggers a full presence request. The
				// first such list is still forwarded, but later ones wait for onContactPresence.
				if (r == PresenceSyncResult.ListPresenceVersionMismatch || r == PresenceSyncResult.PresenceNull) {
					idleManager.updatePresence(true);
					if (contactListReceived) {
						return;
					}
				}
				contactListReceived = true;
				observer.listData(list);
				return;
			}
			if (list.type == 1) {
				groupList = (GroupList) list;
				if (groupList.departmentList != null) {
					Debug.debug0(32, "CM: Group List Departments");
					groupList.departmentList.dump();
				}
				// Blocking rules are applied before presence, so the observer gets a list that is
				// already blocked to match isolation and zones.
				sanityCheckSingleChannelIsolation();
				sanityCheckZones(false);
				PresenceSyncResult r = applyGroupPresence();
				if (r == PresenceSyncResult.ListPresenceVersionMismatch || r == PresenceSyncResult.PresenceNull) {
					idleManager.updatePresence(true);
					if (groupListReceived) {
						return;
					}
				}
				groupListReceived = true;
				observer.listData(list);
				return;
			}
			GroupMemberList gmlist = (GroupMemberList) list;
			GroupMemberPresenceRequest gmpr = pendingGroupMemberRequests.get(gmlist.id);
			// A member list is handled here only when onGroupMemberPresence marked the request for
			// refetch. Otherwise the member list reaches the observer from that callback.
			if (gmpr != null && gmpr.refetch) {
				gmpr.refetch = false;
				int serverIndex = groupList.getServerIndexOfEntry(gmlist.id);
				if (serverIndex < 0) {
					pendingGroupMemberRequests.remove(Integer.valueOf(gmlist.id));
					observer.groupMemberPresenceFailure(gmlist.id);
					return;
				}
				Debug.debug1(8, "CM: Re-fetch group member presence for list GID=", gmlist.id);
				// The presence request is issued again with the same server index offset of 3 that
				// GetGroupMemberPresenceEvent uses. If it cannot be sent, the request fails.
				if (!idleManager.requestGroupMemberPresence(groupList.version, serverIndex + 3, gmlist.id)) {
					pendingGroupMemberRequests.remove(Integer.valueOf(gmlist.id));
					observer.groupMemberPresenceFailure(gmlist.id);
				}
			}
		}
	}

	public final class ConfigListener implements ConfigUpdater.ConfigUpdateListener {

		private ConfigListener() {
		}

		@Override
		public final void onFailure(int failure, String info) {
			final int prevSessionState = sessionState;
			// Failure codes without a mapping below keep error 59. Failure 6 in the STOPPED state
			// is ignored as a request cancelled by the stop.
			int errorCode = 59;
			if (failure == 6) {
				if (sessionState == SessionState.STOPPED) {
					Debug.debug0(8, "CM: ConfigUpdaterError: transaction canceled in stopped state. Ignore.");
					return;
				}
				errorCode = 52;
			} else if (failure == 9) {
				errorCode = 52;
			} else if (failure == 8) {
				errorCode = 9;
			} else if (failure == 3) {
				errorCode = 50;
			} else if (failure == 7) {
				errorCode = 51;
			} else if (failure == 2) {
				errorCode = 52;
			}
			Debug.debug5(8,
				"CM: ConfigUpdateError: ", failure,
				" -> ", errorCode,
				": ", info);
			++configErrorCount;
			Debug.event("CONFIG_UPDATE ERROR=%s COUNT=%d NETWORK=%s",
				ErrorCode.getName(errorCode),
				configErrorCount,
				NetworkType.getName(network.getNetworkType()));
			// From session state 10 every failure is reported and the core is reset. Otherwise a
			// missing or invalid config, or a third consecutive failure, ends the session.
			if (prevSessionState == 10) {
				observer.error(errorCode, info);
				CoreMain.this.reset();
			} else if (config == null
				|| !config.isValid(true)
				|| configErrorCount >= 3) {
				setSessionState(SessionState.UNREGISTERED);
				observer.error(errorCode, info);
				CoreMain.this.reset();
			} else {
				// Keep the current config and restart the session
				registrationListener.onSessionReset();
			}
		}

		@Override
		public final void onServerError(int failure, String info) {
			int errorCode = 59;
			// Every server error drops the session to UNREGISTERED, is mapped from failure 0 to 9
			// onto its own error code with 59 as the default, and ends in reset.
			CoreMain.this.setSessionState(SessionState.UNREGISTERED);

			if (failure == 0) {
				errorCode = 38;
			} else if (failure == 1) {
				errorCode = 39;
			} else if (failure == 2) {
				errorCode = 40;
			} else if (failure == 3) {
				errorCode = 41;
			} else if (failure == 4) {
				errorCode = 42;
			} else if (failure == 5) {
				errorCode = 43;
			} else if (failure == 6) {
				errorCode = 44;
			} else if (failure == 7) {
				errorCode = 45;
			} else if (failure == 8) {
				errorCode = 46;
			} else if (failure == 9) {
				errorCode = 57;
			}
			Debug.debug5(2,
				"CM: ConfigUpdateWsError: ", failure,
				" -> ", errorCode,
				": ", info);
			Debug.event("CONFIG_UPDATE ERROR=%s COUNT=%d NETWORK=%s",
				ErrorCode.getName(errorCode),
				configErrorCount,
				NetworkType.getName(network.getNetworkType()));

			configErrorCount++;
			observer.error(errorCode, info);
			CoreMain.this.reset();
		}

		@Override
		public final void onProvisionReceived(Configuration.ProvisionInfo provision) {
			Debug.debug1(32, "CM: provisionConfigInd: ", provision);
			if (!running) {
				Debug.debug0(2, "CM: Core not running. Drop provision config.");
				return;
			}
			Debug.event("CONFIG_UPDATE PROVISION_CONFIG NETWORK=%s", NetworkType.getName(network.getNetworkType()));
			// The provision info is replaced and handed to the observer for storage before the
			// config request that uses its device token.
			provisionInfo = provision;
			observer.storeProvisionConfiguration(provision);
			configUpdater.requestConfigUpdateWithKey(provision.configUrl, provision.deviceToken);
		}

		@Override
		public final void onOAuthConfigReceived(Configuration configuration) {
			Debug.debug0(8, "CM: oauthConfigInd");
			if (!running) {
				Debug.debug0(2, "CM: Core not running. Drop oauth config.");
				return;
			}
			// The OAuth config replaces the current one, and its debug filter and encoding take
			// effect at once.
			config = configuration;
			Debug.setFilter(configuration.featureKeyInts[FeatureKeyInt.FK_CLIENT_DEBUG_FILTER]);

			Helpers.setSystemEncoding(config.encoding);

			setSessionState(SessionState.USER_AUTHENTICATION);
			configErrorCount = 0;
			Debug.event("CONFIG_UPDATE OAUTH_CONFIG NETWORK=%s", NetworkType.getName(network.getNetworkType()));
			// The second argument is "code" when the config has an access URL, so a grant code is
			// expected, and "token" otherwise.
			observer.userAuthenticationRequired(
					configuration.oauthConfig.oauthUrl,
					(configuration.oauthConfig.accessUrl != null && !configuration.oauthConfig.accessUrl.isEmpty())
							? "code" : "token");
		}

		@Override
		public final void onAccessTokenReceived(OauthAccessToken accessToken) {
			Debug.debug0(8, "CM: Got access token. Try to get config");
			if (!running) {
				Debug.debug0(2, "CM: Core not running. Drop access token.");
				return;
			}
			// Moving to PROVISION starts the provisioning timer, and stopping modules keeps the
			// old session from running while the config is fetched.
			setSessionState(SessionState.PROVISION);
			stopModules();
			Debug.event("CONFIG_UPDATE ACCESS_TOKEN NETWORK=%s", NetworkType.getName(network.getNetworkType()));
			configUpdater.requestWithAccessToken(config.oauthConfig.configUrl, provisionInfo.deviceToken, accessToken.access_token, null, null);
		}

		@Override
		public final void onConfigReceived(Configuration configuration) {
			Debug.debug1(32, "CM: userConfigInd: ", configuration);
			if (!running) {
				Debug.debug0(2, "CM: Core not running. Drop user config.");
				return;
			}

			// Fail config if critical items aren't there.
			if (sessionState == SessionState.PROVISION
				&& (configuration.userId <= 0
					|| configuration.username == null
					|| configuration.userToken < 0
					|| configuration.serverName == null
					|| (configuration.serverPort <= 0 && configuration.tlsServerPort <= 0)
					|| configuration.serverUrl == null
					|| configuration.globalToken < 0)) {
				Debug.debug0(1, "CM: Invalid client config during provisioning. Bail out.");
				setSessionState(SessionState.UNREGISTERED);
				observer.error(ErrorCode.CONFIG_UPDATE_FAILURE_INTERNAL, null);
				CoreMain.this.reset();
				return;
			}

			// A changed list or server URL purges queued transactions except type 2, because the
			// rest were built against the old URLs.
			if (config != null && (
					(config.listUrl != null && !config.listUrl.equals(configuration.listUrl))
							|| (config.serverUrl != null && !config.serverUrl.equals(configuration.serverUrl)))) {
				Debug.debug0(2, "CM: URL change detected. Cleanup transaction processor queue");
				transactionProcessor.retainTransactions(new int[]{2});
			}

			Helpers.setSystemEncoding(configuration.encoding);

			if (configuration.oauthConfig != null) {
				Debug.debug0(8, "CM: This config has an oauthConfig");
			}

			// Overrides are applied before the config is stored, so configFeatures and the
			// observer both see the adjusted feature keys.
			applyFeatureOverrides(configuration);

			config = configuration;
			configErrorCount = 0;

			configFeatures();

			Debug.event("CONFIG_UPDATE USER_CONFIG NETWORK=%s", NetworkType.getName(network.getNetworkType()));

			observer.storeUserConfiguration(config);

			// The session restarts only when the certificates were accepted. A certificate failure
			// has already been reported, and it resets the core.
			if (setCerts()) {
				if (running) {
					registrationListener.onSessionReset();
				}
			} else {
				CoreMain.this.reset();
			}
		}
	}

	/**
	 * Changes the given config in place to fit the platform. It reads the current config for a
	 * password when the new one has none, so config must be non-null then.
	 */
	private void applyFeatureOverrides(final Configuration configuration) {

		if (configuration.password == null) {
			if (config.password != null && !config.password.isEmpty()) {
				configuration.password = config.password;
			} else {
				Debug.debug0(8, "CM: password null in config. Get from upper layer");
				configuration.password = observer.getPassword();
			}
		}

		// Apply any group or channel mode forced by the platform
		if (configuration.featureKeys[FeatureKey.FK_SHOW_GROUPS] || configuration.featureKeys[FeatureKey.FK_SHOW_CHANNELS]) {
			if (platformInfo.forceGroupOrChannelMode == 1) {
				configuration.featureKeys[FeatureKey.FK_SHOW_GROUPS] = true;
				configuration.featureKeys[FeatureKey.FK_SHOW_CHANNELS] = false;
				configuration.featureKeys[FeatureKey.FK_SINGLE_CHANNEL_ISOLATION] = false;
				configuration.featureKeys[FeatureKey.FK_DEFAULT_CALLEE_AUTO_SELECT] = false;
			} else if (platformInfo.forceGroupOrChannelMode == 2) {
				configuration.featureKeys[FeatureKey.FK_SHOW_GROUPS] = false;
				configuration.featureKeys[FeatureKey.FK_SHOW_CHANNELS] = true;
			}
		}

		if (platformInfo.forceSingleChanelIsolation) {
			configuration.featureKeys[FeatureKey.FK_SHOW_GROUPS] = false;
			configuration.featureKeys[FeatureKey.FK_SHOW_CHANNELS] = true;
			configuration.featureKeys[FeatureKey.FK_SINGLE_CHANNEL_ISOLATION] = true;
			configuration.featureKeys[FeatureKey.FK_ZONES_AUTO_BLOCK] = false;
		}

		// Single channel isolation implies channel mode and call blocking
		if (configuration.featureKeys[FeatureKey.FK_SINGLE_CHANNEL_ISOLATION]) {
			configuration.featureKeys[FeatureKey.FK_SHOW_CHANNELS] = true;
			configuration.featureKeys[FeatureKey.FK_ALLOW_CALL_BLOCK] = true;
			configuration.featureKeys[FeatureKey.FK_ZONES_AUTO_BLOCK] = false;
			configuration.dwellTimer.use = 0;
		}

		// If there is no message support for platform, make sure messaging feature is disabled.
		if (!platformInfo.allowMessaging) {
			configuration.featureKeys[FeatureKey.FK_MESSAGING] = false;
		}

		// Without channel mode an emergency select of "Current TX" becomes "None".
		if (!configuration.featureKeys[FeatureKey.FK_SHOW_CHANNELS]
				&& configuration.emergencyCall != null
				&& "Current TX".equals(configuration.emergencyCall.select.use)) {
			configuration.emergencyCall.select.use = "None";
		}

		if (!platformInfo.allowZones) {
			configuration.featureKeys[FeatureKey.FK_ZONES] = false;
			configuration.featureKeys[FeatureKey.FK_ZONES_AUTO_BLOCK] = false;
		}

		// With zones in effect the default callee is not used
		if (configuration.featureKeys[FeatureKey.FK_ZONES]) {
			configuration.defaultCalleeId.use = 0;
		}
	}

	final class StateMachineErrorListener implements DebugUploader.ErrorListener {

		private StateMachineErrorListener() {
		}

		@Override
		public final void onError(int statusCode, String detail) {
			Debug.debug3(1,
				"CM: SM error=", statusCode,
				", extra=", detail);
			// Upload failures reach the observer as EMAIL_SUPPORT_FAILURE, with the status and any
			// detail in the message.
			String msg = "error=" + statusCode + (detail != null ? ", detail=" + detail : "");
			observer.error(ErrorCode.EMAIL_SUPPORT_FAILURE, msg);
		}
	}

	private final class EventQueueObserver implements EventQueue.Observer {

		private EventQueueObserver() {
		}

		@Override
		public final void error(int err, String errMsg) {
			// Queue error 1 maps to SECURITY_ERROR. Any other queue error is reported as
			// FATAL_ERROR, with its code in the message.
			if (err == 1) {
				observer.error(ErrorCode.SECURITY_ERROR, errMsg);
				return;
			}
			observer.error(ErrorCode.FATAL_ERROR, "EQ(" + err + "): " + errMsg);
		}

		@Override
		public final void processingDelayExceeded(long msElapsed) {
			// Reports how long one event took once the queue finds it too slow, as a
			// PROCESSING_DELAY_EXCEEDED error.
			observer.error(ErrorCode.PROCESSING_DELAY_EXCEEDED, "Processing took " + msElapsed + "ms");
		}
	}

	private final class TransactionErrorListener implements TransactionProcessor.ProcessorCallback {

		private TransactionErrorListener() {
		}

		@Override
		public final void reportError(String errMsg) {
			observer.error(ErrorCode.FATAL_ERROR, errMsg);
		}

		@Override
		public final void onStateChanged(int state) {
			// Processor state changes go to the observer. Request signing follows the voice
			// privacy setting of the call context.
			if (observer != null) {
				observer.transactionProcessorStateChange(state);
			}
		}

		@Override
		public final boolean isSigningEnabled() {
			return callContext.isVoicePrivacy();
		}
	}

	private final class ServiceErrorListener implements TransactionProcessor.ProcessorCallback {

		private ServiceErrorListener() {
		}

		@Override
		public final void reportError(String errMsg) {
			observer.error(ErrorCode.FATAL_ERROR, errMsg);
		}

		/**
		 * The polling processor's state changes are not reported, while its errors are.
		 */
		@Override
		public final void onStateChanged(int state) {}

		@Override
		public final boolean isSigningEnabled() {
			return callContext.isVoicePrivacy();
		}
	}

	public final class LocationUpdateListener implements LocationReporter.ModeListener {

		private LocationUpdateListener() {
		}

		@Override
		public final void onModeChanged(boolean locationSensitive) {
			// With periodic idle reporting on, a live update starts. Otherwise a single fix is
			// taken, but only when idle location is inactive and no call is up.
			if (location != null) {
				if (locationSensitive
					&& config != null && config.featureKeys[FeatureKey.FK_REPORT_LOCATION_IDLE_PERIODIC]) {
					location.updateCurrentLocation();
				} else if (!idleManager.isLocationActive()
					&& !callManager.isInCall()) {
					location.getCurrentLocation(true);
				}
			}
		}
	}

	public final class ListManagerListener implements ListManagerImpl.Callbacks {

		private ListManagerListener() {
		}

		@Override
		public final void onContactInfo(ListManagementResponse.LmEntry[] contacts) {
			callManager.setContactInfo(contacts);
		}

		@Override
		public final void onResult(int status) {
			callManager.onListManagementResult(status);
		}

		@Override
		public final ContactList getContactList() {
			// The list manager reads the lists through these getters, so it always sees the most
			// recently loaded lists or null.
			return contactList;
		}

		@Override
		public final GroupList getGroupList() {
			return groupList;
		}
	}

	/**
	 * Listens to network interface changes for network related events.
	 */
	private final class NetworkListener implements Network.Listener {

		private NetworkListener() {
		}

		@Override
		public final void lowerLayerUp() {
			// Network callbacks are turned into events, so their handling runs on the queue thread
			// with the rest of the state changes.
			eventQueue.enqueue(new LowerLayerUpEvent());
		}

		@Override
		public final void lowerLayerDown(int lowerLayerDownReason) {
			eventQueue.enqueue(new LowerLayerDownEvent(lowerLayerDownReason));
		}

		@Override
		public final void networkChanged() {
			eventQueue.enqueue(new NetworkChangedEvent());
		}

		@Override
		public final void addressForHostname(TcpSocket socket, String name, Network.IpAddress[] addresses) {
			eventQueue.enqueue(new AddressResolvedEvent(socket, name, addresses));
		}
	}

	/**
	 * Starts the client with a user configuration.
	 */
	public final class StartEvent extends EventQueue.Event {
		private final Configuration.ProvisionInfo startProvisionInfo;
		private final Configuration startConfig;
		private final PlatformInfo startPlatformInfo;
		private final ServiceStates startServiceStates;

		StartEvent(Configuration config, PlatformInfo platformInfo, ServiceStates serviceStates, Configuration.ProvisionInfo pInfo) {
			startProvisionInfo = pInfo;
			startConfig = config;
			startPlatformInfo = platformInfo;
			startServiceStates = serviceStates;
		}

		@Override
		public final void process() {
			// A second start while running fails with STARTUP_FAILURE and changes nothing.
			if (running) {
				Debug.debug0(8, "CM: Core already running");
				observer.error(ErrorCode.STARTUP_FAILURE, "Core already running");
				return;
			}

			stopping = false;

			observer.setThreadPriority();

			// Check that config has the needed info
			if (startConfig.userId > 0
					&& startConfig.username != null
					&& startConfig.userToken >= 0
					&& startConfig.serverName != null
					&& (startConfig.serverPort > 0 || startConfig.tlsServerPort > 0)
					&& startConfig.serverUrl != null
					&& startConfig.globalToken >= 0) {
				provisionInfo = startProvisionInfo;
				config = startConfig;
				platformInfo = startPlatformInfo;
				serviceStates = startServiceStates;
				configErrorCount = 0;

				Helpers.setSystemEncoding(config.encoding);

				applyFeatureOverrides(config);

				if (!setCerts()) {
					// setCerts has already reported the error
					return;
				}

				Debug.debug0(8, "CM: attempt normal start");

				listCache.start();

				configFeatures();

				// A network that is down does not stop a normal start. Registration proceeds and
				// the offline handling takes over.
				if (!network.isLowerLayerUp(true)) {
					Debug.debug0(2, "CM: Network down. Start anyway");
				}

				if (!startLowerLayers(true)) {
					observer.error(ErrorCode.STARTUP_FAILURE, "Failed to start lower layers");
					return;
				}

				// running is set only after the lower layers started, and before the state change,
				// because setSessionState refuses non-STOPPED targets while not running.
				running = true;

				if (sessionState == SessionState.STOPPED) {
					setSessionState(SessionState.UNREGISTERED);
				}
			} else {
				observer.error(ErrorCode.STARTUP_FAILURE, "Bad configuration");
			}
		}
	}

	/**
	 * Starts the client with a provision configuration.
	 */
	public final class StartProvisionEvent extends EventQueue.Event {
		private final Configuration.ProvisionInfo startProvisionInfo;
		private final PlatformInfo startPlatformInfo;
		private final ServiceStates startServiceStates;

		StartProvisionEvent(Configuration.ProvisionInfo pInfo, PlatformInfo platformInfo, ServiceStates serviceStates) {
			startProvisionInfo = pInfo;
			startPlatformInfo = platformInfo;
			startServiceStates = serviceStates;
		}

		@Override
		public final void process() {
			if (running) {
				Debug.debug0(8, "CM: Core already running");
				observer.error(ErrorCode.STARTUP_FAILURE, "Core already running");
				return;
			}
			stopping = false;
			observer.setThreadPriority();
			// Only a config URL is required. An empty Configuration stands in until the
			// provisioned user config arrives.
			if (startProvisionInfo.configUrl != null) {
				provisionInfo = startProvisionInfo;
				config = new Configuration();
				platformInfo = startPlatformInfo;
				serviceStates = startServiceStates;
				configErrorCount = 0;

				Helpers.setSystemEncoding(config.encoding);

				Debug.debug0(8, "CM: attempt start with provision config");
				listCache.start();

				configFeatures();

				if (!network.isLowerLayerUp(true)) {
					Debug.debug0(2, "CM: Network down. Waiting to start");
					// With the network down, the core is marked running and goes offline without
					// starting the lower layers.
					running = true;
					setSessionState(SessionState.NETWORK_OFFLINE);
					return;
				}

				if (!startLowerLayers(false)) {
					observer.error(ErrorCode.STARTUP_FAILURE, "Failed to start lower layers");
					return;
				}

				running = true;

				Debug.event("PROVISION_ATTEMPT TOKEN=%s NETWORK=%s",
					Debug.beSensitive(startProvisionInfo.deviceToken),
					NetworkType.getName(network.getNetworkType()));

				// Entering PROVISION starts the 60000 ms timer before the keyed config request is
				// sent.
				setSessionState(SessionState.PROVISION);
				configUpdater.requestConfigUpdateWithKey(startProvisionInfo.configUrl, startProvisionInfo.deviceToken);
				return;
			}
			observer.error(ErrorCode.STARTUP_FAILURE, "Bad configuration");
		}
	}

	private final class StopEvent extends EventQueue.Event {
		private final boolean logoff;

		StopEvent(boolean logoff) {
			this.logoff = logoff;
		}

		@Override
		public final void process() {
			stopping = true;
			// When the primary manager accepts a logoff, reset waits for the STOPPED callback
			// during DEREGISTERING. A refused logoff resets at once.
			if (logoff && primaryManager.logoff()) {
				// Keep running until logged off
				return;
			}
			reset();
		}
	}

	/**
	 * Resolve the provisioning URL from the activation code and start provisioning.
	 */
	public final class ActivateEvent extends EventQueue.Event {
		private String prefix;
		private String domain;
		private final String activationCode;
		private final PlatformInfo activationPlatformInfo;
		private final ServiceStates activationServiceStates;

		ActivateEvent(String url, String domain, String activationCode, PlatformInfo platformInfo, ServiceStates serviceStates) {
			prefix = url;
			this.domain = domain;
			this.activationCode = activationCode;
			activationPlatformInfo = platformInfo;
			activationServiceStates = serviceStates;
		}

		@Override
		public final void process() {
			if (running) {
				Debug.debug0(8, "CM: Core already running");
				observer.error(ErrorCode.STARTUP_FAILURE, "Core already running");
				return;
			}
			// Unlike a plain start, activation needs a well-formed code and a network that is up.
			// Each failure is reported without starting anything.
			if (!Helpers.isStringValidActivationCode(activationCode)) {
				Debug.debug1(2, "CM: Bad activation code: ", Debug.beSensitive(activationCode));
				observer.error(ErrorCode.INVALID_PARAMETER, "Bad activation code");
				return;
			}

			if (!network.isLowerLayerUp(true)) {
				Debug.debug0(2, "CM: Network down");
				observer.error(ErrorCode.NETWORK_OFFLINE, "Network down");
				return;
			}

			stopping = false;
			observer.setThreadPriority();
			config = new Configuration();
			platformInfo = activationPlatformInfo;
			serviceStates = activationServiceStates;
			configErrorCount = 0;

			Helpers.setSystemEncoding(config.encoding);

			listCache.start();

			configFeatures();
			if (!startLowerLayers(false)) {
				observer.error(ErrorCode.STARTUP_FAILURE, "Failed to start lower layers");
				return;
			}

			Debug.debug0(8, "CM: Do consumer provisioning");
			// Determine server location based on the activation code prefix
			if (activationCode.toLowerCase().startsWith("0pt")) {
				prefix = "https://provision-b.service-one.example/provision/handset.php";
			} else if (activationCode.toLowerCase().startsWith("1lp")) {
				if (domain == null) {
					domain = "service-one.example";
				}
				prefix = "https://localprovision." + domain + "/provision/handset.php";
			} else if (activationCode.toLowerCase().startsWith("2fp")) {
				prefix = "https://provision.service-two.example/provision/handset.php";
			} else if (activationCode.toLowerCase().startsWith("3fs")) {
				prefix = "https://provision.stage-service-two.example/provision/handset.php";
			} else if (activationCode.toLowerCase().startsWith("4fd")) {
				prefix = "https://provision.dev-service-two.example/provision/handset.php";
			} else if (prefix == null) {
				prefix = "https://provision.service-one.example/provision/handset.php";
			}

			// The chosen provisioning URL also becomes the debug upload URL until a user config
			// derives one from its server URL.
			debugUploader.setUrl(prefix);

			running = true;

			Debug.event("PROVISION_ATTEMPT CODE=%s NETWORK=%s",
				Debug.beSensitive(activationCode),
				NetworkType.getName(network.getNetworkType()));
			// running is set first so that PROVISION is accepted, and entering it starts the
			// provisioning timer.
			setSessionState(SessionState.PROVISION);

			configUpdater.requestConsumerConfig(prefix, activationCode);
		}
	}

	private final class ForceRegisterEvent extends EventQueue.Event {

		private ForceRegisterEvent() {
		}

		@Override
		public final void process() {
			if (!running || config == null
				|| !config.isValid() || stopping) {
				Debug.debug0(2, "CM: Cannot re-register when not running, stopping or with no config");
			} else {
				// While offline the request is dropped and only logged. Registration happens on
				// its own when the network returns.
				if (sessionState == SessionState.NETWORK_OFFLINE
						|| sessionState == SessionState.NETWORK_OFFLINE_VOICECALL
						|| sessionState == SessionState.NETWORK_OFFLINE_RADIO_OFF) {
					Debug.debug0(2, "CM: Offline in ForceRegister. Waiting");
				} else {
					primaryManager.forceRegister();
				}
			}
		}
	}

	private final class UpdateServiceStatesEvent extends EventQueue.Event {

		private UpdateServiceStatesEvent() {
		}

		@Override
		public final void process() {
			if (!running || config == null
				|| !config.isValid() || stopping) {
				Debug.debug0(2, "CM: Cannot updateServiceStates when not running, stopping or with no config");
				return;
			}

			// When ready with protocol 14 or above, the update goes through the idle manager.
			// Otherwise the primary manager sends it, and either path reports a failure.
			if (updateReadyState() && callContext.getProtocolVersion() >= 14) {
				Debug.debug0(8, "CM: Use IP for service state update");
				if (!idleManager.updateServiceStates(serviceStates)) {
					observer.error(ErrorCode.UPDATE_SERVICE_STATE_FAILURE, null);
				}
			} else if (!primaryManager.updateServiceStates()) {
				observer.error(ErrorCode.UPDATE_SERVICE_STATE_FAILURE, null);
			}
		}
	}

	/**
	 * Set DND on a specific contact or group if allowed.
	 */
	private final class SetDndEvent extends EventQueue.Event {
		private final DndState dndState;

		SetDndEvent(DndState dndState) {
			this.dndState = dndState;
		}

		@Override
		public final void process() {
			// The checks run in order: running, then the block feature, network, readiness and
			// entry type. Only the first check fails silently.
			if (!running || stopping || config == null || listManager == null) {
				Debug.debug0(2, "CM: Cannot setEntryDnd when not running, stopping, no config, or no list manager");
			} else if (!config.featureKeys[FeatureKey.FK_ALLOW_CALL_BLOCK]) {
				observer.error(ErrorCode.OPERATION_NOT_ALLOWED, "setEntryDnd");
			} else if (!network.isLowerLayerUp(false)) {
				observer.error(ErrorCode.NETWORK_OFFLINE, "setEntryDnd");
			} else if (!updateReadyState()) {
				observer.error(ErrorCode.SET_ENTRY_DND_FAILURE, "core not ready");
			} else if (!(dndState.entry instanceof ContactList.Entry)
					&& !(dndState.entry instanceof GroupList.Entry)) {
				observer.error(ErrorCode.OPERATION_NOT_ALLOWED, "Cannot set DnD on entry type "
						+ String.valueOf(dndState.entry != null ? dndState.entry.getClass() : null));
			} else {

				// Use the group entry from the local group list
				boolean soloGroupState = false;
				GroupList.Entry soloGroupEntry = null;
				if (dndState.entry instanceof GroupList.Entry) {
					// The group is looked up again by id in the local group list, so changes apply
					// to the entry that the list and the sanity checks use.
					GroupList.Entry entry_gid = groupList != null ? groupList.getEntryByGid(dndState.entry.id) : null;
					if (entry_gid != null) {
						dndState.entry = entry_gid;
						// Under isolation an unblock is shown locally at once. If the request
						// fails, the failure callback or the id check below restores the block.
						if (!dndState.state && isSingleChannelIsolation()) {
							entry_gid.blocked = false;
							soloGroupState = true;
							soloGroupEntry = entry_gid;
						}
					}

					// End a call on a group that is being blocked in channel mode
					final boolean channelMode = config != null && config.featureKeys[FeatureKey.FK_SHOW_CHANNELS];
					// Blocking a group in channel mode ends its call unless it is an emergency
					// call, with cause 28 on protocol 14 or above and 2 otherwise.
					if (dndState.state && channelMode) {
						final Call call = callManager.getCallByGid(dndState.entry.id);
						if (call != null && !call.isEmergencyCall()) {
							Debug.debug1(8, "CM: End call on block, gid=", dndState.entry.id);
							int cause = callContext.getProtocolVersion() >= 14 ? 28 : 2;
							if (call instanceof CallSession2) {
								((CallSession2)call).endCallWithReason(true, cause, true);
							}
							else {
								call.endCall(2);
							}
						}
					}

					// Type 6 groups are blocked through the matching contact
					if (((GroupList.Entry) dndState.entry).groupType == 6) {
						List.Entry contact_uid = contactList != null ? contactList.getEntryByUid(((GroupList.Entry) dndState.entry).uid) : null;
						if (contact_uid != null) {
							Debug.debug3(8, "CM: Convert gid=", dndState.entry.id, " block request to uid=", contact_uid.id);
							dndState.entry = contact_uid;
						}
					}
				}

				if (dndState.entry.id <= 0) {
					if (soloGroupState) {
						soloGroupEntry.blocked = true;
					}
					observer.error(ErrorCode.SET_ENTRY_DND_FAILURE, "Entry ID not set");
				} else {
					final boolean finalSoloGroupState = soloGroupState;
					final GroupList.Entry finalSoloGroupEntry = soloGroupEntry;
					// The failure callback puts back the blocked flag cleared for isolation. On
					// success the flag stays cleared.
					listManager.setEntryDnd(dndState, () -> {
						if (finalSoloGroupState) {
							// Restore the block state on failure
							finalSoloGroupEntry.blocked = true;
						}
					});
				}
			}
		}
	}

	private final class UpdatePresenceEvent extends EventQueue.Event {

		private UpdatePresenceEvent() {
		}

		@Override
		public final void process() {
			// Not running or stopping is only logged. The other failures are reported to the
			// observer.
			if (!running || stopping) {
				Debug.debug0(2, "CM: Cannot updatePresence when not running or stopping");
			} else if (!network.isLowerLayerUp(false)) {
				observer.error(ErrorCode.NETWORK_OFFLINE, null);
			} else if (!updateReadyState()) {
				observer.error(ErrorCode.UPDATE_PRESENCE_FAILURE, "core not ready");
			} else if (!idleManager.updatePresence(false)) {
				observer.error(ErrorCode.UPDATE_PRESENCE_FAILURE, null);
			}
		}
	}

	private final class GetGroupMemberPresenceEvent extends EventQueue.Event {
		private final GroupList.Entry group;

		GetGroupMemberPresenceEvent(GroupList.Entry subList) {
			group = subList;
		}

		@Override
		public final void process() {
			// The group is checked against the local list. Large groups and groups without a
			// server index fail, and the member list load must start before presence is requested.
			if (!running || stopping || group == null) {
				Debug.debug0(2, "CM: Cannot getGroupMemberPresence when not running, stopping, or null group");
			} else if (!network.isLowerLayerUp(false)) {
				observer.error(ErrorCode.NETWORK_OFFLINE, null);
			} else if (!updateReadyState()) {
				observer.groupMemberPresenceFailure(group.id);
			} else {
				GroupList.Entry theGroup = (groupList != null) ? groupList.getEntryByGid(group.id) : null;
				if (theGroup == null) {
					observer.groupMemberPresenceFailure(group.id);
				} else if (theGroup.largeGroup) {
					observer.error(ErrorCode.OPERATION_NOT_ALLOWED, "Large Group");
				} else {
					int i = theGroup.serverIndex;
					if (i < 0) {
						observer.groupMemberPresenceFailure(group.id);
					} else {
						Debug.debug5(32,
							"CM: Load list for index=", i,
							", group name=", theGroup.getFullyQualifiedName(),
							", GID=", group.id);
						if (!listCache.loadList(3, group.id)) {
							observer.groupMemberPresenceFailure(group.id);
						} else if (!idleManager.requestGroupMemberPresence(groupList.version,
								i + 3, group.id)) {
							observer.groupMemberPresenceFailure(group.id);
						} else {
							GroupMemberPresenceRequest gmpr = new GroupMemberPresenceRequest();
							gmpr.gid = group.id;
							pendingGroupMemberRequests.put(group.id, gmpr);
						}
					}
				}
			}
		}
	}

	private final class EmailSupportEvent extends EventQueue.Event {
		private final String serverUrl;
		private final byte[] logData;

		EmailSupportEvent(String theServerUrl, byte[] subscribeMsg) {
			serverUrl = theServerUrl;
			logData = subscribeMsg;
		}

		@Override
		public final void process() {
			// A null server URL keeps the upload URL set by configFeatures or ActivateEvent.
			if (serverUrl != null) {
				debugUploader.setUrl(serverUrl);
			}
			debugUploader.upload(logData);
		}
	}

	private final class SetGrantCodeEvent extends EventQueue.Event {

		private final String grantCode;
		private final Hashtable params;
		private final Hashtable headers;

		SetGrantCodeEvent(String grantCode, Hashtable params, Hashtable headers) {
			this.grantCode = grantCode;
			this.params = params;
			this.headers = headers;
		}

		@Override
		public final void process() {
			if (running && config != null && !stopping) {
				// A grant code needs an OAuth access URL. The session enters PROVISION and the
				// token is requested with the platform client id.
				if (config.oauthConfig != null
					&& config.oauthConfig.accessUrl != null
					&& !config.oauthConfig.accessUrl.isEmpty()) {
					setSessionState(SessionState.PROVISION);
					configUpdater.requestOauthToken(config.oauthConfig.accessUrl, grantCode, platformInfo.clientId, params, headers);
				} else {
					Debug.debug1(2, "CM: Cannot setGrantCode invalid config.oauthConfig=", config.oauthConfig == null);
					observer.error(ErrorCode.STARTUP_FAILURE, "No or bad oauth config");
				}
			} else {
				Debug.debug5(2,
					"CM: Cannot setGrantCode when not running=", !running,
					", stopping=", stopping,
					", or with no config=", config == null);
				observer.error(ErrorCode.STARTUP_FAILURE, "setGrantCode");
			}
		}
	}

	private final class SetAccessTokenEvent extends EventQueue.Event {

		private final String accessToken;
		private final Hashtable params;
		private final Hashtable headers;

		SetAccessTokenEvent(String accessToken, Hashtable params, Hashtable headers) {
			this.accessToken = accessToken;
			this.params = params;
			this.headers = headers;
		}

		@Override
		public final void process() {
			if (running && config != null && !stopping) {
				// An access token needs the OAuth config URL and a device token. Modules stop
				// while the user config is fetched.
				if (config.oauthConfig != null
					&& config.oauthConfig.configUrl != null
					&& provisionInfo != null
					&& provisionInfo.deviceToken != null) {
					setSessionState(SessionState.PROVISION);
					stopModules();
					configUpdater.requestWithAccessToken(config.oauthConfig.configUrl, provisionInfo.deviceToken, accessToken, params, headers);
				} else {
					Debug.debug3(2,
						"CM: Cannot setAccessToken invalid: config.oauthConfig=", config.oauthConfig == null,
						" provisionConfig=", provisionInfo == null);
					observer.error(ErrorCode.STARTUP_FAILURE, "No or bad oauth config");
				}
			} else {
				Debug.debug5(2,
					"CM: Cannot setAccessToken when not running=", !running,
					", stopping=", stopping,
					", or with no config=", config == null);
				observer.error(ErrorCode.STARTUP_FAILURE, "setAccessToken");
			}
		}
	}

	private final class LowerLayerUpEvent extends EventQueue.Event {

		private LowerLayerUpEvent() {
		}

		@Override
		public final void process() {
			Debug.debug3(8, "CM: LowerLayerUp: ", SessionState.getName(sessionState), ": ", SessionState.getName(lastSessionState));
			// The state remembered before going offline is restored before the modules learn the
			// network is back, so their callbacks land on the restored state.
			if (sessionState == SessionState.NETWORK_OFFLINE
				|| sessionState == SessionState.NETWORK_OFFLINE_VOICECALL
				|| sessionState == SessionState.NETWORK_OFFLINE_RADIO_OFF) {
				setSessionState(lastSessionState);
			}
			primaryManager.lowerLayerUp();
			callManager.lowerLayerUp();
			observer.lowerLayerUp();
		}
	}

	private final class LowerLayerDownEvent extends EventQueue.Event {
		private final int reason;

		LowerLayerDownEvent(int lowerLayerDownReason) {
			reason = lowerLayerDownReason;
		}

		@Override
		public final void process() {
			Debug.debug5(8,
				"CM: LowerLayerDown: ", SessionState.getName(sessionState),
				": ", SessionState.getName(lastSessionState),
				": ", reason);
			// The current state is remembered before modules react to the loss, unless the session
			// is already offline.
			if (sessionState != SessionState.NETWORK_OFFLINE
				&& sessionState != SessionState.NETWORK_OFFLINE_VOICECALL
				&& sessionState != SessionState.NETWORK_OFFLINE_RADIO_OFF) {
				lastSessionState = sessionState;
			}

			primaryManager.lowerLayerDown(reason);
			callManager.lowerLayerDown();

			int netType = network.getNetworkType();

			// Reason 1 means a voice call and reason 2 means the radio is off, each with its own
			// offline state. Any other reason gives NETWORK_OFFLINE and a signal report.
			if (reason == 1) {
				Debug.debug0(2, "CM: Going offline for voicecall");
				Debug.event("NETWORK_OFFLINE NETWORK=%s REASON=VOICECALL",
					NetworkType.getName(netType));
				setSessionState(SessionState.NETWORK_OFFLINE_VOICECALL);
			} else if (reason == 2) {
				Debug.debug0(2, "CM: Going offline, radio turned off");
				Debug.event("NETWORK_OFFLINE NETWORK=%s REASON=RADIO_OFF",
					NetworkType.getName(netType));
				setSessionState(SessionState.NETWORK_OFFLINE_RADIO_OFF);
			} else {
				Debug.debug0(2, "CM: Going offline");
				Debug.event("NETWORK_OFFLINE NETWORK=%s REASON=OTHER",
					NetworkType.getName(netType));
				if (Debug.hasSensitive()) {
					SignalStrengthReport bsAndSS = network.getSignalStrength();
					if (bsAndSS != null) {
						if (location != null) {
							bsAndSS = new SignalStrengthReport(bsAndSS, location.getCurrentLocation(false));
						}
						bsAndSS.outputEvent();
					}
				}
				setSessionState(SessionState.NETWORK_OFFLINE);
			}
		}
	}

	private final class NetworkChangedEvent extends EventQueue.Event {

		private NetworkChangedEvent() {
		}

		@Override
		public final void process() {
			primaryManager.networkChanged();
			callManager.networkChanged();
		}
	}

	private final class AddressResolvedEvent extends EventQueue.Event {
		private TcpSocket socket;
		private String hostname;
		private Network.IpAddress[] addresses;

		AddressResolvedEvent(TcpSocket socket, String name, Network.IpAddress[] addresses) {
			this.socket = socket;
			hostname = name;
			this.addresses = addresses;
		}

		@Override
		public final void process() {
			primaryManager.addressForHostname(socket, hostname, addresses);
		}
	}

	/**
	 * gid is the group the request was sent for. refetch is set when the member list version did
	 * not match, so the next load of that list repeats the presence request.
	 */
	private static final class GroupMemberPresenceRequest {
		int gid;
		boolean refetch;
	}
}
