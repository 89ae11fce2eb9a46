package com.milalia.eptt.core.registration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.PlatformInfo;
import com.milalia.eptt.core.common.ServiceStates;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.Voice;
import com.milalia.eptt.core.platform.VoicePrivacy;
import com.milalia.eptt.core.signaling.CallContext;
import com.milalia.eptt.core.signaling.SignalingConnection;
import com.milalia.eptt.core.signaling.SignalingFakes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Registration with the server over a fake TCP socket: register, authenticate, key agreement and
 * register ack; the ack status codes that end registration; lost answers; logoff.
 */
class PrimaryManagerTest {
    private final SignalingFakes fakes = new SignalingFakes();
    private final List<String> calls = new ArrayList<>();
    private final VoicePrivacy vp = SignalingFakes.stub(VoicePrivacy.class, (m, a) -> switch (m.getName()) {
        case "ecdsaSignData", "verifyChallengeResponse", "keyAgreement" -> true;
        case "verifySignalingHmacSignature" -> (int) a[3] == 0;
        case "generateChallenge" -> new byte[48];
        case "getEcDhPublicKey" -> new byte[97];
        default -> null;
    });
    private final CallContext context = new CallContext(fakes.network, fakes.util, vp, SignalingFakes.stub(Voice.class, (m, a) -> null));
    private final SignalingConnection primary = new SignalingConnection(0, fakes.events, fakes.network, fakes.util, vp);
    private final PrimaryManager manager = new PrimaryManager(fakes.util, fakes.network, fakes.events, context, vp, primary,
            new SignalingConnection(1, fakes.events, fakes.network, fakes.util, vp));

    @BeforeEach
    void registerIsSentOnConnect() {
        manager.setListener(SignalingFakes.stub(PrimaryManager.Listener.class, (m, a) -> {
            if (m.getName().equals("onStateChanged") || m.getName().equals("onRegistrationFailure")) {
                calls.add(m.getName() + Arrays.toString(a));
            }
            return null;
        }));
        Configuration config = new Configuration();
        config.serverName = "localhost";
        config.serverPort = 8881;
        config.userId = 5;
        PlatformInfo info = new PlatformInfo();
        info.make = info.model = info.os = info.osVer = info.brand = "";
        assertTrue(manager.start(config, info, new ServiceStates()));
        manager.addressForHostname(fakes.tcp, "localhost", new Network.IpAddress[]{SignalingFakes.address()});
        fakes.socketListener.socketConnectedInd();
        assertEquals(PrimaryManager.PrimaryState.REGISTERING, manager.getState());
        assertEquals(58, fakes.sent.get(0).data[0]);
        assertEquals(1, fakes.sent.get(0).data[1]);
    }

    private void ack(int seq, int status, int... ies) {
        signedAck(0, seq, status, ies);
    }

    private void signedAck(int hmacSeq, int seq, int status, int... ies) {
        int[] head = {2, seq, 13, 0, 7, status << 1, 0, 10};
        int[] tail = new int[30];
        tail[0] = 29;
        tail[1] = 12;
        tail[5] = hmacSeq;
        fakes.receive(IntStream.concat(IntStream.concat(Arrays.stream(head), Arrays.stream(ies)), Arrays.stream(tail)).toArray());
    }

    private static int[] withBody(int[] prefix, int length) {
        return Arrays.copyOf(prefix, prefix.length + length);
    }

    private void agreeKeys() {
        fakes.receive(withBody(new int[]{53, 1, 0xFF, 0xFF, 49, 14}, 48));
        assertEquals(53, fakes.sent.get(1).data[0]);
        int[] keys = withBody(new int[]{54, 1, 0xFF, 0xFF, 97, 15}, 96);
        keys = withBody(IntStream.concat(Arrays.stream(keys), IntStream.of(13, 16)).toArray(), 12);
        keys = withBody(IntStream.concat(Arrays.stream(keys), IntStream.of(194, 17)).toArray(), 193);
        fakes.receive(keys);
        assertEquals(54, fakes.sent.get(2).data[0]);
        assertTrue(context.isVoicePrivacy());
    }

    @Test
    void authenticatesAgreesKeysAndStaysRegistered() {
        agreeKeys();
        ack(1, 0, 3, 55, 0, 1);
        assertEquals(List.of("onStateChanged[UNREGISTERED]", "onStateChanged[CONNECTING]", "onStateChanged[REGISTERING]",
                "onStateChanged[AUTHENTICATED_P]", "onStateChanged[AUTHENTICATED_S]", "onStateChanged[IDLE]"), calls);
        assertEquals(7, context.getUid());
        assertEquals(10, manager.getLifetime());
        assertTrue(fakes.timers.containsValue((10L - 2) * 60000 - 5000));
        assertTrue(primary.isReady(true));
    }

    @ParameterizedTest
    @CsvSource({"1, 1, STOPPED", "2, 2, STOPPED", "3, 3, UNREGISTERED", "4, 4, STOPPED", "5, 5, STOPPED",
            "6, 8, STOPPED", "7, 9, STOPPED"})
    void ackStatusEndsRegistration(int status, int failureCode, PrimaryManager.PrimaryState state) {
        ack(2, status);
        assertEquals(PrimaryManager.PrimaryState.REGISTERING, manager.getState());

        ack(1, status);
        assertEquals(state, manager.getState());
        assertEquals("onRegistrationFailure[" + failureCode + ", null]", calls.get(calls.size() - 1));
    }

    @Test
    void ackWithABadSignatureAfterKeyAgreementStops() {
        agreeKeys();
        signedAck(1, 1, 0, 3, 55, 0, 1);
        assertEquals(PrimaryManager.PrimaryState.STOPPED, manager.getState());
        assertEquals("onRegistrationFailure[6, register ack signature failed]", calls.get(calls.size() - 1));
    }

    @Test
    void unansweredRegisterDropsTheConnectionAndRetries() {
        fakes.timers.keySet().stream().filter(t -> fakes.timers.get(t) == 6000L).findFirst().orElseThrow().expired();
        assertEquals(PrimaryManager.PrimaryState.UNREGISTERED, manager.getState());
        assertEquals(SignalingConnection.ConnState.DISCONNECTED, primary.getState());
        assertTrue(fakes.timers.containsValue(1000L));
    }

    @Test
    void logoffDeregistersAndStopsOnTheAck() {
        assertFalse(manager.logoff());
        ack(1, 0, 3, 55, 0, 1);
        assertEquals(PrimaryManager.PrimaryState.IDLE, manager.getState());

        assertTrue(manager.logoff());
        assertEquals(PrimaryManager.PrimaryState.LOGOFF_STARTING, manager.getState());
        assertEquals(List.of(58, 2, 0), List.of((int) fakes.sent.get(1).data[0], (int) fakes.sent.get(1).data[1],
                (int) fakes.sent.get(1).data[3]));
        ack(2, 0);
        assertEquals(PrimaryManager.PrimaryState.STOPPED, manager.getState());
    }
}
