// Stand-in for every HTTP service WowChat talks to, in one small HTTPS server (JDK only), run as
//   java stubs/server/StubServer.java <keystore.jks> <seed.json>
// It listens on 127.0.0.1:443 (or $STUB_IP:443) (keystore password "changeit") and routes by the Host header:
//   api.example                    the app's own REST server (Config.base_url + "chat/..."): users,
//                                  groups, call history, push notifications queued per receiver;
//                                  plus GET /stub/pushes/<userId or deviceToken> for tests, which
//                                  returns and clears that receiver's queued pushes
//   newsapi.org                    /v2/top-headlines (news by country and category)
//   api.discountapi.com            /v2/deals, /v2/deals/<id>/image
//   maps.googleapis.com            /maps/api/place/nearbysearch/json, /maps/api/staticmap
//   api.giphy.com                  /v1/{gifs,stickers}/{trending,search} in the Giphy JSON format
//   media.giphy.com, i.giphy.com   a small generated GIF per known media id
//   www.countryflags.io            /<cc>/<style>/<size>.png flag placeholders
//   firebasestorage.googleapis.com PUT/GET /<path>: uploaded files kept in memory
//   web.example                    images and article/deal pages named in the seed data
// Everything is kept in memory, seeded from the seed file. Images are generated solid-colour
// placeholders. Hosts reach it through -Djdk.net.hosts.file and the keystore made by
// build/stub-setup.sh.
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    static final Object LOCK = new Object();
    static final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
    static final Map<String, Map<String, Object>> groups = new LinkedHashMap<>();
    static final List<Map<String, Object>> calls = new ArrayList<>();
    static final Map<String, List<Object>> pushes = new HashMap<>();
    static final Map<String, byte[]> files = new HashMap<>();
    static final Map<String, String> fileTypes = new HashMap<>();
    static final Set<String> seedImages = new TreeSet<>();
    static List<Object> news = new ArrayList<>(), deals = new ArrayList<>(), places = new ArrayList<>(), gifs = new ArrayList<>();
    static long idCounter = 1;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        if (args.length < 2) {
            System.err.println("usage: java StubServer.java <keystore.jks> <seed.json>");
            System.exit(2);
        }
        seed(obj(Json.parse(Files.readString(Path.of(args[1])))));
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance(new File(args[0]), pass);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(System.getenv().getOrDefault("STUB_IP", "127.0.0.1")), 443), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StubServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("stub server ready");
    }

    // ---------------------------------------------------------------- seed

    static void seed(Map<String, Object> s) {
        for (Object o : list(s.get("users"))) {
            Map<String, Object> u = obj(o);
            Map<String, Object> user = newUser(str(u, "_id"));
            for (String k : new String[]{"name", "about", "countryCode", "phoneNumber", "deviceToken", "image"})
                if (str(u, k) != null) user.put(k, str(u, k));
            users.put(str(user, "_id"), user);
        }
        for (Object o : list(s.get("groups"))) {
            Map<String, Object> g = obj(o);
            Map<String, Object> group = newGroup(str(g, "_id"), str(g, "name"), str(g, "image"), str(g, "admin"));
            for (Object m : list(g.get("members"))) addMember(group, String.valueOf(m));
            groups.put(str(group, "_id"), group);
        }
        for (Object o : list(s.get("callHistory"))) {
            Map<String, Object> c = obj(o);
            addCall(str(c, "senderId"), str(c, "receiverId"), str(c, "callType"), str(c, "callDuration"),
                    str(c, "callTime"), Boolean.TRUE.equals(c.get("missed")));
        }
        news = list(s.get("news")); deals = list(s.get("deals")); places = list(s.get("places")); gifs = list(s.get("gifs"));
        collectImages(s);
    }

    // Every https://web.example/images/... string anywhere in the seed is an image this server makes.
    static void collectImages(Object v) {
        if (v instanceof Map) for (Object o : ((Map<?, ?>) v).values()) collectImages(o);
        else if (v instanceof List) for (Object o : (List<?>) v) collectImages(o);
        else if (v instanceof String && ((String) v).startsWith("https://web.example/images/"))
            seedImages.add(URI.create((String) v).getPath());
    }

    // ---------------------------------------------------------------- HTTP plumbing

    static final class Resp {
        final int status;
        final String type;
        final byte[] body;
        Resp(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    }

    static final class HttpError extends RuntimeException {
        final Resp resp;
        HttpError(Resp resp) { super("HTTP " + resp.status); this.resp = resp; }
    }

    static Resp json(int status, Object body) {
        return new Resp(status, "application/json; charset=utf-8", Json.write(body).getBytes(StandardCharsets.UTF_8));
    }

    /** Error in the app server's style: {"code":"404","message":...} with that HTTP status. */
    static HttpError fail(int status, String message) {
        return new HttpError(json(status, map("code", "" + status, "message", message)));
    }

    static void handle(HttpExchange ex) {
        String method = ex.getRequestMethod();
        String host = "";
        Resp r;
        try {
            String h = ex.getRequestHeaders().getFirst("Host");
            host = h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            URI uri = ex.getRequestURI();
            String path = uri.getPath() == null ? "/" : uri.getPath();
            Map<String, String> q = query(uri.getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (LOCK) {
                try {
                    r = route(host, method, path, q, body, ex.getRequestHeaders());
                } catch (HttpError e) {
                    r = e.resp;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            r = json(500, map("code", "500", "message", String.valueOf(e)));
        }
        System.out.println(method + " " + host + ex.getRequestURI() + " -> " + r.status);
        try {
            ex.getResponseHeaders().set("Content-Type", r.type);
            boolean none = method.equals("HEAD") || r.body.length == 0 || r.status == 204;
            ex.sendResponseHeaders(r.status, none ? -1 : r.body.length);
            if (!none) ex.getResponseBody().write(r.body);
        } catch (Exception e) {
            System.out.println("write failed: " + e);
        } finally {
            ex.close();
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String p : raw.split("&")) {
            if (p.isEmpty()) continue;
            int e = p.indexOf('=');
            String k = URLDecoder.decode(e < 0 ? p : p.substring(0, e), StandardCharsets.UTF_8);
            q.putIfAbsent(k, e < 0 ? "" : URLDecoder.decode(p.substring(e + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static Resp route(String host, String method, String path, Map<String, String> q, byte[] body, Headers headers) {
        if (method.equals("HEAD")) method = "GET";
        switch (host) {
            case "api.example": return api(method, path, body, headers);
            case "newsapi.org": return newsApi(path, q);
            case "api.discountapi.com": return discountApi(path, q);
            case "maps.googleapis.com": return mapsApi(path, q);
            case "api.giphy.com": return giphyApi(path, q);
            case "media.giphy.com": case "i.giphy.com": return gifMedia(path);
            case "www.countryflags.io": case "countryflags.io": return flag(path);
            case "firebasestorage.googleapis.com": return storage(method, path, body, headers);
            case "web.example": return web(path);
            default: throw fail(404, "unknown host " + host);
        }
    }

    // ---------------------------------------------------------------- api.example (app server)

    static Resp api(String method, String path, byte[] raw, Headers headers) {
        if (path.startsWith("/stub/pushes/")) return takePushes(path.substring("/stub/pushes/".length()));
        if (!path.startsWith("/chat/")) throw fail(404, "no such endpoint");
        String ep = path.substring("/chat/".length());
        if (ep.startsWith("getUser/")) {
            need(method, "GET");
            return getUser(ep.substring("getUser/".length()));
        }
        if (ep.startsWith("getCallHistoryofSender/")) {
            need(method, "GET");
            return callHistory(ep.substring("getCallHistoryofSender/".length()));
        }
        need(method, "POST");
        Map<String, Object> b;
        try {
            b = obj(Json.parse(new String(raw, StandardCharsets.UTF_8)));
        } catch (RuntimeException e) {
            throw fail(400, "body must be a JSON object");
        }
        switch (ep) {
            case "saveUserToken": return saveUser(b);
            case "findAppUsers": return findAppUsers(b);
            case "deleteUser": return deleteUser(b);
            case "numberChange": return numberChange(b, headers.getFirst("Authorization"));
            case "listUserGroups": return listUserGroups(b);
            case "createGroup": return createGroup(b);
            case "editGroup": return editGroup(b);
            case "listMembersOfGroup": return listMembers(b);
            case "addGroupMembers": return addGroupMembers(b);
            case "leaveGroup": return leaveGroup(b);
            case "deleteGroup": return deleteGroup(b);
            case "sendNotification": return sendNotification(b);
            case "sendGroupNotifications": return sendGroupNotifications(b);
            case "sendCallNotification": return sendCallNotification(b);
            case "createCallHistory": return createCallHistory(b);
            default: throw fail(404, "no such endpoint");
        }
    }

    static void need(String method, String wanted) { if (!method.equals(wanted)) throw fail(405, method + " not allowed"); }

    static String required(Map<String, Object> b, String key) {
        String v = str(b, key);
        if (v == null || v.isEmpty()) throw fail(400, key + " is required");
        return v;
    }

    static String now() { return Instant.now().truncatedTo(ChronoUnit.MILLIS).toString(); }

    static String newId() {
        String id;
        do id = String.format("%08x%016x", System.currentTimeMillis() / 1000, idCounter++); while (users.containsKey(id) || groups.containsKey(id));
        return id;
    }

    static String digits(String s) { return s == null ? "" : s.replaceAll("\\D", ""); }

    static Map<String, Object> newUser(String id) {
        String t = now();
        return map("_id", id == null ? newId() : id, "name", "", "about", "available", "countryCode", "", "phoneNumber", "",
                "deviceToken", "", "image", "", "createdAt", t, "updatedAt", t, "__v", 0);
    }

    static Map<String, Object> user(String id) {
        Map<String, Object> u = id == null ? null : users.get(id);
        if (u == null) throw fail(404, "user not found");
        return u;
    }

    static Map<String, Object> userByPhone(String phone) {
        String d = digits(phone);
        if (d.isEmpty()) return null;
        for (Map<String, Object> u : users.values()) if (digits(str(u, "phoneNumber")).equals(d)) return u;
        return null;
    }

    static Map<String, Object> userJson(Map<String, Object> u) { return new LinkedHashMap<>(u); }

    static Resp getUser(String number) {
        Map<String, Object> u = userByPhone(number);
        if (u == null) return json(200, map("response", map("message", "user not found")));
        return json(200, map("response", map("message", "user exist", "user", userJson(u))));
    }

    /** With _id: updates that user. Without: signs up, reusing the user that already has the number. */
    static Resp saveUser(Map<String, Object> b) {
        String id = str(b, "_id");
        Map<String, Object> u;
        boolean created = false;
        if (id != null && !id.isEmpty() && !id.equals("null")) {
            u = user(id);
        } else {
            if (digits(str(b, "phoneNumber")).isEmpty()) throw fail(400, "phoneNumber is required");
            u = userByPhone(str(b, "phoneNumber"));
            if (u == null) {
                u = newUser(null);
                created = true;
            }
        }
        String phone = str(b, "phoneNumber");
        if (phone != null && !phone.isEmpty() && !phone.equals("null")) {
            Map<String, Object> other = userByPhone(phone);
            if (other != null && other != u) throw fail(403, "phone number belongs to another user");
            u.put("phoneNumber", phone);
        }
        // A sign-up keeps what it sends (the app's "null" = no photo, as it keeps it itself); an
        // update leaves a field alone when the app sends its prefs' "null" default.
        for (String k : new String[]{"name", "about", "countryCode", "deviceToken", "image"}) {
            String v = str(b, k);
            if (v != null && (created || !v.equals("null"))) u.put(k, v);
        }
        u.put("updatedAt", now());
        users.put(str(u, "_id"), u);
        return json(200, map("code", "200", "message", created ? "user created" : "user updated", "response", userJson(u)));
    }

    static boolean contactMatches(String contact, String phone) {
        String c = contact.trim(), du = digits(phone), dc = digits(c);
        if (du.isEmpty() || dc.isEmpty()) return false;
        if (c.startsWith("+")) return dc.equals(du);
        if (c.startsWith("00")) return dc.substring(2).equals(du);
        dc = dc.replaceFirst("^0+", "");
        return dc.length() >= 7 && du.endsWith(dc);
    }

    static Resp findAppUsers(Map<String, Object> b) {
        if (!(b.get("contactsList") instanceof List)) throw fail(400, "contactsList is required");
        List<Object> found = new ArrayList<>();
        for (Map<String, Object> u : users.values()) {
            for (Object c : list(b.get("contactsList"))) {
                if (c != null && contactMatches(c.toString(), str(u, "phoneNumber"))) {
                    found.add(userJson(u));
                    break;
                }
            }
        }
        return json(200, map("code", "200", "message", found.size() + " users found", "response", found));
    }

    static Resp deleteUser(Map<String, Object> b) {
        Map<String, Object> u = user(required(b, "_id"));
        if (!digits(str(u, "phoneNumber")).equals(digits(str(b, "phoneNumber")))) throw fail(404, "no user with this id and number");
        String id = str(u, "_id");
        users.remove(id);
        pushes.remove(id);
        for (Map<String, Object> g : new ArrayList<>(groups.values())) removeMember(g, id);
        return json(200, map("code", "200", "message", "user deleted"));
    }

    static Resp numberChange(Map<String, Object> b, String auth) {
        String token = auth == null ? "" : auth.replaceFirst("(?i)^bearer\\s*", "").trim();
        if (token.isEmpty()) throw fail(401, "missing bearer token");
        Map<String, Object> u = user(required(b, "_id"));
        if (!token.equals(str(u, "deviceToken"))) throw fail(401, "token does not belong to this user");
        if (!digits(str(u, "phoneNumber")).equals(digits(required(b, "oldNumber")))) throw fail(403, "old number does not match");
        String newNumber = required(b, "newNumber");
        Map<String, Object> other = userByPhone(newNumber);
        if (other != null && other != u) throw fail(403, "new number belongs to another user");
        u.put("phoneNumber", newNumber);
        u.put("updatedAt", now());
        return json(200, map("code", "200", "message", "number changed", "response", userJson(u)));
    }

    // ---- groups

    static Map<String, Object> newGroup(String id, String name, String image, String admin) {
        String t = now();
        return map("_id", id == null ? newId() : id, "name", name == null ? "" : name, "image", image == null ? "" : image,
                "admin", admin, "members", new ArrayList<Object>(), "createdAt", t, "updatedAt", t);
    }

    static Map<String, Object> group(String id) {
        Map<String, Object> g = id == null ? null : groups.get(id);
        if (g == null) throw fail(404, "group not found");
        return g;
    }

    static List<Object> members(Map<String, Object> g) { return list(g.get("members")); }

    static void addMember(Map<String, Object> g, String id) {
        if (users.containsKey(id) && !members(g).contains(id)) members(g).add(id);
    }

    /** Drops a member; an admin who goes hands the group to the next member, and an empty group is deleted. */
    static void removeMember(Map<String, Object> g, String id) {
        if (!members(g).remove(id)) return;
        if (members(g).isEmpty()) groups.remove(str(g, "_id"));
        else if (id.equals(str(g, "admin"))) g.put("admin", String.valueOf(members(g).get(0)));
        g.put("updatedAt", now());
    }

    static Map<String, Object> groupJson(Map<String, Object> g) {
        List<Object> ms = new ArrayList<>();
        for (Object m : members(g)) if (users.containsKey(m)) ms.add(userJson(users.get(m)));
        String admin = str(g, "admin");
        Object adminJson = users.containsKey(admin) ? userJson(users.get(admin)) : map("_id", admin);
        return map("_id", g.get("_id"), "name", g.get("name"), "image", g.get("image"), "admin", adminJson,
                "members", ms, "createdAt", g.get("createdAt"), "updatedAt", g.get("updatedAt"));
    }

    static Resp listUserGroups(Map<String, Object> b) {
        String uid = required(b, "userId");
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> g : groups.values()) if (members(g).contains(uid)) out.add(groupJson(g));
        return json(200, map("code", "200", "response", out));
    }

    static Resp createGroup(Map<String, Object> b) {
        String admin = required(b, "admin");
        user(admin);
        Map<String, Object> g = newGroup(null, required(b, "name"), str(b, "image"), admin);
        addMember(g, admin);
        for (Object m : list(b.get("members"))) addMember(g, String.valueOf(m));
        groups.put(str(g, "_id"), g);
        return json(200, map("code", "200", "message", "group created", "response", groupJson(g)));
    }

    static Resp editGroup(Map<String, Object> b) {
        Map<String, Object> g = group(required(b, "group_id"));
        String name = str(b, "name"), image = str(b, "image_url");
        if (name != null && !name.isEmpty()) g.put("name", name);
        if (image != null) g.put("image", image);
        g.put("updatedAt", now());
        return json(200, map("code", "200", "message", "group updated", "response", groupJson(g)));
    }

    static Resp listMembers(Map<String, Object> b) {
        Map<String, Object> g = group(required(b, "groupId"));
        List<Object> out = new ArrayList<>();
        for (Object m : members(g)) {
            Map<String, Object> u = users.get(m);
            if (u == null) continue;
            Map<String, Object> j = userJson(u);
            j.put("isadmin", String.valueOf(m.equals(g.get("admin"))));
            out.add(j);
        }
        return json(200, map("code", "200", "response", out));
    }

    static Resp addGroupMembers(Map<String, Object> b) {
        Map<String, Object> g = group(required(b, "group_id"));
        for (Object m : list(b.get("members"))) addMember(g, String.valueOf(m));
        g.put("updatedAt", now());
        return json(200, map("code", "200", "message", "members added", "response", groupJson(g)));
    }

    /** Leave, or removal by the admin (the removed member is the senderId): every member as it was hears about it. */
    static Resp leaveGroup(Map<String, Object> b) {
        String who = required(b, "senderId");
        Map<String, Object> g = group(required(b, "groupId"));
        if (!members(g).contains(who)) throw fail(404, "not a member of this group");
        List<Object> before = new ArrayList<>(members(g));
        Map<String, Object> data = groupPush(g, who, str(b, "description"));
        removeMember(g, who);
        for (Object m : before) queue(String.valueOf(m), data);
        return json(200, map("code", "200", "message", "left the group"));
    }

    static Resp deleteGroup(Map<String, Object> b) {
        String who = required(b, "senderId");
        Map<String, Object> g = group(required(b, "groupId"));
        if (!who.equals(g.get("admin"))) throw fail(403, "only the admin can delete the group");
        Map<String, Object> data = groupPush(g, who, str(b, "description"));
        for (Object m : members(g)) if (!who.equals(m)) queue(String.valueOf(m), data);
        groups.remove(str(g, "_id"));
        return json(200, map("code", "200", "message", "group deleted"));
    }

    // ---- pushes (what CustomNotificationReceiver reads from the "data" extra)

    static void queue(String receiverId, Map<String, Object> data) {
        Map<String, Object> d = new LinkedHashMap<>(data);
        d.put("receiverId", receiverId);
        Map<String, Object> u = users.get(receiverId);
        if (u != null) d.put("to", u.get("deviceToken"));
        pushes.computeIfAbsent(receiverId, k -> new ArrayList<>()).add(d);
    }

    static Map<String, Object> senderPush(String type, Map<String, Object> sender, String description) {
        return map("type", type, "title", sender.get("name"), "body", description == null ? "" : description,
                "senderId", sender.get("_id"), "senderName", sender.get("name"), "senderImage", sender.get("image"));
    }

    static Map<String, Object> groupPush(Map<String, Object> g, String senderId, String description) {
        Map<String, Object> sender = users.containsKey(senderId) ? users.get(senderId) : map("_id", senderId, "name", "", "image", "");
        Map<String, Object> d = senderPush("groupMessage", sender, description);
        d.put("title", g.get("name"));
        d.put("groupId", g.get("_id"));
        d.put("groupName", g.get("name"));
        d.put("groupImage", g.get("image"));
        return d;
    }

    static Resp sendNotification(Map<String, Object> b) {
        Map<String, Object> sender = user(required(b, "senderId"));
        String to = str(user(required(b, "receiverId")), "_id");
        Map<String, Object> d = senderPush("singleMessage", sender, str(b, "description"));
        if (str(b, "chatId") != null) d.put("chatId", str(b, "chatId"));
        queue(to, d);
        return json(200, map("code", "200", "message", "notification sent"));
    }

    /** With groupId: fans out to the other members; with only receiverId (1:1 senders use it too): like sendNotification. */
    static Resp sendGroupNotifications(Map<String, Object> b) {
        String gid = str(b, "groupId");
        if (gid == null || gid.isEmpty()) return sendNotification(b);
        Map<String, Object> g = group(gid);
        String from = str(user(required(b, "senderId")), "_id");
        Map<String, Object> d = groupPush(g, from, str(b, "description"));
        int n = 0;
        for (Object m : members(g)) {
            if (from.equals(m)) continue;
            queue(String.valueOf(m), d);
            n++;
        }
        return json(200, map("code", "200", "message", "notification sent to " + n + " members"));
    }

    /** Every field of the request goes into the push; "action" is the call status, "message" the room name. */
    static Resp sendCallNotification(Map<String, Object> b) {
        Map<String, Object> sender = user(required(b, "senderId"));
        String to = str(user(required(b, "receiverId")), "_id");
        Map<String, Object> d = new LinkedHashMap<>(b);
        d.putAll(senderPush("call", sender, str(b, "description")));
        if (d.get("message") == null && b.get("roomname") != null) d.put("message", b.get("roomname"));
        if (d.get("action") == null && b.get("status") != null) d.put("action", b.get("status"));
        queue(to, d);
        return json(200, map("code", "200", "message", "call notification sent"));
    }

    static Resp takePushes(String key) {
        String id = key;
        if (!users.containsKey(key))
            for (Map<String, Object> u : users.values()) if (key.equals(u.get("deviceToken"))) id = str(u, "_id");
        List<Object> out = pushes.remove(id);
        return json(200, map("pushes", out == null ? new ArrayList<>() : out));
    }

    // ---- call history

    static Map<String, Object> party(String id) {
        Map<String, Object> u = users.get(id);
        if (u == null) return map("_id", id, "name", "", "image", "", "phoneNumber", "");
        return map("_id", id, "name", u.get("name"), "image", u.get("image"), "phoneNumber", u.get("phoneNumber"));
    }

    static Map<String, Object> addCall(String from, String to, String type, String duration, String time, boolean missed) {
        Map<String, Object> c = map("_id", newId(), "senderId", from, "receiverId", to, "callType", type == null ? "" : type,
                "callDuration", duration == null ? "" : duration,
                "callTime", time != null ? time : new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date()),
                "missed", missed, "sender", party(from), "receiver", party(to), "createdAt", now());
        calls.add(c);
        return c;
    }

    /** Seen by the sender a call is "outgoing"; by the receiver "incoming", or "missed". */
    static Map<String, Object> callJson(Map<String, Object> c, String viewer) {
        String from = str(c, "senderId"), to = str(c, "receiverId");
        String desc = viewer.equals(from) ? "outgoing" : Boolean.TRUE.equals(c.get("missed")) ? "missed" : "incoming";
        return map("_id", c.get("_id"), "senderId", users.containsKey(from) ? party(from) : c.get("sender"),
                "receiverId", users.containsKey(to) ? party(to) : c.get("receiver"), "callType", c.get("callType"),
                "callDuration", c.get("callDuration"), "callTime", c.get("callTime"), "callDescription", desc,
                "createdAt", c.get("createdAt"));
    }

    static Resp callHistory(String id) {
        user(id);
        List<Object> out = new ArrayList<>();
        for (int i = calls.size() - 1; i >= 0; i--) {
            Map<String, Object> c = calls.get(i);
            if (id.equals(c.get("senderId")) || id.equals(c.get("receiverId"))) out.add(callJson(c, id));
        }
        return json(200, map("code", "200", "callHistory", out));
    }

    /** Body: senderId, receiverId, callType, callDuration, optional callTime; callDescription (or callStatus) "missed" marks a missed call. */
    static Resp createCallHistory(Map<String, Object> b) {
        String from = str(user(required(b, "senderId")), "_id");
        String to = str(user(required(b, "receiverId")), "_id");
        boolean missed = "missed".equalsIgnoreCase(str(b, "callDescription")) || "missed".equalsIgnoreCase(str(b, "callStatus"))
                || Boolean.TRUE.equals(b.get("missed"));
        Map<String, Object> c = addCall(from, to, str(b, "callType"), str(b, "callDuration"), str(b, "callTime"), missed);
        return json(200, map("code", "200", "message", "call history created", "response", callJson(c, from)));
    }

    // ---------------------------------------------------------------- newsapi.org

    /** Newest first; an empty country or category matches all; pageSize (default 20) and page as newsapi has them. */
    static Resp newsApi(String path, Map<String, String> q) {
        if (!path.equals("/v2/top-headlines")) return json(404, map("status", "error", "code", "notFound", "message", "no such endpoint"));
        if (q.getOrDefault("apiKey", "").isEmpty())
            return json(401, map("status", "error", "code", "apiKeyMissing", "message", "Your API key is missing."));
        String country = q.getOrDefault("country", ""), category = q.getOrDefault("category", "");
        // newsapi.org also accepts q or sources as the one required filter; this stub ignores both
        // parameters and answers parametersMissing unless country or category is given.
        if (country.isEmpty() && category.isEmpty())
            return json(400, map("status", "error", "code", "parametersMissing", "message", "Required parameters are missing."));
        List<Map<String, Object>> hits = new ArrayList<>();
        for (Object o : news)
            if ((country.isEmpty() || country.equalsIgnoreCase(str(obj(o), "country")))
                    && (category.isEmpty() || category.equalsIgnoreCase(str(obj(o), "category")))) hits.add(obj(o));
        hits.sort((x, y) -> String.valueOf(y.get("publishedAt")).compareTo(String.valueOf(x.get("publishedAt"))));
        int size = Math.max(1, Math.min(100, num(q.get("pageSize"), 20))), page = Math.max(1, num(q.get("page"), 1));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> a : hits.subList(Math.min(hits.size(), (page - 1) * size), Math.min(hits.size(), page * size))) {
            // Here source.id is always null and content repeats the description, whereas
            // newsapi.org gives an id for sources it knows and puts the opening of the article
            // text, cut short with a count of the remaining characters, in content.
            out.add(map("source", map("id", null, "name", a.get("source")), "author", a.get("author"), "title", a.get("title"),
                    "description", a.get("description"), "url", a.get("url"), "urlToImage", a.get("urlToImage"),
                    "publishedAt", a.get("publishedAt"), "content", a.get("description")));
        }
        return json(200, map("status", "ok", "totalResults", hits.size(), "articles", out));
    }

    // ---------------------------------------------------------------- api.discountapi.com

    static Map<String, Object> dealJson(Map<String, Object> d) {
        double value = dbl(d.get("value")), price = dbl(d.get("price"));
        double amount = Math.round((value - price) * 100) / 100.0;
        double pct = value > 0 ? Math.round(amount / value * 10000) / 10000.0 : 0;
        Map<String, Object> j = new LinkedHashMap<>(d);
        j.put("discount_amount", amount);
        j.put("discount_percentage", pct);
        j.put("image_url", "https://api.discountapi.com/v2/deals/" + d.get("id") + "/image?");
        return map("deal", j);
    }

    static Map<String, Object> deal(String id) {
        for (Object o : deals) if (id.equals(String.valueOf(obj(o).get("id")))) return obj(o);
        return null;
    }

    static Resp discountApi(String path, Map<String, String> q) {
        String[] seg = path.split("/");
        if (seg.length == 5 && path.startsWith("/v2/deals/") && seg[4].equals("image")) {
            if (deal(seg[3]) == null) return json(404, map("error", "deal not found"));
            return png(240, 160, colour("deal" + seg[3]));
        }
        if (q.getOrDefault("api_key", "").isEmpty()) return json(401, map("error", "api_key is missing or invalid"));
        if (!path.equals("/v2/deals")) return json(404, map("error", "no such endpoint"));
        List<Object> hits = new ArrayList<>();
        for (Object o : deals) hits.add(dealJson(obj(o)));
        int per = Math.max(1, Math.min(100, num(q.get("per_page"), 10))), page = Math.max(1, num(q.get("page"), 1));
        List<Object> out = new ArrayList<>(hits.subList(Math.min(hits.size(), (page - 1) * per), Math.min(hits.size(), page * per)));
        return json(200, map("query", map("total", hits.size(), "page", page, "per_page", per), "deals", out));
    }

    // ---------------------------------------------------------------- maps.googleapis.com

    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371000, dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    static Resp mapsApi(String path, Map<String, String> q) {
        String key = q.get("key");
        if (path.equals("/maps/api/staticmap")) {
            if (key == null || key.isEmpty()) return new Resp(403, "text/plain", "The request is missing an API key.".getBytes());
            String[] size = q.getOrDefault("size", "").split("x");
            if (size.length != 2) return new Resp(400, "text/plain", "size is required, as WIDTHxHEIGHT".getBytes());
            int w = Math.max(1, Math.min(640, num(size[0], 0))), h = Math.max(1, Math.min(640, num(size[1], 0)));
            // The Static Maps API draws the map around center at the given zoom and puts each
            // marker at its own location; this stub ignores center, zoom, scale, maptype, format
            // and the marker specs, and always returns a single-colour PNG of the clamped size,
            // with one red dot in the middle whenever any markers parameter is present.
            return image("png", w, h, new Color(0xE5, 0xE3, 0xDF), q.containsKey("markers"));
        }
        if (!path.equals("/maps/api/place/nearbysearch/json")) return json(404, map("status", "NOT_FOUND"));
        if (key == null || key.isEmpty())
            return json(200, map("html_attributions", new ArrayList<>(), "results", new ArrayList<>(), "status", "REQUEST_DENIED",
                    "error_message", "You must use an API key to authenticate each request to Google Maps Platform APIs."));
        String[] loc = q.getOrDefault("location", "").split(",");
        double lat, lng, radius;
        try {
            lat = Double.parseDouble(loc[0].trim());
            lng = Double.parseDouble(loc[1].trim());
            // With rankby=distance the Places API refuses a radius and needs a keyword, name or
            // type; this stub takes rankby=distance with or without them and just searches 50 km.
            radius = "distance".equals(q.get("rankby")) ? 50000 : Math.min(50000, Double.parseDouble(q.get("radius")));
        } catch (RuntimeException e) {
            return json(200, map("html_attributions", new ArrayList<>(), "results", new ArrayList<>(), "status", "INVALID_REQUEST"));
        }
        List<Object[]> hits = new ArrayList<>();
        // Every seeded place in range is kept: type, keyword, name and opennow are ignored here,
        // where the Places API filters results by them.
        for (Object o : places) {
            Map<String, Object> p = obj(o);
            double d = distance(lat, lng, dbl(p.get("lat")), dbl(p.get("lng")));
            if (d <= radius) hits.add(new Object[]{d, p});
        }
        // Results are always nearest first, even without rankby=distance, where the Places API
        // orders them by prominence.
        hits.sort((x, y) -> Double.compare((Double) x[0], (Double) y[0]));
        List<Object> out = new ArrayList<>();
        // The Places API pages results 20 at a time and sends a next_page_token for more, up to 60
        // in all; here anything past the nearest 20 is dropped and no token is ever sent.
        for (Object[] h : hits.subList(0, Math.min(20, hits.size()))) {
            Map<String, Object> p = obj(h[1]);
            out.add(map("geometry", map("location", map("lat", p.get("lat"), "lng", p.get("lng"))), "id", p.get("id"),
                    "place_id", p.get("place_id"), "name", p.get("name"), "vicinity", p.get("vicinity"), "types", p.get("types")));
        }
        return json(200, map("html_attributions", new ArrayList<>(), "results", out, "status", out.isEmpty() ? "ZERO_RESULTS" : "OK"));
    }

    // ---------------------------------------------------------------- api.giphy.com and the GIF media hosts

    static Map<String, Object> gifById(String id) {
        for (Object o : gifs) if (id.equals(str(obj(o), "id"))) return obj(o);
        return null;
    }

    /**
     * Each rendition here is a one-frame, single-colour square of 200 or 100 px, while Giphy's
     * renditions animate and keep the source's aspect ratio; size is the byte length of the
     * generated GIF.
     */
    static Map<String, Object> rendition(String id, String file, int w, int h) {
        return map("url", "https://media.giphy.com/media/" + id + "/" + file, "width", "" + w, "height", "" + h,
                "size", "" + gifBytes(id, w, h).length, "frames", "1");
    }

    static Map<String, Object> mediaJson(Map<String, Object> g) {
        String id = str(g, "id"), slug = str(g, "title").toLowerCase().replaceAll("[^a-z0-9]+", "-") + "-" + id;
        Map<String, Object> images = map("original", rendition(id, "giphy.gif", 200, 200),
                "fixed_height", rendition(id, "200.gif", 200, 200), "fixed_width", rendition(id, "200w.gif", 200, 200),
                "fixed_height_small", rendition(id, "100.gif", 100, 100), "fixed_width_small", rendition(id, "100w.gif", 100, 100),
                "downsized", rendition(id, "giphy-downsized.gif", 200, 200), "preview", rendition(id, "giphy-preview.gif", 100, 100));
        boolean sticker = "sticker".equals(str(g, "type"));
        // rating is always "g", source is empty and both datetimes are fixed, where Giphy reports
        // each item's own values.
        return map("type", sticker ? "sticker" : "gif", "id", id, "slug", slug, "url", "https://giphy.com/gifs/" + slug,
                "embed_url", "https://giphy.com/embed/" + id, "source", "", "title", g.get("title"), "rating", "g",
                "tags", g.containsKey("tags") ? g.get("tags") : new ArrayList<>(), "is_sticker", sticker,
                "import_datetime", "2020-01-01 00:00:00", "trending_datetime", "2020-01-01 00:00:00", "images", images);
    }

    static Resp giphyError(int status, String msg) {
        return json(status, map("data", new ArrayList<>(), "meta", map("status", status, "msg", msg, "response_id", "")));
    }

    /** /v1/{gifs,stickers}/{trending,search}: search keeps media whose title or tags hold every word of q. */
    static Resp giphyApi(String path, Map<String, String> q) {
        String[] seg = path.split("/");
        if (q.getOrDefault("api_key", "").isEmpty()) return giphyError(401, "No API key found in request.");
        if (seg.length != 4 || !seg[1].equals("v1") || !seg[2].matches("gifs|stickers") || !seg[3].matches("trending|search"))
            return giphyError(404, "Not Found");
        String type = seg[2].equals("stickers") ? "sticker" : "gif";
        String text = q.getOrDefault("q", "").trim().toLowerCase();
        if (seg[3].equals("search") && text.isEmpty()) return giphyError(400, "Please supply a search term.");
        List<Object> hits = new ArrayList<>();
        for (Object o : gifs) {
            Map<String, Object> g = obj(o);
            if (!type.equals(str(g, "type") == null ? "gif" : str(g, "type"))) continue;
            String hay = (str(g, "title") + " " + Json.write(g.get("tags"))).toLowerCase();
            boolean all = true;
            // The words of q filter trending results too, although Giphy's trending endpoint takes
            // no q; rating and lang are ignored on both endpoints, where Giphy filters by them.
            for (String word : text.split("\\s+")) if (!word.isEmpty() && !hay.contains(word)) all = false;
            if (all) hits.add(g);
        }
        int limit = Math.max(1, Math.min(50, num(q.get("limit"), 25))), offset = Math.max(0, num(q.get("offset"), 0));
        List<Object> out = new ArrayList<>();
        for (int i = offset; i < Math.min(hits.size(), offset + limit); i++) out.add(mediaJson(obj(hits.get(i))));
        return json(200, map("data", out, "pagination", map("total_count", hits.size(), "count", out.size(), "offset", offset),
                "meta", map("status", 200, "msg", "OK", "response_id", Long.toHexString(System.nanoTime()))));
    }

    static final Map<String, byte[]> gifCache = new HashMap<>();

    static byte[] gifBytes(String id, int w, int h) {
        return gifCache.computeIfAbsent(id + "/" + w + "x" + h, k -> image("gif", w, h, colour(id), false).body);
    }

    /** media.giphy.com/media/<id>/<rendition>.gif or i.giphy.com/<id>.gif; renditions starting "100" are 100px. */
    static Resp gifMedia(String path) {
        String[] seg = path.replaceFirst("^/", "").split("/");
        String id, file;
        if (seg.length == 3 && seg[0].equals("media")) {
            id = seg[1];
            file = seg[2];
        } else if (seg.length == 1 && seg[0].endsWith(".gif")) {
            id = seg[0].substring(0, seg[0].length() - 4);
            file = "giphy.gif";
        } else return notFound();
        if (gifById(id) == null || !file.endsWith(".gif")) return notFound();
        int size = file.startsWith("100") || file.contains("preview") ? 100 : 200;
        return new Resp(200, "image/gif", gifBytes(id, size, size));
    }

    // ---------------------------------------------------------------- flags, storage, web.example

    static Resp flag(String path) {
        String[] seg = path.replaceFirst("^/", "").split("/");
        if (seg.length != 3 || !seg[0].matches("[A-Za-z]{2}") || !seg[2].matches("\\d{1,3}\\.png"))
            return notFound();
        // The flags service has only the flat and shiny styles at 16, 24, 32, 48 or 64 px; this
        // stub ignores the style segment and serves any size of up to three digits, clamped to 8
        // to 128 px wide and three quarters as tall, in one colour per country code.
        int size = Math.max(8, Math.min(128, Integer.parseInt(seg[2].replace(".png", ""))));
        return png(size, size * 3 / 4, colour("flag-" + seg[0].toLowerCase()));
    }

    static final Map<String, String> TYPES = new HashMap<>();
    static {
        for (String e : ("png=image/png jpg=image/jpeg jpeg=image/jpeg gif=image/gif webp=image/webp mp4=video/mp4 3gp=video/3gpp"
                + " mp3=audio/mpeg m4a=audio/aac aac=audio/aac amr=audio/amr wav=audio/wav pdf=application/pdf txt=text/plain").split(" "))
            TYPES.put(e.substring(0, e.indexOf('=')), e.substring(e.indexOf('=') + 1));
    }

    static String typeFor(String path) { return TYPES.get(path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT)); }

    /**
     * Firebase Storage's REST API names objects as /v0/b/<bucket>/o/<encoded name>, needs
     * alt=media to send the bytes rather than the metadata, and checks security rules and tokens;
     * this stub keys each file by the raw request path, never sees the query and ignores any
     * Authorization header.
     */
    static Resp storage(String method, String path, byte[] body, Headers headers) {
        if (path.length() < 2) return json(400, map("error", map("code", 400, "message", "object path is required")));
        switch (method) {
            case "PUT": case "POST": {
                String type = headers.getFirst("Content-Type");
                files.put(path, body);
                fileTypes.put(path, type != null ? type : "application/octet-stream");
                // bucket is fixed and the metadata lacks the generation and downloadTokens fields
                // that Firebase Storage returns after an upload.
                return json(200, map("name", path.substring(1), "bucket", "stub", "size", "" + body.length, "contentType", fileTypes.get(path),
                        "timeCreated", now()));
            }
            case "GET": {
                byte[] data = files.get(path);
                if (data == null) return json(404, map("error", map("code", 404, "message", "Not Found.")));
                String type = typeFor(path);
                return new Resp(200, type != null ? type : fileTypes.get(path), data);
            }
            default:
                return json(405, map("error", map("code", 405, "message", method + " not allowed")));
        }
    }

    static String html(String s) { return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    /** Images named in the seed, and a plain page for each seeded article or deal URL. */
    static Resp web(String path) {
        if (seedImages.contains(path)) {
            String type = typeFor(path);
            String fmt = "image/jpeg".equals(type) ? "jpg" : "image/gif".equals(type) ? "gif" : "png";
            return image(fmt, 160, 160, colour(path), false);
        }
        List<Object> items = new ArrayList<>(news);
        items.addAll(deals);
        for (Object o : items) {
            Map<String, Object> it = obj(o);
            String url = str(it, "url");
            if (url != null && url.startsWith("https://web.example/") && URI.create(url).getPath().equals(path)) {
                String desc = str(it, "description") != null ? str(it, "description") : "$" + it.get("price") + " (was $" + it.get("value") + ")";
                String page = "<!DOCTYPE html><html><head><title>" + html(str(it, "title")) + "</title></head><body><h1>"
                        + html(str(it, "title")) + "</h1><p>" + html(desc) + "</p></body></html>";
                return new Resp(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
            }
        }
        return notFound();
    }

    // ---------------------------------------------------------------- images

    static Resp notFound() { return new Resp(404, "text/plain", "Not Found".getBytes()); }

    static Color colour(String key) {
        int h = key.hashCode();
        return Color.getHSBColor((h & 0xffff) / 65535f, 0.45f + ((h >>> 16) & 0xff) / 1020f, 0.85f);
    }

    static Resp png(int w, int h, Color c) { return image("png", w, h, c, false); }

    static Resp image(String fmt, int w, int h, Color c, boolean marker) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        if (marker) {
            int r = Math.max(3, Math.min(w, h) / 16);
            g.setColor(new Color(0xEA, 0x43, 0x35));
            g.fillOval(w / 2 - r, h / 2 - 2 * r, 2 * r, 2 * r);
        }
        g.dispose();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (!ImageIO.write(img, fmt, out)) throw new IllegalStateException("no ImageIO writer for " + fmt);
            String type = fmt.equals("jpg") ? "image/jpeg" : "image/" + fmt;
            return new Resp(200, type, out.toByteArray());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- small helpers

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Object o) {
        if (o instanceof Map) return (Map<String, Object>) o;
        if (o == null) return new LinkedHashMap<>();
        throw new IllegalArgumentException("not a JSON object");
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) { return o instanceof List ? (List<Object>) o : new ArrayList<>(); }

    static String str(Map<String, Object> m, String k) {
        Object v = m.get(k);
        return v == null ? null : v instanceof Double ? Json.write(v) : v.toString();
    }

    static int num(String s, int def) {
        return s != null && s.trim().matches("\\d{1,9}") ? Integer.parseInt(s.trim()) : def;
    }

    static double dbl(Object o) { return o instanceof Number ? ((Number) o).doubleValue() : Double.parseDouble(String.valueOf(o)); }

    /** Minimal JSON: objects are LinkedHashMap, arrays ArrayList, numbers Long or Double. */
    static final class Json {
        final String s;
        int i;
        Json(String s) { this.s = s; }

        static Object parse(String text) {
            Json j = new Json(text);
            Object v = j.value();
            if (j.peek() != 0) throw j.err("trailing text");
            return v;
        }

        RuntimeException err(String what) { return new IllegalArgumentException("JSON: " + what + " at " + i); }

        char peek() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
            return i < s.length() ? s.charAt(i) : 0;
        }

        boolean eat(char c) {
            if (peek() != c) return false;
            i++;
            return true;
        }

        Object value() {
            char c = peek();
            if (eat('{')) {
                Map<String, Object> m = new LinkedHashMap<>();
                if (eat('}')) return m;
                do {
                    if (peek() != '"') throw err("expected key");
                    String k = string();
                    if (!eat(':')) throw err("expected :");
                    m.put(k, value());
                } while (eat(','));
                if (!eat('}')) throw err("expected }");
                return m;
            }
            if (eat('[')) {
                List<Object> l = new ArrayList<>();
                if (eat(']')) return l;
                do l.add(value()); while (eat(','));
                if (!eat(']')) throw err("expected ]");
                return l;
            }
            if (c == '"') return string();
            for (Object lit : new Object[]{true, false, null})
                if (s.startsWith(String.valueOf(lit), i)) { i += String.valueOf(lit).length(); return lit; }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (n.isEmpty()) throw err("unexpected character");
            return n.matches("-?\\d{1,18}") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
        }

        String string() {
            StringBuilder b = new StringBuilder();
            for (i++; ; ) {
                if (i >= s.length()) throw err("unterminated string");
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                if (e == 'u') { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                else b.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
            }
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(b, v);
            return b.toString();
        }

        static void write(StringBuilder b, Object v) {
            if (v instanceof Map) {
                b.append('{');
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (b.charAt(b.length() - 1) != '{') b.append(',');
                    write(b, String.valueOf(e.getKey()));
                    b.append(':');
                    write(b, e.getValue());
                }
                b.append('}');
            } else if (v instanceof List) {
                b.append('[');
                for (Object o : (List<?>) v) {
                    if (b.charAt(b.length() - 1) != '[') b.append(',');
                    write(b, o);
                }
                b.append(']');
            } else if (v instanceof Double) {
                double d = (Double) v;
                b.append(!Double.isFinite(d) ? "null" : d == Math.rint(d) && Math.abs(d) < 1e15 ? Long.toString((long) d) : Double.toString(d));
            } else if (v == null || v instanceof Number || v instanceof Boolean) b.append(v);
            else {
                b.append('"');
                for (char c : v.toString().toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c == '\n') b.append("\\n");
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                b.append('"');
            }
        }
    }
}
