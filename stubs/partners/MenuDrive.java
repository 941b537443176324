// Stand-in for the MenuDrive online ordering API (XML GetNewOrders / ConfirmOrder posted to MENU_DRIVE_*_URL) on 127.0.0.1.
package partners;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Keeps the tickets placed online per location until the store confirms them: GetNewOrders lists
 * a location's unconfirmed tickets, ConfirmOrder takes one off. A wrong login or transaction key
 * gets ResultCode 1, an unknown order ResultCode 2.
 */
public class MenuDrive extends Partner {
    private static final Pattern ORDER_ID = Pattern.compile("<order_id>(.*?)</order_id>");
    private final String loginId;
    private final String transactionKey;
    /** order id -> {location, ticket XML} */
    private final Map<String, String[]> tickets = new LinkedHashMap<>();

    public MenuDrive(int port, String loginId, String transactionKey) throws IOException {
        super(port);
        this.loginId = loginId;
        this.transactionKey = transactionKey;
    }

    /** port, login id, transaction key, location id, then files that each hold a ticket placed online. */
    public static void main(String[] args) throws IOException {
        MenuDrive menuDrive = new MenuDrive(Integer.parseInt(args[0]), args[1], args[2]);
        for (int i = 4; i < args.length; i++) {
            menuDrive.place(args[3], Files.readString(Path.of(args[i])));
        }
        System.out.println("MenuDrive on port " + menuDrive.getPort());
    }

    /** A ticket as the ordering site sends it: a &lt;ticket&gt; element with its order_id. */
    public synchronized void place(String locationId, String ticket) {
        Matcher m = ORDER_ID.matcher(ticket);
        m.find();
        tickets.put(m.group(1), new String[] {locationId, ticket});
    }

    public synchronized boolean isConfirmed(String orderId) {
        return !tickets.containsKey(orderId);
    }

    @Override
    protected String answer(HttpExchange exchange, String body) throws Exception {
        Document request = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
        String name = request.getDocumentElement().getTagName();
        if (!loginId.equals(text(request, "LoginID")) || !transactionKey.equals(text(request, "TransactionKey"))) {
            return result(name, 1, "Invalid LoginID or TransactionKey", "");
        }
        if (name.equals("ConfirmOrder")) {
            return tickets.remove(text(request, "OrderID")) == null ? result(name, 2, "Order not found", "") : result(name, 0, "Confirmed", "");
        }
        StringBuilder list = new StringBuilder();
        int count = 0;
        for (String[] ticket : tickets.values()) {
            if (ticket[0].equals(text(request, "LocationID"))) {
                list.append(ticket[1]);
                count++;
            }
        }
        return result(name, 0, "OK", "<TotalRecords>" + count + "</TotalRecords><Tickets>" + list + "</Tickets>");
    }

    private static String result(String request, int code, String message, String content) {
        return "<" + request + "Response><ResultCode>" + code + "</ResultCode><Message>" + message + "</Message>" + content + "</" + request + "Response>";
    }

    private static String text(Document document, String tag) {
        return document.getElementsByTagName(tag).getLength() == 0 ? null : document.getElementsByTagName(tag).item(0).getTextContent();
    }
}
