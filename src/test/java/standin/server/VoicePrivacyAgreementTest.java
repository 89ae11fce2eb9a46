package standin.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.dispatchcommon.DispatchVoicePrivacy;
import com.milalia.eptt.dispatchcommon.RealUtil;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

/**
 * The client's voice-privacy layer (DispatchVoicePrivacy over the libjnivp stand-in) completes the
 * key agreement with the stand-in server's crypto, and both sides then agree on signalling MACs
 * and web-transaction encryption.
 */
class VoicePrivacyAgreementTest {

    @Test
    void clientAgreesKeysWithServer() throws Exception {
        assertTrue(RealUtil.loadLibrary("libjnivp"));
        Crypto server = new Crypto(Paths.get("stubs/server"));
        DispatchVoicePrivacy vp = new DispatchVoicePrivacy();
        File keyFile = File.createTempFile("vpkey", ".bin");
        keyFile.deleteOnExit();
        assertTrue(vp.generateKey(new FileOutputStream(keyFile)));

        assertEquals(0, vp.setIntermediatePublicKeyCertificate(server.certBundle));
        assertEquals(0, vp.setServerPublicKeyCertificate(server.certificate));
        assertEquals(0, vp.isServerPublicKeyValid("127.0.0.1"));
        assertEquals(11, vp.isServerPublicKeyValid("other.example"));

        // Authenticate: the client signs the server's challenge with its key.
        byte[] challenge = Crypto.random(48), r = new byte[48], s = new byte[48];
        assertTrue(vp.ecdsaSignData(challenge, r, s));
        assertTrue(Crypto.verify(vp.getEcDsaPublicKey(), challenge, r, s));

        // Key agreement: a server ECDH key with a forged signature is refused, a signed one taken.
        KeyPair ecdh = Crypto.ecdhKey();
        byte[] pub = Crypto.encode(ecdh.getPublic()), sig = server.sign(pub);
        byte[] nonce = Crypto.random(12);
        vp.setIdleNonce(nonce);
        assertFalse(vp.keyAgreement(pub, Arrays.copyOf(sig, 48), Arrays.copyOf(sig, 48), 13, true));
        assertTrue(vp.keyAgreement(pub, Arrays.copyOf(sig, 48), Arrays.copyOfRange(sig, 48, 96), 13, true));
        Crypto.Session keys = new Crypto.Session(ecdh, vp.getEcDhPublicKey());
        keys.nonce = nonce;

        // Signalling: the client's HMAC IE verifies at the server; the server's verifies once.
        Packet p = new Packet();
        p.pack8(16);
        p.pack8(1);
        p.pack16(1001);
        int len = p.len;
        vp.signSignalingPacketHmac(0, p);
        assertArrayEquals(keys.mac24(p.data, len, 0), Arrays.copyOfRange(p.data, len + 6, len + 30));
        assertTrue(vp.verifySignalingHmacSignature(0, p, len, 0, keys.mac24(p.data, len, 0)));
        assertFalse(vp.verifySignalingHmacSignature(0, p, len, 0, keys.mac24(p.data, len, 0)));

        // Web transaction: request and answer bound to the same sequence number.
        byte[] plain = "HMAC=0x00\r\n{\"data\":{}}00000".getBytes(StandardCharsets.UTF_8);
        byte[] request = plain.clone();
        int seq = vp.encryptTransaction(request);
        keys.fromClient(request, 0, request.length, seq);
        assertArrayEquals(plain, request);
        keys.toClient(request, 0, request.length, seq);
        assertTrue(vp.decryptTransaction(seq, request));
        assertArrayEquals(plain, request);
    }
}
