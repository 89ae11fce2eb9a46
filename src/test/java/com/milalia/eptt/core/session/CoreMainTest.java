package com.milalia.eptt.core.session;

import com.milalia.eptt.core.StandInCore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Support upload: a registered core hands the log to the server's debug upload. */
@Timeout(60)
class CoreMainTest {
    @Test
    void uploadsASupportLog(@TempDir Path dir) throws Exception {
        try (StandInCore fixture = new StandInCore(dir)) {
            StandInCore.Client alice = fixture.register("alice01001");
            byte[] log = ("support log " + System.nanoTime()).getBytes();
            alice.main.emailSupport("Support request from alice", log);   // as both programs call it
            Path tmp = Paths.get(System.getProperty("java.io.tmpdir"));
            StandInCore.await("the log reaches the server", () -> {
                try (var files = Files.list(tmp)) {
                    return files.filter(f -> f.getFileName().toString().startsWith("standin-debug-upload-"))
                            .anyMatch(f -> sameContent(f, log));
                } catch (IOException e) {
                    return false;
                }
            });
        }
    }

    private static boolean sameContent(Path f, byte[] expected) {
        try {
            return Arrays.equals(expected, Files.readAllBytes(f));
        } catch (IOException e) {
            return false;
        }
    }
}
