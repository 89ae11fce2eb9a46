package com.milalia.eptt.core.list;

import static com.milalia.eptt.core.transaction.WebServiceFixture.stub;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.milalia.eptt.core.api.ListManager;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.DndState;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.ListManagementResponse;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.core.transaction.WebServiceFixture;
import com.milalia.eptt.jcommon.RealJsonParser;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Blocking, favorites and search through the list manager web service. */
class ListManagerImplTest {
    private final List<String> results = new ArrayList<>();
    private String answer = "{\"success\":{\"version\":1}}";
    private final WebServiceFixture web = new WebServiceFixture(request -> answer);
    private int failed = 0;
    private ListManagerImpl manager;

    @BeforeEach
    void setUp() {
        manager = new ListManagerImpl(web.queue, web.network, new RealJsonParser(), web.voicePrivacy, web.processor,
                stub(Util.class, (m, a) -> null));
        manager.registerObserver(stub(ListManager.Observer.class, (m, a) -> {
            if (m.getName().equals("result")) {
                results.add(String.valueOf(a[0]));
            } else if (m.getName().equals("searchResults")) {
                results.add(a[0] + ":" + ((ListManagementResponse.LmEntry[]) a[2])[0].name); // total results first
            }
            return null;
        }));
        manager.setServerUrl("http://127.0.0.1:8880/listmanager.php");
        manager.setReady(true);
    }

    @Test
    void blockNamesTheEntryAndAFailedUnblockCallsBack() {
        ContactList.Entry alice = new ContactList.Entry();
        alice.id = 5;
        manager.setEntryDnd(new DndState(alice, true), () -> failed++);
        web.drain();
        assertTrue(web.requests.get(0).contains("\"data\":{\"request\":\"blockContacts\",\"uids\":[5]}"), web.requests.get(0));
        assertEquals(0, failed);
        assertTrue(results.isEmpty());

        answer = "{\"failure\":{\"code\":2}}";
        GroupList.Entry team = new GroupList.Entry();
        team.id = 9;
        manager.setEntryDnd(new DndState(team, false), () -> failed++);
        web.drain();
        assertTrue(web.requests.get(1).contains("\"data\":{\"request\":\"unblockGroups\",\"gids\":[9]}"), web.requests.get(1));
        assertEquals(1, failed);
        assertEquals(List.of("3"), results);
    }

    @Test
    void favoriteAndSearchRequestsCarryTheirFields() {
        manager.setFavoriteContact(5, true);
        web.drain();
        assertTrue(web.requests.get(0).contains("\"data\":{\"group\":0,\"id\":5,\"state\":1,\"request\":\"setFavorite\"}"), web.requests.get(0));

        answer = "{\"success\":{\"totalResults\":1,\"pageNumber\":0,\"results\":[{\"id\":9,\"name\":\"Team\"}]}}";
        manager.search(true, "Te");
        web.drain();
        assertTrue(web.requests.get(1).contains("\"data\":{\"type\":1,\"value\":\"Te\",\"request\":\"search\",\"itemsPerPage\":1000}"), web.requests.get(1));
        assertEquals(List.of("0", "1:Team"), results);
    }
}
