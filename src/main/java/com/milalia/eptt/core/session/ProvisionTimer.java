/*
 * Handles a provisioning timeout: on expiry it clears the core's reference to this timer, logs the
 * network type, reports error 9 to the observer and resets the core.
 */
package com.milalia.eptt.core.session;

import com.milalia.eptt.core.common.NetworkType;
import com.milalia.eptt.core.common.SignalStrengthReport;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Util;

final class ProvisionTimer extends Util.Timer {

    private CoreMain core;

    ProvisionTimer(CoreMain core) {
        this.core = core;
    }

    @Override
    public void expired() {
        core.provisionTimer = null;
        int net = core.network.getNetworkType();
        Debug.event("PROVISION_TIMEOUT NETWORK=%s", NetworkType.getName(net));
        // Signal strength is logged only when sensitive output is enabled and a report exists,
        // with the current location added when a location source is present.
        if (Debug.hasSensitive()) {
            SignalStrengthReport ssr = core.network.getSignalStrength();
            if (ssr != null) {
                if (core.location != null) {
                    ssr = new SignalStrengthReport(ssr, core.location.getCurrentLocation(false));
                }
                ssr.outputEvent();
            }
        }
        core.observer.error(9, "provision timeout");
        core.reset();
    }
}
