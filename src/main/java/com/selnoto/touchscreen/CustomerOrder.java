/*
 * Touchscreen-side customer order that adds terminal behavior to the shared order model. It builds
 * main, combo, time-based and side selections from menu items and applies customer comps. It adds
 * and removes delivery, overage and rounding lines, checks send and close rules, prints receipts
 * and closes orders. Static helpers act on the order manager's current order under its order lock;
 * writes and prints also take the order safe's per-remote-id write lock, after the order lock
 * wherever both are taken. Write and delete events from child selections, discounts and payments
 * keep this order's collections in step, and a quick-sale counter is cached in memory and saved to
 * local storage.
 */
package com.selnoto.touchscreen;

import com.codename1.charts.util.ColorUtil;
import com.codename1.io.Log;
import com.codename1.io.Util;
import com.codename1.util.MathUtil;
import com.codename1.util.StringUtil;
import com.selnoto.Announcer;
import com.selnoto.Item;
import com.selnoto.OrderActivityLog;
import com.selnoto.Selection;
import com.selnoto.db.DeleteListener;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.Serializable;
import com.selnoto.db.WriteListener;
import com.selnoto.rule.Rule;
import com.selnoto.touchscreen.alert.AlertManager;
import com.selnoto.touchscreen.rest.internal.ui.Application;
import com.selnoto.touchscreen.rest.internal.ui.SacoaRest;
import com.selnoto.touchscreen.rule.NonDiscountableRecipeGroups;
import com.selnoto.touchscreen.rule.RuleManager;
import com.selnoto.util.EventObject;
import com.selnoto.util.Formatter;
import com.selnoto.util.ObjectSafe;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

public class CustomerOrder extends com.selnoto.CustomerOrder implements WriteListener, DeleteListener, SettableId, ActivityListener {
    /**
     * Display colors for order states; COLOR_READY and COLOR_PAID_IN_FULL are built from the same
     * RGB values.
     */
    final static public int COLOR_LABEL = ColorUtil.rgb(72, 72, 72);
    final static public int COLOR_GROUP = 0xffff00;
    final static public int COLOR_REMOVED = ColorUtil.rgb(255, 150, 150);
    final static public int COLOR_LIGHT_YELLOW = 0xffffcc;
    final static public int COLOR_PAID_IN_FULL = ColorUtil.rgb(0, 255, 0);
    final static public int COLOR_PARTIALLY_PAID = ColorUtil.rgb(200, 255, 200);
    final static public int COLOR_UNFINALIZED = ColorUtil.rgb(255, 200, 0);

    final static public int COLOR_PREPARING = ColorUtil.rgb(51, 204, 255);
    final static public int COLOR_READY = ColorUtil.rgb(0, 255, 0);
    final static public int COLOR_BUMPED = ColorUtil.rgb(192, 192, 192);

    /**
     * Local storage name under which storeQuickSaleId saves the quick-sale counter and
     * getQuickSaleId reads it back.
     */
    private final static String QSFilename = "qs.dat";
    /**
     * Cached quick-sale counter; -1 means not loaded yet, so getQuickSaleId reads storage on first
     * use and falls back to 0 when nothing can be read.
     */
    private static int QSId = -1;
    /**
     * Total plus gratuity of the last quick-sale order closed through closeOrder, held for the
     * whole process rather than per order.
     */
    private static long QSLastOrderTotal = 0;

    /**
     * Flag set through setDummy and read through isDummy; nothing else in this class reads or
     * changes it.
     */
    protected boolean dummy = false;
    protected static final String orderFilenamePrefix = "order_";
    /**
     * Activity logs keyed by their remote id, so adding a log with a remote id already present
     * replaces the earlier entry; a Hashtable rejects null keys, so each log needs a remote id.
     */
    protected Hashtable<String, OrderActivityLog> activityLogs = new Hashtable<>();
    protected boolean wasMaster = false;
    /**
     * Backup managers per announcer, ordered by the Announcer's natural ordering because the
     * TreeMap is built without a comparator.
     */
    protected TreeMap<Announcer, OrderBackupManager> announcerBackups = new TreeMap<>();

    public CustomerOrder() {
    }

    /**
     * Seeds the order with one CustomerOrderTax copied from each store tax. initSelection and
     * newSideSelection later match item taxes to these by name, so an item tax with no counterpart
     * here is dropped from the selection.
     */
    protected CustomerOrder(Store store) {
        super();
        Enumeration ef = store.getTaxes();
        while (ef.hasMoreElements()) {
            CustomerOrderTax otx = new CustomerOrderTax();
            otx.copy((Tax) ef.nextElement());
            add(otx);
        }
    }

    /**
     * Same as the store constructor, then fixes the database id.
     */
    protected CustomerOrder(Store store, long oid) {
        this(store);
        id = oid;
    }

    /**
     * Reads the stored fields through the superclass, then falls back to the manager's current
     * terminal when the stored order names none.
     */
    public void read(MappingFactory fac, Map mp) throws Exception {
        super.read(fac, mp);
        if (getTerminal() == null) {
            setTerminal(Manager.getTerminal());
        }
    }

    /**
     * Puts the customer's name into the order name. When originalName occurs in the current name
     * it is replaced in place; otherwise the customer name is appended after a dash, or used alone
     * when the name is empty, and cut to 255 characters. A null customer or customer name counts
     * as "?". Example: "T4-Bob" with originalName "Bob" and customer Ann becomes "T4-Ann"; with a
     * null customer it becomes "T4-?", and the trailing "-?" is then stripped to leave "T4".
     */
    public void setName(Customer customer, String originalName) {
        String customerName = customer == null || customer.getName() == null ? "?" : customer.getName();
        String name = getName();
        boolean replaceName = true;
        if (originalName != null && name != null && name.contains(originalName)) {
            name = StringUtil.replaceAll(name, originalName, customerName);
            setName(name);
            replaceName = false;
        }
        if (replaceName) {
            name = getName() == null || getName().length() == 0 ? customerName : getName() + "-" + customerName;
            name = Formatter.trunc(name, 255);
            setName(name);
        } else {
            // This cleanup runs only after an in-place replacement, so a "-?" appended by the
            // other branch stays.
            if (getName().length() > 2 && getName().endsWith("-?")) {
                name = getName().substring(0, getName().length() - 2);
                setName(name);
            }
        }
    }

    /**
     * The nested call re-enters this method with the online type, and when that type matches none
     * of these cases it reaches super, so the recursion stops after one step. Types without an
     * online variant, and every type on an order that is not online, are stored as given.
     */
    public void setType(int t) {
        // Online orders are switched to the online variant of the type
        if (isOnlineOrder()) {
            switch (t) {
                case CustomerOrder.TYPE_TAKE_OUT:
                    setType(CustomerOrder.TYPE_ONLINE_TAKE_OUT);
                    break;
                case CustomerOrder.TYPE_DELIVERY:
                    setType(CustomerOrder.TYPE_ONLINE_DELIVERY);
                    break;
                case CustomerOrder.TYPE_CATERING:
                    setType(CustomerOrder.TYPE_ONLINE_CATERING);
                    break;
                case CustomerOrder.TYPE_BANQUET:
                    setType(CustomerOrder.TYPE_ONLINE_BANQUET);
                    break;
                case CustomerOrder.TYPE_PICK_UP:
                    setType(CustomerOrder.TYPE_ONLINE_PICK_UP);
                    break;
                case CustomerOrder.TYPE_DINE_IN:
                    setType(CustomerOrder.TYPE_ONLINE_DINE_IN);
                    break;
                case CustomerOrder.TYPE_CURBSIDE:
                    setType(CustomerOrder.TYPE_ONLINE_CURBSIDE);
                    break;
                default:
                    super.setType(t);
                    break;
            }
        } else {
            super.setType(t);
        }
    }

    /**
     * Closing needs a zero balance plus, when isTaxGratuity is true, a paid gratuity. With
     * USE_BILL_AS_TAB set, a negative balance also qualifies if some amount was paid by payment
     * type 7. Future and weigh-only orders are refused afterwards in every case. Example: balance
     * -500 with 2000 paid by type 7 and the flag on gives true, unless the order is a future
     * order.
     */
    public boolean allowClose(Store store) {
        boolean allowClose = false;
        long balanceDue = getBalanceDue();
        if (balanceDue == 0 && (!isTaxGratuity() || isGratuityPaid())) {
            allowClose = true;
        }

        // Negative balance with a post-auth (tab) payment when bills are used as tabs
        if (!allowClose && balanceDue < 0) {
            allowClose = Boolean.parseBoolean(store.getParam("USE_BILL_AS_TAB")) && getAmountPaid(7) > 0;
        }

        // Future orders cannot be closed here
        if (allowClose && isFutureOrder()) {
            allowClose = false;
        }

        // Weigh-only orders cannot be closed here
        if (allowClose && isWeighOnly(store)) {
            allowClose = false;
        }

        return allowClose;
    }

    public static String getAbbreviatedLabel(int t) {
        return getAbbreviatedLabel(t, ResourceBundle.getInstance());
    }

    public static String getAbbreviatedLabel(int t, String key) {
        return getAbbreviatedLabel(t, ResourceBundle.getInstance(key));
    }

    /**
     * Maps an order type to its label key in the given bundle; unlisted types keep the UNKNOWN
     * text. Banquet, room service, beverage cart, tournament, petty cash and refund use their full
     * keys rather than _ABBREV keys. The two public overloads differ only in choosing the default
     * bundle or the bundle for a key.
     */
    private static String getAbbreviatedLabel(int t, ResourceBundle bundle) {
        String label = bundle.getString("UNKNOWN");
        switch (t) {
            case CustomerOrder.TYPE_TAKE_OUT:
                label = bundle.getString("TAKE_OUT_ABBREV");
                break;
            case CustomerOrder.TYPE_CURBSIDE:
                label = bundle.getString("CURBSIDE_ABBREV");
                break;
            case CustomerOrder.TYPE_PICK_UP:
                label = bundle.getString("PICK_UP_ABBREV");
                break;
            case CustomerOrder.TYPE_DINE_IN:
                label = bundle.getString("DINE_IN_ABBREV");
                break;
            case CustomerOrder.TYPE_DRIVE_THRU:
                label = bundle.getString("DRIVE_THRU_ABBREV");
                break;
            case CustomerOrder.TYPE_DELIVERY:
                label = bundle.getString("DELIVERY_ABBREV");
                break;
            case CustomerOrder.TYPE_CATERING:
                label = bundle.getString("CATERING_ABBREV");
                break;
            case CustomerOrder.TYPE_BANQUET:
                label = bundle.getString("BANQUET");
                break;
            case CustomerOrder.TYPE_RETAIL:
                label = bundle.getString("RETAIL_ABBREV");
                break;
            case CustomerOrder.TYPE_ROOM_SERVICE:
                label = bundle.getString("ROOM_SERVICE");
                break;
            case CustomerOrder.TYPE_BEVERAGE_CART:
                label = bundle.getString("BEVERAGE_CART");
                break;
            case CustomerOrder.TYPE_TOURNAMENT:
                label = bundle.getString("TOURNAMENT");
                break;
            case CustomerOrder.TYPE_PETTY_CASH:
                label = bundle.getString("PETTY_CASH");
                break;
            case CustomerOrder.TYPE_REFUND:
                label = bundle.getString("REFUND");
                break;
            case CustomerOrder.TYPE_ONLINE_TAKE_OUT:
                label = bundle.getString("ONLINE_TAKE_OUT_ABBREV");
                break;
            case CustomerOrder.TYPE_ONLINE_DELIVERY:
                label = bundle.getString("ONLINE_DELIVERY_ABBREV");
                break;
            case CustomerOrder.TYPE_ONLINE_CATERING:
                label = bundle.getString("ONLINE_CATERING_ABBREV");
                break;
            case CustomerOrder.TYPE_ONLINE_BANQUET:
                label = bundle.getString("ONLINE_BANQUET_ABBREV");
                break;
            case CustomerOrder.TYPE_ONLINE_PICK_UP:
                label = bundle.getString("ONLINE_PICK_UP_ABBREV");
                break;
            case CustomerOrder.TYPE_ONLINE_DINE_IN:
                label = bundle.getString("ONLINE_DINE_IN_ABBREV");
                break;
            case CustomerOrder.TYPE_ONLINE_CURBSIDE:
                label = bundle.getString("ONLINE_CURBSIDE_ABBREV");
                break;
        }
        return label;
    }

    @Override
    public String getMaster() {
        // Fills the master lazily: an empty master triggers setMaster before it is returned.
        // master must be non-null here because length() is called on it.
        if (master.length() == 0) {
            setMaster();
        }
        return master;
    }

    @Override
    public void setServer(com.selnoto.User server) {
        // Passes ignoreDefault as false, so a null server falls back to the current user and
        // queues an alert email.
        setServer(server, false);
    }

    /**
     * A non-null server is stored directly. A null server with ignoreDefault set is ignored and
     * the current server stays. Otherwise the logged-in user becomes the server when there is one,
     * and an exception email naming the store, order, remote id and terminal is queued so the null
     * call can be traced. When there is no user either, the server stays as it was.
     */
    public void setServer(com.selnoto.User server, boolean ignoreDefault) {
        if (server != null) {
            super.setServer(server);
        } else if (!ignoreDefault) {
            EmailManager emailManager = Manager.getEmailManager();
            final Terminal terminal = Manager.getTerminal();

            final User user = Manager.getUser();
            if (user != null) {
                super.setServer(user);
            }

            if (emailManager != null) {
                final String subject = Manager.getStore().getName() + ": setServer (" + getName() + " ID: " + getId() + " RemoteID: " + getRemoteId() + ") server == null" + (user == null ? "" : " (server was set to current user)");
                emailManager.addEmail(Configuration.getExceptionEmail(),
                        "",
                        "",
                        subject + ": " + (terminal == null ? "" : terminal.getName() + " (ID: " + terminal.getId() + ")"),
                        "",
                        new Exception("storeOrder server == null"));
            }
        }
    }

    /**
     * Undoes comps that came from the customer, for customers with a comp percentage or any comps.
     * Gift card, deposit, delivery charge, overage and rounding lines are skipped, and so are
     * lines that are not comped. A line is cleared when its percentage equals the customer's and
     * its description equals the customer name, which is how applyCustomerAutoComp marks it, or
     * when its comp id is one of the customer's comps. Each && pair binds before the ||, so either
     * test alone is enough.
     */
    public void removeCustomerComp(Store store) {
        if (customer != null && (customer.getCompPercentage(store) != 0 || customer.getCompCount(store) > 0)) {
            Iterable<com.selnoto.MainSelection> selections = getActiveSelections();
            for (com.selnoto.MainSelection selection : selections) {
                if (selection instanceof com.selnoto.GiftCardSelection
                        || selection instanceof com.selnoto.DepositSelection
                        || selection instanceof com.selnoto.DeliveryChargeSelection
                        || selection instanceof com.selnoto.OverageSelection
                        || selection instanceof com.selnoto.RoundingSelection
                        || !selection.isComplimentary()) {
                    continue;
                }
                if (selection.getComplimentaryPercentage() == customer.getCompPercentage(store)
                        && selection.getComplimentaryDescription().equals(customer.getName())
                        || selection.getComplimentaryId() != -1 && customer.containsComp(store, selection.getComplimentaryId())) {
                    selection.removeComplimentary();
                }
            }
        }
    }

    /**
     * Reapplies customer comps to every active selection; does nothing without a customer.
     */
    public void applyCustomerComp(Store store, User user) {
        if (customer != null) {
            Iterable<com.selnoto.MainSelection> selections = getActiveSelections();
            for (com.selnoto.MainSelection selection : selections) {
                applyCustomerComp(selection, store, user);
            }
        }
    }

    /**
     * Skips gift card, deposit, delivery charge, overage and rounding lines. A non-zero customer
     * comp percentage wins and is applied as an auto comp; the customer's comps are tried only
     * when that percentage is zero. A comp applies when it is valid and either lists no recipe
     * groups or contains the selection's group, so a selection without a recipe only matches comps
     * that list no groups. Each match overwrites the one before, so the last matching comp in
     * enumeration order stays on the line.
     */
    private void applyCustomerComp(com.selnoto.MainSelection selection, Store store, User user) {
        if (customer != null
                && !(selection instanceof com.selnoto.GiftCardSelection)
                && !(selection instanceof com.selnoto.DepositSelection)
                && !(selection instanceof com.selnoto.DeliveryChargeSelection)
                && !(selection instanceof com.selnoto.OverageSelection)
                && !(selection instanceof com.selnoto.RoundingSelection)) {
            if (customer.getCompPercentage(store) != 0) {
                applyCustomerAutoComp(store, selection, user);
            } else if (customer.getCompCount(store) > 0) {
                RecipeGroup group;
                for (Enumeration comps = customer.getComps(store); comps.hasMoreElements(); ) {
                    Comp comp = (Comp) comps.nextElement();
                    group = selection.getRecipe() == null ? null : (RecipeGroup) store.getRecipeGroup(selection.getRecipe());
                    if (comp.isValid() && (comp.getRecipeGroupCount() == 0 || group != null && comp.contains(group))) {
                        applyCustomerComp(selection, user, comp);
                    }
                }

            }
        }
    }

    /**
     * Copies the comp's id, name and percentage onto the selection, with the customer's name as
     * the description and the user as the one who comped. removeCustomerComp later checks this id
     * against the customer's comps.
     */
    private void applyCustomerComp(com.selnoto.MainSelection selection, User user, Comp comp) {
        if (customer != null) {
            selection.setComplimentaryId(comp.getId());
            selection.setComplimentaryName(comp.getName());
            selection.setComplimentaryDescription(customer.getName());
            selection.setComplimentaryPercentage(comp.getPercentage());
            selection.setComplimentaryBy(user);
        }
    }

    /**
     * Marks the selection with the fixed name Auto Customer Comp and the customer's percentage. No
     * comp id is set here, so removeCustomerComp recognizes these lines by percentage and customer
     * name instead.
     */
    private void applyCustomerAutoComp(Store store, com.selnoto.MainSelection selection, User user) {
        if (customer != null
                && customer.getCompPercentage(store) != 0
                && !(selection instanceof com.selnoto.GiftCardSelection)
                && !(selection instanceof com.selnoto.DepositSelection)
                && !(selection instanceof com.selnoto.DeliveryChargeSelection)
                && !(selection instanceof com.selnoto.OverageSelection)
                && !(selection instanceof com.selnoto.RoundingSelection)) {
            selection.setComplimentaryName("Auto Customer Comp");
            selection.setComplimentaryDescription(customer.getName());
            selection.setComplimentaryPercentage(customer.getCompPercentage(store));
            selection.setComplimentaryBy(user);
        }
    }

    /**
     * Synchronized on the order. It ignores null and any payment already present by contains, so
     * adding the same payment twice keeps one entry.
     */
    protected synchronized void add(Payment payment) {
        if (payment != null && !payments.contains(payment)) {
            payments.addElement(payment);
        }
    }

    /**
     * Counts the entries of the selections collection. processCloseOrder treats zero here as an
     * empty order when deciding to cancel a new quick sale.
     */
    public int size() {
        return selections.size();
    }

    /**
     * Marks the order updated after the superclass close so the closed state counts as a change;
     * resetUpdated clears the flag again.
     */
    public void close() throws Exception {
        super.close();
        updated = true;
    }

    /**
     * Local file name for this order, built from its remote id; for example remote id ABC gives
     * order_ABC.dat.
     */
    protected String getFilename() {
        return getFilename(remoteId);
    }

    private static String getFilename(String remoteId) {
        return orderFilenamePrefix + remoteId + ".dat";
    }

    /* (non-Javadoc)
     * @see com.selnoto.touchscreen.SettableId#setId(long)
     */
    public void setId(long id) {
        // Passing -1 leaves the current id unchanged, so an unassigned id from a caller cannot
        // overwrite a known one.
        if (id != -1L) {
            this.id = id;
        }
    }

    public Date getDateUpdated() {
        return dateUpdated;
    }

    /**
     * Clears the updated flag that close sets.
     */
    public void resetUpdated() {
        updated = false;
    }

    /**
     * Picks the selection class from the item. A ComboItem gives a ComboSelection even when it is
     * time-based, a time-based item gives a TimeBasedSelection, and anything else gives a plain
     * MainSelection. initSelection sets the shared fields, comps and default sides first; the
     * combo reference and item, or the time interval, are set after it.
     */
    public com.selnoto.MainSelection newSelection(Item item, Store store, Menu menu, User user, int seat, int course, int quantity) {
        com.selnoto.MainSelection selection;

        boolean combo = item instanceof ComboItem;
        if (combo) {
            selection = new ComboSelection(this);
        } else {
            if (item.isTimeBased()) {
                selection = new TimeBasedSelection(this);
            } else {
                selection = new com.selnoto.touchscreen.MainSelection(this);
            }
        }

        initSelection(selection, item, store, menu, user, seat, course, quantity);

        if (combo) {
            final ComboSelection comboSelection = (ComboSelection) selection;
            comboSelection.setRefId(item.getId());
            comboSelection.setComboItem((ComboItem) item);
        } else {
            if (item.isTimeBased()) {
                final TimeBasedSelection timeBasedSelection = (TimeBasedSelection) selection;
                timeBasedSelection.setInterval(item.getTimeBasedInterval());
            }
        }

        return selection;
    }

    /**
     * Registers the selection with the order manager, then copies recipe, menu, name, prices, side
     * count, seat, course and quantity from the item. Each cash price is copied from the matching
     * plain price. Customer comps are applied before any tax amounts are copied.
     */
    public void initSelection(com.selnoto.MainSelection sel, Item item, Store store, Menu menu, User user, int seat, int course, int quantity) {
        Manager.getOrderManager().initSelection(sel, true);

        sel.setRecipe(item.getRecipe());
        sel.setMenuId(menu.getId());
        sel.setName(item.getName());
        sel.setPrice(item.getPrice());
        sel.setPriceCash(item.getPrice());
        sel.setPriceCredit(item.getPriceCredit());
        sel.setAdditionPrice(item.getAdditionPrice());
        sel.setAdditionPriceCash(item.getAdditionPrice());
        sel.setAdditionPriceCredit(item.getAdditionPriceCredit());
        sel.setSideCount(item.getSideCount());
        sel.setSeat(seat);
        sel.setCourse(course);
        sel.setQuantity(quantity);
        sel.setOrderedBy(user);

        applyCustomerComp(sel, store, user);

        // Each item tax is matched by name to this order's taxes: a tax the order lacks is
        // skipped, and a null amount adds nothing. Plain amounts are also recorded as cash
        // amounts, while credit amounts come from their own lists. The same pattern repeats below
        // for addition taxes.
        for (com.selnoto.Tax tx : item.getTaxAmounts()) {
            CustomerOrderTax otx = (CustomerOrderTax) getTax(tx.getName());
            if (otx == null) {
                continue;
            }
            Long amt = item.getTaxAmount(tx);
            if (amt != null) {
                sel.addTaxAmount(otx, amt);
                sel.addTaxAmountCash(otx, amt);
            }
        }
        for (com.selnoto.Tax tx : item.getTaxAmountsCredit()) {
            CustomerOrderTax otx = (CustomerOrderTax) getTax(tx.getName());
            if (otx == null) {
                continue;
            }
            Long amt = item.getTaxAmountCredit(tx);
            if (amt != null) {
                sel.addTaxAmountCredit(otx, amt);
            }
        }

        for (com.selnoto.Tax tx : item.getAdditionTaxAmounts()) {
            CustomerOrderTax otx = (CustomerOrderTax) getTax(tx.getName());
            if (otx == null) {
                continue;
            }
            Long amt = item.getAdditionTaxAmount(tx);
            if (amt != null) {
                sel.addAdditionTaxAmount(otx, amt);
                sel.addAdditionTaxAmountCash(otx, amt);
            }
        }
        for (com.selnoto.Tax tx : item.getAdditionTaxAmountsCredit()) {
            CustomerOrderTax otx = (CustomerOrderTax) getTax(tx.getName());
            if (otx == null) {
                continue;
            }
            Long amt = item.getAdditionTaxAmountCredit(tx);
            if (amt != null) {
                sel.addAdditionTaxAmountCredit(otx, amt);
            }
        }
        // Records the default sides of a MainItem by their recipe.
        if (item instanceof com.selnoto.MainItem) {
            for (Enumeration es = ((com.selnoto.MainItem) item).getDefaultSides(); es.hasMoreElements(); ) {
                sel.addDefaultSide(((SideItem) es.nextElement()).getRecipe());
            }
        }

        // Default sides become side selections only when the selection allows sides, and a recipe
        // with no side item on this menu is skipped. Example: side count 2 with default sides
        // fries and slaw, on a menu without slaw, adds only the fries side.
        if (sel.getSideCount() > 0 && sel.getDefaultSides().hasMoreElements()) {
            for (Enumeration es = sel.getDefaultSides(); es.hasMoreElements(); ) {
                final SideItem sideItem = (SideItem) menu.getSideItem((Recipe) es.nextElement());
                if (sideItem != null) {
                    sel.add(newSideSelection(sel, sideItem, menu, user));
                }
            }
        }
        // Copies the menu's combine-sides setting as the last step.
        sel.setCombineSides(menu.getCombineSides());
    }

    /**
     * Builds a side selection for a parent selection, with the parent's seat and course and a
     * quantity of 1. Prices and taxes come from the side item as in initSelection. The side is
     * returned, not added; the caller attaches it, as initSelection does through sel.add.
     */
    public SideSelection newSideSelection(com.selnoto.MainSelection sel, SideItem item, Menu menu, User user) {
        SideSelection selection = new com.selnoto.touchscreen.SideSelection(this);

        // Keeps generating remote ids until the deep lookup finds no selection with that id, so
        // the new side never shares a remote id with a selection already in the order.
        String tid = StoreManager.generateRemoteId(Manager.getTerminal());
        while (getSelection(tid, true) != null) {
            tid = StoreManager.generateRemoteId(Manager.getTerminal());
        }
        selection.setRemoteId(tid);
        selection.setLocalCreated();
        selection.setRecipe(item.getRecipe());
        selection.setMenuId(menu.getId());
        selection.setName(item.getName());
        selection.setPrice(item.getPrice());
        selection.setPriceCash(item.getPrice());
        selection.setPriceCredit(item.getPriceCredit());
        selection.setAdditionPrice(item.getAdditionPrice());
        selection.setAdditionPriceCash(item.getAdditionPrice());
        selection.setAdditionPriceCredit(item.getAdditionPriceCredit());
        selection.setSideCount(item.getSideCount());
        selection.setSeat(sel.getSeat());
        selection.setCourse(sel.getCourse());
        selection.setQuantity(1);
        selection.setOrderedBy(user);

        for (com.selnoto.Tax tx : item.getTaxAmounts()) {
            CustomerOrderTax otx = (CustomerOrderTax) getTax(tx.getName());
            if (otx == null) {
                continue;
            }
            Long amt = item.getTaxAmount(tx);
            if (amt != null) {
                selection.addTaxAmount(otx, amt);
                selection.addTaxAmountCash(otx, amt);
            }
        }
        for (com.selnoto.Tax tx : item.getTaxAmountsCredit()) {
            CustomerOrderTax otx = (CustomerOrderTax) getTax(tx.getName());
            if (otx == null) {
                continue;
            }
            Long amt = item.getTaxAmountCredit(tx);
            if (amt != null) {
                selection.addTaxAmountCredit(otx, amt);
            }
        }
        for (com.selnoto.Tax tx : item.getAdditionTaxAmounts()) {
            CustomerOrderTax otx = (CustomerOrderTax) getTax(tx.getName());
            if (otx == null) {
                continue;
            }
            if (item.getAdditionTaxAmount(tx) != null) {
                selection.addAdditionTaxAmount(otx, item.getAdditionTaxAmount(tx));
                selection.addAdditionTaxAmountCash(otx, item.getAdditionTaxAmount(tx));
            }
        }
        for (com.selnoto.Tax tx : item.getAdditionTaxAmountsCredit()) {
            CustomerOrderTax otx = (CustomerOrderTax) getTax(tx.getName());
            if (otx == null) {
                continue;
            }
            if (item.getAdditionTaxAmountCredit(tx) != null) {
                selection.addAdditionTaxAmountCredit(otx, item.getAdditionTaxAmountCredit(tx));
            }
        }

        return selection;
    }

    /**
     * Returns the first combo among getSelections that contains the given main selection, or null
     * when the selection belongs to no combo.
     */
    public ComboSelection getComboSelection(com.selnoto.touchscreen.MainSelection sel) {
        ComboSelection parent = null;
        Iterable<com.selnoto.MainSelection> selections = getSelections();
        for (com.selnoto.MainSelection selection : selections) {
            if (!(selection instanceof ComboSelection)) {
                continue;
            }
            final ComboSelection cs = (ComboSelection) selection;
            if (cs.containsMainSelection(sel)) {
                parent = cs;
                break;
            }
        }
        return parent;
    }

    /**
     * Groups selections into one vector per seat, ordered by ascending seat number through the
     * TreeMap, and keeps input order within each seat. ommitPercent drops percentage lines and
     * ommitZero drops lines with zero charge. Example: seats 2, 0, 2 give [[seat 0], [seat 2, seat
     * 2]]. The returned collection is the map's values view.
     */
    public static Collection<Vector<com.selnoto.MainSelection>> getSelectionsBySeat(Iterable<com.selnoto.MainSelection> selections, boolean ommitPercent, boolean ommitZero) {
        TreeMap<Integer, Vector<com.selnoto.MainSelection>> map = new TreeMap<Integer, Vector<com.selnoto.MainSelection>>();
        for (com.selnoto.MainSelection sel : selections) {
            if (ommitPercent && sel instanceof PercentageSelection) {
                continue;
            }
            if (ommitZero && sel.getCharge() == 0) {
                continue;
            }
            Integer key = sel.getSeat();
            Vector<com.selnoto.MainSelection> v = map.get(key);
            if (v == null) {
                v = new Vector<com.selnoto.MainSelection>();
                map.put(key, v);
            }
            v.addElement(sel);
        }
        return map.values();
    }

    /**
     * Same grouping by course, without any filters.
     */
    public static Iterable<Vector<com.selnoto.MainSelection>> getSelectionsByCourse(Iterable<com.selnoto.MainSelection> selections) {
        TreeMap<Integer, Vector<com.selnoto.MainSelection>> map = new TreeMap<Integer, Vector<com.selnoto.MainSelection>>();
        for (com.selnoto.MainSelection sel : selections) {
            Integer key = sel.getCourse();
            Vector<com.selnoto.MainSelection> v = map.get(key);
            if (v == null) {
                v = new Vector<com.selnoto.MainSelection>();
                map.put(key, v);
            }
            v.addElement(sel);
        }
        return map.values();
    }

    /**
     * Filters to one course. The TreeSet sorts by the selections' natural ordering, and of two
     * selections that compare equal only one is kept.
     */
    public static Iterable<com.selnoto.MainSelection> getSelectionsByCourse(Iterable<com.selnoto.MainSelection> selections, int course) {
        TreeSet<com.selnoto.MainSelection> set = new TreeSet<com.selnoto.MainSelection>();
        for (com.selnoto.MainSelection sel : selections) {
            if (sel.getCourse() == course) {
                set.add(sel);
            }
        }
        return set;
    }

    /**
     * Keeps selections whose getGroupName result equals name, so name must be non-null; the result
     * is a TreeSet ordered as in the course filter.
     */
    public static Iterable<com.selnoto.MainSelection> getSelectionsByRecipeGroup(Store store, Iterable<com.selnoto.MainSelection> selections, String name) {
        TreeSet<com.selnoto.MainSelection> set = new TreeSet<com.selnoto.MainSelection>();
        for (com.selnoto.MainSelection sel : selections) {
            if (name.equals(getGroupName(store, sel))) {
                set.add(sel);
            }
        }
        return set;
    }

    /**
     * Combines the statuses of an announcer's dependent announcers for one selection. With no
     * dependents it returns null. It returns 4 when every dependent reports 4. When not all report
     * 4 but at least one reports 4 or 2, it returns 2, and otherwise 1. Example: dependents at 4
     * and 2 give 2; dependents at 3 and 3 give 1.
     */
    private Integer getDependentAnnouncerStatus(Announcer announcer, Selection sel) {
        boolean allReady = false;
        Integer status = null;
        if (announcer.getDependentAnnouncerCount() > 0) {
            allReady = true;
            status = 1;
            for (Announcer a : announcer.getDependentAnnouncers()) {
                int s = a.getAnnouncerStatus(sel);
                if (s == 4) {
                    status = 2;
                } else {
                    if (s == 2) {
                        status = 2;
                    }
                    allReady = false;
                }
            }
            announcer.getLatestAnnouncerStatus(sel);
        }
        return allReady ? Integer.valueOf(4) : status;
    }

    public Enumeration<OrderActivityLog> getActivityLogs() {
        return activityLogs.elements();
    }

    public void add(OrderActivityLog log) {
        activityLogs.put(log.getRemoteId(), log);
    }

    /**
     * Removes by remote id, so the stored log with that id goes even if it is a different object.
     */
    public void remove(OrderActivityLog log) {
        activityLogs.remove(log.getRemoteId());
    }

    public void removeAllActivityLogs() {
        activityLogs.clear();
    }

    /**
     * The order name, followed by the localized currency symbol in parentheses once any payment
     * exists.
     */
    public String toString() {
        return name + (getPaymentCount() > 0 ? " (" + Selnoto.getResourceBundle().getString("CURRENCY_SYMBOL") + ")" : "");
    }

    public boolean contains(Selection s) {
        return contains(s, false);
    }

    /**
     * Checks the top-level selections. When deep is set, it also asks each selection from
     * getSelections whether it contains s.
     */
    public boolean contains(Selection s, boolean deep) {
        boolean found = selections.contains(s);
        if (deep) {
            for (com.selnoto.MainSelection sel : getSelections()) {
                if (sel.contains(s)) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    public boolean contains(String remoteId) {
        return contains(remoteId, false);
    }

    /**
     * Matches a selection's own remote id, or with deep set any remote id nested inside it; an
     * order with no selections returns false.
     */
    public boolean contains(String remoteId, boolean deep) {
        boolean found = false;
        for (com.selnoto.MainSelection sel : getSelections()) {
            if (sel.getRemoteId().equals(remoteId) || deep && sel.contains(remoteId)) {
                found = true;
                break;
            }
        }
        return found;
    }

    public boolean contains(CustomerOrderDiscount otd) {
        return discounts.contains(otd);
    }

    /**
     * Child objects report their writes here. A written selection, discount or payment is added to
     * its collection when missing. This order then stops listening for that object's writes and
     * starts listening for its deletion. Other sources are ignored.
     */
    public void written(EventObject ev) {
        Serializable obj = (Serializable) ev.getSource();
        if (obj instanceof com.selnoto.MainSelection) {
            if (!selections.contains((com.selnoto.MainSelection) obj)) {
                selections.addElement((com.selnoto.MainSelection) obj);
            }
            obj.getSerializer(Factory.getInstance()).removeWriteListener(this);
            obj.getSerializer(Factory.getInstance()).addDeleteListener(this);
        } else if (obj instanceof com.selnoto.CustomerOrderDiscount) {
            if (!discounts.contains((com.selnoto.CustomerOrderDiscount) obj)) {
                discounts.addElement((com.selnoto.CustomerOrderDiscount) obj);
            }
            obj.getSerializer(Factory.getInstance()).removeWriteListener(this);
            obj.getSerializer(Factory.getInstance()).addDeleteListener(this);
        } else if (obj instanceof com.selnoto.Payment) {
            if (!payments.contains((com.selnoto.Payment) obj)) {
                payments.addElement((com.selnoto.Payment) obj);
            }
            obj.getSerializer(Factory.getInstance()).removeWriteListener(this);
            obj.getSerializer(Factory.getInstance()).addDeleteListener(this);
        }
    }

    /**
     * The reverse of written. Deleting this order releases it. A deleted child is removed from its
     * collection, and the listener moves back to writes, so a later write of the same object adds
     * it again.
     */
    public void deleted(EventObject ev) {
        Serializable obj = (Serializable) ev.getSource();
        if (obj == this) {
            release();
        } else if (obj instanceof com.selnoto.MainSelection) {
            selections.removeElement(obj);
            obj.getSerializer(Factory.getInstance()).removeDeleteListener(this);
            obj.getSerializer(Factory.getInstance()).addWriteListener(this);
        } else if (obj instanceof com.selnoto.CustomerOrderDiscount) {
            discounts.removeElement(obj);
            obj.getSerializer(Factory.getInstance()).removeDeleteListener(this);
            obj.getSerializer(Factory.getInstance()).addWriteListener(this);
        } else if (obj instanceof com.selnoto.Payment) {
            payments.removeElement(obj);
            obj.getSerializer(Factory.getInstance()).removeDeleteListener(this);
            obj.getSerializer(Factory.getInstance()).addWriteListener(this);
        }
    }

    public void release() {
        super.release();
    }

    public void setDummy(boolean dummy) {
        this.dummy = dummy;
    }

    public boolean isDummy() {
        return dummy;
    }

    public void setWasMaster(boolean wasMaster) {
        this.wasMaster = wasMaster;
    }

    public boolean wasMaster() {
        return wasMaster;
    }

    /**
     * Names a selection's report group. The recipe group is checked first, so any typed selection
     * whose recipe belongs to a group reports that group instead of its type label. Otherwise
     * special selection types get a fixed label, a percentage line uses its own name, and
     * everything else gets the localized NON_GROUPED text.
     */
    public static String getGroupName(com.selnoto.Store store, com.selnoto.MainSelection sel) {
        ResourceBundle bundle = Selnoto.getResourceBundle();
        RecipeGroup group = sel.getRecipe() == null ? null : (RecipeGroup) store.getRecipeGroup(sel.getRecipe());
        return group != null
                ? group.getName()
                : sel instanceof ComboSelection
                ? "Combo"
                : sel instanceof GiftCardSelection
                ? "Gift"
                : sel instanceof DepositSelection
                ? "Deposit"
                : sel instanceof DeliveryChargeSelection
                ? "Delivery Charge"
                : sel instanceof OverageSelection
                ? "Overage"
                : sel instanceof RoundingSelection
                ? "Rounding"
                : sel instanceof SacoaSelection
                ? "Sacoa"
                : sel instanceof WineEmotionSelection
                ? "WineEmotion"
                : sel instanceof EBeerSelection
                ? "eBeer"
                : sel instanceof DonationSelection
                ? "Donation"
                : sel instanceof com.selnoto.TaxAdjustmentSelection
                ? "TaxAdjustment"
                : sel instanceof PercentageSelection
                ? sel.getName()
                : bundle.getString("NON_GROUPED");
    }

    /**
     * Groups active selections by getGroupName, with keys in alphabetical TreeMap order.
     */
    public TreeMap<String, Vector<com.selnoto.MainSelection>> getSelectionsByGroup(com.selnoto.Store store) {
        TreeMap<String, Vector<com.selnoto.MainSelection>> map = new TreeMap<String, Vector<com.selnoto.MainSelection>>();
        for (com.selnoto.MainSelection selection : getActiveSelections()) {
            String key = getGroupName(store, selection);
            Vector<com.selnoto.MainSelection> v = map.get(key);
            if (v == null) {
                v = new Vector<com.selnoto.MainSelection>();
                map.put(key, v);
            }
            v.addElement(selection);
        }
        return map;
    }

    /**
     * Groups active selections by course, in ascending course order.
     */
    public TreeMap<Integer, Vector<com.selnoto.MainSelection>> getSelectionsByCourse() {
        TreeMap<Integer, Vector<com.selnoto.MainSelection>> map = new TreeMap<Integer, Vector<com.selnoto.MainSelection>>();
        for (com.selnoto.MainSelection selection : getActiveSelections()) {
            Vector<com.selnoto.MainSelection> v = map.get(selection.getCourse());
            if (v == null) {
                v = new Vector<com.selnoto.MainSelection>();
                map.put(selection.getCourse(), v);
            }
            v.addElement(selection);
        }
        return map;
    }

    /**
     * Starts from the subtotal plus the discount total. Then, for each NonDiscountableRecipeGroups
     * rule, it walks every store recipe group. With groupsOnly, or for a group the rule does not
     * list, the group's comp total is added; for a listed group its subtotal is subtracted. With
     * no such rule the result is just subtotal plus discount total, and with two rules every group
     * is counted twice.
     */
    public long getMaxDiscountAllowed(Store store, boolean groupsOnly) {
        long total = getSubTotal() + getDiscountTotal();
        NonDiscountableRecipeGroups rules;
        for (Enumeration<Rule> er = store.getRules(NonDiscountableRecipeGroups.class.getName()).elements(); er.hasMoreElements(); ) {
            rules = (NonDiscountableRecipeGroups) er.nextElement();
            Vector<com.selnoto.RecipeGroup> groups = rules.getRecipeGroups(store);
            Enumeration eg = store.getRecipeGroups();
            while (eg.hasMoreElements()) {
                RecipeGroup group = (RecipeGroup) eg.nextElement();
                if (groupsOnly || !groups.contains(group)) {
                    total += getCompTotal(store, group);
                } else {
                    total -= getSubTotal(store, group);
                }
            }
        }
        return total;
    }

    /**
     * Checks the deposit and passes checkClose as true.
     */
    public boolean isSendable(Store store, Status status) {
        return isSendable(store, false, true, status);
    }

    /**
     * Runs three checks in order, stops at the first failure and writes its message into status. A
     * delivery order, or one with a delivery charge, needs a total minus the delivery charge of at
     * least DELIVERY_MINIMUM_ORDER_TOTAL: minimum 2000, total 2500 and charge 600 give 1900 and
     * fail. A future order, unless skipDeposit, needs FUTURE_ORDER_MIN_DEPOSIT_PERCENTAGE of its
     * total paid: 20 on a total of 10000 needs 2000, and a shortfall also requests a payment
     * prompt. The rule manager check runs last. A zero total passes the first two.
     */
    public boolean isSendable(Store store, boolean skipDeposit, boolean checkClose, Status status) {
        boolean ruleValid = true;
        if (type == CustomerOrder.TYPE_DELIVERY || hasDeliveryCharge()) {
            long minDiliveryTotal = store.getParam("DELIVERY_MINIMUM_ORDER_TOTAL") == null ? 0 : Long.parseLong(store.getParam("DELIVERY_MINIMUM_ORDER_TOTAL"));
            if (minDiliveryTotal > 0) {
                if (getTotal() != 0 && minDiliveryTotal > getTotal() - getDeliveryCharge(true)) {
                    ResourceBundle bundle = Selnoto.getResourceBundle();
                    String[] args = {Formatter.formatAmount(minDiliveryTotal)};
                    status.setError(true);
                    status.setMessage(bundle.getString("DELIVERY_MINIMUM_ORDER_TOTAL_OF_X_NOT_MET", args));
                    ruleValid = false;
                }
            }
        }
        if (ruleValid) {
            if (!skipDeposit && isFutureOrder()) {
                long min = Configuration.getLongParam(store, "FUTURE_ORDER_MIN_DEPOSIT_PERCENTAGE", 0);
                if (min > 0) {
                    long percentage = Math.round(getTotal() * min / 100.0);
                    if (percentage > 0) {
                        if (getTotal() != 0 && percentage > getAmountPaid()) {
                            ResourceBundle bundle = Selnoto.getResourceBundle();
                            String[] args = {Formatter.formatAmount(percentage), Formatter.formatPercentage(min * 100)};
                            status.setError(true);
                            status.setMessage(bundle.getString("FUTURE_ORDER_MINIMUM_DEPOSIT_OF_X_NOT_MET_Y_PERCENTAGE", args));
                            Application.generatePromptFor("promptForPayment", "true", status);
                            ruleValid = false;
                        }
                    }
                }
            }
            ruleValid = ruleValid && RuleManager.isSendable(store, status);
        }
        return ruleValid;
    }

    /**
     * Fails when EXCESSIVE_SEATS_THRESHOLD is set and the count is above it; for example threshold
     * 20 with 25 seats sets an error message naming 25. The default of -1 turns the check off.
     */
    public static boolean checkExcessiveSeats(int seatCount, Status status) {
        final int max = Configuration.getIntegerParam("EXCESSIVE_SEATS_THRESHOLD", -1);
        if (max != -1 && seatCount > max) {
            final ResourceBundle bundle = Selnoto.getResourceBundle();
            final String[] args = {Integer.toString(seatCount)};
            status.setError(true);
            status.setMessage(bundle.getString("EXCESSIVE_SEATS", args));
            return false;
        }
        return true;
    }

    /**
     * Returns the first active delivery charge line or null; the overage and rounding lookups
     * below work the same way.
     */
    public DeliveryChargeSelection getDeliveryChargeSelection() {
        DeliveryChargeSelection ds = null;
        Iterable<com.selnoto.MainSelection> selections = getActiveSelections();
        for (com.selnoto.MainSelection selection : selections) {
            if (selection instanceof DeliveryChargeSelection) {
                ds = (DeliveryChargeSelection) selection;
                break;
            }
        }
        return ds;
    }

    public OverageSelection getOverageSelection() {
        OverageSelection o = null;
        Iterable<com.selnoto.MainSelection> selections = getActiveSelections();
        for (com.selnoto.MainSelection selection : selections) {
            if (selection instanceof OverageSelection) {
                o = (OverageSelection) selection;
                break;
            }
        }
        return o;
    }

    public RoundingSelection getRoundingSelection() {
        RoundingSelection r = null;
        Iterable<com.selnoto.MainSelection> selections = getActiveSelections();
        for (com.selnoto.MainSelection selection : selections) {
            if (selection instanceof RoundingSelection) {
                r = (RoundingSelection) selection;
                break;
            }
        }
        return r;
    }

    /**
     * Counts distinct non-zero seats among active selections, ignoring delivery charge, overage
     * and rounding lines; seats 0, 1, 1, 3 give 2.
     */
    public int getUniqueSeatCount() {
        TreeSet<Integer> set = new TreeSet<Integer>();
        Iterable<com.selnoto.MainSelection> selections = getActiveSelections();
        for (com.selnoto.MainSelection selection : selections) {
            if (!(selection instanceof DeliveryChargeSelection)
                    && !(selection instanceof OverageSelection)
                    && !(selection instanceof RoundingSelection)) {
                Integer s = selection.getSeat();
                if (s != 0) {
                    set.add(s);
                }
            }
        }
        return set.size();
    }

    public int getSeatsByRecipeGroup(Store store) {
        return getSeatsByRecipeGroup(store, getActiveSelections());
    }

    /**
     * Sums the quantities of selections whose recipe group is flagged for seat count, descending
     * into each combo's active selections. Two entrees of quantity 2 and 1 in such a group give 3
     * seats, while drinks in an unflagged group add nothing.
     */
    private int getSeatsByRecipeGroup(Store store, Iterable<com.selnoto.MainSelection> selections) {
        int seats = 0;
        for (com.selnoto.MainSelection selection : selections) {
            if (selection instanceof com.selnoto.ComboSelection) {
                seats += getSeatsByRecipeGroup(store, ((com.selnoto.ComboSelection) selection).getActiveSelections());
            } else {
                RecipeGroup group = selection.getRecipe() == null ? null : (RecipeGroup) store.getRecipeGroup(selection.getRecipe());
                if (group != null && group.isUseForSeatCount()) {
                    seats += selection.getQuantity();
                }
            }
        }
        return seats;
    }

    /**
     * Compares the balance against the authorized tab funds. authAmount is the pre-auth plus
     * post-auth amount paid, and the balance adds the post-auth amount back. thresholdAmount is
     * TAB_FUNDS_THRESHOLD percent of authAmount. Nothing is checked when both settings are -1 or
     * nothing is authorized. A user granted EXCEED_TAB_FUNDS_THRESHOLD has the exceeded result and
     * its error flag cleared, but the message stays.
     */
    public boolean isTabFundsThresholdReached(Store store, User user, boolean showWarning, Status status) {
        final long threshold = Configuration.getIntegerParam(store, "TAB_FUNDS_THRESHOLD", -1);
        final long warningThreshold = showWarning ? Configuration.getIntegerParam(store, "TAB_FUNDS_LOW_WARNING", -1) : -1;
        long thresholdAmount;

        boolean exceeded = false;
        if (warningThreshold != -1 || threshold != -1) {
            final long preAuthAmount = getAmountPaid(10);
            final long postAuthAmount = getAmountPaid(7);
            final long authAmount = preAuthAmount + postAuthAmount;
            if (preAuthAmount > 0 || postAuthAmount > 0) {
                final ResourceBundle bundle = Selnoto.getResourceBundle();
                final long balanceDue = getBalanceDue() + postAuthAmount;
                final long total = getTotal();
                // Example: threshold 20 with 10000 authorized gives 2000. A balance of 12500 is
                // 2500 over and exceeds the threshold; 11500 is 1500 over and only warns that 500
                // remains.
                thresholdAmount = Math.round(authAmount * threshold / 100.0);
                if (threshold != -1 && total != 0 && authAmount < balanceDue) {
                    final long d = balanceDue - authAmount;
                    final String amtStr;
                    if (d >= thresholdAmount) {
                        exceeded = true;
                        status.setError(true);
                        status.setMessage(bundle.getString("TAB_FUNDS_THRESHOLD_REACHED"));
                    } else if (warningThreshold != -1) {
                        amtStr = Formatter.formatAmount(thresholdAmount - d);
                        status.setMessage(bundle.getString("TAB_FUNDS_LOW_WARNING_REACHED", new String[]{amtStr}));
                    }
                } else {
                    // With funds to spare, the warning shows the spare amount plus
                    // thresholdAmount: a balance of 9000 against 10000 authorized leaves 1000,
                    // which is within 2000, so it warns that 3000 is available.
                    if (warningThreshold != -1 && authAmount > balanceDue) {
                        final long d = authAmount - balanceDue;
                        final String amtStr = Formatter.formatAmount(d + thresholdAmount);
                        if (d <= thresholdAmount) {
                            status.setMessage(bundle.getString("TAB_FUNDS_LOW_WARNING_REACHED", new String[]{amtStr}));
                        }
                    }
                }
            }
        }

        if (exceeded && user.isGranted("EXCEED_TAB_FUNDS_THRESHOLD")) {
            exceeded = false;
            status.setError(false);
        }
        return exceeded;
    }

    /**
     * Returns how much more can be charged against authorized funds, or -1 when
     * TAB_FUNDS_THRESHOLD is unset or nothing is authorized. With the numbers above, a balance of
     * 11500 gives 500, 12500 gives 0 and 9000 gives 3000.
     */
    public long getTabFundsThresholdAmountAvailable(Store store) {
        final long threshold = Configuration.getIntegerParam(store, "TAB_FUNDS_THRESHOLD", -1);
        long available = -1;
        if (threshold != -1) {
            final long preAuthAmount = getAmountPaid(10);
            final long postAuthAmount = getAmountPaid(7);
            final long authAmount = preAuthAmount + postAuthAmount;
            if (preAuthAmount > 0 || postAuthAmount > 0) {
                final long balanceDue = getBalanceDue() + postAuthAmount;
                final long total = getTotal();
                final long thresholdAmount = Math.round(authAmount * threshold / 100.0);
                if (authAmount < balanceDue) {
                    final long d = balanceDue - authAmount;
                    available = d >= thresholdAmount ? 0 : thresholdAmount - d;
                } else {
                    available = thresholdAmount + authAmount - balanceDue;
                }
            }
        }
        return available;
    }

    /**
     * Auto-closes only a non-future, non-weigh-only order with a zero balance and a non-zero
     * total. Such an order always closes on a kiosk. Elsewhere a quick sale follows QS_AUTO_CLOSE,
     * or QS_CASH_AUTO_CLOSE when isCashOnly, and other orders follow the ORDER_ counterparts.
     */
    public boolean autoClose(Store store) {
        return !(isFutureOrder()
                || isWeighOnly(store)
                || getBalanceDue() != 0
                || getTotal() == 0)
                && (Manager.getTerminal().isKiosk()
                || (isQuickSale()
                ? Boolean.parseBoolean(store.getParam("QS_AUTO_CLOSE"))
                || Boolean.parseBoolean(store.getParam("QS_CASH_AUTO_CLOSE")) && isCashOnly()
                : Boolean.parseBoolean(store.getParam("ORDER_AUTO_CLOSE"))
                || Boolean.parseBoolean(store.getParam("ORDER_CASH_AUTO_CLOSE")) && isCashOnly()));
    }

    /**
     * Asks for confirmation unless ORDER_AUTO_CLOSE_DO_NOT_CONFIRM is set, or
     * ORDER_CASH_AUTO_CLOSE_DO_NOT_CONFIRM is set and the order is cash only; quick-sale settings
     * play no part here.
     */
    public boolean autoCloseConfirm(Store store) {
        return !Boolean.parseBoolean(store.getParam("ORDER_AUTO_CLOSE_DO_NOT_CONFIRM"))
                && !(Boolean.parseBoolean(store.getParam("ORDER_CASH_AUTO_CLOSE_DO_NOT_CONFIRM")) && isCashOnly());
    }

    /**
     * Writes coordinates and driving directions onto the current order's customer under the order
     * lock; nothing changes without a current order or a customer.
     */
    public static void setGeoLocationInfo(Store store, String lat, String lng, String directions) {
        Manager.getOrderManager().getOrderLock().lock();
        try {
            final com.selnoto.touchscreen.CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null && order.getCustomer() != null) {
                final Customer customer = (Customer) order.getCustomer();
                customer.setLatitude(lat);
                customer.setLongitude(lng);
                customer.setDrivingDirections(store, directions);
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    public static void addDeliveryCharge(Store store, User user, long amount) {
        addDeliveryCharge(store, user, amount, null);
    }

    /**
     * Under the order lock, a positive amount creates the current order's delivery charge line or
     * updates the existing one, and zero or a negative amount removes all delivery charge lines.
     * The name is DELIVERY_CHARGE_LABEL or the localized default, with the postal code appended in
     * parentheses when one is given. The credit price is set to null, so only the plain and cash
     * prices carry the amount.
     */
    public static void addDeliveryCharge(Store store, User user, long amount, String postalCode) {
        final ResourceBundle bundle = Selnoto.getResourceBundle();

        Manager.getOrderManager().getOrderLock().lock();
        try {
            final com.selnoto.touchscreen.CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (amount > 0) {
                    DeliveryChargeSelection deliveryChargeSelection = order.getDeliveryChargeSelection();
                    if (deliveryChargeSelection == null) {
                        final String deliveryChargeLabel = store.getParam("DELIVERY_CHARGE_LABEL");
                        DeliveryChargeSelection selection = new DeliveryChargeSelection(order);
                        Manager.getOrderManager().initSelection(selection, true);

                        // With DELIVERY_CHARGE_TAX_EXEMPT set, each order tax is passed to
                        // addDefault on the new line. This happens only at creation, so changing
                        // the setting later leaves an existing line as it was.
                        if (Boolean.parseBoolean(store.getParam("DELIVERY_CHARGE_TAX_EXEMPT"))) {
                            for (com.selnoto.CustomerOrderTax otx : order.getTaxes()) {
                                selection.addDefault(otx);
                            }
                        }

                        selection.setName((deliveryChargeLabel == null || deliveryChargeLabel.length() == 0 ? bundle.getString("DELIVERY_CHARGE") : deliveryChargeLabel) + (postalCode == null ? "" : " (" + postalCode + ")"));
                        selection.setDescription(postalCode == null ? "" : postalCode);
                        selection.setPrice(amount);
                        selection.setPriceCash(amount);
                        selection.setPriceCredit(null);
                        selection.setOrderedBy(user);
                        selection.setSeat(0);
                        order.add(selection);
                    } else {
                        // Updating keeps the existing line's ordered-by user and tax setup; only
                        // the name, description and prices change.
                        final String deliveryChargeLabel = store.getParam("DELIVERY_CHARGE_LABEL");
                        deliveryChargeSelection.setName((deliveryChargeLabel == null || deliveryChargeLabel.length() == 0 ? bundle.getString("DELIVERY_CHARGE") : deliveryChargeLabel) + (postalCode == null ? "" : " (" + postalCode + ")"));
                        deliveryChargeSelection.setDescription(postalCode == null ? "" : postalCode);
                        deliveryChargeSelection.setPrice(amount);
                        deliveryChargeSelection.setPriceCash(amount);
                        deliveryChargeSelection.setPriceCredit(null);
                    }
                } else {
                    order.removeDeliveryCharge();
                }
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    /**
     * Collects the matching lines first and removes them afterwards, so the active selections are
     * not changed while being walked; each removed line is released. The overage and rounding
     * removals below follow the same pattern.
     */
    public void removeDeliveryCharge() {
        Vector<com.selnoto.MainSelection> deliveryCharges = new Vector<com.selnoto.MainSelection>();
        Iterable<com.selnoto.MainSelection> selections = getActiveSelections();
        for (com.selnoto.MainSelection selection : selections) {
            if (selection instanceof DeliveryChargeSelection) {
                deliveryCharges.addElement(selection);
            }
        }
        for (Enumeration<com.selnoto.MainSelection> e = deliveryCharges.elements(); e.hasMoreElements(); ) {
            com.selnoto.MainSelection selection = e.nextElement();
            remove(selection);
            selection.release();
        }
    }

    /**
     * Updates only dine-in orders with seat calculation enabled. Stores that flag a recipe group
     * for seat count use summed quantities, and others count distinct seats. setSeats is called
     * only when the number changes.
     */
    public void calculateSeats(Store store) {
        if (getType() == CustomerOrder.TYPE_DINE_IN && Configuration.calculateSeats(store)) {
            int seats = 0;
            if (store.hasUseForSeatCountRecipeGroup()) {
                seats = getSeatsByRecipeGroup(store);
            } else {
                seats = getUniqueSeatCount();
            }
            if (getSeats() != seats) {
                setSeats(seats);
            }
        }
    }

    /**
     * Unlike the delivery charge, any non-zero amount, including a negative one, creates or
     * updates the overage line, and zero removes it. A new line passes each order tax to
     * addDefault.
     */
    public static void addOverage(Store store, User user, long amount) {
        final ResourceBundle bundle = Selnoto.getResourceBundle();

        Manager.getOrderManager().getOrderLock().lock();
        try {
            final com.selnoto.touchscreen.CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                OverageSelection overageSelection = order.getOverageSelection();
                if (overageSelection == null && amount != 0) {
                    final String overageLabel = store.getParam("OVERAGE_LABEL");
                    OverageSelection selection = new OverageSelection(order);
                    Manager.getOrderManager().initSelection(selection, true);

                    for (com.selnoto.CustomerOrderTax otx : order.getTaxes()) {
                        selection.addDefault(otx);
                    }

                    selection.setName(overageLabel == null || overageLabel.length() == 0 ? bundle.getString("OVERAGE") : overageLabel);
                    selection.setPrice(amount);
                    selection.setPriceCash(amount);
                    selection.setPriceCredit(null);
                    selection.setOrderedBy(user);
                    selection.setSeat(0);
                    order.add(selection);
                } else if (overageSelection != null && amount != 0) {
                    final String overageLabel = store.getParam("OVERAGE_LABEL");
                    overageSelection.setName(overageLabel == null || overageLabel.length() == 0 ? bundle.getString("OVERAGE") : overageLabel);
                    overageSelection.setPrice(amount);
                    overageSelection.setPriceCash(amount);
                    overageSelection.setPriceCredit(null);
                } else {
                    removeOverage(order);
                }
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    public static void removeOverage(CustomerOrder order) {
        Vector<com.selnoto.MainSelection> overages = new Vector<com.selnoto.MainSelection>();
        Iterable<com.selnoto.MainSelection> selections = order.getActiveSelections();
        for (com.selnoto.MainSelection selection : selections) {
            if (selection instanceof OverageSelection) {
                overages.addElement(selection);
            }
        }
        for (Enumeration<com.selnoto.MainSelection> e = overages.elements(); e.hasMoreElements(); ) {
            com.selnoto.MainSelection selection = e.nextElement();
            order.remove(selection);
            selection.release();
        }
    }

    /**
     * Acts only on a positive amount and an existing current order. An existing rounding line is
     * taken out of the amount and removed, which restores the unrounded total: passing 125 with an
     * existing line of -12 gives 137. A new line priced at minus the rounding amount is then added
     * when that amount is non-zero; 137 rounded by FLOOR to the nearest 25 gives 12 and a -12
     * line.
     */
    public static void addRounding(Store store, User user, long amount) {
        final ResourceBundle bundle = Selnoto.getResourceBundle();

        Manager.getOrderManager().getOrderLock().lock();
        try {
            final com.selnoto.touchscreen.CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null && amount > 0) {
                RoundingSelection roundingSelection = order.getRoundingSelection();
                if (roundingSelection != null) {
                    amount -= roundingSelection.getCharge();
                    // removeRounding takes the order lock again while this thread already holds
                    // it, which works only because the lock lets its holder re-enter.
                    removeRounding();
                }
                long roundingAmount = order.calculateRoundingAmount(store, amount);
                if (roundingAmount != 0) {
                    final String roundingLabel = store.getParam("TS_ROUNDING_LABEL");
                    RoundingSelection selection = new RoundingSelection(order);
                    Manager.getOrderManager().initSelection(selection, true);

                    for (com.selnoto.CustomerOrderTax otx : order.getTaxes()) {
                        selection.addDefault(otx);
                    }

                    selection.setName(roundingLabel == null || roundingLabel.length() == 0 ? bundle.getString("ROUNDING") : roundingLabel);
                    selection.setPrice(-roundingAmount);
                    selection.setPriceCash(-roundingAmount);
                    selection.setPriceCredit(null);
                    selection.setOrderedBy(user);
                    selection.setSeat(0);
                    order.add(selection);
                }
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    /**
     * Returns how far the total lies from a multiple of TS_ROUND_ON_CASH_ROUND_TO_COIN (default
     * 25), using TS_ROUND_ON_CASH_ROUNDING_METHOD. For 137, FLOOR and ROUND both reach 125 and
     * return 12, while CEIL reaches 150 and returns -13. An unrecognized method returns 0, so
     * addRounding adds no line.
     */
    public long calculateRoundingAmount(Store store, long total) {
        String method = Configuration.getParam("TS_ROUND_ON_CASH_ROUNDING_METHOD", "FLOOR");
        long toCoin = Configuration.getLongParam("TS_ROUND_ON_CASH_ROUND_TO_COIN", 25L);
        long globalTotal = 0;
        if (method.equalsIgnoreCase("FLOOR")) {
            globalTotal = (long) Math.floor(total / (double) toCoin);
        } else if (method.equalsIgnoreCase("ROUND")) {
            globalTotal =  Math.round(total / (double) toCoin);
        } else if (method.equalsIgnoreCase("CEIL")) {
            globalTotal = (long) Math.ceil(total / (double) toCoin);
        } else {
            return 0;
        }
        return total - globalTotal * toCoin;
    }

    /**
     * Removes every rounding line of the current order under the order lock; a current order must
     * exist.
     */
    public static void removeRounding() {
        Manager.getOrderManager().getOrderLock().lock();
        try {
            final com.selnoto.touchscreen.CustomerOrder order = Manager.getOrderManager().getOrder();
            Vector<com.selnoto.MainSelection> roundings = new Vector<com.selnoto.MainSelection>();
            Iterable<com.selnoto.MainSelection> selections = order.getActiveSelections();
            for (com.selnoto.MainSelection selection : selections) {
                if (selection instanceof RoundingSelection) {
                    roundings.addElement(selection);
                }
            }
            for (Enumeration<com.selnoto.MainSelection> e = roundings.elements(); e.hasMoreElements(); ) {
                com.selnoto.MainSelection selection = e.nextElement();
                order.remove(selection);
                selection.release();
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    /**
     * True only when a master is set and the store finds a terminal for it; a lookup exception
     * counts as invalid.
     */
    public boolean isMasterValid(Store store) {
        if (!master.isEmpty()) {
            try {
                return StoreManager.getTerminal(store, master) != null;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Passes checkUpdated as true.
     */
    public static CustomerOrder writeOrder(Store store, Terminal terminal, User user, CustomerOrder order, OrderBackupManager backupManager, boolean broadcast, boolean process, boolean wait) {
        return writeOrder(store, terminal, user, order, backupManager, broadcast, process, wait, true);
    }

    /**
     * Writes under the order safe's write lock for this remote id, after recalculating seats and
     * setting the user as server when none is set. With broadcast, or when the manager forces
     * processing, and only while this thread holds the order lock, the manager then processes.
     * When the written order is the current one, the current order is cleared before process runs
     * and reloaded by remote id afterwards. Returns null when the write throws, and a
     * NullPointerException is also reported as fatal.
     */
    public static CustomerOrder writeOrder(Store store, Terminal terminal, User user, CustomerOrder orderOut, OrderBackupManager backupManager, boolean broadcast, boolean process, boolean wait, boolean checkUpdated) {
        CustomerOrder order = null;
        OrderManager manager = Manager.getOrderManager();
        final ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
        orderSafe.lockWriteLock(orderOut.getRemoteId());
        try {
            orderOut.calculateSeats(store);
            if (orderOut.getServer() == null && user != null) {
                orderOut.setServer(user);
            }
            // Process the orders right after writing when asked to or when forced
            final boolean b = broadcast || Manager.getOrderManager().forceCallProcess();
            order = manager.writeOrder(orderOut, backupManager, user, process, wait, true, checkUpdated);
            if (b) {
                // Only process when this thread holds the order lock
                if (manager.getOrderLock().isHeldByCurrentThread()) {
                    // The current remote id is captured before the manager's order is cleared, so
                    // the reload after processing can find the same order again.
                    final String currentRemoteId = manager.getOrder() == null ? null : manager.getOrder().getRemoteId();
                    if (order.getRemoteId().equals(currentRemoteId)) {
                        manager.setOrder((com.selnoto.touchscreen.CustomerOrder) null);
                    }
                    try {
                        manager.process();
                    } catch (Exception e) {
                        Log.e(e);
                    }
                    if (order.getRemoteId().equals(currentRemoteId)) {
                        order = manager.setOrder((com.selnoto.touchscreen.CustomerOrder) manager.getOrder(currentRemoteId), false);
                    }
                }
            }
        } catch (NullPointerException t) {
            Log.e(t);
            Manager.fatalException(store, terminal, t);
        } catch (Exception e) {
            Log.e(e);
        } finally {
            orderSafe.unlockWriteLock(orderOut.getRemoteId());
        }
        return order;
    }

    /**
     * Prints as a non-reprint on the configured printer.
     */
    public boolean print(UIRequestEventMessage message, Store store, Terminal terminal, User user, boolean customerCopy, boolean transfer, boolean print, boolean printTotals, TreeSet<Integer> printGroups, int menuMode, Status bundle) {
        return print(message, store, terminal, user, customerCopy, transfer, print, printTotals, false, printGroups, menuMode, null, null, bundle);
    }

    /**
     * Same, with an optional printer ip and port that replace the configured target.
     */
    public boolean print(UIRequestEventMessage message, Store store, Terminal terminal, User user, boolean customerCopy, boolean transfer, boolean print, boolean printTotals, TreeSet<Integer> printGroups, int menuMode, String ip, String port, Status bundle) {
        return print(message, store, terminal, user, customerCopy, transfer, print, printTotals, false, printGroups, menuMode, ip, port, bundle);
    }

    /**
     * Refuses with a status message when DO_NOT_PRINT_ON_HOLD_ORDERS is set and the order is on
     * hold. Otherwise it connects to ip:port when both are given, or to the configured printer,
     * prints the receipt, stamps the print time and adds an activity log of kind 15 for the order
     * total. The integration manager is notified for orders with no payments that are still open.
     * Returns true only when all of this completed; an exception leaves false and puts the printer
     * target in the status message. The connection is closed either way.
     */
    public boolean print(UIRequestEventMessage message, Store store, Terminal terminal, User user, boolean customerCopy, boolean transfer, boolean print, boolean printTotals, boolean isReprint, TreeSet<Integer> printGroups, int menuMode, String ip, String port, Status bundle) {
        final ResourceBundle resourceBundle = Selnoto.getResourceBundle();
        final PrinterConnection connectionPrinter = new PrinterConnection();
        boolean isPrinted = false;
        boolean printEnabled = true;

        final boolean doNotPrintOnHold = Boolean.parseBoolean(store.getParam("DO_NOT_PRINT_ON_HOLD_ORDERS"));
        if (doNotPrintOnHold && isHold()) {
            bundle.setMessage(resourceBundle.getString("PRINT_ORDER_X_ERROR_ITEMS_ON_HOLD", new String[]{getName()}));
            printEnabled = false;
        }

        if (printEnabled) {
            try {
                if (ip != null && port != null) {
                    connectionPrinter.connect(ip, port);
                } else {
                    connectionPrinter.connect(Configuration.getPrinterConnectionType(), Configuration.getPrinterUrl());
                }
                final OutputStream os = connectionPrinter.getOutputStream();
                final User sameTerminalUser = message.getForcedByUser(store);
                final com.selnoto.device.Printer printer = connectionPrinter.getPrinter();
                // menuMode 1 asks Receipt.print for the simplified layout.
                final boolean simplified = menuMode == 1;
                final int charsPerLine = Configuration.getReceiptPrinterCharsPerLine();
                final int trailingBlankLines = Configuration.getReceiptPrinterTrailingBlankLines();
                Receipt.print(printer, os, store, this, customerCopy, transfer, printGroups, print, simplified, charsPerLine, trailingBlankLines, printTotals);

                this.setLastPrinted(new Date());

                OrderActivityLog log = new OrderActivityLog(
                        StoreManager.generateRemoteId(terminal),
                        store,
                        getId(),
                        terminal.getId(),
                        user.getId(),
                        sameTerminalUser == null ? -1 : sameTerminalUser.getId(),
                        15,
                        0,
                        0,
                        getTotal(),
                        getTotal(),
                        "",
                        ""
                );

                this.add(log);

                isPrinted = true;

                if (Manager.getIntegrationManager() != null && !hasPayments() && !isClosed()) {
                    Manager.getIntegrationManager().print(this);
                }
            } catch (Exception e) {
                Log.e(e);
                String msg = resourceBundle.getString("PRINT_RECEIPT_ERROR");
                bundle.setMessage(ip != null && port != null ? msg + " (" + ip + ":" + port + ")" : msg + " (" + Configuration.getPrinterConnectionType() + ":" + Configuration.getPrinterUrl() + ")");
                bundle.setException(e);
            } finally {
                try {
                    connectionPrinter.close();
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        }
        return isPrinted;
    }

    /**
     * Prints the current order under the order lock. RE_PRINT_ORDER permission applies once the
     * order has been printed and PRINT_ORDER before that, and the order must pass isSendable. The
     * order is written, printed, then written again when printing succeeded, so the print time and
     * activity log are stored. requireWritten turns a failed write into an exception. After each
     * write the result becomes the current order and the backup manager's order.
     */
    public static Status print(UIRequestEventMessage message, Store store, Terminal terminal, User user, boolean printTotals, boolean ignore, TreeSet<Integer> printGroups, int menuMode, String ip, String port) throws Exception {
        Status status = new Status();
        CustomerOrder order;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            order = Manager.getOrderManager().getOrder();
            boolean granted = order.isPrinted() ? message.isGranted(store, "RE_PRINT_ORDER", status) : message.isGranted(store, "PRINT_ORDER", status);
            if (granted) {
                order.getPaymentCount();
                if (order.isSendable(store, status)) {
                    OrderManager manager = Manager.getOrderManager();
                    final ObjectSafe orderSafe = manager.getOrderSafe();
                    Manager.runPrinterManager();
                    orderSafe.lockWriteLock(order.getRemoteId());
                    try {
                        order = manager.setOrder(requireWritten(writeOrder(store, terminal, user, order, Manager.getOrderBackupManager(), false, true, true)));
                        Manager.getOrderBackupManager().setOrder(order);
                        boolean orderChanged = order.print(message, store, terminal, user, ignore, true, true, printTotals, printGroups, menuMode, ip, port, status);
                        if (orderChanged) {
                            order = manager.setOrder(requireWritten(writeOrder(store, terminal, user, order, Manager.getOrderBackupManager(), false, true, true)));
                            Manager.getOrderBackupManager().setOrder(order);
                        }
                    } finally {
                        orderSafe.unlockWriteLock(order.getRemoteId());
                    }

                    // Updates the total-due display after the write lock has been released.
                    Display.displayTotalDue(store, order, Manager.getOrderBackupManager());
                }
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return status;
    }

    /**
     * Prints an order by remote id under its write lock, with the same permission check; a missing
     * order gives ORDER_NOT_FOUND. A temporary backup manager holds the order for the write that
     * follows a successful print, and it is released in every case.
     */
    public static Status print(UIRequestEventMessage message, Store store, Terminal terminal, User user, String orderRemoteId, boolean ignore, boolean transfer, boolean print, boolean printTotals, TreeSet<Integer> printGroups, int menuMode, String ip, String port) throws Exception {
        Status status = new Status();
        OrderManager manager = Manager.getOrderManager();
        final ObjectSafe orderSafe = manager.getOrderSafe();
        orderSafe.lockWriteLock(orderRemoteId);
        try {
            CustomerOrder order = (CustomerOrder) manager.getOrder(orderRemoteId);
            if (order == null) {
                ResourceBundle bundle = Selnoto.getResourceBundle();
                status.setError(true);
                status.setMessage(bundle.getString("ORDER_NOT_FOUND"));
            } else {
                boolean granted = order.isPrinted() ? message.isGranted(store, "RE_PRINT_ORDER", status) : message.isGranted(store, "PRINT_ORDER", status);
                if (granted) {
                    OrderBackupManager backupManager = new OrderBackupManager();
                    try {
                        backupManager.setOrder(order);
                        CustomerOrder backupOrder = order;
                        boolean orderChanged = order.print(message, store, terminal, user, ignore, transfer, print, printTotals, printGroups, menuMode, ip, port, status);
                        if (orderChanged) {
                            manager.writeOrder(backupOrder, backupManager, user, true, true);
                        }
                    } finally {
                        backupManager.release();
                    }
                }
            }
        } finally {
            orderSafe.unlockWriteLock(orderRemoteId);
        }
        return status;
    }

    /**
     * Same as above, but with no permission check, with the status supplied by the caller, and
     * with the post-print write given false as its first flag instead of true.
     */
    public static void print(UIRequestEventMessage message, String orderRemoteId,
                             Store store, Terminal terminal, User user,
                             boolean ignore, boolean transfer, boolean print,
                             boolean printTotals, TreeSet<Integer> printGroups,
                             int menuMode, String ip, String port, Status status) throws Exception {
        OrderManager manager = Manager.getOrderManager();
        final ObjectSafe orderSafe = manager.getOrderSafe();
        orderSafe.lockWriteLock(orderRemoteId);
        try {
            CustomerOrder order = (CustomerOrder) manager.getOrder(orderRemoteId);
            if (order == null) {
                ResourceBundle bundle = Selnoto.getResourceBundle();
                status.setError(true);
                status.setMessage(bundle.getString("ORDER_NOT_FOUND"));
            } else {
                OrderBackupManager backupManager = new OrderBackupManager();
                try {
                    backupManager.setOrder(order);
                    CustomerOrder backupOrder = order;
                    boolean orderChanged = order.print(message, store, terminal, user, ignore, transfer, print, printTotals, printGroups, menuMode, ip, port, status);
                    if (orderChanged) {
                        manager.writeOrder(backupOrder, backupManager, user, false, true);
                    }
                } finally {
                    backupManager.release();
                }
            }
        } finally {
            orderSafe.unlockWriteLock(orderRemoteId);
        }
    }

    /**
     * Writes the current order, splits it into one order per seat and prints each split whose seat
     * is in selectedSeats; a null or empty list prints every seat. Each printed split takes the
     * parent's remote id first, and every split is released afterwards. The print time and one
     * activity log go on the parent, which is then written again. Example: seats 1, 2 and 3 with
     * selectedSeats [2] print only seat 2.
     */
    public static Status printBySeats(UIRequestEventMessage message, Store store, Terminal terminal, User user, OrderBackupManager backupManager, int menuMode, ArrayList<Integer> selectedSeats, String ip, String port) throws Exception {
        Status status = new Status();
        CustomerOrder order;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            order = Manager.getOrderManager().getOrder();
            boolean sendable = order.isSendable(store, status);
            boolean granted = sendable && (order.isPrinted() ? message.isGranted(store, "RE_PRINT_ORDER", status) : message.isGranted(store, "PRINT_ORDER", status));
            if (granted) {
                OrderManager manager = Manager.getOrderManager();
                final ObjectSafe orderSafe = manager.getOrderSafe();
                Manager.runPrinterManager();
                orderSafe.lockWriteLock(order.getRemoteId());
                try {
                    order = manager.setOrder(requireWritten(writeOrder(store, terminal, user, order, backupManager, false, true, true)));
                    backupManager.setOrder(order);
                    Log.p("********** splitOrderBySeats (CustomerOrder.printBySeats) **********");
                    TreeMap<Integer, CustomerOrder> map = manager.splitOrderBySeats(order);
                    Iterator<Integer> i = map.keySet().iterator();
                    final User sameTerminalUser = message.getForcedByUser(store);
                    for (; i.hasNext(); ) {
                        Integer key = i.next();
                        CustomerOrder splitOrder = map.get(key);
                        boolean print = true;
                        if (selectedSeats != null && (!selectedSeats.isEmpty() && !selectedSeats.contains(key))) {
                            print = false;
                        }

                        if (print) {
                            splitOrder.setRemoteId(order.getRemoteId());
                            splitOrder.print(message, store, terminal, user, false, true, true, false, true, null, menuMode, ip, port, status);
                        }
                        splitOrder.release();
                    }
                    order.setLastPrinted(new Date());
                    order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), user.getId(), (sameTerminalUser == null ? -1 : sameTerminalUser.getId()), 15, 0, 0, order.getTotal(), order.getTotal(), "", ""));
                    order = manager.setOrder(requireWritten(writeOrder(store, terminal, user, order, backupManager, false, true, true)));
                    backupManager.setOrder(order);
                } finally {
                    orderSafe.unlockWriteLock(order.getRemoteId());
                }
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return status;
    }

    /**
     * Closes the current order under the order lock and its write lock. A future order whose close
     * date has passed is processed first, and selections awaiting commitCart are committed. The
     * order proceeds only if it is then neither a future order nor holding unfinalized selections,
     * and it passes isSendable. A new, empty order unknown to the manager is cancelled instead of
     * closed. On success the current order and the backup order are both cleared.
     */
    public static boolean processCloseOrder(UIRequestEventMessage message, Store store, Terminal terminal, User user, OrderBackupManager backupManager, int menuMode, Status status) {
        boolean closed = false;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            com.selnoto.touchscreen.CustomerOrder order = Manager.getOrderManager().getOrder();
            final ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
            orderSafe.lockWriteLock(order.getRemoteId());
            try {
                // Process future orders whose close date has already passed
                if (order.isFutureOrder() && order.getCloseDate().getTime() < System.currentTimeMillis()) {
                    try {
                        order.processFutureOrder(store, order.getCloseDate(), getHoldUntil(store, order.getCloseDate()));
                    } catch (Exception e) {
                        Log.e(e);
                    }
                }

                if (order.hasUnfinalizedSacoaSelection()) {
                    try {
                        // A commit that returns true but leaves an error in status resends the
                        // working order. Exceptions are only logged; if selections stay
                        // unfinalized, the check below keeps the order open.
                        if (SacoaRest.commitCart(store, terminal, order, status)) {
                            if (status.isError()) {
                                Manager.sendWorkingOrder();
                            }
                        }
                    } catch (Exception e) {
                        Log.e(e);
                    }
                }
                if (!order.isFutureOrder() && !order.hasUnfinalizedSacoaSelection()) {
                    // checkClose is false only for a new, empty quick sale that the manager does
                    // not hold, which is the same case cancelled below.
                    boolean checkClose = !order.isQuickSale() || !order.isNew() || order.size() != 0
                            || Manager.getOrderManager().contains(order.getRemoteId());
                    if (order.isSendable(store, false, checkClose, status)) {
                        if (!(order.isNew() && order.size() == 0 && !Manager.getOrderManager().contains(order.getRemoteId()))) {
                            Manager.runPrinterManager();
                            closed = closeOrder(message, store, terminal, user, order, backupManager, menuMode, status);
                        } else {
                            Manager.fireActivity(new ActivityEvent(ActivityEvent.CANCEL_ORDER, order));
                            if (order.isQuickSale()) {
                                // A cancelled quick sale steps the quick-sale counter back by one.
                                decrementQuickSaleId(store);
                            }
                            order.release();
                            closed = true;
                        }
                        if (closed) {
                            Manager.getOrderManager().setOrder((com.selnoto.touchscreen.CustomerOrder) null);
                            Manager.getOrderBackupManager().setOrder((com.selnoto.touchscreen.CustomerOrder) null);
                        }
                    }
                }
            } finally {
                orderSafe.unlockWriteLock(order.getRemoteId());
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return closed;
    }

    /**
     * Closes a given order under its write lock only, without the order lock and without the send
     * checks of the other overload.
     */
    public static boolean processCloseOrder(UIRequestEventMessage message, Store store, Terminal terminal, User user, CustomerOrder order, OrderBackupManager backupManager, int menuMode, Status status) {
        final ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
        orderSafe.lockWriteLock(order.getRemoteId());
        try {
            return closeOrder(message, store, terminal, user, order, backupManager, menuMode, status);
        } finally {
            orderSafe.unlockWriteLock(order.getRemoteId());
        }
    }

    /**
     * Closes a non-future order in this order: close, closed alert, CLOSE_ORDER activity, a
     * receipt when PRINT_ORDER_CLOSE_RECEIPT is set, then a write. A quick sale records its total
     * plus gratuity as the last quick-sale total. Any exception, including a failed write, sets
     * the status error with its message and returns false. A future order returns false without
     * changes.
     */
    protected static boolean closeOrder(UIRequestEventMessage message, Store store, Terminal terminal, User user, CustomerOrder order, OrderBackupManager backupManager, int menuMode, Status status) {
        if (!order.isFutureOrder()) {
            try {
                FiscalPrinterPanama.hasFiscalPrinterConfigured();
                order.close();
                AlertManager.sendOrderClosed(store, order);
                Manager.fireActivity(new ActivityEvent(ActivityEvent.CLOSE_ORDER, order));
                if (Boolean.parseBoolean(store.getParam("PRINT_ORDER_CLOSE_RECEIPT"))) {
                    order.print(message, store, terminal, user, true, false, false, false, null, menuMode, status);
                }
                if (order.isQuickSale()) {
                    QSLastOrderTotal = order.getTotal() + order.getGratuity();
                }
                requireWritten(writeOrder(store, terminal, user, order, backupManager, false, true, true));
                return true;
            } catch (Exception ex) {
                Log.e(ex);
                status.setError(true);
                status.setMessage(ex.getMessage() == null ? "" : ex.getMessage());
            }
        }
        return false;
    }

    /**
     * writeOrder reports failure as null; this turns null into an exception so callers stop before
     * using a missing order.
     */
    private static CustomerOrder requireWritten(CustomerOrder order) throws Exception {
        if (order == null) {
            throw new Exception("Order write failed");
        }
        return order;
    }

    public static long getQSLastOrderTotal() {
        return QSLastOrderTotal;
    }

    public static void setQSLastOrderTotal(long total) {
        QSLastOrderTotal = total;
    }

    /**
     * Advances the counter, loading it from storage first when needed, then saves it and returns
     * it zero-padded. The counter wraps from the largest value with QUICK_SALE_MAX_DIGITS digits
     * back to 1. With the default of 3 digits, 998 becomes 999, and 999 becomes 1, returned as
     * 001.
     */
    public static String incrementQuickSaleId(Store store) {
        String maxDigitsStr = store.getParam("QUICK_SALE_MAX_DIGITS");
        int maxDigits = maxDigitsStr == null ? 3 : Integer.parseInt(maxDigitsStr);
        getQuickSaleId();
        if (QSId >= (int) MathUtil.pow(10, maxDigits) - 1) {
            QSId = 1;
        } else {
            QSId++;
        }
        storeQuickSaleId();
        return Formatter.lpad(Integer.toString(QSId), '0', maxDigits);
    }

    /**
     * Steps the counter back, then saves it and returns it padded. 1 wraps to the largest value,
     * which is 999 with 3 digits, 0 becomes 1, and any other value drops by one.
     */
    public static String decrementQuickSaleId(Store store) {
        String maxDigitsStr = store.getParam("QUICK_SALE_MAX_DIGITS");
        int maxDigits = maxDigitsStr == null ? 3 : Integer.parseInt(maxDigitsStr);
        getQuickSaleId();
        if (QSId == 1) {
            QSId = (int) MathUtil.pow(10, maxDigits) - 1;
        } else if (QSId == 0) {
            QSId = 1;
        } else {
            QSId--;
        }
        storeQuickSaleId();
        return Formatter.lpad(Integer.toString(QSId), '0', maxDigits);
    }

    /**
     * Sets the counter to 0 and saves it when QS_COUNTER_RESET_AT_CLOSING is true, so the next
     * increment yields 1.
     */
    public static void resetQuickSaleId(Store store) {
        if (Boolean.parseBoolean(store.getParam("QS_COUNTER_RESET_AT_CLOSING"))) {
            QSId = 0;
            storeQuickSaleId();
        }
    }

    /**
     * Loads only once. A missing or unreadable file, or a non-numeric id, sets the counter to 0.
     */
    public static int getQuickSaleId() {
        if (QSId == -1) {
            try {
                Map map = Storage.restoreObject(Map.class, QSFilename);
                QSId = Integer.parseInt((String) map.get("id"));
            } catch (Exception e) {
                QSId = 0;
            }
        }
        return QSId;
    }

    /**
     * Saves the counter as a string under the key id. A failure is only logged, so storage stays
     * behind while the cached value moves on.
     */
    public static void storeQuickSaleId() {
        try {
            Map map = new HashMap();
            map.put("id", Integer.valueOf(QSId).toString());
            Storage.saveObject(map, QSFilename);
        } catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Stored as the text true or false in the order's description values; a missing or other value
     * reads as false.
     */
    public boolean isPrintFiscal() {
        return Boolean.parseBoolean(getDescriptionValue("printFiscal"));
    }

    public void setPrintFiscal(boolean printFiscal) {
        setDescriptionValue("printFiscal", Boolean.valueOf(printFiscal).toString());
    }

    public static void toggleFireHold(Store store, Selection selection, boolean reset) {
        Vector<Selection> selections = new Vector<Selection>();
        selections.add(selection);
        toggleFireHold(store, selections, reset);
    }

    /**
     * Toggles hold or fire for each given selection, found in the current order by remote id with
     * the deep lookup. Backup copies decide the outcome. A held selection that has a backup is
     * fired: the first through holdSelection with time 0, and the rest get that same time. A held
     * selection without a backup, or any held one when ANNOUNCER_DISABLE_TIMED_HOLD is set, just
     * loses its hold. With reset set, firing is skipped and every selection goes to the hold
     * branch.
     */
    public static void toggleFireHold(Store store, Vector<? extends Selection> selections, boolean reset) {
        Manager.getOrderManager().getOrderLock().lock();
        try {
            final com.selnoto.touchscreen.CustomerOrder order = Manager.getOrderManager().getOrder();
            final boolean disableTimedHold = Boolean.parseBoolean(store.getParam("ANNOUNCER_DISABLE_TIMED_HOLD"));
            final int defaultHoldTime = store.getParam("ANNOUNCER_HOLD_DEFAULT") == null || store.getParam("ANNOUNCER_HOLD_DEFAULT").isEmpty() ? 10 * 60 * 1000 : Integer.parseInt(store.getParam("ANNOUNCER_HOLD_DEFAULT"));
            Iterator<? extends Selection> ei = selections.iterator();
            Date refHoldTime = null;
            for (; ei.hasNext(); ) {
                Selection sel = ei.next();
                sel = order.getSelection(sel.getRemoteId(), true);
                if (sel != null) {
                    Selection saved = Manager.getOrderBackupManager().getBackupOrderSelection(sel);
                    if (sel.isHold() && !reset) {
                        if (disableTimedHold) {
                            sel.setHold(null);
                        } else {
                            if (saved == null) {
                                sel.setHold(null);
                            } else {
                                if (refHoldTime == null) {
                                    holdSelection(sel, 0);
                                    refHoldTime = sel.getHold();
                                } else {
                                    sel.setHold(refHoldTime);
                                }
                            }
                        }
                    } else {
                        // An unheld selection is held only when it has no backup or its backup was
                        // held. The hold is indefinite when timed hold is disabled or reset is
                        // set. Otherwise it lasts ANNOUNCER_HOLD_DEFAULT ms (default 600000), and
                        // later selections share the first one's hold time so they fire together.
                        if (saved == null || saved.isHold()) {
                            if (disableTimedHold || reset) {
                                sel.setIndefiniteHold();
                            } else {
                                if (refHoldTime == null) {
                                    holdSelection(sel, defaultHoldTime);
                                    refHoldTime = sel.getHold();
                                } else {
                                    sel.setHold(refHoldTime);
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    /**
     * Holds the given selection together with the active selections grouped with it. Those are
     * selections already held whose remaining hold is within 30 s of holdTime, and, when holdTime
     * is 0, selections whose hold time lies within 30 s of now. Example: holding for 600000 also
     * takes a selection with 590000 ms left. All of them then share one hold time.
     */
    public static void holdSelection(Selection selection, int holdTime) {
        Vector<Selection> selections = new Vector<Selection>();
        Manager.getOrderManager().getOrderLock().lock();
        try {
            final com.selnoto.touchscreen.CustomerOrder order = Manager.getOrderManager().getOrder();
            final Date now = new Date();
            for (Selection sel : order.getActiveSelections()) {
                // time diff check to group items marked for hold together upon a timed 'fire' action
                if (!selection.getRemoteId().equals(sel.getRemoteId())
                        && (!sel.isHold() || Math.abs(holdTime - sel.getRemainingHold()) > 30 * 1000)
                        && (holdTime != 0 || sel.getHold() == null || Math.abs(sel.getHold().getTime() - now.getTime()) > 30 * 1000)) {
                    continue;
                }
                selections.add(sel);
            }
            holdSelections(selections, holdTime);
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    /**
     * The first selection in the given order sets its hold from holdTime, and the resulting date
     * is copied to the rest, so every selection ends with the same hold time. Each one is looked
     * up by remote id without the deep search and must exist.
     */
    private static void holdSelections(Vector<? extends Selection> selections, int holdTime) {
        Manager.getOrderManager().getOrderLock().lock();
        try {
            final com.selnoto.touchscreen.CustomerOrder order = Manager.getOrderManager().getOrder();
            Iterator<? extends Selection> ei = selections.iterator();
            Date refHoldTime = null;
            for (; ei.hasNext(); ) {
                Selection sel = ei.next();
                sel = order.getSelection(sel.getRemoteId());
                if (refHoldTime == null) {
                    sel.setHold(holdTime);
                    refHoldTime = sel.getHold();
                } else {
                    sel.setHold(refHoldTime);
                }
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    /**
     * Charges a deposit through the customer client. When it is approved, it returns a new
     * DepositSelection for the amount, which this method does not add to the order. Nothing is
     * attempted when the bill payment type has no URL or the URL lookup fails; a failed lookup
     * leaves its message in status. The temporary payment is released in every case, and null is
     * returned on any failure.
     */
    public static DepositSelection addDeposit(Store store, Terminal terminal, User user, CustomerOrder order, long customerId, String customerMobile, long amount, String cardNo, Status status) {
        ResourceBundle bundle = Selnoto.getResourceBundle();

        DepositSelection selection = null;

        Map<String, String> data = new HashMap<>();
        String url = null;

        Payment payment = null;
        try {
            url = PaymentClient.getPaymentTypeUrl(store, Payment.PAYMENT_BILL);
        } catch (Exception e) {
            status.setError(true);
            status.setMessage(e.getMessage());
        }
        if (url != null && url.length() > 0) {
            CustomerClient client = new CustomerClient();
            payment = Manager.getOrderManager().newPayment(order);
            payment.setType(Payment.PAYMENT_DEPOSIT_ON_TS);

            payment.setSubTotal(amount);
            payment.setSurcharge(0);
            payment.setGratuity(0);
            payment.setTip(0);
            payment.setCreatedBy(user);
            payment.setTerminal(terminal);
            boolean paid = false;

            data.put("STORE_ID", Long.toString(store.getId()));
            data.put("CUSTOMER_ID", Long.toString(customerId));
            data.put("CREATED_BY", Long.toString(payment.getCreatedBy().getId()));
            data.put("REFERENCE", cardNo);
            data.put("TYPE", Integer.toString(payment.getType()));
            try {
                // Copies the client's status, then fails when it is not a success, using the
                // payment's response text when there is one, or when the payment is not approved.
                com.selnoto.util.Status creditStatus = client.addDeposit(url, data, store, payment);
                status.copyProperties(creditStatus);
                if (!status.isSuccess()) {
                    status.setError(true);
                    if (payment.getResponseMsg() != null && !payment.getResponseMsg().isEmpty()) {
                        status.setMessage(payment.getResponseMsg());
                    }
                } else {
                    if (!payment.isApproved()) {
                        status.setError(true);
                        status.setMessage(payment.getResponseMsg());
                    } else {
                        paid = true;
                    }
                }
            } catch (Exception e) {
                Log.e(e);
                status.setError(true);
                status.setMessage(bundle.getString("PAYMENT_ERROR"));
                status.setException(e);
                Log.p("******************************");
                Log.p("Process Gift Failure: URL=" + url);
                Log.p("******************************");
                // Queues an exception email with the store, terminal and URL alongside the logged
                // error.
                Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(),
                        "",
                        "",
                        store.getExtendedName() + ": Process Gift failed." + (terminal == null ? "" : ": " + terminal.getName() + " (ID: " + terminal.getId() + ")"),
                        "URL=" + url + ", IP=" + ("N/A"));
            }

            if (paid && payment != null) {
                selection = new DepositSelection(order);
                Manager.getOrderManager().initSelection(selection, true);
                selection.setName(bundle.getString("DEPOSIT"));
                selection.setDescription(customerMobile);
                selection.setPrice(amount);
                selection.setPriceCash(amount);
                selection.setOrderedBy(user);
                selection.setReferenceNumber(payment.getReferenceNumber());
                // The approval code is parsed as the reference id, so it must be numeric or this
                // method throws NumberFormatException.
                selection.setRefId(Long.parseLong(payment.getApproval()));
            }
            if (payment != null) {
                payment.release();
            }
        }
        return selection;
    }

    /**
     * Uses the home-pay path instead of the guest checkout path.
     */
    public String getNosherHomePayUrl() {
        return getNosherPayUrl(false, false, "api.nosher.app/public/homePay");
    }

    public String getNosherPayUrl() {
        return getNosherPayUrl(false, false);
    }

    public String getNosherPayUrl(boolean remoteIdOnly, boolean noSplit) {
        return getNosherPayUrl(remoteIdOnly, noSplit, "secure.nosher.app/guest/checkout");
    }

    /**
     * Builds a pay link only when the integration is enabled for the store, the order is not a
     * refund, a public id is configured, and the total plus suggested gratuity exceeds the amount
     * paid plus gratuity. Example: 5000 plus 500 suggested against 2000 paid builds a link with
     * total 5500; with 5500 paid it returns null.
     */
    private String getNosherPayUrl(boolean remoteIdOnly, boolean noSplit, String baseUrl) {
        if (!IntegrationManager.useNosher(Manager.getStore())) {
            return null;
        }
        String publicId = Manager.getStore().getParam("NOSHER_PUBLIC_ID");
        if (getType() == CustomerOrder.TYPE_REFUND || publicId == null || publicId.isEmpty()) {
            return null;
        }
        final long total = getTotal() + getGratuitySuggested();
        final long paid = getAmountPaid() + getGratuity();
        final long surcharge = Payment.calculateSurcharge(Manager.getStore(), getTotal());

        if (total > paid) {
            StringBuilder sb = new StringBuilder("https://");
            sb.append(baseUrl);
            sb.append("?publicId=");
            sb.append(Util.encodeUrl(publicId));
            sb.append("&name=");
            sb.append(Util.encodeUrl(getName()));
            sb.append("&total=");
            sb.append(total);
            sb.append("&tax=");
            sb.append(getTax());
            sb.append("&paid=");
            sb.append(getAmountPaid() + getGratuity());
            sb.append("&orderId=");
            // New orders, or any order when remoteIdOnly is set, are identified as RID- plus the
            // remote id; other orders use their id.
            if (remoteIdOnly || isNew()) {
                sb.append("RID-");
                sb.append(getRemoteId());
            } else {
                sb.append(getId());
            }
            if (surcharge != 0) {
                sb.append("&surcharge=");
                sb.append(surcharge);
            }
            // Splitting stays enabled only for dine-in orders, online dine-in included, on a
            // non-kiosk terminal, with the split setting on and noSplit false. Kiosks also turn
            // notification off, and a surcharge is sent only when it is non-zero.
            if (noSplit || Manager.getTerminal().isKiosk() || getType() != CustomerOrder.TYPE_DINE_IN && getType() != CustomerOrder.TYPE_ONLINE_DINE_IN || !Boolean.parseBoolean(Manager.getStore().getParam("NOSHER_SPLIT_DINE_IN"))) {
                sb.append("&split=false");
            }
            if (Manager.getTerminal().isKiosk()) {
                sb.append("&notify=false");
            }
            return sb.toString();
        } else {
            return null;
        }
    }

    /**
     * True when any active selection of the externally committed kind is not finalized;
     * processCloseOrder will not close the order while this is true.
     */
    public boolean hasUnfinalizedSacoaSelection() {
        boolean has = false;
        Iterable<com.selnoto.MainSelection> selections = getActiveSelections();
        for (com.selnoto.MainSelection selection : selections) {
            if (selection instanceof SacoaSelection && !((SacoaSelection) selection).isFinalized()) {
                has = true;
                break;
            }
        }
        return has;
    }

    /**
     * A five-character batch id, padded with zeros by Formatter.lpad, followed by the remote id;
     * batch 42 and remote id XYZ give 00042XYZ. The two readers below split at position five, so
     * the batch id must fit in five characters.
     */
    public String getBarCode() {
        return Formatter.lpad(Long.toString(getBatchId()), '0', 5) + getRemoteId();
    }

    /**
     * A prefix ending in -1 reads as batch -1, and any other prefix is parsed as a number; a code
     * shorter than five characters throws.
     */
    public static long getBatchIdFromBarCode(String code) {
        String batchIdStr = code.substring(0, 5);
        return batchIdStr.endsWith("-1") ? -1 : Long.parseLong(batchIdStr);
    }

    public static String getRemoteIdFromBarCode(String code) {
        String remoteId = code.substring(5);
        return remoteId;
    }

    @Override
    public Boolean getPaidCredit() {
        // An order with no selections reports credit pricing unless DUAL_PRICE_DEFAULT_CASH is
        // set; otherwise the superclass answers.
        if (selections.isEmpty()) {
            return !Configuration.getBooleanParam(Manager.getStore(), "DUAL_PRICE_DEFAULT_CASH");
        } else {
            return super.getPaidCredit();
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Identity equality, so two order objects with the same id or remote id are not equal, and
        // collections holding orders find only the same instance.
        return obj == (Object) this;
    }

    /**
     * Activity events delivered to the order itself are ignored.
     */
    @Override
    public void fireActivity(ActivityEvent ae) {

    }
}
