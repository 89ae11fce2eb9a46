/*
 * Stand-in for a host sound device's lines (not part of the product). Both kinds run on a clock
 * that advances in real time while the line is started, so reads and writes are paced like a
 * sound card's.
 * - Playback (SourceDataLine): everything written goes to an AU file (16-bit big-endian PCM, the
 *   line's rate and channels) named playback-<pid>-<n>.au in the directory of the system property
 *   standin.audio.out (default <java.io.tmpdir>/standin-audio), one file per opened line. The
 *   MASTER_GAIN and BALANCE controls scale the samples written.
 * - Capture (TargetDataLine): reads the sound file named by the system property standin.audio.in
 *   (WAV/AU/AIFF that the JDK can convert to the line's format, e.g. 16 kHz 16-bit mono), looping
 *   at its end, or, when the property is "tone:<Hz>" or unset, a sine tone (default 1000 Hz).
 */
package standin.audio;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

abstract class StandInLine implements DataLine {

    private final DataLine.Info info;
    protected AudioFormat format;
    protected int bufferSize;
    protected volatile boolean open = false;
    protected volatile boolean running = false;
    private long runNanos = 0;
    private long startedAt = 0;
    private long framesTicked = 0;
    protected Control[] controls = new Control[0];

    StandInLine(DataLine.Info info, AudioFormat format) {
        this.info = info;
        this.format = format;
    }

    /** Bytes the line clock moved on since the last call (whole frames). */
    protected final synchronized long advance() {
        long nanos = runNanos + (running ? System.nanoTime() - startedAt : 0);
        long frames = (long) (nanos / 1e9 * format.getFrameRate());
        long bytes = (frames - framesTicked) * format.getFrameSize();
        framesTicked = frames;
        return bytes;
    }

    protected static void pause() {
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
        if (format.getSampleSizeInBits() != 16 || format.getEncoding() != AudioFormat.Encoding.PCM_SIGNED) {
            throw new LineUnavailableException("only 16-bit signed PCM: " + format);
        }
        this.format = format;
        int frameSize = format.getFrameSize();
        this.bufferSize = (bufferSize > 0) ? bufferSize - bufferSize % frameSize
                : (int) (format.getFrameRate() / 2) * frameSize;
        openDevice();
        open = true;
    }

    public void open(AudioFormat format) throws LineUnavailableException {
        open(format, AudioSystem.NOT_SPECIFIED);
    }

    public void open() throws LineUnavailableException {
        open(format);
    }

    protected abstract void openDevice() throws LineUnavailableException;

    protected abstract void closeDevice();

    public synchronized void start() {
        if (!running) {
            startedAt = System.nanoTime();
            running = true;
        }
    }

    public synchronized void stop() {
        if (running) {
            advance();
            runNanos += System.nanoTime() - startedAt;
            running = false;
        }
    }

    public void close() {
        stop();
        if (open) {
            open = false;
            closeDevice();
        }
    }

    public boolean isOpen() {
        return open;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isActive() {
        return running;
    }

    public AudioFormat getFormat() {
        return format;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public float getLevel() {
        return AudioSystem.NOT_SPECIFIED;
    }

    public int getFramePosition() {
        return (int) getLongFramePosition();
    }

    public long getMicrosecondPosition() {
        return (long) (getLongFramePosition() * 1e6 / format.getFrameRate());
    }

    public Line.Info getLineInfo() {
        return info;
    }

    public Control[] getControls() {
        return controls.clone();
    }

    public boolean isControlSupported(Control.Type type) {
        for (Control c : controls) {
            if (c.getType() == type) {
                return true;
            }
        }
        return false;
    }

    public Control getControl(Control.Type type) {
        for (Control c : controls) {
            if (c.getType() == type) {
                return c;
            }
        }
        throw new IllegalArgumentException("no control " + type);
    }

    public void addLineListener(LineListener listener) {
    }

    public void removeLineListener(LineListener listener) {
    }

    /** Playback into an AU file. */
    static final class Playback extends StandInLine implements SourceDataLine {
        private static final AtomicInteger COUNT = new AtomicInteger();
        private final FloatControl gain = new FloatControl(FloatControl.Type.MASTER_GAIN, -80f, 6.0206f, 0.01f, -1, 0f, "dB") {};
        private final FloatControl balance = new FloatControl(FloatControl.Type.BALANCE, -1f, 1f, 0.01f, -1, 0f, "") {};
        private OutputStream out;
        private long written = 0;
        private long played = 0;

        Playback(DataLine.Info info, AudioFormat format) {
            super(info, format);
            controls = new Control[] {gain, balance};
        }

        protected void openDevice() throws LineUnavailableException {
            File dir = new File(System.getProperty("standin.audio.out",
                    new File(System.getProperty("java.io.tmpdir"), "standin-audio").getPath()));
            File file = new File(dir, "playback-" + ProcessHandle.current().pid() + "-" + COUNT.incrementAndGet() + ".au");
            try {
                dir.mkdirs();
                DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
                dos.writeInt(0x2e736e64); // ".snd"
                dos.writeInt(24);         // header size
                dos.writeInt(-1);         // data size unknown
                dos.writeInt(3);          // 16-bit linear PCM
                dos.writeInt((int) format.getSampleRate());
                dos.writeInt(format.getChannels());
                out = dos;
            } catch (IOException e) {
                throw new LineUnavailableException("cannot write " + file + ": " + e);
            }
            written = 0;
            played = 0;
        }

        protected void closeDevice() {
            try {
                out.close();
            } catch (IOException e) {
                // nothing more to write
            }
        }

        private synchronized long queued() {
            played = Math.min(written, played + advance());
            return written - played;
        }

        public int available() {
            return open ? (int) (bufferSize - queued()) : 0;
        }

        public long getLongFramePosition() {
            queued();
            return played / format.getFrameSize();
        }

        public int write(byte[] b, int off, int len) {
            int frameSize = format.getFrameSize();
            len -= len % frameSize;
            int done = 0;
            while (done < len && open) {
                int n = Math.min(len - done, available());
                n -= n % frameSize;
                if (n == 0) {
                    if (!running) {
                        break;
                    }
                    pause();
                    continue;
                }
                store(b, off + done, n);
                done += n;
            }
            return done;
        }

        private void store(byte[] b, int off, int n) {
            double scale = Math.pow(10, gain.getValue() / 20);
            float pan = balance.getValue();
            int channels = format.getChannels();
            boolean bigEndian = format.isBigEndian();
            byte[] au = new byte[n];
            for (int i = 0; i < n; i += 2) {
                int hi = bigEndian ? b[off + i] : b[off + i + 1];
                int lo = (bigEndian ? b[off + i + 1] : b[off + i]) & 0xff;
                double s = ((hi << 8) | lo) * scale;
                if (channels == 2) {
                    s *= ((i / 2) % 2 == 0) ? Math.min(1, 1 - pan) : Math.min(1, 1 + pan);
                }
                int v = (int) Math.max(-32768, Math.min(32767, Math.round(s)));
                au[i] = (byte) (v >> 8);
                au[i + 1] = (byte) v;
            }
            try {
                out.write(au);
                out.flush();
            } catch (IOException e) {
                // the samples are lost; the line keeps its pace
            }
            synchronized (this) {
                written += n;
            }
        }

        public void drain() {
            while (open && running && queued() > 0) {
                pause();
            }
        }

        public synchronized void flush() {
            played = written;
        }
    }

    /** Capture from a sound file or a tone. */
    static final class Capture extends StandInLine implements TargetDataLine {
        private AudioInputStream source;
        private long toneFrame = 0;
        private double toneHz = 0;
        private long captured = 0;
        private long delivered = 0;

        Capture(DataLine.Info info, AudioFormat format) {
            super(info, format);
        }

        protected void openDevice() throws LineUnavailableException {
            String in = System.getProperty("standin.audio.in", "tone:1000");
            toneHz = 0;
            if (in.startsWith("tone:")) {
                toneHz = Double.parseDouble(in.substring(5));
            } else {
                source = openFile(in);
            }
            captured = 0;
            delivered = 0;
        }

        private AudioInputStream openFile(String path) throws LineUnavailableException {
            try {
                AudioInputStream file = AudioSystem.getAudioInputStream(new File(path));
                return AudioSystem.getAudioInputStream(format, file);
            } catch (Exception e) {
                throw new LineUnavailableException("cannot read " + path + " as " + format + ": " + e);
            }
        }

        protected void closeDevice() {
            try {
                if (source != null) {
                    source.close();
                }
            } catch (IOException e) {
                // nothing more to read
            }
            source = null;
        }

        public synchronized int available() {
            if (!open) {
                return 0;
            }
            captured += advance();
            long backlog = captured - delivered;
            if (backlog > bufferSize) {
                // An overrun: the oldest samples are lost, as on a sound card.
                fill(new byte[(int) (backlog - bufferSize)], 0, (int) (backlog - bufferSize));
                delivered = captured - bufferSize;
            }
            return (int) (captured - delivered);
        }

        public long getLongFramePosition() {
            available();
            return delivered / format.getFrameSize();
        }

        public int read(byte[] b, int off, int len) {
            int frameSize = format.getFrameSize();
            len -= len % frameSize;
            int done = 0;
            while (done < len && open) {
                int n;
                synchronized (this) {
                    n = Math.min(len - done, available());
                    fill(b, off + done, n);
                    delivered += n;
                }
                done += n;
                if (done < len) {
                    if (!running) {
                        break;
                    }
                    pause();
                }
            }
            return done;
        }

        private void fill(byte[] b, int off, int n) {
            int channels = format.getChannels();
            boolean bigEndian = format.isBigEndian();
            if (source == null) {
                double rate = format.getSampleRate();
                for (int i = 0; i < n; i += 2 * channels, toneFrame++) {
                    int v = (int) Math.round(8000 * Math.sin(2 * Math.PI * toneHz * toneFrame / rate));
                    for (int c = 0; c < channels; c++) {
                        b[off + i + 2 * c] = (byte) (bigEndian ? v >> 8 : v);
                        b[off + i + 2 * c + 1] = (byte) (bigEndian ? v : v >> 8);
                    }
                }
                return;
            }
            int done = 0;
            boolean rewound = false;
            try {
                while (done < n) {
                    int r = source.read(b, off + done, n - done);
                    if (r > 0) {
                        done += r;
                        rewound = false;
                    } else if (rewound) {
                        break; // an empty file
                    } else {
                        source.close();
                        source = openFile(System.getProperty("standin.audio.in"));
                        rewound = true;
                    }
                }
            } catch (Exception e) {
                // an unreadable file gives silence from here on
            }
            for (int i = off + done; i < off + n; i++) {
                b[i] = 0;
            }
        }

        public void drain() {
        }

        public synchronized void flush() {
            delivered = captured;
        }
    }
}
