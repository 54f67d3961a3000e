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
    final JsonObject state;
    private String publicKey;

    public BackendServer(int port) throws IOException {
        state = JsonParser.parseString(new String(
                Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8))
                .getAsJsonObject();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        rotateKey();
        route("publicKey", false, (body, loginId) -> answer("S101").put("publicKey", publicKey).json);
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
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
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
            for (Map.Entry<String, JsonElement> entry : state.getAsJsonObject("users").entrySet()) {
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
        JsonObject users = state.getAsJsonObject("users");
        return mobile == null || !users.has(mobile.getAsString()) ? null : users.getAsJsonObject(mobile.getAsString());
    }

    private static String text(JsonObject item, String key) {
        return item.has(key) && !item.get(key).isJsonNull() ? item.get(key).getAsString() : "";
    }

    private static JsonObject roleAnswer(String status, String message) {
        return answer(status).put("status", status).put("respMessage", message).json;
    }
}
