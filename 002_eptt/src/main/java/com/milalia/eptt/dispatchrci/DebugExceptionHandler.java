/*
 * Logs the thread that failed and the uncaught throwable through Debug, and does nothing else.
 */
package com.milalia.eptt.dispatchrci;

import com.milalia.eptt.core.platform.Debug;

public class DebugExceptionHandler implements Thread.UncaughtExceptionHandler {
   
   @Override
   public void uncaughtException(Thread t, Throwable e) {
      Debug.debug1(16, "DEH: Uncaught Exception in thread=", t.toString());
      Debug.exception(e);
   }
   
}
