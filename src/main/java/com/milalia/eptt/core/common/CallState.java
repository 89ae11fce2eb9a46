package com.milalia.eptt.core.common;

public final class CallState
{
  public static final int IDLE = 0;
  public static final int TRYING = 1;
  public static final int RINGING = 2;
  public static final int IN_CALL = 3;
  
  public static String getName(int paramInt) {
    switch (paramInt) {
    case 0:  
      return "IDLE";
    case 1:  
      return "TRYING";
    case 2:  
      return "RINGING";
    case 3: 
      return "IN_CALL";
    }
    // Unlike the reason classes, an unknown state is named "Unknown" in mixed case.
    return "Unknown";
  }
  
  /**
   * Matching is exact and case-sensitive. Unknown text gives -1, and null throws
   * NullPointerException from the string switch.
   */
  public static int parseString(String paramString) {
    switch (paramString) {
    case "IDLE":
      return 0;
    case "TRYING":
      return 1;
    case "RINGING":
      return 2;
    case "IN_CALL":
      return 3;
    }
    return -1;
  }
}
