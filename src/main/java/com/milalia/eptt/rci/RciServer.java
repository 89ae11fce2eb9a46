package com.milalia.eptt.rci;

import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Util;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Notification;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Handles JSON-RPC messages between the core and its remote clients.
 * <p>
 * Extended by {@link TcpRciServer} for communication over a TCP port.
 *
 */
public abstract class RciServer {

    /**
     * The interface version sent in the version notification.
     */
    private static final int VERSION = 5;

    /*
     * Ping idle/response timer values
     */
    private static final int IDLE_TIMEOUT     = 45_000;
    private static final int RESPONSE_TIMEOUT = 15_000;

    private final ServiceNotifier coreObserver;
    private final CallNotifier cmObserver = new CallNotifier(this);
    private final CallSessionNotifier callObserver[] = new CallSessionNotifier[8];
    private final ListManagementNotifier lmObserver = new ListManagementNotifier(this);
    private final LocationObserver locmObserver = new LocationObserver(this);
    private final MessageNotifier tmmObserver = new MessageNotifier(this);
    private final PlaybackNotifier chObserver = new PlaybackNotifier(this);

    /**
     * Receiver of ping requests and disconnect indications.
     */
    protected final RciListener observer;

    protected final Util util;

    public final int port;

    public final RpcServer rcp;

    protected volatile boolean running = false;

    public RciServer(final int port, final RpcServer rcp) {
        this(null, port, rcp, null);
    }

    public RciServer(final Util util, final int port, final RpcServer rcp, final RciListener observer) {

        this.util = util;
        this.port = port;
        this.rcp = rcp;
        this.observer = observer;

        this.rcp.setLink(this);

        this.coreObserver = new ServiceNotifier(this);

        // build each call session object
        for (int i = 0; i < callObserver.length; ++i) {
            callObserver[i] = new CallSessionNotifier(this, i);
        }

    }

    public ServiceNotifier getCoreObserver() {
        return coreObserver;
    }

    /**
     * Set the application controller tied to this RCI instance
     * @param clientControl to use, UI-dependent
     */
    public void registerApplicationManager(final ClientControl clientControl) {
        rcp.setAppController(clientControl);
    }

    public void registerConfigurationManager(final AudioController audioController) {
        rcp.setAudioController(audioController);
        coreObserver.setSettings(audioController);
    }

    public void registerCoreMain(final CoreService coreService) {
        rcp.setSessionController(coreService);
    }

    public void registerCallManager(final CallManager2 callManager) {
        rcp.setCallController(callManager);
    }

    public void registerListManager(final ListManager2 listManager) {
        rcp.setContactController(listManager);
    }

    public void registerLocationManager(final LocationManager2 locationManager2) {
        rcp.setLocationController(locationManager2);
    }

    public void registerThreadedMessageManager(final ThreadedMessageManager tmm) {
        rcp.setMessageController(tmm);
    }

    public void registerCallHistory(final CallHistory ch) {
        rcp.setCallHistoryController(ch);
    }

    public CallNotifier getCallManagerObserver() {
        return cmObserver;
    }

    public CallSessionNotifier getCallObserver(final int csIndex) {
        return callObserver[csIndex];
    }

    public ListManagementNotifier getListManagerObserver() {
        return lmObserver;
    }

    public LocationObserver getLocationManagerObserver() {
        return locmObserver;
    }

    public MessageNotifier getThreadedMessageManagerObserver() {
        return tmmObserver;
    }

    public PlaybackNotifier getCallHistoryObserver() {
        return chObserver;
    }

    /**
     * Send notification about audio error.
     * @param error sent as the "index" parameter.
     * @param extra Information about the error, sent as the "error" parameter.
     */
    public void sendAudioError(final int error, final String extra) {
        try {
            Map params = new HashMap();
            params.put("error", extra);
            params.put("index", error);
            JSONRPC2Notification rpcNotification = new JSONRPC2Notification("audioError", params);
            send(rpcNotification.toString());
        } catch (Exception ex) {
            // no-op
        }
    }

    /**
     * Notifies the call start, then the call's state and current floor state,
     * after a delay of 50ms.
     */
    void doCallStart(final ActiveCall call) {

        final TimerTask delayTask = new TimerTask()
        {
            public final void run() {
                cmObserver.notifyCallStart(call);
                int csIndex = call.getIndex();
                int st = call.getState();
                if (st != 0) {
                    callObserver[csIndex].notifyStateChange(st);
                }
                int fs = call.getFloorState();
                Participant p = call.getCurrentTalker();
                final String name = call.getCurrentTalkerName();
                final String radioId = call.getCurrentTalkerRadioId();
                if (fs == 3) {
                    callObserver[csIndex].notifyFloorTaken(p, false, name, radioId);
                }
                else if (fs == 2) {
                    callObserver[csIndex].notifyFloorGrant((p != null) ? p.index : -1);
                }

            }
        };

        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public final void run() {
                try {
                    delayTask.run();
                } finally {
                    timer.cancel();
                }
            }
        }, 50);

    }

    protected void startIdleTimer() {
        if (util != null) {
            util.scheduleTimer(idleTimer, IDLE_TIMEOUT);
        }
    }

    // Keepalive

    public void sendPingReq() {
        try {
            send(new JSONRPC2Notification("pingReq").toString());
        } catch (Exception ex) {
            // no-op
        }
    }

    public void ping() {
        Debug.debug0(8, "RCS: Got ping. Cancel response timer");
        if(util != null) {
            util.cancelTimer(responseTimer);
            startIdleTimer();
        }
    }

    /**
     * Send crash notification to client.
     * @param exiting      whether the application is exiting.
     * @param errorMessage Message describing type of error.
     */
    public void crash(final boolean exiting, final String errorMessage) {
        try {
            Map params = new HashMap();
            params.put("exiting", exiting);
            params.put("message", errorMessage);
            JSONRPC2Notification rpcNotification = new JSONRPC2Notification("crash", params);
            send(rpcNotification.toString());
        } catch (Exception ex) {
            // no-op
        }
    }

    /**
     * Send notification that an external button was pressed.
     * @param button name of the button.
     */
    public void sendExternalButtonPressed(final String button) {
        try {
            Map params = new HashMap();
            params.put("button", button);
            JSONRPC2Notification rpcNotification = new JSONRPC2Notification("externalButtonPressed", params);
            send(rpcNotification.toString());
        } catch (Exception ex) {
            // no-op
        }
    }

    /**
     * Start sending/receiving/processing.
     */
    public abstract void start();

    /**
     * Stop this process.
     */
    public abstract void stop();

    /**
     * Sends a JSON string to the connected clients.
     *
     * @param jsonString
     *            to send
     */
    public abstract void send(String jsonString);

    public String versionIndMsg() {
        Map params = new HashMap();
        params.put("version", VERSION);
        JSONRPC2Notification rpcNotification = new JSONRPC2Notification("version", params);
        return rpcNotification.toString() + "\n";

    }

    /**
     * Idle timer is for sending pingReq when interface does not recv
     * a message for 45 seconds.
     */
    private final Util.Timer idleTimer = new Util.Timer() {
        public void expired() {
            Debug.debug0(8, "RCS: idle timer expired. Send pingReq");
            if(util != null) {
                util.scheduleTimer(responseTimer, RESPONSE_TIMEOUT);
            }
            if(observer != null) {
                observer.pingReq();
            }
        }
    };

    private final Util.Timer responseTimer = new Util.Timer() {
        public void expired() {
            Debug.debug0(8, "RCS: response timer expired. Time to exit.");
            if(observer != null) {
                observer.disconnectInd();
            }
        }
    };

    public interface RciListener {

        public void pingReq();

        public void disconnectInd();
    }
}
