package com.milalia.eptt.core.common;

/**
 * Settings of the automated call tester. Timeouts are in milliseconds.
 */
public class AutoCallTesterConfig {
    public int burstsPerCall;
    public int interBurstDelay;
    public int interCallTimeout;
    public int recordTimeout;
    public int startupDelay;
}
