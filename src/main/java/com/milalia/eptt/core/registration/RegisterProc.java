package com.milalia.eptt.core.registration;

import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.common.PlatformInfo;
import com.milalia.eptt.core.common.ServiceStates;
import com.milalia.eptt.core.command.CommandQueue;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Location;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.core.platform.VoicePrivacy;
import com.milalia.eptt.core.signaling.CallTimers;
import com.milalia.eptt.core.signaling.NetworkFailureReport;
import com.milalia.eptt.core.signaling.RedundancyInfo;
import com.milalia.eptt.core.signaling.SignalingConnection;
import com.milalia.eptt.core.voiceprivacy.KeyInvalidException;

import java.util.Date;

public final class RegisterProc {
    
    private Util platformUtil;
    private Network network;
    private VoicePrivacy voicePrivacy;
    private Location location = null;
    /**
     * Commands enqueued here (AutoRetryEvent, ReRegEvent) run later, outside the current call, so
     * a forceReRegister or lowerLayerUp call returns before the retry or re-register actually
     * happens.
     */
    private CommandQueue eventQueue;
    /**
     * Builds the outgoing register, challenge-response, authenticate and key-agreement packets,
     * holds the session id and protocol version, and reports parsed server messages back through
     * ManagerListenerImpl.
     */
    private CallTimers connectionManager;
    /**
     * Sequence number of the last register sent, kept in 0..255 by sendRegister; acks, challenges,
     * authenticate and key-agreement messages are accepted only when their seq equals it. Example:
     * after 255 the next register uses (255 + 1) % 256 = 0.
     */
    private int sequence = 0;
    private Configuration config = null;
    private PlatformInfo platformInfo = null;
    private ServiceStates serviceStates = null;
    /**
     * Lifetime in minutes from the last successful ack; handleRegisterAck raises a primary-role
     * lifetime of 1 or 2 to 3 before scheduling the re-register timer.
     */
    private int registerLifetime = 0;

    /**
     * Set by the registered states before a service-change register; the next successful ack
     * clears it and calls onFirstRegistered.
     */
    private boolean ackPending = false;
    /**
     * Set by BaseState.onServiceStateChange when a change arrives while no register can be sent;
     * setState replays it on entering IDLE or DEGRADED and clears it on entering REGISTERING.
     */
    private boolean serviceChangePending = false;
    /**
     * Deferred re-register request, set when a re-register is asked for during the secondary
     * handshake or after a role swap; setState replays it on entering IDLE, DEGRADED or
     * SECONDARY_ONLY and clears it on entering REGISTERING.
     */
    private boolean reRegRequired = false;
    /**
     * True while the listener has not been told that registration is up; it becomes false on the
     * first successful primary-role ack or on entering CONNECTING_S, IDLE or DEGRADED, and returns
     * to true whenever onDeregistered is sent.
     */
    private boolean notReported = true;
    /**
     * Signing flag copied onto a connection as soon as it connects in ConnectingState or
     * ConnectingSecondaryState; set by onSigningEnabled and cleared by reset.
     */
    private boolean connectedFlag = false;    
    /**
     * Handset challenge sent in the Authenticate message and later checked by
     * handleChallengeResponse; challengeSeq records the sequence it was made for, and -1 forces a
     * fresh one.
     */
    private byte[] challenge = null;
    private int challengeSeq = -1;
    /**
     * Set only by a verified server challenge response; onKeyAgreement drops every key-agreement
     * message while it is false.
     */
    private boolean serverAuthenticated = false;
    /**
     * Passed unchanged into every register packet; set by setFlag.
     */
    private boolean notifyFlag = false;

    /* Timers */
    private ResponseTimer responseTimer = new ResponseTimer();
    /**
     * Fires shortly before the registration lifetime ends (scheduled in handleRegisterAck); the
     * location timer below is scheduled 20 s earlier than it, and the auto-retry timer drives
     * reconnect attempts.
     */
    private ReRegisterTimer reRegTimer = new ReRegisterTimer();
    private LocationUpdateTimer locUpTimer = new LocationUpdateTimer();
    private AutoRetryTimer autoRetryTimer = new AutoRetryTimer();
    /**
     * Delay in ms for the next auto-retry timer: 1000 for the first 21 attempts, then doubled
     * after each attempt up to 60000; recordRetryStats puts it back to 1000.
     */
    private int autoRetryDelay = 1000;
    /**
     * Auto retries since the last success, counted outside DEGRADED; copied into failure reports
     * and, while the other connection is not registered, into the RedundancyInfo of each register.
     */
    private int retryCount = 0;

    /* Connection and Host info */
    private int redundancyType = -1;
    /**
     * primaryConnection and secondaryConnection are the fixed objects from the constructor;
     * primaryConn and secondaryConn below are the roles, which swap between those objects on
     * failover and are restored by UnregisteredState.onAutoRetryTimeout.
     */
    private SignalingConnection primaryConnection = null;
    private SignalingConnection secondaryConnection = null;
    private SignalingConnection primaryConn = null;
    private SignalingConnection secondaryConn = null;
    /**
     * Host names from the configuration with their resolved addresses and address types; a null
     * address means not resolved yet, and names swap independently of the connection roles.
     */
    private String primaryName = null;
    private int primaryAddrType = 0;
    private byte[] primaryAddress = null;
    private String secondaryName = null;
    private int secondaryAddrType = 0;
    private byte[] secondaryAddress = null;

    /* State Machine */
    private boolean lowerLayerUp = true;
    /**
     * Set when the connection holding the primary role reports REGISTERED; setState calls
     * onPendingComplete and clears it on the next entry to IDLE, DEGRADED, CONNECTING_S or
     * REGISTERING_S.
     */
    private boolean pendingReady = false;
    /**
     * Created lazily by initFailureReport when registration is lost or the lower layer drops,
     * filled with retry figures, and handed to the listener and dropped by sendFailureReport once
     * registration is back.
     */
    private NetworkFailureReport failureReport = null;
    /**
     * One object per state, reused for every visit, so per-state data such as DegradedState's
     * retry count and start time persist until reset or IDLE clears them.
     */
    private StoppedState stoppedState = new StoppedState();
    private UnregisteredState unregisteredState = new UnregisteredState();
    private DnsResolveState dnsResolveState = new DnsResolveState();
    private DnsResolveSecondaryState dnsResolveSecState = new DnsResolveSecondaryState();
    private ConnectingState connectingState = new ConnectingState();
    private RegisteringState registeringState = new RegisteringState();
    private AuthenticatingState authenticatingState = new AuthenticatingState();
    private KeyAgreementState keyAgreementState = new KeyAgreementState();

    private DeregisterState deregisterState = new DeregisterState();
    private ConnectingSecondaryState connectingSecState = new ConnectingSecondaryState();
    private RegisteringSecondaryState registeringSecState = new RegisteringSecondaryState();
    private IdleState idleState = new IdleState();
    private DegradedState degradedState = new DegradedState();
    private SecondaryOnlyState secondaryOnlyState = new SecondaryOnlyState();
    /**
     * Every dispatch goes through this field, and it is replaced only inside setState.
     */
    private BaseState currentState = stoppedState;

    private RegisterListener listener = null;

    /**
     * Relays messages parsed by the connection manager: register acks, auth challenges,
     * authenticate and key agreement go to the current state, so the same message acts differently
     * per state; challenge responses go to handleChallengeResponse and the rest straight to the
     * listener.
     */
    final class ManagerListenerImpl implements CallTimers.ManagerListener {
        
        private RegisterProc proc;

        private ManagerListenerImpl() {
            proc = RegisterProc.this;
        }

        @Override
        public final void onPolicyChanged(int value) { 
            proc.listener.onPolicyChanged(value);
        }

        @Override
        public final void onReady() { 
            proc.listener.onReady();
        }

        @Override
        public final void onConfigUpdate(String configText) {
            Debug.debug0(2, "RP: Got configUpdateInd");
            proc.listener.onConfigUpdate(configText);
        }

        @Override
        public final void onSessionChanged(int value) {
            proc.listener.onSessionChanged(value);
        }

        @Override
        public final void onRegisterAck(int seq, int messageId, int sessionId, boolean listReset, int status, int lifetime, int redundancyType, boolean isPrimary) {
            proc.currentState.onRegisterAck(seq, messageId, sessionId, listReset, status, lifetime, redundancyType, isPrimary);
        }

        @Override
        public final void onAuthChallenge(int seq, int messageId, byte[] data) {
            proc.currentState.onAuthChallenge(seq, messageId, data);
        }

        @Override
        public final void onAuthenticate(int seq, int messageId, byte[] data) {
            proc.currentState.onAuthenticate(seq, messageId, data);
        }

        @Override
        public final void onKeyAgreement(int seq, int messageId, byte[] publicKey, byte[] signatureR, byte[] signatureS) {
            proc.currentState.onKeyAgreement(seq, messageId, publicKey, signatureR, signatureS);
        }

        @Override
        public final void onChallengeResponse(byte[] signatureR, byte[] signatureS) {
            proc.handleChallengeResponse(signatureR, signatureS);
        }

        @Override
        public final void onUnsupportedVersion(int version) {
            proc.listener.onUnsupportedVersion(version);
        }

        @Override
        public final void onSessionEvent(int first, int second) { 
            proc.listener.onSessionEvent(first, second);
        }

        /**
         * Records the flag so a connection that connects later gets signing too, and switches both
         * fixed connections now, whichever role each holds.
         */
        @Override
        public final void onSigningEnabled() {
            proc.connectedFlag = true;
            proc.primaryConnection.setSigning(true);
            proc.secondaryConnection.setSigning(true);
        }
    }

    /**
     * One instance per fixed connection, so every event carries the object it came from and the
     * states can compare it with primaryConn and secondaryConn to learn which role reported.
     */
    final class SocketEventListener implements SignalingConnection.Listener {

        private SignalingConnection connection;
        
        SocketEventListener(SignalingConnection connection) {
            this.connection = connection;
        }
        
        @Override
        public final void onStateChanged(SignalingConnection.State state) {
            if (state == SignalingConnection.State.CONNECTED) {
                RegisterProc.this.currentState.onConnected(this.connection);
            } else if (state == SignalingConnection.State.REGISTERED) {
                // Because the roles always point at one of the two fixed objects, this test holds
                // exactly when the reporting connection is the current primary role; the
                // secondary's REGISTERED is ignored here.
                if (this.connection == RegisterProc.this.primaryConnection
                        && RegisterProc.this.primaryConn == RegisterProc.this.primaryConnection
                        || this.connection == RegisterProc.this.secondaryConnection 
                        && RegisterProc.this.primaryConn == RegisterProc.this.secondaryConnection) {
                    RegisterProc.this.pendingReady = true;
                }
            } else if (state == SignalingConnection.State.DISCONNECTED) {
                RegisterProc.this.currentState.onDisconnected(this.connection);
            } else if (state == SignalingConnection.State.REGISTERED_DISCONNECTED) {
                // As above, only a primary-role connection forwards REGISTERED_DISCONNECTED to the
                // listener.
                if (this.connection == RegisterProc.this.primaryConnection
                        && RegisterProc.this.primaryConn == RegisterProc.this.primaryConnection
                        || this.connection == RegisterProc.this.secondaryConnection 
                        && RegisterProc.this.primaryConn == RegisterProc.this.secondaryConnection) {
                    RegisterProc.this.listener.onRegisteredDisconnected();
                }
            }
        }

        @Override
        public final void onPacket(Packet packet) {
            RegisterProc.this.connectionManager.handlePacket(packet, this.connection);
        }

        /**
         * Only the primary role acts: during the handshake states the connection is marked
         * registered with an expiry of -1 instead of starting a second register, and in any other
         * state a re-register runs through onReRegTimeout.
         */
        @Override
        public final void onQueueReady() {
            if (this.connection == RegisterProc.this.primaryConn) {
                RegisterState state;
                if ((state = RegisterProc.this.currentState.getState()) != RegisterState.DNS_RESOLVE
                        && state != RegisterState.DNS_RESOLVE_S && state != RegisterState.CONNECTING
                        && state != RegisterState.REGISTERING && state != RegisterState.AUTHENTICATING
                        && state != RegisterState.KEY_AGREEMENT) {
                    RegisterProc.this.currentState.onReRegTimeout();
                } else {
                    this.connection.onRegistered(true, -1L);
                }
            } else {
                Debug.debug0(8, "RP: sendRegisterReq on secondary. ignore");
            }

        }
    }

    /**
     * Queued form of the auto-retry timer; cancelling the timer first keeps a scheduled expiry
     * from running the same retry a second time.
     */
    final class AutoRetryEvent extends CommandQueue.Command {
        private AutoRetryEvent() {}

        @Override
        public final void execute() {
            RegisterProc.this.platformUtil.cancelTimer(RegisterProc.this.autoRetryTimer);
            RegisterProc.this.currentState.onAutoRetryTimeout();
        }
    }

    /**
     * Queued form of the re-register timer; cancelling the scheduled timer first avoids a second
     * re-register when it would have fired.
     */
    final class ReRegEvent extends CommandQueue.Command {
        private ReRegEvent() {}

        @Override
        public final void execute() {
            RegisterProc.this.platformUtil.cancelTimer(RegisterProc.this.reRegTimer);
            RegisterProc.this.currentState.onReRegTimeout();
        }
    }

    /**
     * Six-second guard started by startResponseTimer on entering the waiting states and by each
     * sendRegister; every real state change in setState cancels it.
     */
    class ResponseTimer extends Util.Timer {
       ResponseTimer() {
            this.name = "RpResponseTimer";
        }

        @Override
        public final void expired() {
            RegisterProc.this.currentState.onResponseTimeout();
        }
    }

    class ReRegisterTimer extends Util.Timer {
        ReRegisterTimer() {
            this.name = "ReRegTimer";
        }

        @Override
        public final void expired() {
            RegisterProc.this.currentState.onReRegTimeout();
        }
    }

    /**
     * Goes to the listener directly, whatever the current state.
     */
    class LocationUpdateTimer extends Util.Timer {
        LocationUpdateTimer() {
            this.name = "RpLocUpTimer";
        }

        @Override
        public final void expired() {
            RegisterProc.this.listener.onLocationUpdate();
        }
    }

    class AutoRetryTimer extends Util.Timer {
        AutoRetryTimer() {
            this.name = "AutoRetryTimer";
        }

        @Override
        public final void expired() {
            RegisterProc.this.currentState.onAutoRetryTimeout();
        }
    }

    /**
     * Defaults for every state: server messages are ignored, connection and timer events are
     * logged as unexpected, start and forceReRegister report false, and deregister goes straight
     * to STOPPED, whose reset disconnects both connections.
     */
    abstract class BaseState {
        public abstract RegisterState getState();

        public boolean start(Configuration configuration, PlatformInfo info, ServiceStates states) {
            return false;
        }

        /**
         * Used by states that cannot send a register now; setState replays the change when IDLE or
         * DEGRADED is next entered.
         */
        public boolean onServiceStateChange() {
            RegisterProc.this.serviceChangePending = true;
            return true;
        }

        public boolean deregister() {
            RegisterProc.this.setState(RegisterState.STOPPED);
            return true;
        }

        public boolean forceReRegister() {
            return false;
        }

        public void onAddressResolved(String host, int type, byte[] address) {
        }

        public void onRegisterAck(int seq, int messageId, int sessionId, boolean listReset, int status, int lifetime, int redundancyType, boolean isPrimary) {
        }

        public void onAuthChallenge(int seq, int messageId, byte[] data) {
        }

        public void onAuthenticate(int seq, int messageId, byte[] data) {
        }

        public void onKeyAgreement(int seq, int messageId, byte[] publicKey, byte[] signatureR, byte[] signatureS) {
        }

        public void onConnected(SignalingConnection conn) {
            Debug.debug2(2, "RP: Unexpected ", this.getState(), ".connected");
        }

        public void onDisconnected(SignalingConnection conn) {
            Debug.debug2(2, "RP: Unexpected ", this.getState(), ".disconnected");
        }

        public void onResponseTimeout() {
            Debug.debug2(2, "RP: Unexpected ", this.getState(), ".responseTimerExpired");
        }

        public void onReRegTimeout() {
            Debug.debug2(2, "RP: Unexpected ", this.getState(), ".reRegTimerExpired");
        }

        public void onAutoRetryTimeout() {
            Debug.debug2(2, "RP: Unexpected ", this.getState(), ".autoRetryTimerExpired");
        }

        BaseState() {
        }
    }

    /**
     * Registered on the secondary only: the auto-retry timer tries to reconnect the primary role
     * and the re-register timer renews the registration on the secondary.
     */
    final class SecondaryOnlyState extends BaseState {
        @Override
        public final RegisterState getState() {
            return RegisterState.SECONDARY_ONLY;
        }

        @Override
        public final boolean forceReRegister() {
            Debug.debug0(8, "RP: forceReRegister");
            // The queued event runs onAutoRetryTimeout later, so a forced re-register here becomes
            // a primary reconnect attempt.
            RegisterProc.this.eventQueue.enqueue(RegisterProc.this.new AutoRetryEvent());
            return true;
        }

        @Override
        public final void onDisconnected(SignalingConnection conn) {
            // A drop of the primary role is expected here and ignored; losing the secondary leaves
            // nothing registered.
            if (conn == RegisterProc.this.secondaryConn) {
                RegisterProc.this.setState(RegisterState.UNREGISTERED);
            }

        }

        @Override
        public final void onAutoRetryTimeout() {
            Debug.debug2(2, "RP: ", this.getState(), ".autoRetryTimerExpired");
            // Reconnects with the stored primary address and configured port; if connect refuses,
            // another auto retry is scheduled and the state stays unchanged.
            if (RegisterProc.this.primaryConn.connect(RegisterProc.this.primaryAddrType, RegisterProc.this.primaryAddress, RegisterProc.this.config.serverPort)) {
                RegisterProc.this.setState(RegisterState.CONNECTING);
            } else {
                RegisterProc.this.startAutoRetry();
            }

        }

        @Override
        public final void onReRegTimeout() {
            Debug.debug2(2, "RP: ", this.getState(), ".reRegTimerExpired");
            // When sendRegister returns false it has already moved to UNREGISTERED or STOPPED
            // itself before the setState below runs.
            if (RegisterProc.sendRegister(RegisterProc.this, true, RegisterProc.this.secondaryConn)) {
                RegisterProc.this.setState(RegisterState.REGISTERING_S);
            } else {
                RegisterProc.this.setState(RegisterState.UNREGISTERED);
            }

        }

        SecondaryOnlyState() {
            super();
        }
    }

    /**
     * Waits for the answer to a deregister; any ack, a disconnect or the 6-second response timeout
     * ends in STOPPED, and further deregister or re-register requests are accepted without action.
     */
    final class DeregisterState extends BaseState {
        @Override
        public final RegisterState getState() {
            return RegisterState.DEREGISTER;
        }

        @Override
        public final boolean deregister() {
            return true;
        }

        @Override
        public final boolean forceReRegister() {
            return true;
        }

        /**
         * The ack ends the deregistration whatever its sequence or status.
         */
        @Override
        public final void onRegisterAck(int seq, int messageId, int sessionId, boolean listReset, int status, int lifetime, int redundancyType, boolean isPrimary) {
            RegisterProc.this.setState(RegisterState.STOPPED);
        }

        @Override
        public final void onAuthChallenge(int seq, int messageId, byte[] data) {
            // A challenge during deregistration is still answered so the server can accept the
            // deregister; the result is not used.
            RegisterProc.handleAuthChallenge(RegisterProc.this, seq, messageId, data);
        }

        @Override
        public final void onDisconnected(SignalingConnection conn) {
            RegisterProc.this.setState(RegisterState.STOPPED);
        }

        @Override
        public final void onResponseTimeout() {
            RegisterProc.this.setState(RegisterState.STOPPED);
        }

        DeregisterState() {
            super();
        }
    }

    /**
     * Registered on the primary role while the secondary is not; auto retries try to resolve or
     * connect the secondary for up to ten minutes, and re-register timers renew on the primary.
     */
    final class DegradedState extends BaseState {
        /**
         * retries counts auto retries in this state separately from retryCount. degradedSinceMs is
         * stamped by setState when DEGRADED is entered while degradedFresh is true, and only IDLE,
         * AUTHENTICATING, KEY_AGREEMENT and reset rearm degradedFresh. Example: entered at 0, then
         * REGISTERING and back at 300000 ms, the window still counts from 0.
         */
        int retries = 0;
        long degradedSinceMs = 0L;
        boolean degradedFresh = true;

        @Override
        public final RegisterState getState() {
            return RegisterState.DEGRADED;
        }

        @Override
        public final boolean forceReRegister() {
            Debug.debug0(8, "RP: forceReRegister");
            RegisterProc.this.eventQueue.enqueue(RegisterProc.this.new ReRegEvent());
            return true;
        }

        @Override
        public final boolean onServiceStateChange() {
            // Set before sending so the ack to this register triggers onFirstRegistered.
            RegisterProc.this.ackPending = true;
            if (RegisterProc.sendRegister(RegisterProc.this, true, RegisterProc.this.primaryConn)) {
                RegisterProc.this.setState(RegisterState.REGISTERING);
                return true;
            } else {
                RegisterProc.this.setState(RegisterState.UNREGISTERED);
                return false;
            }
        }

        @Override
        public final boolean deregister() {
            // A register with the register flag false asks the server to deregister;
            // DeregisterState then waits for its ack.
            if (RegisterProc.sendRegister(RegisterProc.this, false, RegisterProc.this.primaryConn)) {
                RegisterProc.this.setState(RegisterState.DEREGISTER);
                return true;
            } else {
                RegisterProc.this.setState(RegisterState.STOPPED);
                return false;
            }
        }

        @Override
        public final void onDisconnected(SignalingConnection conn) {
            // Only a primary-role drop matters here, since the secondary is already down.
            if (conn == RegisterProc.this.primaryConn) {
                RegisterProc.this.setState(RegisterState.UNREGISTERED);
            }

        }

        @Override
        public final void onReRegTimeout() {
            Debug.debug2(2, "RP: ", this.getState(), ".reRegTimerExpired");
            if (RegisterProc.sendRegister(RegisterProc.this, true, RegisterProc.this.primaryConn)) {
                RegisterProc.this.setState(RegisterState.REGISTERING);
            } else {
                RegisterProc.this.setState(RegisterState.UNREGISTERED);
            }

        }

        @Override
        public final void onAutoRetryTimeout() {
            Debug.debug2(2, "RP: ", this.getState(), ".autoRetryTimerExpired");
            // 600000 ms is ten minutes since degradedSinceMs. Without a secondary address the name
            // is resolved first; when there is no name or the lookup request is refused, this path
            // schedules no further auto retry and the state stays DEGRADED.
            if (RegisterProc.this.platformUtil.getTimeMs() - this.degradedSinceMs < 600000L) {
                if (RegisterProc.this.secondaryAddress == null) {
                    Debug.debug2(8, "RP:", this.getState(), ": need to resolve secondary hostname");
                    if (RegisterProc.this.secondaryName != null && RegisterProc.this.secondaryName.length() > 0 && RegisterProc.this.network.resolveHostname(RegisterProc.this.secondaryName)) {
                        RegisterProc.this.setState(RegisterState.DNS_RESOLVE_S);
                    } else {
                        Debug.debug2(2, "RP: ", this.getState(), ": unable to resolve secondary or it doesn't exist");
                    }
                } else if (RegisterProc.this.secondaryConn.connect(RegisterProc.this.secondaryAddrType, RegisterProc.this.secondaryAddress, RegisterProc.this.config.serverPort)) {
                    RegisterProc.this.setState(RegisterState.CONNECTING_S);
                } else {
                    RegisterProc.this.startAutoRetry();
                }
            } else {
                Debug.debug0(2, "RP: Not doing auto retry connect in degraded state because ten minutes has elapsed");
            }

        }

        DegradedState() {
            super();
        }
    }

    /**
     * Registered on the primary role and, when a secondary is configured, on the secondary as
     * well; service changes and re-register timers send a register on the primary and fail over by
     * redundancy type when that send fails.
     */
    final class IdleState extends BaseState {
        
        @Override
        public final RegisterState getState() {
            return RegisterState.IDLE;
        }

        @Override
        public final boolean forceReRegister() {
            Debug.debug0(8, "RP: forceReRegister");
            RegisterProc.this.eventQueue.enqueue(RegisterProc.this.new ReRegEvent());
            return true;
        }

        @Override
        public final boolean onServiceStateChange() {
            RegisterProc.this.ackPending = true;
            SignalingConnection previous;
            // On failure sendRegister has already set UNREGISTERED or STOPPED. Type 1 then swaps
            // roles, drops the old primary and re-registers on the new one if it is registered;
            // type 0 goes to SECONDARY_ONLY and registers there at once; without redundancy the
            // call returns false.
            if (RegisterProc.sendRegister(RegisterProc.this, true, RegisterProc.this.primaryConn)) {
                RegisterProc.this.setState(RegisterState.REGISTERING);
            } else if (RegisterProc.this.redundancyType == 1) {
                Debug.debug0(4, "RP: updateServiceStates, swap sockets");
                previous = RegisterProc.this.primaryConn;
                RegisterProc.this.primaryConn = RegisterProc.this.secondaryConn;
                RegisterProc.this.secondaryConn = previous;
                RegisterProc.this.secondaryConn.disconnect();
                RegisterProc.this.listener.onActiveConnectionChanged(true, RegisterProc.this.primaryConn);
                if (RegisterProc.this.primaryConn.isRegistered() && RegisterProc.sendRegister(RegisterProc.this, true, RegisterProc.this.primaryConn)) {
                    RegisterProc.this.setState(RegisterState.REGISTERING);
                } else {
                    RegisterProc.this.setState(RegisterState.UNREGISTERED);
                }
            } else if (RegisterProc.this.redundancyType == 0) {
                RegisterProc.this.setState(RegisterState.SECONDARY_ONLY);
                // currentState is now the SecondaryOnlyState object, so this sends the register on
                // the secondary.
                RegisterProc.this.currentState.onReRegTimeout();
            } else {
                RegisterProc.this.setState(RegisterState.UNREGISTERED);
                return false;
            }

            return true;
        }

        @Override
        public final boolean deregister() {
            if (RegisterProc.sendRegister(RegisterProc.this, false, RegisterProc.this.primaryConn)) {
                RegisterProc.this.setState(RegisterState.DEREGISTER);
                return true;
            } else {
                RegisterProc.this.setState(RegisterState.STOPPED);
                return false;
            }
        }

        /**
         * With no redundancy (type below 0) any drop unregisters. A primary-role drop with type 1
         * swaps roles and continues DEGRADED on the former secondary; with type 0 it moves to
         * SECONDARY_ONLY and re-registers there immediately. A secondary drop just degrades.
         */
        @Override
        public final void onDisconnected(SignalingConnection conn) {
            if (RegisterProc.this.redundancyType >= 0) {
                if (conn == RegisterProc.this.primaryConn) {
                    if (RegisterProc.this.redundancyType == 1) {
                        Debug.debug0(4, "RP: primary disconnected, swap sockets");
                        SignalingConnection previous = RegisterProc.this.primaryConn;
                        RegisterProc.this.primaryConn = RegisterProc.this.secondaryConn;
                        RegisterProc.this.secondaryConn = previous;
                        RegisterProc.this.listener.onActiveConnectionChanged(true, RegisterProc.this.primaryConn);
                        RegisterProc.this.setState(RegisterState.DEGRADED);
                    } else {
                        Debug.debug0(4, "RP: primary disconnected, check-in with secondary");
                        RegisterProc.this.setState(RegisterState.SECONDARY_ONLY);
                        RegisterProc.this.currentState.onReRegTimeout();
                    }
                } else {
                    Debug.debug0(4, "RP: secondary disconnected");
                    RegisterProc.this.setState(RegisterState.DEGRADED);
                }
            } else {
                RegisterProc.this.setState(RegisterState.UNREGISTERED);
            }

        }

        /**
         * Same fallback as onServiceStateChange, without setting ackPending.
         */
        @Override
        public final void onReRegTimeout() {
            Debug.debug2(2, "RP: ", this.getState(), ".reRegTimerExpired");
            if (RegisterProc.sendRegister(RegisterProc.this, true, RegisterProc.this.primaryConn)) {
                RegisterProc.this.setState(RegisterState.REGISTERING);
            } else if (RegisterProc.this.redundancyType == 1) {
                Debug.debug0(4, "RP: reRegTimerExpired, register failed, swap sockets");
                SignalingConnection previous = RegisterProc.this.primaryConn;
                RegisterProc.this.primaryConn = RegisterProc.this.secondaryConn;
                RegisterProc.this.secondaryConn = previous;
                RegisterProc.this.secondaryConn.disconnect();
                RegisterProc.this.listener.onActiveConnectionChanged(true, RegisterProc.this.primaryConn);
                if (RegisterProc.this.primaryConn.isRegistered() && RegisterProc.sendRegister(RegisterProc.this, true, RegisterProc.this.primaryConn)) {
                    RegisterProc.this.setState(RegisterState.REGISTERING);
                } else {
                    RegisterProc.this.setState(RegisterState.UNREGISTERED);
                }
            } else if (RegisterProc.this.redundancyType == 0) {
                RegisterProc.this.setState(RegisterState.SECONDARY_ONLY);
                RegisterProc.this.currentState.onReRegTimeout();
            } else {
                RegisterProc.this.setState(RegisterState.UNREGISTERED);
            }

        }

        IdleState() {
            super();
        }
    }

    /**
     * A register was sent on the secondary role after the primary finished; re-register requests
     * arriving now are deferred through reRegRequired and replayed by setState.
     */
    final class RegisteringSecondaryState extends BaseState {
        
        @Override
        public final RegisterState getState() {
            return RegisterState.REGISTERING_S;
        }

        @Override
        public final boolean deregister() {
            // The secondary is dropped before the deregister goes out on the primary role.
            RegisterProc.this.secondaryConn.disconnect();
            if (RegisterProc.sendRegister(RegisterProc.this, false, RegisterProc.this.primaryConn)) {
                RegisterProc.this.setState(RegisterState.DEREGISTER);
                return true;
            } else {
                RegisterProc.this.setState(RegisterState.STOPPED);
                return false;
            }
        }

        @Override
        public final boolean forceReRegister() {
            RegisterProc.this.reRegRequired = true;
            return true;
        }

        @Override
        public final void onRegisterAck(int seq, int messageId, int sessionId, boolean listReset, int status, int lifetime, int redundancyType, boolean isPrimary) {
            // On a matching successful ack the result depends on the primary: still registered
            // gives IDLE, otherwise SECONDARY_ONLY.
            if (RegisterProc.handleRegisterAck(RegisterProc.this, RegisterProc.this.secondaryConn, seq, messageId, sessionId, listReset, status, lifetime, redundancyType, isPrimary)) {
                if (RegisterProc.this.primaryConn.isRegistered()) {
                    RegisterProc.this.setState(RegisterState.IDLE);
                } else {
                    RegisterProc.this.setState(RegisterState.SECONDARY_ONLY);
                }
            }

        }

        @Override
        public final void onDisconnected(SignalingConnection conn) {
            // Losing the secondary falls back to DEGRADED when the primary is registered; any
            // other disconnect, including the primary role, unregisters.
            if (conn == RegisterProc.this.secondaryConn) {
                if (RegisterProc.this.primaryConn.isRegistered()) {
                    RegisterProc.this.setState(RegisterState.DEGRADED);
                } else {
                    RegisterProc.this.setState(RegisterState.UNREGISTERED);
                }
            } else {
                RegisterProc.this.setState(RegisterState.UNREGISTERED);
            }

        }

        @Override
        public final void onResponseTimeout() {
            // The secondary's handshake is abandoned; entering DEGRADED starts auto retries that
            // try it again.
            RegisterProc.this.secondaryConn.disconnect();
            RegisterProc.this.setState(RegisterState.DEGRADED);
        }

        @Override
        public final void onReRegTimeout() {
            Debug.debug2(2, "RP: ", this.getState(), ".reRegTimerExpired");
            RegisterProc.this.reRegRequired = true;
        }

        RegisteringSecondaryState() {
            super();
        }
    }

    /**
     * The secondary role is connecting; setState starts no response timer for CONNECTING_S, so
     * only connect and disconnect events move this state.
     */
    final class ConnectingSecondaryState extends BaseState {
        
        @Override
        public final RegisterState getState() {
            return RegisterState.CONNECTING_S;
        }

        @Override
        public final boolean deregister() {
            RegisterProc.this.secondaryConn.disconnect();
            if (RegisterProc.sendRegister(RegisterProc.this, false, RegisterProc.this.primaryConn)) {
                RegisterProc.this.setState(RegisterState.DEREGISTER);
                return true;
            } else {
                RegisterProc.this.setState(RegisterState.STOPPED);
                return false;
            }
        }

        @Override
        public final boolean forceReRegister() {
            RegisterProc.this.reRegRequired = true;
            return true;
        }

        @Override
        public final void onConnected(SignalingConnection conn) {
            if (conn == RegisterProc.this.secondaryConn) {
                // The signing flag is applied before the first packet goes out on the new
                // connection; a failed send leaves the primary registration in DEGRADED.
                conn.setSigning(RegisterProc.this.connectedFlag);
                if (RegisterProc.sendRegister(RegisterProc.this, true, RegisterProc.this.secondaryConn)) {
                    RegisterProc.this.setState(RegisterState.REGISTERING_S);
                } else {
                    RegisterProc.this.setState(RegisterState.DEGRADED);
                }
            } else {
                Debug.debug0(2, "RP: Unexpected connection source in ConnectingSecondaryState.connected");
            }

        }

        @Override
        public final void onDisconnected(SignalingConnection conn) {
            if (conn == RegisterProc.this.secondaryConn) {
                if (RegisterProc.this.primaryConn.isRegistered()) {
                    RegisterProc.this.setState(RegisterState.DEGRADED);
                } else {
                    RegisterProc.this.setState(RegisterState.UNREGISTERED);
                }
            } else {
                RegisterProc.this.setState(RegisterState.UNREGISTERED);
            }

        }

        @Override
        public final void onReRegTimeout() {
            Debug.debug2(2, "RP: ", this.getState(), ".reRegTimerExpired");
            RegisterProc.this.reRegRequired = true;
        }

        ConnectingSecondaryState() {
            super();
        }
    }

    /**
     * The handset's key-agreement reply has been sent on the primary role and the register ack is
     * awaited.
     */
    final class KeyAgreementState extends BaseState {
        
        @Override
        public final RegisterState getState() {
            return RegisterState.KEY_AGREEMENT;
        }

        @Override
        public final boolean forceReRegister() {
            return true;
        }

        @Override
        public final void onRegisterAck(int seq, int messageId, int sessionId, boolean listReset, int status, int lifetime, int redundancyType, boolean isPrimary) {
            // After a matching successful ack, retry figures are cleared; with redundancy the
            // secondary is re-registered if already registered, or connected if its address is
            // known, else DEGRADED; without redundancy IDLE. AuthenticatingState and
            // RegisteringState repeat this block and must change together.
            if (RegisterProc.handleRegisterAck(RegisterProc.this, RegisterProc.this.primaryConn, seq, messageId, sessionId, listReset, status, lifetime, redundancyType, isPrimary)) {
                RegisterProc.this.recordRetryStats();
                if (RegisterProc.this.redundancyType >= 0) {
                    if (RegisterProc.this.secondaryConn.isRegistered() && RegisterProc.sendRegister(RegisterProc.this, true, RegisterProc.this.secondaryConn)) {
                        RegisterProc.this.setState(RegisterState.REGISTERING_S);
                    } else if (RegisterProc.this.secondaryAddress != null && RegisterProc.this.secondaryConn.connect(RegisterProc.this.secondaryAddrType, RegisterProc.this.secondaryAddress, RegisterProc.this.config.serverPort)) {
                        RegisterProc.this.setState(RegisterState.CONNECTING_S);
                    } else {
                        RegisterProc.this.setState(RegisterState.DEGRADED);
                    }
                } else {
                    RegisterProc.this.setState(RegisterState.IDLE);
                }
            }

        }

        @Override
        public final void onKeyAgreement(int seq, int messageId, byte[] publicKey, byte[] signatureR, byte[] signatureS) {
            // A further key-agreement message is processed again; failure unregisters and then
            // reports KEY_AGREEMENT_FAILED.
            if (!RegisterProc.this.onKeyAgreement(seq, messageId, publicKey, signatureR, signatureS)) {
                RegisterProc.this.setState(RegisterState.UNREGISTERED);
                RegisterProc.this.listener.onError(RegisterListener.ErrorCode.KEY_AGREEMENT_FAILED, null);
            }

        }

        @Override
        public final void onDisconnected(SignalingConnection conn) {
            // A registered secondary lets the client continue in SECONDARY_ONLY. Otherwise, with
            // redundancy, names and addresses (not connections) are swapped so the next attempt
            // from UNREGISTERED resolves the other server first.
            if (conn == RegisterProc.this.primaryConn) {
                String name;
                int addrType;
                byte[] address;
                if (RegisterProc.this.secondaryConn.isRegistered()) {
                    RegisterProc.this.setState(RegisterState.SECONDARY_ONLY);
                    return;
                }

                if (RegisterProc.this.redundancyType >= 0) {
                    Debug.debug0(4, "RP: KeyAgreement.disconnected, swap server names");
                    name = RegisterProc.this.primaryName;
                    addrType = RegisterProc.this.primaryAddrType;
                    address = RegisterProc.this.primaryAddress;
                    RegisterProc.this.primaryName = RegisterProc.this.secondaryName;
                    RegisterProc.this.primaryAddrType = RegisterProc.this.secondaryAddrType;
                    RegisterProc.this.primaryAddress = RegisterProc.this.secondaryAddress;
                    RegisterProc.this.secondaryName = name;
                    RegisterProc.this.secondaryAddrType = addrType;
                    RegisterProc.this.secondaryAddress = address;
                    RegisterProc.this.listener.onActiveConnectionChanged(true, RegisterProc.this.primaryConn);
                }

                RegisterProc.this.setState(RegisterState.UNREGISTERED);
            }

        }

        @Override
        public final void onResponseTimeout() {
            // A missing response is handled like a primary-role disconnect.
            RegisterProc.this.primaryConn.disconnect();
            this.onDisconnected(RegisterProc.this.primaryConn);
        }

        KeyAgreementState() {
            super();
        }
    }

    /**
     * Mutual authentication on the primary role: further challenges and authenticate requests are
     * answered, and key agreement moves on once the server's challenge response has been verified.
     */
    final class AuthenticatingState extends BaseState {
        
        @Override
        public final RegisterState getState() {
            return RegisterState.AUTHENTICATING;
        }

        @Override
        public final boolean forceReRegister() {
            return true;
        }

        @Override
        public final void onRegisterAck(int seq, int messageId, int sessionId, boolean listReset, int status, int lifetime, int redundancyType, boolean isPrimary) {
            if (RegisterProc.handleRegisterAck(RegisterProc.this, RegisterProc.this.primaryConn, seq, messageId, sessionId, listReset, status, lifetime, redundancyType, isPrimary)) {
                RegisterProc.this.recordRetryStats();
                if (RegisterProc.this.redundancyType >= 0) {
                    if (RegisterProc.this.secondaryConn.isRegistered() && RegisterProc.sendRegister(RegisterProc.this, true, RegisterProc.this.secondaryConn)) {
                        RegisterProc.this.setState(RegisterState.REGISTERING_S);
                    } else if (RegisterProc.this.secondaryAddress != null && RegisterProc.this.secondaryConn.connect(RegisterProc.this.secondaryAddrType, RegisterProc.this.secondaryAddress, RegisterProc.this.config.serverPort)) {
                        RegisterProc.this.setState(RegisterState.CONNECTING_S);
                    } else {
                        RegisterProc.this.setState(RegisterState.DEGRADED);
                    }
                } else {
                    RegisterProc.this.setState(RegisterState.IDLE);
                }
            }

        }

        @Override
        public final void onAuthChallenge(int seq, int messageId, byte[] data) {
            RegisterProc.handleAuthChallenge(RegisterProc.this, seq, messageId, data);
        }

        @Override
        public final void onAuthenticate(int seq, int messageId, byte[] data) {
            RegisterProc.handleAuthenticate(RegisterProc.this, seq, messageId, data);
        }

        @Override
        public final void onKeyAgreement(int seq, int messageId, byte[] publicKey, byte[] signatureR, byte[] signatureS) {
            // onKeyAgreement returns true only after the server was authenticated and the reply
            // was sent; on false the state is left as is.
            if (RegisterProc.this.onKeyAgreement(seq, messageId, publicKey, signatureR, signatureS)) {
                RegisterProc.this.setState(RegisterState.KEY_AGREEMENT);
            }

        }

        @Override
        public final void onDisconnected(SignalingConnection conn) {
            if (conn == RegisterProc.this.primaryConn) {
                String name;
                int addrType;
                byte[] address;
                if (RegisterProc.this.secondaryConn.isRegistered()) {
                    RegisterProc.this.setState(RegisterState.SECONDARY_ONLY);
                    return;
                }

                if (RegisterProc.this.redundancyType >= 0) {
                    Debug.debug0(4, "RP: Authenticating.disconnected, swap server names");
                    name = RegisterProc.this.primaryName;
                    addrType = RegisterProc.this.primaryAddrType;
                    address = RegisterProc.this.primaryAddress;
                    RegisterProc.this.primaryName = RegisterProc.this.secondaryName;
                    RegisterProc.this.primaryAddrType = RegisterProc.this.secondaryAddrType;
                    RegisterProc.this.primaryAddress = RegisterProc.this.secondaryAddress;
                    RegisterProc.this.secondaryName = name;
                    RegisterProc.this.secondaryAddrType = addrType;
                    RegisterProc.this.secondaryAddress = address;
                    RegisterProc.this.listener.onActiveConnectionChanged(true, RegisterProc.this.primaryConn);
                }

                RegisterProc.this.setState(RegisterState.UNREGISTERED);
            }

        }

        @Override
        public final void onResponseTimeout() {
            RegisterProc.this.primaryConn.disconnect();
            this.onDisconnected(RegisterProc.this.primaryConn);
        }

        AuthenticatingState() {
            super();
        }
    }

    /**
     * A register was sent on the primary role; the server may answer with an ack or open
     * authentication with a challenge, an authenticate request or key agreement.
     */
    final class RegisteringState extends BaseState {
        
        @Override
        public final RegisterState getState() {
            return RegisterState.REGISTERING;
        }

        @Override
        public final boolean forceReRegister() {
            return true;
        }

        @Override
        public final void onRegisterAck(int seq, int messageId, int sessionId, boolean listReset, int status, int lifetime, int redundancyType, boolean isPrimary) {
            if (RegisterProc.handleRegisterAck(RegisterProc.this, RegisterProc.this.primaryConn, seq, messageId, sessionId, listReset, status, lifetime, redundancyType, isPrimary)) {
                RegisterProc.this.recordRetryStats();
                if (RegisterProc.this.redundancyType >= 0) {
                    if (RegisterProc.this.secondaryConn.isRegistered() && RegisterProc.sendRegister(RegisterProc.this, true, RegisterProc.this.secondaryConn)) {
                        RegisterProc.this.setState(RegisterState.REGISTERING_S);
                    } else if (RegisterProc.this.secondaryAddress != null && RegisterProc.this.secondaryConn.connect(RegisterProc.this.secondaryAddrType, RegisterProc.this.secondaryAddress, RegisterProc.this.config.serverPort)) {
                        RegisterProc.this.setState(RegisterState.CONNECTING_S);
                    } else {
                        RegisterProc.this.setState(RegisterState.DEGRADED);
                    }
                } else {
                    RegisterProc.this.setState(RegisterState.IDLE);
                }
            }

        }

        @Override
        public final void onAuthChallenge(int seq, int messageId, byte[] data) {
            // Any handshake step that was answered moves the state to AUTHENTICATING, where the
            // next steps are handled.
            if (RegisterProc.handleAuthChallenge(RegisterProc.this, seq, messageId, data)) {
                RegisterProc.this.setState(RegisterState.AUTHENTICATING);
            }

        }

        @Override
        public final void onAuthenticate(int seq, int messageId, byte[] data) {
            if (RegisterProc.handleAuthenticate(RegisterProc.this, seq, messageId, data)) {
                RegisterProc.this.setState(RegisterState.AUTHENTICATING);
            }

        }

        @Override
        public final void onKeyAgreement(int seq, int messageId, byte[] publicKey, byte[] signatureR, byte[] signatureS) {
            if (RegisterProc.this.onKeyAgreement(seq, messageId, publicKey, signatureR, signatureS)) {
                RegisterProc.this.setState(RegisterState.KEY_AGREEMENT);
            }

        }

        @Override
        public final void onDisconnected(SignalingConnection conn) {
            // Unlike the other handshake states, falling back to a registered secondary is allowed
            // only while retryCount is below 20; at 20 or more it starts over in UNREGISTERED
            // without swapping names. Example: retryCount 20 logs and unregisters.
            if (conn == RegisterProc.this.primaryConn) {
                String name;
                int addrType;
                byte[] address;
                if (RegisterProc.this.secondaryConn.isRegistered()) {
                    if (RegisterProc.this.retryCount < 20) {
                        RegisterProc.this.setState(RegisterState.SECONDARY_ONLY);
                        return;
                    } else {
                        Debug.debug0(2, "RP: primary socket disconnect while secondary registered. Starting over");
                    }
                } else if (RegisterProc.this.redundancyType >= 0) {
                    Debug.debug0(4, "RP: Registering.disconnected, swap server names");
                    name = RegisterProc.this.primaryName;
                    addrType = RegisterProc.this.primaryAddrType;
                    address = RegisterProc.this.primaryAddress;
                    RegisterProc.this.primaryName = RegisterProc.this.secondaryName;
                    RegisterProc.this.primaryAddrType = RegisterProc.this.secondaryAddrType;
                    RegisterProc.this.primaryAddress = RegisterProc.this.secondaryAddress;
                    RegisterProc.this.secondaryName = name;
                    RegisterProc.this.secondaryAddrType = addrType;
                    RegisterProc.this.secondaryAddress = address;
                    RegisterProc.this.listener.onActiveConnectionChanged(true, RegisterProc.this.primaryConn);
                }

                RegisterProc.this.setState(RegisterState.UNREGISTERED);
            }

        }

        @Override
        public final void onResponseTimeout() {
            RegisterProc.this.primaryConn.disconnect();
            this.onDisconnected(RegisterProc.this.primaryConn);
        }

        RegisteringState() {
            super();
        }
    }

    /**
     * The primary role is connecting; no response timer runs, so only connect and disconnect
     * events move this state.
     */
    final class ConnectingState extends BaseState {
        
        @Override
        public final RegisterState getState() {
            return RegisterState.CONNECTING;
        }

        @Override
        public final boolean forceReRegister() {
            return true;
        }

        @Override
        public final void onConnected(SignalingConnection conn) {
            // The signing flag is applied before the register is sent; when sendRegister fails it
            // has already changed state, and the branches below then choose SECONDARY_ONLY or
            // UNREGISTERED.
            if (conn == RegisterProc.this.primaryConn) {
                conn.setSigning(RegisterProc.this.connectedFlag);
                if (RegisterProc.sendRegister(RegisterProc.this, true, RegisterProc.this.primaryConn)) {
                    RegisterProc.this.setState(RegisterState.REGISTERING);
                } else if (RegisterProc.this.secondaryConn.isRegistered()) {
                    RegisterProc.this.setState(RegisterState.SECONDARY_ONLY);
                } else {
                    RegisterProc.this.setState(RegisterState.UNREGISTERED);
                }
            } else {
                Debug.debug0(2, "RP: Unexpected connection source in ConnectingState.connected");
            }

        }

        @Override
        public final void onDisconnected(SignalingConnection conn) {
            // Same disconnect handling as AuthenticatingState: fall back to a registered
            // secondary, otherwise swap names with redundancy and start over.
            if (conn == RegisterProc.this.primaryConn) {
                String name;
                int addrType;
                byte[] address;
                if (RegisterProc.this.secondaryConn.isRegistered()) {
                    RegisterProc.this.setState(RegisterState.SECONDARY_ONLY);
                    return;
                }

                if (RegisterProc.this.redundancyType >= 0) {
                    Debug.debug0(4, "RP: Connecting.disconnected, swap server names");
                    name = RegisterProc.this.primaryName;
                    addrType = RegisterProc.this.primaryAddrType;
                    address = RegisterProc.this.primaryAddress;
                    RegisterProc.this.primaryName = RegisterProc.this.secondaryName;
                    RegisterProc.this.primaryAddrType = RegisterProc.this.secondaryAddrType;
                    RegisterProc.this.primaryAddress = RegisterProc.this.secondaryAddress;
                    RegisterProc.this.secondaryName = name;
                    RegisterProc.this.secondaryAddrType = addrType;
                    RegisterProc.this.secondaryAddress = address;
                    RegisterProc.this.listener.onActiveConnectionChanged(true, RegisterProc.this.primaryConn);
                }

                RegisterProc.this.setState(RegisterState.UNREGISTERED);
            }

        }

        ConnectingState() {
            super();
        }
    }

    /**
     * Waits for the secondary lookup, entered either during bring-up after the primary resolved or
     * from DEGRADED while the primary is registered.
     */
    final class DnsResolveSecondaryState extends BaseState {
        
        @Override
        public final RegisterState getState() {
            return RegisterState.DNS_RESOLVE_S;
        }

        @Override
        public final boolean forceReRegister() {
            return true;
        }

        @Override
        public final void onAddressResolved(String addr, int type, byte[] addrBytes) {
            // A null result ends the lookup without a secondary; a successful result for a
            // different host is stale and ignored, leaving the state and response timer as they
            // are.
            if (addrBytes == null) {
                Debug.debug2(2, "RP: ", this.getState(), ".addressForHost failed");
                RegisterProc.this.secondaryAddress = null;
            } else {
                if (!addr.equals(RegisterProc.this.secondaryName)) {
                    Debug.debug3(8, "RP: ignoring ", addr, " != ", RegisterProc.this.secondaryName);
                    return;
                }

                Debug.debug5(4, "RP: ", addr, " = ", Helpers.toHexString(addrBytes), ", type=", type);
                RegisterProc.this.secondaryAddrType = type;
                RegisterProc.this.secondaryAddress = addrBytes;
            }

            // A registered primary means this came from DEGRADED, so the secondary is connected or
            // the client returns to DEGRADED; otherwise bring-up continues by connecting the
            // primary.
            if (RegisterProc.this.primaryConn.isRegistered()) {
                if (RegisterProc.this.secondaryAddress != null && RegisterProc.this.secondaryConn.connect(RegisterProc.this.secondaryAddrType, RegisterProc.this.secondaryAddress, RegisterProc.this.config.serverPort)) {
                    RegisterProc.this.setState(RegisterState.CONNECTING_S);
                } else {
                    RegisterProc.this.setState(RegisterState.DEGRADED);
                }
            } else if (RegisterProc.this.primaryConn.connect(RegisterProc.this.primaryAddrType, RegisterProc.this.primaryAddress, RegisterProc.this.config.serverPort)) {
                RegisterProc.this.setState(RegisterState.CONNECTING);
            } else {
                RegisterProc.this.setState(RegisterState.UNREGISTERED);
            }
        }

        @Override
        public final void onResponseTimeout() {
            // A slow secondary lookup is abandoned. A registered primary returns to DEGRADED,
            // otherwise the primary connects.
            Debug.debug1(2, "RP: DNS_RESOLVE_S.responseTimerExpired looking up host ", RegisterProc.this.secondaryName);
            // The lookup is given up with secondaryAddress unchanged.
            if (RegisterProc.this.primaryConn.isRegistered()) {
                RegisterProc.this.setState(RegisterState.DEGRADED);
            } else if (RegisterProc.this.primaryConn.connect(RegisterProc.this.primaryAddrType, RegisterProc.this.primaryAddress, RegisterProc.this.config.serverPort)) {
                RegisterProc.this.setState(RegisterState.CONNECTING);
            } else {
                RegisterProc.this.setState(RegisterState.UNREGISTERED);
            }

        }

        DnsResolveSecondaryState() {
            super();
        }
    }

    /**
     * Waits for the primary host lookup started by UnregisteredState; a failure or the 6-second
     * timeout unregisters, which schedules another auto retry, and reports ADDRESS_NOT_FOUND.
     */
    final class DnsResolveState extends BaseState {
        
        @Override
        public final RegisterState getState() {
            return RegisterState.DNS_RESOLVE;
        }

        @Override
        public final boolean forceReRegister() {
            return true;
        }

        @Override
        public final void onAddressResolved(String addr, int type, byte[] addrBytes) {
            // The state change comes before the error so the listener sees UNREGISTERED when
            // onError arrives.
            if (addrBytes == null) {
                Debug.debug2(2, "RP: ", this.getState(), ".addressForHost failed");
                RegisterProc.this.primaryAddress = null;
                RegisterProc.this.setState(RegisterState.UNREGISTERED);
                RegisterProc.this.listener.onError(RegisterListener.ErrorCode.ADDRESS_NOT_FOUND, "address was null");
            } else {
                if (!addr.equals(RegisterProc.this.primaryName)) {
                    Debug.debug3(8, "RP: ignoring ", addr, " != ", RegisterProc.this.primaryName);
                    return;
                }

                Debug.debug5(4, "RP: ", addr, " = ", Helpers.toHexString(addrBytes), ", type=", type);
                Debug.debug1(8, "RP: resolve secondary=", RegisterProc.this.secondaryName);
                RegisterProc.this.primaryAddrType = type;
                RegisterProc.this.primaryAddress = addrBytes;
                // When a secondary name is configured it is resolved before the primary connects,
                // so both addresses are known by the time the primary's ack decides how to reach
                // the secondary.
                if (RegisterProc.this.secondaryName != null && RegisterProc.this.secondaryName.length() > 0 && RegisterProc.this.network.resolveHostname(RegisterProc.this.secondaryName)) {
                    RegisterProc.this.setState(RegisterState.DNS_RESOLVE_S);
                } else if (RegisterProc.this.primaryConn.connect(RegisterProc.this.primaryAddrType, RegisterProc.this.primaryAddress, RegisterProc.this.config.serverPort)) {
                    RegisterProc.this.setState(RegisterState.CONNECTING);
                } else {
                    RegisterProc.this.setState(RegisterState.UNREGISTERED);
                }
            }
        }

        @Override
        public final void onResponseTimeout() {
            Debug.debug1(2, "RP: DNS_RESOLVE.responseTimerExpired looking up host ", RegisterProc.this.primaryName);
            RegisterProc.this.setState(RegisterState.UNREGISTERED);
            RegisterProc.this.listener.onError(RegisterListener.ErrorCode.ADDRESS_NOT_FOUND, "timeout looking up host");
        }

        DnsResolveState() {
            super();
        }
    }

    /**
     * Idle between attempts: each auto retry restores the fixed connection roles, clears both
     * addresses and resolves the current primary name.
     */
    final class UnregisteredState extends BaseState {
        
        @Override
        public final RegisterState getState() {
            return RegisterState.UNREGISTERED;
        }

        @Override
        public final boolean forceReRegister() {
            RegisterProc.this.eventQueue.enqueue(RegisterProc.this.new AutoRetryEvent());
            return true;
        }

        @Override
        public final void onAutoRetryTimeout() {
            Debug.debug2(2, "RP: ", this.getState(), ".autoRetryTimerExpired");
            // The lower layer is queried only when it was recorded as down; a recorded up is
            // trusted.
            if (!RegisterProc.this.lowerLayerUp) {
                RegisterProc.this.lowerLayerUp = RegisterProc.this.network.isLowerLayerUp(true);
            }

            if (RegisterProc.this.lowerLayerUp) {
                RegisterProc.this.primaryConn = RegisterProc.this.primaryConnection;
                RegisterProc.this.primaryAddrType = 0;
                RegisterProc.this.primaryAddress = null;
                RegisterProc.this.secondaryConn = RegisterProc.this.secondaryConnection;
                RegisterProc.this.secondaryAddrType = 0;
                RegisterProc.this.secondaryAddress = null;
                Debug.debug1(8, "RP: resolve primary=", RegisterProc.this.primaryName);
                if (RegisterProc.this.network.resolveHostname(RegisterProc.this.primaryName)) {
                    RegisterProc.this.setState(RegisterState.DNS_RESOLVE);
                    return;
                }
            }

            // Reached when the lower layer is down or the lookup request was refused;
            // startAutoRetry schedules nothing while the lower layer is down, so lowerLayerUp
            // restarts the cycle by queueing an AutoRetryEvent.
            RegisterProc.this.startAutoRetry();

        }

        UnregisteredState() {
            super();
        }
    }

    /**
     * The only state whose start does anything; everything else inherits start returning false.
     */
    final class StoppedState extends BaseState {
        
        @Override
        public final RegisterState getState() {
            return RegisterState.STOPPED;
        }

        @Override
        public final boolean start(Configuration config, PlatformInfo platformInfo, ServiceStates serviceStates) {
            Debug.debug0(8, "RP: start");
            // Any null argument returns false and leaves every field unchanged.
            if (config != null && platformInfo != null && serviceStates != null) {
                RegisterProc.this.config = config;
                RegisterProc.this.platformInfo = platformInfo;
                RegisterProc.this.serviceStates = serviceStates;
                RegisterProc.this.primaryName = config.serverName;
                if (config.serverNameB != null && config.serverNameB.length() > 0) {
                    RegisterProc.this.secondaryName = config.serverNameB;
                } else {
                    RegisterProc.this.secondaryName = null;
                }

                Debug.debug3(8, "RP: start to primary=", RegisterProc.this.primaryName, ", secondary=", RegisterProc.this.secondaryName);
                // Redundancy type 0 when a secondary name is configured, -1 otherwise;
                // handleRedundancyStatus can replace it with the value from a register ack.
                if (RegisterProc.this.secondaryName != null) {
                    RegisterProc.this.redundancyType = 0;
                } else {
                    RegisterProc.this.redundancyType = -1;
                }

                // Retry figures are cleared first; entering UNREGISTERED resets and schedules a
                // 1000 ms auto retry, and the queued event runs the first attempt sooner,
                // cancelling that timer.
                RegisterProc.this.recordRetryStats();
                RegisterProc.this.setState(RegisterState.UNREGISTERED);
                RegisterProc.this.eventQueue.enqueue(RegisterProc.this.new AutoRetryEvent());
                return true;
            } else {
                return false;
            }
        }

        StoppedState() {
            super();
        }
    }

    /**
     * Installs itself as listener of the connection manager and of both connections; the fixed
     * objects also start as the roles, and listener stays null until setListener.
     */
    public RegisterProc(Util platformUtil, Network network, CommandQueue eventQueue, CallTimers connectionManager, VoicePrivacy voicePrivacy, SignalingConnection primaryConn, SignalingConnection secondaryConn) {
        this.platformUtil = platformUtil;
        this.network = network;
        this.eventQueue = eventQueue;
        this.connectionManager = connectionManager;
        connectionManager.setListener(new ManagerListenerImpl());
        this.voicePrivacy = voicePrivacy;
        this.primaryConnection = primaryConn;
        primaryConn.setListener(new SocketEventListener(primaryConn));
        this.secondaryConnection = secondaryConn;
        secondaryConn.setListener(new SocketEventListener(secondaryConn));
        this.primaryConn = primaryConn;
        this.secondaryConn = secondaryConn;
    }

    public final void setListener(RegisterListener listener) {
        this.listener = listener;
    }

    public final void setLocation(Location location) {
        this.location = location;
    }

    /**
     * Delegates to the current state, so outside STOPPED this returns false without effect.
     */
    public final boolean start(Configuration configuration, PlatformInfo info, ServiceStates states) {
        return this.currentState.start(configuration, info, states);
    }

    /**
     * The check avoids a pointless setState; entering STOPPED cancels all timers, disconnects both
     * connections and cancels DNS lookups through reset.
     */
    public final void stop() {
        BaseState state = this.currentState;
        Debug.debug0(8, "RP: stop");
        if (state.getState() != RegisterState.STOPPED) {
            this.setState(RegisterState.STOPPED);
        }

    }

    public final boolean onServiceStateChange() {
        return this.currentState.onServiceStateChange();
    }

    public final boolean deregister() {
        return this.currentState.deregister();
    }

    public final boolean forceReRegister() {
        return this.currentState.forceReRegister();
    }

    public final RegisterState getState() {
        return this.currentState.getState();
    }
    
    /**
     * Applies the server's redundancy report from an ack and returns true when the caller should
     * go on treating the ack as success; false means this method already changed state or roles.
     * Without a second server configured the type is forced to -1 and true is returned.
     */
    public final boolean handleRedundancyStatus(int type, boolean isPrimary, SignalingConnection conn) {
        Debug.debug7(8, "RP: redundancyStatus type=", type, ", isPrimary=", 
                isPrimary ? "Yes" : "No", " excpectedSocket=", 
                isPrimary && conn == this.primaryConn 
                || !isPrimary && conn == this.secondaryConn ? "Yes" : "No",
                ", connState=", conn.getState());
        if (this.config.serverNameB != null && this.config.serverNameB.length() > 0) {
            this.redundancyType = type;
            if (isPrimary && conn == this.primaryConn) {
                return true;
            } else if (!isPrimary && conn == this.secondaryConn) {
                if (!this.primaryConn.isRegistered()) {
                    Debug.debug0(4, "RP: secondary OK, enter secondary only state");
                    this.setState(RegisterState.SECONDARY_ONLY);
                    this.primaryConn.disconnect();
                    return false;
                } else {
                    return true;
                }
            } else if (!isPrimary && conn == this.primaryConn 
                    || isPrimary && conn == this.secondaryConn) {
                if (this.secondaryConn.isRegistered()) {
                    Debug.debug0(4, "RP: redundancyStatus, secondary is now primary. swap sockets.");
                    SignalingConnection previous = this.primaryConn; 
                    this.primaryConn = this.secondaryConn; 
                    this.secondaryConn = previous;
                    this.secondaryConn.disconnect();
                    String name;
                    int addrType;
                    byte[] address;
                    if (type == 0) {
                        Debug.debug0(4, "RP: swap server names and addresses.");
                        name = this.primaryName;
                        addrType = this.primaryAddrType;
                        address = this.primaryAddress;
                        this.primaryName = this.secondaryName;
                        this.primaryAddrType = this.secondaryAddrType;
                        this.primaryAddress = this.secondaryAddress;
                        this.secondaryName = name;
                        this.secondaryAddrType = addrType;
                        this.secondaryAddress = address;
                    }
                    this.reRegRequired = true;
                    this.setState(RegisterState.DEGRADED);
                    this.listener.onActiveConnectionChanged(true, this.primaryConn);
                } else {
                    Debug.debug4(8, "RP: no connections (", 
                            this.primaryConn.getState(), ":", this.secondaryConn.getState(), 
                            "). swap server names");
                    String name = this.primaryName;
                    this.primaryName = this.secondaryName;
                    this.secondaryName = name;
                    this.setState(RegisterState.UNREGISTERED);
                }
                return false;
            } else {
                return true;
            }
        } else {
            Debug.debug0(1, "RP: second server not configured. Cannot change redundancy type");
            this.redundancyType = -1;
            return true;
        }
    }

    /**
     * Entry point for DNS results; only the two DNS states act on them, the rest ignore them.
     */
    public final void onAddressResolved(String host, int type, byte[] address) {
        this.currentState.onAddressResolved(host, type, address);
    }

    /**
     * Shared teardown for UNREGISTERED and STOPPED: cancels all four timers, disconnects both
     * fixed connections, cancels lookups, clears handshake and deferred flags and DEGRADED
     * bookkeeping, and sends onDeregistered if registration was reported up.
     */
    private void reset() {
        Debug.debug0(4, "RP: reset");
        this.platformUtil.cancelTimer(this.responseTimer);
        this.platformUtil.cancelTimer(this.reRegTimer);
        this.platformUtil.cancelTimer(this.locUpTimer);
        this.platformUtil.cancelTimer(this.autoRetryTimer);
        this.primaryConnection.disconnect();
        this.secondaryConnection.disconnect();
        this.network.cancelResolveHostname(null);
        this.ackPending = false;
        this.serviceChangePending = false;
        this.reRegRequired = false;
        this.pendingReady = false;
        this.connectedFlag = false;
        this.registerLifetime = 0;
        this.serverAuthenticated = false;
        this.challengeSeq = -1;
        this.degradedState.retries = 0;
        this.degradedState.degradedFresh = true;
        if (!this.notReported) {
            this.notReported = true;
            this.initFailureReport();
            this.listener.onDeregistered();
        }

        // The second argument is true only when voice privacy exists, a server name is configured
        // and that server's public key is valid.
        this.connectionManager.reset(this.platformInfo, this.voicePrivacy != null && this.config != null && this.config.serverName != null && this.voicePrivacy.isServerPublicKeyValid(this.config.serverName));
    }

    /**
     * Acts only while registration is reported up, so repeated calls notify once. During the
     * secondary handshake the re-register is deferred; in IDLE, DEGRADED and SECONDARY_ONLY it
     * runs at once; other states only notify the listener.
     */
    public final void reportConnectionLost() {
        if (!this.notReported) {
            this.notReported = true;
            this.initFailureReport();
            switch (this.currentState.getState()) {
                case CONNECTING_S:
                case REGISTERING_S:
                    this.reRegRequired = true;
                    break;
                case IDLE:
                case DEGRADED:
                case SECONDARY_ONLY:
                    this.platformUtil.cancelTimer(this.reRegTimer);
                    this.currentState.onReRegTimeout();
                    break;
                default:
                    break;
            }

            this.listener.onDeregistered();
        }

    }

    /**
     * Suspends both role connections and records a failure reason in the report: reason 1 gives 3,
     * reason 2 gives 4, anything else 2. While lowerLayerUp is false, startAutoRetry schedules no
     * timer.
     */
    public final void lowerLayerDown(int reason) {
        Debug.debug3(8, "RP: lowerLayerDown state=", this.currentState.getState(), ", reason=", reason);
        this.lowerLayerUp = false;
        this.primaryConn.suspend();
        this.secondaryConn.suspend();
        int failureCode;
        if (reason == 1) {
            failureCode = 3;
        } else if (reason == 2) {
            failureCode = 4;
        } else {
            failureCode = 2;
        }

        this.initFailureReport();
        this.failureReport.reason = failureCode;
    }

    /**
     * The queued event acts only in UNREGISTERED, DEGRADED and SECONDARY_ONLY, which override
     * onAutoRetryTimeout; other states just log it.
     */
    public final void lowerLayerUp() {
        this.lowerLayerUp = true;
        this.primaryConn.resume();
        this.secondaryConn.resume();
        this.eventQueue.enqueue(this.new AutoRetryEvent());
    }

    /**
     * The result is discarded: registered states queue a re-register, UNREGISTERED and
     * SECONDARY_ONLY queue an auto retry, the secondary handshake states defer through
     * reRegRequired, and STOPPED does nothing.
     */
    public final void networkChanged() {
        Debug.debug1(8, "RP: networkChanged state=", this.currentState.getState());
        this.currentState.forceReRegister();
    }

    public final void setFlag(boolean flag) {
        this.notifyFlag = flag;
    }

    /**
     * Returns 21 label and value rows; rows with a null value are section headings. Rows 3 to 12
     * show the roles and rows 13 to 20 the fixed objects, so after a swap the same connection
     * appears under the other heading; addresses are printed in hex.
     */
    public final String[][] dumpState() {
        String[][] info = new String[21][2];
        info[0][0] = "RegisterProc";
        info[0][1] = null;
        info[1][0] = "lowerLayerUp";
        info[1][1] = String.valueOf(this.lowerLayerUp);
        info[2][0] = "redundancyType";
        info[2][1] = String.valueOf(this.redundancyType);
        info[3][0] = "Primary Server";
        info[3][1] = null;
        info[4][0] = "Name";
        info[4][1] = String.valueOf(this.primaryName);
        byte[] primaryAddr = this.primaryConn.getAddress();
        info[5][0] = "IP:Port";
        info[5][1] = (primaryAddr != null ? Helpers.toHexString(primaryAddr) : "null") + ":" + String.valueOf(this.primaryConn.getPort());
        info[6][0] = "State";
        info[6][1] = String.valueOf(this.primaryConn.getState());
        info[7][0] = "Last Use";
        info[7][1] = String.valueOf(this.primaryConn.getLastActivityMs());
        info[8][0] = "Secondary Server";
        info[8][1] = null;
        info[9][0] = "Name";
        info[9][1] = String.valueOf(this.secondaryName);
        byte[] secondaryAddr = this.secondaryConn.getAddress();
        info[10][0] = "IP:Port";
        info[10][1] = (secondaryAddr != null ? Helpers.toHexString(secondaryAddr) : "null") + ":" + String.valueOf(this.secondaryConn.getPort());
        info[11][0] = "State";
        info[11][1] = String.valueOf(this.secondaryConn.getState());
        info[12][0] = "Last Use";
        info[12][1] = String.valueOf(this.secondaryConn.getLastActivityMs());
        info[13][0] = "sigConnA";
        info[13][1] = null;
        byte[] connAAddr = this.primaryConnection.getAddress();
        info[14][0] = "IP:Port";
        info[14][1] = (connAAddr != null ? Helpers.toHexString(connAAddr) : "null") + ":" + String.valueOf(this.primaryConnection.getPort());
        info[15][0] = "State";
        info[15][1] = String.valueOf(this.primaryConnection.getState());
        info[16][0] = "Last Use";
        info[16][1] = String.valueOf(this.primaryConnection.getLastActivityMs());
        info[17][0] = "sigConnB";
        info[17][1] = null;
        byte[] connBAddr = this.secondaryConnection.getAddress();
        info[18][0] = "IP:Port";
        info[18][1] = (connBAddr != null ? Helpers.toHexString(connBAddr) : "null") + ":" + String.valueOf(this.secondaryConnection.getPort());
        info[19][0] = "State";
        info[19][1] = String.valueOf(this.secondaryConnection.getState());
        info[20][0] = "Last Use";
        info[20][1] = String.valueOf(this.secondaryConnection.getLastActivityMs());
        return info;
    }

    /**
     * Order matters: retry stats and the DEGRADED timestamp first, then the response timer is
     * cancelled, the new state object is installed with its timers, the listener is told, report
     * bookkeeping runs, and finally one deferred request is replayed, which may call setState
     * again. A transition to the current state only logs.
     */
    private void setState(RegisterState stateState) {
        RegisterState oldState = this.currentState.getState();
        Debug.debug3(4, "RP: StateChange: ", oldState, "->", stateState);
        if (oldState == stateState) {
            Debug.debug1(8, "RP: Same state in setState: ", oldState);
        } else {
            // Losing a registration held in DEGRADED or SECONDARY_ONLY clears retry figures so the
            // following retries start again at 1000 ms.
            if ((oldState == RegisterState.DEGRADED || oldState == RegisterState.SECONDARY_ONLY) && stateState == RegisterState.UNREGISTERED) {
                this.recordRetryStats();
            }

            if (stateState == RegisterState.DEGRADED && this.degradedState.degradedFresh) {
                this.degradedState.degradedFresh = false;
                this.degradedState.degradedSinceMs = this.platformUtil.getTimeMs();
            }

            // Cancelled on every real transition, including timers started by sendRegister just
            // before; the waiting states restart it below, so the 6 seconds count from entry.
            this.platformUtil.cancelTimer(this.responseTimer);
            switch (stateState) {
                case UNREGISTERED:
                    this.currentState = this.unregisteredState;
                    // reset must run before startAutoRetry because reset cancels the auto-retry
                    // timer.
                    this.reset();
                    this.startAutoRetry();
                    break;
                case STOPPED:
                    this.currentState = this.stoppedState;
                    this.reset();
                    break;
                case DNS_RESOLVE:
                    this.currentState = this.dnsResolveState;
                    this.startResponseTimer();
                    break;
                case DNS_RESOLVE_S:
                    this.currentState = this.dnsResolveSecState;
                    this.startResponseTimer();
                    break;
                case CONNECTING:
                    this.currentState = this.connectingState;
                    break;
                case REGISTERING:
                    this.currentState = this.registeringState;
                    // This register already carries the current service states, so pending
                    // re-register and service-change requests are consumed.
                    this.reRegRequired = false;
                    this.serviceChangePending = false;
                    this.startResponseTimer();
                    break;
                case AUTHENTICATING:
                    this.currentState = this.authenticatingState;
                    // A new authentication means a later DEGRADED starts its ten-minute window
                    // afresh.
                    this.degradedState.degradedFresh = true;
                    this.startResponseTimer();
                    break;
                case KEY_AGREEMENT:
                    this.currentState = this.keyAgreementState;
                    this.degradedState.degradedFresh = true;
                    this.startResponseTimer();
                    break;
                case DEREGISTER:
                    this.currentState = this.deregisterState;
                    this.startResponseTimer();
                    break;
                case CONNECTING_S:
                    this.currentState = this.connectingSecState;
                    break;
                case REGISTERING_S:
                    this.currentState = this.registeringSecState;
                    this.startResponseTimer();
                    break;
                case IDLE:
                    this.currentState = this.idleState;
                    this.degradedState.degradedFresh = true;
                    this.degradedState.retries = 0;
                    // Full registration clears DEGRADED's counters and the general retry figures.
                    this.recordRetryStats();
                    break;
                case DEGRADED:
                    this.currentState = this.degradedState;
                    // Both partly registered states start retrying the missing server at once.
                    this.startAutoRetry();
                    break;
                case SECONDARY_ONLY:
                    this.currentState = this.secondaryOnlyState;
                    this.startAutoRetry();
                    break;
                default:
                    break;
            }

            // The listener sees the new state after timers are set but before any deferred request
            // is replayed.
            this.listener.onStateChanged(stateState);
            // Losing registration sends onDeregistered once and starts a failure report; for
            // UNREGISTERED reset above has already done this. Reaching CONNECTING_S, IDLE or
            // DEGRADED sends any pending report and, the first time, reports the current roles
            // through onSocketsSwapped.
            if (!this.notReported && (stateState == RegisterState.UNREGISTERED || stateState == RegisterState.SECONDARY_ONLY)) {
                this.notReported = true;
                this.initFailureReport();
                this.listener.onDeregistered();
            } else if (stateState == RegisterState.CONNECTING_S || stateState == RegisterState.IDLE || stateState == RegisterState.DEGRADED) {
                this.sendFailureReport();
                if (this.notReported) {
                    this.notReported = false;
                    this.listener.onSocketsSwapped(this.redundancyType, this.primaryConn, this.secondaryConn);
                }
            }

            // A pending service change takes priority over a pending re-register; only one is
            // replayed per transition.
            if (this.serviceChangePending && (stateState == RegisterState.IDLE || stateState == RegisterState.DEGRADED)) {
                Debug.debug0(8, "RP: serviceStateChangePending");
                this.currentState.onServiceStateChange();
            } else if (this.reRegRequired && (stateState == RegisterState.IDLE || stateState == RegisterState.DEGRADED || stateState == RegisterState.SECONDARY_ONLY)) {
                Debug.debug0(8, "RP: reReqRequired");
                // SECONDARY_ONLY clears the flag itself because its re-register enters
                // REGISTERING_S, which does not clear it, and the flag would replay each time
                // SECONDARY_ONLY is re-entered.
                if (stateState == RegisterState.SECONDARY_ONLY) {
                    this.reRegRequired = false;
                }

                this.platformUtil.cancelTimer(this.reRegTimer);
                this.currentState.onReRegTimeout();
            }
            
            // A REGISTERED report from the primary role waits until the client reaches one of
            // these states before the listener hears onPendingComplete.
            if (this.pendingReady 
                    && (stateState == RegisterState.IDLE || stateState == RegisterState.DEGRADED
                    || stateState == RegisterState.CONNECTING_S || stateState == RegisterState.REGISTERING_S)) {
                this.pendingReady = false;
                this.listener.onPendingComplete();
            }

        }
    }

    /**
     * Verifies the server's key-agreement message, then signs the handset's own ECDH public key
     * into 48-byte r and s arrays and sends it on the primary role. Returns false without a state
     * change except when the packet cannot be built, which unregisters.
     */
    private boolean onKeyAgreement(int seq, int messageId, byte[] publicKey, byte[] serverSignatureR, byte[] serverSignatureS) {
        if (!this.serverAuthenticated) {
            Debug.debug0(2, "RP: Server not authenticated. Dropping KeyAgreement message");
            return false;
        } else if (seq != this.sequence) {
            Debug.debug3(2, "RP: Sequence mismatch in KeyAgreement: ", Integer.toString(seq), " != ", Integer.toString(this.sequence));
            return false;
        } else {
            Packet packet;
            byte[] signatureR = new byte[48];
            byte[] signatureS = new byte[48];
            byte[] ecDhPublicKey;
            try {
                ecDhPublicKey = this.voicePrivacy.getEcDhPublicKey();
                // The last argument is true when the fixed first connection currently holds the
                // primary role.
                if (!this.voicePrivacy.keyAgreement(publicKey, serverSignatureR, serverSignatureS, messageId, this.primaryConnection == this.primaryConn)) {
                    Debug.debug0(2, "RP: Failed key agreement");
                    return false;
                }

                if (!this.voicePrivacy.ecdsaSignData(ecDhPublicKey, signatureR, signatureS)) {
                    Debug.debug0(2, "RP: Failed to sign handset public key");
                    return false;
                }
            } catch (KeyInvalidException ex) {
                Debug.debug1(2, "RP: Fail keyAgreement: KeyInvalidException: ",  ex.toString());
                Debug.exception(ex);
                return false;
            }

            if ((packet = this.connectionManager.buildKeyAgreement(seq, messageId, ecDhPublicKey, signatureR, signatureS)) == null) {
                this.listener.onError(RegisterListener.ErrorCode.INTERNAL_ERROR, "null packet");
                this.setState(RegisterState.UNREGISTERED);
                return false;
            } else {
                this.primaryConn.send(packet);
                this.network.freePacket(packet);
                return true;
            }
        }
    }

    /**
     * 6000 ms response timeout shared by all waiting states and each sendRegister.
     */
    private void startResponseTimer() {
        this.platformUtil.scheduleTimer(this.responseTimer, 6000L);
    }

    /**
     * DEGRADED counts with its own retries, other states with retryCount, and count is the value
     * before incrementing. Counts 0 to 20 wait 1000 ms; from 21 the current delay is used and then
     * doubled with a 60000 cap. Example: 1000, 2000, 4000 and so on up to 32000, then 60000 each
     * time.
     */
    private void startAutoRetry() {
        if (!this.lowerLayerUp) {
            Debug.debug0(2, "RP: not starting auto retry timer because lowerLayerDown");
        } else {
            int count;
            if (this.currentState.getState() == RegisterState.DEGRADED) {
                count = this.degradedState.retries++;
                // Beyond 600000 ms in DEGRADED no timer is scheduled, though retries has already
                // been incremented.
                if (this.platformUtil.getTimeMs() - this.degradedState.degradedSinceMs > 600000L) {
                    Debug.debug0(2, "RP: not starting auto retry timer in degraded state because ten minutes has elapsed");
                    return;
                }
            } else {
                count = this.retryCount++;
            }

            if (count <= 20) {
                // both network kinds currently use the same initial delay
                int type;
                if ((type = this.network.getNetworkType()) != 1 && type != 18) {
                    this.autoRetryDelay = 1000;
                } else {
                    this.autoRetryDelay = 1000;
                }

                Debug.debug3(8, "RP: Start AutoRetryTimer count=", count, ", timeout=", this.autoRetryDelay);
                this.platformUtil.scheduleTimer(this.autoRetryTimer, autoRetryDelay);
            } else {
                // exponential back-off, capped at one minute
                Debug.debug3(8, "RP: Start AutoRetryTimer count=", count, ", timeout=", this.autoRetryDelay);
                this.platformUtil.scheduleTimer(this.autoRetryTimer, autoRetryDelay);
                this.autoRetryDelay <<= 1;
                int type;
                // Both paths end with the next delay at most 60000 ms.
                if ((type = this.network.getNetworkType()) == 1 || type == 18) {
                    if (this.autoRetryDelay <= 60000) {
                        return;
                    }

                    this.autoRetryDelay = 60000;
                }

                if (this.autoRetryDelay > 60000) {
                    this.autoRetryDelay = 60000;
                }
            }

        }
    }

    /**
     * Copies the current retry count and delay into an open failure report, then resets the delay
     * to 1000 ms and retryCount to 0; called on success, on start and before a session-lost
     * restart.
     */
    private void recordRetryStats() {
        int type = this.network.getNetworkType();
        if (this.failureReport != null) {
            this.failureReport.failureCount = this.retryCount;
            this.failureReport.backoffMs = autoRetryDelay;
        }

        if (type != 1 && type != 18) {
            this.autoRetryDelay = 1000;
        } else {
            this.autoRetryDelay = 1000;
        }

        this.retryCount = 0;
    }

    /**
     * Creates the report only when none is open, so repeated losses keep the first start time,
     * network type, signal strength and location.
     */
    private void initFailureReport() {
        if (this.failureReport == null) {
            Debug.debug0(8, "RP: initNetworkFailureReport");
            this.failureReport = new NetworkFailureReport();
            this.failureReport.startTimeSec = (int)(this.platformUtil.getTimeMs() / 1000L);
            this.failureReport.networkType = this.network.getNetworkType();
            this.failureReport.signalStrength = this.network.getSignalStrength();
            if (this.location != null) {
                this.failureReport.location = this.location.getCurrentLocation(false);
            }
        }
    }

    /**
     * Fills retry figures only if none were recorded yet, computes the outage length in seconds
     * and clears the report. Example: started at 1000 s, now 1090500 ms gives 1090 - 1000 = 90.
     */
    private void sendFailureReport() {
        if (this.failureReport != null) {
            if (this.failureReport.failureCount == 0) {
                this.failureReport.failureCount = this.retryCount;
                this.failureReport.backoffMs = this.autoRetryDelay;
            }

            this.failureReport.durationSec = (int)(this.platformUtil.getTimeMs() / 1000L - this.failureReport.startTimeSec);
            Debug.debug5(8, "RP: doNetworkFailureReport: fc=", this.failureReport.failureCount, ", btm=", this.failureReport.backoffMs, ", dt=", this.failureReport.durationSec);
            this.listener.onNetworkFailureReport(this.failureReport);
            this.failureReport = null;
        }
    }

    /**
     * The sequence advances even when no packet is sent, so late answers to an earlier register no
     * longer match. The RedundancyInfo describes the other role's connection, with failureCount 0
     * when that connection is registered.
     */
    static boolean sendRegister(RegisterProc proc, boolean register, SignalingConnection conn) {
        int seq = (proc.sequence + 1) % 256;
        proc.sequence = seq;
        Packet packet;
        // In secure mode with voice privacy present, an untrusted server key stops registration
        // before any packet is built.
        if (proc.connectionManager.isSecureMode() && proc.voicePrivacy != null && !proc.voicePrivacy.isServerPublicKeyValid(proc.config.serverName)) {
            Debug.debug0(1, "RP: Server public key untrusted");
            proc.setState(RegisterState.UNREGISTERED);
            proc.listener.onError(RegisterListener.ErrorCode.KEY_INVALID, "Server public key invalid");
            return false;
        } else {
            RedundancyInfo redundancy = new RedundancyInfo();
            SignalingConnection other = conn == proc.primaryConn ? proc.secondaryConn : proc.primaryConn;
            redundancy.registered = other.isRegistered();
            redundancy.failureCount = redundancy.registered ? 0 : proc.retryCount;
            redundancy.lastUse = new Date(other.getLastActivityMs());
            // The username is used only when both the negotiated and the configured protocol
            // versions are below 12; otherwise userId.
            if (proc.connectionManager.getProtocolVersion() < 12 && (proc.config == null || proc.config.protocolVersion < 12)) {
                packet = proc.connectionManager.buildRegister(seq, proc.config.username, register, proc.config.globalToken, proc.config.userToken, proc.serviceStates, 
                        proc.notifyFlag, proc.listener.getCapabilities(), redundancy);
            } else {
                packet = proc.connectionManager.buildRegister(seq, proc.config.userId, register, proc.config.globalToken, proc.config.userToken, proc.serviceStates, 
                        proc.notifyFlag, proc.listener.getCapabilities(), redundancy);
            }

            // A successful send frees the packet and starts the response timer; a missing packet
            // stops the state machine.
            if (packet == null) {
                proc.listener.onError(RegisterListener.ErrorCode.INTERNAL_ERROR, "null packet");
                proc.setState(RegisterState.STOPPED);
                return false;
            } else {
                conn.send(packet);
                proc.network.freePacket(packet);
                proc.startResponseTimer();
                return true;
            }
        }
    }

    /**
     * Returns true only for a matching status-0 ack that passed the redundancy check; every other
     * outcome returns false, often after this method has already changed state. The session id is
     * stored before the status is examined, even for failures.
     */
    static boolean handleRegisterAck(RegisterProc proc, SignalingConnection conn, int seq, int messageId, int sessionId, boolean listReset, int status, int lifetime, int redundancyType, boolean isPrimary) {
        Debug.debug3(8, "RP: registerAck: ", Integer.toString(status), ": ", Integer.toString(lifetime));
        if (seq != proc.sequence) {
            Debug.debug3(8, "RP: Sequence Mismatch in RegisterAck: ", Integer.toString(seq), " != ", Integer.toString(proc.sequence));
            return false;
        } else {
            int previousSessionId = proc.connectionManager.getSessionId();
            proc.connectionManager.setSessionId(sessionId);
            if (status == 0) {
                if (lifetime > 0 && proc.connectionManager.getProtocolVersion() < 11) {
                    Debug.debug1(2, "RP: No longer support protocol < 11, version=", proc.connectionManager.getProtocolVersion());
                    proc.listener.onUnsupportedVersion(proc.connectionManager.getProtocolVersion());
                    proc.setState(RegisterState.STOPPED);
                    return false;
                } else if (!proc.handleRedundancyStatus(redundancyType, isPrimary, conn)) {
                    Debug.debug0(2, "RP: Redundancy status check failed");
                    return false;
                } else {
                    // lifetime is given in minutes
                    conn.onRegistered(true, proc.platformUtil.getTimeMs() + lifetime * 60000);
                    if (proc.notReported && conn == proc.primaryConn) {
                        proc.notReported = false;
                        proc.sendFailureReport();
                        proc.listener.onSocketsSwapped(redundancyType, proc.primaryConn, proc.secondaryConn);
                    }

                    proc.listener.onAckSuccess();
                    if (listReset) {
                        Debug.debug0(8, "RP: ListReset");
                        proc.listener.onListReset();
                    }

                    proc.registerLifetime = lifetime;
                    int reRegDelay;
                    // The re-register and location timers are scheduled only for the primary role
                    // with a positive lifetime. Example: lifetime 10 gives (10 - 2) * 60000 - 5000
                    // = 475000 ms and location at 455000 ms; a lifetime of 1 or 2 becomes 3,
                    // giving 55000 and 35000 ms.
                    if (conn == proc.primaryConn && lifetime > 0) {
                        if (lifetime < 3) {
                            Debug.debug1(1, "RP: lifetime is invalid: ", Integer.toString(lifetime));
                            proc.registerLifetime = 3;
                        }

                        reRegDelay = (proc.registerLifetime - 2) * 60000 - 5000;
                        proc.platformUtil.scheduleTimer(proc.reRegTimer, reRegDelay);
                        if (proc.location != null) {
                            proc.platformUtil.scheduleTimer(proc.locUpTimer, reRegDelay - 20000);
                        }
                    }

                    if (proc.ackPending) {
                        proc.ackPending = false;
                        proc.listener.onFirstRegistered();
                    }

                    return true;
                }
            } else if (status == 1) {
                // Status 1 with any previous session id other than 65535 retries at once: retry
                // figures are cleared, the client unregisters and an auto retry is queued;
                // otherwise registration stops with SESSION_LOST.
                if (previousSessionId != 65535) {
                    Debug.debug0(8, "RP: Session was lost. Trying again.");
                    proc.recordRetryStats();
                    proc.setState(RegisterState.UNREGISTERED);
                    proc.eventQueue.enqueue(proc.new AutoRetryEvent());
                } else {
                    proc.setState(RegisterState.STOPPED);
                    proc.listener.onError(RegisterListener.ErrorCode.SESSION_LOST, null);
                }

                return false;
            } else if (status == 2) {
                // Statuses 2, 4, 5, 6 and 7 stop registration and report a matching error code.
                proc.setState(RegisterState.STOPPED);
                proc.listener.onError(RegisterListener.ErrorCode.SERVER_CLOSED, null);
                return false;
            } else if (status == 3) {
                // Status 3 unregisters but then cancels the auto retry that UNREGISTERED just
                // scheduled, so the next attempt needs an outside trigger such as forceReRegister,
                // networkChanged or lowerLayerUp.
                proc.setState(RegisterState.UNREGISTERED);
                proc.platformUtil.cancelTimer(proc.autoRetryTimer);
                proc.listener.onError(RegisterListener.ErrorCode.REGISTER_FAILED, null);
                return false;
            } else if (status == 4) {
                proc.setState(RegisterState.STOPPED);
                proc.listener.onError(RegisterListener.ErrorCode.STOPPED_BY_SERVER, null);
                return false;
            } else if (status == 5) {
                proc.setState(RegisterState.STOPPED);
                proc.listener.onError(RegisterListener.ErrorCode.ACCOUNT_ERROR, null);
                return false;
            } else if (status == 6) {
                proc.setState(RegisterState.STOPPED);
                proc.listener.onError(RegisterListener.ErrorCode.KEY_AGREEMENT_FAILED, null);
                return false;
            } else if (status == 7) {
                proc.setState(RegisterState.STOPPED);
                proc.listener.onError(RegisterListener.ErrorCode.PROTOCOL_VERSION, null);
                return false;
            } else if (status == 10) {
                // Status 10 starts over in UNREGISTERED unless handleRedundancyStatus has already
                // moved the client; it is never treated as success.
                Debug.debug0(1, "RP: Got REGSITER_STATUS_STANDBY");
                if (proc.handleRedundancyStatus(redundancyType, isPrimary, conn)) {
                    proc.setState(RegisterState.UNREGISTERED);
                }

                return false;
            } else {
                Debug.debug1(2, "RP: Unknown status code in RegisterAck: ", Integer.toString(status));
                return false;
            }
        }
    }

    /**
     * The listener signs the server's challenge and the answer goes out on the primary role; true
     * only when the packet was sent.
     */
    static boolean handleAuthChallenge(RegisterProc proc, int seq, int messageId, byte[] data) {
        if (seq != proc.sequence) {
            Debug.debug3(8, "RP: Sequence mismatch in AuthChallenge: ", Integer.toString(seq), " != ", Integer.toString(proc.sequence));
            return false;
        } else {
            byte[] response = proc.listener.signChallenge(seq, messageId, data);
            Packet packet;
            if ((packet = proc.connectionManager.buildAuthChallengeResponse(seq, messageId, response)) == null) {
                proc.listener.onError(RegisterListener.ErrorCode.INTERNAL_ERROR, "null packet");
                proc.setState(RegisterState.STOPPED);
                return false;
            } else {
                proc.primaryConn.send(packet);
                proc.network.freePacket(packet);
                return true;
            }
        }
    }

    /**
     * Signs the server's data into 48-byte r and s and adds the handset's own challenge, made once
     * per sequence so a retransmitted Authenticate carries the challenge that
     * handleChallengeResponse will check.
     */
    static boolean handleAuthenticate(RegisterProc proc, int seq, int messageId, byte[] data) {
        if (seq != proc.sequence) {
            Debug.debug3(8, "RP: Sequence mismatch in Authenticate: ", Integer.toString(seq), " != ", Integer.toString(proc.sequence));
            return false;
        } else {
            byte[] r = new byte[48];
            byte[] s = new byte[48];
            if (!proc.voicePrivacy.ecdsaSignData(data, r, s)) {
                Debug.debug0(8, "RP: Failed to generate ECDSA Challenge Response");
                return false;
            } else {
                // a new challenge is generated only once per sequence number
                if (proc.challengeSeq != seq) {
                    proc.challenge = proc.voicePrivacy.generateChallenge();
                    proc.challengeSeq = seq;
                }

                Packet packet;
                if ((packet = proc.connectionManager.buildAuthenticate(seq, messageId, proc.challenge, r, s)) == null) {
                    proc.listener.onError(RegisterListener.ErrorCode.INTERNAL_ERROR, "null packet");
                    proc.setState(RegisterState.STOPPED);
                    return false;
                } else {
                    proc.primaryConn.send(packet);
                    proc.network.freePacket(packet);
                    return true;
                }
            }
        }
    }

    /**
     * Runs in any state, only logging when not AUTHENTICATING. challengeSeq is reset so the next
     * Authenticate makes a new challenge. The finally block covers both a failed check and a
     * KeyInvalidException: the client unregisters, then reports CHALLENGE_FAILED if the server key
     * is valid or KEY_INVALID if not.
     */
    void handleChallengeResponse(byte[] signatureR, byte[] signatureS) {
        if (this.currentState.getState() != RegisterState.AUTHENTICATING) {
            Debug.debug1(2, "RP: ChallengeResponse in wrong state ", this.currentState.getState());
        }

        this.serverAuthenticated = false;
        this.challengeSeq = -1;

        try {
            if (!this.voicePrivacy.verifyChallengeResponse(this.challenge, signatureR, signatureS)) {
                Debug.debug0(1, "RP: Server ChallengeResponse failed");
            } else {
                this.serverAuthenticated = true;
            }
        } catch (KeyInvalidException ex) {
            Debug.exception(ex);
        } finally {
            if (!this.serverAuthenticated) {
                this.setState(RegisterState.UNREGISTERED);
                if (this.voicePrivacy.isServerPublicKeyValid(this.config.serverName)) {
                    this.listener.onError(RegisterListener.ErrorCode.CHALLENGE_FAILED, null);
                } else {
                    this.listener.onError(RegisterListener.ErrorCode.KEY_INVALID, null);
                }
            }

        }

    }

    /**
     * Called synchronously from the state machine; signChallenge and getCapabilities supply data
     * for outgoing packets, the rest are notifications.
     */
    public interface RegisterListener {
        void onError(int code, String message);

        void onStateChanged(RegisterState state);

        /**
         * Called when registration is first confirmed after a loss, with the current roles,
         * whether or not they changed.
         */
        void onSocketsSwapped(int redundancyType, SignalingConnection primary, SignalingConnection secondary);

        void onDeregistered();

        void onReady();

        void onAckSuccess();

        void onListReset();

        void onFirstRegistered();

        byte[] signChallenge(int seq, int messageId, byte[] challenge);

        void onLocationUpdate();

        void onConfigUpdate(String config);

        void onPolicyChanged(int value);

        void onSessionChanged(int value);

        void onUnsupportedVersion(int version);

        void onSessionEvent(int first, int second);

        /**
         * This code always passes true, with the connection that now holds the primary role.
         */
        void onActiveConnectionChanged(boolean changed, SignalingConnection active);

        void onNetworkFailureReport(NetworkFailureReport report);

        void onRegisteredDisconnected();

        void onPendingComplete();

        int[] getCapabilities();

        /**
         * Error codes 1 to 11 passed to onError; getValues returns a copy so callers cannot change
         * the table.
         */
        public static final class ErrorCode {
            public static final int INTERNAL_ERROR = 1;
            public static final int SESSION_LOST = 2;
            public static final int SERVER_CLOSED = 3;
            public static final int REGISTER_FAILED = 4;
            public static final int STOPPED_BY_SERVER = 5;
            public static final int ACCOUNT_ERROR = 6;
            public static final int KEY_INVALID = 7;
            public static final int CHALLENGE_FAILED = 8;
            public static final int KEY_AGREEMENT_FAILED = 9;
            public static final int PROTOCOL_VERSION = 10;
            public static final int ADDRESS_NOT_FOUND = 11;
            
            private static final int[] CODES = new int[] {
                    INTERNAL_ERROR, SESSION_LOST, SERVER_CLOSED, REGISTER_FAILED, 
                    STOPPED_BY_SERVER, ACCOUNT_ERROR, KEY_INVALID, CHALLENGE_FAILED,
                    KEY_AGREEMENT_FAILED, PROTOCOL_VERSION, ADDRESS_NOT_FOUND };
            
            public static int[] getValues() {
                return CODES.clone();
            }
        }
    }

    /**
     * States of the registration machine; the names ending in _S are the steps for the secondary
     * server.
     */
    public static enum RegisterState {
        STOPPED,
        UNREGISTERED,
        DNS_RESOLVE,
        DNS_RESOLVE_S,
        CONNECTING,
        REGISTERING,
        AUTHENTICATING,
        KEY_AGREEMENT,
        CONNECTING_S,
        REGISTERING_S,
        IDLE,
        DEGRADED,
        DEREGISTER,
        SECONDARY_ONLY;
        
        public static RegisterState[] getValues() {
            return values().clone();
        }
    }
}
