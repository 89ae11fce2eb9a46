/*
 * Defines integer codes for five processor states and converts between each code and its
 * upper-case name in both directions.
 */
package com.milalia.eptt.core.common;

public class TransactionProcessorState {
	public static final int IDLE = 0;
	public static final int BUSY = 1;
	public static final int PAUSED = 2;
	public static final int PAUSING = 3;
	public static final int BACKOFF = 4;

	/**
	 * Any code outside 0 to 4 gives "UNKNOWN", which parseString does not map back.
	 */
	public static String getName(int state) {
		if (state == IDLE)
			return "IDLE";
		else if (state == BUSY)
			return "BUSY";
		else if (state == PAUSED)
			return "PAUSED";
		else if (state == PAUSING)
			return "PAUSING";
		else if (state == BACKOFF)
			return "BACKOFF";
		else
			return "UNKNOWN";
	}

	/**
	 * Matching is case-sensitive, so "busy", null or "UNKNOWN" all return -1.
	 */
	public static int parseString(String state) {
		if ("IDLE".equals(state))
			return 0;
		else if ("BUSY".equals(state))
			return 1;
		else if ("PAUSED".equals(state))
			return 2;
		else if ("PAUSING".equals(state))
			return 3;
		else if ("BACKOFF".equals(state))
			return 4;
		else
			return -1;
	}
}
