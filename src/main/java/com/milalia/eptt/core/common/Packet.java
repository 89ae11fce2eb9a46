/*
 * Byte buffer for a packet, with a write cursor len and a separate read cursor loc. The pack
 * methods append big-endian integers, strings and raw bytes at len and refuse to go past
 * PACKET_SIZE. The unpack methods read from loc and refuse to pass len, so a packet is filled
 * first and read afterwards, with reset rewinding loc to read again. Strings go through Helpers,
 * using systemEncoding unless an encoding name is given. useCount is a reference count changed
 * only through use and unUse.
 */
package com.milalia.eptt.core.common;

import java.util.Arrays;

public class Packet {
    /**
     * Every pack method checks against this constant rather than against data.length.
     */
    public static final int PACKET_SIZE = 1500;
    public byte[] data;
    /**
     * Number of valid bytes. Pack methods advance it, and unpack methods treat it as the end of
     * readable data.
     */
    public int len = 0;
    public int pktNum = 0;
    public boolean signed = false;
    /**
     * Read cursor, from 0 up to len.
     */
    public int loc = 0;
    private int useCount = 0;

    public Packet() {
        data = new byte[PACKET_SIZE];
    }

    public Packet(int size) {
        data = new byte[size];
    }

    // Reset so you can start reading from the beginning of the packet again
    public boolean reset() {
        loc = 0;

        return true;
    }

    public synchronized void use() {
        useCount++;
    }

    /**
     * Throws when the count is already 0 and reports pktNum, so each unUse must match an earlier
     * use.
     */
    public synchronized void unUse() {
        if(useCount > 0) {
            useCount--;
        } else {
            throw new RuntimeException("Double Free Packet: " + pktNum);
        }
    }

    public int getUseCount() {
        return useCount;
    }

    /**
     * True while unread bytes remain between loc and len.
     */
    public boolean room() {
        if (loc < len) {
            return true;
        } else {
            return false;
        }
    }

    public void pack8(int buffer) {
        if ((len + 1) > Packet.PACKET_SIZE) {
            throw new IndexOutOfBoundsException();
        }
        data[len++] = (byte)buffer;
    }

    public void pack16(int buffer) {
        if ((len + 2) > Packet.PACKET_SIZE) {
            throw new IndexOutOfBoundsException();
        }
        // High byte first, so 0x1234 writes 0x12 then 0x34; bits above 16 are dropped.
        data[len++] = (byte)(buffer >> 8);
        data[len++] = (byte)(buffer);
    }

    public void pack32(int buffer) {
        if ((len + 4) > Packet.PACKET_SIZE) {
            throw new IndexOutOfBoundsException();
        }
        data[len++] = (byte)(buffer >>> 24);
        data[len++] = (byte)(buffer >> 16);
        data[len++] = (byte)(buffer >> 8);
        data[len++] = (byte)buffer;
    }

    public void packString(String buffer) {
        // Writes the encoded bytes with no terminator or length prefix. unpackString stops at a
        // zero byte, which this method does not add.
        byte[] a = Helpers.stringToByteArray(buffer);
        int strlen = a.length;
        // The check runs before any byte is written, so an oversize string leaves the packet
        // unchanged.
        if ((len + strlen) > Packet.PACKET_SIZE) {
            throw new IndexOutOfBoundsException();
        }
        for (int i = 0; i < strlen; i++) {
            data[len++] = a[i];
        }
    }

    public void packString(String buffer, String encoding) {
        byte[] a = Helpers.stringToByteArray(buffer, encoding);
        int strlen = a.length;
        if ((len + strlen) > Packet.PACKET_SIZE) {
            throw new IndexOutOfBoundsException();
        }
        for (int i = 0; i < strlen; i++) {
            data[len++] = a[i];
        }
    }

    /**
     * Always writes exactly max bytes: the encoded string cut to max, then zero padding. For
     * example "ab" with max 4 writes 'a', 'b', 0, 0; a string of max bytes or more gets no zero.
     */
    public void packFixedString(String buffer, int max) {
        byte[] a = Helpers.stringToByteArray(buffer);
        int strlen = a.length;
        if ((len + max) > Packet.PACKET_SIZE) {
            throw new IndexOutOfBoundsException();
        }
        if (strlen > max) {
            strlen = max;
        }
        for (int i = 0; i < strlen; i++) {
            data[len++] = a[i];
        }
        for (int i = strlen; i < max; i++) {
            data[len++] = 0;
        }
    }

    public void packFixedString(String buffer, int max, String encoding) {
        byte[] a = Helpers.stringToByteArray(buffer, encoding);
        int strlen = a.length;
        if ((len + max) > Packet.PACKET_SIZE) {
            throw new IndexOutOfBoundsException();
        }
        if (strlen > max) {
            strlen = max;
        }
        for (int i = 0; i < strlen; i++) {
            data[len++] = a[i];
        }
        for (int i = strlen; i < max; i++) {
            data[len++] = 0;
        }
    }

    /**
     * Copies max bytes from buffer starting at start. Source bounds are left to the array access.
     */
    public void packData(byte[] buffer, int start, int max) {
        if ((len + max) > Packet.PACKET_SIZE) {
            throw new IndexOutOfBoundsException();
        }
        for (int i = 0; i < max; i++) {
            data[len++] = buffer[start + i];
        }
    }

    public int unpack8() {
        if ((loc + 1) > len) {
            throw new IndexOutOfBoundsException();
        }
        return data[loc++] & 0xFF;
    }

    public int unpack16() {
        int value;

        if ((loc + 2) > len) {
            throw new IndexOutOfBoundsException();
        }
        // Masking keeps each byte in 0..255, so 0xFF 0xFE gives 65534, not a negative number.
        value = (data[loc++] & 0xFF) << 8;
        return value + (data[loc++] & 0xFF);
    }

    public int unpack32() {
        int value;

        if ((loc + 4) > len) {
            throw new IndexOutOfBoundsException();
        }
        // Shifts by 8 after each of the first three bytes, so 0x12 0x34 0x56 0x78 gives
        // 0x12345678. A first byte of 0x80 or more yields a negative int.
        value = (data[loc++] & 0xFF) << 8;
        value = (value + (data[loc++] & 0xFF)) << 8;
        value = (value + (data[loc++] & 0xFF)) << 8;
        return value + (data[loc++] & 0xFF);
    }

    public String unpackString() {
        int posNull = loc;
        // The result excludes the zero byte and loc moves past it. For example, "hi" followed by 0
        // returns "hi" and advances loc by 3.
        while ((data[posNull] != 0) && (posNull < len)) {
            posNull++;
        }
        // Throws when no terminator appears before len, instead of returning part of a string.
        if (posNull >= len) {
            throw new IndexOutOfBoundsException();
        }
        String result = Helpers.byteArrayToString(data, loc, posNull - loc);
        loc = posNull + 1;
        return result;
    }

    public String unpackString(String encoding) {
        int posNull = loc;
        while ((data[posNull] != 0) && (posNull < len)) {
            posNull++;
        }
        if (posNull >= len) {
            throw new IndexOutOfBoundsException();
        }

        String result = Helpers.byteArrayToString(data, loc, posNull - loc, encoding);
        loc = posNull + 1;
        return result;
    }

    public String unpackFixedString(int max) {
        String result;
        int posNull = loc;
        // The whole max-byte field must lie before len. The string ends at the first zero or after
        // max bytes, and loc always advances by max, skipping any padding.
        if ((loc + max) > len) {
            throw new IndexOutOfBoundsException();
        }
        while ((posNull < loc + max) && (data[posNull] != 0)) {
            posNull++;
        }
        result = Helpers.byteArrayToString(data, loc, posNull - loc);
        loc += max;
        return result;
    }

    public String unpackFixedString(int max, String encoding) {
        String result;
        int posNull = loc;
        if ((loc + max) > len) {
            throw new IndexOutOfBoundsException();
        }
        while ((posNull < loc + max) && (data[posNull] != 0)) {
            posNull++;
        }
        result = Helpers.byteArrayToString(data, loc, posNull - loc, encoding);
        loc += max;
        return result;
    }

    /**
     * Returns a new array of max bytes and advances loc by max.
     */
    public byte[] unpackData(int max) {
        if ((loc + max) > len) {
            throw new IndexOutOfBoundsException();
        }
        byte[] a = new byte[max];
        for (int i = 0; i < max; i++) {
            a[i] = data[loc++];
        }
        return a;
    }

    @Override
    public boolean equals(Object o) {
        // Compares len, signed and the entire data arrays, including bytes beyond len. loc, pktNum
        // and useCount are ignored.
        if (o instanceof Packet) {
            Packet r = (Packet)o;
            if (len != r.len) {
                return false;
            }
            if (signed != r.signed) {
                return false;
            }
            return Arrays.equals(data, r.data);
        }
        return false;
    }
}
