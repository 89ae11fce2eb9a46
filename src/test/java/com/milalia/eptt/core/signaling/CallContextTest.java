package com.milalia.eptt.core.signaling;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.common.PlatformInfo;
import com.milalia.eptt.core.common.ServiceStates;
import com.milalia.eptt.core.platform.Voice;
import com.milalia.eptt.core.platform.VoicePrivacy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The signalling codec: the register it builds, and the register ack and group invite it decodes
 * (with their IEs, signature check and listener calls).
 */
class CallContextTest {
    private final SignalingFakes fakes = new SignalingFakes();
    private final List<String> calls = new ArrayList<>();
    private final VoicePrivacy vp = SignalingFakes.stub(VoicePrivacy.class,
            (m, a) -> m.getName().equals("verifySignalingHmacSignature") ? (Object) ((int) a[3] == 9) : null);
    private final CallContext context = new CallContext(fakes.network, fakes.util, vp, SignalingFakes.stub(Voice.class, (m, a) -> null));
    private final SignalingConnection connection = new SignalingConnection(0, fakes.events, fakes.network, fakes.util, vp);

    private <T> T recorder(Class<T> type) {
        return SignalingFakes.stub(type, (m, a) -> calls.add(m.getName() + Arrays.deepToString(a)));
    }

    private static Packet packet(int... bytes) {
        Packet p = new Packet();
        for (int b : bytes) {
            p.pack8(b);
        }
        return p;
    }

    @Test
    void registerCarriesIdentityServiceStatesAndVersions() {
        PlatformInfo info = new PlatformInfo();
        info.make = "m";
        info.model = "x";
        info.os = "os";
        info.osVer = "1";
        info.brand = "b";
        info.softwareVersion = 7;
        context.setPlatformInfo(info);
        ServiceStates states = new ServiceStates();
        states.dnd = 1;
        states.dutyMode = 1;
        SocketState other = new SocketState();
        other.level = 3;

        Packet p = context.buildRegister(5, 0x01020304, true, 0x1111, 0x2222, states, 4, false, null, other);
        assertArrayEquals(new byte[]{58, 5, 13, 1, 1, 2, 3, 4, -1, -1, 0x11, 0x11}, Arrays.copyOf(p.data, 12));
        List<Integer> types = new ArrayList<>();
        for (int i = 14; i < p.len; ) {
            int len = p.data[i] & 0xFF;
            types.add(p.data[i + 1] & 0xFF);
            i += len == 1 && p.data[i + 1] == 8 ? 4 + (((p.data[i + 2] & 0xFF) << 8) | (p.data[i + 3] & 0xFF)) : len + 1;
        }
        assertEquals(List.of(8, 4, 30, 41, 41, 41, 41, 48, 51, 56), types);
        assertEquals(14 + 20 + 3 + 3 + 4 * 4 + 3 + 9 + 9, p.len);
        assertEquals(3, p.data[p.len - 5]);

        Packet deregister = context.buildRegister(6, 1, false, 0, 0, states, 4, false, null, other);
        assertEquals(14, deregister.len);
        assertEquals(0, deregister.data[3]);
    }

    @Test
    void registerAckIsDecodedWithItsIesAndSignature() {
        context.setCallListener(recorder(CallContext.CallListener.class));
        context.setMessageListener(recorder(CallContext.MessageListener.class));
        context.setPlatformInfo(new PlatformInfo());
        Packet ack = packet(2, 9, 13, 0, 7, 0, 0, 10,
                3, 55, 0, 1,
                4, 51, 13, 5, 3,
                8, 52, 1, 0, 0, 0, 0, 0, 42,
                29, 12, 0, 0, 0, 9);
        ack.len += 24;

        context.dispatch(ack, connection);
        assertEquals(List.of("onProtocolVersion[13]", "onSubProtocolVersion[0, 5]", "onSubProtocolVersion[1, 3]", "onListVersion[1, 0, 42]",
                "onRegisterAck[9, 13, 7, true, 0, 10, 0, true, true]"), calls);
        assertEquals(13, context.getProtocolVersion());
    }

    @Test
    void groupInviteIsBuiltAndAServerInviteIsDecoded() {
        context.setPlatformInfo(new PlatformInfo());
        context.setUid(7);
        Packet invite = context.buildGroupInvite(3, 500, true);
        assertArrayEquals(new byte[]{51, 3, 0, 7, 7, 54, 0, 0, 1, (byte) 0xF4, 0, 0, 1, 61}, Arrays.copyOf(invite.data, invite.len));

        List<ConnectionParams> params = new ArrayList<>();
        context.setInviteListener(SignalingFakes.stub(CallContext.Listener.class, (m, a) -> {
            calls.add(m.getName() + Arrays.asList(a[0], a[1], a[2], a[15]));
            params.add((ConnectionParams) a[8]);
            return null;
        }));
        int[] dataDesc = {21, 34, 0, 10, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x22, 0x61, 0};
        int[] rest = {5, 77, 0, 0, 1, 0, 7, 54, 0, 0, 1, (byte) 0xF4 & 0xFF, 1, 0, 1, 61};
        int[] all = new int[4 + dataDesc.length + rest.length];
        all[0] = 51;
        all[1] = 4;
        all[3] = 33;
        System.arraycopy(dataDesc, 0, all, 4, dataDesc.length);
        System.arraycopy(rest, 0, all, 4 + dataDesc.length, rest.length);

        context.dispatch(packet(all), connection);
        assertEquals(List.of("groupInviteMsgInd[4, 33, 256, 500]"), calls);
        assertArrayEquals(new byte[]{10, 0, 0, 1}, params.get(0).address);
        assertEquals(8801, params.get(0).port);
    }

    @Test
    void groupPresenceWithNoGroupsStillReadsTheListVersion() {
        context.setMessageListener(recorder(CallContext.MessageListener.class));
        context.dispatch(packet(57, 4, 0, 3, 0,
                8, 52, 0, 0, 0, 0, 5, 0, 42), connection);
        assertEquals(List.of("onGroupPresence[4, 3, [], 42, 5]"), calls);
    }
}
