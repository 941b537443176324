// Stand-in for the Authorize.Net JSON API (createTransactionRequest at <HOST_AUTH_NET_URL>/xml/v1/request.api/...) on 127.0.0.1, voids only.
package partners;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the merchant's transactions (made by the online shop) and voids one on a
 * voidTransaction; an unknown or already voided transaction is refused with error 16, wrong
 * credentials with E00007.
 */
public class AuthorizeNet extends Partner {
    private final String loginId;
    private final String transactionKey;
    /** transId -> voided */
    private final Map<String, Boolean> transactions = new HashMap<>();

    public AuthorizeNet(int port, String loginId, String transactionKey) throws IOException {
        super(port);
        this.loginId = loginId;
        this.transactionKey = transactionKey;
    }

    /** port, login id, transaction key, then the ids of transactions the online shop made. */
    public static void main(String[] args) throws IOException {
        AuthorizeNet authorizeNet = new AuthorizeNet(Integer.parseInt(args[0]), args[1], args[2]);
        for (int i = 3; i < args.length; i++) {
            authorizeNet.charge(args[i]);
        }
        System.out.println("Authorize.Net on port " + authorizeNet.getPort());
    }

    public synchronized void charge(String transId) {
        transactions.put(transId, false);
    }

    public synchronized boolean isVoided(String transId) {
        return Boolean.TRUE.equals(transactions.get(transId));
    }

    @Override
    protected String answer(HttpExchange exchange, String body) throws Exception {
        JSONObject request = new JSONObject(body).getJSONObject("createTransactionRequest");
        JSONObject merchant = request.getJSONObject("merchantAuthentication");
        if (!loginId.equals(merchant.optString("name")) || !transactionKey.equals(merchant.optString("transactionKey"))) {
            return result("E00007", "User authentication failed due to invalid authentication values.", null).toString();
        }
        // The transactionType of transactionRequest is never read, so every authenticated request
        // is handled as a void of refTransId, whereas Authorize.Net carries out whatever
        // transaction type the request names, such as a charge, a refund or a void.
        String transId = request.getJSONObject("transactionRequest").optString("refTransId");
        JSONObject transaction = new JSONObject().put("refTransID", transId);
        if (!Boolean.FALSE.equals(transactions.get(transId))) {
            transaction.put("responseCode", "3").put("errors", new JSONArray().put(new JSONObject().put("errorCode", "16").put("errorText", "The transaction cannot be found.")));
            return result("E00027", "The transaction was unsuccessful.", transaction).toString();
        }
        transactions.put(transId, true);
        transaction.put("responseCode", "1").put("transId", transId).put("messages", new JSONArray().put(new JSONObject().put("code", "1").put("text", "This transaction has been approved.")));
        return result("I00001", "Successful.", transaction).toString();
    }

    private static JSONObject result(String code, String text, JSONObject transaction) {
        JSONObject result = new JSONObject().put("messages", new JSONObject().put("resultCode", code.startsWith("I") ? "Ok" : "Error")
                .put("message", new JSONArray().put(new JSONObject().put("code", code).put("text", text))));
        return transaction == null ? result : result.put("transactionResponse", transaction);
    }
}
