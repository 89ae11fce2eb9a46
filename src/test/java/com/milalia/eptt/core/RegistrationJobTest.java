package com.milalia.eptt.core;

import static com.milalia.eptt.core.StandInCore.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.Helpers;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * A core activates with a code and registers; a second client sees its presence follow
 * its Do Not Disturb setting and its logoff.
 */
@Timeout(60)
class RegistrationJobTest {
    private static int presenceOf(StandInCore.Client watcher, int uid) {
        ContactList contacts = watcher.list(ContactList.class);
        ContactList.Entry e = contacts == null ? null : contacts.getEntryByUid(uid);
        return e == null ? -1 : e.presence;
    }

    @Test
    void registersSetsDndAndLogsOff(@TempDir Path dir) throws Exception {
        try (StandInCore fixture = new StandInCore(dir)) {
            StandInCore.Client bob = fixture.register("bob0001002");
            StandInCore.Client alice = fixture.register("alice01001");
            await("bob sees alice available", () -> presenceOf(bob, 1001) == 1);

            alice.serviceStates.dnd = 1;
            alice.main.updateServiceStates();
            await("bob sees alice in DND", () -> presenceOf(bob, 1001) == 3);
            alice.serviceStates.dnd = 0;
            alice.main.updateServiceStates();
            await("bob sees alice available again", () -> presenceOf(bob, 1001) == 1);

            alice.main.stop(true);
            await("alice logs off", () -> !alice.main.isRunning() && alice.main.getSessionState() == 0);
            assertFalse(alice.main.isReady());
            await("bob sees alice unavailable", () -> presenceOf(bob, 1001) == 0);
        }
    }

    @Test
    void answersPing(@TempDir Path dir) throws Exception {
        try (StandInCore fixture = new StandInCore(dir)) {
            StandInCore.Client alice = fixture.register("alice01001");
            alice.main.sendPing();
            await("ping answered", () -> StandInCore.calls(alice.events, "pingAck").anyMatch(e -> (long) e[1] >= 0));
        }
    }

    @Test
    void fetchesItsConfigurationWhenTheServerUpdatesIt(@TempDir Path dir) throws Exception {
        try (StandInCore fixture = new StandInCore(dir)) {
            StandInCore.Client alice = fixture.register("alice01001");
            long stored = StandInCore.calls(alice.events, "storeUserConfiguration").count();
            fixture.server.configUpdate(1001);
            await("configuration fetched again", () -> StandInCore.calls(alice.events, "storeUserConfiguration").count() > stored);
            await("registered again", () -> alice.main.isReady() && alice.main.getSessionState() == 4);
            assertEquals("alice", ((Configuration) StandInCore.calls(alice.events, "storeUserConfiguration").reduce((a, b) -> b).get()[1]).username);
        }
    }

    @Test
    void readsItsConfigurationInTheEncodingThatItDeclares(@TempDir Path dir) throws Exception {
        Helpers.setSystemEncoding("iso-latin-1");   // as at the program's start; the server's configuration says utf8
        try (StandInCore fixture = new StandInCore(dir, data -> data.replace("first=Alice", "first=Zoë"))) {
            StandInCore.Client alice = fixture.register("alice01001");
            assertEquals("Zoë", ((Configuration) StandInCore.calls(alice.events, "storeUserConfiguration").findFirst().get()[1]).firstname);
        }
    }
}
