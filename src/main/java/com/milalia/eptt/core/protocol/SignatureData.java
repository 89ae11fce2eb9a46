/*
 * Groups a tag, a byte array with offset and length, plus iv and key arrays.
 */
package com.milalia.eptt.core.protocol;

public final class SignatureData {
	public int tag;
	public byte data[];
	public int offset;
	public int length;
	public byte iv[];
	public byte key[];
}
