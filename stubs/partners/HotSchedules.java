// Stand-in for the HotSchedules ScheduleService (SOAP getScheduleV3 at <HOT_SCHEDULES_URL>/api/services/ScheduleService) on 127.0.0.1.
package partners;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Keeps the shifts published per concept and store number; getScheduleV3 answers those that
 * start between the start and end days asked (24-hour times). A wrong user name or password gets
 * a SOAP fault (HTTP 500).
 */
public class HotSchedules extends Partner {
    private static final String ENVELOPE = "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>%s</S:Body></S:Envelope>";
    private final String username;
    private final String password;
    /** {concept, storeNum, empPosId, jobPosId, in, out} */
    private final List<Object[]> shifts = new ArrayList<>();

    public HotSchedules(int port, String username, String password) throws IOException {
        super(port);
        this.username = username;
        this.password = password;
    }

    /** port, user name, password, then shifts as concept,storeNum,empPosId,jobPosId,in,out (in and out yyyy-MM-ddTHH:mm). */
    public static void main(String[] args) throws IOException {
        HotSchedules hotSchedules = new HotSchedules(Integer.parseInt(args[0]), args[1], args[2]);
        for (int i = 3; i < args.length; i++) {
            String[] shift = args[i].split(",");
            hotSchedules.publish(shift[0], shift[1], Long.parseLong(shift[2]), Long.parseLong(shift[3]), LocalDateTime.parse(shift[4]), LocalDateTime.parse(shift[5]));
        }
        System.out.println("HotSchedules on port " + hotSchedules.getPort());
    }

    public synchronized void publish(String concept, String storeNum, long empPosId, long jobPosId, LocalDateTime in, LocalDateTime out) {
        shifts.add(new Object[] {concept, storeNum, empPosId, jobPosId, in, out});
    }

    @Override
    protected String answer(HttpExchange exchange, String body) throws Exception {
        Document request = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
        // The parser is not namespace aware, so the credentials are found only under the literal
        // prefixed names wsse:Username and wsse:Password. A request that binds the WS-Security
        // namespace to another prefix fails authentication here, though XML namespaces let any
        // prefix stand for it.
        if (!username.equals(text(request, "wsse:Username")) || !password.equals(text(request, "wsse:Password"))) {
            throw new Reply(500, String.format(ENVELOPE, "<S:Fault><faultcode>S:Client</faultcode><faultstring>Authentication failed</faultstring></S:Fault>"));
        }
        LocalDate start = day(request, "start");
        LocalDate end = day(request, "end");
        StringBuilder items = new StringBuilder();
        for (Object[] shift : shifts) {
            LocalDate day = ((LocalDateTime) shift[4]).toLocalDate();
            if (shift[0].equals(text(request, "concept")) && shift[1].equals(text(request, "storeNum")) && !day.isBefore(start) && !day.isAfter(end)) {
                items.append("<item><empPosId>").append(shift[2]).append("</empPosId><jobPosId>").append(shift[3]).append("</jobPosId>")
                        .append(time("in", (LocalDateTime) shift[4])).append(time("out", (LocalDateTime) shift[5])).append("</item>");
            }
        }
        return String.format(ENVELOPE, "<ns2:getScheduleV3Response xmlns:ns2=\"http://services.hotschedules.com/api/services/ScheduleService\"><return>" + items + "</return></ns2:getScheduleV3Response>");
    }

    private static String text(Document document, String tag) {
        return document.getElementsByTagName(tag).getLength() == 0 ? null : document.getElementsByTagName(tag).item(0).getTextContent().trim();
    }

    private static LocalDate day(Document document, String tag) {
        org.w3c.dom.Element element = (org.w3c.dom.Element) document.getElementsByTagName(tag).item(0);
        return LocalDate.of(Integer.parseInt(element.getElementsByTagName("year").item(0).getTextContent()),
                Integer.parseInt(element.getElementsByTagName("month").item(0).getTextContent()),
                Integer.parseInt(element.getElementsByTagName("day").item(0).getTextContent()));
    }

    private static String time(String prefix, LocalDateTime time) {
        return "<" + prefix + "Date><day>" + time.getDayOfMonth() + "</day><month>" + time.getMonthValue() + "</month><year>" + time.getYear() + "</year></" + prefix + "Date>"
                + "<" + prefix + "Time><hours>" + time.getHour() + "</hours><minutes>" + time.getMinute() + "</minutes><seconds>" + time.getSecond()
                + "</seconds><militaryTime>true</militaryTime></" + prefix + "Time>";
    }
}
