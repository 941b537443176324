// Shared HTTP plumbing of the partner stand-ins in this package (each serves on 127.0.0.1); no partner by itself.
package partners;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * A partner server on 127.0.0.1: each request is answered, one at a time, by answer(), which
 * reads and changes what the partner keeps. A refusal is thrown as a Reply with its HTTP status.
 */
public abstract class Partner {
    private final HttpServer http;

    protected Partner(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The base URL the store params point at. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        http.stop(0);
    }

    protected abstract String answer(HttpExchange exchange, String body) throws Exception;

    /** The user of a Basic Authorization header, or null. */
    protected static String basicUser(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            return null;
        }
        String pair = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8);
        return pair.substring(0, pair.indexOf(':'));
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                reply = answer(exchange, body);
            }
        } catch (Reply refusal) {
            status = refusal.status;
            reply = refusal.getMessage();
        } catch (Exception e) {
            status = 500;
            reply = String.valueOf(e);
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.startsWith("<") ? "application/xml" : "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** An answer with another HTTP status than 200. */
    protected static class Reply extends Exception {
        final int status;

        protected Reply(int status, String body) {
            super(body);
            this.status = status;
        }
    }
}
