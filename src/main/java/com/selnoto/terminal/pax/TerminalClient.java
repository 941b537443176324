/*
 * Connects the application's payment-terminal operations to a native PAX wrapper obtained through
 * NativeLookup. Payment, session and batch operations serialize the terminal (via
 * getPaymentTerminalString), the payment and the customer to JSON and call the wrapper. getStatus
 * then turns the returned JSON into a Status and, for payment calls, copies the outcome back into
 * the caller's Payment. The order display on the terminal is kept in step incrementally through
 * shared caches. Each line gets a stable numeric index, and each main selection records the
 * "|"-joined chain of indices it was last sent under. The text last shown for each chain is also
 * cached, so unchanged rows are not resent. Switching to another order resets all of these caches.
 */
package com.selnoto.terminal.pax;

import com.codename1.io.Log;
import com.codename1.processing.Result;
import com.codename1.system.NativeLookup;
import com.codename1.util.regex.StringReader;
import com.selnoto.Contact;
import com.selnoto.CustomerOrder;
import com.selnoto.CustomerOrderDiscount;
import com.selnoto.MainSelection;
import com.selnoto.Payment;
import com.selnoto.PaymentTerminal;
import com.selnoto.Preparation;
import com.selnoto.Selection;
import com.selnoto.Store;
import com.selnoto.Terminal;
import com.selnoto.host.PaymentCardData;
import com.selnoto.net.Security;
import com.selnoto.one.pax.TerminalClientWrapper;
import com.selnoto.terminal.TerminalClientAdapter;
import com.selnoto.touchscreen.ComboSelection;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.ObjectMapper;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Terminal client for PAX devices. Most operations give up with an exception when the native
 * wrapper reports it is unsupported. The display, scan and drawer calls go straight to the wrapper
 * without that check.
 */
public class TerminalClient extends TerminalClientAdapter {
    
    public static final int TRANSACTION_SUCCESSED = 100;
    public static final int TRANSACTION_FAILURE = 101;
    public static final int TRANSACTION_TIMEOOUT = 102;
    public static final int TRANSACTION_STATUS = 103;

    
    /**
     * Guards the line-item caches and order tracking fields while the private displayLineItem
     * updates them. removeLineItem and removeLineItems do not take it.
     */
    private final Object lock = new Object();
    /**
     * Native implementation resolved once per client. Its isSupported() gates every payment,
     * session and capability call below.
     */
    private TerminalClientWrapper paxTerminalClient = NativeLookup.create(TerminalClientWrapper.class);
    /**
     * Used by getStatus to build Status objects from parsed JSON and to copy payment results back
     * into a Payment.
     */
    private MappingFactoryAdapter factory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
    private ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
    /**
     * Remote id to index string, assigned in order of first use ("0", "1", ...). Keys carry a
     * prefix by row kind: discounts use "D-", complimentary rows "C-", and preparations
     * "P-<selectionId>-<preparationId>". Plain selection ids are stored as they are.
     */
    private final TreeMap<String, String> indexByRemoteId = new TreeMap<String, String>();
    /**
     * Selection remote id to the "|"-joined index chain last built for it. A mismatch with a
     * freshly built chain means its rows must be removed and resent.
     */
    private final TreeMap<String, String> indexChainByRemoteId = new TreeMap<String, String>();
    /**
     * Index chain to the "|"-joined row text last displayed successfully under that chain. It lets
     * unchanged items skip the native call.
     */
    private final TreeMap<String, String> itemDataByIndexChain = new TreeMap<String, String>();
    /**
     * Null until the first display. removeLineItems sets it to "", which makes the next display
     * treat any order with another id as a switch and reset the caches.
     */
    private String orderRemoteId = null;
    private String orderName = null;    

    public TerminalClient(Security.TrustedHostNames trustedHostNames, PaymentTerminal paymentTerminal) {
        super(trustedHostNames, paymentTerminal);
    }
    
    /**
     * Parses a wrapper response without updating any payment.
     */
    private Status getStatus(String status) throws Exception {
        return getStatus(status, null);
    }
    
    /**
     * On success, the whole returned payment is written out and read back into the caller's
     * Payment, so every mapped field takes the terminal's values. On failure, only the response
     * code and message are copied, and the caller's other fields stay as they were. Responses
     * whose payload is not a Payment leave the payment untouched.
     */
    private Status getStatus(String status, Payment payment) throws Exception {
        Status ret = factory.create(Status.class, ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(status)));
        if(payment != null && ret.getStatus() instanceof Payment) {
            if(ret.isSuccess()) {
                payment.read(factory, ret.getStatus().write(factory, false));
            } else {
                Payment p = (Payment)ret.getStatus();
                payment.setResponseCode(p.getResponseCode());
                payment.setResponseMsg(p.getResponseMsg());
            }
        }
        return ret;
    }
    
    /**
     * Builds the terminal description sent with payment, session and batch calls: the terminal is
     * written with the local factory and its "params" map is augmented. If "params" is absent or
     * not a Map, the terminal is sent as written. On iOS, the store's card surcharge settings are
     * copied in as well.
     */
    public String getPaymentTerminalString(Store store) {
        MappingFactoryAdapter factory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
        Map terminalMap = this.paymentTerminal.write(factory, true);
        Object params = terminalMap.get("params");
        if(params instanceof Map) {
            Map m = (Map)params;
            if (Configuration.isIOS()) {
                m.put("CC_SURCHARGE_FLAT_FEE", store.getParam("CC_SURCHARGE_FLAT_FEE"));
                m.put("CC_SURCHARGE_PERCENTAGE", store.getParam("CC_SURCHARGE_PERCENTAGE"));
            }
            // Offline only when store-and-forward is enabled and the store is not online
            m.put("ONLINE", Boolean.valueOf(!(Boolean.parseBoolean(this.paymentTerminal.getParam("SAF")) && !Manager.isOnline())).toString());
        }
        // The augmented map is rendered through Codename One's Result wrapper, so the added params
        // travel with the terminal data.
        return Result.fromContent(terminalMap).toString();
    }
    
    @Override
    public boolean ping(Store store, final Terminal terminal) throws Exception {
        Status s = null;
        if(paxTerminalClient.isSupported()) {
            s = getStatus(paxTerminalClient.ping(getPaymentTerminalString(store)));
        } else {
            throw new Exception("Pax not supported");
        }
        if(s.isError() && s.getException() != null) {
            throw s.getException();
        }
        return s.isSuccess();
    }
    
    @Override
    public boolean startSession(Store store, final Terminal terminal) throws Exception {
        Status s = null;
        if(paxTerminalClient.isSupported()) {
            s = getStatus(paxTerminalClient.startSession(getPaymentTerminalString(store)));
        } else {
            throw new Exception("Pax not supported");
        }
        if(s.isError() && s.getException() != null) {
            throw s.getException();
        }
        return s.isSuccess();
    }

    @Override
    public boolean endSession(Store store, final Terminal terminal) throws Exception {
        Status s = null;
        if(paxTerminalClient.isSupported()) {
            s = getStatus(paxTerminalClient.endSession(getPaymentTerminalString(store)));
        } else {
            throw new Exception("Pax not supported");
        }
        if(s.isError() && s.getException() != null) {
            throw s.getException();
        }
        return s.isSuccess();
    }

    @Override
    public boolean openBatch(final Store store, final Terminal terminal) throws Exception {
        throw new Exception("Not supported yet.");
    }

    /**
     * Turns payments keyed by id into their written maps under the same keys, ready for JSON
     * serialization by closeBatch and forceCloseBatch. An empty input yields an empty map.
     * Payments without an order, or with a non-refund order, are sent exactly as written.
     */
    public static Map<String, Map> generatePaxPaymentsMap(final Map<String, Payment> payments) {
        MappingFactoryAdapter factory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
        Map<String, Map> ret = new HashMap<>();

        for(Map.Entry<String, Payment> me : payments.entrySet()) {
            Payment payment = me.getValue();
            Map m = payment.write(factory, false);

            // For refund orders, the written amounts are replaced by their negations. For
            // example, a subTotal of 1500 is sent as -1500.
            if(payment.getOrder() != null && payment.getOrder().getType() == CustomerOrder.TYPE_REFUND) {
                factory.put(m, "subTotal", -payment.getSubTotal());
                factory.put(m, "surcharge", -payment.getSurcharge());
                factory.put(m, "gratuity", -payment.getGratuity());
                factory.put(m, "tip", -payment.getTip());
                factory.put(m, "change", -payment.getChange());
            }
            ret.put(me.getKey(), m);
        }
        return ret;
    }
    
    @Override
    public Status closeBatch(Store store, final Terminal terminal, final TreeMap<String, Payment> data) throws Exception {
        if(paxTerminalClient.isSupported()) {
            Status s = getStatus(paxTerminalClient.closeBatch(getPaymentTerminalString(store), mapper.writeValueAsString(generatePaxPaymentsMap(data))));
            if(s.isError() && s.getException() != null) {
                throw s.getException();
            }
            return s;
        } else {
            throw new Exception("Pax not supported");
        }
    }

    @Override
    public Status forceCloseBatch(Store store, final Terminal terminal, final TreeMap<String, Payment> data) throws Exception {
        if(paxTerminalClient.isSupported()) {
            Status s = getStatus(paxTerminalClient.forceCloseBatch(getPaymentTerminalString(store), mapper.writeValueAsString(generatePaxPaymentsMap(data))));
            if(s.isError() && s.getException() != null) {
                throw s.getException();
            }
            return s;
        } else {
            throw new Exception("Pax not supported");
        }
    }

    @Override
    public boolean activate(Store store, final Terminal terminal, final Payment payment, final Contact customer) throws Exception {
        if(paxTerminalClient.isSupported()) {
            Status s = getStatus(paxTerminalClient.activate(getPaymentTerminalString(store), mapper.writeValueAsString(payment), mapper.writeValueAsString(customer)), payment);
            if(s.isError() && s.getException() != null) {
                throw s.getException();
            }
            return s.isSuccess();
        } else {
            throw new Exception("Pax not supported");
        }
    }

    @Override
    public boolean addBalance(Store store, final Terminal terminal, final Payment payment, final Contact customer) throws Exception {
        if(paxTerminalClient.isSupported()) {
            Status s = getStatus(paxTerminalClient.addBalance(getPaymentTerminalString(store), mapper.writeValueAsString(payment), mapper.writeValueAsString(customer)), payment);
            if(s.isError() && s.getException() != null) {
                throw s.getException();
            }
            return s.isSuccess();
        } else {
            throw new Exception("Pax not supported");
        }
    }

    @Override
    public boolean deactivate(Store store, final Terminal terminal, final Payment payment, final Contact customer) throws Exception {
        if(paxTerminalClient.isSupported()) {
            Status s = getStatus(paxTerminalClient.deactivate(getPaymentTerminalString(store), mapper.writeValueAsString(payment), mapper.writeValueAsString(customer)), payment);
            if(s.isError() && s.getException() != null) {
                throw s.getException();
            }
            return s.isSuccess();
        } else {
            throw new Exception("Pax not supported");
        }
    }
    
    @Override
    public boolean getBalance(Store store, final Terminal terminal, final Payment payment, final Contact customer) throws Exception {
        if(paxTerminalClient.isSupported()) {
            Status s = getStatus(paxTerminalClient.getBalance(getPaymentTerminalString(store), mapper.writeValueAsString(payment), mapper.writeValueAsString(customer)), payment);
            if(s.isError() && s.getException() != null) {
                throw s.getException();
            }
            return s.isSuccess();
        } else {
            throw new Exception("Pax not supported");
        }
    }

    @Override
    public boolean transferBalance(Store store, final Terminal terminal, final Payment payment) throws Exception {
        if(paxTerminalClient.isSupported()) {
            Status s = getStatus(paxTerminalClient.transferBalance(getPaymentTerminalString(store), mapper.writeValueAsString(payment)), payment);
            if(s.isError() && s.getException() != null) {
                throw s.getException();
            }
            return s.isSuccess();
        } else {
            throw new Exception("Pax not supported");
        }
    }
    
    @Override
    public boolean sale(Store store, final Terminal terminal, final Payment payment, final Contact customer) throws Exception {
        if(paxTerminalClient.isSupported()) {
            Status s = getStatus(paxTerminalClient.sale(getPaymentTerminalString(store), mapper.writeValueAsString(payment), mapper.writeValueAsString(customer)), payment);
            if(s.isError() && s.getException() != null) {
                throw s.getException();
            }
            return s.isSuccess();
        } else {
            throw new Exception("Pax not supported");
        }
    }

    @Override
    public boolean authorize(Store store, final Terminal terminal, final Payment payment, final Contact customer) throws Exception {
        if(paxTerminalClient.isSupported()) {
            Status s = getStatus(paxTerminalClient.authorize(getPaymentTerminalString(store), mapper.writeValueAsString(payment), mapper.writeValueAsString(customer)), payment);
            if(s.isError() && s.getException() != null) {
                throw s.getException();
            }
            return s.isSuccess();
        } else {
            throw new Exception("Pax not supported");
        }
    }

    @Override
    public boolean refund(Store store, final Terminal terminal, final Payment payment, final Contact customer) throws Exception {
        if(paxTerminalClient.isSupported()) {
            Status s = getStatus(paxTerminalClient.refund(getPaymentTerminalString(store), mapper.writeValueAsString(payment), mapper.writeValueAsString(customer)), payment);
            if(s.isError() && s.getException() != null) {
                throw s.getException();
            }
            return s.isSuccess();
        } else {
            throw new Exception("Pax not supported");
        }
    }

    @Override
    public boolean force(Store store, final Terminal terminal, final Payment payment, final Contact customer) throws Exception {
        if(paxTerminalClient.isSupported()) {
            Status s = getStatus(paxTerminalClient.force(getPaymentTerminalString(store), mapper.writeValueAsString(payment), mapper.writeValueAsString(customer)), payment);
            if(s.isError() && s.getException() != null) {
                throw s.getException();
            }
            return s.isSuccess();
        } else {
            throw new Exception("Pax not supported");
        }
    }

    @Override
    public boolean cancel(Store store, final Terminal terminal, final Payment payment, final Contact customer) throws Exception {
        if(paxTerminalClient.isSupported()) {
            Status s = getStatus(paxTerminalClient.cancel(getPaymentTerminalString(store), mapper.writeValueAsString(payment), mapper.writeValueAsString(customer)), payment);
            if(s.isError() && s.getException() != null) {
                throw s.getException();
            }
            return s.isSuccess();
        } else {
            throw new Exception("Pax not supported");
        }
    }

    @Override
    public boolean adjust(Store store, final Terminal terminal, final Payment payment, final Contact customer, final long subTotal, final long surcharge, final long change, final long gratuity, final long tip) throws Exception {
        if(paxTerminalClient.isSupported()) {
            Status s = getStatus(paxTerminalClient.adjust(getPaymentTerminalString(store), mapper.writeValueAsString(payment), mapper.writeValueAsString(customer), subTotal, surcharge, change, gratuity, tip), payment);
            if(s.isError() && s.getException() != null) {
                throw s.getException();
            }
            return s.isSuccess();
        } else {
            throw new Exception("Pax not supported");
        }
    }

    @Override
    public boolean reset(Store store, final Terminal terminal) throws Exception {
        if(paxTerminalClient.isSupported()) {
            Status s = getStatus(paxTerminalClient.reset(getPaymentTerminalString(store)));
            if(s.isError() && s.getException() != null) {
                throw s.getException();
            }
            return s.isSuccess();
        } else {
            throw new Exception("Pax not supported");
        }
    }

    @Override
    public boolean displayLineItem(final Store store, final Terminal terminal, final CustomerOrder customerOrder, final MainSelection selection) throws Exception {
        ArrayList<MainSelection> selections = new ArrayList<MainSelection>();
        selections.add(selection);
        return displayLineItem(store, terminal, customerOrder, selections);
    }

    @Override
    public boolean displayLineItem(Store store, Terminal terminal, final CustomerOrder customerOrder) throws Exception {
        return displayLineItem(store, terminal, customerOrder, customerOrder.getActiveSelections());
    }
    
    /**
     * Holds the lock for the whole pass so index assignment and cache updates from concurrent
     * callers cannot interleave. The result is true only if every native call made in the pass
     * succeeded. A failure does not stop the remaining items from being sent.
     */
    private boolean displayLineItem(final Store store, final Terminal terminal, final CustomerOrder customerOrder, final Iterable<MainSelection> activeSelections) throws Exception {
        synchronized(lock) {
            ResourceBundle rb = Selnoto.getResourceBundle();
            // Label and amount are combined into a 16-character field with the amount
            // right-aligned. For example, "TOTAL: " takes 7 characters, leaving 9 for the padded
            // amount.
            String total = getString(rb.getString("TOTAL") + ": ", Formatter.formatAmount(customerOrder.getTotal()), 16);
            String tax = getString(rb.getString("TAX") + ": ", Formatter.formatAmount(customerOrder.getTax()), 16);
            // Set when the same order is renamed, so that unchanged items are still resent with
            // the new name. It is cleared after the first successful display call in the pass.
            boolean forceRedisplay = false;
            // Switching to a different order clears the terminal and all cached indices, so index
            // numbering restarts at "0". While orderRemoteId is still null, the id and name are
            // recorded without a reset.
            if(orderRemoteId == null) {
                orderRemoteId = customerOrder.getRemoteId();
                orderName = customerOrder.getName();
            } else if(!orderRemoteId.equals(customerOrder.getRemoteId())) {
                removeLineItems(store, terminal);
                orderRemoteId = customerOrder.getRemoteId();
                orderName = customerOrder.getName();
                indexByRemoteId.clear();
                indexChainByRemoteId.clear();
                itemDataByIndexChain.clear();
            } else if(orderName != null && !orderName.equals(customerOrder.getName())) {
                orderName = customerOrder.getName();
                forceRedisplay = true;
            }
            boolean ret = true;
            // Each main selection builds its rows into a fresh LineItemData; its index chain is
            // the cache key for the rows' text.
            for(MainSelection selection : activeSelections) {
                LineItemData lineItemData = new LineItemData();
                Status status = null;
                // True when this selection already has an index, so the terminal is told to update
                // rather than add.
                boolean update = indexByRemoteId.containsKey(selection.getRemoteId());
                // Selections directly under the order get an empty indent, which marks them as
                // root rows with price columns. Nested selections start indented by two spaces.
                if(!getLineItemData(selection, lineItemData, selection.getParent() instanceof CustomerOrder?"":"  ")) {
                    /*
                     * The index chain of this main selection changed, so remove the old line items and rebuild its data
                     */
                    String oldIndexChain = indexChainByRemoteId.remove(selection.getRemoteId());
                    status = getStatus(paxTerminalClient.removeLineItem(mapper.writeValueAsString(getPaymentTerminal()), oldIndexChain, itemDataByIndexChain.get(oldIndexChain), customerOrder.getName(), total, tax));
                    lineItemData = new LineItemData();
                    getLineItemData(selection, lineItemData, selection.getParent() instanceof CustomerOrder?"":"  ");
                    update = false;
                }
                // Display is attempted only when no removal was needed or the removal succeeded.
                if (status == null || status.isSuccess()) {
                    String existingItemData = itemDataByIndexChain.get(lineItemData.getIndex());
                    // Skips the native call when the exact same text is already shown under this
                    // chain, unless a rename forces it.
                    if (existingItemData == null || !existingItemData.equals(lineItemData.getItemData()) || forceRedisplay) {
                        status = getStatus(paxTerminalClient.displayLineItem(mapper.writeValueAsString(getPaymentTerminal()), lineItemData.getIndex(), update, lineItemData.getItemData(), customerOrder.getName(), total, tax));
                        if (status.isSuccess()) {
                            itemDataByIndexChain.put(lineItemData.getIndex(), lineItemData.getItemData());
                            forceRedisplay = false;
                        }
                    }
                }
                // Once any item fails, ret stays false for the rest of the pass.
                if(ret && (status == null || status.isSuccess())) {
                    ret = true;
                } else {
                    ret = false;
                }
            }
            // Discounts have no removal path: each one is a single row keyed by "D-" plus its id.
            // It is resent only when its text differs or a redisplay is forced.
            for(CustomerOrderDiscount discount : customerOrder.getDiscounts()) {
                LineItemData lineItemData = new LineItemData();
                Status status = null;
                boolean update = indexByRemoteId.containsKey("D-" + discount.getRemoteId());
                getLineItemData(discount, lineItemData);
                String existingItemData = itemDataByIndexChain.get(lineItemData.getIndex());
                if (existingItemData == null || !existingItemData.equals(lineItemData.getItemData()) || forceRedisplay) {
                    status = getStatus(paxTerminalClient.displayLineItem(mapper.writeValueAsString(getPaymentTerminal()), lineItemData.getIndex(), update, lineItemData.getItemData(), customerOrder.getName(), total, tax));
                    if (status.isSuccess()) {
                        itemDataByIndexChain.put(lineItemData.getIndex(), lineItemData.getItemData());
                        forceRedisplay = false;
                    }
                }
                if(ret && (status == null || status.isSuccess())) {
                    ret = true;
                } else {
                    ret = false;
                }
            }
            return ret;
        }
    }
    
    /**
     * 
     * Generate data and check if index exist in index chain
     * 
     */
    private boolean getLineItemData(MainSelection selection, LineItemData lineItemData, String indent) {
        /*Get old index chain before reset it*/
        String existingIndexChain = indexChainByRemoteId.get(selection.getRemoteId());
        // Builds all rows of a main selection into one LineItemData. The results of the nested
        // calls are ignored here; only the final comparison of the full chain decides the return
        // value. Returning false tells displayLineItem that the chain changed and the old rows
        // must be removed.
        if(selection instanceof ComboSelection) {
            // A combo contributes its own row first, then each active component indented two more
            // spaces, all within the same chain.
            getLineItemData((Selection)selection, lineItemData, indent);
            ComboSelection combo = (ComboSelection)selection;
            for(MainSelection item : combo.getActiveSelections()) {
                getLineItemData(item, lineItemData, indent + "  ");
            }
        } else {
            getLineItemData((Selection)selection, lineItemData, indent);
        }
        // Sides follow the selection and its components, indented two more spaces. A root item
        // with index 3 and a side with index 7 would give the chain "3|7".
        for(MainSelection.Side side : selection.getSides()) {
            getLineItemData(side.getSelection(), lineItemData, indent + "  ");
        }
        /*If old index chain not match with the updated one this means a mainSelection renew the index chain need to be removed*/
        if((existingIndexChain == null) || (existingIndexChain.equals(lineItemData.getIndex()))) {
            // The chain is recorded only when none existed or it is unchanged, so a changed chain
            // stays detectable until displayLineItem removes the old entry.
            indexChainByRemoteId.put(selection.getRemoteId(), lineItemData.getIndex());
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * A discount row is its name with the negated, formatted amount in parentheses, followed by
     * eight commas that leave the price and quantity columns empty.
     */
    private void getLineItemData(CustomerOrderDiscount discount, LineItemData lineItemData) {
        StringBuilder li = new StringBuilder();
        li.append(discount.getName())
           .append(" (")
           .append(Formatter.formatAmount(-discount.getAmount()))
           .append("),,,,,,,,");
        lineItemData.add(getIndex("D-" + discount.getRemoteId()), li.toString());
    }
    
    /**
     * Appends this selection's own row, an optional complimentary row and one row per preparation.
     * It then records the chain built so far under the selection's id, unless a different chain
     * was recorded earlier.
     */
    private boolean getLineItemData(Selection selection, LineItemData lineItemData, String indent) {
        StringBuilder li = new StringBuilder();

        // Per-unit charge by integer division; for example, a charge of 1500 over quantity 3 gives
        // 500. A quantity of zero would throw ArithmeticException here.
        long charge = selection.getCharge() / selection.getQuantity();

        int quantity = selection.getQuantity();
        boolean ret = true;

        String exist = indexChainByRemoteId.get(selection.getRemoteId());        
        
        // Root rows are those built with no indent; only they fill the charge columns.
        boolean root = indent == null || indent.isEmpty();

        li.append(indent);
        li.append(selection.getName());
        // Nested rows show the unit charge beside the name, and a zero charge is omitted.
        if(!root && charge != 0) {
            li.append(" (")
                    .append(Formatter.formatAmount(charge))
                    .append(")");
        }
        // Columns are separated by ",,". A root selection with charge 1500 and quantity 3 yields
        // "<name>,,1500,,500,,3,,", using raw long values rather than formatted amounts. A
        // quantity of 1 leaves its column blank.
        li.append(",,")
                .append(root?selection.getCharge():"")
                .append(",,")
                .append(root?charge:"")
                .append(",,")
                .append(quantity == 1?"":quantity)
                .append(",,");

        lineItemData.add(getIndex(selection.getRemoteId()), li.toString());

        // Complimentary items get an extra row two spaces deeper, showing the complimentary amount
        // as a negative, under the index key "C-" plus the selection id.
        if(selection.isComplimentary()) {
            li.setLength(0);
            li.append(indent)
                    .append("  ")
                    .append(selection.getComplimentaryName())
                    .append(" (-")
                    .append(Formatter.formatAmount(selection.getComplimentaryAmount()))
                    .append("),,,,,,,,");
            lineItemData.add(getIndex("C-" + selection.getRemoteId()), li.toString());
        }
        
        
        // A false result from a preparation stops the remaining preparations from being added in
        // this pass, and this method then returns false.
        for(Preparation prep : selection.getPreparations()) {
            ret = getLineItemData(selection, prep, lineItemData, indent);
            if(!ret) {
                break;
            }
        }
        /*If old index chain not match with the updated one this means a mainSelection renew the index chain need to be removed*/
        if((exist == null) || (exist.equals(lineItemData.getIndex()))) {
            indexChainByRemoteId.put(selection.getRemoteId(), lineItemData.getIndex());
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Appends one preparation row indented two spaces below its selection, with the price and
     * quantity columns left blank. The return value reports whether the selection's recorded chain
     * is absent or equal to the chain built so far; nothing is recorded here.
     */
    private boolean getLineItemData(Selection selection, Preparation preparation, LineItemData lineItemData, String indent) {
        StringBuilder li = new StringBuilder();

        Selection.PreparationCharge preparationCharge = selection.getPreparationCharge(preparation);
        long charge = preparationCharge.getCharge();
        String exist = indexChainByRemoteId.get(selection.getRemoteId());        

        li.append(indent)
                .append("  ")
                .append(preparationCharge.getPreparation().getName());
        if(charge != 0) {
            li.append(" (")
                    .append(Formatter.formatAmount(charge))
                    .append(")");
        }
        li.append(",,,,,,,,");

        // The key combines the selection id and the preparation id, so the same preparation on two
        // selections gets separate indices.
        lineItemData.add(getIndex("P-" + selection.getRemoteId() + "-" + preparation.getId()), li.toString());
        /*If old index chain not match with the updated one this means a mainSelection renew the index chain need to be removed*/
        if((exist == null) || (exist.equals(lineItemData.getIndex()))) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Unknown ids get the current map size as their index: on an empty map the first id gets "0"
     * and the next "1". Entries are only ever cleared all at once, so indices stay unique within
     * one order's display.
     */
    private String getIndex(String remoteId) {
        String ret = indexByRemoteId.get(remoteId);
        if(ret == null) {
            ret = Integer.toString(indexByRemoteId.size());
            indexByRemoteId.put(remoteId, ret);
        }
        return ret;
    }
 
    /**
     * Left-pads s2 so that s1 plus s2 fill totalLength characters.
     */
    private String getString(String s1, String s2, int totalLength) {
        return s1 + Formatter.lpad(s2, ' ', totalLength - s1.length());
    }
    
    @Override
    public boolean displayBitmap(Store store, final Terminal terminal, String path, byte[] bytes) throws Exception {
        return getStatus(paxTerminalClient.displayBitmap(mapper.writeValueAsString(getPaymentTerminal()), path, bytes)).isSuccess();
    }

    @Override
    public boolean displayReset(Store store, final Terminal terminal) throws Exception {
        return getStatus(paxTerminalClient.displayReset(mapper.writeValueAsString(getPaymentTerminal()))).isSuccess();
    }

    @Override
    public boolean removeLineItem(final Store store, final Terminal terminal, final CustomerOrder customerOrder, final MainSelection selection) throws Exception {
        ResourceBundle rb = Selnoto.getResourceBundle();
        
        String idx = indexChainByRemoteId.get(selection.getRemoteId());
        Status status = new Status();
        if(idx != null) {
            String total = getString(rb.getString("TOTAL") + ": ", Formatter.formatAmount(customerOrder.getTotal()), 16);
            String tax = getString(rb.getString("TAX") + ": ", Formatter.formatAmount(customerOrder.getTax()), 16);
            status = getStatus(paxTerminalClient.removeLineItem(mapper.writeValueAsString(getPaymentTerminal()), idx, itemDataByIndexChain.get(idx), customerOrder.getName(), total, tax));
        } else {
            status.setError(true);
        }
        return status.isSuccess();
    }

    @Override
    public boolean removeLineItems(final Store store, final Terminal terminal) throws Exception {
        Status status = getStatus(paxTerminalClient.removeLineItems(mapper.writeValueAsString(getPaymentTerminal())));
        orderRemoteId = "";
        return status.isSuccess();
    }    

    @Override
    public ArrayList<String> logBatch(int batchIndex, int lineItemIndex) throws Exception {
        String json = paxTerminalClient.logBatch(mapper.writeValueAsString(getPaymentTerminal()), batchIndex, lineItemIndex);
        Map m = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(json));
        ArrayList<String> ret = null;
        if(m.get("root") != null) {
            ret = (ArrayList)m.get("root");
            Log.p(ret.toString());
        }
        return ret;
    }

    @Override
    public Status openDrawer() throws Exception {
        return getStatus(paxTerminalClient.openDrawer(mapper.writeValueAsString(getPaymentTerminal())));
    }

    @Override
    public PaymentCardData getPaymentCardData() throws Exception {
        Status status = getStatus(paxTerminalClient.getPaymentCardData(mapper.writeValueAsString(getPaymentTerminal())));
        if(status.isError()) {
            if(status.getException() != null) {
                throw status.getException();
            } else {
                throw new Exception(status.getMessage());
            }
        } else {
            return (PaymentCardData)status.getStatus();
        }
    }

    @Override
    public Status scanRear() throws Exception {
        return getStatus(paxTerminalClient.scanRear(mapper.writeValueAsString(getPaymentTerminal())));
    }

    @Override
    public Status scanFront() throws Exception {
        return getStatus(paxTerminalClient.scanFront(mapper.writeValueAsString(getPaymentTerminal())));
    }

    @Override
    public Status scanLaser() throws Exception {
        return getStatus(paxTerminalClient.scanLaser(mapper.writeValueAsString(getPaymentTerminal())));
    }

    @Override
    public Status readMifareClassic(int type) throws Exception {
        return getStatus(paxTerminalClient.readMifareClassic(mapper.writeValueAsString(getPaymentTerminal()), type));
    }

    @Override
    public Status startReadMifareClassic() throws Exception {
        // Pairs with stopReadMifareClassic; each only reports the wrapper's status.
        return getStatus(paxTerminalClient.startReadMifareClassic(mapper.writeValueAsString(getPaymentTerminal())));
    }

    @Override
    public Status stopReadMifareClassic() throws Exception {
        return getStatus(paxTerminalClient.stopReadMifareClassic(mapper.writeValueAsString(getPaymentTerminal())));
    }
        
    @Override
    public boolean isSessionInProgress() {
        // Short-circuits to false on unsupported devices, so the native query is never made there.
        return paxTerminalClient.isSupported() && paxTerminalClient.isSessionInProgress(mapper.writeValueAsString(getPaymentTerminal()));
    }
    
    @Override
    public boolean supportsRegister() {
        // Each capability check below follows the same pattern: false when unsupported, otherwise
        // the wrapper's answer for the serialized terminal.
        return paxTerminalClient.isSupported() && paxTerminalClient.supportsRegister(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsUnregister() {
        return paxTerminalClient.isSupported() && paxTerminalClient.supportsUnregister(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsUnregisterAll() {
        return paxTerminalClient.isSupported() && paxTerminalClient.supportsUnregisterAll(mapper.writeValueAsString(getPaymentTerminal()));
    }
    
    @Override
    public boolean supportsReset() {
        return paxTerminalClient.isSupported() && paxTerminalClient.supportsReset(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsAbort() {
        return paxTerminalClient.isSupported() && paxTerminalClient.supportsAbort(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsAuthorizedManualEntry()  {
        return paxTerminalClient.isSupported() && paxTerminalClient.supportsAuthorizedManualEntry(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsSale() {
        return paxTerminalClient.isSupported() && paxTerminalClient.supportsSale(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsAuthorize(Store store, final Terminal t) {
        // The store and terminal arguments are not used; only the client's own payment terminal is
        // consulted.
        return paxTerminalClient.isSupported() && paxTerminalClient.supportsAuthorize(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsRefund() {
        return paxTerminalClient.isSupported() && paxTerminalClient.supportsRefund(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsForce() {
        return paxTerminalClient.isSupported() && paxTerminalClient.supportsForce(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsCancel() {
        return paxTerminalClient.isSupported() && paxTerminalClient.supportsCancel(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsAdjust(Store store, final Terminal t)  {
        // As with supportsAuthorize, the arguments are ignored in favour of the client's terminal.
        return paxTerminalClient.isSupported() && paxTerminalClient.supportsAdjust(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsDisplayLineItem(Store store, final Terminal t)  {
        return paxTerminalClient.isSupported() && paxTerminalClient.supportsDisplayLineItem(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsPrint() {
        return paxTerminalClient.isSupported() && paxTerminalClient.supportsPrint(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsReprint() {
        return paxTerminalClient.isSupported() && paxTerminalClient.supportsReprint(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsReprintLast() {
        return paxTerminalClient.isSupported() && paxTerminalClient.supportsReprintLast(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsSignatureCapture() {
        return paxTerminalClient.isSupported() && paxTerminalClient.supportsSignatureCapture(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsLogBatch() {
        return paxTerminalClient.isSupported() && paxTerminalClient.supportsLogBatch(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsOpenDrawer() {
        return paxTerminalClient.isSupported() && paxTerminalClient.supportsOpenDrawer(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsGetPaymentCardData() {
        return paxTerminalClient.isSupported() && paxTerminalClient.supportsGetPaymentCardData(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsScanRear() {
        return paxTerminalClient.isSupported() && paxTerminalClient.supportsScanRear(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsScanFront() {
        return paxTerminalClient.isSupported() && paxTerminalClient.supportsScanFront(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsScanLaser() {
        return paxTerminalClient.isSupported() && paxTerminalClient.supportsScanLaser(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsMifareClassic() {
        // Reports Mifare Classic support used by the read calls above.
        return paxTerminalClient.isSupported() && paxTerminalClient.supportsMifareClassic(mapper.writeValueAsString(getPaymentTerminal()));
    }

    /**
     * Accumulates two parallel "|"-joined strings. The k-th index in one belongs to the k-th row
     * text in the other, so add("0","A") then add("3","B") gives "0|3" and "A|B". The index string
     * serves as the chain key in the caches.
     */
    class LineItemData {
        protected StringBuilder index = new StringBuilder();
        protected StringBuilder itemData = new StringBuilder();

        /**
         * The separator is added only between entries, so a single add leaves no "|" in either
         * string.
         */
        public void add(String index, String itemData) {
            if(this.index.length() > 0) {
                this.index.append("|");
            }
            this.index.append(index);
            if(this.itemData.length() > 0) {
                this.itemData.append("|");
            }
            this.itemData.append(itemData);
        }
        
        /**
         * Returns "" until something has been added.
         */
        public String getIndex() {
            return index.toString();
        }
        
        /**
         * This is the text cached in itemDataByIndexChain and sent to the terminal.
         */
        public String getItemData() {
            return itemData.toString();
        }

    }
    
}
