/*
 * Drives a client's registration with a primary server and an optional secondary server as a state
 * machine of nested State objects. currentState receives socket events, timer expiries and the
 * register acks, challenges and key agreement messages decoded by the PacketCodec, and picks the
 * next state through onStateChanged. Outgoing Register or Invite, authentication and key agreement
 * packets are built by the codec and sent on primarySocket or secondarySocket. The two connections
 * passed to the constructor trade those two roles during failover, while the two server names are
 * swapped separately. Shared state that outlives each transition includes the register sequence
 * number, retry counters and delays, the session-down flag and a pending network failure report.
 * start must run first, because configuration stays null until then and most paths read it.
 */
package com.milalia.eptt.core.presence;

import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.common.PlatformInfo;
import com.milalia.eptt.core.common.ServiceStates;
import com.milalia.eptt.core.eventqueue.EventQueue;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Location;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.core.platform.VoicePrivacy;
import com.milalia.eptt.core.protocol.PacketCodec;
import com.milalia.eptt.core.protocol.RegistrationInfo;
import com.milalia.eptt.core.protocol.SignalingConnection;
import com.milalia.eptt.core.protocol.SignalingStats;
import com.milalia.eptt.core.voiceprivacy.KeyInvalidException;

import java.util.Date;

/**
 * Handles SessionManagement.Register and Redundant Server.
 */

public final class RegisterProc {

    /**
     * Supplies the millisecond clock and schedules and cancels the four timers declared below.
     */
    private Util util;
    /**
     * Used for the network type, signal strength and lower-layer checks, for releasing sent
     * packets and for cancelling host name lookups on reset.
     */
    private Network network;
    /**
     * Receives AutoRetryEvent and ForceReRegisterEvent, so that a retry or re-register runs later
     * from the queue instead of inside the call that requested it.
     */
    private EventQueue eventQueue;
    
    // Protocol hooks
    private PacketCodec connectionManager;
    /**
     * Does the ECDSA signing, challenge generation and checking, key agreement and server public
     * key trust checks used during the secure handshake.
     */
    private VoicePrivacy voicePrivacy;

    /**
     * Optional. While null, the location update timer is not scheduled and failure reports carry
     * no location.
     */
    private Location location = null;
    /**
     * Register sequence number. sendRegister increments it modulo 256, so 255 becomes 0. Acks,
     * challenges and key agreement messages that carry any other seq are dropped.
     */
    private int sequence = 0;
    /**
     * Set together with platformInfo and serviceStates only by StoppedState.start. All three stay
     * null before that.
     */
    private Configuration configuration = null;
    private PlatformInfo platformInfo = null;
    private ServiceStates serviceStates = null;
    /**
     * Lifetime from the last accepted ack. A primary lifetime of 1 or 2 is raised to 3 here. reset
     * sets it back to 0.
     */
    private int lifetimeMinutes = 0;

    /**
     * Set when onReady re-registers from IDLE or DEGRADED. The next accepted ack clears it and
     * calls listener.onListRefresh once.
     */
    private boolean listRefreshPending = false;
    /**
     * Set by the default State.onReady in states that cannot re-register at once. Entering
     * REGISTERING clears it. Entering IDLE or DEGRADED while it is set replays
     * currentState.onReady.
     */
    private boolean serviceStateChangePending = false;
    /**
     * Marks a re-register that could not run in the current state. It is consumed on entering
     * IDLE, DEGRADED or SECONDARY_ONLY, where onStateChanged calls currentState.onReRegTimer.
     * Entering REGISTERING clears it.
     */
    private boolean reReqRequired = false;
    /**
     * True until the session comes up. Each change from true to false calls
     * listener.onSocketsSelected. Each change from false to true opens a failure report and calls
     * listener.onSessionDown.
     */
    private boolean sessionDown = true;
    /**
     * Set once the codec reports that the key agreement was sent. From then on, new connections
     * sign, sendRegister checks that the server key is trusted, and onRegisterAck rejects acks
     * unless the server flags active backup. reset clears it.
     */
    private boolean keyExchanged = false;
    /**
     * The challenge sent to the server in buildKeyAgreeReply. It is kept so that
     * checkChallengeResponse can verify the server's answer against the same bytes.
     */
    private byte[] challenge = null;
    /**
     * Sequence number that challenge was generated for, or -1 if none. A repeated auth challenge
     * with the same seq reuses the stored challenge instead of making a new one.
     */
    private int challengeSeq = -1;
    /**
     * Set only by checkChallengeResponse. sendKeyAgreement refuses to run until it is true. reset
     * clears it.
     */
    private boolean serverAuthenticated = false;
    private boolean registrationFlag = false; // whether the registration flag should go out in the next registration

    // Error recovery timers
    private ResponseTimer responseTimer = new ResponseTimer();
    /**
     * Scheduled after an accepted primary ack, about two minutes plus five seconds before the
     * lifetime ends. Expiry calls currentState.onReRegTimer.
     */
    private ReRegTimer reRegTimer = new ReRegTimer();
    /**
     * Scheduled 20 seconds ahead of reRegTimer, and only when a Location was given.
     */
    private LocationUpdateTimer locationUpdateTimer = new LocationUpdateTimer();
    /**
     * Scheduled by startAutoRetry. It is cancelled by reset and by each AutoRetryEvent, so a
     * queued retry and a timer retry do not both run.
     */
    private AutoRetryTimer autoRetryTimer = new AutoRetryTimer();
    private static final int AUTO_RETRY_TIMEOUT_MIN_WLAN = 1000;             // 1 second
    private static final int AUTO_RETRY_TIMEOUT_MIN_WWAN = 1000;             // 1 second
    /**
     * Upper bound for the delay once it starts doubling after AUTO_RETRY_COUNT_MAX attempts.
     */
    private static final int AUTO_RETRY_TIMEOUT_MAX = 60000;                 // 1 minute
    /**
     * In DEGRADED, auto retries stop once this much time has passed since degradedState.since.
     */
    private static final int DEGRADED_STATE_AUTO_RETRY_TIMEOUT = 600000;     // 10 minutes
    /**
     * Attempts 0 to 20 use the minimum delay, and later attempts double it. RegisteringState also
     * compares retryCount with this value to choose between SECONDARY_ONLY and a fresh start.
     */
    private static final int AUTO_RETRY_COUNT_MAX = 20;
    /**
     * Current auto retry delay. Its value is copied into the failure report field dropped.
     */
    private int retryTimeoutMs = AUTO_RETRY_TIMEOUT_MIN_WWAN;
    /**
     * Auto retry attempts outside DEGRADED since the last resetRetryState. It goes into the report
     * field received and into the register info sent for an unregistered other connection.
     */
    private int retryCount = 0;

    // Redundant Server State
    private int redundancyType = -1;
    /**
     * The two fixed connections from the constructor. primarySocket and secondarySocket each point
     * at one of them, and a SocketListener is bound to each.
     */
    private SignalingConnection primarySocketA;
    private SignalingConnection primarySocketB;
    /**
     * Role pointers, swapped on failover. UnregisteredState points them back at A and B before
     * each fresh connect.
     */
    private SignalingConnection primarySocket;
    private SignalingConnection secondarySocket;
    /**
     * Hosts the two roles connect to. They are swapped apart from the sockets, so a later connect
     * from UNREGISTERED or SECONDARY_ONLY goes to the other server. DNS results are also filtered
     * against them.
     */
    private String primaryServerName = null;
    private String secondaryServerName = null;
    /**
     * Cleared by lowerLayerDown. While false, startAutoRetry schedules nothing. It is set again by
     * onConnectionDown or when UnregisteredState's retry finds the network up.
     */
    private boolean lowerLayerUp = true;
    /**
     * Set when the connection in the primary role reports CONNECTED while suspending. It is turned
     * into listener.onNetworkReady on entering IDLE, DEGRADED, CONNECTING_S or REGISTERING_S.
     */
    private boolean networkReadyPending = false;
    /**
     * Created lazily by initNetworkFailureReport. sendNetworkFailureReport sends it and sets it
     * back to null.
     */
    private SignalingStats networkFailureReport = null;

    // States
    private StoppedState          stoppedState          = new StoppedState();
    private UnregisteredState     unregisteredState     = new UnregisteredState();
    private ConnectingState       connectingState       = new ConnectingState();
    private RegisteringState      registeringState      = new RegisteringState();
    private AuthenticatingState   authenticatingState   = new AuthenticatingState();
    private KeyAgreementState     keyAgreementState     = new KeyAgreementState();
    private ConnectingSecondaryState connectingSecondaryState = new ConnectingSecondaryState();
    private RegisteringSecondaryState registeringSecondaryState = new RegisteringSecondaryState();
    private IdleState             idleState             = new IdleState();
    private DegradedState         degradedState         = new DegradedState();
    private DeregisterState       deregisterState       = new DeregisterState();
    private SecondaryOnlyState    secondaryOnlyState    = new SecondaryOnlyState();
    /**
     * The state objects live as long as this instance. currentState starts as stoppedState and
     * changes only inside onStateChanged.
     */
    private State currentState = stoppedState;

    // Client Callback
    private Listener listener = null;

    // Interface between RegisterProc and client.
    public interface Listener {
        /**
         * Gets one of the ErrorCode values below, with an optional text that is null in several
         * paths.
         */
        void onError(int errorCode, String errorString);
        void onStateChanged(RpState newState);

        void onReady();
        void onRegistered();
        void onDeregistered();
        void onListRefresh();

        void onLocationUpdate();
        void onConfigUpdate(String configData);
        void onSoftwareUpgrade(int swType);
        void onFeatureSupported(int features);
        void onProtocolVersion(int protocolVersion);
        void onSubProtocol(int protocolType, int protocolVersion);
        
        /**
         * Called each time sessionDown changes from true to false, with the current primary and
         * secondary roles.
         */
        void onSocketsSelected(int redundancyType, SignalingConnection primary, SignalingConnection secondary);
        /**
         * The first argument is true in every call here. After a name swap without a socket swap,
         * newPrimary is the same connection as before.
         */
        void onPrimarySwapped(boolean shouldDtlsReconnect, SignalingConnection newPrimary);
        /**
         * Gets the finished report. RegisterProc drops its own reference right after this call.
         */
        void onNetworkFailureReport(SignalingStats report);
        /**
         * Called each time sessionDown changes from false to true.
         */
        void onSessionDown();
        void onConnectionDown();
        void onNetworkReady();
        
        /**
         * Used by sendAuthResponse. Its result is passed unchanged to buildSessionData.
         */
        byte[] computeChallengeResponse(int seq, int flags, byte[] challenge);
        /**
         * Called on each Register or Invite build, and the result is added to the packet.
         */
        int[] getClientInfo();
        
        /**
         * Codes are numbered 1 to 12 in order. Each REGISTER_STATUS_n is one above its ack status,
         * so ack code 2 reports REGISTER_STATUS_2, which is 3.
         */
        final class ErrorCode {
            public static final int NULL_PACKET = 1;
            public static final int SESSION_LOST = 2;
            /** Register ack status 2 */
            public static final int REGISTER_STATUS_2 = 3;
            /** Register ack status 3 */
            public static final int REGISTER_STATUS_3 = 4;
            /** Register ack status 4 */
            public static final int REGISTER_STATUS_4 = 5;
            /** Register ack status 5 */
            public static final int REGISTER_STATUS_5 = 6;
            /** Server trusted but the signature on the register ack failed */
            public static final int SIGNATURE_INVALID = 7;
            /** Server challenge response failed */
            public static final int CHALLENGE_RESPONSE_FAILED = 8;
            /** Key agreement failed, also register ack status 6 */
            public static final int KEY_AGREEMENT_FAILED = 9;
            /** Register ack status 7 */
            public static final int REGISTER_STATUS_7 = 10;
            /**
             * Reported by onAddressResolved when a host lookup returns no address.
             */
            public static final int ADDRESS_NULL = 11;
            /** Public key from server is invalid or untrusted. */
            public static final int KEY_INVALID = 12;
            
            /**
             * Holds all twelve constants in declaration order. It is filled once by the static
             * initializer below.
             */
            private static final int[] ERROR_CODES;
            
            /**
             * Gets an array of all the ERROR_CODES defined above. Always returns a copy (clone) of the actual array, so 
             * can be safely modified/sorted/etc. without any consequence.
             */
            public static int[] getErrorCodes() {
                // Returns a new copy on each call, so callers can change it without touching the
                // stored array.
                return ERROR_CODES.clone();
            }
            
            static {
                // Lists all twelve codes. A new constant must also be added here, or getErrorCodes
                // will leave it out.
                ERROR_CODES = new int[] { NULL_PACKET, SESSION_LOST, REGISTER_STATUS_2, REGISTER_STATUS_3,
                                          REGISTER_STATUS_4, REGISTER_STATUS_5, SIGNATURE_INVALID,
                                          CHALLENGE_RESPONSE_FAILED, KEY_AGREEMENT_FAILED, REGISTER_STATUS_7,
                                          ADDRESS_NULL, KEY_INVALID
                };
            }
        }
    }

    /**
     * Wires the codec's auth callbacks and one SocketListener per connection. Each listener keeps
     * its own connection, so events are matched against the current role pointers even after
     * swaps. Connection A starts as primary.
     */
    public RegisterProc(Util util, Network network, EventQueue eventQ, PacketCodec cm, VoicePrivacy vp,
                        SignalingConnection socketA, SignalingConnection socketB) {
        this.util = util;
        this.network = network;

        eventQueue = eventQ;
        connectionManager = cm;
        // Codec callbacks go to ConnectionListener, which passes most of them to currentState or
        // the client listener.
        connectionManager.setAuthListener(new ConnectionListener());
        voicePrivacy = vp;

        primarySocketA = socketA;
        primarySocketA.setListener(new SocketListener(socketA));
        primarySocketB = socketB;
        primarySocketB.setListener(new SocketListener(socketB));

        primarySocket = primarySocketA;
        secondarySocket = primarySocketB;
    }

    /**
     * Must be set before start, because onStateChanged calls the listener on every transition.
     */
    public void setListener(Listener l) {
        listener = l;
    }

    /**
     * May change at any time. It is read when scheduling the location update timer and when a
     * failure report is created.
     */
    public void setLocation(Location location) {
    	this.location = location;
    }
    
    /**
     * Returns true when started, false when not stopped or a parameter is null.
     */
    public boolean start(Configuration newConfig, PlatformInfo newPlatformInfo, ServiceStates newServiceStates) {
        // Only StoppedState overrides start, so every other state returns false and keeps running.
        return currentState.start(newConfig, newPlatformInfo, newServiceStates);
    }

    /**
     * Moves to STOPPED, and through that runs reset, unless already stopped.
     */
    public void onSessionDown() {
        Debug.debug0(8, "RP: stop");
        if (currentState.getState() != RpState.STOPPED) {
            onStateChanged(RpState.STOPPED);
        }
    }

    /**
     * In IDLE and DEGRADED this re-registers at once. In other states the default only sets
     * serviceStateChangePending, which is replayed on the next IDLE or DEGRADED entry.
     */
    public boolean onReady() {
        return currentState.onReady();
    }

    /**
     * In IDLE, DEGRADED and the secondary states this sends a Register with enable false and
     * enters DEREGISTER. DEREGISTER returns true. In the remaining states the default moves to
     * STOPPED.
     */
    public boolean onRegistered() {
        return currentState.onRegistered();
    }

    /**
     * Requests a re-register or retry. UNREGISTERED and SECONDARY_ONLY queue an auto retry. IDLE
     * and DEGRADED queue a forced re-register. The secondary states defer through reReqRequired.
     * The handshake states and DEREGISTER return true without acting, and STOPPED returns false.
     */
    public boolean onDeregistered() {
        return currentState.onDeregistered();
    }

    /**
     * Has no side effect. It only reports the current state.
     */
    public RpState onListRefresh() {
        return currentState.getState();
    }

    /**
     * Applies a redundancy status for one connection. It returns false when it has already changed
     * state, and callers must then stop their own handling. Status for the primary on the primary
     * role needs nothing. A secondary OK while the primary is unregistered switches to
     * SECONDARY_ONLY. A status that places a connection in the other role swaps sockets if the
     * secondary is registered, and otherwise swaps names and starts over.
     */
    public boolean onRedundancyStatus(int reason, boolean primary, SignalingConnection socket) {
        Debug.debug7(8, "RP: redundancyStatus type=", reason, ", isPrimary=", (primary ? "Yes" : "No"),
                    " excpectedSocket=", ((primary && socket == primarySocket) || (!primary && socket == secondarySocket) ? "Yes" : "No"),
                    ", connState=", socket.getState());

        // With no second server configured, nothing is swapped. redundancyType is cleared to -1
        // and the caller continues.
        if (configuration.serverNameB != null && configuration.serverNameB.length() > 0) {
            redundancyType = reason;
            if (primary && socket == primarySocket) {
            } else if (!primary && socket == secondarySocket) {
                // If the primary is already registered, the secondary OK changes nothing and true
                // is returned.
                if (!primarySocket.isRegistered()) {
                    // Only enter secondary only state if primarySocket is not registered already.
                    Debug.debug0(4, "RP: secondary OK, enter secondary only state");
                    onStateChanged(RpState.SECONDARY_ONLY);
                    primarySocket.disconnect();
                    return false;
                }
            } else if ((!primary && socket == primarySocket) || (primary && socket == secondarySocket)) {
                // The registered secondary takes the primary role, and the old primary is dropped
                // from its new secondary role.
                if (secondarySocket.isRegistered()) {
                    Debug.debug0(4, "RP: redundancyStatus, secondary is now primary. swap sockets.");

                    SignalingConnection tmpSocket = primarySocket;
                    primarySocket = secondarySocket;
                    secondarySocket = tmpSocket;
                    secondarySocket.disconnect();

                    // Only for reason 0 do the names move with the sockets. For other reasons the
                    // names stay with their roles.
                    if (reason == 0) {
                        Debug.debug0(4, "RP: swap server names and addresses.");
                        
                        String s = primaryServerName;
                        primaryServerName = secondaryServerName;
                        secondaryServerName = s;
                    }

                    // Entering DEGRADED with reReqRequired set runs DegradedState.onReRegTimer,
                    // which at once sends a Register on the new primary.
                    reReqRequired = true;
                    onStateChanged(RpState.DEGRADED);
                    listener.onPrimarySwapped(true, primarySocket);
                } else {
                    // Neither side is registered. The names are swapped, and the UNREGISTERED
                    // entry resets both connections and starts the auto retry timer, so the next
                    // connect goes to the other server.
                    Debug.debug4(8, "RP: no connections (", primarySocket.getState(), ":", secondarySocket.getState(), "). swap server names");

                    String s = primaryServerName;
                    primaryServerName = secondaryServerName;
                    secondaryServerName = s;
                    onStateChanged(RpState.UNREGISTERED);
                }
                return false;
            }
            return true;
        }
        Debug.debug0(1, "RP: second server not configured. Cannot change redundancy type");
        redundancyType = -1;
        return true;
    }

    /**
     * A null address from any lookup drops everything to UNREGISTERED and reports ADDRESS_NULL,
     * whichever connection asked.
     */
    public void onAddressResolved(Network.TcpSocket who, String hostname, int port, byte[] address) {
    	if (address == null) {
            Debug.debug0(2, "RP: DNS_RESOLVE.addressForHost failed");
            onStateChanged(RpState.UNREGISTERED);
            listener.onError(Listener.ErrorCode.ADDRESS_NULL, "address was null");
            return;
        }
        
        // Route to correct socket
        if (primarySocket.isCurrentSocket(who)) {
        	// A result whose host no longer matches the name held for that role, for example after
        	// a name swap, is dropped instead of being passed to the connection.
        	if (! hostname.equals(primaryServerName)) {
            	Debug.debug3(2, "RP: ignoring ", hostname, " != ", primaryServerName);
            	return;
            }
        	primarySocket.onAddressResolved(hostname, port, address);
        	
        } else if (secondarySocket.isCurrentSocket(who)) {
        	if (! hostname.equals(secondaryServerName)) {
            	Debug.debug3(2, "RP: ignoring ", hostname, " != ", secondaryServerName);
            	return;
            }
        	secondarySocket.onAddressResolved(hostname, port, address);
        	
        } else 
        	Debug.debug2(2, "RP: drop address for host ", hostname, " to bad socket");
    }

    /**
     * Runs on entering UNREGISTERED and STOPPED. It cancels all four timers, drops both
     * connections and clears handshake, pending and degraded bookkeeping. Because keyExchanged is
     * cleared, the next connection does not sign until a new key agreement.
     */
    private void reset() {
        Debug.debug0(4, "RP: reset");
        util.cancelTimer(responseTimer);
        util.cancelTimer(reRegTimer);
        util.cancelTimer(locationUpdateTimer);
        util.cancelTimer(autoRetryTimer);
        primarySocketA.disconnect();
        primarySocketB.disconnect();
        network.cancelResolveHostname(null);
        listRefreshPending = false;
        serviceStateChangePending = false;
        reReqRequired = false;
        networkReadyPending = false;
        keyExchanged = false;
        lifetimeMinutes = 0;
        serverAuthenticated = false;
        challengeSeq = -1;
        // Restarts the DEGRADED attempt count and lets the next DEGRADED entry record a new start
        // time.
        degradedState.attempts = 0;
        degradedState.fresh = true;
        // Reports the session down once. Later resets while it is already down do not repeat the
        // callback.
        if (! sessionDown) {
            sessionDown = true;
            initNetworkFailureReport();
            listener.onSessionDown();
        }
        connectionManager.resetSession(platformInfo);
    }

    /**
     * Acts only while the session is up. It marks the session down and re-registers at once in
     * IDLE, DEGRADED or SECONDARY_ONLY, or defers through reReqRequired while the secondary is
     * connecting or registering. In other states it only reports the session down.
     */
    public void onFloorUnused() {
        if (! sessionDown) {
            sessionDown = true;
            initNetworkFailureReport();
            switch (currentState.getState()) {
            case IDLE:
            case DEGRADED:
            case SECONDARY_ONLY:
                // The pending lifetime timer is cancelled because the re-register runs now.
                util.cancelTimer(reRegTimer);
                currentState.onReRegTimer();
                break;
            case CONNECTING_S:
            case REGISTERING_S:
                reReqRequired = true;
                break;
            default:
                break;
            }
            listener.onSessionDown();
        }
    }

    /**
     * Suspends both connections and records why in the failure report. While lowerLayerUp is false
     * no auto retry timer is scheduled.
     */
    public void lowerLayerDown(int ctc) {
        Debug.debug3(8, "RP: lowerLayerDown state=", currentState.getState(), ", reason=", ctc);
        
        lowerLayerUp = false;
        primarySocket.suspend();
        secondarySocket.suspend();

        final int networkFailureCode;
        
        // Maps ctc into the report field sent: 1 gives 3, 2 gives 4, and any other value gives 2.
        if (ctc == 1) {
            networkFailureCode = 3;
        } else if (ctc == 2) {
            networkFailureCode = 4;
        } else {
            networkFailureCode = 2;
        }

        // An existing report keeps its original timestamp and readings, and only its sent code is
        // overwritten.
        initNetworkFailureReport();
        networkFailureReport.sent = networkFailureCode;
    }

    /**
     * Marks the lower layer up and resumes both connections. Unregistered, degraded and
     * secondary-only states queue an immediate auto retry. IDLE calls onDeregistered, which queues
     * a forced re-register.
     */
    public void onConnectionDown() {
        lowerLayerUp = true;
        primarySocket.resume();
        secondarySocket.resume();
        switch (currentState.getState()) {
        case UNREGISTERED:
        case DEGRADED:
        case SECONDARY_ONLY:
            eventQueue.enqueue(new AutoRetryEvent());
            break;
        case IDLE:
            currentState.onDeregistered();
            break;
        default:
            break;
        }
    }

    /**
     * Reconnects the primary role to primaryServerName only if it is registered. On success the
     * secondary is dropped. Otherwise everything restarts from UNREGISTERED, and the queued event
     * runs a retry at once instead of waiting for the timer.
     */
    public void onNetworkReady() {
        boolean canConnectPrimary = primarySocket.isRegistered();
        Debug.debug3(8, "RP: networkChanged state=", currentState.getState(), ", primaryReady=", (canConnectPrimary ? "Yes" : "No"));

        if (currentState.getState() != RpState.STOPPED) {
            if (canConnectPrimary) {
                canConnectPrimary = primarySocket.connect(primaryServerName, configuration.serverPort);
            }
            if (canConnectPrimary) {
                secondarySocket.disconnect();
            } else {
                onStateChanged(RpState.UNREGISTERED);
                eventQueue.enqueue(new AutoRetryEvent());
            }
        }
    }

    /**
     * Read by every later sendRegister. It stays until changed here.
     */
    public void setRegistrationFlag(boolean flag) {
        this.registrationFlag = flag;
    }

    /**
     * Builds 21 label and value rows: a summary, then the primary role, the secondary role,
     * connection A and connection B. Section header rows have a null value, and addresses are
     * shown as hex with the port. A new array is built on each call.
     */
    public String[][] getClientInfo() {
        String[][] info = new String[21][2];
                
        info[0][0] = "RegisterProc";
        info[0][1] = null;
        
        info[1][0] = "lowerLayerUp";
        info[1][1] = String.valueOf(lowerLayerUp);
        
        info[2][0] = "redundancyType";
        info[2][1] = String.valueOf(redundancyType);
        
        info[3][0] = "Primary Server";
        info[3][1] = null;
        
        info[4][0] = "Name";
        info[4][1] = String.valueOf(primaryServerName);
        
        byte[] ip = primarySocket.getRemoteAddress();
        info[5][0] = "IP:Port";
        info[5][1] = (ip != null ? Helpers.toHexString(ip) : "null") + ":" + String.valueOf(primarySocket.getRemotePort());
        
        info[6][0] = "State";
        info[6][1] = String.valueOf(primarySocket.getState());
        
        info[7][0] = "Last Use";
        info[7][1] = String.valueOf(primarySocket.getLastActivityTime());
        
        info[8][0] = "Secondary Server";
        info[8][1] = null;
        
        info[9][0] = "Name";
        info[9][1] = String.valueOf(secondaryServerName);
        
        ip = secondarySocket.getRemoteAddress();
        info[10][0] = "IP:Port";
        info[10][1] = (ip != null ? Helpers.toHexString(ip) : "null") + ":" + String.valueOf(secondarySocket.getRemotePort());
        
        info[11][0] = "State";
        info[11][1] = String.valueOf(secondarySocket.getState());
        
        info[12][0] = "Last Use";
        info[12][1] = String.valueOf(secondarySocket.getLastActivityTime());

        info[13][0] = "sigConnA";
        info[13][1] = null;
        
        ip = primarySocketA.getRemoteAddress();
        info[14][0] = "IP:Port";
        info[14][1] = (ip != null ? Helpers.toHexString(ip) : "null") + ":" + String.valueOf(primarySocketA.getRemotePort());
        
        info[15][0] = "State";
        info[15][1] = String.valueOf(primarySocketA.getState());
        
        info[16][0] = "Last Use";
        info[16][1] = String.valueOf(primarySocketA.getLastActivityTime());
        
        info[17][0] = "sigConnB";
        info[17][1] = null;
        
        ip = primarySocketB.getRemoteAddress();
        info[18][0] = "IP:Port";
        info[18][1] = (ip != null ? Helpers.toHexString(ip) : "null") + ":" + String.valueOf(primarySocketB.getRemotePort());
        
        info[19][0] = "State";
        info[19][1] = String.valueOf(primarySocketB.getState());
        
        info[20][0] = "Last Use";
        info[20][1] = String.valueOf(primarySocketB.getLastActivityTime());

        return info;
    }

    /**
     * The only place the state changes. Order matters: retry reset, degraded start time, response
     * timer cancel, entry actions, listener notice, session up or down bookkeeping, one deferred
     * re-register or service change, then network ready. A change to the same state returns early,
     * so entry actions such as reset or the auto retry timer are not repeated.
     */
    private void onStateChanged(RpState newState) {
        RpState oldState = currentState.getState();
        Debug.debug3(4, "RP: StateChange: ", oldState, "->", newState);
        if (oldState == newState) {
            Debug.debug1(8, "RP: Same state in setState: ", oldState);
            return;
        }

        // Leaving DEGRADED or SECONDARY_ONLY for UNREGISTERED zeroes retryCount before the
        // UNREGISTERED entry calls startAutoRetry, so the fresh cycle starts at attempt 0.
        if ((oldState == RpState.DEGRADED || oldState == RpState.SECONDARY_ONLY)
                && newState == RpState.UNREGISTERED) {
            resetRetryState();
        }

        // since is recorded only when fresh is true. Because CONNECTING_S and REGISTERING_S do not
        // set fresh again, a DEGRADED to CONNECTING_S to DEGRADED loop keeps the first timestamp,
        // and the ten-minute limit covers the whole loop.
        if (newState == RpState.DEGRADED && degradedState.fresh) {
            degradedState.fresh = false;
            degradedState.since = util.getTimeMs();
        }

        // Every transition cancels the response timer. The states that wait for a reply start it
        // again below.
        util.cancelTimer(responseTimer);
        switch (newState) {
        // reset cancels the auto retry timer first, and startAutoRetry then schedules a new one.
        case UNREGISTERED:        currentState = unregisteredState;        reset();
                                  startAutoRetry();
                                  break;
        case STOPPED:             currentState = stoppedState;             reset();

                                 break;
        case CONNECTING:          currentState = connectingState;                    break;
        // Entering REGISTERING satisfies any deferred re-register or service state change, so both
        // flags are cleared.
        case REGISTERING:         currentState = registeringState;
                                  reReqRequired = false;
                                  serviceStateChangePending = false;
                                  startResponseTimer();                              break;
        case AUTHENTICATING:      currentState = authenticatingState;
                                  degradedState.fresh = true;
                                  startResponseTimer();
                                  break;
        case KEY_AGREEMENT:       currentState = keyAgreementState;
                                  degradedState.fresh = true;
                                  startResponseTimer();                              break;
        case DEREGISTER:          currentState = deregisterState;
                                  startResponseTimer();
                                  break;
        case CONNECTING_S:        currentState = connectingSecondaryState;           break;
        case REGISTERING_S:       currentState = registeringSecondaryState;
                                  startResponseTimer();                              break;
        // A full registration clears the degraded counters and retry state.
        case IDLE:                currentState = idleState;
                                  degradedState.fresh = true;
                                  degradedState.attempts = 0;
                                  resetRetryState();                                 break;
        case DEGRADED:            currentState = degradedState;
                                  startAutoRetry();
                                  break;
        case SECONDARY_ONLY:      currentState = secondaryOnlyState;
                                  startAutoRetry();
                                  break;
        }

        // The listener sees the new state before the session, re-register and network-ready
        // callbacks that follow.
        listener.onStateChanged(newState);

        // For UNREGISTERED, reset has already set sessionDown, so in practice this branch acts on
        // entering SECONDARY_ONLY.
        if (!sessionDown && (newState == RpState.UNREGISTERED || newState == RpState.SECONDARY_ONLY)) {
            sessionDown = true;
            initNetworkFailureReport();
            listener.onSessionDown();
        } else if (newState == RpState.CONNECTING_S
            || newState == RpState.IDLE
            || newState == RpState.DEGRADED) {
            // Reaching CONNECTING_S, IDLE or DEGRADED sends any pending failure report, and
            // announces the sockets if the session was down.
            sendNetworkFailureReport();
            if (sessionDown) {
                sessionDown = false;
                listener.onSocketsSelected(redundancyType, primarySocket, secondarySocket);
            }
        }

        // A pending service state change runs in place of a pending re-register, since both send a
        // Register on the primary.
        if (serviceStateChangePending && (newState == RpState.IDLE || newState == RpState.DEGRADED)) {
            Debug.debug0(8, "RP: serviceStateChangePending");
            currentState.onReady();
        } else if (reReqRequired && (newState == RpState.IDLE || newState == RpState.DEGRADED
                                     || newState == RpState.SECONDARY_ONLY)) {
            Debug.debug0(8, "RP: reReqRequired");
            // REGISTERING_S does not clear the flag, so it is cleared here. Otherwise returning to
            // SECONDARY_ONLY from REGISTERING_S would re-register the secondary again.
            if (newState == RpState.SECONDARY_ONLY) {
                reReqRequired = false;
            }
            // The lifetime timer is cancelled because the re-register is sent now.
            util.cancelTimer(reRegTimer);
            currentState.onReRegTimer();
        }

        // The pending network-ready notice is delivered once, at the first state in which the
        // sockets are in use.
        if (networkReadyPending
            && (newState == RpState.IDLE
                || newState == RpState.DEGRADED
                || newState == RpState.CONNECTING_S
                || newState == RpState.REGISTERING_S)) {
            networkReadyPending = false;
            listener.onNetworkReady();
        }
    }

    /**
     * Runs only after the server passed the challenge and only for the current seq. It fetches
     * this side's ECDH public key, agrees on the key with the server's values, signs its own
     * public key, and sends the reply on the primary role. Check failures return false without a
     * state change.
     */
    private boolean sendKeyAgreement(int seq, int flags, byte[] handsetPublicKey, byte[] keyR, byte[] keyS) {
        if (!serverAuthenticated) {
            Debug.debug0(2, "RP: Server not authenticated. Dropping KeyAgreement message");
            return false;
        }
        if (seq != sequence) {
            Debug.debug3(2, "RP: Sequence mismatch in KeyAgreement: ", Integer.toString(seq), " != ", Integer.toString(sequence));
            return false;
        }
        byte[] handsetEcDhPublicKey;
        // Both 48-byte buffers are filled by ecdsaSignData and sent as the signature on this
        // side's public key.
        byte[] serverVPSignature = new byte[48];
        byte[] serverVPSignatureR = new byte[48];
        try {
            // Get the handset public key, agree on the key and sign the handset public key
            handsetEcDhPublicKey = voicePrivacy.getEcDhPublicKey();
            // The last argument tells keyAgreement whether the primary role is currently
            // connection A.
            if (!voicePrivacy.keyAgreement(handsetPublicKey, keyR, keyS, flags, primarySocketA == primarySocket)) {
                Debug.debug0(2, "RP: Failed key agreement");
                return false;
            }
            if (!voicePrivacy.ecdsaSignData(handsetEcDhPublicKey, serverVPSignature, serverVPSignatureR)) {
                Debug.debug0(2, "RP: Failed to sign handset public key");
                return false;
            }
        } catch (KeyInvalidException e) {
            Debug.debug1(2, "RP: Fail keyAgreement: KeyInvalidException: ", e.toString());
            Debug.exception(e);
            return false;
        }

        Packet p;
        // A null packet reports NULL_PACKET and restarts from UNREGISTERED.
        if ((p = connectionManager.buildKeyAgreeRequest(seq, flags, handsetEcDhPublicKey, serverVPSignature, serverVPSignatureR)) == null) {
            listener.onError(Listener.ErrorCode.NULL_PACKET, "null packet");
            onStateChanged(RpState.UNREGISTERED);
            return false;
        }

        primarySocket.send(p);
        // The packet is freed right after sending, so it must not be used after this line.
        network.freePacket(p);
        return true;
    }

    /**
     * Waits 6 seconds for a reply. Expiry calls currentState.onResponseTimer.
     */
    private void startResponseTimer() {
        util.scheduleTimer(responseTimer, 6000L);
    }

    /**
     * Schedules the next auto retry. DEGRADED counts degradedState.attempts and stops after ten
     * minutes there. Other states count retryCount. Attempts 0 to 20 wait the minimum 1000 ms.
     * From attempt 21 the current delay is used and then doubled for the next one: 1000, 2000,
     * 4000, 8000, 16000, 32000, then 60000 because 64000 is capped.
     */
    private void startAutoRetry() {
        // Returns before counting, so attempts made while the lower layer is down are not counted.
        // onConnectionDown later queues a retry.
        if (! lowerLayerUp) {
            Debug.debug0(2, "RP: not starting auto retry timer because lowerLayerDown");
            return;
        }

        int retryCount_;

        if (currentState.getState() == RpState.DEGRADED) {
            // The post-increment makes the first DEGRADED attempt count 0. The counter is bumped
            // before the ten-minute check, so an attempt that is skipped still counts.
            retryCount_ = degradedState.attempts++;

            long timeInDegraded = util.getTimeMs() - degradedState.since;
            if (timeInDegraded > DEGRADED_STATE_AUTO_RETRY_TIMEOUT) {
                Debug.debug0(2, "RP: not starting auto retry timer in degraded state because " +
                        "ten minutes has elapsed");
                return;
            }
        } else {
            retryCount_ = retryCount++;
        }

        if (retryCount_ <= AUTO_RETRY_COUNT_MAX) {
            int networkType = network.getNetworkType();
            // Types 1 and 18 select the WLAN minimum and all others the WWAN minimum. Both
            // constants are 1000 ms, so the delay is the same.
            if (networkType == 1 || networkType == 18) {
                retryTimeoutMs = AUTO_RETRY_TIMEOUT_MIN_WLAN;
            } else {
                retryTimeoutMs = AUTO_RETRY_TIMEOUT_MIN_WWAN;
            }

            Debug.debug3(8, "RP: Start AutoRetryTimer count=", retryCount_, ", timeout=", retryTimeoutMs);
            util.scheduleTimer(autoRetryTimer, retryTimeoutMs);

            return;
        } else {
            Debug.debug3(8, "RP: Start AutoRetryTimer count=", retryCount_, ", timeout=", retryTimeoutMs);
            util.scheduleTimer(autoRetryTimer, retryTimeoutMs);

            // Doubling happens after scheduling, so the larger value applies to the next attempt.
            retryTimeoutMs *= 2;
            int networkType = network.getNetworkType();
            if (networkType == 1 || networkType == 18) {
                if (retryTimeoutMs > AUTO_RETRY_TIMEOUT_MAX) {
                    retryTimeoutMs = AUTO_RETRY_TIMEOUT_MAX;
                }
            } else {
                if (retryTimeoutMs > AUTO_RETRY_TIMEOUT_MAX) {
                    retryTimeoutMs = AUTO_RETRY_TIMEOUT_MAX;
                }
            }
        }
    }

    /**
     * Copies the count and delay into a pending report before clearing them. Copying afterwards
     * would record 0 and the minimum delay.
     */
    private void resetRetryState() {
        int networkType = network.getNetworkType();
        if (networkFailureReport != null) {
            networkFailureReport.received = retryCount;
            networkFailureReport.dropped = retryTimeoutMs;
        }
        if (networkType == 1 || networkType == 18) {
            retryTimeoutMs = AUTO_RETRY_TIMEOUT_MIN_WLAN;
        } else {
            retryTimeoutMs = AUTO_RETRY_TIMEOUT_MIN_WWAN;
        }
        retryCount = 0;
    }

    /**
     * A report is created only if none is pending, so the first failure's time in seconds, network
     * type, signal strength and location are kept until the report is sent.
     */
    private void initNetworkFailureReport() {
        if (networkFailureReport == null) {
            Debug.debug0(8, "RP: initNetworkFailureReport");
            networkFailureReport = new SignalingStats();
            networkFailureReport.timestamp = (int) (util.getTimeMs() / 1000);
            networkFailureReport.networkType = network.getNetworkType();
            networkFailureReport.signalStrength = network.getSignalStrength();
            if (location != null) {
            	networkFailureReport.location = location.getCurrentLocation(false);
            }
        }
    }

    /**
     * Fills received and dropped from the live retry state if resetRetryState has not already done
     * so, then sets retries to the elapsed seconds. For example, a timestamp of 1000 s sent at
     * 1045 s gives 45. After handing it to the listener, the reference is dropped so the next
     * failure starts a new report.
     */
    private void sendNetworkFailureReport() {
        if (networkFailureReport != null) {
            if (networkFailureReport.received == 0) {
                networkFailureReport.received = retryCount;
                networkFailureReport.dropped = retryTimeoutMs;
            }
            networkFailureReport.retries = (int) (util.getTimeMs() / 1000 - networkFailureReport.timestamp);
            Debug.debug5(8, "RP: doNetworkFailureReport: fc=", networkFailureReport.received,
                    ", btm=", networkFailureReport.dropped, ", dt=", networkFailureReport.retries);
            listener.onNetworkFailureReport(networkFailureReport);
            networkFailureReport = null;
        }
    }

    // Send Register, or Invite from protocol version 12 on, on the given socket
    private boolean sendRegister(boolean enable, final SignalingConnection socket) {
        // The sequence advances even when no packet is sent, so replies to an earlier attempt no
        // longer match.
        sequence++;
        sequence %= 256;
        // After a key exchange, an untrusted server key stops the attempt with KEY_INVALID before
        // any packet is built.
        if (keyExchanged) {
            // check if serverName is trusted
            int vpRet = voicePrivacy.isServerPublicKeyValid(configuration.serverName);
            if (vpRet != 0) {
                Debug.debug1(1, "RP: Server public key untrusted, serverName=", configuration.serverName);
                onStateChanged(RpState.UNREGISTERED);
                listener.onError(Listener.ErrorCode.KEY_INVALID, "Server public key invalid, error=" + vpRet);
                return false;
            } else {
                Debug.debug1(8, "RP: Server trusted, serverName=", configuration.serverName);
            }
        }

        // Describes the other role's connection: whether it is registered, the retry count when it
        // is not, and its last activity time.
        RegistrationInfo registrationInfo = new RegistrationInfo();
        SignalingConnection otherSocket = ((socket == primarySocket) ? secondarySocket : primarySocket);
        registrationInfo.registered = otherSocket.isRegistered();
        registrationInfo.state = (registrationInfo.registered ? 0 : retryCount);
        registrationInfo.timestamp = new Date(otherSocket.getLastActivityTime());
        Packet p;
        // Register, keyed by username, is used only when both the codec and the configured
        // protocol are below 12. Otherwise an Invite keyed by userId is sent.
        if (connectionManager.getProtocolVersion() < 12
                && (configuration == null || configuration.protocolVersion < 12)) {
            p = connectionManager.buildRegister(sequence, configuration.username, enable,
                                                configuration.globalToken, configuration.userToken,
                                                serviceStates, registrationFlag, listener.getClientInfo(), registrationInfo);
        } else {
            p = connectionManager.buildInvite(sequence, configuration.userId, enable,
                                              configuration.globalToken, configuration.userToken,
                                              serviceStates, registrationFlag, listener.getClientInfo(), registrationInfo);
        }
        // A null packet reports NULL_PACKET and stops everything.
        if (p == null) {
            listener.onError(Listener.ErrorCode.NULL_PACKET, "null packet");
            onStateChanged(RpState.STOPPED);
            return false;
        }

        socket.send(p);
        network.freePacket(p);
        // The response timer starts on each send. A state change that follows cancels it, and
        // REGISTERING, REGISTERING_S and DEREGISTER start it again on entry.
        startResponseTimer();

        return true;
    }

    /**
     * Returns true only for code 0 that passes the protocol and redundancy checks, and the calling
     * state then picks the next state. Every other outcome returns false after any state change or
     * error it needed. An ack with a stale seq is ignored.
     */
    private boolean onRegisterAck(SignalingConnection socket,
                                  int seq,
                                  int flags,
                                  int newUID,
                                  boolean listRefreshRequired,
                                  int code,
                                  int lifetime,
                                  int redundancyType_,
                                  boolean shouldDtlsReconnect,
                                  boolean serverActiveBackup) {
        Debug.debug3(8, "RP: registerAck: ", Integer.toString(code), ": ", Integer.toString(lifetime));

        if (seq != sequence) {
            Debug.debug3(8, "RP: Sequence Mismatch in RegisterAck: ", Integer.toString(seq), " != ", Integer.toString(sequence));
            return false;
        }

        int oldUserId;
        int vpRet;
        int errorCode;
        // By operator precedence, the ack is accepted when no key exchange has happened and no
        // certificate is configured, or when the server flags active backup. Otherwise it stops
        // with KEY_INVALID if the server key is untrusted, or with SIGNATURE_INVALID if it is
        // trusted.
        if (!keyExchanged && configuration.certificate == null || serverActiveBackup) {
            oldUserId = connectionManager.getUid();
            connectionManager.setUid(newUID);
        } else {
            // check if serverName is trusted
            vpRet = voicePrivacy.isServerPublicKeyValid(configuration.serverName);
            if (vpRet != 0) {
                Debug.debug3(1, "RP: Server public key untrusted, vpRet=", vpRet, ", serverName=", configuration.serverName);
                errorCode = Listener.ErrorCode.KEY_INVALID;
            } else {
                Debug.debug1(8, "RP: Server trusted but signature on register ack failed, serverName=", configuration.serverName);
                errorCode = Listener.ErrorCode.SIGNATURE_INVALID;
            }
            onStateChanged(RpState.STOPPED);
            listener.onError(errorCode, "register ack signature failed");
            return false;
        }

        if (code == 0) {
            // A granted lifetime with a codec protocol below 11 reports the version and stops.
            if (lifetime > 0 && connectionManager.getProtocolVersion() < 11) {
                // app version is no longer supported
                Debug.debug1(2, "RP: No longer support protocol < 11, version=", connectionManager.getProtocolVersion());
                listener.onProtocolVersion(connectionManager.getProtocolVersion());
                onStateChanged(RpState.STOPPED);
                return false;
            }

            // False means onRedundancyStatus has already changed state, so nothing more is done
            // here.
            if (!onRedundancyStatus(redundancyType_, shouldDtlsReconnect, socket)) {
                Debug.debug0(2, "RP: Redundancy status check failed");
                return false;
            }

            // The registration expires lifetime minutes from now. For example, 30 gives now plus
            // 1,800,000 ms.
            socket.setRegistered(true, util.getTimeMs() + (lifetime * 60 * 1000));

            // The session comes up with the first accepted primary ack. The failure report is sent
            // first, then the sockets are announced.
            if (sessionDown && socket == primarySocket) {
                sessionDown = false;
                sendNetworkFailureReport();
                listener.onSocketsSelected(redundancyType_, primarySocket, secondarySocket);
            }

            listener.onRegistered();

            // After onRegistered, the listener also gets onDeregistered when the server asks for a
            // list refresh.
            if (listRefreshRequired) {
                Debug.debug0(8, "RP: ListReset");
                listener.onDeregistered();
            }

            lifetimeMinutes = lifetime;
            // Only a primary ack with a positive lifetime schedules re-register. For 30 minutes
            // the delay is 28*60000-5000 = 1,675,000 ms, and the location update comes at
            // 1,655,000. A lifetime of 1 or 2 becomes 3, giving 55,000 and 35,000.
            if (socket == primarySocket && lifetime > 0) {
                if (lifetime < 3) {
                    Debug.debug1(1, "RP: lifetime is invalid: ", Integer.toString(lifetime));
                    lifetimeMinutes = 3;
                }

                int delay = ((lifetimeMinutes - 2) * 60 * 1000) - 5000;
                util.scheduleTimer(reRegTimer, delay);
                if (location != null) {
                	util.scheduleTimer(locationUpdateTimer, delay - 20000);
                }
            }

            if (listRefreshPending) {
                listRefreshPending = false;
                listener.onListRefresh();
            }

            return true;
        } else if (code == 1) {
            // An old user id of 65535 means there was no earlier session to recover, so the client
            // stops with SESSION_LOST. Any other id restarts from UNREGISTERED with an immediate
            // retry.
            if (oldUserId != 65535) {
                // Valid previous user id: re-register
                Debug.debug0(8, "RP: Session was lost. Trying again.");

                resetRetryState();
                onStateChanged(RpState.UNREGISTERED);
                eventQueue.enqueue(new AutoRetryEvent());
            } else {
                onStateChanged(RpState.STOPPED);
                listener.onError(Listener.ErrorCode.SESSION_LOST, null);
            }
        } else if (code == 2) {
            onStateChanged(RpState.STOPPED);
            listener.onError(Listener.ErrorCode.REGISTER_STATUS_2, null);
        } else if (code == 3) {
            // Code 3 goes to UNREGISTERED but cancels the auto retry timer that entry started, so
            // no retry happens until something else asks.
            onStateChanged(RpState.UNREGISTERED);
            util.cancelTimer(autoRetryTimer);
            listener.onError(Listener.ErrorCode.REGISTER_STATUS_3, null);
        } else if (code == 4) {
            onStateChanged(RpState.STOPPED);
            listener.onError(Listener.ErrorCode.REGISTER_STATUS_4, null);
        } else if (code == 5) {
            onStateChanged(RpState.STOPPED);
            listener.onError(Listener.ErrorCode.REGISTER_STATUS_5, null);
        } else if (code == 6) {
            onStateChanged(RpState.STOPPED);
            listener.onError(Listener.ErrorCode.KEY_AGREEMENT_FAILED, null);
        } else if (code == 7) {
            onStateChanged(RpState.STOPPED);
            listener.onError(Listener.ErrorCode.REGISTER_STATUS_7, null);
        } else if (code == 10) {
            Debug.debug0(1, "RP: Got REGSITER_STATUS_STANDBY");
            // Status 10 restarts from UNREGISTERED only if onRedundancyStatus did not already
            // change state.
            if (onRedundancyStatus(redundancyType_, shouldDtlsReconnect, socket)) {
                onStateChanged(RpState.UNREGISTERED);
            }
        } else {
            // Unknown codes leave the state as is. The response timer keeps running.
            Debug.debug1(2, "RP: Unknown status code in RegisterAck: ", Integer.toString(code));
        }

        return false;
    }

    // Answers the server's auth challenge with the listener's challenge response
    private boolean sendAuthResponse(int seq, int flags, byte[] challenge) {
        // A challenge for an older sequence is dropped.
        if (seq != sequence) {
            Debug.debug3(8, "RP: Sequence mismatch in AuthChallenge: ", Integer.toString(seq), " != ", Integer.toString(sequence));
            return false;
        }

        byte[] response = listener.computeChallengeResponse(seq, flags, challenge);

        Packet p;
        // A null packet reports NULL_PACKET and stops everything.
        if ((p = connectionManager.buildSessionData(seq, flags, response)) == null) {
            listener.onError(Listener.ErrorCode.NULL_PACKET, "null packet");
            onStateChanged(RpState.STOPPED);
            return false;
        }

        primarySocket.send(p);
        network.freePacket(p);
        return true;
    }

    /**
     * Signs the server's challenge, then sends a challenge of its own so the server can be
     * verified later in checkChallengeResponse. Returns false without a state change if the seq is
     * stale or signing fails.
     */
    private boolean sendAuthenticate(int seq, int flags, byte[] serverChallenge) {
        if (seq != sequence) {
            Debug.debug3(8, "RP: Sequence mismatch in Authenticate: ", Integer.toString(seq), " != ", Integer.toString(sequence));
            return false;
        }

        // First sign the server challenge
        byte[] serverResponse_l = new byte[48];
        byte[] serverResponse_r = new byte[48];
        // Signing failure only returns false. The response timer keeps running, and its expiry
        // drops the primary.
        if (!voicePrivacy.ecdsaSignData(serverChallenge, serverResponse_l, serverResponse_r)) {
            Debug.debug0(8, "RP: Failed to generate ECDSA Challenge Response");
            return false;
        }

        // A repeated auth challenge for the same seq resends the stored challenge, so the server's
        // answer is checked against what it last received.
        if (challengeSeq != seq) {
            // Second, send a challenge to the server
            // Keep it around so that we can verify the response later
            challenge = voicePrivacy.generateChallenge();
            challengeSeq = seq;
        }

        Packet p;
        if ((p = connectionManager.buildKeyAgreeReply(seq, flags, challenge, serverResponse_l, serverResponse_r)) == null) {
            listener.onError(Listener.ErrorCode.NULL_PACKET, "null packet");
            onStateChanged(RpState.STOPPED);
            return false;
        }
        primarySocket.send(p);
        network.freePacket(p);

        return true;
    }

    // Verifies the server's response to our challenge
    private void checkChallengeResponse(byte[] challenge_l, byte[] challenge_r) {
        // A wrong state is only logged, and verification still runs.
        if (currentState.getState() != RpState.AUTHENTICATING) {
            Debug.debug1(2, "RP: ChallengeResponse in wrong state ", currentState.getState());
        }
        // Cleared before verifying, so an exception leaves the server unauthenticated.
        serverAuthenticated = false;
        challengeSeq = -1;
        try {
            serverAuthenticated = voicePrivacy.verifyChallengeResponse(challenge, challenge_l, challenge_r);
            if (!serverAuthenticated) {
                Debug.debug0(1, "RP: Server ChallengeResponse failed");
            }
        } catch (KeyInvalidException e) {
            Debug.exception(e);
        } finally {
            // On failure, restarts from UNREGISTERED and reports KEY_INVALID if the server key is
            // untrusted, or CHALLENGE_RESPONSE_FAILED if it is trusted. On success nothing changes
            // until the key agreement arrives.
            if (!serverAuthenticated) {
                onStateChanged(RpState.UNREGISTERED);
                int vpRet = voicePrivacy.isServerPublicKeyValid(configuration.serverName);
                if (vpRet == 0) {
                    listener.onError(Listener.ErrorCode.CHALLENGE_RESPONSE_FAILED, null);
                } else {
                    listener.onError(Listener.ErrorCode.KEY_INVALID, "vplib error="+vpRet);
                }
            } else {
                // don't do anything. wait for the key_agreement
            }
        }
    }

    /*package*/ final class ConnectionListener implements PacketCodec.AuthListener {

        @Override
        public void onSoftwareUpgrade(final int swType) {
            listener.onSoftwareUpgrade(swType);
        }

        @Override
        public void onSessionReset() {
            // A session reset from the codec is passed on as listener.onReady.
            listener.onReady();
        }

        @Override
        public void onDisplayName(String displayName) {
            Debug.debug0(2, "RP: Got configUpdateInd");
            // The display name is passed to the listener as config data.
            listener.onConfigUpdate(displayName);
        }

        @Override
        public void onFeatureSupported(int features) {
            listener.onFeatureSupported(features);
        }

        @Override
        public void onGroupCallState(int seq, int flags, int newUID, boolean listRefreshRequired, int code,
                                     int lifetime, int redundancyType_, boolean shouldDtlsReconnect,
                                     boolean serverActiveBackup) {
            // Delivered as a register ack. Only REGISTERING, AUTHENTICATING, KEY_AGREEMENT,
            // REGISTERING_S and DEREGISTER act on it.
            currentState.onRegisterAck(seq, flags, newUID, listRefreshRequired, code,
                                       lifetime, redundancyType_, shouldDtlsReconnect, serverActiveBackup);
        }

        @Override
        public void onChallenge(int seq, int flags, byte[] challenge) {
            currentState.onChallenge(seq, flags, challenge);
        }

        @Override
        public void onAuthChallenge(int seq, int flags, byte[] serverChallenge) {
            currentState.onAuthChallenge(seq, flags, serverChallenge);
        }

        @Override
        public void onKeyAgreement(int seq, int flags, byte[] handsetPublicKey, byte[] keyR, byte[] keyS) {
            currentState.onKeyAgreement(seq, flags, handsetPublicKey, keyR, keyS);
        }

        @Override
        public void onChallengeResponse(byte[] serverResponse_l, byte[] serverResponse_r) {
            // Goes straight to verification, not through currentState.
            checkChallengeResponse(serverResponse_l, serverResponse_r);
        }

        @Override
        public void onProtocolVersion(int protocolVersion) {
            listener.onProtocolVersion(protocolVersion);
        }

        @Override
        public void onSubProtocol(int protocol, int version) {
            listener.onSubProtocol(protocol, version);
        }

        @Override
        public void onKeyAgreementSent() {
            // From here on, both connections sign, and the trust checks in sendRegister and
            // onRegisterAck apply. reset clears only keyExchanged.
            keyExchanged = true;
            primarySocketA.setSigning(true);
            primarySocketB.setSigning(true);
        }
    }

    /**
     * Runs a retry from the queue. The pending timer is cancelled first so the retry does not also
     * run when it expires.
     */
    final class AutoRetryEvent extends EventQueue.Event {
        
        @Override
        public void process() {
            util.cancelTimer(autoRetryTimer);
            currentState.onAutoRetryTimer();
        }
    }

    /**
     * Runs a re-register now from the queue, cancelling the lifetime timer so it does not fire
     * again.
     */
    final class ForceReRegisterEvent extends EventQueue.Event {
        
        @Override
        public void process() {
            util.cancelTimer(reRegTimer);
            currentState.onReRegTimer();
        }
    }

    /*package*/ final class SocketListener implements SignalingConnection.Listener {

        SocketListener(SignalingConnection socket) {
            this.socket = socket;
        }

        /**
         * The connection this listener was created for. It never changes and is compared against
         * the current role pointers.
         */
        private SignalingConnection socket;

        @Override
        public void onStateChanged(SignalingConnection.ConnectionState state, boolean suspending) {
            // A normal connect goes to currentState. A connect while suspending only marks
            // network-ready, and only for the connection in the primary role.
            if (state == SignalingConnection.ConnectionState.CONNECTED) {
                if (!suspending) {
                    currentState.onSocketConnected(socket);
                } else if ((socket == primarySocketA && primarySocket == primarySocketA)
                           || (socket == primarySocketB && primarySocket == primarySocketB)) {
                    networkReadyPending = true;
                }
            } else if (state == SignalingConnection.ConnectionState.DISCONNECTED) {
                // A normal disconnect goes to currentState. A disconnect while suspending on the
                // primary role tells the listener the connection is down. Other suspended
                // disconnects are ignored.
                if (!suspending) {
                    currentState.onSocketDisconnected(socket);
                } else if ((socket == primarySocketA && primarySocket == primarySocketA)
                           || (socket == primarySocketB && primarySocket == primarySocketB)) {
                    listener.onConnectionDown();
                }
            }
        }

        @Override
        public void onPacket(Packet p) {
            // Each packet is decoded by the codec with its source connection, and replies come
            // back through ConnectionListener.
            connectionManager.handleMessage(p, socket);
        }

        @Override
        public void onConnected() {
            // Only the primary role is handled here. A connect on the secondary role is ignored.
            if (socket != primarySocket) {
                Debug.debug0(8, "RP: sendRegisterReq on secondary. ignore");
                return;
            }

            final RpState state = currentState.getState();
            // Outside the handshake states, a connect is treated as a re-register request on the
            // current state.
            if (state != RpState.REGISTERING
                && state != RpState.AUTHENTICATING
                && state != RpState.KEY_AGREEMENT) {
                currentState.onReRegTimer();
                return;
            }

            // Message type of the request expected to be queued on the socket
            int messageType = 1;
            // Picks the message type that should already be queued for the current step, depending
            // on the state and the codec protocol version. If it is missing, the listener is asked
            // to start over through onReady. Otherwise the connection is marked registered with
            // expiry -1.
            if (state == RpState.REGISTERING) {
                messageType = 53;
            } else if (state == RpState.KEY_AGREEMENT) {
                messageType = 54;
            } else if (connectionManager.getProtocolVersion() >= 12) {
                messageType = 58;
            }

            if (!socket.hasQueued(messageType)) {
                Debug.debug2(2, "RP: Bad state ", state, " in sendRegsiterReq. Reset.");
                listener.onReady();
            } else {
                socket.setRegistered(true, -1);
            }
        }
    }

    /**
     * Unlike AutoRetryEvent, expiry calls the state directly.
     */
    final class AutoRetryTimer extends Util.Timer {
        AutoRetryTimer() {
            name = "AutoRetryTimer";
        }

        @Override
        public void expired() {
            currentState.onAutoRetryTimer();
        }
    }

    /**
     * Only notifies the listener. It is not rescheduled here.
     */
    final class LocationUpdateTimer extends Util.Timer {
        LocationUpdateTimer() {
            name = "RpLocUpTimer";
        }

        @Override
        public void expired() {
            listener.onLocationUpdate();
        }
    }

    /**
     * Expiry calls currentState.onReRegTimer, which re-registers in IDLE, DEGRADED and
     * SECONDARY_ONLY and defers in the secondary states.
     */
    final class ReRegTimer extends Util.Timer {
        ReRegTimer() {
            name = "ReRegTimer";
        }

        @Override
        public void expired() {
            currentState.onReRegTimer();
        }
    }

    /**
     * Expiry calls currentState.onResponseTimer. The handshake states drop the primary,
     * REGISTERING_S drops the secondary, and DEREGISTER stops.
     */
    final class ResponseTimer extends Util.Timer {
        ResponseTimer() {
            name = "RpResponseTimer";
        }

        @Override
        public void expired() {
            currentState.onResponseTimer();
        }
    }

    /**
     * Default behavior for each event. start and onDeregistered return false, onReady defers,
     * onRegistered stops, packet callbacks are ignored, and socket and timer events are only
     * logged. Subclasses override just the events that matter in their state.
     */
    abstract class State {
        public abstract RpState getState();

        public boolean start(Configuration newConfig, PlatformInfo newPlatformInfo,
                             ServiceStates newServiceStates) {
            return false;
        }

        public boolean onDeregistered() { return false; }

        /**
         * Defers the service state change until the next entry into IDLE or DEGRADED.
         */
        public boolean onReady() {
            serviceStateChangePending = true;
            return true;
        }

        /**
         * With no registration to undo, a deregister request just stops.
         */
        public boolean onRegistered() {
            onStateChanged(RpState.STOPPED);
            return true;
        }

        public void onRegisterAck(int seq, int flags, int newUID, boolean listRefreshRequired,
                                  int code, int lifetime, int redundancyType_,
                                  boolean shouldDtlsReconnect, boolean serverActiveBackup) { }
        public void onChallenge(int seq, int flags, byte[] challenge) { }
        public void onAuthChallenge(int seq, int flags, byte[] serverChallenge) { }
        public void onKeyAgreement(int seq, int flags, byte[] handsetPublicKey, byte[] keyR, byte[] keyS) { }

        public void onSocketConnected(SignalingConnection socket) {
            Debug.debug2(2, "RP: Unexpected ", getState(), ".connected");
        }
        public void onSocketDisconnected(SignalingConnection socket) {
            Debug.debug2(2, "RP: Unexpected ", getState(), ".disconnected");
        }
        public void onResponseTimer() {
            Debug.debug2(2, "RP: Unexpected ", getState(), ".responseTimerExpired");
        }
        public void onReRegTimer() {
            Debug.debug2(2, "RP: Unexpected ", getState(), ".reRegTimerExpired");
        }
        public void onAutoRetryTimer() {
            Debug.debug2(2, "RP: Unexpected ", getState(), ".autoRetryTimerExpired");
        }
    }

    final class StoppedState extends State {
        @Override
        public RpState getState() { return RpState.STOPPED; }

        @Override
        public boolean start(Configuration newConfig, PlatformInfo newPlatformInfo,
                             ServiceStates newServiceStates) {
            Debug.debug0(8, "RP: start");
            // Any null argument rejects the start and leaves everything unchanged.
            if (newConfig == null || newPlatformInfo == null || newServiceStates == null) {
                return false;
            }
            configuration = newConfig;
            platformInfo = newPlatformInfo;
            serviceStates = newServiceStates;
            primaryServerName = configuration.serverName;

            if (configuration.serverNameB != null && configuration.serverNameB.length() > 0) {
                secondaryServerName = configuration.serverNameB;
            } else {
                secondaryServerName = null;
            }

            Debug.debug3(8, "RP: start to primary=", primaryServerName, ", secondary=", secondaryServerName);

            // 0 marks a configured second server, and -1 marks none. Later redundancy statuses and
            // acks can change it.
            if (secondaryServerName != null) {
                redundancyType = 0;
            } else {
                redundancyType = -1;
            }
            // The UNREGISTERED entry schedules the retry timer, and the queued event makes the
            // first connect attempt right away.
            resetRetryState();
            onStateChanged(RpState.UNREGISTERED);
            eventQueue.enqueue(new AutoRetryEvent());
            return true;
        }
    }

    final class UnregisteredState extends State {
        @Override
        public RpState getState() { return RpState.UNREGISTERED; }

        @Override
        public boolean onDeregistered() {
            eventQueue.enqueue(new AutoRetryEvent());
            return true;
        }

        /**
         * Retries periodically until a connect starts. A down lower layer is checked again here,
         * and if it is still down only another retry is scheduled.
         */
        @Override
        public void onAutoRetryTimer() {
        	Debug.debug2(2, "RP: ", getState(), ".autoRetryTimerExpired");
            if (!lowerLayerUp) {
                lowerLayerUp = network.isLowerLayerUp(true);
            }
            if (lowerLayerUp) {
                // The roles point back at A and B before each fresh connect. The names are not
                // restored, so an earlier swap changes which server A contacts.
                primarySocket = primarySocketA;
                secondarySocket = primarySocketB;

                Debug.debug1(8, "RP: connect to primary=", primaryServerName);
                // A connect that cannot start falls through to schedule another retry.
                if (primarySocket.connect(primaryServerName, configuration.serverPort)) {
                    onStateChanged(RpState.CONNECTING);
                    return;
                }
            }
            startAutoRetry();
        }
    }

    final class ConnectingState extends State {
        @Override
        public RpState getState() { return RpState.CONNECTING; }

        @Override
        public boolean onDeregistered() {
            // Returns true and does nothing while the connection is being made.
            return true;
        }

        @Override
        public void onSocketConnected(SignalingConnection socket) {
            // Only the connection in the primary role can complete this state.
            if (socket != primarySocket) {
                Debug.debug0(2, "RP: Unexpected connection source in ConnectingState.connected");
                return;
            }
            socket.setSigning(keyExchanged); // keyExchanged = true if handshake done once before.

            // If the Register cannot be sent, the client falls back to the registered secondary,
            // or otherwise restarts.
            if (sendRegister(true, primarySocket)) {
                onStateChanged(RpState.REGISTERING);
            } else {
                if (secondarySocket.isRegistered()) {
                    onStateChanged(RpState.SECONDARY_ONLY);
                } else {
                    onStateChanged(RpState.UNREGISTERED);
                }
            }
        }

        @Override
        public void onSocketDisconnected(SignalingConnection socket) {
            // Disconnects of the secondary role are ignored here.
            if (socket == primarySocket) {
                if (secondarySocket.isRegistered()) {
                    onStateChanged(RpState.SECONDARY_ONLY);
                } else {
                    // Swap server names so the next attempt goes to the other server
                    if (redundancyType >= 0) {
                        // Only the names swap. The same connection is reported as primary and will
                        // connect to the other server next time.
                        Debug.debug0(4, "RP: Connecting.disconnected, swap server names");
                        String s = primaryServerName;
                        primaryServerName = secondaryServerName;
                        secondaryServerName = s;
                        listener.onPrimarySwapped(true, primarySocket);
                    }
                    onStateChanged(RpState.UNREGISTERED);
                }
            }
        }
    }

    final class RegisteringState extends State {
        @Override
        public RpState getState() { return RpState.REGISTERING; }

        @Override
        public boolean onDeregistered() {
            return true;
        }

        @Override
        public void onRegisterAck(int seq, int flags, int newUID, boolean listRefreshRequired,
                                  int code, int lifetime, int redundancyType_,
                                  boolean shouldDtlsReconnect, boolean serverActiveBackup) {
            // On an accepted primary ack, resets the retry state, then with a second server
            // re-registers or connects the secondary, or settles in IDLE without one. If both
            // secondary attempts fail, the state is DEGRADED.
            if (RegisterProc.this.onRegisterAck(primarySocket, seq, flags, newUID, listRefreshRequired, code,
                    lifetime, redundancyType_, shouldDtlsReconnect, serverActiveBackup)) {
                resetRetryState();
                // Keep secondary socket
                if (redundancyType >= 0) {
                    if (secondarySocket.isRegistered()
                        && sendRegister(true, secondarySocket)) {
                        onStateChanged(RpState.REGISTERING_S);
                    } else if (secondarySocket.connect(secondaryServerName, configuration.serverPort)) {
                        onStateChanged(RpState.CONNECTING_S);
                    } else {
                        onStateChanged(RpState.DEGRADED);
                    }
                } else {
                    onStateChanged(RpState.IDLE);
                }
            }
        }

        @Override
        public void onChallenge(int seq, int flags, byte[] challenge) {
            // Answering the first challenge moves to AUTHENTICATING. A failed answer keeps
            // REGISTERING and its response timer.
            if (sendAuthResponse(seq, flags, challenge)) {
                onStateChanged(RpState.AUTHENTICATING);
            }
        }

        @Override
        public void onAuthChallenge(int seq, int flags, byte[] serverChallenge) {
            if (sendAuthenticate(seq, flags, serverChallenge)) {
                onStateChanged(RpState.AUTHENTICATING);
            }
        }

        @Override
        public void onKeyAgreement(int seq, int flags, byte[] handsetPublicKey, byte[] keyR, byte[] keyS) {
            if (sendKeyAgreement(seq, flags, handsetPublicKey, keyR, keyS)) {
                onStateChanged(RpState.KEY_AGREEMENT);
            }
        }

        @Override
        public void onSocketDisconnected(SignalingConnection socket) {
            if (socket == primarySocket) {
                if (secondarySocket.isRegistered()) {
                    // With the secondary registered, the client stays on it only while fewer than
                    // 20 retries have been counted. Otherwise it starts over.
                    if (AUTO_RETRY_COUNT_MAX > retryCount) {
                        onStateChanged(RpState.SECONDARY_ONLY);
                    } else {
                        Debug.debug0(2, "RP: primary socket disconnect while secondary registered. Starting over");
                        onStateChanged(RpState.UNREGISTERED);
                    }
                } else {
                    // Swap server names so the next attempt goes to the other server
                    if (redundancyType >= 0) {
                        Debug.debug0(4, "RP: Registering.disconnected, swap server names");
                        String s = primaryServerName;
                        primaryServerName = secondaryServerName;
                        secondaryServerName = s;
                        listener.onPrimarySwapped(true, primarySocket);
                    }
                    onStateChanged(RpState.UNREGISTERED);
                }
            }
        }

        @Override
        public void onResponseTimer() {
            // A missing reply is handled like a primary disconnect after dropping the connection.
            primarySocket.disconnect();
            onSocketDisconnected(primarySocket);
        }
    }

    /**
     * Handles acks like REGISTERING. Repeated challenges are answered without leaving the state,
     * and only a sent key agreement moves on.
     */
    final class AuthenticatingState extends State {
        @Override
        public RpState getState() { return RpState.AUTHENTICATING; }

        @Override
        public boolean onDeregistered() {
            return true;
        }

        @Override
        public void onRegisterAck(int seq, int flags, int newUID, boolean listRefreshRequired,
                                  int code, int lifetime, int redundancyType_,
                                  boolean shouldDtlsReconnect, boolean serverActiveBackup) {
            if (RegisterProc.this.onRegisterAck(primarySocket, seq, flags, newUID, listRefreshRequired, code,
                    lifetime, redundancyType_, shouldDtlsReconnect, serverActiveBackup)) {
                resetRetryState();
                // Keep secondary socket
                if (redundancyType >= 0) {
                    if (secondarySocket.isRegistered()
                        && sendRegister(true, secondarySocket)) {
                        onStateChanged(RpState.REGISTERING_S);
                    } else if (secondarySocket.connect(secondaryServerName, configuration.serverPort)) {
                        onStateChanged(RpState.CONNECTING_S);
                    } else {
                        onStateChanged(RpState.DEGRADED);
                    }
                } else {
                    onStateChanged(RpState.IDLE);
                }
            }
        }

        @Override
        public void onChallenge(int seq, int flags, byte[] challenge) {
            sendAuthResponse(seq, flags, challenge);
        }

        @Override
        public void onAuthChallenge(int seq, int flags, byte[] serverChallenge) {
            sendAuthenticate(seq, flags, serverChallenge);
        }

        @Override
        public void onKeyAgreement(int seq, int flags, byte[] handsetPublicKey, byte[] keyR, byte[] keyS) {
            if (sendKeyAgreement(seq, flags, handsetPublicKey, keyR, keyS)) {
                onStateChanged(RpState.KEY_AGREEMENT);
            }
        }

        @Override
        public void onSocketDisconnected(SignalingConnection socket) {
            if (socket == primarySocket) {
                if (secondarySocket.isRegistered()) {
                    onStateChanged(RpState.SECONDARY_ONLY);
                } else {
                    // Swap server names so the next attempt goes to the other server
                    if (redundancyType >= 0) {
                        Debug.debug0(4, "RP: Authenticating.disconnected, swap server names");
                        String s = primaryServerName;
                        primaryServerName = secondaryServerName;
                        secondaryServerName = s;
                        listener.onPrimarySwapped(true, primarySocket);
                    }
                    onStateChanged(RpState.UNREGISTERED);
                }
            }
        }

        @Override
        public void onResponseTimer() {
            primarySocket.disconnect();
            onSocketDisconnected(primarySocket);
        }
    }

    /**
     * Handles acks like REGISTERING, but a further key agreement that cannot be sent here restarts
     * with KEY_AGREEMENT_FAILED.
     */
    final class KeyAgreementState extends State {
        @Override
        public RpState getState() { return RpState.KEY_AGREEMENT; }

        @Override
        public boolean onDeregistered() {
            return true;
        }

        @Override
        public void onRegisterAck(int seq, int flags, int newUID, boolean listRefreshRequired,
                                  int code, int lifetime, int redundancyType_,
                                  boolean shouldDtlsReconnect, boolean serverActiveBackup) {
            if (RegisterProc.this.onRegisterAck(primarySocket, seq, flags, newUID, listRefreshRequired, code,
                    lifetime, redundancyType_, shouldDtlsReconnect, serverActiveBackup)) {
                resetRetryState();
                // Keep secondary socket
                if (redundancyType >= 0) {
                    if (secondarySocket.isRegistered()
                        && sendRegister(true, secondarySocket)) {
                        onStateChanged(RpState.REGISTERING_S);
                    } else if (secondarySocket.connect(secondaryServerName, configuration.serverPort)) {
                        onStateChanged(RpState.CONNECTING_S);
                    } else {
                        onStateChanged(RpState.DEGRADED);
                    }
                } else {
                    onStateChanged(RpState.IDLE);
                }
            }
        }

        @Override
        public void onKeyAgreement(int seq, int flags, byte[] handsetPublicKey, byte[] keyR, byte[] keyS) {
            if (!sendKeyAgreement(seq, flags, handsetPublicKey, keyR, keyS)) {
                onStateChanged(RpState.UNREGISTERED);
                listener.onError(Listener.ErrorCode.KEY_AGREEMENT_FAILED, null);
            }
        }
        
        @Override
        public void onSocketDisconnected(SignalingConnection socket) {
            if (socket == primarySocket) {
                if (secondarySocket.isRegistered()) {
                    onStateChanged(RpState.SECONDARY_ONLY);
                } else {
                    // Swap server names so the next attempt goes to the other server
                    if (redundancyType >= 0) {
                        Debug.debug0(4, "RP: KeyAgreement.disconnected, swap server names");
                        String s = primaryServerName;
                        primaryServerName = secondaryServerName;
                        secondaryServerName = s;
                        listener.onPrimarySwapped(true, primarySocket);
                    }
                    onStateChanged(RpState.UNREGISTERED);
                }
            }
        }

        @Override
        public void onResponseTimer() {
            primarySocket.disconnect();
            onSocketDisconnected(primarySocket);
        }
    }

    /**
     * Primary is registered and the secondary role is connecting. Re-register requests are
     * deferred until a stable state.
     */
    final class ConnectingSecondaryState extends State {
        @Override
        public RpState getState() { return RpState.CONNECTING_S; }

        @Override
        public boolean onRegistered() {
            // Deregistering drops the secondary, then sends Register with enable false on the
            // primary.
            secondarySocket.disconnect();
            if (sendRegister(false, primarySocket)) {
                onStateChanged(RpState.DEREGISTER);
                return true;
            } else {
                onStateChanged(RpState.STOPPED);
                return false;
            }
        }

        @Override
        public boolean onDeregistered() {
            reReqRequired = true;
            return true;
        }

        @Override
        public void onSocketConnected(SignalingConnection socket) {
            if (socket != secondarySocket) {
                Debug.debug0(2, "RP: Unexpected connection source in ConnectingSecondaryState.connected");
                return;
            }
            // Signing follows whether a key exchange has happened.
            socket.setSigning(keyExchanged);

            if (sendRegister(true, secondarySocket)) {
                onStateChanged(RpState.REGISTERING_S);
            } else {
                onStateChanged(RpState.DEGRADED);
            }
        }

        @Override
        public void onSocketDisconnected(SignalingConnection socket) {
            // Losing the secondary falls back to DEGRADED if the primary is still registered.
            // Losing the primary restarts everything.
            if (socket == secondarySocket) {
                if (primarySocket.isRegistered()) {
                    onStateChanged(RpState.DEGRADED);
                } else {
                    onStateChanged(RpState.UNREGISTERED);
                }
            } else {
                onStateChanged(RpState.UNREGISTERED);
            }
        }

        /**
         * Deferred. onStateChanged runs it on the next IDLE, DEGRADED or SECONDARY_ONLY entry.
         */
        @Override
        public void onReRegTimer() {
            Debug.debug2(2, "RP: ", getState(), ".reRegTimerExpired");
            reReqRequired = true;
        }
    }

    final class RegisteringSecondaryState extends State {
        @Override
        public RpState getState() { return RpState.REGISTERING_S; }

        @Override
        public boolean onRegistered() {
            secondarySocket.disconnect();

            if (sendRegister(false, primarySocket)) {
                onStateChanged(RpState.DEREGISTER);
                return true;
            } else {
                onStateChanged(RpState.STOPPED);
                return false;
            }
        }

        @Override
        public boolean onDeregistered() {
            reReqRequired = true;
            return true;
        }

        @Override
        public void onRegisterAck(int seq, int flags, int newUID, boolean listRefreshRequired,
                                  int code, int lifetime, int redundancyType_,
                                  boolean shouldDtlsReconnect, boolean serverActiveBackup) {
            // The ack is checked against the secondary connection. The client ends in IDLE if the
            // primary is registered, or otherwise in SECONDARY_ONLY.
            if (RegisterProc.this.onRegisterAck(secondarySocket, seq, flags, newUID, listRefreshRequired, code,
                    lifetime, redundancyType_, shouldDtlsReconnect, serverActiveBackup)) {
                if (primarySocket.isRegistered()) {
                    onStateChanged(RpState.IDLE);
                } else {
                    onStateChanged(RpState.SECONDARY_ONLY);
                }
            }
        }

        @Override
        public void onSocketDisconnected(SignalingConnection socket) {
            if (socket == secondarySocket) {
                if (primarySocket.isRegistered()) {
                    onStateChanged(RpState.DEGRADED);
                } else {
                    onStateChanged(RpState.UNREGISTERED);
                }
            } else {
                onStateChanged(RpState.UNREGISTERED);
            }
        }

        /**
         * A missing secondary reply drops the secondary but keeps the primary, in DEGRADED.
         */
        @Override
        public void onResponseTimer() {
            secondarySocket.disconnect();
            onStateChanged(RpState.DEGRADED);
        }

        @Override
        public void onReRegTimer() {
            Debug.debug2(2, "RP: ", getState(), ".reRegTimerExpired");
            reReqRequired = true;
        }
    }

    final class IdleState extends State {
        @Override
        public RpState getState() { return RpState.IDLE; }

        /**
         * Re-registers through the queue rather than inside the caller.
         */
        @Override
        public boolean onDeregistered() {
            Debug.debug0(8, "RP: forceReRegister");
            eventQueue.enqueue(new ForceReRegisterEvent());
            return true;
        }

        /**
         * Sends the Register for a service state change and asks for a list refresh on the next
         * accepted ack. If the send fails, redundancy type 1 swaps sockets and tries the new
         * primary, type 0 moves to SECONDARY_ONLY and re-registers there, and no redundancy
         * restarts.
         */
        @Override
        public boolean onReady() {
            listRefreshPending = true;
            if (sendRegister(true, primarySocket)) {
                onStateChanged(RpState.REGISTERING);
                return true;
            } else {
                if (redundancyType == 1) {
                    // primarySocket refused to register, swap sockets
                    Debug.debug0(4, "RP: updateServiceStates, swap sockets");
                    SignalingConnection s = primarySocket;
                    primarySocket = secondarySocket;
                    secondarySocket = s;
                    secondarySocket.disconnect();
                    listener.onPrimarySwapped(true, primarySocket);
                    if (primarySocket.isRegistered()
                        && sendRegister(true, primarySocket)) {
                        onStateChanged(RpState.REGISTERING);
                    } else {
                        onStateChanged(RpState.UNREGISTERED);
                    }
                    return true;
                } else if (redundancyType == 0) {
                    onStateChanged(RpState.SECONDARY_ONLY);
                    // currentState is now secondaryOnlyState, so this sends a Register on the
                    // secondary.
                    currentState.onReRegTimer();
                    return true;
                } else {
                    onStateChanged(RpState.UNREGISTERED);
                    return false;
                }
            }
        }

        @Override
        public boolean onRegistered() {
            if (sendRegister(false, primarySocket)) {
                onStateChanged(RpState.DEREGISTER);
                return true;
            } else {
                onStateChanged(RpState.STOPPED);
                return false;
            }
        }

        @Override
        public void onSocketDisconnected(SignalingConnection socket) {
            // Redundancy type 1 swaps sockets and continues DEGRADED, where auto retry reconnects
            // the old primary as secondary. Type 0 keeps the secondary and re-registers on it.
            // Without redundancy, or on losing the secondary, the client restarts or degrades.
            if (redundancyType >= 0) {
                if (socket == primarySocket) {
                    if (redundancyType == 1) {
                        Debug.debug0(4, "RP: primary disconnected, swap sockets");
                        SignalingConnection s = primarySocket;
                        primarySocket = secondarySocket;
                        secondarySocket = s;
                        listener.onPrimarySwapped(true, primarySocket);
                        onStateChanged(RpState.DEGRADED);
                    } else {
                        // Keep secondary online and continue serving
                        Debug.debug0(4, "RP: primary disconnected, check-in with secondary");
                        onStateChanged(RpState.SECONDARY_ONLY);
                        currentState.onReRegTimer();
                    }
                } else {
                    Debug.debug0(4, "RP: secondary disconnected");
                    onStateChanged(RpState.DEGRADED);
                }
            } else {
                onStateChanged(RpState.UNREGISTERED);
            }
        }

        @Override
        public void onReRegTimer() {
        	Debug.debug2(2, "RP: ", getState(), ".reRegTimerExpired");
            // Lifetime renewal. Its fallbacks match onReady.
            if (sendRegister(true, primarySocket)) {
                onStateChanged(RpState.REGISTERING);
            } else {
                if (redundancyType == 1) {
                    // primarySocket refused to register, swap sockets
                    Debug.debug0(4, "RP: reRegTimerExpired, register failed, swap sockets");
                    SignalingConnection s = primarySocket;
                    primarySocket = secondarySocket;
                    secondarySocket = s;
                    secondarySocket.disconnect();
                    listener.onPrimarySwapped(true, primarySocket);
                    if (primarySocket.isRegistered()
                        && sendRegister(true, primarySocket)) {
                        onStateChanged(RpState.REGISTERING);
                    } else {
                        onStateChanged(RpState.UNREGISTERED);
                    }
                } else if (redundancyType == 0) {
                    onStateChanged(RpState.SECONDARY_ONLY);
                    currentState.onReRegTimer();
                } else {
                    onStateChanged(RpState.UNREGISTERED);
                }
            }
        }
    }

    /**
     * Primary registered without a working secondary. Auto retry tries to reconnect the secondary
     * until ten minutes have passed since since.
     */
    final class DegradedState extends State {
        /**
         * Counts retries while DEGRADED. reset and IDLE entry clear it.
         */
        int attempts = 0;
        /**
         * Time of the first DEGRADED entry since fresh was last set.
         */
        long since = 0;
        /**
         * Set by reset and by the AUTHENTICATING, KEY_AGREEMENT and IDLE entries, so that the next
         * DEGRADED entry records a new since.
         */
        boolean fresh = true;

        @Override
        public RpState getState() { return RpState.DEGRADED; }

        @Override
        public boolean onDeregistered() {
            // Check-in with primary
            Debug.debug0(8, "RP: forceReRegister");
            eventQueue.enqueue(new ForceReRegisterEvent());
            return true;
        }

        @Override
        public boolean onReady() {
            // If the Register cannot be sent, the client restarts at once, with no redundancy
            // fallback.
            listRefreshPending = true;
            if (sendRegister(true, primarySocket)) {
                onStateChanged(RpState.REGISTERING);
                return true;
            } else {
                onStateChanged(RpState.UNREGISTERED);
                return false;
            }
        }

        @Override
        public boolean onRegistered() {
            if (sendRegister(false, primarySocket)) {
                onStateChanged(RpState.DEREGISTER);
                return true;
            } else {
                onStateChanged(RpState.STOPPED);
                return false;
            }
        }

        @Override
        public void onSocketDisconnected(SignalingConnection socket) {
            // Only losing the primary matters here, since the secondary is already missing.
            if (socket == primarySocket) {
                onStateChanged(RpState.UNREGISTERED);
            }
        }

        @Override
        public void onReRegTimer() {
            Debug.debug2(2, "RP: ", getState(), ".reRegTimerExpired");
            if (sendRegister(true, primarySocket)) {
                onStateChanged(RpState.REGISTERING);
            } else {
                onStateChanged(RpState.UNREGISTERED);
            }
        }

        /**
         * After ten minutes in DEGRADED nothing is scheduled, and the state stays until another
         * event such as a re-register or disconnect.
         */
        @Override
        public void onAutoRetryTimer() {
        	Debug.debug2(2, "RP: ", getState(), ".autoRetryTimerExpired");

             long timeInDegraded = util.getTimeMs() - since;
             if (timeInDegraded < DEGRADED_STATE_AUTO_RETRY_TIMEOUT) {
                if (secondarySocket.connect(secondaryServerName, configuration.serverPort)) {
                    onStateChanged(RpState.CONNECTING_S);
                } else {
                    startAutoRetry();
                }
            } else {
                Debug.debug0(2, "RP: Not doing auto retry connect in degraded state because " +
                        "ten minutes has elapsed");
            }
        }
    }
    
    /**
     * Only the secondary is registered. Auto retry reconnects the primary role, and re-register
     * requests renew the secondary.
     */
    final class SecondaryOnlyState extends State {
        @Override
        public RpState getState() { return RpState.SECONDARY_ONLY; }

        @Override
        public boolean onDeregistered() {
            // Check-in with primary
            Debug.debug0(8, "RP: forceReRegister");
            // Queues an auto retry, which reconnects the primary.
            eventQueue.enqueue(new AutoRetryEvent());
            return true;
        }

        @Override
        public void onSocketDisconnected(SignalingConnection socket) {
            // Losing the secondary leaves no registration, so the client restarts.
            if (socket == secondarySocket) {
                onStateChanged(RpState.UNREGISTERED);
            }
        }

        @Override
        public void onAutoRetryTimer() {
            // Onward to primary server...
            Debug.debug2(2, "RP: ", getState(), ".autoRetryTimerExpired");
            // The roles are not reset here. The current primary role connects to
            // primaryServerName.
            if (primarySocket.connect(primaryServerName, configuration.serverPort)) {
                onStateChanged(RpState.CONNECTING);
            } else {
                startAutoRetry();
            }
        }

        @Override
        public void onReRegTimer() {
            // Re-register to secondary before going to primary
            Debug.debug2(2, "RP: ", getState(), ".reRegTimerExpired");
            if (sendRegister(true, secondarySocket)) {
                onStateChanged(RpState.REGISTERING_S);
            } else {
                onStateChanged(RpState.UNREGISTERED);
            }
        }
    }

    /**
     * Waits for the deregistration reply. Any ack, disconnect or response timeout ends in STOPPED,
     * whatever the ack code.
     */
    final class DeregisterState extends State {
        @Override
        public RpState getState() { return RpState.DEREGISTER; }

        @Override
        public boolean onRegistered() {
            return true;
        }

        @Override
        public boolean onDeregistered() {
            return true;
        }

        @Override
        public void onRegisterAck(int seq, int flags, int newUID, boolean listRefreshRequired,
                                  int code, int lifetime, int redundancyType_,
                                  boolean shouldDtlsReconnect, boolean serverActiveBackup) {
            onStateChanged(RpState.STOPPED);
        }

        @Override
        public void onChallenge(int seq, int flags, byte[] challenge) {
            // A challenge during deregistration is still answered so the server can finish.
            sendAuthResponse(seq, flags, challenge);
        }

        @Override
        public void onSocketDisconnected(SignalingConnection socket) {
            onStateChanged(RpState.STOPPED);
        }

        @Override
        public void onResponseTimer() {
            // Give up when deregister fails
            onStateChanged(RpState.STOPPED);
        }
    }

    /**
     * Twelve states. The _S values are the secondary's connect and register steps.
     */
    public enum RpState {
        STOPPED,
        UNREGISTERED,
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

        /**
         * Returns a new copy of the values array on each call.
         */
        public static RpState[] copyValues() { return values().clone(); }
    }
}
