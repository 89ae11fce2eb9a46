package com.milalia.eptt.core.platform;

/**
 * TCP transport interface.
 */
public interface TcpSocket extends Socket {
	/**
	 * Connects to the specified host. This will use the system
	 * DNS to resolve the hosts ip address.
	 * @param host
	 * @return
	 */
	public boolean connect(String host, int port, int localPort);

	/**
	 * Connects using the ip addresses provided. 
	 * @param addresses
	 * @return
	 */
	public boolean connect(Network.IpAddress addresses[], int port, int localPort); 

}
