/*
 * Sends diagnostic messages to two sinks: a log4j logger, set up only on Windows from a properties
 * file that is watched for changes, and a UTF-8 text file opened by init. Until init runs, both
 * sinks are null and debug0 and exception produce no output.
 */
package com.milalia.eptt.dispatchcommon;

import com.milalia.eptt.core.platform.Debug;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public final class WindowsEventLogger {
  public static final int LOGGED_LEVELS = 21;

  private static PrintWriter writer;
  private static Logger logger;

  public static void init() {
    if (RealUtil.IS_WINDOWS) {
      final String propertiesFname = "log4j.properties";
      // The property is set before it is read back, so prop always equals propertiesFname.
      System.setProperty("log4j.configurationFile", propertiesFname);
      String prop = System.getProperty("log4j.configurationFile", propertiesFname);
      PropertyConfigurator.configureAndWatch(prop);
      logger = LogManager.getLogger(WindowsEventLogger.class);
    }

    try {
      // The null check stops repeated init calls from reopening, and so truncating, the file.
      if (writer == null) {
        writer = new PrintWriter("test.log", "UTF-8");
      }
    } catch (FileNotFoundException ex) {
      System.err.println(
        "Fail init: PrintWriter: " + ex
      );
      ex.printStackTrace();
    } catch (UnsupportedEncodingException ex) {
      System.err.println(
        "Fail init: PrintWriter: " + ex
      );
      ex.printStackTrace();
    }
  }

  public static void debug0(final int level, final String message1) {
    if (logger != null && RealUtil.IS_WINDOWS && message1 != null) {
      try {
        // ERROR and EXCEPTION become log4j errors and STATE becomes info; every other level
        // reaches only the file.
        switch (level) {
        case Debug.ERROR:
        case Debug.EXCEPTION:
          logger.error(message1);
          break;
        case Debug.STATE:
          logger.info(message1);
          break;
        default:
          break;
        }
      } catch (Exception ex) {
        System.err.println(
          "WindowsEventLogger: Fail debug0: " + new Date() + " " + Debug.getLevelName(level) + ": " + message1
        );
      }
    }

    // This runs even when message1 is null, which writes the text "null".
    if (writer != null) {
      writer.println(new Date() + " " + Debug.getLevelName(level) + ": " + message1);
      writer.flush();
    }
  }

  public static void exception(
    final int level, final String message1, final Throwable throwable) {
    if (logger != null && RealUtil.IS_WINDOWS && message1 != null && throwable != null) {
      try {
        switch (level) {
        case Debug.ERROR:
        case Debug.EXCEPTION:
          logger.error(message1, throwable);
          break;
        // Unlike debug0, every other level is still sent to log4j, at info.
        default:
          logger.info(message1, throwable);
          break;
        }
      } catch (Exception ex) {
        System.err.println(
          "WindowsEventLogger: Fail exception: " + ex + ": " + new Date() + " " + Debug.getLevelName(level) + ": " + throwable + ": " + message1
        );
      }
    }

    // Without a throwable nothing reaches the file, even when message1 is set.
    if (throwable != null && writer != null) {
      writer.println(new Date() + " " + Debug.getLevelName(level) + ": " + throwable + ": " + message1);
      writer.flush();
      throwable.printStackTrace(writer);
    }
  }

  /**
   * Flushes and closes the file opened by init and leaves the log4j logger as it is.
   */
  public static void quit() {
    if (writer != null) {
      writer.flush();
      writer.close();
    }
  }
}
