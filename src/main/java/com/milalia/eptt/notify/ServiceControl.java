/*
 * Declares service lifecycle operations: listing and starting personalities by name or by default,
 * each optionally in emergency mode, stopping or quitting, resetting configuration, setting
 * service-state actions, emailing logs, and controlling an emergency call.
 */
package com.milalia.eptt.notify;

import java.util.ArrayList;

public interface ServiceControl {

    ArrayList getPersonalities();

    int startPersonality(String name, boolean emergencyMode);

    int startDefaultPersonality(boolean emergencyMode);

    void stop(boolean clientUnregister);

    void quit();

    void configReset(String executeActionAfterReset);

    void setServiceStates(String onTrue, String onFalse, String onAuth, String onUnauth);

    void emailSupport(byte[] logs);

    boolean startEmergencyCall();

    void cancelEmergencyCall();

    boolean isEmergencyCallActive();

    boolean isEmergencyCallDeliveryComplete();
}
