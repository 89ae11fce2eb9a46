package com.milalia.eptt.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.milalia.eptt.core.api.Factory;
import com.milalia.eptt.core.api.Main;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.PlatformInfo;
import com.milalia.eptt.core.common.ServiceStates;
import com.milalia.eptt.dispatchcommon.DispatchVoicePrivacy;
import com.milalia.eptt.dispatchcommon.RealDb;
import com.milalia.eptt.dispatchcommon.RealUtil;
import com.milalia.eptt.dispatchcommon.RealVoice;
import com.milalia.eptt.jcommon.RealJsonParser;
import com.milalia.eptt.jcommon.RealNetwork;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import standin.server.StandInServer;

/**
 * Test fixture: the stand-in server on free loopback ports, and cores built as the programs build
 * them (DispatchRciApp: platform objects, Factory.createMain, provisionActivate with a code).
 */
public final class StandInCore implements AutoCloseable {
    /** Once per JVM, as the programs do: loading again rewrites the extracted library in use. */
    private static final boolean LIBRARIES_LOADED = RealUtil.loadLibrary("libjnivp") && RealUtil.loadLibrary("libopus");
    public final StandInServer server;
    private final Path dir;
    private final List<Main> cores = new CopyOnWriteArrayList<>();

    public StandInCore(Path dir) throws Exception {
        this(dir, UnaryOperator.identity());
    }

    /** With the text of the server's data file changed by edit. */
    public StandInCore(Path dir, UnaryOperator<String> edit) throws Exception {
        this.dir = dir;
        Path data = dir.resolve("server/data.txt");
        Files.createDirectories(data.getParent());
        for (String f : new String[] {"server.key", "server.pem", "intermediate.pem"}) {
            Files.copy(Paths.get("stubs/server", f), data.resolveSibling(f));
        }
        String text = edit.apply(Files.readString(Paths.get("stubs/server/data.txt")));
        Files.writeString(data, text.replaceFirst("http=\\d+ signalling=\\d+", "http=" + freePort() + " signalling=" + freePort()));
        server = StandInServer.start(data);
        assertTrue(LIBRARIES_LOADED);
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** A proxy that hands every call to the handler and answers false/0/null where it returns null. */
    public static <T> T observer(Class<T> type, BiFunction<String, Object[], Object> handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            Object r = handler.apply(m.getName(), a);
            return r != null ? r : none(m);
        }));
    }

    /** An observer that records each call as (method name, arguments...) in events. */
    public static <T> T recorder(Class<T> type, List<Object[]> events) {
        return observer(type, record(events));
    }

    static BiFunction<String, Object[], Object> record(List<Object[]> events) {
        return (m, a) -> {
            Object[] e = new Object[a == null ? 1 : a.length + 1];
            e[0] = m;
            if (a != null) {
                System.arraycopy(a, 0, e, 1, a.length);
            }
            events.add(e);
            return null;
        };
    }

    /** The arguments of the recorded calls of this method. */
    public static Stream<Object[]> calls(List<Object[]> events, String method) {
        return events.stream().filter(e -> e[0].equals(method));
    }

    private static Object none(Method m) {
        Class<?> r = m.getReturnType();
        return r == boolean.class ? (Object) Boolean.FALSE : r == int.class ? (Object) 0 : r == long.class ? (Object) 0L : null;
    }

    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean(), what);
    }

    /** A core as the program holds it, with the Main.Observer calls it made (name, then arguments). */
    public static final class Client {
        public Main main;
        public final ServiceStates serviceStates = new ServiceStates();
        public final List<Object[]> events = new CopyOnWriteArrayList<>();

        /** The latest list of this kind (ContactList, GroupList, ...) handed to listData, or null. */
        public <T> T list(Class<T> kind) {
            return calls(events, "listData").map(e -> e[1]).filter(kind::isInstance).map(kind::cast)
                    .reduce((a, b) -> b).orElse(null);
        }
    }

    /** A core for the user with this activation code, activated and registered (session state 4, ready). */
    public Client register(String code) throws Exception {
        Client client = new Client();
        Path home = Files.createDirectories(dir.resolve(code));
        RealUtil util = new RealUtil();
        RealDb db = new RealDb();
        db.setDirectory(home.toFile());
        DispatchVoicePrivacy vp = new DispatchVoicePrivacy();
        assertTrue(vp.init() && vp.generateKey(new FileOutputStream(home.resolve("key").toFile())));
        RealNetwork network = new RealNetwork();
        network.registerObserver(observer(RealNetwork.Observer.class, (m, a) -> m.equals("isLowerLayerUp") ? Boolean.TRUE
                : m.equals("getNetworkType") ? Integer.valueOf(18) : m.equals("getRootCerts") ? vp.getRootCerts() : null));
        RealVoice voice = new RealVoice(util, 8);
        voice.registerErrorObserver((priority, error) -> { });
        voice.init();
        Main main = Factory.createMain(db, network, util, voice, vp, new RealJsonParser());
        client.main = main;
        cores.add(main);
        main.registerObserver(observer(Main.Observer.class, (m, a) -> {
            if (m.equals("storeUserConfiguration")) {   // as DispatchRciApp's observer does
                voice.setConfig((Configuration) a[0]);
            }
            return record(client.events).apply(m, a);
        }));

        PlatformInfo platformInfo = new PlatformInfo();
        platformInfo.make = "PC";
        platformInfo.model = "Linux";
        platformInfo.os = "Java";
        platformInfo.osVer = System.getProperty("java.version");
        platformInfo.brand = "Dispatch";
        platformInfo.softwareVersion = 1;
        platformInfo.maxCalls = 8;
        client.serviceStates.location = 1;
        client.serviceStates.dutyMode = 1;
        assertTrue(main.provisionActivate(server.provisionUrl(), "localhost", code, platformInfo, client.serviceStates));
        await(code + " registers", () -> main.isReady() && main.getSessionState() == 4);
        await(code + " has its lists", () -> client.list(ContactList.class) != null && client.list(GroupList.class) != null);
        return client;
    }

    @Override
    public void close() {
        for (Main m : cores) {
            if (m.isRunning()) {
                m.stop(false);
            }
        }
        server.close();
    }
}
