/*
 * Stand-in for the app's REST server (base_api_url, host api.locate.example), for Google's reverse
 * geocoder (maps.google.com/maps/api/geocode/json) and for the location SDK's indoor server
 * (paths under /indoor-server/, which refuses every call: no SDK key exists here).
 *
 * A small working replacement with its own state held in memory, loaded from a seed file:
 *     java stubs/server/LocateServer.java <port> stubs/server/seed.json
 * Clients reach it through the JVM's http proxy settings, so requests arrive with absolute URIs;
 * they are routed by path only (the Host header is ignored). POST /__reset reloads the seed and
 * drops all sessions, so each test can start from the same state.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocateServer {

    /** The locating-notification counts the profile screen offers. */
    static final List<Integer> NOTIFICATION_COUNTS = Arrays.asList(0, 1, 2, 3, 4, 5, 10, 15);
    /** Geocoder answers name a known address only within this many metres. */
    static final double GEOCODE_RANGE_M = 1000;

    final Path seedPath;
    State state;

    LocateServer(Path seedPath) throws IOException {
        this.seedPath = seedPath;
        this.state = State.load(seedPath);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18089;
        Path seed = Path.of(args.length > 1 ? args[1] : "stubs/server/seed.json");
        LocateServer app = new LocateServer(seed);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // One handler for every path; the default executor runs exchanges one at a time, so the
        // state needs no locking.
        server.createContext("/", app::handle);
        server.start();
        System.out.println("LocateServer listening on " + port);
    }

    void handle(HttpExchange ex) throws IOException {
        Reply reply;
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        try {
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            Req req = new Req(method, path, Req.parseForm(ex.getRequestURI().getRawQuery(), true), body,
                    ex.getRequestHeaders().getFirst("sessionID"), ex.getRequestHeaders().getFirst("Authorization"),
                    ex.getRequestHeaders().getFirst("Content-Type"));
            reply = route(req);
        } catch (Fail f) {
            reply = f.reply;
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = new Reply(500, Json.write(error("LBAS999", "Internal error: " + e)));
        }
        System.out.println(method + " " + path + " -> " + reply.status());
        byte[] bytes = reply.body().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(reply.status(), bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    Reply route(Req r) throws IOException {
        String p = r.path;
        if (p.startsWith("/indoor-server/") || p.equals("/indoor-server")) {
            // The SDK's server checks the SDK key, and no key exists here.
            return new Reply(401, Json.write(error("401", "Invalid SDK key")));
        }
        if (p.equals("/__reset") && r.is("POST")) {
            // Test isolation: back to the seed, sessions dropped.
            state = State.load(seedPath);
            return ok(new LinkedHashMap<>());
        }
        if (p.equals("/maps/api/geocode/json") && r.is("GET")) return geocode(r);
        State s = state;
        switch (r.method + " " + p) {
            case "POST /login": return ok(s.login(r));
            case "POST /password/reset": return ok(s.resetPassword(r));
            case "POST /password": return ok(s.editPassword(s.caller(r), r));
            case "GET /users": return ok(s.users(s.caller(r), r));
            case "GET /users/location": return ok(s.userLocation(s.caller(r), r));
            case "PUT /users/gpstrack": return ok(s.gpsTrack(s.caller(r), r));
            case "GET /groups": return ok(s.groups());
            case "GET /pois": return ok(s.searchPois(s.caller(r), r));
            case "POST /pois": return ok(s.addPoi(s.caller(r), r));
            case "GET /messages/inbox": return ok(s.page(s.caller(r), r, "messages", false, true));
            case "GET /requests/incoming": return ok(s.page(s.caller(r), r, "messageList", true, true));
            case "GET /requests/outgoing": return ok(s.page(s.caller(r), r, "messageList", true, false));
            case "GET /messages": return ok(s.messageDetail(s.caller(r), r));
            case "POST /messages": return ok(s.sendMessage(s.caller(r), r));
            case "POST /messages/read": return ok(s.markRead(s.caller(r), r));
            case "GET /messages/unreadcount": return ok(s.unreadCount(s.caller(r)));
            case "PUT /locationrequests": return ok(s.askLocation(s.caller(r), r));
            case "POST /locationrequests": return ok(s.answerLocationRequests(s.caller(r), r));
            case "GET /locationpermissions": return ok(s.locationPermissions(s.caller(r)));
            case "POST /visibility/on": return literalNull(s.setVisibility(s.caller(r), true));
            case "POST /visibility/off": return literalNull(s.setVisibility(s.caller(r), false));
            case "GET /safety": return ok(s.safetyList(s.caller(r)));
            case "POST /safety": return ok(s.sendSafety(s.caller(r), r));
            case "POST /safety/status/user": return ok(s.updateSafety(s.caller(r), r));
            case "POST /safety/status": return ok(s.updateSafety(null, r));
            case "GET /notificationcount": return ok(s.notificationCount(s.caller(r)));
            case "POST /notificationcount": return literalNull(s.setNotificationCount(s.caller(r), r));
            case "GET /terms": s.caller(r); return ok(Json.obj("terms", s.terms));
            default:
                break;
        }
        Matcher m = Pattern.compile("/users/([^/]+)/locationreports").matcher(p);
        if (r.is("GET") && m.matches()) return ok(s.locationReports(s.caller(r), m.group(1), r));
        return new Reply(404, Json.write(error("404", "No such endpoint: " + r.method + " " + p)));
    }

    static Reply ok(Map<String, Object> body) {
        return new Reply(200, Json.write(body));
    }

    /** Success is the literal body null; a business error is an errorCode object. */
    static Reply literalNull(Map<String, Object> errorOrNull) {
        return new Reply(200, errorOrNull == null ? "null" : Json.write(errorOrNull));
    }

    static Map<String, Object> error(String code, String desc) {
        return Json.obj("errorCode", code, "errorDesc", desc);
    }

    /** Google's reverse geocoder: results[0].formatted_address of the nearest known address. */
    Reply geocode(Req r) {
        // Only latlng is read. The real geocoder also needs a key parameter and answers
        // REQUEST_DENIED without one; here any key is ignored, and a missing or one-part latlng
        // gives INVALID_REQUEST.
        String[] latlng = r.q("latlng", "").split(",");
        if (latlng.length != 2) {
            return ok(Json.obj("results", new ArrayList<>(), "status", "INVALID_REQUEST"));
        }
        // A part that is not a number throws here, and handle then answers 500 with LBAS999, where
        // the real geocoder answers status INVALID_REQUEST.
        double lat = Double.parseDouble(latlng[0].trim());
        double lng = Double.parseDouble(latlng[1].trim());
        List<Object> results = new ArrayList<>();
        // Always exactly one result, with only formatted_address and geometry.location, and that
        // location echoes the asked point. The real geocoder gives results with
        // address_components, place_id and types, uses the found place's own location, and answers
        // ZERO_RESULTS when nothing matches. Here an unmatched point still gets status OK, with
        // its coordinates as the address.
        results.add(Json.obj("formatted_address", state.addressAt(lat, lng),
                "geometry", Json.obj("location", Json.obj("lat", lat, "lng", lng))));
        return ok(Json.obj("results", results, "status", "OK"));
    }
}

/** HTTP status and body of one answer; the body "null" is sent as the literal 4 bytes. */
record Reply(int status, String body) {
}

/** Thrown by handlers to answer a business error (HTTP 200) or an auth failure (401). */
class Fail extends RuntimeException {
    final Reply reply;

    Fail(Reply reply) {
        super(reply.body(), null, false, false);
        this.reply = reply;
    }
}

/** One request: method, path, query and form parameters, raw body, the two auth headers and the content type. */
class Req {
    final String method;
    final String path;
    final Map<String, List<String>> query;
    final String body;
    final String sessionHeader;
    final String authorization;
    final String contentType;
    private Map<String, List<String>> form;

    Req(String method, String path, Map<String, List<String>> query, String body, String sessionHeader,
        String authorization, String contentType) {
        this.method = method;
        this.path = path;
        this.query = query;
        this.body = body;
        this.sessionHeader = sessionHeader;
        this.authorization = authorization;
        this.contentType = contentType;
    }

    boolean is(String m) {
        return method.equals(m);
    }

    String q(String key, String def) {
        List<String> v = query.get(key);
        return v == null || v.isEmpty() ? def : v.get(0);
    }

    /** Form bodies: split on '&', then on the first '='; values are decoded when the content type says
     * application/x-www-form-urlencoded ('+' is a space), else kept raw. */
    Map<String, List<String>> form() {
        if (form == null) {
            boolean urlEncoded = contentType != null && contentType.startsWith("application/x-www-form-urlencoded");
            form = parseForm(urlEncoded ? body.replace('+', ' ') : body, urlEncoded);
        }
        return form;
    }

    String f(String key, String def) {
        List<String> v = form().get(key);
        return v == null || v.isEmpty() ? def : v.get(0);
    }

    List<String> fAll(String key) {
        return form().getOrDefault(key, new ArrayList<>());
    }

    /** JSON bodies (T3, T25). */
    Map<String, Object> json() {
        Object o = Json.parse(body);
        if (!(o instanceof Map)) throw new Fail(LocateServer.ok(LocateServer.error("LBAS100", "JSON object expected")));
        @SuppressWarnings("unchecked") Map<String, Object> m = (Map<String, Object>) o;
        return m;
    }

    /** Splits key=value pairs; with percentDecode the values' %xx escapes are decoded. */
    static Map<String, List<String>> parseForm(String s, boolean percentDecode) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        if (s == null) return out;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            if (percentDecode) v = percentDecode(v);
            out.computeIfAbsent(k.trim(), x -> new ArrayList<>()).add(v);
        }
        return out;
    }

    static String percentDecode(String s) {
        if (s.indexOf('%') < 0) return s;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < b.length; i++) {
            if (b[i] == '%' && i + 2 < b.length && Character.digit(b[i + 1], 16) >= 0 && Character.digit(b[i + 2], 16) >= 0) {
                out.write(Character.digit(b[i + 1], 16) * 16 + Character.digit(b[i + 2], 16));
                i += 2;
            } else {
                out.write(b[i]);
            }
        }
        return out.toString(StandardCharsets.UTF_8);
    }
}

/** A located fix: current location and history entries. */
class Fix {
    long time;
    double lat;
    double lng;
    int radius;
    String address;

    Fix(long time, double lat, double lng, int radius, String address) {
        this.time = time;
        this.lat = lat;
        this.lng = lng;
        this.radius = radius;
        this.address = address;
    }

    Map<String, Object> json() {
        return Json.obj("address", address, "latitude", lat, "longitude", lng, "radius", radius, "timestamp", time);
    }
}

class User {
    long id;
    String username;
    String password;
    String msisdn;
    String email;
    String name;
    String surname;
    String language;
    boolean asset;
    boolean visibility;
    boolean showPrivacy;
    boolean askNewPassword;
    boolean showPanicButton;
    boolean sendSafetyRequest;
    int safetyStatus;
    long safetyUpdateTimestamp;
    int notificationCount;
    List<Long> groups = new ArrayList<>();
    /** Oldest first; the last entry is the current location. */
    List<Fix> history = new ArrayList<>();

    Fix location() {
        return history.isEmpty() ? null : history.get(history.size() - 1);
    }

    String fullName() {
        return (name + " " + surname).trim();
    }
}

class Poi {
    long id;
    String name;
    String address;
    double lat;
    double lng;

    Map<String, Object> json() {
        return Json.obj("id", id, "name", name, "address", address, "latitude", lat, "longitude", lng);
    }
}

/** A message or, when requestId is set, the message that carries a location request. */
class Msg {
    long id;
    long from;
    long to;
    String subject;
    String content;
    long time;
    boolean read;
    long requestId;
}

/** A location request: asker wants to see target's location. Status 1 pending, 2 accepted. */
class LocReq {
    long id;
    long asker;
    long target;
    int status;
    int frequency;
    long time;
}

/** The server's whole state, loaded from the seed; every handler works on it. */
class State {
    String terms;
    final Map<Long, User> users = new LinkedHashMap<>();
    final List<Map<String, Object>> groups = new ArrayList<>();
    final List<Poi> pois = new ArrayList<>();
    final List<Msg> messages = new ArrayList<>();
    final List<LocReq> requests = new ArrayList<>();
    /** Raw session id -> user id. */
    final Map<String, Long> sessions = new HashMap<>();
    /** Safety notification token -> user id. */
    final Map<String, Long> safetyTokens = new HashMap<>();
    long nextId = 1000;
    final Random random = new Random();

    static State load(Path seedPath) throws IOException {
        @SuppressWarnings("unchecked")
        Map<String, Object> seed = (Map<String, Object>) Json.parse(Files.readString(seedPath, StandardCharsets.UTF_8));
        State s = new State();
        long now = System.currentTimeMillis();
        s.terms = str(seed.get("terms"), "");
        for (Object o : list(seed.get("groups"))) s.groups.add(map(o));
        for (Object o : list(seed.get("pois"))) {
            Map<String, Object> m = map(o);
            Poi p = new Poi();
            p.id = num(m.get("id")).longValue();
            p.name = str(m.get("name"), "");
            p.address = str(m.get("address"), "");
            p.lat = num(m.get("latitude")).doubleValue();
            p.lng = num(m.get("longitude")).doubleValue();
            s.pois.add(p);
        }
        for (Object o : list(seed.get("users"))) {
            Map<String, Object> m = map(o);
            User u = new User();
            u.id = num(m.get("id")).longValue();
            u.username = str(m.get("username"), "");
            u.password = str(m.get("password"), null);
            u.msisdn = str(m.get("msisdn"), "");
            u.email = str(m.get("email"), "");
            u.name = str(m.get("name"), "");
            u.surname = str(m.get("surname"), "");
            u.language = str(m.get("language"), "");
            u.asset = bool(m.get("asset"));
            u.visibility = m.get("visibility") == null || bool(m.get("visibility"));
            u.showPrivacy = bool(m.get("showPrivacy"));
            u.askNewPassword = bool(m.get("askNewPassword"));
            u.showPanicButton = bool(m.get("showPanicButton"));
            u.sendSafetyRequest = bool(m.get("sendSafetyRequest"));
            u.safetyStatus = num(m.getOrDefault("safetyStatus", 0L)).intValue();
            u.safetyUpdateTimestamp = u.safetyStatus == 0 ? 0 : now - 60000L * num(m.getOrDefault("safetyMinutesAgo", 30L)).longValue();
            u.notificationCount = num(m.getOrDefault("notificationCount", 0L)).intValue();
            for (Object g : list(m.get("groups"))) u.groups.add(num(g).longValue());
            if (m.get("safetyToken") != null) s.safetyTokens.put(str(m.get("safetyToken"), ""), u.id);
            // History times are given in minutes before start-up, so the data stays recent.
            for (Object ho : list(m.get("history"))) {
                Map<String, Object> h = map(ho);
                double lat = num(h.get("latitude")).doubleValue();
                double lng = num(h.get("longitude")).doubleValue();
                long t = now - 60000L * num(h.get("minutesAgo")).longValue();
                u.history.add(new Fix(t, lat, lng, num(h.getOrDefault("radius", 20L)).intValue(),
                        str(h.get("address"), s.addressAt(lat, lng))));
            }
            u.history.sort(Comparator.comparingLong(f -> f.time));
            s.users.put(u.id, u);
        }
        for (Object o : list(seed.get("messages"))) {
            Map<String, Object> m = map(o);
            Msg msg = new Msg();
            msg.id = num(m.get("id")).longValue();
            msg.from = num(m.get("from")).longValue();
            msg.to = num(m.get("to")).longValue();
            msg.subject = str(m.get("subject"), "");
            msg.content = str(m.get("content"), "");
            msg.time = now - 60000L * num(m.get("minutesAgo")).longValue();
            msg.read = bool(m.get("read"));
            s.messages.add(msg);
        }
        for (User u : s.users.values()) s.nextId = Math.max(s.nextId, u.id + 1);
        for (Poi p : s.pois) s.nextId = Math.max(s.nextId, p.id + 1);
        for (Msg m : s.messages) s.nextId = Math.max(s.nextId, m.id + 1);
        // Seeded location requests get their request messages the same way PUT locationrequests does.
        for (Object o : list(seed.get("locationRequests"))) {
            Map<String, Object> m = map(o);
            LocReq lr = s.newRequest(s.users.get(num(m.get("asker")).longValue()), s.users.get(num(m.get("target")).longValue()),
                    10, now - 60000L * num(m.get("minutesAgo")).longValue());
            lr.status = num(m.get("status")).intValue();
            s.messages.get(s.messages.size() - 1).read = lr.status == 2;
        }
        for (Map.Entry<String, Object> e : map(seed.getOrDefault("sessions", new LinkedHashMap<>())).entrySet()) {
            s.sessions.put(e.getKey(), num(e.getValue()).longValue());
        }
        return s;
    }

    // ---------------------------------------------------------------- helpers

    static List<?> list(Object o) {
        return o instanceof List ? (List<?>) o : new ArrayList<>();
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        return (Map<String, Object>) o;
    }

    static Number num(Object o) {
        if (o instanceof Number) return (Number) o;
        return Double.valueOf(String.valueOf(o));
    }

    static String str(Object o, String def) {
        return o == null ? def : String.valueOf(o);
    }

    static boolean bool(Object o) {
        return Boolean.TRUE.equals(o) || "true".equals(o);
    }

    static Fail fail(String code, String desc) {
        return new Fail(LocateServer.ok(LocateServer.error(code, desc)));
    }

    static double parseDouble(String s, String what) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            throw fail("LBAS101", "Invalid " + what + ": " + s);
        }
    }

    long newId() {
        return nextId++;
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The nearest known place's or user location's address within range, else the coordinates. */
    String addressAt(double lat, double lng) {
        String best = null;
        double bestD = LocateServer.GEOCODE_RANGE_M;
        for (Poi p : pois) {
            double d = distance(lat, lng, p.lat, p.lng);
            if (d <= bestD && !p.address.isEmpty()) {
                bestD = d;
                best = p.address;
            }
        }
        for (User u : users.values()) {
            Fix f = u.location();
            if (f == null || f.address == null) continue;
            double d = distance(lat, lng, f.lat, f.lng);
            if (d < bestD && !f.address.isEmpty()) {
                bestD = d;
                best = f.address;
            }
        }
        return best != null ? best : String.format(Locale.ROOT, "%.6f, %.6f", lat, lng);
    }

    /** Finds the session user from the sessionID header (Base64 URL-safe of the raw id); 401 if none. */
    User caller(Req r) {
        String h = r.sessionHeader == null ? "" : r.sessionHeader.trim();
        Long id = null;
        if (!h.isEmpty()) {
            try {
                id = sessions.get(new String(Base64.getUrlDecoder().decode(h), StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                id = null;
            }
            if (id == null) id = sessions.get(h);
        }
        if (id == null || !users.containsKey(id)) {
            throw new Fail(new Reply(401, Json.write(LocateServer.error("LBAS001", "Session is not valid"))));
        }
        return users.get(id);
    }

    /** Finds a login user by user name or msisdn. */
    User byLoginName(String name) {
        for (User u : users.values()) {
            if (!u.asset && (u.username.equals(name) || u.msisdn.equals(name))) return u;
        }
        return null;
    }

    User byMsisdn(String msisdn) {
        for (User u : users.values()) if (u.msisdn.equals(msisdn)) return u;
        return null;
    }

    LocReq request(User asker, User target) {
        for (LocReq lr : requests) if (lr.asker == asker.id && lr.target == target.id) return lr;
        return null;
    }

    int requestStatus(User asker, User target) {
        LocReq lr = request(asker, target);
        return lr == null ? 0 : lr.status;
    }

    /** A caller sees a person's location: their own, a shared asset's, or one they were granted. */
    boolean canSee(User c, User p) {
        return p.id == c.id || (p.visibility && (p.asset || requestStatus(c, p) == 2));
    }

    Map<String, Object> person(User c, User p) {
        Map<String, Object> m = Json.obj("userID", String.valueOf(p.id), "name", p.name, "surname", p.surname,
                "msisdn", p.msisdn, "email", p.email, "sendMessages", !p.asset && p.id != c.id,
                "hasPendingRequest", requestStatus(c, p) == 1,
                "extensions", List.of(Json.obj("key", "asset", "value", p.asset)),
                "groups", new ArrayList<>(p.groups));
        if (p.location() != null && canSee(c, p)) m.put("location", p.location().json());
        return m;
    }

    // ---------------------------------------------------------------- account (T15, T16, T4, T10)

    Map<String, Object> login(Req r) {
        String username = r.f("username", null);
        String password = r.f("password", null);
        if (username == null && r.authorization != null && r.authorization.startsWith("Basic ")) {
            try {
                String cred = new String(Base64.getUrlDecoder().decode(r.authorization.substring(6).trim()), StandardCharsets.UTF_8);
                int colon = cred.indexOf(':');
                username = cred.substring(0, Math.max(colon, 0));
                password = cred.substring(colon + 1);
            } catch (IllegalArgumentException e) {
                username = null;
            }
        }
        User u = username == null ? null : byLoginName(username);
        if (u == null || u.password == null || !u.password.equals(password)) {
            return LocateServer.error("LBAS002", "Invalid user name or password");
        }
        String session = UUID.randomUUID().toString();
        sessions.put(session, u.id);
        Map<String, Object> user = person(u, u);
        user.put("language", u.language);
        user.put("visibilityOn", u.visibility);
        return Json.obj("sessionID", session, "showPrivacy", u.showPrivacy,
                "askNewPassword", u.askNewPassword, "safetyStatus", u.safetyStatus,
                "showPanicButton", u.showPanicButton, "sendSafetyRequest", u.sendSafetyRequest, "user", user);
    }

    /** A forgotten password is replaced by a temporary one (printed here, as if sent by SMS). */
    Map<String, Object> resetPassword(Req r) {
        User u = byLoginName(r.f("userName", ""));
        if (u == null) {
            return Json.obj("updateStatus", false, "errorCode", "LBAS005", "errorDesc", "User not found");
        }
        u.password = "Tmp" + (10000 + random.nextInt(90000));
        u.askNewPassword = true;
        System.out.println("Temporary password for " + u.username + " (" + u.msisdn + "): " + u.password);
        return Json.obj("updateStatus", true);
    }

    /** The new password arrives Base64 URL-safe encoded; it needs 8+ characters with letters and digits. */
    Map<String, Object> editPassword(User c, Req r) {
        String pwd;
        try {
            pwd = new String(Base64.getUrlDecoder().decode(r.f("password", "").trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            pwd = "";
        }
        String problem = null;
        if (pwd.length() < 8 || !pwd.matches(".*\\p{L}.*") || !pwd.matches(".*\\d.*")) {
            problem = "The password must have at least 8 characters, with letters and digits.";
        } else if (pwd.equals(c.password)) {
            problem = "The new password must differ from the current one.";
        }
        if (problem != null) {
            return Json.obj("updateStatus", false, "errorCode", "LBAS070", "errorDesc", problem, "validationError", problem);
        }
        c.password = pwd;
        c.askNewPassword = false;
        return Json.obj("updateStatus", true);
    }

    // ---------------------------------------------------------------- users, groups, places

    /** T11 all users; T18 search=..; T9 filterLatitude/filterLongitude/filterRadius. */
    Map<String, Object> users(User c, Req r) {
        Predicate<User> keep = u -> true;
        if (r.query.containsKey("search")) {
            String q = r.q("search", "").trim().toLowerCase(Locale.ROOT);
            keep = u -> (u.name + " " + u.surname).toLowerCase(Locale.ROOT).contains(q)
                    || u.surname.toLowerCase(Locale.ROOT).contains(q) || u.msisdn.contains(q);
        } else if (r.query.containsKey("filterLatitude")) {
            double lat = parseDouble(r.q("filterLatitude", ""), "filterLatitude");
            double lng = parseDouble(r.q("filterLongitude", ""), "filterLongitude");
            double radius = parseDouble(r.q("filterRadius", ""), "filterRadius");
            keep = u -> u.location() != null && canSee(c, u)
                    && distance(lat, lng, u.location().lat, u.location().lng) <= radius;
        }
        List<Object> out = new ArrayList<>();
        for (User u : users.values()) if (keep.test(u)) out.add(person(c, u));
        return Json.obj("users", out);
    }

    /** T12: the location of one user by msisdn, nested under locationResponses. */
    Map<String, Object> userLocation(User c, Req r) {
        User p = byMsisdn(r.q("msisdn", ""));
        Map<String, Object> resp;
        if (p == null) resp = LocateServer.error("LBAS005", "User not found");
        else if (!canSee(c, p)) resp = LocateServer.error("LBAS040", "No permission to see this user's location");
        else if (p.location() == null) resp = LocateServer.error("LBAS041", "No location known for this user");
        else resp = Json.obj("location", p.location().json());
        return Json.obj("locationResponses", resp);
    }

    Map<String, Object> groups() {
        return Json.obj("groups", new ArrayList<Object>(groups));
    }

    Map<String, Object> searchPois(User c, Req r) {
        String q = r.q("search", "").trim().toLowerCase(Locale.ROOT);
        List<Object> out = new ArrayList<>();
        for (Poi p : pois) {
            if (p.name.toLowerCase(Locale.ROOT).contains(q) || p.address.toLowerCase(Locale.ROOT).contains(q)) out.add(p.json());
        }
        return Json.obj("pois", out);
    }

    /** T1: saves a named place; answers it in the same shape as a pois item. */
    Map<String, Object> addPoi(User c, Req r) {
        String name = r.f("name", "").trim();
        if (name.isEmpty()) return LocateServer.error("LBAS110", "The place needs a name");
        Poi p = new Poi();
        p.id = newId();
        p.name = name;
        p.lat = parseDouble(r.f("latitude", ""), "latitude");
        p.lng = parseDouble(r.f("longitude", ""), "longitude");
        p.address = r.f("address", "").trim();
        if (p.address.isEmpty()) p.address = addressAt(p.lat, p.lng);
        pois.add(p);
        return p.json();
    }

    // ---------------------------------------------------------------- tracking and reports (T25, T13, T24, T7, T20)

    Map<String, Object> gpsTrack(User c, Req r) {
        if (!c.visibility) return LocateServer.error("LBAS016", "Location sharing is off");
        Object pos = r.json().get("gpsPosition");
        if (!(pos instanceof Map)) return LocateServer.error("LBAS102", "gpsPosition missing");
        Map<String, Object> g = map(pos);
        double lat = num(g.get("latitude")).doubleValue();
        double lng = num(g.get("longitude")).doubleValue();
        long time = g.get("time") == null ? System.currentTimeMillis() : num(g.get("time")).longValue();
        c.history.add(new Fix(time, lat, lng, num(g.getOrDefault("radius", 0L)).intValue(), addressAt(lat, lng)));
        c.history.sort(Comparator.comparingLong(f -> f.time));
        return new LinkedHashMap<>();
    }

    /** T13: the user's fixes between startTime and stopTime (epoch ms), oldest first. */
    Map<String, Object> locationReports(User c, String userId, Req r) {
        User p;
        try {
            p = users.get(Long.parseLong(userId));
        } catch (NumberFormatException e) {
            p = null;
        }
        if (p == null) return LocateServer.error("LBAS005", "User not found");
        if (!canSee(c, p)) return LocateServer.error("LBAS040", "No permission to see this user's location");
        long start = (long) parseDouble(r.q("startTime", ""), "startTime");
        long stop = (long) parseDouble(r.q("stopTime", ""), "stopTime");
        if (stop < start) return LocateServer.error("LBAS042", "The end of the period is before its start");
        List<Object> out = new ArrayList<>();
        Fix prev = null;
        for (Fix f : p.history) {
            if (f.time < start || f.time > stop) continue;
            String[] parts = f.address.split(",\\s*");
            boolean named = parts.length >= 3;
            Map<String, Object> m = Json.obj("time", f.time, "timestamp", f.time, "latitude", f.lat, "longitude", f.lng,
                    "radius", f.radius, "distance", prev == null ? 0 : Math.round(distance(prev.lat, prev.lng, f.lat, f.lng)),
                    "country", named ? parts[parts.length - 1] : "", "city", named ? parts[parts.length - 2] : "",
                    "street", named ? parts[0] : "", "address", f.address);
            out.add(m);
            prev = f;
        }
        return Json.obj("getLocationReportsResponse", Json.obj("locationReports", out));
    }

    Map<String, Object> setVisibility(User c, boolean on) {
        c.visibility = on;
        return null;
    }

    Map<String, Object> notificationCount(User c) {
        return Json.obj("notificationCount", c.notificationCount);
    }

    Map<String, Object> setNotificationCount(User c, Req r) {
        int n;
        try {
            n = Integer.parseInt(r.f("notificationCount", "").trim());
        } catch (NumberFormatException e) {
            n = -1;
        }
        if (!LocateServer.NOTIFICATION_COUNTS.contains(n)) {
            return LocateServer.error("LBAS080", "The count must be one of " + LocateServer.NOTIFICATION_COUNTS);
        }
        c.notificationCount = n;
        return null;
    }

    // ---------------------------------------------------------------- messages (T8, T19, T21, T22, T28)

    Map<String, Object> msgJson(User viewer, Msg m) {
        User from = users.get(m.from);
        User to = users.get(m.to);
        boolean incoming = m.to == viewer.id;
        Map<String, Object> j = Json.obj("id", m.id, "subject", m.subject, "content", m.content,
                "userFrom", m.from, "userFromName", from == null ? "" : from.fullName(),
                "userTo", m.to, "userToName", to == null ? "" : to.fullName(),
                "sendTime", m.time, "read", m.read,
                "messageType", m.requestId > 0 ? (incoming ? 3 : 4) : (incoming ? 1 : 2));
        if (m.requestId > 0) j.put("detailRefenceId", m.requestId);
        return j;
    }

    /** T8: one page (1-based) of the caller's messages or request messages, newest first. */
    Map<String, Object> page(User c, Req r, String key, boolean requestMessages, boolean incoming) {
        int page = Math.max(1, (int) parseDouble(r.q("page", "1"), "page"));
        int size = Math.max(1, (int) parseDouble(r.q("pageSize", "10"), "pageSize"));
        List<Msg> all = new ArrayList<>();
        for (Msg m : messages) {
            if ((m.requestId > 0) == requestMessages && (incoming ? m.to : m.from) == c.id) all.add(m);
        }
        all.sort(Comparator.comparingLong((Msg m) -> m.id).reversed()); // newest stored first
        int from = Math.min(all.size(), (page - 1) * size);
        int to = Math.min(all.size(), from + size);
        List<Object> out = new ArrayList<>();
        for (Msg m : all.subList(from, to)) out.add(msgJson(c, m));
        return Json.obj("lastPage", to >= all.size(), key, out);
    }

    Msg ownMessage(User c, String id) {
        for (Msg m : messages) {
            if (String.valueOf(m.id).equals(id.trim()) && (m.to == c.id || m.from == c.id)) return m;
        }
        return null;
    }

    Map<String, Object> messageDetail(User c, Req r) {
        Msg m = ownMessage(c, r.q("messageIDs", ""));
        if (m == null) return LocateServer.error("LBAS050", "Message not found");
        return Json.obj("messages", msgJson(c, m));
    }

    /** T19: subject, content and one or more userIds; one message per recipient. */
    Map<String, Object> sendMessage(User c, Req r) {
        List<User> to = new ArrayList<>();
        for (String v : r.fAll("userIds")) {
            for (String id : v.split(",")) {
                if (id.trim().isEmpty()) continue;
                User u;
                try {
                    u = users.get(Long.parseLong(id.trim()));
                } catch (NumberFormatException e) {
                    u = null;
                }
                if (u == null || u.asset) return LocateServer.error("LBAS051", "Unknown recipient: " + id.trim());
                to.add(u);
            }
        }
        if (to.isEmpty()) return LocateServer.error("LBAS052", "No recipient selected");
        long now = System.currentTimeMillis();
        for (User u : to) {
            Msg m = new Msg();
            m.id = newId();
            m.from = c.id;
            m.to = u.id;
            m.subject = r.f("subject", "");
            m.content = r.f("content", "");
            m.time = now;
            messages.add(m);
        }
        return new LinkedHashMap<>();
    }

    /** T22: marks the caller's received messages read. */
    Map<String, Object> markRead(User c, Req r) {
        for (String v : r.fAll("messageIDs")) {
            for (String id : v.split(",")) {
                Msg m = ownMessage(c, id);
                if (m != null && m.to == c.id) m.read = true;
            }
        }
        return new LinkedHashMap<>();
    }

    Map<String, Object> unreadCount(User c) {
        int inbox = 0;
        int req = 0;
        for (Msg m : messages) {
            if (m.to != c.id || m.read) continue;
            if (m.requestId > 0) req++;
            else inbox++;
        }
        return Json.obj("inboxMessageCount", inbox, "requestMessageCount", req);
    }

    // ---------------------------------------------------------------- location requests (PUT/POST locationrequests, T14)

    /** Creates a pending request and the message carrying it (incoming for the target, outgoing for the asker). */
    LocReq newRequest(User asker, User target, int frequency, long time) {
        LocReq lr = new LocReq();
        lr.id = newId();
        lr.asker = asker.id;
        lr.target = target.id;
        lr.status = 1;
        lr.frequency = frequency;
        lr.time = time;
        requests.add(lr);
        Msg m = new Msg();
        m.id = newId();
        m.from = asker.id;
        m.to = target.id;
        m.subject = "Location request";
        m.content = asker.fullName() + " asks to see your location.";
        m.time = time;
        m.requestId = lr.id;
        messages.add(m);
        return lr;
    }

    Map<String, Object> askLocation(User c, Req r) {
        User target = byMsisdn(r.f("msisdn", "").trim());
        if (target == null || target.asset || target.id == c.id) {
            return LocateServer.error("LBAS005", "No user can be asked with this number");
        }
        int status = requestStatus(c, target);
        if (status == 1) return LocateServer.error("LBAS03000001", "Already exists request");
        if (status == 2) return LocateServer.error("LBAS03300001", "Opposite permmision exists.");
        int frequency = (int) parseDouble(r.f("frequency", "10"), "frequency");
        newRequest(c, target, frequency, System.currentTimeMillis());
        return new LinkedHashMap<>();
    }

    /** T3: accept (status 2) or reject (removed) pending requests addressed to the caller. */
    Map<String, Object> answerLocationRequests(User c, Req r) {
        Map<String, Object> resp = new LinkedHashMap<>();
        for (Object o : list(r.json().get("locationRequests"))) {
            Map<String, Object> a = map(o);
            long id = num(a.getOrDefault("locationRequestId", 0L)).longValue();
            LocReq lr = null;
            for (LocReq x : requests) if (x.id == id && x.target == c.id) lr = x;
            if (lr == null || lr.status != 1) {
                resp = LocateServer.error("LBAS03100001", "The location request is no longer pending");
                continue;
            }
            if (bool(a.get("accept"))) lr.status = 2;
            else requests.remove(lr);
        }
        return Json.obj("answerLocationRequestsResp", resp);
    }

    /** T14: every other person with the caller's request status toward them (0 none, 1 pending, 2 accepted). */
    Map<String, Object> locationPermissions(User c) {
        List<Object> out = new ArrayList<>();
        for (User u : users.values()) {
            if (u.asset || u.id == c.id) continue;
            Map<String, Object> p = person(c, u);
            p.put("locationRequestStatus", requestStatus(c, u));
            out.add(p);
        }
        return Json.obj("users", out);
    }

    // ---------------------------------------------------------------- safety (T26, T27, T23)

    Map<String, Object> safetyList(User c) {
        if (!c.sendSafetyRequest) return LocateServer.error("LBAS061", "Not allowed to ask about safety");
        List<Object> out = new ArrayList<>();
        for (User u : users.values()) {
            if (u.asset || u.id == c.id) continue;
            Map<String, Object> m = Json.obj("name", u.name, "surname", u.surname, "msisdn", u.msisdn,
                    "userID", String.valueOf(u.id), "safetyUpdateTimestamp", u.safetyUpdateTimestamp,
                    "safetyStatus", u.safetyStatus);
            if (u.location() != null) m.put("location", u.location().json());
            out.add(m);
        }
        return Json.obj("safetyStatusResponses", out);
    }

    /** T27: targets are the userIds given, or everyone located within filterRadius metres of a point. */
    Map<String, Object> sendSafety(User c, Req r) {
        if (!c.sendSafetyRequest) return LocateServer.error("LBAS061", "Not allowed to ask about safety");
        List<User> targets = new ArrayList<>();
        if (!r.fAll("userIds").isEmpty()) {
            for (String id : r.fAll("userIds")) {
                User u;
                try {
                    u = users.get(Long.parseLong(id.trim()));
                } catch (NumberFormatException e) {
                    u = null;
                }
                if (u == null || u.asset) return LocateServer.error("LBAS005", "User not found: " + id);
                targets.add(u);
            }
        } else {
            double lat = parseDouble(r.f("filterLatitude", ""), "filterLatitude");
            double lng = parseDouble(r.f("filterLongitude", ""), "filterLongitude");
            double radius = parseDouble(r.f("filterRadius", ""), "filterRadius");
            for (User u : users.values()) {
                Fix f = u.location();
                if (!u.asset && u.id != c.id && f != null && distance(lat, lng, f.lat, f.lng) <= radius) targets.add(u);
            }
        }
        if (targets.isEmpty()) return LocateServer.error("LBAS060", "No users found to notify");
        long now = System.currentTimeMillis();
        for (User u : targets) {
            u.safetyStatus = 1;
            u.safetyUpdateTimestamp = now;
            safetyTokens.put(UUID.randomUUID().toString(), u.id);
        }
        return new LinkedHashMap<>();
    }

    /** T23: 2 safe or 3 not safe, for the session user or (without session) the notification token's owner. */
    Map<String, Object> updateSafety(User c, Req r) {
        int status = (int) parseDouble(r.f("safetyStatus", ""), "safetyStatus");
        if (status != 2 && status != 3) return LocateServer.error("LBAS062", "Safety status must be 2 or 3");
        User u = c;
        if (u == null) {
            Long id = safetyTokens.get(r.f("notificationToken", ""));
            if (id == null) return LocateServer.error("LBAS063", "Unknown notification token");
            u = users.get(id);
        }
        u.safetyStatus = status;
        u.safetyUpdateTimestamp = System.currentTimeMillis();
        return new LinkedHashMap<>();
    }
}

/** A tiny JSON reader and writer: objects are LinkedHashMaps, arrays Lists, numbers Long or Double. */
class Json {
    private final String s;
    private int i;

    private Json(String s) {
        this.s = s;
    }

    /** Builds an object from alternating keys and values. */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
        return m;
    }

    static Object parse(String text) {
        Json p = new Json(text);
        Object v = p.value();
        p.ws();
        if (p.i != text.length()) throw p.err();
        return v;
    }

    private Fail err() {
        return State.fail("LBAS100", "Malformed JSON at " + i);
    }

    private void ws() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    }

    private Object value() {
        ws();
        if (i >= s.length()) throw err();
        char c = s.charAt(i);
        if (c == '{') {
            Map<String, Object> m = new LinkedHashMap<>();
            i++;
            ws();
            if (s.charAt(i) == '}') {
                i++;
                return m;
            }
            while (true) {
                ws();
                if (s.charAt(i) != '"') throw err();
                String k = string();
                ws();
                if (s.charAt(i++) != ':') throw err();
                m.put(k, value());
                ws();
                char d = s.charAt(i++);
                if (d == '}') return m;
                if (d != ',') throw err();
            }
        }
        if (c == '[') {
            List<Object> l = new ArrayList<>();
            i++;
            ws();
            if (s.charAt(i) == ']') {
                i++;
                return l;
            }
            while (true) {
                l.add(value());
                ws();
                char d = s.charAt(i++);
                if (d == ']') return l;
                if (d != ',') throw err();
            }
        }
        if (c == '"') return string();
        for (String w : new String[]{"true", "false", "null"}) {
            if (s.startsWith(w, i)) {
                i += w.length();
                return w.equals("null") ? null : Boolean.valueOf(w);
            }
        }
        int start = i;
        while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
        String n = s.substring(start, i);
        if (n.isEmpty()) throw err();
        try {
            return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
        } catch (NumberFormatException e) {
            throw err();
        }
    }

    private String string() {
        StringBuilder b = new StringBuilder();
        i++;
        while (true) {
            if (i >= s.length()) throw err();
            char c = s.charAt(i++);
            if (c == '"') return b.toString();
            if (c != '\\') {
                b.append(c);
                continue;
            }
            char e = s.charAt(i++);
            switch (e) {
                case 'n': b.append('\n'); break;
                case 't': b.append('\t'); break;
                case 'r': b.append('\r'); break;
                case 'b': b.append('\b'); break;
                case 'f': b.append('\f'); break;
                case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                default: b.append(e);
            }
        }
    }

    static String write(Object o) {
        StringBuilder b = new StringBuilder();
        write(o, b);
        return b.toString();
    }

    private static void write(Object o, StringBuilder b) {
        if (o == null) {
            b.append("null");
        } else if (o instanceof Map<?, ?> m) {
            b.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : m.entrySet()) {
                if (!first) b.append(',');
                first = false;
                quote(String.valueOf(e.getKey()), b);
                b.append(':');
                write(e.getValue(), b);
            }
            b.append('}');
        } else if (o instanceof List<?> l) {
            b.append('[');
            for (int k = 0; k < l.size(); k++) {
                if (k > 0) b.append(',');
                write(l.get(k), b);
            }
            b.append(']');
        } else if (o instanceof Number || o instanceof Boolean) {
            b.append(o);
        } else {
            quote(o.toString(), b);
        }
    }

    private static void quote(String str, StringBuilder b) {
        b.append('"');
        for (char c : str.toCharArray()) {
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
            }
        }
        b.append('"');
    }
}
