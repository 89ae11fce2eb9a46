package com.milalia.eptt.core.messaging;

import static com.milalia.eptt.core.transaction.WebServiceFixture.stub;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.milalia.eptt.core.api.MessageManager;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageDeliveryStatus;
import com.milalia.eptt.core.common.OutgoingMessage;
import com.milalia.eptt.core.transaction.WebServiceFixture;
import com.milalia.eptt.jcommon.RealJsonParser;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Sending and reading messages through the message web service, and how its failures are reported. */
class MessageManagerImplTest {
    private final List<String> results = new ArrayList<>();
    private final List<Message> messages = new ArrayList<>();
    private final List<MessageDeliveryStatus> statuses = new ArrayList<>();
    private String answer;
    private final WebServiceFixture web = new WebServiceFixture(request -> answer);
    private MessageManagerImpl manager;

    @BeforeEach
    void setUp() {
        manager = new MessageManagerImpl(web.queue, web.network, new RealJsonParser(), web.voicePrivacy, web.processor, null);
        manager.registerObserver(stub(MessageManager.Observer.class, (m, a) -> {
            if (m.getName().equals("result")) {
                results.add(a[0] + "/" + a[1] + "/" + a[2]);
            } else if (m.getName().equals("message")) {
                messages.add((Message) a[0]);
            } else if (m.getName().equals("deliveryStatus")) {
                statuses.add((MessageDeliveryStatus) a[0]);
            }
            return null;
        }));
        manager.setUrl("http://127.0.0.1:8880/msgmanager.php");
        manager.setReady(true);
        manager.setActive(true);
    }

    @Test
    void sentTextGetsItsMidAndReadMessageCarriesTextAndImage() {
        answer = "{\"success\":{\"mid\":42}}";
        manager.sendMessage(new OutgoingMessage(new int[]{5, 6}, "hello", null));
        web.drain();
        String sent = web.requests.get(0);
        assertTrue(sent.contains("\"request\":\"sendMessage\""), sent);
        assertTrue(sent.contains("\"toContacts\":[5,6],\"content\":[{\"id\":0,\"type\":\"text/plain\",\"data\":\"hello\"}]"), sent);
        assertEquals(List.of("2/42/0"), results);

        answer = "{\"success\":{\"mid\":42,\"content\":[{\"id\":0,\"type\":\"text/plain\",\"data\":\"hello\"},"
                + "{\"id\":1,\"type\":\"image/jpeg\",\"data\":\"AAAA\"}]}}";
        manager.getMessage(42);
        web.drain();
        assertTrue(web.requests.get(1).contains("\"data\":{\"request\":\"getMessage\",\"mid\":42}"), web.requests.get(1));
        assertEquals(42, messages.get(0).mid);
        assertEquals("hello", messages.get(0).text);
        assertEquals("AAAA", messages.get(0).image);
    }

    @Test
    void deliveryTimesInSecondsBecomeTheirDates() {
        answer = "{\"success\":{\"mid\":42,\"receivers\":[{\"uid\":5,\"received\":true,\"receivedTimestamp\":1700000000,"
                + "\"opened\":true,\"openedTimestamp\":1700000060}]}}";
        manager.getMessageDeliveryStatus(42);
        web.drain();
        assertEquals(1700000000000L, statuses.get(0).receivers[0].receivedTimestamp.getTime());
        assertEquals(1700000060000L, statuses.get(0).receivers[0].openedTimestamp.getTime());
    }

    @Test
    void messageWithoutReceiverIsRefusedAndServerFailuresAreMapped() {
        manager.sendMessage(new OutgoingMessage("hello", null));
        web.drain();
        assertTrue(web.requests.isEmpty());

        answer = "{\"failure\":{\"code\":5,\"details\":\"no such message\"}}";
        manager.getMessage(7);
        web.drain();
        assertEquals(List.of("2/-1/3", "1/7/102"), results);
    }
}
