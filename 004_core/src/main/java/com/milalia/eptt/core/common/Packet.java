/*
 * Holds one network message as a byte buffer that is written at the end marked by len and read
 * from the cursor loc, with multi-byte integers in big-endian order. Pack methods append at len
 * and throw IndexOutOfBoundsException before len would pass 1500. Unpack methods read from loc and
 * throw when a read would go past len. Packing never moves loc, so after building a packet, reset
 * returns the cursor to the start for reading. use and unUse keep a synchronized reference count.
 */
package com.milalia.eptt.core.common;

import java.util.Arrays;

public class Packet {
    /**
     * Raw packet data.
     */
    public byte[] data;
    /**
     * Length of packet data.
     */
    public int    len    = 0;
    /**
     * Packet number.
     */
    public int    pktNum = 0;
    /**
     * Was packet signed or not?
     */
    public boolean signed= false;
    /**
     * Location for pack and unpack operations.
     */
    public int    loc    = 0;

    /**
     * Number of holders of this packet, raised by use and lowered by unUse; it never goes below
     * zero.
     */
    private int useCount = 0;

    /**
     * Create a packet of default size to hold a networking message
     */
    public Packet() {
        // 1500 bytes matches the limit that every pack method enforces.
        data = new byte[1500];
    }

    /**
     * Create a packet that can hold data
     *
     * @param size Size of packet
     */
    public Packet(final int size) {
        data = new byte[size];
    }


    /**
     * Reset the read mark. Basically sets the location for the unpack operation to the start.
     */
    public boolean reset() {
        // Only the read cursor moves; len and data stay as they are, so the same contents can be
        // unpacked again. The result is always true.
        loc = 0;
        return true;
    }

    public synchronized void use() {
        useCount++;
    }

    /**
     * A release with no matching use throws and names pktNum, so an extra release is reported
     * instead of driving the count negative.
     */
    public synchronized void unUse() throws RuntimeException {
        if (useCount > 0) {
            useCount--;
        } else {
            throw new RuntimeException("Double Free Packet: " + pktNum);
        }
    }

    public int getUseCount() {
        return useCount;
    }

    /**
     * True while unread bytes remain between loc and len; e.g. loc 4 and len 4 gives false.
     */
    public boolean room() {
        return loc < len;
    }

    public void pack8(int uint8)
            throws IndexOutOfBoundsException {
        // The bound is checked before writing, so a failed pack leaves len unchanged.
        if ((len + 1) > 1500) {
            throw new IndexOutOfBoundsException();
        }
        data[len++] = (byte)uint8;
    }

    public void pack16(int uint16)
            throws IndexOutOfBoundsException {
        if ((len + 2) > 1500) {
            throw new IndexOutOfBoundsException();
        }
        // High byte first, so 0x1234 is stored as 0x12 then 0x34; bits above 16 are dropped.
        data[len++] = (byte)((uint16 >> 8) & 0xFF);
        data[len++] = (byte)((uint16     ) & 0xFF);
    }

    public void pack32(int uint32)
            throws IndexOutOfBoundsException {
        if ((len + 4) > 1500) {
            throw new IndexOutOfBoundsException();
        }
        // Big-endian again: 0x0A0B0C0D is stored as 0A 0B 0C 0D.
        data[len++] = (byte)((uint32 >> 24) & 0xFF);
        data[len++] = (byte)((uint32 >> 16) & 0xFF);
        data[len++] = (byte)((uint32 >>  8) & 0xFF);
        data[len++] = (byte)((uint32      ) & 0xFF);
    }

    public void packString(String str)
            throws IndexOutOfBoundsException {
        // The whole encoded length is checked before any byte is copied, so a string that does not
        // fit leaves the packet unchanged.
        byte[] sArray = Helpers.stringToByteArray(str);
        int strLen    = sArray.length;

        if ((len + strLen) > 1500) {
            throw new IndexOutOfBoundsException();
        }

        for (int i = 0; i < strLen; i++) {
            data[len++] = sArray[i];
        }
    }

    public void packString(String str, String encoding) throws IndexOutOfBoundsException {
        byte[] sArray = Helpers.stringToByteArray(str, encoding);
        int strLen    = sArray.length;

        if ((len + strLen) > 1500) {
            throw new IndexOutOfBoundsException();
        }

        for (int i = 0; i < strLen; i++) {
            data[len++] = sArray[i];
        }
    }

    /**
     * Always writes exactly fixLen bytes, truncating or padding with zeros: "ABCDEF" with fixLen 4
     * gives A B C D, and "AB" gives A B 0 0.
     */
    public void packFixedString(String str, int fixLen)
            throws IndexOutOfBoundsException {
        byte[] sArray = Helpers.stringToByteArray(str);
        int strLen    = sArray.length;

        // The check uses fixLen rather than the string length, because fixLen is how many bytes
        // are written whatever the string's size.
        if ((len + fixLen) > 1500) {
            throw new IndexOutOfBoundsException();
        }

        if (strLen > fixLen) {
            strLen = fixLen;
        }

        for (int i = 0; i < strLen; i++) {
            data[len++] = sArray[i];
        }

        for (int i = strLen; i < fixLen; i++) {
            data[len++] = 0;
        }
    }

    public void packFixedString(String str, int fixLen, String encoding) throws IndexOutOfBoundsException {
        byte[] sArray = Helpers.stringToByteArray(str, encoding);
        int strLen    = sArray.length;

        if ((len + fixLen) > 1500) {
            throw new IndexOutOfBoundsException();
        }

        if (strLen > fixLen) {
            strLen = fixLen;
        }

        for (int i = 0; i < strLen; i++) {
            data[len++] = sArray[i];
        }

        for (int i = strLen; i < fixLen; i++) {
            data[len++] = 0;
        }
    }

    /**
     * The parameter shadows the field, so this.data is the destination and data is the source read
     * from offset.
     */
    public void packData(byte[] data, int offset, int length)
            throws IndexOutOfBoundsException {
        if ((len + length) > 1500) {
            throw new IndexOutOfBoundsException();
        }

        for (int i = 0; i < length; i++) {
            this.data[len++] = data[offset+i];
        }
    }

    /**
     * Masking with 0xff makes the byte unsigned, so the result lies in 0 to 255.
     */
    public int unpack8()
            throws IndexOutOfBoundsException {
        if ((loc + 1) > len) {
            throw new IndexOutOfBoundsException();
        }
        return (int)(data[loc++] & 0xff);
    }

    public int unpack16()
            throws IndexOutOfBoundsException {
        if ((loc + 2) > len) {
            throw new IndexOutOfBoundsException();
        }
        // Reassembles the big-endian order that pack16 writes: bytes 0x12 0x34 give 0x1234 (4660).
        int ui16  = (int)(data[loc++] & 0xff);
            ui16  <<= 8;
            ui16  += (int)(data[loc++] & 0xff);

        return ui16;
    }

    public int unpack32()
            throws IndexOutOfBoundsException {
        if ((loc + 4) > len) {
            throw new IndexOutOfBoundsException();
        }
        // The result is a Java int, so a first byte of 0x80 or above gives a negative value; bytes
        // FF FF FF FF return -1.
        int ui32  = (int)(data[loc++] & 0xff);
            ui32  <<= 8;
            ui32  += (int)(data[loc++] & 0xff);
            ui32  <<= 8;
            ui32  += (int)(data[loc++] & 0xff);
            ui32  <<= 8;
            ui32  += (int)(data[loc++] & 0xff);

        return ui32;
    }

    public String unpackString() throws IndexOutOfBoundsException
    {
       int str;
       // Scans from loc for the zero byte that ends the string; reaching len without one throws.
       for (str = loc; data[str] != 0 && str < len; str++) {}

       if (str >= len) throw new IndexOutOfBoundsException();

       String retVal = Helpers.byteArrayToString(data, loc, str-loc);

       // The cursor skips the terminator as well: with loc 0 and bytes 'A' 'B' 0, the result is
       // "AB" and loc becomes 3.
       loc = str + 1;

       return retVal;
    }

    public String unpackString(String encoding) throws IndexOutOfBoundsException
    {
        int str;
        for (str = loc; data[str] != 0 && str < len; str++) {}

        if (str >= len) throw new IndexOutOfBoundsException();

        String retVal = Helpers.byteArrayToString(data, loc, str-loc, encoding);

        loc = str + 1;

        return retVal;
    }

    public String unpackFixedString(int fixLen) throws IndexOutOfBoundsException
    {
       if((loc + fixLen) > len) throw new IndexOutOfBoundsException();

       int str;
       // The text stops at the first zero inside the field, or at fixLen bytes if there is none.
       for (str = loc; str < (loc+fixLen) && data[str] != 0; str++) {}

       String retVal = Helpers.byteArrayToString(data, loc, str-loc);

       // The cursor always moves the full field width, whatever the text length, so the next field
       // lines up with what packFixedString wrote.
       loc += fixLen;

       return retVal;
    }

    public String unpackFixedString(int fixLen, String encoding) throws IndexOutOfBoundsException
    {
        if((loc + fixLen) > len) throw new IndexOutOfBoundsException();

        int str;
        for (str = loc; str < (loc+fixLen) && data[str] != 0; str++) {}

        String retVal = Helpers.byteArrayToString(data, loc, str-loc, encoding);

        loc += fixLen;

        return retVal;
    }

    /**
     * Returns a new array holding the next length bytes and moves loc past them.
     */
    public byte[] unpackData(int length) throws IndexOutOfBoundsException
    {
        if((loc + length) > len) throw new IndexOutOfBoundsException();

        byte[] retVal = new byte[length];

        for(int i = 0; i < length; i++) {
            retVal[i] = data[loc++];
        }

        return retVal;
    }

    /**
     * Two packets are equal when len, signed and the whole backing arrays match; pktNum, loc and
     * the use count are not compared.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Packet) {
            Packet pkt = (Packet)obj;

            if (len != pkt.len) {
                return false;
            }
            if (signed != pkt.signed) {
                return false;
            }
            return Arrays.equals(data, pkt.data);
        } else {
            return false;
        }
    }
}
