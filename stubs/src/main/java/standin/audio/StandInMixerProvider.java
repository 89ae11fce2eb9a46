/*
 * Stand-in for the host's sound devices (not part of the product): a javax.sound.sampled mixer
 * provider that offers the two device names the client asks for, "Primary Sound Driver"
 * (playback) and "Primary Sound Capture Driver" (capture), on a machine without a sound card.
 * Capture reads a file or a tone, playback writes files (see StandInLine).
 */
package standin.audio;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/** Registered in META-INF/services/javax.sound.sampled.spi.MixerProvider. */
public final class StandInMixerProvider extends MixerProvider {

    static final String PLAYBACK_NAME = "Primary Sound Driver";
    static final String CAPTURE_NAME = "Primary Sound Capture Driver";

    private static final StandInMixer PLAYBACK = new StandInMixer(PLAYBACK_NAME, false);
    private static final StandInMixer CAPTURE = new StandInMixer(CAPTURE_NAME, true);

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {PLAYBACK.getMixerInfo(), CAPTURE.getMixerInfo()};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info == null || PLAYBACK.getMixerInfo().equals(info)) {
            return PLAYBACK;
        }
        if (CAPTURE.getMixerInfo().equals(info)) {
            return CAPTURE;
        }
        throw new IllegalArgumentException("no such mixer: " + info);
    }
}
