/*
 * Turns maps decoded by the data layer back into touchscreen objects, finds objects by type and
 * id, and deletes them through their serializers. create reads the map's @class and id and picks a
 * concrete class. It reuses an entity the store already holds, or builds, registers and writes a
 * new one, and then fills most results from the map with read. get searches the store first, then
 * the parent adapter, then a remote URL. All three methods share the store, user manager and
 * permission manager fields, and create can replace all three when a map carries a different
 * store.
 */
package com.valvaza.touchscreen;

import com.codename1.io.Log;
import com.codename1.util.StringUtil;
import com.torberix.db.Mappable;
import com.torberix.db.MappableMap;
import com.torberix.db.RemoteSerializableAdapter;
import com.torberix.db.Serializable;
import com.torberix.util.Status;
import com.valvaza.CashInOutPettyCash;
import com.valvaza.CashInOutPettyCashType;
import com.valvaza.CustomMeasurementUnit;
import com.valvaza.UserManager;
import com.valvaza.alert.AlertAdapter;
import com.valvaza.layout.AreaLocation;
import com.valvaza.layout.AreaShape;
import com.valvaza.rest.internal.ErrorResponse;
import com.valvaza.rest.internal.PaymentRest;
import com.valvaza.rule.Rule;
import com.valvaza.security.PermissionManager;
import com.valvaza.touchscreen.alert.AlertAssignedDriver;
import com.valvaza.touchscreen.alert.AlertItemSold;
import com.valvaza.touchscreen.alert.AlertMainItemAvailabilityChange;
import com.valvaza.touchscreen.alert.AlertMainItemPriceChange;
import com.valvaza.touchscreen.alert.AlertOrderCompedMoreThan;
import com.valvaza.touchscreen.alert.AlertOrderFullyComped;
import com.valvaza.touchscreen.alert.AlertOrderTotalMoreThan;
import com.valvaza.touchscreen.alert.AlertOrderZeroed;
import com.valvaza.touchscreen.alert.AlertPaymentVoided;
import com.valvaza.touchscreen.alert.AlertReportedTipsLowerThan;
import com.valvaza.touchscreen.alert.AlertSelectionRemoved;
import com.valvaza.touchscreen.alert.AlertShiftLongerThan;
import com.valvaza.touchscreen.alert.AlertStoreClosed;
import com.valvaza.touchscreen.alert.AlertStoreOpened;
import com.valvaza.touchscreen.rest.internal.StoreRest;
import com.valvaza.touchscreen.rule.CustomerOrderDefaultItem;
import com.valvaza.touchscreen.rule.CustomerOrderRecipeGroups;
import com.valvaza.touchscreen.rule.CustomerOrderTaxExempt;
import com.valvaza.touchscreen.rule.Donation;
import com.valvaza.touchscreen.rule.NonCompableRecipeGroups;
import com.valvaza.touchscreen.rule.NonDiscountableRecipeGroups;
import com.valvaza.touchscreen.rule.PercentageDefaultItem;
import com.valvaza.touchscreen.rule.XForY;
import com.valvaza.touchscreen.ui.AuthUser;
import com.valvaza.touchscreen.ui.Availability;
import com.valvaza.touchscreen.ui.AvailabilityItem;
import com.valvaza.touchscreen.ui.Button;
import com.valvaza.touchscreen.ui.CashInCashDrawer;
import com.valvaza.touchscreen.ui.CashOutCashDrawer;
import com.valvaza.touchscreen.ui.CashOutUser;
import com.valvaza.touchscreen.ui.CheckInOrder;
import com.valvaza.touchscreen.ui.ClockIn;
import com.valvaza.touchscreen.ui.ClockOut;
import com.valvaza.touchscreen.ui.CloseStore;
import com.valvaza.touchscreen.ui.CurrencyDenominations;
import com.valvaza.touchscreen.ui.DisplayInfo;
import com.valvaza.touchscreen.ui.DisplayStatus;
import com.valvaza.touchscreen.ui.Item;
import com.valvaza.touchscreen.ui.KVDOrderChange;
import com.valvaza.touchscreen.ui.KitchenInstruction;
import com.valvaza.touchscreen.ui.MainMenu;
import com.valvaza.touchscreen.ui.MenuChange;
import com.valvaza.touchscreen.ui.NewOnlineOrder;
import com.valvaza.touchscreen.ui.NewOrder;
import com.valvaza.touchscreen.ui.NewPaymentInfo;
import com.valvaza.touchscreen.ui.NosherItem;
import com.valvaza.touchscreen.ui.NosherOrder;
import com.valvaza.touchscreen.ui.NosherPayment;
import com.valvaza.touchscreen.ui.Notification;
import com.valvaza.touchscreen.ui.OpenStore;
import com.valvaza.touchscreen.ui.Order;
import com.valvaza.touchscreen.ui.OrderChange;
import com.valvaza.touchscreen.ui.OrderInfo;
import com.valvaza.touchscreen.ui.OrderMergedCurrent;
import com.valvaza.touchscreen.ui.OrderPaymentInfo;
import com.valvaza.touchscreen.ui.OrderPrint;
import com.valvaza.touchscreen.ui.OrderPropertiesMenu;
import com.valvaza.touchscreen.ui.PaymentInfo;
import com.valvaza.touchscreen.ui.PaymentPrint;
import com.valvaza.touchscreen.ui.PendingSetupRestart;
import com.valvaza.touchscreen.ui.PettyCash;
import com.valvaza.touchscreen.ui.Print;
import com.valvaza.touchscreen.ui.Quadrant;
import com.valvaza.touchscreen.ui.Report;
import com.valvaza.touchscreen.ui.ReportsInfo;
import com.valvaza.touchscreen.ui.SearchItem;
import com.valvaza.touchscreen.ui.SeatInfo;
import com.valvaza.touchscreen.ui.Selection;
import com.valvaza.touchscreen.ui.SelectionMenu;
import com.valvaza.touchscreen.ui.SplitOrderInfo;
import com.valvaza.touchscreen.ui.StoreChange;
import com.valvaza.touchscreen.ui.TerminalNotAuthorized;
import com.valvaza.touchscreen.ui.TerminalStatus;
import com.valvaza.touchscreen.ui.TipAdjustInfo;
import com.valvaza.touchscreen.ui.TrackData;
import com.valvaza.touchscreen.ui.UpdateOrder;

import java.util.Date;
import java.util.Map;

/**
 * Extends the base adapter of the same simple name; store, userManager and permissionManager are
 * fields of that parent, and this class reassigns them only in the store case of create. Names
 * from the base com.valvaza packages and from the touchscreen packages both resolve to the
 * touchscreen classes where both spellings are listed. Nested class names are accepted both in
 * source form with a dot and in binary form with a dollar sign.
 */
public class MappingFactoryAdapter extends com.valvaza.MappingFactoryAdapter {

    /**
     * Hands the three collaborators to the parent, which keeps them in the fields used by create,
     * get and delete. These stay in use until create meets a store map whose id differs from the
     * id of Manager's current store, or finds Manager has no store; create then replaces all three
     * with the new store.
     */
    public MappingFactoryAdapter(Store store, UserManager userManager, PermissionManager permissionManager) {
        super(store, userManager, permissionManager);
    }

    @Override
    public <T> T create(Class<T> type, Map map) throws Exception {
        // @class decides everything below; when it is absent no case runs, value stays null and
        // the fallback after the switch wraps the map as a MappableMap.
        String className = (String) map.get("@class");
        // A map without id yields -1, so entity cases then look up id -1 in the store and, on a
        // miss, build and write an object with id -1. remoteId is the key for the AuthRequest
        // lookup and part of the Attendance lookup, and name is the key for the petty cash type
        // lookup; any of them may be null.
        long id = map.get("id") == null ? -1 : getLong(map, "id");
        String remoteId = (String) map.get("remoteId");
        String name = (String) map.get("name");
        // Stays null when no case matches, when a case declines the map or when building fails
        // before assignment, and the fallback after the switch then decides what null means.
        T value = null;
        if (className != null) {
            // every alert and rule subclass is resolved through the shared alert / rule entry
            if (className.startsWith("com.valvaza.alert.") || className.startsWith("com.valvaza.touchscreen.alert.")) {
                // For example com.valvaza.touchscreen.alert.AlertItemSold becomes
                // com.valvaza.touchscreen.alert.Alert here, so the store is searched by id before
                // any concrete alert class is chosen. Rule names are collapsed the same way just
                // below.
                className = "com.valvaza.touchscreen.alert.Alert";
            } else if (className.startsWith("com.valvaza.rule.") || className.startsWith("com.valvaza.touchscreen.rule.")) {
                className = "com.valvaza.touchscreen.rule.Rule";
            }
            // Each case puts a cached or new object in value or leaves it null. Several cases list
            // two or four spellings that build the same class.
            switch (className) {
                case "com.valvaza.touchscreen.alert.Alert":
                case "com.valvaza.alert.Alert": {
                    // A stored alert is returned as it is and filled from the map by the read at
                    // the end of create; only a miss builds a new concrete alert.
                    AlertAdapter alert = this.store.getAlert(id);
                    if (alert == null) {
                        try {
                            // className was collapsed to the generic alert entry above, so the
                            // concrete name is read back from @class. Base-package names are moved
                            // to the touchscreen package first. For example,
                            // com.valvaza.alert.AlertStoreOpened becomes
                            // com.valvaza.touchscreen.alert.AlertStoreOpened before the match
                            // below. className keeps this concrete name for the rest of create().
                            if ((className = (String) map.get("@class")).startsWith("com.valvaza.alert.")) {
                                className = StringUtil.replaceAll(className, "com.valvaza.alert.", "com.valvaza.touchscreen.alert.");
                            }
                            // An @class outside these fourteen names leaves alert null. The next
                            // call on it then throws a NullPointerException, which the catch logs;
                            // value stays null, and the concrete name left in className goes to
                            // the parent create after the switch.
                            switch (className) {
                                case "com.valvaza.touchscreen.alert.AlertAssignedDriver":
                                    alert = new AlertAssignedDriver();
                                    break;
                                case "com.valvaza.touchscreen.alert.AlertItemSold":
                                    alert = new AlertItemSold();
                                    break;
                                case "com.valvaza.touchscreen.alert.AlertMainItemAvailabilityChange":
                                    alert = new AlertMainItemAvailabilityChange();
                                    break;
                                case "com.valvaza.touchscreen.alert.AlertMainItemPriceChange":
                                    alert = new AlertMainItemPriceChange();
                                    break;
                                case "com.valvaza.touchscreen.alert.AlertOrderCompedMoreThan":
                                    alert = new AlertOrderCompedMoreThan();
                                    break;
                                case "com.valvaza.touchscreen.alert.AlertOrderFullyComped":
                                    alert = new AlertOrderFullyComped();
                                    break;
                                case "com.valvaza.touchscreen.alert.AlertOrderTotalMoreThan":
                                    alert = new AlertOrderTotalMoreThan();
                                    break;
                                case "com.valvaza.touchscreen.alert.AlertOrderZeroed":
                                    alert = new AlertOrderZeroed();
                                    break;
                                case "com.valvaza.touchscreen.alert.AlertPaymentVoided":
                                    alert = new AlertPaymentVoided();
                                    break;
                                case "com.valvaza.touchscreen.alert.AlertReportedTipsLowerThan":
                                    alert = new AlertReportedTipsLowerThan();
                                    break;
                                case "com.valvaza.touchscreen.alert.AlertSelectionRemoved":
                                    alert = new AlertSelectionRemoved();
                                    break;
                                case "com.valvaza.touchscreen.alert.AlertShiftLongerThan":
                                    alert = new AlertShiftLongerThan();
                                    break;
                                case "com.valvaza.touchscreen.alert.AlertStoreClosed":
                                    alert = new AlertStoreClosed();
                                    break;
                                case "com.valvaza.touchscreen.alert.AlertStoreOpened":
                                    alert = new AlertStoreOpened();
                                    break;
                            }
                            // Only alerts implementing SettableId receive the map's id; the others
                            // keep whatever id their constructor gave them.
                            if (alert instanceof SettableId) {
                                ((SettableId) alert).setId(id);
                            }
                            // Listeners are attached before write, so the store's write listener
                            // is already registered when the new alert is first written. The alert
                            // is added as its own delete listener next to the store.
                            alert.getSerializer(Factory.getInstance()).addWriteListener(this.store);
                            alert.getSerializer(Factory.getInstance()).addDeleteListener(this.store);
                            alert.getSerializer(Factory.getInstance()).addDeleteListener(alert);
                            alert.getSerializer(Factory.getInstance()).write();
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    // A newly built alert is cast here after its write and is then filled from the
                    // map by the final read. If the registration or write threw, the alert is
                    // still returned, unwritten.
                    value = (T) alert;
                    break;
                }
                case "com.valvaza.touchscreen.rule.Rule":
                case "com.valvaza.rule.Rule": {
                    // Rules follow the alert path step by step: store lookup by id, base-package
                    // names moved to com.valvaza.touchscreen.rule, eight concrete classes, then
                    // listener registration and a single write.
                    Rule rule = this.store.getRule(id);
                    if (rule == null) {
                        try {
                            // For example com.valvaza.rule.XForY is read back from @class and
                            // becomes com.valvaza.touchscreen.rule.XForY before the match below.
                            // As with alerts, className keeps this concrete name for the rest of
                            // create.
                            if ((className = (String) map.get("@class")).startsWith("com.valvaza.rule.")) {
                                className = StringUtil.replaceAll(className, "com.valvaza.rule.", "com.valvaza.touchscreen.rule.");
                            }
                            // An unlisted rule name leaves rule null. The NullPointerException
                            // from getSerializer is caught and logged, value stays null, and the
                            // concrete name is handed to the parent create after the switch.
                            switch (className) {
                                case "com.valvaza.touchscreen.rule.CustomerOrderDefaultItem":
                                    rule = new CustomerOrderDefaultItem();
                                    break;
                                case "com.valvaza.touchscreen.rule.CustomerOrderRecipeGroups":
                                    rule = new CustomerOrderRecipeGroups();
                                    break;
                                case "com.valvaza.touchscreen.rule.CustomerOrderTaxExempt":
                                    rule = new CustomerOrderTaxExempt();
                                    break;
                                case "com.valvaza.touchscreen.rule.Donation":
                                    rule = new Donation();
                                    break;
                                case "com.valvaza.touchscreen.rule.NonCompableRecipeGroups":
                                    rule = new NonCompableRecipeGroups();
                                    break;
                                case "com.valvaza.touchscreen.rule.NonDiscountableRecipeGroups":
                                    rule = new NonDiscountableRecipeGroups();
                                    break;
                                case "com.valvaza.touchscreen.rule.PercentageDefaultItem":
                                    rule = new PercentageDefaultItem();
                                    break;
                                case "com.valvaza.touchscreen.rule.XForY":
                                    rule = new XForY();
                                    break;
                            }
                            if (rule instanceof SettableId) {
                                ((SettableId) rule).setId(id);
                            }
                            // A new rule gets the same registration as an alert: the store as
                            // write and delete listener and the rule as its own delete listener,
                            // all before the single write.
                            rule.getSerializer(Factory.getInstance()).addWriteListener(this.store);
                            rule.getSerializer(Factory.getInstance()).addDeleteListener(this.store);
                            rule.getSerializer(Factory.getInstance()).addDeleteListener(rule);
                            rule.getSerializer(Factory.getInstance()).write();
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    value = (T) rule;
                    break;
                }
                // Message, event and view types such as this one are built empty on every call,
                // never looked up in the store, and receive their fields from the read at the end
                // of create.
                case "com.valvaza.touchscreen.ui.NewOrder":
                    value = (T) new NewOrder();
                    break;
                // Both spellings of the nested class name are accepted: the source form with a dot
                // and the binary form with a dollar sign that Class.getName reports.
                case "com.valvaza.touchscreen.rest.internal.StoreRest.StoreStatus":
                case "com.valvaza.touchscreen.rest.internal.StoreRest$StoreStatus":
                    value = (T) new StoreRest.StoreStatus();
                    break;
                case "com.valvaza.touchscreen.StoreManager.UpdatePending":
                case "com.valvaza.touchscreen.StoreManager$UpdatePending":
                    value = (T) new StoreManager.UpdatePending();
                    break;
                case "com.valvaza.TaxAdjustmentSelection":
                case "com.valvaza.touchscreen.TaxAdjustmentSelection":
                    // The owning order is taken from the map's customerOrder entry by a plain
                    // cast. That entry must already hold a touchscreen CustomerOrder or null,
                    // otherwise a ClassCastException leaves create. Every selection case below
                    // does the same, and none of them is cached in the store.
                    value = (T) new TaxAdjustmentSelection((CustomerOrder) map.get("customerOrder"));
                    break;
                case "com.valvaza.touchscreen.FileReplicatorWS$FileEvent":
                case "com.valvaza.touchscreen.FileReplicatorWS.FileEvent":
                    value = (T) new FileReplicatorWS.FileEvent();
                    break;
                case "com.valvaza.touchscreen.ui.AuthUser":
                    value = (T) new AuthUser();
                    break;
                case "com.valvaza.touchscreen.KitchenDisplay":
                case "com.valvaza.KitchenDisplay": {
                    // Kitchen displays show the pattern most entity cases repeat: look up by id
                    // and, only on a miss, build, register listeners and write. The cast assumes
                    // the store holds the touchscreen KitchenDisplay class for this id.
                    KitchenDisplay display = (KitchenDisplay) this.store.getKitchenDisplay(id);
                    if (display == null) {
                        // The constructor receives the map's id, which is -1 when the map had
                        // none.
                        display = new KitchenDisplay(id);
                        try {
                            display.getSerializer(Factory.getInstance()).addWriteListener(this.store);
                            display.getSerializer(Factory.getInstance()).addDeleteListener(this.store);
                            display.getSerializer(Factory.getInstance()).addDeleteListener(display);
                            display.getSerializer(Factory.getInstance()).write();
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    value = (T) display;
                    break;
                }
                case "com.valvaza.layout.AreaLocation": {
                    // Layout locations are matched only by their layout-package name, without a
                    // touchscreen spelling. A new one is built from the id alone and the final
                    // read supplies its remaining fields.
                    AreaLocation location = this.store.getAreaLocation(id);
                    if (location == null) {
                        location = new AreaLocation(id);
                        try {
                            location.getSerializer(Factory.getInstance()).addWriteListener(this.store);
                            location.getSerializer(Factory.getInstance()).addDeleteListener(this.store);
                            location.getSerializer(Factory.getInstance()).addDeleteListener(location);
                            location.getSerializer(Factory.getInstance()).write();
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    value = (T) location;
                    break;
                }
                case "com.valvaza.ComboSelection":
                case "com.valvaza.touchscreen.ComboSelection":
                    value = (T) new ComboSelection((CustomerOrder) map.get("customerOrder"));
                    break;
                case "com.valvaza.MainItem":
                case "com.valvaza.touchscreen.MainItem": {
                    // Main, side, combo and additional-ingredient items share the store's single
                    // item lookup. The cast therefore assumes the id belongs to an item of the
                    // requested kind; an item of another kind stored under that id throws
                    // ClassCastException out of create.
                    MainItem item = (MainItem) this.store.getItem(id);
                    if (item == null) {
                        item = new MainItem(id);
                        try {
                            item.getSerializer(Factory.getInstance()).addWriteListener(this.store);
                            item.getSerializer(Factory.getInstance()).addDeleteListener(this.store);
                            item.getSerializer(Factory.getInstance()).addDeleteListener(item);
                            item.getSerializer(Factory.getInstance()).write();
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    value = (T) item;
                    break;
                }
                case "com.valvaza.touchscreen.RoundingSelection":
                case "com.valvaza.RoundingSelection":
                    value = (T) new RoundingSelection((CustomerOrder) map.get("customerOrder"));
                    break;
                case "com.valvaza.touchscreen.ui.DisplayInfo":
                    value = (T) new DisplayInfo();
                    break;
                case "com.valvaza.touchscreen.ui.OrderMergedCurrent":
                    value = (T) new OrderMergedCurrent();
                    break;
                case "com.valvaza.CustomerOrder":
                case "com.valvaza.touchscreen.CustomerOrder":
                    // A customer order is built new on every call and not looked up in the store;
                    // its contents come from the final read.
                    value = (T) new CustomerOrder();
                    break;
                case "com.valvaza.touchscreen.PreparationGroup":
                case "com.valvaza.PreparationGroup": {
                    // Preparation groups, recipes, discounts and the other cached entities below
                    // follow the same lookup, build, register and write steps as kitchen displays,
                    // each through its own store getter.
                    PreparationGroup group = (PreparationGroup) this.store.getPreparationGroup(id);
                    if (group == null) {
                        group = new PreparationGroup(id);
                        try {
                            group.getSerializer(Factory.getInstance()).addWriteListener(this.store);
                            group.getSerializer(Factory.getInstance()).addDeleteListener(this.store);
                            group.getSerializer(Factory.getInstance()).addDeleteListener(group);
                            group.getSerializer(Factory.getInstance()).write();
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    value = (T) group;
                    break;
                }
                case "com.valvaza.touchscreen.NoSaleManager$NoSale":
                case "com.valvaza.touchscreen.NoSaleManager.NoSale":
                    value = (T) new NoSaleManager.NoSale();
                    break;
                case "com.valvaza.touchscreen.ui.CheckInOrder":
                    value = (T) new CheckInOrder();
                    break;
                case "com.valvaza.touchscreen.rest.internal.PaymentRest$Data":
                case "com.valvaza.touchscreen.rest.internal.PaymentRest.Data":
                    value = (T) new PaymentRest.Data();
                    break;
                case "com.valvaza.Recipe":
                case "com.valvaza.touchscreen.Recipe": {
                    Recipe recipe = (Recipe) this.store.getRecipe(id);
                    if (recipe == null) {
                        recipe = new Recipe(id);
                        try {
                            recipe.getSerializer(Factory.getInstance()).addWriteListener(this.store);
                            recipe.getSerializer(Factory.getInstance()).addDeleteListener(this.store);
                            recipe.getSerializer(Factory.getInstance()).addDeleteListener(recipe);
                            recipe.getSerializer(Factory.getInstance()).write();
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    value = (T) recipe;
                    break;
                }
                case "com.valvaza.touchscreen.RemoteLockManagerWS.LockUserEvent":
                case "com.valvaza.touchscreen.RemoteLockManagerWS$LockUserEvent":
                    // Lock and unlock events for users and cash drawers receive the map's id
                    // through their constructors, while the system lock and unlock events are
                    // built without it.
                    value = (T) new RemoteLockManagerWS.LockUserEvent(id);
                    break;
                case "com.valvaza.SideItem":
                case "com.valvaza.touchscreen.SideItem": {
                    // Side items come from the same item lookup as main items, so an id stored as
                    // a different item kind fails this cast.
                    SideItem item = (SideItem) this.store.getItem(id);
                    if (item == null) {
                        item = new SideItem(id);
                        try {
                            item.getSerializer(Factory.getInstance()).addWriteListener(this.store);
                            item.getSerializer(Factory.getInstance()).addDeleteListener(this.store);
                            item.getSerializer(Factory.getInstance()).addDeleteListener(item);
                            item.getSerializer(Factory.getInstance()).write();
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    value = (T) item;
                    break;
                }
                case "com.valvaza.Discount":
                case "com.valvaza.touchscreen.Discount": {
                    Discount discount = (Discount) this.store.getDiscount(id);
                    if (discount == null) {
                        discount = new Discount(id);
                        try {
                            discount.getSerializer(Factory.getInstance()).addWriteListener(this.store);
                            discount.getSerializer(Factory.getInstance()).addDeleteListener(this.store);
                            discount.getSerializer(Factory.getInstance()).addDeleteListener(discount);
                            discount.getSerializer(Factory.getInstance()).write();
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    value = (T) discount;
                    break;
                }
                case "com.valvaza.touchscreen.ui.Availability":
                    value = (T) new Availability();
                    break;
                case "com.valvaza.touchscreen.ui.StoreChange":
                    value = (T) new StoreChange();
                    break;
                case "com.valvaza.touchscreen.ui.CashInCashDrawer":
                    value = (T) new CashInCashDrawer();
                    break;
                case "com.valvaza.touchscreen.ui.SplitOrderInfo.SplitItemInfo":
                case "com.valvaza.touchscreen.ui.SplitOrderInfo$SplitItemInfo":
                    value = (T) new SplitOrderInfo.SplitItemInfo();
                    break;
                case "com.valvaza.touchscreen.ui.SplitOrderInfo":
                    value = (T) new SplitOrderInfo();
                    break;
                case "com.valvaza.touchscreen.ui.PendingSetupRestart":
                    value = (T) new PendingSetupRestart();
                    break;
                case "com.valvaza.CashInOut":
                case "com.valvaza.touchscreen.CashInOut": {
                    // The store's cash-in/out lock covers the lookup, the construction and the
                    // read. Two create calls for the same record therefore cannot interleave these
                    // steps.
                    Object cashInOutLock = this.store.getCashInOutLock();
                    synchronized (cashInOutLock) {
                        long batchId = getLong(map, "batchId");
                        // Only records of the store's current batch are handled here. For example,
                        // with the store on batch 7, a map with batchId 7 enters. A map with
                        // batchId 6 leaves value null, and the fallback after the switch passes it
                        // to the parent create.
                        if (this.store.getBatchId() == batchId) {
                            Date cashInDate = getDate(map, "cashInDate");
                            Date cashOutDate = getDate(map, "cashOutDate");
                            // The user and, when the map names one, the cash drawer are resolved
                            // by id before the store lookup. A map without cashDrawer searches
                            // with a null drawer.
                            User user = get(User.class, getLong(map, "user"));
                            CashDrawer cashDrawer = map.get("cashDrawer") == null ? null : get(CashDrawer.class, getLong(map, "cashDrawer"));
                            // The store matches the record on id, user, both dates and the drawer
                            // together. A hit is moved to the map's id; a miss builds a new record
                            // bound to this store, the user, the batch and the id.
                            CashInOut cashInOut = (CashInOut) this.store.getCashInOut(id, user, cashInDate, cashDrawer, cashOutDate);
                            if (cashInOut == null) {
                                cashInOut = new CashInOut((Store) this.store, user, batchId, id);
                            } else {
                                cashInOut.setId(id);
                            }
                            // This is the record's only read: the final read after the switch
                            // skips CashInOut values. The read runs inside the lock, so the record
                            // is filled before the lock is released.
                            cashInOut.read(this, map);
                            value = (T) cashInOut;
                        }
                    }
                    break;
                }
                case "com.valvaza.MainSelection":
                case "com.valvaza.touchscreen.MainSelection":
                    // Main selections get extra listeners at the end of create: their order as
                    // write listener and the order manager as write and delete listener, attached
                    // before the final read.
                    value = (T) new MainSelection((CustomerOrder) map.get("customerOrder"));
                    break;
                case "com.valvaza.PercentageSelection":
                case "com.valvaza.touchscreen.PercentageSelection":
                    value = (T) new PercentageSelection((CustomerOrder) map.get("customerOrder"));
                    break;
                case "com.valvaza.touchscreen.ui.DisplayStatus":
                    value = (T) new DisplayStatus();
                    break;
                case "com.valvaza.touchscreen.ui.ClockIn":
                    value = (T) new ClockIn();
                    break;
                case "com.valvaza.Preparation":
                case "com.valvaza.touchscreen.Preparation": {
                    Preparation preparation = (Preparation) this.store.getPreparation(id);
                    if (preparation == null) {
                        preparation = new Preparation(id);
                        try {
                            preparation.getSerializer(Factory.getInstance()).addWriteListener(this.store);
                            preparation.getSerializer(Factory.getInstance()).addDeleteListener(this.store);
                            preparation.getSerializer(Factory.getInstance()).addDeleteListener(preparation);
                            preparation.getSerializer(Factory.getInstance()).write();
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    value = (T) preparation;
                    break;
                }
                case "com.valvaza.touchscreen.ui.NewOnlineOrder":
                    value = (T) new NewOnlineOrder();
                    break;
                case "com.valvaza.CashInOutPettyCashType":
                case "com.valvaza.touchscreen.CashInOutPettyCashType": {
                    // Petty cash types are keyed by the map's name instead of its id, so the id
                    // read above plays no part here.
                    CashInOutPettyCashType pettyCashType = this.store.getCashInOutPettyCashType(name);
                    if (pettyCashType == null) {
                        pettyCashType = new CashInOutPettyCashType();
                        // The name, by which the store knows the type, is set before the first write.
                        pettyCashType.setName(name);
                        try {
                            pettyCashType.getSerializer(Factory.getInstance()).addWriteListener(this.store);
                            pettyCashType.getSerializer(Factory.getInstance()).addDeleteListener(this.store);
                            pettyCashType.getSerializer(Factory.getInstance()).addDeleteListener(pettyCashType);
                            pettyCashType.getSerializer(Factory.getInstance()).write();
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    value = (T) pettyCashType;
                    break;
                }
                case "com.valvaza.touchscreen.ui.KVDOrderChange":
                    value = (T) new KVDOrderChange();
                    break;
                case "com.valvaza.touchscreen.ui.OrderPaymentInfo":
                    value = (T) new OrderPaymentInfo();
                    break;
                case "com.valvaza.touchscreen.ui.AvailabilityItem":
                    value = (T) new AvailabilityItem();
                    break;
                // Payments, like customers and customer orders, are built new on every call and
                // not looked up in the store.
                case "com.valvaza.Payment":
                case "com.valvaza.touchscreen.Payment":
                    value = (T) new Payment();
                    break;
                case "com.valvaza.CashDrawer":
                case "com.valvaza.touchscreen.CashDrawer": {
                    // get resolves CashDrawer ids through this same store getter, so the CashInOut
                    // case above finds drawers registered here.
                    CashDrawer cashDrawer = (CashDrawer) this.store.getCashDrawer(id);
                    if (cashDrawer == null) {
                        cashDrawer = new CashDrawer(id);
                        try {
                            cashDrawer.getSerializer(Factory.getInstance()).addWriteListener(this.store);
                            cashDrawer.getSerializer(Factory.getInstance()).addDeleteListener(this.store);
                            cashDrawer.getSerializer(Factory.getInstance()).addDeleteListener(cashDrawer);
                            cashDrawer.getSerializer(Factory.getInstance()).write();
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    value = (T) cashDrawer;
                    break;
                }
                case "com.valvaza.Terminal":
                case "com.valvaza.touchscreen.Terminal": {
                    // A terminal already in the store is returned unchanged. Only when the store
                    // has none with this id is the local terminal or a new one registered and
                    // written.
                    Terminal terminal = (Terminal) this.store.getTerminal(id);
                    if (terminal == null) {
                        // the local terminal is reused instead of creating a second instance
                        if (id == Long.parseLong(Profile.getInstance().get("TERMINAL_ID"))) {
                            // Manager's terminal then receives the same listeners and write as a
                            // newly built one. The Long.parseLong call above runs outside the try,
                            // so a TERMINAL_ID value that is not a decimal long throws
                            // NumberFormatException out of create instead of being logged.
                            terminal = Manager.getTerminal();
                        } else {
                            terminal = new Terminal(id);
                        }
                        try {
                            terminal.getSerializer(Factory.getInstance()).addWriteListener(this.store);
                            terminal.getSerializer(Factory.getInstance()).addDeleteListener(this.store);
                            terminal.getSerializer(Factory.getInstance()).addDeleteListener(terminal);
                            terminal.getSerializer(Factory.getInstance()).write();
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    value = (T) terminal;
                    break;
                }
                case "com.valvaza.Customer":
                case "com.valvaza.touchscreen.Customer":
                    value = (T) new Customer();
                    break;
                case "com.valvaza.Tax":
                case "com.valvaza.touchscreen.Tax": {
                    Tax tax = (Tax) this.store.getTax(id);
                    if (tax == null) {
                        tax = new Tax(id);
                        try {
                            tax.getSerializer(Factory.getInstance()).addWriteListener(this.store);
                            tax.getSerializer(Factory.getInstance()).addDeleteListener(this.store);
                            tax.getSerializer(Factory.getInstance()).addDeleteListener(tax);
                            tax.getSerializer(Factory.getInstance()).write();
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    value = (T) tax;
                    break;
                }
                case "com.valvaza.touchscreen.OrderManager$UpdatePending":
                case "com.valvaza.touchscreen.OrderManager.UpdatePending":
                    value = (T) new OrderManager.UpdatePending();
                    break;
                case "com.valvaza.security.Role":
                case "com.valvaza.touchscreen.Role": {
                    // Roles accept the security-package name next to the touchscreen one;
                    // permissions further down do the same.
                    Role role = (Role) this.store.getRole(id);
                    if (role == null) {
                        role = new Role(id);
                        try {
                            role.getSerializer(Factory.getInstance()).addWriteListener(this.store);
                            role.getSerializer(Factory.getInstance()).addDeleteListener(this.store);
                            role.getSerializer(Factory.getInstance()).addDeleteListener(role);
                            role.getSerializer(Factory.getInstance()).write();
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    value = (T) role;
                    break;
                }
                case "com.valvaza.ComboItem":
                case "com.valvaza.touchscreen.ComboItem": {
                    ComboItem item = (ComboItem) this.store.getItem(id);
                    if (item == null) {
                        item = new ComboItem(id);
                        try {
                            item.getSerializer(Factory.getInstance()).addWriteListener(this.store);
                            item.getSerializer(Factory.getInstance()).addDeleteListener(this.store);
                            item.getSerializer(Factory.getInstance()).addDeleteListener(item);
                            item.getSerializer(Factory.getInstance()).write();
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    value = (T) item;
                    break;
                }
                case "com.valvaza.rest.internal.StoreRest.KeyStoreManagerPasswords":
                case "com.valvaza.rest.internal.StoreRest$KeyStoreManagerPasswords":
                    value = (T) new com.valvaza.rest.internal.StoreRest.KeyStoreManagerPasswords();
                    break;
                case "com.valvaza.touchscreen.RemoteLockManagerWS.UnLockSystemEvent":
                case "com.valvaza.touchscreen.RemoteLockManagerWS$UnLockSystemEvent":
                    value = (T) new RemoteLockManagerWS.UnLockSystemEvent();
                    break;
                // All four spellings, base or touchscreen package with a dot or a dollar sign,
                // build the base-package totals class.
                case "com.valvaza.CashInOut.CashInOutTotals":
                case "com.valvaza.CashInOut$CashInOutTotals":
                case "com.valvaza.touchscreen.CashInOut.CashInOutTotals":
                case "com.valvaza.touchscreen.CashInOut$CashInOutTotals":
                    value = (T) new com.valvaza.CashInOut.CashInOutTotals();
                    break;
                case "com.valvaza.touchscreen.StoreManager.StoreStatusChange":
                case "com.valvaza.touchscreen.StoreManager$StoreStatusChange":
                    value = (T) new StoreManager.StoreStatusChange();
                    break;
                case "com.valvaza.EBeerSelection":
                case "com.valvaza.touchscreen.EBeerSelection":
                    value = (T) new EBeerSelection((CustomerOrder) map.get("customerOrder"));
                    break;
                case "com.valvaza.touchscreen.ui.Attendance":
                    value = (T) new com.valvaza.touchscreen.ui.Attendance();
                    break;
                case "com.valvaza.Charity":
                case "com.valvaza.touchscreen.Charity": {
                    Charity charity = (Charity) this.store.getCharity(id);
                    if (charity == null) {
                        charity = new Charity(id);
                        try {
                            charity.getSerializer(Factory.getInstance()).addWriteListener(this.store);
                            charity.getSerializer(Factory.getInstance()).addDeleteListener(this.store);
                            charity.getSerializer(Factory.getInstance()).addDeleteListener(charity);
                            charity.getSerializer(Factory.getInstance()).write();
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    value = (T) charity;
                    break;
                }
                case "com.valvaza.touchscreen.Safe.DepositWithdrawal":
                case "com.valvaza.touchscreen.Safe$DepositWithdrawal":
                case "com.valvaza.Safe.DepositWithdrawal":
                case "com.valvaza.Safe$DepositWithdrawal":
                    value = (T) new com.valvaza.Safe.DepositWithdrawal();
                    break;
                case "com.valvaza.touchscreen.CustomPaymentType":
                case "com.valvaza.CustomPaymentType": {
                    CustomPaymentType paymentType = (CustomPaymentType) this.store.getCustomPaymentType(id);
                    if (paymentType == null) {
                        paymentType = new CustomPaymentType(id);
                        try {
                            paymentType.getSerializer(Factory.getInstance()).addWriteListener(this.store);
                            paymentType.getSerializer(Factory.getInstance()).addDeleteListener(this.store);
                            paymentType.getSerializer(Factory.getInstance()).addDeleteListener(paymentType);
                            paymentType.getSerializer(Factory.getInstance()).write();
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    value = (T) paymentType;
                    break;
                }
                // These four names all end in CForeignCurrencyCashOutTotals, and each builds the
                // base-package ForeignCurrencyCashOutTotals class.
                case "com.valvaza.touchscreen.CashInOut$CForeignCurrencyCashOutTotals":
                case "com.valvaza.touchscreen.CashInOut.CForeignCurrencyCashOutTotals":
                case "com.valvaza.CashInOut$CForeignCurrencyCashOutTotals":
                case "com.valvaza.CashInOut.CForeignCurrencyCashOutTotals":
                    value = (T) new com.valvaza.CashInOut.ForeignCurrencyCashOutTotals();
                    break;
                case "com.valvaza.touchscreen.ui.OrderInfo":
                    value = (T) new OrderInfo();
                    break;
                case "com.valvaza.Printer":
                case "com.valvaza.touchscreen.Printer": {
                    Printer printer = (Printer) this.store.getPrinter(id);
                    if (printer == null) {
                        printer = new Printer(id);
                        try {
                            printer.getSerializer(Factory.getInstance()).addWriteListener(this.store);
                            printer.getSerializer(Factory.getInstance()).addDeleteListener(this.store);
                            printer.getSerializer(Factory.getInstance()).addDeleteListener(printer);
                            printer.getSerializer(Factory.getInstance()).write();
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    value = (T) printer;
                    break;
                }
                case "com.valvaza.AuthRequest":
                case "com.valvaza.touchscreen.AuthRequest": {
                    // The store's auth request lock covers the lookup, the store.add and the read.
                    // The lookup is keyed by remoteId, not by id.
                    Object authRequestLock = this.store.getAuthRequestLock();
                    synchronized (authRequestLock) {
                        AuthRequest authRequest = (AuthRequest) this.store.getAuthRequest(remoteId);
                        // A miss builds a request with the map's id; a hit keeps the stored object
                        // and moves it to the map's id.
                        if (authRequest == null) {
                            authRequest = new AuthRequest(id);
                        } else {
                            authRequest.isUpdated();
                            authRequest.setId(id);
                        }
                        // The request is added to the store before its fields are read, so if read
                        // throws, the store already holds the request. This is its only read,
                        // since the final read after the switch skips AuthRequest.
                        this.store.add(authRequest);
                        authRequest.read(this, map);
                        value = (T) authRequest;
                    }
                    break;
                }
                case "com.valvaza.touchscreen.ui.PaymentInfo":
                    value = (T) new PaymentInfo();
                    break;
                case "com.valvaza.touchscreen.Schedule":
                case "com.valvaza.Schedule": {
                    Schedule schedule = (Schedule) this.store.getSchedule(id);
                    if (schedule == null) {
                        schedule = new Schedule(id);
                        try {
                            schedule.getSerializer(Factory.getInstance()).addWriteListener(this.store);
                            schedule.getSerializer(Factory.getInstance()).addDeleteListener(this.store);
                            schedule.getSerializer(Factory.getInstance()).addDeleteListener(schedule);
                            schedule.getSerializer(Factory.getInstance()).write();
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    value = (T) schedule;
                    break;
                }
                case "com.valvaza.Message":
                case "com.valvaza.touchscreen.Message": {
                    Message message = (Message) this.store.getMessage(id);
                    if (message == null) {
                        message = new Message(id);
                        try {
                            message.getSerializer(Factory.getInstance()).addWriteListener(this.store);
                            message.getSerializer(Factory.getInstance()).addDeleteListener(this.store);
                            message.getSerializer(Factory.getInstance()).addDeleteListener(message);
                            message.getSerializer(Factory.getInstance()).write();
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    value = (T) message;
                    break;
                }
                case "com.valvaza.touchscreen.ui.ReportsInfo.ReportInfo":
                case "com.valvaza.touchscreen.ui.ReportsInfo$ReportInfo":
                    value = (T) new ReportsInfo.ReportInfo();
                    break;
                case "com.valvaza.TimeBasedSelection":
                case "com.valvaza.touchscreen.TimeBasedSelection":
                    value = (T) new TimeBasedSelection((CustomerOrder) map.get("customerOrder"));
                    break;
                case "com.valvaza.touchscreen.ui.CloseStore":
                    value = (T) new CloseStore();
                    break;
                case "com.valvaza.Attendance":
                case "com.valvaza.touchscreen.Attendance": {
                    // The attendance lock covers lookup, read and insertion. Without a user for
                    // the map's id, nothing is built and value stays null. The fallback after the
                    // switch excludes attendance names, so create then returns null.
                    Object attendanceLock = this.store.getAttendanceLock();
                    synchronized (attendanceLock) {
                        User user = get(User.class, getLong(map, "user"));
                        if (user != null) {
                            Date startTime = getDate(map, "startTime");
                            // The store is searched by id, remoteId, user and start time together;
                            // the cast to Store means this.store must be a touchscreen Store here.
                            Attendance attendance = (Attendance) ((Store) this.store).getAttendance(id, remoteId, user, startTime);
                            // The map's freshness comes from lastUpdated when present. Otherwise
                            // RemoteSerializableAdapter derives it from the map's elapsed value.
                            long lastUpdated = map.get("lastUpdated") == null ? RemoteSerializableAdapter.getLastUpdatedFromElapsed(getLong(map, "elapsed")) : getLong(map, "lastUpdated");
                            if (attendance == null) {
                                // A new attendance is bound to this store and the user and takes
                                // the map's remoteId before anything else is set.
                                attendance = new Attendance((Store) this.store, user, id);
                                attendance.setRemoteId(remoteId);
                                // Any exception from setStart is swallowed, so the new attendance
                                // is still read and returned.
                                try {
                                    attendance.setStart(startTime);
                                } catch (Exception localException) {
                                }
                            } else {
                                attendance.setId(id);
                            }
                            // only newer data is added to the store
                            boolean insert = lastUpdated > attendance.getLastUpdated();
                            // insert was computed before this read, so it compares the map's time
                            // with the attendance as it stood before the map was applied. For
                            // example, a map time of 2000 against 1500 inserts; against 2500 it
                            // does not. The object is read and returned either way.
                            attendance.read(this, map);
                            boolean wasUpdated = getBoolean(map, "@wasUpdated");
                            String url = getString(map, "@url");
                            // Without @url the updated flag is left as read. For a URL that is not
                            // the server's, the flag is reset only when neither the attendance nor
                            // @wasUpdated mark it updated. For the server's URL it is reset
                            // whenever @wasUpdated is false, whatever the attendance says.
                            if (url != null) {
                                if ((!RestClient.isServerUrl((Store) this.store, url) && !attendance.isUpdated() && !wasUpdated) || ((RestClient.isServerUrl((Store) this.store, url)) && (!wasUpdated))) {
                                    attendance.resetUpdated();
                                }
                            }
                            if (insert) {
                                // Only the insert decision computed before the read controls this
                                // add, so an older map still updates a cached attendance object
                                // but does not add it to the store again.
                                this.store.add(attendance);
                            }
                            value = (T) attendance;
                        }
                    }
                    break;
                }
                case "com.valvaza.touchscreen.ui.Preparation":
                    value = (T) new com.valvaza.touchscreen.ui.Preparation();
                    break;
                case "com.valvaza.touchscreen.UIRequestEventMessage":
                case "com.torberix.event.UIRequestEventMessage":
                    // The map's @class is rewritten to the touchscreen name before the final read.
                    // The map handed to read then carries that name even when it arrived with
                    // com.torberix.event.UIRequestEventMessage.
                    map.put("@class", "com.valvaza.touchscreen.UIRequestEventMessage");
                    value = (T) new UIRequestEventMessage();
                    break;
                case "com.valvaza.PaymentTerminal":
                case "com.valvaza.touchscreen.PaymentTerminal": {
                    PaymentTerminal paymentTerminal = (PaymentTerminal) this.store.getPaymentTerminal(id);
                    if (paymentTerminal == null) {
                        paymentTerminal = new PaymentTerminal(id);
                        try {
                            paymentTerminal.getSerializer(Factory.getInstance()).addWriteListener(this.store);
                            paymentTerminal.getSerializer(Factory.getInstance()).addDeleteListener(this.store);
                            paymentTerminal.getSerializer(Factory.getInstance()).addDeleteListener(paymentTerminal);
                            paymentTerminal.getSerializer(Factory.getInstance()).write();
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    value = (T) paymentTerminal;
                    break;
                }
                case "com.valvaza.touchscreen.ui.TerminalStatus":
                    value = (T) new TerminalStatus();
                    break;
                case "com.valvaza.CustomMeasurementUnit": {
                    // Measurement units are matched only by their base-package name. On a miss
                    // they are built by the parent create instead of a constructor, then
                    // registered and written here. Unlike values the parent creates in the
                    // fallback, this one still passes through the final read.
                    CustomMeasurementUnit unit = this.store.getCustomMeasurementUnit(id);
                    if (unit == null) {
                        try {
                            // If the parent create throws or returns null, the catch logs it, unit
                            // stays null and so does value. The fallback after the switch then
                            // calls the parent create a second time with the same map.
                            unit = (CustomMeasurementUnit) super.create(type, map);
                            unit.getSerializer(Factory.getInstance()).addWriteListener(this.store);
                            unit.getSerializer(Factory.getInstance()).addDeleteListener(this.store);
                            unit.getSerializer(Factory.getInstance()).addDeleteListener(unit);
                            unit.getSerializer(Factory.getInstance()).write();
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    value = (T) unit;
                    break;
                }
                case "com.valvaza.touchscreen.RemoteLockManagerWS.LockSystemEvent":
                case "com.valvaza.touchscreen.RemoteLockManagerWS$LockSystemEvent":
                    value = (T) new RemoteLockManagerWS.LockSystemEvent();
                    break;
                case "com.valvaza.touchscreen.ui.Section":
                    value = (T) new com.valvaza.touchscreen.ui.Section();
                    break;
                case "com.valvaza.Ingredient":
                case "com.valvaza.touchscreen.Ingredient": {
                    Ingredient ingredient = (Ingredient) this.store.getIngredient(id);
                    if (ingredient == null) {
                        ingredient = new Ingredient(id);
                        try {
                            ingredient.getSerializer(Factory.getInstance()).addWriteListener(this.store);
                            ingredient.getSerializer(Factory.getInstance()).addDeleteListener(this.store);
                            ingredient.getSerializer(Factory.getInstance()).addDeleteListener(ingredient);
                            ingredient.getSerializer(Factory.getInstance()).write();
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    value = (T) ingredient;
                    break;
                }
                case "com.valvaza.touchscreen.ui.Quadrant":
                    value = (T) new Quadrant();
                    break;
                case "com.valvaza.rest.internal.StoreRest.GetDataInput":
                case "com.valvaza.rest.internal.StoreRest$GetDataInput":
                    value = (T) new com.valvaza.rest.internal.StoreRest.GetDataInput();
                    break;
                case "com.valvaza.touchscreen.ui.CurrencyDenominations.Denomination":
                case "com.valvaza.touchscreen.ui.CurrencyDenominations$Denomination":
                    value = (T) new CurrencyDenominations.Denomination();
                    break;
                case "com.valvaza.touchscreen.ComboGroup":
                case "com.valvaza.ComboGroup": {
                    ComboGroup group = (ComboGroup) this.store.getComboGroup(id);
                    if (group == null) {
                        group = new ComboGroup(id);
                        try {
                            group.getSerializer(Factory.getInstance()).addWriteListener(this.store);
                            group.getSerializer(Factory.getInstance()).addDeleteListener(this.store);
                            group.getSerializer(Factory.getInstance()).addDeleteListener(group);
                            group.getSerializer(Factory.getInstance()).write();
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    value = (T) group;
                    break;
                }
                case "com.valvaza.OverageSelection":
                case "com.valvaza.touchscreen.OverageSelection":
                    value = (T) new OverageSelection((CustomerOrder) map.get("customerOrder"));
                    break;
                case "com.valvaza.touchscreen.ui.NosherPayment":
                    value = (T) new NosherPayment();
                    break;
                case "com.valvaza.SideSelection":
                case "com.valvaza.touchscreen.SideSelection":
                    value = (T) new SideSelection((CustomerOrder) map.get("customerOrder"));
                    break;
                case "com.valvaza.touchscreen.ui.TerminalNotAuthorized":
                    value = (T) new TerminalNotAuthorized();
                    break;
                case "com.valvaza.touchscreen.ui.KitchenInstruction":
                    value = (T) new KitchenInstruction();
                    break;
                case "com.valvaza.touchscreen.ui.Button":
                    value = (T) new Button();
                    break;
                case "com.valvaza.WineEmotionSelection":
                case "com.valvaza.touchscreen.WineEmotionSelection":
                    value = (T) new WineEmotionSelection((CustomerOrder) map.get("customerOrder"));
                    break;
                case "com.valvaza.touchscreen.ui.UpdateOrder":
                    value = (T) new UpdateOrder();
                    break;
                case "com.valvaza.touchscreen.ui.PaymentPrint":
                    value = (T) new PaymentPrint();
                    break;
                case "com.valvaza.touchscreen.RemoteLockManagerWS.UnLockUserEvent":
                case "com.valvaza.touchscreen.RemoteLockManagerWS$UnLockUserEvent":
                    value = (T) new RemoteLockManagerWS.UnLockUserEvent(id);
                    break;
                case "com.valvaza.touchscreen.ui.OrderPropertiesMenu":
                    value = (T) new OrderPropertiesMenu();
                    break;
                case "com.valvaza.touchscreen.ui.TrackData":
                    value = (T) new TrackData();
                    break;
                case "com.valvaza.Section":
                case "com.valvaza.touchscreen.Section": {
                    Section section = (Section) this.store.getSection(id);
                    if (section == null) {
                        section = new Section(id);
                        try {
                            section.getSerializer(Factory.getInstance()).addWriteListener(this.store);
                            section.getSerializer(Factory.getInstance()).addDeleteListener(this.store);
                            section.getSerializer(Factory.getInstance()).addDeleteListener(section);
                            section.getSerializer(Factory.getInstance()).write();
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    value = (T) section;
                    break;
                }
                case "com.valvaza.touchscreen.StoreManager$TerminalDisabled":
                case "com.valvaza.touchscreen.StoreManager.TerminalDisabled":
                    value = (T) new StoreManager.TerminalDisabled();
                    break;
                case "com.valvaza.touchscreen.SacoaSelection":
                case "com.valvaza.SacoaSelection":
                    value = (T) new SacoaSelection((CustomerOrder) map.get("customerOrder"));
                    break;
                case "com.valvaza.touchscreen.DeliveryChargeSelection":
                case "com.valvaza.DeliveryChargeSelection":
                    value = (T) new DeliveryChargeSelection((CustomerOrder) map.get("customerOrder"));
                    break;
                case "com.valvaza.touchscreen.ui.ReportsInfo":
                    value = (T) new ReportsInfo();
                    break;
                case "com.valvaza.touchscreen.ui.MenuChange":
                    value = (T) new MenuChange();
                    break;
                case "com.valvaza.touchscreen.ui.Report":
                    value = (T) new Report();
                    break;
                case "com.valvaza.layout.AreaShape": {
                    AreaShape shape = this.store.getAreaShape(id);
                    if (shape == null) {
                        shape = new AreaShape(id);
                        try {
                            shape.getSerializer(Factory.getInstance()).addWriteListener(this.store);
                            shape.getSerializer(Factory.getInstance()).addDeleteListener(this.store);
                            shape.getSerializer(Factory.getInstance()).addDeleteListener(shape);
                            shape.getSerializer(Factory.getInstance()).write();
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    value = (T) shape;
                    break;
                }
                case "com.valvaza.touchscreen.OrderManager$OrderChangeEvent":
                case "com.valvaza.touchscreen.OrderManager.OrderChangeEvent":
                    value = (T) new OrderManager.OrderChangeEvent();
                    break;
                case "com.valvaza.touchscreen.ui.SearchItem":
                    value = (T) new SearchItem();
                    break;
                case "com.valvaza.Area":
                case "com.valvaza.touchscreen.Area": {
                    Area area = (Area) this.store.getArea(id);
                    if (area == null) {
                        area = new Area(id);
                        try {
                            area.getSerializer(Factory.getInstance()).addWriteListener(this.store);
                            area.getSerializer(Factory.getInstance()).addDeleteListener(this.store);
                            area.getSerializer(Factory.getInstance()).addDeleteListener(area);
                            area.getSerializer(Factory.getInstance()).write();
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    value = (T) area;
                    break;
                }
                case "com.valvaza.Comp":
                case "com.valvaza.touchscreen.Comp": {
                    Comp comp = (Comp) this.store.getComp(id);
                    if (comp == null) {
                        comp = new Comp(id);
                        try {
                            comp.getSerializer(Factory.getInstance()).addWriteListener(this.store);
                            comp.getSerializer(Factory.getInstance()).addDeleteListener(this.store);
                            comp.getSerializer(Factory.getInstance()).addDeleteListener(comp);
                            comp.getSerializer(Factory.getInstance()).write();
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    value = (T) comp;
                    break;
                }
                case "com.valvaza.Menu":
                case "com.valvaza.touchscreen.Menu": {
                    Menu menu = (Menu) this.store.getMenu(id);
                    if (menu == null) {
                        menu = new Menu(id);
                        try {
                            menu.getSerializer(Factory.getInstance()).addWriteListener(this.store);
                            menu.getSerializer(Factory.getInstance()).addDeleteListener(this.store);
                            menu.getSerializer(Factory.getInstance()).addDeleteListener(menu);
                            menu.getSerializer(Factory.getInstance()).write();
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    value = (T) menu;
                    break;
                }
                case "com.valvaza.touchscreen.Safe":
                case "com.valvaza.Safe": {
                    // Safe lookup and creation run under the store's safe lock. Unlike
                    // cash-in/out, the safe is read from the map at the end of create, after the
                    // lock is released.
                    Object safeLock = this.store.getSafeLock();
                    synchronized (safeLock) {
                        Safe safe = (Safe) this.store.getSafe(id);
                        if (safe == null) {
                            safe = new Safe(id);
                            try {
                                safe.getSerializer(Factory.getInstance()).addWriteListener(this.store);
                                safe.getSerializer(Factory.getInstance()).addDeleteListener(this.store);
                                safe.getSerializer(Factory.getInstance()).addDeleteListener(safe);
                                safe.getSerializer(Factory.getInstance()).write();
                            } catch (Exception e) {
                                Log.e(e);
                            }
                        }
                        value = (T) safe;
                    }
                    break;
                }
                case "com.valvaza.User":
                case "com.valvaza.touchscreen.User": {
                    // Users are looked up and built through this.store cast to Store, so
                    // this.store must be a touchscreen Store here; the permission case uses the
                    // same cast.
                    User user = ((Store) this.store).getUser(id);
                    if (user == null) {
                        user = new User((Store) this.store, id);
                        try {
                            user.getSerializer(Factory.getInstance()).addWriteListener(this.store);
                            user.getSerializer(Factory.getInstance()).addDeleteListener(this.store);
                            user.getSerializer(Factory.getInstance()).addDeleteListener(user);
                            user.getSerializer(Factory.getInstance()).write();
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    value = (T) user;
                    break;
                }
                case "com.valvaza.RecipeGroup":
                case "com.valvaza.touchscreen.RecipeGroup": {
                    RecipeGroup group = (RecipeGroup) this.store.getRecipeGroup(id);
                    if (group == null) {
                        group = new RecipeGroup(id);
                        try {
                            group.getSerializer(Factory.getInstance()).addWriteListener(this.store);
                            group.getSerializer(Factory.getInstance()).addDeleteListener(this.store);
                            group.getSerializer(Factory.getInstance()).addDeleteListener(group);
                            group.getSerializer(Factory.getInstance()).write();
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    value = (T) group;
                    break;
                }
                case "com.valvaza.touchscreen.StoreManager$StoreChangeEvent":
                case "com.valvaza.touchscreen.StoreManager.StoreChangeEvent":
                    value = (T) new StoreManager.StoreChangeEvent();
                    break;
                case "com.valvaza.Store":
                case "com.valvaza.touchscreen.Store": {
                    // The id is compared with Manager's current store, not with this.store. A
                    // match returns Manager's store, which the final read then fills from the map.
                    Store current = Manager.getStore();
                    if (current != null && current.getId() == id) {
                        value = (T) current;
                        break;
                    }
                    // a different store replaces the one used for lookups, users and permissions
                    Store newStore = new Store();
                    // The new store replaces all three fields, so later create and get calls on
                    // this adapter resolve against it, including those made during the final read,
                    // which receives this adapter. The new store is not written or registered with
                    // listeners here.
                    this.store = newStore;
                    this.userManager = newStore;
                    this.permissionManager = newStore;
                    value = (T) newStore;
                    break;
                }
                case "com.valvaza.touchscreen.ui.NewPaymentInfo":
                    value = (T) new NewPaymentInfo();
                    break;
                case "com.valvaza.touchscreen.ui.MainMenu":
                    value = (T) new MainMenu();
                    break;
                case "com.valvaza.touchscreen.ui.CurrencyDenominations":
                    value = (T) new CurrencyDenominations();
                    break;
                case "com.valvaza.touchscreen.ui.OpenStore":
                    value = (T) new OpenStore();
                    break;
                case "com.valvaza.touchscreen.ui.CashOutUser":
                    value = (T) new CashOutUser();
                    break;
                case "com.valvaza.touchscreen.DepositSelection":
                case "com.valvaza.DepositSelection":
                    value = (T) new DepositSelection((CustomerOrder) map.get("customerOrder"));
                    break;
                case "com.valvaza.touchscreen.ErrorMessage":
                    // The touchscreen ErrorMessage name builds a com.torberix.util.Status.
                    value = (T) new Status();
                    break;
                case "com.valvaza.touchscreen.RemoteLockManagerWS$UnLockCashDrawerEvent":
                case "com.valvaza.touchscreen.RemoteLockManagerWS.UnLockCashDrawerEvent":
                    value = (T) new RemoteLockManagerWS.UnLockCashDrawerEvent(id);
                    break;
                case "com.valvaza.touchscreen.BroadcastMessage":
                case "com.valvaza.BroadcastMessage": {
                    BroadcastMessage message = (BroadcastMessage) this.store.getBroadcastMessage(id);
                    if (message == null) {
                        message = new BroadcastMessage(id);
                        try {
                            message.getSerializer(Factory.getInstance()).addWriteListener(this.store);
                            message.getSerializer(Factory.getInstance()).addDeleteListener(this.store);
                            message.getSerializer(Factory.getInstance()).addDeleteListener(message);
                            message.getSerializer(Factory.getInstance()).write();
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    value = (T) message;
                    break;
                }
                case "com.valvaza.touchscreen.ui.Payment":
                    value = (T) new com.valvaza.touchscreen.ui.Payment();
                    break;
                case "com.valvaza.touchscreen.ui.Discount":
                    value = (T) new com.valvaza.touchscreen.ui.Discount();
                    break;
                case "com.valvaza.security.Permission":
                case "com.valvaza.touchscreen.Permission": {
                    // Permissions are looked up in the store here, while get reads them from the
                    // permission manager; the two are the same object after create replaces the
                    // store.
                    Permission permission = (Permission) ((Store) this.store).getPermission(id);
                    if (permission == null) {
                        permission = new Permission(id);
                        try {
                            permission.getSerializer(Factory.getInstance()).addWriteListener(this.store);
                            permission.getSerializer(Factory.getInstance()).addDeleteListener(this.store);
                            permission.getSerializer(Factory.getInstance()).addDeleteListener(permission);
                            permission.getSerializer(Factory.getInstance()).write();
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    value = (T) permission;
                    break;
                }
                case "com.valvaza.touchscreen.ui.Notification":
                    value = (T) new Notification();
                    break;
                case "com.valvaza.touchscreen.GiftCardSelection":
                case "com.valvaza.GiftCardSelection":
                    value = (T) new GiftCardSelection((CustomerOrder) map.get("customerOrder"));
                    break;
                case "com.valvaza.touchscreen.ui.SelectionMenu":
                    value = (T) new SelectionMenu();
                    break;
                case "com.valvaza.touchscreen.ui.ComboGroup":
                    value = (T) new com.valvaza.touchscreen.ui.ComboGroup();
                    break;
                case "com.valvaza.rest.internal.ErrorResponse":
                    value = (T) new ErrorResponse();
                    break;
                case "com.valvaza.touchscreen.ui.Item":
                    value = (T) new Item();
                    break;
                case "com.valvaza.touchscreen.ui.Menu":
                    value = (T) new com.valvaza.touchscreen.ui.Menu();
                    break;
                case "com.valvaza.touchscreen.RemoteLockManagerWS$LockCashDrawerEvent":
                case "com.valvaza.touchscreen.RemoteLockManagerWS.LockCashDrawerEvent":
                    value = (T) new RemoteLockManagerWS.LockCashDrawerEvent(id);
                    break;
                case "com.valvaza.touchscreen.ui.TipAdjustInfo":
                    value = (T) new TipAdjustInfo();
                    break;
                case "com.valvaza.touchscreen.CustomerOrderDiscount":
                case "com.valvaza.CustomerOrderDiscount":
                    value = (T) new CustomerOrderDiscount();
                    break;
                case "com.valvaza.touchscreen.DonationSelection":
                case "com.valvaza.DonationSelection":
                    value = (T) new DonationSelection((CustomerOrder) map.get("customerOrder"));
                    break;
                case "com.valvaza.touchscreen.ui.SeatInfo":
                    value = (T) new SeatInfo();
                    break;
                case "com.valvaza.touchscreen.ui.NosherItem":
                    value = (T) new NosherItem();
                    break;
                case "com.valvaza.touchscreen.ui.OrderChange":
                    value = (T) new OrderChange();
                    break;
                case "com.valvaza.touchscreen.CustomerOrderTax":
                case "com.valvaza.CustomerOrderTax":
                    value = (T) new CustomerOrderTax();
                    break;
                case "com.valvaza.touchscreen.ui.CashOutCashDrawer":
                    value = (T) new CashOutCashDrawer();
                    break;
                case "com.valvaza.touchscreen.ui.Order":
                    value = (T) new Order();
                    break;
                case "com.valvaza.touchscreen.ui.Print":
                    value = (T) new Print();
                    break;
                case "com.valvaza.touchscreen.ui.ClockOut":
                    value = (T) new ClockOut();
                    break;
                case "com.valvaza.touchscreen.ui.Selection":
                    value = (T) new Selection();
                    break;
                case "com.valvaza.AdditionalIngredient":
                case "com.valvaza.touchscreen.AdditionalIngredient": {
                    // Additional ingredients come from the item lookup, not from getIngredient, so
                    // the cast assumes the id is stored as an additional ingredient.
                    AdditionalIngredient ingredient = (AdditionalIngredient) this.store.getItem(id);
                    if (ingredient == null) {
                        ingredient = new AdditionalIngredient(id);
                        try {
                            ingredient.getSerializer(Factory.getInstance()).addWriteListener(this.store);
                            ingredient.getSerializer(Factory.getInstance()).addDeleteListener(this.store);
                            ingredient.getSerializer(Factory.getInstance()).addDeleteListener(ingredient);
                            ingredient.getSerializer(Factory.getInstance()).write();
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    value = (T) ingredient;
                    break;
                }
                case "com.valvaza.touchscreen.ui.PreparationGroup":
                    value = (T) new com.valvaza.touchscreen.ui.PreparationGroup();
                    break;
                case "com.valvaza.touchscreen.ui.OrderPrint":
                    value = (T) new OrderPrint();
                    break;
                case "com.valvaza.touchscreen.ui.PettyCash":
                    value = (T) new PettyCash();
                    break;
                case "com.valvaza.touchscreen.ui.NosherOrder":
                    value = (T) new NosherOrder();
                    break;
                // Unlisted names, such as the base petty cash class, leave value null for the
                // fallback.
                default:
                    break;
            }
        }
        if (value == null) {
            if (className != null) {
                // Attendance names reach this point only when the map's user could not be found,
                // and create then returns null. Every other name goes to the parent create, whose
                // result skips the read below. This includes unknown names, a CashInOut of another
                // batch, alerts or rules whose construction failed and a measurement unit whose
                // creation failed.
                if (!className.equals("com.valvaza.Attendance") && !className.equals("com.valvaza.touchscreen.Attendance")) {
                    value = super.create(type, map);
                    // A petty cash entry made by the parent create is added to its cash drawer
                    // when it has one; an entry without a drawer is returned unattached.
                    if (className.equals("com.valvaza.CashInOutPettyCash")) {
                        CashInOutPettyCash pettyCash = (CashInOutPettyCash) value;
                        if (pettyCash.getCashDrawer() != null) {
                            pettyCash.getCashDrawer().add(pettyCash);
                        }
                    }
                }
            } else {
                // A map without @class is wrapped as a MappableMap instead of being turned into a
                // class.
                value = (T) new MappableMap(map);
            }
        } else if (!(value instanceof Attendance) && !(value instanceof AuthRequest) && !(value instanceof CashInOut)) {
            // Any value that is a com.valvaza.MainSelection gets its order as a write listener and
            // the order manager as delete and write listener, all attached before read is called.
            if (value instanceof com.valvaza.MainSelection) {
                com.valvaza.MainSelection selection = (com.valvaza.MainSelection) value;
                selection.getSerializer(Factory.getInstance()).addWriteListener(selection.getOrder());
                selection.getSerializer(Factory.getInstance()).addDeleteListener(Manager.getOrderManager());
                selection.getSerializer(Factory.getInstance()).addWriteListener(Manager.getOrderManager());
            }
            ((Mappable) value).read(this, map);
        }
        // The result may be null: an attendance without a user, or a null from the parent create
        // in the fallback.
        return value;
    }

    /**
     * Resolves an object by type and id in up to three steps: a store lookup chosen by type, the
     * parent get, and, given a URL, a remote fetch. Branches are tested in order with
     * isAssignableFrom, so a type that is a subtype of more than one listed class takes the first
     * matching branch. The result is null when every step misses.
     */
    @Override
    public <T> T get(Class<T> type, long id, String url) throws Exception {
        Object value = null;
        if (com.valvaza.Area.class.isAssignableFrom(type)) {
            value = this.store.getArea(id);
        } else if (AreaLocation.class.isAssignableFrom(type)) {
            value = this.store.getAreaLocation(id);
        } else if (AreaShape.class.isAssignableFrom(type)) {
            value = this.store.getAreaShape(id);
        } else if (com.valvaza.CashDrawer.class.isAssignableFrom(type)) {
            value = this.store.getCashDrawer(id);
        } else if (com.valvaza.ComboGroup.class.isAssignableFrom(type)) {
            value = this.store.getComboGroup(id);
        } else if (com.valvaza.Ingredient.class.isAssignableFrom(type)) {
            value = this.store.getIngredient(id);
        } else if (com.valvaza.Item.class.isAssignableFrom(type)) {
            // Every item kind shares this branch, so the result may be any stored item with this
            // id; create casts it to the item class it expects.
            value = this.store.getItem(id);
        } else if (com.valvaza.KitchenDisplay.class.isAssignableFrom(type)) {
            value = this.store.getKitchenDisplay(id);
        } else if (com.valvaza.PaymentTerminal.class.isAssignableFrom(type)) {
            value = this.store.getPaymentTerminal(id);
        } else if (com.valvaza.Preparation.class.isAssignableFrom(type)) {
            value = this.store.getPreparation(id);
        } else if (com.valvaza.PreparationGroup.class.isAssignableFrom(type)) {
            value = this.store.getPreparationGroup(id);
        } else if (com.valvaza.Printer.class.isAssignableFrom(type)) {
            value = this.store.getPrinter(id);
        } else if (com.valvaza.Recipe.class.isAssignableFrom(type)) {
            value = this.store.getRecipe(id);
        } else if (com.valvaza.RecipeGroup.class.isAssignableFrom(type)) {
            value = this.store.getRecipeGroup(id);
        } else if (com.valvaza.Section.class.isAssignableFrom(type)) {
            value = this.store.getSection(id);
        } else if (com.valvaza.Store.class.isAssignableFrom(type)) {
            // A store is found only when the id matches this adapter's current store; other ids
            // fall through to the parent get, and the remote step below never runs for stores.
            if (this.store.getId() == id) {
                value = this.store;
            }
        } else if (com.valvaza.Schedule.class.isAssignableFrom(type)) {
            value = this.store.getSchedule(id);
        } else if (com.valvaza.Tax.class.isAssignableFrom(type)) {
            value = this.store.getTax(id);
        } else if (com.valvaza.Terminal.class.isAssignableFrom(type)) {
            value = this.store.getTerminal(id);
        } else if (com.valvaza.User.class.isAssignableFrom(type)) {
            // Users and permissions are read from the user and permission managers, which create
            // replaces together with the store.
            value = this.userManager.getUser(id);
        } else if (com.valvaza.security.Permission.class.isAssignableFrom(type)) {
            value = this.permissionManager.getPermission(id);
        } else if (com.valvaza.security.Role.class.isAssignableFrom(type)) {
            value = this.store.getRole(id);
        }
        if (value == null) {
            value = super.get(type, id, url);
        }
        // The remote fetch runs only when both local steps missed and a URL is given, and never
        // for stores. For example, an unknown MainItem id with a URL is fetched as
        // com.valvaza.Item. A User type takes neither branch below and stays null.
        if (value == null && url != null && !com.valvaza.Store.class.isAssignableFrom(type)) {
            // Both timeouts are read from Configuration on each remote fetch, so changed settings
            // apply to the next one.
            int connectionTimeout = Configuration.getSocketConnectTimeout();
            int readTimeout = Configuration.getSocketReadTimeout();
            if (com.valvaza.Item.class.isAssignableFrom(type)) {
                value = RestClient.get((Store) this.store, connectionTimeout, readTimeout, url, com.valvaza.Item.class, id);
            } else if (!com.valvaza.User.class.isAssignableFrom(type)) {
                value = RestClient.get((Store) this.store, connectionTimeout, readTimeout, url, type, id);
            }
            // A fetched Mappable is handed to saveStoreLater when a store manager exists. Without
            // one it is returned but not queued.
            if (value != null && value instanceof Mappable && Manager.getStoreManager() != null) {
                Manager.getStoreManager().saveStoreLater((Mappable) value);
            }
        }
        return (T) value;
    }

    /**
     * Deletes through the object's serializer; for cached entities, create registered the store
     * and the object itself on it as delete listeners. Objects that are not Serializable are
     * ignored, and any exception from the delete is swallowed, so callers never see a failure.
     */
    @Override
    public void delete(Mappable mappable) throws Exception {
        if (mappable instanceof Serializable) {
            try {
                ((Serializable) mappable).getSerializer(Factory.getInstance()).delete();
            } catch (Exception e) {

            }
        }
    }
}
