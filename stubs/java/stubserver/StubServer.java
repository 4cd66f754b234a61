// Stand-in for the servers the app talks to (app backend, training-class server, DSO cloud): one
// in-process HTTP server on loopback, any free port. Each host's part registers the paths it
// answers (see the classes beside this one). start() points the app's HttpClient at it through
// the system property SERVER_PROPERTY, so nothing calls a host the code names.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class StubServer {
    /** Read by networking/HttpClient: when set, it replaces scheme and host of every request. */
    public static final String SERVER_PROPERTY = "com.galrelin.server";

    private final HttpServer server;

    public StubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    }

    /** Answers every request whose path starts with pathPrefix (e.g. "/mobile/dct/"). */
    public void handle(String pathPrefix, HttpHandler handler) {
        server.createContext(pathPrefix, handler);
    }

    /** Starts serving and points the app at this server; returns its base URL. */
    public String start() {
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty(SERVER_PROPERTY, url);
        return url;
    }

    public void stop() {
        System.clearProperty(SERVER_PROPERTY);
        server.stop(0);
    }

    public static void reply(HttpExchange exchange, int status, String contentType, String body)
            throws IOException {
        reply(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    static void reply(HttpExchange exchange, int status, String contentType, byte[] bytes)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
