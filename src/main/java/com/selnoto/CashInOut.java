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

public class CashInOut extends SerializableAdapter {
    public static final CalculatedCashInOutTotals ZERO_CALCULATED_TOTALS = new CalculatedCashInOutTotals();
    public static final CashInOutTotals ZERO_TOTALS = new CashInOutTotals();
    public static final ForeignCurrencyCashOutTotals ZERO_FOREIGN_CURRENCY_TOTALS = new ForeignCurrencyCashOutTotals();
    protected Store store;
    protected User user;
    protected long batchId;
    
    protected CashDrawer cashDrawer;
    
    protected long cashInAmount;
    protected Date cashInDate;
    protected Terminal cashInTerminal;
    protected User cashInForcedBy;
    protected TreeMap<Long, Integer> cashInBreakDown;
    
    protected int cashOutCount;
    protected long cashOutAmount;
    protected Date cashOutDate;
    protected Terminal cashOutTerminal;
    protected User cashOutForcedBy;
    protected TreeMap<String, TreeMap<Long, Integer>> cashOutBreakDown;
    protected TreeMap<String, TreeMap<Long, Integer>> cashOutRecoverShortageBreakDown;
    protected CashInOutTotals totals;
    protected CashInOutTotals adjustmentTotals;
    protected CashInOutTotals selectionCreatorTotals;
    protected CashInOutTotals selectionCreatorAdjustmentTotals;
    protected TreeMap<String, ForeignCurrencyCashOutTotals> foreignCurrencyTotals;
    protected TreeMap<String, Long> adjustmentForeignCurrencyTendered;
    protected boolean paymentsByOrderCreator;
    protected boolean gratuityAndTipBySelectionCreator;
    protected Hashtable<String, String> paymentsSubTotal;
    protected Hashtable<String, String> paymentsGratuityAndTip;
    protected TreeMap<String, Vector<CashInOutPettyCash>> pettyCash;
    protected String tipPoolRemoteId;
    protected String tipPoolName;
    protected long tipPoolCashTipTotal;
    protected int tipPoolWeight;
    protected boolean tipPoolTimeBased;
    protected String tipPoolTimeBasedGroup;
    
    protected long creditCardDiscountRate;
    protected long onlineCreditCardDiscountRate;
    protected long debitCardDiscountRate;
    protected String currencyCode;
    protected boolean roundCashDue;
    
    protected String attendanceRemoteId;
    
    protected boolean cashInBreakDownSerialized;
    protected boolean cashOutBreakDownSerialized;
    protected boolean cashOutRecoverShortageBreakDownSerialized ;
    
    protected transient TipPool tipPool;
    protected transient TimeBasedTipPool timeBasedTipPool;
    
    /**
     * Every collection and totals object is created here, so read, write and the mutators can use
     * them without null checks. The serialized flags start true so a new record reports no
     * breakdown as new until one is changed.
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
        // These three flags are cleared by the breakdown mutators and are never set back to true
        // within this class.
        this.cashInBreakDownSerialized = true;
        this.cashOutBreakDownSerialized = true;
        this.cashOutRecoverShortageBreakDownSerialized = true;
    }

    public CashInOut(Store store, long id) {
        this();
        // Must run after this() so the store's parameters and rates replace the constructor
        // defaults.
        setStore(store);
        this.id = id;
    }

    public CashInOut(Store store, User user, long batchId) {
        this();
        setStore(store);
        this.user = user;
        this.batchId = batchId;
    }

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        // The setters called below set updated to true whenever they change a field. The value
        // read here can only be raised by the rest of read, never lowered.
        super.read(factory, map);
        setUpdated(factory.getBoolean(map, "updated"));
        // The store is assigned directly rather than through setStore. That keeps the store's
        // current parameters and rates from overwriting the values this record persisted, which
        // are read further down.
        store = factory.get(Store.class, factory.getLong(map, "store"), factory.getString(map, "@url"));        
        setUser(factory.get(User.class, factory.getLong(map, "user"), factory.getString(map, "@url")));
        setBatchId(factory.getLong(map, "batchId"));
        // A drawer id that does not resolve aborts the whole read. By contrast, a missing user,
        // terminal or forced-by user is silently skipped because their setters ignore null.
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
        if(map.get("cashInBreakDown") != null) {
            TreeMap<Long, Integer> cashInBreakDownMap = new TreeMap<Long, Integer>();
            // Keys are denominations and values are counts, both stored as decimal strings. A
            // malformed entry throws NumberFormatException and aborts the read.
            for(Map.Entry<String, String> entry : ((Map<String, String>)map.get("cashInBreakDown")).entrySet()) {
                cashInBreakDownMap.put(Long.parseLong(entry.getKey()), Integer.parseInt(entry.getValue()));
            }
            // setCashInBreakDown clears the serialized flag, so a freshly read non-empty breakdown
            // reports isCashInBreakDownNew as true.
            setCashInBreakDown(cashInBreakDownMap);
        }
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
        if(map.get("cashOutBreakDown") != null) {
            for(Map.Entry<String, Map<String, String>> entry : ((Map<String, Map<String, String>>)map.get("cashOutBreakDown")).entrySet()) {
                TreeMap<Long, Integer> cashOutBreakDownMap = new TreeMap<Long, Integer>();
                for(Map.Entry<String, String> cashOutBreakDownValue : entry.getValue().entrySet()) {
                    cashOutBreakDownMap.put(Long.parseLong(cashOutBreakDownValue.getKey()), Integer.parseInt(cashOutBreakDownValue.getValue()));
                }                
                // Entries are merged into the existing per-currency map keyed by currency code. A
                // code already present is replaced, not summed.
                cashOutBreakDown.put(entry.getKey(), cashOutBreakDownMap);
            }
        }
        if(map.get("cashOutRecoverShortageBreakDown") != null) {
            for(Map.Entry<String, Map<String, String>> entry : ((Map<String, Map<String, String>>)map.get("cashOutRecoverShortageBreakDown")).entrySet()) {
                TreeMap<Long, Integer> cashOutRecoverShortageBreakDownMap = new TreeMap<Long, Integer>();
                for(Map.Entry<String, String> cashOutRecoverShortageBreakDownValue : entry.getValue().entrySet()) {
                    cashOutRecoverShortageBreakDownMap.put(Long.parseLong(cashOutRecoverShortageBreakDownValue.getKey()), Integer.parseInt(cashOutRecoverShortageBreakDownValue.getValue()));
                }                
                cashOutRecoverShortageBreakDown.put(entry.getKey(), cashOutRecoverShortageBreakDownMap);
            }
        }
        
        // Totals, foreign totals and tendered adjustments are only read when a cash-out date is
        // present, yet write always emits the four totals maps. A record without a cash-out date
        // therefore keeps the constructor's empty totals after a round trip.
        if(map.get("cashOutDate") != null) {
            totals.read(factory, (Map<String, String>)map.get("totals"));
            adjustmentTotals.read(factory, (Map<String, String>)map.get("adjustmentTotals"));
            selectionCreatorTotals.read(factory, (Map<String, String>)map.get("selectionCreatorTotals"));
            selectionCreatorAdjustmentTotals.read(factory, (Map<String, String>)map.get("selectionCreatorAdjustmentTotals"));
            if(map.get("foreignCurrencyTotals") != null) {
                // The cast is to HashMap, not Map, so any other map implementation here fails with
                // ClassCastException.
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
        if(map.get("pettyCash") != null) {
            // The outer grouping keys are discarded here, and all entries are passed on as one
            // flat list.
            ArrayList<CashInOutPettyCash> pettyCashList = new ArrayList<CashInOutPettyCash>();
            for(Map.Entry<String, List<Map<String, String>>> pettyCashMap : ((Map<String, List<Map<String, String>>>)map.get("pettyCash")).entrySet()) {
                for(Map<String, String> pcMap : pettyCashMap.getValue()) {
                    pettyCashList.add(factory.create(CashInOutPettyCash.class, pcMap));
                }                
            }
            setPettyCash(pettyCashList);
        }
        // The tip pool fields are only read when a remote id is present, mirroring write. Without
        // one they keep their defaults, including tipPoolTimeBased from the store.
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
        setCurrencyCode((String)map.get("currencyCode"));
        setRoundCashDue(factory.getBoolean(map, "roundCashDue"));
        setAttendanceRemoteId((String)map.get("attendanceRemoteId"));
        // Two backfill passes. First every foreign currency code gets a zero totals entry. Then
        // every totals entry, including those just added, gets a zero tendered adjustment. Keep
        // this order, or the codes added by the first pass would be missing an adjustment entry.
        for(String currencyCode : getForeignCurrencyCodes()) {
            if(getForeignCurrencyTotals(currencyCode) == null) {
                setForeignCurrencyCashOutTotals(currencyCode, new ForeignCurrencyCashOutTotals());
            }
        }
        for(String currencyCode : foreignCurrencyTotals.keySet()) {
            if(getAdjustmentForeignCurrencyTendered(currencyCode) == null) {
                setAdjustmentForeignCurrencyTendered(currencyCode, 0L);
            }
        }
    }

    @Override
    public Map write(MappingFactory factory, boolean children) { 
        Map map = super.write(factory, children);
        factory.put(map, "updated", isUpdated());
        // The store and user must be set before write, since their ids are read without a null
        // check.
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
        // An empty breakdown is omitted and read then leaves the constructor's empty map. Nested
        // maps below are omitted the same way.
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
        map.put("totals", totals.write(factory, children));
        map.put("adjustmentTotals", adjustmentTotals.write(factory, children));
        map.put("selectionCreatorTotals", selectionCreatorTotals.write(factory, children));
        map.put("selectionCreatorAdjustmentTotals", selectionCreatorAdjustmentTotals.write(factory, children));
        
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
        if(!paymentsSubTotal.isEmpty()) {
            // A HashMap copy is written, so later changes to the Hashtable do not reach the
            // written map.
            map.put("paymentsSubTotal", new HashMap<String, String>(paymentsSubTotal));
        }
        if(!paymentsGratuityAndTip.isEmpty()) {
            map.put("paymentsGratuityAndTip", new HashMap<String, String>(paymentsGratuityAndTip));
        }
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
    
    private void setStore(Store store) {
        this.store = store;
        if(store != null) {
            // Boolean.parseBoolean returns false for a missing (null) parameter. A store without
            // PAYMENTS_BY_ORDER_CREATOR therefore turns the constructor's true default into false.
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

    public void setUser(User user) {
        // Null is ignored, so these setters can never clear a reference. An equal value leaves
        // updated untouched.
        if(user != null && (this.user == null || !this.user.equals(user))) {
            this.user = user;
            updated = true;
        }
    }

    public long getBatchId() {
        return batchId;
    }

    public void setBatchId(long batchId) {
        if(this.batchId != batchId) {
            this.batchId = batchId;
            updated = true;
        }
    }

    public CashDrawer getCashDrawer() {
        return cashDrawer;
    }

    public void setCashDrawer(CashDrawer cashDrawer) {
        if(cashDrawer != null && (this.cashDrawer == null || !this.cashDrawer.equals(cashDrawer))) {
            this.cashDrawer = cashDrawer;
            updated = true;
        }
    }

    public long getCashInAmount() {
        return cashInAmount;
    }

    public void setCashInAmount(long cashInAmount) {
        if(this.cashInAmount != cashInAmount) {
            this.cashInAmount = cashInAmount;
            updated = true;
        }
    }

    public Date getCashInDate() {
        return cashInDate;
    }

    public void setCashInDate(Date cashInDate) {
        if(cashInDate != null) {
            // Milliseconds are dropped before comparing, so dates that differ only below one
            // second do not mark the record updated. Example: 12:00:00.750 is stored as
            // 12:00:00.000.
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
        if(this.cashInDate != null && this.cashDrawer != null) {
            Date previousCashOutDate = null;
            // This parameter shadows the store field, so the caller chooses which store's records
            // are searched.
            Vector<CashInOut> cashInOuts = store.getCashInOut(this.cashDrawer);
            for(CashInOut co : cashInOuts) {
                if(!this.equals(co)) {
                    if(co.getCashOutDate() != null && co.getCashOutCount() != 0) {
                        if((previousCashOutDate == null || previousCashOutDate.getTime() < co.getCashOutDate().getTime())
                                && (cashOutDate == null || co.getCashOutDate().getTime() < cashOutDate.getTime())) {
                            previousCashOutDate = co.getCashOutDate();
                        }
                    }
                }
            }
            for(CashInOut co : cashInOuts) {
                // Every record returned for the drawer must have a non-null cash-in date, or
                // getTime throws here.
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

    public void setCashInTerminal(Terminal cashInTerminal) {
        if(cashInTerminal != null && (this.cashInTerminal == null || !this.cashInTerminal.equals(cashInTerminal))) {
            this.cashInTerminal = cashInTerminal;
            updated = true;
        }
    }

    public User getCashInForcedBy() {
        return cashInForcedBy;
    }

    public void setCashInForcedBy(User cashInForcedBy) {
        if(cashInForcedBy != null && (this.cashInForcedBy == null || !this.cashInForcedBy.equals(cashInForcedBy))) {
            this.cashInForcedBy = cashInForcedBy;
            updated = true;
        }
    }

    /**
     * Sums denomination times count. Example: {500=3, 2000=2} gives 1500 + 4000 = 5500. A null
     * count throws on unboxing, and the product is not checked for overflow.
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

    public void setCashInBreakDown(TreeMap<Long, Integer> cashInBreakDown) {
        // A null or empty map is ignored, so this cannot clear the breakdown; clearCashInBreakDown
        // does that. The caller's map is kept by reference, so later changes to it alter this
        // record without marking it updated.
        if(cashInBreakDown != null && cashInBreakDown.size() > 0 &&
                (this.cashInBreakDown == null || !this.cashInBreakDown.equals(cashInBreakDown))) {
            this.cashInBreakDown = cashInBreakDown;
            updated = true;
            cashInBreakDownSerialized = false;
        }
    }

    public void addCashInBreakDown(long key, int value) {
        // Replaces any existing count for this denomination rather than adding to it.
        cashInBreakDown.put(key, value);
        updated = true;
        cashInBreakDownSerialized = false;
    }
    
    public void clearCashInBreakDown() {
        cashInBreakDown.clear();
        updated = true;
        cashInBreakDownSerialized = false;
    }

    /**
     * True once any breakdown mutator has run. No path in this class sets it back.
     */
    public boolean isCashInBreakDownNew() {
        return !cashInBreakDownSerialized;
    }

    public long getCalculatedCashOutAmount() {
        return totals.getCalculatedCashOutAmount();
    }

    /**
     * An unknown currency code yields 0 instead of null.
     */
    public long getCalculatedCashOutAmount(String currencyCode) {
        ForeignCurrencyCashOutTotals ft = foreignCurrencyTotals.get(currencyCode);
        return ft == null ? 0 : ft.getCalculatedCashOutAmount();
    }

}
