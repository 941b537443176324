package com.valvaza.touchscreen;

import com.codename1.charts.util.ColorUtil;
import com.codename1.io.Log;
import com.codename1.io.Util;
import com.codename1.util.MathUtil;
import com.codename1.util.StringUtil;
import com.torberix.db.DeleteListener;
import com.torberix.db.MappingFactory;
import com.torberix.db.Serializable;
import com.torberix.db.WriteListener;
import com.torberix.util.EventObject;
import com.torberix.util.Formatter;
import com.torberix.util.ObjectSafe;
import com.torberix.util.ResourceBundle;
import com.torberix.util.Status;
import com.valvaza.Announcer;
import com.valvaza.Item;
import com.valvaza.OrderActivityLog;
import com.valvaza.Selection;
import com.valvaza.rule.Rule;
import com.valvaza.touchscreen.alert.AlertManager;
import com.valvaza.touchscreen.rest.internal.ui.Application;
import com.valvaza.touchscreen.rule.NonDiscountableRecipeGroups;
import com.valvaza.touchscreen.rule.RuleManager;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * This class represents a customer order.
 */
public class CustomerOrder extends com.valvaza.CustomerOrder implements WriteListener, DeleteListener, SettableId, ActivityListener {
    public static final int COLOR_LABEL = ColorUtil.rgb(72, 72, 72);

    public static final int COLOR_GROUP = 0xFFFF00;
    public static final int COLOR_LIGHT_YELLOW = 0xFFFFCC;
    public static final int COLOR_REMOVED = ColorUtil.rgb(255, 150, 150);
    public static final int COLOR_PAID_IN_FULL = ColorUtil.rgb(0, 255, 0);
    public static final int COLOR_PARTIALLY_PAID = ColorUtil.rgb(200, 255, 200);
    public static final int COLOR_UNFINALIZED = ColorUtil.rgb(255, 200, 0);
    public static final int COLOR_PREPARING = ColorUtil.rgb(51, 204, 255);
    public static final int COLOR_READY = ColorUtil.rgb(0, 255, 0);
    public static final int COLOR_BUMPED = ColorUtil.rgb(192, 192, 192);

    /**
     * This is shared by every order in the process; -1 means the counter has not been read from
     * QSFilename yet.
     */
    private static int QSId = -1;

    private static final String QSFilename = "qs.dat";

    /**
     * Holds total plus gratuity of the last quick sale closed in this process; it is not
     * persisted.
     */
    private static long QSLastOrderTotal = 0;

    protected boolean dummy = false;
    
    /**
     * Activity logs.
     */
    protected Hashtable<String, OrderActivityLog> activityLogs = new Hashtable<String, OrderActivityLog>();
    
    protected boolean wasMaster = false;
    
    /**
     * Announcer backups.
     */
    protected TreeMap<Announcer, OrderBackupManager> announcerBackups = new TreeMap<Announcer, OrderBackupManager>();

    /**
     * Constructor.
     */
    public CustomerOrder() {
    }

    protected static final String orderFilenamePrefix = "order_";

    /**
     * Constructor.
     */
    protected CustomerOrder(
        Store store
    ) {
        // Each order gets its own CustomerOrderTax for every store tax, filled through copy.
        for (Enumeration e = store.getTaxes(); e.hasMoreElements();) {
            CustomerOrderTax tax = new CustomerOrderTax();
            tax.copy((Tax)e.nextElement());
            add(tax);
        }
    }

    /**
     * Constructor.
     */
    protected CustomerOrder(
        Store store,
        long id
    ) {
        this(store);
        // The id is set after the taxes are copied; this path assigns -1 as given.
        this.id = id;
    }

    @Override
    public void read(
        MappingFactory factory,
        Map map
    ) throws Exception {
        super.read(factory, map);

        // A stored order with no terminal is assigned the current terminal.
        if (getTerminal() == null) {
            setTerminal(Manager.getTerminal());
        }
    }

    /**
     * Sets the order name.
     */
    public void setName(Customer customer, String prevCustomerName) {
        // A null customer or customer name is written as "?", so an order named for an unknown
        // customer ends in "-?" until a real customer replaces it.
        StringBuilder customerNameBuilder = new StringBuilder();
        if (customer == null || customer.getName() == null) {
            customerNameBuilder.append("?");
        } else {
            customerNameBuilder.append(customer.getName());
        }
        String customerName = customerNameBuilder.toString();

        boolean append = true;

        // When the previous customer name occurs in the order name, every occurrence is replaced
        // in place. For example, "Table 5-?" with previous "?" and customer Smith becomes "Table
        // 5-Smith".
        if (prevCustomerName != null) {
            String orderName = getName();
            if (orderName != null && orderName.contains(prevCustomerName)) {
                setName(StringUtil.replaceAll(orderName, prevCustomerName, customerName));
                append = false;
            }
        }

        if (append) {
            StringBuilder orderNameBuilder = new StringBuilder();
            
            // An empty or null order name becomes just the customer name; otherwise the customer
            // is appended after a hyphen, as in "Table 5" giving "Table 5-Smith".
            if (getName() == null || getName().length() == 0) {
                orderNameBuilder.append(customerName);
            } else {
                orderNameBuilder.append(getName()).append("-").append(customerName);
            }
            String orderName = orderNameBuilder.toString();

            // Only the appended form is cut to 255 characters; the in-place replacement above is
            // not truncated.
            setName(Formatter.trunc(orderName, 255));
        } else {
            // getName() is non-null here because the replacement branch matched it. Clearing a
            // customer turns "Table 5-Smith" into "Table 5-?", and this strips the "-?" back to
            // "Table 5". A bare "-?" of length 2 is kept.
            if (getName().length() > 2) {
                String customerStr = "-?";
                if (getName().endsWith(customerStr)) {
                    setName(getName().substring(0, getName().length() - customerStr.length()));
                }
            }
        }
    }

    /**
     * Sets the order type.
     *
     * @param type the order type
     */
    @Override
    public void setType(int type) {
        // Only online orders are remapped. Each in-store code becomes the online code that
        // getAbbreviatedLabel labels with the ONLINE_ key of the same type. Other codes, including
        // codes that are already online, pass through unchanged.
        if (isOnlineOrder()) {
            switch (type) {
                case -2:
                    type = -101;
                    break;
                case -1:
                    type = -100;
                    break;
                case -11:
                    type = -103;
                    break;
                case -12:
                    type = -104;
                    break;
                case -4:
                    type = -102;
                    break;
                case -3: {
                    try {
                        type = -105;
                    } catch (Throwable th) {
                        throw th;
                    }
                }
            }
        }
        super.setType(type);
    }

    /**
     * Whether or not the order can be closed.
     *
     * @param store the store
     */
    public boolean allowClose(Store store) {
        // An order closes at zero balance once any taxed gratuity is paid. With USE_BILL_AS_TAB, a
        // negative balance is also allowed if there are type 7 payments.
        boolean allow =
            ((getBalanceDue() == 0) &&
             (!isTaxGratuity() || isGratuityPaid())) ||
            (getBalanceDue() < 0 && Boolean.parseBoolean(store.getParam("USE_BILL_AS_TAB")) && getAmountPaid(7) > 0)
        ;

        // Future orders and weigh-only orders never close, whatever the balance.
        if (allow && isFutureOrder()) {
            allow = false;
        }
        if (allow && isWeighOnly(store)) {
            allow = false;
        }

        return allow;
    }

    /**
     * Gets the abbreviated order label.
     *
     * @return the localized abbreviated order label
     */
    public static String getAbbreviatedLabel(int type) {
        return getAbbreviatedLabel(type, ResourceBundle.getInstance());
    }
    
    /**
     * Gets the abbreviated order label.
     * @param bundle the resource bundle name
     *
     * @return the localized abbreviated order label
     */
    public static String getAbbreviatedLabel(int type, String bundle) {
        return getAbbreviatedLabel(type, ResourceBundle.getInstance(bundle));
    }

    /**
     * Gets the abbreviated order label.
     *
     * @return the localized abbreviated order label
     */
    private static String getAbbreviatedLabel(int type, ResourceBundle resourceBundle) {
        // Type codes not listed below return the UNKNOWN string.
        String typeStr = resourceBundle.getString("UNKNOWN");

        switch (type) {
            case -4:
                typeStr = resourceBundle.getString("BANQUET");
                break;
            case -6:
                typeStr = resourceBundle.getString("BEVERAGE_CART");
                break;
            case -11:
                typeStr = resourceBundle.getString("CATERING_ABBREV");
                break;
            case -2:
                typeStr = resourceBundle.getString("DELIVERY_ABBREV");
                break;
            case -3:
                typeStr = resourceBundle.getString("DINE_IN_ABBREV");
                break;
            case -10:
                typeStr = resourceBundle.getString("DRIVE_THRU_ABBREV");
                break;
            case -8:
                typeStr = resourceBundle.getString("PETTY_CASH");
                break;
            case -12:
                typeStr = resourceBundle.getString("PICK_UP_ABBREV");
                break;
            case -9:
                typeStr = resourceBundle.getString("REFUND");
                break;
            case -13:
                typeStr = resourceBundle.getString("RETAIL_ABBREV");
                break;
            case -5:
                typeStr = resourceBundle.getString("ROOM_SERVICE");
                break;
            case -1:
                typeStr = resourceBundle.getString("TAKE_OUT_ABBREV");
                break;
            case -7:
                typeStr = resourceBundle.getString("TOURNAMENT");
                break;
            case -101:
                typeStr = resourceBundle.getString("ONLINE_DELIVERY_ABBREV");
                break;
            case -100:
                typeStr = resourceBundle.getString("ONLINE_TAKE_OUT_ABBREV");
                break;
            case -103:
                typeStr = resourceBundle.getString("ONLINE_CATERING_ABBREV");
                break;
            case -104:
                typeStr = resourceBundle.getString("ONLINE_PICK_UP_ABBREV");
                break;
            case -102:
                typeStr = resourceBundle.getString("ONLINE_BANQUET_ABBREV");
                break;
            case -105:
                typeStr = resourceBundle.getString("ONLINE_DINE_IN_ABBREV");
                break;           
        }
        
        return typeStr;
    }

    /**
     * Gets the master terminal name.
     *
     * @return the master terminal name
     */
    @Override
    public String getMaster() {
        // The master is assigned lazily the first time it is read empty; master must not be null
        // here.
        if (master.length() == 0) {
            setMaster();
        }

        return master;
    }

    /**
     * @see com.valvaza.CustomerOrder#setServer(com.valvaza.User)
     */
    @Override
    public void setServer(com.valvaza.User ref) {
        setServer(ref, false);
    }
    
    public void setServer(com.valvaza.User ref, boolean ignoreNull) {
        // A null server with ignoreNull false falls back to the logged-in user when there is one.
        // In every case it emails an exception report, so a null server is recorded rather than
        // silently accepted.
        if (ref != null) {
            super.setServer(ref);
        } else if (!ignoreNull) {
            EmailManager emailManager = Manager.getEmailManager();
            User currentUser = Manager.getUser();
            if (currentUser != null) {
                super.setServer(currentUser);
            }
            if (emailManager != null) {
                emailManager.addEmail(Configuration.getExceptionEmail(), "", "",
                            Manager.getStore().getName() +
                                ": setServer (" + getName() + " ID: " + getId() + " RemoteID: " + getRemoteId() + ") server == null" +
                                (currentUser == null ? "" : " (server was set to current user)") +
                                ": " + (Manager.getTerminal() == null ? "" : Manager.getTerminal().getName() + " (ID: " + Manager.getTerminal().getId() + ")"),
                            "",
                            new Exception("storeOrder server == null")
                        );
            }
        }
    }

    /**
     * Removes the customer comp.
     */
    public void removeCustomerComp(Store store) {
        // Nothing is removed unless the customer has a comp percentage or at least one comp. Gift
        // card, deposit, delivery charge, overage and rounding lines are skipped, matching the
        // lines that applyCustomerComp never comps.
        if (customer != null && (customer.getCompPercentage(store) != 0 || customer.getCompCount(store) > 0)) {
            for (com.valvaza.MainSelection selection : getActiveSelections()) {
                if (selection instanceof com.valvaza.GiftCardSelection) {
                    continue;
                }
                if (selection instanceof com.valvaza.DepositSelection) {
                    continue;
                }
                if (selection instanceof com.valvaza.DeliveryChargeSelection) {
                    continue;
                }
                if (selection instanceof com.valvaza.OverageSelection) {
                    continue;
                }
                if (selection instanceof com.valvaza.RoundingSelection) {
                    continue;
                }
    
                // A comp counts as the customer's when it has the customer's percentage and name,
                // as the auto comp sets it, or when its id is one of the customer's comps. Other
                // comps on the line are left alone.
                if (selection.isComplimentary() &&
                    ((selection.getComplimentaryPercentage() == customer.getCompPercentage(store) && selection.getComplimentaryDescription().equals(customer.getName()))
                    ||
                    (selection.getComplimentaryId() != -1 && customer.containsComp(store, selection.getComplimentaryId())))
                ) {
                    selection.removeComplimentary();
                }
            }
        }
    }

    /**
     * Applies the customer comp.
     */
    public void applyCustomerComp(Store store, User forcedBy) {
        if (customer != null) {
            for (com.valvaza.MainSelection selection : getActiveSelections()) {
                applyCustomerComp(selection, store, forcedBy);
            }
        }
    }

    /**
     * Applies the customer comp.
     */
    private void applyCustomerComp(com.valvaza.MainSelection selection, Store store, User forcedBy) {
        if (customer == null) {
            return;
        }

        if (selection instanceof com.valvaza.GiftCardSelection) {
            return;
        }
        if (selection instanceof com.valvaza.DepositSelection) {
            return;
        }
        if (selection instanceof com.valvaza.DeliveryChargeSelection) {
            return;
        }
        if (selection instanceof com.valvaza.OverageSelection) {
            return;
        }
        if (selection instanceof com.valvaza.RoundingSelection) {
            return;
        }

        // A customer percentage takes precedence over the comp list. Comps with no recipe groups
        // apply to every line, and when several comps match, the last one in enumeration order
        // stays on the line.
        if (customer.getCompPercentage(store) != 0) {
            applyCustomerAutoComp(store, selection, forcedBy);
        } else if (customer.getCompCount(store) > 0){
            for (Enumeration compEnumeration = customer.getComps(store); compEnumeration.hasMoreElements();) {
                Comp comp = (Comp)compEnumeration.nextElement();
                RecipeGroup recipeGroup;
                if (selection.getRecipe() == null) {
                    recipeGroup = null;
                } else {
                    recipeGroup = (RecipeGroup)store.getRecipeGroup(selection.getRecipe());
                }
                // A line without a recipe can only take comps that list no recipe groups.
                if (comp.isValid() && (comp.getRecipeGroupCount() == 0 || (recipeGroup != null && comp.contains(recipeGroup)))) {
                    applyCustomerComp(selection, forcedBy, comp);
                }
            }
        }
    }

    /**
     * Applies the customer comp.
     */
    private void applyCustomerComp(com.valvaza.MainSelection selection, User forcedBy, Comp comp) {
        if (customer != null) {
            selection.setComplimentaryId(comp.getId());

            selection.setComplimentaryName(comp.getName());
            selection.setComplimentaryDescription(customer.getName());
            selection.setComplimentaryPercentage(comp.getPercentage());
            selection.setComplimentaryBy(forcedBy);
        }
    }

    /**
     * Applies the customer auto comp.
     */
    private void applyCustomerAutoComp(Store store, com.valvaza.MainSelection selection, User forcedBy) {
        if (customer != null && customer.getCompPercentage(store) != 0) {
            if (selection instanceof com.valvaza.GiftCardSelection) {
                return;
            }
            if (selection instanceof com.valvaza.DepositSelection) {
                return;
            }
            if (selection instanceof com.valvaza.DeliveryChargeSelection) {
                return;
            }
            if (selection instanceof com.valvaza.OverageSelection) {
                return;
            }
            if (selection instanceof com.valvaza.RoundingSelection) {
                return;
            }
            
            // The auto comp sets no complimentary id, so removeCustomerComp recognises it only by
            // percentage and customer name.
            selection.setComplimentaryName("Auto Customer Comp");
            selection.setComplimentaryDescription(customer.getName());
            selection.setComplimentaryPercentage(customer.getCompPercentage(store));
            selection.setComplimentaryBy(forcedBy);
        }
    }

    /**
     * Adds the payment (only if it isn't already contained in the order).
     */
    protected synchronized void add(Payment payment) {
        // Null and already-present payments are ignored, so adding the same payment twice has no
        // effect.
        if ((payment != null) && !payments.contains(payment)) {
            payments.addElement(payment);
        }
    }

    /**
     * Gets the selection count.
     *
     * @return the selection count
     */
    public int size() {
        // This counts every entry in selections, not only the active ones.
        return selections.size();
    }

    /**
     * Closes the order for deletion.
     */
    @Override
    public void close() throws Exception {
        super.close();
        
        // Setting updated ensures the closed state is written even when nothing else changed.
        updated = true;
    }

    /**
     * Gets the order filename.
     */
    protected String getFilename() {
        return getFilename(remoteId);
    }

    /**
     * Gets the order filename for the remote id.
     */
    private static String getFilename(String remoteId) {
        // The name is formed as, for example, remote id "A1" giving "order_A1.dat".
        return orderFilenamePrefix + remoteId + ".dat";
    }

    /**
     * Sets the id.
     */
    @Override
    public void setId(long id) {
        // -1 is ignored so an unassigned id never overwrites one already set.
        if (id != -1) {
            this.id = id;
        }
    }

    /**
     * Gets the last date updated.
     *
     * @return the last date updated
     */
    @Override
    public Date getDateUpdated() {
        return dateUpdated;
    }

    /**
     * Resets the updated status.
     */
    public void resetUpdated() {
        updated = false;
    }

    /**
     * Creates a new selection for the specified item.
     *
     * @param item the item
     * @param store the store
     * @param menu the menu
     * @param user the user ordering the selection
     * @param seat the seat at which the item is being ordered
     * @param course the course at which the item is being ordered
     * @param quantity the quantity of the item being ordered
     * @return a new selection for the specified item
     */
    public com.valvaza.MainSelection newSelection(Item item, Store store, Menu menu, User user, int seat, int course, int quantity) {
        com.valvaza.MainSelection selection;

        // A combo item always yields a ComboSelection even if it is also time-based.
        boolean isCombo = item instanceof ComboItem;

        if (isCombo) {
            selection = new ComboSelection(this);
        } else if (item.isTimeBased()) {
            selection = new TimeBasedSelection(this);
        } else {
            selection = new MainSelection(this);
        }

        // The common fields and comp are set before the combo or time-based specifics below.
        initSelection(selection, item, store, menu, user, seat, course, quantity);

        if (isCombo) { 
            ComboSelection comboSelection = (ComboSelection)selection;
            // A combo selection's refId is the combo item's id.
            comboSelection.setRefId(item.getId());
            comboSelection.setComboItem((ComboItem)item);
        } else if (item.isTimeBased()) {
            ((TimeBasedSelection)selection).setInterval(item.getTimeBasedInterval());
        }

        return selection;
    }

    /**
     * Initializes the selection for the specified item.
     *
     * @param selection the selection
     * @param item the item
     * @param store the store
     * @param menu the menu
     * @param user the user ordering the selection
     * @param seat the seat at which the item is being ordered
     * @param course the course at which the item is being ordered
     * @param quantity the quantity of the item being ordered
     */
    public void initSelection(com.valvaza.MainSelection selection, Item item, Store store, Menu menu, User user, int seat, int course, int quantity) {
        // The order manager initialises the selection before any field is set here, so the values
        // set below take precedence over whatever it filled in.
        Manager.getOrderManager().initSelection(selection, true);

        selection.setRecipe(item.getRecipe());
        selection.setMenuId(menu.getId());
        selection.setName(item.getName());
        selection.setPrice(item.getPrice());
        selection.setAdditionPrice(item.getAdditionPrice());
        selection.setSideCount(item.getSideCount());
        selection.setSeat(seat);
        selection.setCourse(course);
        selection.setQuantity(quantity);
        selection.setOrderedBy(user);

        // The comp is applied after price and recipe are set, because comp lists match on the
        // recipe's group.
        applyCustomerComp(selection, store, user);

        // Item taxes are matched to this order's taxes by name. Taxes the order lacks and null
        // amounts are skipped.
        for (com.valvaza.Tax tax : item.getTaxAmounts()) {
            CustomerOrderTax customerOrderTax = (CustomerOrderTax)getTax(tax.getName());
            if (customerOrderTax != null) {
                Long taxAmount = item.getTaxAmount(tax);
                if (taxAmount != null) {
                    selection.addTaxAmount(customerOrderTax, taxAmount);
                }
            }
        }
        for (com.valvaza.Tax tax : item.getAdditionTaxAmounts()) {
            CustomerOrderTax customerOrderTax = (CustomerOrderTax)getTax(tax.getName());
            if (customerOrderTax != null) {
                Long additionTaxAmount = item.getAdditionTaxAmount(tax);
                if (additionTaxAmount != null) {
                    selection.addAdditionTaxAmount(customerOrderTax, additionTaxAmount);
                }
            }
        }

        if (item instanceof com.valvaza.MainItem) {
            for (Enumeration e = ((com.valvaza.MainItem)item).getDefaultSides(); e.hasMoreElements();) {
                selection.addDefaultSide(((SideItem)e.nextElement()).getRecipe());
            }
        }
        // Default sides become side selections only when the item takes sides and the menu has a
        // side item for the recipe.
        if (selection.getSideCount() > 0) {
            if (selection.getDefaultSides().hasMoreElements()) {
                for (Enumeration e = selection.getDefaultSides(); e.hasMoreElements();) {
                    Recipe defaultSide = (Recipe)e.nextElement();
                    SideItem defaultItem = (SideItem)menu.getSideItem(defaultSide);
                    if (defaultItem != null) {
                        SideSelection sideSelection = newSideSelection(selection, defaultItem, menu, user);
                        selection.add(sideSelection);
                    }
                }
            }
        }

        selection.setCombineSides(menu.getCombineSides());
    }

    /**
     * Creates a new selection for the specified side item.
     *
     * @param selection the selection
     * @param item the side item
     * @param menu the menu
     * @param user the user ordering the selection
     * @return a new side selection for the specified side item
     */
    public SideSelection newSideSelection(com.valvaza.MainSelection selection, SideItem item, Menu menu, User user) {
        SideSelection sideSelection = new SideSelection(this);

        String remoteId;

        // generate remote ids until one is not used by another selection of this order
        for (remoteId = StoreManager.generateRemoteId(Manager.getTerminal()); getSelection(remoteId, true) != null; remoteId = StoreManager.generateRemoteId(Manager.getTerminal()));

        sideSelection.setRemoteId(remoteId);
        sideSelection.setLocalCreated();

        sideSelection.setRecipe(item.getRecipe());
        sideSelection.setMenuId(menu.getId());
        sideSelection.setName(item.getName());
        sideSelection.setPrice(item.getPrice());
        sideSelection.setAdditionPrice(item.getAdditionPrice());
        sideSelection.setSideCount(item.getSideCount());
        sideSelection.setSeat(selection.getSeat());
        sideSelection.setCourse(selection.getCourse());
        // A side always has quantity 1 and the parent's seat and course. It is not added to the
        // parent here.
        sideSelection.setQuantity(1);
        sideSelection.setOrderedBy(user);

        for (com.valvaza.Tax tax : item.getTaxAmounts()) {
            CustomerOrderTax customerOrderTax = (CustomerOrderTax)getTax(tax.getName());
            if (customerOrderTax != null) {
                Long taxAmount = item.getTaxAmount(tax);
                if (taxAmount != null) {
                    sideSelection.addTaxAmount(customerOrderTax, taxAmount);
                }
            }
        }
        for (com.valvaza.Tax tax : item.getAdditionTaxAmounts()) {
            CustomerOrderTax customerOrderTax = (CustomerOrderTax)getTax(tax.getName());
            if (customerOrderTax != null) {
                Long additionTaxAmount = item.getAdditionTaxAmount(tax);
                if (additionTaxAmount != null) {
                    sideSelection.addAdditionTaxAmount(customerOrderTax, additionTaxAmount);
                }
            }
        }

        return sideSelection;
    }
    
    /**
     * Gets the combo selection for the specified main selection.
     *
     * @param selection the main selection
     * @return the combo selection for the specified main selection (null, if none exists)
     */
    public ComboSelection getComboSelection(MainSelection selection) {
        // This searches every selection, not only active ones; the first combo containing the
        // selection wins.
        for (com.valvaza.MainSelection testSelection : getSelections()) {
            if (testSelection instanceof ComboSelection) {
                ComboSelection comboSelection = (ComboSelection)testSelection;
                if (comboSelection.containsMainSelection(selection)) {
                    return comboSelection;
                }
            }
        }
        return null;
    }

    /**
     * Gets the selections grouped by seat.
     *
     * @param selections the selections
     * @return the selections grouped by seat.
     */
    public static Iterable<Vector<com.valvaza.MainSelection>> getSelectionsBySeat(Iterable<com.valvaza.MainSelection> selections) {
        // The TreeMap orders groups by ascending seat number; within a group the input order is
        // kept. Empty input gives an empty result.
        TreeMap<Integer, Vector<com.valvaza.MainSelection>> selectionMap = new TreeMap<Integer, Vector<com.valvaza.MainSelection>>();

        for (com.valvaza.MainSelection selection : selections) {
            Integer seat = selection.getSeat();
            Vector<com.valvaza.MainSelection> seatSelections = selectionMap.get(seat);

            if (seatSelections == null) {
                seatSelections = new Vector<com.valvaza.MainSelection>();
                selectionMap.put(seat, seatSelections);
            }

            seatSelections.addElement(selection);
        }

        return selectionMap.values();
    }

    /**
     * Gets the selections grouped by course.
     *
     * @param selections the selections
     * @return the selections grouped by course.
     */
    public static Iterable<Vector<com.valvaza.MainSelection>> getSelectionsByCourse(Iterable<com.valvaza.MainSelection> selections) {
        TreeMap<Integer, Vector<com.valvaza.MainSelection>> selectionMap = new TreeMap<Integer, Vector<com.valvaza.MainSelection>>();

        for (com.valvaza.MainSelection selection : selections) {
            Integer course = selection.getCourse();
            Vector<com.valvaza.MainSelection> courseSelections = selectionMap.get(course);

            if (courseSelections == null) {
                courseSelections = new Vector<com.valvaza.MainSelection>();
                selectionMap.put(course, courseSelections);
            }

            courseSelections.addElement(selection);
        }

        return selectionMap.values();
    }

    /**
     * Gets the selections by course.
     *
     * @param selections the selections
     * @return the selections by course.
     */
    public static Iterable<com.valvaza.MainSelection> getSelectionsByCourse(Iterable<com.valvaza.MainSelection> selections, int course) {
        // The TreeSet orders by the selections' natural ordering and drops any that compare equal.
        TreeSet<com.valvaza.MainSelection> uniqueSortedSet = new TreeSet<com.valvaza.MainSelection>();

        for (com.valvaza.MainSelection selection : selections) {
            if (selection.getCourse() == course) {
                uniqueSortedSet.add(selection);
            }
        }

        return uniqueSortedSet;
    }

    /**
     * Gets the selections by recipe group.
     *
     * @param selections the selections
     * @return the selections by recipe group.
     */
    public static Iterable<com.valvaza.MainSelection> getSelectionsByRecipeGroup(Store store, Iterable<com.valvaza.MainSelection> selections, String recipeGroupName) {
        TreeSet<com.valvaza.MainSelection> uniqueSortedSet = new TreeSet<com.valvaza.MainSelection>();

        for (com.valvaza.MainSelection selection : selections) {
            String name = getGroupName(store, selection);
            // recipeGroupName must not be null; selections without a group match only their
            // fallback name from getGroupName.
            if (recipeGroupName.equals(name)) {
                uniqueSortedSet.add(selection);
            }
        }

        return uniqueSortedSet;
    }

    /**
     * Gets the dependent announcer status.
     *
     * @param announcer the dependent announcer
     * @param selection the selection
     * @return the dependent announcer status (null, if none)
     */
    private Integer getDependentAnnouncerStatus(Announcer announcer, Selection selection) {
        int dependentAnnouncerCount;
        boolean allDependentAnnouncersCompleted;
        Integer status = null;

        dependentAnnouncerCount = announcer.getDependentAnnouncerCount();
        allDependentAnnouncersCompleted = false;

        if (dependentAnnouncerCount > 0) {
            allDependentAnnouncersCompleted = true;
            status = 1;

            for (Announcer dependentAnnouncer : announcer.getDependentAnnouncers()) {
                int dependentStatus = dependentAnnouncer.getAnnouncerStatus(selection);
                if (dependentStatus == 4) {
                    status = 2;
                } else {
                    if (dependentStatus == 2) {
                        status = 2;
                    }
                    allDependentAnnouncersCompleted = false;
                }
            }

            announcer.getLatestAnnouncerStatus(selection);
        }
        
        if (allDependentAnnouncersCompleted) {
            status = 4;
        }

        return status;
    }

    /**
     * Gets the activity logs.
     *
     * @return the activity logs
     */
    public Enumeration<OrderActivityLog> getActivityLogs() {
        return activityLogs.elements();
    }

    /**
     * Adds an activity log.
     *
     * @param activityLog the activity log to add
     */
    public void add(OrderActivityLog activityLog) {
        // Logs are keyed by remote id, so adding a log with an existing remote id replaces the
        // earlier one.
        activityLogs.put(activityLog.getRemoteId(), activityLog);
    }
    
    /**
     * Removes an activity log.
     *
     * @param activityLog the activity log to remove
     */
    public void remove(OrderActivityLog activityLog) {
        activityLogs.remove(activityLog.getRemoteId());
    }
    
    /**
     * Removes all activity logs.
     */
    public void removeAllActivityLogs() {
        activityLogs.clear();
    }
    
    /**
     * Gets the string representation of this order.
     *
     * @return the string representation of this order
     */
    @Override
    public String toString() {
        // A currency symbol in parentheses marks orders that already have payments.
        return name + (getPaymentCount() > 0 ? " (" + ValvaZa.getResourceBundle().getString("CURRENCY_SYMBOL") + ")" : "");
    }

    /**
     * Is the selection contained in this order.
     *
     * @param selection the selection
     * @return true if the selection is contained within this order; otherwise, false
     */
    public boolean contains(Selection selection) {
        return contains(selection, false);
    }
    
    /**
     * Is the selection contained in this order.
     *
     * @param selection the selection
     * @param recursive include sub-selections (if applicable); e.g. combo selections (true = sub-selections will be tested)
     * @return true if the selection is contained within this order; otherwise, false
     */
    public boolean contains(Selection selection, boolean recursive) {
        // This checks only top-level selections unless recursive is true, in which case each main
        // selection's sub-selections are searched as well.
        boolean selectionContained = selections.contains(selection);

        if (recursive) {
            for (com.valvaza.MainSelection mainSelection : getSelections()) {
                if (mainSelection.contains(selection)) {
                    selectionContained = true;
                    break;
                }
            }
        }

        return selectionContained;
    }

    /**
     * Is the selection contained in this order.
     *
     * @param remoteId the remote id
     * @return true if the selection is contained within this order; otherwise, false
     */
    public boolean contains(String remoteId) {
        return contains(remoteId, false);
    }
    
    /**
     * Is the selection contained in this order.
     *
     * @param remoteId the remote id
     * @param recursive include sub-selections (if applicable); e.g. combo selections (true = sub-selections will be tested)
     * @return true if the selection is contained within this order; otherwise, false
     */
    public boolean contains(String remoteId, boolean recursive) {
        boolean selectionContained = false;

        for (com.valvaza.MainSelection mainSelection : getSelections()) {
            // Every main selection must have a non-null remote id.
            if (mainSelection.getRemoteId().equals(remoteId) || (recursive && mainSelection.contains(remoteId))) {
                selectionContained = true;
                break;
            }
        }

        return selectionContained;
    }

    /**
     * Is the discount contained in this order.
     *
     * @param discount the discount
     * @return true if the discount is contained within this order; otherwise, false
     */
    public boolean contains(CustomerOrderDiscount discount) {
        return discounts.contains(discount);
    }

    /**
     * @see com.torberix.db.WriteListener#written(EventObject)
     */
    @Override
    public void written(EventObject event) {
        Serializable source = (Serializable)event.getSource();

        if (source instanceof com.valvaza.MainSelection) {
            // Once a child has been written, the order keeps it in the matching collection and
            // switches from write to delete notifications. Each child therefore has exactly one
            // listener registered on its serializer at a time.
            if (!selections.contains((com.valvaza.MainSelection)source)) {
                selections.addElement((com.valvaza.MainSelection)source);
            }
            source.getSerializer(Factory.getInstance()).removeWriteListener(this);
            source.getSerializer(Factory.getInstance()).addDeleteListener(this);
        } else if (source instanceof com.valvaza.CustomerOrderDiscount) {
            if (!discounts.contains((com.valvaza.CustomerOrderDiscount)source)) {
                discounts.addElement((com.valvaza.CustomerOrderDiscount)source);
            }
            source.getSerializer(Factory.getInstance()).removeWriteListener(this);
            source.getSerializer(Factory.getInstance()).addDeleteListener(this);
        } else if (source instanceof com.valvaza.Payment) {
            if (!payments.contains((com.valvaza.Payment)source)) {
                payments.addElement((com.valvaza.Payment)source);
            }
            source.getSerializer(Factory.getInstance()).removeWriteListener(this);
            source.getSerializer(Factory.getInstance()).addDeleteListener(this);
        }
    }

    /**
     * @see com.torberix.db.DeleteListener#deleted(EventObject)
     */
    @Override
    public void deleted(EventObject event) {
        Serializable source = (Serializable)event.getSource();

        // Deleting the order itself releases it. Deleting a child removes it from its collection
        // and re-arms the write listener, so writing the child again puts it back.
        if (source == this) {
            release();
        } else if (source instanceof com.valvaza.MainSelection) {
            selections.removeElement(source);
            source.getSerializer(Factory.getInstance()).removeDeleteListener(this);
            source.getSerializer(Factory.getInstance()).addWriteListener(this);
        } else if (source instanceof com.valvaza.CustomerOrderDiscount) {
            discounts.removeElement(source);
            source.getSerializer(Factory.getInstance()).removeDeleteListener(this);
            source.getSerializer(Factory.getInstance()).addWriteListener(this);
        } else if (source instanceof com.valvaza.Payment) {
            payments.removeElement(source);
            source.getSerializer(Factory.getInstance()).removeDeleteListener(this);
            source.getSerializer(Factory.getInstance()).addWriteListener(this);
        }
    }

    /**
     * Releases the order.
     */
    @Override
    public void release() {
        super.release();
    }

    /**
     * Sets the dummy order indicator.
     *
     * @param dummy the dummy order indicator
     */
    public void setDummy(boolean dummy) {
        this.dummy = dummy;
    }

    /**
     * Gets the dummy order indicator.
     *
     * @return the dummy order indicator
     */
    public boolean isDummy() {
        return dummy;
    }
    
    /**
     * Sets the was master indicator.
     *
     * @param wasMaster the was master indicator
     */
    public void setWasMaster(boolean wasMaster) {
        this.wasMaster = wasMaster;
    }

    /**
     * Gets the was master indicator.
     *
     * @return the was master indicator
     */
    public boolean wasMaster() {
        return wasMaster;
    }
    
    /**
     * Gets the group name for the selection.
     *
     * @param store the store
     * @param selection the selection
     * @return the group name for the selection
     */
    public static String getGroupName(com.valvaza.Store store, com.valvaza.MainSelection selection) {
        String groupName = null;

        ResourceBundle resourceBundle = ValvaZa.getResourceBundle();

        {
            RecipeGroup recipeGroup;
            if (selection.getRecipe() == null) {
                recipeGroup = null;
            } else {
                recipeGroup = (RecipeGroup)store.getRecipeGroup(selection.getRecipe());
            }
            groupName = recipeGroup == null ? null : recipeGroup.getName();
        }

        // A recipe group name wins over the type fallbacks. Combo is tested first, so a combo
        // without a group is always grouped as "Combo".
        if (groupName == null) {
            if (selection instanceof ComboSelection) {
                groupName = "Combo";
            } else if (selection instanceof GiftCardSelection) {
                groupName = "Gift";
            } else if (selection instanceof DepositSelection) {
                groupName = "Deposit";
            } else if (selection instanceof DeliveryChargeSelection) {
                groupName = "Delivery Charge";
            } else if (selection instanceof OverageSelection) {
                groupName = "Overage";
            } else if (selection instanceof RoundingSelection) {
                groupName = "Rounding";
            } else if (selection instanceof SacoaSelection) {
                groupName = "Sacoa";
            } else if (selection instanceof WineEmotionSelection) {
                groupName = "WineEmotion";
            } else if (selection instanceof EBeerSelection) {
                groupName = "eBeer";
            } else if (selection instanceof DonationSelection) {
                groupName = "Donation";
            } else if (selection instanceof com.valvaza.TaxAdjustmentSelection) {
                groupName = "TaxAdjustment";
            } else if (selection instanceof PercentageSelection) {
                // Percentage lines use their own name as the group, so each distinct name forms
                // its own group.
                groupName = selection.getName();
            } else {
                groupName = resourceBundle.getString("NON_GROUPED");
            }
        }

        return groupName;
    }
    
    /**
     * Gets the selections by recipe group.
     *
     * @return the selections by recipe group.
     */
    public TreeMap<String, Vector<com.valvaza.MainSelection>> getSelectionsByGroup(com.valvaza.Store store) {
        // Only active selections are grouped, and group names sort in case-sensitive string order.
        TreeMap<String, Vector<com.valvaza.MainSelection>> selectionMap = new TreeMap<String, Vector<com.valvaza.MainSelection>>();

        for (com.valvaza.MainSelection selection : getActiveSelections()) {
            String groupName = getGroupName(store, selection);
            Vector<com.valvaza.MainSelection> groupSelections = selectionMap.get(groupName);

            if (groupSelections == null) {
                groupSelections = new Vector<com.valvaza.MainSelection>();
                selectionMap.put(groupName, groupSelections);
            }

            groupSelections.addElement(selection);
        }

        return selectionMap;
    }

    /**
     * Gets the selections grouped by course.
     *
     * @return the selections grouped by course.
     */
    public TreeMap<Integer, Vector<com.valvaza.MainSelection>> getSelectionsByCourse() {
        TreeMap<Integer, Vector<com.valvaza.MainSelection>> selectionMap = new TreeMap<Integer, Vector<com.valvaza.MainSelection>>();

        for (com.valvaza.MainSelection selection : getActiveSelections()) {
            Vector<com.valvaza.MainSelection> courseSelections = selectionMap.get(selection.getCourse());

            if (courseSelections == null) {
                courseSelections = new Vector<com.valvaza.MainSelection>();
                selectionMap.put(selection.getCourse(), courseSelections);
            }

            courseSelections.addElement(selection);
        }

        return selectionMap;
    }

    /**
     * Gets the max discount allowed.
     *
     * @param store the store
     * @param includeAllRecipeGroups include/do not include all recipe groups
     * @return the max discount allowed.
     */
    public long getMaxDiscountAllowed(Store store, boolean includeAllRecipeGroups) {
        // With no NonDiscountableRecipeGroups rule, the limit is just subtotal plus discount
        // total.
        long maxDiscountAllowed = getSubTotal() + getDiscountTotal();

        for (Enumeration<Rule> ruleEnumeration = store.getRules("com.valvaza.touchscreen.rule.NonDiscountableRecipeGroups").elements(); ruleEnumeration.hasMoreElements();) {
            Rule rule = ruleEnumeration.nextElement();
            NonDiscountableRecipeGroups nonDiscountableRecipeGroups = (NonDiscountableRecipeGroups)rule;

            Vector<com.valvaza.RecipeGroup> nonDiscountableRecipeGroupSet = nonDiscountableRecipeGroups.getRecipeGroups(store);

            for (Enumeration recipeGroupEnumeration = store.getRecipeGroups(); recipeGroupEnumeration.hasMoreElements();) {
                RecipeGroup recipeGroup = (RecipeGroup)recipeGroupEnumeration.nextElement();

                // Each rule walks every recipe group. Groups in the rule's set are subtracted
                // unless includeAllRecipeGroups is true; every other group has its comp total
                // added back.
                if (!includeAllRecipeGroups && nonDiscountableRecipeGroupSet.contains(recipeGroup)) {
                    maxDiscountAllowed -= getSubTotal(store, recipeGroup);
                } else {
                    maxDiscountAllowed += getCompTotal(store, recipeGroup);
                }
            }
        }

        return maxDiscountAllowed;
    }

    /**
     * Is the order sendable (do not skip deposit check).
     *
     * @param store the store
     * @param status the status
     * @return true if the order is sendable; otherwise, false
     */
    public boolean isSendable(Store store, Status status) {
        return isSendable(store, false, true, status);
    }

    /**
     * Is the order sendable.
     *
     * @param store the store
     * @param skipDepositCheck skip deposit check indicator (true = skip deposit check)
     * @param forced forced indicator
     * @param status the status
     * @return true if the order is sendable; otherwise, false
     */
    public boolean isSendable(Store store, boolean skipDepositCheck, boolean forced, Status status) {
        boolean sendable = true;

        ResourceBundle resourceBundle = ValvaZa.getResourceBundle();

        // The delivery minimum applies to delivery-type orders (type -2) and to any order carrying
        // a delivery charge. A missing DELIVERY_MINIMUM_ORDER_TOTAL means no minimum, and a
        // non-numeric value throws NumberFormatException.
        if (type == -2 || hasDeliveryCharge()) {
            long deliveryMinimumOrderTotal = 0;

            if (store.getParam("DELIVERY_MINIMUM_ORDER_TOTAL") == null) {
                deliveryMinimumOrderTotal = 0L;
            } else {
                deliveryMinimumOrderTotal = Long.parseLong(store.getParam("DELIVERY_MINIMUM_ORDER_TOTAL"));
            }

            // The minimum is compared against the total without the delivery charge, and an order
            // with a zero total skips the check.
            if (deliveryMinimumOrderTotal > 0L && getTotal() != 0L && deliveryMinimumOrderTotal > (getTotal() - getDeliveryCharge(true))) {
                sendable = false;

                String[] params = new String[] {
                    Formatter.formatAmount(deliveryMinimumOrderTotal)
                };
                status.setError(true);
                status.setMessage(resourceBundle.getString("DELIVERY_MINIMUM_ORDER_TOTAL_OF_X_NOT_MET", params));
            }
        }

        if (!skipDepositCheck && isFutureOrder()) {
            long futureOrderMinimumDepositPercentage = Configuration.getLongParam(null, store, "FUTURE_ORDER_MIN_DEPOSIT_PERCENTAGE", 0L);
            if (futureOrderMinimumDepositPercentage > 0L) {
                // The minimum deposit is rounded half up. A total of 10000 at 25 percent requires
                // 2500, and the order is not sendable while less than that has been paid.
                long futureOrderMinimumDepositAmount = Math.round((getTotal() * futureOrderMinimumDepositPercentage) / 100.0d);

                if (futureOrderMinimumDepositAmount > 0L && getTotal() != 0L && futureOrderMinimumDepositAmount > getAmountPaid()) {
                    sendable = false;

                    String[] params = new String[] {
                        Formatter.formatAmount(futureOrderMinimumDepositAmount),
                        Formatter.formatPercentage(futureOrderMinimumDepositPercentage * 100)
                    };
                    status.setError(true);
                    status.setMessage(resourceBundle.getString("FUTURE_ORDER_MINIMUM_DEPOSIT_OF_X_NOT_MET_Y_PERCENTAGE", params));
                    
                    // When the deposit check fails, the UI is also asked to prompt for a payment
                    // in addition to showing the error.
                    Application.generatePromptFor("promptForPayment", "true", status);
                }
            }
        }

        // Store rules are consulted only when the built-in checks passed, so the status carries at
        // most one of these messages.
        if (sendable) {
            sendable = RuleManager.isSendable(store, status);
        }

        return sendable;
    }

    public static boolean checkExcessiveSeats(int count, Status status) {
        boolean allow = false;

        int excessiveSeatsThreshold = Configuration.getIntegerParam("EXCESSIVE_SEATS_THRESHOLD", -1);

        if (excessiveSeatsThreshold != -1 && count > excessiveSeatsThreshold) {
            ResourceBundle resourceBundle = ValvaZa.getResourceBundle();

            String[] params = new String[] {
                Integer.toString(count)
            };
            status.setError(true);
            status.setMessage(resourceBundle.getString("EXCESSIVE_SEATS", params));
        } else {
            allow = true;
        }
        
        return allow;
    }
    
    /**
     * Gets the delivery charge selection.
     *
     * @return the delivery charge selection.
     */
    public DeliveryChargeSelection getDeliveryChargeSelection() {
        for (com.valvaza.MainSelection selection : getActiveSelections()) {
            if (selection instanceof DeliveryChargeSelection) {
                return (DeliveryChargeSelection)selection;
            }
        }

        return null;
    }

    /**
     * Gets the overage selection.
     *
     * @return the overage selection.
     */
    public OverageSelection getOverageSelection() {
        for (com.valvaza.MainSelection selection : getActiveSelections()) {
            if (selection instanceof OverageSelection) {
                return (OverageSelection)selection;
            }
        }

        return null;
    }
    
    /**
     * Gets the rounding selection.
     *
     * @return the rounding selection.
     */
    public RoundingSelection getRoundingSelection() {
        for (com.valvaza.MainSelection selection : getActiveSelections()) {
            if (selection instanceof RoundingSelection) {
                return (RoundingSelection)selection;
            }
        }

        return null;
    }

    /**
     * Gets the unique seat count.
     *
     * @return the unique seat count.
     */
    public int getUniqueSeatCount() {
        TreeSet<Integer> uniqueSeats = new TreeSet<Integer>();

        for (com.valvaza.MainSelection mainSelection : getActiveSelections()) {
            // Charge lines are skipped, and seat 0 is never counted. Seats 1, 1, 2 and 0 give a
            // count of 2.
            if (mainSelection instanceof DeliveryChargeSelection || mainSelection instanceof OverageSelection || mainSelection instanceof RoundingSelection) {
                continue;
            }

            Integer seat = mainSelection.getSeat();

            if (seat != 0) {
                uniqueSeats.add(seat);
            }
        }

        return uniqueSeats.size();
    }
    
    /**
     * Get the seat count by recipe group.
     * @param store
     * @return seat count
     */
    public int getSeatsByRecipeGroup(Store store) {
        return getSeatsByRecipeGroup(store, getActiveSelections());
    }
    
    /**
     * Get the seat count by recipe group.
     * @param store
     * @param mainSelections
     * @return seat count
     */
    private int getSeatsByRecipeGroup(Store store, Iterable<com.valvaza.MainSelection> mainSelections) {
        int seatCount = 0;

        for (com.valvaza.MainSelection mainSelection : mainSelections) {
            // Combo lines contribute through their own active sub-selections.
            if (mainSelection instanceof com.valvaza.ComboSelection) {
                seatCount += getSeatsByRecipeGroup(store, ((com.valvaza.ComboSelection)mainSelection).getActiveSelections());
                continue;
            }
            
            RecipeGroup recipeGroup;

            if (mainSelection.getRecipe() == null) {
                recipeGroup = null;
            } else {
                recipeGroup = (RecipeGroup)store.getRecipeGroup(mainSelection.getRecipe());
            }

            if (recipeGroup != null && recipeGroup.isUseForSeatCount()) {
                // This counts quantity, not seats: three lines of quantity 2 in a counted group
                // give 6.
                seatCount += mainSelection.getQuantity();
            }
        }

        return seatCount;
    }
    
    /**
     * Is the tab funds threshold reached.
     * 
     * @param store the store
     * @param forcedBy the user who forced exceeding the tab funds threshold (if allowed)
     * @param lowIndicatorOnly validate the low indicator only
     * @param status the status
     * @return true if the tab funds threshold is reached; otherwise, false
     */
    public boolean isTabFundsThresholdReached(Store store, User forcedBy, boolean lowIndicatorOnly, Status status) {
        // The threshold is a percentage of the funds already paid (payments of type 10 plus type
        // 7) by which the tab may run over them. With 5000 paid and TAB_FUNDS_THRESHOLD 20 the
        // allowance is 1000. A tab total of 5500 passes, and with the low indicator on it warns
        // that 500 is left. A tab total of 6200 is reached, because 1200 is at least 1000.
        boolean thresholdReached = true;
        
        // unlimited "tab" payments allowed when no threshold is specified
        long tabFundsLowIndicator = lowIndicatorOnly ? Configuration.getIntegerParam(null, store, "TAB_FUNDS_LOW_WARNING", -1) : -1;
        long tabFundsThreshold = Configuration.getIntegerParam(null, store, "TAB_FUNDS_THRESHOLD", -1);
        
        if (tabFundsLowIndicator != -1 || tabFundsThreshold != -1) {
            long tabAmount = getAmountPaid(10);
            long paidAmount = getAmountPaid(7);
            long totalPaidAmount = tabAmount + paidAmount;

            if (tabAmount > 0 || paidAmount > 0) {
                ResourceBundle resourceBundle = ValvaZa.getResourceBundle();
                long tabTotal = getBalanceDue() + paidAmount;
                long orderTotal = getTotal();
                // This is the overdraft allowance in the same units as the amounts, rounded half
                // up: 5000 paid at 20 gives round(1000.0) = 1000.
                long remainingTabFundsNotice = Math.round(totalPaidAmount * tabFundsThreshold / 100.0d);
                
                // A zero order total, no threshold, or funds covering the whole tab can never
                // report the threshold as reached. At most a low-funds warning is added, and it
                // does not set the error flag.
                if (tabFundsThreshold == -1 || orderTotal == 0 || totalPaidAmount >= tabTotal) {
                    if (tabFundsLowIndicator == -1 || totalPaidAmount <= tabTotal) {
                        thresholdReached = false;
                    } else {
                        long tabFundsLowAmount = totalPaidAmount - tabTotal;
                        
                        // The warning shows the funds left plus the allowance. With 5000 paid, a
                        // 4500 tab and a 1000 allowance, 500 is left and 1500 is shown.
                        if (tabFundsLowAmount <= remainingTabFundsNotice) {
                            status.setMessage(resourceBundle.getString("TAB_FUNDS_LOW_WARNING_REACHED", new String[] {Formatter.formatAmount(tabFundsLowAmount + remainingTabFundsNotice)}));
                        }
                        thresholdReached = false;
                    }
                } else {
                    long tabPaidRemaining = tabTotal - totalPaidAmount;
                    
                    // Reaching the threshold is the only path that sets the status error. When the
                    // overrun is below the allowance, the low warning shows what remains of it
                    // (1000 - 500 = 500).
                    if (tabPaidRemaining >= remainingTabFundsNotice) {
                        status.setError(true);
                        status.setMessage(resourceBundle.getString("TAB_FUNDS_THRESHOLD_REACHED"));
                    } else {
                        if (tabFundsLowIndicator != -1) {
                            status.setMessage(resourceBundle.getString("TAB_FUNDS_LOW_WARNING_REACHED", new String[] {Formatter.formatAmount(remainingTabFundsNotice - tabPaidRemaining)}));
                        }
                        thresholdReached = false;
                    }
                }
            } else {
                // no tab payments, so no tab funds warning
                thresholdReached = false;
            }
        } else {
            thresholdReached = false;
        }

        // forcedBy is dereferenced only here, so it may be null unless the threshold can actually
        // be reached. A user granted EXCEED_TAB_FUNDS_THRESHOLD clears both the error and the
        // result.
        if (thresholdReached && forcedBy.isGranted("EXCEED_TAB_FUNDS_THRESHOLD")) {
            status.setError(false);
            
            thresholdReached = false;
        }
        
        return thresholdReached;
    }

    /**
     * Gets the tab funds threshold amount available.
     * @param store the store
     * @return the tab funds threshold amount available.
     */
    public long getTabFundsThresholdAmountAvailable(Store store) {
        // Returns -1 when no threshold is configured or no type 10 or type 7 funds exist.
        // Otherwise, with the same 5000 paid and 20 percent as above, a 5500 tab gives 500, a 6200
        // tab gives 0 and a 4500 tab gives 1500.
        long tabFundsThresholdAmountAvailable = -1;
        
        long tabFundsThreshold = Configuration.getIntegerParam(null, store, "TAB_FUNDS_THRESHOLD", -1);

        if (tabFundsThreshold != -1) {
            long tabAmount = getAmountPaid(10);
            long paidAmount = getAmountPaid(7);
            long totalPaidAmount = tabAmount + paidAmount;

            if (tabAmount > 0 || paidAmount > 0) {
                long tabTotal = getBalanceDue() + paidAmount;
                getTotal();
                long remainingTabFundsNotice = Math.round(tabFundsThreshold * totalPaidAmount / 100.0d);
                
                if (totalPaidAmount < tabTotal) {
                    long tabPaidRemaining = tabTotal - totalPaidAmount;
                    
                    if (tabPaidRemaining >= remainingTabFundsNotice) {
                        tabFundsThresholdAmountAvailable = 0;
                    } else {
                        tabFundsThresholdAmountAvailable = remainingTabFundsNotice - tabPaidRemaining;
                    }
                } else {
                    // When the funds exceed the tab, the amount available is the unused funds plus
                    // the whole overdraft allowance.
                    long tabFundsLowAmount = totalPaidAmount - tabTotal;
                    
                    tabFundsThresholdAmountAvailable = tabFundsLowAmount + remainingTabFundsNotice;
                }
            }
        }
        return tabFundsThresholdAmountAvailable;
    }

    /**
     * Is auto close indicator set.
     * @param store the store
     * @return true if the auto close indicator is set; otherwise, false
     */
    public boolean autoClose(Store store) {
        boolean autoClose = false;
        
        // Future, weigh-only, unpaid and zero-total orders are never auto-closed.
        // Manager.getTerminal() must not be null.
        if (!isFutureOrder() && !isWeighOnly(store) && getBalanceDue() == 0 && getTotal() != 0) {
            // A kiosk auto-closes a fully paid order regardless of the store params.
            if (Manager.getTerminal().isKiosk()) {
                autoClose = true;
            } else if (isQuickSale()) {
                autoClose = Boolean.parseBoolean(store.getParam("QS_AUTO_CLOSE")) ||
                    (Boolean.parseBoolean(store.getParam("QS_CASH_AUTO_CLOSE")) && hasCashPaymentsOnly());
            } else {
                autoClose = Boolean.parseBoolean(store.getParam("ORDER_AUTO_CLOSE")) ||
                    (Boolean.parseBoolean(store.getParam("ORDER_CASH_AUTO_CLOSE")) && hasCashPaymentsOnly());
            }
        }
        return autoClose;
    }

    /**
     * Is auto close confirm indicator set.
     * @param store the store
     * @return true if the auto close confirm indicator is set; otherwise, false
     */
    public boolean autoCloseConfirm(Store store) {
        boolean autoCloseConfirm = !Boolean.parseBoolean(store.getParam("ORDER_AUTO_CLOSE_DO_NOT_CONFIRM"));

        // Cash-only orders with ORDER_CASH_AUTO_CLOSE_DO_NOT_CONFIRM skip confirmation even when
        // the general setting asks for it.
        return (Boolean.parseBoolean(store.getParam("ORDER_CASH_AUTO_CLOSE_DO_NOT_CONFIRM")) && hasCashPaymentsOnly()) ? false : autoCloseConfirm;
    }

    /**
     * Is this order composed of only cash payments.
     * @return true if the payments are cash only; otherwise, false
     */
    public boolean hasCashPaymentsOnly() {
        boolean cashOnly = true;
        
        for (com.valvaza.Payment payment : getPayments()) {
            // Void payments are ignored, so an order with no payments, or only void ones, counts
            // as type-1 only.
            if (payment.getType() != 1 && !payment.isVoid()) {
                cashOnly = false;
                break;
            }
        }
        
        return cashOnly;
    }

    /**
     * Sets the customers geo location information.
     *
     * @param store the store
     * @param latitude the latitude (geo location)
     * @param longitude the longitude (geo location)
     * @param drivingDirections the driving directions
     */
    public static void setGeoLocationInfo(Store store, String latitude, String longitude, String drivingDirections) {
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder storeOrder = (CustomerOrder)Manager.getOrderManager().getOrder();
            // This does nothing without a current order or customer.
            if (storeOrder != null) {
                Customer customer = (Customer)storeOrder.getCustomer();
                if (customer != null) {
                    customer.setLatitude(latitude);
                    customer.setLongitude(longitude);
                    customer.setDrivingDirections(store, drivingDirections);
                }
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }
    
    /**
     * Adds a delivery charge.
     *
     * @param store the store
     * @param forcedBy the selection added user
     * @param amount the delivery charge amount
     */
    public static void addDeliveryCharge(Store store, User forcedBy, long amount) {
        addDeliveryCharge(store, forcedBy, amount, null);
    }

    /**
     * Adds a delivery charge.
     *
     * @param store the store
     * @param forcedBy the selection added user
     * @param amount the delivery charge amount
     * @param description the description (optional; may be null)
     */
    public static void addDeliveryCharge(Store store, User forcedBy, long amount, String description) {
        ResourceBundle resourceBundle = ValvaZa.getResourceBundle();
                
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder storeOrder = (CustomerOrder)Manager.getOrderManager().getOrder();

            if (storeOrder != null) {
                // A zero or negative amount removes the delivery charge instead of adding one.
                if (amount > 0) {
                    DeliveryChargeSelection deliveryChargeSelection = storeOrder.getDeliveryChargeSelection();
                    if (deliveryChargeSelection == null) {
                        String deliveryChargeLabel = store.getParam("DELIVERY_CHARGE_LABEL");
                        
                        deliveryChargeSelection = new DeliveryChargeSelection(storeOrder);
    
                        Manager.getOrderManager().initSelection(deliveryChargeSelection, true);
                        // With DELIVERY_CHARGE_TAX_EXEMPT, every order tax is added to the line
                        // through addDefault.
                        if (Boolean.parseBoolean(store.getParam("DELIVERY_CHARGE_TAX_EXEMPT"))) {
                            for (com.valvaza.CustomerOrderTax tax : storeOrder.getTaxes()) {
                                deliveryChargeSelection.addDefault(tax);
                            }
                        }
                        deliveryChargeSelection.setName((deliveryChargeLabel == null || deliveryChargeLabel.length() == 0 ? resourceBundle.getString("DELIVERY_CHARGE") : deliveryChargeLabel) +
                                (description == null ? "" : " (" + description + ")"));
                        deliveryChargeSelection.setDescription(description == null ? "" : description);
                        deliveryChargeSelection.setPrice(amount);
                        deliveryChargeSelection.setOrderedBy(forcedBy);
                        // Seat 0 keeps the charge out of the unique seat count.
                        deliveryChargeSelection.setSeat(0);
    
                        storeOrder.add(deliveryChargeSelection);
                    } else {
                        // An existing charge is updated in place, keeping the user who ordered it,
                        // so the order never holds two delivery charges from here.
                        String deliveryChargeLabel = store.getParam("DELIVERY_CHARGE_LABEL");

                        deliveryChargeSelection.setName((deliveryChargeLabel == null || deliveryChargeLabel.length() == 0 ? resourceBundle.getString("DELIVERY_CHARGE") : deliveryChargeLabel) +
                                (description == null ? "" : " (" + description + ")"));
                        deliveryChargeSelection.setDescription(description == null ? "" : description);
                        deliveryChargeSelection.setPrice(amount);
                    }
                } else {
                    storeOrder.removeDeliveryCharge();
                }
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }
    
    /**
     * Removes the delivery charge.
     */
    public void removeDeliveryCharge() {
        // Matches are collected first and removed afterwards, so removal never happens while
        // getActiveSelections is being iterated. Each removed line is released.
        Vector<com.valvaza.MainSelection> deliveryChargeSelections = new Vector<com.valvaza.MainSelection>();
        
        for (com.valvaza.MainSelection mainSelection : getActiveSelections()) {
            if (mainSelection instanceof DeliveryChargeSelection) {
                deliveryChargeSelections.addElement(mainSelection);
            }
        }

        for (Enumeration<com.valvaza.MainSelection> e = deliveryChargeSelections.elements(); e.hasMoreElements();) {
            com.valvaza.MainSelection mainSelection = e.nextElement();

            remove(mainSelection);
            mainSelection.release();
        }
    }
    
    /**
     * Calculate the seat count.
     * @param store the store
     */
    public void calculateSeats(Store store) {
        // Seats are recalculated only for type -3 orders with seat calculation enabled, and stored
        // only when the count changed.
        if (getType() == -3 && Configuration.calculateSeats(store)) {
            int uniqueSeats;

            // When the store has any recipe group flagged for seat counting, only those groups are
            // counted; unique seat numbers are ignored.
            if (store.hasUseForSeatCountRecipeGroup()) {
                uniqueSeats = getSeatsByRecipeGroup(store);
            } else {
                uniqueSeats = getUniqueSeatCount();
            }
            
            if (getSeats() != uniqueSeats) {
                setSeats(uniqueSeats);
            }
        }
    }

    /**
     * Adds an overage.
     *
     * @param store the store
     * @param forcedBy the selection added user
     * @param amount the overage amount
     */
    public static void addOverage(Store store, User forcedBy, long amount) {
        ResourceBundle resourceBundle = ValvaZa.getResourceBundle();
                
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder storeOrder = (CustomerOrder)Manager.getOrderManager().getOrder();

            if (storeOrder != null) {
                OverageSelection overageSelection = storeOrder.getOverageSelection();

                // Overage amounts may be negative; only 0 removes the overage line.
                if (overageSelection == null && amount != 0) {
                    String overageLabel = store.getParam("OVERAGE_LABEL");

                    overageSelection = new OverageSelection(storeOrder);

                    Manager.getOrderManager().initSelection(overageSelection, true);
                    // Every order tax is added through addDefault on a new overage line.
                    for (com.valvaza.CustomerOrderTax tax : storeOrder.getTaxes()) {
                        overageSelection.addDefault(tax);
                    }

                    overageSelection.setName(overageLabel == null || overageLabel.length() == 0 ? resourceBundle.getString("OVERAGE") : overageLabel);
                    overageSelection.setPrice(amount);
                    overageSelection.setOrderedBy(forcedBy);
                    overageSelection.setSeat(0);

                    storeOrder.add(overageSelection);
                } else if (overageSelection != null && amount != 0) {
                    String overageLabel = store.getParam("OVERAGE_LABEL");

                    overageSelection.setName(overageLabel == null || overageLabel.length() == 0 ? resourceBundle.getString("OVERAGE") : overageLabel);
                    overageSelection.setPrice(amount);
                } else {
                    removeOverage(storeOrder);
                }
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }
    
    /**
     * Removes the overage.
     * @param storeOrder the order
     */
    public static void removeOverage(CustomerOrder storeOrder) {
        Vector<com.valvaza.MainSelection> overageSelections = new Vector<com.valvaza.MainSelection>();
        
        for (com.valvaza.MainSelection mainSelection : storeOrder.getActiveSelections()) {
            if (mainSelection instanceof OverageSelection) {
                overageSelections.addElement(mainSelection);
            }
        }

        for (Enumeration<com.valvaza.MainSelection> e = overageSelections.elements(); e.hasMoreElements();) {
            com.valvaza.MainSelection mainSelection = e.nextElement();

            storeOrder.remove(mainSelection);
            mainSelection.release();
        }
    }
    
    /**
     * Adds rounding.
     * @param store the store
     * @param forcedBy the user adding rounding
     * @param orderTotal the order total
     */
    public static void addRounding(Store store, User forcedBy, long orderTotal) {
        ResourceBundle resourceBundle = ValvaZa.getResourceBundle();
                
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder storeOrder = (CustomerOrder)Manager.getOrderManager().getOrder();

            // No rounding is added for a zero or negative total or when there is no current order;
            // an existing rounding line is then also left as it is.
            if (storeOrder != null && orderTotal > 0) {
                RoundingSelection roundingSelection = storeOrder.getRoundingSelection();
                if (roundingSelection != null) {
                    long lastRoundingCharge = roundingSelection.getCharge();
                    
                    // The previous rounding charge is taken out of the passed total and its line
                    // is dropped before recalculating. Rounding is therefore computed from the
                    // total without rounding and never compounds on an earlier adjustment.
                    orderTotal -= lastRoundingCharge;
                    
                    removeRounding();
                }
                long roundingAmount = storeOrder.calculateRoundingAmount(store, orderTotal);

                if (roundingAmount != 0) {
                    String roundingLabel = store.getParam("TS_ROUNDING_LABEL");

                    roundingSelection = new RoundingSelection(storeOrder);

                    Manager.getOrderManager().initSelection(roundingSelection, true);
                    for (com.valvaza.CustomerOrderTax tax : storeOrder.getTaxes()) {
                        roundingSelection.addDefault(tax);
                    }

                    roundingSelection.setName(roundingLabel == null || roundingLabel.length() == 0 ? resourceBundle.getString("ROUNDING") : roundingLabel);
                   
                    // The price is the negated amount, so a FLOOR remainder of 12 becomes a -12
                    // line and 1237 is charged as 1225; a CEIL result of -13 becomes +13 and the
                    // total becomes 1250.
                    roundingSelection.setPrice(-roundingAmount);
                    roundingSelection.setOrderedBy(forcedBy);
                    roundingSelection.setSeat(0);

                    storeOrder.add(roundingSelection);
                }
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }
    
    /**
     * Calculate the rounding amount.
     * 
     * @param store the store
     * @param orderTotal the order total
     * @return the rounding amount
     */
    public long calculateRoundingAmount(Store store, long orderTotal) {
        long amount;
        // The order total is split into whole coins of roundToCoin and the remainder is returned.
        // With 1237 and coin 25, FLOOR and ROUND give 49 coins and return 12, while CEIL gives 50
        // coins and returns -13. An unrecognised method returns 0, which means no rounding.
        String cashRoundingMethod = Configuration.getParam("TS_ROUND_ON_CASH_ROUNDING_METHOD", "FLOOR");
        long roundToCoin = Configuration.getLongParam("TS_ROUND_ON_CASH_ROUND_TO_COIN", 25L);
        
        if (cashRoundingMethod.equalsIgnoreCase("FLOOR")) {
            amount = (long)Math.floor(orderTotal / (double)roundToCoin);
        } else if (cashRoundingMethod.equalsIgnoreCase("ROUND")) {
            amount = Math.round(orderTotal / (double)roundToCoin);
        } else if  (cashRoundingMethod.equalsIgnoreCase("CEIL")) {
            amount = (long)Math.ceil(orderTotal / (double)roundToCoin);
        } else {
            return 0;
        } 
        
        // The result is positive when the total was rounded down and negative when rounded up;
        // addRounding stores its negation as the line price.
        return (orderTotal - (amount * roundToCoin));
    }
    
    /**
     * Removes rounding.
     */
    public static void removeRounding() {
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder storeOrder = (CustomerOrder)Manager.getOrderManager().getOrder();
            
            Vector<com.valvaza.MainSelection> roundingSelections = new Vector<com.valvaza.MainSelection>();
            
            for (com.valvaza.MainSelection mainSelection : storeOrder.getActiveSelections()) {
                if (mainSelection instanceof RoundingSelection) {
                    roundingSelections.addElement(mainSelection);
                }
            }
    
            for (Enumeration<com.valvaza.MainSelection> e = roundingSelections.elements(); e.hasMoreElements();) {
                com.valvaza.MainSelection mainSelection = e.nextElement();
    
                storeOrder.remove(mainSelection);
                mainSelection.release();
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    /**
     * Is the order master terminal a known terminal of the store.
     * @return true if the order master terminal is valid; otherwise, false
     */
    public boolean isMasterValid(Store store) {
        boolean masterValid = false;

        // An empty master, or any error looking up the terminal, counts as not valid.
        if (!master.isEmpty()) {
            try {
                masterValid = StoreManager.getTerminal(store, master) != null;
            } catch (Exception ignore) {}
        }
        
        return masterValid;
    }

    /**
     * Writes an order to persistent storage.
     *
     * @param store the store
     * @param terminal the terminal
     * @param user the user updating the order
     * @param storeOrder the order to be written or updated
     * @param orderBackupManager the order backup manager
     * @param forceProcess force process indicator
     * @param replace replace order when written
     * @param updateLocal update the local order when written
     * @return the updated order
     */
    public static CustomerOrder writeOrder(Store store, Terminal terminal, User user, CustomerOrder storeOrder, OrderBackupManager orderBackupManager, boolean forceProcess, boolean replace, boolean updateLocal) {
        return writeOrder(store, terminal, user, storeOrder, orderBackupManager, forceProcess, replace, updateLocal, true);
    }
    
    /**
     * Writes an order to persistent storage.
     *
     * @param store the store
     * @param terminal the terminal
     * @param user the user updating the order
     * @param storeOrder the order to be written or updated
     * @param orderBackupManager the order backup manager
     * @param forceProcess force process indicator
     * @param replace replace order when written
     * @param updateLocal update the local order when written
     * @param saveSelections save selections
     * @return the updated order
     */
    public static CustomerOrder writeOrder(Store store, Terminal terminal, User user, CustomerOrder storeOrder, OrderBackupManager orderBackupManager, boolean forceProcess, boolean replace, boolean updateLocal, boolean saveSelections) {
        ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
    
        // The per-order write lock is keyed by remote id and released in finally with the same id.
        // Callers that already hold it for this order call in again while holding it.
        orderSafe.lockWriteLock(storeOrder.getRemoteId());

        CustomerOrder storeOrderWritten = null;
        try {
            // Seat count is recalculated before the write so the persisted seats match the current
            // selections.
            storeOrder.calculateSeats(store);

            // A missing server is filled with the writing user before the write; a null user
            // leaves it empty.
            if (storeOrder.getServer() == null && user != null) {
                storeOrder.setServer(user);
            }
            boolean process = forceProcess || Manager.getOrderManager().forceCallProcess();

            storeOrderWritten = Manager.getOrderManager().writeOrder(storeOrder, orderBackupManager, user, replace, updateLocal, true, saveSelections);

            // Processing after the write runs only when this thread holds the order lock.
            // Processing without it could change the current order under another thread.
            if (process && Manager.getOrderManager().getOrderLock().isHeldByCurrentThread()) {
                String remoteId = Manager.getOrderManager().getOrder() == null ? null : Manager.getOrderManager().getOrder().getRemoteId();
                
                if (storeOrderWritten.getRemoteId().equals(remoteId)) {
                    // While processing, the current order is cleared if it is the one just
                    // written. Afterwards it is reloaded by remote id and becomes the current
                    // order again, so the caller receives the reloaded instance.
                    Manager.getOrderManager().setOrder(null);
                }
                
                try {
                    Manager.getOrderManager().process();
                } catch (Exception e) {
                    Log.e(e);
                }
                
                // reset the order
                if (storeOrderWritten.getRemoteId().equals(remoteId)) {
                    storeOrderWritten = Manager.getOrderManager().setOrder((CustomerOrder)Manager.getOrderManager().getOrder(remoteId), false);
                }
            }
        } catch (NullPointerException e) {
            // A NullPointerException during the write is treated as fatal for the store and
            // terminal. Any other exception is only logged, and in both cases the result may be
            // null.
            Log.e(e);
            Manager.fatalException(store, terminal, e);
        } catch (Exception e) {
            Log.e(e);
        } finally {
            orderSafe.unlockWriteLock(storeOrder.getRemoteId());
        }
        
        return storeOrderWritten;
    }
    
    /**
     * Print the order.
     *
     * @param requestEvent the request event message
     * @param store the store
     * @param terminal the terminal
     * @param user the user
     * @param isFinalizedReceipt true if finalize receipt; otherwise, print interim receipt indicator (true = no split)
     * @param isAllReceipts print all receipts indicator
     * @param isOpenDrawer open drawer indicator
     * @param isReceiptFinalization is receipt finalization; e.g., from the checkout screen
     * @param seats the seats whose receipts are to be printed (if null, all receipts are printed)
     * @param copies the copies
     * @param status the status
     */
    public boolean print(UIRequestEventMessage requestEvent, Store store, Terminal terminal, User user, boolean isFinalizedReceipt, boolean isAllReceipts, boolean isOpenDrawer, boolean isReceiptFinalization, TreeSet<Integer> seats, int copies, Status status) {
        return print(requestEvent, store, terminal, user, isFinalizedReceipt, isAllReceipts, isOpenDrawer, isReceiptFinalization, false, seats, copies, null, null, status);
    }
    
    /**
     * Print the order.
     *
     * @param requestEvent the request event message
     * @param store the store
     * @param terminal the terminal
     * @param user the user
     * @param isFinalizedReceipt true if finalize receipt; otherwise, print interim receipt indicator (true = no split)
     * @param isAllReceipts print all receipts indicator
     * @param isOpenDrawer open drawer indicator
     * @param isReceiptFinalization is receipt finalization; e.g., from the checkout screen
     * @param seats the seats whose receipts are to be printed (if null, all receipts are printed)
     * @param copies the copies
     * @param connectionType the connection type to use when printing (e.g. serial); optional and may be null
     * @param port the port to use when printing (e.g. com1); optional and may be null
     */
    public boolean print(UIRequestEventMessage requestEvent, Store store, Terminal terminal, User user, boolean isFinalizedReceipt, boolean isAllReceipts, boolean isOpenDrawer, boolean isReceiptFinalization, TreeSet<Integer> seats, int copies, String connectionType, String port, Status status) {
        return print(requestEvent, store, terminal, user, isFinalizedReceipt, isAllReceipts, isOpenDrawer, isReceiptFinalization, false, seats, copies, connectionType, port, status);
    }
    
    /**
     * Print the order.
     *
     * @param requestEvent the request event message
     * @param store the store
     * @param terminal the terminal
     * @param user the user
     * @param isFinalizedReceipt true if finalize receipt; otherwise, print interim receipt indicator (true = no split)
     * @param isAllReceipts print all receipts indicator
     * @param isOpenDrawer open drawer indicator
     * @param isReceiptFinalization is receipt finalization; e.g., from the checkout screen
     * @param isPrinterTest is receipt printer test
     * @param seats the seats whose receipts are to be printed (if null, all receipts are printed)
     * @param copies the copies
     * @param connectionType the connection type to use when printing (e.g. serial); optional and may be null
     * @param port the port to use when printing (e.g. com1); optional and may be null
     */
    public boolean print(UIRequestEventMessage requestEvent, Store store, Terminal terminal, User user, boolean isFinalizedReceipt, boolean isAllReceipts, boolean isOpenDrawer, boolean isReceiptFinalization, boolean isPrinterTest, TreeSet<Integer> seats, int copies, String connectionType, String port, Status status) {
        boolean orderPrinted = false;

        ResourceBundle resourceBundle = ValvaZa.getResourceBundle();
        
        PrinterConnection printerConnection = new PrinterConnection();

        boolean doNotPrintOnHoldOrders = Boolean.parseBoolean(store.getParam("DO_NOT_PRINT_ON_HOLD_ORDERS"));

        boolean validation = true;
        // With DO_NOT_PRINT_ON_HOLD_ORDERS, an order that has held items is not printed and
        // returns false with a message, but with no error flag.
        if (doNotPrintOnHoldOrders && isHold()) {
            validation = false;

            status.setMessage(resourceBundle.getString("PRINT_ORDER_X_ERROR_ITEMS_ON_HOLD", new String[] {getName()}));
        }
        
        if (validation) {
            try {
                // The given connection is used only when both type and port are supplied;
                // otherwise the configured printer is used.
                if (connectionType == null || port == null) {
                    printerConnection.connect(Configuration.getPrinterConnectionType(), Configuration.getPrinterUrl());
                } else {
                    printerConnection.connect(connectionType, port);
                }

                try {
                    OutputStream output = printerConnection.getOutputStream();
                
                    User forcedBy = requestEvent.getForcedByUser(store);
                    com.torberix.device.Printer printer = printerConnection.getPrinter();

                    // Passing copies == 1 turns the copy count into a single flag.
                    Receipt.print(printer, output, store, this, isFinalizedReceipt, isAllReceipts, seats, isOpenDrawer, copies == 1, Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterTrailingBlankLines(), isReceiptFinalization);

                    // lastPrinted and the activity log are set only after Receipt.print returns,
                    // so a failed print leaves them unchanged.
                    setLastPrinted(new Date());

                    OrderActivityLog orderActivityLog = new OrderActivityLog(StoreManager.generateRemoteId(terminal),
                                                                            store,
                                                                    getId(),
                                                                    terminal.getId(),
                                                                    user.getId(),
                                                                    forcedBy == null ? -1 : forcedBy.getId(),
                                                                    15,
                                                                    0,
                                                                    0,
                                                                    getTotal(),
                                                                    getTotal(),
                                                                    "",
                                                                    "");
                    add(orderActivityLog);

                    orderPrinted = true;

                    if (Manager.getIntegrationManager() != null) {
                        // The integration is notified only for unpaid, open orders.
                        if (!hasPayments() && !isClosed()) {
                            Manager.getIntegrationManager().print(this);
                        }
                    }
                } catch (Exception e) {
                    Log.e(e);

                    String message = resourceBundle.getString("PRINT_RECEIPT_ERROR");

                    if (connectionType != null && port != null) {
                        message += " ("  + connectionType + ":" + port + ")";
                    } else {
                        message += " ("  + Configuration.getPrinterConnectionType() + ":" + Configuration.getPrinterUrl() + ")";
                    }

                    status.setMessage(message);
                    status.setException(e);
                }
            } catch (Exception e) {
                // The outer handler covers connection failures, and the inner one failures after
                // connecting. Both report the connection that was actually tried.
                Log.e(e);

                String message = resourceBundle.getString("PRINT_RECEIPT_ERROR");

                if (connectionType != null && port != null) {
                    message += " (" + connectionType + ":" + port + ")";
                } else {
                    message += " (" + Configuration.getPrinterConnectionType() + ":" + Configuration.getPrinterUrl() + ")";
                }

                status.setMessage(message);
                status.setException(e);
            } finally {
                try {
                    // The connection is always closed; a close error is only logged.
                    printerConnection.close();
                } catch (Exception ignore) {
                    Log.e(ignore);
                }
            }
        }
        return orderPrinted;
    }
    
    /**
     * Prints the current order.
     *
     * @param requestEvent the request event message
     * @param store the store
     * @param terminal the terminal
     * @param user the user
     * @param isReceiptFinalization is receipt finalization; e.g., from the checkout screen
     * @param isFinalizedReceipt true if finalize receipt; otherwise, print interim receipt indicator (true = no split)
     * @param seats the seats to print (may be null to specify that all seats are to be printed)
     * @param connectionType the connection type to use when printing (e.g. serial); optional and may be null
     * @param port the port to use when printing (e.g. com1); optional and may be null
     * @return the status
     * @throws Exception if an exception occurs
     */
    public static Status print(UIRequestEventMessage requestEvent, Store store, Terminal terminal, User user, boolean isReceiptFinalization, boolean isFinalizedReceipt, TreeSet<Integer> seats, int copies, String connectionType, String port) throws Exception {
        Status status = new Status();
        
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder storeOrder = (CustomerOrder)Manager.getOrderManager().getOrder();
    
            // Reprinting needs RE_PRINT_ORDER and a first print needs PRINT_ORDER; a denied grant
            // leaves its status in status.
            if (storeOrder.isPrinted() ? requestEvent.isGranted(store, "RE_PRINT_ORDER", status) : requestEvent.isGranted(store, "PRINT_ORDER", status)) {
                storeOrder.getPaymentCount();
    
                if (storeOrder.isSendable(store, status)) {
                    ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
    
                    Manager.runPrinterManager();
                    String lockedRemoteId = storeOrder.getRemoteId();
                    orderSafe.lockWriteLock(lockedRemoteId);
                    try {
                        // The order is written before printing so the printed order is the
                        // persisted one.
                        storeOrder = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, user, storeOrder, Manager.getOrderBackupManager(), false, true, true));
                        Manager.getOrderBackupManager().setOrder(storeOrder);
    
                        if (storeOrder.print(requestEvent, store, terminal, user, isFinalizedReceipt, true, true, isReceiptFinalization, seats, copies, connectionType, port, status)) {
                            // It is written again after a successful print to save lastPrinted and
                            // the new activity log.
                            storeOrder = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, user, storeOrder, Manager.getOrderBackupManager(), false, true, true));
    
                            Manager.getOrderBackupManager().setOrder(storeOrder);
                        }
                    } finally {
                        orderSafe.unlockWriteLock(lockedRemoteId);
                    }
                    
                    Display.displayTotalDue(store, storeOrder, Manager.getOrderBackupManager());
                }
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }

        return status;
    }
    
    /**
     * Prints the order.
     *
     * @param requestEvent the request event message
     * @param store the store
     * @param terminal the terminal
     * @param user the user
     * @param remoteId the remote id of the order to be printed
     * @param isFinalizedReceipt true if finalize receipt; otherwise, print interim receipt indicator (true = no split)
     * @param seats the seats to print (may be null to specify that all seats are to be printed)
     * @param connectionType the connection type to use when printing (e.g. serial); optional and may be null
     * @param port the port to use when printing (e.g. com1); optional and may be null
     * @return the status
     * @throws Exception if an exception occurs
     */
    public static Status print(UIRequestEventMessage requestEvent, Store store, Terminal terminal, User user, String remoteId, boolean isFinalizedReceipt, boolean isAllReceipts, boolean isOpenDrawer, boolean isReceiptFinalization, TreeSet<Integer> seats, int copies, String connectionType, String port) throws Exception {
        Status status = new Status();

        ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();

        orderSafe.lockWriteLock(remoteId);
        try {
            CustomerOrder storeOrder = (CustomerOrder)Manager.getOrderManager().getOrder(remoteId);
            
            if (storeOrder == null) {
                ResourceBundle resourceBundle = ValvaZa.getResourceBundle();
                
                status.setError(true);
                status.setMessage(resourceBundle.getString("ORDER_NOT_FOUND"));
            } else {
                if (storeOrder.isPrinted() ? requestEvent.isGranted(store, "RE_PRINT_ORDER", status) : requestEvent.isGranted(store, "PRINT_ORDER", status)) {
                    // A separate backup manager is used for this order and always released.
                    OrderBackupManager orderBackupManager = new OrderBackupManager();
                    try {
                        orderBackupManager.setOrder(storeOrder);
                        
                        if (storeOrder.print(requestEvent, store, terminal, user, isFinalizedReceipt, isAllReceipts, isOpenDrawer, isReceiptFinalization, seats, copies, connectionType, port, status)) {
                            // The order is written only when printing succeeded.
                            Manager.getOrderManager().writeOrder(storeOrder, orderBackupManager, user, true, true);
                        }
                    } finally {
                        orderBackupManager.release();
                    }
                }
            }
        } finally {
            orderSafe.unlockWriteLock(remoteId);
        }
        
        return status;
    }
    
    /**
     * Prints the order.
     *
     * @param requestEvent the request event message
     * @param orderId the remote or local id of the order to be printed
     * @param store the store
     * @param terminal the terminal
     * @param user the user
     * @param isFinalizedReceipt true if finalize receipt; otherwise, print interim receipt indicator (true = no split)
     * @param seats the seats to print (may be null to specify that all seats are to be printed)
     * @param connectionType the connection type to use when printing (e.g. serial); optional and may be null
     * @param port the port to use when printing (e.g. com1); optional and may be null
     * @throws Exception if an exception occurs
     */
    public static void print(UIRequestEventMessage requestEvent, String orderId, Store store, Terminal terminal, User user, boolean isFinalizedReceipt, boolean isAllReceipts, boolean isOpenDrawer, boolean isReceiptFinalization, TreeSet<Integer> seats, int copies, String connectionType, String port, Status status) throws Exception {
        ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();

        orderSafe.lockWriteLock(orderId);
        try {
            CustomerOrder storeOrder = (CustomerOrder)Manager.getOrderManager().getOrder(orderId);
            
            if (storeOrder == null) {
                ResourceBundle resourceBundle = ValvaZa.getResourceBundle();
                
                status.setError(true);
                status.setMessage(resourceBundle.getString("ORDER_NOT_FOUND"));
            } else {
                OrderBackupManager orderBackupManager = new OrderBackupManager();
                try {
                    orderBackupManager.setOrder(storeOrder);
                    
                    if (storeOrder.print(requestEvent, store, terminal, user, isFinalizedReceipt, isAllReceipts, isOpenDrawer, isReceiptFinalization, seats, copies, connectionType, port, status)) {
                        Manager.getOrderManager().writeOrder(storeOrder, orderBackupManager, user, false, true);
                    }
                } finally {
                    orderBackupManager.release();
                }
            }
        } finally {
            orderSafe.unlockWriteLock(orderId);
        }
    }
    
    /**
     * Prints the order by seats.
     *
     * @param requestEvent the request event message
     * @param store the store
     * @param terminal the terminal
     * @param user the user
     * @param orderBackupManager the order backup manager
     * @param copies the copies
     * @param seats the seats to print (null or empty to print all seats)
     * @param connectionType the connection type to use when printing (e.g. serial); optional and may be null
     * @param port the port to use when printing (e.g. com1); optional and may be null
     * @return the status
     * @throws Exception if an exception occurs
     */
    public static Status printBySeats(UIRequestEventMessage requestEvent, Store store, Terminal terminal, User user, OrderBackupManager orderBackupManager, int copies, ArrayList<Integer> seats, String connectionType, String port) throws Exception {
        Status status = new Status();
        
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder storeOrder = (CustomerOrder)Manager.getOrderManager().getOrder();

            // Here sendability is checked before permission, unlike the single print path.
            if (storeOrder.isSendable(store, status)) {
                if (storeOrder.isPrinted() ? requestEvent.isGranted(store, "RE_PRINT_ORDER", status) : requestEvent.isGranted(store, "PRINT_ORDER", status)) {
                    ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
    
                    Manager.runPrinterManager();
                    String lockedRemoteId = storeOrder.getRemoteId();
                    orderSafe.lockWriteLock(lockedRemoteId);
                    try {
                        storeOrder = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, user, storeOrder, orderBackupManager, false, true, true));

                        orderBackupManager.setOrder(storeOrder);

                        TreeMap<Integer, CustomerOrder> seatOrderMap;

                        Log.p("********** splitOrderBySeats (CustomerOrder.printBySeats) **********");
                        // Each seat is split into its own order. Null or empty seats prints every
                        // seat.
                        seatOrderMap = Manager.getOrderManager().splitOrderBySeats(storeOrder);

                        User forcedBy = requestEvent.getForcedByUser(store);
                        
                        for (Iterator<Integer> i = seatOrderMap.keySet().iterator(); i.hasNext();) {
                            CustomerOrder customerOrder = null;
                            
                            try {
                                Integer seat = i.next();
                                customerOrder = seatOrderMap.get(seat);
    
                                if (seats == null || seats.isEmpty() || seats.contains(seat)) {
                                    // Each seat order takes the parent's remote id, so every
                                    // receipt refers to the parent order.
                                    customerOrder.setRemoteId(storeOrder.getRemoteId());
                                    customerOrder.print(requestEvent, store, terminal, user, false, true, true, false, true, null, copies, connectionType, port, status);
                                }
                            } finally {
                                if (customerOrder != null) {
                                    // Split orders are released even when printing one of them
                                    // throws.
                                    customerOrder.release();
                                }
                            }
                        }
                        
                        // lastPrinted and the activity log go on the parent once, not per seat,
                        // and are then written.
                        storeOrder.setLastPrinted(new Date());
        
                        OrderActivityLog orderActivityLog = new OrderActivityLog(StoreManager.generateRemoteId(terminal),
                                                                                 store,
                                                                                 storeOrder.getId(),
                                                                                 terminal.getId(),
                                                                                 user.getId(),
                                                                                 forcedBy == null ? -1 : forcedBy.getId(),
                                                                                 15,
                                                                                 0,
                                                                                 0,
                                                                                 storeOrder.getTotal(),
                                                                                 storeOrder.getTotal(),
                                                                                 "",
                                                                                 "");
                        storeOrder.add(orderActivityLog);
        
                        storeOrder = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, user, storeOrder, orderBackupManager, false, true, true));
                        orderBackupManager.setOrder(storeOrder);
                    } finally {
                        orderSafe.unlockWriteLock(lockedRemoteId);
                    }
                }
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        
        return status;
    }
    
    /**
     * Processes the close order event.
     *
     * @param store the store
     * @param requestEvent the request event
     * @param terminal the terminal
     * @param user the user
     * @param orderBackupManager the order backup manager
     * @return true if the order was closed successfully; otherwise, false.
     */
    public static boolean processCloseOrder(UIRequestEventMessage requestEvent, Store store, Terminal terminal, User user, OrderBackupManager orderBackupManager, int copies, Status status) {
        boolean orderClosed = false;

        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = (CustomerOrder)Manager.getOrderManager().getOrder();
            ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
            // The lock order is the order lock first and then the per-order write lock, the same
            // order used by the print and printBySeats methods.
            orderSafe.lockWriteLock(order.getRemoteId());
            try {
                // A future order whose close date has passed goes through processFutureOrder
                // first. Failures there are only logged; the isFutureOrder test below still keeps
                // a remaining future order from closing.
                if (order.isFutureOrder() && order.getCloseDate().getTime() < System.currentTimeMillis()) {
                    try {
                        Date pickupDate = order.getCloseDate();
                        Date holdUntil = CustomerOrder.getHoldUntil(store, pickupDate);
                        order.processFutureOrder(store, order.getCloseDate(), holdUntil);
                    } catch (Exception ignore) {
                        Log.e(ignore);
                    }
                }

                // The forced flag passed to isSendable is false only for a brand-new, empty quick
                // sale that the order manager does not know yet.
                if (!order.isFutureOrder() && order.isSendable(store, false, !order.isQuickSale() || !order.isNew() || order.size() != 0 || Manager.getOrderManager().contains(order.getRemoteId()), status)) {
                    // A new order with no selections that was never stored is discarded rather
                    // than closed, so no closed empty order is written.
                    if (order.isNew() && order.size() == 0 && !Manager.getOrderManager().contains(order.getRemoteId())) {
                        Manager.fireActivity(new ActivityEvent(13, order));
                        if (order.isQuickSale()) {
                            // The discarded quick sale hands its number back so the next quick
                            // sale reuses it.
                            decrementQuickSaleId(store);
                        }
                        order.release();

                        orderClosed = true;
                    } else {
                        Manager.runPrinterManager();
                        orderClosed = CustomerOrder.closeOrder(requestEvent, store, terminal, user, order, orderBackupManager, copies, status);
                    }

                    if (orderClosed) {
                        // After a close or discard, both the current order and the backup order
                        // are cleared so the terminal no longer works on the closed order.
                        Manager.getOrderManager().setOrder(null);
                        Manager.getOrderBackupManager().setOrder(null);
                    }
                }
            } finally {
                orderSafe.unlockWriteLock(order.getRemoteId());
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        
        return orderClosed;
    }
    
    /**
     * Processes the close order event.
     *
     * @param store the store
     * @param requestEvent the request event
     * @param terminal the terminal
     * @param user the user
     * @param storeOrder the order to be closed
     * @param orderBackupManager the order backup manager
     * @return true if the order was closed successfully; otherwise, false.
     */
    public static boolean processCloseOrder(UIRequestEventMessage requestEvent, Store store, Terminal terminal, User user, CustomerOrder storeOrder, OrderBackupManager orderBackupManager, int copies, Status status) {
        boolean orderClosed;

        ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
        // The caller must already hold the order lock when one is needed; only the per-order write
        // lock is taken here.
        orderSafe.lockWriteLock(storeOrder.getRemoteId());
        try {
            orderClosed = CustomerOrder.closeOrder(requestEvent, store, terminal, user, storeOrder, orderBackupManager, copies, status);
        } finally {
            orderSafe.unlockWriteLock(storeOrder.getRemoteId());
        }
        
        return orderClosed;
    }
    
    /**
     * Closes an order.
     *
     * @param store the store
     * @param requestEvent the request event
     * @param terminal the terminal
     * @param user the user
     * @param storeOrder the order to be closed
     * @param orderBackupManager the order backup manager
     * @param status the status
     * @return true if the order was closed successfully; otherwise, false.
     */
    protected static boolean closeOrder(UIRequestEventMessage requestEvent, Store store, Terminal terminal, User user, CustomerOrder storeOrder, OrderBackupManager orderBackupManager, int copies, Status status) {
        boolean orderClosed = false;

        // Future orders are never closed here, and the method returns false for them.
        if (!storeOrder.isFutureOrder()) {
            try {
                FiscalPrinterPanama.hasFiscalPrinterConfigured();

                // close() marks the order updated before alerts, activity and receipt run, so the
                // final write below persists the closed state.
                storeOrder.close();

                AlertManager.sendOrderClosed(store, storeOrder);
                Manager.fireActivity(new ActivityEvent(12, storeOrder));
                
                if (Boolean.parseBoolean(store.getParam("PRINT_ORDER_CLOSE_RECEIPT"))) {
                    storeOrder.print(requestEvent, store, terminal, user, true, false, false, false, null, copies, status);
                }
                
                if (storeOrder.isQuickSale()) {
                    // The remembered total includes gratuity and is kept only for quick sales.
                    QSLastOrderTotal = storeOrder.getTotal() + storeOrder.getGratuity();
                }
                
                // Writing comes last so the receipt's lastPrinted and activity log, added by
                // print, are persisted with the close.
                if (writeOrder(store, terminal, user, storeOrder, orderBackupManager, false, true, true) == null) {
                    status.setError(true);
                } else {
                    orderClosed = true;
                }
            } catch (Exception e) {
                // Any failure leaves the order reported as not closed with the exception message
                // in the status. The in-memory close() may already have been applied by then.
                Log.e(e);
                
                status.setError(true);
                status.setMessage(e.getMessage() == null ? "" : e.getMessage());
            }
        }
        
        return orderClosed;
    }
    
    /**
     * Gets the quick sale last order total.
     * @return the quick sale last order total.
     */
    public static long getQSLastOrderTotal() {
        return QSLastOrderTotal;
    }
    
    /**
     * Sets the quick sale last order total.
     * @param qsLastOrderTotal the quick sale last order total
     */
    public static void setQSLastOrderTotal(long qsLastOrderTotal) {
        QSLastOrderTotal = qsLastOrderTotal;
    }

    /**
     * Increments the quick sale id.
     * @return the quick sale id.
     */
    public static String incrementQuickSaleId(Store store) {
        String maxDigitsStr = store.getParam("QUICK_SALE_MAX_DIGITS");
        int maxDigits = maxDigitsStr == null ? 3 : Integer.parseInt(maxDigitsStr);
    
        // This loads the persisted counter on first use so the increment continues from the stored
        // value rather than from the -1 sentinel.
        getQuickSaleId();
        // The number wraps within maxDigits digits. With the default of 3, the largest id is 10^3
        // - 1 = 999 and the next one is 1; 0 is never issued. The result is zero-padded, so 7
        // becomes "007".
        if (QSId >= (int)MathUtil.pow(10, maxDigits) - 1) {
            QSId = 1;
        } else {
            QSId++;
        }
        
        storeQuickSaleId();
        
        return Formatter.lpad(Integer.toString(QSId), '0', maxDigits);
    }
    
    /**
     * Decrements the quick sale id.
     * @return the quick sale id.
     */
    public static String decrementQuickSaleId(Store store) {
        String maxDigitsStr = store.getParam("QUICK_SALE_MAX_DIGITS");
        int maxDigits = maxDigitsStr == null ? 3 : Integer.parseInt(maxDigitsStr);
        
        getQuickSaleId();
        // This is the inverse of incrementQuickSaleId so a discarded quick sale gives its number
        // back. 1 steps back to 999 for three digits, and 0, the reset state, moves to 1.
        if (QSId == 1) {
            QSId = (int)MathUtil.pow(10, maxDigits) - 1;
        } else if (QSId == 0) {
            QSId = 1;
        } else {
            QSId--;
        }
        
        storeQuickSaleId();
        
        return Formatter.lpad(Integer.toString(QSId), '0', maxDigits);
    }
    
    /**
     * Resets the quick sale id.
     * @param store the store
     */
    public static void resetQuickSaleId(Store store) {
        boolean resetIdAt = Boolean.parseBoolean(store.getParam("QS_COUNTER_RESET_AT_CLOSING"));
        
        if (resetIdAt) {
            // Resetting to 0 makes the next increment issue 1; it happens only when
            // QS_COUNTER_RESET_AT_CLOSING is true.
            QSId = 0;
            
            storeQuickSaleId();
        }
    }
    
    /**
     * Gets the quick sale id.
     * @return the quick sale id.
     */
    public static int getQuickSaleId() {
        // -1 marks "not loaded yet". A missing or unreadable qs.dat, or a non-numeric "id", starts
        // the counter at 0, so the next increment issues 1.
        if (QSId == -1) {
            try {
                Map map = Storage.restoreObject(Map.class, QSFilename);
                QSId = Integer.parseInt((String)map.get("id"));
            } catch (Exception ignore) {
                QSId = 0;
            }
        }

        return QSId;
    }
            
     /**
      * Stores the quick sale id.
      */
    public static void storeQuickSaleId() {
        try {
            Map map = new HashMap();
            map.put("id", Integer.valueOf(QSId).toString());
            Storage.saveObject(map, QSFilename);
        } catch (Exception ex) {
            // A failed save is only logged; the in-memory counter keeps its value, so ids stay
            // unique in this process but may restart after a restart.
            Log.e(ex);
        }
    }
    
    public boolean isPrintFiscal() {
      // A missing value reads as false.
      return Boolean.parseBoolean(getDescriptionValue("printFiscal"));
    }


    public void setPrintFiscal(boolean printFiscal) {
        setDescriptionValue("printFiscal", Boolean.valueOf(printFiscal).toString());
    }
      
    /**
     * Toggle fire hold.
     * 
     * @param store the store
     * @param selection the selection to hold/unhold
     * @param indefiniteHold indefinite hold indicator
     */
    public static void toggleFireHold(Store store, Selection selection, boolean indefiniteHold) {
        Vector<Selection> selections = new Vector<Selection>();
        selections.add(selection);
        toggleFireHold(store, selections, indefiniteHold);
    }
    
    /**
     * Toggle fire hold.
     * 
     * @param store the store
     * @param selections the selections to hold/unhold
     * @param indefiniteHold indefinite hold indicator
     */
    public static void toggleFireHold(Store store, Vector<? extends Selection> selections, boolean indefiniteHold) {
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = (CustomerOrder)Manager.getOrderManager().getOrder();
            boolean disableTimedHold = Boolean.parseBoolean(store.getParam("ANNOUNCER_DISABLE_TIMED_HOLD"));
            // If ANNOUNCER_HOLD_DEFAULT is missing or empty, the default hold is 600000 ms, which
            // is 10 minutes. A non-numeric value throws NumberFormatException.
            int defaultHoldMillis = store.getParam("ANNOUNCER_HOLD_DEFAULT") == null || store.getParam("ANNOUNCER_HOLD_DEFAULT").isEmpty() ? 600000 :
                Integer.parseInt(store.getParam("ANNOUNCER_HOLD_DEFAULT"));
            Date holdDate = null;
            for (Selection selection : selections) {
                // Selections are re-resolved by remote id, including nested ones, against the
                // current order; ids no longer in the order are skipped.
                selection = (Selection)order.getSelection(selection.getRemoteId(), true);
                if (selection == null) {
                    continue;
                }
                Selection backupSelection = (Selection)Manager.getOrderBackupManager().getBackupOrderSelection(selection);
                // Releasing a held selection clears the hold when timed holds are disabled or the
                // selection has no backup copy. Otherwise it goes through holdSelection with 0 ms.
                // The first computed date is reused for the rest of this call so they release
                // together.
                if (selection.isHold() && !indefiniteHold) {
                    if (disableTimedHold || backupSelection == null) {
                        selection.setHold(null);
                    } else if (holdDate == null) {
                        holdSelection(selection, 0);
                        holdDate = selection.getHold();
                    } else {
                        selection.setHold(holdDate);
                    }
                } else if (backupSelection == null || backupSelection.isHold()) {
                    // A selection is placed on hold only when it has no backup copy or its backup
                    // was already held. Disabled timed holds or an explicit indefinite request
                    // give an indefinite hold instead of the 600000 ms default.
                    if (disableTimedHold || indefiniteHold) {
                        selection.setIndefiniteHold();
                    } else if (holdDate == null) {
                        holdSelection(selection, defaultHoldMillis);
                        holdDate = selection.getHold();
                    } else {
                        selection.setHold(holdDate);
                    }
                }
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }
    
    /**
     * Hold selection (together with the selections held for about the same time).
     * 
     * @param selection the selection
     * @param millis the milliseconds
     */
    public static void holdSelection(Selection selection, int millis) {
        Vector<Selection> heldSelections = new Vector<Selection>();
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = (CustomerOrder)Manager.getOrderManager().getOrder();
            
            long indefHoldTime = new Date().getTime();
            for (Selection t : order.getActiveSelections()) {
                // A selection joins the requested one when its remaining hold is within 30 s (30 *
                // 1000 ms) of the requested time. For example, 590000 ms remaining against 600000
                // requested differs by 10000 and joins. When millis is 0, it joins if its hold
                // time lies within 30 s of now. All joined selections then fire together.
                if (selection.getRemoteId().equals(t.getRemoteId()) ||
                    (t.isHold() && Math.abs(millis - t.getRemainingHold()) <= 30 * 1000) ||
                    (millis == 0 && t.getHold() != null && Math.abs(t.getHold().getTime() - indefHoldTime) <= 30 * 1000)) {
                    heldSelections.add(t);
                }
            }

            holdSelections(heldSelections, millis);
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }
    
    /**
     * Hold selections.
     * 
     * @param selections the selections to hold
     * @param millis the milliseconds
     */
    private static void holdSelections(Vector<? extends Selection> selections, int millis) {
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = (CustomerOrder)Manager.getOrderManager().getOrder();
            Date date = null;
            for (Selection t : selections) {
                Selection selection = order.getSelection(t.getRemoteId());
                // The first selection computes the hold date from millis and the rest copy that
                // exact Date, so near-equal holds become identical. Each remote id must resolve
                // through getSelection on the current order.
                if (date == null) {
                    selection.setHold(millis);
                    date = selection.getHold();
                } else {
                    selection.setHold(date);
                }
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }
    
    /**
     * Add deposit.
     * 
     * @param store the store
     * @param terminal the terminal
     * @param user the user
     * @param storeOrder the order
     * @param customerId the customer id
     * @param description the description
     * @param amount the amount
     * @param reference the reference
     * @param status the status of the operation
     * @return the deposit selection (if added)
     */
    public static DepositSelection addDeposit(Store store, Terminal terminal, User user, CustomerOrder storeOrder, long customerId, String description, long amount,  String reference, Status status) {
        DepositSelection depositSelection = null;
        
        ResourceBundle resourceBundle = ValvaZa.getResourceBundle();

        boolean approved = false;
        Payment payment = null;

        Map<String, String> parameters = new HashMap<String, String>();

        String url = null;
        try {
            url = PaymentClient.getPaymentTypeUrl(store, 7);
        } catch (Exception ex) {
            status.setError(true);
            status.setMessage(ex.getMessage());
        }
                            
        // Without a deposit service the deposit is approved with no payment, unless the lookup
        // failed.
        if (url == null || url.length() <= 0) {
            approved = status.isSuccess();
        } else {
            CustomerClient customerClient = new CustomerClient();
            
            payment = Manager.getOrderManager().newPayment(storeOrder);
            // The payment is created only to carry the deposit request and is always released at
            // the end.
            payment.setType(-1);
            payment.setSubTotal(amount);
            payment.setSurcharge(0);
            payment.setGratuity(0);
            payment.setTip(0);
            payment.setCreatedBy(user);
            payment.setTerminal(terminal);
            
            parameters.put("STORE_ID", Long.toString(store.getId()));
            parameters.put("CUSTOMER_ID", Long.toString(customerId));
            parameters.put("CREATED_BY", Long.toString(payment.getCreatedBy().getId()));
            parameters.put("REFERENCE", reference);
            parameters.put("TYPE", Integer.toString(payment.getType()));

            try {
                status.copyProperties(customerClient.addDeposit(url, parameters, store, payment));
                if (status.isSuccess()) {
                    if (payment.isApproved()) {
                        approved = true;
                    } else {
                        status.setError(true);
                        status.setMessage(payment.getResponseMsg());
                    }
                } else {
                    status.setError(true);
                    if (payment.getResponseMsg() != null && !payment.getResponseMsg().isEmpty()) {
                        status.setMessage(payment.getResponseMsg());
                    }
                }
            } catch (Exception ex) {
                Log.e(ex);

                status.setError(true);
                status.setMessage(resourceBundle.getString("PAYMENT_ERROR"));
                status.setException(ex);

                Log.p("******************************");
                Log.p("Process Gift Failure: URL=" + url);
                Log.p("******************************");
                Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "",
                    store.getExtendedName() + ": Process Gift failed." + (terminal == null ? "" : ": " + terminal.getName() + " (ID: " + terminal.getId() + ")"),
                    "URL=" + url + ", IP=N/A");
            }
        }

        if (approved) {
            // The deposit selection is returned but not added to storeOrder here.
            depositSelection = new DepositSelection(storeOrder);

            Manager.getOrderManager().initSelection(depositSelection, true);
            
            depositSelection.setName(resourceBundle.getString("DEPOSIT"));
            depositSelection.setDescription(description);
            depositSelection.setPrice(amount);
            depositSelection.setOrderedBy(user);
            // Without a payment there is no reference number or approval to keep.
            if (payment != null) {
                depositSelection.setReferenceNumber(payment.getReferenceNumber());
                // The approval string must be numeric, or parsing throws NumberFormatException.
                depositSelection.setRefId(Long.parseLong(payment.getApproval()));
            }

        }

        if (payment != null) {
            payment.release();
        }
        
        return depositSelection;
    }

    /**
     * Gets the nosher home pay url.
     * 
     * @return the nosher home pay url.
     */
    public String getNosherHomePayUrl() {
        return getNosherPayUrl(false, false, "api.nosher.app/public/homePay");
    }
    
    /**
     * Gets the nosher pay url.
     * 
     * @return the nosher pay url.
     */
    public String getNosherPayUrl() {
        return getNosherPayUrl(false, false);
    }
    
    /**
     * Gets the nosher pay url.
     * 
     * @param forceRemoteId force sending as RID-
     * @param noSplit no split check indicator
     * @return the nosher pay url.
     */
    public String getNosherPayUrl(boolean forceRemoteId, boolean noSplit) {
        return getNosherPayUrl(forceRemoteId, noSplit, "secure.nosher.app/guest/checkout");
    }
    
    /**
     * Gets the nosher pay url.
     * 
     * @param forceRemoteId force sending as RID-
     * @param noSplit no split check indicator
     * @param path the path
     * @return the nosher pay url.
     */
    private String getNosherPayUrl(boolean forceRemoteId, boolean noSplit, String path) {
        String url = null;
        // A URL is built only when the integration is enabled, a public id is set, the type is not
        // -9, and money is still owed. Otherwise the result is null.
        if (IntegrationManager.useNosher(Manager.getStore())) {
            String publicId = Manager.getStore().getParam("NOSHER_PUBLIC_ID");
            if (getType() != -9 && publicId != null && !publicId.isEmpty()) {
                // The owed total includes suggested gratuity. A total of 5000 plus 750 suggested
                // is 5750; with 2000 paid and no gratuity, the URL is built with total=5750 and
                // paid=2000.
                long total = getTotal() + getGratuitySuggested();
                if (total > getAmountPaid() + getGratuity()) {
                    url = "https://" + path +
                            "?publicId=" + Util.encodeUrl(publicId) +
                            "&name=" + Util.encodeUrl(getName()) +
                            "&total=" + total +
                            "&tax=" + getTax() +
                            "&paid=" + (getAmountPaid() + getGratuity()) +
                            "&orderId=";
                    // New orders are identified by "RID-" and their remote id.
                    if (forceRemoteId || isNew()) {
                        url += "RID-" + getRemoteId();
                    } else {
                        url += getId();
                    }
                    // Split checkout is allowed only for types -3 and -105 when the store's
                    // split-dine-in param is true, the terminal is not a kiosk and noSplit is
                    // false.
                    if (noSplit || Manager.getTerminal().isKiosk() || getType() != -3 && getType() != -105 || !Boolean.parseBoolean(Manager.getStore().getParam("NOSHER_SPLIT_DINE_IN"))) {
                        url += "&split=false";
                    }
                    if (Manager.getTerminal().isKiosk()) {
                        url += "&notify=false";
                    }
                }
            }
        }
        
        return url;
    }
    
    /**
     * Returns true if the orders are the same instance.
     *
     * @return true if the orders are the same instance
     */
    @Override
    public boolean equals(Object object) {
        // Equality is identity, so collections holding orders match only the same instance.
        return this == object;
    }
    
    /**
     * Activity events are ignored by orders.
     */
    @Override
    public void fireActivity(ActivityEvent activityEvent) {
    }
}
