// Part of the stand-in for the app's HTTP back ends (see BackendServer): the device-activation route of
// backend.example and the support chat of service.example, kept in memory.
//   POST /device/activate   {model, serial}, Bearer token -> {"code": 200, "status": "active", ...}, and, as the
//                           real back end does, the device is recorded in Firestore users/{uid}/devices/primary
//                           (here the in-memory Firestore stand-in of this process); a serial
//                           already activated by another account -> 409 {"code": 409, "message": ...};
//                           missing model or serial -> 400 {"code": 400, "message": ...}
//   POST /api/support/chat  {message, history} (no sign-in) -> {"reply": ...}: the message is filed as a support
//                           ticket and the reply names the ticket and repeats what was filed; an empty
//                           message -> 400 {"error": ...}
package standin.backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class DeviceSupportRoutes {

    /** Activated serials, with the uid that activated each. */
    private final Map<String, String> ownerBySerial = new HashMap<>();
    /** Support messages filed, in order; a ticket number is its position plus one. */
    private final List<String> tickets = new ArrayList<>();

    /** Routes that need no sign-in. Returns false when the path is not one of them. */
    boolean handleUnsigned(HttpExchange exchange, String path, String method) throws IOException {
        if (!path.equals("/api/support/chat")) {
            return false;
        }
        if (!"POST".equals(method)) {
            send(exchange, 405, message("error", "Use POST"));
            return true;
        }
        JsonObject body = jsonBody(exchange);
        String text = body != null && body.has("message") && !body.get("message").isJsonNull()
                ? body.get("message").getAsString().trim() : "";
        if (text.isEmpty()) {
            send(exchange, 400, message("error", "Empty message"));
            return true;
        }
        int ticket;
        synchronized (this) {
            tickets.add(text);
            ticket = tickets.size();
        }
        send(exchange, 200, message("reply", "Your message is filed as support ticket #" + ticket
                + ": \"" + text + "\". Our team answers by e-mail."));
        return true;
    }

    /** Signed routes; uid is the caller. Returns false when the path is not one of them. */
    boolean handle(HttpExchange exchange, String path, String method, String uid) throws IOException {
        if (!path.equals("/device/activate")) {
            return false;
        }
        if (!"POST".equals(method)) {
            send(exchange, 405, failure(405, "Use POST"));
            return true;
        }
        JsonObject body = jsonBody(exchange);
        String model = field(body, "model");
        String serial = field(body, "serial");
        if (model.isEmpty() || serial.isEmpty()) {
            send(exchange, 400, failure(400, "Model and serial are required"));
            return true;
        }
        String owner;
        synchronized (this) {
            owner = ownerBySerial.get(serial);
            if (owner == null) {
                ownerBySerial.put(serial, uid);
                owner = uid;
            }
        }
        if (!owner.equals(uid)) {
            send(exchange, 409, failure(409, "This device is registered to another account"));
            return true;
        }
        Map<String, Object> device = new HashMap<>();
        device.put("model", model);
        device.put("serial", serial);
        device.put("status", "active");
        device.put("activatedAt", com.google.firebase.firestore.FieldValue.serverTimestamp());
        com.google.firebase.firestore.FirebaseFirestore.getInstance().collection("users").document(uid)
                .collection("devices").document("primary").set(device);
        JsonObject answer = new JsonObject();
        answer.addProperty("code", 200);
        answer.addProperty("status", "active");
        answer.addProperty("model", model);
        answer.addProperty("serial", serial);
        send(exchange, 200, answer);
        return true;
    }

    private static String field(JsonObject body, String name) {
        return body != null && body.has(name) && !body.get(name).isJsonNull() ? body.get(name).getAsString().trim() : "";
    }

    private static JsonObject failure(int code, String text) {
        JsonObject answer = message("message", text);
        answer.addProperty("code", code);
        return answer;
    }

    private static JsonObject message(String key, String text) {
        JsonObject answer = new JsonObject();
        answer.addProperty(key, text);
        return answer;
    }

    private static JsonObject jsonBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        }
        try {
            return JsonParser.parseString(out.toString(StandardCharsets.UTF_8.name())).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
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
