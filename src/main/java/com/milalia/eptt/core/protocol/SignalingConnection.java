/*
 * Manages one numbered TCP signaling connection: it replaces and connects the socket, tracks
 * DISCONNECTED, DNS_LOOKUP, CONNECTING and CONNECTED, sends packets with optional HMAC signing,
 * and checks signatures on received packets. Socket callbacks become events posted to the
 * EventQueue, and each event is dropped if its socket is no longer the current one. connect either
 * dials cached addresses or asks the listener to resolve the host, and resolution results come
 * back through onAddressesResolved. Registration and its expiry are tracked apart from the
 * connection, so a registered connection still accepts packets while reconnecting. Round-trip
 * latency is measured from the first send to the next received packet.
 */
package com.milalia.eptt.core.protocol;

import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.eventqueue.EventQueue;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.Socket;
import com.milalia.eptt.core.platform.TcpSocket;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.core.platform.VoicePrivacy;

/** Signaling connection */
public final class SignalingConnection {

    /**
     * connect moves to DNS_LOOKUP or CONNECTING, ConnectedEvent moves to CONNECTED, and socket
     * errors or closing return to DISCONNECTED.
     */
    public enum State {
        DISCONNECTED, DNS_LOOKUP, CONNECTING, CONNECTED
    }

    /**
     * setListener must be called before connect or any socket event, because these paths call the
     * listener without a null check.
     */
    public interface Listener {
        void onStateChanged(State state);
        void onPacketReceived(Packet packet);
        /**
         * Returning false makes connect free the new socket and report DISCONNECTED.
         */
        boolean resolveHost(TcpSocket socket, String host);
        void onLatency(long ms);
    }

    private final EventQueue handler;
    private final Network network;
    private final Util util;
    private final VoicePrivacy voicePrivacy;
    private final int index;
    private TcpSocket tcpSocket = null;
    private final SocketListener socketListener = new SocketListener(null);
    private Listener listener = null;
    /**
     * When true, sendSignal appends an HMAC signature; it is cleared by unregister, and by a
     * socket error only while not registered.
     */
    private boolean signingEnabled = false;
    /**
     * Time of the last accepted received packet or successful send, taken from util.getTimeMs.
     */
    private long lastActivityMs = 0;
    // signaling params info, filled at connect time
    private String hostname;
    private int port;
    private int tos = 0;
    private boolean registered = false;
    /**
     * Compared with util.getTimeMs in isReady, and only overwritten by positive values, so
     * setRegistered(true, 0) keeps the previous expiry.
     */
    private long registrationExpiresAt = 0;
    /**
     * Latency probe state: -1 lets the next sendSignal record a start time, a positive value is
     * reported by the next packet from the current socket and then set to 0, and 0 blocks new
     * measurements until connect, an error or unregister resets it to -1. Example: send at 1000
     * and receive at 1120 gives onLatency(120).
     */
    private long sendStartMs = -1;
    /**
     * Cached lookup result, reused by connect under registration; it is cleared when the hostname
     * changes, by clearDns, and before each fresh lookup.
     */
    private Network.IpAddress[] addresses;
    private State state = State.DISCONNECTED;

    final class PacketEvent extends EventQueue.Event2 {
        private final TcpSocket socket;
        private final Packet packet;
        PacketEvent(TcpSocket socket, Packet packet) {
            this.socket = socket;
            this.packet = packet;
        }
        @Override
        public void process() {
            // Callbacks from a socket that connect or close has since replaced are discarded here.
            if (tcpSocket != socket) {
                Debug.debug2(8, "SC[", index, "]: TCP Socket mismatch. Drop packet event.");
                return;
            }
            // Latency is reported before the state check, so even a packet that is then dropped
            // completes the measurement.
            if (sendStartMs > 0) {
                listener.onLatency(util.getTimeMs() - sendStartMs);
                sendStartMs = 0;
            }
            // Accepted when CONNECTED, or while registered and reconnecting (DNS_LOOKUP or
            // CONNECTING); in DISCONNECTED the packet is always dropped.
            if (state != State.CONNECTED && !(registered &&
                    (state == State.DNS_LOOKUP || state == State.CONNECTING))) {
                Debug.debug3(2, "SC[", index, "-" + getRemoteAddressHex() + "]: Drop packet in state=", state);
                return;
            }

            String typeName = "UNKNOWN";
            // Unlike sendSignal, these bytes are not masked with 0xff, and only types 1 through
            // 0x3e are looked up by name.
            int type = packet.data[0];
            int subtype = packet.data[1];
            if (type > 0 && type < 0x3f) typeName = EpttProtocol.messageName(type);

            Debug.debug9(4, "SC[", index, "-" + getRemoteAddressHex() + "] RX SIG: ", typeName, "(",
                    Integer.toString(type), "): ", Integer.toString(subtype), ": ", Integer.toString(packet.pktNum));

            lastActivityMs = util.getTimeMs();

            listener.onPacketReceived(packet);
        }
    }

    /**
     * Tears down the current socket on a socket error and reports DISCONNECTED, keeping signing
     * enabled only while registered.
     */
    final class ErrorEvent extends EventQueue.Event2 {
        private final TcpSocket socket;
        private final int code;
        private final String message;
        ErrorEvent(TcpSocket socket, int code, String message) {
            this.socket = socket;
            this.code = code;
            this.message = message;
        }
        @Override
        public void process() {
            if (tcpSocket != socket) {
                Debug.debug2(8, "SC[", index, "]: TCP Socket mismatch. Drop error event.");
                return;
            }
            Debug.debug7(1, "SC[", index, "-" + getRemoteAddressHex() + "]: TCP socket error: ",
                    Integer.toString(code), ": ", message, ", state=", state);
            state = State.DISCONNECTED;
            sendStartMs = -1;
            if (tcpSocket != null) {
                tcpSocket.close();
                network.freeTcpSocket(tcpSocket);
                tcpSocket = null;
            }
            if (!registered) signingEnabled = false;
            listener.onStateChanged(state);
        }
    }

    final class ConnectedEvent extends EventQueue.Event2 {
        private final TcpSocket socket;
        ConnectedEvent(TcpSocket socket) {
            this.socket = socket;
        }
        @Override
        public void process() {
            if (tcpSocket != socket) {
                Debug.debug2(8, "SC[", index, "]: TCP Socket mismatch. Drop status event.");
                return;
            }
            Debug.debug2(8, "SC[", index, "-" + getRemoteAddressHex() + "]: TCP Socket Connected");
            state = State.CONNECTED;
            listener.onStateChanged(state);
        }
    }

    /**
     * Turns each socket callback into an event on handler, tagged with the socket the listener was
     * registered on, so the event can be compared with the current socket.
     */
    final class SocketListener implements Socket.Listener {
        private final TcpSocket socket;
        SocketListener(TcpSocket socket) {
            this.socket = socket;
        }

        @Override
        public void socketConnectedInd() {
            // The socket this listener was registered on is what the event later
            // compares against.
            handler.postEvent(new ConnectedEvent(socket));
        }
        @Override
        public void error(int code, String message) {
            handler.postEvent(new ErrorEvent(socket, code, message));
        }
        @Override
        public void packetInd(Packet packet) {
            handler.postEvent(new PacketEvent(socket, packet));
        }

    }

    public SignalingConnection(int index, EventQueue handler, Network network, Util util, VoicePrivacy voicePrivacy) {
        this.handler = handler;
        this.network = network;
        this.util = util;
        this.voicePrivacy = voicePrivacy;
        this.index = index;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setSigningEnabled(boolean enable) {
        signingEnabled = enable;
    }

    /**
     * Stores the flag as given; the expiry is kept when expiresAt is zero or negative.
     */
    public void setRegistered(boolean registered, long expiresAt) {
        Debug.debug7(8, "SC[", index, "]: setRegistered=", registered ? "Yes" : "No", ", expiresAt=", expiresAt,
                ", state=", state);
        this.registered = registered;
        if (expiresAt > 0) this.registrationExpiresAt = expiresAt;
    }

    public State getState() { return state; }

    /**
     * Clears the registration flag once the stored expiry has passed (expiresAt 5000 at time 5001
     * gives false) and then returns the flag; with requireConnection, any state but CONNECTED
     * returns false first.
     */
    public boolean isReady(boolean requireConnection) {
        // Check expiration first before returning
        if (registered && util.getTimeMs() > registrationExpiresAt) {
            Debug.debug3(2, "SC[", index, "]: registration expired at ", registrationExpiresAt);
            registered = false;
        }
        if (requireConnection &&
            (state == State.DISCONNECTED || state == State.DNS_LOOKUP || state == State.CONNECTING)) {
            Debug.debug5(2, "SC[", index, "]: connection required=", requireConnection, ", state=", state);
            return false;
        }
        Debug.debug5(8, "SC[", index, "]: isReady, connected=", state == State.CONNECTED ? "Yes" : "No",
                ", registered=", registered ? "Yes" : "No");
        return registered;
    }

    public long getLastActivity() { return lastActivityMs; }

    public void setTos(int tos) { this.tos = tos; }

    /**
     * Continues connect after a lookup and expects connect to have left a socket in place. A
     * non-empty result is cached and dialed on the stored port; an empty or null result, or a
     * refused attempt, frees the socket and reports DISCONNECTED.
     */
    public void onAddressesResolved(String host, final Network.IpAddress[] addresses) {
        if (addresses != null && addresses.length > 0) {
            this.addresses = addresses;
            Debug.debug4(32, "SC[", index, "]: Got address for host ", host, ". Connect.");
            state = State.CONNECTING;
            // True only starts the attempt, so the state stays CONNECTING until ConnectedEvent
            // sets CONNECTED.
            if (tcpSocket.connect(this.addresses, port, 6)) {
                listener.onStateChanged(state);
                return;
            }
        } else {
            Debug.debug4(32, "SC[", index, "]: Failed to get address for host ", host, ". Disconnect.");
        }
        state = State.DISCONNECTED;
        if (tcpSocket != null) {
            tcpSocket.close();
            network.freeTcpSocket(tcpSocket);
            tcpSocket = null;
        }
        listener.onStateChanged(state);
    }

    public boolean isCurrentSocket(TcpSocket tcpSocket) { return this.tcpSocket == tcpSocket; }

    /**
     * Compares position by position, not every entry against every other: type 0 checks 4 bytes
     * and any other type 16, and one matching index is enough. Example: new [A,B] against cached
     * [B,A] is false when A and B differ.
     */
    public boolean matchesAddresses(Network.IpAddress[] addresses) {
        if (addresses == null || addresses.length == 0) return false;
        for (int i = 0; i < addresses.length; ++i) {
            if (this.addresses != null && this.addresses.length > i && addresses[i].type == this.addresses[i].type)
            {
                boolean match = true;
                for (int j = 0; j < (addresses[i].type == 0 ? 4 : 16); ++j) {
                    if (addresses[i].address[j] != this.addresses[i].address[j]) {
                        match = false;
                        break;
                    }
                }
                if (match) return true;
            }
        }
        return false;
    }

    public void clearDns() {
        Debug.debug2(8, "SC[", index, "]: Clear DNS");
        hostname = null;
        addresses = null;
    }

    /**
     * Replaces any existing socket with a fresh one. It dials cached addresses only when
     * underRegistration is set and a cache exists, and otherwise falls back to a lookup through
     * the listener. Returns false, with state DISCONNECTED, if no socket could be created or the
     * lookup could not start.
     */
    public boolean connect(String destination, int port, boolean underRegistration) {
        // Host has changed. Clear cached DNS data.
        if (hostname != null && !hostname.equals(destination)) {
            Debug.debug2(8, "SC[", index, "]: Hostname changed. Clear DNS.");
            addresses = null;
        }

        hostname = destination;
        this.port = port;
        state = State.DISCONNECTED;
        sendStartMs = -1;

        if (tcpSocket != null) {
            Debug.debug2(1, "SC[", index, "]: Old TCP socket still around. Cleaning up");
            tcpSocket.close();
            network.freeTcpSocket(tcpSocket);
        }
        tcpSocket = network.createTcpSocket();
        if (tcpSocket == null) { return false; }
        // The new listener carries this socket, which makes events from the replaced socket fail
        // the identity check.
        tcpSocket.registerListener(new SocketListener(tcpSocket));
        // TOS is applied only for values 1 to 255, so the default 0 leaves the socket's own
        // setting.
        if (tos > 0 && tos < 256) tcpSocket.setTos(tos);

        // Cached DNS records. Connect immediately and hope they are still valid
        if (underRegistration && hostname != null && addresses != null) {
            Debug.debug2(8, "SC[", index, "]: Try connect without DNS lookup");
            state = State.CONNECTING;
            if (tcpSocket.connect(addresses, port, 6)) {
                listener.onStateChanged(state);
                return true;
            }
        }
        // A failed cached dial discards the cache, so the lookup result replaces it.
        addresses = null;
        state = State.DNS_LOOKUP;
        Debug.debug3(32, "SC[", index, "]: Resolve hostname ", hostname);
        final boolean result = listener.resolveHost(tcpSocket, hostname);
        if (!result) {
            state = State.DISCONNECTED;
            tcpSocket.close();
            network.freeTcpSocket(tcpSocket);
            tcpSocket = null;
        }
        listener.onStateChanged(state);
        return result;
    }

    /**
     * Clears registration, signing and latency state, then closes without notifying the listener.
     */
    public void unregister() {
        registered = false;
        signingEnabled = false;
        sendStartMs = -1;
        closeSocket(false);
    }

    public void disconnect() {
        closeSocket(false);
    }

    /**
     * The listener hears of DISCONNECTED only when keepRegistered is true, and the flag does not
     * change the registered field.
     */
    void closeSocket(boolean keepRegistered) {
        state = State.DISCONNECTED;
        if (tcpSocket != null) {
            tcpSocket.close();
            network.freeTcpSocket(tcpSocket);
            tcpSocket = null;
        }
        if (keepRegistered) listener.onStateChanged(state);
    }

    /**
     * Sends only while CONNECTED, even though a registered connection also accepts incoming
     * packets while reconnecting.
     */
    public boolean sendSignal(Packet packet) {
        int type = packet.data[0] & 0xff, subtype = packet.data[1] & 0xff;
        String typeName = EpttProtocol.messageName(type);
        if (state != State.CONNECTED) {
            Debug.debug9(4, "SC[", index, "-" + getRemoteAddressHex() + "]: DROP SIG ", typeName, "(",
                    type, ") len=", packet.len, ", seq=", subtype);
            return false;
        }
        if (signingEnabled) {
            Debug.debug3(8, "SC[", index, "]: Sign packet ", packet.pktNum);
            // A previous HMAC IE is 30 bytes (length byte, id byte, 4-byte value, 24-byte
            // signature, as parsed in verifySignatures), so stripping it first makes a resent
            // packet carry one signature, not two.
            if (packet.signed) {
                Debug.debug2(8, "SC[", index, "]: Re-signing");
                // strip the previous HMAC signature IE
                packet.len -= 30;
            }
            voicePrivacy.signSignalingPacketHmac(index, packet);
            packet.signed = true;
        }
        Debug.debug9(4, "SC[", index, "-" + getRemoteAddressHex() + "]: TX SIG ", typeName, "(",
                type, ") len=", packet.len, ", seq=", subtype);
        // Arms the latency probe only when it is idle at -1; see sendStartMs.
        if (sendStartMs < 0) sendStartMs = util.getTimeMs();
        // lastActivityMs advances only when the send succeeds.
        if (tcpSocket != null && tcpSocket.sendPacket(packet)) {
            lastActivityMs = util.getTimeMs();
            return true;
        }
        return false;
    }

    public Network.IpAddress getLocalAddress() { if (tcpSocket == null) return null; return tcpSocket.getLocalIpAddress(); }

    public Network.IpAddress getRemoteAddress() { if (tcpSocket == null) return null; return tcpSocket.getRemoteIpAddress(); }

    public int getLocalPort() { if (tcpSocket == null) return 0; return tcpSocket.getLocalPort(); }

    public int getRemotePort() { if (tcpSocket == null) return 0; return tcpSocket.getRemotePort(); }

    /**
     * Walks the IEs from packet.loc to the end and returns the result of the last signature IE
     * found, or false if there is none. Each IE begins with a length byte that counts the id byte
     * and the body, so the position advances len-1 past the id; a zero length fails at once. The
     * read position is restored before every return.
     */
    boolean verifySignatures(Packet packet) {
        boolean verified = false;
        int index = packet.loc;
        try {
            while (packet.room()) {
                int len = packet.unpack8();
                if (len == 0) {
                    Debug.debug2(2, "SC[", this.index, "]: Invalid IE length 0");
                    packet.loc = index;
                    return false;
                }
                int id = packet.unpack8();
                // Offset of this IE's length byte, passed to the verifiers along with the packet.
                final int index1 = packet.loc - 2;
                switch (id) {
                default:
                    packet.loc += len - 1;
                    break;
                case 8: // big IE
                    // A type 8 IE carries a 16-bit length and an inner id, and its body is skipped
                    // without inspection.
                    len = packet.unpack16();
                    id = packet.unpack8();
                    Debug.debug3(8, "SC[", this.index, "]: Skip Big IE ", Integer.toString(id));
                    packet.loc += len - 1;
                    break;
                case 12: // HMAC signature IE
                    Debug.debug2(8, "SC[", this.index, "]: Found HMAC Sig");
                    // The HMAC body is a 4-byte value and a 24-byte signature, the same 30 bytes
                    // with header that sendSignal strips when re-signing.
                    id = packet.unpack32();
                    byte[] signature = packet.unpackData(24);
                    verified = voicePrivacy.verifySignalingHmacSignature(this.index, packet, index1, id, signature);
                    break;
                case 13: // DSA signature IE
                    Debug.debug2(8, "SC[", this.index, "]: Found DSA Sig");
                    // The DSA body is a 16-byte key followed by 48-byte r and s values.
                    byte[] key = packet.unpackData(16);
                    byte[] r = packet.unpackData(48);
                    byte[] s = packet.unpackData(48);
                    verified = voicePrivacy.verifyDsaSignature(packet, index1, key, r, s);
                    break;
                }
            }
        } catch (IndexOutOfBoundsException e) {
            // A truncated IE ends the walk, and whatever result was reached so far is returned.
            Debug.exception(e);
        }

        packet.loc = index;
        if (!verified) Debug.debug2(2, "SC[", this.index, "-" + getRemoteAddressHex() + "]: Signature failed");
        return verified;
    }

    /**
     * Produces the log tag for the remote address, or "(unknown)" when there is no socket or
     * address.
     */
    public String getRemoteAddressHex() {
        final Network.IpAddress remoteAddress = (tcpSocket == null) ? null : tcpSocket.getRemoteIpAddress();
        return (remoteAddress == null || remoteAddress.address == null) ? "(unknown)" : Helpers.toHexString(remoteAddress.address);
    }
}
