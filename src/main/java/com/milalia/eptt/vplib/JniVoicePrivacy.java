/*
 * Declares the Java side of a native voice privacy library; every method is a JNI call, and the
 * only Java state is the per-instance context array. The block comments group the calls into
 * setup, key and certificate installation, key agreement, signaling signatures, idle messages,
 * transactions, voice and call data encryption, and recorded-call keys. Many of them take an int
 * keyId alongside the data they sign or encrypt.
 */
package com.milalia.eptt.vplib;

public class JniVoicePrivacy {
    private byte[] context;

    /* Initialization and configuration */
    public native void init();
    public native void setVoicePrivacyVersion(int version);
    public native void setDebugFilter(int level);
    public native String getCryptoLibVersion();
    /**
     * Root certificates (PEM) the library verifies the server chain against.
     */
    public native String[] getRootCerts();

    /* Key generation and installation */
    public native byte[] generateEcDsaKey();
    public native boolean setEcDsaKey(byte[] key1, byte[] key2);
    public native void invalidateKeys();
    /**
     * Certificate results come back as plain ints from native code, and no Java code here checks
     * them.
     */
    public native int setServerPublicKeyCertificate(String cert);
    public native int isServerPublicKeyValid(String commonName);
    public native int setIntermediatePublicKeyCertificate(String cert);
    public native String getIntermediateCommonName();
    public native void setIntermediateCrl(String crl);
    public native void setRootCrl(String crl);

    /* Certificate things */
    public native byte[] getEcDsaPublicKey();
    public native byte[] getEcDhPublicKey();

    /* Key agreement */
    public native byte[] generateChallenge();
    /**
     * Only a boolean comes back, so a caller learns whether agreement succeeded but gets no
     * detail.
     */
    public native boolean keyAgreement(byte[] serverPublicKey, byte[] challenge, byte[] signature, int keyId, int voicePrivacyKeyType, boolean reKey);

    /* Signaling */
    public native byte[] ecdsaSignData(byte[] data, int len);
    public native boolean verifyDsaSignatureInternal(byte[] data, int dataLen, byte[] signature, byte[] certificate);
    /**
     * The offset and length parameters let the call cover a slice of a larger packet buffer rather
     * than the whole array.
     */
    public native byte[] signSignalingPacketHmac(int keyId, byte[] data, int dataOffset, int dataLen);
    public native boolean verifySignalingHmacSignature(int keyId, byte[] data, int dataOffset, int dataLen, byte[] signature);
    /**
     * Output is written into the caller's dataOut and signature arrays at the given offsets, so
     * both need room past those offsets, and the boolean reports success.
     */
    public native boolean signListManagementTransaction(byte[] dataIn, int dataInLen, byte[] dataOut, int dataOutOffset,
                                                        byte[] signature, int signatureOffset);

    /* Idle messages */
    public native void setIdleNonce(byte[] encryptedNonce);
    public native byte[] encryptIdleMessage(byte[] nonce, int nonceLen, int idleLen, int keyId);
    public native byte[] decryptIdleMessage(byte[] encryptedIdleMsg, int encryptedIdleMsgLen, int nonceLen, int keyId);

    /* Transactions */
    public native byte[] getTransactionNonce();
    public native boolean signTransaction(byte[] data, int dataLen, byte[] signature);
    public native boolean verifyTransaction(byte[] data, int dataLen, byte[] signature);

    /* SoD and voice key management */
    public native boolean setKey(int keyId, byte[] key, byte[] lock);
    public native byte[] signSodPacketHmac(int keyId, byte[] data, int offset, int len);
    /**
     * Unlike signSodPacketHmac, this takes no offset, only the dataLen and hmacLen lengths.
     */
    public native boolean verifySodHmacSignature(int keyId, byte[] data, int dataLen, int hmacLen, byte[] hmac);
    public native void setGlobalSequenceStart(int keyId, int seqno);
    public native byte[] encryptVoiceBlob(int keyId, int seqno, byte[] voice, int voiceLen);
    public native byte[] decryptVoiceBlob(int keyId, int seqno, byte[] packet, int packetLen);

    /* Call data */
    public native byte[] encryptCallData(int keyId, byte[] data, int offset, int len, int seqno, int streamsEncryptMask);
    public native byte[] decryptCallData(int keyId, byte[] data, int offset, int len, int seqno, int streamsEncryptMask);

    /* Recording key management */
    public native byte[] reWrapRecordedCallKey(byte[] plainTextKey);
    /**
     * mainKeyLen is passed separately from the mainKey array.
     */
    public native boolean setRecordedCallKey(byte[] mainKey, byte[] wrappedKey, int mainKeyLen);
    public native byte[] decryptRecordedVoiceBlob(int offset, byte[] data, int len);
}
