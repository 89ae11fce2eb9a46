/*
 * Coordinates the client core by building the signaling connections, packet codec, two protocol
 * transaction processors, registration, presence, list, call and config components, and wiring
 * each one's callbacks into the inner listener classes. Most public calls only enqueue an event,
 * so nearly all state here is read and changed on the single EventQueue thread, while a few
 * getters read fields directly from the caller's thread. A session-state integer is driven through
 * setState by register, presence and list-processor callbacks, which also pause or resume the HTTP
 * transaction processor and report each change to the Observer. registerObserver must come before
 * any start or provisioning call, and resetState tears the session back down.
 */
package com.milalia.eptt.core.support;

import com.milalia.eptt.core.api.CallManager;
import com.milalia.eptt.core.api.ListManager;
import com.milalia.eptt.core.api.LocationManager;
import com.milalia.eptt.core.api.Main;
import com.milalia.eptt.core.api.MessageManager;
import com.milalia.eptt.core.autotest.AutoCallTester;
import com.milalia.eptt.core.call.CallManagerImpl;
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
import com.milalia.eptt.core.config.ConfigUpdater;
import com.milalia.eptt.core.eventqueue.EventQueue;
import com.milalia.eptt.core.list.BaseListManager;
import com.milalia.eptt.core.list.LegacyListManager;
import com.milalia.eptt.core.list.ListManagerV2;
import com.milalia.eptt.core.listcache.ListCache;
import com.milalia.eptt.core.listing.ListProcessor;
import com.milalia.eptt.core.location.AbstractLocationManager;
import com.milalia.eptt.core.location.LocationManagerV1;
import com.milalia.eptt.core.location.LocationManagerV2;
import com.milalia.eptt.core.location.LocationTracker;
import com.milalia.eptt.core.messaging.AbstractMessageManager;
import com.milalia.eptt.core.messaging.MessageManager2;
import com.milalia.eptt.core.messaging.MessageManagerV2;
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
import com.milalia.eptt.core.platform.VoiceRecorder;
import com.milalia.eptt.core.presence.PresenceManager;
import com.milalia.eptt.core.presence.RegisterProc;
import com.milalia.eptt.core.protocol.LctConfig;
import com.milalia.eptt.core.protocol.PacketCodec;
import com.milalia.eptt.core.protocol.SignalingConnection;
import com.milalia.eptt.core.protocol.SignalingStats;
import com.milalia.eptt.core.transaction.TransactionProcessor;

/**
 * Core entry point. Work is run as events on a single event queue thread.
 */
public final class CoreMain implements Main {
    /**
     * Created and started on its own thread in the constructor, so events can run as soon as the
     * constructor has passed that point.
     */
    private EventQueue eventQueue;
    private Network network;
    private Util util;
    /**
     * Set by registerLocation and null until then; every use in this class checks it for null
     * first.
     */
    private Location location = null;
    private VoicePrivacy voicePrivacy;
    private JsonParser jsonParser = null;
    /**
     * Kept even when configuration forbids recording, so configureFeatures can hand it to the call
     * manager once featureKeyInts[6] becomes positive.
     */
    private VoiceRecorder voiceRecorder = null;
    private SignalingConnection primaryConn;
    private SignalingConnection secondaryConn;
    private PacketCodec packetCodec;
    /**
     * Shared by the presence manager and list processor, and started, paused, swapped and stopped
     * in step with stpC; both report to the same SyncerListener.
     */
    private com.milalia.eptt.core.protocol.TransactionProcessor stpI;
    /**
     * Handed only to the call manager, but otherwise given the same lifecycle calls as stpI.
     */
    private com.milalia.eptt.core.protocol.TransactionProcessor stpC;
    private RegisterProc registerProc;
    /**
     * Built at field initialisation so the constructor can give it to registerProc, and so
     * ClearDndTask, ConfigUpdateListener and PresenceStateListener can call its onReady directly
     * to restart the session.
     */
    private RegisterListener registerListener = new RegisterListener();
    private PresenceManager presenceManager;
    private ListProcessor listProcessor;
    private CallManagerImpl callManager;
    private ListCache listCache;
    private ConfigUpdater configUpdater;
    /**
     * Null until RegisterListener.onVersion sees a list manager version while featureKeys 3 or 4
     * are on; resetState sets it back to null.
     */
    private BaseListManager listManager;
    private AbstractLocationManager locationManager;
    /**
     * Created in onVersion for type 4; resetState keeps it only while category 2 transactions
     * remain queued, otherwise it is dropped.
     */
    private AbstractMessageManager messageManager;
    private EmailSupportUploader emailUploader;
    /**
     * Created lazily in onVersion when location is allowed and featureKeys[19] is on, and then
     * kept across resets with its config switched off.
     */
    private LocationTracker locationTracker;
    /**
     * Runs the configuration and debug upload transactions.
     */
    private TransactionProcessor configTransactions;
    /**
     * Runs the list, location and message manager transactions.
     * Paused while offline or unregistered.
     */
    private TransactionProcessor transactions;
    /**
     * Must be registered before start, startWithProvisionConfig or provisionActivate, which return
     * false while it is null; most handlers call it without a null check.
     */
    private Observer observer = null;
    /**
     * Current session state as reported to the observer; it only changes through setState, the
     * timer in setState, or its offline rules.
     */
    private int sessionState = 0;
    /**
     * State to restore when the link comes back; onLowerLayerDown stores the pre-offline state
     * here and setState updates it while offline.
     */
    private int savedSessionState = 0;
    /**
     * Last call-manager state accepted by callStateChange; 0 is treated as no call in progress by
     * registerLocation.
     */
    private int callState = 0;
    private Configuration.ProvisionInfo provisionInfo = null;
    private Configuration config = null;
    private PlatformInfo platformInfo = null;
    private ServiceStates serviceStates = null;
    /**
     * Reset to 3 by resetState and raised by onVersion type 0; values below 4 make DnD changes go
     * through the list cache, and 4 or more send them through the presence manager.
     */
    private int listSyncerVersion = 3;
    private ContactList contactList = null;
    private int[] contactPresence = null;
    /**
     * Version the presence manager announced for the contact list; presence is applied only when
     * the loaded list carries exactly this version, and -1 means none announced.
     */
    private int contactListVersion = -1;
    /**
     * Set when contact DnD state must be sent; cleared when getLocationFlags or getRowFlags hands
     * out the flags.
     */
    private boolean contactDndPending = false;
    private GroupList groupList = null;
    private int[] groupPresence = null;
    private int groupListVersion = -1;
    private boolean groupDndPending = false;
    /**
     * While true, getLocationFlags and getLocationValidity return null; setState clears it on the
     * first entry to state 4 and several error paths set it again.
     */
    private boolean firstDndUpdate = true;
    private GroupMemberList groupMemberList = null;
    private int[] groupMemberPresence = null;
    private int groupMemberListVersion = -1;
    /**
     * Group id whose member presence was requested; -1 means no request is outstanding.
     */
    private int groupMemberListId = -1;
    /**
     * Set when group presence arrived with a newer group list version, so the member list and
     * presence are fetched again once that group list loads.
     */
    private boolean groupMemberRefetch = false;
    /**
     * Whether the system has been started.
     */
    private boolean running = false;
    /**
     * Set by StopTask and cleared by each start path; while set, DnD flags are withheld and the
     * offline-to-unregistered shortcut in setState is skipped.
     */
    private boolean deviceStopping;
    /**
     * Set when the server reports feature 0; onReady clears it so the next feature report
     * configures messaging again.
     */
    private boolean messagingFeature = false;
    /**
     * Mirrors configuration featureKeys[7]; only changes of that key in configureMessageManager
     * touch it and messageListPending.
     */
    private boolean messagingEnabled = false;
    /**
     * Whether the message list should be fetched the next time we become IDLE
     */
    private boolean messageListPending = false;
    /**
     * Set when the server reports feature 1; it enables the location manager in
     * configureLocationManager.
     */
    private boolean locationFeature = false;
    /**
     * CoreMain tries to refetch the config once if it gets an error indicating that the certificate/hostname is untrusted.
     */
    private boolean configRefetched = false;
    /**
     * Counts errors during the configuration process. Retries stop after three errors.
     */
    private int configErrorCount = 0;

    /**
     * Constructor.
     */
    public CoreMain(CallHist hist, DB db, Network network, Pim pim, Util util, Voice voice,
                    VoicePrivacy voicePrivacy, JsonParser jsonParser, int maxCalls) {
        // Caps the call count passed to the codec and call manager; for example a requested 12
        // becomes 8, while values of 8 or less pass unchanged.
        if (maxCalls > 8) {
            maxCalls = 8;
        }

        this.network = network;
        // Network callbacks arrive on another thread; the NetworkListener only re-posts them as
        // queue events, so their handling runs on the event thread.
        this.network.registerListener(new NetworkListener());
        this.util = util;
        this.voicePrivacy = voicePrivacy;
        this.jsonParser = jsonParser;

        // The event thread is started here before the other components exist, so nothing may be
        // enqueued on it from the constructor until those fields are set.
        this.eventQueue = new EventQueue(this.util, false);
        this.eventQueue.setListener(new EventQueueListener());
        Thread thread = new Thread(this.eventQueue, "EpttCore");
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();

        // Two connections, with ids 0 and 1, are passed together to registerProc and both
        // transaction processors, which switch between them through swapSockets.
        this.primaryConn = new SignalingConnection(0,
                this.eventQueue, this.network, this.util, this.voicePrivacy);

        this.secondaryConn = new SignalingConnection(1,
                this.eventQueue, this.network, this.util, this.voicePrivacy);

        this.packetCodec = new PacketCodec(this.network, this.util, this.voicePrivacy, voice, maxCalls);
        this.packetCodec.setVocoderFormat(voice.getVocoderFormat());

        this.stpI = new com.milalia.eptt.core.protocol.TransactionProcessor(this.network, this.util);
        // One SyncerListener instance serves both processors, so a READY from either one triggers
        // a registerProc location update.
        SyncerListener stpIListener = new SyncerListener();
        this.stpI.addListener(stpIListener);
        this.stpI.setLogTag("STP-I");

        this.stpC = new com.milalia.eptt.core.protocol.TransactionProcessor(this.network, this.util);
        this.stpC.addListener(stpIListener);
        this.stpC.setLogTag("STP-C");

        this.registerProc = new RegisterProc(this.util, this.network, this.eventQueue, this.packetCodec,
                this.voicePrivacy, this.primaryConn, this.secondaryConn);
        this.registerProc.setListener(this.registerListener);

        this.presenceManager = new PresenceManager(this.util, this.network, this.packetCodec, this.stpI);
        this.presenceManager.setListener(new PresenceStateListener());

        this.listProcessor = new ListProcessor(this.util, this.network, this.packetCodec, this.stpI);
        this.listProcessor.setListener(new ListProcListener());

        // Runs configuration and debug-upload requests; unlike transactions it is never paused
        // here, so config can be fetched before registration.
        this.configTransactions = new TransactionProcessor(this.eventQueue, this.network, this.util, this.voicePrivacy);
        this.configTransactions.setListener(new TransactionListenerNoop());

        // Results of every config request come back through ConfigUpdateListener, which decides
        // between restarting the session, retrying and resetting.
        this.configUpdater = new ConfigUpdater(this.voicePrivacy, this.jsonParser, this.configTransactions);
        this.configUpdater.setListener(new ConfigUpdateListener());

        this.emailUploader = new EmailSupportUploader(this.configTransactions);
        this.emailUploader.setListener(new DebugUploadListenerStub());

        // Carries the list, location and message manager requests plus list cache traffic; its
        // state changes are forwarded to the observer.
        this.transactions = new TransactionProcessor(this.eventQueue, this.network, this.util, this.voicePrivacy);
        this.transactions.setListener(new TransactionListener());
        // Starts paused; setState resumes it only in states 4 to 8 with the link up, and onOnline
        // resumes it when registration comes online.
        this.transactions.pauseProcessing();

        this.listCache = new ListCache(this.eventQueue, db, pim, this.util, this.voicePrivacy, this.jsonParser, this.transactions);
        this.listCache.addListener(new ListListener());

        // The list cache is passed in so the call manager can resolve entries; its state reports
        // arrive through CallListener.
        this.callManager = new CallManagerImpl(maxCalls, this.eventQueue, this.util, this.network, voice, this.packetCodec,
                this.voicePrivacy, this.listCache, hist, this.stpC);
        this.callManager.setStateListener(new CallListener());
    }

    @Override
    public void registerObserver(Observer observer) {
        // Replaces any earlier observer; no null check is made, and a null observer makes the
        // start methods return false.
        this.observer = observer;
    }

    @Override
    public void registerLocation(Location location) {
        // Re-registering the same instance, including null twice, is a no-op.
        if (this.location == location) {
            return;
        }

        Debug.debug1(8, "CM: register location: null? "
                , location == null ? "Yes" : "No");

        // The new location is fanned out to registration, presence, calls and, when present, the
        // location tracker before any update is requested.
        this.location = location;
        this.registerProc.setLocation(location);
        this.presenceManager.setLocation(location);
        this.callManager.updateLocation(location);

        if (null != this.locationTracker) {
            this.locationTracker.setLocation(location);
        }

        // With no call running the presence manager sends a first location report; during a call
        // only a fresh fix is requested, and only if calls are active.
        if (location != null) {
            if (0 == this.callState) {
                // No call in progress
                this.presenceManager.sendInitialLocation();
            } else {
                // Update location. don't send info right now
                if (this.callManager.hasActiveCalls()) {
                    location.updateCurrentLocation();
                }
            }
        }
    }

    @Override
    public void registerVoiceRecorder(VoiceRecorder voiceRecorder) {
        this.voiceRecorder = voiceRecorder;
        // Only set the voice recorder if config has permission to use it
        if (voiceRecorder == null || this.config != null && this.config.featureKeyInts[6] > 0) {
            this.callManager.setRecorder(voiceRecorder);
        }
    }

    @Override
    public boolean start(Configuration config, PlatformInfo platformInfo,
                         ServiceStates serviceStates) {
        // Only null arguments are rejected here; content checks happen later in StartTask on the
        // event thread, whose failures reach the observer as error 11.
        if (this.observer == null || config == null ||
                platformInfo == null || serviceStates == null) {
            return false;
        }

        this.eventQueue.enqueue(new StartTask(config, platformInfo, serviceStates, null));
        return true;
    }

    @Override
    public boolean start(Configuration config, PlatformInfo platformInfo,
                         ServiceStates serviceStates, Configuration.ProvisionInfo provisionInfo) {
        // Same as the three-argument start, but the provision info is also stored so its device
        // token is attached to transactions.
        if (this.observer == null || config == null
                || platformInfo == null || serviceStates == null
                || provisionInfo == null) {
            return false;
        }

        this.eventQueue.enqueue(new StartTask(config, platformInfo, serviceStates, provisionInfo));
        return true;
    }

    @Override
    public boolean startWithProvisionConfig(Configuration.ProvisionInfo provisionInfo,
                                            PlatformInfo platformInfo,
                                            ServiceStates serviceStates) {
        // Config is fetched from the provision info's configUrl instead of being supplied;
        // StartWithProvisionTask rejects info without one.
        if (this.observer == null || provisionInfo == null
                || platformInfo == null || serviceStates == null) {
            return false;
        }
        this.eventQueue.enqueue(new StartWithProvisionTask(provisionInfo, platformInfo, serviceStates));
        return true;
    }

    @Override
    public void stop(boolean deregister) {
        // Deregistration, if requested, is attempted on the event thread before any reset.
        this.eventQueue.enqueue(new StopTask(deregister));
    }

    @Override
    public boolean provisionActivate(String code, PlatformInfo platformInfo, ServiceStates serviceStates) {
        Debug.debug1(32, "CM: provisionActivate: ", code);

        // Uses a default provisioning URL chosen in ProvisionActivateTask from the code's prefix.
        if (this.observer == null || platformInfo == null ||
                serviceStates == null || code == null) {
            return false;
        }

        this.eventQueue.enqueue(new ProvisionActivateTask(null, null, code, platformInfo, serviceStates));
        return true;
    }

    @Override
    public boolean provisionActivate(String provisionUrl, String code,
                                     PlatformInfo platformInfo,
                                     ServiceStates serviceStates) {
        Debug.debug1(32, "CM: provisionActivate: ", code);

        if (this.observer == null || platformInfo == null ||
                serviceStates == null || code == null) {
            return false;
        }

        // A non-null provisionUrl is used unless the code's prefix selects one of the fixed
        // provisioning hosts.
        this.eventQueue.enqueue(new ProvisionActivateTask(provisionUrl, null, code, platformInfo, serviceStates));
        return true;
    }

    @Override
    public boolean provisionActivate(String provisionUrl, String domain,
                                     String code, PlatformInfo platformInfo,
                                     ServiceStates serviceStates) {
        Debug.debug1(32, "CM: provisionActivate: ", code);

        if (this.observer == null || platformInfo == null ||
                serviceStates == null || code == null) {
            return false;
        }

        // The domain only affects the URL for codes beginning with 0 or 1lp; otherwise
        // provisionUrl or the default is used.
        this.eventQueue.enqueue(new ProvisionActivateTask(provisionUrl, domain, code, platformInfo, serviceStates));
        return true;
    }

    @Override
    public boolean isRunning() {
        // Read directly from the caller's thread; the flag is written on the event thread and is
        // not volatile.
        return this.running;
    }

    @Override
    public boolean isVoicePrivacy() {
        // Reflects whether the codec currently encrypts, not a configuration setting.
        return this.packetCodec.isEncrypted();
    }

    @Override
    public CallManager getCallManager() {
        return this.callManager;
    }

    @Override
    public ListManager getListManager() {
        // Null until onVersion has created a list manager, and again after resetState.
        return this.listManager;
    }

    @Override
    public LocationManager getLocationManager() {
        return this.locationManager;
    }

    @Override
    public MessageManager getMessageManager() {
        return this.messageManager;
    }

    @Override
    public String[][] getDebugInfo() {
        // The core section contributes a heading row with a null value and the current session
        // state name.
        String[][] coreInfo = new String[][]{
                new String[]{"CoreMain", null},
                new String[]{"State", SessionState.getName(this.sessionState)},
        };

        String[][] regInfo = this.registerProc.getClientInfo();
        String[][] presInfo = this.presenceManager.getStatusTable();
        String[][] listProcInfo = this.listProcessor.describe();
        String[][] listCacheInfo = this.listCache.getDebugInfo();
        String[][] packetCodecInfo = this.packetCodec.getDebugFields();
        String[][] stpInfo = this.transactions.getStatusInfo();
        String[][] queueInfo = this.eventQueue.describe();

        // Rows from all eight sections are copied in order into one two-column table; for example
        // 2 core rows, 3 register rows and 4 rows from the rest give 9 rows, and the index keeps
        // counting across sections.
        String[][] allInfo = new String[coreInfo.length +
                regInfo.length + presInfo.length
                + listProcInfo.length + listCacheInfo.length
                + packetCodecInfo.length + stpInfo.length + queueInfo.length][2];

        int index = 0;
        for (String[][] info : new String[][][]{
                coreInfo, regInfo, presInfo, listProcInfo, listCacheInfo,
                packetCodecInfo, stpInfo, queueInfo}) {
            for (int i2 = 0; i2 < info.length; i2++) {
                allInfo[index][0] = info[i2][0];
                // The post-increment moves to the next output row only after both columns of this
                // row are written.
                allInfo[index++][1] = info[i2][1];
            }
        }

        return allInfo;
    }

    @Override
    public int getSessionState() {
        return this.sessionState;
    }

    @Override
    public void forceRegister() {
        // Ignored while not running or without config, and deferred while in offline states 11 to
        // 13.
        this.eventQueue.enqueue(new ForceRegisterTask());
    }

    @Override
    public void updateServiceStates() {
        this.eventQueue.enqueue(new UpdateServiceStatesTask());
    }

    @Override
    public void setEntryDnd(DndState[] states) {
        // The array is handed to the event thread unchanged, so callers should not change it
        // afterwards.
        this.eventQueue.enqueue(new SetEntryDndTask(states));
    }

    @Override
    public void clearAllContactAndGroupDnd() {
        this.eventQueue.enqueue(new ClearDndTask());
    }

    @Override
    public void updatePresence() {
        // Fails with error 19 when the link is down, checked on the event thread.
        this.eventQueue.enqueue(new UpdatePresenceTask());
    }

    @Override
    public void getGroupMemberPresence(GroupList.Entry entry) {
        // Starts a two-part fetch of a group's member list and presence, combined later by
        // checkGroupMemberPresence.
        this.eventQueue.enqueue(new GroupMemberPresenceTask(entry));
    }

    @Override
    public void emailSupport(byte[] data) {
        this.eventQueue.enqueue(new EmailSupportTask(null, data));
    }

    /**
     * The URL given here replaces the uploader's URL for later uploads too.
     */
    @Override
    public void emailSupport(String url, byte[] data) {
        this.eventQueue.enqueue(new EmailSupportTask(url, data));
    }

    @Override
    public void setGrantCode(String code) {
        this.eventQueue.enqueue(new GrantCodeTask(code));
    }

    @Override
    public void setAccessToken(String token) {
        this.eventQueue.enqueue(new AccessTokenTask(token));
    }

    @Override
    public String getVersion() {
        // Built from a fixed prefix and a fixed build number, so it never changes at run time.
        return "2.7.0." + Integer.toString(1241);
    }

    @Override
    public void kickTransactionProcessor() {
        // Called directly from the caller's thread rather than posted to the event queue.
        this.transactions.kick();
    }

    /**
     * Central state machine; callers propose a state, and this method may refuse it, store it for
     * after an offline period, or replace it, before reporting the resulting state to the
     * observer.
     */
    private void setState(int sessionState) {
        RegisterProc.RpState rpState;
        PresenceManager.ConnectionState psmState;
        ListProcessor.ListProcState listState;
        boolean isLinkUp;

        Debug.debug5(4, "CM: SessionStateChange: ",
                SessionState.getName(this.sessionState), "->",
                SessionState.getName(sessionState),
                ", deviceStopping: ", String.valueOf(this.deviceStopping));

        // Before start completes, or after resetState, no change is accepted; resetState therefore
        // calls this while running is still true.
        if (!this.running) {
            Debug.debug0(1, "CM: Core not running. Cannot change states.");
            return;
        }

        // A repeat of 0 or 1 is reported again to the observer; repeats of other states are
        // dropped silently.
        if (sessionState == this.sessionState) {
            if (this.sessionState == 1
                    || this.sessionState == 0) {
                this.observer.sessionStateChange(this.sessionState);
            }
            Debug.debug0(2, "CM.setState: newState == state");
            return;
        }

        // Component states and the link are sampled once, so the rules below act on one snapshot
        // even if a component changes during this call.
        rpState = this.registerProc.getState();
        psmState = this.presenceManager.getState();
        listState = this.listProcessor.getState();
        isLinkUp =  this.network.isLowerLayerUp(false);

        // determine transaction processor state and resume / pause it
        int transactionState = this.transactions.getState();

        // States 4 through 8 with the link up are the ones where queued HTTP transactions may run;
        // transaction states 2 and 3 are the paused ones that get resumed.
        if (isLinkUp &&
                (sessionState >= 4 &&
                        sessionState < 9)) {
            if (transactionState == 2 ||
                    transactionState == 3) {
                this.transactions.resumeProcessing();
            }

            switch (sessionState) {
                case 4:
                    // On entering state 4, a pending message list fetch runs once: MessageManager2
                    // is asked for list 1, MessageManagerV2 for list 0 with no filter.
                    if (this.messageManager != null && this.messagingFeature &&
                            this.messagingEnabled && this.messageListPending) {
                        this.messageListPending = false;
                        if (this.messageManager instanceof MessageManager2) {
                            ((MessageManager2) this.messageManager).getMessageList(1);
                        } else if (this.messageManager instanceof MessageManagerV2) {
                            ((MessageManagerV2) this.messageManager).getMessageList(0, null);
                        }
                        // Needs config to be set, which holds whenever messageListPending is true,
                        // because configureMessageManager sets it only with config present.
                        if (this.config.featureKeys[15]) {
                            this.messageManager.getMessageStatusList();
                        }
                    }

                    // Buffered location reports are flushed each time state 4 is entered with the
                    // link up.
                    if (this.locationTracker != null) {
                        this.locationTracker.flush();
                    }
                    break;
                default:
                    break;
            }
        } else if (!isLinkUp || sessionState == 1) {
            // pause if link is down or we unregister
            this.transactions.pauseProcessing();
        }

        // All offline states are treated alike
        if (this.sessionState == 11 ||
                this.sessionState == 12 ||
                this.sessionState == 13) {
            Debug.debug3(2, "CM.setState: offline: lowerLayerUp: ",
                    String.valueOf(isLinkUp), ", ",
                    SessionState.getName(this.savedSessionState));
            // While offline, only 0, another offline state, or any state with the link back up
            // passes through; for example in 11 with saved 4 and link down, a proposed 5 becomes
            // the saved state and nothing is reported.
            if (sessionState == 0 ||
                    sessionState == 11 ||
                    sessionState == 12 ||
                    sessionState == 13 ||
                    isLinkUp) {
                // Offline states pass through; other states are remembered until the link comes back
                if (isLinkUp) {
                    // With the link up, a proposed offline state is swapped for the saved one; for
                    // example in 11 with saved 4, a proposed 12 turns into 4.
                    if (sessionState == 11 ||
                            sessionState == 12 ||
                            sessionState == 13) {
                        sessionState = this.savedSessionState;
                    } else {
                        // A saved state of 1 is kept rather than overwritten by the new proposal.
                        if (this.savedSessionState != 1) {
                            this.savedSessionState = sessionState;
                        }
                    }
                }
            } else {
                this.savedSessionState = sessionState;
                return;
            }
            Debug.debug3(4, "CM.setState: offline: ",
                    SessionState.getName(sessionState), ":",
                    SessionState.getName(this.savedSessionState));
        }

        // State 4 is refused while the list processor is syncing; if registration or a presence
        // query is still running, 2, 6 or 5 is used instead, in that order of precedence.
        if (sessionState == 4) {
            if (listState == ListProcessor.ListProcState.LIST_SYNC) {
                Debug.debug0(2, "CM.setState: LP not idle so not going to idle state");
                return;
            } else if (rpState == RegisterProc.RpState.REGISTERING ||
                    psmState == PresenceManager.ConnectionState.PRESENCE ||
                    psmState == PresenceManager.ConnectionState.GROUP_PRESENCE) {
                if (rpState == RegisterProc.RpState.REGISTERING) {
                    sessionState = 2;
                } else if (psmState == PresenceManager.ConnectionState.GROUP_PRESENCE) {
                    sessionState = 6;
                } else {
                    sessionState = 5;
                }
                // The replacement can equal the current state, for example registration still
                // running while already in 2, so nothing is reported.
                if (sessionState == this.sessionState) {
                    Debug.debug0(2, "CM.setState: altered newState == state");
                    return;
                }
                this.sessionState = sessionState;
            } else {
                this.sessionState = 4;
                // The first time state 4 is reached since a reset, DnD updates are queued as a
                // separate event; by the time it runs firstDndUpdate is false, so the DnD flag
                // callbacks can return data.
                if (this.firstDndUpdate) {
                    Debug.debug0(8, "CM: Do first time DnD updates");
                    this.firstDndUpdate = false;
                    this.eventQueue.enqueue(new EventQueue.Event() {
                        @Override
                        public void process() {
                            contactDndPending = true;
                            groupDndPending = true;
                            presenceManager.reportLocation();
                        }
                    });
                }
            }
        } else if (this.sessionState == 10) {
            // While in state 10 only 15 is accepted; 0 starts a 200 ms timer and every other
            // proposal is dropped without a report.
            if (sessionState != 15) {
                if (sessionState == 0) {
                    // If registration is still STOPPED when the timer fires, a non-running core
                    // reports 0 directly; a running one is forced to 1 first so the call to
                    // setState(0) is not treated as a repeat and is not blocked by the state 10
                    // rule.
                    this.util.scheduleTimer(new Util.Timer() {
                        @Override
                        public void expired() {
                            if (registerProc.getState() == RegisterProc.RpState.STOPPED) {
                                Debug.debug1(2, "CM: Still stopped during provision. Tell upper layer. running=", running);
                                if (!running) {
                                    CoreMain.this.sessionState = 0;
                                    observer.sessionStateChange(CoreMain.this.sessionState);
                                } else {
                                    CoreMain.this.sessionState = 1;
                                    setState(0);
                                }
                            }
                        }
                    }, 200L);
                }
                return;
            }
            this.sessionState = sessionState;
        } else if (sessionState == 1) {
            this.firstDndUpdate = true;
            // Leaving an offline state for 1 without a stop in progress is reported straight away,
            // skipping the auto-call tester handling below.
            if ((this.sessionState == 12 ||
                    this.sessionState == 11 ||
                    this.sessionState == 13) &&
                    !this.deviceStopping) {
                Debug.debug0(4, "CM.setState: OFFLINE -> UNREGISTERED");
                this.sessionState = sessionState;
                this.observer.sessionStateChange(this.sessionState);
                return;
            }
            this.sessionState = sessionState;
        } else {
            if (sessionState == 12 ||
                    sessionState == 11 ||
                    sessionState == 13) {
                Debug.debug3(4, "CM.setState: NETWORK_OFFLINE: ",
                        SessionState.getName(this.sessionState),
                        " -> ", SessionState.getName(sessionState));
            }
            this.sessionState = sessionState;
        }

        AutoCallTester act;
        // The auto-call tester starts only in state 4 with featureKeys[6] on, and stops whenever
        // that key is off, whatever the session state.
        if ((act = this.callManager.getActManager()) != null && this.config != null) {
            Debug.debug5(8, "CM: Do ACT stuff ss="
                    , this.sessionState, ", as=", act.getState()
                    , ", enable="
                    , this.config.featureKeys[6] ? "Yes" : "No");
            if (this.sessionState == 4 &&
                    this.config.featureKeys[6] &&
                    act.getState() == AutoCallTester.State.DISABLED) {
                act.start();
            } else if (!this.config.featureKeys[6] &&
                    act.getState() != AutoCallTester.State.DISABLED) {
                act.stop();
            }
        }
        // Every path that reaches here reports the final state, which may differ from the one
        // proposed.
        this.observer.sessionStateChange(this.sessionState);
    }

    private void configureListManager() {
        if (this.listManager == null || this.config == null) return;
        // For ListManagerV2 the service URL is formed by replacing list.php in listUrl; for
        // example a/b/list.php becomes a/b/listmanager.php, and if list.php is absent or at index
        // 0 the URL is left unchanged.
        if (this.listManager instanceof ListManagerV2) {
            int index;
            if (this.config.listUrl != null && (index = this.config.listUrl.indexOf("list.php")) > 0)
                this.listManager.setServiceUrl(this.config.listUrl.substring(0, index) + "listmanager.php");
            ((ListManagerV2) this.listManager).setBlockAllowed(this.config.featureKeys[18]);
        } else {
            // Any other list manager talks to the main server URL as is.
            this.listManager.setServiceUrl(this.config.serverUrl);
        }
        // featureKeys 3 and 4 switch contacts and groups independently; onVersion creates a
        // manager only when one of them is on.
        this.listManager.setContactsEnabled(this.config.featureKeys[3]);
        this.listManager.setGroupsEnabled(this.config.featureKeys[4]);
    }

    private void configureLocationManager() {
        if (this.locationManager == null || this.config == null) {
            return;
        }

        // LocationManagerV2 gets locmanager.php in place of list.php, following the same rule as
        // the list manager; other versions use the server URL.
        if (this.locationManager instanceof LocationManagerV2) {
            int index;
            if (this.config.listUrl != null && (index = this.config.listUrl.indexOf("list.php")) > 0) {
                this.locationManager.setServerUrl(
                        this.config.listUrl.substring(0, index) + "locmanager.php");
            }
        } else {
            this.locationManager.setServerUrl(this.config.serverUrl);
        }
        // Enabled tracks the server's feature 1 report, while ready tracks configuration
        // featureKeys[1]; both must hold for the observer to be told the manager is available.
        this.locationManager.setEnabled(this.locationFeature);
        this.locationManager.setReady(this.config.featureKeys[1]);
    }

    private void configureLocationTracker() {
        // The tracker sends its reports through the location manager, so nothing is configured
        // until both exist along with config.
        if (null == this.locationTracker || null == this.config || null == this.locationManager) return;
        this.locationTracker.setReportSink(this.locationManager);
        this.locationTracker.setOsDriven(this.platformInfo.locationOsDriven);
        if (null != this.location) {
            this.locationTracker.setLocation(this.location);
        }

        // Values are read straight from configuration: featureKeys[19] and featureKeyInts 1 and 2
        // become the tracker settings.
        boolean enabled = this.config.featureKeys[19];
        int sampleInterval = this.config.featureKeyInts[1];
        int delayNoCall = this.config.featureKeyInts[2];

        final LctConfig lctConfig = new LctConfig(enabled, sampleInterval, delayNoCall);
        this.locationTracker.applyConfig(lctConfig);
    }

    private void configureMessageManager() {
        if (this.messageManager == null || this.config == null) {
            return;
        }

        // MessageManagerV2 takes msgmanager.php in place of list.php in listUrl; older managers
        // take messaging.php in place of handset.php in serverUrl, each only when the marker is
        // found after index 0.
        if (this.messageManager instanceof MessageManagerV2) {
            int index;
            if (this.config.listUrl != null && (index = this.config.listUrl.indexOf("list.php")) > 0)
                this.messageManager.setUrl(this.config.listUrl.substring(0, index) + "msgmanager.php");
        } else {
            int index;
            if (this.config.serverUrl != null && (index = this.config.serverUrl.indexOf("handset.php")) > 0)
                this.messageManager.setUrl(this.config.serverUrl.substring(0, index) + "messaging.php");
        }

        // Active follows the server's messaging feature report, not the configuration key.
        this.messageManager.setActive(this.messagingFeature);

        // Only a change of featureKeys[7] has an effect; turning it on queues a message list fetch
        // for the next entry to state 4.
        if (this.config.featureKeys[7] != this.messagingEnabled) {
            if (this.config.featureKeys[7]) {
                this.messagingEnabled = true;
                this.messageListPending = true;
            } else /* turned off messaging */ {
                this.messagingEnabled = false;
                // If we turn off messaging there should be no pending list update
                this.messageListPending = false;
            }
        }

        this.messageManager.setNotificationsEnabled(this.messagingEnabled);
        this.messageManager.setStatusListEnabled(
                this.config.featureKeys[15]);
    }

    /**
     * Returns the core to its stopped state; it is run by StopTask, fatal config and version
     * errors, and a STOPPED report in state 14.
     */
    private void resetState() {
        this.messagingFeature = false;
        this.messagingEnabled = false;
        this.messageListPending = false;
        this.locationFeature = false;

        this.locationManager = null;
        this.listManager = null;

        this.contactDndPending = false;
        this.groupDndPending = false;
        this.firstDndUpdate = true;
        this.configErrorCount = 0;

        this.config = null;
        this.serviceStates = null;
        this.contactList = null;
        this.contactPresence = null;
        this.contactListVersion = -1;

        this.groupList = null;
        this.groupPresence = null;
        this.groupListVersion = -1;

        this.groupMemberListId = -1;
        this.groupMemberListVersion = -1;
        this.groupMemberRefetch = false;
        this.groupMemberList = null;
        this.groupMemberPresence = null;

        // The tracker is kept but disabled with an all-off config rather than dropped.
        if (null != this.locationTracker) {
            this.locationTracker.applyConfig(new LctConfig(false, 0, 0));
        }

        // Transactions are paused before the queue is pruned so none start while category 2
        // entries are being kept.
        this.transactions.pauseProcessing();

        int[] categories = {2};
        // All queued transactions except category 2 are removed; a true result means some remain,
        // and then the message manager is kept so those can finish.
        if (!this.transactions.removeExcept(categories)) {
            // If no transactions are pending allow message manager to be gc'd
            this.messageManager = null;
        } else {
            Debug.debug0(2, "CM: keep mm around since there are transactions pending");
        }

        this.listCache.stop();
        this.callManager.reset();
        this.listProcessor.stop();
        this.presenceManager.stop();
        this.registerProc.onSessionDown();
        if (this.voicePrivacy != null) {
            this.voicePrivacy.reset();
        }
        // The state change to 0 is made while running is still true so setState accepts and
        // reports it; running is cleared only at the end.
        this.setState(0);
        this.eventQueue.coalesceEvents(true);
        // Back to the default, so a later start uses the list cache DnD path until the server
        // reports a newer syncer version.
        this.listSyncerVersion = 3;
        this.running = false;
    }

    private void onLowerLayerUp() {
        Debug.debug3(8, "CM: LowerLayerUp: ",
                SessionState.getName(this.sessionState), ": ",
                SessionState.getName(this.savedSessionState));
        // If still marked offline, the saved pre-offline state is proposed again; setState's
        // offline rules then let it through because the link is up.
        if (this.sessionState == 11 ||
                this.sessionState == 12 ||
                this.sessionState == 13) {
            this.setState(this.savedSessionState);
        }

        // Session state is restored before registration, both protocol processors and the call
        // manager hear about the link, and the observer is told last.
        this.registerProc.onConnectionDown();
        this.stpI.lowerLayerUp();
        this.stpC.lowerLayerUp();
        this.callManager.onLowerLayerUp();
        this.observer.lowerLayerUp();
    }

    private void onLowerLayerDown(int reason) {
        Debug.debug5(8, "CM: LowerLayerDown: ",
                SessionState.getName(this.sessionState), ": ",
                SessionState.getName(this.savedSessionState), ": ",
                Integer.toString(reason));

        // The state is saved only when not already offline, so a second drop does not overwrite it
        // with an offline state.
        if (this.sessionState != 11 &&
                this.sessionState != 12 &&
                this.sessionState != 13) {
            this.savedSessionState = this.sessionState;
        }

        this.registerProc.lowerLayerDown(reason);
        this.stpI.lowerLayerDown(reason);
        this.stpC.lowerLayerDown(reason);
        this.callManager.onLowerLayerDown();

        // Reason 1 leads to state 12, reason 2 to 13, and any other reason to 11; setState treats
        // all three alike except for the call capacity check in state 12.
        if (reason == 1) {
            Debug.debug0(2, "CM: Going offline for voicecall");
            this.setState(12);
        } else if (reason == 2) {
            Debug.debug0(2, "CM: Going offline, radio turned off");
            this.setState(13);
        } else {
            Debug.debug0(2, "CM: Going offline");
            this.setState(11);
        }
    }

    private void onIdleNetworkFailure(boolean isConnectionLost) {
        Debug.debug5(2, "CM: idleNetworkFailure: ss="
                , SessionState.getName(this.sessionState)
                , ", cms=", CallManagerState.getName(this.callState), ": ", String.valueOf(isConnectionLost));
        // The only effect is to re-arm the first DnD update, so the next entry to state 4 resends
        // DnD state.
        this.firstDndUpdate = true;
    }

    /**
     * Applies group member presence only when the loaded member list matches both the requested
     * group id and the presence version; it returns true only then, and the caller clears the
     * request state.
     */
    private boolean checkGroupMemberPresence() {
        if (this.groupMemberList == null) {
            Debug.debug0(8, "CM: otherList is null");
        } else if (this.groupMemberList.id != this.groupMemberListId) {
            Debug.debug3(2, "CM: Drop groupMemberPresence " +
                    "because list id mistmatch: ", this.groupMemberList.id,
                    " != ", this.groupMemberListId);
            this.groupMemberPresence = null;
        } else if (this.groupMemberList.version > this.groupMemberListVersion) {
            Debug.debug4(2, "CM: Drop groupMemberPresence because ",
                    this.groupMemberList.version, " > ", this.groupMemberListVersion,
                    ". Will re-fetch");
            this.groupMemberPresence = null;
            int groupIndex;
            // Group presence indexes are offset by 3 from the group list index
            if ((groupIndex = this.groupList.getIndexOfEntry(this.groupMemberListId)) >= 0 &&
                    this.presenceManager.getState() == PresenceManager.ConnectionState.IDLE) {
                this.presenceManager.getGroupPresence(
                        this.groupList.version, groupIndex + 3);
            }
        } else if (this.groupMemberList.version < this.groupMemberListVersion) {
            Debug.debug3(2, "CM: Need to re-fetch group member list " +
                    "because ", this.groupMemberList.version, " < ", this.groupMemberListVersion);
        } else if (this.groupMemberPresence != null) {
            // Entries are matched to presence by position; positions without an entry are logged
            // and skipped.
            for (int i = 0; i < this.groupMemberPresence.length; ++i) {
                GroupMemberList.Entry entry;
                if ((entry = this.groupMemberList.getEntry(i)) == null) {
                    Debug.debug1(2, "CM: OtherList presence " +
                            "mismatch at index ", Integer.toString(i));
                } else {
                    entry.presence = this.groupMemberPresence[i];
                    Debug.debug5(32, "CM: GroupMemberPresence: ", i, ": ",
                            entry.username, "=", Presence.getName(entry.presence));
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Returns true only when the loaded contact list has exactly the announced version and
     * presence is held; a newer list drops the presence, an older list keeps it until the matching
     * list arrives.
     */
    private boolean applyContactPresence() {
        if (this.contactList == null) {
            Debug.debug0(2, "CM: Contact List null");
        } else if (this.contactList.version > this.contactListVersion) {
            Debug.debug3(2, "CM: Drop contactPresence because ",
                    this.contactList.version, " > ", this.contactListVersion);
            this.contactPresence = null;
        } else if (this.contactList.version < this.contactListVersion) {
            Debug.debug3(2, "CM: Need to fetch new contact list " +
                    "because ", this.contactList.version, " < ", this.contactListVersion);
        } else if (this.contactPresence != null) {
            // The loop runs over the presence array, so a shorter list leaves the extra values
            // unused.
            for (int i = 0; i < this.contactPresence.length; ++i) {
                ContactList.Entry entry;
                if ((entry = this.contactList.getEntry(i)) == null) {
                    Debug.debug1(2, "CM: ContactList presence " +
                            "mismatch at index ", Integer.toString(i));
                } else {
                    entry.presence = this.contactPresence[i];
                    Debug.debug5(32, "CM: ContactPresence: ", i,
                            ": ", entry.username, "=", Presence.getName(entry.presence));
                }
            }

            return true;
        }
        return false;
    }

    /**
     * Same version rule as applyContactPresence, applied to the group list and its presence array.
     */
    private boolean applyGroupPresence() {
        if (this.groupList == null) {
            Debug.debug0(2, "CM: Group List null");
        } else if (this.groupList.version > this.groupListVersion) {
            Debug.debug3(2, "CM: Drop groupPresence because ",
                    this.groupList.version, " > ", this.groupListVersion);
            this.groupPresence = null;
        } else if (this.groupList.version < this.groupListVersion) {
            Debug.debug3(2, "CM: Need to fetch new group list " +
                    "because ", this.groupList.version, " < ", this.groupListVersion);
        } else if (this.groupPresence != null) {
            // Only the shorter of the two lengths is used; for example 5 entries with 3 presence
            // values updates 3 entries, and 3 entries with 5 values also updates 3.
            int length = this.groupList.entries.length;
            if (this.groupPresence.length != length) {
                Debug.debug3(2, "CM: mismatch between group list " +
                                "entries array and group presence array, ",
                        length, "!=", this.groupPresence.length);
                if (length > this.groupPresence.length) {
                    length = this.groupPresence.length;
                }
            }

            for (int i = 0; i < length; ++i) {
                GroupList.Entry entry;
                if ((entry = (GroupList.Entry) this.groupList.entries[i]) == null) {
                    Debug.debug1(2, "CM: GroupList.Entry null at " +
                            "presence index ", i);
                } else {
                    entry.presence = this.groupPresence[i];
                    Debug.debug5(32, "CM: GroupPresence: ", i, ": ",
                            entry.name, "=", Presence.getName(entry.presence));
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Returns null with no contact list; otherwise one flag per entry in iterator order, true only
     * for non-null blocked entries.
     */
    private boolean[] contactDndFlags() {
        if (this.contactList != null) {
            boolean[] flags = new boolean[this.contactList.getEntryCount()];
            ContactList.Entry entry;
            ContactList.ContactListIterator it = this.contactList.iterator();

            for (int listId = 0; it.hasNext(); ++listId) {
                entry = it.next();
                flags[listId] = entry != null && entry.isBlocked();

                if (flags[listId]) {
                    Debug.debug3(32, "CM: DnD is on for contact ",
                            (entry != null ? entry.username : "(null)"), " at index ", listId);
                }
            }
            return flags;
        }
        return null;
    }

    private boolean[] groupDndFlags() {
        if (this.groupList != null) {
            // Finds the last non-null entry so trailing empty slots are left out; for example [A,
            // null, B, null] gives 3 flags with the middle one false, and an all-null list gives a
            // zero-length array.
            int numEntries = -1;
            for (int i = 0; i < this.groupList.entries.length; ++i) {
                if (this.groupList.entries[i] != null) {
                    numEntries = i;
                }
            }

            boolean[] flags = new boolean[numEntries + 1];
            GroupList.Entry entry;

            for (int i = 0; i <= numEntries; ++i) {
                if ((entry = (GroupList.Entry) this.groupList.entries[i]) == null) {
                    Debug.debug1(2, "CM: GroupList.Entry null at " +
                            "groupDnd index ", i);
                    flags[i] = false;
                } else {
                    flags[i] = entry.isBlocked();
                    if (flags[i]) {
                        Debug.debug3(32, "CM: DnD is on for group ",
                                entry.name, " at index ", i);
                    }
                }
            }

            return flags;
        }
        return null;
    }

    /**
     * Reacts to call-manager state changes; changes are ignored while not running, and repeats are
     * ignored.
     */
    private void callStateChange(int state) {
        PresenceManager.ConnectionState psmState;
        boolean isLinkUp;

        Debug.debug5(4, "CM: CallStateChange: ",
                CallManagerState.getName(this.callState), "->",
                CallManagerState.getName(state), ", deviceStopping: ", String.valueOf(this.deviceStopping));

        if (!this.running) {
            Debug.debug0(1, "CM: Core not running. Cannot change states.");
            return;
        }

        if (state == this.callState) {
            Debug.debug0(2, "CM: setCallState: newState == state");
            return;
        }

        psmState = this.presenceManager.getState();
        isLinkUp =  this.network.isLowerLayerUp(false);

        // States 0 and 2 clear the registration flag, and state 1 sets it.
        if (state == 2) {
            this.registerProc.setRegistrationFlag(false);
        } else if (state == 0) {
            // Returning to state 0 with the link up in session states 4 to 8 flushes buffered
            // location reports.
            if (isLinkUp && (this.sessionState >= 4 &&
                    this.sessionState < 9)) {
                if (this.locationTracker != null) {
                    this.locationTracker.flush();
                }
            }
            this.registerProc.setRegistrationFlag(false);
        } else if (state == 1) {
            // Entering call state 1 cancels any running presence query; a group query also drops
            // all group member tracking so a late result is not applied.
            if (psmState == PresenceManager.ConnectionState.PRESENCE) {
                this.presenceManager.cancelPresence();
            } else if (psmState == PresenceManager.ConnectionState.GROUP_PRESENCE) {
                this.groupMemberListId = -1;
                this.groupMemberListVersion = -1;
                this.groupMemberRefetch = false;
                this.groupMemberPresence = null;
                this.groupMemberList = null;
                this.presenceManager.cancelGroupPresence();
            }
            this.registerProc.setRegistrationFlag(true);
        }

        // Recorded last, so every check above compares against the previous call state.
        this.callState = state;
    }

    private void configureFeatures() {
        Debug.debug0(8, "CM: configFeatures");

        // QoS settings are skipped for the platform id equal to this constant.
        if (this.platformInfo.platformId != 2147483646) {
            // QoSInfo can be null. Be sure to check before using fields.
            if (this.config.qosInfo != null) {
                // Only values from 1 to 255 are applied; 0 or anything larger leaves the
                // connection and call defaults untouched.
                if (this.config.qosInfo.signalingToS > 0 &&
                        this.config.qosInfo.signalingToS < 256) {
                    Debug.debug1(8, "CM: set signalingToS=", this.config.qosInfo.signalingToS);
                    this.primaryConn.setTos(this.config.qosInfo.signalingToS);
                    this.secondaryConn.setTos(this.config.qosInfo.signalingToS);
                }
                if (this.config.qosInfo.voiceToS > 0 &&
                        this.config.qosInfo.voiceToS < 256) {
                    Debug.debug1(8, "CM: set voiceToS=", this.config.qosInfo.voiceToS);
                    this.callManager.setDefaultMode(this.config.qosInfo.voiceToS);
                }
            }
        }

        this.callManager.setUserIdentity(this.config.userId,
                this.config.username, this.config.firstname, this.config.lastname);

        this.transactions.setUsername(this.config.username);

        // Build URLs
        int index;
        // When serverUrl contains handset.php after index 0, the debug upload URL replaces it with
        // debugUpload.php on the same path.
        if (this.config.serverUrl != null && (index = this.config.serverUrl.indexOf("handset.php")) > 0) {
            this.emailUploader.setUrl(this.config.serverUrl.substring(0, index) + "debugUpload.php");

            // A listUrl of HACK is derived from the server URL
            if (this.config.listUrl.equalsIgnoreCase("HACK")) {
                // The first five characters of serverUrl are dropped and replaced with http, and
                // everything before handset.php is kept, so list.php sits beside handset.php.
                this.config.listUrl = "http" + this.config.serverUrl.substring(5, index) + "list.php";
            }
        }

        // The device token is only set when provision info is held; otherwise the processor keeps
        // any token set earlier.
        if (this.provisionInfo != null) {
            this.transactions.setDeviceToken(this.provisionInfo.deviceToken);
        }

        Debug.debug1(32, "CM: list url: ", this.config.listUrl);
        // The list cache is configured only with a real list URL; an empty or still-HACK value,
        // for example when serverUrl lacks handset.php, leaves the cache unconfigured.
        if (this.config.listUrl.length() != 0 && !this.config.listUrl.equalsIgnoreCase("HACK")) {
            this.listCache.configure(this.config.listUrl, this.config.username);
        } else {
            Debug.debug1(2, "CM: list url still HACK or empty. Don't set. listUrl=",
                    this.config.listUrl);
        }

        // The location tracker comes last because it needs the location manager configured first.
        this.configureListManager();
        this.configureLocationManager();
        this.configureMessageManager();
        this.configureLocationTracker();

        // Only enable voice recording if config allows
        this.callManager.setRecorder(
                this.config.featureKeyInts[6] > 0
            ? this.voiceRecorder
            : null);
    }

    /**
     * Loads the certificate bundle and then the server certificate into voice privacy, stopping at
     * the first non-zero status; with no voice privacy component it returns true.
     */
    private boolean validateCertificates() {
        int rstat = 0;

        if (this.voicePrivacy != null) {
            if (this.config.certBundle != null) {
                rstat = this.voicePrivacy.setIntermediatePublicKeyCertificate(this.config.certBundle);
            }
            if (rstat == 0 && this.config.certificate != null) {
                rstat = this.voicePrivacy.setServerPublicKeyCertificate(this.config.certificate);
            }
        }

        if (rstat != 0) {
            int reason;
            // Statuses 3 to 9 and 14 map to 55, 10 to 54, 11 to 53, and any other non-zero status
            // to 56; the raw status goes into the description.
            switch (rstat) {
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 14:
                    reason = 55;
                    break;
                case 10:
                    reason = 54;
                    break;
                case 11:
                    reason = 53;
                    break;
                default:
                    reason = 56;
                    break;
            }

            this.observer.error(reason, "vplib error=" + rstat);
            return false;
        }

        return true;
    }

    final class EventQueueListener implements EventQueue.EventQueueListener {
        @Override
        public void onError(int error, String desc) {
            // Queue error 1 is reported as 23 with the raw description; any other code becomes 18
            // with the code added to the text.
            if (error == 1) {
                observer.error(23, desc);
            } else {
                observer.error(18, "EQ(" + error + "): " + desc);
            }
        }

        @Override
        public void onSlowEvent(long took) {
            // Reported as error 47 with the duration in milliseconds, without stopping processing.
            observer.error(47, "Processing took " + took + "ms");
        }
    }

    final class NetworkListener implements Network.Listener {
        @Override
        public void lowerLayerUp() {
            eventQueue.enqueue(new LowerLayerUpTask());
        }

        @Override
        public void lowerLayerDown(int reason) {
            eventQueue.enqueue(new LowerLayerDownTask(reason));
        }

        @Override
        public void networkChanged() {
            eventQueue.enqueue(new NetworkChangedTask());
        }

        @Override
        public void addressForHostname(Network.TcpSocket socket, String host, int port, byte[] resolvedAddress) {
            eventQueue.enqueue(new AddressResolvedTask(socket, host, port, resolvedAddress));
        }
    }

    public final class StartTask extends EventQueue.Event {
        private Configuration.ProvisionInfo provisionInfo = null;
        private Configuration config = null;
        private PlatformInfo platformInfo = null;
        private ServiceStates serviceStates = null;

        StartTask(Configuration config, PlatformInfo platformInfo, ServiceStates serviceStates,
                  Configuration.ProvisionInfo provisionInfo) {
            this.provisionInfo = provisionInfo;
            this.config = config;
            this.platformInfo = platformInfo;
            this.serviceStates = serviceStates;
        }

        @Override
        public void process() {
            GroupList.Entry entry;

            // Every start path rejects a second start with error 11 while running.
            if (CoreMain.this.running) {
                Debug.debug0(8, "CM: Core already running");
                observer.error(11, "Core already running");
                return;
            }

            CoreMain.this.deviceStopping = false;
            observer.setThreadPriority();
            // These checks mirror onValidConfig; a user id is required only from protocol version
            // 12, and each failure is reported as error 11 without changing state.
            if (packetCodec.getProtocolVersion() >= 12 && this.config.userId <= 0) {
                observer.error(11, "Bad configuration");
            } else if (this.config.username == null) {
                observer.error(11, "Bad configuration");
            } else if (this.config.userToken < 0) {
                observer.error(11, "Bad configuration");
            } else if (this.config.serverName == null || this.config.serverPort <= 0
                    || this.config.serverUrl == null) {
                observer.error(11, "Bad configuration");
            } else if (this.config.globalToken < 0) {
                observer.error(11, "Bad configuration");
            } else {
                // Fields are copied into the core only after validation, so a rejected config
                // leaves the previous values in place.
                CoreMain.this.provisionInfo = this.provisionInfo;
                CoreMain.this.config = this.config;
                CoreMain.this.platformInfo = this.platformInfo;
                CoreMain.this.serviceStates = this.serviceStates;
                CoreMain.this.configErrorCount = 0;
                Helpers.setSystemEncoding(CoreMain.this.config.encoding);

                // A certificate failure leaves config stored but running false; the observer
                // already got the error from validateCertificates.
                if (!validateCertificates()) {
                    return;
                }

                Debug.debug0(8, "CM: attempt normal start");
                // The auto-call tester is given the id of the group named act@ plus the username,
                // but only if a group list is already held.
                if (CoreMain.this.groupList != null && (entry =
                        CoreMain.this.groupList.getEntry(
                                "act@" + this.config.username))
                        != null) {
                    CoreMain.this.callManager.getActManager().getConfig().setGroupId(entry.id);
                }

                CoreMain.this.listCache.start();
                CoreMain.this.configureFeatures();

                // A down link is not fatal; the offline state is entered later through the network
                // callbacks.
                if (!CoreMain.this.network.isLowerLayerUp(true)) {
                    Debug.debug0(2, "CM: Network down. Start anyway");
                }

                stpI.start(primaryConn, secondaryConn);
                stpC.start(primaryConn, secondaryConn);

                // Components start in this order and the first failure is reported as error 11,
                // leaving running false and later components unstarted.
                if (!CoreMain.this.listProcessor.start()) {
                    observer.error(11, "Failed to start ListProc");
                } else if (!CoreMain.this.callManager.allCallsIdle()) {
                    observer.error(11, "Failed to start CallManager");
                } else if (!CoreMain.this.presenceManager.start()) {
                    observer.error(11, "Failed to start IdleProc");
                } else if (!CoreMain.this.registerProc.start(CoreMain.this.config,
                        this.platformInfo, this.serviceStates)) {
                    observer.error(11, "Failed to start RegisterProc");
                } else {
                    // Running must be true before setState, which ignores changes otherwise; state
                    // 1 is proposed only when the core is still in 0.
                    CoreMain.this.running = true;
                    if (CoreMain.this.sessionState == 0) {
                        CoreMain.this.setState(1);
                    }
                }
            }
        }
    }

    final class StartWithProvisionTask extends EventQueue.Event {
        private Configuration.ProvisionInfo provisionInfo = null;
        private PlatformInfo platformInfo = null;
        private ServiceStates serviceStates = null;

        StartWithProvisionTask(Configuration.ProvisionInfo provisionInfo,
                               PlatformInfo platformInfo,
                               ServiceStates serviceStates) {
            this.provisionInfo = provisionInfo;
            this.platformInfo = platformInfo;
            this.serviceStates = serviceStates;
        }

        @Override
        public void process() {
            if (CoreMain.this.running) {
                Debug.debug0(8, "CM: Core already running");
                observer.error(11, "Core already running");
                return;
            }

            CoreMain.this.deviceStopping = false;
            observer.setThreadPriority();

            // Only a configUrl is required; the core starts with an empty Configuration that the
            // config fetched later replaces.
            if (this.provisionInfo.configUrl != null) {
                CoreMain.this.provisionInfo = this.provisionInfo;
                CoreMain.this.config = new Configuration();
                CoreMain.this.platformInfo = this.platformInfo;
                CoreMain.this.serviceStates = this.serviceStates;
                CoreMain.this.configErrorCount = 0;

                Helpers.setSystemEncoding(CoreMain.this.config.encoding);

                Debug.debug0(8, "CM: attempt start with provision config");
                CoreMain.this.listCache.start();
                CoreMain.this.configureFeatures();

                // With the link down the core is marked running in state 11 without starting the
                // processors or sending the device token.
                if (!CoreMain.this.network.isLowerLayerUp(true)) {
                    Debug.debug0(2, "CM: Network down. Waiting to start");
                    CoreMain.this.running = true;
                    CoreMain.this.setState(11);
                } else {
                    stpI.start(primaryConn, secondaryConn);
                    stpC.start(primaryConn, secondaryConn);

                    if (!CoreMain.this.listProcessor.start()) {
                        observer.error(11, "Failed to start ListProc");
                    } else if (!CoreMain.this.callManager.allCallsIdle()) {
                        observer.error(11, "Failed to start CallProc");
                    } else if (!CoreMain.this.presenceManager.start()) {
                        observer.error(11, "Failed to start IdleProc");
                    } else {
                        CoreMain.this.running = true;
                        // State 10 is set before the device token is sent, so config responses are
                        // met by the state 10 rules in setState and reportFailure.
                        CoreMain.this.setState(10);
                        CoreMain.this.configUpdater.sendDeviceToken(this.provisionInfo.configUrl,
                                this.provisionInfo.deviceToken);
                    }
                }
            } else {
                observer.error(11, "Bad configuration");
            }
        }
    }

    final class ProvisionActivateTask extends EventQueue.Event {
        private String url = null;
        private String domain = null;
        private String code = null;
        private PlatformInfo platformInfo = null;
        private ServiceStates serviceStates = null;

        ProvisionActivateTask(String url, String domain, String code, PlatformInfo platformInfo,
                              ServiceStates serviceStates) {
            this.url = url;
            this.domain = domain;
            this.code = code;
            this.platformInfo = platformInfo;
            this.serviceStates = serviceStates;
        }

        @Override
        public void process() {
            if (CoreMain.this.running) {
                Debug.debug0(8, "CM: Core already running");
                observer.error(11, "Core already running");
                return;
            }

            // Unlike the other start paths, activation needs the link up and fails with error 19
            // otherwise.
            if (!network.isLowerLayerUp(true)) {
                Debug.debug0(2, "CM: Core already running");
                observer.error(19, "Network down");
                return;
            }

            CoreMain.this.deviceStopping = false;
            observer.setThreadPriority();

            CoreMain.this.config = new Configuration();
            CoreMain.this.platformInfo = this.platformInfo;
            CoreMain.this.serviceStates = this.serviceStates;
            CoreMain.this.configErrorCount = 0;

            Helpers.setSystemEncoding(CoreMain.this.config.encoding);

            CoreMain.this.listCache.start();
            CoreMain.this.configureFeatures();

            stpI.start(primaryConn, secondaryConn);
            stpC.start(primaryConn, secondaryConn);

            if (!CoreMain.this.listProcessor.start()) {
                observer.error(11, "Failed to start ListProc");
            } else if (!CoreMain.this.callManager.allCallsIdle()) {
                observer.error(11, "Failed to start CallProc");
            } else if (!CoreMain.this.presenceManager.start()) {
                observer.error(11, "Failed to start IdleProc");
            } else {
                Debug.debug0(8, "CM: Do consumer provisioning");
                // The code must be non-empty since its first character is read; a leading 0 or a
                // case-insensitive 1lp prefix selects a fixed host on domain, falling back to a
                // default domain, and otherwise url or a fixed default is used.
                if ('0' == this.code.charAt(0)) {
                    if (null == this.domain) {
                        domain = "service.example";
                    }
                    url = "https://provisiontest."
                            + domain
                            + "/provision/handset.php";
                } else if (this.code.toLowerCase().startsWith("1lp")) {
                    if (null == this.domain) {
                        domain = "service.example";
                    }
                    url = "https://localprovision."
                            + domain
                            + "/provision/handset.php";
                } else if (null == this.url) {
                    url = "https://provision.service.example/provision/handset.php";
                }

                // Debug uploads go to the provisioning URL until a full config sets the
                // debugUpload.php URL.
                emailUploader.setUrl(this.url);
                CoreMain.this.running = true;
                CoreMain.this.setState(10);
                // The response arrives through ConfigUpdateListener, and a failure there while in
                // state 10 resets the core.
                configUpdater.requestConsumerConfig(this.url, this.code);
            }
        }
    }

    final class StopTask extends EventQueue.Event {

        private boolean deregister;

        StopTask(boolean deregister)  {
            this.deregister = deregister;
        }

        @Override
        public void process() {
            // Marks the stop before deregistering; when deregister is true and onRegistered
            // returns true, this task does not reset and deviceStopping stays set.
            CoreMain.this.deviceStopping = true;
            if (!this.deregister || !CoreMain.this.registerProc.onRegistered()) {
                resetState();
            }
        }
    }

    final class LowerLayerUpTask extends EventQueue.Event {
        @Override
        public void process() {
            onLowerLayerUp();
        }
    }

    final class LowerLayerDownTask extends EventQueue.Event {
        private int reason;

        LowerLayerDownTask(int reason) {
            this.reason = reason;
        }

        @Override
        public void process() {
            onLowerLayerDown(this.reason);
        }
    }

    final class NetworkChangedTask extends EventQueue.Event {
        @Override
        public void process() {
            registerProc.onNetworkReady();
        }
    }

    final class AddressResolvedTask extends EventQueue.Event {
        private Network.TcpSocket socket;
        private String host;
        private int port;
        private byte[] address;

        AddressResolvedTask(Network.TcpSocket socket, String host, int port, byte[] resolvedAddress) {
            this.socket = socket;
            this.host = host;
            this.port = port;
            this.address = resolvedAddress;
        }

        @Override
        public void process() {
            // Resolution results are handed back to registerProc on the event thread along with
            // the socket that asked.
            registerProc.onAddressResolved(this.socket, this.host, this.port, this.address);
        }
    }

    final class GrantCodeTask extends EventQueue.Event {
        private String code;

        GrantCodeTask(String code) {
            this.code = code;
        }

        @Override
        public void process() {
            // An access URL is required because the grant code is exchanged there; without one
            // error 18 is reported and state is unchanged.
            if (config == null || config.oauthConfig == null || config.oauthConfig.accessUrl == null || config.oauthConfig.accessUrl.length() == 0) {
                observer.error(18, "No or bad oauth config");
                return;
            }

            // State 10 first, so the reply is handled under the state 10 rules.
            CoreMain.this.setState(10);
            configUpdater.requestOauthToken(config.oauthConfig.accessUrl, this.code, platformInfo.clientId);
        }
    }

    final class AccessTokenTask extends EventQueue.Event {
        private String token;

        AccessTokenTask(String token) {
            this.token = token;
        }

        @Override
        public void process() {
            // The access token is sent with the device token, so provision info with a token is
            // required along with the oauth config URL.
            if (config == null || config.oauthConfig == null || config.oauthConfig.configUrl == null
                    || provisionInfo == null || provisionInfo.deviceToken == null) {
                observer.error(18, "No or bad oauth config");
            } else {
                CoreMain.this.setState(10);
                configUpdater.sendAccessToken(config.oauthConfig.configUrl, provisionInfo.deviceToken, this.token);
            }
        }
    }

    final class UpdateServiceStatesTask extends EventQueue.Event {
        @Override
        public void process() {
            if (CoreMain.this.running && CoreMain.this.config != null) {
                // Only acts while running with config; a false result from registerProc becomes
                // error 12.
                if (!registerProc.onReady()) {
                    observer.error(12, null);
                }
            } else {
                Debug.debug0(2, "CM: Cannot updateServiceStates when not running or with no config");
            }
        }
    }

    final class ForceRegisterTask extends EventQueue.Event {
        @Override
        public void process() {
            if (CoreMain.this.running && CoreMain.this.config != null) {
                // In offline states 11 to 13 the request is ignored rather than queued.
                if (CoreMain.this.sessionState == 11 ||
                        CoreMain.this.sessionState == 12 ||
                        CoreMain.this.sessionState == 13) {
                    Debug.debug0(2, "CM: Offline in ForceRegister. Waiting");
                } else {
                    registerProc.onDeregistered();
                }
            } else {
                Debug.debug0(2, "CM: Cannot re-register when not running or with no config");
            }
        }
    }

    final class SetEntryDndTask extends EventQueue.Event {
        private DndState[] states;

        SetEntryDndTask(DndState[] states) {
            this.states = states;
        }

        @Override
        public void process() {
            // Reads config without a null check, so config must be set; featureKeys[18] gates
            // every DnD change.
            if (!CoreMain.this.config.featureKeys[18]) {
                observer.error(33, "setEntryDnd");
                return;
            }

            if (this.states == null) {
                observer.error(29, "Entries were null");
            } else {
                DndState[] entries = this.states;
                int count = entries.length;

                // All entries are checked before any is applied, so one unsupported entry type
                // rejects the whole batch with error 33.
                for (int i = 0; i < count; ++i) {
                    DndState state = entries[i];
                    if (!(state.entry instanceof ContactList.Entry)
                            && !(state.entry instanceof GroupList.Entry)) {
                        observer.error(33, "Cannot set DnD on entry type "
                                + state.getClass().toString());
                        return;
                    }
                }

                // Before syncer version 4 each entry is written to the list cache and its list
                // marked pending; a failure stops the loop with error 29, leaving earlier entries
                // applied.
                if (listSyncerVersion < 4) {
                    entries = this.states;
                    count = entries.length;

                    for (int i = 0; i < count; ++i) {
                        DndState state = entries[i];
                        if (state.entry instanceof ContactList.Entry) {
                            if (!listCache.setContactDnd(state)) {
                                observer.error(29, null);
                                return;
                            }

                            CoreMain.this.contactDndPending = true;
                        } else {
                            if (!listCache.setGroupDnd(state)) {
                                observer.error(29, null);
                                return;
                            }

                            CoreMain.this.groupDndPending = true;
                        }
                    }

                    // The report is sent only while the list processor is IDLE; otherwise the
                    // pending flags wait for a later report.
                    if (listProcessor.getState() == ListProcessor.ListProcState.IDLE) {
                        presenceManager.reportLocation();
                    }
                } else {
                    // From protocol version 12 every entry must carry a positive id, checked
                    // before the presence manager gets any of them.
                    if (packetCodec.getProtocolVersion() >= 12) {
                        entries = this.states;
                        count = entries.length;

                        for (int i = 0; i < count; ++i) {
                            DndState state = entries[i];
                            if (state.entry.id <= 0) {
                                observer.error(29, "User ID not set");
                                return;
                            }
                        }
                    }

                    if (!presenceManager.applyDndStates(this.states)) {
                        observer.error(29, null);
                    }
                }
            }
        }
    }

    final class ClearDndTask extends EventQueue.Event {
        @Override
        public void process() {
            listCache.clearAllDnd();
            Debug.debug1(32, "CM: ClearAllContactAndGroupDndEvent ", registerProc.getState());
            // When registration is in an active state, clearing is followed by a full session
            // restart through onReady; otherwise only the list cache is cleared.
            switch (registerProc.getState()) {
                case STARTING:
                case REGISTERING:
                case REGISTERED:
                case REREGISTERING:
                case REFRESHING:
                case RESUMING:
                    registerListener.onReady();
                    break;
                default:
                    break;
            }
        }
    }

    final class UpdatePresenceTask extends EventQueue.Event {
        @Override
        public void process() {
            // The link state is checked at event time, not when updatePresence was called.
            if (!network.isLowerLayerUp(false)) {
                observer.error(19, null);
            } else {
                if (!presenceManager.updatePresence()) {
                    observer.error(13, null);
                }

            }
        }
    }

    final class GroupMemberPresenceTask extends EventQueue.Event {
        private GroupList.Entry entry;

        GroupMemberPresenceTask(GroupList.Entry entry) {
            this.entry = entry;
        }

        @Override
        public void process() {
            int index;
            if (!network.isLowerLayerUp(false)) {
                observer.error(19, null);
            } else if (groupList == null) {
                observer.error(14, "Group list version mismatch");
            } else if ((index = groupList.getIndexOfEntry(entry.id)) < 0) {
                observer.error(14, "Could not find group in group list");
            } else {
                Debug.debug3(32, "CM: Load list for group name=", entry.getFullyQualifiedName(), ", GID=", Integer.toString(entry.id));
                // Member tracking is reset to this group before both requests go out; their
                // results meet in onListLoaded and onGroupPresence, and whichever makes
                // checkGroupMemberPresence succeed reports to the observer.
                groupMemberListId = this.entry.id;
                groupMemberRefetch = false;
                groupMemberList = null;

                if (!listCache.loadList(3, groupMemberListId)) {
                    observer.error(14, "Failed to load group list");
                } else if (!presenceManager.getGroupPresence(groupList.version, index + 3)) {
                    observer.error(14, "Failed to get group presence");
                }

            }
        }
    }

    final class EmailSupportTask extends EventQueue.Event {
        private String url;
        private byte[] data;

        EmailSupportTask(String url, byte[] data) {
            this.url = url;
            this.data = data;
        }

        @Override
        public void process() {
            // A non-null URL replaces the uploader's URL before this and later uploads.
            if (this.url != null) {
                emailUploader.setUrl(this.url);
            }

            emailUploader.upload(this.data);
        }
    }

    /**
     * Upload listener that ignores all events.
     */
    final class DebugUploadListenerStub implements EmailSupportUploader.UploadCallback {
    }

    /**
     * Serves config and debug upload transactions; errors still reach the observer as 18, but
     * processor state changes are not forwarded.
     */
    final class TransactionListenerNoop implements TransactionProcessor.ProcessorCallback {

        @Override
        public void onError(String error) {
            observer.error(18, error);
        }

        @Override
        public void onStateChanged(int state) {
        }

        @Override
        public String getPassword() {
            return observer.getPassword();
        }

        @Override
        public boolean isVoicePrivacyEnabled() {
            return packetCodec.isEncrypted();
        }
    }

    final class TransactionListener implements TransactionProcessor.ProcessorCallback {

        @Override
        public void onError(String error) {
            observer.error(18, error);
        }

        @Override
        public void onStateChanged(int state) {
            // The null check lets state reports arriving before registerObserver be dropped.
            if (CoreMain.this.observer != null) {
                CoreMain.this.observer.transactionProcessorStateChange(state);
            }
        }

        @Override
        public String getPassword() {
            return observer.getPassword();
        }

        @Override
        public boolean isVoicePrivacyEnabled() {
            return packetCodec.isEncrypted();
        }
    }

    final class LocationCallback implements LocationTracker.Listener {
        @Override
        public void setTracking(boolean tracking) {
            // Tracking on requests a fresh fix; tracking off requests a single fix only when
            // presence has not reported a location and no call is active.
            if (location != null) {
                if (tracking) {
                    location.updateCurrentLocation();
                    return;
                }
                if (!presenceManager.isLocationReported() && !callManager.hasActiveCalls()) {
                    location.getCurrentLocation(true);
                }
            }
        }
    }

    final class ListListener implements ListCache.ListCacheListener {
        @Override
        public void onListError(int errorCode, int listId, int status) {
            // Code 0 is only logged, 2 becomes observer error 5, 4 marks DnD pending for the list,
            // and 6 resends pending DnD once the group list is in; other codes are ignored.
            switch (errorCode) {
                case 0:
                    Debug.debug3(8, "CM: listcache.asyncStatusInd List DNE: ", listId, ":", status);
                    break;
                case 2:
                    observer.error(5, null);
                    break;
                case 4:
                    Debug.debug1(8, "CM: DndUpdateRequired for list ", listId);
                    // List id 0 marks contacts and 1 marks groups; other ids only lead to the
                    // report below.
                    if (listId == 0) {
                        contactDndPending = true;
                    } else if (listId == 1) {
                        groupDndPending = true;
                    }

                    // While the list processor is syncing, firstDndUpdate is re-armed so the next
                    // entry to state 4 queues the DnD update again.
                    if (listProcessor.getState() == ListProcessor.ListProcState.IDLE) {
                        presenceManager.reportLocation();
                    } else {
                        Debug.debug0(2, "CM: cannot update dnd while list syncing");
                        firstDndUpdate = true;
                    }
                    break;
                case 6:
                    if (listId == 1 && (contactDndPending || groupDndPending)) {
                        if (listProcessor.getState() == ListProcessor.ListProcState.IDLE) {
                            presenceManager.reportLocation();
                        } else {
                            Debug.debug0(2, "CM: cannot update dnd while list syncing");
                            firstDndUpdate = true;
                        }
                    }
                    break;
                default:
                    break;
            }

        }

        @Override
        public void onStateChanged(int state) {
            // List cache state 5 moves an idle session with no call into state 8; any other cache
            // state brings state 8 back to 4, and setState may still refuse 4 during a list sync.
            if (state == 5 && sessionState == 4
                    && CoreMain.this.callState == 0) {
                CoreMain.this.setState(8);
            } else {
                if (sessionState == 8) {
                    CoreMain.this.setState(4);
                }

            }
        }

        @Override
        public void onListLoaded(List list) {
            Debug.debug4(8, "CM: ListData: ", list.name, "(", list.type, ")");
            Debug.debug3(8, "CM: cdur=", contactDndPending, ", gdur=", groupDndPending);
            Debug.debug1(8, "CM: LC State=", listCache.getStateId());
            Debug.debug1(8, "CM: LP State=", listProcessor.getState());
            // Type 0 is the contact list, 1 the group list, and any other type is treated as a
            // group member list.
            if (list.type == 0) {
                CoreMain.this.contactList = (ContactList)list;
                CoreMain.this.applyContactPresence();
                // A contact-only DnD report is sent only when groups are not also pending, since
                // the group branch sends one report for both; list cache state 3 or a busy list
                // processor also hold it back.
                if (CoreMain.this.contactDndPending && !CoreMain.this.groupDndPending && CoreMain.this.listCache.getStateId() != 3 && CoreMain.this.listProcessor.getState() == ListProcessor.ListProcState.IDLE) {
                    Debug.debug0(8, "CM: contactDndUpdate");
                    CoreMain.this.presenceManager.reportLocation();
                }

                CoreMain.this.observer.listData(list);
            } else if (list.type == 1) {
                CoreMain.this.groupList = (GroupList)list;
                if (CoreMain.this.groupList.departmentList != null) {
                    Debug.debug0(32, "CM: Group List Departments");
                    CoreMain.this.groupList.departmentList.dump();
                }

                CoreMain.this.applyGroupPresence();
                // If the group whose members are being queried is no longer listed, the query is
                // cancelled and error 14 is reported.
                if (CoreMain.this.presenceManager.getState() == PresenceManager.ConnectionState.GROUP_PRESENCE && CoreMain.this.groupList.getEntryByGid(CoreMain.this.groupMemberListId) == null) {
                    CoreMain.this.presenceManager.cancelGroupPresence();
                    CoreMain.this.observer.error(14, "Group removed");
                }

                if ((CoreMain.this.contactDndPending || CoreMain.this.groupDndPending) && CoreMain.this.listCache.getStateId() != 3 && CoreMain.this.listProcessor.getState() == ListProcessor.ListProcState.IDLE) {
                    Debug.debug0(8, "CM: groupDndUpdate");
                    CoreMain.this.presenceManager.reportLocation();
                }

                CoreMain.this.observer.listData(list);
                // A refetch set by onGroupPresence runs once, after the newer group list has been
                // applied and passed to the observer.
                if (CoreMain.this.groupMemberRefetch) {
                    CoreMain.this.groupMemberRefetch = false;
                    if (CoreMain.this.groupMemberListId > 0) {
                        int index;
                        if ((index = CoreMain.this.groupList.getIndexOfEntry(CoreMain.this.groupMemberListId)) < 0) {
                            CoreMain.this.observer.error(14, "Could not find group in group list");
                            return;
                        }

                        Debug.debug1(8, "CM: Re-fetch group member presence for list GID=", CoreMain.this.groupMemberListId);
                        CoreMain.this.groupMemberList = null;
                        if (!CoreMain.this.listCache.loadList(3, CoreMain.this.groupMemberListId)) {
                            CoreMain.this.observer.error(14, "Failed to load group member list");
                            return;
                        }

                        if (!CoreMain.this.presenceManager.getGroupPresence(CoreMain.this.groupList.version, index + 3)) {
                            CoreMain.this.observer.error(14, "Failed to get group presence");
                            return;
                        }
                    }
                }
            } else {
                CoreMain.this.groupMemberList = (GroupMemberList)list;
                // A member list for a different group is stored but not reported; a matching one
                // is reported only when presence could be applied, and the list is then dropped.
                if (CoreMain.this.groupMemberList.id == CoreMain.this.groupMemberListId && CoreMain.this.checkGroupMemberPresence()) {
                    CoreMain.this.groupMemberListId = -1;
                    CoreMain.this.groupMemberListVersion = -1;
                    CoreMain.this.groupMemberRefetch = false;
                    CoreMain.this.groupMemberPresence = null;
                    CoreMain.this.observer.presenceUpdate(CoreMain.this.groupMemberList);
                    CoreMain.this.groupMemberList = null;
                }
            }

        }
    }

    final class ConfigUpdateListener implements ConfigUpdater.Listener {
        @Override
        public void reportFailure(int kind, String status) {
            // The state is captured before any change, so the state 10 branch reflects where the
            // request was started.
            int oldSessionState = CoreMain.this.sessionState;
            int reason = 52;
            // Kind 8 maps to 9, 5 to 10, 3 to 50, 7 to 51, and any other kind to 52.
            if (kind == 8) {
                reason = 9;
            } else if (kind == 5) {
                reason = 10;
            } else if (kind == 3) {
                reason = 50;
            } else if (kind == 7) {
                reason = 51;
            }

            Debug.debug5(8, "CM: ConfigUpdateError: ", kind, " -> ", reason, ": ", status);
            CoreMain.this.configErrorCount++;
            // Failure of a provisioning or oauth request, made in state 10, reports the error and
            // resets.
            if (oldSessionState == 10) {
                observer.error(reason, status);
                CoreMain.this.resetState();
            } else if (CoreMain.this.config != null && CoreMain.this.config.isValid(true)
                    && CoreMain.this.configErrorCount < 3) {
                registerListener.onReady();
            } else {
                CoreMain.this.setState(1);
                observer.error(reason, status);
                CoreMain.this.resetState();
            }
        }

        @Override
        public void reportError(int kind, String status) {
            int reason = 10;
            CoreMain.this.setState(1);
            // Kinds 0 to 8 map to 38 to 46, that is kind plus 38; other kinds keep 10. State 1 is
            // entered before reporting, and the core is always reset.
            switch (kind) {
                case 0:
                    reason = 38;
                    break;
                case 1:
                    reason = 39;
                    break;
                case 2:
                    reason = 40;
                    break;
                case 3:
                    reason = 41;
                    break;
                case 4:
                    reason = 42;
                    break;
                case 5:
                    reason = 43;
                    break;
                case 6:
                    reason = 44;
                    break;
                case 7:
                    reason = 45;
                    break;
                case 8:
                    reason = 46;
                    break;
                default:
                    break;
            }

            Debug.debug5(2, "CM: ConfigUpdateWsError: ", kind, " -> ", reason, ": ", status);
            CoreMain.this.configErrorCount++;
            observer.error(reason, status);
            CoreMain.this.resetState();
        }

        @Override
        public void onProvisionInfo(Configuration.ProvisionInfo info) {
            Debug.debug1(8, "CM: provisionConfigInd: ", info);
            CoreMain.this.provisionInfo = info;
            // The provision info is stored by the observer and then the device token is sent to
            // its configUrl, leading to a further config response.
            observer.storeProvisionConfiguration(info);
            configUpdater.sendDeviceToken(info.configUrl, info.deviceToken);
        }

        @Override
        public void onOauthConfig(Configuration config) {
            Debug.debug1(8, "CM: oauthConfigInd: ", config);
            CoreMain.this.config = config;
            Helpers.setSystemEncoding(CoreMain.this.config.encoding);
            // State 15 is the one state setState accepts while in 10; the error count is cleared
            // because config arrived.
            setState(15);
            CoreMain.this.configErrorCount = 0;
            // The response type is code when an access URL exists, matching GrantCodeTask, and
            // token otherwise, matching AccessTokenTask.
            observer.userAuthenticationRequired(config.oauthConfig.oauthUrl, (config.oauthConfig.accessUrl != null && config.oauthConfig.accessUrl.length() != 0) ? "code" : "token");
        }

        @Override
        public void onAccessToken(OauthAccessToken accessToken) {
            Debug.debug0(8, "CM: Got access token. Try to get config");
            CoreMain.this.setState(10);
            // Requires config with an oauth config and provision info holding a device token,
            // which this method does not check.
            CoreMain.this.configUpdater.sendAccessToken(CoreMain.this.config.oauthConfig.configUrl, CoreMain.this.provisionInfo.deviceToken, accessToken.access_token);
        }

        @Override
        public void onValidConfig(Configuration config) {
            Debug.debug1(8, "CM: userConfigInd: ", config);

            // validate config fields, if validation fails return error.
            if ((packetCodec.getProtocolVersion() >= 12 && config.userId <= 0)
                    || null == config.username
                    || config.userToken < 0
                    || null == config.serverName
                    || config.serverPort <= 0
                    || null == config.serverUrl
                    || config.globalToken < 0) {
                observer.error(10, "Bad config");
            } else {
                // When the list or server URL changed, queued transactions except category 2 are
                // removed so requests built for the old URLs do not run.
                if (CoreMain.this.config != null && ((CoreMain.this.config.listUrl != null && !CoreMain.this.config.listUrl.equals(config.listUrl)) || (CoreMain.this.config.serverUrl != null && !CoreMain.this.config.serverUrl.equals(config.serverUrl)))) {
                    Debug.debug0(2, "CM: URL change detected. Cleanup transaction processor queue");
                    CoreMain.this.transactions.removeExcept(new int[]{2});
                }

                // Ok to use the new config
                CoreMain.this.config = config;
                Helpers.setSystemEncoding(CoreMain.this.config.encoding);

                if (CoreMain.this.config.oauthConfig != null) {
                    Debug.debug0(8, "CM: This config has an oauthConfig");
                }

                // A config without a password takes it from the observer.
                if (CoreMain.this.config.password == null) {
                    Debug.debug0(8, "CM: password null in config. Get from upper layer");
                    CoreMain.this.config.password = observer.getPassword();
                }

                CoreMain.this.configErrorCount = 0;

                GroupList.Entry entry;
                // Features are configured before the config is stored and certificates checked, so
                // the new URLs and keys are in place when onReady restarts the session.
                configureFeatures();
                if (groupList != null &&
                        (entry = groupList.getEntry("act@" + CoreMain.this.config.username))
                                != null) {
                    callManager.getActManager().getConfig().setGroupId(entry.id);
                }

                observer.storeUserConfiguration(CoreMain.this.config);
                // Valid certificates restart the session with the new config; a failure resets the
                // core after validateCertificates has reported it.
                if (validateCertificates()) {
                    registerListener.onReady();
                } else {
                    CoreMain.this.resetState();
                }
            }
        }
    }

    final class PresenceStateListener implements PresenceManager.PresenceListener {
        @Override
        public void onFailure(int reason) {
            // Reason 1 marks a lost connection and 2 a failure without loss; both only re-arm
            // firstDndUpdate.
            switch (reason) {
                case 1:
                    CoreMain.this.onIdleNetworkFailure(true);
                    break;
                case 2:
                    CoreMain.this.onIdleNetworkFailure(false);
                    break;
                default:
                    break;
            }

        }

        @Override
        public void onStateChange(PresenceManager.ConnectionState state) {
            // Each presence state maps to one session state proposal: IDLE to 4, UPDATE to 7,
            // PRESENCE to 5, GROUP_PRESENCE to 6, and setState may still change it.
            if (state == PresenceManager.ConnectionState.IDLE) {
                CoreMain.this.setState(4);
            } else if (state == PresenceManager.ConnectionState.UPDATE) {
                CoreMain.this.setState(7);
            } else if (state == PresenceManager.ConnectionState.PRESENCE) {
                CoreMain.this.setState(5);
            } else if (state == PresenceManager.ConnectionState.GROUP_PRESENCE) {
                CoreMain.this.setState(6);
            }

        }

        @Override
        public void onGroupPresence(int index, int count, int[] presence, int groupListVersion, int groupMemberListVersion) {
            Debug.debug7(8, "CM: GroupMemberPresence: index=", index, ", count=", count, ", groupListVersion=", groupListVersion, ", groupMemberListVersion=", groupMemberListVersion);
            // Needs a loaded group list; a newer server version requests that list and flags a
            // member refetch, while an older one is reported as error 14.
            if (groupListVersion != CoreMain.this.groupList.version) {
                if (groupListVersion > CoreMain.this.groupList.version) {
                    Debug.debug3(8, "CM: groupPresenceInd group list version out of date. groupListVersion=", groupListVersion, ", groupList.version=", CoreMain.this.groupList.version);
                    CoreMain.this.listCache.requestList(1, 0, groupListVersion);
                    CoreMain.this.groupMemberRefetch = true;
                } else {
                    Debug.debug3(8, "CM: groupPresenceFailureInd groupListVersion=", groupListVersion, ", groupList.version=", CoreMain.this.groupList.version);
                    CoreMain.this.observer.error(14, "Group list changed");
                }
            } else {
                // Presence indexes are offset by 3 from group list indexes, for example 5 is list
                // entry 2.
                index -= 3;
                GroupList.Entry entry;
                if ((entry = CoreMain.this.groupList.getEntry(index)) == null) {
                    Debug.debug1(2, "CM: Could not find group at index ", index);
                    CoreMain.this.observer.error(14, "Group not found");
                } else if (entry.id != CoreMain.this.groupMemberListId) {
                    Debug.debug3(8, "CM: Got presence for different group than expected: ", entry.id, " != ", CoreMain.this.groupMemberListId);
                    CoreMain.this.observer.error(14, "Wrong group");
                } else {
                    // The member list version is recorded and the first count values copied, so
                    // presence must hold at least count values.
                    CoreMain.this.groupMemberListVersion = groupMemberListVersion;
                    CoreMain.this.groupMemberPresence = new int[count];
                    System.arraycopy(presence, 0, CoreMain.this.groupMemberPresence, 0, count);
                    // The member list of this version is requested, and presence is applied now if
                    // a matching list is already loaded.
                    CoreMain.this.listCache.requestList(3, entry.id, groupMemberListVersion);
                    if (CoreMain.this.checkGroupMemberPresence()) {
                        CoreMain.this.groupMemberListId = -1;
                        CoreMain.this.groupMemberListVersion = -1;
                        CoreMain.this.groupMemberRefetch = false;
                        CoreMain.this.groupMemberPresence = null;
                        CoreMain.this.observer.presenceUpdate(CoreMain.this.groupMemberList);
                        CoreMain.this.groupMemberList = null;
                    }
                }
            }
        }

        @Override
        public void onText(String url) {
            // State 9 is entered before the request; the device token is sent only when provision
            // info is held.
            CoreMain.this.setState(9);
            Debug.debug0(32, "CM: Do config update, url=" + url + ", username=" + CoreMain.this.config.username);
            CoreMain.this.configUpdater.requestConfigUpdate(url, CoreMain.this.config.username, CoreMain.this.provisionInfo != null?CoreMain.this.provisionInfo.deviceToken:null, true);
        }

        @Override
        public void onPresenceAck(int i1) {
            CoreMain.this.observer.softwareUpgradeAvailable(i1);
        }

        @Override
        public void onResetRequired() {
            CoreMain.this.registerListener.onReady();
        }

        @Override
        public void onContactAck(int i1, int i2) {
            // Ignored while no message manager exists.
            if (CoreMain.this.messageManager != null) {
                CoreMain.this.messageManager.notifyObserver(i1, i2);
            }
        }

        @Override
        public void onMemberUpdate(int count, int[] presence) {
            Debug.debug1(8, "CM: contactPresenceInd count=", Integer.toString(count));
            // Only the first count values are copied, so the array may be larger but not smaller
            // than count.
            CoreMain.this.contactPresence = new int[count];
            System.arraycopy(presence, 0, CoreMain.this.contactPresence, 0, count);
            if (CoreMain.this.applyContactPresence()) {
                CoreMain.this.observer.presenceUpdate(CoreMain.this.contactList);
            }
        }

        @Override
        public void onGroupListPresence(int count, int[] presence) {
            Debug.debug1(8, "CM: groupPresenceInd count=", Integer.toString(count));
            CoreMain.this.groupPresence = new int[count];
            // Values are mapped, not copied: 1 becomes 2 and everything else becomes 0.
            for (int i = 0; i < count; i++) {
                if (presence[i] == 1) {
                    CoreMain.this.groupPresence[i] = 2;
                } else {
                    CoreMain.this.groupPresence[i] = 0;
                }
            }
            if (CoreMain.this.applyGroupPresence()) {
                CoreMain.this.observer.presenceUpdate(CoreMain.this.groupList);
            }
        }

        @Override
        public boolean[] getLocationFlags() {
            boolean[] flags = null;
            Debug.debug1(8, "CM: getContactsDnd, deviceStopping=", CoreMain.this.deviceStopping);
            // Contact flags go out only when a contact update is pending, no stop or first update
            // is in progress, and the contact list is not flagged cached; the pending flag is
            // cleared even when null is returned.
            if (!CoreMain.this.deviceStopping && !CoreMain.this.firstDndUpdate && CoreMain.this.contactDndPending && !CoreMain.this.listCache.isListCached(0)) {
                CoreMain.this.contactDndPending = false;
                // From syncer version 4 flags are sent only while the list cache has contact DnD
                // on; otherwise null is returned.
                if (CoreMain.this.listSyncerVersion < 4 || CoreMain.this.listCache.isContactDndOn()) {
                    flags = CoreMain.this.contactDndFlags();
                }
                // When groups are not pending either, syncer version 4 or later clears the list
                // cache DnD lists once the group list is not flagged cached.
                if (!CoreMain.this.groupDndPending && CoreMain.this.listSyncerVersion >= 4 && !CoreMain.this.listCache.isListCached(1)) {
                    Debug.debug0(2, "CM: clear old style contact and group blocking lists");
                    CoreMain.this.listCache.clearAllDnd();
                }
            }
            return flags;
        }

        @Override
        public boolean[] getLocationValidity() {
            boolean[] flags = null;
            Debug.debug1(8, "CM: geGroupsDnd, deviceStopping=", CoreMain.this.deviceStopping);
            // Group counterpart of getLocationFlags, with contacts and groups swapped in each
            // check.
            if (!CoreMain.this.deviceStopping && !CoreMain.this.firstDndUpdate && CoreMain.this.groupDndPending && !CoreMain.this.listCache.isListCached(1)) {
                CoreMain.this.groupDndPending = false;
                if (CoreMain.this.listSyncerVersion < 4 || CoreMain.this.listCache.isGroupDndOn()) {
                    flags = CoreMain.this.groupDndFlags();
                }
                if (!CoreMain.this.contactDndPending && CoreMain.this.listSyncerVersion >= 4 && !CoreMain.this.listCache.isListCached(0)) {
                    Debug.debug0(2, "CM: clear old style contact and group blocking lists");
                    CoreMain.this.listCache.clearAllDnd();
                }
            }
            return flags;
        }

        @Override
        public void onIdle() {
            if (CoreMain.this.messageManager != null) {
                CoreMain.this.messageManager.refreshStatusList();
            }
        }

        @Override
        public void onListVersion(int listType, int listId, int version) {
            Debug.debug5(8, "CM: ListVersion: ", listType, ":", listId, " Version ", version);
            // Type 0 sets the contact version and 1 the group version; any other type is taken as
            // a member list version, and the list is requested in every case.
            if (listType == 0) {
                CoreMain.this.contactListVersion = version;
            } else if (listType == 1) {
                CoreMain.this.groupListVersion = version;
            } else {
                CoreMain.this.groupMemberListVersion = version;
            }
            CoreMain.this.listCache.requestList(listType, listId, version);
        }

        @Override
        public int getLocationCount() {
            // Returns the loaded contact list version, or -1 when no list is held.
            return CoreMain.this.contactList == null ? -1 : CoreMain.this.contactList.version;
        }

        @Override
        public int getLocationLength() {
            return CoreMain.this.groupList == null ? -1 : CoreMain.this.groupList.version;
        }

        @Override
        public void onPeerEvent(int i1, boolean enabled, SignalingConnection signalingConnection) {
            // Registration and both protocol processors are switched to the same connection.
            CoreMain.this.registerProc.onPeerEvent(i1, enabled, signalingConnection);
            stpI.swapSockets(enabled, signalingConnection);
            stpC.swapSockets(enabled, signalingConnection);
        }

        @Override
        public void onReport() {
            CoreMain.this.registerProc.onDeregistered();
        }

        @Override
        public void onLocationRequest(boolean enabled) {
            if (CoreMain.this.location != null) {
                Debug.debug1(8, "CM: setNeedLocationUpdating: value=", enabled);
                // Enabled requests a fresh fix; disabled asks for a single fix only when no call
                // is active and the tracker is absent or inactive.
                if (enabled) {
                    CoreMain.this.location.updateCurrentLocation();
                } else {
                    if (!CoreMain.this.callManager.hasActiveCalls() &&
                            (null == locationTracker || !locationTracker.isActive())) {
                        CoreMain.this.location.getCurrentLocation(true);
                    }
                }
            } else {
                Debug.debug0(2, "CM: location is null in setNeedLocationUpdating");
            }
        }
    }

    final class CallListener implements CallManagerImpl.StateListener {
        @Override
        public void onCancel(int rpState) {
            // States 1 and 2 are treated as a network failure, 3 and 4 re-register, and 5 adds
            // call drop report 12 before re-registering.
            switch (rpState) {
                case 1:
                case 2:
                    CoreMain.this.onIdleNetworkFailure(true);
                    break;
                case 3:
                case 4:
                    CoreMain.this.registerProc.onDeregistered();
                    break;
                case 5:
                    Debug.debug0(8, "CM: do call drop report");
                    CoreMain.this.presenceManager.addCallDropReport(12);
                    CoreMain.this.registerProc.onDeregistered();
                    break;
                default:
                    break;
            }

        }

        @Override
        public void onStateChanged(int state) {
            CoreMain.this.callStateChange(state);
        }

        @Override
        public int checkFreeCapacity() {
            // New calls are refused with -11 in state 12; every other state allows them.
            if (CoreMain.this.sessionState == 12) {
                Debug.debug0(2, "CM: Can't start call during voicecall");
                return -11;
            }
            return 0;
        }

        @Override
        public void setBusy(boolean busy) {
            if (location != null) {
                // Busy requests a fresh fix; not busy requests a single fix only when presence has
                // not reported a location and the tracker is absent or inactive.
                if (busy) {
                    location.updateCurrentLocation();
                } else if (!presenceManager.isLocationReported()
                        && (locationTracker == null || !locationTracker.isActive())) {
                    location.getCurrentLocation(true);
                }
            }
        }
    }

    final class ListProcListener implements ListProcessor.ListProcListener {
        @Override
        public void onResult(int status) {
            // Statuses 1 and 2 count as a lost connection and 3 as a failure without loss; others
            // are ignored.
            switch (status) {
                case 1:
                case 2:
                    CoreMain.this.onIdleNetworkFailure(true);
                    break;
                case 3:
                    CoreMain.this.onIdleNetworkFailure(false);
                    break;
                default:
                    break;
            }

        }

        @Override
        public void onStateChanged(ListProcessor.ListProcState newState) {
            // IDLE proposes 4 and LIST_SYNC proposes 8; other list processor states leave the
            // session state alone.
            switch (newState) {
                case IDLE:
                    CoreMain.this.setState(4);
                    break;
                case LIST_SYNC:
                    CoreMain.this.setState(8);
                    break;
                default:
                    break;
            }

        }

        @Override
        public void onRows(PacketCodec.ListData.Row[] rows) {
            CoreMain.this.listCache.addAdhocRows(rows);
        }

        @Override
        public void onComplete(int token) {
            CoreMain.this.listCache.setToken(token);
        }

        @Override
        public boolean[] getRowFlags() {
            // Handing out the flags clears the pending mark; the flags may be null when no contact
            // list is loaded.
            CoreMain.this.contactDndPending = false;
            return CoreMain.this.contactDndFlags();
        }

        @Override
        public boolean[] getRowMask() {
            // Group counterpart of getRowFlags, with the same null result when no group list is
            // loaded.
            CoreMain.this.groupDndPending = false;
            return CoreMain.this.groupDndFlags();
        }

        @Override
        public int getRowStart() {
            return CoreMain.this.contactList == null ? -1 : CoreMain.this.contactList.version;
        }

        @Override
        public int getRowCount() {
            return CoreMain.this.groupList == null ? -1 : CoreMain.this.groupList.version;
        }

        @Override
        public boolean hasRows() {
            // Returns the list cache's adhoc-queue-empty result as is.
            return CoreMain.this.listCache.isAdhocQueueEmpty();
        }
    }

    final class RegisterListener implements RegisterProc.Listener {
        @Override
        public void onError(int error, String desc) {
            // Error 18 is the default; code 1 only enters state 9 and returns before the teardown
            // below.
            int reason = 18;
            switch (error) {
                case 1:
                    CoreMain.this.setState(9);
                    return;
                case 2:
                    reason = 0;
                    break;
                case 3:
                    reason = 1;
                    break;
                case 4:
                    reason = 2;
                    break;
                case 5:
                    reason = 20;
                    break;
                case 6:
                case 7:
                    // Codes 6 and 7 first trigger a single config refetch when a config URL
                    // exists; configRefetched is only ever set, so this happens at most once per
                    // CoreMain instance.
                    if (!CoreMain.this.configRefetched && CoreMain.this.config.configUrl != null && CoreMain.this.config.configUrl.length() > 0) {
                        Debug.debug0(2, "CM: server untrusted/name mistmatch error. try to refetch config");
                        CoreMain.this.configRefetched = true;
                        CoreMain.this.configUpdater.requestConfigUpdate(CoreMain.this.config.configUrl, CoreMain.this.config.username, CoreMain.this.provisionInfo != null?CoreMain.this.provisionInfo.deviceToken:null, false);
                        return;
                    }
                    if (error == RegisterProc.Listener.ErrorCode2.SERVER_UNTRUSTED) {
                        reason = 53;
                    } else {
                        reason = 31;
                    }
                    break;
                case 8:
                    reason = 26;
                    break;
                case 9:
                    reason = 21;
                    break;
                case 10:
                    reason = 22;
                    break;
                case 11:
                    // Code 11 is acted on only in state 10; elsewhere it is dropped without
                    // teardown.
                    if (CoreMain.this.sessionState != 10) {
                        return;
                    }

                    reason = 4;
                    break;
                default:
                    break;
            }

            // The session is torn down but not restarted, and session state and running are left
            // as they are; only the observer error follows.
            CoreMain.this.transactions.removeExcept(new int[]{2});
            CoreMain.this.callManager.reset();
            CoreMain.this.listProcessor.stop();
            CoreMain.this.presenceManager.stop();
            CoreMain.this.registerProc.onSessionDown();
            if (CoreMain.this.voicePrivacy != null) {
                CoreMain.this.voicePrivacy.reset();
            }

            CoreMain.this.observer.error(reason, desc);
        }

        @Override
        public void onStateChanged(RegisterProc.RpState rpState) {
            // STOPPED resets everything when in state 14 and otherwise proposes 0; SUSPENDED ends
            // all calls without a state change, and STARTING does nothing.
            switch (rpState) {
                case STOPPED:
                    if (CoreMain.this.sessionState == 14) {
                        CoreMain.this.resetState();
                    } else {
                        CoreMain.this.setState(0);
                    }
                    break;
                case STARTED:
                    CoreMain.this.setState(1);
                    break;
                case STARTING:
                    break;
                case REGISTERING:
                    CoreMain.this.setState(2);
                    break;
                case DEREGISTERING:
                    CoreMain.this.setState(3);
                    break;
                case SUSPENDED:
                    CoreMain.this.callManager.endAllCalls();
                    break;
                case REGISTERED:
                case REREGISTERING:
                case REFRESHING:
                case RESUMING:
                    CoreMain.this.setState(4);
                    break;
                case LOGGED_OUT:
                    CoreMain.this.setState(14);
                    break;
                case DEREGISTERED:
                    CoreMain.this.setState(1);
                    break;
                default:
                    break;
            }

        }

        @Override
        public void onOnline(int rt, SignalingConnection primaryConn, SignalingConnection secondaryConn) {
            Debug.debug1(8, "CM: online: rt=", rt);
            // Presence, lists, calls and both protocol processors go online, and HTTP transactions
            // resume if they were paused.
            CoreMain.this.presenceManager.reconnect();
            CoreMain.this.listProcessor.resume();
            CoreMain.this.callManager.goOnline();
            CoreMain.this.stpI.goOnline(primaryConn, secondaryConn);
            CoreMain.this.stpC.goOnline(primaryConn, secondaryConn);
            int transactionsState = CoreMain.this.transactions.getState();
            if (transactionsState == 2 || transactionsState == 3) {
                CoreMain.this.transactions.resumeProcessing();
            }

        }

        @Override
        public void onSessionDown() {
            Debug.debug0(8, "CM: offline");
            // HTTP transactions are paused first so none run while the other components go
            // offline.
            CoreMain.this.transactions.pauseProcessing();
            CoreMain.this.presenceManager.goOffline();
            CoreMain.this.listProcessor.goOffline();
            CoreMain.this.callManager.goOffline();
            CoreMain.this.stpI.goOffline();
            CoreMain.this.stpC.goOffline();
        }

        @Override
        public void onReady() {
            Debug.debug0(8, "CM: sessionResetInd");
            // Restarts the session: components are stopped in order, the queue is pruned except
            // category 2, and everything is started again with the current config, platform info
            // and service states.
            CoreMain.this.callManager.reset();
            CoreMain.this.listProcessor.stop();
            CoreMain.this.presenceManager.stop();
            CoreMain.this.registerProc.onSessionDown();
            CoreMain.this.stpI.stop();
            CoreMain.this.stpC.stop();
            CoreMain.this.firstDndUpdate = true;

            int[] categories = {2};
            CoreMain.this.transactions.removeExcept(categories);

            // A message list fetch is queued again if messaging was active, and messagingFeature
            // is cleared so the next feature 0 report configures messaging again.
            if (CoreMain.this.messagingFeature && CoreMain.this.messagingEnabled) {
                CoreMain.this.messageListPending = true;
            }

            CoreMain.this.messagingFeature = false;
            CoreMain.this.listCache.reset(false);
            if (CoreMain.this.voicePrivacy != null) {
                CoreMain.this.voicePrivacy.reset();
            }

            CoreMain.this.stpI.start(CoreMain.this.primaryConn, CoreMain.this.secondaryConn);
            CoreMain.this.stpC.start(CoreMain.this.primaryConn, CoreMain.this.secondaryConn);
            CoreMain.this.listProcessor.start();
            CoreMain.this.callManager.allCallsIdle();
            CoreMain.this.presenceManager.start();
            // Only a registerProc start failure is reported, as error 18; results of the other
            // starts are not checked here.
            if (!CoreMain.this.registerProc.start(CoreMain.this.config, CoreMain.this.platformInfo, CoreMain.this.serviceStates)) {
                CoreMain.this.observer.error(18, "Failed to start RegisterProc");
            }

        }

        @Override
        public void onRegistered() {
            CoreMain.this.listProcessor.resetRowTags();
        }

        @Override
        public void onDeregistered() {
            Debug.debug1(8, "CM: ignore listResetInd on listSyncerVersion ", CoreMain.this.listSyncerVersion);
        }

        @Override
        public void onListRefresh() {
            CoreMain.this.observer.serviceStateUpdate();
        }

        @Override
        public byte[] getChallengeResponse(int challenge, int num, byte[] host) {
            return CoreMain.this.observer.getChallengeResponse(challenge, num, host);
        }

        @Override
        public void onLocationUpdate() {
            Debug.debug0(8, "CM: locationUpdateNeeded");
            CoreMain.this.presenceManager.requestLocation();
        }

        @Override
        public void onConfigUpdate(String url) {
            // State 9 is entered before the request; the device token is sent only when provision
            // info is held.
            CoreMain.this.setState(9);
            Debug.debug0(32, "CM: Do config update, url=" + url + ", username=" + CoreMain.this.config.username);
            CoreMain.this.configUpdater.requestConfigUpdate(url, CoreMain.this.config.username, CoreMain.this.provisionInfo != null?CoreMain.this.provisionInfo.deviceToken:null, true);
        }

        @Override
        public void onSoftwareUpgrade(int status) {
            CoreMain.this.observer.softwareUpgradeAvailable(status);
        }

        @Override
        public void onFeatureSupported(int feature) {
            Debug.debug1(8, "CM: featureSupportedInd: ", Integer.toString(feature));
            // Feature 0 enables messaging and feature 1 location, each only the first time
            // reported; feature 2 enables external PTT, and every feature is forwarded to the
            // observer.
            if (feature == 0) {
                if (!CoreMain.this.messagingFeature) {
                    CoreMain.this.messagingFeature = true;
                    CoreMain.this.configureMessageManager();
                    if (CoreMain.this.messagingEnabled) {
                        CoreMain.this.messageListPending = true;
                        CoreMain.this.observer.messageManagerAvailable();
                    }
                }
            } else if (feature == 1) {
                if (!CoreMain.this.locationFeature) {
                    CoreMain.this.locationFeature = true;
                    if (CoreMain.this.locationManager != null) {
                        CoreMain.this.configureLocationManager();
                        // The location manager is announced only when configuration featureKeys[1]
                        // is also on.
                        if (CoreMain.this.config.featureKeys[1]) {
                            CoreMain.this.observer.locationManagerAvailable();
                        }
                    }
                }
            } else if (feature == 2) {
                CoreMain.this.callManager.enableExternalPtt(true);
            }

            CoreMain.this.observer.featureSupported(feature);
        }

        @Override
        public void onProtocolVersion(int protocolVersion) {
            // Protocol versions below 11 are rejected with error 48 and a full reset.
            if (protocolVersion < 11) {
                CoreMain.this.observer.error(48, "EPTT Protocol");
                resetState();
            }

        }

        @Override
        public void onVersion(int type, int value) {
            // Type 0 sets the list syncer version and needs at least 3; type 1 sets the voice
            // privacy version and needs at least 2; lower values reset the core with error 48.
            if (type == 0) {
                if (value < 3) {
                    CoreMain.this.observer.error(48, "List Syncer");
                    resetState();
                } else {
                    Debug.debug1(8, "CM: setListSyncerVersion: ", value);
                    CoreMain.this.listSyncerVersion = value;
                    CoreMain.this.listCache.setLsVersion(value);
                }
            } else if (type == 1) {
                if (value < 2) {
                    CoreMain.this.observer.error(48, "List Syncer");
                    resetState();
                } else {
                    Debug.debug1(8, "CM: setVoicePrivacyVersion: ", value);
                    CoreMain.this.voicePrivacy.setVoicePrivacyVersion(value);
                }
            } else if (type == 2) {
                if (value <= 0) {
                    CoreMain.this.observer.error(48, "List Manager");
                    resetState();
                } else {
                    boolean enabled = CoreMain.this.config != null && (CoreMain.this.config.featureKeys[3] || CoreMain.this.config.featureKeys[4]);
                    Debug.debug3(8, "CM: setListManagerVersion=", value, ", allowed=", enabled);
                    // A manager is created only when the current one is of a different class; for
                    // example after a V2 manager, a later report of version 1 replaces it with
                    // LegacyListManager, while a repeat of 2 keeps it.
                    if (enabled && value >= 2 && (CoreMain.this.listManager == null || !(CoreMain.this.listManager instanceof ListManagerV2))) {
                        CoreMain.this.listManager = new ListManagerV2(CoreMain.this.eventQueue, CoreMain.this.network, CoreMain.this.jsonParser, CoreMain.this.voicePrivacy, CoreMain.this.transactions);
                        CoreMain.this.configureListManager();
                        CoreMain.this.observer.listManagerAvailable();
                    } else if (enabled && value == 1 && (CoreMain.this.listManager == null || !(CoreMain.this.listManager instanceof LegacyListManager))) {
                        CoreMain.this.listManager = new LegacyListManager(CoreMain.this.eventQueue, CoreMain.this.network, CoreMain.this.transactions);
                        CoreMain.this.configureListManager();
                        CoreMain.this.observer.listManagerAvailable();
                    }
                }
            } else if (type == 3) {
                if (value <= 0) {
                    CoreMain.this.observer.error(48, "Location Manager");
                    resetState();
                } else {
                    boolean enabled = CoreMain.this.config != null && (CoreMain.this.config.featureKeys[0] || CoreMain.this.config.featureKeys[1]);
                    Debug.debug3(8, "CM: setLocationManagerVersion=", value, ", allowed=", enabled);
                    // Same replacement rule as lists; the new manager is announced only when the
                    // server's location feature and featureKeys[1] are both on.
                    if (enabled && value >= 2 && (CoreMain.this.locationManager == null || !(CoreMain.this.locationManager instanceof LocationManagerV2))) {
                        CoreMain.this.locationManager = new LocationManagerV2(CoreMain.this.eventQueue, CoreMain.this.network, CoreMain.this.jsonParser, CoreMain.this.voicePrivacy, CoreMain.this.transactions);
                        CoreMain.this.configureLocationManager();
                        if (CoreMain.this.locationFeature && CoreMain.this.config.featureKeys[1]) {
                            CoreMain.this.observer.locationManagerAvailable();
                        }
                    } else if (enabled && value == 1 && (CoreMain.this.locationManager == null || !(CoreMain.this.locationManager instanceof LocationManagerV1))) {
                        CoreMain.this.locationManager = new LocationManagerV1(CoreMain.this.eventQueue, CoreMain.this.network, CoreMain.this.transactions);
                        CoreMain.this.configureLocationManager();
                        if (CoreMain.this.locationFeature && CoreMain.this.config.featureKeys[1]) {
                            CoreMain.this.observer.locationManagerAvailable();
                        }
                    }

                    // The tracker is created once and reconfigured on each report while
                    // featureKeys[19] is on.
                    if (enabled && CoreMain.this.config.featureKeys[19]) {
                        if (null == CoreMain.this.locationTracker) {
                            CoreMain.this.locationTracker = new LocationTracker(CoreMain.this.util);
                            CoreMain.this.locationTracker.setListener(CoreMain.this.new LocationCallback());
                        }
                        CoreMain.this.configureLocationTracker();
                    }
                }
            } else if (type == 4) {
                if (value <= 0) {
                    CoreMain.this.observer.error(48, "Message Message");
                    resetState();
                } else {
                    boolean enabled = CoreMain.this.config != null && (CoreMain.this.config.featureKeys[7]);
                    Debug.debug3(8, "CM: setMessageManagerVersion=",
                            value, ", allowed=", enabled);
                    // Messaging managers follow the same rule, gated by featureKeys[7] and
                    // announced only when messaging is both supported and enabled.
                    if (enabled && value >= 2 &&
                            (messageManager == null ||
                                    !(messageManager instanceof MessageManagerV2))) {
                        messageManager = new MessageManagerV2(eventQueue, jsonParser, voicePrivacy, transactions);
                        configureMessageManager();
                        if (messagingFeature && messagingEnabled) {
                            observer.messageManagerAvailable();
                        }
                    } else if (enabled && value == 1 &&
                            (messageManager == null ||
                                    !(messageManager instanceof MessageManager2))) {
                        messageManager = new MessageManager2(eventQueue, transactions);
                        configureMessageManager();
                        if (messagingFeature && messagingEnabled) {
                            observer.messageManagerAvailable();
                        }
                    }
                }
            } else if (type == 5 && value <= 0) {
                observer.error(48, "Config Updater");
                resetState();
            }

        }

        @Override
        public void swapSockets(boolean isActive, SignalingConnection conn) {
            // Both protocol transaction processors are told to switch to conn, with the flag fixed
            // at true.
            stpI.swapSockets(true, conn);
            stpC.swapSockets(true, conn);
        }

        @Override
        public void onNetworkFailure(SignalingStats stats) {
            CoreMain.this.presenceManager.addNetworkFailureReport(stats);
        }

        @Override
        public void onConnectionDown() {
            // Both protocol processors pause while the connection is down and resume on
            // onNetworkReady.
            stpI.pause();
            stpC.pause();
        }

        @Override
        public void onNetworkReady() {
            stpI.resume();
            stpC.resume();
        }

        @Override
        public int[] getClientInfo() {
            // Registration takes the active call indices from the call manager.
            return CoreMain.this.callManager.getActiveCallIndices();
        }
    }

    final class SyncerListener implements com.milalia.eptt.core.protocol.TransactionProcessor.TransactionListener {

        @Override
        public void onStateChanged(com.milalia.eptt.core.protocol.TransactionProcessor.State state) {
            // A READY processor triggers a registerProc location update; other states are ignored.
            switch (state) {
                case READY:
                    registerProc.onLocationUpdate();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onTransactionFailed(int type) {
        }

        @Override
        public void onResumeRequested() {
            // A resume request from either processor makes registerProc re-register.
            registerProc.onDeregistered();
        }
    }
}
