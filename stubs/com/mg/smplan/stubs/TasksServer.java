/*
 * handle checks the bearer header and reads the body, gunzipped when marked. It then runs route
 * under this object's lock so the in-memory maps change one request at a time. Finally it turns
 * the JSON reply, or null, into the status and body.
 */
package com.mg.smplan.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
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
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Stands in for the Google Tasks REST server (API v1 under {root}/tasks/v1/), which cannot be
 * reached here. It keeps task lists and tasks in memory and serves the calls the Google client
 * library makes: task lists list/get (also "@default")/insert/update/delete and tasks
 * list/insert/update/delete. Like the real server it needs a bearer credential, takes gzip
 * bodies, stamps "updated" (RFC 3339, UTC) on every write, keeps only the date of "due", sets
 * "completed" with the status, marks deleted tasks instead of dropping them, and answers
 * unknown ids with a 404 JSON error. A new server holds one default list, "My Tasks".
 * <p>
 * Start: {@code TasksServer s = new TasksServer().start(0);} (0 picks a free port) and point the
 * client at {@code s.rootUrl()}; {@code s.stop()} ends it. From a shell:
 * {@code java -cp <classes>:<gson jar> com.mg.smplan.stubs.TasksServer [port]}.
 */
public class TasksServer {

    private static final String BASE = "/tasks/v1/";
    private static final DateTimeFormatter RFC3339 =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private final Map<String, JsonObject> lists = new LinkedHashMap<>();
    private final Map<String, Map<String, JsonObject>> tasks = new LinkedHashMap<>();
    private final String defaultListId;
    private int nextId = 1;
    private long lastStamp;
    private HttpServer server;

    public TasksServer() {
        JsonObject list = new JsonObject();
        list.addProperty("title", "My Tasks");
        defaultListId = insertList(list).get("id").getAsString();
    }

    public static void main(String[] args) throws IOException {
        TasksServer s = new TasksServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Tasks replacement serving at " + s.rootUrl());
    }

    /** Serves on the loopback address of this machine; port 0 picks a free one. */
    public TasksServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(BASE, this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The client's root URL, e.g. http://127.0.0.1:41234/ */
    public String rootUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + port() + "/";
    }

    public String defaultListId() {
        return defaultListId;
    }

    /** Copies of the task lists, in creation order. */
    public synchronized List<JsonObject> lists() {
        List<JsonObject> copy = new ArrayList<>();
        for (JsonObject list : lists.values())
            copy.add(list.deepCopy());
        return copy;
    }

    /** Copies of a list's tasks ("@default" allowed), deleted ones included; null for no list. */
    public synchronized List<JsonObject> tasks(String listId) {
        Map<String, JsonObject> listTasks = tasks.get(resolve(listId));
        if (listTasks == null)
            return null;
        List<JsonObject> copy = new ArrayList<>();
        for (JsonObject task : listTasks.values())
            copy.add(task.deepCopy());
        return copy;
    }

    private void handle(HttpExchange ex) throws IOException {
        int status;
        JsonObject reply;
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // Any non-empty bearer value passes here, while the real server rejects tokens it did not
        // issue.
        if (auth == null || !auth.startsWith("Bearer ") || auth.trim().length() == "Bearer".length()) {
            status = 401;
            reply = error(401, "Login Required");
        } else {
            try {
                String[] path = ex.getRequestURI().getPath().substring(BASE.length()).split("/");
                JsonObject body = readBody(ex);
                synchronized (this) {
                    reply = route(ex.getRequestMethod(), path, query(ex.getRequestURI().getRawQuery()), body);
                }
                status = reply == null ? 204 : reply.has("error") ? reply.getAsJsonObject("error").get("code").getAsInt() : 200;
            } catch (IOException | RuntimeException e) {
                status = 400;
                reply = error(400, "Bad Request: " + e.getMessage());
            }
        }
        if (reply == null) {
            ex.sendResponseHeaders(status, -1);
        } else {
            byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            ex.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
        ex.close();
    }

    /** path: the segments after /tasks/v1/. Returns the reply, null for 204 No Content. */
    private JsonObject route(String method, String[] path, Map<String, String> query, JsonObject body) {
        if (path.length >= 3 && path[0].equals("users") && path[1].equals("@me") && path[2].equals("lists")) {
            if (path.length == 3) {
                if (method.equals("GET")) {
                    JsonObject reply = new JsonObject();
                    reply.addProperty("kind", "tasks#taskLists");
                    reply.add("items", new JsonArray());
                    for (JsonObject list : lists.values())
                        reply.getAsJsonArray("items").add(list.deepCopy());
                    return reply;
                }
                if (method.equals("POST"))
                    return insertList(body).deepCopy();
                // PATCH gets 405 here and below, while the real API offers patch for both task
                // lists and tasks.
                return error(405, "Method Not Allowed");
            }
            JsonObject list = lists.get(resolve(path[3]));
            if (path.length > 4 || list == null)
                return error(404, "Not Found");
            switch (method) {
                case "GET":
                    return list.deepCopy();
                case "PUT":
                    list.add("title", body.get("title"));
                    list.addProperty("updated", stamp());
                    return list.deepCopy();
                case "DELETE":
                    if (list.get("id").getAsString().equals(defaultListId))
                        return error(400, "Invalid Value");
                    lists.remove(list.get("id").getAsString());
                    tasks.remove(list.get("id").getAsString());
                    return null;
                default:
                    return error(405, "Method Not Allowed");
            }
        }
        if (path.length >= 3 && path[0].equals("lists") && path[2].equals("tasks")) {
            Map<String, JsonObject> listTasks = tasks.get(resolve(path[1]));
            if (listTasks == null || path.length > 4)
                return error(404, "Not Found");
            if (path.length == 3) {
                if (method.equals("GET")) {
                    JsonObject reply = new JsonObject();
                    reply.addProperty("kind", "tasks#tasks");
                    reply.add("items", new JsonArray());
                    // All items come back in one reply with no nextPageToken, and maxResults,
                    // pageToken, updatedMin, dueMin, dueMax and completedMin are ignored. The real
                    // API pages and filters by them.
                    for (JsonObject task : listTasks.values()) {
                        if (isTrue(task, "deleted") && !"true".equals(query.get("showDeleted"))
                                || isTrue(task, "hidden") && !"true".equals(query.get("showHidden"))
                                || task.has("completed") && "false".equals(query.get("showCompleted")))
                            continue;
                        reply.getAsJsonArray("items").add(task.deepCopy());
                    }
                    return reply;
                }
                if (method.equals("POST")) {
                    JsonObject task = new JsonObject();
                    task.addProperty("kind", "tasks#task");
                    // Ids are short counter strings shared by lists and tasks, unlike the real
                    // opaque ids, and tasks get no parent or position field as real ones do.
                    task.addProperty("id", "task" + nextId++);
                    listTasks.put(task.get("id").getAsString(), task);
                    return writeTask(task, body);
                }
                return error(405, "Method Not Allowed");
            }
            JsonObject task = listTasks.get(path[3]);
            if (task == null)
                return error(404, "Not Found");
            switch (method) {
                case "GET":
                    return task.deepCopy();
                case "PUT":
                    for (String field : new String[]{"title", "notes", "status", "due", "completed", "deleted", "hidden"})
                        task.remove(field);
                    return writeTask(task, body);
                case "DELETE":
                    task.addProperty("deleted", true);
                    task.addProperty("updated", stamp());
                    return null;
                default:
                    return error(405, "Method Not Allowed");
            }
        }
        // The real API's move (lists/{id}/tasks/{task}/move) and clear (lists/{id}/clear) calls
        // get 404 here or at the length check above.
        return error(404, "Not Found");
    }

    private JsonObject insertList(JsonObject body) {
        JsonObject list = new JsonObject();
        list.addProperty("kind", "tasks#taskList");
        list.addProperty("id", "list" + nextId++);
        list.add("title", body.get("title"));
        list.addProperty("updated", stamp());
        lists.put(list.get("id").getAsString(), list);
        tasks.put(list.get("id").getAsString(), new LinkedHashMap<String, JsonObject>());
        return list;
    }

    /** Takes the writable fields of body into task, as the real server stores them. */
    private JsonObject writeTask(JsonObject task, JsonObject body) {
        for (String field : new String[]{"title", "notes", "status", "completed", "deleted", "hidden"})
            if (body.has(field) && !body.get(field).isJsonNull())
                task.add(field, body.get(field));
        if (body.has("due") && !body.get("due").isJsonNull())
            task.addProperty("due", OffsetDateTime.parse(body.get("due").getAsString()).toLocalDate() + "T00:00:00.000Z");
        if (!task.has("status") || !task.get("status").getAsString().equals("completed")) {
            task.addProperty("status", "needsAction");
            task.remove("completed");
        }
        String now = stamp();
        if (!task.has("completed") && task.get("status").getAsString().equals("completed"))
            task.addProperty("completed", now);
        task.addProperty("updated", now);
        return task.deepCopy();
    }

    private String resolve(String listId) {
        return "@default".equals(listId) ? defaultListId : listId;
    }

    /** Now in RFC 3339, always later than the previous stamp. */
    private String stamp() {
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        return RFC3339.format(Instant.ofEpochMilli(lastStamp));
    }

    private static boolean isTrue(JsonObject o, String field) {
        return o.has(field) && o.get(field).getAsBoolean();
    }

    private static JsonObject error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject reply = new JsonObject();
        reply.add("error", error);
        return reply;
    }

    private static JsonObject readBody(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding")))
            in = new GZIPInputStream(in);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; )
            bytes.write(buffer, 0, n);
        String text = bytes.toString("UTF-8");
        if (text.trim().isEmpty())
            return new JsonObject();
        JsonElement json = new JsonParser().parse(text);
        return json.getAsJsonObject();
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null)
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    query.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        return query;
    }
}
