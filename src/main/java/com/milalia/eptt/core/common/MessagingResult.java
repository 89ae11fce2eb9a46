/*
 * Integer result codes for messaging operations with conversion to and from their names; the codes
 * form two blocks, 0–5 and 100–105.
 */
package com.milalia.eptt.core.common;

public final class MessagingResult {
	public static final int SUCCESS                 = 0;
	public static final int AUTHENTICATION_FAILURE  = 1;
	public static final int COMMAND_FAILURE         = 2;
	public static final int INVALID_PARAMS          = 3;
	public static final int INVALID_MID             = 4;
	public static final int NOT_ALLOWED             = 5;

	public static final int BAD_RESPONSE            = 100;
	public static final int UNKNOWN_FAILURE         = 101;
	public static final int NOT_FOUND               = 102;
	public static final int NO_RECIPIENTS           = 103;
	public static final int NO_VALID_RECIPIENTS     = 104;
    public static final int GROUP_BLOCKED           = 105;

	/**
	 * Maps a code to its constant name; any code outside the twelve defined ones, including -1,
	 * yields "UNKNOWN". For example, 105 gives "GROUP_BLOCKED".
	 */
	public static String getName(int result) {
		return switch (result) {
            case SUCCESS -> "SUCCESS";
            case AUTHENTICATION_FAILURE -> "AUTHENTICATION_FAILURE";
            case COMMAND_FAILURE -> "COMMAND_FAILURE";
            case INVALID_PARAMS -> "INVALID_PARAMS";
            case INVALID_MID -> "INVALID_MID";
            case NOT_ALLOWED -> "NOT_ALLOWED";
            case BAD_RESPONSE -> "BAD_RESPONSE";
            case UNKNOWN_FAILURE -> "UNKNOWN_FAILURE";
            case NOT_FOUND -> "NOT_FOUND";
            case NO_RECIPIENTS -> "NO_RECIPIENTS";
            case NO_VALID_RECIPIENTS -> "NO_VALID_RECIPIENTS";
            case GROUP_BLOCKED -> "GROUP_BLOCKED";
            default -> "UNKNOWN";
        };
    }

	/**
	 * Inverse of getName by exact, case-sensitive match, returning -1 for anything else, so the
	 * "UNKNOWN" that getName produces maps to -1 rather than back to a code. A null argument
	 * throws NullPointerException, as any switch on a null String does. Round trip: "NOT_FOUND"
	 * gives 102, and getName(102) gives "NOT_FOUND".
	 */
	public static int parseString(String result) {
		return switch (result) {
            case "SUCCESS" -> SUCCESS;
            case "AUTHENTICATION_FAILURE" -> AUTHENTICATION_FAILURE;
            case "COMMAND_FAILURE" -> COMMAND_FAILURE;
            case "INVALID_PARAMS" -> INVALID_PARAMS;
            case "INVALID_MID" -> INVALID_MID;
            case "NOT_ALLOWED" -> NOT_ALLOWED;
            case "BAD_RESPONSE" -> BAD_RESPONSE;
            case "UNKNOWN_FAILURE" -> UNKNOWN_FAILURE;
            case "NOT_FOUND" -> NOT_FOUND;
            case "NO_RECIPIENTS" -> NO_RECIPIENTS;
            case "NO_VALID_RECIPIENTS" -> NO_VALID_RECIPIENTS;
            case "GROUP_BLOCKED" -> GROUP_BLOCKED;
            default -> -1;
        };
	}
}
