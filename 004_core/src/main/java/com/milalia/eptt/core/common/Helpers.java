/*
 * Static helpers for hex text, byte and string conversion, and limits and validation for user and
 * group names. A single static systemEncoding is shared by the conversion methods without an
 * explicit encoding and by every limit and validity check. It is ISO-8859-1 until
 * setSystemEncoding switches it, so the same name can pass under one setting and fail under the
 * other. Validation checks length first, then whether the charset can encode the text, then a
 * per-character allow list that differs by encoding.
 */
package com.milalia.eptt.core.common;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

public class Helpers {

    private static Charset iso88591charset = Charset.forName("ISO-8859-1");
    private static Charset utf8charset = Charset.forName("UTF-8");
    private static Charset systemEncoding = iso88591charset;

    public static String toHexString(byte[] data) {
        return toHexString(data, 0, data.length);
    }

    /**
     * Output is uppercase, two digits per byte, high nibble first. Byte 0xAB masks to 171; 171/16
     * = 10 gives 'A' and 171%16 = 11 gives 'B'. The & 0xff maps negative bytes into 0..255 so the
     * index stays inside the 16-entry table.
     */
    public static String toHexString(byte[] data, int offset, int length) {
        char[] values = new char[16];
        for (int i = 0; i < 10; i++) {
            values[i] = (char) ('0' + i);
        }
        for (int i = 0; i < 6; i++) {
            values[i + 10] = (char) ('A' + i);
        }

        String result = "";
        for (int i = offset; i < offset + length; i++) {
            int index = data[i] & 0xff;
            result += values[index / 16];
            result += values[index % 16];
        }
        return result;
    }

    /**
     * Integer.toHexString gives lowercase digits with no sign, so a negative int already has 8
     * digits. Smaller values are left-padded with zeros: 255 becomes "0x000000ff".
     */
    public static String toFixedHexString(int value) {
        String hex = Integer.toHexString(value);
        while (hex.length() < 8) {
            hex = "0" + hex;
        }
        return "0x" + hex;
    }

    /**
     * Reads the string as pairs of hex digits into length/2 bytes. A pair that fails to parse
     * leaves 0 in its slot, but index still advances so later bytes stay aligned: "0Gff" gives {0,
     * -1}. Each step reads two characters, so an odd-length string throws
     * StringIndexOutOfBoundsException on its last one.
     */
    public static byte[] toBytes(final String value) {
        if (value == null) {
            return null;
        }
        int len = value.length();
        byte[] ret = new byte[len / 2];
        int index = 0;
        for (int i = 0; i < len; i += 2) {
            String tmp = value.substring(i, i + 2);
            try {
                int v = Integer.parseInt(tmp, 16);
                ret[index] = (byte) v;
            } catch (NumberFormatException e) {
            }
            index++;
        }
        return ret;
    }

    /**
     * Only the exact strings "utf8" and "iso-latin-1" switch the setting; anything else, including
     * null, keeps the current one. The change is global and affects every later call that reads
     * systemEncoding.
     */
    public static void setSystemEncoding(String encoding) {
        if ("utf8".equals(encoding)) {
            systemEncoding = utf8charset;
        } else if ("iso-latin-1".equals(encoding)) {
            systemEncoding = iso88591charset;
        }
    }

    /**
     * Reports "iso-latin-1" for any charset other than UTF-8.
     */
    public static String getSystemEncoding() {
        if (systemEncoding == utf8charset) {
            return "utf8";
        }
        return "iso-latin-1";
    }

    public static String byteArrayToString(byte[] bytes) {
        return new String(bytes, systemEncoding);
    }

    public static String byteArrayToString(byte[] bytes, int offset, int len) {
        return new String(bytes, offset, len, systemEncoding);
    }

    /**
     * Any encoding name other than "utf8" decodes as ISO-8859-1, regardless of systemEncoding.
     */
    public static String byteArrayToString(byte[] bytes, int offset, int len, String encoding) {
        if ("utf8".equals(encoding)) {
            return new String(bytes, offset, len, utf8charset);
        } else {
            return new String(bytes, offset, len, iso88591charset);
        }
    }

    public static byte[] stringToByteArray(String text) {
        return text.getBytes(systemEncoding);
    }

    /**
     * As with decoding, any name other than "utf8" encodes as ISO-8859-1.
     */
    public static byte[] stringToByteArray(String text, String encoding) {
        if ("utf8".equals(encoding)) {
            return text.getBytes(utf8charset);
        } else {
            return text.getBytes(iso88591charset);
        }
    }

    /**
     * The limits follow systemEncoding: 24 characters and 72 bytes under UTF-8, 16 for both under
     * ISO-8859-1. The validation methods below apply the same figures.
     */
    public static int getUsernameLenMax() {
        if (systemEncoding == utf8charset) {
            return 24;
        }
        return 16;
    }

    public static int getUsernameBytesMax() {
        if (systemEncoding == utf8charset) {
            return 72;
        }
        return 16;
    }

    /**
     * Under UTF-8 a name must fit both limits, with length counted in UTF-16 chars. Under
     * ISO-8859-1 only length is checked, since each encodable char takes one byte there. Example:
     * 20 chars that take three UTF-8 bytes each make 60 bytes and pass; 25 ASCII chars fail the
     * length check.
     */
    static boolean isValidUsername(String username) {
        if (systemEncoding == utf8charset) {
            if (username.length() > 24) {
                return false;
            }
            if (username.getBytes(systemEncoding).length > 72) {
                return false;
            }
        } else if (systemEncoding == iso88591charset) {
            if (username.length() > 16) {
                return false;
            }
        }

        return isStringValidUserOrGroupName(username);
    }

    public static int getGroupNameLenMax() {
        if (systemEncoding == utf8charset) {
            return 24;
        }
        return 16;
    }

    public static int getGroupNameBytesMax() {
        if (systemEncoding == utf8charset) {
            return 72;
        }
        return 16;
    }


    /**
     * The display limits are fixed and do not follow systemEncoding.
     */
    public static int getGroupNameDisplayLenMax() {
        return 33;
    }

    public static int getGroupNameByteDisplayLenMax() {
        return 99;
    }

    /**
     * Same limits and checks as isValidUsername, applied to group names.
     */
    static boolean isValidGroupName(String groupName) {
        if (systemEncoding == utf8charset) {
            if (groupName.length() > 24) {
                return false;
            }
            if (groupName.getBytes(systemEncoding).length > 72) {
                return false;
            }
        } else if (systemEncoding == iso88591charset) {
            if (groupName.length() > 16) {
                return false;
            }
        }
        return isStringValidUserOrGroupName(groupName);
    }

    private static boolean isStringValidUserOrGroupName(String value) {
        // The encoder rejects characters the current charset cannot represent before the
        // per-character rules run. In the UTF-8 branch i steps one char at a time, so for a
        // surrogate pair codePointAt returns the full code point, then the lone low surrogate.
        // Both exceed 255 and are accepted.
        CharsetEncoder encoder = systemEncoding.newEncoder();

        if (encoder.canEncode(value) == false) {
            return false;
        }

        for (int i = 0; i < value.length(); i++) {
            if (systemEncoding == utf8charset) {
                int utf8char = value.codePointAt(i);
                if (isUtf8CharacterValidUserOrGroupName(utf8char) == false) {
                    return false;
                }
            } else {
                char isochar = value.charAt(i);
                if (isIsoLatin1CharacterValidUserOrGroupName(isochar) == false) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Allows ASCII letters, digits and '.', plus 0xC0 to 0xFF except 0xD7 and 0xF7 (the 'ß' bound
     * is 0xDF). Space and all other punctuation are rejected, a narrower set than the UTF-8 rule.
     */
    private static boolean isIsoLatin1CharacterValidUserOrGroupName(char value) {
        if ((value >= 'A' && value <= 'Z') || (value >= 'a' && value <= 'z') ||
            (value >= '0' && value <= '9') || value == '.' ||
            (value >= 0xC0 && value <= 0xD6) || (value >= 0xD8 && value <='ß') ||
            (value >= 0xE0 && value <= 0xF6) || (value >= 0xF8 && value <= 0xFF)) {
            return true;
        }
        return false;
    }

    // Allowed characters up to 255; anything above 255 is allowed:
    //        '!' [33]
    //        '#' [35]
    //        '$' [36]
    //        '&' [38]
    //        ''' [39]
    //        '*' [42]
    //        '+' [43]
    //        '-' [45]
    //        '.' [46]
    //        '/' [47]
    //        '0'-'9' [48-57]
    //        '=' [61]
    //        '?' [63]
    //        'A'-'Z' [65-90]
    //        '^' [94]
    //        '_' [95]
    //        '`' [96]
    //        'a'-'z' [97-122]
    //        '{' [123]
    //        '|' [124]
    //        '}' [125]
    //        '~' [126]
    //        [192-214]
    //        [216-223]
    //        [224-246]
    //        [248-255]
    public static boolean isUtf8CharacterValidUserOrGroupName(int value) {
        // Characters up to 255 that are not listed, such as space, '@', '%' and ':', return false.
        // A name that passes therefore holds none of the separators that GroupList.Entry splits on
        // or that GroupMemberList parses by.
        if (value <= 255) {
            if ((value >= 'A' && value <= 'Z') || (value >= 'a' && value <= 'z') ||
                (value >= '0' && value <= '9') || value == '.' || value == '!' ||
                value == '#' ||  value == '$' || value == '&' || value == '\'' ||
                value == '*' || value == '+' || value == '-' || value == '/' ||
                value == '=' || value == '?' || value == '^' || value == '_' ||
                value == '`' || value == '{' || value == '|' || value == '}' ||
                value == '~' ||
                (value >= 0xC0 && value <= 0xD6) || (value >= 0xD8 && value <= 0xDF) ||
                (value >= 0xE0 && value <= 0xF6) || (value >= 0xF8 && value <= 0xFF)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes only the space character, not tabs or other whitespace, from both strings, then
     * compares exactly. A null argument gives false, even when both are null. Example: "a b" and
     * "ab " are equal.
     */
    public static boolean stringEqualsNoSpace(String one, String two) {
        if (one == null || two == null) {
            return false;
        }

        String tmpOne = one.replaceAll(" ", "");
        String tmpTwo = two.replaceAll(" ", "");

        return tmpOne.equals(tmpTwo);
    }
    
    /**
     * Case-sensitive equals on name, returning at the first match. An empty array gives false.
     */
    public static boolean hasDuplicateUsername(Participant[] participants,
                                               Participant participant) 
    {
        for (Participant p : participants) {
            if (p.name.equals(participant.name)) { 
                return true;
            }
        }
        return false;
    }
}
