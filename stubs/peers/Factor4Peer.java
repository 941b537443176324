// Stand-in for the FACTOR4 gift card host (HTTP POST <HOST_FACTOR4_URL><path>, JSON in and out) on 127.0.0.1.
package peers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps a balance per card: issuance activates or loads a card, redemption spends from it,
 * inquiry reads it and a void takes back what one of its transactions moved. Replies carry their
 * values in sections (standardHeader, balances).
 */
public class Factor4Peer {
    private final HttpServer http;
    private final Map<String, Long> balances = new HashMap<>();
    /** transactionId -> {card, amount moved} */
    private final Map<String, Object[]> transactions = new HashMap<>();
    private int transactionNo = 0;

    public Factor4Peer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        System.out.println("FACTOR4 peer on port " + new Factor4Peer(Integer.parseInt(args[0])).getPort());
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject reply;
        // Any Authorization value is accepted and only a missing header is refused, while the real
        // FACTOR4 host checks the credentials it is sent.
        if (exchange.getRequestHeaders().getFirst("Authorization") == null) {
            reply = declined("Not authorized");
        } else {
            String path = exchange.getRequestURI().getPath();
            reply = process(path.substring(path.lastIndexOf('/') + 1), new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JSONObject process(String path, JSONObject request) {
        JSONObject account = request.optJSONObject("account");
        String card = account == null ? null : account.optString("accountId", null);
        JSONObject amount = request.optJSONObject("amount");
        long entered = amount == null ? 0 : Math.round(Double.parseDouble(amount.optString("enteredAmount", "0").replace(",", "")) * 100);
        Long balance = balances.get(card);
        switch (path) {
            case "giftissuance":
                if (card == null || (balance == null && !"Y".equals(request.optString("activating")))) {
                    return declined("Card not active");
                }
                return approved(card, (balance == null ? 0 : balance) + entered, entered);
            case "giftredemption":
                if (balance == null) {
                    return declined("Card not active");
                }
                if (balance < entered) {
                    return declined("Insufficient funds");
                }
                return approved(card, balance - entered, -entered);
            case "inquiry":
                return balance == null ? declined("Card not active") : approved(card, balance, 0);
            case "voidtransaction":
                JSONObject search = request.optJSONObject("search");
                Object[] original = transactions.remove(search == null ? null : search.optString("transactionId"));
                if (original == null) {
                    return declined("Transaction not found");
                }
                return approved((String) original[0], balances.get((String) original[0]) - (Long) original[1], -(Long) original[1]);
            default:
                return declined("Unknown request " + path);
        }
    }

    private JSONObject approved(String card, long balance, long moved) {
        String transactionId = "F4T" + (++transactionNo);
        balances.put(card, balance);
        transactions.put(transactionId, new Object[] {card, moved});
        return new JSONObject()
                .put("standardHeader", new JSONObject().put("status", "A"))
                .put("transactionId", transactionId)
                .put("approvalCode", String.format("%06d", Math.abs((card + "/" + moved + "/" + transactionId).hashCode()) % 1000000))
                .put("balances", new JSONArray().put(new JSONObject()
                        .put("valueCode", "USD")
                        .put("amount", format(balance))
                        .put("difference", format(Math.abs(moved)))));
    }

    private static JSONObject declined(String message) {
        return new JSONObject().put("standardHeader", new JSONObject().put("status", "X")).put("briefMessage", message);
    }

    private static String format(long cents) {
        return String.format("%d.%02d", cents / 100, cents % 100);
    }
}
