/*
 * Defines message types as bit flags, with matching MIME strings. toString joins the names of
 * every set flag, so 3 gives "TEXTIMAGE" and 0 gives an empty string. parseString accepts only a
 * single exact name and returns -1 otherwise, including for "TEXTIMAGE".
 */
package com.milalia.eptt.core.common;

public class MessageType
{
	public static final int TEXT = 0x1;
	public static final int IMAGE = 0x2;
	
	public static final String MIME_TYPE_TEXT = "text/plain";
	public static final String MIME_TYPE_IMAGE = "image/jpeg";
	
	public static String toString(int msgType)
	{
		return ((msgType & TEXT) == TEXT? "TEXT" : "")+((msgType & IMAGE) == IMAGE? "IMAGE" : "");
	}
	
	public static int parseString(String msgType)
	{
		if("TEXT".equals(msgType))
		{
			return TEXT;
		}
		else if("IMAGE".equals(msgType))
		{
			return IMAGE;
		}
		else
		{
			return -1;
		}
	}
}
