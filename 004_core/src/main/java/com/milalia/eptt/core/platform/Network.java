/*
 * Declares the platform network layer the core calls into. It creates TCP, UDP and HTTP sockets
 * and packets, and each kind has a matching free method. It also resolves hostnames and reports
 * the link type and signal. Results come back through listeners: Network.Listener hears
 * lower-layer up and down, network changes and resolved addresses. Socket.Listener hears status,
 * errors and received packets, and HttpSocket.Listener hears response data or errors. The nested
 * classes hold plain int codes, so the compiler ties no code set to the method that takes it.
 */
package com.milalia.eptt.core.platform;

import com.milalia.eptt.core.common.Packet;

/**
 * Interface to IP (4/6) network. Note that names are Socket (nouns) and not Socketable (adjectives) as Java's nested
 * naming is used: Network -&gt; Socket -&gt; Listener -&gt; Status -&gt; CONNECTED.<p>
 * Additionally, the Network interface abstracts out TCP, UDP, and HTTP sockets, IP address types, hostname
 * resolution, and socket status changes.
 *
 * @see Network.Listener
 * @see Network.TcpSocket
 * @see Network.UdpSocket
 * @see Network.HttpSocket
 */
public interface Network {
  int PACKET_SIZE = 1500;

  /**
   * Register to receive generic Network.Listener notifications (about lower layer being up or down, and address
   * resolution results).
   *
   * @see Network.Listener
   * @see #isLowerLayerUp(boolean)
   */
  void registerListener(Network.Listener listener);

  boolean isLowerLayerUp(boolean isLowerLayerUsed);

  Network.HttpSocket createHttpSocket();
  void freeHttpSocket(final Network.HttpSocket net);

  Network.UdpSocket createUdpSocket();
  void freeUdpSocket(final Network.UdpSocket net);

  Network.TcpSocket createTcpSocket();
  void freeTcpSocket(final Network.TcpSocket net);

  /**
   * Packets are drawn from and returned to the network layer through this pair; this is the same
   * Packet type that sendPacket takes and packetInd delivers.
   */
  Packet allocatePacket();
  void freePacket(final Packet packet) throws RuntimeException;

  interface Listener {
    /**
     * These are the reason codes passed to lowerLayerDown. They start at 0, whereas
     * NetworkFailureReason numbers the same offline cases from 2, so values must be mapped, not
     * copied, between the two sets.
     */
    final class Reason {
      public static final int NETWORK_OFFLINE = 0;
      public static final int NETWORK_OFFLINE_VOICECALL = 1;
      public static final int NETWORK_OFFLINE_RADIO_OFF = 2;
    }

    void lowerLayerUp();
    void lowerLayerDown(final int reason);
    void networkChanged();
    /**
     * Delivers resolution results; ipAddressType takes an IpAddressType value that describes the
     * ip bytes.
     */
    void addressForHostname(final String hostname, final int ipAddressType, final byte[] ip);
  }

  interface Socket {
    interface Listener {
      /**
       * Status and Error are separate code sets that both start at 0, so only the callback they
       * arrive through tells them apart.
       */
      final static class Status {
        public static final int CONNECTED = 0;
      }
      final static class Error {
        public static final int ERROR_SOCKET_CLOSED = 0;
        public static final int ERROR_WRITE_FAILED = 1;
        public static final int ERROR_READ_FAILED = 2;
      }
      void asyncStatusInd(final int status);
      void error(final int reason, final String mesg);
      void packetInd(final Packet packet);
    }

    /**
     * @see Network.Socket.Listener.Error
     */
    void registerListener(final Network.Socket.Listener listener);

    /** Closes the socket. */
    void close();

    boolean sendPacket(final Packet packet);

    byte[] getIpAddress();
    int getPort();

    // QoS ToS bits
    void setTos(final int dscpValue);
  }

  interface TcpSocket extends Network.Socket {
    boolean connect(final String ipAddress, final int port, final int connectTimeout);
    /**
     * Besides the text form, a server can be given as raw address bytes with an IpAddressType
     * value, such as the bytes addressForHostname delivers.
     */
    boolean connect(final int serverIpAddressType, final byte[] serverIp, final int port, final int connectTimeout);
  }

  interface UdpSocket extends Network.Socket {
    /**
     * Only the hostname form takes a local clientPort; the raw-address form takes just the server
     * port and timeout.
     */
    boolean connect(final String hostname, final int serverPort, final int clientPort, final int timeout);
    boolean connect(final int serverIpAddressType, final byte[] serverIpAddress, final int serverPort, final int timeout);
  }

  interface HttpSocket {
    interface Listener {
      /**
       * These codes reuse 0 for a closed socket, like Socket.Listener.Error, but form a separate
       * set that reaches error alongside a second, HTTP-level number.
       */
      final static class Error {
        public static final int ERROR_SOCKET_CLOSED          = 0;
        @Deprecated
        public static final int ERROR_SECURITY_VIOLATION     = 1;
        public static final int ERROR_NO_DATA                = 2;
        public static final int ERROR_TRANSACTION_CANCELED   = 3;
        public static final int ERROR_HTTP_RETURN_CODE       = 4;
        public static final int ERROR_SSL_HANDSHAKE_FAILURE  = 5;
        public static final int ERROR_TIMEOUT                = 6;
      }
      void error(int errorCode, int httpErrorCode, String mesg);
      void dataInd(final byte[] data);
    }

    void registerListener(final Network.HttpSocket.Listener listener);

    /**
     * Values for setRequestMethod.
     */
    final static class RequestMethod {
      public static final int GET = 0;
      public static final int POST = 1;
    }

    boolean startTransaction();
    boolean cancelTransaction();

    String urlEncodePart(final String url);
    boolean setUrl(final String url);
    boolean setRequestMethod(final int method);
    boolean setProperty(final String key, final String value);
    boolean setPostData(byte[] data);
    boolean addPostData(final String key, final String value);
    void setFollowRedirects(boolean followRedirects);

    // reset URL / request data
    void reset();
  }

  final static class IpAddressType {
    public static final int IPv4 = 0;
    public static final int IPv6 = 1;
  }

  /**
   * Both methods return plain ints, and NetworkType and NetworkSpeedType below are separate
   * numberings; for example, BROADBAND is 18 in one and NETWORK_BROADBAND is 0 in the other, so a
   * value can't be carried across.
   */
  int getNetworkType();
  int getSignalStrength();
  final static class NetworkType {
    public static final int UNKNOWN      = 0;
    public static final int WIFI         = 1;
    public static final int LTE          = 2;
    public static final int EVDO_B       = 3;
    public static final int HSPAP        = 4;
    public static final int HSDPA        = 5;
    public static final int HSPA         = 6;
    public static final int HSUPA        = 7;
    public static final int EVDO_0       = 8;
    public static final int EVDO_A       = 9;
    public static final int UMTS         = 10;
    public static final int EHRPD        = 11;
    public static final int ONE_X_RTT    = 12;
    public static final int EDGE         = 13;
    public static final int CDMA         = 14;
    public static final int GPRS         = 15;
    public static final int IDEN         = 16;
    public static final int WIMAX        = 17;
    public static final int BROADBAND    = 18;
  }

  final static class NetworkSpeedType {
    public static final int NETWORK_BROADBAND       = 0;
    public static final int NETWORK_WIFI            = 1;
    public static final int NETWORK_4G              = 2;
    public static final int NETWORK_3G              = 3;
    public static final int NETWORK_2G              = 4;
    public static final int NETWORK_1G              = 5;
    public static final int NETWORK_UNKNOWN         = 6;

  }
  /**
   * Retransmit timeout boost for the initial request.
   */
  int getInitialResendTimeoutBoost();
  final static class NetworkFailureReason {
    public static final int PACKET_TIMEOUT  = 0;
    public static final int SOCKET_FAILURE  = 1;
    public static final int NETWORK_OFFLINE = 2;
    public static final int NETWORK_OFFLINE_VOICECALL = 3;
    public static final int NETWORK_OFFLINE_RADIO_OFF = 4;
  }

  /**
   * Pairs with cancelResolveHostname for the same hostname string; per the Network.Listener
   * documentation, results arrive through addressForHostname.
   */
  boolean resolveHostname(final String hostname);
  void cancelResolveHostname(final String hostname);
}
