/*
 * Stand-in PTT server: the HTTP side (provisioning, config, lists, list management, messages,
 * locations, geocoding, debug upload, static files from stubs/www/), and a plain OAuth stand-in (no identity
 * provider: a sign-in page that grants a code, the token exchange). Web-service bodies are decrypted,
 * verified, answered, signed and encrypted with the session keys of the user's signalling session.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class Http {
    private final StandInServer server;
    private final Store store;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();

    Http(StandInServer server) throws IOException {
        this.server = server;
        this.store = server.store;
        http = HttpServer.create(new InetSocketAddress(store.host, store.httpPort), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    void close() {
        http.stop(0);
        pool.shutdownNow();
    }

    private String base() {
        return "http://" + store.host + ":" + store.httpPort;
    }

    private void handle(HttpExchange x) throws IOException {
        try {
            byte[] body = x.getRequestBody().readAllBytes();
            String path = x.getRequestURI().getPath();
            Map<String, String> form = form(x.getRequestURI().getRawQuery());
            StandInServer.log("HTTP " + x.getRequestMethod() + " " + x.getRequestURI());
            if (path.startsWith("/ws/")) {
                webService(x, path.substring(4), body);
                return;
            }
            if (path.endsWith("debugUpload.php")) {
                Path f = Files.createTempFile("standin-debug-upload-", ".zip");
                Files.write(f, body);
                StandInServer.log("debug upload stored in " + f);
                reply(x, 200, "application/json", "{\"success\":{}}".getBytes());
                return;
            }
            if (path.startsWith("/provision/")) {
                form.putAll(form(new String(body, StandardCharsets.ISO_8859_1)));
                reply(x, 200, "application/json", provision(path, form).toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.equals("/geocode/json")) {
                reply(x, 200, "application/json", geocode(form).toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.startsWith("/oauth/")) {
                form.putAll(form(new String(body, StandardCharsets.ISO_8859_1)));
                oauth(x, path, form);
                return;
            }
            Path f = server.www.resolve(path.substring(1)).normalize();
            if (f.startsWith(server.www) && Files.isRegularFile(f)) {
                String type = f.toString().endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream";
                reply(x, 200, type, Files.readAllBytes(f));
            } else {
                reply(x, 404, "text/plain", "not found".getBytes());
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(x, 500, "text/plain", String.valueOf(e).getBytes());
        }
    }

    private static void reply(HttpExchange x, int code, String type, byte[] b) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(b);
        }
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s != null && !s.isEmpty()) {
            for (String p : s.split("&")) {
                int i = p.indexOf('=');
                if (i > 0) m.put(URLDecoder.decode(p.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return m;
    }

    static JsonObject failure(int code, String details) {
        JsonObject f = new JsonObject(), o = new JsonObject();
        f.addProperty("code", code);
        f.addProperty("details", details);
        o.add("failure", f);
        return o;
    }

    /* ---- provisioning and configuration ---- */

    private JsonObject provision(String path, Map<String, String> form) {
        if ("configUpdateConsumer".equals(form.get("page"))) {
            Store.User u = store.byCode(form.get("ActivationCode"));
            if (u == null) return failure(1, "unknown activation code");
            synchronized (store) {
                u.deviceToken = "DT" + u.uid + "-" + Crypto.hex(Crypto.random(8));
            }
            JsonObject p = new JsonObject(), o = new JsonObject();
            p.addProperty("configUrl", base() + "/provision/device.php");
            p.addProperty("deviceToken", u.deviceToken);
            o.add("provisionInfo", p);
            return o;
        }
        Store.User u = store.byToken(form.get("DeviceToken"));
        if (u == null) return failure(2, "unknown device token");
        if ("VP".equals(form.get("AUTH")) && !formSigned(u, form)) return failure(4, "bad signature");
        if (form.get("PublicKey") != null) {
            byte[] k = Crypto.unhex(form.get("PublicKey"));
            synchronized (store) {
                u.publicKey = k.length == 97 ? k : null;
            }
        }
        if (u.oauth) {   // each session starts with a sign-in; the access token signs this device in
            String t = form.get("access_token");
            if (t != null && !t.equals(u.accessToken)) return failure(6, "bad access token");
            synchronized (store) {
                if (t != null) u.oauthDevice = u.deviceToken;
                else if (!"configUpdate".equals(form.get("page"))) u.oauthDevice = null;
            }
            return withOauth(u, u.deviceToken.equals(u.oauthDevice) ? config(u) : new JsonObject());
        }
        return config(u);
    }

    /** Adds the oauthConfig; alone (with the encoding) it asks the client to sign in. */
    private JsonObject withOauth(Store.User u, JsonObject o) {
        JsonObject a = new JsonObject();
        a.addProperty("oauthUrl", base() + "/oauth/authorize?user=" + URLEncoder.encode(u.name, StandardCharsets.UTF_8));
        a.addProperty("accessUrl", base() + "/oauth/token");
        a.addProperty("configUrl", base() + "/provision/device.php");
        o.addProperty("ENCODING", "utf8");
        o.add("oauthConfig", a);
        return o;
    }

    /* ---- OAuth stand-in: the sign-in page grants its user a one-time code; the token exchange ---- */

    private void oauth(HttpExchange x, String path, Map<String, String> form) throws IOException {
        Store.User u = null;
        String code = null;
        synchronized (store) {
            for (Store.User c : store.users.values()) {
                if (path.equals("/oauth/authorize") && c.oauth && c.name.equals(form.get("user"))) {
                    u = c;
                    code = u.grantCode = "GC" + Crypto.hex(Crypto.random(8));
                } else if (path.equals("/oauth/token") && "authorization_code".equals(form.get("grant_type"))
                        && c.grantCode != null && c.grantCode.equals(form.get("code"))) {
                    u = c;
                    u.grantCode = null;
                    u.accessToken = "AT" + Crypto.hex(Crypto.random(16));
                }
            }
        }
        if (u == null && path.equals("/oauth/token")) {
            reply(x, 400, "application/json", "{\"error\":\"invalid_grant\"}".getBytes());
        } else if (u == null) {
            reply(x, 404, "text/plain", "no such OAuth user".getBytes());
        } else if (code != null) {
            x.getResponseHeaders().set("Location", form.getOrDefault("redirect_uri", "https://localhost") + "?code=" + code);
            reply(x, 302, "text/plain", ("signed in as " + u.name + ", code=" + code).getBytes());
        } else {
            reply(x, 200, "application/json", ("{\"access_token\":\"" + u.accessToken + "\",\"token_type\":\"Bearer\"}").getBytes());
        }
    }

    /** The AUTH=VP fields: HMAC(web, nonce || name=value pairs in posted order). */
    private boolean formSigned(Store.User u, Map<String, String> form) {
        Signalling.Conn c = u.conn;
        if (c == null || c.keys == null) return false;
        StringBuilder s = new StringBuilder();
        for (Map.Entry<String, String> e : form.entrySet()) {
            if (!Arrays.asList("AUTH", "Nonce", "HMAC", "DeviceToken", "page").contains(e.getKey()))
                s.append(e.getKey()).append('=').append(e.getValue());
        }
        byte[] mac = Crypto.hmac(c.keys.web, Crypto.unhex(form.get("Nonce")), s.toString().getBytes(StandardCharsets.ISO_8859_1));
        return Arrays.equals(mac, Crypto.unhex(form.get("HMAC")));
    }

    private JsonObject config(Store.User u) {
        JsonObject ci = new JsonObject(), vp = new JsonObject(), fk = new JsonObject(), o = new JsonObject();
        ci.addProperty("USERNAME", u.name);
        ci.addProperty("USERID", u.uid);
        ci.addProperty("FIRSTNAME", u.first);
        ci.addProperty("LASTNAME", u.last);
        ci.addProperty("DEPARTMENTID", u.department);
        ci.addProperty("DEPARTMENT", store.departments.get(u.department));
        ci.addProperty("CUSTOMER", "Stand-in");
        ci.addProperty("USERTOKEN", "" + u.userToken());
        ci.addProperty("GLOBALTOKEN", "" + Store.GLOBAL_TOKEN);
        ci.addProperty("SERVERNAME", store.host);
        ci.addProperty("SERVERPORT", "" + store.sigPort);
        ci.addProperty("URL", base() + "/provision/handset.php");
        ci.addProperty("LISTURL", base() + "/ws/list.php");
        ci.addProperty("CONFIGURL", base() + "/provision/device.php");
        ci.addProperty("MAPVIEWURL", base() + "/map.html");
        vp.addProperty("CERTIFICATE", server.crypto.certificate);
        vp.addProperty("CERTBUNDLE", server.crypto.certBundle);
        for (String k : new String[] {"FK_REPORT_LOCATION", "FK_SHOW_MAP", "FK_ALLOW_USER_DEACTIVATE", "FK_ALLOW_LM_CONTACTS",
                "FK_ALLOW_LM_GROUPS", "FK_MESSAGING", "FK_SHOW_CONTACTS", "FK_SHOW_GROUPS", "FK_SHOW_RECENT",
                "FK_SHOW_SETTINGS", "FK_ALLOW_REFRESH", "FK_ALLOW_DND", "FK_ALLOW_CALL_BLOCK", "FK_SEND_DEBUG_LOG",
                "FK_REPORT_LOCATION_CALL", "FK_REPORT_LOCATION_IDLE_PERIODIC"})
            fk.addProperty(k, true);
        fk.addProperty("FK_SHOW_CHANNELS", u.channels);
        fk.addProperty("FK_CLIENT_SIDE_RECORDING", 24);
        fk.addProperty("FK_LOC_TRACKING_ENABLED", store.locationSample > 0);   // periodic location reports: sample (s), upload (min)
        fk.addProperty("FK_LOC_TRACKING_SAMPLE_PERIOD", store.locationSample);
        fk.addProperty("FK_LOC_TRACKING_REPORT_PERIOD", store.locationReport);
        o.addProperty("ENCODING", "utf8");
        o.addProperty("PROTOCOL_VERSION", Signalling.PROTOCOL_VERSION);
        o.add("clientInfo", ci);
        o.add("vpInfo", vp);
        o.add("featureKeys", fk);
        o.add("settingsInfo", JsonParser.parseString("{\"emergencyCall\":{"
                + "\"groupId\":{\"version\":2,\"show\":false,\"use\":" + store.emergencyGroup + "},"
                + "\"holdTimeStart\":{\"version\":1,\"show\":false,\"use\":3},"
                + "\"holdTimeCancel\":{\"version\":1,\"show\":false,\"use\":3},"
                + "\"initiateCall\":{\"version\":1,\"show\":false,\"use\":true}},"
                + "\"defaultSoundProfile\":{},\"headsetSoundProfile\":{}}"));
        return o;
    }

    /* ---- web services: COUNT header, then HMAC=..\r\n<json> padded and encrypted ---- */

    private void webService(HttpExchange x, String page, byte[] body) throws IOException {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Map<String, String> head = new LinkedHashMap<>();
        int pos = 0;
        for (int n = -1; n < 0 || head.size() <= n; ) {
            int e = text.indexOf("\r\n", pos);
            if (e < 0) break;
            String line = text.substring(pos, e);
            pos = e + 2;
            int i = line.indexOf('=');
            if (i > 0) head.put(line.substring(0, i), line.substring(i + 1));
            if (n < 0) n = Integer.parseInt(head.getOrDefault("COUNT", "0"));
        }
        Store.User u = store.byToken(head.get("DEVICETOKEN"));
        Signalling.Conn c = u == null ? null : u.conn;
        Crypto.Session k = c == null ? null : c.keys;
        if (k == null) {
            reply(x, 403, "text/plain", "no session".getBytes());
            return;
        }
        String sq = head.getOrDefault("SEQUENCE", "0");
        int seq = Integer.parseUnsignedInt(sq.startsWith("0x") ? sq.substring(2) : sq, 16);
        synchronized (k) {
            if (seq <= k.webRx) {
                reply(x, 403, "text/plain", "replayed sequence".getBytes());
                return;
            }
            k.webRx = seq;
        }
        byte[] data = Arrays.copyOfRange(body, pos, body.length);
        k.fromClient(data, 0, data.length, seq);
        String plain = new String(data, StandardCharsets.UTF_8);
        int cr = plain.indexOf("\r\n"), end = plain.lastIndexOf('}');
        JsonObject answer;
        if (!plain.startsWith("HMAC=") || cr < 0 || end < cr) {
            answer = failure(4, "bad envelope");
        } else {
            String json = plain.substring(cr + 2, end + 1);
            if (!Arrays.equals(Crypto.unhex(plain.substring(5, cr)), k.webMac(json.getBytes(StandardCharsets.UTF_8)))) {
                answer = failure(4, "bad signature");
            } else {
                StandInServer.log("WS " + page + " " + u.name + ": " + json);
                JsonObject req = JsonParser.parseString(json).getAsJsonObject();
                answer = serve(page, u, req.getAsJsonObject("data"));
                if (req.has("auth")) answer.add("auth", req.get("auth"));
            }
        }
        String json = answer.toString();
        StringBuilder out = new StringBuilder("HMAC=0x").append(Crypto.hex(k.webMac(json.getBytes(StandardCharsets.UTF_8))))
                .append("\r\n").append(json);
        byte[] enc = out.toString().getBytes(StandardCharsets.UTF_8);
        int n = enc.length;
        enc = Arrays.copyOf(enc, (n + 15) / 16 * 16);
        Arrays.fill(enc, n, enc.length, (byte) '0');
        k.toClient(enc, 0, enc.length, seq);
        reply(x, 200, x.getRequestHeaders().getFirst("Content-Type"), enc);
    }

    private static JsonObject success(JsonElement e) {
        JsonObject o = new JsonObject();
        o.add("success", e);
        return o;
    }

    private static int[] ints(JsonObject d, String name) {
        JsonArray a = d.has(name) && d.get(name).isJsonArray() ? d.getAsJsonArray(name) : new JsonArray();
        int[] r = new int[a.size()];
        for (int i = 0; i < r.length; i++) r[i] = a.get(i).getAsInt();
        return r;
    }

    private static int num(JsonObject d, String name) {
        return d.has(name) && !d.get(name).isJsonNull() ? d.get(name).getAsInt() : 0;
    }

    private JsonObject serve(String page, Store.User u, JsonObject d) {
        if (d == null) return failure(3, "no data");
        switch (page) {
            case "list.php": {
                String type = d.has("type") ? d.get("type").getAsString() : "";
                if (type.equals("contacts")) return success(store.contacts(u));
                if (type.equals("groups")) return success(store.groupList(u));
                Store.Group g = store.groups.get(num(d, "id"));
                if (type.equals("members") && g != null && g.members.contains(u.uid)) return success(store.members(g));
                return failure(5, "no such list");
            }
            case "listmanager.php":
                return listManager(u, d);
            case "locmanager.php":
                return locations(u, d);
            case "msgmanager.php":
                return server.messages.serve(u, d);
            default:
                return failure(3, "unknown service " + page);
        }
    }

    private static JsonObject userEntry(Store.User c) {
        JsonObject e = new JsonObject();
        e.addProperty("id", c.uid);
        e.addProperty("name", c.name);
        e.addProperty("first", c.first);
        e.addProperty("last", c.last);
        return e;
    }

    private JsonObject listManager(Store.User u, JsonObject d) {
        String r = d.has("request") ? d.get("request").getAsString() : "";
        JsonObject ok = new JsonObject();
        synchronized (store) {
            switch (r) {
                case "blockContacts":
                case "unblockContacts":
                    for (int id : ints(d, "uids")) {
                        if (r.startsWith("block")) u.blockedContacts.add(id); else u.blockedContacts.remove(id);
                    }
                    u.contactVersion++;
                    break;
                case "addContacts":
                case "deleteContacts":
                    for (int id : ints(d, "uids")) {
                        if (r.startsWith("add") && !u.contacts.contains(id) && store.users.containsKey(id)) u.contacts.add(id);
                        else if (r.startsWith("delete")) u.contacts.remove((Integer) id);
                    }
                    u.contactVersion++;
                    break;
                case "search": {
                    JsonArray res = new JsonArray();
                    String v = d.has("value") ? d.get("value").getAsString().toLowerCase() : "";
                    if (num(d, "type") == 0) {
                        for (Store.User c : store.users.values()) if (c.name.toLowerCase().contains(v) || (c.first + " " + c.last).toLowerCase().contains(v)) {
                            res.add(userEntry(c));
                        }
                    } else {
                        for (Store.Group g : store.groups.values()) if (g.name.toLowerCase().contains(v)) {
                            JsonObject e = new JsonObject();
                            e.addProperty("id", g.gid);
                            e.addProperty("name", g.name);
                            res.add(e);
                        }
                    }
                    ok.addProperty("totalResults", res.size());
                    ok.addProperty("pageNumber", 1);
                    ok.add("results", res);
                    return success(ok);
                }
                case "getContactInfo": {   // a caller outside the callee's contacts
                    JsonArray res = new JsonArray();
                    for (int id : ints(d, "uids")) if (store.users.containsKey(id)) res.add(userEntry(store.users.get(id)));
                    ok.add("results", res);
                    return success(ok);
                }
                case "blockGroups":
                case "unblockGroups":
                    for (int id : ints(d, "gids")) {
                        if (r.startsWith("block")) u.blockedGroups.add(id); else u.blockedGroups.remove(id);
                    }
                    u.groupVersion++;
                    break;
                case "blockDepartment":
                case "unblockDepartment": {
                    int dep = num(d, "departmentId");
                    boolean block = r.startsWith("block");
                    if (num(d, "type") == 0) {
                        for (int id : u.contacts) {
                            Store.User c = store.users.get(id);
                            if (c != null && c.department == dep) { if (block) u.blockedContacts.add(id); else u.blockedContacts.remove(id); }
                        }
                        u.contactVersion++;
                    } else {
                        for (Store.Group g : store.groupsOf(u)) {
                            if (g.department == dep) { if (block) u.blockedGroups.add(g.gid); else u.blockedGroups.remove(g.gid); }
                        }
                        u.groupVersion++;
                    }
                    break;
                }
                case "createGroup": {
                    Store.Group g = new Store.Group();
                    g.gid = store.groups.keySet().stream().max(Integer::compare).orElse(2000) + 1;
                    g.name = d.has("name") ? d.get("name").getAsString() : "Group " + g.gid;
                    g.type = num(d, "type");
                    g.department = u.department;
                    g.owner = u.uid;
                    g.members.add(u.uid);
                    for (int id : ints(d, "members")) if (!g.members.contains(id) && store.users.containsKey(id)) g.members.add(id);
                    store.groups.put(g.gid, g);
                    for (int id : g.members) store.users.get(id).groupVersion++;
                    ok.addProperty("gid", g.gid);
                    break;
                }
                case "addMembersToGroup":
                case "deleteMembersFromGroup": {
                    Store.Group g = store.groups.get(num(d, "gid"));
                    if (g == null || !g.members.contains(u.uid)) return failure(5, "no such group");
                    for (int id : ints(d, "members")) {
                        if (r.startsWith("add") && !g.members.contains(id) && store.users.containsKey(id)) g.members.add(id);
                        else if (r.startsWith("delete")) g.members.remove((Integer) id);
                        Store.User m = store.users.get(id);
                        if (m != null) m.groupVersion++;
                    }
                    g.version++;
                    u.groupVersion++;
                    break;
                }
                case "setFavorite": {   // group 0: the contact uid=id, 1: the group gid=id; state 1 marks a favourite
                    Set<Integer> favorites = num(d, "group") == 0 ? u.favoriteContacts : u.favoriteGroups;
                    if (num(d, "state") == 1) favorites.add(num(d, "id")); else favorites.remove(num(d, "id"));
                    if (num(d, "group") == 0) u.contactVersion++; else u.groupVersion++;
                    break;
                }
                case "addGroup":        // an existing group (as found by search) onto my list: I join it
                case "removeGroup": {   // a group off my list: I leave it
                    Store.Group g = store.groups.get(num(d, "gid"));
                    if (g == null) return failure(5, "no such group");
                    if (r.startsWith("add") && !g.members.contains(u.uid)) g.members.add(u.uid);
                    else if (r.startsWith("remove")) g.members.remove((Integer) u.uid);
                    g.version++;
                    u.groupVersion++;
                    break;
                }
                case "deleteGroup": {   // a group I made, gone for all its members
                    Store.Group g = store.groups.get(num(d, "gid"));
                    if (g == null || g.owner != u.uid) return failure(2, "not a group of this user's");
                    store.groups.remove(g.gid);
                    for (int id : g.members) store.users.get(id).groupVersion++;
                    break;
                }
                default:
                    return failure(3, "unknown request " + r);
            }
        }
        server.signalling.listsChanged();
        return success(ok);
    }

    private JsonObject locations(Store.User u, JsonObject d) {
        JsonArray results = new JsonArray();
        if (d.has("locations")) {   // bulkLocationUpload: keep the newest sample
            JsonArray a = d.getAsJsonArray("locations");
            if (a.size() > 0) {
                JsonObject s = a.get(a.size() - 1).getAsJsonObject();
                String[] k = {"valid", "latitude", "longitude", "altitude", "heading", "speed", "accuracy", "timestamp"};
                int[] l = new int[8];
                for (int i = 0; i < 8; i++) l[i] = num(s, k[i]);
                u.location = Signalling.validated(l);
            }
            return success(new JsonObject());
        }
        // getLocation: the users named (uids), the members of one group (gid) or of several (gids), else the user's contacts
        List<Integer> ids = new ArrayList<>();
        for (int gid : d.has("gid") ? new int[] {num(d, "gid")} : ints(d, "gids")) {
            Store.Group g = store.groups.get(gid);
            if (g != null) for (int id : g.members) if (!ids.contains(id)) ids.add(id);
        }
        if (d.has("uids")) for (int id : ints(d, "uids")) ids.add(id);
        else if (!d.has("gid") && !d.has("gids")) ids.addAll(u.contacts);
        for (int id : ids) {
            Store.User c = store.users.get(id);
            int[] l = c == null ? null : c.location;
            if (l == null) continue;
            JsonObject o = new JsonObject();
            o.addProperty("userId", id);
            o.addProperty("username", c.name);
            o.addProperty("latitude", l[1]);
            o.addProperty("longitude", l[2]);
            o.addProperty("altitude", l[3]);
            o.addProperty("heading", l[4]);
            o.addProperty("speed", l[5]);
            o.addProperty("accuracy", l[6]);
            o.addProperty("timestamp", l[7]);
            results.add(o);
        }
        JsonObject r = new JsonObject();
        r.addProperty("version", 2);
        r.add("results", results);
        return success(r);
    }

    /** /geocode/json as the desktop's GeoCoder asks it: address=<text> (places whose address holds every word) or latlng=<lat>,<lng> (the nearest place). */
    private JsonObject geocode(Map<String, String> q) {
        List<Store.Place> found = new ArrayList<>();
        if (q.containsKey("latlng")) {
            String[] ll = q.get("latlng").split(",");
            double lat = Double.parseDouble(ll[0]), lng = Double.parseDouble(ll[1]);
            store.places.stream().min(Comparator.comparingDouble(p -> Math.hypot(p.lat - lat, p.lng - lng))).ifPresent(found::add);
        } else {
            String address = q.getOrDefault("address", "").toLowerCase().trim();
            for (Store.Place p : store.places) {
                if (!address.isEmpty() && Arrays.stream(address.split("[\\s,]+")).allMatch(w -> p.address.toLowerCase().contains(w))) found.add(p);
            }
        }
        JsonArray results = new JsonArray();
        for (Store.Place p : found) {
            JsonObject r = new JsonObject(), geometry = new JsonObject(), location = new JsonObject();
            location.addProperty("lat", p.lat);
            location.addProperty("lng", p.lng);
            geometry.add("location", location);
            r.addProperty("formatted_address", p.address);
            r.add("geometry", geometry);
            results.add(r);
        }
        JsonObject o = new JsonObject();
        o.addProperty("status", results.isEmpty() ? "ZERO_RESULTS" : "OK");
        o.add("results", results);
        return o;
    }
}
