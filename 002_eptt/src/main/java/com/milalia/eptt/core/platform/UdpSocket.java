package com.milalia.eptt.core.platform;

/**
 * Both connect forms set up the socket to receive on localPort. ipAddrType takes
 * Network.IpAddressType values, with ipAddress holding the matching 4 or 16 bytes.
 */
public interface UdpSocket extends Socket {
	
	/**
	 * Connects that use hostname and port.
	 * Platform handles the DNS lookup.
	 * Does not specifically connect the endpoint but
	 * initializes the socket to expect data directed
	 * to the local port.
	 */
	public boolean connect(String remoteHostName, int remotePort, int localPort);
	
	/** 
	 * Connects to the specified IP address. Initializes socket to accept data arriving
	 * to specific local port.  Does not specifically connect the endpoint but
	 * initializes the socket to expect data directed to the local port.
	 */
	public boolean connect(int ipAddrType, byte[] ipAddress, int remotePort, int localPort);
}
