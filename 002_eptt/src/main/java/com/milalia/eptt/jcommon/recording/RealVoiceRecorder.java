/*
 * Records each call's voice bursts to files in one directory and keeps that directory within a
 * size budget. startNewCall checks storage and hands out a call UUID, or null when storage is
 * short. startNewVoiceBurst opens a file per call, recordVoiceBlob appends blobs to it, and
 * stopVoiceBurst closes it and renames it to add the frame count. The synchronized burst methods
 * share burstMap and the storageGood flag, and any I/O failure turns recording off until the next
 * startNewCall. checkStorage and trimStorage compare usage with an hours-scaled daily budget and
 * delete the oldest files.
 */
package com.milalia.eptt.jcommon.recording;

import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Voice;
import com.milalia.eptt.core.platform.VoiceRecorder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.UUID;

public class RealVoiceRecorder implements VoiceRecorder {

    /**
     * Free-space floor: when the volume's usable space drops below this, checkStorage reports a
     * problem and trimStorage tries to free the difference.
     */
    private static final long MIN_STORAGE_SIZE = 1024 * 1024; // 1MB;
    /**
     * Daily budget, scaled in checkStorage by storageHours out of 24.
     */
    private static final long MAX_STORAGE_SIZE_PER_DAY = 100 * 1024 * 1024; // 100MB;

    /**
     * One open burst file: filename is the name without the frame-count suffix, and frameCount is
     * summed from each blob so stopVoiceBurst can build the final name.
     */
    private final class Recording {
        BufferedOutputStream fos;
        String filename;
        int frameCount = 0;
    }

    /**
     * Keyed by the call UUID string, so each call has at most one open burst and starting a new
     * one replaces the old.
     */
    private HashMap<String, Recording> burstMap = new HashMap<String, Recording>(8);
    private File directory;
    /**
     * Set by startNewCall and cleared by any write, open or close failure; while false, the burst
     * methods return early until the next startNewCall re-checks.
     */
    private boolean storageGood;
    private int storageHours;

    public RealVoiceRecorder(File location) {
        this.directory = location;
        if (!directory.isDirectory()) {
            // mkdir creates only the last path element, so the parent must already exist.
            directory.mkdir();
        }
    }

    public void setStorageHours(int hours) {
    	storageHours = hours;
    	// Trims at once to fit the new budget; the result is ignored here.
    	checkStorage(true);
    }

    @Override
    public UUID startNewCall() {

    	// check storage
    	storageGood = checkStorage(false);

        // A null UUID means this call is not recorded, and every burst method returns early when
        // given null.
        UUID uuid = storageGood ? UUID.randomUUID() : null;
        Debug.debug3(8, "RVRE: new call uuid=", uuid, ", s=", storageGood);
        return uuid;
    }

    @Override
    public synchronized void startNewVoiceBurst(UUID uuid, long ts, int userid, int gss) {
        if (uuid == null) {
            return;
        }

        if (!storageGood) {
            return;
        }

        String u = uuid.toString();
        // For example, ts 1000, userid 42 and gss 7 give "<uuid>-1000-42-7"; the frame count and
        // ".opus" are added only when the burst stops.
        String f = String.format("%s-%d-%d-%d", u, ts, userid, gss);

        Debug.debug1(8, "RVRE: startNewVoiceBurst f=", f);

        // Close current one
        Recording r = burstMap.get(u);
        // A burst still open for this call is closed without renaming, so its file keeps the name
        // that has no frame count.
        if (r != null) {
            Debug.debug1(2, "RVRE: startNewVoiceBurst: close existing: uuid=", u);
            try {
                r.fos.close();
            } catch (Exception e) {}
            burstMap.remove(u);
        }

        // Create new recording
        try {
            r = new Recording();
            r.filename = f;
            // FileOutputStream truncates any existing file of the same name.
            r.fos = new BufferedOutputStream(new FileOutputStream(new File(directory, f)));
            burstMap.put(uuid.toString(), r);
        } catch (Exception e) {
            // An open failure turns recording off for every call until startNewCall checks storage
            // again.
            storageGood = false;
            Debug.debug1(2, "RVRE: startNewVoiceBurst: Fail ", e);
            Debug.exception(e);
        }
    }

    @Override
    public synchronized void recordVoiceBlob(UUID uuid, int sequence, Voice.VoiceBlob vb) {
        if (uuid == null) {
            return;
        }

        if (!storageGood) {
            return;
        }

        String u = uuid.toString();

        // Get prev recording
        Recording r = burstMap.get(u);

        if (r == null) {
            // Probably we ignore some voice blobs
        	Debug.debug1(2, "RVRE: recordVoiceBlob: Skip no file uuid: ", u);
            return;
        }

        // Count frames
        r.frameCount += vb.frameCount;

        // Write it
        try {
            // write(int) keeps only the low 8 bits, so sequence, length and padLength take one
            // byte each, followed by length + padLength data bytes.
            r.fos.write(sequence);
            r.fos.write(vb.length);
            r.fos.write(vb.padLength);
            r.fos.write(vb.data, 0, vb.length + vb.padLength);
        } catch (Exception e) {
            storageGood = false;
            Debug.debug1(1, "RVRE: recordVoiceBlob: Fail write blob uuid: ", u);
            e.printStackTrace();
            return;
        }
    }

    @Override
    public synchronized void stopVoiceBurst(UUID uuid) {
        if (uuid == null) {
            return;
        }

        if (!storageGood) {
            return;
        }

        String u = uuid.toString();

        // Get prev recording
        Recording r = burstMap.get(u);

        if (r == null) {
            // Probably we ignore some voice blobs
        	Debug.debug1(2, "RVRE: stopVoiceBurst: Skip no file uuid: ", u);
            return;
        }

        // For example, a burst named "<uuid>-1000-42-7" with 250 frames becomes
        // "<uuid>-1000-42-7-250.opus".
        String f = String.format("%s-%d.opus", r.filename, r.frameCount);
        // Removed before closing, so a failed close does not leave a stale entry for this call.
        burstMap.remove(u);

        try {
            // CLose stream and rename file
            r.fos.close();
            File oldFile = new File(directory, r.filename);
            File newFile = new File(directory, f);
            oldFile.renameTo(newFile);

            Debug.debug1(8, "RVRE: stopVoiceBurst: f=", f);
        } catch (Exception e) {
            storageGood = false;
            Debug.debug1(1, "RVRE: stopVoiceBurst: Fail write uuid: ", u);
            e.printStackTrace();
            return;
        }

        return;
    }

    @Override
    public synchronized void endCall(UUID uuid) {
        if (uuid == null) {
            return;
        }

        String u = uuid.toString();

        // When storage has gone bad but a burst file is still open, the method carries on so the
        // stream is closed.
        if (!storageGood && !burstMap.containsKey(u)) {
            return;
        }

        // There could be outstanding files to close
        Recording r = burstMap.get(u);
        if (r != null) {
        	Debug.debug1(2, "RVRE: endCall: close file uuid=", u);
            burstMap.remove(u);
            try {
                r.fos.close();
            } catch (Exception e) {}
        }
    }

    /**
     * With trim false, returns true when usage is within budget and free space is above the floor.
     * With trim true, returns trimStorage's result when trimming is needed and false otherwise.
     */
    public boolean checkStorage(boolean trim) {
        // For example, 12 hours gives 100 MB * 12 / 24 = 50 MB; 0 hours gives 0, so any stored
        // byte fails the check.
        long maxSize = (long)((double)MAX_STORAGE_SIZE_PER_DAY * (double)storageHours / 24.0);
        long usedSize = getUsageSize(directory);
        long availableSize = directory.getUsableSpace();

        boolean needToTrim = false;

        Debug.debug7(2, "RVRE: checkStorage: max=", maxSize, ", used=", usedSize, ", avail=", availableSize, ", h=", storageHours);

        if ((usedSize > maxSize) || (availableSize < MIN_STORAGE_SIZE))  {
            // Time to trim
            needToTrim = true;
        }

        if (!trim) {
            // Not trimming, just check for storage problem
            return !needToTrim;
        }

        if (trim && needToTrim) {
            return trimStorage(usedSize, availableSize, maxSize);
        }

        return false;
    }

    /**
     * Sums file lengths recursively through subdirectories; a plain file counts its own length and
     * null counts 0.
     */
    private long getUsageSize(File file) {
        long size = 0;

        if ((file != null) && file.isDirectory()) {
            for (File child : file.listFiles()) {
                if (child.isFile()) {
                    size += child.length();
                } else {
                    size += getUsageSize(child);
                }
            }
        } else if ((file != null) && file.isFile()) {
            size += file.length();
        }

        return size;
    }

    private synchronized boolean trimStorage(long used, long avail, long max) {
        long goal = 0;

        // The goal is the larger of the bytes needed to get back over the free-space floor and the
        // bytes over budget.
        if ((used > max) || (avail < MIN_STORAGE_SIZE)) {
            long needFree = 0;
            long needRemove = 0;

            if (MIN_STORAGE_SIZE > avail) {
                needFree = MIN_STORAGE_SIZE - avail;
            }

            if (used > max) {
                needRemove = used - max;
            }

            // For example, used 60 MB, max 50 MB and avail 0.5 MB give needRemove 10 MB, needFree
            // 0.5 MB and goal 10 MB.
            goal = (needRemove > needFree) ? needRemove : needFree;
        }

        Debug.debug7(8, "RVRE: trimStorage: max=", max, ", used=", used, ", avail=", avail, ", goal=", goal);

        if ((goal <= 0) || (directory == null) || !directory.isDirectory()) {
            // True when nothing needs freeing; false when there is something to free but no
            // directory to free it from.
            return goal <= 0;
        }

        // Sort files by last modified
        File[] files = directory.listFiles();

        if (files == null) {
            return false;
        }

        // Sorts oldest first by last-modified time, so the oldest recordings are deleted first.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                if (a == null) {
                    return -1;
                }

                if (b == null) {
                    return 1;
                }

                return Long.valueOf(a.lastModified()).compareTo(b.lastModified());
            }});

        long freed = 0;
        for (File f : files) {
            // Do not remove folders
            if (f.isFile()) {
                long len = f.length();
                Debug.debug3(8, "RVRE: trimStorage: delete file: ", f.getName(), ", size=", len);
                if (!f.delete()) {
                	Debug.debug3(2, "RVRE: trimStorage: Fail delete file: ", f.getName(), ", size=", f.length());
                } else {
                    freed += len;
                }
            } else {
                Debug.debug1(2, "RVRE: trimStorage: skip dir: ", f.getName());
            }

            // Stops as soon as enough is freed; falling out of the loop means every file was tried
            // without reaching the goal.
            if (freed >= goal) {
                return true;
            }
        }

        return false;
    }


}
