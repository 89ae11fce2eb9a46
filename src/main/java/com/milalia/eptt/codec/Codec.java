/*
 * Declares a speech codec: encode turns frames of pcm8k samples into a byte blob and decode turns
 * a blob back into samples. The encoder and decoder each have their own init and cleanup. Further
 * helpers set the quality, validate a blob and inspect its frame count and quality.
 */
package com.milalia.eptt.codec;

public interface Codec {
    void init();

    void setQuality(int quality);

    void initEncoder();

    void cleanupEncoder();

    byte[] encode(int frameCount, short[] pcm8k);

    void initDecoder();

    void cleanupDecoder();

    short[] decode(byte[] blob);

    int getPcmLen();

    int getNumFrames();

    int getNumFramesForQuality(int q);

    int fillHole(byte[] blob, int offset);
    boolean isBlobValid(byte[] blob, int size);
    int getFrameCount(byte[] blob, int size);
    int getQualityForBlob(byte[] blob, int size);
}
