package com.milalia.eptt.core.dataplane;

import static com.milalia.eptt.core.signaling.SignalingFakes.stub;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.platform.EventQueue;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.Socket;
import com.milalia.eptt.core.platform.UdpSocket;
import com.milalia.eptt.core.platform.Voice;
import com.milalia.eptt.core.platform.VoicePrivacy;
import com.milalia.eptt.core.signaling.ConnectionParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Voice on the SoD data plane: the uplink framing of recorded blobs and the end of a burst, and the
 * downlink re-ordering of received blobs by their 8-bit sequence number.
 */
class SodDataPlaneTest {
    private final List<byte[]> sent = new ArrayList<>();
    private final List<Integer> played = new ArrayList<>();     // first byte of each played blob
    private final List<String> callbacks = new ArrayList<>();
    private Socket.Listener socketListener;
    private Voice.Observer voiceObserver;
    private SodDataPlane plane;

    @BeforeEach
    void setUp() {
        UdpSocket socket = stub(UdpSocket.class, (m, a) -> {
            switch (m.getName()) {
                case "registerListener": socketListener = (Socket.Listener) a[0]; return null;
                case "connect": socketListener.socketConnectedInd(); return true;
                case "sendPacket":
                    Packet pkt = (Packet) a[0];
                    sent.add(Arrays.copyOf(pkt.data, pkt.len));
                    return true;
                default: return null;
            }
        });
        Network network = stub(Network.class, (m, a) ->
                m.getName().equals("createUdpSocket") ? socket : null);
        Voice voice = stub(Voice.class, (m, a) -> {
            if (m.getName().equals("registerObserver") && a[1] != null) {
                voiceObserver = (Voice.Observer) a[1];
            } else if (m.getName().equals("playVoiceBlob")) {
                played.add((int) ((Voice.VoiceBlob) a[1]).data[0]);
            } else if (m.getName().equals("getVocoderFormat")) {
                return 3;
            }
            return null;
        });
        EventQueue queue = stub(EventQueue.class, (m, a) -> {
            if (m.getName().equals("enqueue")) {
                ((EventQueue.Event) a[0]).process();
            }
            return null;
        });
        plane = new SodDataPlane(1, queue, network, voice, stub(VoicePrivacy.class, (m, a) -> null));
        plane.setCallbacks(stub(DataPlane.Callbacks.class, (m, a) -> {
            if (m.getName().equals("onSendingDone")) {
                callbacks.add("onSendingDone " + a[0]);
            } else if (m.getName().equals("onPlayTones")) {
                callbacks.add("onPlayTones " + Arrays.toString((int[]) a[1]));
            } else if (m.getName().equals("onOk")) {
                callbacks.add("onOk " + a[0]);
            }
            return null;
        }));
        ConnectionParams cp = new ConnectionParams();
        cp.address = new byte[]{127, 0, 0, 1};
        cp.port = 9000;
        plane.start(13, cp, 0x21, 0, false, 0, null);
    }

    private void receiveVoice(int seq, int firstByte) {
        Packet p = new Packet();
        p.pack16(0x21);
        p.pack8(seq);
        p.pack8(2);
        p.pack8(firstByte);
        p.pack8(0);
        socketListener.packetInd(p);
    }

    private void receiveEncryptedVoice(int seq, int firstByte, int pad) {
        Packet p = new Packet();
        p.pack16(0x21);
        p.pack8(seq);
        p.pack8(3);
        p.pack8(1);     // pad length, then one voice byte and the pad byte
        p.pack8(firstByte);
        p.pack8(pad);
        socketListener.packetInd(p);
    }

    @Test
    void recordedBlobsGoOutWithTheShortHeaderAndTheBurstEndsWhenRecordingCompletes() {
        plane.startRecording(0);
        plane.startSending(0);
        Voice.VoiceBlob blob = new Voice.VoiceBlob(16);
        blob.data[0] = 9;
        blob.data[1] = 8;
        blob.length = 2;
        voiceObserver.recordedVoiceBlob(blob);
        voiceObserver.recordComplete();

        // dpId8 txSeq8 len8 blob, then the vocoder element 2 41 (0x80|3)
        assertEquals(List.of("[33, 0, 2, 9, 8, 2, 41, -125]"), sent.stream().map(Arrays::toString).toList());
        assertEquals(0, plane.getState());
        assertEquals(List.of("onSendingDone false"), callbacks);
    }

    @Test
    void receivedBlobsArePlayedInSequenceOrderAndLateOnesDropped() {
        plane.startPlaying(0);
        receiveVoice(5, 50);     // first blob sets the sequence
        receiveVoice(7, 70);     // ahead: held
        receiveVoice(6, 60);     // fills the gap, then the held one plays
        receiveVoice(5, 51);     // late: dropped
        receiveVoice(8, 80);
        assertEquals(List.of(50, 60, 70, 80), played);
    }

    @Test
    void anElementAfterPlayTonesWithSixTonesIsStillRead() {
        Packet p = new Packet();
        p.pack16(0x21);
        p.pack8(0);
        p.pack8(0);
        p.pack8(15);    // PlayTones: type, oper, count 6, six 16-bit tones
        p.pack8(46);
        p.pack8(1);
        p.pack8(6);
        for (int i = 1; i <= 5; i++) {
            p.pack16(i);
        }
        p.pack16(0x051a);
        p.pack8(2);     // then Ok with seq 4
        p.pack8(26);
        p.pack8(4);
        socketListener.packetInd(p);
        assertEquals(List.of("onPlayTones [1, 2, 3, 4, 5, 0]", "onOk 4"), callbacks);
    }

    @Test
    void aTalkerNameWithAMultiByteLetterIsSentWhole() {
        String encoding = Helpers.getSystemEncoding();
        Helpers.setSystemEncoding("utf8");
        try {
            plane.sendTalkerName(4, "Zoë");
        } finally {
            Helpers.setSystemEncoding(encoding);
        }
        // dpId8 0 0, then the talker name element: length 6, type 47, seq 4, "Zoë" as 4 UTF-8 bytes
        assertEquals("[33, 0, 0, 6, 47, 4, 90, 111, -61, -85]", Arrays.toString(sent.get(sent.size() - 1)));
    }

    @Test
    void aBlobWithBadPaddingIsDroppedAndTheNextOnePlaysAtOnce() {
        plane.setEncrypted(true);
        plane.startPlaying(0);
        receiveEncryptedVoice(5, 50, 0);
        receiveEncryptedVoice(6, 60, 9);   // padding not zero: dropped
        receiveEncryptedVoice(7, 70, 0);
        assertEquals(List.of(50, 70), played);
    }
}
