/*
 * Defines integer result codes 0 to 17 for list operations and converts between each code and its
 * constant name. getName and parseString are inverses over these 18 codes: for each constant,
 * parseString(getName(code)) returns the code.
 */
package com.milalia.eptt.core.common;

public final class ListManagementResult {
	
	/**
	 * The values run without gaps from 0. A new code needs a case in both getName and parseString
	 * to round-trip.
	 */
	public static final int SUCCESS = 0;
	public static final int CANCELED = 1;
	public static final int FAILURE_USER_AUTHENTICATION = 2;
	public static final int FAILURE_NOT_ALLOWED = 3;
	public static final int FAILURE_NAME_UNKNOWN = 4;
	public static final int FAILURE_SERVER_UNAVAILABLE = 5;
	public static final int FAILURE_OUT_OF_MEMORY = 6;
	public static final int FAILURE_CONTACT_LIST_FULL = 7;
	public static final int FAILURE_GROUP_LIST_FULL = 8;
	public static final int FAILURE_GROUP_MEMBER_LIST_FULL = 9;
	public static final int FAILURE_GLOBAL_LIST_FULL = 10;
	public static final int FAILURE_INVALID_GROUP_NAME = 11;
	public static final int FAILURE_GROUP_DELETE_VIOLATION = 12;
	public static final int FAILURE_NO_RESULTS = 13;
	public static final int FAILURE_UNKNOWN = 14;
	public static final int FAILURE_USERNAME_TAKEN = 15;
	public static final int BULK_CONTACT_NONE_FOUND = 16;
	public static final int FAILURE_DUPLICATE_NAME = 17;
	
	/**
	 * Any value outside 0 to 17 gives "UNKNOWN". That is different from FAILURE_UNKNOWN (14),
	 * whose name is "FAILURE_UNKNOWN".
	 */
	public static String getName( int result )
	{
		switch(result)
		{
			case SUCCESS:
				return "SUCCESS";
			case CANCELED:
				return "CANCELED";
			case FAILURE_USER_AUTHENTICATION:
				return "FAILURE_USER_AUTHENTICATION";
			case FAILURE_NOT_ALLOWED:
				return "FAILURE_NOT_ALLOWED";
			case FAILURE_NAME_UNKNOWN:
				return "FAILURE_NAME_UNKNOWN";
			case FAILURE_SERVER_UNAVAILABLE:
				return "FAILURE_SERVER_UNAVAILABLE";
			case FAILURE_OUT_OF_MEMORY:
				return "FAILURE_OUT_OF_MEMORY";
			case FAILURE_CONTACT_LIST_FULL:
				return "FAILURE_CONTACT_LIST_FULL";
			case FAILURE_GROUP_LIST_FULL:
				return "FAILURE_GROUP_LIST_FULL";
			case FAILURE_GROUP_MEMBER_LIST_FULL:
				return "FAILURE_GROUP_MEMBER_LIST_FULL";
			case FAILURE_GLOBAL_LIST_FULL:
				return "FAILURE_GLOBAL_LIST_FULL";
			case FAILURE_INVALID_GROUP_NAME:
				return "FAILURE_INVALID_GROUP_NAME";
			case FAILURE_GROUP_DELETE_VIOLATION:
				return "FAILURE_GROUP_DELETE_VIOLATION";
			case FAILURE_NO_RESULTS:
				return "FAILURE_NO_RESULTS";
			case FAILURE_UNKNOWN:
				return "FAILURE_UNKNOWN";
			case FAILURE_USERNAME_TAKEN:
				return "FAILURE_USERNAME_TAKEN";
			case BULK_CONTACT_NONE_FOUND:
				return "BULK_CONTACT_NONE_FOUND";
			case FAILURE_DUPLICATE_NAME:
				return "FAILURE_DUPLICATE_NAME";
		}
		return "UNKNOWN";
	}
	
	public static final int parseString( String value )
	{
		// Names are matched exactly and case-sensitively. Anything else returns -1, which is not
		// one of the codes, and a null value throws because equals is called on it.
		if(value.equals("SUCCESS"))
			return SUCCESS;
		if(value.equals("CANCELED"))
			return CANCELED;
		if(value.equals("FAILURE_USER_AUTHENTICATION"))
			return FAILURE_USER_AUTHENTICATION;
		if(value.equals("FAILURE_NOT_ALLOWED"))
			return FAILURE_NOT_ALLOWED;
		if(value.equals("FAILURE_NAME_UNKNOWN"))
			return FAILURE_NAME_UNKNOWN;
		if(value.equals("FAILURE_SERVER_UNAVAILABLE"))
			return FAILURE_SERVER_UNAVAILABLE;
		if(value.equals("FAILURE_OUT_OF_MEMORY"))
			return FAILURE_OUT_OF_MEMORY;
		if(value.equals("FAILURE_CONTACT_LIST_FULL"))
			return FAILURE_CONTACT_LIST_FULL;
		if(value.equals("FAILURE_GROUP_LIST_FULL"))
			return FAILURE_GROUP_LIST_FULL;
		if(value.equals("FAILURE_GROUP_MEMBER_LIST_FULL"))
			return FAILURE_GROUP_MEMBER_LIST_FULL;
		if(value.equals("FAILURE_GLOBAL_LIST_FULL"))
			return FAILURE_GLOBAL_LIST_FULL;
		if(value.equals("FAILURE_INVALID_GROUP_NAME"))
			return FAILURE_INVALID_GROUP_NAME;
		if(value.equals("FAILURE_GROUP_DELETE_VIOLATION"))
			return FAILURE_GROUP_DELETE_VIOLATION;
		if(value.equals("FAILURE_NO_RESULTS"))
			return FAILURE_NO_RESULTS;
		if(value.equals("FAILURE_UNKNOWN"))
			return FAILURE_UNKNOWN;
		if(value.equals("FAILURE_USERNAME_TAKEN"))
			return FAILURE_USERNAME_TAKEN;
		if(value.equals("BULK_CONTACT_NONE_FOUND"))
			return BULK_CONTACT_NONE_FOUND;
		if(value.equals("FAILURE_DUPLICATE_NAME"))
			return FAILURE_DUPLICATE_NAME;
		return -1;
	}
}
