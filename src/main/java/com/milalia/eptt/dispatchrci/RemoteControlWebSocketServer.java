package com.milalia.eptt.dispatchrci;

import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.dispatchcommon.RealUtil;
import com.milalia.eptt.rci.RciServer;
import com.milalia.eptt.rci.RpcServer;

import java.net.InetSocketAddress;

import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

/**
 * Handles messages over a WebSocket port: one JSON-RPC message per text frame. A client gets the
 * version notification when it connects, each response goes to the client that asked, and
 * notifications go to every connected client.
 */
public final class RemoteControlWebSocketServer extends RciServer {

    /** Receiver of server and client state changes, and of ping requests. */
    public interface Observer extends RciServer.RciListener {

        public void readyInd();

        public void startupFailureInd();

        public void connectInd();
    }

    private final Observer wsObserver;
    private boolean secure = false;
    private WebSocketServer server = null;

    public RemoteControlWebSocketServer(final RealUtil util, final int port, final RpcServer rcp, final Observer observer) {
        super(util, port, rcp, observer);
        this.wsObserver = observer;
    }

    /**
     * With secure mode the port speaks wss, using the JVM's default SSL context (its key store
     * comes from the javax.net.ssl.keyStore properties). Takes effect at the next start.
     */
    public final void setSecureMode(final boolean secure) {
        this.secure = secure;
    }

    public final void start() {
        server = new WebSocketServer(new InetSocketAddress(port)) {
            public void onStart() {
                Debug.debug1(8, "RCWSS: listening on port ", port);
                running = true;
                wsObserver.readyInd();
            }

            public void onOpen(final WebSocket conn, final ClientHandshake handshake) {
                Debug.debug0(8, "RCWSS: got new connection");
                conn.send(versionIndMsg().trim());
                wsObserver.connectInd();
            }

            public void onMessage(final WebSocket conn, final String request) {
                Debug.debug1(32, "RCWSS: Recv: ", request);
                String response = rcp.processRequest(request);
                if (response != null) {
                    conn.send(response);
                }
                startIdleTimer();
            }

            public void onClose(final WebSocket conn, final int code, final String reason, final boolean remote) {
                Debug.debug2(8, "RCWSS: connection closed: ", code, reason);
                // The client is gone once its last connection closes.
                if (running && getConnections().isEmpty()) {
                    wsObserver.disconnectInd();
                }
            }

            public void onError(final WebSocket conn, final Exception ex) {
                Debug.exception(ex);
                // An error without a connection is the server's own: the port could not be used.
                if (conn == null && !running) {
                    wsObserver.startupFailureInd();
                }
            }
        };
        server.setReuseAddr(true);
        if (secure) {
            try {
                server.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(SSLContext.getDefault()));
            } catch (Exception ex) {
                Debug.exception(ex);
                server = null;
                wsObserver.startupFailureInd();
                return;
            }
        }
        server.start();
    }

    public final void stop() {
        running = false;
        if (server != null) {
            try {
                server.stop(1000);
            } catch (InterruptedException iex) {
                // no-op
            }
            server = null;
        }
    }

    public final void send(final String s) {
        Debug.debug1(8, "RCWSS: Send: Len: ", s != null ? s.length() : -1);
        Debug.debug1(32, "RCWSS: Send: ", s);
        if (server != null && s != null) {
            server.broadcast(s);
        }
    }
}
