/*
 * Coordinates the push-to-talk core. The constructor builds the event queue thread, two signaling
 * connections, the protocol layer and the register, idle, list and call processors, and gives each
 * one an observer. Public calls mostly enqueue Event objects, and the queue thread runs them to
 * start, provision, stop or reconfigure those components; the inner observer classes react to what
 * the processors, list cache, config updater and network report. Those reactions end in
 * setSessionState and setCallState, which keep the session and call state, pause or resume the
 * transaction processor and notify the one registered Main.Observer. Shared fields tie these paths
 * together: the current config, the contact, group and member lists with their presence arrays and
 * versions, and the DnD and messaging flags. realStop resets all of them.
 */
package com.milalia.eptt.core.main;

import com.milalia.eptt.core.act.AutoCallTester;
import com.milalia.eptt.core.api.CallManager;
import com.milalia.eptt.core.api.ListManager;
import com.milalia.eptt.core.api.LocationManager;
import com.milalia.eptt.core.api.Main;
import com.milalia.eptt.core.api.MessageManager;
import com.milalia.eptt.core.callproc.CallManagerInternal;
import com.milalia.eptt.core.callproc.CallProc;
import com.milalia.eptt.core.common.CallManagerState;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.DndState;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.OauthAccessToken;
import com.milalia.eptt.core.common.PlatformInfo;
import com.milalia.eptt.core.common.Presence;
import com.milalia.eptt.core.common.ServiceStates;
import com.milalia.eptt.core.common.SessionState;
import com.milalia.eptt.core.configupdater.ConfigUpdater;
import com.milalia.eptt.core.epttprotocol.EpttProtocol;
import com.milalia.eptt.core.epttprotocol.LocationTrackingConfig;
import com.milalia.eptt.core.epttprotocol.NetworkFailureReportIE;
import com.milalia.eptt.core.epttprotocol.SignalingConnection;
import com.milalia.eptt.core.epttprotocol.SignalingTransactionProcessor;
import com.milalia.eptt.core.eventqueue.EventQueue;
import com.milalia.eptt.core.idleproc.IdleProc;
import com.milalia.eptt.core.idleproc.RegisterProc;
import com.milalia.eptt.core.listcache.ListCache;
import com.milalia.eptt.core.listmanager.ListManagerInternal;
import com.milalia.eptt.core.listmanager.ListManagerV1Internal;
import com.milalia.eptt.core.listmanager.ListManagerV2Internal;
import com.milalia.eptt.core.listproc.ListProc;
import com.milalia.eptt.core.location.LocationManagerInternal;
import com.milalia.eptt.core.location.LocationManagerV1Internal;
import com.milalia.eptt.core.location.LocationManagerV2Internal;
import com.milalia.eptt.core.location.LocationTracker;
import com.milalia.eptt.core.messaging.MessageManagerInternal;
import com.milalia.eptt.core.messaging.MessageManagerV1Internal;
import com.milalia.eptt.core.messaging.MessageManagerV2Internal;
import com.milalia.eptt.core.platform.CallHist;
import com.milalia.eptt.core.platform.DB;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.JsonParser;
import com.milalia.eptt.core.platform.Location;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.Pim;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.core.platform.Voice;
import com.milalia.eptt.core.platform.VoicePrivacy;
import com.milalia.eptt.core.transaction.TransactionProcessor;

public final class CoreMain implements Main {
	//----------------------------------------------------------------
	// Constants
	//----------------------------------------------------------------
	private final static int CONFIG_UPDATE_LOOP_MAX = 3;

	//----------------------------------------------------------------
	// Private variables
	//----------------------------------------------------------------
	private Network network;
	/**
	 * Platform services passed in at construction and shared with the components built in the
	 * constructor; location and jsonParser may be null until supplied.
	 */
	private Util util;
	private VoicePrivacy voicePrivacy;
	private Location location = null;
	private JsonParser jsonParser = null;

	/**
	 * Runs every Event class below on its own thread. Public entry points enqueue here, so start,
	 * stop, provisioning and network changes are processed in arrival order rather than on the
	 * caller's thread.
	 */
	private EventQueue eventQueue;
	/**
	 * Two signaling connections, created with ids 0 and 1, that are always handled as a pair: both
	 * go to RegisterProc and to both signaling transaction processors, and a configured signaling
	 * ToS is applied to both.
	 */
	private SignalingConnection sigConnA;
	private SignalingConnection sigConnB;
	private EpttProtocol ep;

	/**
	 * Two signaling transaction processors that share one StpObserver. The idle one is handed to
	 * IdleProc and ListProc, the call one to the call manager. They are started, stopped, taken
	 * online or offline and paused together.
	 */
	private SignalingTransactionProcessor stpIdle;
	private SignalingTransactionProcessor stpCall;
	private RegisterProc rp;
	/**
	 * Kept in a field so that IdleObserver, ConfigUpdaterObserver and
	 * ClearAllContactAndGroupDndEvent can call its sessionResetInd directly to restart the whole
	 * stack.
	 */
	private RegisterObserver rpObserver = new RegisterObserver();
	private IdleProc ip;
	private ListProc lp;
	private CallManagerInternal cm;
	private ListCache listcache;
	private ConfigUpdater cu;
	/**
	 * The list, location and message managers stay null until subProtocolVersion creates them for
	 * the version the server announces. realStop clears them again.
	 */
	private ListManagerInternal lm;
	private LocationManagerInternal locm;
	private MessageManagerInternal mm;
	private SupportManager sm;
	private LocationTracker locationTracker;

	/**
	 * criticalTp serves the config updater and support manager and is never paused here. tp
	 * carries list cache and manager traffic and runs only while resumed by setSessionState or
	 * RegisterObserver.online.
	 */
	private TransactionProcessor criticalTp; 
	private TransactionProcessor tp;

	/**
	 * Must be registered before start or provisionActivate, which return false while it is null;
	 * most handlers call it without a null check.
	 */
	private Main.Observer observer = null;

	/**
	 * Values as set by the code here: 0 after RegisterProc STOPPED or realStop, 1 unregistered, 2
	 * registering, 3 authenticating, 4 idle, 5 presence, 6 group presence, 7 update, 8 list sync,
	 * 9 config update, 10 provisioning or config fetch, 11 to 13 offline (12 set for a voice call,
	 * 13 for radio off, 11 otherwise), 14 deregistering, 15 waiting for OAuth credentials.
	 */
	private int sessionState = 0;
	/**
	 * The state to return to when the lower layer comes back. LowerLayerDownEvent saves it only
	 * when not already offline, and setSessionState updates it while offline.
	 */
	private int preOfflineState = 0;
	/**
	 * Last state reported by the call manager through setCallState. 1 puts RegisterProc in call
	 * mode, while 0 and 2 take it out. Any non-zero value stops registerLocation from sending the
	 * initial report and stops the list cache from forcing state 8.
	 */
	private int callManagerState = 0;

	private Configuration.ProvisionInfo provisionConfig = null;
	private Configuration config = null;
	private PlatformInfo platformInfo = null;
	private ServiceStates serviceStates = null;

	/**
	 * Set by subProtocolVersion(0), which rejects values below 3. From 4 upward, DnD goes through
	 * IdleProc.setEntryDnd instead of listcache, and the old blocking lists are cleared after both
	 * DnD arrays are fetched. realStop sets it back to 3.
	 */
	private int listSyncerVersion = 3; // default to minimum of list syncer 3

	private ContactList contactList = null;
	/**
	 * Presence array for the contact list and the list version it belongs to, with -1 meaning
	 * unknown. populateContactPresence applies it only when that version equals
	 * contactList.version.
	 */
	private int[] contactPresence = null;
	private int contactPresenceVersion = -1;
	/**
	 * Set when contact DnD state must go to the server, and cleared when an IdleProc or ListProc
	 * observer hands out the contact DnD array. groupDndUpdateRequired works the same way for
	 * groups.
	 */
	private boolean contactDndUpdateRequired = false;

	private GroupList groupList = null;
	private int[] groupPresence = null;
	private int groupPresenceVersion = -1;
	private boolean groupDndUpdateRequired = false;
	/**
	 * While true, IdleObserver hands out no DnD arrays. The next accepted move into state 4 clears
	 * it and enqueues an idle update with both DnD flags set. It is set again on reset, network
	 * failure, unregistration and when a DnD update has to wait for a list sync.
	 */
	private boolean doFirstTimeDndUpdate = true;

	/**
	 * Member list, presence array and version for the one group whose member presence was asked
	 * for. The list and the presence can arrive in either order, and whichever comes second
	 * completes the join in populateGroupMemberPresence.
	 */
	private GroupMemberList otherList = null;
	private int[] otherPresence = null;
	private int otherPresenceVersion = -1;
	/**
	 * Id of the group asked for through GetGroupMemberPresenceEvent, or -1 when there is no
	 * request. Both halves of the join are matched against it.
	 */
	private int otherPresenceListId = -1;
	/**
	 * Set when member presence came for a newer group list than the cached one. The next group
	 * list delivery then reloads the member list and asks for presence again.
	 */
	private boolean needRefetchGroupMemberPresence = false;

	/**
	 * True from a successful start, or from the provisioning paths, until realStop. While it is
	 * false, setSessionState and setCallState change nothing.
	 */
	private boolean running = false;
	/**
	 * Set by StopEvent and cleared by each start. While set, IdleObserver hands out no DnD arrays
	 * and setSessionState does not take the offline-to-unregistered shortcut.
	 */
	private boolean deviceStopping;
	/**
	 * mesgFeatureSupported comes from featureSupportedInd(0) and is cleared on session reset.
	 * mesgFeatureAllowed follows feature key 7 of the config. Both must be true before the message
	 * manager is announced.
	 */
	private boolean mesgFeatureSupported = false;
	private boolean mesgFeatureAllowed = false;

	/**
	 * Request to fetch the stored messages the next time the session moves into state 4 with
	 * messaging supported and allowed. It is used once there.
	 */
	private boolean doFirstTimeMesgSync = false;
	private boolean locationFeatureSupported = false;
	private boolean externalPttFeatureSupported = false;
	/**
	 * Allows one config re-fetch on a SERVER_UNTRUSTED registration error before that error is
	 * reported.
	 */
	private boolean firstTimeServerUntrusted = false;

	/**
	 * Counts config updater transaction errors since the last good config. tpError restarts the
	 * session while the count is below CONFIG_UPDATE_LOOP_MAX and stops the core once it reaches
	 * it.
	 */
	private int configUpdateLoopCount = 0;

	//----------------------------------------------------------------
	// Instantiation
	//----------------------------------------------------------------
	public CoreMain(CallHist callhist, DB db, Network network, Pim pim, Util util,
			Voice voice, VoicePrivacy voicePrivacy, JsonParser jsonParser, int maxCalls) {

		// Calls are capped at 8 before the value reaches EpttProtocol and the call manager: a
		// request for 12 becomes 8, and smaller values pass unchanged.
		if (maxCalls > 8)
			maxCalls = 8;

		this.network = network;
		// The network listener only enqueues events, so lower layer changes are handled in order
		// on the queue thread.
		network.registerListener(new NetworkListener());

		this.util = util;
		this.voicePrivacy = voicePrivacy;
		this.jsonParser = jsonParser;

		// Top level stuff
		eventQueue = new EventQueue(util, false);
		eventQueue.registerObserver(new EventQueueObserver());
		// The queue thread is started before the other components are built and runs at maximum
		// priority. The start, stop and network events are processed on it.
		Thread t = new Thread(eventQueue, "EpttCore");
		t.setPriority(Thread.MAX_PRIORITY);
		t.start();
		sigConnA = new SignalingConnection(0, eventQueue, network, util, voicePrivacy);
		sigConnB = new SignalingConnection(1, eventQueue, network, util, voicePrivacy);
		ep = new EpttProtocol(network, util, voicePrivacy, voice, maxCalls);
		ep.setVocoderFormat(voice.getVocoderFormat());

		// Underlying procs
		stpIdle = new SignalingTransactionProcessor(network, util);
		// One observer serves both processors, so an OFFLINE state or a resume request from either
		// one reaches RegisterProc in the same way.
		StpObserver stpObserver = new StpObserver();
		stpIdle.addObserver(stpObserver);
		stpIdle.setTag("STP-I");
		stpCall = new SignalingTransactionProcessor(network, util);
		stpCall.addObserver(stpObserver);
		stpCall.setTag("STP-C");

		// RegisterProc gets both signaling connections and reports registration progress through
		// rpObserver, which drives most session state changes.
		rp = new RegisterProc(util, network, eventQueue, ep, voicePrivacy, sigConnA, sigConnB);
		rp.registerObserver(rpObserver);
		ip = new IdleProc(util, network, ep, stpIdle);
		ip.registerObserver(new IdleObserver());
		lp = new ListProc(util, network, ep, stpIdle);
		lp.registerObserver(new ListObserver());

		// The observer for criticalTp reports fatal errors and supplies the password and voice
		// privacy setting, but does not forward state changes the way tp's observer does.
		criticalTp = new TransactionProcessor(eventQueue, network, util, voicePrivacy);
		criticalTp.registerObserver(new CriticalTransactionProcessorObserver());
		cu = new ConfigUpdater(voicePrivacy, jsonParser, criticalTp);
		cu.registerObserver(new ConfigUpdaterObserver());
		sm = new SupportManager(criticalTp);
		sm.registerObserver(new SupportManagerObserver());

		// Transaction processor stays paused until the session is up
		tp = new TransactionProcessor(eventQueue, network, util, voicePrivacy);
		tp.registerObserver(new TransactionProcessorObserver());
		// Paused from the start. setSessionState resumes it for states 4 to 8 while the lower
		// layer is up, and RegisterObserver.online resumes it too.
		tp.pauseProcessing();

		// List cache
		listcache = new ListCache(eventQueue, db, pim, util, voicePrivacy, jsonParser, tp);
		listcache.addObserver(new ListCacheObserver());

		//CM always needs to be last in this list because it uses the others
		cm = new CallManagerInternal(maxCalls, eventQueue, util, network, voice, ep,
				voicePrivacy, listcache, callhist, stpCall);
		cm.registerInternalObserver(new CmObserver());
	}

	//----------------------------------------------------------------
	// Optional methods
	//----------------------------------------------------------------
	public void registerObserver(Main.Observer observer) {
		// Only one observer is kept; a second call replaces the first.
		this.observer = observer;
	}

	/**
	 * Acts only when a different instance is passed, and hands it to every processor and to the
	 * tracker if one exists. With a location and no call in progress, IdleProc sends an initial
	 * report. During a call, a fresh fix is requested only if the call manager needs one. Passing
	 * null only unregisters it.
	 */
	public void registerLocation(Location location) {
		if (this.location != location) {
			Debug.debug1(8, "CM: register location: null? " , location == null ? "Yes" : "No");
			this.location = location;
			// Inform anyone who needs it
			rp.registerLocation(location);
			ip.registerLocation(location);
			cm.registerLocation(location);
			lp.registerLocation(location);
			if(locationTracker != null){
				locationTracker.registerLocation(location);
			}
			if (location != null) {
				if (callManagerState == 0)
					ip.doInitialLocationReport();
				else {
					// The user has turned location reporting on during a call
					if (cm.getNeedLocationUpdating()) {
						location.updateCurrentLocation();
					}
				}
			}
		}
	}

	//----------------------------------------------------------------
	// Public methods
	//----------------------------------------------------------------
	public boolean start(Configuration configuration, PlatformInfo platformInfo, ServiceStates serviceStates) {
		// Needs a registered observer and non-null arguments. The start itself runs later in
		// StartupEvent, so true only means the request was queued; failures arrive through
		// observer.error.
		if (observer == null || configuration == null || platformInfo == null || serviceStates == null)
			return false;

		eventQueue.enqueue(new StartupEvent(configuration, platformInfo, serviceStates, null));
		return true;
	}

	public boolean start(Configuration configuration, PlatformInfo platformInfo, ServiceStates serviceStates,
			Configuration.ProvisionInfo provisionConfig) {
		// Same as the other start, but also keeps provisionConfig. Its device token is later given
		// to the transaction processor and to config fetches.
		if (observer == null || configuration == null || platformInfo == null || serviceStates == null || provisionConfig == null)
			return false;

		eventQueue.enqueue(new StartupEvent(configuration, platformInfo, serviceStates, provisionConfig));
		return true;
	}

	public boolean startWithProvisionConfig(Configuration.ProvisionInfo provisionInfo,
			PlatformInfo platformInfo, ServiceStates serviceStates) {
		// Starts without a user config: StartupWithProvisionConfigEvent first fetches the device
		// config from provisionInfo.configUrl.
		if (observer == null || provisionInfo == null || platformInfo == null || serviceStates == null)
			return false;

		eventQueue.enqueue(new StartupWithProvisionConfigEvent(provisionInfo, platformInfo, serviceStates));
		return true;
	}

	public void stop(boolean deregister) {
		// With deregister true, StopEvent waits for RegisterProc to pass through state 14 and
		// report STOPPED before calling realStop; otherwise it stops at once.
		eventQueue.enqueue(new StopEvent(deregister));
	}

	public boolean provisionActivate(String activationCode, PlatformInfo platformInfo, ServiceStates serviceStates) {
		Debug.debug1(32, "CM: provisionActivate: ", activationCode);
		// Only activationCode is required here. In the overloads below, provisionUrl and
		// brandedDomain may be null and are then chosen in ProvisionActivateEvent from the first
		// characters of the code.
		if (observer == null || platformInfo == null || serviceStates == null || activationCode == null)
			return false;

		eventQueue.enqueue(new ProvisionActivateEvent(null, null, activationCode, platformInfo, serviceStates));
		return true;
	}

	public boolean provisionActivate(String provisionUrl, String activationCode, PlatformInfo platformInfo, ServiceStates serviceStates) {
		Debug.debug1(32, "CM: provisionActivate: ", activationCode);
		if (observer == null || platformInfo == null || serviceStates == null || activationCode == null)
			return false;

		eventQueue.enqueue(new ProvisionActivateEvent(provisionUrl, null, activationCode, platformInfo, serviceStates));
		return true;
	}

	public boolean provisionActivate(String provisionUrl, String brandedDomain, String activationCode, PlatformInfo platformInfo, ServiceStates serviceStates) {
		Debug.debug1(32, "CM: provisionActivate: ", activationCode);
		if (observer == null || platformInfo == null || serviceStates == null || activationCode == null)
			return false;

		eventQueue.enqueue(new ProvisionActivateEvent(provisionUrl, brandedDomain, activationCode, platformInfo, serviceStates));
		return true;
	}

	public boolean isRunning() {
		// Read directly on the caller's thread, so it can lag behind events still waiting in the
		// queue.
		return running;
	}

	public boolean isVoicePrivacy() {
		return ep.getUseVoicePrivacy();
	}

	public CallManager getCallManager() {
		return cm;
	}

	public ListManager getListManager() {
		// The list, location and message managers come from subProtocolVersion and are cleared by
		// realStop, so these getters can return null before the server announces versions or after
		// a stop.
		return lm;
	}

	public LocationManager getLocationManager() {
		return locm;
	}

	public MessageManager getMessageManager() {
		return mm;
	}

	public String[][] getDebugInfo() {
		// Joins the two-column rows of each component in a fixed order. The call manager and tp
		// arrays may be null and then count as zero. Example: 2 own rows, rp 3, ip 2, cm null, lp
		// 1, listcache 1, ep 1, tp null, queue 1 gives 11 rows.
		String[][] cmdi = getDebugInfoInternal();
		String[][] rpdi = rp.getDebugInfo();
		String[][] ipdi = ip.getDebugInfo();
		String[][] cpmdi = cm.getDebugInfo();
		String[][] lpdi = lp.getDebugInfo();
		String[][] lcdi = listcache.getDebugInfo();
		String[][] epdi = ep.getDebugInfo();
		String[][] tpdi = tp.getDebugInfo();
		String[][] eqdi = eventQueue.getDebugInfo();

		String[][] info = new String[cmdi.length +
		                             rpdi.length +
		                             ipdi.length +
		                             (cpmdi != null ? cpmdi.length : 0) +
		                             lpdi.length + 
		                             lcdi.length +
		                             epdi.length +
		                             (tpdi != null ? tpdi.length : 0) +
		                             eqdi.length][2];

		// loc moves on once per copied row and is never reset, so the rows fill the array end to
		// end in the same order used to size it.
		int loc = 0;
		for (int i = 0; i < cmdi.length; i++, loc++) { info[loc][0] = cmdi[i][0]; info[loc][1] = cmdi[i][1]; }
		for (int i = 0; i < rpdi.length; i++, loc++) { info[loc][0] = rpdi[i][0]; info[loc][1] = rpdi[i][1]; }
		for (int i = 0; i < ipdi.length; i++, loc++) { info[loc][0] = ipdi[i][0]; info[loc][1] = ipdi[i][1]; }
		if (cpmdi != null)
			for (int i = 0; i < cpmdi.length; i++, loc++) { info[loc][0] = cpmdi[i][0]; info[loc][1] = cpmdi[i][1]; }
		for (int i = 0; i < lpdi.length; i++, loc++) { info[loc][0] = lpdi[i][0]; info[loc][1] = lpdi[i][1]; }
		for (int i = 0; i < lcdi.length; i++, loc++) { info[loc][0] = lcdi[i][0]; info[loc][1] = lcdi[i][1]; }
		for (int i = 0; i < epdi.length; i++, loc++) { info[loc][0] = epdi[i][0]; info[loc][1] = epdi[i][1]; }
		if (tpdi != null)
			for (int i = 0; i < tpdi.length; i++, loc++) { info[loc][0] = tpdi[i][0]; info[loc][1] = tpdi[i][1]; }
		for (int i = 0; i < eqdi.length; i++, loc++) { info[loc][0] = eqdi[i][0]; info[loc][1] = eqdi[i][1]; }
		return info;
	}

	public int getSessionState() {
		return sessionState;
	}

	public void forceRegister() {
		// Checked on the queue thread. The request is dropped if the core is not running, has no
		// config, or is offline.
		eventQueue.enqueue(new ForceRegisterEvent());
	}

	public void updateServiceStates() {
		eventQueue.enqueue(new UpdateServiceStatesEvent());
	}

	public void setEntryDnd(DndState[] states) {
		// Validated and routed in SetEntryDndEvent according to feature key 18 and
		// listSyncerVersion.
		eventQueue.enqueue(new SetEntryDndEvent(states));
	}

	public void clearAllContactAndGroupDnd() {
		eventQueue.enqueue(new ClearAllContactAndGroupDndEvent());
	}

	public void updatePresence() {
		eventQueue.enqueue(new UpdatePresenceEvent());
	}

	public void getGroupMemberPresence(GroupList.Entry group) {
		// The result comes later through observer.presenceUpdate with the member list, once both
		// that list and its presence have arrived.
		eventQueue.enqueue(new GetGroupMemberPresenceEvent(group));
	}

	public void emailSupport(byte[] debugZip) {
		eventQueue.enqueue(new EmailSupportEvent(null, debugZip));
	}

	public void emailSupport(String url, byte[] debugZip) {
		eventQueue.enqueue(new EmailSupportEvent(url, debugZip));
	}

	public void setGrantCode(String code) {
		eventQueue.enqueue(new SetGrantCodeEvent(code));
	}

	public void setAccessToken(String token) {
		eventQueue.enqueue(new SetAccessTokenEvent(token));

	}
	public String getVersion() {
		return "2.6.0." + Integer.toString(1212);
	}

	public void kickTransactionProcessor() {
		// Goes to the transaction processor directly rather than through the event queue.
		tp.kick();
	}

	//----------------------------------------------------------------
	// Private methods
	//----------------------------------------------------------------
	private String[][] getDebugInfoInternal() {
		// The first row is a section header with a null value, as the other components' rows are
		// joined after it.
		String[][] info = new String[2][2];
		info[0][0] = "CoreMain"; info[0][1] = null;
		info[1][0] = "State"; info[1][1] = SessionState.getName(sessionState);
		return info;
	}

	/**
	 * Resets every per-session flag, list and version so the next start begins fresh. Then it
	 * turns off location tracking, pauses and cleans the transaction processor, stops the list
	 * cache and processors, resets voice privacy, reports state 0, clears the queue and only then
	 * clears running.
	 */
	private void realStop() {
		mesgFeatureSupported = false;
		mesgFeatureAllowed = false;
		doFirstTimeMesgSync = false;
		locationFeatureSupported = false;
		locm = null;
		lm = null;
		contactDndUpdateRequired = false;
		groupDndUpdateRequired = false;
		doFirstTimeDndUpdate = true;
		externalPttFeatureSupported = false;
		configUpdateLoopCount = 0;
		config = null;
		serviceStates = null;

		contactList = null;
		contactPresence = null;
		contactPresenceVersion = -1;

		groupList = null;
		groupPresence = null;
		groupPresenceVersion = -1;

		otherPresenceListId = -1;
		otherPresenceVersion = -1;
		needRefetchGroupMemberPresence = false;
		otherList = null;
		otherPresence = null;

		// Turn off the location reporting when we turn off.
		if(locationTracker != null){
			// Tracking is turned off with zero periods, but the tracker instance is kept for the
			// next session.
			locationTracker.updateConfig(new LocationTrackingConfig(false, 0 ,0));
		}

		tp.pauseProcessing();
		// A true result from cleanup is logged as transactions still pending, and in that case the
		// message manager is kept instead of dropped.
		if (!tp.cleanup(new int[] { 2 })) {
			mm = null;
		} else {
			Debug.debug0(2, "CM: keep mm around since there are transactions pending");
		}

		listcache.stop();
		cm.stop();
		lp.stop();
		ip.stop();
		rp.stop();
		if (voicePrivacy != null)
			voicePrivacy.reset();
		// Must come before running is cleared, because setSessionState ignores every call while
		// running is false.
		setSessionState(0);
		eventQueue.clearQueue(true);
		listSyncerVersion = 3; // Reset
		running = false;
	}

	/**
	 * Applies contactPresence to contactList by index when both belong to the same list version. A
	 * newer list drops the presence array. A newer presence array keeps it until the matching list
	 * arrives. Example: list 5 with presence 6 returns false and keeps the array; list 7 with
	 * presence 6 discards it.
	 */
	private boolean populateContactPresence() {
		if (contactList == null) {
			Debug.debug0(2, "CM: Contact List null");
			return false;
		}
		if (contactList.version > contactPresenceVersion) {
			Debug.debug3(2, "CM: Drop contactPresence because ", contactList.version, " > ", contactPresenceVersion);
			contactPresence = null;
			return false;
		}
		if (contactList.version < contactPresenceVersion) {
			// Surprises here might be because the list was updated while we were syncing
			// the presence list.
			Debug.debug3(2, "CM: Need to fetch new contact list because ", contactList.version, " < ", contactPresenceVersion);
			return false;
		}
		if (contactPresence != null) {
			// Entries are matched by position. An index the list does not have is only logged, and
			// the rest are still applied.
			for (int i = 0;i < contactPresence.length; i++) {
				ContactList.Entry entry = contactList.getEntry(i);
				if (entry == null) {
					Debug.debug1(2, "CM: ContactList presence mismatch at index ", Integer.toString(i));
				} else {
					entry.presence = contactPresence[i];
					Debug.debug5(32, "CM: ContactPresence: ", i, ": ", entry.username, "=", Presence.getName(entry.presence));
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Uses the same version rules as populateContactPresence, then applies values up to the
	 * shorter of the two arrays. Example: 10 entries with 8 presence values fills entries 0 to 7;
	 * 6 entries with 8 values fills 0 to 5.
	 */
	private boolean populateGroupPresence() {
		if (groupList == null) {
			Debug.debug0(2, "CM: Group List null");
			return false;
		}
		if (groupList.version > groupPresenceVersion) {
			Debug.debug3(2, "CM: Drop groupPresence because ", groupList.version, " > ", groupPresenceVersion);
			groupPresence = null;
			return false;
		}
		if (groupList.version < groupPresenceVersion) {
			// Surprises here might be because the list was updated while we were syncing
			// the presence list.
			Debug.debug3(2, "CM: Need to fetch new group list because ", groupList.version, " < ", groupPresenceVersion);
			return false;
		}
		if (groupPresence != null) {
			int count = groupList.entries.length;
			if (groupPresence.length != count) {
				Debug.debug3(2, "CM: mismatch between group list entries array and group presence array, ", count, "!=", groupPresence.length);
				if (count > groupPresence.length)
					count = groupPresence.length;
			}
			for (int i = 0; i < count; i++) {
				GroupList.Entry entry = (GroupList.Entry) groupList.entries[i];
				if (entry == null) {
					Debug.debug1(2, "CM: GroupList.Entry null at presence index ", i);
				} else {
					entry.presence = groupPresence[i];
					Debug.debug5(32, "CM: GroupPresence: ", i, ": ", entry.name, "=", Presence.getName(entry.presence));
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Joins otherPresence with otherList only when the list id matches the requested group and the
	 * versions agree. If the list is newer, the presence is dropped and asked for again, but only
	 * when IdleProc is IDLE and the group is still in groupList.
	 */
	private boolean populateGroupMemberPresence() {
		if (otherList == null) {
			Debug.debug0(8, "CM: otherList is null");
			return false;
		}
		if (otherList.id != otherPresenceListId) {
			Debug.debug3(2, "CM: Drop groupMemberPresence because list id mistmatch: ", otherList.id, " != ", otherPresenceListId);
			otherPresence = null;
			// This is never expected in a one-at-a-time implementation of this. Something is amiss!
			return false;
		}
		if (otherList.version > otherPresenceVersion) {
			Debug.debug4(2, "CM: Drop groupMemberPresence because ", otherList.version, " > ", otherPresenceVersion, ". Will re-fetch");
			otherPresence = null;
			// IdleProc numbers groups from 3, the same offset that IdleObserver.groupPresenceInd
			// subtracts again.
			int index = groupList.getIndexOfEntry(otherPresenceListId);
			if (index >= 0) {
				if (ip.getState() == IdleProc.State.IDLE) {
					// If we are still here, so is the group
					ip.getGroupPresence(groupList.version, 3 + index);
				}
			}
			return false;
		}
		if (otherList.version < otherPresenceVersion) {
			// Surprises here might be because the list was updated while we were syncing
			// the presence list.
			Debug.debug3(2, "CM: Need to re-fetch group member list because ", otherList.version, " < ", otherPresenceVersion);
			return false;
		}
		if (otherPresence != null) {
			for (int i = 0; i < otherPresence.length; i++) {
				GroupMemberList.Entry e = otherList.getEntry(i);
				if (e == null) {
					Debug.debug1(2, "CM: OtherList presence mismatch at index ", Integer.toString(i));
				} else {
					e.presence = otherPresence[i];
					Debug.debug5(32, "CM: GroupMemberPresence: ", i, ": ", e.username, "=", Presence.getName(e.presence));
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * The failure flag is only logged. Either way, the next move into state 4 repeats the
	 * first-time DnD update.
	 */
	private void idleNetworkFailure(boolean networkFailure) {
		Debug.debug5(2, "CM: idleNetworkFailure: ss=", SessionState.getName(sessionState), 
				", cms=", CallManagerState.getName(callManagerState), ": ", String.valueOf(networkFailure));
		doFirstTimeDndUpdate = true;
	}

	/**
	 * Filters and rewrites a requested state before reporting it. It first sets the transaction
	 * processor, then while offline it holds changes until the network returns, delays a move to
	 * idle while a list sync, registration or presence request is running, and allows only 15 or a
	 * delayed 0 during state 10. Early returns skip the observer call at the end.
	 */
	private void setSessionState(int newState) {
		Debug.debug5(4, "CM: SessionStateChange: ", SessionState.getName(sessionState), "->",
				SessionState.getName(newState), ", deviceStopping: ", String.valueOf(deviceStopping));

		if (!running) {
			Debug.debug0(1, "CM: Core not running. Cannot change states.");
			return;
		}

		// States 0 and 1 are reported again even without a change; any other repeat is dropped
		// without a report.
		if (newState == sessionState) {
			// Hack to keep the app UI in sync
			if (sessionState == 1 || sessionState == 0)
				observer.sessionStateChange(sessionState);
			Debug.debug0(2, "CM.setState: newState == state");
			return; // No state change
		}

		RegisterProc.State rpState = rp.getState();
		IdleProc.State ipState = ip.getState();
		ListProc.State lpState = lp.getState();
		boolean lowerLayerUp = network.isLowerLayerUp(false);
		int tpState = tp.getState();

		// Transaction processor states 2 and 3 are the ones resumed. It is paused whenever the
		// lower layer is down or the session becomes unregistered.
		if (lowerLayerUp && newState >= 4 && newState < 9) {
			// Resume the transaction processor
			if (tpState == 2 || tpState == 3) {
				tp.resumeProcessing();
			}

			if (newState == 4) {
				// Fetch the stored messages once messaging is available
				if (mm != null && mesgFeatureSupported && mesgFeatureAllowed && doFirstTimeMesgSync) {
					doFirstTimeMesgSync = false;
					if (mm instanceof MessageManagerV1Internal) {
						((MessageManagerV1Internal) mm).getMessageList(1); // Fetch all stored messages
					} else if (mm instanceof MessageManagerV2Internal) {
						((MessageManagerV2Internal) mm).getMessageList(0, null);
					}
					if (config.featureKeys[15]) {
						mm.getMessageStatusList();
					}
				}

				//If there is an location message pending in the queue then add this transaction in Tp queue.
				if(locationTracker != null){
					locationTracker.processOnChannel();
				}
			}
		} else if (lowerLayerUp == false || newState == 1) {
			tp.pauseProcessing();
		}

		// While offline, a new state is only taken if it is 0, another offline state, or the lower
		// layer is up. With the network back, an offline state becomes preOfflineState. Example:
		// offline in 11 with the network down and RegisterProc reporting REGISTERING stores 2 in
		// preOfflineState and reports nothing.
		if (sessionState == 11 || sessionState == 12 || sessionState == 13) {
			Debug.debug3(2, "CM.setState: offline: lowerLayerUp: ", String.valueOf(lowerLayerUp), ", ",
					SessionState.getName(preOfflineState));
			if ((newState == 0 ||
					newState == 11 || newState == 12 ||
					newState == 13 || lowerLayerUp)) {
				if (lowerLayerUp) {
					if (newState == 11 || newState == 12 ||
							newState == 13)
						newState = preOfflineState; // Restore the state we had before the lower layer went down
					else
						if (preOfflineState != 1)
							preOfflineState = newState;
				}
				Debug.debug3(4, "CM.setState: offline: ", SessionState.getName(newState), ":", SessionState.getName(preOfflineState));
			} else {
				// Hold this till we come out of offline. 
				preOfflineState = newState;
				return; // Wait for this to go up
			}
		}

		if (newState == 4) {
			// No move to idle during a list sync. An active registration or presence request turns
			// 4 into 2, 6 or 5, and an unchanged result is dropped without a report.
			if (lpState == ListProc.State.LIST_SYNC) {
				Debug.debug0(2, "CM.setState: LP not idle so not going to idle state");
				return;
			}
			if (rpState == RegisterProc.State.REGISTERING || ipState == IdleProc.State.PRESENCE || ipState == IdleProc.State.GROUP_PRESENCE) {
				// Can't go to idle state yet
				if (rpState == RegisterProc.State.REGISTERING)
					newState = 2;
				else {
					if (ipState == IdleProc.State.GROUP_PRESENCE)
						newState = 6;
					else
						newState = 5;
				}
				if (newState == sessionState) {
					Debug.debug0(2, "CM.setState: altered newState == state");
					return; // No state change
				}
				sessionState = newState;
			} else {
				// Ok to go to idle state. Nothing is happening.
				sessionState = newState;
				if (doFirstTimeDndUpdate) {
					Debug.debug0(8, "CM: Do first time DnD updates");
					doFirstTimeDndUpdate = false;
					// Enqueued rather than run here, so the idle update happens on a later turn of
					// the queue with both DnD flags set.
					eventQueue.enqueue(new EventQueue.Event() {
						public void process() {
							contactDndUpdateRequired = true;
							groupDndUpdateRequired = true;
							ip.doIdleUpdate();
						}
					});
				}
			}
		} else if (sessionState == 10) {
			// During provisioning only 15 passes straight through. A 0 is held for 200 ms, and any
			// other state is dropped.
			if (newState == 15) {
				sessionState = newState;
			} else if (newState == 0) {
				// Give upper layer a few ms to get around to finishing it's work after registering with us. 
				util.scheduleTimer(new Util.Timer() {
					public void expired() {
						// If RegisterProc is still stopped after the delay, a stopped core reports
						// 0 directly. A running core sets 1 first, so that the following call to
						// setSessionState(0) goes through the normal path instead of this branch.
						if (rp.getState() == RegisterProc.State.STOPPED) {
							Debug.debug1(2, "CM: Still stopped during provision. Tell upper layer. running=", running);

							if (!running) {
								sessionState = 0;
								observer.sessionStateChange(sessionState);
							} else {
								sessionState = 1;
								setSessionState(0);
							}
						}
					}
				}, 200L);
				return; // Don't let anyone know about this change yet
			} else
				return; // Nothing else is allowed in this state.
		} else {
			if (newState == 1) {
				doFirstTimeDndUpdate = true;
				// Leaving an offline state for unregistered is reported at once and returns early,
				// which also skips the auto call tester step. During a stop the call falls through
				// to the normal path.
				if ((sessionState == 12 || sessionState == 11 ||
						sessionState == 13) && !deviceStopping) {
					Debug.debug0(4, "CM.setState: OFFLINE -> UNREGISTERED");
					sessionState = newState;

					// Overtake the next state transition
					observer.sessionStateChange(sessionState);
					return;
				}
				// Fall through
			} else if (newState == 12 || 
					newState == 11 ||
					newState == 13) {
				Debug.debug3(4, "CM.setState: NETWORK_OFFLINE: ", SessionState.getName(sessionState), 
						" -> ", SessionState.getName(newState));
			}

			sessionState = newState;
		}

		// Start or stop the auto call tester according to the config
		AutoCallTester act = cm.getAutoCallTester();
		// Feature key 6 controls the auto call tester: it starts when the session is idle and the
		// tester is DISABLED, and stops in any state once the key is off.
		if (act != null && config != null) {
			Debug.debug5(8, "CM: Do ACT stuff ss=", sessionState, ", as=", act.getState(), 
					", enable=", config.featureKeys[6] ? "Yes" : "No");
			if (sessionState == 4 && config.featureKeys[6] &&
					act.getState() == AutoCallTester.State.DISABLED) {
				act.start();
			} else if (!config.featureKeys[6] && 
					act.getState() != AutoCallTester.State.DISABLED) {
				act.stop();
			}
		}

		// Reached only when a change was accepted. Every early return above either reported a
		// state itself or held the change back.
		observer.sessionStateChange(sessionState);
	}

	/**
	 * Records the call manager state and keeps RegisterProc's in-call flag in step with it. 1 sets
	 * the flag, 0 and 2 clear it, and only 0 lets pending location messages go out when the
	 * session is between states 4 and 8 with the network up.
	 */
	private void setCallState(int newState) {
		Debug.debug5(4, "CM: CallStateChange: ", CallManagerState.getName(callManagerState), "->",
				CallManagerState.getName(newState), ", deviceStopping: ", String.valueOf(deviceStopping));
		if (!running) {
			Debug.debug0(1, "CM: Core not running. Cannot change states.");
			return;
		}
		if (newState == callManagerState) {
			Debug.debug0(2, "CM: setCallState: newState == state");
			return; // No state change
		}

		IdleProc.State ipState = ip.getState();
		boolean lowerLayerUp = network.isLowerLayerUp(false);
		if (newState == 2) {
			rp.setInCall(false);
		} else if (newState == 0) {
			if (lowerLayerUp && sessionState >= 4 && sessionState < 9) {
				if(locationTracker != null) locationTracker.processOnChannel();
			}
			rp.setInCall(false);
		} else if (newState == 1) {
			// Cancel any pending transactions for updating presence or group presence
			if (ipState == IdleProc.State.PRESENCE) {
				ip.cancelUpdatePresence();
			} else if (ipState == IdleProc.State.GROUP_PRESENCE) {
				otherPresenceListId = -1;
				otherPresenceVersion = -1;
				needRefetchGroupMemberPresence = false;
				otherPresence = null;
				otherList = null;
				ip.cancelGetGroupPresence();
			}
			rp.setInCall(true);
		}
		callManagerState = newState;
	}

	/**
	 * One flag per entry, in list iteration order, true where the entry is blocked. Returns null
	 * when no contact list is cached.
	 */
	private boolean[] getContactsDnd() {
		if (contactList != null) {
			boolean[] dnd = new boolean[contactList.getEntryCount()];
			int i = 0;
			for (ContactList.ContactListIterator itr = contactList.iterator();itr.hasNext();) {
				ContactList.Entry e = itr.next();
				dnd[i] = e != null && e.isBlocked();
				if (dnd[i])
					Debug.debug3(32, "CM: DnD is on for contact ", e != null ? e.username : "(null)", " at index ", i);
				i++;
			}
			return dnd;
		}
		return null;
	}

	/**
	 * Trailing null entries are cut off, while null entries in the middle become false. Example:
	 * entries [A, null, B, null] give maxIndex 2 and a three-element array.
	 */
	private boolean[] getGroupsDnd() {
		if (groupList != null) {
			// This can return a different sized array than the original list
			int maxIndex = -1;
			for (int i = 0; i < groupList.entries.length; i++)
				if (groupList.entries[i] != null)
					maxIndex = i;
			boolean[] dnd = new boolean[maxIndex + 1];
			for (int i = 0; i <= maxIndex; i++) {
				GroupList.Entry e = (GroupList.Entry) groupList.entries[i];
				if (e == null) {
					Debug.debug1(2, "CM: GroupList.Entry null at groupDnd index ", i);
					dnd[i] = false;
				} else {
					dnd[i] = e.isBlocked();
					if (dnd[i])
						Debug.debug3(32, "CM: DnD is on for group ", e.name, " at index ", i);
				}
			}
			return dnd;
		}
		return null;
	}

	/**
	 * Applies the current config to the components: ToS values, the user identity, the support and
	 * list URLs, the device token and the list cache parameters. Then it configures the managers
	 * and tracker that already exist.
	 */
	private void configFeatures() {
		Debug.debug0(8, "CM: configFeatures");
		if (config.qosInfo != null) {
			// Only ToS values from 1 to 255 are applied; 0 or anything out of range leaves the
			// connections as they are.
			if (config.qosInfo.signalingToS > 0 && config.qosInfo.signalingToS < 256) {
				Debug.debug1(8, "CM: set signalingToS=", config.qosInfo.signalingToS);
				sigConnA.setTos(config.qosInfo.signalingToS);
				sigConnB.setTos(config.qosInfo.signalingToS);
			}
			if (config.qosInfo.voiceToS > 0 && config.qosInfo.voiceToS < 256) {
				Debug.debug1(8, "CM: set voiceToS=", config.qosInfo.voiceToS);
				cm.setVoiceTos(config.qosInfo.voiceToS);
			}
		}

		cm.setUsername(config.userId, config.username, config.firstname, config.lastname);
		tp.setUsername(config.username);

		if (config.serverUrl != null) {
			// A server URL of the form prefix + handset.php gives prefix + debugUpload.php for
			// support uploads. A list URL of HACK becomes http plus the part of the server URL
			// after https up to the prefix end, plus list.php. The index must be above 0, so a URL
			// that starts with handset.php is left unchanged.
			int index = config.serverUrl.indexOf("handset.php");
			if (index > 0) {
				sm.setUrl(config.serverUrl.substring(0, index) + "debugUpload.php");
				if (config.listUrl.equalsIgnoreCase("HACK"))
					// Skip the "https" scheme of the server url
					config.listUrl = "http" + config.serverUrl.substring("https".length(), index) + "list.php";
			}
		}

		if (provisionConfig != null) {
			tp.setDeviceToken(provisionConfig.deviceToken);
		}

		Debug.debug1(32, "CM: list url: ", config.listUrl);
		// An empty list URL, or one still set to HACK, is not passed to the list cache, which then
		// keeps its earlier parameters.
		if (config.listUrl.length() == 0 || config.listUrl.equalsIgnoreCase("HACK")) {
			Debug.debug1(2, "CM: list url still HACK or empty. Don't set. listUrl=", config.listUrl);
		} else
			listcache.setParams(config.listUrl, config.username);

		configureListManager();
		configureLocationManager();
		configureMessageManager();
		configureLocationTracker();
	}

	/**
	 * V2 uses the list URL's prefix plus listmanager.php and can be given DnD permission by
	 * feature key 18. V1 uses the server URL unchanged. Feature keys 3 and 4 allow contact and
	 * group management.
	 */
	private void configureListManager() {
		if (lm != null && config != null) {
			if (lm instanceof ListManagerV2Internal) {
				if (config.listUrl != null) {
					int index = config.listUrl.indexOf("list.php");
					if (index > 0)
						lm.setUrl(config.listUrl.substring(0, index) + "listmanager.php");
				}
				((ListManagerV2Internal)lm).setDndAllowed(config.featureKeys[18]);
				// No DnD for ListManagerV1
			} else
				lm.setUrl(config.serverUrl);
			lm.setContactManagementAllowed(config.featureKeys[3]);
			lm.setGroupManagementAllowed(config.featureKeys[4]);
		}
	}

	/**
	 * V2 derives its URL from the list URL prefix plus locmanager.php, V1 takes the server URL.
	 * Feature key 1 allows location management.
	 */
	private void configureLocationManager() {
		if (locm != null && config != null) {
			if (locm instanceof LocationManagerV2Internal) {
				if (config.listUrl != null) {
					int index = config.listUrl.indexOf("list.php");
					if (index > 0)
						locm.setUrl(config.listUrl.substring(0, index) + "locmanager.php");
				}
			} else
				locm.setUrl(config.serverUrl);
			locm.setLocationSupported(locationFeatureSupported);
			locm.setLocationManagementAllowed(config.featureKeys[1]);
		}
	}

	/**
	 * Needs the tracker, a config and the location manager. The tracking on/off switch comes from
	 * feature key 19, and the sample and report periods from featureKeyInts 1 and 2.
	 */
	private void configureLocationTracker() {
		if (locationTracker != null && config != null && locm != null) {
			locationTracker.setLocationManager(locm);
			locationTracker.setMode(platformInfo.locationOsDriven);
			// Register the location again, in case it was registered
			// before the location tracker was configured.
			if(location != null) {
				locationTracker.registerLocation(location);
			}
			boolean locTrackingEnabled = config.featureKeys[19];
			int samplePeriod = config.featureKeyInts[1];
			int reportPeriod = config.featureKeyInts[2];
			locationTracker.updateConfig(new LocationTrackingConfig(locTrackingEnabled, samplePeriod ,reportPeriod));
		}
	}

	/**
	 * V2 derives its URL from the list URL prefix plus msgmanager.php, V1 from the server URL
	 * prefix plus messaging.php. When feature key 7 changes from off to on, a first message sync
	 * is requested; from on to off, any pending request is cancelled.
	 */
	private void configureMessageManager() {
		if (mm != null && config != null) {
			if (mm instanceof MessageManagerV2Internal) {
				if (config.listUrl != null) {
					int index = config.listUrl.indexOf("list.php");
					if (index > 0)
						mm.setUrl(config.listUrl.substring(0, index) + "msgmanager.php");
				}
			} else if (config.serverUrl != null) {
				// MessageManagerV1
				int index = config.serverUrl.indexOf("handset.php");
				if (index > 0)
					mm.setUrl(config.serverUrl.substring(0, index) + "messaging.php");
			}
			mm.setMessagingSupported(mesgFeatureSupported);
			if (config.featureKeys[7] != mesgFeatureAllowed) {
				if (config.featureKeys[7]) {
					mesgFeatureAllowed = true;
					doFirstTimeMesgSync = true;
				} else {
					mesgFeatureAllowed = false;
					doFirstTimeMesgSync = false;
				}
			}
			mm.setMessagingAllowed(mesgFeatureAllowed);
			mm.setSentMessageStatusAllowed(config.featureKeys[15]);
		}
	}

	/**
	 * An OFFLINE state from either processor takes RegisterProc offline, and a resume request
	 * forces it to register again.
	 */
	private final class StpObserver implements SignalingTransactionProcessor.Observer {
		public void stateChange(SignalingTransactionProcessor.State state) {
			switch (state) {
			case OFFLINE:
				rp.offline();
				break;
			default:
				break;
			}
		}

		public void transactionFailure(int tid) {
		}

		public void resumeReq() {
			rp.forceReRegister();
		}
	}

	private final class RegisterObserver implements RegisterProc.Observer {
		/**
		 * REGISTER_CONFIG_UPDATE only moves to state 9. The listed failures map to observer error
		 * codes (18 unless a case below picks another), then the processors are stopped and voice
		 * privacy is reset before the report.
		 */
		public void error(Error error, String extra) {
			switch (error) {
			case REGISTER_CONFIG_UPDATE: 
				setSessionState(9);
				break;

			case FATAL:
			case SOFTWARE_INVALID:
			case REGISTER_FAILURE_AUTH:
			case REGISTER_FAILURE_BUSY:
			case UNTRUSTED:
			case SERVER_UNTRUSTED:
			case CHALLENGE_RESPONSE_FAILURE:
			case KEY_AGREE_FAILED:
			case VP_REQUIRED:
			case DNS_LOOKUP_FAILED:
				int code = 18;
				if (error == Error.SOFTWARE_INVALID)
					code = 2;
				else if (error == Error.REGISTER_FAILURE_AUTH)
					code = 0;
				else if (error == Error.CHALLENGE_RESPONSE_FAILURE)
					code = 26;
				else if (error == Error.REGISTER_FAILURE_BUSY)
					code = 1;
				else if (error == Error.UNTRUSTED)
					code = 20;
				else if (error == Error.KEY_AGREE_FAILED)
					code = 21;
				else if (error == Error.VP_REQUIRED)
					code = 22;
				else if(error == Error.SERVER_UNTRUSTED){
					code = 31;
					// Try to re-fetch config one time before reporting failure to the upper layer
					if (!firstTimeServerUntrusted && config.configUrl != null &&
							config.configUrl.length() > 0) {
						Debug.debug0(2, "CM: server untrusted error. try to refetch config");
						firstTimeServerUntrusted = true;
						cu.getConfig(config.configUrl, config.username, provisionConfig != null ? provisionConfig.deviceToken : null, false);
						return;
					}
				}
				else if (error ==  Error.DNS_LOOKUP_FAILED) {
					// A failed DNS lookup is ignored outside state 10. During provisioning it ends
					// the attempt with code 4.
					if (sessionState != 10)
						return;
					code = 4;
				} 

				tp.cleanup(new int[] { 2 });
				cm.stop();
				lp.stop();
				ip.stop();
				rp.stop();
				if (voicePrivacy != null)
					voicePrivacy.reset();
				observer.error(code, extra);
				break;
			default:
				break;
			}
		}

		/**
		 * Maps RegisterProc states to session states. STOPPED during deregistration (state 14)
		 * completes the stop through realStop. KEY_AGREEMENT ends all calls without any state
		 * change.
		 */
		public void stateChangeInd(RegisterProc.State state) {
			switch (state) {
			case STOPPED:
				if (sessionState == 14)
					realStop();
				else
					setSessionState(0);
				break;
			case UNREGISTERED:
				setSessionState(1);
				break;
			case REGISTERING:
				setSessionState(2);
				break;
			case AUTHENTICATING:
				setSessionState(3);
				break;
			case CONNECTING_S:
			case REGISTERING_S:
			case IDLE:
			case DEGRADED:
				setSessionState(4);
				break;
			case KEY_AGREEMENT:
				cm.endAllCalls();
				break;
			case DEREGISTER:
				setSessionState(14);
				break;
			case SECONDARY_ONLY:
				setSessionState(1);
				break;
			default:
				break;
			}
		}

		/**
		 * Brings the processors online and points both signaling transaction processors at the
		 * current primary and secondary connections before resuming tp.
		 */
		public void online(int redundancyType, SignalingConnection primary, SignalingConnection secondary) {
			Debug.debug1(8, "CM: online: rt=", redundancyType);

			ip.online();
			lp.online();
			cm.online();
			stpIdle.online(primary, secondary);
			stpCall.online(primary, secondary);

			int tpState = tp.getState();

			if (tpState == 2 || tpState == 3)
				tp.resumeProcessing();
		}

		/**
		 * tp is paused first, so no queued transaction starts while the processors below are being
		 * taken offline.
		 */
		public void offline() {
			Debug.debug0(8, "CM: offline");
			tp.pauseProcessing();
			ip.offline();
			lp.offline();
			cm.offline();
			stpIdle.offline();
			stpCall.offline();
		}

		// Things that need to be stopped and restarted to do session reset
		public void sessionResetInd() {
			// Stops everything, then restarts it in the same order as StartupEvent with the
			// current config. Messaging support is cleared until the server announces it again, a
			// message sync is requested if messaging was active, and the list cache and voice
			// privacy are reset.
			Debug.debug0(8, "CM: sessionResetInd");
			cm.stop();
			lp.stop();
			ip.stop();
			rp.stop();
			stpIdle.stop();
			stpCall.stop();

			doFirstTimeDndUpdate = true;

			tp.cleanup(new int[] { 2 });
			if (mesgFeatureSupported && mesgFeatureAllowed)
				doFirstTimeMesgSync = true;
			mesgFeatureSupported = false; // Until we sync and the server indicates its supported
			listcache.reset(false);
			if (voicePrivacy != null)
				voicePrivacy.reset();
			stpIdle.start(sigConnA, sigConnB);
			stpCall.start(sigConnA, sigConnB);

			lp.start();
			cm.start();
			ip.start();
			// A RegisterProc failure is reported as error 18, while running stays as it was.
			if (!rp.start(config, platformInfo, serviceStates))
				observer.error(18, "Failed to start RegisterProc");
		}

		public void resetSequenceNumbers() {
			lp.resetSequenceNumbers();
		}

		public void listResetInd() {
			// Do nothing here and let ListCache do what it has to do. 
			Debug.debug1(8, "CM: ignore listResetInd on listSyncerVersion ", listSyncerVersion);
		}

		public void serviceStateChangeInd() {
			observer.serviceStateUpdate();
		}

		@Deprecated
		public byte[] getChallengeResponse(int seq, int uid, byte[] challenge) {
			return observer.getChallengeResponse(seq, uid, challenge);
		}

		public void locationUpdateNeeded() {
			Debug.debug0(8, "CM: locationUpdateNeeded");
			// Device needs to send a location report
			ip.locationUpdateNeeded();
		}

		/**
		 * Moves to state 9 and fetches the new config. userConfigInd or the error handlers then
		 * continue from there.
		 */
		public void configUpdateInd(String url) {
			setSessionState(9);
			Debug.debug0(32, "CM: Do config update, url="+url+", username="+config.username);
			cu.getConfig(url, config.username, provisionConfig != null ? provisionConfig.deviceToken : null, true);
		}

		public void softwareUpgradeInd(int ver) {
			observer.softwareUpgradeAvailable(ver);
		}

		/**
		 * Feature 0 is handled as messaging, 1 as location and 2 as external PTT. The messaging
		 * and location managers are announced only on the first report and only when the config
		 * also allows them; the observer sees every feature report.
		 */
		public void featureSupportedInd(int feature) {
			Debug.debug1(8, "CM: featureSupportedInd: ", Integer.toString(feature));
			if (feature == 0) {
				if (!mesgFeatureSupported) {
					mesgFeatureSupported = true;
					configureMessageManager();
					if (mesgFeatureAllowed) {
						doFirstTimeMesgSync = true;
						observer.messageManagerAvailable();
					}
				}
			} else if(feature == 1){
				if (!locationFeatureSupported) {
					locationFeatureSupported = true;
					configureLocationManager();
					if (config.featureKeys[1])
						observer.locationManagerAvailable();
				}
			} else if(feature == 2){
				externalPttFeatureSupported = true;
				cm.setExternalPttSupported(true);
			}

			observer.featureSupported(feature);
		}

		public void maxCallsSupported(int maxCalls) {
			cm.setMaxCalls(maxCalls);
		}

		/**
		 * Any server protocol below 11 ends the session with error 48.
		 */
		public void epttProtocolVersion(int version) {
			int minVer = 11;
			if (version < minVer) {
				observer.error(48, "EPTT Protocol");
				realStop();
			}
		}

		/**
		 * Each sub-protocol has a minimum version, and a lower one stops the core with error 48.
		 * For managers, a new instance is created only when the config allows it and the current
		 * one belongs to a different version family. Example: version 3 with a V2 list manager
		 * already present changes nothing, while version 1 replaces it with a V1 manager.
		 */
		public void subProtocolVersion(int subProtocol, int version) {
			if (subProtocol == 0) {
				if (version < 3) {
					observer.error(48, "List Syncer");
					realStop();
					return;
				}
				Debug.debug1(8, "CM: setListSyncerVersion: ", version);
				listSyncerVersion = version;
				listcache.setListSyncerVersion(version);
			} else if (subProtocol == 1) {
				if (version < 2) {
					observer.error(48, "List Syncer");
					realStop();
					return;
				}
				Debug.debug1(8, "CM: setVoicePrivacyVersion: ", version);
				voicePrivacy.setVoicePrivacyVersion(version);
			} else if (subProtocol == 2) {
				if (version < 1) {
					observer.error(48, "List Manager");
					realStop();
					return;
				}

				// The list manager version can be switched at any time because
				// it syncs to the list you request.
				boolean allowed = config != null && (config.featureKeys[3] ||
						config.featureKeys[4]);
				Debug.debug3(8, "CM: setListManagerVersion=", version, ", allowed=", allowed);
				if (allowed && version >= 2 && (lm == null || !(lm instanceof ListManagerV2Internal))) {
					lm = new ListManagerV2Internal(eventQueue, network, jsonParser, voicePrivacy, tp);
					configureListManager();
					observer.listManagerAvailable();
				} else if (allowed && version == 1 && (lm == null || !(lm instanceof ListManagerV1Internal))) {
					lm = new ListManagerV1Internal(eventQueue, network, tp);
					configureListManager();
					observer.listManagerAvailable();
				}
			} else if (subProtocol == 3) {
				if (version < 1) {
					observer.error(48, "Location Manager");
					realStop();
					return;
				}

				// See comment above in ListManager stuff
				boolean allowed = config != null && (config.featureKeys[0] ||
						config.featureKeys[1]);
				Debug.debug3(8, "CM: setLocationManagerVersion=", version, ", allowed=", allowed);

				if (allowed && version >= 2 && (locm == null || !(locm instanceof LocationManagerV2Internal))) {
					locm = new LocationManagerV2Internal(eventQueue, network, jsonParser, voicePrivacy, tp);
					configureLocationManager();
					if (locationFeatureSupported && config.featureKeys[1])
						observer.locationManagerAvailable();
				} else if (allowed && version == 1 && (locm == null || !(locm instanceof LocationManagerV1Internal))) {
					locm = new LocationManagerV1Internal(eventQueue, network, tp);
					configureLocationManager();
					if (locationFeatureSupported && config.featureKeys[1])
						observer.locationManagerAvailable();
				}
				/*
				 * Create the location manager before the location tracker, which
				 * needs it.
				 */
				// Create a Location Tracking Manager
				if(allowed && config.featureKeys[19]){
					// The tracker is created once and kept across sessions, and it is reconfigured
					// on every location manager version report.
					if(locationTracker == null){
						locationTracker = new LocationTracker(util, network);
						locationTracker.registerObserver(new LocationTrackerObserver());
					}
					configureLocationTracker();
				}
			} else if (subProtocol == 4) {
				if (version < 1) {
					observer.error(48, "Message Message");
					realStop();
					return;
				}

				// Just like ListManager, the version can be switched at any time
				boolean allowed = config != null && config.featureKeys[7];
				Debug.debug3(8, "CM: setMessageManagerVersion=", version, ", allowed=", allowed);

				if (allowed && version >= 2 && (mm == null || !(mm instanceof MessageManagerV2Internal))) {
					mm = new MessageManagerV2Internal(eventQueue, jsonParser, voicePrivacy, tp);
					configureMessageManager();
					if (mesgFeatureSupported && mesgFeatureAllowed)
						observer.messageManagerAvailable();
				} else if (allowed && version == 1 && (mm == null || !(mm instanceof MessageManagerV1Internal))) {
					mm = new MessageManagerV1Internal(eventQueue, tp);
					configureMessageManager();
					if (mesgFeatureSupported && mesgFeatureAllowed)
						observer.messageManagerAvailable();
				}
			} else if (subProtocol == 5) {
				if (version < 1) {
					observer.error(48, "Config Updater");
					realStop();
				}
			}
		}

		/**
		 * Both signaling transaction processors learn which connection is now primary.
		 */
		public void redundancyStatus(int type, boolean isPrimary, SignalingConnection conn) {
			stpIdle.redundancyStatus(isPrimary, conn);
			stpCall.redundancyStatus(isPrimary, conn);
		}

		public void networkFailureReportInd(NetworkFailureReportIE report) {
			ip.addNetworkFailureReport(report);

		}

		/**
		 * The processors are paused while the registered socket is down and resumed when a socket
		 * is ready again.
		 */
		public void signalingSocketRegisteredDisconnectInd() {
			stpIdle.pause();
			stpCall.pause();
		}

		public void signalingSocketReadyInd(SignalingConnection primary, SignalingConnection secondary) {
			stpIdle.resume();
			stpCall.resume();
		}

		public int[] getCallIds() {
			return cm.getCallIds();
		}
	}

	private final class IdleObserver implements IdleProc.Observer {
		/**
		 * Both errors only lead to idleNetworkFailure, so the next move into idle redoes the
		 * first-time DnD update.
		 */
		public void error(Error error, String extra) {
			switch (error) {
			case TRANSACTION_FAILURE:
				idleNetworkFailure(false);
				break;
			case FATAL:
				idleNetworkFailure(true);
				break;
			default:
				break;
			}
		}

		public void stateChangeInd(IdleProc.State s) {
			if (s == IdleProc.State.IDLE)
				setSessionState(4);
			else if (s == IdleProc.State.UPDATE)
				setSessionState(7);
			else if (s == IdleProc.State.PRESENCE)
				setSessionState(5);
			else if (s == IdleProc.State.GROUP_PRESENCE)
				setSessionState(6);
		}

		/**
		 * Handles member presence for one group. Versions are checked first: a newer group list
		 * starts a list fetch and defers the request. The group index is then mapped back, the
		 * group is checked against the request, and the presence is stored for the join.
		 */
		public void groupPresenceInd(int group, int count, int[] presence, int groupListVersion, int groupMemberListVersion) {
			Debug.debug7(8, "CM: GroupMemberPresence: index=", group, ", count=", count,
					", groupListVersion=", groupListVersion, ", groupMemberListVersion=", groupMemberListVersion);

			if (groupListVersion != groupList.version) {
				if (groupListVersion > groupList.version) {
					Debug.debug3(8, "CM: groupPresenceInd group list version out of date. groupListVersion=", groupListVersion, ", groupList.version=", groupList.version);
					// The list cache is told about the newer version, and the group listData
					// handler repeats the presence request once the new list arrives.
					listcache.listVersion(1, 0, groupListVersion);
					needRefetchGroupMemberPresence = true;
				} else {
					// This doesn't seem like it should be possible.
					Debug.debug3(8, "CM: groupPresenceFailureInd groupListVersion=", groupListVersion,
							", groupList.version=", groupList.version);
					observer.error(14, "Group list changed");
				}
				return;
			}

			// Group indices in the presence notification are offset by 3
			group -= 3; 

			// The index is looked up only after subtracting 3. Example: an index of 5 names the
			// third entry, at position 2.
			GroupList.Entry entry = groupList.getEntry(group);
			if (entry == null) {
				Debug.debug1(2, "CM: Could not find group at index ", group);
				observer.error(14, "Group not found");
				return;
			}

			if (entry.id != otherPresenceListId) {
				// This is never expected in a one-at-a-time implementation of this. Something is amiss!
				Debug.debug3(8, "CM: Got presence for different group than expected: ",
						entry.id, " != ", otherPresenceListId);
				observer.error(14, "Wrong group");
				return;
			}

			// presence must hold at least count values. The list cache is told the member list
			// version, so it can fetch a newer list, and the join then completes here or later in
			// listData.
			otherPresenceVersion = groupMemberListVersion;
			otherPresence = new int[count];
			System.arraycopy(presence, 0, otherPresence, 0, count);
			listcache.listVersion(3, entry.id, groupMemberListVersion);
			// After a successful join the request state is reset before and after the report, so a
			// repeated delivery does nothing.
			if (populateGroupMemberPresence()) {
				otherPresenceListId = -1;
				otherPresenceVersion = -1;
				needRefetchGroupMemberPresence = false;
				otherPresence = null;
				observer.presenceUpdate(otherList);
				otherList = null;
			}
		}

		public void configUpdateInd(String url) {
			setSessionState(9);
			Debug.debug0(32, "CM: Do config update, url="+url+", username="+config.username);
			cu.getConfig(url, config.username, provisionConfig != null ? provisionConfig.deviceToken : null, true);
		}

		public void softwareUpgradeInd(int ver) {
			observer.softwareUpgradeAvailable(ver);
		}

		// Things that need to be stopped and restarted to do session reset
		public void sessionResetInd() {
			rpObserver.sessionResetInd();
		}

		public void messageNotifyInd(int totalMessages, int unopenedMessages) {
			if (mm != null)
				mm.notifyInd(totalMessages, unopenedMessages);
		}

		/**
		 * The presence array is copied because it may be reused by the caller. It is shown only if
		 * the cached contact list has the same version.
		 */
		public void contactPresenceInd(int count, int[] presence) {
			Debug.debug1(8, "CM: contactPresenceInd count=", Integer.toString(count));
			contactPresence = new int[count];
			System.arraycopy(presence, 0, contactPresence, 0, count);
			if (populateContactPresence())
				observer.presenceUpdate(contactList);
		}

		/**
		 * Group presence arrives as flags: 1 becomes presence 2 and any other value becomes 0.
		 */
		public void groupPresenceInd(int count, int[] presence) {
			Debug.debug1(8, "CM: groupPresenceInd count=", Integer.toString(count));

			// Map the group presence flags to presence values
			groupPresence = new int[count];
			for (int i = 0; i < count; i++)
				if (presence[i] == 1)
					groupPresence[i] = 2;
				else
					groupPresence[i] = 0;

			if (populateGroupPresence())
				observer.presenceUpdate(groupList);
		}

		public boolean[] getContactsDnd() {
			boolean[] ret = null;
			Debug.debug1(8, "CM: getContactsDnd, deviceStopping=", deviceStopping);
			if (!deviceStopping) {
				// Only report contact DnD after the first time update and when no contact list fetch is pending
				if (!doFirstTimeDndUpdate) {
					// The contact DnD array goes out only after the first-time update, when an
					// update is flagged and no contact list fetch is pending. With list syncer 4
					// or higher and no DnD file, null is sent instead.
					if (contactDndUpdateRequired && !listcache.listFetchOutstanding(0)) {
						contactDndUpdateRequired = false;
						// The DnD file may not exist for a user with listSyncer >= 4.
						// In this case it is OK to pass the null list to the listproc
						if (listSyncerVersion < 4 || listcache.contactDndFileExists()) {
							ret = CoreMain.this.getContactsDnd();
						}
						// Now that we have grabbed both list syncer styles of contact DnD information, 
						// clear the old ones.
						if (!groupDndUpdateRequired && listSyncerVersion >= 4 &&
								!listcache.listFetchOutstanding(1)) {
							Debug.debug0(2, "CM: clear old style contact and group blocking lists");
							listcache.clearAllContactAndGroupDnd();
						}
					}
				}
			}
			return ret;
		}

		public boolean[] getGroupsDnd() {
			boolean[] ret = null;
			Debug.debug1(8, "CM: geGroupsDnd, deviceStopping=", deviceStopping);
			if (!deviceStopping) {
				if (!doFirstTimeDndUpdate) {
					// Same rules as the contact version, for groups and list type 1.
					if (groupDndUpdateRequired && !listcache.listFetchOutstanding(1)) {
						groupDndUpdateRequired = false;
						// In this case it is OK to pass a null list, same as for contacts
						if (listSyncerVersion < 4 || listcache.groupDndFileExists()) {
							ret = CoreMain.this.getGroupsDnd();
						}
						// Now that we have grabbed both list syncer styles of group DnD information, 
						// clear the old ones.
						if (!contactDndUpdateRequired && listSyncerVersion >= 4 &&
								!listcache.listFetchOutstanding(0)) {
							Debug.debug0(2, "CM: clear old style contact and group blocking lists");
							listcache.clearAllContactAndGroupDnd();
						}
					}
				}
			}
			return ret;
		}

		public void requestToTalk(boolean isEmergency, String target) {
		}

		public void sentMessageStateNotify() {
			if(mm != null)
				mm.sentMessageNotifyInd();
		}

		/**
		 * Records the version the server reports for each list type, which is what the populate
		 * methods compare against. Types other than 0 and 1 count as group member lists.
		 */
		public void listVersion(int listType, int listId, int version) {
			Debug.debug5(8, "CM: ListVersion: ", listType, ":",listId, " Version ", version);
			if (listType == 0)
				contactPresenceVersion = version;
			else if (listType == 1)
				groupPresenceVersion = version;
			else 
				otherPresenceVersion = version;
			listcache.listVersion(listType, listId, version);
		}

		public int getContactsVersion() {
			return (contactList == null ? -1 : contactList.version);
		}

		public int getGroupsVersion() {
			return (groupList == null ? -1 : groupList.version);
		}

		public void redundancyStatus(int type, boolean isPrimary, SignalingConnection conn) {
			rp.redundancyStatus(type, isPrimary, conn);
			stpIdle.redundancyStatus(isPrimary, conn);
			stpCall.redundancyStatus(isPrimary, conn);
		}

		public void forceReRegister() {
			rp.forceReRegister();
		}

		/**
		 * True asks for a fresh location. False lets the location source stop, but only if neither
		 * the call manager nor the tracker still needs it.
		 */
		public void setNeedLocationUpdating(boolean value) {
			if (location != null) {
				Debug.debug1(8, "CM: setNeedLocationUpdating: value=", value);
				if (value)
					location.updateCurrentLocation();
				else {
					// We were thinking about shutting down the GPS or whatever because
					// there is no longer any need for it, but not if any call or locationTracking is active
					if (!cm.getNeedLocationUpdating() && (locationTracker== null || !locationTracker.getNeedLocationUpdating()))
						location.getCurrentLocation(true);
				}
			} else {
				Debug.debug0(2, "CM: location is null in setNeedLocationUpdating");
			}
		}
	}

	private final class ListObserver implements ListProc.Observer {
		/**
		 * List sync timeouts are treated as non-fatal and other failures as fatal, but both only
		 * reset the first-time DnD update.
		 */
		public void error(Error error, String extra) {
			switch (error) {
			case LIST_SYNC_TIMEOUT:
				idleNetworkFailure(false);
				break;
			case FATAL:
				idleNetworkFailure(true);
				break;
			case TRANSACTION_FAILURE:
				idleNetworkFailure(true);
				break;
			default:
				break;
			}
		}

		public void stateChangeInd(ListProc.State state) {
			switch (state) {
			case IDLE:
				setSessionState(4);
				break;
			case LIST_SYNC:
				setSessionState(8);
				break;
			default:
				break;
			}
		}

		public void listRowBundleInd(EpttProtocol.ListObserver.ListRow[] listRows) {
			listcache.listRowBundle(listRows);
		}

		public void listCompleteInd(int token) {
			listcache.listComplete(token);
		}

		/**
		 * Unlike IdleObserver, this hands out the arrays whenever asked and clears the flag
		 * without any checks.
		 */
		public boolean[] getContactsDnd() {
			contactDndUpdateRequired = false;
			return CoreMain.this.getContactsDnd();
		}

		public boolean[] getGroupsDnd() {
			groupDndUpdateRequired = false;
			return CoreMain.this.getGroupsDnd();
		}

		public int getContactsVersion() {
			return (contactList == null ? -1 : contactList.version);
		}

		public int getGroupsVersion() {
			return (groupList == null ? -1 : groupList.version);
		}

		public boolean isListRowProcessingComplete() {
			return listcache.isListRowProcessingComplete();
		}
	}

	private final class CmObserver implements CallManagerInternal.InternalObserver {
		/**
		 * A supervision failure records a call drop report before registering again; packet or
		 * data socket failures only register again.
		 */
		public void error(int index, CallProc.Observer.Error error, String extra)  {
			switch (error) {
			case TRANSACTION_FAILURE:
				idleNetworkFailure(true);
				break;
			case FATAL:
				idleNetworkFailure(true);
				break;
			case SUPERVISION_FAILURE:
				// Report the call drop and re-register
				Debug.debug0(8, "CM: do call drop report");
				ip.addCallDropReport(12);
				rp.forceReRegister();
				break;
			case PACKET_TIMEOUT:
			case DATA_SOCKET_FAILURE:
				rp.forceReRegister();
				break;
			default:
				break;
			}
		}

		public void stateChangeInd(int s) {
			setCallState(s);
		}

		/**
		 * Refuses calls only in state 12, returning -11; override has no effect.
		 */
		public int canStartCall(boolean override) {
			if (sessionState == 12) {
				Debug.debug0(2, "CM: Can't start call during voicecall");
				return -11;
			}

			return 0;
		}

		/**
		 * Same rules as IdleObserver's version, with IdleProc and the tracker as the other users
		 * that may still need location.
		 */
		public void setNeedLocationUpdating(boolean value) {
			if (location != null) {
				if (value)
					location.updateCurrentLocation();
				else {
					// We were thinking about shutting down the GPS or whatever because
					// there is no longer any need for it, but not if any call or locationTracking is active
					if (!ip.getNeedLocationUpdating() && (locationTracker== null || !locationTracker.getNeedLocationUpdating()))
						location.getCurrentLocation(true);
				}
			}
		}
	}

	private final class ListCacheObserver implements ListCache.Observer {
		public void asyncStatusInd(int status, int type, int gid) {
			// Status 4 flags a DnD update for the list type and sends it now if ListProc is idle;
			// otherwise it waits for the next move into idle. Status 2 becomes observer error 5.
			// Status 6 runs a DnD update that was waiting for the group list.
			if (status == 0) { // List does not exist
				Debug.debug3(8, "CM: listcache.asyncStatusInd List DNE: ", type, ":", gid);
			} else if (status == 4) { // DnD update required for the list
				Debug.debug1(8, "CM: DndUpdateRequired for list ", type);
				if (type == 0)
					contactDndUpdateRequired = true;
				else if (type == 1)
					groupDndUpdateRequired = true;
				if (lp.getState() == ListProc.State.IDLE) {
					ip.doIdleUpdate();
				} else {
					// Do it once we are back in the idle state
					Debug.debug0(2, "CM: cannot update dnd while list syncing");
					doFirstTimeDndUpdate = true;
				}
			} else if (status == 2) {
				observer.error(5, null);
			} else if (status == 6) {
				// The group list was initialized while a DnD update was pending, so do the DnD update now
				if (type == 1 && (contactDndUpdateRequired || groupDndUpdateRequired)) {
					if (lp.getState() == ListProc.State.IDLE) {
						ip.doIdleUpdate();
					} else {
						// Do it once we are back in the idle state
						Debug.debug0(2, "CM: cannot update dnd while list syncing");
						doFirstTimeDndUpdate = true;
					}
				}
			}
		}

		/**
		 * List cache state 5 while idle without a call moves the session to list sync, so no
		 * presence is sent. Any later list cache state while in list sync returns the session to
		 * idle.
		 */
		public void stateChangeInd(int state) {
			if (state == 5 && sessionState == 4 &&
					callManagerState == 0)
				// List sync occured in the idle state while idle. Set the session state to list sync
				// to prevent the sending of presence.
				setSessionState(8);
			else if (sessionState == 8)
				// List syncing went on in the background while we were stuck in LIST_SYNC session state.
				// Set the session state back to idle.
				setSessionState(4);
		}

		/**
		 * Stores each arriving list and does the follow-up work for its type. Type 0 is the
		 * contact list, type 1 the group list, and anything else a group member list.
		 */
		public void listData(List list) {
			Debug.debug4(8, "CM: ListData: ", list.name, "(", list.type, ")");
			Debug.debug3(8, "CM: cdur=", contactDndUpdateRequired, ", gdur=", groupDndUpdateRequired);
			Debug.debug1(8, "CM: LC State=", listcache.getState());
			Debug.debug1(8, "CM: LP State=", lp.getState());

			if (list.type == 0) {
				// List just came in, so attempt to populate presence if possible
				contactList = (ContactList) list;
				populateContactPresence();
				// Do the following to do contact dnd stuff
				if (contactDndUpdateRequired && !groupDndUpdateRequired) {
					if (listcache.getState() != 3) {
						if (lp.getState() == ListProc.State.IDLE) {
							Debug.debug0(8, "CM: contactDndUpdate");
							ip.doIdleUpdate();
						}
					}
				}
				observer.listData(list);
			} else if (list.type == 1) {
				groupList = (GroupList) list;
				if (groupList.departmentList != null) {
					Debug.debug0(32, "CM: Group List Departments");
					groupList.departmentList.dump();
				}
				populateGroupPresence();
				// If group presence is running and the group has disappeared, then kill it
				if (ip.getState() == IdleProc.State.GROUP_PRESENCE) {
					// A group member request is cancelled if its group has disappeared from the
					// new list.
					if (groupList.getEntryByGid(otherPresenceListId) == null) {
						ip.cancelGetGroupPresence();
						observer.error(14, "Group removed");
					}
				}
				// Do any pending DnD update once list processing is idle
				if ((contactDndUpdateRequired || groupDndUpdateRequired) && listcache.getState() != 3  &&
						lp.getState() == ListProc.State.IDLE) {
					if (lp.getState() == ListProc.State.IDLE) {
						Debug.debug0(8, "CM: groupDndUpdate");
						ip.doIdleUpdate();
					}
				}
				observer.listData(list);
				// Here the deferred member request from groupPresenceInd is repeated: the member
				// list is reloaded and presence is asked for at the group's index plus 3.
				if (needRefetchGroupMemberPresence) {
					// Fetch group member presence for the group we've been asked for
					// if not cancelled
					needRefetchGroupMemberPresence = false;
					if (otherPresenceListId > 0) {
						int index = groupList.getIndexOfEntry(otherPresenceListId);
						if (index < 0)
							observer.error(14, "Could not find group in group list");
						else {
							Debug.debug1(8, "CM: Re-fetch group member presence for list GID=", otherPresenceListId);
							otherList = null;
							if (!listcache.loadList(3, otherPresenceListId)) {
								observer.error(14, "Failed to load group member list");
								return;
							}
							if (!ip.getGroupPresence(groupList.version, index + 3))
								observer.error(14, "Failed to get group presence");
						}
					}
				}
			} else { // Group member list
				// The member list completes the join if it is for the requested group. If its
				// presence is not here yet, groupPresenceInd completes it later.
				otherList = (GroupMemberList)list;
				// If the requested group is the updated group,
				// then synchronize the presence with the list and return it to the upper layer.
				if (otherList.id == otherPresenceListId) {
					if (populateGroupMemberPresence()) {
						otherPresenceListId = -1;
						otherPresenceVersion = -1;
						needRefetchGroupMemberPresence = false;
						otherPresence = null;
						observer.presenceUpdate(otherList);
						otherList = null;
					}
				}
			}
		}
	}

	private final class ConfigUpdaterObserver implements ConfigUpdater.Observer {
		/**
		 * Maps updater errors to observer codes, with 52 as the default. During provisioning the
		 * core stops at once. Otherwise a valid config is reused by restarting the session until
		 * the count reaches 3. Example: the first and second errors restart the session, and the
		 * third reports the error and stops.
		 */
		public void tpError(int error, String extra) {
			int oldState = sessionState;

			int ec = 52;
			if (error == 8)
				ec = 9;
			else if (error == 5)
				ec = 10;
			else if (error == 3)
				ec = 50;
			else if(error == 7)
				ec = 51;
			Debug.debug5(8, "CM: ConfigUpdateError: ", error, " -> ", ec, ": ", extra);

			configUpdateLoopCount++;
			if (oldState == 10) {
				observer.error(ec, extra);
				realStop();
			} else if (config != null && config.isValid(true) && configUpdateLoopCount < CONFIG_UPDATE_LOOP_MAX)
				rpObserver.sessionResetInd();
			else {
				setSessionState(1);
				observer.error(ec, extra);
				realStop();
			}
		}
		/**
		 * Every service error is reported and stops the core. Codes 0 to 8 map to 38 to 46, and
		 * anything else to 10.
		 */
		public void wsError(int error, String extra) {
			int code = 10;
			setSessionState(1);

			if (error == 0)
				code = 38;
			else if (error == 1)
				code = 39;
			else if (error == 2)
				code = 40;
			else if (error == 3)
				code = 41;
			else if (error == 4)
				code = 42;
			else if (error == 5)
				code = 43;
			else if (error == 6)
				code = 44;
			else if (error == 7)
				code = 45;
			else if (error == 8)
				code = 46;
			Debug.debug5(2, "CM: ConfigUpdateWsError: ", error, " -> ", code, ": ", extra);

			configUpdateLoopCount++;
			observer.error(code, extra);
			realStop();
		}

		/**
		 * The provisioning result is stored by the observer, and the device config is fetched with
		 * its token next.
		 */
		public void provisionConfigInd(Configuration.ProvisionInfo provisionConfig) {
			Debug.debug1(8, "CM: provisionConfigInd: ", provisionConfig);
			CoreMain.this.provisionConfig = provisionConfig;
			observer.storeProvisionConfiguration(provisionConfig);
			cu.getDeviceConfig(provisionConfig.configUrl, provisionConfig.deviceToken);
		}

		/**
		 * Moves to state 15 and asks the observer to authenticate. The response type is token when
		 * the config has no access URL, and code otherwise; SetGrantCodeEvent needs that URL.
		 */
		public void oauthConfigInd(Configuration c) {
			Debug.debug1(8, "CM: oauthConfigInd: ", c);
			config = c;

			// Set the system encoding
			Helpers.setSystemEncoding(config.encoding);
			// Let the upper layer know they are good to send up credentials
			setSessionState(15);
			// Reset the loop count at this point because we just got a config update
			configUpdateLoopCount = 0;
			// Tell the frontend to authenticate
			observer.userAuthenticationRequired(c.oauthConfig.oauthUrl, 
					(c.oauthConfig.accessUrl == null || c.oauthConfig.accessUrl.length() == 0 ?
							"token" : "code"));
		}

		/**
		 * provisionConfig must be present here, since its device token is used without a check.
		 */
		public void accessTokenInd(OauthAccessToken token) {
			Debug.debug0(8, "CM: Got access token. Try to get config");
			// Switch state while we fetch the config. The RegisterProc may still be running
			// so leave it alone
			setSessionState(10);
			cu.getConfigWithAccessToken(config.oauthConfig.configUrl, provisionConfig.deviceToken, token.access_token);
		}

		/**
		 * Uses the same checks as StartupEvent, but reports error 10 and keeps the old config on
		 * failure. On success, it clears pending transactions if the list or server URL changed,
		 * fills in a missing password, applies the config, stores it and restarts the session with
		 * it.
		 */
		public void userConfigInd(Configuration c) {
			Debug.debug1(8, "CM: userConfigInd: ", c);

			// Make sure the config is ok--especially because it might be missing important things like numeric userId
			if ((ep.getServerProtocolVersion() >= 12 && c.userId <= 0) || c.username == null || c.userToken < 0 || 
					c.serverName == null || c.serverPort <= 0 ||
					c.serverUrl == null || c.globalToken < 0)
				observer.error(10, "Bad config");
			else {
				// Detect if we just changed servers
				if (config != null && ((config.listUrl != null && !config.listUrl.equals(c.listUrl)) || 
						(config.serverUrl != null && !config.serverUrl.equals(c.serverUrl)))) {
					// Yes we did
					Debug.debug0(2, "CM: URL change detected. Cleanup transaction processor queue");
					tp.cleanup(new int[] { 2 });
				}

				config = c;

				// Set the system encoding
				Helpers.setSystemEncoding(config.encoding);
				if (config.oauthConfig != null)
					Debug.debug0(8, "CM: This config has an oauthConfig");

				if (config.password == null) {
					Debug.debug0(8, "CM: password null in config. Get from upper layer");
					config.password = observer.getPassword();
				}

				// Reset the loop count at this point because we just got a config update
				configUpdateLoopCount = 0;

				// Configure the profile and register with the new config
				configFeatures();

				// Point the auto call tester at its group if there is one
				if (groupList != null) {
					// The auto call tester's group is the group entry named act@ plus the
					// username, if the cached group list has one.
					GroupList.Entry e = groupList.getEntry("act@"+config.username);
					if (e != null) {
						AutoCallTester act = cm.getAutoCallTester();
						act.getConfig().setGroupId(e.id);
					}
				}
				observer.storeUserConfiguration(config);

				if (voicePrivacy != null) {
					if (config.certBundle != null)
						voicePrivacy.setIntermediatePublicKeyCertificate(config.certBundle);
					if (config.certificate != null)
						voicePrivacy.setServerPublicKeyCertificate(config.certificate);
				}
				rpObserver.sessionResetInd();
			}
		}
	}

	private final class SupportManagerObserver implements SupportManager.Observer {
		public void error(int error, String extra) {
		}
	}

	private final class CriticalTransactionProcessorObserver implements TransactionProcessor.Observer {
		/**
		 * Fatal errors from either transaction processor become observer error 18.
		 */
		public void fatal(String extra) {
			observer.error(18, extra);
		}

		public void stateChange(int state) {
		}

		public String getPassword() {
			return observer.getPassword();
		}

		public boolean getUseVoicePrivacy() {
			return ep.getUseVoicePrivacy();
		}
	}

	private final class TransactionProcessorObserver implements TransactionProcessor.Observer {
		public void fatal(String extra) {
			observer.error(18, extra);
		}

		public void stateChange(int state) {
			if (observer != null)
				observer.transactionProcessorStateChange(state);
		}

		public String getPassword() {
			return observer.getPassword();
		}

		public boolean getUseVoicePrivacy() {
			return ep.getUseVoicePrivacy();
		}
	}
	private final class LocationTrackerObserver implements LocationTracker.Observer {
		/**
		 * Lets the location source stop only when neither IdleProc nor the call manager still
		 * needs updates.
		 */
		public void setNeedLocationUpdating(boolean value){
			if (location != null){
				if (value)
					location.updateCurrentLocation();
				// Before turning off the location updating check if any of the other operations need it. 
				else {
					if (!ip.getNeedLocationUpdating() && !cm.getNeedLocationUpdating())
						location.getCurrentLocation(true);
				}
			}
		}
	}

	private final class EventQueueObserver implements EventQueue.Observer {
		public void error(int error, String extra) {
			// Queue error 1 becomes code 23. Other errors become 18, with the queue code in the
			// text.
			if (error == 1) {
				observer.error(23, extra);
			} else {
				observer.error(18, "EQ(" + error + "): " + extra);
			}
		}

		public void processingDelayExceeded(long delay) {
			observer.error(47, "Processing took " + delay + "ms");
		}
	}

	private final class NetworkListener implements Network.Listener {
		/**
		 * Each callback is turned into an event, so its handling runs on the queue thread after
		 * events that are already waiting.
		 */
		public void lowerLayerUp() {
			eventQueue.enqueue(new LowerLayerUpEvent());
		}

		public void lowerLayerDown(int reason) {
			eventQueue.enqueue(new LowerLayerDownEvent(reason));
		}

		public void networkChanged() {
			eventQueue.enqueue(new NetworkChangedEvent());
		}

		public void addressForHostname(String host, int type, byte[] address) {
			eventQueue.enqueue(new AddressForHostEvent(host, type, address));
		}
	}

	//----------------------------------------------------------------
	// Event classes. These are used for any operation other than internal
	// call back
	//----------------------------------------------------------------
	public final class StartupEvent extends EventQueue.Event {
		private Configuration.ProvisionInfo provisionConfig = null;
		private Configuration configuration = null;
		private PlatformInfo platformInfo = null;
		private ServiceStates serviceStates = null;

		StartupEvent(Configuration configuration, PlatformInfo platformInfo, ServiceStates serviceStates,
				Configuration.ProvisionInfo provisionConfig) {
			this.provisionConfig = provisionConfig;
			this.configuration = configuration;
			this.platformInfo = platformInfo;
			this.serviceStates = serviceStates;
		}

		/**
		 * Refuses a second start. It then checks the config, keeps the start arguments, installs
		 * the certificates and starts the list cache, the config, both signaling processors,
		 * ListProc, the call manager, IdleProc and RegisterProc in that order. running becomes
		 * true only when all of them start.
		 */
		public void process() {
			if (running) {
				Debug.debug0(8, "CM: Core already running");
				observer.error(11, "Core already running");
			} else {
				deviceStopping = false;

				observer.setThreadPriority();
				// userId must be positive only when the server protocol is 12 or higher; the other
				// fields must be present or non-negative.
				if ((ep.getServerProtocolVersion() >= 12 && configuration.userId <= 0) || configuration.username == null || configuration.userToken < 0 || 
						configuration.serverName == null || configuration.serverPort <= 0 ||
						configuration.serverUrl == null || configuration.globalToken < 0)
					observer.error(11, "Bad configuration");
				else {
					CoreMain.this.provisionConfig = provisionConfig;
					config = configuration;
					CoreMain.this.platformInfo = platformInfo;
					CoreMain.this.serviceStates = serviceStates;
					configUpdateLoopCount = 0;

					// Set the system encoding now 
					Helpers.setSystemEncoding(config.encoding);

					if (voicePrivacy != null) {
						if (config.certBundle != null)
							voicePrivacy.setIntermediatePublicKeyCertificate(config.certBundle);
						if (config.certificate != null)
							voicePrivacy.setServerPublicKeyCertificate(config.certificate);
					}

					Debug.debug0(8, "CM: attempt normal start");
					// Point the auto call tester at its group if there is one
					if (groupList != null) {
						GroupList.Entry e = groupList.getEntry("act@"+configuration.username);
						if (e != null) {
							AutoCallTester act = cm.getAutoCallTester();
							act.getConfig().setGroupId(e.id);
						}
					}
					if (!listcache.start()) {
						Debug.debug0(8, "CM: Failed to start listcache");
						observer.error(11, "Failed to start listcache");
						return;
					}
					configFeatures();
					// A network that is down does not stop the start. RegisterProc is started
					// anyway.
					if (!network.isLowerLayerUp(true)) {
						Debug.debug0(2, "CM: Network down. Start anyway");
					}
					stpIdle.start(sigConnA, sigConnB);
					stpCall.start(sigConnA, sigConnB);
					if (!lp.start()) {
						observer.error(11, "Failed to start ListProc");
						return;
					}
					if (!cm.start()) {
						observer.error(11, "Failed to start CallManager");
						return;
					}
					if (!ip.start()) {
						observer.error(11, "Failed to start IdleProc");
						return;
					}
					if (!rp.start(config, platformInfo, serviceStates)) {
						observer.error(11, "Failed to start RegisterProc");
						return;
					}
					running = true;
					// To call setSessionState with transition of UNKNOWN to Unregistered
					if(sessionState == 0) setSessionState(1);
				}
			}
		}
	}

	private final class StartupWithProvisionConfigEvent extends EventQueue.Event {
		private Configuration.ProvisionInfo provisionConfig = null;
		private PlatformInfo platformInfo = null;
		private ServiceStates serviceStates = null;

		StartupWithProvisionConfigEvent(Configuration.ProvisionInfo provisionConfig,
				PlatformInfo platformInfo, ServiceStates serviceStates) {
			this.provisionConfig = provisionConfig;
			this.platformInfo = platformInfo;
			this.serviceStates = serviceStates;
		}

		/**
		 * Starts everything except RegisterProc with an empty config, enters state 10 and asks for
		 * the device config. The user config that follows restarts the session through
		 * sessionResetInd.
		 */
		public void process() {
			if (running) {
				Debug.debug0(8, "CM: Core already running");
				observer.error(11, "Core already running");
			} else {
				deviceStopping = false;

				observer.setThreadPriority();

				if (provisionConfig.configUrl != null) {
					CoreMain.this.provisionConfig = provisionConfig;
					config = new Configuration();
					CoreMain.this.platformInfo = platformInfo;
					CoreMain.this.serviceStates = serviceStates;
					configUpdateLoopCount = 0;

					// Set the system encoding now
					Helpers.setSystemEncoding(config.encoding);

					Debug.debug0(8, "CM: attempt start with provision config");
					if (!listcache.start()) {
						Debug.debug0(8, "CM: Failed to start listcache");
						observer.error(11, "Failed to start listcache");
						return;
					}
					configFeatures();
					// With the network down, the core is marked running so that setSessionState
					// accepts the offline state, and it waits there.
					if (!network.isLowerLayerUp(true)) {
						Debug.debug0(2, "CM: Network down. Waiting to start");
						running = true; // To get the nwUp event
						setSessionState(11);
						return;
					}
					stpIdle.start(sigConnA, sigConnB);
					stpCall.start(sigConnA, sigConnB);
					if (!lp.start()) {
						observer.error(11, "Failed to start ListProc");
						return;
					}
					if (!cm.start()) {
						observer.error(11, "Failed to start CallProc");
						return;
					}
					if (!ip.start()) {
						observer.error(11, "Failed to start IdleProc");
						return;
					}
					running = true;
					setSessionState(10);
					cu.getDeviceConfig(provisionConfig.configUrl, provisionConfig.deviceToken);
				} else
					observer.error(11, "Bad configuration");
			}
		}
	}

	private final class StopEvent extends EventQueue.Event {
		private boolean deregister;

		StopEvent(boolean deregister) {
			this.deregister = deregister;
		}

		/**
		 * Sets deviceStopping before anything else, so DnD reporting and the offline shortcut stop
		 * right away. When deregister returns true, realStop waits for RegisterProc to report
		 * STOPPED.
		 */
		public void process() {
			deviceStopping = true;
			if (deregister) {
				if (rp.deregister())
					return; // There is some deregistering to be done, so wait for that.
			}
			// The register proc is not deregistering so just stop
			realStop();
		}
	}

	private final class ProvisionActivateEvent extends EventQueue.Event {
		private String provisionUrl = null;
		private String brandedDomain = null;
		private String activationCode = null;
		private PlatformInfo information = null;
		private ServiceStates serviceStates = null;

		ProvisionActivateEvent(String provisionUrl, String brandedDomain, String activationCode, PlatformInfo platformInfo, ServiceStates serviceStates) {
			this.provisionUrl = provisionUrl;
			this.brandedDomain = brandedDomain;
			this.activationCode = activationCode;
			this.information = platformInfo;
			this.serviceStates = serviceStates;
		}

		/**
		 * Needs a stopped core and a network that is up. It starts the same components as the
		 * provisioning start, picks the provisioning URL and asks the config updater to activate
		 * with the code while the session is in state 10.
		 */
		public void process() {
			if (running) {
				Debug.debug0(8, "CM: Core already running");
				observer.error(11, "Core already running");
			} else if (!network.isLowerLayerUp(true)) {
				Debug.debug0(2, "CM: Core already running");
				observer.error(19, "Network down");
			} else {
				deviceStopping = false;

				observer.setThreadPriority();

				config = new Configuration();
				platformInfo = information;
				CoreMain.this.serviceStates = serviceStates;
				configUpdateLoopCount = 0;

				// Set the system encoding now
				Helpers.setSystemEncoding(config.encoding);

				if (!listcache.start()) {
					Debug.debug0(8, "CM: Failed to start listcache");
					observer.error(11, "Failed to start listcache");
					return;
				}
				configFeatures();
				stpIdle.start(sigConnA, sigConnB);
				stpCall.start(sigConnA, sigConnB);
				if (!lp.start()) {
					observer.error(11, "Failed to start ListProc");
					return;
				}
				if (!cm.start()) {
					observer.error(11, "Failed to start CallProc");
					return;
				}
				if (!ip.start()) {
					observer.error(11, "Failed to start IdleProc");
					return;
				}
				Debug.debug0(8, "CM: Do consumer provisioning");

				// Pick the provisioning url from the activation code
				if (activationCode.charAt(0)=='0') {
					if (brandedDomain == null) {
						brandedDomain = "voice-service.example";
					}
					provisionUrl = "https://provisiontest." + brandedDomain + "/provision/handset.php";
				} else if (activationCode.toLowerCase().startsWith("1lp")) {
					if (brandedDomain == null) {
						brandedDomain = "voice-service.example";
					}
					provisionUrl = "https://localprovision." + brandedDomain + "/provision/handset.php";
			    } else if (provisionUrl == null) {
					provisionUrl = "https://provision.voice-service.example/provision/handset.php";
			    }

				// A code starting with 0 uses the provisiontest host, and one starting with 1lp in
				// any case uses the localprovision host, both under brandedDomain or its default.
				// Otherwise the caller's URL or the fixed default is used. The same URL also
				// receives support uploads.
				sm.setUrl(provisionUrl);
				running = true;
				setSessionState(10);
				cu.getConfigActivate(provisionUrl, activationCode);
			}
		}
	}

	private final class ForceRegisterEvent extends EventQueue.Event {
		public void process() {
			if (!running||config==null) {
				Debug.debug0(2, "CM: Cannot re-register when not running or with no config");
			} else {
				// While offline, the request is only logged and dropped; it is not retried when
				// the network returns.
				if ((sessionState == 11) ||
						(sessionState == 12) ||
						(sessionState == 13)) {
					// Forcing a re-register while offline could race with moving
					// between the primary and secondary sockets.
					Debug.debug0(2, "CM: Offline in ForceRegister. Waiting");
				} else
					rp.forceReRegister();
			}
		}
	}

	private final class UpdateServiceStatesEvent extends EventQueue.Event {
		public void process() {
			if (!running || config == null) {
				Debug.debug0(2, "CM: Cannot updateServiceStates when not running or with no config");
			} else {
				// A refusal from RegisterProc is reported as error 12.
				if (!rp.updateServiceStates())
					observer.error(12, null);
			}
		}
	}

	private final class SetEntryDndEvent extends EventQueue.Event {
		private DndState[] dndStates;

		SetEntryDndEvent(DndState[] dndStates){
			this.dndStates = dndStates;
		}

		/**
		 * Feature key 18 must be on, and every entry must be a contact or group entry. Below list
		 * syncer 4, each state is written through the list cache and sent by an idle update. From
		 * 4 upward, all states go to IdleProc at once, and on protocol 12 or higher each entry
		 * must have a positive id.
		 */
		public void process() {
			if (!config.featureKeys[18])
				observer.error(33, "setEntryDnd");
			else if (dndStates == null) {
				observer.error(29, "Entries were null");
				return;
			} else {
				// Step 1 validate array entries
				for (DndState dndState: dndStates) {
					if (!(dndState.entry instanceof ContactList.Entry) && !(dndState.entry instanceof GroupList.Entry)) {
						observer.error(33, "Cannot set DnD on entry type "+ dndState.getClass().toString());
						return;
					}
				}

				// Step 2: Send to server for message update types
				if (listSyncerVersion < 4) {
					// do the old list message updation technique
					for (DndState dndState: dndStates) {
						if (dndState.entry instanceof ContactList.Entry) {
							// A failure stops the loop, so earlier entries keep their new state
							// while later ones are not applied.
							if (!listcache.setContactDnd(dndState)) {
								observer.error(29, null);
								return;
							} else
								contactDndUpdateRequired = true;
						} else {
							// Not a contact, so set the group dnd state
							if (!listcache.setGroupDnd(dndState)) {
								observer.error(29, null);
								return;
							} else
								groupDndUpdateRequired = true;
						}
					}
					// If ListProc is busy, the flags set above wait for a later idle update.
					if (lp.getState() == ListProc.State.IDLE) {
						// Update dnd if IDLE
						ip.doIdleUpdate();
					}
				} else {
					// do the new dnd update technique
					if (ep.getServerProtocolVersion() >= 12) {
						// every entry needs a user ID
						for (DndState dndState: dndStates) {
							if (dndState.entry.id <= 0) {
								observer.error(29, "User ID not set");
								return;
							}
						}
					}

					boolean success = ip.setEntryDnd(dndStates);
					if (!success) {
						observer.error(29, null);
						return;
					}
				}
			}
		}
	}

	private final class ClearAllContactAndGroupDndEvent extends EventQueue.Event {
		/**
		 * After clearing the lists, the session is restarted while RegisterProc is connecting,
		 * registering or online, so the cache is filled again; in other states only the clearing
		 * happens.
		 */
		public void process() {
			listcache.clearAllContactAndGroupDnd(); // force the update of contact/dnd list
			Debug.debug1(32, "CM: ClearAllContactAndGroupDndEvent ", rp.getState());
			switch (rp.getState()) {
				case CONNECTING:
				case REGISTERING:
				case CONNECTING_S:
				case REGISTERING_S:
				case IDLE:
				case DEGRADED:
					// reset and get the new list set into cache
					rpObserver.sessionResetInd();
					break;

				default:
					break;
			}
		}
	}

	private final class UpdatePresenceEvent extends EventQueue.Event {
		/**
		 * Fails with 19 while the network is down and with 13 if IdleProc refuses.
		 */
		public void process() {
			if (!network.isLowerLayerUp(false)) {
				observer.error(19, null);
			} else if (!ip.updatePresence())
				observer.error(13, null);
		}
	}

	private final class GetGroupMemberPresenceEvent extends EventQueue.Event {
		private GroupList.Entry group;

		GetGroupMemberPresenceEvent(GroupList.Entry group){
			this.group = group;
		}

		/**
		 * Starts a member presence request. The group must be in the cached group list, the
		 * request id is recorded, the member list is loaded and presence is asked for. The two
		 * answers are joined in listData and groupPresenceInd.
		 */
		public void process() {
			if (!network.isLowerLayerUp(false)) {
				observer.error(19, null);
			} else if (groupList == null) {
				observer.error(14, "Group list version mismatch");
			} else {
				// Make sure this is a valid group
				int index = groupList.getIndexOfEntry(group.id);
				if (index < 0)
					observer.error(14, "Could not find group in group list");
				else {
					// Load this list. When it is ready, get the presence
					Debug.debug3(32, "CM: Load list for group name=", group.getFullyQualifiedName(),
							", GID=", Integer.toString(group.id));
					// A new request replaces any earlier one, whose late answers then fail the id
					// check.
					otherPresenceListId = group.id;
					needRefetchGroupMemberPresence = false;
					otherList = null;
					if (!listcache.loadList(3, otherPresenceListId)) {
						observer.error(14, "Failed to load group list");
						return;
					}
					if (!ip.getGroupPresence(groupList.version, index + 3))
						observer.error(14, "Failed to get group presence");
				}
			}
		}
	}

	private final class EmailSupportEvent extends EventQueue.Event {
		private String url;
		private byte[] debugZip;

		EmailSupportEvent(String url, byte[] debugZip){
			this.url = url;
			this.debugZip = debugZip;
		}

		public void process() {
			// A given URL replaces the support URL for this and every later upload.
			if (url != null)
				sm.setUrl(url);
			sm.emailSupport(debugZip);
		}
	}

	private final class SetGrantCodeEvent extends EventQueue.Event {
		private String code;

		SetGrantCodeEvent(String code){
			this.code = code;
		}

		public void process() {
			// Needs an OAuth config with an access URL, as chosen in oauthConfigInd. The token
			// arrives in accessTokenInd.
			if (config == null || config.oauthConfig == null || config.oauthConfig.accessUrl == null ||
					config.oauthConfig.accessUrl.length() == 0) {
				observer.error(18, "No or bad oauth config");
				return;
			}
			// Switch state while we fetch the config. The RegisterProc may still be running
			// so leave it alone
			setSessionState(10);
			cu.getAccessToken(config.oauthConfig.accessUrl, code, platformInfo.clientId);
		}
	}

	private final class SetAccessTokenEvent extends EventQueue.Event {
		private String token;

		SetAccessTokenEvent(String token){
			this.token = token;
		}

		public void process() {
			// The token is used directly to fetch the config, which also needs provisionConfig's
			// device token.
			if (config == null || config.oauthConfig == null || config.oauthConfig.configUrl == null ||
					provisionConfig == null || provisionConfig.deviceToken == null)
				observer.error(18, "No or bad oauth config");
			else {
				// Switch state while we fetch the config. The RegisterProc may still be running
				// so leave it alone
				setSessionState(10);
				cu.getConfigWithAccessToken(config.oauthConfig.configUrl, provisionConfig.deviceToken, token);
			}
		}
	}

	private final class LowerLayerUpEvent extends EventQueue.Event {
		/**
		 * Goes back to the state saved before going offline, then tells each layer and the
		 * observer.
		 */
		public void process() {
			Debug.debug3(8, "CM: LowerLayerUp: ", SessionState.getName(sessionState),
					": ", SessionState.getName(preOfflineState));
			if (sessionState == 11 || sessionState == 12 ||
					sessionState == 13)
				setSessionState(preOfflineState);
			rp.lowerLayerUp();
			stpIdle.lowerLayerUp();
			stpCall.lowerLayerUp();
			cm.lowerLayerUp();
			observer.lowerLayerUp();
		}
	}

	private final class LowerLayerDownEvent extends EventQueue.Event {
		private int reason;

		LowerLayerDownEvent(int reason){
			this.reason = reason;
		}

		public void process() {
			Debug.debug5(8, "CM: LowerLayerDown: ", SessionState.getName(sessionState),
					": ", SessionState.getName(preOfflineState), ": ", Integer.toString(reason));
			// Repeated down events do not overwrite the saved state, so a second loss while
			// offline still returns to the state from before the first one.
			if (sessionState != 11 && sessionState != 12 &&
					sessionState != 13)
				preOfflineState = sessionState;
			rp.lowerLayerDown(reason);
			stpIdle.lowerLayerDown(reason);
			stpCall.lowerLayerDown(reason);
			cm.lowerLayerDown();
			// Reason 1 leads to state 12, which blocks new calls in canStartCall; reason 2 to 13;
			// any other reason to 11.
			if (reason == 1) {
				Debug.debug0(2, "CM: Going offline for voicecall");
				setSessionState(12);
			} else if (reason == 2) {
				Debug.debug0(2, "CM: Going offline, radio turned off");
				setSessionState(13);
			} else {
				Debug.debug0(2, "CM: Going offline");
				setSessionState(11);
			}
		}
	}

	private final class NetworkChangedEvent extends EventQueue.Event {
		public void process() { rp.networkChanged(); }
	}

	private final class AddressForHostEvent extends EventQueue.Event {
		String host;
		int type;
		byte[] address;

		AddressForHostEvent(String host, int type, byte[] address){
			this.host = host;
			this.type = type;
			this.address = address;
		}

		public void process() {
			rp.addressForHost(host, type, address);
		}
	}
}
