package com.milalia.eptt.core.platform;

/**
 * Contains debugging functions.
 * 
 */
public abstract class Debug {

	/**
	 * Each level is a single bit, so levels can be OR'd into one filter mask and tested with a
	 * bitwise AND.
	 */
	public final static int ERROR            = (1 << 0);
	public final static int WARN             = (1 << 1);
	public final static int STATE            = (1 << 2);
	public final static int DEBUG            = (1 << 3);
	public final static int EXCEPTION        = (1 << 4);
	
	// sensitive data, such as passwords.
	public final static int DEBUG_SENSITIVE  = (1 << 5);

	// Very verbose logging filters.
	public final static int VERBOSE          = (1 << 6);
	
	// sensitive data, very verbose.
	public final static int SENSITIVE_VERBOSE = VERBOSE | DEBUG_SENSITIVE;

	/**
	 * The default filter leaves out DEBUG_SENSITIVE and VERBOSE, so sensitive and very verbose
	 * messages are dropped until setFilter adds those bits.
	 */
	public final static int DEFAULT_FILTER = 
		(ERROR | WARN | STATE | DEBUG | EXCEPTION);


	// stored data versions
	public final static int EVENT_LOG_VERSION = 1;

	/**
	 * This only sizes the buffer an implementation allocates. Appends here do not truncate, and a
	 * StringBuffer grows past its initial capacity.
	 */
	public final static int MAX_MESG_LENGTH = 160; 


	// Interface used to handle debug output. Must implement one of these for
	// debug to work.
	protected static Debug out = null;


	/**
	 * Only exact level values match, so any combined mask other than SENSITIVE_VERBOSE gives
	 * "UNKNOWN". WARN has a leading space so it is five characters wide like ERROR, STATE and
	 * DEBUG.
	 */
	public static String getLevelName(int level) {
		if (level == ERROR) return "ERROR";
		if (level == WARN) return " WARN";
		if (level == STATE) return "STATE";
		if (level == DEBUG) return "DEBUG";
		if (level == DEBUG_SENSITIVE) return "SENSITIVE";
		if (level == EXCEPTION) return "EXCEPTION";
		if (level == VERBOSE) return "VERBOSE";
		if (level == SENSITIVE_VERBOSE) return "SENVER";
		return "UNKNOWN";
	}

	/**
	 * One filter is shared by every caller in the process.
	 */
	private static int filter = DEFAULT_FILTER; 

	/**
	 * The change is reported at STATE through the installed output before the new filter takes
	 * effect. This report skips the filter check, and nothing is reported when no output is
	 * installed.
	 */
	public static void setFilter(int f) {
		StringBuffer buf;
		
		if (out != null) {
			buf = getBuf();
			buf.append("DEBUG: setFilter: "); buf.append(f);
			out.output(STATE, buf);
		}

		filter = f;
	}

	public static int getFilter() {
		return filter;
	}

	public static void debug0(int level, String message) {
		debug9(level, message, null, null, null, null, null, null, null, null, null);
	}

	public static void debug1(int level, String message, Object arg0) {
		debug9(level, message, arg0, null, null, null, null, null, null, null, null);
	}

	public static void debug2(int level, String message, 
			Object arg0, Object arg1) {
		debug9(level, message, arg0, arg1, null, null, null, null, null, null, null);
	}

	public static void debug3(int level, String message, 
			Object arg0, Object arg1, Object arg2) {

		debug9(level, message, arg0, arg1, arg2, null, null, null, null, null, null);

	}

	public static void debug4(int level, String message, 
			Object arg0, Object arg1, Object arg2, Object arg3) {

		debug9(level, message, arg0, arg1, arg2, arg3, null, null, null, null, null);
	}

	public static void debug5(int level, String message, Object arg0, Object arg1, 
			Object arg2, Object arg3, Object arg4) {

		debug9(level, message, arg0, arg1, arg2, arg3, arg4, null, null, null, null);
	}

	public static void debug6(int level, String message, Object arg0, Object arg1, 
			Object arg2, Object arg3, Object arg4, Object arg5) {

		debug9(level, message, arg0, arg1, arg2, arg3, arg4, arg5, null, null, null);
	}
	
	public static void debug7(int level, String message, Object arg0, Object arg1,
			Object arg2, Object arg3, Object arg4, Object arg5, Object arg6) {

		debug9(level, message, arg0, arg1, arg2, arg3, arg4, arg5, arg6, null, null);
	}
	
	public static void debug8(int level, String message, Object arg0, Object arg1,
			Object arg2, Object arg3, Object arg4, Object arg5, Object arg6,
			Object arg7) {
		
		debug9(level, message, arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7, null);
	}

	public static void debug9(int level, String message, Object arg0, Object arg1,
			Object arg2, Object arg3, Object arg4, Object arg5, Object arg6,
			Object arg7, Object arg8) {

		// A message passes only if every bit of its level is in the filter. For example,
		// SENSITIVE_VERBOSE (0x60) needs both bit 5 and bit 6 set. A level of 0 always passes.
		if ((filter & level) != level) {
			return;
		}

		// Allocate a new buffer each time. This should always
		// be deallocated by output() after use, no matter what
		// platform this is run on.
		StringBuffer buf;
			
		// getBuf returns null when no output is installed, so the message is dropped here.
		if ((buf = getBuf()) == null) return;

		buf.append(getLevelName(level));
		buf.append(": "); buf.append(message);

		// Arguments are appended straight after the message with no separator, and null ones are
		// skipped. Message "x=" with arg0 5 gives "DEBUG: x=5".
		if (arg0 != null) {
			buf.append(arg0);
		}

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

		if (out != null) {
			// Note: This will deallocate buf before returning.
			out.output(level, buf);
		}
		else {
			System.out.println("Level: " + level + ": " + buf);
		}
	}

	/**
	 * Formatting happens only after the filter check, so a filtered-out call costs only the
	 * varargs array.
	 */
	public static void debug(int level, String format, Object... args) {

		if ((filter & level) != level) {
			return;
		}

		StringBuffer buf;
			
		if ((buf = getBuf()) == null) return;

		buf.append(getLevelName(level));
		buf.append(": "); 
		// String.format throws IllegalFormatException if the format and the arguments do not
		// match.
		buf.append(String.format(format, args));

		if (out != null) {
			// Note: This will deallocate buf before returning.
			out.output(level, buf);
		}
		else {
			System.out.println("Level: " + level + ": " + buf);
		}

	}
		
	/**
	 * No filter check is made here. The implementation gets EXCEPTION as the level and a null
	 * buffer.
	 */
	public static void exception(Throwable e) {
		if (out != null) {
			out.exception(EXCEPTION, null, e);
		}
		else {
			System.out.println(e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Events bypass the filter entirely, unlike debug output.
	 */
	public static void event(String format, Object... args) {
		StringBuffer buf;

		if ((buf = getBuf()) == null) {
			return;
		}
		buf.append(String.format(format, args));
		
		if (out != null) {
			// Note: This will deallocate buf before returning.
			out.eventOutput(buf);
		}
		else {
			System.out.println(buf);
		}
		
	}

	/**
	 * Outputs the specified debug message at the specified level. 
	 * The "buffer" is also released when finished but, due to optimizations, 
	 * it may or may not really be "freed".
	 * 
	 * @param level
	 * @param buf
	 */
	protected abstract void output(int level, StringBuffer buf);

	/**
	 * Format and output an exception based on the filter level.
	 * 
	 * @param level
	 * @param buf
	 * @param e
	 */
	protected abstract void exception(int level, StringBuffer buf, Throwable e);


	/**
	 * Special output for events, should never be filtered.
	 * 
	 * @param buf
	 */
	protected abstract void eventOutput(StringBuffer buf);

	/**
	 * Allocates a new string buffer that is pre-sized to take on 
	 * values up to MAX_MESG_LENGTH.
	 * 
	 * @return
	 */
	protected abstract StringBuffer allocateStringBuffer();
	
	/**
	 * A null result means "no output installed", and every caller drops its message on null.
	 */
	private static StringBuffer getBuf() {
		if (out == null) {
			return null;
		}
		else {
			return out.allocateStringBuffer();
		}
	}

	// For dumping binary data to the log. Just send a byte array and some info and
	// the class will hexify the data and return it as a string buffer.
	private static final StringBuffer hexDumpBuf = new StringBuffer(1024);
	/**
	 * Returns one shared buffer that is cleared on each call. The lock covers only building it, so
	 * the caller must use the result before any thread calls again. Each byte becomes two hex
	 * digits, with a space after every fourth byte: {01,02,03,04,0a} gives "01020304 0a".
	 * offset+length must stay within bytes.
	 */
	public static StringBuffer hexDump(byte[] bytes, int offset, int length) {
		synchronized(hexDumpBuf) {
			String sTmp;
			int i;

			// clear the buffer
			hexDumpBuf.setLength(0);

			for (i = 0; i < length; i++) {

				// Masking with 0xff turns a negative byte into 0..255, so -1 prints as "ff" rather
				// than a sign-extended value.
				sTmp = Integer.toHexString(((int)bytes[offset + i]) & 0xff);
				if ((i > 0) && ((i % 4) == 0)) {
					hexDumpBuf.append(" ");
				}
				if (sTmp.length() < 2) {
					hexDumpBuf.append("0");
				}
				hexDumpBuf.append(sTmp);
			}

			return hexDumpBuf;
		}
	}

}
