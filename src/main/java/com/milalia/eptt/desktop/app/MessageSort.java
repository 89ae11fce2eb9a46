/*
 * Holds two sort-order codes and one shared, mutable current order that starts at ASC. toString
 * maps any code other than ASC to "DESC". parseString returns -1 for null or unknown text.
 */
package com.milalia.eptt.desktop.app;

//  Simple class to handle different sorts on the messagelist
public class MessageSort {
    static public final int ASC = 0;
    static public final int DESC = 1;
    static public int currentSort = ASC;
    
    public static final String toString(int s) {
        return (s == ASC ? "ASC" : "DESC");
    }
    public static final int parseString(String s) {
        if ("ASC".equals(s)) return ASC;
        else if ("DESC".equals(s)) return DESC;
        else return -1;
    }
    
}
