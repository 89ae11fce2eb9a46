package com.milalia.eptt.core.signaling;

import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.platform.EventQueue;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.Socket;
import com.milalia.eptt.core.platform.TcpSocket;
import com.milalia.eptt.core.platform.Util;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

/**
 * Test platform for the signalling classes: events run at once, timers are only recorded, and one
 * fake TCP socket records what is sent and hands received packets to the connection.
 */
public final class SignalingFakes {
    public final Map<Util.Timer, Long> timers = new LinkedHashMap<>();
    public final List<Packet> sent = new ArrayList<>();
    public Socket.Listener socketListener;
    public int closed;

    public final Util util = stub(Util.class, (m, a) -> switch (m.getName()) {
        case "getTimeMs" -> 1000000L;
        case "scheduleTimer" -> timers.put((Util.Timer) a[0], (Long) a[1]) == null;
        case "cancelTimer" -> timers.remove(a[0]);
        case "isTimerRunning" -> timers.containsKey(a[0]);
        default -> null;
    });

    public final TcpSocket tcp = stub(TcpSocket.class, (m, a) -> switch (m.getName()) {
        case "registerListener" -> socketListener = (Socket.Listener) a[0];
        case "sendPacket" -> sent.add((Packet) a[0]);
        case "connect" -> true;
        case "close" -> closed++;
        default -> null;
    });

    public final Network network = stub(Network.class, (m, a) -> switch (m.getName()) {
        case "createTcpSocket" -> tcp;
        case "resolveHostname", "isLowerLayerUp" -> true;
        default -> null;
    });

    public final EventQueue events = stub(EventQueue.class, (m, a) -> {
        if (m.getName().equals("enqueue")) {
            ((EventQueue.Event) a[0]).process();
        }
        return null;
    });

    /**
     * Proxy for an interface; unanswered calls return null, 0 or false.
     */
    @SuppressWarnings("unchecked")
    public static <T> T stub(Class<T> type, BiFunction<Method, Object[], Object> answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            Object r = m.getDeclaringClass() == Object.class ? null : answer.apply(m, a);
            Class<?> rt = m.getReturnType();
            if (rt == void.class) {
                return null;
            }
            return r == null && rt.isPrimitive() ? Array.get(Array.newInstance(rt, 1), 0) : r;
        });
    }

    public static Network.IpAddress address() {
        Network.IpAddress address = new Network.IpAddress();
        address.address = new byte[]{10, 0, 0, 1};
        return address;
    }

    /**
     * Runs the socket through DNS lookup and connect to CONNECTED.
     */
    public void connect(SignalingConnection connection) {
        connection.connect(false, "localhost", 8881, false);
        connection.onDnsResult("localhost", new Network.IpAddress[]{address()});
        socketListener.socketConnectedInd();
    }

    /**
     * Delivers bytes as a packet received on the fake socket.
     */
    public void receive(int... bytes) {
        Packet p = new Packet();
        for (int b : bytes) {
            p.pack8(b);
        }
        socketListener.packetInd(p);
    }
}
