package com.milalia.eptt.core.platform;

import com.milalia.eptt.core.common.SignalStrengthReport;

/**
 * Interface to an IP protocol stack. This abstracts a generic protocol
 * stack and network interface. It provides the means to obtain TCP, UDP 
 * sockets and HTTP sockets. It also provides network status information.
 * 
 * There is no need to "start" the protocol stack as it will be 
 * "always running". The platform must initialize it and put it into a 
 * usable state before this interface will be created and used.
 * 
 */
public interface Network {

	/**
	 * lowerLayerDown receives one of the Reason codes. addressForHostname reports the result of
	 * resolveHostname for the given socket.
	 */
	public static interface Listener {
		/**
		 * These values are not the same as NetworkFailureReason. NETWORK_OFFLINE is 0 here but 2
		 * there, so do not pass one set where the other is expected.
		 */
		public final static class Reason {
			
			/**
			 * Failure will be reported this way when network has lowerlayer down.
			 */
			public final static int NETWORK_OFFLINE = 0;
			
			/**
			 * Failure network supports data (the raw data interface
			 * being used) but not voice at the same time.
			 */
			public final static int NETWORK_OFFLINE_VOICECALL = 1;
			
			/**
			 * Network is in such a state that data transactions should
			 * not be attempted (for example, radio might be completely off
			 * so that data can't be sent until it is turned back on).
			 */
			public final static int NETWORK_OFFLINE_RADIO_OFF = 2;
		}
		
		/**
		 * The network has gone up. Make interface and services available.
		 */
		public void lowerLayerUp();
		
		/**
		 * The network ip layer has gone down.
		 */
		public void lowerLayerDown(int reason);
		
		/**
		 *The platform network stack is reporting that the network has changed
		 */
		public void networkChanged();
		
		/**
		 * Notifies that an asynchronous hostname operation is complete. 
		 * @param hostname The hostname associated with this address.
		 *                 This may be a null string.
		 * @param addresses -A list of IPv4 or IPv6 addresses.
		 *                   This can be null if there was an error or
		 *                   if resolveHostname was called with one
		 *                   or more literal IP addresses.
		 */
		public void addressForHostname(TcpSocket socket, String hostname, IpAddress[] addresses);
	}
	
	/**
	 * These are the values getNetworkType returns. A new type needs a case in networkTypeGetName,
	 * or it will be named "UNKNOWN".
	 */
	public final static class NetworkType {
		public final static int UNKNOWN = 0;
		public final static int WIFI = 1;
		public final static int LTE = 2;
		public final static int EVDO_B = 3;
		public final static int HSPAP = 4;
		public final static int HSDPA = 5;
		public final static int HSPA = 6;
		public final static int HSUPA = 7;
		public final static int EVDO_0 = 8;
		public final static int EVDO_A = 9;
		public final static int UMTS = 10;
		public final static int EHRPD = 11;
		public final static int ONE_X_RTT = 12;
		public final static int EDGE = 13;
		public final static int CDMA = 14;
		public final static int GPRS = 15;
		public final static int IDEN = 16;
		public final static int WIMAX = 17;
		public final static int BROADBAND = 18;
		public final static int LTE_CA = 19;
		/**
		 * This is the highest value in use, so a new type should take 21.
		 */
		public final static int SATELLITE = 20;
	}
	
	/**
	 * Used for IpAddress.type and for the ipAddrType argument of UdpSocket.connect.
	 */
	public final static class IpAddressType {
		public final static int IPv4 = 0;
		public final static int IPv6 = 1;
	}
	
	/**
	 * NETWORK_WIFI through NETWORK_1G run from faster to slower, but UNKNOWN and SATELLITE come
	 * after NETWORK_1G. Numeric order is therefore not a speed ranking.
	 */
	public final static class NetworkSpeedType {
		public final static int NETWORK_BROADBAND = 0;
		public final static int NETWORK_WIFI = 1;
		public final static int NETWORK_4G = 2;
		public final static int NETWORK_3G = 3;
		public final static int NETWORK_2G = 4;
		public final static int NETWORK_1G = 5;
		public final static int NETWORK_UNKNOWN = 6;
		public final static int NETWORK_SATELLITE = 7;
	}
	
	/**
	 * Network transport related reason codes.
	 */
	public final static class NetworkFailureReason {
		
		/**
		 * Failure could not be reported to callee because
		 * the client had requested to not receive a response.
		 */
		public final static int PACKET_TIMEOUT = 0;

		/**
         * Failure caused because an attempt to write to the socket did
         * not succeed for some reason.
         */
		public final static int SOCKET_FAILURE = 1;
		
		/**
		 * Network offline. Transaction could not be completed. This might be due
		 * to lack of data capabilities from radio for example.
		 */
		public final static int NETWORK_OFFLINE = 2;

		/**
         * Network supports data and voice calls at the same time and has
		 * reported that there is a voice call and it is not possible
		 * to make a data call at the same time.
         */
        public final static int NETWORK_OFFLINE_VOICECALL = 3;
        
        /**
         * Network is in such a state that data transactions should
         * not be attempted (for example, radio might be completely off
         * so that data can't be sent until it is turned back on).
         */
        public final static int NETWORK_OFFLINE_RADIO_OFF = 4;
		
	}
	
	/**
	 * A plain mutable holder with no checks. type must agree with the address length: 4 bytes for
	 * IPv4, 16 bytes for IPv6.
	 */
	public final static class IpAddress {
		/** 
		 * Type of IP address in this structure.
		 */
		public int type;
		
		/**
		 * Address must be either 4 bytes (IPv4) or 16 bytes (IPv6). 
		 */
		public byte[] address;
	}

	/**
	 * Network clients receive events through a registered listener.
	 * @param l
	 */
	public void registerListener(Listener l);
	
	/**
     * Checks if lower layer is up and available.
     * IP address checking is done if requested.
     * 
     * @param ipAddrCheck check for IP address.
     * @return true if network is ready for business.
     */
	public boolean isLowerLayerUp(boolean ipAddrCheck);

	/**
	 * Creates a new socket for use to connect to an HTTP listener.
	 * Structure is returned. An attempt to create with insufficient memory
	 * space to complete will cause an exception. 
	 * @return HttpSocket
	 */
	public HttpSocket createHttpSocket(); 
	
	/**
	 * Frees a previously created HttpSocket.
	 * @param httpSocket
	 */
	public void freeHttpSocket(HttpSocket httpSocket); 
	
	/**
	 * Creates a new socket for use to connect to an Udp listener.
	 * Structure is returned. An attempt to create with insufficient memory
	 * space to complete will cause an exception
	 * @return
	 */
	public UdpSocket createUdpSocket();
	
	/**
	 * Frees a previously created UdpSocket.
	 * @param udpSocket
	 */
	public void freeUdpSocket(UdpSocket udpSocket); 
	
	/**
     * Creates a new socket for use to connect to a TCP listener.
     * Structure is returned. An attempt to create with insufficient memory
     * space to complete will cause an exception.
     * 
     * @param enableSecurity true for a TLS socket.
     * @return TcpSocket
     */
    public TcpSocket createTcpSocket(boolean enableSecurity);
    
    /**
     * Frees a previously created TcpSocket.
     * 
     * @param tcpSocket TcpSocket to be freed
     */
    public void freeTcpSocket(TcpSocket tcpSocket); 

    /**
     * Returns the address in text form, for logs.
     */
    public String getHostAddress(IpAddress address);
    
    
    /**
     * UNKNOWN (0) and any value outside the listed cases both return "UNKNOWN". ONE_X_RTT is
     * printed as "1xRTT", not as its constant name.
     */
    public static String networkTypeGetName(int type) {
		switch (type) {
		case NetworkType.WIFI: return "WIFI";
		case NetworkType.LTE: return "LTE";
		case NetworkType.EVDO_B: return "EVDO_B";
		case NetworkType.HSPAP: return "HSPAP";
		case NetworkType.HSDPA: return "HSDPA";
		case NetworkType.HSPA: return "HSPA";
		case NetworkType.HSUPA: return "HSUPA";
		case NetworkType.EVDO_0: return "EVDO_0";
		case NetworkType.EVDO_A: return "EVDO_A";
		case NetworkType.UMTS: return "UMTS";
		case NetworkType.EHRPD: return "EHRPD";
		case NetworkType.ONE_X_RTT: return "1xRTT";
		case NetworkType.EDGE: return "EDGE";
		case NetworkType.CDMA: return "CDMA";
		case NetworkType.GPRS: return "GPRS";
		case NetworkType.IDEN: return "IDEN";
		case NetworkType.WIMAX: return "WIMAX";
		case NetworkType.BROADBAND: return "BROADBAND";
		case NetworkType.LTE_CA: return "LTE_CA";
		case NetworkType.SATELLITE: return "SATELLITE";
		default: return "UNKNOWN";
		}
    }
    
    /**
     * Returns current network type. Should return UNKNOWN
     * when type is not known.
     * 
     * @return
     */
    public int getNetworkType();
    
    /**
     * Return the current Signal strength. Should return null when
     * signal strength is not supported or not known.
     * 
     * @return
     */
    public SignalStrengthReport getSignalStrength();
    
    /**
     * Get the initial resend timeout boost in seconds.
     *  
     * @return
     */
    public int getInitialResendTimeoutBoost();
    
    /**
     * Performs a non-blocking address lookup on the specified hostname.
     * The platform will initiate a worker thread to handle this request
     * asynchronously. The result will be returned using the addressForHostname
     * callback. Note that addresses will not be returned in any particular
     * order. The lookup will be initiated immediately if no other concurrent
     * lookups are in progress for the specified tcpSocket. If there are
     * lookups initiated for the same tcpSocket, then the new request is
     * queued to provide serialization of the socket lookups.
     * 
     * @param tcpSocket To be associated with the resolved address list.
     * @param hostname To be resolved.
     * @param useIPv6 queries for AAAA records, else A records used.
     * @return TRUE if the lookup was initiated or queued, FALSE if there was
     *    a memory allocation related error.
     */
    boolean resolveHostname(TcpSocket tcpSocket, String hostname, 
    		boolean useIPv6);
    
    
    /**
     * Cancel a pending hostname lookup. Note that this platform provided API
     * will not be aware of the pending queries. The client will still get a 
     * response on the result of this address resolution requested earlier.
     * It is not able to flush this queue. It can cancel any pending requests 
     * that have been consumed off the queue and scheduled in the platform by 
     * platform code. 
     * @param hostname
     */
    void cancelResolveHostname(String hostname);

}
