package com.milalia.eptt.core.session;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.milalia.eptt.core.api.Factory;
import com.milalia.eptt.core.api.Main;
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
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInServer;

/**
 * The core as Factory.createMain builds it, on the programs' platform classes, against the
 * stand-in server: activation with a code, registration, session state and ready, presence,
 * support upload and logoff.
 */
class CoreMainTest {
    private final List<String> errors = new CopyOnWriteArrayList<>();
    private final List<Object> lists = new CopyOnWriteArrayList<>();
    private StandInServer server;
    private Main main;

    private static Object none(Method m) {
        Class<?> r = m.getReturnType();
        if (r == boolean.class) {
            return Boolean.FALSE;
        }
        return r == int.class ? (Object) 0 : r == long.class ? (Object) 0L : null;
    }

    private static <T> T observer(Class<T> type, java.util.function.BiFunction<Method, Object[], Object> handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            Object r = handler.apply(m, a);
            return r != null ? r : none(m);
        }));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Once per JVM: the libraries are extracted to one file each, which must not change once loaded. */
    @BeforeAll
    static void loadLibraries() {
        assertTrue(RealUtil.loadLibrary("libjnivp") && RealUtil.loadLibrary("libopus"));
    }

    @BeforeEach
    void startCore(@TempDir Path dir) throws Exception {
        server = StandInServer.start(Paths.get("stubs/server/data.txt"));
        RealUtil util = new RealUtil();
        RealDb db = new RealDb();
        db.setDirectory(dir.toFile());
        DispatchVoicePrivacy vp = new DispatchVoicePrivacy();
        assertTrue(vp.init() && vp.generateKey(new FileOutputStream(dir.resolve("key").toFile())));
        RealNetwork network = new RealNetwork();
        network.registerObserver(observer(RealNetwork.Observer.class, (m, a) ->
                m.getName().equals("isLowerLayerUp") ? Boolean.TRUE
                        : m.getName().equals("getNetworkType") ? Integer.valueOf(18)
                        : m.getName().equals("getRootCerts") ? vp.getRootCerts() : null));
        RealVoice voice = new RealVoice(util, 8);
        voice.registerErrorObserver((priority, error) -> { });
        voice.init();

        main = Factory.createMain(db, network, util, voice, vp, new RealJsonParser());
        main.registerObserver(observer(Main.Observer.class, (m, a) -> {
            if (m.getName().equals("error")) {
                errors.add(a[0] + ": " + a[1]);
            } else if (m.getName().equals("listData")) {
                lists.add(a[0]);
            }
            return null;
        }));
        PlatformInfo platformInfo = new PlatformInfo();
        platformInfo.make = "PC";
        platformInfo.model = "Linux";
        platformInfo.os = "Java";
        platformInfo.osVer = System.getProperty("java.version");
        platformInfo.brand = "Dispatch";
        platformInfo.softwareVersion = 3679;
        ServiceStates serviceStates = new ServiceStates();
        serviceStates.location = 1;
        serviceStates.dutyMode = 1;
        assertTrue(main.provisionActivate(server.provisionUrl(), "localhost", "alice1001", platformInfo, serviceStates));
        await(() -> main.isReady() && main.getSessionState() == 4);
    }

    @AfterEach
    void stopCore() {
        if (main.isRunning()) {
            main.stop(false);
        }
        server.close();
    }

    @Test
    void registersAnswersPresenceAndLogsOff() throws Exception {
        await(() -> lists.size() >= 2);
        int before = lists.size();
        main.updatePresence();
        await(() -> lists.size() >= before + 2 && main.getSessionState() == 4);

        main.stop(true);
        await(() -> !main.isRunning() && main.getSessionState() == 0);
        assertFalse(main.isReady());
        assertTrue(errors.isEmpty(), errors.toString());
    }

    @Test
    void uploadsASupportLogNextToTheProvisioningScript() throws Exception {
        Path tmp = Paths.get(System.getProperty("java.io.tmpdir"));
        byte[] log = ("support log " + System.nanoTime()).getBytes();
        main.emailSupport(log);
        await(() -> uploads(tmp).anyMatch(f -> sameContent(f, log)));
        assertTrue(errors.isEmpty(), errors.toString());
    }

    private static Stream<Path> uploads(Path tmp) {
        try {
            return Files.list(tmp).filter(f -> f.getFileName().toString().startsWith("standin-debug-upload-")).toList().stream();
        } catch (java.io.IOException e) {
            return Stream.empty();
        }
    }

    private static boolean sameContent(Path f, byte[] expected) {
        try {
            return Arrays.equals(expected, Files.readAllBytes(f));
        } catch (java.io.IOException e) {
            return false;
        }
    }
}
