/*
 * Stand-in PTT server: text messages (msgmanager.php) kept in memory. A new message is announced
 * to each recipient, and a status change to the sender, by an idle update on signalling.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Messages {
    private final StandInServer server;
    private final Store store;

    Messages(StandInServer server) {
        this.server = server;
        this.store = server.store;
    }

    private static JsonObject success(JsonObject o) {
        JsonObject r = new JsonObject();
        r.add("success", o);
        return r;
    }

    private static int num(JsonObject d, String name) {
        return d.has(name) && !d.get(name).isJsonNull() ? d.get(name).getAsInt() : 0;
    }

    private boolean visible(Store.Message m, Store.User u) {
        return (m.fromUid == u.uid || m.status.containsKey(u.uid)) && !m.deleted.contains(u.uid);
    }

    private Store.Message find(Store.User u, int mid) {
        for (Store.Message m : store.messages) if (m.mid == mid && visible(m, u)) return m;
        return null;
    }

    /** Receivers with at least this status, and the sender: the clients' counts (and total) include the sender. */
    private int count(Store.Message m, int atLeast) {
        int n = 1;
        for (int s : m.status.values()) if (s >= atLeast) n++;
        return n;
    }

    JsonObject serve(Store.User u, JsonObject d) {
        String r = d.has("request") ? d.get("request").getAsString() : "";
        JsonObject o = new JsonObject();
        List<Store.User> notify = new ArrayList<>(), notifySent = new ArrayList<>();
        synchronized (store) {
            switch (r) {
                case "sendMessage": {
                    Store.Message m = new Store.Message();
                    m.mid = store.messages.size() + 1;
                    m.fromUid = u.uid;
                    m.timestamp = System.currentTimeMillis() / 1000;
                    m.toGid = Math.max(0, num(d, "toGroup"));   // "gid or 0": an adhoc message may name group -1
                    m.content = d.has("content") ? d.getAsJsonArray("content") : new JsonArray();
                    for (JsonElement c : m.content) {
                        JsonObject co = c.getAsJsonObject();
                        if ("text/plain".equals(co.get("type").getAsString())) m.text = co.get("data").getAsString();
                    }
                    Store.Group g = store.groups.get(m.toGid);
                    List<Integer> to = new ArrayList<>(g != null ? g.members : List.of());
                    if (d.has("toContacts") && d.get("toContacts").isJsonArray())
                        for (JsonElement e : d.getAsJsonArray("toContacts")) to.add(e.getAsInt());
                    for (int id : to) {
                        Store.User t = store.users.get(id);
                        if (id != u.uid && t != null && !m.status.containsKey(id) && !t.blockedContacts.contains(u.uid)) {
                            m.status.put(id, 0);
                            notify.add(t);
                        }
                    }
                    if (m.status.isEmpty()) return Http.failure(6, "no recipients");
                    store.messages.add(m);
                    o.addProperty("mid", m.mid);
                    break;
                }
                case "getMessageList": {
                    int since = num(d, "sinceMid"), max = Math.max(1, num(d, "maxResults"));
                    JsonArray a = new JsonArray();
                    int total = 0, unopened = 0;
                    for (Store.Message m : store.messages) {
                        if (!visible(m, u)) continue;
                        total++;
                        Integer st = m.status.get(u.uid);
                        if (st != null && st < 1) unopened++;
                        if (m.mid > since && a.size() < max) a.add(meta(m, u));
                    }
                    o.addProperty("total", total);
                    o.addProperty("unopened", unopened);
                    o.addProperty("hasMore", a.size() >= max);
                    o.add("messages", a);
                    break;
                }
                case "getMessage": {
                    Store.Message m = find(u, num(d, "mid"));
                    if (m == null) return Http.failure(7, "no such message");
                    if (m.status.get(u.uid) != null && m.status.get(u.uid) < 1) {
                        m.status.put(u.uid, 1);   // fetched: received
                        notifySent.add(store.users.get(m.fromUid));
                    }
                    o.addProperty("mid", m.mid);
                    o.add("content", m.content);
                    break;
                }
                case "statusMessage":
                case "statusAllMessages": {
                    int status = num(d, "status");
                    if (r.equals("statusMessage")) o.addProperty("mid", num(d, "mid"));
                    for (Store.Message m : store.messages) {
                        if (r.equals("statusMessage") && m.mid != num(d, "mid") || !visible(m, u)) continue;
                        if (status == 2) m.deleted.add(u.uid);
                        else if (m.status.containsKey(u.uid)) m.status.put(u.uid, 2);
                        if (m.fromUid != u.uid) notifySent.add(store.users.get(m.fromUid));
                    }
                    break;
                }
                case "deleteMessages":
                    if (d.has("mids")) for (JsonElement e : d.getAsJsonArray("mids")) {
                        Store.Message m = find(u, e.getAsInt());
                        if (m != null) m.deleted.add(u.uid);
                    }
                    break;
                case "getStatusList": {
                    JsonArray a = new JsonArray();
                    for (Store.Message m : store.messages) {
                        if (m.fromUid != u.uid || m.deleted.contains(u.uid)) continue;
                        JsonObject s = new JsonObject();
                        s.addProperty("mid", m.mid);
                        s.addProperty("total", count(m, 0));
                        s.addProperty("received", count(m, 1));
                        s.addProperty("opened", count(m, 2));
                        a.add(s);
                    }
                    o.add("statuses", a);
                    break;
                }
                case "getMessageDeliveryStatus": {
                    Store.Message m = find(u, num(d, "mid"));
                    if (m == null) return Http.failure(7, "no such message");
                    o.addProperty("mid", m.mid);
                    JsonArray a = new JsonArray();
                    for (Map.Entry<Integer, Integer> e : m.status.entrySet()) {
                        JsonObject s = new JsonObject();
                        s.addProperty("uid", e.getKey());
                        s.addProperty("received", e.getValue() >= 1);
                        s.addProperty("opened", e.getValue() >= 2);
                        a.add(s);
                    }
                    o.add("receivers", a);
                    break;
                }
                default:
                    return Http.failure(3, "unknown request " + r);
            }
        }
        for (Store.User t : notify) server.signalling.messageNotify(t, unread(t));
        for (Store.User t : notifySent) if (t != null) server.signalling.sentStateNotify(t);
        return success(o);
    }

    private JsonObject meta(Store.Message m, Store.User u) {
        Store.User from = store.users.get(m.fromUid);
        Store.Group g = store.groups.get(m.toGid);
        JsonObject o = new JsonObject();
        o.addProperty("mid", m.mid);
        o.addProperty("timestamp", m.timestamp);
        o.addProperty("fromUid", m.fromUid);
        o.addProperty("from", from.name);
        o.addProperty("fromFirst", from.first);
        o.addProperty("fromLast", from.last);
        o.addProperty("fromCustomer", "Stand-in");
        o.addProperty("senderNotReceiver", m.fromUid == u.uid);
        o.addProperty("toGid", m.toGid);
        if (g != null) o.addProperty("toGroup", g.name);
        Integer st = m.status.get(u.uid);
        o.addProperty("status", st == null ? 1 : st >= 2 ? 1 : 0);
        o.addProperty("summary", m.text == null ? "" : m.text.substring(0, Math.min(40, m.text.length())));
        o.addProperty("total", count(m, 0));
        o.addProperty("received", count(m, 1));
        o.addProperty("opened", count(m, 2));
        JsonArray rc = new JsonArray(), content = new JsonArray();
        for (int id : m.status.keySet()) {
            Store.User t = store.users.get(id);
            JsonObject p = new JsonObject();
            p.addProperty("uid", id);
            p.addProperty("username", t.name);
            p.addProperty("first", t.first);
            p.addProperty("last", t.last);
            rc.add(p);
        }
        o.add("receivers", rc);
        JsonObject c = new JsonObject();
        c.addProperty("id", 0);
        c.addProperty("type", "text/plain");
        content.add(c);
        o.add("content", content);
        return o;
    }

    /** {total, unread} for u's announcement. */
    int[] unread(Store.User u) {
        int total = 0, unread = 0;
        synchronized (store) {
            for (Store.Message m : store.messages) {
                if (!visible(m, u)) continue;
                total++;
                Integer st = m.status.get(u.uid);
                if (st != null && st < 2) unread++;
            }
        }
        return new int[] {total, unread};
    }
}
