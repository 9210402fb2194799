// Stand-in for the community web service that the eGate app talks to; used by the app's tests
// and its start command. Not the real service.
// It keeps everything in memory, loaded at start (and on reset()) from the data file that ships
// beside it (stubs/server/data.json), and computes each answer from that state and the request.
package stubserver;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommunityServer {
    public static final int DEFAULT_PORT = 8931;
    public static final String DEFAULT_DATA = "stubs/server/data.json";

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmssZ");
    private static final String API = "/api/v1/";
    private static final String REQUIRED = "This field is required.";
    private static final Pattern PHOTO_PATH = Pattern.compile("/media/photos/(\\d{1,9})\\.jpg");
    private static final Pattern EDIT_STAFF = Pattern.compile("POST svms/professional/(\\d{1,9})/");
    private static final Pattern NOTIFICATION = Pattern.compile("POST notification/(\\d{1,9})/");
    private static final Comparator<JsonObject> NEWEST_IN =
            Comparator.comparing((JsonObject v) -> instant(str(v, "in_time"))).reversed()
                    .thenComparing(v -> v.get("id").getAsInt(), Comparator.reverseOrder());
    private static final List<String> VISIT_KEYS = List.of("id", "name", "mobile", "gender", "status", "category",
            "reason", "professional_id", "unit_for", "units", "in_time", "in_gate", "in_rec_by", "out_time", "out_gate",
            "out_rec_by", "updated_at", "vehicle_type", "vehicle_no", "notes", "coming_from", "photo", "photo_id",
            "photo_time", "code");
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Path dataFile;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "community-server");
        t.setDaemon(true);
        return t;
    });

    // The state, guarded by this server object; load() fills it from the data file.
    private JsonArray communities;
    private JsonArray users;
    private final Map<String, String> sessions = new HashMap<>(); // sessionid -> username
    private final Map<Integer, Photo> photos = new HashMap<>();
    private final List<JsonObject> audit = new ArrayList<>();
    private int nextStaffId;
    private int nextVisitId;
    private int nextPhotoId;

    private record Photo(byte[] bytes, String time) {}

    /** A refusal, answered with its HTTP status and JSON body. */
    @SuppressWarnings("serial")
    private static final class ApiError extends RuntimeException {
        final int status;
        final transient JsonObject body;

        ApiError(int status, JsonObject body) {
            super(body.toString(), null, false, false);
            this.status = status;
            this.body = body;
        }
    }

    private CommunityServer(int port, Path dataFile) throws IOException {
        this.dataFile = dataFile;
        load();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    public static CommunityServer start(int port, Path dataFile) throws IOException {
        return new CommunityServer(port, dataFile);
    }

    /** The port it listens on (useful after start(0, ...)). */
    public int port() {
        return http.getAddress().getPort();
    }

    public synchronized void reset() {
        try {
            load();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public synchronized List<JsonObject> auditLogs() {
        List<JsonObject> copy = new ArrayList<>();
        audit.forEach(log -> copy.add(log.deepCopy()));
        return copy;
    }

    /** One of the user's notifications as it stands, or null. */
    public synchronized JsonObject notification(String username, int id) {
        JsonObject note = find(find(users, "username", username).getAsJsonArray("notifications"), id);
        return note == null ? null : note.deepCopy();
    }

    public static void main(String[] args) throws Exception {
        int port = DEFAULT_PORT;
        String data = DEFAULT_DATA;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[++i]);
                case "--data" -> data = args[++i];
                default -> throw new IllegalArgumentException("usage: CommunityServer [--port N] [--data PATH]");
            }
        }
        CommunityServer server = start(port, Path.of(data));
        System.out.println("Stand-in community service listening on http://127.0.0.1:" + server.port() + API
                + " (data: " + data + ")");
    }

    // ---- Seed data ----

    private synchronized void load() throws IOException {
        JsonObject root;
        try (Reader in = Files.newBufferedReader(dataFile, UTF_8)) {
            root = JsonParser.parseReader(in).getAsJsonObject();
        }
        resolveTimes(root, Instant.now());
        communities = root.getAsJsonArray("communities");
        users = root.getAsJsonArray("users");
        sessions.clear();
        photos.clear();
        audit.clear();
        nextStaffId = 1;
        nextVisitId = 1;
        nextPhotoId = 1;
        for (JsonObject c : objects(communities)) {
            for (JsonObject s : objects(c.getAsJsonArray("staff"))) {
                nextStaffId = Math.max(nextStaffId, s.get("id").getAsInt() + 1);
            }
            for (JsonObject v : objects(c.getAsJsonArray("visits"))) {
                nextVisitId = Math.max(nextVisitId, v.get("id").getAsInt() + 1);
                if (v.has("professional_id")) {
                    copyStaff(v, find(c.getAsJsonArray("staff"), v.get("professional_id").getAsInt()));
                }
                completeVisit(v);
                if (v.get("updated_at").isJsonNull()) {
                    v.add("updated_at", v.get("out_time").isJsonNull() ? v.get("in_time") : v.get("out_time"));
                }
            }
        }
    }

    /** Replaces every {"min_ago": N} in the seed with the time N minutes before now. */
    private static JsonElement resolveTimes(JsonElement e, Instant now) {
        if (e.isJsonObject() && e.getAsJsonObject().size() == 1 && e.getAsJsonObject().has("min_ago")) {
            long minutes = e.getAsJsonObject().get("min_ago").getAsLong();
            return new JsonPrimitive(format(now.minus(minutes, ChronoUnit.MINUTES)));
        } else if (e.isJsonObject()) {
            e.getAsJsonObject().entrySet().forEach(m -> m.setValue(resolveTimes(m.getValue(), now)));
        } else if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) {
                a.set(i, resolveTimes(a.get(i), now));
            }
        }
        return e;
    }

    /** Gives a visit every member it keeps: "" for absent strings, null for absent times and links. */
    private static void completeVisit(JsonObject v) {
        for (String key : VISIT_KEYS) {
            boolean link = key.matches("professional_id|in_.*|out_.*|updated_at|photo_.*|code");
            if (!v.has(key) && !key.equals("photo")) {
                v.add(key, key.equals("units") ? new JsonArray() : link ? JsonNull.INSTANCE : new JsonPrimitive(""));
            }
        }
    }

    /** Fills a staff visit with the staff member's details. */
    private static void copyStaff(JsonObject v, JsonObject staff) {
        JsonArray categories = staff.getAsJsonArray("categories");
        v.addProperty("professional_id", staff.get("id").getAsInt());
        v.addProperty("name", fullName(staff));
        v.addProperty("mobile", str(staff, "mobile"));
        v.addProperty("gender", str(staff, "gender"));
        v.addProperty("category", categories.isEmpty() ? "" : categories.get(0).getAsString());
        v.addProperty("unit_for", str(staff, "unit_for"));
        v.add("units", staff.getAsJsonArray("units").deepCopy());
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) {
        try (ex) {
            List<String> cookies = List.of();
            String type = "application/json; charset=utf-8";
            int code = 200;
            byte[] body;
            try {
                Request req = new Request(ex);
                cookies = req.setCookies;
                synchronized (this) {
                    Matcher m = PHOTO_PATH.matcher(req.path);
                    Photo photo = m.matches() && req.method.equals("GET") ? photos.get(Integer.valueOf(m.group(1)))
                            : null;
                    type = photo != null ? "image/jpeg" : type;
                    body = photo != null ? photo.bytes() : dispatch(req).toString().getBytes(UTF_8);
                }
            } catch (ApiError e) {
                code = e.status;
                body = e.body.toString().getBytes(UTF_8);
            } catch (IOException e) {
                code = 400;
                body = refusal(400, "__all__", "Unreadable request: " + e.getMessage()).body.toString().getBytes(UTF_8);
            } catch (RuntimeException | Error e) {
                e.printStackTrace();
                code = 500;
                body = status("ERROR", "Internal error: " + e).toString().getBytes(UTF_8);
            }
            ex.getResponseHeaders().set("Content-Type", type);
            cookies.forEach(c -> ex.getResponseHeaders().add("Set-Cookie", c));
            ex.sendResponseHeaders(code, body.length);
            ex.getResponseBody().write(body);
        } catch (IOException e) {
            // The client went away; nothing more to do.
        }
    }

    private JsonObject dispatch(Request req) {
        String path = req.path.endsWith("/") ? req.path : req.path + "/";
        String route = path.startsWith(API) ? req.method + " " + path.substring(API.length()) : "";
        Matcher edit = EDIT_STAFF.matcher(route);
        if (edit.matches()) {
            JsonObject c = community(auth(req));
            JsonObject staff = find(c.getAsJsonArray("staff"), Integer.parseInt(edit.group(1)));
            if (staff == null) {
                throw refusal(404, "__all__", "No such staff member");
            }
            return ok(saveStaff(req, c, staff));
        }
        Matcher read = NOTIFICATION.matcher(route);
        if (read.matches()) {
            return markRead(req, auth(req), Integer.parseInt(read.group(1)));
        }
        return switch (route) {
            case "POST account/login/" -> login(req);
            case "GET account/profile/" -> ok(profile(auth(req)));
            case "POST account/logout/" -> logout(req);
            case "POST account/cur-community/" -> setCurrent(req, auth(req));
            case "GET society/units/" -> list(community(auth(req)).getAsJsonArray("units").deepCopy());
            case "GET society/residents/" -> residents(community(auth(req)));
            case "GET svms/vendors/" -> byStatus(req, community(auth(req)), "vendors");
            case "GET svms/professionals/" -> byStatus(req, community(auth(req)), "staff");
            case "POST svms/professionals/add/" -> ok(saveStaff(req, community(auth(req)), null));
            case "GET egate/visitors/" -> visitors(req, community(auth(req)));
            case "GET egate/visitor/lookup/" -> lookup(req, community(auth(req)));
            case "POST egate/checkin/" -> checkin(req, auth(req));
            case "POST egate/checkout/" -> checkout(req, auth(req));
            case "POST audit/add/" -> auditAdd(req, auth(req));
            case "POST ping/" -> ping(auth(req));
            default -> throw refusal(404, "__all__", "No such path: " + req.method + " " + req.path);
        };
    }

    /** The session's user; for a POST also checks the CSRF token. */
    private JsonObject auth(Request req) {
        String username = sessions.get(req.cookies.getOrDefault("sessionid", ""));
        if (username == null) {
            throw new ApiError(403, status("ERR_NO_LOGGED_USER", "Not logged in"));
        }
        String cookie = req.cookies.getOrDefault("csrftoken", "");
        if (req.method.equals("POST") && (cookie.isEmpty()
                || !(cookie.equals(req.csrfHeader) || cookie.equals(req.field("csrfmiddlewaretoken"))))) {
            throw new ApiError(403, status("ERROR", "CSRF check failed"));
        }
        return find(users, "username", username);
    }

    /** The user's current community. */
    private JsonObject community(JsonObject user) {
        JsonObject c = find(communities, "code", str(user, "cur_community"));
        if (c == null) {
            throw refusal(400, "__all__", "No community selected");
        }
        return c;
    }

    // ---- Account, audit, notifications ----

    private JsonObject login(Request req) {
        check(require(req, new JsonObject(), "userid", "password"));
        JsonObject user = find(users, "username", req.field("userid"));
        if (user == null || !str(user, "password").equals(req.field("password"))) {
            throw refusal(400, "__all__", "Invalid user id or password");
        }
        sessions.remove(req.cookies.getOrDefault("sessionid", ""));
        String sessionId = token();
        sessions.put(sessionId, str(user, "username"));
        req.setCookies.add("sessionid=" + sessionId + "; Path=/");
        req.setCookies.add("csrftoken=" + token() + "; Path=/");
        return ok(profile(user));
    }

    private JsonObject logout(Request req) {
        auth(req);
        sessions.remove(req.cookies.get("sessionid"));
        req.setCookies.add("sessionid=; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT; Path=/");
        return ok(new JsonObject());
    }

    private JsonObject profile(JsonObject user) {
        JsonObject p = new JsonObject();
        for (String key : List.of("username", "first_name", "last_name", "email", "gender")) {
            p.addProperty(key, str(user, key));
        }
        if (!str(user, "mobile").isEmpty()) { // the key is left out when the user has no mobile
            p.addProperty("mobile", str(user, "mobile"));
        }
        JsonArray list = new JsonArray();
        for (JsonObject m : objects(user.getAsJsonArray("memberships"))) {
            JsonObject c = find(communities, m.get("community").getAsInt());
            JsonObject out = new JsonObject();
            for (String key : List.of("id", "name", "code", "gates")) {
                out.add(key, c.get(key).deepCopy());
            }
            out.add("roles", m.get("roles").deepCopy()); // the user's roles in this community
            out.add("config", c.get("config").deepCopy());
            list.add(out);
        }
        p.add("communities", list);
        boolean hasCurrent = find(communities, "code", str(user, "cur_community")) != null;
        p.addProperty("cur_community", hasCurrent ? str(user, "cur_community") : "");
        p.addProperty("cur_gate", hasCurrent ? str(user, "cur_gate") : "");
        return p;
    }

    private JsonObject setCurrent(Request req, JsonObject user) {
        JsonObject errors = require(req, new JsonObject(), "community", "gate");
        String code = req.field("community");
        JsonObject c = find(communities, "code", code);
        boolean member = c != null && objects(user.getAsJsonArray("memberships")).stream()
                .anyMatch(m -> m.get("community").getAsInt() == c.get("id").getAsInt());
        if (!code.isEmpty() && !member) {
            addError(errors, "community", "Not a member of this community");
        }
        JsonObject gate = !member ? null : objects(c.getAsJsonArray("gates")).stream()
                .filter(g -> str(g, "name").equalsIgnoreCase(req.field("gate"))).findFirst().orElse(null);
        if (member && gate == null && !req.field("gate").isEmpty()) {
            addError(errors, "gate", "No such gate");
        }
        check(errors);
        user.addProperty("cur_community", code);
        user.addProperty("cur_gate", str(gate, "name"));
        return ok(new JsonObject());
    }

    private JsonObject auditAdd(Request req, JsonObject user) {
        JsonObject c = community(user);
        check(require(req, new JsonObject(), "log"));
        JsonObject log = parseObject(req.field("log"));
        if (log == null) {
            throw refusal(400, "log", "Enter a valid JSON object.");
        }
        log.addProperty("username", str(user, "username"));
        log.addProperty("community", str(c, "code"));
        audit.add(log);
        return ok(new JsonObject());
    }

    private JsonObject ping(JsonObject user) {
        List<JsonObject> notes = objects(user.getAsJsonArray("notifications"));
        notes.sort(Comparator.comparing((JsonObject n) -> instant(str(n, "created_at"))).reversed());
        JsonArray data = new JsonArray();
        for (JsonObject n : notes) {
            if (val(n, "read_at").isJsonNull()) { // only the unread ones are offered
                data.add(n.deepCopy());
            }
        }
        JsonObject notifications = new JsonObject();
        notifications.add("_data", data);
        JsonObject answer = ok(new JsonObject());
        answer.add("notifications", notifications);
        return answer;
    }

    /** Records when the user read one of their own notifications. */
    private JsonObject markRead(Request req, JsonObject user, int id) {
        JsonObject note = find(user.getAsJsonArray("notifications"), id);
        if (note == null) {
            throw refusal(404, "__all__", "No such notification");
        }
        JsonObject errors = require(req, new JsonObject(), "action");
        checkChoice(req, errors, "action", "read");
        check(errors);
        if (val(note, "read_at").isJsonNull()) {
            note.addProperty("read_at", format(Instant.now()));
        }
        return ok(new JsonObject());
    }

    // ---- Society and staff ----

    private JsonObject residents(JsonObject c) {
        JsonArray out = new JsonArray();
        for (JsonObject r : objects(c.getAsJsonArray("residents"))) {
            JsonObject o = r.deepCopy();
            o.add("unit", find(c.getAsJsonArray("units"), r.get("unit").getAsInt()).deepCopy());
            o.add("vehicles", r.has("vehicles") ? o.get("vehicles") : new JsonArray());
            o.add("photo", JsonNull.INSTANCE);
            out.add(o);
        }
        return list(out);
    }

    /** The community's vendors or staff, only those of the "status" asked for if any. */
    private JsonObject byStatus(Request req, JsonObject c, String kind) {
        JsonArray out = new JsonArray();
        for (JsonObject o : objects(c.getAsJsonArray(kind))) {
            if (req.field("status").isEmpty() || req.field("status").equals(str(o, "status"))) {
                out.add(kind.equals("staff") ? staffJson(c, o) : o.deepCopy());
            }
        }
        return list(out);
    }

    private static JsonObject staffJson(JsonObject c, JsonObject s) {
        JsonObject vendor = val(s, "vendor").isJsonNull() ? null
                : find(c.getAsJsonArray("vendors"), s.get("vendor").getAsInt());
        JsonObject o = new JsonObject();
        o.add("id", s.get("id"));
        o.addProperty("name", fullName(s));
        for (String key : List.of("first_name", "last_name", "mobile", "gender")) {
            o.addProperty(key, str(s, key));
        }
        o.add("vendor", val(s, "vendor"));
        o.addProperty("vendor_name", str(vendor, "name"));
        o.addProperty("status", str(s, "status"));
        o.addProperty("unit_for", str(s, "unit_for"));
        o.add("units", units(c, s.getAsJsonArray("units"), false));
        o.add("categories", s.get("categories").deepCopy());
        o.add("is_in", val(s, "is_in"));
        o.add("seen_at", val(s, "seen_at"));
        o.add("photo", JsonNull.INSTANCE);
        return o;
    }

    /** Adds (staff == null) or edits a staff member from the form; answers the Staff object. */
    private JsonObject saveStaff(Request req, JsonObject c, JsonObject staff) {
        JsonObject errors = require(req, new JsonObject(), "first_name", "last_name", "mobile", "gender", "category");
        checkChoice(req, errors, "gender", "M", "F");
        Integer vendor = parseId(req.field("vendor"));
        if (!req.field("vendor").isEmpty() && (vendor == null || find(c.getAsJsonArray("vendors"), vendor) == null)) {
            addError(errors, "vendor", choiceMessage(req.field("vendor")));
        }
        JsonArray units = unitsField(req, c, errors);
        checkChoice(req, errors, "status", "active", "inactive");
        check(errors);
        if (staff == null) {
            staff = new JsonObject();
            staff.addProperty("id", nextStaffId++);
            staff.addProperty("status", "active");
            staff.add("is_in", JsonNull.INSTANCE);
            staff.add("seen_at", JsonNull.INSTANCE);
            c.getAsJsonArray("staff").add(staff);
        }
        for (String key : List.of("first_name", "last_name", "gender", "unit_for", "status")) {
            if (!req.field(key).isEmpty()) {
                staff.addProperty(key, req.field(key));
            }
        }
        staff.addProperty("mobile", mobile(req.field("mobile")));
        staff.add("vendor", vendor == null ? JsonNull.INSTANCE : new JsonPrimitive(vendor));
        staff.add("units", units);
        staff.add("categories", new JsonArray());
        staff.getAsJsonArray("categories").add(req.field("category"));
        return staffJson(c, staff);
    }

    /** Checks unit_for and units; answers the unit ids to keep ([] unless unit_for is "units"). */
    private static JsonArray unitsField(Request req, JsonObject c, JsonObject errors) {
        require(req, errors, "unit_for");
        checkChoice(req, errors, "unit_for", "units", "common", "society");
        JsonArray ids = new JsonArray();
        if (req.field("unit_for").equals("units") && req.all("units").isEmpty()) {
            addError(errors, "units", REQUIRED);
        }
        for (String sent : req.field("unit_for").equals("units") ? req.all("units") : List.<String>of()) {
            Integer id = parseId(sent);
            if (id == null || find(c.getAsJsonArray("units"), id) == null) {
                addError(errors, "units", choiceMessage(sent));
            } else if (!ids.contains(new JsonPrimitive(id))) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** The Unit objects for unit ids; a visit's units also carry "approval" (none is ever asked for here: ""). */
    private static JsonArray units(JsonObject c, JsonArray ids, boolean ofVisit) {
        JsonArray out = new JsonArray();
        for (JsonElement id : ids) {
            out.add(find(c.getAsJsonArray("units"), id.getAsInt()).deepCopy());
            if (ofVisit) {
                out.get(out.size() - 1).getAsJsonObject().addProperty("approval", "");
            }
        }
        return out;
    }

    // ---- Visits ----

    private static JsonObject visitJson(JsonObject c, JsonObject v, String host) {
        String url = "http://" + host + "/media/photos/" + str(v, "photo_id") + ".jpg";
        JsonObject photo = new JsonObject();
        photo.addProperty("small", url);
        photo.addProperty("thumbnail", url);
        JsonObject o = new JsonObject();
        for (String key : VISIT_KEYS) {
            switch (key) {
                case "units" -> o.add(key, units(c, v.getAsJsonArray("units"), true));
                case "photo" -> o.add(key, v.get("photo_id").isJsonNull() ? JsonNull.INSTANCE : photo);
                default -> o.add(key, v.get(key).deepCopy());
            }
        }
        return o;
    }

    private JsonObject visitors(Request req, JsonObject c) {
        JsonObject errors = new JsonObject();
        String since = req.field("time").isEmpty() ? null : timeField(req, errors);
        check(errors);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject v : objects(c.getAsJsonArray("visits"))) {
            if (!str(v, "status").equals("sched")
                    && (since == null || !instant(str(v, "updated_at")).isBefore(instant(since)))) {
                found.add(v);
            }
        }
        found.sort(NEWEST_IN);
        JsonArray out = new JsonArray();
        found.forEach(v -> out.add(visitJson(c, v, req.host)));
        return list(out);
    }

    private JsonObject lookup(Request req, JsonObject c) {
        String code = req.field("code");
        String mobile = last10(req.field("mobile"));
        String name = req.field("name").toLowerCase(Locale.ROOT);
        JsonObject best = null;
        for (JsonObject v : objects(c.getAsJsonArray("visits"))) {
            boolean scheduled = str(v, "status").equals("sched");
            boolean match = !code.isEmpty()
                    ? scheduled && code.equals(str(v, "code"))
                    : !scheduled && val(v, "professional_id").isJsonNull() && mobile.equals(last10(str(v, "mobile")))
                            && str(v, "name").toLowerCase(Locale.ROOT).startsWith(name);
            if (match && (best == null || scheduled || NEWEST_IN.compare(v, best) < 0)) {
                best = v;
            }
        }
        return ok(best == null ? new JsonObject() : visitJson(c, best, req.host));
    }

    private JsonObject checkin(Request req, JsonObject user) {
        JsonObject c = community(user);
        if (!req.field("professional").isEmpty()) {
            return staffCheckin(req, user, c);
        }
        String code = req.field("code");
        JsonObject errors = code.isEmpty() ? require(req, new JsonObject(), "name", "mobile", "gender", "category")
                : new JsonObject();
        JsonObject scheduled = objects(c.getAsJsonArray("visits")).stream()
                .filter(v -> str(v, "status").equals("sched") && !code.isEmpty() && code.equals(str(v, "code")))
                .findFirst().orElse(null);
        if (!code.isEmpty() && scheduled == null) {
            addError(errors, "code", "No scheduled visit with this code");
        }
        checkChoice(req, errors, "gender", "M", "F");
        JsonArray units = unitsField(req, c, errors);
        checkVehicle(req, errors, str(scheduled, "vehicle_no"));
        byte[] upload = req.files.get("photo");
        Integer photoId = upload != null ? null : parseId(req.field("photo_id"));
        if (upload == null && !req.field("photo_id").isEmpty() && !photos.containsKey(photoId)) {
            addError(errors, "photo_id", "No such photo");
        }
        String time = timeField(req, errors);
        check(errors);

        if (upload != null) {
            photoId = nextPhotoId++;
            photos.put(photoId, new Photo(upload, time));
        }
        JsonObject v = scheduled != null ? scheduled : newVisit(c);
        v.addProperty("unit_for", req.field("unit_for"));
        v.add("units", units);
        for (String key : List.of("name", "mobile", "gender", "category", "vehicle_type", "vehicle_no", "notes",
                "coming_from")) {
            if (!req.field(key).isEmpty()) {
                v.addProperty(key, key.equals("mobile") ? mobile(req.field(key)) : req.field(key));
            }
        }
        if (photoId != null) {
            v.addProperty("photo_id", photoId);
            v.addProperty("photo_time", photos.get(photoId).time());
        }
        stamp(v, "in", user, time);
        return ok(visitJson(c, v, req.host));
    }

    private JsonObject staffCheckin(Request req, JsonObject user, JsonObject c) {
        Integer id = parseId(req.field("professional"));
        JsonObject staff = id == null ? null : find(c.getAsJsonArray("staff"), id);
        if (staff == null) {
            throw refusal(404, "professional", "No such staff member");
        }
        JsonObject errors = new JsonObject();
        checkVehicle(req, errors, "");
        String time = timeField(req, errors);
        check(errors);
        JsonObject v = newVisit(c);
        copyStaff(v, staff);
        v.addProperty("vehicle_type", req.field("vehicle_type"));
        v.addProperty("vehicle_no", req.field("vehicle_no"));
        stamp(v, "in", user, time);
        staff.addProperty("is_in", true);
        staff.addProperty("seen_at", time);
        return ok(visitJson(c, v, req.host));
    }

    private JsonObject checkout(Request req, JsonObject user) {
        JsonObject c = community(user);
        check(require(req, new JsonObject(), "visitor"));
        Integer id = parseId(req.field("visitor"));
        JsonObject v = id == null ? null : find(c.getAsJsonArray("visits"), id);
        if (v == null) {
            throw refusal(404, "visitor", "No such visitor");
        } else if (!str(v, "status").equals("in")) {
            throw refusal(400, "__all__", str(v, "status").equals("out") ? "Visitor has already checked out"
                    : "Visitor has not checked in");
        }
        JsonObject errors = new JsonObject();
        String time = timeField(req, errors);
        check(errors);
        stamp(v, "out", user, time);
        JsonObject staff = val(v, "professional_id").isJsonNull() ? null
                : find(c.getAsJsonArray("staff"), v.get("professional_id").getAsInt());
        if (staff != null) {
            staff.addProperty("is_in", false);
            staff.addProperty("seen_at", time);
        }
        return ok(visitJson(c, v, req.host));
    }

    private JsonObject newVisit(JsonObject c) {
        JsonObject v = new JsonObject();
        v.addProperty("id", nextVisitId++);
        v.addProperty("status", "sched");
        completeVisit(v);
        c.getAsJsonArray("visits").add(v);
        return v;
    }

    /** Records a check-in ("in") or check-out ("out") at the user's current gate. */
    private static void stamp(JsonObject v, String side, JsonObject user, String time) {
        v.addProperty("status", side);
        v.addProperty(side + "_time", time);
        v.addProperty(side + "_gate", str(user, "cur_gate"));
        v.addProperty(side + "_rec_by", fullName(user));
        v.addProperty("updated_at", format(Instant.now()));
    }

    // ---- Answers and refusals ----

    /** {"_status":"SUCCESS"} followed by the fields. */
    private static JsonObject ok(JsonObject fields) {
        JsonObject answer = status("SUCCESS", null);
        fields.entrySet().forEach(e -> answer.add(e.getKey(), e.getValue()));
        return answer;
    }

    private static JsonObject list(JsonArray data) {
        JsonObject answer = status("SUCCESS", null);
        answer.add("_data", data);
        return answer;
    }

    private static JsonObject status(String status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("_status", status);
        if (message != null) {
            o.addProperty("_message", message);
        }
        return o;
    }

    private static ApiError refusal(int code, String field, String message) {
        return refusal(code, addError(new JsonObject(), field, message));
    }

    private static ApiError refusal(int code, JsonObject errors) {
        Map.Entry<String, JsonElement> first = errors.entrySet().iterator().next();
        String message = first.getValue().getAsJsonArray().get(0).getAsString();
        JsonObject body = status("ERROR", first.getKey().equals("__all__") ? message : first.getKey() + ": " + message);
        body.add("_errors", errors);
        return new ApiError(code, body);
    }

    private static JsonObject addError(JsonObject errors, String field, String message) {
        if (!errors.has(field)) {
            errors.add(field, new JsonArray());
        }
        errors.getAsJsonArray(field).add(message);
        return errors;
    }

    /** Refuses with 400 when any error was recorded. */
    private static void check(JsonObject errors) {
        if (errors.size() > 0) {
            throw refusal(400, errors);
        }
    }

    private static JsonObject require(Request req, JsonObject errors, String... fields) {
        for (String field : fields) {
            if (req.field(field).isEmpty()) {
                addError(errors, field, REQUIRED);
            }
        }
        return errors;
    }

    /** A non-blank field must be one of the choices. */
    private static void checkChoice(Request req, JsonObject errors, String field, String... choices) {
        if (!req.field(field).isEmpty() && !List.of(choices).contains(req.field(field))) {
            addError(errors, field, choiceMessage(req.field(field)));
        }
    }

    /** A vehicle type must be a choice, and needs a number unless the visit already has one. */
    private static void checkVehicle(Request req, JsonObject errors, String knownNo) {
        checkChoice(req, errors, "vehicle_type", "2w", "4w");
        if (!req.field("vehicle_type").isEmpty() && req.field("vehicle_no").isEmpty() && knownNo.isEmpty()) {
            addError(errors, "vehicle_no", REQUIRED);
        }
    }

    private static String choiceMessage(String value) {
        return "Select a valid choice. " + value + " is not one of the available choices.";
    }

    // ---- Values ----

    /** The "time" field as a UTC time string, or null after recording an error. */
    private static String timeField(Request req, JsonObject errors) {
        try {
            return format(instant(req.field("time")));
        } catch (DateTimeParseException e) {
            addError(errors, "time", req.field("time").isEmpty() ? REQUIRED : "Enter a valid date/time.");
            return null;
        }
    }

    private static Instant instant(String time) {
        return OffsetDateTime.parse(time, TIME).toInstant();
    }

    private static String format(Instant time) {
        return TIME.format(time.truncatedTo(ChronoUnit.SECONDS).atOffset(ZoneOffset.UTC));
    }

    /** Parses a JSON object strictly (Gson's JsonParser is lenient); null when it is not one. */
    private static JsonObject parseObject(String text) {
        try {
            JsonReader reader = new JsonReader(new StringReader(text));
            JsonElement e = new Gson().getAdapter(JsonElement.class).read(reader);
            return e.isJsonObject() && reader.peek() == JsonToken.END_DOCUMENT ? e.getAsJsonObject() : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** "+91" and the digits when 10 digits are sent, else as sent. */
    private static String mobile(String sent) {
        String compact = sent.replaceAll("[\\s-]", "");
        return compact.matches("\\d{10}") ? "+91" + compact : sent;
    }

    private static String last10(String mobile) {
        String digits = mobile.replaceAll("\\D", "");
        return digits.substring(Math.max(0, digits.length() - 10));
    }

    private static Integer parseId(String text) {
        return text.matches("\\d{1,9}") ? Integer.valueOf(text) : null;
    }

    private static String token() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    private static String fullName(JsonObject person) {
        return (str(person, "first_name") + " " + str(person, "last_name")).trim();
    }

    /** A member's value; JSON null when the object or the member is absent. */
    private static JsonElement val(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null ? JsonNull.INSTANCE : e;
    }

    /** A member as a string; "" when the object or the member is absent or null. */
    private static String str(JsonObject o, String key) {
        return val(o, key).isJsonNull() ? "" : val(o, key).getAsString();
    }

    private static List<JsonObject> objects(JsonArray array) {
        List<JsonObject> out = new ArrayList<>();
        array.forEach(e -> out.add(e.getAsJsonObject()));
        return out;
    }

    private static JsonObject find(JsonArray array, int id) {
        return find(array, "id", String.valueOf(id));
    }

    /** The first object whose member key has the (non-empty) value, or null. */
    private static JsonObject find(JsonArray array, String key, String value) {
        return objects(array).stream().filter(o -> !value.isEmpty() && value.equals(str(o, key)))
                .findFirst().orElse(null);
    }
}
