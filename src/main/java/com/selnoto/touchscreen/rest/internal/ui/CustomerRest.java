/*
 * Routes customer requests from the touchscreen UI to handlers that mostly call the store's REST
 * server and wrap the result in a UI response message. handleRequest reads the path tokens that
 * follow the customer prefix. No token lists customers (GET) or saves one (PUT). A single token is
 * either one of the keywords balance, emailCard and printCard, or a customer id. A second token
 * after an id picks a per-customer action. Most handlers follow one pattern: a request with the
 * configured connect and read timeouts and basic auth of store id and the SelnotoOne UDID, a JSON
 * parse on success, and otherwise the fetch status passed straight back.
 */
package com.selnoto.touchscreen.rest.internal.ui;

import com.codename1.io.Log;
import com.codename1.io.URL;
import com.codename1.io.Util;
import com.codename1.io.rest.Rest;
import com.codename1.l10n.SimpleDateFormat;
import com.codename1.util.regex.StringReader;
import com.selnoto.LoyaltyPromotion;
import com.selnoto.Reports;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappableList;
import com.selnoto.db.MappableMap;
import com.selnoto.db.MappingFactory;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.one.SelnotoOne;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.FetchResult;
import com.selnoto.touchscreen.IntegrationManager;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.ObjectMapper;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.PrinterConnection;
import com.selnoto.touchscreen.Receipt;
import com.selnoto.touchscreen.RestClient;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.ui.Deposit;
import com.selnoto.util.Status;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Holds no state of its own: every member is static, and each handler gets the store and terminal
 * it needs as arguments, so the only shared state is whatever the called helpers keep.
 */
public class CustomerRest {
    
    /**
     * Returns null when the path and HTTP method match no route, for example a POST to customer/42
     * or an unknown action word, so the caller must handle a null response. The keywords balance,
     * emailCard and printCard are tested before the id branch, so an id equal to one of these
     * words never reaches the per-customer actions.
     */
    public static UIResponseEventMessage handleRequest(UIRequestEventMessage message, Store store, Terminal terminal, StringTokenizer tokenizer) throws Exception {
        UIResponseEventMessage responseEventMessage = null;        
        // With no token left after the prefix the request targets the whole collection: GET lists
        // and PUT saves, and any other method gets null.
        if (tokenizer.hasMoreElements()) {
            String id = tokenizer.nextToken();
            // balance/<depositId> finds the customer through a deposit rather than by customer id;
            // without the second token, or for a non-GET, nothing is returned.
            if (id.equals("balance")) {
                if (tokenizer.hasMoreTokens() && message.isGet()) {
                    responseEventMessage = getBalanceByDepositId(message, store, terminal, tokenizer.nextToken());
                }
            } else if (id.equals("emailCard")) {
                // emailCard and printCard take the customer from the posted body, not from the
                // path, so only a POST is accepted.
                if (message.isPost()) {
                    responseEventMessage = emailCustomerCard(message, store, terminal);
                }
            } else if (id.equals("printCard")) {
                if (message.isPost()) {
                    responseEventMessage = printCustomerCard(message, store, terminal);
                }
            } else if (tokenizer.hasMoreElements()) {
                String action = tokenizer.nextToken();
                switch (action) {
                    case "orders":
                        if (message.isGet()) {
                            responseEventMessage = getOrders(message, store, id);
                        }
                        break;
                    case "balance":
                        if (message.isGet()) {
                            responseEventMessage = getBalance(message, store, terminal, id);
                        }
                        break;
                    case "transfer":
                        if (message.isPost()) {
                            responseEventMessage = transfer(message, store, terminal, id);
                        }
                        break;
                    case "enroll":
                        // enroll needs a third token holding the promotion id; without it the case
                        // breaks out and the request gets a null response.
                        if (tokenizer.hasMoreElements() && message.isGet()) {
                            responseEventMessage = enrollPromotion(message, store, id, tokenizer.nextToken()); 
                        }
                        break;
                    case "promotions":
                        if (message.isGet()) {
                            responseEventMessage = getLoyaltyPromotions(message, store, id);
                        }
                        break;                        
                    case "promoReport":
                        // promoReport also needs the promotion id as a third token, with the same
                        // null response when it is absent.
                        if (tokenizer.hasMoreElements() && message.isGet()) {
                            responseEventMessage = getLoyaltyPromotionReport(message, store, id, tokenizer.nextToken()); 
                        }
                        break;
                    case "clearMessage":
                        if (message.isGet()) {
                            responseEventMessage = clearMessage(message, store, id);
                        }
                        break;
                }            
            } else if (message.isGet()) {
                responseEventMessage = getCustomer(message, store, id);
            }
        } else if (message.isGet()) { 
            responseEventMessage = getCustomers(message, store);
        } else if (message.isPut()) {
            responseEventMessage = writeCustomer(message, store);
        }  
        return responseEventMessage;
    }
    

    /**
     * Prints the posted customer's card on the configured receipt printer, using the configured
     * chars per line and trailing blank lines. Connect and print failures are logged and turned
     * into an error status instead of being thrown, so the UI always gets a status for a Customer
     * body.
     */
    private static UIResponseEventMessage printCustomerCard(UIRequestEventMessage message, Store store, Terminal terminal) throws Exception {
        UIResponseEventMessage responseEventMessage;
        
        if (message.getMappable() instanceof Customer) {
            Status status = new Status();
            Customer customer = (Customer)message.getMappable();

            // The connection is created outside the try so that the finally block can close it
            // even when connect itself fails.
            PrinterConnection connection = new PrinterConnection(); 
            try {
                connection.connect(Configuration.getPrinterConnectionType(), Configuration.getPrinterUrl());
                OutputStream outputStream = connection.getOutputStream();
                Receipt.printCustomerCard(connection.getPrinter(), outputStream, store, customer, Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterTrailingBlankLines());                
            } catch (Exception ex) {
                Log.e(ex);
                status.setError(true);
            } finally {
                // A failure while closing is only logged, so it cannot replace the print outcome
                // already recorded in status.
                try {
                    connection.close();
                } catch (Exception exception) {
                    Log.e(exception);
                }
            }  
            
            responseEventMessage = Application.generateResponseMessage(message, status);            
        } else {
            // A body that is not a touchscreen Customer gets the fixed error status "Invalid
            // request."
            responseEventMessage = Application.generateResponseMessage(message, Application.generateErrorStatus("Invalid request."));           
        }                
        
        return responseEventMessage;
    }
    
    /**
     * Asks the web server to email the customer's card by sending a GET to a receipt email page
     * with store id, UDID, customer name, card number and email address as query parameters.
     * Errors of any kind are logged and reported as an error status with no message.
     */
    private static UIResponseEventMessage emailCustomerCard(UIRequestEventMessage message, Store store, Terminal terminal) throws Exception {
        UIResponseEventMessage responseEventMessage;
        
        if (message.getMappable() instanceof Customer) {
            Status status = new Status();
            Customer customer = (Customer)message.getMappable();

            try {
                // The base URL is chosen by matching the configured server URL against two known
                // hosts; any other server URL falls back to a local server base, so the email page
                // must be served there in that setup.
                String url = RestClient.getServerUrl();
                if (url.contains("secure.pos-cloud.example")) {
                    url = "https://secure.pos-cloud.example/";
                } else if (url.contains("development.pos-cloud.example")) {
                    url = "https://development.pos-cloud.example/";        
                } else {
                    url = "http://localhost:8080/";
                }
                
                StringBuilder urlBuffer = new StringBuilder();
                urlBuffer.append(url);
                urlBuffer.append("ReceiptEmail.jsp");        
                urlBuffer.append("?store_id=");
                // The store id here is read from Manager.getStore(), while the card number below
                // is resolved against the store argument.
                urlBuffer.append(Manager.getStore().getId());
                urlBuffer.append("&uid=");
                // Each value is URL-encoded so that spaces or ampersands cannot split the query; a
                // customer name containing '&' still arrives as one customerName parameter.
                urlBuffer.append(Util.encodeUrl(SelnotoOne.getUdid()));            
                urlBuffer.append("&customerName=");
                urlBuffer.append(Util.encodeUrl(customer.getName()));
                urlBuffer.append("&cardNumber=");
                urlBuffer.append(Util.encodeUrl(customer.getCardNumber(store)));
                urlBuffer.append("&email=");
                urlBuffer.append(Util.encodeUrl(customer.getEmailAddress()));
                
                // The whole request is carried in the URL, so no body is written; only opening the
                // input stream below sends it.
                URL receiptURL = new URL(urlBuffer.toString());
                URL.URLConnection connection = receiptURL.openConnection();        
                // Opening the stream triggers the request; the response body is not needed
                try (InputStream inputStream = connection.getInputStream()) {                    
                }
            } catch (Exception exception) {                
                // The caught exception is logged but its message is not copied into status, so the
                // UI sees only the error flag.
                Log.e(exception);
                status.setError(true);
            } 
                  
            responseEventMessage = Application.generateResponseMessage(message, status);            
        } else {
            responseEventMessage = Application.generateResponseMessage(message, Application.generateErrorStatus("Invalid request."));           
        }                
                        
        return responseEventMessage;
    }
    
    /**
     * Fetches one customer by id and maps the JSON body to com.selnoto.Customer through a
     * MappingFactoryAdapter that is given the store for all three of its constructor arguments.
     */
    private static UIResponseEventMessage getCustomer(UIRequestEventMessage message, Store store, String id) throws Exception {
        UIResponseEventMessage responseEventMessage;
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();                        
        FetchResult fetchResult = FetchResult.fetchAsString(Rest.get(RestClient.getServerUrl(store) + "/customer/" + id)
                    .timeout(connectTimeout)
                    .readTimeout(readTimeout)
                    .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid())
                    .jsonContent(), connectTimeout, readTimeout);
        if (fetchResult.getStatus().isSuccess()) {
            try {
                MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
                Map map = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(fetchResult.getResponseData()));
                responseEventMessage = Application.generateResponseMessage(message, factory.create(com.selnoto.Customer.class, map));
            } catch (Exception ex) {
                // Parse or mapping errors become an error Status with code 0 and the exception
                // message, so they never leave this method as exceptions.
                responseEventMessage = Application.generateResponseMessage(message, new Status(true, 0, ex.getMessage()));
            }
        } else {
            responseEventMessage = Application.generateResponseMessage(message, fetchResult.getStatus());
        }    
        return responseEventMessage;
    }
    
    /**
     * Lists customers by forwarding the incoming request's query string to the server unchanged
     * and mapping each returned element to com.selnoto.Customer.
     */
    private static UIResponseEventMessage getCustomers(UIRequestEventMessage message, Store store) throws Exception {
        UIResponseEventMessage responseEventMessage;
        // Only the query part of the UI URL is kept; a UI request ending in ?name=smith becomes
        // /customer?name=smith on the server, and a missing or empty query gives plain /customer.
        String url = new com.codename1.io.URL(message.getUrl()).getQuery();
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();                         
        FetchResult fetchResult = FetchResult.fetchAsString(Rest.get(RestClient.getServerUrl(store) + "/customer" + (url != null && !url.isEmpty() ? "?" + url : ""))
                    .timeout(connectTimeout)
                    .readTimeout(readTimeout)
                    .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid())
                    .jsonContent(), connectTimeout, readTimeout);
        if (fetchResult.getStatus().isSuccess()) {
            try {
                Map map = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(fetchResult.getResponseData()));
                ArrayList<com.selnoto.Customer> customers = new ArrayList<>();
                // The server wraps the list under root; when root is absent the reply is an empty
                // list rather than an error.
                if (map.get("root") != null) {
                    MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
                    // The cast assumes root is a list whose elements are maps; anything else
                    // throws and is reported through the catch below.
                    for (Map m : (ArrayList<Map>)map.get("root")) {
                        com.selnoto.Customer customer = factory.create(com.selnoto.Customer.class, m);   
                        customers.add(customer);
                    }
                }
                responseEventMessage = Application.generateResponseMessage(message, customers);
            } catch (Exception ex) {
                responseEventMessage = Application.generateResponseMessage(message, new Status(true, 0, ex.getMessage()));
            }
        } else {
            responseEventMessage = Application.generateResponseMessage(message, fetchResult.getStatus());
        }
        return responseEventMessage;
    }
    
    /**
     * Returns the promotion report rows as raw maps, without mapping them to objects. There is no
     * catch here, so a parse failure or a missing root propagates as an exception to the caller of
     * handleRequest.
     */
    private static UIResponseEventMessage getLoyaltyPromotionReport(UIRequestEventMessage message, Store store, String customerId, String promotionId) throws Exception {
        MappableList promotions;
        UIResponseEventMessage responseEventMessage;
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();                        
        FetchResult fetchResult = FetchResult.fetchAsString(Rest.get(RestClient.getServerUrl(store) + "/customer/" + customerId + "/promoReport/" + promotionId)
                    .timeout(connectTimeout)
                    .readTimeout(readTimeout)
                    .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid())
                    .jsonContent(), connectTimeout, readTimeout);
        if (fetchResult.getStatus().isSuccess()) {
            Map map = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(fetchResult.getResponseData()));
            // The root list is copied into a new ArrayList before being wrapped, so the response
            // holds its own list rather than the parser's.
            promotions = new MappableList(new ArrayList<>((List)map.get("root")));
            responseEventMessage = Application.generateResponseMessage(message, promotions);
        } else {
            responseEventMessage = Application.generateResponseMessage(message, fetchResult.getStatus());
        }    
        return responseEventMessage;        
    }      
    
    /**
     * Enrolment is triggered with a GET to customer/<id>/enroll/<promotionId>. The response body
     * is ignored, and only the fetch status is returned, successful or not.
     */
    private static UIResponseEventMessage enrollPromotion(UIRequestEventMessage message, Store store, String customerId, String promotionId) throws Exception {
        Status status;
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();                        
        FetchResult fetchResult = FetchResult.fetchAsString(Rest.get(RestClient.getServerUrl(store) + "/customer/" + customerId + "/enroll/" + promotionId)
                    .timeout(connectTimeout)
                    .readTimeout(readTimeout)
                    .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid())
                    .jsonContent(), connectTimeout, readTimeout);
        status = fetchResult.getStatus();
        return Application.generateResponseMessage(message, status);        
    }  
    
    /**
     * Fetches the customer's promotions and maps them into a Promotions object with separate
     * enrolled and available lists; parse errors propagate to the caller.
     */
    private static UIResponseEventMessage getLoyaltyPromotions(UIRequestEventMessage message, Store store, String customerId) throws Exception {
        Promotions promotions;
        UIResponseEventMessage responseEventMessage;
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();                        
        FetchResult fetchResult = FetchResult.fetchAsString(Rest.get(RestClient.getServerUrl(store) + "/customer/" + customerId + "/promotions")
                    .timeout(connectTimeout)
                    .readTimeout(readTimeout)
                    .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid())
                    .jsonContent(), connectTimeout, readTimeout);
        if (fetchResult.getStatus().isSuccess()) {
            MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
            Map map = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(fetchResult.getResponseData()));
            promotions = new Promotions();
            // read fills only the lists whose keys are present, so the UI can tell an absent list
            // (null) from an empty one.
            promotions.read(factory, map);
            responseEventMessage = Application.generateResponseMessage(message, promotions);
        } else {
            responseEventMessage = Application.generateResponseMessage(message, fetchResult.getStatus());
        }    
        return responseEventMessage;        
    }      
    
    /**
     * Clears the customer's message on the server with a GET and returns the parsed JSON reply as
     * a MappableMap without further mapping.
     */
    private static UIResponseEventMessage clearMessage(UIRequestEventMessage message, Store store, String customerId) throws Exception {
        UIResponseEventMessage responseEventMessage;
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();                        
        FetchResult fetchResult = FetchResult.fetchAsString(Rest.get(RestClient.getServerUrl(store) + "/customer/" + customerId + "/clearMessage")
                    .timeout(connectTimeout)
                    .readTimeout(readTimeout)
                    .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid())
                    .jsonContent(), connectTimeout, readTimeout);
        if (fetchResult.getStatus().isSuccess()) {
            Map map = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(fetchResult.getResponseData()));
            MappableMap mappable = new MappableMap(map);
            responseEventMessage = Application.generateResponseMessage(message, mappable);
        } else {
            responseEventMessage = Application.generateResponseMessage(message, fetchResult.getStatus());
        }    
        return responseEventMessage;
    }
    
    /**
     * Fetches the customer by id, then builds a text balance report from it. When mapping yields
     * null the reply is an empty list, not an error, and any exception becomes an error status
     * with code 0.
     */
    private static UIResponseEventMessage getBalance(UIRequestEventMessage message, Store store, Terminal terminal, String id) throws Exception {
        UIResponseEventMessage responseEventMessage;
        
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();                        
        FetchResult fetchResult = FetchResult.fetchAsString(Rest.get(RestClient.getServerUrl(store) + "/customer/" + id)
                    .timeout(connectTimeout)
                    .readTimeout(readTimeout)
                    .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid())
                    .jsonContent(), connectTimeout, readTimeout);
        if (fetchResult.getStatus().isSuccess()) {
            try {                
                ArrayList<String> balance = new ArrayList<>();
                MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
                Map map = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(fetchResult.getResponseData()));                    
                com.selnoto.Customer customer = factory.create(com.selnoto.Customer.class, map);
                if (customer != null) {
                    // The report reads the monetary balance and loyalty points separately from the
                    // fetched customer; see getBalanceReport.
                    balance = getBalanceReport(store, terminal, customer);
                }
                responseEventMessage = Application.generateResponseMessage(message, new MappableList(balance));
            } catch (Exception ex) {
                responseEventMessage = Application.generateResponseMessage(message, new Status(true, 0, ex.getMessage()));
            }
        } else {
            responseEventMessage = Application.generateResponseMessage(message, fetchResult.getStatus());
        }       
        
        return responseEventMessage;
    }
    
    /**
     * Resolves a deposit to its customer and then delegates to getBalance, so a successful lookup
     * makes two server round trips and returns getBalance's response unchanged.
     */
    private static UIResponseEventMessage getBalanceByDepositId(UIRequestEventMessage message, Store store, Terminal terminal, String id) throws Exception {
        UIResponseEventMessage responseEventMessage;
        
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();                        
        FetchResult fetchResult = FetchResult.fetchAsString(Rest.get(RestClient.getServerUrl(store) + "/deposit/" + id)
                    .timeout(connectTimeout)
                    .readTimeout(readTimeout)
                    .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid())
                    .jsonContent(), connectTimeout, readTimeout);
        if (fetchResult.getStatus().isSuccess()) {
            try {                
                ArrayList<String> balance = new ArrayList<>();
                MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
                Map map = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(fetchResult.getResponseData()));                    
                // A null parse result gives an empty report list instead of a second request.
                if (map != null) {
                    // The deposit's customer field is used as the customer id in getBalance's URL.
                    responseEventMessage = getBalance(message, store, terminal, factory.getString(map, "customer"));
                } else {
                    responseEventMessage = Application.generateResponseMessage(message, new MappableList(balance));
                }
           } catch (Exception ex) {
                // Errors thrown here, and any exception that escapes the nested getBalance call,
                // become an error status with code 0.
                responseEventMessage = Application.generateResponseMessage(message, new Status(true, 0, ex.getMessage()));
            }
        } else {
            responseEventMessage = Application.generateResponseMessage(message, fetchResult.getStatus());
        }       
        
        return responseEventMessage;
    }
    
    
    /**
     * Builds the report as a list of text lines: a header, the current date and time, the customer
     * name when present, the points balance, the monetary balance when present, and a footer.
     * Blank strings separate the sections.
     */
    private static ArrayList<String> getBalanceReport(Store store, Terminal terminal, com.selnoto.Customer customer) throws Exception {
        ArrayList<String> report = new ArrayList<>();
        // The pattern gives an abbreviated month, the day without zero padding, the four-digit
        // year, then 24-hour time with seconds.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("MMM d yyyy - HH:mm:ss");

        // Customer.getBalance may return null; in that case the Balance line and the blank line
        // before it are left out.
        Long balance = Customer.getBalance(store, customer.getId());

        // The line widths come from terminal or store parameters, with defaults of 42 and 56.
        // Reports.addLine receives both the normal and the small width for each line it lays out.
        int printerCharsPerLine = com.selnoto.Configuration.getIntegerParam(terminal, store, "TS_RECEIPT_PRINTER_CHARS_PER_LINE", 42);      
        int printerCharsPerLineSmall = com.selnoto.Configuration.getIntegerParam(terminal, store, "TS_RECEIPT_PRINTER_CHARS_PER_LINE_SMALL", 56);      
        
        report.add ("------ CUSTOMER BALANCE ------");
        report.add ("");
        report.add ("DATE: " + dateFormatter.format(new Date()));
        if (customer.getName() != null) {
            report.add ("");
            report.add (customer.getName());
        }
        report.add ("");

        // Loyalty points are converted to a string before layout, while the balance below is
        // passed as a long.
        Reports.addLine(report, "Points Balance: ", String.valueOf(customer.getLoyaltyPoints(store)), 0, printerCharsPerLine, printerCharsPerLineSmall);

        if (balance != null) {
            report.add ("");
            Reports.addLine(report, "Balance: ", balance.longValue(), 0, printerCharsPerLine, printerCharsPerLineSmall);
        }
        
        report.add ("");
        report.add ("------ END ------");
        return report;
    }

    /**
     * Transfers balance to or from a customer and needs the ADD_BALANCE_DEPOSITS permission. On
     * denial, isGranted fills status, and that status is returned. When permission is granted but
     * the body is not a Deposit, the method returns null.
     */
    private static UIResponseEventMessage transfer(UIRequestEventMessage message, Store store, Terminal terminal, String id) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        Status status = new Status();
        if(message.isGranted(store, "ADD_BALANCE_DEPOSITS", status)) {
            if (message.getMappable() instanceof Deposit) {
                Deposit deposit = (Deposit)message.getMappable();
                // The path id is parsed as a long, so a non-numeric id throws
                // NumberFormatException out of the handler. Status is passed in and filled by
                // Customer.transfer, then returned as is.
                Customer.transfer(store, terminal, Manager.getUser(), deposit.getCustomerId(), Long.parseLong(id), deposit.getAmount(), deposit.getReference(), status);
                responseEventMessage = Application.generateResponseMessage(message, status);
            }
        } else {
            responseEventMessage = Application.generateResponseMessage(message, status);
        }
        return responseEventMessage;
    }
    
    /**
     * Returns the customer's orders as the raw maps under root, unmapped. Parse errors are not
     * caught and propagate to the caller.
     */
    private static UIResponseEventMessage getOrders(UIRequestEventMessage message, Store store, String id) throws Exception {
        Status status;
        UIResponseEventMessage responseEventMessage;
        
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();                
        FetchResult fetchResult = FetchResult.fetchAsString(Rest.get(RestClient.getServerUrl(store) + "/customer/" + id + "/orders")
                .timeout(connectTimeout)
                .readTimeout(readTimeout)
                .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid())
                .jsonContent(), connectTimeout, readTimeout);
        if (fetchResult.getStatus().isSuccess()) {
            Map map = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(fetchResult.getResponseData()));
            // root is passed to MappableList as it stands, without a null check.
            MappableList mappableList = new MappableList((List)map.get("root"));
            responseEventMessage = Application.generateResponseMessage(message, mappableList);
        } else {
            status = fetchResult.getStatus();
            responseEventMessage = Application.generateResponseMessage(message, status);
        }    
        return responseEventMessage;        
    }
    
    /**
     * Saves the posted customer with a PUT to the store server. When the store uses the
     * integration checked below, it first creates or updates the customer in that external
     * service; any failure there sets an error status and skips the server save entirely.
     */
    private static UIResponseEventMessage writeCustomer(UIRequestEventMessage message, Store store) throws Exception {
        UIResponseEventMessage responseEventMessage;
        
        if (message.getMappable() instanceof com.selnoto.Customer) {
            Status status = new Status();
            com.selnoto.Customer customer = (com.selnoto.Customer)message.getMappable();

            // The flag is read once, so all of the external-service work below happens only when
            // it is true.
            boolean useWineEmotionRest = IntegrationManager.useWineEmotionRest(store);
            IntegrationManager.useEBeer(store);
            if (useWineEmotionRest) {
                try {                                             
                    int connectTimeout = Configuration.getSocketConnectTimeout();
                    int readTimeout = Configuration.getSocketReadTimeout();                        
                    String accessToken = Configuration.getParam("WINE_EMOTION_REST_PASSWORD");                    
                    com.selnoto.touchscreen.wineemotion.Customer wineEmotionCustomer = new com.selnoto.touchscreen.wineemotion.Customer();

                    // connect is called before any add, update or store id lookup and is given the
                    // same timeouts and access token.
                    com.selnoto.touchscreen.wineemotion.RestClient.connect(connectTimeout, readTimeout, com.selnoto.touchscreen.wineemotion.RestClient.getUrl(), accessToken);

                    wineEmotionCustomer.setFirstName(customer.getFirstName());
                    wineEmotionCustomer.setLastName(customer.getLastName());
                    wineEmotionCustomer.setAddress(customer.getAddress());
                    wineEmotionCustomer.setCity(customer.getCity());                    
                    wineEmotionCustomer.setZip(customer.getPostalCode());
                    wineEmotionCustomer.setRegion(customer.getState());
                    // The country is always sent as "US", whatever the customer record holds.
                    wineEmotionCustomer.setCountry("US");
                    wineEmotionCustomer.setPhone(customer.getHomeNumber());
                    wineEmotionCustomer.setMobile(customer.getCellNumber());
                    wineEmotionCustomer.setEmail(customer.getEmailAddress());
                    // The store id for the external record comes from that service itself, at the
                    // cost of one extra call before add or update.
                    wineEmotionCustomer.setStoreId(com.selnoto.touchscreen.wineemotion.RestClient.getStoreId(connectTimeout, readTimeout, accessToken));

                    // No WINE_EMOTION_OWNER_ID param means the customer has no external record
                    // yet. It is added, and the returned id is stored both as that param and as
                    // the card number, so the PUT below saves the link.
                    if (customer.getParam("WINE_EMOTION_OWNER_ID") == null) {
                        // With dummy accounts enabled, missing names are filled with a timestamp and later replaced by the assigned id
                        boolean firstNameCardNumber = false;
                        boolean lastNameCardNumber = false;
                        // The dummy-account flag is parsed with Boolean.parseBoolean, so only a
                        // case-insensitive "true" enables it. With the flag on and a blank first
                        // name, the name is sent as the current millisecond count, then replaced
                        // by the assigned id and sent again with update.
                        if (Boolean.parseBoolean(store.getParam("WINE_EMOTION_DUMMY_CUSTOMER_ACCOUNT"))) {
                            long now = System.currentTimeMillis();
                            if (wineEmotionCustomer.getFirstName() == null || wineEmotionCustomer.getFirstName().isEmpty()) {
                                wineEmotionCustomer.setFirstName(Long.toString(now));
                                firstNameCardNumber = true;
                            }
                            if (wineEmotionCustomer.getLastName() == null || wineEmotionCustomer.getLastName().isEmpty()) {
                                wineEmotionCustomer.setLastName(Long.toString(now));
                                lastNameCardNumber = true;
                            }
                        }                        
                        com.selnoto.touchscreen.wineemotion.RestClient.add(connectTimeout, readTimeout, com.selnoto.touchscreen.wineemotion.RestClient.getUrl(), accessToken, wineEmotionCustomer);                        
                        customer.addParam("WINE_EMOTION_OWNER_ID", wineEmotionCustomer.getId());
                        customer.setCardNumber(store, wineEmotionCustomer.getId());
                        // The second call exists only because the id is known only after add; the
                        // local customer receives the same id-based names so both records match.
                        if (firstNameCardNumber || lastNameCardNumber) {
                            if (firstNameCardNumber) {
                                customer.setFirstName(wineEmotionCustomer.getId());
                                wineEmotionCustomer.setFirstName(wineEmotionCustomer.getId());
                            }
                            if (lastNameCardNumber) {
                                customer.setLastName(wineEmotionCustomer.getId());
                                wineEmotionCustomer.setLastName(wineEmotionCustomer.getId());
                            }                            
                            com.selnoto.touchscreen.wineemotion.RestClient.update(connectTimeout, readTimeout,
                                    com.selnoto.touchscreen.wineemotion.RestClient.getUrl(), accessToken, wineEmotionCustomer);                            
                        }
                    } else {                    
                        // An existing link is updated in place under the stored owner id; the card
                        // number is left unchanged.
                        wineEmotionCustomer.setId(customer.getParam("WINE_EMOTION_OWNER_ID"));
                        com.selnoto.touchscreen.wineemotion.RestClient.update(connectTimeout, readTimeout,
                                com.selnoto.touchscreen.wineemotion.RestClient.getUrl(), accessToken, wineEmotionCustomer);                
                    }                    
                } catch (Exception ex) {
                    // The exception and its message are kept on status, and the status branch
                    // below is skipped, so the failure reaches the UI without a server save.
                    status.setError(true);
                    status.setMessage(ex.getMessage());
                    status.setException(ex);
                }
            }
            responseEventMessage = null;
            if (status.isSuccess()) {
                // If an order is currently open, the order manager processes it before the
                // customer is sent.
                if (Manager.getOrderManager().getOrder() != null) {
                    Manager.getOrderManager().process(true);
                }
                ObjectMapper objectMapper = ObjectMapperProvider.getDefaultMapper();    
                int connectTimeout = Configuration.getSocketConnectTimeout();
                int readTimeout = Configuration.getSocketReadTimeout();                                        
                // The body is the customer serialized by the default mapper, including any owner
                // id, card number and names set above.
                FetchResult fetchResult = FetchResult.fetchAsString(Rest.put(RestClient.getServerUrl(store) + "/customer")
                            .timeout(connectTimeout)
                            .readTimeout(readTimeout)
                            .body(objectMapper.writeValueAsString(customer))
                            .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid())
                            .jsonContent(), connectTimeout, readTimeout);
                // A 409 response carries the already existing duplicate customer
                if (fetchResult.getStatus().isSuccess() || (fetchResult.getResponse() != null && 
                        fetchResult.getResponse().getResponseCode() == 409)) {               
                    try {
                        MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
                        com.selnoto.Customer c = factory.create(com.selnoto.Customer.class, ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(fetchResult.getResponseData())));
                        // Only code 200 returns the mapped customer. Every other code that reaches
                        // here, including 409, takes the duplicate path: a localized message with
                        // the found customer's name, plus that customer attached to the status.
                        if (fetchResult.getResponse().getResponseCode() == 200) {
                            responseEventMessage = Application.generateResponseMessage(message, c);
                        } else {
                            String m = Selnoto.getResourceBundle().getString("DUP_CUSTOMER_FOUND", new String[] {c.getName()});
                            status.setMessage(m);
                            status.setStatus(c);
                            responseEventMessage = null;
                        }
                    } catch (Exception ex) {
                        // A failure while parsing or mapping the reply replaces status with a new
                        // error status, and the partial message set above is dropped.
                        status = new Status(true, 0, ex.getMessage());
                        responseEventMessage = null;
                    }
                } else {
                    status = fetchResult.getStatus();
                    responseEventMessage = null;
                }
            }                
            // A null response at this point means the outcome is only a status: an
            // external-service error, a duplicate, or a failed PUT.
            if (responseEventMessage == null) {
                responseEventMessage = Application.generateResponseMessage(message, status);
            }
                        
        } else {
            // A body that is not a com.selnoto.Customer gets the fixed error status "Invalid
            // request."
            responseEventMessage = Application.generateResponseMessage(message, Application.generateErrorStatus("Invalid request."));           
        }                
                        
        return responseEventMessage;
    }
    
    /**
     * Mapped reply of the promotions endpoint. Each list stays null when its key is absent from
     * the JSON and is empty when the key holds an empty array.
     */
    public static class Promotions extends MappableAdapter {
        public List<LoyaltyPromotion> available;
        public List<LoyaltyPromotion> enrolled;
        
        @Override
        public void read(MappingFactory factory, Map map) throws Exception {
            if (map.get("enrolled") != null) {
                enrolled = new ArrayList<>();
                Map m;
                // Each element must be a map; any other element type throws ClassCastException out
                // of read and out of getLoyaltyPromotions.
                for (Iterator iterator = ((List)map.get("enrolled")).iterator(); iterator.hasNext(); ) {
                    m = (Map)iterator.next();
                    enrolled.add(factory.create(LoyaltyPromotion.class, m));
                }                
            }
            if (map.get("available") != null) {
                available = new ArrayList<>();
                Map m;
                // Available promotions are mapped the same way as the enrolled ones, each through
                // factory.create with LoyaltyPromotion.
                for (Iterator iterator = ((List)map.get("available")).iterator(); iterator.hasNext(); ) {
                    m = (Map)iterator.next();
                    available.add(factory.create(LoyaltyPromotion.class, m));
                }    
            }
        }
    }
}
