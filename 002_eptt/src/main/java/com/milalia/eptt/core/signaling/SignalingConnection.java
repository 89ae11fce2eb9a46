/*
 * Keeps one TCP link to a signaling server and tracks it through the State machine, from plain
 * connect to registered and back. Socket callbacks reach SocketListener, which posts StatusEvent,
 * ErrorEvent or PacketEvent onto the CommandQueue. Each event is dropped in handle() if its socket
 * is no longer the current one. Outgoing packets are HMAC-signed when signing is on, and are
 * queued instead while registered but without a link. A lost link in a registered state starts
 * timed reconnects through RetryTimer until registration expires, suspend is called or disconnect
 * runs. setListener is expected before connect or onRegistered, because state changes call the
 * listener without a null check.
 */
package com.milalia.eptt.core.signaling;

import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.dispatch.CommandQueue;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.core.platform.VoicePrivacy;

import java.util.Vector;

/**
 * A connection to a signaling server. Signing is handled in this class.
 */
public final class SignalingConnection
{
    /**
     * Tags every log line and is passed to the signing and verification calls so they can pick
     * this connection's keys.
     */
    private int                  connId 		          	 	= 0;
    private CommandQueue               dispatcher           	= null;

    private Util                    util                	 	= null;
    private VoicePrivacy            voicePrivacy 	  	 	= null;
    private Network                 network                  = null;
    private Network.TcpSocket       tcpSocket            	= null;
    private SocketListener          socketListener       	= new SocketListener();
    private boolean                 signingEnabled       	= false;

    private int                     addressType;
    private byte[]                  serverAddress;
    private String                  serverAddressHex     	= null;
    private int                     serverPort;

    private int                     tos                 	= 0;
    /**
     * Absolute time compared against util.getTimeMs(); reconnecting stops once the clock passes
     * it, and it stays 0 until onRegistered supplies a positive expiry.
     */
    private long                    registrationExpiryMs 	= 0;
    /**
     * Number of scheduleReconnect calls since the last resetRetry; it selects the delay tier, so
     * count 0 gives 10 ms, 1 to 20 give 1000 ms, and later ones back off.
     */
    private int                     retryCount          	= 0;
    /**
     * Packets sent while registered without a link; each holds an extra use() reference until it
     * is sent or freed.
     */
    private final Vector<Packet>    queuedPackets           = new Vector<Packet>(2);
    private SignalingConnection.RetryTimer retryTimer       = new SignalingConnection.RetryTimer();
    /**
     * Delay for the next retry timer, doubled from the 22nd attempt on and capped at 60000 ms.
     */
    private int                     retryDelayMs          	= 1000;
    /**
     * Cleared by suspend and set by resume; while false, no reconnect timer is armed.
     */
    private boolean                 lowerLayerUp         	= true;
    private State                   state                	= State.DISCONNECTED;
    private SignalingConnection.Listener   listener        	= null;
    /**
     * Time of the last successful send or accepted received packet.
     */
    private long                    lastActivityMs          = 0L;

    public SignalingConnection(int connId, CommandQueue dispatcher, Network network, Util util,	VoicePrivacy voicePrivacy)
    {
        this.dispatcher = dispatcher;
        this.network = network;
        this.util = util;
        this.voicePrivacy = voicePrivacy;
        this.connId = connId;
    }

    public final void setListener(Listener listener)
    {
        this.listener = listener;
    }

    public final void setSigning(boolean enabled)
    {
        this.signingEnabled = enabled;
    }

    /**
     * Reports upper-layer registration status; a positive expiry replaces the stored one, while 0
     * or less keeps the previous value.
     */
    public final void onRegistered(boolean isForegroundRegistered, long registrationExpiry)
    {
        if (isForegroundRegistered)
        {
            this.state = State.REGISTERED;
            if (registrationExpiry > 0)
            {
                this.registrationExpiryMs = registrationExpiry;
            }
            this.listener.onStateChanged(this.state);

            if (this.queuedPackets.size() > 0 && this.state == State.REGISTERED)
            {
                Debug.debug2(4, "SC[", this.connId, "-"+this.serverAddressHex+"]: process queued packets");

                // Drains in first-in order; the lock only guards each removal against send adding
                // concurrently, and because state is now REGISTERED, send transmits directly
                // instead of queuing again.
                while (this.queuedPackets.size() > 0)
                {
                    final Packet p;
                    synchronized (this.queuedPackets)
                    {
                        p = this.queuedPackets.firstElement();
                        this.queuedPackets.remove(p);
                    }
                    this.send(p);
                    // Releases the use() reference taken when the packet was queued.
                    this.network.freePacket(p);
                }
            }
        }
        else
        {
            // Losing foreground registration drops REGISTERED back to CONNECTED; any other state,
            // including the registered-without-link ones, is left alone.
            if (this.state == State.REGISTERED)
            {
                this.state = State.CONNECTED;
                this.listener.onStateChanged(this.state);
            }
        }
    }

    /**
     * Marks the lower layer as down and stops reconnect attempts.
     */
    public final void suspend()
    {
        this.lowerLayerUp = false;
        this.util.cancelTimer(retryTimer);
    }

    /**
     * Marks the lower layer as up and restarts reconnect attempts if needed.
     */
    public final void resume()
    {
        // Only REGISTERED_DISCONNECTED restarts retries, and after resetRetry the first attempt
        // fires after 10 ms.
        this.lowerLayerUp = true;
        if (this.state == State.REGISTERED_DISCONNECTED)
        {
            this.resetRetry();
            this.scheduleReconnect();
        }
    }

    public final State getState()
    {
        return this.state;
    }

    /**
     * True also while the link is down or reconnecting, because registration upstream is still
     * considered held.
     */
    public final boolean isRegistered()
    {
        return (this.state == State.REGISTERED ||
                this.state == State.REGISTERED_DISCONNECTED ||
                this.state == State.REGISTERED_RECONNECTING);
    }

    public final long getLastActivityMs()
    {
        return this.lastActivityMs;
    }

    public final void setTos(int tos)
    {
        this.tos = tos;
    }

    /**
     * Brings up a TCP link for signaling.
     */
    public final boolean connect(int addressType, byte[] serverAddress, int serverPort)
    {
        // Reset without notifying the listener, so any failure below leaves the connection
        // DISCONNECTED.
        this.state = State.DISCONNECTED;

        if (serverAddress == null)
        {
            Debug.debug2(1, "SC[", this.connId, "]: server address null");
            return false;
        }

        this.addressType = addressType;
        this.serverAddress = serverAddress;
        this.serverPort = serverPort;
        this.serverAddressHex = Helpers.toHexString((this.serverAddress));

        // The old socket is closed and freed before replacement; events it already posted are
        // later dropped by the socket mismatch check.
        if (this.tcpSocket != null)
        {
            Debug.debug2(1, "SC[", this.connId, "]: Old TCP socket still around. Cleaning up");
            this.tcpSocket.close();
            this.network.freeTcpSocket(this.tcpSocket);
        }

        this.tcpSocket = this.network.createTcpSocket();
        if (this.tcpSocket == null)
        {
            return false;
        }
        // A new listener is bound to the new socket so every event it posts carries that socket.
        this.socketListener = new SocketListener();
        this.socketListener.socket = this.tcpSocket;
        this.tcpSocket.registerListener(this.socketListener);
        // Only values 1 to 255 are applied; 0 or out-of-range values leave the socket default.
        if (this.tos > 0 && this.tos < 256)
        {
            this.tcpSocket.setTos(this.tos);
        }

        // True means the attempt started; the link counts as up only when a StatusEvent with
        // status 0 arrives and moves the state to CONNECTED.
        if (this.tcpSocket.connect(addressType, serverAddress, serverPort, 6))
        {
            this.state = State.CONNECTING;
            this.listener.onStateChanged(state);
            return true;
        }
        else
        {
            this.tcpSocket.close();
            this.network.freeTcpSocket(this.tcpSocket);
            this.tcpSocket = null;
        }
        return false;
    }

    public final void disconnect()
    {
        // Not reported to the listener; the retry timer is cancelled so no reconnect revives the
        // link.
        this.state = State.DISCONNECTED;
        this.signingEnabled = false;
        this.util.cancelTimer(retryTimer);

        if (this.tcpSocket != null)
        {
            this.tcpSocket.close();
            this.network.freeTcpSocket(tcpSocket);
            this.tcpSocket = null;
        }
        // Queued packets are not sent after a later registration; release the use() they hold.
        synchronized (this.queuedPackets)
        {
            while (this.queuedPackets.size() > 0)
            {
                this.network.freePacket(this.queuedPackets.remove(0));
            }
        }
    }

    public final boolean send(Packet packet)
    {
        // The first two bytes are read as unsigned type and sequence number for logging only.
        int type = packet.data[0] & 0xFF;
        int seqNum = packet.data[1] & 0xFF;
        String pktType = CallTimers.getPduName(type);

        Debug.debug9(4, "SC[", this.connId, "-"+this.serverAddressHex+"]: TX SIG ", pktType, "(", type, ") len=", packet.len, ", seq=", seqNum);

        // Outside the two registered-without-link states the packet is sent now; in DISCONNECTED
        // with no socket this returns false.
        if (this.state != State.REGISTERED_DISCONNECTED && this.state != State.REGISTERED_RECONNECTING)
        {
            if (this.signingEnabled)
            {
                Debug.debug3(8, "SC[", this.connId, "]: Sign packet ", packet.pktNum);
                // A packet being resent already carries a signature, so len shrinks by 30 bytes,
                // the size of the HMAC element verifySignature reads (length and id bytes, 4-byte
                // key index, 24-byte digest), before signing again.
                if (packet.signed)
                {
                    Debug.debug2(8, "SC[", this.connId, "]: Re-signing");
                    packet.len -= 30;
                }
                this.voicePrivacy.signSignalingPacketHmac(this.connId, packet);
                packet.signed = true;
            }

            if (this.tcpSocket != null)
            {
                if (this.tcpSocket.sendPacket(packet))
                {
                    this.lastActivityMs = this.util.getTimeMs();
                    return true;
                }
            }
        }
        else
        {
            // Takes a reference, which onRegistered releases with freePacket after sending, or
            // disconnect releases unsent.
            packet.use();
            synchronized (this.queuedPackets)
            {
                this.queuedPackets.add(packet);
            }

            // In REGISTERED_RECONNECTING the packet just waits; here a reconnect is tried at once,
            // and a false result still leaves the packet queued.
            if (this.state == State.REGISTERED_DISCONNECTED)
            {
                // Make an attempt to reconnect immediately instead of waiting for timer
                boolean ok = this.reconnect();
                if (!ok)
                {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public final byte[] getIpAddress()
    {
        if (this.tcpSocket != null)
        {
            return (this.tcpSocket.getIpAddress());
        }
        return null;
    }

    public final int getPort()
    {
        if (this.tcpSocket != null)
        {
            return (this.tcpSocket.getPort());
        }
        return 0;
    }

    /**
     * Parse the received packet to see if we might have a signature to verify.
     */
    public final boolean verifySignature(Packet packet)
    {
      	boolean sigOk = false;
        int curLoc = packet.loc;

        try
        {
            while (packet.room())
            {
                int ieLen = packet.unpack8();
                // A zero length cannot cover the id byte, so the packet is rejected at once with
                // its read position restored.
                if (ieLen == 0)
                {
                    Debug.debug2(2, "SC[", this.connId, "]: Invalid IE length 0");
                    packet.loc = curLoc;
                    return false;
                }

                int ieId = packet.unpack8();
                // Start of this element, its length byte, passed so the verifier knows where the
                // signed data ends.
                int ieLoc = packet.loc - 2;
                switch (ieId)
                {
                    case 8:
                        // Big elements use a 16-bit length that also counts their id byte, hence
                        // the skip of bigIELen - 1.
                        final int bigIELen = packet.unpack16();
                        final int bigIEId = packet.unpack8();
                        Debug.debug3(8, "SC[", this.connId, "]: Skip Big IE ", Integer.toString(bigIEId));
                        packet.loc += bigIELen - 1;
                        break;

                    case 12:
                        Debug.debug2(8, "SC[", this.connId, "]: Found HMAC Sig");
                        final int keyIndex = packet.unpack32();
                        final byte[] hmacDigest = packet.unpackData(24);
                        sigOk = this.voicePrivacy.verifySignalingHmacSignature(this.connId, packet, ieLoc, keyIndex, hmacDigest);
                        break;

                    case 13:
                        Debug.debug2(8, "SC[", this.connId, "]: Found DSA Sig");
                        final byte[] v = packet.unpackData(16);
                        final byte[] r = packet.unpackData(48);
                        final byte[] s = packet.unpackData(48);
                        sigOk = this.voicePrivacy.verifyDsaSignature(packet, ieLoc, v, r, s);
                        break;

                    default:
                        packet.loc += ieLen - 1;
                        break;
                }
            }
        }
        catch (final IndexOutOfBoundsException exception)
        {
            Debug.exception(exception);
        }
        // The read position is restored so the caller parses the packet from where it started.
        packet.loc = curLoc;
        if (!sigOk)
        {
            Debug.debug2(2, "SC[", this.connId, "-"+this.serverAddressHex+"]: Signature failed");
        }
        return sigOk;
    }

    /**
     * Start/tweak timer for socket reconnection
     */
    private void scheduleReconnect()
    {
        // An expired registration ends retries via disconnect, which also frees queued packets;
        // the state change is not reported to the listener.
        if (this.util.getTimeMs() > this.registrationExpiryMs)
        {
            Debug.debug2(2, "SC[", this.connId, "]: not auto reconnecting socket because upper layer registration expired");
            this.disconnect();
            return;
        }

        if (!this.lowerLayerUp)
        {
            // No timer is armed here; resume restarts the sequence.
            Debug.debug2(2, "SC[", this.connId, "]: not auto reconnecting socket because lowerLayerDown");
            return;
        }
        final int count = this.retryCount++;
        if (count == 0)
        {
            Debug.debug2(8, "SC[", this.connId, "]: initial retry");
            this.util.scheduleTimer(this.retryTimer, 10);
        }
        else if (count <= 20)
        {
           final int n = this.network.getNetworkType();
            if (n == 1 ||
                n == 18)
            {
                this.retryDelayMs = 1000;
            }
            else
            {
                this.retryDelayMs = 1000;
            }
            Debug.debug5(8, "SC[", this.connId, "]: Start AutoRetryTimer count=", count, ", timeout=", this.retryDelayMs);
            this.util.scheduleTimer(this.retryTimer, this.retryDelayMs);
        }
        else
        {
            Debug.debug5(8, "SC[", this.connId, "]: Start AutoRetryTimer count=", count, ", timeout=", this.retryDelayMs);
            this.util.scheduleTimer(this.retryTimer, this.retryDelayMs);
            this.retryDelayMs = this.retryDelayMs * 2;

            final int n = this.network.getNetworkType();
            if (n == 1 ||
                n == 18)
            {
                if (this.retryDelayMs > 60000)
                {
                    this.retryDelayMs = 60000;
                }
            }
            else
            {
                if (this.retryDelayMs > 60000)
                {
                    this.retryDelayMs = 60000;
                }
            }
        }
    }

    /**
     * Called when a socket reports connected and on resume, so the next loss starts again with the
     * 10 ms attempt.
     */
    private void resetRetry()
    {
        final int n = this.network.getNetworkType();
        if (n == 1 ||
            n == 18)
        {
            this.retryDelayMs = 1000;
        }
        else
        {
            this.retryDelayMs = 1000;
        }

        this.retryCount = 0;
    }

    /**
     * Change socket state to reconnecting then proceed same as in connect().
     */
    private boolean reconnect()
    {
        if (this.tcpSocket != null)
        {
            Debug.debug2(1, "SC[", this.connId, "]: Old TCP socket still around. Cleaning up");
            this.tcpSocket.close();
            this.network.freeTcpSocket(this.tcpSocket);
        }

        this.tcpSocket = this.network.createTcpSocket();
        if (this.tcpSocket == null)
        {
            return false;
        }
        this.socketListener = new SocketListener();
        this.socketListener.socket = this.tcpSocket;
        this.tcpSocket.registerListener(this.socketListener);
        if (this.tos > 0 && this.tos < 256)
        {
            this.tcpSocket.setTos(this.tos);
        }

        // Set before connecting; on failure it falls back to REGISTERED_DISCONNECTED without a
        // listener call, since the listener was never told of the reconnecting state.
        this.state = State.REGISTERED_RECONNECTING;
        if (this.tcpSocket.connect(this.addressType, this.serverAddress, this.serverPort, 6))
        {
            this.listener.onStateChanged(this.state);
            return true;
        }
        else
        {
            this.state = State.REGISTERED_DISCONNECTED;
            this.tcpSocket.close();
            this.network.freeTcpSocket(this.tcpSocket);
            this.tcpSocket = null;
        }
        return false;
    }

    /**
     * The two REGISTERED_ states mean registration upstream is kept while the TCP link is down or
     * being rebuilt.
     */
    public enum State
    {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        REGISTERED,
        REGISTERED_DISCONNECTED,
        REGISTERED_RECONNECTING;
    }

    /**
     * onPacket receives ownership of the packet; onQueueReady signals that the link is back with
     * queued packets, which go out only when onRegistered(true, ...) is called.
     */
    public interface Listener
    {
        void    onStateChanged(State state);
        void    onPacket(Packet packet);
        void    onQueueReady();
    }

    final class PacketEvent extends CommandQueue.Command
    {
        private Network.TcpSocket socket;
        private Packet packet;

        PacketEvent( Network.TcpSocket socket, Packet packet)
        {
            this.socket = socket;
            this.packet = packet;
        }

        /**
         * Received packets reach the listener only in CONNECTED or REGISTERED; otherwise they are
         * freed here.
         */
        @Override
        public final void handle()
        {
            // Each event carries the socket that raised it, and events from a replaced socket are
            // dropped.
            if (tcpSocket != this.socket)
            {
                Debug.debug2(8, "SC[", connId, "]: TCP Socket mismatch. Drop packet event.");
                network.freePacket(this.packet);
                return;
            }

            if (state == State.CONNECTED ||
                state == State.REGISTERED)
            {
                String pktType = "UNKNOWN";
                // The byte is read signed, so values above 127 become negative and, like 0 or
                // values 59 and up, are logged as UNKNOWN.
                int type = this.packet.data[0];
                int seqNum = this.packet.data[1];
                if (type > 0 && type < 59)
                {
                    pktType = CallTimers.getPduName(type);
                }
                Debug.debug9(4, "SC[", connId, "-"+serverAddressHex+"] RX SIG: ", pktType, "(", Integer.toString(type), "): ", Integer.toString(seqNum), ": ", Integer.toString(this.packet.pktNum));
                lastActivityMs = util.getTimeMs();
                listener.onPacket(this.packet);
            }
            else
            {
                Debug.debug3(2, "SC[", connId, "-"+serverAddressHex+"]: Drop packet in state=", state);
                network.freePacket(this.packet);
            }
        }
    }

    final class ErrorEvent extends CommandQueue.Command
    {
        private Network.TcpSocket socket;
        private int code;
        private String reason;

        ErrorEvent( Network.TcpSocket socket, int code, String reason)
        {
            this.socket = socket;
            this.code = code;
            this.reason = reason;
        }

        /**
         * A socket error while registered keeps the registration and starts reconnecting; in any
         * other state the connection falls to DISCONNECTED with signing off.
         */
        @Override
        public final void handle()
        {
            if (tcpSocket != this.socket)
            {
                Debug.debug2(8, "SC[", connId, "]: TCP Socket mismatch. Drop error event.");
                return;
            }
            Debug.debug7(1, "SC[", connId, "-"+serverAddressHex+"]: TCP socket error: ", Integer.toString(this.code), ": ", this.reason, ", state=", state);

            if (state == State.REGISTERED || state == State.REGISTERED_RECONNECTING)
            {
                    state = State.REGISTERED_DISCONNECTED;

                    listener.onStateChanged(state);
                    if (tcpSocket != null)
                    {
                        tcpSocket.close();
                        network.freeTcpSocket(tcpSocket);
                        tcpSocket = null;
                    }
                    // retryCount is not reset here, so repeated failures keep advancing the
                    // backoff until a StatusEvent with status 0 resets it.
                    scheduleReconnect();
            }
            else
            {
                signingEnabled = false;
                state = State.DISCONNECTED;

                listener.onStateChanged(state);
            }
        }
    }

    final class StatusEvent extends CommandQueue.Command
    {
        private Network.TcpSocket socket;
        private int status;

        StatusEvent( Network.TcpSocket socket, int status)
        {
            this.socket = socket;
            this.status = status;
        }

        /**
         * Only status 0 is acted on; all other status values are ignored.
         */
        @Override
        public final void handle()
        {
            if (tcpSocket != this.socket)
            {
                Debug.debug2(8, "SC[", connId, "]: TCP Socket mismatch. Drop status event.");
                return;
            }
 
            // Status 0 means the socket is connected
            if (this.status == 0)
            {
                Debug.debug2(8, "SC[", connId, "-"+serverAddressHex+"]: TCP Socket Connected");
                resetRetry();

                // A new link while registration is held returns to REGISTERED; from CONNECTING or
                // any other state it becomes CONNECTED.
                if (state == State.REGISTERED_DISCONNECTED ||
                    state == State.REGISTERED_RECONNECTING ||
                    state == State.REGISTERED)
                {
                    state = State.REGISTERED;
                    listener.onStateChanged(state);
                    if (queuedPackets.size() > 0)
                    {
                        listener.onQueueReady();
                    }
                }
                else
                {
                    state = State.CONNECTED;
                    listener.onStateChanged(state);
                }
            }
        }
    }

    /**
     * Callbacks do no work themselves; they post a command so the handling runs when the
     * CommandQueue executes it.
     */
    final class SocketListener implements Network.Socket.Listener
    {
        private Network.TcpSocket socket = null;

        @Override
        public final void asyncStatusInd(int status)
        {
            // The socket this listener was registered on travels with the event for the mismatch
            // check in handle.
            dispatcher.post(new StatusEvent( this.socket, status));
        }

        @Override
        public final void error(int code, String reason)
        {
            dispatcher.post(new ErrorEvent( this.socket, code, reason));
        }

        @Override
        public final void packetInd(Packet packet)
        {
            dispatcher.post(new PacketEvent( this.socket, packet));
        }
    }

    final class RetryTimer extends Util.Timer
    {
        @Override
        public final void expired()
        {
            if (util.getTimeMs() > registrationExpiryMs)
            {
                Debug.debug2(2, "SC[", connId, "]: not auto reconnecting socket because upper layer registration expired");
                disconnect();
                return;
            }

            if (!lowerLayerUp)
            {
                Debug.debug2(2, "SC[", connId, "]: not auto reconnecting socket because lowerLayerDown");
                return;
            }

            if (!reconnect())
            {
                scheduleReconnect();
            }
        }
    }
}
