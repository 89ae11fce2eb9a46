/*
 * Stand-in for jlibrtp's RTPAppIntf: what an application registered with an RTPSession implements.
 */
package jlibrtp;

public interface RTPAppIntf {
    void receiveData(DataFrame frame, Participant participant);

    void userEvent(int type, Participant[] participant);

    int frameSize(int payloadType);
}
