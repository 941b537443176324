/*
 * Keeps one shift record for a user or a cash drawer: when cash came in and went out, the counted
 * denominations, the payments and petty cash it answers for, and the totals stored at cash-out.
 * The add methods register payments and petty cash both here and with the Store. The calculate
 * methods rebuild totals from those payments or from order shares per server, and split pooled
 * tips by interval, group, time and weight through divideByKey. Setters set updated only on a real
 * change. The breakdown flags stay false until written() reports this record persisted.
 * gratuityAndTipBySelectionCreator picks which stored pair of totals the getters report.
 */
package com.selnoto;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.event.ObjectMapper;
import com.selnoto.util.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import com.selnoto.util.EventObject;
import com.codename1.io.Log;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ObjectMapperProvider;
import java.util.Enumeration;
import java.util.Iterator;
import com.selnoto.security.Role;
import java.util.Set;
import java.util.TreeSet;
import com.selnoto.db.MappableAdapter;

/**
 * Persistable cash-in/cash-out record. Its fields fall into four groups: cash-in data, cash-out
 * data, stored totals, and payment and petty cash registrations. The nested classes hold totals,
 * foreign-currency totals and tip pool splits. Most methods read store parameters through
 * store.getParam, so a record needs a Store before it calculates anything.
 */
public class CashInOut extends SerializableAdapter {
    public static final CalculatedCashInOutTotals ZERO_CALCULATED_TOTALS = new CalculatedCashInOutTotals();
    /**
     * All-zero totals that hasZeroTotals and hasAdjustments compare against.
     * CashInOutTotals.equals does not look at calculatedCashOutAmount, so a totals object whose
     * only non-zero field is that amount still counts as zero here.
     */
    public static final CashInOutTotals ZERO_TOTALS = new CashInOutTotals();
    public static final ForeignCurrencyCashOutTotals ZERO_FOREIGN_CURRENCY_TOTALS = new ForeignCurrencyCashOutTotals();
    /**
     * Store that payments and petty cash are registered with and that supplies parameters,
     * payments, orders, roles and tip pool members. Almost every calculation dereferences it, so
     * it must be set before use.
     */
    protected Store store;
    protected User user;
    /**
     * Batch this record belongs to. add(CashInOutPettyCash) accepts only entries carrying the same
     * batch id and reports any other entry instead of storing it.
     */
    protected long batchId;
    
    /**
     * Null for a user cash-out. When set, the record is a drawer session. That changes which
     * payments it answers for, turns off delivery charge counting, allows shortage recovery, and
     * makes the cash-out count meaningful as postponed, deassignment or cash-out.
     */
    protected CashDrawer cashDrawer;
    
    protected long cashInAmount;
    protected Date cashInDate;
    protected Terminal cashInTerminal;
    protected User cashInForcedBy;
    /**
     * Denomination value to piece count for the cash-in count. getBreakDownTotal multiplies and
     * sums it, so {100=3, 500=2} stands for 1300.
     */
    protected TreeMap<Long, Integer> cashInBreakDown;
    
    /**
     * Drives the drawer state tests. -1 means postponed, 0 means deassignment, and a positive
     * value means a real drawer cash-out. setCashOutCount lets it only rise, except that -1 is
     * always accepted.
     */
    protected int cashOutCount;
    protected long cashOutAmount;
    protected Date cashOutDate;
    protected Terminal cashOutTerminal;
    protected User cashOutForcedBy;
    /**
     * Cash-out denomination counts keyed by currency code. The local currency is stored under
     * currencyCode beside any foreign codes.
     */
    protected TreeMap<String, TreeMap<Long, Integer>> cashOutBreakDown;
    /**
     * Shortage found at a drawer cash-out, per currency code, kept as piece counts for
     * denominations 100 and 1. cashOut fills it when shortage recovery is on.
     */
    protected TreeMap<String, TreeMap<Long, Integer>> cashOutRecoverShortageBreakDown;
    /**
     * Totals computed from registered payments and stored at cash-out. getCashDue and the per-type
     * getters add adjustmentTotals to them when selection-creator mode is off.
     */
    protected CashInOutTotals totals;
    /**
     * Manual corrections added on top of totals. They never carry a calculatedCashOutAmount,
     * because their multi-value setter has no parameter for it.
     */
    protected CashInOutTotals adjustmentTotals;
    /**
     * Totals built from each server's share of order charges. When
     * gratuityAndTipBySelectionCreator is true, the per-type getters read this pair instead of
     * totals and adjustmentTotals.
     */
    protected CashInOutTotals selectionCreatorTotals;
    protected CashInOutTotals selectionCreatorAdjustmentTotals;
    /**
     * Per foreign currency code, the tendered cash, expected cash-out, count and counted amount.
     * read creates an entry for every foreign code it encounters, so lookups by code usually
     * succeed after a load.
     */
    protected TreeMap<String, ForeignCurrencyCashOutTotals> foreignCurrencyTotals;
    /**
     * Adjustment to foreign cash tendered per currency code. read gives every code in
     * foreignCurrencyTotals an entry, defaulting to 0.
     */
    protected TreeMap<String, Long> adjustmentForeignCurrencyTendered;
    /**
     * For a payment with no drawer, decides who answers for it. When true, the order owner does;
     * when false, the payment creator does. Initialized from the store parameter
     * PAYMENTS_BY_ORDER_CREATOR.
     */
    protected boolean paymentsByOrderCreator;
    /**
     * Selects which pair of stored totals the getters, getCashDue, hasZeroTotals and
     * hasAdjustments use. It also makes TipPool take selection-creator totals for each member.
     */
    protected boolean gratuityAndTipBySelectionCreator;
    /**
     * Payment remote id mapped to order remote id for payments whose subtotal this record answers
     * for. getPayment uses the order id to find the payment through an OrderManager.
     */
    protected Hashtable<String, String> paymentsSubTotal;
    /**
     * Payment remote id mapped to order remote id for payments whose gratuity and tip this record
     * receives. It is the only source of the non-cash and per-type amounts in calculateTotals.
     */
    protected Hashtable<String, String> paymentsGratuityAndTip;
    /**
     * Petty cash entries grouped by each entry's own currency code. Its keys also feed
     * getForeignCurrencyCodes.
     */
    protected TreeMap<String, Vector<CashInOutPettyCash>> pettyCash;
    protected String tipPoolRemoteId;
    protected String tipPoolName;
    /**
     * Cash tips declared for the tip pool. Both pool builders add every member's value to the
     * pooled cash tips only when ALLOW_CASH_TIP is false.
     */
    protected long tipPoolCashTipTotal;
    /**
     * Share weight in the tip pool. In a time-based pool, a weight of 0 lets the Role named by the
     * group supply the weight instead.
     */
    protected int tipPoolWeight;
    protected boolean tipPoolTimeBased;
    /**
     * Group name used by the time-based pool. Null is treated as the empty-string group.
     */
    protected String tipPoolTimeBasedGroup;
    
    /**
     * Applied as rate / 10000 of gratuity plus tip. With a rate of 300 and gratuity plus tip of
     * 1000, Math.round(1000 * 300 / 10000d) gives a discount of 30.
     */
    protected long creditCardDiscountRate;
    protected long onlineCreditCardDiscountRate;
    protected long debitCardDiscountRate;
    protected String currencyCode;
    /**
     * When true, getCashDue rounds its result to a multiple of 100.
     */
    protected boolean roundCashDue;
    
    protected String attendanceRemoteId;
    
    /**
     * False while the matching breakdown has changes not yet persisted. Every mutator clears the
     * flag, and written() sets all three back to true.
     */
    protected boolean cashInBreakDownSerialized;
    protected boolean cashOutBreakDownSerialized;
    protected boolean cashOutRecoverShortageBreakDownSerialized ;
    
    /**
     * Pool objects rebuilt by calculateTipPoolTotals and kept only in memory. getTipPool returns
     * the last non-time-based pool built, or null before any build.
     */
    protected transient TipPool tipPool;
    protected transient TimeBasedTipPool timeBasedTipPool;
    
    /**
     * Sets up empty collections and zero totals, the local currency default, and store-independent
     * flags. The serialized flags start true, so a fresh record reports no new breakdowns until
     * something is added.
     */
    protected CashInOut() {
        this.paymentsSubTotal = new Hashtable<String, String>(); 
        this.paymentsGratuityAndTip = new Hashtable<String, String>();
        
        this.cashInBreakDown = new TreeMap<Long, Integer>();
        this.cashOutBreakDown = new TreeMap<String, TreeMap<Long, Integer>>();
        this.cashOutRecoverShortageBreakDown = new TreeMap<String, TreeMap<Long, Integer>>();
      
        this.totals = new CashInOutTotals();
        this.adjustmentTotals = new CashInOutTotals();
        this.selectionCreatorTotals = new CashInOutTotals();
        this.selectionCreatorAdjustmentTotals = new CashInOutTotals();
        this.foreignCurrencyTotals = new TreeMap<String, ForeignCurrencyCashOutTotals>();
        this.adjustmentForeignCurrencyTendered = new TreeMap<String, Long>();
        this.pettyCash = new TreeMap<String, Vector<CashInOutPettyCash>>();
        this.paymentsByOrderCreator = true;
        this.gratuityAndTipBySelectionCreator = false;
        this.currencyCode = "USD";
        this.cashInBreakDownSerialized = true;
        this.cashOutBreakDownSerialized = true;
        this.cashOutRecoverShortageBreakDownSerialized = true;
    }

    /**
     * Record for an existing id. setStore copies the store's parameters first, then the inherited
     * id field is set directly.
     */
    public CashInOut(Store store, long id) {
        this();
        setStore(store);
        this.id = id;
    }

    /**
     * New record for a user within a batch. setStore copies the store's flags and rates without
     * marking the record updated.
     */
    public CashInOut(Store store, User user, long batchId) {
        this();
        setStore(store);
        this.user = user;
        this.batchId = batchId;
    }

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        // The persisted updated flag is applied first. Setters called afterwards compare against
        // constructor defaults, so any restored value differing from them sets updated to true
        // again.
        setUpdated(factory.getBoolean(map, "updated"));
        // Assigned directly rather than through setStore. That keeps the store's current
        // parameters from overwriting the flags and rates the map supplies below.
        store = factory.get(Store.class, factory.getLong(map, "store"), factory.getString(map, "@url"));        
        setUser(factory.get(User.class, factory.getLong(map, "user"), factory.getString(map, "@url")));
        setBatchId(factory.getLong(map, "batchId"));
        // The drawer key is optional. Once present, it must resolve, because a record pointing at
        // an unknown drawer cannot compute drawer totals.
        if(map.get("cashDrawer") != null) {
            setCashDrawer(factory.get(CashDrawer.class, factory.getLong(map, "cashDrawer"), factory.getString(map, "@url")));
            if(getCashDrawer() == null) {
                throw new Exception("Cash Drawer not found. ID: " + factory.getLong(map, "cashDrawer"));
            }
        }
        setCashInAmount(factory.getLong(map, "cashInAmount"));
        if(map.get("cashInDate") != null) {
            setCashInDate(factory.getDate(map, "cashInDate"));
        }
        if(map.get("cashInTerminal") != null) {
            setCashInTerminal(factory.get(Terminal.class, factory.getLong(map, "cashInTerminal"), factory.getString(map, "@url")));
        }
        if(map.get("cashInForcedBy") != null) {
            setCashInForcedBy(factory.get(User.class, factory.getLong(map, "cashInForcedBy"), factory.getString(map, "@url")));
        }
        // write stores breakdown entries as strings, so each key and count is parsed back.
        // {"500":"2"} becomes {500=2}, and an absent key leaves the constructor's empty map.
        if(map.get("cashInBreakDown") != null) {
            TreeMap<Long, Integer> cashInBreakDownMap = new TreeMap<Long, Integer>();
            for(Map.Entry<String, String> entry : ((Map<String, String>)map.get("cashInBreakDown")).entrySet()) {
                cashInBreakDownMap.put(Long.parseLong(entry.getKey()), Integer.parseInt(entry.getValue()));
            }
            setCashInBreakDown(cashInBreakDownMap);
        }
        // setCashOutCount starts from 0 here, so a stored 0 leaves the count at 0 while positive
        // values and -1 are taken.
        setCashOutCount(factory.getInteger(map, "cashOutCount"));
        setCashOutAmount(factory.getLong(map, "cashOutAmount"));
        if(map.get("cashOutDate") != null) {
            setCashOutDate(factory.getDate(map, "cashOutDate"));
        }
        if(map.get("cashOutTerminal") != null) {
            setCashOutTerminal(factory.get(Terminal.class, factory.getLong(map, "cashOutTerminal"), factory.getString(map, "@url")));
        }
        if(map.get("cashOutForcedBy") != null) {
            setCashOutForcedBy(factory.get(User.class, factory.getLong(map, "cashOutForcedBy"), factory.getString(map, "@url")));
        }
        // Each currency's inner string map is parsed into its own TreeMap and put straight into
        // the field. That bypasses setCashOutBreakDown and leaves its serialized flag untouched.
        if(map.get("cashOutBreakDown") != null) {
            for(Map.Entry<String, Map<String, String>> entry : ((Map<String, Map<String, String>>)map.get("cashOutBreakDown")).entrySet()) {
                TreeMap<Long, Integer> cashOutBreakDownMap = new TreeMap<Long, Integer>();
                for(Map.Entry<String, String> cashOutBreakDownValue : entry.getValue().entrySet()) {
                    cashOutBreakDownMap.put(Long.parseLong(cashOutBreakDownValue.getKey()), Integer.parseInt(cashOutBreakDownValue.getValue()));
                }                
                cashOutBreakDown.put(entry.getKey(), cashOutBreakDownMap);
            }
        }
        // Same parse as the cash-out breakdown, written into the shortage map directly, so its
        // serialized flag also stays true after loading.
        if(map.get("cashOutRecoverShortageBreakDown") != null) {
            for(Map.Entry<String, Map<String, String>> entry : ((Map<String, Map<String, String>>)map.get("cashOutRecoverShortageBreakDown")).entrySet()) {
                TreeMap<Long, Integer> cashOutRecoverShortageBreakDownMap = new TreeMap<Long, Integer>();
                for(Map.Entry<String, String> cashOutRecoverShortageBreakDownValue : entry.getValue().entrySet()) {
                    cashOutRecoverShortageBreakDownMap.put(Long.parseLong(cashOutRecoverShortageBreakDownValue.getKey()), Integer.parseInt(cashOutRecoverShortageBreakDownValue.getValue()));
                }                
                cashOutRecoverShortageBreakDown.put(entry.getKey(), cashOutRecoverShortageBreakDownMap);
            }
        }
        
        // Totals are read only once a cash-out date is present. Before cash-out they keep the zero
        // objects made by the constructor, even though write always emits them.
        if(map.get("cashOutDate") != null) {
            totals.read(factory, (Map<String, String>)map.get("totals"));
            adjustmentTotals.read(factory, (Map<String, String>)map.get("adjustmentTotals"));
            selectionCreatorTotals.read(factory, (Map<String, String>)map.get("selectionCreatorTotals"));
            selectionCreatorAdjustmentTotals.read(factory, (Map<String, String>)map.get("selectionCreatorAdjustmentTotals"));
            if(map.get("foreignCurrencyTotals") != null) {
                // Each foreign currency's map is turned into a ForeignCurrencyCashOutTotals
                // through factory.create and stored under its code.
                for(Map.Entry<String, Map<String, String>> entry : ((HashMap<String, Map<String, String>>)map.get("foreignCurrencyTotals")).entrySet()) {
                    foreignCurrencyTotals.put(entry.getKey(), factory.create(ForeignCurrencyCashOutTotals.class, entry.getValue()));
                }
            }
            if(map.get("adjustmentForeignCurrencyTendered") != null) {
                for(Map.Entry<String, String> entry : ((Map<String, String>)map.get("adjustmentForeignCurrencyTendered")).entrySet()) {
                    setAdjustmentForeignCurrencyTendered(entry.getKey(), Long.parseLong(entry.getValue()));
                }
            }
        }
        setPaymentsByOrderCreator(factory.getBoolean(map, "paymentsByOrderCreator"));
        setGratuityAndTipBySelectionCreator(factory.getBoolean(map, "gratuityAndTipBySelectionCreator"));
        // The two-argument overload registers each payment with the store as it loads, so the
        // store's cashed-out index is rebuilt from persisted data.
        if(map.get("paymentsSubTotal") != null) {
            for(Map.Entry<String, String> entry : ((Map<String, String>)map.get("paymentsSubTotal")).entrySet()) {
                addPaymentSubTotal(entry.getKey(), entry.getValue());
            }
        }
        if(map.get("paymentsGratuityAndTip") != null) {
            for(Map.Entry<String, String> entry : ((Map<String, String>)map.get("paymentsGratuityAndTip")).entrySet()) {
                addPaymentGratuityAndTip(entry.getKey(), entry.getValue());
            }
        }
        // Petty cash from all currencies is flattened into one list and re-added through add. add
        // regroups entries by their own currency and checks their batch id, which is why batchId
        // and cashDrawer are restored before this point.
        if(map.get("pettyCash") != null) {
            ArrayList<CashInOutPettyCash> pettyCashList = new ArrayList<CashInOutPettyCash>();
            for(Map.Entry<String, List<Map<String, String>>> pettyCashMap : ((Map<String, List<Map<String, String>>>)map.get("pettyCash")).entrySet()) {
                for(Map<String, String> pcMap : pettyCashMap.getValue()) {
                    pettyCashList.add(factory.create(CashInOutPettyCash.class, pcMap));
                }                
            }
            setPettyCash(pettyCashList);
        }
        // Tip pool fields are read only when a pool id was written. The id also decides whether
        // write emits the block.
        if(map.get("tipPoolRemoteId") != null) {
            setTipPoolRemoteId((String)map.get("tipPoolRemoteId"));
            setTipPoolName((String)map.get("tipPoolName"));
            setTipPoolCashTipTotal(factory.getLong(map, "tipPoolCashTipTotal"));
            setTipPoolWeight(factory.getInteger(map, "tipPoolWeight"));
            setTipPoolTimeBased(factory.getBoolean(map, "tipPoolTimeBased"));
            setTipPoolTimeBasedGroup((String)map.get("tipPoolTimeBasedGroup"));
        }
        setCreditCardDiscountRate(factory.getLong(map, "creditCardDiscountRate"));
        setOnlineCreditCardDiscountRate(factory.getLong(map, "onlineCreditCardDiscountRate"));
        setDebitCardDiscountRate(factory.getLong(map, "debitCardDiscountRate"));
        // Must come before the two loops below, because getForeignCurrencyCodes removes the local
        // code. If the map has no code, the current value stays.
        setCurrencyCode((String)map.get("currencyCode"));
        setRoundCashDue(factory.getBoolean(map, "roundCashDue"));
        setAttendanceRemoteId((String)map.get("attendanceRemoteId"));
        // Every foreign code seen in totals, adjustments or petty cash gets a totals entry, so
        // later per-code lookups return an object instead of null.
        for(String currencyCode : getForeignCurrencyCodes()) {
            if(getForeignCurrencyTotals(currencyCode) == null) {
                setForeignCurrencyCashOutTotals(currencyCode, new ForeignCurrencyCashOutTotals());
            }
        }
        // Pairs each foreign totals entry with an adjustment tendered value of 0 when none was
        // stored, so getAdjustmentForeignCurrencyTendered(code) returns non-null for them.
        for(String currencyCode : foreignCurrencyTotals.keySet()) {
            if(getAdjustmentForeignCurrencyTendered(currencyCode) == null) {
                setAdjustmentForeignCurrencyTendered(currencyCode, 0L);
            }
        }
    }

    /**
     * Builds the map read consumes. Referenced objects become ids, breakdowns become string maps,
     * and optional sections are left out when null or empty. Totals are always included, so the
     * output has those four sections even before cash-out.
     */
    @Override
    public Map write(MappingFactory factory, boolean children) { 
        Map map = super.write(factory, children);
        factory.put(map, "updated", isUpdated());
        // Store and user ids are written unconditionally, so both must be set before write is
        // called.
        factory.put(map, "store", getStore().getId());
        factory.put(map, "user", getUser().getId());
        factory.put(map, "batchId", getBatchId());
        if(getCashDrawer() != null) {
            factory.put(map, "cashDrawer", getCashDrawer().getId());
        }
        map.put("cashInAmount", getCashInAmount());
        if(getCashInDate() != null) {
            factory.put(map, "cashInDate", getCashInDate());
        }
        if(getCashInTerminal() != null) {
            factory.put(map, "cashInTerminal", getCashInTerminal().getId());
        }
        if(getCashInForcedBy() != null) {
            factory.put(map, "cashInForcedBy", getCashInForcedBy().getId());
        }
        // An empty cash-in breakdown is omitted. read then leaves the new record's empty map in
        // place, which gives the same result.
        if(!getCashInBreakDown().isEmpty()) {
            Map<String, String> cashInBreakDownMap = new HashMap<String, String>();
            map.put("cashInBreakDown", cashInBreakDownMap);
            for(Map.Entry<Long, Integer> entry : getCashInBreakDown().entrySet()) {
                cashInBreakDownMap.put(entry.getKey().toString(), entry.getValue().toString());
            }
        }
        factory.put(map, "cashOutCount", getCashOutCount());
        factory.put(map, "cashOutAmount", getCashOutAmount());
        if(getCashOutDate() != null) {
            factory.put(map, "cashOutDate", getCashOutDate());
        }
        if(getCashOutTerminal() != null) {
            factory.put(map, "cashOutTerminal", getCashOutTerminal().getId());
        }
        if(getCashOutForcedBy() != null) {
            factory.put(map, "cashOutForcedBy", getCashOutForcedBy().getId());
        }
        // Iterates a copy of the outer map, built by the getter, and turns each currency's counts
        // into strings the way read expects them.
        if(!getCashOutBreakDownByCurrencyCode().isEmpty()) {
            Map<String, Map<String, String>> cashOutBreakDownByCurrencyCode = new HashMap<String, Map<String, String>>();
            map.put("cashOutBreakDown", cashOutBreakDownByCurrencyCode);
            for(Map.Entry<String, TreeMap<Long, Integer>> entry : this.getCashOutBreakDownByCurrencyCode().entrySet()) {
                Map<String, String> cashOutBreakDown = new HashMap<String, String>();
                cashOutBreakDownByCurrencyCode.put(entry.getKey(), cashOutBreakDown);
                for(Map.Entry<Long, Integer> entryBd : entry.getValue().entrySet()) {
                    cashOutBreakDown.put(entryBd.getKey().toString(), entryBd.getValue().toString());
                }
            }
        }
        if(!getCashOutRecoverShortageBreakDownByCurrencyCode().isEmpty()) {
            Map<String, Map<String, String>> cashOutRecoverShortageBreakDownByCurrencyCode = new HashMap<String, Map<String, String>>();
            map.put("cashOutRecoverShortageBreakDown", cashOutRecoverShortageBreakDownByCurrencyCode);
            for(Map.Entry<String, TreeMap<Long, Integer>> entry : this.getCashOutRecoverShortageBreakDownByCurrencyCode().entrySet()) {
                Map<String, String> cashOutRecoverShortageBreakDown = new HashMap<String, String>();
                cashOutRecoverShortageBreakDownByCurrencyCode.put(entry.getKey(), cashOutRecoverShortageBreakDown);
                for(Map.Entry<Long, Integer> entryBd : entry.getValue().entrySet()) {
                    cashOutRecoverShortageBreakDown.put(entryBd.getKey().toString(), entryBd.getValue().toString());
                }
            }
        }
        // Each totals object writes its own map through CashInOutTotals.write. Those fields
        // include calculatedCashOutAmount.
        map.put("totals", totals.write(factory, children));
        map.put("adjustmentTotals", adjustmentTotals.write(factory, children));
        map.put("selectionCreatorTotals", selectionCreatorTotals.write(factory, children));
        map.put("selectionCreatorAdjustmentTotals", selectionCreatorAdjustmentTotals.write(factory, children));
        
        // Foreign totals go out through ObjectMapper.generate. read expects that section to be a
        // map from currency code to field map.
        if(!foreignCurrencyTotals.isEmpty()) {
            map.put("foreignCurrencyTotals", ObjectMapper.generate(factory, foreignCurrencyTotals));
        }
        if(!adjustmentForeignCurrencyTendered.isEmpty()) {
            Map<String, String> aj = new HashMap<String, String>();
            map.put("adjustmentForeignCurrencyTendered", aj);
            for(Map.Entry<String, Long> entry : adjustmentForeignCurrencyTendered.entrySet()) {
                aj.put(entry.getKey(), entry.getValue().toString());
            }
        }
        factory.put(map, "paymentsByOrderCreator", isPaymentsByOrderCreator());
        factory.put(map, "gratuityAndTipBySelectionCreator", isGratuityAndTipBySelectionCreator());
        // Hashtable contents are copied into HashMaps, so the written map does not share the live
        // registrations.
        if(!paymentsSubTotal.isEmpty()) {
            map.put("paymentsSubTotal", new HashMap<String, String>(paymentsSubTotal));
        }
        if(!paymentsGratuityAndTip.isEmpty()) {
            map.put("paymentsGratuityAndTip", new HashMap<String, String>(paymentsGratuityAndTip));
        }
        // Petty cash is written as currency code to a list of entry maps, the shape read flattens
        // and re-adds.
        if(!pettyCash.isEmpty()) {
            Map<String, List<Map>> pettyCashList = new HashMap<String, List<Map>>();
            map.put("pettyCash", pettyCashList);
            for(Map.Entry<String, Vector<CashInOutPettyCash>> entry : pettyCash.entrySet()) {
                List<Map> pettyCashReasonList = new ArrayList<Map>();
                pettyCashList.put(entry.getKey(), pettyCashReasonList);
                for(CashInOutPettyCash pc : entry.getValue()) {
                    pettyCashReasonList.add(pc.write(factory, children));
                }                
            }
        }
        // The tip pool block is written only when a pool id exists, matching the guard in read.
        if(getTipPoolRemoteId() != null) {
            factory.put(map, "tipPoolRemoteId", getTipPoolRemoteId());
            factory.put(map, "tipPoolName", getTipPoolName());
            factory.put(map, "tipPoolCashTipTotal", getTipPoolCashTipTotal());
            factory.put(map, "tipPoolWeight", getTipPoolWeight());
            factory.put(map, "tipPoolTimeBased", isTipPoolTimeBased());
            factory.put(map, "tipPoolTimeBasedGroup", getTipPoolTimeBasedGroup());
        }
        factory.put(map, "creditCardDiscountRate", getCreditCardDiscountRate());
        factory.put(map, "onlineCreditCardDiscountRate", getOnlineCreditCardDiscountRate());
        factory.put(map, "debitCardDiscountRate", getDebitCardDiscountRate());
        factory.put(map, "currencyCode", getCurrencyCode());
        factory.put(map, "roundCashDue", isRoundCashDue());
        if(getAttendanceRemoteId() != null) {
            factory.put(map, "attendanceRemoteId", getAttendanceRemoteId());
        }
        return map;
    }
    
    public Store getStore() {
        return store;
    }
    
    /**
     * Copies store parameters into the record, with Boolean.parseBoolean turning a missing
     * parameter into false. Only the constructors call it, and it assigns fields directly, so a
     * new record does not start out updated.
     */
    private void setStore(Store store) {
        this.store = store;
        if(store != null) {
            this.paymentsByOrderCreator = Boolean.parseBoolean(store.getParam("PAYMENTS_BY_ORDER_CREATOR"));
            this.gratuityAndTipBySelectionCreator = Boolean.parseBoolean(store.getParam("GRATUITY_AND_TIP_BY_SELECTION_CREATOR"));
            this.tipPoolTimeBased = Boolean.parseBoolean(store.getParam("TIP_POOL_TIME_BASED"));
            this.roundCashDue = Boolean.parseBoolean(store.getParam("CASH_OUT_USER_ROUND_CASH_DUE"));
            this.creditCardDiscountRate = store.getCreditCardDiscountRate();
            this.onlineCreditCardDiscountRate = store.getOnlineCreditCardDiscountRate();
            this.debitCardDiscountRate = store.getDebitCardDiscountRate();
            this.currencyCode = store.getCurrencyCode();
        }
    }

    public User getUser() {
        return user;
    }

    /**
     * A null user is ignored, so the user can be replaced but never cleared. updated is set only
     * when the new user differs by equals.
     */
    public void setUser(User user) {
        if(user != null && (this.user == null || !this.user.equals(user))) {
            this.user = user;
            updated = true;
        }
    }

    public long getBatchId() {
        return batchId;
    }

    /**
     * updated is set only when the id actually changes.
     */
    public void setBatchId(long batchId) {
        if(this.batchId != batchId) {
            this.batchId = batchId;
            updated = true;
        }
    }

    public CashDrawer getCashDrawer() {
        return cashDrawer;
    }

    /**
     * Like setUser, null is ignored, so once a drawer is assigned it cannot be removed through
     * this setter.
     */
    public void setCashDrawer(CashDrawer cashDrawer) {
        if(cashDrawer != null && (this.cashDrawer == null || !this.cashDrawer.equals(cashDrawer))) {
            this.cashDrawer = cashDrawer;
            updated = true;
        }
    }

    public long getCashInAmount() {
        return cashInAmount;
    }

    /**
     * Changes updated only when the amount differs. Any value, 0 included, is accepted.
     */
    public void setCashInAmount(long cashInAmount) {
        if(this.cashInAmount != cashInAmount) {
            this.cashInAmount = cashInAmount;
            updated = true;
        }
    }

    public Date getCashInDate() {
        return cashInDate;
    }

    /**
     * The date passes through DateUtils.stripMillis before being compared and stored, so the
     * comparison and the stored value both use the stripped form. A null date is ignored.
     */
    public void setCashInDate(Date cashInDate) {
        if(cashInDate != null) {
            Date casInDateNoMillis = DateUtils.stripMillis(cashInDate);
            if(this.cashInDate == null || !this.cashInDate.equals(casInDateNoMillis)) {
                this.cashInDate = casInDateNoMillis;
                updated = true;
            }
        }
    }

    // Earliest cash-in on this drawer after the latest earlier cash-out of another record.
    public Date getOriginalCashInDate(Store store) {
        Date originalCashIn = null;
        // Without a cash-in date or a drawer the result is null. The first pass looks at the
        // drawer's other records that have a cash-out date and a non-zero count. It keeps the
        // latest such cash-out that falls before this record's own cash-out, or before any time if
        // this record is still open.
        if(this.cashInDate != null && this.cashDrawer != null) {
            Date previousCashOutDate = null;
            Vector<CashInOut> cashInOuts = store.getCashInOut(this.cashDrawer);
            for(CashInOut co : cashInOuts) {
                if(!this.equals(co)) {
                    // Records with count 0 are skipped, so drawer deassignments do not mark a
                    // session boundary. A postponed count of -1 is non-zero and does count.
                    if(co.getCashOutDate() != null && co.getCashOutCount() != 0) {
                        if((previousCashOutDate == null || previousCashOutDate.getTime() < co.getCashOutDate().getTime())
                                && (cashOutDate == null || co.getCashOutDate().getTime() < cashOutDate.getTime())) {
                            previousCashOutDate = co.getCashOutDate();
                        }
                    }
                }
            }
            // Example: A cashes in at 8:00 and out at 12:00 with count 2, B in at 12:30 and out at
            // 13:30 with count 0, and this record in at 14:00 and open. The boundary is 12:00 from
            // A. Cash-ins after it are 12:30 and 14:00, so 12:30 is returned.
            for(CashInOut co : cashInOuts) {
                // Every record on the drawer is checked, this one included. With no boundary
                // found, the earliest cash-in of all of them wins.
                if(previousCashOutDate == null || co.getCashInDate().getTime() > previousCashOutDate.getTime()) {
                    if(originalCashIn == null || co.getCashInDate().getTime() < originalCashIn.getTime()) {
                        originalCashIn = co.getCashInDate();
                    }
                }
            }
        }
        return originalCashIn;
    }

    public Terminal getCashInTerminal() {
        return cashInTerminal;
    }

    /**
     * Null is ignored and updated is set only on a change by equals.
     */
    public void setCashInTerminal(Terminal cashInTerminal) {
        if(cashInTerminal != null && (this.cashInTerminal == null || !this.cashInTerminal.equals(cashInTerminal))) {
            this.cashInTerminal = cashInTerminal;
            updated = true;
        }
    }

    public User getCashInForcedBy() {
        return cashInForcedBy;
    }

    /**
     * Same rule as the cash-in terminal: a null user is ignored and the value cannot be cleared
     * here.
     */
    public void setCashInForcedBy(User cashInForcedBy) {
        if(cashInForcedBy != null && (this.cashInForcedBy == null || !this.cashInForcedBy.equals(cashInForcedBy))) {
            this.cashInForcedBy = cashInForcedBy;
            updated = true;
        }
    }

    /**
     * Sums denomination times count over the map. {100=3, 500=2} gives 3 * 100 + 2 * 500 = 1300.
     * An empty map gives 0.
     */
    public static long getBreakDownTotal(TreeMap<Long, Integer> breakDown) {
        long value = 0;
        for(Long key : breakDown.keySet()) {
            Integer bd = breakDown.get(key);
            value += (key * bd);
        }
        return value;
    }

    public TreeMap<Long, Integer> getCashInBreakDown() {
        return cashInBreakDown;
    }

    /**
     * Null or empty maps are ignored, so this cannot clear the breakdown; clearCashInBreakDown
     * does that. The caller's map object itself is stored, not a copy.
     */
    public void setCashInBreakDown(TreeMap<Long, Integer> cashInBreakDown) {
        if(cashInBreakDown != null && cashInBreakDown.size() > 0 &&
                (this.cashInBreakDown == null || !this.cashInBreakDown.equals(cashInBreakDown))) {
            this.cashInBreakDown = cashInBreakDown;
            updated = true;
            cashInBreakDownSerialized = false;
        }
    }

    /**
     * put replaces the count for that denomination instead of adding to it. Adding (500, 2) and
     * then (500, 3) leaves 3 pieces of 500.
     */
    public void addCashInBreakDown(long key, int value) {
        cashInBreakDown.put(key, value);
        updated = true;
        cashInBreakDownSerialized = false;
    }
    
    /**
     * Empties the map in place and flags it as new, even if it was already empty.
     */
    public void clearCashInBreakDown() {
        cashInBreakDown.clear();
        updated = true;
        cashInBreakDownSerialized = false;
    }

    /**
     * True after any change to the cash-in breakdown until written() confirms this record was
     * persisted.
     */
    public boolean isCashInBreakDownNew() {
        return !cashInBreakDownSerialized;
    }

    /**
     * Expected local cash stored with the totals. calculateTotals fills it for cash payments, and
     * cashOut sets it to 0 when the count is 0.
     */
    public long getCalculatedCashOutAmount() {
        return totals.getCalculatedCashOutAmount();
    }

    /**
     * Expected cash for one foreign currency. 0 when that code has no totals entry.
     */
    public long getCalculatedCashOutAmount(String currencyCode) {
        ForeignCurrencyCashOutTotals ft = foreignCurrencyTotals.get(currencyCode);
        return ft == null ? 0 : ft.getCalculatedCashOutAmount();
    }


    /**
     * Creates the foreign totals entry on first use. Changes made through the entry's own setter
     * do not set updated.
     */
    public void setCalculatedCashOutAmount(String foreignCurrencyCode, long calculatedCashOutAmount){
        ForeignCurrencyCashOutTotals foreignCurrencyCashOutTotals = this.foreignCurrencyTotals.get(foreignCurrencyCode);
        if (foreignCurrencyCashOutTotals == null){
            foreignCurrencyCashOutTotals = new ForeignCurrencyCashOutTotals();
            this.foreignCurrencyTotals.put(foreignCurrencyCode, foreignCurrencyCashOutTotals);
        }
        foreignCurrencyCashOutTotals.setCalculatedCashOutAmount(calculatedCashOutAmount);
    }

    /**
     * Same value for the selection-creator totals. It is stored only through the multi-value
     * selection-creator setter.
     */
    public long getSelectionCreatorCalculatedCashOutAmount(){
        return selectionCreatorTotals.getCalculatedCashOutAmount();
    }

    public int getCashOutCount(){
        return this.cashOutCount;
    }

    /**
     * Count for one foreign currency, 0 when the code has no entry.
     */
    public int getCashOutCount(String foreignCurrencyCode){
        ForeignCurrencyCashOutTotals foreignCurrencyCashOutTotals = this.foreignCurrencyTotals.get(foreignCurrencyCode);
        return (foreignCurrencyCashOutTotals == null) ? 0 : foreignCurrencyCashOutTotals.getCashOutCount();
    }

    /**
     * The count may only rise, apart from -1. With 2 stored, passing 1 is ignored and 3 is
     * accepted. -1 is always taken, and since -1 is below every later value, any count replaces it
     * afterwards.
     */
    public void setCashOutCount(int cashOutCount){
        if (this.cashOutCount < cashOutCount || cashOutCount == -1){
            this.cashOutCount = cashOutCount;
            this.updated = true;
        }
    }

    public long getCashOutAmount(){
        return this.cashOutAmount;
    }

    /**
     * Counted amount for one foreign currency, 0 when the code has no entry.
     */
    public long getCashOutAmount(String foreignCurrencyCode){
        ForeignCurrencyCashOutTotals foreignCurrencyCashOutTotals = this.foreignCurrencyTotals.get(foreignCurrencyCode);
        return (foreignCurrencyCashOutTotals == null) ? 0 : foreignCurrencyCashOutTotals.getCashOutAmount();
    }

    /**
     * A 0 is ignored, so once an amount is recorded it can be changed but not reset to 0 through
     * this setter.
     */
    public void setCashOutAmount(long cashOutAmount){
        if (this.cashOutAmount != cashOutAmount && cashOutAmount != 0L){
            this.cashOutAmount = cashOutAmount;
            this.updated = true;
        }
    }
    
    public Date getCashOutDate(){
        return this.cashOutDate;
    }
    
    /**
     * The date passes through DateUtils.stripMillis before comparing and storing. Null is ignored,
     * so the cash-out date cannot be cleared here.
     */
    public void setCashOutDate(Date cashOutDate){
        if (cashOutDate != null){
            cashOutDate = DateUtils.stripMillis(cashOutDate);
            if (this.cashOutDate == null || !this.cashOutDate.equals(cashOutDate)){
                this.cashOutDate = cashOutDate;
                this.updated = true;
            }
        }
    }

    public Terminal getCashOutTerminal(){
        return this.cashOutTerminal;
    }
    
    public void setCashOutTerminal(Terminal cashOutTerminal){
        if (cashOutTerminal != null){
            if (this.cashOutTerminal == null || !this.cashOutTerminal.equals(cashOutTerminal)){
                this.cashOutTerminal = cashOutTerminal;
                this.updated = true;
            }
        }
    }
    
    public User getCashOutForcedBy(){
        return this.cashOutForcedBy;
    }
    
    public void setCashOutForcedBy(User cashOutForcedBy){
        if (cashOutForcedBy != null){
            if (this.cashOutForcedBy == null || !this.cashOutForcedBy.equals(cashOutForcedBy)){
                this.cashOutForcedBy = cashOutForcedBy;
                this.updated = true;
            }
        }
    }

    /**
     * Returns a new outer TreeMap. Adding or removing currencies in it leaves the record alone,
     * but the inner denomination maps are the record's own.
     */
    public TreeMap<String, TreeMap<Long, Integer>> getCashOutBreakDownByCurrencyCode(){
        return new TreeMap<>(this.cashOutBreakDown);
    }

    /**
     * Returns the record's own map for that code, or null when the code was never counted.
     */
    public TreeMap<Long, Integer> getCashOutBreakDown(String currencyCode){
        return this.cashOutBreakDown.get(currencyCode);
    }
    
    /**
     * Null or empty maps are ignored, so a currency's counts can be replaced but not cleared here.
     * The map is stored by reference and the breakdown is flagged new only when it differs from
     * the current one.
     */
    public void setCashOutBreakDown(String currencyCode, TreeMap<Long, Integer> cashOutBreakDown){
        TreeMap<Long, Integer> original = this.cashOutBreakDown.get(currencyCode);
        if (cashOutBreakDown != null){
            if (cashOutBreakDown.size() > 0){
                if (original == null || !original.equals(cashOutBreakDown)){
                    this.cashOutBreakDown.put(currencyCode, cashOutBreakDown);
                    this.updated = true;
                    this.cashOutBreakDownSerialized = false;
                }
            }
        }
    }

    /**
     * Creates the currency's map on first use. A denomination's count is replaced rather than
     * incremented.
     */
    public void addCashOutBreakDown(String currencyCode, long cashDenomination, int cashDenominationQuantity){
        TreeMap<Long, Integer> breakDown = this.cashOutBreakDown.get(currencyCode);
        if (breakDown == null){
            breakDown = new TreeMap<>();
            this.cashOutBreakDown.put(currencyCode, breakDown);
        }
        breakDown.put(cashDenomination, cashDenominationQuantity);
        this.updated = true;
        this.cashOutBreakDownSerialized = false;
    }

    /**
     * Removes every currency's counts at once and flags the breakdown as new.
     */
    public void clearCashOutBreakDown(){
        this.cashOutBreakDown.clear();
        this.updated = true;
        this.cashOutBreakDownSerialized = false;
    }

    /**
     * True after any cash-out breakdown change until written() confirms persistence.
     */
    public boolean isCashOutBreakDownNew(){return !this.cashOutBreakDownSerialized;}

    /**
     * Outer-map copy, like getCashOutBreakDownByCurrencyCode, with the inner maps still shared.
     */
    public TreeMap<String, TreeMap<Long, Integer>> getCashOutRecoverShortageBreakDownByCurrencyCode(){
        return new TreeMap<>(this.cashOutRecoverShortageBreakDown);
    }

    public TreeMap<Long, Integer> getCashOutRecoverShortageBreakDown(String currencyCode){
        return this.cashOutRecoverShortageBreakDown.get(currencyCode);
    }

    /**
     * Same rules as setCashOutBreakDown, applied to the shortage map and its own serialized flag.
     */
    public void setCashOutRecoverShortageBreakDown(String currencyCode, TreeMap<Long, Integer> cashOutRecoverShortageBreakDown){
        TreeMap<Long, Integer> original = this.cashOutRecoverShortageBreakDown.get(currencyCode);
        if (cashOutRecoverShortageBreakDown != null){
            if (cashOutRecoverShortageBreakDown.size() > 0){
                if (original == null || !original.equals(cashOutRecoverShortageBreakDown)){
                    this.cashOutRecoverShortageBreakDown.put(currencyCode, cashOutRecoverShortageBreakDown);
                    this.updated = true;
                    this.cashOutRecoverShortageBreakDownSerialized = false;
                }
            }
        }
    }

    /**
     * cashOut calls this once for the 100-unit count and once for the 1-unit count of a shortage.
     * A repeated call replaces those counts rather than adding to them.
     */
    public void addCashOutRecoverShortageBreakDown(String currencyCode, long cashDenomination, int cashDenominationQuantity){
        TreeMap<Long, Integer> breakDown = this.cashOutRecoverShortageBreakDown.get(currencyCode);
        if (breakDown == null){
            breakDown = new TreeMap<>();
            this.cashOutRecoverShortageBreakDown.put(currencyCode, breakDown);
        }
        breakDown.put(cashDenomination, cashDenominationQuantity);
        this.updated = true;
        this.cashOutRecoverShortageBreakDownSerialized = false;
    }

    /**
     * Drops every currency's shortage counts and flags the map as new.
     */
    public void clearCashOutRecoverShortageBreakDown(){
        this.cashOutRecoverShortageBreakDown.clear();
        this.updated = true;
        this.cashOutRecoverShortageBreakDownSerialized = false;
    }

    public boolean isCashOutRecoverShortageBreakDownNew(){return !this.cashOutRecoverShortageBreakDownSerialized;}

    /**
     * Sums the amounts of entries in that currency flagged as interim deposits. getPettyCashTotal
     * sums the rest, so the two totals together cover each entry exactly once. An unknown code
     * gives 0.
     */
    public long getInterimDepositTotal(String currencyCode){
        long total = 0L;
        Vector<CashInOutPettyCash> pettyCash = this.pettyCash.get(currencyCode);
        if (pettyCash != null){
            for (CashInOutPettyCash cashInOutPettyCash : pettyCash) {
                if (cashInOutPettyCash.isInterimDeposit()) {
                    total += cashInOutPettyCash.getAmount();
                }
            }
        }
        return total;
    }

    /**
     * Sums the non-interim-deposit entries of one currency. For example, entries of 500 as interim
     * deposit and 200 and 300 as plain petty cash give 500 here and 500 from
     * getInterimDepositTotal.
     */
    public long getPettyCashTotal(String currencyCode){
        long total = 0L;
        Vector<CashInOutPettyCash> pettyCash = this.pettyCash.get(currencyCode);
        if (pettyCash != null){
            for (CashInOutPettyCash cashInOutPettyCash : pettyCash) {
                if (!cashInOutPettyCash.isInterimDeposit()) {
                    total += cashInOutPettyCash.getAmount();
                }
            }
        }
        return total;
    }
    
    public CashInOutTotals getCashInOutTotals(){
        return this.totals;
    }

    /**
     * Non-null totals that differ by equals replace the stored ones at once. Equal totals fall
     * through to the amount check, because equals ignores calculatedCashOutAmount. With the same
     * per-type figures and an expected cash of 1200 instead of 1000, the second check still stores
     * the new object.
     */
    protected void setCashInOutTotals(CashInOutTotals totals){
        if (totals != null){
            if (this.totals == null || !this.totals.equals(totals)){
                this.totals = totals;
                this.updated = true;
                return;
            }
        }
        if (this.totals.getCalculatedCashOutAmount() == totals.getCalculatedCashOutAmount()) return;
        this.totals = totals;
        this.updated = true;
    }
    
    /**
     * Builds a fresh CashInOutTotals with every per-type figure and the expected cash amount, then
     * hands it to the protected setter. That setter replaces the stored totals only when something
     * actually changed.
     */
    public void setCashInOutTotals(
        long cashSubTotal, 
        long cashGratuity, 
        long cashGratuityInCashDrawer,
        long cashTip,
        long cashTipInCashDrawer,
        long nonCashSubTotal,
        long nonCashSurcharge,
        long nonCashGratuity,
        long nonCashTip,
        long nonCashDiscountAmount,
        long creditSubTotal,
        long creditSurcharge,
        long creditGratuity,
        long creditTip,
        long creditDiscountAmount,
        long extCreditSubTotal,
        long extCreditSurcharge,
        long extCreditGratuity,
        long extCreditTip,
        long extCreditDiscountAmount,
        long debitSubTotal,
        long debitGratuity,
        long debitTip,
        long debitDiscountAmount,
        long extDebitSubTotal,
        long extDebitGratuity,
        long extDebitTip,
        long extDebitDiscountAmount,
        long couponSubTotal,
        long couponGratuity,
        long couponTip,
        long checkSubTotal,
        long checkGratuity,
        long checkTip,
        long giftSubTotal,
        long giftGratuity,
        long giftTip,
        long extGiftSubTotal,
        long extGiftGratuity,
        long extGiftTip,
        long billSubTotal,
        long billGratuity,
        long billTip,
        long roomChargeSubTotal,
        long roomChargeGratuity,
        long roomChargeTip,
        long onlineCreditSubTotal,
        long onlineCreditSurcharge,
        long onlineCreditGratuity,
        long onlineCreditTip,
        long onlineCreditDiscountAmount,
        long playCardSubTotal,
        long playCardGratuity,
        long playCardTip,
        long nosherSubTotal,
        long nosherGratuity,
        long nosherTip,
        long otherSubTotal,
        long otherGratuity,
        long otherTip,
        long gratuityTaxAmount,
        long deliveryCharges,
        long calculatedCashOutAmount)
    {
        // A new CashInOutTotals starts with every field at 0, so each field the caller passes is
        // set explicitly, ending with calculatedCashOutAmount.
        CashInOutTotals totals = new CashInOutTotals();
        totals.setCashSubTotal(cashSubTotal);
        totals.setCashGratuity(cashGratuity);
        totals.setCashGratuityInCashDrawer(cashGratuityInCashDrawer);
        totals.setCashTip(cashTip);
        totals.setCashTipInCashDrawer(cashTipInCashDrawer);
        totals.setNonCashSubTotal(nonCashSubTotal);
        totals.setNonCashSurcharge(nonCashSurcharge);
        totals.setNonCashGratuity(nonCashGratuity);
        totals.setNonCashTip(nonCashTip);
        totals.setNonCashDiscountAmount(nonCashDiscountAmount);
        totals.setCreditSubTotal(creditSubTotal);
        totals.setCreditSurcharge(creditSurcharge);
        totals.setCreditGratuity(creditGratuity);
        totals.setCreditTip(creditTip);
        totals.setCreditDiscountAmount(creditDiscountAmount);
        totals.setExtCreditSubTotal(extCreditSubTotal);
        totals.setExtCreditSurcharge(extCreditSurcharge);
        totals.setExtCreditGratuity(extCreditGratuity);
        totals.setExtCreditTip(extCreditTip);
        totals.setExtCreditDiscountAmount(extCreditDiscountAmount);
        totals.setDebitSubTotal(debitSubTotal);
        totals.setDebitGratuity(debitGratuity);
        totals.setDebitTip(debitTip);
        totals.setDebitDiscountAmount(debitDiscountAmount);
        totals.setExtDebitSubTotal(extDebitSubTotal);
        totals.setExtDebitGratuity(extDebitGratuity);
        totals.setExtDebitTip(extDebitTip);
        totals.setExtDebitDiscountAmount(extDebitDiscountAmount);
        totals.setCouponSubTotal(couponSubTotal);
        totals.setCouponGratuity(couponGratuity);
        totals.setCouponTip(couponTip);
        totals.setCheckSubTotal(checkSubTotal);
        totals.setCheckGratuity(checkGratuity);
        totals.setCheckTip(checkTip);
        totals.setGiftSubTotal(giftSubTotal);
        totals.setGiftGratuity(giftGratuity);
        totals.setGiftTip(giftTip);
        totals.setExtGiftSubTotal(extGiftSubTotal);
        totals.setExtGiftGratuity(extGiftGratuity);
        totals.setExtGiftTip(extGiftTip);
        totals.setBillSubTotal(billSubTotal);
        totals.setBillGratuity(billGratuity);
        totals.setBillTip(billTip);
        totals.setRoomChargeSubTotal(roomChargeSubTotal);
        totals.setRoomChargeGratuity(roomChargeGratuity);
        totals.setRoomChargeTip(roomChargeTip);
        totals.setOnlineCreditSubTotal(onlineCreditSubTotal);
        totals.setOnlineCreditSurcharge(onlineCreditSurcharge);
        totals.setOnlineCreditGratuity(onlineCreditGratuity);
        totals.setOnlineCreditTip(onlineCreditTip);
        totals.setOnlineCreditDiscountAmount(onlineCreditDiscountAmount);
        totals.setPlayCardSubTotal(playCardSubTotal);
        totals.setPlayCardGratuity(playCardGratuity);
        totals.setPlayCardTip(playCardTip);
        totals.setNosherSubTotal(nosherSubTotal);
        totals.setNosherGratuity(nosherGratuity);
        totals.setNosherTip(nosherTip);
        totals.setOtherSubTotal(otherSubTotal);
        totals.setOtherGratuity(otherGratuity);
        totals.setOtherTip(otherTip);
        totals.setGratuityTaxAmount(gratuityTaxAmount);
        totals.setDeliveryCharges(deliveryCharges);
        totals.setCalculatedCashOutAmount(calculatedCashOutAmount);
        this.setCashInOutTotals(totals);
     }

    public CashInOutTotals getCashInOutAdjustmentTotals(){
        return this.adjustmentTotals;
    }

    /**
     * Only the equals comparison applies here. Because equals ignores calculatedCashOutAmount and
     * the adjustment form never sets it, adjustments change only when a per-type figure changes.
     */
    protected void setCashInOutAdjustmentTotals(CashInOutTotals adjustmentTotals){
        if (adjustmentTotals != null){
            if (this.adjustmentTotals == null || !this.adjustmentTotals.equals(adjustmentTotals)){
                this.adjustmentTotals = adjustmentTotals;
                this.updated = true;
            }
        }
    }

    /**
     * Builds adjustment totals from individual figures. There is no calculatedCashOutAmount
     * parameter, so the new object keeps 0 there.
     */
    public void setCashInOutAdjustmentTotals(
            long cashSubTotal,
            long cashGratuity,
            long cashGratuityInCashDrawer,
            long cashTip,
            long cashTipInCashDrawer,
            long nonCashSubTotal,
            long nonCashSurcharge,
            long nonCashGratuity,
            long nonCashTip,
            long nonCashDiscountAmount,
            long creditSubTotal,
            long creditSurcharge,
            long creditGratuity,
            long creditTip,
            long creditDiscountAmount,
            long extCreditSubTotal,
            long extCreditSurcharge,
            long extCreditGratuity,
            long extCreditTip,
            long extCreditDiscountAmount,
            long debitSubTotal,
            long debitGratuity,
            long debitTip,
            long debitDiscountAmount,
            long extDebitSubTotal,
            long extDebitGratuity,
            long extDebitTip,
            long extDebitDiscountAmount,
            long couponSubTotal,
            long couponGratuity,
            long couponTip,
            long checkSubTotal,
            long checkGratuity,
            long checkTip,
            long giftSubTotal,
            long giftGratuity,
            long giftTip,
            long extGiftSubTotal,
            long extGiftGratuity,
            long extGiftTip,
            long billSubTotal,
            long billGratuity,
            long billTip,
            long roomChargeSubTotal,
            long roomChargeGratuity,
            long roomChargeTip,
            long onlineCreditSubTotal,
            long onlineCreditSurcharge,
            long onlineCreditGratuity,
            long onlineCreditTip,
            long onlineCreditDiscountAmount,
            long playCardSubTotal,
            long playCardGratuity,
            long playCardTip,
            long nosherSubTotal,
            long nosherGratuity,
            long nosherTip,
            long otherSubTotal,
            long otherGratuity,
            long otherTip,
            long gratuityTaxAmount,
            long deliveryCharges
    ) {
        CashInOutTotals totals = new CashInOutTotals();
        totals.setCashSubTotal(cashSubTotal);
        totals.setCashGratuity(cashGratuity);
        totals.setCashGratuityInCashDrawer(cashGratuityInCashDrawer);
        totals.setCashTip(cashTip);
        totals.setCashTipInCashDrawer(cashTipInCashDrawer);
        totals.setNonCashSubTotal(nonCashSubTotal);
        totals.setNonCashSurcharge(nonCashSurcharge);
        totals.setNonCashGratuity(nonCashGratuity);
        totals.setNonCashTip(nonCashTip);
        totals.setNonCashDiscountAmount(nonCashDiscountAmount);
        totals.setCreditSubTotal(creditSubTotal);
        totals.setCreditSurcharge(creditSurcharge);
        totals.setCreditGratuity(creditGratuity);
        totals.setCreditTip(creditTip);
        totals.setCreditDiscountAmount(creditDiscountAmount);
        totals.setExtCreditSubTotal(extCreditSubTotal);
        totals.setExtCreditSurcharge(extCreditSurcharge);
        totals.setExtCreditGratuity(extCreditGratuity);
        totals.setExtCreditTip(extCreditTip);
        totals.setExtCreditDiscountAmount(extCreditDiscountAmount);
        totals.setDebitSubTotal(debitSubTotal);
        totals.setDebitGratuity(debitGratuity);
        totals.setDebitTip(debitTip);
        totals.setDebitDiscountAmount(debitDiscountAmount);
        totals.setExtDebitSubTotal(extDebitSubTotal);
        totals.setExtDebitGratuity(extDebitGratuity);
        totals.setExtDebitTip(extDebitTip);
        totals.setExtDebitDiscountAmount(extDebitDiscountAmount);
        totals.setCouponSubTotal(couponSubTotal);
        totals.setCouponGratuity(couponGratuity);
        totals.setCouponTip(couponTip);
        totals.setCheckSubTotal(checkSubTotal);
        totals.setCheckGratuity(checkGratuity);
        totals.setCheckTip(checkTip);
        totals.setGiftSubTotal(giftSubTotal);
        totals.setGiftGratuity(giftGratuity);
        totals.setGiftTip(giftTip);
        totals.setExtGiftSubTotal(extGiftSubTotal);
        totals.setExtGiftGratuity(extGiftGratuity);
        totals.setExtGiftTip(extGiftTip);
        totals.setBillSubTotal(billSubTotal);
        totals.setBillGratuity(billGratuity);
        totals.setBillTip(billTip);
        totals.setRoomChargeSubTotal(roomChargeSubTotal);
        totals.setRoomChargeGratuity(roomChargeGratuity);
        totals.setRoomChargeTip(roomChargeTip);
        totals.setOnlineCreditSubTotal(onlineCreditSubTotal);
        totals.setOnlineCreditSurcharge(onlineCreditSurcharge);
        totals.setOnlineCreditGratuity(onlineCreditGratuity);
        totals.setOnlineCreditTip(onlineCreditTip);
        totals.setOnlineCreditDiscountAmount(onlineCreditDiscountAmount);
        totals.setPlayCardSubTotal(playCardSubTotal);
        totals.setPlayCardGratuity(playCardGratuity);
        totals.setPlayCardTip(playCardTip);
        totals.setNosherSubTotal(nosherSubTotal);
        totals.setNosherGratuity(nosherGratuity);
        totals.setNosherTip(nosherTip);
        totals.setOtherSubTotal(otherSubTotal);
        totals.setOtherGratuity(otherGratuity);
        totals.setOtherTip(otherTip);
        totals.setGratuityTaxAmount(gratuityTaxAmount);
        totals.setDeliveryCharges(deliveryCharges);
        this.setCashInOutAdjustmentTotals(totals);
    }

    public CashInOutTotals getCashInOutSelectionCreatorTotals(){
        return this.selectionCreatorTotals;
    }

    /**
     * Same two-step check as setCashInOutTotals. Differing totals by equals are stored, and
     * otherwise a different calculatedCashOutAmount alone is enough to replace them.
     */
    protected void setCashInOutSelectionCreatorTotals(CashInOutTotals selectionCreatorTotals){
        if (selectionCreatorTotals != null){
            if (this.selectionCreatorTotals == null || !this.selectionCreatorTotals.equals(selectionCreatorTotals)){
                this.selectionCreatorTotals = selectionCreatorTotals;
                this.updated = true;
                return;
            }
        }
        if (this.selectionCreatorTotals.getCalculatedCashOutAmount() == selectionCreatorTotals.getCalculatedCashOutAmount()) return;
        this.selectionCreatorTotals = selectionCreatorTotals;
        this.updated = true;
    }

    /**
     * Builds selection-creator totals from individual figures, including the expected cash amount,
     * and stores them through the change-checking setter.
     */
    public void setCashInOutSelectionCreatorTotals(
            long cashSubTotal,
            long cashGratuity,
            long cashGratuityInCashDrawer,
            long cashTip,
            long cashTipInCashDrawer,
            long nonCashSubTotal,
            long nonCashSurcharge,
            long nonCashGratuity,
            long nonCashTip,
            long nonCashDiscountAmount,
            long creditSubTotal,
            long creditSurcharge,
            long creditGratuity,
            long creditTip,
            long creditDiscountAmount,
            long extCreditSubTotal,
            long extCreditSurcharge,
            long extCreditGratuity,
            long extCreditTip,
            long extCreditDiscountAmount,
            long debitSubTotal,
            long debitGratuity,
            long debitTip,
            long debitDiscountAmount,
            long extDebitSubTotal,
            long extDebitGratuity,
            long extDebitTip,
            long extDebitDiscountAmount,
            long couponSubTotal,
            long couponGratuity,
            long couponTip,
            long checkSubTotal,
            long checkGratuity,
            long checkTip,
            long giftSubTotal,
            long giftGratuity,
            long giftTip,
            long extGiftSubTotal,
            long extGiftGratuity,
            long extGiftTip,
            long billSubTotal,
            long billGratuity,
            long billTip,
            long roomChargeSubTotal,
            long roomChargeGratuity,
            long roomChargeTip,
            long onlineCreditSubTotal,
            long onlineCreditSurcharge,
            long onlineCreditGratuity,
            long onlineCreditTip,
            long onlineCreditDiscountAmount,
            long playCardSubTotal,
            long playCardGratuity,
            long playCardTip,
            long nosherSubTotal,
            long nosherGratuity,
            long nosherTip,
            long otherSubTotal,
            long otherGratuity,
            long otherTip,
            long gratuityTaxAmount,
            long deliveryCharges,
            long calculatedCashOutAmount
    ) {
        CashInOutTotals totals = new CashInOutTotals();
        totals.setCashSubTotal(cashSubTotal);
        totals.setCashGratuity(cashGratuity);
        totals.setCashGratuityInCashDrawer(cashGratuityInCashDrawer);
        totals.setCashTip(cashTip);
        totals.setCashTipInCashDrawer(cashTipInCashDrawer);
        totals.setNonCashSubTotal(nonCashSubTotal);
        totals.setNonCashSurcharge(nonCashSurcharge);
        totals.setNonCashGratuity(nonCashGratuity);
        totals.setNonCashTip(nonCashTip);
        totals.setNonCashDiscountAmount(nonCashDiscountAmount);
        totals.setCreditSubTotal(creditSubTotal);
        totals.setCreditSurcharge(creditSurcharge);
        totals.setCreditGratuity(creditGratuity);
        totals.setCreditTip(creditTip);
        totals.setCreditDiscountAmount(creditDiscountAmount);
        totals.setExtCreditSubTotal(extCreditSubTotal);
        totals.setExtCreditSurcharge(extCreditSurcharge);
        totals.setExtCreditGratuity(extCreditGratuity);
        totals.setExtCreditTip(extCreditTip);
        totals.setExtCreditDiscountAmount(extCreditDiscountAmount);
        totals.setDebitSubTotal(debitSubTotal);
        totals.setDebitGratuity(debitGratuity);
        totals.setDebitTip(debitTip);
        totals.setDebitDiscountAmount(debitDiscountAmount);
        totals.setExtDebitSubTotal(extDebitSubTotal);
        totals.setExtDebitGratuity(extDebitGratuity);
        totals.setExtDebitTip(extDebitTip);
        totals.setExtDebitDiscountAmount(extDebitDiscountAmount);
        totals.setCouponSubTotal(couponSubTotal);
        totals.setCouponGratuity(couponGratuity);
        totals.setCouponTip(couponTip);
        totals.setCheckSubTotal(checkSubTotal);
        totals.setCheckGratuity(checkGratuity);
        totals.setCheckTip(checkTip);
        totals.setGiftSubTotal(giftSubTotal);
        totals.setGiftGratuity(giftGratuity);
        totals.setGiftTip(giftTip);
        totals.setExtGiftSubTotal(extGiftSubTotal);
        totals.setExtGiftGratuity(extGiftGratuity);
        totals.setExtGiftTip(extGiftTip);
        totals.setBillSubTotal(billSubTotal);
        totals.setBillGratuity(billGratuity);
        totals.setBillTip(billTip);
        totals.setRoomChargeSubTotal(roomChargeSubTotal);
        totals.setRoomChargeGratuity(roomChargeGratuity);
        totals.setRoomChargeTip(roomChargeTip);
        totals.setOnlineCreditSubTotal(onlineCreditSubTotal);
        totals.setOnlineCreditSurcharge(onlineCreditSurcharge);
        totals.setOnlineCreditGratuity(onlineCreditGratuity);
        totals.setOnlineCreditTip(onlineCreditTip);
        totals.setOnlineCreditDiscountAmount(onlineCreditDiscountAmount);
        totals.setPlayCardSubTotal(playCardSubTotal);
        totals.setPlayCardGratuity(playCardGratuity);
        totals.setPlayCardTip(playCardTip);
        totals.setNosherSubTotal(nosherSubTotal);
        totals.setNosherGratuity(nosherGratuity);
        totals.setNosherTip(nosherTip);
        totals.setOtherSubTotal(otherSubTotal);
        totals.setOtherGratuity(otherGratuity);
        totals.setOtherTip(otherTip);
        totals.setGratuityTaxAmount(gratuityTaxAmount);
        totals.setDeliveryCharges(deliveryCharges);
        totals.setCalculatedCashOutAmount(calculatedCashOutAmount);
        this.setCashInOutSelectionCreatorTotals(totals);
    }

    public CashInOutTotals getCashInOutSelectionCreatorAdjustmentTotals(){ return this.selectionCreatorAdjustmentTotals; }

    /**
     * Replaced only when the new totals differ by equals. Null is ignored.
     */
    protected void setCashInOutSelectionCreatorAdjustmentTotals(CashInOutTotals selectionCreatorAdjustmentTotals){
        if (selectionCreatorAdjustmentTotals != null){
            if (this.selectionCreatorAdjustmentTotals == null || !this.selectionCreatorAdjustmentTotals.equals(selectionCreatorAdjustmentTotals)){
                this.selectionCreatorAdjustmentTotals = selectionCreatorAdjustmentTotals;
                this.updated = true;
            }
        }
    }
    
    /**
     * Builds selection-creator adjustment totals from the same per-type figures as the plain
     * adjustments, again without an expected cash amount.
     */
    public void setCashInOutSelectionCreatorAdjustmentTotals( long cashSubTotal, long cashGratuity, long cashGratuityInCashDrawer, long cashTip, long cashTipInCashDrawer
                                                            , long nonCashSubTotal, long nonCashSurcharge, long nonCashGratuity, long nonCashTip, long nonCashDiscountAmount
                                                            , long creditSubTotal, long creditSurcharge, long creditGratuity, long creditTip, long creditDiscountAmount
                                                            , long extCreditSubTotal, long extCreditSurcharge, long extCreditGratuity, long extCreditTip, long extCreditDiscountAmount
                                                            , long debitSubTotal, long debitGratuity, long debitTip, long debitDiscountAmount
                                                            , long extDebitSubTotal, long extDebitGratuity, long extDebitTip, long extDebitDiscountAmount
                                                            , long couponSubTotal, long couponGratuity, long couponTip
                                                            , long checkSubTotal, long checkGratuity, long checkTip
                                                            , long giftSubTotal, long giftGratuity, long giftTip
                                                            , long extGiftSubTotal, long extGiftGratuity, long extGiftTip
                                                            , long billSubTotal, long billGratuity, long billTip
                                                            , long roomChargeSubTotal, long roomChargeGratuity, long roomChargeTip
                                                            , long onlineCreditSubTotal, long onlineCreditSurcharge, long onlineCreditGratuity, long onlineCreditTip, long onlineCreditDiscountAmount
                                                            , long playCardSubTotal, long playCardGratuity, long playCardTip
                                                            , long nosherSubTotal, long nosherGratuity, long nosherTip
                                                            , long otherSubTotal, long otherGratuity, long otherTip
                                                            , long gratuityTaxAmount, long deliveryCharges) {
        CashInOutTotals selectionCreatorAdjustmentTotals = new CashInOutTotals();
        selectionCreatorAdjustmentTotals.setCashSubTotal(cashSubTotal);
        selectionCreatorAdjustmentTotals.setCashGratuity(cashGratuity);
        selectionCreatorAdjustmentTotals.setCashGratuityInCashDrawer(cashGratuityInCashDrawer);
        selectionCreatorAdjustmentTotals.setCashTip(cashTip);
        selectionCreatorAdjustmentTotals.setCashTipInCashDrawer(cashTipInCashDrawer);
        selectionCreatorAdjustmentTotals.setNonCashSubTotal(nonCashSubTotal);
        selectionCreatorAdjustmentTotals.setNonCashSurcharge(nonCashSurcharge);
        selectionCreatorAdjustmentTotals.setNonCashGratuity(nonCashGratuity);
        selectionCreatorAdjustmentTotals.setNonCashTip(nonCashTip);
        selectionCreatorAdjustmentTotals.setNonCashDiscountAmount(nonCashDiscountAmount);
        selectionCreatorAdjustmentTotals.setCreditSubTotal(creditSubTotal);
        selectionCreatorAdjustmentTotals.setCreditSurcharge(creditSurcharge);
        selectionCreatorAdjustmentTotals.setCreditGratuity(creditGratuity);
        selectionCreatorAdjustmentTotals.setCreditTip(creditTip);
        selectionCreatorAdjustmentTotals.setCreditDiscountAmount(creditDiscountAmount);
        selectionCreatorAdjustmentTotals.setExtCreditSubTotal(extCreditSubTotal);
        selectionCreatorAdjustmentTotals.setExtCreditSurcharge(extCreditSurcharge);
        selectionCreatorAdjustmentTotals.setExtCreditGratuity(extCreditGratuity);
        selectionCreatorAdjustmentTotals.setExtCreditTip(extCreditTip);
        selectionCreatorAdjustmentTotals.setExtCreditDiscountAmount(extCreditDiscountAmount);        
        selectionCreatorAdjustmentTotals.setDebitSubTotal(debitSubTotal);
        selectionCreatorAdjustmentTotals.setDebitGratuity(debitGratuity);
        selectionCreatorAdjustmentTotals.setDebitTip(debitTip);
        selectionCreatorAdjustmentTotals.setDebitDiscountAmount(debitDiscountAmount);
        selectionCreatorAdjustmentTotals.setExtDebitSubTotal(extDebitSubTotal);
        selectionCreatorAdjustmentTotals.setExtDebitGratuity(extDebitGratuity);
        selectionCreatorAdjustmentTotals.setExtDebitTip(extDebitTip);
        selectionCreatorAdjustmentTotals.setExtDebitDiscountAmount(extDebitDiscountAmount);
        selectionCreatorAdjustmentTotals.setCouponSubTotal(couponSubTotal);
        selectionCreatorAdjustmentTotals.setCouponGratuity(couponGratuity);
        selectionCreatorAdjustmentTotals.setCouponTip(couponTip);
        selectionCreatorAdjustmentTotals.setCheckSubTotal(checkSubTotal);
        selectionCreatorAdjustmentTotals.setCheckGratuity(checkGratuity);
        selectionCreatorAdjustmentTotals.setCheckTip(checkTip);
        selectionCreatorAdjustmentTotals.setGiftSubTotal(giftSubTotal);
        selectionCreatorAdjustmentTotals.setGiftGratuity(giftGratuity);
        selectionCreatorAdjustmentTotals.setGiftTip(giftTip);
        selectionCreatorAdjustmentTotals.setExtGiftSubTotal(extGiftSubTotal);
        selectionCreatorAdjustmentTotals.setExtGiftGratuity(extGiftGratuity);
        selectionCreatorAdjustmentTotals.setExtGiftTip(extGiftTip);
        selectionCreatorAdjustmentTotals.setBillSubTotal(billSubTotal);
        selectionCreatorAdjustmentTotals.setBillGratuity(billGratuity);
        selectionCreatorAdjustmentTotals.setBillTip(billTip);
        selectionCreatorAdjustmentTotals.setRoomChargeSubTotal(roomChargeSubTotal);
        selectionCreatorAdjustmentTotals.setRoomChargeGratuity(roomChargeGratuity);
        selectionCreatorAdjustmentTotals.setRoomChargeTip(roomChargeTip);
        selectionCreatorAdjustmentTotals.setOnlineCreditSubTotal(onlineCreditSubTotal);
        selectionCreatorAdjustmentTotals.setOnlineCreditSurcharge(onlineCreditSurcharge);
        selectionCreatorAdjustmentTotals.setOnlineCreditGratuity(onlineCreditGratuity);
        selectionCreatorAdjustmentTotals.setOnlineCreditTip(onlineCreditTip);
        selectionCreatorAdjustmentTotals.setOnlineCreditDiscountAmount(onlineCreditDiscountAmount);
        selectionCreatorAdjustmentTotals.setPlayCardSubTotal(playCardSubTotal);
        selectionCreatorAdjustmentTotals.setPlayCardGratuity(playCardGratuity);
        selectionCreatorAdjustmentTotals.setPlayCardTip(playCardTip);
        selectionCreatorAdjustmentTotals.setNosherSubTotal(nosherSubTotal);
        selectionCreatorAdjustmentTotals.setNosherGratuity(nosherGratuity);
        selectionCreatorAdjustmentTotals.setNosherTip(nosherTip);
        selectionCreatorAdjustmentTotals.setOtherSubTotal(otherSubTotal);
        selectionCreatorAdjustmentTotals.setOtherGratuity(otherGratuity);
        selectionCreatorAdjustmentTotals.setOtherTip(otherTip);
        selectionCreatorAdjustmentTotals.setGratuityTaxAmount(gratuityTaxAmount);
        selectionCreatorAdjustmentTotals.setDeliveryCharges(deliveryCharges);
        setCashInOutSelectionCreatorAdjustmentTotals(selectionCreatorAdjustmentTotals);
    }
    
    /**
     * Returns the live map, so changes through it skip the updated flag.
     */
    public TreeMap<String,ForeignCurrencyCashOutTotals> getForeignCurrencyTotals() {
        return foreignCurrencyTotals;
    }
    
    /**
     * Null when the code has no entry. read and the cash-out methods create entries as needed.
     */
    public ForeignCurrencyCashOutTotals getForeignCurrencyTotals(String currencyCode) {
        return foreignCurrencyTotals.get(currencyCode);
    }

    /**
     * Stores the totals for one code when they are new or differ by equals, and sets updated only
     * then.
     */
    protected void setForeignCurrencyCashOutTotals(String currencyCode, ForeignCurrencyCashOutTotals foreignCurrencyCashOutTotals) {
        if (foreignCurrencyCashOutTotals != null && (foreignCurrencyTotals.get(currencyCode) == null || 
            !foreignCurrencyTotals.get(currencyCode).equals(foreignCurrencyCashOutTotals))) {
            foreignCurrencyTotals.put(currencyCode, foreignCurrencyCashOutTotals);
            updated = true;
        }
    }

    /**
     * Replaces the whole map reference with the caller's map when it differs by equals.
     */
    protected void setForeignCurrencyCashOutTotals(TreeMap<String,ForeignCurrencyCashOutTotals> foreignCurrencyTotals) {
        if (foreignCurrencyTotals != null && (this.foreignCurrencyTotals == null || 
            !this.foreignCurrencyTotals.equals(foreignCurrencyTotals))) {
            this.foreignCurrencyTotals = foreignCurrencyTotals;
            updated = true;
        }
    }    
    
    /**
     * Builds a fresh entry through the entry's own setters. A negative count other than -1 and an
     * amount of 0 are ignored and stay 0, before the entry is compared and stored.
     */
    public void setForeignCurrencyCashOutTotals(String currencyCode, long cashTendered, long calculatedCashOutAmount, int cashOutCount, long cashOutAmount) {
        ForeignCurrencyCashOutTotals foreignCurrencyCashOutTotals = new ForeignCurrencyCashOutTotals();
        foreignCurrencyCashOutTotals.setCashTendered(cashTendered);
        foreignCurrencyCashOutTotals.setCalculatedCashOutAmount(calculatedCashOutAmount);
        foreignCurrencyCashOutTotals.setCashOutCount(cashOutCount);
        foreignCurrencyCashOutTotals.setCashOutAmount(cashOutAmount);
        setForeignCurrencyCashOutTotals(currencyCode, foreignCurrencyCashOutTotals);
    }

    /**
     * Live map of adjustment tendered per currency. Edits through it do not set updated.
     */
    public TreeMap<String,Long> getAdjustmentForeignCurrencyTendered() {
        return adjustmentForeignCurrencyTendered;
    }
    
    /**
     * Null when no adjustment is stored for the code. read adds 0 for every code that has foreign
     * totals.
     */
    public Long getAdjustmentForeignCurrencyTendered(String currencyCode) {
        return adjustmentForeignCurrencyTendered.get(currencyCode);
    }

    /**
     * Replaces the whole map reference when the new map differs by equals.
     */
    protected void setAdjustmentForeignCurrencyTendered(TreeMap<String,Long> adjustmentForeignCurrencyTendered) {
        if (adjustmentForeignCurrencyTendered != null && (this.adjustmentForeignCurrencyTendered == null || 
            !this.adjustmentForeignCurrencyTendered.equals(adjustmentForeignCurrencyTendered))) {
            this.adjustmentForeignCurrencyTendered = adjustmentForeignCurrencyTendered;
            updated = true;
        }
    }    

    /**
     * The stored Long unboxes against the primitive, so this compares values. Storing 500 over an
     * existing 500 changes nothing.
     */
    public void setAdjustmentForeignCurrencyTendered(String currencyCode, long tendered) {
        Long adjustmentTendered = this.adjustmentForeignCurrencyTendered.get(currencyCode);
        if (adjustmentTendered == null || adjustmentTendered != tendered) {
            this.adjustmentForeignCurrencyTendered.put(currencyCode, tendered);
            updated = true;
        }
    }    
    
    /**
     * Wraps the record's own totals and foreign map rather than copies, so changes made through
     * the result reach this record.
     */
    public CalculatedCashInOutTotals getCalculatedTotals() {
        return new CalculatedCashInOutTotals(totals, foreignCurrencyTotals);
    }
    
    public boolean isPaymentsByOrderCreator() {
        return paymentsByOrderCreator;
    }

    /**
     * read and the stores' parameter both feed this. Changing it alters how
     * isResponsibleForSubTotal and receivesGratuityAndTip assign payments that are added later.
     */
    public void setPaymentsByOrderCreator(boolean paymentsByOrderCreator) {
        if (this.paymentsByOrderCreator != paymentsByOrderCreator) {
            this.paymentsByOrderCreator = paymentsByOrderCreator;
            updated = true;
        }
    }
    
    public boolean isGratuityAndTipBySelectionCreator() {
        return gratuityAndTipBySelectionCreator;
    }

    /**
     * Switches the getters and getCashDue between the payment-based pair and the selection-creator
     * pair of totals.
     */
    public void setGratuityAndTipBySelectionCreator(boolean gratuityAndTipBySelectionCreator) {
        if (this.gratuityAndTipBySelectionCreator != gratuityAndTipBySelectionCreator) {
            this.gratuityAndTipBySelectionCreator = gratuityAndTipBySelectionCreator;
            updated = true;
        }
    }    

    /**
     * The two registrations are decided independently, so a payment may land in both sets, in only
     * one, or in neither.
     */
    public void add(Payment payment) {
        addPaymentSubTotal(payment);
        addPaymentGratuityAndTip(payment);
    }

    /**
     * Accepts a payment only when this record answers for its subtotal and has not yet registered
     * its remote id. It then tells the store that the payment's subtotal is cashed out here.
     * Returns whether anything was added.
     */
    public boolean addPaymentSubTotal(Payment payment) {
        boolean addedPayment = false;
        if (payment != null && isResponsibleForSubTotal(payment) && !paymentsSubTotal.containsKey(payment.getRemoteId())) {
            paymentsSubTotal.put(payment.getRemoteId(), payment.getOrder().getRemoteId());
            store.addCashedOutSubTotal(payment.getRemoteId(), this);
            addedPayment = true;
            updated = true;
        }

        return addedPayment;
    }

    /**
     * Id-based registration that also tells the store, with no responsibility check.
     */
    public boolean addPaymentSubTotal(String paymentId, String orderId) {
        return addPaymentSubTotal(paymentId, orderId, true);
    }
    
    /**
     * Skips an id that is already registered. With persist false, only the local map changes and
     * the store is not told.
     */
    public boolean addPaymentSubTotal(String paymentId, String orderId, boolean persist) {
        boolean addedPayment = false;
        if (!paymentsSubTotal.containsKey(paymentId)) {
            paymentsSubTotal.put(paymentId, orderId);
            if(persist)
            store.addCashedOutSubTotal(paymentId, this);
            addedPayment = true;
            updated = true;
        }
        return addedPayment;
    }    
    
    /**
     * Accepts a payment only when this record receives its gratuity and tip and the remote id is
     * new. It then tells the store. Returns whether anything was added.
     */
    public boolean addPaymentGratuityAndTip(Payment payment) {
        boolean addedPayment = false;
        if (payment != null && receivesGratuityAndTip(payment) && !paymentsGratuityAndTip.containsKey(payment.getRemoteId())) {
            paymentsGratuityAndTip.put(payment.getRemoteId(), payment.getOrder().getRemoteId());
            store.addCashedOutGratuityAndTip(payment.getRemoteId(), this);
            addedPayment = true;
            updated = true;
        }

        return addedPayment;
    }

    /**
     * Id-based registration that tells the store, with no receiver check.
     */
    public boolean addPaymentGratuityAndTip(String paymentId, String orderId) {
        return addPaymentGratuityAndTip(paymentId, orderId, true);
    }
    
    /**
     * With persist false the store is not told. An id already registered returns false and changes
     * nothing.
     */
    public boolean addPaymentGratuityAndTip(String paymentId, String orderId, boolean persist) {
        boolean addedPayment = false;
        if (!paymentsGratuityAndTip.containsKey(paymentId)) {
            paymentsGratuityAndTip.put(paymentId, orderId);
            if(persist)
            store.addCashedOutGratuityAndTip(paymentId, this);
            addedPayment = true;
            updated = true;
        }
        return addedPayment;
    }    

    /**
     * Removes the payment from both sets. Each removal reports to the store only if the payment
     * was registered there.
     */
    public void remove(Payment payment) {
        removePaymentSubTotal(payment);
        removePaymentGratuityAndTip(payment);
    }

    /**
     * Takes a non-null payment. The store is told, and updated is set, only when the id was
     * actually registered.
     */
    public boolean removePaymentSubTotal(Payment payment) {
        boolean removedPayment = false;
        String orderId = paymentsSubTotal.remove(payment.getRemoteId());
        if (orderId != null) {
            store.removeCashedOutSubTotal(payment.getRemoteId());
            removedPayment = true;
            updated = true;
        }
        
        return removedPayment;
    }
    
    /**
     * Same rule for the gratuity and tip set.
     */
    public boolean removePaymentGratuityAndTip(Payment payment) {
        boolean removedPayment = false;
        String orderId = paymentsGratuityAndTip.remove(payment.getRemoteId());
        if (orderId != null) {
            store.removeCashedOutGratuityAndTip(payment.getRemoteId());
            removedPayment = true;
            updated = true;
        }
        
        return removedPayment;
    }    
    
    /**
     * Ids from both sets merged. A payment registered in both appears once.
     */
    public Iterable<String> getPayments() {
        return getPaymentsHashtable().keySet();
    }    

    /**
     * Iterates a copy, so registering or removing payments during iteration does not disturb the
     * caller.
     */
    public Iterable<String> getPaymentsSubTotal() {
        return new Hashtable<>(paymentsSubTotal).keySet();
    }    

    /**
     * Copy of the gratuity and tip ids, for the same reason as getPaymentsSubTotal.
     */
    public Iterable<String> getPaymentsGratuityAndTip() {
        return new Hashtable<>(paymentsGratuityAndTip).keySet();
    }
    
    /**
     * Merges both maps into a new table. For an id present in both, the gratuity and tip entry's
     * order id is the one kept, since putAll runs last.
     */
    public Hashtable<String, String> getPaymentsHashtable() {
        Hashtable<String, String> payments = new Hashtable<>(paymentsSubTotal);
        payments.putAll(paymentsGratuityAndTip);

        return payments;
    }

    /**
     * Takes a non-null payment and checks only the subtotal set.
     */
    public boolean paymentsSubTotalContains(Payment payment) {
        return paymentsSubTotal.containsKey(payment.getRemoteId());
    }

    public boolean paymentsSubTotalContains(String paymentId) {
        return paymentsSubTotal.containsKey(paymentId);
    }

    /**
     * Takes a non-null payment and checks only the gratuity and tip set.
     */
    public boolean paymentsGratuityAndTipContains(Payment payment) {
        return paymentsGratuityAndTip.containsKey(payment.getRemoteId());
    }

    public boolean paymentsGratuityAndTipContains(String paymentId) {
        return paymentsGratuityAndTip.containsKey(paymentId);
    }
    
    /**
     * Tells the store about each registered id before clearing it. updated is set only for a set
     * that had entries.
     */
    public void removeAllPayments() {
        if (paymentsSubTotal.size() > 0) {
            for(String paymentId : paymentsSubTotal.keySet()) {
                store.removeCashedOutSubTotal(paymentId);
            }
            paymentsSubTotal.clear();
            updated = true;
        }
        if(paymentsGratuityAndTip.size() > 0)
        {
            for(String paymentId : paymentsGratuityAndTip.keySet()) {
                store.removeCashedOutGratuityAndTip(paymentId);
            }
            paymentsGratuityAndTip.clear();
            updated = true;
        }
    }

    /**
     * Runs after a persist event. Only when the event is for this record does it mark all three
     * breakdowns as serialized and clear the updated flag of every petty cash entry it holds.
     */
    @Override
    public void written(EventObject event) {
        super.written(event);
        if (event.getSource().equals(this)) {
            cashInBreakDownSerialized = true;
            cashOutBreakDownSerialized = true;
            cashOutRecoverShortageBreakDownSerialized = true;
            for (Vector<CashInOutPettyCash> pettyCashList : pettyCash.values()) {
                for (CashInOutPettyCash cash : pettyCashList) {
                    cash.setUpdated(false);
                }
            }
        }
    }

    /**
     * Works only while no cash-in date is set, so a second call leaves the first cash-in
     * untouched. The date is the current time, and setCashInBreakDown ignores a null or empty
     * breakdown.
     */
    public void cashIn(CashDrawer cashDrawer, long cashInAmount, Terminal terminal, User forcedBy, TreeMap<Long,Integer> breakDown) {
        if (cashInDate == null) {
            setCashDrawer(cashDrawer);
            setCashInAmount(cashInAmount);
            setCashInTerminal(terminal);
            setCashInBreakDown(breakDown);
            setCashInDate(new Date());
            setCashInForcedBy(forcedBy);
        }
    }

    /**
     * Starts a tip pool membership without a drawer or amount, using the given date. Like cashIn,
     * it does nothing once a cash-in date exists.
     */
    public void tipPoolAddUser(Terminal terminal, User forcedBy, String tipPoolRemoteId, String tipPoolName, int tipPoolWeight, Date date) {
        if (cashInDate == null) {
            setCashInTerminal(terminal);
            setCashInDate(date);
            setCashInForcedBy(forcedBy);
            setTipPoolRemoteId(tipPoolRemoteId);
            setTipPoolName(tipPoolName);
            setTipPoolWeight(tipPoolWeight);
        }
    }

    /**
     * Cash-out stamped with the current time.
     */
    public void cashOut(int cashOutCount, long cashOutAmount, Terminal terminal, User forcedBy, TreeMap<Long,Integer> breakDown) {
        cashOut(cashOutCount, cashOutAmount, terminal, forcedBy, breakDown, new Date());
    }

    /**
     * Runs for a first cash-out, or again while a drawer cash-out is postponed. A count of 0
     * zeroes the expected local cash. The local breakdown is stored under currencyCode, and the
     * date is recorded last.
     */
    public void cashOut(int cashOutCount, long cashOutAmount, Terminal terminal, User forcedBy, TreeMap<Long,Integer> breakDown, Date date) {
        if (cashOutDate == null || isCashDrawerCashOutPostponed()) {
            setCashOutCount(cashOutCount);
            if (cashOutCount == 0) {
                totals.setCalculatedCashOutAmount(0L);
            }
            setCashOutAmount(cashOutAmount);
            setCashOutTerminal(terminal);
            setCashOutForcedBy(forcedBy);
            setCashOutBreakDown(currencyCode, breakDown);
            // Shortage recovery runs only for a drawer with a positive count and the
            // CASH_OUT_DRAWER_RECOVER_SHORTAGE store parameter set. The local shortage is the
            // expected cash minus the counted breakdown total.
            if (cashDrawer != null && cashOutCount > 0 && Boolean.parseBoolean(store.getParam("CASH_OUT_DRAWER_RECOVER_SHORTAGE"))) {
                // record the shortage as units of 100 plus the remaining units of 1
                long shortage = getCalculatedCashOutAmount() - getBreakDownTotal(breakDown);
                // Only a positive shortage is recorded. Example: an expected 5000 against a
                // counted 3766 is a shortage of 1234, giving a remainder of 34, so 12 pieces of
                // 100 and 34 pieces of 1 are stored.
                if (shortage > 0L) {
                    long remainder = shortage % 100L;
                    addCashOutRecoverShortageBreakDown(currencyCode, 100L, (int) (shortage - remainder) / 100);
                    addCashOutRecoverShortageBreakDown(currencyCode, 1L, (int) remainder);
                }
                // Foreign currencies use their stored breakdown, counting a missing one as 0. A
                // foreign expected cash of 5050 with no count gives 50 pieces of 100 and 50 pieces
                // of 1.
                for (String foreignCurrencyCode : getForeignCurrencyCodes()) {
                    TreeMap<Long,Integer> foreignBreakDown = getCashOutBreakDown(foreignCurrencyCode);
                    long foreignShortage = getCalculatedCashOutAmount(foreignCurrencyCode)
                            - (foreignBreakDown == null ? 0L : getBreakDownTotal(foreignBreakDown));
                    if (foreignShortage > 0L) {
                        long remainder = foreignShortage % 100L;
                        addCashOutRecoverShortageBreakDown(foreignCurrencyCode, 100L, (int) (foreignShortage - remainder) / 100);
                        addCashOutRecoverShortageBreakDown(foreignCurrencyCode, 1L, (int) remainder);
                    }
                }
            }
            // The date is stored after the counts. Until a postponed cash-out is finished,
            // isCashDrawerCashOutPostponed keeps reopening this path.
            setCashOutDate(date);
        }
    }

    /**
     * Creates the currency's totals entry on first use and applies the entry's own count and
     * amount rules. Only the breakdown setter can set updated.
     */
    public void cashOutForeignCurrency(String currencyCode, int cashOutCount, long cashOutAmount, TreeMap<Long,Integer> breakDown) throws Exception {
        ForeignCurrencyCashOutTotals foreignCurrencyCashOutTotals = foreignCurrencyTotals.get(currencyCode);
        if (foreignCurrencyCashOutTotals == null) {
            foreignCurrencyCashOutTotals = new ForeignCurrencyCashOutTotals();
            foreignCurrencyTotals.put(currencyCode, foreignCurrencyCashOutTotals);
        }
        foreignCurrencyCashOutTotals.setCashOutCount(cashOutCount);
        foreignCurrencyCashOutTotals.setCashOutAmount(cashOutAmount);
        setCashOutBreakDown(currencyCode, breakDown);
    }

    /**
     * Cash the user owes. It is the cash subtotal minus gratuity and tip already in the drawer,
     * adjusted by the adjustment totals. Non-cash gratuity and tip net of discount, and delivery
     * charges, can optionally be deducted. Rounding applies last.
     */
    public long getCashDue(boolean includeNonCashGratuityAndTip, boolean includeDeliveryCharges) {
        long cashDue;
        // In selection-creator mode, the cash subtotal still comes from totals and
        // adjustmentTotals. Only the in-drawer gratuity and tip deductions, and the optional
        // deductions, switch to the selection-creator pair.
        if (gratuityAndTipBySelectionCreator) {
            cashDue = totals.getCashSubTotal() - selectionCreatorTotals.getCashGratuityInCashDrawer()
                    - selectionCreatorTotals.getCashTipInCashDrawer() + adjustmentTotals.getCashSubTotal()
                    - selectionCreatorAdjustmentTotals.getCashGratuityInCashDrawer()
                    - selectionCreatorAdjustmentTotals.getCashTipInCashDrawer();
            if (includeNonCashGratuityAndTip) {
                cashDue -= selectionCreatorTotals.getNonCashGratuity() + selectionCreatorAdjustmentTotals.getNonCashGratuity()
                        + selectionCreatorTotals.getNonCashTip() + selectionCreatorAdjustmentTotals.getNonCashTip()
                        - selectionCreatorTotals.getNonCashDiscountAmount()
                        - selectionCreatorAdjustmentTotals.getNonCashDiscountAmount();
            }
            if (includeDeliveryCharges) {
                cashDue -= selectionCreatorTotals.getDeliveryCharges() + selectionCreatorAdjustmentTotals.getDeliveryCharges();
            }
        } else {
            // Example: cash subtotal 10000, in-drawer gratuity 500, in-drawer tip 300 and an
            // adjustment subtotal of 200 give 9400. With a non-cash tip of 1000 and a discount of
            // 30, including non-cash gratuity and tip takes off 970 more, leaving 8430.
            cashDue = totals.getCashSubTotal() - totals.getCashGratuityInCashDrawer() - totals.getCashTipInCashDrawer()
                    + adjustmentTotals.getCashSubTotal() - adjustmentTotals.getCashGratuityInCashDrawer()
                    - adjustmentTotals.getCashTipInCashDrawer();
            if (includeNonCashGratuityAndTip) {
                cashDue -= totals.getNonCashGratuity() + adjustmentTotals.getNonCashGratuity() + totals.getNonCashTip()
                        + adjustmentTotals.getNonCashTip() - totals.getNonCashDiscountAmount()
                        - adjustmentTotals.getNonCashDiscountAmount();
            }
            if (includeDeliveryCharges) {
                cashDue -= totals.getDeliveryCharges() + adjustmentTotals.getDeliveryCharges();
            }
        }
        // Math.round rounds halves upward, so 1250 becomes 1300 while -1250 becomes -1200. A value
        // of 1249 becomes 1200.
        if (isRoundCashDue()) {
            // round to the nearest 100 units
            cashDue = 100L * Math.round((double) cashDue / 100.0);
        }
        return cashDue;
    }

    /**
     * A payment tied to a drawer belongs to this record only when it is the same drawer. A payment
     * without a drawer belongs to the order owner when paymentsByOrderCreator is set, and to the
     * payment creator otherwise. The payment, its order and its creator must be non-null.
     */
    public boolean isResponsibleForSubTotal(Payment payment) {
        return payment.getCashDrawer() != null && cashDrawer != null && payment.getCashDrawer().equals(cashDrawer)
                || payment.getCashDrawer() == null && (paymentsByOrderCreator && payment.getOrder().getOwner() != null
                && payment.getOrder().getOwner().equals(user)
                || !paymentsByOrderCreator && payment.getCreatedBy().equals(user));
    }

    /**
     * Static version that reads the store parameter instead of a record's flag. It returns null
     * for any payment tied to a drawer.
     */
    public static User getResponsibleUserForSubTotal(Store store, Payment payment) {
        return payment.getCashDrawer() == null
                ? Boolean.parseBoolean(store.getParam("PAYMENTS_BY_ORDER_CREATOR")) ? payment.getOrder().getOwner()
                : payment.getCreatedBy() : null;
    }

    /**
     * Ignores drawers entirely, so a drawer payment's gratuity and tip still go to the order owner
     * or the creator, depending on paymentsByOrderCreator.
     */
    public boolean receivesGratuityAndTip(Payment payment) {
        return paymentsByOrderCreator && payment.getOrder().getOwner() != null
                && payment.getOrder().getOwner().equals(user)
                || !paymentsByOrderCreator && payment.getCreatedBy().equals(user);
    }

    /**
     * Static version using the store parameter. Unlike the subtotal version, it never returns null
     * for drawer payments.
     */
    public static User getReceiverOfGratuityAndTip(Store store, Payment payment) {
        return Boolean.parseBoolean(store.getParam("PAYMENTS_BY_ORDER_CREATOR")) ? payment.getOrder().getOwner()
                : payment.getCreatedBy();
    }

    /**
     * Finds a payment by id. With an OrderManager it looks up the order by the mapped order id,
     * then the payment in that order. Without one, it uses the given table, or the store when the
     * table is null. A missing order or payment gives null.
     */
    protected Payment getPayment(OrderManager manager, Hashtable<String, Payment> payments,
            Hashtable<String, String> paymentOrders, String paymentId) {
        String orderId = paymentOrders.get(paymentId);
        Payment payment;
        if (manager != null) {
            CustomerOrder order = manager.getOrder(orderId);
            payment = order == null ? null : order.getPayment(paymentId);
        } else {
            payment = payments != null ? payments.get(paymentId) : store.getPayment(paymentId);
        }
        return payment;
    }

    /**
     * Recalculates using the OrderManager's orders to look up payments.
     */
    public CalculatedCashInOutTotals calculateTotals(OrderManager manager) {
        return calculateTotals(manager, null);
    }

    /**
     * Recalculates using a prepared table of payments keyed by remote id.
     */
    public CalculatedCashInOutTotals calculateTotals(Hashtable<String, Payment> payments) {
        return calculateTotals(null, payments);
    }

    /**
     * Recalculates using the store's payments.
     */
    public CalculatedCashInOutTotals calculateTotals() {
        return calculateTotals(null, null);
    }

    /**
     * Recalculate from payments
     */
    protected CalculatedCashInOutTotals calculateTotals(OrderManager om, Hashtable<String, Payment> payments) {
        // Builds fresh totals in two passes. The subtotal set gives cash amounts, expected cash
        // and delivery charges. The gratuity and tip set gives gratuity tax, cash gratuity and
        // tip, and every non-cash figure. The stored totals are not touched.
        CalculatedCashInOutTotals totals = new CalculatedCashInOutTotals();
        CashInOutTotals cashInOutTotals = totals.cashInOutTotals;

        // Delivery charges are added only for user cash-outs without a drawer in stores with
        // PAY_OUT_DELIVERY_CHARGES set.
        boolean auditedStore = Boolean.parseBoolean(store.getParam("PAY_OUT_DELIVERY_CHARGES"));

        for (String key : paymentsSubTotal.keySet()) {
            Payment payment = getPayment(om, payments, paymentsSubTotal, key);
            // Payments that cannot be found, or that are void, contribute nothing to either pass.
            if (payment == null || payment.isVoid()) {
                continue;
            }
            // a refund reverses the sign of the amounts
            int multiplier = 1;
            // Example: a cash payment of subtotal 1000, gratuity 100 and tip 200 adds 1000 to the
            // cash subtotal and 1300 to the expected cash. The same payment on a refund order
            // subtracts 1000 and 1300.
            if (payment.getOrder().getType() == CustomerOrder.TYPE_REFUND) {
                multiplier = -1;
            }
            if (payment.getType() == Payment.PAYMENT_CASH) {
                if (payment.getForeignCurrencyCode() == null) {
                    cashInOutTotals.setCashSubTotal(cashInOutTotals.getCashSubTotal() + multiplier * payment.getSubTotal());
                    cashInOutTotals.setCalculatedCashOutAmount(cashInOutTotals.getCalculatedCashOutAmount() + multiplier * (payment.getSubTotal() + payment.getGratuity() + payment.getTip()));
                } else {
                    // Foreign cash goes into its currency's entry, which is created on first use.
                    // Tendered foreign cash raises both the tendered amount and that currency's
                    // expected cash.
                    ForeignCurrencyCashOutTotals foreignCurrencyCashOutTotals = totals.foreignCurrencyTotals.get(payment.getForeignCurrencyCode());
                    if (foreignCurrencyCashOutTotals == null) {
                        foreignCurrencyCashOutTotals = new ForeignCurrencyCashOutTotals();
                        totals.foreignCurrencyTotals.put(payment.getForeignCurrencyCode(), foreignCurrencyCashOutTotals);
                    }
                    foreignCurrencyCashOutTotals.setCashTendered(foreignCurrencyCashOutTotals.getCashTendered() + multiplier * (payment.getForeignCurrencyTendered()));
                    foreignCurrencyCashOutTotals.setCalculatedCashOutAmount(foreignCurrencyCashOutTotals.getCalculatedCashOutAmount() + multiplier * (payment.getForeignCurrencyTendered()));
                    // The change is subtracted from the local cash totals without the multiplier
                    // and is skipped for refunds. That local cash goes back to the customer
                    // even though the payment itself was foreign cash.
                    if (payment.getChange() != 0 && payment.getOrder().getType() != CustomerOrder.TYPE_REFUND) {
                        cashInOutTotals.setCashSubTotal(cashInOutTotals.getCashSubTotal() - payment.getChange());
                        cashInOutTotals.setCalculatedCashOutAmount(cashInOutTotals.getCalculatedCashOutAmount() - payment.getChange());
                    }
                }
            } else if (payment.getChange() != 0 && payment.getOrder().getType() != CustomerOrder.TYPE_REFUND) {
                // Any other payment type that gave change, outside refunds, lowers local cash by
                // the change. Change of 300 takes 300 from both the cash subtotal and the expected
                // cash.
                cashInOutTotals.setCashSubTotal(cashInOutTotals.getCashSubTotal() - payment.getChange());
                cashInOutTotals.setCalculatedCashOutAmount(cashInOutTotals.getCalculatedCashOutAmount() - payment.getChange());
            }
            // The order's charge is counted only from its first non-void payment and only when
            // this record's user owns the order, so each order adds its delivery charge at most
            // once here.
            if(cashDrawer == null && auditedStore) {
                if(isEligibleForOrderAndSeatCount(payment) && payment.getOrder().getDeliveryCharge(false) != 0 && payment.getOrder().getOwner() != null && payment.getOrder().getOwner().equals(user)) {
                    cashInOutTotals.setDeliveryCharges(cashInOutTotals.getDeliveryCharges()+payment.getOrder().getDeliveryCharge(false));
                }
            }               
        }
        // Second pass over the gratuity and tip set. A card payment's subtotal, surcharge and type
        // figures come from here, not from the subtotal pass.
        for (String key : paymentsGratuityAndTip.keySet()) {
            Payment payment = getPayment(om, payments, paymentsGratuityAndTip, key);
            if (payment == null || payment.isVoid()) {
                continue;
            }
            int multiplier = 1;
            if (payment.getOrder().getType() == CustomerOrder.TYPE_REFUND) {
                multiplier = -1;
            }
            // Only the first non-void payment with a gratuity carries the order's suggested
            // gratuity tax, so the tax is counted once per order.
            long grossGratuityTaxAmount = getGratuityTaxAmount(payment);
            cashInOutTotals.setGratuityTaxAmount(cashInOutTotals.getGratuityTaxAmount() + multiplier * grossGratuityTaxAmount);
            if (payment.getType() == Payment.PAYMENT_CASH) {
                // Cash gratuity and tip go into the in-drawer figures when the payment names a
                // drawer, and into the plain cash figures otherwise. getCashDue deducts only the
                // in-drawer ones.
                if (payment.getCashDrawer() == null) {
                    cashInOutTotals.setCashGratuity(cashInOutTotals.getCashGratuity() + multiplier * payment.getGratuity());
                    cashInOutTotals.setCashTip(cashInOutTotals.getCashTip() + multiplier * payment.getTip());
                } else {
                    cashInOutTotals.setCashGratuityInCashDrawer(cashInOutTotals.getCashGratuityInCashDrawer() + multiplier * payment.getGratuity());
                    cashInOutTotals.setCashTipInCashDrawer(cashInOutTotals.getCashTipInCashDrawer() + multiplier * payment.getTip());
                }
            } else {
                // Every non-cash type adds to the non-cash figures first, then to its own type
                // below. Types without a surcharge field still add their surcharge to
                // nonCashSurcharge.
                cashInOutTotals.setNonCashSubTotal(cashInOutTotals.getNonCashSubTotal() + multiplier * payment.getSubTotal());
                cashInOutTotals.setNonCashSurcharge(cashInOutTotals.getNonCashSurcharge() + multiplier * payment.getSurcharge());
                cashInOutTotals.setNonCashGratuity(cashInOutTotals.getNonCashGratuity() + multiplier * payment.getGratuity());
                cashInOutTotals.setNonCashTip(cashInOutTotals.getNonCashTip() + multiplier * payment.getTip());
                switch (payment.getType()) {
                case Payment.PAYMENT_CREDIT:
                    cashInOutTotals.setCreditSubTotal(cashInOutTotals.getCreditSubTotal() + multiplier * payment.getSubTotal());
                    cashInOutTotals.setCreditSurcharge(cashInOutTotals.getCreditSurcharge() + multiplier * payment.getSurcharge());
                    cashInOutTotals.setCreditGratuity(cashInOutTotals.getCreditGratuity() + multiplier * payment.getGratuity());
                    cashInOutTotals.setCreditTip(cashInOutTotals.getCreditTip() + multiplier * payment.getTip());
                    // Example: rate 300 with gratuity 400 and tip 600 gives Math.round(1000 * 300
                    // / 10000d) = 30. That 30 is added to both the credit and the non-cash
                    // discount, negated for refunds.
                    cashInOutTotals.setCreditDiscountAmount(cashInOutTotals.getCreditDiscountAmount() + multiplier * Math.round((payment.getGratuity() + payment.getTip()) * creditCardDiscountRate / 10000d));
                    cashInOutTotals.setNonCashDiscountAmount(cashInOutTotals.getNonCashDiscountAmount() + multiplier * Math.round((payment.getGratuity() + payment.getTip()) * creditCardDiscountRate / 10000d));
                    break;
                case Payment.PAYMENT_DEBIT:
                    cashInOutTotals.setDebitSubTotal(cashInOutTotals.getDebitSubTotal() + multiplier * payment.getSubTotal());
                    cashInOutTotals.setDebitGratuity(cashInOutTotals.getDebitGratuity() + multiplier * payment.getGratuity());
                    cashInOutTotals.setDebitTip(cashInOutTotals.getDebitTip() + multiplier * payment.getTip());
                    // Debit types use the debit rate. A debit card with a rate of 150 and 1000 of
                    // gratuity plus tip adds 15.
                    cashInOutTotals.setDebitDiscountAmount(cashInOutTotals.getDebitDiscountAmount() + multiplier * Math.round((payment.getGratuity() + payment.getTip()) * debitCardDiscountRate / 10000d));
                    cashInOutTotals.setNonCashDiscountAmount(cashInOutTotals.getNonCashDiscountAmount() + multiplier * Math.round((payment.getGratuity() + payment.getTip()) * debitCardDiscountRate / 10000d));
                    break;
                case Payment.PAYMENT_GIFT:
                    cashInOutTotals.setGiftSubTotal(cashInOutTotals.getGiftSubTotal() + multiplier * payment.getSubTotal());
                    cashInOutTotals.setGiftGratuity(cashInOutTotals.getGiftGratuity() + multiplier * payment.getGratuity());
                    cashInOutTotals.setGiftTip(cashInOutTotals.getGiftTip() + multiplier * payment.getTip());
                    break;
                case Payment.PAYMENT_COUPON:
                    cashInOutTotals.setCouponSubTotal(cashInOutTotals.getCouponSubTotal() + multiplier * payment.getSubTotal());
                    cashInOutTotals.setCouponGratuity(cashInOutTotals.getCouponGratuity() + multiplier * payment.getGratuity());
                    cashInOutTotals.setCouponTip(cashInOutTotals.getCouponTip() + multiplier * payment.getTip());
                    break;
                case Payment.PAYMENT_CHECK:
                    cashInOutTotals.setCheckSubTotal(cashInOutTotals.getCheckSubTotal() + multiplier * payment.getSubTotal());
                    cashInOutTotals.setCheckGratuity(cashInOutTotals.getCheckGratuity() + multiplier * payment.getGratuity());
                    cashInOutTotals.setCheckTip(cashInOutTotals.getCheckTip() + multiplier * payment.getTip());
                    break;
                case Payment.PAYMENT_BILL:
                    cashInOutTotals.setBillSubTotal(cashInOutTotals.getBillSubTotal() + multiplier * payment.getSubTotal());
                    cashInOutTotals.setBillGratuity(cashInOutTotals.getBillGratuity() + multiplier * payment.getGratuity());
                    cashInOutTotals.setBillTip(cashInOutTotals.getBillTip() + multiplier * payment.getTip());
                    break;
                case Payment.PAYMENT_EXT_CREDIT:
                    cashInOutTotals.setExtCreditSubTotal(cashInOutTotals.getExtCreditSubTotal() + multiplier * payment.getSubTotal());
                    cashInOutTotals.setExtCreditSurcharge(cashInOutTotals.getExtCreditSurcharge() + multiplier * payment.getSurcharge());
                    cashInOutTotals.setExtCreditGratuity(cashInOutTotals.getExtCreditGratuity() + multiplier * payment.getGratuity());
                    cashInOutTotals.setExtCreditTip(cashInOutTotals.getExtCreditTip() + multiplier * payment.getTip());
                    cashInOutTotals.setExtCreditDiscountAmount(cashInOutTotals.getExtCreditDiscountAmount() + multiplier * Math.round((payment.getGratuity() + payment.getTip()) * creditCardDiscountRate / 10000d));
                    cashInOutTotals.setNonCashDiscountAmount(cashInOutTotals.getNonCashDiscountAmount() + multiplier * Math.round((payment.getGratuity() + payment.getTip()) * creditCardDiscountRate / 10000d));
                    break;
                case Payment.PAYMENT_EXT_DEBIT:
                    cashInOutTotals.setExtDebitSubTotal(cashInOutTotals.getExtDebitSubTotal() + multiplier * payment.getSubTotal());
                    cashInOutTotals.setExtDebitGratuity(cashInOutTotals.getExtDebitGratuity() + multiplier * payment.getGratuity());
                    cashInOutTotals.setExtDebitTip(cashInOutTotals.getExtDebitTip() + multiplier * payment.getTip());
                    cashInOutTotals.setExtDebitDiscountAmount(cashInOutTotals.getExtDebitDiscountAmount() + multiplier * Math.round((payment.getGratuity() + payment.getTip()) * debitCardDiscountRate / 10000d));
                    cashInOutTotals.setNonCashDiscountAmount(cashInOutTotals.getNonCashDiscountAmount() + multiplier * Math.round((payment.getGratuity() + payment.getTip()) * debitCardDiscountRate / 10000d));
                    break;
                case Payment.PAYMENT_EXT_GIFT:
                    cashInOutTotals.setExtGiftSubTotal(cashInOutTotals.getExtGiftSubTotal() + multiplier * payment.getSubTotal());
                    cashInOutTotals.setExtGiftGratuity(cashInOutTotals.getExtGiftGratuity() + multiplier * payment.getGratuity());
                    cashInOutTotals.setExtGiftTip(cashInOutTotals.getExtGiftTip() + multiplier * payment.getTip());
                    break;
                case Payment.PAYMENT_ROOM_CHARGE:
                    cashInOutTotals.setRoomChargeSubTotal(cashInOutTotals.getRoomChargeSubTotal() + multiplier * payment.getSubTotal());
                    cashInOutTotals.setRoomChargeGratuity(cashInOutTotals.getRoomChargeGratuity() + multiplier * payment.getGratuity());
                    cashInOutTotals.setRoomChargeTip(cashInOutTotals.getRoomChargeTip() + multiplier * payment.getTip());
                    break;
                case Payment.PAYMENT_PLAY_CARD:
                    cashInOutTotals.setPlayCardSubTotal(cashInOutTotals.getPlayCardSubTotal() + multiplier * payment.getSubTotal());
                    cashInOutTotals.setPlayCardGratuity(cashInOutTotals.getPlayCardGratuity() + multiplier * payment.getGratuity());
                    cashInOutTotals.setPlayCardTip(cashInOutTotals.getPlayCardTip() + multiplier * payment.getTip());
                    break;
                case Payment.PAYMENT_NOSHER:
                    cashInOutTotals.setNosherSubTotal(cashInOutTotals.getNosherSubTotal() + multiplier * payment.getSubTotal());
                    cashInOutTotals.setNosherGratuity(cashInOutTotals.getNosherGratuity() + multiplier * payment.getGratuity());
                    cashInOutTotals.setNosherTip(cashInOutTotals.getNosherTip() + multiplier * payment.getTip());
                    break;
                case Payment.PAYMENT_ONLINE_CREDIT:
                    cashInOutTotals.setOnlineCreditSubTotal(cashInOutTotals.getOnlineCreditSubTotal() + multiplier * payment.getSubTotal());
                    cashInOutTotals.setOnlineCreditSurcharge(cashInOutTotals.getOnlineCreditSurcharge() + multiplier * payment.getSurcharge());
                    cashInOutTotals.setOnlineCreditGratuity(cashInOutTotals.getOnlineCreditGratuity() + multiplier * payment.getGratuity());
                    cashInOutTotals.setOnlineCreditTip(cashInOutTotals.getOnlineCreditTip() + multiplier * payment.getTip());
                    // Online credit uses its own rate. A rate of 250 on 1000 gives 25 for both
                    // discount figures.
                    cashInOutTotals.setOnlineCreditDiscountAmount(cashInOutTotals.getOnlineCreditDiscountAmount() + multiplier * Math.round((payment.getGratuity() + payment.getTip()) * onlineCreditCardDiscountRate / 10000d));
                    cashInOutTotals.setNonCashDiscountAmount(cashInOutTotals.getNonCashDiscountAmount() + multiplier * Math.round((payment.getGratuity() + payment.getTip()) * onlineCreditCardDiscountRate / 10000d));
                    break;
                // Any payment type not listed above, such as credit auth only or other, falls into
                // the other totals, which have no surcharge or discount.
                default:
                    cashInOutTotals.setOtherSubTotal(cashInOutTotals.getOtherSubTotal() + multiplier * payment.getSubTotal());
                    cashInOutTotals.setOtherGratuity(cashInOutTotals.getOtherGratuity() + multiplier * payment.getGratuity());
                    cashInOutTotals.setOtherTip(cashInOutTotals.getOtherTip() + multiplier * payment.getTip());
                    break;
                }
            }
            
            // A payment already in the subtotal set had its delivery charge handled in the first
            // pass, so only gratuity-only registrations are checked here.
            if(!paymentsSubTotal.containsKey(key) && cashDrawer == null && auditedStore) {
                if(isEligibleForOrderAndSeatCount(payment) && payment.getOrder().getDeliveryCharge(false) != 0 && payment.getOrder().getOwner() != null && payment.getOrder().getOwner().equals(user)) {
                    cashInOutTotals.setDeliveryCharges(cashInOutTotals.getDeliveryCharges()+payment.getOrder().getDeliveryCharge(false));
                }
            }                          
        }
        return totals;
    }

    /**
     * Server-share totals up to a date, using the store's orders.
     */
    public CalculatedCashInOutTotals calculateSelectionCreatorTotals(Date date) {
        return calculateSelectionCreatorTotals(null, null, date);
    }

    /**
     * Server-share totals using an OrderManager's orders.
     */
    public CalculatedCashInOutTotals calculateSelectionCreatorTotals(OrderManager om, Date date ) {
        return calculateSelectionCreatorTotals(om, null, date);
    }

    /**
     * Server-share totals over a given list of orders.
     */
    public CalculatedCashInOutTotals calculateSelectionCreatorTotals(Vector<CustomerOrder> orders, Date date) {
        return calculateSelectionCreatorTotals(null, orders, date);
    }
    
    /**
     * One span between two tip pool dates. It holds the members active in it, the charges of each
     * server during it, and each member user's weight.
     */
    public class TipPoolInterval {
        public Date start;
        public Date end;
        public Vector<CashInOut> cashInOuts;
        
        public TreeMap<User, Long> totalsByServer;
        public TreeMap<User, Long> userWeights;
        
        public TipPoolInterval(Date start, Date end) {
            this.cashInOuts = new Vector<CashInOut>();
            this.totalsByServer = new TreeMap<User, Long>();
            this.userWeights = new TreeMap<User, Long>();
            this.start = start;
            this.end = end;
        }
        
        /**
         * Records the member and its user's weight. A second record for the same user overwrites
         * the earlier weight.
         */
        public void add(CashInOut login) {
            cashInOuts.addElement(login);
            userWeights.put(login.getUser(), new Long(login.getTipPoolWeight()));
        }

        /**
         * Adds a server's charges into the interval's running totals, times sign. A stored 500
         * plus a refund of 200 at sign -1 leaves 300.
         */
        public void addTotalsByServer(TreeMap<User, Long> totalsByUser, int sign) {
            for(User u : totalsByUser.keySet()) {
                Long total = totalsByServer.get(u);
                if(total == null) {
                    totalsByServer.put(u, sign * totalsByUser.get(u));    
                } else {
                    totalsByServer.put(u, total + sign * totalsByUser.get(u));    
                }
            }
        }
    }
    
    /**
     * Builds totals from this user's share of each order's charges since cash-in, up to asOfTt.
     * The shares come from the order's per-server split for each payment type, not from registered
     * payments.
     */
    public CalculatedCashInOutTotals calculateSelectionCreatorTotals(OrderManager orderManager, Vector<CustomerOrder> orders, Date asOfTt){
        CalculatedCashInOutTotals result = new CalculatedCashInOutTotals();
        CashInOutTotals ct = result.cashInOutTotals;
        
        int sign;
        boolean payOutDeliveryCharges = Boolean.parseBoolean(store.getParam("PAY_OUT_DELIVERY_CHARGES"));
        
        // Order source in priority order: the given list, then the OrderManager, then the store.
        Enumeration e = orders == null ? 
                (orderManager == null ? store.getOrders() : orderManager.getOrders()) :
                orders.elements();
        while(e.hasMoreElements()) {
            CustomerOrder co = (CustomerOrder) e.nextElement();
            // Future orders, and orders created at or after asOfTt, are skipped. The charge window
            // runs from this record's cash-in to asOfTt.
            if(!co.isFutureOrder() && co.getLocalCreated() < asOfTt.getTime()) {
                TreeMap<User, Long> charges = co.getChargesByServer(cashInDate, asOfTt);
                // Refunds count negatively
                sign = co.getType() == CustomerOrder.TYPE_REFUND ? -1 : 1;
                // Only orders where this user has charges in the window contribute.
                if(charges.containsKey(user)){
                    Vector<Integer> seenPayments = new Vector<Integer>();
                    for(Payment p : co.getPayments()) {
                        // The order's per-server split is requested per payment type and covers
                        // every payment of that type. Each type is therefore handled once per
                        // order, through its first payment.
                        if(!seenPayments.contains(p.getType())) {
                            long gratuityTaxAmount = getGratuityTaxAmount(p);
                            
                            HashMap<User, Long> subTotalsByUser = co.getSubTotalByServer(p.getType(), charges);
                            // The full gratuity tax of the type's first payment is added, not a
                            // per-server share. The amount is 0 unless that payment is the order's
                            // first non-void one with a gratuity.
                            ct.setGratuityTaxAmount(ct.getGratuityTaxAmount() + (sign * gratuityTaxAmount));
                            // A user missing from a split gets 0 for that figure.
                            long subTotal = subTotalsByUser.get(user) != null ? subTotalsByUser.get(user) : 0;
                            
                            HashMap<User, Long> surchargeByUser = co.getSurchargeByServer(p.getType(), charges);
                            long surcharge = surchargeByUser.get(user) != null ? surchargeByUser.get(user) : 0;
                            
                            HashMap<User, Long> gratuityByUser = co.getGratuityByServer(p.getType(), charges);
                            long gratuity = gratuityByUser.get(user) != null ? gratuityByUser.get(user) : 0;
                            
                            HashMap<User, Long> tipByUser = co.getTipByServer(p.getType(), charges);
                            long tip = tipByUser.get(user) != null ? tipByUser.get(user) : 0;
                            long discountAmount;
                            
                            // Every type except cash feeds the non-cash totals, including coupon,
                            // gift and check. Surcharge is tracked only here and under the credit
                            // types.
                            if(p.getType() != Payment.PAYMENT_CASH) {
                                ct.setNonCashSubTotal(ct.getNonCashSubTotal() + (sign *subTotal));
                                ct.setNonCashSurcharge(ct.getNonCashSurcharge() + (sign *surcharge));
                                ct.setNonCashGratuity(ct.getNonCashGratuity() + (sign *gratuity));
                                ct.setNonCashTip(ct.getNonCashTip() + (sign *tip));
                            }
                            
                            switch(p.getType()) {
                                // Cash shares are split between the plain and the in-drawer
                                // figures by the drawer of the type's first payment.
                                case Payment.PAYMENT_CASH:
                                    ct.setCashSubTotal(ct.getCashSubTotal() + (subTotal * sign));
                                    
                                    // Gratuity and tip paid into a cash drawer are tracked separately
                                    if(p.getCashDrawer() == null) {
                                       ct.setCashGratuity(ct.getCashGratuity() + (gratuity * sign));
                                       ct.setCashTip(ct.getCashTip() + (sign * tip));
                                    } else { 
                                       ct.setCashGratuityInCashDrawer(ct.getCashGratuityInCashDrawer() + (gratuity * sign));
                                       ct.setCashTipInCashDrawer(ct.getCashTipInCashDrawer() + (sign * tip));
                                    }
                                    break;
                                case Payment.PAYMENT_CREDIT:
                                    ct.setCreditSubTotal(ct.getCreditSubTotal() + (subTotal * sign));
                                    ct.setCreditSurcharge(ct.getCreditSurcharge() + (surcharge * sign));
                                    ct.setCreditGratuity(ct.getCreditGratuity() + (sign* gratuity));
                                    ct.setCreditTip(ct.getCreditTip() + (sign* tip));
                                    
                                    discountAmount = ct.getCreditDiscountAmount();
                                    // Example: rate 300, gratuity share 250 and tip share 750 give
                                    // round(300 * 1000 / 10000.0) = 30, times sign.
                                    ct.setCreditDiscountAmount(discountAmount + ((Math.round(creditCardDiscountRate * (gratuity + tip)/10000.0)) * sign)); 
                                    discountAmount = ct.getNonCashDiscountAmount();
                                    ct.setNonCashDiscountAmount(discountAmount + (sign * Math.round(creditCardDiscountRate * (gratuity + tip)/10000.0)));
                                    break;
                                case Payment.PAYMENT_EXT_CREDIT:
                                    ct.setExtCreditSubTotal(ct.getExtCreditSubTotal() + (subTotal * sign));
                                    ct.setExtCreditSurcharge(ct.getExtCreditSurcharge() + (surcharge * sign));
                                    ct.setExtCreditGratuity(ct.getExtCreditGratuity() + (sign* gratuity));
                                    ct.setExtCreditTip(ct.getExtCreditTip() + (sign* tip));
                                    
                                    discountAmount = ct.getExtCreditDiscountAmount();
                                    ct.setExtCreditDiscountAmount(discountAmount + ((Math.round(creditCardDiscountRate * (gratuity + tip)/10000.0)) * sign)); 
                                    discountAmount = ct.getNonCashDiscountAmount();
                                    ct.setNonCashDiscountAmount(discountAmount + (sign * Math.round(creditCardDiscountRate * (gratuity + tip)/10000.0)));
                                    break;
                                case Payment.PAYMENT_ONLINE_CREDIT:
                                    ct.setOnlineCreditSubTotal(ct.getOnlineCreditSubTotal() + (subTotal * sign));
                                    ct.setOnlineCreditSurcharge(ct.getOnlineCreditSurcharge() + (surcharge * sign));
                                    ct.setOnlineCreditGratuity(ct.getOnlineCreditGratuity() + (sign* gratuity));
                                    ct.setOnlineCreditTip(ct.getOnlineCreditTip() + (sign* tip));
                                    
                                    discountAmount = ct.getOnlineCreditDiscountAmount();
                                    ct.setOnlineCreditDiscountAmount(discountAmount + ((Math.round(onlineCreditCardDiscountRate * 
                                                                             (gratuity + tip)/10000.0)) * sign)); 
                                    discountAmount = ct.getNonCashDiscountAmount();
                                    ct.setNonCashDiscountAmount(discountAmount + (sign * Math.round((onlineCreditCardDiscountRate * 
                                                                             (gratuity + tip))/10000.0)));
                                    break;
                                case Payment.PAYMENT_COUPON:
                                    ct.setCouponSubTotal(ct.getCouponSubTotal() + (subTotal * sign));
                                    ct.setCouponGratuity(ct.getCouponGratuity() + (sign*gratuity));
                                    ct.setCouponTip(ct.getCouponTip() + (sign*tip));
                                    break;
                                case Payment.PAYMENT_GIFT:
                                    ct.setGiftSubTotal(ct.getGiftSubTotal() + (subTotal * sign));
                                    ct.setGiftGratuity(ct.getGiftGratuity() + (gratuity * sign));
                                    ct.setGiftTip(ct.getGiftTip() + (sign*tip));
                                    break;
                                case Payment.PAYMENT_EXT_GIFT:
                                    ct.setExtGiftSubTotal(ct.getExtGiftSubTotal() + (subTotal * sign));
                                    ct.setExtGiftGratuity(ct.getExtGiftGratuity() + (gratuity * sign));
                                    ct.setExtGiftTip(ct.getExtGiftTip() + (sign*tip));
                                    break;
                                case Payment.PAYMENT_NOSHER:
                                    ct.setNosherSubTotal(ct.getNosherSubTotal() + (subTotal * sign));
                                    ct.setNosherGratuity(ct.getNosherGratuity() + (gratuity * sign));
                                    ct.setNosherTip(ct.getNosherTip() + (sign*tip));
                                    break;
                                case Payment.PAYMENT_PLAY_CARD:
                                    ct.setPlayCardSubTotal(ct.getPlayCardSubTotal() + (subTotal * sign));
                                    ct.setPlayCardGratuity(ct.getPlayCardGratuity() + (gratuity * sign));
                                    ct.setPlayCardTip(ct.getPlayCardTip() + (sign*tip));
                                    break;
                                case Payment.PAYMENT_DEBIT:
                                    ct.setDebitSubTotal(ct.getDebitSubTotal() + (subTotal * sign));
                                    ct.setDebitGratuity(ct.getDebitGratuity() + (sign* gratuity));
                                    ct.setDebitTip(ct.getDebitTip() + (sign* tip));
                                    
                                    discountAmount = ct.getDebitDiscountAmount();
                                    ct.setDebitDiscountAmount(discountAmount + ((Math.round((debitCardDiscountRate * (gratuity + tip))/10000.0)) * sign)); 
                                    discountAmount = ct.getNonCashDiscountAmount();
                                    ct.setNonCashDiscountAmount(discountAmount + (sign * Math.round((debitCardDiscountRate * (gratuity + tip))/10000.0)));
                                    break;
                                case Payment.PAYMENT_EXT_DEBIT:
                                    ct.setExtDebitSubTotal(ct.getExtDebitSubTotal() + (subTotal * sign));
                                    ct.setExtDebitGratuity(ct.getExtDebitGratuity() + (sign* gratuity));
                                    ct.setExtDebitTip(ct.getExtDebitTip() + (sign* tip));
                                    
                                    discountAmount = ct.getExtDebitDiscountAmount();
                                    ct.setExtDebitDiscountAmount(discountAmount + ((Math.round((debitCardDiscountRate * (gratuity + tip))/10000.0)) * sign)); 
                                    discountAmount = ct.getNonCashDiscountAmount();
                                    ct.setNonCashDiscountAmount(discountAmount + (sign *Math.round((debitCardDiscountRate * (gratuity + tip))/10000.0)));

                                    break;
                                case Payment.PAYMENT_CHECK:
                                    ct.setCheckSubTotal(ct.getCheckSubTotal() + (subTotal * sign));
                                    ct.setCheckGratuity(ct.getCheckGratuity() + (sign* gratuity));
                                    ct.setCheckTip(ct.getCheckTip() + (sign* tip));
                                    break;
                                case Payment.PAYMENT_ROOM_CHARGE:
                                    ct.setRoomChargeSubTotal(ct.getRoomChargeSubTotal() + (subTotal * sign));
                                    ct.setRoomChargeGratuity(ct.getRoomChargeGratuity() + (sign* gratuity));
                                    ct.setRoomChargeTip(ct.getRoomChargeTip() + (sign* tip));
                                    break;
                                case Payment.PAYMENT_BILL:
                                    ct.setBillSubTotal(ct.getBillSubTotal() + (subTotal * sign));
                                    ct.setBillGratuity(ct.getBillGratuity() + (sign* gratuity));
                                    ct.setBillTip(ct.getBillTip() + (sign* tip));
                                    break;
                                default:
                                    ct.setOtherSubTotal(ct.getOtherSubTotal() + (subTotal * sign));
                                    ct.setOtherGratuity(ct.getOtherGratuity() + (sign* gratuity));
                                    ct.setOtherTip(ct.getOtherTip() + (sign* tip));
                                    break;
                            }
                            seenPayments.addElement(p.getType());
                        }
                        // Checked for every payment, not once per type.
                        // isEligibleForOrderAndSeatCount passes only the order's first non-void
                        // payment, so each order's charge is added at most once.
                        if(cashDrawer == null && payOutDeliveryCharges && isEligibleForOrderAndSeatCount(p) && p.getOrder().getDeliveryCharge(false) != 0 &&
                                (p.getOrder().getOwner() != null && p.getOrder().getOwner().equals(user))) {
                            ct.setDeliveryCharges(ct.getDeliveryCharges() + p.getOrder().getDeliveryCharge(false));
                        }
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * Tip pool share using the store's data as of startDate.
     */
    public CalculatedCashInOutTotals calculateTipPoolTotals(Date startDate) {
        return calculateTipPoolTotals(null, null, null, null, startDate);
    }
    
    /**
     * Tip pool share using an OrderManager's orders.
     */
    public CalculatedCashInOutTotals calculateTipPoolTotals(OrderManager orderManager, Date startDate) {
        return calculateTipPoolTotals(orderManager, null, null, null, startDate);
    }
    
    /**
     * Tip pool share using a prepared payment table.
     */
    public CalculatedCashInOutTotals calculateTipPoolTotals(Hashtable<String, Payment> payments, Date startDate) {
        return calculateTipPoolTotals(null, payments, null, null, startDate);
     }
    
    /**
     * Tip pool share with a given payment table, order list and member list. Either list may be
     * null.
     */
    public CalculatedCashInOutTotals calculateTipPoolTotals(Hashtable<String, Payment> payments, Vector<CustomerOrder> temp, Vector<CashInOut> cashInOuts, Date startDate) {
        return calculateTipPoolTotals(null, payments, temp, cashInOuts, startDate);
    }
    
    /**
     * Returns empty totals unless the record has a pool id. A time-based pool splits by group
     * weight and time worked. Otherwise each of this record's intervals takes a share of every
     * member's totals by interval charges, and then this user's share by weight.
     */
    public CalculatedCashInOutTotals calculateTipPoolTotals(OrderManager orderManager, Hashtable<String, Payment> payments, Vector<CustomerOrder> temp, Vector<CashInOut> cashInOuts, Date startDate) {
        CalculatedCashInOutTotals result = new CalculatedCashInOutTotals();
        if(tipPoolRemoteId != null && tipPoolRemoteId.length() > 0) {
            if(tipPoolTimeBased) {
                // The pool object is kept in timeBasedTipPool, and the result is this record's
                // entry from it.
                timeBasedTipPool = new TimeBasedTipPool(orderManager, payments, temp, cashInOuts, startDate);
                result.cashInOutTotals = timeBasedTipPool.getCashInOutTotals(this);
            } else {                
                tipPool = new TipPool(orderManager, payments, temp, cashInOuts, startDate);
                
                // Loops over the intervals this record belongs to in the newly built pool.
                for(CashInOut.TipPoolInterval i :tipPool.intervalsByCashInOut.get(this)) {
                    CashInOutTotals totals = new CashInOutTotals();
                    for(CashInOut c : i.cashInOuts) {
                        // Each member's totals come from the pool's precomputed map, as built in
                        // the pool constructor.
                        CashInOutTotals tempTotals = tipPool.totals.get(c).cashInOutTotals;
                        // Map the start of each of this cash-in-out's intervals to that interval's total charges
                        TreeMap<Date, Long> intervalTotals = new TreeMap<Date, Long>();
                        // Example: a member has a credit tip of 900 across intervals with charges
                        // 1000 and 2000. The earlier interval takes 1000 * 900 / 3000 = 300, and
                        // the later one takes the remaining 600.
                        for(CashInOut.TipPoolInterval cuio : tipPool.intervalsByCashInOut.get(c)) {
                           intervalTotals.put(cuio.start, tipPool.intervalTotalCharges.get(cuio.start));
                        }
                        // Divide the CIO by all intervals and this interval
                        totals = totals.plus(CashInOutTotals.divideByKey(tempTotals, intervalTotals, i.start));
                    }
                    // Divide the remaining total by the weight between servers for interval i
                    result.cashInOutTotals = result.cashInOutTotals.plus(CashInOutTotals.divideByKey(totals, i.userWeights, user));
                }
                
                // CASH TIPS
                if(tipPool.tipPoolCashTipGrandTotal != 0) {
                    // Pooled cash tips are split across every kept interval by that interval's
                    // charges, then by weight among its users. Only intervals that include this
                    // user add to the result.
                    for(Date start : tipPool.intervalTotalCharges.keySet()) {
                        // For every interval, create map specifically for this server and divide
                        CashInOut.TipPoolInterval interval = tipPool.intervals.get(start);
                        if(interval.userWeights.containsKey(user)) {
                            // Dividing on interval level
                            CashInOutTotals tempTotals = new CashInOutTotals();
                            // Example: pooled cash tips of 600 over intervals with charges 1000
                            // and 2000 give 200 to the first and 400 to the second, before the
                            // weight split.
                            tempTotals.setCashTip(tipPool.tipPoolCashTipGrandTotal);
                            tempTotals = CashInOutTotals.divideByKey(tempTotals, tipPool.intervalTotalCharges, start);
                            // Dividing by server weight
                            tempTotals = CashInOutTotals.divideByKey(tempTotals, interval.userWeights, user);
                            result.cashInOutTotals = result.cashInOutTotals.plus(tempTotals);
                        }
                    }
                }
            }
        }
        
        return result;
    }
    
    /**
     * Stores an entry only when its batch id matches this record's. Entries are grouped by their
     * currency code. For a matching duplicate, nothing changes and the store is not told again.
     */
    public void add(CashInOutPettyCash pc) {
        if(pc.getBatchId() == this.getBatchId()) {
            Vector<CashInOutPettyCash> payments = pettyCash.get(pc.getCurrencyCode());
            if(payments == null) {
                payments = new Vector<CashInOutPettyCash>();
                pettyCash.put(pc.getCurrencyCode(), payments);
            }

            // When the drawer already holds this entry, the drawer's instance is stored instead,
            // so the drawer and this record share one object.
            if(this.getCashDrawer() != null && this.getCashDrawer().contains(pc)) {
                pc = this.getCashDrawer().get(pc);
            }
            
            if(!payments.contains(pc)) {
                payments.addElement(pc);
                // An entry without a drawer takes this record's drawer. An entry that already has
                // one keeps it.
                if(pc.getCashDrawer() == null && this.getCashDrawer() != null) {
                    pc.setCashDrawer(this.getCashDrawer());
                }
                store.addCashedOutPettyCash(pc, this);
                updated = true;
            }
        } else {
            // A batch mismatch adds nothing. It logs the message and the entry's string form, then
            // sends them with a fresh Exception through Manager.sendExceptionEmail. A failure
            // while reporting is only logged.
            try {
                String s = "CashInOut.add(CashInOutPettyCash pc) wrong batchID "
                        + "(cashInOut batchID: " + this.getBatchId()
                        + ", pettyCash batchID: " + pc.getBatchId() + ")";
                String j = ObjectMapperProvider.getDefaultMapper().writeValueAsString(pc);
                Log.p("***** " + s + " *****");
                Log.p(j);

                Manager.sendExceptionEmail(store.getExtendedName() + ": " + s + ": " + (Manager.getTerminal()!= null ?
                        Manager.getTerminal().getName() + " (ID: " + Manager.getTerminal().getId() + ")" : ""), j, new Exception());
            } catch(Exception e) {
                Log.e(e);
            }
        }
    }
    
    /**
     * Tells the store about every entry before emptying the map. updated is set only when there
     * was something to remove.
     */
    public void removeAllPettyCash() {
        if(pettyCash.size() > 0){
            for (Iterator<Vector<CashInOutPettyCash>> it=pettyCash.values().iterator(); it.hasNext(); ) {
                Vector<CashInOutPettyCash> payments = it.next();
                for (Iterator<CashInOutPettyCash> i=payments.iterator(); i.hasNext(); ) {
                    CashInOutPettyCash p = i.next();
                    store.removeCashedOutPettyCash(p);
                }
            }
            pettyCash.clear();
            updated = true;
        }
    }
    
    /**
     * Checks by equals within one currency's entries. An unknown code returns false.
     */
    public boolean contains(CashInOutPettyCash pc, String currencyCode) {
        Vector<CashInOutPettyCash> p = pettyCash.get(currencyCode);
        return p == null ? false : p.contains(pc);
    }
    
    /**
     * Returns the stored entry equal to pc, not pc itself, or null when that currency has no such
     * entry.
     */
    public CashInOutPettyCash get(CashInOutPettyCash pc, String currencyCode) {
        Vector<CashInOutPettyCash> p = pettyCash.get(currencyCode);
        int i = p == null ? -1 : p.indexOf(pc);
        return i == -1 ? null : pettyCash.get(currencyCode).elementAt(i);
    }
    
    /**
     * Copy of one currency's entries, empty for an unknown code, so callers cannot change the
     * stored list.
     */
    public Iterable<CashInOutPettyCash> getPettyCash(String currencyCode) {
        Vector<CashInOutPettyCash> p = pettyCash.get(currencyCode);
        if(p == null) {
            p = new Vector<CashInOutPettyCash>();
        }
        return new Vector<CashInOutPettyCash>(p);
    }
    
    /**
     * New list with every currency's entries, in currency code order.
     */
    public Iterable<CashInOutPettyCash> getPettyCash() {
        Vector<CashInOutPettyCash> r = new Vector<CashInOutPettyCash>();
        for (Iterator<Vector<CashInOutPettyCash>> it=pettyCash.values().iterator(); it.hasNext(); ) {
            r.addAll(it.next());
        }
        return r;
    }
    
    /**
     * Used by read. Each entry goes through add, so the batch check, drawer reuse and store
     * registration all apply during loading.
     */
    private void setPettyCash(Iterable<CashInOutPettyCash> cashInOutPettyCash) {
        for (Iterator<CashInOutPettyCash> it=cashInOutPettyCash.iterator(); it.hasNext(); ) {
            add(it.next());
        }
    }
    
    /**
     * Unregisters every payment and petty cash entry from the store and empties both.
     */
    @Override
    public void release() {
        removeAllPayments();
        removeAllPettyCash();
    }


    /**
     * True when no payment is registered in either set and no petty cash is held.
     */
    public boolean isEmpty() {
        return paymentsSubTotal.isEmpty() && paymentsGratuityAndTip.isEmpty() && pettyCash.isEmpty();
    }

    /**
     * Checks only the pair the current mode reports. Since equals skips calculatedCashOutAmount,
     * stored expected cash alone does not make totals non-zero.
     */
    public boolean hasZeroTotals() {
        if (!gratuityAndTipBySelectionCreator && totals.equals(ZERO_TOTALS) && adjustmentTotals.equals(ZERO_TOTALS)) return true;
        if (gratuityAndTipBySelectionCreator && selectionCreatorTotals.equals(ZERO_TOTALS) && selectionCreatorAdjustmentTotals.equals(ZERO_TOTALS)) return true;
        return false;
    }

    /**
     * True when the adjustment totals of the current mode differ from zero in any per-type field.
     */
    public boolean hasAdjustments() {
        if (!gratuityAndTipBySelectionCreator && !adjustmentTotals.equals(ZERO_TOTALS)) return true;
        if ( gratuityAndTipBySelectionCreator && !selectionCreatorAdjustmentTotals.equals(ZERO_TOTALS)) return true;
        return false;
    }

    /**
     * Each per-type getter adds a stored value to its adjustment, from the pair picked by the
     * mode. A cash subtotal of 10000 with an adjustment of -500 reports 9500.
     */
    public long getCashSubTotal() {
        return ((gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getCashSubTotal() : totals.getCashSubTotal()) + (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals : adjustmentTotals).getCashSubTotal());
    }

    public long getCashGratuity() {
        return ((gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getCashGratuity() : totals.getCashGratuity()) + (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals : adjustmentTotals).getCashGratuity());
    }

    public long getCashGratuityInCashDrawer() {
        return ((gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getCashGratuityInCashDrawer() : totals.getCashGratuityInCashDrawer()) + (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals : adjustmentTotals).getCashGratuityInCashDrawer());
    }

    public long getCashTip() {
        return ((gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getCashTip() : totals.getCashTip()) + (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals : adjustmentTotals).getCashTip());
    }

    public long getCashTipInCashDrawer() {
        return ((gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getCashTipInCashDrawer() : totals.getCashTipInCashDrawer()) + (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals : adjustmentTotals).getCashTipInCashDrawer());
    }

    /**
     * Adds the cash subtotal, both gratuity figures and both tip figures, each already including
     * its adjustment.
     */
    public long getCashTotal() {
        return (getCashSubTotal() + getCashGratuity() + getCashGratuityInCashDrawer() + getCashTip() + getCashTipInCashDrawer());
    }

    public long getNonCashSubTotal() {
        return ((gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getNonCashSubTotal() : totals.getNonCashSubTotal()) + (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals : adjustmentTotals).getNonCashSubTotal());
    }

    public long getNonCashSurcharge() {
        return ((gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getNonCashSurcharge() : totals.getNonCashSurcharge()) + (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals : adjustmentTotals).getNonCashSurcharge());
    }

    public long getNonCashGratuity() {
        return ((gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getNonCashGratuity() : totals.getNonCashGratuity()) + (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals : adjustmentTotals).getNonCashGratuity());
    }

    public long getNonCashTip() {
        return ((gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getNonCashTip() : totals.getNonCashTip()) + (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals : adjustmentTotals).getNonCashTip());
    }

    public long getNonCashDiscountAmount() {
        return ((gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getNonCashDiscountAmount() : totals.getNonCashDiscountAmount()) + (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals : adjustmentTotals).getNonCashDiscountAmount());
    }

    /**
     * Adds subtotal, surcharge, gratuity and tip. The discount amount is not subtracted.
     */
    public long getNonCashTotal() {
        return (getNonCashSubTotal() + getNonCashSurcharge() + getNonCashGratuity() + getNonCashTip());
    }

    public long getCreditSubTotal() {
        return ((gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getCreditSubTotal() : totals.getCreditSubTotal()) + (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals : adjustmentTotals).getCreditSubTotal());
    }

    public long getCreditSurcharge() {
        return ((gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getCreditSurcharge() : totals.getCreditSurcharge()) + (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals : adjustmentTotals).getCreditSurcharge());
    }

    public long getCreditGratuity() {
        return ((gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getCreditGratuity() : totals.getCreditGratuity()) + (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals : adjustmentTotals).getCreditGratuity());
    }

    public long getCreditTip() {
        return ((gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getCreditTip() : totals.getCreditTip()) + (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals : adjustmentTotals).getCreditTip());
    }

    public long getCreditDiscountAmount() {
        return ((gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getCreditDiscountAmount() : totals.getCreditDiscountAmount()) + (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals : adjustmentTotals).getCreditDiscountAmount());
    }

    /**
     * Credit total includes surcharge but not the discount amount.
     */
    public long getCreditTotal() {
        return (getCreditSubTotal() + getCreditSurcharge() + getCreditGratuity() + getCreditTip());
    }

    public long getExtCreditSubTotal() {
        return ((gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getExtCreditSubTotal() : totals.getExtCreditSubTotal()) + (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals : adjustmentTotals).getExtCreditSubTotal());
    }

    public long getExtCreditSurcharge() {
        return ((gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getExtCreditSurcharge() : totals.getExtCreditSurcharge()) + (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals : adjustmentTotals).getExtCreditSurcharge());
    }

    public long getExtCreditGratuity() {
        return ((gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getExtCreditGratuity() : totals.getExtCreditGratuity()) + (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals : adjustmentTotals).getExtCreditGratuity());
    }

    public long getExtCreditTip() {
        return ((gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getExtCreditTip() : totals.getExtCreditTip()) + (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals : adjustmentTotals).getExtCreditTip());
    }

    public long getExtCreditDiscountAmount() {
        return ((gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getExtCreditDiscountAmount() : totals.getExtCreditDiscountAmount()) + (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals : adjustmentTotals).getExtCreditDiscountAmount());
    }

    public long getExtCreditTotal() {
        return (getExtCreditSubTotal() + getExtCreditSurcharge() + getExtCreditGratuity() + getExtCreditTip());
    }

    public long getDebitSubTotal() {
        return ((gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getDebitSubTotal() : totals.getDebitSubTotal()) + (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals : adjustmentTotals).getDebitSubTotal());
    }

    public long getDebitGratuity() {
        return ((gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getDebitGratuity() : totals.getDebitGratuity()) + (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals : adjustmentTotals).getDebitGratuity());
    }

    public long getDebitTip() {
        return ((gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getDebitTip() : totals.getDebitTip()) + (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals : adjustmentTotals).getDebitTip());
    }

    public long getDebitDiscountAmount() {
        return ((gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getDebitDiscountAmount() : totals.getDebitDiscountAmount()) + (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals : adjustmentTotals).getDebitDiscountAmount());
    }

    /**
     * Debit types have no surcharge figure, so this total is subtotal, gratuity and tip only.
     */
    public long getDebitTotal() {
        return (getDebitSubTotal() + getDebitGratuity() + getDebitTip());
    }

    public long getExtDebitSubTotal() {
        return ((gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getExtDebitSubTotal() : totals.getExtDebitSubTotal()) + (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals : adjustmentTotals).getExtDebitSubTotal());
    }

    public long getExtDebitGratuity() {
        return ((gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getExtDebitGratuity() : totals.getExtDebitGratuity()) + (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals : adjustmentTotals).getExtDebitGratuity());
    }

    public long getExtDebitTip() {
        return ((gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getExtDebitTip() : totals.getExtDebitTip()) + (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals : adjustmentTotals).getExtDebitTip());
    }

    public long getExtDebitDiscountAmount() {
        return ((gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getExtDebitDiscountAmount() : totals.getExtDebitDiscountAmount()) + (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals : adjustmentTotals).getExtDebitDiscountAmount());
    }

    public long getExtDebitTotal() {
        return (getExtDebitSubTotal() + getExtDebitGratuity() + getExtDebitTip());
    }

    public long getCouponSubTotal() {
        return ((gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getCouponSubTotal() : totals.getCouponSubTotal()) + (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals : adjustmentTotals).getCouponSubTotal());
    }

    public long getCouponGratuity() {
        return ((gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getCouponGratuity() : totals.getCouponGratuity()) + (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals : adjustmentTotals).getCouponGratuity());
    }

    public long getCouponTip() {
        return ((gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getCouponTip() : totals.getCouponTip()) + (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals : adjustmentTotals).getCouponTip());
    }

    /**
     * Coupon total has no surcharge or discount part.
     */
    public long getCouponTotal() {
        return (getCouponSubTotal() + getCouponGratuity() + getCouponTip());
    }

    public long getCheckSubTotal() {
        return ((gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getCheckSubTotal() : totals.getCheckSubTotal()) + (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals : adjustmentTotals).getCheckSubTotal());
    }

    /**
     * A real drawer cash-out: cashed out, with a drawer and a non-zero count. A postponed count of
     * -1 also passes this test.
     */
    public boolean isCashDrawerCashOut() {
        return cashOutDate != null && cashDrawer != null && cashOutCount != 0;
    }

    // A cash out count of -1 marks a postponed cash drawer cash out.
    public boolean isCashDrawerCashOutPostponed(String currencyCodeToCheck) {
        // For the local code, only a count of -1 counts as postponed. For any other code, the
        // result is the foreign entry's own -1 flag. Without a cash-out date or a drawer, the
        // result is false.
        if (cashOutDate != null && cashDrawer != null) {
            if (currencyCode.equals(currencyCodeToCheck) && cashOutCount == -1) {
                return true;
            } else {
                // Reached for a foreign code, or for the local code when its count is not -1. A
                // code with no entry gives false.
                ForeignCurrencyCashOutTotals totals = foreignCurrencyTotals.get(currencyCodeToCheck);
                if (totals != null) {
                    return totals.isCashDrawerCashOutPostponed();
                }
            }
        }
        return false;
    }

    /**
     * Postponed when the local count is -1 or when any of the store's currency codes is postponed.
     * cashOut relies on this to allow a second cash-out.
     */
    public boolean isCashDrawerCashOutPostponed() {
        if (cashOutDate != null && cashDrawer != null) {
            if (cashOutCount == -1) {
                return true;
            }
            for (String currencyCode : store.getCurrencyCodes()) {
                if (isCashDrawerCashOutPostponed(currencyCode)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A cash-out with count 0 just releases the drawer. getOriginalCashInDate does not treat it as
     * a session end.
     */
    public boolean isCashDrawerDeassignment() {
        return cashOutDate != null && cashDrawer != null && cashOutCount == 0;
    }

    /**
     * Any cash-out without a drawer is a user cash-out, whatever the count.
     */
    public boolean isUserCashOut() {
        return cashOutDate != null && cashDrawer == null;
    }

    /**
     * Same mode-dependent base-plus-adjustment rule as the other getters, here written with both
     * choices spelled out.
     */
    public long getCheckGratuity() {
        return (gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getCheckGratuity() : totals.getCheckGratuity()) +
                (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals.getCheckGratuity() : adjustmentTotals.getCheckGratuity());
    }

    public long getCheckTip() {
        return (gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getCheckTip() : totals.getCheckTip()) +
                (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals.getCheckTip() : adjustmentTotals.getCheckTip());
    }

    public long getCheckTotal() {
        return getCheckSubTotal() + getCheckGratuity() + getCheckTip();
    }

    public long getGiftSubTotal() {
        return (gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getGiftSubTotal() : totals.getGiftSubTotal()) +
                (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals.getGiftSubTotal() : adjustmentTotals.getGiftSubTotal());
    }

    public long getGiftGratuity() {
        return (gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getGiftGratuity() : totals.getGiftGratuity()) +
                (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals.getGiftGratuity() : adjustmentTotals.getGiftGratuity());
    }

    public long getGiftTip() {
        return (gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getGiftTip() : totals.getGiftTip()) +
                (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals.getGiftTip() : adjustmentTotals.getGiftTip());
    }

    /**
     * Gift total is subtotal, gratuity and tip, each including its adjustment.
     */
    public long getGiftTotal() {
        return getGiftSubTotal() + getGiftGratuity() + getGiftTip();
    }

    public long getExtGiftSubTotal() {
        return (gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getExtGiftSubTotal() : totals.getExtGiftSubTotal()) +
                (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals.getExtGiftSubTotal() : adjustmentTotals.getExtGiftSubTotal());
    }

    public long getExtGiftGratuity() {
        return (gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getExtGiftGratuity() : totals.getExtGiftGratuity()) +
                (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals.getExtGiftGratuity() : adjustmentTotals.getExtGiftGratuity());
    }

    public long getExtGiftTip() {
        return (gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getExtGiftTip() : totals.getExtGiftTip()) +
                (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals.getExtGiftTip() : adjustmentTotals.getExtGiftTip());
    }

    public long getExtGiftTotal() {
        return getExtGiftSubTotal() + getExtGiftGratuity() + getExtGiftTip();
    }

    public long getBillSubTotal() {
        return (gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getBillSubTotal() : totals.getBillSubTotal()) +
                (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals.getBillSubTotal() : adjustmentTotals.getBillSubTotal());
    }

    public long getBillGratuity() {
        return (gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getBillGratuity() : totals.getBillGratuity()) +
                (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals.getBillGratuity() : adjustmentTotals.getBillGratuity());
    }

    public long getBillTip() {
        return (gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getBillTip() : totals.getBillTip()) +
                (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals.getBillTip() : adjustmentTotals.getBillTip());
    }

    public long getBillTotal() {
        return getBillSubTotal() + getBillGratuity() + getBillTip();
    }

    public long getRoomChargeSubTotal() {
        return (gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getRoomChargeSubTotal() : totals.getRoomChargeSubTotal()) +
                (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals.getRoomChargeSubTotal() : adjustmentTotals.getRoomChargeSubTotal());
    }

    public long getRoomChargeGratuity() {
        return (gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getRoomChargeGratuity() : totals.getRoomChargeGratuity()) +
                (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals.getRoomChargeGratuity() : adjustmentTotals.getRoomChargeGratuity());
    }

    public long getRoomChargeTip() {
        return (gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getRoomChargeTip() : totals.getRoomChargeTip()) +
                (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals.getRoomChargeTip() : adjustmentTotals.getRoomChargeTip());
    }

    public long getRoomChargeTotal() {
        return getRoomChargeSubTotal() + getRoomChargeGratuity() + getRoomChargeTip();
    }

    public long getOnlineCreditSubTotal() {
        return (gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getOnlineCreditSubTotal() : totals.getOnlineCreditSubTotal()) +
                (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals.getOnlineCreditSubTotal() : adjustmentTotals.getOnlineCreditSubTotal());
    }

    public long getOnlineCreditSurcharge() {
        return (gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getOnlineCreditSurcharge() : totals.getOnlineCreditSurcharge()) +
                (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals.getOnlineCreditSurcharge() : adjustmentTotals.getOnlineCreditSurcharge());
    }

    public long getOnlineCreditGratuity() {
        return (gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getOnlineCreditGratuity() : totals.getOnlineCreditGratuity()) +
                (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals.getOnlineCreditGratuity() : adjustmentTotals.getOnlineCreditGratuity());
    }

    public long getOnlineCreditTip() {
        return (gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getOnlineCreditTip() : totals.getOnlineCreditTip()) +
                (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals.getOnlineCreditTip() : adjustmentTotals.getOnlineCreditTip());
    }

    public long getOnlineCreditDiscountAmount() {
        return (gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getOnlineCreditDiscountAmount() : totals.getOnlineCreditDiscountAmount()) +
                (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals.getOnlineCreditDiscountAmount() : adjustmentTotals.getOnlineCreditDiscountAmount());
    }

    /**
     * Online credit total includes surcharge but not the discount amount.
     */
    public long getOnlineCreditTotal() {
        return getOnlineCreditSubTotal() + getOnlineCreditSurcharge() + getOnlineCreditGratuity() + getOnlineCreditTip();
    }

    public long getPlayCardSubTotal() {
        return (gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getPlayCardSubTotal() : totals.getPlayCardSubTotal()) +
                (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals.getPlayCardSubTotal() : adjustmentTotals.getPlayCardSubTotal());
    }

    public long getPlayCardGratuity() {
        return (gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getPlayCardGratuity() : totals.getPlayCardGratuity()) +
                (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals.getPlayCardGratuity() : adjustmentTotals.getPlayCardGratuity());
    }

    public long getPlayCardTip() {
        return (gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getPlayCardTip() : totals.getPlayCardTip()) +
                (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals.getPlayCardTip() : adjustmentTotals.getPlayCardTip());
    }

    public long getPlayCardTotal() {
        return getPlayCardSubTotal() + getPlayCardGratuity() + getPlayCardTip();
    }

    public long getNosherSubTotal() {
        return (gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getNosherSubTotal() : totals.getNosherSubTotal()) +
                (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals.getNosherSubTotal() : adjustmentTotals.getNosherSubTotal());
    }

    public long getNosherGratuity() {
        return (gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getNosherGratuity() : totals.getNosherGratuity()) +
                (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals.getNosherGratuity() : adjustmentTotals.getNosherGratuity());
    }

    public long getNosherTip() {
        return (gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getNosherTip() : totals.getNosherTip()) +
                (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals.getNosherTip() : adjustmentTotals.getNosherTip());
    }

    public long getNosherTotal() {
        return getNosherSubTotal() + getNosherGratuity() + getNosherTip();
    }

    public long getOtherSubTotal() {
        return (gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getOtherSubTotal() : totals.getOtherSubTotal()) +
                (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals.getOtherSubTotal() : adjustmentTotals.getOtherSubTotal());
    }

    public long getOtherGratuity() {
        return (gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getOtherGratuity() : totals.getOtherGratuity()) +
                (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals.getOtherGratuity() : adjustmentTotals.getOtherGratuity());
    }

    public long getOtherTip() {
        return (gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getOtherTip() : totals.getOtherTip()) +
                (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals.getOtherTip() : adjustmentTotals.getOtherTip());
    }

    public long getOtherTotal() {
        return getOtherSubTotal() + getOtherGratuity() + getOtherTip();
    }

    /**
     * Gratuity tax from the current mode's totals plus its adjustment.
     */
    public long getGratuityTaxAmount() {
        return (gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getGratuityTaxAmount() : totals.getGratuityTaxAmount()) +
                (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals.getGratuityTaxAmount() : adjustmentTotals.getGratuityTaxAmount());
    }

    /**
     * Delivery charges from the current mode's pair. Only user cash-outs accumulate them, in
     * stores paying out delivery charges.
     */
    public long getDeliveryCharges() {
        return (gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getDeliveryCharges() : totals.getDeliveryCharges()) +
                (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals.getDeliveryCharges() : adjustmentTotals.getDeliveryCharges());
    }

    public String getTipPoolRemoteId() {
        return tipPoolRemoteId;
    }

    /**
     * A null id is ignored, so pool membership cannot be removed through this setter.
     */
    public void setTipPoolRemoteId(String tipPoolRemoteId) {
        if (tipPoolRemoteId != null) {
            if (this.tipPoolRemoteId == null || !this.tipPoolRemoteId.equals(tipPoolRemoteId)) {
                this.tipPoolRemoteId = tipPoolRemoteId;
                updated = true;
            }
        }
    }

    public String getTipPoolName() {
        return tipPoolName;
    }

    public void setTipPoolName(String tipPoolName) {
        if (tipPoolName != null) {
            if (this.tipPoolName == null || !this.tipPoolName.equals(tipPoolName)) {
                this.tipPoolName = tipPoolName;
                updated = true;
            }
        }
    }

    public long getTipPoolCashTipTotal() {
        return tipPoolCashTipTotal;
    }

    /**
     * Only a real change sets updated. The value feeds the pooled cash tips when cash tips are not
     * allowed.
     */
    public void setTipPoolCashTipTotal(long tipPoolCashTipTotal) {
        if (this.tipPoolCashTipTotal != tipPoolCashTipTotal) {
            this.tipPoolCashTipTotal = tipPoolCashTipTotal;
            updated = true;
        }
    }

    public int getTipPoolWeight() {
        return tipPoolWeight;
    }

    /**
     * Weight 0 has a meaning in time-based pools, where the Role of the group supplies the weight.
     */
    public void setTipPoolWeight(int tipPoolWeight) {
        if (this.tipPoolWeight != tipPoolWeight) {
            this.tipPoolWeight = tipPoolWeight;
            updated = true;
        }
    }

    public boolean isTipPoolTimeBased() {
        return tipPoolTimeBased;
    }

    /**
     * Active means a user record with a pool id that is either still open, or closed with weight 0
     * in a time-based pool.
     */
    public boolean isActiveTipPool() {
        return cashDrawer == null && tipPoolRemoteId != null && tipPoolRemoteId.length() > 0 &&
                (cashOutDate == null || (tipPoolWeight == 0 && tipPoolTimeBased));
    }

    /**
     * The initial value comes from the store parameter TIP_POOL_TIME_BASED, and
     * calculateTipPoolTotals chooses the pool kind from it.
     */
    public void setTipPoolTimeBased(boolean tipPoolTimeBased) {
        if (this.tipPoolTimeBased != tipPoolTimeBased) {
            this.tipPoolTimeBased = tipPoolTimeBased;
            updated = true;
        }
    }

    public String getTipPoolTimeBasedGroup() {
        return tipPoolTimeBasedGroup;
    }

    /**
     * Null is ignored, so the group cannot be cleared through this setter.
     */
    public void setTipPoolTimeBasedGroup(String tipPoolTimeBasedGroup) {
        if (tipPoolTimeBasedGroup != null && (this.tipPoolTimeBasedGroup == null || !this.tipPoolTimeBasedGroup.equals(tipPoolTimeBasedGroup))) {
            this.tipPoolTimeBasedGroup = tipPoolTimeBasedGroup;
            updated = true;
        }
    }

    /**
     * A non-empty pool id is required. An empty string counts as no pool.
     */
    public boolean hasTipPool() {
        return tipPoolRemoteId != null && tipPoolRemoteId.length() > 0;
    }

    /**
     * Overlap test with strict bounds, where an open record reaches forward indefinitely. Cash-in
     * at 10:00 and out at 14:00 overlaps 12:00–17:00. Cash-out exactly at 12:00 does not.
     */
    public boolean isPartOfTipPool(Date start, Date end) {
        return cashInDate != null && cashInDate.getTime() < end.getTime() && (cashOutDate == null || cashOutDate.getTime() > start.getTime());
    }

    public long getCreditCardDiscountRate() {
        return creditCardDiscountRate;
    }

    /**
     * The initial value comes from the store. Changing it affects discounts only in calculations
     * run afterwards.
     */
    public void setCreditCardDiscountRate(long creditCardDiscountRate) {
        if (this.creditCardDiscountRate != creditCardDiscountRate) {
            this.creditCardDiscountRate = creditCardDiscountRate;
            updated = true;
        }
    }

    public long getOnlineCreditCardDiscountRate() {
        return onlineCreditCardDiscountRate;
    }

    public void setOnlineCreditCardDiscountRate(long onlineCreditCardDiscountRate) {
        if (this.onlineCreditCardDiscountRate != onlineCreditCardDiscountRate) {
            this.onlineCreditCardDiscountRate = onlineCreditCardDiscountRate;
            updated = true;
        }
    }

    public long getDebitCardDiscountRate() {
        return debitCardDiscountRate;
    }

    public void setDebitCardDiscountRate(long debitCardDiscountRate) {
        if (this.debitCardDiscountRate != debitCardDiscountRate) {
            this.debitCardDiscountRate = debitCardDiscountRate;
            updated = true;
        }
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    /**
     * Null is ignored. A changed code affects which foreign codes getForeignCurrencyCodes reports
     * and where cashOut stores the local breakdown.
     */
    public void setCurrencyCode(String currencyCode) {
        if (currencyCode != null && !this.currencyCode.equals(currencyCode)) {
            this.currencyCode = currencyCode;
            updated = true;
        }
    }

    /**
     * Sorted union of codes from foreign totals, adjustments and petty cash, minus the local code.
     * With local USD and petty cash in USD and EUR, only EUR is returned.
     */
    public Set<String> getForeignCurrencyCodes() {
        Set<String> codes = new TreeSet<String>(foreignCurrencyTotals.keySet());
        codes.addAll(adjustmentForeignCurrencyTendered.keySet());
        codes.addAll(pettyCash.keySet());
        codes.remove(currencyCode);
        return codes;
    }

    /**
     * Live key view of the cash-out breakdown map, so it reflects later changes.
     */
    public Set<String> getCashOutBreakDownCurrencyCodes() {
        return cashOutBreakDown.keySet();
    }

    public Set<String> getCashOutRecoverShortageBreakDownCurrencyCodes() {
        return cashOutRecoverShortageBreakDown.keySet();
    }

    public Set<String> getPettyCashCurrencyCodes() {
        return pettyCash.keySet();
    }

    /**
     * True only for the first non-void payment of the payment's order. With payments [void P1, P2,
     * P3], only P2 passes.
     */
    public static boolean isEligibleForOrderAndSeatCount(Payment payment) {
        for (Payment p : payment.getOrder().getPayments()) {
            if (!p.isVoid()) {
                return payment.equals(p);
            }
        }
        return false;
    }

    /**
     * The order's suggested gratuity tax goes to its first non-void payment that has a gratuity.
     * Example: suggested tax 150 and payments with gratuities 0, 1000 and 500 give 150 to the
     * second and 0 to the others. Void payments and untaxed orders get 0.
     */
    public static long getGratuityTaxAmount(Payment payment) {
        long tax = 0, suggested = 0;
        if (!payment.isVoid() && payment.getGratuity() != 0 && payment.getOrder().isTaxGratuity()) {
            suggested = payment.getOrder().getGratuitySuggestedTax();
            if (suggested != 0) {
                for (Payment p : payment.getOrder().getPayments()) {
                    if (!p.isVoid() && p.getGratuity() != 0) {
                        tax = payment.equals(p) ? suggested : 0;
                        break;
                    }
                }
            }
        }
        return tax;
    }

    public boolean isRoundCashDue() {
        return roundCashDue;
    }

    public void setRoundCashDue(boolean roundCashDue) {
        if (this.roundCashDue != roundCashDue) {
            this.roundCashDue = roundCashDue;
            updated = true;
        }
    }

    /**
     * Splits l across m's keys in proportion to their values, using integer division, and gives
     * the last key in m's order whatever remains. For {a=1, b=3} and l=10, a gets 1 * 10 / 4 = 2
     * and b gets 8.
     */
    public static HashMap<? extends Object, Long> divideByKey(TreeMap<? extends Object, Long> m, long l) {
        HashMap h = new HashMap();
        long l2 = getTotal(m);
        long acum = 0;
        if (l2 != 0) {
            for (Object key : m.keySet()) {
                long val = m.get(key) * l / l2;
                if (m.lastKey() != key) {
                    // Caps a key's share so the running sum never passes l. That key receives l
                    // minus what has already been handed out.
                    if (acum + val > l) {
                        h.put(key, l - acum);
                        acum = l;
                    } else {
                        h.put(key, val);
                        acum += val;
                    }
                } else {
                    // The last key gets whatever remains
                    h.put(key, l - acum);
                }
            }
        } else {
            // When the values sum to 0, every key gets 0, the last key included.
            for (Object key : m.keySet()) {
                h.put(key, new Long(0));
            }
        }
        return h;
    }

    /**
     * Sums the map's values with no overflow check. An empty map gives 0.
     */
    public static long getTotal(TreeMap<? extends Object, Long> m) {
        long l = 0;
        for(Long val : m.values()) {
            l += val;
        }
        return l;
    }

    // This result is not consistent with equals, where two CashInOuts can not be equal but
    // compareTo being zero. This could lead to unexpected behavior when used with interfaces
    // like TreeMap or TreeSet.
    // - If used in conjunction with TreeMap, only one of the two CashInOuts will appear
    // - If used in conjunction with TreeSet, the add method will only insert elements that
    // aren't "equal" one to another, checking the results from compareTo to determine "equality"
    @Override
    public int compareTo(Object obj) {
        int result = 0;
        // Equal records compare as 0 at once. Otherwise the order is cash-in date, then cash-out
        // date, then hashCode, and a null date on either side counts as a tie at that step.
        if (!equals(obj)) {
            if (obj instanceof CashInOut) {
                CashInOut object = (CashInOut) obj;
                if (cashInDate == null || object.getCashInDate() == null) {
                    result = 0;
                } else if (cashInDate.getTime() < object.getCashInDate().getTime()) {
                    result = -1;
                } else if (cashInDate.getTime() == object.getCashInDate().getTime()) {
                    result = 0;
                } else {
                    result = 1;
                }
                if (result == 0) {
                    if (cashOutDate == null || object.getCashOutDate() == null) {
                        result = 0;
                    } else if (cashOutDate.getTime() < object.getCashOutDate().getTime()) {
                        result = -1;
                    } else if (cashOutDate.getTime() == object.getCashOutDate().getTime()) {
                        result = 0;
                    } else {
                        result = 1;
                    }
                }
                if (result == 0) {
                    if (hashCode() < obj.hashCode()) {
                        result = -1;
                    } else if (hashCode() == obj.hashCode()) {
                        result = 0;
                    } else {
                        result = 1;
                    }
                }
            } else {
                // Comparing with anything other than a CashInOut throws ClassCastException, unless
                // equals already matched it.
                throw new ClassCastException();
            }
        }
        return result;
    }

    /**
     * Last non-time-based pool built by calculateTipPoolTotals, or null before any build.
     */
    public TipPool getTipPool() {
        return tipPool;
    }

    public String getAttendanceRemoteId() {
        return attendanceRemoteId;
    }

    /**
     * Null is ignored and updated is set only on a change.
     */
    public void setAttendanceRemoteId(String attendanceRemoteId) {
        if (attendanceRemoteId != null && (this.attendanceRemoteId == null || !this.attendanceRemoteId.equals(attendanceRemoteId))) {
            this.attendanceRemoteId = attendanceRemoteId;
            updated = true;
        }
    }

    /**
     * List form of the cash-in breakdown, with one BreakDownInfo per denomination in ascending
     * order.
     */
    private ArrayList<BreakDownInfo> getCashInBreakDownInfo() {
        return getBreakDownInfo(cashInBreakDown);
    }

    /**
     * Replaces the cash-in counts in place from a list. Later duplicates win, and the updated and
     * serialized flags are not touched.
     */
    private void setCashInBreakDownInfo(ArrayList<BreakDownInfo> cashInBreakDown) {
        this.cashInBreakDown.clear();
        this.cashInBreakDown.putAll(getBreakDownInfo(cashInBreakDown));
    }

    /**
     * List form of every currency's cash-out counts, keyed by currency code.
     */
    public TreeMap<String, ArrayList<BreakDownInfo>> getCashOutBreakDownInfoByCurrencyCode() {
        TreeMap<String, ArrayList<BreakDownInfo>> infos = new TreeMap<String, ArrayList<BreakDownInfo>>();
        for(String cc : cashOutBreakDown.keySet()) {
            infos.put(cc, getBreakDownInfo(cashOutBreakDown.get(cc)));
        }
        return infos;
    }

    /**
     * Rebuilds all cash-out counts from lists, replacing every currency. It sets neither updated
     * nor the serialized flag.
     */
    public void setCashOutBreakDownInfoByCurrencyCode(TreeMap<String, ArrayList<BreakDownInfo>> cashOutBreakDownByCurrencyCode) {
        this.cashOutBreakDown.clear();
        for(String cc : cashOutBreakDownByCurrencyCode.keySet()) {
            cashOutBreakDown.put(cc, getBreakDownInfo(cashOutBreakDownByCurrencyCode.get(cc)));
        }
    }

    /**
     * List form of the subtotal registrations. Store registrations are not involved.
     */
    private ArrayList<PaymentInfo> getPaymentsSubTotalInfo() {
        return getPaymentInfo(paymentsSubTotal);
    }

    /**
     * Replaces the subtotal map's contents without telling the store.
     */
    private void setPaymentsSubTotalInfo(ArrayList<PaymentInfo> paymentsTip) {
        this.paymentsSubTotal.clear();
        this.paymentsSubTotal.putAll(getPaymentInfo(paymentsTip));
    }

    private ArrayList<PaymentInfo> getPaymentsGratuityAndTipInfo() {
        return getPaymentInfo(paymentsGratuityAndTip);
    }

    /**
     * Replaces the gratuity and tip map's contents without telling the store.
     */
    private void setPaymentsGratuityAndTipInfo(ArrayList<PaymentInfo> paymentsTip) {
        this.paymentsGratuityAndTip.clear();
        this.paymentsGratuityAndTip.putAll(getPaymentInfo(paymentsTip));
    }

    /**
     * Turns each id-to-order pair into a PaymentInfo, in the table's iteration order.
     */
    private static ArrayList<PaymentInfo> getPaymentInfo(Hashtable<String, String> payments) {
        ArrayList<PaymentInfo> infos = new ArrayList<PaymentInfo>();
        for(String paymentRemoteId : payments.keySet()) {
            infos.add(new PaymentInfo(paymentRemoteId, payments.get(paymentRemoteId)));
        }
        return infos;
    }

    /**
     * Rebuilds the table from a list. For a repeated payment id, the later order id wins.
     */
    private static Hashtable<String, String> getPaymentInfo(ArrayList<PaymentInfo> infos) {
        Hashtable<String, String> payments = new Hashtable<String, String>();
        for(PaymentInfo info : infos) {
            payments.put(info.paymentRemoteId, info.orderRemoteId);
        }
        return payments;
    }

    /**
     * One payment registration, the payment remote id with its order remote id, with a no-argument
     * constructor for building an empty instance.
     */
    public static class PaymentInfo {
        String paymentRemoteId;
        String orderRemoteId;

        public PaymentInfo() {
        }

        public PaymentInfo(String paymentRemoteId, String orderRemoteId) {
            this.paymentRemoteId = paymentRemoteId;
            this.orderRemoteId = orderRemoteId;
        }
    }

    /**
     * One BreakDownInfo per denomination, ascending, because the source is a TreeMap.
     */
    private static ArrayList<BreakDownInfo> getBreakDownInfo(TreeMap<Long, Integer> breakDown) {
        ArrayList<BreakDownInfo> infos = new ArrayList<BreakDownInfo>();
        for(Long amount : breakDown.keySet()) {
            infos.add(new BreakDownInfo(amount, breakDown.get(amount)));
        }
        return infos;
    }

    /**
     * Rebuilds a denomination map from a list. A repeated amount keeps the last count.
     */
    private static TreeMap<Long, Integer> getBreakDownInfo(ArrayList<BreakDownInfo> breakDowns) {
        TreeMap<Long, Integer> breakDown = new TreeMap<Long, Integer>();
        for(BreakDownInfo info : breakDowns) {
            breakDown.put(info.amount, info.count);
        }
        return breakDown;
    }

    /**
     * One denomination and its piece count, used for list-shaped breakdowns.
     */
    public static class BreakDownInfo {
        Long amount;
        Integer count;

        public BreakDownInfo() {
        }

        public BreakDownInfo(Long amount, Integer count) {
            this.amount = amount;
            this.count = count;
        }
    }

    /**
     * Time-based pool. All members' totals are summed, split across groups by group weight, and
     * each group's share is split across its members by time worked.
     */
    public class TimeBasedTipPool {
        /**
         * Sum of every member's calculated totals. It is built with plus, so its
         * calculatedCashOutAmount stays 0.
         */
        public CashInOutTotals totals = new CashInOutTotals();
        public TreeMap<String, Vector<CashInOut>> cashInOutsByGroup = new TreeMap<String, Vector<CashInOut>>();
        public TreeMap<String, Long> weightByGroup = new TreeMap<String, Long>();
        public Hashtable<String, CashInOutTotals> totalsByGroup = new Hashtable<String, CashInOutTotals>();
        public TreeMap<String, Long> totalTime = new TreeMap<String, Long>();
        public Hashtable<String, TreeMap<CashInOut, Long>> timeByGroupByCashInOut = new Hashtable<String, TreeMap<CashInOut, Long>>();
        public Hashtable<CashInOut, CashInOutTotals> totalsByCashInOut = new Hashtable<CashInOut, CashInOutTotals>();

        /**
         * Builds all shares up front. getCashInOutTotals just looks them up, so the pool reflects
         * data as of construction.
         */
        public TimeBasedTipPool (OrderManager orderManager, Hashtable<String, Payment> tipsAndGratuity, Vector<CustomerOrder> orders, Vector<CashInOut> cashInOuts, Date calculation) {
            // A null or empty member list falls back to the store's members of this record's pool.
            if (cashInOuts == null || cashInOuts.isEmpty()) {
                cashInOuts = store.getTipPoolCashInOut(tipPoolRemoteId);
            }
            String timeBasedGroup;
            for (CashInOut cashIn: cashInOuts) {
                timeBasedGroup = "";
                if (cashIn.getTipPoolTimeBasedGroup() != null) {
                    timeBasedGroup = cashIn.getTipPoolTimeBasedGroup();
                }
                Vector<CashInOut> group = cashInOutsByGroup.get(timeBasedGroup);
                Long time = 0l;
                Long total = totalTime.get(timeBasedGroup);
                // Time worked is cash-out minus cash-in in milliseconds. An open member counts 0.
                if (cashIn.getCashOutDate() == null) {
                    time = 0l;
                } else {
                    time = cashIn.getCashOutDate().getTime() - cashIn.getCashInDate().getTime();
                }
                Role role = null;
                TreeMap<CashInOut, Long> timeMap = timeByGroupByCashInOut.get(timeBasedGroup);
                // Only a member with weight 0 triggers a lookup of the Role named by its group.
                if (cashIn.getTipPoolWeight() == 0) {
                    role = store.getRole(timeBasedGroup);
                }
                // Each member's totals come from its registered payments, through the OrderManager
                // or the payment table.
                totals = totals.plus(cashIn.calculateTotals(orderManager, tipsAndGratuity).cashInOutTotals);
                // With ALLOW_CASH_TIP false, each member's declared cash tips are added to the
                // pool's cash tip total.
                if (!Boolean.parseBoolean(store.getParam("ALLOW_CASH_TIP"))) {
                    totals.setCashTip(totals.getCashTip() + cashIn.getTipPoolCashTipTotal());
                }
                if (group == null) {
                    group = new Vector<CashInOut>();
                    cashInOutsByGroup.put(timeBasedGroup, group);
                }
                group.addElement(cashIn);
                // The group weight is the member's own weight, or its Role's tip weight when the
                // weight is 0 and a Role exists. The last member processed sets the group's value.
                weightByGroup.put(timeBasedGroup, new Long(cashIn.getTipPoolWeight() == 0 && role != null ? role.getTipWeight() : cashIn.getTipPoolWeight()));
                if (timeMap == null) {
                    timeMap = new TreeMap<CashInOut, Long>();
                    timeByGroupByCashInOut.put(timeBasedGroup, timeMap);
                }
                timeMap.put(cashIn, time);
                // Running total of time per group, for the split by time below.
                totalTime.put(timeBasedGroup, time + (total != null ? total : 0));
            }
            // Example: groups bar with weight 3 and kitchen with weight 1 sharing a credit tip of
            // 1000. The keys sort alphabetically, so bar gets 3 * 1000 / 4 = 750 and kitchen, as
            // the last key, gets 250.
            for(String timeBasedGroup2 : weightByGroup.keySet()) {
                totalsByGroup.put(timeBasedGroup2, CashInOutTotals.divideByKey(totals, weightByGroup, timeBasedGroup2));
            }
            // Example: kitchen's 250 across members with 2 and 6 hours. The member first by
            // cash-in date gets 2 * 250 / 8 = 62, and the other gets the remaining 188.
            for(CashInOut cashIn: cashInOuts) {
                timeBasedGroup = "";
                if (cashIn.getTipPoolTimeBasedGroup() == null) {
                    timeBasedGroup = "";
                } else {
                    timeBasedGroup = cashIn.getTipPoolTimeBasedGroup();
                }
                totalsByCashInOut.put(cashIn, CashInOutTotals.divideByKey(totalsByGroup.get(timeBasedGroup), timeByGroupByCashInOut.get(timeBasedGroup), cashIn));
            }
        }

        /**
         * Null for a record that was not a member when the pool was built.
         */
        public CashInOutTotals getCashInOutTotals(CashInOut cashIn) {
            return totalsByCashInOut.get(cashIn);
        }
    }

    /**
     * Interval-based pool. Member cash-in and cash-out times cut the day into intervals. Each
     * interval's charges decide its share, and weights divide each share among the servers
     * present.
     */
    public class TipPool {
        /**
         * Sorted boundary dates: the calculation date plus each member's cash-in and any cash-out.
         */
        public TreeSet<Date> dates = new TreeSet<Date>();
        /**
         * Each member's own totals, taken from selection-creator shares or registered payments
         * depending on the owning record's mode.
         */
        public Hashtable<CashInOut, CalculatedCashInOutTotals> totals = new Hashtable<CashInOut, CalculatedCashInOutTotals>();
        public TreeMap<Date, TipPoolInterval> intervals = new TreeMap<Date, TipPoolInterval>();
        /**
         * Total server charges per kept interval, keyed by start date. Used as the weights for
         * spreading totals across intervals.
         */
        public TreeMap<Date, Long> intervalTotalCharges = new TreeMap<Date, Long>();
        /**
         * Intervals each member overlaps. Dropped intervals are removed from these lists as well.
         */
        public Hashtable<CashInOut, Vector<TipPoolInterval>> intervalsByCashInOut = new Hashtable<CashInOut, Vector<TipPoolInterval>>();
        public long tipPoolCashTipGrandTotal = 0;

        /**
         * Builds intervals from the dates, assigns members, adds up order charges per server and
         * interval, then drops intervals with no charges. The pool is fixed once built.
         */
        public TipPool (OrderManager orderManager, Hashtable<String, Payment> tipsAndGratuity, Vector<CustomerOrder> orders, Vector<CashInOut> cashInOuts, Date calculation) {
            if (cashInOuts == null || cashInOuts.isEmpty()) {
                cashInOuts = store.getTipPoolCashInOut(tipPoolRemoteId);
            }
            // The calculation date closes the last interval for members still open.
            dates.add(calculation);
            for (CashInOut cashIn: cashInOuts) {
                dates.add(cashIn.getCashInDate());
                if (cashIn.getCashOutDate() == null) {
                    // Open members are measured up to the calculation date, and closed ones up to
                    // their own cash-out. Mode is taken from the record that builds the pool, not
                    // from each member.
                    totals.put(cashIn, gratuityAndTipBySelectionCreator ? cashIn.calculateSelectionCreatorTotals(orderManager, orders, calculation) : cashIn.calculateTotals(orderManager, tipsAndGratuity));
                } else {
                    dates.add(cashIn.getCashOutDate());
                    totals.put(cashIn, gratuityAndTipBySelectionCreator ? cashIn.calculateSelectionCreatorTotals(orderManager, orders, cashIn.getCashOutDate()) : cashIn.calculateTotals(orderManager, tipsAndGratuity));
                }

                if (!Boolean.parseBoolean(store.getParam("ALLOW_CASH_TIP"))) {
                    tipPoolCashTipGrandTotal += cashIn.getTipPoolCashTipTotal();
                }
            }
            Date start = null;
            Date end = null;
            // Consecutive dates form intervals. The first pass reads two dates. Dates 9:00, 12:00
            // and 17:00 give the intervals 9:00–12:00 and 12:00–17:00.
            for (Iterator<Date> i = dates.iterator(); i.hasNext();) {
                end = i.next();
                if (start == null) {
                    start = end;
                    end = i.next();
                }
                TipPoolInterval interval = new TipPoolInterval(start, end);
                intervals.put(start, interval);
                // A member joins every interval it overlaps, as isPartOfTipPool decides.
                for(CashInOut cashIn : cashInOuts) {
                    if(cashIn.isPartOfTipPool(start, end)) {
                        Vector<TipPoolInterval> intervalsAux = intervalsByCashInOut.get(cashIn);
                        interval.add(cashIn);
                        if (intervalsAux == null) {
                            intervalsAux = new Vector<TipPoolInterval>();
                            intervalsByCashInOut.put(cashIn, intervalsAux);
                        }
                        intervalsAux.addElement(interval);
                    }
                }
                start = end;
            }
            // Order source in priority order: the given list, then the OrderManager, then the
            // store.
            Enumeration enu = orders == null ? orderManager == null ? store.getOrders() : orderManager.getOrders() : orders.elements();
            while (enu.hasMoreElements()) {
                CustomerOrder o = (CustomerOrder)enu.nextElement();
                // Only orders created before the last interval's end are counted. A refund
                // subtracts its charges from each server instead of adding them.
                if (!o.isFutureOrder() && o.getLocalCreated() < end.getTime()) {
                    // Every counted order adds its per-server charges for each interval's window.
                    for (TipPoolInterval interval: intervals.values()) {
                        interval.addTotalsByServer(o.getChargesByServer(interval.start, interval.end), o.getType() == CustomerOrder.TYPE_REFUND ? -1 : 1);
                    }
                }
            }
            // Second pass over intervals, keeping only charges from users present and dropping
            // empty intervals.
            Iterator<Date> it = intervals.keySet().iterator();
            while (it.hasNext()) {
                Date d = it.next();
                TipPoolInterval interval = intervals.get(d);
                Vector<User> users = new Vector<User>();
                for(CashInOut cashIn : interval.cashInOuts) {
                    users.addElement(cashIn.getUser());
                }
                // Charges from servers who were not members during the interval are discarded
                // before totals are taken.
                for(Iterator<User> it2 = interval.totalsByServer.keySet().iterator(); it2.hasNext();) {
                    if(!users.contains(it2.next())) {
                        it2.remove();
                    }
                }
                long total = getTotal(interval.totalsByServer);
                // An interval with zero charges is dropped, and its date and membership go with
                // it, unless it is the only interval. It therefore takes no share of totals or
                // cash tips.
                if (total == 0 && intervals.size() != 1) {
                    it.remove();
                    dates.remove(d);
                    for(CashInOut cashIn : interval.cashInOuts) {
                        Vector<TipPoolInterval> intervalsAux = intervalsByCashInOut.get(cashIn);
                        if (intervalsAux != null) {
                            intervalsAux.remove(interval);
                        }
                    }
                } else {
                    intervalTotalCharges.put(d, total);
                }
            }
        }
    }

    /**
     * Local totals paired with per-currency foreign totals. These are results of a calculation,
     * compared field by field through equals.
     */
    public static class CalculatedCashInOutTotals {

        public CashInOutTotals cashInOutTotals = new CashInOutTotals();

        public TreeMap<String, ForeignCurrencyCashOutTotals> foreignCurrencyTotals = new TreeMap<String, ForeignCurrencyCashOutTotals>();

        public CalculatedCashInOutTotals() {
        }

        /**
         * Keeps the given objects themselves. getCalculatedTotals relies on this to expose the
         * record's live totals.
         */
        public CalculatedCashInOutTotals(CashInOutTotals cashInOutTotals, TreeMap<String, ForeignCurrencyCashOutTotals> foreignCurrencyTotals) {
            this.cashInOutTotals = cashInOutTotals;
            this.foreignCurrencyTotals = foreignCurrencyTotals;
        }

        /**
         * Equal when both the local totals, compared without expected cash, and the foreign map
         * are equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof CalculatedCashInOutTotals)) return false;
            CalculatedCashInOutTotals that = (CalculatedCashInOutTotals) o;
            return cashInOutTotals.equals(that.cashInOutTotals) && foreignCurrencyTotals.equals(that.foreignCurrencyTotals);
        }
    }

    /**
     * Per-currency cash-out figures, persisted as a map. Count and amount follow the same rules as
     * the record's own setters.
     */
    public static class ForeignCurrencyCashOutTotals extends MappableAdapter {
        protected long cashTendered = 0;

        protected long calculatedCashOutAmount = 0;

        protected int cashOutCount = 0;

        protected long cashOutAmount = 0;

        public ForeignCurrencyCashOutTotals() {
        }

        /**
         * Reads each figure through its setter. A stored count of 0 or an amount of 0 leaves the
         * defaults unchanged.
         */
        @Override
        public void read(MappingFactory factory, Map m) throws Exception {
            super.read(factory, m);
            setCashTendered(factory.getLong(m, "cashTendered"));
            setCalculatedCashOutAmount(factory.getLong(m, "calculatedCashOutAmount"));
            setCashOutCount(factory.getInteger(m, "cashOutCount"));
            setCashOutAmount(factory.getLong(m, "cashOutAmount"));
        }

        /**
         * Writes the four figures under keys that match read.
         */
        @Override
        public Map write(MappingFactory factory, boolean b) {
            Map m = super.write(factory, b);
            factory.put(m, "cashTendered", getCashTendered());
            factory.put(m, "calculatedCashOutAmount", getCalculatedCashOutAmount());
            factory.put(m, "cashOutCount", getCashOutCount());
            factory.put(m, "cashOutAmount", getCashOutAmount());

            return m;
        }


        public long getCashTendered() {
            return cashTendered;
        }

        public void setCashTendered(long cashTendered) {
            this.cashTendered = cashTendered;
        }

        public long getCalculatedCashOutAmount() {
            return calculatedCashOutAmount;
        }

        public void setCalculatedCashOutAmount(long calculatedCashOutAmount) {
            this.calculatedCashOutAmount = calculatedCashOutAmount;
        }

        public int getCashOutCount() {
            return cashOutCount;
        }

        /**
         * Example: with 2 stored, 1 is ignored and 3 is stored. -1 always replaces the count, and
         * any later value then replaces -1.
         */
        public void setCashOutCount(int cashOutCount) {
            // -1 marks a postponed cash drawer cash-out; otherwise the count only grows
            if (this.cashOutCount < cashOutCount || cashOutCount == -1) {
                this.cashOutCount = cashOutCount;
            }
        }

        /**
         * True only for the postponed marker -1.
         */
        public boolean isCashDrawerCashOutPostponed() {
            return this.cashOutCount == -1 ? true : false;
        }

        public long getCashOutAmount() {
            return cashOutAmount;
        }

        /**
         * A 0 is ignored, so an amount can be changed but not reset to 0.
         */
        public void setCashOutAmount(long cashOutAmount) {
            if (this.cashOutAmount != cashOutAmount && cashOutAmount != 0) {
                this.cashOutAmount = cashOutAmount;
            }
        }

        /**
         * Builds the difference on a fresh object, so the setter rules apply. A count difference
         * is kept only when positive or exactly -1, and an amount difference of 0 stays 0.
         */
        public ForeignCurrencyCashOutTotals minus(ForeignCurrencyCashOutTotals f) {
            ForeignCurrencyCashOutTotals totals = new ForeignCurrencyCashOutTotals();
            totals.setCashTendered(getCashTendered() - f.getCashTendered());
            totals.setCalculatedCashOutAmount(getCalculatedCashOutAmount() - f.getCalculatedCashOutAmount());
            totals.setCashOutCount(getCashOutCount() - f.getCashOutCount());
            totals.setCashOutAmount(getCashOutAmount() - f.getCashOutAmount());

            return totals;
        }

        /**
         * Sums on a fresh object. A summed count that is negative and not -1 stays at 0.
         */
        public ForeignCurrencyCashOutTotals plus(ForeignCurrencyCashOutTotals f) {
            ForeignCurrencyCashOutTotals totals = new ForeignCurrencyCashOutTotals();
            totals.setCashTendered(getCashTendered() + f.getCashTendered());
            totals.setCalculatedCashOutAmount(getCalculatedCashOutAmount() + f.getCalculatedCashOutAmount());
            totals.setCashOutCount(getCashOutCount() + f.getCashOutCount());
            totals.setCashOutAmount(getCashOutAmount() + f.getCashOutAmount());

            return totals;
        }

        /**
         * Only the tendered amount is split across the keys, proportionally, with the remainder
         * going to the last key. The other three figures stay 0.
         */
        public static ForeignCurrencyCashOutTotals divideByKey(ForeignCurrencyCashOutTotals attributesToDistribute, TreeMap<Object, Long> orders, Object key) {
            ForeignCurrencyCashOutTotals resultTotals = new ForeignCurrencyCashOutTotals();
            resultTotals.setCashTendered(CashInOut.divideByKey(orders, attributesToDistribute.getCashTendered()).get(key));

            return resultTotals;
        }


        /**
         * Zeroes the tendered amount only. Expected cash, count and amount are left alone.
         */
        public static void resetSubTotals(ForeignCurrencyCashOutTotals totals) {
            totals.setCashTendered(0L);
        }

        /**
         * All four figures must match.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ForeignCurrencyCashOutTotals)) return false;
            ForeignCurrencyCashOutTotals that = (ForeignCurrencyCashOutTotals) o;
            return cashTendered == that.cashTendered &&
                    calculatedCashOutAmount == that.calculatedCashOutAmount &&
                    cashOutCount == that.cashOutCount &&
                    cashOutAmount == that.cashOutAmount;
        }
    }

    /**
     * Per-payment-type figures of one cash-in/cash-out, in minor units, persisted as a flat map.
     * It supports arithmetic and proportional splitting.
     */
    public static class CashInOutTotals extends MappableAdapter {

        protected long cashSubTotal = 0;

        protected long cashGratuity = 0;

        protected long cashGratuityInCashDrawer = 0;

        protected long cashTip = 0;

        protected long cashTipInCashDrawer = 0;

        protected long nonCashSubTotal = 0;

        protected long nonCashSurcharge = 0;

        protected long nonCashGratuity = 0;

        protected long nonCashTip = 0;

        protected long nonCashDiscountAmount = 0;

        protected long creditSubTotal = 0;

        protected long creditSurcharge = 0;

        protected long creditGratuity = 0;

        protected long creditTip = 0;

        protected long creditDiscountAmount = 0;

        protected long extCreditSubTotal = 0;

        protected long extCreditSurcharge = 0;

        protected long extCreditGratuity = 0;

        protected long extCreditTip = 0;

        protected long extCreditDiscountAmount = 0;

        protected long debitSubTotal = 0;

        protected long debitGratuity = 0;

        protected long debitTip = 0;

        protected long debitDiscountAmount = 0;

        protected long extDebitSubTotal = 0;

        protected long extDebitGratuity = 0;

        protected long extDebitTip = 0;

        protected long extDebitDiscountAmount = 0;

        protected long couponSubTotal = 0;

        protected long couponGratuity = 0;

        protected long couponTip = 0;

        protected long checkSubTotal = 0;

        protected long checkGratuity = 0;

        protected long checkTip = 0;

        protected long giftSubTotal = 0;

        protected long giftGratuity = 0;

        protected long giftTip = 0;

        protected long extGiftSubTotal = 0;

        protected long extGiftGratuity = 0;

        protected long extGiftTip = 0;

        protected long billSubTotal = 0;

        protected long billGratuity = 0;

        protected long billTip = 0;

        protected long roomChargeSubTotal = 0;

        protected long roomChargeGratuity = 0;

        protected long roomChargeTip = 0;

        protected long onlineCreditSubTotal = 0;

        protected long onlineCreditSurcharge = 0;

        protected long onlineCreditGratuity = 0;

        protected long onlineCreditTip = 0;

        protected long onlineCreditDiscountAmount = 0;

        protected long playCardSubTotal = 0;

        protected long playCardGratuity = 0;

        protected long playCardTip = 0;

        protected long nosherSubTotal = 0;

        protected long nosherGratuity = 0;

        protected long nosherTip = 0;

        protected long otherSubTotal = 0;

        protected long otherGratuity = 0;

        protected long otherTip = 0;

        protected long gratuityTaxAmount = 0;

        protected long deliveryCharges = 0;

        /**
         * Expected cash is stored and persisted, but equals, plus, minus, divideByKey and both
         * reset methods all leave it out.
         */
        protected long calculatedCashOutAmount = 0;

        /**
         * Each figure is read through its setter under a key matching the field name, expected
         * cash included.
         */
        @Override
        public void read(MappingFactory factory, Map m) throws Exception {
            super.read(factory, m);
            setCashSubTotal(factory.getLong(m, "cashSubTotal"));
            setCashGratuity(factory.getLong(m, "cashGratuity"));
            setCashGratuityInCashDrawer(factory.getLong(m, "cashGratuityInCashDrawer"));
            setCashTip(factory.getLong(m, "cashTip"));
            setCashTipInCashDrawer(factory.getLong(m, "cashTipInCashDrawer"));
            setNonCashSubTotal(factory.getLong(m, "nonCashSubTotal"));
            setNonCashSurcharge(factory.getLong(m, "nonCashSurcharge"));
            setNonCashGratuity(factory.getLong(m, "nonCashGratuity"));
            setNonCashTip(factory.getLong(m, "nonCashTip"));
            setNonCashDiscountAmount(factory.getLong(m, "nonCashDiscountAmount"));
            setCreditSubTotal(factory.getLong(m, "creditSubTotal"));
            setCreditSurcharge(factory.getLong(m, "creditSurcharge"));
            setCreditGratuity(factory.getLong(m, "creditGratuity"));
            setCreditTip(factory.getLong(m, "creditTip"));
            setCreditDiscountAmount(factory.getLong(m, "creditDiscountAmount"));
            setExtCreditSubTotal(factory.getLong(m, "extCreditSubTotal"));
            setExtCreditSurcharge(factory.getLong(m, "extCreditSurcharge"));
            setExtCreditGratuity(factory.getLong(m, "extCreditGratuity"));
            setExtCreditTip(factory.getLong(m, "extCreditTip"));
            setExtCreditDiscountAmount(factory.getLong(m, "extCreditDiscountAmount"));
            setDebitSubTotal(factory.getLong(m, "debitSubTotal"));
            setDebitGratuity(factory.getLong(m, "debitGratuity"));
            setDebitTip(factory.getLong(m, "debitTip"));
            setDebitDiscountAmount(factory.getLong(m, "debitDiscountAmount"));
            setExtDebitSubTotal(factory.getLong(m, "extDebitSubTotal"));
            setExtDebitGratuity(factory.getLong(m, "extDebitGratuity"));
            setExtDebitTip(factory.getLong(m, "extDebitTip"));
            setExtDebitDiscountAmount(factory.getLong(m, "extDebitDiscountAmount"));
            setCouponSubTotal(factory.getLong(m, "couponSubTotal"));
            setCouponGratuity(factory.getLong(m, "couponGratuity"));
            setCouponTip(factory.getLong(m, "couponTip"));
            setCheckSubTotal(factory.getLong(m, "checkSubTotal"));
            setCheckGratuity(factory.getLong(m, "checkGratuity"));
            setCheckTip(factory.getLong(m, "checkTip"));
            setGiftSubTotal(factory.getLong(m, "giftSubTotal"));
            setGiftGratuity(factory.getLong(m, "giftGratuity"));
            setGiftTip(factory.getLong(m, "giftTip"));
            setExtGiftSubTotal(factory.getLong(m, "extGiftSubTotal"));
            setExtGiftGratuity(factory.getLong(m, "extGiftGratuity"));
            setExtGiftTip(factory.getLong(m, "extGiftTip"));
            setBillSubTotal(factory.getLong(m, "billSubTotal"));
            setBillGratuity(factory.getLong(m, "billGratuity"));
            setBillTip(factory.getLong(m, "billTip"));
            setRoomChargeSubTotal(factory.getLong(m, "roomChargeSubTotal"));
            setRoomChargeGratuity(factory.getLong(m, "roomChargeGratuity"));
            setRoomChargeTip(factory.getLong(m, "roomChargeTip"));
            setOnlineCreditSubTotal(factory.getLong(m, "onlineCreditSubTotal"));
            setOnlineCreditSurcharge(factory.getLong(m, "onlineCreditSurcharge"));
            setOnlineCreditGratuity(factory.getLong(m, "onlineCreditGratuity"));
            setOnlineCreditTip(factory.getLong(m, "onlineCreditTip"));
            setOnlineCreditDiscountAmount(factory.getLong(m, "onlineCreditDiscountAmount"));
            setPlayCardSubTotal(factory.getLong(m, "playCardSubTotal"));
            setPlayCardGratuity(factory.getLong(m, "playCardGratuity"));
            setPlayCardTip(factory.getLong(m, "playCardTip"));
            setNosherSubTotal(factory.getLong(m, "nosherSubTotal"));
            setNosherGratuity(factory.getLong(m, "nosherGratuity"));
            setNosherTip(factory.getLong(m, "nosherTip"));
            setOtherSubTotal(factory.getLong(m, "otherSubTotal"));
            setOtherGratuity(factory.getLong(m, "otherGratuity"));
            setOtherTip(factory.getLong(m, "otherTip"));
            setGratuityTaxAmount(factory.getLong(m, "gratuityTaxAmount"));
            setDeliveryCharges(factory.getLong(m, "deliveryCharges"));
            setCalculatedCashOutAmount(factory.getLong(m, "calculatedCashOutAmount"));
        }

        /**
         * Writes every figure, expected cash included, under the keys read expects.
         */
        @Override
        public Map write(MappingFactory factory, boolean b) {
            Map m = super.write(factory, b);

            factory.put(m, "cashSubTotal", getCashSubTotal());
            factory.put(m, "cashGratuity", getCashGratuity());
            factory.put(m, "cashGratuityInCashDrawer", getCashGratuityInCashDrawer());
            factory.put(m, "cashTip", getCashTip());
            factory.put(m, "cashTipInCashDrawer", getCashTipInCashDrawer());
            factory.put(m, "nonCashSubTotal", getNonCashSubTotal());
            factory.put(m, "nonCashSurcharge", getNonCashSurcharge());
            factory.put(m, "nonCashGratuity", getNonCashGratuity());
            factory.put(m, "nonCashTip", getNonCashTip());
            factory.put(m, "nonCashDiscountAmount", getNonCashDiscountAmount());
            factory.put(m, "creditSubTotal", getCreditSubTotal());
            factory.put(m, "creditSurcharge", getCreditSurcharge());
            factory.put(m, "creditGratuity", getCreditGratuity());
            factory.put(m, "creditTip", getCreditTip());
            factory.put(m, "creditDiscountAmount", getCreditDiscountAmount());
            factory.put(m, "extCreditSubTotal", getExtCreditSubTotal());
            factory.put(m, "extCreditSurcharge", getExtCreditSurcharge());
            factory.put(m, "extCreditGratuity", getExtCreditGratuity());
            factory.put(m, "extCreditTip", getExtCreditTip());
            factory.put(m, "extCreditDiscountAmount", getExtCreditDiscountAmount());
            factory.put(m, "debitSubTotal", getDebitSubTotal());
            factory.put(m, "debitGratuity", getDebitGratuity());
            factory.put(m, "debitTip", getDebitTip());
            factory.put(m, "debitDiscountAmount", getDebitDiscountAmount());
            factory.put(m, "extDebitSubTotal", getExtDebitSubTotal());
            factory.put(m, "extDebitGratuity", getExtDebitGratuity());
            factory.put(m, "extDebitTip", getExtDebitTip());
            factory.put(m, "extDebitDiscountAmount", getExtDebitDiscountAmount());
            factory.put(m, "couponSubTotal", getCouponSubTotal());
            factory.put(m, "couponGratuity", getCouponGratuity());
            factory.put(m, "couponTip", getCouponTip());
            factory.put(m, "checkSubTotal", getCheckSubTotal());
            factory.put(m, "checkGratuity", getCheckGratuity());
            factory.put(m, "checkTip", getCheckTip());
            factory.put(m, "giftSubTotal", getGiftSubTotal());
            factory.put(m, "giftGratuity", getGiftGratuity());
            factory.put(m, "giftTip", getGiftTip());
            factory.put(m, "extGiftSubTotal", getExtGiftSubTotal());
            factory.put(m, "extGiftGratuity", getExtGiftGratuity());
            factory.put(m, "extGiftTip", getExtGiftTip());
            factory.put(m, "billSubTotal", getBillSubTotal());
            factory.put(m, "billGratuity", getBillGratuity());
            factory.put(m, "billTip", getBillTip());
            factory.put(m, "roomChargeSubTotal", getRoomChargeSubTotal());
            factory.put(m, "roomChargeGratuity", getRoomChargeGratuity());
            factory.put(m, "roomChargeTip", getRoomChargeTip());
            factory.put(m, "onlineCreditSubTotal", getOnlineCreditSubTotal());
            factory.put(m, "onlineCreditSurcharge", getOnlineCreditSurcharge());
            factory.put(m, "onlineCreditGratuity", getOnlineCreditGratuity());
            factory.put(m, "onlineCreditTip", getOnlineCreditTip());
            factory.put(m, "onlineCreditDiscountAmount", getOnlineCreditDiscountAmount());
            factory.put(m, "playCardSubTotal", getPlayCardSubTotal());
            factory.put(m, "playCardGratuity", getPlayCardGratuity());
            factory.put(m, "playCardTip", getPlayCardTip());
            factory.put(m, "nosherSubTotal", getNosherSubTotal());
            factory.put(m, "nosherGratuity", getNosherGratuity());
            factory.put(m, "nosherTip", getNosherTip());
            factory.put(m, "otherSubTotal", getOtherSubTotal());
            factory.put(m, "otherGratuity", getOtherGratuity());
            factory.put(m, "otherTip", getOtherTip());
            factory.put(m, "gratuityTaxAmount", getGratuityTaxAmount());
            factory.put(m, "deliveryCharges", getDeliveryCharges());
            factory.put(m, "calculatedCashOutAmount", getCalculatedCashOutAmount());

            return m;
        }

        public long getCashSubTotal() {
            return cashSubTotal;
        }

        public void setCashSubTotal(long cashSubTotal) {
            this.cashSubTotal = cashSubTotal;
        }

        public long getCashGratuity() {
            return cashGratuity;
        }

        public void setCashGratuity(long cashGratuity) {
            this.cashGratuity = cashGratuity;
        }

        public long getCashGratuityInCashDrawer() {
            return cashGratuityInCashDrawer;
        }

        public void setCashGratuityInCashDrawer(long cashGratuityInCashDrawer) {
            this.cashGratuityInCashDrawer = cashGratuityInCashDrawer;
        }

        public long getCashTip() {
            return cashTip;
        }

        public void setCashTip(long cashTip) {
            this.cashTip = cashTip;
        }

        public long getCashTipInCashDrawer() {
            return cashTipInCashDrawer;
        }

        public void setCashTipInCashDrawer(long cashTipInCashDrawer) {
            this.cashTipInCashDrawer = cashTipInCashDrawer;
        }

        public long getNonCashSubTotal() {
            return nonCashSubTotal;
        }

        public void setNonCashSubTotal(long nonCashSubTotal) {
            this.nonCashSubTotal = nonCashSubTotal;
        }

        public long getNonCashSurcharge() {
            return nonCashSurcharge;
        }

        public void setNonCashSurcharge(long nonCashSurcharge) {
            this.nonCashSurcharge = nonCashSurcharge;
        }

        public long getNonCashGratuity() {
            return nonCashGratuity;
        }

        public void setNonCashGratuity(long nonCashGratuity) {
            this.nonCashGratuity = nonCashGratuity;
        }

        public long getNonCashTip() {
            return nonCashTip;
        }

        public void setNonCashTip(long nonCashTip) {
            this.nonCashTip = nonCashTip;
        }

        public long getNonCashDiscountAmount() {
            return nonCashDiscountAmount;
        }

        public void setNonCashDiscountAmount(long nonCashDiscountAmount) {
            this.nonCashDiscountAmount = nonCashDiscountAmount;
        }

        public long getCreditSubTotal() {
            return creditSubTotal;
        }

        public void setCreditSubTotal(long creditSubTotal) {
            this.creditSubTotal = creditSubTotal;
        }

        public long getCreditSurcharge() {
            return creditSurcharge;
        }

        public void setCreditSurcharge(long creditSurcharge) {
            this.creditSurcharge = creditSurcharge;
        }

        public long getCreditGratuity() {
            return creditGratuity;
        }

        public void setCreditGratuity(long creditGratuity) {
            this.creditGratuity = creditGratuity;
        }

        public long getCreditTip() {
            return creditTip;
        }

        public void setCreditTip(long creditTip) {
            this.creditTip = creditTip;
        }

        public long getCreditDiscountAmount() {
            return creditDiscountAmount;
        }

        public void setCreditDiscountAmount(long creditDiscountAmount) {
            this.creditDiscountAmount = creditDiscountAmount;
        }

        public long getExtCreditSubTotal() {
            return extCreditSubTotal;
        }

        public void setExtCreditSubTotal(long extCreditSubTotal) {
            this.extCreditSubTotal = extCreditSubTotal;
        }

        public long getExtCreditSurcharge() {
            return extCreditSurcharge;
        }

        public void setExtCreditSurcharge(long extCreditSurcharge) {
            this.extCreditSurcharge = extCreditSurcharge;
        }

        public long getExtCreditGratuity() {
            return extCreditGratuity;
        }

        public void setExtCreditGratuity(long extCreditGratuity) {
            this.extCreditGratuity = extCreditGratuity;
        }

        public long getExtCreditTip() {
            return extCreditTip;
        }

        public void setExtCreditTip(long extCreditTip) {
            this.extCreditTip = extCreditTip;
        }

        public long getExtCreditDiscountAmount() {
            return extCreditDiscountAmount;
        }

        public void setExtCreditDiscountAmount(long extCreditDiscountAmount) {
            this.extCreditDiscountAmount = extCreditDiscountAmount;
        }

        public long getDebitSubTotal() {
            return debitSubTotal;
        }

        public void setDebitSubTotal(long debitSubTotal) {
            this.debitSubTotal = debitSubTotal;
        }

        public long getDebitGratuity() {
            return debitGratuity;
        }

        public void setDebitGratuity(long debitGratuity) {
            this.debitGratuity = debitGratuity;
        }

        public long getDebitTip() {
            return debitTip;
        }

        public void setDebitTip(long debitTip) {
            this.debitTip = debitTip;
        }

    

        public long getDebitDiscountAmount() {
            return debitDiscountAmount;
        }

        public void setDebitDiscountAmount(long debitDiscountAmount) {
            this.debitDiscountAmount = debitDiscountAmount;
        }

        public long getExtDebitSubTotal() {
            return extDebitSubTotal;
        }

        public void setExtDebitSubTotal(long extDebitSubTotal) {
            this.extDebitSubTotal = extDebitSubTotal;
        }

        public long getExtDebitGratuity() {
            return extDebitGratuity;
        }

        public void setExtDebitGratuity(long extDebitGratuity) {
            this.extDebitGratuity = extDebitGratuity;
        }

        public long getExtDebitTip() {
            return extDebitTip;
        }

        public void setExtDebitTip(long extDebitTip) {
            this.extDebitTip = extDebitTip;
        }

        public long getExtDebitDiscountAmount() {
            return extDebitDiscountAmount;
        }

        public void setExtDebitDiscountAmount(long extDebitDiscountAmount) {
            this.extDebitDiscountAmount = extDebitDiscountAmount;
        }

        public long getCouponSubTotal() {
            return couponSubTotal;
        }

        public void setCouponSubTotal(long couponSubTotal) {
            this.couponSubTotal = couponSubTotal;
        }

        public long getCouponGratuity() {
            return couponGratuity;
        }

        public void setCouponGratuity(long couponGratuity) {
            this.couponGratuity = couponGratuity;
        }

        public long getCouponTip() {
            return couponTip;
        }

        public void setCouponTip(long couponTip) {
            this.couponTip = couponTip;
        }

        public long getCheckSubTotal() {
            return checkSubTotal;
        }

        public void setCheckSubTotal(long checkSubTotal) {
            this.checkSubTotal = checkSubTotal;
        }

        public long getCheckGratuity() {
            return checkGratuity;
        }

        public void setCheckGratuity(long checkGratuity) {
            this.checkGratuity = checkGratuity;
        }

        public long getCheckTip() {
            return checkTip;
        }

        public void setCheckTip(long checkTip) {
            this.checkTip = checkTip;
        }

        public long getGiftSubTotal() {
            return giftSubTotal;
        }

        public void setGiftSubTotal(long giftSubTotal) {
            this.giftSubTotal = giftSubTotal;
        }

        public long getGiftGratuity() {
            return giftGratuity;
        }

        public void setGiftGratuity(long giftGratuity) {
            this.giftGratuity = giftGratuity;
        }

        public long getGiftTip() {
            return giftTip;
        }

        public void setGiftTip(long giftTip) {
            this.giftTip = giftTip;
        }

        public long getExtGiftSubTotal() {
            return extGiftSubTotal;
        }

        public void setExtGiftSubTotal(long extGiftSubTotal) {
            this.extGiftSubTotal = extGiftSubTotal;
        }

        public long getExtGiftGratuity() {
            return extGiftGratuity;
        }

        public void setExtGiftGratuity(long extGiftGratuity) {
            this.extGiftGratuity = extGiftGratuity;
        }

        public long getExtGiftTip() {
            return extGiftTip;
        }

        public void setExtGiftTip(long extGiftTip) {
            this.extGiftTip = extGiftTip;
        }

        public long getBillSubTotal() {
            return billSubTotal;
        }

        public void setBillSubTotal(long billSubTotal) {
            this.billSubTotal = billSubTotal;
        }

        public long getBillGratuity() {
            return billGratuity;
        }

        public void setBillGratuity(long billGratuity) {
            this.billGratuity = billGratuity;
        }

        public long getBillTip() {
            return billTip;
        }

        public void setBillTip(long billTip) {
            this.billTip = billTip;
        }

        public long getRoomChargeSubTotal() {
            return roomChargeSubTotal;
        }

        public void setRoomChargeSubTotal(long roomChargeSubTotal) {
            this.roomChargeSubTotal = roomChargeSubTotal;
        }

        public long getRoomChargeGratuity() {
            return roomChargeGratuity;
        }

        public void setRoomChargeGratuity(long roomChargeGratuity) {
            this.roomChargeGratuity = roomChargeGratuity;
        }

        public long getRoomChargeTip() {
            return roomChargeTip;
        }

        public void setRoomChargeTip(long roomChargeTip) {
            this.roomChargeTip = roomChargeTip;
        }

        public long getOnlineCreditSubTotal() {
            return onlineCreditSubTotal;
        }

        public void setOnlineCreditSubTotal(long onlineCreditSubTotal) {
            this.onlineCreditSubTotal = onlineCreditSubTotal;
        }

        public long getOnlineCreditSurcharge() {
            return onlineCreditSurcharge;
        }

        public void setOnlineCreditSurcharge(long onlineCreditSurcharge) {
            this.onlineCreditSurcharge = onlineCreditSurcharge;
        }

        public long getOnlineCreditGratuity() {
            return onlineCreditGratuity;
        }

        public void setOnlineCreditGratuity(long onlineCreditGratuity) {
            this.onlineCreditGratuity = onlineCreditGratuity;
        }

        public long getOnlineCreditTip() {
            return onlineCreditTip;
        }

        public void setOnlineCreditTip(long onlineCreditTip) {
            this.onlineCreditTip = onlineCreditTip;
        }

        public long getOnlineCreditDiscountAmount() {
            return onlineCreditDiscountAmount;
        }

        public void setOnlineCreditDiscountAmount(long onlineCreditDiscountAmount) {
            this.onlineCreditDiscountAmount = onlineCreditDiscountAmount;
        }

        public long getPlayCardSubTotal() {
            return playCardSubTotal;
        }

        public void setPlayCardSubTotal(long playCardSubTotal) {
            this.playCardSubTotal = playCardSubTotal;
        }

        public long getPlayCardGratuity() {
            return playCardGratuity;
        }

        public void setPlayCardGratuity(long playCardGratuity) {
            this.playCardGratuity = playCardGratuity;
        }

        public long getPlayCardTip() {
            return playCardTip;
        }

        public void setPlayCardTip(long playCardTip) {
            this.playCardTip = playCardTip;
        }

        public long getNosherSubTotal() {
            return nosherSubTotal;
        }

        /**
         * Takes a boxed Long and stores 0 for null, so a missing key in a divideByKey result
         * becomes 0 for the Nosher fields.
         */
        public void setNosherSubTotal(Long nosherSubTotal) {
            this.nosherSubTotal = nosherSubTotal == null ? 0 : nosherSubTotal;
        }

        public long getNosherGratuity() {
            return nosherGratuity;
        }

        public void setNosherGratuity(Long nosherGratuity) {
            this.nosherGratuity = nosherGratuity == null ? 0 : nosherGratuity;
        }

        public long getNosherTip() {
            return nosherTip;
        }

        public void setNosherTip(Long nosherTip) {
            this.nosherTip = nosherTip == null ? 0 : nosherTip;
        }

        public long getOtherSubTotal() {
            return otherSubTotal;
        }

        public void setOtherSubTotal(long otherSubTotal) {
            this.otherSubTotal = otherSubTotal;
        }

        public long getOtherGratuity() {
            return otherGratuity;
        }

        public void setOtherGratuity(long otherGratuity) {
            this.otherGratuity = otherGratuity;
        }

        public long getOtherTip() {
            return otherTip;
        }

        public void setOtherTip(long otherTip) {
            this.otherTip = otherTip;
        }

        public long getGratuityTaxAmount() {
            return gratuityTaxAmount;
        }

        public void setGratuityTaxAmount(long gratuityTaxAmount) {
            this.gratuityTaxAmount = gratuityTaxAmount;
        }

        public long getDeliveryCharges() {
            return deliveryCharges;
        }

        public void setDeliveryCharges(long deliveryCharges) {
            this.deliveryCharges = deliveryCharges;
        }

        public long getCalculatedCashOutAmount() {
            return calculatedCashOutAmount;
        }

        public void setCalculatedCashOutAmount(long calculatedCashOutAmount) {
            this.calculatedCashOutAmount = calculatedCashOutAmount;
        }

        /**
         * Field-by-field difference with both cash groups included. The result's expected cash is
         * 0.
         */
        public CashInOutTotals minus(CashInOutTotals t) {
            return minus(t, true, true); // Normal; include this in totals
        }


        /**
         * includeCash controls cash subtotal, gratuity and tip, and includeCashDrawer controls the
         * in-drawer gratuity and tip. With includeCash false and a cash subtotal of 800, 800 stays
         * even if t has 300.
         */
        public CashInOutTotals minus(CashInOutTotals t, boolean includeCash, boolean includeCashDrawer) {
            CashInOutTotals c = new CashInOutTotals();
            c.setCashSubTotal(cashSubTotal - (includeCash ? t.getCashSubTotal() : 0));
            c.setCashGratuity(cashGratuity - (includeCash ? t.getCashGratuity() : 0));
            c.setCashGratuityInCashDrawer(cashGratuityInCashDrawer - (includeCashDrawer ? t.getCashGratuityInCashDrawer() : 0));
            c.setCashTip(cashTip - (includeCash ? t.getCashTip() : 0));
            c.setCashTipInCashDrawer(cashTipInCashDrawer - (includeCashDrawer ? t.getCashTipInCashDrawer() : 0));
            c.setNonCashSubTotal(nonCashSubTotal - t.getNonCashSubTotal());
            c.setNonCashSurcharge(nonCashSurcharge - t.getNonCashSurcharge());
            c.setNonCashGratuity(nonCashGratuity - t.getNonCashGratuity());
            c.setNonCashTip(nonCashTip - t.getNonCashTip());
            c.setNonCashDiscountAmount(nonCashDiscountAmount - t.getNonCashDiscountAmount());
            c.setCreditSubTotal(creditSubTotal - t.getCreditSubTotal());
            c.setCreditSurcharge(creditSurcharge - t.getCreditSurcharge());
            c.setCreditGratuity(creditGratuity - t.getCreditGratuity());
            c.setCreditTip(creditTip - t.getCreditTip());
            c.setCreditDiscountAmount(creditDiscountAmount - t.getCreditDiscountAmount());
            c.setExtCreditSubTotal(extCreditSubTotal - t.getExtCreditSubTotal());
            c.setExtCreditSurcharge(extCreditSurcharge - t.getExtCreditSurcharge());
            c.setExtCreditGratuity(extCreditGratuity - t.getExtCreditGratuity());
            c.setExtCreditTip(extCreditTip - t.getExtCreditTip());
            c.setExtCreditDiscountAmount(extCreditDiscountAmount - t.getExtCreditDiscountAmount());
            c.setDebitSubTotal(debitSubTotal - t.getDebitSubTotal());
            c.setDebitGratuity(debitGratuity - t.getDebitGratuity());
            c.setDebitTip(debitTip - t.getDebitTip());
            c.setDebitDiscountAmount(debitDiscountAmount - t.getDebitDiscountAmount());
            c.setExtDebitSubTotal(extDebitSubTotal - t.getExtDebitSubTotal());
            c.setExtDebitGratuity(extDebitGratuity - t.getExtDebitGratuity());
            c.setExtDebitTip(extDebitTip - t.getExtDebitTip());
            c.setExtDebitDiscountAmount(extDebitDiscountAmount - t.getExtDebitDiscountAmount());
            c.setCouponSubTotal(couponSubTotal - t.getCouponSubTotal());
            c.setCouponGratuity(couponGratuity - t.getCouponGratuity());
            c.setCouponTip(couponTip - t.getCouponTip());
            c.setCheckSubTotal(checkSubTotal - t.getCheckSubTotal());
            c.setCheckGratuity(checkGratuity - t.getCheckGratuity());
            c.setCheckTip(checkTip - t.getCheckTip());
            c.setGiftSubTotal(giftSubTotal - t.getGiftSubTotal());
            c.setGiftGratuity(giftGratuity - t.getGiftGratuity());
            c.setGiftTip(giftTip - t.getGiftTip());
            c.setExtGiftSubTotal(extGiftSubTotal - t.getExtGiftSubTotal());
            c.setExtGiftGratuity(extGiftGratuity - t.getExtGiftGratuity());
            c.setExtGiftTip(extGiftTip - t.getExtGiftTip());
            c.setBillSubTotal(billSubTotal - t.getBillSubTotal());
            c.setBillGratuity(billGratuity - t.getBillGratuity());
            c.setBillTip(billTip - t.getBillTip());
            c.setRoomChargeSubTotal(roomChargeSubTotal - t.getRoomChargeSubTotal());
            c.setRoomChargeGratuity(roomChargeGratuity - t.getRoomChargeGratuity());
            c.setRoomChargeTip(roomChargeTip - t.getRoomChargeTip());
            c.setOnlineCreditSubTotal(onlineCreditSubTotal - t.getOnlineCreditSubTotal());
            c.setOnlineCreditSurcharge(onlineCreditSurcharge - t.getOnlineCreditSurcharge());
            c.setOnlineCreditGratuity(onlineCreditGratuity - t.getOnlineCreditGratuity());
            c.setOnlineCreditTip(onlineCreditTip - t.getOnlineCreditTip());
            c.setOnlineCreditDiscountAmount(onlineCreditDiscountAmount - t.getOnlineCreditDiscountAmount());
            c.setPlayCardSubTotal(playCardSubTotal - t.getPlayCardSubTotal());
            c.setPlayCardGratuity(playCardGratuity - t.getPlayCardGratuity());
            c.setPlayCardTip(playCardTip - t.getPlayCardTip());
            c.setNosherSubTotal(nosherSubTotal - t.getNosherSubTotal());
            c.setNosherGratuity(nosherGratuity - t.getNosherGratuity());
            c.setNosherTip(nosherTip - t.getNosherTip());
            c.setOtherSubTotal(otherSubTotal - t.getOtherSubTotal());
            c.setOtherGratuity(otherGratuity - t.getOtherGratuity());
            c.setOtherTip(otherTip - t.getOtherTip());
            c.setGratuityTaxAmount(gratuityTaxAmount - t.getGratuityTaxAmount());
            c.setDeliveryCharges(deliveryCharges - t.getDeliveryCharges());
            return c;
        }

        /**
         * Field-by-field sum with both cash groups included. The result's expected cash is 0.
         */
        public CashInOutTotals plus(CashInOutTotals t) {
            return plus(t, true, true); // Normal include this in totals
        }
        
        /**
         * The flags work as in minus. With includeCashDrawer false, the in-drawer gratuity and tip
         * keep this object's values.
         */
        public CashInOutTotals plus(CashInOutTotals t, boolean includeCash, boolean includeCashDrawer) {
            CashInOutTotals c = new CashInOutTotals();
            c.setCashSubTotal(cashSubTotal + (includeCash ? t.getCashSubTotal() : 0));
            c.setCashGratuity(cashGratuity + (includeCash ? t.getCashGratuity() : 0));
            c.setCashGratuityInCashDrawer(cashGratuityInCashDrawer + (includeCashDrawer ? t.getCashGratuityInCashDrawer() : 0));
            c.setCashTip(cashTip + (includeCash ? t.getCashTip() : 0));
            c.setCashTipInCashDrawer(cashTipInCashDrawer + (includeCashDrawer ? t.getCashTipInCashDrawer() : 0));
            c.setNonCashSubTotal(nonCashSubTotal + t.getNonCashSubTotal());
            c.setNonCashSurcharge(nonCashSurcharge + t.getNonCashSurcharge());
            c.setNonCashGratuity(nonCashGratuity + t.getNonCashGratuity());
            c.setNonCashTip(nonCashTip + t.getNonCashTip());
            c.setNonCashDiscountAmount(nonCashDiscountAmount + t.getNonCashDiscountAmount());
            c.setCreditSubTotal(creditSubTotal + t.getCreditSubTotal());
            c.setCreditSurcharge(creditSurcharge + t.getCreditSurcharge());
            c.setCreditGratuity(creditGratuity + t.getCreditGratuity());
            c.setCreditTip(creditTip + t.getCreditTip());
            c.setCreditDiscountAmount(creditDiscountAmount + t.getCreditDiscountAmount());
            c.setExtCreditSubTotal(extCreditSubTotal + t.getExtCreditSubTotal());
            c.setExtCreditSurcharge(extCreditSurcharge + t.getExtCreditSurcharge());
            c.setExtCreditGratuity(extCreditGratuity + t.getExtCreditGratuity());
            c.setExtCreditTip(extCreditTip + t.getExtCreditTip());
            c.setExtCreditDiscountAmount(extCreditDiscountAmount + t.getExtCreditDiscountAmount());
            c.setDebitSubTotal(debitSubTotal + t.getDebitSubTotal());
            c.setDebitGratuity(debitGratuity + t.getDebitGratuity());
            c.setDebitTip(debitTip + t.getDebitTip());
            c.setDebitDiscountAmount(debitDiscountAmount + t.getDebitDiscountAmount());
            c.setExtDebitSubTotal(extDebitSubTotal + t.getExtDebitSubTotal());
            c.setExtDebitGratuity(extDebitGratuity + t.getExtDebitGratuity());
            c.setExtDebitTip(extDebitTip + t.getExtDebitTip());
            c.setExtDebitDiscountAmount(extDebitDiscountAmount + t.getExtDebitDiscountAmount());
            c.setCouponSubTotal(couponSubTotal + t.getCouponSubTotal());
            c.setCouponGratuity(couponGratuity + t.getCouponGratuity());
            c.setCouponTip(couponTip + t.getCouponTip());
            c.setCheckSubTotal(checkSubTotal + t.getCheckSubTotal());
            c.setCheckGratuity(checkGratuity + t.getCheckGratuity());
            c.setCheckTip(checkTip + t.getCheckTip());
            c.setGiftSubTotal(giftSubTotal + t.getGiftSubTotal());
            c.setGiftGratuity(giftGratuity + t.getGiftGratuity());
            c.setGiftTip(giftTip + t.getGiftTip());
            c.setExtGiftSubTotal(extGiftSubTotal + t.getExtGiftSubTotal());
            c.setExtGiftGratuity(extGiftGratuity + t.getExtGiftGratuity());
            c.setExtGiftTip(extGiftTip + t.getExtGiftTip());
            c.setBillSubTotal(billSubTotal + t.getBillSubTotal());
            c.setBillGratuity(billGratuity + t.getBillGratuity());
            c.setBillTip(billTip + t.getBillTip());
            c.setRoomChargeSubTotal(roomChargeSubTotal + t.getRoomChargeSubTotal());
            c.setRoomChargeGratuity(roomChargeGratuity + t.getRoomChargeGratuity());
            c.setRoomChargeTip(roomChargeTip + t.getRoomChargeTip());
            c.setOnlineCreditSubTotal(onlineCreditSubTotal + t.getOnlineCreditSubTotal());
            c.setOnlineCreditSurcharge(onlineCreditSurcharge + t.getOnlineCreditSurcharge());
            c.setOnlineCreditGratuity(onlineCreditGratuity + t.getOnlineCreditGratuity());
            c.setOnlineCreditTip(onlineCreditTip + t.getOnlineCreditTip());
            c.setOnlineCreditDiscountAmount(onlineCreditDiscountAmount + t.getOnlineCreditDiscountAmount());
            c.setPlayCardSubTotal(playCardSubTotal + t.getPlayCardSubTotal());
            c.setPlayCardGratuity(playCardGratuity + t.getPlayCardGratuity());
            c.setPlayCardTip(playCardTip + t.getPlayCardTip());
            c.setNosherSubTotal(nosherSubTotal + t.getNosherSubTotal());
            c.setNosherGratuity(nosherGratuity + t.getNosherGratuity());
            c.setNosherTip(nosherTip + t.getNosherTip());
            c.setOtherSubTotal(otherSubTotal + t.getOtherSubTotal());
            c.setOtherGratuity(otherGratuity + t.getOtherGratuity());
            c.setOtherTip(otherTip + t.getOtherTip());
            c.setGratuityTaxAmount(gratuityTaxAmount + t.getGratuityTaxAmount());
            c.setDeliveryCharges(deliveryCharges + t.getDeliveryCharges());
            return c;
        }
        
        /**
         * Splits each figure separately across the keys through CashInOut.divideByKey, so each
         * field's remainder goes to the last key. Weights {a=1, b=2} split a tip of 300 into 100
         * and 200. Expected cash stays 0.
         */
        public static CashInOutTotals divideByKey(CashInOutTotals totals, TreeMap<? extends Object, Long> keys, Object key) {
            CashInOutTotals t = new CashInOutTotals();
            t.setCashSubTotal(CashInOut.divideByKey(keys, totals.getCashSubTotal()).get(key));
            t.setCashGratuity(CashInOut.divideByKey(keys, totals.getCashGratuity()).get(key));
            t.setCashGratuityInCashDrawer(CashInOut.divideByKey(keys, totals.getCashGratuityInCashDrawer()).get(key));
            t.setCashTip(CashInOut.divideByKey(keys, totals.getCashTip()).get(key));
            t.setCashTipInCashDrawer(CashInOut.divideByKey(keys, totals.getCashTipInCashDrawer()).get(key));
            t.setNonCashSubTotal(CashInOut.divideByKey(keys, totals.getNonCashSubTotal()).get(key));
            t.setNonCashSurcharge(CashInOut.divideByKey(keys, totals.getNonCashSurcharge()).get(key));
            t.setNonCashGratuity(CashInOut.divideByKey(keys, totals.getNonCashGratuity()).get(key));
            t.setNonCashTip(CashInOut.divideByKey(keys, totals.getNonCashTip()).get(key));
            t.setNonCashDiscountAmount(CashInOut.divideByKey(keys, totals.getNonCashDiscountAmount()).get(key));
            t.setCreditSubTotal(CashInOut.divideByKey(keys, totals.getCreditSubTotal()).get(key));
            t.setCreditSurcharge(CashInOut.divideByKey(keys, totals.getCreditSurcharge()).get(key));
            t.setCreditGratuity(CashInOut.divideByKey(keys, totals.getCreditGratuity()).get(key));
            t.setCreditTip(CashInOut.divideByKey(keys, totals.getCreditTip()).get(key));
            t.setCreditDiscountAmount(CashInOut.divideByKey(keys, totals.getCreditDiscountAmount()).get(key));
            t.setExtCreditSubTotal(CashInOut.divideByKey(keys, totals.getExtCreditSubTotal()).get(key));
            t.setExtCreditSurcharge(CashInOut.divideByKey(keys, totals.getExtCreditSurcharge()).get(key));
            t.setExtCreditGratuity(CashInOut.divideByKey(keys, totals.getExtCreditGratuity()).get(key));
            t.setExtCreditTip(CashInOut.divideByKey(keys, totals.getExtCreditTip()).get(key));
            t.setExtCreditDiscountAmount(CashInOut.divideByKey(keys, totals.getExtCreditDiscountAmount()).get(key));
            t.setDebitSubTotal(CashInOut.divideByKey(keys, totals.getDebitSubTotal()).get(key));
            t.setDebitGratuity(CashInOut.divideByKey(keys, totals.getDebitGratuity()).get(key));
            t.setDebitTip(CashInOut.divideByKey(keys, totals.getDebitTip()).get(key));
            t.setDebitDiscountAmount(CashInOut.divideByKey(keys, totals.getDebitDiscountAmount()).get(key));
            t.setExtDebitSubTotal(CashInOut.divideByKey(keys, totals.getExtDebitSubTotal()).get(key));
            t.setExtDebitGratuity(CashInOut.divideByKey(keys, totals.getExtDebitGratuity()).get(key));
            t.setExtDebitTip(CashInOut.divideByKey(keys, totals.getExtDebitTip()).get(key));
            t.setExtDebitDiscountAmount(CashInOut.divideByKey(keys, totals.getExtDebitDiscountAmount()).get(key));
            t.setCouponSubTotal(CashInOut.divideByKey(keys, totals.getCouponSubTotal()).get(key));
            t.setCouponGratuity(CashInOut.divideByKey(keys, totals.getCouponGratuity()).get(key));
            t.setCouponTip(CashInOut.divideByKey(keys, totals.getCouponTip()).get(key));
            t.setCheckSubTotal(CashInOut.divideByKey(keys, totals.getCheckSubTotal()).get(key));
            t.setCheckGratuity(CashInOut.divideByKey(keys, totals.getCheckGratuity()).get(key));
            t.setCheckTip(CashInOut.divideByKey(keys, totals.getCheckTip()).get(key));
            t.setGiftSubTotal(CashInOut.divideByKey(keys, totals.getGiftSubTotal()).get(key));
            t.setGiftGratuity(CashInOut.divideByKey(keys, totals.getGiftGratuity()).get(key));
            t.setGiftTip(CashInOut.divideByKey(keys, totals.getGiftTip()).get(key));
            t.setExtGiftSubTotal(CashInOut.divideByKey(keys, totals.getExtGiftSubTotal()).get(key));
            t.setExtGiftGratuity(CashInOut.divideByKey(keys, totals.getExtGiftGratuity()).get(key));
            t.setExtGiftTip(CashInOut.divideByKey(keys, totals.getExtGiftTip()).get(key));
            t.setBillSubTotal(CashInOut.divideByKey(keys, totals.getBillSubTotal()).get(key));
            t.setBillGratuity(CashInOut.divideByKey(keys, totals.getBillGratuity()).get(key));
            t.setBillTip(CashInOut.divideByKey(keys, totals.getBillTip()).get(key));
            t.setRoomChargeSubTotal(CashInOut.divideByKey(keys, totals.getRoomChargeSubTotal()).get(key));
            t.setRoomChargeGratuity(CashInOut.divideByKey(keys, totals.getRoomChargeGratuity()).get(key));
            t.setRoomChargeTip(CashInOut.divideByKey(keys, totals.getRoomChargeTip()).get(key));
            t.setOnlineCreditSubTotal(CashInOut.divideByKey(keys, totals.getOnlineCreditSubTotal()).get(key));
            t.setOnlineCreditSurcharge(CashInOut.divideByKey(keys, totals.getOnlineCreditSurcharge()).get(key));
            t.setOnlineCreditGratuity(CashInOut.divideByKey(keys, totals.getOnlineCreditGratuity()).get(key));
            t.setOnlineCreditTip(CashInOut.divideByKey(keys, totals.getOnlineCreditTip()).get(key));
            t.setOnlineCreditDiscountAmount(CashInOut.divideByKey(keys, totals.getOnlineCreditDiscountAmount()).get(key));
            t.setPlayCardSubTotal(CashInOut.divideByKey(keys, totals.getPlayCardSubTotal()).get(key));
            t.setPlayCardGratuity(CashInOut.divideByKey(keys, totals.getPlayCardGratuity()).get(key));
            t.setPlayCardTip(CashInOut.divideByKey(keys, totals.getPlayCardTip()).get(key));
            t.setNosherSubTotal(CashInOut.divideByKey(keys, totals.getNosherSubTotal()).get(key));
            t.setNosherGratuity(CashInOut.divideByKey(keys, totals.getNosherGratuity()).get(key));
            t.setNosherTip(CashInOut.divideByKey(keys, totals.getNosherTip()).get(key));
            t.setOtherSubTotal(CashInOut.divideByKey(keys, totals.getOtherSubTotal()).get(key));
            t.setOtherGratuity(CashInOut.divideByKey(keys, totals.getOtherGratuity()).get(key));
            t.setOtherTip(CashInOut.divideByKey(keys, totals.getOtherTip()).get(key));
            t.setGratuityTaxAmount(CashInOut.divideByKey(keys, totals.getGratuityTaxAmount()).get(key));
            t.setDeliveryCharges(CashInOut.divideByKey(keys, totals.getDeliveryCharges()).get(key));
            return t;
        }
        
        /**
         * Zeroes subtotals and surcharges. Gratuity, tip, discount, gratuity tax, delivery charges
         * and expected cash are kept.
         */
        public static void resetSubTotalsAndSurcharges(CashInOutTotals totals) {
            totals.setCashSubTotal(0l);
            totals.setNonCashSubTotal(0l);
            totals.setNonCashSurcharge(0l);
            totals.setCreditSubTotal(0l);
            totals.setCreditSurcharge(0l);
            totals.setExtCreditSubTotal(0l);
            totals.setExtCreditSurcharge(0l);
            totals.setDebitSubTotal(0l);
            totals.setExtDebitSubTotal(0l);
            totals.setCouponSubTotal(0l);
            totals.setCheckSubTotal(0l);
            totals.setGiftSubTotal(0l);
            totals.setExtGiftSubTotal(0l);
            totals.setBillSubTotal(0l);
            totals.setRoomChargeSubTotal(0l);
            totals.setOnlineCreditSubTotal(0l);
            totals.setOnlineCreditSurcharge(0l);
            totals.setPlayCardSubTotal(0l);
            totals.setNosherSubTotal(0l);
            totals.setOtherSubTotal(0l);        
        }
        
        /**
         * Zeroes gratuity, tip, discount, gratuity tax and delivery charges. Subtotals, surcharges
         * and expected cash are kept.
         */
        public static void resetTipAndGratuity(CashInOutTotals totals) {
            totals.setCashGratuity(0l);
            totals.setCashGratuityInCashDrawer(0l);
            totals.setCashTip(0l);
            totals.setCashTipInCashDrawer(0l);
            totals.setNonCashGratuity(0l);
            totals.setNonCashTip(0l);
            totals.setNonCashDiscountAmount(0l);
            totals.setCreditGratuity(0l);
            totals.setCreditTip(0l);
            totals.setCreditDiscountAmount(0l);
            totals.setExtCreditGratuity(0l);
            totals.setExtCreditTip(0l);
            totals.setExtCreditDiscountAmount(0l);
            totals.setDebitGratuity(0l);
            totals.setDebitTip(0l);
            totals.setDebitDiscountAmount(0l);
            totals.setExtDebitGratuity(0l);
            totals.setExtDebitTip(0l);
            totals.setExtDebitDiscountAmount(0l);
            totals.setCouponGratuity(0l);
            totals.setCouponTip(0l);
            totals.setCheckGratuity(0l);
            totals.setCheckTip(0l);
            totals.setGiftGratuity(0l);
            totals.setGiftTip(0l);
            totals.setExtGiftGratuity(0l);
            totals.setExtGiftTip(0l);
            totals.setBillGratuity(0l);
            totals.setBillTip(0l);
            totals.setRoomChargeGratuity(0l);
            totals.setRoomChargeTip(0l);
            totals.setOnlineCreditGratuity(0l);
            totals.setOnlineCreditTip(0l);
            totals.setOnlineCreditDiscountAmount(0l);
            totals.setPlayCardGratuity(0l);
            totals.setPlayCardTip(0l);
            totals.setNosherGratuity(0l);
            totals.setNosherTip(0l);
            totals.setOtherGratuity(0l);
            totals.setOtherTip(0l);
            totals.setGratuityTaxAmount(0l);
            totals.setDeliveryCharges(0l);
        }
        
        /**
         * Compares every per-type figure but not calculatedCashOutAmount. The setter for stored
         * totals checks that amount separately.
         */
        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof CashInOutTotals)) {
                return false;
            }
            CashInOutTotals that = (CashInOutTotals) object;
            return this.cashSubTotal == that.cashSubTotal
                    && this.cashGratuity == that.cashGratuity
                    && this.cashGratuityInCashDrawer == that.cashGratuityInCashDrawer
                    && this.cashTip == that.cashTip
                    && this.cashTipInCashDrawer == that.cashTipInCashDrawer
                    &&this.nonCashSubTotal == that.nonCashSubTotal
                    && this.nonCashSurcharge == that.nonCashSurcharge
                    && this.nonCashGratuity == that.nonCashGratuity
                    && this.nonCashTip == that.nonCashTip
                    && this.nonCashDiscountAmount == that.nonCashDiscountAmount
                    && this.creditSubTotal == that.creditSubTotal
                    && this.creditSurcharge == that.creditSurcharge
                    && this.creditGratuity == that.creditGratuity
                    && this.creditTip == that.creditTip
                    && this.creditDiscountAmount == that.creditDiscountAmount
                    && this.extCreditSubTotal == that.extCreditSubTotal
                    && this.extCreditSurcharge == that.extCreditSurcharge
                    && this.extCreditGratuity == that.extCreditGratuity
                    && this.extCreditTip == that.extCreditTip
                    && this.extCreditDiscountAmount == that.extCreditDiscountAmount
                    && this.debitSubTotal == that.debitSubTotal
                    && this.debitGratuity == that.debitGratuity
                    && this.debitTip == that.debitTip
                    && this.debitDiscountAmount == that.debitDiscountAmount
                    && this.extDebitSubTotal == that.extDebitSubTotal
                    && this.extDebitGratuity == that.extDebitGratuity
                    && this.extDebitTip == that.extDebitTip
                    && this.extDebitDiscountAmount == that.extDebitDiscountAmount
                    && this.couponSubTotal == that.couponSubTotal
                    && this.couponGratuity == that.couponGratuity
                    && this.couponTip == that.couponTip
                    && this.checkSubTotal == that.checkSubTotal
                    && this.checkGratuity == that.checkGratuity
                    && this.checkTip == that.checkTip
                    && this.giftSubTotal == that.giftSubTotal
                    && this.giftGratuity == that.giftGratuity
                    && this.giftTip == that.giftTip
                    && this.extGiftSubTotal == that.extGiftSubTotal
                    && this.extGiftGratuity == that.extGiftGratuity
                    && this.extGiftTip == that.extGiftTip
                    && this.billSubTotal == that.billSubTotal
                    && this.billGratuity == that.billGratuity
                    && this.billTip == that.billTip
                    && this.roomChargeSubTotal == that.roomChargeSubTotal
                    && this.roomChargeGratuity == that.roomChargeGratuity
                    && this.roomChargeTip == that.roomChargeTip
                    && this.onlineCreditSubTotal == that.onlineCreditSubTotal
                    && this.onlineCreditSurcharge == that.onlineCreditSurcharge
                    && this.onlineCreditGratuity == that.onlineCreditGratuity
                    && this.onlineCreditTip == that.onlineCreditTip
                    && this.onlineCreditDiscountAmount == that.onlineCreditDiscountAmount
                    && this.playCardSubTotal == that.playCardSubTotal
                    && this.playCardGratuity == that.playCardGratuity
                    && this.playCardTip == that.playCardTip
                    && this.nosherSubTotal == that.nosherSubTotal
                    && this.nosherGratuity == that.nosherGratuity
                    && this.nosherTip == that.nosherTip
                    && this.otherSubTotal == that.otherSubTotal
                    && this.otherGratuity == that.otherGratuity
                    && this.otherTip == that.otherTip
                    && this.gratuityTaxAmount == that.gratuityTaxAmount
                    && this.deliveryCharges == that.deliveryCharges;
        }
    }
}
