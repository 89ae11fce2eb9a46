/*
 * Static logging front end: each call is checked against a bitmask filter, formatted into a buffer
 * from the subclass instance held in out, and handed to that instance's output, exception or event
 * sinks. Levels are single bits, and a message passes only when every bit of its level is set in
 * the filter. While out is null, getBuf returns null, so messages and events are dropped. The
 * DEBUG_SENSITIVE bit decides whether beSensitive and beSensitiveIp let private values into the
 * text.
 */
package com.milalia.eptt.core.platform;

public abstract class Debug {
    /**
     * Each level is a distinct bit, so levels can be combined into a filter mask.
     */
    public static final int ERROR = 1;
    public static final int WARN = 2;
    public static final int STATE = 4;
    public static final int DEBUG = 8;
    public static final int EXCEPTION = 16;
    public static final int DEBUG_SENSITIVE = 32;
    public static final int VERBOSE = 64;
    /**
     * Value 96; a message at this level passes only when both bits are enabled.
     */
    public static final int SENSITIVE_VERBOSE = DEBUG_SENSITIVE | VERBOSE;

    /**
     * Value 31: every level except DEBUG_SENSITIVE and VERBOSE, so sensitive and verbose output is
     * off by default.
     */
    public static final int DEFAULT_FILTER = ERROR | WARN | STATE | DEBUG | EXCEPTION;

    public static final int EVENT_LOG_VERSION = 8;

    public static final int MAX_MESG_LENGTH = 1024;

    /**
     * The installed sink that supplies buffers and performs output; null until a subclass instance
     * is assigned.
     */
    protected static Debug out = null;
    private static int filter = DEFAULT_FILTER;

    /**
     * Matches exact values only, so any combined mask other than SENSITIVE_VERBOSE maps to
     * "UNKNOWN". WARN has a leading space to match the five-character width of ERROR, STATE and
     * DEBUG.
     */
    public static String getLevelName(int level) {
        if (level == ERROR) {
            return "ERROR";
        } else if (level == WARN) {
            return " WARN";
        } else if (level == STATE) {
            return "STATE";
        } else if (level == DEBUG) {
            return "DEBUG";
        } else if (level == DEBUG_SENSITIVE) {
            return "SENSITIVE";
        } else if (level == EXCEPTION) {
            return "EXCEPTION";
        } else if (level == VERBOSE) {
            return "VERBOSE";
        } else if (level == SENSITIVE_VERBOSE) {
            return "SENVER";
        } else {
            return "UNKNOWN";
        }
    }

    /**
     * Case-insensitive inverse of getLevelName; unknown names give 0, and a null name throws
     * NullPointerException.
     */
    public static int getLevel(String name) {
        if (name.equalsIgnoreCase("ERROR")) {
            return ERROR;
        } else if (name.equalsIgnoreCase("WARN")) {
            return WARN;
        } else if (name.equalsIgnoreCase("STATE")) {
            return STATE;
        } else if (name.equalsIgnoreCase("DEBUG")) {
            return DEBUG;
        } else if (name.equalsIgnoreCase("SENSITIVE")) {
            return DEBUG_SENSITIVE;
        } else if (name.equalsIgnoreCase("EXCEPTION")) {
            return EXCEPTION;
        } else if (name.equalsIgnoreCase("VERBOSE")) {
            return VERBOSE;
        } else if (name.equalsIgnoreCase("SENVER")) {
            return SENSITIVE_VERBOSE;
        } else {
            return 0;
        }
    }

    public static void setFilter(int filter) {
        // Reports the change through out directly, bypassing the filter, before the new mask takes
        // effect.
        if (Debug.out != null) {
            StringBuffer buf = Debug.getBuf();
            buf.append("DEBUG: setFilter: ");
            buf.append(filter);
            Debug.out.output(STATE, buf);
        }
        Debug.filter = filter;
    }

    public static int getFilter() {
        return Debug.filter;
    }

    public static boolean hasVerbose() {
        return (Debug.filter & VERBOSE) == VERBOSE;
    }

    public static boolean hasSensitive() {
        return (Debug.filter & DEBUG_SENSITIVE) == DEBUG_SENSITIVE;
    }

    public static String beSensitive(String s) {
        // Example: with the default filter of 31 the DEBUG_SENSITIVE bit (32) is clear, so any
        // value becomes "(redacted)".
        return Debug.hasSensitive() ? s : "(redacted)";
    }

    public static String beSensitiveIp(String ip) {
        // Without sensitive logging the subclass masks the address; with no sink installed the
        // result is "(null)".
        return Debug.hasSensitive() ? ip : Debug.out != null ? Debug.out.obfuscateIp(ip) : "(null)";
    }

    protected abstract String obfuscateIp(String ip);

    /**
     * debug0 to debug8 pad the unused arguments with null, which debug9 skips.
     */
    public static void debug0(int level, String message) {
        Debug.debug9(level, message, null, null, null, null, null, null, null, null,
                null);
    }

    public static void debug1(int level, String message, Object arg1) {
        Debug.debug9(level, message, arg1, null, null, null, null, null, null,
                null, null);
    }

    public static void debug2(int level, String message, Object arg1,
                              Object arg2) {
        Debug.debug9(level, message, arg1, arg2, null, null, null, null, null,
                null, null);
    }

    public static void debug3(int level, String message, Object arg1, Object arg2,
                              Object arg3) {
        Debug.debug9(level, message, arg1, arg2, arg3, null, null, null, null,
                null, null);
    }

    public static void debug4(int level, String message, Object arg1, Object arg2,
                              Object arg3, Object arg4) {
        Debug.debug9(level, message, arg1, arg2, arg3, arg4, null, null, null,
                null, null);
    }

    public static void debug5(int level, String message, Object arg1, Object arg2,
                              Object arg3, Object arg4, Object arg5) {
        Debug.debug9(level, message, arg1, arg2, arg3, arg4, arg5, null, null,
                null, null);
    }

    public static void debug6(int level, String message, Object arg1, Object arg2,
                              Object arg3, Object arg4, Object arg5, Object arg6) {
        Debug.debug9(level, message, arg1, arg2, arg3, arg4, arg5, arg6, null,
                null, null);
    }

    public static void debug7(int level, String message, Object arg1, Object arg2,
                              Object arg3, Object arg4, Object arg5, Object arg6,
                              Object arg7) {
        Debug.debug9(level, message, arg1, arg2, arg3, arg4, arg5, arg6, arg7,
                null, null);
    }

    public static void debug8(int level, String message, Object arg1, Object arg2,
                              Object arg3, Object arg4, Object arg5, Object arg6,
                              Object arg7, Object arg8) {
        Debug.debug9(level, message, arg1, arg2, arg3, arg4, arg5, arg6, arg7,
                arg8, null);
    }

    public static void debug9(int level, String message, Object arg1, Object arg2,
                              Object arg3, Object arg4, Object arg5, Object arg6,
                              Object arg7, Object arg8, Object arg9) {
        // Example: with the filter at 31, VERBOSE gives 31 & 64 = 0, so the message is dropped. A
        // level of 0 always passes this test.
        if ((Debug.filter & level) != level) {
            return;
        }
        StringBuffer buf = Debug.getBuf();
        if (buf == null) {
            return;
        }

        buf.append(Debug.getLevelName(level));
        buf.append(": ");
        buf.append(message);
        // Arguments are appended with no separator, so the message and arguments must carry their
        // own spacing.
        if (arg1 != null) {
            buf.append(arg1);
        }
        if (arg2 != null) {
            buf.append(arg2);
        }
        if (arg3 != null) {
            buf.append(arg3);
        }
        if (arg4 != null) {
            buf.append(arg4);
        }
        if (arg5 != null) {
            buf.append(arg5);
        }
        if (arg6 != null) {
            buf.append(arg6);
        }
        if (arg7 != null) {
            buf.append(arg7);
        }
        if (arg8 != null) {
            buf.append(arg8);
        }
        if (arg9 != null) {
            buf.append(arg9);
        }
        if (Debug.out != null) {
            Debug.out.output(level, buf);
        } else {
            System.err.println("Level: " + level + ": " + buf);
        }
    }

    /**
     * Filters like debug9, but the message is a String.format pattern; a pattern that doesn't
     * match args throws once the filter passes.
     */
    public static void debug(int level, String message, Object... args) {
        if ((Debug.filter & level) != level) {
            return;
        }
        StringBuffer buf = Debug.getBuf();
        if (buf == null) {
            return;
        }

        buf.append(Debug.getLevelName(level));
        buf.append(": ");
        String s = String.format(message, args);
        buf.append(s);

        if (Debug.out != null) {
            Debug.out.output(level, buf);
        } else {
            System.err.println("Level: " + level + ": " + buf);
        }
    }

    /**
     * Not filtered here; the subclass receives the EXCEPTION level and a null buffer.
     */
    public static void exception(Throwable e) {
        if (Debug.out != null) {
            Debug.out.exception(Debug.EXCEPTION, null, e);
        }
    }

    /**
     * Events bypass the level filter entirely.
     */
    public static void event(String message, Object... args) {
        StringBuffer buf = Debug.getBuf();
        if (buf == null) {
            return;
        }
        buf.append(String.format(message, args));
        if (Debug.out != null) {
            Debug.out.eventOutput(buf);
        } else {
            System.err.println(buf);
        }
    }

    private static final StringBuffer hexDumpBuf = new StringBuffer(1024);

    /**
     * Returns the shared buffer itself, so the next call replaces its text; use or copy it first.
     * Example: bytes 01 AB 00 10 FF give "01ab0010 ff", with a space after every fourth byte.
     */
    public static StringBuffer hexDump(byte[] bytes, int offset, int length) {
        synchronized (hexDumpBuf) {
            hexDumpBuf.delete(0, hexDumpBuf.length());
            for (int i = 0; i < length; i++) {
                // Masking with 0xff maps negative bytes to 128 to 255 before conversion, and
                // single hex digits get a leading zero below.
                String hex = Integer.toHexString(bytes[offset + i] & 0xff);
                if ((i > 0) && (i % 4 == 0))
                    hexDumpBuf.append(" ");
                if (hex.length() < 2) {
                    hexDumpBuf.append("0");
                }
                hexDumpBuf.append(hex);
            }
            return hexDumpBuf;
        }
    }

    protected abstract void output(int level, StringBuffer buf);

    protected abstract void exception(int level, StringBuffer buf, Throwable e);

    protected abstract void eventOutput(StringBuffer buf);

    /**
     * Callers append to the returned buffer from its current end, so it must be empty for each
     * message.
     */
    protected abstract StringBuffer allocateStringBuffer();

    private static StringBuffer getBuf() {
        return (Debug.out == null) ? null : Debug.out.allocateStringBuffer();
    }
}
