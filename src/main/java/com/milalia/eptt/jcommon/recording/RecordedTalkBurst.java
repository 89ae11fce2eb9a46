package com.milalia.eptt.jcommon.recording;

import java.util.Date;

public class RecordedTalkBurst {
    /**
     * The player sleeps frameCount * (MSPF - 1) ms after each blob. With 20 this is 19 ms per
     * frame.
     */
    public static final int MSPF = 20;  // assumes 20ms frames from frame counts
    
    public Date timestamp; // talk burst nominal timestamp
    public long ts; // talk burst nominal timestamp, in seconds
    public String uuid; // recording session
    public int userId; // user ID of talker
    public String username;
    public String firstName, lastName;
    public int globalSequenceStart;
    public int totalFrames; // talk burst data
    public byte[] key; // playback
    public byte[] nonce; // playback
    public int index; // index within the call (0-n)
    public int callFrameStart; // frame index within the call
    public boolean error, isOriginator; // error flag; talker is originator of call
    
    /*
     * Returns the expected talk burst filename.
     * Filename format is:
     * uuid-ts-uid-gss-frames.opus
     * Example: f6a284b1-a999-4dff-ba12-23490e954249-1586802434-0-201-10.opus
     */
    public String getFilename() {
        // This must rebuild the name RealVoiceRecorder gives a finished burst, so ts, userId,
        // globalSequenceStart and totalFrames must keep the values parsed from that name.
        return (String.format ("%s-%d-%d-%d-%d.opus", uuid, ts, userId,
            globalSequenceStart, totalFrames));
    }
}
