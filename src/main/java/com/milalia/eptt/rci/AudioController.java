package com.milalia.eptt.rci;

import com.milalia.eptt.core.common.Configuration;

import java.util.ArrayList;

/**
 * Audio, call option and PTT input configuration, as the remote control server reaches it.
 */
public interface AudioController {

    /** Where PTT presses come from besides the RCI client. */
    public enum InputMode {
        Disabled, Configuration, Keyboard, Gamepad
    }

    /** Default audio devices and levels. Input is the capture (target) mixer, output the playback (source) mixer. */
    public static class AudioConfiguration {
        public String targetMixer;
        public String sourceMixer;
        public float volume;
        public float pan;
        public float ringGain;
        public float toneGain;

        public AudioConfiguration() {
        }

        public AudioConfiguration(String inputSelect, String outputSelect, float volume, float pan, float ringGain, float toneGain) {
            this.targetMixer = inputSelect;
            this.sourceMixer = outputSelect;
            this.volume = volume;
            this.pan = pan;
            this.ringGain = ringGain;
            this.toneGain = toneGain;
        }
    }

    /** Which rings and tones are played. */
    public static class CallOptions {
        public boolean ringOnIncomingCall;
        public boolean playGrantTone;
        public boolean playTakenTone;
        public boolean playIdleTone;
        public boolean playDenyTone;
        public boolean playRevokeTone;
        public boolean playCallLostTone;
        public boolean playBusyBonk;

        public CallOptions(boolean ringOnIncomingCall, boolean playGrantTone, boolean playTakenTone, boolean playIdleTone,
                           boolean playDenyTone, boolean playRevokeTone, boolean playCallLostTone, boolean playBusyBonk) {
            this.ringOnIncomingCall = ringOnIncomingCall;
            this.playGrantTone = playGrantTone;
            this.playTakenTone = playTakenTone;
            this.playIdleTone = playIdleTone;
            this.playDenyTone = playDenyTone;
            this.playRevokeTone = playRevokeTone;
            this.playCallLostTone = playCallLostTone;
            this.playBusyBonk = playBusyBonk;
        }
    }

    public boolean setDefaultAudioConfiguration(AudioConfiguration audio);

    public AudioConfiguration getAudioConfiguration();

    public boolean setCallAudioConfiguration(ActiveCall call, String incomingAudio, String outgoingAudio, float incomingVolume, float outgoingVolume);

    public boolean setCallVolume(int index, float level);

    public boolean setCallPan(int index, float level);

    public boolean setCallOptions(CallOptions options);

    public String[] getAvailableAudioOutputDevices();

    public String[] getAvailableAudioInputDevices();

    public String getAppConfiguration();

    public void storeAppConfiguration(String config);

    public Configuration getUserConfiguration();

    public int getLifetime();

    public void setPttInputMode(InputMode mode);

    public ArrayList getAvailableExternalInputDevices();

    public boolean setExternalInput(String deviceName, String primaryMapping);

    public boolean setKeyboardInput(int keyCode, boolean shift, boolean ctrl, boolean alt);

    public int getMaxCalls();
}
