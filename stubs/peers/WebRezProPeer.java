// Stand-in for the WebRezPro property management system (HTTP POST HOST_WEBREZPRO_URL, webRezProRequest XML in, webRezProResponse XML out) on 127.0.0.1.
package peers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Keeps the in-house guests' folios: a room inquiry lists the folios of the room, a room charge is
 * posted to a folio (a void posts the negative amounts) and answered with an approval code.
 */
public class WebRezProPeer {
    private final HttpServer http;
    private final String propertyId;
    private final String username;
    private final String password;
    /** folioId -> {room, guest, balance in cents} */
    private final Map<String, Object[]> folios = new LinkedHashMap<>();
    private int postingNo = 0;

    public WebRezProPeer(int port, String propertyId, String username, String password) throws IOException {
        this.propertyId = propertyId;
        this.username = username;
        this.password = password;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        WebRezProPeer peer = new WebRezProPeer(Integer.parseInt(args[0]), args[1], args[2], args[3]);
        peer.checkIn("101", "F101", "Guest One");
        System.out.println("WebRezPro peer on port " + peer.getPort() + ", room 101 folio F101");
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized void checkIn(String room, String folioId, String guest) {
        folios.put(folioId, new Object[] {room, guest, 0L});
    }

    public synchronized long getBalance(String folioId) {
        return (Long) folios.get(folioId)[2];
    }

    private void handle(HttpExchange exchange) throws IOException {
        String reply;
        try {
            reply = process(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(exchange.getRequestBody()));
        } catch (Exception e) {
            reply = "<error>Invalid request</error>";
        }
        byte[] bytes = ("<webRezProResponse>" + reply + "</webRezProResponse>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized String process(Document request) {
        if (!propertyId.equals(value(request, "propertyId")) || !username.equals(value(request, "username")) || !password.equals(value(request, "password"))) {
            return "<error>Authentication failed</error>";
        }
        if (request.getElementsByTagName("getRoomInfo").getLength() > 0) {
            String room = value(request, "roomNumber");
            StringBuilder info = new StringBuilder();
            for (Map.Entry<String, Object[]> folio : folios.entrySet()) {
                if (folio.getValue()[0].equals(room)) {
                    info.append("<folioInfo><folioId>").append(folio.getKey()).append("</folioId><customerName>").append(folio.getValue()[1]).append("</customerName></folioInfo>");
                }
            }
            return info.length() == 0 ? "<warning>No guest in room " + room + "</warning>"
                    : "<success>Found</success><roomInfo><roomNumber>" + room + "</roomNumber>" + info + "</roomInfo>";
        }
        if (request.getElementsByTagName("postRoomCharge").getLength() > 0) {
            Object[] folio = folios.get(value(request, "folioId"));
            if (folio == null) {
                return "<error>Folio not found</error>";
            }
            long amount = 0;
            for (String field : new String[] {"subTotal", "tax", "tip", "gratuity"}) {
                amount += Long.parseLong(value(request, field));
            }
            folio[2] = (Long) folio[2] + amount;
            return "<success>Posted</success><roomCharge><approvalCode>WRP" + (++postingNo) + "</approvalCode></roomCharge>";
        }
        return "<error>Unknown request</error>";
    }

    private static String value(Document document, String name) {
        Node node = document.getElementsByTagName(name).item(0);
        return node == null ? null : node.getTextContent();
    }
}
