package com.milalia.eptt.core.platform;

import com.milalia.eptt.core.common.Packet;

/**
 * Common contract for sockets. All events reach the one Listener passed to registerListener.
 */
public interface Socket {
    interface Listener {
        final class Error {
            /**
             * Code passed as err to Listener.error when the socket is closed.
             */
            public static final int ERROR_SOCKET_CLOSED = 0;
        }

        // Indicates that a TcpSocket connection is established and available for use.
        // Does NOT apply to a UdpSocket that is bound to a port but not connected to a remote IP address / port.
        //
        void socketConnectedInd();

        // Indicates a socket error has occurred, listener is then allowed to call close().
        //
        void error(int err, String debug);

        // Data received on the socket is delivered via packetInd().
        // Caller must copy data from packet if needed as packet is valid only for the duration of the packetInd
        //
        void packetInd(Packet ind);
    }

    // Registers the single SocketListener for this socket.
    //
    void registerListener(Listener listener);

    // Closes the socket. May be called at any time.
    //
    void close();

    //  Returns true if packet successfully queued for sending
    //
    boolean sendPacket(Packet packet);

    /**
     * Address of the connected remote end.
     */
    Network.IpAddress getRemoteIpAddress();

    /**
     * Port of the connected remote end.
     */
    int getRemotePort();

    // Sets the type-of-service value for outgoing packets
    void setTos(int tos);
}
