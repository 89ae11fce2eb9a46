/*
 * Buffers timestamped log lines in memory and writes them in batches to a small ring of numbered
 * files in one directory. The constructor picks the most recently modified ring file and either
 * appends to it or moves on to the next one. output queues each line into a shared static list,
 * and once ten lines are queued, flush writes them all, first rotating if the stream is missing,
 * older than a day, or the current file is over the size limit. openNewFile advances
 * nextDebugFileNum after each open, so that field names the file to open next, not the one in use.
 */
package com.milalia.eptt.jcommon;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class EventLogger {

	private static final String TAG = "EventLogger";

    private static final int BUFFER_LENGTH = 256;

	// The file name prefix and two file numbers (ex, 'event-0, event-1') to alternate between
	private static final String EVENT_FILENAME_PREFIX = "event-";
	public static final int DEFAULT_maxEventFiles = 2;
	// Maximum file size in bytes. Rotate once this limit is reached
	private static final long DEFAULT_maxFileSize = 1000000l;
	// Rotate to the next file after 24 hours
	private static final long LOG_ROTATION_DURATION = 1000 * 60 * 60 * 24;
	
	private PrintStream fout = null;
	private File currentDebugFile = null;

	private long lastLogTime = 0;
	/**
	 * Index of the file openNewFile will open next, kept within 0..DEFAULT_maxEventFiles-1 by the
	 * modulo wraps.
	 */
	private int nextDebugFileNum = 0;

	private static final String TIMESTAMP_FORMAT = "yyyy/MM/dd HH:mm:ss.SSS";
	private static final int BUFFER_FLUSH_SIZE = 10;
	/**
	 * Static, so pending lines are shared by every instance; it is guarded by its own monitor
	 * because output does not hold the instance lock.
	 */
	private final static List<StringBuffer> buffers = new LinkedList<>();
	
	private final String directory;
	
	private static final SimpleDateFormat sdf = new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.US);

	EventLogger(String directory) {
		this.directory = directory;
		if (directory == null) {
			Debugger.w(TAG, "Fail directory null");
			return;
		}
		else {
			File d = new File(directory);
			d.mkdirs();
			if (!d.exists()) {
				Debugger.w(TAG, "Fail invalid directory");
			}
		}
		// determineStartingFileNum must run first, because it sets the nextDebugFileNum that
		// openNewFile reads.
		boolean append = determineStartingFileNum();
		openNewFile(append);
	}

	/**
	 * @return whether or not we should be appending to the current file
	 */
	private boolean determineStartingFileNum() {
		int beginningFile = -1;
		long latestModified = Long.MIN_VALUE;
		long lastFileSize = 0;
		for (int i = 0; i < DEFAULT_maxEventFiles; ++i) {
			File f = getFile(i);

			if (f == null) continue;

			long lastModified = f.lastModified();
			if (lastModified > latestModified) {
				latestModified = lastModified;
				beginningFile = i;
				lastFileSize = f.length();
			}
		}
		if (beginningFile != -1) {
			nextDebugFileNum = beginningFile;
		}
		// Example: if event-0 was modified last and is 1,200,000 bytes, beginningFile is 0; since
		// that is over the limit, the number moves to 1 and that file is opened without append,
		// which truncates it.
		boolean newFile = lastFileSize > DEFAULT_maxFileSize;
		if (newFile) {
			nextDebugFileNum = (nextDebugFileNum + 1) % DEFAULT_maxEventFiles;
		}
		return !newFile;
	}

	private String getFileName(int fileNumber) {
		return directory + "/" + EVENT_FILENAME_PREFIX + fileNumber;
	}

	File getFile(int fileNumber) {
		return new File(getFileName(fileNumber));
	}

	private synchronized void openNewFile(boolean append) {
		Debugger.i(TAG, "openNewFile: " + nextDebugFileNum + ", append: " + append);
		currentDebugFile = getFile(nextDebugFileNum);
		try {
			if (fout != null) {
				fout.close();
				fout = null;
			}
			fout = new PrintStream(new FileOutputStream(currentDebugFile, append));
			lastLogTime = System.currentTimeMillis();
			// The number advances only after a successful open; on failure the same file is tried
			// again at the next flush.
			nextDebugFileNum = (nextDebugFileNum + 1) % DEFAULT_maxEventFiles;
		} catch (FileNotFoundException e) {
			// Calling flush/output from here is risky because it's a recursive call
			Debugger.e(TAG, "FAILURE OPENING NEW FILE: " + currentDebugFile);
		}
	}

	synchronized void closeFile() {
		if (fout != null) {
			fout.close();
			fout = null;
		}
	}

	void output(StringBuffer buffer) {
		try {
			buffer.insert(0, getTime() + "  ");
		} catch(StringIndexOutOfBoundsException e) {
           Debugger.w(TAG, "Failed to insert time into message: " + BUFFER_LENGTH + ": " + buffer.length() + ": " + buffer);
        }
		Debugger.eventConsoleOut(buffer.toString());
		int len;
		synchronized (buffers) {
			buffers.add(buffer);
		
			len = buffers.size();
		}
		// The size is read under the list lock but flush is called outside it, so several callers
		// may reach flush; each flush drains whatever is queued at that moment.
		if (len >= BUFFER_FLUSH_SIZE) {
			flush();
		}
	}
	
	synchronized void flush() {
		if (fout == null || currentDebugFile == null || System.currentTimeMillis() - lastLogTime > LOG_ROTATION_DURATION || currentDebugFile.length() > DEFAULT_maxFileSize) {
			// The next file is always overwritten when rotating
			openNewFile(false);
		}
		synchronized (buffers) {
		if (fout != null) {
			int len = buffers.size();
			for (int i = 0; i < len; i++) {
				try {
					fout.append(buffers.get(i).toString());
					fout.append("\n");
				} catch(Exception e) {
					System.out.println("Flush exception" + e);
				}
			}
			fout.flush();
		} else {
			Debugger.e(TAG, "FLUSH FAILURE. CLEARING BUFFERS.");
		}
		// Runs in both branches, so lines queued while no file could be opened are dropped.
		buffers.clear();
		}
	}

    protected synchronized StringBuffer allocateStringBuffer() {
        return new StringBuffer(BUFFER_LENGTH);
    }

	public static String getTime() {
		// SimpleDateFormat is not thread-safe, so the shared instance is locked while it formats.
		synchronized (sdf) {
			return sdf.format(Calendar.getInstance().getTime());
		}
	}
}
