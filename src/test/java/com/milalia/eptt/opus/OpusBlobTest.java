package com.milalia.eptt.opus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.milalia.eptt.dispatchcommon.RealUtil;

import org.junit.jupiter.api.Test;

/** The blob check that every received voice packet passes before it is decoded. */
class OpusBlobTest {
    private final Opus opus = new Opus();

    @Test
    void fillHoleMakesABlobTheCheckAccepts() {
        byte[] blob = new byte[17];
        assertEquals(17, opus.fillHole(blob, 8));
        assertTrue(opus.isBlobValid(blob, 17));
        assertFalse(opus.isBlobValid(blob, 18), "length must be count byte + size bytes + frames");
    }

    @Test
    void blobWithUnknownFrameCountOrSizeIsRejected() {
        byte[] blob = new byte[1 + 8 + 8 * 20];
        blob[0] = 8;
        for (int i = 1; i <= 8; i++) {
            blob[i] = 20;
        }
        assertTrue(opus.isBlobValid(blob, blob.length));
        assertEquals(2, opus.getQualityForBlob(blob, blob.length));
        blob[3] = 21;
        assertFalse(opus.isBlobValid(blob, blob.length), "21 is no frame size of any quality");
        blob[0] = 9;
        assertFalse(opus.isBlobValid(blob, blob.length), "9 is no frame count of any quality");
    }

    /** A 440 Hz tone through the native codec, found where RealUtil.loadLibrary looks for it. */
    @Test
    void encodeThenDecodeThroughTheLibrary() {
        assumeTrue(Opus.class.getResource("/Linux/" + System.getProperty("os.arch") + "/libopus.so") != null,
                "the build puts the native stand-in on the class path");
        assertTrue(RealUtil.loadLibrary("libopus"));
        Opus codec = new Opus();
        codec.init();
        codec.setQuality(10);
        codec.initEncoder();
        codec.initDecoder();
        short[] pcm = new short[codec.getPcmLen()];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000));
        }
        byte[] blob = null;
        short[] out = null;
        for (int burst = 0; burst < 3; burst++) { // the decoder settles after the first frames
            blob = codec.encode(codec.getNumFrames(), pcm);
            out = codec.decode(blob);
        }
        assertEquals(1 + 2 + 2 * 80, blob.length, "quality 10: two frames of 80 bytes");
        assertTrue(codec.isBlobValid(blob, blob.length));
        assertEquals(10, codec.getQualityForBlob(blob, blob.length));
        assertEquals(pcm.length, out.length);
        double in = 0, back = 0;
        for (int i = 0; i < pcm.length; i++) {
            in += pcm[i] * (double) pcm[i];
            short sample = Short.reverseBytes(out[i]);   // as the player writes it to its big-endian line
            back += sample * (double) sample;
        }
        assertEquals(1.0, Math.sqrt(back / in), 0.2, "the tone comes back at about its level");

        byte[] hole = new byte[5];
        codec.fillHole(hole, 2);
        assertEquals(pcm.length, codec.decode(hole).length, "a lost blob still gives 40 ms");
    }
}
