package com.milalia.eptt.desktop.app;

/**
 * 31 is binary 11111, so the five lowest category bits are enabled.
 */
public class DebugLogFilter {
  /**
   * Bitmask of the debug categories to log.
   */
  public static final int LOG_FILTER = 31;
}
