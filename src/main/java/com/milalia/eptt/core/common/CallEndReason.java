/*
 * Maps call end reasons between integer codes and upper-case names. getName switches on the code,
 * and getValue tests the name against each known spelling in turn, ignoring case. The two are not
 * exact inverses at the edges, as shown by their fallback returns. UNKNOWN is the default
 * endReason in CallHistEntry.
 */
package com.milalia.eptt.core.common;

/**
 * Integer codes for why a call ended, numbered 0 to 26 and 28, with conversion to and from their names.
 */
public final class CallEndReason
{
	public final static int UNKNOWN = 0;
	public final static int NO_RESOURCES = 1;
	public final static int USER_INITIATED = 2;
	public final static int UNAVAILABLE = 3;
	public final static int SIGNED_OUT = 4;
	public final static int NOT_RESPONDING = 5;
	public final static int BUSY = 6;
	public final static int LIST_NOT_SYNCED = 7;
	public final static int GROUP_FULL = 8;
	public final static int NO_PRIVS = 9;
	public final static int DND = 10;
	public final static int CIRCUIT_CALL = 11;
	public final static int CALL_DROPPED = 12;
	public final static int CRYPTO_ERROR = 13;
	public final static int SILENT = 14;
	public final static int USER_REJECT = 15;
	public final static int NO_ANSWER = 16;
	public final static int OVERRIDE = 17;
	public final static int DUPLICATE_GROUP = 18;
	public final static int REMOVED_FROM_GROUP = 19;
	public final static int NOT_SUPPORTED = 20;
	public final static int AMBIGUOUS_NAME = 21;
	public final static int EXTERNAL_NETWORK_UNAVAILABLE = 22;
	public final static int LISTEN_ONLY = 23;
	public final static int TRY_AGAIN = 24;
	public final static int IDLE_TIMEOUT = 25;
	public final static int TARGET_NOT_FOUND = 26;
	/**
	 * No constant has the value 27, so getName(27) gives "UNKNOWN" and no name parses to 27.
	 */
	public final static int USER_INITIATED_WITH_BLOCK = 28;

	// Convert to string representation
	public static String getName(int code)
	{
		// For example, getName(6) returns "BUSY". UNKNOWN has no case of its own, so 0, 27,
		// negative numbers and any other unlisted code fall out of the switch to the shared
		// fallback.
		switch (code) {
		case NO_RESOURCES:
			return "NO_RESOURCES";
		case USER_INITIATED:
			return "USER_INITIATED";
		case UNAVAILABLE:
			return "UNAVAILABLE";
		case SIGNED_OUT:
			return "SIGNED_OUT";
		case NOT_RESPONDING:
			return "NOT_RESPONDING";
		case BUSY:
			return "BUSY";
		case LIST_NOT_SYNCED:
			return "LIST_NOT_SYNCED";
		case GROUP_FULL:
			return "GROUP_FULL";
		case NO_PRIVS:
			return "NO_PRIVS";
		case DND:
			return "DND";
		case CIRCUIT_CALL:
			return "CIRCUIT_CALL";
		case CALL_DROPPED:
			return "CALL_DROPPED";
		case CRYPTO_ERROR:
			return "CRYPTO_ERROR";
		case SILENT:
			return "SILENT";
		case USER_REJECT:
			return "USER_REJECT";
		case NO_ANSWER:
			return "NO_ANSWER";
		case OVERRIDE:
			return "OVERRIDE";
		case DUPLICATE_GROUP:
			return "DUPLICATE_GROUP";
		case REMOVED_FROM_GROUP:
			return "REMOVED_FROM_GROUP";
		case NOT_SUPPORTED:
			return "NOT_SUPPORTED";
		case AMBIGUOUS_NAME:
			return "AMBIGUOUS_NAME";
		case EXTERNAL_NETWORK_UNAVAILABLE:
			return "EXTERNAL_NETWORK_UNAVAILABLE";
		case LISTEN_ONLY:
			return "LISTEN_ONLY";
		case TRY_AGAIN:
			return "TRY_AGAIN";
		case IDLE_TIMEOUT:
			return "IDLE_TIMEOUT";
		case TARGET_NOT_FOUND:
			return "TARGET_NOT_FOUND";
		case USER_INITIATED_WITH_BLOCK:
			return "USER_INITIATED_WITH_BLOCK";
		}
		return "UNKNOWN";
	}

	// Convert from string representation to internal value
	public static int getValue(String name)
	{
		// Each test calls equalsIgnoreCase on the literal, so a null name matches nothing and
		// returns -1 instead of throwing. For example, "busy" returns 6.
		if ("NO_RESOURCES".equalsIgnoreCase(name))
			return NO_RESOURCES;
		if ("USER_INITIATED".equalsIgnoreCase(name))
			return USER_INITIATED;
		// Two spellings are accepted here, so both "UNAVAILAILABLE" and "UNAVAILABLE" return 3.
		if ("UNAVAILAILABLE".equalsIgnoreCase(name) || "UNAVAILABLE".equalsIgnoreCase(name))
			return UNAVAILABLE;
		if ("SIGNED_OUT".equalsIgnoreCase(name))
			return SIGNED_OUT;
		if ("NOT_RESPONDING".equalsIgnoreCase(name))
			return NOT_RESPONDING;
		if ("BUSY".equalsIgnoreCase(name))
			return BUSY;
		if ("LIST_NOT_SYNCED".equalsIgnoreCase(name))
			return LIST_NOT_SYNCED;
		if ("GROUP_FULL".equalsIgnoreCase(name))
			return GROUP_FULL;
		if ("NO_PRIVS".equalsIgnoreCase(name))
			return NO_PRIVS;
		if ("DND".equalsIgnoreCase(name))
			return DND;
		if ("CIRCUIT_CALL".equalsIgnoreCase(name))
			return CIRCUIT_CALL;
		if ("CALL_DROPPED".equalsIgnoreCase(name))
			return CALL_DROPPED;
		if ("CRYPTO_ERROR".equalsIgnoreCase(name))
			return CRYPTO_ERROR;
		if ("SILENT".equalsIgnoreCase(name))
			return SILENT;
		if ("USER_REJECT".equalsIgnoreCase(name))
			return USER_REJECT;
		if ("NO_ANSWER".equalsIgnoreCase(name))
			return NO_ANSWER;
		if ("OVERRIDE".equalsIgnoreCase(name))
			return OVERRIDE;
		if ("DUPLICATE_GROUP".equalsIgnoreCase(name))
			return DUPLICATE_GROUP;
		if ("REMOVED_FROM_GROUP".equalsIgnoreCase(name))
			return REMOVED_FROM_GROUP;
		if ("NOT_SUPPORTED".equalsIgnoreCase(name))
			return NOT_SUPPORTED;
		if ("AMBIGUOUS_NAME".equalsIgnoreCase(name))
			return AMBIGUOUS_NAME;
		if ("EXTERNAL_NETWORK_UNAVAILABLE".equalsIgnoreCase(name))
			return EXTERNAL_NETWORK_UNAVAILABLE;
		if ("LISTEN_ONLY".equalsIgnoreCase(name))
			return LISTEN_ONLY;
		if ("TRY_AGAIN".equalsIgnoreCase(name))
			return TRY_AGAIN;
		if ("IDLE_TIMEOUT".equalsIgnoreCase(name))
			return IDLE_TIMEOUT;
		if ("TARGET_NOT_FOUND".equalsIgnoreCase(name))
			return TARGET_NOT_FOUND;
		if ("USER_INITIATED_WITH_BLOCK".equalsIgnoreCase(name))
			return USER_INITIATED_WITH_BLOCK;
		// Reached for null, for unmatched names and for "UNKNOWN", which therefore gives -1 rather
		// than 0, so getValue(getName(0)) is -1.
		return -1;
	}
}
