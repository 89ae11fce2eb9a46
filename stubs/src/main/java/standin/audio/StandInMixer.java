/*
 * Stand-in for a host sound device (not part of the product): one mixer that serves either
 * playback lines (SourceDataLine) or capture lines (TargetDataLine) of 16-bit signed PCM, mono or
 * stereo, either byte order, any sample rate.
 */
package standin.audio;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

final class StandInMixer implements Mixer {

    private static final class Info extends Mixer.Info {
        Info(String name, boolean capture) {
            super(name, "stand-in", capture ? "file or tone capture" : "file playback", "1.0");
        }
    }

    private final Mixer.Info info;
    private final boolean capture;
    private final DataLine.Info lineInfo;
    private boolean open = false;

    StandInMixer(String name, boolean capture) {
        this.info = new Info(name, capture);
        this.capture = capture;
        AudioFormat[] formats = new AudioFormat[4];
        int i = 0;
        for (int channels = 1; channels <= 2; channels++) {
            for (boolean bigEndian : new boolean[] {true, false}) {
                formats[i++] = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16,
                        channels, channels * 2, AudioSystem.NOT_SPECIFIED, bigEndian);
            }
        }
        this.lineInfo = new DataLine.Info(capture ? TargetDataLine.class : SourceDataLine.class, formats,
                AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);
    }

    public Mixer.Info getMixerInfo() {
        return info;
    }

    public Line.Info[] getSourceLineInfo() {
        return capture ? new Line.Info[0] : new Line.Info[] {lineInfo};
    }

    public Line.Info[] getTargetLineInfo() {
        return capture ? new Line.Info[] {lineInfo} : new Line.Info[0];
    }

    public Line.Info[] getSourceLineInfo(Line.Info info) {
        return !capture && isLineSupported(info) ? new Line.Info[] {lineInfo} : new Line.Info[0];
    }

    public Line.Info[] getTargetLineInfo(Line.Info info) {
        return capture && isLineSupported(info) ? new Line.Info[] {lineInfo} : new Line.Info[0];
    }

    public boolean isLineSupported(Line.Info info) {
        return info != null && info.matches(lineInfo);
    }

    public Line getLine(Line.Info info) {
        if (!isLineSupported(info)) {
            throw new IllegalArgumentException("not supported by " + this.info.getName() + ": " + info);
        }
        AudioFormat[] asked = (info instanceof DataLine.Info) ? ((DataLine.Info) info).getFormats() : new AudioFormat[0];
        AudioFormat format = (asked.length > 0 && asked[0].getSampleRate() > 0 && asked[0].getChannels() > 0)
                ? asked[0] : new AudioFormat(16000, 16, capture ? 1 : 2, true, true);
        return capture ? new StandInLine.Capture(lineInfo, format) : new StandInLine.Playback(lineInfo, format);
    }

    public int getMaxLines(Line.Info info) {
        return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
    }

    public Line[] getSourceLines() {
        return new Line[0];
    }

    public Line[] getTargetLines() {
        return new Line[0];
    }

    public void synchronize(Line[] lines, boolean maintainSync) {
        throw new IllegalArgumentException("synchronization not supported");
    }

    public void unsynchronize(Line[] lines) {
        throw new IllegalArgumentException("synchronization not supported");
    }

    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
        return false;
    }

    public Line.Info getLineInfo() {
        return new Line.Info(Mixer.class);
    }

    public void open() {
        open = true;
    }

    public void close() {
        open = false;
    }

    public boolean isOpen() {
        return open;
    }

    public Control[] getControls() {
        return new Control[0];
    }

    public boolean isControlSupported(Control.Type control) {
        return false;
    }

    public Control getControl(Control.Type control) {
        throw new IllegalArgumentException("no control " + control);
    }

    public void addLineListener(LineListener listener) {
    }

    public void removeLineListener(LineListener listener) {
    }
}
