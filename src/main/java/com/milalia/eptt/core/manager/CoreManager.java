/*
 * Coordinates the whole push-to-talk core. The constructor builds the signaling channels, protocol
 * engine, transaction queues and registration, presence, list, call and config components, and
 * wires each one's callbacks to an inner handler class. Public `Main` methods mostly wrap their
 * work in `EventQueue.Event` tasks, which run in order on one dedicated thread; the handlers then
 * read and change shared fields such as `sessionState`, `configuration`, the cached lists and
 * presence arrays. Session state is a plain int that changes only through `setSessionState`, which
 * also pauses or resumes the transaction processor, remembers the previous state while offline and
 * notifies the observer. Readiness is derived in `updateReadyState` from the primary connection
 * and the session state. Configuration arrives through `start`, provisioning or
 * `ConfigUpdateClient` callbacks, is pushed into components by `configureFeatures`, and `reset`
 * tears everything back down to state 0.
 */
package com.milalia.eptt.core.manager;

import com.milalia.eptt.core.api.Call;
import com.milalia.eptt.core.api.CallManager;
import com.milalia.eptt.core.api.ListManager;
import com.milalia.eptt.core.api.LocationManager;
import com.milalia.eptt.core.api.Main;
import com.milalia.eptt.core.api.MessageManager;
import com.milalia.eptt.core.call.CallImpl;
import com.milalia.eptt.core.call.CallManagerImpl;
import com.milalia.eptt.core.call.CallSession;
import com.milalia.eptt.core.common.CallManagerState;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.DndState;
import com.milalia.eptt.core.common.ErrorCode;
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
import com.milalia.eptt.core.config.ConfigUpdateClient;
import com.milalia.eptt.core.events.EventQueue;
import com.milalia.eptt.core.listcache.ListCache;
import com.milalia.eptt.core.listmanager.ListManagerInternal;
import com.milalia.eptt.core.listproc.ListProcessor;
import com.milalia.eptt.core.location.LocationManagerImpl;
import com.milalia.eptt.core.location.LocationTracker;
import com.milalia.eptt.core.messaging.MessageManagerInternal;
import com.milalia.eptt.core.platform.DB;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.JsonParser;
import com.milalia.eptt.core.platform.Location;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.TcpSocket;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.core.platform.Voice;
import com.milalia.eptt.core.platform.VoicePrivacy;
import com.milalia.eptt.core.platform.VoiceRecorder;
import com.milalia.eptt.core.presence.PresenceManager;
import com.milalia.eptt.core.presence.RegistrationManager;
import com.milalia.eptt.core.protocol.EpttProtocol;
import com.milalia.eptt.core.protocol.LctConfig;
import com.milalia.eptt.core.protocol.LinkStats;
import com.milalia.eptt.core.protocol.NetworkFailureReport;
import com.milalia.eptt.core.protocol.SignalingConnection;
import com.milalia.eptt.core.protocol.TransactionQueue;
import com.milalia.eptt.core.transaction.TransactionProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

public final class CoreManager implements Main
{
	final Network network;
	private final Util util;
	private final VoicePrivacy voicePrivacy;
	/**
	 * Supplied by the platform through `registerLocation`; it stays null until then, so every use
	 * below checks it first.
	 */
	Location location = null;
	private final JsonParser jsonParser;
	/**
	 * Kept even when it is not handed to the call controller, so `configureFeatures` can attach it
	 * later if a new configuration sets `featureKeyInts[6]` above zero.
	 */
	private VoiceRecorder voiceRecorder = null;
	/**
	 * The single ordered task queue; every `Event` built in this class runs on its "EpttCore"
	 * thread.
	 */
	final private EventQueue taskQueue;
	private final SignalingConnection primaryChannel;
	private final SignalingConnection secondaryChannel;
	private final EpttProtocol voiceEngine;
	/**
	 * Only this queue's BUSY/IDLE changes drive the session state (see `ChannelListener`);
	 * `stpControl` is started, stopped and moved between sockets alongside it but has no effect on
	 * state.
	 */
	private final TransactionQueue stpIncoming;
	private final TransactionQueue stpControl;
	private final RegistrationManager registration;
	private final SessionObserver sessionObserver = new SessionObserver();
	private final PresenceManager presence;
	private final ListProcessor listProcessor;
	private final CallManagerImpl callController;
	private final ListCache listCache;
	private final ConfigUpdateClient configUpdater;
	private ListManagerInternal listManager;
	private final ListManagerHandler listManagerObserver = new ListManagerHandler();
	private LocationManagerImpl locationService;
	private MessageManagerInternal messageManager;
	private final SupportUploader2 debugUploader;
	private LocationTracker locationDriver;
	/**
	 * Main processor for list, message and location transactions. It starts paused and is resumed
	 * only when the network is up and the session reaches states 4 to 8, or when registration
	 * reports the primary connection ready.
	 */
	private final TransactionProcessor transactionProcessor;
	/**
	 * Carries config-update and debug-upload traffic; it is resumed at construction and never
	 * paused here, so provisioning requests can run before any registration exists.
	 */
	private final TransactionProcessor auxTransactionProcessor;
	
	Main.Observer observer = null;
	/**
	 * Current session state, changed only through `setSessionState` (plus the direct reassignments
	 * inside it and in `reset`).
	 */
	private int sessionState = 0;
	/**
	 * State to return to once the network comes back; it is written while the session is in one of
	 * the offline states 11, 12 or 13.
	 */
	private int savedSessionState = 0;
	/**
	 * Last call-manager state reported through `CallEventHandler.onCallStateChanged`.
	 */
	private int callState = 0;
	private Configuration.ProvisionInfo provisionInfo = null;
	private Configuration configuration = null;
	private PlatformInfo platformInfo = null;
	private ServiceStates serviceStates = null;
	/**
	 * Cached result of `updateReadyState`; the observer hears `readyStateChange` only when this
	 * value flips.
	 */
	private boolean ready = false;
	/**
	 * Starts at 5, the lowest version `onServiceVersion` accepts for service 0, and goes back to 5
	 * on `reset`.
	 */
	private int listSyncerVersion = 5;
	private ContactList contactList = null;
	/**
	 * Presence values by list position, waiting to be applied to `contactList`; a version of -1
	 * means none was received, and the version check only applies when both versions are positive.
	 */
	private int[] contactPresence = null;
	private int contactPresenceVersion = -1;
	/**
	 * Set after the first contact list is handed to the observer. From then on, list updates whose
	 * presence is missing or mismatched are held back until matching presence arrives.
	 */
	private boolean contactListDelivered = false;
	private GroupList groupList = null;
	private int[] groupPresence = null;
	private int groupPresenceVersion = -1;
	private boolean groupListDelivered = false;
	/**
	 * Outstanding group-member presence requests keyed by gid. An entry is added only after the
	 * presence request was sent, and removed when the result is delivered or the request fails.
	 */
	private final HashMap<Integer, GroupMemberRequest> pendingGroupPresence = new HashMap<>();
	private boolean running = false;
	private boolean stopping;
	/**
	 * True once the server reports service 0 as supported; together with `messagingEnabled` it
	 * decides whether the message manager is enabled and whether a first message sync is
	 * scheduled.
	 */
	private boolean featureSupported = false;
	private boolean messagingEnabled = false;
	private boolean messageSyncPending = false;
	private boolean locationFeatureSupported = false;
	private boolean locationReady = false;
	/**
	 * Allows only one config refetch after a certificate-type registration error; cleared on
	 * `reset`.
	 */
	private boolean certRefetchAttempted = false;
	/**
	 * Counts config-update failures since the last good config. While it stays below 3 and a valid
	 * configuration exists, `onFailure` retries the session instead of giving up.
	 */
	private int configErrorCount = 0;
	ProvisionTimerTask provisionTimer = null;
	
	/**
	 * Wiring order matters. The task thread starts first so callbacks raised while building the
	 * components can already be queued; `transactionProcessor` must exist before `listCache`, and
	 * `stpControl` before `callController`, because both are passed in as dependencies.
	 */
	public CoreManager(DB db, Network network, Util util, Voice vocoder,
			VoicePrivacy vp, JsonParser jsonParser)
	{
		this.network = network;
		this.network.registerListener(new NetworkListenerHandler());
		this.util = util;
		this.voicePrivacy = vp;
		this.jsonParser = jsonParser;
		
		taskQueue = new EventQueue(util, false);
		taskQueue.setListener(new TaskQueueErrorHandler());
		// The queue runs on its own thread at maximum priority; everything enqueued below and from
		// the public API executes there, one task at a time.
		Thread thread = new Thread(taskQueue, "EpttCore");
		thread.setPriority(Thread.MAX_PRIORITY);
		thread.start();
		
		// Two signaling connections with ids 0 and 1. Both are handed to registration and to both
		// STP queues; registration later decides which one is primary.
		primaryChannel = new SignalingConnection(0, taskQueue, this.network, this.util, vp);
		secondaryChannel = new SignalingConnection(1, taskQueue, this.network, this.util, vp);
		
		voiceEngine = new EpttProtocol(this.network, util, vp, vocoder);
		voiceEngine.setVocoderFormat(vocoder.getVocoderFormat());
		
		stpIncoming = new TransactionQueue(this.network, util);
		stpIncoming.addListener(new ChannelListener(stpIncoming));
		stpIncoming.setLogTag("STP-I");
		
		stpControl = new TransactionQueue(this.network, util);
		stpControl.addListener(new ChannelListener(stpControl));
		stpControl.setLogTag("STP-C");
		
		registration = new RegistrationManager(util, this.network,
				taskQueue, voiceEngine, vp, primaryChannel, secondaryChannel);
		registration.setObserver(sessionObserver);
		
		presence = new PresenceManager(util, this.network, voiceEngine, stpIncoming);
		presence.setListener(new GroupPresenceObserver());
		
		listProcessor = new ListProcessor(util, voiceEngine, stpIncoming);
		listProcessor.setListener(new ListProcessorHandler());
		
		auxTransactionProcessor = new TransactionProcessor(taskQueue, this.network, this.util, vp);
		auxTransactionProcessor.setStateListener(new TransactionErrorHandler());
		// Resumed immediately so `configUpdater` and `debugUploader` can send requests during
		// provisioning, before any session exists.
		auxTransactionProcessor.resumeProcessing();
		
		configUpdater = new ConfigUpdateClient(vp, jsonParser, auxTransactionProcessor);
		configUpdater.setListener(new ConfigUpdaterHandler());
		
		debugUploader = new SupportUploader2(auxTransactionProcessor);
		debugUploader.setListener(new DebugUploadErrorHandler());
		
		transactionProcessor = new TransactionProcessor(taskQueue, this.network, this.util, vp);
		transactionProcessor.setStateListener(new TransactionEventHandler());
		// Held paused until `setSessionState` or the registration observer sees the session come
		// online.
		transactionProcessor.pauseProcessing();
		
		listCache = new ListCache(taskQueue, db, this.network, vp, jsonParser, transactionProcessor);
		listCache.addListener(new ListCacheEventHandler());
		
		callController = new CallManagerImpl(taskQueue, this.util, this.network, vocoder, voiceEngine, vp, listCache, stpControl);
		callController.setListener(new CallEventHandler());
	}
	
	@Override
	public final void registerObserver(Main.Observer observer)
	{
		this.observer = observer;
	}
	
	/**
	 * Acts only when a different instance (or null) is passed; re-passing the same object does
	 * nothing.
	 */
	@Override
	public final void registerLocation(Location location)
	{
		if (this.location != location) {
			Debug.debug1(8, "CM: register location: null? ", location == null ? "Yes" : "No");
			this.location = location;
			// Push the new location to registration, presence and call modules according to
			// feature keys 27 and 26, then to the tracker.
			updateLocationRegistration();
			configureLocationDriver();
			
			if (location != null) {
				// With no call in progress (callState 0) and idle location allowed, an initial
				// presence report is started; during a talk spurt with in-call location allowed,
				// an immediate fix is requested instead.
				if (callState == 0 &&
						configuration != null && configuration.featureKeys[27]) {
					presence.startInitialReport();
				} else if (callController.isTalking() &&
						configuration != null && configuration.featureKeys[26] ) {
					this.location.updateCurrentLocation();
				}
			}
		}
	}
	
	@Override
	public final void registerVoiceRecorder(VoiceRecorder voiceRecorder)
	{
		this.voiceRecorder = voiceRecorder;
		
		// A null recorder is always forwarded so the call controller drops any previous one; a
		// real recorder is forwarded only if the current configuration enables recording,
		// otherwise it waits in the field for `configureFeatures`.
		if (voiceRecorder == null || (configuration != null && configuration.featureKeyInts[6] > 0)) {
			this.callController.setVoiceRecorder(voiceRecorder);
		}
	}
	
	@Override
	public final boolean start(Configuration configuration, PlatformInfo platformInfo,
			ServiceStates serviceStates, Configuration.ProvisionInfo pProvisionInfo)
	{
		// Only argument presence is checked here. A true result means the start task was queued;
		// configuration problems are reported later through `observer.error` from `StartTask`.
		if ((observer == null) || (configuration == null) || (platformInfo == null) ||
				(serviceStates == null) || (pProvisionInfo == null)) {
			return false;
		}
		
		taskQueue.enqueue(new StartTask(configuration, platformInfo, serviceStates, pProvisionInfo));
		return true;
	}
	
	@Override
	public final boolean startWithProvisionConfig(Configuration.ProvisionInfo provisionInfo,
			PlatformInfo platformInfo, ServiceStates serviceStates)
	{
		if ((observer == null) || (provisionInfo == null) || (platformInfo == null) || (serviceStates == null)) {
			return false;
		}
		
		taskQueue.enqueue(new ProvisionStartTask(provisionInfo, platformInfo, serviceStates));
		return true;
	}
	
	@Override
	public final void stop(boolean stopAtomically)
	{
		// The flag becomes `StopTask.stopCleanly`: true tries a deregistration first, false resets
		// at once.
		taskQueue.enqueue(new StopTask(stopAtomically));
	}
	
	@Override
	public final boolean provisionActivate(String activationCode, PlatformInfo platformInfo, ServiceStates serviceStates)
	{
		Debug.debug1(32, "CM: provisionActivate: ", Debug.beSensitive(activationCode));
		
		if ((observer == null) || (platformInfo == null) || (serviceStates == null) || (activationCode == null)) {
			return false;
		}
		
		// No server URL or domain is given, so `ActivateTask` chooses the URL from the activation
		// code's prefix or falls back to its default.
		taskQueue.enqueue(new ActivateTask(null, null, activationCode, platformInfo, serviceStates));
		return true;
	}
	
	@Override
	public final boolean provisionActivate(String serverUrl, String activationCode, PlatformInfo platformInfo, ServiceStates serviceStates)
	{
		Debug.debug1(32, "CM: provisionActivate: ", Debug.beSensitive(activationCode));
		
		if ((observer == null) || (platformInfo == null) || (serviceStates == null) || (activationCode == null)) {
			return false;
		}
		
		taskQueue.enqueue(new ActivateTask(serverUrl, null, activationCode, platformInfo, serviceStates));
		return true;
	}
	
	@Override
	public final boolean provisionActivate(String serverUrl, String serverDomain, String activationCode,
			PlatformInfo platformInfo, ServiceStates serviceStates)
	{
		Debug.debug1(32, "CM: provisionActivate: ", Debug.beSensitive(activationCode));
		
		if ((observer == null) || (platformInfo == null) || (serviceStates == null) || (activationCode == null)) {
			return false;
		}
		
		taskQueue.enqueue(new ActivateTask(serverUrl, serverDomain, activationCode, platformInfo, serviceStates));
		return true;
	}
	
	@Override
	public final boolean isRunning()
	{
		// Also true while a start task is still queued, so a caller asking right after `start`
		// returns already sees the core as running.
		return running || taskQueue.hasStartupEvent();
	}
	
	@Override
	public final boolean isVoicePrivacy()
	{
		return voiceEngine.isEncrypted();
	}
	
	@Override
	public final CallManager getCallManager()
	{
		return callController;
	}
	
	@Override
	public final ListManager getListManager()
	{
		// Null until the server reports list manager service version 4 or higher through
		// `onServiceVersion`, and null again after `reset`.
		return listManager;
	}
	
	@Override
	public final LocationManager getLocationManager()
	{
		// Created only when a location service version arrives and feature key 19 or 1 is set;
		// otherwise it stays null.
		return locationService;
	}
	
	@Override
	public final MessageManager getMessageManager()
	{
		return messageManager;
	}
	
	@Override
	public final LinkedHashMap<String, String> getDebugInfo()
	{
		// Sections are added in a fixed order. If two components use the same key, the later value
		// replaces the earlier one but keeps the first insertion position, as
		// `LinkedHashMap.putAll` does.
		LinkedHashMap<String, String> ret = new LinkedHashMap<>(64);
		
		LinkedHashMap<String, String> coreState = new LinkedHashMap<>(2);
		coreState.put("CoreMain", null);
		coreState.put("State", SessionState.getName(sessionState));
		ret.putAll(coreState);
		
		ret.putAll(registration.getDebugState());
		ret.putAll(listProcessor.getDebugState());
		ret.putAll(listCache.getDebugState());
		ret.putAll(voiceEngine.describe());
		ret.putAll(transactionProcessor.getStatusInfo());
		ret.putAll(taskQueue.dumpState());
		
		return ret;
	}
	
	@Override
	public final int getSessionState()
	{
		return sessionState;
	}
	
	@Override
	public final boolean isReady()
	{
		// Recomputes readiness instead of returning the cached flag, so calling it can also fire
		// `readyStateChange` on the observer.
		return updateReadyState();
	}
	
	@Override
	public final void forceRegister()
	{
		taskQueue.enqueue(new ForceRegisterTask());
	}
	
	@Override
	public final void updateServiceStates()
	{
		taskQueue.enqueue(new UpdateServiceStatesTask());
	}
	
	@Override
	public final void setEntryDnd(DndState dndState)
	{
		taskQueue.enqueue(new SetDndTask(dndState));
	}
	
	@Override
	public final void updatePresence()
	{
		taskQueue.enqueue(new UpdatePresenceTask());
	}
	
	@Override
	public final void getGroupMemberPresence(GroupList.Entry group)
	{
		taskQueue.enqueue(new GetGroupMemberPresenceTask(group));
	}

	@Override
	public final void emailSupport(byte[] buffer)
	{
		taskQueue.enqueue(new EmailSupportTask(null, buffer));
	}
	
	@Override
	public final void emailSupport(String supportUrl, byte[] buffer)
	{
		taskQueue.enqueue(new EmailSupportTask(supportUrl, buffer));
	}

	@Override
	public final void setGrantCode(String grantCode, Hashtable<String, String> paramsMap, Hashtable<String, String> headerMap)
	{
		taskQueue.enqueue(new SetGrantCodeTask(grantCode, paramsMap, headerMap));
	}
	
	@Override
	public final void setAccessToken(String accessToken, Hashtable<String, String> paramsMap, Hashtable<String, String> headerMap)
	{
		taskQueue.enqueue(new SetAccessTokenTask(accessToken, paramsMap, headerMap));
	}
	
	@Override
	public final String getVersion()
	{
		return "3.7.0.2789";
	}
	
	@Override
	public final void kickTransactionProcessor()
	{
		// Runs directly on the caller's thread, unlike most API methods, which go through
		// `taskQueue`.
		transactionProcessor.restartProcessing();
	}
	
	@Override
	public final void reportSocketConnectTime(boolean connected)
	{
		registration.reportSocketConnectTime(connected);
	}
	
	@Override
	public final void sendPing()
	{
		presence.sendKeepAlive();
	}
	
	@Override
	public final Network.IpAddress getPrimaryIpAddress()
	{
		return registration.getPrimary().getIpAddress();
	}

	@Override
	public final int getProtocolVersion()
	{
		return voiceEngine.getProtocolVersion();
	}
	
	@Override
	public final void clearListFetchFailures()
	{
		// Wrapped in an event so the list cache's failed-fetch queue is touched only from the core
		// thread.
		taskQueue.enqueue(new EventQueue.Event() {
			@Override
			public final void execute() {
				listCache.requeueFailedFetches();
			}
		});
	}
	
	@Override
	public final int getLifetime()
	{
		return registration.getLifetime();
	}
	
	/**
	 * Returns the core to stopped state 0. It drops feature flags and the provision timer, clears
	 * config, lists and presence, disables the tracker, cancels queued transactions, stops the
	 * list cache and components, and purges pending tasks. `running` is cleared last because
	 * `setSessionState` ignores calls once `running` is false, and the observer would not hear the
	 * move to 0.
	 */
	final void reset()
	{
		featureSupported = false;
		messagingEnabled = false;
		messageSyncPending = false;
		locationFeatureSupported = false;
		locationReady = false;
		cancelProvisionTimer();
		locationService = null;
		listManager = null;
		certRefetchAttempted = false;
		configErrorCount = 0;
		
		configuration = null;
		serviceStates = null;
		contactList = null;
		contactPresence = null;
		contactPresenceVersion = -1;
		contactListDelivered = false;
		groupList = null;
		groupPresence = null;
		groupPresenceVersion = -1;
		groupListDelivered = false;
		pendingGroupPresence.clear();
		if (locationDriver != null) {
			// A tracker that already exists is kept, but it is given a config with tracking off
			// and zero rates rather than being dropped.
			locationDriver.setConfig(new LctConfig(false, 0, 0));
		}
		
		auxTransactionProcessor.cancelNonKeptTransactions(new int[] {SupportUploader2.uploadType});
		
		transactionProcessor.pauseProcessing();
		// Type 2 is passed to `cancelNonKeptTransactions`. A true result, which the log reads as
		// transactions still pending, keeps `messageManager` alive so those transactions can
		// complete.
		if (!transactionProcessor.cancelNonKeptTransactions(new int[] {2})) {
			messageManager = null;
		} else {
			Debug.debug0(2, "CM: keep mm around since there are transactions pending");
		}
		
		listCache.stop();
		stopComponents();
		
		if (voicePrivacy != null) {
			voicePrivacy.reset();
		}
		// `setSessionState` only accepts state 15 while in state 10, so a provisioning session is
		// first relabeled 1; otherwise the move to 0 below would be refused and the observer never
		// told.
		if (sessionState == 10) {
			sessionState = 1;
		}
		setSessionState(0);
		taskQueue.purgeQueue(true);
		listSyncerVersion = 5;
		stopping = false;
		running = false;
	}
	
	/**
	 * Both STP queues are started on both channels before the list processor. Provisioning paths
	 * pass false because they have no user configuration to register with yet. A false result
	 * leaves the already started queues running; callers report the error themselves.
	 */
	private boolean startLowerLayers(boolean startUpdatingRegistration)
	{
		stpIncoming.start(primaryChannel, secondaryChannel);
		stpControl.start(primaryChannel, secondaryChannel);
		
		if (!listProcessor.start() || !callController.allCallsReady()) {
			return false;
		}
		Debug.debug0(8, "IP: start");
		if (startUpdatingRegistration) {
			return registration.start(configuration, platformInfo, serviceStates);
		}
		return true;
	}
	
	/**
	 * Stops call, list, presence, registration and both STP queues. The list cache and transaction
	 * processors are left alone, so callers that need them cleared do it separately.
	 */
	private void stopComponents()
	{
		callController.reset();
		listProcessor.stop();
		presence.onPacketError();
		registration.stop();
		stpIncoming.stop();
		stpControl.stop();
	}
	
	/**
	 * Outcome of pushing cached presence onto a cached list; the list-data handlers use it to
	 * decide whether to deliver the list now or wait for fresh presence.
	 */
	enum PresenceResult {
		Success,
		ListNull,
		PresenceNull,
		ListPresenceVersionMismatch;
	}
	
	private PresenceResult applyContactPresence()
	{
		if (contactList == null) {
			Debug.debug0(2, "CM: Contact List null");
			return PresenceResult.ListNull;
		}
		if (contactPresence == null) {
			Debug.debug0(2, "CM: Contact presence null");
			return PresenceResult.PresenceNull;
		}
		// The versions are compared only when both are positive. For example, list version 7 with
		// presence version 6 drops the presence and returns a mismatch, while presence version -1
		// (never received) is applied to any list.
		if ((contactList.version > 0) && (contactPresenceVersion > 0) &&
				(contactList.version != contactPresenceVersion)) {
			Debug.debug3(2, "CM: Drop contactPresence because ", contactList.version, " != ", contactPresenceVersion);
			contactPresence = null;
			return PresenceResult.ListPresenceVersionMismatch;
		}
		
		// Applied by position. Presence slots beyond the list's length are only logged, and list
		// entries beyond the presence array keep their previous presence value.
		for (int i = 0; i < contactPresence.length; i++) {
			ContactList.Entry entry = contactList.getEntry(i);
			if (entry == null) {
				Debug.debug1(2, "CM: ContactList presence mismatch at index ", i);
			} else {
				entry.presence = contactPresence[i];
				Debug.debug5(96, "CM: ContactPresence: ", i, ": ", entry.username, "=", Presence.getName(entry.presence));
			}
		}
		return PresenceResult.Success;
	}
	
	private void applyChannelIsolation()
	{
		// Needs `listManager` because each block is sent through `setEntryDnd`; callers run this
		// only once `groupList` is present.
		if (isSingleChannelIsolation() && listManager != null) {
			// Block every group except the one selected for transmit
			
			CallManagerImpl.SelectedTx selectedTx = callController.getChannelSelection();
			int selectedTxGid = 0;
			// Only a selected transmit target of type 1 names a group; with any other selection
			// the gid stays 0 and every group whose id is not 0 gets blocked.
			if ((selectedTx != null) && (selectedTx.type == 1)) {
				selectedTxGid = selectedTx.id;
			}
			
			GroupList.GroupListIterator it = groupList.iterator();
			while (it.hasNext()) {
				GroupList.Entry group = it.next();
				// Non-blockable groups are forced blockable so isolation can apply to them as
				// well.
				if (!group.blockable) {
					Debug.debug1(64, "CM: single channel isolation. Non-blockable gid=", group.id);
					group.blockable = true;
				}
				
				if (!group.blocked && (group.id != selectedTxGid)) {
					Debug.debug3(8, "CM: single channel isolation. TX=", selectedTxGid, ". Block gid=", group.id);
					// The flag is set locally at once, while the server request runs later as a
					// queued `SetDndTask`; groups already blocked are not requested again.
					group.blocked = true;
					setEntryDnd(new DndState(group, true));
				}
			}
		}
	}
	
	private boolean isSingleChannelIsolation()
	{
		return ((configuration != null) && (configuration.featureKeys[24]));
	}
	
	private PresenceResult applyGroupPresence()
	{
		if (groupList == null) {
			Debug.debug0(2, "CM: Group List null");
			return PresenceResult.ListNull;
		}
		if (groupPresence == null) {
			Debug.debug0(2, "CM: Group presence null");
			return PresenceResult.PresenceNull;
		}
		if ((groupList.version > 0) && (groupPresenceVersion > 0) &&
				(groupList.version != groupPresenceVersion)) {
			Debug.debug3(2, "CM: Drop groupPresence because ", groupList.version, " != ", groupPresenceVersion);
			groupPresence = null;
			return PresenceResult.ListPresenceVersionMismatch;
		}
		
		// When the two lengths differ, only the shorter count is applied. For example, 10 groups
		// with 8 presence values update the first 8 server indexes, and 6 groups with 8 values
		// update 6.
		int entriesCount = groupList.entries.length;
		if (groupPresence.length != entriesCount) {
			Debug.debug3(2, "CM: mismatch between group list entries array and group presence array, ",
					entriesCount, "!=", groupPresence.length);
			if (entriesCount > groupPresence.length) {
				entriesCount = groupPresence.length;
			}
		}
		
		for (int i = 0; i < entriesCount; i++) {
			// Indexed by server index, not by display order, because the presence array follows
			// the server's ordering.
			GroupList.Entry entry = groupList.getEntryByServerIndex(i);
			if (entry == null) {
				Debug.debug1(2, "CM: GroupList.Entry null at presence index ", i);
			} else {
				entry.presence = groupPresence[i];
				Debug.debug5(96, "CM: GroupPresence: ", i, ": ", entry.name, "=", Presence.getName(entry.presence));
			}
		}
		return PresenceResult.Success;
	}
	
	/**
	 * Applies by position like the contact version. It always returns true; slots without a
	 * matching member are only logged.
	 */
	private static boolean applyGroupMemberPresence(GroupMemberList memberList, int[] memberPresence)
	{
		for (int i = 0; i < memberPresence.length; i++) {
			GroupMemberList.Entry entry = memberList.getEntry(i);
			if (entry == null) {
				Debug.debug1(2, "CM: OtherList presence mismatch at index ", i);
			} else {
				entry.presence = memberPresence[i];
				Debug.debug5(32, "CM: GroupMemberPresence: ", i, ": ",
						entry.username, "=", Presence.getName(entry.presence));
			}
		}
		
		return true;
	}
	
	private void onIdleNetworkFailure(boolean antiCollision)
	{
		// The flag is only logged; the one effect is a readiness recheck, which may notify the
		// observer.
		Debug.debug5(2, "CM: idleNetworkFailure: ss=", SessionState.getName(sessionState), ", cms=",
				CallManagerState.getName(callState), ": ", String.valueOf(antiCollision));
		updateReadyState();
	}
	
	private void setSessionState(int newState)
	{
		Debug.debug5(4, "CM: SessionStateChange: ",
				SessionState.getName(sessionState), "->", SessionState.getName(newState),
				", deviceStopping: ", String.valueOf(stopping));
		// Refused until a start task sets `running`, and again after `reset` clears it.
		if (!running) {
			Debug.debug0(1, "CM: Core not running. Cannot change states.");
			return;
		}
		
		// Repeating the current state re-notifies the observer only for states 0 and 1; any other
		// repeat just rechecks readiness.
		if (newState == sessionState) {
			if ((sessionState == 1) ||
					(sessionState == 0)) {
				observer.sessionStateChange(sessionState);
			}
			
			Debug.debug0(2, "CM.setState: newState == state");
			updateReadyState();
			return;
		}
		
		// Component states are read once up front, so every decision below uses the same snapshot.
		RegistrationManager.RegistrationState rpState = registration.getState();
		TransactionQueue.QueueState stpiState = stpIncoming.getState();
		ListProcessor.ListProcessorState lpState = listProcessor.getState();
		boolean networkUp = network.isLowerLayerUp(false);
		int tpState = transactionProcessor.getState();
		
		// Entering states 4 to 8 with the network up resumes a processor that reports state 2 or
		// 3. Entering 4 also starts the first message sync if one is pending and flushes queued
		// location reports.
		if (networkUp && (newState >= 4) &&
				(newState < 9)) {
			if ((tpState == 2) ||
					(tpState == 3)) {
				transactionProcessor.resumeProcessing();
			}
			
			if (newState == 4) {
				if ((messageManager != null) && featureSupported &&
						messagingEnabled && messageSyncPending) {
					Debug.debug0(8, "CM: do first time mesg sync");
					messageSyncPending = false;
					messageManager.startFirstListFetch();
				}
				
				if (locationDriver != null) {
					locationDriver.flushReport();
				}
			}
		} else if (!networkUp || (newState == 1)) {
			transactionProcessor.pauseProcessing();
		}
		
		// While offline, remember the requested state and restore it once the network is back
		if ((sessionState == 11) || (sessionState == 12) ||
				(sessionState == 13)) {
			Debug.debug3(2, "CM.setState: offline: lowerLayerUp: ", String.valueOf(networkUp), ", ", SessionState.getName(savedSessionState));
			if (!networkUp && (newState != 0) &&
					(newState != 11) && (newState != 12) &&
					(newState != 13)) {
				savedSessionState = newState;
				updateReadyState();
				return;
			}
			
			if (networkUp) {
				if ((newState == 11) ||
						(newState == 12) || (newState == 13)) {
					newState = savedSessionState;
				} else if (savedSessionState != 1) {
					savedSessionState = newState;
				}
			}
			Debug.debug3(4, "CM.setState: offline: ", SessionState.getName(newState),
					":", SessionState.getName(savedSessionState));
		}
		
		// A request for 4 is held back or redirected. During a list sync nothing changes; while
		// registration is still REGISTERING it becomes 2; while the incoming STP queue is BUSY it
		// becomes 7. If the redirected state equals the current one, nothing is reported.
		if (newState == 4) {
			cancelProvisionTimer();
			if (lpState == ListProcessor.ListProcessorState.LIST_SYNC) {
				Debug.debug0(2, "CM.setState: LP not idle so not going to idle state");
				updateReadyState();
				return;
			} else if ((rpState == RegistrationManager.RegistrationState.REGISTERING) || (stpiState == TransactionQueue.QueueState.BUSY)) {
				if (rpState == RegistrationManager.RegistrationState.REGISTERING) {
					newState = 2;
				} else {
					newState = 7;
				}

				if (newState == sessionState) {
					Debug.debug0(2, "CM.setState: altered newState == state");
					updateReadyState();
					return;
				}
				sessionState = newState;
			} else {
				sessionState = newState;
				// The initial location report is started only when a location source exists and
				// the call state is not 1.
				if (location != null && callState != 1) {
					presence.startInitialReport();
				}
			}
		} else if (sessionState == 10) {
			if (newState == 15) {
				cancelProvisionTimer();
				sessionState = newState;
			} else {
				updateReadyState();
				return;
			}
		} else if (newState == 1) {
			// Dropping to 1 marks a fresh message sync, to run when state 4 is next reached.
			if (featureSupported && messagingEnabled) {
				messageSyncPending = true;
			}
			
			if ((sessionState == 12) || (sessionState == 11) ||
					(sessionState == 13)) {
				// Leaving offline for 1 while not stopping notifies and returns here; when
				// stopping, it continues to the common path with the same effect.
				if (!stopping) {
					Debug.debug0(4, "CM.setState: OFFLINE -> UNREGISTERED");
					sessionState = newState;
					observer.sessionStateChange(sessionState);
					updateReadyState();
					return;
				}
			}
			sessionState = newState;
		} else {
			if ((newState == 12) || (newState == 11) ||
					(newState == 13)) {
				Debug.debug3(4, "CM.setState: NETWORK_OFFLINE: ", SessionState.getName(sessionState), " -> ", SessionState.getName(newState));
				// Entering an offline state saves the state it came from, unless that was 0 or
				// another offline state, so `LowerLayerUpTask` can return to it.
				if ((sessionState != 0) && (sessionState != 11) && (sessionState != 12) && (sessionState != 13)) {
					savedSessionState = sessionState;
				}
			} else if (newState == 10) {
				// Entering 10 (re)arms a single reusable timer for 60 × 1000 = 60000 ms;
				// `cancelProvisionTimer` clears it when 4 or 15 is reached or on `reset`.
				if (provisionTimer == null) {
					provisionTimer = new ProvisionTimerTask(this);
				}
				Debug.debug0(8, "CM: start provision timer");
				util.scheduleTimer(provisionTimer, 60 * 1000L);
			} else if (newState == 7) {
				// State 7 (incoming queue busy) is accepted only from 4, so a busy queue cannot
				// pull the session out of any other state.
				if (sessionState != 4) {
					Debug.debug1(8, "CM: ignore stp busy state in non-idle session state=",
							SessionState.getName(sessionState));
					updateReadyState();
					return;
				}
			}
			sessionState = newState;
		}
		
		observer.sessionStateChange(sessionState);
		updateReadyState();
	}
	
	/**
	 * Ready requires the primary connection's own readiness and a session state outside the listed
	 * set. Of states 0 to 15, only 2 and 4 to 8 can therefore be ready.
	 */
	private boolean updateReadyState()
	{
		boolean ready = registration.getPrimary().isReady(true);
		if (ready) {
			if ((sessionState == 0) ||
					(sessionState == 1) ||
					(sessionState == 3) ||
					(sessionState == 15) ||
					(sessionState == 9) ||
					(sessionState == 10) ||
					(sessionState == 11) ||
					(sessionState == 13) ||
					(sessionState == 12) ||
					(sessionState == 14)) {
				Debug.debug1(8, "CM: primary indicates ready but session state=", SessionState.getName(sessionState));
				ready = false;
			}
		}
		
		if (this.ready != ready) {
			this.ready = ready;
			observer.readyStateChange(this.ready);
		}
		return this.ready;
	}
	
	private void setCallState(int newState)
	{
		Debug.debug5(4, "CM: CallStateChange: ",
				CallManagerState.getName(callState), "->", CallManagerState.getName(newState),
				", deviceStopping: ", String.valueOf(stopping));
		// Refused while not running; repeated states are dropped without side effects.
		if (!running) {
			Debug.debug0(1, "CM: Core not running. Cannot change states.");
			return;
		} else if (newState == callState) {
			Debug.debug0(2, "CM: setCallState: newState == state");
			return;
		}
		
		boolean lowerLayerUp = network.isLowerLayerUp(false);
		// Returning to call state 0 flushes location reports held during the call (only when
		// online and a tracker exists), then asks presence for an update when the protocol is
		// version 14 or later.
		if (newState == 0) {
			if (lowerLayerUp && ((sessionState >= 4) &&
					(sessionState < 9)) && locationDriver != null) {
				locationDriver.flushReport();
			}
			
			if (voiceEngine.getProtocolVersion() >= 14) {
				presence.onLocationUpdateRequest(false);
			}
		}
		
		callState = newState;
	}
	
	private void configureFeatures()
	{
		Debug.debug0(8, "CM: configFeatures");
		
		// ToS values are applied only when `platformId` differs from 2147483646 and the value lies
		// in 1..255; anything else leaves the current marking untouched.
		if ((platformInfo.platformId != 2147483646) && (configuration.qosInfo != null)) {
			if ((configuration.qosInfo.signalingToS > 0) && (configuration.qosInfo.signalingToS < 256)) {
				Debug.debug1(8, "CM: set signalingToS=", configuration.qosInfo.signalingToS);
				primaryChannel.setTos(configuration.qosInfo.signalingToS);
				secondaryChannel.setTos(configuration.qosInfo.signalingToS);
			}
			
			if ((configuration.qosInfo.voiceToS > 0) && (configuration.qosInfo.voiceToS < 256)) {
				Debug.debug1(8, "CM: set voiceToS=", configuration.qosInfo.voiceToS);
				callController.setCallPriority(configuration.qosInfo.voiceToS);
			}
		}
		
		// More than one call is allowed only when feature key 23 is set and single-channel
		// isolation is off; in that case the platform's `maxCalls` is used, otherwise 1.
		callController.setMaxCalls(configuration.featureKeys[23] &&
				!isSingleChannelIsolation() ? platformInfo.maxCalls : 1,
						configuration.featureKeys[23],
						isSingleChannelIsolation());
		callController.setUser(configuration.userId, configuration.username, configuration.firstname, configuration.lastname);
		callController.setCallTimers(configuration.callTimers);
		if (configuration.serverUrl != null) {
			// The upload URL is the config URL with "handset.php" and everything after it replaced
			// by "debugUpload.php", for example "a/handset.php?x=1" becomes "a/debugUpload.php".
			// An index of 0 or -1 leaves the URL unchanged.
			int index = configuration.serverUrl.indexOf("handset.php");
			if (index > 0) {
				debugUploader.setUrl(configuration.serverUrl.substring(0, index) + "debugUpload.php");
			}
		} else if ((provisionInfo != null) && (provisionInfo.configUrl != null)) {
			int index = provisionInfo.configUrl.indexOf("device.php");
			if (index > 0) {
				debugUploader.setUrl(provisionInfo.configUrl.substring(0, index) + "debugUpload.php");
			}
		} else {
			// With neither a server URL nor a provisioning URL, a fixed upload URL is chosen from
			// the first three characters of the value `observer.getPassword` returns, compared
			// case-insensitively; an unmatched or null value keeps the existing URL.
			String username = observer.getPassword();
			if (username != null) {
				if (username.toLowerCase().startsWith("0pt")) {
					debugUploader.setUrl("https://provision-b.alpha-voice.example/provision/handset.php");
				} else if (username.toLowerCase().startsWith("1lp")) {
					debugUploader.setUrl("https://localprovision.alpha-voice.example/provision/handset.php");
				} else if (username.toLowerCase().startsWith("2fp")) {
					debugUploader.setUrl("https://provision.beta-voice.example/provision/handset.php");
				} else if (username.toLowerCase().startsWith("3fs")) {
					debugUploader.setUrl("https://provision.stage-beta-voice.example/provision/handset.php");
				} else if (username.toLowerCase().startsWith("4fd")) {
					debugUploader.setUrl("https://provision.dev-beta-voice.example/provision/handset.php");
				}
			}
		}

		if (provisionInfo != null) {
			transactionProcessor.setDeviceToken(provisionInfo.deviceToken);
		}
		
		Debug.debug1(32, "CM: list url: ", configuration.listUrl);
		// The list cache gets its URL before the managers below, which derive their own URLs from
		// the same `listUrl`.
		listCache.setConfig(configuration.listUrl, configuration.username);
		updateLocationRegistration();
		configureListManager();
		configureLocationManager();
		configureMessageManager();
		configureLocationDriver();
		
		// Recording is re-decided from this configuration each time: the stored recorder is
		// attached when `featureKeyInts[6]` > 0, otherwise the call controller gets null.
		callController.setVoiceRecorder(configuration.featureKeyInts[6] > 0 ? voiceRecorder : null);
	}
	
	private void configureListManager()
	{
		// Does nothing until the list manager exists; `onServiceVersion` calls it again right
		// after creating one.
		if ((listManager != null) && (configuration != null)) {
			if (configuration.listUrl != null) {
				// Same derivation as the upload URL: "a/list.php" becomes "a/listmanager.php", and
				// a URL without "list.php" after its first character keeps the previous server
				// URL.
				int index = configuration.listUrl.indexOf("list.php");
				if (index > 0) {
					listManager.setServerUrl(configuration.listUrl.substring(0, index) + "listmanager.php");
				}
			}
			
			listManager.setBlockingAllowed(configuration.featureKeys[22]);
			listManager.setContactsAllowed(configuration.featureKeys[3]);
			listManager.setGroupsAllowed(configuration.featureKeys[4]);
		}
	}
	
	private void configureLocationManager()
	{
		if ((locationService != null) && (configuration != null)) {
			if (configuration.listUrl != null) {
				int index = configuration.listUrl.indexOf("list.php");
				if (index > 0) {
					locationService.setServerUrl(configuration.listUrl.substring(0, index) + "locmanager.php");
				}
			}
			
			// Location use needs both the server feature report (`locationFeatureSupported`) and
			// feature key 1 for readiness, so each is set separately.
			locationService.setLocationEnabled(locationFeatureSupported);
			locationService.setReady(configuration.featureKeys[1]);
		}
	}
	
	private void updateLocationRegistration()
	{
		// Feature key 27 controls idle-time location in registration and presence; key 26
		// separately controls location during calls. Without a configuration, both are cleared.
		if ((configuration != null) && configuration.featureKeys[27]) {
			Debug.debug0(8, "CM: register location to idle modules");
			registration.setLocation(location);
			presence.setLocation(location);
		} else {
			Debug.debug0(8, "CM: remove location from idle modules");
			registration.setLocation(null);
			presence.setLocation(null);
		}
		
		if ((configuration != null) && configuration.featureKeys[26]) {
			Debug.debug0(8, "CM: register location to call module");
			callController.setLocation(location);
		} else {
			Debug.debug0(8, "CM: remove location from call module");
			callController.setLocation(null);
		}
	}
	
	private void configureLocationDriver()
	{
		if ((locationDriver != null) && (configuration != null)) {
			if (locationService != null) {
				locationDriver.setManager(locationService);
			}
			// OS-driven mode comes from the platform, while tracking, sample rate and report rate
			// come from the configuration; without key 27 the tracker loses both its location
			// source and its config.
			locationDriver.setOsDriven(platformInfo.locationOsDriven);
			
			if (configuration.featureKeys[27]) {
				locationDriver.setLocation(location);
				boolean trackAllowed = configuration.featureKeys[19];
				int sampleRate = configuration.featureKeyInts[1];
				int reportRate = configuration.featureKeyInts[2];
				locationDriver.setConfig(new LctConfig(trackAllowed, sampleRate, reportRate));
			} else {
				locationDriver.setLocation(null);
				locationDriver.setConfig(null);
			}
		}
	}
	
	private void configureMessageManager()
	{
		if ((messageManager != null) && (configuration != null)) {
			if (configuration.listUrl != null) {
				int index = configuration.listUrl.indexOf("list.php");
				if (index > 0) {
					messageManager.setUrl(configuration.listUrl.substring(0, index) + "msgmanager.php");
				}
			}
			
			messageManager.setEnabled(featureSupported);
			// `messagingEnabled` follows feature key 7. Switching on also schedules a first sync,
			// switching off cancels one, and an unchanged key leaves a pending sync alone.
			if (configuration.featureKeys[7] != messagingEnabled) {
				if (configuration.featureKeys[7]) {
					messagingEnabled = true;
					messageSyncPending = true;
				} else {
					messagingEnabled = false;
					messageSyncPending = false;
				}
			}
			
			messageManager.setAllowed(messagingEnabled);
			messageManager.setStatusListEnabled(messagingEnabled);
			messageManager.setBlockingEnabled(configuration.featureKeys[28]);
		}
	}
	
	private boolean setCertificates()
	{
		// Without voice privacy there is nothing to install and the result is always true.
		if (voicePrivacy != null) {
			int vpErr = 0;
			// A missing bundle or certificate is treated as library error 6, so it is reported as
			// error 55 like the other certificate-format codes.
			if ((configuration.certBundle == null) ||
					(configuration.certificate == null)) {
				vpErr = 6;
			}
			
			if (vpErr == 0) {
				vpErr = voicePrivacy.setIntermediatePublicKeyCertificate(configuration.certBundle);
			}
			
			if (vpErr == 0) {
				vpErr = voicePrivacy.setServerPublicKeyCertificate(configuration.certificate);
			}
			
			// Steps stop at the first failure. Codes 10 and 17 are tolerated and the method still
			// returns true; any other code is mapped and reported, for example 4 becomes 64 and 12
			// falls to the default 56.
			if (vpErr != 0) {
				Debug.debug1(1, "CM: setCerts vplib error=", vpErr);
				if (vpErr != 10 && vpErr != 17) {
					int error;
					
					switch (vpErr) {
						case 3:
						case 4:
						case 5:
							error = 64;
						break;
						case 6:
						case 7:
						case 8:
						case 9:
						case 14:
							error = 55;
						break;
						case 11:
							error = 53;
						break;
						case 16:
							error = 65;
						break;
						default:
							error = 56;
						break;
					}
					observer.error(error, "setCerts vplib error=" + vpErr);
					return false;
				}
			}
		}
		
		return true;
	}
	
	private void cancelProvisionTimer()
	{
		if (provisionTimer != null) {
			Debug.debug0(8, "CM: cancel provision timer");
			util.cancelTimer(provisionTimer);
			provisionTimer = null;
		}
	}
	
	/**
	 * Listens to either STP queue, but only the incoming queue's state changes move the session:
	 * BUSY requests 7 and IDLE requests 4.
	 */
	private final class ChannelListener implements TransactionQueue.QueueListener
	{
		private final TransactionQueue channel;
		private CoreManager core = CoreManager.this;
		
		ChannelListener(TransactionQueue channel)
		{
			this.channel = channel;
		}
		
		@Override
		public final void onStateChanged(TransactionQueue.QueueState state)
		{
			if (channel == core.stpIncoming) {
				if (state == TransactionQueue.QueueState.BUSY) {
					core.setSessionState(7);
				} else if (state == TransactionQueue.QueueState.IDLE) {
					core.setSessionState(4);
				}
			}
		}
		
		@Override
		public final void onTransactionFailed(int error)
		{
		}
		
		@Override
		public final void onOnlineRequested()
		{
			// A queue that needs to be online asks registration to register again.
			core.registration.reRegister();
		}
	}
	
	/**
	 * Receives registration callbacks and turns them into session state changes, component
	 * online/offline switching, restarts and version checks.
	 */
	public final class SessionObserver implements RegistrationManager.RegistrationObserver
	{
		private CoreManager core = CoreManager.this;
		
		@Override
		public final void onRegistrationError(int errorType, String extra)
		{
			int error = 18;
			// The error type is turned into a case number through `SwitchMaps`; cases that do not
			// return fall through to the shared logging, `observer.error` and `reset` below, with
			// 18 as the default error.
			switch (SwitchMaps.registrationErrorMap[errorType - 1]) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 10:
				// The first certificate-type failure in a session stops components and refetches
				// the config (non-forced) instead of reporting. A new config then restarts the
				// session through `onConfigReceived`; this needs a non-empty `configUrl` and must
				// not happen while stopping.
				if (!core.certRefetchAttempted && (core.configuration.configUrl != null) &&
						(!core.configuration.configUrl.isEmpty()) && !core.stopping) {
					Debug.debug0(2, "CM: server certificate error. try to refetch config");
					core.certRefetchAttempted = true;
					core.stopComponents();
					core.configUpdater.requestConfigUpdate(core.configuration.configUrl, core.provisionInfo.deviceToken, false);
					return;
				}
				
				switch (SwitchMaps.registrationErrorMap[errorType - 1]) {
				case 1:
					error = 53;
					break;
				case 2:
					error = 54;
					break;
				case 3:
					error = 55;
					break;
				case 4:
					error = 63;
					break;
				default:
					error = 31;
					break;
				}
				break;
				
			case 5:
				// Case 5 only switches to state 9 and reports no error.
				core.setSessionState(9);
				return;
				
			case 6:
				error = 1;
				break;
				
			case 7:
				error = 2;
				break;
				
			case 8:
			case 9:
				// A duplicate registration reports error 0, the other case 20. During provisioning
				// the core is reset here and then reset again after reporting.
				if (errorType == RegistrationManager.RegistrationObserver.ErrorType.DUPLICATE_REGISTRATION) {
					error = 0;
				} else {
					error = 20;
				}
				if (core.sessionState == 10) {
					core.cancelProvisionTimer();
					core.reset();
				}
				break;
				
			case 11:
				error = 26;
				break;
				
			case 12:
				error = 21;
				break;
				
			case 13:
				error = 22;
				break;
				
			case 14:
				// Case 14 counts as an error only during provisioning; otherwise it is ignored.
				if (core.sessionState == 10) {
					error = 4;
				} else {
					return;
				}
				break;
				
			default:
				break;
			}
			
			int net = core.network.getNetworkType();
			Debug.event("REGISTER_FAIL ERROR=%s NETWORK=%s", ErrorCode.getName(error), NetworkType.getName(net));
			// With sensitive logging on, the failure event also records signal strength, tagged
			// with the last known location when a location source exists.
			if (Debug.hasSensitive()) {
				SignalStrengthReport signalStrength = core.network.getSignalStrength();
				if (signalStrength != null) {
					if (core.location != null) {
						signalStrength = new SignalStrengthReport(signalStrength, core.location.getCurrentLocation(false));
					}
					signalStrength.outputEvent();
				}
			}
			
			core.observer.error(error, extra);
			core.reset();
		}
		
		@Override
		public final void onStateChanged(RegistrationManager.RegistrationState state)
		{
			// Maps registration states to case numbers. Cases 1 and 2 take the STP queues offline,
			// cases 7 to 10 bring everything online, and 11 to 13 take components offline with
			// different session states.
			switch (SwitchMaps.registrationStateMap[state.ordinal()]) {
			case 1:
				core.stpIncoming.goOffline();
				core.stpControl.goOffline();
				
				// Going unregistered while in state 14 completes a stop (see `StopTask`) and
				// resets fully; otherwise the session simply moves to 0.
				if (core.sessionState == 14) {
					int net = core.network.getNetworkType();
					Debug.event("SIGNOUT NETWORK=%s", NetworkType.getName(net));
					core.reset();
				} else {
					core.setSessionState(0);
				}
				break;
				
			case 2:
				core.stpIncoming.goOffline();
				core.stpControl.goOffline();
				core.setSessionState(1);
				break;
				
			case 3:
				break;
				
			case 4:
				core.setSessionState(2);
				break;
				
			case 5:
				core.setSessionState(3);
				break;
				
			case 6:
				// Case 6 ends every call but leaves the session state unchanged.
				core.callController.endAllCalls();
				break;
				
			case 7:
			case 8:
			case 9:
			case 10:
				
				SignalingConnection primary = core.registration.getPrimary();
				SignalingConnection secondary = core.registration.getSecondary();
				
				// Components go online only once the primary connection reports ready. The STP
				// queues are given the current primary and secondary first, because the list,
				// presence, call and message steps after them send through those queues.
				if (primary.isReady(false)) {
					core.stpIncoming.goOnline(primary, secondary);
					core.stpControl.goOnline(primary, secondary);
					core.listCache.setKeys();
					core.listProcessor.onOnline();
					core.presence.onAck();
					core.callController.online();
					
					if (core.messageManager != null) {
						core.messageManager.onQueueChanged();
					}
					
					int tpState = core.transactionProcessor.getState();
					if ((tpState == 2) ||
							(tpState == 3)) {
						core.transactionProcessor.resumeProcessing();
					}
					
					// Only the IDLE and DEGRADED registration states complete a pending location
					// update.
					if ((state == RegistrationManager.RegistrationState.IDLE) || (state == RegistrationManager.RegistrationState.DEGRADED)) {
						core.presence.completeLocationUpdate();
					}
					
					core.setSessionState(4);
				}
				break;
				
			// Case 11 takes everything offline and enters state 14, the state that case 1 later
			// turns into a full reset.
			case 11:
				core.transactionProcessor.pauseProcessing();
				
				if (core.messageManager != null) {
					core.messageManager.onQueueUpdated();
				}
				
				core.stpIncoming.goOffline();
				core.stpControl.goOffline();
				core.listCache.clearKeys();
				core.listProcessor.onOffline();
				core.callController.offline();
				core.setSessionState(14);
				break;
				
			// Cases 12 and 13 take the same offline steps as 11 but enter state 11, so a returning
			// network can restore the saved state.
			case 12:
			case 13:
				int net = core.network.getNetworkType();
				Debug.event("NETWORK_OFFLINE NETWORK=%s RP_STATE=%s", NetworkType.getName(net), state);
				if (Debug.hasSensitive()) {
					SignalStrengthReport signalStrength = core.network.getSignalStrength();
					if (signalStrength != null) {
						if (core.location != null) {
							signalStrength = new SignalStrengthReport(signalStrength, core.location.getCurrentLocation(false));
						}
						signalStrength.outputEvent();
					}
				}
				core.transactionProcessor.pauseProcessing();
				
				if (core.messageManager != null) {
					core.messageManager.onQueueUpdated();
				}
				
				core.stpIncoming.goOffline();
				core.stpControl.goOffline();
				core.listCache.clearKeys();
				core.listProcessor.onOffline();
				core.callController.offline();
				core.setSessionState(11);
				break;
			default:
				break;
			}
		}
		
		/**
		 * Restarts the session on the current configuration. Components stop, type 2 transactions
		 * are cancelled, message sync is re-armed if messaging was active, and the feature flag
		 * drops until the server reports it again. The list cache and voice privacy are reset,
		 * then lower layers restart with registration. Config retries and new configs also come
		 * through here.
		 */
		@Override
		public final void onSessionReset()
		{
			Debug.debug0(8, "CM: sessionResetInd");
			core.stopComponents();
			core.transactionProcessor.cancelNonKeptTransactions(new int[] {2});
			if (core.featureSupported && core.messagingEnabled) {
				core.messageSyncPending = true;
			}
			
			core.featureSupported = false;
			core.listCache.reset(false);
			if (core.voicePrivacy != null) {
				core.voicePrivacy.reset();
			}
			
			if (!core.startLowerLayers(true)) {
				core.observer.error(18, "Failed to start lower layers");
			}
		}
		
		@Override
		public final void onListResync()
		{
			core.listProcessor.resync();
		}
		
		@Override
		public final void onListReset()
		{
			// Reset notices are only logged; the list syncer version is recorded for diagnosis.
			Debug.debug1(8, "CM: ignore listResetInd on listSyncerVersion ", core.listSyncerVersion);
		}
		
		@Override
		public final void onServiceStateUpdate()
		{
			core.observer.serviceStateUpdate();
		}
		
		@Override
		public final void onLocationUpdateNeeded()
		{
			Debug.debug0(8, "CM: locationUpdateNeeded");
			core.presence.requestLocationUpdate();
		}
		
		@Override
		public final void onConfigUpdate(String configUrl)
		{
			// Entering state 9 before stopping components keeps the session out of ready states
			// while the forced config refresh runs.
			core.setSessionState(9);
			Debug.debug0(32, "CM: Do config update, url=" + configUrl + ", username=" +
					((core.configuration != null) && (core.configuration.username != null) ? core.configuration.username : "(null)"));
			core.stopComponents();
			core.configUpdater.requestConfigUpdate(configUrl, core.provisionInfo.deviceToken, true);
		}
		
		@Override
		public final void onFeatureSupported(int service)
		{
			Debug.debug1(8, "CM: featureSupportedInd: ", service);
			// Service 0 is messaging and service 1 is location, as far as this method uses them.
			// Each is enabled once, and the matching manager is announced only when its feature
			// key also permits it. The observer still hears every report, duplicates included.
			if (service == 0) {
				if (!core.featureSupported) {
					core.featureSupported = true;
					core.configureMessageManager();
					if (core.messagingEnabled) {
						core.messageSyncPending = true;
						core.observer.messageManagerAvailable();
					}
				}
			} else if ((service == 1) && !core.locationFeatureSupported) {
				core.locationFeatureSupported = true;
				if (core.locationService != null) {
					core.configureLocationManager();
					if (core.configuration.featureKeys[1]) {
						core.locationReady = true;
						core.observer.locationManagerAvailable();
					}
				}
			}
			
			core.observer.featureSupported(service);
		}
		
		@Override
		public final void onProtocolVersion(int version)
		{
			// Protocol versions below 12 are refused with error 48 and a full reset; accepted
			// versions go to the call controller.
			if (version < 12) {
				core.observer.error(48, "EPTT Protocol");
				core.reset();
				return;
			}
			core.callController.setProtocolVersion(version);
		}
		
		@Override
		public final void onServiceVersion(int service, int version)
		{
			// Minimum versions per service: 0 needs 5, 1 needs 3, 2 needs 4, 3 and 4 need 2, and 5
			// must be positive. A lower version reports error 48 and resets.
			if (service == 0) {
				if (version < 5) {
					core.observer.error(48, "List Syncer");
					core.reset();
					return;
				}
				Debug.debug1(8, "CM: setListSyncerVersion: ", version);
				core.listSyncerVersion = version;
				core.listCache.setProtocolVersion(version);
			} else if (service == 1) {
				if (version < 3) {
					core.observer.error(48, "List Syncer");
					core.reset();
					return;
				}
				Debug.debug1(8, "CM: setVoicePrivacyVersion: ", version);
				core.voicePrivacy.setVoicePrivacyVersion(version);
			} else if (service == 2) {
				if (version < 4) {
					core.observer.error(48, "List Manager");
					core.reset();
					return;
				}
				Debug.debug1(8, "CM: setListManagerVersion=", version);
				// The list manager is created only once per run. Creating it is also the point
				// where channel isolation can first be applied, because isolation needs the
				// manager to send blocks.
				if (core.listManager == null) {
					core.listManager = new ListManagerInternal(core.taskQueue, core.network,
							core.jsonParser, core.voicePrivacy, core.transactionProcessor,
							core.util);
					core.listManager.setVersion(version);
					core.listManager.setInternalObserver(core.listManagerObserver);
					core.configureListManager();
					core.observer.listManagerAvailable();
					if (core.groupList != null) {
						core.applyChannelIsolation();
					}
				}
			} else if (service == 3) {
				if (version < 2) {
					core.observer.error(48, "Location Manager");
					core.reset();
					return;
				}
				// The location manager is created only when feature key 19 or key 1 allows it. The
				// tracker is created only for key 19, with a single handler that stays across
				// reconfigurations.
				boolean supported = (core.configuration == null) ? false : (core.configuration.featureKeys[19] || core.configuration.featureKeys[1]);
				Debug.debug3(8, "CM: setLocationManagerVersion=", version, ", allowed=", supported);
				if (supported && (core.locationService == null)) {
					core.locationService = new LocationManagerImpl(core.taskQueue, core.network, core.jsonParser, core.voicePrivacy, core.transactionProcessor);
					core.configureLocationManager();
				}
				
				if (supported && core.locationFeatureSupported && !core.locationReady && core.configuration.featureKeys[1]) {
					core.locationReady = true;
					core.observer.locationManagerAvailable();
				}
				
				if (supported && core.configuration.featureKeys[19]) {
					if (core.locationDriver == null) {
						core.locationDriver = new LocationTracker(core.util);
						core.locationDriver.setListener(core.new LocationDriverHandler());
					}
					core.configureLocationDriver();
				}
			} else if (service == 4) {
				if (version < 2) {
					core.observer.error(48, "Message Message");
					core.reset();
					return;
				}
				// The message manager is created only when feature key 7 allows messaging; it is
				// announced only if the server has already reported the feature.
				boolean supported = (core.configuration == null) ? false : core.configuration.featureKeys[7];
				Debug.debug3(8, "CM: setMessageManagerVersion=", version, ", allowed=", supported);
				if (supported && (core.messageManager == null)) {
					core.messageManager = new MessageManagerInternal(core.taskQueue, core.network,
							core.jsonParser, core.voicePrivacy, core.transactionProcessor, core.listCache);
					core.configureMessageManager();
					if (core.featureSupported && core.messagingEnabled) {
						core.observer.messageManagerAvailable();
					}
				}
			} else if (service == 5) {
				if (version <= 0) {
					core.observer.error(48, "Config Updater");
					core.reset();
				}
			}
		}
		
		@Override
		public final void onSocketChanged(boolean changing, SignalingConnection newSignaling)
		{
			// The `changing` flag is not used; both queues always move to the new socket with
			// failover allowed.
			core.stpIncoming.swapSockets(true, newSignaling);
			core.stpControl.swapSockets(true, newSignaling);
		}
		
		@Override
		public final void onNetworkFailureReport(NetworkFailureReport networkFailureReport)
		{
			core.presence.addNetworkFailureReport(networkFailureReport);
		}
		
		@Override
		public final LinkStats getLinkStats()
		{
			return core.callController.getCallSnapshot();
		}
		
		@Override
		public final void onTcpSocketRtt(long millis)
		{
			core.observer.tcpSocketRtt(millis);
		}
		
		@Override
		public final int getMaxCalls()
		{
			return core.callController.getMaxCalls();
		}
		
		@Override
		public final CallManagerImpl.SelectedTx getSelectedTx()
		{
			return core.callController.getChannelSelection();
		}
		
		@Override
		public final void onReady()
		{
			core.presence.onReady();
			core.callController.clearInvites();
		}
		
		@Override
		public final void onPresenceUpdateNeeded()
		{
			if (core.stpIncoming.getState() == TransactionQueue.QueueState.IDLE) {
				core.presence.onLocationUpdateRequest(false);
			}
		}
	}
	
	/**
	 * Receives presence callbacks. It stores contact and group presence and applies them to cached
	 * lists, answers group-member presence requests, and passes socket, config and location
	 * requests on to other components.
	 */
	public final class GroupPresenceObserver implements PresenceManager.PresenceCallbacks
	{
		private CoreManager core = CoreManager.this;
		
		@Override
		public final void onNetworkFailure()
		{
			core.onIdleNetworkFailure(true);
		}
		
		@Override
		public final void onStatusListChanged() {
			if (core.messageManager != null) {
				core.messageManager.fetchStatusListIfAllowed();
			}
		}
		
		@Override
		public final void onMessageIndication(int first, int second)
		{
			if (core.messageManager != null) {
				core.messageManager.onMessageIndication(first, second);
			}
		}

		@Override
		public final void onError(int error, int gid)
		{
			// Error 16 is reported to the observer as 13, and error 56 as a group-member presence
			// failure for `gid`. Every error also rechecks readiness.
			if (error == 16) {
				core.observer.error(13, null);
			} else if (error == 56) {
				core.observer.groupMemberPresenceFailure(gid);
			}
			core.onIdleNetworkFailure(false);
		}
		
		@Override
		public final void onListVersion(int listType, int listId, int listVersion)
		{
			Debug.debug5(8, "CM: ListVersion: ", listType, ":", listId, " Version ", listVersion);
			core.listCache.requestList(listType, listId, listVersion);
		}
		
		@Override
		public final void onSessionReset()
		{
			core.sessionObserver.onSessionReset();
		}
		
		@Override
		public final void onSocketError(int error, boolean allowFailover, SignalingConnection newSignaling)
		{
			// Registration switches sockets first; the STP queues then follow to the new signaling
			// connection.
			core.registration.onSocketError(error, allowFailover, newSignaling);
			core.stpIncoming.swapSockets(allowFailover, newSignaling);
			core.stpControl.swapSockets(allowFailover, newSignaling);
		}
		
		@Override
		public final void onGroupMemberPresenceNack(int gid, int groupListVersion)
		{
			Debug.debug3(8, "CM: GroupMemberPresenceNack: gid=", gid, ", groupListVersion=", groupListVersion);
			// A NACK always refetches the group list at the version the server named and always
			// reports failure for the gid, whether or not a request was outstanding.
			core.listCache.requestList(1, 0, groupListVersion);
			GroupMemberRequest request = core.pendingGroupPresence.get(gid);
			if (request == null) {
				Debug.debug1(8, "CM: groupPresenceFailureInd could not find request for gid=", gid);
				core.observer.groupMemberPresenceFailure(gid);
				return;
			}
			
			core.pendingGroupPresence.remove(gid);
			core.observer.groupMemberPresenceFailure(gid);
		}
		
		@Override
		public final void onContactPresence(int listVersion, int count, int[] presenceArray)
		{
			Debug.debug1(8, "CM: contactPresenceInd count=", count);
			core.contactPresenceVersion = listVersion;
			// Only the first `count` values are copied, so the caller's array may be longer. The
			// list is delivered unless no contact list is cached yet or the versions differ.
			core.contactPresence = new int[count];
			System.arraycopy(presenceArray, 0, core.contactPresence, 0, count);
			PresenceResult result = core.applyContactPresence();
			if ((result == PresenceResult.Success) || (result == PresenceResult.PresenceNull))
				core.observer.listData(core.contactList);
		}
		
		@Override
		public final void onGroupPresence(int listVersion, int count, int[] presenceArray)
		{
			Debug.debug1(8, "CM: groupPresenceInd count=", count);
			core.groupPresenceVersion = listVersion;
			core.groupPresence = new int[count];
			for (int i = 0; i < count; i++) {
				// Raw group presence is narrowed to two values: 1 becomes 2 and anything else
				// becomes 0. For example, [1, 0, 3] is stored as [2, 0, 0].
				if (presenceArray[i] == 1) {
					core.groupPresence[i] = 2;
				} else {
					core.groupPresence[i] = 0;
				}
			}
			PresenceResult result = core.applyGroupPresence();
			if ((result == PresenceResult.Success) || (result == PresenceResult.PresenceNull))
				core.observer.listData(core.groupList);
		}
		
		@Override
		public final void onConfigUpdate(final String configUrl)
		{
			core.setSessionState(9);
			Debug.debug0(32, "CM: Do config update, url=" + configUrl + ", username=" +
					((core.configuration != null) && (core.configuration.username != null) ? core.configuration.username : "(null)"));
			core.stopComponents();
			core.configUpdater.requestConfigUpdate(configUrl, core.provisionInfo.deviceToken, true);
		}
		
		@Override
		public final void setNeedLocationUpdating(boolean value)
		{
			if (core.location != null) {
				Debug.debug1(8, "CM: setNeedLocationUpdating: value=", value);
				// With a true value and idle location allowed (key 27), a fresh fix is requested.
				// Otherwise the current location is read, unless a call is talking or the tracker
				// is already indicating.
				if (value && (core.configuration != null) &&
						core.configuration.featureKeys[27]) {
					core.location.updateCurrentLocation();
					return;
				}
				
				if (!(core.callController.isTalking() ||
						(core.locationDriver != null && core.locationDriver.isIndicating()))) {
					core.location.getCurrentLocation(true);
				}
			} else {
				Debug.debug0(2, "CM: location is null in setNeedLocationUpdating");
			}
		}
		
		@Override
		public final void onServiceStateUpdate()
		{
			core.observer.serviceStateUpdate();
		}
		
		@Override
		public final void onPingAck(long rtt)
		{
			core.observer.pingAck(rtt);
		}
		
		@Override
		public final void onGroupMemberPresence(int gid, int listVersion, int[] memberPresence)
		{
			Debug.debug5(8, "CM: GroupMemberPresence: count=", memberPresence !=
					null ? memberPresence.length : 0, ", version=", listVersion, ", gid=", gid);
			// Answers arriving without a matching request are treated as failures.
			GroupMemberRequest request = core.pendingGroupPresence.get(gid);
			if (request == null) {
				Debug.debug1(8, "CM: groupPresenceFailureInd could not find request for gid=", gid);
				core.observer.groupMemberPresenceFailure(gid);
				return;
			}
			
			List.Entry entry = core.groupList.getEntryByGid(gid);
			if (entry == null) {
				Debug.debug1(2, "CM: Could not find group, gid=", gid);
				core.observer.groupMemberPresenceFailure(gid);
				return;
			}
			
			// The member list is requested at the version the presence belongs to. If the cached
			// copy is missing or at another version, the request is marked pending and
			// `ListCacheEventHandler.onListData` asks for presence again when that list arrives.
			core.listCache.requestList(3, gid, listVersion);
			GroupMemberList memberList = core.listCache.getMemberList(entry.id);
			if ((memberList == null) || (memberList.version != listVersion)) {
				Debug.debug6(2, "CM: No group member list gid=", entry.id, ", or wrong version ",
						memberList != null ? memberList.version : 0, " vs ", listVersion, ", to populate. re-fetch later");
				request.pending = true;
			} else {
				if (memberPresence != null) {
					applyGroupMemberPresence(memberList, memberPresence);
				}
				// The request is removed before delivery, so a repeated answer for the same gid is
				// reported as a failure.
				core.pendingGroupPresence.remove(memberList.id);
				core.observer.listData(memberList);
			}
		}
	}
	
	public final class ListProcessorHandler implements ListProcessor.ListProcessorObserver
	{
		private CoreManager core = CoreManager.this;
		
		@Override
		public final void onFailure(int failure)
		{
			// The failure is mapped to a case number; cases 1 to 3 only recheck readiness, and the
			// boolean they pass is just logged.
			switch (SwitchMaps.listProcessorEventMap[failure - 1]) {
			case 1:
				core.onIdleNetworkFailure(true);
				break;
				
			case 2:
				core.onIdleNetworkFailure(true);
				break;
				
			case 3:
				core.onIdleNetworkFailure(false);
				break;
				
			default:
				break;
			}
		}
		
		@Override
		public final void onStateChanged(ListProcessor.ListProcessorState state)
		{
			switch (SwitchMaps.listProcessorStateMap[state.ordinal()]) {
			case 1:
				// Leaving sync returns from 8 to 4 unless the list cache itself reports state 3;
				// entering sync moves only an idle session (4) to 8.
				if ((core.sessionState == 8) &&
						(core.listCache.getState() != 3)) {
					core.setSessionState(4);
				}
				break;
			case 2:
				if (core.sessionState == 4) {
					core.setSessionState(8);
				}
				break;
			default:
				break;
			}
		}
		
		@Override
		public final void onRefresh()
		{
			core.listCache.refresh();
		}
		
		@Override
		public final void onAdhocRows(EpttProtocol.ListListener.ListRow[] adhocList)
		{
			core.listCache.enqueueAdhocRows(adhocList);
		}
		
		@Override
		public final boolean isAdhocQueueEmpty()
		{
			return core.listCache.isAdhocQueueEmpty();
		}
	}
	
	public final class CallEventHandler implements CallManagerImpl.Listener
	{
		private CoreManager core = CoreManager.this;
		
		@Override
		public final int canStartCall()
		{
			// Returns -11 to refuse a new call while the session is offline in state 12; 0 allows
			// it.
			if (core.sessionState == 12) {
				Debug.debug0(2, "CM: Can't start call during voicecall");
				return -11;
			}
			return 0;
		}
		
		@Override
		public final void onError(CallSession.Listener.CallControlError error, String extra)
		{
			// Error case 1 is reported as 18 with the error text, case 2 rechecks readiness, and
			// cases 3 to 5 trigger a new registration.
			switch (SwitchMaps.callControlErrorMap[error.ordinal()]) {
			case 1:
				core.observer.error(18, "CMI(" + error + "): " + extra);
				break;
				
			case 2:
				core.onIdleNetworkFailure(true);
				break;
				
			case 3:
			case 4:
			case 5:
				core.registration.reRegister();
				break;
			default:
				break;
			}
		}
		
		@Override
		public final void onCallStateChanged(int callState)
		{
			core.setCallState(callState);
		}
		
		@Override
		public final void setNeedLocationUpdating(boolean value)
		{
			if (core.location != null) {
				Debug.debug1(8, "CM: setNeedLocationUpdating: value=", value);
				// In-call location (key 26) gets a fresh fix when asked for. Otherwise a current
				// reading is taken only if presence did not already send service states and the
				// tracker is not indicating.
				if (value && (core.configuration != null) &&
						core.configuration.featureKeys[26]) {
					core.location.updateCurrentLocation();
				} else {
					if (!core.presence.onServiceStatesSent()) {
						if (!(core.locationDriver != null && core.locationDriver.isIndicating())) {
							core.location.getCurrentLocation(true);
						}
					}
				}
			}
		}
		
		@Override
		public final void onSelectedTxChanged(int transmitType, int transmitId)
		{
			Debug.debug3(8, "CM: update selected TX to type=", transmitType,
					", id=", transmitId);
			core.presence.onTransactionFailure(transmitType, transmitId);
		}
		
		@Override
		public final void requestPresenceUpdate()
		{
			core.presence.onLocationUpdateRequest(false);
		}
		
		@Override
		public final void lookupContacts(ArrayList<Integer> callIds, byte[] invisiblePackage)
		{
			core.listManager.lookupContacts(callIds, invisiblePackage);
		}
		
		@Override
		public final boolean setGroupBlock(int gid, boolean blocked)
		{
			// Each refusal returns false without telling the observer. The change is allowed only
			// when blocking is enabled, a list manager exists, the gid is in the current group
			// list, the group is blockable and it is not already in the requested state; it is
			// then sent as a queued `SetDndTask`.
			if ((core.configuration == null) || !core.configuration.featureKeys[22]) {
				Debug.debug0(2, "CM: user does not have FK_ALLOW_CALL_BLOCK in setGroupBlock");
				return false;
			}
			
			GroupList.Entry entry = core.groupList != null ? core.groupList.getEntryByGid(gid) : null;
			if (core.listManager == null) {
				Debug.debug0(2, "CM: lm null in setGroupBlock");
				return false;
			}
			if (entry == null) {
				Debug.debug2(2, "CM: Could not find gid=", gid, " in setGroupBlock");
				return false;
			}
			if (!entry.blockable) {
				Debug.debug2(2, "CM: Cannot block gid=", gid, " in setGroupBlock");
				return false;
			}
			if (entry.blocked == blocked) {
				Debug.debug4(2, "CM: Group=", gid, "  already in desired state=", blocked, " in setGroupBlock");
				return false;
			}
			
			core.setEntryDnd(new DndState(entry, blocked));
			return true;
		}
		
		@Override
		public final void onCallDrop(CallImpl call, int callDropType, int subParam)
		{
			Debug.debug0(8, "CM: do call drop report");
			// Only drop type 12 produces a report to presence; other drop types are just logged.
			if (callDropType == 12) {
				core.presence.addCallDropReport(call.getCallId(), 12, subParam);
			}
		}
	}
	
	private final class ListCacheEventHandler implements ListCache.ListCacheListener
	{
		private CoreManager core = CoreManager.this;
		
		@Override
		public final void onStatus(int errorType, int listType, int listId)
		{
			// Error type 0 (list does not exist) is only logged, type 2 becomes observer error 5,
			// type 4 matters only for member lists (type 3), and type 5 reports a fetch-loop
			// failure.
			if (errorType == 0) {
				Debug.debug3(8, "CM: listcache.asyncStatusInd List DNE: ", listType, ":", listId);
			} else if (errorType == 2) {
				core.observer.error(5, null);
			} else {
				if (errorType == 4) {
					if (listType != 3) {
						return;
					}
					
					Debug.debug1(2, "CM: tried to fetch a large group list, gid=", listId);
					// A member list for a large group cannot be fetched, so any pending presence
					// request for it is dropped and reported as failed.
					if (core.pendingGroupPresence.containsKey(listId)) {
						core.pendingGroupPresence.remove(listId);
						core.observer.groupMemberPresenceFailure(listId);
					}
				} else if (errorType == 5) {
					core.observer.listFetchLoopFailure(listType, listId);
				}
			}
		}
		
		@Override
		public final void onStateChanged(int state)
		{
			// Cache state 3 moves an idle session with no call into state 8; any other cache state
			// moves a session in 8 back to 4.
			if ((state == 3) &&
					(core.sessionState == 4) &&
					(core.callState == 0)) {
				core.setSessionState(8);
			} else if (core.sessionState == 8) {
				core.setSessionState(4);
			}
		}
		
		@Override
		public final void onListData(List list)
		{
			Debug.debug5(8, "CM: ListData: ", Debug.beSensitive(list.name),
					"(", list.type, "), version=", list.version);
			Debug.debug1(8, "CM: LC State=", core.listCache.getState());
			if (list.type == 0) {
				core.contactList = (ContactList)list;
				PresenceResult result = core.applyContactPresence();
				// The first list is always delivered. Later lists are held back when presence is
				// missing or from another version, and in both cases a fresh presence report is
				// requested, which delivers the list once it is applied.
				if ((result == PresenceResult.ListPresenceVersionMismatch) || (result == PresenceResult.PresenceNull)) {
					core.presence.onLocationUpdateRequest(true);
					if (core.contactListDelivered) {
						return;
					}
				}
				core.contactListDelivered = true;
				core.observer.listData(list);
			} else if (list.type == 1) {
				core.groupList = (GroupList)list;
				if (core.groupList.departmentList != null) {
					Debug.debug0(32, "CM: Group List Departments");
					core.groupList.departmentList.dump();
				}
				
				// Isolation runs before presence is applied so a newly received group list is
				// blocked right away; it does nothing until the list manager exists.
				core.applyChannelIsolation();
				
				PresenceResult result = core.applyGroupPresence();
				if ((result == PresenceResult.ListPresenceVersionMismatch) || (result == PresenceResult.PresenceNull)) {
					core.presence.onLocationUpdateRequest(true);
					if (core.groupListDelivered) {
						return;
					}
				}
				core.groupListDelivered = true;
				core.observer.listData(list);
			} else {
				GroupMemberList memberList = (GroupMemberList) list;
				GroupMemberRequest request = core.pendingGroupPresence.get(memberList.id);
				// Only a request marked pending in `onGroupMemberPresence` triggers a new presence
				// query. Its list index is the group's server index plus 3, as in
				// `GetGroupMemberPresenceTask`.
				if ((request != null) && request.pending) {
					request.pending = false;
					int groupIndex = core.groupList.getServerIndexOfEntry(memberList.id);
					if (groupIndex < 0) {
						core.pendingGroupPresence.remove(memberList.id);
						core.observer.groupMemberPresenceFailure(memberList.id);
						return;
					}
					
					Debug.debug1(8, "CM: Re-fetch group member presence for list GID=", memberList.id);
					if (!core.presence.onPresenceStatus(core.groupList.version, groupIndex + 3, memberList.id)) {
						core.pendingGroupPresence.remove(memberList.id);
						core.observer.groupMemberPresenceFailure(memberList.id);
					}
				}
			}
		}
	}
	
	/**
	 * Receives config-update results: provisioning data, OAuth steps, user configs and failures,
	 * each driving the session into its next state or a reset.
	 */
	public final class ConfigUpdaterHandler implements ConfigUpdateClient.ConfigUpdateListener
	{
		private CoreManager core = CoreManager.this;
		
		@Override
		public final void onFailure(int error, String extra)
		{
			int oldState = core.sessionState;
			int provisionError = 59;
			
			// Error 6 in state 0 is ignored because reset cancels transactions, which produces
			// this error with nothing left to fail. The other listed codes map to provisioning
			// errors, defaulting to 59.
			switch (error) {
			case 6:
				if (core.sessionState == 0) {
					Debug.debug0(8, "CM: ConfigUpdaterError: transaction canceled in stopped state. Ignore.");
					return;
				}
				provisionError = 52;
				break;
				
			case 8:
				provisionError = 9;
				break;
				
			case 3:
				provisionError = 50;
				break;
				
			case 7:
				provisionError = 51;
				break;
				
			case 2:
				provisionError = 52;
				break;
				
			default:
				break;
			}
			
			Debug.debug5(8, "CM: ConfigUpdateError: ", error, " -> ", provisionError, ": ", extra);
			core.configErrorCount++;
			Debug.event("CONFIG_UPDATE ERROR=%s COUNT=%d NETWORK=%s",
					ErrorCode.getName(provisionError), core.configErrorCount,
					NetworkType.getName(core.network.getNetworkType()));
			
			// During provisioning any failure ends the attempt at once.
			if (oldState == 10) {
				core.observer.error(provisionError, extra);
				core.reset();
				return;
			}
			
			// With a still-valid config, the first two failures retry the session on that config.
			// For example, the third failure raises the count to 3 and falls through to error and
			// reset.
			if ((core.configuration != null) && core.configuration.isValid(true)
					&& (core.configErrorCount < 3)) {
				core.sessionObserver.onSessionReset();
				return;
			}
			
			core.setSessionState(1);
			core.observer.error(provisionError, extra);
			core.reset();
		}
		
		@Override
		public final void onServerFailure(int error, String errString)
		{
			int provisionError = 59;
			
			// Server-side failures always end the session; codes 0 to 9 map to 38 to 46 and 57,
			// and anything else stays 59.
			core.setSessionState(1);
			
			if (error == 0) {
				provisionError = 38;
			} else if (error == 1) {
				provisionError = 39;
			} else if (error == 2) {
				provisionError = 40;
			} else if (error == 3) {
				provisionError = 41;
			} else if (error == 4) {
				provisionError = 42;
			} else if (error == 5) {
				provisionError = 43;
			} else if (error == 6) {
				provisionError = 44;
			} else if (error == 7) {
				provisionError = 45;
			} else if (error == 8) {
				provisionError = 46;
			} else if (error == 9) {
				provisionError = 57;
			}
			
			Debug.debug5(2, "CM: ConfigUpdateWsError: ", error, " -> ", provisionError, ": ", errString);
			Debug.event("CONFIG_UPDATE ERROR=%s COUNT=%d NETWORK=%s",
					ErrorCode.getName(provisionError), core.configErrorCount,
					NetworkType.getName(core.network.getNetworkType()));
			
			// The count is raised after the event is logged, so the event shows the count from
			// before this failure.
			core.configErrorCount++;
			core.observer.error(provisionError, errString);
			core.reset();
		}
		
		@Override
		public final void onProvisionReceived(Configuration.ProvisionInfo provisionConfig)
		{
			Debug.debug1(32, "CM: provisionConfigInd: ", provisionConfig);
			// Results arriving after a reset are dropped, because `reset` leaves `running` false.
			if (core.running) {
				Debug.event("CONFIG_UPDATE PROVISION_CONFIG NETWORK=%s",
						NetworkType.getName(core.network.getNetworkType()));
				core.provisionInfo = provisionConfig;
				core.observer.storeProvisionConfiguration(provisionConfig);
				// The new provisioning data is stored both in the core and by the observer, then
				// used at once to request the signed user config.
				core.configUpdater.requestConfigUpdateSigned(provisionConfig.configUrl, provisionConfig.deviceToken);
			} else {
				Debug.debug0(2, "CM: Core not running. Drop provision config.");
			}
		}
		
		@Override
		public final void onOauthConfigReceived(Configuration config)
		{
			Debug.debug0(8, "CM: oauthConfigInd");
			if (core.running) {
				core.configuration = config;
				Debug.setFilter(config.featureKeyInts[5]);
				Helpers.setSystemEncoding(core.configuration.encoding);
				// State 15 is the one state accepted out of provisioning state 10, so the
				// provision timer stops while the user authenticates.
				core.setSessionState(15);
				core.configErrorCount = 0;
				
				Debug.event("CONFIG_UPDATE OAUTH_CONFIG NETWORK=%s",
						NetworkType.getName(core.network.getNetworkType()));
				// The response type is "code" when a non-empty access URL exists for a later
				// grant-code exchange, and "token" otherwise.
				core.observer.userAuthenticationRequired(config.oauthConfig.oauthUrl,
						((config.oauthConfig.accessUrl != null) && !config.oauthConfig.accessUrl.isEmpty()) ? "code" : "token");
			} else {
				Debug.debug0(2, "CM: Core not running. Drop oauth config.");
			}
		}
		
		@Override
		public final void onTokenReceived(OauthAccessToken token)
		{
			Debug.debug0(8, "CM: Got access token. Try to get config");
			if (core.running) {
				// Re-enters provisioning state 10, which rearms the 60-second timer, and fetches
				// the user config with the new token.
				core.setSessionState(10);
				core.stopComponents();
				Debug.event("CONFIG_UPDATE ACCESS_TOKEN NETWORK=%s",
						NetworkType.getName(core.network.getNetworkType()));
				core.configUpdater.fetchWithAccessToken(core.configuration.oauthConfig.configUrl,
						core.provisionInfo.deviceToken, token.access_token, null, null);
			} else {
				Debug.debug0(2, "CM: Core not running. Drop access token.");
			}
		}
		
		@Override
		public final void onConfigReceived(Configuration config)
		{
			Debug.debug1(32, "CM: userConfigInd: ", config);
			if (!core.running) {
				Debug.debug0(2, "CM: Core not running. Drop user config.");
				return;
			}
			
			if (core.sessionState == 10) {
				// Incoming configs are checked only during provisioning, against the same required
				// fields that `StartTask` checks.
				if ((config.userId <= 0) || (config.username == null) || (config.userToken < 0) ||
						(config.serverName == null) || ((config.serverPort <= 0) && (config.tlsServerPort <= 0)) ||
						(config.serverUrl == null) || (config.globalToken < 0)) {
					Debug.debug0(1, "CM: Invalid client config during provisioning. Bail out.");
					core.setSessionState(1);
					core.observer.error(38, null);
					core.reset();
					return;
				}
			}
			
			// If the list or server URL changes, type 2 transactions queued for the old server are
			// cancelled.
			if ((core.configuration != null) && (((core.configuration.listUrl != null) && !core.configuration.listUrl.equals(config.listUrl)) ||
					((core.configuration.serverUrl != null) && !core.configuration.serverUrl.equals(config.serverUrl)))) {
				Debug.debug0(2, "CM: URL change detected. Cleanup transaction processor queue");
				core.transactionProcessor.cancelNonKeptTransactions(new int[] {2});
			}
			
			Helpers.setSystemEncoding(config.encoding);
			if (config.oauthConfig != null) {
				Debug.debug0(8, "CM: This config has an oauthConfig");
			}
			
			// Defaults must be applied before `configuration` is replaced, because the password
			// fallback reads the old configuration.
			core.applyConfigurationDefaults(config);
			core.configuration = config;
			core.configErrorCount = 0;
			core.configureFeatures();
			
			Debug.event("CONFIG_UPDATE USER_CONFIG NETWORK=%s",
					NetworkType.getName(core.network.getNetworkType()));
			core.observer.storeUserConfiguration(core.configuration);
			// Valid certificates restart the session on the new config; a certificate failure has
			// already been reported by `setCertificates` and leads to a reset.
			if (core.setCertificates()) {
				if (core.running) {
					core.sessionObserver.onSessionReset();
					return;
				}
			} else {
				core.reset();
			}
		}
	}
	
	/**
	 * Fills a missing password from the previous config (if non-empty) or from the observer, then
	 * applies platform overrides to feature keys. Order matters: forced isolation runs after the
	 * group/channel mode, and isolation then forces keys 23 and 22. For example, key 12 set, mode
	 * 1 and forced isolation end with 12 off and 22, 23 and 24 on.
	 */
	private void applyConfigurationDefaults(Configuration config)
	{
		if (config.password == null) {
			if ((configuration.password != null) && !configuration.password.isEmpty()) {
				config.password = configuration.password;
			} else {
				Debug.debug0(8, "CM: password null in config. Get from upper layer");
				config.password = observer.getPassword();
			}
		}
		
		if (config.featureKeys[12] || config.featureKeys[23]) {
			// Platform modes 1 and 2 act only when the config already enables key 12 or 23.
			if (platformInfo.forceGroupOrChannelMode == 1) {
				config.featureKeys[12] = true;
				config.featureKeys[23] = false;
				config.featureKeys[24] = false;
				config.featureKeys[25] = false;
			} else if (platformInfo.forceGroupOrChannelMode == 2) {
				config.featureKeys[12] = false;
				config.featureKeys[23] = true;
			}
		}
		
		if (platformInfo.forceSingleChanelIsolation) {
			config.featureKeys[12] = false;
			config.featureKeys[23] = true;
			config.featureKeys[24] = true;
		}
		
		if (config.featureKeys[24]) {
			config.featureKeys[23] = true;
			config.featureKeys[22] = true;
		}
	}
	
	final class DebugUploadErrorHandler implements SupportUploader2.UploadErrorListener
	{
		private CoreManager core = CoreManager.this;
		
		@Override
		public final void onError(int error, String extra)
		{
			Debug.debug3(1, "CM: SM error=", error, ", extra=", extra);
			String errStr = "error=" + error + (extra != null ? (", detail=" + extra) : "");
			// Every upload failure is reported as error 58, with the detail appended when present.
			core.observer.error(58, errStr);
		}
	}
	
	/**
	 * Listener for the auxiliary processor. It reports errors as 18, answers readiness from the
	 * protocol engine's encryption state and ignores state changes.
	 */
	private final class TransactionErrorHandler implements TransactionProcessor.StateListener
	{
		private CoreManager core = CoreManager.this;
		
		@Override
		public final void onError(String error)
		{
			core.observer.error(18, error);
		}
		
		@Override
		public final boolean isReady2()
		{
			return core.voiceEngine.isEncrypted();
		}
		
		@Override
		public final void onStateChanged(int state)
		{
		}
	}
	
	private final class TransactionEventHandler implements TransactionProcessor.StateListener
	{
		private CoreManager core = CoreManager.this;
		
		@Override
		public final boolean isReady2()
		{
			return core.voiceEngine.isEncrypted();
		}
		
		@Override
		public final void onError(String error)
		{
			core.observer.error(18, error);
		}
		
		@Override
		public final void onStateChanged(int state)
		{
			// Only the main processor's state changes are forwarded to the observer.
			if ((core.observer != null)) {
				core.observer.transactionProcessorStateChange(state);
			}
		}
	}
	
	public final class LocationDriverHandler implements LocationTracker.IndicatorListener
	{
		private CoreManager core = CoreManager.this;
		
		@Override
		public final void setIndicating(boolean value)
		{
			// The same location choice as the presence handler: key 27 gives a fresh fix on
			// indicating, otherwise the current location is read unless presence already sent
			// service states or a call is talking.
			if (core.location != null) {
				if (value && (core.configuration != null) &&
						core.configuration.featureKeys[27]) {
					core.location.updateCurrentLocation();
				} else {
					if (!core.presence.onServiceStatesSent() &&
							!core.callController.isTalking()) {
						core.location.getCurrentLocation(true);
					}
				}
			}
		}
	}
	
	public final class TaskQueueErrorHandler implements EventQueue.QueueListener
	{
		private CoreManager core = CoreManager.this;
		@Override
		public final void onError(int errType, String errMsg)
		{
			// Queue error type 1 is reported as 23 and all other types as 18 with the type in the
			// text; slow events are reported as 47 with the elapsed milliseconds.
			if (errType == 1)
				core.observer.error(23, errMsg);
			else {
				core.observer.error(18, "EQ(" + errType + "): " + errMsg);
			}
		}
		
		@Override
		public final void onSlowEvent(long ms)
		{
			core.observer.error(47, "Processing took " + ms + "ms");
		}
	}
	
	public final class ListManagerHandler implements ListManagerInternal.InternalObserver
	{
		private CoreManager core = CoreManager.this;
		
		@Override
		public final void getContactInfoResultsInd(ListManagementResponse.LmEntry[] entries)
		{
			core.callController.onListEntries(entries);
		}
		
		@Override
		public final void getContactInfoErrorInd(int error)
		{
			core.callController.setEmergencyState(error);
		}
		
		@Override
		public final ContactList getContactListReq()
		{
			// Hands the list manager the current cached lists; either may be null before the first
			// list arrives or after `reset`.
			return core.contactList;
		}
		
		@Override
		public final GroupList getGroupListReq()
		{
			return core.groupList;
		}
	}
	
	/**
	 * Forwards every platform network callback onto the core thread as a task, so the handling
	 * never runs on the network's own thread.
	 */
	private final class NetworkListenerHandler implements Network.Listener
	{
		private CoreManager core = CoreManager.this;
		
		@Override
		public final void lowerLayerUp()
		{
			core.taskQueue.enqueue(core.new LowerLayerUpTask());
		}
		
		@Override
		public final void lowerLayerDown(int onlyConsumerMask)
		{
			core.taskQueue.enqueue(core.new LowerLayerDownTask(onlyConsumerMask));
		}
		
		@Override
		public final void networkChanged()
		{
			core.taskQueue.enqueue(core.new NetworkChangedTask());
		}
		
		@Override
		public final void addressForHostname(TcpSocket socket, String hostname, Network.IpAddress[] ips)
		{
			core.taskQueue.enqueue(core.new AddressResolvedTask(socket, hostname, ips));
		}
	}
	
	private static final class GroupMemberRequest
	{
		int gid;
		/**
		 * Set while waiting for the matching member list to arrive at the right version before
		 * presence is queried again.
		 */
		boolean pending;
	}
	
	public final class StartTask extends EventQueue.Event
	{
		private CoreManager core = CoreManager.this;
		private final Configuration configuration;
		private final Configuration.ProvisionInfo provisionInfo;
		private final PlatformInfo platformInfo;
		private final ServiceStates serviceStates;
		
		StartTask(Configuration config, PlatformInfo platformInfo, ServiceStates serviceStates, Configuration.ProvisionInfo provisionConfig)
		{
			this.provisionInfo = provisionConfig;
			this.configuration = config;
			this.platformInfo = platformInfo;
			this.serviceStates = serviceStates;
		}
		
		@Override
		public final void execute()
		{
			// A second start while running is refused with error 11 and changes nothing.
			if (core.running) {
				Debug.debug0(8, "CM: Core already running");
				observer.error(11, "Core already running");
				return;
			}
			
			core.stopping = false;
			observer.setThreadPriority();
			
			// A configuration missing a positive user id, username, server name, any positive port
			// or server URL, or having negative tokens, is refused before any state is stored.
			if ((configuration.userId <= 0) || (configuration.username == null) || (configuration.userToken < 0) ||
					(configuration.serverName == null) || ((configuration.serverPort <= 0) && (configuration.tlsServerPort <= 0)) ||
					(configuration.serverUrl == null) || (configuration.globalToken < 0)) {
				observer.error(11, "Bad configuration");
				return;
			}
			
			core.provisionInfo = provisionInfo;
			core.configuration = configuration;
			core.platformInfo = platformInfo;
			core.serviceStates = serviceStates;
			core.configErrorCount = 0;
			
			Helpers.setSystemEncoding(core.configuration.encoding);
			// Defaults are applied in place to the new configuration itself, so the password
			// fallback reads the same object and otherwise asks the observer.
			core.applyConfigurationDefaults(core.configuration);
			// Certificates must install before anything starts; on failure the error was already
			// reported and `running` stays false.
			if (!core.setCertificates()) {
				return;
			}
			
			Debug.debug0(8, "CM: attempt normal start");
			core.listCache.start();
			core.configureFeatures();
			// A down network is not fatal here: registration starts anyway and the network
			// callbacks later move the session.
			if (!core.network.isLowerLayerUp(true)) {
				Debug.debug0(2, "CM: Network down. Start anyway");
			}
			
			if (!core.startLowerLayers(true)) {
				core.observer.error(11, "Failed to start lower layers");
				return;
			}
			
			// `running` is set only after the lower layers started, then the session leaves 0 for
			// 1 so the observer hears the start.
			core.running = true;
			if (core.sessionState == 0) {
				core.setSessionState(1);
			}
		}
	}
	
	public final class ProvisionStartTask extends EventQueue.Event
	{
		private CoreManager core = CoreManager.this;
		private final Configuration.ProvisionInfo provisionInfo;
		private final PlatformInfo platformInfo;
		private final ServiceStates serviceStates;
		
		ProvisionStartTask(Configuration.ProvisionInfo provisionConfig, PlatformInfo platformInfo, ServiceStates serviceStates)
		{
			this.provisionInfo = provisionConfig;
			this.platformInfo = platformInfo;
			this.serviceStates = serviceStates;
		}
		
		@Override
		public final void execute()
		{
			if (core.running) {
				Debug.debug0(8, "CM: Core already running");
				observer.error(11, "Core already running");
				return;
			}
			
			core.stopping = false;
			observer.setThreadPriority();
			
			if (provisionInfo.configUrl == null) {
				observer.error(11, "Bad configuration");
				return;
			}
			
			core.provisionInfo = provisionInfo;
			// An empty configuration stands in until the signed user config arrives;
			// `configureFeatures` still needs a non-null one.
			core.configuration = new Configuration();
			core.platformInfo = platformInfo;
			core.serviceStates = serviceStates;
			core.configErrorCount = 0;
			Helpers.setSystemEncoding(core.configuration.encoding);
			Debug.debug0(8, "CM: attempt start with provision config");
			core.listCache.start();
			core.configureFeatures();
			// With the network down, the core counts as running and waits offline in state 11
			// without sending the config request.
			if (!core.network.isLowerLayerUp(true)) {
				Debug.debug0(2, "CM: Network down. Waiting to start");
				core.running = true;
				core.setSessionState(11);
				return;
			}
			
			if (!core.startLowerLayers(false)) {
				core.observer.error(11, "Failed to start lower layers");
				return;
			}
			
			core.running = true;
			Debug.event("PROVISION_ATTEMPT TOKEN=%s NETWORK=%s",
					Debug.beSensitive(provisionInfo.deviceToken),
					NetworkType.getName(core.network.getNetworkType()));
			// State 10 arms the provision timer before the signed config request is sent.
			core.setSessionState(10);
			core.configUpdater.requestConfigUpdateSigned(provisionInfo.configUrl, provisionInfo.deviceToken);
		}
	}
	
	private final class StopTask extends EventQueue.Event
	{
		private CoreManager core = CoreManager.this;
		private final boolean stopCleanly;
		
		StopTask(boolean stopCleanly)
		{
			this.stopCleanly = stopCleanly;
		}
		
		@Override
		public final void execute()
		{
			core.stopping = true;
			// A clean stop leaves the reset to the registration callbacks once deregistration
			// finishes; if deregistration can't start, or a clean stop wasn't asked for, the core
			// resets immediately.
			if (!stopCleanly || !core.registration.startDeregistration()) {
				core.reset();
			}
		}
	}
	
	public final class ActivateTask extends EventQueue.Event
	{
		private CoreManager core = CoreManager.this;
		private final String activationCode;
		private String serverDomain;
		private String configUrl;
		private final PlatformInfo platformInfo;
		private final ServiceStates serviceStates;
		
		ActivateTask(String serverUrl, String domain, String activationCode, PlatformInfo platformInfo, ServiceStates serviceStates)
		{
			this.configUrl = serverUrl;
			this.serverDomain = domain;
			this.activationCode = activationCode;
			this.platformInfo = platformInfo;
			this.serviceStates = serviceStates;
		}
		
		@Override
		public final void execute()
		{
			if (core.running) {
				Debug.debug0(8, "CM: Core already running");
				observer.error(11, "Core already running");
				return;
			}
			
			// Unlike provisioning start, activation requires a well-formed code and a live
			// network, and reports 60 or 19 otherwise.
			if (!Helpers.isStringValidActivationCode(activationCode)) {
				Debug.debug1(2, "CM: Bad activation code: ",
						Debug.beSensitive(this.activationCode));
				observer.error(60, "Bad activation code");
				return;
			}
			
			if (!core.network.isLowerLayerUp(true)) {
				Debug.debug0(2, "CM: Network down");
				observer.error(19, "Network down");
				return;
			}
			
			core.stopping = false;
			observer.setThreadPriority();
			
			core.configuration = new Configuration();
			core.platformInfo = platformInfo;
			core.serviceStates = serviceStates;
			core.configErrorCount = 0;
			
			Helpers.setSystemEncoding(core.configuration.encoding);
			core.listCache.start();
			core.configureFeatures();
			if (!core.startLowerLayers(false)) {
				core.observer.error(11, "Failed to start lower layers");
				return;
			}
			
			Debug.debug0(8, "CM: Do consumer provisioning");
			// The provisioning URL is chosen from the code's first three characters,
			// case-insensitively, and a matching prefix overrides a supplied server URL. Only the
			// "1lp" prefix uses the server domain, with a fixed default; an unmatched code keeps
			// the supplied URL or falls back to a fixed one.
			if (activationCode.toLowerCase().startsWith("0pt")) {
				configUrl = "https://provision-b.alpha-voice.example/provision/handset.php";
			} else if (activationCode.toLowerCase().startsWith("1lp")) {
				if (this.serverDomain == null) {
					this.serverDomain = "alpha-voice.example";
				}
				configUrl = "https://localprovision." + serverDomain + "/provision/handset.php";
			} else if (activationCode.toLowerCase().startsWith("2fp")) {
				configUrl = "https://provision.beta-voice.example/provision/handset.php";
			} else if (activationCode.toLowerCase().startsWith("3fs")) {
				configUrl = "https://provision.stage-beta-voice.example/provision/handset.php";
			} else if (activationCode.toLowerCase().startsWith("4fd")) {
				configUrl = "https://provision.dev-beta-voice.example/provision/handset.php";
			} else if (configUrl == null) {
				configUrl = "https://provision.alpha-voice.example/provision/handset.php";
			}
			// The debug uploader is pointed at the provisioning URL itself until a user config
			// supplies its own.
			core.debugUploader.setUrl(configUrl);
			
			core.running = true;
			Debug.event("PROVISION_ATTEMPT CODE=%s NETWORK=%s",
					Debug.beSensitive(activationCode),
					NetworkType.getName(core.network.getNetworkType()));
			core.setSessionState(10);
			core.configUpdater.requestConsumerConfig(configUrl, activationCode);
		}
	}
	
	private final class ForceRegisterTask extends EventQueue.Event
	{
		private CoreManager core = CoreManager.this;
		
		@Override
		public final void execute()
		{
			// Re-registration is skipped while not running, while stopping, without a valid
			// config, or while offline; the offline case waits for the network callbacks instead.
			if (!core.running || (core.configuration == null) ||
					!core.configuration.isValid() || core.stopping) {
				Debug.debug0(2, "CM: Cannot re-register when not running, stopping or with no config");
			} else if ((core.sessionState == 11) ||
					(core.sessionState == 12) ||
					(core.sessionState == 13)) {
				Debug.debug0(2, "CM: Offline in ForceRegister. Waiting");
			} else {
				core.registration.reRegister();
			}
		}
	}
	
	private final class UpdateServiceStatesTask extends EventQueue.Event
	{
		private CoreManager core = CoreManager.this;
		
		@Override
		public final void execute()
		{
			if (!core.running || (core.configuration == null) ||
					!core.configuration.isValid() || core.stopping) {
				Debug.debug0(2, "CM: Cannot updateServiceStates when not running, stopping or with no config");
				return;
			}
			
			// When ready on protocol 14 or later, service states go through presence; otherwise
			// they go through registration. Either path reports error 12 if it can't send.
			if (core.updateReadyState() && (core.voiceEngine.getProtocolVersion() >= 14)) {
				Debug.debug0(8, "CM: Use IP for service state update");
				if (!core.presence.updateServiceStates(core.serviceStates)) {
					core.observer.error(12, null);
				}
			} else if (!core.registration.sendServiceStates()) {
				core.observer.error(12, null);
			}
		}
	}
	
	private final class SetDndTask extends EventQueue.Event
	{
		private CoreManager core = CoreManager.this;
		private final DndState dndState;
		
		SetDndTask(DndState dndState)
		{
			this.dndState = dndState;
		}
		
		@Override
		public final void execute()
		{
			// Each precondition fails with its own error: blocking not allowed gives 33, network
			// down 19, not ready 29 and an unsupported entry type 33.
			if (!core.running || core.stopping || (core.configuration == null) || (core.listManager == null)) {
				Debug.debug0(2, "CM: Cannot setEntryDnd when not running, stopping, no config, or no list manager");
				return;
			}
			
			if (!core.configuration.featureKeys[22]) {
				core.observer.error(33, "setEntryDnd");
				return;
			}
			
			if (!core.network.isLowerLayerUp(false)) {
				core.observer.error(19, "setEntryDnd");
				return;
			}
			
			if (!core.updateReadyState()) {
				core.observer.error(29, "core not ready");
				return;
			}
			
			if (!(dndState.entry instanceof ContactList.Entry) &&
					!(dndState.entry instanceof GroupList.Entry)) {
				core.observer.error(33, "Cannot set DnD on entry type " + String.valueOf(dndState.getClass()));
				return;
			}
			
			boolean optimisticBlock = false;
			GroupList.Entry optimisticEntry = null;
			if (dndState.entry instanceof GroupList.Entry) {
				if (core.groupList != null) {
					// The caller's entry is swapped for the current one from the cached group
					// list, so the flags changed here belong to the live list.
					GroupList.Entry updatedEntry = core.groupList.getEntryByGid(dndState.entry.id);
					if (updatedEntry != null) {
						dndState.entry = updatedEntry;
						
						// Under single-channel isolation an unblock clears `blocked` at once. If
						// the id check below fails, the flag is set back; otherwise the completion
						// passed to the list manager sets it again.
						if (!dndState.state && core.isSingleChannelIsolation()) {
							updatedEntry.blocked = false;
							optimisticBlock = true;
							optimisticEntry = updatedEntry;
						}
					}
				}
				
				boolean privateCallsAllowed = (core.configuration != null) && core.configuration.featureKeys[23];
				// Blocking a group, with private calls allowed, ends its active non-emergency
				// call; protocol 14 or later uses end reason 28, older ones use 2.
				if (dndState.state && privateCallsAllowed) {
					Call activeCall = core.callController.getCallByGid(dndState.entry.id);
					if ((activeCall != null) && !activeCall.isEmergencyCall()) {
						Debug.debug1(8, "CM: End call on block, gid=", dndState.entry.id);
						boolean sendGroupNotify = core.voiceEngine.getProtocolVersion() >= 14;
						if (activeCall instanceof CallImpl) {
							((CallImpl)activeCall).endCallInternal(true, sendGroupNotify ?
									28 : 2, true);
						} else {
							activeCall.endCall(2);
						}
					}
				}
				
				// A group of type 6 is blocked through its matching contact when the contact list
				// has that uid.
				if (((GroupList.Entry)dndState.entry).groupType == 6) {
					List.Entry uMd = core.contactList != null ? core.contactList.getEntryByUid(((GroupList.Entry)dndState.entry).uid) : null;
					if (uMd != null) {
						Debug.debug3(8, "CM: Convert gid=", dndState.entry.id,
								" block request to uid=", uMd.id);
						dndState.entry = uMd;
					}
				}
			}
			
			// Entries without a positive id cannot be sent, so the request ends with error 29.
			if (dndState.entry.id <= 0) {
				if (optimisticBlock) {
					optimisticEntry.blocked = true;
				}
				core.observer.error(29, "Entry ID not set");
				return;
			}
			final boolean blockOnCompletion = optimisticBlock;
			final GroupList.Entry blockEntry = optimisticEntry;
			core.listManager.setEntryDnd(dndState, () -> {
				if (blockOnCompletion) {
					blockEntry.blocked = true;
				}
			});
		}
	}
	
	private final class UpdatePresenceTask extends EventQueue.Event
	{
		private CoreManager core = CoreManager.this;
		
		@Override
		public final void execute()
		{
			if (!core.running || core.stopping) {
				Debug.debug0(2, "CM: Cannot updatePresence when not running or stopping");
				return;
			}
			
			// The checks run in order: network down reports 19, not ready reports 13, and a
			// refused presence request reports 13 with no detail.
			if (!core.network.isLowerLayerUp(false)) {
				core.observer.error(19, null);
			} else if (!core.updateReadyState()) {
				core.observer.error(13, "core not ready");
			} else if (!core.presence.onLocationUpdateRequest(false)) {
				core.observer.error(13, null);
			}
		}
	}
	
	private final class GetGroupMemberPresenceTask extends EventQueue.Event
	{
		private CoreManager core = CoreManager.this;
		private final GroupList.Entry group;
		
		GetGroupMemberPresenceTask(GroupList.Entry group)
		{
			this.group = group;
		}
		
		@Override
		public final void execute()
		{
			if (!core.running || core.stopping || (group == null)) {
				Debug.debug0(2, "CM: Cannot getGroupMemberPresence when not running, stopping, or null group");
				return;
			}
			
			if (!core.network.isLowerLayerUp(false)) {
				core.observer.error(19, null);
				return;
			}
			if (!core.updateReadyState()) {
				core.observer.groupMemberPresenceFailure(group.id);
				return;
			}
			
			// The request goes through the cached group entry. A missing entry or a negative
			// server index reports failure, while a large group is refused with error 33.
			GroupList.Entry groupEntry = core.groupList != null ? core.groupList.getEntryByGid(group.id) : null;
			if (groupEntry == null) {
				core.observer.groupMemberPresenceFailure(group.id);
				return;
			}
			
			if (groupEntry.largeGroup) {
				core.observer.error(33, "Large Group");
				return;
			}
			
			int groupIndex = groupEntry.serverIndex;
			if (groupIndex < 0) {
				core.observer.groupMemberPresenceFailure(group.id);
				return;
			}
			
			Debug.debug5(32, "CM: Load list for index=", groupIndex,
					", group name=", group.getFullyQualifiedName(), ", GID=", group.id);
			
			// The member list load is requested first, so the list can arrive in time for the
			// presence answer handled in `onGroupMemberPresence`.
			if (!core.listCache.loadList(3, group.id)) {
				core.observer.groupMemberPresenceFailure(group.id);
				return;
			}
			
			if (!core.presence.onPresenceStatus(core.groupList.version, groupIndex +
					3, group.id)) {
				core.observer.groupMemberPresenceFailure(group.id);
				return;
			}
			
			// The request is recorded only after presence accepted the query, so failures earlier
			// in this task leave nothing pending.
			GroupMemberRequest request = new GroupMemberRequest();
			request.gid = group.id;
			core.pendingGroupPresence.put(group.id, request);
		}
	}
	
	private final class EmailSupportTask extends EventQueue.Event
	{
		private CoreManager core = CoreManager.this;
		private final String uploadUrl;
		private final byte[] data;
		
		EmailSupportTask(String uploadUrl, byte[] data)
		{
			this.uploadUrl = uploadUrl;
			this.data = data;
		}
		
		@Override
		public final void execute()
		{
			// A supplied URL replaces the uploader's URL for all later uploads, not only this one.
			if (uploadUrl != null) {
				core.debugUploader.setUrl(uploadUrl);
			}
			core.debugUploader.sendSupportLog(data);
		}
	}
	
	private final class SetGrantCodeTask extends EventQueue.Event
	{
		private CoreManager core = CoreManager.this;
		private final String grantCode;
		private final Hashtable<String, String> params;
		private final Hashtable<String, String> extraParams;
		
		SetGrantCodeTask(String grantCode, Hashtable<String, String> paramsMap, Hashtable<String, String> headerMap)
		{
			this.grantCode = grantCode;
			this.params = paramsMap;
			this.extraParams = headerMap;
		}
		
		@Override
		public final void execute()
		{
			if (!core.running || (core.configuration == null) || core.stopping) {
				Debug.debug5(2, "CM: Cannot setGrantCode when not running=", !core.running,
						", stopping=", core.stopping, ", or with no config=", core.configuration == null);
				core.observer.error(18, "setGrantCode");
				return;
			}
			
			// The grant code needs a non-empty access URL. On success, provisioning state 10 arms
			// the timer before the exchange starts.
			if ((core.configuration.oauthConfig == null) || (core.configuration.oauthConfig.accessUrl == null) || core.configuration.oauthConfig.accessUrl.isEmpty()) {
				Debug.debug1(2, "CM: Cannot setGrantCode invalid config.oauthConfig=", core.configuration.oauthConfig == null);
				core.observer.error(18, "No or bad oauth config");
			} else {
				core.setSessionState(10);
				core.configUpdater.exchangeAuthCode(core.configuration.oauthConfig.accessUrl, grantCode,
						core.platformInfo.clientId, params, extraParams);
			}
		}
	}
	
	private final class SetAccessTokenTask extends EventQueue.Event
	{
		private CoreManager core = CoreManager.this;
		private final String accessToken;
		private final Hashtable<String, String> params;
		private final Hashtable<String, String> extraParams;
		
		SetAccessTokenTask(String accessToken, Hashtable<String, String> paramsMap, Hashtable<String, String> headerMap)
		{
			this.accessToken = accessToken;
			this.params = paramsMap;
			this.extraParams = headerMap;
		}
		
		@Override
		public final void execute()
		{
			if (!core.running || (core.configuration == null) || core.stopping) {
				Debug.debug5(2, "CM: Cannot setAccessToken when not running=", !core.running,
						", stopping=", core.stopping, ", or with no config=", core.configuration == null);
				core.observer.error(18, "setAccessToken");
				return;
			}
			
			// The token path needs the OAuth config URL and a device token, and stops components
			// before fetching, as `onTokenReceived` does.
			if ((core.configuration.oauthConfig == null) || (core.configuration.oauthConfig.configUrl == null) ||
					(core.provisionInfo == null) || (core.provisionInfo.deviceToken == null)) {
				Debug.debug3(2, "CM: Cannot setAccessToken invalid: config.oauthConfig=",
						core.configuration.oauthConfig == null, " provisionConfig=", core.provisionInfo == null);
				core.observer.error(18, "No or bad oauth config");
			} else {
				core.setSessionState(10);
				core.stopComponents();
				core.configUpdater.fetchWithAccessToken(core.configuration.oauthConfig.configUrl,
						core.provisionInfo.deviceToken, accessToken, params, extraParams);
			}
		}
	}
	
	private final class LowerLayerUpTask extends EventQueue.Event
	{
		private CoreManager core = CoreManager.this;
		
		@Override
		public final void execute()
		{
			Debug.debug3(8, "CM: LowerLayerUp: ", SessionState.getName(core.sessionState), ": ", SessionState.getName(core.savedSessionState));
			// The saved state is restored before registration hears the network is up, so the
			// observer sees the session leave offline first.
			if ((core.sessionState == 11) ||
					(core.sessionState == 12) ||
					(core.sessionState == 13)) {
				core.setSessionState(core.savedSessionState);
			}
			
			core.registration.lowerLayerUp();
			core.callController.lowerLayerUp();
			core.observer.lowerLayerUp();
		}
	}
	
	private final class LowerLayerDownTask extends EventQueue.Event
	{
		private CoreManager core = CoreManager.this;
		private final int onlyConsumerMask;
		
		LowerLayerDownTask(int onlyConsumerMask)
		{
			this.onlyConsumerMask = onlyConsumerMask;
		}
		
		@Override
		public final void execute()
		{
			Debug.debug5(8, "CM: LowerLayerDown: ", SessionState.getName(core.sessionState), ": ", SessionState.getName(core.savedSessionState), ": ", onlyConsumerMask);
			// The pre-offline state is saved only when not already offline, so several down events
			// keep the first state.
			if ((core.sessionState != 11) &&
					(core.sessionState != 12) &&
					(core.sessionState != 13)) {
				core.savedSessionState = core.sessionState;
			}
			
			core.registration.lowerLayerDown(onlyConsumerMask);
			core.callController.lowerLayerDown();
			
			int net = core.network.getNetworkType();
			// Consumer mask 1 means the offline state 12, mask 2 means 13 and any other value 11;
			// `CallEventHandler.canStartCall` refuses calls in 12.
			if (onlyConsumerMask == 1) {
				Debug.debug0(2, "CM: Going offline for voicecall");
				Debug.event("NETWORK_OFFLINE NETWORK=%s REASON=VOICECALL", NetworkType.getName(net));
				core.setSessionState(12);
			} else if (onlyConsumerMask == 2) {
				Debug.debug0(2, "CM: Going offline, radio turned off");
				Debug.event("NETWORK_OFFLINE NETWORK=%s REASON=RADIO_OFF", NetworkType.getName(net));
				core.setSessionState(13);
			} else {
				Debug.debug0(2, "CM: Going offline");
				Debug.event("NETWORK_OFFLINE NETWORK=%s REASON=OTHER", NetworkType.getName(net));
				if (Debug.hasSensitive()) {
					SignalStrengthReport signalStrength = core.network.getSignalStrength();
					if (signalStrength != null) {
						if (core.location != null) {
							signalStrength = new SignalStrengthReport(signalStrength, core.location.getCurrentLocation(false));
						}
						signalStrength.outputEvent();
					}
				}
				core.setSessionState(11);
			}
		}
	}
	
	private final class NetworkChangedTask extends EventQueue.Event
	{
		private CoreManager core = CoreManager.this;
		
		@Override
		public final void execute()
		{
			core.registration.networkChanged();
		}
	}
	
	private final class AddressResolvedTask extends EventQueue.Event
	{
		private CoreManager core = CoreManager.this;
		private TcpSocket socket;
		private String hostname;
		private Network.IpAddress[] ips;
		
		AddressResolvedTask(TcpSocket socket, String hostname, Network.IpAddress[] ips)
		{
			this.socket = socket;
			this.hostname = hostname;
			this.ips = ips;
		}
		
		@Override
		public final void execute()
		{
			core.registration.addressForHostname(socket, hostname, ips);
		}
	}
}
