/*
 * Plain holder for transmit-side voice quality and floor request counters, all public ints
 * starting at zero.
 */
package com.milalia.eptt.core.common;

public class VoiceQualityTxReport {
    
    public int networkType = 0;
    public int signalStrength = 0;
    public int txVoicePacketCount = 0;
    public int floorRequestDuration = 0;
    public int floorRequestResendCount = 0;
    
    public VoiceQualityTxReport() {
        
    }
}
