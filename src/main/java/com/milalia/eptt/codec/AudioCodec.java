package com.milalia.eptt.codec;

/**
 * Encoding and decoding each run as a sequence bracketed by their own init and cleanup calls.
 * Blobs are bundles of frames; quality decides how many frames a bundle holds, and
 * getQualityForBlob reads that quality back out of a received blob.
 */
public interface AudioCodec {

	public void init();

	public void setQuality(int quality);

	
	/*******************************************************
	 ********************** ENCODER ************************
	 *******************************************************/
	
	/**
	 * Initialize an encoding sequence
	 */
	public void initEncoder();

	/**
	 * Cleanup after an encoding sequence
	 */
	public void cleanupEncoder();

	/**
	 * Encode PCM data into a new blob.
	 */
	public byte[] encode(int mode, short[] pcmData);

	
	/*******************************************************
	 ********************** DECODER ************************
	 *******************************************************/
	
	/**
	 * Initialize a decoding sequence
	 */
	public void initDecoder();

	/**
	 * Cleanup after a decoding sequence
	 */
	public void cleanupDecoder();

	/**
	 * Decode a blob of frame data
	 * 
	 * @param blob The frame data blob.
	 * @return PCM frame data.
	 */
	public short[] decode(byte[] blob);

	
	/*******************************************************
	 ******************* MISCELLANEOUS *********************
	 *******************************************************/
	
	/**
	 * Get the PCM preferred data length
	 * 
	 * @return PCM preferred data length
	 */
	public int getPcmLen();

	/**
	 * Return the desired number of frame fragments in a bundle.
	 * 
	 * @return The desired number of frame fragments.
	 */
	public int getNumFrames();

	/**
	 * Given a quality level, how many frames are in it?
	 */
	public int getNumFramesForQuality(int quality);

	/**
	 * Scan a blob up to 'pos' bytes, and fill in any missing or invalid frames.
	 */
	public int fillHole(byte[] blob, int pos);

	/**
	 * Determine if the passed data actually contains a valid bundle
	 * 
	 * @param blob The candidate blob.
	 * @return true if valid, false if invalid.
	 */
	public boolean isBlobValid(byte[] blob, int length);

	/**
	 * Return the number of frames in the blob.
	 */
	public int getFrameCount(byte[] blob, int pos);

	/**
	 * Parse the quality level out of a blob
	 */
	public int getQualityForBlob(byte[] blob, int pos);

}
