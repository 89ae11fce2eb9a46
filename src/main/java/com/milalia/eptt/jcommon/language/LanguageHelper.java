package com.milalia.eptt.jcommon.language;

import com.milalia.eptt.core.common.Helpers;

public class LanguageHelper {

    public static int getGroupNameGraphemeMaxLimit(){
       return Helpers.getGroupNameLenMax(); // grapheme limit uses the plain name length limit
    }

    public static int getGroupNameByteMaxLimit(){
       return Helpers.getGroupNameBytesMax();
    }

    public static int getGroupDisplayMaxLimit() {
        return Helpers.getGroupNameDisplayLenMax();
    }

    public static int getGroupDisplayByteMaxLimit() {
        return Helpers.getGroupNameByteDisplayLenMax();
    }

    // default message length limit of 16K bytes
    public static final int TEXT_MESSAGE_LEN_MAX = 1024 * 16;

    /**
     * Ignores the text argument, so every message gets the same limit of 16 * 1024 = 16384 bytes,
     * and a null string is accepted.
     */
    public static int getMessageTextByteMaxLimit(String textMessage) {
        // always the default, independent of the text
        return TEXT_MESSAGE_LEN_MAX;
    }

    public static int getGroupLenMax() {
        return Helpers.getGroupNameLenMax();
    }

}
