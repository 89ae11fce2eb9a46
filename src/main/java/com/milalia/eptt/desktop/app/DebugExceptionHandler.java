package com.milalia.eptt.desktop.app;

import com.milalia.eptt.core.platform.Debug;

/**
 * Handles uncaught exceptions: logs them and reports them to the error handler, if set.
 */

public class DebugExceptionHandler implements Thread.UncaughtExceptionHandler {
  
  /**
   * Shared by every handler instance. While it is null, uncaught exceptions are only logged.
   */
  private static ErrorConditions errorConditions = null;


  /**
   * Sets the handler to be used when an uncaught exception occurs.
   */
  static void setErrorHandler(ErrorConditions errorConditions) {
    DebugExceptionHandler.errorConditions = errorConditions;
  }

  /*
   * UncaughtExceptionHandler methods
   */

  @Override
  public void uncaughtException(Thread thread, Throwable e) {
    Debug.debug1(16,
                 "DEH: Uncaught Exception in thread=", thread.toString());
    Debug.exception(e);
    if (errorConditions != null) {
      // Every uncaught exception is reported with code 18 and a fixed message. The exception
      // details go only to the log.
      errorConditions.error(18, "Uncaught Exception");
    }
  }

}
