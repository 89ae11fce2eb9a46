package com.milalia.eptt.dispatchcommon;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.milalia.eptt.core.platform.DB;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The list cache's store: files in one directory, results through the observer. */
class RealDbTest {
    @TempDir
    Path dir;

    /** Each observer callback: the loaded bytes, "stored" or "error:<code>". */
    private final LinkedBlockingQueue<Object> results = new LinkedBlockingQueue<>();

    private RealDb open() {
        RealDb db = new RealDb(dir.toFile());
        db.registerObserver(new DB.Observer() {
            public void loadFileComplete(byte[] data) { results.add(data); }
            public void storeFileComplete() { results.add("stored"); }
            public void error(int code, String message) { results.add("error:" + code); }
        });
        return db;
    }

    private Object next() throws InterruptedException {
        return results.poll(5, TimeUnit.SECONDS);
    }

    @Test
    void storeLoadAndDelete() throws Exception {
        RealDb db = open();
        byte[] data = "{\"contacts\":[1,2]}".getBytes();
        assertTrue(db.storeFile("contacts.txt", data));
        assertEquals("stored", next());
        db.loadFile("contacts.txt");
        assertArrayEquals(data, (byte[]) next());

        db.deleteFile("contacts.txt");
        db.loadFile("contacts.txt");
        assertEquals("error:2", next(), "a missing file is reported as an open failure");
    }

    @Test
    void resetRemovesTheListFilesOnly() throws Exception {
        for (String name : new String[] {"token-v2.txt", "contacts.txt", "groups.txt", "members-7", "members-9", "keep.txt"}) {
            Files.write(dir.resolve(name), new byte[] {1});
        }
        open().reset();
        assertEquals("[keep.txt]", java.util.Arrays.toString(dir.toFile().list()));

        RealDb db = open();
        db.deleteAllFilesWithPrefix("keep");
        assertFalse(new File(dir.toFile(), "keep.txt").exists());
    }
}
