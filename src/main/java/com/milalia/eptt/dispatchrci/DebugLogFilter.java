package com.milalia.eptt.dispatchrci;

/**
 * 63 sets bits 1 through 32, which covers every debug level these files use.
 */
public class DebugLogFilter {
      
   // bit mask of the debug modules whose statements go to the debug log file
   public static final int LOG_FILTER = 63;

}
