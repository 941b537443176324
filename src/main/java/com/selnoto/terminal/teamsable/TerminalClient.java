/*
 * Adapts the generic payment-terminal client interface to a native client obtained through
 * Codename One's NativeLookup, and passes everything across as JSON strings. Each transaction
 * method first checks that the native side is supported. It then serializes the terminal
 * configuration with getPaymentTerminalString and the payment and contact with the shared mapper,
 * and calls the matching native method. The returned JSON becomes a Status through getStatus,
 * which also copies the response into the caller's Payment. Errors that carry an exception are
 * rethrown, capability queries forward to the native side, and reset, display, log, drawer,
 * card-data and scan operations throw.
 */
package com.selnoto.terminal.teamsable;

import com.codename1.processing.Result;
import com.codename1.system.NativeLookup;
import com.codename1.util.regex.StringReader;
import com.selnoto.Contact;
import com.selnoto.CustomerOrder;
import com.selnoto.MainSelection;
import com.selnoto.Payment;
import com.selnoto.PaymentTerminal;
import com.selnoto.Store;
import com.selnoto.Terminal;
import com.selnoto.host.PaymentCardData;
import com.selnoto.net.Security;
import com.selnoto.one.teamsable.TerminalClientWrapper;
import com.selnoto.terminal.TerminalClientAdapter;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.ObjectMapper;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class TerminalClient extends TerminalClientAdapter {

    public static final int TRANSACTION_SUCCESSED = 100;
    public static final int TRANSACTION_FAILURE = 101;
    public static final int TRANSACTION_TIMEOOUT = 102;
    public static final int TRANSACTION_STATUS = 103;

    /**
     * Native implementation that every terminal operation delegates to; each transaction method
     * checks isSupported on it first and throws if it is false, while the supports* queries use
     * the same check to return false.
     */
    private TerminalClientWrapper teamSableTerminalClient;
    private final Object lock = new Object();
    
    /**
     * Shared by getStatus to build a Status from parsed JSON and to copy response data into a
     * Payment; getPaymentTerminalString and generateTEAMSablePaymentsMap each build their own
     * factory instead of using this one.
     */
    private MappingFactoryAdapter factory;
    /**
     * Default mapper used to serialize payments, contacts, the batch payment map and the payment
     * terminal into the JSON strings the native methods accept.
     */
    private ObjectMapper mapper;
    
    private final TreeMap<String, String> indexByRemoteId = new TreeMap<>();
    private final TreeMap<String, String> indexChainByRemoteId = new TreeMap<>();
    private final TreeMap<String, String> itemDataByIndexChain = new TreeMap<>();
    private String orderRemoteId = null;
    private String orderName = null;    

    public TerminalClient(Security.TrustedHostNames trustedHostNames, PaymentTerminal paymentTerminal) {
        super(trustedHostNames, paymentTerminal);
        teamSableTerminalClient = NativeLookup.create(TerminalClientWrapper.class);
        factory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
        mapper = ObjectMapperProvider.getDefaultMapper();
    }
    
    /**
     * Overload for replies that carry no payment to update, used by ping, the session methods and
     * the batch methods.
     */
    private Status getStatus(String status) throws Exception {
        return getStatus(status, null);
    }
    
    /**
     * Parses the native JSON reply into a Status through the shared factory. When a payment is
     * given and the reply's status object is itself a Payment, the caller's payment is updated in
     * place, so callers see the terminal's result without unpacking the Status.
     */
    private Status getStatus(String status, Payment payment) throws Exception {
        Status ret = factory.create(Status.class, ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(status)));
        if(payment != null && ret.getStatus() instanceof Payment) {
            // The payment passed, usually is the same one being posted but
            // the response code and message still needs to be updated
            
            if(ret.isSuccess()) {
                // On success the whole response payment is written to a map and read back into the
                // caller's object, so every field the response carries overwrites the local value.
                payment.read(factory, ret.getStatus().write(factory, false));
            } else {
                // The instanceof test above guarantees this cast holds; on failure only the
                // response code and message are copied, and amounts and other fields of the
                // caller's payment keep their local values.
                Payment responsePayment = (Payment)ret.getStatus();
                payment.setResponseCode(responsePayment.getResponseCode());
                payment.setResponseMsg(responsePayment.getResponseMsg());
            }
        }                
        return ret;
    }
    
    /**
     * Builds the terminal configuration JSON sent as the first argument of every transaction call.
     * The payment terminal is written through a fresh factory, and its "params" entry, when it is
     * a Map, is extended before the whole map is rendered with Result; if "params" is absent or
     * not a Map, the configuration is sent as written.
     */
    public String getPaymentTerminalString(Store store) {
        
        MappingFactoryAdapter factory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
        Map map = paymentTerminal.write(factory, true);
        Object obj = map.get("params");
        if(obj instanceof Map) {
            Map params = (Map)obj;
            // The two surcharge settings are copied from the store into the terminal params only
            // on iOS; on other platforms the params carry only what the terminal itself holds.
            if(Configuration.isIOS()) {            

                params.put("CC_SURCHARGE_FLAT_FEE", store.getParam("CC_SURCHARGE_FLAT_FEE"));
                params.put("CC_SURCHARGE_PERCENTAGE", store.getParam("CC_SURCHARGE_PERCENTAGE"));
                
            }
        
            // ONLINE is "false" only when the terminal's SAF param parses as true and the manager
            // reports offline. For example, SAF "true" while offline gives "false", SAF "true"
            // while online gives "true", and a missing SAF parses as false and gives "true"
            // whatever the connectivity.
            params.put("ONLINE", Boolean.valueOf(Boolean.parseBoolean(paymentTerminal.getParam("SAF")) && !Manager.isOnline() ? false : true).toString());
        
        }
        Result result = Result.fromContent(map);
        return result.toString();
    }

    @Override
    public boolean ping(Store store, Terminal terminal) throws Exception {
        // Unlike the supports* queries, which quietly return false when the native client is
        // unsupported, every transaction method throws at this point.
        if(!teamSableTerminalClient.isSupported()) {
            throw new Exception("TEAMSable not supported");
        }
        // An error Status without an attached exception is not thrown; the method falls through
        // and returns isSuccess(), so such a failure shows only in the return value.
        Status json = getStatus(teamSableTerminalClient.ping(getPaymentTerminalString(store)));
        if(json.isError() && json.getException() != null) {
            throw json.getException();
        }
        return json.isSuccess();
    }

    @Override
    public boolean startSession(Store store, Terminal terminal) throws Exception {
        if(!teamSableTerminalClient.isSupported()) {
            throw new Exception("TEAMSable not supported");
        }
        // Session start and end follow the same path as ping and differ only in the native method
        // called; no payment is passed, so nothing is updated in place.
        Status json = getStatus(teamSableTerminalClient.startSession(getPaymentTerminalString(store)));
        if(json.isError() && json.getException() != null) {
            throw json.getException();
        }
        return json.isSuccess();
    }

    @Override
    public boolean endSession(Store store, Terminal terminal) throws Exception {
        if(!teamSableTerminalClient.isSupported()) {
            throw new Exception("TEAMSable not supported");
        }
        Status json = getStatus(teamSableTerminalClient.endSession(getPaymentTerminalString(store)));
        if(json.isError() && json.getException() != null) {
            throw json.getException();
        }
        return json.isSuccess();
    }

    @Override
    public boolean openBatch(Store store, Terminal terminal) throws Exception {
        // Opening a batch throws a checked Exception here, not the UnsupportedOperationException
        // used by the display and scan methods further down.
        throw new Exception("Not supported yet.");
    }

    /**
     * Static helper that turns a keyed set of payments into plain maps for batch closing and keeps
     * the same keys; an empty input yields an empty map. One factory is created per call and
     * reused for every entry.
     */
    public static Map<String, Map> generateTEAMSablePaymentsMap(Map<String, Payment> input) {
        MappingFactoryAdapter factory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
        Map<String, Map> ret = new HashMap<String, Map>();
        for(Map.Entry<String, Payment> entry : input.entrySet()) {
            Payment payment = entry.getValue();
            Map v = payment.write(factory, false);
            // Amounts are sent negated for refund orders
            if(payment.getOrder() != null && payment.getOrder().getType() == CustomerOrder.TYPE_REFUND) {
                factory.put(v, "subTotal", -payment.getSubTotal());
                factory.put(v, "surcharge", -payment.getSurcharge());
                factory.put(v, "gratuity", -payment.getGratuity());
                factory.put(v, "tip", -payment.getTip());
                factory.put(v, "change", -payment.getChange());
            }
            ret.put(entry.getKey(), v);
        }
        return ret;
    }
    
    @Override
    public Status closeBatch(Store store, Terminal terminal, TreeMap<String, Payment> map) throws Exception {
        if(!teamSableTerminalClient.isSupported()) {
            throw new Exception("TEAMSable not supported");
        }
        // Returns the whole Status instead of a boolean so callers can read the batch result; the
        // payments travel as one JSON object keyed like the input TreeMap.
        Status json = getStatus(teamSableTerminalClient.closeBatch(getPaymentTerminalString(store), mapper.writeValueAsString(generateTEAMSablePaymentsMap(map))));
        if(json.isError() && json.getException() != null) {
            throw json.getException();
        }
        return json;
    }
    
    @Override
    public Status forceCloseBatch(Store store, Terminal terminal, TreeMap<String, Payment> map) throws Exception {
        if(!teamSableTerminalClient.isSupported()) {
            throw new Exception("TEAMSable not supported");
        }
        // Same path as closeBatch; the forced native variant receives identical arguments.
        Status json = getStatus(teamSableTerminalClient.forceCloseBatch(getPaymentTerminalString(store), mapper.writeValueAsString(generateTEAMSablePaymentsMap(map))));
        if(json.isError() && json.getException() != null) {
            throw json.getException();
        }
        return json;
    }

    @Override
    public boolean activate(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        if(!teamSableTerminalClient.isSupported()) {
            throw new Exception("TEAMSable not supported");
        }
        // Passing the payment to getStatus lets the reply update it in place. After the call the
        // payment therefore holds the terminal's response code and message, also when the call
        // failed without an exception and false is returned.
        Status json = getStatus(teamSableTerminalClient.activate(getPaymentTerminalString(store), mapper.writeValueAsString(payment), mapper.writeValueAsString(contact)), payment);    
        if(json.isError() && json.getException() != null) {
            throw json.getException();
        }
        return json.isSuccess();
    }

    @Override
    public boolean addBalance(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        if(!teamSableTerminalClient.isSupported()) {
            throw new Exception("TEAMSable not supported");
        }
        // addBalance, deactivate and getBalance share activate's shape and differ only in the
        // native method invoked, including the in-place update of the payment.
        Status json = getStatus(teamSableTerminalClient.addBalance(getPaymentTerminalString(store), mapper.writeValueAsString(payment), mapper.writeValueAsString(contact)), payment);    
        if(json.isError() && json.getException() != null) {
            throw json.getException();
        }
        return json.isSuccess();
    }

    @Override
    public boolean deactivate(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        if(!teamSableTerminalClient.isSupported()) {
            throw new Exception("TEAMSable not supported");
        }
        Status json = getStatus(teamSableTerminalClient.deactivate(getPaymentTerminalString(store), mapper.writeValueAsString(payment), mapper.writeValueAsString(contact)), payment);    
        if(json.isError() && json.getException() != null) {
            throw json.getException();
        }
        return json.isSuccess();
    }

    @Override
    public boolean getBalance(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        if(!teamSableTerminalClient.isSupported()) {
            throw new Exception("TEAMSable not supported");
        }
        Status json = getStatus(teamSableTerminalClient.getBalance(getPaymentTerminalString(store), mapper.writeValueAsString(payment), mapper.writeValueAsString(contact)), payment);    
        if(json.isError() && json.getException() != null) {
            throw json.getException();
        }
        return json.isSuccess();
    }
    
    
    @Override
    public boolean sale(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        if(!teamSableTerminalClient.isSupported()) {
            throw new Exception("TEAMSable not supported");
        }
        // sale, authorize, refund, force and cancel all serialize the payment and the contact,
        // call their own native method, and update the payment from the reply through getStatus.
        Status json = getStatus(teamSableTerminalClient.sale(getPaymentTerminalString(store), mapper.writeValueAsString(payment), mapper.writeValueAsString(contact)), payment);
        if(json.isError() && json.getException() != null) {
            throw json.getException();
        } 
        return json.isSuccess();
    }

    @Override
    public boolean authorize(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        if(!teamSableTerminalClient.isSupported()) {
            throw new Exception("TEAMSable not supported");
        }
        Status json = getStatus(teamSableTerminalClient.authorize(getPaymentTerminalString(store), mapper.writeValueAsString(payment), mapper.writeValueAsString(contact)), payment);    
        if(json.isError() && json.getException() != null) {
            throw json.getException();
        }
        return json.isSuccess();
    }

    @Override
    public boolean refund(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        if(!teamSableTerminalClient.isSupported()) {
            throw new Exception("TEAMSable not supported");
        }
        // Amounts are not negated here, unlike in generateTEAMSablePaymentsMap; the payment is
        // serialized as it stands and the native refund call receives it unchanged.
        Status json = getStatus(teamSableTerminalClient.refund(getPaymentTerminalString(store), mapper.writeValueAsString(payment), mapper.writeValueAsString(contact)), payment);    
        if(json.isError() && json.getException() != null) {
            throw json.getException();
        }
        return json.isSuccess();
    }

    @Override
    public boolean force(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        if(!teamSableTerminalClient.isSupported()) {
            throw new Exception("TEAMSable not supported");
        }
        Status json = getStatus(teamSableTerminalClient.force(getPaymentTerminalString(store), mapper.writeValueAsString(payment), mapper.writeValueAsString(contact)), payment);
        if(json.isError() && json.getException() != null) {
            throw json.getException();
        }
        return json.isSuccess();
    }

    @Override
    public boolean cancel(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        if(!teamSableTerminalClient.isSupported()) {
            throw new Exception("TEAMSable not supported");
        }
        Status json = getStatus(teamSableTerminalClient.cancel(getPaymentTerminalString(store), mapper.writeValueAsString(payment), mapper.writeValueAsString(contact)), payment); 
        if(json.isError() && json.getException() != null) {
            throw json.getException();
        }
        return json.isSuccess();
    }

    @Override
    public boolean adjust(Store store, Terminal terminal, Payment payment, Contact contact, long subTotal, long surcharge, long change, long gratuity, long tip) throws Exception {
        if(!teamSableTerminalClient.isSupported()) {
            throw new Exception("TEAMSable not supported");
        }
        // The new amounts go to the native side as separate long arguments next to the serialized
        // payment instead of being set on the payment first; the payment is then updated from the
        // reply like the other transactions.
        Status json = getStatus(teamSableTerminalClient.adjust(getPaymentTerminalString(store), mapper.writeValueAsString(payment), mapper.writeValueAsString(contact), subTotal, surcharge, change, gratuity, tip), payment); 
        if(json.isError() && json.getException() != null) {
            throw json.getException();
        }
        return json.isSuccess();
    }

    @Override
    public boolean reset(Store store, Terminal t) throws Exception {
        // This method and the line-item, bitmap, display-reset, log, drawer, card-data and scan
        // operations below throw unconditionally without consulting the native client.
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public boolean displayLineItem(Store store, Terminal t, CustomerOrder order, MainSelection mainSelection) throws Exception {
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public boolean displayLineItem(Store store, Terminal t, CustomerOrder order) throws Exception {
        throw new UnsupportedOperationException("Not supported.");
    }
    
    @Override
    public boolean displayBitmap(Store store, Terminal t, String chacheID, byte[] imageData) throws Exception {
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public boolean displayReset(Store store, Terminal t) throws Exception {
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public boolean removeLineItem(Store store, Terminal t, CustomerOrder order, MainSelection mainSelection) throws Exception {
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public boolean removeLineItems(Store store, Terminal t) throws Exception {
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public ArrayList<String> logBatch(int page, int pageSize) throws Exception {
        // The page and pageSize arguments are never read, because the method throws before using
        // them.
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public Status openDrawer() throws Exception {
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public PaymentCardData getPaymentCardData() throws Exception {
        throw new UnsupportedOperationException("Not supported.");
    }

    /**
     * The three scan operations throw whatever supportsScanRear, supportsScanFront and
     * supportsScanLaser report.
     */
    @Override
    public Status scanRear() throws Exception {
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public Status scanFront() throws Exception {
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public Status scanLaser() throws Exception {
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public boolean isSessionInProgress() {
        // Capability and state queries serialize getPaymentTerminal() directly with the mapper,
        // not through getPaymentTerminalString, so they receive neither the iOS surcharge params
        // nor the ONLINE flag. The && short-circuits, so the native query is skipped and false is
        // returned when the client is unsupported.
        return teamSableTerminalClient.isSupported() && teamSableTerminalClient.isSessionInProgress(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsCloseBatch() {
        // Each supports* query below follows this pattern and serializes the current terminal
        // configuration on every call, so the native side is asked about the terminal as it is
        // configured at that moment.
        return teamSableTerminalClient.isSupported() && teamSableTerminalClient.supportsCloseBatch(mapper.writeValueAsString(getPaymentTerminal()));

    }

    @Override
    public boolean supportsRegister() {
        return teamSableTerminalClient.isSupported() && teamSableTerminalClient.supportsRegister(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsUnregister() {
        return teamSableTerminalClient.isSupported() && teamSableTerminalClient.supportsUnregister(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsUnregisterAll() {
        return teamSableTerminalClient.isSupported() && teamSableTerminalClient.supportsUnregisterAll(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsReset() {
        return teamSableTerminalClient.isSupported() && teamSableTerminalClient.supportsReset(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsAbort() {
        return teamSableTerminalClient.isSupported() && teamSableTerminalClient.supportsAbort(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsAuthorizedManualEntry() {
        return teamSableTerminalClient.isSupported() && teamSableTerminalClient.supportsAuthorizedManualEntry(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsSale() {
        return teamSableTerminalClient.isSupported() && teamSableTerminalClient.supportsSale(mapper.writeValueAsString(getPaymentTerminal()));
    }
    
    @Override
    public boolean supportsAuthorize(Store store, Terminal terminal) {
        // The store and terminal arguments are not used; only the configured payment terminal is
        // sent to the native side.
        return teamSableTerminalClient.isSupported() && teamSableTerminalClient.supportsAuthorize(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsRefund() {
        return teamSableTerminalClient.isSupported() && teamSableTerminalClient.supportsRefund(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsForce() {
        return teamSableTerminalClient.isSupported() && teamSableTerminalClient.supportsForce(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsCancel() {
        return teamSableTerminalClient.isSupported() && teamSableTerminalClient.supportsCancel(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsAdjust(Store store, Terminal terminal) {
        // As with supportsAuthorize, the store and terminal arguments are ignored and the answer
        // depends only on the serialized payment terminal.
        return teamSableTerminalClient.isSupported() && teamSableTerminalClient.supportsAdjust(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsDisplayLineItem(Store store, Terminal terminal) {
        // The store and terminal arguments are ignored here too; the answer comes from the native
        // side, while both displayLineItem overloads in this class throw.
        return teamSableTerminalClient.isSupported() && teamSableTerminalClient.supportsDisplayLineItem(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsPrint() {
        return teamSableTerminalClient.isSupported() && teamSableTerminalClient.supportsPrint(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsReprint() {
        return teamSableTerminalClient.isSupported() && teamSableTerminalClient.supportsReprint(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsReprintLast() {
        return teamSableTerminalClient.isSupported() && teamSableTerminalClient.supportsReprintLast(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsSignatureCapture() {
        return teamSableTerminalClient.isSupported() && teamSableTerminalClient.supportsSignatureCapture(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsLogBatch() {
        return teamSableTerminalClient.isSupported() && teamSableTerminalClient.supportsLogBatch(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsOpenDrawer() {
        return teamSableTerminalClient.isSupported() && teamSableTerminalClient.supportsOpenDrawer(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsGetPaymentCardData() {
        return teamSableTerminalClient.isSupported() && teamSableTerminalClient.supportsGetPaymentCardData(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsScanRear() {
        return teamSableTerminalClient.isSupported() && teamSableTerminalClient.supportsScanRear(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsScanFront() {
        return teamSableTerminalClient.isSupported() && teamSableTerminalClient.supportsScanFront(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsScanLaser() {
        // Last of the scan queries; like the others it returns false without calling into the
        // native client when the client is unsupported.
        return teamSableTerminalClient.isSupported() && teamSableTerminalClient.supportsScanLaser(mapper.writeValueAsString(getPaymentTerminal()));
    }

}
