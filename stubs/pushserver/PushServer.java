// Stand-in for the push server (server-sent events at -Dselnoto.pushAddress + /subscription/subscribe) on 127.0.0.1.
package pushserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds the event streams of its subscribers by subject: a subscription (GET
 * /subscription/subscribe, headers "Authorization: Bearer secret" and "Subject: to_storeId") with
 * another secret is refused with 401. A publish (POST /topic/storeId, the body the event details,
 * such as {"type":"terminal","id":901,"action":"update"}) goes to the store's subscribers as one
 * event, its data the notification {"id":n,"details":body}; the reply tells on how many of the
 * store's streams it went out (a stream its station closed is dropped at the first write that fails).
 */
public class PushServer {
    private final String secret;
    private final Map<String, List<OutputStream>> streams = new HashMap<>();
    private HttpServer http;
    private int eventId = 0;

    public PushServer(String secret) {
        this.secret = secret;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : "8768");
        new PushServer(args.length > 1 ? args[1] : "push-secret").start(port);
        System.out.println("Push server on http://127.0.0.1:" + port + "/subscription/subscribe; publish: POST /topic/<store id>");
    }

    public void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/subscription/subscribe", this::subscribe);
        http.createContext("/topic/", this::publish);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    /** The stream stays open after the handler returns; publish writes to it. */
    private synchronized void subscribe(HttpExchange exchange) throws IOException {
        if (!("Bearer " + secret).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        out.flush();
        streams.computeIfAbsent(exchange.getRequestHeaders().getFirst("Subject"), s -> new ArrayList<>()).add(out);
    }

    private synchronized void publish(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int reached = publish(path.substring(path.lastIndexOf('/') + 1), new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        byte[] reply = ("event " + eventId + " sent on " + reached + " stream(s)\n").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    /** Sends the next event (ids from 1) on the store's streams; returns on how many. */
    public synchronized int publish(String storeId, String details) {
        String event = "id: " + (++eventId) + "\ndata: " + new JSONObject().put("id", Integer.toString(eventId)).put("details", details) + "\n\n";
        int reached = 0;
        for (Iterator<OutputStream> i = streams.getOrDefault("to_" + storeId, new ArrayList<>()).iterator(); i.hasNext(); ) {
            OutputStream out = i.next();
            try {
                out.write(event.getBytes(StandardCharsets.UTF_8));
                out.flush();
                reached++;
            } catch (IOException e) {
                // the subscriber has gone
                i.remove();
            }
        }
        return reached;
    }
}
