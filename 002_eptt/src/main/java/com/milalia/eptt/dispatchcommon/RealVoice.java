/*
 * Drives Java Sound for push-to-talk calls: each call index gets its own playback line and Opus
 * codec, a default player handles beeps, alerts and recorded-call playback, and one capture line
 * is shared by whichever call holds recorderIndex. Callers only enqueue work: each Player thread
 * takes one queued blob per 40 ms tick, decodes it, widens it to stereo and pads underruns with
 * silence, while the Recorder thread encodes captured frames that a timer then hands to the
 * observer. setConfig and registerErrorObserver must be called before init, and init must run
 * before any mixer, beep, record or playback call. An exception in any player or recorder thread
 * tears down every audio device.
 */
package com.milalia.eptt.dispatchcommon;

import com.milalia.eptt.codec.AudioCodec;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.core.platform.Voice;
import com.milalia.eptt.jcommon.EmergencyVoice;
import com.milalia.eptt.jcommon.recording.RecordedCallPlayerInterface;
import com.milalia.eptt.opus.Opus;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.Port;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

/*
 * Real implementation of the Voice object. Provides capability
 * to open up multiple players and a single recorder.
 *
 * Here's the input side of the voice pipeline:
 * 1) Recorded PCM data comes from java audio primitives, typically a mic.
 * 2) PCM data is encoded with the default vocoder (an Opus object) and queued.
 * 3) Queued blobs are handed to the call's observer on a timer.
 */
public final class RealVoice implements RecordedCallPlayerInterface.Voice {

    // Vocoder quality levels; entry 0 is used for normal and emergency bursts.
    private static final int[] CBR_RATE = { 10, 10, 10, 5, 2, 2, 2 };

    /**
     * Timer service that schedules and cancels the two alert timers and the recorder's delivery
     * timer.
     */
    private RealUtil util = null;

    // one per player/call.
    private Voice.Observer[] observers = null;
    // RV modes - record, playback,
    private int[] mode = null;
    // Used for playback
    private boolean[] firstBlobReceived = null;

    // Decoder pcm output format and frame support.
    private AudioFormat playerFormat = new AudioFormat(
            16000.0F, 16, 2, true, true);
    // Encoder pcm input format and frame support.
    private AudioFormat recorderFormat = new AudioFormat(
            16000.0F, 16, 1, true, true);

    /**
     * Created by init. Its thread starts in the constructor and waits until startRecord sets
     * recording.
     */
    private Recorder recorder = null;
    // Call index recorder is currently recording for, -1 if idle.
    private int recorderIndex = -1; // idle
    // audio device for each call
    private Player[] players = null;
    // Player not bound to a call: beeps and recorded voice playback.
    private Player defaultPlayer = null;

    // one vocoder per player/call.
    private AudioCodec[] vocoders = null;
    /**
     * init sets it to quality 10, and the emergency start paths change its quality. The recorder
     * always encodes with it, the default player decodes with it, and recorded-call blobs are
     * validated with it.
     */
    private AudioCodec defaultVocoder = null; // recorder, default player, beeps.

    /**
     * Remembered by setTargetMixer(String). The recorder thread resolves it to targetMixer again
     * at the start of each burst.
     */
    private String targetMixerName = null;
    /**
     * Resolved capture mixer. A failed name match leaves the old value in place, and
     * Recorder.cleanup and the recorder thread's exit reset it to null.
     */
    private Mixer.Info targetMixer = null;

    /**
     * Size of every per-call array, so valid call indexes run from 0 to maxCalls - 1.
     * playCallStart also accepts a negative index, which selects the default player.
     */
    private int maxCalls = 1;
    /**
     * startVoicePlayback dereferences this to pick the jitter depth, so setConfig must run before
     * any playback starts.
     */
    private Configuration config = null;

    // various beeps, observers, errors below
    private byte[] endOfTheWorld = null;
    /**
     * Also played as the new-message sound for call index 1 and by the endless alert.
     */
    private byte[] callStart = null;
    private byte[] floorDeny = null;
    private byte[] floorTaken = null;
    private byte[] floorRevoke = null;
    private byte[] floorIdle = null;
    private byte[] floorGrant = null;
    private byte[] newMessage = null;
    private byte[] busyBonk = null;

    // Beep samples are scaled by 3/4 when loaded.
    static final int BEEP_SCALE_NUMERATOR = 3;
    /**
     * The scaling uses integer division, which truncates toward zero: a sample of 1001 becomes
     * 3003 / 4 = 750.
     */
    static final int BEEP_SCALE_DENOMIATOR = 4;

    /**
     * Construct with max calls [1,n].
     */
    public RealVoice(RealUtil realUtil, int maxCalls) {
        // Only sizes the per-call arrays. Players, vocoders and the recorder stay null until init
        // runs, so mixer, beep and playback calls must come after init.
        this.util = realUtil;
        this.maxCalls = maxCalls;
        // Init all param arrays with max size.
        players = new Player[maxCalls];
        vocoders = new AudioCodec[maxCalls];
        mode = new int[maxCalls];
        firstBlobReceived = new boolean[maxCalls];
        observers = new Voice.Observer[maxCalls];
        for (int i = 0; i < maxCalls; i++) {
            mode[i] = 0;
            firstBlobReceived[i] = false;
            observers[i] = null;
        }
    }

    /**
     * 16 kHz, 16-bit, signed, big-endian stereo, so one frame is 4 bytes (2 channels × 2 bytes).
     * Player.doFrame relies on this when it turns frame positions into byte counts.
     */
    public final AudioFormat getAudioPlayerFormat() {
        Debug.debug1(8, "AudioPlayer frame size ", playerFormat.getFrameSize());
        Debug.debug1(8, "AudioPlayer frame rate ", playerFormat.getFrameRate());
        return(playerFormat);
    }

    /**
     * Mono 16-bit big-endian, so each sample is 2 bytes. The recorder reads getPcmLen() × 2 bytes
     * per encode.
     */
    public final AudioFormat getAudioRecorderFormat() {
        return(recorderFormat);
    }

    /**
     * Scans every mixer that can open a TargetDataLine in recorderFormat and keeps the first whose
     * name equals the argument exactly, case included. The name is stored even when no mixer
     * matches, so the recorder retries it at its next burst.
     */
    public final void setTargetMixer(String targetMixerName) {
        this.targetMixerName = targetMixerName;

        DataLine.Info info = new DataLine.Info(TargetDataLine.class,
                recorderFormat);
        Mixer.Info opp = null;

        // Find the matching mixer
        Mixer.Info[] infos = AudioSystem.getMixerInfo();
        for (int i = 0; i < infos.length; i++) {
            // Check mixer capabilities
            Mixer mixer = AudioSystem.getMixer(infos[i]);
            Mixer.Info mixerInfo = mixer.getMixerInfo();
            if (mixer.isLineSupported(info)) {
                // User specified mixer
                if (mixerInfo.getName().compareTo(targetMixerName) == 0) {
                    opp = mixerInfo;
                    break;
                }
                // Only capable mixers with a different name are logged. Mixers without capture
                // support are passed over silently.
                Debug.debug1(8, "RV: skip target ", mixerInfo.getName());
            }
        }

        // found the target mixer
        if (opp != null) {
            Debug.debug1(8, "RV: setTargetMixer=", opp.getName());
            Debug.event("AUDIO_PATH NAME=" + opp.getName() + "TYPE=N/A INPUT");
            // The private overload only stores the Mixer.Info. The recorder thread opens the line
            // later.
            setTargetMixer(opp);
        } else { // failed match
            Debug.debug1(1, "RV: failed setTargetMixer=", targetMixerName);
        }
    }

    private void setTargetMixer(Mixer.Info mixerInfo) {
        targetMixer = mixerInfo;
    }


    /**
     * Needs init first, because defaultPlayer is dereferenced before anything else. The name is
     * stored on the default player before the search, so a default-player thread that starts
     * without a mixer repeats this lookup.
     */
    public final void setDefaultSourceMixer(String mixerName) {
        defaultPlayer.setSourceMixerName(mixerName);
        DataLine.Info info = new DataLine.Info(SourceDataLine.class,
                getAudioPlayerFormat());
        Mixer.Info opp = null;

        // Find the matching mixer
        Mixer.Info[] infos = AudioSystem.getMixerInfo();
        for (int i = 0; i < infos.length; i++) {
            // Check mixer capabilities
            Mixer mixer = AudioSystem.getMixer(infos[i]);
            Mixer.Info mixerInfo = mixer.getMixerInfo();
            if (mixer.isLineSupported(info)) {
                // User specified mixer
                if (mixerInfo.getName().compareTo(mixerName) == 0) {
                    opp = mixerInfo;
                    break;
                }
                Debug.debug1(8, "RV: skip source ", mixerInfo.getName());
            }
        }
        if (opp != null) {
            Debug.debug1(8, "RV: setDefaultSourceMixer=", opp.getName());
            // A match goes to the default player and to every call player, replacing any per-call
            // choice made earlier through setSourceMixer.
            setDefaultSourceMixer(opp);
        } else {
            Debug.debug1(1, "RV: failed setDefaultSourceMixer=", mixerName);
        }
    }

    private void setDefaultSourceMixer(Mixer.Info mixerInfo) {
        defaultPlayer.setSourceMixer(mixerInfo);
        for (int i = 0; i < maxCalls; i++) {
            players[i].setSourceMixerName(mixerInfo.getName());
            players[i].setSourceMixer(mixerInfo);
        }
    }

    /**
     * Same search as setDefaultSourceMixer, but it affects only players[index]. Unlike the
     * default-player variant, the name is stored only when a mixer matches.
     */
    public final void setSourceMixer(int index, String mixerName) {
        if (index < 0 || index >= maxCalls) {
           Debug.debug1(1, "RV: bad index in setSourceMixer: ", index);
           return;
        }

        DataLine.Info info = new DataLine.Info(SourceDataLine.class, playerFormat);
        Mixer.Info opp = null;

        // Find the matching mixer
        Mixer.Info[] infos = AudioSystem.getMixerInfo();
        for (int i = 0; i < infos.length; i++) {
            // Check mixer capabilities
            Mixer mixer = AudioSystem.getMixer(infos[i]);
            Mixer.Info mixerInfo = mixer.getMixerInfo();
            if (mixer.isLineSupported(info)) {
                // User specified mixer
                if (mixerInfo.getName().compareTo(mixerName) == 0) {
                    opp = mixerInfo;
                    break;
                }
                Debug.debug1(8, "RV: skip source ", mixerInfo.getName());
            }
        }
        if (opp != null) {
            Debug.debug3(8, "RV: setSourceMixer[", index, "]=", opp.getName());
            Debug.event("AUDIO_PATH NAME=" + opp.getName() + "TYPE=N/A OUTPUT");

            players[index].setSourceMixerName(mixerName);
            players[index].setSourceMixer(opp);
        } else {
            Debug.debug3(1, "RV: failed setSourceMixer[", index, "]=", mixerName);
        }
    }

    public final void setConfig(Configuration config) {
        this.config = config;
    }

    /**
     * Order matters. Vocoders are created before the players that decode with them, and the
     * Recorder constructor starts its thread. errorObserver must already be registered, because an
     * unsupported format is reported through it without a null check.
     */
    public final void init() {
        // Init default vocoder.
        defaultVocoder = new Opus();
        defaultVocoder.init();
        // Quality 10 equals CBR_RATE[0], and getVocoderFormat maps it to format code 3.
        defaultVocoder.setQuality(10);

        // Init vocoders.
        for (int i = 0; i < maxCalls; i++) {
            vocoders[i] = new Opus();
            vocoders[i].init();
            vocoders[i].setQuality(10);
        }

        // Load the beeps.
        endOfTheWorld = loadBeep("error-msg.pcm", true);
        callStart = loadBeep("call-start.pcm", true);
        floorDeny = loadBeep("floor-deny.pcm", true);
        floorTaken = loadBeep("floor-taken.pcm", true);
        floorRevoke = loadBeep("floor-revoke.pcm", true);
        floorIdle = loadBeep("floor-idle.pcm", true);
        floorGrant = loadBeep("floor-grant.pcm", true);
        newMessage = loadBeep("new-message-1.pcm", true);
        busyBonk = loadBeep("busy-bonk.pcm", true);

        // and then players
        defaultPlayer = new Player(-1); // not call index...
        // 4 frames of 20 ms, so 80 ms of silence is queued ahead of default-player audio.
        defaultPlayer.setJitterBufferFrames(4);
        for (int i = 0; i < maxCalls; i++) {
            players[i] = new Player(i);
        }

        recorder = new Recorder(this);

        if (!checkLineInfo()) {
            Debug.debug0(1, "RV: Line not supported.");
            errorObserver.error(-1, Error.VOICE_FORMAT_NOT_SUPPORTED);
        }
    }

    /**
     * Reported through ErrorObserver together with a call index, which is -1 for init-time and
     * default-player errors. The *_CLEARED values are sent after a line has opened successfully.
     */
    public enum Error {
        RECORDER_ERROR_CLEARED,
        PLAYER_ERROR_CLEARED,
        VOICE_FORMAT_NOT_SUPPORTED,
        RECORDER_OPEN_FAILURE,
        PLAYER_OPEN_FAILURE,
    };

    public interface ErrorObserver {
        void error(int callIndex, Error error);
    };

    /**
     * Called without a null check by init and by the player and recorder threads, so it must be
     * registered before any of them run.
     */
    private ErrorObserver errorObserver = null;

    public final void registerErrorObserver(ErrorObserver observer) {
        Debug.debug0(8, "RV: Register Error Observer");
        errorObserver = observer;
    }

    @Override
    public final void registerObserver(int index, Voice.Observer observer) {
        if (index < maxCalls)
            observers[index] = observer;
    }

    /**
     * While an EmergencyVoice is set, it is returned for every index, so recorded blobs, errors
     * and recordComplete all go to it instead of the call's observer. An index at or past maxCalls
     * returns null.
     */
    public final Voice.Observer getObserver(int index) {
        if (emergencyVoice != null)
            return(emergencyVoice);
        else if (index < maxCalls)
            return(observers[index]);
        else
            return(null);
    }

    /**
     * tx receives captured microphone PCM and rx receives decoded call audio, each after
     * AudioUtils.Resampler.resample with the configured format. They are invoked on the recorder
     * and player threads respectively.
     */
    public interface RecordingListener {
        void tx(byte[] data);
        void rx(byte[] data);
    };

    private RecordingListener recordingListener = null;

    public final void registerRecordingListener(RecordingListener listener) {
        Debug.debug0(8, "RV: register recording listener");
        recordingListener = listener;
    }

    /**
     * The recorder and player threads read these on every frame, so a change applies from the next
     * frame. The format values are passed to the resampler unchanged.
     */
    private boolean recordTx = false;
    private int recordTxFormat = 0;
    private boolean recordRx = false;
    private int recordRxFormat = 0;

    public final void setRecordingTxParams(boolean shouldRecord, int format) {
        Debug.debug3(8, "RV: configure tx recording on=",
                shouldRecord ? "yes" : "no", ", format=", format);
        recordTx = shouldRecord;
        recordTxFormat = format;
    }

    public final void setRecordingRxParams(boolean shouldRecord,  int format) {
        Debug.debug3(8, "RV: configure rx recording on=",
                shouldRecord ? "yes" : "no", ", format=", format);
        recordRx = shouldRecord;
        recordRxFormat = format;
    }

    @Override
    public final int getMode(int callIndex) {
        if (callIndex < 0 || callIndex >= maxCalls) {
            Debug.debug2(2, "RV[", callIndex, "]: bad index in getMode");
            return(0);
        }
        Debug.debug3(2, "RV[", callIndex, "]: getMode=", mode[callIndex]);
        return(mode[callIndex]);
    }

    @Override
    public final int getVocoderFormat() {
        return 3;
    }

    @Override
    public final int getVocoderFormat(Voice.VoiceBlob blob) {
        // Maps the quality the default vocoder reads from the blob to a format code: 10 gives 3, 5
        // gives 4, 2 gives 6, and anything else gives 0. For example, a blob encoded at
        // CBR_RATE[3] = 5 reports 4.
        int quality = defaultVocoder.getQualityForBlob(blob.data, blob.length);
        switch (quality) {
        case 2:
            return(6);
        case 5:
            return(4);
        case 10:
            return(3);
        default:
            return(0);
        }
    }


    /**
     * Always plays on the default player, whatever call is active.
     */
    public final void playEndOfTheWorld() {
        if (endOfTheWorld != null) {
            Debug.debug0(8, "RV: playing endOfTheWorld");
            defaultPlayer.playBeep(endOfTheWorld);
        } else {
            Debug.debug0(8, "RV: endOfTheWorld == null");
        }
    }

    /**
     * A valid index plays on that call's player. Any negative index plays on the default player,
     * as the endless alert does with -1. An index at or past maxCalls does nothing.
     */
    public final void playCallStart(int callIndex) {
        if (callIndex >= 0 && callIndex < maxCalls) {
            if (callStart != null) {
                Debug.debug2(8, "RV[", callIndex, "]: playing callStart");
                players[callIndex].playBeep(callStart);
            } else {
                Debug.debug2(8, "RV[", callIndex, "]: callStart == null");
            }
        } else if (callIndex < 0 ) {
            if (callStart != null) {
                Debug.debug2(8, "RV[", callIndex, "]: defaultPlayer callStart");
                defaultPlayer.playBeep(callStart);
            }
            return;
        }
    }

    public final void playFloorDeny(int callIndex) {
        if (callIndex >= 0 && callIndex < maxCalls) {
            if (floorDeny != null) {
                Debug.debug2(8, "RV[", callIndex, "]: playing floorDeny");
                players[callIndex].playBeep(floorDeny);
            } else {
                Debug.debug2(8, "RV[", callIndex, "]: floorDeny == null");
            }
        }
    }

    public final void playFloorTaken(int callIndex) {
        if (callIndex >= 0 && callIndex < maxCalls) {
            if (floorTaken != null) {
                Debug.debug2(8, "RV[", callIndex, "]: playing floorTaken");
                players[callIndex].playBeep(floorTaken);
            } else {
                Debug.debug2(8, "RV[", callIndex, "]: floorTaken == null");
            }
        }
    }

    public final void playFloorRevoke(int callIndex) {
        if (callIndex >= 0 && callIndex < maxCalls) {
            if (floorRevoke != null) {
                Debug.debug2(8, "RV[", callIndex, "]: playing floorRevoke");
                players[callIndex].playBeep(floorRevoke);
            } else {
                Debug.debug2(8, "RV[", callIndex, "]: floorRevoke == null");
            }
        }
    }

    public final void playFloorIdle(int callIndex) {
        if (callIndex >= 0 && callIndex < maxCalls) {
            if (floorIdle != null) {
                Debug.debug2(8, "RV[", callIndex, "]: playing floorIdle");
                players[callIndex].playBeep(floorIdle);
            } else {
                Debug.debug2(8, "RV[", callIndex, "]: floorIdle == null");
            }
        }
    }

    /**
     * Unlike the other floor beeps, an index out of range is logged.
     */
    public final void playFloorGrant(int callIndex) {
        if (callIndex >= 0 && callIndex < maxCalls) {
            if (floorGrant != null) {
                Debug.debug2(8, "RV[", callIndex, "]: playing floorGrant");
                players[callIndex].playBeep(floorGrant);
            } else {
                Debug.debug2(8, "RV[", callIndex, "]: floorGrant == null");
            }
        } else {
            Debug.debug2(2, "RV[", callIndex, "]: bad index in floorGrant");
        }
    }

    public final void playNewMessage(int callIndex, boolean repeat) {
        // Always plays on the default player. Call index 1 selects the call-start sound instead of
        // the new-message sound. With repeat set, MessageAlertTimer plays the same choice every
        // 5000 ms until stopNewMessage.
        Debug.debug0(8, "RV: playing newMessage");
        if (callIndex == 1) {
            defaultPlayer.playBeep(callStart);
        } else {
            defaultPlayer.playBeep(newMessage);
        }

        if (repeat) {
            // The timer reads index only when it fires, so a later repeating call also changes the
            // sound of an alert that is already pending.
            messageAlertTimer.index = callIndex;
            util.scheduleTimer(messageAlertTimer, MESSAGE_ALERT_DELAY);
        }
    }

    public final void stopNewMessage() {
        util.cancelTimer(messageAlertTimer);
    }

    public final void playBusyBonk(int callIndex) {
        if (callIndex >= 0 && callIndex < maxCalls) {
            if (busyBonk != null) {
                Debug.debug2(8, "RV[", callIndex, "]: playing busyBonk");
                players[callIndex].playBeep(busyBonk);
            } else {
                Debug.debug2(8, "RV[", callIndex, "]: busyBonk == null");
            }
        }
    }

    /**
     * The first call-start beep comes after 100 ms. EndlessAlertTimer then reschedules itself
     * every 5000 ms until it is cancelled here.
     */
    public final void playEndlessAlert(boolean playing) {
        if (playing) {
            util.scheduleTimer(endlessAlertTimer, 100L);
        } else {
            util.cancelTimer(endlessAlertTimer);
        }
    }

    public final int startVoiceRecordWarmup() {
        return(0);
    }

    @Override
    public final boolean getRecorderBusy() {
        // recorderIndex stays set after stopRecord until the recorder thread has flushed its queue
        // and closed the line, so this stays true through that tail end of the burst.
        if (recorderIndex >= 0) {
            return(true);
        }
        return(false);
    }

    @Override
    public final int startVoiceRecord(int callIndex) {
        // With an emergency voice set, capture is handed to it and its own return code is passed
        // back. Otherwise the call's vocoder gets CBR_RATE[0] and the shared recorder is started.
        Debug.debug3(8, "RV[", callIndex,
                "]: startVoiceRecord: ", emergencyVoice);
        if (emergencyVoice != null) {
            defaultVocoder.setQuality(getEmergencyBurstQuality());
            return(emergencyVoice.startVoiceDelivery());
        }
        vocoders[callIndex].setQuality(CBR_RATE[0]);
        return(startVoiceRecordInternal(callIndex));
    }

    public final int startVoiceRecordEmergency(int callIndex) {
        // Bypasses the emergencyVoice check and records through the shared recorder, with
        // defaultVocoder set to the emergency quality.
        int quality = getEmergencyBurstQuality();
        Debug.debug3(1,
                "RV: StartVoiceRecordEmergency: index=", callIndex,
                ", quality=", quality);
        defaultVocoder.setQuality(quality);
        return(startVoiceRecordInternal(callIndex));
    }

    private int startVoiceRecordInternal(int callIndex) {
        // Returns 4 when another call holds the recorder, 2 for an index out of range, and 0
        // otherwise. The busy check runs first, so a bad index while the recorder is busy yields
        // 4. The call that already holds the recorder may call again and reaches
        // Recorder.startRecord a second time.
        if (recorderIndex != -1 && recorderIndex != callIndex) {
            Debug.debug3(1, "RV[",
                    callIndex, "]: Recorder already in use by call ", recorderIndex);
            return(4);
        }

        if (callIndex < 0 || callIndex >= maxCalls) {
            return(2);
        }

        Debug.debug2(8, "RV[", callIndex, "]: StartVoiceRecord");
        recorderIndex = callIndex;
        mode[callIndex] = 1;
        // Returns at once, because the recorder thread opens the line asynchronously. Open
        // failures come back through errorObserver and the observer's error callback, not through
        // this return value.
        recorder.startRecord();
        return(0);
    }

    // STOP

    @Override
    public final int stopVoiceRecord(int callIndex) {
        // With an emergency voice set, only its delivery is stopped and its result returned.
        // Otherwise the shared recorder is stopped if this call's mode is recording.
        Debug.debug2(8, "RV[", callIndex, "]: StopVoiceRecord");

        int ret;
        if (emergencyVoice != null) {
            ret = emergencyVoice.stopVoiceDelivery();
        } else {
            ret = stopVoiceRecordInternal(callIndex);
        }
        return(ret);
    }

    public final int stopVoiceRecordEmergency(int callIndex) {
        Debug.debug1(8, "RV: StopVoiceRecordEmergency: ",
                callIndex);
        return(stopVoiceRecordInternal(callIndex));
    }

    private int stopVoiceRecordInternal(int callIndex) {
        // Returns 0 in every case, including a bad index. The recorder is only asked to stop;
        // recordComplete and the release of recorderIndex happen later on the recorder thread.
        if (callIndex < 0 || callIndex >= maxCalls)
            return(0);

        // Checks this call's mode, not which call recorderIndex names.
        if (mode[callIndex] == 1) {
            Debug.debug2(8, "RV[", callIndex, "]: StopVoiceRecord");
            recorder.stopRecord();
            mode[callIndex] = 0;
        }

        return(0);
    }

    public final void setJitterBufferDuration(int ms) {
        // Applies to every call player but not to the default player, with no clamping: 250 ms
        // gives 12 frames and anything under 20 ms gives 0. The value is used at the next
        // queueJitterBuffer, and startVoicePlayback replaces it from the configuration.
        int numFrames = ms / 20;
        for (int p = 0; p < players.length; p++) {
            players[p].setJitterBufferFrames(numFrames);
        }
    }

    @Override
    public final int startVoicePlayback(int callIndex) {
        // The jitter depth comes from callTimers[18] when that is positive, else from qosInfo,
        // else the 320 ms default. It is clamped to 40..10000 ms and divided into 20 ms frames, so
        // 330 ms gives 16 frames and 15 ms gives 40 / 20 = 2.
        int ms = 320;
        if (config.callTimers != null && config.callTimers[18].jitterBufferDuration > 0) {
            ms = config.callTimers[18].jitterBufferDuration;
            Debug.debug0(8, "RV: init jitter buffer from call timers: " + ms);
        } else if (config.qosInfo != null) {
            ms = config.qosInfo.jitterBufferDuration;
            Debug.debug0(8, "RV: init jitter buffer from qos info: " + ms);
        }
        if (ms < 40) {
            ms = 40;
        } else if (ms > 10000) {
            ms = 10000;
        }
        int numFrames = ms / 20;

        if (callIndex < 0 || callIndex >= maxCalls) {
            return(2);
        }
        Debug.debug2(8, "RV[", callIndex,
                "]: StartVoicePlayback, jitterFrames=" + numFrames);
        players[callIndex].setJitterBufferFrames(numFrames);
        // Clearing this makes the next playVoiceBlob queue a fresh jitter buffer of silence ahead
        // of the first blob.
        firstBlobReceived[callIndex] = false;
        mode[callIndex] = 2;
        return(0);
    }

    @Override
    public final int stopVoicePlayback(int callIndex) {
        // Only resets the mode. The player thread keeps running until its queue drains and it
        // underflows for MAX_NUM_SILENT_FRAMES ticks, or until cleanup stops it.
        if (callIndex >= 0 && callIndex < maxCalls) {
            Debug.debug2(8, "RV[", callIndex, "]: StopVoicePlayback");
            mode[callIndex] = 0;
        }
        return(0);
    }

    // so note the player is holding on to this blob...
    @Override
    public final int playVoiceBlob(int callIndex, Voice.VoiceBlob blob) {
        // The mode is not checked, so blobs are still played after stopVoicePlayback. An invalid
        // blob is replaced by a filler blob from the call's vocoder, so the gap is filled rather
        // than skipped.
        if (callIndex < 0 || callIndex >= maxCalls) {
            return(2);
        }

        if (!vocoders[callIndex].isBlobValid(blob.data, blob.length)) {
            Debug.debug2(2, "RV[", callIndex, "]: blob invalid, fill with silence");
            blob = createMissingBlob(callIndex, 0);
        }

        if (!(firstBlobReceived[callIndex])) {
            Debug.debug2(8, "RV[", callIndex, "]: Add new jitter buffer");
            firstBlobReceived[callIndex] = true;
            // The silence is queued before the first blob, so playout runs that far behind
            // arrival. With 16 frames, the first voice is heard 320 ms late.
            players[callIndex].queueJitterBuffer();
        }
        return(players[callIndex].playVoiceBlob(blob));
    }

    @Override
    public final void cleanup(int callIndex) {
        // Stops the recorder only if it is recording for this call, but stops emergency delivery
        // whatever the index. The player is only told to stop; its thread releases the line when
        // it leaves its loop.
        Debug.debug2(8, "RV[", callIndex, "]: Cleanup");

        if (recorder != null && recorderIndex == callIndex) {
            recorder.stopRecord();
        }

        if (emergencyVoice != null) {
            emergencyVoice.stopVoiceDelivery();
        }

        if ((callIndex >= 0 && callIndex < maxCalls) && players[callIndex] != null) {
            players[callIndex].stop();
        }
    }

    // PCM encoding is not supported here.
    @Override
    public final Voice.VoiceBlob encodePcmData(short[] pcmData) {
        return null;
    }


    public final float getDefaultVolume() {
        // Volume and pan getters return the stored values, not readings taken from the line's
        // controls.
        return defaultPlayer.getVolume();
    }

    public final float getVolume(int callIndex) {
        if (callIndex < 0 || callIndex >= maxCalls) {
            return (0.0f);
        }

        return players[callIndex].getVolume();
    }

    public final void setDefaultVolume(float volume) {
        // Clamped to 0..1 before storing. Player.setVolume maps it onto the line's gain range, or
        // just stores it while no line is open.
        if (volume > 1.0f) {
            volume = 1.0f;
        }
        if (volume < 0.0f) {
            volume = 0.0f;
        }
        Debug.debug1(8, "RV: setDefaultVolume: ", volume);
        defaultPlayer.setVolume(volume);
    }

    public final void setVolume(int callIndex, float volume) {
        // The clamp and the log happen before the index check, so an index out of range is logged
        // and then ignored.
        if (volume > 1.0f) {
            volume = 1.0f;
        }
        if (volume < 0.0f) {
            volume = 0.0f;
        }

        Debug.debug3(8, "RV[", callIndex, "]: set volume ", volume);
        if (callIndex < 0 || callIndex >= maxCalls)
            return;

        players[callIndex].setVolume(volume);
    }

    public final float getDefaultPan() {
        // Pan runs from -1 (full left) to 1 (full right), the range of the line's BALANCE control.
        return defaultPlayer.getPan();
    }

    public final float getPan(int callIndex) {
        if (callIndex < 0 || callIndex >= maxCalls) {
            return 0.0f;
        }

        return players[callIndex].getPan();
    }

    public final void setDefaultPan(float pan) {
        // Clamped to -1..1 before it reaches the BALANCE control.
        if (pan > 1.0f) {
            pan = 1.0f;
        }
        if (pan < -1.0f) {
            pan = -1.0f;
        }
        Debug.debug1(8, "RV: setDefaultPan: ", pan);
        defaultPlayer.setPan(pan);
    }

    public final void setPan(int callIndex, float pan) {
        if (pan > 1.0f) {
            pan = 1.0f;
        }
        if (pan < -1.0f) {
            pan = -1.0f;
        }

        Debug.debug3(8, "RV[", callIndex, "]: set pan ", pan);
        if (callIndex < 0 || callIndex >= maxCalls) {
            return;
        }
        players[callIndex].setPan(pan);
    }

    /**
     * Logs every mixer with its lines and controls. Returns false if the
     * player or recorder format is not supported by the audio system.
     */
    private boolean checkLineInfo() {
        boolean supported = true;
        DataLine.Info sourceInfo = new DataLine.Info(SourceDataLine.class, playerFormat);
        DataLine.Info targetInfo = new DataLine.Info(TargetDataLine.class, recorderFormat);

        // Support is asked of the audio system as a whole. The per-mixer loop below only logs, and
        // its probes never change the result.
        if (!AudioSystem.isLineSupported(sourceInfo)) {
            Debug.debug0(8, "RV: Source line not supported.");
            supported = false;
        }
        if (!AudioSystem.isLineSupported(targetInfo)) {
            Debug.debug0(8, "RV: Target line not supported.");
            supported = false;
        }

        Mixer.Info[] infos = AudioSystem.getMixerInfo();
        for (int i = 0; i < infos.length; i++) {
            Debug.debug3(8, "RV: mixers[", i, "]: ", infos[i].toString());
            Mixer mixer = AudioSystem.getMixer(infos[i]);
            Mixer.Info mixerInfo = mixer.getMixerInfo();
            Debug.debug7(8, "RV:   Info: name=", mixerInfo.getName(), " vendor=", mixerInfo.getVendor(),
                    " desc=", mixerInfo.getDescription(), " version=", mixerInfo.getVersion());

            if (mixer.isLineSupported(sourceInfo)) {
                Debug.debug0(8, "RV:   Source support: YES");
                Line.Info[] lines = mixer.getSourceLineInfo();
                for (int l = 0; l < lines.length; l++) {
                    Debug.debug3(8, "RV:  lines[", l, "]: ", lines[l].toString());
                    try {
                        // Each capable mixer gets a line opened and closed once per listed line
                        // info, only to log its controls. Exceptions are logged and the scan
                        // continues.
                        SourceDataLine sourceLine = AudioSystem.getSourceDataLine(playerFormat, mixer.getMixerInfo());
                        sourceLine.open(playerFormat);
                        Control[] controls = sourceLine.getControls();
                        Debug.debug2(8, "RV:   Found ", controls.length, " controls");
                        for (int c = 0; c < controls.length; c++) {
                            Debug.debug3(8, "RV:   Controls[", c, "]: ", controls[c].toString());
                        }
                        sourceLine.close();
                    } catch (Exception e) {
                        Debug.exception(e);
                    }
                }
            } else {
                Debug.debug0(8, "RV:   Source support: NO");
            }

            if (mixer.isLineSupported(targetInfo)) {
                Debug.debug0(8, "RV:   Target support: YES");
                Line.Info[] lines = mixer.getTargetLineInfo();
                for (int l = 0; l < lines.length; l++) {
                    // Port entries are logged with their port name as well.
                    if (lines[l] instanceof Port.Info) {
                        Port.Info portInfo = (Port.Info) lines[l];
                        Debug.debug5(8, "RV:  ports[", l, "]: ", portInfo.toString(), " -> ", portInfo.getName());
                    } else {
                        Debug.debug3(8, "RV:  lines[", l, "]: ", lines[l].toString());
                    }
                    try {
                        TargetDataLine targetLine = AudioSystem.getTargetDataLine(recorderFormat, mixerInfo);
                        targetLine.open(recorderFormat);
                        Control[] controls = targetLine.getControls();
                        Debug.debug2(8, "RV:   Found ", controls.length, " controls");
                        for (int c = 0; c < controls.length; c++) {
                            Debug.debug3(8, "RV:   Controls[", c, "]: ", controls[c].toString());
                        }
                        targetLine.close();
                    } catch (Exception e) {
                        Debug.exception(e);
                    }
                }
            } else {
                Debug.debug0(8, "RV:   Target support: NO");
            }
        }
        return supported;
    }

    private void cleanupAllAudioDevices() {
        // Called from the catch blocks of both the player and recorder threads, so a failure in
        // any one of them tears down the recorder, the default player and every call player.
        if (recorder != null) {
            recorder.cleanup();
        }
        if (defaultPlayer != null) {
            defaultPlayer.cleanup();
        }
        if (players != null) {
            for (int i = 0; i < players.length; i++) {
                players[i].cleanup();
            }
        }
    }

    private class Player {
        
        /**
         * Thread body of one player. It resolves the mixer, opens the line, runs doFrame every 40
         * ms while playing, and always releases the line, the decoder and the queue on exit,
         * unless playing was set again.
         */
        private final class PlayerRunnable implements Runnable {

            @Override
            public final void run() {
                try {
                    Debug.debug2(8, "RVP[", index, "]: STARTED");
                    // Both counters restart with each thread. lastBufferPosition must match the
                    // new line, whose frame position counts from its own open.
                    framesSinceNonSilence = 0;
                    lastBufferPosition = 0;

                    // A player that has only a name, or whose mixer was cleared when an earlier
                    // thread ended, resolves the name again here. The default player's lookup also
                    // updates every call player.
                    if (null == sourceMixer) {
                        if (null != sourceMixerName) {
                            if (index < 0) { // the default player
                                setDefaultSourceMixer(sourceMixerName);
                            } else { // real player index
                                // Qualified because Player's own setSourceMixer hides the outer
                                // methods of the same name.
                                RealVoice.this.setSourceMixer(index, sourceMixerName);
                            }
                        }
                    }

                    if (null == sourceMixer) {
                        Debug.debug3(1, "RVP[", index, "]: No source mixer for ", sourceMixerName);
                        errorObserver.error(index, Error.PLAYER_OPEN_FAILURE);
                        // The throw goes to the outer catch, which ends playback and tears down
                        // every audio device.
                        throw new RuntimeException("no source mixer");
                    }

                    try {
                        line = (SourceDataLine)AudioSystem.getSourceDataLine(playerFormat, sourceMixer);
                        line.open(playerFormat);
                    } catch (Exception e) {
                        Debug.debug3(1, "RVP[", index, "]: Exception: ", e);
                        errorObserver.error(index, Error.PLAYER_OPEN_FAILURE);
                        throw new RuntimeException("line open failure");
                    }

                    Debug.debug2(8, "RVP[", index, "]: Init decoder");
                    // Init the decoder per vocoder.
                    AudioCodec vocoder = defaultVocoder; // default
                    if (index >= 0 && index < maxCalls) {
                        vocoder = vocoders[index];
                    }
                    vocoder.initDecoder();

                    // Start the player.
                    line.start();

                    Debug.debug5(8, "RVP[", index, "]: set volume=", volume, ", pan=", pan);
                    // apply settings made before the line was open
                    setVolume(volume);
                    setPan(pan);

                    // pcmSilenceBytes is shared by every queued silence blob and by the underflow
                    // write, so it must hold zeros.
                    for (int i = 0; i < pcmSilenceBytes.length; i++) {
                        pcmSilenceBytes[i] = 0;
                    }

                    // Primes the queue with jitterBufferFrames of silence before the first tick.
                    queueJitterBuffer();

                    // Sent after every successful open, including for the default player with
                    // index -1.
                    errorObserver.error(index, Error.PLAYER_ERROR_CLEARED);

                    Debug.debug2(8, "RVP[", index, "]: start main loop");

                    stallCount = 0;

                    // Each tick consumes at most one queued blob. The first frame is written
                    // before the first sleep.
                    long sleepDuration = 40; // ms
                    doFrame();
                    while (playing) {
                        long startTime = System.currentTimeMillis();
                        try {
                            Thread.sleep(sleepDuration);
                        } catch (Exception e) {
                        }

                        doFrame();

                        long endTime = System.currentTimeMillis();

                        // delta is how far this tick overran its sleep, including decode time.
                        // Sleeping 40 and measuring 46 gives delta 6 and a next sleep of 34.
                        long delta = (endTime - startTime) - sleepDuration;
                        if (delta > 20 || delta < 0) {
                            Debug.debug3(2, "RVP[", index, "]: delta=", delta);
                        }

                        // Shorten the next sleep by the time overslept.
                        sleepDuration = 40 - delta;
                        // A very late tick, for example a measured 85 ms, gives delta 45 and a
                        // next sleep of -5, which becomes the 1 ms floor.
                        if (sleepDuration < 1) {
                            sleepDuration = 1;
                        }
                    } // END while player is playing
                } catch (Exception e) {
                    Debug.debug3(1,
                            "RVP[", index, "]: exception ", e);
                    Debug.exception(e);
                    // Clearing playing under the player lock makes the finally block below do the
                    // line and decoder cleanup.
                    synchronized (Player.this) {
                        playing = false;
                    }
                    cleanupAllAudioDevices();
                } finally {
                    synchronized (Player.this) {
                        // If playing was set true again after the loop ended, cleanup is skipped
                        // and the line and queue are kept.
                        if (playing) {
                            Debug.debug2(2, "RVP[", index, "]: PLAYER RESTARTED. NOT CLEANING UP");
                        }
                        else {
                            Debug.debug2(8,
                                    "RVP[", index, "]: CLEANUP");

                            if (null != line) {
                                try {
                                    // drain blocks until the written audio has played, so queued
                                    // sound finishes before the line closes. The decoder is freed
                                    // only when a line was open.
                                    line.drain();
                                    line.stop();
                                    line.close();
                                    line = null;
                                } catch (Exception e) {
                                    Debug.exception(e);
                                }

                            AudioCodec vocoder = defaultVocoder;   // default
                            if (index >= 0 && index < maxCalls) {
                                vocoder = vocoders[index];
                            }
                            vocoder.cleanupDecoder();
                            }

                            // Leftover blobs are dropped, so a later thread starts with an empty
                            // queue apart from the jitter silence it queues itself.
                            synchronized(queue) {
                                queue.removeAllElements();
                            }

                            // Clearing the mixer makes the next thread look it up by name again.
                            sourceMixer = null;
                        }
                    }
                } // END finally
            } // END run()
        } // END PlayerRunnable

        // Queued playback item: vocoded voice data or raw PCM (beeps, silence).
        private class OutputBlob {
            /**
             * VOCODED data is decoded by the player's vocoder. PCM data is 16-bit big-endian mono,
             * which doFrame copies into both stereo channels.
             */
            public static final int VOCODED = 1;
            public static final int PCM = 2;

            /**
             * Keeps a reference to blob.data, not a copy, and does not carry blob.length, so the
             * decoder later receives the whole array.
             */
            public OutputBlob (Voice.VoiceBlob blob) {
                this.data = blob.data;
                this.type = VOCODED;
            }

            /**
             * A slice covering the whole array shares it as is. Any other slice is copied: offset
             * 8000 and length 4000 of a 12000-byte beep copies bytes 8000..11999.
             */
            public OutputBlob (byte[] data, int offset, int length) {
                if (offset == 0 && data.length == length) {
                    this.data = data;
                } else {
                    this.data = new byte[length];
                    for (int i = 0; i < length; i++) {
                        this.data[i] = data[offset+i];
                    }
                }
                this.type = PCM;
            }

            public byte[] data;
            public int type = VOCODED;
        } // END OutputBlob

        /**
         * One 20 ms frame of mono 16-bit PCM at 16 kHz: 320 samples × 2 bytes.
         */
        private static final int FRAME_BUFFER_LENGTH = 640;     //320 * 2
        /**
         * 16 frames, or 10240 bytes. It sizes pcmSilenceBytes, so it is also the largest single
         * silence blob.
         */
        private static final int MIN_PLAYOUT_BUFFER = 16 * FRAME_BUFFER_LENGTH;
        /**
         * 1280 bytes written straight to the stereo line: 320 frames of 4 bytes, or 20 ms of
         * silence per underflow.
         */
        private static final int  UNDERFLOW_BUFFER = 2 * FRAME_BUFFER_LENGTH;
        private static final long FRAME_PERIOD = 40;

        /**
         * Consecutive underflow ticks before the player stops itself. At one 40 ms tick each, 25
         * ticks is about one second without data.
         */
        private static final int MAX_NUM_SILENT_FRAMES = 25;
        /**
         * Consecutive ticks in which the line may lack room for the next block. The count must
         * exceed 50, about two seconds at 40 ms ticks, before the thread throws.
         */
        private static final int STALL_COUNT_MAX = 50;

        private int index;
        /**
         * Opened by the player thread and released either in its finally block or by cleanup, both
         * under the player lock.
         */
        private SourceDataLine line;

        /**
         * Shared between producers on any thread and the player thread. Compound steps are done
         * inside synchronized(queue).
         */
        private Vector<OutputBlob> queue = new Vector<OutputBlob>();
        /**
         * Boxed flag. It is set and cleared under the player lock in start, stop, cleanup and the
         * thread's catch, and read without the lock by the loop and the enqueue methods.
         */
        private Boolean playing = false;
        private String sourceMixerName;
        /**
         * Both counters feed only the log lines.
         */
        private int playReqCount = 0;
        private int playedCount = 0;
        /**
         * The last thread started. start() joins it when it has left its loop but may still be
         * releasing its line.
         */
        private Thread playerThread = null;

        private Mixer.Info sourceMixer;

        private float volume = 1.0f;
        private float pan = 0.0f;
        private int stallCount = 0;

        /**
         * 16 frames of 20 ms, or 320 ms, until setJitterBufferFrames changes it.
         */
        private int jitterBufferFrames = 4*4;

        /**
         * Consecutive underflow pads since the last real write. Compared with
         * MAX_NUM_SILENT_FRAMES.
         */
        private int framesSinceNonSilence = 0;
        private byte[] pcmSilenceBytes = new byte[MIN_PLAYOUT_BUFFER];

        /**
         * Bytes written to the line by this thread, including underflow pads. doFrame compares it
         * with the played position to estimate how much audio the line still holds.
         */
        private long lastBufferPosition = 0;

        /**
         * The index is the call index, or -1 for the default player.
         */
        public Player(int index) {
            this.index = index;
        }

        /**
         * Whether the player thread is running.
         */
        public boolean isPlaying() {
            return(playing);
        }

        public void setSourceMixer(Mixer.Info i) {
            // Only stores the value. An open line keeps its mixer until the next thread opens a
            // new one.
            sourceMixer = i;
        }

        public void setSourceMixerName(String sourceMixerName) {
            this.sourceMixerName = sourceMixerName;
        }

        public float getVolume() {
            return volume;
        }

        public void setVolume(float volume) {
            // Maps 0..1 linearly across the MASTER_GAIN range in dB: with a control from -80 to 6,
            // volume 0.5 gives -80 + 86 × 0.5 = -37. With no line open, only the value is stored;
            // a line without the control throws, and that is logged.
            this.volume = volume;

            if (null == line) {
                return;
            }

            try {
                FloatControl control = (FloatControl)line.getControl(
                        FloatControl.Type.MASTER_GAIN);

                float min = control.getMinimum();
                float max = control.getMaximum();
                float originalVolume = control.getValue();

                float newValue = (min + ((max - min) * volume));

                Debug.debug9(8, "RVP[", index, "]: set volume from ",
                        originalVolume, ", min ", min, ", max ", max, ", to ", newValue);
                control.setValue(newValue);
            } catch (Exception e) {
                Debug.exception(e);
            }

        }

        public float getPan() {
            return pan;
        }

        public void setPan(float pan) {
            // The value goes straight to the BALANCE control. With no line open, it is only
            // stored.
            this.pan = pan;

            if (null == line) {
                return;
            }

            try {
                FloatControl control = (FloatControl)line.getControl(
                        FloatControl.Type.BALANCE);

                float current = control.getValue();
                Debug.debug5(8, "RVP[", index,
                        "]: set pan from ", current, ", to ", pan);
                control.setValue(pan);
            } catch (Exception e) {
                Debug.exception(e);
            }
        }

        /**
         * Takes effect at the next queueJitterBuffer, not on audio already queued.
         */
        public void setJitterBufferFrames(int frames) {
            Debug.debug3(8, "RVP[", index,
                    "]: set jitter frames to ", frames);
            jitterBufferFrames = frames;
        }

        public int playVoiceBlob(Voice.VoiceBlob blob) {
            // Starts the thread first if needed, and start may block while it joins a finished
            // thread. Always returns 0.
            if (!playing) {
                start();
            }

            synchronized(queue) {

                Debug.debug5(8, "RVP[", index,
                        "]: PlayVoiceBlob[", playReqCount, "]: ", blob.length);
                playReqCount++;

                OutputBlob o = new OutputBlob(blob);
                queue.addElement(o);

                queue.notifyAll();
            }

            return(0);
        }

        /**
         * Beeps share the voice queue, so they play after any blobs already waiting.
         */
        public void playBeep(byte[] beepData) {
            if (!playing) {
                start();
            }

            synchronized (queue) {
                Debug.debug5(8, "RVP[", index,
                        "]: PlayBeep[", playReqCount, "]: ", beepData.length);
                playReqCount++;
                int offset = 0;
                int count = 0;

                // queue the beep in chunks of at most 8000 bytes
                while (offset < beepData.length) {
                    int size = beepData.length - offset;
                    if (size > 8000) {
                        size = 8000;
                    }

                    OutputBlob o = new OutputBlob(beepData, offset, size);
                    queue.addElement(o);

                    offset += size;
                    count++;
                }

                queue.notifyAll();

                Debug.debug3(8, "RVP[", index,
                        "]: playBeep end, count=", count);
            }
        }

        /**
         * Does not start the thread; the silence waits in the queue. 16 frames queue 16 × 640 =
         * 10240 bytes as one silence blob.
         */
        public void queueJitterBuffer() {
            Debug.debug3(8, "RVP[", index,
                    "]: queue jitter frames=", jitterBufferFrames);
            writeSilenceBytes(jitterBufferFrames * FRAME_BUFFER_LENGTH, false);
        }

        /**
         * Works in two phases. It first waits for a thread that has left its loop, then claims
         * playing under the lock, so only one caller creates the new thread.
         */
        private void start() {
            boolean start = false;
            Thread previous;
            synchronized (this) {
                // Only a thread whose playing flag is already cleared is joined. While the player
                // is running, there is nothing to wait for.
                previous = playing ? null : playerThread;
            }
            // A thread still leaving its loop is let finish first, so it releases its line.
            if (previous != null && previous != Thread.currentThread()) {
                try {
                    previous.join();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag, and the start goes on without waiting further.
                    Thread.currentThread().interrupt();
                }
            }
            synchronized (this) {
                Debug.debug3(8, "RVP[", index, "]: start, playing=", playing);
                if (!playing) {
                    start = true;
                    playing = true;
                }
            }
            if (start) {
                Debug.debug2(8, "RVP[", index, "]: Starting player");
                playerThread = new Thread(new PlayerRunnable());
                playerThread.setPriority(Thread.MAX_PRIORITY);
                playerThread.start();
            } else {
                Debug.debug2(8, "RVP[", index, "]: Audio player already started");
            }
        }

        /**
         * A running player only has playing cleared; its thread finishes the current tick and
         * cleans up in its finally block. An idle player has its leftover queue dropped instead.
         */
        public void stop() {
            synchronized (this) {
                Debug.debug2(8, "RVP[", index, "]: Stopping");
                if(playing) {
                    playing = false;
                } else if (queue.size() > 0) {
                    Debug.debug4(2, "RVP[", index, "]: Drop ", queue.size(), " frames on player");
                    synchronized (queue) {
                        queue.removeAllElements();
                    }
                }
            }
        }

        /**
         * Synchronous: closes the line and frees the decoder on the caller's thread, then empties
         * the queue. The decoder is freed only when a line was open.
         */
        public void cleanup() {
            Debug.debug2(2, "RVP[", index, "]: cleanup");
            synchronized (this) {
                playing = false;
                if (null != line) {
                    try {
                        line.drain();
                        line.stop();
                        line.close();
                        line = null;
                    } catch (Exception e) {
                        Debug.exception(e);
                    }
                    AudioCodec vocoder = defaultVocoder;  // default
                    if (index >= 0 && index < maxCalls) {
                        vocoder = vocoders[index];
                    }
                    vocoder.cleanupDecoder();
                }
                synchronized (queue) {
                    queue.removeAllElements();
                }
            }
        }

        /**
         * Queues byteCount bytes of mono silence as PCM blobs: full 10240-byte blobs while more
         * than that remains, then one remainder rounded up to a multiple of 4. 16000 bytes give
         * blobs of 10240 and 5760 bytes; 10242 bytes give 10240 and 4. The opportunistic flag only
         * reaches the log.
         */
        private void writeSilenceBytes(int byteCount, boolean opportunistic) {
            int count = byteCount;
            int len = pcmSilenceBytes.length;

            synchronized(queue) {
                while (count > len) {
                    OutputBlob o = new OutputBlob(pcmSilenceBytes, 0, len);
                    queue.addElement(o);
                    count -= len;
                }

                queue.notifyAll();
            }

            // round the remainder up to whole stereo frames
            if (count > 0 && (count % 4) != 0) {
                count += 4 - (count % 4);
            }

            if (count > len) {
                count = len;
            }

            // A zero remainder queues nothing. The remainder blob shares pcmSilenceBytes only when
            // it covers the whole buffer.
            if (count > 0) {
                OutputBlob o = new OutputBlob(pcmSilenceBytes, 0, count);
                synchronized (queue) {
                    queue.addElement(o);
                    queue.notifyAll();
                }
            }

            Debug.debug5(8, "RVP[", index, "]: queued ",
                    byteCount, " silence bytes, underflow=", opportunistic);
        }

        /**
         * One tick writes at most one queued blob, widened to stereo, if the line has room, and
         * otherwise pushes it back to the head. Then, if the queue was empty at the start of the
         * tick and the line holds less than 20 ms, it writes 20 ms of silence directly.
         */
        private void doFrame() {
            if (null == line) {
                return;
            }

            // Frames × 4 gives bytes played, the same unit as lastBufferPosition.
            long linePos = (line.getLongFramePosition() << 2);

            // Sampled once per tick. A blob that arrives later waits for the next tick, and only
            // an empty queue here allows the underflow pad below.
            boolean isEmpty = queue.isEmpty();

            if (false == isEmpty) {
                OutputBlob o = null;
                synchronized(queue) {
                   o = queue.firstElement();
                   queue.removeElement(o);
                }

                byte[] pcmOutData = null;
                if (o.type == OutputBlob.VOCODED) {
                    Debug.debug4(8, "RVP[", index, "]: vocoder.decode ", o.data.length, " bytes");

                    short[] pcmData = null;
                    AudioCodec vocoder = defaultVocoder;  // default
                    if (index >= 0 && index < maxCalls) {
                        vocoder = vocoders[index];
                    }

                    pcmData = vocoder.decode(o.data);

                    // mono samples duplicated into both stereo channels
                    pcmOutData = new byte[pcmData.length<<2];

                    byte recordPcmData[] = null;

                    if (recordRx && recordingListener != null) {
                        recordPcmData = new byte[pcmData.length << 1];
                    }

                    // Each decoded sample becomes 4 bytes: big-endian high and low bytes for the
                    // left channel, repeated for the right, so 0x1234 becomes 12 34 12 34. The
                    // recording copy is little-endian mono: 34 12.
                    for (int i = 0; i < pcmData.length; i++) {
                        pcmOutData[i<<2] = (byte)(pcmData[i]>>8);
                        pcmOutData[(i<<2)+1] = (byte)pcmData[i];
                        pcmOutData[(i<<2)+2] = (byte)(pcmData[i]>>8);
                        pcmOutData[(i<<2)+3] = (byte)pcmData[i];

                        if (recordPcmData != null) {
                            recordPcmData[i << 1] = (byte) pcmData[i];
                            recordPcmData[(i << 1) + 1] = (byte) (pcmData[i] >> 8);
                        }
                    }

                    // resample if necessary
                    if (recordPcmData != null) {
                        // The recording copy is taken before the stall check. A stalled blob is
                        // pushed back as PCM, so it is not recorded a second time.
                        byte[] resampled = AudioUtils.Resampler.resample(recordRxFormat, recordPcmData);
                        if (resampled != null && resampled.length > 0) {
                            Debug.debug3(8, "RVP[", index, "] Got resampled data of len ", resampled.length);
                            recordingListener.rx(resampled);
                        }
                    }
                } else { // raw pcm
                    // Raw PCM is 16-bit big-endian mono. Each 2-byte sample is copied to both
                    // channels, doubling the size, so a 640-byte silence frame becomes 1280 bytes.
                    pcmOutData = new byte[o.data.length << 1];
                    Debug.debug4(8, "RVP[", index, "]: Got pcm ", pcmOutData.length, " bytes");

                    for (int i = 0; i < o.data.length/2; i++) {
                        pcmOutData[i << 2] = o.data[i << 1];
                        pcmOutData[(i << 2) + 1] = o.data[(i << 1) + 1];
                        pcmOutData[(i << 2) + 2] = o.data[i << 1];
                        pcmOutData[(i << 2) + 3] = o.data[(i << 1) + 1];
                    }
                }

                // Requeue if the line has no room; give up after too many stalls.
                int available = line.available();
                // available() is the free space in the line's buffer in bytes. The block is
                // written only when it fits completely.
                if (available < pcmOutData.length) {
                    stallCount++;
                    Debug.debug7(2, "RVP[", index, "]: player stalled, avail=", available, ", pcmBytes.length=", pcmOutData.length, ", count=", stallCount);

                    // stallCount resets on every successful write, so this counts consecutive
                    // stalls. The 51st throws, and the thread tears down every audio device.
                    if (stallCount > STALL_COUNT_MAX) {
                        throw(new RuntimeException("player stalled"));
                    }

                    if (o.type == OutputBlob.VOCODED) {
                        // Keep the decoded samples, so the blob is not decoded a second time.
                        byte[] monoData = new byte[pcmOutData.length >> 1];
                        for (int i = 0; i < monoData.length / 2; i++) {
                            monoData[i << 1] = pcmOutData[i << 2];
                            monoData[(i << 1) + 1] = pcmOutData[(i << 2) + 1];
                        }
                        o = new OutputBlob(monoData, 0, monoData.length);
                    }
                    synchronized (queue) {
                        // Index 0 puts the blob back at the head, so playback order is kept.
                        queue.add(0, o);
                    }
                    return;
                }

                // lastBufferPosition assumes every byte was taken. A write that returns 0 or less
                // ends the thread.
                int ret = line.write(pcmOutData, 0, pcmOutData.length);
                lastBufferPosition += pcmOutData.length;
                stallCount = 0;

                Debug.debug5(8, "RVP[", index, "]: PlayedPcmOut[", playedCount, "] = ", ret);

                if (ret <= 0) {
                    Debug.debug3(2, "RVP[", index, "]: player busted, ret=", ret);
                    throw(new RuntimeException("player busted"));
                }

                playedCount++;
                // Any real write, queued silence blobs included, resets the underflow counter.
                framesSinceNonSilence = 0;
            }

            // Underflow. No data and the line is nearly drained, pad with silence.
            long lineBuff = lastBufferPosition - linePos;
            // lineBuff is the bytes written but not yet played. With 12800 written and frame
            // position 3000 (12000 bytes), 800 remain, which is under 1280, so a pad is written.
            // No pad is written once playing is false.
            if (playing && isEmpty && (lineBuff < UNDERFLOW_BUFFER)) {
                Debug.debug2(2, "RVP[", index,
                        "]: UNDERFLOW! count=" + framesSinceNonSilence + ", " +
                        lastBufferPosition + " - " + linePos + " = " +
                        lineBuff + " < " + UNDERFLOW_BUFFER);
                framesSinceNonSilence++;
                if (line != null) {
                    try {
                        // An IllegalStateException from the write is ignored, and the position is
                        // still advanced by the full pad.
                        line.write(pcmSilenceBytes, 0, UNDERFLOW_BUFFER);
                    } catch (IllegalStateException e) {
                    }
                    lastBufferPosition += UNDERFLOW_BUFFER; // assume it accepted all
                }
            }

            // Shutdown if underflow limit expired.
            if (framesSinceNonSilence >= MAX_NUM_SILENT_FRAMES) {
                // stop() clears playing, so the while loop ends after this tick and the thread
                // cleans up.
                stop();
            }

            return;
        }

    } // Player class


    /**
     * Pairs a capture thread with a delivery timer. run() reads one encode unit of PCM at a time,
     * encodes it with defaultVocoder and appends it to recordQueue, and RecordingTimer removes one
     * blob per tick for the current observer. The recording, stopping and restartIndex flags,
     * guarded by this object's monitor, sequence the bursts.
     */
    private class Recorder implements Runnable {

        /**
         * Used to reach getObserver, so blobs go to an emergency voice whenever one is set.
         */
        RealVoice voice = null;

        private TargetDataLine line;
        /**
         * True while a recorder thread exists. startRecord spawns a new thread when an earlier one
         * has exited and left it false.
         */
        private boolean running = false;
        private boolean recording = false;
        private boolean stopping = false;
        // Call index of a start held while stopping, -1 if none.
        private int restartIndex = -1;

        /**
         * Delivery time per encoded frame, in milliseconds: a blob of n frames is followed by n ×
         * 19 ms before the next delivery.
         */
        private static final long FRAME_TIME = 19;
        /**
         * Wall-clock time at which the next timer tick should run. processRecordQueue measures
         * lateness against it.
         */
        private long expectedTime = 0;

        /**
         * firstRecordLoop schedules the first delivery of a burst. restartRecordLoop is set when
         * the timer found the queue empty, so the next captured blob restarts delivery at once.
         */
        private boolean firstRecordLoop = true;
        private boolean restartRecordLoop = false;

        private Queue<Voice.VoiceBlob> recordQueue = new LinkedList<Voice.VoiceBlob>();
        private RecordingTimer recorderTimer = new RecordingTimer();

        /**
         * The thread starts immediately and blocks in wait() until startRecord sets recording.
         */
        public Recorder(RealVoice voice) {
            this.voice = voice;
            running = true;
            Thread thread = new Thread(this, "VoiceRecorder");
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        }

        /**
         * Handles three cases. When idle, recording starts and the waiting thread is woken. While
         * stopping, the current recorderIndex is held in restartIndex and run() starts the next
         * burst after its stop. When already recording, only a log line is written.
         */
        public synchronized void startRecord() {
            if (!running) {
                Debug.debug2(2, "RVR[", recorderIndex, "]: restart recorder");
                running = true;
                Thread thread = new Thread(this, "VoiceRecorder");
                thread.setPriority(Thread.MAX_PRIORITY);
                thread.start();
            }
            // A start while a previous burst is still stopping is held until run() has flushed
            // its queue and closed the line.
            if (!recording && !stopping) {
                recording = true;
                notify();
            } else if (stopping) {
                restartIndex = recorderIndex;
            } else {
                Debug.debug2(8, "RVR[", recorderIndex, "]: startRecord in bad state!");
            }
        }

        public synchronized void stopRecord() {
            // This ends the capture loop and drops a start held while stopping. run() then
            // flushes the queued blobs, closes the line and calls recordComplete.
            restartIndex = -1;
            if (recording) {
                recording = false;
                stopping = true;
            }
        }

        /**
         * Releases recorder state, the capture line and the encoder on the caller's thread.
         * running is left as is, so a thread waiting for work stays alive for the next
         * startRecord.
         */
        public synchronized void cleanup() {
            Debug.debug2(8, "RVR[", recorderIndex, "]: cleanup");
            recording = false;
            stopping = false;
            recorderIndex = -1;
            targetMixer = null;

            if (null != line) {
                try {
                    line.stop();
                    line.close();
                    line = null;
                } catch (Exception e) {
                    Debug.exception(e);
                }
            }

            defaultVocoder.cleanupEncoder();
        }

        private class RecordingTimer extends Util.Timer {
            @Override
            public void expired() {
                processRecordQueue();
            }
        }

        // Hands one queued blob to the observer and reschedules itself.
        private void processRecordQueue() {
            Debug.debug2(8, "RVR[", recorderIndex, "] processRecordQueue lenth = " + recordQueue.size());
            Voice.VoiceBlob blob = null;
            synchronized(recordQueue) {
                if (!recordQueue.isEmpty())
                    blob = recordQueue.remove();
            }
            // The default delay is the vocoder's frame count × 19 ms. A delivered blob replaces it
            // with its own frameCount × 19, so 3 frames give 57 ms.
            long reschedule = FRAME_TIME * defaultVocoder.getNumFrames();
            if (null != blob) {

                // Blobs captured for a burst that has since released the recorder are dropped.
                if (recorderIndex >= 0) {
                    // reset reschedule based on number of encoded frames
                    reschedule = blob.frameCount * FRAME_TIME;
                    Debug.debug5(8, "RVR[", recorderIndex, "]: Read ", blob.length, " bytes, vocoder.getnumFrames*FRAME_TIME = ", reschedule);
                    // Every blob is reported to the observer as its own completed burst.
                    voice.getObserver(recorderIndex).recordedVoiceBlob(blob);
                    voice.getObserver(recorderIndex).voiceBlobBurstComplete();
                } else {
                    Debug.debug0(2, "RVR: recorderIndex -1. Drop blob, length=" + blob.length);
                }
            } else {
                Debug.debug2(2, "RVR[", recorderIndex, "]: ran out of blobs. Wait.");
                synchronized(recordQueue) {
                    // Delivery stops here without rescheduling. The capture loop sees the flag on
                    // its next blob and calls this method directly.
                    restartRecordLoop = true;
                }
                return;
            }

            // bump the timer.
            long actualTime = System.currentTimeMillis();
            long timerOffset = actualTime - expectedTime;

            Debug.debug2(8, "RVR[", recorderIndex, "]: actual time=" + actualTime + ", expectedTime=" + expectedTime + ", offset=" + timerOffset);

            // timerOffset is how late this tick ran. Expected 1000, actual 1010 and reschedule 57
            // give a 47 ms delay and a new expectedTime of 1057, so lateness does not accumulate.
            expectedTime = actualTime + reschedule - timerOffset;

            // shortfall.
            if ((reschedule - timerOffset) <= 0) {
                // recursively call as missed execution
                Debug.debug2(2, "RVR[", recorderIndex, "]: negative delay. recurse.");
                // A tick that ran a whole interval late or more delivers the next blob at once.
                // The recursion continues until the queue runs dry or the schedule catches up.
                processRecordQueue();
            } else { // sleep
                util.scheduleTimer(recorderTimer, reschedule - timerOffset);
            }
        } // End processRecordQueue

        @Override
        public void run() {
            // Each pass of the outer loop is one burst: wait for recording, open the capture line,
            // capture until recording clears, flush the queue, and close and reset if stopping.
            try {
                running = true;
                while (running) {
                    synchronized (this) {
                        // Waits on the recorder's monitor until startRecord's notify wakes it.
                        // Interrupts are ignored.
                        while (!recording) {
                            Debug.debug2(8, "RVR[", recorderIndex, "]: Recorder.wait()");
                            try {
                                wait();
                            } catch (InterruptedException e) {

                            }
                            Debug.debug2(8, "RVR[", recorderIndex, "]: Recorder woke up");
                        }
                    }

                    // Now start recording.

                    if (null != targetMixerName) {
                        // Resolving the name again per burst picks up a mixer that appeared since
                        // the last attempt. On no match, the previous targetMixer stays.
                        setTargetMixer(targetMixerName);
                    }

                    if (null == targetMixer) {
                        Debug.debug3(1, "RVR[", recorderIndex, "]: No target mixer for ", targetMixerName);
                        errorObserver.error(recorderIndex, Error.RECORDER_OPEN_FAILURE);
                        if (recorderIndex >= 0) {
                            voice.getObserver(recorderIndex).error(2, "Failure opening: " + targetMixerName);
                        }
                        // The throw ends this thread: the catch tears down every audio device and
                        // the finally block resets recorder state, and a later startRecord starts
                        // a new thread.
                        throw new RuntimeException("no target mixer");
                    }


                    // Open it.
                    try {
                        Debug.debug3(8, "RVR[", recorderIndex, "]: Open recorder on ", targetMixer.getName());
                        line = (TargetDataLine)AudioSystem.getTargetDataLine(recorderFormat, targetMixer);
                        line.open(recorderFormat);
                    } catch (Exception e) {
                        Debug.debug3(1, "RVR[", recorderIndex, "]: Exception: ", e);
                        errorObserver.error(recorderIndex, Error.RECORDER_OPEN_FAILURE);
                        if (recorderIndex >= 0) {
                            voice.getObserver(recorderIndex).error(
                                    2,
                                    "Failure opening: " + e.toString());
                        }
                        throw new RuntimeException("line open failure");
                    }

                    Debug.debug2(8, "RVR[", recorderIndex, "]: Init encoder");
                    // The encoder is set up per burst and freed when the burst stops or the thread
                    // exits.
                    defaultVocoder.initEncoder();
                    Debug.debug2(8, "RVR[", recorderIndex, "]: Start recording");
                    line.start();
                    Debug.debug2(8, "RVR[", recorderIndex, "]: Line started");
                    errorObserver.error(recorderIndex, Error.RECORDER_ERROR_CLEARED);

                    while (recording) {
                        // Two bytes per sample, so one full read is exactly one encode unit. A
                        // short read is dropped without being encoded.
                        byte pcmData[] = new byte[defaultVocoder.getPcmLen() << 1];
                        int ret = line.read(pcmData, 0, pcmData.length);
                        // -1 ends run() through the finally block without the catch, so the
                        // players keep running while recorder state is reset.
                        if (ret == -1) {
                            Debug.debug2(8, "RVR[", recorderIndex, "]: No data");
                            voice.getObserver(recorderIndex).error(2, "No Data");
                            return;
                        } else {
                            Debug.debug3(8, "RVR[", recorderIndex, "]: Recorder, pcmBufferLength: ", ret);
                            if (ret == pcmData.length) {

                                // resample if necessary
                                if (recordTx && recordingListener != null) {
                                    // The transmit copy is the raw big-endian capture, taken
                                    // before encoding.
                                    byte[] resampled = AudioUtils.Resampler.resample(recordTxFormat, pcmData);
                                    if (resampled != null && resampled.length > 0) {
                                        Debug.debug3(8, "RVR[", recorderIndex, "]: Got resampled data of len ", resampled.length);
                                        recordingListener.tx(resampled);
                                    }
                                }

                                Voice.VoiceBlob blob = new Voice.VoiceBlob(255);
                                // big-endian bytes to 16-bit samples
                                short[] pcmShortData = new short[ret / 2];
                                // Big-endian pairs become signed samples: bytes 0x12 0x34 give
                                // 0x1234, and 0xFF 0xFE give -2, because the high byte is
                                // sign-extended before the shift.
                                for(int i = 0; i < ret; i += 2) {
                                    pcmShortData[i / 2] = (short)pcmData[i];
                                    pcmShortData[i / 2] = (short)(pcmShortData[i / 2] << 8);
                                    pcmShortData[i / 2] |= (short)(pcmData[i + 1] & 0xff);
                                }
                                // encode packets
                                blob.frameCount = defaultVocoder.getNumFrames();
                                byte[] encodedData = defaultVocoder.encode(blob.frameCount, pcmShortData);
                                for (int i = 0; i < encodedData.length; i++) {
                                    blob.data[i] = encodedData[i];
                                    blob.length = encodedData.length;
                                }
                                Debug.debug5(8, "RVR[", recorderIndex, "]: Read ", blob.length, " bytes, numFrames=", blob.frameCount);
                                synchronized (recordQueue) {
                                    recordQueue.add(blob);
                                }
                                // If delivery stopped on an empty queue, it restarts now with this
                                // blob, measuring drift from the current time.
                                if (restartRecordLoop) {
                                    firstRecordLoop = false;
                                    restartRecordLoop = false;
                                    expectedTime = System.currentTimeMillis();
                                    processRecordQueue();
                                }
                                // Only the first blob of a burst reaches this. Delivery starts
                                // three blob durations later, for example 3 frames × 19 ms × 3 =
                                // 171 ms, so a few blobs are queued by then.
                                if (firstRecordLoop) {
                                    firstRecordLoop = false;
                                    restartRecordLoop = false;
                                    // number of frames * frame time * 3
                                    long firstTime = blob.frameCount * FRAME_TIME * 3;
                                    Debug.debug2(8, "RVR[", recorderIndex, "]: schedule first process in " + firstTime);
                                    expectedTime = System.currentTimeMillis() + firstTime;
                                    util.scheduleTimer(recorderTimer, firstTime);
                                }
                            } // End if (ret == pcmData.length)
                        }
                    } // End of While(Recording)

                    // After capture ends, everything still queued is delivered at once on this
                    // thread rather than by the timer. A pending timer tick then finds the queue
                    // empty.
                    Voice.Observer obs = voice.getObserver(recorderIndex);
                    synchronized (recordQueue) {
                        while(!recordQueue.isEmpty()) {
                            Voice.VoiceBlob vb = recordQueue.remove();
                            if (vb != null && obs != null) {
                                Debug.debug4(8, "RVR[", recorderIndex, "]: Read ", vb.length, " bytes");
                                obs.recordedVoiceBlob(vb);
                                obs.voiceBlobBurstComplete();
                            }
                        }
                    }

                    // Stopping.
                    if (stopping) {
                        // When recording was cleared by cleanup rather than stopRecord, stopping
                        // is false and this block is skipped, because cleanup has already released
                        // the line.
                        line.stop();
                        line.close();
                        line = null;
                        defaultVocoder.cleanupEncoder();

                        if (obs != null) {
                            obs.recordComplete();
                        }
                        // From here the recorder is idle, unless a start was held while stopping,
                        // so getRecorderBusy reports false and another call may start recording.
                        recorderIndex = -1;
                        // A restartIndex saved by a startRecord during the stop begins the next
                        // burst without waiting, since recording is already true when the outer
                        // loop checks it.
                        synchronized (this) {
                            stopping = false;
                            if (restartIndex >= 0) {
                                recorderIndex = restartIndex;
                                restartIndex = -1;
                                recording = true;
                            }
                        }
                        // Resetting the flags makes the next burst schedule its first delivery
                        // afresh.
                        synchronized (recordQueue) {
                            recordQueue.clear();
                            firstRecordLoop = true;
                            restartRecordLoop = false;
                        }
                        expectedTime = 0;
                    }
                } // END while running
            } catch (Exception e) {
                Debug.debug3(1, "RVR[", recorderIndex, "]: exception ", e);
                Debug.exception(e);
                cleanupAllAudioDevices();
            } finally {
                Debug.debug2(2, "RVR[", recorderIndex, "]: exiting");
                // Runs on every exit, including the -1 read. It leaves the recorder idle with
                // running false, so the next startRecord creates a new thread.
                running = false;
                recording = false;
                stopping = false;
                recorderIndex = -1;
                targetMixer = null;
                synchronized (recordQueue) {
                    recordQueue.clear();
                    firstRecordLoop = true;
                    restartRecordLoop = false;
                }
                expectedTime = 0;

                if (null != line) {
                    try {
                        line.stop();
                        line.close();
                        line = null;
                    } catch (Exception e) {
                        Debug.exception(e);
                    }
                }
                defaultVocoder.cleanupEncoder();
            }
        } // END run()

    } // END Recorder


    /**
     * Loads a 16-bit PCM beep resource from /sounds, scales it by 3/4 and
     * returns it big-endian. Returns null if the resource is missing.
     */
    final byte[] loadBeep(String name, boolean bigEndian) {
        byte[] buf = null;
        InputStream is;

        try {
            is = getClass().getResourceAsStream("/sounds/" + name);
            if (null != is) {
                byte[] bigBuf = new byte[128000];
                DataInputStream dis = new DataInputStream(is);
                int size = 0;
                while (true) {
                    try {
                        // size++ is evaluated before readByte, so the read that hits EOF is still
                        // counted. size - 1 is therefore the number of bytes read: a 4-byte file
                        // ends with size 5.
                        bigBuf[size++] = dis.readByte();
                    } catch (EOFException e) {
                        break;
                    }
                }
                dis.close();

                // An odd trailing byte is not converted and stays 0. An empty resource gives an
                // empty array, not null.
                buf = new byte[size - 1];
                for (int i = 0; i < (size - 1)/2; i++) {
                    int data = 0;
                    if (!bigEndian) {
                        data = (bigBuf[(i << 1) + 1] & 0xff) << 8;
                        data = data | (bigBuf[i << 1] & 0xff);
                    } else {
                        // The high byte keeps its sign, so 0xFF 0x38 reads as -200.
                        data = bigBuf[i << 1] << 8;
                        data = data | (bigBuf[(i << 1) + 1] & 0xff);
                    }
                    // -200 scales to -150 and 32767 to 24575. The result is written back
                    // big-endian whatever the input order was.
                    int scaledData = (data * BEEP_SCALE_NUMERATOR
                                    / BEEP_SCALE_DENOMIATOR);
                    buf[i << 1] = (byte)(scaledData >> 8);
                    buf[(i << 1) + 1] = (byte)scaledData;
                }
            } else {
                Debug.debug1(8, "RV: Could not find beep resource: ", name);
            }
        } catch (IOException e) {
            Debug.debug1(8, "RV: loadClip threw up: ", e.toString());
            buf = null;
        }
        return(buf);
    }

    /**
     * Builds a blob of filler data for the call's vocoder, used in place
     * of an invalid blob. Returns null for a bad call index.
     */
    @Override
    public final Voice.VoiceBlob createMissingBlob(int callIndex, int xx) {
        // The filler covers the vocoder's current frame count, so it lasts as long as a normal
        // blob. Its length is whatever fillHole reports.
        if (callIndex < 0 || callIndex >= maxCalls) {
            return(null);
        }

        AudioCodec vocoder = defaultVocoder;   // default
        if (callIndex >= 0 && callIndex < maxCalls) {
            vocoder = vocoders[callIndex];
        }

        int numFrames = vocoder.getNumFrames();
        Debug.debug3(8, "RV[", callIndex, "]: createMissingBlob: ", numFrames);

        Voice.VoiceBlob blob = new Voice.VoiceBlob(255);
        blob.length = vocoder.fillHole(blob.data, numFrames);
        blob.frameCount = numFrames;
        return(blob);
    }

    /**
     * While this is non-null, getObserver returns it for every index, and startVoiceRecord,
     * stopVoiceRecord and cleanup pass control to it.
     */
    private EmergencyVoice emergencyVoice = null;

    public final void setEmergencyVoice(EmergencyVoice emergencyVoice,
                                        int index) {
        Debug.debug3(8,
                "RV: setEmergencyVoice: ", emergencyVoice, ", ", index);

        // Passing null switches back to the per-call observers. With a valid index, that call's
        // observer is registered with the emergency voice.
        this.emergencyVoice = emergencyVoice;

        if (emergencyVoice != null && index >= 0 && index < maxCalls) {
            emergencyVoice.registerObserver(observers[index]);
        }
    }

    // Timers for repeating alerts.

    private EndlessAlertTimer endlessAlertTimer = new EndlessAlertTimer();
    protected static final long ENDLESS_CALL_START_DELAY = 5000;

    private final class EndlessAlertTimer extends Util.Timer {

        public EndlessAlertTimer() {
            name = "EndlessAlertTimer";
        }

        @Override
        public final void expired() {
            // -1 routes playCallStart to the default player.
            playCallStart(-1);
            util.scheduleTimer(this, ENDLESS_CALL_START_DELAY);
        }
    }


    protected static final long MESSAGE_ALERT_DELAY = 5000;

    private MessageAlertTimer messageAlertTimer = new MessageAlertTimer();

    private final class MessageAlertTimer extends Util.Timer {

        int index = 0;

        public MessageAlertTimer() {
            name = "MessageAlertTimer";
        }

        @Override
        public final void expired() {
            // Makes the same choice as playNewMessage: index 1 replays the call-start sound, and
            // any other index the new-message sound.
            if (index == 1) {
                defaultPlayer.playBeep(callStart);
            } else {
                defaultPlayer.playBeep(newMessage);
            }
            util.scheduleTimer(this, MESSAGE_ALERT_DELAY);
        }
    }

    public final int getEmergencyBurstQuality() {
        // Emergency bursts use the same quality as normal bursts, 10.
        return CBR_RATE[0];
    }

    @Override
    public final int getEmergencyBurstNumFrames() {
        // Frames per blob that defaultVocoder uses at the emergency quality.
        return defaultVocoder.getNumFramesForQuality(getEmergencyBurstQuality());
    }

    @Override
    public final int getFrameCount(Voice.VoiceBlob blob, boolean validate) {
        // && binds tighter than ||. The result is 0 for a null blob when not validating, or for a
        // blob the default vocoder rejects when validating; otherwise the vocoder's frame count is
        // returned.
        if (blob == null && !validate || validate &&
                !(defaultVocoder.isBlobValid(blob.data, blob.length))) {
            return(0);
        }
        return(defaultVocoder.getFrameCount(blob.data, blob.length));
    }

    @Override
    public final int startRecordedVoicePlayback() {
        Debug.debug0(8, "RV: StartRecordedVoicePlayback");

        // When the default player is idle, nothing is queued here. Its thread queues its own
        // jitter buffer once the first blob starts it.
        if (defaultPlayer.isPlaying()) {
            Debug.debug0(8, "RV: Default player already playing. Add new jitter buffer");
            defaultPlayer.queueJitterBuffer();
        }
        return(0);
    }

    @Override
    public final int stopRecordedVoicePlayback() {
        Debug.debug0(8, "RV: StopRecordedVoicePlayback");
        // Nothing is stopped here. The default player ends by itself after its queue drains and it
        // underflows for MAX_NUM_SILENT_FRAMES ticks.
        return(0);
    }

    @Override
    public final int playRecordedVoiceBlob(Voice.VoiceBlob blob) {
        // An invalid blob is overwritten in place with filler, so the caller's blob changes too.
        if (!defaultVocoder.isBlobValid(blob.data, blob.length)) {
            Debug.debug0(2, "RV: recorded blob invalid, fill with silence");
            blob.length = defaultVocoder.fillHole(blob.data, defaultVocoder.getNumFrames());
        }
        return(defaultPlayer.playVoiceBlob(blob));
    }

    @Override
    public final void setJitterBufferDuration(int callIndex,
            int delayMilliseconds) {
        // Zero or a negative value leaves the depth unchanged. Below 40 ms gives 2 frames, above
        // 10000 gives 500, and otherwise ms / 20, so 250 gives 12. The value applies at the next
        // jitter buffer, and startVoicePlayback replaces it.
        if (callIndex >= 0 && callIndex < players.length) {
            if (delayMilliseconds > 0) {
                int numFrames = delayMilliseconds / 20;
                if (delayMilliseconds < 20 * 2) {
                    numFrames = 2;
                } else if (delayMilliseconds > 10000) {
                    numFrames = 10000 / 20;
                }
                players[callIndex].setJitterBufferFrames(numFrames);
                Debug.debug0(8,
                        "RV[" + callIndex + "]: set jitter frames from DP IE: " + numFrames);
            }
        } else {
            Debug.debug0(2, "RV: bad index " + callIndex + " in setJitterBufferDuration");
        }
    }

}
