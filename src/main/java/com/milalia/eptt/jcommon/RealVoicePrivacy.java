/*
 * Wraps a native voice-privacy library (JniVoicePrivacy) for key handling, signatures, HMAC
 * signing and encryption. The constructor creates and initializes the native context, and every
 * later call goes through it. Most methods send a buffer to native code and copy the result back
 * into the caller's array in place. A null result becomes false or an unchecked
 * KeyInvalidException. The Java side keeps the MAC sequence counters: one per signalling socket
 * (2), one per call index (8, with a sliding window on receive) and one for web transactions.
 * keyAgreement, setIdleNonce, setKey and updateInitialSeqNum reset or seed these counters, so they
 * must run before signing or verifying.
 */
package com.milalia.eptt.jcommon;

import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.platform.Voice;
import com.milalia.eptt.core.platform.VoicePrivacy;
import com.milalia.eptt.core.voiceprivacy.KeyInvalidException;
import com.milalia.eptt.vplib.JniVoicePrivacy;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class RealVoicePrivacy implements VoicePrivacy {
    private JniVoicePrivacy jniVp;
    /**
     * Size of the per-socket counter arrays; the socket argument of the signalling methods is not
     * range-checked, so it must be 0 or 1.
     */
    private final static int SIG_SOCKETS_MAX = 2;
    /**
     * Stays 3, because setVoicePrivacyVersion accepts no other value.
     */
    private int version = 3;

    /**
     * Sequence number to put in the next signed signalling packet per socket; 0 right after a
     * reset.
     */
    private int[] sigMacSequenceNumberTx = new int[SIG_SOCKETS_MAX];
    /**
     * Last accepted receive sequence number per socket; -1 after a reset so that 0 is accepted
     * first.
     */
    private int[] sigMacSequenceNumberRx = new int[SIG_SOCKETS_MAX];
    /**
     * Next transmit sequence number for each of the 8 call key indexes, seeded by setKey or
     * updateInitialSeqNum.
     */
    private int[] sodMacSequenceNumberTx = new int[8];
    /**
     * Per-index receive replay windows, which accept older numbers not yet seen instead of
     * requiring a strictly rising value.
     */
    private SlidingWindow[] sodMacSequenceNumberRx =
        new SlidingWindow[8];
    /**
     * Pre-incremented in encryptTransaction, so the first transaction after a reset gets 1.
     */
    private int webMacSequenceNumberTx;
    /**
     * Set only by verifyTransaction; decryptTransaction rejects any number at or below it.
     */
    private int webMacSequenceNumberRx;
    private static final String TAG = "RVP";

    protected RealVoicePrivacy() {
        Debugger.i(TAG, "NEW!");

        // The windows must exist before keyAgreement, setKey or updateInitialSeqNum call resetTo
        // on them.
        for (int i = 0; i < 8; ++i)
            sodMacSequenceNumberRx[i] = new SlidingWindow();

        this.jniVp = new JniVoicePrivacy();
        // The native context is initialized once, here, before any other native call can reach it.
        this.jniVp.init();
    }

    /**
     * The native context is made by the constructor. FIPS mode needs the OpenSSL FIPS provider
     * configured from fipsConfig (OpensslFipsConfigHelper), which this library build does not
     * offer, so only the default mode succeeds.
     */
    public boolean init(boolean fipsMode, String fipsConfig) {
        return !fipsMode;
    }

    public String getCryptoLibVersion() {
        return jniVp.getCryptoLibVersion();
    }

    public String[] getRootCerts() {
        return jniVp.getRootCerts();
    }

    protected byte[] generateEcDsaKey() {
        Debugger.i(TAG, "generateEcDsaKey");
        return jniVp.generateEcDsaKey();
    }

    protected boolean setEcDsaKey(byte[] prvKey, byte[] pubKey) {
        // Only the public key is logged; the private key goes to native code without being logged.
        Debugger.s(TAG, "setEcDsaKey, publicKey=" + Helpers.toHexString(pubKey));
        return jniVp.setEcDsaKey(prvKey, pubKey);
    }

    public void setVoicePrivacyVersion(int version) {
        // Any other version is ignored without telling the native side, so the field and native
        // state stay in step.
        if (version == 3) {
            this.version = version;
            this.jniVp.setVoicePrivacyVersion(version);
        }
    }

    public void setDebugFilter(int filter) {
        this.jniVp.setDebugFilter(filter);
    }

    public int getVoicePrivacyVersion() {
        return this.version;
    }

    public int setIntermediatePublicKeyCertificate(String intermediateCertificate) {
        return this.jniVp.setIntermediatePublicKeyCertificate(intermediateCertificate);
    }

    public int setServerPublicKeyCertificate(String certificate) {
        return this.jniVp.setServerPublicKeyCertificate(certificate);
    }

    public int isServerPublicKeyValid(String certificate) {
        return this.jniVp.isServerPublicKeyValid(certificate);
    }

    public boolean decryptIdleMessage(Packet p, int hmacHeaderLength,
            int msgLengthWithMac, int macSeqNum) {
        // Native code returns the decrypted body; copying it back at hmacHeaderLength keeps the
        // header bytes of p.data unchanged.
        byte[] decrypted = this.jniVp.decryptIdleMessage(p.data, hmacHeaderLength, msgLengthWithMac, macSeqNum);

        if (decrypted != null) {
            System.arraycopy(decrypted, 0, p.data, hmacHeaderLength, msgLengthWithMac);
            return true;
        }

        return false;
    }

    public void decryptVoiceBlob(int index, int macSeqNum, Voice.VoiceBlob voiceBlob) {
        // Padding is part of the cipher span, so length plus padLength bytes from offset 0 are
        // replaced in place.
        byte[] decrypted = this.jniVp.decryptVoiceBlob(index, macSeqNum, voiceBlob.data,
                voiceBlob.length + voiceBlob.padLength);

        if (decrypted != null) {
            System.arraycopy(decrypted, 0, voiceBlob.data, 0, voiceBlob.length + voiceBlob.padLength);
        } else {
            throw new KeyInvalidException("JNI Failure");
        }
    }

    public boolean ecdsaSignData(byte[] data, byte[] rBuf, byte[] sBuf) {
        // The native signature is r followed by s, 48 bytes each, so rBuf and sBuf need room for
        // 48 bytes.
        byte[] signature = jniVp.ecdsaSignData(data, data.length);

        if (signature != null) {
            System.arraycopy(signature, 0, rBuf, 0, 48);
            System.arraycopy(signature, 48, sBuf, 0, 48);
            return true;
        } else {
            return false;
        }
    }

    public void encryptVoiceBlob(int index, int macSeqNum, Voice.VoiceBlob voiceBlob) {
        byte[] encrypt = this.jniVp.encryptVoiceBlob(index, macSeqNum, voiceBlob.data,
                voiceBlob.length + voiceBlob.padLength);

        if ( encrypt != null ) {
            System.arraycopy(encrypt, 0, voiceBlob.data, 0, voiceBlob.length + voiceBlob.padLength);
        } else {
            throw new KeyInvalidException("JNI Failure");
        }
    }

    public byte[] generateChallenge() {
        return this.jniVp.generateChallenge();
    }

    public byte[] getEcDhPublicKey() {
        return this.jniVp.getEcDhPublicKey();
    }

    public byte[] getEcDsaPublicKey() {
        Debugger.i(TAG, "getEcDsaPublicKey");
        return this.jniVp.getEcDsaPublicKey();
    }

    public boolean keyAgreement(byte[] peerPublicKey, byte[] randomNonce0,
            byte[] randomNonce1, int keyI, boolean list) {
        Debugger.i(TAG, "keyAgreement");

        // Counters are reset only when native key agreement succeeds; on failure the old counters
        // stay in effect.
        if (this.jniVp.keyAgreement(peerPublicKey, randomNonce0, randomNonce1, keyI, 0, list)) {
            // Reset MAC sequence numbers as part of keyAgreement
            for (int i = 0; i < SIG_SOCKETS_MAX; ++i) {
                sigMacSequenceNumberTx[i] = 0;
                // -1 lets sequence number 0 pass the strict greater-than check in
                // verifySignalingHmacSignature.
                sigMacSequenceNumberRx[i] = -1;
            }
            for (int i = 0; i < 8; ++i) {
                sodMacSequenceNumberTx[i] = 0;
                // resetTo(0) puts the window head at -1, so 0 is the first number accepted for
                // each call index.
                sodMacSequenceNumberRx[i].resetTo(0);
            }
            webMacSequenceNumberTx = 0;
            webMacSequenceNumberRx = -1;

            return true;
        }

        return false;
    }

    @Override
    public void setGlobalSequenceStart(int rxfirstid, int txfirstid) {
        this.jniVp.setGlobalSequenceStart(rxfirstid, txfirstid);
    }

    @Override
    public void setIdleNonce(byte[] nonce) {
        this.jniVp.setIdleNonce(nonce);
        // Only the signalling and web counters are reset; the per-index call counters keep their
        // values.
        for (int i = 0; i < SIG_SOCKETS_MAX; ++i) {
            sigMacSequenceNumberTx[i] = 0;
            sigMacSequenceNumberRx[i] = -1;
        }
        webMacSequenceNumberTx = 0;
        webMacSequenceNumberRx = -1;
    }

    public void setKey(int index, byte[] key, byte[] macKey, int macSeqNum) {
        // An out-of-range index is ignored without error and without a native call.
        if (index >= 0 && index < 8) {
            sodMacSequenceNumberTx[index] = macSeqNum;
            sodMacSequenceNumberRx[index].resetTo(macSeqNum);
            if (!this.jniVp.setKey(index, key, macKey)) {
                throw new KeyInvalidException("JNI Failure");
            }
        }
    }

    /**
     * Reseeds the transmit counter and the receive window of one index without changing its keys.
     */
    public void updateInitialSeqNum(int index, int macSeqNum) {
        if (index >= 0 && index < 8) {
            sodMacSequenceNumberTx[index] = macSeqNum;
            sodMacSequenceNumberRx[index].resetTo(macSeqNum);
        }
    }

    public void signListManagementTransaction(String transaction, byte[] priority, byte[] sig) {
        // Converted as iso-latin-1, while signTransaction uses the platform default charset.
        byte[] b = Helpers.stringToByteArray(transaction, "iso-latin-1");
        if (!this.jniVp.signListManagementTransaction(b, b.length,
                    priority, priority.length,
                    sig, sig.length)) {
            throw new KeyInvalidException("JNI Failure");
        }
    }

    public void signSignalingPacketHmac(int socket, Packet p) {
        // The HMAC covers the first p.len bytes and uses the current transmit number, so it is
        // computed before the trailer is appended.
        byte[] hmacSignature = this.jniVp.signSignalingPacketHmac(
                socket, p.data, p.len, this.sigMacSequenceNumberTx[socket]);
        if (hmacSignature != null) {
            // Appends a 30-byte element: two header bytes, the 32-bit sequence number used in the
            // HMAC, then 24 HMAC bytes.
            p.pack8(29);
            p.pack8(12);
            // Post-increment: the packet carries the number that was signed, and the next packet
            // uses the following one; on failure nothing advances.
            p.pack32(sigMacSequenceNumberTx[socket]++);
            p.packData(hmacSignature, 0, 24);
        } else {
            throw new KeyInvalidException("MAC key invalid");
        }
    }

    public void signSodPacketHmac(int index, Packet p) {
        if (index < 0 || index >= 8) {
            // An invalid index returns without appending anything, so the packet leaves unsigned.
            return;
        }
        byte[] hmacSignature = this.jniVp.signSodPacketHmac(
                index, p.data, p.len, sodMacSequenceNumberTx[index]);
        if (hmacSignature != null) {
            p.pack8(29);
            p.pack8(11);
            p.pack32(sodMacSequenceNumberTx[index]);
            p.packData(hmacSignature, 0, 24);
            // Incremented only after packing, so the trailer and the HMAC both use the same
            // number.
            sodMacSequenceNumberTx[index]++;
        } else {
            throw new KeyInvalidException("MAC key invalid");
        }
    }

    public boolean verifyChallengeResponse(byte[] challengeResponse,
            byte[] rBuf, byte[] sBuf) {
        return this.jniVp.verifyDsaSignatureInternal(challengeResponse,
                challengeResponse.length, rBuf, sBuf);
    }

    public boolean verifyDsaSignature(Packet p, int dLen,
            byte[] extraD, byte[] rBuf, byte[] sBuf) {
        // Concatenates the first dLen packet bytes with extraD; for example dLen 10 and 4 extra
        // bytes give a 14-byte message.
        byte[] data = new byte[dLen + extraD.length];
        int i;

        for (i = 0; i < dLen; i++) {
            data[i] = p.data[i];
        }
        for (; i < dLen + extraD.length; i++) {
            data[i] = extraD[i - dLen];
        }
        return this.jniVp.verifyDsaSignatureInternal(data, dLen + extraD.length, rBuf, sBuf);
    }

    public boolean verifySignalingHmacSignature(int socket, Packet p, int hdrSize,
            int sequenceNumber, byte[] hmac) {
        // Rx sequence number replay validation
        if (sequenceNumber <= sigMacSequenceNumberRx[socket]) {
            Debugger.i("EIC", "Sequence number replication " + sequenceNumber +
                    " <= " + sigMacSequenceNumberRx[socket]);
            return false;
        }

        boolean ok = this.jniVp.verifySignalingHmacSignature(
                socket, p.data, hdrSize, sequenceNumber, hmac);

        // Advancing only after a passing HMAC keeps forged packets from moving the replay floor.
        if (ok) // Update Rx sequence number
            sigMacSequenceNumberRx[socket] = sequenceNumber;

        return ok;
    }

    public boolean verifySodHmacSignature(int index, Packet p, int hdrSize,
            int sequenceNumber, byte[] hmac) {
        if (index < 0 || index >= 8) {
            return false;
        }

        // Rx sequence number replay validation
        if (!sodMacSequenceNumberRx[index].validate(sequenceNumber)) {
            Debugger.i("EIC", "Sequence number replication on call " + index + ", " +
                    sequenceNumber + " <= " + sodMacSequenceNumberRx[index]);
            return false;
        }

        boolean ok = this.jniVp.verifySodHmacSignature(
                index, p.data, hdrSize, sequenceNumber, hmac);

        if (ok) // Update Rx sequence number
            sodMacSequenceNumberRx[index].commit(sequenceNumber);

        return ok;
    }

    /**
     * Does nothing; counters are cleared only by keyAgreement, setIdleNonce, setKey and
     * updateInitialSeqNum.
     */
    public void reset() {
    }

    public boolean encryptIdleMessage(Packet p, int hdrLen, int paLen, int seqNum) {
        byte[] encryptedIdleMessage = this.jniVp.encryptIdleMessage(
                p.data, hdrLen, paLen, seqNum);

        if (encryptedIdleMessage != null) {
            // Only the paLen bytes after hdrLen are replaced, so the header stays readable.
            System.arraycopy(encryptedIdleMessage, 0, p.data, hdrLen, paLen);
            return true;
        } else {
            return false;
        }
    }

    public boolean encryptCallData(int idx, int signalingId, int ivSeqNum,
            byte[] data, int hdrLen, int datalen) {
        // The native argument order differs: data and its span come first, then signalingId and
        // ivSeqNum.
        byte[] e = this.jniVp.encryptCallData(idx, data, hdrLen, datalen, signalingId, ivSeqNum);
        if (e != null) {
            System.arraycopy(e, 0, data, hdrLen, datalen);
            return true;
        } else {
            return false;
        }
    }

    public boolean decryptCallData(int idx, int signalingId, int ivSeqNum,
            byte[] data, int hdrLen, int datalen) {
        byte[] de = this.jniVp.decryptCallData(idx, data, hdrLen, datalen, signalingId, ivSeqNum);
        if (de != null) {
            System.arraycopy(de, 0, data, hdrLen, datalen);
            return true;
        } else {
            return false;
        }
    }

    public boolean encryptCallDataFt2(int idx, int seq, byte[] data, int offset, int len) {
        // Ft2 variants fix signalingId at 0 and use seq as the IV sequence number.
        return encryptCallData(idx, 0, seq, data, offset, len);
    }

    public boolean decryptCallDataFt2(int idx, int seq, byte[] data, int offset, int len) {
        return decryptCallData(idx, 0, seq, data, offset, len);
    }

    /** Appends the bare 24-byte HMAC of the packet (the data plane of protocol 14 has no MAC element). */
    public void signDataPacketHmacFt2(int index, int type, Packet p) {
        // Passes type where signSodPacketHmac passes the per-index counter, checks no index range
        // and advances no counter.
        byte[] hmacSignature = this.jniVp.signSodPacketHmac(index, p.data, p.len, type);
        if (hmacSignature == null) {
            throw new KeyInvalidException("MAC key invalid");
        }
        p.packData(hmacSignature, 0, 24);
    }

    public byte[] getTransactionNonce() {
        return this.jniVp.getTransactionNonce();
    }

    public void signTransaction(String transaction, byte[] signature) {
        // Uses the platform default charset, so the peer must encode the transaction the same way.
        byte[] tb = transaction.getBytes();
        if (!this.jniVp.signTransaction(tb, tb.length, signature)) {
            throw new KeyInvalidException("JNI Failure");
        }
    }

    /**
     * Verify an api transaction
     *
     * @param sequenceNum Transaction sequence number
     * @param transaction Transaction string
     * @param signature   Transaction signature
     * @return boolean valid (true) or invalid (false)
     */
    public boolean verifyTransaction(int sequenceNum, String transaction, byte[] signature) {
        boolean verification;

        byte[] tb = transaction.getBytes();

        verification = this.jniVp.verifyTransaction(tb, tb.length, signature);

        if (verification) {
            // Records the verified number as the receive floor that decryptTransaction checks, so
            // verify must come before decrypt.
            webMacSequenceNumberRx = sequenceNum;
        }

        return verification;
    }

    /**
     * Encrypt an api transaction in place
     *
     * @param data Transaction data
     * @return transaction sequence number, or -1 on failure
     */
    public int encryptTransaction(byte[] data) {
        // The counter advances before the native call, so a failed encryption still uses up the
        // number.
        int seqNum = ++webMacSequenceNumberTx;
        byte[] encryptedTransaction = this.jniVp.encryptIdleMessage(data, 0, data.length, seqNum);

        if (encryptedTransaction == null) {
            return -1;
        }

        // The whole returned array is copied from offset 0, so it must be no longer than data.
        System.arraycopy(encryptedTransaction, 0, data, 0,
                encryptedTransaction.length);

        return seqNum;
    }

    /**
     * Decrypt an api transaction in place
     *
     * @param seqNum Sequence number
     * @param data   Encrypted transaction
     * @return true if decrypted, false on stale seqNum or failure
     */
    public boolean decryptTransaction(int seqNum, byte[] data) {
        // Decryption checks against the floor but never raises it; only verifyTransaction does.
        boolean rxMacSequenceNumberOk = seqNum > webMacSequenceNumberRx;
        if (rxMacSequenceNumberOk) {
            byte[] decryptedTransaction = this.jniVp.decryptIdleMessage(data, 0, data.length, seqNum);
            if (decryptedTransaction != null) {
                System.arraycopy(decryptedTransaction, 0, data, 0, decryptedTransaction.length);
            } else {
                return false;
            }
        } else {
            Debugger.i("EIC", "Sequence number replication " + seqNum + " <= " + webMacSequenceNumberRx);

            return false;
        }

        return true;
    }

    public byte[] getSha384(byte[] data) {
        byte [] rval = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-384");
            md.update(data);
            // Returns null, after printing the stack trace, when the runtime has no SHA-384
            // digest.
            rval = md.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return rval;
    }

    public byte[] reWrapRecordedCallKey(byte[] recordedCallKey) {
        Debugger.i(TAG, "reWrapRecordedCallKey");
        byte[] rckKey = this.jniVp.reWrapRecordedCallKey(recordedCallKey);
        if (rckKey != null) {
            return rckKey;
        } else {
            throw new KeyInvalidException("JNI Failure");
        }
    }

    public void setRecordedCallKey(byte[] recordedCallKey, byte[] pubKey, int rcVersion) {
        if (!this.jniVp.setRecordedCallKey(recordedCallKey, pubKey, rcVersion)) {
            throw new KeyInvalidException("JNI Failure");
        }
    }

    public void decryptRecordedVoiceBlob(int index, Voice.VoiceBlob voiceBlob) {
        // Unlike decryptVoiceBlob, no MAC sequence number is passed; only the key index selects
        // the key.
        byte[] decrypted = this.jniVp.decryptRecordedVoiceBlob(index, voiceBlob.data,
                                                                voiceBlob.length +
                                                                voiceBlob.padLength);
        if (decrypted != null) {
            System.arraycopy(decrypted, 0, voiceBlob.data, 0,
                             voiceBlob.length + voiceBlob.padLength);
        } else {
            throw new KeyInvalidException("JNI Failure");
        }
    }
}
