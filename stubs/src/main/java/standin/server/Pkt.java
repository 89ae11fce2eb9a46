/*
 * Stand-in PTT server: a growable big-endian byte buffer for the signalling and voice packets it
 * builds, with a read cursor for the packets it parses.
 */
package standin.server;

import java.util.Arrays;

final class Pkt {
    byte[] data;
    int len, pos;

    Pkt() {
        data = new byte[256];
    }

    Pkt(byte[] d, int n) {
        data = d;
        len = n;
    }

    Pkt p8(int v) {
        if (len == data.length) data = Arrays.copyOf(data, len * 2);
        data[len++] = (byte) v;
        return this;
    }

    Pkt p16(int v) {
        return p8(v >> 8).p8(v);
    }

    Pkt p32(int v) {
        return p16(v >> 16).p16(v);
    }

    Pkt bytes(byte[] b) {
        for (byte x : b) p8(x);
        return this;
    }

    /** An IE: len8 (counting the type) type8 body. */
    Pkt ie(int type, byte[] body) {
        return p8(body.length + 1).p8(type).bytes(body);
    }

    boolean room() {
        return pos < len;
    }

    int u8() {
        if (pos >= len) throw new IndexOutOfBoundsException();
        return data[pos++] & 0xff;
    }

    int u16() {
        return u8() << 8 | u8();
    }

    int u32() {
        return u16() << 16 | u16();
    }

    byte[] take(int n) {
        if (pos + n > len) throw new IndexOutOfBoundsException();
        byte[] b = Arrays.copyOfRange(data, pos, pos + n);
        pos += n;
        return b;
    }

    byte[] bytes() {
        return Arrays.copyOf(data, len);
    }
}
