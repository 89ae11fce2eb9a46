/*
 * Java side of an Opus codec bridge, where encoding, decoding and setup run in native code. A
 * quality index from 0 to 11 selects a row in two parallel tables, NUM_FRAMES and FRAME_SIZE,
 * which size PCM buffers and check and classify encoded blobs. An encoded blob begins with a
 * frame-count byte, then one size byte per frame, then the frame data. setQuality stores the index
 * and pushes it to the native side.
 */
package com.milalia.eptt.opus;

import com.milalia.eptt.codec.AudioCodec;

public class Opus implements AudioCodec {
    /**
     * MAX_QUALITY is both the highest valid index and the default; row 11 uses 160 PCM samples per
     * frame instead of 320.
     */
    private static final int MAX_QUALITY = 11;
    /**
     * Parallel tables indexed by quality, giving frames per blob and bytes per encoded frame.
     */
    private static final int[] NUM_FRAMES = {8, 8, 8, 7, 6, 5, 4, 4, 3, 2, 2, 8};
    private static final int[] FRAME_SIZE = {5, 10, 20, 25, 30, 30, 40, 50, 60, 70, 80, 14};
    private byte[] context;
    private int quality = MAX_QUALITY;

    public Opus() {
    }

    @Override
    public void setQuality(int quality) {
        // There is no range check, so a value outside 0..11 makes getPcmLen and getNumFrames throw
        // ArrayIndexOutOfBoundsException.
        this.quality = quality;
        this.setQualityInternal(quality);
    }

    public int getQuality() {
        return this.quality;
    }

    @Override
    public int getPcmLen() {
        int pcmLen = NUM_FRAMES[this.quality];
        // Example: at quality 2 this gives 8 × 320 = 2560 samples, and at quality 11 it gives 8 ×
        // 160 = 1280.
        pcmLen *= this.quality == MAX_QUALITY ? 160 : 320;
        return pcmLen;
    }

    @Override
    public int getNumFrames() {
        return NUM_FRAMES[this.quality];
    }

    @Override
    public int getNumFramesForQuality(int quality) {
        return NUM_FRAMES[quality];
    }

    @Override
    public int fillHole(byte[] buf, int numFrames) {
        // buf must hold 2*numFrames+1 bytes. For numFrames 4 it becomes [4,1,1,1,1,0,0,0,0] and
        // the method returns 9.
        buf[0] = (byte)numFrames;

        // One-byte placeholder frame sizes followed by zeroed frame data
        int idx;
        for(idx = 0; idx < numFrames; ++idx) {
            buf[idx + 1] = 1;
            buf[numFrames + 1 + idx] = 0;
        }

        // The length is one count byte, plus one size byte per frame, plus one data byte per
        // frame. This matches what isBlobValid accepts for size-1 frames.
        idx = numFrames << 1;
        idx += 1;
        return idx;
    }

    @Override
    public boolean isBlobValid(byte[] codecBlob, int codecLen) {
        boolean retval = false;
        // The minimum size is checked against the array length, not codecLen.
        if (codecBlob.length < 3) {
            retval = false;
        } else {
            byte numFrames = codecBlob[0];

            int i;
            for(i = 0; i <= MAX_QUALITY; ++i) {
                if (numFrames == NUM_FRAMES[i]) {
                    retval = true;
                    break;
                }
            }

            // The count must equal a table value, and the array needs numFrames+1 bytes to hold
            // the size bytes.
            if (!retval || codecBlob.length <= numFrames) {
                return false;
            }

            retval = false;
            int total = 0;

            for(i = 0; i < numFrames; ++i) {
                byte frameSize = codecBlob[i + 1];
                retval = false;
                // A size of 1 is the placeholder written by fillHole.
                if (frameSize == 1) {
                    retval = true;
                } else {
                    for(int q = 0; q <= MAX_QUALITY; ++q) {
                        if (frameSize == FRAME_SIZE[q]) {
                            retval = true;
                            break;
                        }
                    }
                }

                if (!retval) {
                    return false;
                }

                total += frameSize;
            }

            // codecLen must match exactly. For example, 2 frames of 80 bytes need codecLen 163.
            if (codecLen != total + numFrames + 1) {
                retval = false;
            }
        }

        return retval;
    }

    @Override
    public int getFrameCount(byte[] codecBlob, int codecLen) {
        // The count byte is returned without validation.
        return codecBlob.length <= 0 ? 0 : codecBlob[0];
    }

    @Override
    public int getQualityForBlob(byte[] codecBlob, int codecLen) {
        if (codecBlob.length < 2) {
            return 0;
        } else {
            // Returns the first quality whose frame count and first frame size both match. For
            // example, 4 frames with a first size of 40 give 6, and 4 frames with 50 give 7. A
            // short or unknown blob gives 0.
            byte numFrames = codecBlob[0];
            byte frameSize = codecBlob[1];

            for(int q = 0; q <= MAX_QUALITY; ++q) {
                if (numFrames == NUM_FRAMES[q] && frameSize == FRAME_SIZE[q]) {
                    return q;
                }
            }

            return 0;
        }
    }

    /**
     * Synchronized natives lock this instance, so setup, encode and decode calls on one object run
     * one at a time.
     */
    @Override
    public native synchronized void init();

    private native synchronized void setQualityInternal(int quality);

    public native void setDebugFilter(int level);

    @Override
    public native synchronized void initEncoder();

    @Override
    public native synchronized void cleanupEncoder();

    @Override
    public native synchronized void initDecoder();

    @Override
    public native synchronized void cleanupDecoder();

    @Override
    public native synchronized byte[] encode(int quality, short[] pcm);

    @Override
    public native synchronized short[] decode(byte[] codecBlob);

    public native synchronized void setDecoderGain(int centibels);
}
