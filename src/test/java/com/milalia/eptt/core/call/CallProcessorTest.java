package com.milalia.eptt.core.call;

import static com.milalia.eptt.core.signaling.SignalingFakes.stub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.milalia.eptt.core.call.CallProcessor.CallProcState;
import com.milalia.eptt.core.common.CallDropReason;
import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.dataplane.SodDataPlane;
import com.milalia.eptt.core.platform.EventQueue;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.Socket;
import com.milalia.eptt.core.platform.UdpSocket;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.core.platform.Voice;
import com.milalia.eptt.core.platform.VoicePrivacy;
import com.milalia.eptt.core.signaling.ConnectionParams;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Call control of one slot over the real SoD data plane, with the UDP socket, timers and voice
 * faked: the set-up, floor and call-end exchanges, and the timer branches that drop a call.
 */
class CallProcessorTest {
    private static final int DP_ID = 0x21;

    private final List<String> sent = new ArrayList<>();      // "type/seq" of each UDP packet
    private final List<String> events = new ArrayList<>();    // listener calls
    private final List<Util.Timer> timers = new ArrayList<>();
    private Socket.Listener socketListener;
    private CallProcessor processor;

    @BeforeEach
    void setUp() {
        UdpSocket socket = stub(UdpSocket.class, (m, a) -> {
            switch (m.getName()) {
                case "registerListener": socketListener = (Socket.Listener) a[0]; return null;
                case "connect": socketListener.socketConnectedInd(); return true;
                case "sendPacket":
                    Packet pkt = (Packet) a[0];
                    sent.add(pkt.data[4] + "/" + (pkt.data[5] & 0xff));
                    return true;
                default: return null;
            }
        });
        Network network = stub(Network.class, (m, a) ->
                m.getName().equals("createUdpSocket") ? socket : null);
        Util util = stub(Util.class, (m, a) -> {
            if (m.getName().equals("scheduleTimer")) {
                timers.remove(a[0]);
                timers.add((Util.Timer) a[0]);
            } else if (m.getName().equals("cancelTimer")) {
                timers.remove(a[0]);
            }
            return null;
        });
        EventQueue queue = stub(EventQueue.class, (m, a) -> {
            if (m.getName().equals("enqueue")) {
                ((EventQueue.Event) a[0]).process();
            }
            return null;
        });
        SodDataPlane plane = new SodDataPlane(0, queue, network,
                stub(Voice.class, (m, a) -> null),
                stub(VoicePrivacy.class, (m, a) -> null));
        processor = new CallProcessor(0, util, network, null, plane);
        processor.setListener(stub(CallProcessor.CallProcListener.class, (m, a) -> {
            if (m.getName().equals("onMediaSetup")) {
                return plane.start(13, (ConnectionParams) a[0], processor.getFlags(), processor.getCallId(),
                        false, 0, null);
            }
            StringBuilder b = new StringBuilder(m.getName());
            for (int i = 0; a != null && i < a.length; i++) {
                b.append(i == 0 ? " " : ",").append(a[i]);
            }
            events.add(b.toString());
            return null;
        }));
        assertTrue(processor.isActive());   // STOPPED -> OFFLINE
        processor.pause();                  // session up: OFFLINE -> IDLE
        events.clear();
    }

    private static ConnectionParams media() {
        ConnectionParams cp = new ConnectionParams();
        cp.address = new byte[]{127, 0, 0, 1};
        cp.port = 9000;
        return cp;
    }

    /** One server packet: callid16 seq 0 blob 0, then one element. */
    private void receive(int callId, int type, int... body) {
        Packet p = new Packet();
        p.pack16(callId);
        p.pack8(0);
        p.pack8(0);
        p.pack8(body.length + 1);
        p.pack8(type);
        for (int b : body) {
            p.pack8(b);
        }
        socketListener.packetInd(p);
    }

    private void fire(String timerName) {
        for (Util.Timer t : new ArrayList<>(timers)) {
            if (t.toString().endsWith(timerName)) {
                timers.remove(t);
                t.expired();
                return;
            }
        }
        throw new AssertionError("timer not running: " + timerName);
    }

    private void connectOutgoing() {
        processor.setupInvite(5, DP_ID, 777, media(), null, null, 0, false);
        receive(DP_ID, 26, 1);              // Ok
        sent.clear();
        events.clear();
    }

    @Test
    void outgoingCallIsAckedOnTheDataPlaneAndConnectsOnOk() {
        processor.setupInvite(5, DP_ID, 777, media(), null, null, 0, false);
        assertEquals(List.of("6/5"), sent);                      // TryingAck
        assertEquals(CallProcState.TRYING, processor.getState());
        assertEquals(777, processor.getCallId());

        receive(DP_ID + 1, 26, 1);                               // another call's packet: dropped
        assertEquals(CallProcState.TRYING, processor.getState());

        receive(DP_ID, 26, 1);
        assertEquals(List.of("6/5", "7/1"), sent);               // Ack
        assertEquals(CallProcState.CONNECTED, processor.getState());
        assertEquals(List.of("onSecureState false", "onStateChanged TRYING", "onStateChanged CONNECTED"), events);
    }

    @Test
    void incomingGroupCallWaitsForAckAndIsDroppedWhenOkIsNeverAcked() {
        processor.setupGroupCall(9, DP_ID, 778, false, false, false, media(), null, null, 0, 44, 3);
        assertEquals(List.of("26/9"), sent);                     // Ok
        assertEquals(CallProcState.MT_SETUP, processor.getState());
        assertTrue(events.contains("onGroupInvite false,false,44,3"));
        receive(DP_ID, 7, 9);                                    // Ack
        assertEquals(CallProcState.CONNECTED, processor.getState());

        processor.halt();
        assertTrue(processor.isActive());
        processor.pause();
        sent.clear();
        events.clear();
        processor.setupGroupCall(10, DP_ID, 779, false, false, false, media(), null, null, 0, 44, 3);
        fire("ResendTimer");
        fire("ResendTimer");
        fire("ResendTimer");
        assertEquals(List.of("26/10", "26/10", "26/10"), sent);
        assertTrue(events.contains("onGroupCallDropped " + CallDropReason.MT_SETUP_FAILURE + ",44,3"));
        assertTrue(events.contains("onCallEnd 12," + CallDropReason.MT_SETUP_FAILURE));
        assertEquals(CallProcState.IDLE, processor.getState());
    }

    @Test
    void floorIsRequestedGrantedReleasedAndIdled() {
        connectOutgoing();
        assertTrue(processor.requestFloor(null, null));
        receive(DP_ID, 14, 3, 0x01, 0x02);                       // FloorGrant seq 3, gss 0x0102
        assertEquals(2, processor.floorState());
        assertTrue(events.contains("onFloorGrant 258"));
        processor.releaseFloor();                                // nothing left to send: release now
        assertEquals(4, processor.floorState());
        receive(DP_ID, 17, 4);                                   // FloorIdle
        assertEquals(List.of("13/0", "8/3", "16/0", "18/4"), sent);
        assertEquals(0, processor.floorState());
        assertTrue(events.contains("onFloorIdle"));
    }

    @Test
    void floorReleasedBeforeTheGrantIsGivenStraightBack() {
        connectOutgoing();
        processor.requestFloor(null, null);
        processor.releaseFloor();
        receive(DP_ID, 14, 0, 0, 7);
        assertEquals(List.of("13/0", "8/0", "16/0"), sent);
        assertFalse(events.stream().anyMatch(e -> e.startsWith("onFloorGrant")));
        assertEquals(4, processor.floorState());
    }

    @Test
    void floorTakenIsAckedOnceReportedAndBlocksRequestsWithoutOverride() {
        connectOutgoing();
        receive(DP_ID, 4, 2, 5, 0, 9);                           // FloorTaken seq 2 by index 5, gss 9
        receive(DP_ID, 4, 2, 5, 0, 9);                           // repeat: acked only
        assertEquals(List.of("15/2", "15/2"), sent);
        assertEquals(1, events.stream().filter(e -> e.equals("onFloorTaken 5,false,9")).count());
        assertFalse(processor.requestFloor(null, null));
        fire("FloorTakenPingTimer");
        assertEquals("12/0", sent.get(2));                       // FloorTakenPing while listening
    }

    @Test
    void unansweredFloorRequestDropsTheCall() {
        connectOutgoing();
        processor.requestFloor(null, null);
        fire("FloorMsgResendTimer");
        fire("FloorMsgResendTimer");
        fire("FloorMsgResendTimer");
        assertEquals(List.of("13/0", "13/0", "13/0"), sent);
        assertEquals(CallProcState.IDLE, processor.getState());
        assertTrue(events.contains("onCallEnd 12," + CallDropReason.PACKET_TIMEOUT));
    }

    @Test
    void callEndsByByeCancelOrSupervision() {
        connectOutgoing();
        processor.endCall(2);
        assertEquals(CallProcState.BYE, processor.getState());
        receive(DP_ID, 25, 0);                                   // ByeAck
        assertEquals(CallProcState.IDLE, processor.getState());
        assertEquals("24/0", sent.get(0));
        assertTrue(events.contains("onCallEnd 2,0"));

        connectOutgoing();
        receive(DP_ID, 24, 6, 3 << 1);                           // server Bye, reason 3
        assertEquals(List.of("25/6"), sent);
        assertEquals("onCallEnd 3," + CallDropReason.REMOTE, events.get(0));
        assertEquals(CallProcState.IDLE, processor.getState());

        sent.clear();
        processor.setupInvite(6, DP_ID, 780, media(), null, null, 0, false);
        processor.endCall(2);
        receive(DP_ID, 23, 0);                                   // CancelAck
        assertEquals(List.of("6/6", "22/0"), sent);
        assertEquals(CallProcState.IDLE, processor.getState());

        connectOutgoing();
        fire("SupervisionTimer");
        assertEquals(List.of("onCallEnd 12," + CallDropReason.SUPERVISION, "onStateChanged IDLE",
                "onError SUPERVISION_FAILURE,null"), events);
    }
}
