package com.milalia.eptt.core.common;

/**
 * Data Object holding information related to the Platform.
 *
 */
public final class PlatformInfo {
    public String os;
    public String osVer;
    public String brand;
    public String model;
    public String make;
    public int softwareVersion;
    /**
     * Platform ID released with the software.
     */
    public int platformId;
    /**
     * Whether location processing should be OS driven.
     */
    public boolean locationOsDriven = false;
    public String clientId = null;
    /**
     * Stores the device's maximum active call array size.
     */
    public int maxCalls = 4;

    public boolean forceSingleChanelIsolation = false;
    /**
     * Holds one of the ForceMode values; an int outside them matches no mode.
     */
    public int forceGroupOrChannelMode = ForceMode.NONE;
    public boolean allowAdhocInSingleChannelIsolation = true;
    public boolean allowMessaging = true;
    public boolean allowZones = true;

    /**
     * Plain int constants rather than an enum, so nothing stops forceGroupOrChannelMode holding
     * another number.
     */
    public static final class ForceMode {
        public static final int NONE = 0;
        public static final int GROUP = 1;
        public static final int CHANNEL = 2;
    }
}
