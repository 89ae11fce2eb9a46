/*
 * Declares the configuration operations a client can trigger: default and per-call audio routing,
 * per-call volume and pan addressed by call index, listing of audio input and output devices, ring
 * and tone switches, alert ring time, recording and external PTT options, and saveConfig.
 * Implementations decide how values are checked and stored.
 */
package com.milalia.eptt.notify;

public interface ClientConfig {
    boolean setDefaultAudioConfiguration(String input, String output, float volumeIn, float volumeOut);

    boolean setCallAudioConfiguration(int callIndex, String input, String output);

    boolean setCallVolume(int callIndex, float volume);

    boolean setCallPan(int callIndex, float pan);

    String[] getAvailableAudioInputDevices();

    String[] getAvailableAudioOutputDevices();

    void setRingOnIncomingCall(boolean ring);

    void setPlayGrantTone(boolean play);

    void setPlayTakenTone(boolean play);

    void setPlayIdleTone(boolean play);

    void setPlayDenyTone(boolean play);

    void setPlayRevokeTone(boolean play);

    void setAlertRingTime(int time);

    void setForegroundAppOnCall(boolean foreground);

    void setShowCallEndReason(boolean show);

    /**
     * One call sets all recording options together, from the on/off switch and directory through
     * to codec, quality and sample bits.
     */
    void setRecordOptions(boolean recordCalls, String recordDirectory, String fileTemplate, int splitPeriod, boolean includeSendStream, String codec, String quality, int samplebits);

    void setExternalPttOptions(boolean enabled, int keycode,
                               boolean gpio0Allocated,
                               boolean gpio1Allocated,
                               boolean gpio2Allocated);

    void saveConfig();
}
