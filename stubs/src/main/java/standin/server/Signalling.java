/*
 * Stand-in PTT server: TCP signalling (0xFE 0xFE len16 framing; msgId seq fields IEs). Registration
 * with authentication and key agreement, presence and idle updates, group presence, ping, config
 * update, the idle updates that announce lists and messages, and the call set-up messages handed
 * to Calls.
 * After key agreement every message both ways carries the HMAC IE (except ping).
 */
package standin.server;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class Signalling {
    static final int PROTOCOL_VERSION = 13;
    private static final int LIFETIME_MINUTES = 10;
    private final StandInServer server;
    private final Store store;
    private final ServerSocket listen;
    final List<Conn> conns = new CopyOnWriteArrayList<>();

    Signalling(StandInServer server) throws IOException {
        this.server = server;
        this.store = server.store;
        listen = new ServerSocket();
        listen.setReuseAddress(true);
        listen.bind(new InetSocketAddress(InetAddress.getByName(store.host), store.sigPort));
        Thread t = new Thread(this::accept, "standin-signalling");
        t.setDaemon(true);
        t.start();
    }

    private void accept() {
        while (!listen.isClosed()) {
            try {
                Conn c = new Conn(listen.accept());
                conns.add(c);
                Thread t = new Thread(c, "standin-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    void close() {
        try {
            listen.close();
        } catch (IOException e) {
            // ignore
        }
        for (Conn c : conns) c.close();
    }

    /** A location [valid, lat, lon, alt, heading, speed, accuracy, time] with unknown values as the client expects. */
    static int[] validated(int[] l) {
        int[] r = l.clone();
        if ((l[0] & 1) == 0) r[1] = Integer.MAX_VALUE;
        if ((l[0] & 2) == 0) r[2] = Integer.MAX_VALUE;
        for (int i = 3; i < 7; i++) if ((l[0] & (1 << (i - 1))) == 0) r[i] = 32767;
        return r;
    }

    /* ---- notifications pushed to registered clients ---- */

    /** Contact presence IE 27 and group presence IE 35 as seen by u. */
    Pkt presenceIes(Pkt p, Store.User u) {
        List<Integer> cs = u.contacts;
        byte[] nib = new byte[2 + (cs.size() + 1) / 2];
        nib[0] = (byte) (cs.size() >> 8);
        nib[1] = (byte) cs.size();
        for (int i = 0; i < cs.size(); i++) nib[2 + i / 2] |= store.presence(store.users.get(cs.get(i))) << (i % 2 * 4);
        p.ie(27, nib);
        List<Store.Group> gs = store.groupsOf(u);
        byte[] bits = new byte[2 + (gs.size() + 7) / 8];
        bits[0] = (byte) (gs.size() >> 8);
        bits[1] = (byte) gs.size();
        for (int i = 0; i < gs.size(); i++) {
            boolean active = false;
            for (int m : gs.get(i).members) active |= m != u.uid && store.presence(store.users.get(m)) > 0;
            if (active) bits[2 + i / 8] |= 1 << (i % 8);
        }
        return p.ie(35, bits);
    }

    Pkt listVersionIes(Pkt p, Store.User u) {
        p.p8(8).p8(52).p8(0).p32(0).p16(u.contactVersion);
        return p.p8(8).p8(52).p8(1).p32(0).p16(u.groupVersion);
    }

    void presenceChanged() {
        for (Conn c : conns) if (c.registered) c.idleUpdate(presenceIes(new Pkt(), c.user));
    }

    void listsChanged() {
        for (Conn c : conns) if (c.registered) c.idleUpdate(listVersionIes(new Pkt(), c.user));
    }

    void messageNotify(Store.User u, int[] counts) {
        Conn c = u.conn;
        if (c != null && c.registered) c.idleUpdate(new Pkt().p8(5).p8(22).p16(counts[0]).p16(counts[1]));
    }

    void sentStateNotify(Store.User u) {
        Conn c = u.conn;
        if (c != null && c.registered) c.idleUpdate(new Pkt().p8(1).p8(46));
    }

    /** ConfigUpdate (42): the URL to fetch u's configuration from again; the client acks with 43. */
    void configUpdate(Store.User u) {
        Conn c = u.conn;
        String url = "http://" + store.host + ":" + store.httpPort + "/provision/device.php\0";
        if (c != null && c.registered) c.send(new Pkt().p8(42).p8(c.nextSeq()).bytes(url.getBytes(StandardCharsets.ISO_8859_1)));
    }

    /** One client's TCP connection. */
    final class Conn implements Runnable {
        final Socket socket;
        private final OutputStream out;
        volatile Store.User user;
        volatile boolean registered;
        volatile int inCall;
        volatile Crypto.Session keys;
        private byte[] pendingNonce;
        private KeyPair ecdh;
        private byte[] challenge;
        private int txMac, rxMac = -1, outSeq, idleSeq = 1;

        Conn(Socket s) throws IOException {
            socket = s;
            socket.setTcpNoDelay(true);
            out = s.getOutputStream();
        }

        int uid16() {
            return user.uid & 0xffff;
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // ignore
            }
        }

        @Override
        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    int marks = 0;
                    while (marks < 2) marks = in.readUnsignedByte() == 0xFE ? marks + 1 : marks;
                    byte[] b = new byte[in.readUnsignedShort()];
                    in.readFully(b);
                    try {
                        handle(new Pkt(b, b.length));
                    } catch (RuntimeException e) {
                        StandInServer.log("bad signalling message " + Crypto.hex(b) + ": " + e);
                    }
                }
            } catch (IOException e) {
                // connection closed
            } finally {
                conns.remove(this);
                close();
                Store.User u = user;
                if (u != null && u.conn == this) {
                    u.conn = null;
                    registered = false;
                    server.calls.dropUser(u);
                    presenceChanged();
                }
            }
        }

        /** Sends msg; signs with the HMAC IE once keyed, or with the DSA IE when asked to. */
        synchronized void send(Pkt p, boolean sign, boolean dsa) {
            if (sign && keys != null) {
                byte[] mac = keys.mac24(p.data, p.len, txMac);
                p.p8(29).p8(12).p32(txMac++).bytes(mac);
            } else if (dsa) {
                byte[] nonce = Crypto.random(16);
                byte[] rs = server.crypto.sign(Crypto.concat(p.bytes(), nonce));
                p.p8(113).p8(13).bytes(nonce).bytes(rs);
            }
            try {
                out.write(new byte[] {(byte) 0xFE, (byte) 0xFE, (byte) (p.len >> 8), (byte) p.len});
                out.write(p.data, 0, p.len);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void send(Pkt p) {
            send(p, true, false);
        }

        /** Server-initiated IdleUpdate (49) carrying the given IEs; the client acks with 50. */
        void idleUpdate(Pkt ies) {
            Pkt p = new Pkt().p8(49).p8(nextSeq());
            p.bytes(Arrays.copyOf(ies.data, ies.len));
            send(p);
        }

        synchronized int nextSeq() {
            outSeq = (outSeq + 1) & 0xff;
            return outSeq;
        }

        synchronized int nextIdleSeq() {
            return idleSeq++;
        }

        /** Checks and strips the trailing HMAC IE; false drops the message. */
        private boolean verified(Pkt p, int msgId) {
            if (keys == null || msgId == 44 || msgId == 45) return true;
            int s = p.len - 30;
            if (s < 2 || (p.data[s] & 0xff) != 29 || p.data[s + 1] != 12) {
                StandInServer.log("unsigned message " + msgId + " dropped");
                return false;
            }
            int seq = (p.data[s + 2] & 0xff) << 24 | (p.data[s + 3] & 0xff) << 16 | (p.data[s + 4] & 0xff) << 8 | p.data[s + 5] & 0xff;
            byte[] mac = Arrays.copyOfRange(p.data, s + 6, s + 30);
            if (seq <= rxMac || !Arrays.equals(mac, keys.mac24(p.data, s, seq))) {
                StandInServer.log("bad HMAC on message " + msgId + " dropped");
                return false;
            }
            rxMac = seq;
            p.len = s;
            return true;
        }

        private void handle(Pkt p) {
            int msgId = p.u8(), seq = p.u8();
            if (msgId == 54 && pendingNonce != null) {
                keyAgreement(p, seq);
                return;
            }
            if (!verified(p, msgId)) return;
            switch (msgId) {
                case 58:
                case 1:
                    register(p, seq, msgId);
                    break;
                case 53:
                    authenticate(p, seq);
                    break;
                case 16:
                    if (registered) send(presenceIes(new Pkt().p8(49).p8(seq), user));
                    break;
                case 49:
                    idleUpdateFromClient(p, seq);
                    break;
                case 50:
                    p.u16();
                    readLocation(p);
                    break;
                case 59: {
                    p.u16();
                    int gid = p.u32();
                    groupPresence(new Pkt().p8(60).p8(seq).p32(gid), store.groups.get(gid), true);
                    break;
                }
                case 56: {
                    p.u16();
                    int gid = p.u16();
                    groupPresence(new Pkt().p8(57).p8(seq).p16(gid), store.groups.get(gid), false);
                    break;
                }
                case 44:
                    send(new Pkt().p8(45).p8(seq), false, false);
                    break;
                case 51:
                    if (registered) server.calls.invite(this, seq, p);
                    break;
                case 61: {
                    int uid = p.u16(), callId = p.u32(), reason = p.u8();
                    send(new Pkt().p8(62).p8(seq).p16(uid).p32(callId));
                    server.calls.cancel(user, callId, -1, reason);
                    break;
                }
                case 10: {
                    int callid16 = p.u16(), reason = p.u8();
                    send(new Pkt().p8(11).p8(seq).p16(callid16));
                    server.calls.cancel(user, -1, callid16, reason);
                    break;
                }
                default:
                    // 43 ConfigUpdateAck, 45 PingAck, 62 CancelAckV13, 11, 22: nothing to do
                    break;
            }
        }

        private void registerAck(int seq, int status, boolean dsa) {
            Pkt p = new Pkt().p8(2).p8(seq).p8(PROTOCOL_VERSION).p16(user == null ? 0xffff : uid16())
                    .p8(status << 1).p16(LIFETIME_MINUTES);
            if (status == 0 && registered) {
                p.p8(3).p8(55).p8(0).p8(1);
                p.ie(51, new byte[] {PROTOCOL_VERSION, 5, 3, 4, 2, 3, 1});   // messaging 3: deleteMessages
                listVersionIes(p, user);
                presenceIes(p, user);
            }
            send(p, true, dsa);
        }

        private void register(Pkt p, int seq, int msgId) {
            int userId, globalToken, userToken;
            boolean isRegister;
            if (msgId == 58) {
                p.u8();
                isRegister = p.u8() == 1;
                userId = p.u32();
                p.u16();
            } else {
                p.take(17);
                isRegister = (p.u8() & 1) == 1;
                p.u16();
                userId = p.u16();
            }
            globalToken = p.u16();
            userToken = p.u16();
            Store.User u = store.users.get(userId);
            if (!isRegister) {
                StandInServer.log("deregister " + userId);
                boolean wasRegistered = registered;
                registerAck(seq, 0, keys == null);
                registered = false;
                if (u != null && u.conn == this) {
                    u.conn = null;
                    server.calls.dropUser(u);
                }
                if (wasRegistered) presenceChanged();
                return;
            }
            if (u == null || globalToken != Store.GLOBAL_TOKEN || userToken != u.userToken()) {
                StandInServer.log("register refused for user " + userId);
                registerAck(seq, 1, keys == null);
                return;
            }
            user = u;
            boolean dnd = false;
            while (p.room()) {          // service states IE 41, state 2: dnd or silent
                int len = p.u8(), type = p.u8(), end = type == 8 ? p.pos + 2 + p.u16() : p.pos + len - 1;
                if (type == 41 && p.u8() == 2) dnd = p.u8() != 0;
                p.pos = end;
            }
            boolean dndChanged = u.dnd != dnd;
            u.dnd = dnd;
            if (u.publicKey == null) {
                StandInServer.log("register " + u.name + ": no public key yet, config update asked");
                registerAck(seq, 3, keys == null);
                return;
            }
            if (keys != null) {         // re-register on a keyed connection
                registered = true;
                registerAck(seq, 0, false);
                if (dndChanged) presenceChanged();
                return;
            }
            challenge = Crypto.random(48);
            send(new Pkt().p8(53).p8(seq).p16(uid16()).p8(49).p8(14).bytes(challenge), false, false);
        }

        private void authenticate(Pkt p, int seq) {
            p.u16();
            if (user == null || challenge == null || p.u8() != 49 || p.u8() != 14) return;
            byte[] clientChallenge = p.take(48);
            if (p.u8() != 97 || p.u8() != 15) return;
            byte[] r = p.take(48), s = p.take(48);
            if (!Crypto.verify(user.publicKey, challenge, r, s)) {
                StandInServer.log("authentication of " + user.name + " failed");
                registerAck(seq, 1, true);
                return;
            }
            ecdh = Crypto.ecdhKey();
            byte[] pub = Crypto.encode(ecdh.getPublic());
            byte[] nonce = Crypto.random(12);
            pendingNonce = nonce;
            send(new Pkt().p8(54).p8(seq).p16(uid16())
                    .ie(15, server.crypto.sign(clientChallenge))
                    .ie(16, nonce)
                    .ie(17, Crypto.concat(pub, server.crypto.sign(pub))), false, false);
        }

        private void keyAgreement(Pkt p, int seq) {
            byte[] nonce = pendingNonce;
            pendingNonce = null;
            p.u16();
            if (p.u8() != 194 || p.u8() != 17) return;
            byte[] pub = p.take(97), r = p.take(48), s = p.take(48);
            try {
                if (!Crypto.verify(user.publicKey, pub, r, s)) throw new SecurityException("ECDH key signature");
                keys = new Crypto.Session(ecdh, pub);
            } catch (Exception e) {
                StandInServer.log("key agreement with " + user.name + " failed: " + e);
                registerAck(seq, 6, true);
                return;
            }
            keys.nonce = nonce;
            txMac = 0;
            rxMac = -1;
            if (!verified(p, 54)) {
                keys = null;
                registerAck(seq, 6, true);
                return;
            }
            Conn old = user.conn;
            user.conn = this;
            if (old != null && old != this) old.close();
            registered = true;
            StandInServer.log("registered " + user.name + " (uid " + user.uid + ")");
            registerAck(seq, 0, false);
            presenceChanged();
        }

        private void idleUpdateFromClient(Pkt p, int seq) {
            readLocation(p);
            send(new Pkt().p8(50).p8(seq));
        }

        /** The location IE 50 among the IEs left in p (IdleUpdate, or the IdleUpdateAck that answers ours). */
        private void readLocation(Pkt p) {
            while (p.room()) {
                int len = p.u8(), type = p.u8();
                int end = p.pos + len - 1;
                if (type == 8) {
                    end = p.pos + 2 + p.u16();
                } else if (type == 50 && user != null) {
                    int iseq = p.u32();
                    byte[] loc = p.take(len - 5);
                    if (len == 37 && keys != null) keys.fromClient(loc, 0, loc.length, iseq);
                    Pkt l = new Pkt(loc, loc.length);
                    int[] v = {l.u8(), l.u32(), l.u32(), (short) l.u16(), l.u16(), l.u16(), l.u16(), l.u32()};
                    user.location = validated(v);
                }
                p.pos = end;
            }
        }

        private void groupPresence(Pkt p, Store.Group g, boolean v13) {
            List<Integer> ms = g == null ? List.of() : g.members;
            p.p8(ms.size());
            if (v13) p.p16(g == null ? 0 : g.version);
            byte[] nib = new byte[(ms.size() + 1) / 2];
            for (int i = 0; i < ms.size(); i++) nib[i / 2] |= store.presence(store.users.get(ms.get(i))) << (i % 2 * 4);
            send(p.bytes(nib));
        }
    }
}
