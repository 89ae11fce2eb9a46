package com.milalia.eptt.dispatchcommon.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.dispatchcommon.FileStorage;
import com.milalia.eptt.jcommon.RealJsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The service keeps its configuration per activation code, in the storage area the desktop uses
 * for its personalities; what it writes at provisioning it reads back at the next start.
 */
class ConfigurationFileTest {
    @TempDir
    static Path home;
    private static String realHome;

    @BeforeAll
    static void privateHome() {
        // FileStorage keeps its area under the user's home and its path in the user preferences.
        realHome = System.setProperty("user.home", home.toString());
        System.setProperty("java.util.prefs.userRoot", home.resolve("prefs").toString());
    }

    @AfterAll
    static void restoreHome() {
        System.setProperty("user.home", realHome);
    }

    @Test
    void serviceConfigurationIsStoredPerActivationCode() {
        FileStorage storage = new FileStorage();
        ConfigurationFile file = new ConfigurationFile(storage, new RealJsonParser().getConfigurationParser());
        Configuration config = new Configuration();
        config.password = "ACT-1";
        config.username = "alice";
        file.writeConfigurationJsonFile(config);
        Configuration.ProvisionInfo provision = new Configuration.ProvisionInfo();
        provision.deviceToken = "token-1";
        file.writeProvisionConfig("ACT-1", provision);

        assertTrue(new File(home.toFile(), "eschat/ACT-1/eptt.config.json").isFile());
        assertEquals("alice", file.loadConfigurationFile("ACT-1").username);
        assertEquals("token-1", file.loadProvisionConfig("ACT-1").deviceToken);

        assertNull(file.loadConfigurationJsonFile("ACT-2"), "no file is told apart from an empty one");
        assertNotNull(file.loadConfigurationFile("ACT-2"));
        assertFalse(storage.validatePersonality("ACT-1"), "a desktop personality also needs a local config");
    }

    @Test
    void laterFeatureKeysSurviveTheStoredConfiguration() {
        ConfigurationFile file = new ConfigurationFile(new FileStorage(), new RealJsonParser().getConfigurationParser());
        Configuration config = new Configuration();
        config.password = "ACT-3";
        config.featureKeys[29] = true;
        file.writeConfigurationJsonFile(config);

        assertTrue(file.loadConfigurationFile("ACT-3").featureKeys[29], "request to talk is kept");
    }

    @Test
    void storedDebugFilterIsKept() throws Exception {
        FileStorage storage = new FileStorage();
        File stored = storage.getConfigFile("ACT-4");
        stored.getParentFile().mkdirs();
        // An older, serialized configuration: its fields in the order the loader reads them.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(stored))) {
            for (Object o : new Object[] {1, "server", 5060, "url", null, null, null, "carol", 2, null, null,
                    new boolean[0], null, new int[] {0, 255, 10, 0, 0, 31, 0}}) {
                out.writeObject(o);
            }
        }
        ConfigurationFile file = new ConfigurationFile(storage, new RealJsonParser().getConfigurationParser());
        assertEquals(31, file.loadConfigurationFile("ACT-4", false).featureKeyInts[5]);
    }
}
