package com.milalia.eptt.core.platform;

/**
 * UDP variant. connect binds the local port and sets the remote endpoint that sendPacket uses.
 */
public interface UdpSocket extends Socket {
	// Connects to the specified remote host and port, and binds to a local port.
	//	Caller may parse IP addresses to use overload that takes byte[] IP address.
	//
	// Returns true if connected successfully.
	//
	boolean connect(String remoteAddressIp, int remotePort, int localPort);

	// Connects to the specified remote/local UDP port.  
	//
	// Returns true if connected successfully.
	//
	boolean connect(int localPort, byte[] remoteAddressIp, int remotePort, int sockDescrip);

	// Returns the local port to which this socket is bound.  
	//
	int getLocalPort();
}
