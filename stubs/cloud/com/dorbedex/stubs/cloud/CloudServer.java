// Stand-in for the Omnytraq cloud REST server (can't be had here): a small working replacement on
// 127.0.0.1:8080 under /omnytraqCloud/, keeping users, readings and messages in memory.
package com.dorbedex.stubs.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

public class CloudServer {

    public static final int PORT = 8080;
    public static final String BASE = "/omnytraqCloud/";
    /** The record types the app posts as JSON arrays and queries by ring and time. */
    static final String[] RECORD_TYPES = {"heartRate", "pedometer", "bodyTemp", "spo2",
            "hospitalPatients", "hospitalRecords", "heartRateVar"};

    private final HttpServer server;
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> records = new HashMap<>();
    private final Map<String, List<JsonObject>> messages = new HashMap<>();

    public CloudServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(BASE, this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        for (String type : RECORD_TYPES) {
            records.put(type, new ArrayList<JsonObject>());
        }
        messages.put("email", new ArrayList<JsonObject>());
        messages.put("textMessage", new ArrayList<JsonObject>());
    }

    public CloudServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        new CloudServer(args.length > 0 ? Integer.parseInt(args[0]) : PORT).start();
        System.out.println("Omnytraq cloud stand-in on http://127.0.0.1:" + PORT + BASE);
    }

    /** The stored records of one type, in arrival order. */
    public synchronized List<JsonObject> records(String type) {
        return new ArrayList<>(records.get(type));
    }

    /** Stores one record of a type, as a POST of it does. */
    public synchronized void addRecord(String type, JsonObject record) {
        records.get(type).add(record);
    }

    /** The emails or text messages received ("email", "textMessage"). */
    public synchronized List<JsonObject> messages(String kind) {
        return new ArrayList<>(messages.get(kind));
    }

    /** Stores a user as POST users/ does: the given fields over an empty profile. */
    public synchronized void addUser(JsonObject given) {
        users("POST", null, given);
    }

    /** The stored user with this email, or null. */
    public synchronized JsonObject user(String emailId) {
        return users.get(emailId);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(BASE.length());
            String[] parts = path.split("/");
            JsonElement body = null;
            String method = exchange.getRequestMethod();
            if (method.equals("POST") || method.equals("PUT")) {
                body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
            }
            Object[] answer;
            synchronized (this) {
                answer = route(method, parts, body, query(exchange.getRequestURI().getRawQuery()));
            }
            send(exchange, (Integer) answer[0], (JsonElement) answer[1]);
        } catch (RuntimeException e) {
            JsonObject error = new JsonObject();
            error.addProperty("message", String.valueOf(e.getMessage()));
            send(exchange, 400, error);
        }
    }

    /** Answers {status, body}. */
    private Object[] route(String method, String[] parts, JsonElement body, Map<String, String> query) {
        String resource = parts[0];
        if (resource.equals("users")) {
            return users(method, parts.length > 1 ? parts[1] : null, body);
        }
        if (records.containsKey(resource)) {
            if (method.equals("POST") && parts.length == 1) {
                JsonArray stored = new JsonArray();
                for (JsonElement element : body.getAsJsonArray()) {
                    JsonObject record = element.getAsJsonObject();
                    if (!record.has("id")) {
                        record.addProperty("id", UUID.randomUUID().toString());
                    }
                    records.get(resource).add(record);
                    stored.add(record);
                }
                return new Object[]{200, stored};
            }
            if (method.equals("GET") && parts.length == 3 && parts[2].equals("query")) {
                return new Object[]{200, query(resource, parts[1], query)};
            }
        }
        if (messages.containsKey(resource) && method.equals("POST") && parts.length == 1) {
            JsonObject message = body.getAsJsonObject();
            message.addProperty("id", UUID.randomUUID().toString());
            messages.get(resource).add(message);
            return new Object[]{200, message};
        }
        return notFound("No such resource: " + String.join("/", parts));
    }

    private Object[] users(String method, String key, JsonElement body) {
        if (method.equals("GET") && key != null) {
            JsonObject user = users.get(key);
            return user == null ? notFound("User not found: " + key) : new Object[]{200, user};
        }
        if (method.equals("POST")) {
            JsonObject given = body.getAsJsonObject();
            String emailId = given.get("emailId").getAsString();
            if (key == null && users.containsKey(emailId)) {
                JsonObject error = new JsonObject();
                error.addProperty("error", "User already exists: " + emailId);
                return new Object[]{200, error};
            }
            JsonObject user = users.containsKey(emailId) ? users.get(emailId) : newUser();
            merge(user, given);
            if (key != null) {
                user.addProperty("firebaseUid", key);
            }
            users.put(emailId, user);
            return new Object[]{200, user};
        }
        if (method.equals("PUT") && key != null) {
            JsonObject user = users.get(key);
            if (user == null) {
                return notFound("User not found: " + key);
            }
            merge(user, body.getAsJsonObject());
            return new Object[]{200, user};
        }
        return notFound("No such resource: users");
    }

    private static JsonObject newUser() {
        JsonObject user = new JsonObject();
        user.addProperty("id", UUID.randomUUID().toString());
        for (String field : new String[]{"firebaseUid", "emailId", "password", "firstName", "lastName", "ringId",
                "familyRings", "sex", "dob", "tenantId", "emergencyContact", "emergencyEmail", "height", "weight"}) {
            user.addProperty(field, "");
        }
        user.add("remoteUsers", new JsonArray());
        return user;
    }

    /** Given fields replace stored ones; given patients join remoteUsers, replacing one of the same email. */
    private static void merge(JsonObject user, JsonObject given) {
        for (Map.Entry<String, JsonElement> field : given.entrySet()) {
            if (field.getKey().equals("patients")) {
                JsonArray remoteUsers = user.getAsJsonArray("remoteUsers");
                for (JsonElement patient : field.getValue().getAsJsonArray()) {
                    String email = patient.getAsJsonObject().get("emailId").getAsString();
                    for (int i = remoteUsers.size() - 1; i >= 0; i--) {
                        if (remoteUsers.get(i).getAsJsonObject().get("emailId").getAsString().equals(email)) {
                            remoteUsers.remove(i);
                        }
                    }
                    remoteUsers.add(patient);
                }
            } else {
                user.add(field.getKey(), field.getValue());
            }
        }
    }

    /** The ring's records whose time lies in [from, to]; with agg=SUM one element whose steps is their sum. */
    private JsonArray query(String type, String ringId, Map<String, String> query) {
        long from = Long.parseLong(query.get("from"));
        long to = Long.parseLong(query.get("to"));
        JsonArray found = new JsonArray();
        long steps = 0;
        for (JsonObject record : records.get(type)) {
            long time = record.get("time").getAsLong();
            if (record.has("ringId") && record.get("ringId").getAsString().equals(ringId) && time >= from && time <= to) {
                found.add(record);
                steps += record.has("steps") ? record.get("steps").getAsLong() : 0;
            }
        }
        if ("SUM".equals(query.get("agg"))) {
            JsonObject sum = new JsonObject();
            sum.addProperty("ringId", ringId);
            sum.addProperty("time", to);
            sum.addProperty("steps", steps);
            found = new JsonArray();
            found.add(sum);
        }
        return found;
    }

    private static Object[] notFound(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        return new Object[]{404, error};
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, JsonElement body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
