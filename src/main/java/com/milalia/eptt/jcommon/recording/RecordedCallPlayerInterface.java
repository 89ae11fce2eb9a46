/*
 * Declares the contract for playing back recorded talk bursts from call history. A caller
 * registers a Listener, asks for the bursts of a CallHistEntry, and then drives playback with
 * play, skip, pause, resume and stop. The Listener receives events for start, progress, pause,
 * completion and errors. The nested Voice interface adds native-side control of recorded playback.
 */
package com.milalia.eptt.jcommon.recording;

import com.milalia.eptt.core.common.CallHistEntry;

import java.util.List;

public interface RecordedCallPlayerInterface {

    interface Listener {
        void playbackStarted(RecordedTalkBurst talkBurst, int durationMsec, int bitRate);
        void playbackProgress(RecordedTalkBurst talkBurst, int durationMsec, int elapsedMsec);
        void playbackPaused(RecordedTalkBurst talkBurst);
        void playbackComplete(RecordedTalkBurst talkBurst);
        void playbackError(RecordedTalkBurst talkBurst, Error error, String desc);

        enum Error {
            INTERRUPTED,
            FILE_CORRUPTED,
            PLAYBACK_FAILURE,
            PLAYER_STARTUP_FAILURE,
            GENERAL
        }
    }

    void setListener(Listener listener);

    List<RecordedTalkBurst> getRecordedTalkBursts(CallHistEntry callHistory);
    boolean hasRecordedTalkBursts(CallHistEntry callHistory);
    boolean hasAnyRecordedTalkBursts(CallHistEntry callHistory);
    boolean play(RecordedTalkBurst talkBurst);
    boolean skipForward();
    boolean skipReverse();
    void stop();
    void pause();
    boolean resume();

    /**
     * Extends the platform Voice with recorded-playback calls; the meaning of their int results is
     * left to implementers.
     */
    interface Voice extends com.milalia.eptt.core.platform.Voice {

        int startRecordedVoicePlayback();
        int stopRecordedVoicePlayback();
        int playRecordedVoiceBlob(VoiceBlob voiceBlob);

    }

    /**
     * These constants are shared by every implementer, and their units are not fixed here.
     */
    int SKIP_TIME = 500;
    int MIN_BURST_LEN = 5;

}
