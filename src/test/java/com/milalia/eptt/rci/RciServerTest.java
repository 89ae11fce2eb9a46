package com.milalia.eptt.rci;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.milalia.eptt.core.common.ListManagementResponse;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.NamedLocationInfo;
import com.milalia.eptt.core.platform.Util;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Notification;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RciServerTest {

    /** Over TCP with no core: version greeting, ping, an unknown method, a core-less query and a UTF-8 notification. */
    @Test
    void tcpClientIsGreetedAnsweredAndNotified() throws Exception {
        int port = freePort();
        TcpRciServer server = new TcpRciServer(null, port, new RpcServer(), null);
        server.start();
        try (Socket socket = connect(port)) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);

            JSONRPC2Notification greeting = JSONRPC2Notification.parse(in.readLine());
            assertEquals("version", greeting.getMethod());
            assertEquals(5L, greeting.getNamedParams().get("version"));

            out.println("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"ping\"}");
            JSONRPC2Response pong = JSONRPC2Response.parse(in.readLine());
            assertEquals("pong", pong.getResult());
            assertEquals(1L, pong.getID());

            out.println("{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"noSuchMethod\"}");
            assertEquals(-32601, JSONRPC2Response.parse(in.readLine()).getError().getCode());

            out.println("{\"jsonrpc\":\"2.0\",\"id\":3,\"method\":\"getSessionState\"}");
            assertEquals("NEVER_STARTED", JSONRPC2Response.parse(in.readLine()).getResult());

            server.getCoreObserver().notifyError(2, "Zo\u00eb \u4e2d");
            JSONRPC2Notification error = JSONRPC2Notification.parse(in.readLine());
            assertEquals("error", error.getMethod());
            assertEquals("Zo\u00eb \u4e2d", error.getNamedParams().get("extra"));
        } finally {
            server.stop();
        }
    }

    /** A client that stops reading holds up neither the notifications nor the other clients. */
    @Test
    void aClientThatStopsReadingStallsNoOther() throws Exception {
        int port = freePort();
        TcpRciServer server = new TcpRciServer(null, port, new RpcServer(), null);
        server.start();
        try (Socket stalled = connect(port); Socket socket = connect(port)) {
            socket.setSoTimeout(10_000);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            assertEquals("version", JSONRPC2Notification.parse(in.readLine()).getMethod());
            String text = "x".repeat(65_536);
            Thread notifier = new Thread(() -> {
                for (int i = 0; i < 400; i++) {
                    server.getCoreObserver().notifyError(2, text);
                }
            });
            notifier.setDaemon(true);
            notifier.start();
            for (int i = 0; i < 400; i++) {
                assertEquals("error", JSONRPC2Notification.parse(in.readLine()).getMethod());
            }
        } finally {
            server.stop();
        }
    }

    /** Clients that connect while notifications are being sent still get the version notification first. */
    @Test
    void versionComesFirstWhileNotificationsFlow() throws Exception {
        int port = freePort();
        TcpRciServer server = new TcpRciServer(null, port, new RpcServer(), null);
        server.start();
        Thread notifier = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                server.getCoreObserver().notifyError(2, "x");
            }
        });
        notifier.setDaemon(true);
        notifier.start();
        try {
            for (int i = 0; i < 5; i++) {
                try (Socket socket = connect(port)) {
                    socket.setSoTimeout(10_000);
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    assertEquals("version", JSONRPC2Notification.parse(in.readLine()).getMethod());
                }
            }
        } finally {
            notifier.interrupt();
            server.stop();
        }
    }

    private static int freePort() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    private static Socket connect(int port) throws Exception {
        for (int i = 0; ; i++) {
            try {
                return new Socket("127.0.0.1", port);
            } catch (java.net.ConnectException e) {
                if (i > 100) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    private final List<String> sent = new ArrayList<>();
    private final RciServer capture = new RciServer(0, new RpcServer()) {
        public void start() {
        }

        public void stop() {
        }

        public void send(String json) {
            sent.add(json);
        }
    };

    private Map<String, Object> lastParams(String method) throws Exception {
        JSONRPC2Notification n = JSONRPC2Notification.parse(sent.get(sent.size() - 1));
        assertEquals(method, n.getMethod());
        return n.getNamedParams();
    }

    /** Search results keep the server's total and leave absent optional names out. */
    @Test
    void searchResultsCarryTotalAndOnlyPresentNames() throws Exception {
        ListManagementResponse.LmEntry e = new ListManagementResponse.LmEntry(42, "alice");
        e.first = "Alice";
        capture.getListManagerObserver().notifySearchResults(7, new ListManagementResponse.LmEntry[] {e});
        Map<String, Object> params = lastParams("searchResults");
        assertEquals(7L, params.get("totalResults"));
        Map<?, ?> result = (Map<?, ?>) ((List<?>) params.get("results")).get(0);
        assertEquals(42L, result.get("id"));
        assertEquals("Alice", result.get("first"));
        assertFalse(result.containsKey("last"));
        assertFalse(result.containsKey("customer"));
    }

    /** A location result holds only the fields its valid mask marks, and the timestamp only when set. */
    @Test
    void locationResultsHoldOnlyValidFields() throws Exception {
        NamedLocationInfo info = new NamedLocationInfo();
        info.userId = 5;
        info.username = "bob";
        info.valid = LocationInfo.IS_VALID_LATITUDE | LocationInfo.IS_VALID_LONGITUDE;
        info.latitude = 10;
        info.longitude = 20;
        info.altitude = 30;
        HashMap<Integer, NamedLocationInfo> results = new HashMap<>();
        results.put(info.userId, info);
        capture.getLocationManagerObserver().notifyResults(results);
        Map<?, ?> location = (Map<?, ?>) ((List<?>) lastParams("locationResults").get("locations")).get(0);
        assertEquals("bob", location.get("username"));
        assertEquals(10L, location.get("latitude"));
        assertEquals(20L, location.get("longitude"));
        assertFalse(location.containsKey("altitude"));
        assertFalse(location.containsKey("timestamp"));
        assertTrue(location.containsKey("gids"));
    }

    private final List<String> calls = new ArrayList<>();

    /** A controller that records each call as name[args] and answers true, 9L, index 2 or a call. */
    @SuppressWarnings("unchecked")
    private <T> T fake(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, m, args) -> {
            calls.add(m.getName() + Arrays.deepToString(args));
            Class<?> r = m.getReturnType();
            return r == boolean.class ? Boolean.TRUE : r == long.class ? Long.valueOf(9) : r == int.class ? Integer.valueOf(2)
                    : r == ActiveCall.class ? fake(ActiveCall.class) : null;
        });
    }

    private Object result(String method, String params) throws Exception {
        return JSONRPC2Response.parse(capture.rcp.processRequest(
                "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"" + method + "\",\"params\":" + params + "}")).getResult();
    }

    /** Users named by id and calls named by callId alone reach the controllers with those ids and that call's index. */
    @Test
    void contextAndCallAreFoundByTheIdsSent() throws Exception {
        capture.registerThreadedMessageManager(fake(ThreadedMessageManager.class));
        assertEquals(9L, result("getContextFor", "{\"uids\":[4,5]}"));
        assertTrue(calls.contains("getContextForAdhoc[[4, 5]]"), calls.toString());

        capture.registerCallManager(fake(CallManager2.class));
        capture.registerConfigurationManager(fake(AudioController.class));
        assertEquals("OK", result("configureCall", "{\"callId\":77,\"audioConfiguration\":"
                + "{\"inputSelect\":\"in\",\"outputSelect\":\"out\",\"volume\":0.5,\"pan\":0}}"));
        assertTrue(calls.contains("getCallByCallid[77]") && calls.contains("setCallVolume[2, 0.5]"), calls.toString());
    }

    /** Keep-alive: an idle client is sent pingReq; its ping restarts the idle wait, silence after pingReq disconnects it. */
    @Test
    void keepAlivePingsAnIdleClientAndDropsASilentOne() throws Exception {
        Map<Util.Timer, Long> timers = new HashMap<>();
        Util util = (Util) Proxy.newProxyInstance(Util.class.getClassLoader(), new Class<?>[] {Util.class}, (p, m, a) -> {
            if (m.getName().equals("scheduleTimer")) {
                timers.put((Util.Timer) a[0], (Long) a[1]);
            } else if (m.getName().equals("cancelTimer")) {
                timers.remove(a[0]);
            }
            return m.getReturnType() == boolean.class ? Boolean.TRUE : null;
        });
        List<String> events = new ArrayList<>();
        RciServer server = new RciServer(util, 0, new RpcServer(), new RciServer.RciListener() {
            public void pingReq() {
                events.add("pingReq");
            }

            public void disconnectInd() {
                events.add("disconnect");
            }
        }) {
            public void start() {
            }

            public void stop() {
            }

            public void send(String json) {
            }
        };
        server.startIdleTimer();
        expire(timers, 45_000L);
        assertEquals(List.of("pingReq"), events);
        server.rcp.processRequest("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"ping\"}");
        assertEquals(List.of(45_000L), List.copyOf(timers.values()));   // the answer is awaited no more
        expire(timers, 45_000L);
        expire(timers, 15_000L);
        assertEquals(List.of("pingReq", "pingReq", "disconnect"), events);
    }

    /** Expires the scheduled timer of this delay. */
    private static void expire(Map<Util.Timer, Long> timers, long delay) {
        Util.Timer t = timers.entrySet().stream().filter(e -> e.getValue() == delay).findFirst().orElseThrow().getKey();
        timers.remove(t);
        t.expired();
    }
}
