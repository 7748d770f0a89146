// Stand-in for the web editor service that /verge editor and /verge applyeditor talk to. It keeps each session's
// state in memory and listens on 127.0.0.1, at the port given on its command line (0 picks a free one).
//   POST /api/save               the body becomes a new session's state, version 1; answers {"key": K}
//   GET  /api/poll/K?version=N   {"changed": true, "version": V, "data": state} when V > N, else {"changed": false}
//   GET  /api/load/K             the state
//   POST /api/delete/K           drops the session
//   GET  /?id=K                  the state, as the editor shows it to the person editing
//   POST /?id=K                  the body replaces the state and raises its version, as saving in the editor does
// A key that names no session gets 404.
package editor;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class EditorService {

    private record Session(String state, int version) {
    }

    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final HttpServer server;

    public EditorService(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        EditorService service = new EditorService(Integer.parseInt(args[0]));
        System.out.println("Editor service listening on http://127.0.0.1:" + service.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        boolean post = exchange.getRequestMethod().equals("POST");
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String[] parts = path.split("/");
        String key = parts.length == 4 ? parts[3] : query != null && query.startsWith("id=") ? query.substring(3) : "";
        Session session = sessions.get(key);

        if (post && path.equals("/api/save")) {
            key = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
            sessions.put(key, new Session(body, 1));
            reply(exchange, 200, "{\"key\": \"" + key + "\"}");
        } else if (session == null) {
            reply(exchange, 404, "{\"error\": \"No session with this key\"}");
        } else if (!post && path.equals("/api/poll/" + key)) {
            int known = Integer.parseInt(query.substring("version=".length()));
            reply(exchange, 200, session.version() > known
                    ? "{\"changed\": true, \"version\": " + session.version() + ", \"data\": " + session.state() + "}"
                    : "{\"changed\": false}");
        } else if (!post && (path.equals("/api/load/" + key) || path.equals("/"))) {
            reply(exchange, 200, session.state());
        } else if (post && path.equals("/api/delete/" + key)) {
            sessions.remove(key);
            reply(exchange, 200, "{}");
        } else if (post && path.equals("/")) {
            Session saved = sessions.computeIfPresent(key, (k, old) -> new Session(body, old.version() + 1));
            reply(exchange, 200, "{\"version\": " + saved.version() + "}");
        } else {
            reply(exchange, 404, "{\"error\": \"Unknown request\"}");
        }
    }

    private static void reply(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
