/*
 * Runs the client's server registration as a state machine over two signaling connections, one in
 * the primary role and one in the stand-by role, with the roles swapped on failover when a second
 * server is configured. Public calls, DNS results, connection events, parsed protocol messages and
 * the response, re-register and auto-retry timers are all routed to currentState. Each state
 * object decides the next step and moves through setState, which runs entry actions such as
 * starting timers, tells the observer and replays deferred work. A registration runs UNREGISTERED,
 * DNS lookup, connect and register on the primary, optionally with authentication and key
 * agreement, then the same on the secondary, ending in IDLE, DEGRADED or SECONDARY_ONLY.
 * registerObserver must be called before start, since every state change calls the observer, and
 * start only works while STOPPED.
 */
package com.milalia.eptt.core.idleproc;

import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.common.PlatformInfo;
import com.milalia.eptt.core.common.ServiceStates;
import com.milalia.eptt.core.epttprotocol.EpttProtocol;
import com.milalia.eptt.core.epttprotocol.NetworkFailureReportIE;
import com.milalia.eptt.core.epttprotocol.ServerConnectionStatusIE;
import com.milalia.eptt.core.epttprotocol.SignalingConnection;
import com.milalia.eptt.core.eventqueue.EventQueue;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Location;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.core.platform.VoicePrivacy;
import com.milalia.eptt.core.voiceprivacy.KeyInvalidException;

import java.util.Date;

public class RegisterProc {

    /**
     * Length in ms (600000) of the window in which DEGRADED keeps retrying the secondary, measured
     * from degradedState.autoRetryStartTime.
     */
    private static final int TEN_MINUTES = (10 * 60 * 1000);

    /**
     * How long, in ms, a DNS lookup or a sent register, deregister or secondary register waits for
     * an answer before the current state's responseTimerExpired runs; setState cancels it on every
     * transition.
     */
    private static final int RESPONSE_TIMEOUT = 6 * 1000;

    private Util util = null;
    private Network network = null;
    private VoicePrivacy vp = null;
    private Location location = null;
    private EventQueue eq = null;
    private EpttProtocol ep = null;
    /**
     * Sequence number of the last REGISTER sent, kept in 0..255 by sendRegister; acks, challenges
     * and key agreement requests carrying any other value are dropped.
     */
    private int registerSeq = 0;
    private Configuration configuration = null;
    private PlatformInfo platformInfo = null;
    private ServiceStates serviceStates = null;
    /**
     * Lifetime in minutes from the last successful primary ack, raised to 3 when the server sends
     * 1 or 2; startReRegTimer turns it into the re-register delay.
     */
    private int lifetime = 0;
    /**
     * Set when a register goes out because service states changed; processRegisterAck clears it
     * and calls serviceStateChangeInd once the server accepts.
     */
    private boolean serviceStateChangeInProgress = false;
    /**
     * Set when updateServiceStates arrives in a state that cannot send now; setState replays the
     * update on the next entry into IDLE or DEGRADED, and entering REGISTERING clears it because
     * that register already carries the current states.
     */
    private boolean serviceStateChangePending = false;
    /**
     * Asks for a re-register as soon as a settled state is reached; setState acts on it when
     * entering IDLE, DEGRADED or SECONDARY_ONLY, and entering REGISTERING clears it.
     */
    private boolean reRegRequired = false;
    /**
     * Starts true, so the first successful primary registration, or the first entry into
     * CONNECTING_S, IDLE or DEGRADED, reports online; setting it back to true is what opens an
     * outage report and calls observer.offline.
     */
    private boolean offline = true;
    private boolean useVoicePrivacy = false;
    /**
     * The challenge last sent to the server by authenticate; challengeResponse verifies the
     * server's answer against it.
     */
    private byte[] serverChallenge = null;
    /**
     * Register sequence the stored challenge was made for, -1 when none, so a repeated request for
     * the same sequence resends the same challenge.
     */
    private int serverChallengeSeq = -1;
    /**
     * Set only by a verified server challenge response; keyAgreement refuses to run until it is
     * true, and reset clears it.
     */
    private boolean serverAuthComplete = false;
    private boolean inCall = false;
    /**
     * The four timer objects are created once and reused; util schedules and cancels these same
     * instances.
     */
    private ResponseTimer responseTimer = new ResponseTimer();
    private ReRegTimer reRegTimer = new ReRegTimer();
    private LocationUpdateTimer locationUpdateTimer = new LocationUpdateTimer();
    private AutoRetryTimer autoRetryTimer = new AutoRetryTimer();
    /**
     * Current auto-retry delay in ms; it is 1000 until the failure count passes 20, then doubles
     * per retry up to 60000.
     */
    private int autoRetryTimeout = 1000;
    /**
     * Consecutive retries outside DEGRADED, counted by startAutoRetryTimer and cleared by
     * resetAutoRetryTimeout; sendRegister reports it to the server as failed attempts when the
     * other link is down.
     */
    private int netFailCount = 0;
    /**
     * -1 when no second server is configured, otherwise 0 at start and then the type reported by
     * the server; IdleState.disconnected and redundancyStatus show how types 0 and 1 are handled
     * differently.
     */
    private int redundancyType = -1;
    /**
     * sigConnA and sigConnB are the two fixed connection objects, while primary and secondary are
     * roles that each point at one of them and are exchanged on failover.
     */
    private SignalingConnection sigConnA = null;
    private SignalingConnection sigConnB = null;
    private SignalingConnection primary = null;  // currently active connection
    private SignalingConnection secondary = null;  // stand-by connection
    /**
     * Name, address type and resolved address of the server each role connects to; failover in the
     * connecting and registering states swaps these triples but not the sockets, so the next
     * lookup targets the other server.
     */
    private String primaryServerName = null;
    private int primaryServerAddressType = 0;
    private byte[] primaryServerAddress = null;
    private String secondaryServerName = null;
    private int secondaryServerAddressType = 0;
    private byte[] secondaryServerAddress = null;
    /**
     * Starts true; lowerLayerDown clears it, and while it is false startAutoRetryTimer schedules
     * nothing.
     */
    private boolean lowerLayerUp = true;
    /**
     * Set when the connection holding the primary role reports REGISTERED; setState consumes it on
     * entering IDLE, DEGRADED, CONNECTING_S or REGISTERING_S and calls signalingSocketReadyInd
     * once.
     */
    private boolean sendReadyOnIdle = false;
    /**
     * Open outage report, created when going offline and sent then cleared by
     * doNetworkFailureReport when service returns; null means no outage is being tracked.
     */
    private NetworkFailureReportIE networkFailureReport = null;

    /**
     * Values reported through Observer.stateChangeInd; the names ending in _S work on the
     * secondary server, and SECONDARY_ONLY means only the stand-by link is registered.
     */
    public static enum State {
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
        SECONDARY_ONLY
    }

    /**
     * One instance per state, kept for the life of this object, so fields held inside a state,
     * such as DegradedState's counters, survive leaving and re-entering it.
     */
    private StoppedState stoppedState = new StoppedState();
    private UnregisteredState unregisteredState = new UnregisteredState();
    private DnsResolveState dnsResolveState = new DnsResolveState();
    private DnsResolveSecondaryState dnsResolveSecondaryState =
        new DnsResolveSecondaryState();
    private ConnectingState connectingState = new ConnectingState();
    private RegisteringState registeringState = new RegisteringState();
    private AuthenticatingState authenticatingState = new AuthenticatingState();
    private KeyAgreementState keyAgreementState = new KeyAgreementState();
    private ConnectingSecondaryState connectingSecondaryState =
        new ConnectingSecondaryState();
    private RegisteringSecondaryState registeringSecondaryState =
        new RegisteringSecondaryState();
    private IdleState idleState = new IdleState();
    private DegradedState degradedState = new DegradedState();
    private DeregisterState deregisterState = new DeregisterState();
    private SecondaryOnlyState secondaryOnlyState = new SecondaryOnlyState();
    /**
     * Every external event is dispatched to this object; only setState replaces it.
     */
    private BaseState currentState = stoppedState;

    /**
     * Callbacks into the layer above; they run synchronously inside setState and the message
     * handlers, so an implementation that calls back into this class re-enters the state machine.
     */
    public static interface Observer {
        public static enum Error {
            FATAL,
            REGISTER_FAILURE_AUTH,
            REGISTER_FAILURE_BUSY,
            REGISTER_CONFIG_UPDATE,
            SOFTWARE_INVALID,
            UNTRUSTED,
            SERVER_UNTRUSTED,
            CHALLENGE_RESPONSE_FAILURE,
            KEY_AGREE_FAILED,
            VP_REQUIRED,
            DNS_LOOKUP_FAILED
        }

        void error(Error error, String message);
        void stateChangeInd(State state);
        void online(int redundancyType, SignalingConnection primary,
            SignalingConnection secondary);
        void offline();
        void sessionResetInd();
        void resetSequenceNumbers();
        void listResetInd();
        void serviceStateChangeInd();
        @Deprecated
        byte[] getChallengeResponse(int seq, int uid, byte[] challenge);
        void locationUpdateNeeded();
        void configUpdateInd(String url);
        void softwareUpgradeInd(int version);
        void featureSupportedInd(int feature);
        void maxCallsSupported(int maxCalls);
        void epttProtocolVersion(int version);
        void subProtocolVersion(int subProtocol, int version);
        void redundancyStatus(int redundancyType, boolean isPrimary,
            SignalingConnection conn);
        void networkFailureReportInd(NetworkFailureReportIE report);
        void signalingSocketRegisteredDisconnectInd();
        void signalingSocketReadyInd(SignalingConnection primary,
            SignalingConnection secondary);
        int[] getCallIds();
    }

    private Observer observer = null;

    /**
     * Defaults for states that do not override them: start is refused, stop and deregister go
     * straight to STOPPED, forceReRegister returns false, protocol messages are dropped, and
     * connection and timer events are only logged.
     */
    private abstract class BaseState {
        public abstract State getState();
        public boolean start(Configuration configuration,
                PlatformInfo platformInfo, ServiceStates serviceStates) {
            return false;
        }
        public void stop() {
            Debug.debug0(8, "RP: stop");
            if (this.getState() != State.STOPPED) {
                setState(State.STOPPED);
            }
        }
        /**
         * Defers the change; setState picks up the flag the next time IDLE or DEGRADED is entered.
         */
        public boolean updateServiceStates() {
            serviceStateChangePending = true;
            return true;
        }
        public boolean deregister() {
            setState(State.STOPPED);
            return true;
        }
        public boolean forceReRegister() {
            return false;
        }
        public void addressForHost(String host, int type, byte[] address) { }
        public void registerAckMsgInd(int seq, int version, int uid,
            boolean reset, int status, int lifetime, int redundancyType,
            boolean isPrimary) { }
        public void authChallengeMsgInd(int seq, int uid, byte[] challenge) { }
        public void authenticateMsgInd(int seq, int uid, byte[] challenge) { }
        public void keyAgreementMsgInd(int seq, int uid, byte[] publicKey,
            byte[] s, byte[] r) { }
        public void connected(SignalingConnection conn) {
            Debug.debug2(2, "RP: Unexpected ", this.getState(),
                ".connected");
        }
        public void disconnected(SignalingConnection conn) {
            Debug.debug2(2, "RP: Unexpected ", this.getState(),
                ".disconnected");
        }
        public void responseTimerExpired() {
            Debug.debug2(2, "RP: Unexpected ", this.getState(),
                ".responseTimerExpired");
        }
        public void reRegTimerExpired() {
            Debug.debug2(2, "RP: Unexpected ", this.getState(),
                ".reRegTimerExpired");
        }
        public void autoRetryTimerExpired() {
            Debug.debug2(2, "RP: Unexpected ", this.getState(),
                ".autoRetryTimerExpired");
        }
    }

    private final class StoppedState extends BaseState {
        public State getState() {
            return State.STOPPED;
        }
        public boolean start(Configuration configuration,
                PlatformInfo platformInfo, ServiceStates serviceStates) {
            Debug.debug0(8, "RP: start");
            // A null argument leaves the machine STOPPED and returns false without storing
            // anything.
            if (configuration == null || platformInfo == null ||
                    serviceStates == null) {
                return false;
            }
            RegisterProc.this.configuration = configuration;
            RegisterProc.this.platformInfo = platformInfo;
            RegisterProc.this.serviceStates = serviceStates;
            primaryServerName = configuration.serverName;
            // An empty serverNameB counts as no second server, which keeps redundancyType at -1
            // for the whole run.
            if (configuration.serverNameB != null &&
                    configuration.serverNameB.length() > 0) {
                secondaryServerName = configuration.serverNameB;
            } else {
                secondaryServerName = null;
            }
            Debug.debug3(8, "RP: start to primary=",
                primaryServerName, ", secondary=", secondaryServerName);
            if (secondaryServerName != null) {
                redundancyType = 0;
            } else {
                redundancyType = -1;
            }
            resetAutoRetryTimeout();
            // Entering UNREGISTERED resets the session and schedules an auto-retry; the queued
            // ForceRetryEvent cancels that timer and makes the first attempt as soon as the queue
            // reaches it.
            setState(State.UNREGISTERED);
            eq.enqueue(new ForceRetryEvent());
            return true;
        }
    }

    private final class UnregisteredState extends BaseState {
        public State getState() {
            return State.UNREGISTERED;
        }
        public boolean forceReRegister() {
            eq.enqueue(new ForceRetryEvent());
            return true;
        }
        /**
         * Each attempt puts sigConnA back in the primary role and sigConnB in the stand-by role
         * and drops cached addresses, so both hostnames are looked up again; if the link is down
         * or the lookup cannot be started, another retry is scheduled with backoff.
         */
        public void autoRetryTimerExpired() {
            Debug.debug2(2, "RP: ", this.getState(),
                ".autoRetryTimerExpired");

            if (!lowerLayerUp) {
                // Re-polls the network because the flag stays false after lowerLayerDown until
                // lowerLayerUp is called or this poll succeeds.
                lowerLayerUp = network.isLowerLayerUp(true);
            }

            if (lowerLayerUp) {
                primary = sigConnA;
                primaryServerAddressType = 0;
                primaryServerAddress = null;
                secondary = sigConnB;
                secondaryServerAddressType = 0;
                secondaryServerAddress = null;

                Debug.debug1(8, "RP: resolve primary=", primaryServerName);
                if (network.resolveHostname(primaryServerName)) {
                    setState(State.DNS_RESOLVE);
                    return;
                }
            }
            startAutoRetryTimer();
        }
    }

    private final class DnsResolveState extends BaseState {
        public State getState() {
            return State.DNS_RESOLVE;
        }
        /**
         * In the lookup, connect and register states forceReRegister returns true without acting,
         * since an attempt is already running.
         */
        public boolean forceReRegister() {
            return true;
        }
        /**
         * Every DNS result arrives here; a null address is a failed lookup, and a result for a
         * name other than the current primary is a stale answer that is not taken as the primary
         * address.
         */
        public void addressForHost(String host, int type, byte[] address) {
            if (address == null) {
                Debug.debug2(2, "RP: ", this.getState(),
                    ".addressForHost failed");
                primaryServerAddress = null;
                setState(State.UNREGISTERED);
                observer.error(Observer.Error.DNS_LOOKUP_FAILED,
                    "address was null");
            } else if (!host.equals(primaryServerName)) {
                Debug.debug3(8, "RP: ignoring ", host, " != ",
                    primaryServerName);
            } else {
                Debug.debug5(4, "RP: ", host, " = ",
                    Helpers.toHexString(address), ", type=", type);
                Debug.debug1(8, "RP: resolve secondary=",
                    secondaryServerName);
                primaryServerAddressType = type;
                primaryServerAddress = address;

                //
                // Now that we have resolved the primary hostname,
                // resolve the secondary hostname
                //
                if (secondaryServerName != null &&
                        secondaryServerName.length() > 0) {
                    // The primary address is kept while the secondary lookup runs so
                    // DnsResolveSecondaryState can connect the primary afterwards; if that lookup
                    // cannot be started, the primary is connected now instead.
                    if (network.resolveHostname(secondaryServerName)) {
                        setState(State.DNS_RESOLVE_S);
                        return;
                    }
                }

                // A connect call that fails at once returns to UNREGISTERED, which schedules the
                // next retry.
                if (primary.connect(primaryServerAddressType,
                        primaryServerAddress, configuration.serverPort)) {
                    setState(State.CONNECTING);
                } else {
                    setState(State.UNREGISTERED);
                }
            }
        }
        /**
         * Runs 6 s after entering DNS_RESOLVE with no answer for the primary name.
         */
        public void responseTimerExpired() {
            Debug.debug1(2, "RP: DNS_RESOLVE.responseTimerExpired looking up host ",
                primaryServerName);
            setState(State.UNREGISTERED);
            observer.error(Observer.Error.DNS_LOOKUP_FAILED,
                "timeout looking up host");
        }
    }

    private final class DnsResolveSecondaryState extends BaseState {
        public State getState() {
            return State.DNS_RESOLVE_S;
        }
        public boolean forceReRegister() {
            return true;
        }
        /**
         * A failed secondary lookup is not fatal: the address is cleared and the code goes on
         * without a secondary, while a result for another hostname is ignored and the state keeps
         * waiting.
         */
        public void addressForHost(String host, int type, byte[] address) {
            if (address == null) {
                Debug.debug2(2, "RP: ", this.getState(),
                    ".addressForHost failed");
                secondaryServerAddress = null;
            } else if (!host.equals(secondaryServerName)) {
                Debug.debug3(8, "RP: ignoring ", host, " != ",
                    secondaryServerName);
                return;
            } else {
                Debug.debug5(4, "RP: ", host, " = ",
                    Helpers.toHexString(address), ", type=", type);
                secondaryServerAddressType = type;
                secondaryServerAddress = address;
            }
            // This state is entered both during first registration, with the primary not yet
            // connected, and from DEGRADED's retry with the primary already up; the primary's
            // readiness tells the two apart, and a secondary that cannot be connected in the
            // second case leaves the machine in DEGRADED.
            if (primary.isReady()) {
                if (secondaryServerAddress != null &&
                        secondary.connect(secondaryServerAddressType,
                            secondaryServerAddress, configuration.serverPort)) {
                    setState(State.CONNECTING_S);
                } else {
                    setState(State.DEGRADED);
                }
            } else {
                if (primary.connect(primaryServerAddressType,
                        primaryServerAddress, configuration.serverPort)) {
                    setState(State.CONNECTING);
                } else {
                    setState(State.UNREGISTERED);
                }
            }
        }
        /**
         * A timed-out secondary lookup follows the same paths as a failed one, except that
         * secondaryServerAddress keeps whatever value it had.
         */
        public void responseTimerExpired() {
            Debug.debug1(2, "RP: DNS_RESOLVE_S.responseTimerExpired looking up host ",
                secondaryServerName);
            if (primary.isReady()) {
                setState(State.DEGRADED);
            } else if (primary.connect(primaryServerAddressType, primaryServerAddress,
                    configuration.serverPort)) {
                setState(State.CONNECTING);
            } else {
                setState(State.UNREGISTERED);
            }
        }
    }

    /**
     * No response timer is started on entry to CONNECTING, so this state is left only through the
     * connection's connected or disconnected report, or through stop or deregister.
     */
    private final class ConnectingState extends BaseState {
        public State getState() {
            return State.CONNECTING;
        }
        public boolean forceReRegister() {
            // ignore
            return true;
        }
        /**
         * Only the connection in the primary role may advance this state; the voice privacy
         * setting learned from the server is applied before the register is sent, and if the send
         * fails SECONDARY_ONLY is used when the stand-by link is still up.
         */
        public void connected(SignalingConnection conn) {
            if (conn == primary) {
                conn.setUseVoicePrivacy(useVoicePrivacy);
                if (sendRegister(true, primary)) {
                    setState(State.REGISTERING);
                } else if (secondary.isReady()) {
                    setState(State.SECONDARY_ONLY);
                } else {
                    setState(State.UNREGISTERED);
                }
            } else {
                Debug.debug0(2, "RP: Unexpected connection source in " +
                    "ConnectingState.connected");
            }
        }
        /**
         * A primary drop while the secondary is up keeps service through SECONDARY_ONLY;
         * otherwise, with redundancy, the two server identities are exchanged so the UNREGISTERED
         * retry resolves and connects the other server first. A drop of the secondary connection
         * is ignored here.
         */
        public void disconnected(SignalingConnection conn) {
            if (conn == primary) {
                if (secondary.isReady()) {
                    setState(State.SECONDARY_ONLY);
                } else {
                    if (redundancyType >= 0) {
                        Debug.debug0(4,
                            "RP: Connecting.disconnected, swap server names");

                        // Swap server names and addresses
                        String tmpName = primaryServerName;
                        int tmpType = primaryServerAddressType;
                        byte[] tmpAddress = primaryServerAddress;

                        primaryServerName = secondaryServerName;
                        primaryServerAddressType = secondaryServerAddressType;
                        primaryServerAddress = secondaryServerAddress;

                        secondaryServerName = tmpName;
                        secondaryServerAddressType = tmpType;
                        secondaryServerAddress = tmpAddress;

                        // Sockets are not swapped here; the hostname
                        // resolution does the switch.
                        observer.redundancyStatus(redundancyType, true,
                            primary);
                        // Both branches end in UNREGISTERED; only the redundant one first swaps
                        // the server identities and reports the primary connection through
                        // redundancyStatus.
                        setState(State.UNREGISTERED);
                    } else {
                        setState(State.UNREGISTERED);
                    }
                }
            }
        }
    }

    private final class RegisteringState extends BaseState {
        public State getState() {
            return State.REGISTERING;
        }
        public boolean forceReRegister() {
            return true;
        }
        /**
         * The ack's redundancyType parameter hides the field, so the field is read through
         * RegisterProc.this after processRegisterAck may have updated it. With redundancy the
         * secondary is then registered, connected, or given up on in DEGRADED; without it the
         * machine settles in IDLE.
         */
        public void registerAckMsgInd(int seq, int version, int uid,
                boolean reset, int status, int lifetime, int redundancyType,
                boolean isPrimary) {
            if (processRegisterAck(primary, seq, version, uid, reset, status,
                    lifetime, redundancyType, isPrimary)) {
                resetAutoRetryTimeout();
                if (RegisterProc.this.redundancyType >= 0) {
                    if (secondary.isReady() && sendRegister(true, secondary)) {
                        setState(State.REGISTERING_S);
                    } else if (secondaryServerAddress != null &&
                            secondary.connect(secondaryServerAddressType,
                                secondaryServerAddress,
                                configuration.serverPort)) {
                        setState(State.CONNECTING_S);
                    } else {
                        setState(State.DEGRADED);
                    }
                } else {
                    setState(State.IDLE);
                }
            }
        }
        /**
         * The machine moves to AUTHENTICATING only when the reply was built and sent; on a
         * sequence mismatch the state and its running response timer are left as they are.
         */
        public void authChallengeMsgInd(int seq, int uid, byte[] challenge) {
            if (authChallenge(seq, uid, challenge)) {
                setState(State.AUTHENTICATING);
            }
        }
        public void authenticateMsgInd(int seq, int uid, byte[] challenge) {
            if (authenticate(seq, uid, challenge)) {
                setState(State.AUTHENTICATING);
            }
        }
        public void keyAgreementMsgInd(int seq, int uid, byte[] publicKey,
                byte[] s, byte[] r) {
            if (keyAgreement(seq, uid, publicKey, s, r)) {
                setState(State.KEY_AGREEMENT);
            }
        }
        /**
         * With netFailCount at 20 or more the whole session restarts from UNREGISTERED, whose
         * reset closes both links, instead of falling back to the secondary that is still up.
         */
        public void disconnected(SignalingConnection conn) {
            if (conn == primary) {
                if (secondary.isReady()) {
                    if (netFailCount < 20) {
                        setState(State.SECONDARY_ONLY);
                    } else {
                        Debug.debug0(2, "RP: primary socket " +
                            "disconnect while secondary registered. Starting over");
                        setState(State.UNREGISTERED);
                    }
                } else {
                    if (RegisterProc.this.redundancyType >= 0) {
                        Debug.debug0(4,
                            "RP: Registering.disconnected, swap server names");

                        // Swap server names and addresses
                        String tmpName = primaryServerName;
                        int tmpType = primaryServerAddressType;
                        byte[] tmpAddress = primaryServerAddress;

                        primaryServerName = secondaryServerName;
                        primaryServerAddressType = secondaryServerAddressType;
                        primaryServerAddress = secondaryServerAddress;

                        secondaryServerName = tmpName;
                        secondaryServerAddressType = tmpType;
                        secondaryServerAddress = tmpAddress;

                        // Sockets are not swapped here; the hostname
                        // resolution does the switch.
                        observer.redundancyStatus(redundancyType, true,
                            primary);
                        setState(State.UNREGISTERED);
                    } else {
                        setState(State.UNREGISTERED);
                    }
                }
            }
        }
        /**
         * No answer within 6 s: the primary is closed and the disconnect path runs at once,
         * choosing SECONDARY_ONLY, a server swap or a fresh start.
         */
        public void responseTimerExpired() {
            primary.disconnect();
            this.disconnected(primary);
        }
    }

    /**
     * Reached once the primary has answered an authentication request; further challenges are
     * answered without a state change, and a REGISTER ack or key agreement request moves on.
     */
    private final class AuthenticatingState extends BaseState {
        public State getState() {
            return State.AUTHENTICATING;
        }
        public boolean forceReRegister() {
            return true;
        }
        public void registerAckMsgInd(int seq, int version, int uid,
                boolean reset, int status, int lifetime, int redundancyType,
                boolean isPrimary) {
            if (processRegisterAck(primary, seq, version, uid, reset, status,
                    lifetime, redundancyType, isPrimary)) {
                resetAutoRetryTimeout();
                if (RegisterProc.this.redundancyType >= 0) {
                    if (secondary.isReady() && sendRegister(true, secondary)) {
                        setState(State.REGISTERING_S);
                    } else if (secondaryServerAddress != null &&
                            secondary.connect(secondaryServerAddressType,
                                secondaryServerAddress,
                                configuration.serverPort)) {
                        setState(State.CONNECTING_S);
                    } else {
                        setState(State.DEGRADED);
                    }
                } else {
                    setState(State.IDLE);
                }
            }
        }
        /**
         * These replies do not call setState, so the response timer keeps counting from the moment
         * AUTHENTICATING was entered.
         */
        public void authChallengeMsgInd(int seq, int uid, byte[] challenge) {
            authChallenge(seq, uid, challenge);
        }
        public void authenticateMsgInd(int seq, int uid, byte[] challenge) {
            authenticate(seq, uid, challenge);
        }
        public void keyAgreementMsgInd(int seq, int uid, byte[] publicKey,
                byte[] s, byte[] r) {
            if (keyAgreement(seq, uid, publicKey, s, r)) {
                setState(State.KEY_AGREEMENT);
            }
        }
        public void disconnected(SignalingConnection conn) {
            if (conn == primary) {
                if (secondary.isReady()) {
                    setState(State.SECONDARY_ONLY);
                } else {
                    if (RegisterProc.this.redundancyType >= 0) {
                        Debug.debug0(4,
                            "RP: Authenticating.disconnected, swap server names");

                        // Swap server names and addresses
                        String tmpName = primaryServerName;
                        int tmpType = primaryServerAddressType;
                        byte[] tmpAddress = primaryServerAddress;

                        primaryServerName = secondaryServerName;
                        primaryServerAddressType = secondaryServerAddressType;
                        primaryServerAddress = secondaryServerAddress;

                        secondaryServerName = tmpName;
                        secondaryServerAddressType = tmpType;
                        secondaryServerAddress = tmpAddress;

                        // Sockets are not swapped here; the hostname
                        // resolution does the switch.
                        observer.redundancyStatus(redundancyType, true,
                            primary);
                        setState(State.UNREGISTERED);
                    } else {
                        setState(State.UNREGISTERED);
                    }
                }
            }
        }
        public void responseTimerExpired() {
            primary.disconnect();
            this.disconnected(primary);
        }
    }

    private final class KeyAgreementState extends BaseState {
        public State getState() {
            return State.KEY_AGREEMENT;
        }
        public boolean forceReRegister() {
            return true;
        }
        public void registerAckMsgInd(int seq, int version, int uid,
                boolean reset, int status, int lifetime, int redundancyType,
                boolean isPrimary) {
            if (processRegisterAck(primary, seq, version, uid, reset, status,
                    lifetime, redundancyType, isPrimary)) {
                resetAutoRetryTimeout();
                if (RegisterProc.this.redundancyType >= 0) {
                    if (secondary.isReady() && sendRegister(true, secondary)) {
                        setState(State.REGISTERING_S);
                    } else if (secondaryServerAddress != null &&
                            secondary.connect(secondaryServerAddressType,
                                secondaryServerAddress,
                                configuration.serverPort)) {
                        setState(State.CONNECTING_S);
                    } else {
                        setState(State.DEGRADED);
                    }
                } else {
                    setState(State.IDLE);
                }
            }
        }
        /**
         * A repeated key agreement request is answered again; any false result, including a
         * sequence mismatch or a server not yet authenticated, ends the attempt in UNREGISTERED
         * with KEY_AGREE_FAILED.
         */
        public void keyAgreementMsgInd(int seq, int uid, byte[] publicKey,
                byte[] s, byte[] r) {
            if (!keyAgreement(seq, uid, publicKey, s, r)) {
                setState(State.UNREGISTERED);
                observer.error(Observer.Error.KEY_AGREE_FAILED, null);
            }
        }
        public void disconnected(SignalingConnection conn) {
            if (conn == primary) {
                if (secondary.isReady()) {
                    setState(State.SECONDARY_ONLY);
                } else {
                    if (RegisterProc.this.redundancyType >= 0) {
                        Debug.debug0(4,
                            "RP: KeyAgreement.disconnected, swap server names");

                        // Swap server names and addresses
                        String tmpName = primaryServerName;
                        int tmpType = primaryServerAddressType;
                        byte[] tmpAddress = primaryServerAddress;

                        primaryServerName = secondaryServerName;
                        primaryServerAddressType = secondaryServerAddressType;
                        primaryServerAddress = secondaryServerAddress;

                        secondaryServerName = tmpName;
                        secondaryServerAddressType = tmpType;
                        secondaryServerAddress = tmpAddress;

                        // Sockets are not swapped here; the hostname
                        // resolution does the switch.
                        observer.redundancyStatus(redundancyType, true,
                            primary);
                        setState(State.UNREGISTERED);
                    } else {
                        setState(State.UNREGISTERED);
                    }
                }
            }
        }
        public void responseTimerExpired() {
            primary.disconnect();
            this.disconnected(primary);
        }
    }

    /**
     * The primary is registered and the stand-by connection is being opened; setState already
     * counts the machine as online here.
     */
    private final class ConnectingSecondaryState extends BaseState {
        public State getState() {
            return State.CONNECTING_S;
        }
        /**
         * Deregistration is sent on the primary only and the half-open secondary is closed; if the
         * deregister cannot be sent the result is STOPPED and false.
         */
        public boolean deregister() {
            secondary.disconnect();
            if (sendRegister(false, primary)) {
                setState(State.DEREGISTER);
                return true;
            } else {
                setState(State.STOPPED);
                return false;
            }
        }
        /**
         * The request is recorded in reRegRequired and carried out by setState once IDLE, DEGRADED
         * or SECONDARY_ONLY is entered.
         */
        public boolean forceReRegister() {
            reRegRequired = true;
            // stay in the same state
            return true;
        }
        public void connected(SignalingConnection conn) {
            if (conn == secondary) {
                conn.setUseVoicePrivacy(useVoicePrivacy);
                if (sendRegister(true, secondary)) {
                    setState(State.REGISTERING_S);
                } else {
                    setState(State.DEGRADED);
                }
            } else {
                Debug.debug0(2, "RP: Unexpected connection source in " +
                    "ConnectingSecondaryState.connected");
            }
        }
        /**
         * Losing the secondary falls back to DEGRADED while the primary is up; losing any other
         * connection, including the primary, restarts from UNREGISTERED.
         */
        public void disconnected(SignalingConnection conn) {
            if (conn == secondary) {
                if (primary.isReady()) {
                    setState(State.DEGRADED);
                } else {
                    setState(State.UNREGISTERED);
                }
            } else {
                setState(State.UNREGISTERED);
            }
        }
        public void reRegTimerExpired() {
            Debug.debug2(2, "RP: ", this.getState(),
                ".reRegTimerExpired");
            // We will reregister at the next opportunity.
            reRegRequired = true;
        }
    }

    private final class RegisteringSecondaryState extends BaseState {
        public State getState() {
            return State.REGISTERING_S;
        }
        public boolean deregister() {
            secondary.disconnect();
            if (sendRegister(false, primary)) {
                setState(State.DEREGISTER);
                return true;
            } else {
                setState(State.STOPPED);
                return false;
            }
        }
        public boolean forceReRegister() {
            reRegRequired = true;
            // stay in the same state
            return true;
        }
        /**
         * The ack is checked on the secondary with the same sequence counter; processRegisterAck
         * starts the re-register timer only for the primary, so this ack leaves that timer alone.
         */
        public void registerAckMsgInd(int seq, int version, int uid,
                boolean reset, int status, int lifetime, int redundancyType,
                boolean isPrimary) {
            if (processRegisterAck(secondary, seq, version, uid, reset, status,
                    lifetime, redundancyType, isPrimary)) {
                if (primary.isReady()) {
                    setState(State.IDLE);
                } else {
                    setState(State.SECONDARY_ONLY);
                }
            }
        }
        public void disconnected(SignalingConnection conn) {
            if (conn == secondary) {
                if (primary.isReady()) {
                    setState(State.DEGRADED);
                } else {
                    setState(State.UNREGISTERED);
                }
            } else {
                setState(State.UNREGISTERED);
            }
        }
        /**
         * The secondary did not answer within 6 s, so it is closed and the primary alone carries
         * service in DEGRADED.
         */
        public void responseTimerExpired() {
            secondary.disconnect();
            setState(State.DEGRADED);
        }
        public void reRegTimerExpired() {
            Debug.debug2(2, "RP: ", this.getState(),
                ".reRegTimerExpired");
            // We will reregister at the next opportunity.
            reRegRequired = true;
        }
    }

    private final class IdleState extends BaseState {
        public State getState() {
            return State.IDLE;
        }
        /**
         * The request goes through the event queue, and ReRegisterEvent cancels the scheduled
         * re-register before running reRegTimerExpired.
         */
        public boolean forceReRegister() {
            Debug.debug0(8, "RP: forceReRegister");
            eq.enqueue(new ReRegisterEvent());
            return true;
        }
        /**
         * The new service states are sent at once on the primary. If that send fails, type 1 swaps
         * sockets and registers on the new primary. Type 0 moves to SECONDARY_ONLY
         * and re-registers there. Without redundancy the procedure restarts and returns false.
         */
        public boolean updateServiceStates() {
            // Marks this register as a service-state update so a successful ack calls
            // serviceStateChangeInd.
            serviceStateChangeInProgress = true;
            if (sendRegister(true, primary)) {
                setState(State.REGISTERING);
                return true;
            } else {
                if (RegisterProc.this.redundancyType == 1) {
                    // we tried to register with primary and the sendRegister failed.
                    // swap sockets.
                    Debug.debug0(4,
                        "RP: updateServiceStates, swap sockets");
                    // Swap sockets
                    SignalingConnection tmp = primary;
                    // After the swap the old primary is in the stand-by role and is closed;
                    // redundancyStatus tells the observer which connection now leads.
                    primary = secondary;
                    secondary = tmp;
                    secondary.disconnect();
                    observer.redundancyStatus(RegisterProc.this.redundancyType, true, primary);

                    if(primary.isReady() && sendRegister(true, primary)) {
                        setState(State.REGISTERING);
                    } else {
                        setState(State.UNREGISTERED);
                    }
                    return true;
                } else {
                    if (RegisterProc.this.redundancyType == 0) {
                        // we tried to register with primary and the sendRegister failed.
                        // Notify eptt call layer by sending SECONDARY_ONLY.
                        setState(State.SECONDARY_ONLY);
                        // setState has already replaced currentState, so this runs
                        // SecondaryOnlyState.reRegTimerExpired, which sends the register on the
                        // secondary.
                        currentState.reRegTimerExpired();
                        return true;
                    } else {
                        setState(State.UNREGISTERED);
                        return false;
                    }
                }
            }
        }
        /**
         * Only the primary is deregistered; the secondary stays connected until the STOPPED state
         * that follows runs reset and closes both.
         */
        public boolean deregister() {
//TODO: What if redundancy?
            if (sendRegister(false, primary)) {
                setState(State.DEREGISTER);
                return true;
            } else {
                setState(State.STOPPED);
                return false;
            }
        }
        /**
         * With type 1 the stand-by connection takes over the primary role and service goes on in
         * DEGRADED; with type 0 the machine registers on the secondary through SECONDARY_ONLY.
         * Without redundancy any drop restarts from UNREGISTERED.
         */
        public void disconnected(SignalingConnection conn) {
            if (redundancyType >= 0) {
                if (conn == primary) {
                    if (redundancyType == 1) {
                        Debug.debug0(4,
                            "RP: primary disconnected, swap sockets");
                        // Swap sockets
                        SignalingConnection tmp = primary;
                        primary = secondary;
                        secondary = tmp;
                        observer.redundancyStatus(RegisterProc.this.redundancyType, true, primary);

                        // IDLE entry reopened the okToResetAutoRetryStartTime gate, so the
                        // ten-minute DEGRADED window starts at this transition.
                        setState(State.DEGRADED);
                    } else {
                        Debug.debug0(4,
                            "RP: primary disconnected, check-in with secondary");
                        setState(State.SECONDARY_ONLY);
                        currentState.reRegTimerExpired();
                    }
                } else {
                    // Secondary socket was closed
                    Debug.debug0(4, "RP: secondary disconnected");
                    // A secondary drop keeps the primary registered and lets DEGRADED's auto-retry
                    // bring the secondary back.
                    setState(State.DEGRADED);
                }
            } else {
                setState(State.UNREGISTERED);
            }
        }
        /**
         * Runs from the reRegTimer, a ReRegisterEvent, a connection's sendRegisterReq, offline()
         * or a deferred re-register in setState; the refresh goes to the primary and falls back
         * the same way updateServiceStates does when it cannot be sent.
         */
        public void reRegTimerExpired() {
            Debug.debug2(2, "RP: ", this.getState(),
                ".reRegTimerExpired");
            if (sendRegister(true, primary)) {
                setState(State.REGISTERING);
            } else {
                if (RegisterProc.this.redundancyType == 1) {
                    // we tried to register with primary and the sendRegister failed.
                    // swap sockets.
                    Debug.debug0(4,
                        "RP: reRegTimerExpired, register failed, swap sockets");
                    // Swap sockets
                    SignalingConnection tmp = primary;
                    primary = secondary;
                    secondary = tmp;
                    secondary.disconnect();
                    observer.redundancyStatus(RegisterProc.this.redundancyType, true, primary);

                    if(primary.isReady() && sendRegister(true, primary)) {
                        setState(State.REGISTERING);
                    } else {
                        setState(State.UNREGISTERED);
                    }
                } else {
                    if (RegisterProc.this.redundancyType == 0) {
                        // we tried to register with primary and the sendRegister failed.
                        // Notify eptt call layer by sending SECONDARY_ONLY.
                        setState(State.SECONDARY_ONLY);
                        currentState.reRegTimerExpired();
                    } else {
                        setState(State.UNREGISTERED);
                    }
                }
            }
        }
    }

    private final class DegradedState extends BaseState {
        // number of consecutive auto retries in this state
        int failCount = 0;

        // time of the first one of those retries (not just the last one)
        long autoRetryStartTime = 0;

        // we don't want to reset autoRetryStartTime every time we enter this state, but only
        // when we transition from the normal IDLE state to the DEGRADED state for the first
        // time, thus this gate.
        boolean okToResetAutoRetryStartTime = true;

        public State getState() {
            return State.DEGRADED;
        }
        /**
         * Like IDLE, the request is queued and handled as an early re-register timer expiry.
         */
        public boolean forceReRegister() {
            Debug.debug0(8, "RP: forceReRegister");
            eq.enqueue(new ReRegisterEvent());
            return true;
        }
        /**
         * Unlike IdleState there is no failover here; a failed send restarts from UNREGISTERED.
         */
        public boolean updateServiceStates() {
            serviceStateChangeInProgress = true;
            if (sendRegister(true, primary)) {
                setState(State.REGISTERING);
                return true;
            } else {
                setState(State.UNREGISTERED);
                return false;
            }
//TODO:  what if redundancy?
        }
        public boolean deregister() {
//TODO: What if redundancy?
            if (sendRegister(false, primary)) {
                setState(State.DEREGISTER);
                return true;
            } else {
                setState(State.STOPPED);
                return false;
            }
        }
        /**
         * The secondary is not registered in this state, so only a primary drop changes anything.
         */
        public void disconnected(SignalingConnection conn) {
            if (conn == primary) {
                setState(State.UNREGISTERED);
            }
        }
        public void reRegTimerExpired() {
            Debug.debug2(2, "RP: ", this.getState(),
                ".reRegTimerExpired");
            if (sendRegister(true, primary)) {
                setState(State.REGISTERING);
            } else {
                setState(State.UNREGISTERED);
            }
        }
        public void autoRetryTimerExpired() {
            Debug.debug2(2, "RP: ", this.getState(),
                ".autoRetryTimerExpired");

            // Example: if DEGRADED was first entered at time T, retries run until T plus 600000
            // ms; after that this handler only logs, and the machine stays DEGRADED until another
            // event moves it.
            if (util.getTimeMs() - autoRetryStartTime < TEN_MINUTES) {
                // reconnect to secondary, not primary, and don't
                // swap primary and secondary.

                if(secondaryServerAddress == null) {
                    Debug.debug2(8, "RP:", this.getState(),
                    ": need to resolve secondary hostname");
                   // A missing secondary address is looked up first; when no lookup can be
                   // started, this branch schedules no further retry.
                   if (secondaryServerName != null && secondaryServerName.length() > 0
                           && network.resolveHostname(secondaryServerName)) {
                       setState(State.DNS_RESOLVE_S);
                   } else {
                       Debug.debug2(2, "RP: ", this.getState(),
                       ": unable to resolve secondary or it doesn't exist");
                   }
                } else if (secondary.connect(secondaryServerAddressType,
                        secondaryServerAddress, configuration.serverPort)) {
                    setState(State.CONNECTING_S);
                } else {
                    // AutoRetryTimer is smart enough not to exceed max timeout
                    startAutoRetryTimer();
                }
            } else {
                Debug.debug0(2, "RP: Not doing auto retry connect in degraded " +
                    "state because ten minutes has elapsed");
            }
        }
    }

    /**
     * Waiting for the answer to a deregister; any ack, disconnect or timeout ends in STOPPED,
     * whose reset closes both connections.
     */
    private final class DeregisterState extends BaseState {
        public State getState() {
            return State.DEREGISTER;
        }
        public boolean deregister() {
            // do nothing
            return true;
        }
        public boolean forceReRegister() {
            return true;
        }
        public void registerAckMsgInd(int seq, int version, int uid,
            boolean reset, int status, int lifetime, int redundancyType,
            boolean isPrimary) {
            setState(State.STOPPED);
        }
        /**
         * An authentication challenge is still answered here, with no state change.
         */
        public void authChallengeMsgInd(int seq, int uid, byte[] challenge) {
            authChallenge(seq, uid, challenge);
        }
        public void disconnected(SignalingConnection conn) {
            setState(State.STOPPED);
        }
        public void responseTimerExpired() {
            setState(State.STOPPED);
        }
    }

    /**
     * Only the stand-by link is registered and setState counts the machine as offline;
     * auto-retries reconnect the primary with its stored address, without a new DNS lookup.
     */
    private final class SecondaryOnlyState extends BaseState {
        public State getState() {
            return State.SECONDARY_ONLY;
        }
        /**
         * A forced request triggers an immediate primary reconnect attempt rather than a
         * re-register.
         */
        public boolean forceReRegister() {
            Debug.debug0(8, "RP: forceReRegister");
            eq.enqueue(new ForceRetryEvent());
            return true;
        }
        public void disconnected(SignalingConnection conn) {
            if (conn == secondary) {
                setState(State.UNREGISTERED);
            }
        }
        public void autoRetryTimerExpired() {
            Debug.debug2(2, "RP: ", this.getState(),
                ".autoRetryTimerExpired");
            // On success the machine returns to CONNECTING, where the primary registers while the
            // secondary stays up.
            if (primary.connect(primaryServerAddressType, primaryServerAddress,
                    configuration.serverPort)) {
                setState(State.CONNECTING);
            } else {
                // AutoRetryTimer is smart enough not to exceed max timeout
                startAutoRetryTimer();
            }
        }
        public void reRegTimerExpired() {
            Debug.debug2(2, "RP: ", this.getState(),
                ".reRegTimerExpired");
            // The secondary is the only registered link here, so its registration is refreshed and
            // a failed send restarts from UNREGISTERED.
            if (sendRegister(true, secondary)) {
                setState(State.REGISTERING_S);
            } else {
                setState(State.UNREGISTERED);
            }
        }
    }

    /**
     * Each connection gets its own ConnectionObserver so its events identify their source;
     * sigConnA starts in the primary role.
     */
    public RegisterProc(Util util, Network network, EventQueue eq,
            EpttProtocol ep, VoicePrivacy vp, SignalingConnection sigConnA,
            SignalingConnection sigConnB) {
        this.util = util;
        this.network = network;
        this.eq = eq;
        this.ep = ep;
        ep.registerRegisterObserver(new EpttRegisterObserver());
        this.vp = vp;

        this.sigConnA = sigConnA;
        sigConnA.registerObserver(new ConnectionObserver(sigConnA));

        this.sigConnB = sigConnB;
        sigConnB.registerObserver(new ConnectionObserver(sigConnB));

        primary = sigConnA;
        secondary = sigConnB;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public void registerLocation(Location location) {
        this.location = location;
    }

    /**
     * The public operations below delegate to currentState, so their effect and return value
     * depend on the state; for example start only works when STOPPED and forceReRegister returns
     * false there.
     */
    public boolean start(Configuration configuration,
            PlatformInfo platformInfo, ServiceStates serviceStates) {
        return currentState.start(configuration, platformInfo, serviceStates);
    }

    public void stop() {
        currentState.stop();
    }

    public boolean updateServiceStates() {
        return currentState.updateServiceStates();
    }

    public boolean deregister() {
        return currentState.deregister();
    }

    public boolean forceReRegister() {
        return currentState.forceReRegister();
    }

    public State getState() {
        return currentState.getState();
    }

    /**
     * Reconciles the server's view of which link is primary with the local roles. Returns true
     * when the caller may go on with the current roles, and false when this call changed the roles
     * or the state and the caller must stop. processRegisterAck calls it for every successful or
     * standby ack.
     */
    public boolean redundancyStatus(int redundancyType, boolean isPrimary,
            SignalingConnection conn) {
        Debug.debug7(8, "RP: redundancyStatus type=",
            redundancyType, ", isPrimary=", (isPrimary ? "Yes" : "No"),
            " excpectedSocket=", (((isPrimary && conn == primary) ||
            (!isPrimary && conn == secondary)) ? "Yes" : "No"),
            ", connState=", conn.getState());
        // Without a configured second server the type reported by the server is ignored and
        // redundancy stays off.
        if (configuration.serverNameB != null &&
                configuration.serverNameB.length() > 0) {
            RegisterProc.this.redundancyType = redundancyType;

            if (isPrimary && conn == primary) {
                return true;
            } else if (!isPrimary && conn == secondary) {
                // The server confirms the stand-by link while the local primary is not ready, so
                // the primary is dropped and service continues on the secondary alone.
                if (!primary.isReady()) {
                    Debug.debug0(4, "RP: secondary OK, enter secondary " +
                        "only state");
                    setState(State.SECONDARY_ONLY);
                    primary.disconnect();
                    return false;
                }
                return true;
            } else if ((!isPrimary && conn == primary) ||
                    (isPrimary && conn == secondary)) {
                // The server treats the opposite link as primary. If the stand-by link is up the
                // roles are swapped, the old primary is closed, and reRegRequired makes setState
                // re-register as soon as DEGRADED is entered.
                if (secondary.isReady()) {
                    Debug.debug0(4, "RP: redundancyStatus, secondary is " +
                        "now primary. swap sockets.");

                    // Swap sockets
                    SignalingConnection tmp = primary;
                    primary = secondary;
                    secondary = tmp;

                    secondary.disconnect();

                    // Type 0 also swaps names and addresses so later reconnects follow the new
                    // roles; type 1 keeps them, as the socket-only swaps in IdleState do.
                    if (redundancyType == 0) {
                        Debug.debug0(4, "RP: swap server names and addresses.");

                        // Swap server names and addresses
                        String tmpName = primaryServerName;
                        primaryServerName = secondaryServerName;
                        secondaryServerName = tmpName;
                        int tmpType = primaryServerAddressType;
                        primaryServerAddressType = secondaryServerAddressType;
                        secondaryServerAddressType = tmpType;
                        byte[] tmpAddress = primaryServerAddress;
                        primaryServerAddress = secondaryServerAddress;
                        secondaryServerAddress = tmpAddress;
                    }
                    reRegRequired = true;
                    setState(State.DEGRADED);
                    observer.redundancyStatus(redundancyType, true, primary);
                } else {
                    // With neither link ready only the names are swapped, so the UNREGISTERED
                    // retry resolves the other server first.
                    Debug.debug4(8, "RP: no connections (", primary.getState(),
                        ":", secondary.getState(), "). swap server names");
                    String tmpName = primaryServerName;
                    primaryServerName = secondaryServerName;
                    secondaryServerName = tmpName;

                    setState(State.UNREGISTERED);
                }
                return false;
            } else {
                // ignore.
                return true;
            }
        } else {
            //TODO: this needs to trigger a reregister
            Debug.debug0(1, "RP: second server not configured. Cannot change " +
                "redundancy type");
            RegisterProc.this.redundancyType = -1;
            return true;
        }
    }

    /**
     * Entry point for DNS results; only the two lookup states act on them.
     */
    public void addressForHost(String host, int type, byte[] address) {
        currentState.addressForHost(host, type, address);
    }

    /**
     * Bound to one fixed connection object; role checks compare it with the current primary, which
     * can change after a swap.
     */
    private final class ConnectionObserver implements SignalingConnection.Observer {
        private SignalingConnection conn = null;
        ConnectionObserver(SignalingConnection conn) {
            this.conn = conn;
        }
        public void stateChangeInd(SignalingConnection.State state) {
            if (state == SignalingConnection.State.CONNECTED) {
                currentState.connected(conn);
            } else if (state == SignalingConnection.State.REGISTERED) {
                // Equivalent to conn == primary, written out for the two fixed connections.
                if ((conn == sigConnA && primary == sigConnA) ||
                        (conn == sigConnB && primary == sigConnB)) {
                    sendReadyOnIdle = true;
                }
            } else if (state == SignalingConnection.State.DISCONNECTED) {
                currentState.disconnected(conn);
            } else if (state ==
                    SignalingConnection.State.REGISTERED_DISCONNECTED) {
                if ((conn == sigConnA && primary == sigConnA) ||
                        (conn == sigConnB && primary == sigConnB)) {
                    observer.signalingSocketRegisteredDisconnectInd();
                }
            }
        }
        /**
         * Packets from either connection go to the protocol parser tagged with their source, whose
         * answers come back through EpttRegisterObserver.
         */
        public void packetInd(Packet packet) {
            ep.parseMsg(packet, conn);
        }
        /**
         * A connection asks for its registration to be refreshed. During an ongoing primary
         * registration the request is answered by marking the connection registered with expiry -1
         * instead of sending; otherwise the current state's re-register handler runs, and states
         * that do not override it only log.
         */
        public void sendRegisterReq() {
            if (conn == primary) {
                State state = currentState.getState();
                if (state == State.DNS_RESOLVE ||
                    state == State.DNS_RESOLVE_S ||
                    state == State.CONNECTING ||
                    state == State.REGISTERING ||
                    state == State.AUTHENTICATING ||
                    state == State.KEY_AGREEMENT) {
                    // ignore request because we are already registering
                    conn.setRegistered(true, -1);
                } else {
                    // we are either maintaining the registration or resending, so do it now
                    currentState.reRegTimerExpired();
                }
            } else {
                Debug.debug0(8, "RP: sendRegisterReq on secondary. ignore");
            }
        }
    }

    /**
     * Receives parsed protocol messages: registration messages go to the current state, the
     * server's challenge response to challengeResponse, and informational ones straight to the
     * observer.
     */
    private final class EpttRegisterObserver
            implements EpttProtocol.RegisterObserver {
        public void softwareUpgradeInd(int ver) {
            observer.softwareUpgradeInd(ver);
        }
        public void sessionResetInd() {
            observer.sessionResetInd();
        }
        public void configUpdateInd(String url) {
            //TODO: add support for serverB
            Debug.debug0(2, "RP: Got configUpdateInd");
            observer.configUpdateInd(url);
        }
        public void featureSupportedInd(int feature) {
            observer.featureSupportedInd(feature);
        }
        public void registerAckMsgInd(int seq, int version, int uid,
                boolean reset, int status, int lifetime, int redundancyType,
                boolean isPrimary) {
            currentState.registerAckMsgInd(seq, version, uid, reset, status,
                lifetime, redundancyType, isPrimary);
        }
        public void authChallengeMsgInd(int seq, int uid, byte[] challenge) {
            currentState.authChallengeMsgInd(seq, uid, challenge);
        }
        public void authenticateMsgInd(int seq, int uid, byte[] challenge) {
            currentState.authenticateMsgInd(seq, uid, challenge);
        }
        public void keyAgreementMsgInd(int seq, int uid, byte[] publicKey,
                byte[] s, byte[] r) {
            currentState.keyAgreementMsgInd(seq, uid, publicKey, s, r);
        }
        public void challengeResponseInd(byte[] s, byte[] r) {
            challengeResponse(s, r);
        }
        public void maxCallsSupported(int maxCalls) {
            observer.maxCallsSupported(maxCalls);
        }
        public void epttProtocolVersion(int version) {
            observer.epttProtocolVersion(version);
        }
        public void subProtocolVersion(int subProtocol, int version) {
            observer.subProtocolVersion(subProtocol, version);
        }
        /**
         * Voice privacy is switched on for both connections at once so whichever holds either role
         * uses it; connected handlers also apply useVoicePrivacy, and reset clears that flag.
         */
        public void voicePrivacyEnabled() {
            useVoicePrivacy = true;
            sigConnA.setUseVoicePrivacy(true);
            sigConnB.setUseVoicePrivacy(true);
        }
    }

    /**
     * Cancels any scheduled auto-retry and runs the handler now, so a forced attempt replaces the
     * pending timer rather than adding to it.
     */
    private final class ForceRetryEvent extends EventQueue.Event {
        public void process() {
            util.cancelTimer(autoRetryTimer);
            currentState.autoRetryTimerExpired();
        }
    }

    /**
     * Cancels the scheduled re-register and runs the handler now, so the registration is refreshed
     * once, not twice.
     */
    private final class ReRegisterEvent extends EventQueue.Event {
        public void process() {
            util.cancelTimer(reRegTimer);
            currentState.reRegTimerExpired();
        }
    }

    /**
     * Central transition routine. In order it skips same-state calls, adjusts backoff and the
     * DEGRADED window, cancels the response timer, switches currentState and runs that state's
     * entry actions, notifies the observer, handles online and offline, replays deferred updates
     * or re-registers, and sends the socket-ready signal. The deferred steps can call setState
     * again, recursively.
     */
    private void setState(State newState) {
        State cs = currentState.getState();
        Debug.debug3(4, "RP: StateChange: ", cs, "->", newState);

        // Re-entering the current state does nothing: no timers are touched and the observer is
        // not told, so a second setState(UNREGISTERED) schedules no extra retry.
        if (cs == newState) {
            Debug.debug1(8, "RP: Same state in setState: ", cs);
            return;
        }

        //
        // Some specific state transitions that justify a reset of the timeout
        //
        if ((cs == State.DEGRADED || cs == State.SECONDARY_ONLY) &&
                newState == State.UNREGISTERED) {
            // Leaving a fallback state for UNREGISTERED restarts backoff at 1000 ms with
            // netFailCount 0.
            resetAutoRetryTimeout();
        }

        // The gate makes the ten-minute window start only at the first DEGRADED entry after IDLE,
        // AUTHENTICATING, KEY_AGREEMENT or reset, not at every re-entry.
        if (newState == State.DEGRADED &&
                degradedState.okToResetAutoRetryStartTime) {
            degradedState.okToResetAutoRetryStartTime = false;
            degradedState.autoRetryStartTime = util.getTimeMs();
        }

        // A pending response wait belongs to the state being left; states that need one start a
        // fresh 6 s timer below.
        util.cancelTimer(responseTimer);
        switch (newState) {
        case UNREGISTERED:
            currentState = unregisteredState;
            // reset runs before the retry is scheduled because reset cancels the auto-retry timer.
            reset();
            startAutoRetryTimer();
            break;
        case STOPPED:
            currentState = stoppedState;
            reset();
            break;
        case DNS_RESOLVE:
            currentState = dnsResolveState;
            startResponseTimer();
            break;
        case DNS_RESOLVE_S:
            currentState = dnsResolveSecondaryState;
            startResponseTimer();
            break;
        case CONNECTING:
            currentState = connectingState;
            break;
        case REGISTERING:
            currentState = registeringState;
            // The register now in flight carries the current service states and refreshes the
            // session, so both deferred requests are satisfied by it.
            reRegRequired = false;
            serviceStateChangePending = false;
            startResponseTimer();
            break;
        case AUTHENTICATING:
            currentState = authenticatingState;
            degradedState.okToResetAutoRetryStartTime = true;
            startResponseTimer();
            break;
        case KEY_AGREEMENT:
            currentState = keyAgreementState;
            degradedState.okToResetAutoRetryStartTime = true;
            startResponseTimer();
            break;
        case DEREGISTER:
            currentState = deregisterState;
            startResponseTimer();
            break;
        case CONNECTING_S:
            currentState = connectingSecondaryState;
            break;
        case REGISTERING_S:
            currentState = registeringSecondaryState;
            startResponseTimer();
            break;
        case IDLE:
            currentState = idleState;

            // Don't reset this until we are successfully registered
            degradedState.okToResetAutoRetryStartTime = true;

            // failCount is cleared, but autoRetryStartTime keeps its value until the next DEGRADED
            // entry overwrites it.
            degradedState.failCount = 0;
            resetAutoRetryTimeout();
            break;
        case DEGRADED:
            currentState = degradedState;
            startAutoRetryTimer();
            break;
        case SECONDARY_ONLY:
            currentState = secondaryOnlyState;
            startAutoRetryTimer();
            break;
        }

        // The observer is told after currentState is switched, so getState already returns the new
        // state inside the callback.
        observer.stateChangeInd(newState);

        // Entering UNREGISTERED or SECONDARY_ONLY goes offline once; entering CONNECTING_S, IDLE
        // or DEGRADED sends any open outage report and goes online once. Other states leave the
        // flag alone.
        if (!offline && (newState == State.UNREGISTERED ||
                newState == State.SECONDARY_ONLY)) {
            offline = true;
            initNetworkFailureReport();
            observer.offline();
        } else if (newState == State.CONNECTING_S ||
                newState == State.IDLE ||
                newState == State.DEGRADED) {
            doNetworkFailureReport();
            if (offline) {
                offline = false;
                observer.online(redundancyType, primary, secondary);
            }
        }
        // A pending service-state change takes priority over a pending re-register. SECONDARY_ONLY
        // clears reRegRequired itself because its re-register leads to REGISTERING_S, which does
        // not clear it as REGISTERING does.
        if (serviceStateChangePending &&
                (newState == State.IDLE || newState == State.DEGRADED)) {
            Debug.debug0(8, "RP: serviceStateChangePending");
            currentState.updateServiceStates();
        } else if (reRegRequired &&
                (newState == State.IDLE || newState == State.DEGRADED ||
                 newState == State.SECONDARY_ONLY)) {
            Debug.debug0(8, "RP: reReqRequired");
            if (newState == State.SECONDARY_ONLY) {
                reRegRequired = false;
            }
            // The timer is cancelled so the scheduled re-register does not fire again after this
            // immediate one.
            util.cancelTimer(reRegTimer);
            currentState.reRegTimerExpired();
        }
        if (sendReadyOnIdle &&
            (newState == State.IDLE || newState == State.DEGRADED ||
            newState == State.CONNECTING_S || newState == State.REGISTERING_S)) {
            sendReadyOnIdle = false;
            observer.signalingSocketReadyInd(primary, secondary);
        }
    }

    /**
     * Returns to a clean session: all four timers cancelled, both connections closed, DNS lookups
     * dropped, per-session flags cleared and the protocol layer re-initialised. It runs on every
     * entry into UNREGISTERED or STOPPED.
     */
    private void reset() {
        Debug.debug0(4, "RP: reset");
        util.cancelTimer(responseTimer);
        util.cancelTimer(reRegTimer);
        util.cancelTimer(locationUpdateTimer);
        util.cancelTimer(autoRetryTimer);

        sigConnA.disconnect();
        sigConnB.disconnect();

        /* cancel all outstanding hostname resolutions */
        network.cancelResolveHostname(null);

        serviceStateChangeInProgress = false;
        serviceStateChangePending = false;
        reRegRequired = false;
        sendReadyOnIdle = false;
        useVoicePrivacy = false;
        lifetime = 0;
        serverAuthComplete = false;
        serverChallengeSeq = -1;
        degradedState.failCount = 0;
        degradedState.okToResetAutoRetryStartTime = true;
        if (!offline) {
            offline = true;
            initNetworkFailureReport();
            observer.offline();
        }
        // The voice privacy argument is true only when a voice privacy module exists, a
        // configuration with a server name is set, and that server's public key is valid.
        ep.init(platformInfo,
            (vp != null && configuration != null &&
            (configuration.serverName != null) &&
            vp.isServerPublicKeyValid(configuration.serverName)));
    }

    /**
     * Notice from outside that service is lost; it acts only while online. It opens an outage
     * report, defers a re-register in the secondary setup states, re-registers at once in IDLE,
     * DEGRADED and SECONDARY_ONLY, and tells the observer offline last.
     */
    public void offline() {
        if (!offline) {
            offline = true;
            initNetworkFailureReport();
            switch (currentState.getState()) {
            case REGISTERING_S:
            case CONNECTING_S:
                this.reRegRequired = true;
                break;
            case IDLE:
            case DEGRADED:
            case SECONDARY_ONLY:
                util.cancelTimer(reRegTimer);
                currentState.reRegTimerExpired();
                break;
            }
            observer.offline();
        }
    }

    /**
     * Marks the link down on both connections and records the outage reason; startAutoRetryTimer
     * then schedules nothing until the link returns.
     */
    public void lowerLayerDown(int reason) {
        Debug.debug3(8, "RP: lowerLayerDown state=", this.getState(),
                ", reason=", reason);
        lowerLayerUp = false;
        primary.lowerLayerDown();
        secondary.lowerLayerDown();

        int failureReason;
        // The caller's reason 1 is stored as failure reason 3, reason 2 as 4, and any other value
        // as 2.
        if (reason == 1) {
            failureReason = 3;
        } else if (reason == 2) {
            failureReason = 4;
        } else {
            failureReason = 2;
        }

        // A report is created only if none is open, so an outage already being tracked keeps its
        // start time and only its reason changes.
        initNetworkFailureReport();
        networkFailureReport.failureReason = failureReason;
    }

    /**
     * Marks the link up on both connections and queues an immediate retry; states that do not
     * override autoRetryTimerExpired only log it.
     */
    public void lowerLayerUp() {
        lowerLayerUp = true;
        primary.lowerLayerUp();
        secondary.lowerLayerUp();
        eq.enqueue(new ForceRetryEvent());
    }

    public void networkChanged() {
        Debug.debug1(8, "RP: networkChanged state=", this.getState());
        // What this does depends on the state: a queued retry or re-register in the settled
        // states, a recorded flag in the secondary setup states, and nothing in the lookup and
        // registration states.
        forceReRegister();
    }

    /**
     * Only read when building the next REGISTER message.
     */
    public void setInCall(boolean inCall) {
        this.inCall = inCall;
    }

    /**
     * Builds and sends a REGISTER (forRegister true) or a deregister (false) on conn. Returns
     * false when voice privacy trust fails or no packet could be built, and in both cases it has
     * already changed the state.
     */
    private boolean sendRegister(boolean forRegister, SignalingConnection conn) {
        // Example: 255 becomes 0. The number is advanced before any check, so a send that fails
        // still uses it up, and acks for the previous number no longer match.
        registerSeq = (registerSeq + 1) % 256;
        // With voice privacy active in the protocol layer, nothing is sent unless the configured
        // server's public key is valid; otherwise the machine goes UNREGISTERED and reports
        // SERVER_UNTRUSTED.
        if(ep.getUseVoicePrivacy() && vp != null) {
            if (!vp.isServerPublicKeyValid(configuration.serverName)) {
                Debug.debug0(1, "RP: Server public key untrusted");
                setState(State.UNREGISTERED);
                observer.error(Observer.Error.SERVER_UNTRUSTED,
                    "Server public key invalid");
                return false;

            }
        }

        ServerConnectionStatusIE scsie = new ServerConnectionStatusIE();
        // Reports the other link: registering on the secondary while the primary is down with
        // netFailCount 4 sends otherLinkUp false and 4 failed attempts, and with the other link up
        // the count is 0.
        SignalingConnection other = (conn == primary) ? secondary : primary;
        scsie.otherLinkUp = other.isReady();
        scsie.failedConnectionAttempts = (scsie.otherLinkUp) ? 0 : netFailCount;
        scsie.lastConnectedTimestamp = new Date(other.getLastUseTimestamp());

        final Packet p;
        // The v12 message, built from userId instead of username, is used when the server has
        // reported version 12 or higher or the configuration asks for 12 or higher.
        if (ep.getServerProtocolVersion() < 12
            && (configuration == null || configuration.protocolVersion < 12)) {
            p = ep.packRegisterMsg(registerSeq, configuration.username,
                forRegister, configuration.globalToken, configuration.userToken,
                serviceStates, inCall, observer.getCallIds(), scsie);
        } else {
            p = ep.packRegisterV12Msg(registerSeq, configuration.userId,
                forRegister, configuration.globalToken, configuration.userToken,
                serviceStates, inCall, observer.getCallIds(), scsie);
        }

        if (p == null) {
            observer.error(Observer.Error.FATAL, "null packet");
            setState(State.STOPPED);
            return false;
        }

        // The packet is freed right after sending and the 6 s response timer starts; a following
        // setState into REGISTERING or REGISTERING_S restarts it.
        conn.sendPacket(p);
        network.freePacket(p);
        startResponseTimer();
        return true;
    }

    /**
     * Checks and applies a REGISTER ack. Returns true only for status 0 with matching sequence, a
     * supported protocol version and a redundancy check that keeps the roles; every false path
     * except a sequence mismatch, an unknown status, a failed redundancy check or a standby ack
     * that changed nothing has already moved the state.
     */
    private boolean processRegisterAck(SignalingConnection conn, int seq,
            int version, int uid, boolean reset, int status, int lifetime,
            int redundancyType, boolean isPrimary) {
        Debug.debug3(8, "RP: registerAck: ", Integer.toString(status),
            ": ", Integer.toString(lifetime));

        if (seq != registerSeq) {
            Debug.debug3(8, "RP: Sequence Mismatch in RegisterAck: ",
                Integer.toString(seq), " != ", Integer.toString(registerSeq));
            return false;
        }

        // The uid is stored before the status is examined, so even a failing ack updates it; the
        // value held before decides how status 1 is handled.
        int oldUid = ep.getUid();

        ep.setUid(uid);

        if (status == 0) {
            // register success
            if (lifetime > 0 && ep.getServerProtocolVersion() < 11) {
                // Protocol versions below 11 are no longer supported
                Debug.debug1(2, "RP: No longer support protocol < 11, version=",
                    ep.getServerProtocolVersion());
                // The observer gets the server's version before the machine stops.
                observer.epttProtocolVersion(ep.getServerProtocolVersion());
                setState(State.STOPPED);
                return false;
            }

            // redundancyStatus may swap roles or change state and return false, in which case the
            // connection is not marked registered.
            if (!redundancyStatus(redundancyType, isPrimary, conn)) {
                Debug.debug0(2, "RP: Redundancy status check failed");
                return false;
            }

            // Expiry in ms: with lifetime 10 and current time t it is t + 600000. The lifetime
            // used here is the one received, before the minimum of 3 is applied.
            conn.setRegistered(true, util.getTimeMs() + lifetime*60*1000);

            // Online is reported here only for the primary; a registration on the secondary alone
            // leaves the machine offline.
            if (offline && conn == primary) {
                offline = false;
                doNetworkFailureReport();
                observer.online(redundancyType, primary, secondary);
            }
            observer.resetSequenceNumbers();
            if (reset) {
                Debug.debug0(8, "RP: ListReset");
                observer.listResetInd();
            }
            this.lifetime = lifetime;
            // Example: a lifetime of 2 becomes 3, giving a re-register after 55 s; a lifetime of 0
            // schedules none, as does an ack on the secondary.
            if (conn == primary && lifetime > 0) {
                if (lifetime < 3) {
                    Debug.debug1(1, "RP: lifetime is invalid: ",
                        Integer.toString(lifetime));
                    // Minimum allowed lifetime is 3
                    this.lifetime = 3;
                }
                startReRegTimer();
            }

            if (serviceStateChangeInProgress) {
                serviceStateChangeInProgress = false;
                observer.serviceStateChangeInd();
            }
            return true;
        } else if (status == 1) {
            // authentication failure or session reset
            if (oldUid != 65535) {
                // A uid other than 65535 before this ack makes it a lost session that is retried
                // at once with fresh backoff; with 65535 it is an authentication failure that
                // stops the machine.
                Debug.debug0(8, "RP: Session was lost. Trying again.");
                resetAutoRetryTimeout();
                setState(State.UNREGISTERED);
                eq.enqueue(new ForceRetryEvent());
            } else {
                setState(State.STOPPED);
                observer.error(Observer.Error.REGISTER_FAILURE_AUTH, null);
            }
            return false;
        } else if (status == 2) {
            // server busy
            setState(State.STOPPED);
            observer.error(Observer.Error.REGISTER_FAILURE_BUSY, null);
            return false;
        } else if (status == 3) {
            // configuration update
            setState(State.UNREGISTERED);
            // The retry that UNREGISTERED has just scheduled is cancelled, so the machine waits
            // there until something forces a new attempt.
            util.cancelTimer(autoRetryTimer);
            observer.error(Observer.Error.REGISTER_CONFIG_UPDATE, null);
            return false;
        } else if (status == 4) {
            // software upgrade
            setState(State.STOPPED);
            observer.error(Observer.Error.SOFTWARE_INVALID, null);
            return false;
        } else if (status == 5) {
            // software untrusted
            setState(State.STOPPED);
            observer.error(Observer.Error.UNTRUSTED, null);
            return false;
        } else if (status == 6) {
            // key agreement failed
            setState(State.STOPPED);
            observer.error(Observer.Error.KEY_AGREE_FAILED, null);
            return false;
        } else if (status == 7) {
            // voice privacy required
            setState(State.STOPPED);
            observer.error(Observer.Error.VP_REQUIRED, null);
            return false;
        } else if (status == 10) {
            Debug.debug0(1, "RP: Got REGSITER_STATUS_STANDBY");
            // If redundancyStatus does not change state itself, the attempt is abandoned to
            // UNREGISTERED; this status always returns false so the caller's state does not
            // advance.
            if (redundancyStatus(redundancyType, isPrimary, conn)) {
                setState(State.UNREGISTERED);
            }
            return false;
        } else {
            // Illegal status
            Debug.debug1(2, "RP: Unknown status code in RegisterAck: ",
                Integer.toString(status));
            return false;
        }
    }

    /**
     * Answers an authentication challenge on the primary using the response supplied by the
     * observer; false on a sequence mismatch or when no packet could be built, the latter also
     * stopping the machine.
     */
    private boolean authChallenge(int seq, int uid, byte[] challenge) {
        if (seq != registerSeq) {
            Debug.debug3(8, "RP: Sequence mismatch in AuthChallenge: ",
                Integer.toString(seq), " != ", Integer.toString(registerSeq));
            return false;
        }

        byte challengeResponse[] =
            observer.getChallengeResponse(seq, uid, challenge);
        Packet p = ep.packAuthResponseMsg(seq, uid, challengeResponse);
        if (p == null) {
            observer.error(Observer.Error.FATAL, "null packet");
            setState(State.STOPPED);
            return false;
        }
        primary.sendPacket(p);
        network.freePacket(p);
        return true;
    }

    /**
     * Signs the server's challenge, attaches a challenge of our own for the server and sends both
     * on the primary; challengeResponse later checks the server's answer to it.
     */
    private boolean authenticate(int seq, int uid, byte[] challenge) {
        if (seq != registerSeq) {
            Debug.debug3(8, "RP: Sequence mismatch in Authenticate: ",
                Integer.toString(seq), " != ", Integer.toString(registerSeq));
            return false;
        }

        // The two signature components are written into 48-byte buffers by ecdsaSignData.
        byte[] responseS = new byte[48];
        byte[] responseR = new byte[48];
        if (!vp.ecdsaSignData(challenge, responseS, responseR)) {
            Debug.debug0(8, "RP: Failed to generate ECDSA Challenge Response");
            return false;
        }
        // Example: two requests with sequence 7 send the same server challenge, while a request
        // with sequence 8 creates a new one.
        if (serverChallengeSeq != seq) {
            serverChallenge = vp.generateChallenge();
            serverChallengeSeq = seq;
        }

        Packet p = ep.packAuthenticateMsg(seq, uid, serverChallenge,
            responseS, responseR);
        if (p == null) {
            observer.error(Observer.Error.FATAL, "null packet");
            setState(State.STOPPED);
            return false;
        }
        primary.sendPacket(p);
        network.freePacket(p);
        return true;
    }

    /**
     * Runs only after the server proved itself in challengeResponse; it agrees a key with the
     * server's signed public key, signs the handset's own public key and sends it on the primary.
     * An invalid key exception ends it with false.
     */
    private boolean keyAgreement(int seq, int uid, byte[] publicKey, byte[] s,
            byte[] r) {
        if (!serverAuthComplete) {
            Debug.debug0(2, "RP: Server not authenticated. Dropping " +
                "KeyAgreement message");
            return false;
        }
        if (seq != registerSeq) {
            Debug.debug3(2, "RP: Sequence mismatch in KeyAgreement: ",
                Integer.toString(seq), " != ", Integer.toString(registerSeq));
            return false;
        }

        byte[] handsetS = new byte[48];
        byte[] handsetR = new byte[48];
        byte[] handsetPublicKey;
        try {
            handsetPublicKey = vp.getEcDhPublicKey();

            // The last argument tells the voice privacy module whether fixed connection A
            // currently holds the primary role.
            if (!vp.keyAgreement(publicKey, s, r, uid, (sigConnA == primary))) {
                Debug.debug0(2, "RP: Failed key agreement");
                return false;
            }
            if (!vp.ecdsaSignData(handsetPublicKey, handsetS, handsetR)) {
                Debug.debug0(2, "RP: Failed to sign handset public key");
                return false;
            }
        } catch (KeyInvalidException e) {
            Debug.debug1(2, "RP: Fail keyAgreement: KeyInvalidException: ",
                e.toString());
            Debug.exception(e);
            return false;
        }

        Packet p = ep.packKeyAgreementMsg(seq, uid, handsetPublicKey,
            handsetS, handsetR);
        if (p == null) {
            observer.error(Observer.Error.FATAL, "null packet");
            setState(State.UNREGISTERED);
            return false;
        }
        primary.sendPacket(p);
        network.freePacket(p);
        return true;
    }

    /**
     * Verifies the server's signature over the challenge that authenticate sent, even when
     * received outside AUTHENTICATING.
     */
    private void challengeResponse(byte[] s, byte[] r) {
        if (getState() != State.AUTHENTICATING) {
            Debug.debug1(2, "RP: ChallengeResponse in wrong state ",
                getState());
            // continue anyway since we still received a challenge response
        }

        // We will only allow the registration to continue if challengeResponse is
        // successful. This flag will be set to true after successful verification
        serverAuthComplete = false;
        // Cleared so the next authenticate request creates a fresh challenge.
        serverChallengeSeq = -1;
        try {
            if (vp.verifyChallengeResponse(serverChallenge, s, r)) {
                serverAuthComplete = true;
            } else {
                // Don't allow registration to continue
                Debug.debug0(1, "RP: Server ChallengeResponse failed");
            }
        } catch (KeyInvalidException e) {
            Debug.exception(e);
        } finally {
            // A failed or thrown verification ends the attempt in UNREGISTERED; the error reported
            // depends on whether the server's public key is still considered valid.
            if (!serverAuthComplete) {
                setState(State.UNREGISTERED);
                if (vp.isServerPublicKeyValid(configuration.serverName)) {
                    observer.error(Observer.Error.CHALLENGE_RESPONSE_FAILURE, null);
                } else {
                    observer.error(Observer.Error.SERVER_UNTRUSTED, null);
                }
            }
        }
    }

    /**
     * Timer expiries are routed through currentState when they fire, so the state handling the
     * expiry is the current one, not the one that started the timer.
     */
    private final class ResponseTimer extends Util.Timer {
        ResponseTimer() {
            name = "RpResponseTimer";
        }
        public void expired() {
            currentState.responseTimerExpired();
        }
    }

    private final class ReRegTimer extends Util.Timer {
        ReRegTimer() {
            name = "ReRegTimer";
        }
        public void expired() {
            currentState.reRegTimerExpired();
        }
    }

    /**
     * Only asks the observer for a location update; it is scheduled 20 s ahead of the re-register
     * timer and only when a Location was registered.
     */
    private final class LocationUpdateTimer extends Util.Timer {
        LocationUpdateTimer() {
            name = "RpLocUpTimer";
        }
        public void expired() {
            observer.locationUpdateNeeded();
        }
    }

    private final class AutoRetryTimer extends Util.Timer {
        AutoRetryTimer() {
            name = "AutoRetryTimer";
        }
        public void expired() {
            currentState.autoRetryTimerExpired();
        }
    }

    private void startResponseTimer() {
        util.scheduleTimer(responseTimer, RESPONSE_TIMEOUT);
    }

    private void startReRegTimer() {
        // Start register timer based on the lifetime received from server:
        // lifetime-2 minutes, minus 5 seconds. A location update is
        // requested 20 seconds before that.
        int timeout = ((lifetime - 2) * 60 * 1000) - 5000;
        // Example: lifetime 10 gives (8 × 60000) − 5000 = 475000 ms and a location timer at 455000
        // ms; the minimum lifetime 3 gives 55000 ms and 35000 ms.
        util.scheduleTimer(reRegTimer, timeout);
        if(location != null) {
            util.scheduleTimer(locationUpdateTimer, timeout - 20000);
        }
    }

    /**
     * Schedules the next auto-retry with backoff. In DEGRADED it counts with
     * degradedState.failCount and stops past the ten-minute window; elsewhere it counts with
     * netFailCount. The count used is the value before it is incremented.
     */
    private void startAutoRetryTimer() {
        int fc;

        if (!lowerLayerUp) {
            Debug.debug0(2,
                "RP: not starting auto retry timer because lowerLayerDown");
            return;
        }

        if (currentState.getState() == State.DEGRADED) {
            fc = degradedState.failCount++;

            if (util.getTimeMs() - degradedState.autoRetryStartTime > TEN_MINUTES) {
                Debug.debug0(2, "RP: not starting auto retry timer in degraded " +
                    "state because ten minutes has elapsed");
                return;
            }
        } else {
            fc = netFailCount++;
        }

        // Example: counts 0 through 20 each wait 1000 ms; from count 21 the current delay is used
        // and then doubled, giving 1000, 2000, 4000, 8000, 16000, 32000 and then 60000 ms for
        // every later retry.
        if(fc <= 20) {
            int nt = network.getNetworkType();
            if (nt == 1 || nt == 18) {
                autoRetryTimeout = 1000;
            } else {
                autoRetryTimeout = 1000;
            }
            Debug.debug3(8, "RP: Start AutoRetryTimer count=", fc,
                    ", timeout=", autoRetryTimeout);
            util.scheduleTimer(autoRetryTimer, autoRetryTimeout);
        }
        else {
            Debug.debug3(8, "RP: Start AutoRetryTimer count=", fc,
                    ", timeout=", autoRetryTimeout);

            util.scheduleTimer(autoRetryTimer, autoRetryTimeout);

            // Now update it so our next call to startAutoRetryTimer
            // will have the right value
            autoRetryTimeout *= 2;
            int nt = network.getNetworkType();
            if (nt == 1 || nt == 18) {
                if (autoRetryTimeout > 60000) {
                    autoRetryTimeout = 60000;
                }
            }
            else {
                if (autoRetryTimeout > 60000) {
                    autoRetryTimeout = 60000;
                }
            }
        }
    }

    /**
     * Before clearing, the counts reached so far are copied into any open outage report, so it
     * keeps the backoff this outage reached.
     */
    private void resetAutoRetryTimeout() {
        int nt = network.getNetworkType();

        if (networkFailureReport != null) {
            networkFailureReport.failureCount = netFailCount;
            networkFailureReport.backoffTimeoutMax = autoRetryTimeout;
        }

        if (nt == 1 || nt == 18) {
            autoRetryTimeout = 1000;
        } else {
            autoRetryTimeout = 1000;
        }
        netFailCount = 0;
    }

    /**
     * Opens an outage report only when none is open, recording the start time in seconds, network
     * type, signal strength and, when a Location is registered, the current location.
     */
    private void initNetworkFailureReport() {
        if (networkFailureReport == null) {
            Debug.debug0(8, "RP: initNetworkFailureReport");
            networkFailureReport = new NetworkFailureReportIE();
            networkFailureReport.timestamp = (int)(util.getTimeMs() / 1000);
            networkFailureReport.networkType = network.getNetworkType();
            networkFailureReport.signalStrength = network.getSignalStrength();
            if (location != null) {
                networkFailureReport.location = location.getCurrentLocation(false);
            }
        }
    }

    /**
     * Example: a report opened at 1000 s and sent at 1045 s carries downtime 45. A failureCount of
     * 0 means resetAutoRetryTimeout has not filled it, so the current counters are copied in.
     */
    private void doNetworkFailureReport() {
        if (networkFailureReport != null) {
            if (networkFailureReport.failureCount == 0) {
                networkFailureReport.failureCount = netFailCount;
                networkFailureReport.backoffTimeoutMax = autoRetryTimeout;
            }
            networkFailureReport.downtime = (int)(util.getTimeMs() / 1000 -
                networkFailureReport.timestamp);

            Debug.debug5(8, "RP: doNetworkFailureReport: fc=",
                networkFailureReport.failureCount, ", btm=",
                networkFailureReport.backoffTimeoutMax, ", dt=",
                networkFailureReport.downtime);

            observer.networkFailureReportInd(networkFailureReport);
            networkFailureReport = null;
        }
    }

    /**
     * Get Debug information for the diagnostics screen
     * @return Array of [Name, Value]
     *
     */
    public String[][] getDebugInfo() {
        // 21 rows, filled in order by i; rows with a null value are section headers, so adding a
        // row means enlarging this array.
        String[][] info = new String[21][2];
        int i=0;
        info[i][0] = "RegisterProc"; info[i++][1] = null;

        info[i][0] = "lowerLayerUp";
        info[i++][1] = String.valueOf(lowerLayerUp);

        info[i][0] = "redundancyType";
        info[i++][1] = String.valueOf(redundancyType);

        info[i][0] = "Primary Server";
        info[i++][1] = null;

        info[i][0] = "Name";
        info[i++][1] = String.valueOf(primaryServerName);

        byte[] ipAddress = primary.getIpAddress();
        info[i][0] = "IP:Port";
        info[i++][1] = ((ipAddress != null) ? Helpers.toHexString(ipAddress)
            : "null") + ":" + String.valueOf(primary.getPort());

        info[i][0] = "State";
        info[i++][1] = String.valueOf(primary.getState());

        info[i][0] = "Last Use";
        info[i++][1] = String.valueOf(primary.getLastUseTimestamp());

        info[i][0] = "Secondary Server";
        info[i++][1] = null;

        info[i][0] = "Name";
        info[i++][1] = String.valueOf(secondaryServerName);

        ipAddress = secondary.getIpAddress();
        info[i][0] = "IP:Port";
        info[i++][1] = ((ipAddress != null) ? Helpers.toHexString(ipAddress)
            : "null") + ":" + String.valueOf(secondary.getPort());

        info[i][0] = "State";
        info[i++][1] = String.valueOf(secondary.getState());

        info[i][0] = "Last Use";
        info[i++][1] = String.valueOf(secondary.getLastUseTimestamp());

        info[i][0] = "sigConnA"; info[i++][1] = null;

        ipAddress = sigConnA.getIpAddress();
        info[i][0] = "IP:Port";
        info[i++][1] = ((ipAddress != null) ? Helpers.toHexString(ipAddress)
            : "null") + ":" + String.valueOf(sigConnA.getPort());

        info[i][0] = "State";
        info[i++][1] = String.valueOf(sigConnA.getState());

        info[i][0] = "Last Use";
        info[i++][1] = String.valueOf(sigConnA.getLastUseTimestamp());

        info[i][0] = "sigConnB"; info[i++][1] = null;

        ipAddress = sigConnB.getIpAddress();
        info[i][0] = "IP:Port";
        info[i++][1] = ((ipAddress != null) ? Helpers.toHexString(ipAddress)
            : "null") + ":" + String.valueOf(sigConnB.getPort());

        info[i][0] = "State";
        info[i++][1] = String.valueOf(sigConnB.getState());

        info[i][0] = "Last Use";
        info[i++][1] = String.valueOf(sigConnB.getLastUseTimestamp());

        return info;
    }
}
