/*
 * Turns deserialized maps into model objects, choosing the concrete type from the map's "@class"
 * entry and reusing instances the store already holds. create first collapses every alert and rule
 * name to one entry each, then switches over each spelling it accepts. Store-backed entities are
 * looked up by id (or by name or remote id) and, when missing, built, hooked to the store as write
 * and delete listeners and written, while message and UI types are simply constructed. Models from
 * the switch then get the map's fields through read(this, map), except three types that read
 * inside their own store lock; get resolves ids against the store, the managers, the base class
 * and finally a server, and delete hands Serializable entities to their serializer.
 */
package com.selnoto.touchscreen;

import com.codename1.io.Log;
import com.codename1.util.StringUtil;
import com.selnoto.CashInOutPettyCash;
import com.selnoto.CashInOutPettyCashType;
import com.selnoto.CustomMeasurementUnit;
import com.selnoto.UserManager;
import com.selnoto.alert.AlertAdapter;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableMap;
import com.selnoto.db.RemoteSerializableAdapter;
import com.selnoto.db.Serializable;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.layout.AreaLocation;
import com.selnoto.layout.AreaShape;
import com.selnoto.rest.internal.ErrorResponse;
import com.selnoto.rest.internal.PaymentRest;
import com.selnoto.rule.Rule;
import com.selnoto.security.PermissionManager;
import com.selnoto.touchscreen.alert.AlertAssignedDriver;
import com.selnoto.touchscreen.alert.AlertItemSold;
import com.selnoto.touchscreen.alert.AlertMainItemAvailabilityChange;
import com.selnoto.touchscreen.alert.AlertMainItemPriceChange;
import com.selnoto.touchscreen.alert.AlertOrderCompedMoreThan;
import com.selnoto.touchscreen.alert.AlertOrderFullyComped;
import com.selnoto.touchscreen.alert.AlertOrderTotalMoreThan;
import com.selnoto.touchscreen.alert.AlertOrderZeroed;
import com.selnoto.touchscreen.alert.AlertPaymentVoided;
import com.selnoto.touchscreen.alert.AlertReportedTipsLowerThan;
import com.selnoto.touchscreen.alert.AlertSelectionRemoved;
import com.selnoto.touchscreen.alert.AlertShiftLongerThan;
import com.selnoto.touchscreen.alert.AlertStoreClosed;
import com.selnoto.touchscreen.alert.AlertStoreOpened;
import com.selnoto.touchscreen.rest.internal.StoreRest;
import com.selnoto.touchscreen.rule.CustomerOrderDefaultItem;
import com.selnoto.touchscreen.rule.CustomerOrderRecipeGroups;
import com.selnoto.touchscreen.rule.CustomerOrderTaxExempt;
import com.selnoto.touchscreen.rule.Donation;
import com.selnoto.touchscreen.rule.NonCompableRecipeGroups;
import com.selnoto.touchscreen.rule.NonDiscountableRecipeGroups;
import com.selnoto.touchscreen.rule.PercentageDefaultItem;
import com.selnoto.touchscreen.rule.XForY;
import com.selnoto.touchscreen.ui.AuthUser;
import com.selnoto.touchscreen.ui.Availability;
import com.selnoto.touchscreen.ui.AvailabilityItem;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.touchscreen.ui.CashInCashDrawer;
import com.selnoto.touchscreen.ui.CashOutCashDrawer;
import com.selnoto.touchscreen.ui.CashOutUser;
import com.selnoto.touchscreen.ui.CheckInOrder;
import com.selnoto.touchscreen.ui.ClockIn;
import com.selnoto.touchscreen.ui.ClockOut;
import com.selnoto.touchscreen.ui.CloseStore;
import com.selnoto.touchscreen.ui.CurrencyDenominations;
import com.selnoto.touchscreen.ui.DisplayInfo;
import com.selnoto.touchscreen.ui.DisplayStatus;
import com.selnoto.touchscreen.ui.Item;
import com.selnoto.touchscreen.ui.KVDOrderChange;
import com.selnoto.touchscreen.ui.KitchenInstruction;
import com.selnoto.touchscreen.ui.MainMenu;
import com.selnoto.touchscreen.ui.MenuChange;
import com.selnoto.touchscreen.ui.NewOnlineOrder;
import com.selnoto.touchscreen.ui.NewOrder;
import com.selnoto.touchscreen.ui.NewPaymentInfo;
import com.selnoto.touchscreen.ui.NosherItem;
import com.selnoto.touchscreen.ui.NosherOrder;
import com.selnoto.touchscreen.ui.NosherPayment;
import com.selnoto.touchscreen.ui.Notification;
import com.selnoto.touchscreen.ui.OpenStore;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.OrderChange;
import com.selnoto.touchscreen.ui.OrderInfo;
import com.selnoto.touchscreen.ui.OrderMergedCurrent;
import com.selnoto.touchscreen.ui.OrderPaymentInfo;
import com.selnoto.touchscreen.ui.OrderPrint;
import com.selnoto.touchscreen.ui.OrderPropertiesMenu;
import com.selnoto.touchscreen.ui.PaymentInfo;
import com.selnoto.touchscreen.ui.PaymentPrint;
import com.selnoto.touchscreen.ui.PendingSetupRestart;
import com.selnoto.touchscreen.ui.PettyCash;
import com.selnoto.touchscreen.ui.Print;
import com.selnoto.touchscreen.ui.Quadrant;
import com.selnoto.touchscreen.ui.Report;
import com.selnoto.touchscreen.ui.ReportsInfo;
import com.selnoto.touchscreen.ui.SearchItem;
import com.selnoto.touchscreen.ui.SeatInfo;
import com.selnoto.touchscreen.ui.Selection;
import com.selnoto.touchscreen.ui.SelectionMenu;
import com.selnoto.touchscreen.ui.SplitOrderInfo;
import com.selnoto.touchscreen.ui.StoreChange;
import com.selnoto.touchscreen.ui.TerminalNotAuthorized;
import com.selnoto.touchscreen.ui.TerminalStatus;
import com.selnoto.touchscreen.ui.TipAdjustInfo;
import com.selnoto.touchscreen.ui.TrackData;
import com.selnoto.touchscreen.ui.UpdateOrder;
import com.selnoto.util.Status;

import java.util.Date;
import java.util.Map;

/**
 * Subclass of the base adapter whose inherited store, userManager and permissionManager fields it
 * reads throughout, and which the Store case of create can replace.
 */
public class MappingFactoryAdapter extends com.selnoto.MappingFactoryAdapter {
    /**
     * The three collaborators go straight to the base class; create and get read them back through
     * the inherited fields, and the Store case may swap all three for a newly built store.
     */
    public MappingFactoryAdapter(Store store, UserManager userManager, PermissionManager permissionManager) {
        super(store, userManager, permissionManager);
    }

    /**
     * Resolves one map to one object in three stages: pick or build an instance in the switch,
     * then apply the map with read unless the case already read it under a lock, or fall back to
     * the base class when the switch produced nothing. The type argument is not consulted by the
     * switch and reaches only the base class calls. Exceptions from listener registration and
     * first writes are logged inside the cases, but a failing cast, profile parse or read leaves
     * create with the exception.
     */
    @Override
    public <T> T create(Class<T> type, Map map) throws Exception {
        // The class name may be absent; the whole switch is then skipped and the map is wrapped as
        // it is near the end.
        String className = (String)map.get("@class");
        // A map without "id" gets -1, which is passed on unchanged to store lookups and
        // constructors; for example a Tax map lacking an id asks store.getTax(-1) and, on a miss,
        // builds new Tax(-1).
        long id = map.get("id") == null ? -1l : getLong(map, "id");
        // Used only by the AuthRequest and Attendance cases; AuthRequest is matched on it alone.
        String remoteId = (String)map.get("remoteId");
        // Holds the map's "name" entry; only the CashInOutPettyCashType case uses it, as the
        // lookup key and as the name given to a newly built type.
        String code = (String)map.get("name");
        
        // Stays null when no case matches or a case declines, such as a CashInOut from another
        // batch, an Attendance without a user, or a rule or alert that could not be built; the
        // code after the switch treats null as a request to the base class, except for Attendance
        // names.
        T model = null;
        // Only a named class can be collapsed or switched on; a nameless map skips straight to the
        // fallback.
        if(className != null) {
            // all alert and rule classes are resolved by a single entry each
            if(className.startsWith("com.selnoto.alert.")
                    || className.startsWith("com.selnoto.touchscreen.alert.")
                    || className.startsWith("com.valvaza.alert.")
                    || className.startsWith("com.valvaza.touchscreen.alert.")) { 
                // Each concrete alert name is funnelled to the single Alert case, which asks the
                // store for an alert with this id first and reads the concrete name from the map
                // again only when it has to build a new alert.
                className = "com.selnoto.touchscreen.alert.Alert";
            } else if(className.startsWith("com.selnoto.rule.")
                    || className.startsWith("com.selnoto.touchscreen.rule.")
                    || className.startsWith("com.valvaza.rule.")
                    || className.startsWith("com.valvaza.touchscreen.rule.")) { 
                // Same funnelling for rules: for example "com.selnoto.rule.XForY" becomes
                // "com.selnoto.touchscreen.rule.Rule" here, while the map still says
                // com.selnoto.rule.XForY for the Rule case to use.
                className = "com.selnoto.touchscreen.rule.Rule";
            }
            
            // Each type is listed under both the com.selnoto and com.valvaza packages. Nested
            // types are listed with both "." and "$" separators, because maps can carry any of
            // these spellings for the same class.
            switch(className) {
                // Store-backed entities share one path, starting here: reuse the instance the
                // store returns for this id, otherwise build one with the id, register the store
                // for writes and deletes and the entity for its own deletes, and write it at once.
                // A failure during registration or the write is logged and the new instance is
                // still returned. Its fields arrive only afterwards, through the read after the
                // switch.
                case "com.selnoto.Ingredient":
                case "com.valvaza.Ingredient":
                case "com.selnoto.touchscreen.Ingredient":
                case "com.valvaza.touchscreen.Ingredient": {
                    Ingredient ingredient = (Ingredient)store.getIngredient(id);
                    if(ingredient == null) {
                        ingredient = new Ingredient(id);
                        try {
                            ingredient.getSerializer(Factory.getInstance()).addWriteListener(store);
                            ingredient.getSerializer(Factory.getInstance()).addDeleteListener(store);
                            ingredient.getSerializer(Factory.getInstance()).addDeleteListener(ingredient);
                            // The listeners are added before this first write, so the store is
                            // already registered when it runs; at this point the new entity
                            // carries nothing from the map but its id.
                            ingredient.getSerializer(Factory.getInstance()).write();
                        } catch(Exception err) {
                            Log.e(err);
                        }
                    }
                    model = (T)ingredient;
                    break;
                }
                // Types handled like this are not looked up: each call yields a fresh instance,
                // filled by the read after the switch.
                case "com.valvaza.touchscreen.ui.NewOrder":
                case "com.selnoto.touchscreen.ui.NewOrder":
                    model = (T)new NewOrder();
                    break;
                // Nested classes are matched with both "." and "$"; this one resolves to the
                // StoreStatus of the imported touchscreen StoreRest.
                case "com.valvaza.touchscreen.rest.internal.StoreRest.StoreStatus":
                case "com.selnoto.touchscreen.rest.internal.StoreRest.StoreStatus":
                case "com.valvaza.touchscreen.rest.internal.StoreRest$StoreStatus":
                case "com.selnoto.touchscreen.rest.internal.StoreRest$StoreStatus":
                    model = (T)new StoreRest.StoreStatus();
                    break;
                case "com.selnoto.touchscreen.ui.MainMenu":
                case "com.valvaza.touchscreen.ui.MainMenu":
                    model = (T)new MainMenu();
                    break;
                case "com.valvaza.touchscreen.StoreManager.UpdatePending":
                case "com.valvaza.touchscreen.StoreManager$UpdatePending":
                case "com.selnoto.touchscreen.StoreManager.UpdatePending":
                case "com.selnoto.touchscreen.StoreManager$UpdatePending":
                    // The UpdatePending nested in StoreManager; OrderManager's class of the same
                    // simple name has its own case.
                    model = (T)new StoreManager.UpdatePending();
                    break;
                // Same reuse-or-register path as Ingredient, keyed by store.getRecipeGroup(id).
                case "com.selnoto.RecipeGroup":
                case "com.valvaza.touchscreen.RecipeGroup":
                case "com.valvaza.RecipeGroup":
                case "com.selnoto.touchscreen.RecipeGroup": {
                    RecipeGroup group = (RecipeGroup)store.getRecipeGroup(id);
                    if(group == null) {
                        group = new RecipeGroup(id);
                        try {
                            group.getSerializer(Factory.getInstance()).addWriteListener(store);
                            group.getSerializer(Factory.getInstance()).addDeleteListener(store);
                            group.getSerializer(Factory.getInstance()).addDeleteListener(group);
                            group.getSerializer(Factory.getInstance()).write();
                        } catch(Exception err) {
                            Log.e(err);
                        }
                    }
                    model = (T)group;
                    break;
                }
                // Selection types receive their order at construction from the map's
                // "customerOrder" entry; that value must already be a CustomerOrder object, since
                // a nested map there makes the cast throw ClassCastException, and an absent entry
                // passes null.
                case "com.valvaza.TaxAdjustmentSelection":
                case "com.selnoto.TaxAdjustmentSelection":
                case "com.valvaza.touchscreen.TaxAdjustmentSelection":
                case "com.selnoto.touchscreen.TaxAdjustmentSelection":
                    model = (T)new TaxAdjustmentSelection((CustomerOrder)map.get("customerOrder"));
                    break;
                // The file event is built without an id, unlike the user and cash drawer lock
                // events further down.
                case "com.valvaza.touchscreen.FileReplicatorWS$FileEvent":
                case "com.selnoto.touchscreen.FileReplicatorWS.FileEvent":
                case "com.valvaza.touchscreen.FileReplicatorWS.FileEvent":
                case "com.selnoto.touchscreen.FileReplicatorWS$FileEvent":
                    model = (T)new FileReplicatorWS.FileEvent();
                    break;
                // Order discounts, like customer orders and payments, are constructed new for each
                // map rather than looked up in the store.
                case "com.selnoto.touchscreen.CustomerOrderDiscount":
                case "com.selnoto.CustomerOrderDiscount":
                case "com.valvaza.touchscreen.CustomerOrderDiscount":
                case "com.valvaza.CustomerOrderDiscount":
                    model = (T)new CustomerOrderDiscount();
                    break;
                // Recipes resolve through store.getRecipe; a new recipe is written with only its
                // id before the map's contents are read into it.
                case "com.selnoto.touchscreen.Recipe":
                case "com.valvaza.Recipe":
                case "com.selnoto.Recipe":
                case "com.valvaza.touchscreen.Recipe": {
                    Recipe recipe = (Recipe)store.getRecipe(id);
                    if(recipe == null) {
                        recipe = new Recipe(id);
                        try {
                            recipe.getSerializer(Factory.getInstance()).addWriteListener(store);
                            recipe.getSerializer(Factory.getInstance()).addDeleteListener(store);
                            recipe.getSerializer(Factory.getInstance()).addDeleteListener(recipe);
                            recipe.getSerializer(Factory.getInstance()).write();
                        } catch(Exception err) {
                            Log.e(err);
                        }
                    }
                    model = (T)recipe;
                    break;
                }
                case "com.valvaza.touchscreen.ui.AuthUser":
                case "com.selnoto.touchscreen.ui.AuthUser":
                    model = (T)new AuthUser();
                    break;
                // Kitchen displays use store.getKitchenDisplay and, when new, become their own
                // delete listener like the other registered entities.
                case "com.valvaza.touchscreen.KitchenDisplay":
                case "com.selnoto.touchscreen.KitchenDisplay":
                case "com.valvaza.KitchenDisplay":
                case "com.selnoto.KitchenDisplay": {
                    KitchenDisplay display = (KitchenDisplay)store.getKitchenDisplay(id);
                    if(display == null) {
                        display = new KitchenDisplay(id);
                        try {
                            display.getSerializer(Factory.getInstance()).addWriteListener(store);
                            display.getSerializer(Factory.getInstance()).addDeleteListener(store);
                            display.getSerializer(Factory.getInstance()).addDeleteListener(display);
                            display.getSerializer(Factory.getInstance()).write();
                        } catch(Exception err) {
                            Log.e(err);
                        }
                    }
                    model = (T)display;
                    break;
                }
                // AreaLocation and AreaShape come from the layout package and are listed under two
                // spellings each; store.getAreaLocation already returns the layout type, so no
                // cast is needed.
                case "com.valvaza.layout.AreaLocation":
                case "com.selnoto.layout.AreaLocation": {
                    AreaLocation location = store.getAreaLocation(id);
                    if(location == null) {
                        location = new AreaLocation(id);
                        try {
                            location.getSerializer(Factory.getInstance()).addWriteListener(store);
                            location.getSerializer(Factory.getInstance()).addDeleteListener(store);
                            location.getSerializer(Factory.getInstance()).addDeleteListener(location);
                            location.getSerializer(Factory.getInstance()).write();
                        } catch(Exception err) {
                            Log.e(err);
                        }
                    }
                    model = (T)location;
                    break;
                }
                // Built with the order from the map, as for TaxAdjustmentSelection.
                case "com.valvaza.ComboSelection":
                case "com.selnoto.ComboSelection":
                case "com.valvaza.touchscreen.ComboSelection":
                case "com.selnoto.touchscreen.ComboSelection":
                    model = (T)new ComboSelection((CustomerOrder)map.get("customerOrder"));
                    break;
                case "com.selnoto.touchscreen.OrderManager$UpdatePending":
                case "com.valvaza.touchscreen.OrderManager.UpdatePending":
                case "com.valvaza.touchscreen.OrderManager$UpdatePending":
                case "com.selnoto.touchscreen.OrderManager.UpdatePending":
                    // OrderManager's own UpdatePending, separate from StoreManager.UpdatePending
                    // above.
                    model = (T)new OrderManager.UpdatePending();
                    break;
                // store.getItem serves every item kind, so the cast assumes the id belongs to a
                // MainItem; an item of another kind stored under this id makes the cast throw
                // ClassCastException, which is outside the try and leaves create.
                case "com.valvaza.MainItem":
                case "com.selnoto.touchscreen.MainItem":
                case "com.selnoto.MainItem":
                case "com.valvaza.touchscreen.MainItem": {
                    MainItem item = (MainItem)store.getItem(id);
                    if(item == null) {
                        item = new MainItem(id);
                        try {
                            item.getSerializer(Factory.getInstance()).addWriteListener(store);
                            item.getSerializer(Factory.getInstance()).addDeleteListener(store);
                            item.getSerializer(Factory.getInstance()).addDeleteListener(item);
                            item.getSerializer(Factory.getInstance()).write();
                        } catch(Exception err) {
                            Log.e(err);
                        }
                    }
                    model = (T)item;
                    break;
                }
                case "com.valvaza.touchscreen.RoundingSelection":
                case "com.valvaza.RoundingSelection":
                case "com.selnoto.RoundingSelection":
                case "com.selnoto.touchscreen.RoundingSelection":
                    model = (T)new RoundingSelection((CustomerOrder)map.get("customerOrder"));
                    break;
                case "com.valvaza.touchscreen.ui.DisplayInfo":
                case "com.selnoto.touchscreen.ui.DisplayInfo":
                    model = (T)new DisplayInfo();
                    break;
                case "com.valvaza.touchscreen.ui.OrderMergedCurrent":
                case "com.selnoto.touchscreen.ui.OrderMergedCurrent":
                    model = (T)new OrderMergedCurrent();
                    break;
                // Payment terminals have their own lookup, store.getPaymentTerminal, and, unlike
                // Terminal, no comparison with the local terminal id.
                case "com.selnoto.touchscreen.PaymentTerminal":
                case "com.selnoto.PaymentTerminal":
                case "com.valvaza.touchscreen.PaymentTerminal":
                case "com.valvaza.PaymentTerminal": {
                    PaymentTerminal terminal = (PaymentTerminal)store.getPaymentTerminal(id);
                    if(terminal == null) {
                        terminal = new PaymentTerminal(id);
                        try {
                            terminal.getSerializer(Factory.getInstance()).addWriteListener(store);
                            terminal.getSerializer(Factory.getInstance()).addDeleteListener(store);
                            terminal.getSerializer(Factory.getInstance()).addDeleteListener(terminal);
                            terminal.getSerializer(Factory.getInstance()).write();
                        } catch(Exception err) {
                            Log.e(err);
                        }
                    }
                    model = (T)terminal;
                    break;
                }
                case "com.selnoto.touchscreen.ui.SplitOrderInfo":
                case "com.valvaza.touchscreen.ui.SplitOrderInfo":
                    model = (T)new SplitOrderInfo();
                    break;
                // The store-backed ComboGroup; the UI ComboGroup further down is a different
                // class, built new each time.
                case "com.selnoto.ComboGroup":
                case "com.valvaza.ComboGroup":
                case "com.selnoto.touchscreen.ComboGroup":
                case "com.valvaza.touchscreen.ComboGroup": {
                    ComboGroup group = (ComboGroup)store.getComboGroup(id);
                    if(group == null) {
                        group = new ComboGroup(id);
                        try {
                            group.getSerializer(Factory.getInstance()).addWriteListener(store);
                            group.getSerializer(Factory.getInstance()).addDeleteListener(store);
                            group.getSerializer(Factory.getInstance()).addDeleteListener(group);
                            group.getSerializer(Factory.getInstance()).write();
                        } catch(Exception err) {
                            Log.e(err);
                        }
                    }
                    model = (T)group;
                    break;
                }
                // Orders are not looked up here, so two maps carrying the same id produce two
                // distinct CustomerOrder objects.
                case "com.valvaza.CustomerOrder":
                case "com.valvaza.touchscreen.CustomerOrder":
                case "com.selnoto.touchscreen.CustomerOrder":
                case "com.selnoto.CustomerOrder":
                    model = (T)new CustomerOrder();
                    break;
                case "com.selnoto.OverageSelection":
                case "com.selnoto.touchscreen.OverageSelection":
                case "com.valvaza.touchscreen.OverageSelection":
                case "com.valvaza.OverageSelection":
                    model = (T)new OverageSelection((CustomerOrder)map.get("customerOrder"));
                    break;
                // Preparation groups follow the shared path through store.getPreparationGroup.
                case "com.valvaza.touchscreen.PreparationGroup":
                case "com.valvaza.PreparationGroup":
                case "com.selnoto.PreparationGroup":
                case "com.selnoto.touchscreen.PreparationGroup": {
                    PreparationGroup group = (PreparationGroup)store.getPreparationGroup(id);
                    if(group == null) {
                        group = new PreparationGroup(id);
                        try {
                            group.getSerializer(Factory.getInstance()).addWriteListener(store);
                            group.getSerializer(Factory.getInstance()).addDeleteListener(store);
                            group.getSerializer(Factory.getInstance()).addDeleteListener(group);
                            group.getSerializer(Factory.getInstance()).write();
                        } catch(Exception err) {
                            Log.e(err);
                        }
                    }
                    model = (T)group;
                    break;
                }
                case "com.selnoto.touchscreen.ui.Button":
                case "com.valvaza.touchscreen.ui.Button":
                    model = (T)new Button();
                    break;
                case "com.selnoto.touchscreen.ui.OrderChange":
                case "com.valvaza.touchscreen.ui.OrderChange":
                    model = (T)new OrderChange();
                    break;
                case "com.valvaza.touchscreen.NoSaleManager$NoSale":
                case "com.valvaza.touchscreen.NoSaleManager.NoSale":
                case "com.selnoto.touchscreen.NoSaleManager$NoSale":
                case "com.selnoto.touchscreen.NoSaleManager.NoSale":
                    model = (T)new NoSaleManager.NoSale();
                    break;
                case "com.selnoto.touchscreen.ui.DisplayStatus":
                case "com.valvaza.touchscreen.ui.DisplayStatus":
                    model = (T)new DisplayStatus();
                    break;
                case "com.valvaza.touchscreen.ui.CheckInOrder":
                case "com.selnoto.touchscreen.ui.CheckInOrder":
                    model = (T)new CheckInOrder();
                    break;
                // Built from the base-package StoreRest in com.selnoto.rest.internal, not the
                // imported touchscreen StoreRest used for StoreStatus, hence the fully qualified
                // name.
                case "com.selnoto.rest.internal.StoreRest.KeyStoreManagerPasswords":
                case "com.valvaza.rest.internal.StoreRest$KeyStoreManagerPasswords":
                case "com.valvaza.rest.internal.StoreRest.KeyStoreManagerPasswords":
                case "com.selnoto.rest.internal.StoreRest$KeyStoreManagerPasswords":
                    model = (T)new com.selnoto.rest.internal.StoreRest.KeyStoreManagerPasswords();
                    break;
                // The names list a touchscreen.rest.internal PaymentRest, but the instance comes
                // from the imported com.selnoto.rest.internal.PaymentRest.
                case "com.valvaza.touchscreen.rest.internal.PaymentRest$Data":
                case "com.valvaza.touchscreen.rest.internal.PaymentRest.Data":
                case "com.selnoto.touchscreen.rest.internal.PaymentRest$Data":
                case "com.selnoto.touchscreen.rest.internal.PaymentRest.Data":
                    model = (T)new PaymentRest.Data();
                    break;
                case "com.selnoto.touchscreen.ui.NewOnlineOrder":
                case "com.valvaza.touchscreen.ui.NewOnlineOrder":
                    model = (T)new NewOnlineOrder();
                    break;
                // Fully qualified because the simple name Discount here means the store-backed
                // discount entity, which has its own case.
                case "com.selnoto.touchscreen.ui.Discount":
                case "com.valvaza.touchscreen.ui.Discount":
                    model = (T)new com.selnoto.touchscreen.ui.Discount();
                    break;
                case "com.selnoto.touchscreen.ui.AuthRequest":
                case "com.valvaza.touchscreen.ui.AuthRequest":
                    model = (T)new com.selnoto.touchscreen.ui.AuthRequest();
                    break;
                case "com.selnoto.touchscreen.ui.Deposit":
                case "com.valvaza.touchscreen.ui.Deposit":
                    model = (T)new com.selnoto.touchscreen.ui.Deposit();
                    break;
                case "com.selnoto.touchscreen.ui.Message":
                case "com.valvaza.touchscreen.ui.Message":
                    model = (T)new com.selnoto.touchscreen.ui.Message();
                    break;
                // Lock and unlock events for a user or a cash drawer take the map's id in their
                // constructor; the system lock and unlock events take none.
                case "com.valvaza.touchscreen.RemoteLockManagerWS.LockUserEvent":
                case "com.valvaza.touchscreen.RemoteLockManagerWS$LockUserEvent":
                case "com.selnoto.touchscreen.RemoteLockManagerWS.LockUserEvent":
                case "com.selnoto.touchscreen.RemoteLockManagerWS$LockUserEvent":
                    model = (T)new RemoteLockManagerWS.LockUserEvent(id);
                    break;
                case "com.selnoto.touchscreen.ui.KVDOrderChange":
                case "com.valvaza.touchscreen.ui.KVDOrderChange":
                    model = (T)new KVDOrderChange();
                    break;
                case "com.selnoto.PercentageSelection":
                case "com.valvaza.PercentageSelection":
                case "com.valvaza.touchscreen.PercentageSelection":
                case "com.selnoto.touchscreen.PercentageSelection":
                    model = (T)new PercentageSelection((CustomerOrder)map.get("customerOrder"));
                    break;
                // Side items share store.getItem with the other item kinds; the cast assumes the
                // id belongs to a SideItem.
                case "com.valvaza.SideItem":
                case "com.selnoto.touchscreen.SideItem":
                case "com.selnoto.SideItem":
                case "com.valvaza.touchscreen.SideItem": {
                    SideItem item = (SideItem)store.getItem(id);
                    if(item == null) {
                        item = new SideItem(id);
                        try {
                            item.getSerializer(Factory.getInstance()).addWriteListener(store);
                            item.getSerializer(Factory.getInstance()).addDeleteListener(store);
                            item.getSerializer(Factory.getInstance()).addDeleteListener(item);
                            item.getSerializer(Factory.getInstance()).write();
                        } catch(Exception err) {
                            Log.e(err);
                        }
                    }
                    model = (T)item;
                    break;
                }
                // The UI ComboGroup, qualified to keep it apart from the store-backed ComboGroup
                // of this package.
                case "com.selnoto.touchscreen.ui.ComboGroup":
                case "com.valvaza.touchscreen.ui.ComboGroup":
                    model = (T)new com.selnoto.touchscreen.ui.ComboGroup();
                    break;
                // Each of the eight spellings names CForeignCurrencyCashOutTotals, yet each
                // resolves to com.selnoto.CashInOut.ForeignCurrencyCashOutTotals.
                case "com.selnoto.touchscreen.CashInOut$CForeignCurrencyCashOutTotals":
                case "com.selnoto.touchscreen.CashInOut.CForeignCurrencyCashOutTotals":
                case "com.valvaza.touchscreen.CashInOut$CForeignCurrencyCashOutTotals":
                case "com.selnoto.CashInOut$CForeignCurrencyCashOutTotals":
                case "com.valvaza.touchscreen.CashInOut.CForeignCurrencyCashOutTotals":
                case "com.selnoto.CashInOut.CForeignCurrencyCashOutTotals":
                case "com.valvaza.CashInOut$CForeignCurrencyCashOutTotals":
                case "com.valvaza.CashInOut.CForeignCurrencyCashOutTotals":
                    model = (T)new com.selnoto.CashInOut.ForeignCurrencyCashOutTotals();
                    break;
                case "com.selnoto.touchscreen.StoreManager$TerminalDisabled":
                case "com.selnoto.touchscreen.StoreManager.TerminalDisabled":
                case "com.valvaza.touchscreen.StoreManager$TerminalDisabled":
                case "com.valvaza.touchscreen.StoreManager.TerminalDisabled":
                    model = (T)new StoreManager.TerminalDisabled();
                    break;
                // The store-backed discount; store.getDiscount is consulted before anything is
                // built.
                case "com.valvaza.Discount":
                case "com.selnoto.touchscreen.Discount":
                case "com.selnoto.Discount":
                case "com.valvaza.touchscreen.Discount": {
                    Discount discount = (Discount)store.getDiscount(id);
                    if(discount == null) {
                        discount = new Discount(id);
                        try {
                            discount.getSerializer(Factory.getInstance()).addWriteListener(store);
                            discount.getSerializer(Factory.getInstance()).addDeleteListener(store);
                            discount.getSerializer(Factory.getInstance()).addDeleteListener(discount);
                            discount.getSerializer(Factory.getInstance()).write();
                        } catch(Exception err) {
                            Log.e(err);
                        }
                    }
                    model = (T)discount;
                    break;
                }
                case "com.valvaza.touchscreen.ui.Availability":
                case "com.selnoto.touchscreen.ui.Availability":
                    model = (T)new Availability();
                    break;
                case "com.valvaza.touchscreen.ui.StoreChange":
                case "com.selnoto.touchscreen.ui.StoreChange":
                    model = (T)new StoreChange();
                    break;
                case "com.valvaza.touchscreen.ui.CashInCashDrawer":
                case "com.selnoto.touchscreen.ui.CashInCashDrawer":
                    model = (T)new CashInCashDrawer();
                    break;
                // Terminals take the shared path with one difference: the record for the local
                // terminal reuses the object Manager already holds instead of a new Terminal.
                case "com.selnoto.Terminal":
                case "com.valvaza.touchscreen.Terminal":
                case "com.valvaza.Terminal":
                case "com.selnoto.touchscreen.Terminal": {
                    Terminal terminal = (Terminal)store.getTerminal(id);
                    if(terminal == null) {
                        // The id is compared with the profile's TERMINAL_ID parsed as a long, so
                        // with TERMINAL_ID "12" a map id of 12 returns Manager.getTerminal(),
                        // which is then registered and written like a new one; a missing or
                        // non-numeric setting makes Long.parseLong throw NumberFormatException
                        // outside the try.
                        if(id == Long.parseLong(Profile.getInstance().get("TERMINAL_ID"))) {
                            terminal = Manager.getTerminal();
                        } else {
                            terminal = new Terminal(id);
                        }
                        try {
                            terminal.getSerializer(Factory.getInstance()).addWriteListener(store);
                            terminal.getSerializer(Factory.getInstance()).addDeleteListener(store);
                            terminal.getSerializer(Factory.getInstance()).addDeleteListener(terminal);
                            terminal.getSerializer(Factory.getInstance()).write();
                        } catch(Exception err) {
                            Log.e(err);
                        }
                    }
                    model = (T)terminal;
                    break;
                }
                case "com.valvaza.touchscreen.ui.SplitOrderInfo.SplitItemInfo":
                case "com.valvaza.touchscreen.ui.SplitOrderInfo$SplitItemInfo":
                case "com.selnoto.touchscreen.ui.SplitOrderInfo.SplitItemInfo":
                case "com.selnoto.touchscreen.ui.SplitOrderInfo$SplitItemInfo":
                    model = (T)new SplitOrderInfo.SplitItemInfo();
                    break;
                case "com.valvaza.touchscreen.ui.PendingSetupRestart":
                case "com.selnoto.touchscreen.ui.PendingSetupRestart":
                    model = (T)new PendingSetupRestart();
                    break;
                // Payments are new objects for each map, with no store lookup.
                case "com.selnoto.touchscreen.Payment":
                case "com.valvaza.touchscreen.Payment":
                case "com.selnoto.Payment":
                case "com.valvaza.Payment":
                    model = (T)new Payment();
                    break;
                // Cash in/out records are matched and read entirely inside the store's cash-in/out
                // lock, and the code after the switch skips CashInOut models, so the map is
                // applied exactly once, here.
                case "com.valvaza.CashInOut":
                case "com.selnoto.touchscreen.CashInOut":
                case "com.valvaza.touchscreen.CashInOut":
                case "com.selnoto.CashInOut": {
                    Object cashInOutLock = store.getCashInOutLock();
                    synchronized(cashInOutLock) {
                        // Only records of the store's current batch are built; for a map whose
                        // batchId differs, model stays null and, because CashInOut names are not
                        // among those excluded at the end, the base class create receives the map
                        // instead.
                        long batchId = getLong(map, "batchId");
                        if(store.getBatchId() == batchId) {
                            Date cashInDate = getDate(map, "cashInDate");
                            Date cashOutDate = getDate(map, "cashOutDate");
                            // The map's user and cash drawer ids are turned into objects with get;
                            // a missing "cashDrawer" entry yields null without a lookup.
                            User user = get(User.class, getLong(map, "user"));
                            CashDrawer cashDrawer = map.get("cashDrawer") == null ? null : get(CashDrawer.class, getLong(map, "cashDrawer"));
                            
                            // The store matches a record on id together with user, cash-in date,
                            // drawer and cash-out date; a hit keeps its object, a miss builds a
                            // new CashInOut for this store, user, batch and id.
                            CashInOut cashInOut = (CashInOut)store.getCashInOut(id, user, cashInDate, cashDrawer, cashOutDate);
                            if(cashInOut == null) {
                                cashInOut = new CashInOut((Store)store, user, batchId, id);
                            } else {
                                // A matched record takes the map's id, so the object follows
                                // whatever id the incoming map carries.
                                cashInOut.setId(id);
                            }
                            
                            // Reading while still holding the lock keeps other code that takes the
                            // same lock from seeing the record between the match and the read.
                            cashInOut.read(this, map);
                            model = (T)cashInOut;
                        }
                    }
                    break;
                }
                // Besides the order from the map, main selections get write and delete listeners
                // after the switch, just before their read.
                case "com.valvaza.MainSelection":
                case "com.valvaza.touchscreen.MainSelection":
                case "com.selnoto.touchscreen.MainSelection":
                case "com.selnoto.MainSelection":
                    model = (T)new MainSelection((CustomerOrder)map.get("customerOrder"));
                    break;
                case "com.valvaza.touchscreen.ui.ClockIn":
                case "com.selnoto.touchscreen.ui.ClockIn":
                    model = (T)new ClockIn();
                    break;
                // Preparations follow the shared path through store.getPreparation.
                case "com.valvaza.Preparation":
                case "com.selnoto.touchscreen.Preparation":
                case "com.selnoto.Preparation":
                case "com.valvaza.touchscreen.Preparation": {
                    Preparation preparation = (Preparation)store.getPreparation(id);
                    if(preparation == null) {
                        preparation = new Preparation(id);
                        try {
                            preparation.getSerializer(Factory.getInstance()).addWriteListener(store);
                            preparation.getSerializer(Factory.getInstance()).addDeleteListener(store);
                            preparation.getSerializer(Factory.getInstance()).addDeleteListener(preparation);
                            preparation.getSerializer(Factory.getInstance()).write();
                        } catch(Exception err) {
                            Log.e(err);
                        }
                    }
                    model = (T)preparation;
                    break;
                }
                case "com.selnoto.event.UIRequestEventMessage":
                case "com.selnoto.touchscreen.UIRequestEventMessage":
                case "com.torberix.event.UIRequestEventMessage":
                    // "@class" in the map is rewritten to the current class name, so anything that
                    // reads the map's class after this point sees
                    // com.selnoto.touchscreen.UIRequestEventMessage whichever old name arrived.
                    map.put("@class", "com.selnoto.touchscreen.UIRequestEventMessage");
                    // The put above changes the caller's own map, so that map shows the rewritten
                    // name afterwards, and an unmodifiable map would throw
                    // UnsupportedOperationException there.
                    model = (T)new UIRequestEventMessage();
                    break;
                // Shapes use store.getAreaShape, which is typed, so like AreaLocation no cast is
                // needed.
                case "com.selnoto.layout.AreaShape":
                case "com.valvaza.layout.AreaShape": {
                    AreaShape shape = store.getAreaShape(id);
                    if(shape == null) {
                        shape = new AreaShape(id);
                        try {
                            shape.getSerializer(Factory.getInstance()).addWriteListener(store);
                            shape.getSerializer(Factory.getInstance()).addDeleteListener(store);
                            shape.getSerializer(Factory.getInstance()).addDeleteListener(shape);
                            shape.getSerializer(Factory.getInstance()).write();
                        } catch(Exception err) {
                            Log.e(err);
                        }
                    }
                    model = (T)shape;
                    break;
                }
                case "com.selnoto.touchscreen.ui.NosherOrder":
                case "com.valvaza.touchscreen.ui.NosherOrder":
                    model = (T)new NosherOrder();
                    break;
                // Petty cash types are keyed by name, not id: code, the map's "name" entry, is the
                // lookup key, and a new type gets no id from the map in this case.
                case "com.valvaza.CashInOutPettyCashType":
                case "com.selnoto.CashInOutPettyCashType":
                case "com.valvaza.touchscreen.CashInOutPettyCashType":
                case "com.selnoto.touchscreen.CashInOutPettyCashType": {
                    // A null name is passed unchanged both to this lookup and, on a miss, to
                    // setName.
                    CashInOutPettyCashType pettyCashType = store.getCashInOutPettyCashType(code);
                    if(pettyCashType == null) {
                        pettyCashType = new CashInOutPettyCashType();
                        // The name, by which the store knows the type, is set before the first
                        // write. The read after the switch then applies the remaining fields.
                        pettyCashType.setName(code);
                        try {
                            pettyCashType.getSerializer(Factory.getInstance()).addWriteListener(store);
                            pettyCashType.getSerializer(Factory.getInstance()).addDeleteListener(store);
                            pettyCashType.getSerializer(Factory.getInstance()).addDeleteListener(pettyCashType);
                            pettyCashType.getSerializer(Factory.getInstance()).write();
                        } catch(Exception err) {
                            Log.e(err);
                        }
                    }
                    model = (T)pettyCashType;
                    break;
                }
                case "com.selnoto.SideSelection":
                case "com.valvaza.SideSelection":
                case "com.valvaza.touchscreen.SideSelection":
                case "com.selnoto.touchscreen.SideSelection":
                    model = (T)new SideSelection((CustomerOrder)map.get("customerOrder"));
                    break;
                case "com.valvaza.touchscreen.ui.OrderPaymentInfo":
                case "com.selnoto.touchscreen.ui.OrderPaymentInfo":
                    model = (T)new OrderPaymentInfo();
                    break;
                case "com.valvaza.touchscreen.ui.AvailabilityItem":
                case "com.selnoto.touchscreen.ui.AvailabilityItem":
                    model = (T)new AvailabilityItem();
                    break;
                case "com.selnoto.touchscreen.ui.Report":
                case "com.valvaza.touchscreen.ui.Report":
                    model = (T)new Report();
                    break;
                // Cash drawers resolve through store.getCashDrawer; the CashInOut case reaches
                // drawers by get(CashDrawer.class, ...) instead.
                case "com.valvaza.touchscreen.CashDrawer":
                case "com.selnoto.CashDrawer":
                case "com.valvaza.CashDrawer":
                case "com.selnoto.touchscreen.CashDrawer": {
                    CashDrawer drawer = (CashDrawer)store.getCashDrawer(id);
                    if(drawer == null) {
                        drawer = new CashDrawer(id);
                        try {
                            drawer.getSerializer(Factory.getInstance()).addWriteListener(store);
                            drawer.getSerializer(Factory.getInstance()).addDeleteListener(store);
                            drawer.getSerializer(Factory.getInstance()).addDeleteListener(drawer);
                            drawer.getSerializer(Factory.getInstance()).write();
                        } catch(Exception err) {
                            Log.e(err);
                        }
                    }
                    model = (T)drawer;
                    break;
                }
                // Areas use store.getArea, the same lookup that get below uses for any subclass of
                // com.selnoto.Area.
                case "com.selnoto.touchscreen.Area":
                case "com.selnoto.Area":
                case "com.valvaza.touchscreen.Area":
                case "com.valvaza.Area": {
                    Area area = (Area)store.getArea(id);
                    if(area == null) {
                        area = new Area(id);
                        try {
                            area.getSerializer(Factory.getInstance()).addWriteListener(store);
                            area.getSerializer(Factory.getInstance()).addDeleteListener(store);
                            area.getSerializer(Factory.getInstance()).addDeleteListener(area);
                            area.getSerializer(Factory.getInstance()).write();
                        } catch(Exception err) {
                            Log.e(err);
                        }
                    }
                    model = (T)area;
                    break;
                }
                // Comps use store.getComp, which get below also serves for com.selnoto.Comp types.
                case "com.selnoto.touchscreen.Comp":
                case "com.selnoto.Comp":
                case "com.valvaza.touchscreen.Comp":
                case "com.valvaza.Comp": {
                    Comp comp = (Comp)store.getComp(id);
                    if(comp == null) {
                        comp = new Comp(id);
                        try {
                            comp.getSerializer(Factory.getInstance()).addWriteListener(store);
                            comp.getSerializer(Factory.getInstance()).addDeleteListener(store);
                            comp.getSerializer(Factory.getInstance()).addDeleteListener(comp);
                            comp.getSerializer(Factory.getInstance()).write();
                        } catch(Exception err) {
                            Log.e(err);
                        }
                    }
                    model = (T)comp;
                    break;
                }
                // Menus resolve through store.getMenu here; get below has no menu branch.
                case "com.selnoto.touchscreen.Menu":
                case "com.selnoto.Menu":
                case "com.valvaza.touchscreen.Menu":
                case "com.valvaza.Menu": {
                    Menu menu = (Menu)store.getMenu(id);
                    if(menu == null) {
                        menu = new Menu(id);
                        try {
                            menu.getSerializer(Factory.getInstance()).addWriteListener(store);
                            menu.getSerializer(Factory.getInstance()).addDeleteListener(store);
                            menu.getSerializer(Factory.getInstance()).addDeleteListener(menu);
                            menu.getSerializer(Factory.getInstance()).write();
                        } catch(Exception err) {
                            Log.e(err);
                        }
                    }
                    model = (T)menu;
                    break;
                }
                // Roles are accepted under the security package names as well; store.getRole
                // serves the lookup here and in get.
                case "com.selnoto.touchscreen.Role":
                case "com.valvaza.security.Role":
                case "com.valvaza.touchscreen.Role":
                case "com.selnoto.security.Role": {
                    Role role = (Role)store.getRole(id);
                    if(role == null) {
                        role = new Role(id);
                        try {
                            role.getSerializer(Factory.getInstance()).addWriteListener(store);
                            role.getSerializer(Factory.getInstance()).addDeleteListener(store);
                            role.getSerializer(Factory.getInstance()).addDeleteListener(role);
                            role.getSerializer(Factory.getInstance()).write();
                        } catch(Exception err) {
                            Log.e(err);
                        }
                    }
                    model = (T)role;
                    break;
                }
                // Safes are looked up, built, registered and written inside the store's safe lock,
                // so these steps do not interleave with other code holding that lock; the read
                // after the switch runs after the lock is released.
                case "com.selnoto.touchscreen.Safe":
                case "com.selnoto.Safe":
                case "com.valvaza.touchscreen.Safe":
                case "com.valvaza.Safe": {
                    Object safeLock = store.getSafeLock();
                    synchronized(safeLock) {
                        Safe safe = (Safe)store.getSafe(id);
                        if(safe == null) {
                            safe = new Safe(id);
                            try {
                                safe.getSerializer(Factory.getInstance()).addWriteListener(store);
                                safe.getSerializer(Factory.getInstance()).addDeleteListener(store);
                                safe.getSerializer(Factory.getInstance()).addDeleteListener(safe);
                                safe.getSerializer(Factory.getInstance()).write();
                            } catch(Exception err) {
                                Log.e(err);
                            }
                        }
                        model = (T)safe;
                    }
                    break;
                }
                // Users are looked up through the store cast to the touchscreen Store, and a new
                // user is constructed with that store and the map's id.
                case "com.selnoto.touchscreen.User":
                case "com.selnoto.User":
                case "com.valvaza.touchscreen.User":
                case "com.valvaza.User": {
                    SerializableAdapter user = ((Store)store).getUser(id);
                    if(user == null) {
                        User newUser = new User((Store)store, id);
                        user = newUser;
                        try {
                            newUser.getSerializer(Factory.getInstance()).addWriteListener(store);
                            newUser.getSerializer(Factory.getInstance()).addDeleteListener(store);
                            // user and newUser refer to the same object here, so the new user
                            // becomes its own delete listener as in the other cases.
                            newUser.getSerializer(Factory.getInstance()).addDeleteListener(user);
                            newUser.getSerializer(Factory.getInstance()).write();
                        } catch(Exception err) {
                            Log.e(err);
                        }
                    }
                    model = (T)user;
                    break;
                }
                // Customers are constructed new for each map, with no store lookup.
                case "com.valvaza.Customer":
                case "com.selnoto.touchscreen.Customer":
                case "com.selnoto.Customer":
                case "com.valvaza.touchscreen.Customer":
                    model = (T)new Customer();
                    break;
                case "com.selnoto.touchscreen.OrderManager$OrderChangeEvent":
                case "com.selnoto.touchscreen.OrderManager.OrderChangeEvent":
                case "com.valvaza.touchscreen.OrderManager$OrderChangeEvent":
                case "com.valvaza.touchscreen.OrderManager.OrderChangeEvent":
                    model = (T)new OrderManager.OrderChangeEvent();
                    break;
                // Taxes follow the shared path through store.getTax, the lookup get below also
                // uses.
                case "com.valvaza.touchscreen.Tax":
                case "com.selnoto.Tax":
                case "com.valvaza.Tax":
                case "com.selnoto.touchscreen.Tax": {
                    Tax tax = (Tax)store.getTax(id);
                    if(tax == null) {
                        tax = new Tax(id);
                        try {
                            tax.getSerializer(Factory.getInstance()).addWriteListener(store);
                            tax.getSerializer(Factory.getInstance()).addDeleteListener(store);
                            tax.getSerializer(Factory.getInstance()).addDeleteListener(tax);
                            tax.getSerializer(Factory.getInstance()).write();
                        } catch(Exception err) {
                            Log.e(err);
                        }
                    }
                    model = (T)tax;
                    break;
                }
                case "com.selnoto.WineEmotionSelection":
                case "com.valvaza.WineEmotionSelection":
                case "com.valvaza.touchscreen.WineEmotionSelection":
                case "com.selnoto.touchscreen.WineEmotionSelection":
                    model = (T)new WineEmotionSelection((CustomerOrder)map.get("customerOrder"));
                    break;
                // Custom payment types resolve through store.getCustomPaymentType before one is
                // built.
                case "com.selnoto.touchscreen.CustomPaymentType":
                case "com.valvaza.touchscreen.CustomPaymentType":
                case "com.valvaza.CustomPaymentType":
                case "com.selnoto.CustomPaymentType": {
                    CustomPaymentType paymentType = (CustomPaymentType)store.getCustomPaymentType(id);
                    if(paymentType == null) {
                        paymentType = new CustomPaymentType(id);
                        try {
                            paymentType.getSerializer(Factory.getInstance()).addWriteListener(store);
                            paymentType.getSerializer(Factory.getInstance()).addDeleteListener(store);
                            paymentType.getSerializer(Factory.getInstance()).addDeleteListener(paymentType);
                            paymentType.getSerializer(Factory.getInstance()).write();
                        } catch(Exception err) {
                            Log.e(err);
                        }
                    }
                    model = (T)paymentType;
                    break;
                }
                // Combo items, too, come from store.getItem; the cast assumes the id belongs to a
                // ComboItem.
                case "com.valvaza.touchscreen.ComboItem":
                case "com.selnoto.ComboItem":
                case "com.valvaza.ComboItem":
                case "com.selnoto.touchscreen.ComboItem": {
                    ComboItem item = (ComboItem)store.getItem(id);
                    if(item == null) {
                        item = new ComboItem(id);
                        try {
                            item.getSerializer(Factory.getInstance()).addWriteListener(store);
                            item.getSerializer(Factory.getInstance()).addDeleteListener(store);
                            item.getSerializer(Factory.getInstance()).addDeleteListener(item);
                            item.getSerializer(Factory.getInstance()).write();
                        } catch(Exception err) {
                            Log.e(err);
                        }
                    }
                    model = (T)item;
                    break;
                }
                case "com.selnoto.touchscreen.RemoteLockManagerWS$UnLockCashDrawerEvent":
                case "com.selnoto.touchscreen.RemoteLockManagerWS.UnLockCashDrawerEvent":
                case "com.valvaza.touchscreen.RemoteLockManagerWS$UnLockCashDrawerEvent":
                case "com.valvaza.touchscreen.RemoteLockManagerWS.UnLockCashDrawerEvent":
                    model = (T)new RemoteLockManagerWS.UnLockCashDrawerEvent(id);
                    break;
                case "com.selnoto.touchscreen.ui.NosherItem":
                case "com.valvaza.touchscreen.ui.NosherItem":
                    model = (T)new NosherItem();
                    break;
                case "com.selnoto.touchscreen.StoreManager$StoreChangeEvent":
                case "com.selnoto.touchscreen.StoreManager.StoreChangeEvent":
                case "com.valvaza.touchscreen.StoreManager$StoreChangeEvent":
                case "com.valvaza.touchscreen.StoreManager.StoreChangeEvent":
                    model = (T)new StoreManager.StoreChangeEvent();
                    break;
                case "com.selnoto.touchscreen.ui.CurrencyDenominations$Denomination":
                case "com.valvaza.touchscreen.ui.CurrencyDenominations$Denomination":
                case "com.selnoto.touchscreen.ui.CurrencyDenominations.Denomination":
                case "com.valvaza.touchscreen.ui.CurrencyDenominations.Denomination":
                    model = (T)new CurrencyDenominations.Denomination();
                    break;
                case "com.valvaza.touchscreen.RemoteLockManagerWS$UnLockSystemEvent":
                case "com.selnoto.touchscreen.RemoteLockManagerWS.UnLockSystemEvent":
                case "com.valvaza.touchscreen.RemoteLockManagerWS.UnLockSystemEvent":
                case "com.selnoto.touchscreen.RemoteLockManagerWS$UnLockSystemEvent":
                    model = (T)new RemoteLockManagerWS.UnLockSystemEvent();
                    break;
                // Deposit and withdrawal entries are built from the base-package Safe's nested
                // class for all eight spellings.
                case "com.selnoto.Safe.DepositWithdrawal":
                case "com.valvaza.touchscreen.Safe.DepositWithdrawal":
                case "com.selnoto.touchscreen.Safe.DepositWithdrawal":
                case "com.selnoto.Safe$DepositWithdrawal":
                case "com.valvaza.touchscreen.Safe$DepositWithdrawal":
                case "com.valvaza.Safe.DepositWithdrawal":
                case "com.selnoto.touchscreen.Safe$DepositWithdrawal":
                case "com.valvaza.Safe$DepositWithdrawal":
                    model = (T)new com.selnoto.Safe.DepositWithdrawal();
                    break;
                // A rule already in the store is returned as found. Otherwise the concrete type is
                // rebuilt from the map: for "com.selnoto.rule.XForY" with id 7, store.getRule(7)
                // misses, the name becomes com.selnoto.touchscreen.rule.XForY, a new XForY gets id
                // 7 if it is SettableId, is registered and written, and the read after the switch
                // fills it.
                case "com.selnoto.touchscreen.rule.Rule":
                case "com.valvaza.touchscreen.rule.Rule":
                case "com.selnoto.rule.Rule":
                case "com.valvaza.rule.Rule": {
                    Rule rule = store.getRule(id);
                    // Assigned before the null check so a found rule is the result; the read after
                    // the switch still applies the map to it.
                    model = (T)rule;
                    if(rule == null) {
                        try {
                            // className was collapsed to the Rule entry above. The map's "@class"
                            // still holds the concrete rule type, so it is read again and its
                            // package prefix is normalised to com.selnoto.touchscreen.rule.
                            className = (String)map.get("@class");
                            // Names already under com.selnoto.touchscreen.rule pass these checks
                            // unchanged.
                            if(className.startsWith("com.selnoto.rule.")) {
                                className = StringUtil.replaceAll(className, "com.selnoto.rule.", "com.selnoto.touchscreen.rule.");
                            } else if(className.startsWith("com.valvaza.rule.")) {
                                className = StringUtil.replaceAll(className, "com.valvaza.rule.", "com.selnoto.touchscreen.rule.");
                            } else if(className.startsWith("com.valvaza.touchscreen.rule.")) {
                                className = StringUtil.replaceAll(className, "com.valvaza.touchscreen.rule.", "com.selnoto.touchscreen.rule.");
                            }
                            // Eight concrete rule types are known. An unlisted name leaves rule
                            // null, the call on it below throws NullPointerException, the catch
                            // logs it and model stays null, so the fallback after the switch hands
                            // the map to the base class create under the normalised name.
                            switch(className) {
                                case "com.selnoto.touchscreen.rule.Donation":
                                    rule = new Donation();
                                    break;
                                case "com.selnoto.touchscreen.rule.XForY":
                                    rule = new XForY();
                                    break;
                                case "com.selnoto.touchscreen.rule.PercentageDefaultItem":
                                    rule = new PercentageDefaultItem();
                                    break;
                                case "com.selnoto.touchscreen.rule.CustomerOrderDefaultItem":
                                    rule = new CustomerOrderDefaultItem();
                                    break;
                                case "com.selnoto.touchscreen.rule.CustomerOrderRecipeGroups":
                                    rule = new CustomerOrderRecipeGroups();
                                    break;
                                case "com.selnoto.touchscreen.rule.CustomerOrderTaxExempt":
                                    rule = new CustomerOrderTaxExempt();
                                    break;
                                case "com.selnoto.touchscreen.rule.NonCompableRecipeGroups":
                                    rule = new NonCompableRecipeGroups();
                                    break;
                                case "com.selnoto.touchscreen.rule.NonDiscountableRecipeGroups":
                                    rule = new NonDiscountableRecipeGroups();
                                    break;
                            }
                            model = (T)rule;
                            // Only rules implementing SettableId take the map's id; others keep
                            // the id their constructor sets.
                            if(rule instanceof SettableId) {
                                ((SettableId)rule).setId(id);
                            }
                            
                            // Registration and the first write happen only for newly built rules;
                            // a rule found in the store gets no further listeners here.
                            rule.getSerializer(Factory.getInstance()).addWriteListener(store);
                            rule.getSerializer(Factory.getInstance()).addDeleteListener(store);
                            rule.getSerializer(Factory.getInstance()).addDeleteListener(rule);
                            rule.getSerializer(Factory.getInstance()).write();
                        } catch(Exception err) {
                            Log.e(err);
                        }
                    }
                    break;
                }
                // Totals entries are built from the nested class of the base-package CashInOut for
                // all eight spellings.
                case "com.valvaza.CashInOut.CashInOutTotals":
                case "com.valvaza.CashInOut$CashInOutTotals":
                case "com.selnoto.CashInOut.CashInOutTotals":
                case "com.valvaza.touchscreen.CashInOut.CashInOutTotals":
                case "com.selnoto.CashInOut$CashInOutTotals":
                case "com.selnoto.touchscreen.CashInOut.CashInOutTotals":
                case "com.valvaza.touchscreen.CashInOut$CashInOutTotals":
                case "com.selnoto.touchscreen.CashInOut$CashInOutTotals":
                    model = (T)new com.selnoto.CashInOut.CashInOutTotals();
                    break;
                // Schedules follow the shared path through store.getSchedule.
                case "com.selnoto.Schedule":
                case "com.valvaza.touchscreen.Schedule":
                case "com.valvaza.Schedule":
                case "com.selnoto.touchscreen.Schedule": {
                    Schedule schedule = (Schedule)store.getSchedule(id);
                    if(schedule == null) {
                        schedule = new Schedule(id);
                        try {
                            schedule.getSerializer(Factory.getInstance()).addWriteListener(store);
                            schedule.getSerializer(Factory.getInstance()).addDeleteListener(store);
                            schedule.getSerializer(Factory.getInstance()).addDeleteListener(schedule);
                            schedule.getSerializer(Factory.getInstance()).write();
                        } catch(Exception err) {
                            Log.e(err);
                        }
                    }
                    model = (T)schedule;
                    break;
                }
                case "com.valvaza.touchscreen.StoreManager.StoreStatusChange":
                case "com.selnoto.touchscreen.StoreManager.StoreStatusChange":
                case "com.valvaza.touchscreen.StoreManager$StoreStatusChange":
                case "com.selnoto.touchscreen.StoreManager$StoreStatusChange":
                    model = (T)new StoreManager.StoreStatusChange();
                    break;
                case "com.selnoto.touchscreen.ui.SeatInfo":
                case "com.valvaza.touchscreen.ui.SeatInfo":
                    model = (T)new SeatInfo();
                    break;
                case "com.selnoto.touchscreen.ui.PaymentPrint":
                case "com.valvaza.touchscreen.ui.PaymentPrint":
                    model = (T)new PaymentPrint();
                    break;
                // Printers follow the shared path through store.getPrinter.
                case "com.selnoto.touchscreen.Printer":
                case "com.valvaza.touchscreen.Printer":
                case "com.selnoto.Printer":
                case "com.valvaza.Printer": {
                    Printer printer = (Printer)store.getPrinter(id);
                    if(printer == null) {
                        printer = new Printer(id);
                        try {
                            printer.getSerializer(Factory.getInstance()).addWriteListener(store);
                            printer.getSerializer(Factory.getInstance()).addDeleteListener(store);
                            printer.getSerializer(Factory.getInstance()).addDeleteListener(printer);
                            printer.getSerializer(Factory.getInstance()).write();
                        } catch(Exception err) {
                            Log.e(err);
                        }
                    }
                    model = (T)printer;
                    break;
                }
                case "com.valvaza.EBeerSelection":
                case "com.selnoto.EBeerSelection":
                case "com.valvaza.touchscreen.EBeerSelection":
                case "com.selnoto.touchscreen.EBeerSelection":
                    model = (T)new EBeerSelection((CustomerOrder)map.get("customerOrder"));
                    break;
                case "com.valvaza.touchscreen.ui.Attendance":
                case "com.selnoto.touchscreen.ui.Attendance":
                    model = (T)new com.selnoto.touchscreen.ui.Attendance();
                    break;
                // Charities resolve through store.getCharity before one is built.
                case "com.valvaza.Charity":
                case "com.selnoto.touchscreen.Charity":
                case "com.valvaza.touchscreen.Charity":
                case "com.selnoto.Charity": {
                    Charity charity = (Charity)store.getCharity(id);
                    if(charity == null) {
                        charity = new Charity(id);
                        try {
                            charity.getSerializer(Factory.getInstance()).addWriteListener(store);
                            charity.getSerializer(Factory.getInstance()).addDeleteListener(store);
                            charity.getSerializer(Factory.getInstance()).addDeleteListener(charity);
                            charity.getSerializer(Factory.getInstance()).write();
                        } catch(Exception err) {
                            Log.e(err);
                        }
                    }
                    model = (T)charity;
                    break;
                }
                case "com.selnoto.SacoaSelection":
                case "com.valvaza.touchscreen.SacoaSelection":
                case "com.selnoto.touchscreen.SacoaSelection":
                case "com.valvaza.SacoaSelection":
                    model = (T)new SacoaSelection((CustomerOrder)map.get("customerOrder"));
                    break;
                case "com.valvaza.touchscreen.ui.OrderInfo":
                case "com.selnoto.touchscreen.ui.OrderInfo":
                    model = (T)new OrderInfo();
                    break;
                case "com.selnoto.touchscreen.Store":
                case "com.selnoto.Store":
                case "com.valvaza.Store":
                case "com.valvaza.touchscreen.Store": {
                    // When the manager's current store has this id, that object is returned and
                    // the read after the switch updates it in place.
                    Store currentStore = Manager.getStore();
                    if(currentStore != null && currentStore.getId() == id) {
                        model = (T)currentStore;
                    } else {
                        // Any other store id yields a new Store that replaces the adapter's store,
                        // userManager and permissionManager, so the read after the switch, and
                        // later calls on this adapter, resolve ids against the new store.
                        Store newStore = new Store();
                        store = newStore;
                        userManager = newStore;
                        permissionManager = newStore;
                        model = (T)newStore;
                    }
                    break;
                }
                case "com.selnoto.touchscreen.ui.ClockOut":
                case "com.valvaza.touchscreen.ui.ClockOut":
                    model = (T)new ClockOut();
                    break;
                case "com.selnoto.touchscreen.ui.OrderPrint":
                case "com.valvaza.touchscreen.ui.OrderPrint":
                    model = (T)new OrderPrint();
                    break;
                // Auth requests are matched, added and read inside the store's auth request lock,
                // and the code after the switch skips them, so this is their only read.
                case "com.valvaza.touchscreen.AuthRequest":
                case "com.valvaza.AuthRequest":
                case "com.selnoto.touchscreen.AuthRequest":
                case "com.selnoto.AuthRequest": {
                    Object authRequestLock = store.getAuthRequestLock();
                    synchronized(authRequestLock) {
                        // Matched on the remote id alone; on a miss a new request is built with
                        // the map's id.
                        AuthRequest authRequest = (AuthRequest)store.getAuthRequest(remoteId);
                        if(authRequest == null) {
                            authRequest = new AuthRequest(id);
                        } else {
                            authRequest.isUpdated();
                            // A found request takes the incoming id, so its id follows the map.
                            authRequest.setId(id);
                        }
                        model = (T)authRequest;
                        // The request is added to the store before its fields are read, both while
                        // holding the lock.
                        store.add(authRequest);
                        authRequest.read(this, map);
                    }
                    break;
                }
                case "com.valvaza.touchscreen.ui.PaymentInfo":
                case "com.selnoto.touchscreen.ui.PaymentInfo":
                    model = (T)new PaymentInfo();
                    break;
                case "com.selnoto.touchscreen.ui.TerminalStatus":
                case "com.valvaza.touchscreen.ui.TerminalStatus":
                    model = (T)new TerminalStatus();
                    break;
                case "com.selnoto.touchscreen.DeliveryChargeSelection":
                case "com.selnoto.DeliveryChargeSelection":
                case "com.valvaza.touchscreen.DeliveryChargeSelection":
                case "com.valvaza.DeliveryChargeSelection":
                    model = (T)new DeliveryChargeSelection((CustomerOrder)map.get("customerOrder"));
                    break;
                case "com.valvaza.Message":
                case "com.selnoto.touchscreen.Message":
                case "com.valvaza.touchscreen.Message":
                case "com.selnoto.Message": {
                    Message message = (Message)store.getMessage(id);
                    if(message == null) {
                        message = new Message(id);
                        try {
                            message.getSerializer(Factory.getInstance()).addWriteListener(store);
                            message.getSerializer(Factory.getInstance()).addDeleteListener(store);
                            message.getSerializer(Factory.getInstance()).addDeleteListener(message);
                            message.getSerializer(Factory.getInstance()).write();
                        } catch(Exception err) {
                            Log.e(err);
                        }
                    }
                    model = (T)message;
                    break;
                }
                case "com.valvaza.touchscreen.ui.ReportsInfo.ReportInfo":
                case "com.selnoto.touchscreen.ui.ReportsInfo.ReportInfo":
                case "com.valvaza.touchscreen.ui.ReportsInfo$ReportInfo":
                case "com.selnoto.touchscreen.ui.ReportsInfo$ReportInfo":
                    model = (T)new ReportsInfo.ReportInfo();
                    break;
                case "com.valvaza.touchscreen.TimeBasedSelection":
                case "com.selnoto.touchscreen.TimeBasedSelection":
                case "com.valvaza.TimeBasedSelection":
                case "com.selnoto.TimeBasedSelection":
                    model = (T)new TimeBasedSelection((CustomerOrder)map.get("customerOrder"));
                    break;
                case "com.selnoto.touchscreen.ui.Payment":
                case "com.valvaza.touchscreen.ui.Payment":
                    model = (T)new com.selnoto.touchscreen.ui.Payment();
                    break;
                // Mirrors the Rule case for the fourteen alert types listed below; an alert
                // already in the store is returned as found and still read after the switch.
                case "com.valvaza.touchscreen.alert.Alert":
                case "com.valvaza.alert.Alert":
                case "com.selnoto.touchscreen.alert.Alert":
                case "com.selnoto.alert.Alert": {
                    AlertAdapter alert = store.getAlert(id);
                    model = (T)alert;
                    if(alert == null) {
                        try {
                            // The concrete name comes back from the map, with base-package and
                            // second-prefix alert names mapped onto com.selnoto.touchscreen.alert;
                            // for example com.selnoto.alert.AlertOrderZeroed becomes
                            // com.selnoto.touchscreen.alert.AlertOrderZeroed.
                            className = (String)map.get("@class");
                            if(className.startsWith("com.selnoto.alert.")) {
                                className = StringUtil.replaceAll(className, "com.selnoto.alert.", "com.selnoto.touchscreen.alert.");
                            } else if(className.startsWith("com.valvaza.alert.")) {
                                className = StringUtil.replaceAll(className, "com.valvaza.alert.", "com.selnoto.touchscreen.alert.");
                            } else if(className.startsWith("com.valvaza.touchscreen.alert.")) {
                                className = StringUtil.replaceAll(className, "com.valvaza.touchscreen.alert.", "com.selnoto.touchscreen.alert.");
                            }
                            // An unlisted alert name leaves alert null; the call on it below
                            // throws, the catch logs it, model stays null and the fallback passes
                            // the map to the base class create.
                            switch(className) {
                                case "com.selnoto.touchscreen.alert.AlertAssignedDriver":
                                    alert = new AlertAssignedDriver();
                                    break;
                                case "com.selnoto.touchscreen.alert.AlertItemSold":
                                    alert = new AlertItemSold();
                                    break;
                                case "com.selnoto.touchscreen.alert.AlertMainItemAvailabilityChange":
                                    alert = new AlertMainItemAvailabilityChange();
                                    break;
                                case "com.selnoto.touchscreen.alert.AlertMainItemPriceChange":
                                    alert = new AlertMainItemPriceChange();
                                    break;
                                case "com.selnoto.touchscreen.alert.AlertOrderCompedMoreThan":
                                    alert = new AlertOrderCompedMoreThan();
                                    break;
                                case "com.selnoto.touchscreen.alert.AlertOrderFullyComped":
                                    alert = new AlertOrderFullyComped();
                                    break;
                                case "com.selnoto.touchscreen.alert.AlertOrderTotalMoreThan":
                                    alert = new AlertOrderTotalMoreThan();
                                    break;
                                case "com.selnoto.touchscreen.alert.AlertOrderZeroed":
                                    alert = new AlertOrderZeroed();
                                    break;
                                case "com.selnoto.touchscreen.alert.AlertPaymentVoided":
                                    alert = new AlertPaymentVoided();
                                    break;
                                case "com.selnoto.touchscreen.alert.AlertReportedTipsLowerThan":
                                    alert = new AlertReportedTipsLowerThan();
                                    break;
                                case "com.selnoto.touchscreen.alert.AlertSelectionRemoved":
                                    alert = new AlertSelectionRemoved();
                                    break;
                                case "com.selnoto.touchscreen.alert.AlertStoreClosed":
                                    alert = new AlertStoreClosed();
                                    break;
                                case "com.selnoto.touchscreen.alert.AlertStoreOpened":
                                    alert = new AlertStoreOpened();
                                    break;
                                case "com.selnoto.touchscreen.alert.AlertShiftLongerThan":
                                    alert = new AlertShiftLongerThan();
                                    break;
                            }
                            model = (T)alert;
                            // Only alerts implementing SettableId take the map's id.
                            if(alert instanceof SettableId) {
                                ((SettableId)alert).setId(id);
                            }
                            
                            alert.getSerializer(Factory.getInstance()).addWriteListener(store);
                            alert.getSerializer(Factory.getInstance()).addDeleteListener(store);
                            alert.getSerializer(Factory.getInstance()).addDeleteListener(alert);
                            alert.getSerializer(Factory.getInstance()).write();
                        } catch(Exception err) {
                            Log.e(err);
                        }
                    }
                    break;
                }
                case "com.valvaza.touchscreen.ui.CloseStore":
                case "com.selnoto.touchscreen.ui.CloseStore":
                    model = (T)new CloseStore();
                    break;
                case "com.selnoto.DepositSelection":
                case "com.selnoto.touchscreen.DepositSelection":
                case "com.valvaza.touchscreen.DepositSelection":
                case "com.valvaza.DepositSelection":
                    model = (T)new DepositSelection((CustomerOrder)map.get("customerOrder"));
                    break;
                // Permissions are looked up through the touchscreen Store's getPermission, while
                // get below asks the permissionManager field instead.
                case "com.selnoto.touchscreen.Permission":
                case "com.valvaza.touchscreen.Permission":
                case "com.selnoto.security.Permission":
                case "com.valvaza.security.Permission": {
                    Permission permission = (Permission)((Store)store).getPermission(id);
                    if(permission == null) {
                        permission = new Permission(id);
                        try {
                            permission.getSerializer(Factory.getInstance()).addWriteListener(store);
                            permission.getSerializer(Factory.getInstance()).addDeleteListener(store);
                            permission.getSerializer(Factory.getInstance()).addDeleteListener(permission);
                            permission.getSerializer(Factory.getInstance()).write();
                        } catch(Exception err) {
                            Log.e(err);
                        }
                    }
                    model = (T)permission;
                    break;
                }
                // Attendance records are matched, built, read and conditionally added inside the
                // store's attendance lock, and the code after the switch skips them, so the map is
                // applied once, here.
                case "com.valvaza.touchscreen.Attendance":
                case "com.selnoto.Attendance":
                case "com.valvaza.Attendance":
                case "com.selnoto.touchscreen.Attendance": {
                    Object attendanceLock = store.getAttendanceLock();
                    synchronized(attendanceLock) {
                        // A map whose user cannot be resolved produces no attendance: model stays
                        // null, and the name checks after the switch keep the base class from
                        // creating one, so create returns null.
                        User user = get(User.class, getLong(map, "user"));
                        if(user != null) {
                            Date startTime = getDate(map, "startTime");
                            // The store matches on id, remote id, user and start time together.
                            Attendance attendance = ((Store)store).getAttendance(id, remoteId, user, startTime);
                            // When the map carries no "lastUpdated", the value is derived from its
                            // "elapsed" entry through
                            // RemoteSerializableAdapter.getLastUpdatedFromElapsed.
                            long lastUpdated = map.get("lastUpdated") == null ?
                                    RemoteSerializableAdapter.getLastUpdatedFromElapsed(getLong(map, "elapsed")) :
                                    getLong(map, "lastUpdated");
                            // A new attendance gets the store, user, id, remote id and start time
                            // from the map before its read.
                            if(attendance == null) {
                                attendance = new Attendance((Store)store, user, id);
                                attendance.setRemoteId(remoteId);
                                try {
                                    // A failure in setStart is swallowed, leaving that start time
                                    // unset; the read below still runs.
                                    attendance.setStart(startTime);
                                } catch(Exception e) {}
                            } else {
                                // A matched attendance takes the incoming id.
                                attendance.setId(id);
                            }
                            // only data newer than the local copy is added to the store
                            boolean updateLastUpdated = lastUpdated > attendance.getLastUpdated();
                            // The comparison above uses the local value from before this read, so
                            // the decision rests on the state the attendance had before the map
                            // was applied.
                            attendance.read(this, map);
                            boolean wasUpdated = getBoolean(map, "@wasUpdated");
                            String url = getString(map, "@url");
                            // The updated flag is cleared only for maps that name a URL and were
                            // not marked "@wasUpdated": from a server URL it is cleared whatever
                            // the local state, from another URL only when the attendance is not
                            // already updated itself. A map without "@url" never clears it.
                            if(url != null && 
                                    (!RestClient.isServerUrl((Store)store, url) && !attendance.isUpdated() && !wasUpdated
                                    || RestClient.isServerUrl((Store)store, url) && !wasUpdated)) {
                                attendance.resetUpdated();
                            }
                            // Example: an incoming lastUpdated of 2000 against a local 1500 adds
                            // the attendance to the store, while 1500 against 1500 skips the add
                            // even though the read object is still returned.
                            if(updateLastUpdated) {
                                store.add(attendance);
                            }
                            model = (T)attendance;
                        }
                    }
                    break;
                }
                case "com.valvaza.touchscreen.ui.Preparation":
                case "com.selnoto.touchscreen.ui.Preparation":
                    model = (T)new com.selnoto.touchscreen.ui.Preparation();
                    break;
                // Broadcast messages have their own lookup, store.getBroadcastMessage, separate
                // from that of Message.
                case "com.selnoto.BroadcastMessage":
                case "com.selnoto.touchscreen.BroadcastMessage":
                case "com.valvaza.touchscreen.BroadcastMessage":
                case "com.valvaza.BroadcastMessage": {
                    BroadcastMessage message = (BroadcastMessage)store.getBroadcastMessage(id);
                    if(message == null) {
                        message = new BroadcastMessage(id);
                        try {
                            message.getSerializer(Factory.getInstance()).addWriteListener(store);
                            message.getSerializer(Factory.getInstance()).addDeleteListener(store);
                            message.getSerializer(Factory.getInstance()).addDeleteListener(message);
                            message.getSerializer(Factory.getInstance()).write();
                        } catch(Exception err) {
                            Log.e(err);
                        }
                    }
                    model = (T)message;
                    break;
                }
                case "com.selnoto.touchscreen.ui.CashOutCashDrawer":
                case "com.valvaza.touchscreen.ui.CashOutCashDrawer":
                    model = (T)new CashOutCashDrawer();
                    break;
                case "com.selnoto.rest.internal.StoreRest$GetDataInput":
                case "com.valvaza.rest.internal.StoreRest$GetDataInput":
                case "com.selnoto.rest.internal.StoreRest.GetDataInput":
                case "com.valvaza.rest.internal.StoreRest.GetDataInput":
                    model = (T)new com.selnoto.rest.internal.StoreRest.GetDataInput();
                    break;
                // Two spellings only. A missing unit is built by the base class create instead of
                // a constructor here, then registered and written like the others, and the read
                // after the switch applies the map to it.
                case "com.valvaza.CustomMeasurementUnit":
                case "com.selnoto.CustomMeasurementUnit": {
                    CustomMeasurementUnit unit = store.getCustomMeasurementUnit(id);
                    if(unit == null) {
                        try {
                            // If the base create fails, the error is logged and unit stays null,
                            // so model is null and the fallback after the switch calls the base
                            // create again for the same map.
                            unit = (CustomMeasurementUnit)super.create(type, map);
                            unit.getSerializer(Factory.getInstance()).addWriteListener(store);
                            unit.getSerializer(Factory.getInstance()).addDeleteListener(store);
                            unit.getSerializer(Factory.getInstance()).addDeleteListener(unit);
                            unit.getSerializer(Factory.getInstance()).write();
                        } catch(Exception err) {
                            Log.e(err);
                        }
                    }
                    model = (T)unit;
                    break;
                }
                case "com.valvaza.touchscreen.RemoteLockManagerWS.LockSystemEvent":
                case "com.selnoto.touchscreen.RemoteLockManagerWS.LockSystemEvent":
                case "com.valvaza.touchscreen.RemoteLockManagerWS$LockSystemEvent":
                case "com.selnoto.touchscreen.RemoteLockManagerWS$LockSystemEvent":
                    model = (T)new RemoteLockManagerWS.LockSystemEvent();
                    break;
                case "com.valvaza.touchscreen.ui.Section":
                case "com.selnoto.touchscreen.ui.Section":
                    model = (T)new com.selnoto.touchscreen.ui.Section();
                    break;
                case "com.selnoto.touchscreen.ui.NosherPayment":
                case "com.valvaza.touchscreen.ui.NosherPayment":
                    model = (T)new NosherPayment();
                    break;
                case "com.valvaza.touchscreen.ui.Quadrant":
                case "com.selnoto.touchscreen.ui.Quadrant":
                    model = (T)new Quadrant();
                    break;
                case "com.selnoto.touchscreen.ui.TerminalNotAuthorized":
                case "com.valvaza.touchscreen.ui.TerminalNotAuthorized":
                    model = (T)new TerminalNotAuthorized();
                    break;
                case "com.selnoto.GiftCardSelection":
                case "com.selnoto.touchscreen.GiftCardSelection":
                case "com.valvaza.touchscreen.GiftCardSelection":
                case "com.valvaza.GiftCardSelection":
                    model = (T)new GiftCardSelection((CustomerOrder)map.get("customerOrder"));
                    break;
                // Additional ingredients are entries of the item store, looked up through getItem
                // like main, side and combo items, not through getIngredient.
                case "com.selnoto.touchscreen.AdditionalIngredient":
                case "com.selnoto.AdditionalIngredient":
                case "com.valvaza.AdditionalIngredient":
                case "com.valvaza.touchscreen.AdditionalIngredient": {
                    AdditionalIngredient ingredient = (AdditionalIngredient)store.getItem(id);
                    if(ingredient == null) {
                        ingredient = new AdditionalIngredient(id);
                        try {
                            ingredient.getSerializer(Factory.getInstance()).addWriteListener(store);
                            ingredient.getSerializer(Factory.getInstance()).addDeleteListener(store);
                            ingredient.getSerializer(Factory.getInstance()).addDeleteListener(ingredient);
                            ingredient.getSerializer(Factory.getInstance()).write();
                        } catch(Exception err) {
                            Log.e(err);
                        }
                    }
                    model = (T)ingredient;
                    break;
                }
                case "com.selnoto.touchscreen.ui.Notification":
                case "com.valvaza.touchscreen.ui.Notification":
                    model = (T)new Notification();
                    break;
                case "com.valvaza.touchscreen.ui.KitchenInstruction":
                case "com.selnoto.touchscreen.ui.KitchenInstruction":
                    model = (T)new KitchenInstruction();
                    break;
                case "com.selnoto.DonationSelection":
                case "com.selnoto.touchscreen.DonationSelection":
                case "com.valvaza.touchscreen.DonationSelection":
                case "com.valvaza.DonationSelection":
                    model = (T)new DonationSelection((CustomerOrder)map.get("customerOrder"));
                    break;
                case "com.selnoto.touchscreen.ui.PreparationGroup":
                case "com.valvaza.touchscreen.ui.PreparationGroup":
                    model = (T)new com.selnoto.touchscreen.ui.PreparationGroup();
                    break;
                case "com.valvaza.touchscreen.ui.UpdateOrder":
                case "com.selnoto.touchscreen.ui.UpdateOrder":
                    model = (T)new UpdateOrder();
                    break;
                case "com.selnoto.CustomerOrderTax":
                case "com.selnoto.touchscreen.CustomerOrderTax":
                case "com.valvaza.touchscreen.CustomerOrderTax":
                case "com.valvaza.CustomerOrderTax":
                    model = (T)new CustomerOrderTax();
                    break;
                // Listed under rest.internal names only; the instance comes from the imported
                // com.selnoto.rest.internal.ErrorResponse.
                case "com.selnoto.rest.internal.ErrorResponse":
                case "com.valvaza.rest.internal.ErrorResponse":
                    model = (T)new ErrorResponse();
                    break;
                case "com.valvaza.touchscreen.RemoteLockManagerWS.UnLockUserEvent":
                case "com.selnoto.touchscreen.RemoteLockManagerWS.UnLockUserEvent":
                case "com.valvaza.touchscreen.RemoteLockManagerWS$UnLockUserEvent":
                case "com.selnoto.touchscreen.RemoteLockManagerWS$UnLockUserEvent":
                    model = (T)new RemoteLockManagerWS.UnLockUserEvent(id);
                    break;
                case "com.valvaza.touchscreen.ui.OrderPropertiesMenu":
                case "com.selnoto.touchscreen.ui.OrderPropertiesMenu":
                    model = (T)new OrderPropertiesMenu();
                    break;
                case "com.valvaza.touchscreen.ui.TrackData":
                case "com.selnoto.touchscreen.ui.TrackData":
                    model = (T)new TrackData();
                    break;
                // The store-backed section; the UI Section has its own case and is built new.
                case "com.valvaza.Section":
                case "com.selnoto.touchscreen.Section":
                case "com.valvaza.touchscreen.Section":
                case "com.selnoto.Section": {
                    Section section = (Section)store.getSection(id);
                    if(section == null) {
                        section = new Section(id);
                        try {
                            section.getSerializer(Factory.getInstance()).addWriteListener(store);
                            section.getSerializer(Factory.getInstance()).addDeleteListener(store);
                            section.getSerializer(Factory.getInstance()).addDeleteListener(section);
                            section.getSerializer(Factory.getInstance()).write();
                        } catch(Exception err) {
                            Log.e(err);
                        }
                    }
                    model = (T)section;
                    break;
                }
                case "com.valvaza.touchscreen.ui.ReportsInfo":
                case "com.selnoto.touchscreen.ui.ReportsInfo":
                    model = (T)new ReportsInfo();
                    break;
                case "com.valvaza.touchscreen.ui.MenuChange":
                case "com.selnoto.touchscreen.ui.MenuChange":
                    model = (T)new MenuChange();
                    break;
                case "com.selnoto.touchscreen.ui.NewPaymentInfo":
                case "com.valvaza.touchscreen.ui.NewPaymentInfo":
                    model = (T)new NewPaymentInfo();
                    break;
                case "com.selnoto.touchscreen.ui.Order":
                case "com.valvaza.touchscreen.ui.Order":
                    model = (T)new Order();
                    break;
                case "com.selnoto.touchscreen.ui.Print":
                case "com.valvaza.touchscreen.ui.Print":
                    model = (T)new Print();
                    break;
                case "com.valvaza.touchscreen.ui.SearchItem":
                case "com.selnoto.touchscreen.ui.SearchItem":
                    model = (T)new SearchItem();
                    break;
                case "com.selnoto.touchscreen.ui.CurrencyDenominations":
                case "com.valvaza.touchscreen.ui.CurrencyDenominations":
                    model = (T)new CurrencyDenominations();
                    break;
                case "com.selnoto.touchscreen.RemoteLockManagerWS$LockCashDrawerEvent":
                case "com.selnoto.touchscreen.RemoteLockManagerWS.LockCashDrawerEvent":
                case "com.valvaza.touchscreen.RemoteLockManagerWS$LockCashDrawerEvent":
                case "com.valvaza.touchscreen.RemoteLockManagerWS.LockCashDrawerEvent":
                    model = (T)new RemoteLockManagerWS.LockCashDrawerEvent(id);
                    break;
                case "com.valvaza.touchscreen.ui.OpenStore":
                case "com.selnoto.touchscreen.ui.OpenStore":
                    model = (T)new OpenStore();
                    break;
                case "com.valvaza.touchscreen.ui.CashOutUser":
                case "com.selnoto.touchscreen.ui.CashOutUser":
                    model = (T)new CashOutUser();
                    break;
                // An incoming ErrorMessage name is answered with the util Status class; no class
                // named ErrorMessage is constructed.
                case "com.valvaza.touchscreen.ErrorMessage":
                case "com.selnoto.touchscreen.ErrorMessage":
                    model = (T)new Status();
                    break;
                case "com.selnoto.touchscreen.ui.SelectionMenu":
                case "com.valvaza.touchscreen.ui.SelectionMenu":
                    model = (T)new SelectionMenu();
                    break;
                case "com.selnoto.touchscreen.ui.TipAdjustInfo":
                case "com.valvaza.touchscreen.ui.TipAdjustInfo":
                    model = (T)new TipAdjustInfo();
                    break;
                case "com.selnoto.touchscreen.ui.Item":
                case "com.valvaza.touchscreen.ui.Item":
                    model = (T)new Item();
                    break;
                case "com.selnoto.touchscreen.ui.Menu":
                case "com.valvaza.touchscreen.ui.Menu":
                    model = (T)new com.selnoto.touchscreen.ui.Menu();
                    break;
                case "com.valvaza.touchscreen.ui.Selection":
                case "com.selnoto.touchscreen.ui.Selection":
                    model = (T)new Selection();
                    break;
                case "com.valvaza.touchscreen.ui.PettyCash":
                case "com.selnoto.touchscreen.ui.PettyCash":
                    model = (T)new PettyCash();
                    break;
            }
        }
        
        // Three outcomes follow: no model goes to the base class or becomes a MappableMap; a
        // switch model other than Attendance, AuthRequest or CashInOut is cast to Mappable and
        // read, so each such type must implement Mappable or the cast throws ClassCastException;
        // those three are returned as their cases left them.
        if(model == null) {
            if(className != null) {
                // Attendance names never reach the base class, so a declined Attendance map yields
                // null rather than a second object built elsewhere.
                if(!className.equals("com.selnoto.Attendance") &&
                        !className.equals("com.selnoto.touchscreen.Attendance") &&
                        !className.equals("com.valvaza.Attendance") &&
                        !className.equals("com.valvaza.touchscreen.Attendance")) {
                    // Whatever the base class returns is used as is; no further read is applied to
                    // it here.
                    model = super.create(type, map);
                    // A petty cash line built by the base class is passed to its cash drawer's add
                    // when it has a drawer; lines without one are returned unattached.
                    if(className.equals("com.selnoto.CashInOutPettyCash") ||
                            className.equals("com.valvaza.CashInOutPettyCash")) {
                        CashInOutPettyCash cashInOutLine = (CashInOutPettyCash)model;
                        if(cashInOutLine.getCashDrawer() != null) {
                            cashInOutLine.getCashDrawer().add(cashInOutLine);
                        }
                    }
                }
            } else {
                // With no "@class" at all the raw map is wrapped as a MappableMap instead of being
                // turned into a model.
                model = (T)new MappableMap(map);
            }
        } else if(!(model instanceof Attendance) &&
                !(model instanceof AuthRequest) &&
                !(model instanceof CashInOut)) {
            // Any model that is a com.selnoto.MainSelection gets its order as a write listener and
            // the order manager as both a write and a delete listener, all before read applies the
            // map.
            if(model instanceof com.selnoto.MainSelection) {
                ((com.selnoto.MainSelection)model).getSerializer(Factory.getInstance()).addWriteListener(((com.selnoto.MainSelection)model).getOrder());
                ((com.selnoto.MainSelection)model).getSerializer(Factory.getInstance()).addDeleteListener(Manager.getOrderManager());
                ((com.selnoto.MainSelection)model).getSerializer(Factory.getInstance()).addWriteListener(Manager.getOrderManager());
            }
            
            ((Mappable)model).read(this, map);
        }
        // May be null, for example for an Attendance map whose user is unknown or when the base
        // class returns nothing.
        return model;
    }
    
    /**
     * Looks for an entity of the requested type in the local store first, then in the base class,
     * and only then, when serverUrl is given, on the server; a server hit that is Mappable is
     * queued for saving through the store manager. Returns null when every tier misses.
     */
    @Override
    public <T> T get(Class<T> type, long id, String serverUrl) throws Exception {
        Object entity = null;
        // Branches are tried in order with isAssignableFrom, so the first listed supertype that
        // covers the requested class wins; for example any subclass of com.selnoto.Item is served
        // by store.getItem(id).
        if(com.selnoto.Area.class.isAssignableFrom(type)) {
            entity = store.getArea(id);
        } else if(AreaLocation.class.isAssignableFrom(type)) {
            entity = store.getAreaLocation(id);
        } else if(AreaShape.class.isAssignableFrom(type)) {
            entity = store.getAreaShape(id);
        } else if(com.selnoto.CashDrawer.class.isAssignableFrom(type)) {
            entity = store.getCashDrawer(id);
        } else if(com.selnoto.ComboGroup.class.isAssignableFrom(type)) {
            entity = store.getComboGroup(id);
        } else if(com.selnoto.Comp.class.isAssignableFrom(type)) {
            entity = store.getComp(id);
        } else if(com.selnoto.Ingredient.class.isAssignableFrom(type)) {
            entity = store.getIngredient(id);
        } else if(com.selnoto.Item.class.isAssignableFrom(type)) {
            entity = store.getItem(id);
        } else if(com.selnoto.KitchenDisplay.class.isAssignableFrom(type)) {
            entity = store.getKitchenDisplay(id);
        } else if(com.selnoto.PaymentTerminal.class.isAssignableFrom(type)) {
            entity = store.getPaymentTerminal(id);
        } else if(com.selnoto.Preparation.class.isAssignableFrom(type)) {
            entity = store.getPreparation(id);
        } else if(com.selnoto.PreparationGroup.class.isAssignableFrom(type)) {
            entity = store.getPreparationGroup(id);
        } else if(com.selnoto.Printer.class.isAssignableFrom(type)) {
            entity = store.getPrinter(id);
        } else if(com.selnoto.Recipe.class.isAssignableFrom(type)) {
            entity = store.getRecipe(id);
        } else if(com.selnoto.RecipeGroup.class.isAssignableFrom(type)) {
            entity = store.getRecipeGroup(id);
        } else if(com.selnoto.Section.class.isAssignableFrom(type)) {
            entity = store.getSection(id);
        } else if(com.selnoto.Store.class.isAssignableFrom(type)) {
            // A Store is returned only when the id is that of the adapter's current store; other
            // store ids go to the base class and are never fetched from the server.
            if(store.getId() == id) {
                entity = store;
            }
        } else if(com.selnoto.Schedule.class.isAssignableFrom(type)) {
            entity = store.getSchedule(id);
        } else if(com.selnoto.Tax.class.isAssignableFrom(type)) {
            entity = store.getTax(id);
        } else if(com.selnoto.Terminal.class.isAssignableFrom(type)) {
            entity = store.getTerminal(id);
        } else if(com.selnoto.User.class.isAssignableFrom(type)) {
            // Users and permissions come from the manager fields, which the Store case of create
            // may have pointed at a newly built store.
            entity = userManager.getUser(id);
        } else if(com.selnoto.security.Permission.class.isAssignableFrom(type)) {
            entity = permissionManager.getPermission(id);
        } else if(com.selnoto.security.Role.class.isAssignableFrom(type)) {
            entity = store.getRole(id);
        }
        
        if(entity == null) {
            // The base class receives the same arguments, including serverUrl, when the local
            // branches found nothing or the type has no branch.
            entity = super.get(type, id, serverUrl);
        }
        
        // The server is asked only after both local tiers miss, and only when a server URL was
        // supplied.
        if(entity == null && serverUrl != null) {
            if(!com.selnoto.Store.class.isAssignableFrom(type)) {
                // Both timeouts are read from Configuration on each remote call.
                int socketConnectTimeout = Configuration.getSocketConnectTimeout();
                int socketReadTimeout = Configuration.getSocketReadTimeout();
                // Item subtypes are always fetched as com.selnoto.Item.
                if(com.selnoto.Item.class.isAssignableFrom(type)) {
                    // The server is asked for com.selnoto.Item rather than the requested subtype.
                    entity = RestClient.get((Store)store, socketConnectTimeout, socketReadTimeout, serverUrl, com.selnoto.Item.class, id);
                } else if(!com.selnoto.User.class.isAssignableFrom(type)) {
                    // User types are not fetched from the server; a User request that misses
                    // locally and in the base class returns null.
                    entity = RestClient.get((Store)store, socketConnectTimeout, socketReadTimeout, serverUrl, type, id);
                }
                
                // A fetched Mappable is handed to saveStoreLater when a store manager exists;
                // without one it is returned but not queued.
                if(entity != null && entity instanceof Mappable) {
                    if(Manager.getStoreManager() != null) {
                        Manager.getStoreManager().saveStoreLater((Mappable)entity);
                    }
                }
            }
        }
        
        // The cast to T is unchecked, so a mismatch between the requested type and the returned
        // object surfaces only where the caller uses the result.
        return (T)entity;
    }
    
    /**
     * Deletion only asks the entity's serializer to delete; the base class delete is not called
     * here.
     */
    @Override
    public void delete(Mappable entity) throws Exception {
        // Entities that are not Serializable are left untouched, and an exception from the
        // serializer is discarded, so callers see no failure either way.
        if(entity instanceof Serializable) {
            try {
                ((Serializable)entity).getSerializer(Factory.getInstance()).delete();
            } catch(Exception e) {
            }
        }
    }
    
}
