package com.milalia.eptt.dispatchrci;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.milalia.eptt.core.StandInCore;
import com.milalia.eptt.core.api.Call;
import com.milalia.eptt.core.api.CallManager;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Message;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Notification;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The service's jobs over its RPC methods as a client uses them: services in their own
 * JVMs, logged in with activation codes against the stand-in server, each driven over TCP.
 */
@Timeout(90)
class DispatchRciJobsTest {
    @TempDir
    static Path dir;
    private static StandInCore host;
    private static Client alice, bob;

    /** The first group of this pattern in the stand-in server's data file, where codes and ids are read from. */
    static String data(String pattern) throws Exception {
        Matcher m = Pattern.compile("(?m)^" + pattern).matcher(Files.readString(Paths.get("stubs/server/data.txt")));
        assertTrue(m.find(), pattern);
        return m.group(1);
    }

    static String code(String user) throws Exception {
        return data("user \\d+ name=" + user + " .*?\\bcode=(\\S+)");
    }

    static int uid(String user) throws Exception {
        return Integer.parseInt(data("user (\\d+) name=" + user + " "));
    }

    static int gid(String group) throws Exception {
        return Integer.parseInt(data("group (\\d+) name=\"?" + group));
    }

    /** A service in its own JVM with its own files, its TCP client, and all that the service sent it. */
    static final class Client implements AutoCloseable {
        final Process process;
        private final Socket socket;
        private final PrintWriter out;
        final List<JSONRPC2Message> received = new CopyOnWriteArrayList<>();
        private final AtomicInteger ids = new AtomicInteger();
        private volatile int mark;

        Client(Path dir) throws Exception {
            DispatchRciServiceTest.config(dir, host);
            int port;
            try (ServerSocket free = new ServerSocket(0)) {
                port = free.getLocalPort();
            }
            process = DispatchRciServiceTest.service(dir, "-rciPort", "" + port).redirectErrorStream(true)
                    .redirectOutput(dir.resolve("service.log").toFile()).start();
            socket = DispatchRciServiceTest.connect(port);
            out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            Thread reader = new Thread(() -> {
                try {
                    for (String line; (line = in.readLine()) != null; ) {
                        JSONRPC2Message m = JSONRPC2Message.parse(line);
                        received.add(m);
                        if (m instanceof JSONRPC2Notification && ((JSONRPC2Notification) m).getMethod().equals("pingReq")) {
                            send(0, "ping", "{}");   // keep-alive answer
                        }
                    }
                } catch (Exception e) {
                    // the service went away
                }
            });
            reader.setDaemon(true);
            reader.start();
            await("version", p -> p.get("version").equals(5L));
        }

        void send(int id, String method, String params) {
            out.println("{\"jsonrpc\":\"2.0\",\"id\":" + id + ",\"method\":\"" + method + "\",\"params\":" + params + "}");
        }

        /** Sends a request and waits for its response. */
        JSONRPC2Response call(String method, String params) throws InterruptedException {
            int id = ids.incrementAndGet();
            send(id, method, params);
            return find(id);
        }

        Object ok(String method, String params) throws InterruptedException {
            JSONRPC2Response r = call(method, params);
            assertTrue(r.indicatesSuccess(), method + ": " + r.getError());
            return r.getResult();
        }

        int error(String method, String params) throws InterruptedException {
            JSONRPC2Response r = call(method, params);
            assertFalse(r.indicatesSuccess(), method + ": " + r.getResult());
            return r.getError().getCode();
        }

        /** Later awaits look only at what arrives from now on. */
        void mark() {
            mark = received.size();
        }

        /** The params of the first notification of this method since the mark that matches, or null. */
        @SuppressWarnings("unchecked")
        Map<String, Object> seen(String method, Predicate<Map<String, Object>> match) {
            for (int j = mark; j < received.size(); j++) {
                if (received.get(j) instanceof JSONRPC2Notification && ((JSONRPC2Notification) received.get(j)).getMethod().equals(method)) {
                    Map<String, Object> p = ((JSONRPC2Notification) received.get(j)).getNamedParams();
                    if (match.test(p != null ? p : Map.of())) {
                        return p != null ? p : Map.of();
                    }
                }
            }
            return null;
        }

        /** Waits for seen(method, match). */
        Map<String, Object> await(String method, Predicate<Map<String, Object>> match) throws InterruptedException {
            for (int i = 0; i < 400; i++) {
                Map<String, Object> p = seen(method, match);
                if (p != null) {
                    return p;
                }
                Thread.sleep(50);
            }
            throw new AssertionError("no " + method + " among " + received.subList(Math.min(mark, received.size()), received.size())
                    .stream().map(m -> m instanceof JSONRPC2Notification ? ((JSONRPC2Notification) m).getMethod() : "" + m).toList());
        }

        private JSONRPC2Response find(int id) throws InterruptedException {
            for (int i = 0; i < 400; i++) {
                for (JSONRPC2Message m : received) {
                    if (m instanceof JSONRPC2Response && ((JSONRPC2Response) m).getID().equals((long) id)) {
                        return (JSONRPC2Response) m;
                    }
                }
                Thread.sleep(50);
            }
            throw new AssertionError("no answer " + id);
        }

        /** Logs in with this activation code and waits until the session is ready. */
        void login(String code) throws Exception {
            mark();
            assertEquals("OK", ok("start", "{\"activationCode\":\"" + code + "\"}"));
            await("readyStateChange", p -> Boolean.TRUE.equals(p.get("state")));
        }

        /** Releases the PTT button and ends every call of this service. */
        void endCalls() throws Exception {
            ok("pttRelease", "{}");
            for (Object c : (List<?>) ((Map<?, ?>) ok("getCallStates", "{}")).get("calls")) {
                ok("endCall", "{\"index\":" + ((Map<?, ?>) c).get("index") + ",\"reason\":\"USER_INITIATED\"}");
            }
        }

        @Override
        public void close() throws Exception {
            socket.close();
            process.destroy();
            process.waitFor(10, TimeUnit.SECONDS);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        host = new StandInCore(dir);
        alice = new Client(Files.createDirectories(dir.resolve("alice")));
        bob = new Client(Files.createDirectories(dir.resolve("bob")));
        alice.login(code("alice"));
        bob.login(code("bob"));
    }

    @AfterEach
    void endCalls() throws Exception {
        alice.endCalls();
        bob.endCalls();
    }

    @AfterAll
    static void stop() throws Exception {
        for (AutoCloseable c : new AutoCloseable[] {alice, bob, host}) {
            if (c != null) {
                c.close();
            }
        }
    }

    private static long num(Map<String, Object> params, String key) {
        return ((Number) params.get(key)).longValue();
    }

    /** Samples above silence (still at the volume 0.5 that a test sets) that c's stand-in sound device wrote (16-bit AU files) past the sizes in before; puts the sizes in sizes. */
    private static long played(Client c, Map<File, Long> before, Map<File, Long> sizes) throws Exception {
        long loud = 0;
        for (File f : Paths.get(System.getProperty("java.io.tmpdir"), "standin-audio").toFile()
                .listFiles((d, n) -> n.startsWith("playback-" + c.process.pid() + "-"))) {
            byte[] b = Files.readAllBytes(f.toPath());
            sizes.put(f, (long) b.length);
            for (int i = (int) Math.max(24, before.getOrDefault(f, 24L)); i + 1 < b.length; i += 2) {
                loud += Math.abs((short) ((b[i] << 8) | (b[i + 1] & 0xff))) > 100 ? 1 : 0;
            }
        }
        return loud;
    }

    /** A code the server refuses, log in, refusals while running, configuration, stop, log in again, quit. */
    @Test
    void loginRefusalsStopAndQuit() throws Exception {
        try (Client carol = new Client(Files.createDirectories(dir.resolve("carol")))) {
            carol.ok("start", "{\"activationCode\":\"no.such.code\"}");
            carol.await("error", p -> true);
            carol.login(code("carol"));
            Map<?, ?> user = (Map<?, ?>) ((Map<?, ?>) carol.await("configurationUpdate", p -> true).get("configuration")).get("userInfo");
            assertEquals("carol", user.get("username"));
            assertEquals(-32004, carol.error("start", "{\"activationCode\":\"" + code("carol") + "\"}"));
            assertEquals(-32003, carol.error("start", "{\"activationCode\":\"" + code("dave") + "\"}"));
            assertEquals("IDLE", carol.ok("getSessionState", "{}"));

            carol.ok("stop", "{}");
            assertEquals("NEVER_STARTED", carol.ok("getSessionState", "{}"));
            assertEquals(-32602, carol.error("getReadyState", "{}"));
            carol.login(code("carol"));   // from the stored configuration

            carol.send(0, "quit", "{}");
            assertTrue(carol.process.waitFor(20, TimeUnit.SECONDS));
            assertEquals(0, carol.process.exitValue());
        }
    }

    /** Log in with OAuth: the server asks erin to sign in; a wrong grant code is refused, the sign-in page's code logs in; sign out. */
    @Test
    void oauthLoginWithGrantCode() throws Exception {
        try (Client erin = new Client(Files.createDirectories(dir.resolve("erin")))) {
            erin.mark();
            erin.ok("start", "{\"activationCode\":\"" + code("erin") + "\"}");
            String url = (String) erin.await("userAuthenticationRequired", p -> "code".equals(p.get("method"))).get("url");
            erin.ok("setGrantCode", "{\"code\":\"wrong\"}");
            erin.await("error", p -> true);

            HttpResponse<Void> signIn = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(),
                    HttpResponse.BodyHandlers.discarding());
            String grant = signIn.headers().firstValue("Location").orElseThrow().replaceFirst(".*[?&]code=", "");
            erin.mark();
            erin.ok("start", "{\"activationCode\":\"" + code("erin") + "\"}");
            erin.await("userAuthenticationRequired", p -> true);
            erin.ok("setGrantCode", "{\"code\":\"" + grant + "\"}");
            erin.await("readyStateChange", p -> Boolean.TRUE.equals(p.get("state")));
            erin.mark();
            erin.ok("stop", "{\"deregister\":true}");   // signing out asks for a new sign-in
            erin.await("userAuthenticationRequired", p -> true);
        }
    }

    /** A private call from alice to bob, floor request, grant, taken and release at both ends, then its end. */
    @Test
    void privateCallWithFloorControl() throws Exception {
        alice.mark();
        bob.mark();
        alice.ok("originateAdhocCall", "{\"callType\":\"private\",\"contacts\":[{\"uid\":" + uid("bob") + "}]}");
        long call = num(alice.await("callStart", p -> true), "callId");
        long index = num(bob.await("callStart", p -> true), "index");

        alice.ok("floorRequest", "{\"callId\":" + call + "}");
        alice.await("floorGrant", p -> num(p, "callId") == call);
        bob.await("floorTaken", p -> num(p, "index") == index);
        alice.ok("floorRelease", "{\"callId\":" + call + "}");
        bob.await("floorIdle", p -> num(p, "index") == index);

        alice.mark();
        bob.ok("floorRequest", "{\"index\":" + index + "}");
        alice.await("floorTaken", p -> num(p, "callId") == call);
        bob.ok("floorRelease", "{\"index\":" + index + "}");
        alice.await("floorIdle", p -> num(p, "callId") == call);

        alice.ok("endCall", "{\"callId\":" + call + ",\"reason\":\"USER_INITIATED\"}");
        alice.await("callEnded", p -> Boolean.TRUE.equals(p.get("byMe")));
        bob.await("callEnded", p -> Boolean.FALSE.equals(p.get("byMe")));
        // a call that is gone is refused
        assertEquals(-32600, alice.error("endCall", "{\"callId\":" + call + ",\"reason\":\"USER_INITIATED\"}"));
        assertEquals(-32600, alice.error("floorRequest", "{\"callId\":" + call + "}"));
    }

    /** alice's PTT button on a selected group starts that group call and takes its floor. */
    @Test
    void pttButtonOnSelectedGroupStartsGroupCall() throws Exception {
        int gid = gid("Dispatch");
        alice.mark();
        bob.mark();
        alice.ok("setSelectedGroupTx", "{\"gid\":" + gid + "}");
        alice.ok("pttPress", "{}");
        alice.await("pttButtonStateChange", p -> Boolean.TRUE.equals(p.get("pressed")));
        long call = num(alice.await("callStart", p -> Boolean.TRUE.equals(p.get("groupCall"))), "callId");
        alice.await("floorGrant", p -> num(p, "callId") == call);
        long index = num(bob.await("callStart", p -> num((Map<String, Object>) p.get("group"), "id") == gid), "index");
        bob.await("floorTaken", p -> num(p, "index") == index);
        // the transmit selection stays while the floor is held
        assertEquals(-32600, alice.error("setSelectedGroupTx", "{\"gid\":" + gid("Field Team") + "}"));
        alice.ok("pttRelease", "{}");
        bob.await("floorIdle", p -> num(p, "index") == index);

        List<?> calls = (List<?>) ((Map<?, ?>) alice.ok("getCallStates", "{}")).get("calls");
        assertEquals(1, calls.size());
        assertEquals("IDLE", ((Map<?, ?>) calls.get(0)).get("floorState"));
        alice.ok("endCall", "{\"callId\":" + call + ",\"reason\":\"USER_INITIATED\"}");
        alice.await("callEnded", p -> num(p, "callId") == call);
        bob.await("callEnded", p -> num(p, "index") == index);   // bob alone is left: the call ends
    }

    /** Emergency: alice starts one on the configured group, cancels it, escalates the call again and cancels; bob is told each time. */
    @Test
    void emergencyStartCancelAndEscalateReachTheOtherMember() throws Exception {
        int gid = gid("Dispatch");
        alice.mark();
        bob.mark();
        alice.ok("startEmergencyCall", "{}");
        long call = num(alice.await("callStart", p -> num((Map<String, Object>) p.get("group"), "id") == gid), "callId");
        long index = num(bob.await("emergencyCall", p -> Boolean.FALSE.equals(p.get("forMe"))), "index");
        alice.ok("cancelEmergencyCall", "{}");
        bob.await("emergencyCancel", p -> num(p, "index") == index);
        bob.mark();
        alice.ok("escalateToEmergency", "{\"callId\":" + call + "}");
        bob.await("emergencyCall", p -> num(p, "index") == index);
        alice.ok("cancelEmergencyCall", "{\"callId\":" + call + "}");   // or her client calls again when the call ends
        bob.await("emergencyCancel", p -> num(p, "index") == index);
    }

    /** Channel mode: alice (channels=yes) holds a group call with dave and a private call with bob; PTT reaches the selected call only. */
    @Test
    void channelUserTalksOnTheSelectedOfTwoCalls() throws Exception {
        List<Object[]> daves = new CopyOnWriteArrayList<>();
        StandInCore.Client dave = host.register(code("dave"));
        dave.main.getCallManager().registerObserver(StandInCore.observer(CallManager.Observer.class, (m, a) -> {
            if (m.equals("call")) {
                ((Call) a[0]).registerObserver(StandInCore.recorder(Call.Observer.class, daves));
            }
            return null;
        }));
        alice.mark();
        bob.mark();
        alice.ok("originateGroupCall", "{\"gid\":" + gid("Field Team") + "}");
        long group = num(alice.await("callStart", p -> Boolean.TRUE.equals(p.get("groupCall"))), "index");
        bob.ok("originateAdhocCall", "{\"callType\":\"private\",\"contacts\":[{\"uid\":" + uid("alice") + "}]}");
        long own = num(alice.await("callStart", p -> Boolean.FALSE.equals(p.get("groupCall"))), "index");
        assertEquals(2, ((List<?>) ((Map<?, ?>) alice.ok("getCallStates", "{}")).get("calls")).size());   // side by side

        alice.ok("setSelectedTxCall", "{\"index\":" + own + "}");
        alice.ok("pttPress", "{}");
        alice.await("floorGrant", p -> num(p, "index") == own);
        bob.await("floorTaken", p -> true);
        assertEquals(0, StandInCore.calls(daves, "floorTaken").count(), "dave is not in bob's call");
        alice.ok("pttRelease", "{}");
        bob.await("floorIdle", p -> true);
        bob.mark();
        alice.ok("setSelectedTxCall", "{\"index\":" + group + "}");
        alice.ok("pttPress", "{}");
        alice.await("floorGrant", p -> num(p, "index") == group);
        StandInCore.await("dave hears alice", () -> StandInCore.calls(daves, "floorTaken").count() > 0);
        assertNull(bob.seen("floorTaken", p -> true), "bob is not in the group call");
        alice.ok("pttRelease", "{}");
        dave.main.stop(false);
    }

    /** Lists arrive after login; search, block and unblock a department's contacts, a new personal group. */
    @Test
    void listsSearchBlockingAndGroups() throws Exception {
        int bobId = uid("bob"), carolId = uid("carol"), daveId = uid("dave");
        alice.mark();
        alice.ok("search", "{\"group\":false,\"value\":\"bo\"}");
        List<?> found = (List<?>) alice.await("searchResults", p -> true).get("results");
        assertEquals(1, found.size());
        assertEquals((long) bobId, ((Map<?, ?>) found.get(0)).get("id"));

        String department = "{\"departmentId\":" + data("user \\d+ name=carol .*?\\bdepartment=(\\d+)");
        alice.ok("setBlockContactsRecursive", department + ",\"state\":true}");
        alice.await("listData", p -> blocked(p, carolId) == Boolean.TRUE && blocked(p, daveId) == Boolean.TRUE && blocked(p, bobId) == Boolean.FALSE);
        alice.mark();
        alice.ok("setContactDnd", "{\"uid\":" + carolId + ",\"state\":false}");
        alice.await("listData", p -> blocked(p, carolId) == Boolean.FALSE && blocked(p, daveId) == Boolean.TRUE);
        alice.mark();
        alice.ok("setBlockContactsRecursive", department + ",\"state\":false}");
        alice.await("listData", p -> blocked(p, daveId) == Boolean.FALSE);

        alice.mark();
        alice.ok("createPersonalGroup", "{\"name\":\"Night Shift\",\"contacts\":[{\"uid\":" + bobId + "}]}");
        alice.await("listManagementResult", p -> true);
        alice.await("listData", p -> ((List<?>) ((Map<?, ?>) p.get("list")).get("entries")).stream()
                .anyMatch(e -> "Night Shift".equals(((Map<?, ?>) e).get("name"))));
    }

    /** Whether the contact with this id is blocked in a listData of contacts, or null. */
    private static Object blocked(Map<String, Object> params, int uid) {
        Map<?, ?> list = (Map<?, ?>) params.get("list");
        return list.get("type").equals(0L) ? ((List<?>) list.get("entries")).stream().map(e -> (Map<?, ?>) e)
                .filter(e -> e.get("id").equals((long) uid)).map(e -> e.get("blocked")).findFirst().orElse(null) : null;
    }

    /** alice writes to bob in their thread; bob is told and reads it in his thread with alice. */
    @Test
    void threadedMessageReachesTheOtherService() throws Exception {
        bob.mark();
        long context = (Long) alice.ok("createContextFor", "{\"uids\":[" + uid("bob") + "]}");
        long mid = (Long) alice.ok("sendMessage", "{\"contextId\":" + context + ",\"textMessage\":\"hello bob\"}");
        assertTrue(mid > 0);
        long bobs = num(bob.await("newMessageNotify", p -> true), "contextId");
        assertEquals(bobs, bob.ok("getContextFor", "{\"uids\":[" + uid("alice") + "," + uid("bob") + "]}"));
        List<?> thread = (List<?>) bob.ok("getMessagesByContext", "{\"contextId\":" + bobs + ",\"position\":0,\"count\":10,\"fetchIfNeeded\":true}");
        assertEquals(1, thread.size(), thread.toString());
        long got = num((Map<String, Object>) thread.get(0), "mid");
        assertEquals("hello bob", ((Map<?, ?>) bob.ok("getMessage", "{\"mid\":" + got + ",\"fetchIfNeeded\":true}")).get("textMessage"));
        assertEquals(-32602, bob.error("sendMessage", "{\"textMessage\":\"no thread\"}"));
    }

    /** bob reports where he is; alice asks for bob's location and gets it. */
    @Test
    void locationOfOneServiceReachesTheOther() throws Exception {
        bob.ok("setLocation", "{\"latitude\":47.5,\"longitude\":-12.25}");
        bob.ok("updatePresence", "{}");
        alice.mark();
        int bobId = uid("bob");
        Predicate<Map<String, Object>> there = p -> ((List<?>) p.get("locations")).stream().map(l -> (Map<?, ?>) l)
                .anyMatch(l -> l.get("userId").equals((long) bobId) && l.get("latitude").equals(47_500_000L) && l.get("longitude").equals(-12_250_000L));
        for (int i = 0; i < 100 && alice.seen("locationResults", there) == null; i++) {
            if (i % 10 == 0) {
                alice.ok("getLocationInformation", "{\"contacts\":[{\"uid\":" + bobId + "}]}");
            }
            Thread.sleep(100);
        }
        assertNotNull(alice.seen("locationResults", there), "bob's location at alice");
        bob.mark();
        assertEquals(-32602, bob.error("setLocation", "{\"longitude\":-12.25}"));
    }

    /** bob talks on a group call to alice; her history holds the call with bob's talk burst, which she plays back. */
    @Test
    void callHistoryAndRecordedTalkBurstPlayback() throws Exception {
        int gid = gid("Dispatch");
        alice.mark();
        bob.mark();
        alice.ok("getGroupMemberPresence", "{\"gid\":" + gid + "}");   // the members are known before the call
        alice.await("listData", p -> ((Map<?, ?>) p.get("list")).get("id").equals((long) gid));
        bob.ok("originateGroupCall", "{\"gid\":" + gid + "}");
        long index = num(bob.await("callStart", p -> true), "index");
        long call = num(alice.await("callStart", p -> true), "callId");
        bob.ok("floorRequest", "{\"index\":" + index + "}");
        alice.await("floorTaken", p -> num(p, "callId") == call);
        Thread.sleep(500);
        bob.ok("floorRelease", "{\"index\":" + index + "}");
        alice.await("floorIdle", p -> num(p, "callId") == call);
        alice.ok("endCall", "{\"callId\":" + call + ",\"reason\":\"USER_INITIATED\"}");
        Map<?, ?> entry = (Map<?, ?>) alice.await("callHistoryEntryAdded", p -> num((Map<String, Object>) p.get("entry"), "callId") == call).get("entry");
        assertEquals(Boolean.TRUE, entry.get("hasRecording"));

        long count = (Long) alice.ok("getCallHistoryCount", "{}");
        List<?> entries = (List<?>) alice.ok("getCallHistory", "{\"position\":0,\"count\":" + count + "}");
        assertTrue(entries.stream().anyMatch(e -> ((Map<?, ?>) e).get("callId").equals(call)), entries.toString());
        List<?> bursts = (List<?>) ((Map<?, ?>) alice.ok("getRecordedCallInfo", "{\"callId\":" + call + "}")).get("talkBursts");
        assertEquals((long) uid("bob"), ((Map<?, ?>) bursts.get(0)).get("userId"));
        long frames = (Long) ((Map<?, ?>) bursts.get(0)).get("totalFrames");
        Map<File, Long> before = new HashMap<>();
        played(alice, Map.of(), before);
        alice.ok("playCallRecording", "{\"callId\":" + call + "}");
        alice.await("playbackStatus", p -> Boolean.TRUE.equals(p.get("started")));
        alice.await("playbackStatus", p -> Boolean.TRUE.equals(p.get("completed")));
        // its blobs decrypt back to the voice alice heard: it plays loud, not as the silence that stands for undecodable blobs
        for (int i = 0; i < 40 && played(alice, before, new HashMap<>()) < frames * 160; i++) {
            Thread.sleep(50);
        }
        assertTrue(played(alice, before, new HashMap<>()) >= frames * 160, frames + " frames");
        assertEquals(-32600, alice.error("playCallRecording", "{\"callId\":" + (call + 1000) + "}"));

        alice.ok("deleteCallHistoryEntry", "{\"callId\":" + call + "}");
        assertEquals(count - 1, alice.ok("getCallHistoryCount", "{}"));
        assertEquals(-32602, alice.error("getCallHistoryEntry", "{\"callId\":" + call + "}"));
    }

    /** Audio devices and a configuration that getConfiguration reports; the external PTT button's input modes. */
    @Test
    void audioConfigurationAndExternalPttInput() throws Exception {
        Map<?, ?> devices = (Map<?, ?>) alice.ok("getAvailableAudioDevices", "{}");
        List<?> ins = (List<?>) devices.get("inputDevices"), outs = (List<?>) devices.get("outputDevices");
        String in = (String) ins.get(ins.size() - 1), out = (String) outs.get(outs.size() - 1);
        alice.ok("configure", "{\"audioConfiguration\":{\"inputSelect\":\"" + in + "\",\"outputSelect\":\"" + out
                + "\",\"volume\":0.5},\"callOptions\":{\"playIdleTone\":true}}");
        // a volume out of range is left out, the last one stays
        alice.ok("configure", "{\"audioConfiguration\":{\"inputSelect\":\"" + in + "\",\"outputSelect\":\"" + out + "\",\"volume\":2}}");
        Map<?, ?> config = (Map<?, ?>) alice.ok("getConfiguration", "{}");
        Map<?, ?> audio = (Map<?, ?>) config.get("audioConfiguration");
        assertEquals(in, audio.get("inputSelect"), config.toString());
        assertEquals(out, audio.get("outputSelect"));
        assertEquals(0.5, ((Number) audio.get("volume")).doubleValue(), 0.01);
        assertEquals(Boolean.TRUE, ((Map<?, ?>) config.get("callOptions")).get("playIdleTone"));

        // changing the input mode while the button is held reports it released
        bob.mark();
        bob.ok("pttPress", "{}");
        bob.await("pttButtonStateChange", p -> Boolean.TRUE.equals(p.get("pressed")));
        bob.ok("setExternalInputMode", "{\"mode\":\"KEYBOARD\"}");
        bob.await("pttButtonStateChange", p -> Boolean.FALSE.equals(p.get("pressed")));
        bob.ok("setKeyboardInput", "{\"keycode\":32,\"shift\":false,\"ctrl\":true,\"alt\":false}");
        bob.ok("getAvailableExternalInputDevices", "{}");
        bob.ok("setExternalInputMode", "{\"mode\":\"CONFIGURATION\"}");
        bob.ok("setExternalInput", "{\"device\":\"Gamepad\",\"button\":\"A\"}");
        bob.ok("setExternalInputMode", "{\"mode\":\"NONE\"}");
        assertEquals(-32602, bob.error("setExternalInputMode", "{\"mode\":\"JOYSTICK\"}"));
    }
}
