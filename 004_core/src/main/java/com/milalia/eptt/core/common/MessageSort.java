/*
 * Maps the two sort orders to and from their names: toString treats any value other than ASC as
 * DESC, and parseString returns -1 for anything else, including null.
 */
package com.milalia.eptt.core.common;

public final class MessageSort {

	public static final int ASC = 0;
	public static final int DESC = 1;
	
	public static final String toString(int sort)
	{
		if(sort == ASC)
			return "ASC";
		else
			return "DESC";
	}
	
	public static final int parseString(String sort)
	{
		if("ASC".equals(sort))
			return ASC;
		else if("DESC".equals(sort))
			return DESC;
		else
			return -1;
	}
}
