package com.milalia.eptt.core.transaction;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.milalia.eptt.core.platform.EventQueue;
import com.milalia.eptt.core.platform.HttpSocket;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.core.platform.VoicePrivacy;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Test fixture: a running transaction processor whose HTTP socket answers each web service
 * request from a function (JSON request to JSON answer), in the web service envelope with a
 * pass-through voice privacy layer, and an event queue that the test drains.
 */
public final class WebServiceFixture {
    public final ArrayDeque<EventQueue.Event> events = new ArrayDeque<>();
    public final java.util.List<String> requests = new ArrayList<>();
    public final EventQueue queue = stub(EventQueue.class, (m, a) -> m.getName().equals("enqueue") ? events.add((EventQueue.Event) a[0]) : null);
    public final VoicePrivacy voicePrivacy = stub(VoicePrivacy.class, (m, a) -> null);
    public final Network network;
    public final TransactionProcessor processor;

    public WebServiceFixture(Function<String, String> server) {
        HttpSocket.Listener[] listener = new HttpSocket.Listener[1];
        byte[][] post = new byte[1][];
        HttpSocket socket = stub(HttpSocket.class, (m, a) -> {
            switch (m.getName()) {
                case "registerListener": listener[0] = (HttpSocket.Listener) a[0]; break;
                case "setPostData": post[0] = (byte[]) a[0]; break;
                case "startTransaction": listener[0].dataInd(answer(server, post[0])); break;
                default: break;
            }
            return null;
        });
        network = stub(Network.class, (m, a) -> m.getName().equals("createHttpSocket") ? socket : null);
        processor = new TransactionProcessor(queue, network, stub(Util.class, (m, a) -> null), voicePrivacy);
        processor.setCallback(stub(TransactionProcessor.ProcessorCallback.class, (m, a) -> null));
        processor.resumeProcessing();
    }

    public void drain() {
        while (!events.isEmpty()) {
            events.poll().process();
        }
    }

    private byte[] answer(Function<String, String> server, byte[] post) {
        String body = new String(post, UTF_8);
        String request = body.substring(body.indexOf('{'), body.lastIndexOf('}') + 1);
        requests.add(request);
        StringBuilder plain = new StringBuilder("HMAC=0x" + "0".repeat(96) + "\r\n" + server.apply(request));
        while (plain.length() % 16 != 0) {
            plain.append('0');
        }
        return plain.toString().getBytes(UTF_8);
    }

    /** An interface whose calls go to answer; unanswered calls return true, zero, 4 bytes or null. */
    @SuppressWarnings("unchecked")
    public static <T> T stub(Class<T> type, BiFunction<Method, Object[], Object> answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, m, a) -> {
            Object result = answer.apply(m, a);
            Class<?> rt = m.getReturnType();
            if (result != null || rt == void.class) {
                return result;
            } else if (rt == boolean.class) {
                return true;
            } else if (rt.isPrimitive()) {
                return Array.get(Array.newInstance(rt, 1), 0);
            }
            return rt == byte[].class ? new byte[4] : null;
        });
    }
}
