/*
 * Declares the platform audio engine the core drives per stream id. It records and encodes voice
 * into VoiceBlob objects that it reports to the Observer registered for that stream, and it plays
 * back blobs queued with playVoiceBlob. Blobs come from and go back to the platform through
 * allocateVoiceBlob and freeVoiceBlob, and record and playback control calls return int codes such
 * as ReturnCode values.
 */
package com.milalia.eptt.core.platform;

import com.milalia.eptt.core.common.Packet;

/**
 * Voice platform-side encoder/decoder and playback/record.
 */
public interface Voice {
  /**
   * @see Observer
   */
  void registerObserver(final int streamId, final Observer observer);

  int getVocoderFormat();

  public static final class ReturnCode {
    public static final int SUCCESS = 0;
    public static final int SUCCESS_STILL_PLAYING = 1;
    public static final int FAILURE_GENERAL = 2;
    public static final int FAILURE_NOT_ALLOWED = 3;
    public static final int FAILURE_BUSY = 4;
    public static final int FAILURE_BAB_BLOB = 5;
  }

  /**
   * @see Observer
   */
  public static final class Mode {
    public static final int IDLE   = 0x00;
    public static final int RECORD = 0x01;
    public static final int PLAY   = 0x02;
  }

  public static class VoiceBlob {
    private static int count = 0;
    public byte[] data = null;
    public int length = 0;
    public int padLength = 0;
    /**
     * Each new blob takes the next number from the shared static counter, so across all instances
     * the first blob created is 0, the next 1, and so on.
     */
    public int blobNum = count++;

    /**
     * data is null until it is set, so it must hold at least len bytes before this call. Each byte
     * is read with unpack8 and narrowed to its low 8 bits; padLength is left unchanged.
     */
    public void unpack(final Packet packet, final int len) {
      length = len;
      for(int i = 0; i < len; i++)
        data[i] = (byte)packet.unpack8();
    }
  }

  VoiceBlob allocateVoiceBlob();
  void freeVoiceBlob(final VoiceBlob blob);

  public interface Observer {
    // Error codes
    public static final class Error {
      public static final int ERROR_PLAYER_STOPPED     = 0;
      public static final int ERROR_PLAYER_UNDERFLOW   = 1;
      public static final int ERROR_RECORDER_STOPPED   = 2;
      public static final int ERROR_RECORDER_UNAVAILABLE = 3;
    }

    void voiceBlobBurstComplete();
    void recordedVoiceBlob(final VoiceBlob blob);
    void recordedVoiceData(final short data[]);
    void recordComplete();
    void error(final int reason, final String mesg);
  }

  int getMode(final int streamId);
  boolean getRecorderBusy();

  int startVoiceRecord(final int streamId);
  /** Return <code>ReturnCode.SUCCESS</code> or error. */
  int stopVoiceRecord(final int streamId);

  int startVoicePlayback(final int streamId);
  /** Return <code>ReturnCode.SUCCESS</code> or error. */
  int stopVoicePlayback(final int streamId);

  int playVoiceBlob(final int streamId, final VoiceBlob blob);

  void fillHole(final int streamId);

  int getEmergencyBurstNumFrames();

  void cleanup(final int streamId);

  public VoiceBlob encodePcmData(final short[] audioData);
}
