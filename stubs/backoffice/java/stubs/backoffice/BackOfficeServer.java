/*
 * Stand-in for the app's back office (the REST server at SERVICE_URL in
 * pt.aldalor.backend.services.BackOffice.kt), for local runs and tests; not the real service.
 * It serves the calls of APIInterface under /api/v1/ from stubs/backoffice/data.json and keeps what
 * the app posts in memory, serves pictures under /images/ and route tracks under /gpx/, and also
 * stands in for the connectivity probe (/generate_204), the YouTube Data API (/youtube/v3/) and its
 * thumbnails (/youtube/vi/), and the Twitter timeline and search calls (/twitter/). Content calls
 * live in Content, user and social calls in Community.
 */
package stubs.backoffice;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

public class BackOfficeServer {

    /** Display times (comments, posts, events, notifications): local time, as the app parses them. */
    static final DateTimeFormatter LOCAL = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    /** Sync times ("date" of the update calls): UTC, e.g. 2004-02-11T00:00:00.000Z. */
    static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter TWITTER =
        DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH).withZone(ZoneOffset.UTC);
    /** Keys of data.json records that only the stand-in uses; they never reach a client. */
    private static final Set<String> HIDDEN = Set.of("lang", "updatedAt", "deletedAt", "translations", "startOffsetDays",
        "startTime", "endOffsetDays", "endTime", "hoursAgo", "daysAgo", "adImages", "tokens", "password", "social", "socialId");
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    interface Handler {
        JsonElement handle(Req r) throws Exception;
    }

    private final Map<String, Map<String, Handler>> routes = new HashMap<>();
    private final HttpServer http;
    private final ExecutorService executor;
    private final Path imagesDir;
    private final Path uploadsDir;
    private final List<JsonObject> videos;
    private final List<JsonObject> tweets;
    private int uploads;

    private BackOfficeServer(int port) throws IOException {
        Path dataFile = Paths.get(System.getProperty("backoffice.data", "stubs/backoffice/data.json")).toAbsolutePath();
        JsonObject data;
        try (Reader in = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(in).getAsJsonObject();
        }
        imagesDir = dataFile.getParent().resolve("images");
        uploadsDir = Files.createTempDirectory("backoffice-uploads");
        Content content = new Content(data);
        content.routes(this);
        new Community(data, content, this).routes(this);

        videos = Content.records(data, "videos");
        for (JsonObject v : videos) {
            long seconds = Math.round(v.get("daysAgo").getAsDouble() * 86400);
            v.addProperty("publishedAt", Instant.now().minusSeconds(seconds).truncatedTo(ChronoUnit.SECONDS).toString());
        }
        tweets = Content.records(data, "tweets");
        route("GET", "youtube/v3/search", r -> youtube(r, true));
        route("GET", "youtube/v3/playlistItems", r -> youtube(r, false));
        route("GET", "twitter/statuses/user_timeline.json", this::timeline);
        route("GET", "twitter/search/tweets.json", this::searchTweets);

        executor = Executors.newFixedThreadPool(4, task -> {
            Thread t = new Thread(task, "backoffice-stand-in");
            t.setDaemon(true);
            return t;
        });
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::exchange);
        http.setExecutor(executor);
        http.start();
    }

    /** Starts a server on port (0 = a free one), with the data of system property backoffice.data. */
    public static BackOfficeServer start(int port) {
        try {
            return new BackOfficeServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://localhost:" + port() + "/api/v1/";
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        try (var files = Files.list(uploadsDir)) {
            files.forEach(f -> f.toFile().delete());
        } catch (IOException e) {
            // leftovers in the temp folder are harmless
        }
        uploadsDir.toFile().delete();
    }

    /** Runs on port args[0] (default 8080) until killed. */
    public static void main(String[] args) {
        BackOfficeServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Back office stand-in at " + server.baseUrl());
    }

    /** Registers an APIInterface call; paths are matched without case. */
    void api(String method, String path, Handler handler) {
        route(method, "api/v1/" + path, handler);
    }

    private void route(String method, String path, Handler handler) {
        routes.computeIfAbsent(path.toLowerCase(Locale.ROOT), k -> new HashMap<>()).put(method, handler);
    }

    private void exchange(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            reply = dispatch(new Req(ex));
        } catch (HttpError e) {
            reply = e.reply;
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException | ClassCastException
                 | NumberFormatException | DateTimeParseException e) {
            reply = Reply.json(400, message("Bad request: " + (e instanceof JsonParseException ? "invalid JSON" : e.getMessage())));
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.json(500, message("Stand-in failure: " + e));
        }
        if (reply.type() != null) {
            ex.getResponseHeaders().set("Content-Type", reply.type());
        }
        ex.sendResponseHeaders(reply.status(), reply.body() == null ? -1 : reply.body().length);
        if (reply.body() != null) {
            ex.getResponseBody().write(reply.body());
        }
        ex.close();
    }

    private Reply dispatch(Req r) throws Exception {
        String path = r.path;
        while (path.endsWith("/") || path.endsWith("?")) {
            path = path.substring(0, path.length() - 1);
        }
        if (path.equals("/generate_204")) {
            return new Reply(204, null, null);
        }
        if (path.startsWith("/images/") && r.method.equals("GET")) {
            return image(path.substring("/images/".length()));
        }
        if (path.startsWith("/youtube/vi/") && path.endsWith("/0.jpg") && r.method.equals("GET")) {
            String id = path.substring("/youtube/vi/".length(), path.length() - "/0.jpg".length());
            return image(videos.stream().filter(v -> id.equals(Content.str(v, "videoId"))).findFirst()
                .map(v -> Content.str(v, "thumbnail").substring("/images/".length())).orElse("none"));
        }
        if (path.startsWith("/gpx/") && r.method.equals("GET")) {
            return gpx(path.substring("/gpx/".length()));
        }
        Map<String, Handler> byMethod = routes.get(path.substring(1).toLowerCase(Locale.ROOT));
        if (byMethod == null) {
            throw new HttpError(404, message("No resource at " + r.path));
        }
        Handler handler = byMethod.get(r.method);
        if (handler == null) {
            throw new HttpError(405, message(r.method + " is not allowed on " + r.path));
        }
        JsonElement result;
        synchronized (this) {
            result = handler.handle(r);
        }
        if (result == null) {
            return new Reply(200, null, null);
        }
        String host = r.header("Host") != null ? r.header("Host") : "localhost:" + port();
        return Reply.json(200, shape(result, "http://" + host));
    }

    /** Copies a response without the stand-in's own keys, making /images/ paths absolute. */
    private static JsonElement shape(JsonElement e, String base) {
        if (e.isJsonObject()) {
            JsonObject o = new JsonObject();
            for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) {
                if (!HIDDEN.contains(m.getKey())) {
                    o.add(m.getKey(), shape(m.getValue(), base));
                }
            }
            return o;
        }
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) {
                a.add(shape(x, base));
            }
            return a;
        }
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() && e.getAsString().startsWith("/images/")) {
            return new JsonPrimitive(base + e.getAsString());
        }
        return e;
    }

    private Reply image(String name) throws IOException {
        Path file = Files.exists(uploadsDir.resolve(name)) ? uploadsDir.resolve(name) : imagesDir.resolve(name);
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".gif") ? "image/gif" : "image/jpeg";
        return served(file, name, "image", type);
    }

    /** A route's GPX track, from the gpx folder beside the data file. */
    private Reply gpx(String name) throws IOException {
        return served(imagesDir.resolveSibling("gpx").resolve(name), name, "track", "application/gpx+xml");
    }

    /** The file, named by a plain file name; else a 404 saying which kind of file is missing. */
    private Reply served(Path file, String name, String kind, String type) throws IOException {
        if (!name.matches("[A-Za-z0-9_.-]+") || !Files.isRegularFile(file)) {
            throw new HttpError(404, message("No " + kind + " " + name));
        }
        return new Reply(200, type, Files.readAllBytes(file));
    }

    /**
     * Keeps a base64 picture (optionally a data: URL) as a served file and returns its
     * /images/ path; anything that is not a PNG, JPEG or GIF is refused.
     */
    synchronized String saveUpload(String base64, String prefix) throws IOException {
        String text = base64.startsWith("data:") ? base64.substring(base64.indexOf(',') + 1) : base64;
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            throw HttpError.bad("The picture is not valid base64");
        }
        String head = new String(bytes, 0, Math.min(4, bytes.length), StandardCharsets.ISO_8859_1);
        String ext = head.startsWith("\u0089PNG") ? ".png"
            : head.startsWith("\u00ff\u00d8") ? ".jpg" : head.startsWith("GIF8") ? ".gif" : null;
        if (ext == null) {
            throw HttpError.bad("The picture is not a PNG, JPEG or GIF image");
        }
        String name = prefix + "_" + (++uploads) + ext;
        Files.write(uploadsDir.resolve(name), bytes);
        return "/images/" + name;
    }

    // ---- YouTube Data API v3 (what FetchVideos reads) ----

    private JsonElement youtube(Req r, boolean search) {
        String filter = search ? "channelId" : "playlistId";
        String id = r.param(filter, null);
        int max = r.intParam("maxResults", 5);
        String token = r.param("pageToken", null);
        // The part parameter, which the YouTube Data API requires, is ignored here and snippets
        // are always sent. search.list accepts calls without channelId, but here a missing
        // channelId is a 400. Page tokens are "P" plus a start index rather than YouTube's opaque
        // tokens. For example, maxResults 5 with pageToken P5 gives items 5 to 9 and prevPageToken
        // P0.
        if (id == null || max < 0 || max > 50 || (token != null && !token.matches("P\\d+"))) {
            String text = id == null ? "Required parameter: " + filter : "Invalid maxResults or pageToken";
            throw new HttpError(400, obj("error", obj("code", 400, "message", text)));
        }
        // Only channelId or playlistId filters the videos, and results always come newest first.
        // YouTube's search.list orders by relevance unless order is given, and playlistItems.list
        // keeps playlist order, so position here is only the index in this date order.
        List<JsonObject> found = videos.stream().filter(v -> search ? id.equals(Content.str(v, "channelId"))
                : v.getAsJsonArray("playlists").contains(new JsonPrimitive(id)))
            .sorted(Comparator.comparing((JsonObject v) -> Content.str(v, "publishedAt")).reversed())
            .collect(Collectors.toList());
        int from = token == null ? 0 : Integer.parseInt(token.substring(1));
        JsonArray items = new JsonArray();
        for (int i = from; i < Math.min(found.size(), from + max); i++) {
            JsonObject v = found.get(i);
            JsonObject thumb = obj("url", v.get("thumbnail"));
            JsonObject snippet = obj("publishedAt", v.get("publishedAt"), "channelId", v.get("channelId"),
                "title", v.get("title"), "description", v.get("description"), "channelTitle", v.get("channelTitle"),
                "thumbnails", obj("default", thumb, "medium", thumb, "high", thumb));
            JsonObject video = obj("kind", "youtube#video", "videoId", v.get("videoId"));
            if (search) {
                items.add(obj("kind", "youtube#searchResult", "id", video, "snippet", snippet));
            } else {
                snippet.addProperty("playlistId", id);
                snippet.addProperty("position", i);
                snippet.add("resourceId", video);
                items.add(obj("kind", "youtube#playlistItem", "id", id + "." + Content.str(v, "videoId"), "snippet", snippet));
            }
        }
        JsonObject page = obj("kind", search ? "youtube#searchListResponse" : "youtube#playlistItemListResponse",
            "pageInfo", obj("totalResults", found.size(), "resultsPerPage", max), "items", items);
        if (from + max < found.size()) {
            page.addProperty("nextPageToken", "P" + (from + max));
        }
        if (from > 0) {
            page.addProperty("prevPageToken", "P" + Math.max(0, from - max));
        }
        return page;
    }

    // ---- Twitter timeline and search ----

    private JsonElement timeline(Req r) {
        // Only screen_name selects the timeline; Twitter's user_timeline also accepts user_id
        // instead, but here that gives a 400 for the missing screen_name.
        String name = r.param("screen_name");
        return tweets(t -> name.equalsIgnoreCase(t.getAsJsonObject("user").get("screen_name").getAsString()), r.intParam("count", 20));
    }

    private JsonElement searchTweets(Req r) {
        // q is matched as a plain case-insensitive substring of the tweet text, whereas Twitter's
        // search/tweets reads it as a search query with words and operators.
        String q = r.param("q").trim().toLowerCase(Locale.ROOT);
        JsonArray found = tweets(t -> t.get("text").getAsString().toLowerCase(Locale.ROOT).contains(q), r.intParam("count", 15));
        return obj("statuses", found, "search_metadata", obj("query", q, "count", found.size()));
    }

    private JsonArray tweets(java.util.function.Predicate<JsonObject> match, int count) {
        // The 1 to 200 range also applies to search here, whereas Twitter's search/tweets takes a
        // count of at most 100.
        if (count < 1 || count > 200) {
            throw HttpError.bad("count must be between 1 and 200");
        }
        List<JsonObject> found = tweets.stream().filter(match)
            .sorted(Comparator.comparingDouble(t -> t.get("hoursAgo").getAsDouble()))
            .limit(count).collect(Collectors.toList());
        JsonArray out = new JsonArray();
        for (JsonObject t : found) {
            JsonObject tweet = t.deepCopy();
            tweet.addProperty("id_str", t.get("id").getAsString());
            long seconds = Math.round(t.get("hoursAgo").getAsDouble() * 3600);
            tweet.addProperty("created_at", TWITTER.format(Instant.now().minusSeconds(seconds)));
            out.add(tweet);
        }
        return out;
    }

    // ---- helpers shared by Content and Community ----

    static JsonObject message(String text) {
        return obj("Message", text);
    }

    /** A JSON object of key, value, key, value...; values may be JSON, numbers, text or null. */
    static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            o.add((String) pairs[i], GSON.toJsonTree(pairs[i + 1]));
        }
        return o;
    }

    /** Local display time of a data.json record's "hoursAgo". */
    static String ago(JsonObject o) {
        return LOCAL.format(LocalDateTime.now().minusMinutes(Math.round(o.get("hoursAgo").getAsDouble() * 60)));
    }

    static String now() {
        return LOCAL.format(LocalDateTime.now());
    }

    /** Reads ISO times with or without zone or time of day; no zone means UTC. */
    static Instant parseTime(String s) {
        try {
            return OffsetDateTime.parse(s).toInstant();
        } catch (DateTimeParseException e) {
            try {
                return LocalDateTime.parse(s).toInstant(ZoneOffset.UTC);
            } catch (DateTimeParseException e2) {
                return LocalDate.parse(s).atStartOfDay(ZoneOffset.UTC).toInstant();
            }
        }
    }

    /** One response: status, content type and bytes (no body when null). */
    record Reply(int status, String type, byte[] body) {

        static Reply json(int status, JsonElement body) {
            return new Reply(status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Ends a call with an error status; the body is JSON unless made with text(). */
    static final class HttpError extends RuntimeException {
        final Reply reply;

        HttpError(int status, JsonElement body) {
            super(String.valueOf(body));
            reply = body == null ? new Reply(status, null, null) : Reply.json(status, body);
        }

        HttpError(Reply reply) {
            super(String.valueOf(reply.status()));
            this.reply = reply;
        }

        static HttpError bad(String text) {
            return new HttpError(400, message(text));
        }

        static HttpError notFound(String text) {
            return new HttpError(404, message(text));
        }

        static HttpError text(int status, String text) {
            return new HttpError(new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8)));
        }
    }

    /** A request: method, path, query and form parameters (names without case), headers, body. */
    static final class Req {
        final String method;
        final String path;
        final String body;
        private final Map<String, String> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        private final HttpExchange exchange;

        Req(HttpExchange ex) throws IOException {
            exchange = ex;
            method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            path = ex.getRequestURI().getRawPath();
            body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            addForm(ex.getRequestURI().getRawQuery());
            String type = header("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded") && !body.isEmpty()) {
                addForm(body);
            }
        }

        private void addForm(String form) {
            if (form == null) {
                return;
            }
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                if (!pair.isEmpty()) {
                    String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                    String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                    params.putIfAbsent(key, value);
                }
            }
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** A required parameter. */
        String param(String name) {
            String value = params.get(name);
            if (value == null || value.isEmpty()) {
                throw HttpError.bad("Missing parameter " + name);
            }
            return value;
        }

        String param(String name, String fallback) {
            String value = params.get(name);
            return value == null || value.isEmpty() ? fallback : value;
        }

        int intParam(String name) {
            return number(name, param(name));
        }

        int intParam(String name, int fallback) {
            String value = param(name, null);
            return value == null ? fallback : number(name, value);
        }

        private static int number(String name, String value) {
            try {
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                throw HttpError.bad("Parameter " + name + " must be a whole number");
            }
        }

        Instant timeParam(String name, Instant fallback) {
            String value = param(name, null);
            try {
                return value == null ? fallback : parseTime(value.trim());
            } catch (DateTimeParseException e) {
                throw HttpError.bad("Parameter " + name + " must be an ISO date, e.g. 2004-02-11T00:00:00.000Z");
            }
        }

        /** The body as a JSON object; anything else is a 400 (bad JSON through the JsonParseException). */
        JsonObject json() {
            JsonElement e = body.isBlank() ? null : JsonParser.parseString(body);
            if (e == null || !e.isJsonObject()) {
                throw HttpError.bad("The body must be a JSON object");
            }
            return e.getAsJsonObject();
        }
    }
}
