/*
 * Stand-in PTT server: calls. Set-up over signalling (InviteEx -> Trying to the originator,
 * InviteEx to each callee) and the UDP voice plane, one socket per call leg: trying-ack, ok/ack,
 * ringing, floor request/grant/deny/taken/release/idle with their acks and resends, voice relayed
 * unchanged to the other legs (re-signed per leg), cancel and bye. Every call has one key, sent
 * wrapped to each leg, so voice encrypted by the talker decrypts at every listener.
 * A call goes on while two or more legs remain; the reason a leg leaves with ends it for the rest.
 * A call nobody talks in ends after its idle time: a group's (data.txt idle=, told to clients in the
 * group list), 60 s for ad-hoc calls.
 */
package standin.server;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final class Calls {
    private static final int MEDIA_ENCRYPTED = 2, INITIAL_SOD_SEQ = 1, REFRESH_MS = 4000, IDLE_END_MS = 60000;
    /** core.common.CallEndReason values the stand-in ends or refuses calls with. */
    private static final int NO_RESOURCES = 1, NO_PRIVS = 9, DND = 10, IDLE_TIMEOUT = 25, TARGET_NOT_FOUND = 26;
    private final StandInServer server;
    private final Store store;
    private final List<Call> calls = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "standin-calls");
        t.setDaemon(true);
        return t;
    });
    private int nextId16, nextCallId = 1000;

    Calls(StandInServer server) {
        this.server = server;
        this.store = server.store;
        timer.scheduleAtFixedRate(this::tick, 250, 250, TimeUnit.MILLISECONDS);
    }

    void close() {
        timer.shutdownNow();
        for (Call c : calls) c.end(0);
    }

    /** A message the leg resends until the client acks it (ackType with the same seq). */
    private static final class Resend {
        byte[] element;
        int ackType, seq, left = 8;
        long next;
    }

    final class Leg implements Runnable {
        final Call call;
        final Store.User user;
        final Signalling.Conn conn;
        final DatagramSocket socket;
        volatile SocketAddress peer;
        boolean connected, okSent;
        int seq, sodTx = INITIAL_SOD_SEQ;
        int cancelReason = -1;  // the call ended before this leg's first packet: cancel it then
        long lastRefresh = System.currentTimeMillis();
        final List<Resend> resends = new ArrayList<>();

        Leg(Call call, Store.User user) throws IOException {
            this.call = call;
            this.user = user;
            this.conn = user.conn;
            socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(store.host), 0));
            Thread t = new Thread(this, "standin-leg");
            t.setDaemon(true);
            t.start();
        }

        /** IE 34 data description with the call key wrapped for this leg's session. */
        byte[] dataDescription() {
            Pkt p = new Pkt();
            byte[] a = socket.getLocalAddress().getAddress();
            p.p8(a.length == 4 ? 0 : 1).bytes(Arrays.copyOf(a, 16)).p16(socket.getLocalPort()).p8(MEDIA_ENCRYPTED);
            p.bytes(call.keys.nonce).bytes(conn.keys.wrapCallKey(call.keys.key, call.keys.nonce));
            return p.bytes();
        }

        /** Signalling IEs that Trying and InviteEx share. */
        Pkt setupIes(Pkt p) {
            p.p8(16).p8(33).p16(500).p16(500).p32(20000).p16(1000).p16(1000).p8(5).p8(5).p8(4);
            p.ie(34, dataDescription());
            p.p8(5).p8(77).p32(call.callId);
            p.p8(5).p8(79).p32(INITIAL_SOD_SEQ);
            return p.p8(5).p8(74).p32(call.originator.uid);
        }

        synchronized int nextSeq() {
            seq = (seq + 1) & 0xff;
            return seq;
        }

        /** Sends a packet: header (callid16 then seq/len, or 0 0) and body, then the SoD HMAC. */
        synchronized void send(Pkt p) {
            if (peer == null || socket.isClosed()) return;
            byte[] mac = call.keys.sodMac(p.data, p.len, sodTx);
            p.p8(29).p8(11).p32(sodTx++).bytes(mac);
            try {
                socket.send(new DatagramPacket(p.data, p.len, peer));
            } catch (IOException e) {
                // the leg ends by its own bye or by supervision
            }
        }

        void signal(byte[] element) {
            send(new Pkt().p16(call.id16).p8(0).p8(0).bytes(element));
        }

        void signal(int type, int... body) {
            Pkt e = new Pkt().p8(body.length + 1).p8(type);
            for (int b : body) e.p8(b);
            signal(e.bytes());
        }

        /** Sends now and again every 500 ms until acked with ackType and the same seq. */
        void reliable(byte[] element, int ackType) {
            Resend r = new Resend();
            r.element = element;
            r.ackType = ackType;
            r.seq = element[2] & 0xff;
            r.next = System.currentTimeMillis() + 500;
            synchronized (this) {
                resends.removeIf(x -> x.ackType == ackType);
                resends.add(r);
            }
            signal(element);
        }

        void reliable(int type, int ackType, int... body) {
            Pkt e = new Pkt().p8(body.length + 2).p8(type).p8(nextSeq());
            for (int b : body) e.p8(b);
            reliable(e.bytes(), ackType);
        }

        synchronized void acked(int type, int seq) {
            resends.removeIf(r -> r.ackType == type && r.seq == seq);
        }

        void tick(long now) {
            List<byte[]> due = new ArrayList<>();
            synchronized (this) {
                for (Resend r : new ArrayList<>(resends)) {
                    if (r.next > now) continue;
                    if (--r.left < 0) {
                        resends.remove(r);
                        continue;
                    }
                    r.next = now + 500;
                    due.add(r.element);
                }
            }
            for (byte[] e : due) signal(e);
        }

        void close() {
            socket.close();
        }

        @Override
        public void run() {
            byte[] buf = new byte[2048];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket d = new DatagramPacket(buf, buf.length);
                    socket.receive(d);
                    synchronized (Calls.this) {
                        if (peer == null) peer = d.getSocketAddress();
                        if (cancelReason >= 0) {
                            signal(22, nextSeq(), cancelReason);
                            close();
                            break;
                        }
                    }
                    receive(new Pkt(Arrays.copyOf(d.getData(), d.getLength()), d.getLength()));
                } catch (IOException e) {
                    // closed
                } catch (RuntimeException e) {
                    StandInServer.log("bad voice-plane packet: " + e);
                }
            }
        }

        /** Uplink: dpId8 seq8 len8 [blob] elements [29 11 seq32 mac24]. */
        private void receive(Pkt p) {
            int voiceSeq = p.data[1] & 0xff, blobLen = p.data[2] & 0xff;
            p.pos = 3 + blobLen;
            int macAt = -1;
            while (p.room()) {
                int at = p.pos, len = p.u8(), type = p.u8();
                if (type == 11 && len == 29) {
                    int s = p.u32();
                    if (Arrays.equals(p.take(24), call.keys.sodMac(p.data, at, s))) macAt = at;
                    break;
                }
                p.pos = at + 1 + len;
            }
            if (macAt < 0) {
                StandInServer.log("voice-plane packet without valid HMAC dropped");
                return;
            }
            synchronized (Calls.this) {
                if (blobLen > 0) call.voice(this, p, voiceSeq, blobLen);
                p.pos = 3 + blobLen;
                while (p.pos < macAt) {
                    int at = p.pos, len = p.u8(), type = p.u8();
                    int s = len > 1 ? p.u8() : 0;
                    call.element(this, type, s, p, at + 1 + len);
                    p.pos = at + 1 + len;
                }
            }
        }
    }

    final class Call {
        final int id16, callId, gid, type;
        final Store.User originator;
        final Crypto.CallKeys keys = new Crypto.CallKeys();
        final List<Leg> legs = new CopyOnWriteArrayList<>();
        final List<Integer> emergency = new ArrayList<>();   // uids of the members in emergency
        Leg floor;
        int gss;
        long lastActivity = System.currentTimeMillis();

        Call(Store.User originator, int gid, int type) {
            this.originator = originator;
            this.gid = gid;
            this.type = type;
            synchronized (Calls.this) {
                nextId16 = nextId16 % 255 + 1;
                id16 = nextId16;
                callId = ++nextCallId;
            }
        }

        Leg leg(Store.User u) {
            for (Leg l : legs) if (l.user == u) return l;
            return null;
        }

        void element(Leg leg, int type, int seq, Pkt p, int end) {
            switch (type) {
                case 6:     // TryingAck from the originator
                    if (gid != 0 || legs.stream().anyMatch(l -> l != leg && l.connected)) connect(leg);
                    break;
                case 26:    // Ok
                    leg.signal(7, seq);
                    if (!leg.connected) {
                        leg.connected = true;
                        if (gid == 0) for (Leg l : legs) if (l.user == originator) connect(l);
                        if (floor != null && floor != leg) taken(leg);
                        presence(leg, 1);
                    }
                    break;
                case 7:     // Ack of our Ok
                    leg.acked(7, seq);
                    break;
                case 28:    // Ringing from a callee
                    leg.signal(29, seq);
                    for (Leg l : legs) if (l.user == originator && !l.connected) l.signal(28, l.nextSeq());
                    break;
                case 13:    // FloorRequest
                    if (floor == null || floor == leg) {
                        if (floor == null) gss = Crypto.RANDOM.nextInt(0x10000);
                        floor = leg;
                        leg.signal(14, seq, gss >> 8, gss & 0xff);
                        for (Leg l : legs) if (l != leg && l.connected) taken(l);
                    } else {
                        leg.signal(2, seq);
                    }
                    break;
                case 16:    // FloorRelease
                    if (floor == leg) {
                        floor = null;
                        for (Leg l : legs) if (l.peer != null) l.reliable(17, 18);
                    } else {
                        leg.signal(17, seq);
                    }
                    break;
                case 15:
                case 18:
                case 23:
                case 25:
                case 38:
                    leg.acked(type, seq);
                    if (type == 25 || type == 23) removeLeg(leg, 0);
                    break;
                case 22:    // Cancel while setting up, with the leg's reason
                case 24:    // Bye, with the leg's reason
                    leg.signal(type + 1, seq);
                    int reason = p.u8();
                    if (leg.user == originator && !legs.stream().anyMatch(l -> l != leg && l.connected)) end(reason);
                    else removeLeg(leg, reason);
                    break;
                case 37:    // Emergency state from a group call's member: ack, then the call's state to every leg
                    if (gid == 0) {
                        leg.signal(45, seq);    // Nack: no emergency in private calls
                        break;
                    }
                    leg.signal(38, seq);
                    emergency.remove((Integer) leg.user.uid);
                    if (p.u8() == 1) emergency.add(leg.user.uid);
                    for (Leg l : legs) if (l.connected) emergencyState(l);
                    break;
                case 47:    // Talker name
                    leg.signal(48, seq);
                    break;
                default:    // acks of deny/revoke, pings, reports, vocoder, location, hello
                    break;
            }
        }

        private void connect(Leg l) {
            if (l.okSent) return;
            l.okSent = true;
            l.connected = true;
            l.reliable(26, 7);
            presence(l, 1);
        }

        private void presence(Leg l, int delta) {
            if (l.conn != null) l.conn.inCall += delta;
            server.signalling.presenceChanged();
        }

        /** FloorTakenV13 to a listener: seq cpp16 then, encrypted, uid32 gss16 private8 nameLen8 name pad. */
        private void taken(Leg l) {
            byte[] name = floor.user.name.getBytes(StandardCharsets.ISO_8859_1);
            int clear = 8 + name.length, ovp = (clear + 15) / 16 * 16;
            Pkt part = new Pkt().p32(floor.user.uid).p16(gss).p8(gid == 0 ? 1 : 0).p8(name.length).bytes(name);
            byte[] enc = Arrays.copyOf(part.bytes(), ovp);
            int s = l.nextSeq();
            keys.callData(enc, 0, ovp, s, 44);
            l.reliable(new Pkt().p8(ovp + 4).p8(44).p8(s).p16(0).bytes(enc).bytes(), 15);
        }

        /** EmergencyStateV13 to a leg: seq state8 groupVersion16 count8 uid32..., resent until acked (38). */
        private void emergencyState(Leg l) {
            Pkt e = new Pkt().p8(6 + 4 * emergency.size()).p8(43).p8(l.nextSeq()).p8(emergency.isEmpty() ? 0 : 1)
                    .p16(store.groups.get(gid).version).p8(emergency.size());
            for (int uid : emergency) e.p32(uid);
            l.reliable(e.bytes(), 38);
        }

        void voice(Leg from, Pkt p, int voiceSeq, int blobLen) {
            if (floor != from) return;
            for (Leg l : legs) {
                if (l == from || !l.connected) continue;
                l.send(new Pkt().p16(id16).p8(voiceSeq).p8(blobLen).bytes(Arrays.copyOfRange(p.data, 3, 3 + blobLen)));
            }
        }

        void removeLeg(Leg leg, int reason) {
            if (!legs.remove(leg)) return;
            leg.close();
            if (leg.connected) presence(leg, -1);
            if (floor == leg) {
                floor = null;
                for (Leg l : legs) if (l.connected) l.reliable(17, 18);
            }
            if (legs.size() < 2 || gid != 0 && legs.stream().noneMatch(l -> l.connected)) end(reason);
        }

        /** Ends the call: bye to connected legs, cancel to the rest (signalling when no UDP yet). */
        void end(int reason) {
            if (!calls.remove(this)) return;
            StandInServer.log("call " + callId + " ended");
            for (Leg l : legs) {
                if (l.peer != null) {
                    l.signal(l.connected ? 24 : 22, l.nextSeq(), l.connected ? reason << 1 : reason);
                } else if (l.conn != null && l.conn.registered) {
                    l.conn.send(new Pkt().p8(61).p8(l.conn.nextSeq()).p16(l.conn.uid16()).p32(callId).p8(reason));
                    l.cancelReason = reason;
                    timer.schedule(l::close, 2, TimeUnit.SECONDS);
                    continue;
                }
                if (l.connected) presence(l, -1);
                l.close();
            }
            legs.clear();
        }
    }

    private synchronized void tick() {
        long now = System.currentTimeMillis();
        for (Call c : calls) {
            Store.Group g = store.groups.get(c.gid);
            if (c.floor != null) {
                c.lastActivity = now;   // talk: the idle time counts from the floor's release
            } else if (now - c.lastActivity > (g != null ? g.idle * 1000L : IDLE_END_MS)) {
                c.end(IDLE_TIMEOUT);
                continue;
            }
            for (Leg l : c.legs) {
                l.tick(now);
                if (l.connected && now - l.lastRefresh > REFRESH_MS) {
                    l.lastRefresh = now;
                    if (c.floor == null) l.signal(17, l.nextSeq());
                    else if (c.floor != l) c.taken(l);
                }
            }
        }
    }

    /** InviteEx (51) from a registered client: group (IE 54), private (IE 71) or ad-hoc list (big IE 78), IE 61 emergency. */
    synchronized void invite(Signalling.Conn conn, int seq, Pkt p) {
        Store.User u = conn.user;
        p.u16();
        int gid = 0, type = 0;
        boolean emergency = false;
        List<Integer> targets = new ArrayList<>();
        while (p.room()) {
            int len = p.u8(), t = p.u8(), end = p.pos + len - 1;
            if (t == 54) {
                gid = p.u32();
            } else if (t == 71) {
                targets.add(p.u32());
            } else if (t == 38) {
                type = p.u8();
            } else if (t == 61) {
                emergency = true;
            } else if (t == 8) {
                int size = p.u16();
                end = p.pos + size;
                if (p.u8() == 78) {
                    int iseq = p.u32();
                    byte[] b = p.take(size - 5);
                    conn.keys.fromClient(b, 0, b.length, iseq);
                    Pkt l = new Pkt(b, b.length);
                    for (int n = l.u8(); n > 0; n--) targets.add(l.u32());
                }
            }
            p.pos = end;
        }
        Store.Group g = store.groups.get(gid);
        if (gid != 0) {
            if (g == null || !g.members.contains(u.uid)) {     // CancelV13 answers the invite: no such group, or not its member
                conn.send(new Pkt().p8(61).p8(seq).p16(conn.uid16()).p32(0).p8(g == null ? TARGET_NOT_FOUND : NO_PRIVS));
                return;
            }
            for (int m : g.members) {
                Store.User x = store.users.get(m);
                if (!x.blockedGroups.contains(gid)) targets.add(m);
            }
        }
        Call call = new Call(u, gid, type);
        if (emergency && gid != 0) call.emergency.add(u.uid);
        int refusal = NO_RESOURCES;     // a private or ad-hoc call that no callee takes ends with it
        try {
            Leg origin = new Leg(call, u);
            call.legs.add(origin);
            for (int id : targets) {
                Store.User x = store.users.get(id);
                if (x == null || x == u || call.leg(x) != null || x.conn == null || !x.conn.registered || x.conn.keys == null) continue;
                if (gid == 0 && x.blockedContacts.contains(u.uid)) continue;
                if (gid == 0 && x.dnd) {     // Do Not Disturb refuses private and alert calls
                    refusal = DND;
                    continue;
                }
                call.legs.add(new Leg(call, x));
            }
            calls.add(call);
            StandInServer.log("call " + call.callId + " from " + u.name + (gid != 0 ? " to group " + gid : " to " + targets)
                    + ", legs " + call.legs.size());
            Pkt trying = origin.setupIes(new Pkt().p8(4).p8(seq).p16(call.id16));
            conn.send(emergency ? trying.p8(1).p8(61) : trying);
            for (Leg l : call.legs) {
                if (l == origin) continue;
                Pkt q = l.setupIes(new Pkt().p8(51).p8(l.conn.nextSeq()).p16(call.id16)).p8(2).p8(38).p8(type);
                if (gid != 0) {
                    q.p8(7).p8(54).p32(gid).p8(1).p8(0);
                    if (emergency) q.p8(1).p8(61);
                } else {
                    Pkt list = new Pkt().p8(call.legs.size());
                    for (Leg o : call.legs) list.p32(o.user.uid);
                    byte[] b = Arrays.copyOf(list.bytes(), (list.len + 15) / 16 * 16);
                    int iseq = l.conn.nextIdleSeq();
                    l.conn.keys.toClient(b, 0, b.length, iseq);
                    q.p8(1).p8(8).p16(b.length + 5).p8(78).p32(iseq).bytes(b);
                    int expiry = (int) (System.currentTimeMillis() / 1000) + 3600, nonce = Crypto.RANDOM.nextInt();
                    q.p8(33).p8(81).p32(expiry).p32(nonce).bytes(Arrays.copyOf(Crypto.hmac(call.keys.key, list.bytes(),
                            Crypto.be32(expiry), Crypto.be32(nonce)), 24));   // adhoc list token: expiry, nonce, checksum
                }
                l.conn.send(q);
            }
            if (gid == 0 && call.legs.size() < 2) {
                int reason = refusal;
                timer.schedule(() -> call.end(reason), 1, TimeUnit.SECONDS);
            }
        } catch (IOException e) {
            StandInServer.log("call set-up failed: " + e);
            call.end(NO_RESOURCES);
        }
    }

    /** Signalling cancel/reject (CancelV13 by callId32, or Cancel by callid16) from u. */
    synchronized void cancel(Store.User u, int callId, int id16, int reason) {
        for (Call c : calls) {
            if (c.callId != callId && c.id16 != id16) continue;
            Leg l = c.leg(u);
            if (l == null) continue;
            if (u == c.originator) c.end(reason);
            else c.removeLeg(l, reason);
        }
    }

    synchronized void dropUser(Store.User u) {
        for (Call c : calls) {
            Leg l = c.leg(u);
            if (l != null) c.removeLeg(l, 0);
        }
    }
}
