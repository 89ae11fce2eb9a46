/*
 * Holds eight public integer timer and resend-limit settings and can write each of them to the
 * debug log.
 */
package com.milalia.eptt.core.protocol;

import com.milalia.eptt.core.platform.Debug;

public class TimerConfig {
    public int floorResendTimer;
    public int floorTakenPingTimer;
    public int helloResendTimer;
    public int maxResends;
    public int maxHelloResends;
    public int maxFloorResends;
    public int resendTimer;
    public int supervisionTimer;

    /**
     * Writes every field once, each with its label and with 8 as Debug.debug1's first argument, in
     * an order that differs from the declaration order; no field is changed.
     */
    public final void logTimers() {
        Debug.debug1(8,"resendTimer: ", this.resendTimer);
        Debug.debug1(8,"floorResendTimer: ", this.floorResendTimer);
        Debug.debug1(8,"supervisionTimer: ", this.supervisionTimer);
        Debug.debug1(8,"floorTakenPingTimer: ", this.floorTakenPingTimer);
        Debug.debug1(8,"helloResendTimer: ", this.helloResendTimer);
        Debug.debug1(8,"maxResends: ", this.maxResends);
        Debug.debug1(8,"maxHelloResends: ", this.maxHelloResends);
        Debug.debug1(8,"maxFloorResends: ", this.maxFloorResends);
    }
}
