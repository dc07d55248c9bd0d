/*
 * Serves search indices held in memory over HTTP on the loopback address, where the first path
 * segment names the index and the second picks the action. Indices live in a static concurrent map
 * shared by the handler, seed, dump and clear, so their contents survive a stop and restart until
 * clear or DELETE removes them. The port comes from searchserver.port, where zero means any free
 * port.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in of a search-index server: an HTTP server on the loopback address (port from the setting
 * searchserver.port, any free one by default) that keeps its indices in memory. It answers
 * PUT /{index} (create with mappings), DELETE /{index}, PUT /{index}/_mapping (add properties)
 * and POST /{index}/_bulk (index or update documents, one JSON line of action and one of body).
 */
public final class SearchIndexServer {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Map<String, ObjectNode> INDICES = new ConcurrentHashMap<>();
    private static HttpServer server;

    private SearchIndexServer() {
    }

    /** Starts the server once and returns its address. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            int port = Integer.parseInt(System.getProperty("searchserver.port", "0"));
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.createContext("/", SearchIndexServer::handle);
            server.start();
        }
        return "http://" + server.getAddress().getHostName() + ":" + server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static Map<String, ObjectNode> dump() {
        return new TreeMap<>(INDICES);
    }

    public static void clear() {
        INDICES.clear();
    }

    /** Puts an index as it is given: {"mappings": {"properties": ...}, "documents": {id: document}}. */
    public static void seed(String index, JsonNode content) {
        INDICES.put(index, content.deepCopy());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        String method = exchange.getRequestMethod();
        String action = path.length > 1 ? path[1] : "";
        ObjectNode index = INDICES.get(path[0]);
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        ObjectNode answer = MAPPER.createObjectNode();
        int status = 200;
        if ("PUT".equals(method) && action.isEmpty()) {
            if (index != null) {
                status = 400;
                answer.put("error", "index " + path[0] + " already exists");
            } else {
                ObjectNode created = MAPPER.createObjectNode();
                created.set("mappings", MAPPER.readTree(body).path("mappings").deepCopy());
                created.putObject("documents");
                INDICES.put(path[0], created);
                answer.put("acknowledged", true);
            }
        } else if (index == null) {
            status = 404;
            answer.put("error", "no index " + path[0]);
        } else if ("DELETE".equals(method) && action.isEmpty()) {
            INDICES.remove(path[0]);
            answer.put("acknowledged", true);
        } else if ("PUT".equals(method) && "_mapping".equals(action)) {
            ObjectNode mappings = index.has("mappings") ? (ObjectNode) index.get("mappings") : index.putObject("mappings");
            ObjectNode properties = mappings.has("properties") ? (ObjectNode) mappings.get("properties") : mappings.putObject("properties");
            // Properties are overwritten key by key with no check that a field keeps its type,
            // whereas the usual mapping API rejects a type change with an error.
            properties.setAll((ObjectNode) MAPPER.readTree(body).path("properties"));
            answer.put("acknowledged", true);
        } else if ("POST".equals(method) && "_bulk".equals(action)) {
            answer = bulk(index, new String(body, StandardCharsets.UTF_8).split("\n"));
        } else {
            status = 400;
            answer.put("error", method + " " + exchange.getRequestURI() + " is not supported");
        }
        byte[] text = MAPPER.writeValueAsBytes(answer);
        exchange.sendResponseHeaders(status, text.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(text);
        }
    }

    private static ObjectNode bulk(ObjectNode index, String[] lines) throws IOException {
        ObjectNode documents = (ObjectNode) index.get("documents");
        ObjectNode answer = MAPPER.createObjectNode();
        ArrayNode items = answer.putArray("items");
        boolean errors = false;
        // Lines are always taken in pairs of action and body, although the bulk format allows a
        // delete with no body line, so such a line would shift every later pair here; a trailing
        // unpaired line is ignored.
        for (int i = 0; i + 1 < lines.length; i += 2) {
            Map.Entry<String, JsonNode> action = MAPPER.readTree(lines[i]).properties().iterator().next();
            String id = action.getValue().path("_id").asText();
            JsonNode source = MAPPER.readTree(lines[i + 1]);
            ObjectNode outcome = items.addObject().putObject(action.getKey());
            outcome.put("_id", id);
            if ("index".equals(action.getKey())) {
                // Overwriting an existing id still reports 201 here, where the bulk API reports
                // 200 with an updated result for an existing document.
                documents.set(id, source);
                outcome.put("status", 201);
            } else if ("update".equals(action.getKey()) && documents.has(id)) {
                ((ObjectNode) documents.get(id)).setAll((ObjectNode) source.path("doc"));
                outcome.put("status", 200);
            } else {
                errors = true;
                outcome.put("status", 404);
                outcome.put("error", "document " + id + " is missing or " + action.getKey() + " is not supported");
            }
        }
        answer.put("errors", errors);
        return answer;
    }
}
