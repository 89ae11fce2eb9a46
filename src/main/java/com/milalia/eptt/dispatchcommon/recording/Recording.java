package com.milalia.eptt.dispatchcommon.recording;

import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.dispatchcommon.RealVoice;

/**
 * Using RealVoice interfaces, send incoming and outgoing samples to RTP recorder(s).
 * 
 * The RTP packet timestamp is only for cumulative bytes received or sent, and is
 * not related to the physical clock.
 */
public class Recording implements RealVoice.RecordingListener {
   
   /**
    * Separate recorders let tx and rx be enabled on their own and sent to different hosts and
    * ports.
    */
   private G711RtpRecorder txRecorder = new G711RtpRecorder();
   private G711RtpRecorder rxRecorder = new G711RtpRecorder();
   private RealVoice voice;
   
   /**
    * Timestamps count bytes, not time. They grow before each send, so two 320-byte chunks carry
    * 320 and then 640, never 0.
    */
   private long txTimestamp = 0;
   private long rxTimestamp = 0;

   public Recording(RealVoice voice) {
      Debug.debug0(8, "Recording: create");
      this.voice = voice;
      this.voice.registerRecordingListener(this);
   }
   
   public void configure(boolean txEnable, int txFormat, String txHost, int txPort,
                         boolean rxEnable, int rxFormat, String rxHost, int rxPort) {
      Debug.debug0(8, "Recording: configure");
      this.voice.setRecordingTxParams(txEnable, txFormat);
      this.txRecorder.configure(txEnable, txHost, txPort);
      this.voice.setRecordingRxParams(rxEnable, rxFormat);
      this.rxRecorder.configure(rxEnable, rxHost, rxPort);
   }

   // RealVoice.RecordingListener
   
   @Override
   public void tx(byte[] ba) {
      Debug.debug1(8, "Recording: send tx bytes to recorder ", ba.length);
      this.txTimestamp += ba.length;
      this.txRecorder.sendData(ba, this.txTimestamp);
   }

   @Override
   public void rx(byte[] ba) {
      Debug.debug1(8, "Recording: send rx bytes to recorder ", ba.length);
      this.rxTimestamp += ba.length;
      this.rxRecorder.sendData(ba, this.rxTimestamp);
   }
}
