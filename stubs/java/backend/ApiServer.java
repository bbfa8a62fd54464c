/* Stand-in for the app's REST backend (not to be had here): a small working server on the JDK's HTTP server and Gson.
 * It keeps everything in memory, seeded from seed.json beside it (federations, dive centres with their sites, the
 * notification labels, the static pages), and serves every endpoint of remote/APIService that the app calls, with the
 * rules read from the app's calls: accounts and tokens, profiles and pictures, dive sessions, buddies, reviews,
 * conversations and the notifications that arise from them. Errors answer {"message": ...}. */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class ApiServer {

    static final double DEFAULT_RADIUS_KM = 50;
    static final int DEFAULT_PAGE_SIZE = 25;
    static final List<String> SESSION_TYPES = List.of("all", "apnée", "bouteille-autonome", "bouteille-encadrée");
    static final List<String> DIVER_TYPES = List.of("both", "bouteille", "apnée");
    static final String EMAIL = "(?i)^[\\w.+-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
    // the notification kinds raised here (their labels are in seed.json)
    static final String N_MESSAGE = "new_message", N_REVIEW = "new_review", N_PARTICIPANT = "new_diver",
            N_SESSION_NEAR = "new_diving_session", N_REMINDER = "diving_session_reminder";
    static final Gson GSON = new Gson();

    private final HttpServer server;
    private final ExecutorService executor;

    // the store
    private final Map<String, JsonObject> divers = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final List<JsonObject> federations = new ArrayList<>();
    private final Map<String, JsonObject> centers = new LinkedHashMap<>();
    private final Map<String, JsonObject> sessions = new LinkedHashMap<>();
    private final List<JsonObject> reviews = new ArrayList<>();
    private final Map<String, JsonObject> conversations = new LinkedHashMap<>();
    private final List<JsonObject> notifications = new ArrayList<>();
    private final Map<String, List<JsonObject>> listed = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private JsonObject labels, pages;

    private ApiServer(int port) throws IOException {
        loadSeed();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "api-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public static ApiServer start(int port) {
        try {
            return new ApiServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the API stand-in on port " + port, e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) {
        ApiServer api = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(api.baseUrl());
        try {
            Thread.currentThread().join(); // serve until the process is stopped
        } catch (InterruptedException e) {
            api.stop();
        }
    }

    private void loadSeed() throws IOException {
        InputStream in = ApiServer.class.getResourceAsStream("seed.json");
        if (in == null) throw new IOException("seed.json is not on the class path beside ApiServer");
        JsonObject seed;
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            seed = GSON.fromJson(reader, JsonObject.class);
        }
        labels = seed.getAsJsonObject("notificationLabels");
        pages = seed.getAsJsonObject("pages");
        for (JsonObject f : objects(seed.getAsJsonArray("federations"))) {
            f.addProperty("_id", newId());
            federations.add(f);
            seedPicture(s(f, "picture"));
        }
        for (JsonObject c : objects(seed.getAsJsonArray("divingCenters"))) {
            c.addProperty("_id", newId());
            centers.put(s(c, "_id"), c);
            for (JsonElement p : c.getAsJsonArray("pictures")) seedPicture(p.getAsString());
            for (JsonObject site : objects(c.getAsJsonArray("divingSites"))) seedPicture(s(site, "picture"));
        }
    }

    /** Seeded pictures are small images made here, served like uploaded ones. */
    private void seedPicture(String path) {
        if (path != null && !files.containsKey(path)) files.put(path, png(path));
    }

    // ---------------------------------------------------------------- HTTP plumbing

    static class ApiError extends RuntimeException {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** A reply other than a 200 JSON body. */
    record Reply(int status, String type, byte[] body) {
    }

    static class Part {
        String name, filename, type;
        byte[] data;

        String text() {
            return new String(data, StandardCharsets.UTF_8).trim();
        }
    }

    class Req {
        String method, contentType, auth, id;
        List<String> path = new ArrayList<>();
        Map<String, String> query;
        byte[] body;
        Map<String, List<Part>> parts;
        JsonObject json;

        /** The diver of a valid Bearer token, else 401. */
        JsonObject me() {
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
            JsonObject d = token == null ? null : divers.get(tokens.get(token));
            if (d == null) throw new ApiError(401, "Unauthorized: a valid Bearer token is required");
            return d;
        }

        String myId() {
            return s(me(), "_id");
        }

        int page() {
            return Math.max(1, intOr(query.get("page"), 1));
        }

        int pageSize() {
            return Math.max(1, intOr(query.get("pageSize"), DEFAULT_PAGE_SIZE));
        }

        boolean multipart() {
            return contentType.startsWith("multipart/");
        }

        Map<String, List<Part>> parts() {
            if (parts == null) parts = parseMultipart(body, contentType);
            return parts;
        }

        String part(String name) {
            return parts().containsKey(name) ? parts().get(name).get(0).text() : null;
        }

        List<String> partList(String name) {
            List<String> out = new ArrayList<>();
            for (Part p : parts().getOrDefault(name, List.of())) out.add(p.text());
            return out;
        }

        JsonObject json() {
            try {
                if (json == null) json = GSON.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
            } catch (RuntimeException e) {
                throw new ApiError(400, "The body is not a JSON object");
            }
            return json == null ? json = new JsonObject() : json;
        }

        Map<String, String> form() {
            return parseQuery(new String(body, StandardCharsets.UTF_8));
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req r = new Req();
            r.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            for (String seg : ex.getRequestURI().getRawPath().split("/"))
                if (!seg.isEmpty()) r.path.add(URLDecoder.decode(seg, StandardCharsets.UTF_8));
            r.query = parseQuery(ex.getRequestURI().getRawQuery());
            r.contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            r.auth = ex.getRequestHeaders().getFirst("Authorization");
            try (InputStream in = ex.getRequestBody()) {
                r.body = in.readAllBytes();
            }
            synchronized (this) {
                Object out = route(r);
                reply = out instanceof Reply ? (Reply) out : new Reply(200, "application/json; charset=utf-8",
                        GSON.toJson((JsonElement) out).getBytes(StandardCharsets.UTF_8));
            }
        } catch (ApiError e) {
            reply = error(e.status, e.getMessage());
        } catch (RuntimeException e) {
            reply = error(500, "Internal error: " + e);
        }
        ex.getResponseHeaders().set("Content-Type", reply.type());
        ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(reply.body());
        }
        ex.close();
    }

    private static Reply error(int status, String message) {
        return new Reply(status, "application/json; charset=utf-8", obj("message", message).toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The routes, most specific first; the authed ones check the Bearer token before anything else. */
    private final Map<String, Function<Req, Object>> routes = new LinkedHashMap<>();

    {
        routes.put("POST auth/local", this::login);
        routes.put("POST password/reset", this::resetPassword);
        routes.put("GET search", this::search);
        routes.put("POST divers", this::register);
        routes.put("GET divingFederations", this::federations);
        routes.put("GET static/html/*", r -> page(r.id));
        routes.put("GET uploads/*", this::file);
        routes.put("GET uploads/seed/*", this::file);
        authed("GET notifications", r -> labels);
        authed("GET divers/me", r -> meView(r.me()));
        authed("GET divers/stats", this::stats);
        authed("GET divers/divingSessions", this::joinedSessions);
        authed("GET divers/divingPropositions", this::proposedSessions);
        authed("GET divers/binomes", this::buddies);
        authed("GET divers/conversations", this::myConversations);
        authed("GET divers/notifications", this::myNotifications);
        authed("GET divers/notifications/count", r -> obj("count", unread(r.me()).size()));
        authed("GET divers/*", r -> diverProfile(r.me(), diver(r.id)));
        authed("PUT divers/*", this::updateDiver);
        authed("GET divers/*/reviews", r -> reviewsOf(r, "diver", diver(r.id)));
        authed("PUT divers/*/rate", r -> rate(r, "diver", diver(r.id)));
        authed("GET divingCenters/*", r -> centerView(center(r.id), r.myId()));
        authed("GET divingCenters/*/reviews", r -> reviewsOf(r, "center", center(r.id)));
        authed("PUT divingCenters/*/rate", r -> rate(r, "center", center(r.id)));
        authed("GET divingCenters/*/divingSites", this::divingSites);
        authed("POST divingSessions", this::createSession);
        authed("GET divingSessions/*", r -> sessionView(session(r.id), r.myId()));
        authed("PUT divingSessions/*", this::updateSession);
        authed("DELETE divingSessions/*", this::deleteSession);
        authed("PUT divingSessions/*/subscribe", this::subscribe);
        authed("PUT divingSessions/*/unsubscribe", this::unsubscribe);
        authed("GET conversations/*", this::conversation);
        authed("PUT conversations/*/message", this::sendMessage);
        authed("POST conversations/message", this::firstMessage);
    }

    private void authed(String route, Function<Req, Object> handler) {
        routes.put(route, r -> {
            r.me();
            return handler.apply(r);
        });
    }

    private Object route(Req r) {
        for (Map.Entry<String, Function<Req, Object>> e : routes.entrySet()) {
            String[] method = e.getKey().split(" "), segs = method[1].split("/");
            if (!r.method.equals(method[0]) || segs.length != r.path.size()) continue;
            boolean match = true;
            for (int i = 0; i < segs.length && match; i++) {
                if (segs[i].equals("*")) r.id = r.path.get(i);
                else match = segs[i].equals(r.path.get(i));
            }
            if (match) return e.getValue().apply(r);
        }
        throw new ApiError(404, "No route for " + r.method + " /" + String.join("/", r.path));
    }

    // ---------------------------------------------------------------- accounts

    private JsonElement login(Req r) {
        Map<String, String> form = r.form();
        JsonObject d = byEmail(form.get("email"));
        if (d == null || !hash(form.getOrDefault("password", "")).equals(s(d, "password")))
            throw new ApiError(401, "Invalid email or password");
        String token = UUID.randomUUID().toString();
        tokens.put(token, s(d, "_id"));
        d.addProperty("lastConnection", now());
        return obj("token", token);
    }

    private JsonElement resetPassword(Req r) {
        JsonObject d = byEmail(r.form().get("email"));
        if (d == null) throw new ApiError(404, "No account uses this email");
        d.addProperty("resetToken", UUID.randomUUID().toString());
        return new JsonPrimitive("A reset link was sent to " + s(d, "email")); // a JSON string: its client reads it with Gson alone
    }

    private JsonElement register(Req r) {
        if (!r.multipart()) throw new ApiError(400, "Registration is a multipart/form-data request");
        JsonObject fields = new JsonObject();
        for (String k : List.of("email", "password", "firstname", "lastname", "gender", "birthdate", "phone", "city", "country",
                "homeLocation", "nationality", "lang", "divingType", "showPhoneInProfile", "emailNotifs"))
            if (r.part(k) != null) fields.addProperty(k, r.part(k));
        for (String k : List.of("email", "password", "firstname", "lastname", "gender"))
            if (s(fields, k) == null || s(fields, k).isEmpty()) throw new ApiError(400, "The field " + k + " is required");
        JsonObject d = obj("_id", newId(), "createdAt", now());
        applyFields(d, fields);
        setLevels(d, r.partList("divingFederation"), r.partList("divingLevel"), r.partList("divingSpeciality"));
        List<Part> pic = r.parts().get("picture");
        if (pic != null && pic.get(0).data.length > 0) d.addProperty("picture", store(pic.get(0)));
        divers.put(s(d, "_id"), d);
        return new JsonPrimitive(true);
    }

    /** PUT divers/{id}: JSON fields, or multipart with a picture and/or the federations and levels. */
    private JsonElement updateDiver(Req r) {
        JsonObject d = diver(r.id);
        if (d != r.me()) throw new ApiError(403, "You can only change your own profile");
        if (!r.multipart()) {
            applyFields(d, r.json());
            return new JsonPrimitive(true);
        }
        List<Part> pic = r.parts().get("picture");
        if (pic != null && pic.get(0).data.length == 0) throw new ApiError(400, "The picture is empty");
        if (pic != null) d.addProperty("picture", store(pic.get(0)));
        if (r.parts().containsKey("divingFederation"))
            setLevels(d, r.partList("divingFederation"), r.partList("divingLevel"), r.partList("divingSpeciality"));
        return new JsonPrimitive(true);
    }

    /** The profile fields of registration and of the JSON update, checked. */
    private void applyFields(JsonObject d, JsonObject in) {
        String email = s(in, "email"), password = s(in, "password"), gender = s(in, "gender"), birthdate = s(in, "birthdate"),
                home = s(in, "homeLocation"), type = s(in, "divingType"), lang = s(in, "lang");
        if (email != null) {
            if (!email.matches(EMAIL)) throw new ApiError(400, "A valid email is required");
            if (byEmail(email) != null && byEmail(email) != d) throw new ApiError(409, "The specified email is already used");
            d.addProperty("email", email);
        }
        if (password != null && password.length() < 8) throw new ApiError(400, "The password needs at least 8 characters");
        if (password != null) d.addProperty("password", hash(password));
        for (String k : List.of("firstname", "lastname")) {
            if (in.has(k) && (s(in, k) == null || s(in, k).isEmpty())) throw new ApiError(400, "The field " + k + " cannot be empty");
            if (in.has(k)) d.addProperty(k, s(in, k));
        }
        for (String k : List.of("phone", "city", "country", "nationality", "notifToken"))
            if (in.has(k)) d.addProperty(k, s(in, k) == null ? "" : s(in, k));
        if (gender != null && !List.of("m", "w", "f").contains(gender)) throw new ApiError(400, "The gender is m or w");
        if (gender != null) d.addProperty("gender", gender);
        if (birthdate != null && !birthdate.isEmpty()) d.addProperty("birthdate", date(birthdate, "birthdate").toString());
        if (home != null && !home.isEmpty()) d.add("homeLocation", point(home));
        if (type != null && !DIVER_TYPES.contains(type)) throw new ApiError(400, "The diving type is one of " + DIVER_TYPES);
        if (type != null) d.addProperty("divingType", type);
        if (lang != null) d.addProperty("lang", lang.equals("fr") ? "fr" : "en");
        for (String k : List.of("showPhoneInProfile", "emailNotifs"))
            if (in.has(k)) d.addProperty(k, Boolean.parseBoolean(s(in, k)));
    }

    /** A diver's federations, levels and specialities as parallel lists (blank federations are padding). */
    private void setLevels(JsonObject d, List<String> feds, List<String> levels, List<String> specialities) {
        JsonArray out = new JsonArray();
        for (int i = 0; i < feds.size(); i++) {
            String fed = feds.get(i), level = i < levels.size() ? levels.get(i) : "";
            if (fed.isEmpty()) continue;
            if (level.isEmpty()) throw new ApiError(400, "A level is required for " + fed);
            JsonObject known = federation(fed);
            if (known != null && !contains(known.getAsJsonArray("levels"), level))
                throw new ApiError(400, "Unknown level " + level + " for " + fed);
            out.add(obj("federation", known != null ? s(known, "name") : fed, "level", level,
                    "speciality", i < specialities.size() ? specialities.get(i) : ""));
        }
        d.add("levels", out);
    }

    // ---------------------------------------------------------------- divers

    /** What anyone sees of a diver (search rows, organisers, participants, conversations, buddies). */
    private JsonObject publicDiver(JsonObject d) {
        JsonObject o = copy(d, new JsonObject(), "_id", "gender", "firstname", "lastname", "city", "country", "nationality",
                "divingType", "lastConnection");
        if (d.has("birthdate")) o.addProperty("age", Period.between(LocalDate.parse(s(d, "birthdate")), LocalDate.now()).getYears());
        if (d.has("picture")) o.add("picture", picture(s(d, "picture")));
        boolean showPhone = d.has("showPhoneInProfile") && d.get("showPhoneInProfile").getAsBoolean();
        o.addProperty("showPhoneInProfile", showPhone);
        if (showPhone) copy(d, o, "phone");
        JsonArray levels = new JsonArray();
        for (JsonObject l : objects(d.getAsJsonArray("levels"))) {
            JsonObject known = federation(s(l, "federation"));
            levels.add(obj("name", s(l, "level"),
                    "divingFederation", obj("name", s(l, "federation"), "picture", known == null ? null : picture(s(known, "picture"))),
                    "divingSpeciality", obj("speciality", s(l, "speciality"))));
        }
        o.add("DivingLevels", levels);
        Double rating = rating("diver", s(d, "_id"));
        o.addProperty("rating", rating == null ? 0 : rating); // 0 until reviewed, as for centres
        return o;
    }

    /** divers/{id}: the public profile, plus what relates it to the caller (my reviews of them, our conversation). */
    private JsonObject diverProfile(JsonObject me, JsonObject d) {
        JsonObject o = publicDiver(d);
        if (d == me) copy(d, o, "phone");
        o.addProperty("hasConversationWith", conversationBetween(s(me, "_id"), s(d, "_id")) != null);
        o.add("Reviews", reviewRows(reviewsBy(s(me, "_id"), "diver", s(d, "_id"))));
        return o;
    }

    /** divers/me: everything but the password. */
    private JsonObject meView(JsonObject d) {
        JsonObject o = copy(d, publicDiver(d), "email", "birthdate", "phone", "homeLocation", "notifToken", "lang", "createdAt");
        o.addProperty("emailNotifs", d.has("emailNotifs") && d.get("emailNotifs").getAsBoolean());
        return o;
    }

    private JsonElement stats(Req r) {
        String me = r.myId();
        int joined = 0, proposed = 0;
        for (JsonObject ses : sessions.values()) {
            if (me.equals(s(ses, "organiser"))) proposed++;
            if (participation(ses, me) != null) joined++;
        }
        List<JsonObject> about = reviewsOf("diver", me);
        return obj("divingSessionsNb", joined, "divingPropositionsNb", proposed, "Reviews", list(reviewRows(about), about.size()));
    }

    /** divers/binomes: the divers I have shared a dive session with, as organiser or participant. */
    private JsonElement buddies(Req r) {
        String me = r.myId();
        Set<String> ids = new LinkedHashSet<>();
        for (JsonObject ses : sessions.values()) if (crew(ses).contains(me)) ids.addAll(crew(ses));
        ids.remove(me);
        List<JsonObject> list = new ArrayList<>();
        for (String id : ids) if (divers.containsKey(id)) list.add(divers.get(id));
        list.sort(Comparator.comparing((JsonObject d) -> (s(d, "firstname") + " " + s(d, "lastname")).toLowerCase(Locale.ROOT)));
        JsonArray items = new JsonArray();
        for (JsonObject d : page(list, r)) items.add(publicDiver(d));
        return obj("items", items, "count", list.size());
    }

    // ---------------------------------------------------------------- federations and centres

    private JsonElement federations(Req r) {
        boolean full = "full".equals(r.query.get("filter[display]"));
        JsonArray rows = new JsonArray();
        for (JsonObject f : page(federations, r)) {
            JsonObject o = obj("_id", s(f, "_id"), "name", s(f, "name"), "picture", picture(s(f, "picture")));
            if (full) {
                JsonArray levels = new JsonArray(), specs = new JsonArray();
                for (JsonElement l : f.getAsJsonArray("levels")) levels.add(obj("name", l.getAsString()));
                for (JsonElement sp : f.getAsJsonArray("specialities")) specs.add(obj("speciality", sp.getAsString()));
                o.add("DivingLevels", levels);
                o.add("DivingSpecialities", specs);
            }
            rows.add(o);
        }
        return list(rows, federations.size());
    }

    /** A centre with its pictures, federations and rating; with the caller's reviews of it when a caller is given. */
    private JsonObject centerView(JsonObject c, String me) {
        JsonObject o = copy(c, new JsonObject(), "_id", "name", "address", "city", "country", "email", "phone", "website", "schedule", "description");
        o.add("location", point(s(c, "location")));
        JsonArray pics = new JsonArray(), feds = new JsonArray();
        for (JsonElement p : c.getAsJsonArray("pictures")) pics.add(picture(p.getAsString()));
        for (JsonElement name : c.getAsJsonArray("federations")) {
            JsonObject known = federation(name.getAsString());
            feds.add(obj("name", name.getAsString(), "picture", known == null ? null : picture(s(known, "picture"))));
        }
        o.add("pictures", pics);
        o.add("DivingFederations", feds);
        Double rating = rating("center", s(c, "_id"));
        o.addProperty("rating", rating == null ? 0 : rating);
        if (me != null) o.add("Reviews", reviewRows(reviewsBy(me, "center", s(c, "_id"))));
        return o;
    }

    private JsonElement divingSites(Req r) {
        JsonArray out = new JsonArray();
        for (JsonObject site : objects(center(r.id).getAsJsonArray("divingSites")))
            out.add(obj("name", s(site, "name"), "description", s(site, "description"), "picture", picture(s(site, "picture"))));
        return out;
    }

    // ---------------------------------------------------------------- reviews

    private JsonElement reviewsOf(Req r, String kind, JsonObject target) {
        List<JsonObject> all = reviewsOf(kind, s(target, "_id"));
        return list(reviewRows(page(all, r)), all.size());
    }

    /** One review per author and target; a diver is reviewed only by a buddy. */
    private JsonElement rate(Req r, String kind, JsonObject target) {
        String me = r.myId(), targetId = s(target, "_id"), comment = s(r.json(), "comment");
        int rating = r.json().has("rating") ? intOr(s(r.json(), "rating"), 0) : 0;
        if (rating < 1 || rating > 5) throw new ApiError(400, "The rating is a number from 1 to 5");
        if (comment == null || comment.trim().isEmpty()) throw new ApiError(400, "The comment is required");
        if (kind.equals("diver") && targetId.equals(me)) throw new ApiError(400, "You cannot review yourself");
        if (kind.equals("diver") && !haveDivedTogether(me, targetId)) throw new ApiError(403, "You can only review a diver you have dived with");
        if (!reviewsBy(me, kind, targetId).isEmpty()) throw new ApiError(409, "You have already reviewed this " + kind);
        JsonObject rev = obj("_id", newId(), "author", me, "kind", kind, "target", targetId, "rating", rating,
                "comment", comment.trim(), "createdAt", now());
        reviews.add(0, rev);
        if (kind.equals("diver")) notify(targetId, N_REVIEW, s(rev, "_id"));
        return reviewRows(List.of(rev)).get(0);
    }

    private List<JsonObject> reviewsOf(String kind, String target) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject rev : reviews) if (kind.equals(s(rev, "kind")) && target.equals(s(rev, "target"))) out.add(rev);
        return out;
    }

    private List<JsonObject> reviewsBy(String author, String kind, String target) {
        List<JsonObject> out = reviewsOf(kind, target);
        out.removeIf(rev -> !author.equals(s(rev, "author")));
        return out;
    }

    private Double rating(String kind, String target) {
        List<JsonObject> l = reviewsOf(kind, target);
        double sum = 0;
        for (JsonObject rev : l) sum += rev.get("rating").getAsInt();
        return l.isEmpty() ? null : Math.round(sum / l.size() * 10) / 10.0;
    }

    private JsonArray reviewRows(List<JsonObject> l) {
        JsonArray out = new JsonArray();
        for (JsonObject rev : l) out.add(copy(rev, new JsonObject(), "_id", "rating", "comment", "createdAt"));
        return out;
    }

    // ---------------------------------------------------------------- dive sessions

    private JsonElement createSession(Req r) {
        JsonObject me = r.me(), body = r.json();
        for (String k : List.of("name", "city", "country", "location", "divingType", "dateFrom", "dateTo", "price"))
            if (s(body, k) == null || s(body, k).trim().isEmpty()) throw new ApiError(400, "The field " + k + " is required");
        JsonObject ses = obj("_id", newId(), "organiser", s(me, "_id"), "participants", new JsonArray(), "createdAt", now());
        applySession(ses, body);
        if (LocalDate.parse(s(ses, "dateTo")).isBefore(LocalDate.now())) throw new ApiError(400, "The session is already over");
        sessions.put(s(ses, "_id"), ses);
        for (JsonObject d : divers.values()) // the divers who live nearby hear of it
            if (d != me && d.has("homeLocation") && distanceKm(latLng(s(ses, "location")), home(d)) <= DEFAULT_RADIUS_KM)
                notify(s(d, "_id"), N_SESSION_NEAR, s(ses, "_id"));
        return sessionView(ses, s(me, "_id"));
    }

    private JsonElement updateSession(Req r) {
        JsonObject ses = organised(r, "change");
        applySession(ses, r.json());
        return sessionView(ses, r.myId());
    }

    private JsonElement deleteSession(Req r) {
        sessions.remove(s(organised(r, "delete"), "_id"));
        return new JsonPrimitive(true);
    }

    private JsonObject organised(Req r, String what) {
        JsonObject ses = session(r.id);
        if (!r.myId().equals(s(ses, "organiser"))) throw new ApiError(403, "Only the organiser can " + what + " this session");
        return ses;
    }

    /** Sets the given session fields, checked. */
    private void applySession(JsonObject ses, JsonObject in) {
        String name = s(in, "name"), location = s(in, "location"), type = s(in, "divingType"), price = s(in, "price"),
                places = s(in, "placesNumber");
        if (name != null) {
            if (name.trim().isEmpty()) throw new ApiError(400, "The name cannot be empty");
            for (JsonObject other : sessions.values())
                if (other != ses && s(other, "name").equalsIgnoreCase(name.trim())) throw new ApiError(409, "The specified name is already used");
            ses.addProperty("name", name.trim());
        }
        for (String k : List.of("city", "country", "details")) if (in.has(k)) ses.addProperty(k, s(in, k) == null ? "" : s(in, k).trim());
        if (location != null) ses.addProperty("location", latLng(location)[0] + "," + latLng(location)[1]);
        if (type != null && !SESSION_TYPES.contains(type)) throw new ApiError(400, "The diving type is one of " + SESSION_TYPES);
        if (type != null) ses.addProperty("divingType", type);
        for (String k : List.of("dateFrom", "dateTo")) if (s(in, k) != null) ses.addProperty(k, date(s(in, k), k).toString());
        if (LocalDate.parse(s(ses, "dateTo")).isBefore(LocalDate.parse(s(ses, "dateFrom"))))
            throw new ApiError(400, "The end date is before the start date");
        if (price != null && !price.trim().matches("\\d+([.,]\\d{1,2})?")) throw new ApiError(400, "The price is a positive amount");
        if (price != null) ses.addProperty("price", new BigDecimal(price.trim().replace(',', '.')).stripTrailingZeros().toPlainString());
        if (places != null && places.trim().isEmpty()) ses.remove("placesNumber");
        else if (places != null) {
            int n = intOr(places.trim(), -1);
            if (n < 1) throw new ApiError(400, "The number of places is a positive whole number");
            if (n < ses.getAsJsonArray("participants").size()) throw new ApiError(400, "More divers have already joined");
            ses.addProperty("placesNumber", n);
        }
    }

    private JsonElement subscribe(Req r) {
        JsonObject ses = session(r.id);
        String me = r.myId();
        JsonArray parts = ses.getAsJsonArray("participants");
        if (me.equals(s(ses, "organiser"))) throw new ApiError(400, "You organise this session");
        if (participation(ses, me) != null) throw new ApiError(409, "You already take part in this session");
        if (LocalDate.parse(s(ses, "dateTo")).isBefore(LocalDate.now())) throw new ApiError(400, "This session is over");
        if (ses.has("placesNumber") && parts.size() >= ses.get("placesNumber").getAsInt()) throw new ApiError(400, "No places left");
        parts.add(obj("DiverId", me, "createdAt", now()));
        notify(s(ses, "organiser"), N_PARTICIPANT, s(ses, "_id"));
        return new JsonPrimitive(true);
    }

    private JsonElement unsubscribe(Req r) {
        JsonObject ses = session(r.id), p = participation(ses, r.myId());
        if (p == null) throw new ApiError(400, "You do not take part in this session");
        ses.getAsJsonArray("participants").remove(p);
        return new JsonPrimitive(true);
    }

    /** A session with its organiser and participants (the viewer's own participation first, as the app reads it). */
    private JsonObject sessionView(JsonObject ses, String viewer) {
        JsonObject o = copy(ses, new JsonObject(), "_id", "name", "city", "country", "divingType", "dateFrom", "dateTo", "price",
                "placesNumber", "details", "createdAt");
        o.add("location", point(s(ses, "location")));
        if (divers.containsKey(s(ses, "organiser"))) o.add("Diver", publicDiver(divers.get(s(ses, "organiser"))));
        List<JsonObject> parts = objects(ses.getAsJsonArray("participants"));
        parts.sort(Comparator.comparing(p -> !s(p, "DiverId").equals(viewer)));
        JsonArray out = new JsonArray();
        for (JsonObject p : parts) out.add(copy(p, obj("Diver", publicDiver(divers.get(s(p, "DiverId")))), "DiverId", "createdAt"));
        o.add("DivingSessionParticipations", out);
        return o;
    }

    /** divers/divingSessions: my participations, each with its session. */
    private JsonElement joinedSessions(Req r) {
        String me = r.myId();
        List<JsonObject> joined = new ArrayList<>(sessions.values());
        joined.removeIf(ses -> participation(ses, me) == null);
        joined.sort(Comparator.comparing((JsonObject ses) -> s(ses, "dateFrom")).reversed());
        JsonArray rows = new JsonArray();
        for (JsonObject ses : page(joined, r)) rows.add(copy(participation(ses, me), obj("DivingSession", sessionView(ses, me)), "DiverId", "createdAt"));
        return list(rows, joined.size());
    }

    /** divers/divingPropositions: the sessions I organise. */
    private JsonElement proposedSessions(Req r) {
        String me = r.myId();
        List<JsonObject> mine = new ArrayList<>(sessions.values());
        mine.removeIf(ses -> !me.equals(s(ses, "organiser")));
        mine.sort(Comparator.comparing((JsonObject ses) -> s(ses, "dateFrom")).reversed());
        JsonArray rows = new JsonArray();
        for (JsonObject ses : page(mine, r)) rows.add(sessionView(ses, me));
        return list(rows, mine.size());
    }

    private JsonObject participation(JsonObject ses, String diverId) {
        for (JsonObject p : objects(ses.getAsJsonArray("participants"))) if (diverId.equals(s(p, "DiverId"))) return p;
        return null;
    }

    /** The organiser and the participants of a session. */
    private List<String> crew(JsonObject ses) {
        List<String> ids = new ArrayList<>(List.of(s(ses, "organiser")));
        for (JsonObject p : objects(ses.getAsJsonArray("participants"))) ids.add(s(p, "DiverId"));
        return ids;
    }

    private boolean haveDivedTogether(String a, String b) {
        for (JsonObject ses : sessions.values()) if (crew(ses).contains(a) && crew(ses).contains(b)) return true;
        return false;
    }

    // ---------------------------------------------------------------- search

    /** Divers (by their home), upcoming sessions and centres near filter[position] ("lat,lng", within filter[radius] km or
     *  50) or in filter[place] (a place name); sessions also within filter[date] ("yyyy-MM-dd" or "yyyy-MM-dd,yyyy-MM-dd"). */
    private JsonElement search(Req r) {
        String position = r.query.getOrDefault("filter[position]", ""), place = r.query.getOrDefault("filter[place]", ""),
                dates = r.query.getOrDefault("filter[date]", "");
        if (position.isEmpty() && place.isEmpty()) throw new ApiError(400, "filter[position] or filter[place] is required");
        double[] at = position.isEmpty() ? null : latLng(position);
        double radius = r.query.containsKey("filter[radius]") ? Double.parseDouble(r.query.get("filter[radius]")) : DEFAULT_RADIUS_KM;
        List<LocalDate> range = new ArrayList<>(List.of(LocalDate.now()));
        Matcher m = Pattern.compile("\\d{4}-\\d{2}-\\d{2}").matcher(dates);
        if (m.find()) range.set(0, date(m.group(), "filter[date]"));
        range.add(m.find() ? date(m.group(), "filter[date]") : dates.isEmpty() ? null : range.get(0));
        if (!dates.isEmpty() && !dates.matches(".*\\d{4}-\\d{2}-\\d{2}.*")) throw new ApiError(400, "filter[date] is yyyy-MM-dd[,yyyy-MM-dd]");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject d : divers.values())
            if (d.has("homeLocation")) row(rows, at, radius, place, home(d), d, "Diver", publicDiver(d)).ifPresent(row -> row.addProperty("DiverId", s(d, "_id")));
        for (JsonObject ses : sessions.values()) {
            if (LocalDate.parse(s(ses, "dateTo")).isBefore(range.get(0))) continue;
            if (range.get(1) != null && LocalDate.parse(s(ses, "dateFrom")).isAfter(range.get(1))) continue;
            row(rows, at, radius, place, latLng(s(ses, "location")), ses, "DivingSession", sessionView(ses, null));
        }
        for (JsonObject c : centers.values()) row(rows, at, radius, place, latLng(s(c, "location")), c, "DivingCenter", centerView(c, null));
        rows.sort(Comparator.comparing(row -> row.has("distance") ? row.get("distance").getAsDouble() : 0));
        JsonArray out = new JsonArray();
        rows.forEach(out::add);
        return list(out, rows.size());
    }

    /** Adds the row of something at `where` when it is within the searched area. */
    private Optional<JsonObject> row(List<JsonObject> rows, double[] at, double radius, String place, double[] where,
                                      JsonObject thing, String key, JsonObject view) {
        JsonObject row = obj("location", point(where[0] + "," + where[1]), key, view);
        if (at != null) {
            double km = distanceKm(at, where);
            if (km > radius) return Optional.empty();
            row.addProperty("distance", Math.round(km * 10) / 10.0);
        } else {
            String p = fold(place), city = fold(s(thing, "city"));
            if (!((!city.isEmpty() && p.contains(city)) || fold(s(thing, "city") + ", " + s(thing, "country")).contains(p)))
                return Optional.empty();
        }
        rows.add(row);
        return Optional.of(row);
    }

    // ---------------------------------------------------------------- conversations

    /** divers/conversations: mine, latest first, each with its last message. */
    private JsonElement myConversations(Req r) {
        String me = r.myId();
        List<JsonObject> mine = new ArrayList<>(conversations.values());
        mine.removeIf(c -> !me.equals(s(c, "from")) && !me.equals(s(c, "to")));
        mine.sort(Comparator.comparing((JsonObject c) -> s(last(c), "createdAt")).reversed());
        JsonArray rows = new JsonArray();
        for (JsonObject c : page(mine, r)) {
            JsonArray latest = new JsonArray();
            latest.add(messageView(last(c)));
            rows.add(conversationView(c, me, latest));
        }
        return list(rows, mine.size());
    }

    /** conversations/{id}: a page of messages, newest first; reading marks the other party's messages read. */
    private JsonElement conversation(Req r) {
        String me = r.myId();
        JsonObject c = conversationOf(r.id, me);
        List<JsonObject> msgs = objects(c.getAsJsonArray("messages"));
        Collections.reverse(msgs);
        JsonArray out = new JsonArray();
        for (JsonObject m : page(msgs, r)) {
            out.add(messageView(m));
            if (!me.equals(s(m, "author"))) m.addProperty("read", true);
        }
        JsonObject o = conversationView(c, me, out);
        o.addProperty("count", msgs.size());
        return o;
    }

    private JsonElement sendMessage(Req r) {
        JsonObject c = conversationOf(r.id, r.myId());
        addMessage(c, r.myId(), s(r.json(), "message"));
        return conversationView(c, r.myId(), new JsonArray());
    }

    /** conversations/message: the first message to a diver (it joins our conversation if there is one). */
    private JsonElement firstMessage(Req r) {
        String me = r.myId(), to = s(r.json(), "to"), text = s(r.json(), "message");
        if (to == null || !divers.containsKey(to)) throw new ApiError(404, "No diver with the id " + to);
        if (to.equals(me)) throw new ApiError(400, "You cannot write to yourself");
        if (text == null || text.trim().isEmpty()) throw new ApiError(400, "The message is empty");
        JsonObject c = conversationBetween(me, to);
        if (c == null) {
            c = obj("_id", newId(), "from", me, "to", to, "messages", new JsonArray());
            conversations.put(s(c, "_id"), c);
        }
        addMessage(c, me, text);
        return conversationView(c, me, new JsonArray());
    }

    /** `sent` tells that the conversation's `from` party wrote it, `read` that the other one has read it. */
    private void addMessage(JsonObject c, String author, String text) {
        if (text == null || text.trim().isEmpty()) throw new ApiError(400, "The message is empty");
        boolean fromParty = author.equals(s(c, "from"));
        c.getAsJsonArray("messages").add(obj("_id", newId(), "author", author, "message", text, "createdAt", now(),
                "sent", fromParty, "read", false));
        notify(fromParty ? s(c, "to") : s(c, "from"), N_MESSAGE, s(c, "_id"));
    }

    /** A conversation as the app reads it: the ids of both parties, the profile of the other one only. */
    private JsonObject conversationView(JsonObject c, String me, JsonArray messages) {
        String other = me.equals(s(c, "from")) ? "to" : "from";
        return obj("_id", s(c, "_id"), "from", s(c, "from"), "to", s(c, "to"),
                other.equals("from") ? "From" : "To", publicDiver(divers.get(s(c, other))), "Messages", messages);
    }

    private static JsonObject messageView(JsonObject m) {
        return copy(m, new JsonObject(), "_id", "message", "createdAt", "sent", "read");
    }

    private JsonObject conversationOf(String id, String me) {
        JsonObject c = conversations.get(id);
        if (c == null) throw new ApiError(404, "No conversation with the id " + id);
        if (!me.equals(s(c, "from")) && !me.equals(s(c, "to"))) throw new ApiError(403, "This conversation is not yours");
        return c;
    }

    private JsonObject conversationBetween(String a, String b) {
        for (JsonObject c : conversations.values())
            if (a.equals(s(c, "from")) && b.equals(s(c, "to")) || a.equals(s(c, "to")) && b.equals(s(c, "from"))) return c;
        return null;
    }

    private static JsonObject last(JsonObject c) {
        JsonArray msgs = c.getAsJsonArray("messages");
        return msgs.get(msgs.size() - 1).getAsJsonObject();
    }

    // ---------------------------------------------------------------- notifications

    private void notify(String diverId, String type, String about) {
        notifications.add(obj("_id", newId(), "DiverId", diverId, "type", type, "about", about, "createdAt", now(), "read", false));
    }

    /** My unread notifications, newest first, after a reminder for each joined session that starts today or tomorrow. */
    private List<JsonObject> unread(JsonObject me) {
        String id = s(me, "_id");
        for (JsonObject ses : sessions.values()) {
            LocalDate start = LocalDate.parse(s(ses, "dateFrom"));
            if (participation(ses, id) == null || start.isBefore(LocalDate.now()) || start.isAfter(LocalDate.now().plusDays(1))) continue;
            if (notifications.stream().noneMatch(n -> id.equals(s(n, "DiverId")) && N_REMINDER.equals(s(n, "type")) && s(ses, "_id").equals(s(n, "about"))))
                notify(id, N_REMINDER, s(ses, "_id"));
        }
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject n : notifications) if (id.equals(s(n, "DiverId")) && !n.get("read").getAsBoolean()) out.add(0, n);
        return out;
    }

    /** divers/notifications: a page of my unread notifications; those handed out are read from then on. Page 1 lists
     *  the unread ones, the next pages go on through that same list. */
    private JsonElement myNotifications(Req r) {
        if (r.page() == 1 || !listed.containsKey(r.myId())) listed.put(r.myId(), unread(r.me()));
        JsonArray out = new JsonArray();
        for (JsonObject n : page(listed.get(r.myId()), r)) {
            out.add(copy(n, new JsonObject(), "_id", "type", "about", "createdAt"));
            n.addProperty("read", true);
        }
        return out;
    }

    // ---------------------------------------------------------------- pages and files

    private Reply page(String name) {
        if (!pages.has(name)) throw new ApiError(404, "No page " + name);
        return new Reply(200, "text/html; charset=utf-8", pages.get(name).getAsString().getBytes(StandardCharsets.UTF_8));
    }

    private Reply file(Req r) {
        String path = "/" + String.join("/", r.path), ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        if (!files.containsKey(path)) throw new ApiError(404, "No file " + path);
        return new Reply(200, ext.equals("png") ? "image/png" : ext.equals("gif") ? "image/gif" : "image/jpeg", files.get(path));
    }

    /** Keeps an uploaded picture and answers the path it is served at. */
    private String store(Part p) {
        String ext = p.filename != null && p.filename.matches(".*\\.[A-Za-z0-9]{1,5}")
                ? p.filename.substring(p.filename.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT)
                : p.type != null && p.type.startsWith("image/png") ? "png" : "jpg";
        String path = "/uploads/" + newId() + "." + ext;
        files.put(path, p.data);
        return path;
    }

    // ---------------------------------------------------------------- lookups and helpers

    private JsonObject diver(String id) {
        if (!divers.containsKey(id)) throw new ApiError(404, "No diver with the id " + id);
        return divers.get(id);
    }

    private JsonObject center(String id) {
        if (!centers.containsKey(id)) throw new ApiError(404, "No diving center with the id " + id);
        return centers.get(id);
    }

    private JsonObject session(String id) {
        if (!sessions.containsKey(id)) throw new ApiError(404, "No diving session with the id " + id);
        return sessions.get(id);
    }

    private JsonObject federation(String name) {
        for (JsonObject f : federations) if (s(f, "name").equalsIgnoreCase(name.trim())) return f;
        return null;
    }

    private JsonObject byEmail(String email) {
        for (JsonObject d : divers.values()) if (email != null && s(d, "email").equalsIgnoreCase(email.trim())) return d;
        return null;
    }

    private static double[] home(JsonObject d) {
        JsonArray c = d.getAsJsonObject("homeLocation").getAsJsonArray("coordinates");
        return new double[]{c.get(1).getAsDouble(), c.get(0).getAsDouble()};
    }

    private static <T> List<T> page(List<T> all, Req r) {
        int from = (r.page() - 1) * r.pageSize();
        return from >= all.size() ? List.of() : all.subList(from, Math.min(all.size(), from + r.pageSize()));
    }

    /** A list reply: the rows of the page and the count of all. */
    private static JsonObject list(JsonArray rows, int count) {
        return obj("rows", rows, "count", count);
    }

    /** A JSON object from key, value pairs; null values are left out. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v != null) o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : v instanceof Number ? new JsonPrimitive((Number) v)
                    : v instanceof Boolean ? new JsonPrimitive((Boolean) v) : new JsonPrimitive(v.toString()));
        }
        return o;
    }

    /** Copies the keys that `from` has into `to`. */
    static JsonObject copy(JsonObject from, JsonObject to, String... keys) {
        for (String k : keys) if (from.has(k) && !from.get(k).isJsonNull()) to.add(k, from.get(k));
        return to;
    }

    static List<JsonObject> objects(JsonArray a) {
        List<JsonObject> out = new ArrayList<>();
        if (a != null) for (JsonElement e : a) out.add(e.getAsJsonObject());
        return out;
    }

    static String s(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static boolean contains(JsonArray a, String value) {
        for (JsonElement e : a) if (e.getAsString().equalsIgnoreCase(value)) return true;
        return false;
    }

    private static int intOr(String v, int or) {
        try {
            return Integer.parseInt(v);
        } catch (RuntimeException e) {
            return or;
        }
    }

    private static JsonObject picture(String path) {
        return obj("path", path);
    }

    /** "lat,lng" as a GeoJSON point ([lng, lat]). */
    private static JsonObject point(String latLng) {
        double[] p = latLng(latLng);
        JsonArray c = new JsonArray();
        c.add(p[1]);
        c.add(p[0]);
        return obj("type", "Point", "coordinates", c);
    }

    private static double[] latLng(String text) {
        try {
            String[] p = text.split(",");
            double lat = Double.parseDouble(p[0].trim()), lng = Double.parseDouble(p[1].trim());
            if (p.length == 2 && Math.abs(lat) <= 90 && Math.abs(lng) <= 180) return new double[]{lat, lng};
        } catch (RuntimeException ignored) {
            // answered below
        }
        throw new ApiError(400, "A location is \"latitude,longitude\", not " + text);
    }

    /** Haversine distance. */
    static double distanceKm(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371.0 * Math.asin(Math.sqrt(h));
    }

    private static LocalDate date(String text, String field) {
        try {
            return LocalDate.parse(text.trim().substring(0, 10));
        } catch (RuntimeException e) {
            throw new ApiError(400, "The " + field + " is a date yyyy-MM-dd");
        }
    }

    /** Lower case without accents, for matching place names. */
    private static String fold(String text) {
        return text == null ? "" : Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }

    private static String now() {
        return Instant.now().toString();
    }

    private static String hash(String password) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> out = new HashMap<>();
        for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            out.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    /** multipart/form-data: the parts by name (a repeated name makes a list), with their file name and type. */
    static Map<String, List<Part>> parseMultipart(byte[] body, String contentType) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!bm.find()) throw new ApiError(400, "The multipart body has no boundary");
        byte[] delimiter = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1), blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Map<String, List<Part>> parts = new LinkedHashMap<>();
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length + 2, next = indexOf(body, delimiter, start); // past the CRLF after the delimiter
            if (next < 0 || body[start - 2] == '-') break;
            int headersEnd = indexOf(body, blank, start);
            Part p = new Part();
            for (String line : new String(body, start, headersEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                if (line.toLowerCase(Locale.ROOT).startsWith("content-disposition:")) {
                    p.name = param(line, "name");
                    p.filename = param(line, "filename");
                } else if (line.toLowerCase(Locale.ROOT).startsWith("content-type:")) p.type = line.substring(13).trim();
            }
            p.data = Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, next - 2)); // up to the CRLF before the next delimiter
            if (p.name != null) parts.computeIfAbsent(p.name, k -> new ArrayList<>()).add(p);
            pos = next;
        }
        return parts;
    }

    private static String param(String header, String name) {
        Matcher m = Pattern.compile("(?:^|[;\\s])" + name + "=\"([^\"]*)\"").matcher(header);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** A small checked PNG whose two colours come from the name. */
    static byte[] png(String name) {
        int size = 48, hash = name.hashCode();
        int[] a = {hash & 0xff, (hash >> 8) & 0xff, (hash >> 16) & 0xff}, b = {255 - a[0], 255 - a[1], 255 - a[2]};
        ByteArrayOutputStream raw = new ByteArrayOutputStream(), out = new ByteArrayOutputStream(), ihdr = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0); // no filter
            for (int x = 0; x < size; x++) raw.writeBytes(((x / 12 + y / 12) % 2 == 0) ? new byte[]{(byte) a[0], (byte) a[1], (byte) a[2]}
                    : new byte[]{(byte) b[0], (byte) b[1], (byte) b[2]});
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) idat.write(buf, 0, deflater.deflate(buf));
        try {
            DataOutputStream h = new DataOutputStream(ihdr), dos = new DataOutputStream(out);
            h.writeInt(size);
            h.writeInt(size);
            h.write(new byte[]{8, 2, 0, 0, 0}); // 8-bit RGB
            dos.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(dos, "IHDR", ihdr.toByteArray());
            chunk(dos, "IDAT", idat.toByteArray());
            chunk(dos, "IEND", new byte[0]);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeInt(data.length);
        out.write(t);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
