// Stand-in for the 7shifts scheduling relay (GET <7SHIFTS_URL>/sevenShifts/isScheduled/{userId}, Bearer TOKEN_7SHIFTS) on 127.0.0.1.
package partners;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the shifts published for the store's users; answers "true" when one covers the moment
 * asked, "false" otherwise, and 401 to a wrong token.
 */
public class SevenShifts extends Partner {
    private final String token;
    /** {userId, start millis, end millis} */
    private final List<long[]> shifts = new ArrayList<>();

    public SevenShifts(int port, String token) throws IOException {
        super(port);
        this.token = token;
    }

    /** port, token, then shifts as userId,start,end (this machine's wall clock, yyyy-MM-ddTHH:mm). */
    public static void main(String[] args) throws IOException {
        SevenShifts sevenShifts = new SevenShifts(Integer.parseInt(args[0]), args[1]);
        for (int i = 2; i < args.length; i++) {
            String[] shift = args[i].split(",");
            sevenShifts.publish(Long.parseLong(shift[0]), millis(shift[1]), millis(shift[2]));
        }
        System.out.println("7shifts on port " + sevenShifts.getPort());
    }

    private static long millis(String time) {
        return LocalDateTime.parse(time).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    public synchronized void publish(long userId, long start, long end) {
        shifts.add(new long[] {userId, start, end});
    }

    @Override
    protected String answer(HttpExchange exchange, String body) throws Exception {
        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            throw new Reply(401, "{\"message\":\"Invalid token\"}");
        }
        String path = exchange.getRequestURI().getPath();
        long userId = Long.parseLong(path.substring(path.lastIndexOf('/') + 1));
        long now = System.currentTimeMillis();
        for (long[] shift : shifts) {
            if (shift[0] == userId && shift[1] <= now && now < shift[2]) {
                return "true";
            }
        }
        return "false";
    }
}
