// Stand-in for the Sacoa card system's POS API (JSON POSTs under SACOA_URL: login, card/*, posApi/*) on 127.0.0.1.
package partners;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the game cards (credits, status I inactive / A active), the products on sale and the
 * sessions of its users. commitCart runs @SELL2 (the product's credits times its qty onto each
 * card, activating it), @CARD_SELL (activation), @CARD_BALANCE, and the "Administrative" group's
 * @CARD_CLEAR (credits to 0), @CARD_TRANSFER and @CARD_CONSOLIDATION (the credits of the other
 * cards onto the last one). A call with an unknown token gets statusCode 401, as after a restart
 * of the system; the balance of an unknown card is a message in place of the card.
 */
public class Sacoa extends Partner {
    /** Colours of the POS layout, hex RGB as the screen reads them. */
    private static final String BACKGROUND = "0A8FC8";
    private static final String TEXT_COLOR = "FFFFFF";
    private final Map<String, String> users = new HashMap<>();
    /** token -> empId */
    private final Map<String, Long> sessions = new HashMap<>();
    private final Map<String, JSONObject> cards = new HashMap<>();
    private final Map<String, JSONObject> products = new LinkedHashMap<>();

    public Sacoa(int port) throws IOException {
        super(port);
    }

    /** port, user, password, cards (comma separated), then products as id,label,price,credits. */
    public static void main(String[] args) throws IOException {
        Sacoa sacoa = new Sacoa(Integer.parseInt(args[0]));
        sacoa.addUser(args[1], args[2]);
        for (String card : args[3].split(",")) {
            sacoa.addCard(card);
        }
        for (int i = 4; i < args.length; i++) {
            String[] product = args[i].split(",");
            sacoa.addProduct(product[0], product[1], Double.parseDouble(product[2]), Long.parseLong(product[3]));
        }
        System.out.println("Sacoa on port " + sacoa.getPort());
    }

    public synchronized void addUser(String user, String pass) {
        users.put(user, pass);
    }

    /** A card printed for sale, inactive until sold. */
    public synchronized void addCard(String number) {
        cards.put(number, new JSONObject().put("card", number).put("credits", "0").put("status", "I"));
    }

    public synchronized void addProduct(String id, String label, double price, long credits) {
        products.put(id, new JSONObject().put("id", id).put("label", label).put("price", price).put("qty", 1).put("payTax", true).put("credits", credits));
    }

    public synchronized JSONObject getCard(String number) {
        return cards.get(number);
    }

    @Override
    protected String answer(HttpExchange exchange, String body) throws Exception {
        JSONObject request = new JSONObject(body);
        String path = exchange.getRequestURI().getPath();
        if (path.endsWith("/login")) {
            JSONObject reply = new JSONObject().put("authorized", false).put("error", "Invalid user or password");
            if (users.containsKey(request.optString("user")) && users.get(request.optString("user")).equals(request.optString("pass"))) {
                String token = UUID.randomUUID().toString();
                sessions.put(token, (long) (sessions.size() + 1));
                reply = new JSONObject().put("authorized", true).put("token", token).put("empId", sessions.get(token));
            }
            return ok(reply);
        }
        if (!sessions.containsKey(request.optString("token"))) {
            return new JSONObject().put("statusCode", 401).put("body", "Unauthorized").toString();
        }
        if (path.endsWith("/posApi/products")) {
            JSONArray buttons = new JSONArray();
            for (JSONObject product : products.values()) {
                buttons.put(button(buttons.length(), product.getString("label"), "@SELL2", new JSONArray()
                        .put(new JSONObject().put("name", "cardNumber").put("label", "Card").put("type", 2))
                        .put(new JSONObject(product.toString()).put("name", "product"))));
            }
            buttons.put(button(buttons.length(), "Activation", "@CARD_SELL", new JSONArray()
                    .put(new JSONObject().put("name", "cardNumber").put("label", "Card").put("type", 2))));
            JSONArray administrative = new JSONArray();
            administrative.put(button(administrative.length(), "Balance", "@CARD_BALANCE", new JSONArray()
                    .put(new JSONObject().put("name", "cardNumber").put("label", "Card"))));
            administrative.put(button(administrative.length(), "Clear", "@CARD_CLEAR", new JSONArray()
                    .put(new JSONObject().put("name", "cardNumber").put("label", "Card"))));
            administrative.put(button(administrative.length(), "Transfer", "@CARD_TRANSFER", new JSONArray()
                    .put(new JSONObject().put("name", "cardNumber").put("label", "From card"))
                    .put(new JSONObject().put("name", "cardNumber").put("label", "To card"))));
            administrative.put(button(administrative.length(), "Consolidation", "@CARD_CONSOLIDATION", new JSONArray()
                    .put(new JSONObject().put("name", "cards").put("label", "Cards"))
                    .put(new JSONObject().put("name", "cardNumber").put("label", "Into card"))));
            return ok(new JSONObject().put("errorCode", 0).put("payLoad", new JSONArray().put(new JSONObject().put("label", "Game Cards")
                    .put("backGround", BACKGROUND).put("textColor", TEXT_COLOR).put("buttons", buttons))
                    .put(new JSONObject().put("label", "Administrative")
                    .put("backGround", BACKGROUND).put("textColor", TEXT_COLOR).put("buttons", administrative))));
        }
        if (path.endsWith("/posApi/commitCart")) {
            JSONArray results = new JSONArray();
            JSONArray commands = request.getJSONArray("commands");
            for (int i = 0; i < commands.length(); i++) {
                String command = commands.getJSONObject(i).getString("command");
                // the command's cards in the order of its params: cardNumber holds one number, cards a list
                List<JSONObject> held = new ArrayList<>();
                JSONObject product = null;
                JSONArray params = commands.getJSONObject(i).optJSONArray("params");
                for (int j = 0; params != null && j < params.length(); j++) {
                    JSONObject param = params.getJSONObject(j);
                    if (param.optString("name").equals("cardNumber") || param.optString("name").equals("cards")) {
                        JSONArray numbers = param.optJSONArray("value");
                        if (numbers == null) {
                            numbers = new JSONArray().put(param.optString("value"));
                        }
                        for (int k = 0; k < numbers.length(); k++) {
                            if (cards.get(numbers.optString(k)) == null) {
                                return error(5, "Card " + numbers.optString(k) + " not found");
                            }
                            held.add(cards.get(numbers.optString(k)));
                        }
                    } else if (param.optString("name").equals("product")) {
                        product = products.get(param.optString("id"));
                        if (product == null) {
                            return error(7, "Product " + param.optString("id") + " not found");
                        }
                        product = new JSONObject(product.toString()).put("qty", param.optDouble("qty", 1));
                    }
                }
                JSONObject card = held.isEmpty() ? null : held.get(held.size() - 1);
                boolean merge = command.equals("@CARD_TRANSFER") || command.equals("@CARD_CONSOLIDATION");
                if (card == null || (command.equals("@SELL2") && product == null) || (merge && held.size() < 2)) {
                    return error(3, "Missing parameters for " + command);
                }
                JSONObject result = null;
                switch (command) {
                    case "@SELL2":
                        card.put("credits", Long.toString(Long.parseLong(card.getString("credits")) + Math.round(product.getLong("credits") * product.getDouble("qty"))));
                        // fall through: a sale activates the card
                    case "@CARD_SELL":
                        card.put("status", "A");
                        break;
                    case "@CARD_BALANCE":
                        break;
                    case "@CARD_CLEAR":
                        card.put("credits", "0");
                        result = new JSONObject().put("success", true);
                        break;
                    case "@CARD_TRANSFER":
                    case "@CARD_CONSOLIDATION":
                        for (JSONObject from : held.subList(0, held.size() - 1)) {
                            if (from != card) {
                                card.put("credits", Long.toString(Long.parseLong(card.getString("credits")) + Long.parseLong(from.getString("credits"))));
                                from.put("credits", "0");
                            }
                        }
                        break;
                    default:
                        return error(9, "Unknown command " + command);
                }
                results.put(new JSONObject().put("command", command).put("result", result != null ? result : new JSONObject(card.toString())));
            }
            return ok(new JSONObject().put("errorCode", 0).put("msg", "").put("payLoad", results));
        }
        JSONObject card = cards.get(request.optString("cardNumber"));
        if (card == null) {
            // card/getCardNumber is sent the swiped track: the card number sits between ';' and '='
            String track = request.optString("cardNumber");
            card = cards.get(track.replaceAll("^;?([0-9]+)=?.*$", "$1"));
        }
        if (card == null && path.endsWith("/card/balance")) {
            return new JSONObject().put("statusCode", 404).put("body", "Card " + request.optString("cardNumber") + " not found").toString();
        }
        if (card == null) {
            return error(5, "Card not found");
        }
        if (path.endsWith("/card/getCardNumber")) {
            return ok(new JSONObject().put("errorCode", 0).put("msg", "").put("cardNumber", card.get("card")));
        }
        if (path.endsWith("/card/balance")) {
            return ok(new JSONObject(card.toString()).put("errorCode", 0));
        }
        return error(9, "Unknown request " + path);
    }

    /** A button of the POS layout: its place (four a row), colours and caption in its style. */
    private static JSONObject button(int index, String label, String command, JSONArray params) {
        return new JSONObject().put("name", label).put("command", command).put("params", params).put("style", new JSONObject()
                .put("locationX", Integer.toString(index % 4)).put("locationY", Integer.toString(index / 4))
                .put("backGround", BACKGROUND).put("textColor", TEXT_COLOR).put("line2", label));
    }

    private static String ok(JSONObject body) {
        return new JSONObject().put("statusCode", 200).put("body", body).toString();
    }

    private static String error(int code, String msg) {
        return ok(new JSONObject().put("errorCode", code).put("msg", msg));
    }
}
