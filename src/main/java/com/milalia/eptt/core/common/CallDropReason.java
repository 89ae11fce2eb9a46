/*
 * Integer codes for why a call ended, with conversion between each code and its upper-case name;
 * the two methods are inverses for the six named codes.
 */
package com.milalia.eptt.core.common;

public final class CallDropReason {
	public static final int UNKNOWN = 0;
	public static final int REMOTE = 1;
	public static final int SUPERVISION = 2;
	public static final int PACKET_TIMEOUT = 3;
	public static final int NETWORK_OFFLINE = 4;
	public static final int ORPHANED = 5;
	public static final int MT_SETUP_FAILURE = 6;
	
	/**
	 * Any code outside 1 to 6, including UNKNOWN itself and -1, yields "UNKNOWN".
	 */
	public static String getName(int dropReason) {
		switch (dropReason) {
			case REMOTE:
				return "REMOTE";
			case SUPERVISION:
				return "SUPERVISION";
			case PACKET_TIMEOUT:
				return "PACKET_TIMEOUT";
			case NETWORK_OFFLINE:
				return "NETWORK_OFFLINE";
			case ORPHANED:
				return "ORPHANED";
			case MT_SETUP_FAILURE:
				return "MT_SETUP_FAILURE";
			default:
				return "UNKNOWN";
		}
	}
	
	/**
	 * Names that match none of the listed strings, including null, yield UNKNOWN (0).
	 */
	public static int getValue(String name) {
		if ("REMOTE".equalsIgnoreCase(name))
			return REMOTE;
		if ("SUPERVISION".equalsIgnoreCase(name))
			return SUPERVISION;
		if ("PACKET_TIMEOUT".equalsIgnoreCase(name))
			return PACKET_TIMEOUT;
		if ("NETWORK_OFFLINE".equalsIgnoreCase(name))
			return NETWORK_OFFLINE;
		if ("ORPHANED".equalsIgnoreCase(name))
			return ORPHANED;
		if ("MT_SETUP_FAILURE".equals(name))
			return MT_SETUP_FAILURE;
		return UNKNOWN;
	}
}
