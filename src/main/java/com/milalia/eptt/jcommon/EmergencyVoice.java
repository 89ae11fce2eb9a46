package com.milalia.eptt.jcommon;

import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.core.platform.Voice;

import java.util.Vector;

// queues recorded voice and delivers it to the observer in bursts
// we end up with a high latency capability since we are
// batching the frames into bursts delivered every 1000 ms
public class EmergencyVoice implements Voice.Observer {

    private static final String TAG = "EV";

    public interface Listener {
        void voiceRecordError(int errorCode);
        void voiceRecordComplete();
        void voiceDeliveryComplete();
    }

    private final static int BURST_PERIOD = 1000;//ms
    private final static int BURST_PERIOD_ADVANCE_TIMEOUT = 50; //ms
    private final Voice voice;
    private final Util util;
    /**
     * Holds recorded blobs not yet delivered. sentBlobQueue holds delivered ones until the
     * recording finishes or delivery stops.
     */
    private final Vector<Voice.VoiceBlob> blobQueue = new Vector<Voice.VoiceBlob>();

    private Listener listener;
    private Voice.Observer observer;

    private boolean running = false;
    private boolean recording = false;
    // the blobs that have already been sent to the outbound queue waiting for the time
    private final Vector<Voice.VoiceBlob> sentBlobQueue = new Vector<Voice.VoiceBlob>();
    private long lastSendTime = 0;
    // bumped on each start so a timer left from an earlier delivery run does nothing
    private int deliveryGeneration = 0;

    public EmergencyVoice(Voice voice, Util util) {
        Debugger.i(TAG, "EmergencyVoice: " + voice);
        this.voice = voice;
        this.util = util;
    }

    public void registerListener(Listener listener) {
        Debugger.i(TAG, "registerListener: " + listener);
        this.listener = listener;
    }

    public void registerObserver(Voice.Observer observer) {
        Debugger.i(TAG, "registerObserver: " + observer);
        this.observer = observer;
    }

    /**
     * Drops all queued blobs without notifying the listener or observer.
     */
    public void quit() {
        Debugger.i(TAG, "quit: " + running);
        synchronized (sentBlobQueue) {
            while (!sentBlobQueue.isEmpty()) {
                sentBlobQueue.removeElementAt(0);
            }
        }
        synchronized (blobQueue) {
            while (!blobQueue.isEmpty()) {
                blobQueue.removeElementAt(0);
            }
        }
        running = false;
    }


    public void startRecord() {
        Debugger.i(TAG, "startRecord: " + recording);
        recording = true;
    }

    public void stopRecord() {
        Debugger.i(TAG, "stopRecord: " + recording);
        recording = false;
    }

    public boolean isRecording() {
        return recording;
    }

    public boolean needsDelivery() {
        if (!blobQueue.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * The first burst goes out immediately; later ones run from the timer. The return value is
     * always 0, even when delivery was already running.
     */
    public int startVoiceDelivery() {
        Debugger.i(TAG, "startVoiceDelivery");

        if (!running) {
            running = true;
            ++deliveryGeneration;
            // put blobs sent in an earlier run back on the head of the queue
            synchronized (blobQueue) {
                blobQueue.addAll(0, sentBlobQueue);
                sentBlobQueue.clear();
            }
            lastSendTime = util.getTimeMs();
            sendNextBurst();
        } else {
            Debugger.e(TAG, "already running");
        }

        return 0;
    }

    public int stopVoiceDelivery() {
        Debugger.i(TAG, "stopVoiceDelivery");
        running = false;
        return 0;
    }


    //////////////////////////////////////////////////////////
    // Voice.Observer impl
    //

    @Override // Voice.Observer
    public void recordedVoiceBlob(Voice.VoiceBlob vb) {
        synchronized (blobQueue) {
            blobQueue.add(vb);
        }
    }

    @Override // Voice.Observer
    public void recordedVoiceData(short[] pcmData) {
        Voice.VoiceBlob vb = voice.encodePcmData(pcmData);
        if (vb != null) {
            vb.frameCount = voice.getFrameCount(vb, false);
            synchronized (blobQueue) {
                blobQueue.add(vb);
            }
        } else {
            Debugger.w(TAG, "Failed to encode PCM data");
        }
    }

    @Override // Voice.Observer
    public void voiceBlobBurstComplete() {
        // not used in this adapter
    }

    @Override // Voice.Observer
    public void recordComplete() {
        if (listener != null) {
            listener.voiceRecordComplete();
        }
    }

    @Override // Voice.Observer
    public void error(int errorCode, String errorMsg) {
        Debugger.e(TAG, "recorder error " + errorCode);

        if (listener != null) {
            listener.voiceRecordError(errorCode);
        }
    }

    private void sendNextBurst() {
        long curTime = util.getTimeMs();
        long sinceLastSend = curTime - lastSendTime;
        long burstCompensation = 0;

        // blobsPerBurst is 1000 divided by (frames * 20), rounded up. For example, 3 frames give
        // 60, and 1000/60 is 16 remainder 40, so 17. A frame count of zero throws
        // ArithmeticException.
        int numBurstBlobs = voice.getEmergencyBurstNumFrames() * 20;
        int blobsPerBurst = BURST_PERIOD / numBurstBlobs + ((BURST_PERIOD % numBurstBlobs > 0) ? 1 : 0);
        // number of blobs needed to fill one burst period

        Debugger.i(TAG, "sendNextBurst: " + blobsPerBurst + " blobs per burst");

        int sent = 0;
        Voice.VoiceBlob voiceBlob;

        // dump blobs up to the blobs/burst max
        while (running && blobQueue.size() > 0 && sent < blobsPerBurst) {
            synchronized (blobQueue) {
                voiceBlob = blobQueue.elementAt(0);
                blobQueue.removeElementAt(0);
            }

            sentBlobQueue.add(voiceBlob);
            // The observer receives a clone, while the original stays in sentBlobQueue so it can
            // be queued again if delivery stops. The observer must be registered before delivery
            // starts.
            Voice.VoiceBlob vbClone = voiceBlob.clone();
            observer.recordedVoiceBlob(vbClone); // dump for monitor
            ++sent;
        }

        if (sent > 0) {
            // tell monitor we just sent a burst
            observer.voiceBlobBurstComplete();
        }

        // Completion requires both an empty queue and recording stopped. No further timer is
        // scheduled on this path.
        if (blobQueue.isEmpty() && !recording) {
            // if we have covered all the blobs and we are done recording, dump the sent blobs and finish up

            Debugger.i(TAG, "done sending blobs. dump them.");

            // dump all blobs we just sent
            while (!sentBlobQueue.isEmpty()) {
                sentBlobQueue.removeElementAt(0);
            }

            // tell the listener that we are done sending since recording is off and queue is empty
            if (listener != null) {
                listener.voiceDeliveryComplete();
            }

            observer.recordComplete(); // tell monitor we just sent last blob and we can close the monitor

        } else if (!running) {
            // Moves the unsent blobs behind the sent ones, then moves everything back. blobQueue
            // ends up holding every blob in its original order, and the next start resends from
            // the beginning.
            synchronized (blobQueue) {
                // if the sender is shutting down run though the blobs and make
                // sure we DON'T release them here. this way the record side can keep recording
                int reQueued = 0;
                while (!blobQueue.isEmpty()) {
                    voiceBlob = blobQueue.elementAt(0);
                    blobQueue.removeElementAt(0);

                    sentBlobQueue.add(voiceBlob);
                    ++reQueued;
                }

                Debugger.i(TAG, "did not finish sending blobs. re-queue " + reQueued + " blobs");

                // put all blobs back on the head of the queue
                while (!sentBlobQueue.isEmpty()) {
                    voiceBlob = sentBlobQueue.elementAt(0);
                    sentBlobQueue.removeElementAt(0);

                    blobQueue.add(voiceBlob);
                }
            }
        } else {
            // still running and still have blobs in the queue

            // if we took longer than the lag time reduce the send time by the difference
            if (sinceLastSend > BURST_PERIOD) {
                burstCompensation = -(sinceLastSend - BURST_PERIOD);
            }

            // lower the send timer with BURST_PERIOD_ADVANCE_TIMEOUT to compensate for jitter
            // or expect excess latency
            long timeoutVal = BURST_PERIOD - BURST_PERIOD_ADVANCE_TIMEOUT + burstCompensation;

            Debugger.i(TAG, "schedule burst timer for " + timeoutVal);
            // start the timer outside of the loop in case we
            // start a new talk session in the time we are sending
            final int generation = deliveryGeneration;
            util.scheduleTimer(new Util.Timer() {
                @Override
                public void expired() {
                    if (generation == deliveryGeneration) {
                        sendNextBurst();
                    }
                }
            }, timeoutVal);
            // Set after scheduling, so the next burst's lateness is measured from this point.
            lastSendTime = util.getTimeMs(); // pushes up the last burst time
        }
    }
}
