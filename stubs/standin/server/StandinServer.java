// Stand-in for the app's own servers, which can't be had here: one small HTTP server on 127.0.0.1
// and a free port that tests (or a run) start and stop. Each route family is one class that
// registers its paths and points the app's URL settings (system properties) at this server.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public final class StandinServer {
    /** One route's answer to a request; an exception answers 500. */
    public interface Route {
        void handle(HttpExchange exchange) throws Exception;
    }

    private final HttpServer http;
    /** The app's URL settings this server has set, with the values they had before. */
    private final Map<String, String> savedProperties = new HashMap<>();

    /** The chat relay (POST {base}/chat), sharing the server with the Spotify proxy. */
    public final ChatRelayRoutes chat;
    /** The update server: the version manifest and the APK it names. */
    public final UpdateRoutes update;

    private StandinServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        chat = new ChatRelayRoutes(this);
        update = new UpdateRoutes(this);
        new YoutubeRoutes(this);
        new SpotifyRoutes(this);
    }

    /** Starts a server on a free port with every route family registered and the app pointed at it. */
    public static StandinServer start() throws IOException {
        StandinServer server = new StandinServer();
        server.http.start();
        return server;
    }

    /** Stops the server and gives the app's URL settings back their earlier values. */
    public void stop() {
        http.stop(0);
        ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
        savedProperties.forEach((key, old) -> {
            if (old == null) System.clearProperty(key);
            else System.setProperty(key, old);
        });
    }

    /** "http://127.0.0.1:<port>", no slash at the end. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Serves path (and everything under it) with handler; a later route for the same path replaces it. */
    public void route(String path, Route handler) {
        try {
            http.removeContext(path);
        } catch (IllegalArgumentException none) {
            // Not registered yet.
        }
        http.createContext(path, exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                try {
                    send(exchange, 500, "application/json", "{\"error\":\"internal\"}");
                } catch (IOException | RuntimeException alreadyAnswered) {
                    // The answer had begun; the closed exchange ends it.
                }
            } finally {
                exchange.close();
            }
        });
    }

    /** Points the app's setting key at url (a system property) until stop(). */
    public void pointSetting(String key, String url) {
        if (!savedProperties.containsKey(key)) savedProperties.put(key, System.getProperty(key));
        System.setProperty(key, url);
    }

    /** A handler that always answers status with body. */
    public static Route fixed(int status, String contentType, String body) {
        return exchange -> send(exchange, status, contentType, body);
    }

    public static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    public static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        send(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
