package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A small web site on 127.0.0.1 for the tests: pages put in by path, every request kept.
 */
final class Site {
    /** A request as the site saw it. */
    static final class Request {
        final String method;
        final String uri;
        final Headers headers;
        final String body;

        Request(String method, String uri, Headers headers, String body) {
            this.method = method;
            this.uri = uri;
            this.headers = headers;
            this.body = body;
        }
    }

    /** Answers a request; the default one serves the page put in for the path. */
    interface Handler {
        void handle(HttpExchange exchange, Request request) throws IOException;
    }

    final List<Request> requests = new CopyOnWriteArrayList<>();
    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    private final HttpServer server;

    Site() throws IOException {
        // Port 0 asks the system for any free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = readAll(exchange.getRequestBody());
            Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().toString(),
                    exchange.getRequestHeaders(), new String(body, StandardCharsets.UTF_8));
            requests.add(request);
            // The handler is chosen by path alone, so "/p1?x=1" is answered by the handler for
            // "/p1"; the recorded uri keeps the query.
            Handler handler = handlers.get(exchange.getRequestURI().getPath());
            if (handler == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                handler.handle(exchange, request);
            }
            // Closing here ends the exchange whether or not the handler closed its stream.
            exchange.close();
        });
        server.start();
    }

    /** The page's address as the browser types it. */
    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    Site page(String path, String contentType, String body) {
        // The body is encoded as UTF-8 each time the page is requested.
        return handle(path, (exchange, request) -> send(exchange, 200, contentType, body.getBytes(StandardCharsets.UTF_8)));
    }

    Site handle(String path, Handler handler) {
        // Registering the same path again replaces the earlier handler.
        handlers.put(path, handler);
        return this;
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        // HttpServer treats length 0 as chunked and -1 as no body, so an empty body is sent as -1.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The last request for the path, or null. */
    Request last(String path) {
        Request found = null;
        for (Request request : requests) {
            // Matches on the recorded URI, query included, by prefix; the loop runs through all
            // records, so the latest match wins.
            if (request.uri.startsWith(path)) {
                found = request;
            }
        }
        return found;
    }

    void stop() {
        server.stop(0);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads 4096-byte chunks until read signals the end of the stream.
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
