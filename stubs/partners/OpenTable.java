// Stand-in for the OpenTable order relay (POST <OPEN_TABLE_URL>/openTable/order/{orderId}, Bearer TOKEN_OPENTABLE) on 127.0.0.1.
package partners;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Keeps the ids of the orders it is told of and answers "true" for each; a wrong token gets 401.
 */
public class OpenTable extends Partner {
    private final String token;
    private final Set<Long> orders = new LinkedHashSet<>();

    public OpenTable(int port, String token) throws IOException {
        super(port);
        this.token = token;
    }

    /** port, token. */
    public static void main(String[] args) throws IOException {
        System.out.println("OpenTable on port " + new OpenTable(Integer.parseInt(args[0]), args[1]).getPort());
    }

    public synchronized Set<Long> getOrders() {
        return new LinkedHashSet<>(orders);
    }

    @Override
    protected String answer(HttpExchange exchange, String body) throws Exception {
        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            throw new Reply(401, "{\"message\":\"Invalid token\"}");
        }
        String path = exchange.getRequestURI().getPath();
        orders.add(Long.parseLong(path.substring(path.lastIndexOf('/') + 1)));
        return "true";
    }
}
