/*
 * Encodes ascending and descending message sort order as ints and converts them to and from text.
 */
package com.milalia.eptt.core.common;

/**
 * Sort order for getMessages
 */
public final class MessageSort {
    public final static int    ASC                = 0;
    public final static int    DESC               = 1;

    /**
     * Any value other than ASC prints as "DESC", including invalid ones such as 7.
     */
    public final static String toString(int sort) {
        String s = "DESC";
        if(sort == ASC) {
            s = "ASC";
        }
        return s;
    }

    /**
     * Matching is case-sensitive; any other text, null included, gives -1.
     */
    public final static int parseString(String sortStr) {
        if("ASC".equals(sortStr)) {
            return ASC;
        } else if("DESC".equals(sortStr)) {
            return DESC;
        } else {
            return -1;
        }
    }
}
