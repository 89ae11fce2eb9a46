/*
 * Reads a file of length-prefixed voice packets into VoiceBlob objects and lets a caller step
 * through them by frame count, with limited backward seeking. fill parses raw bytes into the
 * future list, and getNextBlob moves the head of that list to the past list and advances
 * frameCount. skipReverse moves blobs back from the past list or, when the target lies before that
 * list, reopens the file and replays forward. Both lists and the three counters are shared state,
 * and every public method is synchronized on the instance. Blob allocation, decryption and frame
 * counting are handed to the Helper.
 */
package com.milalia.eptt.jcommon;

import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Voice;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

public class FrameInputStream {

	private static final String TAG = "FIS";
	
	/**
	 * The past list is trimmed above 1000 frames, and fill reads only while the future list holds
	 * fewer than 950 frames (1000 - 50).
	 */
	private static final int PAST_BUFFER_SIZE_IN_FRAMES = 1000;
	private static final int FUTURE_BUFFER_SIZE_IN_FRAMES = 1000;
	private static final int FILL_IF_MORE_THAN_FRAMES = 50;
	private static final int PACKETS_PER_READ = 100;

	private ArrayList<Voice.VoiceBlob> pastBlobs, futureBlobs;
	private int frameCount = 0, pastFrameCount = 0, futureFrameCount = 0;
	
	private BufferedInputStream fis;
	private File file;
	private Helper helper;

	/**
	 * Starting guess for one packet's byte size; fill sizes its read buffer as 100 of these and
	 * updates the guess from each parsed packet.
	 */
	private int estimatedPacketSize = 179;
	/**
	 * Bytes of a partial packet left over at the end of the previous read, placed at the front of
	 * the next one.
	 */
	private byte[] saved = null;

	public interface Helper {
		public Voice.VoiceBlob allocateVoiceBlob();
		public boolean decryptBlob(int encType, Voice.VoiceBlob vb);
		public int getFrameCount(Voice.VoiceBlob vb);
	}

	public FrameInputStream(File file, Helper helper) {

		Debug.debug0(8, TAG + ": start");

		this.file = file;
		this.helper = helper;
		futureBlobs = new ArrayList<>();
		pastBlobs = new ArrayList<>();
		try {
			Debug.debug0(32, TAG + ": start: file=" + file.getName() + ", len=" + file.length());
			fis = new BufferedInputStream(new FileInputStream(file));
		}
		catch(Exception e) {
			Debug.debug0(1, TAG + ": Fail FileInputStream: " + e);
		}
	}

	public synchronized boolean available() {
		int avail = 0;
		// Buffered blobs count as available even when the file is exhausted or closed.
		if (futureBlobs.size() > 0) return true; // fast path
		try {
			if (fis != null) {
				avail = fis.available();
			}
		}
		catch(Exception e) {
			Debug.debug0(8, TAG + ": Fail available: " + e);
			avail = -1;
		}
		if (avail > 0) {
			return true;
		}
		return false;
	}

	public synchronized int getPosition() {
		Debug.debug0(8, TAG + ": getPosition: " + frameCount);
		return frameCount;
	}

	public synchronized Voice.VoiceBlob getNextBlob() throws Exception {

		Debug.debug0(8, TAG + ":  getNextBlob frameCount=" + this.frameCount);
		fill();
		
		if (futureBlobs.size() > 0) {
			Voice.VoiceBlob blob = futureBlobs.get(0);
			int fc = blob.frameCount;
			futureBlobs.remove(0);
			pastBlobs.add(blob);
			futureFrameCount -= fc;
			pastFrameCount += fc;
			this.frameCount += fc;
			// Drops the oldest past blobs until no more than 1000 frames remain, which limits how
			// far skipReverse can step back without reopening the file.
			while (pastFrameCount > PAST_BUFFER_SIZE_IN_FRAMES && pastBlobs.size() > 0) {
				Voice.VoiceBlob bl = pastBlobs.get(0);
				pastBlobs.remove(0);
				pastFrameCount -= bl.frameCount;
			}
			
			return blob;
		}
		
		return null;
	}

	public synchronized boolean skipForward(int skip) throws Exception {

		Debug.debug0(8, TAG + ": skipForward by " + skip);

		int frameToSeekTo = this.frameCount + skip;
		Voice.VoiceBlob vb;
		do {
			vb = getNextBlob();
		} while (this.frameCount < frameToSeekTo && vb != null);

		if (vb != null) {
			return true;
		}
		return false;
	}

	public synchronized boolean skipReverse(int skip) throws Exception {

		int frameToSeekTo = this.frameCount - skip;

		boolean ok;
		Debug.debug0(8, TAG + ": skipReverse by " + skip);
		if (frameToSeekTo < 0) {
			ok = reset();
			if (!ok) {
				Debug.debug0(2, TAG + ": skipReverse Fail reset by " + skip);
			}
		}
		else if (frameToSeekTo < this.frameCount - this.pastFrameCount) {
			ok = reset();
			if (ok) {
				if (frameToSeekTo > 0) {
					ok = skipForward(frameToSeekTo);
				}
			}
			else {
				Debug.debug0(2, TAG + ": skipReverse Fail skipForward reset by " + skip);
			}
		}
		else {
			// Move blobs from the past buffer back to the future buffer
			for (int i = pastBlobs.size() - 1; frameCount > frameToSeekTo && i >= 0; i--) {
				Voice.VoiceBlob bl = pastBlobs.get(i);
				int fc = bl.frameCount;
				pastBlobs.remove(i);
				futureBlobs.add(0, bl);
				futureFrameCount += fc;
				pastFrameCount -= fc;
				this.frameCount -= fc;
			}
			ok = true;
		}
		return ok;
	}

	public synchronized boolean reset() {

		Debug.debug0(8, TAG + ": reset");

		// close also empties both lists and zeroes the counters, so the position restarts at 0.
		close();
		try {
			Debug.debug0(32, TAG + ": reset: file=" + file.getName() + ", len=" + file.length());
			fis = new BufferedInputStream(new FileInputStream(file));
			return true;
		}
		catch(Exception e) {
			Debug.debug0(1, TAG + ": reset Fail new: " + e);
		}
		return false;
	}

	public synchronized void close() {

		Debug.debug0(8, TAG + ": close");

		pastBlobs.clear();
		futureBlobs.clear();
		frameCount = 0;
		pastFrameCount = 0;
		futureFrameCount = 0;
		saved = null;
		try {
			fis.close();
		}
		catch(Exception e) {
			Debug.debug0(1, TAG + ": close Fail: " + e);
		}
		finally {
			fis = null;
		}
	}

	private void fill() throws Exception {

		Debug.debug0(8, TAG + ": fill, eps=" + estimatedPacketSize + ", ffc=" + futureFrameCount + ", fis=" + fis);

		if (futureFrameCount < FUTURE_BUFFER_SIZE_IN_FRAMES - FILL_IF_MORE_THAN_FRAMES) {
			if (fis != null) {
				byte[] buffer = new byte[estimatedPacketSize * PACKETS_PER_READ];
				int resultLen = 0, offset = 0;
				if (saved != null) {
					System.arraycopy(saved, 0, buffer, 0, saved.length);
					offset = saved.length;
					saved = null;
				}
				// Fills at most the rest of one buffer per call, and read may return fewer bytes
				// than requested.
				int len = fis.read(buffer, offset, buffer.length - offset);
				boolean eof = false;
				if (len <= 0) {
					eof = true;
				}
				if (len > 0) resultLen = len + offset;
				boolean full = false;
				int index = 0;
				// Each packet: encryption type, voice length, pad length, then the data
				while(index + 3 <= resultLen && full == false) {
					int eT = buffer[index] & 0xFF;
					int vL = buffer[index + 1] & 0xFF;
					int padLen = buffer[index + 2] & 0xFF;
					// Voice plus padding is limited to 255 bytes, and a larger sum makes fill
					// throw.
					if (vL + padLen > 255) {
						throw new Exception("FrameInputStream.fill: failed len=" + vL + ", padLen=" + padLen);
					}
					if (index + 3 + vL + padLen <= resultLen) {
						// Zero-length packets are skipped together with their padding and never
						// reach the helper.
						if (vL == 0) {
							Debug.debug0(2, TAG + ": got a 0 length blob. Drop it");
							index = index + 3 + padLen;
							continue;
						}
						Voice.VoiceBlob blob = helper.allocateVoiceBlob();
						blob.length = vL;
						blob.padLength = padLen;
						blob.data = new byte[blob.length + blob.padLength];
						System.arraycopy(buffer, index + 3, blob.data, 0, blob.length + blob.padLength);
						index += 3 + vL + padLen;
						helper.decryptBlob(eT, blob);
						blob.frameCount = helper.getFrameCount(blob);
						futureBlobs.add(blob);
						futureFrameCount += blob.frameCount;
						// Example: a packet with 33 voice bytes and no padding sets the estimate
						// to 36, so the next read buffer is 3600 bytes, including any saved bytes.
						estimatedPacketSize = 3 + blob.length + blob.padLength;
					}
					else {
						full = true;
					}
				}

				// Save left over data
				if (index < resultLen) {
					if (eof == false) {
						// Normal
						Debug.debug0(8, TAG + ": did not get whole packet. save for later, len=" + (resultLen - index));
						saved = new byte[resultLen - index];
						System.arraycopy(buffer, index, saved, 0, resultLen - index);
					}
					else {
						// We hit eof and have left over data
						Debug.debug3(2, TAG + ": Yikes hit EOF and have data left over! ", index, " < ", resultLen);
					}
				}
			}
		}
	}
}
