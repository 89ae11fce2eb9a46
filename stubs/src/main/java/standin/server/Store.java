/*
 * Stand-in PTT server: its store of users, activation codes, contacts, groups, members,
 * departments, places and messages, read from the plain data file (stubs/server/data.txt describes the
 * format). Keys, device tokens, OAuth grants and tokens and messages live in memory only.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Store {
    static final class User {
        int uid, department, contactVersion = 1, groupVersion = 1;
        String name, code, first, last, deviceToken;
        boolean oauth;                              // signs in through the OAuth stand-in
        boolean channels;                           // channel mode: several calls at once
        String grantCode, accessToken, oauthDevice; // pending grant, issued token, the device signed in
        List<Integer> contacts = new ArrayList<>();
        Set<Integer> blockedContacts = new HashSet<>(), blockedGroups = new HashSet<>();
        Set<Integer> favoriteContacts = new HashSet<>(), favoriteGroups = new HashSet<>();
        byte[] publicKey;
        volatile Signalling.Conn conn;
        volatile boolean dnd;
        int[] location;

        int userToken() {
            return uid & 0x7fff;
        }
    }

    static final class Group {
        int gid, department, version = 1, type, idle = 30;   // idle: seconds a call nobody talks in lasts
        int owner;   // the user who made it (createGroup); 0: administered, from the data file
        String name;
        List<Integer> members = new ArrayList<>();
    }

    static final class Place {
        String address;
        double lat, lng;
    }

    static final class Message {
        int mid, fromUid, toGid;
        long timestamp;
        String text;
        com.google.gson.JsonArray content;   // as sent: text and image parts
        Map<Integer, Integer> status = new LinkedHashMap<>(); // uid -> 0 new, 1 received, 2 opened
        Set<Integer> deleted = new HashSet<>();
    }

    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<Integer, Group> groups = new LinkedHashMap<>();
    final Map<Integer, String> departments = new LinkedHashMap<>();
    final List<Message> messages = new ArrayList<>();
    final List<Place> places = new ArrayList<>();
    String host = "127.0.0.1";
    int httpPort = 8880, sigPort = 8881, emergencyGroup;
    int locationSample = 30, locationReport = 1;   // the clients' location tracking: seconds, minutes
    static final int GLOBAL_TOKEN = 4321;

    Store(Path file) throws IOException {
        Pattern field = Pattern.compile("(\\w+)=(\"[^\"]*\"|\\S*)");
        for (String line : Files.readAllLines(file)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] head = line.split("\\s+", 3);
            Map<String, String> f = new HashMap<>();
            Matcher m = field.matcher(line);
            while (m.find()) f.put(m.group(1), m.group(2).replace("\"", ""));
            switch (head[0]) {
                case "server":
                    host = f.getOrDefault("host", host);
                    httpPort = Integer.parseInt(f.getOrDefault("http", "" + httpPort));
                    sigPort = Integer.parseInt(f.getOrDefault("signalling", "" + sigPort));
                    locationSample = Integer.parseInt(f.getOrDefault("locationSample", "" + locationSample));
                    locationReport = Integer.parseInt(f.getOrDefault("locationReport", "" + locationReport));
                    break;
                case "department":
                    departments.put(Integer.parseInt(head[1]), f.get("name"));
                    break;
                case "user":
                    User u = new User();
                    u.uid = Integer.parseInt(head[1]);
                    u.name = f.get("name");
                    u.code = f.get("code");
                    u.first = f.getOrDefault("first", u.name);
                    u.last = f.getOrDefault("last", "");
                    u.department = Integer.parseInt(f.getOrDefault("department", "0"));
                    u.contacts = ids(f.get("contacts"));
                    u.oauth = "yes".equals(f.get("oauth"));
                    u.channels = "yes".equals(f.get("channels"));
                    users.put(u.uid, u);
                    break;
                case "group":
                    Group g = new Group();
                    g.gid = Integer.parseInt(head[1]);
                    g.name = f.get("name");
                    g.department = Integer.parseInt(f.getOrDefault("department", "0"));
                    g.members = ids(f.get("members"));
                    g.idle = Integer.parseInt(f.getOrDefault("idle", "" + g.idle));
                    g.type = 2;   // administered (enterprise) group; personal groups are made by clients
                    if ("yes".equals(f.get("emergency"))) emergencyGroup = g.gid;
                    groups.put(g.gid, g);
                    break;
                case "place":
                    Place p = new Place();
                    p.address = f.get("address");
                    p.lat = Double.parseDouble(f.get("lat"));
                    p.lng = Double.parseDouble(f.get("lng"));
                    places.add(p);
                    break;
                default:
                    throw new IOException("unknown record: " + line);
            }
        }
    }

    private static List<Integer> ids(String s) {
        List<Integer> l = new ArrayList<>();
        if (s != null) for (String x : s.split(",")) if (!x.isBlank()) l.add(Integer.parseInt(x.trim()));
        return l;
    }

    synchronized User byCode(String code) {
        for (User u : users.values()) if (code != null && code.equalsIgnoreCase(u.code)) return u;
        return null;
    }

    synchronized User byToken(String token) {
        for (User u : users.values()) if (token != null && token.equals(u.deviceToken)) return u;
        return null;
    }

    synchronized List<Group> groupsOf(User u) {
        List<Group> l = new ArrayList<>();
        for (Group g : groups.values()) if (g.members.contains(u.uid)) l.add(g);
        return l;
    }

    private JsonObject list(int type, int version, String name) {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        o.addProperty("version", version);
        o.addProperty("name", name);
        return o;
    }

    private JsonObject person(User c) {
        JsonObject e = new JsonObject();
        e.addProperty("id", c.uid);
        e.addProperty("dId", c.department);
        e.addProperty("username", c.name);
        e.addProperty("firstName", c.first);
        e.addProperty("lastName", c.last);
        e.addProperty("customer", "Stand-in");
        return e;
    }

    private JsonArray departmentList() {
        JsonArray a = new JsonArray();
        for (Map.Entry<Integer, String> d : departments.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("dId", d.getKey());
            o.addProperty("name", d.getValue());
            a.add(o);
        }
        return a;
    }

    synchronized JsonObject contacts(User u) {
        JsonObject l = list(0, u.contactVersion, "Contacts");
        JsonArray a = new JsonArray();
        for (int id : u.contacts) {
            User c = users.get(id);
            if (c == null) continue;
            JsonObject e = person(c);
            e.addProperty("blocked", u.blockedContacts.contains(id));
            e.addProperty("favorite", u.favoriteContacts.contains(id));
            a.add(e);
        }
        l.add("entries", a);
        JsonObject d = new JsonObject();
        d.add("departments", departmentList());
        l.add("departmentList", d);
        return l;
    }

    synchronized JsonObject groupList(User u) {
        JsonObject l = list(1, u.groupVersion, "Groups");
        JsonArray a = new JsonArray();
        for (Group g : groupsOf(u)) {
            JsonObject e = new JsonObject();
            e.addProperty("id", g.gid);
            e.addProperty("dId", g.department);
            e.addProperty("name", g.name);
            e.addProperty("groupType", g.type);
            e.addProperty("version", g.version);
            e.addProperty("isReceiver", true);
            e.addProperty("canInitiate", true);
            e.addProperty("callIdleTimeout", g.idle);
            e.addProperty("blocked", u.blockedGroups.contains(g.gid));
            e.addProperty("favorite", u.favoriteGroups.contains(g.gid));
            a.add(e);
        }
        l.add("entries", a);
        JsonObject d = new JsonObject();
        d.add("departments", departmentList());
        l.add("departmentList", d);
        return l;
    }

    synchronized JsonObject members(Group g) {
        JsonObject l = list(3, g.version, g.name);
        l.addProperty("id", g.gid);
        JsonArray a = new JsonArray();
        for (int id : g.members) {
            User c = users.get(id);
            if (c == null) continue;
            JsonObject e = person(c);
            e.addProperty("userId", c.uid);
            a.add(e);
        }
        l.add("entries", a);
        return l;
    }

    /** Presence of u as the client codes it: 0 unavailable, 1 available, 2 in call, 3 do not disturb. */
    int presence(User u) {
        Signalling.Conn c = u == null ? null : u.conn;
        return c == null || !c.registered ? 0 : c.inCall > 0 ? 2 : u.dnd ? 3 : 1;
    }
}
