package com.milalia.eptt.core.platform;

import com.milalia.eptt.core.common.Packet;

/**
 * Socket interface shared by both Tcp and Udp
 *
 */
public interface Socket {
	/**
	 * Callbacks for one socket. Received data arrives through packetInd, and failures come to
	 * error with a Listener.Error code plus free text.
	 */
	public static interface Listener {
		
		/**
		 * Only closure is defined. Its value 0 matches
		 * HttpSocket.Listener.Error.ERROR_SOCKET_CLOSED, but the two sets are separate and should
		 * not be mixed.
		 */
		public final static class Error {
			
			/**
			 * Sent when a socket has closed. Listener should automatically
			 * cleanup socket at this point.
			 */
			public final static int ERROR_SOCKET_CLOSED = 0;
		}
		
		/**
		 * notification that the socket is connected
		 */
		public void socketConnectedInd();

		/** 
		 * Called when a socket error has occurred.
		 * @param error
		 * @param info
		 */
		public void error(int error, String info);

		/**
		 * Sends an incoming packet. 
		 * @param packet
		 */
		public void packetInd(Packet packet);
		
	}
	
	/**
	 * Socket events will come to this listener.
	 * @param l
	 */
	public void registerListener(Listener l);
	
	/**
	 * Close the socket connection.
	 */
	public void close();
	
	/**
	 * Sends a packet.
	 * @param packet
	 */
	public boolean sendPacket(Packet packet);

	/**
	 * Get the current {@link Network.IpAddress} for this socket.
	 * 
	 * @return
	 */
	public Network.IpAddress getLocalIpAddress();
	
	/**
	 * Get the current {@link Network.IpAddress} this socket is connected to. 
	 * @return
	 */
	public Network.IpAddress getRemoteIpAddress();

	/**
	 * Get the local port this socket is communicating on.
	 * @return
	 */
	public int getLocalPort(); 
	
	/**
	 * Get the remote port that is being communicated with (cannot
	 * be changed).
	 * @return
	 */
	public int getRemotePort();
	
	/**
	 * Set the Type-Of-Service field in the TCP/UDP packet.
	 * This can be used with a switch that handles only DSCP, which is based on TOS field.
	 * Useful for network intensive PS calls, and should be ignored for CS (CAI) calls.
	 * Can be used on TCP or UDP. Default values based on protocol are:
	 * 		SIP signaling: TOS 0x38 for CAI, TOS 0xb8 for PS
	 * 		SIP iVolt media: TOS 0x10 CAI, and TOS 0xb8 for PS
	 *
	 * @param tos TOS byte to add to IP packet.
	 */
	void setTos(int tos);
}
