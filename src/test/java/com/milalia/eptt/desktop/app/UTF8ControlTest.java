package com.milalia.eptt.desktop.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.milalia.eptt.core.common.CallEndReason;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The desktop's texts and settings, loaded the way DesktopEpttApp loads them at start. */
class UTF8ControlTest {

    @Test
    void readsPropertyBundlesAsUtf8(@TempDir Path dir) throws Exception {
        Files.write(dir.resolve("texts.properties"), "greeting=Grüße, ñ\n".getBytes(StandardCharsets.UTF_8));
        try (URLClassLoader loader = new URLClassLoader(new URL[] {dir.toUri().toURL()}, null)) {
            ResourceBundle rb = ResourceBundle.getBundle("texts", Locale.ROOT, loader, new UTF8Control());
            assertEquals("Grüße, ñ", rb.getString("greeting"));
        }
    }

    @Test
    void startBundlesHoldWhatTheProgramsRead() {
        ResourceBundle rb = ResourceBundle.getBundle("strings/strings", Locale.ENGLISH, new UTF8Control());
        // the call screen and the recents show the end reason of every call by its name
        for (int code = -1; code <= 30; code++) {
            assertNotNull(rb.getString(CallEndReason.getName(code)));
        }
        // the software version sent to the server is the numeric build number
        Integer.valueOf(ResourceBundle.getBundle("strings/version").getString("buildNumber"));
        ResourceBundle config = ResourceBundle.getBundle("strings/config");
        for (String key : new String[] {"appName", "provisionUrl", "brandedDomain", "mapApiKey", "geocodeUrl"}) {
            assertNotNull(config.getString(key));
        }
    }
}
