/*
 * Stand-in for jlibrtp's RTPSession (the RTP library is served by no registry): the members
 * G711RtpRecorder calls. Each buffer goes out as one RTP packet (RFC 3550: version 2, payload type
 * 0 = G.711 u-law, rising sequence numbers, one random SSRC) over the given socket to every
 * participant's RTP port. Nothing is received and no RTCP is sent.
 */
package jlibrtp;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class RTPSession {
    private final DatagramSocket rtpSocket;
    private final List<Participant> participants = new ArrayList<Participant>();
    private final long ssrc = new Random().nextInt() & 0xFFFFFFFFL;
    private int seqNum = new Random().nextInt(0x10000);

    public RTPSession(DatagramSocket rtpSocket, DatagramSocket rtcpSocket) {
        this.rtpSocket = rtpSocket;
    }

    /**
     * Nothing is received, so the application is never called back.
     */
    public int RTPSessionRegister(RTPAppIntf rtpApp, Object rtcpApp, Object debugApp) {
        return 0;
    }

    public synchronized int addParticipant(Participant p) {
        participants.add(p);
        return 0;
    }

    public String CNAME() {
        String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            host = "localhost";
        }
        return System.getProperty("user.name") + "@" + host;
    }

    /**
     * Returns the timestamp and sequence number of each packet sent; csrcArray, markers and
     * seqNumbers are not used.
     */
    public synchronized long[][] sendData(byte[][] buffers, long[] csrcArray, boolean[] markers, long rtpTimestamp, long[] seqNumbers) {
        long[][] sent = new long[buffers.length][2];
        for (int i = 0; i < buffers.length; i++) {
            byte[] packet = new byte[12 + buffers[i].length];
            packet[0] = (byte) 0x80;
            packet[1] = 0;
            packet[2] = (byte) (seqNum >> 8);
            packet[3] = (byte) seqNum;
            for (int k = 0; k < 4; k++) {
                packet[4 + k] = (byte) (rtpTimestamp >> (24 - 8 * k));
                packet[8 + k] = (byte) (ssrc >> (24 - 8 * k));
            }
            System.arraycopy(buffers[i], 0, packet, 12, buffers[i].length);
            for (Participant p : participants) {
                try {
                    rtpSocket.send(new DatagramPacket(packet, packet.length, InetAddress.getByName(p.address), p.rtpPort));
                } catch (Exception e) {
                    // A lost recording packet is not reported, as RTP over UDP gives no delivery.
                }
            }
            sent[i][0] = rtpTimestamp;
            sent[i][1] = seqNum;
            seqNum = (seqNum + 1) & 0xFFFF;
        }
        return sent;
    }

    public void endSession() {
        rtpSocket.close();
    }
}
