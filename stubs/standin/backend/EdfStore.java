// Stand-in for the night-recording routes of the app's HTTP back ends (backend.example,
// backend.nimbus.example, api.example), part of BackendServer: it keeps in memory the recordings
// the app uploads and serves them back. Routes (Bearer token = "local.<uid>", see BackendServer):
//   POST /api/edf/upload                 multipart: filename, minutes, edf (file) and optional
//                                         stage/trace/snore/clas sidecars -> {"ok":true,"recordId":...}
//   GET  /api/edf/records?limit=N        the caller's records, newest first -> {"records":[{recordId,
//                                         filename, createdAt, sessionMin, status, interventions?}]}
//   GET  /api/edf/download/{recordId}    the EDF bytes
//   GET  /api/edf/download_{kind}/{recordId}  a sidecar (stage, trace, snore, clas)
//   POST /api/v1/backhaul/raw_resonance  raw EDF bytes signed with X-Aika-Sign (no Bearer): the
//                                         SHA-256 of the sorted sid/device_id/uid/ts headers must match
// A record's id is its file name without ".edf". Errors: 400 bad upload, 403 bad signature, 404
// unknown record or sidecar, 405 wrong method.
package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public final class EdfStore {

    /** One uploaded night. */
    public static final class Record {
        public final String uid;
        public final String recordId;
        public final String filename;
        public final long createdAt;
        public final int sessionMin;
        public final Map<String, byte[]> files = new HashMap<>();

        Record(String uid, String recordId, String filename, long createdAt, int sessionMin) {
            this.uid = uid;
            this.recordId = recordId;
            this.filename = filename;
            this.createdAt = createdAt;
            this.sessionMin = sessionMin;
        }
    }

    // Guarded by this; insertion order = upload order.
    private final Map<String, Record> records = new LinkedHashMap<>();
    private final List<byte[]> backhaul = new ArrayList<>();

    /** The record with this id, or null. */
    public synchronized Record record(String recordId) {
        return records.get(recordId);
    }

    /** Number of stored records. */
    public synchronized int size() {
        return records.size();
    }

    /** Number of raw backhaul uploads accepted. */
    public synchronized int backhaulCount() {
        return backhaul.size();
    }

    /** The raw backhaul route, which is signed instead of carrying a Bearer token. */
    boolean handleUnsigned(HttpExchange ex, String path, String method) throws IOException {
        if (!path.equals("/api/v1/backhaul/raw_resonance")) return false;
        if (!"POST".equals(method)) { send(ex, 405, "text/plain", bytes("Use POST")); return true; }
        TreeMap<String, String> params = new TreeMap<>();
        params.put("sid", header(ex, "X-Aika-Session-ID"));
        params.put("device_id", header(ex, "X-Aika-Device-ID"));
        params.put("uid", header(ex, "X-Aika-UID"));
        params.put("ts", header(ex, "X-Aika-Timestamp"));
        String sign = header(ex, "X-Aika-Sign");
        byte[] body = readAll(ex.getRequestBody());
        if (!sha256(params).equals(sign)) { send(ex, 403, "text/plain", bytes("Bad signature")); return true; }
        synchronized (this) {
            backhaul.add(body);
        }
        send(ex, 200, "application/json; charset=utf-8", bytes("{\"ok\":true}"));
        return true;
    }

    /** The Bearer-authenticated EDF routes; false when the path is not one of them. */
    boolean handle(HttpExchange ex, String path, String method, String uid, int limit) throws IOException {
        if (path.equals("/api/edf/upload")) {
            if (!"POST".equals(method)) { send(ex, 405, "text/plain", bytes("Use POST")); return true; }
            upload(ex, uid);
            return true;
        }
        if (path.equals("/api/edf/records")) {
            if (!"GET".equals(method)) { send(ex, 405, "text/plain", bytes("Use GET")); return true; }
            send(ex, 200, "application/json; charset=utf-8", bytes(list(uid, limit).toString()));
            return true;
        }
        if (path.startsWith("/api/edf/download")) {
            if (!"GET".equals(method)) { send(ex, 405, "text/plain", bytes("Use GET")); return true; }
            String rest = path.substring("/api/edf/download".length());
            String kind = "edf";
            if (rest.startsWith("_")) {
                int slash = rest.indexOf('/');
                if (slash < 0) { send(ex, 404, "text/plain", bytes("No record")); return true; }
                kind = rest.substring(1, slash);
                rest = rest.substring(slash);
            }
            String id = rest.startsWith("/") ? rest.substring(1) : rest;
            byte[] data;
            synchronized (this) {
                Record r = records.get(id);
                data = r == null || !r.uid.equals(uid) ? null : r.files.get(kind);
            }
            if (data == null) { send(ex, 404, "text/plain", bytes("No " + kind + " for " + id)); return true; }
            send(ex, 200, "application/octet-stream", data);
            return true;
        }
        return false;
    }

    private void upload(HttpExchange ex, String uid) throws IOException {
        String type = header(ex, "Content-Type");
        int b = type.indexOf("boundary=");
        if (b < 0) { send(ex, 400, "text/plain", bytes("Not multipart")); return; }
        String boundary = type.substring(b + "boundary=".length()).replace("\"", "").trim();
        Map<String, byte[]> parts = multipart(readAll(ex.getRequestBody()), boundary);
        byte[] edf = parts.get("edf");
        byte[] name = parts.get("filename");
        if (edf == null || edf.length == 0 || name == null) { send(ex, 400, "text/plain", bytes("edf and filename required")); return; }
        String filename = new String(name, StandardCharsets.UTF_8);
        String recordId = filename.endsWith(".edf") ? filename.substring(0, filename.length() - 4) : filename;
        int minutes = 0;
        try {
            minutes = Integer.parseInt(new String(parts.getOrDefault("minutes", new byte[0]), StandardCharsets.UTF_8).trim());
        } catch (NumberFormatException ignored) {
        }
        Record r = new Record(uid, recordId, filename, System.currentTimeMillis(), minutes);
        r.files.put("edf", edf);
        for (String kind : new String[]{"stage", "trace", "snore", "clas"}) {
            if (parts.containsKey(kind)) r.files.put(kind, parts.get(kind));
        }
        synchronized (this) {
            records.remove(recordId);
            records.put(recordId, r);
        }
        send(ex, 200, "application/json; charset=utf-8", bytes("{\"ok\":true,\"recordId\":\"" + recordId.replace("\"", "") + "\"}"));
    }

    private synchronized JsonObject list(String uid, int limit) {
        List<Record> all = new ArrayList<>(records.values());
        JsonArray array = new JsonArray();
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        for (int i = all.size() - 1; i >= 0 && array.size() < limit; i--) {
            Record r = all.get(i);
            if (!r.uid.equals(uid)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("recordId", r.recordId);
            o.addProperty("filename", r.filename);
            o.addProperty("createdAt", iso.format(new Date(r.createdAt)));
            o.addProperty("sessionMin", r.sessionMin);
            o.addProperty("status", "UPLOADED");
            byte[] clas = r.files.get("clas");
            if (clas != null) {
                try {
                    o.add("interventions", JsonParser.parseString(new String(clas, StandardCharsets.UTF_8)).getAsJsonObject());
                } catch (RuntimeException ignored) {
                }
            }
            array.add(o);
        }
        JsonObject answer = new JsonObject();
        answer.add("records", array);
        return answer;
    }

    /** Form fields by name (file parts by their field name). */
    static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<>();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the boundary
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.ISO_8859_1);
            int next = indexOf(body, delim, headerEnd + 4);
            if (next < 0) break;
            int contentEnd = next - 2; // CRLF before the next boundary
            String name = null;
            int n = headers.indexOf("name=\"");
            if (n >= 0) name = headers.substring(n + 6, headers.indexOf('"', n + 6));
            if (name != null && contentEnd >= headerEnd + 4) {
                byte[] content = new byte[contentEnd - (headerEnd + 4)];
                System.arraycopy(body, headerEnd + 4, content, 0, content.length);
                parts.put(name, content);
            }
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static String sha256(TreeMap<String, String> params) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (Map.Entry<String, String> e : params.entrySet()) {
                digest.update(e.getKey().getBytes(StandardCharsets.UTF_8));
                digest.update(String.valueOf(e.getValue()).getBytes(StandardCharsets.UTF_8));
            }
            StringBuilder hex = new StringBuilder();
            for (byte x : digest.digest()) hex.append(String.format("%02x", x));
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private static String header(HttpExchange ex, String name) {
        String v = ex.getRequestHeaders().getFirst(name);
        return v == null ? "" : v;
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
