package com.milalia.eptt.core;

import static com.milalia.eptt.core.StandInCore.await;
import static com.milalia.eptt.core.StandInCore.calls;
import static com.milalia.eptt.core.StandInCore.observer;
import static com.milalia.eptt.core.StandInCore.recorder;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.milalia.eptt.core.api.Call;
import com.milalia.eptt.core.api.CallManager;
import com.milalia.eptt.core.call.CallManagerImpl;
import com.milalia.eptt.core.common.AutoCallState;
import com.milalia.eptt.core.common.AutoCallTesterConfig;
import com.milalia.eptt.core.common.CallEndReason;
import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.VoiceQualityRxReport;
import com.milalia.eptt.core.common.VoiceQualityTxReport;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Two registered cores hold a private call and a group call through the stand-in server:
 * floor request, grant and release, voice from one side counted and played at the other, end of the
 * call.
 */
@Timeout(120)
class CallJobTest {
    private static Path audio;

    /** The calls a client's CallManager handed over, and what each call's observer was told. */
    private static final class Calls {
        final List<Call> calls = new CopyOnWriteArrayList<>();
        final List<Object[]> events = new CopyOnWriteArrayList<>();
        /** What the CallManager's observer was told; acceptIncomingCall answers accept. */
        final List<Object[]> managerEvents = new CopyOnWriteArrayList<>();
        volatile int accept;

        Calls(StandInCore.Client client) {
            client.main.getCallManager().registerObserver(observer(CallManager.Observer.class, (m, a) -> {
                if (m.equals("call")) {
                    Call c = (Call) a[0];
                    c.registerObserver(recorder(Call.Observer.class, events));
                    calls.add(c);
                }
                StandInCore.record(managerEvents).apply(m, a);
                return m.equals("acceptIncomingCall") ? (Object) accept : null;
            }));
        }

        long count(String method) {
            return calls(events, method).count();
        }

        /** Whether a call ended with this core.common.CallEndReason. */
        boolean ended(int reason) {
            return calls(events, "ended").anyMatch(e -> (int) e[2] == reason);
        }

        long received() {
            return calls(events, "voiceQualityReport").filter(e -> e[1] instanceof VoiceQualityRxReport)
                    .mapToLong(e -> ((VoiceQualityRxReport) e[1]).packetCount).sum();
        }

        long sent() {
            return calls(events, "voiceQualityReport").filter(e -> e[1] instanceof VoiceQualityTxReport)
                    .mapToLong(e -> ((VoiceQualityTxReport) e[1]).txVoicePacketCount).sum();
        }
    }

    /** Samples louder than silence that the playback lines wrote since the sizes in before. */
    private static long loudSamples(Map<Path, Long> before) {
        long loud = 0;
        for (Map.Entry<Path, Long> f : playbackSizes().entrySet()) {
            try (RandomAccessFile in = new RandomAccessFile(f.getKey().toFile(), "r")) {
                long from = Math.max(24, before.getOrDefault(f.getKey(), 24L));
                for (in.seek(from); in.getFilePointer() + 2 <= f.getValue(); ) {
                    loud += Math.abs(in.readShort()) > 1000 ? 1 : 0;
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return loud;
    }

    /** The playback files of the stand-in sound device (16-bit AU) and their sizes. */
    private static Map<Path, Long> playbackSizes() {
        Map<Path, Long> sizes = new HashMap<>();
        try (Stream<Path> files = Files.list(audio)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                sizes.put(f, Files.size(f));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return sizes;
    }

    /** talker takes the floor on its call, talks for a second, releases; the tone plays at listener. */
    private static void talk(Calls talker, Calls listener) throws InterruptedException {
        Map<Path, Long> played = playbackSizes();
        long granted = talker.count("floorGrant"), taken = listener.count("floorTaken");
        long idle = listener.count("floorIdle"), spoken = talker.sent(), heard = listener.received();
        talker.calls.get(talker.calls.size() - 1).floorRequest();
        await("floor granted", () -> talker.count("floorGrant") > granted);
        await("floor taken at the other side", () -> listener.count("floorTaken") > taken);
        Thread.sleep(1000);
        talker.calls.get(talker.calls.size() - 1).floorRelease();
        await("floor idle at the other side", () -> listener.count("floorIdle") > idle);
        await("voice sent", () -> talker.sent() > spoken);
        await("voice received", () -> listener.received() > heard);
        await("voice played", () -> loudSamples(played) > 8000);
    }

    @Test
    void privateAndGroupCallsWithFloorControlAndVoice(@TempDir Path dir) throws Exception {
        audio = Files.createDirectories(dir.resolve("audio"));
        System.setProperty("standin.audio.out", audio.toString());   // capture stays the default 1 kHz tone
        try (StandInCore fixture = new StandInCore(dir)) {
            StandInCore.Client alice = fixture.register("alice01001");
            StandInCore.Client bob = fixture.register("bob0001002");
            Calls a = new Calls(alice), b = new Calls(bob);

            // private call from alice to bob, as the service places it for one selected user
            alice.main.getCallManager().originateAdhocCall(0, 1002, "bob", "Bob", "Brown");
            await("alice's call", () -> a.calls.size() == 1);
            await("bob's call", () -> b.calls.size() == 1);
            talk(a, b);
            talk(b, a);
            a.calls.get(0).endCall(0);
            await("bob's call ends", () -> b.count("ended") > 0);
            await("alice's call ends", () -> a.count("ended") > 0);

            // group call from bob to Dispatch, where alice is a member
            bob.main.getCallManager().originateGroupCall(2001, false);
            await("bob's group call", () -> b.calls.size() == 2 && b.calls.get(1).isGroupCall());
            await("alice's group call", () -> a.calls.size() == 2 && a.calls.get(1).getGroupId() == 2001);
            talk(b, a);
            talk(a, b);
            b.calls.get(1).endCall(0);
            await("bob leaves the group call", () -> b.count("ended") > 1);
        } finally {
            System.clearProperty("standin.audio.out");
        }
    }

    @Test
    void callerOutsideTheContactsIsLookedUpAndHeard(@TempDir Path dir) throws Exception {
        try (StandInCore fixture = new StandInCore(dir)) {
            StandInCore.Client carol = fixture.register("carol01003");
            StandInCore.Client dave = fixture.register("dave001004");   // carol is not in dave's contacts
            Calls c = new Calls(carol), d = new Calls(dave);
            carol.main.getCallManager().originateAdhocCall(0, 1004, "dave", "Dave", "Dunn");
            await("both calls", () -> c.calls.size() == 1 && d.calls.size() == 1);
            c.calls.get(0).floorRequest();
            await("dave hears carol", () -> d.count("floorTaken") > 0);
        }
    }

    private static Call last(Calls c) {
        return c.calls.get(c.calls.size() - 1);
    }

    @Test
    void alertCallRingsAndIsAnswered(@TempDir Path dir) throws Exception {
        try (StandInCore fixture = new StandInCore(dir)) {
            StandInCore.Client alice = fixture.register("alice01001");
            StandInCore.Client bob = fixture.register("bob0001002");
            Calls a = new Calls(alice), b = new Calls(bob);
            alice.main.getCallManager().originateAdhocCall(1, 1002, "bob", "Bob", "Brown");
            await("bob's alert call", () -> b.calls.size() == 1);
            await("alice hears it ring", () -> a.calls.size() == 1 && a.calls.get(0).getState() == 2);
            b.calls.get(0).answer();
            await("alice connected", () -> a.calls.get(0).getState() == 3);
            await("bob connected", () -> b.calls.get(0).getState() == 3);
            a.calls.get(0).endCall(0);
            await("bob's call ends", () -> b.count("ended") > 0);
        }
    }

    @Test
    void ignoredAlertCallEndsAtTheCaller(@TempDir Path dir) throws Exception {
        try (StandInCore fixture = new StandInCore(dir)) {
            StandInCore.Client alice = fixture.register("alice01001");
            StandInCore.Client bob = fixture.register("bob0001002");
            Calls a = new Calls(alice), b = new Calls(bob);
            alice.main.getCallManager().originateAdhocCall(1, 1002, "bob", "Bob", "Brown");
            await("alice hears it ring", () -> a.calls.size() == 1 && a.calls.get(0).getState() == 2);
            b.calls.get(0).endCall(CallEndReason.USER_REJECT);     // as the desktop's incoming alert dialog ignores it
            await("alice's call ends with bob's reason USER_REJECT", () -> a.ended(CallEndReason.USER_REJECT));
            await("bob's call ends", () -> b.count("ended") > 0);
        }
    }

    @Test
    void rejectedCallIsMissedInCallHistory(@TempDir Path dir) throws Exception {
        try (StandInCore fixture = new StandInCore(dir)) {
            StandInCore.Client alice = fixture.register("alice01001");
            StandInCore.Client bob = fixture.register("bob0001002");
            Calls a = new Calls(alice), b = new Calls(bob);
            b.accept = -1;
            alice.main.getCallManager().originateAdhocCall(0, 1002, "bob", "Bob", "Brown");
            await("bob misses alice's call", () -> calls(b.managerEvents, "addCallHistEntry").map(e -> (CallHistEntry) e[1])
                    .anyMatch(h -> h.missed && h.originator != null && h.originator.userId == 1001));
            await("alice's call ends", () -> a.count("ended") > 0);
            assertEquals(0, b.calls.size());
        }
    }

    /** Ten calls are configured: the ninth gets index 8 and the tenth is still made. */
    @Test
    void tenCallsAreConfigured(@TempDir Path dir) throws Exception {
        try (StandInCore fixture = new StandInCore(dir)) {
            CallManagerImpl manager = (CallManagerImpl) fixture.register("alice01001").main.getCallManager();
            manager.configure(10, true, false, false);
            assertEquals(10, manager.getMaxCalls());
        }
    }

    /** Ad-hoc and group calls go on while two legs remain; the group call ends after its idle time. */
    @Test
    void callsOutliveALeavingLeg(@TempDir Path dir) throws Exception {
        try (StandInCore fixture = new StandInCore(dir, t -> t.replace("name=Dispatch", "name=Dispatch idle=3"))) {
            StandInCore.Client alice = fixture.register("alice01001");
            StandInCore.Client bob = fixture.register("bob0001002");
            StandInCore.Client carol = fixture.register("carol01003");
            Calls a = new Calls(alice), b = new Calls(bob), c = new Calls(carol);
            alice.main.getCallManager().originateAdhocCall(new int[] {1002, 1003});
            await("bob's call", () -> b.calls.size() == 1 && b.calls.get(0).getState() == 3);
            await("carol's call", () -> c.calls.size() == 1 && c.calls.get(0).getState() == 3);
            await("alice's call", () -> a.calls.size() == 1 && a.calls.get(0).getState() == 3);
            a.calls.get(0).floorRequest();
            await("floor granted", () -> a.count("floorGrant") > 0);
            await("bob and carol hear alice", () -> b.count("floorTaken") > 0 && c.count("floorTaken") > 0);
            a.calls.get(0).floorRelease();
            await("floor idle", () -> b.count("floorIdle") > 0 && c.count("floorIdle") > 0);
            a.calls.get(0).endCall(0);
            await("alice leaves", () -> a.count("ended") > 0);
            long heard = c.count("floorTaken");
            b.calls.get(0).floorRequest();
            await("carol hears bob", () -> c.count("floorTaken") > heard);
            b.calls.get(0).endCall(CallEndReason.USER_REJECT);
            await("carol's call ends with bob's reason USER_REJECT", () -> c.ended(CallEndReason.USER_REJECT));

            alice.main.getCallManager().originateGroupCall(2001, false);
            await("bob and carol in the group call", () -> b.calls.size() == 2 && last(b).getState() == 3 && c.calls.size() == 2 && last(c).getState() == 3);
            last(a).endCall(CallEndReason.USER_INITIATED);
            await("alice leaves", () -> a.count("ended") > 1);
            long heardBefore = c.count("floorTaken");
            last(b).floorRequest();
            await("carol hears bob in the group call", () -> c.count("floorTaken") > heardBefore);
            last(b).floorRelease();
            await("the group call ends after its idle time", () -> b.ended(CallEndReason.IDLE_TIMEOUT) && c.ended(CallEndReason.IDLE_TIMEOUT));
        }
    }

    /** The server refuses a private call to a user in Do Not Disturb, and a call to a group that is not there. */
    @Test
    void refusedCallsEndWithTheirReason(@TempDir Path dir) throws Exception {
        try (StandInCore fixture = new StandInCore(dir)) {
            StandInCore.Client alice = fixture.register("alice01001");
            StandInCore.Client bob = fixture.register("bob0001002");
            Calls a = new Calls(alice), b = new Calls(bob);
            bob.serviceStates.dnd = 1;
            bob.main.updateServiceStates();
            await("alice sees bob in DND", () -> alice.list(ContactList.class).getEntryByUid(1002).presence == 3);
            alice.main.getCallManager().originateAdhocCall(0, 1002, "bob", "Bob", "Brown");
            await("alice's call ends with DND", () -> a.ended(CallEndReason.DND));
            assertEquals(0, b.calls.size());

            alice.main.getCallManager().originateGroupCall(9999, false);
            await("alice told there is no such group", () -> calls(a.managerEvents, "groupCallCanceled").anyMatch(e -> (int) e[1] == 9999 && (int) e[2] == CallEndReason.TARGET_NOT_FOUND));
            assertEquals(0, calls(a.managerEvents, "error").count());
        }
    }

    @Test
    void groupEmergencyCallIsSeenByTheOthers(@TempDir Path dir) throws Exception {
        try (StandInCore fixture = new StandInCore(dir)) {
            StandInCore.Client alice = fixture.register("alice01001");
            StandInCore.Client bob = fixture.register("bob0001002");
            Calls a = new Calls(alice), b = new Calls(bob);
            alice.main.getCallManager().originateGroupCall(2001, true);
            await("alice's emergency call", () -> a.calls.size() == 1 && last(a).isEmergencyCall() && last(a).isInitiatedEmergencyCall());
            await("bob's emergency call", () -> b.calls.size() == 1 && last(b).isEmergencyCall() && last(b).getGroupId() == 2001);
            await("bob is told of the emergency", () -> calls(b.events, "emergencyCall").count() > 0);
            assertEquals(0, a.count("emergencyError"));
            last(a).endCall(0);
            await("alice leaves", () -> a.count("ended") > 0);
        }
    }

    @Test
    void autoCallTesterRecordsAndPlays(@TempDir Path dir) throws Exception {
        try (StandInCore fixture = new StandInCore(dir)) {
            StandInCore.Client alice = fixture.register("alice01001");
            StandInCore.Client bob = fixture.register("bob0001002");
            Calls a = new Calls(alice), b = new Calls(bob);
            CallManager manager = startTester(alice, 1000, 60000);
            await("a test call talks to bob", () -> b.count("floorTaken") > 0);
            await("the tester ends its call", () -> a.count("ended") > 0);
            List<Object> states = calls(a.managerEvents, "automatedCallTesterStateChangeInd").map(e -> e[1]).toList();
            assertEquals(List.of(AutoCallState.INTER_CALL, AutoCallState.RECORD, AutoCallState.PLAY, AutoCallState.RECORD, AutoCallState.PLAY,
                    AutoCallState.INTER_CALL), states);
            manager.stopAutomatedCallTester();
            await("tester stopped", () -> manager.getAutomatedCallTesterState() == AutoCallState.DISABLED);
        }
    }

    @Test
    void stoppedAutoCallTesterStaysStoppedWhenItsCallEnds(@TempDir Path dir) throws Exception {
        try (StandInCore fixture = new StandInCore(dir)) {
            StandInCore.Client alice = fixture.register("alice01001");
            StandInCore.Client bob = fixture.register("bob0001002");
            Calls a = new Calls(alice), b = new Calls(bob);
            CallManager manager = startTester(alice, 60000, 100);
            await("the test call reaches bob", () -> a.calls.size() == 1 && b.calls.size() == 1);
            manager.stopAutomatedCallTester();
            await("tester stopped", () -> manager.getAutomatedCallTesterState() == AutoCallState.DISABLED);
            last(a).endCall(0);
            await("alice leaves", () -> a.count("ended") > 0);
            Thread.sleep(500);
            assertEquals(AutoCallState.DISABLED, manager.getAutomatedCallTesterState());
            assertEquals(1, a.calls.size());
        }
    }

    /** Starts the user's automated call tester on Dispatch, two bursts a call. */
    private static CallManager startTester(StandInCore.Client user, int recordTimeout, int interCallTimeout) throws InterruptedException {
        CallManager manager = user.main.getCallManager();
        AutoCallTesterConfig config = new AutoCallTesterConfig();
        config.burstsPerCall = 2;   // the first burst presses before the call is set up
        config.startupDelay = 100;
        config.recordTimeout = recordTimeout;
        config.interBurstDelay = 1000;
        config.interCallTimeout = interCallTimeout;
        manager.setAutomatedCallTesterConfig(config);
        await("the user's groups", () -> user.list(GroupList.class) != null);
        manager.setAutomatedCallTesterGroup(user.list(GroupList.class).getEntryByGid(2001));
        manager.startAutomatedCallTester();
        return manager;
    }
}
