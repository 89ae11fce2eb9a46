/*
 * Sends debug output both to an Observer and to a ring of files named debug-0, debug-1 and so on
 * in one directory, as the single Debug sink held in the inherited static out. create closes any
 * previous instance's files, builds a new one that picks which file to resume, and resets the
 * filter. Each message from output or exception goes to the observer by level, then is queued in a
 * static list. Once the list reaches bufferFlushSize entries, flush writes them all, switching
 * first to the next file in the ring when none is open, the open one is over a day old, or it has
 * grown past maxFileSize.
 */
package com.milalia.eptt.jcommon;

import com.fennora.AddressEncryptor;
import com.milalia.eptt.core.platform.Debug;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.crypto.KeyGenerator;

public class Debugger extends Debug {

    public static final int DEFAULT_maxDebugFiles = 10;
    private static final int BUFFER_LENGTH = 256;
    private static final int BUFFER_FLUSH_SIZE = 20; // flush every x number of buffers
    /**
     * Static and shared by every instance; it counts queued messages, not bytes, and a value of 1
     * or less writes on every message.
     */
    private static int bufferFlushSize = BUFFER_FLUSH_SIZE;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, measured from when the file was opened, since
     * lastLogTime is set only there.
     */
    private static final long LOG_ROTATION_DURATION = 24 * 60 * 60 * 1000; // 24 hours
    /**
     * Compared against File.length(), so it is a byte count.
     */
    private static final long DEFAULT_maxFileSize = 1000000;
    private static final String DEBUG_FILENAME_PREFIX = "debug-";
    private final int maxDebugFiles;
    private final long maxFileSize;
    private static final String TIMESTAMP_FORMAT = "MM-dd HH:mm:ss.SSS z";
    /**
     * SimpleDateFormat is not safe for concurrent use, so getTime locks on it.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.US);
    /**
     * Static, so messages still queued when create replaces the instance stay here and are written
     * by the next instance's flush; closeFile does not drain it.
     */
    private static final List<StringBuffer> buffers = new LinkedList<>();
    private final Observer observer;

    private PrintStream fout = null;
    private File currentDebugFile = null; // current open file
    private long lastLogTime = 0; // msecs
    private final String directory;
    /**
     * Index that openNewFile opens next; after a successful open it already points one past the
     * file in use.
     */
    private int nextDebugFileNum = 0;

    private final EventLogger eventLogger;

    /**
     * Masks addresses with a key made once per run, so logs of one run can be compared but not
     * read back.
     */
    private AddressEncryptor addressEncryptor;

    public interface Observer {
        // where to forward debug output to parent, like a console or a status field
        void i(String msg);
        void s(String msg);
        void e(String msg);
        void w(String msg);
        void exception(String msg, Throwable e);
        void event(String msg);
    }

    public static void create(String dirName, Observer observer) {
        create(dirName, observer, DEFAULT_maxDebugFiles, DEFAULT_maxFileSize);
    }
    /**
     * The old instance's files are closed before out is replaced; setFilter(255) then replaces any
     * filter set earlier.
     */
    public static void create(String dirName, Observer observer, int maxDebugFiles, long maxFileSize) {
        Debugger existing;
        if ((existing = getInstance()) != null) {
            existing.eventLogger.closeFile();
            existing.closeFile();
        }
        out = new Debugger(dirName, observer, maxDebugFiles, maxFileSize);
        setFilter(255);
    }

    public static void destroy() {
        if (out != null) {
            ((Debugger) out).eventLogger.closeFile();
            ((Debugger) out).closeFile();
        }
        // getInstance returns null from here until the next create.
        out = null;
    }

    public static void setBufferFlushSize(int newSize) {
        bufferFlushSize = newSize;
    }

    public static Debugger getInstance() {
        return (Debugger) out;
    }

    private Debugger(String directory, Observer observer, int maxDebugFiles, long maxFileSize) {
        this.observer = observer;
        this.directory = directory;
        this.maxDebugFiles = maxDebugFiles;
        this.maxFileSize = maxFileSize;

        // Built before the null check, so the event log exists even with no debug directory.
        eventLogger = new EventLogger(directory);

        if (directory == null) {
            w("", "Fail directory null");
            return;
        }

        String path = directory;

        File logDir = new File(path);
        logDir.mkdirs();
        // Only warns; the later open in openNewFile then fails and reports through the observer.
        if (!logDir.exists())
            observer.w("Fail invalid directory");

        boolean append = determineStartingFileNum();
        openNewFile(append);
    }

    /**
     * Scans debug-0 through debug-(maxDebugFiles-1) and keeps the file with the latest
     * lastModified. File.lastModified returns 0 for a missing file, which still beats
     * Long.MIN_VALUE, so with no files at all debug-0 is chosen with length 0 and appended to. If
     * the chosen file is too long, the index moves on and wraps, and the next file is overwritten.
     * For example, with 10 files a full debug-9 leads to a fresh debug-0.
     */
    private boolean determineStartingFileNum() {
        // do not know which file to start writing
        // test all files and determine that one with the most recent date
        // and with a size < max. already existing
        int mostFortuneteFileNumber = -1;
        long mostRecentTimeStamp = Long.MIN_VALUE;
        long length = 0;
        for (int i = 0; i < maxDebugFiles; ++i) {
            File dfile;
            if ((dfile = getDebugFile(i)) != null) {
                long modified;
                if ((modified = dfile.lastModified()) > mostRecentTimeStamp) {
                    mostRecentTimeStamp = modified;
                    mostFortuneteFileNumber = i;
                    length = dfile.length();
                }
            }
        }

        if (mostFortuneteFileNumber != -1) {
            nextDebugFileNum = mostFortuneteFileNumber;
        }
        // A file exactly maxFileSize bytes long is still appended to.
        boolean append = length <= maxFileSize;

        // advance to the next index
        if (!append) {
            nextDebugFileNum = (nextDebugFileNum + 1) % maxDebugFiles;
        }

        return append;
    }

    public String getDebugDirectory() {
        return directory;
    }

    private String getDebugFileName(int i) {
        return directory + "/" + DEBUG_FILENAME_PREFIX + i;
    }

    public File getDebugFile(int i) {
        return new File(getDebugFileName(i));
    }

    public int getMaxDebugFiles() {
        return maxDebugFiles;
    }


    // try to open the log file. if we can't, throw out the log data
    private synchronized void openNewFile(boolean append) {
        observer.i(getTime() + ": openNewFile: " + nextDebugFileNum
                 + ", append: " + append + ", 0x" + Integer.toHexString(getFilter()).toUpperCase(Locale.getDefault()));

        currentDebugFile = getDebugFile(nextDebugFileNum);

        try {
            if (fout != null) {
                fout.close();
                fout = null;
            }

            // append false truncates the file, which is how older files in the ring get reused.
            fout = new PrintStream(new FileOutputStream(currentDebugFile, append));
            lastLogTime = System.currentTimeMillis();
            // Advanced only on success; after a failure fout stays null and the same index is
            // retried on the next flush.
            nextDebugFileNum = (nextDebugFileNum + 1) % maxDebugFiles;
        } catch (FileNotFoundException ex) {
            observer.e("FAILURE OPENING NEW FILE: " + currentDebugFile);
            return;
        }
    }

    /**
     * Only closes the stream; queued messages are neither written nor cleared.
     */
    private synchronized void closeFile() {
        if (fout != null) {
            fout.close();
            fout = null;
        }
    }

    @Override // private Debug
    protected synchronized void output(int level, StringBuffer logMessage) {
        // Any level not listed reaches the file only.
        switch (level) {
            case DEBUG:
            case VERBOSE:
                observer.i(logMessage.toString());
                break;
            case DEBUG_SENSITIVE:
            case SENSITIVE_VERBOSE:
                observer.s(logMessage.toString());
                break;

            case WARN:
                observer.w(logMessage.toString());
                break;

            case ERROR:
            case STATE:
            case EXCEPTION:
                observer.e(logMessage.toString());
                break;

            default:
                break;
        }

        try {
            // The timestamp is added after the observer call, so only the file copy carries it.
            logMessage.insert(0, getTime() + ": ");
        } catch (StringIndexOutOfBoundsException e) {
            observer.w("Failed to insert time into message: " + BUFFER_LENGTH + ": " + logMessage.length() + ": " + logMessage);
        }

        buffers.add(logMessage);

        int size = buffers.size();
        if (size >= bufferFlushSize) {
            flush();
        }
    }

    @Override // private Debug
    protected synchronized void exception(int level, StringBuffer logMessage, Throwable e) {
        observer.exception(logMessage != null ? logMessage.toString() : null, e);

        buffers.add(logMessage);

        if (e != null) {
            synchronized (this) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                pw.flush();
                pw.close();

                buffers.add(sw.getBuffer());
            }
        }

        int size = buffers.size();
        if (size >= bufferFlushSize) {
            flush();
        }
    }

    // optionally flushes the event log as well
    public void flush(boolean flushEvents) {
        if (flushEvents) {
            eventLogger.flush();
        }
        flush();
    }

    public synchronized void flush() {
        // open a new file if none is open, the current one is too old or too large
        if (fout == null
            || currentDebugFile == null
            || System.currentTimeMillis() - lastLogTime > LOG_ROTATION_DURATION
            || currentDebugFile.length() > maxFileSize) {

            // Called with append false, so rotation always starts the next file from empty.
            openNewFile(false);
        }

        if (fout != null) {
            int size = buffers.size();
            for (int i = 0; i < size; ++i) {
                try {
                    // An entry that fails to convert or write is skipped so the rest still get
                    // written.
                    fout.append(buffers.get(i).toString());
                    fout.append("\n");
                } catch (Exception e) {
                    // we have a buffer with invalid content
                }
            }
            fout.flush();
        } else {
            observer.e("DEBUGGER: FLUSH FAILURE. CLEARING BUFFERS");
        }

        // Cleared on both paths, so after a failed open these messages are lost rather than
        // retried.
        buffers.clear();
    }

    @Override // Debug
    protected synchronized StringBuffer allocateStringBuffer() {
        // we cannot use a cache of buffers since this
        // MUST be synchronized and synchronizing on a pool kills performance
        return new StringBuffer(BUFFER_LENGTH);
    }

    public static String getTime() {
        synchronized (sdf) {
            return sdf.format(Calendar.getInstance().getTime());
        }
    }

    // Following methods simply for naming when coding (vs using debug2 with a level)


    public static void i(String tag, String payload)
    {
        debug2(8, tag, " ", payload);
    }

    public static void v(String tag, String payload)
    {
        debug2(64, tag, " ", payload);
    }

    public static void s(String tag, String payload)
    {
        debug2(32, tag, " ", payload);
    }

    public static void sv(String tag, String payload)
    {
        debug2(96, tag, " ", payload);
    }

    public static void e(String tag, String payload)
    {
        debug2(1, tag, " ", payload);
    }

    public static void e(String tag, String payload, Exception exception)
    {
        debug4(1, tag, " ", payload, " ", exception);
        // Also prints the trace to standard error, which w with an exception does not do.
        exception.printStackTrace();
    }

    public static void w(String tag, String payload)
    {
        debug2(2, tag, " ", payload);
    }

    public static void w(String tag, String payload, Exception exception)
    {
        debug4(2, tag, " ", payload, " ", exception);
    }

    @Override
    protected void eventOutput(StringBuffer logMessage)
    {
        eventLogger.output(logMessage);
    }

    @Override // Debug
    protected synchronized String obfuscateIp(String ip) {
        try {
            if (addressEncryptor == null) {
                addressEncryptor = new AddressEncryptor(KeyGenerator.getInstance("AES").generateKey());
            }
            return addressEncryptor.encryptHost(ip).getHostAddress();
        } catch (Exception e) {
            return "(redacted)";
        }
    }

    public File getEventFile(int i) {
        return eventLogger.getFile(i);
    }

    public int getMaxEventFiles() {
        // Fixed, not taken from maxDebugFiles.
        return 2;
    }

    static void eventConsoleOut(String string) {
        // Requires create to have run with no destroy since.
        getInstance().observer.event(string);
    }
}
