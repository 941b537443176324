/*
 * Holds one store's settings and business-day state, and acts as the in-memory registry of the
 * model objects that belong to it. read copies a MappingFactory map into the fields, and each
 * setter raises the inherited updated flag only on a real change. write builds the matching map,
 * leaving out empty or unset parts, which read then treats as cleared. The written and deleted
 * listener callbacks route each object through getTable into an id-keyed Hashtable, while
 * attendance, auth requests, cash in/outs and petty cash types live in lists guarded by their own
 * locks. Lookups hand out copies, and per-user Security objects are kept by user id for the grant,
 * revoke and isGranted checks.
 */
package com.selnoto;

import com.selnoto.alert.AlertAdapter;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.Serializable;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.layout.AreaLocation;
import com.selnoto.layout.AreaShape;
import com.selnoto.rule.Rule;
import com.selnoto.security.Permission;
import com.selnoto.security.Role;
import com.selnoto.security.Security;
import com.selnoto.util.DateUtils;
import com.selnoto.util.EventObject;
import com.selnoto.util.ParamsAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.Vector;

/**
 * The store: its own fields and params, read and written through MappingFactory, and the
 * registry of every model object that belongs to it. New objects are registered as they are
 * written (the store is their WriteListener) and dropped when they are deleted (DeleteListener);
 * attendance, auth requests and cash in/outs are added explicitly. Lookups are by id.
 */
public class Store extends SerializableAdapter {

    /**
     * Store-wide key/value settings. read makes the content match the map's "params" exactly, and
     * write emits them only when at least one is set.
     */
    protected ParamsAdapter params = new ParamsAdapter();

    /**
     * Contact and address fields start null and are only set through read, via setters that
     * compare null-safely.
     */
    protected String address = null;
    protected String city = null;
    protected String state = null;
    protected String postalCode = null;
    protected String telNumber = null;
    protected String faxNumber = null;
    protected String website = null;
    /**
     * Kept as the zone ID string; getTimeZone builds a TimeZone from it on every call.
     */
    protected String timeZone = null;
    protected String locale = null;
    protected String receiptLocale = null;
    protected String displayLocale = null;
    protected String announcerLocale = null;
    /**
     * Starts as "USD". setCurrencyCode ignores null, and read calls it only when the map has a
     * code, so a missing code keeps the previous currency.
     */
    protected String currencyCode = "USD";
    /**
     * Foreign currencies the store accepts, with their exchange rate (10000 = 1:1).
     */
    protected HashMap<String, Long> exchangeRates = new HashMap<String, Long>();
    /**
     * Rates in hundredths of a percent, e.g. 275 = 2.75%.
     */
    protected long creditCardDiscountRate = 0;
    protected long onlineCreditCardDiscountRate = 0;
    protected long debitCardDiscountRate = 0;

    /**
     * The business day: the batch, when and by whom it was opened, and the last close.
     */
    protected long batchId = 0;
    protected Date openedOn = null;
    /**
     * Users are kept by id and looked up when asked for: the store comes before its users in the
     * data the server and the snapshot send.
     */
    protected long openedById = -1;
    /**
     * -1 means no user. write leaves out "openedBy" and "closedBy" in that case, and read turns an
     * absent key back into -1.
     */
    protected long closedById = -1;
    protected Date lastClose = null;

    protected String logoPath = null;
    /**
     * -1 means no timestamp is known; read uses -1 whenever the key is missing, and the receipt
     * logo timestamp follows the same rule.
     */
    protected long logoLastModifiedOnServer = -1;
    protected String receiptLogoPath = null;
    protected long receiptLogoLastModifiedOnServer = -1;

    /**
     * Starts as an empty Loyalty. read only ever replaces it with a non-null object built from the
     * map, so a map without "loyalty" keeps the current one.
     */
    protected Loyalty loyalty = new Loyalty();
    /**
     * read, write and getLoyaltyPromotions all synchronize on this vector, so no caller sees the
     * list half rebuilt.
     */
    protected final Vector<LoyaltyPromotion> loyaltyPromotions = new Vector<LoyaltyPromotion>();
    /**
     * Keyed by PaymentTypeProperties.getType(). A payment type is supported exactly when it has an
     * entry here, and a second entry for the same type replaces the first during read.
     */
    protected final Hashtable<Integer, PaymentTypeProperties> paymentTypes = new Hashtable<Integer, PaymentTypeProperties>();
    /**
     * Order type codes, rebuilt on every read from numbers or numeric strings and written back as
     * strings.
     */
    protected final Vector<Integer> orderTypes = new Vector<Integer>();

    protected boolean loaded = false;

    /**
     * Id tables filled by written and emptied by deleted. getTable decides which table an object
     * goes to, and the key is the object's getId at the time of the event.
     */
    protected final Hashtable<Long, Area> areas = new Hashtable<Long, Area>();
    protected final Hashtable<Long, AreaLocation> areaLocations = new Hashtable<Long, AreaLocation>();
    protected final Hashtable<Long, AreaShape> areaShapes = new Hashtable<Long, AreaShape>();
    protected final Hashtable<Long, CashDrawer> cashDrawers = new Hashtable<Long, CashDrawer>();
    protected final Hashtable<Long, ComboGroup> comboGroups = new Hashtable<Long, ComboGroup>();
    protected final Hashtable<Long, Comp> comps = new Hashtable<Long, Comp>();
    protected final Hashtable<Long, Discount> discounts = new Hashtable<Long, Discount>();
    protected final Hashtable<Long, Ingredient> ingredients = new Hashtable<Long, Ingredient>();
    protected final Hashtable<Long, Item> items = new Hashtable<Long, Item>();
    protected final Hashtable<Long, Menu> menus = new Hashtable<Long, Menu>();
    protected final Hashtable<Long, Section> sections = new Hashtable<Long, Section>();
    protected final Hashtable<Long, Schedule> schedules = new Hashtable<Long, Schedule>();
    protected final Hashtable<Long, Preparation> preparations = new Hashtable<Long, Preparation>();
    protected final Hashtable<Long, PreparationGroup> preparationGroups = new Hashtable<Long, PreparationGroup>();
    protected final Hashtable<Long, Recipe> recipes = new Hashtable<Long, Recipe>();
    protected final Hashtable<Long, RecipeGroup> recipeGroups = new Hashtable<Long, RecipeGroup>();
    protected final Hashtable<Long, Tax> taxes = new Hashtable<Long, Tax>();
    protected final Hashtable<Long, Terminal> terminals = new Hashtable<Long, Terminal>();
    protected final Hashtable<Long, Printer> printers = new Hashtable<Long, Printer>();
    protected final Hashtable<Long, KitchenDisplay> kitchenDisplays = new Hashtable<Long, KitchenDisplay>();
    protected final Hashtable<Long, PaymentTerminal> paymentTerminals = new Hashtable<Long, PaymentTerminal>();
    protected final Hashtable<Long, Safe> safes = new Hashtable<Long, Safe>();
    protected final Hashtable<Long, Charity> charities = new Hashtable<Long, Charity>();
    protected final Hashtable<Long, CustomPaymentType> customPaymentTypes = new Hashtable<Long, CustomPaymentType>();
    protected final Hashtable<Long, CustomMeasurementUnit> customMeasurementUnits = new Hashtable<Long, CustomMeasurementUnit>();
    protected final Hashtable<Long, Message> messages = new Hashtable<Long, Message>();
    protected final Hashtable<Long, BroadcastMessage> broadcastMessages = new Hashtable<Long, BroadcastMessage>();
    protected final Hashtable<Long, AlertAdapter> alerts = new Hashtable<Long, AlertAdapter>();
    protected final Hashtable<Long, Rule> rules = new Hashtable<Long, Rule>();
    protected final Hashtable<Long, Role> roles = new Hashtable<Long, Role>();
    protected final Hashtable<Long, Permission> permissions = new Hashtable<Long, Permission>();
    /**
     * Also the source for getOpenedBy and getClosedBy, which resolve their stored ids here at call
     * time.
     */
    protected final Hashtable<Long, User> users = new Hashtable<Long, User>();
    /**
     * Keyed by user id. getTable never returns this table, so entries come only from setSecurity
     * and getOrCreateSecurity, and deleted drops one when its User is deleted.
     */
    protected final Hashtable<Long, Security> securities = new Hashtable<Long, Security>();
    /**
     * A list rather than an id table because getTable has no table for petty cash types. written
     * adds a type only if it is not present yet, and deleted removes it.
     */
    protected final Vector<CashInOutPettyCashType> pettyCashTypes = new Vector<CashInOutPettyCashType>();
    /**
     * Set to the current time whenever a petty cash type is written or deleted. Before that it is
     * the epoch, so any later change compares as newer.
     */
    protected Date pettyCashTypeDateUpdated = new Date(0);

    /**
     * Each lock guards the list declared right after it. The getters expose the locks so callers
     * can hold the same monitor across several calls on a list.
     */
    protected final Object attendanceLock = new Object();
    protected final Vector<Attendance> attendance = new Vector<Attendance>();
    protected final Object authRequestLock = new Object();
    protected final Vector<AuthRequest> authRequests = new Vector<AuthRequest>();
    protected final Object cashInOutLock = new Object();
    protected final Vector<CashInOut> cashInOuts = new Vector<CashInOut>();
    protected final Object safeLock = new Object();

    /**
     * Which cash in/out holds a payment's subtotal or its gratuity and tip, and which holds a petty
     * cash entry, so no payment or entry is cashed out twice.
     */
    protected final Hashtable<String, CashInOut> cashedOutSubTotals = new Hashtable<String, CashInOut>();
    /**
     * Keyed by payment id string, like cashedOutSubTotals. Hashtable rejects null keys and values
     * with a NullPointerException.
     */
    protected final Hashtable<String, CashInOut> cashedOutGratuityAndTips = new Hashtable<String, CashInOut>();
    /**
     * Keyed by the CashInOutPettyCash object itself, so its equals and hashCode decide whether an
     * entry counts as cashed out.
     */
    protected final Hashtable<CashInOutPettyCash, CashInOut> cashedOutPettyCash = new Hashtable<CashInOutPettyCash, CashInOut>();

    public Store() {
    }

    /**
     * read resets fields that are missing from the map: strings become null, rates become 0, and
     * logo timestamps and user ids become -1. The exceptions are currencyCode and loyalty, which
     * keep their previous values when absent.
     */
    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        setAddress((String)map.get("address"));
        setCity((String)map.get("city"));
        setState((String)map.get("state"));
        setPostalCode((String)map.get("postalCode"));
        setTelNumber((String)map.get("telNumber"));
        setFaxNumber((String)map.get("faxNumber"));
        setWebsite((String)map.get("website"));
        setTimeZone((String)map.get("timeZone"));
        setLocale((String)map.get("locale"));
        setReceiptLocale((String)map.get("receiptLocale"));
        setDisplayLocale((String)map.get("displayLocale"));
        setAnnouncerLocale((String)map.get("announcerLocale"));
        if (map.get("currencyCode") != null) {
            setCurrencyCode((String)map.get("currencyCode"));
        }
        // A fresh map is built on every read, so an absent "exchangeRates" clears all foreign
        // currencies. Each value is parsed from its toString, so numbers and numeric strings both
        // work, and a non-numeric value throws NumberFormatException out of read.
        HashMap<String, Long> rates = new HashMap<String, Long>();
        if (map.get("exchangeRates") != null) {
            for (Object o : ((Map)map.get("exchangeRates")).entrySet()) {
                Map.Entry entry = (Map.Entry)o;
                rates.put((String)entry.getKey(), Long.valueOf(entry.getValue().toString()));
            }
        }
        // setExchangeRates compares by equals, so reading the same rates again leaves updated
        // untouched.
        setExchangeRates(rates);
        // The three card rates fall back to 0 when their keys are missing.
        setCreditCardDiscountRate(map.get("creditCardDiscountRate") == null ? 0 : factory.getLong(map, "creditCardDiscountRate"));
        setOnlineCreditCardDiscountRate(map.get("onlineCreditCardDiscountRate") == null ? 0 : factory.getLong(map, "onlineCreditCardDiscountRate"));
        setDebitCardDiscountRate(map.get("debitCardDiscountRate") == null ? 0 : factory.getLong(map, "debitCardDiscountRate"));

        // A missing batch id reads as 0, and a missing "openedOn" is passed on as whatever
        // factory.getDate returns for it.
        setBatchId(map.get("batchId") == null ? 0 : factory.getLong(map, "batchId"));
        setOpenedOn(factory.getDate(map, "openedOn"));
        // The ids are assigned directly rather than through setOpenedBy and setClosedBy, which
        // take User objects. So the id is kept even when that user is not registered in users yet.
        openedById = map.get("openedBy") == null ? -1 : factory.getLong(map, "openedBy");
        closedById = map.get("closedBy") == null ? -1 : factory.getLong(map, "closedBy");
        setLastClose(factory.getDate(map, "lastClose"));

        // Logo paths are taken as plain strings; an absent path becomes null, and its timestamp
        // becomes -1.
        setLogoPath((String)map.get("logoPath"));
        setLogoLastModifiedOnServer(map.get("logoLastModifiedOnServer") == null ? -1 : factory.getLong(map, "logoLastModifiedOnServer"));
        setReceiptLogoPath((String)map.get("receiptLogoPath"));
        setReceiptLogoLastModifiedOnServer(map.get("receiptLogoLastModifiedOnServer") == null ? -1 : factory.getLong(map, "receiptLogoLastModifiedOnServer"));

        // Params present in the map are added, the others are removed, as for Terminal.
        Map<String, String> p = map.get("params") == null ? new HashMap<String, String>() : (Map<String, String>)map.get("params");
        // Keys to drop are collected first and removed in a separate loop, so the param key set is
        // not changed while it is being iterated. For example, params {a, b} read with a map
        // holding {b, c} end as {b, c}.
        ArrayList<String> toRemove = new ArrayList<String>();
        for (Map.Entry<String, String> entry : p.entrySet()) {
            params.addParam(entry.getKey(), entry.getValue());
        }
        for (String key : params.getParamKeySet()) {
            if (!p.containsKey(key)) {
                toRemove.add(key);
            }
        }
        for (String key : toRemove) {
            params.removeParam(key);
        }

        // The store's "@url" is copied into the nested map before creation, so the loyalty object
        // is built with the same "@url" as the store. If creation gives null, the old loyalty
        // stays.
        if (map.get("loyalty") != null) {
            Map l = (Map)map.get("loyalty");
            factory.put(l, "@url", factory.getString(map, "@url"));
            Loyalty newLoyalty = factory.create(Loyalty.class, l);
            if (newLoyalty != null) {
                loyalty = newLoyalty;
            }
        }

        // The list is cleared before it is refilled, so promotions missing from the map are
        // dropped. Each promotion map also receives the store's "@url", and entries the factory
        // cannot create are skipped.
        synchronized (loyaltyPromotions) {
            loyaltyPromotions.removeAllElements();
            if (map.get("loyaltyPromotions") != null) {
                for (Object o : (List)map.get("loyaltyPromotions")) {
                    Map l = (Map)o;
                    factory.put(l, "@url", factory.getString(map, "@url"));
                    LoyaltyPromotion promotion = factory.create(LoyaltyPromotion.class, l);
                    if (promotion != null) {
                        loyaltyPromotions.addElement(promotion);
                    }
                }
            }
        }

        // Rebuilt from scratch on every read. Only entries that yield a PaymentTypeProperties are
        // kept, so a type that is absent or cannot be created becomes unsupported.
        synchronized (paymentTypes) {
            paymentTypes.clear();
            if (map.get("paymentTypes") != null) {
                for (Object o : (List)map.get("paymentTypes")) {
                    PaymentTypeProperties properties = factory.create(PaymentTypeProperties.class, (Map)o);
                    if (properties != null) {
                        paymentTypes.put(properties.getType(), properties);
                    }
                }
            }
        }

        // Each value is converted through toString to an Integer; a value that is not numeric
        // throws NumberFormatException.
        synchronized (orderTypes) {
            orderTypes.removeAllElements();
            if (map.get("orderTypes") != null) {
                for (Object o : (List)map.get("orderTypes")) {
                    orderTypes.addElement(Integer.valueOf(o.toString()));
                }
            }
        }
    }

    /**
     * write mirrors read. Parts that read resets when absent (exchange rates, the -1 user ids,
     * params, promotions, payment and order types) are left out when empty, so a write followed by
     * a read restores the same state.
     */
    @Override
    public Map write(MappingFactory factory, boolean limitToMain) {
        Map map = super.write(factory, limitToMain);
        factory.put(map, "address", getAddress());
        factory.put(map, "city", getCity());
        factory.put(map, "state", getState());
        factory.put(map, "postalCode", getPostalCode());
        factory.put(map, "telNumber", getTelNumber());
        factory.put(map, "faxNumber", getFaxNumber());
        factory.put(map, "website", getWebsite());
        // The raw fields are written here rather than the getters. So an unset time zone is not
        // saved as the default zone, and an unset receipt, display or announcer locale is not
        // saved as the store locale it falls back to.
        factory.put(map, "timeZone", timeZone);
        factory.put(map, "locale", locale);
        factory.put(map, "receiptLocale", receiptLocale);
        factory.put(map, "displayLocale", displayLocale);
        factory.put(map, "announcerLocale", announcerLocale);
        factory.put(map, "currencyCode", getCurrencyCode());
        // Written only when there is at least one rate, with the values as strings; read parses
        // either form back into Long.
        if (!exchangeRates.isEmpty()) {
            Map<String, String> rates = new HashMap<String, String>();
            for (Map.Entry<String, Long> entry : exchangeRates.entrySet()) {
                rates.put(entry.getKey(), entry.getValue().toString());
            }
            map.put("exchangeRates", rates);
        }
        factory.put(map, "creditCardDiscountRate", creditCardDiscountRate);
        factory.put(map, "onlineCreditCardDiscountRate", onlineCreditCardDiscountRate);
        factory.put(map, "debitCardDiscountRate", debitCardDiscountRate);
        factory.put(map, "batchId", batchId);
        factory.put(map, "openedOn", openedOn);
        // The -1 marker itself is never written.
        if (openedById != -1) {
            factory.put(map, "openedBy", openedById);
        }
        if (closedById != -1) {
            factory.put(map, "closedBy", closedById);
        }
        factory.put(map, "lastClose", lastClose);
        factory.put(map, "logoPath", logoPath);
        factory.put(map, "logoLastModifiedOnServer", logoLastModifiedOnServer);
        factory.put(map, "receiptLogoPath", receiptLogoPath);
        factory.put(map, "receiptLogoLastModifiedOnServer", receiptLogoLastModifiedOnServer);
        // A copy of the params goes into the map, so later param changes do not alter an already
        // written map.
        if (params.getParamCount() > 0) {
            map.put("params", new HashMap<String, String>(params.getParams()));
        }
        // loyalty is written with the same limitToMain as the store.
        if (loyalty != null) {
            map.put("loyalty", loyalty.write(factory, limitToMain));
        }
        // Each list is written under the same lock that read uses, and it is left out when empty.
        synchronized (loyaltyPromotions) {
            if (!loyaltyPromotions.isEmpty()) {
                ArrayList list = new ArrayList();
                for (LoyaltyPromotion promotion : loyaltyPromotions) {
                    list.add(promotion.write(factory, limitToMain));
                }
                map.put("loyaltyPromotions", list);
            }
        }
        synchronized (paymentTypes) {
            if (!paymentTypes.isEmpty()) {
                ArrayList list = new ArrayList();
                // Hashtable gives values in no fixed order, so the list order may differ between
                // writes. read keys the entries by type, so the order does not matter.
                for (PaymentTypeProperties properties : paymentTypes.values()) {
                    list.add(properties.write(factory, limitToMain));
                }
                map.put("paymentTypes", list);
            }
        }
        synchronized (orderTypes) {
            if (!orderTypes.isEmpty()) {
                ArrayList list = new ArrayList();
                for (Integer orderType : orderTypes) {
                    // Order types are written as strings; read accepts them through toString.
                    list.add(orderType.toString());
                }
                map.put("orderTypes", list);
            }
        }
        return map;
    }

    /**
     * Registers every object of this store as it is written. The first write of a new object
     * happens right after the store is made its write listener, so it is found by id from then on.
     */
    @Override
    public void written(EventObject e) {
        super.written(e);
        // Events whose source is the store itself are ignored, so the store never enters its own
        // tables. Writing an object that is already registered just replaces its entry under the
        // same id.
        if (e.getSource() != this && e.getSource() instanceof Serializable) {
            Serializable source = (Serializable)e.getSource();
            Hashtable table = getTable(source);
            if (table != null) {
                table.put(source.getId(), source);
            } else if (source instanceof CashInOutPettyCashType) {
                synchronized (pettyCashTypes) {
                    if (!pettyCashTypes.contains(source)) {
                        pettyCashTypes.addElement((CashInOutPettyCashType)source);
                    }
                }
                // Bumped on every write of a petty cash type, even when the type was already in
                // the list.
                pettyCashTypeDateUpdated = new Date();
            }
        }
    }

    @Override
    public void deleted(EventObject e) {
        super.deleted(e);
        // The same self-check as in written: only objects other than the store are removed.
        if (e.getSource() != this && e.getSource() instanceof Serializable) {
            Serializable source = (Serializable)e.getSource();
            Hashtable table = getTable(source);
            if (table != null) {
                // Only the registered instance is removed; the id is still the stored one here
                // because the store listens before the object itself.
                if (table.get(source.getId()) == source) {
                    table.remove(source.getId());
                }
                // A deleted user also loses its Security entry, even when the users table held a
                // different instance under that id.
                if (source instanceof User) {
                    securities.remove(source.getId());
                }
            } else if (source instanceof CashInOutPettyCashType) {
                // Vector.removeElement removes the first equal element and does nothing when none
                // is present.
                pettyCashTypes.removeElement(source);
                pettyCashTypeDateUpdated = new Date();
            } else if (source instanceof Attendance) {
                synchronized (attendanceLock) {
                    attendance.removeElement(source);
                }
            } else if (source instanceof AuthRequest) {
                synchronized (authRequestLock) {
                    authRequests.removeElement(source);
                }
            } else if (source instanceof CashInOut) {
                synchronized (cashInOutLock) {
                    cashInOuts.removeElement(source);
                }
            }
        }
    }

    /**
     * The id table an object of this store is kept in, or null for the kinds kept in lists.
     */
    protected Hashtable getTable(Serializable source) {
        // The checks run in this order and the first match wins, so an object that is an instance
        // of several listed types goes to the earliest table. AdditionalIngredient, as an Item
        // subclass, lands in items.
        if (source instanceof Area) return areas;
        if (source instanceof AreaLocation) return areaLocations;
        if (source instanceof AreaShape) return areaShapes;
        if (source instanceof CashDrawer) return cashDrawers;
        if (source instanceof ComboGroup) return comboGroups;
        if (source instanceof Comp) return comps;
        if (source instanceof Discount) return discounts;
        if (source instanceof Ingredient) return ingredients;
        if (source instanceof Item) return items;
        if (source instanceof Menu) return menus;
        if (source instanceof Section) return sections;
        if (source instanceof Schedule) return schedules;
        if (source instanceof Preparation) return preparations;
        if (source instanceof PreparationGroup) return preparationGroups;
        if (source instanceof Recipe) return recipes;
        if (source instanceof RecipeGroup) return recipeGroups;
        if (source instanceof Tax) return taxes;
        if (source instanceof Terminal) return terminals;
        if (source instanceof Printer) return printers;
        if (source instanceof KitchenDisplay) return kitchenDisplays;
        if (source instanceof PaymentTerminal) return paymentTerminals;
        if (source instanceof Safe) return safes;
        if (source instanceof Charity) return charities;
        if (source instanceof CustomPaymentType) return customPaymentTypes;
        if (source instanceof CustomMeasurementUnit) return customMeasurementUnits;
        if (source instanceof Message) return messages;
        if (source instanceof BroadcastMessage) return broadcastMessages;
        if (source instanceof AlertAdapter) return alerts;
        if (source instanceof Rule) return rules;
        // Security returns null before Role, Permission and User are tested, so a Security object
        // never reaches an id table.
        if (source instanceof Security) return null;
        if (source instanceof Role) return roles;
        if (source instanceof Permission) return permissions;
        if (source instanceof User) return users;
        // Anything else, including attendance, auth requests, cash in/outs and petty cash types,
        // has no table here; written and deleted handle those through their own instanceof checks.
        return null;
    }

    /**
     * Null is ignored, and an attendance already present by equals is not added twice. The check
     * and the add happen under one lock, so two threads cannot both add the same one.
     */
    public void add(Attendance attendance) {
        synchronized (attendanceLock) {
            if (attendance != null && !this.attendance.contains(attendance)) {
                this.attendance.addElement(attendance);
            }
        }
    }

    /**
     * Same rule as add(Attendance): null and duplicates by equals are ignored, under the auth
     * request lock.
     */
    public void add(AuthRequest authRequest) {
        synchronized (authRequestLock) {
            if (authRequest != null && !authRequests.contains(authRequest)) {
                authRequests.addElement(authRequest);
            }
        }
    }

    /**
     * Same rule again under the cash in/out lock. This is the only way besides a delete that the
     * cashInOuts list changes.
     */
    public void add(CashInOut cashInOut) {
        synchronized (cashInOutLock) {
            if (cashInOut != null && !cashInOuts.contains(cashInOut)) {
                cashInOuts.addElement(cashInOut);
            }
        }
    }

    // Params

    public String getParam(String name) {
        // All param reads delegate to the ParamsAdapter that read keeps in step with the map.
        return params.getParam(name);
    }

    public Set<String> getParamKeys(String prefix) {
        return params.getParamKeys(prefix);
    }

    public Set<String> getParamKeySet(String prefix) {
        return params.getParamKeySet(prefix);
    }

    public Date getParamDateUpdated() {
        return params.getParamDateUpdated();
    }

    public Date getTransientParamDateUpdated() {
        return params.getTransientParamDateUpdated();
    }

    // Store fields

    public String getAddress() {
        return address;
    }

    /**
     * Like every setter here, the null-safe comparison raises updated only on a real change, so
     * reading an unchanged map leaves the store unmodified.
     */
    protected void setAddress(String address) {
        if (address == null ? this.address != null : !address.equals(this.address)) {
            this.address = address;
            updated = true;
        }
    }

    /**
     * For example, name "Downtown", city "Lakeside" and id 7 give "Downtown - Lakeside (ID: 7)". A
     * null or empty city gives "Downtown (ID: 7)".
     */
    public String getExtendedName() {
        return getName() + (city == null || city.isEmpty() ? "" : " - " + city) + " (ID: " + getId() + ")";
    }

    public String getCity() {
        return city;
    }

    protected void setCity(String city) {
        if (city == null ? this.city != null : !city.equals(this.city)) {
            this.city = city;
            updated = true;
        }
    }

    public String getState() {
        return state;
    }

    protected void setState(String state) {
        if (state == null ? this.state != null : !state.equals(this.state)) {
            this.state = state;
            updated = true;
        }
    }

    public String getPostalCode() {
        return postalCode;
    }

    protected void setPostalCode(String postalCode) {
        if (postalCode == null ? this.postalCode != null : !postalCode.equals(this.postalCode)) {
            this.postalCode = postalCode;
            updated = true;
        }
    }

    public String getTelNumber() {
        return telNumber;
    }

    protected void setTelNumber(String telNumber) {
        if (telNumber == null ? this.telNumber != null : !telNumber.equals(this.telNumber)) {
            this.telNumber = telNumber;
            updated = true;
        }
    }

    public String getFaxNumber() {
        return faxNumber;
    }

    protected void setFaxNumber(String faxNumber) {
        if (faxNumber == null ? this.faxNumber != null : !faxNumber.equals(this.faxNumber)) {
            this.faxNumber = faxNumber;
            updated = true;
        }
    }

    public String getWebsite() {
        return website;
    }

    protected void setWebsite(String website) {
        if (website == null ? this.website != null : !website.equals(this.website)) {
            this.website = website;
            updated = true;
        }
    }

    /**
     * The store's time zone; the default zone when none is set.
     */
    public TimeZone getTimeZone() {
        // An ID that TimeZone does not recognize yields GMT, as TimeZone.getTimeZone does for
        // unknown IDs.
        return timeZone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZone);
    }

    protected void setTimeZone(String timeZone) {
        if (timeZone == null ? this.timeZone != null : !timeZone.equals(this.timeZone)) {
            this.timeZone = timeZone;
            updated = true;
        }
    }

    /**
     * The store's locale (e.g. "US"); null when none is set, which ResourceBundle takes as the
     * current one. The receipt, display and announcer locales fall back to it.
     */
    public String getLocale() {
        return locale;
    }

    protected void setLocale(String locale) {
        if (locale == null ? this.locale != null : !locale.equals(this.locale)) {
            this.locale = locale;
            updated = true;
        }
    }

    public String getReceiptLocale() {
        // An empty string counts as unset, just as null does. The fallback itself is null when no
        // store locale is set, and the display and announcer getters below follow the same rule.
        return receiptLocale == null || receiptLocale.isEmpty() ? getLocale() : receiptLocale;
    }

    protected void setReceiptLocale(String receiptLocale) {
        if (receiptLocale == null ? this.receiptLocale != null : !receiptLocale.equals(this.receiptLocale)) {
            this.receiptLocale = receiptLocale;
            updated = true;
        }
    }

    public String getDisplayLocale() {
        return displayLocale == null || displayLocale.isEmpty() ? getLocale() : displayLocale;
    }

    protected void setDisplayLocale(String displayLocale) {
        if (displayLocale == null ? this.displayLocale != null : !displayLocale.equals(this.displayLocale)) {
            this.displayLocale = displayLocale;
            updated = true;
        }
    }

    public String getAnnouncerLocale() {
        return announcerLocale == null || announcerLocale.isEmpty() ? getLocale() : announcerLocale;
    }

    protected void setAnnouncerLocale(String announcerLocale) {
        if (announcerLocale == null ? this.announcerLocale != null : !announcerLocale.equals(this.announcerLocale)) {
            this.announcerLocale = announcerLocale;
            updated = true;
        }
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    protected void setCurrencyCode(String currencyCode) {
        // A null code is ignored, so this setter can never clear the currency.
        if (currencyCode != null && !currencyCode.equals(this.currencyCode)) {
            this.currencyCode = currencyCode;
            updated = true;
        }
    }

    /**
     * The store's currency and the foreign currencies it accepts, as a sorted set.
     */
    public Collection<String> getCurrencyCodes() {
        // The TreeSet sorts the codes and removes duplicates. For example, "USD" with rates for
        // "EUR" and "CAD" gives [CAD, EUR, USD], and a rate listed for "USD" itself would not add
        // a second entry.
        TreeSet<String> codes = new TreeSet<String>();
        codes.add(getCurrencyCode());
        codes.addAll(getForeignCurrencyCodes());
        return codes;
    }

    public Collection<String> getForeignCurrencyCodes() {
        // A sorted copy of the keys, so changing it does not touch exchangeRates.
        return new TreeSet<String>(exchangeRates.keySet());
    }

    /**
     * The rate of a foreign currency, null for one the store does not accept.
     */
    public Long getExchangeRate(String currencyCode) {
        return exchangeRates.get(currencyCode);
    }

    /**
     * The given map is kept as the field itself, not copied; read always passes one it has just
     * built.
     */
    protected void setExchangeRates(HashMap<String, Long> exchangeRates) {
        if (!this.exchangeRates.equals(exchangeRates)) {
            this.exchangeRates = exchangeRates;
            updated = true;
        }
    }

    public long getCreditCardDiscountRate() {
        return creditCardDiscountRate;
    }

    protected void setCreditCardDiscountRate(long creditCardDiscountRate) {
        if (this.creditCardDiscountRate != creditCardDiscountRate) {
            this.creditCardDiscountRate = creditCardDiscountRate;
            updated = true;
        }
    }

    public long getOnlineCreditCardDiscountRate() {
        return onlineCreditCardDiscountRate;
    }

    protected void setOnlineCreditCardDiscountRate(long onlineCreditCardDiscountRate) {
        if (this.onlineCreditCardDiscountRate != onlineCreditCardDiscountRate) {
            this.onlineCreditCardDiscountRate = onlineCreditCardDiscountRate;
            updated = true;
        }
    }

    public long getDebitCardDiscountRate() {
        return debitCardDiscountRate;
    }

    protected void setDebitCardDiscountRate(long debitCardDiscountRate) {
        if (this.debitCardDiscountRate != debitCardDiscountRate) {
            this.debitCardDiscountRate = debitCardDiscountRate;
            updated = true;
        }
    }

    public long getBatchId() {
        return batchId;
    }

    /**
     * Unlike the other setters, this one is public. It raises updated only when the id actually
     * changes.
     */
    public void setBatchId(long batchId) {
        if (this.batchId != batchId) {
            this.batchId = batchId;
            updated = true;
        }
    }

    public Date getOpenedOn() {
        return openedOn;
    }

    protected void setOpenedOn(Date openedOn) {
        if (openedOn == null ? this.openedOn != null : !openedOn.equals(this.openedOn)) {
            this.openedOn = openedOn;
            updated = true;
        }
    }

    public User getOpenedBy() {
        // The user is looked up on each call. So the result is null while the id is -1, while that
        // user is not registered yet, or after the user has been deleted from users.
        return openedById == -1 ? null : users.get(openedById);
    }

    protected void setOpenedBy(User openedBy) {
        // A null user stores -1, which write then leaves out; setClosedBy below works the same
        // way.
        long id = openedBy == null ? -1 : openedBy.getId();
        if (openedById != id) {
            openedById = id;
            updated = true;
        }
    }

    public User getClosedBy() {
        // Resolved against users on each call, like getOpenedBy.
        return closedById == -1 ? null : users.get(closedById);
    }

    protected void setClosedBy(User closedBy) {
        long id = closedBy == null ? -1 : closedBy.getId();
        if (closedById != id) {
            closedById = id;
            updated = true;
        }
    }

    public Date getLastClose() {
        return lastClose;
    }

    protected void setLastClose(Date lastClose) {
        if (lastClose == null ? this.lastClose != null : !lastClose.equals(this.lastClose)) {
            this.lastClose = lastClose;
            updated = true;
        }
    }

    public String getLogoPath() {
        return logoPath;
    }

    protected void setLogoPath(String logoPath) {
        if (logoPath == null ? this.logoPath != null : !logoPath.equals(this.logoPath)) {
            this.logoPath = logoPath;
            updated = true;
        }
    }

    public long getLogoLastModifiedOnServer() {
        return logoLastModifiedOnServer;
    }

    protected void setLogoLastModifiedOnServer(long logoLastModifiedOnServer) {
        if (this.logoLastModifiedOnServer != logoLastModifiedOnServer) {
            this.logoLastModifiedOnServer = logoLastModifiedOnServer;
            updated = true;
        }
    }

    public String getReceiptLogoPath() {
        return receiptLogoPath;
    }

    protected void setReceiptLogoPath(String receiptLogoPath) {
        if (receiptLogoPath == null ? this.receiptLogoPath != null : !receiptLogoPath.equals(this.receiptLogoPath)) {
            this.receiptLogoPath = receiptLogoPath;
            updated = true;
        }
    }

    public long getReceiptLogoLastModifiedOnServer() {
        return receiptLogoLastModifiedOnServer;
    }

    protected void setReceiptLogoLastModifiedOnServer(long receiptLogoLastModifiedOnServer) {
        if (this.receiptLogoLastModifiedOnServer != receiptLogoLastModifiedOnServer) {
            this.receiptLogoLastModifiedOnServer = receiptLogoLastModifiedOnServer;
            updated = true;
        }
    }

    public Loyalty getLoyalty() {
        return loyalty;
    }

    /**
     * Returns a copy taken under the list's own lock, so callers may iterate it while read
     * rebuilds the list.
     */
    public Collection<LoyaltyPromotion> getLoyaltyPromotions() {
        synchronized (loyaltyPromotions) {
            return new Vector<LoyaltyPromotion>(loyaltyPromotions);
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public Date getPettyCashTypeDateUpdated() {
        return pettyCashTypeDateUpdated;
    }

    // Payment and order types

    public boolean isPaymentTypeSupported(int type) {
        // A type counts as supported only when read found properties for it. The three flag checks
        // below return false for any unsupported type.
        return paymentTypes.containsKey(type);
    }

    public boolean allowCashBack(int type) {
        PaymentTypeProperties properties = paymentTypes.get(type);
        return properties != null && properties.isAllowCashBack();
    }

    public boolean allowTendered(int type) {
        PaymentTypeProperties properties = paymentTypes.get(type);
        return properties != null && properties.isAllowTendered();
    }

    public boolean openDrawer(int type) {
        PaymentTypeProperties properties = paymentTypes.get(type);
        return properties != null && properties.isOpenDrawer();
    }

    // Lookups

    public Area getArea(long id) {
        return areas.get(id);
    }

    public Enumeration getAreas() {
        // Each enumeration here runs over a snapshot Vector of the table's values, so registering
        // or deleting objects during iteration does not affect it. The order follows the Hashtable
        // and is not defined.
        return new Vector(areas.values()).elements();
    }

    public AreaLocation getAreaLocation(long id) {
        return areaLocations.get(id);
    }

    public Enumeration<AreaLocation> getAreaLocations() {
        return new Vector<AreaLocation>(areaLocations.values()).elements();
    }

    public AreaShape getAreaShape(long id) {
        return areaShapes.get(id);
    }

    public Enumeration<AreaShape> getAreaShapes() {
        return new Vector<AreaShape>(areaShapes.values()).elements();
    }

    public CashDrawer getCashDrawer(long id) {
        return cashDrawers.get(id);
    }

    public Enumeration getCashDrawers() {
        return new Vector(cashDrawers.values()).elements();
    }

    public ComboGroup getComboGroup(long id) {
        return comboGroups.get(id);
    }

    public Enumeration getComboGroups() {
        return new Vector(comboGroups.values()).elements();
    }

    public Comp getComp(long id) {
        return comps.get(id);
    }

    public Enumeration<Comp> getComps() {
        return new Vector<Comp>(comps.values()).elements();
    }

    public Discount getDiscount(long id) {
        return discounts.get(id);
    }

    public Enumeration<Discount> getDiscounts() {
        return new Vector<Discount>(discounts.values()).elements();
    }

    public Ingredient getIngredient(long id) {
        return ingredients.get(id);
    }

    public Enumeration<Ingredient> getIngredients() {
        return new Vector<Ingredient>(ingredients.values()).elements();
    }

    public Item getItem(long id) {
        return items.get(id);
    }

    public Enumeration getItems() {
        return new Vector(items.values()).elements();
    }

    public Menu getMenu(long id) {
        return menus.get(id);
    }

    /**
     * The menu one of whose sections holds the item.
     */
    public Menu getMenu(Item item) {
        // Menus are scanned in table order, and the loop stops at the first one whose getSection
        // finds the item. If the item is on several menus, which one wins is not defined; the
        // result is null when no menu holds it.
        Menu menu = null;
        for (Enumeration e = getMenus(); e.hasMoreElements() && menu == null;) {
            Menu m = (Menu)e.nextElement();
            if (m.getSection(item) != null) {
                menu = m;
            }
        }
        return menu;
    }

    public Enumeration getMenus() {
        return new Vector(menus.values()).elements();
    }

    public Section getSection(long id) {
        return sections.get(id);
    }

    public Schedule getSchedule(long id) {
        return schedules.get(id);
    }

    public Preparation getPreparation(long id) {
        return preparations.get(id);
    }

    public Enumeration<Preparation> getPreparations() {
        return new Vector<Preparation>(preparations.values()).elements();
    }

    public PreparationGroup getPreparationGroup(long id) {
        return preparationGroups.get(id);
    }

    public Enumeration<PreparationGroup> getPreparationGroups() {
        return new Vector<PreparationGroup>(preparationGroups.values()).elements();
    }

    /**
     * With enabledOnly, disabled groups are left out.
     */
    public Enumeration getPreparationGroups(boolean enabledOnly) {
        Vector<PreparationGroup> result = new Vector<PreparationGroup>();
        // Iterates a copy of the values. With enabledOnly false, every group is returned, disabled
        // ones included.
        for (PreparationGroup group : new ArrayList<PreparationGroup>(preparationGroups.values())) {
            if (!enabledOnly || !group.isDisabled()) {
                result.addElement(group);
            }
        }
        return result.elements();
    }

    public Recipe getRecipe(long id) {
        return recipes.get(id);
    }

    public Enumeration getRecipes() {
        return new Vector(recipes.values()).elements();
    }

    public RecipeGroup getRecipeGroup(long id) {
        return recipeGroups.get(id);
    }

    /**
     * The group that holds the recipe.
     */
    public RecipeGroup getRecipeGroup(Recipe recipe) {
        // The loop stops at the first group whose contains accepts the recipe; the result is null
        // when no group does.
        RecipeGroup group = null;
        for (Enumeration e = getRecipeGroups(); e.hasMoreElements() && group == null;) {
            RecipeGroup g = (RecipeGroup)e.nextElement();
            if (g.contains(recipe)) {
                group = g;
            }
        }
        return group;
    }

    public RecipeGroup getRecipeGroup(String name) {
        RecipeGroup group = null;
        for (Enumeration e = getRecipeGroups(); e.hasMoreElements() && group == null;) {
            RecipeGroup g = (RecipeGroup)e.nextElement();
            // A null name never matches, because a group's name must be non-null and equal to it;
            // the first match in table order wins.
            if (g.getName() != null && g.getName().equals(name)) {
                group = g;
            }
        }
        return group;
    }

    public Enumeration getRecipeGroups() {
        return new Vector(recipeGroups.values()).elements();
    }

    public Tax getTax(long id) {
        return taxes.get(id);
    }

    public Enumeration getTaxes() {
        return new Vector(taxes.values()).elements();
    }

    public Terminal getTerminal(long id) {
        return terminals.get(id);
    }

    public Enumeration getTerminals() {
        return new Vector(terminals.values()).elements();
    }

    public Printer getPrinter(long id) {
        return printers.get(id);
    }

    public List<Printer> getPrinters() {
        // The list getters return fresh ArrayList copies, so callers may change them freely.
        return new ArrayList<Printer>(printers.values());
    }

    public KitchenDisplay getKitchenDisplay(long id) {
        return kitchenDisplays.get(id);
    }

    public List<KitchenDisplay> getKitchenDisplays() {
        return new ArrayList<KitchenDisplay>(kitchenDisplays.values());
    }

    public PaymentTerminal getPaymentTerminal(long id) {
        return paymentTerminals.get(id);
    }

    public List<PaymentTerminal> getPaymentTerminals() {
        return new ArrayList<PaymentTerminal>(paymentTerminals.values());
    }

    public Safe getSafe(long id) {
        return safes.get(id);
    }

    public Enumeration<Safe> getSafes() {
        return new Vector<Safe>(safes.values()).elements();
    }

    public Object getSafeLock() {
        return safeLock;
    }

    public Charity getCharity(long id) {
        return charities.get(id);
    }

    public List<Charity> getCharities() {
        return new ArrayList<Charity>(charities.values());
    }

    /**
     * Custom payment types are paid with the negated id as payment type.
     */
    public CustomPaymentType getCustomPaymentType(long id) {
        return customPaymentTypes.get(id);
    }

    public List<CustomPaymentType> getCustomPaymentTypes() {
        return new ArrayList<CustomPaymentType>(customPaymentTypes.values());
    }

    public CustomMeasurementUnit getCustomMeasurementUnit(long id) {
        return customMeasurementUnits.get(id);
    }

    public List<CustomMeasurementUnit> getCustomMeasurementUnits() {
        return new ArrayList<CustomMeasurementUnit>(customMeasurementUnits.values());
    }

    public Message getMessage(long id) {
        return messages.get(id);
    }

    public Enumeration<Message> getMessages() {
        return new Vector<Message>(messages.values()).elements();
    }

    public BroadcastMessage getBroadcastMessage(long id) {
        return broadcastMessages.get(id);
    }

    public Enumeration<BroadcastMessage> getBroadcastMessages() {
        return new Vector<BroadcastMessage>(broadcastMessages.values()).elements();
    }

    public AlertAdapter getAlert(long id) {
        return alerts.get(id);
    }

    public Enumeration<AlertAdapter> getAlerts() {
        return new Vector<AlertAdapter>(alerts.values()).elements();
    }

    public Rule getRule(long id) {
        return rules.get(id);
    }

    public Enumeration<Rule> getRules() {
        return new Vector<Rule>(rules.values()).elements();
    }

    public Role getRole(long id) {
        return roles.get(id);
    }

    public Role getRole(String name) {
        // A linear search over a copy of the roles. It returns the first role with an equal name;
        // when names repeat, which one comes back is not defined.
        for (Role role : new ArrayList<Role>(roles.values())) {
            if (role.getName() != null && role.getName().equals(name)) {
                return role;
            }
        }
        return null;
    }

    public Enumeration<Role> getRoles() {
        return new Vector<Role>(roles.values()).elements();
    }

    /**
     * The store's users, disabled ones included (callers check).
     */
    public List<User> getUsers() {
        return new ArrayList<User>(users.values());
    }

    /**
     * The users kept for this store although disabled (e.g. in the store group), so that history
     * still resolves them.
     */
    public List<User> getStoreGroupDisabledUsers() {
        List<User> result = new ArrayList<User>();
        // Filters a copy of the users table on isDisabled.
        for (User user : new ArrayList<User>(users.values())) {
            if (user.isDisabled()) {
                result.add(user);
            }
        }
        return result;
    }

    public CashInOutPettyCashType getCashInOutPettyCashType(String name) {
        // Searched under the list's own lock. The first type with an equal non-null name is
        // returned, and a null name matches nothing.
        synchronized (pettyCashTypes) {
            for (CashInOutPettyCashType type : pettyCashTypes) {
                if (type.getName() != null && type.getName().equals(name)) {
                    return type;
                }
            }
        }
        return null;
    }

    public List<CashInOutPettyCashType> getCashInOutPettyCashTypes() {
        synchronized (pettyCashTypes) {
            return new Vector<CashInOutPettyCashType>(pettyCashTypes);
        }
    }

    // Attendance, auth requests and cash in/outs

    public Object getAttendanceLock() {
        return attendanceLock;
    }

    public Enumeration<Attendance> getAttendance() {
        synchronized (attendanceLock) {
            // The snapshot is taken under the attendance lock and then enumerated without it.
            return new Vector<Attendance>(attendance).elements();
        }
    }

    /**
     * The user's open attendance (clocked in, not out); the latest one should there be several.
     */
    public com.selnoto.touchscreen.Attendance getClockedInAttendance(User user) {
        Attendance latest = null;
        synchronized (attendanceLock) {
            for (Attendance a : attendance) {
                // A candidate must be clocked in, not disabled, and belong to the user. The first
                // candidate is taken, and a later one replaces it only when both have a final
                // start and the new one is later. For example, starts at 09:00 and then 11:00 give
                // the 11:00 one. A null final start on either side never causes a replacement.
                if (a.isClockedIn() && !a.isDisabled() && a.getUser() != null && a.getUser().equals(user)
                        && (latest == null || a.getFinalStart() != null && latest.getFinalStart() != null && a.getFinalStart().getTime() > latest.getFinalStart().getTime())) {
                    latest = a;
                }
            }
        }
        // The result is cast to the touchscreen Attendance type; it is null when the user has no
        // open attendance.
        return (com.selnoto.touchscreen.Attendance)latest;
    }

    public Object getAuthRequestLock() {
        return authRequestLock;
    }

    public AuthRequest getAuthRequest(String remoteId) {
        synchronized (authRequestLock) {
            for (AuthRequest authRequest : authRequests) {
                // The first request with an equal non-null remote id is returned; a null remoteId
                // matches nothing.
                if (authRequest.getRemoteId() != null && authRequest.getRemoteId().equals(remoteId)) {
                    return authRequest;
                }
            }
        }
        return null;
    }

    public Enumeration<AuthRequest> getAuthRequests() {
        synchronized (authRequestLock) {
            return new Vector<AuthRequest>(authRequests).elements();
        }
    }

    public Object getCashInOutLock() {
        return cashInOutLock;
    }

    public Enumeration<CashInOut> getCashInOut() {
        synchronized (cashInOutLock) {
            return new Vector<CashInOut>(cashInOuts).elements();
        }
    }

    /**
     * The cash in/outs of a cash drawer.
     */
    public Vector<CashInOut> getCashInOut(CashDrawer cashDrawer) {
        Vector<CashInOut> result = new Vector<CashInOut>();
        synchronized (cashInOutLock) {
            for (CashInOut cashInOut : cashInOuts) {
                // A null drawer selects the cash in/outs that have no drawer, rather than all of
                // them.
                if (cashDrawer == null ? cashInOut.getCashDrawer() == null : cashDrawer.equals(cashInOut.getCashDrawer())) {
                    result.addElement(cashInOut);
                }
            }
        }
        return result;
    }

    /**
     * Finds a cash in/out by id, or else by user, drawer and cash-in date (a cash-out date on both
     * sides must match too), so a record cashed in here is matched by the copy the server returns.
     */
    public CashInOut getCashInOut(long id, User user, Date cashInDate, CashDrawer cashDrawer, Date cashOutDate) {
        // Both given dates go through DateUtils.stripMillis. The record's cash-out date is
        // stripped as well before the comparison, but its cash-in date is compared as stored.
        Date in = cashInDate == null ? null : DateUtils.stripMillis(cashInDate);
        Date out = cashOutDate == null ? null : DateUtils.stripMillis(cashOutDate);
        synchronized (cashInOutLock) {
            // First pass: an exact id match wins over any field match. An id of -1 means the
            // caller has no id, so this pass finds nothing.
            for (CashInOut cashInOut : cashInOuts) {
                if (id != -1 && cashInOut.getId() == id) {
                    return cashInOut;
                }
            }
            for (CashInOut cashInOut : cashInOuts) {
                // The second pass looks only at unsaved records (id -1), unless the caller gave no
                // id. User and drawer must match, null matching null; the cash-in dates must be
                // equal; the cash-out dates are checked only when both sides have one. For
                // example, a query for id 42 that is not in the list still finds a record with id
                // -1 and the same user, drawer and cash-in date.
                if ((id == -1 || cashInOut.getId() == -1)
                        && (user == null ? cashInOut.getUser() == null : user.equals(cashInOut.getUser()))
                        && (cashDrawer == null ? cashInOut.getCashDrawer() == null : cashDrawer.equals(cashInOut.getCashDrawer()))
                        && (in == null ? cashInOut.getCashInDate() == null : in.equals(cashInOut.getCashInDate()))
                        && (out == null || cashInOut.getCashOutDate() == null || out.equals(DateUtils.stripMillis(cashInOut.getCashOutDate())))) {
                    return cashInOut;
                }
            }
        }
        return null;
    }

    /**
     * The cash in/outs of a user.
     */
    public Vector<CashInOut> getCashInOut(User user) {
        Vector<CashInOut> result = new Vector<CashInOut>();
        synchronized (cashInOutLock) {
            for (CashInOut cashInOut : cashInOuts) {
                // A null user gives an empty vector, not the records that have no user.
                if (user != null && user.equals(cashInOut.getUser())) {
                    result.addElement(cashInOut);
                }
            }
        }
        return result;
    }

    /**
     * The user's cash in/outs that belong to a tip pool.
     */
    public Vector<CashInOut> getTipPoolCashInOut(User user) {
        Vector<CashInOut> result = new Vector<CashInOut>();
        // Built on the snapshot from getCashInOut(user), so the lock is not held while hasTipPool
        // runs.
        for (CashInOut cashInOut : getCashInOut(user)) {
            if (cashInOut.hasTipPool()) {
                result.addElement(cashInOut);
            }
        }
        return result;
    }

    /**
     * The cash in/outs of one tip pool.
     */
    public Vector<CashInOut> getTipPoolCashInOut(String tipPoolRemoteId) {
        Vector<CashInOut> result = new Vector<CashInOut>();
        synchronized (cashInOutLock) {
            for (CashInOut cashInOut : cashInOuts) {
                // A null tip pool id gives an empty vector.
                if (tipPoolRemoteId != null && tipPoolRemoteId.equals(cashInOut.getTipPoolRemoteId())) {
                    result.addElement(cashInOut);
                }
            }
        }
        return result;
    }

    /**
     * The cash in/outs of one tip pool that are not cashed out yet.
     */
    public Vector<CashInOut> getCashedInTipPoolCashInOut(String tipPoolRemoteId) {
        Vector<CashInOut> result = new Vector<CashInOut>();
        for (CashInOut cashInOut : getTipPoolCashInOut(tipPoolRemoteId)) {
            // A tip pool cash in/out with no cash-out date counts as still cashed in.
            if (cashInOut.getCashOutDate() == null) {
                result.addElement(cashInOut);
            }
        }
        return result;
    }

    /**
     * The date of the user's latest cash out (without a cash drawer), or null.
     */
    public Date getMaxUserCashOutDate(User user) {
        Date max = null;
        for (CashInOut cashInOut : getCashInOut(user)) {
            // Only records for which isUserCashOut is true are counted. For example, user cash
            // outs at 10:00 and 18:00 give 18:00, and a user with none gives null.
            if (cashInOut.isUserCashOut() && (max == null || cashInOut.getCashOutDate().getTime() > max.getTime())) {
                max = cashInOut.getCashOutDate();
            }
        }
        return max;
    }

    /**
     * The date of the user's latest cash out (without a cash drawer) before the given date, or
     * null.
     */
    public Date getPreviousUserCashOutDate(User user, Date date) {
        Date previous = null;
        for (CashInOut cashInOut : getCashInOut(user)) {
            // For example, user cash outs at 10:00, 14:00 and 18:00 with date 15:00 give 14:00. A
            // null date gives the latest one, 18:00. The test is strictly before, so a cash out at
            // exactly 15:00 is excluded.
            if (cashInOut.isUserCashOut() && (date == null || cashInOut.getCashOutDate().getTime() < date.getTime())
                    && (previous == null || cashInOut.getCashOutDate().getTime() > previous.getTime())) {
                previous = cashInOut.getCashOutDate();
            }
        }
        return previous;
    }

    public boolean isCashedOutSubTotal(String paymentId) {
        // Only the presence of the key is checked; the CashInOut it maps to is not used here.
        return cashedOutSubTotals.containsKey(paymentId);
    }

    public boolean isCashedOutGratuityAndTip(String paymentId) {
        return cashedOutGratuityAndTips.containsKey(paymentId);
    }

    public boolean isCashedOutPettyCash(CashInOutPettyCash pettyCash) {
        return cashedOutPettyCash.containsKey(pettyCash);
    }

    public void addCashedOutSubTotal(String paymentId, CashInOut cashInOut) {
        // put replaces any earlier cash in/out recorded for the same payment id; a null id or cash
        // in/out throws NullPointerException.
        cashedOutSubTotals.put(paymentId, cashInOut);
    }

    public void removeCashedOutSubTotal(String paymentId) {
        cashedOutSubTotals.remove(paymentId);
    }

    public void addCashedOutGratuityAndTip(String paymentId, CashInOut cashInOut) {
        cashedOutGratuityAndTips.put(paymentId, cashInOut);
    }

    public void removeCashedOutGratuityAndTip(String paymentId) {
        cashedOutGratuityAndTips.remove(paymentId);
    }

    public void addCashedOutPettyCash(CashInOutPettyCash pettyCash, CashInOut cashInOut) {
        cashedOutPettyCash.put(pettyCash, cashInOut);
    }

    public void removeCashedOutPettyCash(CashInOutPettyCash pettyCash) {
        cashedOutPettyCash.remove(pettyCash);
    }

    // Orders live in the order manager.

    public Enumeration getOrders() {
        // Taken from the static order manager on every call; the store keeps no order state of its
        // own.
        return com.selnoto.touchscreen.Manager.getOrderManager().getOrders();
    }

    public CustomerOrder getOrder(String remoteId) {
        return com.selnoto.touchscreen.Manager.getOrderManager().getOrder(remoteId);
    }

    public Payment getPayment(String remoteId) {
        // A linear search over every order. It returns the first payment with that remote id, or
        // null when none has it.
        for (Enumeration e = getOrders(); e.hasMoreElements();) {
            Payment payment = ((CustomerOrder)e.nextElement()).getPayment(remoteId);
            if (payment != null) {
                return payment;
            }
        }
        return null;
    }

    // Security: each user has one Security per store, holding the user's permissions and roles.

    public Security getSecurity(User user) {
        // A null user yields null, so revoke then does nothing and isGranted returns false.
        return user == null ? null : securities.get(user.getId());
    }

    public void setSecurity(User user, Security security) {
        // The user must not be null, since its id is read. A null security removes the user's
        // entry instead of storing null, which Hashtable would reject.
        if (security == null) {
            securities.remove(user.getId());
        } else {
            securities.put(user.getId(), security);
        }
    }

    protected Security getOrCreateSecurity(User user) {
        // The check and the creation happen under the securities lock, so two concurrent grants
        // for the same user share one Security.
        synchronized (securities) {
            Security security = securities.get(user.getId());
            if (security == null) {
                security = new Security();
                securities.put(user.getId(), security);
            }
            return security;
        }
    }

    public void grant(User user, Permission permission) {
        if (permission != null) {
            // A null permission is ignored. The user must be non-null, because getOrCreateSecurity
            // reads its id.
            getOrCreateSecurity(user).grant(permission);
        }
    }

    public void grant(User user, Role role) {
        if (role != null) {
            getOrCreateSecurity(user).grant(role);
        }
    }

    public void revoke(User user, Permission permission) {
        // A user without a Security has nothing to revoke, and none is created here.
        Security security = getSecurity(user);
        if (security != null) {
            security.revoke(permission);
        }
    }

    public void revoke(User user, Role role) {
        Security security = getSecurity(user);
        if (security != null) {
            security.revoke(role);
        }
    }

    public boolean isGranted(User user, String permission) {
        Security security = getSecurity(user);
        // No Security means nothing is granted, so the result is false.
        return security != null && security.isGranted(permission);
    }

    public boolean isGranted(User user, Permission permission) {
        Security security = getSecurity(user);
        return security != null && security.isGranted(permission);
    }

    public boolean isGranted(User user, Role role) {
        Security security = getSecurity(user);
        return security != null && security.isGranted(role);
    }

    /**
     * What the store allows for one payment type; kept in the store's "paymentTypes" list. A type
     * not listed is not supported.
     */
    public static class PaymentTypeProperties extends MappableAdapter {
        /**
         * The payment type this entry describes; the store keys its paymentTypes table by it.
         */
        protected int type;
        /**
         * All flags start false; read overwrites each one from the map.
         */
        protected boolean allowCashBack = false;
        protected boolean allowTendered = false;
        protected boolean openDrawer = false;
        protected boolean beforeTaxOnly = false;
        protected boolean customerReceipt = false;
        protected boolean merchantReceipt = false;
        protected boolean promptForReceipt = false;
        protected boolean noTipLine = false;
        protected boolean noGratuityByDefault = false;

        public PaymentTypeProperties() {
        }

        @Override
        public void read(MappingFactory factory, Map map) throws Exception {
            super.read(factory, map);
            // Every field is taken from its own key, so the store's allowCashBack, allowTendered
            // and openDrawer checks reflect exactly what this map held.
            type = factory.getInteger(map, "type");
            allowCashBack = factory.getBoolean(map, "allowCashBack");
            allowTendered = factory.getBoolean(map, "allowTendered");
            openDrawer = factory.getBoolean(map, "openDrawer");
            beforeTaxOnly = factory.getBoolean(map, "beforeTaxOnly");
            customerReceipt = factory.getBoolean(map, "customerReceipt");
            merchantReceipt = factory.getBoolean(map, "merchantReceipt");
            promptForReceipt = factory.getBoolean(map, "promptForReceipt");
            noTipLine = factory.getBoolean(map, "noTipLine");
            noGratuityByDefault = factory.getBoolean(map, "noGratuityByDefault");
        }

        @Override
        public Map write(MappingFactory factory, boolean limitToMain) {
            Map map = super.write(factory, limitToMain);
            // Every flag is written, false ones included, so reading this map restores all ten
            // fields.
            factory.put(map, "type", type);
            factory.put(map, "allowCashBack", allowCashBack);
            factory.put(map, "allowTendered", allowTendered);
            factory.put(map, "openDrawer", openDrawer);
            factory.put(map, "beforeTaxOnly", beforeTaxOnly);
            factory.put(map, "customerReceipt", customerReceipt);
            factory.put(map, "merchantReceipt", merchantReceipt);
            factory.put(map, "promptForReceipt", promptForReceipt);
            factory.put(map, "noTipLine", noTipLine);
            factory.put(map, "noGratuityByDefault", noGratuityByDefault);
            return map;
        }

        public int getType() {
            return type;
        }

        public boolean isAllowCashBack() {
            return allowCashBack;
        }

        public boolean isAllowTendered() {
            return allowTendered;
        }

        public boolean isOpenDrawer() {
            return openDrawer;
        }

        public boolean isBeforeTaxOnly() {
            return beforeTaxOnly;
        }

        public boolean isCustomerReceipt() {
            return customerReceipt;
        }

        public boolean isMerchantReceipt() {
            return merchantReceipt;
        }

        public boolean isPromptForReceipt() {
            return promptForReceipt;
        }

        public boolean isNoTipLine() {
            return noTipLine;
        }

        public boolean isNoGratuityByDefault() {
            return noGratuityByDefault;
        }
    }
}
