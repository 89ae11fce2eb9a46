package com.milalia.eptt.jcommon;

import com.milalia.eptt.core.common.SignalStrengthReport;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.HttpSocket;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.TcpSocket;
import com.milalia.eptt.core.platform.UdpSocket;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;

/**
 * Implements Network functionality, with some additional methods that are important to the
 * Java network implementation but that may not relate to Network generally. This
 * class declares an Observer interface through which it reaches its environment.
 */
public final class RealNetwork implements Network {

    /**
     * Environment that the RealNetwork depends on.
     */
    public interface Observer {
        /**
         * Get the network type to report to clients.
         * @return                      network_type.
         */
        int getNetworkType();


        /**
         * Allows switching network interfaces.
         * @param attemptToSwitchStreamInterface if true, switch the interface for a stream connection.
         * @return                      if true, lower layer is up and the stream connection attempt may continue.
         *                              if false, network interface corresponding to the home network is not available.
         */

        boolean isLowerLayerUp(boolean attemptToSwitchStreamInterface);
        /**
         * Get the signal strength to report to clients.
         * @return                      signal_strength, or null when not known.
         */
        SignalStrengthReport getSignalStrength();

        /**
         * Root certificates (PEM) the environment trusts.
         */
        String[] getRootCerts();

        /**
         * Get extra UDP packet delay, if needed.
         * @return                      time to delay send of packet.
         */
        int getInitialResendTimeoutBoost();

        /**
         * Used to request a wakelock.
         * @return                      an object that can be used to identify a particular wakelock
         */
        Object acquireWakeLock();

        /**
         * Used to release a previously acquired wakelock.
         * @param lock                  the object identifying the wakelock to release
         */
        void releaseWakeLock(Object lock);

        /**
         * This gets called when a network error occurs. If a network implementation
         * is not interested in receiving these errors, they should be ignored.
         */
        void error(Error error);
    }

    /**
     * Errors which express network to observer
     */
    public enum Error {
        UDP_BIND_FAILURE,
        TCP_CONNECT_FAILURE,
        INET_ADDR_FAILURE,
        NETWORK_INTERFACE_FAILURE
    }

    /**
     * Replaces any earlier observer. Getters that fall back to defaults use them again if null is
     * passed.
     */
    public final void registerObserver(Observer o) {
        observer = o;
    }

    private Observer observer = null;

    final Observer getObserver() {
        return observer;
    }

    // -----------------

    /**
     * Registers the listener for network events.
     */
    @Override
    public final void registerListener(Network.Listener listener) {
        this.listener = listener;
    }

    private Network.Listener listener = null;

    // -----------------
    @Override
    public final HttpSocket createHttpSocket() {
        return new RealHttpSocket(this);
    }
    @Override
    public final void freeHttpSocket(HttpSocket s) {
    }


    @Override
    public final UdpSocket createUdpSocket() {
        return new RealUdpSocket(this);
    }
    @Override
    public final void freeUdpSocket(UdpSocket s) {
    }


    /**
     * With useTls the socket runs TLS over the connection, checking the server certificate and
     * host name, and reports connected only after the handshake.
     */
    @Override
    public final TcpSocket createTcpSocket(boolean useTls) {
        return new RealTcpSocket(this, useTls);
    }
    @Override
    public final void freeTcpSocket(TcpSocket s) {
    }

    /**
     * Text form of the address, or null when it is not 4 or 16 bytes long.
     */
    @Override
    public final String getHostAddress(IpAddress ip) {
        try {
            return InetAddress.getByAddress(ip.address).getHostAddress();
        } catch (Exception e) {
            return null;
        }
    }


    @Override
    public final boolean isLowerLayerUp(boolean attemptToSwitchStreamInterface)
    {
        // Unlike the other getters, this has no fallback value. An observer must be registered
        // before this is called.
        return observer.isLowerLayerUp(attemptToSwitchStreamInterface);
    }


    @Override
    public final int getInitialResendTimeoutBoost() {
        // Without an observer there is no extra resend delay.
        return observer != null ? observer.getInitialResendTimeoutBoost() : 0;
    }


    /**
     * Starts the lookup and returns at once. False means no listener is registered and no result
     * will ever arrive. True means addressForHostname will be called later from a background
     * thread, even when resolution fails.
     */
    @Override
    public final boolean resolveHostname(TcpSocket socket, String hostname, boolean returnBothIpv4AndIpv6Addresses) {
        if (listener == null) {
            return false;
        }
        // The socket connects to the addresses found; its TLS host check needs the name.
        if (socket instanceof RealTcpSocket) {
            ((RealTcpSocket) socket).setHostName(hostname);
        }

        // fire off asynchronous lookup
        new Thread(() -> {
            String errStr = "Unknown";
            // Capacity 2 because at most one IPv4 and one IPv6 address are kept.
            ArrayList<InetAddress> inetAddrs = new ArrayList<InetAddress>(2);
            // keep at most the first IPv4 and the first IPv6 address
            boolean addedIpv4 = false, addedIpv6 = false;
            try {
                InetAddress[] addresses = InetAddress.getAllByName(hostname);
                if (addresses != null) {
                    for (InetAddress address : addresses) {
                        Debug.debug1(8, "RN: IP Address: ", address.getHostAddress());
                        // Both checks run for every address, so the list keeps the resolver's
                        // order, e.g. [v6, v4] if an IPv6 address comes first.
                        if (!addedIpv4 && address instanceof Inet4Address) {
                            addedIpv4 = true;
                            inetAddrs.add(address);
                        }
                        if (!addedIpv6 && address instanceof Inet6Address) {
                            addedIpv6 = true;
                            inetAddrs.add(address);
                        }
                    }
                }
            } catch (Exception e) {
                // Any lookup failure is only logged. It ends up as the same null result as a name
                // with no addresses.
                errStr = e.toString();
            }

            // convert to array of IpAddress
            IpAddress[] ipAddrs;
            // An empty list means a failed lookup or no usable address. The listener then receives
            // null rather than an empty array.
            if (inetAddrs.size() == 0) {
                Debug.debug1(2, "RN: Failed to resolve hostname, err=", errStr);
                ipAddrs = null;
            }
            else {
                ipAddrs = new IpAddress[inetAddrs.size()];
                for (int i = 0; i < inetAddrs.size(); i++) {
                    InetAddress inetAddr = inetAddrs.get(i);
                    ipAddrs[i] = new IpAddress();
                    // The type code is 1 for IPv6 and 0 for IPv4. The address holds the raw bytes
                    // from getAddress: 4 bytes for IPv4, 16 for IPv6.
                    ipAddrs[i].type = (inetAddr instanceof Inet6Address) ? 1 : 0;
                    ipAddrs[i].address = inetAddr.getAddress();
                }
            }

            // The listener is read again here, when the lookup finishes. A listener registered or
            // cleared in the meantime decides whether the result is delivered.
            Network.Listener currentListener = listener;
            if (currentListener != null) {
                currentListener.addressForHostname(socket, hostname, ipAddrs);
            }
        }).start();

        return true;
    }

    @Override
    public final void cancelResolveHostname(String hostname) {
    }

    public final String[][] getDebugInfo() {
        return null;
    }

    @Override
    public final int getNetworkType() {
        if (observer != null) {
            return observer.getNetworkType();
        }

        // fallback value when no observer is registered
        return 6;
    }

    @Override
    public final SignalStrengthReport getSignalStrength() {
        // Without an observer no reading is reported.
        return observer != null ? observer.getSignalStrength() : null;
    }


    // notify listener of network change
    public final void networkChanged() {
        // The cache is flushed before the listener is told, so anything the listener does in
        // response starts with an empty cache.
        RealUdpSocket.flushReverseDnsCache();
        if (listener != null) {
            listener.networkChanged();
        }
    }

    public final void lowerLayerDown(int reason) {
        if (listener != null) {
            listener.lowerLayerDown(reason);
        }
    }

    public final void lowerLayerUp() {
        if (listener != null) {
            listener.lowerLayerUp();
        }
    }

    private byte[] tcpSocketHostIp = null;
    final void setTcpSocketHostIp(byte[] ip) {
        tcpSocketHostIp = ip;
    }
    final byte[] getTcpSocketHostIp() {
        return tcpSocketHostIp;
    }
}
