package com.milalia.eptt.jcommon;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.platform.Socket;
import com.milalia.eptt.core.platform.TcpSocket;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Signalling framing over loopback: 0xFE 0xFE, a 16-bit length, then the packet. */
class RealTcpSocketTest {
    @Test
    void framesBothWaysAndSkipsBytesBeforeTheMarker() throws Exception {
        LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<>();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            TcpSocket socket = new RealNetwork().createTcpSocket(false);
            socket.registerListener(new Socket.Listener() {
                public void socketConnectedInd() { events.add("connected"); }
                public void error(int err, String debug) { events.add("error"); }
                public void packetInd(Packet p) { events.add(Arrays.copyOf(p.data, p.len)); }
            });
            assertTrue(socket.connect("127.0.0.1", server.getLocalPort(), 5));
            try (java.net.Socket peer = server.accept()) {
                assertEquals("connected", events.poll(5, TimeUnit.SECONDS));

                OutputStream out = peer.getOutputStream();
                out.write(new byte[] {7, 7, (byte) 0xFE, (byte) 0xFE, 0, 3, 'a', 'b', 'c'});
                out.flush();
                assertArrayEquals("abc".getBytes(), (byte[]) events.poll(5, TimeUnit.SECONDS));

                Packet p = new Packet(16);
                p.pack8('x');
                p.pack8('y');
                socket.sendPacket(p);
                byte[] frame = new byte[6];
                new DataInputStream(peer.getInputStream()).readFully(frame);
                assertArrayEquals(new byte[] {(byte) 0xFE, (byte) 0xFE, 0, 2, 'x', 'y'}, frame);
            }
            assertEquals("error", events.poll(5, TimeUnit.SECONDS), "the peer closing is reported");
            socket.close();
        }
    }

    @Test
    void aSocketAskedForTlsSendsNoPlaintextToAPlainServer() throws Exception {
        LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<>();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            TcpSocket socket = new RealNetwork().createTcpSocket(true);
            socket.registerListener(new Socket.Listener() {
                public void socketConnectedInd() { events.add("connected"); }
                public void error(int err, String debug) { events.add("error"); }
                public void packetInd(Packet p) { events.add(Arrays.copyOf(p.data, p.len)); }
            });
            assertTrue(socket.connect("127.0.0.1", server.getLocalPort(), 5));
            try (java.net.Socket peer = server.accept()) {
                Packet p = new Packet(16);
                p.pack8('x');
                p.pack8('y');
                for (int i = 0; i < 500 && !socket.sendPacket(p); i++) {
                    Thread.sleep(10);
                }
                peer.setSoTimeout(5000);
                assertEquals(0x16, peer.getInputStream().read(), "a TLS handshake record comes first, not the frame marker");
            }
            assertEquals("error", events.poll(5, TimeUnit.SECONDS), "the failed handshake is reported, never a connection");
            socket.close();
        }
    }
}
