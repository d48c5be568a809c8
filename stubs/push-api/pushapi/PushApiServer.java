// Stand-in for the push API server that the library calls, which can't be had here: a small HTTP
// server on 127.0.0.1 with the paths and JSON of PushApi. It keeps topics per package,
// subscriptions and registrations per device, and the events it receives, and serves image files
// for pushes with media. Tests and the example read what it holds.
package pushapi;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class PushApiServer implements AutoCloseable {

    private final HttpServer server;
    private final String authorization;
    private final JsonAdapter<Object> json = new Moshi.Builder().build().adapter(Object.class);

    private final Map<Integer, Map<String, Object>> topics = new LinkedHashMap<>();
    private final Map<Integer, String> topicPackages = new HashMap<>();
    private final Map<String, Set<Integer>> subscriptions = new HashMap<>();
    private final Map<String, Map<String, Object>> registrations = new LinkedHashMap<>();
    private final List<Map<String, Object>> events = new ArrayList<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final Map<String, Integer> requests = new HashMap<>();

    /** Starts the server on a free port; it accepts only these Basic credentials. */
    public PushApiServer(String clientId, String clientSecret) throws IOException {
        authorization = "Basic " + Base64.getEncoder()
                .encodeToString((clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public synchronized void addTopic(String packageName, int topicId, String name, int displayIndex) {
        Map<String, Object> topic = new LinkedHashMap<>();
        topic.put("topic_id", topicId);
        topic.put("name", name);
        topic.put("display_index", displayIndex);
        topics.put(topicId, topic);
        topicPackages.put(topicId, packageName);
    }

    public synchronized void removeTopic(int topicId) {
        topics.remove(topicId);
        topicPackages.remove(topicId);
    }

    /** Serves the bytes under images/NAME and returns their URL. */
    public synchronized String addImage(String name, byte[] bytes) {
        images.put(name, bytes);
        return baseUrl() + "images/" + name;
    }

    public synchronized Map<String, Object> registration(String deviceId) {
        return registrations.get(deviceId);
    }

    public synchronized Set<Integer> subscriptions(String deviceId) {
        return new TreeSet<>(subscriptions.getOrDefault(deviceId, Set.of()));
    }

    public synchronized List<Map<String, Object>> events() {
        return new ArrayList<>(events);
    }

    /** How many requests reached PATH (without the leading '/'), whatever their answer. */
    public synchronized int requests(String path) {
        return requests.getOrDefault(path, 0);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath().substring(1);
            String method = exchange.getRequestMethod();
            synchronized (this) {
                requests.merge(path, 1, Integer::sum);
                if (path.startsWith("images/") && method.equals("GET")) {
                    byte[] image = images.get(path.substring("images/".length()));
                    send(exchange, image == null ? 404 : 200, image == null ? new byte[0] : image, "image/png");
                    return;
                }
                if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    send(exchange, 401, new byte[0], "text/plain");
                    return;
                }
                Object answer;
                if (path.equals("topics") && method.equals("GET")) {
                    answer = topics(query(exchange.getRequestURI().getRawQuery()));
                } else if (method.equals("POST") && (path.equals("subscriptions") || path.equals("devices") || path.equals("events"))) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> body = (Map<String, Object>) json.fromJson(
                            new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    answer = path.equals("subscriptions") ? subscribe(body) : path.equals("devices") ? register(body) : logEvent(body);
                } else {
                    send(exchange, 404, new byte[0], "text/plain");
                    return;
                }
                send(exchange, 200, json.toJson(answer).getBytes(StandardCharsets.UTF_8), "application/json");
            }
        }
    }

    private Map<String, Object> topics(Map<String, String> query) {
        Set<Integer> subscribed = subscriptions.getOrDefault(query.get("device_id"), Set.of());
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> topic : topics.values()) {
            if (topicPackages.get((Integer) topic.get("topic_id")).equals(query.get("package_name"))) {
                Map<String, Object> copy = new LinkedHashMap<>(topic);
                copy.put("subscribed", subscribed.contains((Integer) topic.get("topic_id")));
                list.add(copy);
            }
        }
        return Map.of("topics", list);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> subscribe(Map<String, Object> body) {
        List<Map<String, Object>> changes = (List<Map<String, Object>>) body.get("subscriptions");
        for (Map<String, Object> change : changes) {
            int topicId = ((Number) change.get("topic_id")).intValue();
            if (!topics.containsKey(topicId)) {
                return response(false, "unknown topic " + topicId);
            }
        }
        Set<Integer> subscribed = subscriptions.computeIfAbsent((String) body.get("device_id"), id -> new TreeSet<>());
        for (Map<String, Object> change : changes) {
            int topicId = ((Number) change.get("topic_id")).intValue();
            if (Boolean.TRUE.equals(change.get("subscribed"))) {
                subscribed.add(topicId);
            } else {
                subscribed.remove(topicId);
            }
        }
        return response(true, "subscriptions updated");
    }

    private Map<String, Object> register(Map<String, Object> body) {
        registrations.put((String) body.get("device_id"), body);
        return response(true, "device registered");
    }

    private Map<String, Object> logEvent(Map<String, Object> body) {
        events.add(body);
        return response(true, "event logged");
    }

    private static Map<String, Object> response(boolean success, String message) {
        return Map.of("success", success, "message", message);
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static void send(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
