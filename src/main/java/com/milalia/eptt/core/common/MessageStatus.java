/*
 * Maps message status codes to upper-case names and back, matching names case-insensitively.
 * Unknown input falls back to UNOPENED in both directions, so status 9 gives "UNOPENED" and
 * "closed" or null gives 0.
 */
package com.milalia.eptt.core.common;

public class MessageStatus {

    public final static int UNOPENED = 0;
    public final static int OPENED = 1;
    public final static int DELETED = 2;

    public static String toString(int status) {
        if(status == OPENED) {
            return "OPENED";
        } else if (status == DELETED) {
            return "DELETED";
        }
        return "UNOPENED";
    }

    public static int fromString(String status) {
        if("OPENED".equalsIgnoreCase(status)) {
            return OPENED;
        } else if("DELETED".equalsIgnoreCase(status)) {
            return DELETED;
        }
        return UNOPENED;
    }
}
