/*
 * Stand-in for jlibrtp's Participant: the receiver of an RTP session.
 */
package jlibrtp;

public class Participant {
    final String address;
    final int rtpPort;
    final int rtcpPort;

    public Participant(String networkAddress, int rtpPort, int rtcpPort) {
        this.address = networkAddress;
        this.rtpPort = rtpPort;
        this.rtcpPort = rtcpPort;
    }
}
