package com.milalia.eptt.opus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
}
