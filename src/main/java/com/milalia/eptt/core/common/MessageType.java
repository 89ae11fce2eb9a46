/*
 * Bit-flag message types and their MIME strings, with conversions between flags and names.
 */
package com.milalia.eptt.core.common;

public class MessageType {
    public static final int TEXT            = 1;
    public static final int IMAGE           = (1<<1);

    public static final String MIME_TYPE_TEXT = "text/plain";
    public static final String MIME_TYPE_IMAGE = "image/jpeg";

    public static String toString(int messageType) {
        String result = "";

        // Flags combine, so 3 (TEXT|IMAGE) gives "TEXTIMAGE" with no separator, and 0 gives an
        // empty string.
        if ((messageType & TEXT) == TEXT) {
            result += "TEXT";
        }

        if ((messageType & IMAGE) == IMAGE) {
            result += "IMAGE";
        }

        return result;
    }

    public static int parseString(String type) {
        // Accepts single names only, so "TEXTIMAGE" gives -1, and a null argument throws.
        if (type.equals("TEXT")) {
            return TEXT;
        } else if (type.equals("IMAGE")) {
            return IMAGE;
        }

        return -1;
    }
}
