/*
 * Stores named files in one directory and reports results to a single registered observer.
 * loadFile and storeFile each start a new thread. A Loader reads the whole file into a byte array;
 * a Storer writes the given bytes. When the work succeeds, the thread calls loadFileComplete or
 * storeFileComplete on the observer. When it fails, the thread calls error with a code: 2 if
 * opening for read fails, 0 if reading or opening for write fails, 1 if writing fails. The workers
 * call the observer without a null check, so registerObserver must come before any load or store.
 * The delete methods run on the caller's thread and ignore failures.
 */
package com.milalia.eptt.dispatchcommon;

import com.milalia.eptt.core.platform.DB;
import com.milalia.eptt.core.platform.Debug;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;

public final class RealDb implements DB
{
    /**
     * One of the fixed files that reset() removes.
     */
    private final static String TOKEN_FILE = "token-v2.txt";

    private Observer observer = null;
    private File directory;

    public RealDb(File directory)
    {
        this.directory = directory;
        // mkdir creates only the last path component, and its result is not checked.
        if (!directory.isDirectory()) { directory.mkdir(); }
    }

    //
    // implements DB
    //
    final public void registerObserver(Observer observer) { this.observer = observer; }

    /**
     * Returns at once; the data or the error reaches the observer from the new thread. Two calls
     * on the same name run in no fixed order.
     */
    final public void loadFile(String name) { (new Thread(new Loader(this, name), "RealDbLoader")).start(); }
    /**
     * Always returns true before writing starts; failures are reported only through
     * observer.error.
     */
    final public boolean storeFile(String name, byte[] data) { (new Thread(new Storer(this, name, data), "RealDbStorer")).start(); return true; }

    final public void deleteFile(String name) { try { File f = new File(directory, name); f.delete(); } catch (Exception e) {}
    }
    /**
     * Matches plain file names in this directory by prefix; a null listFiles result, for example
     * from an unreadable directory, deletes nothing.
     */
    final public void deleteAllFilesWithPrefix(final String prefix) {
        try {
            File[] files;
            if ((files = directory.listFiles(new FilenameFilter() {
                    public boolean accept(File dir, String name) { return name.startsWith(prefix); }
                })) != null) {
                for (File f : files) { if (f != null) { f.delete(); } }
            }
        } catch (Exception e) {}
    }

    final public void reset() {
        Debug.debug0(8, "DB: reset");
        try { File f = new File(directory, TOKEN_FILE); f.delete(); } catch (Exception e) {}
        try { File f = new File(directory, "contacts.txt"); f.delete(); } catch (Exception e) {}
        try { File f = new File(directory, "groups.txt"); f.delete(); } catch (Exception e) {}
        deleteAllFilesWithPrefix("members-");
        // Deletes numbered files from 0.txt through 510.txt, one try per file, so a single failure
        // does not stop the rest.
        for (int i = 0; i < 511; i++) { try { File f = new File(directory, i + ".txt"); f.delete(); } catch (Exception e) {} }
    }

    //
    // helper class
    //

    final private class Loader implements Runnable
    {
        private RealDb db;

        private String filename;

        public Loader(RealDb owner, String name)
        {
            db = owner;
            this.filename = name;
        }

        /**
         * Synchronized on this Loader, and each load gets a new Loader, so separate loads do not
         * wait for each other.
         */
        final public synchronized void run()
        {
            FileInputStream fis = null;
            try
            {
                File file = new File(directory, filename);
                fis = new FileInputStream(file);
            }
            catch (Exception e)
            {
                Debug.debug1(2, "DB: Fail Reader.run: open: ", e.getClass());
                Debug.debug3(32, "DB: Fail Reader.run: open: ", filename, ":", e.toString());
                db.observer.error(2, e.toString());
                return;
            }

            byte[] data;
            try
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Reads one byte at a time until read returns -1, so an empty file gives a
                // zero-length array.
                int b = fis.read();
                while (b >= 0)
                {
                    baos.write(b);
                    b = fis.read();
                }
                fis.close();
                fis = null;
                data = baos.toByteArray();
            }
            catch (Exception e)
            {
                Debug.debug1(2, "DB: Fail Reader.run: file.read: ", e.getClass());
                Debug.debug3(32, "DB: Fail Reader.run: file.read: ", filename, ":", e.toString());
                Debug.exception(e);
                try
                {
                    fis.close();
                    fis = null;
                }
                catch (Exception e2)
                {
                }
                db.observer.error(0, e.toString());
                return;
            }

            // Called on the loader thread, not on the thread that called loadFile.
            db.observer.loadFileComplete(data);
        }
    }

    final private class Storer implements Runnable
    {
        private RealDb db;

        private String filename;

        private byte[] data;

        public Storer(RealDb owner, String name, byte[] data)
        {
            db = owner;
            this.filename = name;
            this.data = data;
        }

        final public synchronized void run()
        {
            FileOutputStream fos = null;
            try
            {
                File file = new File(directory, filename);
                // Creates the file, or truncates an existing one, before any bytes are written.
                fos = new FileOutputStream(file);
            }
            catch (Exception e)
            {
                Debug.debug1(2, "DB: Writer.run: open: ", e.getClass());
                Debug.debug3(32, "DB: Writer.run: open: ", filename, ": ", e.toString());
                Debug.exception(e);
                db.observer.error(0, e.toString());
                return;
            }

            try
            {
                fos.write(data);
                fos.close();
                fos = null;
            }
            catch (Exception e)
            {
                Debug.debug1(2, "DB: Writer.run: write: ", e.getClass());
                Debug.debug3(32, "DB: Writer.run: write: ", filename, ": ", e.toString());
                Debug.exception(e);
                try
                {
                    fos.close();
                    fos = null;
                }
                catch (Exception e2)
                {
                }
                db.observer.error(1, e.toString());
                return;
            }

            // Reached only after the stream has been written and closed.
            db.observer.storeFileComplete();
        }
    }
}
