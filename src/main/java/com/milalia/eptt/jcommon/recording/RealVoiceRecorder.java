/*
 * Records each call's voice bursts as files in one directory and keeps that directory within a
 * size budget. startNewCall hands out a random UUID only when the storage check passes. Each burst
 * opens a file named after the call, timestamp, id and seq, and recordVoiceBlob appends blobs to
 * it. stopVoiceBurst closes the file and renames it with its frame count and an .opus suffix.
 * burstMap holds the one open burst per call. The size limit scales with storageHours, and
 * trimming deletes the oldest files first.
 */
package com.milalia.eptt.jcommon.recording;

import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Voice;
import com.milalia.eptt.core.platform.VoiceRecorder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RealVoiceRecorder implements VoiceRecorder {

	/**
	 * State of one open burst: the file's first name, its buffered stream, and the frames written
	 * so far, which become part of the final name.
	 */
	private static final class Recording {
		String filename;
		BufferedOutputStream fos;
		int frameCount = 0;
	}

	/**
	 * Raw map from a call's UUID string to its open Recording; it holds at most one entry per
	 * call, because startNewVoiceBurst closes and replaces any existing one.
	 */
	private final HashMap burstMap = new HashMap(8);

	private final File directory;

	private boolean storageGood;

	/**
	 * mkdir creates only the last path element, so the parent directory must already exist.
	 */
	public RealVoiceRecorder(File directory) {
		this.directory = directory;
		if (!directory.isDirectory()) {
			directory.mkdir();
		}
	}

	/**
	 * Stays 0 until setStorageHours is called, which makes the size limit 0 bytes.
	 */
	private int storageHours;

	/**
	 * Runs checkStorage in trim mode at once, deleting the oldest files if the new limit is
	 * already exceeded; the result is dropped.
	 */
	public void setStorageHours(int hours) {
		storageHours = hours;
		checkStorage(true);
	}

	/**
	 * Deletes every entry in the directory, not just the files of one call.
	 */
	public void deleteAllTalkBursts() {
		synchronized (this) {
			final File[] childAry = (directory != null) ? directory.listFiles() : null;

			Debug.debug1(2, "RVRE: deleteAllTalkBursts: ", ((childAry != null) ? childAry.length : null));

			if (childAry != null) {
				for (final File file : childAry) {
					try {
						file.delete();
					} catch (SecurityException ex) {
						Debug.debug3(2, "RVRE: Fail deleteAllTalkBursts: ", file.getName(), ", ", ex);
					}
				}
			}
		}
	}

	public void deleteTalkBurstsForCall(UUID calluuid) {
		synchronized (this) {
			final String uuidPrefix = calluuid.toString();
			// The prefix filter catches both open burst files and renamed .opus files of this
			// call.
			final File[] childAry = (directory != null) ? directory.listFiles(new UuidPrefixFilter(uuidPrefix)) : null;

			if (childAry != null) {
				Debug.debug3((childAry.length > 0) ? 8 : 64, "RVRE: deleteTalkBurstsForCall: count=", childAry.length, ", ", calluuid);
				for (final File file : childAry) {
					try {
						file.delete();
					} catch (SecurityException ex) {
						Debug.debug3(2, "RVRE: Fail deleteTalkBurstsForCall: ", file.getName(), ", ", ex);
					}
				}
			}
		}
	}

	@Override
	public UUID startNewCall() {
		// One flag for all calls: after any write failure it stays false until the next
		// startNewCall, and every other method except endCall returns early.
		storageGood = checkStorage(false);
		final UUID uuid = (storageGood) ? UUID.randomUUID() : null;
		Debug.debug3(8, "RVRE: new call uuid=", uuid, ", s=", storageGood);
		return uuid;
	}

	@Override
	public synchronized void startNewVoiceBurst(UUID calluuid, long timestamp, int id, int seq) {
		if (calluuid == null || !storageGood) {
			return;
		}
		final String uuidstr = calluuid.toString();
		// Example: timestamp 1000, id 3 and seq 7 give "<uuid>-1000-3-7".
		final String filename = String.format("%s-%d-%d-%d", uuidstr, timestamp, id, seq);
		Recording recording;

		Debug.debug1(8, "RVRE: startNewVoiceBurst f=", filename);

		// A burst still open for this call is closed without renaming, so its file keeps the name
		// without a frame count.
		if ((recording = (Recording) burstMap.get(uuidstr)) != null) {
			Debug.debug1(2, "RVRE: startNewVoiceBurst: close existing: uuid=", uuidstr);
			try {
				recording.fos.close();
			} catch (Exception e) {
			}
			burstMap.remove(uuidstr);
		}
		try {
			recording = new Recording();
			recording.filename = filename;
			recording.fos = new BufferedOutputStream(new FileOutputStream(new File(directory, filename)));
			burstMap.put(calluuid.toString(), recording);
		} catch (Exception e) {
			storageGood = false;
			Debug.debug1(2, "RVRE: startNewVoiceBurst: Fail ", e);
			Debug.exception(e);
		}
	}

	@Override
	public synchronized void recordVoiceBlob(UUID calluuid, int decoder, Voice.VoiceBlob vb) {
		if (calluuid == null || !storageGood) {
			return;
		}
		final String uuidstr = calluuid.toString();
		final Recording recording = (Recording) burstMap.get(uuidstr);

		if (recording != null) {
			// Frames are counted before the write, so the count includes a blob whose write fails.
			recording.frameCount += vb.frameCount;
			try {
				// Each blob is stored as decoder, length and padLength, one byte each
				// (OutputStream.write keeps the low eight bits), then length plus padLength data
				// bytes; vb.data must hold at least that many.
				recording.fos.write(decoder);
				recording.fos.write(vb.length);
				recording.fos.write(vb.padLength);
				recording.fos.write(vb.data, 0, vb.length + vb.padLength);
			} catch (Exception e) {
				storageGood = false;
				Debug.debug1(1, "RVRE: recordVoiceBlob: Fail write blob uuid: ", uuidstr);
				Logger.getGlobal().log(Level.SEVERE, "Exception: ", e);
			}
		} else {
			Debug.debug1(2, "RVRE: recordVoiceBlob: Skip no file uuid: ", uuidstr);
		}
	}

	@Override
	public synchronized void stopVoiceBurst(UUID calluuid) {
		if (calluuid == null || !storageGood) {
			return;
		}
		final String uuidstr = calluuid.toString();
		final Recording recording = (Recording) burstMap.get(uuidstr);
		if (recording != null) {
			// Example: 150 frames turn "<uuid>-1000-3-7" into "<uuid>-1000-3-7-150.opus".
			final String newfilename = String.format("%s-%d.opus", recording.filename, recording.frameCount);
			// Removed before closing, so a failing close or rename still leaves no entry for the
			// call.
			burstMap.remove(uuidstr);
			try {
				recording.fos.close();
				final File oldfile = new File(directory, recording.filename);
				oldfile.renameTo(new File(directory, newfilename));
				Debug.debug1(8, "RVRE: stopVoiceBurst: f=", newfilename);
			} catch (Exception e) {
				storageGood = false;
				Debug.debug1(1, "RVRE: stopVoiceBurst: Fail write uuid: ", uuidstr);
				Logger.getGlobal().log(Level.SEVERE, "Exception: ", e);
			}
		} else {
			Debug.debug1(2, "RVRE: stopVoiceBurst: Skip no file uuid: ", uuidstr);
		}
	}

	@Override
	public synchronized void endCall(UUID calluuid) {
		// Unlike the other burst methods, endCall ignores storageGood, so an open stream is still
		// closed after a storage failure.
		if (calluuid == null) {
			return;
		}
		final String uuidstr = calluuid.toString();
		final Recording recording = (Recording) burstMap.get(uuidstr);
		if (recording != null) {
			Debug.debug1(2, "RVRE: endCall: close file uuid=", uuidstr);
			burstMap.remove(uuidstr);
			try {
				recording.fos.close();
			} catch (Exception e) {
			}
		}
	}


	/**
	 * 100 MiB for 24 hours of storage; the limit scales linearly with storageHours.
	 */
	private final static long MAX_STORAGE_SIZE_PER_DAY = 100 * 1024 * 1024;
	private final static long MIN_STORAGE_SIZE = 1 * 1024 * 1024;

	/**
	 * With trimit false, returns true when usage is within the limit and free space is at least
	 * MIN_STORAGE_SIZE. With trimit true, returns trimStorage's result when either bound is
	 * broken, and false otherwise.
	 */
	public boolean checkStorage(boolean trimit) {
		// Example: storageHours 12 gives 104857600 * 12 / 24.0 = 52428800 bytes; the product is
		// computed in long before the double division.
		final long maxsize = (long) (MAX_STORAGE_SIZE_PER_DAY * storageHours / 24.0);
		final long used = getUsageSize(directory);
		final long avail = directory.getUsableSpace();
		boolean bCheck = (used > maxsize) || (avail < MIN_STORAGE_SIZE);

		Debug.debug7(2, "RVRE: checkStorage: max=", maxsize, ", used=", used, ", avail=", avail, ", h=", storageHours);

		if (!trimit) {
			bCheck = !bCheck;
		} else if (bCheck) {
			bCheck = trimStorage(used, avail, maxsize);
		}

		return bCheck;
	}

	/**
	 * Counts subdirectories recursively, while trimStorage deletes only top-level files.
	 */
	private synchronized long getUsageSize(File dir) {
		long length = 0;
		if (dir != null && dir.isDirectory()) {
			File[] fileArr;
			if ((fileArr = dir.listFiles()) != null) {
				for (final File file : fileArr) {
					if (file.isFile()) {
						length += file.length();
					} else {
						length += getUsageSize(file);
					}
				}
			}
		} else if (dir != null && dir.isFile()) {
			length += dir.length();
		}
		return length;
	}

	// Deletes oldest files until the goal is reached; returns true once enough space was freed
	private synchronized boolean trimStorage(long used, long avail, long maxusage) {
		boolean bTrimmed = false;

		long deleted = 0;

		long goal = 0;
		long usegoal = 0;
		long space = 0;
		// goal is the larger of the excess over the limit and the free-space shortfall. Example:
		// 60 MiB used, a 50 MiB limit and 10 MiB free give usegoal 10 MiB, space 0, goal 10 MiB.
		if ((used > maxusage) || (avail < 1 * MIN_STORAGE_SIZE)) {
			if (1 * MIN_STORAGE_SIZE > avail) {
				space = (1 * MIN_STORAGE_SIZE) - avail;
			}
			if (used > maxusage) {
				usegoal = used - maxusage;
			}
			if (usegoal > space) {
				goal = usegoal;
			} else {
				goal = space;
			}
		}

		Debug.debug7(8, "RVRE: trimStorage: max=", maxusage, ", used=", used, ", avail=", avail, ", goal=", goal);

		if (goal > 0 && directory != null && directory.isDirectory()) {
			File[] fileArr;
			if ((fileArr = directory.listFiles()) != null) {
				// Sorted by oldest modification time first, so the oldest files go first.
				Arrays.sort(fileArr, new Comparator<File>() {
					@Override
					public int compare(File aFile, File bFile) {
						final long aTime = (aFile == null) ? 0L : aFile.lastModified();
						final long bTime = (bFile == null) ? 0L : bFile.lastModified();
						return Long.compare(aTime, bTime);
					}
				});
				for (final File file : fileArr) {
					if (file.isFile()) {
						// Counted only when the delete succeeds.
						final long length = file.length();
						Debug.debug3(8, "RVRE: trimStorage: delete file: ", file.getName(), ", size=", length);
						if (!file.delete()) {
							Debug.debug3(2, "RVRE: trimStorage: Fail delete file: ", file.getName(), ", size=", file.length());
						} else {
							deleted += length;
						}
					} else {
						Debug.debug1(2, "RVRE: trimStorage: skip dir: ", file.getName());
					}
					// Checked after every entry, skipped directories included; if the list runs
					// out first, bTrimmed stays false.
					if (deleted >= goal) {
						bTrimmed = true;
						break;
					}
				}
			}
		} else if (goal <= 0) {
			// A goal of zero means nothing needs freeing, which counts as success.
			bTrimmed = true;
		}
		return bTrimmed;
	}

	private final class UuidPrefixFilter implements FileFilter {
		final String uuidPrefix;

		public UuidPrefixFilter(String uuidPrefix) {
			this.uuidPrefix = uuidPrefix;
		}

		@Override
		public boolean accept(File pathname) {
			return ((pathname != null) && pathname.getName().startsWith(uuidPrefix));
		}
	}
}
