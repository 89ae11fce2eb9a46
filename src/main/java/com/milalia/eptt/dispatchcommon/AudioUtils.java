/*
 * Turns 16 kHz, 16-bit signed big-endian mono PCM into 8 kHz 8-bit u-law or A-law bytes.
 * Resampling runs as two chained javax.sound conversions, rate first and then companding, read
 * into a buffer a quarter of the input length; null comes back if either conversion is unavailable
 * or reading fails.
 */
package com.milalia.eptt.dispatchcommon;

import com.milalia.eptt.core.platform.Debug;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class AudioUtils {
    public static final class RecordFormat {
        public final static int U_LAW  = 0;
        public final static int A_LAW = 1;
    }

    public final static class Resampler {
        public static byte[] resample(int recordFormat, byte[] samples) {
            // Four input bytes make one output byte: 640 bytes (320 frames) give 160.
            byte[] resampled = new byte[samples.length / 4]; // 16 bit to 8 bit (2*) and down sampling (2*)
            AudioFormat.Encoding encoding = AudioFormat.Encoding.ULAW;

            // Unknown codes fall back to u-law.
            if (recordFormat == RecordFormat.A_LAW) encoding = AudioFormat.Encoding.ALAW;

            AudioFormat source16Audio = new AudioFormat(16000F, 16, 1, true, true);
            AudioFormat source8Audio  = new AudioFormat(8000F, 16, 1, true, true);
            AudioFormat targetAudio   = new AudioFormat(encoding, 8000F, 8, 1, 1, 8000F, true);

            // Both stages are checked first, since getAudioInputStream throws
            // IllegalArgumentException on an unsupported conversion.
            if (!AudioSystem.isConversionSupported(source8Audio, source16Audio) ||
                    !AudioSystem.isConversionSupported(targetAudio, source8Audio)) {
                Debug.debug0(1, "AU: audio conversion not supported");
                return null;
            }

            Debug.debug1(8, "AU: converting bytes ", samples.length);

            InputStream bais = new ByteArrayInputStream(samples);
            // Length is in frames; an odd trailing byte is ignored.
            AudioInputStream ais = new AudioInputStream(bais, source16Audio, samples.length / 2); // 2 bytes per frame

            AudioInputStream s16ais = AudioSystem.getAudioInputStream(source8Audio, ais);

            AudioInputStream ais1 = AudioSystem.getAudioInputStream(targetAudio, s16ais);

            try {
                int offset = 0;
                int count;
                // Reads repeat because one read may return fewer bytes; an unfilled tail stays
                // zero.
                while (offset < resampled.length
                        && (count = ais1.read(resampled, offset, resampled.length - offset)) > 0) {
                    offset += count;
                }
            } catch (IOException e) {
                // Partial output is discarded.
                resampled = null;
                e.printStackTrace();
            }

            return resampled;
        }
    }
}
