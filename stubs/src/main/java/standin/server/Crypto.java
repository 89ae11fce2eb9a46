/*
 * Stand-in PTT server: its side of the voice-privacy crypto, from the JDK. It must agree with the
 * voice-privacy library stand-in (stubs/native/jnivp.c, whose header lists the scheme).
 */
package standin.server;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class Crypto {
    static final SecureRandom RANDOM = new SecureRandom();
    private static final ECParameterSpec P384;

    static {
        try {
            AlgorithmParameters a = AlgorithmParameters.getInstance("EC");
            a.init(new ECGenParameterSpec("secp384r1"));
            P384 = a.getParameterSpec(ECParameterSpec.class);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The server certificate's private key, and both certificates as base64 DER for the config. */
    final PrivateKey serverKey;
    final String certificate, certBundle;

    Crypto(Path dir) throws Exception {
        serverKey = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(pem(dir.resolve("server.key"))));
        certificate = Base64.getEncoder().encodeToString(pem(dir.resolve("server.pem")));
        certBundle = Base64.getEncoder().encodeToString(pem(dir.resolve("intermediate.pem")));
    }

    private static byte[] pem(Path p) throws Exception {
        String s = Files.readString(p).replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        return Base64.getDecoder().decode(s);
    }

    static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    /** r||s (96 bytes) over data with the server key. */
    byte[] sign(byte[] data) {
        try {
            Signature s = Signature.getInstance("SHA384withECDSAinP1363Format");
            s.initSign(serverKey);
            s.update(data);
            return s.sign();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean verify(byte[] pub97, byte[] data, byte[] r, byte[] s) {
        try {
            Signature v = Signature.getInstance("SHA384withECDSAinP1363Format");
            v.initVerify(publicKey(pub97));
            v.update(data);
            return v.verify(concat(r, s));
        } catch (Exception e) {
            return false;
        }
    }

    static PublicKey publicKey(byte[] pub97) throws Exception {
        if (pub97.length != 97 || pub97[0] != 4) throw new IllegalArgumentException("not a P-384 point");
        ECPoint w = new ECPoint(new BigInteger(1, Arrays.copyOfRange(pub97, 1, 49)), new BigInteger(1, Arrays.copyOfRange(pub97, 49, 97)));
        return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(w, P384));
    }

    static byte[] encode(PublicKey k) {
        ECPoint w = ((ECPublicKey) k).getW();
        return concat(new byte[] {4}, fixed(w.getAffineX()), fixed(w.getAffineY()));
    }

    private static byte[] fixed(BigInteger v) {
        byte[] b = v.toByteArray(), r = new byte[48];
        int n = Math.min(48, b.length);
        System.arraycopy(b, b.length - n, r, 48 - n, n);
        return r;
    }

    static KeyPair ecdhKey() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
            g.initialize(P384);
            return g.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] concat(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) n += p.length;
        byte[] r = new byte[n];
        n = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, r, n, p.length);
            n += p.length;
        }
        return r;
    }

    static byte[] hmac(byte[] key, byte[]... parts) {
        try {
            Mac m = Mac.getInstance("HmacSHA384");
            m.init(new SecretKeySpec(key, "HmacSHA384"));
            for (byte[] p : parts) m.update(p);
            return m.doFinal();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] label(byte[] secret, String name, int len) {
        return Arrays.copyOf(hmac(secret, name.getBytes(StandardCharsets.US_ASCII)), len);
    }

    /** AES-256-CTR of data[off..off+len) in place. */
    static void ctr(byte[] key, byte[] iv, byte[] data, int off, int len) {
        try {
            Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            c.doFinal(data, off, len, data, off);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] be32(int v) {
        return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02X", x & 0xff));
        return s.toString();
    }

    static byte[] unhex(String s) {
        s = s.trim();
        if (s.startsWith("0x") || s.startsWith("0X")) s = s.substring(2);
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    static byte[] sha384(byte[] d) {
        try {
            return MessageDigest.getInstance("SHA-384").digest(d);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Keys of one signalling session after key agreement (server side of the client's keys). */
    static final class Session {
        final byte[] c2s, s2c, sig, web, wrap;
        byte[] nonce = new byte[12];
        int webRx;

        Session(KeyPair own, byte[] clientPub97) throws Exception {
            KeyAgreement ka = KeyAgreement.getInstance("ECDH");
            ka.init(own.getPrivate());
            ka.doPhase(publicKey(clientPub97), true);
            byte[] secret = ka.generateSecret();
            c2s = label(secret, "idle c2s", 32);
            s2c = label(secret, "idle s2c", 32);
            sig = label(secret, "sig", 48);
            web = label(secret, "web", 48);
            wrap = label(secret, "wrap", 32);
        }

        byte[] mac24(byte[] data, int len, int seq) {
            return Arrays.copyOf(hmac(sig, Arrays.copyOf(data, len), be32(seq)), 24);
        }

        private byte[] idleIv(int seq) {
            byte[] iv = new byte[16];
            System.arraycopy(be32(seq), 0, iv, 0, 4);
            System.arraycopy(nonce, 0, iv, 4, 8);
            return iv;
        }

        /** Encrypts for the client (s2c) or decrypts from it (c2s), in place. */
        void toClient(byte[] d, int off, int len, int seq) {
            ctr(s2c, idleIv(seq), d, off, len);
        }

        void fromClient(byte[] d, int off, int len, int seq) {
            ctr(c2s, idleIv(seq), d, off, len);
        }

        byte[] webMac(byte[] data) {
            return hmac(web, data);
        }

        /** The call key wrapped for this client: AES-256-CTR(wrap, nonce9 || 0^7). */
        byte[] wrapCallKey(byte[] key32, byte[] nonce9) {
            byte[] k = key32.clone();
            ctr(wrap, Arrays.copyOf(nonce9, 16), k, 0, 32);
            return k;
        }
    }

    /** Keys of one call, shared by all its legs. */
    static final class CallKeys {
        final byte[] key = random(32), nonce = random(9), sod, voice;

        CallKeys() {
            sod = label(key, "sod", 48);
            voice = label(key, "voice", 32);
        }

        byte[] sodMac(byte[] data, int len, int seq) {
            return Arrays.copyOf(hmac(sod, Arrays.copyOf(data, len), be32(seq)), 24);
        }

        /** Call data (e.g. the encrypted part of FloorTakenV13), in place. */
        void callData(byte[] d, int off, int len, int seq, int type) {
            byte[] iv = Arrays.copyOf(nonce, 16);
            iv[9] = (byte) type;
            System.arraycopy(be32(seq), 0, iv, 10, 4);
            ctr(voice, iv, d, off, len);
        }
    }
}
