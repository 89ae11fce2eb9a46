/*
 * Character checks for user-entered text: ASCII letters, digits, the period and the Latin-1
 * accented letters, leaving out the multiplication and division signs at 0xD7 and 0xF7.
 */
package com.milalia.eptt.jcommon;

import java.util.Arrays;

public class Internationalization {

	private static char[] validChars_;

	private static boolean isCharacterValidUserInput(char c) {
		if (c >= 'A' && c <= 'Z' ||
			c >= 'a' && c <= 'z' ||
			c >= '0' && c <= '9' ||
			c == '.'||
			c >= '\u00C0' && c <= '\u00D6' ||
			c >= '\u00D8' && c <= '\u00DF' ||
			c >= '\u00E0' && c <= '\u00F6' ||
			c >= '\u00F8' && c <= '\u00FF') { //foreign language letters 
			return true;
		}
		return false;
	}

	public static boolean isStringValidUserInput(String s) {
		int len = s.length();
		for(int i = 0; i < len; i++) {
			char c = s.charAt(i);
			if (isCharacterValidUserInput(c) == false) {
				return false;
			}
		}
		return true;
	}

	public static char[] getValidUserInputCharacters() {
		if (validChars_ == null) {
			int count = 0;
			// Scans all 256 Latin-1 code points once and trims the result to the 125 that pass;
			// the array is cached, and each call returns that same array.
			validChars_ = new char[256];
			for(int i = 0; i < 256; i++) {
				if (isCharacterValidUserInput((char) i)) {
					validChars_[count++] = (char) i;
				}
			}
			validChars_ = Arrays.copyOf(validChars_, count);
		}
		return validChars_;
	}

	public static String getHomologatedStr(String str, String characterToChangeInvalidCh) {
		if (str != null) {
			// Uses a narrower ASCII set than isCharacterValidUserInput: it keeps '-' but replaces
			// accented letters, and because it goes through String.replaceAll, '$' or '\' in the
			// replacement are treated specially.
			return str.replaceAll("[^A-Za-z0-9.-]", characterToChangeInvalidCh);
		}
		return str;
	}
}
