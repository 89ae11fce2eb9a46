/*
 * Routes leveled debug text through one static sink, the subclass instance held in out, which
 * supplies message buffers and writes messages and exceptions. Each level is a single bit, and the
 * static mask in filter decides which levels pass. The debug0 to debug8 helpers pad their
 * arguments with nulls and call debug9. debug9 checks the mask, takes a buffer from the sink,
 * appends the level name, the text and each non-null argument, and hands the buffer to output.
 * hexDump formats bytes separately so they can be included in messages.
 */
package com.milalia.eptt.core.platform;

/**
 * Utility debug class.
 */
public abstract class Debug {
  /**
   * Each level owns one bit, so a mask can enable any set of levels; for example, ERROR | DEBUG is
   * 1 + 8 = 9.
   */
  public static final int ERROR = (1 << 0);
  public static final int WARN = (1 << 1);
  public static final int STATE = (1 << 2);
  public static final int DEBUG = (1 << 3);
  public static final int EXCEPTION = (1 << 4);
  /**
   * Not in the default filter, so these messages pass only after setFilter adds bit 32.
   */
  public static final int DEBUG_SENSITIVE = (1 << 5);

  public static final int MAX_MESG_LENGTH = 160;

  protected static Debug out = null;

  /**
   * Matches the level exactly, so a combined mask such as ERROR | WARN (3) gets UNKNOWN.
   */
  public static String getLevelName(final int level) {
    if (level == ERROR)
      return "ERROR";
    else if (level == WARN)
      return " WARN";
    else if (level == STATE)
      return "STATE";
    else if (level == DEBUG)
      return "DEBUG";
    else if (level == DEBUG_SENSITIVE)
      return "SENSITIVE";
    else if (level == EXCEPTION)
      return "EXCEPTION";
    else
      return "UNKNOWN";
  }
  
  public static void setFilter(final int value) {
    // When a sink is set, the change is announced at STATE before the new mask takes effect; this
    // goes straight to output and ignores the filter.
    if (out != null) {
      final StringBuffer buf = getBuf();
      buf.append("DEBUG: setFilter: ");
      buf.append(value);
      out.output(STATE, buf);
    }
    filter = value;
  }
  
  public static int getFilter() {
    return filter;
  }
  
  public static void debug0(final int level, final String x) {
    debug9(level, x, null, null, null, null, null, null, null, null, null);
  }
  
  public static void debug1(final int level, final String x, final Object o1) {
    debug9(level, x, o1, null, null, null, null, null, null, null, null);
  }
    
  public static void debug2(final int level, final String x, final Object o1, final Object o2) {
    debug9(level, x, o1, o2, null, null, null, null, null, null, null);
  }
    
  public static void debug3(final int level, final String x, final Object o1, final Object o2, final Object o3) {
    debug9(level, x, o1, o2, o3, null, null, null, null, null, null);
  }
    
  public static void debug4(final int level, final String x, final Object o1, final Object o2, final Object o3, final Object o4) {
    debug9(level, x, o1, o2, o3, o4, null, null, null, null, null);
  }
    
  public static void debug5(final int level, final String x, final Object o1, final Object o2, final Object o3, final Object o4, final Object o5) {
    debug9(level, x, o1, o2, o3, o4, o5, null, null, null, null);
  }
    
  public static void debug6(final int level, final String x, final Object o1, final Object o2, final Object o3, final Object o4, final Object o5, final Object o6) {
    debug9(level, x, o1, o2, o3, o4, o5, o6, null, null, null);
  }
    
  public static void debug7(final int level, final String x, final Object o1, final Object o2, final Object o3, final Object o4, final Object o5, final Object o6, final Object o7) {
    debug9(level, x, o1, o2, o3, o4, o5, o6, o7, null, null);
  }
    
  public static void debug8(final int level, final String x, final Object o1, final Object o2, final Object o3, final Object o4, final Object o5, final Object o6, final Object o7, final Object o8) {
    debug9(level, x, o1, o2, o3, o4, o5, o6, o7, o8, null);
  }
  
  public static void debug9(final int level, final String x, final Object o1, final Object o2, final Object o3, final Object o4, final Object o5, final Object o6, final Object o7, final Object o8, final Object o9) {
    // A message passes only if every bit of level is set in the mask. With the default mask 31,
    // DEBUG (8) gives 31 & 8 = 8 and passes, while DEBUG_SENSITIVE (32) gives 0 and is dropped.
    if ((filter & level) != level)
      return;
    
    final StringBuffer buf = getBuf();
    // With no sink there is no buffer, so the message is dropped here.
    if (buf == null)
      return;
    
    buf.append(getLevelName(level));
    buf.append(": ");
    buf.append(x);
    // Null arguments are skipped rather than written as text, so the nulls the shorter helpers pad
    // with add nothing.
    if (o1 != null) buf.append(o1);
    if (o2 != null) buf.append(o2);
    if (o3 != null) buf.append(o3);
    if (o4 != null) buf.append(o4);
    if (o5 != null) buf.append(o5);
    if (o6 != null) buf.append(o6);
    if (o7 != null) buf.append(o7);
    if (o8 != null) buf.append(o8);
    if (o9 != null) buf.append(o9);
    
    if (out != null)
      out.output(level, buf);
    else {
      System.out.println("Level: " + level + ": " + buf);
    }
  }
  
  /**
   * Without a sink, the summary goes to standard output while printStackTrace writes to standard
   * error.
   */
  public static void exception(final Throwable x) {
    if (out != null)
      out.exception(EXCEPTION, null, x);
    else {
      System.out.println(x.toString());
      x.printStackTrace();
    }
  }
  /** Hex dumps bytes. */
  private static StringBuffer hexDumpBuf = new StringBuffer(1024);
  /**
   * One shared buffer is cleared and refilled under its lock on every call, so the returned buffer
   * is overwritten by the next call and must be used or copied before then.
   */
  public static StringBuffer hexDump(final byte[] data, final int offset, final int length) {
    synchronized(hexDumpBuf) {
      hexDumpBuf.delete(0, hexDumpBuf.length());
      for (int i = 0; i < length; i++) {
        // Masking with 0xFF turns a signed byte such as -1 into 255, which prints as ff.
        final String tmp = Integer.toHexString(data[offset + i] & 0xFF);
        // A space goes before every fourth byte after the first, and single digits get a leading
        // zero; bytes 0A 1B 2C 3D 4E print as 0a1b2c3d 4e.
        if ((i > 0) && (i % 4 == 0))
          hexDumpBuf.append(" ");
        if (tmp.length() < 2)
          hexDumpBuf.append("0");
        hexDumpBuf.append(tmp);
      }
      return hexDumpBuf;
    }
  }
  
  /**
   * Outputs debug message string.
   */
  protected abstract void output(int level, StringBuffer buf);
  /**
   * Outputs exception with level for header, some optional top-end string, and exception (and its stack trace).
   */
  protected abstract void exception(int level, StringBuffer buf, Throwable x);
  protected abstract StringBuffer allocateStringBuffer();
  
  private static StringBuffer getBuf() {
    if (out == null)
      return null;
    return out.allocateStringBuffer();
  }
  
  /**
   * The default mask is 31, which enables the first five levels.
   */
  private static int filter = ERROR | WARN | STATE | DEBUG | EXCEPTION;
} // class Debug
