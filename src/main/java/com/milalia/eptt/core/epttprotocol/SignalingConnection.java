/*
 * Drives one TCP signaling link to a server through a small state machine, from connect through
 * registration, and keeps a registration alive across socket drops. While registered but without a
 * socket, outgoing packets are queued and the socket is re-opened on a retry timer that backs off.
 * Socket callbacks go through TcpSocketListener onto the EventQueue, and the resulting events act
 * only if their socket is still the current one. The Observer receives state changes, received
 * packets and re-register requests, and setRegistered(true) from the upper layer flushes the
 * queue. With voice privacy on, outgoing packets are HMAC-signed, and processSignatureIe verifies
 * incoming signature IEs.
 */
package com.milalia.eptt.core.epttprotocol;

import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.eventqueue.EventQueue;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.core.platform.VoicePrivacy;

import java.util.Vector;

public class SignalingConnection {
    private EventQueue eventQueue;
    private Network network;
    private Util util;
    private Network.TcpSocket tcpSocket = null;
    private Observer observer = null;
    private VoicePrivacy voicePrivacy;
    private int index = 0;
    private boolean useVoicePrivacy = false;
    /**
     * Set on each successful send and each received packet passed to the observer.
     */
    private long lastUseTimestamp = 0;

    private int ipAddressType;
    private byte[] serverAddress;
    private String serverAddressStr = null;
    private int serverPort;
    private int tos = 0;

    /**
     * Compared with util.getTimeMs() before every retry; it stays 0 until setRegistered supplies a
     * positive expiry, so any positive current time counts as expired.
     */
    private long registrationExpiresAt = 0;

    /**
     * Retry timer starts since the last reset; it chooses between the initial, fixed and doubling
     * delays.
     */
    private int failCount = 0;
    /**
     * Packets sent while registered but without a socket; each holds one extra use() until it is
     * freed.
     */
    private final Vector<Packet> packetQueue = new Vector<Packet>(2);
    private AutoRetryTimer autoRetryTimer = new AutoRetryTimer();
    /**
     * Delay in ms for the next retry; it doubles only after more than 20 failures and is capped at
     * 60000.
     */
    private int autoRetryTimeout = 1000;
    /**
     * While false, neither startAutoRetryTimer nor an expiring timer schedules another attempt.
     */
    private boolean lowerLayerUp = true;

    /**
     * The REGISTERED_* states mean the registration is still treated as valid while the socket is
     * down or reconnecting.
     */
    public enum State {
        DISCONNECTED, CONNECTING, CONNECTED, REGISTERED,
        REGISTERED_DISCONNECTED, REGISTERED_RECONNECTING
    }
    private State state = State.DISCONNECTED;

    /**
     * index only prefixes log lines and selects the HMAC context in the voicePrivacy sign and
     * verify calls.
     */
    public SignalingConnection(int index, EventQueue eventQueue, Network network, Util util, VoicePrivacy voicePrivacy) {
        this.eventQueue = eventQueue;
        this.network = network;
        this.util = util;
        this.voicePrivacy = voicePrivacy;
        this.index = index;
    }

    /**
     * Only one observer is kept, and it is used without null checks, so it must be set before any
     * call or event that changes state.
     */
    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public void setUseVoicePrivacy(boolean value) {
        useVoicePrivacy = value;
    }

    /**
     * Only a positive expiresAt replaces the stored expiry. false only demotes REGISTERED to
     * CONNECTED, and the reconnect states are left as they are.
     */
    public void setRegistered(boolean value, long expiresAt) {
        if (value) {
            state = State.REGISTERED;
            if (expiresAt > 0) {
                registrationExpiresAt = expiresAt;
            }
            // The observer sees REGISTERED before the queued packets go out.
            observer.stateChangeInd(state);
            if (packetQueue.size() > 0) {
                processQueuedPackets();		//send queued packets
            }
        } else {
            if (state == State.REGISTERED) {
                state = State.CONNECTED;
                observer.stateChangeInd(state);
            }
        }
    }

    public void lowerLayerDown() {
        lowerLayerUp = false;
        // A retry already scheduled is cancelled here, because the timer's own check happens only
        // when it fires.
        util.cancelTimer(autoRetryTimer);
    }

    public void lowerLayerUp() {
        lowerLayerUp = true;
        // Retries resume only if the link was waiting without a socket; the reset makes the first
        // attempt run after 10 ms.
        if (state == State.REGISTERED_DISCONNECTED) {
            resetAutoRetryTimeout();
            startAutoRetryTimer();
        }
    }

    public State getState() {
        return state;
    }

    public boolean isConnected() {
        return state == State.REGISTERED;
    }

    /**
     * Also true while reconnecting, since sendPacket accepts packets in those states by queuing
     * them.
     */
    public boolean isReady() {
        return state == State.REGISTERED ||
        state == State.REGISTERED_DISCONNECTED ||
        state == State.REGISTERED_RECONNECTING;
    }

    public long getLastUseTimestamp() {
        return lastUseTimestamp;
    }

    public void setTos(int value) {
        tos = value;
    }

    /**
     * Returns true once the connect has started; CONNECTED comes later, from a TcpAsyncStatusEvent
     * with status 0. The address is kept for tryReconnectSocket.
     */
    public boolean connect(int type, byte[] serverAddress, int serverPort) {
        // Set first, so every failing return below leaves DISCONNECTED without notifying the
        // observer.
        state = State.DISCONNECTED;

        if (serverAddress == null) {
            Debug.debug2(1, "SC[", index, "]: server address null");
            return false;
        }

        ipAddressType = type;
        this.serverAddress = serverAddress;
        this.serverPort = serverPort;
        serverAddressStr = Helpers.toHexString(serverAddress);

        // Once tcpSocket is replaced, events still arriving from the old socket fail the identity
        // check in the event classes.
        if (tcpSocket != null) {
            Debug.debug2(1, "SC[", index, "]: Old TCP socket still around. Cleaning up");
            tcpSocket.close();
            network.freeTcpSocket(tcpSocket);
        }

        tcpSocket = network.createTcpSocket();
        if (tcpSocket == null) {
            return false;
        }

        tcpSocket.registerListener(new TcpSocketListener(tcpSocket));
        // Only values from 1 to 255 are applied; the default 0 leaves the socket's own setting.
        if (tos > 0 && tos < 256) {
            tcpSocket.setTos(tos);
        }
        if (tcpSocket.connect(type, serverAddress, serverPort, 6)) {
            state = State.CONNECTING;
            observer.stateChangeInd(state);
            return true;
        } else {
            tcpSocket.close();
            network.freeTcpSocket(tcpSocket);
            tcpSocket = null;
        }
        return false;
    }

    /**
     * This also turns voice privacy off and stops retries, but registrationExpiresAt is kept.
     */
    public void disconnect() {
        state = State.DISCONNECTED;
        useVoicePrivacy = false;
        util.cancelTimer(autoRetryTimer);
        if (tcpSocket != null) {
            tcpSocket.close();
            network.freeTcpSocket(tcpSocket);
            tcpSocket = null;
        }
        // Queued packets are not sent after a later registration; release the use() they hold.
        synchronized (packetQueue) {
            while (packetQueue.size() > 0) {
                network.freePacket(packetQueue.remove(0));
            }
        }
    }

    /**
     * Needs at least two data bytes, the message id and the sequence number. In the reconnect
     * states the packet is queued even when false is returned.
     */
    public boolean sendPacket(Packet packet) {
        // The mask turns a signed byte such as -1 into 255.
        int msgid = (int) packet.data[0] & 0xff;	//make 0 to 255 range
        int seq = (int) packet.data[1] & 0xff;
        String msgName = EpttProtocol.getMsgName(msgid);
        Debug.debug9(4, "SC[", index, "-"+serverAddressStr+"]: TX SIG ", msgName, "(", msgid, ") len=", packet.len, ", seq=", seq);

        if (state == State.REGISTERED_DISCONNECTED ||
            state == State.REGISTERED_RECONNECTING) {
            // Extra use() keeps the packet alive while queued; processQueuedPackets releases it
            // with freePacket after sending, or disconnect releases it unsent.
            packet.use();
            synchronized (packetQueue) {
                packetQueue.add(packet);
            }

            // Try to reconnect immediately when disconnected
            if (state != State.REGISTERED_DISCONNECTED || tryReconnectSocket()) {
                return true;
            }
            return false;
        }

        // A queued packet is signed when it is finally sent, which is why signMsg handles packets
        // that already carry a signature.
        if (useVoicePrivacy) {
            signMsg(packet);
        }

        if (tcpSocket != null && tcpSocket.sendPacket(packet)) {
            lastUseTimestamp = util.getTimeMs();
            return true;
        }

        return false;
    }

    public byte[] getIpAddress() {
        if (tcpSocket != null) {
            return tcpSocket.getIpAddress();
        }
        return null;
    }

    public int getPort() {
        if (tcpSocket != null) {
            return tcpSocket.getPort();
        }
        return 0;
    }

    /**
     * IEs are walked from the current loc to the end; each is a length byte, counting the type
     * byte, then a type byte. The result reflects the last signature IE checked, and loc is always
     * restored.
     */
    public boolean processSignatureIe(Packet packet) {
        boolean ret = false;

        int curLoc = packet.loc;
        try {
            while (packet.room()) {
                int len = packet.unpack8();
                // A zero length would make the default skip step back one byte instead of past the
                // IE.
                if (len == 0) {
                    Debug.debug2(2, "SC[", index, "]: Invalid IE length 0");
                    packet.loc = curLoc;
                    return false;
                }
                int type = packet.unpack8();
                // This is the offset where the IE begins, so the signature covers only the bytes
                // before it. For example, an IE at offset 40 leaves loc at 42 and verifies 40
                // bytes.
                int packetLenToVerify = packet.loc - 2;
                switch (type) {
                    // Sequence number of 4 bytes, then a 24-byte HMAC.
                    case 12: {
                        Debug.debug2(8, "SC[", index, "]: Found HMAC Sig");
                        int sequenceNumber = packet.unpack32();
                        byte[] signature = packet.unpackData(24);
                        ret = voicePrivacy.verifySignalingHmacSignature(index, packet, packetLenToVerify, sequenceNumber, signature);
                        break;
                    }
                    // 16 random bytes, then the 48-byte s and the 48-byte r values.
                    case 13: {
                        Debug.debug2(8, "SC[", index, "]: Found DSA Sig");
                        byte[] random = packet.unpackData(16);
                        byte[] s = packet.unpackData(48);
                        byte[] r = packet.unpackData(48);
                        ret = voicePrivacy.verifyDsaSignature(packet, packetLenToVerify, random, s, r);
                        break;
                    }
                    case 8: {
                        int biglen = packet.unpack16();
                        int bigtype = packet.unpack8();
                        Debug.debug3(8, "SC[", index, "]: Skip Big IE ", Integer.toString(bigtype));
                        // The 16-bit length counts the one type byte already read, hence minus 1.
                        packet.loc += (biglen - 1);
                        break;
                    }
                    default: {
                        packet.loc += (len - 1);
                        break;
                    }
                }
            }
        } catch (IndexOutOfBoundsException e) {
            Debug.exception(e);
        }
        // move pointer back for later use
        packet.loc = curLoc;
        if (!ret) {
            Debug.debug2(2, "SC[", index, "-"+serverAddressStr+"]: Signature failed");
        }
        return ret;
    }

    /**
     * The 30 bytes removed match the type 12 layout read by processSignatureIe: 1 length + 1 type
     * + 4 sequence + 24 signature bytes.
     */
    private void signMsg(Packet packet) {
        Debug.debug3(8, "SC[", index, "]: Sign packet " , packet.pktNum);

        if (packet.signed) {
            Debug.debug2(8, "SC[", index, "]: Re-signing");
            // strip the previously appended HMAC signature IE
            packet.len -= 30;
        }

        voicePrivacy.signSignalingPacketHmac(index, packet);
        packet.signed = true;
    }

    /**
     * Each packet is removed under the lock and sent while REGISTERED, so sendPacket signs and
     * transmits it rather than queuing it again. freePacket then drops the queuing use() whether
     * or not the send succeeded.
     */
    private void processQueuedPackets() {
        if (packetQueue.size() > 0 && state == State.REGISTERED) {
            Debug.debug2(4, "SC[", index, "-"+serverAddressStr+"]: process queued packets");
            while (packetQueue.size() > 0) {
                Packet p;
                synchronized (packetQueue) {
                    p = packetQueue.firstElement();
                    packetQueue.remove(p);
                }
                sendPacket(p);
                network.freePacket(p);
            }
        }
    }

    /**
     * Repeats the expiry and lower-layer checks at fire time, because either may have changed
     * since scheduling. Only a reconnect that fails to start schedules another try; otherwise the
     * socket events decide.
     */
    private final class AutoRetryTimer extends Util.Timer {
        @Override
        public void expired() {
            if (util.getTimeMs() > registrationExpiresAt) {
                Debug.debug2(2, "SC[", index, "]: not auto reconnecting socket because upper layer registration expired");
                disconnect();
                return;
            }

            if (!lowerLayerUp) {
                Debug.debug2(2, "SC[", index, "]: not auto reconnecting socket because lowerLayerDown");
                return;
            }

            if (!tryReconnectSocket()) {
                startAutoRetryTimer();
            }
        }
    }

    /**
     * Delays: the first call waits 10 ms and calls 1 to 20 wait 1000 ms. From call 21 the delay
     * doubles from the current value: 1000, 2000, 4000 up to 32000, then 64000 is clamped so every
     * later call waits 60000. Both network type branches give the same values.
     */
    private void startAutoRetryTimer() {
        if (util.getTimeMs() > registrationExpiresAt) {
            Debug.debug2(2, "SC[", index, "]: not auto reconnecting socket because upper layer registration expired");
            disconnect();
            return;
        }

        if (!lowerLayerUp) {
            Debug.debug2(2, "SC[", index, "]: not auto reconnecting socket because lowerLayerDown");
            return;
        }

        // Post-increment, so fc counts the calls made before this one.
        int fc = failCount++;
        if (fc == 0) {
            Debug.debug2(8, "SC[", index, "]: initial retry");
            util.scheduleTimer(autoRetryTimer, 10);
        } else if (fc <= 20) {
            int nt = network.getNetworkType();
            if (nt == 1 || nt == 18) {
                autoRetryTimeout = 1000;
            } else {
                autoRetryTimeout = 1000;
            }
            Debug.debug5(8, "SC[", index, "]: Start AutoRetryTimer count=", fc, ", timeout=", autoRetryTimeout);
            util.scheduleTimer(autoRetryTimer, autoRetryTimeout);
        } else {
            Debug.debug5(8, "SC[", index, "]: Start AutoRetryTimer count=", fc, ", timeout=", autoRetryTimeout);
            util.scheduleTimer(autoRetryTimer, autoRetryTimeout);
            autoRetryTimeout *= 2;
            int nt = network.getNetworkType();
            if (nt == 1 || nt == 18) {
                if (autoRetryTimeout > 60000) {
                    autoRetryTimeout = 60000;
                }
            } else {
                if (autoRetryTimeout > 60000) {
                    autoRetryTimeout = 60000;
                }
            }
        }
    }

    /**
     * Called on lowerLayerUp and on each successful TCP connect, so a later drop starts again at
     * the 10 ms retry.
     */
    private void resetAutoRetryTimeout() {
        int nt = network.getNetworkType();
        if (nt == 1 || nt == 18) {
            autoRetryTimeout = 1000;
        } else {
            autoRetryTimeout = 1000;
        }
        failCount = 0;
    }

    /**
     * Reuses the address stored by connect. On failure the state returns to
     * REGISTERED_DISCONNECTED without telling the observer; if no socket can be created, the state
     * is left unchanged.
     */
    private boolean tryReconnectSocket() {
        if (tcpSocket != null) {
            Debug.debug2(1, "SC[", index, "]: Old TCP socket still around. Cleaning up");
            tcpSocket.close();
            network.freeTcpSocket(tcpSocket);
        }

        tcpSocket = network.createTcpSocket();
        if (tcpSocket == null) {
            return false;
        }

        tcpSocket.registerListener(new TcpSocketListener(tcpSocket));
        if (tos > 0 && tos < 256) {
            tcpSocket.setTos(tos);
        }
        state = State.REGISTERED_RECONNECTING;
        if (tcpSocket.connect(ipAddressType, serverAddress, serverPort, 6)) {
            observer.stateChangeInd(state);
            return true;
        } else {
            state = State.REGISTERED_DISCONNECTED;
            tcpSocket.close();
            network.freeTcpSocket(tcpSocket);
            tcpSocket = null;
        }
        return false;
    }

    /**
     * Callbacks only enqueue events, so state changes happen when the event queue processes them,
     * not inside the socket callback.
     */
    private final class TcpSocketListener implements Network.Socket.Listener {
        // The socket this listener was registered on, so events from a socket that has since
        // been replaced can be recognized and dropped.
        private final Network.TcpSocket tcpSocket;

        TcpSocketListener(Network.TcpSocket tcpSocket) {
            this.tcpSocket = tcpSocket;
        }

        public void asyncStatusInd(int status) {
            eventQueue.enqueue(new TcpAsyncStatusEvent(tcpSocket, status));
        }

        public void packetInd(Packet packet) {
            eventQueue.enqueue(new PacketEvent(tcpSocket, packet));
        }

        public void error(int error, String extra) {
            eventQueue.enqueue(new TcpErrorEvent(tcpSocket, error, extra));
        }
    }

    private final class TcpAsyncStatusEvent extends EventQueue.Event {
        private Network.TcpSocket socket;
        private int status;

        TcpAsyncStatusEvent(Network.TcpSocket socket, int status) {
            this.socket = socket;
            this.status = status;
        }

        /**
         * Only status 0 (connected) is handled. In a registered state the link goes straight back
         * to REGISTERED; queued packets then ask the observer to re-register, and
         * setRegistered(true) flushes them. A fresh connect becomes CONNECTED and waits for
         * registration.
         */
        public void process() {
            if (tcpSocket != socket) {
                Debug.debug2(8, "SC[", index, "]: TCP Socket mismatch. Drop status event.");
                return;
            }

            if (status == 0) {
                Debug.debug2(8, "SC[", index, "-"+serverAddressStr+"]: TCP Socket Connected");
                resetAutoRetryTimeout();

                if (state == State.REGISTERED_DISCONNECTED ||
                    state == State.REGISTERED_RECONNECTING ||
                    state == State.REGISTERED) {
                    state = State.REGISTERED;
                    observer.stateChangeInd(state);

                    if (packetQueue.size() > 0) {
                        observer.sendRegisterReq();
                    }
                } else {
                    state = State.CONNECTED;
                    observer.stateChangeInd(state);
                }
            }
        }
    }

    private final class TcpErrorEvent extends EventQueue.Event {
        private Network.TcpSocket socket;
        private int error;
        private String extra;

        TcpErrorEvent(Network.TcpSocket socket, int error, String extra) {
            this.socket = socket;
            this.error = error;
            this.extra = extra;
        }

        /**
         * If the link was registered or reconnecting, the registration is kept, the socket is
         * freed and a retry is scheduled. From any other state it falls to DISCONNECTED with voice
         * privacy off.
         */
        public void process() {
            if (tcpSocket != socket) {
                Debug.debug2(8, "SC[", index, "]: TCP Socket mismatch. Drop error event.");
                return;
            }

            Debug.debug7(1, "SC[", index, "-"+serverAddressStr+"]: TCP socket error: ", Integer.toString(error), ": ", extra, ", state=", state);

            if (state == State.REGISTERED || state == State.REGISTERED_RECONNECTING) {
                state = State.REGISTERED_DISCONNECTED;
                observer.stateChangeInd(state);

                if (tcpSocket != null) {
                    tcpSocket.close();
                    network.freeTcpSocket(tcpSocket);
                    tcpSocket = null;
                }
                startAutoRetryTimer();
            } else {
                useVoicePrivacy = false;
                state = State.DISCONNECTED;
                observer.stateChangeInd(state);
            }
        }
    }

    private final class PacketEvent extends EventQueue.Event {
        private Network.TcpSocket socket;
        private Packet packet;

        PacketEvent(Network.TcpSocket socket, Packet packet) {
            this.socket = socket;
            this.packet = packet;
        }
        
        /**
         * Ownership of the packet passes to the observer only in CONNECTED or REGISTERED;
         * otherwise it is freed here. msgid is read as a signed byte, so ids above 127 appear
         * negative and are logged as UNKNOWN.
         */
        public void process() {
            if (tcpSocket != socket) {
                Debug.debug2(8, "SC[", index, "]: TCP Socket mismatch. Drop packet event.");
                network.freePacket(packet);
                return;
            }
            
            if (state == State.CONNECTED || state == State.REGISTERED) {
                String msgName = "UNKNOWN";
                int msgid = packet.data[0];
                int seq = packet.data[1];
                if (msgid > 0 && msgid < 59) {
                    msgName = EpttProtocol.getMsgName(msgid);
                }
                Debug.debug9(4, "SC[", index, "-"+serverAddressStr+"] RX SIG: ", msgName, "(", Integer.toString(msgid), "): ", Integer.toString(seq), ": ", Integer.toString(packet.pktNum));
                lastUseTimestamp = util.getTimeMs();
                observer.packetInd(packet);
            } else {
                Debug.debug3(2, "SC[", index, "-"+serverAddressStr+"]: Drop packet in state=", state);
                network.freePacket(packet);
            }
        }
    }

    /**
     * Callbacks all come from setRegistered, connect, tryReconnectSocket or the queued events,
     * never directly from the socket.
     */
    public interface Observer {
        void stateChangeInd(State state);
        void packetInd(Packet packet);
        void sendRegisterReq();
    }
}
