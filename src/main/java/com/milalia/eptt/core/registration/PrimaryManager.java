package com.milalia.eptt.core.registration;

import com.milalia.eptt.core.call.CallManagerImpl;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.common.PlatformInfo;
import com.milalia.eptt.core.common.ServiceStates;
import com.milalia.eptt.core.common.SignalStrengthReport;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.EventQueue;
import com.milalia.eptt.core.platform.Location;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.TcpSocket;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.core.platform.VoicePrivacy;
import com.milalia.eptt.core.signaling.CallContext;
import com.milalia.eptt.core.signaling.SignalingConnection;
import com.milalia.eptt.core.signaling.SocketState;
import com.milalia.eptt.core.transport.ActiveCallState;
import com.milalia.eptt.core.transport.TransactionEvent;
import com.milalia.eptt.core.voiceprivacy.KeyInvalidException;

import java.util.Date;
import java.util.LinkedHashMap;

/**
 * Registration protocol. Handles all registration,
 * authentication, and redundancy state based tasks. Its goal is to maintain
 * registration or failover between primary and secondary servers in the event
 * of a server outage or (spotty) network conditions.
 *
 */
public final class PrimaryManager {

    /**
     * getClientType and getServiceIds are queried on every register or deregister; getCredentials
     * is queried only when registering.
     */
    public interface Listener {
        void onStateChanged(PrimaryState regState);
        void onSessionReset();
        void onListSyncNeeded();

        void onListReset();

        void onModuleVersion(int code, int param);

        void onSocketRtt(long latency);
        void onProtocolVersion(int version);
        void onServiceStateUpdate();
        void onTransactionEvent(TransactionEvent report);

        void onConnectionChanged(boolean tolerateErrors, SignalingConnection socket);

        CallManagerImpl.SelectedTx getSelectedTx();

        int getMaxCalls();

        ActiveCallState getActiveCallState();

        void onSessionEnding();

        void onLocationUpdateNeeded();

        void onConfigUpdateRequired(String appsList);

        void onPresenceUpdateNeeded();

        /**
         * Reasons given to onRegistrationFailure. The listener reports each as an ErrorCode:
         * LIFETIME_EXPIRED 0, AUTH_FAILED 1, LOGON_FAILED 2, SERVER_BUSY 4 (only while
         * provisioning), DEVICE_UNREGISTERED 20, ADDRESS_RESOLUTION_FAILED 21, UNSUPPORTED 22,
         * RESOURCE_FAILURE 26, CERT_VERIFY_FAILED 53, CERT_EXPIRED 54, CERT_INVALID 55,
         * CERT_REVOKED 63, CERT_TRANSPARENCY_CHECK_FAILED 31; SERVER_LOGOFF starts a config update.
         */
        interface FailureCode {
            int LIFETIME_EXPIRED = 1;
            int AUTH_FAILED = 2;
            int SERVER_LOGOFF = 3;
            int LOGON_FAILED = 4;
            int DEVICE_UNREGISTERED = 5;
            int CERT_TRANSPARENCY_CHECK_FAILED = 6;
            int RESOURCE_FAILURE = 7;
            int ADDRESS_RESOLUTION_FAILED = 8;
            int UNSUPPORTED = 9;
            int SERVER_BUSY = 10;
            int CERT_VERIFY_FAILED = 11;
            int CERT_EXPIRED = 12;
            int CERT_INVALID = 13;
            int CERT_REVOKED = 14;
        }

        void onRegistrationFailure(int code, String message);
    }

    /**
     * CONNECTING_S and REGISTERING_S are the secondary-connection counterparts of CONNECTING and
     * REGISTERING.
     */
    public enum PrimaryState {
        STOPPED,
        UNREGISTERED,
        STOPPING,
        CONNECTING,
        REGISTERING,
        LIFETIME_EXPIRED,
        AUTHENTICATED_P,
        AUTHENTICATED_S,
        CONNECTING_S,
        REGISTERING_S,
        IDLE,
        DEGRADED,
        LOGOFF_STARTING,
        SECONDARY_ONLY,
        NETWORK_OFFLINE,
        RADIO_OFFLINE
    }

    private final VoicePrivacy voicePrivacy;
    private Listener listener = null;
    private final Util platformUtil;
    private final Network network;
    private Location location = null;
    private final CallContext codec;
    private final EventQueue eventQueue;
    /**
     * Register sequence, 0..255. Acks, challenges and key agreements must carry the current value.
     */
    private int sequence = 0;
    private Configuration config = null;
    private PlatformInfo platformInfo = null;
    private ServiceStates serviceStates = null;
    /**
     * Minutes, at least 3 once set by a primary ack, and 0 until then.
     */
    private int registerLifetime = 0;

    // notify the listener after the next successful register on the primary
    private boolean pendingRegister = false;
    // update service state is pending until idle or degraded
    private boolean serviceStateChangePending = false;
    // re-register once the current registration settles
    private boolean reReqRequired = false;

    /**
     * Turns true on the first ping. From then on every register and ack needs a valid server
     * public key.
     */
    private boolean verifyServerKey = false;
    // set while re-registering after a network change
    private boolean networkChanging = false;
    // server authentication challenge
    private byte[] challenge = null;
    // sequence number of challenge to ensure a request/response match
    private int challengeSeq = -1;
    /**
     * Set only by a verified challenge response; gates sendKeyAgreement.
     */
    private boolean serverAuthenticated = false;
    /**
     * Sent in every register packet.
     */
    private boolean forceRegister = false;

    /**
     * Response timeout for register, authenticate and key agreement
     */
    final class ResponseTimer extends Util.Timer {
        private PrimaryManager owner;
        @Override
        public void expired() { owner.state.onResponseTimeout(); }
        ResponseTimer() {
            owner = PrimaryManager.this;
            name = "RpResponseTimer";
        }
    }
    /**
     * Expiry goes to whatever state is current at that moment.
     */
    private final ResponseTimer responseTimer = new ResponseTimer();

    /**
     * Fires the periodic re-register. State changes do not cancel it; only reset() and an early
     * re-register do.
     */
    final class ReRegTimer extends Util.Timer {
        private PrimaryManager owner;
        @Override
        public void expired() { owner.state.onReRegTimeout(); }
        ReRegTimer() {
            owner = PrimaryManager.this;
            name = "ReRegTimer";
        }
    }
    private final ReRegTimer reRegTimer = new ReRegTimer();

    /**
     * Calls the listener directly, whatever the state. It is scheduled 20 s before each
     * re-register when a Location is set.
     */
    final class LocUpTimer extends Util.Timer {
        private PrimaryManager owner;
        @Override
        public void expired() { owner.listener.onLocationUpdateNeeded(); }
        LocUpTimer() {
            owner = PrimaryManager.this;
            name = "RpLocUpTimer";
        }
    }
    private final LocUpTimer locUpTimer = new LocUpTimer();

    /**
     * Scheduled by scheduleAutoRetry and cancelled by setState on every transition.
     */
    final class AutoRetryTimer extends Util.Timer {
        private PrimaryManager owner;
        @Override
        public void expired() { owner.state.onAutoRetryTimeout(); }
        AutoRetryTimer() {
            owner = PrimaryManager.this;
            name = "AutoRetryTimer";
        }
    }
    private final AutoRetryTimer autoRetryTimer = new AutoRetryTimer();

    // exponential backoff (time in ms)
    private int retryBackoff = 1000;
    /**
     * Attempts since the last reset, shared by all states except DEGRADED.
     */
    private int  retryCount = 0;

    /**
     * -1 means no failover. 0 is set at start when a secondary exists; afterwards this holds the
     * server's last reported type. 1 makes primary loss promote the secondary socket.
     */
    private int redundancyType = -1;

    private final SignalingConnection configuredPrimary;
    private final SignalingConnection configuredSecondary;
    /**
     * Current roles, swapped on failover. UnregisteredState restores them from the configured pair
     * before each fresh connect.
     */
    private SignalingConnection primary, secondary;
    /**
     * Names are swapped separately from the sockets, in some paths without them.
     */
    private String primaryName = null;
    private String secondaryName = null;

    // false after lowerLayerDown until lowerLayerUp
    private boolean lowerLayerUp = true;

    private TransactionEvent networkFailureReport = null;

    public PrimaryManager(
            Util platformUtil,
            Network network,
            EventQueue eventQueue,
            CallContext codec,
            VoicePrivacy voicePrivacy,
            SignalingConnection primarySocket,
            SignalingConnection secondarySocket) {
        this.platformUtil = platformUtil;
        this.network = network;
        this.eventQueue = eventQueue;
        this.codec = codec;
        this.codec.setCallListener(new CodecListener());
        this.voicePrivacy = voicePrivacy;
        configuredPrimary = primarySocket;
        primarySocket.setListener(new SocketListener(primarySocket));
        configuredSecondary = secondarySocket;
        secondarySocket.setListener(new SocketListener(secondarySocket));
        // Start with the configured roles. Failover swaps these two fields, never the configured
        // ones.
        primary = primarySocket;
        secondary = secondarySocket;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public boolean start(Configuration config, PlatformInfo platformInfo, ServiceStates serviceStates) {
        return state.start(config, platformInfo, serviceStates);
    }

    public void stop() {
        BaseState s = state;
        Debug.debug0(8, "RP: stop");
        // Entering STOPPED runs reset(), which cancels all timers and unregisters both sockets.
        if (s.getState() != PrimaryState.STOPPED)
            setState(PrimaryState.STOPPED);
    }

    public boolean updateServiceStates() {
        return state.updateServiceStates();
    }

    public boolean logoff() {
        return state.deregister();
    }

    /**
     * Force a re-register
     * @return status code
     */
    public boolean forceRegister() {
        PrimaryState s = state.getState();
        Debug.debug2(8, "RP: ", s, ".forceReRegister");
        return state.forceReRegister();
    }

    public PrimaryState getState() {
        return state.getState();
    }

    /**
     * @return registration lifetime in minutes from the last primary ack, 0 before the first
     */
    public int getLifetime() {
        return registerLifetime;
    }

    public void reportSocketConnectTime(boolean isSecondaryServer) {
        Debug.debug1(8, "RP: socket connect time reported, secondary=", isSecondaryServer ? "Yes" : "No");
    }

    /**
     * Checks the redundancy status reported on a register ack against the socket it arrived on,
     * and fails over when they disagree. Returns true when registration may proceed on socket,
     * false when the state was changed here. Needs start() to have run, since config is read.
     */
    public boolean connectionChanged(int type, boolean isPrimary, SignalingConnection socket) {
        BaseState s;

        Debug.debug7(8,
                "RP: redundancyStatus type=", type,
                ", isPrimary=", isPrimary ? "Yes" : "No",
                " excpectedSocket=", ((isPrimary && socket == primary) ||
                        (!isPrimary && socket == secondary)) ? "Yes" : "No",
                ", connState=", socket.getState());

        s = state;
        // A status arriving after a deregister was sent must not move the state; setState would
        // force STOPPED anyway.
        if (s.getState() == PrimaryState.LOGOFF_STARTING) {
            Debug.debug0(2, "RP: ignore redudnancy status while de-registering");
            return false;
        }

        // Without a second server there is nothing to fail over to, so the reported type is
        // discarded.
        if (config.serverNameB == null || config.serverNameB.length() <= 0) {
            Debug.debug0(1, "RP: second server not configured. Cannot change redundancy type");
            redundancyType = -1;
            // Do not swap names if secondary sends us status
            return true;
        }

        // Stored before the socket checks. Later failover decisions use the latest type even when
        // this call returns false.
        redundancyType = type;

        // Validate Connections
        if (isPrimary && socket == primary) {
            // OK
            return true;
        } else
        if (!isPrimary && socket == secondary) {
            // OK
            if (!primary.isReady(true)) {
                Debug.debug0(4, "RP: secondary OK, enter secondary only state");
                setState(PrimaryState.SECONDARY_ONLY);
                primary.deregister();
                return false;
            } else {
                return true;
            }
        } else
        if (!isPrimary && socket == primary || isPrimary && socket == secondary) {
            // Role and socket disagree. The three readiness values are read once, before any swap.
            final boolean primaryAppearsOk = primary.isReady(false);
            final boolean secondaryAppearsOk = secondary.isReady(false);
            final boolean secondaryActuallyOk = secondary.isReady(true);

            // Secondary Server is actually the primary.
            // Swap sockets pointers
            if (isPrimary && socket == secondary && (primaryAppearsOk && secondaryAppearsOk || secondaryActuallyOk)) {
                Debug.debug0(4, "RP: redundancyStatus, secondary is now primary. swap sockets.");
                SignalingConnection t = primary;
                primary = secondary;
                secondary = t;
                Debug.event("FAILOVER PRIMARY=%s SECONDARY=%s NETWORK=%s",
                        primary.getRemoteName(),
                        secondary.getRemoteName(),
                        Network.networkTypeGetName(network.getNetworkType()));

                // Unregister the bad connection
                secondary.deregister();

                // Primary Server told us they are actually the secondary.
                // Swap NAMES
                if (type == 0) {
                    Debug.debug0(4, "RP: swap server names and addresses.");
                    String n = primaryName;
                    primaryName = secondaryName;
                    secondaryName = n;
                }
                // Re-register on the new primary once DEGRADED is entered; setState runs it.
                reReqRequired = true;
                // Transition back to degraded state
                setState(PrimaryState.DEGRADED);
                listener.onConnectionChanged(true, primary);
            } else
            if (!primaryAppearsOk && !secondaryAppearsOk) {
                Debug.debug8(8,
                        "RP: no connections p(", primary.getState(), ":", primary.isReady(false),
                        ") s(", secondary.getState(), ":", secondary.isReady(false),
                        "). swap server names");
                String n = primaryName;
                primaryName = secondaryName;
                secondaryName = n;
                setState(PrimaryState.UNREGISTERED);
            } else {
                Debug.debug0(4,
                        "RP: redundancyStatus, primary told us its the secondary or secondary socket not ready.");

                // Sockets are swapped now, so the retry from NETWORK_OFFLINE connects the new
                // primary, the one that still looks ready.
                if (secondaryAppearsOk) {
                    Debug.debug0(4, "RP: swap sockets for next pass.");
                    SignalingConnection t = primary;
                    primary = secondary;
                    secondary = t;
                    // Primary Server told us they are technically the secondary.
                    // Swap NAMES.
                    if (type == 0) {
                        String n = primaryName;
                        primaryName = secondaryName;
                        secondaryName = n;
                    }
                }
                setState(PrimaryState.NETWORK_OFFLINE);
            }
            // Any crossed report returns false, so the ack is not treated as a success.
            return false;
        }
        return true;
    }

    /**
     * Called when the async DNS lookup is complete
     *
     * @param socket      tcp socket
     * @param hostname    host name
     * @param ipAddresses ip addresses
     */
    public void addressForHostname(TcpSocket socket, String hostname, Network.IpAddress[] ipAddresses) {
        // On a null or empty result with no socket even looking ready, the failure is reported and
        // the cycle restarts. Otherwise the working connection is kept and the retry comes from
        // NETWORK_OFFLINE.
        if (ipAddresses == null || ipAddresses.length == 0) {
            Debug.debug0(2, "RP: DNS_RESOLVE.addressForHost failed");
            if (!primary.isReady(false) && !secondary.isReady(false)) {
                setState(PrimaryState.UNREGISTERED);
                listener.onRegistrationFailure(Listener.FailureCode.SERVER_BUSY, "address was null");
            } else {
                setState(PrimaryState.NETWORK_OFFLINE);
            }
        } else {
            if (primary.isCurrentSocket(socket)) {
                // The result is for a name no longer assigned to this socket, so it is dropped.
                if (!hostname.equals(primaryName)) {
                    Debug.debug3(32, "RP: ignoring ", hostname, " != ", primaryName);
                    return;
                }
                primary.onDnsResult(hostname, ipAddresses);
            } else
            if (secondary.isCurrentSocket(socket)) {
                if (!hostname.equals(secondaryName)) {
                    Debug.debug3(32, "RP: ignoring ", hostname, " != ", secondaryName);
                    return;
                }
                // Both names lead to the same addresses. The names are swapped, the secondary is
                // handled as disconnected in the current state, and a re-register is forced.
                // ipAddresses has at least one entry here.
                if (primary.matchesAddresses(ipAddresses)) {
                    Debug.debug0(2, "RP: Primary and secondary IP match: " +
                            Helpers.toHexString(ipAddresses[0].address) +
                            ", Swap names just in case and go to degraded state. Also double check with primary.");
                    String n = primaryName;
                    primaryName = secondaryName;
                    secondaryName = n;
                    state.onDisconnected(secondary);
                    forceRegister();
                }
                else
                    secondary.onDnsResult(hostname, ipAddresses);
            } else {
                Debug.debug2(32, "RP: drop address for host ", hostname, " to bad socket");
            }
        }
    }

    public SignalingConnection getPrimary() { return primary; }
    public SignalingConnection getSecondary() { return secondary; }

    private abstract class BaseState
    {
        public abstract PrimaryState getState();

        public boolean start(Configuration config, PlatformInfo pi, ServiceStates ss) {
            return false;
        }

        /**
         * Outside IDLE, DEGRADED and NETWORK_OFFLINE the update is only marked. It runs when IDLE or
         * DEGRADED is reached.
         */
        public boolean updateServiceStates() {
            serviceStateChangePending = true;
            return true;
        }

        /**
         * By default no logoff is started: nothing is sent, and the caller resets, which stops
         * this manager.
         */
        public boolean deregister() {
            return false;
        }

        public boolean forceReRegister() {
            return false;
        }

        public void onRegisterAck(
                int sequence,
                int uid,
                int clientId,
                boolean requestReq,
                int status,
                int lifetime,
                int redundancyStatus,
                boolean isAuthAlgo,
                boolean valid) {
        }

        public void onChallenge(
                int seq,
                int method,
                byte[] challenge) {
        }

        public void onKeyAgreement(
                int sequence,
                int protocolVersion,
                byte[] publicKey,
                byte[] signatureR,
                byte[] signatureS) {
        }

        /**
         * Socket connected
         * @param socket tcp socket
         */
        public void onConnected(SignalingConnection socket) {
            PrimaryState state = getState();
            Debug.debug2(2, "RP: Unexpected ", state, ".connected");
        }

        /**
         * Socket disconnected
         * @param socket tcp socket
         */
        public void onDisconnected(SignalingConnection socket) {
            PrimaryState state = getState();
            Debug.debug2(2, "RP: Unexpected ", state, ".disconnected");
        }

        public void onResponseTimeout() {
            PrimaryState state = getState();
            Debug.debug2(2, "RP: Unexpected ", state, ".responseTimerExpired");
        }

        public void onReRegTimeout() {
            PrimaryState state = getState();
            Debug.debug2(2, "RP: Unexpected ", state, ".reRegTimerExpired");
        }

        public void onAutoRetryTimeout() {
            PrimaryState state = getState();
            Debug.debug2(2, "RP: Unexpected ", state, ".autoRetryTimerExpired");
        }
    }

    private final StoppedState stoppedState = new StoppedState();
    private final UnregisteredState unregisteredState = new UnregisteredState();
    private final ConnectingState connectingState = new ConnectingState();
    private final RegisteringState registeringState = new RegisteringState();
    private final AuthenticatingState authenticatingState = new AuthenticatingState();
    private final KeyAgreementState keyAgreementState = new KeyAgreementState();
    private final ConnectingSecondaryState connectingSecondaryState = new ConnectingSecondaryState();
    private final RegisteringSecondaryState registeringSecondaryState = new RegisteringSecondaryState();
    private final IdleState idleState = new IdleState();
    private final DegradedState degradedState = new DegradedState();
    private final DeregisterState deregisterState = new DeregisterState();
    private final SecondaryOnlyState secondaryOnlyState = new SecondaryOnlyState();
    private final DisconnectedState disconnectedState = new DisconnectedState();

    private BaseState state = stoppedState;

    /**
     * Stopped state.  No attempt will be made to connect to the server.
     */
    final class StoppedState extends BaseState
    {
        private PrimaryManager owner;
        @Override
        public PrimaryState getState() { return PrimaryState.STOPPED; }
        StoppedState() {
            owner = PrimaryManager.this;
        }
        @Override
        public boolean start(Configuration config, PlatformInfo pi, ServiceStates ss) {
            Debug.debug0(8, "RP: start");

            // Returns false and stays STOPPED if any argument is null. Only this state accepts
            // start; all others keep the default false.
            if (config == null || pi == null || ss == null)
                return false;
            owner.config = config;
            owner.platformInfo = pi;
            owner.serviceStates = ss;

            // Copy config here in case a new config is loaded
            // we don't want these to change under us
            owner.primaryName = config.serverName;

            if (config.serverNameB != null && config.serverNameB.length() > 0)
                secondaryName = config.serverNameB;
            else
                secondaryName = null;

            Debug.debug3(32,
                    "RP: start to primary=", primaryName, ", secondary=", secondaryName);

            // Type 0 until a server reports otherwise; -1 means no failover.
            if (secondaryName != null)
                redundancyType = 0;
            else
                redundancyType = -1;

            resetRetryCounters();
            setState(PrimaryState.UNREGISTERED);
            // Entering UNREGISTERED already scheduled the retry timer; this event cancels it and
            // connects now.
            eventQueue.enqueue(new AutoRetryEvent());
            return true;
        }
    }

    final class UnregisteredState extends BaseState
    {
        private PrimaryManager owner;
        @Override
        public PrimaryState getState() {
            return PrimaryState.UNREGISTERED;
        }
        UnregisteredState() {
            owner = PrimaryManager.this;
        }

        @Override
        public boolean forceReRegister() {
            eventQueue.enqueue(new AutoRetryEvent());
            return true;
        }

        @Override
        public void onAutoRetryTimeout() {
            BaseState s = state;
            PrimaryState r = s.getState();
            Debug.debug2(2, "RP: ", r, ".autoRetryTimerExpired");

            // While the flag is down, the network is polled once per retry. If it is still down,
            // scheduleAutoRetry below schedules nothing, so the next try needs lowerLayerUp() or
            // another event.
            if (!owner.lowerLayerUp) {
                // check whether the network came back
                owner.lowerLayerUp = owner.network.isLowerLayerUp(true);
            }

            if (owner.lowerLayerUp) {

                // Swap Pointers if we failed over
                primary = configuredPrimary;
                // Names are not restored, so a swapped primaryName is what gets dialled.
                secondary = configuredSecondary;

                // Start primary connection
                Debug.debug1(32, "RP: connect to primary=", primaryName);
                if (connect(primary, primaryName, false)) {
                    setState(PrimaryState.CONNECTING);
                    return;
                }
            }
            scheduleAutoRetry();
        }
    }
    final class ConnectingState extends BaseState
    {
        private PrimaryManager owner;

        @Override
        public PrimaryState getState() {
            return PrimaryState.CONNECTING;
        }
        ConnectingState() {
            owner = PrimaryManager.this;
        }

        @Override
        public boolean forceReRegister() {
            // Registration starts by itself once connected, so nothing else is needed.
            return true;
        }

        @Override
        public void onConnected(SignalingConnection socket) {
            if (socket == primary) {
                // Signing follows verifyServerKey, which turns true on the first ping and is
                // cleared by reset().
                socket.setSigningEnabled(verifyServerKey);

                // sendRegister can stop the protocol on a failed server key check; the state check
                // keeps that STOPPED.
                if (sendRegister(true, primary))
                    setState(PrimaryState.REGISTERING);
                else
                if (state != stoppedState) {
                    if (secondary.isReady(true))
                        setState(PrimaryState.SECONDARY_ONLY);
                    else if (primary.isReady(false) || secondary.isReady(false))
                        setState(PrimaryState.NETWORK_OFFLINE);
                    else
                        setState(PrimaryState.UNREGISTERED);
                }
            } else {
                Debug.debug0(2, "RP: Unexpected connection source in ConnectingState.connected");
            }
        }

        /**
         * Primary lost while connecting. Fall back to the secondary if it passes isReady(true),
         * else to NETWORK_OFFLINE if the primary still looks ready. Otherwise swap names, when a
         * secondary exists, and start over so the other server is tried first.
         */
        @Override
        public void onDisconnected(SignalingConnection socket) {
            if (socket == primary) {
                if (secondary.isReady(true)) {
                    setState(PrimaryState.SECONDARY_ONLY);
                } else
                if (primary.isReady(false)) {
                    setState(PrimaryState.NETWORK_OFFLINE);
                    // Overwrites the stamp setState just checked, so the 60 s limit counts from
                    // this disconnect.
                    disconnectedState.disconnectedSince = platformUtil.getTimeMs();
                } else {
                    if (redundancyType >= 0) {
                        Debug.debug0(4, "RP: Connecting.disconnected, swap server names");
                        String n = primaryName;
                        primaryName = secondaryName;
                        secondaryName = n;
                        listener.onConnectionChanged(true, primary);
                    }
                    setState(PrimaryState.UNREGISTERED);
                }
            }
        }
    }
    final class RegisteringState extends BaseState
    {
        private PrimaryManager owner;
        @Override
        public PrimaryState getState() { return PrimaryState.REGISTERING; }
        RegisteringState() {
            owner = PrimaryManager.this;
        }
        @Override
        public boolean forceReRegister() {
            // A register is already outstanding. The request runs when a state listed in
            // setState's reReqRequired step is reached.
            reReqRequired = true;
            return true;
        }
        @Override
        public void onRegisterAck(
                int sequence,
                int uid,
                int clientId,
                boolean requestReq,
                int status,
                int lifetime,
                int redundancyStatus,
                boolean isAuthAlgo,
                boolean valid) {
            // handleRegisterAck returns false on a sequence mismatch and after any state change it
            // made, so only a successful ack advances here.
            if (handleRegisterAck(primary, sequence, uid, clientId, requestReq, status, lifetime, redundancyStatus, isAuthAlgo, valid)) {
                resetRetryCounters();
                // With a secondary configured, IDLE is reached only through REGISTERING_S.
                // DEGRADED follows if the secondary cannot even start connecting.
                if (redundancyType >= 0) {
                    // Try to bring up the secondary before going idle
                    if (secondary.isReady(true) && sendRegister(true, secondary)) {
                        setState(PrimaryState.REGISTERING_S);
                    } else if (state != stoppedState) {
                        if (connect(secondary, secondaryName, true))
                            setState(PrimaryState.CONNECTING_S);
                        else
                            setState(PrimaryState.DEGRADED);
                    }
                } else {
                    setState(PrimaryState.IDLE);
                }
            }
        }

        @Override
        public void onChallenge(
                int sequence,
                int method,
                byte[] challenge) {
            // Stays in REGISTERING when the sequence mismatches or signing fails; the response
            // timer keeps running.
            if (sendChallengeResponse(sequence, method, challenge)) {
                setState(PrimaryState.AUTHENTICATED_P);
            }
        }

        @Override
        public void onKeyAgreement(
                int sequence,
                int protocolVersion,
                byte[] publicKey,
                byte[] signatureR,
                byte[] signatureS) {
            // A failed key agreement here leaves the state unchanged, while in AUTHENTICATED_P and
            // AUTHENTICATED_S it stops the protocol.
            if (sendKeyAgreement(sequence, protocolVersion, publicKey, signatureR, signatureS)) {
                setState(PrimaryState.AUTHENTICATED_S);
            }
        }

        @Override
        public void onDisconnected(SignalingConnection socket) {
            if (socket == primary) {
                // During a network change no failover is tried; the state goes straight to
                // UNREGISTERED below.
                if (networkChanging) {
                    Debug.debug0(4, "RP: socket disconnect during network change re-register");
                } else {
                    if (secondary.isReady(true)) {
                        setState(PrimaryState.SECONDARY_ONLY);
                        // start re-register attempt on secondary immediately.
                        state.onReRegTimeout();
                        return;
                    } else if (primary.isReady(false)) {
                        setState(PrimaryState.NETWORK_OFFLINE);
                        return;
                    } else
                    if (redundancyType >= 0) {
                        Debug.debug0(4, "RP: Registering.disconnected, swap server names");
                        String n = primaryName;
                        primaryName = secondaryName;
                        secondaryName = n;
                        listener.onConnectionChanged(true, primary);
                    }
                }
                setState(PrimaryState.UNREGISTERED);
            }
        }
        /**
         * Close or drop the primary, then run the disconnect handling directly instead of waiting
         * for a socket callback.
         */
        @Override
        public void onResponseTimeout() {
            if (primary.isReady(false))
                primary.disconnect();
            else
                primary.deregister();
            onDisconnected(primary);
        }
    }
    final class AuthenticatingState extends BaseState
    {
        private PrimaryManager owner;
        @Override
        public PrimaryState getState() { return PrimaryState.AUTHENTICATED_P; }
        AuthenticatingState() {
            owner = PrimaryManager.this;
        }
        @Override
        public boolean forceReRegister() {
            reReqRequired = true;
            return true;
        }
        @Override
        public void onRegisterAck(int sequence, int uid, int clientId, boolean requestReq, int status, int lifetime, int redundancyStatus, boolean isAuthAlgo, boolean valid) {
            if (handleRegisterAck(primary, sequence, uid, clientId, requestReq, status, lifetime, redundancyStatus, isAuthAlgo, valid)) {
                resetRetryCounters();
                if (redundancyType >= 0) {
                    // Try to bring up the secondary before going idle
                    if (secondary.isReady(true) && sendRegister(true, secondary))
                        setState(PrimaryState.REGISTERING_S);
                    else if (state != stoppedState) {
                        if (connect(secondary, secondaryName, true))
                            setState(PrimaryState.CONNECTING_S);
                        else
                            setState(PrimaryState.DEGRADED);
                    }
                } else {
                    setState(PrimaryState.IDLE);
                }
            }
        }

        @Override
        public void onChallenge(int sequence, int method, byte[] challenge) {
            // A repeated challenge is answered again without a state change. If the sequence
            // matches the stored one, the stored server challenge is reused.
            sendChallengeResponse(sequence, method, challenge);
        }

        @Override
        public void onKeyAgreement(int sequence, int protocolVersion, byte[] publicKey, byte[] signatureR, byte[] signatureS) {
            // The server must have passed the challenge response first; otherwise this stops with
            // ADDRESS_RESOLUTION_FAILED.
            if (sendKeyAgreement(sequence, protocolVersion, publicKey, signatureR, signatureS)) {
                setState(PrimaryState.AUTHENTICATED_S);
            } else {
                setState(PrimaryState.STOPPED);
                listener.onRegistrationFailure(Listener.FailureCode.ADDRESS_RESOLUTION_FAILED, null);
            }
        }

        @Override
        public void onDisconnected(SignalingConnection socket) {
            if (socket == primary) {
                if (secondary.isReady(true)) {
                    setState(PrimaryState.SECONDARY_ONLY);
                } else
                if (primary.isReady(false)) {
                    setState(PrimaryState.NETWORK_OFFLINE);
                } else {
                    if (redundancyType >= 0) {
                        Debug.debug0(4, "RP: Authenticating.disconnected, swap server names");
                        String n = primaryName;
                        primaryName = secondaryName;
                        secondaryName = n;
                        listener.onConnectionChanged(true, primary);
                    }
                    setState(PrimaryState.UNREGISTERED);
                }
            }
        }
        @Override
        public void onResponseTimeout() {
            if (primary.isReady(false))
                primary.disconnect();
            else
                primary.deregister();
            onDisconnected(primary);
        }
    }
    final class KeyAgreementState extends BaseState
    {
        private PrimaryManager owner;
        @Override
        public PrimaryState getState() { return PrimaryState.AUTHENTICATED_S; }
        KeyAgreementState() {
            owner = PrimaryManager.this;
        }
        @Override
        public boolean forceReRegister() {
            reReqRequired = true;
            return true;
        }
        @Override
        public void onKeyAgreement(
                int sequence,
                int protocolVersion,
                byte[] publicKey,
                byte[] signatureR,
                byte[] signatureS) {
            // Further key agreement messages are answered in place, and any failure stops the
            // protocol.
            if (!sendKeyAgreement(sequence, protocolVersion, publicKey, signatureR, signatureS)) {
                setState(PrimaryState.STOPPED);
                listener.onRegistrationFailure(Listener.FailureCode.ADDRESS_RESOLUTION_FAILED, null);
            }
        }
        @Override
        public void onRegisterAck(
                int sequence,
                int uid,
                int clientId,
                boolean requestReq,
                int status,
                int lifetime,
                int redundancyStatus,
                boolean isAuthAlgo,
                boolean valid) {
            if (handleRegisterAck(primary, sequence, uid, clientId, requestReq, status, lifetime, redundancyStatus, isAuthAlgo, valid)) {
                resetRetryCounters();
                if (redundancyType >= 0) {
                    // Try to bring up the secondary before going idle
                    if (secondary.isReady(true) && sendRegister(true, secondary))
                        setState(PrimaryState.REGISTERING_S);
                    else if (state != stoppedState) {
                        if (connect(secondary, secondaryName, false))
                            setState(PrimaryState.CONNECTING_S);
                        else
                            setState(PrimaryState.DEGRADED);
                    }
                } else {
                    setState(PrimaryState.IDLE);
                }
            }
        }

        @Override
        public void onDisconnected(SignalingConnection socket) {
            if (socket == primary) {
                if (secondary.isReady(true)) {
                    setState(PrimaryState.SECONDARY_ONLY);
                } else
                if (primary.isReady(false)) {
                    setState(PrimaryState.NETWORK_OFFLINE);
                } else {
                    if (redundancyType >= 0) {
                        Debug.debug0(4, "RP: KeyAgreement.disconnected, swap server names");
                        String n = primaryName;
                        primaryName = secondaryName;
                        secondaryName = n;
                        listener.onConnectionChanged(true, primary);
                    }
                    setState(PrimaryState.UNREGISTERED);
                }
            }
        }
        @Override
        public void onResponseTimeout() {
            if (primary.isReady(false))
                primary.disconnect();
            else
                primary.deregister();
            onDisconnected(primary);
        }
    }
    final class ConnectingSecondaryState extends BaseState
    {
        private PrimaryManager owner;
        @Override
        public PrimaryState getState() { return PrimaryState.CONNECTING_S; }
        ConnectingSecondaryState() {
            owner = PrimaryManager.this;
        }
        @Override
        public boolean deregister() {
            // close secondary if registered or marked for re-register
            secondary.deregister();
            // send de-register on primary
            if (sendRegister(false, primary)) {
                setState(PrimaryState.LOGOFF_STARTING);
                return true;
            }
            // When the deregister cannot be sent, the protocol stops and false is returned.
            setState(PrimaryState.STOPPED);
            return false;
        }
        @Override
        public boolean forceReRegister() {
            reReqRequired = true;
            return true;
        }
        @Override
        public void onConnected(SignalingConnection socket) {
            // A register failure on the secondary falls back to DEGRADED, with the primary still
            // registered.
            if (socket == secondary) {
                socket.setSigningEnabled(verifyServerKey);

                if (sendRegister(true, secondary))
                    setState(PrimaryState.REGISTERING_S);
                else if (state != stoppedState)
                    setState(PrimaryState.DEGRADED);
            } else {
                Debug.debug0(2, "RP: Unexpected connection source in ConnectingSecondaryState.connected");
            }
        }
        @Override
        public void onDisconnected(SignalingConnection socket) {
            if (socket == secondary) {
                if (primary.isReady(true)) {
                    setState(PrimaryState.DEGRADED);
                } else
                if (primary.isReady(false)) {
                    setState(PrimaryState.NETWORK_OFFLINE);
                    // Overwrites the stamp setState just checked, so the 60 s limit counts from
                    // this disconnect.
                    disconnectedState.disconnectedSince = platformUtil.getTimeMs();
                } else {
                    setState(PrimaryState.UNREGISTERED);
                }
            } else {
                // Just in case primary loss event missed
                if (!primary.isReady(false))
                    setState(PrimaryState.UNREGISTERED);
            }
        }
        @Override
        public void onReRegTimeout() {
            PrimaryState s = state.getState();
            Debug.debug2(2, "RP: ", s, ".reRegTimerExpired");
            // Only marks the re-register, so the secondary exchange is not interrupted. setState
            // runs it once IDLE, DEGRADED, SECONDARY_ONLY or NETWORK_OFFLINE is entered.
            reReqRequired = true;
        }
    }
    final class RegisteringSecondaryState extends BaseState
    {
        private PrimaryManager owner;
        @Override
        public PrimaryState getState() { return PrimaryState.REGISTERING_S; }
        @Override
        public boolean deregister() {
            // close secondary if registered or marked for re-register
            secondary.deregister();
            if (sendRegister(false, primary)) {
                setState(PrimaryState.LOGOFF_STARTING);
                return true;
            }
            setState(PrimaryState.STOPPED);
            return false;
        }
        @Override
        public boolean forceReRegister() {
            reReqRequired = true;
            return true;
        }
        RegisteringSecondaryState() {
            owner = PrimaryManager.this;
        }
        @Override
        public void onRegisterAck(
                int sequence,
                int uid,
                int clientId,
                boolean requestReq,
                int status,
                int lifetime,
                int redundancyStatus,
                boolean isAuthAlgo,
                boolean valid) {
            // IDLE needs the primary still to pass isReady(true). Retry counters are not reset
            // here.
            if (handleRegisterAck(secondary, sequence, uid, clientId, requestReq, status, lifetime, redundancyStatus, isAuthAlgo, valid)) {
                if (primary.isReady(true))
                    setState(PrimaryState.IDLE);
                else
                    setState(PrimaryState.SECONDARY_ONLY);
            }
        }
        @Override
        public void onDisconnected(SignalingConnection socket) {
            if (socket == secondary) {
                if (primary.isReady(true))
                    setState(PrimaryState.DEGRADED);
                else if (primary.isReady(false))
                    setState(PrimaryState.NETWORK_OFFLINE);
                else
                    setState(PrimaryState.UNREGISTERED);
            } else {
                // Just in case primary loss event missed
                if (!primary.isReady(false))
                    setState(PrimaryState.UNREGISTERED);
            }
        }

        @Override
        public void onResponseTimeout() {
            // Close or drop the secondary, then run the disconnect handling directly.
            if (secondary.isReady(false))
                secondary.disconnect();
            else
                secondary.deregister();
            onDisconnected(secondary);
        }

        @Override
        public void onReRegTimeout() {
            PrimaryState s = state.getState();
            Debug.debug2(2, "RP: ", s, ".reRegTimerExpired");
            reReqRequired = true;
        }
    }
    final class IdleState extends BaseState
    {
        private PrimaryManager owner;
        @Override
        public PrimaryState getState() { return PrimaryState.IDLE; }
        IdleState() {
            owner = PrimaryManager.this;
        }

        @Override
        public boolean forceReRegister() {
            // Posted, so the re-register runs from the event queue after the caller returns.
            eventQueue.enqueue(new ReRegEvent());
            return true;
        }
        @Override
        public boolean updateServiceStates() {
            // Makes the next successful primary ack with a lifetime report onServiceStateUpdate.
            pendingRegister = true;
            if (sendRegister(true, primary)) {
                setState(PrimaryState.REGISTERING);
                return true;
            }
            if (state != stoppedState) {
                // For type 1 the other server takes over as primary, the register goes to it, and
                // the state becomes REGISTERING.
                if (redundancyType == 1) {
                    Debug.debug0(4, "RP: updateServiceStates, swap sockets");
                    SignalingConnection t = primary;
                    primary = secondary;
                    secondary = t;
                    secondary.deregister();
                    listener.onConnectionChanged(true, primary);
                    if (primary.isReady(true) && sendRegister(true, primary)) {
                        setState(PrimaryState.REGISTERING);
                        return true;
                    }
                    if (state != stoppedState) {
                        if (primary.isReady(false) || secondary.isReady(false))
                            setState(PrimaryState.NETWORK_OFFLINE);
                        else
                            setState(PrimaryState.UNREGISTERED);
                    }
                } else if (redundancyType == 0) {
                    // For type 0 the roles stay, and the register goes to the secondary only.
                    if (secondary.isReady(true)) {
                        setState(PrimaryState.SECONDARY_ONLY);
                        // Start register now
                        state.onReRegTimeout();
                        return true;
                    } else if (primary.isReady(false) || secondary.isReady(false)) {
                        setState(PrimaryState.NETWORK_OFFLINE);
                    } else {
                        setState(PrimaryState.UNREGISTERED);
                    }
                } else {
                    setState(PrimaryState.UNREGISTERED);
                }
            }
            return false;
        }
        @Override
        public boolean deregister() {
            if (sendRegister(false, primary)) {
                setState(PrimaryState.LOGOFF_STARTING);
                return true;
            }
            setState(PrimaryState.STOPPED);
            return false;
        }
        @Override
        public void onDisconnected(SignalingConnection socket) {
            // Type 1 promotes the secondary socket to primary. Type 0 keeps the roles and
            // registers with the secondary. Without redundancy the cycle restarts.
            if (redundancyType >= 0) {
                if (socket != primary) {
                    Debug.debug0(4, "RP: secondary disconnected");
                    if (primary.isReady(true))
                        setState(PrimaryState.DEGRADED);
                    else if (primary.isReady(false))
                        setState(PrimaryState.NETWORK_OFFLINE);
                    else
                        setState(PrimaryState.UNREGISTERED);
                } else if (redundancyType == 1) {
                    Debug.debug0(4, "RP: primary disconnected, swap sockets");
                    SignalingConnection t = primary;
                    primary = secondary;
                    secondary = t;

                    listener.onConnectionChanged(true, primary);
                    if (primary.isReady(true))
                        setState(PrimaryState.DEGRADED);
                    else if (primary.isReady(false))
                        setState(PrimaryState.NETWORK_OFFLINE);
                    else
                        setState(PrimaryState.UNREGISTERED);
                } else {
                    Debug.debug0(4, "RP: primary disconnected, check-in with secondary");
                    if (secondary.isReady(true)) {
                        setState(PrimaryState.SECONDARY_ONLY);
                        // start re-register attempt on secondary immediately.
                        state.onReRegTimeout();
                        // Runs after entering SECONDARY_ONLY has already scheduled its retry, so
                        // only later retries start from count 0.
                        resetRetryCounters();
                    } else if (primary.isReady(false))
                        setState(PrimaryState.NETWORK_OFFLINE);
                    else
                        setState(PrimaryState.UNREGISTERED);
                }
            } else {
                setState(PrimaryState.UNREGISTERED);
            }
        }
        /**
         * Periodic re-register, driven by the timer set from the ack lifetime.
         */
        @Override
        public void onReRegTimeout() {
            PrimaryState s = state.getState();
            Debug.debug2(2, "RP: ", s, ".reRegTimerExpired");

            if (sendRegister(true, primary))
                setState(PrimaryState.REGISTERING);
            else if (state != stoppedState) {
                if (redundancyType == 1) {
                    Debug.debug0(4, "RP: reRegTimerExpired, register failed, swap sockets");
                    SignalingConnection t = primary;
                    primary = secondary;
                    secondary = t;
                    secondary.deregister();
                    listener.onConnectionChanged(true, primary);
                    if (primary.isReady(true) && sendRegister(true, primary))
                        setState(PrimaryState.REGISTERING);
                    else if (state != stoppedState) {
                        if (primary.isReady(false) || secondary.isReady(false))
                            setState(PrimaryState.NETWORK_OFFLINE);
                        else
                            setState(PrimaryState.UNREGISTERED);
                    }

                } else if (redundancyType == 0) {
                    if (secondary.isReady(true)) {
                        setState(PrimaryState.SECONDARY_ONLY);
                        // Start register now
                        state.onReRegTimeout();
                    } else if (primary.isReady(false) || secondary.isReady(false))
                        setState(PrimaryState.NETWORK_OFFLINE);
                    else
                        setState(PrimaryState.UNREGISTERED);
                } else {
                    if (primary.isReady(false) || secondary.isReady(false))
                        setState(PrimaryState.NETWORK_OFFLINE);
                    else
                        setState(PrimaryState.UNREGISTERED);
                }
            }
        }
    }

    /**
     * Degraded state: registered with the primary only,
     * retries the secondary connection
     */
    final class DegradedState extends BaseState
    {
        /**
         * Used by scheduleAutoRetry only in this state; reset on IDLE and by reset().
         */
        int retryCount = 0;
        long degradedSince = 0;
        /**
         * True means the next entry to DEGRADED stamps degradedSince.
         */
        boolean startPending = true;
        private PrimaryManager owner;

        DegradedState() {
            owner = PrimaryManager.this;
        }

        @Override
        public PrimaryState getState() { return PrimaryState.DEGRADED; }

        @Override
        public boolean forceReRegister() {
            eventQueue.enqueue(new ReRegEvent());
            return true;
        }

        @Override
        public boolean updateServiceStates() {
            pendingRegister = true;
            if (sendRegister(true, primary)) {
                setState(PrimaryState.REGISTERING);
                return true;
            }
            if (state != stoppedState) {
                if (primary.isReady(false) || secondary.isReady(false))
                    setState(PrimaryState.NETWORK_OFFLINE);
                else
                    setState(PrimaryState.UNREGISTERED);
            }
            return false;
        }

        @Override
        public boolean deregister() {
            if (sendRegister(false, primary)) {
                setState(PrimaryState.LOGOFF_STARTING);
                return true;
            }
            setState(PrimaryState.STOPPED);
            return false;
        }
        @Override
        public void onDisconnected(SignalingConnection socket) {
            // Events for the secondary are ignored here.
            if (socket == primary) {
                if (primary.isReady(false))
                    setState(PrimaryState.NETWORK_OFFLINE);
                else
                    setState(PrimaryState.UNREGISTERED);
            }
        }
        @Override
        public void onReRegTimeout() {
            PrimaryState s = state.getState();
            Debug.debug2(2, "RP: ", s, ".reRegTimerExpired");
            if (sendRegister(true, primary))
                setState(PrimaryState.REGISTERING);
            else if (state != stoppedState) {
                if (primary.isReady(false) || secondary.isReady(false))
                    setState(PrimaryState.NETWORK_OFFLINE);
                else
                    setState(PrimaryState.UNREGISTERED);
            }
        }

        @Override
        public void onAutoRetryTimeout() {
            PrimaryState s = state.getState();
            Debug.debug2(2, "RP: ", s, ".autoRetryTimerExpired");

            // 600000 ms is ten minutes after the first entry of this degraded episode. After that
            // no more secondary attempts are made until the state changes.
            if (platformUtil.getTimeMs() - degradedSince < 600000) {
                // Only try to connect to the secondary since this is degraded mode.
                if (connect(secondary, secondaryName, true)) {
                    setState(PrimaryState.CONNECTING_S);
                    return;
                }
                scheduleAutoRetry();
            } else {
                Debug.debug0(2, "RP: Not doing auto retry connect in degraded state because ten minutes has elapsed");
            }
        }
    }
    /**
     * Waits for the deregister ack. An ack, a disconnect or a response timeout all end in STOPPED,
     * and setState allows no other exit.
     */
    final class DeregisterState extends BaseState
    {
        private PrimaryManager owner;
        @Override
        public PrimaryState getState() { return PrimaryState.LOGOFF_STARTING; }

        DeregisterState() {
            owner = PrimaryManager.this;
        }

        @Override
        public boolean deregister()
        {
            // still deregistering, don't do anything
            return true;
        }

        @Override
        public boolean forceReRegister()
        {
            // Accepted but does nothing.
            return true;
        }

        @Override
        public void onRegisterAck(
                int sequence,
                int uid,
                int clientId,
                boolean requestReq,
                int status,
                int lifetime,
                int redundancyStatus,
                boolean isAuthAlgo,
                boolean valid) {
            setState(PrimaryState.STOPPED);
        }

        @Override
        public void onDisconnected(SignalingConnection socket) {
            setState(PrimaryState.STOPPED);
        }

        @Override
        public void onResponseTimeout() {
            setState(PrimaryState.STOPPED);
        }
    }

    /**
     * Secondary only state: registered with the secondary only,
     * retries the primary connection.
     */
    final class SecondaryOnlyState extends BaseState
    {
        long secondaryOnlySince = 0;
        private PrimaryManager owner;
        SecondaryOnlyState() {
            owner = PrimaryManager.this;
        }
        @Override
        public PrimaryState getState()
        { return PrimaryState.SECONDARY_ONLY; }
        @Override
        public boolean forceReRegister()
        {
            // Tries the primary at once.
            eventQueue.enqueue(new AutoRetryEvent());
            return true;
        }
        @Override
        public void onDisconnected(SignalingConnection socket)
        {
            if (socket == secondary)
            {
                if (primary.isReady(false))
                { setState(PrimaryState.NETWORK_OFFLINE); }
                else
                { setState(PrimaryState.UNREGISTERED); }
            }
        }

        @Override
        public void onAutoRetryTimeout() {
            PrimaryState s = state.getState();
            Debug.debug2(2, "RP: ", s, ".autoRetryTimerExpired");

            // Only attempt connection to primary
            if (connect(primary, primaryName, true)) {
                setState(PrimaryState.CONNECTING);
                return;
            }
            scheduleAutoRetry();
        }

        @Override
        public void onReRegTimeout() {
            PrimaryState s = state.getState();
            Debug.debug2(2, "RP: ", s, ".reRegTimerExpired");
            // Re-register with the secondary. Other states call this right after entering
            // SECONDARY_ONLY to start a secondary register at once.
            if (sendRegister(true, secondary))
                setState(PrimaryState.REGISTERING_S);
            else if (state != stoppedState) {
                if (primary.isReady(false) || secondary.isReady(false))
                    setState(PrimaryState.NETWORK_OFFLINE);
                else
                    setState(PrimaryState.UNREGISTERED);
            }
        }
    }

    /**
     * Disconnected state
     */
    final class DisconnectedState extends BaseState
    {
        /**
         * Stamped by setState on first entry. NETWORK_OFFLINE re-entered more than 60 s later becomes
         * UNREGISTERED.
         */
        long disconnectedSince = 0;
        private PrimaryManager owner;
        DisconnectedState() {
            owner = PrimaryManager.this;
        }
        @Override
        public PrimaryState getState()
        { return PrimaryState.NETWORK_OFFLINE; }
        @Override
        public boolean forceReRegister()
        {
            eventQueue.enqueue(new AutoRetryEvent());
            return true;
        }

        @Override
        public boolean updateServiceStates() {
            // Marks the session restore and tries to reconnect at once.
            pendingRegister = true;
            return forceRegister();
        }

        @Override
        public boolean deregister() {
            // Stops without sending anything and reports false.
            setState(PrimaryState.STOPPED);
            return false;
        }
        @Override
        public void onDisconnected(SignalingConnection socket) {
            PrimaryState s = state.getState();
            Debug.debug2(2, "RP: ", s, ".disconnected is weird");
            // Only the primary's readiness decides: if it no longer looks ready the cycle
            // restarts, otherwise another retry is scheduled.
            if (!primary.isReady(false))
                setState(PrimaryState.UNREGISTERED);
            else
                scheduleAutoRetry();
        }

        @Override
        public void onReRegTimeout() {
            PrimaryState s = state.getState();
            Debug.debug2(2, "RP: ", s, ".reRegTimerExpired");
            // A due re-register is not attempted here; the protocol restarts from UNREGISTERED.
            setState(PrimaryState.UNREGISTERED);
        }

        @Override
        public void onAutoRetryTimeout() {
            // try to reestablish connection to primary server
            if (connect(primary, primaryName, true))
                setState(PrimaryState.CONNECTING);
            else
                scheduleAutoRetry();
        }
    }

    /**
     * Returns to an unregistered baseline. Retry counters, sequence, the primary/secondary swap,
     * names, redundancyType and any open failure report are kept.
     */
    private void reset() {
        Debug.debug0(4, "RP: reset");
        platformUtil.cancelTimer(responseTimer);
        platformUtil.cancelTimer(reRegTimer);
        platformUtil.cancelTimer(locUpTimer);
        platformUtil.cancelTimer(autoRetryTimer);
        configuredPrimary.deregister();
        configuredSecondary.deregister();
        network.cancelResolveHostname(null);
        pendingRegister = false;
        serviceStateChangePending = false;
        reReqRequired = false;
        // Signing stays enabled on sockets where onSecured set it; the connecting states apply this
        // flag again on connect.
        verifyServerKey = false;
        networkChanging = false;
        registerLifetime = 0;
        serverAuthenticated = false;
        challengeSeq = -1;
        degradedState.retryCount = 0;
        degradedState.startPending = true;
        secondaryOnlyState.secondaryOnlySince = 0;
        disconnectedState.disconnectedSince = 0;
        codec.setPlatformInfo(platformInfo);
    }

    /**
     * Marks the network down, which stops new auto-retry timers, and opens or updates the failure
     * report. The registration state itself is left as is.
     */
    public void lowerLayerDown(int reason) {
        PrimaryState s = state.getState();
        Debug.debug3(8, "RP: lowerLayerDown state=", s, ", reason=", reason);

        lowerLayerUp = false;

        // Reason 1 is stored as 3, reason 2 as 4 and any other as 2; the value is logged as REASON
        // when the report is sent. On an already open report only this field changes.
        int nfRreason = 2;
        if (reason == 1) {
            nfRreason = 3;
        } else
        if (reason == 2) {
            nfRreason = 4;
        }

        startTransactionEvent();
        networkFailureReport.sent = nfRreason;
    }

    /**
     * States waiting for a retry try again at once, and IDLE re-registers. Other states continue
     * what they are doing.
     */
    public void lowerLayerUp () {
        lowerLayerUp = true;
        switch (state.getState()) {
            case UNREGISTERED:
            case DEGRADED:
            case SECONDARY_ONLY:
            case NETWORK_OFFLINE:
                // Retry immediately instead of waiting for the timer
                eventQueue.enqueue(new AutoRetryEvent());
                break;
            case IDLE:
                forceRegister();
                break;
        }
    }

    /**
     * Tears down both connections after a network change. Nothing happens while STOPPED.
     */
    public void networkChanged() {
        final PrimaryState s = state.getState();
        final boolean primaryOk = primary.isReady(false);

        Debug.debug3(8, "RP: networkChanged state=", s, ", primaryReady=", primaryOk ? "Yes" : "No");

        if (s != PrimaryState.STOPPED) {

            // Cached DNS results may be stale after a network change
            primary.clearDns();
            secondary.clearDns();

            // In the UNREGISTERED branch below, setState runs reset(), which clears this flag
            // again. It survives only the NETWORK_OFFLINE branch, until IDLE or DEGRADED is entered.
            networkChanging = true;

            if (primaryOk) {
                primary.disconnect();
                if (secondary.isReady(false)) {
                    secondary.disconnect();
                } else {
                    secondary.deregister();
                }
                // Disconnect callbacks for these sockets arrive later in DisconnectedState.
                setState(PrimaryState.NETWORK_OFFLINE);
            } else
            {
                primary.deregister();
                secondary.deregister();
                // Entering UNREGISTERED schedules the retry timer; the event below cancels it and
                // retries at once.
                setState(PrimaryState.UNREGISTERED);

                // Kick-start unregistered state
                eventQueue.enqueue(new AutoRetryEvent());
            }
        }
    }

    /**
     * Runs a retry from the event queue in whatever state is current when processed. The timer is
     * cancelled first so the same retry is not run again on expiry.
     */
    final class AutoRetryEvent extends EventQueue.Event {
        private PrimaryManager owner;
        @Override
        public void process()
        {
            owner.platformUtil.cancelTimer(autoRetryTimer);
            state.onAutoRetryTimeout();
        }

        AutoRetryEvent() {
            owner = PrimaryManager.this;
        }
    }
    /**
     * Same pattern for the re-register timer.
     */
    final class ReRegEvent extends EventQueue.Event {
        private PrimaryManager owner;
        @Override
        public void process()
        {
            owner.platformUtil.cancelTimer(reRegTimer);
            state.onReRegTimeout();
        }
        ReRegEvent() {
            owner = PrimaryManager.this;
        }
    }

    public void setForceRegister(boolean forceRegister) {
        this.forceRegister = forceRegister;
    }

    public LinkedHashMap<String, String> getDebugInfo() {
        final LinkedHashMap<String, String> status = new LinkedHashMap<>(15);
        status.put("RegisterProc", null);
        status.put("lowerLayerUp", String.valueOf(lowerLayerUp));
        status.put("redundancyType", String.valueOf(redundancyType));
        status.put("Primary Server", null);
        status.put("Name", primaryName);

        StringBuilder sb = new StringBuilder();
        Network.IpAddress remote = primary.getIpAddress();
        if (remote != null && remote.address != null)
            sb.append(Helpers.toHexString(remote.address));
        else
            sb.append("null");
        sb.append(':'); sb.append(primary.getRemotePort());
        status.put("Remote IP:Port", sb.toString());

        status.put("State", String.valueOf(primary.getState()));
        status.put("Last Use", String.valueOf(primary.getLastTxMs()));

        status.put("Secondary Server", null);
        status.put("Secondary Name", secondaryName);
        sb.setLength(0);
        remote = secondary.getIpAddress();
        if (remote != null && remote.address != null)
            sb.append(Helpers.toHexString(remote.address));
        else
            sb.append("null");
        sb.append(':'); sb.append(secondary.getRemotePort());
        status.put("Secondary Remote IP:Port", sb.toString());

        status.put("Secondary State", String.valueOf(secondary.getState()));
        status.put("Secondary Last Use", String.valueOf(secondary.getLastTxMs()));
        return status;
    }

    /**
     * Moves to newState and runs its entry actions. The loop repeats only when a time-limited
     * state has expired: re-entering SECONDARY_ONLY after more than 30 s, or NETWORK_OFFLINE after
     * more than 60 s, counted from their first entry, turns into UNREGISTERED. Asking for the
     * current state returns early and does not notify the listener. The trailing steps run the new
     * state's handlers, so setState can be re-entered from inside itself.
     */
    private void setState(PrimaryState newState) {
        PrimaryState oldState;
        while (true) {
            oldState = state.getState();
            Debug.debug3(4, "RP: StateChange: ", oldState, "->", newState);
            if (oldState == newState) {
                Debug.debug1(8, "RP: Same state in setState: ", oldState);
                return;
            }
            // LOGOFF_STARTING can only be left for STOPPED. Any other target is replaced, so a late
            // disconnect or timeout cannot restart registration after a deregister was sent.
            if (oldState == PrimaryState.LOGOFF_STARTING && newState != PrimaryState.STOPPED) {
                // after send deregister, only response is STOPPED
                Debug.debug0(2, "RP: Invalid state change from de-register. Force stopped");
                newState = PrimaryState.STOPPED;
            }

            // Go back to initial retry parameters if:
            if (oldState == PrimaryState.DEGRADED ||
                    oldState == PrimaryState.SECONDARY_ONLY ||
                    oldState == PrimaryState.NETWORK_OFFLINE) {
                if (newState == PrimaryState.UNREGISTERED) {
                    resetRetryCounters();
                }
            }

            // The ten-minute degraded window starts only on the first entry of an episode.
            // startPending is set again on IDLE, AUTHENTICATED_P, AUTHENTICATED_S and reset(), but
            // not on REGISTERING. A DEGRADED -> REGISTERING -> DEGRADED round therefore keeps the
            // original start time.
            if (newState == PrimaryState.DEGRADED) {
                if (degradedState.startPending) {
                    degradedState.startPending = false;
                    degradedState.degradedSince = platformUtil.getTimeMs();
                }
            }

            // Every transition drops the response and auto-retry timers, and the cases below
            // restart whichever one the new state needs. The re-register timer keeps running
            // across state changes.
            platformUtil.cancelTimer(responseTimer);
            platformUtil.cancelTimer(autoRetryTimer);

            switch (newState) {
                case STOPPED:
                    state = stoppedState;
                    reset();
                    break;
                case UNREGISTERED:
                    state = unregisteredState;
                    // reset() unregisters both sockets and clears the flags, then the retry timer
                    // is scheduled. UnregisteredState.onAutoRetryTimeout does the reconnect.
                    reset();
                    scheduleAutoRetry();
                    break;
                case CONNECTING:
                    state = connectingState;
                    break;
                case REGISTERING:
                    state = registeringState;
                    // Entering REGISTERING satisfies both pending requests, because the register
                    // just sent carries the current service states.
                    reReqRequired = false;
                    serviceStateChangePending = false;
                    startResponseTimer();
                    break;
                case AUTHENTICATED_P:
                    state = authenticatingState;
                    degradedState.startPending = true;
                    startResponseTimer();
                    break;
                case AUTHENTICATED_S:
                    state = keyAgreementState;
                    degradedState.startPending = true;
                    startResponseTimer();
                    break;
                case LOGOFF_STARTING:
                    state = deregisterState;
                    // start response timer
                    startResponseTimer();
                    break;
                case IDLE:
                    state = idleState;
                    networkChanging = false;
                    // Reset Degraded Mode State if we are now idle
                    degradedState.startPending = true;
                    degradedState.retryCount = 0;
                    secondaryOnlyState.secondaryOnlySince = 0;
                    disconnectedState.disconnectedSince = 0;
                    // If we are not in degraded mode
                    // reset the retry logic
                    resetRetryCounters();
                    break;
                case CONNECTING_S:
                    state = connectingSecondaryState;
                    break;
                case REGISTERING_S:
                    state = registeringSecondaryState;
                    // start register timeout timer
                    startResponseTimer();
                    break;
                case DEGRADED:
                    state = degradedState;
                    networkChanging = false;
                    // Disable any progress on disconnect state
                    secondaryOnlyState.secondaryOnlySince = 0;
                    disconnectedState.disconnectedSince = 0;
                    scheduleAutoRetry();
                    break;
                case SECONDARY_ONLY:
                    state = secondaryOnlyState;

                    // secondaryOnlySince stays set until IDLE, DEGRADED or reset() clears it, so
                    // repeated passes through this state share one 30 s limit. Example: first
                    // entry at t=100000 ms and re-entry at t=131000 ms give 31000 > 30000, and the
                    // loop continues as UNREGISTERED.
                    if (secondaryOnlyState.secondaryOnlySince == 0)
                        secondaryOnlyState.secondaryOnlySince = platformUtil.getTimeMs();
                    else {
                        long elapsedTime = platformUtil.getTimeMs() - secondaryOnlyState.secondaryOnlySince;
                        if (elapsedTime > 30000) {
                            Debug.debug1(2,
                                    "RP: Too long in secondary only state. Go unregistered. elapsed=", elapsedTime);
                            newState = PrimaryState.UNREGISTERED;
                            continue;
                        }
                    }
                    scheduleAutoRetry();
                    break;
                case NETWORK_OFFLINE:
                    state = disconnectedState;

                    // The same rule applies here with a 60 s limit. ConnectingState and
                    // ConnectingSecondaryState overwrite disconnectedSince right after entering,
                    // which restarts the limit from that disconnect.
                    if (disconnectedState.disconnectedSince == 0)
                        disconnectedState.disconnectedSince = platformUtil.getTimeMs();
                    else {
                        long elapsedTime = platformUtil.getTimeMs() - disconnectedState.disconnectedSince;
                        if (elapsedTime > 60000) {
                            Debug.debug1(2,
                                    "RP: Too long in disconnected state. Go unregistered. elapsed=", elapsedTime);
                            newState = PrimaryState.UNREGISTERED;
                            continue;
                        }
                    }
                    scheduleAutoRetry();
                    break;
            }
            break;
        }

        // notify the listener of the state change
        listener.onStateChanged(newState);

        // A failure report opens when a non-stopped state falls back to UNREGISTERED,
        // SECONDARY_ONLY or NETWORK_OFFLINE. It is sent once CONNECTING_S, IDLE or DEGRADED is
        // reached. Starting from STOPPED does not count as a failure.
        if (networkFailureReport == null &&
                oldState != PrimaryState.STOPPED &&
                (newState == PrimaryState.UNREGISTERED ||
                 newState == PrimaryState.SECONDARY_ONLY ||
                 newState == PrimaryState.NETWORK_OFFLINE)) {
            startTransactionEvent();
        } else if (networkFailureReport != null &&
                (newState == PrimaryState.CONNECTING_S ||
                newState == PrimaryState.IDLE ||
                newState == PrimaryState.DEGRADED)) {
            reportNetworkFailure();
        }

        // The deferred service-state update runs first, and the re-register check below is skipped
        // on this call. The flag is cleared only by entering REGISTERING or by reset(), not here.
        if (serviceStateChangePending &&
                (newState == PrimaryState.IDLE || newState == PrimaryState.DEGRADED)) {
            Debug.debug0(8, "RP: serviceStateChangePending");
            state.updateServiceStates();
            return;
        }
        // For IDLE and DEGRADED the flag stays set until the re-register reaches REGISTERING. For
        // SECONDARY_ONLY and NETWORK_OFFLINE it is cleared first, because their onReRegTimeout can
        // itself move to NETWORK_OFFLINE and would trigger this step again.
        if (reReqRequired &&
                (newState == PrimaryState.IDLE || newState == PrimaryState.DEGRADED ||
                        newState == PrimaryState.SECONDARY_ONLY || newState == PrimaryState.NETWORK_OFFLINE)) {
            Debug.debug0(8, "RP: reReqRequired");
            if (newState == PrimaryState.SECONDARY_ONLY || newState == PrimaryState.NETWORK_OFFLINE) {
                reReqRequired = false;
            }
            // The timer is cancelled because the re-register runs now. Its expiry would otherwise
            // send a second register.
            platformUtil.cancelTimer(reRegTimer);
            state.onReRegTimeout();
        }
    }

    /**
     * Performs key agreement with the server and sends the signed handset public key.
     */
    private boolean sendKeyAgreement(int sequence, int protocolVersion, byte[] publicKey, byte[] signatureR, byte[] signatureS) {
        // Requires a verified challenge response from the server.
        if (!serverAuthenticated) {
            Debug.debug0(2, "RP: Server not authenticated. Dropping KeyAgreement message");
            return false;
        }
        if (sequence != this.sequence) {
            Debug.debug3(2, "RP: Sequence mismatch in KeyAgreement: ",
                    Integer.toString(sequence), " != ", Integer.toString(this.sequence));
            return false;
        }
        // 48 bytes each for the signature R and S values
        byte[] handsetPublicKey;
        byte[] handsetSigR = new byte[48];
        byte[] handsetSigS = new byte[48];
        boolean ok;
        try {
            handsetPublicKey = voicePrivacy.getEcDhPublicKey();
            // The last argument is true only while no failover swap is in effect.
            ok = voicePrivacy.keyAgreement(publicKey, signatureR, signatureS, protocolVersion, configuredPrimary == primary);
            if (!ok) {
                Debug.debug0(2, "RP: Failed key agreement");
                return false;
            }
            ok = voicePrivacy.ecdsaSignData(handsetPublicKey, handsetSigR, handsetSigS);
            if (!ok) {
                Debug.debug0(2, "RP: Failed to sign handset public key");
                return false;
            }
        } catch (KeyInvalidException ex) {
            Debug.debug1(2, "RP: Fail keyAgreement: KeyInvalidException: ", ex.toString());
            Debug.exception(ex);
            return false;
        }
        Packet p = codec.buildKeyAgreement(sequence, protocolVersion, handsetPublicKey, handsetSigR, handsetSigS);
        codec.resetIdleSequence();
        // onSessionEnding is reported before the send, even if the send then fails.
        listener.onSessionEnding();
        return primary.onPacketReceived(p);
    }

    /**
     * Connects on the TLS port when the config has one, otherwise on the plain port.
     */
    private boolean connect(SignalingConnection socket, String hostname, boolean allowNoDnsLookup) {
        final boolean tls = config.tlsServerPort > 0;
        return socket.connect(tls, hostname, tls ? config.tlsServerPort : config.serverPort, allowNoDnsLookup);
    }

    /**
     * Start the response timer
     */
    private void startResponseTimer() {
        // 6 s, or 15 s for network type 20. Expiry goes to the current state's onResponseTimeout.
        long responseTimeout = 6000; // ms
        if (network.getNetworkType() == 20)
            responseTimeout = 15000;
        platformUtil.scheduleTimer(responseTimer, responseTimeout);
    }

    /**
     * Schedules the next connect attempt. Nothing is scheduled while the lower layer is down;
     * lowerLayerUp() posts an immediate retry instead.
     */
    private void scheduleAutoRetry() {
        if (!lowerLayerUp) {
            Debug.debug0(2, "RP: not starting auto retry timer because lowerLayerDown");
            return;
        }

        int retryCount;
        // DEGRADED counts on its own counter and stops retrying ten minutes after degradedSince.
        // All other states share this.retryCount. Both counters are post-incremented, so the first
        // call sees 0.
        if (state.getState() == PrimaryState.DEGRADED) {
            retryCount = degradedState.retryCount++;

            // Limit this to ten minutes.
            if (platformUtil.getTimeMs() - degradedState.degradedSince > 600 * 1000) {
                Debug.debug0(2, "RP: not starting auto retry timer in degraded state because ten minutes has elapsed");
                return;
            }
        } else {
            retryCount = this.retryCount++;
        }

        int delay;
        // After the quick attempts (counts 0..20), the delay doubles each time from 1 s and is
        // capped at 60 s for every network type. Count 21 waits 1000 ms, 22 waits 2000, 23 4000,
        // 24 8000, 25 16000, 26 32000, and 27 and later wait 60000.
        if (retryCount > 20) {
            int type = network.getNetworkType();
            delay = retryBackoff;
            retryBackoff <<= 1;
            if (type == 1 || type == 18) {
                if (retryBackoff > 60 * 1000)
                    retryBackoff = 60 * 1000;
            } else {
                if (retryBackoff > 60 * 1000)
                    retryBackoff = 60 * 1000;
            }
        } else {
            // Up to count 20 the backoff is pinned at 1 s, so the doubling above always starts
            // from 1000 ms. Count 0 retries after 10 ms.
            int type = network.getNetworkType();
            if (type == 1 || type == 18)
                retryBackoff = 1000;
            else
                retryBackoff = 1000;
            if (retryCount == 0)
                delay = 10; // immediate retry
            else
                delay = retryBackoff;
        }

        Debug.debug3(8, "RP: Start AutoRetryTimer count=", retryCount, ", timeout=", delay);
        platformUtil.scheduleTimer(autoRetryTimer, delay);
    }

    /**
     * Zeroes the shared counter and backoff. The values reached so far are copied into a pending
     * failure report first, so it records how many retries the outage took.
     */
    private void resetRetryCounters() {
        int type = network.getNetworkType();
        // Retry logic is a shared on primary or secondary
        if (networkFailureReport != null) {
            networkFailureReport.received = retryCount;
            networkFailureReport.errors = retryBackoff;
        }

        if (type == 1 || type == 18) {
            retryBackoff = 1000;
        } else {
            retryBackoff = 1000;
        }
        retryCount = 0;
    }

    /**
     * Opens a report only if none is pending. The timestamp, network type, signal strength and
     * location are therefore those of the first failure of an outage.
     */
    private void startTransactionEvent() {
        if (networkFailureReport == null) {
            Debug.debug0(8, "RP: initTransactionEvent");
            networkFailureReport = new TransactionEvent();
            // Seconds, truncated to int.
            // The report IE carries these as sequence, flags and priority.
            networkFailureReport.sequence = (int) (platformUtil.getTimeMs() / 1000);
            networkFailureReport.flags = network.getNetworkType();
            final SignalStrengthReport signalStrength = network.getSignalStrength();
            networkFailureReport.priority = signalStrength != null ? signalStrength.signalStrength : 0;
            if (location != null)
                networkFailureReport.location = location.getCurrentLocation(false);
        }
    }

    /**
     * Completes and hands off the pending report, then drops it so the next outage starts a new
     * one. received and errors are filled from the live counters only if resetRetryCounters has
     * not already stored them.
     */
    private void reportNetworkFailure() {
        if (networkFailureReport != null) {
            if (networkFailureReport.received == 0) {
                networkFailureReport.received = retryCount;
                networkFailureReport.errors = retryBackoff;
            }

            // Downtime in whole seconds since the report opened; both sides use getTimeMs() /
            // 1000.
            networkFailureReport.dropped = (int) (platformUtil.getTimeMs() / 1000 - networkFailureReport.sequence);
            Debug.debug5(8,
                    "RP: doTransactionEvent: fc=", networkFailureReport.received,
                    ", btm=", networkFailureReport.errors,
                    ", dt=", networkFailureReport.dropped);

            Debug.event("NETWORK_ONLINE NETWORK=%s REASON=%d COUNT=%d DOWNTIME=%d",
                    Network.networkTypeGetName(network.getNetworkType()),
                    networkFailureReport.sent,
                    networkFailureReport.received,
                    networkFailureReport.dropped);
            listener.onTransactionEvent(networkFailureReport);
            networkFailureReport = null;
        }
    }

    /**
     * Builds and sends a register (regState true) or deregister (false) on socket. The sequence is
     * bumped on every call, so replies to earlier requests are then ignored. When the server key
     * check fails the protocol stops and false is returned, which is why callers test state !=
     * stoppedState after a false return.
     */
    private boolean sendRegister(boolean regState, SignalingConnection socket)
    {
        // 8-bit wrap: 255 becomes 0.
        sequence = (sequence + 1) & 0xFF;
        if (verifyServerKey || config.certificate != null) {
            int vpRet = voicePrivacy.isServerPublicKeyValid(config.serverName);
            if (vpRet != 0) {
                Debug.debug0(1, "RP: Server public key untrusted");
                Debug.debug1(32, "RP: Server public key untrusted, serverName=", config.serverName);
                setState(PrimaryState.STOPPED);
                // Errors are reported only for a register; a failed deregister just stops.
                if (regState) {
                    if (vpRet == 10)
                        listener.onRegistrationFailure(Listener.FailureCode.CERT_EXPIRED, "Server public key expired");
                    else if (vpRet == 11)
                        listener.onRegistrationFailure(Listener.FailureCode.CERT_VERIFY_FAILED, "Server public key name mismatch");
                    else
                        listener.onRegistrationFailure(Listener.FailureCode.CERT_INVALID, "Server public key invalid, error=" + vpRet);
                }
                return false;
            }
            Debug.debug1(32, "RP: Server trusted, serverName=", config.serverName);
        }

        SocketState socketState = new SocketState();
        // The packet describes the other connection. It carries whether that connection passes
        // isReady(true), the current retry count if it does not, and its last activity.
        SignalingConnection s = (socket == primary) ? secondary : primary;
        socketState.active = s.isReady(true);
        socketState.level = socketState.active ? 0 : retryCount;
        socketState.timestamp = new Date(s.getLastTxMs());

        final ActiveCallState activeCalls = listener.getActiveCallState();
        Packet p = codec.buildRegister(sequence, config.userId, regState, config.globalToken, config.userToken,
                serviceStates, listener.getMaxCalls(), forceRegister, activeCalls != null ? activeCalls.activeCallIds : null, socketState);
        CallManagerImpl.SelectedTx sel;
        // Credentials go only with a register.
        if (regState && (sel = listener.getSelectedTx()) != null) {
            // PTX_CREDENTIAL IE
            CallContext.appendSelectedTx(p, sel.type, sel.id);
        }

        boolean isSend = socket.onPacketReceived(p);
        // The response timer starts with the send. setState cancels and restarts it when the
        // caller then changes state.
        if (isSend)
            startResponseTimer();
        return isSend;
    }
    /**
     * Validates a register ack and applies it to socket. Returns true only on success: status 0,
     * or status 10 when connectionChanged accepts. Every other outcome has either changed the
     * state already or been ignored.
     */
    private boolean handleRegisterAck(SignalingConnection socket, int sequence, int uid, int clientId, boolean requestReq, int status, int lifetime, int redundancyStatus, boolean isAuthAlgo, boolean valid) {
        Debug.debug3(8, "RP: registerAck: ", Integer.toString(status), ": ", Integer.toString(lifetime));
        // A reply to an older request is ignored without a state change.
        if (sequence != this.sequence) {
            Debug.debug3(8, "RP: Sequence Mismatch in RegisterAck: ", Integer.toString(sequence), " != ", Integer.toString(this.sequence));
            return false;
        }
        // If we have already done this one time, we must always verify we are using the right server
        if (verifyServerKey || config.certificate != null) {
            int errorCode = Listener.FailureCode.CERT_TRANSPARENCY_CHECK_FAILED;
            int vpRet = voicePrivacy.isServerPublicKeyValid(config.serverName);
            if (vpRet != 0) {
                Debug.debug3(1, "RP: Server public key untrusted, vpRet=", vpRet, ", serverName=", config.serverName);
                if (vpRet == 10)
                    errorCode = Listener.FailureCode.CERT_EXPIRED;
                else if (vpRet == 11)
                    errorCode = Listener.FailureCode.CERT_VERIFY_FAILED;
                else
                    errorCode = Listener.FailureCode.CERT_INVALID;
            } else
            if (!valid)
                Debug.debug1(32, "RP: Server trusted but signature on register ack failed, serverName=", config.serverName);

            if (!valid || vpRet != 0) {
                setState(PrimaryState.STOPPED);
                listener.onRegistrationFailure(errorCode, "register ack signature failed");
                return false;
            }
        }

        // Read before setUid below, so status 1 sees the uid from before this ack.
        int currentUid = codec.getUid();

        // Registration success
        if (status == 0) {
            // The same flag is passed to connectionChanged as isPrimary and also gates the
            // re-register timer below.
            if (isAuthAlgo)
                codec.setUid(clientId);

            // Only acks with a lifetime are checked. A protocol version below 12 stops the
            // protocol.
            if (lifetime > 0 && codec.getProtocolVersion() < 12) {
                Debug.debug1(2, "RP: No longer support protocol < 11, version=", codec.getProtocolVersion());
                setState(PrimaryState.STOPPED);
                listener.onProtocolVersion(codec.getProtocolVersion());
                return false;
            }

            // The check is skipped only for an ack on the secondary with the flag false. Otherwise
            // a failed check, which may have swapped sockets or changed state, aborts before the
            // socket is marked registered.
            if (!(!isAuthAlgo && socket == secondary) && !connectionChanged(redundancyStatus, isAuthAlgo, socket)) {
                Debug.debug0(2, "RP: Redundancy status check failed");
                return false;
            }

            // lifetime is in minutes: with 3 the socket counts as registered until now + 180000
            // ms.
            socket.setRegistered(true, platformUtil.getTimeMs() + lifetime * 60000);
            listener.onListSyncNeeded();

            if (requestReq) {
                Debug.debug0(8, "RP: ListReset");
                listener.onListReset();
            }

            // Don't update Existing timer on secondary update
            if (isAuthAlgo) {
                if (lifetime > 0) {
                    // Lifetimes 1 and 2 are raised to 3, the smallest value that gives a positive
                    // delay below: 2 would give -5000 ms.
                    if (lifetime < 3) {
                        Debug.debug1(1, "RP: lifetime is invalid: ", Integer.toString(lifetime));
                        registerLifetime = 3;
                    } else {
                        registerLifetime = lifetime;
                    }

                    // Default: three minutes -> (3 - 2) * 60 * 1000 - 5000 = 55 seconds
                    final int reRegDelay = (registerLifetime - 2) * 60 * 1000 - 5 * 1000;

                    // Example with lifetime 10: (10 - 2) * 60000 - 5000 = 475000 ms to the
                    // re-register, with the location update 20 s earlier at 455000 ms.
                    platformUtil.scheduleTimer(reRegTimer, reRegDelay);
                    if (location != null)
                        platformUtil.scheduleTimer(locUpTimer, reRegDelay - 20000);

                    // onServiceStateUpdate fires once after updateServiceStates, on the first primary
                    // ack with a lifetime.
                    if (pendingRegister) {
                        pendingRegister = false;
                        listener.onServiceStateUpdate();
                    }
                }
            }
            Debug.event("REGISTER %s=%s PORT=%d UID=%d NETWORK=%s",
                    socket == primary ? "PRIMARY" : "SECONDARY",
                    socket.getRemoteName(),
                    this.config.serverPort,
                    this.config.userId,
                    Network.networkTypeGetName(network.getNetworkType()));
            return true;
        }

        if (status == 1) {
            // When the uid read before this ack is 0xFFFF, the ack is treated as an authentication
            // failure and the protocol stops. Otherwise the session is retried from scratch at
            // once.
            if (currentUid != 0xFFFF) {
                Debug.debug0(8, "RP: Session was lost. Trying again.");
                resetRetryCounters();
                setState(PrimaryState.UNREGISTERED);
                eventQueue.enqueue(new AutoRetryEvent());
            } else {
                setState(PrimaryState.STOPPED);
                listener.onRegistrationFailure(Listener.FailureCode.LIFETIME_EXPIRED, null);
            }
            return false;
        }
        if (status == 2) {
            setState(PrimaryState.STOPPED);
            listener.onRegistrationFailure(Listener.FailureCode.AUTH_FAILED, null);
            return false;
        }
        if (status == 3) {
            // Entering UNREGISTERED schedules a retry. Cancelling it afterwards leaves the restart
            // to the SERVER_LOGOFF handler.
            setState(PrimaryState.UNREGISTERED);
            platformUtil.cancelTimer(autoRetryTimer);
            listener.onRegistrationFailure(Listener.FailureCode.SERVER_LOGOFF, null);
            return false;
        }
        if (status == 5) {
            setState(PrimaryState.STOPPED);
            listener.onRegistrationFailure(Listener.FailureCode.DEVICE_UNREGISTERED, null);
            return false;
        }
        if (status == 4) {
            setState(PrimaryState.STOPPED);
            listener.onRegistrationFailure(Listener.FailureCode.LOGON_FAILED, null);
            return false;
        }
        if (status == 6) {
            setState(PrimaryState.STOPPED);
            listener.onRegistrationFailure(Listener.FailureCode.ADDRESS_RESOLUTION_FAILED, null);
            return false;
        }
        if (status == 7) {
            setState(PrimaryState.STOPPED);
            listener.onRegistrationFailure(Listener.FailureCode.UNSUPPORTED, null);
            return false;
        }
        if (status == 10) {
            Debug.debug0(1, "RP: Got REGSITER_STATUS_STANDBY");
            // Standby defers entirely to connectionChanged. A true result lets the caller proceed
            // as on success, but the socket is not marked registered and no re-register timer is
            // set.
            return connectionChanged(redundancyStatus, isAuthAlgo, socket);
        }
        Debug.debug1(2, "RP: Unknown status code in RegisterAck: ", Integer.toString(status));
        return false;
    }
    /**
     * Answers the server's challenge and sends one of our own in the same message. The sequence
     * must match the last register.
     */
    private boolean sendChallengeResponse(int seq, int authAlgo, byte[] challenge) {
        if (seq != sequence) {
            Debug.debug3(8, "RP: Sequence mismatch in Authenticate: ",
                    Integer.toString(seq), " != ", Integer.toString(sequence));
            return false;
        }
        // Step 1: Sign the server's challenge with the ECDSA private key.
        byte[] signatureR = new byte[48];
        byte[] signatureS = new byte[48];
        boolean ok = voicePrivacy.ecdsaSignData(challenge, signatureR, signatureS);
        if (!ok) {
            Debug.debug0(8, "RP: Failed to generate ECDSA Challenge Response");
            return false;
        }
        // challengeSeq is -1 after reset() and after each processed response, so a new challenge
        // is generated then.
        if (challengeSeq != seq) {
            // Step 2: Generate and store a new server challenge.
            // A retry with the same sequence reuses the stored one.
            this.challenge = voicePrivacy.generateChallenge();
            challengeSeq = seq;
        }
        // Step 3:  Send response to Server's Authentication challenge and challenge for authentication.
        Packet chalResponse = CallContext.buildChallenge(seq, authAlgo, this.challenge, signatureR, signatureS);
        return primary.onPacketReceived(chalResponse);
    }

    /**
     * Processed in any state; a wrong state is only logged. serverAuthenticated is cleared first,
     * so a failed or throwing verify leaves it false and sendKeyAgreement then refuses to run. On
     * success the state is left for the next server message to drive.
     */
    private void handleChallengeResponse(byte[] serverChallenge, byte[] data) {
        if (state.getState() != PrimaryState.AUTHENTICATED_P)
            Debug.debug1(2, "RP: ChallengeResponse in wrong state ", state.getState());
        serverAuthenticated = false;
        challengeSeq = -1; // Clear the challenge since we already made use of it.
        // Step 4:  Verify the server's response to our challenge.
        try {
            serverAuthenticated = voicePrivacy.verifyChallengeResponse(this.challenge, serverChallenge, data);
            if (!serverAuthenticated)
                Debug.debug0(1, "RP: Server ChallengeResponse failed");
        } catch (KeyInvalidException e) {
            Debug.exception(e);
        } finally {
            // invalid, untrusted, failed should post errors
            if (!serverAuthenticated) {
                // The error reported depends on the server key check: 0 gives
                // RESOURCE_FAILURE, 10 expired, 11 name mismatch, and any other value
                // invalid.
                int vpRet = voicePrivacy.isServerPublicKeyValid(config.serverName);
                setState(PrimaryState.STOPPED);
                if (vpRet == 0)
                    listener.onRegistrationFailure(Listener.FailureCode.RESOURCE_FAILURE, null);
                else if (vpRet == 10)
                    listener.onRegistrationFailure(Listener.FailureCode.CERT_EXPIRED, "Server public key expired");
                else if (vpRet == 11)
                    listener.onRegistrationFailure(Listener.FailureCode.CERT_VERIFY_FAILED, "Server public key name mismatch");
                else
                    listener.onRegistrationFailure(Listener.FailureCode.CERT_INVALID, "vplib error=" + vpRet);
            }
        }
    }

    final class CodecListener implements CallContext.CallListener {
        private PrimaryManager owner;
        CodecListener() {
            owner = PrimaryManager.this;
        }
        @Override
        public void onFeatureSupported(int status) {
            Debug.debug1(8, "RP: feature supported ", status);
        }

        @Override
        public void onRegisterAck(
                int sequence,
                int uid,
                int clientId,
                boolean requestReq,
                int status,
                int lifetime,
                int redundancyStatus,
                boolean isAuthAlgo,
                boolean valid) {
            state.onRegisterAck(
                    sequence,
                    uid,
                    clientId,
                    requestReq,
                    status,
                    lifetime,
                    redundancyStatus,
                    isAuthAlgo,
                    valid);
        }

        @Override
        public void onChallenge(
                int sequence,
                int authAlgo,
                byte[] challenge) {
            state.onChallenge(sequence, authAlgo, challenge);
        }

        @Override
        public void onKeyAgreement(
                int sequence,
                int protocolVersion,
                byte[] publicKey,
                byte[] signatureR,
                byte[] signatureS) {
            state.onKeyAgreement(sequence, protocolVersion, publicKey, signatureR, signatureS);
        }

        @Override
        public void onChallengeResponse(byte[] serverChallenge, byte[] data) {
            handleChallengeResponse(serverChallenge, data);
        }

        @Override
        public void onProtocolVersion(int protocolVersion) {
            listener.onProtocolVersion(protocolVersion);
        }

        @Override
        public void onSubProtocolVersion(int subProtocolId, int protocolVersion) {
            listener.onModuleVersion(subProtocolId, protocolVersion);
        }

        @Override
        public void onSecured() {
            // Verify the server key from now on and enable signing on both configured connections.
            verifyServerKey = true;
            // reset() clears verifyServerKey again, but signing set here is not undone there.
            configuredPrimary.setSigningEnabled(true);
            configuredSecondary.setSigningEnabled(true);
        }

        @Override
        public void onSessionReset() {
            listener.onSessionReset();
        }

        @Override
        public void onConfigUpdateRequired(String label) {
            Debug.debug0(2, "RP: Got configUpdateInd");
            listener.onConfigUpdateRequired(label);
        }
    }

    /**
     * Bound to one socket object, so events keep identifying the connection by identity after
     * primary and secondary are swapped.
     */
    final class SocketListener implements SignalingConnection.SignalingListener {
        private final SignalingConnection socket;
        private PrimaryManager owner;
        SocketListener(SignalingConnection socket) {
            owner = PrimaryManager.this;
            this.socket = socket;
        }

        @Override
        public void onStateChanged(SignalingConnection.ConnState socketState) {
            // Other socket states are not forwarded.
            if (socketState == SignalingConnection.ConnState.CONNECTED)
                state.onConnected(socket);
            else if (socketState == SignalingConnection.ConnState.DISCONNECTED)
                state.onDisconnected(socket);
        }

        @Override
        public void onPacketReceived(Packet p) {
            codec.dispatch(p, socket);
        }

        @Override
        public boolean onResolveHost(TcpSocket s, String hostname) {
            // The last argument is true when this socket currently holds the primary role.
            return network.resolveHostname(s, hostname, socket == primary);
        }

        @Override
        public void onRttSample(long latency) {
            // Time sync comes only from the primary, only with a positive latency, and only while
            // enabled.
            if (socket == primary && latency > 0)
                listener.onSocketRtt(latency);
        }
    }
}
