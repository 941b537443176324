// Stand-in for the Stripe refunds API (POST <HOST_STRIPE_URL>/v1/refunds?charge=..., secret key as Basic user) on 127.0.0.1.
package partners;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Keeps the account's charges (made by the online shop) and refunds one in full; an unknown
 * charge, a charge already refunded and a wrong key are refused as Stripe refuses them.
 */
public class Stripe extends Partner {
    private final String secretKey;
    /** charge -> refund id, "" while not refunded */
    private final Map<String, String> charges = new HashMap<>();

    public Stripe(int port, String secretKey) throws IOException {
        super(port);
        this.secretKey = secretKey;
    }

    /** port, secret key, then the ids of charges the online shop made. */
    public static void main(String[] args) throws IOException {
        Stripe stripe = new Stripe(Integer.parseInt(args[0]), args[1]);
        for (int i = 2; i < args.length; i++) {
            stripe.charge(args[i]);
        }
        System.out.println("Stripe on port " + stripe.getPort());
    }

    public synchronized void charge(String chargeId) {
        charges.put(chargeId, "");
    }

    public synchronized boolean isRefunded(String chargeId) {
        return charges.get(chargeId) != null && !charges.get(chargeId).isEmpty();
    }

    @Override
    protected String answer(HttpExchange exchange, String body) throws Exception {
        if (!secretKey.equals(basicUser(exchange))) {
            throw error(401, null, "Invalid API Key provided");
        }
        String query = exchange.getRequestURI().getQuery();
        // The charge is read only from the query string and the body is ignored, and the refund is
        // always for the whole charge; Stripe also takes the charge, and an amount for a partial
        // refund, from a form-encoded body.
        String charge = query == null || !query.startsWith("charge=") ? "" : query.substring(7);
        String refund = charges.get(charge);
        if (refund == null) {
            throw error(400, "resource_missing", "No such charge: '" + charge + "'");
        }
        if (!refund.isEmpty()) {
            throw error(400, "charge_already_refunded", "Charge " + charge + " has already been refunded.");
        }
        refund = "re_" + charges.size() + charge.hashCode();
        charges.put(charge, refund);
        return new JSONObject().put("id", refund).put("object", "refund").put("charge", charge).put("status", "succeeded").toString();
    }

    private static Reply error(int status, String code, String message) {
        JSONObject error = new JSONObject().put("type", "invalid_request_error").put("message", message);
        if (code != null) {
            error.put("code", code);
        }
        return new Reply(status, new JSONObject().put("error", error).toString());
    }
}
