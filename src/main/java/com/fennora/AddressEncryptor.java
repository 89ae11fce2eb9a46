/*
 * Maps an IP address to another IP address by passing its 16-byte IPv6 form through one AES block.
 * encryptHost resolves a host name or literal and hands the result to encryptAddress.
 * encryptAddress widens IPv4 input to the IPv4-mapped form, encrypts the block with the stored
 * key, and turns the 16 output bytes back into an address. IPv4 input comes back as IPv4, built
 * from the last four ciphertext bytes.
 */
package com.fennora;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class AddressEncryptor {
    private final SecretKey key;
    /**
     * One Cipher is shared by every call, and encryptAddress re-initialises it with the key each
     * time before use.
     */
    private final Cipher cipher;

    public AddressEncryptor(SecretKey key) throws NoSuchAlgorithmException, NoSuchPaddingException {
        this.key = key;
        // With NoPadding the input must be a whole number of 16-byte AES blocks. The 16-byte check
        // in encryptAddress ensures this, so exactly one block goes in and one comes out.
        this.cipher = Cipher.getInstance("AES/ECB/NoPadding");
    }

    public final InetAddress encryptHost(String host) throws UnknownHostException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        return encryptAddress(InetAddress.getByName(host));
    }

    public final InetAddress encryptAddress(InetAddress address) throws UnknownHostException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        byte[] ip = toIpv6Bytes(address);

        if (ip.length != 16) {
            throw new IllegalArgumentException("IP must be 16 bytes");
        }

        cipher.init(Cipher.ENCRYPT_MODE, key);

        byte[] cipherText = cipher.doFinal(ip);

        return toInetAddress(cipherText, address instanceof Inet4Address);
    }

    // IPv4 addresses are expanded to the IPv4-mapped IPv6 form (::ffff:a.b.c.d)
    private static byte[] toIpv6Bytes(InetAddress address) {
        if (address instanceof Inet4Address) {
            byte[] ipv4 = address.getAddress(); // 4 bytes

            byte[] ipv6 = new byte[16];
            ipv6[10] = (byte) 0xFF;
            ipv6[11] = (byte) 0xFF;
            System.arraycopy(ipv4, 0, ipv6, 12, 4);
            return ipv6;
        }
        return address.getAddress(); // Already 16 bytes for IPv6
    }

    private static InetAddress toInetAddress(byte[] ipv6Bytes, boolean wasIpv4) throws UnknownHostException {
        if (ipv6Bytes.length != 16) {
            throw new IllegalArgumentException("Input must be 16 bytes");
        }

        // Ciphertext that happens to match the IPv4-mapped layout is also returned as IPv4, even
        // when the input was IPv6.
        if (wasIpv4 || isIpv4Mapped(ipv6Bytes)) {
            byte[] ipv4 = Arrays.copyOfRange(ipv6Bytes, 12, 16);
            return InetAddress.getByAddress(ipv4);
        }

        return InetAddress.getByAddress(ipv6Bytes);
    }

    private static boolean isIpv4Mapped(byte[] ipv6Bytes) {
        for (int i = 0; i < 10; i++) {
            if (ipv6Bytes[i] != 0) {
                return false;
            }
        }

        return ipv6Bytes[10] == (byte) 0xFF && ipv6Bytes[11] == (byte) 0xFF;
    }
}
