/*
 * Declares the platform cryptography used to protect voice and signaling: certificate and
 * public-key checks, challenge generation and verification, key agreement, and HMAC and signature
 * handling on packets. It also covers encryption of idle messages, voice blobs, call data and
 * transactions. setKey takes session and control keys with an algKeyIndex, and the per-key sign,
 * verify, encrypt and decrypt methods take the same kind of index. Voice and call-data encryption
 * also take a global sequence number, whose start setGlobalSequenceStart sets per index. Methods
 * that need a key declare KeyInvalidException.
 */
package com.milalia.eptt.core.platform;

import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.voiceprivacy.KeyInvalidException;

/**
 * Results vary in form: several methods report success as a boolean, encryptTransaction returns an
 * int, and the void sign methods take a caller-provided signature array.
 */
public interface VoicePrivacy {
  void setVoicePrivacyVersion(final int voicePrivacyVersion);
  int getVoicePrivacyVersion();

  void reset();

  void setIntermediatePublicKeyCertificate(final String cert);
  void setServerPublicKeyCertificate(final String cert);
  boolean isServerPublicKeyValid(final String cert);
  byte[] getEcDsaPublicKey() throws KeyInvalidException;
  byte[] getEcDhPublicKey() throws KeyInvalidException;
  byte[] generateChallenge();
  boolean verifyChallengeResponse(final byte[] challenge, final byte[] signature, final byte[] hash) throws KeyInvalidException;
  boolean keyAgreement(final byte[] clientChallenge, final byte[] serverChallenge, final byte[] signature, final int algKeyIndex, final boolean shouldZeroize) throws KeyInvalidException;
  void setIdleNonce(final byte[] idleNonce);

  void signSignalingPacketHmac(final int algKeyIndex, final Packet packet) throws KeyInvalidException;
  boolean verifyDsaSignature(final Packet packet, final int numModulusBytes, final byte[] hash, final byte[] modulus, final byte[] exponent) throws KeyInvalidException;
  boolean verifySignalingHmacSignature(final int algKeyIndex, final Packet packet, int numHmacBytes, final int numModulusBytes, final byte[] signature) throws KeyInvalidException;
  boolean ecdsaSignData(final byte[] data, final byte[] privateKey, final byte[] signature) throws KeyInvalidException;

  /**
   * startIndex and aadLength mark where in the packet the protected region begins and how many
   * bytes count as associated data; decryption takes the same arguments.
   */
  boolean encryptIdleMessage(final Packet packet, final int startIndex, final int aadLength, final int algKeyIndex);
  boolean decryptIdleMessage(final Packet packet, final int startIndex, final int aadLength, final int algKeyIndex);

  void signListManagementTransaction(final String utf8Transaction, final byte[] transactionBytes, final byte[] signature) throws KeyInvalidException;
  void setKey(final int algKeyIndex, final byte[] sessionKey, final byte[] controlKey) throws KeyInvalidException;
  void setGlobalSequenceStart(final int algKeyIndex, final int startNumber);
  void signSodPacketHmac(final int algKeyIndex, final Packet packet) throws KeyInvalidException;
  boolean verifySodHmacSignature(final int algKeyIndex, final Packet packet, final int startIndex, final int aadLength, final byte[] signature) throws KeyInvalidException;
  /**
   * Voice blobs are handled with an algKeyIndex plus a per-blob global sequence number, the same
   * pair decryptVoiceBlob takes.
   */
  void encryptVoiceBlob(final int algKeyIndex, final int globalSequenceNumber, final Voice.VoiceBlob voiceBlob) throws KeyInvalidException;
  void decryptVoiceBlob(final int algKeyIndex, final int globalSequenceNumber, final Voice.VoiceBlob voiceBlob) throws KeyInvalidException;
  boolean encryptCallData(final int algKeyIndex, final int globalSequenceNumber, final int sessionId, final byte[] keyDataToWrap, final int keyDataToWrapLength, final int outputLength);
  boolean decryptCallData(final int algKeyIndex, final int globalSequenceNumber, final int sessionId, final byte[] encryptedKeyData, final int encryptedKeyDataLength, final int outputLength);

  byte[] getTransactionNonce();
  void signTransaction(final String transaction, final byte[] signature) throws KeyInvalidException;
  boolean verifyTransaction(final String transaction, final byte[] signature) throws KeyInvalidException;
  int encryptTransaction(final byte[] transactionBytes) throws KeyInvalidException;
  boolean decryptTransaction(final int algKeyIndex, final byte[] transactionBytes) throws KeyInvalidException;
  /**
   * SHA-384 yields a 48-byte digest.
   */
  byte[] getSha384(final byte[] data);
}
