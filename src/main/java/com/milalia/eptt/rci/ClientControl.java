/*
 * An interface whose implementations receive the control operations listed here; it holds
 * signatures only and no behaviour.
 */
package com.milalia.eptt.rci;

import java.util.ArrayList;
import java.util.Map;

public interface ClientControl {

    /**
     * The raw ArrayList and Map types, here and in setMultiselectIndexes and getVersions, leave
     * the element types unchecked by the compiler.
     */
    public ArrayList getPersonalities();

    public int startPersonality(String name, boolean page);

    public void stop(boolean background);

    public void quit();

    public void configReset(String name);

    public void setAppInfo(String platform, int version, String username, String password);

    public void setServiceStates(String bluetooth, String wifi, String gps, String data);

    public void emailSupport(byte[] logs, String username, String emailTo, String subject);

    public int startEmergencyCall();

    public void cancelEmergencyCall();

    public void setStorageArea(String storagePath);

    public void setUseAltSocketProvider(boolean flag);

    public void setMultiselectIndexes(ArrayList indexes);

    public Map getVersions();

    public void clearCrash();
}
