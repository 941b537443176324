// Stand-in for the WineEmotion WineREST service with its chip card reader (JSON at http://WINE_EMOTION_REST_HOST:WINE_EMOTION_REST_PORT/WineREST) on 127.0.0.1.
package partners;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the card on the reader, the employees and customers it added (a staff card's owner is an
 * employee, a guest card's a customer) and the dates it handed out; a token is valid when it is
 * md5(password + one of those dates). Cards are written on the reader: create (blank cards only),
 * lock, unlock, terminate (back to blank).
 */
public class WineEmotion extends Partner {
    private static final String STORE_ID = "1";
    private final String password;
    private final Set<String> dates = new HashSet<>();
    private final Map<String, JSONObject> employees = new HashMap<>();
    private final Map<String, JSONObject> customers = new HashMap<>();
    private JSONObject card;

    public WineEmotion(int port, String password) throws IOException {
        super(port);
        this.password = password;
    }

    /** port, password, and the blank card on the reader (its codeFirst), if any. */
    public static void main(String[] args) throws IOException {
        WineEmotion wineEmotion = new WineEmotion(Integer.parseInt(args[0]), args[1]);
        wineEmotion.insert(args.length > 2 ? args[2] : null);
        System.out.println("WineEmotion on port " + wineEmotion.getPort());
    }

    /** A blank card (kind 1) put on the reader, or none (null). */
    public synchronized void insert(String codeFirst) {
        card = codeFirst == null ? null : blank(codeFirst);
    }

    public synchronized JSONObject getCard() {
        return card;
    }

    private static JSONObject blank(String codeFirst) {
        return new JSONObject().put("codeFirst", codeFirst).put("kind", "1").put("kindExplained", "Blank").put("locked", "0").put("value", "0").put("storeId", STORE_ID);
    }

    @Override
    protected String answer(HttpExchange exchange, String body) throws Exception {
        String path = exchange.getRequestURI().getPath().substring("/WineREST/".length());
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery() == null ? new String[0] : exchange.getRequestURI().getRawQuery().split("&")) {
            query.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
        }
        JSONObject request = body.isEmpty() ? new JSONObject() : new JSONObject(body);
        switch (path) {
            case "application/restart":
                return ok().toString();
            case "utility/date":
                String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                dates.add(date);
                return ok().put("date", date).toString();
            case "utility/stores":
                return ok().put("stores", new JSONArray().put(new JSONObject().put("id", STORE_ID).put("name", "Wine Bar"))).toString();
        }
        String token = query.containsKey("token") ? query.get("token") : request.optString("token");
        if (dates.stream().noneMatch(d -> md5(password + d).equals(token))) {
            return error("Invalid token");
        }
        switch (path) {
            case "winecard/connect":
                return ok().toString();
            case "winecard/event/card":
                return card == null ? ok().put("readerState", "1").put("cardState", "0").toString() : ok().put("readerState", "1").put("cardState", "1").put("card", card).toString();
            case "winecard/employee/get":
                return ok().put("employees", find(employees, query)).toString();
            case "winecard/employee/add":
                return add(employees, "employee", request, 500);
            case "winecard/employee/update":
                return update(employees, "employee", request);
            case "winecard/customer/get":
                return ok().put("customers", find(customers, query)).toString();
            case "winecard/customer/add":
                return add(customers, "customer", request, 100);
            case "winecard/customer/update":
                return update(customers, "customer", request);
            case "winecard/countries":
                JSONArray countries = new JSONArray();
                for (String code : Locale.getISOCountries()) {
                    countries.put(new JSONObject().put("value", code).put("text", new Locale("", code).getDisplayCountry(Locale.US)));
                }
                return ok().put("countries", countries).toString();
        }
        if (card == null) {
            return error("No card on the reader");
        }
        switch (path) {
            case "winecard/create":
                if (!card.getString("kind").equals("1")) {
                    return error("The card on the reader is not a blank card");
                }
                JSONObject written = request.getJSONObject("card");
                for (String key : written.keySet()) {
                    card.put(key, written.get(key));
                }
                JSONObject owner = (card.getString("kind").equals("5") ? employees : customers).get(card.optString("ownerId"));
                card.put("ownerName", owner == null ? "Guest " + card.optString("ownerId") : owner.optString("firstName") + " " + owner.optString("lastName"));
                card.put("kindExplained", card.getString("kind").equals("4") ? "VIP" : card.getString("kind").equals("5") ? "Staff" : "Loyalty");
                return ok().toString();
            case "winecard/lock":
            case "winecard/unlock":
                card.put("locked", path.equals("winecard/lock") ? "1" : "0");
                return ok().toString();
            case "winecard/terminate":
                card = blank(card.getString("codeFirst"));
                return ok().toString();
            default:
                return error("Unknown command " + path);
        }
    }

    /** The owners with the id asked, or else with the name (first, last or both) and country asked. */
    private static JSONArray find(Map<String, JSONObject> owners, Map<String, String> query) {
        JSONArray found = new JSONArray();
        for (JSONObject owner : owners.values()) {
            String first = owner.optString("firstName");
            String last = owner.optString("lastName");
            if (query.containsKey("id") ? owner.getString("id").equals(query.get("id"))
                    : (!query.containsKey("name") || List.of(first + " " + last, first, last).contains(query.get("name")))
                    && (!query.containsKey("country") || query.get("country").equals(owner.optString("country")))) {
                found.put(owner);
            }
        }
        return found;
    }

    /** Keeps the request's record (under key) with the next id after base, in this store. */
    private static String add(Map<String, JSONObject> owners, String key, JSONObject request, int base) {
        JSONObject owner = request.getJSONObject(key).put("id", Integer.toString(base + owners.size() + 1)).put("storeId", STORE_ID);
        owners.put(owner.getString("id"), owner);
        return ok().put(key, owner).toString();
    }

    /** Writes the request's record (under key) over the kept one of its id. */
    private static String update(Map<String, JSONObject> owners, String key, JSONObject request) {
        JSONObject changed = request.getJSONObject(key);
        JSONObject owner = owners.get(changed.optString("id"));
        if (owner == null) {
            return error("Unknown " + key + " " + changed.optString("id"));
        }
        for (String field : changed.keySet()) {
            owner.put(field, changed.get(field));
        }
        return ok().put(key, owner).toString();
    }

    private static JSONObject ok() {
        return new JSONObject().put("result", "Ok");
    }

    private static String error(String message) {
        return new JSONObject().put("result", "Error").put("error", message).toString();
    }

    private static String md5(String s) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes())));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
