/*
 * MiddlewareServer: a small working stand-in for the app's REST middleware, written for local
 * runs and tests. It answers on localhost:8740 what managers/RestDataSource and utils/RetrofitApis
 * ask for (../shared/api.md): /api/<segment>[/<args>...] with JSON, /media/<file> and
 * /community/<file> with a plain placeholder PNG. Content comes from stubs/server/data.json (or
 * the file named by the system property middleware.data); what the app sends is kept in memory
 * and changes later answers. The endpoints are in ContentApi and BudgetApi.
 */
package middleware;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class MiddlewareServer implements HttpHandler {
    public static final int PORT = 8740;
    static final long DAY = 86400L;
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** data.json as prepared by load; comments, likes and shares change in place. */
    static JsonObject data;
    /** Users by lower-cased username, every token issued, devices by id, last id per kind. */
    static final Map<String, User> users = new HashMap<>(), tokens = new HashMap<>();
    static final Map<String, Device> devices = new HashMap<>();
    static final Map<String, Long> lastIds = new HashMap<>();

    private static HttpServer server;
    private static boolean tried;

    static class User {
        long id;
        String username, password, name, email;
        final Set<Long> likedStories = new HashSet<>(), sharedStories = new HashSet<>();
        final Set<Long> commentedStories = new HashSet<>(), likedComments = new HashSet<>();
        final List<JsonObject> budgets = new ArrayList<>(), transactions = new ArrayList<>();
        final Map<Long, JsonObject> enrollments = new HashMap<>();

        String displayName() {
            return blank(name) ? username : name;
        }
    }

    static class Device {
        String pushToken;
        boolean registered;
        final Set<String> read = new HashSet<>();
        final Map<Long, Boolean> subscriptions = new HashMap<>();
    }

    /** One API call; isNew asks for X-Fin40-New. */
    static class Req {
        String verb, seg;
        List<String> args;
        JsonElement body;
        User user;
        Device device;
        boolean isNew;

        boolean hasArg() {
            return !args.isEmpty();
        }

        long id() {
            if (!args.get(0).matches("\\d+")) throw new HttpError(404, "Not found");
            return Long.parseLong(args.get(0));
        }

        JsonObject obj() {
            if (null == body || !body.isJsonObject()) throw new HttpError(400, "A JSON object submission is required");
            return body.getAsJsonObject();
        }

        User needUser() {
            if (null == user) throw new HttpError(401, "You must be logged in");
            return user;
        }
    }

    @SuppressWarnings("serial")
    static class HttpError extends RuntimeException {
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static void main(String[] args) throws IOException {
        start();
        if (null == server) {
            System.err.println("Port " + PORT + " is already in use");
            System.exit(1);
        }
        System.out.println("Middleware stand-in on http://localhost:" + PORT + "/api/");
    }

    /**
     * Starts the server once. If the port is already bound (another copy of this class, as in
     * another Robolectric sandbox), that server is used. It is started from a daemon thread, so
     * its threads don't keep a test JVM alive.
     */
    public static synchronized void ensureStarted() {
        if (tried) return;
        final Exception[] failure = new Exception[1];
        Thread starter = new Thread(() -> {
            try {
                start();
            } catch (IOException | RuntimeException e) {
                failure[0] = e;
            }
        });
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (null != failure[0]) throw new IllegalStateException("Middleware stand-in did not start", failure[0]);
        tried = true;
    }

    private static void start() throws IOException {
        HttpServer s;
        try {
            s = HttpServer.create(new InetSocketAddress("localhost", PORT), 50);
        } catch (BindException e) {
            return;
        }
        try {
            load(System.getProperty("middleware.data", "stubs/server/data.json"));
        } catch (IOException | RuntimeException e) {
            s.stop(0);
            throw e;
        }
        System.setProperty("java.awt.headless", "true");
        s.createContext("/", new MiddlewareServer());
        s.setExecutor(Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "middleware");
            t.setDaemon(true);
            return t;
        }));
        s.start();
        server = s;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
            if (path.startsWith("/media/") || path.startsWith("/community/")) {
                send(ex, 200, "image/png", png(path.substring(path.lastIndexOf('/') + 1)));
                return;
            }
            List<String> parts = new ArrayList<>(Arrays.asList(path.split("/")));
            parts.removeIf(String::isEmpty);
            if (parts.size() < 2 || !"api".equals(parts.remove(0))) throw new HttpError(404, "Not found");
            Req r = new Req();
            r.seg = parts.remove(0);
            r.args = parts;
            r.verb = "DELETE".equalsIgnoreCase(ex.getRequestHeaders().getFirst("X-Fin40-Http-Verb")) ? "DELETE" : ex.getRequestMethod();
            if ("POST".equals(r.verb)) r.body = submission(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JsonElement answer;
            synchronized (MiddlewareServer.class) {
                r.user = tokens.get(ex.getRequestHeaders().getFirst("X-Fin40-Auth"));
                String device = ex.getRequestHeaders().getFirst("X-Fin40-Device-ID");
                r.device = devices.computeIfAbsent(null == device ? "" : device, k -> new Device());
                answer = route(r);
            }
            if (r.isNew) ex.getResponseHeaders().set("X-Fin40-New", "1");
            sendJson(ex, 200, answer);
        } catch (HttpError e) {
            if (401 == e.code) ex.getResponseHeaders().set("WWW-Authenticate", "Fin40 realm=\"middleware\"");
            sendJson(ex, e.code, response("failed", e.getMessage(), null));
        } catch (JsonParseException | IllegalStateException | ClassCastException | NumberFormatException e) {
            sendJson(ex, 400, response("failed", "Bad request: " + e, null));
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendJson(ex, 500, response("failed", "Server error: " + e, null));
        } finally {
            ex.close();
        }
    }

    private static JsonElement route(Req r) {
        switch (r.verb + " " + r.seg) {
            case "GET dashboard": return ContentApi.dashboard(r);
            case "GET story": return r.hasArg() ? ContentApi.story(r, "stories", "STORY") : ContentApi.stories(r);
            case "GET tip": return ContentApi.story(r, "tips", "TIP");
            case "GET category": return copy("categories");
            case "GET event": return r.hasArg() ? ContentApi.event(r) : ContentApi.events();
            case "POST event": return ContentApi.register(r);
            case "DELETE event": return ContentApi.cancel(r);
            case "GET quiz": return r.hasArg() ? ContentApi.quiz(r) : ContentApi.quizzes();
            case "POST quiz": return ContentApi.submitQuiz(r);
            case "GET contest": return ContentApi.contest(r);
            case "POST contest": return ContentApi.enterContest(r);
            case "POST question": return ContentApi.ask(r);
            case "GET aboutus": return data.get("aboutus").deepCopy();
            case "GET community": return ContentApi.community(r);
            case "GET author": return copy("authors");
            case "GET glossary": return copy("glossary");
            case "GET notification": return ContentApi.notifications(r);
            case "POST notification": return ContentApi.pushToken(r);
            case "GET subscription": return ContentApi.subscriptions(r);
            case "POST subscription": return ContentApi.subscribe(r);
            case "POST search": return ContentApi.search(r);
            case "POST like": return ContentApi.like(r);
            case "POST comment": return ContentApi.comment(r);
            case "POST share": return ContentApi.share(r);
            case "POST report": return ContentApi.report(r);
            case "POST login": return BudgetApi.login(r);
            case "POST user": return BudgetApi.signup(r);
            case "GET overview": return BudgetApi.overview(r);
            case "GET month": return BudgetApi.month(r);
            case "GET budgetoptions": return o("id", 0, "colors", copy("budgetColors"));
            case "POST budget": return BudgetApi.saveBudget(r);
            case "GET transaction": return BudgetApi.transactions(r);
            case "POST transaction": return BudgetApi.saveTransaction(r);
            case "GET challenge": return BudgetApi.challenges(r);
            case "POST challenge": return BudgetApi.enroll(r);
            default: throw new HttpError(404, "No endpoint " + r.verb + " " + r.seg);
        }
    }

    /** The form body's submission field, JSON-decoded. */
    private static JsonElement submission(String form) throws IOException {
        for (String pair : form.split("&")) {
            if (pair.startsWith("submission=")) return JsonParser.parseString(URLDecoder.decode(pair.substring(11), "UTF-8"));
        }
        throw new HttpError(400, "No submission in the form body");
    }

    private static void sendJson(HttpExchange ex, int code, JsonElement json) throws IOException {
        send(ex, code, "application/json; charset=UTF-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }

    /** 64x64 in one colour from the file name, the same for each size suffix. */
    static byte[] png(String file) throws IOException {
        int[] pixels = new int[64 * 64];
        Arrays.fill(pixels, 0x404040 | (file.replaceAll("(_m(_[a-z]+)?)?\\.\\w+$", "").hashCode() & 0xbfbfbf));
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, 64, 64, pixels, 0, 64);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * Reads the data file and expands its shorthands: "media"/"image" file names become media
     * objects, day offsets become epoch seconds and stamps, lists take the order the app shows,
     * and the users in it are created with their budgets, transactions and challenges.
     */
    static void load(String path) throws IOException {
        try (Reader in = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(in).getAsJsonObject();
        }
        expandMedia(data, new long[1]);
        long now = now();
        for (JsonElement s : list("stories", "tips")) {
            JsonObject story = s.getAsJsonObject();
            story.addProperty("publishDate", now - story.remove("daysAgo").getAsLong() * DAY);
            if (!story.has("comments")) story.add("comments", new JsonArray());
            for (JsonElement c : story.getAsJsonArray("comments")) {
                JsonObject comment = c.getAsJsonObject();
                comment.addProperty("stamp", ContentApi.stamp(now - comment.remove("daysAgo").getAsLong() * DAY));
                comment.addProperty("ttl_likes", num(comment, "ttl_likes"));
                comment.addProperty("is_reported", false);
                comment.addProperty("can_report", true);
                lastId("comment", num(comment, "id"));
            }
        }
        for (JsonElement e : data.getAsJsonArray("events")) {
            JsonObject event = e.getAsJsonObject();
            long start = LocalDate.now().plusDays(event.remove("daysFromNow").getAsLong())
                    .atTime(event.remove("hour").getAsInt(), 0).atZone(ZoneId.systemDefault()).toEpochSecond();
            event.addProperty("startDate", start);
            event.addProperty("endDate", start + event.remove("hours").getAsLong() * 3600);
        }
        sort("stories", Comparator.comparingLong(s -> -num(s, "publishDate")));
        sort("events", Comparator.comparingLong(e -> num(e, "startDate")));
        sort("levels", Comparator.comparingLong(l -> num(l, "pointTarget")));
        sort("glossary", (a, b) -> str(a, "term").compareToIgnoreCase(str(b, "term")));
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            User user = BudgetApi.addUser(str(u, "username"), str(u, "password"), str(u, "name"), str(u, "email"));
            for (JsonElement b : u.getAsJsonArray("budgets")) {
                b.getAsJsonObject().addProperty("status", "ACTIVE");
                user.budgets.add(b.getAsJsonObject());
                lastId("budget", num(b.getAsJsonObject(), "id"));
            }
            for (JsonElement t : u.getAsJsonArray("transactions")) {
                JsonObject tx = t.getAsJsonObject();
                tx.addProperty("transactionDate", now - tx.remove("daysAgo").getAsLong() * DAY);
                user.transactions.add(tx);
                lastId("transaction", num(tx, "id"));
            }
            for (JsonElement en : u.getAsJsonArray("enrollments")) {
                JsonObject enrollment = en.getAsJsonObject();
                JsonObject challenge = byId("challenges", num(enrollment, "challenge"));
                user.enrollments.put(num(challenge, "id"), BudgetApi.enrollment(num(enrollment, "budget"),
                        BudgetApi.midnight(num(enrollment, "daysAgo")), challenge, dbl(enrollment, "target")));
            }
        }
    }

    private static void expandMedia(JsonElement json, long[] lastMediaId) {
        if (json.isJsonArray()) {
            for (JsonElement e : json.getAsJsonArray()) expandMedia(e, lastMediaId);
        } else if (json.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
                String file = e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : null;
                if (("media".equals(e.getKey()) || "image".equals(e.getKey())) && null != file) {
                    int dot = file.lastIndexOf('.');
                    e.setValue(o("id", ++lastMediaId[0], "filename", file.substring(0, dot), "format", file.substring(dot + 1)));
                } else {
                    expandMedia(e.getValue(), lastMediaId);
                }
            }
        }
    }

    private static void sort(String name, Comparator<JsonObject> order) {
        List<JsonObject> items = new ArrayList<>();
        list(name).forEach(e -> items.add(e.getAsJsonObject()));
        items.sort(order);
        JsonArray sorted = new JsonArray();
        items.forEach(sorted::add);
        data.add(name, sorted);
    }

    // ------------------------------------------------------------------------------ helpers

    static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    /** yyyyMM in this machine's zone (the app's, in tests). */
    static String yearMonth(long epochSecond) {
        return DateTimeFormatter.ofPattern("yyyyMM").format(Instant.ofEpochSecond(epochSecond).atZone(ZoneId.systemDefault()));
    }

    static long lastId(String kind, long seen) {
        lastIds.put(kind, Math.max(lastIds.getOrDefault(kind, 0L), seen));
        return lastIds.get(kind);
    }

    static long nextId(String kind) {
        return lastId(kind, lastIds.getOrDefault(kind, 0L) + 1);
    }

    /** A JSON object from key/value pairs; null values are left out. */
    static JsonObject o(Object... pairs) {
        JsonObject json = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            String key = (String) pairs[i];
            Object v = pairs[i + 1];
            if (v instanceof JsonElement) json.add(key, ((JsonElement) v).deepCopy());
            else if (v instanceof Number) json.addProperty(key, (Number) v);
            else if (v instanceof Boolean) json.addProperty(key, (Boolean) v);
            else if (null != v) json.addProperty(key, v.toString());
        }
        return json;
    }

    static JsonObject pick(JsonObject src, String... keys) {
        JsonObject json = new JsonObject();
        for (String key : keys) {
            if (src.has(key)) json.add(key, src.get(key).deepCopy());
        }
        return json;
    }

    /** The items of the data file's named lists. */
    static List<JsonElement> list(String... names) {
        List<JsonElement> items = new ArrayList<>();
        for (String name : names) data.getAsJsonArray(name).forEach(items::add);
        return items;
    }

    static JsonArray copy(String name) {
        return data.getAsJsonArray(name).deepCopy();
    }

    static JsonObject byId(String name, long id) {
        for (JsonElement e : list(name)) {
            if (id == num(e.getAsJsonObject(), "id")) return e.getAsJsonObject();
        }
        return null;
    }

    static <T> T found(T item) {
        if (null == item) throw new HttpError(404, "Not found");
        return item;
    }

    static long num(JsonObject json, String key) {
        return (null == json || !json.has(key) || json.get(key).isJsonNull()) ? 0 : json.get(key).getAsLong();
    }

    static double dbl(JsonObject json, String key) {
        return (null == json || !json.has(key) || json.get(key).isJsonNull()) ? 0 : json.get(key).getAsDouble();
    }

    static String str(JsonObject json, String key) {
        return (null == json || !json.has(key) || json.get(key).isJsonNull()) ? null : json.get(key).getAsString();
    }

    static boolean blank(String s) {
        return null == s || s.trim().isEmpty();
    }

    /** A Fin40Response; the title (a token or a new id) is always a string. */
    static JsonObject response(String status, String message, Object title) {
        return o("status", status, "message", message, "title", (null == title) ? null : String.valueOf(title));
    }
}
