package com.milalia.eptt.dispatchrci;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.milalia.eptt.core.StandInCore;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Message;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Notification;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DispatchRciServiceTest {

    /** The service as started from its command line: a client logs in with an activation code over TCP. */
    @Test
    void clientLogsInWithActivationCodeOverTcp(@TempDir Path dir) throws Exception {
        try (StandInCore host = new StandInCore(dir)) {
            config(dir, host);
            String code = DispatchRciJobsTest.code("alice");
            int port;
            try (ServerSocket free = new ServerSocket(0)) {
                port = free.getLocalPort();
            }
            Process service = service(dir, "-rciPort", "" + port).redirectErrorStream(true)
                    .redirectOutput(dir.resolve("service.log").toFile()).start();
            try (Socket socket = connect(port)) {
                socket.setSoTimeout(30_000);
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
                assertEquals("version", JSONRPC2Notification.parse(in.readLine()).getMethod());

                out.println("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"start\",\"params\":{\"activationCode\":\"" + code + "\"}}");
                boolean ready = false;
                while (!ready) {
                    JSONRPC2Message m = JSONRPC2Message.parse(in.readLine());
                    if (m instanceof JSONRPC2Response) {
                        assertEquals("OK", ((JSONRPC2Response) m).getResult());
                    } else {
                        JSONRPC2Notification n = (JSONRPC2Notification) m;
                        ready = n.getMethod().equals("readyStateChange") && Boolean.TRUE.equals(n.getNamedParams().get("state"));
                    }
                }
                out.println("{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"getPersonalities\"}");
                String line;
                while (!(line = in.readLine()).contains("\"id\":2")) {
                    // notifications of the session going on
                }
                Map<?, ?> personality = (Map<?, ?>) ((List<?>) ((Map<?, ?>) JSONRPC2Response.parse(line).getResult())
                        .get("personalities")).get(0);
                assertEquals(code, personality.get("activationCode"));
                assertEquals("alice", personality.get("username"));
            } finally {
                service.destroy();
                service.waitFor();
            }
        }
    }

    /** Browser-extension mode: each request on stdin gets one response on stdout, both framed by a little-endian length. */
    @Test
    void browserExtensionIsAnsweredOverStdinAndStdout(@TempDir Path dir) throws Exception {
        Process service = service(dir, "-browserExtension", "chrome-extension://test/")
                .redirectError(dir.resolve("service.log").toFile()).start();
        try {
            write(service, "{\"jsonrpc\":\"2.0\",\"method\":\"ping\"}");   // a notification is not answered
            assertEquals("pong", JSONRPC2Response.parse(frame(service, "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"ping\"}")).getResult());
            assertEquals("NEVER_STARTED", JSONRPC2Response.parse(frame(service, "{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"getSessionState\"}")).getResult());
        } finally {
            service.destroy();
            service.waitFor();
        }
    }

    private static void write(Process service, String request) throws Exception {
        byte[] body = request.getBytes(StandardCharsets.UTF_8);
        OutputStream out = service.getOutputStream();
        out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(body.length).array());
        out.write(body);
        out.flush();
    }

    private static String frame(Process service, String request) throws Exception {
        write(service, request);
        DataInputStream in = new DataInputStream(service.getInputStream());
        byte[] head = new byte[4];
        in.readFully(head);
        byte[] reply = new byte[ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt()];
        in.readFully(reply);
        return new String(reply, StandardCharsets.UTF_8);
    }

    /** strings/config as shipped, pointed at this test's stand-in server, for the service started in dir. */
    static void config(Path dir, StandInCore host) throws Exception {
        Properties config = new Properties();
        try (Reader r = Files.newBufferedReader(Paths.get("src/main/resources/strings/config.properties"))) {
            config.load(r);
        }
        config.setProperty("provisionUrl", host.server.provisionUrl());
        Files.createDirectories(dir.resolve("res/strings"));
        try (OutputStream out = Files.newOutputStream(dir.resolve("res/strings/config.properties"))) {
            config.store(out, null);
        }
    }

    /** The service's command line in its own JVM, with its files and preferences under dir. */
    static ProcessBuilder service(Path dir, String... args) {
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + dir.resolve("home"), "-Djava.util.prefs.userRoot=" + dir.resolve("prefs"),
                "-cp", dir.resolve("res") + File.pathSeparator + System.getProperty("java.class.path"),
                DispatchRciMain.class.getName()));
        command.addAll(List.of(args));
        return new ProcessBuilder(command).directory(dir.toFile());
    }

    static Socket connect(int port) throws Exception {
        for (int i = 0; ; i++) {
            try {
                return new Socket("127.0.0.1", port);
            } catch (java.net.ConnectException e) {
                if (i > 300) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }
}
