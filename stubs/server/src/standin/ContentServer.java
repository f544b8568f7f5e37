/*
 * Stand-in for the content server the SDK talks to (which can't be had here): a small HTTP server
 * on loopback serving the endpoints of the api_*, psf_vote and geo_* paths of
 * res/values/web_strings.xml from the JSON files in stubs/server/data, and doing the work of the
 * write endpoints in memory (tokens, votes, answers, uploads, profile, convo, purchases, campaign codes).
 *
 * Start: java -cp <classes>:<gson.jar> standin.ContentServer [port]   (or stubs/server/start.sh)
 * Port: argument, else system property standin.port, else env STANDIN_PORT, else 8765.
 * Data: system property standin.data, else stubs/server/data under the working directory.
 * In tests: ContentServer server = ContentServer.start(8765); ... server.stop();
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * The HTTP server runs handlers on a four-thread pool, so requests are handled concurrently. The
 * maps are concurrent, and the plain lists are guarded by synchronized blocks or synchronized
 * methods. Data files are only ever read: every write lands in the in-memory maps or in overrides,
 * so a new server starts again from the files as they are on disk.
 */
public class ContentServer {
    public static final int DEFAULT_PORT = 8765;
    private static final Gson GSON = new Gson();

    private final HttpServer server;
    /**
     * Root folder: read looks for "<name>.json" under it, and bytes looks for the exact file name
     * under it.
     */
    private final File data;
    // In-memory state of the write endpoints
    private final Map<String, JsonObject> users = new ConcurrentHashMap<>();          // user key -> profile
    /**
     * Each refresh token works once: refresh removes it, and tokens registers a fresh one in its
     * place.
     */
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();      // refresh token -> user key
    /**
     * Lets firebaseRegister return the same user when the same Firebase uid signs in again.
     */
    private final Map<String, String> firebaseUsers = new ConcurrentHashMap<>();      // Firebase uid -> user key
    /**
     * Caches participants read from participants.json and those made by participate. Vote, buy and
     * updateParticipant change these cached objects in place, so counts and edits last for the
     * server's lifetime.
     */
    private final Map<String, JsonObject> participants = new ConcurrentHashMap<>();   // participant key -> object
    private final Map<String, JsonArray> surveyAnswers = new ConcurrentHashMap<>();   // survey key -> answers
    /**
     * A key exists from the moment POST /api/files reserves it with empty bytes. PUT /upload/<key>
     * fills only keys that already exist.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();              // file key -> bytes
    private final Map<String, JsonObject> images = new ConcurrentHashMap<>();         // uploaded image key -> data
    private final Map<String, byte[]> imageBytes = new ConcurrentHashMap<>();         // uploaded image key -> bytes
    private final Map<String, JsonObject> channels = new ConcurrentHashMap<>();       // channel key -> channel
    private final Map<String, JsonArray> messages = new ConcurrentHashMap<>();        // channel key -> messages
    /**
     * Guarded by the synchronized methods on this: buy, restore, purchases and myPurchases.
     */
    private final List<JsonObject> purchases = new ArrayList<>();
    /**
     * Every vote body posted, in order. Vote reads this list to tell whether a voter is new and to
     * find an earlier rating.
     */
    private final List<JsonObject> votes = new ArrayList<>();
    private final Map<String, JsonArray> supPosts = new ConcurrentHashMap<>();        // SUP key -> posts
    private final List<JsonObject> consents = new ArrayList<>();
    /**
     * read prefers these over files and hands out deep copies. Participate and deleteParticipant
     * keep their contest and participant-list changes here, as override does for tests.
     */
    private final Map<String, JsonObject> overrides = new ConcurrentHashMap<>();     // data file name -> served instead
    /**
     * Guarded by synchronizing on the list itself.
     */
    private final List<String> calls = new ArrayList<>();                            // "METHOD /path" of each request
    /**
     * Copy-on-write, so appOpens() can snapshot the list without a lock.
     */
    private final List<String> appOpens = new java.util.concurrent.CopyOnWriteArrayList<>();
    /**
     * The key is the campaign key and the user key joined by one space. For example, a code
     * claimed by user-ab12cd34 in campaign c1 is stored under "c1 user-ab12cd34".
     */
    private final Map<String, String> campaignCodes = new ConcurrentHashMap<>();     // "campaign user" -> claimed code

    /**
     * Binding the loopback address keeps the server unreachable from other hosts. Port 0 lets the
     * system pick a free port, which getPort then reports; a backlog of 0 means the system
     * default.
     */
    private ContentServer(int port, File data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // A single context for "/" sends every request to handle, which dispatches through route.
        server.createContext("/", this::handle);
        // Up to four requests run at once, hence the locking around the shared state.
        server.setExecutor(Executors.newFixedThreadPool(4));
    }

    /**
     * Without the standin.data property, the path is relative to the working directory.
     */
    public static ContentServer start(int port) throws IOException {
        String dir = System.getProperty("standin.data");
        return start(port, new File(dir != null ? dir : "stubs/server/data"));
    }

    /**
     * The constructor only binds the socket; start begins serving, so the returned server already
     * answers requests.
     */
    public static ContentServer start(int port, File data) throws IOException {
        ContentServer contentServer = new ContentServer(port, data);
        contentServer.server.start();
        return contentServer;
    }

    /**
     * A delay of 0 stops at once, without waiting for exchanges in flight.
     */
    public void stop() {
        server.stop(0);
    }

    /**
     * The port actually bound, which is how a caller learns the port when it started with 0.
     */
    public int getPort() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        // Precedence is the argument, then the property, then the environment. System.getProperty
        // falls back to the env value as its default, so the property wins over the env variable.
        // When both are null the port is 8765. A non-numeric value throws NumberFormatException
        // before any server starts.
        String port = args.length > 0 ? args[0] : System.getProperty("standin.port", System.getenv("STANDIN_PORT"));
        ContentServer contentServer = start(port != null ? Integer.parseInt(port) : DEFAULT_PORT);
        System.out.println("Stand-in content server on http://127.0.0.1:" + contentServer.getPort() + " serving " + contentServer.data.getAbsolutePath());
    }

    //region Plumbing
    private static final class Call {
        /**
         * Parses one exchange up front: the method is upper-cased, the path is decoded with any
         * trailing slash removed, query pairs are decoded and the body is read in full. Routes
         * then match on parts.
         */
        final HttpExchange exchange;
        final String method, path;
        final Map<String, String> query = new HashMap<>();
        final byte[] body;
        final String[] parts;

        Call(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod().toUpperCase(Locale.US);
            String raw = exchange.getRequestURI().getRawPath();
            // The trailing slash is dropped (except for "/" itself), so "/api/apps/x/" matches
            // like "/api/apps/x".
            path = URLDecoder.decode(raw.endsWith("/") && raw.length() > 1 ? raw.substring(0, raw.length() - 1) : raw, StandardCharsets.UTF_8);
            // The leading slash is skipped, so "/api/apps/x" gives ["api", "apps", "x"] and
            // parts[2] is the key.
            parts = path.substring(1).split("/");
            String q = exchange.getRequestURI().getRawQuery();
            if (q != null) {
                // A pair without "=" maps to an empty string. A repeated name keeps its last
                // value.
                for (String pair : q.split("&")) {
                    int eq = pair.indexOf('=');
                    String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                    query.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            // The body is read for every method, so handlers can use it after the exchange's
            // stream has been consumed.
            body = exchange.getRequestBody().readAllBytes();
        }

        boolean is(String method, String pattern) {
            if (!this.method.equals(method)) return false;
            String[] p = pattern.substring(1).split("/");
            if (p.length != parts.length) return false;
            for (int i = 0; i < p.length; i++) {
                if (!p[i].equals("*") && !p[i].equals(parts[i])) return false;
            }
            return true;
        }

        /**
         * Any body that is not a JSON object, including an empty or malformed one, yields an empty
         * object. Handlers then see every field as absent and use their defaults.
         */
        JsonObject json() {
            try {
                JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            } catch (RuntimeException e) {
                return new JsonObject();
            }
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** The user whose access token the request carries (its "sub"), null without one. */
        String caller() {
            // The payload of "Bearer h.p.s" is Base64url-decoded and its "sub" read, without
            // checking the signature or expiry. A payload that is not valid Base64 or a JSON
            // object throws, and handle answers 500.
            String auth = header("Authorization");
            String[] jwt = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).split("\\.") : new String[0];
            // Fewer than two dot-separated parts means there is no payload, so the caller is null.
            if (jwt.length < 2) return null;
            JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(jwt[1]), StandardCharsets.UTF_8)).getAsJsonObject();
            return claims.has("sub") ? claims.get("sub").getAsString() : null;
        }
    }

    /**
     * Parses, logs and routes the request, then picks the response by the answer's type. Null
     * gives 404; byte[] gives 200 with a content type taken from the path; Status carries its own
     * code; anything else is sent as JSON with 200.
     */
    private void handle(HttpExchange exchange) throws IOException {
        try {
            Call call = new Call(exchange);
            // The call is logged before routing, so calls() also lists requests that end in 404 or
            // 500.
            synchronized (calls) {
                calls.add(call.method + " " + call.path);
            }
            Object answer = route(call);
            if (answer == null) send(exchange, 404, error("not_found"));
            else if (answer instanceof byte[]) send(exchange, 200, (byte[]) answer, contentType(call.path));
            else if (answer instanceof Status) send(exchange, ((Status) answer).code, ((Status) answer).body);
            else send(exchange, 200, (JsonElement) answer);
        } catch (RuntimeException e) {
            // A RuntimeException from parsing or routing becomes 500 with code server_error. An
            // IOException propagates to HttpServer.
            e.printStackTrace();
            send(exchange, 500, error("server_error"));
        } finally {
            // Closing in finally ends the exchange whatever happened before it.
            exchange.close();
        }
    }

    /**
     * A JSON answer with a code other than 200, such as 201 for a new Firebase user or the 4xx
     * errors.
     */
    private static final class Status {
        final int code;
        final JsonElement body;

        Status(int code, JsonElement body) {
            this.code = code;
            this.body = body;
        }
    }

    private static void send(HttpExchange exchange, int code, JsonElement body) throws IOException {
        send(exchange, code, GSON.toJson(body).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static void send(HttpExchange exchange, int code, byte[] bytes, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // A length of -1 tells HttpServer there is no body, while 0 would mean chunked streaming.
        // So an empty answer, such as the HEAD reply for a video, is sent without a body.
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The type is chosen by path prefix alone. Every other byte answer, including image files and
     * files served from /upload, is labelled image/png.
     */
    private static String contentType(String path) {
        if (path.startsWith("/api/fonts")) return "font/ttf";
        if (path.startsWith("/api/videos")) return "video/mp4";
        if (path.startsWith("/api/pdfs")) return "application/pdf";
        return "image/png";
    }

    /**
     * Error bodies take the shape {"error":{"code":<code>}}.
     */
    private static JsonObject error(String code) {
        JsonObject inner = new JsonObject();
        inner.addProperty("code", code);
        JsonObject error = new JsonObject();
        error.add("error", inner);
        return error;
    }

    /** A time as the app reads dates (yyyy-MM-dd'T'HH:mm:ss'Z'). */
    private static String date(java.time.Instant time) {
        // Truncating drops the fraction of a second, so Instant.toString prints whole seconds
        // followed by Z.
        return time.truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString();
    }

    /** Serves {@code json} in place of the data file {@code name} ("articles/x"), as an edit on the server would; null ends that. */
    public void override(String name, JsonObject json) {
        // The object passed in is stored as is, and read hands out deep copies of it. Changes the
        // caller makes to json after this call still show in later reads.
        if (json == null) overrides.remove(name);
        else overrides.put(name, json);
    }

    /** An uploaded image, else one of the data files. */
    private JsonObject image(String key) {
        // An uploaded image is returned as the stored object itself, so a caller that changes it
        // changes what is served. An image from a file is a fresh parse on each call.
        return images.containsKey(key) ? images.get(key) : read("images/" + key);
    }

    private JsonObject read(String name) {
        // Each call returns a fresh object, so a caller's changes last only if it puts the object
        // back into overrides.
        if (overrides.containsKey(name)) return overrides.get(name).deepCopy();
        File file = new File(data, name + ".json");
        // No such file gives null, which the routes pass on as 404.
        if (!file.isFile()) return null;
        try {
            // JSON that is not an object throws here, which handle answers with 500.
            return JsonParser.parseString(Files.readString(file.toPath())).getAsJsonObject();
        } catch (IOException e) {
            // Wrapped as unchecked so handle answers 500.
            throw new IllegalStateException(e);
        }
    }

    private byte[] bytes(String name) {
        // The name includes its extension, and overrides are not consulted for raw files. A
        // missing file gives null.
        File file = new File(data, name);
        try {
            return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
    //endregion

    //region Routes
    private Object route(Call c) {
        // k is the third path segment ("x" in "/api/apps/x") and is null for shorter paths. Routes
        // are tried in order, and the first match wins.
        String k = c.parts.length > 2 ? c.parts[2] : null;
        // Content reads
        if (c.is("GET", "/api/apps/*")) return read("apps/" + k);
        if (c.is("GET", "/api/screens/*")) return read("screens/" + k);
        // Both the plain and the /json form serve the same file.
        if (c.is("GET", "/api/articles/*") || c.is("GET", "/api/articles/*/json")) return read("articles/" + k);
        if (c.is("GET", "/api/ads/*")) return read("ads/" + k);
        if (c.is("GET", "/api/feeds/*")) return read("feeds/" + k);
        if (c.is("GET", "/api/feeds/*/page")) return page("feeds/" + k + "_page", c.query.get("next"));
        if (c.is("GET", "/api/surveys/*")) return read("surveys/" + k);
        // parts[4] is the segment after "translations", so "/api/dictionaries/d/translations/en"
        // reads translations/d_en.json.
        if (c.is("GET", "/api/dictionaries/*/translations/*")) return read("translations/" + k + "_" + c.parts[4]);
        if (c.is("GET", "/api/maps/*")) return read("maps/" + k);
        if (c.is("GET", "/api/maps/*/markers")) return page("maps/" + k + "_markers", c.query.get("next"));
        if (c.is("GET", "/api/conventions/*")) return read("conventions/" + k);
        if (c.is("GET", "/api/conventions/*/timeslots")) return page("conventions/" + k + "_timeslots", c.query.get("next"));
        if (c.is("GET", "/api/links")) return link(c.query.get("l"));
        if (c.is("GET", "/api/fonts/*")) return bytes("fonts/" + k + ".ttf");
        if (c.is("GET", "/api/pdfs/*")) return bytes("pdfs/" + k + ".pdf");
        if (c.is("GET", "/api/images/*")) return image(k);
        // Uploaded bytes are served first, else images/<k>.png from the data folder.
        if (c.is("GET", "/api/images/*/file")) return imageBytes.containsKey(k) ? imageBytes.get(k) : bytes("images/" + k + ".png");
        if (c.is("GET", "/api/shops/*")) return read("shops/" + k);
        if (c.is("GET", "/api/convos/*")) return read("convos/" + k);
        // Contests
        if (c.is("GET", "/api/contests/*")) return read("contests/" + k);
        if (c.is("GET", "/api/contests/*/participants")) return participants(k, c.query.get("next"));
        if (c.is("GET", "/api/participants/*")) return participant(k);
        if (c.is("GET", "/api/contests/*/vote_counts")) return voteCounts(k);
        // Contest writes take multipart forms, while vote takes a JSON body.
        if (c.is("POST", "/api/participants")) return participate(multipart(c));
        if (c.is("POST", "/api/participants/*/update")) return updateParticipant(k, multipart(c));
        if (c.is("DELETE", "/api/participants/*")) return deleteParticipant(k);
        if (c.is("POST", "/psf/vote")) return vote(c.json());
        // Users and sessions
        if (c.is("POST", "/api/providers/*/anonymous")) return register(null, true, 200, "");
        if (c.is("POST", "/api/providers/register")) return providerRegister(multipart(c));
        if (c.is("POST", "/api/providers/*/token")) return register(null, false, 200, "");
        // Both wildcard segments are ignored; only the body's firebase_token decides the user.
        if (c.is("POST", "/api/providers/*/firebase/*")) return firebaseRegister(c.json());
        // The refresh token comes in a request header, not in the body.
        if (c.is("POST", "/api/auth/refresh")) return refresh(c.header("Belsatro-Refresh-Token"));
        if (c.is("GET", "/api/users/me/images")) return myImages(c.caller());
        // Purchases are selected by the "u" query parameter, not by the access token. Without "u",
        // every purchase is returned.
        if (c.is("GET", "/api/users/me/purchases")) return myPurchases(c.query.get("u"));
        // Returns the profile without tokens; an unknown key gets 404.
        if (c.is("GET", "/api/users/*")) return users.containsKey(k) ? authResponse(k, false) : new Status(404, error("not_found"));
        if (c.is("PATCH", "/api/users/*") || c.is("PUT", "/api/users/*") || c.is("POST", "/api/users/*")) return updateProfile(k, c.json());
        // Deleting an unknown user gives null, hence 404.
        if (c.is("DELETE", "/api/users/*")) return users.remove(k) != null ? new JsonObject() : null;
        if (c.is("POST", "/api/consents")) return keepConsents(c.json());
        // Surveys, files, images
        if (c.is("POST", "/api/surveys/*/answers")) return answer(k, c.json());
        if (c.is("GET", "/api/surveys/*/answers")) return answers(k);
        // Upload takes two steps. POST reserves a key and returns an upload_url on this server;
        // then PUT /upload/<key> stores the bytes, which GET /upload/<key> serves.
        if (c.is("POST", "/api/files")) return uploadUrl(c);
        if (c.is("PUT", "/upload/*")) return putFile(c.parts[1], c.body);
        if (c.is("GET", "/upload/*")) return files.get(c.parts[1]);
        if (c.is("DELETE", "/api/files/*")) return files.remove(k) != null ? new JsonObject() : null;
        if (c.is("POST", "/api/images")) return uploadImage(multipart(c), c.caller());
        if (c.is("POST", "/api/images/*/update")) return updateImage(k, multipart(c));
        if (c.is("DELETE", "/api/images/*")) return images.remove(k) != null ? new JsonObject() : null;
        // Convo
        if (c.is("GET", "/api/convos/*/channels")) return convoChannels(k);
        // A channel can only be made for a convo that has a data file or override; otherwise the
        // answer is 404.
        if (c.is("POST", "/api/convos/*/channels")) return read("convos/" + k) != null ? postChannel(k, c.json()) : null;
        if (c.is("GET", "/api/convo_channels/*/messages")) return channelMessages(k);
        if (c.is("POST", "/api/convo_channels/*/messages")) return postMessage(k, c.json());
        if (c.is("DELETE", "/api/convo_channels/*")) return channels.remove(k) != null ? new JsonObject() : null;
        // Shop
        if (c.is("POST", "/api/packages/*/buy_and_consume") || c.is("POST", "/api/packages/*/buy_subscription")) return buy(k, c.json(), c.query.get("u"));
        if (c.is("POST", "/api/subscriptions/restore")) return restore(c.json());
        // Others
        if (c.is("POST", "/api/sups/*")) return supPost(k, c.json());
        if (c.is("GET", "/api/sups/*/posts")) return supPosts(k);
        if (c.is("GET", "/api/videos/*")) return bytes("videos/" + k);
        // Answers an empty byte array when the video exists, which send turns into a bodyless 200.
        if (c.is("HEAD", "/api/videos/*")) return bytes("videos/" + k) != null ? new byte[0] : null;
        // Acknowledged but not recorded beyond calls(); only qr_open goes into appOpens.
        if (c.is("POST", "/ssf/app_open")) return new JsonObject();
        if (c.is("GET", "/api/campaigns/*")) return campaign(k, c.caller());
        if (c.is("POST", "/api/campaigns/*/claim")) return claim(k, c.caller());
        // add on this list returns true, so this always answers an empty object.
        if (c.is("POST", "/api/apps/*/qr_open")) return appOpens.add(k) ? new JsonObject() : null;
        if (c.is("GET", "/geo/cities/*")) return city(c.parts[2]);
        // Search text is the fourth segment; limit defaults to 10 in searchCities.
        if (c.is("GET", "/geo/cities/search/*")) return searchCities(c.parts[3], c.query.get("limit"));
        // A request that matches no route gets null, which handle answers with 404 not_found.
        return null;
    }

    /** Pages of a list: file "<name>" for the first page, "<name>_<next>" for the next ones. */
    private JsonObject page(String name, String next) {
        // For example, page("feeds/f_page", "2") reads feeds/f_page_2.json, while no "next" or an
        // empty one reads feeds/f_page.json. A missing page file gives 404.
        return read(next == null || next.isEmpty() ? name : name + "_" + next);
    }

    private JsonObject link(String link) {
        JsonObject answer = new JsonObject();
        JsonObject links = read("links");
        // links.json maps a link to its deep link. An unknown link is echoed back unchanged, and
        // without "l" deep_link is JSON null.
        answer.addProperty("deep_link", links != null && link != null && links.has(link) ? links.get(link).getAsString() : link);
        return answer;
    }
    //endregion

    //region Contests and votes
    private JsonObject participant(String key) {
        // The cache is checked first. A file entry is stored with putIfAbsent, and the cached
        // object is returned, so concurrent first reads all get the one object that won.
        JsonObject stored = participants.get(key);
        if (stored != null) return stored;
        JsonObject all = read("participants");
        if (all == null || !all.has(key)) return null;
        JsonObject p = all.getAsJsonObject(key);
        participants.putIfAbsent(key, p);
        return participants.get(key);
    }

    private JsonObject participants(String contestKey, String next) {
        JsonObject contest = read("contests/" + contestKey);
        if (contest == null) return null;
        JsonArray keys = contest.has("participant_keys") ? contest.getAsJsonArray("participant_keys") : new JsonArray();
        // Paging uses offsets into participant_keys, 10 per page. With 25 keys, pages start at 0,
        // 10 and 20, and the last holds 5 with no next_page_key. Keys without a participant are
        // skipped, so a page can hold fewer than 10. A non-numeric "next" throws, giving 500.
        int start = next != null && !next.isEmpty() ? Integer.parseInt(next) : 0, size = 10;
        JsonArray list = new JsonArray();
        for (int i = start; i < Math.min(keys.size(), start + size); i++) {
            JsonObject p = participant(keys.get(i).getAsString());
            if (p != null) list.add(p);
        }
        JsonObject answer = new JsonObject();
        if (start + size < keys.size()) answer.addProperty("next_page_key", String.valueOf(start + size));
        answer.add("participants", list);
        return answer;
    }

    private static int count(JsonObject participant, String name) {
        // Gives 0 when vote_count is absent or not an object, or lacks the field.
        JsonObject counts = participant.has("vote_count") && participant.get("vote_count").isJsonObject() ? participant.getAsJsonObject("vote_count") : null;
        return counts != null && counts.has(name) ? counts.get(name).getAsInt() : 0;
    }

    private JsonObject voteCounts(String contestKey) {
        JsonObject contest = read("contests/" + contestKey);
        if (contest == null) return null;
        JsonObject all = new JsonObject();
        // Totals are plain sums over participants, so a user who voted for two participants counts
        // twice in unique_voter_count. For example, A {3, 2} and B {1, 1} give count 4 and
        // unique_voter_count 3.
        int total = 0, voters = 0;
        for (JsonElement key : contest.has("participant_keys") ? contest.getAsJsonArray("participant_keys") : new JsonArray()) {
            JsonObject p = participant(key.getAsString());
            if (p == null) continue;
            JsonObject one = new JsonObject();
            one.addProperty("count", count(p, "count"));
            one.addProperty("unique_voter_count", count(p, "unique_voter_count"));
            total += count(p, "count");
            voters += count(p, "unique_voter_count");
            all.add(key.getAsString(), one);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("count", total);
        answer.addProperty("unique_voter_count", voters);
        answer.add("participants", all);
        return answer;
    }

    /**
     * Synchronized on this, like buy, so the read-modify-write of counts and the votes history
     * never interleave.
     */
    private synchronized Object vote(JsonObject vote) {
        String key = vote.has("participant_key") ? vote.get("participant_key").getAsString() : null;
        JsonObject p = key != null ? participant(key) : null;
        if (p == null) return new Status(404, error("participant_not_found"));
        // A missing free_votes counts as 1.
        int amount = vote.has("free_votes") ? vote.get("free_votes").getAsInt() : 1; // a delta: -1 takes a vote back
        JsonObject counts = p.has("vote_count") && p.get("vote_count").isJsonObject() ? p.getAsJsonObject("vote_count") : new JsonObject();
        String user = vote.has("user_key") ? vote.get("user_key").getAsString() : "";
        // This is computed before the vote is appended. History entries without user_key never
        // match, so votes posted without one are not matched against each other.
        boolean newVoter = votes.stream().noneMatch(v -> key.equals(v.get("participant_key").getAsString()) && v.has("user_key") && user.equals(v.get("user_key").getAsString()));
        // For a rating, amount becomes the difference from the user's latest earlier rating of
        // this participant, since the loop keeps its last match. An earlier 4 then a new 5 gives
        // +1; a new 2 instead gives -2. A first rating adds its full value.
        if (vote.has("vote_type") && vote.get("vote_type").getAsString().endsWith("rating")) {
            // a rating replaces the user's earlier rating of the participant
            for (JsonObject v : votes) {
                if (key.equals(v.get("participant_key").getAsString()) && v.has("user_key") && user.equals(v.get("user_key").getAsString())
                        && v.has("vote_type") && v.get("vote_type").getAsString().endsWith("rating")) amount = vote.get("free_votes").getAsInt() - v.get("free_votes").getAsInt();
            }
        }
        // The count is floored at zero, so a count of 1 with amount -3 becomes 0.
        counts.addProperty("count", Math.max(0, count(p, "count") + amount));
        // The unique voter count only ever grows: taking a vote back does not lower it.
        if (newVoter && amount > 0) counts.addProperty("unique_voter_count", count(p, "unique_voter_count") + 1);
        // Each sub_rating replaces the previous one.
        if (vote.has("sub_rating")) counts.add("sub_rating", vote.get("sub_rating"));
        // p is the cached participant, so later reads serve the new counts.
        p.add("vote_count", counts);
        // The posted body itself is stored; votes() hands out deep copies.
        votes.add(vote);
        return new JsonObject();
    }

    /** The keys of the apps whose opening (qr_open) the program posted, oldest first. */
    public List<String> appOpens() {
        return new ArrayList<>(appOpens);
    }

    /** The votes posted so far, oldest first (copies). */
    public synchronized List<JsonObject> votes() {
        List<JsonObject> copy = new ArrayList<>();
        votes.forEach(v -> copy.add(v.deepCopy()));
        return copy;
    }

    /** A new participant of the contest "contest_id" with the image "image_id"; the contest lists it from then on. */
    private synchronized Object participate(Map<String, String> form) {
        // The key is "<contest>-" plus 8 UUID characters. The running number is the count of
        // listed keys plus one, so a contest with 3 keys gets number 4. Synchronized, so two
        // concurrent joins never read the same key list.
        String contestKey = form.get("contest_id"), imageKey = form.get("image_id");
        JsonObject contest = contestKey != null ? read("contests/" + contestKey) : null;
        if (contest == null) return new Status(404, error("contest_not_found"));
        JsonObject image = imageKey == null ? null : image(imageKey);
        // The image may be an uploaded one or one from a file; neither gives 422.
        if (image == null) return new Status(422, error("image_not_found"));
        JsonArray keys = contest.has("participant_keys") ? contest.getAsJsonArray("participant_keys") : new JsonArray();
        JsonObject p = new JsonObject();
        p.addProperty("key", contestKey + "-" + UUID.randomUUID().toString().substring(0, 8));
        p.addProperty("contestKey", contestKey);
        p.addProperty("title", image.has("title") ? image.get("title").getAsString() : "");
        p.addProperty("running_number", keys.size() + 1);
        p.addProperty("number_string", String.valueOf(keys.size() + 1));
        // The image is copied, so later edits of the image do not change the participant.
        p.add("image", image.deepCopy());
        String now = date(java.time.Instant.now());
        p.addProperty("created", now);
        p.addProperty("updated", now);
        participants.put(p.get("key").getAsString(), p);
        keys.add(p.get("key").getAsString());
        contest.add("participant_keys", keys);
        contest.addProperty("participant_count", keys.size());
        // Without this override, the key added to the fresh copy from read would be lost on the
        // next read.
        overrides.put("contests/" + contestKey, contest);
        return p;
    }

    /** Deletes the participant: it is served no more, and its contest lists it no more. */
    private synchronized Object deleteParticipant(String key) {
        if (participant(key) == null) return null;
        participants.remove(key);
        JsonObject all = read("participants");
        if (all != null && all.remove(key) != null) overrides.put("participants", all);
        File[] contests = new File(data, "contests").listFiles((d, n) -> n.endsWith(".json"));
        for (File f : contests != null ? contests : new File[0]) {
            String name = "contests/" + f.getName().replace(".json", "");
            JsonObject contest = read(name);
            JsonArray keys = contest.has("participant_keys") ? contest.getAsJsonArray("participant_keys") : new JsonArray();
            // JsonPrimitive compares by value, so the key string matches; the first occurrence is
            // removed.
            if (keys.remove(new com.google.gson.JsonPrimitive(key))) {
                contest.addProperty("participant_count", keys.size());
                overrides.put(name, contest);
            }
        }
        return new JsonObject();
    }

    private JsonObject updateParticipant(String key, Map<String, String> form) {
        // The cached object is changed in place, so the edits last; an unknown key gives 404.
        JsonObject p = participant(key);
        if (p == null) return null;
        if (form.containsKey("title")) p.addProperty("title", form.get("title"));
        if (form.containsKey("story")) p.addProperty("story", form.get("story"));
        return p;
    }
    //endregion

    //region Users and tokens
    private static String b64(String text) {
        // Base64url without padding, the encoding JWT segments use.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** A JWT-shaped token with an expiry ten years ahead; its signature part is random (nothing here checks it). */
    private static String accessToken(String userKey) {
        long now = System.currentTimeMillis() / 1000;
        // The expiry is now plus 10 × 365 × 24 × 3600 = 315,360,000 seconds. The payload is built
        // by concatenation, which works for the generated "user-" plus hex keys because they need
        // no escaping.
        return b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}") + "." + b64("{\"sub\":\"" + userKey + "\",\"iat\":" + now + ",\"exp\":" + (now + 10L * 365 * 24 * 3600) + "}") + "." + b64(UUID.randomUUID().toString());
    }

    private JsonObject tokens(String userKey) {
        JsonObject answer = new JsonObject();
        String refresh = UUID.randomUUID().toString();
        // Each call adds a new refresh token for the user; older ones stay valid until used.
        refreshTokens.put(refresh, userKey);
        answer.addProperty("access_token", accessToken(userKey));
        answer.addProperty("refresh_token", refresh);
        return answer;
    }

    private JsonObject keepConsents(JsonObject body) {
        synchronized (consents) {
            // The body is stored and echoed as sent.
            consents.add(body);
        }
        return body;
    }

    /** Each request so far as "METHOD /path", oldest first. */
    public List<String> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    /** The bodies of the consent posts, oldest first. */
    public List<JsonObject> consents() {
        synchronized (consents) {
            return new ArrayList<>(consents);
        }
    }

    /** One user per Firebase uid (the token's user_id): 201 when it is made, 200 when it exists. */
    private Object firebaseRegister(JsonObject body) {
        // The token is not verified. Only its payload's user_id and name claims are read.
        String[] jwt = body.has("firebase_token") ? body.get("firebase_token").getAsString().split("\\.") : new String[0];
        JsonObject claims = jwt.length > 1 ? JsonParser.parseString(new String(Base64.getUrlDecoder().decode(jwt[1]), StandardCharsets.UTF_8)).getAsJsonObject() : new JsonObject();
        String uid = claims.has("user_id") ? claims.get("user_id").getAsString() : null, name = claims.has("name") ? claims.get("name").getAsString() : "";
        String known = uid != null ? firebaseUsers.get(uid) : null;
        // A known uid whose user still exists gets 200 with that user. A deleted user's uid falls
        // through and is mapped to a new user.
        if (known != null && users.containsKey(known)) return register(known, false, 200, name);
        Object answer = register(null, false, 201, name);
        // The cast holds because register wraps any non-200 code in a Status. Without a uid the
        // new user is not remembered, so each such call makes another user.
        if (uid != null) firebaseUsers.put(uid, ((Status) answer).body.getAsJsonObject().get("key").getAsString());
        return answer;
    }

    /** A registration through an alternative provider, named by the user content it sends. */
    private Object providerRegister(Map<String, String> form) {
        String content = form.get("alt_provider_user_content");
        // alt_provider_user_content must be a JSON object, and malformed content gives 500. The
        // form's "key" reuses that user only if it exists.
        JsonObject user = content != null ? JsonParser.parseString(content).getAsJsonObject() : new JsonObject();
        return register(form.get("key"), false, 200, user.has("full_name") ? user.get("full_name").getAsString() : "");
    }

    private Object register(String existingKey, boolean anonymous, int code, String name) {
        // An existing key is kept only if it is known; otherwise the user gets a new "user-" plus
        // 8 UUID characters.
        String key = existingKey != null && users.containsKey(existingKey) ? existingKey : "user-" + UUID.randomUUID().toString().substring(0, 8);
        // A new profile starts with its key, the anonymous flag, an empty full_name and the "sups"
        // of sups.json when that file exists.
        users.computeIfAbsent(key, k -> {
            JsonObject profile = new JsonObject();
            profile.addProperty("key", k);
            profile.addProperty("is_anonymous", anonymous);
            profile.addProperty("full_name", "");
            JsonObject sups = read("sups");
            if (sups != null) profile.add("sups", sups.get("sups"));
            return profile;
        });
        // A non-anonymous registration of an existing user clears its anonymous flag; an empty
        // name leaves full_name as it was.
        if (!anonymous) users.get(key).addProperty("is_anonymous", false);
        if (!name.isEmpty()) users.get(key).addProperty("full_name", name);
        JsonObject answer = authResponse(key, true);
        return code == 200 ? answer : new Status(code, answer);
    }

    private JsonObject authResponse(String key, boolean withTokens) {
        // The answer holds the tokens first, then the profile's fields.
        JsonObject answer = withTokens ? tokens(key) : new JsonObject();
        for (Map.Entry<String, JsonElement> e : users.get(key).entrySet()) answer.add(e.getKey(), e.getValue());
        return answer;
    }

    private Object refresh(String refreshToken) {
        // remove both checks and consumes the token. A missing header, or an unknown or already
        // used token, gives 401 invalid_refresh_token.
        String key = refreshToken != null ? refreshTokens.remove(refreshToken) : null;
        return key == null ? new Status(401, error("invalid_refresh_token")) : tokens(key);
    }

    private Object updateProfile(String key, JsonObject changes) {
        JsonObject profile = users.get(key);
        if (profile == null) return new Status(404, error("not_found"));
        // This is a shallow merge: each top-level field of the body replaces the profile's field,
        // with no checks.
        for (Map.Entry<String, JsonElement> e : changes.entrySet()) profile.add(e.getKey(), e.getValue());
        // The image and the city go out as the objects the app reads, not as the keys it sent
        JsonElement image = profile.get("image"), city = profile.get("city_location");
        // Only a key string is resolved; an image already stored as an object is left as it is. An
        // unknown key stores JSON null.
        if (image != null && image.isJsonPrimitive()) profile.add("image", image(image.getAsString()));
        if (city != null && city.isJsonObject() && city.getAsJsonObject().has("location_uuid")) {
            JsonObject found = city(city.getAsJsonObject().get("location_uuid").getAsString());
            // An unknown city leaves city_location as JSON null.
            profile.add("city_location", found != null ? found.get("data") : null);
        }
        return authResponse(key, false);
    }
    //endregion

    //region SUP posts
    private JsonObject supPost(String supKey, JsonObject post) {
        // Posts are kept per SUP key in posting order, as sent.
        supPosts.computeIfAbsent(supKey, x -> new JsonArray()).add(post);
        return new JsonObject();
    }

    private JsonObject supPosts(String supKey) {
        JsonObject answer = new JsonObject();
        answer.add("posts", supPosts.getOrDefault(supKey, new JsonArray()));
        return answer;
    }
    //endregion

    //region Surveys, files and images
    private JsonObject answer(String surveyKey, JsonObject body) {
        // Answers accumulate across posts. An "answer" field that is not an array throws, giving
        // 500.
        JsonArray stored = surveyAnswers.computeIfAbsent(surveyKey, k -> new JsonArray());
        if (body.has("answer")) stored.addAll(body.getAsJsonArray("answer"));
        return new JsonObject();
    }

    private JsonObject answers(String surveyKey) {
        JsonObject answer = new JsonObject();
        answer.add("answer", surveyAnswers.getOrDefault(surveyKey, new JsonArray()));
        return answer;
    }

    private JsonObject uploadUrl(Call c) {
        String key = "file-" + UUID.randomUUID().toString().substring(0, 8);
        files.put(key, new byte[0]);
        JsonObject answer = new JsonObject();
        answer.addProperty("upload_url", "http://127.0.0.1:" + getPort() + "/upload/" + key);
        answer.addProperty("key", key);
        return answer;
    }

    private Object putFile(String key, byte[] body) {
        // An unreserved key gives 404. A later PUT replaces earlier bytes.
        if (!files.containsKey(key)) return null;
        files.put(key, body);
        return new JsonObject();
    }

    private JsonObject uploadImage(Map<String, String> form, String user) {
        // key and image_key are the same value. The owner comes from the access token; title and
        // description come from the JSON in the "data" field; ratio and status are fixed.
        String key = "img-" + UUID.randomUUID().toString().substring(0, 8);
        JsonObject image = new JsonObject();
        image.addProperty("key", key);
        if (user != null) image.addProperty("user_key", user);
        image.addProperty("image_key", key);
        JsonObject meta = form.containsKey("data") ? JsonParser.parseString(form.get("data")).getAsJsonObject() : new JsonObject();
        if (meta.has("title")) image.addProperty("title", meta.get("title").getAsString());
        if (meta.has("description")) image.addProperty("description", meta.get("description").getAsString());
        image.addProperty("ratio", 1.0);
        image.addProperty("status", 0);
        images.put(key, image);
        String file = form.get("file");
        // multipart kept the file as ISO-8859-1 text, so encoding it back gives the uploaded bytes
        // exactly. Without a file part, the image serves an empty body.
        imageBytes.put(key, file != null ? file.getBytes(StandardCharsets.ISO_8859_1) : new byte[0]);
        return image;
    }

    private JsonObject updateImage(String key, Map<String, String> form) {
        // This works for uploaded and file images alike; a file image becomes an uploaded one once
        // updated. Its field names, image_title and image_text, differ from those of the upload
        // form.
        JsonObject image = image(key);
        if (image == null) return null;
        if (form.containsKey("image_title")) image.addProperty("title", form.get("image_title"));
        if (form.containsKey("image_text")) image.addProperty("description", form.get("image_text"));
        images.put(key, image);
        return new JsonObject();
    }

    /** The images that the caller uploaded. */
    private JsonObject myImages(String user) {
        JsonArray list = new JsonArray();
        // Without an access token the list is empty, since no stored user_key equals null.
        images.values().stream().filter(i -> i.has("user_key") && i.get("user_key").getAsString().equals(user)).forEach(list::add);
        JsonObject answer = new JsonObject();
        answer.add("images", list);
        return answer;
    }

    /** Form fields of a multipart body; file contents as ISO-8859-1 text (byte for byte). */
    private static Map<String, String> multipart(Call c) {
        Map<String, String> form = new LinkedHashMap<>();
        String type = c.header("Content-Type");
        if (type == null || !type.contains("boundary=")) return form;
        // For "multipart/form-data; boundary=XyZ" the delimiter is "--XyZ"; 9 is the length of
        // "boundary=".
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        // ISO-8859-1 maps each byte to exactly one char, so splitting and offsets keep binary
        // parts intact.
        String body = new String(c.body, StandardCharsets.ISO_8859_1);
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            // The preamble and the closing "--" part have no blank line and are skipped. A
            // repeated field name keeps its last value.
            if (split < 0) continue;
            String headers = part.substring(0, split);
            int n = headers.indexOf("name=\"");
            if (n < 0) continue;
            String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
            String value = part.substring(split + 4);
            // The CRLF before the next boundary belongs to the delimiter, not to the value.
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            boolean isFile = headers.contains("filename=");
            // Text fields are decoded again as UTF-8, while file parts stay as ISO-8859-1 text.
            form.put(name, isFile ? value : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        return form;
    }
    //endregion

    //region Convo
    private JsonObject convoChannels(String convoKey) {
        JsonArray list = new JsonArray();
        // All channels are scanned, and a channel belongs to the convo named in its convo_key.
        channels.values().stream().filter(ch -> convoKey.equals(ch.get("convo_key").getAsString())).forEach(list::add);
        JsonObject answer = new JsonObject();
        answer.add("convo_channels", list);
        return answer;
    }

    private JsonObject postChannel(String convoKey, JsonObject body) {
        JsonObject channel = new JsonObject();
        String key = "channel-" + UUID.randomUUID().toString().substring(0, 8);
        channel.addProperty("key", key);
        channel.addProperty("title", body.has("title") ? body.get("title").getAsString() : "");
        channel.addProperty("convo_key", convoKey);
        // is_ai_enabled is false unless the body sets it to true.
        channel.addProperty("is_ai_enabled", body.has("is_ai_enabled") && body.get("is_ai_enabled").getAsBoolean());
        channels.put(key, channel);
        messages.put(key, new JsonArray());
        return channel;
    }

    private JsonObject message(String channelKey, String text, boolean bot) {
        JsonObject message = new JsonObject();
        message.addProperty("key", "msg-" + UUID.randomUUID().toString().substring(0, 8));
        message.addProperty("channel_key", channelKey);
        message.addProperty("message", text);
        message.addProperty("is_bot", bot);
        message.addProperty("actor_type", bot ? "bot" : "user");
        message.addProperty("created", date(java.time.Instant.now()));
        return message;
    }

    private JsonObject postMessage(String channelKey, JsonObject body) {
        JsonArray list = messages.computeIfAbsent(channelKey, k -> new JsonArray());
        String text = body.has("message") ? body.get("message").getAsString() : "";
        // Each post appends the user's message and then a bot reply echoing the text. Posting to
        // an unknown channel key still starts a message list for it.
        JsonObject user = message(channelKey, text, false), bot = message(channelKey, "You said: " + text, true);
        list.add(user);
        list.add(bot);
        JsonObject answer = new JsonObject();
        answer.add("user_message", user);
        answer.add("bot_message", bot);
        return answer;
    }

    private JsonObject channelMessages(String channelKey) {
        JsonObject answer = new JsonObject();
        // The whole history, user and bot messages alike, is returned under the bot_message field.
        answer.add("bot_message", messages.getOrDefault(channelKey, new JsonArray()));
        return answer;
    }
    //endregion

    //region Shop
    private JsonObject findPackage(String packageKey) {
        File dir = new File(data, "shops");
        File[] shops = dir.listFiles((d, n) -> n.endsWith(".json"));
        if (shops == null) return null;
        for (File f : shops) {
            JsonObject shop = read("shops/" + f.getName().replace(".json", ""));
            for (JsonElement p : shop.has("packages") ? shop.getAsJsonArray("packages") : new JsonArray()) {
                if (packageKey.equals(p.getAsJsonObject().get("key").getAsString())) {
                    JsonObject found = p.getAsJsonObject().deepCopy();
                    found.addProperty("shop_key", shop.get("key").getAsString());
                    found.addProperty("shop_type", shop.has("shop_type") ? shop.get("shop_type").getAsString() : "");
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Synchronized on this, like vote, so the two never update a participant's counts at the same
     * time. The same purchase token may be bought again, and each buy records another purchase.
     */
    private synchronized Object buy(String packageKey, JsonObject body, String user) {
        JsonObject pack = findPackage(packageKey);
        if (pack == null) return new Status(404, error("package_not_found"));
        String token = body.has("purchase_token") ? body.get("purchase_token").getAsString() : "";
        // A missing or empty purchase_token gives 400.
        if (token.isEmpty()) return new Status(400, error("invalid_purchase_token"));
        JsonObject purchase = new JsonObject();
        purchase.addProperty("key", "purchase-" + UUID.randomUUID().toString().substring(0, 8));
        purchase.addProperty("package_key", packageKey);
        purchase.addProperty("shop_key", pack.get("shop_key").getAsString());
        purchase.addProperty("purchase_token", token);
        if (body.has("participant_key")) purchase.addProperty("participant_key", body.get("participant_key").getAsString());
        JsonObject voted = body.has("participant_key") ? participant(body.get("participant_key").getAsString()) : null;
        if (voted != null && pack.has("vote_count")) {
            // the bought votes go to the participant's count
            JsonObject counts = voted.has("vote_count") && voted.get("vote_count").isJsonObject() ? voted.getAsJsonObject("vote_count") : new JsonObject();
            // The bought votes add to the count without a floor and without touching
            // unique_voter_count. A count of 5 plus a package of 10 gives 15.
            counts.addProperty("count", count(voted, "count") + pack.get("vote_count").getAsInt());
            voted.add("vote_count", counts);
        }
        if (user != null) purchase.addProperty("user_key", user);
        purchase.addProperty("status", "granted");
        purchase.addProperty("created", date(java.time.Instant.now()));
        // findPackage always sets shop_type, possibly to "", so this get never returns null.
        if ("subscription".equals(pack.get("shop_type").getAsString())) {
            // a bought subscription gives access for a month, renewed by Play
            JsonObject sub = new JsonObject();
            sub.addProperty("is_auto_renew", true);
            // The expiration is 30 days after the purchase.
            sub.addProperty("expiration", date(java.time.Instant.now().plus(30, java.time.temporal.ChronoUnit.DAYS)));
            sub.addProperty("access", true);
            purchase.add("sub_data", sub);
        }
        purchases.add(purchase);
        return purchase;
    }

    private synchronized Object restore(JsonObject body) {
        String token = body.has("purchase_token") ? body.get("purchase_token").getAsString() : null;
        for (JsonObject p : purchases) {
            // The first match is returned, which is the oldest purchase with that token. No token
            // or no match gives 404.
            if (token != null && token.equals(p.get("purchase_token").getAsString())) return p;
        }
        return new Status(404, error("purchase_not_found"));
    }

    /** The purchases granted so far, oldest first (copies). */
    public synchronized List<JsonObject> purchases() {
        List<JsonObject> copy = new ArrayList<>();
        purchases.forEach(p -> copy.add(p.deepCopy()));
        return copy;
    }

    /** The purchases of the user in "u" (all without it). */
    private synchronized JsonObject myPurchases(String user) {
        JsonArray list = new JsonArray();
        // && binds tighter than ||, so a null user keeps every purchase.
        purchases.stream().filter(p -> user == null || p.has("user_key") && user.equals(p.get("user_key").getAsString())).forEach(list::add);
        JsonObject answer = new JsonObject();
        answer.add("purchases", list);
        return answer;
    }
    //endregion

    //region Campaigns
    /** The campaign of its data file without the codes, with the code the user claimed as my_code. */
    private JsonObject campaign(String key, String user) {
        // read returns a fresh copy, so removing codes leaves the file untouched. Without a caller
        // the lookup key becomes "<key> null", which claim never stores.
        JsonObject campaign = read("campaigns/" + key);
        if (campaign == null) return null;
        campaign.remove("codes");
        String mine = campaignCodes.get(key + " " + user);
        if (mine != null) campaign.addProperty("my_code", mine);
        return campaign;
    }

    /** Hands the user the campaign's next code that nobody has (each code once); refused while it isn't running or none is left. */
    private synchronized Object claim(String key, String user) {
        // An unknown campaign gives 404, no caller gives 401, and a time outside start to end
        // (both inclusive) gives 409. Codes are walked in order and the user gets the first one no
        // one holds in this campaign. With codes [A, B], users u1 and u2 get A and B, u3 gets 409
        // no_codes_left, and u1 again gets A. Synchronized, so two users never take the same code.
        JsonObject campaign = read("campaigns/" + key);
        if (campaign == null) return null;
        if (user == null) return new Status(401, error("unauthorized"));
        java.time.Instant now = java.time.Instant.now();
        // start and end must be ISO-8601 instants; a missing field throws, giving 500.
        if (now.isBefore(java.time.Instant.parse(campaign.get("start").getAsString())) || now.isAfter(java.time.Instant.parse(campaign.get("end").getAsString()))) {
            return new Status(409, error("campaign_not_running"));
        }
        for (JsonElement code : campaign.getAsJsonArray("codes")) {
            // A user who already holds a code stops the walk, so a second claim keeps the first
            // code.
            if (campaignCodes.containsKey(key + " " + user)) break;
            // The "key " prefix compares only claims made in this campaign.
            if (campaignCodes.entrySet().stream().noneMatch(e -> e.getKey().startsWith(key + " ") && e.getValue().equals(code.getAsString()))) {
                campaignCodes.put(key + " " + user, code.getAsString());
            }
        }
        return campaignCodes.containsKey(key + " " + user) ? campaign(key, user) : new Status(409, error("no_codes_left"));
    }
    //endregion

    //region Geo
    private JsonObject city(String id) {
        JsonObject cities = read("cities");
        // This is a linear search of the "data" array in cities.json by uuid, and a match is
        // wrapped as {"data": city}. No match or no file gives null.
        for (JsonElement c : cities != null ? cities.getAsJsonArray("data") : new JsonArray()) {
            if (id.equals(c.getAsJsonObject().get("uuid").getAsString())) {
                JsonObject answer = new JsonObject();
                answer.add("data", c);
                return answer;
            }
        }
        return null;
    }

    private JsonObject searchCities(String text, String limit) {
        JsonObject cities = read("cities");
        JsonArray found = new JsonArray();
        // A non-numeric limit throws, giving 500.
        int max = limit != null ? Integer.parseInt(limit) : 10;
        for (JsonElement c : cities != null ? cities.getAsJsonArray("data") : new JsonArray()) {
            String name = c.getAsJsonObject().get("city_name").getAsString();
            // Matching is a case-insensitive substring test on city_name, keeping the first "max"
            // matches in file order. A limit of 0 gives an empty list.
            if (found.size() < max && name.toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT))) found.add(c);
        }
        JsonObject answer = new JsonObject();
        answer.add("data", found);
        return answer;
    }
    //endregion
}
