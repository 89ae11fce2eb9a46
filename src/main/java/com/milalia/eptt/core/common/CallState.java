/*
 * Converts call states 0 to 3 to names and back. getName returns "Unknown" for any other int,
 * while parseString returns -1 for any other name, matches case exactly and, being a switch on a
 * String, throws on null.
 */
package com.milalia.eptt.core.common;

public final class CallState
{
  public static final int IDLE = 0;
  public static final int TRYING = 1;
  public static final int RINGING = 2;
  public static final int IN_CALL = 3;
  
  public static String getName(int state) {
    switch (state) {
    case IDLE:
      return "IDLE";
    case TRYING:
      return "TRYING";
    case RINGING:
      return "RINGING";
    case IN_CALL:
      return "IN_CALL";
    }
    return "Unknown";
  }
  
  public static int parseString(String stateName) {
    switch (stateName) {
    case "IDLE":
      return IDLE;
    case "TRYING":
      return TRYING;
    case "RINGING":
      return RINGING;
    case "IN_CALL":
      return IN_CALL;
    }
    return -1;
  }
}
