/*
 * Wraps a native codec behind the Vocoder interface and checks the packed blob layout it
 * exchanges: one count byte, one size byte per frame, then the frame payloads. A quality index
 * from 0 to MAX_QUALITY picks the frame count and the expected frame size from two parallel
 * tables. setQuality keeps the Java copy of that index and the native setting in step.
 */
package com.milalia.eptt.opus;

import com.milalia.eptt.vocoder.Vocoder;

public class Opus implements Vocoder {

    public static final int MAX_QUALITY = 10;

	private byte[] context;
    private int quality = 10; //max

    // number of 20ms frames per quality
    public static final int[] NUM_FRAMES = {
        8, 8, 8, 7, 6, 5, 4, 4, 3, 2, 2
    };
    // corresponds with above
    public static final int[] FRAME_SIZE = {
        5, 10, 20, 25, 30, 35, 40, 50, 60, 70, 80
    };

    @Override
	public void setQuality(int qualityIn) {
		 // The Java copy lets the length getters index NUM_FRAMES without a native call, so it
		 // must stay within 0..MAX_QUALITY.
		 quality = qualityIn;
		 setQualityInternal(qualityIn);
	}


    public int getQuality() {
		return quality;
	}

	@Override
	public int getPcmLen() {
		// Quality 10 gives 2 frames × 320 samples = 640 samples, and quality 0 gives 8 × 320 =
		// 2560.
		return NUM_FRAMES[quality] * PCM_FRAME_LEN;
	}

	@Override
	public int getPcmInLen() {
		return NUM_FRAMES[quality] * PCM_IN_FRAME_LEN;
	}

	@Override
	public int getNumFrames() {
		 return NUM_FRAMES[quality];
	}

	@Override
	public int getNumFramesForQuality(int qualityIn) {
		 return NUM_FRAMES[qualityIn];
	}

	@Override
	public int fillHole(byte[] data, int lastNumFrames) {
		 int len;

		 // Builds a blob of dummy frames that isBlobValid accepts; for example, 3 gives
		 // [3,1,1,1,0,0,0] with length 7, so data needs 2n+1 bytes.
		 data[0] = (byte)lastNumFrames;
		 for (int i = 0; i < lastNumFrames; i++) {
		     // one-byte dummy frame
		     data[i + 1] = 1;
			 data[lastNumFrames + 1 + i] = 0x0;
		 }
		 len = lastNumFrames * 2 + 1;

	     return len;
	}

	@Override
	public boolean isBlobValid(byte[] data) {
		int i;
		int frame;
		boolean found;
		int frameSize;
		int frameLen;
		int numFrames;

		// A blob shorter than three bytes is rejected before the header is read.
		if (data.length < 3) {
			return false;
		}

		/* Check rate frames */
		numFrames = (int)data[0];
		found = false;

		// The count must equal some NUM_FRAMES entry, so only 2 through 8 pass.
		for (i = 0; i <= MAX_QUALITY && !found; i++) {
			if (numFrames == NUM_FRAMES[i]) {
				found = true;
			}
		}

		if (!found) {
			return false;
		}

		/* Frame size table must fit in the data */
		if (data.length < numFrames + 1) {
			return false;
		}

		/* Check rate sizes */
		frameLen = 0;
		for (frame = 0; frame < numFrames; frame++) {
			// Bytes are signed, so a size above 127 reads as negative and matches no table entry.
			frameSize = (int)data[frame + 1];

			found = false;

            // Size 1 marks the placeholder frames written by fillHole and is not in FRAME_SIZE.
            if (frameSize == 1) {
                // dummy frame found
                found = true;
            } else {
                for (i = 0; i <= MAX_QUALITY && !found; i++) {
                    if (frameSize == FRAME_SIZE[i]) {
                        found = true;
                    }
                }
            }

			if (!found) {
				return false;
			}
			frameLen += frameSize;
		}

		/* Compute actual data length */
		frameLen += numFrames + 1;

		/* Check actual data length */
		if (data.length < frameLen) {
			return false;
		}

		return true;
	}

	//////////// Native //////////////

    @Override
    public synchronized native void init();

    /**
     * Every native method synchronizes on this instance, so encoding, decoding and quality changes
     * run one at a time.
     */
    private synchronized native void setQualityInternal(int quality);

    @Override
    public synchronized native void initEncoder();
    @Override
    public synchronized native void cleanupEncoder();
    @Override
    public synchronized native byte[] encode(int quality, short[] pcm);

    @Override
    public synchronized native void initDecoder();
    @Override
    public synchronized native void cleanupDecoder();
    @Override
    public synchronized native short[] decode(byte[] encodedFrame);

    @Override
    public synchronized native void setDecoderGain(int gain);
}
