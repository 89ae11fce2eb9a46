/*
 * Converts message status codes to and from names, defaulting to UNOPENED in both directions. An
 * unknown code prints as "UNOPENED", and fromString ignores case, so "opened" gives OPENED while
 * null or unknown text gives UNOPENED.
 */
package com.milalia.eptt.core.common;

public class MessageStatus
{
	public static final int UNOPENED = 0;
	public static final int OPENED = 1;
	public static final int DELETED = 2;
	
	
	public static String toString(int status)
	{
		if(status == OPENED)
		{
			return "OPENED";
		}
		else if(status == DELETED)
		{
			return "DELETED";
		}
		else
		{
			return "UNOPENED";
		}
	}
	
	public static int fromString(String status)
	{
		if("OPENED".equalsIgnoreCase(status))
		{
			return OPENED;
		}
		else if("DELETED".equalsIgnoreCase(status))
		{
			return DELETED;
		}
		else
		{
			return UNOPENED;
		}
	}
	
	
	
}
