// Stand-in for the app's own HTTP back ends (backend.example, community-api.example,
// sso-backend.example ...), which can't be reached here: a small HTTP server on 127.0.0.1 (the
// JDK's com.sun.net.httpserver) that keeps in memory what the app posts and returns it on later
// reads. The app is pointed at it with the system property "aika.backend.url" (app.net.BackendConfig),
// which keeps each URL's path and replaces its host, e.g. -Daika.backend.url=http://127.0.0.1:8765
//
// Routes (all need "Authorization: Bearer <token>"; the Firebase Auth stand-in issues ID tokens of
// the form "local.<uid>", and the part after "local." is taken as the caller's uid):
//   POST   /api/community/share            store a shared report (JSON body) -> {"docId": ...}
//   GET    /api/community/reports?limit=N  newest shared reports of everyone -> {"reports": [...]}
//   GET    /api/community/reports/{uid}?limit=N  newest reports of one user -> {"reports": [...]}
//   DELETE /api/community/reports/{docId}  delete one of the caller's own reports
//   POST   /api/community/cheer/{uid}      cheer a user -> {"ok": true, "cheers": n}
//   POST   /api/v1/auth/sso                portal sign-on for {uid, username, email} -> {"ok": true, "session": ...}
//   /api/edf/... and /api/v1/backhaul/raw_resonance: night recordings, see EdfStore
//   POST /device/activate and POST /api/support/chat (the latter without a token): see DeviceSupportRoutes
//   POST   /luno/conduit/sync              an EEG packet {uid, sid, eeg, ...} (no token), kept per uid and
//                                          sid -> {} (no calibration is computed, so no gain comes back)
// Each stored report gets "uid" (the sharer), "_docId" and "publishedAt" (ms). Errors: 401 without
// a Bearer token, 400 for a body that is not a JSON object, 403 deleting someone else's report,
// 404 for unknown paths or ids, 405 for a wrong method.
// Run alone: java -cp <gson jar>:<classes> standin.backend.BackendServer [port]
package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public final class BackendServer {

    /** The setting app.net.BackendConfig reads. */
    public static final String URL_PROPERTY = "aika.backend.url";

    private final HttpServer server;
    private final AtomicLong nextId = new AtomicLong(1);
    // Shared reports in the order they were posted; guarded by this.
    private final List<JsonObject> reports = new ArrayList<>();
    private final Map<String, Integer> cheers = new HashMap<>();
    private final Map<String, JsonObject> ssoSessions = new HashMap<>();
    // EEG packets posted to the sync route, keyed "uid/sid", in the order received.
    private final Map<String, List<JsonObject>> syncPackets = new HashMap<>();
    // Uploaded night recordings (EDF routes).
    private final EdfStore edf = new EdfStore();
    // Device activation and the support chat (DeviceSupportRoutes).
    private final DeviceSupportRoutes deviceSupport = new DeviceSupportRoutes();

    private BackendServer(HttpServer server) {
        this.server = server;
    }

    /** Starts on 127.0.0.1; port 0 takes any free port. */
    public static BackendServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        BackendServer stand = new BackendServer(http);
        http.createContext("/", stand::handle);
        http.start();
        return stand;
    }

    /** Starts it and points the app's setting at it. */
    public static BackendServer startAndPointApp(int port) throws IOException {
        BackendServer stand = start(port);
        System.setProperty(URL_PROPERTY, stand.url());
        return stand;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    /** The uploaded night recordings. */
    public EdfStore edfStore() {
        return edf;
    }

    /** Number of cheers a user has received. */
    public synchronized int cheersFor(String uid) {
        Integer n = cheers.get(uid);
        return n == null ? 0 : n;
    }

    /** The SSO request last received for a uid, or null. */
    public synchronized JsonObject ssoSession(String uid) {
        return ssoSessions.get(uid);
    }

    /** The EEG packets a user's session posted to the sync route, oldest first. */
    public synchronized List<JsonObject> syncPackets(String uid, String sid) {
        List<JsonObject> packets = syncPackets.get(uid + "/" + sid);
        return packets == null ? new ArrayList<>() : new ArrayList<>(packets);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        BackendServer stand = start(port);
        System.out.println("Back-end stand-in listening at " + stand.url());
        System.out.println("Point the app at it with -D" + URL_PROPERTY + "=" + stand.url());
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (edf.handleUnsigned(exchange, path, method)) return;
            if (deviceSupport.handleUnsigned(exchange, path, method)) return;
            if (path.equals("/luno/conduit/sync")) {
                if (!"POST".equals(method)) { send(exchange, 405, error("Use POST")); return; }
                JsonObject packet = jsonBody(exchange);
                if (packet == null || !packet.has("uid") || !packet.has("sid")) {
                    send(exchange, 400, error("Body needs uid and sid"));
                    return;
                }
                synchronized (this) {
                    syncPackets.computeIfAbsent(packet.get("uid").getAsString() + "/" + packet.get("sid").getAsString(),
                            k -> new ArrayList<>()).add(packet);
                }
                send(exchange, 200, new JsonObject());
                return;
            }
            String uid = callerUid(exchange);
            if (uid == null) {
                send(exchange, 401, error("Missing Bearer token"));
                return;
            }
            int limit = limit(exchange.getRequestURI().getRawQuery());
            if (path.equals("/api/community/share")) {
                if (!"POST".equals(method)) { send(exchange, 405, error("Use POST")); return; }
                JsonObject body = jsonBody(exchange);
                if (body == null) { send(exchange, 400, error("Body is not a JSON object")); return; }
                JsonObject answer = new JsonObject();
                answer.addProperty("docId", share(uid, body));
                send(exchange, 200, answer);
            } else if (path.equals("/api/community/reports")) {
                if (!"GET".equals(method)) { send(exchange, 405, error("Use GET")); return; }
                send(exchange, 200, reportList(null, limit));
            } else if (path.startsWith("/api/community/reports/")) {
                String key = path.substring("/api/community/reports/".length());
                if ("GET".equals(method)) {
                    send(exchange, 200, reportList(key, limit));
                } else if ("DELETE".equals(method)) {
                    int status = delete(uid, key);
                    JsonObject answer = status == 200 ? ok() : error(status == 403 ? "Not your report" : "No such report");
                    send(exchange, status, answer);
                } else {
                    send(exchange, 405, error("Use GET or DELETE"));
                }
            } else if (path.startsWith("/api/community/cheer/")) {
                if (!"POST".equals(method)) { send(exchange, 405, error("Use POST")); return; }
                String target = path.substring("/api/community/cheer/".length());
                JsonObject answer = ok();
                answer.addProperty("cheers", cheer(target));
                send(exchange, 200, answer);
            } else if (path.equals("/api/v1/auth/sso")) {
                if (!"POST".equals(method)) { send(exchange, 405, error("Use POST")); return; }
                JsonObject body = jsonBody(exchange);
                if (body == null) { send(exchange, 400, error("Body is not a JSON object")); return; }
                JsonObject answer = ok();
                answer.addProperty("session", sso(uid, body));
                send(exchange, 200, answer);
            } else if (deviceSupport.handle(exchange, path, method, uid)) {
                // Device activation (DeviceSupportRoutes) answered.
            } else if (edf.handle(exchange, path, method, uid, limit)) {
                // An EDF route (EdfStore) answered.
            } else {
                send(exchange, 404, error("No route for " + path));
            }
        } catch (RuntimeException e) {
            send(exchange, 500, error(String.valueOf(e.getMessage())));
        } finally {
            exchange.close();
        }
    }

    private synchronized String share(String uid, JsonObject report) {
        String docId = "r" + nextId.getAndIncrement();
        report.addProperty("uid", uid);
        report.addProperty("_docId", docId);
        report.addProperty("publishedAt", System.currentTimeMillis());
        reports.add(report);
        return docId;
    }

    // Newest first; ownerUid null lists everyone's reports.
    private synchronized JsonObject reportList(String ownerUid, int limit) {
        JsonArray array = new JsonArray();
        for (int i = reports.size() - 1; i >= 0 && array.size() < limit; i--) {
            JsonObject report = reports.get(i);
            if (ownerUid == null || ownerUid.equals(report.get("uid").getAsString())) {
                array.add(report.deepCopy());
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("reports", array);
        return answer;
    }

    private synchronized int delete(String uid, String docId) {
        for (int i = 0; i < reports.size(); i++) {
            JsonObject report = reports.get(i);
            if (docId.equals(report.get("_docId").getAsString())) {
                if (!uid.equals(report.get("uid").getAsString())) return 403;
                reports.remove(i);
                return 200;
            }
        }
        return 404;
    }

    private synchronized int cheer(String targetUid) {
        int n = cheersFor(targetUid) + 1;
        cheers.put(targetUid, n);
        return n;
    }

    private synchronized String sso(String uid, JsonObject body) {
        String session = "sso." + uid + "." + nextId.getAndIncrement();
        body.addProperty("session", session);
        ssoSessions.put(uid, body);
        return session;
    }

    // ---------------------------------------------------------------- helpers

    private static String callerUid(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7) return null;
        String token = auth.substring(7).trim();
        return token.startsWith("local.") ? token.substring(6) : token;
    }

    // limit=N from the query, 30 when absent or unreadable, at least 1.
    private static int limit(String query) {
        if (query != null) {
            for (String part : query.split("&")) {
                if (part.startsWith("limit=")) {
                    try {
                        return Math.max(1, Integer.parseInt(part.substring(6)));
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }
        return 30;
    }

    private static JsonObject jsonBody(HttpExchange exchange) throws IOException {
        try {
            return JsonParser.parseString(readBody(exchange.getRequestBody())).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toString(StandardCharsets.UTF_8.name());
    }

    private static JsonObject ok() {
        JsonObject answer = new JsonObject();
        answer.addProperty("ok", true);
        return answer;
    }

    private static JsonObject error(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("ok", false);
        answer.addProperty("error", message);
        return answer;
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
