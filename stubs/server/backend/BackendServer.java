/*
 * Stand-in for the app's backend, which cannot be had here: a small working HTTP server (the JDK's
 * com.sun.net.httpserver, no framework) that keeps real in-memory state, seeded from seed.json
 * with one merchant, and computes every answer from that state and the request. Tests start it
 * in-process on a free port; main() starts it on localhost for a run.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class BackendServer {

    /** One call of the API: the request's JSON body and the login id of its session, if any. */
    interface Call {
        JsonObject answer(JsonObject body, String loginId);
    }

    private static final class Route {
        final Call call;
        final boolean needsSession;

        Route(Call call, boolean needsSession) {
            this.call = call;
            this.needsSession = needsSession;
        }
    }

    private final HttpServer http;
    private final Map<String, Route> routes = new HashMap<>();
    /** Session id to login id. */
    private final Map<String, String> sessions = new HashMap<>();
    /** The merchant's terminals and users, as seed.json gives them, changed by the calls. */
    public final JsonObject state;
    private String publicKey;

    public BackendServer(int port) throws IOException {
        state = JsonParser.parseString(new String(
                Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8))
                .getAsJsonObject();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.createContext("/app.apk", this::serveApk);
        rotateKey();
        route("publicKey", false, (body, loginId) -> answer("S101").put("publicKey", publicKey).json);
        signInRoutes();
        userAccessRoutes();
    }

    /** Starts a server on a free port. */
    public static BackendServer start() throws IOException {
        BackendServer server = new BackendServer(0);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.http.start();
        System.out.println("Backend stand-in listening at " + server.url());
    }

    public String url() {
        InetSocketAddress address = http.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** Makes a new public key current; requests still sending the old one get E105. */
    public synchronized void rotateKey() {
        publicKey = UUID.randomUUID().toString();
    }

    /** Opens a session for the login id and returns its id. */
    public synchronized String newSession(String loginId) {
        String id = UUID.randomUUID().toString();
        sessions.put(id, loginId);
        return id;
    }

    void route(String path, boolean needsSession, Call call) {
        routes.put(path, new Route(call, needsSession));
    }

    /** The last OTP sent to the login id, as its owner reads it from the SMS; null when none is pending. */
    public synchronized String lastOtp(String loginId) {
        Otp otp = otps.get(loginId);
        return otp == null ? null : otp.code;
    }

    private static final class Otp {
        final String code = String.format("%06d", new Random().nextInt(1000000));
        final long expiresAt = System.currentTimeMillis() + OTP_VALIDITY_MS;
    }

    private static final long OTP_VALIDITY_MS = 5 * 60 * 1000;
    private final Map<String, Otp> otps = new HashMap<>();

    private JsonObject users() {
        return state.getAsJsonObject("users");
    }

    /** The calls of login, registration, OTP, MPIN, status and app update. */
    private void signInRoutes() {
        route("validateUser", false, (body, loginId) -> validateUser(body));
        route("authenticate", false, (body, loginId) -> validateUser(body));
        route("register", false, (body, loginId) -> {
            String id = text(body, "loginId");
            JsonObject user = users().getAsJsonObject(id);
            if (user == null || text(user, "mpin").isEmpty()) {
                otps.put(id, new Otp());
                return userAnswer("L102", id, null);
            }
            return userAnswer("S101", id, null);
        });
        route("sendOtp", false, (body, loginId) -> {
            otps.put(text(body, "loginId"), new Otp());
            return answer("S101").json;
        });
        route("resendOtp", false, (body, loginId) -> {
            otps.put(text(body, "loginId"), new Otp());
            return answer("L101").json;
        });
        route("verifyOtp", false, (body, loginId) -> {
            String id = text(body, "loginId");
            Otp otp = otps.get(id);
            if (otp == null || !otp.code.equals(text(body, "otp"))) {
                return answer("L103").json;
            }
            otps.remove(id);
            if (otp.expiresAt < System.currentTimeMillis()) {
                return answer("L104").json;
            }
            if (!users().has(id)) {
                JsonObject user = new JsonObject();
                user.addProperty("mpin", "");
                user.add("roles", new JsonObject());
                users().add(id, user);
            }
            devices(id).add(text(body, "deviceId"));
            return userAnswer("S101", id, newSession(id));
        });
        route("setMpin", true, (body, loginId) -> {
            JsonObject user = users().getAsJsonObject(loginId);
            String mpin = text(body, "mpin");
            if (body.has("enableFingerprint") && body.get("enableFingerprint").getAsBoolean()) {
                if (!mpin.equals(text(user, "mpin"))) {
                    return answer("L105").json;
                }
                user.addProperty("isTouchIdSet", true);
            } else if (mpin.matches("\\d{4}")) {
                user.addProperty("mpin", mpin);
            } else {
                return answer("E101").json;
            }
            return answer("S101").json;
        });
        route("pinLogin", true, (body, loginId) -> {
            JsonObject user = users().getAsJsonObject(loginId);
            boolean passed = "Touch".equals(text(body, "authMode"))
                    ? user.has("isTouchIdSet") && user.get("isTouchIdSet").getAsBoolean()
                    : text(body, "mpin").equals(text(user, "mpin"));
            return answer(passed ? "S101" : "L105").json;
        });
        route("verifyPin", true, (body, loginId) -> answer(
                text(body, "mpin").equals(text(users().getAsJsonObject(loginId), "mpin")) ? "S101" : "L105").json);
        route("checkStatus", true, (body, loginId) -> {
            JsonObject byTid = new JsonObject();
            for (Map.Entry<String, JsonElement> role : users().getAsJsonObject(loginId).getAsJsonObject("roles").entrySet()) {
                JsonObject terminal = state.getAsJsonObject("terminals").getAsJsonObject(role.getKey());
                JsonObject info = role.getValue().getAsJsonObject();
                if (terminal != null && "Active".equals(text(info, "roleStatus"))) {
                    JsonObject entry = terminal.deepCopy();
                    entry.addProperty("role", text(info, "roleName"));
                    byTid.add(role.getKey(), entry);
                }
            }
            JsonArray terminalInfo = new JsonArray();
            terminalInfo.add(byTid);
            JsonObject reply = answer("S101").json;
            reply.add("terminalInfo", terminalInfo);
            return reply;
        });
        route("forgotPin", true, (body, loginId) -> {
            otps.put(loginId, new Otp());
            JsonObject reply = userAnswer("L102", loginId, newSession(loginId));
            reply.addProperty("isMpinSet", false);
            return reply;
        });
        route("apkUrl", true, (body, loginId) -> answer("S101").put("apkUrl", url() + "app.apk").json);
    }

    /**
     * A known login on a verified device gets a session, with L130 (optional) or L131 (force) when
     * its app version is older than the latest; on a new device an OTP is sent first (L102).
     */
    private JsonObject validateUser(JsonObject body) {
        String id = text(body, "loginId");
        if (!users().has(id)) {
            return answer("S102").json;
        }
        if (!devices(id).contains(new JsonPrimitive(text(body, "deviceId")))) {
            otps.put(id, new Otp());
            return userAnswer("L102", id, null);
        }
        JsonObject update = state.getAsJsonObject("appUpdate");
        String code = "S101";
        if (older(text(body, "version"), text(update, "latestVersion"))) {
            code = "force".equals(text(update, "updateType")) ? "L131" : "L130";
        }
        return userAnswer(code, id, newSession(id));
    }

    private static boolean older(String version, String latest) {
        String[] a = version.split("\\.");
        String[] b = latest.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length && !a[i].isEmpty() ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return x < y;
            }
        }
        return false;
    }

    private JsonArray devices(String loginId) {
        JsonObject user = users().getAsJsonObject(loginId);
        if (!user.has("devices")) {
            user.add("devices", new JsonArray());
        }
        return user.getAsJsonArray("devices");
    }

    private JsonObject userAnswer(String code, String loginId, String sessionId) {
        JsonObject user = users().getAsJsonObject(loginId);
        Answer reply = answer(code).put("mobileNumber", loginId).put("sessionId", sessionId)
                .put("updateType", text(state.getAsJsonObject("appUpdate"), "updateType"));
        reply.json.addProperty("isMpinSet", user != null && !text(user, "mpin").isEmpty());
        reply.json.addProperty("isTouchIdSet", user != null && user.has("isTouchIdSet") && user.get("isTouchIdSet").getAsBoolean());
        reply.json.addProperty("isFaceIdSet", false);
        return reply.json;
    }

    private static String text(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : "";
    }

    /** A JSON answer under construction. */
    static final class Answer {
        final JsonObject json = new JsonObject();

        Answer put(String key, String value) {
            json.addProperty(key, value);
            return this;
        }
    }

    static Answer answer(String statusCode) {
        return new Answer().put("statusCode", statusCode);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        JsonObject body;
        try (InputStreamReader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            body = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (RuntimeException e) {
            body = new JsonObject();
        }
        String key = exchange.getRequestHeaders().getFirst("publicKey");
        String sessionId = exchange.getRequestHeaders().getFirst("sessionId");
        int status = 200;
        JsonObject reply;
        synchronized (this) {
            Route route = routes.get(path);
            String loginId = sessionId == null ? null : sessions.get(sessionId);
            if (!path.equals("publicKey") && !publicKey.equals(key)) {
                reply = answer("E105").json;
            } else if ((route == null || route.needsSession) && loginId == null) {
                status = 401;
                reply = answer("E101").json;
            } else if (route == null) {
                reply = answer("E101").json;
            } else {
                reply = route.call.answer(body, loginId);
            }
        }
        send(exchange, status, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The update package that apkUrl names: app.apk beside seed.json, a placeholder. */
    private void serveApk(HttpExchange exchange) throws IOException {
        send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(Paths.get("stubs/server/app.apk")));
    }

    private static final List<String> ROLES = Arrays.asList("manager1", "manager2", "cashier");
    private static final List<String> ROLE_STATUSES = Arrays.asList("Active", "Deactivate", "Pending");

    /**
     * User access: the merchant's users with their roles per terminal, adding roles, modifying
     * and deactivating them, and updating a user's name, email and status.
     */
    private void userAccessRoutes() {
        route("userRoles", true, (body, loginId) -> {
            JsonObject users = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : users().entrySet()) {
                JsonObject user = entry.getValue().getAsJsonObject();
                JsonObject shown = new JsonObject();
                shown.add("userName", user.get("userName"));
                shown.add("userEmail", user.get("userEmail"));
                shown.add("tidList", user.getAsJsonObject("roles").deepCopy());
                users.add(entry.getKey(), shown);
            }
            JsonObject json = roleAnswer("S101", "User roles");
            json.add("user_role", users);
            return json;
        });
        route("addRole", true, (body, loginId) -> changeRoles(body, true));
        route("modifyRole", true, (body, loginId) -> changeRoles(body, false));
        route("modifyUser", true, (body, loginId) -> {
            JsonObject user = user(body.get("mobile"));
            if (user == null) {
                return roleAnswer("E101", "No such user");
            }
            for (String key : new String[] {"userName", "userEmail", "status"}) {
                String value = body.has(key) ? body.get(key).getAsString().trim() : "";
                if (!value.isEmpty()) {
                    user.addProperty(key, value);
                }
            }
            return roleAnswer("S101", "User details updated");
        });
    }

    /**
     * Adds roles on terminals the user holds none on (as Active), or changes the role and status
     * of terminals the user holds; answers the tids done and, keyed by tid, why the others failed.
     */
    private JsonObject changeRoles(JsonObject body, boolean add) {
        JsonObject user = user(body.get("merchantPerson"));
        if (user == null || !body.has("roles")) {
            return roleAnswer("E101", "No such user");
        }
        JsonObject roles = user.getAsJsonObject("roles");
        JsonArray done = new JsonArray();
        JsonObject failed = new JsonObject();
        for (JsonElement element : body.getAsJsonArray("roles")) {
            JsonObject item = element.getAsJsonObject();
            String tid = text(item, "tid");
            String role = text(item, "role");
            String status = add ? "Active" : text(item, "status");
            String reason = null;
            if (!state.getAsJsonObject("terminals").has(tid)) {
                reason = "Unknown terminal";
            } else if (add == roles.has(tid)) {
                reason = add ? "The user already has a role here" : "The user has no role here";
            } else if (!ROLES.contains(role) && (add || !role.isEmpty())) {
                reason = "Unknown role";
            } else if (!ROLE_STATUSES.contains(status)) {
                reason = "Unknown status";
            }
            if (reason != null) {
                failed.addProperty(tid, reason);
                continue;
            }
            JsonObject held = add ? new JsonObject() : roles.getAsJsonObject(tid);
            if (!role.isEmpty()) {
                held.addProperty("roleName", role);
            }
            held.addProperty("roleStatus", status);
            roles.add(tid, held);
            done.add(tid);
        }
        JsonObject json = failed.size() == 0 ? roleAnswer("S101", "Roles updated")
                : done.size() == 0 ? roleAnswer("S102", "No role could be changed")
                : roleAnswer("S111", "Some roles could not be changed");
        json.add("successtid", done);
        json.add("failedtid", failed);
        return json;
    }

    private JsonObject user(JsonElement mobile) {
        return mobile == null ? null : users().getAsJsonObject(mobile.getAsString());
    }

    private static JsonObject roleAnswer(String status, String message) {
        return answer(status).put("status", status).put("respMessage", message).json;
    }
}
