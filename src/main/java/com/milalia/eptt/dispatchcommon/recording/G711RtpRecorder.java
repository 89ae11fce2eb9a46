package com.milalia.eptt.dispatchcommon.recording;

import com.milalia.eptt.core.platform.Debug;

import java.net.DatagramSocket;

import jlibrtp.DataFrame;
import jlibrtp.Participant;
import jlibrtp.RTPAppIntf;
import jlibrtp.RTPSession;

/**
 * Sends outbound audio as RTP to one configured host and port; nothing is received.
 */
public class G711RtpRecorder implements RTPAppIntf {

	private RTPSession rtpSession = null;

	public void configure(boolean enabled, String ip, int port) {
		// Must stop existing session before creating new one
		if (rtpSession != null) {
			rtpSession.endSession();
			rtpSession = null;
		}

		if (enabled) {
			Debug.debug3(8, "G711Rtp: enable to ", ip, ":", port);
			DatagramSocket localSocket;
			try {
				localSocket = new DatagramSocket(); // available port
			} catch (Exception e) {
				Debug.debug0(8, "G711Rtp: RTPSession failed to obtain port");
				// On failure rtpSession stays null, so recording stays off until configure
				// succeeds.
				return;
			}
			rtpSession = new RTPSession(localSocket, null);
			rtpSession.RTPSessionRegister(this, null, null);
			Participant p = new Participant(ip, port, 0);
			rtpSession.addParticipant(p);
			Debug.debug0(8, "G711Rtp: CNAME: " + rtpSession.CNAME());
		}
	}

	public void sendData(byte[] buffer, long timestamp) {
		if (rtpSession == null) {
			return;
		}
		// 160 bytes is 20 ms of G.711 at 8000 one-byte samples per second, and each chunk goes out
		// as one packet.
		byte[] g711 = new byte[160];
		int len = buffer.length;

		if (len % 160 != 0) {
			Debug.debug1(2, "G711Rtp: Length not a multiple of 160, len=", len);
			// Trailing bytes are dropped: a 500-byte buffer sends 480 bytes as three packets and
			// discards 20.
			len = (len / 160) * 160; // Use what we can
		}

		for (int offset = 0; offset < len; offset += 160) {
			System.arraycopy(buffer, offset, g711, 0, 160);
			byte[][] data = {g711};
			// This needs a session from a successful configure(true, ...). Each packet's timestamp
			// advances by its 160-sample position within the call.
			rtpSession.sendData(data, null, null, timestamp - len + offset, null);
		}
	}

	/*
	 * No rtp IN streams. This method required to implement interface
	 */
	public void receiveData(DataFrame frame, Participant p) {
	}

	/*
	 * No rtp IN streams. This method required to implement interface
	 */
	public void userEvent(int type, Participant[] participant) {
	}

	/*
	 * No rtp IN streams. This method required to implement interface. Return
	 * arbitrary value
	 */
	public int frameSize(int payloadType) {
		return 1;
	}
}
