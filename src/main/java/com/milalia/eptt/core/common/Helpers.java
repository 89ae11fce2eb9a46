/*
 * Static helpers for hex conversion, converting between strings and bytes in a chosen charset, and
 * checking user names, group names and activation codes. One shared static field, systemEncoding,
 * drives everything that has no explicit encoding argument: the default byteArrayToString and
 * stringToByteArray overloads, the name length limits and which per-character rule applies.
 * setSystemEncoding switches that field between UTF-8 and ISO-8859-1, so results depend on its
 * value at the moment of each call. Overloads that take an encoding string use UTF-8 only for
 * "utf8" and ISO-8859-1 for anything else. Packet calls these conversions for every string field
 * it packs or unpacks.
 */
package com.milalia.eptt.core.common;

import java.nio.charset.Charset;

public class Helpers {
    private final static Charset iso88591charset = Charset.forName("ISO-8859-1");
    private final static Charset utf8charset = Charset.forName("UTF-8");
    /**
     * Starts as ISO-8859-1 until setSystemEncoding selects UTF-8. It is a plain static shared by
     * every method here, with no locking around reads or writes.
     */
    private static Charset systemEncoding = iso88591charset;

    public static String toHexString(byte[] buffer) {
        return toHexString(buffer, 0, buffer.length);
    }

    public static String toHexString(byte[] buffer, int offset, int count) {
        // Lookup table of the sixteen uppercase hex digits, built from the ASCII codes of '0'
        // (0x30) and 'A' (0x41). It is rebuilt on every call.
        final char index[] = new char[16];
        for (int i = 0; i < 10; i++) {
            index[i] = (char)(i + 0x30);
        }
        for (int i = 0; i < 6; i++) {
            index[i + 10] = (char)(i + 0x41);
        }

        StringBuilder builder = new StringBuilder();
        // Each byte gives two characters, high nibble first, so the result is 2 * count long.
        // offset + count must stay within the array.
        for (int i = offset; i < offset + count; i++) {
            // Masking turns the signed byte into 0..255. For example byte -1 becomes 255, and
            // 255/16 and 255%16 both pick index[15], giving "FF"; without the mask the index would
            // be negative.
            int b = buffer[i] & 0xff;
            builder.append(index[b / 16]);
            builder.append(index[b % 16]);
        }

        return builder.toString();
    }

    public static String toFixedHexString(int buffer){
        // Integer.toHexString treats the int as unsigned and uses lowercase letters. So -1 gives
        // "0xffffffff", and 255 is padded to "0x000000ff".
        String result = Integer.toHexString(buffer);
        while(result.length() < 8) {
            result = "0" + result;
        }

        return "0x" + result;
    }

    // Pass a string in HEX format
    public static byte[] toBytes(String source) {
        if (source == null) {
            return null;
        }

        // Each pair of hex characters becomes one byte, for example "0A1f" gives {0x0A, 0x1F}.
        int byteArrayLength = source.length() / 2;
        byte[] byteArray = new byte[byteArrayLength];

        int idx = 0;
        for (int i = 0; i < source.length(); i += 2) {
            String temp = source.substring(i, i + 2);

            int x = 0;
            // A pair that is not valid hex leaves that byte at 0, but idx still advances, so later
            // bytes keep their positions.
            try {
                x = Integer.parseInt(temp, 16);
                byteArray[idx] = (byte)x;
            } catch (NumberFormatException ignored) {
                // Do Nothing
            }

            idx += 1;
        }

        return byteArray;
    }

    /**
     * Only the exact strings "utf8" and "iso-latin-1" change the encoding. Any other value,
     * including null, leaves the current one in place.
     */
    public static void setSystemEncoding(String encoding) {
        if ("utf8".equals(encoding)) {
            systemEncoding = utf8charset;
        } else if ("iso-latin-1".equals(encoding)) {
            systemEncoding = iso88591charset;
        }
    }

    /**
     * Gives back setSystemEncoding's names. Any charset other than UTF-8 reports "iso-latin-1".
     */
    public static String getSystemEncoding() {
        if (systemEncoding == utf8charset) {
            return "utf8";
        }

        return "iso-latin-1";
    }

    public static String byteArrayToString(byte[] input) {
        return new String(input, systemEncoding);
    }

    public static String byteArrayToString(byte[] input, int offset, int count) {
        return new String(input, offset, count, systemEncoding);
    }

    /**
     * The explicit encoding applies to this call only and leaves systemEncoding untouched. Any
     * name other than "utf8", including null, decodes as ISO-8859-1.
     */
    public static String byteArrayToString(byte[] input, int offset, int count, String encoding) {
        if ("utf8".equals(encoding)) {
            return new String(input, offset, count, utf8charset);
        } else {
            return new String(input, offset, count, iso88591charset);
        }
    }

    /**
     * Under ISO-8859-1, String.getBytes substitutes a replacement byte for characters outside the
     * charset rather than failing. That is why the name validators check canEncode separately.
     */
    public static byte[] stringToByteArray(String input) {
        return input.getBytes(systemEncoding);
    }

    public static byte[] stringToByteArray(String input, String encoding) {
        if ("utf8".equals(encoding)) {
            return input.getBytes(utf8charset);
        } else {
            return input.getBytes(iso88591charset);
        }
    }

    /**
     * Character limit that pairs with getUsernameBytesMax. isValidUsername repeats the same 24/72
     * and 16 figures inline rather than calling these methods.
     */
    public static int getUsernameLenMax() {
        if (systemEncoding == utf8charset) {
            // Max UTF8 Char: 3
            // Max Chars 24 => 24 * 3 = 72 bytes
            return 24;
        }

        // Max Bytes: 16
        // 1 char = 1 byte
        return 16;
    }

    public static int getUsernameBytesMax() {
        if (systemEncoding == utf8charset) {
            // 24 * UTF8-Char(3) = 72
            return 72;
        }

        // 1 char = 1 byte
        return 16;
    }

    /**
     * Length limits are checked first, then the shared character rules. length() counts UTF-16
     * units, so in UTF-8 mode the 24-unit limit and the 72-byte limit are two separate tests. For
     * example, 24 characters of three bytes each make exactly 72 bytes and pass.
     */
    static boolean isValidUsername(String username) {
        if (systemEncoding == utf8charset) {
            // Max UTF8 Char: 3
            // Max Chars 24 => 24 * 3 = 72 bytes
            if (username.length() > 24) {
                return false;
            }

            if (username.getBytes(systemEncoding).length > 72) {
                return false;
            }
        } else if (systemEncoding == iso88591charset) {
            // Max Bytes: 16
            // 1 char = 1 byte
            if (username.length() > 16) {
                return false;
            }
        }

        return Helpers.isStringValidUserOrGroupName(username);
    }

    public static int getGroupNameLenMax() {
        if (systemEncoding == utf8charset) {
            // Max UTF8 Char: 3
            // Max Chars 24 => 24 * 3 = 72 bytes
            return 24;
        }

        // Max Bytes: 16
        // 1 char = 1 byte
        return 16;
    }

    public static int getGroupNameBytesMax() {
        if (systemEncoding == utf8charset) {
            // 24 * UTF8-Char(3) = 72
            return 72;
        }

        // 1 char = 1 byte
        return 16;
    }

    /**
     * Display limits are fixed and ignore systemEncoding. 99 is 33 characters times 3 bytes.
     */
    public static int getGroupNameDisplayLenMax() {
        return 33;
    }

    public static int getGroupNameByteDisplayLenMax() {
        return 99;
    }

    /**
     * Applies the same limits and character rules as isValidUsername.
     */
    static boolean isValidGroupName(String group) {
        if (systemEncoding == utf8charset) {
            // Max UTF8 Char: 3
            // Max Chars 24 => 24 * 3 = 72 bytes
            if (group.length() > 24) {
                return false;
            }

            if (group.getBytes(systemEncoding).length > 72) {
                return false;
            }
        } else if (systemEncoding == iso88591charset) {
            // Max Bytes: 16
            // 1 char = 1 byte
            if (group.length() > 16) {
                return false;
            }
        }

        return Helpers.isStringValidUserOrGroupName(group);
    }

    // Valid Username/Group characters:
    //      Alpha-numeric and period for any ASCII char (UTF8 also allows some special characters)
    //      Values 192-255, except 215 and 247
    //      Values > 255 only when the system encoding can encode them (UTF8)
    private static boolean isStringValidUserOrGroupName(String name) {
        // Check what we can encode against the common platform charset (UTF8 or ISO-LATIN)
        if (!systemEncoding.newEncoder().canEncode(name)) {
            // Iso cannot encode values > 255
            return false;
        }

        // Per character checks
        for (int i = 0; i < name.length(); i++) {
            // An empty name skips this loop. Otherwise the UTF-8 branch reads the code point at
            // each char index. The ISO branch reads raw chars, which canEncode has already limited
            // to 0..255.
            if (systemEncoding == utf8charset) {
                if (!isUtf8CharacterValidUserOrGroupName(name.codePointAt(i))) {
                    return false;
                }
            } else {
                if (!isIsoLatin1CharacterValidUserOrGroupName(name.charAt(i))) {
                    return false;
                }
            }
        }

        return true;
    }

    public static boolean isIsoLatin1CharacterValidUserOrGroupName(char c) {
        // Accepts ASCII letters, digits and '.', plus 192..255 except 215 and 247. '-', '_' and
        // space all fail.
        if ((c >= 'A' && c <= 'Z') ||
                (c >= 'a' && c <= 'z') ||
                (c >= '0' && c <= '9') ||
                (c == '.') ||
                (c >= 192 && c <= 214) ||
                (c >= 216 && c <= 223) ||
                (c >= 224 && c <= 246) ||
                (c >= 248 && c <= 255)) {
            return true;
        }
        return false;
    }

    public static boolean isUtf8CharacterValidUserOrGroupName(int c) {   // c is code point (int value of char)
        // Any code point above 255 is accepted outright. Below that, the ISO rule applies plus the
        // listed punctuation, so '-' or '_' passes here but not in ISO mode, while space and '@'
        // fail in both.
        if (c > 255 ||
                ((c >= 'A' && c <= 'Z') ||
                (c >= 'a' && c <= 'z') ||
                (c >= '0' && c <= '9') ||
                (c == '.') ||
                // Additional special characters
                (c == '!') ||
                (c == '#') ||
                (c == '$') ||
                (c == '&') ||
                (c == '\'') ||
                (c == '*') ||
                (c == '+') ||
                (c == '-') ||
                (c == '/') ||
                (c == '=') ||
                (c == '?') ||
                (c == '^') ||
                (c == '_') ||
                (c == '`') ||
                (c == '{') ||
                (c == '|') ||
                (c == '}') ||
                (c == '~') ||
                (c >= 192 && c <= 214) ||
                (c >= 216 && c <= 223) ||
                (c >= 224 && c <= 246) ||
                (c >= 248 && c <= 255))) {
            return true;
        }
        return false;
    }

    public static boolean stringEqualsNoSpace(String a, String b) {
        if (a == null || b == null) {
            return false;
        }

        // Only the plain space character is removed from both strings, so "a b" equals "ab" but a
        // tab still counts. A null on either side gives false.
        return (a.replaceAll(" ","").equals(b.replaceAll(" ", "")));
    }

    public static boolean hasDuplicateUsername(Participant[] participant, Participant myself) {

        // Check to see if any other participant has the same username as myself
        for(Participant p : participant){
            if (p.name.equals(myself.name)){
                return true;
            }
        }

        return false;
    }

    public static boolean isStringValidActivationCode(String code) {
        if (code == null) {
            return false;
        }

        char c;
        for (int i=0; i < code.length(); i++) {
            c = code.charAt(i);
            // Same ASCII letters, digits and '.' as the ISO name rule, but without the 192..255
            // range. null fails, while an empty string passes.
            if ((c >= 'A' && c <= 'Z') ||
                    (c >= 'a' && c <= 'z') ||
                    (c >= '0' && c <= '9') ||
                    (c == '.')) {

            } else {
                return false;
            }
        }

        return true;
    }

    public static boolean isValidOAuthConfig(Configuration config) {
        // True only when config, its oauthConfig, and both oauthUrl and configUrl are non-null and
        // non-empty.
        if (config != null && config.oauthConfig != null && config.oauthConfig.oauthUrl != null &&
                config.oauthConfig.oauthUrl.length() > 0 && config.oauthConfig.configUrl != null && config.oauthConfig.configUrl.length() > 0) {
            return true;
        }

        return false;
    }
}
