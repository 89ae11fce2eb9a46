/*
 * Drives desktop audio through Java Sound: one Player per call index plus a default Player for
 * tones and recorded playback, and a single shared Recorder that captures microphone PCM, encodes
 * it with the default Opus codec and hands each blob to the observers of every index in the
 * multiselect group. The constructor only sizes the per-index arrays, so registerErrorObserver,
 * setConfig and init must run before any playback or recording starts. Each Player owns a thread
 * that takes one queued blob about every 40 ms, decodes or copies it to stereo and writes it to a
 * SourceDataLine. Caller threads, player threads and the recorder thread all share the per-index
 * mode bits and the recorderIndexes and recorderIndexesStop lists.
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
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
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

@SuppressWarnings("javadoc")
public final class RealVoice implements RecordedCallPlayerInterface.Voice {
	
    /**
     * Only index 0 (quality 10) is read here, as the codec quality for both normal and emergency
     * bursts; getVocoderFormat() reports the matching format 3.
     */
    private static final int[] CBR_RATE = {10, 10, 10, 5, 2, 2, 2};

	private RealUtil util = null;
    
    private Voice.Observer[] observers = null;
    
    /**
     * Bit mask per call index: bit 1 is set while recording and bit 2 while playback is active.
     * startVoiceRecordInternal and startVoicePlayback set the bits, and the matching stop methods
     * clear them.
     */
    private int[] mode = null;
    /**
     * Cleared by startVoicePlayback, so the first playVoiceBlob after a start queues a fresh
     * jitter buffer of silence ahead of that blob.
     */
    private boolean[] firstBlobReceived = null;
    /**
     * 16 kHz, 16-bit, two channels, signed, big-endian, so one frame is 4 bytes. doFrame writes
     * each mono sample twice to fill such a frame, and it multiplies the line's frame position by
     * 4 to get bytes.
     */
    private AudioFormat playerFormat = new AudioFormat(16000, 16, 2, true, true);
    /**
     * Mono with 2 bytes per frame; the recorder loop unpacks each big-endian byte pair into one
     * short before encoding.
     */
    private AudioFormat recorderFormat = new AudioFormat(16000, 16, 1, true, true);
    
    private Recorder recorder = null;
    private ArrayList<Integer> recorderIndexes = null; // Keep track of requesting observer indexes.
    private ArrayList<Integer> recorderIndexesStop = null; // Keep track of what indexes have stopped.
    private Player[] players = null;
    private Player defaultPlayer = null;
    private AudioCodec[] vocoders = null;
    private AudioCodec defaultVocoder = null;
    /**
     * Kept as a name because Recorder.run looks the mixer up again from this name at the start of
     * every burst.
     */
    private String targetMixerName = "Primary Sound Capture Driver";
    /**
     * Null whenever the last lookup found no matching capture mixer; Recorder.cleanup and the
     * recorder's exit path also clear it.
     */
    private Mixer.Info targetMixer = null;

    /**
     * Sizes every per-index array. Indexes 0 to maxCalls-1 are call slots, and a negative index
     * selects the default player and codec.
     */
    private int maxCalls = 1;

    private Configuration config = null;
    
    /**
     * Gains below 1.0 make Player.playBeep scale a copy of the beep, and gains of 1.0 or more play
     * it unchanged. The setters do not clamp, so the value is taken as given.
     */
    private float ringGain = 1.0f;
    private float toneGain = 1.0f;

    /**
     * Beep PCM loaded by init from the /sounds/ resources. Each stays null when its resource is
     * missing, and the play methods that test for null then only log.
     */
    private byte[] endOfTheWorld = null;
    private byte[] callStart = null;
    private byte[] floorDeny = null;
    private byte[] floorTaken = null;
    private byte[] floorRevoke = null;
    private byte[] floorIdle = null;
    private byte[] floorGrant = null;
    private byte[] newMessage = null;
    private byte[] busyBonk = null;
    private byte[] callLostTone = null;
    private byte[] klaxon = null;

	/**
	 * Beep volume scaling constants: numerator and denominator,
	 * a scale of (BEEP_SCALE_NUMERATOR/BEEP_SCALE_DENOMIATOR) which is 0.75
	 */
	static final int BEEP_SCALE_NUMERATOR = 3;
	static final int BEEP_SCALE_DENOMIATOR = 4;

    /**
     * Gap in milliseconds between repeated call-start beeps once endlessAlertTimer has fired the
     * first time.
     */
    protected static final long ENDLESS_CALL_START_DELAY = 5000L;
    private EndlessAlertTimer    endlessAlertTimer = new EndlessAlertTimer();
    
    // Emergency Voice
    private EmergencyVoice emergencyVoice = null;

    /**
     * Only allocates the per-index arrays. The players, codecs, beeps and recorder stay null until
     * init, so every other method except the setters depends on init having run.
     */
    public RealVoice(final RealUtil util, final int maxCalls) {
    	this.util = util;
        this.maxCalls = maxCalls;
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

    public final AudioFormat getAudioPlayerFormat() {
    	Debug.debug3(8, "AudioPlayer frame size ", playerFormat.getFrameSize(), 
    			", frame rate ", playerFormat.getFrameRate());
        return playerFormat;
    }
    
    public final AudioFormat getAudioRecorderFormat() {
        return recorderFormat;
    }
    
    /**
     * Searches every mixer for one that supports a TargetDataLine in recorderFormat and whose name
     * matches exactly and case-sensitively. If the name is null or nothing matches, targetMixer
     * stays null, and the next recording burst fails with RECORDER_OPEN_FAILURE because
     * Recorder.run calls this method before it opens the line.
     */
    public final void setTargetMixer(final String name) {
    	targetMixerName = name;
    	targetMixer = null;
    	if (targetMixerName != null) {
	        DataLine.Info tinfo 
	                = new DataLine.Info(TargetDataLine.class, recorderFormat);
	        Mixer.Info[] mixerInfo = AudioSystem.getMixerInfo();
	    	for (int i = 0; i < mixerInfo.length; i++) {
	            Mixer mixer = AudioSystem.getMixer(mixerInfo[i]);
	            Mixer.Info info = mixer.getMixerInfo();
	
	            if (mixer.isLineSupported(tinfo)) {
	            	if (info.getName().compareTo(targetMixerName) == 0) {
	                    	targetMixer = info;
	                    	Debug.debug3(8, "RV: use mixer[", i,
	                    			"] target ", 
	                    			info.getName());
	                    	break;
	            	} else {
	            		Debug.debug3(8, "RV: skip mixer[", i, 
	            			"] target ", info.getName());
	            	}
	            }
	        }
    	}
    	if (targetMixer != null) {
    		Debug.debug1(8, "RV: setTargetMixer=",
    				targetMixer.getName());
    		Debug.event("AUDIO_PATH NAME=" + 
    				targetMixer.getName() + " TYPE=N/A INPUT");
    	} else {
			Debug.debug1(1, "RV: failed setTargetMixer=",
					targetMixerName);
    	}
    }
    
    public final String getTargetMixer() {
    	return targetMixerName;
    }
    
    /**
     * Requires init to have created defaultPlayer. Looks up a playback mixer by exact name and
     * passes the result, possibly null, to the private overload. A failed lookup therefore clears
     * the mixer and the mixer name on the default player and on every call player.
     */
    public final void setDefaultSourceMixer(final String name) {
    	defaultPlayer.setSourceMixerName(name);
        DataLine.Info dinfo 
                = new DataLine.Info(SourceDataLine.class, 
                        getAudioPlayerFormat());
        Mixer.Info mixerInfo[] = AudioSystem.getMixerInfo();
        Mixer.Info found = null;
        for (int i = 0; i < mixerInfo.length; i++) {
            Mixer mixer = AudioSystem.getMixer(mixerInfo[i]);
            Mixer.Info info = mixer.getMixerInfo();

            if (mixer.isLineSupported(dinfo)) {
            	if (info.getName().compareTo(name) == 0) {
            		found = info;
                	break;
            	} else {
                Debug.debug1(8, "RV: skip source ",
                		info.getName());
            	}
            }
        }
    	if (found != null) {
    	    Debug.debug1(8, "RV: setDefaultSourceMixer=", found.getName());
    	} else {
    		Debug.debug1(1, "RV: failed setDefaultSourceMixer=", name);
    	}
    	setDefaultSourceMixer(found);
    }
    
    public final String getDefaultSourceMixer() {
    	return defaultPlayer.sourceMixerName;
    }
    
    /**
     * Applies one mixer to the default player and to every call player, replacing any per-index
     * choice made earlier through setSourceMixer.
     */
    private void setDefaultSourceMixer(final Mixer.Info info) {
    	defaultPlayer.setSourceMixerName((info != null) ? info.getName() : null);
    	defaultPlayer.setSourceMixer(info);
    	for (int i = 0; i < maxCalls; i++) {
    		players[i].setSourceMixerName((info != null) ? info.getName() : null);
    		players[i].setSourceMixer(info);
    	}
    }

    /**
     * Sets the output mixer of one call player. The name is stored even when the lookup fails, so
     * that player's thread retries the lookup by name the next time it starts (see
     * PlayerRunnable.run). A null name clears the mixer.
     */
    public final void setSourceMixer(final int index, final String name) {
    	if ((index >= 0) && (index < maxCalls)) {
        	players[index].setSourceMixerName(name);
        	Mixer.Info info = null;
        	if (name != null) {
	            DataLine.Info dinfo 
	                    = new DataLine.Info(SourceDataLine.class, playerFormat);
	            Mixer.Info[] mixerInfo = AudioSystem.getMixerInfo();
	            for (int i = 0; i < mixerInfo.length; i++) {
	                Mixer mixer = AudioSystem.getMixer(mixerInfo[i]);
	                Mixer.Info mInfo = mixer.getMixerInfo();
	
	                if (mixer.isLineSupported(dinfo)) {
	                	if (mInfo.getName().compareTo(name) == 0) {
	                		info = mInfo;
	                    	break;
	                	} else {
		                    Debug.debug1(8, "RV: skip source ",
		                    		mInfo.getName());
	                	}
	                }
	            }
        	}
        	if (info != null) {
	    	    Debug.debug3(8, "RV: setSourceMixer[", index, "]=",
	    	    		info.getName());
	    		Debug.event("AUDIO_PATH NAME=" + 
	    				info.getName() + " TYPE=N/A OUTPUT");
	    	} else {
	    		Debug.debug3(1, "RV: failed setSourceMixer[",
	    				index, "]=", name);
	    	}
    		players[index].setSourceMixer(info);
    	} else {
    		Debug.debug1(1, "RV: bad index in setSourceMixer: ", index);
    	}
    }
    
    public final void setConfig(final Configuration config) {
        this.config = config;
    }

    /**
     * The order matters: the codecs come first because the players and the recorder use them, and
     * the Recorder constructor starts its thread, which then waits for startRecord. The default
     * mixers are set last because setDefaultSourceMixer writes into every player. An unsupported
     * line format is reported through errorObserver, so that observer must already be registered.
     */
    public final void init() {
    	defaultVocoder = new Opus();
    	defaultVocoder.init();
        defaultVocoder.setQuality(10);
    	for (int i = 0; i < maxCalls; i++) {
        	vocoders[i] = new Opus();
        	vocoders[i].init();
            vocoders[i].setQuality(10);
        }
        
        // The second argument true keeps these resources as big-endian 16-bit samples, which
        // matches playerFormat.
        endOfTheWorld = loadBeep("error-msg.pcm", true);
        callStart = loadBeep("call-start.pcm", true);
        floorDeny = loadBeep("floor-deny.pcm", true);
        floorTaken = loadBeep("floor-taken.pcm", true);
        floorRevoke = loadBeep("floor-revoke.pcm", true);
        floorIdle = loadBeep("floor-idle.pcm", true);
        floorGrant = loadBeep("floor-grant.pcm", true);
        newMessage = loadBeep("new-message-1.pcm", true);
        busyBonk = loadBeep("busy-bonk.pcm", true);
        klaxon = loadBeep("klaxon.pcm", true);
        callLostTone = loadBeep("call-lost.pcm", true);
        
        // Index -1 makes this player use defaultVocoder. Four jitter frames come to 4 × 640 = 2560
        // bytes of leading silence.
        defaultPlayer = new Player(-1);
        defaultPlayer.setJitterBufferFrames(4);
        for (int i = 0; i < maxCalls; i++)
            players[i] = new Player(i);

        recorder = new Recorder(this);

        if (!checkLineInfo()) {
            Debug.debug0(1, "RV: Line not supported.");
            errorObserver.error(-1, Error.VOICE_FORMAT_NOT_SUPPORTED);
        }
        setDefaultSourceMixer("Primary Sound Driver");
        setTargetMixer("Primary Sound Capture Driver");
    }
    
    /**
     * The *_CLEARED values are sent after a line opens successfully. Recorder errors always carry
     * index -1, because the recorder serves the whole multiselect group.
     */
    public enum Error {
    	RECORDER_ERROR_CLEARED,
    	PLAYER_ERROR_CLEARED,
    	VOICE_FORMAT_NOT_SUPPORTED,
    	RECORDER_OPEN_FAILURE,
    	PLAYER_OPEN_FAILURE
    }

    public interface ErrorObserver {
    	public void error(final int index, final Error e);
    }
	private ErrorObserver errorObserver = null;
    public final void registerErrorObserver(final ErrorObserver o) {
		Debug.debug0(8, "RV: Register Error Observer");
		errorObserver = o;
	}

    @Override
    public final void registerObserver(final int index, final Voice.Observer o) {
        if (index < maxCalls)
            observers[index] = o;
    }
    
    /**
     * While an emergency voice is set, it stands in for the observer of every index, so the
     * recorder delivers blobs to it. An index at or above maxCalls gives null.
     */
    public final Voice.Observer getObserver(int index) {
    	if (emergencyVoice != null) {
    		return emergencyVoice;
    	} 
    	else if (index < maxCalls) {
    		return observers[index];
    	} else {
    		return null;
    	}
    }
    
    @Override
    public final int getMode(final int index) {
        if ((index >= 0) && (index < maxCalls)) {
            Debug.debug3(2, "RV[", index, "]: getMode=", mode[index]);
            if ((mode[index] & 1) == 1) {
                return 1;
            } else if ((mode[index] & 2) == 2) {
                return 2;
            } else {
                return 0;
            }
        } else {
            Debug.debug2(2, "RV[", index, "]: bad index in getMode");
            return 0;
        }
    }

    @Override
    public final int getVocoderFormat() {
        return 3;
    }

    @Override
    public final int getVocoderFormat(final Voice.VoiceBlob blob) {
        int vocoderFormat;
        // Maps the codec quality that the blob was encoded at to a format code: 10 gives 3, 5
        // gives 4, 2 gives 6, and any other quality gives 0.
        switch (defaultVocoder.getQualityForBlob(blob.data, blob.length)) {
            case 10 :
                vocoderFormat = 3;
                break;
            case 5 :
                vocoderFormat = 4;
                break;
            case 2 :
                vocoderFormat = 6;
                break;
            default :
                vocoderFormat = 0;
                break;
        }
        return vocoderFormat;
    }

    public final void playEndOfTheWorld() {
        if (endOfTheWorld != null) {
            Debug.debug0(8, "RV: playing endOfTheWorld");
            defaultPlayer.playBeep(endOfTheWorld, toneGain);
        } else {
            Debug.debug0(8, "RV: endOfTheWorld == null");
        }
    }

    /**
     * A negative index plays on the default player. An index at or above maxCalls does nothing,
     * not even a log line.
     */
    public final void playCallStart(final int index) {
        if ((index >= 0) && (index < maxCalls)) {
            if (callStart != null) {
                Debug.debug2(8, "RV[", index, "]: playing callStart");
                players[index].playBeep(callStart, ringGain);
            } else {
                Debug.debug2(8, "RV[", index, "]: callStart == null");
            }
        } else if ((index < 0) && (callStart != null)) {
            Debug.debug2(8, "RV[", index, "]: defaultPlayer callStart");
            defaultPlayer.playBeep(callStart, ringGain);
        }
    }

    public final void playFloorDeny(final int index) {
        if ((index >= 0) && (index < maxCalls)) {
            if (floorDeny != null) {
                Debug.debug2(8, "RV[", index, "]: playing floorDeny");
                players[index].playBeep(floorDeny, toneGain);
            } else {
                Debug.debug2(8, "RV[", index, "]: floorDeny == null");
            }
        }
    }

    public final void playFloorTaken(final int index) {
        if ((index >= 0) && (index < maxCalls)) {
            if (floorTaken != null) {
                Debug.debug2(8, "RV[", index, "]: playing floorTaken");
                players[index].playBeep(floorTaken, toneGain);
            } else {
                Debug.debug2(8, "RV[", index, "]: floorTaken == null");
            }
        }
    }

    public final void playFloorRevoke(final int index) {
        if ((index >= 0) && (index < maxCalls)) {
            if (floorRevoke != null) {
                Debug.debug2(8, "RV[", index, "]: playing floorRevoke");
                players[index].playBeep(floorRevoke, toneGain);
            } else {
                Debug.debug2(8, "RV[", index, "]: floorRevoke == null");
            }
        }
    }

    public final void playFloorIdle(final int index) {
        if ((index >= 0) && (index < maxCalls)) {
            if (floorIdle != null) {
                Debug.debug2(8, "RV[", index, "]: playing floorIdle");
                players[index].playBeep(floorIdle, toneGain);
            } else {
                Debug.debug2(8, "RV[", index, "]: floorIdle == null");
            }
        }
    }

    public final void playFloorGrant(final int index) {
        if ((index >= 0) && (index < maxCalls)) {
            if (floorGrant != null) {
                Debug.debug2(8, "RV[", index, "]: playing floorGrant");
                players[index].playBeep(floorGrant, toneGain);
            } else {
                Debug.debug2(8, "RV[", index, "]: floorGrant == null");
            }
        } else {
            Debug.debug2(2, "RV[", index, "]: bad index in floorGrant");
        }
    }

    /**
     * The desktop's form. Index 1 plays the call-start beep instead of the new-message beep, both
     * here and on each repeat. With repeat set, the beep sounds again every MESSAGE_ALERT_DELAY
     * until stopNewMessage.
     */
    public final void playNewMessage(int callIndex, boolean repeat) {
        if (callIndex == 1) {
            playCallStart(-1);
        } else {
            playNewMessage();
        }

        // Only one timer object exists, so a second repeating call replaces the stored index and
        // restarts the wait. The timer calls this method again with repeat set, so the beep keeps
        // rescheduling itself until stopNewMessage cancels it.
        if (repeat) {
            messageAlertTimer.index = callIndex;
            util.scheduleTimer(messageAlertTimer, MESSAGE_ALERT_DELAY);
        }
    }

    public final void stopNewMessage() {
        util.cancelTimer(messageAlertTimer);
    }

    /**
     * Delay in milliseconds between repeated new-message beeps.
     */
    protected static final long MESSAGE_ALERT_DELAY = 5000;

    private final MessageAlertTimer messageAlertTimer = new MessageAlertTimer();

    private final class MessageAlertTimer extends Util.Timer {
        int index = 0;

        public MessageAlertTimer() {
            this.name = "MessageAlertTimer";
        }

        @Override
        public final void expired() {
            playNewMessage(index, true);
        }
    }

    /**
     * Receives a copy of the sent (tx) and played (rx) voice, resampled to 8 kHz G.711 in the
     * format set for each direction.
     */
    public interface RecordingListener {
        void tx(byte[] data);
        void rx(byte[] data);
    }

    /**
     * Read by the player threads (rx) and the recorder thread (tx) on each frame. The listener
     * sees data only while the matching record flag is set and a listener is registered.
     */
    private RecordingListener recordingListener = null;
    private boolean recordTx = false;
    private int recordTxFormat = 0;
    private boolean recordRx = false;
    private int recordRxFormat = 0;

    public final void registerRecordingListener(RecordingListener listener) {
        Debug.debug0(8, "RV: register recording listener");
        recordingListener = listener;
    }

    /**
     * The format is passed as given to AudioUtils.Resampler.resample for every captured frame.
     */
    public final void setRecordingTxParams(boolean shouldRecord, int format) {
        Debug.debug3(8, "RV: configure tx recording on=", shouldRecord ? "yes" : "no", ", format=", format);
        recordTx = shouldRecord;
        recordTxFormat = format;
    }

    public final void setRecordingRxParams(boolean shouldRecord, int format) {
        Debug.debug3(8, "RV: configure rx recording on=", shouldRecord ? "yes" : "no", ", format=", format);
        recordRx = shouldRecord;
        recordRxFormat = format;
    }

    public final void playNewMessage() {
        Debug.debug0(8, "RV: playing newMessage");
        if (newMessage != null)
            defaultPlayer.playBeep(newMessage, ringGain);
        else
            Debug.debug0(8, "RV: newMessage == null");
    }

	/**
	 * The gain parameter hides the ringGain field and is clamped to the range 0 to 1, so 1.5
	 * becomes 1.0 and -0.2 becomes 0.0. As in playCallStart, a negative index plays on the default
	 * player.
	 */
	public final void playKlaxon(final int index, final float ringGain) {
        final float actualRingGain =
                (ringGain <= 0.0f) ? 0.0f : ((ringGain > 1.0f) ? 1.0f
                        : ringGain);
		if ((index >= 0) && (index < maxCalls)) {
			if (klaxon != null) {
				Debug.debug2(8, "RV[", index, "]: playing klaxon");
				players[index].playBeep(klaxon, actualRingGain);
			} else {
				Debug.debug2(8, "RV[", index, "]: klaxon == null");
			}
		} else if ((index < 0) && (klaxon != null)) {
			Debug.debug2(8, "RV[", index, "]: defaultPlayer klaxon");
			defaultPlayer.playBeep(klaxon, actualRingGain);
		}
	}

    public final void playBusyBonk(final int index) {
        if ((index >= 0) && (index < maxCalls)) {
            if (busyBonk != null) {
                Debug.debug2(8, "RV[", index, "]: playing busyBonk");
                players[index].playBeep(busyBonk, toneGain);
            } else {
                Debug.debug2(8, "RV[", index, "]: busyBonk == null");
            }
        } else if (index == -1) {
            Debug.debug0(8, "RV: playing busyBonk on default player");
            defaultPlayer.playBeep(busyBonk, toneGain);
        }
    }

    /**
     * The first call-start beep comes after 100 ms, and EndlessAlertTimer then repeats it every
     * ENDLESS_CALL_START_DELAY until this method is called with false.
     */
    public final void playEndlessAlert(final boolean isEndless) {
        if (isEndless) {
            util.scheduleTimer(endlessAlertTimer, 100L);
        } else {
            util.cancelTimer(endlessAlertTimer);
        }
    }

    public final void playCallLost() {
        Debug.debug0(8, "RV: playing call lost tone on default player");
            defaultPlayer.playBeep(callLostTone, toneGain);
    }

    public final int startVoiceRecordWarmup() {
        return 0;
    }
    
    @Override
    public final boolean getRecorderBusy() {
    	// The recorder counts as busy while any group exists, even if every member has already
    	// asked to stop and the recorder thread has not yet reset the group.
    	return (recorderIndexes != null) && (recorderIndexes.size() > 0);
    }
    
    /**
     * Set an initial multiselect group of recorders
     * @param r ArrayList of recorder indexes
     */
    public final void setMultiselectIndexes(final ArrayList<Integer> r) {
    	// Stores the caller's list itself, not a copy, so the later add and remove calls change
    	// that same list. Any stop marks from the previous group are dropped.
    	recorderIndexes = r;
    	recorderIndexesStop = null;
        updateRecorderIndexesStr();
    	Debug.debug1(8, "RV: Updating multiselect indexes to=", 
    			recorderIndexesStr);
    }

    /**
     * Add another player to the multiselect record
     * @param index Player's index number
     */
    public final void addIndexToMultiselect(final int index) {
    	if (recorderIndexes != null) {
    		if (!multiselectContains(index)) {
    			recorderIndexes.add(index);
    		}
    	} else {
        	// List.of gives an immutable list, so it is wrapped in an ArrayList so that later add
        	// and remove calls work.
        	recorderIndexes = new ArrayList<Integer>(List.of(index));
    	}
    	updateRecorderIndexesStr();
    }
    
    public final void removeIndexFromMultiselect(final int index) {
    	if (multiselectContains(index)) {
    		// Integer.valueOf is needed so that remove(Object) deletes by value; remove(int) would
    		// delete by position. Example: with [2, 0], removing index 0 by value leaves [2].
    		recorderIndexes.remove(Integer.valueOf(index));
    		if (recorderIndexes.size() == 0) {
        		recorderIndexes = null;
    		}
            // Removing the last member stops the recorder; stopRecord does nothing if no recording
            // was running.
            if ((recorderIndexes == null) && (recorder != null)) {
                Debug.debug0(8, "RV: removed the last index from multi -> stopping recorder");
                recorder.stopRecord();
            }
    		updateRecorderIndexesStr();
    	}
    }
    
    private boolean multiselectContains(final int index) {
    	if ((recorderIndexes != null) && recorderIndexes.contains(index)) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
    /**
     * True when no group exists. False when a group exists but no stop has been marked. Otherwise
     * true only if every member is marked. Example: with group [0, 2] and stops [0] the result is
     * false; after index 2 stops it is true.
     */
    private boolean multiselectAllStopped() {
    	if (recorderIndexes == null) {
    		return true;
    	}
    	if (recorderIndexesStop == null) {
    		return false;
    	}
    	for (Integer i : recorderIndexes) {
    		if (!recorderIndexesStop.contains(i)) {
    			return false;
    		}
    	}
    	return true;
    }
    private String recorderIndexesStr = "-1";
    /**
     * Builds the log tag from a copy of the list, for example "0,2," with a trailing comma, or
     * "-1" when no group is active.
     */
    private void updateRecorderIndexesStr() {
    	Debug.debug1(8, "RV: changing recorderIndexes from: ", recorderIndexesStr);
    	if ((recorderIndexes != null) && (recorderIndexes.size() > 0)) {
    		recorderIndexesStr = "";
    		ArrayList<Integer> r = new ArrayList<Integer>(recorderIndexes);
    		for (Integer i : r) {
    			recorderIndexesStr += i + ",";
    		}
    		Debug.debug1(8, "RV: updated recorderIndexes to: ", recorderIndexesStr);
    	} else {
    		recorderIndexesStr = "-1";
    	}
    }

    @Override
    public final void start(final int index) {
    }
    

    @Override
    public final int startVoiceRecord(final int msid) {
    	Debug.debug3(8, "RV[", msid, "]: startVoiceRecord: ", emergencyVoice);
    	if (emergencyVoice != null) {
    		defaultVocoder.setQuality(getEmergencyBurstQuality());

    		return emergencyVoice.startVoiceDelivery();
    	} else {
    		vocoders[msid].setQuality(CBR_RATE[0]);
        	return startVoiceRecordInternal(msid);
    	}
    }

    /**
     * Bypasses the emergency voice and records locally at the emergency quality.
     */
    public final int startVoiceRecordEmergency(final int msid) {
    	final int quality = getEmergencyBurstQuality();
    	
    	Debug.debug3(1, "RV: StartVoiceRecordEmergency: index=", msid, 
    			", quality=", quality);
    	defaultVocoder.setQuality(quality);
    	return startVoiceRecordInternal(msid);
    }

    /**
     * Returns 4 if another group holds the recorder, 2 if the index is out of range, and 0 on
     * success. The group test comes first, so with group [1] active, msid 0 gets 4. A group is
     * created only if none exists, so an index that setMultiselectIndexes already listed joins the
     * running recorder.
     */
    private int startVoiceRecordInternal(final int msid) {
        if ((recorderIndexes != null) && !multiselectContains(msid)) {
        	Debug.debug3(1, "RV[", msid, "]: Recorder already in use by ", recorderIndexesStr);
            return 4;
        }
    	if ((msid >= 0) && (msid < maxCalls)) {
        	Debug.debug2(8, "RV[", msid, "]: StartVoiceRecord");
        	if (recorderIndexes == null) {
        	    recorderIndexes = new ArrayList<Integer>(1);
        	    recorderIndexes.add(msid);
        	    updateRecorderIndexesStr();
        	}
            mode[msid] |= 1;
            recorder.startRecord();
            return 0;
    	} else {
    		return 2;
    	}
    }

    @Override
    public final int stopVoiceRecord(final int msid) {
    	int ret = 0;
    	
    	Debug.debug2(8, "RV[", msid, "]: StopVoiceRecord");
		if (emergencyVoice != null) {
			ret = emergencyVoice.stopVoiceDelivery();
		} else {
			ret = stopVoiceRecordInternal(msid);
		}
		return ret;
    }

    public final int stopVoiceRecordEmergency(final int msid) {
    	Debug.debug1(8, "RV: StopVoiceRecordEmergency: ", msid);
    	return stopVoiceRecordInternal(msid);
    }

    /**
     * Acts only when the mode is exactly 1, meaning recording with no playback bit. Any other
     * mode, or a bad index, is only logged. The result is always 0.
     */
    private int stopVoiceRecordInternal(final int msid) {
        if ((msid >= 0) && (msid < maxCalls) && 
        	(mode[msid] == 1)) {
            Debug.debug2(8, "RV[", msid, "]: StopVoiceRecord");
            mode[msid] &= ~1;
            if (multiselectContains(msid)) {
            	if (recorderIndexesStop == null) {
            		recorderIndexesStop = new ArrayList<Integer>(recorderIndexes.size());
            	}
            	if (!recorderIndexesStop.contains(msid)) {
            		recorderIndexesStop.add(msid);
            	}
            } else {
            	Debug.debug2(2, "RV[", msid, "]: Got stop record, but index not in the list");
            }
            // The shared capture keeps running until every member of the group has marked a stop;
            // the recorder thread then flushes and closes it.
            if (multiselectAllStopped()) {
            	recorder.stopRecord();
            } else {
            	Debug.debug4(8, "RV[", msid, "]: not stopping recorder yet because ", 
            			recorderIndexes.size(), 
            			" calls still recording");
            }
        } else {
        	Debug.debug3(2, "RV[", msid, "]: Bad index or not recording mode=", 
        			(msid >= 0) && (msid < maxCalls) ? Integer.valueOf(mode[msid]) : "-1");
        }
        return 0;
    }

    /**
     * Converts at 20 ms per frame with no clamping; for example, 320 ms gives 16 frames. Applies
     * to every call player, but not to the default player.
     */
    public final void setJitterBufferDuration(final int millis) {
    	final int frames = millis / 20;
    	for (int i = 0; i < players.length; i++)
    		players[i].setJitterBufferFrames(frames);
    }

    @Override
    public final int startVoicePlayback(final int msid) {
        // Requires setConfig to have run. Call timer entry 18 wins when it is positive; otherwise
        // the QoS info is used, and otherwise the default of 320 ms. The result is clamped to
        // 40–10000 ms, which is 2–500 frames of 20 ms.
        int jitterBufferDuration = 320;

        if ((config.callTimers != null) &&
                (config.callTimers[18].jitterBufferDuration > 0)) {
            jitterBufferDuration = config.callTimers[18].jitterBufferDuration;

            Debug.debug0(8, "RV: init jitter buffer from call timers: "
                    + jitterBufferDuration);
        } else if (config.qosInfo != null) {
            jitterBufferDuration
                = config.qosInfo.jitterBufferDuration;

            Debug.debug0(8, "RV: init jitter buffer from qos info: "
                    + jitterBufferDuration);
        }

        if (jitterBufferDuration < 40) {
            jitterBufferDuration = 40;
        } else if (jitterBufferDuration > 10000) {
            jitterBufferDuration = 10000;
        }
    	final int jitterBufferFrames = jitterBufferDuration / 20;

    	if ((msid >= 0) && (msid < maxCalls)) {
            Debug.debug2(8, "RV[", msid, "]: StartVoicePlayback, jitterFrames=" + jitterBufferFrames);
            players[msid].setJitterBufferFrames(jitterBufferFrames);
            // Makes the next received blob queue a fresh jitter buffer before it is played.
            firstBlobReceived[msid] = false;
            mode[msid] |= 2;
            return 0;
    	} else {
    		return 2;
    	}
    }

    @Override
    public final int stopVoicePlayback(final int msid) {
        if ((msid >= 0) && (msid < maxCalls)) {
        	Debug.debug2(8, "RV[", msid, "]: StopVoicePlayback");
        	mode[msid] &= ~2;
        }
        return 0;
    }

    @Override
    public final int playVoiceBlob(final int msid, final Voice.VoiceBlob blob) {
        if ((msid >= 0) && (msid < maxCalls)) {
        	Voice.VoiceBlob b = blob;
            if (!vocoders[msid].isBlobValid(b.data, b.length)) {
                Debug.debug2(2, "RV[", msid, "]: blob invalid, fill with silence");
                b = createMissingBlob(msid, 0);
            }
            if (!firstBlobReceived[msid]) {
                Debug.debug2(8, "RV[", msid, "]: Add new jitter buffer");
                firstBlobReceived[msid] = true;
                players[msid].queueJitterBuffer();
            }
            return players[msid].playVoiceBlob(b);
        } else {
            return 2;
        }
    }
    
	@Override
	public final void cleanup(final int index) {
		Debug.debug2(8, "RV[", index, "]: Cleanup");
		if (multiselectContains(index)) {
        	if (recorderIndexesStop == null) {
        		recorderIndexesStop = new ArrayList<Integer>(recorderIndexes.size());
        	}
        	if (!recorderIndexesStop.contains(index)) {
        		recorderIndexesStop.add(index);
        	}
		}
        if ((recorder != null) && multiselectAllStopped()) {
        	recorder.stopRecord();
        }
        if (emergencyVoice != null) {
        	emergencyVoice.stopVoiceDelivery();
        }
        if ((index >= 0) && (index < maxCalls) && (players[index] != null)) {
        	players[index].stop();
        }
    }
    
    @Override
    public final Voice.VoiceBlob encodePcmData(final short[] buffer) {
    	return null;
    }
    
	/**
	 * Volume values are fractions from 0 to 1; Player.setVolume maps them onto the line's gain
	 * control.
	 */
	public final float getDefaultVolume() {
		return defaultPlayer.getVolume();
	}
	
	public final float getVolume(final int msid) {
		float ret = 0.0f;
		if ((msid >= 0) && (msid < maxCalls)) {
			ret = players[msid].getVolume();
		}
		return ret;
	}
	
	/**
	 * Clamps to the range 0 to 1 before storing, so 1.3 becomes 1.0 and -0.5 becomes 0.0.
	 */
	public final void setDefaultVolume(final float f) {
		float v = f;
		if (v > 1.0f) v = 1.0f;
		if (v < 0) v = 0.0f;
        Debug.debug1(8, "RV: setDefaultVolume: ", v);
		defaultPlayer.setVolume(v);
	}
	public final void setVolume(final int msid, final float f) {
		float v = f;
		if (v > 1.0f) v = 1.0f;
		if (v < 0) v = 0.0f;
		Debug.debug3(8, "RV[", msid, "]: set volume ", v);
		if ((msid >= 0) && (msid < maxCalls)) {
			players[msid].setVolume(v);
		}
	}
	
	public final float getDefaultPan() {
		return defaultPlayer.getPan();
	}
	
	public final float getPan(final int msid) {
		float ret = 0.0f;
		if ((msid >= 0) && (msid < maxCalls)) {
			ret = players[msid].getPan();
		}
		return ret;
	}
	
	/**
	 * Clamps to the BALANCE range of -1 (left) to 1 (right).
	 */
	public final void setDefaultPan(final float f) {
		float p = f;
		if (p > 1.0f) p = 1.0f;
		if (p < -1.0f) p = -1.0f;
        Debug.debug1(8, "RV: setDefaultPan: ", p);
		defaultPlayer.setPan(p);
	}
	
	public final void setPan(final int msid, final float f) {
		float p = f;
		if (p > 1.0f) p = 1.0f;
		if (p < -1.0f) p = -1.0f;
		Debug.debug3(8, "RV[", msid, "]: set pan ", p);
		if ((msid >= 0) && (msid < maxCalls)) {
			players[msid].setPan(p);
		}
	}
	
	public final void setRingGain(final float rg) {
		Debug.debug1(8, "RV: setRingGain: ", rg);
		ringGain = rg;
	}
	
	public final float getRingGain() {
		return ringGain;
	}
	
	public final void setToneGain(final float tg) {
		Debug.debug1(8, "RV: setToneGain: ", tg);
		toneGain = tg;
	}
	
	public final float getToneGain() {
		return toneGain;
	}
	
    /**
     * The result is false only if the system as a whole lacks the source or the target line
     * format. The per-mixer checks that follow just log each mixer's lines and controls and do not
     * change the result.
     */
    private boolean checkLineInfo() {
        final DataLine.Info dinfo 
                = new DataLine.Info(SourceDataLine.class, playerFormat);
        final DataLine.Info tinfo 
                = new DataLine.Info(TargetDataLine.class, recorderFormat);
    	boolean supported = true;
    	
    	if (!AudioSystem.isLineSupported(dinfo)) {
    		Debug.debug0(8, "RV: Source line not supported.");
    	        supported = false;
    	}
    	if (!AudioSystem.isLineSupported(tinfo)) {
    		Debug.debug0(8, "RV: Target line not supported.");
    	        supported = false;
    	}
        final Mixer.Info[] mixerInfo = AudioSystem.getMixerInfo();
        for (int i = 0; i < mixerInfo.length; i++) {
        	Debug.debug3(8, "RV: mixers[", i, "]: ", mixerInfo[i].toString());
            final Mixer mixer = AudioSystem.getMixer(mixerInfo[i]);
            final Mixer.Info info = mixer.getMixerInfo();
            Debug.debug7(8, "RV:   Info: name=", 
            		info.getName(),
            		" vendor=", 
            		info.getVendor(),
            		" desc=", 
            		info.getDescription(),
            		" version=", 
            		info.getVersion());
			checkSourceSupport(mixer, dinfo);
            checkTargetSupport(mixer, tinfo);

		}
        return supported;
	}
    
    /**
     * Returns whether this mixer supports the playback format. For logging, it opens and closes a
     * test line once for each source line info; any exception there is only logged.
     */
    private boolean checkSourceSupport(final Mixer mixer, final DataLine.Info dinfo) {
        if (mixer.isLineSupported(dinfo)) {
        	Debug.debug0(8, "RV:   Source support: YES");
            Line.Info[] linfo = mixer.getSourceLineInfo();
            for (int i = 0; i < linfo.length; i++) {
            	Debug.debug3(8, "RV:  lines[", i, "]: ", linfo[i].toString());
                try {
                    final SourceDataLine line 
                            = AudioSystem.getSourceDataLine(
                                    playerFormat, mixer.getMixerInfo());
                    line.open(playerFormat);
                    final Control[] controls = line.getControls();
                    Debug.debug2(8, "RV:   Found ", controls.length, " controls");
                    for (int j = 0; j < controls.length; j++) {
                		Debug.debug3(8, "RV:   Controls[", j, "]: ", controls[j].toString());
                	}
                    line.close();
                } catch (Exception ex) {
                    Debug.exception(ex);
                }	
            }
            return true;
        } else {
        	Debug.debug0(8, "RV:   Source support: NO");
            return false;
        }
    }

    /**
     * Like checkSourceSupport, but for capture; Port infos are logged with their port names.
     * Recorder.run calls it again after a failed open to log whether this mixer supports capture
     * at all.
     */
    private boolean checkTargetSupport(final Mixer mixer, final DataLine.Info tinfo) {
        if (mixer.isLineSupported(tinfo)) {
        	Debug.debug0(8, "RV:   Target support: YES");
            Line.Info[] linfo = mixer.getTargetLineInfo();
            for (int i = 0; i < linfo.length; i++) {
            	if (linfo[i] instanceof Port.Info) {
            		Port.Info portInfo = (Port.Info)linfo[i];
                	Debug.debug5(8, "RV:  ports[", i, "]: ", portInfo.toString(), 
                			" -> ", 
                			portInfo.getName());
            	} else {
            		Debug.debug3(8, "RV:  lines[", i, "]: ", linfo[i].toString());
            	}
                try {
                    final TargetDataLine line 
                            = AudioSystem.getTargetDataLine(
                                    recorderFormat, mixer.getMixerInfo());
                    line.open(recorderFormat);
                    Control[] controls = line.getControls();
                    Debug.debug2(8, "RV:   Found ", controls.length, " controls");
                	for (int j = 0; j < controls.length; j++) {
                		Debug.debug3(8, "RV:   Controls[", j, "]: ", controls[j].toString());
                	}
                    line.close();
                } catch (Exception ex) {
                    Debug.exception(ex);
                }
            }
            return true;
        } else {
            Debug.debug0(8, "RV:   Target support: NO");
            return false;
        }
    }
    
	/**
	 * Called from the exception paths of the player and recorder threads, so a failure in either
	 * one closes the recorder line, drops the multiselect group and cleans up every player.
	 */
	private void cleanupAllAudioDevices() {
		if (recorder != null) {
			recorder.cleanup();
		}
		recorderIndexes = null;
		recorderIndexesStop = null;
        updateRecorderIndexesStr();
        if (defaultPlayer != null) {
            defaultPlayer.cleanup();
        }
        if (players != null) {
            for (int i = 0; i < players.length; i++) {
                players[i].cleanup();
            }
        }
	}

	/**
	 * Producers (playVoiceBlob, playBeep, writeSilenceBytes) append OutputBlobs to the queue while
	 * holding its lock and notify it. The PlayerRunnable thread removes one blob per doFrame and
	 * writes it to the line. The playing flag is guarded by the Player monitor.
	 */
	private class Player {
		
		/**
		 * Bytes in one 20 ms frame of 16 kHz, 16-bit mono: 16000 × 0.02 × 2 = 640.
		 */
		private static final int FRAME_BUFFER_LENGTH = 640;

        /**
         * Size of the silence buffer: 16 frames of 640 bytes.
         */
        private static final int MIN_PLAYOUT_BUFFER = 10240;

        private static final int UNDERFLOW_BUFFER_COUNT = 2;

        /**
         * 1280 bytes written straight to the stereo line on each underflow: 320 four-byte frames,
         * which is 20 ms at 16 kHz.
         */
        private static final int UNDERFLOW_BUFFER = FRAME_BUFFER_LENGTH 
                        * UNDERFLOW_BUFFER_COUNT;

        /**
         * Target period of the playout loop in milliseconds; the loop shortens its sleep to make
         * up for overruns.
         */
        private static final long FRAME_PERIOD = 20 * 2;

        /**
         * Each underflow adds 2 to framesSinceNonSilence, so 13 underflows in a row (26 ≥ 25) with
         * no successful write stop the player.
         */
        private static final int MAX_NUM_SILENT_FRAMES = 25;

        /**
         * More than 50 consecutive frames that find no room in the line end the thread with an
         * exception.
         */
        private static final int STALL_COUNT_MAX = 50;

		private SourceDataLine line;
		private String sourceMixerName;
		private Mixer.Info sourceMixer;
		private Vector queue = new Vector();
		/**
		 * Read without a lock by isPlaying and the loop test; start, stop, cleanup and the
		 * thread's exit path change it while holding the Player monitor.
		 */
		private Boolean playing = Boolean.FALSE;
		// Thread that owns the playout loop; an older thread still looping after a restart leaves.
		private volatile Thread playerThread = null;
		private int index 				= 0; 
		/**
		 * These two counters only number the log lines.
		 */
		private int playReqCount 	= 0; 
		private int playedCount 	= 0;
		private float volume 				= 1.0f;
		private float pan 					= 0.0f;
		private int stallCount 		= 0;
		/**
		 * The default of 16 frames is 320 ms, which matches the startVoicePlayback default.
		 */
		private int jitterBufferFrames = 16;
		private int framesSinceNonSilence = 0;
        /**
         * Grows by UNDERFLOW_BUFFER_COUNT for each underflow and is reset each time the thread
         * starts; getUnderflowCount reports it.
         */
        private int underflowCount = 0;

		private byte[] pcmSilenceBytes = new byte[MIN_PLAYOUT_BUFFER];

		/**
		 * Counts bytes written to the line since the thread started; doFrame compares it with the
		 * line's played position to estimate how much audio is still buffered.
		 */
		private long lastBufferPosition = 0;

        /**
         * VOCODED blobs hold encoded data that doFrame decodes with the index's codec. PCM blobs
         * hold big-endian 16-bit mono samples that are only copied to both channels.
         */
        private class OutputBlob {
            public byte[] data;
            public int type = VOCODED; 

            public static final int VOCODED = 1;
            public static final int PCM = 2;

            /**
             * Keeps a reference to the blob's array, with no copy.
             */
            public OutputBlob(final Voice.VoiceBlob blob) {
                this.data = blob.data;
            }

            /**
             * Shares the array when the slice covers it exactly; otherwise it copies the slice.
             * For example, start 8000 and len 2000 copies bytes 8000–9999.
             */
            public OutputBlob(final byte[] data, final int start, final int len) {
                if (start == 0 && data.length == len) {
                    this.data = data;
                } else {
                    this.data = new byte[len];
                    for (int i = 0; i < len; ++i) {
                        this.data[i] = data[start + i];
                    }
                }
                this.type = PCM;
            }
        }
		
		public Player(final int index) {
			this.index = index;
		}
		
		public boolean isPlaying() {
			return playing;
		}

		public void setSourceMixer(final Mixer.Info sourceMixer) {
			this.sourceMixer = sourceMixer;
		}
		public void setSourceMixerName(final String sourceMixerName) {
			this.sourceMixerName = sourceMixerName;
		}
		
		public float getVolume() {
			return volume;
		}

		/**
		 * Maps the fraction linearly onto MASTER_GAIN: if the control spans -80 to 6 dB, a volume
		 * of 0.5 gives -37 dB. With no open line the value is only stored, and PlayerRunnable
		 * applies it after opening the line.
		 */
		public void setVolume(final float volume) {
			this.volume = volume;
	        if (line != null) {
	            try {
	                final FloatControl gainControl = (FloatControl)
	                        line.getControl(FloatControl.Type.MASTER_GAIN);
	                final float min = gainControl.getMinimum();
	                final float max = gainControl.getMaximum();
	                final float val = gainControl.getValue();
	                final float newVal = min + (max - min) * volume;
	    			Debug.debug9(8, "RVP[", index, 
	    					"]: set volume from ", val, 
	    					", min ", min, 
	    					", max ", max, 
	    					", to ", newVal);
	                gainControl.setValue(newVal);
	            } catch(Exception ex) {
	                Debug.exception(ex);
	            }
	        }
		}

		public float getPan() {
			return pan;
		}

		public void setPan(final float pan) {
			this.pan = pan;
	        if (line != null) {
	            try {
	                final FloatControl panControl = (FloatControl)
	                        line.getControl(FloatControl.Type.BALANCE);
	    			Debug.debug5(8, "RVP[", index, 
	    					"]: set pan from ", panControl.getValue(), ", to ", pan);
	                panControl.setValue(pan);
	            } catch(Exception ex) {
	                Debug.exception(ex);
	            }
	        }
		}
		
		public void setJitterBufferFrames(final int jitterBufferFrames) {
			Debug.debug3(8, "RVP[", index, "]: set jitter frames to ", jitterBufferFrames);
			this.jitterBufferFrames = jitterBufferFrames;
		}

		/**
		 * Starts the player thread if it is not running and always returns 0; the blob is decoded
		 * later on the player thread.
		 */
		public int playVoiceBlob(final Voice.VoiceBlob blob) {
			if (!playing) start();
			synchronized (queue) {
				Debug.debug5(8, "RVP[", index, "]: PlayVoiceBlob[", playReqCount, "]: ",
							blob.length);
				playReqCount++;
                OutputBlob ob = new OutputBlob(blob);
                queue.addElement(ob);
				queue.notifyAll();
			}
			return 0;
		}
		
		/**
		 * With gain below 1, a scaled copy is made: each sign-extended big-endian sample is
		 * multiplied by 2^(10·gain)/1024. Gain 0.9 gives 512/1024 = 0.5 and gain 0.5 gives 1/32.
		 * Gain 0 or below gives silence, and gain 1 or more plays the original array unchanged.
		 */
		public void playBeep(final byte[] inBuffer, final float gain) {
			if (!playing) start();
			byte[] buffer = inBuffer;
			if (gain < 1.0f) {
				Debug.debug1(64, "RVP: gain=", gain);
				final int len = inBuffer.length;
				buffer = new byte[len];
				for (int i = 0; i < len / 2; i++) {
					int val = ((inBuffer[i << 1] << 8) & 0xFF00)
							| (inBuffer[(i << 1) + 1] & 0xFF);
					// Sign-extends the assembled 16-bit value so negative samples stay negative
					// when scaled.
					if ((val & 0x8000) == 0x8000) { 
						val |= 0xFFFF0000;
					}
					if (gain > 0.0f) { 
						int tVal = (int) (val * Math.pow(2, gain * 10.0f) / 1024.0);
						buffer[i << 1] = (byte) (tVal >> 8);
						buffer[(i << 1) + 1] = (byte) tVal;
					} else {
						buffer[i << 1] = 0;
						buffer[(i << 1) + 1] = 0;
					}
				}
			}

			synchronized (queue) {
				Debug.debug5(8, "RVP[", index, "]: PlayBeep[", playReqCount, "]: ",
						buffer.length);
				playReqCount++;

				// queue up samples to smaller chunks
				OutputBlob ob;
				// Each chunk is one doFrame: 8000 mono bytes is 4000 samples, or 250 ms. A
				// 20000-byte beep is queued as chunks of 8000, 8000 and 4000 bytes.
				final int SAMPLE_SIZE = 8000;
				int i = 0;
				int t = 0;
				while(i < buffer.length) {
					int len = buffer.length - i;
					if (len > SAMPLE_SIZE) {len = SAMPLE_SIZE;}
					ob = new OutputBlob(buffer, i, len);
					queue.addElement(ob);
					i += len;
					t++;
				}
				queue.notifyAll();
				Debug.debug3(8, "RVP[", index, "]: playBeep end, count=", t);
			}
		}
		
        /**
         * Queues jitterBufferFrames × 640 bytes of silence; for example, 16 frames give 10240
         * bytes.
         */
        public void queueJitterBuffer() {
            Debug.debug3(8, "RVP[", index, "]: queue jitter frames=",
                    jitterBufferFrames);
            final int jitterBytes = jitterBufferFrames * FRAME_BUFFER_LENGTH;
            writeSilenceBytes(jitterBytes, false);
        }
		
		/**
		 * Sets the flag under the monitor so that only one caller creates a thread. Storing the
		 * new thread in playerThread makes any older thread still in its loop see that it no
		 * longer owns the player and leave.
		 */
		private void start() {
			boolean starting = false;
			synchronized (this) {
				Debug.debug3(8, "RVP[", index, "]: start, playing=", playing);
				if (!playing) {
					starting = true;
					playing = Boolean.TRUE;
				}
			}
			if (starting) {
			    Debug.debug2(8, "RVP[", index, "]: Starting player");
			    PlayerRunnable playerRun = new PlayerRunnable();
			    Thread thread = new Thread(playerRun);
			    playerThread = thread;
			    thread.setPriority(Thread.MAX_PRIORITY);
		
			    thread.start();
			} else {
			    Debug.debug2(8, "RVP[", index, "]: Audio player already started");
			}
		}
		
		/**
		 * A running player is only flagged to stop; its queue survives until the thread's finally
		 * block clears it. A player that is not running has its queued blobs dropped at once.
		 */
		public void stop() {
			synchronized (this) {
				Debug.debug2(8, "RVP[", index, "]: Stopping");
				if (playing) {
					playing = Boolean.FALSE;
				} else {
                	if (queue.size() > 0) {
                        Debug.debug4(2, "RVP[", index, "]: Drop ", queue.size(),
		                		" frames on player");
                	}
                    synchronized (queue) {
		                queue.removeAllElements();
                	}
				}
			}
		}
		
		/**
		 * The codec's decoder is cleaned up only when a line was open, so the decoder that run
		 * initialized is released once.
		 */
		public void cleanup() {
			Debug.debug2(2, "RVP[", index, "]: cleanup");
			synchronized (this) {
				playing = Boolean.FALSE;
				if (line != null) {
					try {
						line.drain();
			        	line.stop();
			        	line.close();
			        	line = null;
					} catch(Exception ex) {
						Debug.exception(ex);
					}
		            AudioCodec vocoder = defaultVocoder;
		            if ((index >= 0) && (index < maxCalls)) {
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
         * Splits the silence into full 10240-byte blobs while more than 10240 bytes remain, then
         * queues the rest rounded up to a multiple of 4 and capped at 10240. 12800 bytes becomes
         * 10240 + 2560, and exactly 10240 becomes one blob. checkUnderflow only appears in the
         * log.
         */
        private void writeSilenceBytes(final int silentLength,
                final boolean checkUnderflow) {
            int remainingLength = silentLength;
            final int frameBytes = pcmSilenceBytes.length;

            synchronized (queue) {
                while (remainingLength > frameBytes) {
                    final OutputBlob blob = new OutputBlob(pcmSilenceBytes, 0,
                            frameBytes);
                    queue.addElement(blob);
                    remainingLength -= frameBytes;
                }
                queue.notifyAll();
            }

            // Rounds up, for example 642 to 644, so the remainder holds whole samples.
            while ((remainingLength > 0) && (remainingLength % 4 != 0)) {
                remainingLength++;
            }

            if (remainingLength > frameBytes) {
                remainingLength = frameBytes;
            }

            if (remainingLength > 0) {
                final OutputBlob blob = new OutputBlob(pcmSilenceBytes, 0,
                        remainingLength);
                synchronized (queue) {
                    queue.addElement(blob);
                    queue.notifyAll();
                }
            }
            Debug.debug5(8, "RVP[", index, "]: queued ", silentLength,
                    " silence bytes, underflow=", checkUnderflow);
        }

        /**
         * One playout step, run only on the player thread. It takes the head blob and turns it
         * into a stereo byte buffer, writes it if the line has room and pushes it back if not,
         * then checks whether the line is close to running dry.
         */
        private void doFrame() {
            if (line != null) {
                // The line counts 4-byte stereo frames, so shifting by 2 converts its position
                // into bytes, comparable with lastBufferPosition.
                final long currentPosition = line.getLongFramePosition() << 2;
               	final byte[] pcmBytes;
                boolean hadToStall = false;

                // An empty queue is not an error here; it only marks this step as a stall for the
                // underflow check below.
                if (queue.isEmpty()) {
                    hadToStall = true;
                } else {
                	OutputBlob blob;
                	synchronized (queue) {
                        blob = (OutputBlob) queue.firstElement();
                        queue.removeElement(blob);
                    }

                	if (blob.type == OutputBlob.VOCODED) {
                        final short[] pcmOut;
                        Debug.debug4(8, "RVP[", index, "]: vocoder.decode ",
                                blob.data.length, " bytes");
                        // A negative index (the default player) decodes with defaultVocoder; call
                        // slots use their own codec, so decoder state is kept per call.
                        AudioCodec vocoder = defaultVocoder;
                        if ((index >= 0) && (index < maxCalls)) {
                        	vocoder = vocoders[index];
                        }
                        pcmOut = vocoder.decode(blob.data);
                        // Each decoded sample is written big-endian to both the left and the right
                        // channel, so n samples become 4n bytes.
                        pcmBytes = new byte[pcmOut.length << 2];
                        for (int i = 0; i < pcmOut.length; i++) {
                            pcmBytes[i << 2] = (byte) (pcmOut[i] >> 8);
                            pcmBytes[(i << 2) + 1] = (byte) pcmOut[i];
                            pcmBytes[(i << 2) + 2] = (byte) (pcmOut[i] >> 8);
                            pcmBytes[(i << 2) + 3] = (byte) pcmOut[i];
                        }
                        // The copy for recording is mono and little-endian, unlike the big-endian
                        // stereo data sent to the line, and it is passed to the resampler with the
                        // rx format.
                        if (recordRx && recordingListener != null) {
                            byte[] recordPcm = new byte[pcmOut.length << 1];
                            for (int i = 0; i < pcmOut.length; i++) {
                                recordPcm[i << 1] = (byte) pcmOut[i];
                                recordPcm[(i << 1) + 1] = (byte) (pcmOut[i] >> 8);
                            }
                            byte[] resampled = AudioUtils.Resampler.resample(recordRxFormat, recordPcm);
                            if (resampled != null && resampled.length > 0) {
                                recordingListener.rx(resampled);
                            }
                        }
                	} else {
                		// PCM chunks are already big-endian mono, so each byte pair is copied to
                		// both channels and the length doubles.
                		pcmBytes = new byte[blob.data.length << 1];
	        	        Debug.debug4(8, "RVP[", index, "]: Got pcm ",
	        	    			pcmBytes.length,
	        	    			" bytes");
	        	        
		        		for (int i = 0; i < blob.data.length / 2; i++) {
		        			pcmBytes[i << 2] = blob.data[i << 1];
		        			pcmBytes[(i << 2) + 1] = blob.data[(i << 1) + 1];
		        			pcmBytes[(i << 2) + 2] = blob.data[i << 1];
		        			pcmBytes[(i << 2) + 3] = blob.data[(i << 1) + 1];
		        		}
                	}
					final int len;
	        		// Writes only when the whole buffer fits, so line.write does not block the
	        		// timing loop. Any successful write, silence included, resets both the stall
	        		// count and the silent-frame count.
	        		if ((len = line.available()) >= pcmBytes.length) {
	        			final int ret = line.write(pcmBytes, 0,
	        			        pcmBytes.length);
	        			lastBufferPosition += pcmBytes.length; 
	        			stallCount = 0;
	        			Debug.debug5(8, "RVP[", index, "]: PlayedPcmOut[",
	        			        playedCount, "] = ", ret);

		        		if (ret > 0) {
							playedCount++;
                            framesSinceNonSilence = 0;
		        		} else {
                			Debug.debug3(2, "RVP[", index,
                                    "]: player busted, ret=", ret);
                			// A write of zero or fewer bytes ends the thread; run's catch block
                			// then tears down every audio device.
                			throw new RuntimeException("player busted");
		        		}
		        	} else {
		                // Counts consecutive frames for which the line had no room; a successful
		                // write resets it to zero.
		                stallCount++;
			    		Debug.debug7(2, "RVP[", index,
                                "]: player stalled, avail=", len,
                                ", pcmBytes.length=", pcmBytes.length,
                                ", count=", stallCount);
		        		if (stallCount > STALL_COUNT_MAX) {
		        			// kill player
		        			throw new RuntimeException("player stalled");
		        		} else {
		        			// reuse this frame
		                	if (blob.type == OutputBlob.VOCODED) {
		                		// Keep the decoded samples, so the blob is not decoded a second time.
		                		final byte[] monoBytes = new byte[pcmBytes.length >> 1];
		                		// Keeps only the left channel: 1280 stereo bytes become 640 mono
		                		// bytes. The blob is re-queued as PCM, so the next attempt doubles
		                		// it again and does not run the decoder.
		                		for (int i = 0; i < monoBytes.length / 2; i++) {
		                			monoBytes[i << 1] = pcmBytes[i << 2];
		                			monoBytes[(i << 1) + 1] = pcmBytes[(i << 2) + 1];
		                		}
		                		blob = new OutputBlob(monoBytes, 0, monoBytes.length);
		                	}
		                	// Puts the blob back at the head so it plays before anything queued
		                	// after it.
		                	synchronized (queue) {
                                queue.add(0, blob);
		        			}
		        			return;
		        		}
	        		}
                }

                if (playing) {
                    // Audio still waiting in the line, in bytes: what has been written minus what
                    // has been played.
                    final long storedBytes = lastBufferPosition -
                            currentPosition;
                    // An underflow needs both an empty queue and less than 1280 bytes buffered.
                    // 1280 bytes of silence are then written straight to the line to keep it fed,
                    // and the stop and underflow counters each rise by 2.
                    if (hadToStall && (storedBytes < UNDERFLOW_BUFFER)) {
                        Debug.debug2(2, "RVP[", index,
                                "]: UNDERFLOW! count=" +
                                 framesSinceNonSilence +
                                 ", " + lastBufferPosition + " - " +
                                 currentPosition + " = " + storedBytes +
                                 " < " + UNDERFLOW_BUFFER);
                        framesSinceNonSilence += 2;
                        if (line != null) {
                        	try {
                                // An IllegalStateException from the line is ignored, and the
                                // written-byte count still advances by 1280.
                                line.write(pcmSilenceBytes, 0,
	                                    UNDERFLOW_BUFFER);
                        	} catch (java.lang.IllegalStateException ex) {
                        	}
                            lastBufferPosition += UNDERFLOW_BUFFER;
                            underflowCount += UNDERFLOW_BUFFER_COUNT;
                        }
                    }
                }

				// About 13 consecutive underflows stop the player; the loop then ends because
				// playing is false.
				if (framesSinceNonSilence >= MAX_NUM_SILENT_FRAMES) {
					stop();
				}
            }
        }

	    
	    /**
	     * Resets the counters, resolves the mixer if only its name is known, opens the line,
	     * starts the decoder, reapplies volume and pan, queues the jitter silence and reports
	     * PLAYER_ERROR_CLEARED before it loops. openedLine records the line this thread opened,
	     * apart from the shared line field that a restarted thread overwrites.
	     */
	    private final class PlayerRunnable implements Runnable {

	        private SourceDataLine openedLine = null;

	        @Override
	        public final void run() {
                try {
					Debug.debug2(8, "RVP[", index, "]: STARTED");

	                framesSinceNonSilence = 0;
                    lastBufferPosition = 0;
                    underflowCount = 0;
					// check the preference if that is in use and the mixer has not been explicitly set
				    if ((sourceMixer == null) && (sourceMixerName != null)){
				    	if (index < 0) {
				    	    setDefaultSourceMixer(sourceMixerName);
				    	} else {
				    		RealVoice.this.setSourceMixer(index, sourceMixerName);
				    	}
				    }
					// With no mixer found, the exception goes to the outer catch, which clears
					// playing and tears down every audio device.
					if (sourceMixer == null) {
						Debug.debug3(1,
									"RVP[", index, "]: No source mixer for ",
							    	(sourceMixerName != null) ? sourceMixerName : "(null)");
		                errorObserver.error(index, Error.PLAYER_OPEN_FAILURE);
		                throw new RuntimeException("no source mixer");
					}
					try {
						Debug.debug3(8, "RVP[", index,
                                "]: Open player on ", sourceMixer.getName());
						openedLine = line = AudioSystem.getSourceDataLine(playerFormat,
                                sourceMixer);
						line.open(playerFormat);
					} catch (Exception e) {
						Debug.debug3(1, "RVP[", index,
                                "]: Exception: ", e);
		                errorObserver.error(index, Error.PLAYER_OPEN_FAILURE);
		                throw new RuntimeException("line open failure");
					}
                    
			    	Debug.debug2(8, "RVP[", index, "]: Init decoder");
                    AudioCodec vocoder = defaultVocoder;
			        if ((index >= 0) && (index < maxCalls)) {
			        	vocoder = vocoders[index];
			        }
			        vocoder.initDecoder();
			    	// The volume and pan controls are applied after the line is opened, because
			    	// setVolume and setPan only reach the hardware when line is not null.
			    	line.start();

                    Debug.debug5(8, "RVP[", index, "]: set volume=",
                    		volume, ", pan=", pan);
		    	    setVolume(volume);
		    	    setPan(pan);

                    // Clears the silence buffer; writeSilenceBytes and the underflow path rely on
                    // it holding zeros.
                    final int numBytes = pcmSilenceBytes.length;
                    for (int i = 0; i < numBytes; ++i) {
                        pcmSilenceBytes[i] = 0;
                    }

			    	queueJitterBuffer();
	                errorObserver.error(index, Error.PLAYER_ERROR_CLEARED);

			    	Debug.debug2(8, "RVP[", index, "]: start main loop");
			    	long startTime;
			    	long delta;
			    	// The sleep is adjusted each pass: if a 40 ms sleep plus doFrame took 46 ms,
			    	// delta is 6 and the next sleep is 34 ms. The sleep never drops below 1 ms.
			    	long sleepTime = FRAME_PERIOD;
			    	stallCount = 0;
			        doFrame();
			    	// Leaves when the player is stopped or when a newer thread has taken over
			    	// through start().
			    	while (playing && playerThread == Thread.currentThread()) {
		    	    	startTime = System.currentTimeMillis();
			    		try {
							Thread.sleep(sleepTime);
						} catch (Exception e) {
						}
			            doFrame();
			    			
			    		// Delta is how far the pass overran its planned sleep, doFrame time
			    		// included; a negative value means the clock went backward.
			    		delta = System.currentTimeMillis() - startTime
                                - sleepTime;
			    		if (delta > 20 || delta < 0) {
				    		Debug.debug3(2, "RVP[", index,
                                    "]: delta=", delta);
			    		}
				    		
				    	sleepTime = FRAME_PERIOD - delta;
				    	if (sleepTime < 1) {
				    		sleepTime = 1;
				    	}
			    	}
		    			
	            } catch (Exception e) {
	    			Debug.debug3(1, "RVP[", index, "]: exception ",
	    			        e);
	    		    Debug.exception(e);
			        synchronized (Player.this) {
	    		        playing = Boolean.FALSE;
			        }

			        cleanupAllAudioDevices();
	            } finally {
			        synchronized (Player.this) {
	    		        // If start() ran again after playing was cleared, a new thread owns the
	    		        // line field and queue, so this thread only closes the line it opened.
	    		        if (playing) {
	    		            Debug.debug2(2, "RVP[", index,
                                    "]: PLAYER RESTARTED. NOT CLEANING UP");
	    		            if (openedLine != null) {
	    		                try {
	    		                    openedLine.stop();
	    		                    openedLine.close();
	    		                } catch(Exception ex) {
	    		                    Debug.exception(ex);
	    		                }
	    		            }
			            } else {
	    		            Debug.debug2(8, "RVP[", index,
                                    "]: CLEANUP");
				            if (line != null) {
				    			try {
				    				line.drain();
						        	line.stop();
						        	line.close();
						        	line = null;
				    			} catch(Exception ex) {
				    				Debug.exception(ex);
				    			}
			    			    AudioCodec vocoder = defaultVocoder;
			    			    if ((index >= 0) && (index < maxCalls)) {
			    				    vocoder = vocoders[index];
			    			    }
			    			    vocoder.cleanupDecoder();
				            }
				    		synchronized (queue) {
				    		    queue.removeAllElements();
				    		}
	    		            // Clearing the mixer makes the next start resolve it again from
	    		            // sourceMixerName.
	    		            sourceMixer = null;
	    		        }
	    		    }
	            }
	        }
	    }
	}
	
	/**
	 * A single capture thread for the whole group. It waits on its own monitor until recording is
	 * set. For each burst it resolves the mixer, opens the line, reads one codec frame group of
	 * PCM at a time, encodes it with defaultVocoder and queues the blob. RecordingTimer then
	 * delivers the blobs at frame pace. When a stop is requested, run flushes what is left, closes
	 * the line, sends recordComplete and resets the group.
	 */
	private class Recorder implements Runnable {
	    RealVoice voice = null;
	    private TargetDataLine line;
	    /**
	     * running means the thread is alive. recording means it captures. stopping lasts from
	     * stopRecord until run has closed the line, and starts that arrive meanwhile are held in
	     * restartRecord.
	     */
	    private boolean running 		= false;
	    private boolean recording 	= false;
	    private boolean stopping		= false;
	    // A start held while stopping.
	    private boolean restartRecord = false;
	    /**
	     * Milliseconds per codec frame, used to pace deliveries to the observers.
	     */
	    private static final long FRAME_TIME = 19;
	    private long 				expectedTime = 0;
	    /**
	     * firstRecordLoop makes the first blob of a burst schedule delayed delivery.
	     * restartRecordLoop is set when the queue ran dry, so the next blob is delivered at once
	     * and pacing starts over.
	     */
	    private boolean firstRecordLoop = true;
	    private boolean restartRecordLoop = false;
	    private Queue 		recordQueue = new LinkedList();
	    private RecordingTimer recorderTimer = new RecordingTimer();
	    
	    /**
	     * The thread starts at construction and blocks in wait() until startRecord sets recording.
	     */
	    public Recorder(final RealVoice parent) {
	        this.voice = parent;
	    	running = true;
	        Thread thread = new Thread(this, "VoiceRecorder");
	        thread.setPriority(Thread.MAX_PRIORITY);

	        thread.start();
	    }
	    
	    /**
	     * Starts a new thread if the last one exited, for example after an open failure. The
	     * request then begins recording if the recorder is idle, is held if a stop is still
	     * flushing, and is otherwise only logged.
	     */
	    public synchronized void startRecord() {
	    	if (!running) {
	    		Debug.debug2(8, "RVR[", recorderIndexesStr, "]: restart recorder");
	    		running = true;
	    		Thread thread = new Thread(this, "VoiceRecorder");
                thread.setPriority(Thread.MAX_PRIORITY);

                thread.start();
	    	}
	        // A start that arrives while the last burst is still flushing (stopping) is held until
	        // run() has closed the line.
	        if (!recording && !stopping) {
	            recording = true;
	            notify();
	        } else if (stopping) {
	        	restartRecord = true;
	        } else {
	        	Debug.debug2(2, "RVR[", recorderIndexesStr, "]: startRecord in bad state!");
	        }
	    }

	    /**
	     * Any held restart is cancelled. The stopping flag is set only if a recording is running;
	     * the read loop sees recording cleared after its current read.
	     */
	    public synchronized void stopRecord() {
	    	Debug.debug3(8, "RVR[", recorderIndexesStr, "]: stopRecord, recording=", recording);
	        restartRecord = false;
	        if (recording) {	            
	        	recording = false;
	        	stopping = true;
	        }
	    }
	    
	    /**
	     * Closes the line and releases the encoder without ending the thread: with recording and
	     * stopping both false, run skips the close step and goes back to waiting.
	     */
	    public synchronized void cleanup() {
	        Debug.debug2(8, "RVR[", recorderIndexesStr, "]: cleanup");
	        recording = false;
	        stopping = false;
	        targetMixer = null;
			if (line != null) {
                try {
                	line.stop();
                	line.close();
                	line = null;
                } catch(Exception ex) {
                	Debug.exception(ex);
                }
			}
			defaultVocoder.cleanupEncoder();
	    }
	   
	    private class RecordingTimer extends Util.Timer {
	    	/**
	    	 * Send voiceBlobBurstComplete()s to everyone in the current multiselect group.
	    	 */
	    	@Override
	    	public void expired() {
	    		processRecordQueue();
	    	}
	    }
	    
		/**
		 * Takes one blob and gives it to every member of a copy of the group, as a clone when
		 * there are several, so each observer gets its own object. It then reschedules itself,
		 * correcting for drift: with 3 frames the delay is 57 ms, and if this run fired 5 ms late,
		 * the next one comes in 52 ms.
		 */
		private void processRecordQueue() {
			Debug.debug2(8, "RVR[", recorderIndexesStr,
                    "] processRecordQueue lenth = " + recordQueue.size());
			Voice.VoiceBlob blob = null;
			synchronized (recordQueue) {
				if (!recordQueue.isEmpty()) {
					blob = (Voice.VoiceBlob) recordQueue.remove();
				}
			}
			long delay = defaultVocoder.getNumFrames() * FRAME_TIME;
			if (blob != null) {
				// The recorder thread clears the field when the burst stops, so it is read once.
				final ArrayList<Integer> current = recorderIndexes;
				final ArrayList<Integer> indexes =
						(current != null) ? new ArrayList<Integer>(current) : null;
				if ((indexes != null) && (indexes.size() > 0)) {
					delay = blob.frameCount * FRAME_TIME;
					Debug.debug5(8, "RVR[", recorderIndexesStr, "]: Read ", blob.length,
							" bytes, vocoder.getnumFrames*FRAME_TIME = ", delay);
					// With one member the original blob is handed over; cloning is only needed
					// when several observers receive the same audio.
					boolean useClone = (indexes.size() > 1);
					for (Integer i : indexes) {
						Voice.VoiceBlob b = blob;
						if (useClone) {
							b = blob.clone();
						}
						voice.getObserver(i).recordedVoiceBlob(b);
						voice.getObserver(i).voiceBlobBurstComplete();
					}
				} else {
					Debug.debug0(2, "RVR: recorderIndex -1. Drop blob, length=" + blob.length);
				}
				long now = System.currentTimeMillis();
				long offset = now - expectedTime;
				Debug.debug2(8, "RVR[", recorderIndexesStr, "]: actual time=" + now + ", expectedTime=" + 
												expectedTime + ", offset=" + offset);
	
				// Moves the expected time forward by one delay while removing the lateness, so
				// repeated small delays do not add up.
				expectedTime = (now + delay) - offset;
                delay -= offset;
                // If delivery has fallen a whole blob behind, the next blob goes out at once
                // through recursion instead of through the timer.
                if (delay <= 0) {
                    Debug.debug2(2, "RVR[", recorderIndexesStr,
                            "]: negative delay. recurse.");
                    processRecordQueue();
                    return;
                }
				util.scheduleTimer(recorderTimer, delay);
			} else {
	            Debug.debug2(2, "RVR[", recorderIndexesStr,
                        "]: ran out of blobs. Wait.");
	            // With nothing queued, the timer is not rescheduled; the flag makes the recorder
	            // loop restart delivery as soon as the next blob is encoded.
	            synchronized(recordQueue) {
	            	restartRecordLoop = true;
	            }
			}
		}

	    
	    @Override
	    public void run() {
	    	try {
	    		running = true;
	    	    while (running) {
	    	    	synchronized(this) {
	    	            while (!recording) {
	    	                Debug.debug2(8, "RVR[", recorderIndexesStr, "]: Recorder.wait()");
	    	                try {
	    	                    wait();
	    	                } catch (InterruptedException ignore) {
	    	                }
	    	                Debug.debug2(8, "RVR[", recorderIndexesStr, "]: Recorder woke up");
	    	            }
	    	    	}
	    	    	// Resolving the mixer again for each burst picks up the current device list
	    	    	// and any name set since the last burst.
	    	    	if (targetMixerName != null) {
	    	    		setTargetMixer(targetMixerName);
	    	    	}
		    		// Without a mixer, the group's observers get ERROR_RECORDER_STOPPED, and the
		    		// exception ends the thread through the catch and finally blocks; the next
		    		// startRecord creates a new thread.
		    		if (targetMixer == null) {
					    Debug.debug3(1, "RVR[", recorderIndexesStr, "]: No target mixer for ",
						    targetMixerName);
					    errorObserver.error(-1 /*multiselect indexes*/, Error.RECORDER_OPEN_FAILURE);
		                if (recorderIndexes != null) {
		                	for (Integer i : recorderIndexes) {
		                		voice.getObserver(i).error(Voice.Observer.Error.ERROR_RECORDER_STOPPED, "Failure opening: " + targetMixerName);
		                	}
		                }
		                throw new RuntimeException("no target mixer");
		    		}

	    	        try {
	    			    Debug.debug3(8, "RVR[", recorderIndexesStr, "]: Open recorder on ", targetMixer.getName());
	    	            line = AudioSystem.getTargetDataLine(recorderFormat, targetMixer);
	    	            line.open(recorderFormat);
	    	        } catch(Exception ex) {
	    	    		Debug.debug3(1, "RVR[", recorderIndexesStr, "]: Exception: ", ex);
	    	    		if (!checkTargetSupport(AudioSystem.getMixer(targetMixer), 
	    	    				new DataLine.Info(TargetDataLine.class, recorderFormat))) {
	    	    			Debug.debug2(1, "RVR[", recorderIndexesStr, "]: Target "
                                    + "not supported on this mixer");
	    	    		}
	    			    errorObserver.error(-1 /*multiselect indexes*/, Error.RECORDER_OPEN_FAILURE);
			            if (recorderIndexes != null) {
			            	for (Integer i : recorderIndexes) {
			            		voice.getObserver(i).error(Voice.Observer.Error.ERROR_RECORDER_STOPPED, "Failure opening: " + ex.toString());
			            	}
			            }
		                throw new RuntimeException("line open failure");
	    	        }

			    Debug.debug2(8, "RVR[", recorderIndexesStr, "]: Init encoder");
			    defaultVocoder.initEncoder();
	    	    Debug.debug2(8, "RVR[", recorderIndexesStr, "]: Start recording");
	    	    line.start();
			    Debug.debug2(8, "RVR[", recorderIndexesStr, "]: Line started");
			    errorObserver.error(-1 /*multiselect indexes*/, Error.RECORDER_ERROR_CLEARED);

		    		while (recording) {
		    	        int len;
		    	        // The buffer holds one codec frame group of 16-bit samples, so its size in
		    	        // bytes is twice getPcmLen().
		    	        byte pcmBuffer[] = new byte[defaultVocoder.getPcmLen() << 1];
		    	        // End of stream ends the thread: observers are told no data came, and the
		    	        // finally block resets all recorder state.
		    	        if ((len = line.read(pcmBuffer, 0, pcmBuffer.length)) == -1) {
	    	    			Debug.debug2(8, "RVR[", recorderIndexesStr, "]: No data");
		    				if (recorderIndexes != null) {
		    					for (Integer i : recorderIndexes) {
		    						voice.getObserver(i).error(Voice.Observer.Error.ERROR_RECORDER_STOPPED, "No Data");
		    					}
	    			    	}
	    			        return;
	    	        	}
	    	    		Debug.debug3(8, "RVR[", recorderIndexesStr, "]: Recorder, pcmBufferLength: ", len);
	    	        
		    	        // Short reads are dropped whole, so the codec only ever gets full frame
		    	        // groups.
		    	        if (len == pcmBuffer.length) {
		    	        	if (recordTx && recordingListener != null) {
		    	        		byte[] resampled = AudioUtils.Resampler.resample(recordTxFormat, pcmBuffer);
		    	        		if (resampled != null && resampled.length > 0) {
		    	        			recordingListener.tx(resampled);
		    	        		}
		    	        	}
		    		        Voice.VoiceBlob blob = new Voice.VoiceBlob(255);
		    		        
		    	    	    // Each big-endian byte pair becomes one signed sample; the low byte is
		    	    	    // masked so its sign does not spread into the high byte.
		    	    	    short[] pcm = new short[len / 2];
		    	    		for (int k = 0; k < len; k += 2) {
		    	    			pcm[k / 2]  = (short)(((short)pcmBuffer[k])<<8);
		    	    			pcm[k / 2] |= ((short)pcmBuffer[k+1])&0xFF;
		    	    		}
		    	    		blob.frameCount = defaultVocoder.getNumFrames();
		    	    		byte[] buffer = defaultVocoder.encode(blob.frameCount, pcm);
		    		        for (int k = 0; k < buffer.length; k++) {
		    		            blob.data[k] = buffer[k];
		    		            blob.length = buffer.length;
		    		        }
		    		        Debug.debug5(8, "RVR[", recorderIndexesStr, "]: Read ", blob.length,
		    	    			" bytes, numFrames=", blob.frameCount);
		                    synchronized(recordQueue) {
		                        recordQueue.add(blob);
		                    }
					    // The queue ran dry earlier, so this blob is delivered at once and the
					    // expected time restarts from now.
					    if (restartRecordLoop) {
				    		firstRecordLoop = false;
				    		restartRecordLoop = false;
						expectedTime = System.currentTimeMillis();
						processRecordQueue();
					    }
					    if (firstRecordLoop) {
						    firstRecordLoop = false;
						    restartRecordLoop = false;
							// The first delivery of a burst waits three blob durations (3 frames ×
							// 19 × 3 = 171 ms), so a few blobs are queued before paced delivery
							// begins.
							long delay = blob.frameCount * FRAME_TIME * 3;
						    Debug.debug2(8, "RVR[", recorderIndexesStr, "]: schedule first process in " + delay);
						    expectedTime = System.currentTimeMillis() + delay;
							util.scheduleTimer(recorderTimer, delay);
					    }
		    	        }
		    		}
		    		// Blobs still queued after capture ends are all delivered at once, without
		    		// pacing or cloning, each followed by voiceBlobBurstComplete.
		    		Debug.debug2(8, "RVR[", recorderIndexesStr, "]: recorder stopping. Push out the rest.");
		    		Voice.VoiceBlob blob = null;
		    		synchronized(recordQueue) {
			    		while (!recordQueue.isEmpty()) {
			    			if ((blob = (Voice.VoiceBlob) recordQueue.remove()) != null) {
						        Debug.debug4(8, "RVR[", recorderIndexesStr, "]: Read ", blob.length,
					    			" bytes");
					        if (recorderIndexes != null) {
	    				    	for (Integer i : new ArrayList<Integer>(recorderIndexes)) {
	    				    		Voice.Observer o = voice.getObserver(i);
				    		    	if (o != null) {
					    		        	o.recordedVoiceBlob(blob);
					    		        	o.voiceBlobBurstComplete();
				    		    	}
	    				    	}
	    				    }
			    		}
		    		}
		    		}
	                // Reached only after stopRecord; cleanup clears stopping, so in that case the
	                // line is not closed here again.
	                if (stopping) {
	                	line.stop();
	                	line.close();
	                	line = null;
	        			defaultVocoder.cleanupEncoder();
	                    if (recorderIndexes != null) {
	    			    for (Integer i : recorderIndexes) {
	    			    	Voice.Observer o = voice.getObserver(i);
	                            if (o != null) {
	                                o.recordComplete();
	                            }
	    			    }
	                    }
	                    synchronized (this) {
	                    	// A held restart keeps the group and sets recording again, so the
	                    	// outer loop opens a new line at once without waiting.
	                    	if (!restartRecord) {
	                    		recorderIndexes = null;
	                    	}
	                    	recorderIndexesStop = null;
	                    	stopping = false;
	                    	recording = restartRecord;
	                    	restartRecord = false;
	                    }
	                    synchronized (recordQueue) {
	                    	recordQueue.clear();
	                    	firstRecordLoop = true;
	                    	restartRecordLoop = false;
	                    }
			    	    expectedTime = 0;
	                }
	    	    }
	    	} catch (Exception e) {
                Debug.debug3(1, "RVR[", recorderIndexesStr, "]: exception ", e);
                Debug.exception(e);
	    		cleanupAllAudioDevices();
	    	} finally {
	    		// Runs whenever the thread ends, whether after an error or after end of stream.
	    		// Recording and group state are reset, so a later startRecord starts cleanly on a
	    		// new thread.
	    		Debug.debug2(2, "RVR[", recorderIndexesStr, "]: exiting");
	            running = false;
	            recording = false;
	            stopping = false;
	            recorderIndexes = null;
	    	    recorderIndexesStop = null;
	            targetMixer = null;
	    		synchronized (recordQueue) {
	    	    	recordQueue.clear();
	    	    	firstRecordLoop = true;
	    	    	restartRecordLoop = false;
	    	    }
	    	    expectedTime = 0;
	    		if (line != null) {
	    			try {
	    				line.stop();
	    				line.close();
	    				line = null;
	    			} catch(Exception ex) {
	    				Debug.exception(ex);
	    			}
	    		}
	    		defaultVocoder.cleanupEncoder();
	    	}
	    }
	}
	
	
	/**
	 * Reads the resource byte by byte into a 128000-byte buffer until EOF and returns big-endian
	 * 16-bit samples; with bigEndian false each byte pair is swapped. Returns null if the resource
	 * is missing or an IOException occurs.
	 */
	final byte[] loadBeep(final String fileName, final boolean bigEndian) {
	    byte[] byteData = null;
	    try {
			InputStream is = this.getClass().getResourceAsStream("/sounds/" + fileName);
			if (is != null) {
		        byte b[] = new byte[128000];
		        DataInputStream inputStream = new DataInputStream(is);
	
		        //Read the byte Array
		        int i = 0;
		        try {
			        while( true ) {
			            // The index is incremented before readByte throws at EOF, so i - 1 is the
			            // number of bytes actually read.
			            b[i++] = inputStream.readByte();
			        }
		        } catch (EOFException e) {
		        	inputStream.close();
		        	byteData = new byte[i - 1];
		        	// Converts whole byte pairs only; with an odd byte count the last byte of the
		        	// result stays zero.
		        	for (int j = 0; j < (i - 1) / 2; j++) {
		        		int s;
		        		if (!bigEndian) {
		        			s = ((b[(j << 1) + 1] & 0xFF) << 8) | (b[j << 1] & 0xFF);
		        		} else {
		        			s = (b[j << 1] << 8) | (b[(j << 1) + 1] & 0xFF);
		                }
		        		byteData[j << 1] = (byte) (s >> 8);
		        		byteData[(j << 1) + 1] = (byte) s;
		        	}
		        }
			} else {
				Debug.debug1(8, "RV: Could not find beep resource: ", fileName);
			}
		} catch (IOException ex) {
			Debug.debug1(8, "RV: loadClip threw up: ", ex.toString());
		} 
		return byteData;
    }
	
    @Override
    public final Voice.VoiceBlob createMissingBlob(final int index, final int errorCode) {
    	Voice.VoiceBlob blob = null;
    	if ((index >= 0) && (index < maxCalls)) {
        	AudioCodec vocoder = defaultVocoder;
        	if ((index >= 0) && (index < maxCalls)) {
        		vocoder = vocoders[index];
        	}
            // add one size of frames.
            int silentFrames = vocoder.getNumFrames();
            Debug.debug3(8, "RV[", index, "]: createMissingBlob: ", silentFrames);
            blob = new Voice.VoiceBlob(255);
            blob.length = vocoder.fillHole(blob.data, silentFrames);
            blob.frameCount = silentFrames;
    	}
        return blob;
    }

	/**
	 * While set, getObserver returns this voice for every index and startVoiceRecord and
	 * stopVoiceRecord go through it. It is given the given index's observer, if the index is in
	 * range. Passing null restores local recording.
	 */
	public final void setEmergencyVoice(final EmergencyVoice voice, final int msid) {
		Debug.debug3(8, "RV: setEmergencyVoice: ", voice, ", ", msid);
		emergencyVoice = voice;
		if ((voice != null) && (msid >= 0) && (msid < maxCalls)) {
			emergencyVoice.registerObserver(observers[msid]);
		}
	}
    /**
     * After each call-start beep, the timer schedules itself again for ENDLESS_CALL_START_DELAY,
     * so it repeats until playEndlessAlert(false) cancels it.
     */
    private final class EndlessAlertTimer extends Util.Timer {
    	/** Timer instance name */
        public EndlessAlertTimer() {
        	this.name = "EndlessAlertTimer";
        }

        @Override
        public final void expired() {
            playCallStart(-1);
            util.scheduleTimer(this, ENDLESS_CALL_START_DELAY);
        }
    }

    /**
     * Return the vocoder quality used for emergency bursts.
     */
    public final int getEmergencyBurstQuality() {
    	// Quality 10, the same rate used for normal bursts.
    	final int quality = CBR_RATE[0];

    	return quality;
    }
    
    /**
     * Return a convenient number of frames the driver prefers to get per burst.
     */
    @Override
    public final int getEmergencyBurstNumFrames() {
    	return defaultVocoder.getNumFramesForQuality(getEmergencyBurstQuality());
    }
    
	/**
	 * Return the number of frames in the blob, optionally checking first that it is valid.
	 * @return int number of frames, or 0 if the blob is rejected.
	 */
	@Override
	public final int getFrameCount(final Voice.VoiceBlob blob, final boolean sanityCheck) {
        // Without a check, any non-null blob is counted; with a check, a blob that the default
        // codec rejects counts as 0 frames.
        if ((!sanityCheck && (blob != null)) ||
                (sanityCheck && defaultVocoder.isBlobValid(blob.data, blob.length))) {
            return defaultVocoder.getFrameCount(blob.data, blob.length);
        } else {
            return 0;
        }
    }

    @Override
    public final int startRecordedVoicePlayback() {
        Debug.debug0(8, "RV: StartRecordedVoicePlayback");
        // Only a player that is already running needs a new jitter buffer here; a stopped player
        // queues its own in run when the first recorded blob starts it.
        if (defaultPlayer.isPlaying()) {
            Debug.debug0(8, "RV: Default player already "
                    + "playing. Add new jitter buffer");
            defaultPlayer.queueJitterBuffer(); 
        }
    	return 0;
    }

    @Override
    public final int stopRecordedVoicePlayback() {
    	Debug.debug0(8, "RV: StopRecordedVoicePlayback");
    	return 0;
    }

    @Override
    public final int playRecordedVoiceBlob(final Voice.VoiceBlob blob) {
    	// An invalid recorded blob is filled with silence in place, so the caller's blob is
    	// changed; playVoiceBlob instead builds a new one.
    	Voice.VoiceBlob b = blob;
        if (!defaultVocoder.isBlobValid(b.data, b.length)) {
            Debug.debug0(2, "RV: recorded blob invalid, fill with silence");
            b.length = defaultVocoder.fillHole(b.data, defaultVocoder.getNumFrames());
        } 
    	return defaultPlayer.playVoiceBlob(b);
    }

    @Override
    public final void setJitterBufferDuration(final int msid, final int millis) {
        if ((msid >= 0) && (msid < players.length)) {
        	if (millis > 0) { 
	        	int jitterFrames = millis / 20;
	            if (millis < 40) {
	                jitterFrames = 2;
	            } else if (millis > 10000) {
	                jitterFrames = 500;
	            }
	        	players[msid].setJitterBufferFrames(jitterFrames);
	            Debug.debug0(8, "RV[" + msid + "]: set jitter frames from DP IE: " + jitterFrames);
        	}
        } else {
            Debug.debug0(2, "RV: bad index " + msid +
                    " in setJitterBufferDuration");
        }
    }

    @Override
    public final int getUnderflowCount(final int msid) {
        if ((msid >= 0) && (msid < players.length)) {
            return players[msid].underflowCount;
        } else {
            Debug.debug0(2, "RV: bad index " + msid + " in getUnderflowCount");
            return 0;
        }
    }

    @Override
    public final int getVolume() {
        return (int)(players[0].getVolume() * 100.0);
    }
}
