/*
 * Static client for the WineREST service: each call builds a path, sends it through get or post,
 * and decodes the JSON reply via MappingFactoryAdapter. A reply whose isOk is false becomes an
 * Exception with the server's error or message. Most calls need a token, which getToken derives as
 * an MD5 of the client secret plus the server's date, costing one date request per call unless
 * token is set. The store id is fetched once into storeId. The customer and employee searches read
 * that field directly, so connect or login must run before them.
 */
package com.selnoto.touchscreen.wineemotion;

import com.codename1.io.Log;
import com.codename1.io.Util;
import com.codename1.io.rest.Rest;
import com.codename1.util.BigInteger;
import com.codename1.util.regex.StringReader;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.FetchResult;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ObjectMapper;
import com.selnoto.touchscreen.ObjectMapperProvider;

import java.util.ArrayList;
import java.util.Map;

import org.bouncycastle.crypto.digests.MD5Digest;

public class RestClient {
    
    /**
     * Single shared digest created once in the static block; md5 locks on it because the digest
     * keeps state between update and doFinal.
     */
    public static MD5Digest md;

    static {
        try {
            md = new MD5Digest();
        } catch (Exception e) {
            Log.e(e);
        }
    }
    
    /**
     * Configuration parameter names read through Configuration; the REST host and port fall back
     * to HOST and PORT when unset.
     */
    public static final String PARAM_WINE_EMOTION_REST_HOST = "WINE_EMOTION_REST_HOST";
    public static final String PARAM_WINE_EMOTION_REST_PORT = "WINE_EMOTION_REST_PORT";
    public static final String PARAM_WINE_EMOTION_REST_PASSWORD = "WINE_EMOTION_REST_PASSWORD";
    /**
     * Names the database server that is sent as remoteUrl to the stores, date and connect calls,
     * as distinct from the REST host itself.
     */
    public static final String PARAM_WINE_EMOTION_HOST = "WINE_EMOTION_HOST";
    public static final String PARAM_WINE_EMOTION_OWNER_ID = "WINE_EMOTION_OWNER_ID";
    public static final String PARAM_WINE_EMOTION_CARD_ID = "WINE_EMOTION_CARD_ID";
    public static final String HOST = "localhost";
    /**
     * Default REST port used when the port parameter is not configured.
     */
    public static final int PORT = 65501;
    /**
     * Cached by getStoreId after the first stores lookup that returns a store, and never cleared
     * here; the search methods append it as the storeId parameter.
     */
    public static String storeId;
    /**
     * When non-null, getToken returns it instead of computing a new one; restart and shutdown set
     * it back to null on success.
     */
    public static String token;
    
    public static int getPort() {
        return Configuration.getIntegerParam(PARAM_WINE_EMOTION_REST_PORT, PORT);
    }
    
    /**
     * Configured REST host, or HOST when unset.
     */
    public static String getServer() {
        return Configuration.getParam(RestClient.PARAM_WINE_EMOTION_REST_HOST, HOST);
    }
    
    public static String getDatabaseServer() {
        return Configuration.getParam(RestClient.PARAM_WINE_EMOTION_HOST, HOST);
    }
       
    public static String getUrl() {
        return getUrl(getServer(), getPort());
    }
    
    public static String getUrl(String server, int port) {
        return "http://" + server + ":" + port + "/WineREST";
    }
    
    /**
     * Sends a GET to server + "/" + path and decodes a successful reply into clazz. A successful
     * HTTP status does not mean success at the service level, so callers still check isOk.
     */
    public static <T> T get(int timeoutMillis, int readTimeoutMillis, String server, String path, Class<T> clazz) throws Exception {
        com.selnoto.touchscreen.Store store = Manager.getStore();
        Log.p("get: " + server + ", " + path);
        
        // The current Store serves as store, user manager and permission manager for the factory.
        MappingFactoryAdapter mappingFactory = new MappingFactoryAdapter(store, store, store);
        T response = null;
        // The timeouts go both to the request builder and to fetchAsString.
        FetchResult result = FetchResult.fetchAsString(Rest.get(server + "/" + path).
                timeout(timeoutMillis).
                readTimeout(readTimeoutMillis).
                jsonContent(), 
                timeoutMillis, readTimeoutMillis);
        if (result.getStatus().isSuccess()) {
            Map m = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
            response = mappingFactory.create(clazz, m);
        } else {
            // Attempt to read the Content Message
            if (result.getResponseData() != null) {
                // On a failed status with a body, the body is decoded as a WineRestResponse and
                // its error is thrown, or its message when the error is null or empty.
                WineRestResponse wineRestResponse = mappingFactory.create(WineRestResponse.class, ObjectMapperProvider.getJSONParser().
                    parseJSON(new StringReader(result.getResponseData())));
                throw new Exception(wineRestResponse.getError() != null && !wineRestResponse.getError().isEmpty() ? wineRestResponse.getError(): wineRestResponse.getMessage());      
            } else {
                // Without a body, the transport exception is rethrown as is; otherwise a plain
                // Exception carries the status message.
                if (result.getStatus().getException() != null) {
                    throw result.getStatus().getException();
                }
                throw new Exception(result.getStatus().getMessage());
            }
        }
        return response;
    }
    
    /**
     * Posts request as JSON and decodes a successful reply into clazz. Unlike get, a failed status
     * does not decode the response body; only the transport exception or the status message is
     * thrown.
     */
    public static <R> R post(int timeoutMillis, int readTimeoutMillis, String server, String path, WineRestRequest request, Class<R> clazz) throws Exception { 
        com.selnoto.touchscreen.Store store = Manager.getStore();

        R response = null;
        ObjectMapper objectMapper = ObjectMapperProvider.getDefaultMapper();
        MappingFactoryAdapter mappingFactory = new MappingFactoryAdapter(store, store, store);
        Log.p("post: " + server + ", " + path);
        // Logging serializes the request object directly, and any failure there is only logged, so
        // it cannot stop the post.
        try {
            Log.p("Request:");
            Log.p(objectMapper.writeValueAsString(request));
        } catch (Exception e) {
            Log.e(e);
        }
        // The body is the map from request.write with ref false, not the object logged above, so
        // the wire format follows the request's write methods.
        FetchResult result = FetchResult.fetchAsString(Rest.post(server + "/" + path).
                timeout(timeoutMillis).
                readTimeout(readTimeoutMillis).
                body(objectMapper.writeValueAsString(request.write(mappingFactory, false))).
                jsonContent(), 
                timeoutMillis, readTimeoutMillis);
        if (result.getStatus().isSuccess()) {
            Map m = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
            // Response logging is likewise only logged on failure and never stops decoding.
            try {
                Log.p("Response:");
                Log.p(ObjectMapperProvider.getDefaultMapper().writeValueAsString(m));
            } catch (Exception e) {
                Log.e(e);
            }
            // The adapter may still pick a different class than clazz if the reply carries an
            // "@class" entry.
            response = mappingFactory.create(clazz, m);
        } else {            
            if (result.getStatus().getException() != null) {
                throw result.getStatus().getException();
            }
            throw new Exception(result.getStatus().getMessage());
        }
        return response;
    }

    /**
     * Queries the stores list once and keeps the first store's id. If the list is null or empty,
     * storeId stays null and the next call queries again.
     */
    public static String getStoreId(int timeoutMillis, int readTimeoutMillis, String server) throws Exception {
        if (storeId == null) {
            StoresResponse response = get(timeoutMillis, readTimeoutMillis, server, "utility/stores?remoteUrl=" + getDatabaseServer(), StoresResponse.class);
            if (!response.isOk()) {
                throw new Exception(response.getError() != null && !response.getError().isEmpty() ? response.getError(): response.getMessage());
            }
            if (response.getStores() != null && !response.stores.isEmpty()) {
                storeId = ((Store) response.getStores().get(0)).getId();
            }
        }
        return storeId;
    }
    
    /**
     * Not cached: every call asks the server for its current date, which getToken feeds into the
     * hash.
     */
    public static String getDate(int timeoutMillis, int readTimeoutMillis, String server) throws Exception {
        DateResponse response = get(timeoutMillis, readTimeoutMillis, server, "utility/date?remoteUrl=" + getDatabaseServer(), DateResponse.class);
        if (!response.isOk()) {
            throw new Exception(response.getError() != null && !response.getError().isEmpty() ? response.getError(): response.getMessage());
        }
        return response.getDate(); 
    }

    /**
     * The token goes in the query string, so computing it costs a date request before the card
     * request itself.
     */
    public static Card getCard(int timeoutMillis, int readTimeoutMillis, String server, String clientSecret) throws Exception {
        CardResponse response = get(timeoutMillis, readTimeoutMillis, server, "winecard/event/card?token=" + getToken(timeoutMillis, readTimeoutMillis, server, clientSecret), CardResponse.class);
        if (!response.isOk()) {
            throw new Exception(response.getError() != null && !response.getError().isEmpty() ? response.getError(): response.getMessage());
        }
        return response.getCard();        
    }

    /**
     * Posts the card request, waits one second, then fetches the card with a freshly computed
     * token. An interrupted sleep is ignored, and the card is still fetched.
     */
    public static Card createCard(int timeoutMillis, int readTimeoutMillis, String server, String clientSecret, CardRequest request) throws Exception {
        WineRestResponse response = post(timeoutMillis, readTimeoutMillis, server, "winecard/create", request, WineRestResponse.class);
        if (!response.isOk()) {
            throw new Exception(response.getError() != null && !response.getError().isEmpty() ? response.getError(): response.getMessage());
        }
        try {
            Thread.sleep(1000);
        } catch (Exception e) {
            
        }
        return getCard(timeoutMillis, readTimeoutMillis, server, clientSecret);   
    }
    
    /**
     * Example: secret "s1" with server date D hashes "s1" + D through md5. The result is not
     * stored in token, so each call with token null requests the date again, and the token changes
     * whenever the server's date string does.
     */
    public static String getToken(int timeoutMillis, int readTimeoutMillis, String server, String clientSecret) throws Exception {
        String ret = token;
        if (ret == null) {
            ret = md5(clientSecret + getDate(timeoutMillis, readTimeoutMillis, server));
        }
        return ret;
    }
    
    /**
     * Order matters: the store id may trigger the stores request and is cached for later searches,
     * the token costs a date request, and only then is the connect post sent.
     */
    public static void connect(int timeoutMillis, int readTimeoutMillis, String server, String clientSecret) throws Exception {
        Connect request = new Connect();
        request.setRemoteUrl(getDatabaseServer());
        request.setStoreId(getStoreId(timeoutMillis, readTimeoutMillis, server));
        request.setToken(getToken(timeoutMillis, readTimeoutMillis, server, clientSecret));
        WineRestResponse response = post(timeoutMillis, readTimeoutMillis, server, "winecard/connect", request, WineRestResponse.class);
        if (!response.isOk()) {
            throw new Exception(response.getError() != null && !response.getError().isEmpty() ? response.getError(): response.getMessage());
        }
    }

    /**
     * Posts to the same connect endpoint as connect, but with only a token; getStoreId is called
     * just to fill the storeId cache that the searches rely on.
     */
    public static void login(int timeoutMillis, int readTimeoutMillis, String server, String clientSecret) throws Exception {
        Token request = new Token();
        request.setToken(getToken(timeoutMillis, readTimeoutMillis, server, clientSecret));
        getStoreId(timeoutMillis, readTimeoutMillis, server);
        WineRestResponse response = post(timeoutMillis, readTimeoutMillis, server, "winecard/connect", request, WineRestResponse.class);
        if (!response.isOk()) {
            throw new Exception(response.getError() != null && !response.getError().isEmpty() ? response.getError(): response.getMessage());
        }
    }

    /**
     * lock, unlock and terminate share this shape and differ only in the endpoint path.
     */
    public static void lock(int timeoutMillis, int readTimeoutMillis, String server, String clientSecret) throws Exception {
        Token request = new Token();
        request.setToken(getToken(timeoutMillis, readTimeoutMillis, server, clientSecret));
        WineRestResponse response = post(timeoutMillis, readTimeoutMillis, server, "winecard/lock", request, WineRestResponse.class);
        if (!response.isOk()) {
            throw new Exception(response.getError() != null && !response.getError().isEmpty() ? response.getError(): response.getMessage());
        }
    }

    public static void unlock(int timeoutMillis, int readTimeoutMillis, String server, String clientSecret) throws Exception {
        Token request = new Token();
        request.setToken(getToken(timeoutMillis, readTimeoutMillis, server, clientSecret));
        WineRestResponse response = post(timeoutMillis, readTimeoutMillis, server, "winecard/unlock", request, WineRestResponse.class);
        if (!response.isOk()) {
            throw new Exception(response.getError() != null && !response.getError().isEmpty() ? response.getError(): response.getMessage());
        }
    }

    public static void terminate(int timeoutMillis, int readTimeoutMillis, String server, String clientSecret) throws Exception {
        Token request = new Token();
        request.setToken(getToken(timeoutMillis, readTimeoutMillis, server, clientSecret));
        WineRestResponse response = post(timeoutMillis, readTimeoutMillis, server, "winecard/terminate", request, WineRestResponse.class);
        if (!response.isOk()) {
            throw new Exception(response.getError() != null && !response.getError().isEmpty() ? response.getError(): response.getMessage());
        }
    }

    /**
     * Sends the amount as its decimal string, so 2500 becomes "2500"; the returned reference is
     * null when the reply has no transactionReference entry.
     */
    public static TransactionReference recharge(int timeoutMillis, int readTimeoutMillis, String server, String clientSecret, long amount) throws Exception {
        Recharge request = new Recharge();
        request.setToken(getToken(timeoutMillis, readTimeoutMillis, server, clientSecret));
        request.setRecharge(Long.toString(amount));
        RechargeResponse response = post(timeoutMillis, readTimeoutMillis, server, "winecard/recharge", request, RechargeResponse.class);
        if (!response.isOk()) {
            throw new Exception(response.getError() != null && !response.getError().isEmpty() ? response.getError(): response.getMessage());
        }
        return response.getTransactionReference();        
    }
    
    /**
     * Builds a query of the form winecard/customer/get?token=T&...&active=1&storeId=S. A non-empty
     * id takes precedence and suppresses name and country. Otherwise first and last name are
     * joined with one space, so "Ana" and "Ruiz" give name "Ana Ruiz"; a lone last name is used
     * alone, and country is added when non-empty. The token is appended without encoding, other
     * values through Util.encodeUrl.
     */
    public static ArrayList<Customer> getCustomers(int timeoutMillis, int readTimeoutMillis, String server, String clientSecret, Customer customer) throws Exception { 
        StringBuilder path = new StringBuilder();
        path.append("winecard/customer/get");
        path.append("?token=");
        path.append(getToken(timeoutMillis, readTimeoutMillis, server, clientSecret));
        if (customer.getId() != null && !customer.id.isEmpty()) {
            path.append("&id=");
            path.append(Util.encodeUrl(customer.getId()));
        } else {
            String name = null;
            if (customer.getFirstName() != null && !customer.firstName.isEmpty()) {
                name = customer.getFirstName();
            }
            if (customer.getLastName() != null && !customer.lastName.isEmpty()) {
                if (name != null) {
                    name += " " +  customer.getLastName();
                } else {
                    name = customer.getLastName();                    
                }
            }
            if (name != null) {
                path.append("&name=");
                path.append(Util.encodeUrl(name));
            }
            if (customer.getCountry() != null && !customer.country.isEmpty()) {
                path.append("&country=");
                path.append(Util.encodeUrl(customer.getCountry()));
            }
        }
        // active=1 and the cached storeId are always appended, after whichever filters were chosen
        // above.
        path.append("&active=1");
        path.append("&storeId=");
        path.append(Util.encodeUrl(storeId));
        SearchCustomerResponse response = get(timeoutMillis, readTimeoutMillis, server, path.toString(), SearchCustomerResponse.class);
        // Any failed search raises the same fixed message, not the server's error.
        if (!response.isOk()) {
            throw new Exception("Search failed.");
        }
        return response.getCustomers();
    }

    public static void add(int timeoutMillis, int readTimeoutMillis, String server, String clientSecret, Customer customer) throws Exception {
        CustomerRequest request = new CustomerRequest();
        request.setToken(getToken(timeoutMillis, readTimeoutMillis, server, clientSecret));
        request.setCustomer(customer);
        AddCustomerResponse response = post(timeoutMillis, readTimeoutMillis, server, "winecard/customer/add", request, AddCustomerResponse.class);
        if (!response.isOk()) {
            throw new Exception(response.getError() != null && !response.getError().isEmpty() ? response.getError(): response.getMessage());
        }
        // Copies the server-assigned id and storeId back into the caller's customer object.
        customer.setId(response.getCustomer().getId());
        customer.setStoreId(response.getCustomer().getStoreId());
    }
    
    public static void update(int timeoutMillis, int readTimeoutMillis, String server, String clientSecret, Customer customer) throws Exception {
        CustomerRequest request = new CustomerRequest();
        request.setToken(getToken(timeoutMillis, readTimeoutMillis, server, clientSecret));
        request.setCustomer(customer);
        AddCustomerResponse response = post(timeoutMillis, readTimeoutMillis, server, "winecard/customer/update", request, AddCustomerResponse.class);
        if (!response.isOk()) {
            throw new Exception(response.getError() != null && !response.getError().isEmpty() ? response.getError(): response.getMessage());
        }
    }
    
    /**
     * Same query building as getCustomers, against the employee endpoint and returning the decoded
     * employees.
     */
    public static ArrayList<Employee> getEmployees(int timeoutMillis, int readTimeoutMillis, String server, String clientSecret, Employee employee) throws Exception { 
        StringBuilder path = new StringBuilder();
        path.append("winecard/employee/get");
        path.append("?token=");
        path.append(getToken(timeoutMillis, readTimeoutMillis, server, clientSecret));
        if (employee.getId() != null && !employee.id.isEmpty()) {
            path.append("&id=");
            path.append(Util.encodeUrl(employee.getId()));
        } else {
            String name = null;
            if (employee.getFirstName() != null && !employee.firstName.isEmpty()) {
                name = employee.getFirstName();
            }
            if (employee.getLastName() != null && !employee.lastName.isEmpty()) {
                if (name != null) {
                    name += " " +  employee.getLastName();
                } else {
                    name = employee.getLastName();                    
                }
            }
            if (name != null) {
                path.append("&name=");
                path.append(Util.encodeUrl(name));
            }
            if (employee.getCountry() != null && !employee.country.isEmpty()) {
                path.append("&country=");
                path.append(Util.encodeUrl(employee.getCountry()));
            }
        }
        path.append("&active=1");
        path.append("&storeId=");
        path.append(Util.encodeUrl(storeId));
        SearchEmployeeResponse response = get(timeoutMillis, readTimeoutMillis, server, path.toString(), SearchEmployeeResponse.class);
        if (!response.isOk()) {
            throw new Exception("Search failed.");
        }
        return response.getEmployees();
    }
   
    public static void add(int timeoutMillis, int readTimeoutMillis, String server, String clientSecret, Employee employee) throws Exception {
        EmployeeRequest request = new EmployeeRequest();
        request.setToken(getToken(timeoutMillis, readTimeoutMillis, server, clientSecret));
        request.setEmployee(employee);
        AddEmployeeResponse response = post(timeoutMillis, readTimeoutMillis, server, "winecard/employee/add", request, AddEmployeeResponse.class);
        if (!response.isOk()) {
            throw new Exception(response.getError() != null && !response.getError().isEmpty() ? response.getError(): response.getMessage());
        }
        // As with the customer add, the caller's employee receives the server-assigned id and
        // storeId.
        employee.setId(response.getEmployee().getId());
        employee.setStoreId(response.getEmployee().getStoreId());
    }
    
    public static void update(int timeoutMillis, int readTimeoutMillis, String server, String clientSecret, Employee employee) throws Exception {
        EmployeeRequest request = new EmployeeRequest();
        request.setToken(getToken(timeoutMillis, readTimeoutMillis, server, clientSecret));
        request.setEmployee(employee);
        AddCustomerResponse response = post(timeoutMillis, readTimeoutMillis, server, "winecard/employee/update", request, AddCustomerResponse.class);
        if (!response.isOk()) {
            throw new Exception(response.getError() != null && !response.getError().isEmpty() ? response.getError(): response.getMessage());
        }
    }

    /**
     * The countries list needs only the token, no store id.
     */
    public static ArrayList<Country> getCountries(int timeoutMillis, int readTimeoutMillis, String server, String clientSecret) throws Exception { 
        CountriesResponse response = get(timeoutMillis, readTimeoutMillis, server, "winecard/countries?token=" + getToken(timeoutMillis, readTimeoutMillis, server, clientSecret), CountriesResponse.class);
        if (!response.isOk()) {
            throw new Exception("Search failed.");
        }
        return response.getCountries();
    }
    
    /**
     * restart and shutdown need no token and clear the cached token only when the server reports
     * success; storeId is kept.
     */
    public static boolean restart(int timeoutMillis, int readTimeoutMillis, String server) throws Exception { 
        WineRestResponse response = get(timeoutMillis, readTimeoutMillis, server, "application/restart", WineRestResponse.class);
        if (response.isOk()) {
            token = null;
        }
        return response.isOk();
    }
    
    public static boolean shutdown(int timeoutMillis, int readTimeoutMillis, String server) throws Exception { 
        WineRestResponse response = get(timeoutMillis, readTimeoutMillis, server, "application/shutdown", WineRestResponse.class);
        if (response.isOk()) {
            token = null;
        }
        return response.isOk();
    }
    
    /**
     * Returns null for null input, otherwise the MD5 of the string's default-charset bytes as hex,
     * padded to 32 characters.
     */
    public static String md5(String s) {
        String ret = s;
        if (s != null) {
            byte[] b = s.getBytes();
            // The lock keeps concurrent callers from interleaving update and doFinal on the shared
            // digest; doFinal also resets it for the next call.
            synchronized (md) {
                md.update(b, 0, b.length);
                byte[] res = new byte[md.getDigestSize()];
                md.doFinal(res, 0);
                // Signum 1 makes the digest read as a non-negative number, but toString(16) drops
                // leading zeros, so a first byte of 0x0a yields 31 characters until the padding
                // below restores 32.
                s = (new BigInteger(1, res)).toString(16);
                // left-pad the hex digest to 32 characters
                while (s.length() < 32) {
                    s = "0" + s;
                }
            }
            ret = s;
        }
        return ret;
    }
}
