/*
 * Declares the codec contract: 16 kHz PCM in 20 ms frames, separate encoder and decoder setup and
 * teardown, and the sizing, gap-filling and validation of encoded blobs.
 */
package com.milalia.eptt.vocoder;

public interface Vocoder {

	// Sampling
	public static final int SAMPLE_RATE = 16000;
	public static final int INPUT_SAMPLE_RATE = 16000;
	// 20ms frame length
	public static final int PCM_IN_FRAME_LEN = SAMPLE_RATE * 20 / 1000;
	/**
	 * 16000 × 20 / 1000 gives 320 samples per frame.
	 */
	public static final int PCM_FRAME_LEN = SAMPLE_RATE * 20 / 1000;
	public static final int QUALITY_VBR = -1;
	public static final int MAX_FRAME_SIZE = 255;

	void init();

    void setQuality(int quality);

    void initEncoder();
    void cleanupEncoder();
    byte[] encode(int encodeQuality, short[] pcm);

    void initDecoder();
    void cleanupDecoder();
    void setDecoderGain(int dB);
    short[] decode(byte[] encodedFrame);

	int getPcmLen();
	int getPcmInLen();
    int getNumFrames();
    int getNumFramesForQuality(int quality);

    int fillHole(byte[] data, int lastNumFrames);
    boolean isBlobValid(byte[] data);
}
