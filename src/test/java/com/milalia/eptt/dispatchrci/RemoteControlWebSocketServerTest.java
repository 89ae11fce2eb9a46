package com.milalia.eptt.dispatchrci;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.milalia.eptt.rci.RpcServer;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Notification;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class RemoteControlWebSocketServerTest {

    /** -wsPort: the client is greeted with the version, its ping is answered, and losing it is reported. */
    @Test
    void webSocketClientIsGreetedAnsweredAndItsLossReported() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        CountDownLatch ready = new CountDownLatch(1);
        CountDownLatch gone = new CountDownLatch(1);
        RemoteControlWebSocketServer server = new RemoteControlWebSocketServer(null, port, new RpcServer(),
                new RemoteControlWebSocketServer.Observer() {
                    public void readyInd() {
                        ready.countDown();
                    }

                    public void startupFailureInd() {
                    }

                    public void connectInd() {
                    }

                    public void disconnectInd() {
                        gone.countDown();
                    }

                    public void pingReq() {
                    }
                });
        server.setSecureMode(false);
        server.start();
        try {
            assertTrue(ready.await(5, TimeUnit.SECONDS));
            BlockingQueue<String> frames = new LinkedBlockingQueue<>();
            WebSocket ws = HttpClient.newHttpClient().newWebSocketBuilder()
                    .buildAsync(URI.create("ws://127.0.0.1:" + port), new WebSocket.Listener() {
                        public CompletionStage<?> onText(WebSocket w, CharSequence data, boolean last) {
                            frames.add(data.toString());
                            w.request(1);
                            return null;
                        }
                    }).get(5, TimeUnit.SECONDS);

            JSONRPC2Notification greeting = JSONRPC2Notification.parse(frames.poll(5, TimeUnit.SECONDS));
            assertEquals("version", greeting.getMethod());

            ws.sendText("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"ping\"}", true);
            assertEquals("pong", JSONRPC2Response.parse(frames.poll(5, TimeUnit.SECONDS)).getResult());

            ws.sendClose(WebSocket.NORMAL_CLOSURE, "bye").get(5, TimeUnit.SECONDS);
            assertTrue(gone.await(5, TimeUnit.SECONDS));
        } finally {
            server.stop();
        }
    }
}
