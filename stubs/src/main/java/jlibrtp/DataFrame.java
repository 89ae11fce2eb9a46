/*
 * Stand-in for jlibrtp's DataFrame: a received frame. The stand-in session receives nothing.
 */
package jlibrtp;

public class DataFrame {
}
