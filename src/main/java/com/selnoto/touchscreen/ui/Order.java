/*
 * Builds a mappable snapshot of a customer order for the touchscreen and kitchen display screens.
 * The snapshot holds money totals, display flags, the customer, discounts and a flat list of
 * selection rows; when dual pricing is on, each money figure also gets separate cash and credit
 * values. Both public constructors run the private constructor, which reads everything from a
 * CustomerOrder while holding a lock. The KVD variant then adds the display date, bump state and
 * the other kitchen displays the order belongs to. The static populate methods walk the selection
 * tree recursively and decide, per announcer, which items, sides and combo parts become rows. read
 * and write move fields to and from a property map by key name, so the two must use the same keys.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.Announcer;
import com.selnoto.CustomerOrderDiscount;
import com.selnoto.MainSelection;
import com.selnoto.SideSelection;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.touchscreen.ComboSelection;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.DeliveryChargeSelection;
import com.selnoto.touchscreen.KVDManager;
import com.selnoto.touchscreen.KitchenDisplay;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.OrderBackupManager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.TaxAdjustmentSelection;
import com.selnoto.touchscreen.User;
import com.selnoto.util.DateUtils;
import com.selnoto.util.Formatter;
import com.selnoto.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

/**
 * The primitive money fields hold the single-price figures. Each boxed Cash or Credit twin is
 * non-null only when the MODULE_DUAL_PRICE store setting was on when the order was built, or when
 * read found a value under its key.
 */
public class Order extends MappableAdapter {
    
    protected String remoteId;
    protected String name;    
    protected String typeLabel;
    protected int type;
    protected long subTotal;    
    protected Long subTotalCash;    
    protected Long subTotalCredit;    
    protected long discount;    
    protected Long discountCash;    
    protected Long discountCredit;    
    protected long tip;
    /**
     * Holds the suggested gratuity, not the amount paid. The paid part goes to gratuityPaid, and
     * the constructor adds the suggested amount into total and the paid amount into paid.
     */
    protected long gratuity;
    protected Long gratuityCash;    
    protected Long gratuityCredit;    
    /**
     * Gratuity already collected, copied from customerOrder.getGratuity(); paid and the gratuity
     * differences are based on it.
     */
    protected long gratuityPaid;
    protected long tax;    
    protected Long taxCash;    
    protected Long taxCredit;    
    /**
     * Amount paid on the order plus the gratuity already paid, so it is on the same basis as
     * total.
     */
    protected long paid;    
    /**
     * Order total plus suggested gratuity; the cash and credit twins add their own suggested
     * gratuity.
     */
    protected long total;    
    protected Long totalCash;    
    protected Long totalCredit;    
    /**
     * Balance due plus only the positive, unpaid part of the suggested gratuity; a negative value
     * means the order is overpaid.
     */
    protected long balanceDue;
    protected Long balanceDueCash;
    protected Long balanceDueCredit;
    protected boolean seatView;
    protected boolean courseView;
    protected boolean fireHold;
    protected boolean quickSale;
    /**
     * True when the order has unsaved changes: either it is non-empty and unknown to the order
     * manager, or its backup manager reports edits, deleted mains or discounts, or changed
     * payments.
     */
    protected boolean updated;
    protected Date dateCreated;
    protected Date requested;
    protected String server;
    protected String terminal;    
    /**
     * True only when the customer order reports itself new and the order manager does not already
     * hold its remote id.
     */
    protected boolean newOrder;    
    protected boolean promptForDonation;    
    protected boolean allowClose;    
    protected boolean directions;
    protected Long driver;    
    protected boolean isCashOnly;    
    protected boolean paidCredit;
    protected String iconUrl;
    /**
     * Stays null unless closing is not allowed and the balance due is negative; it is then set to
     * one of two overpaid messages.
     */
    protected String closeMessage;
    protected int paymentCount;
    
    /**
     * promptForName and promptForSeats are never set by the constructors; they change only through
     * their setters or read.
     */
    protected boolean promptForName;
    protected boolean promptForSeats;
    /**
     * No constructor, read or write touches this list; only its setter fills it.
     */
    protected ArrayList<User> promptForServer;

    protected Customer customer;
    protected ArrayList<Selection> selections;
    protected ArrayList<Discount> discounts;
    protected boolean showTotalButton;
    /**
     * Copied from the customer order at construction; it is carried through read and write like
     * the other flags.
     */
    protected boolean unfinalizedSacoaSelection;
    /**
     * isBumped, wasBumped and kvdId are filled only by the KitchenDisplay-managed constructor or
     * by read; otherwise they stay false or null.
     */
    protected boolean isBumped;
    protected boolean wasBumped;
    protected Long kvdId;
    /**
     * Other enabled kitchen displays that also take this order; it stays null until the first
     * match is found.
     */
    protected ArrayList<KitchenDisplay> dependencies;
    
    /**
     * No-argument form, used when the mapping factory creates an instance and then fills it
     * through read.
     */
    public Order() {
    }

    /**
     * Plain snapshot: passing a null managed order makes the private constructor lock on this
     * instance. It also applies no remote id filter, adds no deleted selections and leaves
     * includeHoldQuantity false.
     */
    public Order(Store store, CustomerOrder customerOrder, OrderBackupManager orderBackupManager) {
        this(store, customerOrder, orderBackupManager, null);
    }

    /**
     * Snapshot for the KitchenDisplay manager; it runs the full build under the manager's lock
     * object, then adds the display-specific state below.
     */
    public Order(Store store, KVDManager.ManagedOrder managedOrder) {
        this(store, managedOrder.getOrder(), managedOrder.getOrderBackupManager(), managedOrder);
        
        // Replaces the creation date set by the private constructor with the time the managed
        // order was displayed.
        dateCreated = managedOrder.getDisplayed();
        
        isBumped = managedOrder.isBumped();
        wasBumped = managedOrder.wasBumped();
        kvdId = managedOrder.getId();
        
        // Collects every other kitchen display in the store that would also show this order, so
        // they are recorded as dependencies.
        for(com.selnoto.KitchenDisplay kitchenDisplay : store.getKitchenDisplays()) {
            // Skips disabled displays and this terminal's own display, the one the KVD manager
            // serves, and keeps only displays whose belongsToAnnouncer accepts the order.
            if(!kitchenDisplay.isDisabled() && 
                    !kitchenDisplay.equals(Manager.getKVDManager().getKitchenDisplay()) && 
                    kitchenDisplay.belongsToAnnouncer(store, managedOrder.getOrder())) {
                if(dependencies == null) {
                    dependencies = new ArrayList<KitchenDisplay>();
                }
                // The cast requires each matching display to be the touchscreen KitchenDisplay
                // subtype; any other subtype would throw ClassCastException here.
                dependencies.add((KitchenDisplay)kitchenDisplay);
            }
        }
    }
    
    private Order(Store store, CustomerOrder customerOrder, OrderBackupManager orderBackupManager, KVDManager.ManagedOrder managedOrder) {
        // Order clones for dual price mode are created before the try block and released in its finally block.
        synchronized(managedOrder == null ? this : Manager.getKVDManager().getLockObject()) {
            // When the setting is false, both clones stay null, every Cash and Credit field stays
            // null, and isModuleDualPrice returns false.
            boolean dualPrice = Configuration.getBooleanParam(store, "MODULE_DUAL_PRICE");
            // Two separate clones are made with the same arguments so that one can be switched to
            // the cash pricing and the other to the credit pricing independently.
            CustomerOrder cashOrder = dualPrice ? Manager.getOrderManager().cloneOrder(customerOrder, true, true, true, true, true) : null;
            CustomerOrder creditOrder = dualPrice ? Manager.getOrderManager().cloneOrder(customerOrder, true, true, true, true, true) : null;
            try {

                // These three values come from the managed order; for a plain snapshot they are
                // null, null and false, so no filtering, no deleted rows and no hold quantity
                // apply.
                TreeSet<String> remoteIdsFilter = managedOrder == null ? null : managedOrder.getRemoteIdsFilter();
                Vector<com.selnoto.Selection> deleted = managedOrder == null ? null : managedOrder.getDeleted();
                // includeHoldQuantity is true only when the managed order has status 5. It turns
                // off both the status-4 row splitting and the bumped-item hiding in
                // populateSelections.
                boolean includeHoldQuantity = managedOrder == null ? false : managedOrder.hasStatus(new Integer[]{5});

                // Switching pricing must come before the cash and credit reads of gratuity
                // suggested, subtotal, discount, tax, total and balance due below. Those fields
                // take whichever pricing the clone holds when they are read.
                if(dualPrice && cashOrder != null && creditOrder != null) {
                    // The cash clone is switched with false and the credit clone with true; the
                    // reads below then see each clone's switched prices.
                    cashOrder.switchPricing(store, false);
                    creditOrder.switchPricing(store, true);
                }

                // Calculate both tips and gratuity suggested fields for dual pricing...

                long gratuitySuggested = customerOrder.getGratuitySuggested();
                // Each suggested value is null when its clone is absent, so every dual-price read
                // below tests the clone before using it.
                Long cashGratuitySuggested = cashOrder == null ? null : cashOrder.getGratuitySuggested();
                Long creditGratuitySuggested = creditOrder == null ? null : creditOrder.getGratuitySuggested();

                // Only the unpaid part of the suggested gratuity is added to the balance due.

                long gratuity = customerOrder.getGratuity();

                // Example: suggested 500 and paid 200 give a difference of 300. On a refund, the
                // sign flips to -300, which the balance-due step then treats as zero.
                long gratuityDiff = gratuitySuggested - gratuity;
                if(customerOrder.getType() == CustomerOrder.TYPE_REFUND) {
                    gratuityDiff *= -1;
                }
                // The cash and credit differences compare each clone's own suggested gratuity with
                // the single paid gratuity from the original order, and flip the sign on refunds
                // in the same way.
                Long cashGratuityDiff = cashOrder == null ? null : customerOrder.getType() == CustomerOrder.TYPE_REFUND ? -(cashGratuitySuggested - gratuity) : (cashGratuitySuggested - gratuity);
                Long creditGratuityDiff = creditOrder == null ? null : customerOrder.getType() == CustomerOrder.TYPE_REFUND ? -(creditGratuitySuggested - gratuity) : (creditGratuitySuggested - gratuity);

                // These two lists are shared across every recursive populate call.
                // selectionGroupRemoteIds lets only the first main selection of a selection group
                // become a row, across active and deleted passes alike.
                ArrayList<com.selnoto.Selection> announcerSelections = new ArrayList<com.selnoto.Selection>();
                ArrayList<String> selectionGroupRemoteIds = new ArrayList<String>();

                // The terminal's kitchen display, if any. When it is null, the three flags below
                // are all false and populateSelections applies no announcer filtering.
                Announcer announcer = Manager.getTerminal().getKitchenDisplay(store);
                // Boolean.parseBoolean gives false for a null or unrecognised setting, so each of
                // these features is off unless the setting is exactly true, in any letter case.
                boolean includeComboItems = announcer != null && Boolean.parseBoolean(store.getParam("ANNOUNCER_SHOW_COMBO_ALL_ITEMS"));
                boolean hideBumped = announcer != null && Configuration.getBooleanParam("TS_KVD_HIDE_BUMPED_ITEMS");
                boolean ignoreHold = announcer != null && announcer.isIgnoreHold();
                
                remoteId = customerOrder.getRemoteId();
                name = customerOrder.getName();
                // The label uses the current user's locale, or the store's locale when no user is
                // logged in.
                typeLabel = CustomerOrder.getLabel(customerOrder.getType(), Manager.getUser() == null ? Manager.getStore().getLocale() : Manager.getUser().getLocale());
                type = customerOrder.getType();
                subTotal = customerOrder.getSubTotal();
                subTotalCash = cashOrder == null ? null : cashOrder.getSubTotal();
                subTotalCredit = creditOrder == null ? null : creditOrder.getSubTotal();
                // The shown discount is discounts plus comps, for the single price and for each
                // clone.
                discount = customerOrder.getDiscountTotal() + customerOrder.getCompTotal();
                discountCash = cashOrder == null ? null : cashOrder.getDiscountTotal() + cashOrder.getCompTotal();
                discountCredit = creditOrder == null ? null : creditOrder.getDiscountTotal() + creditOrder.getCompTotal();
                
                // Tip and gratuity values for both cash and credit...
                tip = customerOrder.getTip();
                // this.gratuity takes the suggested amount, while the local gratuity, which is the
                // paid amount, goes to gratuityPaid.
                this.gratuity = gratuitySuggested;
                gratuityCash = cashGratuitySuggested;
                gratuityCredit = creditGratuitySuggested;
                gratuityPaid = gratuity;
                
                tax = customerOrder.getTax();
                taxCash = cashOrder == null ? null : cashOrder.getTax();
                taxCredit = creditOrder == null ? null : creditOrder.getTax();
                // Example: 1500 paid toward the order plus a 200 gratuity paid gives paid = 1700.
                paid = customerOrder.getAmountPaid() + gratuity;
                // Example: an order total of 2000 with a suggested gratuity of 300 gives total =
                // 2300.
                total = customerOrder.getTotal() + gratuitySuggested;
                totalCash = cashOrder == null ? null : cashOrder.getTotal() + cashGratuitySuggested;
                totalCredit = creditOrder == null ? null : creditOrder.getTotal() + creditGratuitySuggested;
                // Example: a balance of 1000 with 300 suggested and 100 paid gives a difference of
                // 200, so balanceDue = 1200. When the paid gratuity is 300 or more, the balance
                // stays 1000.
                balanceDue = customerOrder.getBalanceDue() + (gratuityDiff <= 0 ? 0 : gratuityDiff);
                balanceDueCash = cashOrder == null ? null : cashOrder.getBalanceDue() + (cashGratuityDiff <= 0 ? 0 : cashGratuityDiff);
                balanceDueCredit = creditOrder == null ? null : creditOrder.getBalanceDue() + (creditGratuityDiff <= 0 ? 0 : creditGratuityDiff);
                paymentCount = customerOrder.getPaymentCount();
                // These three view flags come from store settings, not from the order, so every
                // order in a store gets the same values.
                seatView = Boolean.parseBoolean(store.getParam("SEAT_VIEW"));
                courseView = Boolean.parseBoolean(store.getParam("COURSE_VIEW"));
                fireHold = Boolean.parseBoolean(store.getParam("MODULE_FIRE_HOLD"));
                quickSale = customerOrder.isQuickSale();
                // An order counts as updated either when it is non-empty and not yet held by the
                // order manager, or when the backup manager shows any of four kinds of change;
                // without a backup manager, only the first test can make it true.
                updated = (!Manager.getOrderManager().contains(customerOrder.getRemoteId()) && !customerOrder.isEmpty()) || (orderBackupManager != null && (orderBackupManager.isUpdated(customerOrder, true, true, true, true, true) || 
                        orderBackupManager.getDeletedMainSelections(customerOrder).hasMoreElements() || 
                        orderBackupManager.getDeletedDiscounts(customerOrder).hasMoreElements() ||
                        orderBackupManager.hasUpdatedPayments(customerOrder)));
                dateCreated = customerOrder.getDateCreated();
                // A future order shows its close date here; other orders show their requested
                // date.
                requested = customerOrder.isFutureOrder() ? customerOrder.getCloseDate() : customerOrder.getRequestedDate();
                // Only the server's first name is kept.
                server = customerOrder.getServer().getFirstName();
                // An order with no terminal gets an empty string rather than null.
                terminal = customerOrder.getTerminal() == null ? "" : customerOrder.getTerminal().getName();
                newOrder = customerOrder.isNew() && !Manager.getOrderManager().containsOrder(customerOrder.getRemoteId());

                // The donation prompt uses the global Manager store, not the store argument: it
                // requires at least one charity counted by getCharityCount(true) and no donation
                // selection already on the order.
                promptForDonation = Manager.getStore().getCharityCount(true) > 0 && !customerOrder.hasDonationSelection();
                allowClose = customerOrder.allowClose(store);
                // True only for delivery orders with a customer whose driving directions for this
                // store are non-empty; a null value is turned into an empty string first.
                directions = customerOrder.getCustomer() != null && customerOrder.getType() == CustomerOrder.TYPE_DELIVERY && 
                        !StringUtils.getNonNullValue(customerOrder.getCustomer().getDrivingDirections(store)).isEmpty();
                // Only the driver's id is kept; it is null when no driver is assigned.
                driver = customerOrder.getDriver() == null ? null : customerOrder.getDriver().getId();
                isCashOnly = customerOrder.isCashOnly();
                // A null paid-credit value from the order counts as false.
                paidCredit = customerOrder.getPaidCredit() != null && customerOrder.getPaidCredit();

                // The description value under key olo is compared, ignoring case, against three
                // provider names; a null or unknown value leaves iconUrl null.
                String onlineOrderProvider = customerOrder.getDescriptionValue("olo");
                if(onlineOrderProvider != null) {
                    if (onlineOrderProvider.equalsIgnoreCase("doordash")) {
                        iconUrl = "resource://doordash-32x32.png";
                    } else if (onlineOrderProvider.equalsIgnoreCase("grubhub")) {
                        iconUrl = "resource://grubhub-32x32.png";
                    } else if (onlineOrderProvider.equalsIgnoreCase("ubereats")) {
                        iconUrl = "resource://ubereats-32x32.png";
                    }
                }

                // This must come after balanceDue is set, because getBalanceDue reads that field;
                // only orders that cannot be closed and are overpaid get a message.
                if(!allowClose && getBalanceDue() < 0) {
                    if(customerOrder.isEmpty()) {
                        closeMessage = Selnoto.getResourceBundle().getString("ORDER_OVERPAID_EMPTY");
                    } else {
                        // The overpaid message shows total and paid, and both include gratuity.
                        closeMessage = Selnoto.getResourceBundle().getString("ORDER_OVERPAID_X_Y", new String[]{Formatter.formatAmount(total), Formatter.formatAmount(paid)});
                    }
                }

                // The snapshot gets a new Customer with the same id, and the order manager copies
                // the properties across; no reference to the order's own customer object is kept.
                customer = customerOrder.getCustomer() == null ? null : new Customer(customerOrder.getCustomer().getId());
                if(customer != null) {
                    Manager.getOrderManager().copyCustomerProperties(customer, (Customer)customerOrder.getCustomer());
                }
                
                // Get the selections
                if(selections == null) {
                    // The field is always null on a fresh instance, so a new list is created here.
                    selections = new ArrayList<Selection>();
                }
                // The first pass covers the order's active selections, with deleted passed as
                // null, so none of them are treated as deleted.
                populateSelections(store, cashOrder, creditOrder, this, selections, customerOrder.getActiveSelections(), announcer, announcerSelections, selectionGroupRemoteIds, orderBackupManager, remoteIdsFilter, null, includeHoldQuantity, includeComboItems, hideBumped, ignoreHold);

                if(deleted != null) {
                    // The second pass adds the managed order's deleted selections and passes the
                    // same vector as deleted, so deletedContains recognises them; the shared lists
                    // carry group and announcer state over from the first pass.
                    populateSelections(store, cashOrder, creditOrder, this, selections, deleted, announcer, announcerSelections, selectionGroupRemoteIds, orderBackupManager, remoteIdsFilter, deleted, includeHoldQuantity, includeComboItems, hideBumped, ignoreHold);
                }

                // Get the discounts
                for(CustomerOrderDiscount customerOrderDiscount : customerOrder.getDiscounts()) {
                    // The discounts list is created only when the order has at least one discount;
                    // otherwise it stays null.
                    if(discounts == null) {
                        discounts = new ArrayList<Discount>();
                    }
                    // The cast requires each discount from the order to be the touchscreen
                    // CustomerOrderDiscount subtype.
                    discounts.add(new Discount(store, orderBackupManager, (com.selnoto.touchscreen.CustomerOrderDiscount)customerOrderDiscount));
                }
                
                // The total button needs one of the two settings (the general one, or the
                // quick-sale one on quick-sale orders) plus a backup manager reporting a change.
                // Unlike updated, an order that is merely unknown to the order manager does not
                // count.
                showTotalButton = (Boolean.parseBoolean(store.getParam("SHOW_TOTAL_BUTTON")) || (customerOrder.isQuickSale() && Boolean.parseBoolean(store.getParam("QS_SHOW_TOTAL_BUTTON")))) && 
                        orderBackupManager != null && (orderBackupManager.isUpdated(customerOrder, true, true, true, true, true) || 
                        orderBackupManager.getDeletedMainSelections(customerOrder).hasMoreElements() || 
                        orderBackupManager.getDeletedDiscounts(customerOrder).hasMoreElements() ||
                        orderBackupManager.hasUpdatedPayments(customerOrder));                
                

                // Copied from the customer order at construction.
                unfinalizedSacoaSelection = customerOrder.hasUnfinalizedSacoaSelection();

            } finally {
                // Release the dual price order clones
                if(cashOrder != null) {
                    // Releasing here runs whether the build finished or threw, so both clones are
                    // always handed back.
                    cashOrder.release();
                }
                if(creditOrder != null) {
                    creditOrder.release();
                }
            }
        }
    }
    
    /**
     * Wraps one selection in a single-item list and runs populateSelections on it; the return
     * value is the result of that call. It is used to recurse into combo items and sides.
     */
    public static boolean populateSelection(Store store, CustomerOrder cashOrder, CustomerOrder creditOrder, Order order, 
                    ArrayList<Selection> selections, com.selnoto.Selection selection, 
                    Announcer announcer, ArrayList<com.selnoto.Selection> announcerSelections, ArrayList<String> selectionGroupRemoteIds,
                    OrderBackupManager orderBackupManager, TreeSet<String> remoteIdsFilter, Vector<com.selnoto.Selection> deleted,
                    boolean includeHoldQuantity, boolean includeComboItems, boolean hideBumped, boolean ignoreHold) {
        
        // A fresh list is made on each call, so no state is shared between recursive steps apart
        // from the lists passed in.
        ArrayList<com.selnoto.Selection> selectionAsArray = new ArrayList<com.selnoto.Selection>();
        selectionAsArray.add(selection);

        return populateSelections(store, cashOrder, creditOrder, order, selections, selectionAsArray, announcer, 
                        announcerSelections, selectionGroupRemoteIds, orderBackupManager, remoteIdsFilter, deleted, 
                        includeHoldQuantity, includeComboItems, hideBumped, ignoreHold);
    }
    
    /**
     * Walks the given selections and appends display rows to selections. It returns true only if
     * at least one selection at this level was added as a row itself; rows added through the
     * recursive child walks do not change the result.
     */
    public static boolean populateSelections(Store store, CustomerOrder cashOrder, CustomerOrder creditOrder, Order order, 
                    ArrayList<Selection> selections, Iterable<? extends com.selnoto.Selection> hierarchy, 
                    Announcer announcer, ArrayList<com.selnoto.Selection> announcerSelections, ArrayList<String> selectionGroupRemoteIds,
                    OrderBackupManager orderBackupManager, TreeSet<String> remoteIdsFilter, Vector<com.selnoto.Selection> deleted,
                    boolean includeHoldQuantity, boolean includeComboItems, boolean hideBumped, boolean ignoreHold) {
        
        boolean result = false;
        for(com.selnoto.Selection mainSelection : hierarchy) {
            // addSelection applies the remote id filter, drops tax adjustments, and checks that
            // the selection belongs to the announcer before anything else is considered.
            if(addSelection(store, mainSelection, announcer, remoteIdsFilter, includeComboItems)) {
                boolean addMainSelection = true;
                // On a KitchenDisplay with hideBumped set and includeHoldQuantity false, a
                // selection whose announcer status is 4 is not shown itself. Its sides and combo
                // items are still walked further down.
                if(!(announcer != null && announcer instanceof KitchenDisplay && !includeHoldQuantity && hideBumped && mainSelection.getAnnouncerStatus(store, announcer).intValue() == 4)) {
                    if(mainSelection instanceof MainSelection){
                        MainSelection selection = (MainSelection)mainSelection;
                        // A MainSelection is dropped in three cases: it is a delivery charge
                        // priced at zero; it is held while the announcer is a KitchenDisplay and
                        // ignoreHold is false; or its selection group already produced a row.
                        // Selections of other kinds keep addMainSelection true.
                        addMainSelection = !(selection instanceof DeliveryChargeSelection && selection.getPrice() == 0) &&
                                !(announcer != null && announcer instanceof KitchenDisplay && !ignoreHold && mainSelection.isHold()) &&
                                        !(selection.hasSelectionGroupRemoteId() && selectionGroupRemoteIds.contains(selection.getSelectionGroupRemoteId()));                        
                        // The group id is recorded only after a row is accepted, so the first main
                        // selection of each group is shown and the later ones are not.
                        if(addMainSelection && selection.hasSelectionGroupRemoteId()) {
                            selectionGroupRemoteIds.add(selection.getSelectionGroupRemoteId());
                        }
                    }
                } else {
                    addMainSelection = false;
                }
                        
                boolean partiallyCleared = false;
                if(addMainSelection) {
                    // A selection is split when part of its announcer quantity has status 4 and
                    // includeHoldQuantity is false. It then yields one row for the status-4 part
                    // and one for the remainder.
                    partiallyCleared = announcer != null && !includeHoldQuantity && mainSelection.hasPartialAnnouncerStatus(store, announcer, 4);
                    Selection add2 = null;
                    if(partiallyCleared) {
                        if(!deletedContains(deleted, mainSelection) && !hideBumped) { // Non-deleted selections
                            // senToKitchen is the quantity with announcer status 4, and quantity
                            // is the full quantity for this announcer.
                            int senToKitchen = mainSelection.getAnnouncerQuantity(announcer, 4);
                            int quantity = mainSelection.getAnnouncerQuantity(announcer);

                            // The status-4 row is shown only for selections that are not deleted,
                            // and only when bumped items are not hidden.
                            add2 = new Selection(store, cashOrder, creditOrder, orderBackupManager, mainSelection, announcerSelections, selectionGroupRemoteIds, order.isSeatView(), order.isCourseView(), announcer, remoteIdsFilter, deleted);
                            // When the whole quantity has status 4, the row keeps the quantity the
                            // Selection constructor gave it.
                            if(quantity != senToKitchen) {
                                add2.setQuantity(senToKitchen);
                            }
                        }
                    } else {
                        // An unsplit selection becomes a single row built straight from the source
                        // selection.
                        add2 = new Selection(store, cashOrder, creditOrder, orderBackupManager, mainSelection, announcerSelections, selectionGroupRemoteIds, order.isSeatView(), order.isCourseView(), announcer, remoteIdsFilter, deleted);
                    }
                    if(add2 != null) {
                        selections.add(add2);
                    }

                    if(partiallyCleared) {

                        // The second row holds the remainder. Example: quantity 5 with 2 at status
                        // 4 gives a first row of 2 and a second row of 3. With 5 of 5, the
                        // remainder is 0 and the row is dropped.
                        int senToKitchen = mainSelection.getAnnouncerQuantity(announcer, 4);
                        int quantity = mainSelection.getAnnouncerQuantity(announcer);

                        Selection selection = new Selection(store, cashOrder, creditOrder, orderBackupManager, mainSelection, announcerSelections, selectionGroupRemoteIds, order.isSeatView(), order.isCourseView(), announcer, remoteIdsFilter, deleted);
                        if(quantity != senToKitchen) {
                            selection.setQuantity(quantity - senToKitchen);
                        } else {
                            selection.setQuantity(0);
                        }

                        // Add only if the updated quantity is NOT zero
                        if(selection.getQuantity() != 0) {
                                selections.add(selection);
                        } else { // Add the children 
                            // When the remainder is zero, combo items whose status is not 4 are
                            // walked one at a time as separate selections.
                            if(mainSelection instanceof ComboSelection) {
                                    for(MainSelection combined : ((ComboSelection)mainSelection).getActiveSelections()) {
                                            if(combined.getAnnouncerStatus(store, announcer).intValue() != 4) {
                                                    populateSelection(store, cashOrder, creditOrder, order, selections, combined, announcer, 
                                                            announcerSelections, selectionGroupRemoteIds, orderBackupManager, remoteIdsFilter, deleted,
                                                            includeHoldQuantity, includeComboItems, hideBumped, ignoreHold);
                                            }
                                    }
                            } else if(mainSelection instanceof MainSelection) {
                                    // For a plain main selection, each side that passes
                                    // addSideSelection and is not at status 4 is walked instead.
                                    for(MainSelection.Side side : ((MainSelection)mainSelection).getSides()) {
                                        if(addSideSelection(store, (SideSelection)side.getSelection(), announcer)) {
                                            if(side.getSelection().getAnnouncerStatus(store, announcer).intValue() != 4) {
                                                populateSelection(store, cashOrder, creditOrder, order, selections, side.getSelection(), announcer, 
                                                        announcerSelections, selectionGroupRemoteIds, orderBackupManager, remoteIdsFilter, deleted,
                                                        includeHoldQuantity, includeComboItems, hideBumped, ignoreHold);
                                            }
                                        }
                                    }
                            }

                        }
                    }
                    // Set for any main selection accepted at this level, even when the split left
                    // only a status-4 row or no row at all.
                    result = true;
                    
                } else if(announcer != null && announcer instanceof KitchenDisplay && mainSelection instanceof MainSelection) {
                    // Parent was not added because hold or other criteria, so include its sides and combo items
                    for(MainSelection.Side side : ((MainSelection)mainSelection).getSides()) {
                        // Sides go through the same belongs-and-hold test as in the split case;
                        // here their own status is not checked before recursing, because the
                        // recursive call applies its own rules.
                        if(addSideSelection(store, (SideSelection)side.getSelection(), announcer)) {
                            populateSelection(store, cashOrder, creditOrder, order, selections, side.getSelection(), announcer, 
                                announcerSelections, selectionGroupRemoteIds, orderBackupManager, remoteIdsFilter, deleted,
                                includeHoldQuantity, includeComboItems, hideBumped, ignoreHold);
                        }

                    }
                    // Check if a child of a combo is in the KDS
                    if(mainSelection instanceof ComboSelection) {
                        // Combo items are passed as a list, so each one goes through the full set
                        // of rules again, including the selection-group check.
                        populateSelections(store, cashOrder, creditOrder, order, selections, 
                                ((ComboSelection)mainSelection).getActiveSelections(), announcer, 
                                announcerSelections, selectionGroupRemoteIds, orderBackupManager, remoteIdsFilter, deleted,
                                includeHoldQuantity, includeComboItems, hideBumped, ignoreHold);                    
                    }

                }
            }
        }
        // A false result means no selection at this level was accepted as a row, though recursive
        // calls may still have added rows.
        return result;
    }
    
    /**
     * A null or empty filter lets every remote id through. With no announcer, only tax adjustments
     * are dropped. includeComboItems lets combo items through even when the announcer does not
     * claim them.
     */
    public static boolean addSelection(Store store, com.selnoto.Selection selection, Announcer announcer, TreeSet<String> remoteIdsFilter, boolean includeComboItems) {
        return (remoteIdsFilter == null || remoteIdsFilter.isEmpty() || remoteIdsFilter.contains(selection.getRemoteId())) && 
                !(selection instanceof TaxAdjustmentSelection) &&
                (announcer == null || announcer.belongsToAnnouncer(store, selection) ||
                    (includeComboItems && selection.getParent() instanceof ComboSelection));
    }
    
    /**
     * With no announcer, every side passes. Otherwise the side must belong to the announcer
     * (called with false), and a held side is dropped on a KitchenDisplay, with no ignoreHold
     * exception.
     */
    public static boolean addSideSelection(Store store, SideSelection selection, Announcer announcer) {
        return !(announcer != null && (!announcer.belongsToAnnouncer(store, selection, false) || (announcer instanceof KitchenDisplay && selection.isHold()))); 
    }
    
    /**
     * Matches the selection itself or its parent, so a side or combo item of a deleted main counts
     * as deleted; a null vector gives false.
     */
    public static boolean deletedContains(Vector<com.selnoto.Selection> deleted, com.selnoto.Selection selection) {
        return deleted != null && (deleted.contains(selection) || deleted.contains(selection.getParent()));
    }
    
    /**
     * Returns the index of the selection, or else of its parent, or -1 when neither is present or
     * deleted is null.
     */
    public static int deletedIndexOf(Vector<com.selnoto.Selection> deleted, com.selnoto.Selection selection) {
        int result = -1;
        if(deleted != null) {
            result = deleted.indexOf(selection);
            if(result == -1) {
                result = deleted.indexOf(selection.getParent());
            }
        }
        return result;
    }
    
    /**
     * Scans deleted linearly for a MainSelection carrying the given group id; a null vector or a
     * non-matching id gives false.
     */
    public static boolean deletedContains(Vector<com.selnoto.Selection> deleted, String selectionGroupRemoteId) {
        if(deleted != null) {
            for(com.selnoto.Selection selection : deleted) {
                if(selection instanceof MainSelection) {
                    MainSelection mainSelection = (MainSelection)selection;
                    if(mainSelection.hasSelectionGroupRemoteId() && mainSelection.getSelectionGroupRemoteId().equals(selectionGroupRemoteId)) {
                        return true;
                    }
                }
            }
        }        
        return false;
    }
 
    /**
     * Calls the superclass read first, then fills each field from the same key that write uses.
     * directions, isCashOnly, paidCredit and promptForServer have no key, so a read copy keeps
     * their defaults.
     */
    @Override
    public void read(MappingFactory factory, Map properties) throws Exception {        
        super.read(factory, properties);
        setRemoteId(factory.getString(properties, "remoteId"));
        setName(factory.getString(properties, "name"));
        setIconUrl(factory.getString(properties, "iconUrl"));
        setType(factory.getInteger(properties, "type"));
        setTypeLabel(factory.getString(properties, "typeLabel"));
        setSubTotal(factory.getLong(properties, "subTotal"));
        setSubTotalCash(factory.getLong(properties, "subTotalCash"));
        setSubTotalCredit(factory.getLong(properties, "subTotalCredit"));
        setDiscount(factory.getLong(properties, "discount"));
        setDiscountCash(factory.getLong(properties, "discountCash"));
        setDiscountCredit(factory.getLong(properties, "discountCredit"));
        
        
        setTip(factory.getLong(properties, "tip"));
        setGratuity(factory.getLong(properties, "gratuity"));
        setGratuityCash(factory.getLong(properties, "gratuityCash"));
        setGratuityCredit(factory.getLong(properties, "gratuityCredit"));
        setGratuityPaid(factory.getLong(properties, "gratuityPaid"));
        
        setTax(factory.getLong(properties, "tax"));
        setTaxCash(factory.getLong(properties, "taxCash"));
        setTaxCredit(factory.getLong(properties, "taxCredit"));
        
        setPaid(factory.getLong(properties, "paid"));
        setTotal(factory.getLong(properties, "total"));
        setTotalCash(factory.getLong(properties, "totalCash"));
        setTotalCredit(factory.getLong(properties, "totalCredit"));
        
        setBalanceDue(factory.getLong(properties, "balanceDue"));
        setBalanceDueCash(factory.getLong(properties, "balanceDueCash"));
        setBalanceDueCredit(factory.getLong(properties, "balanceDueCredit"));
        setPaymentCount(factory.getInteger(properties, "paymentCount"));
        
        setSeatView(factory.getBoolean(properties, "seatView"));
        setCourseView(factory.getBoolean(properties, "courseView"));
        setFireHold(factory.getBoolean(properties, "fireHold"));
        setDateCreated(factory.getDate(properties, "dateCreated"));
        setRequested(factory.getDate(properties, "requested"));
        setServer(factory.getString(properties, "server"));
        setTerminal(factory.getString(properties, "terminal"));
        setPromptForName(factory.getBoolean(properties, "promptForName"));
        setPromptForSeats(factory.getBoolean(properties, "promptForSeats"));
        setShowTotalButton(factory.getBoolean(properties, "showTotalButton"));
        setQuickSale(factory.getBoolean(properties, "quickSale"));      
        setUpdated(factory.getBoolean(properties, "updated"));      
        setNewOrder(factory.getBoolean(properties, "newOrder"));
        setIsBumped(factory.getBoolean(properties, "isBumped"));
        setWasBumped(factory.getBoolean(properties, "wasBumped"));
        setPromptForDonation(factory.getBoolean(properties, "promptForDonation"));
        setAllowClose(factory.getBoolean(properties, "allowClose"));
        setUnfinalizedSacoaSelection(factory.getBoolean(properties, "unfinalizedSacoaSelection"));
        setCloseMessage(factory.getString(properties, "closeMessage"));
        setKvdId(factory.getLong(properties, "kvdId"));
        setDriver(factory.getLong(properties, "driver"));

        // Each nested list or object is rebuilt only when its key is present; otherwise the
        // current field value is left as it is.
        if(properties.get("selections") != null) {
            ArrayList<Selection> list = new ArrayList<Selection>();
            for(Map selectionMap : (ArrayList<Map>)properties.get("selections")) {
                list.add(factory.create(Selection.class, selectionMap));
            }
            setSelections(list);
        }

        if(properties.get("discounts") != null) {
            ArrayList<Discount> list = new ArrayList<Discount>();
            for(Map discountMap : (ArrayList<Map>)properties.get("discounts")) {
                list.add(factory.create(Discount.class, discountMap));
            }
            setDiscounts(list);
        }

        if(properties.get("customer") != null) {
            setCustomer(factory.create(Customer.class, (Map)properties.get("customer")));
        }

        // Dependencies are stored as id strings and looked up again through factory.get. They are
        // appended to any existing list rather than replacing it.
        if(properties.get("dependencies") != null) {
            for(String id : (ArrayList<String>)properties.get("dependencies")) {
                if(getDependencies() == null) {
                    setDependencies(new ArrayList<KitchenDisplay>());
                }
                getDependencies().add(factory.get(KitchenDisplay.class, id));
            }
        }        
    }    

    @Override
    public Map write(MappingFactory factory, boolean references) {
        // Keys here must match the ones read uses; a key renamed on one side only reads back as
        // absent.
        Map properties = super.write(factory, references);
        factory.put(properties, "remoteId", getRemoteId());
        factory.put(properties, "name", getName());
        factory.put(properties, "iconUrl", getIconUrl());
        factory.put(properties, "type", getType());
        factory.put(properties, "typeLabel", getTypeLabel());
        factory.put(properties, "subTotal", getSubTotal());
        factory.put(properties, "subTotalCash", getSubTotalCash());
        factory.put(properties, "subTotalCredit", getSubTotalCredit());
        factory.put(properties, "discount", getDiscount());
        factory.put(properties, "discountCash", getDiscountCash());
        factory.put(properties, "discountCredit", getDiscountCredit());
        factory.put(properties, "tip", getTip());
        factory.put(properties, "gratuity", getGratuity());
        factory.put(properties, "gratuityCash", getGratuityCash());
        factory.put(properties, "gratuityCredit", getGratuityCredit());
        factory.put(properties, "gratuityPaid", getGratuityPaid());
        factory.put(properties, "tax", getTax());
        factory.put(properties, "taxCash", getTaxCash());
        factory.put(properties, "taxCredit", getTaxCredit());
        factory.put(properties, "paid", getPaid());
        factory.put(properties, "total", getTotal());
        factory.put(properties, "totalCash", getTotalCash());
        factory.put(properties, "totalCredit", getTotalCredit());
        factory.put(properties, "balanceDue", getBalanceDue());
        factory.put(properties, "balanceDueCash", getBalanceDueCash());
        factory.put(properties, "balanceDueCredit", getBalanceDueCredit());
        factory.put(properties, "paymentCount", getPaymentCount());
        factory.put(properties, "dateCreated", getDateCreated());
        factory.put(properties, "requested", getRequested());
        factory.put(properties, "server", getServer());
        factory.put(properties, "terminal", getTerminal());
        factory.put(properties, "seatView", isSeatView());
        factory.put(properties, "courseView", isCourseView());
        factory.put(properties, "fireHold", isFireHold());
        factory.put(properties, "promptForName", isPromptForName());
        factory.put(properties, "promptForSeats", isPromptForSeats());
        factory.put(properties, "showTotalButton", isShowTotalButton());
        factory.put(properties, "quickSale", isQuickSale());        
        factory.put(properties, "updated", isUpdated());        
        factory.put(properties, "newOrder", isNewOrder());
        factory.put(properties, "isBumped", isBumped());
        factory.put(properties, "wasBumped", wasBumped());
        factory.put(properties, "promptForDonation", isPromptForDonation());
        factory.put(properties, "allowClose", isAllowClose());
        factory.put(properties, "unfinalizedSacoaSelection", isUnfinalizedSacoaSelection());
        factory.put(properties, "closeMessage", getCloseMessage());
        factory.put(properties, "kvdId", getKvdId());
        factory.put(properties, "driver", getDriver());

        // Empty selection and discount lists are left out of the map entirely, so read leaves
        // those fields unchanged, which is null on a new instance.
        if(selections != null && !selections.isEmpty()) {
            ArrayList<Map> list = new ArrayList<Map>();
            properties.put("selections", list);
            for(Selection selection : selections) {
                list.add(selection.write(factory, references));
            }
        }

        if(discounts != null && !discounts.isEmpty()) {
            ArrayList<Map> list = new ArrayList<Map>();
            properties.put("discounts", list);
            for(Discount discount : discounts) {
                list.add(discount.write(factory, references));
            }
        }

        // The customer is written as a nested map, while dependencies below are written only as id
        // strings, so read must resolve them through the factory.
        if(customer != null) {
            properties.put("customer", customer.write(factory, references));
        }

        if(getDependencies() != null && !getDependencies().isEmpty()) {
            ArrayList<String> values = new ArrayList<String>();
            properties.put("dependencies", values);
            for(KitchenDisplay kitchenDisplay : getDependencies()) {
                // Each id is written with Long.toString, matching the string ids read passes to
                // factory.get.
                values.add(Long.toString(kitchenDisplay.getId()));
            }
        }
        return properties;
    }

    /**
     * Example: a new order requested for tomorrow, in the store's time zone, is a future order;
     * the same order requested for later today is not, and an order that is not new never is.
     */
    public boolean isFutureOrder() {
        return getRequested() != null && isNewOrder() && !DateUtils.isSameDay(Manager.getStore().getTimeZone(), getRequested(), new Date());
    }
    
    public String getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTypeLabel() {
        return typeLabel;
    }

    public void setTypeLabel(String typeLabel) {
        this.typeLabel = typeLabel;
    }

    public long getSubTotal() {
        return subTotal;
    }

    public void setSubTotal(long subTotal) {
        this.subTotal = subTotal;
    }

    public Long getSubTotalCash() {
        return subTotalCash;
    }

    public void setSubTotalCash(Long subTotalCash) {
        this.subTotalCash = subTotalCash;
    }

    public Long getSubTotalCredit() {
        return subTotalCredit;
    }

    public void setSubTotalCredit(Long subTotalCredit) {
        this.subTotalCredit = subTotalCredit;
    }

    public long getDiscount() {
        return discount;
    }

    public void setDiscount(long discount) {
        this.discount = discount;
    }

    public Long getDiscountCash() {
        return discountCash;
    }

    public void setDiscountCash(Long discountCash) {
        this.discountCash = discountCash;
    }

    public Long getDiscountCredit() {
        return discountCredit;
    }

    public void setDiscountCredit(Long discountCredit) {
        this.discountCredit = discountCredit;
    }

    public long getTip() {
        return tip;
    }

    public void setTip(long tip) {
        this.tip = tip;
    }

    /**
     * Returns the suggested gratuity; the paid part comes from getGratuityPaid.
     */
    public long getGratuity() {
        return gratuity;
    }

    public void setGratuity(long gratuity) {
        this.gratuity = gratuity;
    }

    public Long getGratuityCash() {
        return gratuityCash;
    }

    public void setGratuityCash(Long gratuityCash) {
        this.gratuityCash = gratuityCash;
    }

    public Long getGratuityCredit() {
        return gratuityCredit;
    }

    public void setGratuityCredit(Long gratuityCredit) {
        this.gratuityCredit = gratuityCredit;
    }

    public long getGratuityPaid() {
        return gratuityPaid;
    }

    public void setGratuityPaid(long gratuityPaid) {
        this.gratuityPaid = gratuityPaid;
    }

    public long getTax() {
        return tax;
    }

    public void setTax(long tax) {
        this.tax = tax;
    }

    public Long getTaxCash() {
        return taxCash;
    }

    public void setTaxCash(Long taxCash) {
        this.taxCash = taxCash;
    }

    public Long getTaxCredit() {
        return taxCredit;
    }

    public void setTaxCredit(Long taxCredit) {
        this.taxCredit = taxCredit;
    }

    /**
     * Includes the gratuity already paid, as set by the constructor.
     */
    public long getPaid() {
        return paid;
    }

    public void setPaid(long paid) {
        this.paid = paid;
    }

    /**
     * Includes the suggested gratuity, as set by the constructor.
     */
    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public Long getTotalCash() {
        return totalCash;
    }

    public void setTotalCash(Long totalCash) {
        this.totalCash = totalCash;
    }

    public Long getTotalCredit() {
        return totalCredit;
    }

    public void setTotalCredit(Long totalCredit) {
        this.totalCredit = totalCredit;
    }

    /**
     * Includes any unpaid positive gratuity; a negative value is what triggers the overpaid close
     * message.
     */
    public long getBalanceDue() {
        return balanceDue;
    }

    public void setBalanceDue(long balanceDue) {
        this.balanceDue = balanceDue;
    }

    public Long getBalanceDueCash() {
        return balanceDueCash;
    }

    public void setBalanceDueCash(Long balanceDueCash) {
        this.balanceDueCash = balanceDueCash;
    }

    public Long getBalanceDueCredit() {
        return balanceDueCredit;
    }

    public void setBalanceDueCredit(Long balanceDueCredit) {
        this.balanceDueCredit = balanceDueCredit;
    }

    public int getPaymentCount() {
        return paymentCount;
    }

    public void setPaymentCount(int paymentCount) {
        this.paymentCount = paymentCount;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public Date getRequested() {
        return requested;
    }

    public void setRequested(Date requested) {
        this.requested = requested;
    }

    /**
     * Holds only the server's first name when built from an order.
     */
    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    /**
     * Empty, not null, when the order had no terminal at construction.
     */
    public String getTerminal() {
        return terminal;
    }

    public void setTerminal(String terminal) {
        this.terminal = terminal;
    }

    public boolean isSeatView() {
        return seatView;
    }

    public void setSeatView(boolean seatView) {
        this.seatView = seatView;
    }

    public boolean isCourseView() {
        return courseView;
    }

    public void setCourseView(boolean courseView) {
        this.courseView = courseView;
    }

    public boolean isFireHold() {
        return fireHold;
    }

    public void setFireHold(boolean fireHold) {
        this.fireHold = fireHold;
    }

    /**
     * May be null after read when the map had no selections key; constructors always create the
     * list.
     */
    public ArrayList<Selection> getSelections() {
        return selections;
    }

    public void setSelections(ArrayList<Selection> selections) {
        this.selections = selections;
    }

    /**
     * Null when the order had no discounts.
     */
    public ArrayList<Discount> getDiscounts() {
        return discounts;
    }

    public void setDiscounts(ArrayList<Discount> discounts) {
        this.discounts = discounts;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public boolean isPromptForName() {
        return promptForName;
    }

    public void setPromptForName(boolean promptForName) {
        this.promptForName = promptForName;
    }

    public boolean isPromptForSeats() {
        return promptForSeats;
    }

    public void setPromptForSeats(boolean promptForSeats) {
        this.promptForSeats = promptForSeats;
    }

    public ArrayList<User> getPromptForServer() {
        return promptForServer;
    }

    public void setPromptForServer(ArrayList<User> promptForServer) {
        this.promptForServer = promptForServer;
    }

    public boolean isShowTotalButton() {
        return showTotalButton;
    }

    public void setShowTotalButton(boolean showTotalButton) {
        this.showTotalButton = showTotalButton;
    }

    public boolean isQuickSale() {
        return quickSale;
    }

    public void setQuickSale(boolean quickSale) {
        this.quickSale = quickSale;
    }    
    
    public boolean isUpdated() {
        return updated;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    public boolean isNewOrder() {
        return newOrder;
    }

    public void setNewOrder(boolean newOrder) {
        this.newOrder = newOrder;
    }

    /**
     * The getter and setter names differ (isBumped and setIsBumped); read and write both use the
     * key isBumped.
     */
    public boolean isBumped() {
        return isBumped;
    }

    public void setIsBumped(boolean isBumped) {
        this.isBumped = isBumped;
    }

    /**
     * Set from the managed order's wasBumped at construction, or from the wasBumped key in read.
     */
    public boolean wasBumped() {
        return wasBumped;
    }

    public void setWasBumped(boolean wasBumped) {
        this.wasBumped = wasBumped;
    }
    
    public boolean isPromptForDonation() {
        return promptForDonation;
    }

    public void setPromptForDonation(boolean promptForDonation) {
        this.promptForDonation = promptForDonation;
    }

    public boolean isAllowClose() {
        return allowClose;
    }

    public void setAllowClose(boolean allowClose) {
        this.allowClose = allowClose;
    }

    public boolean isUnfinalizedSacoaSelection() {
        return unfinalizedSacoaSelection;
    }

    public void setUnfinalizedSacoaSelection(boolean unfinalizedSacoaSelection) {
        this.unfinalizedSacoaSelection = unfinalizedSacoaSelection;
    }    
    
    public String getCloseMessage() {
        return closeMessage;
    }

    public void setCloseMessage(String closeMessage) {
        this.closeMessage = closeMessage;
    }

    /**
     * Not carried by read or write, so it is true only on a snapshot built directly from a
     * delivery order that has directions.
     */
    public boolean isDirections() {
        return directions;
    }

    public void setDirections(boolean directions) {
        this.directions = directions;
    }        

    public Long getKvdId() {
        return kvdId;
    }

    public void setKvdId(Long kvdId) {
        this.kvdId = kvdId;
    }

    /**
     * Null when no other kitchen display matched, or when the order was not built for a managed
     * display.
     */
    public ArrayList<KitchenDisplay> getDependencies() {
        return dependencies;
    }

    public void setDependencies(ArrayList<KitchenDisplay> dependencies) {
        this.dependencies = dependencies;
    }

    /**
     * Holds the driver's id only, not the driver object.
     */
    public Long getDriver() {
        return driver;
    }

    public void setDriver(Long driver) {
        this.driver = driver;
    }

    /**
     * isCashOnly and paidCredit are set only by the constructor; read and write leave them alone.
     */
    public boolean isCashOnly() {
        return isCashOnly;
    }

    public void setCashOnly(boolean isCashOnly) {
        this.isCashOnly = isCashOnly;
    }

    public boolean isPaidCredit() {
        return paidCredit;
    }

    public void setPaidCredit(boolean paidCredit) {
        this.paidCredit = paidCredit;
    }

    /**
     * Dual pricing is detected from totalCredit alone. It is non-null only when both clones were
     * made at construction, or when read found a totalCredit value.
     */
    public boolean isModuleDualPrice() {
        return getTotalCredit() != null;
    }
}
