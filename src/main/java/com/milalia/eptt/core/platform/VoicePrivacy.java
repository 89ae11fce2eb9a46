/*
 * Declares the voice privacy services the platform supplies: loading and checking server
 * certificates, key agreement, HMAC and ECDSA signing and checks on packets, and encryption of
 * idle messages, voice blobs, call data, transactions and recorded calls. Certificate methods
 * report ReturnCode values, and most other checks and ciphers report success as a boolean. Most
 * cipher and signing methods take a keyIndex, the same kind of index setKey receives with a key,
 * nonce and ciphersuite.
 */
package com.milalia.eptt.core.platform;

import com.milalia.eptt.core.common.Packet;

public interface VoicePrivacy {
	
	/**
	 * Integer results for the certificate methods. SUCCESS is 0 and every failure is nonzero, so
	 * callers can test for SUCCESS rather than for each failure code. The trailing comments name
	 * the method that reports each code.
	 */
	public final static class ReturnCode {
		/** Operation was successful. */
		public final static int SUCCESS = 0;

		public final static int NO_ROOT_CERT = 1; 						// isServerPublicKeyValid()
		public final static int ROOT_CERT_VERIFY_FAILED = 2; 			// isServerPublicKeyValid()
		public final static int NO_INTERMEDIATE_CERT = 3; 				// isServerPublicKeyValid()
		public final static int INTERMEIDATE_CERT_LOAD_FAILED = 4;		// isServerPublicKeyValid()
		public final static int INTERMEIDATE_CERT_VERIFY_FAILED = 5; 	// isServerPublicKeyValid()
		public final static int BAD_SERVER_CERT = 6; 					// isServerPublicKeyValid()
		public final static int SERVER_CERT_SELF_SIGNED = 7; 			// isServerPublicKeyValid()
		public final static int CERT_CHAIN_FAILURE = 8; 				// isServerPublicKeyValid()
		public final static int SERVER_CERT_SIGNATURE = 9; 				// isServerPublicKeyValid()
		public final static int SERVER_CERT_TIMESTAMP_INVALID = 10; 	// isServerPublicKeyValid()
		public final static int SUBJECT_MISMATCH = 11; 					// isServerPublicKeyValid()
		public final static int EXTRACT_PUBLIC_KEY_FAILED = 12; 		// isServerPublicKeyValid()
		public final static int SET_PUBLIC_KEY_FAILED = 13; 			// isServerPublicKeyValid()
			
		public final static int SERVER_CERT_VERIFY_FAILED = 14;			// setServerPublicKeyCertificate()
		
		/**
		 * No comment ties this code to a single method.
		 */
		public final static int INTERNAL_ERROR = 15;
	}

	public void setVoicePrivacyVersion(int version);
	public int getVoicePrivacyVersion();
	public void reset();
	
	/**
	 * Certificates arrive as base64 strings, and the result is one of the ReturnCode values.
	 */
	public int setIntermediatePublicKeyCertificate(String base64Certificate);
	public int setServerPublicKeyCertificate(String base64Certificate);
	public int isServerPublicKeyValid(String serverName);
	public byte[] getEcDsaPublicKey();
	public byte[] getEcDhPublicKey();

    public byte[] generateChallenge();
    public boolean verifyChallengeResponse(byte[] salt, byte[] challenge, byte[] response);
	/**
	 * Takes the peer's ECDH public key with its ECDSA signature, a salt and the wanted key length;
	 * isServer selects which side of the exchange this end plays.
	 */
	public boolean keyAgreement(byte[] ecDhPublicKey, byte[] ecDsaSignature, byte[] salt, int keyLength, boolean isServer);
	public void setIdleNonce(byte[] nonce);
	public void signSignalingPacketHmac(int keyIndex, Packet packet);
	public boolean verifyDsaSignature(Packet packet, int packetLength, byte[] signature, byte[] challenge, byte[] nonce);
	public boolean verifySignalingHmacSignature(int keyIndex, Packet packet, int packetLength, int sequenceNumber, byte[] signature);
	public boolean ecdsaSignData(byte[] data, byte[] ecDsaPublicKey, byte[] signature);
	/**
	 * Idle messages are processed in the given packet up to packetLength, with a series and
	 * sequence number, and the boolean reports success.
	 */
	public boolean encryptIdleMessage(Packet packet, int packetLength, int seriesNumber, int sequenceNumber);
	public boolean decryptIdleMessage(Packet packet, int packetLength, int seriesNumber, int sequenceNumber);
	public void signListManagementTransaction(String lmAuthorized, byte[] challenge, byte[] nonce);
	public void setKey(int keyIndex, byte[] key, byte[] nonce, int ciphersuite);
	public void updateInitialSeqNum(int keyIndex, int initialSquenceNum);
	public void setGlobalSequenceStart(int keyIndex, int initialSequenceNum);
	public void signSodPacketHmac(int keyIndex, Packet packet);
	public boolean verifySodHmacSignature(int keyIndex, Packet packet, int packetLength, int sequenceNumber, byte[] signature);
	/**
	 * These return nothing, so the caller gets no status for the voice blob work.
	 */
	public void encryptVoiceBlob(int keyIndex, int sequenceNumber, Voice.VoiceBlob voiceBlob);
	public void decryptVoiceBlob(int keyIndex, int sequenceNumber, Voice.VoiceBlob voiceBlob);
	/**
	 * Call data methods name a payload array, a ptrIndex and a len; the Ft2 variants take no
	 * series argument.
	 */
	public boolean encryptCallData(int keyIndex, int series, int seqNumber, byte[] payload, int ptrIndex, int len);
	public boolean decryptCallData(int keyIndex, int series, int seqNumber, byte[] payload, int ptrIndex, int len);
	public boolean encryptCallDataFt2(int keyIndex, int seqNumber, byte[] payload, int ptrIndex, int len);
	public boolean decryptCallDataFt2(int keyIndex, int seqNumber, byte[] payload, int ptrIndex, int len);
	public void signDataPacketHmacFt2(int keyIndex, int type, Packet packet);
	public byte[] getTransactionNonce();
	public void signTransaction(String msg, byte[] key);
	public boolean verifyTransaction(int len, String msg, byte[] sig);
	/**
	 * encryptTransaction reports an int, while decryptTransaction takes the cipher text length and
	 * returns a boolean.
	 */
	public int encryptTransaction(byte[] cipherText);
	public boolean decryptTransaction(int cipherTextLen, byte[] clearText);
	public byte[] getSha384(byte[] user);
	public byte[] reWrapRecordedCallKey(byte[] recordingNonce);
	/**
	 * The recorded call key comes from a server nonce and a recording nonce;
	 * decryptRecordedVoiceBlob takes no keyIndex.
	 */
	public void setRecordedCallKey(byte[] nonceFromServer, byte[] recordingNonce, int codecType);
	public void decryptRecordedVoiceBlob(int sequenceNumber, Voice.VoiceBlob voiceBlob);
}
