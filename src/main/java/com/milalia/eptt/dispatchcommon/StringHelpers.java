package com.milalia.eptt.dispatchcommon;

import com.milalia.eptt.core.common.MessageParticipant;

import java.io.UnsupportedEncodingException;

public class StringHelpers {
	  private static final byte[] HEX_CHAR_TABLE = {(byte)'0', (byte)'1', (byte)'2', (byte)'3',
	      (byte)'4', (byte)'5', (byte)'6', (byte)'7',
	      (byte)'8', (byte)'9', (byte)'A', (byte)'B',
	      (byte)'C', (byte)'D', (byte)'E', (byte)'F'};

	  /**
	   * Generate a string from an array of bytes.  This will be a list
	   * where each byte will have an equivalent two characters, their Hex values.
	   *
	   * @param blob is byte array to be converted into a hex string.  Must not
	   *             be null
	   * @return Returns a hex string.
	   * @exception UnsupportedEncodingException
	   */
	  public static String getHexString(byte[] blob)
	  throws UnsupportedEncodingException {
	    byte[]  out = new byte[2 * blob.length];
	    int pos = 0;
	    for (byte b : blob) {
	      // The mask keeps negative bytes in 0..255. For example, {0x0F, (byte)0xA0} gives "0FA0".
	      int hb = (int)b & 0xFF;
	      out[pos++] = HEX_CHAR_TABLE[hb >>> 4];
	      out[pos++] = HEX_CHAR_TABLE[hb & 0xF];
	    }
	    return new String(out, "ASCII");
	  }

	  public static String makeCommaSeparatedList(MessageParticipant[] receivers) {
			String list = "";

			if (receivers != null) {
				for (int i = 0; i < receivers.length; i++) {
					if (receivers[i] != null) {
						// Null entries are skipped. The separator is added only once the list
						// already holds text.
						list += !list.isEmpty() ? (", " + receivers[i].username) : receivers[i].username;
					}
				}
			}

			return list;
		}

		public static String formatPhoneNumber(String pn) {
			String formattedPN = null;

			// A number starting with "000" is treated as no number.
			if (pn == null || pn.isEmpty() || pn.startsWith("000")) {
				return "";
			} else if (pn.length() == 10) {
				// "5551234567" becomes "(555) 123-4567", and seven digits "5551234" become
				// "555-1234". Any other length is returned unchanged.
				formattedPN = "(" + pn.substring(0, 3) + ") " + pn.substring(3,6) + "-" + pn.substring(6);
			} else if (pn.length() == 7) {
				formattedPN = pn.substring(0,3) + "-" + pn.substring(3);
			} else {
				formattedPN = pn;
			}

			return formattedPN;
		}
		
}
