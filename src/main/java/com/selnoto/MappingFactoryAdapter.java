/*
 * Rebuilds application objects from maps and resolves references by numeric id against one store
 * and two managers. For creation, the inherited factory gets the first try. Only when it returns
 * null does create read the map's '@class' name, normalise it, and pick a constructor from a fixed
 * table. It then calls the new object's read method with this adapter and the same map. Id lookups
 * go through get, which dispatches on the requested type to the store, the user manager or the
 * permission manager. The string-id form parses its argument and delegates to the numeric form.
 */
package com.selnoto;

import com.selnoto.db.Mappable;
import com.selnoto.layout.AreaLocation;
import com.selnoto.layout.AreaShape;
import com.selnoto.rest.internal.AttendanceRest;
import com.selnoto.rest.internal.CustomerOrderRest;
import com.selnoto.rest.internal.CustomerRest;
import com.selnoto.rest.internal.DataResponse;
import com.selnoto.rest.internal.MessageRest;
import com.selnoto.rest.internal.PaymentRest;
import com.selnoto.rest.internal.Shrink;
import com.selnoto.rest.internal.StoreRest;
import com.selnoto.rest.internal.TerminalRest;
import com.selnoto.rule.CustomerOrderDefaultItem;
import com.selnoto.rule.CustomerOrderRecipeGroups;
import com.selnoto.rule.CustomerOrderTaxExempt;
import com.selnoto.rule.Donation;
import com.selnoto.rule.NonCompableRecipeGroups;
import com.selnoto.rule.NonDiscountableRecipeGroups;
import com.selnoto.rule.PercentageDefaultItem;
import com.selnoto.rule.XForY;
import com.selnoto.security.Permission;
import com.selnoto.security.PermissionManager;
import com.selnoto.security.Role;
import com.selnoto.security.Security;

import java.util.Map;

/**
 * Holds only the three collaborators, each set once in the constructor and used by get and
 * getMainMappable; create uses none of them. Because this class has the same simple name as its
 * parent, code in this package that says MappingFactoryAdapter means this subclass.
 */
public class MappingFactoryAdapter extends com.selnoto.db.MappingFactoryAdapter {
    /**
     * The store that get searches for most types, and the only Store it can return.
     * getMainMappable also returns it.
     */
    protected Store store;
    /**
     * Used only by get, for User lookups.
     */
    protected UserManager userManager;
    /**
     * Used only by get, for Permission lookups; Role lookups go to the store instead.
     */
    protected PermissionManager permissionManager;

    /**
     * Keeps the references exactly as given, with no null check. With a null store, the
     * store-based branches of get throw NullPointerException when used, and getMainMappable
     * returns null.
     */
    public MappingFactoryAdapter(Store store, UserManager userManager, PermissionManager permissionManager) {
        this.store = store;
        this.userManager = userManager;
        this.permissionManager = permissionManager;
    }
    
    @Override
    public <T> T create(Class<T> type, Map map) throws Exception {
	// A non-null result from the parent is returned as is and skips the read call at the end of
	// this method.
	Object newObject = super.create(type, map);
	if(newObject == null) {
            // The '@class' value must be a String, or this cast throws ClassCastException. A
            // missing entry leaves className null, so the indexOf check below throws
            // NullPointerException.
            String className = (String)map.get("@class");
            // Only the first ".touchscreen" segment is cut out. For example,
            // "com.selnoto.touchscreen.Terminal" becomes "com.selnoto.Terminal", which the table below
            // can match.
            if(className.indexOf(".touchscreen") != -1) {
                // Joins the text before and after the first marker. A name that holds the marker
                // twice still contains it once afterwards, and such a name will not match any
                // entry below.
                className = className.substring(0, className.indexOf(".touchscreen")) + className.substring(className.indexOf(".touchscreen") + ".touchscreen".length());
            }
            // com.selnoto and com.valvaza class names, with '.' or '$' for nested classes, map to the same classes
            switch(className) {
                // Top-level domain classes are built with no-argument constructors; all of their
                // field values come from the read call after the switch.
                case "com.selnoto.StoreGroup": 
                case "com.valvaza.StoreGroup": newObject = new StoreGroup(); break;
                case "com.selnoto.Area": 
                case "com.valvaza.Area": newObject = new Area(); break;
                // Layout classes are listed with their sub-package, so only the full
                // 'layout.AreaShape' form matches; a bare 'AreaShape' under the root package is
                // not in the table.
                case "com.selnoto.layout.AreaShape":
                case "com.valvaza.layout.AreaShape": newObject = new AreaShape(); break;
                case "com.selnoto.layout.AreaLocation":
                case "com.valvaza.layout.AreaLocation": newObject = new AreaLocation(); break;
                // Payload types nested in the REST classes are built empty and filled by read like
                // every other entry.
                case "com.selnoto.rest.internal.StoreRest$OpenStore": 
                case "com.selnoto.rest.internal.StoreRest.OpenStore":
                case "com.valvaza.rest.internal.StoreRest$OpenStore":
                // All four spellings fall through to one constructor. A new nested type must be
                // listed under each spelling, or the ones left out will return null.
                case "com.valvaza.rest.internal.StoreRest.OpenStore": newObject = new StoreRest.OpenStore(); break;
                case "com.selnoto.rest.internal.StoreRest$Report": 
                case "com.selnoto.rest.internal.StoreRest.Report":
                case "com.valvaza.rest.internal.StoreRest$Report":
                case "com.valvaza.rest.internal.StoreRest.Report": newObject = new StoreRest.Report(); break;
                case "com.selnoto.rest.internal.StoreRest$CloseStore": 
                case "com.selnoto.rest.internal.StoreRest.CloseStore":
                case "com.valvaza.rest.internal.StoreRest$CloseStore":
                case "com.valvaza.rest.internal.StoreRest.CloseStore": newObject = new StoreRest.CloseStore(); break;
                case "com.selnoto.rest.internal.StoreRest.KeyStoreManagerPasswords": 
                case "com.selnoto.rest.internal.StoreRest$KeyStoreManagerPasswords":
                case "com.valvaza.rest.internal.StoreRest.KeyStoreManagerPasswords":
                case "com.valvaza.rest.internal.StoreRest$KeyStoreManagerPasswords": newObject = new StoreRest.KeyStoreManagerPasswords(); break;
                // Shrink and DataResponse are top-level classes in the rest package, so only two
                // names are listed for each.
                case "com.selnoto.rest.internal.Shrink":
                case "com.valvaza.rest.internal.Shrink": newObject = new Shrink(); break;
                case "com.selnoto.rest.internal.StoreRest.PaymentRef":
                case "com.selnoto.rest.internal.StoreRest$PaymentRef":
                case "com.valvaza.rest.internal.StoreRest.PaymentRef":
                case "com.valvaza.rest.internal.StoreRest$PaymentRef": newObject = new StoreRest.PaymentRef(); break;
                case "com.selnoto.rest.internal.StoreRest$PaymentRefs":
                case "com.selnoto.rest.internal.StoreRest.PaymentRefs":
                case "com.valvaza.rest.internal.StoreRest$PaymentRefs":
                case "com.valvaza.rest.internal.StoreRest.PaymentRefs": newObject = new StoreRest.PaymentRefs(); break;
                case "com.selnoto.rest.internal.StoreRest.PaymentTotals":
                case "com.selnoto.rest.internal.StoreRest$PaymentTotals":
                case "com.valvaza.rest.internal.StoreRest.PaymentTotals":
                case "com.valvaza.rest.internal.StoreRest$PaymentTotals": newObject = new StoreRest.PaymentTotals(); break;
                case "com.selnoto.rest.internal.CustomerOrderRest.OrderData":
                case "com.selnoto.rest.internal.CustomerOrderRest$OrderData":
                case "com.valvaza.rest.internal.CustomerOrderRest.OrderData":
                case "com.valvaza.rest.internal.CustomerOrderRest$OrderData": newObject = new CustomerOrderRest.OrderData(); break;
                case "com.selnoto.rest.internal.CustomerOrderRest.PaymentData":
                case "com.selnoto.rest.internal.CustomerOrderRest$PaymentData":
                case "com.valvaza.rest.internal.CustomerOrderRest.PaymentData":
                case "com.valvaza.rest.internal.CustomerOrderRest$PaymentData": newObject = new CustomerOrderRest.PaymentData(); break;
                case "com.selnoto.rest.internal.CustomerOrderRest.GetOrdersInput":
                case "com.selnoto.rest.internal.CustomerOrderRest$GetOrdersInput":
                case "com.valvaza.rest.internal.CustomerOrderRest.GetOrdersInput":
                case "com.valvaza.rest.internal.CustomerOrderRest$GetOrdersInput": newObject = new CustomerOrderRest.GetOrdersInput(); break;
                case "com.selnoto.rest.internal.CustomerOrderRest.GetNewOrdersInput":
                case "com.selnoto.rest.internal.CustomerOrderRest$GetNewOrdersInput":
                case "com.valvaza.rest.internal.CustomerOrderRest.GetNewOrdersInput":
                case "com.valvaza.rest.internal.CustomerOrderRest$GetNewOrdersInput": newObject = new CustomerOrderRest.GetNewOrdersInput(); break;
                case "com.selnoto.rest.internal.CustomerOrderRest.GetOrderInput":
                case "com.selnoto.rest.internal.CustomerOrderRest$GetOrderInput":
                case "com.valvaza.rest.internal.CustomerOrderRest.GetOrderInput":
                case "com.valvaza.rest.internal.CustomerOrderRest$GetOrderInput": newObject = new CustomerOrderRest.GetOrderInput(); break;
                case "com.selnoto.rest.internal.MessageRest.MessageRead":
                case "com.selnoto.rest.internal.MessageRest$MessageRead":
                case "com.valvaza.rest.internal.MessageRest.MessageRead":
                case "com.valvaza.rest.internal.MessageRest$MessageRead": newObject = new MessageRest.MessageRead(); break;
                case "com.selnoto.rest.internal.TerminalRest.TerminalEnableData":
                case "com.selnoto.rest.internal.TerminalRest$TerminalEnableData":
                case "com.valvaza.rest.internal.TerminalRest.TerminalEnableData":
                case "com.valvaza.rest.internal.TerminalRest$TerminalEnableData": newObject = new TerminalRest.TerminalEnableData(); break;
                case "com.selnoto.rest.internal.DataResponse":
                case "com.valvaza.rest.internal.DataResponse": newObject = new DataResponse(); break;
                case "com.selnoto.rest.internal.AttendanceRest.ClockOutData":
                case "com.selnoto.rest.internal.AttendanceRest$ClockOutData":
                case "com.valvaza.rest.internal.AttendanceRest.ClockOutData":
                case "com.valvaza.rest.internal.AttendanceRest$ClockOutData": newObject = new AttendanceRest.ClockOutData(); break;
                case "com.selnoto.rest.internal.AttendanceRest$ClockInData":
                case "com.selnoto.rest.internal.AttendanceRest.ClockInData":
                case "com.valvaza.rest.internal.AttendanceRest$ClockInData":
                case "com.valvaza.rest.internal.AttendanceRest.ClockInData": newObject = new AttendanceRest.ClockInData(); break;
                case "com.selnoto.rest.internal.StoreRest.GetDataInput":
                case "com.selnoto.rest.internal.StoreRest$GetDataInput":
                case "com.valvaza.rest.internal.StoreRest.GetDataInput":
                case "com.valvaza.rest.internal.StoreRest$GetDataInput": newObject = new StoreRest.GetDataInput(); break;
                case "com.selnoto.rest.internal.PaymentRest.Data":
                case "com.selnoto.rest.internal.PaymentRest$Data":
                case "com.valvaza.rest.internal.PaymentRest.Data":
                case "com.valvaza.rest.internal.PaymentRest$Data": newObject = new PaymentRest.Data(); break;
                case "com.selnoto.rest.internal.CustomerRest$RedeemPointsData":
                case "com.selnoto.rest.internal.CustomerRest.RedeemPointsData":
                case "com.valvaza.rest.internal.CustomerRest$RedeemPointsData":
                case "com.valvaza.rest.internal.CustomerRest.RedeemPointsData": newObject = new CustomerRest.RedeemPointsData(); break;
                case "com.selnoto.AuthRequest":
                case "com.valvaza.AuthRequest": newObject = new AuthRequest(); break;
                case "com.selnoto.Section":
                case "com.valvaza.Section": newObject = new Section(); break;
                case "com.selnoto.Contact":
                case "com.valvaza.Contact": newObject = new Contact(); break;
                case "com.selnoto.Preparation":
                case "com.valvaza.Preparation": newObject = new Preparation(); break;
                case "com.selnoto.PreparationGroup":
                case "com.valvaza.PreparationGroup": newObject = new PreparationGroup(); break;
                // Types nested in domain classes follow the same four-name rule as the REST
                // payloads.
                case "com.selnoto.Preparation.PreparationIngredient":
                case "com.selnoto.Preparation$PreparationIngredient":
                case "com.valvaza.Preparation.PreparationIngredient":
                case "com.valvaza.Preparation$PreparationIngredient": newObject = new Preparation.PreparationIngredient(); break;
                case "com.selnoto.Menu":
                case "com.valvaza.Menu": newObject = new Menu(); break;
                case "com.selnoto.Terminal":
                case "com.valvaza.Terminal": newObject = new Terminal(); break;
                case "com.selnoto.Printer":
                case "com.valvaza.Printer": newObject = new Printer(); break;
                case "com.selnoto.KitchenDisplay":
                case "com.valvaza.KitchenDisplay": newObject = new KitchenDisplay(); break;
                case "com.selnoto.CashDrawer":
                case "com.valvaza.CashDrawer": newObject = new CashDrawer(); break;
                case "com.selnoto.PaymentTerminal":
                case "com.valvaza.PaymentTerminal": newObject = new PaymentTerminal(); break;
                // The nested Setup type gets its own entry; a name for it does not reach the
                // Terminal case above, because matching is on the whole string.
                case "com.selnoto.Terminal.Setup":
                case "com.selnoto.Terminal$Setup":
                case "com.valvaza.Terminal.Setup":
                case "com.valvaza.Terminal$Setup": newObject = new Terminal.Setup(); break;
                // These entries make a new Store object; they never return the store held by this
                // adapter, which only get hands out.
                case "com.selnoto.Store":
                case "com.valvaza.Store": newObject = new Store(); break;
                case "com.selnoto.Store.PaymentTypeProperties":
                case "com.selnoto.Store$PaymentTypeProperties":
                case "com.valvaza.Store.PaymentTypeProperties":
                case "com.valvaza.Store$PaymentTypeProperties": newObject = new Store.PaymentTypeProperties(); break;
                case "com.selnoto.Schedule":
                case "com.valvaza.Schedule": newObject = new Schedule(); break;
                case "com.selnoto.Tax":
                case "com.valvaza.Tax": newObject = new Tax(); break;
                case "com.selnoto.TaxAdapter":
                case "com.valvaza.TaxAdapter": newObject = new TaxAdapter(); break;
                // A User built here is a new object, separate from any user that userManager
                // returns in get.
                case "com.selnoto.User":
                case "com.valvaza.User": newObject = new User(); break;
                case "com.selnoto.Safe":
                case "com.valvaza.Safe": newObject = new Safe(); break;
                case "com.selnoto.Ingredient":
                case "com.valvaza.Ingredient": newObject = new Ingredient(); break;
                case "com.selnoto.AdditionalIngredient":
                case "com.valvaza.AdditionalIngredient": newObject = new AdditionalIngredient(); break;
                case "com.selnoto.CustomMeasurementUnit":
                case "com.valvaza.CustomMeasurementUnit": newObject = new CustomMeasurementUnit(); break;
                // Item and its sibling item classes each have their own entry. The exact class
                // named in the map is the one built, even when several would fit the caller's
                // type.
                case "com.selnoto.Item":
                case "com.valvaza.Item": newObject = new Item(); break;
                case "com.selnoto.MainItem":
                case "com.valvaza.MainItem": newObject = new MainItem(); break;
                case "com.selnoto.SideItem":
                case "com.valvaza.SideItem": newObject = new SideItem(); break;
                case "com.selnoto.ComboItem":
                case "com.valvaza.ComboItem": newObject = new ComboItem(); break;
                case "com.selnoto.ComboGroup":
                case "com.valvaza.ComboGroup": newObject = new ComboGroup(); break;
                case "com.selnoto.RecipeGroup":
                case "com.valvaza.RecipeGroup": newObject = new RecipeGroup(); break;
                case "com.selnoto.Recipe":
                case "com.valvaza.Recipe": newObject = new Recipe(); break;
                case "com.selnoto.Recipe.RecipeIngredient":
                case "com.selnoto.Recipe$RecipeIngredient":
                case "com.valvaza.Recipe.RecipeIngredient":
                case "com.valvaza.Recipe$RecipeIngredient": newObject = new Recipe.RecipeIngredient(); break;
                case "com.selnoto.Recipe.RecipePreparation":
                case "com.selnoto.Recipe$RecipePreparation":
                case "com.valvaza.Recipe.RecipePreparation":
                case "com.valvaza.Recipe$RecipePreparation": newObject = new Recipe.RecipePreparation(); break;
                case "com.selnoto.CustomerActivityLog":
                case "com.valvaza.CustomerActivityLog": newObject = new CustomerActivityLog(); break;
                case "com.selnoto.Loyalty":
                case "com.valvaza.Loyalty": newObject = new Loyalty(); break;
                case "com.selnoto.Message":
                case "com.valvaza.Message": newObject = new Message(); break;
                case "com.selnoto.BroadcastMessage":
                case "com.valvaza.BroadcastMessage": newObject = new BroadcastMessage(); break;
                case "com.selnoto.Announcer":
                case "com.valvaza.Announcer": newObject = new Announcer(); break;
                case "com.selnoto.AnnouncerStatus":
                case "com.valvaza.AnnouncerStatus": newObject = new AnnouncerStatus(); break;
                case "com.selnoto.OrderActivityLog":
                case "com.valvaza.OrderActivityLog": newObject = new OrderActivityLog(); break;
                case "com.selnoto.LoyaltyPromotion":
                case "com.valvaza.LoyaltyPromotion": newObject = new LoyaltyPromotion(); break;
                case "com.selnoto.LoyaltyPromotion.LoyaltyPromotionLevel":
                case "com.selnoto.LoyaltyPromotion$LoyaltyPromotionLevel":
                case "com.valvaza.LoyaltyPromotion.LoyaltyPromotionLevel":
                case "com.valvaza.LoyaltyPromotion$LoyaltyPromotionLevel": newObject = new LoyaltyPromotion.LoyaltyPromotionLevel(); break;
                case "com.selnoto.Charity":
                case "com.valvaza.Charity": newObject = new Charity(); break;
                case "com.selnoto.Customer":
                case "com.valvaza.Customer": newObject = new Customer(); break;
                case "com.selnoto.Payment":
                case "com.valvaza.Payment": newObject = new Payment(); break;
                case "com.selnoto.CashInOut":
                case "com.valvaza.CashInOut": newObject = new CashInOut(); break;
                case "com.selnoto.CashInOut.ForeignCurrencyCashOutTotals":
                case "com.selnoto.CashInOut$ForeignCurrencyCashOutTotals":
                case "com.valvaza.CashInOut.ForeignCurrencyCashOutTotals":
                case "com.valvaza.CashInOut$ForeignCurrencyCashOutTotals": newObject = new CashInOut.ForeignCurrencyCashOutTotals(); break;
                case "com.selnoto.CashInOutDeposit":
                case "com.valvaza.CashInOutDeposit": newObject = new CashInOutDeposit(); break;
                case "com.selnoto.CashInOutPettyCashType":
                case "com.valvaza.CashInOutPettyCashType": newObject = new CashInOutPettyCashType(); break;
                case "com.selnoto.CashInOut.CashInOutTotals":
                case "com.selnoto.CashInOut$CashInOutTotals":
                case "com.valvaza.CashInOut.CashInOutTotals":
                case "com.valvaza.CashInOut$CashInOutTotals": newObject = new CashInOut.CashInOutTotals(); break;
                case "com.selnoto.CashInOutPettyCash":
                case "com.valvaza.CashInOutPettyCash": newObject = new CashInOutPettyCash(); break;
                case "com.selnoto.Deposit":
                case "com.valvaza.Deposit": newObject = new Deposit(); break;
                case "com.selnoto.Attendance":
                case "com.valvaza.Attendance": newObject = new Attendance(); break;
                case "com.selnoto.Comp":
                case "com.valvaza.Comp": newObject = new Comp(); break;
                // Security classes keep their sub-package in the listed names, like the layout and
                // rule classes.
                case "com.selnoto.security.Role":
                case "com.valvaza.security.Role": newObject = new Role(); break;
                case "com.selnoto.security.Permission":
                case "com.valvaza.security.Permission": newObject = new Permission(); break;
                case "com.selnoto.security.Security":
                case "com.valvaza.security.Security": newObject = new Security(); break;
                case "com.selnoto.Discount":
                case "com.valvaza.Discount": newObject = new Discount(); break;
                case "com.selnoto.Shift":
                case "com.valvaza.Shift": newObject = new Shift(); break;
                case "com.selnoto.CustomPaymentType":
                case "com.valvaza.CustomPaymentType": newObject = new CustomPaymentType(); break;
                case "com.selnoto.CustomerStoreGroup":
                case "com.valvaza.CustomerStoreGroup": newObject = new CustomerStoreGroup(); break;
                case "com.selnoto.CustomerOrderDiscount":
                case "com.valvaza.CustomerOrderDiscount": newObject = new CustomerOrderDiscount(); break;
                case "com.selnoto.TaxAdjustmentSelection":
                // The selection kinds take the order from the same map under 'customerOrder',
                // before read runs. That entry must be a CustomerOrder or absent: any other value
                // throws ClassCastException at this cast, and an absent key passes null to the
                // constructor.
                case "com.valvaza.TaxAdjustmentSelection": newObject = new TaxAdjustmentSelection((CustomerOrder)map.get("customerOrder")); break;
                case "com.selnoto.MainSelection":
                case "com.valvaza.MainSelection": newObject = new MainSelection((CustomerOrder)map.get("customerOrder")); break;
                case "com.selnoto.WineEmotionSelection":
                case "com.valvaza.WineEmotionSelection": newObject = new WineEmotionSelection((CustomerOrder)map.get("customerOrder")); break;
                case "com.selnoto.RoundingSelection":
                case "com.valvaza.RoundingSelection": newObject = new RoundingSelection((CustomerOrder)map.get("customerOrder")); break;
                case "com.selnoto.ComboSelection":
                case "com.valvaza.ComboSelection": newObject = new ComboSelection((CustomerOrder)map.get("customerOrder")); break;
                case "com.selnoto.TimeBasedSelection":
                case "com.valvaza.TimeBasedSelection": newObject = new TimeBasedSelection((CustomerOrder)map.get("customerOrder")); break;
                case "com.selnoto.PercentageSelection":
                case "com.valvaza.PercentageSelection": newObject = new PercentageSelection((CustomerOrder)map.get("customerOrder")); break;
                case "com.selnoto.EBeerSelection":
                case "com.valvaza.EBeerSelection": newObject = new EBeerSelection((CustomerOrder)map.get("customerOrder")); break;
                case "com.selnoto.GiftCardSelection":
                case "com.valvaza.GiftCardSelection": newObject = new GiftCardSelection((CustomerOrder)map.get("customerOrder")); break;
                case "com.selnoto.SacoaSelection":
                case "com.valvaza.SacoaSelection": newObject = new SacoaSelection((CustomerOrder)map.get("customerOrder")); break;
                // CustomerOrder itself is built with a no-argument constructor, unlike the
                // selection kinds around it.
                case "com.selnoto.CustomerOrder":
                case "com.valvaza.CustomerOrder": newObject = new CustomerOrder(); break;
                case "com.selnoto.DonationSelection":
                case "com.valvaza.DonationSelection": newObject = new DonationSelection((CustomerOrder)map.get("customerOrder")); break;
                case "com.selnoto.SideSelection":
                case "com.valvaza.SideSelection": newObject = new SideSelection((CustomerOrder)map.get("customerOrder")); break;
                case "com.selnoto.DeliveryChargeSelection":
                case "com.valvaza.DeliveryChargeSelection": newObject = new DeliveryChargeSelection((CustomerOrder)map.get("customerOrder")); break;
                case "com.selnoto.DepositSelection":
                case "com.valvaza.DepositSelection": newObject = new DepositSelection((CustomerOrder)map.get("customerOrder")); break;
                case "com.selnoto.OverageSelection":
                case "com.valvaza.OverageSelection": newObject = new OverageSelection((CustomerOrder)map.get("customerOrder")); break;
                case "com.selnoto.Selection":
                case "com.valvaza.Selection": newObject = new Selection((CustomerOrder)map.get("customerOrder")); break;
                // Classes nested in Selection are built without an order, unlike Selection and its
                // listed kinds.
                case "com.selnoto.Selection.PreparationCharge":
                case "com.selnoto.Selection$PreparationCharge":
                case "com.valvaza.Selection.PreparationCharge":
                case "com.valvaza.Selection$PreparationCharge": newObject = new Selection.PreparationCharge(); break;
                case "com.selnoto.Selection.Change":
                case "com.selnoto.Selection$Change":
                case "com.valvaza.Selection.Change":
                case "com.valvaza.Selection$Change": newObject = new Selection.Change(); break;
                case "com.selnoto.CustomerOrderTax":
                case "com.valvaza.CustomerOrderTax": newObject = new CustomerOrderTax(); break;
                // Rule classes sit in the rule sub-package and are matched only under that full
                // name.
                case "com.selnoto.rule.Donation":
                case "com.valvaza.rule.Donation": newObject = new Donation(); break;
                case "com.selnoto.rule.CustomerOrderTaxExempt":
                case "com.valvaza.rule.CustomerOrderTaxExempt": newObject = new CustomerOrderTaxExempt(); break;
                case "com.selnoto.rule.CustomerOrderDefaultItem":
                case "com.valvaza.rule.CustomerOrderDefaultItem": newObject = new CustomerOrderDefaultItem(); break;
                case "com.selnoto.rule.PercentageDefaultItem":
                case "com.valvaza.rule.PercentageDefaultItem": newObject = new PercentageDefaultItem(); break;
                case "com.selnoto.rule.NonDiscountableRecipeGroups":
                case "com.valvaza.rule.NonDiscountableRecipeGroups": newObject = new NonDiscountableRecipeGroups(); break;
                case "com.selnoto.rule.NonCompableRecipeGroups":
                case "com.valvaza.rule.NonCompableRecipeGroups": newObject = new NonCompableRecipeGroups(); break;
                case "com.selnoto.rule.XForY":
                case "com.valvaza.rule.XForY": newObject = new XForY(); break;
                case "com.selnoto.rule.CustomerOrderRecipeGroups":
                case "com.valvaza.rule.CustomerOrderRecipeGroups": newObject = new CustomerOrderRecipeGroups(); break;
            }
            
            // Every class in the table must implement Mappable, or this cast throws
            // ClassCastException. read receives this adapter as its factory argument and the same
            // map that named the class, so the '@class' and 'customerOrder' entries are still in
            // it.
            if(newObject != null) {
                ((Mappable)newObject).read(this, map);
            }        
        }
        // Null here means neither the parent nor the table recognised the class name.
        return (T)newObject;
    }

    /**
     * Finds an existing object by numeric id. Branches are tried from top to bottom, and the first
     * class that is the requested type or one of its supertypes wins. For example, a subtype of
     * Item is looked up with getItem. referenceName is not read. A type that matches no branch,
     * such as Object.class, gives null.
     */
    @Override
    public <T> T get(Class<T> type, long id, String referenceName) throws Exception {
        Object object = null;
        // isAssignableFrom is true when type is Area or a subtype of Area, and false for a
        // supertype: Area.class.isAssignableFrom(Object.class) is false.
        if(Area.class.isAssignableFrom(type)) {
            object = store.getArea(id);
        } else if(AreaLocation.class.isAssignableFrom(type)) {
            object = store.getAreaLocation(id);
        } else if(AreaShape.class.isAssignableFrom(type)) {
            object = store.getAreaShape(id);
        } else if(CashDrawer.class.isAssignableFrom(type)) {
            object = store.getCashDrawer(id);
        } else if(ComboGroup.class.isAssignableFrom(type)) {
            object = store.getComboGroup(id);
        } else if(Ingredient.class.isAssignableFrom(type)) {
            object = store.getIngredient(id);
        } else if(Item.class.isAssignableFrom(type)) {
            object = store.getItem(id);
        } else if(KitchenDisplay.class.isAssignableFrom(type)) {
            object = store.getKitchenDisplay(id);
        } else if(PaymentTerminal.class.isAssignableFrom(type)) {
            object = store.getPaymentTerminal(id);
        } else if(Preparation.class.isAssignableFrom(type)) {
            object = store.getPreparation(id);
        } else if(PreparationGroup.class.isAssignableFrom(type)) {
            object = store.getPreparationGroup(id);
        } else if(Printer.class.isAssignableFrom(type)) {
            object = store.getPrinter(id);
        } else if(Recipe.class.isAssignableFrom(type)) {
            object = store.getRecipe(id);
        } else if(RecipeGroup.class.isAssignableFrom(type)) {
            object = store.getRecipeGroup(id);
        } else if(Section.class.isAssignableFrom(type)) {
            object = store.getSection(id);
        } else if(Store.class.isAssignableFrom(type)) {
            // Only the one store held here can be returned; any other id leaves object null
            // without looking anywhere else.
            if(store.getId() == id) {
                object = store;
            }
        } else if(Schedule.class.isAssignableFrom(type)) {
            object = store.getSchedule(id);
        } else if(Tax.class.isAssignableFrom(type)) {
            object = store.getTax(id);
        } else if(Terminal.class.isAssignableFrom(type)) {
            object = store.getTerminal(id);
        } else if(User.class.isAssignableFrom(type)) {
            // Users and permissions are resolved through their managers rather than the store, so
            // the store field is not used by these two branches.
            object = userManager.getUser(id);
        } else if(Permission.class.isAssignableFrom(type)) {
            object = permissionManager.getPermission(id);
        } else if(Role.class.isAssignableFrom(type)) {
            // Role, unlike Permission, is resolved through the store.
            object = store.getRole(id);
        }
        // Unchecked cast, as in create. Whatever the lookup returned, null included, is passed
        // through unchanged.
        return (T)object;
    }

    /**
     * String-id form of the lookup. The text must be a decimal long: "42" looks up id 42, while a
     * non-numeric or null value throws NumberFormatException before any lookup is made.
     */
    @Override
    public <T> T get(Class<T> type, String uuid, String referenceName) throws Exception {
        return get(type, Long.parseLong(uuid), referenceName);
    }

    /**
     * Returns the store given to the constructor, the same object that get returns for a Store
     * type with a matching id.
     */
    @Override
    public Mappable getMainMappable() {
        return store;
    }    
}
