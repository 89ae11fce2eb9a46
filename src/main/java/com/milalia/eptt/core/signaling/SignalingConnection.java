/*
 * Manages one TCP signaling link and moves its state from DISCONNECTED through DNS_LOOKUP and
 * CONNECTING to CONNECTED, reporting each change to the listener. connect either reuses cached
 * addresses or asks the listener to resolve the host, and the lookup result comes back through
 * onDnsResult. Outgoing packets go through onPacketReceived, which can HMAC-sign them and then
 * writes them to the socket. Socket callbacks become events on the EventQueue, and each event
 * carries the socket that raised it, so events from a replaced socket are dropped. The listener
 * must be set before connect or onDnsResult, because both call it without a null check.
 */
package com.milalia.eptt.core.signaling;

import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.common.Protocol;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.EventQueue;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.Socket;
import com.milalia.eptt.core.platform.TcpSocket;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.core.platform.VoicePrivacy;

public final class SignalingConnection {
    
    public ConnState getState() {
        return this.state;
    }

    /**
     * connect treats a false return from onResolveHost as a failure to start resolution and tears
     * the socket down.
     */
    public interface SignalingListener {
        void onPacketReceived(Packet packet);

        void onStateChanged(ConnState state);

        boolean onResolveHost(TcpSocket socket, String hostname);

        /**
         * Receives the milliseconds between the first send since the timer was reset and the next
         * accepted incoming packet.
         */
        void onRttSample(long durationMs);
    }

    private final EventQueue eventQueue;

    private final Network network;

    private final Util util;

    private final VoicePrivacy voicePrivacy;

    private TcpSocket socket = null;

    private SignalingListener listener = null;

    private final int connId;

    private boolean signingEnabled = false;

    /**
     * Updated after each successful send and also after each incoming packet that is passed on.
     */
    private long lastTxMs = 0;

    private String hostname;

    /**
     * Addresses from the last successful lookup, compared element by element in matchesAddresses
     * and reused by connect when allowNoDnsLookup is set.
     */
    private Network.IpAddress[] addresses;

    private String remoteName;

    private int port;

    /**
     * connect applies this only when it is between 1 and 255, so 0 leaves the socket default.
     */
    private int tos = 0;

    private boolean registered = false;

    /**
     * Absolute time in util.getTimeMs() units after which isReady drops the registration.
     */
    private long expiresAt = 0;

    /**
     * -1 means no RTT measurement; the first send sets a timestamp, and the first accepted packet
     * reports it and sets 0. Because 0 is neither below zero nor above it, only one sample is
     * taken until connect, deregister or a socket error sets -1 again.
     */
    private long pendingSinceMs = -1;

    public enum ConnState {
        DISCONNECTED,
        DNS_LOOKUP,
        CONNECTING,
        CONNECTED
    }

    private ConnState state = ConnState.DISCONNECTED;

    public SignalingConnection(final int connId, final EventQueue eventQueue,
            final Network network, final Util util, final VoicePrivacy voicePrivacy) {
        this.eventQueue = eventQueue;
        this.network = network;
        this.util = util;
        this.voicePrivacy = voicePrivacy;
        this.connId = connId;
    }

    public final void setListener(final SignalingListener listener) {
        this.listener = listener;
    }

    public final void setSigningEnabled(final boolean signingEnabled) {
        this.signingEnabled = signingEnabled;
    }

    /**
     * A non-positive expiresMs keeps the earlier expiry, so setRegistered(true, 0) re-registers
     * with the old deadline.
     */
    public final void setRegistered(final boolean isRegistered, final long expiresMs) {
        Debug.debug7(8, "SC[", connId, "]: setRegistered=", (isRegistered) ? "Yes" : "No", ", expiresAt=", expiresMs, ", state=", state);
        registered = isRegistered;
        if (expiresMs > 0) {
            expiresAt = expiresMs;
        }
    }

    /**
     * Registration expiry is checked here on each call rather than by a timer. With tcpRequired
     * false the socket state is ignored and only the registration flag decides.
     */
    public final boolean isReady(final boolean tcpRequired) {
        if (registered && util.getTimeMs() > expiresAt) {
            Debug.debug3(2, "SC[", connId, "]: registration expired at ", expiresAt);
            registered = false;
        }
        if (tcpRequired && (state == ConnState.DISCONNECTED || state == ConnState.DNS_LOOKUP || state == ConnState.CONNECTING)) {
            Debug.debug5(2, "SC[", connId, "]: connection required=", tcpRequired, ", state=", state);
            return false;
        }
        Debug.debug5(64, "SC[", connId, "]: isReady, connected=", (state == ConnState.CONNECTED) ? "Yes" : "No", ", registered=", (registered) ? "Yes" : "No");
        return registered;
    }

    public final long getLastTxMs() {
        return lastTxMs;
    }

    public final void setTypeOfService(final int tos) {
        this.tos = tos;
    }

    /**
     * A null or empty result closes and frees the socket and reports DISCONNECTED. Otherwise the
     * addresses are cached and a connect is started on the socket created by connect, which must
     * still exist.
     */
    public final void onDnsResult(final String hostname, final Network.IpAddress[] addresses) {
        if (addresses == null || addresses.length <= 0) {
            Debug.debug4(32, "SC[", connId, "]: Failed to get address for host ", hostname, ". Disconnect.");
            state = ConnState.DISCONNECTED;
            if (socket != null) {
                socket.close();
                network.freeTcpSocket(socket);
                socket = null;
            }
            listener.onStateChanged(state);
            return;
        }

        this.addresses = addresses;

        Debug.debug4(64, "SC[", connId, "]: Got address for host ", Debug.beSensitive(hostname), ". Connect.");

        state = ConnState.CONNECTING;
        // If the connect cannot be started, the socket is released at once and the listener sees
        // DISCONNECTED instead of CONNECTING.
        if (socket.connect(addresses, port, 6)) {
            listener.onStateChanged(state);
        } else {
            state = ConnState.DISCONNECTED;
            socket.close();
            network.freeTcpSocket(socket);
            socket = null;
            listener.onStateChanged(state);
        }
    }

    public final boolean isCurrentSocket(final TcpSocket socket) {
        return this.socket == socket;
    }

    /**
     * Compares by position: entry i of the argument is checked only against cached entry i, and
     * only when both have the same type. Type 0 compares 4 bytes and other types compare 16. For
     * example, arguments [A,B] against cache [C,B] return true at i=1, while [B] against [C,B]
     * returns false.
     */
    public final boolean matchesAddresses(final Network.IpAddress[] addresses) {
        if (addresses == null || addresses.length == 0 || this.addresses == null) {
            return false;
        }
        for (int i = 0; i < addresses.length; ++i) {
            if (this.addresses.length > i && addresses[i].type == this.addresses[i].type) {
                boolean match = true;
                for (int j = 0; j < ((addresses[i].type == 0) ? 4 : 16); ++j) {
                    if (addresses[i].address[j] != this.addresses[i].address[j]) {
                        match = false;
                        break;
                    }
                }
                if (match) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Forces the next connect to do a fresh lookup even when allowNoDnsLookup is set.
     */
    public final void clearDns() {
        Debug.debug2(8, "SC[", connId, "]: Clear DNS");
        hostname = null;
        addresses = null;
    }

    /**
     * Returns true when a TCP connect or a name lookup has been started, and false when no socket
     * could be created or resolution could not start. A different hostname drops the cached
     * addresses first, so they are never reused for another host.
     */
    public final boolean connect(final boolean enableSecurity, final String hostname, final int port, final boolean allowNoDnsLookup) {
        if (this.hostname != null && !this.hostname.equals(hostname)) {
            Debug.debug2(8, "SC[", connId, "]: Hostname changed. Clear DNS.");
            addresses = null;
        }

        this.hostname = hostname;
        this.port = port;

        state = ConnState.DISCONNECTED;

        pendingSinceMs = -1;

        // Any previous socket is released before it is replaced. From then on its late events fail
        // the identity check in the event classes.
        if (socket != null) {
            Debug.debug2(1, "SC[", connId, "]: Old TCP socket still around. Cleaning up");
            socket.close();
            network.freeTcpSocket(socket);
        }

        socket = network.createTcpSocket(enableSecurity);
        if (socket == null) {
            return false;
        }

        // The bridge holds this exact socket, which lets the event classes tell its events apart
        // from those of a later socket.
        socket.registerListener(new SocketBridge(socket));

        if (tos > 0 && tos < 256) {
            socket.setTos(tos);
        }

        if (allowNoDnsLookup && this.hostname != null && addresses != null) {
            Debug.debug2(8, "SC[", connId, "]: Try connect without DNS lookup");
            state = ConnState.CONNECTING;
            if (socket.connect(addresses, port, 6)) {
                listener.onStateChanged(state);
                return true;
            } else {
                // A failed direct connect drops the cache and falls through to a DNS lookup on the
                // same socket.
                addresses = null;
            }
        } else {
            addresses = null;
        }

        state = ConnState.DNS_LOOKUP;

        Debug.debug3(64, "SC[", connId, "]: Resolve hostname ", Debug.beSensitive(hostname));
        final boolean ok = listener.onResolveHost(socket, hostname);
        if (!ok) {
            state = ConnState.DISCONNECTED;
            socket.close();
            network.freeTcpSocket(socket);
            socket = null;
        }

        listener.onStateChanged(state);
        return ok;
    }

    /**
     * Clears registration, signing and RTT timing, then closes without notifying the listener.
     */
    public final void deregister() {
        registered = false;
        signingEnabled = false;
        pendingSinceMs = -1;
        closeSocket(false);
    }

    public final void disconnect() {
        closeSocket(false);
    }

    /**
     * Only a spontaneous close notifies the listener. TransactionQueue uses this during failover,
     * so the owner learns the primary went down.
     */
    void closeSocket(final boolean spontaneous) {
        state = ConnState.DISCONNECTED;
        if (socket != null) {
            socket.close();
            network.freeTcpSocket(socket);
            socket = null;
        }
        if (spontaneous) {
            listener.onStateChanged(state);
        }
    }

    /**
     * Sends the packet rather than receiving it, and returns false when the link is not CONNECTED
     * or the socket write fails. Byte 0 of the packet is the signal type and byte 1 is the
     * sequence.
     */
    public final boolean onPacketReceived(final Packet packet) {
        final int sigType = packet.data[0] & 0xFF;
        final int sigSeq = packet.data[1] & 0xFF;
        final String sigName = CallContext.signalName(sigType);

        if (state != ConnState.CONNECTED) {
            Debug.debug9(4, "SC[", connId, "-" + remoteName + "]: DROP SIG ", sigName, "(", sigType, ") len=", packet.len, ", seq=", sigSeq);
            return false;
        }

        if (signingEnabled) {
            Debug.debug3(8, "SC[", connId, "]: Sign packet ", packet.pktNum);
            if (packet.signed) {
                Debug.debug2(8, "SC[", connId, "]: Re-signing");
                // strip the previous signature before signing again
                packet.len -= 30;
            }

            voicePrivacy.signSignalingPacketHmac(connId, packet);
            packet.signed = true;
        }

        Debug.debug9(4, "SC[", connId, "-" + remoteName + "]: TX SIG ", sigName, "(", sigType, ") len=", packet.len, ", seq=", sigSeq);

        // Starts RTT timing only when no timestamp is pending and no sample has been taken.
        if (pendingSinceMs < 0) {
            pendingSinceMs = util.getTimeMs();
        }

        // lastTxMs moves only on a successful write, so a failed send leaves it unchanged.
        if (socket != null && socket.sendPacket(packet)) {
            lastTxMs = util.getTimeMs();
            return true;
        }

        return false;
    }

    public final Network.IpAddress getIpAddress() {
        if (socket == null) {
            return null;
        }
        return socket.getRemoteIpAddress();
    }

    public final int getRemotePort() {
        if (socket == null) {
            return 0;
        }
        return socket.getRemotePort();
    }

    /**
     * Walks the IEs from packet.loc to the end and restores loc afterwards. Each IE starts with a
     * length byte and a type byte, and the length counts the type byte and the payload. For a
     * length of 5, two bytes are read and four more are skipped, so the next IE starts six bytes
     * later. The result comes from the last HMAC or DSA signature IE that was found.
     */
    boolean verifySignatures(final Packet packet) {
        boolean verified = false;
        int loc;

        loc = packet.loc;
        try {
            while (packet.room()) {
                final int ieLen;
                final int ieStart;

                ieLen = packet.unpack8();
                // A zero length would never advance the walk, so the packet is rejected at once.
                if (ieLen == 0) {
                    Debug.debug2(2, "SC[", connId, "]: Invalid IE length 0");
                    packet.loc = loc;
                    return false;
                }

                final int ieType = packet.unpack8();
                // ieStart points at the length byte so the verifier knows where the signature IE
                // begins.
                ieStart = packet.loc - 2;

                switch (ieType) {
                case Protocol.PROTOCOL_IE_HMAC_SIGNATURE:
                    Debug.debug2(8, "SC[", connId, "]: Found HMAC Sig");
                    final int keyId = packet.unpack32();
                    final byte[] macData = packet.unpackData(Protocol.HMAC_SIGNATURE_SIZE_BYTES);
                    verified = voicePrivacy.verifySignalingHmacSignature(connId, packet, ieStart, keyId, macData);
                    break;
                case Protocol.PROTOCOL_IE_DSA_SIGNATURE:
                    Debug.debug2(8, "SC[", connId, "]: Found DSA Sig");
                    final byte[] dsaP = packet.unpackData(Protocol.ECDSA_SIGNATURE_NONCE_SIZE_BYTES);
                    final byte[] dsaR = packet.unpackData(Protocol.ECDSA_SIGNATURE_SIZE_BYTES);
                    final byte[] dsaS = packet.unpackData(Protocol.ECDSA_SIGNATURE_SIZE_BYTES);
                    verified = voicePrivacy.verifyDsaSignature(packet, ieStart, dsaP, dsaR, dsaS);
                    break;
                case Protocol.PROTOCOL_IE_NEXT_IE_BIG:
                    final int bigLen;
                    bigLen = packet.unpack16();
                    final int bigType = packet.unpack8();
                    Debug.debug3(8, "SC[", connId, "]: Skip Big IE ", bigType);
                    // A big IE carries a 16-bit length and an inner type byte, and the length
                    // includes that type byte.
                    packet.loc += (bigLen - 1);
                    break;
                default:
                    packet.loc += (ieLen - 1);
                    break;
                }
            }
        } catch (IndexOutOfBoundsException e) {
            Debug.exception(e);
        }

        /* let's see if we found the signature element */
        packet.loc = loc;

        if (!verified) {
            Debug.debug2(2, "SC[", connId, "-" + remoteName + "]: Signature failed");
        }

        return verified;
    }

    /**
     * Moves socket callbacks onto the event queue, so state changes happen when events are
     * processed rather than inside the socket callback.
     */
    private final class SocketBridge implements Socket.Listener {
        // The socket this bridge was registered on, so late events from a replaced socket fail
        // the identity check.
        private final TcpSocket socket;

        SocketBridge(final TcpSocket socket) {
            this.socket = socket;
        }

        public void socketConnectedInd() {
            eventQueue.enqueue(new ConnectedEvent(socket));
        }

        public void error(final int errorCode, final String errorText) {
            eventQueue.enqueue(new ErrorEvent(socket, errorCode, errorText));
        }

        public void packetInd(final Packet packet) {
            eventQueue.enqueue(new PacketEvent(socket, packet));
        }
    }

    private final class ConnectedEvent extends EventQueue.Event {
        private final TcpSocket socket;

        ConnectedEvent(final TcpSocket socket) {
            this.socket = socket;
        }

        @Override
        public void process() {
            // Events from a socket that has since been closed or replaced are ignored.
            if (SignalingConnection.this.socket != socket) {
                Debug.debug2(8, "SC[", connId, "]: TCP Socket mismatch. Drop status event.");
                return;
            }

            final String remoteName;
            final Network.IpAddress remoteAddr;

            // remoteName becomes the log label for this connection and is built from the peer
            // address, or "(unknown)" if none is available.
            remoteAddr = (SignalingConnection.this.socket == null) ? null : SignalingConnection.this.socket.getRemoteIpAddress();
            if (remoteAddr != null) {
                remoteName = Debug.beSensitiveIp(network.getHostAddress(remoteAddr));
            } else {
                remoteName = "(unknown)";
            }
            SignalingConnection.this.remoteName = remoteName;

            Debug.debug2(8, "SC[", connId, "-" + getRemoteName() + "]: TCP Socket Connected");
            SignalingConnection.this.state = ConnState.CONNECTED;
            listener.onStateChanged(state);
        }
    }

    private final class ErrorEvent extends EventQueue.Event {
        private final TcpSocket socket;

        private final int code;

        private final String message;

        ErrorEvent(final TcpSocket socket, final int code, final String message) {
            this.socket = socket;
            this.code = code;
            this.message = message;
        }

        @Override
        public void process() {
            if (SignalingConnection.this.socket != socket) {
                Debug.debug2(8, "SC[", connId, "]: TCP Socket mismatch. Drop error event.");
                return;
            }

            Debug.debug7(1, "SC[", connId, "-" + getRemoteName() + "]: TCP socket error: ", code, ": ", message, ", state=", state);
            // Drops to DISCONNECTED, resets RTT timing and frees the socket before notifying the
            // listener.
            state = ConnState.DISCONNECTED;

            pendingSinceMs = -1;
            if (SignalingConnection.this.socket != null) {
                SignalingConnection.this.socket.close();
                network.freeTcpSocket(SignalingConnection.this.socket);
                SignalingConnection.this.socket = null;
            }
            // Signing stays on across a socket error only while still registered.
            if (!registered) {
                signingEnabled = false;
            }

            listener.onStateChanged(state);
        }
    }

    private final class PacketEvent extends EventQueue.Event {
        private final TcpSocket socket;

        private final Packet packet;

        PacketEvent(final TcpSocket socket, final Packet packet) {
            this.socket = socket;
            this.packet = packet;
        }

        @Override
        public void process() {
            if (SignalingConnection.this.socket != socket) {
                Debug.debug2(8, "SC[", connId, "]: TCP Socket mismatch. Drop packet event.");
                return;
            }

            // Only a positive timestamp produces a sample; see pendingSinceMs for how -1 and 0 are
            // used.
            if (pendingSinceMs > 0) {
                listener.onRttSample(util.getTimeMs() - pendingSinceMs);
                pendingSinceMs = 0;
            }

            // Outside CONNECTED, packets pass only while registered and in DNS_LOOKUP or
            // CONNECTING. In DISCONNECTED they are always dropped.
            if (state != ConnState.CONNECTED) {
                if (!registered || (state != ConnState.DNS_LOOKUP && state != ConnState.CONNECTING)) {
                    Debug.debug3(2, "SC[", connId, "-" + getRemoteName() + "]: Drop packet in state=", state);
                    return;
                }
            }

            String sigName = "UNKNOWN";
            final byte sigType = packet.data[0];
            final int sigSeq = packet.data[1] & 0xFF;

            // The type is a signed byte, so values of 128 and above are negative and logged as
            // UNKNOWN, as are 0 and values from 64 up.
            if (sigType > 0 && sigType < 64) {
                sigName = CallContext.signalName(sigType);
            }
            Debug.debug9(4, "SC[", connId, "-" + getRemoteName() + "]: RX SIG ", sigName, "(", (int) sigType, ") seq=", sigSeq, ": ", packet.pktNum);

            // Incoming traffic also refreshes lastTxMs.
            lastTxMs = util.getTimeMs();
            listener.onPacketReceived(packet);
        }
    }

    public final String getRemoteName() {
        return remoteName;
    }
}
