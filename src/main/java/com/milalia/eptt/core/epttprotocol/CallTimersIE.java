/*
 * Carries signaling resend, supervision and hello timer values plus their maximum resend counts as
 * public ints that callers fill in directly. dump writes each field to the debug log at level 8,
 * in declaration order.
 */
package com.milalia.eptt.core.epttprotocol;

import com.milalia.eptt.core.platform.Debug;

public class CallTimersIE {
    public int resendTimer;
    public int floorResendTimer;
    public int supervisionTimer;
    public int floorTakenPingTimer;
    public int helloResendTimer;
    public int maxResends;
    public int maxHelloResends;
    public int maxFloorResends;

    public void dump() {
        Debug.debug1(8, "resendTimer: ", resendTimer);
        Debug.debug1(8, "floorResendTimer: ", floorResendTimer);
        Debug.debug1(8, "supervisionTimer: ", supervisionTimer);
        Debug.debug1(8, "floorTakenPingTimer: ", floorTakenPingTimer);
        Debug.debug1(8, "helloResendTimer: ", helloResendTimer);
        Debug.debug1(8, "maxResends: ", maxResends);
        Debug.debug1(8, "maxHelloResends: ", maxHelloResends);
        Debug.debug1(8, "maxFloorResends: ", maxFloorResends);
    }
}
