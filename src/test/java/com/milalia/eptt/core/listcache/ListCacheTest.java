package com.milalia.eptt.core.listcache;

import static com.milalia.eptt.core.transaction.WebServiceFixture.stub;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.platform.DB;
import com.milalia.eptt.core.transaction.WebServiceFixture;
import com.milalia.eptt.jcommon.RealJsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The list cache with its list syncer, transaction processor and JSON parser: lists come from the
 * DB files or the list web service, new list versions are fetched, and failures are reported.
 */
class ListCacheTest {
    private final Map<String, byte[]> files = new HashMap<>();
    private final java.util.List<List> loaded = new ArrayList<>();
    private final java.util.List<int[]> errors = new ArrayList<>();
    private final RealJsonParser parser = new RealJsonParser();
    private final WebServiceFixture web = new WebServiceFixture(this::answer);
    private int contactsVersion = 7;
    private String failure = null;
    private ListCache cache;

    @BeforeEach
    void setUp() {
        cache = new ListCache(web.queue, new MemoryDb(), web.network, web.voicePrivacy, parser, web.processor);
        cache.addListener(stub(ListCache.Listener.class, (m, a) -> {
            if (m.getName().equals("onListLoaded")) {
                loaded.add((List) a[0]);
            } else if (m.getName().equals("onError")) {
                errors.add(new int[]{(Integer) a[0], (Integer) a[1], (Integer) a[2]});
            }
            return null;
        }));
        cache.setConfig("http://127.0.0.1:8880/list.php", "token", false, 0);
        cache.enableKeys();
    }

    @Test
    void listsThatCannotBeLoadedAreFetchedDeliveredAndStored() {
        files.put("contacts.txt", "{\"type\":0,\"version\":".getBytes(UTF_8)); // cut off; groups.txt is missing
        cache.start();
        web.drain();

        assertEquals(2, web.requests.size());
        assertTrue(web.requests.get(0).contains("\"data\":{\"type\":\"contacts\",\"id\":0,\"version\":5}"), web.requests.get(0));
        assertEquals(2, loaded.size());
        assertEquals(7, loaded.get(0).version);
        assertEquals(1, loaded.get(1).type);
        assertEquals(7, storedVersion("contacts.txt", 0));
        assertEquals(3, storedVersion("groups.txt", 1));
        assertTrue(errors.isEmpty());
    }

    @Test
    void memberFileHoldingAnotherGroupIsFetchedInstead() {
        cache.start();
        web.drain();
        files.put("members-42.txt", ("{\"type\":3,\"version\":1,\"name\":\"Team\",\"id\":7,"
                + "\"entries\":[{\"id\":5,\"username\":\"alice\",\"userId\":5}]}").getBytes(UTF_8));
        cache.loadList(3, 42);
        for (int i = 0; i < 100 && !web.events.isEmpty(); i++) {
            web.events.poll().process();
        }

        assertTrue(web.events.isEmpty(), "the cache keeps reloading members-42.txt");
        assertTrue(web.requests.get(2).contains("\"members\",\"id\":42"), web.requests.get(2));
        assertEquals(2, loaded.get(loaded.size() - 1).version);
    }

    @Test
    void resetWhileTheContactsFileLoadsStillLoadsBothListsFromTheirFiles() {
        files.put("contacts.txt", ("{\"type\":0,\"version\":7,\"name\":\"Contacts\","
                + "\"entries\":[{\"id\":5,\"username\":\"alice\"}]}").getBytes(UTF_8));
        files.put("groups.txt", ("{\"type\":1,\"version\":3,\"name\":\"Groups\","
                + "\"entries\":[{\"id\":9,\"name\":\"Team\",\"isReceiver\":true}]}").getBytes(UTF_8));
        cache.start(); // the contacts file load is under way
        cache.reset(false);
        web.drain();

        assertTrue(web.requests.isEmpty(), "a list was fetched though its file is readable");
        assertEquals(1, loaded.get(loaded.size() - 1).type);
        assertEquals(3, loaded.get(loaded.size() - 1).version);
        assertTrue(errors.isEmpty());
    }

    @Test
    void newVersionIsFetchedAndRepeatedVersionMismatchIsReported() {
        cache.start();
        web.drain();
        contactsVersion = 8;
        cache.ensureListVersion(0, 0, 8);
        web.drain();
        assertEquals(8, loaded.get(loaded.size() - 1).version);
        assertEquals(8, storedVersion("contacts.txt", 0));

        // The server keeps answering version 8 while it announces 9: three tries, then an error.
        for (int i = 0; i < 3; i++) {
            cache.ensureListVersion(0, 0, 9);
            web.drain();
        }
        int sent = web.requests.size();
        cache.ensureListVersion(0, 0, 9);
        web.drain();
        assertEquals(sent, web.requests.size());
        assertEquals(1, errors.size());
        assertArrayEquals(new int[]{5, 0, 0}, errors.get(0));

        cache.clearListFetchFailures();
        web.drain();
        assertTrue(web.requests.subList(sent, web.requests.size()).stream().anyMatch(r -> r.contains("\"contacts\"")));
    }

    @Test
    void failureAnswerIsReportedForEachWaitingList() {
        failure = "{\"code\":2}";
        cache.start();
        web.drain();

        assertEquals(2, errors.size());
        assertArrayEquals(new int[]{4, 0, 0}, errors.get(0));
        assertArrayEquals(new int[]{4, 1, 1}, errors.get(1)); // contacts and groups carry their type as id
        assertTrue(loaded.isEmpty());
        assertNull(files.get("contacts.txt"));
    }

    private int storedVersion(String file, int type) {
        return parser.parseListFile(new String(files.get(file), UTF_8), type).version;
    }

    /** The list web service. */
    private String answer(String request) {
        if (failure != null) {
            return "{\"failure\":" + failure + "}";
        } else if (request.contains("\"members\"")) {
            return "{\"success\":{\"type\":3,\"version\":2,\"name\":\"Team\",\"id\":42,"
                    + "\"entries\":[{\"id\":5,\"username\":\"alice\",\"userId\":5}]}}";
        } else if (request.contains("\"contacts\"")) {
            return "{\"success\":{\"type\":0,\"version\":" + contactsVersion
                    + ",\"name\":\"Contacts\",\"entries\":[{\"id\":5,\"username\":\"alice\"}]}}";
        }
        return "{\"success\":{\"type\":1,\"version\":3,\"name\":\"Groups\",\"entries\":[{\"id\":9,\"name\":\"Team\",\"isReceiver\":true}]}}";
    }

    /** File store in memory; a missing file is a load error. */
    private final class MemoryDb implements DB {
        private Observer observer;

        @Override
        public void registerObserver(Observer observer) {
            this.observer = observer;
        }

        @Override
        public void loadFile(String filename) {
            byte[] data = files.get(filename);
            if (data == null) {
                observer.error(1, filename + " not found");
            } else {
                observer.loadFileComplete(data);
            }
        }

        @Override
        public boolean storeFile(String filename, byte[] data) {
            files.put(filename, data);
            observer.storeFileComplete();
            return true;
        }

        @Override
        public void deleteFile(String filename) {
            files.remove(filename);
        }

        @Override
        public void deleteAllFilesWithPrefix(String prefix) {
            files.keySet().removeIf(name -> name.startsWith(prefix));
        }
    }
}
