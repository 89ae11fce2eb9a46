/*
 * Implements the DB file store over one directory. loadFile and storeFile each start a new thread
 * that reads or writes a whole file and then reports through the registered observer, while
 * deleteFile, deleteAllFilesWithPrefix and reset act at once on the calling thread. The worker
 * threads read the directory when they run, not when they start, and call the observer without a
 * null check, so registerObserver must come before any load or store. Exceptions from the deletes
 * are caught and dropped.
 */
package com.milalia.eptt.dispatchcommon;

import com.milalia.eptt.core.platform.DB;
import com.milalia.eptt.core.platform.Debug;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;

public final class RealDb implements DB {
    /**
     * One of the files that reset removes.
     */
    private static final String TOKEN_FILE = "token-v2.txt";

    private DB.Observer observer = null;
    private File directory = null;

    public RealDb() {
    }

    /**
     * Same as setDirectory right after construction.
     */
    public RealDb(File directory) {
        setDirectory(directory);
    }

    /**
     * mkdir creates only the last level, so a missing parent leaves the directory absent and later
     * opens fail, reported through the observer.
     */
    public final void setDirectory(File directory) {
        this.directory = directory;
        if (!directory.isDirectory()) {
            directory.mkdir();
        }
    }

    // request methods
    @Override
    public final void registerObserver(DB.Observer observer) {
        this.observer = observer;
    }

    @Override
    public final void loadFile(String filename) {
        // Returns at once; the data arrives later through loadFileComplete or error on the loader
        // thread.
        RealDb.Loader reader = new RealDb.Loader(this, filename);
        new Thread(reader, "RealDbLoader").start();
    }

    @Override
    public final boolean storeFile(String filename, byte[] data) {
        // Returns true before the write is even tried; the outcome comes later through
        // storeFileComplete or error.
        RealDb.Storer writer = new RealDb.Storer(this, filename, data);
        new Thread(writer, "RealDbStorer").start();
        return true;
    }

    @Override
    public final void deleteFile(String filename) {
        if (directory != null) {
            try {
                File file = new File(directory, filename);
                file.delete();
            } catch (Exception e) {
            }
        } else {
            Debug.debug0(2, "DB: No directory. Cannot delete a file");
        }
    }

    @Override
    public final void deleteAllFilesWithPrefix(final String prefix) {
        if (directory != null) {
            try {
                // listFiles returns null when the directory cannot be listed, which the null check
                // below covers.
                File[] matchingFiles = directory.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return name.startsWith(prefix);
                    }
                });

                if (matchingFiles != null) {
                    for (File member : matchingFiles) {
                        if (member != null) {
                            member.delete();
                        }
                    }
                }
            } catch (Exception e) {
            }
        } else {
            Debug.debug0(2, "DB: No directory. Cannot delete all files");
        }
    }

    /**
     * Removes the token, contacts and groups files and every file starting with members-; other
     * files in the directory stay.
     */
    public final void reset() {
        Debug.debug0(8, "DB: reset");
        if (directory != null) {
            try {
                File file = new File(directory, TOKEN_FILE);
                file.delete();
            } catch (Exception e) {
            }
            try {
                File file = new File(directory, "contacts.txt");
                file.delete();
            } catch (Exception e) {
            }
            // group info
            try {
                File file = new File(directory, "groups.txt");
                file.delete();
            } catch (Exception e) {
            }
            // group members
            deleteAllFilesWithPrefix("members-");
        } else {
            Debug.debug0(2, "DB: No directory. Cannot reset.");
        }
    }

    private final class Loader implements Runnable {
        private RealDb db;
        private String filename;

        public Loader(RealDb db, String filename) {
            this.db = db;
            this.filename = filename;
        }

        @Override
        public final synchronized void run() {
            // Error code 2 is passed for a missing directory or an open failure, 0 for a read
            // failure.
            if (directory != null) {
                FileInputStream in;
                try {
                    File file = new File(directory, filename);
                    in = new FileInputStream(file);
                } catch (Exception e) {
                    Debug.debug3(2, "DB: Fail Reader.run: open: ", filename, ":", Debug.beSensitive(e.toString()));
                    db.observer.error(2, filename);
                    return;
                }
                byte[] data;
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Reads one byte at a time until read returns -1 at end of file.
                    int byt = in.read();
                    while (byt >= 0) {
                        baos.write(byt);
                        byt = in.read();
                    }
                    in.close();
                    data = baos.toByteArray();
                } catch (Exception e) {
                    Debug.debug3(2, "DB: Fail Reader.run: file.read: ", filename, ":", Debug.beSensitive(e.toString()));
                    Debug.exception(e);
                    try {
                        // Closes again after a failed read, ignoring any error from that close.
                        in.close();
                    } catch (Exception f) {
                    }
                    db.observer.error(0, filename);
                    return;
                }
                // Runs on the loader thread, not on the thread that called loadFile.
                db.observer.loadFileComplete(data);
            } else {
                Debug.debug0(2, "DB: No directory. Cannot load a file.");
                db.observer.error(2, filename);
            }
        }
    }

    private final class Storer implements Runnable {
        private RealDb db;
        private String filename;
        private byte[] data;

        public Storer(RealDb db, String filename, byte[] data) {
            this.db = db;
            this.filename = filename;
            this.data = data;
        }

        @Override
        public final synchronized void run() {
            if (directory != null) {
                FileOutputStream out;
                try {
                    File file = new File(directory, filename);
                    // FileOutputStream creates the file or truncates an existing one.
                    out = new FileOutputStream(file);
                } catch (Exception e) {
                    Debug.debug3(2, "DB: Writer.run: open: ", filename, ": ", Debug.beSensitive(e.toString()));
                    Debug.exception(e);
                    // Error code 0 is passed for an open failure or a missing directory, 1 for a
                    // write failure.
                    db.observer.error(0, filename);
                    return;
                }
                try {
                    out.write(data);
                    out.close();
                } catch (Exception e) {
                    Debug.debug3(2, "DB: Writer.run: write: ", filename, ": ", Debug.beSensitive(e.toString()));
                    Debug.exception(e);
                    try {
                        out.close();
                    } catch (Exception f) {
                    }
                    db.observer.error(1, filename);
                    return;
                }
                db.observer.storeFileComplete();
            } else {
                Debug.debug0(2, "DB: No directory. Cannot store a file.");
                db.observer.error(0, filename);
            }
        }
    }

}
