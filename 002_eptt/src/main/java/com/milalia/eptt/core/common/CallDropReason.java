/*
 * Maps call drop reasons between the int codes 0 to 5 and their upper-case names. getName and
 * getValue invert each other for codes 1 to 5, and any other int or string falls back to UNKNOWN,
 * which is 0.
 */
package com.milalia.eptt.core.common;

public final class CallDropReason
{
  public static final int UNKNOWN = 0;
  public static final int REMOTE = 1;
  public static final int SUPERVISION = 2;
  public static final int PACKET_TIMEOUT = 3;
  public static final int NETWORK_OFFLINE = 4;
  public static final int ORPHANED = 5;
  
  public static String getName(int dropReason) {
    switch (dropReason) {
    case 1:  
      return "REMOTE";
    case 2:  
      return "SUPERVISION";
    case 3:  
      return "PACKET_TIMEOUT";
    case 4:  
      return "NETWORK_OFFLINE";
    case 5:
      return "ORPHANED";
    
    }
    return "UNKNOWN";
  }
  
  public static int getValue(String name) {
    // Matching ignores case, so "remote" gives 1; a null name matches no branch and returns 0.
    if ("REMOTE".equalsIgnoreCase(name)) {
      return 1;
    }
    if ("SUPERVISION".equalsIgnoreCase(name)) {
      return 2;
    }
    if ("PACKET_TIMEOUT".equalsIgnoreCase(name)) {
      return 3;
    }
    if ("NETWORK_OFFLINE".equalsIgnoreCase(name)) {
      return 4;
    }
    if ("ORPHANED".equalsIgnoreCase(name)) {
      return 5;
    }
    return 0;
  }
}
