/*
 * Finds a call's recorded burst files by UUID prefix and plays them back one at a time.
 * getRecordedTalkBursts parses each file name into a RecordedTalkBurst, drops short bursts, orders
 * the rest by time, and gives each an index, a frame offset within the call and the speaker's
 * names from the call history entry. play starts a PlayerThread that reads blobs through a
 * FrameInputStream, decrypting them with the burst's key, and feeds them to Voice in paced
 * batches. pause, resume and stop set shared flags under this object's monitor, and the thread
 * waits on that monitor while paused.
 */
package com.milalia.eptt.jcommon.recording;

import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Voice.VoiceBlob;
import com.milalia.eptt.jcommon.FrameInputStream;
import com.milalia.eptt.jcommon.RealVoicePrivacy;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class RecordedCallPlayer implements RecordedCallPlayerInterface {

    /**
     * Directory that burst files are listed from and read from.
     */
    protected File directory;

    private final RealVoicePrivacy rvp;
    private final Voice voice;

    /**
     * The running playback thread, or null when idle; play refuses while it is set, and the thread
     * clears it when it finishes.
     */
    private PlayerThread player = null;
    /**
     * Stream of the burst now playing; the skip methods read it without holding the lock.
     */
    private FrameInputStream fris = null;
    private boolean paused = false;
    /**
     * stopped ends the playback loop on its next pass; paused makes the thread wait on this object
     * until resume or stop calls notifyAll.
     */
    protected boolean stopped = false;

    /**
     * Stands in when no listener is set, so the player thread can call the listener without null
     * checks.
     */
    private RecordedCallPlayerInterface.Listener noOpListener;
    private RecordedCallPlayerInterface.Listener listener;

    /**
     * Upper bound on frames played before each sleep in the playback loop.
     */
    private final int FRAMES_PER_PASS = 50;

    public RecordedCallPlayer(File location, Voice voice, RealVoicePrivacy rvp) {
        this.directory = location;
        this.voice = voice;
        this.rvp = rvp;

        noOpListener = new NoOpListener();
        listener = noOpListener;
    }

    @Override
    public void setListener(RecordedCallPlayerInterface.Listener l) {
        listener = (l == null) ? noOpListener : l;
    }

    @Override
    public List<RecordedTalkBurst> getRecordedTalkBursts(CallHistEntry entry) {
        // A null UUID makes getBurstFiles return null, so such an entry has no bursts.
        String uuid = (entry.voiceRecorderUuid != null) ? entry.voiceRecorderUuid.toString() : null;
        File[] files;

        if (((files = getBurstFiles(entry)) == null) || (files.length == 0)) {
            Debug.debug1(2, "RCP: No files match uuid=", uuid);
            return null;
        }

        ArrayList<RecordedTalkBurst> talkBursts = new ArrayList<RecordedTalkBurst>(files.length);

        for (File f : files) {
            String fileName = f.getName();

            // timestamp name params
            String[] a = fileName.split("-");
            // Expects nine dash-separated parts: the UUID's five, then ts, userid, gss and
            // "frames.opus". A name without the frame-count part splits into eight and is skipped.
            if (a.length == 9) {
                RecordedTalkBurst rtb = new RecordedTalkBurst();
                rtb.uuid = uuid;
                rtb.ts = Long.parseLong(a[5]);
                // ts is multiplied by 1000 to build a Date from milliseconds, so it is read as
                // seconds.
                rtb.timestamp = new Date(rtb.ts * 1000);
                rtb.userId = Integer.parseInt(a[6]);
                rtb.globalSequenceStart = Integer.parseInt(a[7]);

                // total frame params
                String[] b = a[8].split("\\.");

                // Get total frame count
                if (b.length == 2) {
                    rtb.totalFrames = Integer.parseInt(b[0]);
                } else {
                    Debug.debug3(2, "RCP: Could not get total frames from ", a[8],  ", uuid=", uuid);
                }

                // Bursts under 5 frames are left out, the same threshold hasRecordedTalkBursts
                // applies.
                if (rtb.totalFrames < 5) {
                    // Skip bursts below 5 frames
                    Debug.debug7(2, "RCP: Skip talk burst to call uuid=", uuid, ", uid=", rtb.userId, ", f=", rtb.totalFrames, ", uuid=", uuid);
                    continue;
                }

                // Every burst of the call shares the entry's key and nonce; PlayerThread passes
                // them to rvp with the burst's gss before decrypting.
                rtb.key = entry.voiceRecorderKey;;
                rtb.nonce = entry.voiceRecorderNonce;

                Debug.debug3(8, "RCP: Add talk burst to call uuid=", uuid, ", uid=", rtb.userId);

                talkBursts.add(rtb);
            }
        }

        // Sort them by timestamp
        Collections.sort(talkBursts, new Comparator<RecordedTalkBurst>() {
            @Override
            public int compare(RecordedTalkBurst a, RecordedTalkBurst b) {
                return a.timestamp.compareTo(b.timestamp);
            }});

        int currentFrame = 0;

        // Each burst's callFrameStart is the sum of the frame counts before it; for example,
        // bursts of 100, 50 and 80 frames start at 0, 100 and 150.
        for (int i = 0; i < talkBursts.size(); i++) {
            RecordedTalkBurst susp = talkBursts.get(i);
            susp.index = i;
            susp.callFrameStart = currentFrame;
            currentFrame += susp.totalFrames;

            // match up user details with their names
            CallHistEntry.Participant p = getParticipant(entry, susp.userId);
            if (p != null) {
                susp.username = p.username;
                susp.firstName = p.firstName;
                susp.lastName = p.lastName;

                // A burst is marked as the originator's only when its participant was found and
                // the user IDs match.
                if ((entry.originator != null) && (entry.originator.userId == susp.userId)) {
                    susp.isOriginator = true;
                }
            } else {
                Debug.debug3(2, "RCP: No detail for userId=", susp.userId, ", uuid=", uuid);
            }
        }

        return talkBursts;
    }

    @Override
    public boolean hasAnyRecordedTalkBursts(CallHistEntry entry) {
        File[] files;

        // Happy path, if we have any files then we have a recorded talk burst
        if (((files = getBurstFiles(entry)) == null) || (files.length <= 0)) {
            return false;
        }

        return true;
    }

    @Override
    public boolean hasRecordedTalkBursts(CallHistEntry entry) {
        String uuid = (entry.voiceRecorderUuid != null) ? entry.voiceRecorderUuid.toString() : null;
        File[] files;

        if (((files = getBurstFiles(entry)) == null) || (files.length == 0)) {
            Debug.debug1(2, "RCP: has: No files match uuid=", uuid);
            return false;
        }

        for (File f : files) {
            String fileName = f.getName();

            // timestamp name params
            String[] a = fileName.split("-");
            if (a.length == 9) {
                // total frame params
                String[] b = a[8].split("\\.");

                // Get total frame count
                if (b.length == 2) {
                    if (Integer.parseInt(b[0]) >= 5) {
                        //
                        // Happy path, return true on first recording with at least 5 frames
                        //
                        return true;
                    }
                    Debug.debug7(2, "RCP: has: Skip talk burst to call uuid=", uuid, ", uid=", Integer.parseInt(a[6]), ", f=", Integer.parseInt(b[0]), ", uuid=", uuid);
                } else {
                    Debug.debug3(2, "RCP: has: Could not get total frames from ", a[8],  ", uuid=", uuid);
                }
            }
        }

        return false;
    }

    ////////////////////
    // UI Controls
    ////////////////////

    @Override
    public synchronized boolean play(RecordedTalkBurst s) {
        Debug.debug1(8, "RCP: playTalkBurst: ", s.index + ", " + player);

        // Only one burst plays at a time; the caller must stop the current one and wait for the
        // thread to clear player.
        if (player != null) {
            return false;
        }

        // Flags are reset before the new thread starts, since the previous thread leaves both true
        // when it ends.
        stopped = false;
        paused = false;

        // The burst is set before start() so that run() sees it.
        player = new PlayerThread();
        player.setTalkBurst(s);
        player.start();

        return true;
    }

    /**
     * Resumes first, so the skip is not taken while the thread is waiting. Any exception from
     * resuming or skipping gives false.
     */
    @Override
    public boolean skipForward() {
        try {
            synchronized (this) {
                // resume playback prior to skipping
                if (paused) {
                    resume();
                }
            }

            // If in the midst of playback, skip forward
            if (fris != null) {
                // Skips 500 in FrameInputStream's own units; nothing happens when no stream is
                // open.
                fris.skipForward(500);
            }
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    @Override
    public boolean skipReverse() {
        try {
            synchronized (this) {
                // resume playback prior to skipping
                if (paused) {
                    resume();
                }
            }

            // If in the midst of playback, skip backwards
            if (fris != null) {
                // Moves back 500 in FrameInputStream's units, mirroring skipForward.
                fris.skipReverse(500);
            }
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    @Override
    public synchronized void stop() {
        Debug.debug0(8, "RCP: stop voice playback");

        // Wakes the thread only when it may be waiting while paused; a running thread sees stopped
        // at the top of its next pass.
        boolean notify = paused;

        stopped = true;
        // paused is set as well so that resume, which needs stopped false, cannot restart
        // playback.
        paused = true;

        if (notify) {
            try {
                notifyAll();
            } catch (IllegalMonitorStateException imse) {}
        }
    }

    @Override
    public synchronized void pause() {
        // The thread sees paused only at its next pass, so it may play one more batch into the
        // stopped voice output before waiting.
        voice.stopRecordedVoicePlayback();
        paused = true;
    }

    @Override
    public synchronized boolean resume() {
        boolean woke = false;

        // Resumes only a paused player that has not been stopped; otherwise returns false.
        if (paused && !stopped) {
            Debug.debug0(8, "RCP: start voice playback");

            voice.startRecordedVoicePlayback();
            paused = false;

            try {
                // Wakes the player thread from its wait so it restarts its loop and plays again.
                notifyAll();
                woke = true;
            } catch (IllegalMonitorStateException imse) {}
        }

        return woke;
    }

    ////////////////////
    // Util & Helpers
    ////////////////////

    private CallHistEntry.Participant getParticipant(CallHistEntry entry, int u) {
        CallHistEntry.Participant p;
        if ((entry.originator != null) && (entry.originator.userId == u)) {
            return entry.originator;
        }

        if ((entry.participants != null)) {
            for (CallHistEntry.Participant pp : entry.participants) {
                p = pp;
                if (p.userId == u) {
                    return p;
                }
            }
        }

        return null;
    }

    /**
     * Matches any file whose name starts with the call UUID string. Returns null when the entry
     * has no UUID or listing fails.
     */
    private File[] getBurstFiles(CallHistEntry entry) {
        String uuid = (entry.voiceRecorderUuid != null) ? entry.voiceRecorderUuid.toString() : null;

        if (uuid != null) {
            final String u = uuid;
            return directory.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.startsWith(u);
                }
            });
        }

        return null;
    }

    /**
     * Plays a single burst from start to end and always leaves the player idle with both flags
     * true when run() returns.
     */
    private final class PlayerThread extends Thread {
        private static final int PROGRESS_PERIOD = 1000;
        private RecordedTalkBurst burst = null;

        final void setTalkBurst(RecordedTalkBurst b) {
            burst = b;
        }

        @Override
        public final void run() {
            Listener.Error error = null;

            Debug.debug0(8, "RCP: player start");
            try {
                // Create FRIS and sync up keys
                File f = new File(directory, burst.getFilename());
                FrameStreamHelper fsh = new FrameStreamHelper(voice, rvp);
                fris = new FrameInputStream(f, fsh);

                Debug.debug1(8, "RCP: set keys for burst playback, gss=", burst.globalSequenceStart);

                // Loads the burst's key, nonce and starting global sequence into rvp before any
                // blob is decrypted through FrameStreamHelper.
                rvp.setRecordedCallKey(burst.key, burst.nonce, burst.globalSequenceStart);

                // Start playback
                int result = -1;
                // A non-zero result means the voice output did not start; the error is reported
                // and finally ends the thread without playbackComplete.
                if ((result = voice.startRecordedVoicePlayback()) != 0) {
                    error = Listener.Error.PLAYER_STARTUP_FAILURE;
                    Debug.debug1(1, "RCP: PLAYER_STARTUP_FAILURE: ", result);
                    listener.playbackError(burst, Listener.Error.PLAYER_STARTUP_FAILURE, "Failed to start player");
                    // fall-through to stop thread/unpause pause
                } else {
                    // Send started progress message
                    listener.playbackStarted(burst, burst.index, burst.totalFrames);

                    // Progress is reported at most once per PROGRESS_PERIOD ms; resetting this to
                    // 0 after a pause forces a report on the first blob after resume.
                    long lastProgressTime = System.currentTimeMillis();

                    while (fris.available()) {
                        // check for thread stopping or paused condition
                        boolean swt = false;
                        // The flags are read under the lock, but the listener is called and blobs
                        // are played outside it.
                        synchronized (RecordedCallPlayer.this) {
                            if (stopped) {
                                Debug.debug0(8, "RCP: stopping");
                                break;
                            }

                            if (paused) {
                                swt = true;
                            }
                        }

                        if (swt) {
                            Debug.debug0(8, "RCP: pausing");
                            lastProgressTime = 0;
                            // Send paused notification
                            listener.playbackPaused(burst);

                            try {
                                synchronized (RecordedCallPlayer.this) {
                                    // Rechecked under the lock, since resume or stop may have run
                                    // after the flags were read.
                                    if (paused && !stopped) {
                                        RecordedCallPlayer.this.wait();
                                    }
                                }

                                // Restart loop
                                continue;
                            } catch (InterruptedException ie) {
                                Debug.debug0(8, "RCP: exception thread");
                            }
                        }

                        Debug.debug0(8, "RCP: waking up");

                        int framesPlayedThisPass = 0;
                        // Plays blobs until at least FRAMES_PER_PASS frames or the stream runs
                        // out; one blob can push the total past 50.
                        while ((framesPlayedThisPass < FRAMES_PER_PASS) && fris.available()) {
                            VoiceBlob vb = null;
                            if (fris.available() && ((vb = fris.getNextBlob()) != null)) {
                                int currentFrame = 0;
                                framesPlayedThisPass += (currentFrame = voice.getFrameCount(vb, false));

                                int totalFiles = fris.getPosition();
                                Debug.debug1(8, "RCP: play frames=", currentFrame);

                                voice.playRecordedVoiceBlob(vb);

                                long currentTime = System.currentTimeMillis();
                                if (lastProgressTime + PROGRESS_PERIOD < currentTime) {
                                    lastProgressTime = currentTime;
                                    // Progress passes the stream position and the position plus
                                    // the burst's frame offset within the call.
                                    listener.playbackProgress(burst, totalFiles, burst.callFrameStart + totalFiles);
                                }
                            } else {
                                error = Listener.Error.PLAYBACK_FAILURE;
                                Debug.debug0(1, "RCP: PLAYBACK_FAILURE");
                                listener.playbackError(burst, Listener.Error.PLAYBACK_FAILURE, "Failed to get next available voice blob");
                                // Leaves only the inner batch loop, so the outer loop goes on
                                // while the stream reports data.
                                break;
                            }
                        }

                        try {
                            // About 20 ms per frame, less 80 ms so output does not run dry; 50
                            // frames give a 920 ms sleep. Under 4 frames the value is negative,
                            // Thread.sleep throws, and the empty catch lets the loop go on.
                            long sleepTime = framesPlayedThisPass * 20 - 80; // 80ms of slop
                            Debug.debug3(8, "RCP: sleep=", sleepTime, ", framesPlayedThisPass=", framesPlayedThisPass);
                            sleep(sleepTime);
                        } catch (Exception e) {}
                    }
                }
            } catch (Exception e) {
                error = Listener.Error.GENERAL;
                Debug.debug1(1, "RCP: GENERAL: ", e);
                Debug.exception(e);
                listener.playbackError(burst, Listener.Error.GENERAL, "Playback exception");
            } finally {
                // make sure pause button isn't in pause state
                synchronized (RecordedCallPlayer.this) {
                    // Runs on every exit path: stops output, sets both flags so resume cannot
                    // restart, closes the stream and clears player so play works again.
                    voice.stopRecordedVoicePlayback();
                    paused = true;
                    stopped = true;
                    if (fris != null) {
                        fris.close();
                    }
                    player = null;
                }

                // playbackComplete is sent after a normal end or a stop, but not after any
                // reported error.
                if (error == null) {
                    // Send complete message if did not error
                    listener.playbackComplete(burst);
                }
            }

            Debug.debug0(8, "RCP: player exit");
        }
    }

    /**
     * Every callback is empty, so events are dropped when no listener is set.
     */
    final class NoOpListener implements RecordedCallPlayerInterface.Listener {

        @Override
        public final void playbackStarted(RecordedTalkBurst s, int n, int frames) {
        }

        @Override
        public final void playbackProgress(RecordedTalkBurst s, int callLocation, int burstLocation) {
        }

        @Override
        public final void playbackPaused(RecordedTalkBurst s) {
        }

        @Override
        public final void playbackComplete(RecordedTalkBurst s) {
        }

        @Override
        public final void playbackError(RecordedTalkBurst s, Listener.Error error, String message) {
        }

    }

    // helper to decrypt and count frames on a blob
    private final static class FrameStreamHelper implements FrameInputStream.Helper {

        private final Voice voice;
        private final RealVoicePrivacy rvp;

        FrameStreamHelper(Voice voice, RealVoicePrivacy rvp) {
            this.rvp = rvp;
            this.voice = voice;
        }

        @Override
        public final boolean decryptBlob(int index, VoiceBlob vb) {
            // Decrypts the blob in place through rvp with its index, using the key set in
            // PlayerThread; always reports success.
            rvp.decryptRecordedVoiceBlob(index, vb);
            return true;
        }

        @Override
        public final int getFrameCount(VoiceBlob vb) {
            // The second argument is false here, as in PlayerThread's own frame counting.
            return voice.getFrameCount(vb, false);
        }

        @Override
        public final VoiceBlob allocateVoiceBlob() {
            // Each blob that FrameInputStream asks for is newly built with 255.
            return new VoiceBlob(255);
        }
    }
}
