// Stand-in for the Ctuit labor API (GET <CTUIT_URL>/API/LineLaborSchedule/Selnoto/{location}/{employee}/{start}/{end}, X-UserID/X-UserAuthToken) on 127.0.0.1.
package partners;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the line labor schedule published per location (times are the store's wall clock,
 * yyyy-MM-dd'T'HH:mm:ss) and answers an employee's entries at a location under "root"; wrong
 * credentials get 401.
 */
public class Ctuit extends Partner {
    private final String userId;
    private final String token;
    /** location -> entries */
    private final JSONObject schedules = new JSONObject();

    public Ctuit(int port, String userId, String token) throws IOException {
        super(port);
        this.userId = userId;
        this.token = token;
    }

    /** port, user id, token, then entries as location,employeeId,jobId,jobName,start,end (store's wall clock, yyyy-MM-ddTHH:mm:ss). */
    public static void main(String[] args) throws IOException {
        Ctuit ctuit = new Ctuit(Integer.parseInt(args[0]), args[1], args[2]);
        for (int i = 3; i < args.length; i++) {
            String[] entry = args[i].split(",");
            ctuit.publish(entry[0], Long.parseLong(entry[1]), Long.parseLong(entry[2]), entry[3], entry[4], entry[5]);
        }
        System.out.println("Ctuit on port " + ctuit.getPort());
    }

    public synchronized void publish(String location, long employeeId, long jobId, String jobName, String startTime, String endTime) {
        if (!schedules.has(location)) {
            schedules.put(location, new JSONArray());
        }
        JSONArray entries = schedules.getJSONArray(location);
        entries.put(new JSONObject().put("lineLaborScheduleId", entries.length() + 1).put("employeeId", employeeId)
                .put("employeeNumber", employeeId).put("jobId", jobId).put("jobName", jobName).put("startTime", startTime).put("endTime", endTime));
    }

    @Override
    protected String answer(HttpExchange exchange, String body) throws Exception {
        if (!userId.equals(exchange.getRequestHeaders().getFirst("X-UserID")) || !token.equals(exchange.getRequestHeaders().getFirst("X-UserAuthToken"))) {
            throw new Reply(401, "{\"message\":\"Authorization has been denied for this request.\"}");
        }
        // /API/LineLaborSchedule/Selnoto/{location}/{employee}/{start}/{end}
        String[] path = exchange.getRequestURI().getPath().split("/");
        JSONArray root = new JSONArray();
        // Only the location and employee segments, path[4] and path[5], are read. The start and
        // end segments are ignored, so every entry of that employee at that location comes back
        // whatever its dates, unlike the dated range that the path asks of the Ctuit API.
        JSONArray entries = schedules.optJSONArray(path[4]);
        for (int i = 0; entries != null && i < entries.length(); i++) {
            if (Long.toString(entries.getJSONObject(i).getLong("employeeId")).equals(path[5])) {
                root.put(entries.getJSONObject(i));
            }
        }
        return new JSONObject().put("root", root).toString();
    }
}
