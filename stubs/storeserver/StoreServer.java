// Stand-in for the back-office store server (profile URL + /internal): a small HTTP server on 127.0.0.1.
package storeserver;

import com.codename1.io.JSONParser;
import com.codename1.io.Log;
import com.codename1.processing.Result;
import com.codename1.system.NativeLookup;
import com.selnoto.Attendance;
import com.selnoto.AuthRequest;
import com.selnoto.CashDrawer;
import com.selnoto.CashInOut;
import com.selnoto.CashInOutPettyCash;
import com.selnoto.Customer;
import com.selnoto.CustomerOrder;
import com.selnoto.Item;
import com.selnoto.LoyaltyPromotion;
import com.selnoto.Message;
import com.selnoto.Recipe;
import com.selnoto.Safe;
import com.selnoto.Terminal;
import com.selnoto.User;
import com.selnoto.db.Mappable;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.host.PaymentCardData;
import com.selnoto.host.PaymentCardDataResponse;
import com.selnoto.one.desktop.DesktopMain;
import com.selnoto.one.util.DateFormatter;
import com.selnoto.one.util.DateFormatterStub;
import com.selnoto.one.util.NetUtils;
import com.selnoto.rest.internal.AttendanceRest;
import com.selnoto.rest.internal.CustomerOrderRest;
import com.selnoto.rest.internal.CustomerRest;
import com.selnoto.rest.internal.DataResponse;
import com.selnoto.rest.internal.MessageRest;
import com.selnoto.rest.internal.PaymentRest;
import com.selnoto.rest.internal.StoreRest;
import com.selnoto.rest.internal.TerminalRest;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

/**
 * The back-office store server the stations talk to at the profile URL + "/internal", as far as
 * the program calls it. It keeps one store, read at start from a snapshot file (a DataResponse,
 * the format of the stations' store/store_* files), and serves it through the model's own
 * StoreRest.getData. What the stations send is kept: store objects in the store, the rest (orders,
 * customers, mail...) as the maps they were sent as, by kind. With a data folder (system property
 * storeserver.data) all of it is saved there after every change and read back at the next start.
 *
 * Stations authenticate as STORE_ID:udid; a udid is accepted once it is associated with one of the
 * store's terminals (terminal/associate with STORE_ID:ASSOCIATION_CODE, the code being the store
 * param ASSOCIATION_CODE; the terminal keeps the udid as its param TS_UID), and refused with 499
 * otherwise, as FetchResult expects. The key store passwords of the data file go to associated
 * stations only.
 *
 * Start: java storeserver.StoreServer [port] (or -Dstoreserver.port); -Dstoreserver.store=file
 * (default stubs/storeserver/store.json), -Dstoreserver.data=folder (optional).
 */
public class StoreServer implements HttpHandler {

    public static final String ASSOCIATION_CODE = "ASSOCIATION_CODE";
    public static final String TS_UID = "TS_UID";

    protected final ServerStore store = new ServerStore();
    protected final ServerFactory factory = new ServerFactory(store);
    protected final ServerStoreRest storeRest = new ServerStoreRest(factory);
    /**
     * What is kept as sent: kind (order, customer, mail...) to key to map.
     */
    protected final Map<String, LinkedHashMap<String, Map>> records = new TreeMap<String, LinkedHashMap<String, Map>>();
    /**
     * The passwords of the store's key stores, handed to its associated stations only (never in
     * the store sync); kept in the data file as one more entry of the snapshot.
     */
    protected StoreRest.KeyStoreManagerPasswords keyStoreManagerData = null;
    protected final File dataDir;
    protected HttpServer http;

    public StoreServer(File storeFile, File dataDir) throws Exception {
        this.dataDir = dataDir;
        File saved = dataDir == null ? null : new File(dataDir, "store.json");
        load(saved != null && saved.exists() ? saved : storeFile);
        File savedRecords = dataDir == null ? null : new File(dataDir, "records.json");
        if (savedRecords != null && savedRecords.exists()) {
            Map<String, Object> map = parse(new InputStreamReader(new FileInputStream(savedRecords), "UTF-8"));
            for (Map.Entry<String, Object> kind : map.entrySet()) {
                LinkedHashMap<String, Map> held = records(kind.getKey());
                for (Map.Entry<String, Map> record : ((Map<String, Map>)kind.getValue()).entrySet()) {
                    held.put(record.getKey(), record.getValue());
                    store.seenId(id(record.getKey()));
                    if (record.getValue().get("id") != null) {
                        store.seenId(factory.getLong(record.getValue(), "id"));
                    }
                }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        // Run on its own, without a Codename One display: the log goes to the console, dates are
        // formatted and addresses checked as on the desktop.
        Log.install(new Log() {
            @Override
            protected void print(String text, int level) {
                if (level >= getLevel()) {
                    System.out.println(text);
                }
            }

            @Override
            protected void logThrowable(Throwable t) {
                print("Exception: " + t, ERROR);
                t.printStackTrace(System.out);
            }
        });
        NativeLookup.register(DateFormatter.class, DateFormatterStub.class);
        NativeLookup.register(NetUtils.class, DesktopMain.DesktopNetUtils.class);
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("storeserver.port", "8765"));
        String data = System.getProperty("storeserver.data");
        StoreServer server = new StoreServer(new File(System.getProperty("storeserver.store", "stubs/storeserver/store.json")), data == null ? null : new File(data));
        server.start(port);
        System.out.println("Store server for store " + server.store.getId() + " (" + server.store.getName() + ") on http://127.0.0.1:" + port + "/rest");
    }

    public void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public ServerStore getStore() {
        return store;
    }

    // The store data

    /**
     * Reads a snapshot: a DataResponse whose data maps are the store's objects, in the order the
     * stations' snapshot has them (each object after those it refers to).
     */
    protected void load(File file) throws Exception {
        DataResponse data = factory.create(DataResponse.class, parse(new InputStreamReader(new FileInputStream(file), "UTF-8")));
        for (Map map : data.getData()) {
            Object object = factory.create(Mappable.class, map);
            if (object instanceof Terminal && map.get("pendingSetups") != null) {
                // The setups the back office has put on the terminal (the model's terminal reads
                // none); they stay the server's, whatever the station's record says.
                for (Map setup : (List<Map>)map.get("pendingSetups")) {
                    ((Terminal)object).add(factory.create(Terminal.Setup.class, setup));
                }
            }
            if (object instanceof SerializableAdapter) {
                ((SerializableAdapter)object).setUpdated(false);
            } else if (object instanceof StoreRest.KeyStoreManagerPasswords) {
                keyStoreManagerData = (StoreRest.KeyStoreManagerPasswords)object;
            }
        }
        store.setLoaded(true);
        store.setStoreDateUpdated(data.getDateUpdated());
    }

    /**
     * Everything held, as one snapshot, plus the kept records.
     */
    protected void save() throws Exception {
        if (dataDir != null) {
            dataDir.mkdirs();
            StoreRest.GetDataInput all = new StoreRest.GetDataInput();
            all.setDateUpdated(new Date(-1));
            DataResponse snapshot = storeRest.getData(all);
            if (keyStoreManagerData != null) {
                snapshot.getData().add(keyStoreManagerData.write(factory, false));
            }
            write(new File(dataDir, "store.json"), snapshot.write(factory, false));
            Map<String, Object> map = new TreeMap<String, Object>();
            for (Map.Entry<String, LinkedHashMap<String, Map>> kind : records.entrySet()) {
                map.put(kind.getKey(), new LinkedHashMap<String, Map>(kind.getValue()));
            }
            write(new File(dataDir, "records.json"), map);
        }
    }

    protected void write(File file, Map map) throws IOException {
        File tmp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            out.write(json(map).getBytes("UTF-8"));
        }
        if (!tmp.renameTo(file)) {
            file.delete();
            tmp.renameTo(file);
        }
    }

    protected LinkedHashMap<String, Map> records(String kind) {
        LinkedHashMap<String, Map> held = records.get(kind);
        if (held == null) {
            held = new LinkedHashMap<String, Map>();
            records.put(kind, held);
        }
        return held;
    }

    /**
     * Keeps a map under a key (its id when it has none of its own).
     */
    protected Map keep(String kind, String key, Map map) {
        if (key == null) {
            key = Long.toString(store.nextId());
        }
        records(kind).put(key, map);
        return map;
    }

    // HTTP

    protected static class Reply {
        final int code;
        final String body;
        final boolean changed;

        Reply(int code, String body, boolean changed) {
            this.code = code;
            this.body = body;
            this.changed = changed;
        }
    }

    protected static class Request {
        String method;
        String[] path;
        Map<String, String> query = new HashMap<String, String>();
        String user;
        String password;
        Map body;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request();
            request.method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            int internal = path.indexOf("/internal/");
            if (internal == -1) {
                reply = error(404, "Not found: " + path);
            } else {
                request.path = path.substring(internal + "/internal/".length()).split("/");
                String query = exchange.getRequestURI().getRawQuery();
                if (query != null) {
                    for (String pair : query.split("&")) {
                        int eq = pair.indexOf('=');
                        request.query.put(URLDecoder.decode(eq == -1 ? pair : pair.substring(0, eq), "UTF-8"), eq == -1 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
                String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                if (authorization != null && authorization.startsWith("Basic ")) {
                    String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), "UTF-8");
                    int colon = credentials.indexOf(':');
                    request.user = colon == -1 ? credentials : credentials.substring(0, colon);
                    request.password = colon == -1 ? "" : credentials.substring(colon + 1);
                }
                String body = read(exchange.getRequestBody());
                request.body = body.trim().isEmpty() ? new HashMap() : parse(new StringReader(body));
                synchronized (store) {
                    reply = handle(request);
                    if (reply.changed) {
                        save();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(e);
            reply = error(500, e.toString());
        }
        Log.p(exchange.getRequestMethod() + " " + exchange.getRequestURI() + ": " + reply.code + (reply.code == 200 ? "" : " " + reply.body));
        byte[] bytes = reply.body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", reply.body.startsWith("{") ? "application/json; charset=UTF-8" : "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(reply.code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    protected Reply handle(Request request) throws Exception {
        String[] p = request.path;
        if (p.length == 2 && p[0].equals("terminal") && p[1].equals("associate") && request.method.equals("POST")) {
            return associate(request);
        }
        if (getAuthorisedTerminal(request.user, request.password) == null) {
            return error(499, "Terminal not authorized.");
        }
        switch (p[0]) {
            case "store":
                return handleStore(request);
            case "terminal":
                return handleTerminal(request);
            case "attendance":
                return handleAttendance(request);
            case "cashInOut":
                return handleCashInOut(request);
            case "cashDrawer":
                if (p.length == 2 && p[1].equals("noSale") && request.method.equals("PUT")) {
                    keep("noSale", null, request.body);
                    return changed(value(true));
                }
                break;
            case "safe":
                if (p.length == 3 && p[2].equals("depositWithdrawal") && request.method.equals("PUT")) {
                    return depositWithdrawal(request, id(p[1]));
                }
                break;
            case "message":
                if (p.length == 3 && p[2].equals("read") && request.method.equals("PUT")) {
                    return messageRead(request, id(p[1]));
                }
                break;
            case "authRequest":
                return handleAuthRequest(request);
            case "announcerStatus":
                return handleAnnouncerStatus(request);
            case "order":
                return handleOrder(request);
            case "customer":
                return handleCustomer(request);
            case "deposit":
                if (p.length == 2 && request.method.equals("GET")) {
                    Map deposit = records("deposit").get(p[1]);
                    return deposit == null ? error(404, "No deposit " + p[1]) : ok(deposit);
                }
                break;
            case "payment":
                if (p.length >= 3 && (p[1].equals("7") || p[1].equals("-1")) && request.method.equals("POST")) {
                    return houseAccount(request, Integer.parseInt(p[1]), String.join("/", Arrays.copyOfRange(p, 2, p.length)));
                }
                break;
            case "paymentTerminal":
                if (p.length == 3 && p[2].equals("close") && request.method.equals("GET")) {
                    return closePaymentTerminal(id(p[1]));
                }
                break;
            case "user":
                return handleUser(request);
            case "recipe":
                return handleRecipe(request);
            case "item":
                if (p.length == 4 && p[2].equals("price") && request.method.equals("GET")) {
                    Item item = store.getItem(id(p[1]));
                    if (item == null) {
                        return error(404, "No item " + p[1]);
                    }
                    item.setPrice(Long.parseLong(p[3]));
                    store.changed(item);
                    return changed(ok(item));
                }
                break;
        }
        if (p.length == 2 && request.method.equals("GET")) {
            return getObject(p[0], id(p[1]));
        }
        return error(404, "Not found: " + request.method + " " + String.join("/", p));
    }

    // Association and authorisation

    /**
     * Associates a station (its udid) with a terminal of the store: the one it is already
     * associated with, else the first one not yet associated. The station authenticates with the
     * store id and the store's association code; re-associating (useOldUdid) with the store id and
     * the udid it was associated under.
     */
    protected Reply associate(Request request) throws Exception {
        String udid = factory.getString(request.body, "udid");
        if (request.user == null || !request.user.equals(Long.toString(store.getId()))) {
            return error(401, "Unknown store.");
        }
        if (udid == null || udid.isEmpty()) {
            return error(400, "No device id.");
        }
        Terminal terminal;
        if (Boolean.parseBoolean(request.query.get("useOldUdid"))) {
            terminal = getTerminalByUdid(request.password);
            if (terminal == null) {
                return error(499, "Terminal not authorized.");
            }
        } else {
            String code = store.getParam(ASSOCIATION_CODE);
            if (code == null || !code.equals(request.password)) {
                return error(401, "Invalid association code.");
            }
            terminal = getTerminalByUdid(udid);
            if (terminal == null) {
                for (Enumeration e = store.getTerminals(); e.hasMoreElements() && terminal == null;) {
                    Terminal t = (Terminal)e.nextElement();
                    String uid = t.getParam(TS_UID);
                    if ((uid == null || uid.isEmpty()) && !t.isDisabledByAdministrator()) {
                        terminal = t;
                    }
                }
            }
            if (terminal == null) {
                return error(409, "No terminal of the store is left to associate.");
            }
        }
        terminal.addParam(TS_UID, udid);
        store.changed(terminal);
        Map map = new HashMap();
        factory.put(map, "terminal", terminal.getId());
        return changed(ok(map));
    }

    protected Terminal getTerminalByUdid(String udid) {
        for (Enumeration e = store.getTerminals(); e.hasMoreElements();) {
            Terminal terminal = (Terminal)e.nextElement();
            if (udid != null && !udid.isEmpty() && udid.equals(terminal.getParam(TS_UID)) && !terminal.isDisabledByAdministrator()) {
                return terminal;
            }
        }
        return null;
    }

    protected Terminal getAuthorisedTerminal(String storeId, String udid) {
        return storeId != null && storeId.equals(Long.toString(store.getId())) ? getTerminalByUdid(udid) : null;
    }

    // Store

    protected Reply handleStore(Request request) throws Exception {
        String[] p = request.path;
        String method = request.method;
        if (p.length == 2) {
            switch (p[1]) {
                case "ping":
                    return ok(new HashMap());
                case "mail":
                    if (method.equals("POST")) {
                        StoreRest.Mail mail = new StoreRest.Mail();
                        mail.read(factory, request.body);
                        keep("mail", null, mail.write(factory, false));
                        return changed(ok(new HashMap()));
                    }
                    break;
                case "report":
                    if (method.equals("POST")) {
                        return report(factory.create(StoreRest.Report.class, request.body));
                    }
                    break;
                case "keyStoreManagerData":
                    if (method.equals("GET")) {
                        return keyStoreManagerData == null ? error(404, "No key store data for this store.") : ok(keyStoreManagerData);
                    }
                    break;
            }
        }
        if (p.length >= 4 && (p[1].equals("paymentRefs") || p[1].equals("paymentTotals")) && method.equals("GET")) {
            return payments(p);
        }
        if (p.length == 2) {
            if (method.equals("PUT") && isStore(p[1])) {
                StoreRest.GetDataInput input = factory.create(StoreRest.GetDataInput.class, request.body);
                return ok(storeRest.getData(input));
            }
        } else if (p.length == 3 && isStore(p[1])) {
            switch (p[2]) {
                case "isOpen":
                    return value(store.isOpen());
                case "open":
                    if (method.equals("PUT")) {
                        StoreRest.OpenStore open = factory.create(StoreRest.OpenStore.class, request.body);
                        User user = store.getUser(open.getUser());
                        if (user == null) {
                            return error(404, "No user " + open.getUser());
                        }
                        if (!store.isOpen()) {
                            store.open(user, open.getDate(), open.getCreditCardDiscountRate(), open.getOnlineCreditCardDiscountRate(), open.getDebitCardDiscountRate(), open.getExchangeRates());
                        }
                        return changed(value(store.getOpenedOn()));
                    }
                    break;
                case "close":
                    if (method.equals("PUT")) {
                        StoreRest.CloseStore close = factory.create(StoreRest.CloseStore.class, request.body);
                        User user = store.getUser(close.getUser());
                        if (user == null) {
                            return error(404, "No user " + close.getUser());
                        }
                        if (!store.isOpen()) {
                            return error(409, "The store is not open.");
                        }
                        Date closedOn = store.close(user);
                        keep("close", null, close.write(factory, false));
                        return changed(value(closedOn));
                    }
                    break;
                case "downloadCompleted":
                    if (method.equals("POST")) {
                        Terminal downloaded = store.getTerminal(factory.getLong(request.body, "terminalId"));
                        if (downloaded == null) {
                            return error(404, "No terminal " + request.body.get("terminalId"));
                        }
                        keep("download", null, request.body);
                        // Reported with the version installed, the setup is done for the terminal.
                        String version = factory.getString(request.body, "version");
                        Terminal.Setup setup = downloaded.getSetup(factory.getString(request.body, "name"));
                        if (setup != null && version != null && !version.isEmpty()) {
                            downloaded.remove(setup);
                            store.changed(downloaded);
                        }
                        return changed(ok(new HashMap()));
                    }
                    break;
            }
        }
        return error(404, "Not found: " + method + " " + String.join("/", p));
    }

    protected boolean isStore(String id) {
        return id.equals(Long.toString(store.getId()));
    }

    // Terminals

    protected Reply handleTerminal(Request request) throws Exception {
        String[] p = request.path;
        if (p.length == 1 && request.method.equals("PUT")) {
            // The station's own record; the association stays the server's.
            Terminal terminal = store.getTerminal(factory.getLong(request.body, "id"));
            String uid = terminal == null ? null : terminal.getParam(TS_UID);
            terminal = factory.create(Terminal.class, request.body);
            if (uid != null) {
                terminal.addParam(TS_UID, uid);
            }
            store.changed(terminal);
            return changed(ok(terminal));
        }
        if (p.length == 1 && request.method.equals("POST")) {
            TerminalRest.TerminalEnableData data = factory.create(TerminalRest.TerminalEnableData.class, request.body);
            Terminal terminal = store.getTerminal(data.getTerminal());
            if (terminal == null) {
                return error(404, "No terminal " + data.getTerminal());
            }
            terminal.setDisabledByUser(data.isEnabled() ? null : store.getUser(data.getUser()));
            terminal.setDisabledByUserOn(data.isEnabled() ? null : data.getDate());
            store.changed(terminal);
            return changed(ok(new HashMap()));
        }
        Terminal terminal = p.length >= 2 ? store.getTerminal(id(p[1])) : null;
        if (terminal == null) {
            return error(404, "No terminal " + (p.length >= 2 ? p[1] : ""));
        }
        if (p.length == 3 && p[2].equals("processedCommand") && request.method.equals("GET")) {
            terminal.setCommand(null);
            store.changed(terminal);
            return changed(ok(new HashMap()));
        }
        if (p.length == 4 && request.method.equals("GET") && !p[2].equals(TS_UID)) {
            terminal.addParam(p[2], p[3]);
            store.changed(terminal);
            return changed(ok(new HashMap()));
        }
        if (p.length == 3 && request.method.equals("DELETE") && !p[2].equals(TS_UID)) {
            terminal.removeParam(p[2]);
            store.changed(terminal);
            return changed(ok(new HashMap()));
        }
        if (p.length == 2 && request.method.equals("GET")) {
            return ok(terminal);
        }
        return error(404, "Not found: " + request.method + " " + String.join("/", p));
    }

    // Attendance

    protected Reply handleAttendance(Request request) throws Exception {
        String[] p = request.path;
        if (p.length == 1 && request.method.equals("PUT")) {
            Attendance attendance = factory.create(Attendance.class, request.body);
            store.assignId(attendance);
            store.changed(attendance);
            return changed(ok(attendance));
        }
        if (p.length == 2 && p[1].equals("clockIn") && request.method.equals("POST")) {
            AttendanceRest.ClockInData data = factory.create(AttendanceRest.ClockInData.class, request.body);
            User user = data.getUser() == null ? null : store.getUser(data.getUser());
            if (user == null) {
                return error(404, "No user " + data.getUser());
            }
            Attendance attendance = data.getRemoteId() == null ? null : store.getAttendance(-1, data.getRemoteId());
            if (attendance == null) {
                if (!store.isClockInAllowed(store, user, data.getDate())) {
                    return error(409, user.getName() + " is already clocked in.");
                }
                User forcedBy = data.getForcedBy() == null ? null : store.getUser(data.getForcedBy());
                attendance = new Attendance(store, user);
                attendance.setRemoteId(data.getRemoteId());
                Date start = data.getDate() == null ? new Date() : data.getDate();
                if (forcedBy != null) {
                    attendance.setStart(start, forcedBy, data.getReason());
                } else {
                    attendance.setStart(start);
                }
                if (data.getRole() != null) {
                    attendance.setRole(store.getRole(data.getRole()));
                }
                attendance.setLastUpdated(data.getLastUpdated());
                store.assignId(attendance);
                store.keep(attendance);
            }
            store.changed(attendance);
            return changed(ok(attendance));
        }
        if (p.length == 2 && p[1].equals("clockOut") && request.method.equals("POST")) {
            AttendanceRest.ClockOutData data = factory.create(AttendanceRest.ClockOutData.class, request.body);
            Attendance attendance = store.getAttendance(data.getId() == null ? -1 : data.getId(), data.getRemoteId());
            if (attendance == null || data.getUser() == null || attendance.getUser().getId() != data.getUser()) {
                return error(404, "No attendance " + (data.getId() == null ? data.getRemoteId() : data.getId()));
            }
            if (attendance.isClockedIn()) {
                attendance.setEnd(data.getDate() == null ? new Date() : data.getDate());
                attendance.setCashTips(data.getCashTips());
                attendance.setNonCashTips(data.getNonCashTips());
                attendance.setTipOut(data.getTipOut());
                attendance.setDeliveryCharges(data.getDeliveryCharges());
                attendance.setLastUpdated();
            }
            store.changed(attendance);
            return changed(ok(attendance));
        }
        return error(404, "Not found: " + request.method + " " + String.join("/", request.path));
    }

    // Cash

    protected Reply handleCashInOut(Request request) throws Exception {
        String[] p = request.path;
        if (p.length == 1 && request.method.equals("PUT")) {
            CashInOut cashInOut = factory.create(CashInOut.class, request.body);
            store.assignId(cashInOut);
            store.changed(cashInOut);
            return changed(ok(cashInOut));
        }
        if (p.length == 1 && request.method.equals("POST")) {
            // The station asks for the record of a cash in/out it knows by id, or by user, drawer
            // and dates.
            long id = request.body.get("id") == null ? -1 : factory.getLong(request.body, "id");
            User user = request.body.get("user") == null ? null : store.getUser(factory.getLong(request.body, "user"));
            CashDrawer cashDrawer = request.body.get("cashDrawer") == null ? null : store.getCashDrawer(factory.getLong(request.body, "cashDrawer"));
            CashInOut cashInOut = store.getCashInOut(id, user, factory.getDate(request.body, "cashInDate"), cashDrawer, factory.getDate(request.body, "cashOutDate"));
            if (cashInOut == null) {
                return error(404, "No cash in/out " + id);
            }
            return ok(cashInOut);
        }
        if (p.length == 2 && p[1].equals("pettyCash") && request.method.equals("PUT")) {
            CashInOutPettyCash pettyCash = factory.create(CashInOutPettyCash.class, request.body);
            CashDrawer cashDrawer = pettyCash.getCashDrawer();
            if (cashDrawer == null) {
                return error(404, "No cash drawer " + request.body.get("cashDrawer"));
            }
            CashInOutPettyCash held = cashDrawer.get(pettyCash);
            if (held == null) {
                cashDrawer.add(pettyCash);
                held = pettyCash;
            }
            store.assignId(held);
            store.changed(held);
            store.changed(cashDrawer);
            return changed(ok(held));
        }
        return error(404, "Not found: " + request.method + " " + String.join("/", p));
    }

    protected Reply depositWithdrawal(Request request, long safeId) throws Exception {
        Safe safe = store.getSafe(safeId);
        if (safe == null) {
            return error(404, "No safe " + safeId);
        }
        Safe.DepositWithdrawal sent = new Safe.DepositWithdrawal();
        sent.read(factory, request.body);
        Safe.DepositWithdrawal held = safe.addDepositWithdrawal(sent.getCurrencyCode(), sent.getTerminal(), sent.getUser(), sent.getForcedBy(), sent.isReset(), sent.getDateCreated(), sent.getBreakDown());
        if (held.isNew()) {
            held.setId(sent.isNew() ? store.nextId() : sent.getId());
        }
        store.changed(safe);
        return changed(ok(held));
    }

    protected Reply messageRead(Request request, long messageId) throws Exception {
        Message message = store.getMessage(messageId);
        if (message == null) {
            return error(404, "No message " + messageId);
        }
        MessageRest.MessageRead read = factory.create(MessageRest.MessageRead.class, request.body);
        User user = store.getUser(read.getUser());
        if (user == null) {
            return error(404, "No user " + read.getUser());
        }
        message.addRead(user, store.getTerminal(read.getTerminal()), read.getDate());
        store.changed(message);
        return changed(ok(new HashMap()));
    }

    // Auth requests and announcer status

    protected Reply handleAuthRequest(Request request) throws Exception {
        if (request.path.length == 1 && request.method.equals("PUT")) {
            AuthRequest authRequest = factory.create(AuthRequest.class, request.body);
            store.assignId(authRequest);
            store.changed(authRequest);
            return changed(ok(authRequest));
        }
        if (request.path.length == 1 && request.method.equals("POST")) {
            ArrayList<Map> list = new ArrayList<Map>();
            for (Enumeration<AuthRequest> e = store.getAuthRequests(); e.hasMoreElements();) {
                list.add(e.nextElement().write(factory, false));
            }
            return root(list);
        }
        return error(404, "Not found: " + request.method + " " + String.join("/", request.path));
    }

    /**
     * Announcer statuses (what the kitchen printers and displays have shown) are kept as sent,
     * stamped with the date they arrived, and handed to whoever asks for those since a date.
     */
    protected Reply handleAnnouncerStatus(Request request) throws Exception {
        if (request.path.length == 1 && request.method.equals("PUT")) {
            ArrayList<Map> list = new ArrayList<Map>();
            List<Map> sent = (List<Map>)request.body.get("root");
            if (sent != null) {
                for (Map status : sent) {
                    factory.put(status, "dateCreated", new Date());
                    list.add(keep("announcerStatus", null, status));
                }
            }
            return changed(root(list));
        }
        if (request.path.length == 2 && request.method.equals("GET")) {
            long since = Long.parseLong(request.path[1]);
            ArrayList<Map> list = new ArrayList<Map>();
            for (Map status : records("announcerStatus").values()) {
                if (factory.getDate(status, "dateCreated").getTime() > since) {
                    list.add(status);
                }
            }
            return root(list);
        }
        return error(404, "Not found: " + request.method + " " + String.join("/", request.path));
    }

    // Orders

    protected Reply handleOrder(Request request) throws Exception {
        String[] p = request.path;
        String method = request.method;
        if (p.length == 1 && method.equals("PUT")) {
            return writeOrder((Map)request.body.get("order"), null, (List<Map>)request.body.get("logs"));
        }
        if (p.length == 2 && p[1].equals("payment") && method.equals("PUT")) {
            return writeOrder((Map)request.body.get("order"), (Map)request.body.get("payment"), null);
        }
        ArrayList<Map> orders = new ArrayList<Map>();
        boolean partial = false;
        if (p.length == 2 && p[1].equals("byRemoteId") && method.equals("PUT")) {
            // The station lists the orders it has with their dates: it gets the ones it lacks
            // and the ones changed since.
            CustomerOrderRest.GetOrdersInput input = factory.create(CustomerOrderRest.GetOrdersInput.class, request.body);
            HashMap<String, CustomerOrderRest.GetOrderInput> known = new HashMap<String, CustomerOrderRest.GetOrderInput>();
            for (CustomerOrderRest.GetOrderInput order : input.getOrders()) {
                known.put(order.getRemoteId(), order);
            }
            int max = input.getMaxOrders() == null ? Integer.MAX_VALUE : input.getMaxOrders();
            for (Map order : records("order").values()) {
                CustomerOrderRest.GetOrderInput had = known.get(factory.getString(order, "remoteId"));
                if (isOrderOfType(order, input.getType()) && (had == null ? isCurrentOrder(order)
                        : had.getDateUpdated() == null || factory.getDate(order, "dateUpdated").getTime() > had.getDateUpdated().getTime())) {
                    if (orders.size() == max) {
                        partial = true;
                        break;
                    }
                    orders.add(order);
                }
            }
        } else if (p.length == 3 && p[1].equals("new") && p[2].equals("byRemoteId") && method.equals("PUT")) {
            CustomerOrderRest.GetNewOrdersInput input = factory.create(CustomerOrderRest.GetNewOrdersInput.class, request.body);
            int max = input.getMaxOrders() == null ? Integer.MAX_VALUE : input.getMaxOrders();
            for (Map order : records("order").values()) {
                if (isOrderOfType(order, input.getType()) && isCurrentOrder(order) && !input.contains(factory.getString(order, "remoteId"))) {
                    if (orders.size() == max) {
                        partial = true;
                        break;
                    }
                    orders.add(order);
                }
            }
        } else if (p.length == 5 && p[1].equals("offset") && p[3].equals("max") && method.equals("GET")) {
            int offset = Integer.parseInt(p[2]);
            int max = Integer.parseInt(p[4]);
            int index = 0;
            for (Map order : records("order").values()) {
                if (isCurrentOrder(order) && index++ >= offset) {
                    if (orders.size() == max) {
                        partial = true;
                        break;
                    }
                    orders.add(order);
                }
            }
        } else if (p.length == 3 && p[1].equals("remoteId") && method.equals("GET")) {
            Map order = records("order").get(p[2]);
            return order == null ? error(404, "No order " + p[2]) : ok(order);
        } else if (p.length == 2 && method.equals("GET")) {
            for (Map order : records("order").values()) {
                if (p[1].equals(factory.getString(order, "id"))) {
                    return ok(order);
                }
            }
            return error(404, "No order " + p[1]);
        } else {
            return error(404, "Not found: " + method + " " + String.join("/", p));
        }
        DataResponse response = orders(orders);
        response.setPartial(partial);
        return ok(response);
    }

    /**
     * Keeps an order as the station sends it (the whole order, its selections, discounts and
     * payments included), with the ids the server gives the order and its parts, and the date of
     * this write. The reply carries the order as kept.
     */
    protected Reply writeOrder(Map order, Map payment, List<Map> logs) throws Exception {
        String remoteId = order == null ? null : factory.getString(order, "remoteId");
        if (remoteId == null) {
            return error(400, "No order.");
        }
        Map held = records("order").get(remoteId);
        if (payment != null) {
            ArrayList<Map> payments = order.get("payments") == null ? new ArrayList<Map>() : new ArrayList<Map>((List<Map>)order.get("payments"));
            String paymentId = factory.getString(payment, "remoteId");
            for (int i = payments.size() - 1; i >= 0; i--) {
                if (paymentId != null && paymentId.equals(factory.getString(payments.get(i), "remoteId"))) {
                    payments.remove(i);
                }
            }
            payments.add(payment);
            order.put("payments", payments);
        }
        factory.put(order, "id", held != null ? factory.getLong(held, "id") : isNew(order) ? store.nextId() : factory.getLong(order, "id"));
        for (String parts : new String[] {"selections", "discounts", "payments"}) {
            if (order.get(parts) != null) {
                for (Map part : (List<Map>)order.get(parts)) {
                    if (isNew(part)) {
                        Map had = held == null ? null : find((List<Map>)held.get(parts), factory.getString(part, "remoteId"));
                        factory.put(part, "id", had != null && !isNew(had) ? factory.getLong(had, "id") : store.nextId());
                    }
                }
            }
        }
        Date now = new Date();
        if (held != null && held.get("dateUpdated") != null && factory.getDate(held, "dateUpdated").getTime() >= now.getTime()) {
            now = new Date(factory.getDate(held, "dateUpdated").getTime() + 1);
        }
        factory.put(order, "dateUpdated", now);
        records("order").put(remoteId, order);
        credit(remoteId, order);
        if (logs != null) {
            for (Map log : logs) {
                factory.put(log, "order", remoteId);
                keep("orderActivityLog", null, log);
            }
        }
        ArrayList<Map> orders = new ArrayList<Map>();
        orders.add(order);
        return changed(ok(orders(orders)));
    }

    /**
     * A closed order's loyalty, booked as a back office does with the model's own
     * Customer.increment: the held customer the order names is credited with the points the order
     * earns (and its order totals) once; when the order comes back (re-sent, edited, voided,
     * reopened, another customer), what it was credited with is taken back first with
     * Customer.decrement. The order as credited is kept under its remote id.
     */
    protected void credit(String remoteId, Map order) throws Exception {
        Map credited = records("credited").remove(remoteId);
        if (credited != null) {
            book(credited, false);
        }
        if (order.get("closeDate") != null && book(order, true)) {
            records("credited").put(remoteId, copy(order));
        }
    }

    /**
     * Credits (or takes back from) the held customer an order names what the order earns; false
     * when it names no held customer.
     */
    protected boolean book(Map order, boolean credit) throws Exception {
        String id = order.get("customer") instanceof Map ? factory.getString((Map)order.get("customer"), "id") : null;
        Map held = id == null ? null : records("customer").get(id);
        if (held == null) {
            return false;
        }
        Customer customer = factory.create(Customer.class, copy(held));
        CustomerOrder customerOrder = factory.create(CustomerOrder.class, copy(order));
        if (credit) {
            customer.increment(customerOrder, store);
        } else {
            customer.decrement(customerOrder, store);
        }
        // its parts let go of the store's recipes and taxes they listen to
        customerOrder.release();
        Map written = customer.write(factory, false);
        factory.put(written, "dateUpdated", new Date());
        records("customer").put(id, written);
        return true;
    }

    /**
     * A map read again from its JSON, for the model to read (it writes into what it reads).
     */
    protected Map copy(Map map) throws IOException {
        return parse(new StringReader(json(map)));
    }

    protected DataResponse orders(List<Map> orders) {
        DataResponse response = new DataResponse();
        response.setData(orders);
        response.setDateUpdated(store.getStoreDateUpdated());
        response.setCurrentTime(new Date());
        return response;
    }

    /**
     * The orders of the business day, and the ones still open from before; cleared ones are done.
     */
    protected boolean isCurrentOrder(Map order) throws Exception {
        Long batchId = factory.getLong(order, "batchId");
        return order.get("clearedDate") == null && (order.get("closeDate") == null || batchId == null || batchId == store.getBatchId());
    }

    protected boolean isOrderOfType(Map order, int type) throws Exception {
        switch (type) {
            case CustomerOrderRest.ORDERS_BY_REMOTE_ID_ONLINE_ORDERS:
                Integer orderType = factory.getInteger(order, "type");
                return orderType != null && CustomerOrder.isOnlineOrder(orderType);
            case CustomerOrderRest.ORDERS_BY_REMOTE_ID_OPEN_ORDERS:
                return order.get("closeDate") == null;
            default:
                return true;
        }
    }

    protected boolean isNew(Map map) throws Exception {
        Long id = map.get("id") == null ? null : factory.getLong(map, "id");
        return id == null || id <= 0;
    }

    protected Map find(List<Map> maps, String remoteId) throws Exception {
        if (maps != null && remoteId != null) {
            for (Map map : maps) {
                if (remoteId.equals(factory.getString(map, "remoteId"))) {
                    return map;
                }
            }
        }
        return null;
    }

    // Users, recipes

    protected Reply handleUser(Request request) throws Exception {
        String[] p = request.path;
        User user = p.length >= 2 ? store.getUser(id(p[1])) : null;
        if (user == null) {
            return error(404, "No user " + (p.length >= 2 ? p[1] : ""));
        }
        if (p.length == 3 && (p[2].equals("track1") || p[2].equals("fmd"))) {
            byte[] value = null;
            if (request.method.equals("POST")) {
                String sent = factory.getString(request.body, p[2]);
                if (sent == null) {
                    return error(400, "No " + p[2] + ".");
                }
                value = Base64.getMimeDecoder().decode(sent);
            } else if (!request.method.equals("DELETE")) {
                return error(404, "Not found: " + request.method + " " + String.join("/", p));
            }
            if (p[2].equals("track1")) {
                user.setTrack1(value);
            } else {
                user.setFmd(value);
            }
        } else if (p.length == 4 && request.method.equals("GET")) {
            user.addParam(p[2], p[3]);
        } else if (p.length == 3 && request.method.equals("DELETE")) {
            user.removeParam(p[2]);
        } else if (p.length == 2 && request.method.equals("GET")) {
            return ok(user);
        } else {
            return error(404, "Not found: " + request.method + " " + String.join("/", p));
        }
        store.changed(user);
        return changed(ok(new HashMap()));
    }

    protected Reply handleRecipe(Request request) throws Exception {
        String[] p = request.path;
        if (p.length == 2 && p[1].equals("shrink") && request.method.equals("POST")) {
            keep("shrink", null, request.body);
            return changed(ok(new HashMap()));
        }
        if (p.length == 3 && p[1].equals("shrink") && p[2].equals("reasons") && request.method.equals("GET")) {
            ArrayList<String> reasons = new ArrayList<String>();
            String held = store.getParam("SHRINK_REASONS");
            if (held != null) {
                for (String reason : held.split(",")) {
                    if (!reason.trim().isEmpty()) {
                        reasons.add(reason.trim());
                    }
                }
            }
            return root(reasons);
        }
        Recipe recipe = p.length >= 2 ? store.getRecipe(id(p[1])) : null;
        if (recipe == null) {
            return error(404, "No recipe " + (p.length >= 2 ? p[1] : ""));
        }
        if (p.length == 4 && p[2].equals("availability") && request.method.equals("GET")) {
            int availability = Integer.parseInt(p[3]);
            recipe.setAvailability(availability < 0 ? null : availability);
        } else if (p.length == 4 && p[2].equals("barCode") && request.method.equals("GET")) {
            recipe.setBarCode(p[3]);
        } else if (p.length == 2 && request.method.equals("GET")) {
            return ok(recipe);
        } else {
            return error(404, "Not found: " + request.method + " " + String.join("/", p));
        }
        store.changed(recipe);
        return changed(ok(recipe));
    }

    /**
     * An object of the store asked for by its kind and id (RestClient.get: "item/12").
     */
    protected Reply getObject(String table, long id) throws Exception {
        Class type;
        try {
            type = Class.forName("com.selnoto." + Character.toUpperCase(table.charAt(0)) + table.substring(1));
        } catch (ClassNotFoundException e) {
            return error(404, "Not found: " + table);
        }
        Object object = factory.get(type, id, null);
        if (!(object instanceof Mappable)) {
            return error(404, "No " + table + " " + id);
        }
        return ok((Mappable)object);
    }

    // Customers

    protected Reply handleCustomer(Request request) throws Exception {
        String[] p = request.path;
        String method = request.method;
        LinkedHashMap<String, Map> customers = records("customer");
        if (p.length == 1 && method.equals("GET")) {
            return root(findCustomers(request.query));
        }
        if (p.length == 1 && method.equals("PUT")) {
            return writeCustomer(request.body);
        }
        if (p.length == 2 && p[1].equals("byCardData") && method.equals("POST")) {
            Map customer = findCustomerByCard(request.body);
            return customer == null ? error(404, "No customer with this card.") : ok(customer);
        }
        Map customer = p.length >= 2 ? customers.get(p[1]) : null;
        if (customer == null && p.length == 3 && id(p[1]) == -1 && method.equals("GET")) {
            // A customer by one of its params, e.g. customer/WINE_EMOTION_OWNER_ID/123.
            for (Map c : customers.values()) {
                if (c.get("params") != null && p[2].equals(((Map)c.get("params")).get(p[1]))) {
                    return ok(c);
                }
            }
            return error(404, "No customer with " + p[1] + " " + p[2]);
        }
        if (customer == null) {
            return error(404, "No customer " + (p.length >= 2 ? p[1] : ""));
        }
        if (p.length == 2 && method.equals("GET")) {
            return ok(customer);
        }
        if (p.length == 3 && p[2].equals("orders") && method.equals("GET")) {
            ArrayList<String> orders = new ArrayList<String>();
            for (Map order : records("order").values()) {
                if (order.get("customer") instanceof Map && p[1].equals(factory.getString((Map)order.get("customer"), "id"))) {
                    orders.add(factory.getString(order, "id"));
                }
            }
            return root(orders);
        }
        if (p.length == 3 && p[2].equals("redeem") && method.equals("POST")) {
            CustomerRest.RedeemPointsData redeem = factory.create(CustomerRest.RedeemPointsData.class, request.body);
            Map account = account(customer, "customerStoreGroupAccountInfo");
            int points = account.get("loyaltyPoints") == null ? 0 : factory.getInteger(account, "loyaltyPoints");
            if (redeem.getPoints() > points && !redeem.isForce()) {
                return new Reply(406, json(customer), false);
            }
            factory.put(account, "loyaltyPoints", points - redeem.getPoints());
            factory.put(customer, "dateUpdated", new Date());
            keep("redeem", null, redeem.write(factory, false));
            return changed(ok(customer));
        }
        if (p.length == 3 && p[2].equals("clearMessage") && method.equals("GET")) {
            account(customer, "storeAccountInfo").remove("message");
            factory.put(customer, "dateUpdated", new Date());
            return changed(ok(customer));
        }
        if (p.length == 3 && p[2].equals("promotions") && method.equals("GET")) {
            ArrayList<Map> available = new ArrayList<Map>();
            ArrayList<Map> enrolled = new ArrayList<Map>();
            for (LoyaltyPromotion promotion : store.getLoyaltyPromotions()) {
                (records("enrollment").containsKey(p[1] + "/" + promotion.getId()) ? enrolled : available).add(promotion.write(factory, false));
            }
            Map map = new HashMap();
            map.put("available", available);
            map.put("enrolled", enrolled);
            return ok(map);
        }
        if (p.length == 4 && p[2].equals("enroll") && method.equals("GET")) {
            LoyaltyPromotion promotion = null;
            for (LoyaltyPromotion held : store.getLoyaltyPromotions()) {
                if (p[3].equals(Long.toString(held.getId()))) {
                    promotion = held;
                }
            }
            if (promotion == null) {
                return error(404, "No promotion " + p[3]);
            }
            Map enrollment = new HashMap();
            factory.put(enrollment, "customer", id(p[1]));
            factory.put(enrollment, "promotion", promotion.getId());
            factory.put(enrollment, "date", new Date());
            keep("enrollment", p[1] + "/" + promotion.getId(), enrollment);
            return changed(ok(new HashMap()));
        }
        if (p.length == 4 && p[2].equals("promoReport") && method.equals("GET")) {
            // The station sends its receipt's characters per line: the promotions the customer is
            // enrolled in, with the points each gives, and the customer's points, in lines that wide.
            int width = Integer.parseInt(p[3]);
            ArrayList<String> lines = new ArrayList<String>();
            lines.add(center(customerName(customer), width));
            lines.add(repeat('-', width));
            for (LoyaltyPromotion promotion : store.getLoyaltyPromotions()) {
                if (records("enrollment").containsKey(p[1] + "/" + promotion.getId())) {
                    lines.add(line(promotion.getName(), promotion.getPoints() + " pts", width));
                }
            }
            lines.add(repeat('-', width));
            Map account = heldAccount(customer, "customerStoreGroupAccountInfo");
            lines.add(line("Points:", account.get("loyaltyPoints") == null ? "0" : factory.getString(account, "loyaltyPoints"), width));
            return root(lines);
        }
        return error(404, "Not found: " + method + " " + String.join("/", p));
    }

    /**
     * Keeps a customer as the model writes it; a new one gets an id, unless it duplicates a held customer (same
     * e-mail address or phone number), which is answered with 409 and the held one.
     */
    protected Reply writeCustomer(Map sent) throws Exception {
        Date now = new Date();
        Map customer = factory.create(Customer.class, sent).write(factory, false);
        if (isNew(customer)) {
            for (Map held : records("customer").values()) {
                if (isSameCustomer(customer, held)) {
                    return new Reply(409, json(held), false);
                }
            }
            factory.put(customer, "id", store.nextId());
            factory.put(customer, "dateCreated", now);
        }
        factory.put(customer, "dateUpdated", now);
        keep("customer", factory.getString(customer, "id"), customer);
        return changed(ok(customer));
    }

    protected boolean isSameCustomer(Map customer, Map held) throws Exception {
        String email = factory.getString(customer, "emailAddress");
        if (email != null && !email.trim().isEmpty() && email.trim().equalsIgnoreCase(factory.getString(held, "emailAddress"))) {
            return true;
        }
        for (String key : new String[] {"cellNumber", "homeNumber"}) {
            String phone = digits(factory.getString(customer, key));
            if (phone.length() >= 7 && (phone.equals(digits(factory.getString(held, "cellNumber"))) || phone.equals(digits(factory.getString(held, "homeNumber"))))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Customers matching a search (filter phone, name, email or number; none means any of them),
     * from offset, at most limit.
     */
    protected ArrayList<Map> findCustomers(Map<String, String> query) throws Exception {
        String filter = query.get("filter") == null ? "" : query.get("filter");
        String search = query.get("search") == null ? "" : query.get("search").trim().toLowerCase();
        int offset = query.get("offset") == null ? 0 : Integer.parseInt(query.get("offset"));
        int limit = query.get("limit") == null ? Integer.MAX_VALUE : Integer.parseInt(query.get("limit"));
        ArrayList<Map> found = new ArrayList<Map>();
        int index = 0;
        for (Map customer : records("customer").values()) {
            boolean phone = !digits(search).isEmpty() && (digits(factory.getString(customer, "cellNumber")).contains(digits(search)) || digits(factory.getString(customer, "homeNumber")).contains(digits(search)));
            boolean name = customerName(customer).toLowerCase().contains(search);
            String email = factory.getString(customer, "emailAddress");
            boolean mail = email != null && email.toLowerCase().contains(search);
            String cardNumber = factory.getString(heldAccount(customer, "customerStoreGroupAccountInfo"), "cardNumber");
            boolean number = search.equals(factory.getString(customer, "id")) || (cardNumber != null && cardNumber.equalsIgnoreCase(search));
            boolean match;
            switch (filter) {
                case "phone": match = phone; break;
                case "name": match = name; break;
                case "email": match = mail; break;
                case "number": match = number; break;
                default: match = phone || name || mail || number;
            }
            if (match && index++ >= offset && found.size() < limit) {
                found.add(customer);
            }
        }
        return found;
    }

    /**
     * The customer whose card (a track, or its card number within a track) is the one swiped.
     */
    protected Map findCustomerByCard(Map card) throws Exception {
        for (Map customer : records("customer").values()) {
            Map account = heldAccount(customer, "customerStoreGroupAccountInfo");
            String cardNumber = factory.getString(account, "cardNumber");
            for (String track : new String[] {"track1", "track2", "track3"}) {
                String sent = factory.getString(card, track);
                if (sent != null && !sent.isEmpty()) {
                    String swiped = new String(Base64.getMimeDecoder().decode(sent), "UTF-8");
                    if (sent.equals(factory.getString(account, track)) || (cardNumber != null && !cardNumber.isEmpty() && swiped.contains(cardNumber))) {
                        return customer;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The customer's account info for this store (storeAccountInfo or
     * customerStoreGroupAccountInfo), made when it has none.
     */
    protected Map account(Map customer, String kind) {
        Map accounts = (Map)customer.get(kind);
        if (accounts == null) {
            accounts = new HashMap();
            customer.put(kind, accounts);
        }
        Map account = (Map)accounts.get(Long.toString(store.getId()));
        if (account == null) {
            account = new HashMap();
            account.put("@class", kind.equals("storeAccountInfo") ? "com.selnoto.Customer$StoreAccountInfo" : "com.selnoto.Customer$CustomerStoreGroupAccountInfo");
            accounts.put(Long.toString(store.getId()), account);
        }
        return account;
    }

    /**
     * The customer's account info for this store as held, or an empty map when it has none (a
     * search doesn't make one).
     */
    protected Map heldAccount(Map customer, String kind) {
        Map accounts = (Map)customer.get(kind);
        Map account = accounts == null ? null : (Map)accounts.get(Long.toString(store.getId()));
        return account == null ? new HashMap() : account;
    }

    protected String customerName(Map customer) throws Exception {
        String name = factory.getString(customer, "name");
        if (name == null || name.trim().isEmpty()) {
            name = ((factory.getString(customer, "firstName") == null ? "" : factory.getString(customer, "firstName")) + " "
                    + (factory.getString(customer, "lastName") == null ? "" : factory.getString(customer, "lastName"))).trim();
        }
        return name;
    }

    protected static String digits(String text) {
        return text == null ? "" : text.replaceAll("[^0-9]", "");
    }

    // House accounts and deposits

    /**
     * The store's house accounts (payment type 7) and customer deposits (type -1): every charge,
     * refund, deposit and transfer is an entry of the customer's account, its id being the
     * approval; the balance is what was deposited or refunded less what was charged.
     */
    protected Reply houseAccount(Request request, int type, String action) throws Exception {
        PaymentRest.Data data = factory.create(PaymentRest.Data.class, request.body);
        Map<String, String> config = data.getConfig() == null ? new HashMap<String, String>() : data.getConfig();
        PaymentCardData card = data.getCardData() == null ? new PaymentCardData() : data.getCardData();
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        String customerId = config.get("CUSTOMER_ID");
        Map customer = customerId == null ? null : records("customer").get(customerId);
        switch (action) {
            case "openBatch":
            case "closeBatch": {
                int settled = 0;
                if (data.getRefs() != null) {
                    for (String ref : data.getRefs()) {
                        Map entry = records("houseAccount").get(ref);
                        if (entry != null && entry.get("dateSettled") == null) {
                            factory.put(entry, "dateSettled", new Date());
                            settled++;
                        }
                    }
                }
                Map batch = new HashMap();
                factory.put(batch, "type", type);
                factory.put(batch, action.equals("openBatch") ? "opened" : "closed", new Date());
                keep("houseAccountBatch", null, batch);
                return changed(approved(response, null, null, action.equals("openBatch") ? "Batch open" : settled + " transactions settled"));
            }
            case "sale":
            case "auth":
            case "refund":
            case "deposit": {
                if (customer == null) {
                    return declined(response, "Unknown customer account " + customerId + ".");
                }
                long amount = card.getSubTotal() + (action.equals("deposit") ? 0 : card.getTip());
                Map entry = entry(customerId, action.equals("auth") ? "sale" : action, action.equals("sale") || action.equals("auth") ? -amount : amount, config);
                if (action.equals("deposit")) {
                    Map deposit = new HashMap();
                    deposit.put("@class", "com.selnoto.Deposit");
                    factory.put(deposit, "id", factory.getLong(entry, "id"));
                    factory.put(deposit, "type", type);
                    factory.put(deposit, "amount", amount);
                    factory.put(deposit, "available", balance(customerId));
                    factory.put(deposit, "approval", factory.getString(entry, "id"));
                    factory.put(deposit, "reference", config.get("REFERENCE"));
                    if (config.get("CREATED_BY") != null) {
                        factory.put(deposit, "receivedBy", config.get("CREATED_BY"));
                    }
                    factory.put(deposit, "customer", customerId);
                    factory.put(deposit, "dateCreated", new Date());
                    keep("deposit", factory.getString(entry, "id"), deposit);
                }
                response.setApprovedAmount(amount);
                return changed(approved(response, factory.getString(entry, "id"), balance(customerId), "Approved"));
            }
            case "cancel":
            case "deposit/cancel":
            case "adjust": {
                Map entry = findEntry(config.get("PAYMENT_REMOTE_ID"), card.getApproval(), card.getRefNumber());
                if (entry == null || entry.get("void") != null) {
                    return declined(response, "No such transaction.");
                }
                if (action.equals("adjust")) {
                    long amount = card.getSubTotal() + card.getTip();
                    factory.put(entry, "amount", factory.getLong(entry, "amount") < 0 ? -amount : amount);
                    response.setApprovedAmount(amount);
                } else {
                    factory.put(entry, "void", new Date());
                    Map deposit = records("deposit").get(factory.getString(entry, "id"));
                    if (deposit != null && config.get("VOID_BY") != null) {
                        factory.put(deposit, "voidBy", config.get("VOID_BY"));
                    }
                }
                String account = factory.getString(entry, "customer");
                return changed(approved(response, factory.getString(entry, "id"), balance(account), "Approved"));
            }
            case "balance":
                if (customer == null) {
                    return declined(response, "Unknown customer account " + customerId + ".");
                }
                return approved(response, null, balance(customerId), "Balance");
            case "transfer": {
                String from = config.get("SOURCE_CUSTOMER_ID");
                String to = config.get("DESTINATION_CUSTOMER_ID");
                if (from == null || to == null || !records("customer").containsKey(from) || !records("customer").containsKey(to)) {
                    return declined(response, "Unknown customer account.");
                }
                long amount = card.getSubTotal();
                if (balance(from) < amount) {
                    return declined(response, "Insufficient funds.");
                }
                entry(from, "transfer", -amount, config);
                Map entry = entry(to, "transfer", amount, config);
                response.setApprovedAmount(amount);
                return changed(approved(response, factory.getString(entry, "id"), balance(to), "Approved"));
            }
        }
        return error(404, "Not found: payment/" + type + "/" + action);
    }

    protected Map entry(String customerId, String kind, long amount, Map<String, String> config) {
        Map entry = new HashMap();
        long id = store.nextId();
        factory.put(entry, "id", id);
        factory.put(entry, "customer", customerId);
        factory.put(entry, "kind", kind);
        factory.put(entry, "amount", amount);
        factory.put(entry, "date", new Date());
        for (String key : new String[] {"ORDER_ID", "PAYMENT_REMOTE_ID", "TERMINAL_ID", "CREATED_BY", "REFERENCE"}) {
            if (config.get(key) != null) {
                entry.put(key, config.get(key));
            }
        }
        return keep("houseAccount", Long.toString(id), entry);
    }

    protected Map findEntry(String paymentRemoteId, String approval, String refNumber) throws Exception {
        for (String key : new String[] {approval, refNumber}) {
            if (key != null && records("houseAccount").containsKey(key)) {
                return records("houseAccount").get(key);
            }
        }
        Map found = null;
        for (Map entry : records("houseAccount").values()) {
            if (paymentRemoteId != null && paymentRemoteId.equals(entry.get("PAYMENT_REMOTE_ID")) && entry.get("void") == null) {
                found = entry;
            }
        }
        return found;
    }

    protected long balance(String customerId) throws Exception {
        long balance = 0;
        for (Map entry : records("houseAccount").values()) {
            if (customerId.equals(entry.get("customer")) && entry.get("void") == null) {
                balance += factory.getLong(entry, "amount");
            }
        }
        return balance;
    }

    protected Reply approved(PaymentCardDataResponse response, String approval, Long balance, String message) {
        response.setProcessed(true);
        response.setCode("0");
        response.setMessage(message);
        response.setApproval(approval);
        response.setRefNumber(approval);
        response.setBalance(balance);
        return ok(response);
    }

    protected Reply declined(PaymentCardDataResponse response, String message) {
        response.setProcessed(false);
        response.setCode("1");
        response.setMessage(message);
        return ok(response);
    }

    // Payments of the orders: batches of payment types and payment terminals

    /**
     * store/paymentRefs/type/{type}, store/paymentRefs/paymentTerminal/{id}[/settled] and
     * store/paymentTotals/type/{type}, over the payments of the current orders (the gift card refs
     * of type 4 also over their gift card selections); the refs list voided payments too, the
     * totals leave them out.
     */
    protected Reply payments(String[] p) throws Exception {
        boolean byTerminal = p[2].equals("paymentTerminal");
        boolean settled = p.length == 5 && p[4].equals("settled");
        if (!(byTerminal || p[2].equals("type")) || (p.length == 5 && !settled) || p.length > 5) {
            return error(404, "Not found: GET " + String.join("/", p));
        }
        boolean openOrders = false;
        ArrayList<StoreRest.PaymentRef> refs = new ArrayList<StoreRest.PaymentRef>();
        StoreRest.PaymentTotals totals = new StoreRest.PaymentTotals();
        int salesCount = 0;
        int refundCount = 0;
        long salesTotal = 0;
        long refundTotal = 0;
        for (Map order : records("order").values()) {
            if (!isCurrentOrder(order)) {
                continue;
            }
            openOrders |= order.get("closeDate") == null;
            for (Map payment : order.get("payments") == null ? new ArrayList<Map>() : (List<Map>)order.get("payments")) {
                if (!p[3].equals(factory.getString(payment, byTerminal ? "paymentTerminal" : "type"))
                        || (payment.get("dateSettled") != null) != settled) {
                    continue;
                }
                long total = amount(payment, "subTotal") + amount(payment, "surcharge") + amount(payment, "gratuity") + amount(payment, "tip");
                StoreRest.PaymentRef ref = new StoreRest.PaymentRef();
                ref.setRef(factory.getString(payment, payment.get("referenceNumber") != null ? "referenceNumber" : "approval"));
                ref.setTotal(total);
                ref.setId(factory.getLong(payment, "id"));
                refs.add(ref);
                // a voided payment stays in its batch (the station counts it, the host keeps its
                // void), but it is no sale
                if (payment.get("voidBy") != null) {
                    continue;
                }
                if (total < 0 || Integer.valueOf(CustomerOrder.TYPE_REFUND).equals(factory.getInteger(order, "type"))) {
                    refundCount++;
                    refundTotal += Math.abs(total);
                } else {
                    salesCount++;
                    salesTotal += total;
                }
            }
            // the gift cards the order activated or loaded are in the gift host's batch as well
            for (Map selection : byTerminal || !p[3].equals("4") || order.get("selections") == null ? new ArrayList<Map>() : (List<Map>)order.get("selections")) {
                if (String.valueOf(selection.get("@class")).endsWith("GiftCardSelection") && selection.get("referenceNumber") != null && selection.get("deletedBy") == null) {
                    StoreRest.PaymentRef ref = new StoreRest.PaymentRef();
                    ref.setRef(factory.getString(selection, "referenceNumber"));
                    ref.setTotal(amount(selection, "price"));
                    refs.add(ref);
                }
            }
        }
        if (p[1].equals("paymentTotals")) {
            totals.setOpenOrders(openOrders);
            totals.setSalesCount(salesCount);
            totals.setSalesTotal(salesTotal);
            totals.setRefundCount(refundCount);
            totals.setRefundTotal(refundTotal);
            return ok(totals);
        }
        StoreRest.PaymentRefs paymentRefs = new StoreRest.PaymentRefs();
        paymentRefs.setOpenOrders(openOrders);
        paymentRefs.setPaymentRefs(refs);
        return ok(paymentRefs);
    }

    protected long amount(Map map, String key) throws Exception {
        Long amount = factory.getLong(map, key);
        return amount == null ? 0 : amount;
    }

    /**
     * A payment terminal's batch is closed: its payments so far, voided ones too, are settled.
     */
    protected Reply closePaymentTerminal(long paymentTerminalId) throws Exception {
        if (store.getPaymentTerminal(paymentTerminalId) == null) {
            return error(404, "No payment terminal " + paymentTerminalId);
        }
        Date now = new Date();
        for (Map order : records("order").values()) {
            boolean changed = false;
            for (Map payment : order.get("payments") == null ? new ArrayList<Map>() : (List<Map>)order.get("payments")) {
                if (Long.valueOf(paymentTerminalId).equals(factory.getLong(payment, "paymentTerminal")) && payment.get("dateSettled") == null) {
                    factory.put(payment, "dateSettled", now);
                    changed = true;
                }
            }
            if (changed) {
                factory.put(order, "dateUpdated", now);
            }
        }
        Map close = new HashMap();
        factory.put(close, "paymentTerminal", paymentTerminalId);
        factory.put(close, "date", now);
        keep("paymentTerminalClose", null, close);
        return changed(ok(new HashMap()));
    }

    // Reports

    /**
     * The reports the stations ask the server for, made from what it holds: sales by server and
     * time sheet as text lines of the receipt width, labour cost and phone book as HTML.
     */
    protected Reply report(StoreRest.Report report) throws Exception {
        ArrayList<String> lines = new ArrayList<String>();
        int width = report.getCharsPerLine() <= 0 ? 42 : report.getCharsPerLine();
        Date start = report.getStart() == null ? new Date(0) : report.getStart();
        Date end = report.getEnd() == null ? new Date() : report.getEnd();
        User server = store.getUser(report.getServer());
        SimpleDateFormat time = new SimpleDateFormat("MM/dd HH:mm");
        switch (report.getJsp() == null ? "" : report.getJsp()) {
            case "ReportTxtSalesByServer.jsp": {
                lines.add(center("SALES BY SERVER", width));
                lines.add(center(time.format(start) + " - " + time.format(end), width));
                lines.add(server == null ? "" : server.getName());
                lines.add(repeat('-', width));
                int count = 0;
                long sales = 0;
                long tips = 0;
                for (Map order : records("order").values()) {
                    Date closed = factory.getDate(order, "closeDate");
                    if (server != null && String.valueOf(server.getId()).equals(factory.getString(order, "server")) && closed != null && !closed.before(start) && !closed.after(end)) {
                        long total = 0;
                        for (Map payment : order.get("payments") == null ? new ArrayList<Map>() : (List<Map>)order.get("payments")) {
                            if (payment.get("voidBy") == null) {
                                total += amount(payment, "subTotal") + amount(payment, "surcharge");
                                tips += amount(payment, "gratuity") + amount(payment, "tip");
                            }
                        }
                        count++;
                        sales += total;
                        lines.add(line((factory.getString(order, "name") == null ? factory.getString(order, "id") : factory.getString(order, "name")) + " " + time.format(closed), money(total), width));
                    }
                }
                lines.add(repeat('-', width));
                lines.add(line("Orders:", Integer.toString(count), width));
                lines.add(line("Sales:", money(sales), width));
                lines.add(line("Tips:", money(tips), width));
                break;
            }
            case "ReportTxtTimeSheet.jsp": {
                lines.add(center("TIME SHEET", width));
                lines.add(center(time.format(start) + " - " + time.format(end), width));
                lines.add(server == null ? "" : server.getName());
                lines.add(repeat('-', width));
                long minutes = 0;
                for (Attendance attendance : shifts(start, end)) {
                    if (server != null && server.equals(attendance.getUser())) {
                        long worked = worked(attendance, start, end);
                        minutes += worked;
                        lines.add(line(time.format(attendance.getFinalStart()) + " - " + (attendance.getFinalEnd() == null ? "" : time.format(attendance.getFinalEnd())), hours(worked), width));
                    }
                }
                lines.add(repeat('-', width));
                lines.add(line("Total hours:", hours(minutes), width));
                break;
            }
            case "ReportHourlyLaborCost.jsp": {
                html(lines, "Hourly labor cost", start, end);
                lines.add("<table><tr><th>Hour</th><th>Labor hours</th><th>Labor cost</th><th>Sales</th></tr>");
                Calendar hour = Calendar.getInstance(store.getTimeZone());
                hour.setTime(start);
                hour.set(Calendar.MINUTE, 0);
                hour.set(Calendar.SECOND, 0);
                hour.set(Calendar.MILLISECOND, 0);
                long totalCost = 0;
                long totalSales = 0;
                for (; hour.getTime().before(end); hour.add(Calendar.HOUR_OF_DAY, 1)) {
                    Date from = hour.getTime();
                    Date to = new Date(from.getTime() + 3600000L);
                    long minutes = 0;
                    long cost = 0;
                    for (Attendance attendance : shifts(from, to)) {
                        long worked = worked(attendance, from, to);
                        minutes += worked;
                        cost += attendance.getHourlyWages() * worked / 60;
                    }
                    long sales = sales(from, to);
                    totalCost += cost;
                    totalSales += sales;
                    lines.add("<tr><td>" + new SimpleDateFormat("MM/dd HH:00").format(from) + "</td><td>" + hours(minutes) + "</td><td>" + money(cost) + "</td><td>" + money(sales) + "</td></tr>");
                }
                lines.add("<tr><th>Total</th><th></th><th>" + money(totalCost) + "</th><th>" + money(totalSales) + "</th></tr></table></body></html>");
                break;
            }
            case "ReportLaborCostByShift.jsp": {
                html(lines, "Labor cost by shift", start, end);
                lines.add("<table><tr><th>Employee</th><th>Role</th><th>In</th><th>Out</th><th>Hours</th><th>Wage</th><th>Cost</th></tr>");
                long total = 0;
                for (Attendance attendance : shifts(start, end)) {
                    long worked = worked(attendance, start, end);
                    long cost = attendance.getHourlyWages() * worked / 60;
                    total += cost;
                    lines.add("<tr><td>" + escape(attendance.getUser().getName()) + "</td><td>" + (attendance.getRole() == null ? "" : escape(attendance.getRole().getName())) + "</td><td>" + time.format(attendance.getFinalStart())
                            + "</td><td>" + (attendance.getFinalEnd() == null ? "" : time.format(attendance.getFinalEnd())) + "</td><td>" + hours(worked) + "</td><td>" + money(attendance.getHourlyWages()) + "</td><td>" + money(cost) + "</td></tr>");
                }
                lines.add("<tr><th>Total</th><th></th><th></th><th></th><th></th><th></th><th>" + money(total) + "</th></tr></table></body></html>");
                break;
            }
            case "Phonebook.jsp": {
                html(lines, "Phone book", null, null);
                lines.add("<table><tr><th>Name</th><th>Cell</th><th>Home</th></tr>");
                for (User user : store.getUsers()) {
                    if (!user.isDisabled()) {
                        lines.add("<tr><td>" + escape(user.getName()) + "</td><td>" + escape(user.getCellNumber()) + "</td><td>" + escape(user.getHomeNumber()) + "</td></tr>");
                    }
                }
                lines.add("</table></body></html>");
                break;
            }
            default:
                return error(404, "No report " + report.getJsp());
        }
        return root(lines);
    }

    /**
     * The attendance (shifts) of the store that overlap a period.
     */
    protected ArrayList<Attendance> shifts(Date start, Date end) {
        ArrayList<Attendance> shifts = new ArrayList<Attendance>();
        for (Enumeration<Attendance> e = store.getAttendance(); e.hasMoreElements();) {
            Attendance attendance = e.nextElement();
            if (!attendance.isDisabled() && attendance.getFinalStart() != null && attendance.getFinalStart().before(end)
                    && (attendance.getFinalEnd() == null || attendance.getFinalEnd().after(start))) {
                shifts.add(attendance);
            }
        }
        return shifts;
    }

    /**
     * Minutes of a shift within a period (an open shift runs until now).
     */
    protected long worked(Attendance attendance, Date start, Date end) {
        long from = Math.max(attendance.getFinalStart().getTime(), start.getTime());
        long to = Math.min(attendance.getFinalEnd() == null ? System.currentTimeMillis() : attendance.getFinalEnd().getTime(), end.getTime());
        return Math.max(0, to - from) / 60000;
    }

    /**
     * Payments taken in a period (their creation date), voided ones left out.
     */
    protected long sales(Date start, Date end) throws Exception {
        long sales = 0;
        for (Map order : records("order").values()) {
            for (Map payment : order.get("payments") == null ? new ArrayList<Map>() : (List<Map>)order.get("payments")) {
                Date created = factory.getDate(payment, "dateCreated");
                if (payment.get("voidBy") == null && created != null && !created.before(start) && created.before(end)) {
                    sales += amount(payment, "subTotal") + amount(payment, "surcharge");
                }
            }
        }
        return sales;
    }

    protected void html(ArrayList<String> lines, String title, Date start, Date end) {
        SimpleDateFormat time = new SimpleDateFormat("MM/dd/yyyy HH:mm");
        lines.add("<html><head><meta charset=\"UTF-8\"><style>body{font-family:sans-serif}table{border-collapse:collapse}td,th{border:1px solid #999;padding:2px 6px;text-align:right}</style></head><body>");
        lines.add("<h3>" + escape(store.getName()) + " - " + escape(title) + "</h3>");
        if (start != null) {
            lines.add("<p>" + time.format(start) + " - " + time.format(end) + "</p>");
        }
    }

    protected static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    protected static String money(long cents) {
        return (cents < 0 ? "-" : "") + Math.abs(cents) / 100 + "." + (Math.abs(cents) % 100 < 10 ? "0" : "") + Math.abs(cents) % 100;
    }

    protected static String hours(long minutes) {
        return minutes / 60 + ":" + (minutes % 60 < 10 ? "0" : "") + minutes % 60;
    }

    protected static String repeat(char c, int width) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < width; i++) {
            sb.append(c);
        }
        return sb.toString();
    }

    protected static String line(String left, String right, int width) {
        StringBuilder sb = new StringBuilder(left).append(' ');
        while (sb.length() + right.length() < width) {
            sb.append(' ');
        }
        return sb.append(right).toString();
    }

    protected static String center(String text, int width) {
        StringBuilder sb = new StringBuilder();
        for (int i = (width - text.length()) / 2; i > 0; i--) {
            sb.append(' ');
        }
        return sb.append(text).toString();
    }

    // Replies

    protected Reply ok(Map map) {
        return new Reply(200, json(map), false);
    }

    protected Reply ok(Mappable mappable) {
        return ok(mappable.write(factory, false));
    }

    protected Reply value(boolean value) {
        Map map = new HashMap();
        factory.put(map, "value", value);
        return ok(map);
    }

    protected Reply value(Date value) {
        Map map = new HashMap();
        factory.put(map, "value", value);
        return ok(map);
    }

    protected Reply root(List list) {
        Map map = new HashMap();
        map.put("root", list);
        return ok(map);
    }

    protected Reply changed(Reply reply) {
        return new Reply(reply.code, reply.body, true);
    }

    protected Reply error(int code, String message) {
        return new Reply(code, message, false);
    }

    // JSON, as the project writes and reads it

    protected String json(Map map) {
        return Result.fromContent(map).toString();
    }

    protected static Map<String, Object> parse(Reader reader) throws IOException {
        JSONParser parser = new JSONParser();
        JSONParser.setUseBoolean(false);
        JSONParser.setUseLongs(false);
        try {
            return parser.parseJSON(reader);
        } finally {
            reader.close();
        }
    }

    protected static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1;) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    protected static long id(String id) {
        try {
            return Long.parseLong(id);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
