/*
 * Declares call recording keyed by the UUID that startNewCall returns, under which voice bursts
 * and sequenced voice blobs are recorded until endCall.
 */
package com.milalia.eptt.core.platform;

import java.util.UUID;

public interface VoiceRecorder {
    UUID startNewCall();

    void startNewVoiceBurst(UUID callId, long timestamp, int priority, int calleeId);

    void recordVoiceBlob(UUID callId, int sequence, Voice.VoiceBlob voiceBlob);

    void stopVoiceBurst(UUID callId);

    void endCall(UUID callId);
}
