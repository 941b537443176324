/*
 * Models one customer order as a serializable record that holds its selections, order-level
 * discounts, payments, taxes and rules, and computes its money figures from them on demand. read
 * and write copy the order to and from a generic map through a MappingFactory. The add and remove
 * methods keep added and removed delta lists, which written clears once the order itself is saved.
 * Delete-veto listeners stop a referenced selection, discount, terminal or area from being deleted
 * while the order uses it. Most totals iterate getActiveSelections, which skips deleted
 * selections, and many flip sign for TYPE_REFUND orders. Closing, future-order and hold methods
 * work together on batchId, closeDate and per-selection hold dates, and print and log render the
 * order as text.
 */
package com.selnoto;

import com.codename1.io.Log;
import com.codename1.processing.Result;
import com.codename1.util.StringUtil;
import com.selnoto.db.DeleteVetoException;
import com.selnoto.db.DeleteVetoListener;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.RemoteSerializableAdapter;
import com.selnoto.db.Serializable;
import com.selnoto.event.ObjectMapper;
import com.selnoto.event.ObjectMapperProvider;
import com.selnoto.layout.AreaLocation;
import com.selnoto.rule.Rule;
import com.selnoto.rule.SelectionChargeRule;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.rule.CustomerOrderDefaultItem;
import com.selnoto.touchscreen.rule.CustomerOrderRecipeGroups;
import com.selnoto.touchscreen.rule.CustomerOrderTaxExempt;
import com.selnoto.touchscreen.rule.Donation;
import com.selnoto.touchscreen.rule.NonCompableRecipeGroups;
import com.selnoto.touchscreen.rule.NonDiscountableRecipeGroups;
import com.selnoto.touchscreen.rule.PercentageDefaultItem;
import com.selnoto.touchscreen.rule.XForY;
import com.selnoto.util.DateUtils;
import com.selnoto.util.EventObject;
import com.selnoto.util.Filter;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.RoundingUtils;
import com.selnoto.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * The order registers itself as a DeleteVetoListener on the serializer of each selection, discount
 * and area it adds, and stops listening when they are removed or released. deleting then throws a
 * DeleteVetoException for any object the order still holds.
 */
public class CustomerOrder extends RemoteSerializableAdapter implements DeleteVetoListener {
    /**
     * Results of getTipAdjustStatus. NOT_TIP_ADJUSTABLE means no payment is tip adjustable; the
     * other three compare how many adjustable payments are already adjusted.
     */
    public static final int NOT_TIP_ADJUSTABLE = 0;
    public static final int NOT_TIP_ADJUSTED = 1;
    public static final int PARTIALLY_TIP_ADJUSTED = 2;
    public static final int TIP_ADJUSTED = 3;
    /**
     * Order type codes are all negative. The online variants sit from -100 downward, and
     * isOnlineOrder tests exactly those seven codes. getLabel maps each code to a resource key.
     * TYPE_REFUND makes most totals below return negated sums.
     */
    public final static int TYPE_TAKE_OUT = -1; 
    public final static int TYPE_DELIVERY = -2; 
    public final static int TYPE_DINE_IN = -3; 
    public final static int TYPE_BANQUET = -4; 
    public final static int TYPE_ROOM_SERVICE = -5; 
    public final static int TYPE_BEVERAGE_CART = -6; 
    public final static int TYPE_TOURNAMENT = -7; 
    public final static int TYPE_PETTY_CASH = -8; 
    public final static int TYPE_REFUND = -9; 
    public final static int TYPE_DRIVE_THRU = -10;
    public final static int TYPE_CATERING   = -11;
    public final static int TYPE_PICK_UP   = -12;
    public final static int TYPE_RETAIL   = -13;
    public final static int TYPE_CURBSIDE   = -14;
    public final static int TYPE_ONLINE_TAKE_OUT   = -100;
    public final static int TYPE_ONLINE_DELIVERY   = -101;
    public final static int TYPE_ONLINE_BANQUET   = -102;
    public final static int TYPE_ONLINE_CATERING   = -103;
    public final static int TYPE_ONLINE_PICK_UP   = -104;
    public final static int TYPE_ONLINE_DINE_IN   = -105;
    public final static int TYPE_ONLINE_CURBSIDE   = -106;
    /**
     * Parses and writes the JSON object kept in the inherited description text, which the get, set
     * and remove DescriptionValue helpers treat as a string-to-string map.
     */
    protected static final ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();

    /**
     * Key inside the description JSON under which setRequestedDate stores the formatted date and
     * getRequestedDate reads it back.
     */
    public final static String TAG_REQUESTED_DATE = "requested";
    
    protected User server = null;
    protected User driver = null;
    protected int type = CustomerOrder.TYPE_DINE_IN;
    protected int seats = 1;
    protected String phoneNumber = null;
    protected String address = null;
    protected String city = null;
    protected String state = null;
    protected String postalCode = null;
    /**
     * Cache refreshed only as a side effect of getTotal. Nothing else reads it here, and write
     * does not emit it.
     */
    protected long totalAmount = 0;
    protected Date closeDate = null;
    protected Date clearedDate = null;
    /**
     * Holds deleted selections as well as live ones. Callers that want only live items go through
     * getActiveSelections, which filters with ACTIVE_SELECTIONS.
     */
    protected Vector<MainSelection> selections = new Vector<MainSelection>();
    protected Vector<CustomerOrderDiscount> discounts = new Vector<CustomerOrderDiscount>();
    /**
     * Each selection's share of the order-level discounts. calculateSelectionDiscounts rebuilds it
     * from scratch, and remove, removeAllSelections, setDiscounts and release drop entries so
     * stale shares are not read.
     */
    protected Hashtable<Selection, Long> selectionDiscounts = new Hashtable<Selection, Long>();
    protected Vector<Payment> payments = new Vector<Payment>(1);
    protected Vector<CustomerOrderTax> taxes = new Vector<CustomerOrderTax>(2);
    /**
     * rules is keyed by exact rule name. ruleMapping maps a selection remote id to the rules bound
     * to it. Every rule method that touches both locks on rules so the two tables change together.
     */
    protected final Hashtable<String, Rule> rules = new Hashtable<String, Rule>();
    protected final Hashtable<String, Vector<Rule>> ruleMapping = new Hashtable<String, Vector<Rule>>();
    protected Terminal terminal = null;
    protected Customer customer = null;
    /**
     * One field holds two settings. Zero or positive values are a rate that getGratuitySuggested
     * divides by 10000, while a negative value stores a fixed gratuity amount as its negation;
     * setGratuityAmount(500), for instance, leaves -500 here.
     */
    protected int gratuityPercentage = 0;
    /**
     * Same sign trick as gratuityPercentage. Zero or positive is a minimum seat count, and a
     * negative value holds the negated minimum subtotal that setGratuityMinAmount writes.
     */
    protected int gratuityMinSeats = 0;
    protected Area area = null;
    protected AreaLocation areaLocation = null;
    protected Integer floatingLocationX = null;
    protected Integer floatingLocationY = null;
    /**
     * A batchId of -1 marks a future order (isFutureOrder), and isClosed requires it to differ
     * from -1.
     */
    protected long batchId = -1L;
    protected Date driverAssignedDate = null;
    protected Date lastPrinted = null;
    
    protected boolean quickSale = false;
    protected boolean taxOverride = false;
    
    /**
     * Calculation mode flags are overwritten by setLocalCreated according to the order's creation
     * time. read and write do not carry them.
     */
    protected boolean newTaxCalc = true;
    protected boolean newXForYCalc = true;
    protected boolean newXForYTaxCalc = true;
    protected boolean newCompCalc = true;

    protected boolean tipAndGratuityAfterTax = false;
    protected boolean tipAndGratuityBeforeCompAndDisc = false;
    protected String extOrderId = "";
    
    
    /**
     * Changes not yet confirmed by a save of the order itself. add and remove move items between
     * these lists, and written(this) empties them.
     */
    protected Vector<Selection> addedSelections = new Vector<Selection>();
    protected Vector<Selection> removedSelections = new Vector<Selection>();
    protected Vector<CustomerOrderDiscount> addedDiscounts = new Vector<CustomerOrderDiscount>();
    protected Vector<CustomerOrderDiscount> removedDiscounts = new Vector<CustomerOrderDiscount>();

    public CustomerOrder() {
        super();
    }
        
    /**
     * Seeds the order with one CustomerOrderTax per store tax. Each copy is made with copy(), so
     * later edits to the order's tax do not go through the store's Tax object.
     */
    public CustomerOrder(Store store) {
        for(Enumeration en = store.getTaxes();en.hasMoreElements();) {
            CustomerOrderTax tm = new CustomerOrderTax();
            tm.copy((Tax)en.nextElement());
            add(tm);
        }
    }
    
    /**
     * Fills this order from a map built by write. Scalar fields and references are set first, then
     * customer, taxes, selections, discounts, payments and finally rules are created through the
     * factory and attached with the matching add method.
     */
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        // Older maps may lack lastUpdated. The elapsed value is then turned back into a timestamp,
        // and if neither key is present the timestamp is left as it was.
        if (map.get("lastUpdated") == null) {
            if (map.get("elapsed") != null) {
                setLastUpdated(getLastUpdatedFromElapsed(factory.getLong(map, "elapsed")));
            }
        } else {
            setLastUpdated(factory.getLong(map, "lastUpdated"));
        }
        // Server and terminal are always looked up by id, with the map's @url telling the factory
        // where the referenced objects live. Driver, area and area location are only looked up
        // when their keys exist.
        setServer(factory.get(User.class, factory.getLong(map, "server"), factory.getString(map, "@url")));
        if (map.get("driver") != null) {
            setDriver(factory.get(User.class, factory.getLong(map, "driver"), factory.getString(map, "@url")));
        }
        setDriverAssignedDate(factory.getDate(map, "driverAssignedDate"));
        setTerminal(factory.get(Terminal.class, factory.getLong(map, "terminal"), factory.getString(map, "@url")));
        if (map.get("area") != null) {
            setArea(factory.get(Area.class, factory.getLong(map, "area"), factory.getString(map, "@url")));
        }
        if (map.get("areaLocation") != null) {
            setAreaLocation(factory.get(AreaLocation.class, factory.getLong(map, "areaLocation"), factory.getString(map, "@url")));
        }
        setType(factory.getInteger(map, "type"));
        setSeats(factory.getInteger(map, "seats"));
        setAddress(factory.getString(map, "address"));
        setCity(factory.getString(map, "city"));
        setState(factory.getString(map, "state"));
        setPostalCode(factory.getString(map, "zip"));
        setPhoneNumber(factory.getString(map, "phoneNumber"));
        setCloseDate(factory.getDate(map, "closeDate"));
        setClearedDate(factory.getDate(map, "clearedDate"));
        // gratuityPercentage and gratuityAmount both write the same field. If a map carried both,
        // the amount read second would win, and the same holds for gratuityMinSeats and
        // gratuityMinAmount.
        if (map.get("gratuityPercentage") != null) {
            setGratuityPercentage(factory.getInteger(map, "gratuityPercentage"));  
        }
        if (map.get("gratuityAmount") != null) {
            setGratuityAmount(factory.getLong(map, "gratuityAmount"));  
        }
        if (map.get("gratuityMinSeats") != null) {
            setGratuityMinSeats(factory.getInteger(map, "gratuityMinSeats"));  
        }
        if (map.get("gratuityMinAmount") != null) {
            setGratuityMinAmount(factory.getInteger(map, "gratuityMinAmount"));  
        }
        setFloatingLocationX(factory.getInteger(map, "floatingLocationX"));
        setFloatingLocationY(factory.getInteger(map, "floatingLocationY"));
        setBatchId(factory.getInteger(map, "batchId"));  
        setLastPrinted(factory.getDate(map, "lastPrinted"));
        setQuickSale(factory.getBoolean(map, "quickSale"));
        setTaxOverride(factory.getBoolean(map, "taxOverride"));       
        setTipAndGratuityAfterTax(factory.getBoolean(map, "tipAndGratuityAfterTax"));
        setTipAndGratuityBeforeCompAndDisc(factory.getBoolean(map, "tipAndGratuityBeforeCompAndDisc"));       
        setExtOrderId(factory.getString(map, "extOrderId"));
        setMaster(factory.getString(map, "master"));
        
        setVersion(factory.getString(map, "version"));
        // The customer is built from a nested map, not looked up by id, matching how write embeds
        // the customer's own map.
        if (map.get("customer") != null) {
            setCustomer(factory.create(Customer.class, (Map)map.get("customer")));
        }
        if (map.get("taxes") != null) {
            for(Iterator i = ((ArrayList)map.get("taxes")).iterator();i.hasNext();) {
                add(factory.create(CustomerOrderTax.class, (Map)i.next()));
            }
        }

        if (map.get("selections") != null) {
            // Each selection map gets the order object itself under customerOrder before creation,
            // so the factory can hand the new MainSelection its owning order. The selection is
            // then added with add(MainSelection), which also records it as newly added unless it
            // was pending removal.
            for(Map selMap : (ArrayList<Map>)map.get("selections")) {
                selMap.put("customerOrder", this);
                add(factory.create(MainSelection.class, selMap));
            }
        }
        if (map.get("discounts") != null) {
            for(Iterator i = ((ArrayList)map.get("discounts")).iterator();i.hasNext();) {
                add(factory.create(CustomerOrderDiscount.class, (Map)i.next()));
            }
        }
        if (map.get("payments") != null) {
            for(Iterator i = ((ArrayList)map.get("payments")).iterator();i.hasNext();) {
                add(factory.create(Payment.class, (Map)i.next()));
            }
        }
        // Rules are matched by name first. A rule already held by the order is re-read in place
        // instead of being replaced by a new instance.
        if (map.get("rules") != null) {
            for(Map ruleMap : (ArrayList<Map>)map.get("rules")) {
                String cls = (String)ruleMap.get("@class");
                Rule rule = getRule((String)ruleMap.get("name"));
                if (rule == null) {
                    // Class names from the com.selnoto.rule and com.valvaza packages are rewritten
                    // into com.selnoto.touchscreen.rule before matching, so each kind resolves to
                    // one class.
                    if (cls.startsWith("com.selnoto.rule.")) {
                        cls = StringUtil.replaceAll(cls, "com.selnoto.rule.", "com.selnoto.touchscreen.rule.");
                    } else if (cls.startsWith("com.valvaza.rule.")) {
                        cls = StringUtil.replaceAll(cls, "com.valvaza.rule.", "com.selnoto.touchscreen.rule.");
                    } else if (cls.startsWith("com.valvaza.touchscreen.rule.")) {
                        cls = StringUtil.replaceAll(cls, "com.valvaza.touchscreen.rule.", "com.selnoto.touchscreen.rule.");
                    }
                    // After the prefix rewrite, each known rule kind gets its concrete class. Any
                    // other class name falls back to a plain Rule, so unknown kinds still load
                    // their name and params.
                    switch(cls) {
                        case "com.valvaza.touchscreen.rule.NonDiscountableRecipeGroups": 
                        case "com.selnoto.touchscreen.rule.NonDiscountableRecipeGroups": {
                            rule = new NonDiscountableRecipeGroups();
                            break;
                        }
                        case "com.valvaza.touchscreen.rule.PercentageDefaultItem": 
                        case "com.selnoto.touchscreen.rule.PercentageDefaultItem": 
                        {
                            rule = new PercentageDefaultItem();
                            break;
                        }
                        case "com.valvaza.touchscreen.rule.Donation": 
                        case "com.selnoto.touchscreen.rule.Donation": {
                            rule = new Donation();
                            break;
                        }
                        case "com.valvaza.touchscreen.rule.CustomerOrderTaxExempt": 
                        case "com.selnoto.touchscreen.rule.CustomerOrderTaxExempt": {
                            rule = new CustomerOrderTaxExempt();
                            break;
                        }
                        case "com.valvaza.touchscreen.rule.CustomerOrderRecipeGroups": 
                        case "com.selnoto.touchscreen.rule.CustomerOrderRecipeGroups": {
                            rule = new CustomerOrderRecipeGroups();
                            break;
                        }
                        case "com.selnoto.touchscreen.rule.CustomerOrderDefaultItem": 
                        case "com.valvaza.touchscreen.rule.CustomerOrderDefaultItem": {
                            rule = new CustomerOrderDefaultItem();
                            break;
                        }
                        case "com.valvaza.touchscreen.rule.NonCompableRecipeGroups": 
                        case "com.selnoto.touchscreen.rule.NonCompableRecipeGroups": {
                            rule = new NonCompableRecipeGroups();
                            break;
                        }
                        case "com.selnoto.touchscreen.rule.XForY": 
                        case "com.valvaza.touchscreen.rule.XForY":{
                            rule = new XForY();
                            break;
                        }
                        default: {
                            rule = new Rule();
                        }
                    }
                }
                // add(Rule) rebuilds the ruleMapping entries from the rule's remote-id params, so
                // the selection-to-rule index is restored after reading.
                rule.read(factory, ruleMap);
                add(rule);
            }
        }
    }
    
    /**
     * Builds the map that read consumes. Child collections are nested as lists of their own write
     * output, and a list key is left out entirely when the collection is empty, which read treats
     * the same as empty.
     */
    public Map write(MappingFactory factory, boolean fullCopy) {
        Map map = super.write(factory, fullCopy);
        // lastUpdated goes out only on a full copy, while elapsed and latestElapsed are always
        // sent. That is why read falls back to elapsed.
        if (fullCopy) {
            factory.put(map, "lastUpdated", getLastUpdated());
        }
        factory.put(map, "elapsed", getElapsed());
        factory.put(map, "latestElapsed", getLatestElapsed());
        
        // getId is called on server and terminal without a null check, so both must be set before
        // an order is written.
        factory.put(map, "server", getServer().getId());
        factory.put(map, "driver", getDriver() == null ? null : getDriver().getId());
        factory.put(map, "driverAssignedDate", getDriverAssignedDate());
        factory.put(map, "terminal", getTerminal().getId());
        factory.put(map, "area", getArea() == null ? null : getArea().getId());
        factory.put(map, "areaLocation", getAreaLocation() == null ? null : getAreaLocation().getId());
        factory.put(map, "type", getType());
        factory.put(map, "seats", getSeats());
        factory.put(map, "address", getAddress());
        factory.put(map, "city", getCity());
        factory.put(map, "state", getState());
        factory.put(map, "zip", getPostalCode());
        factory.put(map, "phoneNumber", getPhoneNumber());
        factory.put(map, "closeDate", getCloseDate());
        factory.put(map, "clearedDate", getClearedDate());
        // Only one of each key pair is emitted, chosen by the sign of the shared field.
        if (isGratuityPercentage()) {
            factory.put(map, "gratuityPercentage", getGratuityPercentage());   
        } 
        if (isGratuityAmount()) {
            // The stored amount is negative, so negating it writes a positive amount. A field of
            // -500 writes 500, and read's setGratuityAmount(500) turns it back into -500.
            factory.put(map, "gratuityAmount", -getGratuityPercentage());   
        } 
        if (isGratuityMinSeats()) {
            factory.put(map, "gratuityMinSeats", getGratuityMinSeats());   
        }
        if (isGratuityMinAmount()) {
            factory.put(map, "gratuityMinAmount", getGratuityMinAmount());   
        } 
        factory.put(map, "floatingLocationX", getFloatingLocationX());
        factory.put(map, "floatingLocationY", getFloatingLocationY());
        factory.put(map, "batchId", getBatchId());  
        factory.put(map, "lastPrinted", getLastPrinted());
        factory.put(map, "quickSale", isQuickSale());
        factory.put(map, "taxOverride", isTaxOverride());
        factory.put(map, "tipAndGratuityAfterTax", isTipAndGratuityAfterTax());
        factory.put(map, "tipAndGratuityBeforeCompAndDisc", isTipAndGratuityBeforeCompAndDisc()); 
        factory.put(map, "extOrderId", getExtOrderId());
        factory.put(map, "master", getMaster());
        
        factory.put(map, "version", getVersion());
        if (getCustomer() != null) {
            map.put("customer", getCustomer().write(factory, fullCopy));   
        }
        if (getTaxCount() > 0) {
            ArrayList taxesCollection = new ArrayList();
            map.put("taxes", taxesCollection);
            for(CustomerOrderTax tax : getTaxes()) {
                taxesCollection.add(tax.write(factory, fullCopy));
            }
        }
        // Iterates the raw selections, so deleted selections are written too. Their deleted state
        // travels in each selection's own map.
        if (!selections.isEmpty()) {
            ArrayList selectionCollection = new ArrayList();
            map.put("selections", selectionCollection);
            for(MainSelection tax : getSelections()) {
                selectionCollection.add(tax.write(factory, fullCopy));
            }
        }
        if (getDiscountCount() > 0) {
            ArrayList discountCollection = new ArrayList();
            map.put("discounts", discountCollection);
            for(CustomerOrderDiscount tax : getDiscounts()) {
                discountCollection.add(tax.write(factory, fullCopy));
            }
        }
        if (getPaymentCount() > 0) {
            ArrayList paymentCollection = new ArrayList();
            map.put("payments", paymentCollection);
            for(Payment tax : getPayments()) {
                paymentCollection.add(tax.write(factory, fullCopy));
            }
        }
        if (getRuleCount() > 0) {
            ArrayList rulesCollection = new ArrayList();
            map.put("rules", rulesCollection);
            for(Rule tax : getRules()) {
                rulesCollection.add(tax.write(factory, fullCopy));
            }
        }
        return map;
    }

    /**
     * Returns one entry of the description JSON map, or null when the description is empty, the
     * key is missing or parsing fails. Parse errors are only logged.
     */
    public String getDescriptionValue(String key){
        String value = null;
        try{
            if (description != null && !description.isEmpty()) {
                Map map = (Map)mapper.readValue(description, Map.class);
                value = (String)map.get(key);
            }
        }catch(Exception e){
            Log.e(e);
        }
        return value;
    }

    /**
     * Merges one key into the description JSON map, starting from an empty map when there is no
     * description. It serialises with Result.fromContent, while removeDescriptionValue uses the
     * mapper. A parse failure is logged and leaves the description unchanged.
     */
    public void setDescriptionValue(String key, String value){
        try{            
            Map map;
            if (description != null && !description.isEmpty()) {
                 map = (Map)mapper.readValue(description, Map.class);
            } else {
                map = new HashMap();
            }
            map.put(key, value);
            setDescription(Result.fromContent(map).toString());
        }catch(Exception e){
            Log.e(e);
        }
    }

    /**
     * Reads the requested date back from the description. The string stored by setRequestedDate is
     * put into a fresh map so MappingFactoryAdapter.getDate can parse it the same way it parses
     * any mapped date. Any failure gives null.
     */
    public Date getRequestedDate() {
        Date requestedDate = null;
        try{
            if (description != null && !description.isEmpty()) {
                Map map = (Map)mapper.readValue(description, Map.class);
                String requestedDateStr = (String)map.get(TAG_REQUESTED_DATE);
                if(requestedDateStr != null){
                    MappingFactoryAdapter factory = new MappingFactoryAdapter(null, null, null);
                    // Surrounding double quotes are stripped first, so a value stored as a quoted
                    // JSON string still parses.
                    if(requestedDateStr.startsWith("\"")){
                        requestedDateStr = requestedDateStr.substring(1);
                    }
                    if(requestedDateStr.endsWith("\"")){
                        requestedDateStr = requestedDateStr.substring(0, requestedDateStr.length() - 1);
                    }
                    map.put(TAG_REQUESTED_DATE, requestedDateStr);
                    requestedDate = factory.getDate(map, TAG_REQUESTED_DATE);
                }   
            }
        }catch(Exception e){
            Log.e(e);
        }
        return requestedDate;
    }

    /**
     * A null date removes the key instead of storing an empty value. Otherwise the date is
     * formatted by MappingFactoryAdapter.put into a scratch map, and the cast expects that put
     * stores a String; any exception is logged and the description is left as it was.
     */
    public void setRequestedDate(Date requestedDate) {
        try{         
            if(requestedDate == null){
                removeDescriptionValue(TAG_REQUESTED_DATE);
            }else{
                MappingFactoryAdapter factory = new MappingFactoryAdapter(null, null, null);
                Map map = new HashMap();
                factory.put(map, TAG_REQUESTED_DATE, requestedDate);
                setDescriptionValue(TAG_REQUESTED_DATE, (String)map.get(TAG_REQUESTED_DATE));
            }
        }catch(Exception e){
            Log.e(e);
        }
    }

    /**
     * Same read-modify-write as setDescriptionValue. Removing an absent key still rewrites the
     * description, and an empty description becomes an empty JSON object.
     */
    public void removeDescriptionValue(String key){
        try{            
            Map map;
            if (description != null && !description.isEmpty()) {
                 map = (Map)mapper.readValue(description, Map.class);
            } else {
                map = new HashMap();
            }
            map.remove(key);
            setDescription(mapper.writeValueAsString(map));
        }catch(Exception e){
            Log.e(e);
        }
    }
    
    public boolean isNewTaxCalc() {
        return newTaxCalc;
    }

    public void setNewTaxCalc(boolean newTaxCalc) {
        this.newTaxCalc = newTaxCalc;
    }

    public boolean isNewXForYCalc() {
        return newXForYCalc;
    }

    public void setNewXForYCalc(boolean newXForYCalc) {
        this.newXForYCalc = newXForYCalc;
    }

    public boolean isNewXForYTaxCalc() {
        return newXForYTaxCalc;
    }

    public void setNewXForYTaxCalc(boolean newXForYTaxCalc) {
        this.newXForYTaxCalc = newXForYTaxCalc;
    }

    public boolean isNewCompCalc() {
        return newCompCalc;
    }

    public void setNewCompCalc(boolean newCompCalc) {
        this.newCompCalc = newCompCalc;
    }

    public boolean isTipAndGratuityAfterTax() {
        return tipAndGratuityAfterTax;
    }

    public void setTipAndGratuityAfterTax(boolean tipAndGratuityAfterTax) {
        this.tipAndGratuityAfterTax = tipAndGratuityAfterTax;
    }

    public boolean isTipAndGratuityBeforeCompAndDisc() {
        return tipAndGratuityBeforeCompAndDisc;
    }

    public void setTipAndGratuityBeforeCompAndDisc(boolean tipAndGratuityBeforeCompAndDisc) {
        this.tipAndGratuityBeforeCompAndDisc = tipAndGratuityBeforeCompAndDisc;
    }

    /**
     * Sets updated only when the id really changes, with null treated as a distinct value.
     * Assigning the same string twice therefore does not flag the order for saving.
     */
    public void setExtOrderId(String extOrderId) {
        if (extOrderId != null || this.extOrderId != null) {
            if (this.extOrderId == null && extOrderId != null || (this.extOrderId != null && extOrderId == null) || (this.extOrderId != null && extOrderId != null && !this.extOrderId.equals(extOrderId))) {
                this.extOrderId = extOrderId;
                updated = true;
            }
        }
    }

    public String getExtOrderId() {
        return extOrderId;
    }

    /**
     * Selections removed since the last save of this order. add clears an entry here when the same
     * selection comes back.
     */
    public Enumeration getRemovedSelections() {
        return removedSelections.elements();
    }

    /**
     * True only for selections added since the order itself was last written.
     */
    public boolean isNew(Selection selection) {
        return addedSelections.contains(selection);
    }

    /**
     * Stops at the first payment whose isNew is true. An order with no payments returns false.
     */
    public boolean containsNewPayments() {
        boolean contains = false;
        for(Enumeration en = payments.elements();en.hasMoreElements() && !contains;) {
            Payment payment = (Payment)en.nextElement();
            contains = payment.isNew();
        }
        return contains;
    }
    
    /**
     * Duplicates and null are ignored. Unlike selection and discount adds, this neither sets
     * updated nor tracks a delta list.
     */
    public synchronized void add(CustomerOrderTax customerOrderTax) {
        if(customerOrderTax != null && !taxes.contains(customerOrderTax)) {
            taxes.addElement(customerOrderTax);
        }
    }
    
    /**
     * True if any payment, of any type, reports itself unfinalized.
     */
    public boolean hasUnfinalizedPayments() {
        boolean hasUnfinalized = false;
        for(Payment payment : payments) {
            if (payment.isUnfinalized()) {
                hasUnfinalized = true;
                break;
            }
        }
        return hasUnfinalized;
    }

    /**
     * Narrows the check to credit auth only payments. close and setCloseDate use it to refuse
     * closing while such a payment is open.
     */
    public boolean hasUnfinalizedTabs() {
        boolean hasUnfinalized = false;
        for(Payment payment : payments) {
            if (payment.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY && payment.isUnfinalized()) {
                hasUnfinalized = true;
                break;
            }
        }
        return hasUnfinalized;
    }

    public boolean hasUnfinalizedNosherPayments() {
        boolean hasUnfinalized = false;
        for(Payment payment : payments) {
            if (payment.getType() == Payment.PAYMENT_NOSHER && payment.isUnfinalized()) {
                hasUnfinalized = true;
                break;
            }
        }
        return hasUnfinalized;
    }    

    /**
     * Only TimeBasedSelection items can be unfinalized here. Other selection kinds never make this
     * true.
     */
    public boolean hasUnfinalizedSelections() {
        boolean result = false;
        for (MainSelection selection : getActiveSelections()) {
            if (selection instanceof TimeBasedSelection && !((TimeBasedSelection)selection).isFinalized()) {
                result = true;
                break;
            }
        }
        return result;
    }    
    
    /**
     * Uses the current time, so only holds still in the future count.
     */
    public boolean isHold() {
        return isHold(new Date());
    }

    /**
     * Checks the selection's own isHold for the given course number, not its hold date.
     */
    public boolean isHold(int course) {
        boolean isHold = false;
        for (MainSelection selection : getActiveSelections()) {
            if (selection.getCourse() == course && selection.isHold()) {
                isHold = true;
                break;
            }
        }
        return isHold;
    }
    
    /**
     * A hold exactly equal to the date does not count, because the comparison is strictly later.
     */
    public boolean isHold(Date date) {
        boolean isHold = false;
        for (MainSelection selection : getActiveSelections()) {
            if (selection.getHold() != null && selection.getHold().getTime() > date.getTime()) {
                isHold = true;
                break;
            }
        }
        return isHold;
    }

    /**
     * Distinct hold times still ahead of now, in ascending order.
     */
    public TreeSet<Date> getHold() {
        return getHold(new Date());
    }
    
    /**
     * An order with no active selections returns false. Otherwise every active selection must
     * carry a hold equal to the given date, so a single unheld selection makes it false.
     */
    public boolean isAllHold(Date date) {
        boolean isAllHold = false;
        if (getActiveSelections().iterator().hasNext()) {
            isAllHold = true;
            for (MainSelection selection : getActiveSelections()) {
                if (selection.getHold() == null || !selection.getHold().equals(date)){
                    isAllHold = false;
                    break;
                }
            }
        }
        return isAllHold;
    }

    
    /**
     * The TreeSet sorts the dates and drops duplicates. For example, three selections held until
     * the same time give one entry.
     */
    public TreeSet<Date> getHold(Date date) {
        TreeSet<Date> dates = new TreeSet<Date>();
        for (MainSelection selection : getActiveSelections()) {
            if (selection.getHold() != null && selection.getHold().getTime() > date.getTime()) {
                dates.add(selection.getHold());
            }
        }
        return dates;
    }
     
    /**
     * True if any active selection has a hold date at all, past or future.
     */
    public boolean containsHold() {
       boolean containsHold = false;
       for (MainSelection selection : getActiveSelections()) {
           if (selection.getHold() != null) {
               containsHold = true;
               break;
           }
       }
       return containsHold;
    }
    
    /**
     * Staggers hold times so items with shorter prep times are held back and finish together with
     * the longest one. Only selections without a hold, or with an indefinite prep-time hold, are
     * timed. The result tells whether any hold was set; the local updated shadows the field, so
     * the order itself is not flagged here.
     */
    public boolean checkHoldBasedOnPrepTimes(Store store, boolean future) {
        Date now = new Date();
        HashMap<MainSelection, Long> prepSelections = new HashMap<MainSelection, Long>();
        ArrayList<KitchenDisplay> kvds = new ArrayList<KitchenDisplay>();
        // Prep status can be enabled store-wide. When it is not, a terminal-level flag on any
        // enabled terminal with a kitchen display turns it on, and only those displays are queried
        // later. With the store-wide flag on, the display list stays empty.
        boolean hasPrepStatus = Boolean.parseBoolean(store.getParam("TS_KVD_PREP_STATUS"));
        
        //Check KVDs
        boolean noLongerHold = false;
        if (!hasPrepStatus) {
            for(Enumeration ed = store.getTerminals();ed.hasMoreElements();) {
                Terminal terminal = (Terminal)ed.nextElement();
                if (!terminal.isDisabled()) {
                    KitchenDisplay kvd = terminal.getKitchenDisplay(store);
                    if (kvd != null) {
                        if (Boolean.parseBoolean(terminal.getParam("TS_KVD_PREP_STATUS"))) {
                            kvds.add(kvd);
                            hasPrepStatus = true;
                        }
                    }
                }
            }
        }
        long maxTime = 0;
        boolean hasSelectionHold = false;
        // maxTime becomes the longest prep time among the selections being timed. Selections with
        // a zero prep time are skipped, so they never get a hold from this method.
        for(MainSelection selection : getActiveSelections()) {
            if(selection.getHold() == null || selection.isIndefinitePrepTimeHold()) {
                long prepTime = selection.getPrepTime();
                if(selection.getHold() != null) {
                    hasSelectionHold = true;
                }
                if(prepTime != 0) {
                    prepSelections.put(selection, prepTime);
                    maxTime = Math.max(maxTime, prepTime);
                }
            }
        }
        // When prep status is in use and some selections are still waiting on an indefinite hold,
        // the already-fired selections are inspected on the kitchen displays.
        if (hasPrepStatus && hasSelectionHold && !prepSelections.isEmpty()) {
            AnnouncerStatus slowest = null;
            for(MainSelection selection : getActiveSelections()) {
                // Looks only at selections outside the waiting set, that is ones already sent,
                // that have a prep time.
                if(!prepSelections.containsKey(selection) && selection.getPrepTime() != 0) {
                    for (KitchenDisplay kvd : kvds) {
                        if (kvd.belongsToAnnouncer(store, selection)) {
                            try {
                                AnnouncerStatus fast = (AnnouncerStatus)kvd.getLatestAnnouncerStatus(selection).first();
                                // Keeps the status with the greatest getStatus value across all
                                // matching displays. A selection with no status throws
                                // NoSuchElementException from first(), which is skipped.
                                if (slowest == null || ((fast != null) && fast.getStatus() > slowest.getStatus())){
                                    slowest = fast;
                                }
                            }catch(NoSuchElementException e){
                                //Ignore
                            }
                        }
                    }
                }
            }

            // A status of PREPARING or beyond on that slowest selection releases the pending holds.
            // The holds are then timed from that selection's prep time.
            if (slowest != null && slowest.getStatus() >= AnnouncerStatus.PREPARING) {
                // The waiting holds are then timed against the prep time of the selection whose
                // status released them, not against the longest waiting prep time.
                MainSelection selection = (MainSelection)getSelection(slowest.getSelectionRemoteId());
                maxTime = selection.getPrepTime(); 
                noLongerHold = true;
            }
        }

        boolean updated = false;
        for (Map.Entry<MainSelection, Long> entry : prepSelections.entrySet()) {
            MainSelection selection =  entry.getKey();
            Long prepTime = entry.getValue();
            
            // With prep status and nothing held yet, the longest-prep selection gets a hold of now
            // and the rest wait indefinitely. Once released, each waiting selection is held for
            // maxTime minus its own prep time.
            if (hasPrepStatus) {
                if (!hasSelectionHold) {
                    if (maxTime != prepTime) {
                        selection.setIndefinitePrepTimeHold();
                    } else {
                        selection.setHold(new Date(now.getTime()));
                    }
                } else if (noLongerHold) {
                    // For example, with maxTime of 15 minutes a selection needing 5 minutes is
                    // held until 10 minutes from now, and the 15-minute selection is held until
                    // now.
                    selection.setHold(new Date(now.getTime()+(maxTime-prepTime)));
                } else {
                    //No change in holds
                    continue;
                }
            } else { 
                // Without prep status the stagger is applied directly, the same subtraction as
                // above, to every timed selection.
                selection.setHold(new Date(now.getTime()+(maxTime-prepTime)));
            }
            updated = true;
        }
        return updated;
    }

    /**
     * The has* checks below scan active selections for one concrete selection subclass and stop at
     * the first match.
     */
    public boolean hasDeliveryCharge() {
        boolean result = false;
        for (MainSelection selection : getActiveSelections()) {
            if (selection instanceof DeliveryChargeSelection) {
                result = true;
                break;
            }
        }
        return result;
    }
    
    public boolean hasOverageSelection() {
        boolean result = false;
        for (MainSelection selection : getActiveSelections()) {
            if (selection instanceof OverageSelection) {
                result = true;
                break;
            }
        }
        return result;        
    }
    
    public boolean hasRoundingSelection() {
        boolean result = false;
        for (MainSelection selection : getActiveSelections()) {
            if (selection instanceof RoundingSelection) {
                result = true;
                break;
            }
        }
        return result;        
    }
    
    /**
     * Petty cash orders close without any checks. Other orders must have no open credit auth only
     * payment, no unfinalized timed selection, a zero balance and must not be a future order, and
     * the checks run in that order so the first failure sets the message.
     */
    public void close() throws Exception {
        if (getType() != CustomerOrder.TYPE_PETTY_CASH) {
            if (hasUnfinalizedTabs()) {
                throw new Exception(Selnoto.getResourceBundle().getString("ORDER_CLOSE_AUTH_ONLY_PAYMENT_ERROR"));
            } else if (hasUnfinalizedSelections()) {
                throw new Exception(Selnoto.getResourceBundle().getString("ORDER_CLOSE_UNFINALIZED_SELECTION_ERROR"));
            } else if (getBalanceDue() != 0) {
                throw new Exception(Selnoto.getResourceBundle().getString("ORDER_CLOSE_ERROR"));
            } else if (isFutureOrder()) {
                throw new Exception(Selnoto.getResourceBundle().getString("ORDER_CLOSE_FUTURE_ORDER_ERROR"));
            }
        }
        // Any exception above leaves closeDate untouched.
        closeDate = new Date();
        updated = true;
    }

    /**
     * Clearing closeDate is enough to reopen, since isClosed needs a non-null closeDate.
     */
    public void reOpen() {
        closeDate = null;
        updated = true;
    }

    /**
     * Checks only run when a date is set on an order that is not a future order. Future orders
     * keep their hold date in closeDate, and makeFutureOrder relies on this by setting batchId to
     * -1 before calling here.
     */
    public void setCloseDate(Date closeDate) throws Exception {
        if (closeDate != null && !isFutureOrder()) {
            if (hasUnfinalizedTabs()) {
                throw new Exception(Selnoto.getResourceBundle().getString("ORDER_CLOSE_AUTH_ONLY_PAYMENT_ERROR"));
            } else if (hasUnfinalizedSelections()) {
                throw new Exception(Selnoto.getResourceBundle().getString("ORDER_CLOSE_UNFINALIZED_SELECTION_ERROR"));
            } else if (getBalanceDue() != 0) {
                throw new Exception(Selnoto.getResourceBundle().getString("ORDER_CLOSE_ERROR"));
            }
        }
        // Clearing an existing date goes through reOpen. Otherwise the new value is stored and the
        // order is flagged even when the date did not change.
        if (this.closeDate != null && closeDate == null) {
            reOpen();
        } else {
            this.closeDate = closeDate;
            updated = true;
        }
    }

    /**
     * Null is ignored, so the cleared date cannot be removed through this setter. The same date
     * again does not flag the order.
     */
    public void setClearedDate(Date clearedDate) {
        if(clearedDate != null && (this.clearedDate == null || !this.clearedDate.equals(clearedDate))) {
            this.clearedDate = clearedDate;
            updated = true;
        }
    }
    
    public Date getClearedDate() {
        return clearedDate;
    }

    public boolean isCleared(){
        return clearedDate != null;
    }
    
    /**
     * As with setClearedDate, null is ignored and only a different date sets updated.
     */
    public void setLastPrinted(Date lastPrinted) {
        if (lastPrinted != null && (this.lastPrinted == null || !this.lastPrinted.equals(lastPrinted))) {
            this.lastPrinted = lastPrinted;
            updated = true;
        }
    }

    public Date getLastPrinted() {
        return lastPrinted;
    }

    public boolean isPrinted() {
        return lastPrinted != null;
    }

    /**
     * The order counts as updated if its own flag is set or if any selection, deleted ones
     * included, any discount or any payment is updated. The checks stop at the first hit.
     */
    public boolean isUpdated() {
        boolean updated = this.updated;
        if(!updated) {
            updated = isUpdated(getSelections());
            if (!updated && !updated) {
                updated = isUpdated(discounts);
                if (!updated) {
                    updated = isUpdated(payments);
                }
            }
        }
        return updated;
    }

    private boolean isUpdated(Iterable<? extends Serializable> serializableIterable) {
        boolean result = false;
        for(Serializable serializable : serializableIterable) {
            if(serializable.isUpdated()) {
                result = true;
                break;
            }
        }
        return result;
    }    
    
    public Date getCloseDate() {
        return closeDate;
    }
    
    /**
     * Latest dateUpdated across the order, every selection, discount and payment, and the
     * customer. The starting value is the order's own dateUpdated, which must therefore not be
     * null.
     */
    public synchronized Date getDateUpdated() {
        Date lastUpdate = getLatestUpdatedDate(getSelections(), dateUpdated);
        lastUpdate = getLatestUpdatedDate(discounts, lastUpdate);
        lastUpdate = getLatestUpdatedDate(payments, lastUpdate);
        if (customer != null && customer.getDateUpdated().getTime() > lastUpdate.getTime()) {
            lastUpdate = customer.getDateUpdated();
        }
        return lastUpdate;
    }
    
    private Date getLatestUpdatedDate(Iterable<? extends Serializable> serializableIterable, Date date) {
        Date lastUpdate = date;
        for(Serializable serializable : serializableIterable) {
            Date updated = serializable.getDateUpdated();
            if(updated.getTime() > lastUpdate.getTime()) {
                lastUpdate = updated;
            }
        }
        return lastUpdate;
    }
    
    /**
     * A gratuity of 0 counts as a percentage, so a new order reports isGratuityPercentage true but
     * getGratuitySuggested returns 0 because it requires a non-zero value.
     */
    public boolean isGratuityPercentage() {
        return gratuityPercentage >= 0;
    }

    public boolean isGratuityAmount() {
        return gratuityPercentage < 0;
    }

    public int getGratuityPercentage() {
        return gratuityPercentage;
    }

    public boolean isGratuityMinSeats() {
        return gratuityMinSeats >= 0;
    }

    public boolean isGratuityMinAmount() {
        return gratuityMinSeats < 0;
    }

    /**
     * Undoes the negation kept in gratuityMinSeats. A field of -2000 gives 2000.
     */
    public long getGratuityMinAmount() {
        return -gratuityMinSeats;
    }

    public int getGratuityMinSeats() {
        return gratuityMinSeats;
    }

    public void setGratuityMinSeats(int gratuityMinSeats) {
        this.gratuityMinSeats = gratuityMinSeats;
        updated = true;
    }

    /**
     * The amount is cast to int before negation, so it must fit in an int.
     */
    public void setGratuityMinAmount(long gratuityMinAmount) {
        this.gratuityMinSeats = -1 * (int)gratuityMinAmount;
        updated = true;
    }
    
    public void setGratuityPercentage(int gratuityPercentage) {
        this.gratuityPercentage = gratuityPercentage;
        updated = true;
    }

    /**
     * Same encoding as setGratuityMinAmount. setGratuityAmount(750) stores -750, isGratuityAmount
     * becomes true, and getGratuitySuggested returns 750 once the minimum condition holds.
     */
    public void setGratuityAmount(long gratuityAmount) {
        this.gratuityPercentage = -1 * (int)gratuityAmount;
        updated = true;
    }

    /**
     * This setter and the plain setters below flag the order even when the value does not change.
     */
    public void setType(int type) {
        this.type = type;
        updated = true;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
        updated = true;
    }

    public void setAddress(String address) {
        this.address = address;
        updated = true;
    }

    public void setCity(String city) {
        this.city = city;
        updated = true;
    }

    public void setState(String state) {
        this.state = state;
        updated = true;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
        updated = true;
    }
    
    public void setServer(User server) {
        this.server = server;
        updated = true;
    }
    
    public void setDriver(User driver) {
        this.driver = driver;
        updated = true;
    }

    public void setDriverAssignedDate(Date driverAssignedDate) {        
        // Milliseconds are stripped before the date is kept, and null is stored as is.
        this.driverAssignedDate = driverAssignedDate != null ? DateUtils.stripMillis(driverAssignedDate) : driverAssignedDate;
        updated = true;
    }

    public void setSeats(int seats) {
        this.seats = seats;
        updated = true;
    }

    public void setQuickSale(boolean quickSale) {
        this.quickSale = quickSale;
        updated = true;
    }
    
    public boolean isQuickSale(){
        return quickSale;
    }
    
    public void setTaxOverride(boolean taxOverride) {
        this.taxOverride = taxOverride;
        updated = true;
    }

    public boolean isTaxOverride(){
        return taxOverride;
    }
    
    /**
     * Returns true only when the order's override flag is set, the tax is given, and the selection
     * is not a gift card, deposit, delivery charge, overage or rounding selection. It also needs
     * some active selection that is not exempt from this tax and whose stored amount for it is
     * null or non-zero.
     */
    public boolean isTaxOverride(CustomerOrderTax customerOrderTax, Selection selection) {
        if (customerOrderTax != null && isTaxOverride() && !(selection instanceof GiftCardSelection) && !(selection instanceof DepositSelection) && !(selection instanceof DeliveryChargeSelection) && !(selection instanceof OverageSelection) && !(selection instanceof RoundingSelection)) {
            for(MainSelection mainSelection : getActiveSelections()) {
                Long taxAmount = mainSelection.getTaxAmount(customerOrderTax);
                if (!mainSelection.isExempt(customerOrderTax) && (taxAmount == null || taxAmount.longValue() != 0)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * For each order tax, sets every active selection's tax amount to zero, along with the entries
     * for its changed ingredients and preparations. The cash and credit variants of those entries
     * are set to null instead of zero.
     */
    public void clearTaxes() {
        for(CustomerOrderTax customerOrderTax : this.taxes) {
            for(MainSelection selection : getActiveSelections()) {
                selection.addTaxAmount(customerOrderTax, 0l);
                for(Ingredient i : selection.getChangedIngredients()) {
                    selection.addTaxAmount(i, customerOrderTax, 0l);
                    selection.addTaxAmountCash(i, customerOrderTax, null);
                    selection.addTaxAmountCredit(i, customerOrderTax, null);
                }
                for (Preparation preparation : selection.getPreparations()) {
                    selection.addTaxAmount(preparation, customerOrderTax, 0l);
                    selection.addTaxAmountCash(preparation, customerOrderTax, null);
                    selection.addTaxAmountCredit(preparation, customerOrderTax, null);
                }
            }            
        }
    }
    
    /**
     * Links the selection to this order, both as order and as parent, and registers the delete
     * veto. A selection that was pending removal is taken off the removed list instead of being
     * marked new, so a remove followed by add cancels out.
     */
    public synchronized void add(MainSelection selection) {
        if(selection != null && !selections.contains(selection)) {
            selections.addElement(selection);
            selection.setOrder(this);
            selection.setParent(this);
            selection.getSerializer().addDeleteVetoListener(this);
            if(!removedSelections.remove(selection)) {
                addedSelections.addElement(selection);                
            }
            updated = true;
        }
    }
    
    /**
     * Drops the selection's tax amounts and discount share and stops vetoing its deletion. The
     * selection moves to the removed list, and if it had been added since the last save it is
     * simply dropped from the added list. Selections not held are ignored.
     */
    public synchronized void remove(MainSelection selection) {
        if(selections.remove(selection)) {
            selection.removeAllTaxAmounts();
            selection.removeAllAdditionTaxAmounts();
            selection.getSerializer().removeDeleteVetoListener(this);
            removedSelections.addElement(selection);
            addedSelections.remove(selection);
            selectionDiscounts.remove(selection);
            updated = true;
        }
    }

    /**
     * Mirrors isNew(Selection) for discounts added since the order's last save.
     */
    public boolean isNew(CustomerOrderDiscount discount) {
        return addedDiscounts.contains(discount);
    }
    
    public Enumeration getRemovedDiscounts() {
        return removedDiscounts.elements();
    }


    /**
     * Same delta bookkeeping as add(MainSelection). A discount pending removal comes back without
     * being marked new.
     */
    public synchronized void add(CustomerOrderDiscount discount) {
        if(discount != null && !discounts.contains(discount)) {
            discounts.addElement(discount);
            discount.setOrder(this);
            discount.getSerializer().addDeleteVetoListener(this);
            if(!removedDiscounts.remove(discount)) {
                addedDiscounts.addElement(discount);                
            }
            updated = true;
        }
    }
    
    /**
     * Only discounts currently held are affected. selectionDiscounts is left as is and is rebuilt
     * the next time discounts are allocated.
     */
    public synchronized void remove(CustomerOrderDiscount discount) {
        if(discounts.remove(discount)) {
            discount.getSerializer().removeDeleteVetoListener(this);
            removedDiscounts.addElement(discount);
            addedDiscounts.remove(discount);
            updated = true;
        }
    }
    
    /**
     * True when any rule is mapped to the selection's remote id, through either add method.
     */
    public boolean hasRule(Selection selection) {
        synchronized(rules) {
            return ruleMapping.containsKey(selection.getRemoteId());
        }
    }

    /**
     * Returns the first SelectionChargeRule mapped to the selection, or null. Which one is first
     * depends on the order the mappings were added.
     */
    public Rule getSelectionChargeRule(Selection selection) {
        synchronized(rules) {
            Vector selectionChargeRules = getRules(selection, "com.selnoto.rule.SelectionChargeRule");
            return selectionChargeRules.isEmpty() ? null : (Rule)selectionChargeRules.firstElement();
        }
    }

    public boolean hasSelectionChargeRule(Selection selection) {
        return getSelectionChargeRule(selection) != null;
    }

    /**
     * Number of distinct rule names held.
     */
    public int getRuleCount() {
        return rules.size();
    }
    
    /**
     * Returns a copy taken under the lock, so callers can iterate while rules change.
     */
    public Iterable<Rule> getRules() {
        synchronized(rules) {
            Vector<Rule> array = new Vector<Rule>(rules.size());
            array.addAll(rules.values());
            return array;
        }
    }
    
    /**
     * Enumerates a snapshot of the SelectionChargeRule instances among all held rules.
     */
    public Enumeration<Rule> getSelectionChargeRules() {
        synchronized(rules) {
            Vector<Rule> enumeration = new Vector<Rule>();
            for(Enumeration<Rule> en = rules.elements();en.hasMoreElements();) {
                Rule rule = en.nextElement();
                if (rule instanceof SelectionChargeRule) {
                    enumeration.addElement(rule);
                }   
            }
            return enumeration.elements();
        }
    }
    
    /**
     * Class.forName resolves the name, and subclasses match as well. An unknown class name yields
     * an empty vector instead of an error.
     */
    public Vector<Rule> getRules(String className) {
        Vector<Rule> vector = new Vector<Rule>();
        try {
            Class clazz = Class.forName(className);
            synchronized(rules) {
                for(Enumeration<Rule> en = rules.elements();en.hasMoreElements();) {
                    Rule rule = en.nextElement();
                    if (clazz.isInstance(rule)) {
                        vector.addElement(rule);
                    }   
                }
            }
        } catch (ClassNotFoundException ex) {
        }
        return vector;
    }
    
    /**
     * Returns a copy of the rules mapped to the selection, or an empty vector, so callers cannot
     * change ruleMapping through the result.
     */
    public Vector<Rule> getRules(Selection selection) {
        synchronized(rules) {
            Vector<Rule> vector = ruleMapping.get(selection.getRemoteId());
            return vector == null ? new Vector<Rule>() : new Vector<Rule>(vector);
        }
    }
    
    /**
     * Like getRules(String) but limited to rules mapped to this selection. An unknown class or
     * unmapped selection gives an empty vector.
     */
    public Vector getRules(Selection selection, String className) {
        synchronized(rules) {
            Vector vector = new Vector();
            Vector<Rule> selectionRules = ruleMapping.get(selection.getRemoteId());
            if (selectionRules != null) {
                try {
                    Class clazz = Class.forName(className);
                    for(Enumeration<Rule> en = selectionRules.elements();en.hasMoreElements();) {
                        Rule rule = en.nextElement();
                        if (clazz.isInstance(rule)) {
                            vector.addElement(rule);
                        }   
                    }
                } catch (ClassNotFoundException ex) {
                }
            }
           return vector;
        }
    }
    
    /**
     * Matches by exact name, the same key add uses.
     */
    public boolean contains(Rule rule) {
        synchronized(rules) {
            return rules.containsKey(rule.getName());
        }   
    }
    
    /**
     * The following scans stop at the first active selection that matches.
     */
    public boolean uses(Recipe recipe) {
        boolean uses = false;
        for(MainSelection selection : getActiveSelections()) {  
            if(selection.uses(recipe)) {
                uses = true;
                break;
            }
        }
        return uses;
    }
    
    public boolean hasPercentageSelection() {
        boolean hasPercentageSelection = false;
        for(MainSelection selection : getActiveSelections()) {  
            if(selection instanceof PercentageSelection) {
                hasPercentageSelection = true;
                break;
            }
        }
        return hasPercentageSelection;
    }
    
    /**
     * Sums the charges of all active percentage selections, negated for refunds.
     */
    public long getPercentageSelectionCharge() {
        long percentageSelectionCharge = 0;
        for(MainSelection selection : getActiveSelections()) {  
            if(selection instanceof PercentageSelection) {
               percentageSelectionCharge += type == TYPE_REFUND ? -selection.getCharge() : selection.getCharge();
            }
        }
        return percentageSelectionCharge;
    }    
    
    public boolean containsPercentageSelection(String name) {
        boolean containsPercentageSelection = false;
        for(MainSelection selection : getActiveSelections()) {  
            if(selection instanceof PercentageSelection && selection.getName().equals(name)) {
                containsPercentageSelection = true;
                break;
            }
        }
        return containsPercentageSelection;
    }
    
    public PercentageSelection getPercentageSelection(String name) {
        PercentageSelection percentageSelection = null;
        for(MainSelection selection : getActiveSelections()) {  
            if(selection instanceof PercentageSelection && selection.getName().equals(name)) {
                percentageSelection = (PercentageSelection)selection;
                break;
            }
        }
        return percentageSelection;
    }
    
    public boolean hasTaxAdjustmentSelection() {
        boolean hasTaxAdjustmentSelection = false;
        for(MainSelection selection : getActiveSelections()) {  
            if(selection instanceof TaxAdjustmentSelection) {
                hasTaxAdjustmentSelection = true;
                break;
            }
        }
        return hasTaxAdjustmentSelection;
    }
    
    public TaxAdjustmentSelection getTaxAdjustmentSelection() {
        TaxAdjustmentSelection taxAdjustmentSelection = null;
        for(MainSelection selection : getActiveSelections()) {  
            if(selection instanceof TaxAdjustmentSelection) {
                taxAdjustmentSelection = (TaxAdjustmentSelection)selection;
                break;
            }
        }
        return taxAdjustmentSelection;
    }
    
    public boolean hasDonationSelection() {
        boolean hasDonationSelection = false;
        for(MainSelection selection : getActiveSelections()) {  
            if(selection instanceof DonationSelection) {
                hasDonationSelection = true;
                break;
            }
        }
        return hasDonationSelection;
    }    
    
    public boolean containsMenuId(long menuId) {
        boolean containsMenuId = false;
        for(MainSelection selection : getActiveSelections()) {  
            if(selection.getMenuId() == menuId) {
                containsMenuId = true;
                break;
            }
        }
        return containsMenuId;
    }
    
    /**
     * Scans all rules and ignores case when comparing names, so it can find a rule that rules.get
     * with a differently cased name would miss. The first match wins.
     */
    public Rule getRule(String name) {
        synchronized(rules) {
            Rule rule = null;
            for(Enumeration<Rule> en = rules.elements();en.hasMoreElements() && rule == null;) {
                Rule cmp = en.nextElement();
                if (cmp.getName().equalsIgnoreCase(name)) {
                    rule = cmp;
                }
            }
            return rule;
        }
    }

    /**
     * Stores the rule under its name if no rule with that name exists, and then maps the held
     * instance to each remote id found in its params. The returned rule is the one actually held,
     * which may be an older instance or a clone rather than the argument.
     */
    public Rule add(Rule rule) {
        synchronized(rules) {
            if (rule != null) {
                Rule r = rules.get(rule.getName());
                if (r == null) {
                    // A rule owned by the Store is cloned, so per-order remote-id changes are made
                    // on the clone and not on the store's shared rule.
                    if (rule.getParent() instanceof Store) {
                        rule = rule.cloneRule();
                    }
                    rules.put(rule.getName(), rule);
                    updated = true;
                    r = rule;
                }
                // getRemoteIdKeys names the params that hold selection remote ids. Each id gets a
                // vector of rules, created on first use, and the same rule is never listed twice
                // under one id.
                for(String key : r.getRemoteIdKeys()) {                
                    String remoteId = r.getParam(key);
                    Vector<Rule> mappedRules = ruleMapping.get(remoteId);
                    if (mappedRules == null) {
                       mappedRules = new Vector<Rule>();
                       ruleMapping.put(remoteId, mappedRules);
                    }         
                    if (!mappedRules.contains(r)) {
                        mappedRules.addElement(r);                    
                    }
                    updated = true;
                }
                return r;
           }
           return null;
        }
    }
    
    /**
     * Binds the held rule, or a newly stored one, to a single selection. Nothing happens when the
     * rule already records that selection's remote id, which keeps ruleMapping and the rule's own
     * ids in step.
     */
    public Rule add(Rule rule, Selection selection) {
        synchronized(rules) {
            Rule r = null;
            if (rule != null) {
                r = rules.get(rule.getName());
                if (r == null) {
                    if (rule.getParent() instanceof Store) {
                        rule = rule.cloneRule();
                    }
                    rules.put(rule.getName(), rule);
                    updated = true;
                    r = rule;
                }          
                if (!r.containsRemoteId(selection.getRemoteId())) {
                    Vector<Rule> mappedRules = ruleMapping.get(selection.getRemoteId());
                    if (mappedRules == null) {
                       mappedRules = new Vector<Rule>();
                       ruleMapping.put(selection.getRemoteId(), mappedRules);
                    }         
                    if (!mappedRules.contains(r)) {
                        mappedRules.addElement(r);                    
                    }
                    r.addRemoteId(selection);
                    updated = true;
                }
            }
            return r;
        }
    }
    
    /**
     * Unbinds one selection but keeps the rule in rules even when no selection uses it. The
     * mapping entry is removed once its vector is empty, so hasRule turns false for that
     * selection.
     */
    public void remove(Rule rule, Selection selection) {
        synchronized(rules) {
            if (rule != null) {
                Rule r = rules.get(rule.getName());
                if (r != null) {                
                    r.removeRemoteId(selection.getRemoteId());
                    Vector<Rule> mappedRules = ruleMapping.get(selection.getRemoteId());
                    if (mappedRules != null && mappedRules.remove(r) && mappedRules.isEmpty()) {
                        ruleMapping.remove(selection.getRemoteId());
                    }
                    updated = true;
                }
            }
        }
    }
    
    public void removeAllRules() {
        synchronized(rules) {
            rules.clear();
            ruleMapping.clear();
            updated = true;
        }
    }

    /**
     * Clears the cache of each SelectionChargeRule through a snapshot of the rules.
     */
    public void clearCache() {
        for(Enumeration<Rule> en = getSelectionChargeRules();en.hasMoreElements();) {
            SelectionChargeRule selectionChargeRule = (SelectionChargeRule)en.nextElement();
            selectionChargeRule.clearCache();
        }
    }
    
    /**
     * Unlike selections and discounts, a payment gets no delete veto, no delta tracking and no
     * updated flag. containsNewPayments relies on each payment's own isNew.
     */
    public void add(Payment payment) {
        if (payment != null && !payments.contains(payment)) {
            payments.addElement(payment);
            payment.setOrder(this);
        }
    }
    
    /**
     * Called after a save. When the order itself was written, the delta lists are emptied, since
     * the stored copy now matches. A written payment or tax that the order does not yet hold is
     * attached.
     */
    public void written(EventObject e) {
        Object source = e.getSource();
        super.written(e);
        if(source.equals(this)) {
            addedSelections.removeAllElements();
            removedSelections.removeAllElements();
            addedDiscounts.removeAllElements();
            removedDiscounts.removeAllElements();
        } else if(source instanceof Payment) {
            // setOrder is only called for payments not already present, matching add(Payment).
            if (!payments.contains((Payment)source)) {
                payments.addElement((Payment)source);
                ((Payment)source).setOrder(this);
            }
        } else if(source instanceof CustomerOrderTax) {
            if(!taxes.contains((CustomerOrderTax)source)) {
                taxes.addElement((CustomerOrderTax)source);
            }
        }
    }
    
    /**
     * When the order itself is deleted it releases everything it holds. A deleted payment or tax
     * is dropped from its list, and the base class handler runs last in every case.
     */
    public void deleted(EventObject e) {
        Serializable obj = (Serializable)e.getSource();
        if(obj == this) {
            release();
        } else if(obj instanceof Payment) {
            payments.removeElement(obj);
        } else if(obj instanceof CustomerOrderTax) {
            if(taxes.contains((CustomerOrderTax)obj)) {
                taxes.removeElement(obj);
            }
        }
        super.deleted(e);
    }

    /**
     * Null is ignored and the same terminal does not flag the order. No delete veto is registered
     * here.
     */
    public void setTerminal(Terminal terminal) {
        if(terminal != null && (this.terminal == null || !this.terminal.equals(terminal))) {
            this.terminal = terminal;
            updated = true;
        }
    }
    
    /**
     * Moves the delete veto from the old area to the new one. Null is ignored, so the area cannot
     * be cleared through this setter.
     */
    public void setArea(Area area) {
        if(area != null && (this.area == null || !this.area.equals(area))) {
            if (this.area != null) {
                this.area.getSerializer().removeDeleteVetoListener(this);
            }
            area.getSerializer().addDeleteVetoListener(this);
            this.area = area;
            updated = true;
        }
    }    

    /**
     * Unlike setArea, null clears the location, and the three cases amount to a null-safe
     * inequality check.
     */
    public void setAreaLocation(AreaLocation areaLocation) {
        if(
            (this.areaLocation == null && areaLocation != null) || 
            (this.areaLocation != null && areaLocation == null) || 
            (this.areaLocation != null && areaLocation != null && !this.areaLocation.equals(areaLocation))
        ) {
            updated = true;
            this.areaLocation = areaLocation;
        }
    }    

    /**
     * Boxes the value and delegates to the Integer setter so both paths share its change
     * detection.
     */
    public void setFloatingLocationX(int floatingLocationX) {
        setFloatingLocationX(new Integer(floatingLocationX));
    }
    
    /**
     * Null clears the position, and only a real change sets updated.
     */
    public void setFloatingLocationX(Integer floatingLocationX) {
        if( 
            (this.floatingLocationX == null && floatingLocationX != null) ||
            (this.floatingLocationX != null && floatingLocationX == null) ||
            (this.floatingLocationX != null && floatingLocationX != null && !this.floatingLocationX.equals(floatingLocationX))
        ) {
            this.floatingLocationX = floatingLocationX;
            updated = true;
        }
    }
    
    public Integer getFloatingLocationX() {
        return floatingLocationX;
    }

    public void setFloatingLocationY(int floatingLocationY) {
        setFloatingLocationY(new Integer(floatingLocationY));
    }
    
    public void setFloatingLocationY(Integer floatingLocationY) {
        if( 
            (this.floatingLocationY == null && floatingLocationY != null) ||
            (this.floatingLocationY != null && floatingLocationY == null) ||
            (this.floatingLocationY != null && floatingLocationY != null && !this.floatingLocationY.equals(floatingLocationY))
        ) {
            this.floatingLocationY = floatingLocationY;
            updated = true;
        }
    }
    
    public Integer getFloatingLocationY() {
        return floatingLocationY;
    }
    
    /**
     * Compares by identity, so a different but equal Customer object still replaces the current
     * one and flags the order.
     */
    public void setCustomer(Customer customer) {
        if (this.customer != customer) {
            this.customer = customer;
            updated = true;
        }
    }

    /**
     * A closed order with payments is settled only when every payment is. A closed order with no
     * payments counts as settled once its close date is no later than the store's last close, and
     * an open order is never settled.
     */
    public boolean isSettled(Store store) {
        boolean settled = false;
        if (isClosed()) {
            if (!payments.isEmpty()) {
                settled = true;
                for(Enumeration en = payments.elements();en.hasMoreElements();) {
                    Payment payment = (Payment)en.nextElement();
                    if(!payment.isSettled()) {
                        settled = false;
                        break;
                    }
                }
            } else {
                if (store != null && store.getLastClose() != null && getCloseDate().getTime() <= store.getLastClose().getTime()) {
                    settled = true;
                }
            }
        }
        return settled;        
    }
   
    public boolean isBill() {
        boolean isBill = false;
        for(Payment payment : getPayments()) {
            if (payment.getType() == Payment.PAYMENT_BILL) {
                isBill = true;
                break;
            }
        }
        return isBill;
    }
        
    /**
     * Both conditions matter, because a future order also keeps a closeDate.
     */
    public boolean isClosed() {
        return getBatchId() != -1 && closeDate != null;
    }

    public boolean isFutureOrder() {
        return getBatchId() == -1;
    }
    
    /**
     * Relies on the remote id starting with F. getRemoteId must not be null here.
     */
    public boolean wasFutureOrder() {
        return getRemoteId().startsWith("F");
    }
    
    /**
     * batchId is set to -1 first so setCloseDate treats this as a future order and skips its
     * balance checks while storing the hold date. The requested date is then cleared, and
     * selections are put on indefinite hold when fire-and-hold is enabled.
     */
    public void makeFutureOrder(Store store, Date holdDate) throws Exception {
        setBatchId(-1);
        setCloseDate(holdDate);
        setRequestedDate(null);
        setIndefiniteHold(store);
    }
    
    /**
     * For a future order, the store's current batch is assigned first, then the hold date kept in
     * closeDate is moved into the requested date before closeDate is cleared, since clearing it
     * first would lose the value. Setting the hold afterwards fires the selections from now.
     */
    public void processFutureOrder(Store store, boolean futureOrderAlready) throws Exception {
        if (isFutureOrder()) {
            setBatchId(store.getBatchId());
            setRequestedDate(getCloseDate());
            setCloseDate(null);
        }
        if (futureOrderAlready) {
            setHold(store, new Date());
        }
    }

    /**
     * Same conversion, but both dates come from the caller. The holdDate argument becomes the
     * requested date and requestedDate becomes the selections' hold.
     */
    public void processFutureOrder(Store store, Date holdDate, Date requestedDate) throws Exception {
        setBatchId(store.getBatchId());
        setRequestedDate(holdDate);
        setCloseDate(null);
        setHold(store, requestedDate);
    }

    /**
     * Moves the date earlier by the store's default prep time in minutes. With the param 30, for
     * instance, the result is 30 minutes before holdDate. An empty or non-numeric param returns
     * holdDate unchanged.
     */
    public static Date getHoldUntil(Store store, Date holdDate) {
        String holdUntil = store.getParam("FUTURE_ORDER_DEFAULT_PREP_TIME");
        if (holdUntil != null && !holdUntil.isEmpty()) {
            try {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(holdDate);
                calendar.add(Calendar.MINUTE, -Integer.parseInt(holdUntil));
                holdDate = calendar.getTime();
            } catch (NumberFormatException e) {
            }
        }
        return holdDate;
    }

    /**
     * Does nothing unless MODULE_FIRE_HOLD is true. If timed holds are disabled in the announcer
     * settings, holds are cleared instead of set.
     */
    public void setHold(Store store, Date holdDate) throws Exception {
        boolean isFireHold = Boolean.parseBoolean(store.getParam("MODULE_FIRE_HOLD"));
        if (isFireHold) {
            boolean isDisableTimedHold = Boolean.parseBoolean(store.getParam("ANNOUNCER_DISABLE_TIMED_HOLD"));
            for(MainSelection selection : getActiveSelections()) {  
                if(isDisableTimedHold) {
                    selection.setHold(null);
                } else {
                    selection.setHold(holdDate);
                }
            }
        }
    }

    public void setIndefiniteHold(Store store) throws Exception {
        boolean isFireHold = Boolean.parseBoolean(store.getParam("MODULE_FIRE_HOLD"));
        if (isFireHold) {
            for(MainSelection selection : getActiveSelections()) {  
                selection.setIndefiniteHold();
            }
        }
    }

    public String getAddress() {
        return address;
    }

    public Terminal getTerminal() {
        return terminal;
    }

    /**
     * Matches the master name against each terminal's network name. Terminals without one are
     * skipped, and null is returned when nothing matches or no master is set.
     */
    public Terminal getMasterTerminal(Store store) {
        if(getMaster() != null && !getMaster().isEmpty()) {
            for (Enumeration em = store.getTerminals();em.hasMoreElements();) {
                Terminal terminal = (Terminal)em.nextElement();
                if (terminal.getNetworkName() != null && !terminal.getNetworkName().isEmpty() && getMaster().equals(terminal.getNetworkName())) {
                    return terminal;
                }
            }
        }
        return null;
    }
    
    public Area getArea() {
        return area;
    }
    
     public AreaLocation getAreaLocation() {
        return areaLocation;
    }
    
    public Customer getCustomer() {
        return getCustomer(null, false, false);
    }

    public Customer getCustomer(Store store) {
        return getCustomer(store, false, false);
    }
    
    public Customer getCustomer(Store store, boolean update) {
        return getCustomer(store, update, false);
    }
    
    /**
     * Only an existing customer with update requested, and either force set or not already
     * updated, is considered. When the store has a CUSTOMERS_URL param its updated flag is
     * cleared. Failures are logged and rethrown only when force is true, and the held customer is
     * returned in all cases.
     */
    public Customer getCustomer(Store store, boolean update, boolean force) {
        if (customer != null && update && !customer.isNew() && (force || !customer.isUpdated())) {
            try {
                String featureFlag = store.getParam("CUSTOMERS_URL");
                if (featureFlag != null && !featureFlag.isEmpty()) {
                    customer.setUpdated(false);
                }
            } catch (Exception e) {
                Log.e(e);
                if (force) {
                    throw new RuntimeException(e);
                }
            }
        }
        return customer;
    }
    
    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public int getSeats() {
        return seats;
    }

    public String getPostalCode() {
        return postalCode;
    }
    
    public Iterable<CustomerOrderTax> getTaxes() {
        return taxes;
    }
    
    /**
     * Replaces the tax list through add, which skips null and duplicates. updated is set only when
     * old taxes were cleared.
     */
    private void setTaxes(Iterable<CustomerOrderTax> ts) {
        if (!taxes.isEmpty()) {
            taxes.clear();
            updated = true;
        }
        for(CustomerOrderTax tax : ts) {
            add(tax);
        }
    }
    
    public int getTaxCount() {
        return taxes.size();
    }
    
    /**
     * Reports the gratuity as a rate in all cases. A fixed amount is turned into the rate it
     * represents on the same base getGratuitySuggested uses; for instance 900 against a base of
     * 5000 gives round(900/5000*10000) = 1800. A base of zero or less gives 0.
     */
    public long getGratuityPercent() {
        long result = 0L;
        if (isGratuityPercentage()) {
            result = (long)gratuityPercentage;
        } else {
            boolean tipAndGratuityBeforeCompAndDiscAfterTax = tipAndGratuityBeforeCompAndDisc;
            boolean tipAndGratuityAfterTax = this.tipAndGratuityAfterTax;                    
            // The base starts at the subtotal less rounding. Comps and discounts, which are
            // negative for normal orders, are added when gratuity is not taken before comps and
            // discounts, and tax is added when gratuity comes after tax.
            long total = getSubTotal() - getRoundingAmount() + (!tipAndGratuityBeforeCompAndDiscAfterTax ? (getCompTotal() + getDiscountTotal()) : 0L) + (tipAndGratuityAfterTax ? getTax(!tipAndGratuityBeforeCompAndDiscAfterTax, false) : 0L);
            if (total > 0) {
                result = Math.round(Math.abs(gratuityPercentage) / (double)total * 10000L);
            }
        }
        return result;
    }
    
    public long getGratuitySuggested() {
        return getGratuitySuggested(tipAndGratuityAfterTax, tipAndGratuityBeforeCompAndDisc);
    }

    /**
     * Returns 0 unless a gratuity is set and its minimum is met: seats at least the minimum seat
     * count, or subtotal strictly above the minimum amount. A fixed amount is returned as is, and
     * a rate applies to the same base as getGratuityPercent, so rate 1800 on a base of 5000 gives
     * round(5000*1800/10000.0) = 900.
     */
    private long getGratuitySuggested(boolean tipAndGratuityAfterTax, boolean tipAndGratuityBeforeCompAndDiscAfterTax) {
        long result = 0L;
        if (gratuityPercentage != 0 && ((isGratuityMinSeats() && seats >= getGratuityMinSeats()) || (isGratuityMinAmount() && getSubTotal() > getGratuityMinAmount()))) {
            if (isGratuityAmount()) {
                result = (long)-gratuityPercentage;
            } else {
                // The tax here is requested with gratuityTax false. With true, getTax would call
                // getGratuitySuggestedTax, which calls getGratuitySuggested again and never ends.
                long total = getSubTotal() - getRoundingAmount() + (!tipAndGratuityBeforeCompAndDiscAfterTax ? (getCompTotal() + getDiscountTotal()) : 0L) + (tipAndGratuityAfterTax ? getTax(!tipAndGratuityBeforeCompAndDiscAfterTax, false) : 0L);
                if (total > 0) {
                    result = Math.round((total * gratuityPercentage) / 10000.0);
                }
            }
        }
        return result;
    }
    
    public long getGratuitySuggestedTax(CustomerOrderTax customerOrderTax) {
        return getGratuitySuggestedTax(customerOrderTax, getGratuitySuggested());    
    }

    /**
     * Gratuity tax applies only to taxes flagged for gratuity, and is skipped for auto-exempt
     * taxes when the whole order is exempt. A tip of 900 at percentage 800 gives 900*800/10000 =
     * 72 before the tax's rounding method is applied.
     */
    public long getGratuitySuggestedTax(CustomerOrderTax customerOrderTax, long suggestedTip) {
        long result = 0L;
        if (customerOrderTax.isTaxGratuity() && (!customerOrderTax.isAutoExemptTaxGratuity() || !isExempt(customerOrderTax))) {
            double tax = suggestedTip * customerOrderTax.getPercentage();
            result = RoundingUtils.round(tax/10000.0, customerOrderTax.getRoundingMethod());
        }
        return result;    
    }
    
    public long getGratuitySuggestedTax() {
        return getGratuitySuggestedTax(getGratuitySuggested());
    }
    
    /**
     * Sums the gratuity tax of every order tax for the given tip.
     */
    public long getGratuitySuggestedTax(long suggestedTip) {
        long result = 0L;
        for(Enumeration<CustomerOrderTax> en = taxes.elements();en.hasMoreElements();) {
            result += getGratuitySuggestedTax(en.nextElement(), suggestedTip);
        }
        return result;
    }  
    
    public boolean isTaxGratuity() {
        boolean isTaxGratuity = false;
        for(Enumeration<CustomerOrderTax> en = taxes.elements();en.hasMoreElements();) {
            if (en.nextElement().isTaxGratuity()) {
                isTaxGratuity = true;
                break;
            }
        }
        return isTaxGratuity;          
    }
    
    /**
     * Void payments and credit auth only payments, the type hasUnfinalizedTabs checks, are left
     * out. The sum is negated for refunds.
     */
    public long getGratuity() {
        long total = 0;
        for(Payment payment : payments) {
            if (!payment.isVoid() && payment.getType() != Payment.PAYMENT_CREDIT_AUTH_ONLY) {
                total += payment.getGratuity();
            }
        }
        return type == TYPE_REFUND ? -total : total;
    }

    /**
     * Delegates to getGratuity(int) for payments whose type code is 1.
     */
    public long getCashGratuity() {
        return getGratuity(1);
    }

    /**
     * Leaves out void, cash and credit auth only payments, and negates the sum for refunds.
     */
    public long getNonCashGratuity() {
        long total = 0;
        for(Payment payment : payments) {            
            if (!payment.isVoid() && payment.getType() != Payment.PAYMENT_CASH && payment.getType() != Payment.PAYMENT_CREDIT_AUTH_ONLY) {
                total += payment.getGratuity();
            }
        }
        return type == TYPE_REFUND ? -total : total;
    }
    
    /**
     * The parameter shadows the field, so the refund check uses this.type. Unlike getGratuity(),
     * this sums whatever payment type is asked for, credit auth only included.
     */
    public long getGratuity(int type) {
        long total = 0;
        for(Payment payment : payments) {
            if (!payment.isVoid() && payment.getType() == type) {
                total += payment.getGratuity();
            }
        }
        return this.type == TYPE_REFUND ? -total : total;
    }    
    
    /**
     * A payment belongs to a seat when its seat value equals the seat number as text, so payments
     * without a seat value are never counted.
     */
    public long getGratuityBySeat(int seat) {
        long total = 0;
        for(Payment payment : payments) {
            if (!payment.isVoid() && payment.getType() != Payment.PAYMENT_CREDIT_AUTH_ONLY) {
                String seats = payment.getValue("seat");
                if (seats != null && seats.equals(Integer.toString(seat))) {
                    total += payment.getGratuity();
                }
            }
        }
        return type == TYPE_REFUND ? -total : total;
    }

    /**
     * Tip totals follow the same rules as the gratuity totals above: void payments are skipped,
     * credit auth only payments are left out unless asked for by type, and refunds negate.
     */
    public long getTip() {
        long total = 0;
        for(Payment payment : payments) {
            if (!payment.isVoid() && payment.getType() != Payment.PAYMENT_CREDIT_AUTH_ONLY) {
                total += payment.getTip();
            }
        }
        return type == TYPE_REFUND ? -total : total;
    }

    public long getCashTip() {
        return getTip(1);
    }

    public long getNonCashTip() {
        long total = 0;
        for(Payment payment : payments) {            
            if (!payment.isVoid() && payment.getType() != Payment.PAYMENT_CASH && payment.getType() != Payment.PAYMENT_CREDIT_AUTH_ONLY) {
                total += payment.getTip();
            }
        }
        return type == TYPE_REFUND ? -total : total;
    }
    
    public long getTip(int type) {
        long total = 0;
        for(Payment payment : payments) {
            if (!payment.isVoid() && payment.getType() == type) {
                total += payment.getTip();
            }
        }
        return this.type == TYPE_REFUND ? -total : total;
    }    
    
    public long getTipBySeat(int seat) {
        long total = 0;
        for(Payment payment : payments) {
            if (!payment.isVoid() && payment.getType() != Payment.PAYMENT_CREDIT_AUTH_ONLY) {
                String seats = payment.getValue("seat");
                if (seats != null && seats.equals(Integer.toString(seat))) {
                    total += payment.getTip();
                }
            }
        }
        return type == TYPE_REFUND ? -total : total;
    }
    
    /**
     * Surcharges of non-void payments other than credit auth only, negated for refunds.
     */
    public long getSurcharge() {
        long total = 0;
        for(Payment payment : payments) {
            if (!payment.isVoid() && payment.getType() != Payment.PAYMENT_CREDIT_AUTH_ONLY) {
                total += payment.getSurcharge();
            }
        }
        return type == TYPE_REFUND ? -total : total;
    }
    
    /**
     * Sum of active selection charges, comps and discounts not applied. For a refund the sum is
     * negated, so selections of 300 and 200 give -500.
     */
    public long getSubTotal() {
        long total = 0;
        for(MainSelection selection : getActiveSelections()) {
            total += selection.getCharge();
        }
        return type == TYPE_REFUND ? -total : total;
    }

    /**
     * Leaves out deposit, gift card and delivery charge selections. Donation and other selection
     * kinds stay in.
     */
    public long getNetTotal() {
        long total = 0;
        for(MainSelection selection : getActiveSelections()) {
            if (!(selection instanceof DepositSelection) && !(selection instanceof GiftCardSelection) && !(selection instanceof DeliveryChargeSelection)) {
                total += selection.getCharge();
            }
        }
        return type == TYPE_REFUND ? -total : total;
    }
    
    public long getSubTotalExcludingPercentageSelection() {
        long total = 0;
        for(MainSelection selection : getActiveSelections()) {
            if (!(selection instanceof PercentageSelection)) {
                total += selection.getCharge();
            }
        }
        return type == TYPE_REFUND ? -total : total;
    }
    
        
    /**
     * Sums payment subtotals of one payment type, which is a paid amount and not a selection
     * charge.
     */
    public long getSubTotal(int type) {
        long total = 0;
        for(Payment payment : payments) {
            if (!payment.isVoid() && payment.getType() == type) {
                total += payment.getSubTotal();
            }
        }
        return this.type == TYPE_REFUND ? -total : total;
    }

    /**
     * The argument is not used, and the call always sums payments whose type code is 1.
     */
    public long getCashSubTotal(int type) {
        return getSubTotal(1);
    }

    public long getNonCashSubTotal(int type) {
        long total = 0;
        for(Payment payment : payments) {            
            if (!payment.isVoid() && payment.getType() != Payment.PAYMENT_CASH && payment.getType() != Payment.PAYMENT_CREDIT_AUTH_ONLY) {
                total += payment.getSubTotal();
            }
        }
        return this.type == TYPE_REFUND ? -total : total;
    }

    /**
     * store is not used. Only top-level selections whose recipe is in the group count, and refunds
     * negate.
     */
    public long getSubTotal(Store store, RecipeGroup recipeGroup) {
        long total = 0;
        for(MainSelection selection : getActiveSelections()) {
            if (selection.getRecipe() != null && recipeGroup.contains(selection.getRecipe())) {
                total += selection.getCharge();
            }
        }
        return type == TYPE_REFUND ? -total : total;
    }
    
    public long getSurcharge(int type) {
        long total = 0;
        for(Payment payment : payments) {
            if (!payment.isVoid() && payment.getType() == type) {
                total += payment.getSurcharge();
            }
        }
        return this.type == TYPE_REFUND ? -total : total;
    }

    /**
     * Reads the share last computed by calculateSelectionDiscounts, with 0 for selections that got
     * none. Call a discount total first if the shares may be stale.
     */
    public long getSelectionDiscount(Selection selection) {
        Long selectionDiscount = selectionDiscounts.get(selection);
        return selectionDiscount == null ? 0 : selectionDiscount.longValue();
    }

    /**
     * Flattens the tax-rate buckets into one list, lowest rate first.
     */
    private Vector getSelectionsByTaxPercentage() {
        Vector vector = new Vector();
        Iterator<Vector<MainSelection>> vectorTaxPercent = getHashedSelectionsByTaxPercentage();
        while (vectorTaxPercent.hasNext()){
            vector.addAll(vectorTaxPercent.next());
        }        
        return vector;
    }
    
    /**
     * TreeMap orders the buckets by ascending tax percentage, and within a bucket selections keep
     * their order in the order.
     */
    private Iterator<Vector<MainSelection>> getHashedSelectionsByTaxPercentage() {
        TreeMap<Long, Vector<MainSelection>> tree = new TreeMap<Long, Vector<MainSelection>>();
        for(MainSelection selection : getActiveSelections()) { 
            Long taxPercentage = selection.getTaxPercentage();
            Vector<MainSelection> vector = tree.get(taxPercentage);
            if (vector == null) {
                vector = new Vector<MainSelection>();
                tree.put(taxPercentage, vector);
            }
            vector.addElement(selection);
        }
        return tree.values().iterator();
    }
    
    /**
     * Spreads the sum of order-level discounts over active selections and returns what is left
     * over. Selections are visited from lowest tax rate up, and delivery charges with a refId of
     * at least 1 go last. Each one absorbs up to its charge minus its comp. For instance, 1000 of
     * discounts over A (600, no comp) and then B (800, 100 comp) gives A 600 and B 400, with 0
     * left.
     */
    private long calculateSelectionDiscounts() {
        long discountTotal = getDiscountsTotal();        
        selectionDiscounts.clear();
        // Zero or negative discount totals allocate nothing, and the whole amount is returned as
        // the leftover.
        if (discountTotal > 0) {
            Vector v = new Vector();
            Vector delivery = new Vector();
            Vector selections = getSelectionsByTaxPercentage();
           for (Enumeration<MainSelection> en = selections.elements();en.hasMoreElements();) {
                MainSelection mainSelection = en.nextElement();
                if(mainSelection instanceof DeliveryChargeSelection && ((DeliveryChargeSelection)mainSelection).getRefId() >= 1) {
                    delivery.add(mainSelection);
                } else {
                    v.add(mainSelection);
                }    
            }
            v.addAll(delivery);
            for (Enumeration<MainSelection> en = v.elements();en.hasMoreElements() && discountTotal > 0;) {
                MainSelection mainSelection = en.nextElement();
                // Selections already fully comped, or with a non-positive charge, take no share.
                long chargeAmount = mainSelection.getCharge() - mainSelection.getComplimentaryAmount();
                if (chargeAmount > 0) {
                    if (discountTotal < chargeAmount) {
                        chargeAmount = discountTotal;
                    }
                    discountTotal -= chargeAmount;
                    selectionDiscounts.put(mainSelection, chargeAmount);
                }
            }
        }
        return discountTotal;
    }
    
    private long getSelectionsDiscountTotal() {
        long total = 0;
        for(Long discount : selectionDiscounts.values()) {
            total += discount.longValue();
        }
        return total;
    }
    
    /**
     * Each of these reallocates discounts before reading the shares, so they are always current.
     * The sign is negative for normal orders, matching getDiscountTotal.
     */
    public long getDepositDiscountTotal() {
        calculateSelectionDiscounts();
        long total = 0;
        for(Selection selection : selectionDiscounts.keySet()) {
            if(selection instanceof DepositSelection) {
                total += selectionDiscounts.get(selection).longValue();
            }
        }
        return type != TYPE_REFUND ? -total : total;
    }

    public long getGiftCardDiscountTotal() {
        calculateSelectionDiscounts();
        long total = 0;
        for(Selection selection : selectionDiscounts.keySet()) {
            if(selection instanceof GiftCardSelection) {
                total += selectionDiscounts.get(selection).longValue();
            }
        }
        return type != TYPE_REFUND ? -total : total;
    }
    
    public long getDeliveryChargeDiscountTotal() {
        calculateSelectionDiscounts();
        long total = 0;
        for(Selection selection : selectionDiscounts.keySet()) {
            if(selection instanceof DeliveryChargeSelection) {
                total += selectionDiscounts.get(selection).longValue();
            }
        }
        return type != TYPE_REFUND ? -total : total;
    }    

    public long getDonationDiscountTotal() {
        calculateSelectionDiscounts();
        long total = 0;
        for(Selection selection : selectionDiscounts.keySet()) {
            if(selection instanceof DonationSelection) {
                total += selectionDiscounts.get(selection).longValue();
            }
        }
        return type != TYPE_REFUND ? -total : total;
    }       
    
    /**
     * Leftover plus allocated shares add back up to the full order discount total, so the result
     * is that total, negated for normal orders and kept positive for refunds. The call also
     * refreshes selectionDiscounts.
     */
    public long getDiscountTotal() {
        long total = calculateSelectionDiscounts() + getSelectionsDiscountTotal();
        return type != TYPE_REFUND ? -total : total;
    }            
        
    /**
     * Raw sum of discount amounts, positive for normal orders and with no sign flip.
     */
    protected long getDiscountsTotal() {
        long total = 0;
        for(CustomerOrderDiscount customerOrderDiscount : discounts) {
            total += customerOrderDiscount.getAmount();
        }
        return total;
    }

    /**
     * Both sides are negative for normal orders, so subtracting the deposit, gift card and
     * delivery shares removes them. For example, -1000 total with a -200 deposit share gives -800.
     */
    public long getNetDiscountTotal() {
        return getDiscountTotal() - getDepositDiscountTotal() - getGiftCardDiscountTotal() - getDeliveryChargeDiscountTotal();
    }
    
    /**
     * Comps are returned negative for normal orders, so getTotal can add them to reduce the total,
     * and positive for refunds.
     */
    public long getCompTotal() {
        long total = 0;
        for(MainSelection selection : getActiveSelections()) {
            total += selection.getComplimentaryAmount();
        }
        return type == TYPE_REFUND ? total : -total;
    }

    public long getNetCompTotal() {
        return getCompTotal() - getDepositCompTotal() - getGiftCardCompTotal() - getDeliveryChargeCompTotal();
    }
    
    public long getDepositAmount() {
        long total = 0;
        for(MainSelection selection : getActiveSelections()) {
            if(selection instanceof DepositSelection) {
                total += selection.getCharge();
            }
        }
        return type == TYPE_REFUND ? -total : total;
    }
    
    /**
     * The comp and discount helpers by selection kind use the same sign as getCompTotal, while the
     * amount helpers use the sign of getSubTotal.
     */
    public long getDepositCompTotal() {
        long total = 0;
        for(MainSelection selection : getActiveSelections()) {
            if(selection instanceof DepositSelection) {
                total += selection.getComplimentaryAmount();
            }
        }
        return type != TYPE_REFUND ? -total : total;
    }

    public long getGiftCardAmount() {
        long total = 0;
        for(MainSelection selection : getActiveSelections()) {
            if(selection instanceof GiftCardSelection) {
                total += selection.getCharge();
            }
        }
        return type == TYPE_REFUND ? -total : total;
    }
    
    public long getGiftCardCompTotal() {
        long total = 0;
        for(MainSelection selection : getActiveSelections()) {
            if(selection instanceof GiftCardSelection) {
                total += selection.getComplimentaryAmount();
            }
        }
        return type != TYPE_REFUND ? -total : total;
    }

    public long getDeliveryChargeAmount() {
        long total = 0;
        for(MainSelection selection : getActiveSelections()) {
            if(selection instanceof DeliveryChargeSelection) {
                total += selection.getCharge();
            }
        }
        return type == TYPE_REFUND ? -total : total;
    }
    
    public long getDeliveryChargeCompTotal() {
        long total = 0;
        for(MainSelection selection : getActiveSelections()) {
            if(selection instanceof DeliveryChargeSelection) {
                total += selection.getComplimentaryAmount();
            }
        }
        return type != TYPE_REFUND ? -total : total;
    }    

    public long getDonationAmount() {
        long total = 0;
        for(MainSelection selection : getActiveSelections()) {
            if(selection instanceof DonationSelection) {
                total += selection.getCharge();
            }
        }
        return type == TYPE_REFUND ? -total : total;
    }
    
    public long getDonationCompTotal() {
        long total = 0;
        for(MainSelection selection : getActiveSelections()) {
            if(selection instanceof DonationSelection) {
                total += selection.getComplimentaryAmount();
            }
        }
        return type != TYPE_REFUND ? -total : total;
    }    

    /**
     * store is not used. Like getCompTotal, the sign is negative for normal orders.
     */
    public long getCompTotal(Store store, RecipeGroup recipeGroup) {
        long total = 0;
        for(MainSelection selection : getActiveSelections()) {
            if (selection.getRecipe() != null && recipeGroup.contains(selection.getRecipe())) {
                total += selection.getComplimentaryAmount();
            }
        }
        return type != TYPE_REFUND ? -total : total;
    }    
    
    /**
     * Counts absolute quantities of matching top-level selections and also of matching active
     * sub-selections inside combos. A combo whose own recipe is in the group is counted along with
     * its matching parts.
     */
    public int getSelectionQuantity(RecipeGroup recipeGroup) {
        int total = 0;
        for(MainSelection selection : getActiveSelections()) {
            if (selection.getRecipe() != null && recipeGroup.contains(selection.getRecipe())) {
                total += selection.getAbsoluteQuantity();
            }
            if (selection instanceof ComboSelection) {
                for(MainSelection subSelection : ((ComboSelection)selection).getActiveSelections()) {
                    if (subSelection.getRecipe() != null && recipeGroup.contains(subSelection.getRecipe())) {
                        total += subSelection.getAbsoluteQuantity();
                    }
                }
            }
        }
        return total;
    }    
        
    /**
     * Subtotal plus comps and discounts, which are negative for normal orders, plus tax including
     * suggested gratuity tax. The result is cached in totalAmount.
     */
    public long getTotal() {
        totalAmount = getSubTotal() + getCompTotal() + getDiscountTotal() + getTax();
        return totalAmount;
    }
    
        
    /**
     * Removes the deposit, gift card, delivery charge and donation parts, each with its comps and
     * discounts, from getTotal's formula. Every discount part reallocates the discounts on its
     * own.
     */
    public long getTotalExcludingOtherIncome() {
        return getSubTotal() + getCompTotal() + getDiscountTotal() + getTax() - 
                (getDepositAmount() + getDepositCompTotal() + getDepositDiscountTotal()) - 
                (getGiftCardAmount() + getGiftCardCompTotal() + getGiftCardDiscountTotal()) - 
                (getDeliveryChargeAmount() + getDeliveryChargeCompTotal() + getDeliveryChargeDiscountTotal()) - 
                (getDonationAmount() + getDonationCompTotal() + getDonationDiscountTotal());
    }

    /**
     * For refunds getTotal is negative, so it is negated before payments are subtracted. Payment
     * subtotals are not sign-flipped, and close requires this to be exactly 0.
     */
    public long getBalanceDue() {
        long totalDue = (type == TYPE_REFUND) ? -getTotal() : getTotal();
        return totalDue - getAmountPaid();
    }

    /**
     * Compares the suggested gratuity with the gratuity actually collected on payments, so a 0
     * suggestion with no gratuity paid counts as paid.
     */
    public boolean isGratuityPaid() {
        return getGratuitySuggested() == getGratuity();
    }
    
    /**
     * Paid amounts leave out void and credit auth only payments and are never negated for refunds.
     */
    public long getAmountPaid() {
        long total = 0;
        for(Payment payment : payments) {
            if (!payment.isVoid() && payment.getType() != Payment.PAYMENT_CREDIT_AUTH_ONLY) {
                total += payment.getSubTotal();
            }
        }
        return total;
    }

    public long getAmountPaid(int type) {
        long total = 0;
        for(Payment payment : payments) {
            if (!payment.isVoid() && payment.getType() == type) {
                total += payment.getSubTotal();
            }
        }
        return total;
    }
    
    public long getAmountPaidBySeat(int seat) {
        long total = 0;
        for(Payment payment : payments) {
            if (!payment.isVoid() && payment.getType() != Payment.PAYMENT_CREDIT_AUTH_ONLY) {
                String seats = payment.getValue("seat");
                if (seats != null && seats.equals(Integer.toString(seat))) {
                    total += payment.getSubTotal();
                }
            }
        }
        return total;
    }

    public long getTax() {
        return getTax(true);
    }
    
    public long getTax(boolean explicit) {
        return getTax(explicit, true);
    }
    
    /**
     * Sums every active selection's tax, tax adjustment selections included. The gratuity tax is
     * added unless gratuityTax is false. Unlike the per-tax overload, this total is not negated
     * for refunds.
     */
    public long getTax(boolean explicit, boolean gratuityTax) {
        long total = 0;
        for(MainSelection selection : getActiveSelections()) {
            long tax = selection.getTax(explicit);
            total += tax;
        }
        if (gratuityTax) {
            total += getGratuitySuggestedTax();
        }
        return total;
    }    

    public long getTax(CustomerOrderTax customerOrderTax) {
        return getTax(customerOrderTax, true);
    }
    
    public long getTax(CustomerOrderTax customerOrderTax, boolean explicit) {
        return getTax(customerOrderTax, explicit, true);
    }    

    public long getTax(CustomerOrderTax customerOrderTax, boolean explicit, boolean applyGratuity) {
        return getTax(customerOrderTax, explicit, applyGratuity, true);
    }
    
    /**
     * Per-tax total. applyOrderTax false leaves out tax adjustment selections and applyGratuity
     * false skips the gratuity tax, and the result is negated for refunds.
     */
    public long getTax(CustomerOrderTax customerOrderTax, boolean explicit, boolean applyGratuity, boolean applyOrderTax) {
        long total = 0;
        for(MainSelection selection : getActiveSelections()) {
            if (applyOrderTax || !(selection instanceof TaxAdjustmentSelection)) {
                long tax = selection.getTax(customerOrderTax, explicit);
                total += tax;
            }
        }    
        if (applyGratuity) {
            total += getGratuitySuggestedTax(customerOrderTax);
        }
        return type == TYPE_REFUND ? -total : total;
    }
   
    /**
     * Adds the percentage of each tax that at least one active selection is not exempt from. An
     * order with no active selections reports 0.
     */
    public long getTaxRate() {
        long rate = 0;
        for(Enumeration<CustomerOrderTax> en = taxes.elements();en.hasMoreElements();) {
            CustomerOrderTax customerOrderTax = en.nextElement(); 
            boolean applies     = false;
            for(MainSelection selection : getActiveSelections()) {
                if (!selection.isExempt(customerOrderTax)) {
                    applies = true;
                    break;
                }
            }
            if (applies) {
                rate += customerOrderTax.getPercentage();
            }
        }    
        return rate;
    }
    
    public String getPhoneNumber() {
        return phoneNumber;
    }

    public int getType() {
        return type;
    }

    /**
     * The lookups below return the first match or null.
     */
    public Payment getPayment(long id) {
        Payment payment = null;
        for(Payment pmt : payments) {
            if(pmt.getId() == id) {
                payment = pmt;
                break;
            }
        }
        return payment;
    }    

    public Payment getPayment(String remoteId) {
        Payment payment = null;
        for(Payment pmt : getPayments()) {
            if(pmt.getRemoteId() != null &&  pmt.getRemoteId().equals(remoteId)) {
                payment = pmt;
                break;
            }
        }
        return payment;
    }
    
    public Iterable<Payment> getPayments() {
        return payments;
    }
    
    private void setPayments(Iterable<Payment> payments) {
        if (!this.payments.isEmpty()) {
            this.payments.clear();
            updated = true;
        }
        for(Payment payment : payments) {
            this.payments.addElement(payment);
            payment.order = this;
        }
    }
    
    public int getPaymentCount() {
        return getPaymentCount(true);
    }
    
    /**
     * With includeNonFinalized false only non-void payments are counted, so void payments are the
     * only ones left out.
     */
    public int getPaymentCount(boolean includeNonFinalized) { 
        int paymentCount = payments.size();
        if (!includeNonFinalized) { 
            paymentCount = 0;
            for(Payment payment : getPayments()) {
                if (!payment.isVoid()) {
                    paymentCount++;
                }
            }
        }
        return paymentCount;
    }
    /**
     * Checks every credit, debit or credit auth only payment against the number, void ones included.
     */
    public boolean containsLast4(String number) {
        boolean contains = false;
        for(Payment payment : payments) {
            if((payment.getType() == Payment.PAYMENT_CREDIT || payment.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY || payment.getType() == Payment.PAYMENT_DEBIT)
                    && payment.getNumber() != null
                    && payment.getNumber().equals(number)) {
                contains = true;
            }
        }        
        return contains;
    }
        
    /**
     * An order holding only tax adjustment selections, or none, counts as empty.
     */
    public boolean isEmpty() {
        boolean empty = true;
        for(MainSelection selection : getActiveSelections()) {
            if (!(selection instanceof TaxAdjustmentSelection)) {
                empty = false;
                break;
            }
        }
        return empty;
    }
    
    public boolean isTakeOut() {
        return type == TYPE_TAKE_OUT;
    }

    public boolean isRoomService() {
        return type == TYPE_ROOM_SERVICE;
    }
    
    public boolean isBanquet() {
        return type == TYPE_BANQUET;
    }

    public boolean isDelivery() {
        return type == TYPE_DELIVERY;
    }

    public boolean isDineIn() {
        return type == TYPE_DINE_IN;
    }
    
    public boolean isDriveThru() {
        return type == TYPE_DRIVE_THRU;
    }

    public boolean isCatering() {
        return type == TYPE_CATERING;
    }    
    
    public boolean isPickUp() {
        return type == TYPE_PICK_UP;
    }

    public boolean isRetail() {
        return type == TYPE_RETAIL;
    }
    
    public boolean isCurbside() {
        return type == TYPE_CURBSIDE;
    }

    public boolean isOnlineTakeOut() {
        return type == TYPE_ONLINE_TAKE_OUT;
    }

    public boolean isOnlineDelivery() {
        return type == TYPE_ONLINE_DELIVERY;
    }

    public boolean isOnlineBanquet() {
        return type == TYPE_ONLINE_BANQUET;
    }

    public boolean isOnlineCatering() {
        return type == TYPE_ONLINE_CATERING;
    }    
    
    public boolean isOnlinePickUp() {
        return type == TYPE_ONLINE_PICK_UP;
    }

    public boolean isOnlineDineIn() {
        return type == TYPE_ONLINE_DINE_IN;
    }

    public boolean isOnlineCurbside() {
        return type == TYPE_ONLINE_CURBSIDE;
    }

    public boolean isOnlineOrder() {
        return isOnlineOrder(getType());
    }
    
    /**
     * True if at least one payment is tip adjustable.
     */
    public boolean isTipAdjustable(Store store) {
        boolean result = false;
        for (Payment payment : getPayments()) {
            if (payment.isTipAdjustable(store)) {
                result = true;
                break;
            }
        }
        return result;
    }
    
    /**
     * True when no payment exists, since only a payment that is not tip adjusted makes it false.
     */
    public boolean isTipAdjusted(Store store) {
        boolean result = true;
        for (Payment payment : getPayments()) {
            if (!payment.isTipAdjusted(store)) {
                result = false;
                break;
            }
        }
        return result;
    }
    
    /**
     * Counts only adjustable payments. For example, three adjustable with one adjusted gives
     * PARTIALLY_TIP_ADJUSTED, three of three gives TIP_ADJUSTED, and none adjustable gives
     * NOT_TIP_ADJUSTABLE.
     */
    public int getTipAdjustStatus(Store store) {
        int result = CustomerOrder.NOT_TIP_ADJUSTABLE;
        int tipAdjustable = 0;
        int tipAdjusted = 0;
        for (Payment payment : getPayments()) {
            if (payment.isTipAdjustable(store)) {
                tipAdjustable++;
                if (payment.isTipAdjusted(store)) {
                    tipAdjusted++;
                }
            }
        }
        if (tipAdjustable > 0) {        
            if (tipAdjustable == tipAdjusted) {
                result = CustomerOrder.TIP_ADJUSTED;
            } else if (tipAdjusted > 0) {
                result = CustomerOrder.PARTIALLY_TIP_ADJUSTED;
            } else {
                result = CustomerOrder.NOT_TIP_ADJUSTED;
            }
        }
        return result;
    }
    
    public boolean hasPayments() {
        for (Payment payment : getPayments()) {
            if (!payment.isVoid()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Ignores void payments, so an order with no payments or only void ones is cash only.
     */
    public boolean isCashOnly() {
        for (Payment payment : getPayments()) {
            if (!payment.isVoid() && payment.getType() != Payment.PAYMENT_CASH) {
                return false;
            }
        }
        return true;
    }
    
    public User getServer() {
        return server;
    }

    public User getDriver() {
        return driver;
    }

    /**
     * The driver, when assigned, takes precedence over the server.
     */
    public User getOwner() {
        return driver == null ? server : driver;
    }

    public Date getDriverAssignedDate() {
        return driverAssignedDate;
    }

    /**
     * Milliseconds since the driver was assigned. No assignment, or an assigned date in the
     * future, gives 0.
     */
    public long getDriverAssignedElapsed() {
        long elapsed = driverAssignedDate == null ? 0 : (System.currentTimeMillis() - driverAssignedDate.getTime());
        return elapsed > 0 ? elapsed : 0l;
    }
    
    public Selection getSelection(long id) {
        return getSelection(id, false);
    }
    
    /**
     * With search on, combos are searched through getMainSelection for a matching sub-selection.
     * The scan covers deleted selections too and stops at the first match.
     */
    public Selection getSelection(long id, boolean search) {
        MainSelection ms;
        MainSelection mainSelection = null;
        for(MainSelection mSelection : getSelections()) {
            if(mSelection.getId() == id) {
                mainSelection = mSelection;
            } else {
                if(search && mSelection instanceof ComboSelection) {
                    ms = ((ComboSelection)mSelection).getMainSelection(id);
                    if(ms != null) {
                        mainSelection = ms;
                    }
                }
            }
            if(mainSelection != null) {
                break;
            }
        }
        return mainSelection;
    }

    public Selection getSelection(String remoteId) {
        return getSelection(remoteId, false);
    }
    
    /**
     * With search on, each selection is asked to find the id among its own children. The result is
     * overwritten on every pass until something is found.
     */
    public Selection getSelection(String remoteId, boolean search) {
        Selection selection = null;
        for(MainSelection mainSelection : getSelections()) {
            if (mainSelection.getRemoteId().equals(remoteId)) {
                selection = mainSelection;
            } else if(search) {
                selection = mainSelection.getSelection(remoteId);
            }  
            if(selection != null) {
                break;
            }
        }
        return selection;
    }
    
    public Selection getSelectionByReferenceNumber(String referenceNumber) {
        return getSelectionByReferenceNumber(referenceNumber, false);
    }
    
    public Selection getSelectionByReferenceNumber(String referenceNumber, boolean search) {
        Selection selection = null;
        for(MainSelection mainSelection : getSelections()) {
            if (mainSelection.getReferenceNumber() != null && mainSelection.getReferenceNumber().equals(referenceNumber)) {
                selection = mainSelection;
            } else if(search) {
                selection = mainSelection.getSelectionByReferenceNumber(referenceNumber);
            }  
            if(selection != null) {
                break;
            }
        }
        return selection;
    }
    
    /**
     * Sorted, de-duplicated remote ids of all selections, deleted ones included, plus nested ids
     * when asked.
     */
    public TreeSet<String> getSelectionRemoteIds(boolean includeComboSelections) {
        TreeSet<String> treeSet = new TreeSet<String>();
        for(MainSelection selection : getSelections()) {
            treeSet.add(selection.getRemoteId());
            if (includeComboSelections) {
                treeSet.addAll(selection.getSelectionRemoteIds(includeComboSelections));
            }
        }
        return treeSet;
    }
        
    public CustomerOrderDiscount getDiscount(long id) {
        CustomerOrderDiscount customerOrderDiscount = null;
        for(CustomerOrderDiscount cod : discounts) {
            if(cod.getId() == id) {
                customerOrderDiscount = cod;
                break;
            }
        }
        return customerOrderDiscount;
    }    

    public CustomerOrderDiscount getDiscount(String remoteId) {
        CustomerOrderDiscount customerOrderDiscount = null;
        for(CustomerOrderDiscount discount : discounts) {
            if(discount.getRemoteId().equals(remoteId)) {
                customerOrderDiscount = discount;
                break;
            }
        }
        return customerOrderDiscount;
    }

    public CustomerOrderTax getTax(long id) {
        CustomerOrderTax customerOrderTax = null;
        for(Enumeration<CustomerOrderTax> en = taxes.elements();en.hasMoreElements();) {
            CustomerOrderTax tax = en.nextElement();
            if(tax.getId() == id) {
                customerOrderTax = tax;
                break;
            }
        }
        return customerOrderTax;
    }
    
    public CustomerOrderTax getTax(String name) {
        CustomerOrderTax customerOrderTax = null;
        for(Enumeration<CustomerOrderTax> en = taxes.elements();en.hasMoreElements();) {
            CustomerOrderTax tax = en.nextElement();
            if(tax.getName().equals(name)) {
                customerOrderTax = tax;
                break;
            }
        }
        return customerOrderTax;
    }

    public TreeMap<User, Long> getChargesByServer() {
        return getChargesByServer(null, null);
    }

    /**
     * Groups active selection charges by the user who ordered them. A null bound is open, from is
     * inclusive, and to is exclusive on the selection's local creation time. Refunds negate each
     * charge before it is added.
     */
    public TreeMap<User, Long> getChargesByServer(Date from, Date to) {
        TreeMap<User, Long> map = new TreeMap<User, Long>();        
        for(MainSelection selection : getActiveSelections()) {
            if ((from == null || selection.getLocalCreated() >= from.getTime()) && (to == null || selection.getLocalCreated() < to.getTime())) {
                User user = selection.getOrderedBy();
                Long charge = map.get(user);
                long amount = type == TYPE_REFUND ? -selection.getCharge() : selection.getCharge();
                if (charge != null) {
                    amount += charge.longValue();
                }
                map.put(user, amount);
            }
        }
        return map;
    }
    
    /**
     * Same windowing and grouping as getChargesByServer, but over comp amounts.
     */
    public TreeMap<User, Long> getCompsByServer(Date from, Date to) {
        TreeMap<User, Long> map = new TreeMap<User, Long>();        
        for(MainSelection selection : getActiveSelections()) {
            if ((from == null || selection.getLocalCreated() >= from.getTime()) && (to == null || selection.getLocalCreated() < to.getTime())) {
                User user = selection.getOrderedBy();
                Long charge = map.get(user);
                long amount = type == TYPE_REFUND ? -selection.getComplimentaryAmount() : selection.getComplimentaryAmount();
                if (charge != null) {
                    amount += charge.longValue();
                }
                map.put(user, amount);
            }
        }
        return map;
    }
    
    public HashMap<User, Long> getTotalByServer(Date from, Date to) {
        return getTotalByServer(getChargesByServer(from, to));
    }

    /**
     * Each of these by-server helpers passes the charge map and one order-level amount to
     * divideByServer. The split itself is done by CashInOut.divideByKey.
     */
    public HashMap<User, Long> getTotalByServer(TreeMap<User, Long> map) {
        return divideByServer(map, getTotal());
    }

    public HashMap<User, Long> getDiscountByServer(Date from, Date to) {
        return getDiscountByServer(getChargesByServer(from, to));
    }

    public HashMap<User, Long> getDiscountByServer(TreeMap<User, Long> map) {
        return divideByServer(map, getDiscountTotal());
    }
    
    public HashMap<User, Long> getTaxByServer(Date from, Date to) {
        return getTaxByServer(getChargesByServer(from, to));
    }
    
    public HashMap<User, Long> getTaxByServer(TreeMap<User, Long> map) {
        return divideByServer(map, getTax());
    }
    
    public HashMap<User, Long> getSubTotalByServer(int paymentType, Date from, Date to) {
        return getSubTotalByServer(paymentType, getChargesByServer(from, to));
    }

    public HashMap<User, Long> getSubTotalByServer(int paymentType, TreeMap<User, Long> map) {
        return divideByServer(map, getSubTotal(paymentType));
    }

    public HashMap<User, Long> getSurchargeByServer(int paymentType, Date from, Date to) {
        return getSurchargeByServer(paymentType, getChargesByServer(from, to));
    }

    public HashMap<User, Long> getSurchargeByServer(int paymentType, TreeMap<User, Long> map) {
        return divideByServer(map, getSurcharge(paymentType));
    }
    
    public HashMap<User, Long> getCashSubTotalByServer(int paymentType, Date from, Date to) {
        return getCashSubTotalByServer(paymentType, getChargesByServer(from, to));
    }
    
    public HashMap<User, Long> getCashSubTotalByServer(int paymentType, TreeMap<User, Long> map) {
        return divideByServer(map, getCashSubTotal(paymentType));
    }    

    public HashMap<User, Long> getNonCashSubTotalByServer(int paymentType, Date from, Date to) {
        return getNonCashSubTotalByServer(paymentType, getChargesByServer(from, to));
    }

    public HashMap<User, Long> getNonCashSubTotalByServer(int paymentType, TreeMap<User, Long> map) {
        return divideByServer(map, getNonCashSubTotal(paymentType));
    }
    
    public HashMap<User, Long> getTipByServer(Date from, Date to) {
        return getTipByServer(getChargesByServer(from, to));
    }

    public HashMap<User, Long> getTipByServer(TreeMap<User, Long> map) {
        return divideByServer(map, getTip());
    }

    public HashMap<User, Long> getCashTipByServer(Date from, Date to) {
        return getCashTipByServer(getChargesByServer(from, to));
    }
    
    public HashMap<User, Long> getCashTipByServer(TreeMap<User, Long> map) {
        return divideByServer(map, getCashTip());
    }    

    public HashMap<User, Long> getNonCashTipByServer(Date from, Date to) {
        return getNonCashTipByServer(getChargesByServer(from, to));
    }

    public HashMap<User, Long> getNonCashTipByServer(TreeMap<User, Long> map) {
        return divideByServer(map, getNonCashTip());
    }
    
    public HashMap<User, Long> getTipByServer(int paymentType, Date from, Date to) {
        return getTipByServer(paymentType, getChargesByServer(from, to));
    }

    public HashMap<User, Long> getTipByServer(int paymentType, TreeMap<User, Long> map) {
        return divideByServer(map, getTip(paymentType));
    }

    public HashMap<User, Long> getGratuityByServer(Date from, Date to) {
        return getGratuityByServer(getChargesByServer(from, to));
    }

    public HashMap<User, Long> getGratuityByServer(TreeMap<User, Long> map) {
        return divideByServer(map, getGratuity());
    }

    public HashMap<User, Long> getCashGratuityByServer(Date from, Date to) {
        return getCashGratuityByServer(getChargesByServer(from, to));
    }
   
    public HashMap<User, Long> getCashGratuityByServer(TreeMap<User, Long> map) {
        return divideByServer(map, getCashGratuity());
    }

    public HashMap<User, Long> getNonCashGratuityByServer(Date from, Date to) {
        return getNonCashGratuityByServer(getChargesByServer(from, to));
    }

    public HashMap<User, Long> getNonCashGratuityByServer(TreeMap<User, Long> map) {
        return divideByServer(map, getNonCashGratuity());
    }

    public HashMap<User, Long> getGratuityByServer(int paymentType, Date from, Date to) {
        return getGratuityByServer(paymentType, getChargesByServer(from, to));
    }
    
    public HashMap<User, Long> getGratuityByServer(int paymentType, TreeMap<User, Long> map) {
        return divideByServer(map, getGratuity(paymentType));
    }
    

    /**
     * Casts the result of CashInOut.divideByKey to HashMap, so that method must return one.
     */
    public static HashMap<User, Long> divideByServer(TreeMap<User, Long> map, long amount) {
        return (HashMap<User, Long>)CashInOut.divideByKey(map, amount);
    }

    /**
     * Uses equals on the ordering user and skips selections without one.
     */
    public boolean orderedItems(User user) {
        boolean hasOrderedItems = false;
        for(MainSelection selection : getActiveSelections()) {
            if (selection.getOrderedBy() != null && selection.getOrderedBy().equals(user)) {
                hasOrderedItems = true;
                break;
            }
        }
        return hasOrderedItems;            
    }
    
    public Iterable<MainSelection> getSelections() {
        return selections;
    }
    
    private void setSelections(Iterable<MainSelection> selections) {
        if (!this.selections.isEmpty()) {
            this.selections.clear();
            updated = true;
        }
        for(MainSelection selection : selections) {
            add(selection);
        }   
    }
    
    /**
     * Filters a copy of the selections vector instead of the live list.
     */
    public Iterable<MainSelection> getActiveSelections() {
        return ACTIVE_SELECTIONS.filter(new Vector(selections));
    }

    public Iterable<MainSelection> getDeletedSelections() {
        return DELETED_SELECTIONS.filter(new Vector(selections));
    }
    
    public Iterable<CustomerOrderDiscount> getDiscounts() {
        return discounts;
    }

    /**
     * Clears the discount shares along with the discounts. Each new discount is attached through
     * add, so the usual delta and veto bookkeeping applies.
     */
    private void setDiscounts(Iterable<CustomerOrderDiscount> discounts) {
        if (!this.discounts.isEmpty()) {
            this.discounts.clear();
            selectionDiscounts.clear();
            updated = true;
        }
        for(CustomerOrderDiscount discount : discounts) {
            add(discount);
        }            
    }
    
    public int getDiscountCount() {
        return discounts.size();
    }
    
    public static String getLabel(int type) {
        return getLabel(type, ResourceBundle.getInstance());
    }

    public static String getLabel(int type, String filename) {
        return getLabel(type, ResourceBundle.getInstance(filename));
    }

    /**
     * Any code without a case, positive values included, returns the UNKNOWN label.
     */
    private static String getLabel(int type, ResourceBundle bundle) {
        String typeLabel = bundle.getString("UNKNOWN");            
        switch(type) {
            case TYPE_TAKE_OUT:  typeLabel = bundle.getString("TAKE_OUT"); break;
            case TYPE_DELIVERY:  typeLabel = bundle.getString("DELIVERY"); break;
            case TYPE_DINE_IN:   typeLabel = bundle.getString("DINE_IN"); break;
            case TYPE_DRIVE_THRU:   typeLabel = bundle.getString("DRIVE_THRU"); break;
            case TYPE_BANQUET:   typeLabel = bundle.getString("BANQUET"); break;
            case TYPE_ROOM_SERVICE:   typeLabel = bundle.getString("ROOM_SERVICE"); break;
            case TYPE_BEVERAGE_CART:   typeLabel = bundle.getString("BEVERAGE_CART"); break;
            case TYPE_TOURNAMENT:   typeLabel = bundle.getString("TOURNAMENT"); break;
            case TYPE_PETTY_CASH:   typeLabel = bundle.getString("PETTY_CASH"); break;
            case TYPE_REFUND:   typeLabel = bundle.getString("REFUND"); break;
            case TYPE_CATERING:  typeLabel = bundle.getString("CATERING"); break;
            case TYPE_PICK_UP:  typeLabel = bundle.getString("PICK_UP"); break;
            case TYPE_RETAIL:  typeLabel = bundle.getString("RETAIL"); break;
            case TYPE_CURBSIDE:  typeLabel = bundle.getString("CURBSIDE"); break;
            case TYPE_ONLINE_TAKE_OUT:  typeLabel = bundle.getString("ONLINE_TAKE_OUT"); break;
            case TYPE_ONLINE_DELIVERY:  typeLabel = bundle.getString("ONLINE_DELIVERY"); break;
            case TYPE_ONLINE_BANQUET:  typeLabel = bundle.getString("ONLINE_BANQUET"); break;
            case TYPE_ONLINE_CATERING:  typeLabel = bundle.getString("ONLINE_CATERING"); break;
            case TYPE_ONLINE_PICK_UP:  typeLabel = bundle.getString("ONLINE_PICK_UP"); break;
            case TYPE_ONLINE_DINE_IN:  typeLabel = bundle.getString("ONLINE_DINE_IN"); break;
            case TYPE_ONLINE_CURBSIDE:  typeLabel = bundle.getString("ONLINE_CURBSIDE"); break;
        }
        return typeLabel;
    }
    
    /**
     * Unlike most setters, this does not set updated.
     */
    public void setBatchId(long batchId) {
        this.batchId = batchId;
    }
    
    public long getBatchId() {
        return batchId;
    }

    /**
     * Each mode flag is true only when the creation time is strictly above its own fixed cutoff,
     * so changing the creation time can switch calculation modes.
     */
    public void setLocalCreated(long localCreated) {
        super.setLocalCreated(localCreated);
        // Calculation modes are chosen by the order's creation time.
        setNewTaxCalc(localCreated > 1397560269881L);
        setNewXForYCalc(localCreated > 1313490210080L);
        setNewXForYTaxCalc(localCreated > 1492599168257L);
        setNewCompCalc(localCreated > 1336115000000L);
    }    

    /**
     * Latest lastUpdated over the order, all selections including deleted ones, discounts and
     * payments.
     */
    public long getLatestUpdate() {
        long latestUpdate = super.getLatestUpdate();
        for(MainSelection selection : getSelections()) {
            latestUpdate = Math.max(latestUpdate, selection.getLastUpdated());
        }
        for(CustomerOrderDiscount customerOrderDiscount : getDiscounts()) {
            latestUpdate = Math.max(latestUpdate, customerOrderDiscount.getLastUpdated());
        }
        for(Payment payment : getPayments()) {
            latestUpdate = Math.max(latestUpdate, payment.getLastUpdated());
        }
        return latestUpdate;
    }
    
    /**
     * Vetoes deletion of a selection, discount, terminal or area while this order holds it. The
     * message names the object and the order. The terminal and area checks call equals on the held
     * field, so they assume it is set.
     */
    public void deleting(EventObject e) throws DeleteVetoException {
        Object obj = e.getSource();
        if (obj instanceof MainSelection && this.selections.contains((MainSelection)obj)) {
            throw new DeleteVetoException(this, Selnoto.getResourceBundle().getString("CUSTORDER_SELECTION_X_IS_PART_OF_ORDER_Y", new String[]{((MainSelection)obj).getName(), getName()}));
        } else if (obj instanceof CustomerOrderDiscount && this.discounts.contains((CustomerOrderDiscount)obj)) {
            throw new DeleteVetoException(this, Selnoto.getResourceBundle().getString("CUSTORDER_TERMINAL_X_IS_PART_OF_ORDER_Y", new String[]{((CustomerOrderDiscount)obj).getName(), getName()}));
        } else if (obj instanceof Terminal && terminal.equals((Terminal)obj)) {
            throw new DeleteVetoException(this, Selnoto.getResourceBundle().getString("CUSTORDER_TERMINAL_X_IS_PART_OF_ORDER_Y", new String[]{((Terminal)obj).getName(), getName()}));
        } else if (obj instanceof Area && area.equals((Area)obj)) {
            throw new DeleteVetoException(this, Selnoto.getResourceBundle().getString("CUSTORDER_AREA_X_IS_PART_OF_ORDER_Y", new String[]{((Area)obj).getName(), getName()}));
        }
    }
    
    /**
     * Every selection goes on the removed list and loses the veto. The added list is emptied,
     * because items added and removed before a save cancel out.
     */
    public synchronized void removeAllSelections() {
        removedSelections.addAll(selections);
        for(MainSelection selection : getSelections()) {
            selection.getSerializer().removeDeleteVetoListener(this);
        }
        addedSelections.removeAllElements();
        selectionDiscounts.clear();
        selections.removeAllElements();
        updated = true;
    }
    
    /**
     * Same bookkeeping as removeAllSelections, for discounts.
     */
    public synchronized void removeAllDiscounts() {
        removedDiscounts.addAll(discounts);
        for(CustomerOrderDiscount discount : discounts) {
            discount.getSerializer().removeDeleteVetoListener(this);
        }
        addedDiscounts.removeAllElements();
        discounts.removeAllElements();
        updated = true;
    }

    /**
     * Active selections carrying the given group remote id. The group helpers below sum or set
     * values over this set.
     */
    public Vector<MainSelection> getSelectionGroup(String remoteId) {
        Vector<MainSelection> selectionGroup = new Vector<MainSelection>();
        for (MainSelection selection : getActiveSelections()) {
            if (selection.hasSelectionGroupRemoteId() && selection.getSelectionGroupRemoteId().equals(remoteId)) {
                selectionGroup.addElement(selection);
            }
        }
        return selectionGroup;
    }

    public int getSelectionGroupQuantity(String remoteId) {
        int quantity = 0;
        for(Enumeration en = getSelectionGroup(remoteId).elements();en.hasMoreElements();) {
            quantity += ((MainSelection)en.nextElement()).getQuantity();
        }
        return quantity;
    }

    public long getSelectionGroupCharge(String remoteId) {
        long charge = 0;
        for(Enumeration en = getSelectionGroup(remoteId).elements();en.hasMoreElements();) {
            charge += ((MainSelection)en.nextElement()).getCharge();
        }
        return charge;
    }

    public long getSelectionGroupTax(String remoteId) {
        long tax = 0;
        for(Enumeration en = getSelectionGroup(remoteId).elements();en.hasMoreElements();) {
            tax += ((MainSelection)en.nextElement()).getTax();
        }
        return tax;
    }

    public void setSelectionGroupDescription(String remoteId, String description) {
        for (MainSelection selection : getActiveSelections()) {
            if (selection.hasSelectionGroupRemoteId() && selection.getSelectionGroupRemoteId().equals(remoteId)) {
                selection.setDescription(description);
            }
        }
    }

    public void setSelectionGroupSeat(String remoteId, int seat) {
        for (MainSelection selection : getActiveSelections()) {
            if (selection.hasSelectionGroupRemoteId() && selection.getSelectionGroupRemoteId().equals(remoteId)) {
                selection.setSeat(seat);
            }
        }
    }
    
    public void setSelectionGroupCourse(String remoteId, int course) {
        for (MainSelection selection : getActiveSelections()) {
            if (selection.hasSelectionGroupRemoteId() && selection.getSelectionGroupRemoteId().equals(remoteId)) {
                selection.setCourse(course);
            }
        }
    }
    
    public void setSelectionGroupTax(String remoteId, CustomerOrderTax tax) {
        for (MainSelection selection : getActiveSelections()) {
            if (selection.hasSelectionGroupRemoteId() && selection.getSelectionGroupRemoteId().equals(remoteId)) {
                selection.add(tax);
            }
        } 
    }

    public void selectionGroupRemoveAllExemptions(String remoteId) {
        for (MainSelection selection : getActiveSelections()) {
            if (selection.hasSelectionGroupRemoteId() && selection.getSelectionGroupRemoteId().equals(remoteId)) {
                selection.removeAllExemptions();
            }
        } 
    }
    
    /**
     * Delivery charge selections' charges, with their tax added when requested. No refund sign
     * flip is applied.
     */
    public long getDeliveryCharge(boolean includeTax) {
        long deliveryCharge = 0;
        for(MainSelection selection : getActiveSelections()) {
            if (selection instanceof DeliveryChargeSelection) {
                deliveryCharge += selection.getCharge();
                if (includeTax) {
                    deliveryCharge += selection.getTax();
                }
            }
        }
        return deliveryCharge;
    }
    
    /**
     * Lets go of everything the order holds. Selections and payments are released first, the delta
     * lists are then emptied so nothing stays pending, and the terminal and area vetoes are
     * removed before those references are cleared.
     */
    public void release() {
        for(MainSelection selection : getSelections()) {
            selection.release();
        }
        removeAllSelections();
        addedSelections.removeAllElements();      
        removedSelections.removeAllElements();   
        selectionDiscounts.clear();
        removeAllDiscounts();
        addedDiscounts.removeAllElements();      
        removedDiscounts.removeAllElements();   
        taxes.removeAllElements();
        for(Enumeration en = payments.elements();en.hasMoreElements();) {
            ((Payment)en.nextElement()).release();
        }
        payments.removeAllElements();
        if(terminal != null) {
            terminal.getSerializer().removeDeleteVetoListener(this);
            terminal = null;
        }
        if(area != null) {
            area.getSerializer().removeDeleteVetoListener(this);
            area = null;
        }
        customer = null;
    }

    /**
     * Appends the currency symbol in brackets once any payment exists, void ones included.
     */
    public String toString() {
        return name + (getPaymentCount() > 0 ? " (" + Selnoto.getResourceBundle().getString("CURRENCY_SYMBOL") + ")" : "");
    }
    
    /**
     * Renders the order through print into an in-memory buffer and writes it to the log as one
     * entry.
     */
    public void log(ResourceBundle resourceBundle, Store store, OrderManager orderManager, String prefix, boolean showModifiers, boolean isDebug) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();     
        print(resourceBundle, store, orderManager, new PrintStream(buffer), prefix, showModifiers, isDebug);
        Log.p(buffer.toString());        
    }
    
    public void print(ResourceBundle resourceBundle, Store store, PrintStream ps, String prefix) {
        print(resourceBundle, store, null, ps, prefix, false, false);
    }
    
    /**
     * Prints the active selections with their sides and modifiers, the discounts, the totals, the
     * payment state and each payment. With isDebug and an order manager, pending updates and
     * pending deletions are marked as well.
     */
    public void print(ResourceBundle resourceBundle, Store store, OrderManager orderManager, PrintStream ps, String prefix, boolean showModifiers, boolean isDebug) {
        long gratuitySuggested = getGratuitySuggested();
        long gratuityPaid = getGratuity();
        // Gratuity still owed, with its sign flipped for refunds. It is added to the amount due
        // below only when positive.
        long difference =  getType() == TYPE_REFUND ? -(gratuitySuggested - gratuityPaid) : gratuitySuggested - gratuityPaid; 
        if (isDebug) {
            ps.println("************ " + toString() + "(ID: " + getId() + ", REMOTE_ID: " + getRemoteId() +  ", MASTER: " + isMaster() + ") ************");
        } else {
            ps.println(toString());
        }
        if (isDebug && isClosed()) {
            ps.println("************ CLOSED ************");
        }
        if (isDebug && isNew()) {
            ps.println("************ IS NEW ************");
        }
        if (isDebug && orderManager != null && orderManager.isUpdated(this)) {
            ps.println("************ HAS UPDATES PENDING ************");
        }
        for(MainSelection selection : getActiveSelections()) {
            ps.println(selection.getQuantity() + "-" + selection.getName() + " (" + resourceBundle.getString("CURRENCY_SYMBOL") + Formatter.formatAmount(selection.getCharge()) + ")" + 
                       (orderManager != null && orderManager.isUpdated(selection) ? "**** HAS UPDATES PENDING ****" : ""));
            
            print(resourceBundle, ps, this, selection, showModifiers);
            for(MainSelection.Side side : selection.getActiveSides()) {
                ps.println("    " + side.getSelection().getQuantity() + "-" + side.getSelection().getName() + (isDebug ? "(" + resourceBundle.getString("CURRENCY_SYMBOL") + Formatter.formatAmount(side.getSelection().getCharge()) + ")" : ""));
                print(resourceBundle, ps, this, side.getSelection(), showModifiers);
            }
        }
        // Deleted selections are only listed in debug mode with an order manager present.
        if (orderManager != null && isDebug && getDeletedSelections().iterator().hasNext()) {
            ps.println("************ PENDING DELETED SELECTIONS ************");
            for(MainSelection pendingSelection : getDeletedSelections()) {
                ps.println(pendingSelection.getQuantity() + "-" + pendingSelection.getName() + " (ID: "  + pendingSelection.getId() + ")");
            }
            ps.println();
        }
        
        for(CustomerOrderDiscount discount : discounts) {
            ps.println(discount.getName() + " (" + resourceBundle.getString("CURRENCY_SYMBOL") + Formatter.formatAmount(discount.getAmount()) + ")" +
                       (orderManager != null && orderManager.isUpdated(discount) ? "**** HAS UPDATES PENDING ****" : ""));
        }
        if (orderManager != null) {
           Vector<CustomerOrderDiscount> pendingDiscounts = orderManager.getDeletedDiscount(this);
           if(isDebug && pendingDiscounts != null && pendingDiscounts.size() > 0) {
               ps.println("************ PENDING DELETED DISCOUNTS ************");
               for(Enumeration en = pendingDiscounts.elements();en.hasMoreElements();) {
                   CustomerOrderDiscount discount = (CustomerOrderDiscount)en.nextElement();
                   ps.println(discount.getName() + " (ID: "  + discount.getId() + ")");
               }
           }
        }
        ps.println();
        ps.println(resourceBundle.getString("SUB_TOTAL") + ": " + Formatter.formatAmount(getSubTotal()));
        // Discounts and comps are both negative for normal orders, so their sum is printed as one
        // reduction.
        ps.println(resourceBundle.getString("COMP_DISC_TOTAL") + ": " + Formatter.formatAmount(getDiscountTotal() + getCompTotal()));
        if (isDebug) {
            ps.println(resourceBundle.getString("COMP_TOTAL") + ": " + Formatter.formatAmount(getCompTotal()));
            ps.println(resourceBundle.getString("DISCOUNT_TOTAL") + ": " + Formatter.formatAmount(getDiscountTotal()));
        }
        ps.println(resourceBundle.getString("TAX") + " (" + Formatter.formatPercentage(getTaxRate()) + "%): " + Formatter.formatAmount(getTax()));
        ps.println(resourceBundle.getString("GRATUITY") + (isGratuityPercentage() ? " (" + Formatter.formatPercentage(getGratuityPercentage()) + "%)" : "") + ": " + Formatter.formatAmount(gratuitySuggested));
        // The printed total includes the suggested gratuity, which getTotal does not.
        ps.println(resourceBundle.getString("TOTAL") + ": " + Formatter.formatAmount(getTotal() + gratuitySuggested));
        ps.println();
        ps.println(resourceBundle.getString("AMOUNT_PAID") + ": " + Formatter.formatAmount(getAmountPaid() + gratuityPaid));
        ps.println(resourceBundle.getString("AMOUNT_DUE").toUpperCase() + ": " + Formatter.formatAmount(getBalanceDue() + (difference > 0 ? difference : 0)));
        ps.println(resourceBundle.getString("TIP") + ": " + Formatter.formatAmount(getTip()));
        ps.println(resourceBundle.getString("GRATUITY_PAID") + ": " + Formatter.formatAmount(Math.abs(gratuityPaid)));
        ps.println(resourceBundle.getString("ORDER_TYPE") + ": " + getLabel(getType()).toUpperCase());
        if (getPaymentCount() > 0) {
            ps.println();
            ps.println("PAYMENTS:");
            for(Enumeration en = payments.elements();en.hasMoreElements();) {
                ps.println();
                ((Payment)en.nextElement()).print(resourceBundle, store, ps, prefix, isDebug);
            }
        }
    }

    /**
     * Prints the details under one selection: comp, loyalty redemption outside combos, and tax
     * exemptions for main selections, then description, preparations and changed ingredients.
     * Combo sub-selections are printed recursively with the combo as their parent.
     */
    protected void print(ResourceBundle resourceBundle, PrintStream ps, Serializable serializable, Selection selection, boolean showModifiers) {
        if (selection instanceof MainSelection) {
            MainSelection mainSelection = (MainSelection)selection;
            if(mainSelection.isComplimentary()) {
                print(new CompInfo(serializable, mainSelection), ps, showModifiers);
            }
            if(mainSelection.isLoyaltyRedemption() && !(selection.getParent() instanceof ComboSelection)) {
                print(new LoyaltyInfo(resourceBundle, serializable, mainSelection), ps, showModifiers);
            }
            Enumeration en;
            for(en = mainSelection.getExemptions();en.hasMoreElements();) {
                print(new CustomerOrderTaxInfo(serializable, mainSelection, (CustomerOrderTax)en.nextElement()), ps, showModifiers);
            }
        }
        if(selection.getDescription() != null && selection.getDescription().length() > 0) {
            print(new SelectionDescriptionInfo(serializable, selection), ps, showModifiers);
        }
        
        for(Preparation preparation : selection.getPreparations()) {
            print(new PreparationInfo(serializable, selection, preparation), ps, showModifiers);
        }

        for(Ingredient ingredient : selection.getChangedIngredients()) {
            // Ingredients whose change type is NO_CHANGE are skipped.
            if(selection.getChangeType(ingredient) != Selection.NO_CHANGE) {
                print(new ChangeInfo(resourceBundle, serializable, selection, ingredient, selection.getRecipe(ingredient)), ps, showModifiers);
            }
        }
        
        if(selection instanceof ComboSelection) {
            ComboSelection comboSelection = (ComboSelection)selection;
            for(MainSelection sub : comboSelection.getActiveSelections()) {
                print(resourceBundle, ps, comboSelection, sub, showModifiers);
            }
        }
    }
    
    /**
     * Details under a combo get two extra spaces. Main selections indent by four and other
     * selections by six.
     */
    protected void print(Info info, PrintStream ps, boolean showModifiers) {
        String indent = info.getParent() instanceof CustomerOrder ? "" : "  ";
        if (info.getSelection() instanceof MainSelection) {
            ps.println(indent + "    " + info.toString(showModifiers));
        } else if (info.getSelection() instanceof Selection) {
            ps.println(indent + "      " + info.toString(showModifiers));
        }
    }

    public boolean isSplitOrder() {
        boolean isSplit = false;
        for(MainSelection selection : getActiveSelections()) {
            if (selection.isSplitItem()) {
                isSplit = true;
                break;
            }
        }
        return isSplit;
    }
    
    /**
     * Sums getPrice of rounding selections rather than their charge. No refund sign flip is
     * applied.
     */
    public long getRoundingAmount() {
        long total = 0;
        for(MainSelection mainSelection : getActiveSelections()) { 
            if(mainSelection instanceof RoundingSelection) {
                total += mainSelection.getPrice();
            }
        }
        return total;
    }
    
    /**
     * Only checks selections when the store's USE_WEIGH_ONLY param is true.
     */
    public boolean isWeighOnly(Store store) {
        boolean isWeighOnly = false;
        if(Boolean.parseBoolean(store.getParam("USE_WEIGH_ONLY"))) {
            for(MainSelection mainSelection : getActiveSelections()) { 
                if(mainSelection.isWeighOnly(store)) {
                    isWeighOnly = true;
                    break;
                }
            }
        }
       return isWeighOnly;
    }
    
    /**
     * True when no active selection is liable for the tax, including an order with no active
     * selections.
     */
    public boolean isExempt(CustomerOrderTax customerOrderTax) {
        boolean isExempt = true;
        for(MainSelection mainSelection : getActiveSelections()) { 
            if(!mainSelection.isExempt(customerOrderTax)) {
                isExempt = false;
                break;
            }
        }
       return isExempt;
    }
    
    /**
     * Field-by-field comparison. Each boolean flag turns one group of fields on; name,
     * description, batch, quick sale, tax and tip settings, address and phone, terminal, area and
     * customer are always compared. Users, terminal, area and area location are compared by
     * reference, and strings by their non-null values.
     */
    public boolean isEquivalent(Object obj, boolean gratuity, boolean dates, boolean name, boolean seats, boolean printed, boolean server, boolean driver, boolean type, boolean location) {
        boolean isEquivalent = true;
        if (!getClass().isInstance(obj)) {
            isEquivalent = false;
        } else {
            CustomerOrder customerOrder = (CustomerOrder)obj;
            isEquivalent =
                (!name || StringUtils.getNonNullValue(this.name).equals(StringUtils.getNonNullValue(customerOrder.getName()))) &&
                StringUtils.getNonNullValue(this.description).equals(StringUtils.getNonNullValue(customerOrder.getDescription())) &&
                (
                    getBatchId() == customerOrder.getBatchId() &&
                    (!server || this.server == customerOrder.getServer()) &&
                    (!driver || this.driver == customerOrder.getDriver()) &&
                    (!type || this.type == customerOrder.getType()) &&
                    this.quickSale == customerOrder.isQuickSale() &&
                    this.taxOverride == customerOrder.isTaxOverride() &&
                    this.tipAndGratuityAfterTax == customerOrder.isTipAndGratuityAfterTax() &&
                    this.tipAndGratuityBeforeCompAndDisc == customerOrder.isTipAndGratuityBeforeCompAndDisc() &&
                    (!driver || (this.driverAssignedDate == null && customerOrder.getDriverAssignedDate() == null || this.driverAssignedDate != null && this.driverAssignedDate.equals(customerOrder.getDriverAssignedDate()))) &&
                    (!seats || this.seats == customerOrder.getSeats()) &&
                    StringUtils.getNonNullValue(this.phoneNumber).equals(StringUtils.getNonNullValue(customerOrder.getPhoneNumber())) &&
                    StringUtils.getNonNullValue(this.address).equals(StringUtils.getNonNullValue(customerOrder.getAddress())) &&
                    StringUtils.getNonNullValue(this.city).equals(StringUtils.getNonNullValue(customerOrder.getCity())) &&
                    StringUtils.getNonNullValue(this.state).equals(StringUtils.getNonNullValue(customerOrder.getState())) &&
                    StringUtils.getNonNullValue(this.postalCode).equals(StringUtils.getNonNullValue(customerOrder.getPostalCode())) &&
                    this.terminal == customerOrder.getTerminal() &&
                    this.area == customerOrder.getArea() &&
                    (!location || (
                        this.areaLocation == customerOrder.getAreaLocation() &&
                        (this.floatingLocationX == null && customerOrder.getFloatingLocationX() == null || this.floatingLocationX != null && this.floatingLocationX.equals(customerOrder.getFloatingLocationX())) &&
                        (this.floatingLocationY == null && customerOrder.getFloatingLocationY() == null || this.floatingLocationY != null && this.floatingLocationY.equals(customerOrder.getFloatingLocationY())))
                    ) &&
                    ((this.customer == null && customerOrder.getCustomer() == null) || (this.customer != null && this.customer.isEquivalent(customerOrder.getCustomer()))) &&
                    (!dates || (closeDate == null && customerOrder.getCloseDate() == null || closeDate != null && customerOrder.getCloseDate() != null && closeDate.equals(customerOrder.getCloseDate())) &&
                        (clearedDate == null && customerOrder.getClearedDate() == null || clearedDate != null && customerOrder.getClearedDate() != null)) &&
                    (!printed || (lastPrinted == null && customerOrder.getLastPrinted() == null || lastPrinted != null && customerOrder.getLastPrinted() != null && lastPrinted.equals(customerOrder.getLastPrinted()))) &&
                    (!gratuity || (gratuityPercentage == customerOrder.getGratuityPercentage() && gratuityMinSeats == customerOrder.getGratuityMinSeats()))
                );
        }
        return isEquivalent;
    }

    /**
     * Returns TRUE or null and never FALSE, so callers must treat null as not paid by credit.
     */
    public Boolean getPaidCredit() {
        Boolean paidCredit = null;
        for(MainSelection mainSelection : getActiveSelections()) { 
            if(mainSelection.getPaidCredit() != null && mainSelection.getPaidCredit()) {
                paidCredit = Boolean.TRUE;
                break;
            }
        }
        return paidCredit;
    }
    
    /**
     * Pricing switches only when the store's MODULE_DUAL_PRICE param is on.
     */
    public void switchPricing(Store store, boolean setCash) {
        if (Configuration.getBooleanParam(store, "MODULE_DUAL_PRICE")) {
            switchPricing(setCash);
        }
    }
        
    /**
     * Switches each active selection's pricing, then calls getTotal to refresh the cached
     * totalAmount.
     */
    protected void switchPricing(boolean setCash) {
        for(MainSelection mainSelection : getActiveSelections()) {
            mainSelection.switchPricing(setCash);
        }    
        getTotal();
    }

    /**
     * setCash starts true and turns false only for a cash payment on an order whose earlier
     * non-void payments are all cash. Pricing switches when whether any selection was paid by
     * credit differs from setCash. For example, a cash payment on a cash-only order with one
     * credit-paid selection switches with setCash false.
     */
    public boolean switchPricingNewPayment(Store store, boolean payWithCash) {
        boolean result = false;
        if (Configuration.getBooleanParam(store, "MODULE_DUAL_PRICE")) {
            Boolean paidCredit = getPaidCredit();
            boolean setCash = true;
            if (payWithCash && isCashOnly()) {
                setCash = false;
            }
            if ((paidCredit != null && paidCredit.booleanValue()) != setCash) {
                switchPricing(store, setCash);
                result = true;
            }
        }
        return result;
    }

    /**
     * Only the seven TYPE_ONLINE codes count, and their in-store counterparts do not.
     */
    public static boolean isOnlineOrder(int type) {
        return (
            type == CustomerOrder.TYPE_ONLINE_TAKE_OUT ||
            type == CustomerOrder.TYPE_ONLINE_DELIVERY ||
            type == CustomerOrder.TYPE_ONLINE_BANQUET ||
            type == CustomerOrder.TYPE_ONLINE_CATERING ||
            type == CustomerOrder.TYPE_ONLINE_PICK_UP ||
            type == CustomerOrder.TYPE_ONLINE_DINE_IN ||
            type == CustomerOrder.TYPE_ONLINE_CURBSIDE
        );
    }
    
    /**
     * Passes selections not marked deleted, and getActiveSelections uses it.
     */
    public final static Filter<MainSelection> ACTIVE_SELECTIONS = new Filter<MainSelection>() {
        public boolean passes(MainSelection mainSelection) {
            return !mainSelection.isDeleted();
        }
    };

    /**
     * The opposite of ACTIVE_SELECTIONS, used by getDeletedSelections when printing pending
     * deletions.
     */
    public final static Filter<MainSelection> DELETED_SELECTIONS = new Filter<MainSelection>() {
        public boolean passes(MainSelection mainSelection) {
            return mainSelection.isDeleted();
        }
    };

}
