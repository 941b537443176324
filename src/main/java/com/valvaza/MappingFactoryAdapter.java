/*
 * Rebuilds application objects from key/value maps and resolves references by numeric id. The
 * create method first asks the parent factory to build an object. If the parent returns null, it
 * builds the object itself from the map's "@class" name and fills it through Mappable.read. The
 * get methods turn an id into an existing instance held by the store, user manager or permission
 * manager, chosen by the requested class. These three collaborators are set once in the
 * constructor, and getMainMappable exposes the store.
 */
package com.valvaza;

import com.torberix.db.Mappable;
import com.torberix.db.SerializableAdapter;
import com.valvaza.layout.AreaLocation;
import com.valvaza.layout.AreaShape;
import com.valvaza.rest.internal.AttendanceRest;
import com.valvaza.rest.internal.CustomerOrderRest;
import com.valvaza.rest.internal.CustomerRest;
import com.valvaza.rest.internal.DataResponse;
import com.valvaza.rest.internal.MessageRest;
import com.valvaza.rest.internal.PaymentRest;
import com.valvaza.rest.internal.Shrink;
import com.valvaza.rest.internal.StoreRest;
import com.valvaza.rest.internal.TerminalRest;
import com.valvaza.rule.CustomerOrderDefaultItem;
import com.valvaza.rule.CustomerOrderRecipeGroups;
import com.valvaza.rule.CustomerOrderTaxExempt;
import com.valvaza.rule.Donation;
import com.valvaza.rule.NonCompableRecipeGroups;
import com.valvaza.rule.NonDiscountableRecipeGroups;
import com.valvaza.rule.PercentageDefaultItem;
import com.valvaza.rule.XForY;
import com.valvaza.security.Permission;
import com.valvaza.security.PermissionManager;
import com.valvaza.security.Role;
import com.valvaza.security.Security;

import java.util.Map;

/**
 * The superclass has the same simple name, so it must be written with its full package name; this
 * subclass adds the application's own class names and lookup sources to it.
 */
public class MappingFactoryAdapter extends com.torberix.db.MappingFactoryAdapter {

	/**
	 * Used by get to look up most referenced types by id, and returned by getMainMappable as the
	 * root object.
	 */
	protected Store store;
	/**
	 * Consulted only by get, and only when the requested class is User or a subtype of it.
	 */
	protected UserManager userManager;
	/**
	 * Consulted only by get, and only when the requested class is Permission or a subtype of it.
	 */
	protected PermissionManager permissionManager;

	/**
	 * The references are kept without null checks, so a null argument only fails later, as a
	 * NullPointerException in the get branch that dereferences it.
	 */
	public MappingFactoryAdapter(Store store, UserManager userManager, PermissionManager permissionManager) {
		this.store = store;
		this.userManager = userManager;
		this.permissionManager = permissionManager;
	}

	/**
	 * Builds an instance for the given map; the clazz argument is passed to the parent but is not
	 * used to pick a type in the switch.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T> T create(Class<T> clazz, Map mappingMap) throws Exception {
		// The parent factory takes precedence; the local switch and the read call run only when it
		// returns null.
		Object obj = super.create(clazz, mappingMap);

		if (obj == null) {
			// The map must hold a String under "@class" at this point; a missing entry leaves
			// className null, and the indexOf call below then throws NullPointerException.
			var className = (String) mappingMap.get("@class");

			// drop the ".touchscreen" package segment (12 characters) from the class name
			if (className.indexOf(".touchscreen") != -1) {
				// For example, "com.valvaza.touchscreen.Item" has the segment at index 11, so
				// substring(0, 11) gives "com.valvaza" and substring(23) gives ".Item", producing
				// "com.valvaza.Item". Only the first occurrence is removed.
				className =
					className.substring(0, className.indexOf(".touchscreen")) +
					className.substring(className.indexOf(".touchscreen") + 12);
			}

			// The labels are matched by exact string equality. Many nested classes are listed
			// twice, once with '.' and once with the '$' form that Class.getName produces, so
			// either spelling maps to the same constructor.
			obj = switch (className) {
				case "com.valvaza.CashInOut.ForeignCurrencyCashOutTotals" -> new CashInOut.ForeignCurrencyCashOutTotals();
				// The selection types take their CustomerOrder in the constructor, read from the
				// map's "customerOrder" entry before read runs. A missing entry passes null, and a
				// value of another type throws ClassCastException.
				case "com.valvaza.TaxAdjustmentSelection" -> new TaxAdjustmentSelection((CustomerOrder) mappingMap.get("customerOrder"));
				case "com.valvaza.layout.AreaLocation" -> new AreaLocation();
				case "com.valvaza.ComboSelection" -> new ComboSelection((CustomerOrder) mappingMap.get("customerOrder"));
				case "com.valvaza.MainItem" -> new MainItem();
				case "com.valvaza.rest.internal.TerminalRest.TerminalEnableData" -> new TerminalRest.TerminalEnableData();
				case "com.valvaza.security.Security" -> new Security();
				case "com.valvaza.rest.internal.StoreRest.OpenStore" -> new StoreRest.OpenStore();
				case "com.valvaza.CustomerOrder" -> new CustomerOrder();
				case "com.valvaza.LoyaltyPromotion$LoyaltyPromotionLevel" -> new LoyaltyPromotion.LoyaltyPromotionLevel();
				case "com.valvaza.CustomerStoreGroup" -> new CustomerStoreGroup();
				case "com.valvaza.RoundingSelection" -> new RoundingSelection((CustomerOrder) mappingMap.get("customerOrder"));
				case "com.valvaza.Recipe" -> new Recipe();
				case "com.valvaza.SideItem" -> new SideItem();
				case "com.valvaza.Discount" -> new Discount();
				case "com.valvaza.Terminal$Setup" -> new Terminal.Setup();
				case "com.valvaza.rest.internal.CustomerOrderRest$GetOrderInput" -> new CustomerOrderRest.GetOrderInput();
				case "com.valvaza.PreparationGroup" -> new PreparationGroup();
				case "com.valvaza.TaxAdapter" -> new TaxAdapter();
				case "com.valvaza.CashInOut" -> new CashInOut();
				case "com.valvaza.MainSelection" -> new MainSelection((CustomerOrder) mappingMap.get("customerOrder"));
				case "com.valvaza.PercentageSelection" -> new PercentageSelection((CustomerOrder) mappingMap.get("customerOrder"));
				case "com.valvaza.rule.PercentageDefaultItem" -> new PercentageDefaultItem();
				case "com.valvaza.Preparation" -> new Preparation();
				case "com.valvaza.CashInOutPettyCashType" -> new CashInOutPettyCashType();
				case "com.valvaza.CashInOutPettyCash" -> new CashInOutPettyCash();
				case "com.valvaza.rest.internal.CustomerOrderRest$PaymentData" -> new CustomerOrderRest.PaymentData();
				case "com.valvaza.Loyalty" -> new Loyalty();
				case "com.valvaza.rule.NonDiscountableRecipeGroups" -> new NonDiscountableRecipeGroups();
				case "com.valvaza.Customer" -> new Customer();
				// Same target as the "$Setup" label above: this is the dotted spelling of the same
				// nested class.
				case "com.valvaza.Terminal.Setup" -> new Terminal.Setup();
				case "com.valvaza.rest.internal.AttendanceRest.ClockOutData" -> new AttendanceRest.ClockOutData();
				case "com.valvaza.security.Role" -> new Role();
				case "com.valvaza.rest.internal.StoreRest$KeyStoreManagerPasswords" -> new StoreRest.KeyStoreManagerPasswords();
				case "com.valvaza.rule.Donation" -> new Donation();
				case "com.valvaza.CashInOut.CashInOutTotals" -> new CashInOut.CashInOutTotals();
				case "com.valvaza.rest.internal.MessageRest$MessageRead" -> new MessageRest.MessageRead();
				case "com.valvaza.rest.internal.CustomerOrderRest$OrderData" -> new CustomerOrderRest.OrderData();
				case "com.valvaza.EBeerSelection" -> new EBeerSelection((CustomerOrder) mappingMap.get("customerOrder"));
				case "com.valvaza.Charity" -> new Charity();
				case "com.valvaza.Selection.PreparationCharge" -> new Selection.PreparationCharge();
				case "com.valvaza.CustomerActivityLog" -> new CustomerActivityLog();
				case "com.valvaza.Announcer" -> new Announcer();
				case "com.valvaza.rule.CustomerOrderDefaultItem" -> new CustomerOrderDefaultItem();
				case "com.valvaza.Contact" -> new Contact();
				case "com.valvaza.Message" -> new Message();
				case "com.valvaza.CustomPaymentType" -> new CustomPaymentType();
				case "com.valvaza.rest.internal.CustomerOrderRest.GetOrdersInput" -> new CustomerOrderRest.GetOrdersInput();
				case "com.valvaza.LoyaltyPromotion.LoyaltyPromotionLevel" -> new LoyaltyPromotion.LoyaltyPromotionLevel();
				case "com.valvaza.AnnouncerStatus" -> new AnnouncerStatus();
				case "com.valvaza.Store$PaymentTypeProperties" -> new Store.PaymentTypeProperties();
				case "com.valvaza.rule.CustomerOrderTaxExempt" -> new CustomerOrderTaxExempt();
				case "com.valvaza.Selection$Change" -> new Selection.Change();
				case "com.valvaza.CustomMeasurementUnit" -> new CustomMeasurementUnit();
				case "com.valvaza.rest.internal.Shrink" -> new Shrink();
				case "com.valvaza.rest.internal.StoreRest.KeyStoreManagerPasswords" -> new StoreRest.KeyStoreManagerPasswords();
				case "com.valvaza.Ingredient" -> new Ingredient();
				case "com.valvaza.CashInOut$ForeignCurrencyCashOutTotals" -> new CashInOut.ForeignCurrencyCashOutTotals();
				case "com.valvaza.rest.internal.CustomerRest$RedeemPointsData" -> new CustomerRest.RedeemPointsData();
				case "com.valvaza.CashInOut$CashInOutTotals" -> new CashInOut.CashInOutTotals();
				case "com.valvaza.Selection.Change" -> new Selection.Change();
				case "com.valvaza.rest.internal.StoreRest$GetDataInput" -> new StoreRest.GetDataInput();
				case "com.valvaza.rule.NonCompableRecipeGroups" -> new NonCompableRecipeGroups();
				case "com.valvaza.LoyaltyPromotion" -> new LoyaltyPromotion();
				case "com.valvaza.Deposit" -> new Deposit();
				case "com.valvaza.ComboGroup" -> new ComboGroup();
				case "com.valvaza.rest.internal.CustomerOrderRest.GetNewOrdersInput" -> new CustomerOrderRest.GetNewOrdersInput();
				case "com.valvaza.rest.internal.CustomerOrderRest.PaymentData" -> new CustomerOrderRest.PaymentData();
				case "com.valvaza.KitchenDisplay" -> new KitchenDisplay();
				case "com.valvaza.OrderActivityLog" -> new OrderActivityLog();
				case "com.valvaza.SideSelection" -> new SideSelection((CustomerOrder) mappingMap.get("customerOrder"));
				case "com.valvaza.PaymentTerminal" -> new PaymentTerminal();
				case "com.valvaza.Preparation$PreparationIngredient" -> new Preparation.PreparationIngredient();
				case "com.valvaza.rest.internal.AttendanceRest$ClockInData" -> new AttendanceRest.ClockInData();
				case "com.valvaza.rest.internal.StoreRest.PaymentTotals" -> new StoreRest.PaymentTotals();
				case "com.valvaza.CashInOutDeposit" -> new CashInOutDeposit();
				case "com.valvaza.WineEmotionSelection" -> new WineEmotionSelection((CustomerOrder) mappingMap.get("customerOrder"));
				case "com.valvaza.rest.internal.StoreRest$OpenStore" -> new StoreRest.OpenStore();
				case "com.valvaza.OverageSelection" -> new OverageSelection((CustomerOrder) mappingMap.get("customerOrder"));
				case "com.valvaza.rest.internal.MessageRest.MessageRead" -> new MessageRest.MessageRead();
				case "com.valvaza.Section" -> new Section();
				case "com.valvaza.AuthRequest" -> new AuthRequest();
				case "com.valvaza.ComboItem" -> new ComboItem();
				case "com.valvaza.rule.XForY" -> new XForY();
				case "com.valvaza.rest.internal.CustomerRest.RedeemPointsData" -> new CustomerRest.RedeemPointsData();
				// Same constructor pattern as the other selection classes: the map value under
				// "customerOrder" is cast and handed in before the object is filled.
				case "com.valvaza.Selection" -> new Selection((CustomerOrder) mappingMap.get("customerOrder"));
				case "com.valvaza.Selection$PreparationCharge" -> new Selection.PreparationCharge();
				case "com.valvaza.Recipe$RecipeIngredient" -> new Recipe.RecipeIngredient();
				case "com.valvaza.Tax" -> new Tax();
				case "com.valvaza.Recipe.RecipePreparation" -> new Recipe.RecipePreparation();
				case "com.valvaza.TimeBasedSelection" -> new TimeBasedSelection((CustomerOrder) mappingMap.get("customerOrder"));
				case "com.valvaza.Store.PaymentTypeProperties" -> new Store.PaymentTypeProperties();
				case "com.valvaza.rest.internal.DataResponse" -> new DataResponse();
				case "com.valvaza.layout.AreaShape" -> new AreaShape();
				case "com.valvaza.rest.internal.StoreRest.PaymentRef" -> new StoreRest.PaymentRef();
				case "com.valvaza.rest.internal.StoreRest$PaymentRefs" -> new StoreRest.PaymentRefs();
				case "com.valvaza.StoreGroup" -> new StoreGroup();
				case "com.valvaza.Shift" -> new Shift();
				case "com.valvaza.Store" -> new Store();
				case "com.valvaza.rest.internal.StoreRest$PaymentTotals" -> new StoreRest.PaymentTotals();
				case "com.valvaza.rest.internal.PaymentRest$Data" -> new PaymentRest.Data();
				case "com.valvaza.rest.internal.PaymentRest.Data" -> new PaymentRest.Data();
				case "com.valvaza.CashDrawer" -> new CashDrawer();
				case "com.valvaza.rest.internal.StoreRest.GetDataInput" -> new StoreRest.GetDataInput();
				case "com.valvaza.Recipe.RecipeIngredient" -> new Recipe.RecipeIngredient();
				case "com.valvaza.Preparation.PreparationIngredient" -> new Preparation.PreparationIngredient();
				case "com.valvaza.Area" -> new Area();
				case "com.valvaza.Comp" -> new Comp();
				case "com.valvaza.Item" -> new Item();
				case "com.valvaza.Menu" -> new Menu();
				case "com.valvaza.Safe" -> new Safe();
				case "com.valvaza.User" -> new User();
				case "com.valvaza.rest.internal.StoreRest.CloseStore" -> new StoreRest.CloseStore();
				case "com.valvaza.Terminal" -> new Terminal();
				case "com.valvaza.rest.internal.CustomerOrderRest$GetNewOrdersInput" -> new CustomerOrderRest.GetNewOrdersInput();
				case "com.valvaza.rest.internal.CustomerOrderRest.OrderData" -> new CustomerOrderRest.OrderData();
				case "com.valvaza.rest.internal.AttendanceRest.ClockInData" -> new AttendanceRest.ClockInData();
				case "com.valvaza.DepositSelection" -> new DepositSelection((CustomerOrder) mappingMap.get("customerOrder"));
				case "com.valvaza.rest.internal.StoreRest$PaymentRef" -> new StoreRest.PaymentRef();
				case "com.valvaza.rest.internal.CustomerOrderRest$GetOrdersInput" -> new CustomerOrderRest.GetOrdersInput();
				case "com.valvaza.BroadcastMessage" -> new BroadcastMessage();
				case "com.valvaza.GiftCardSelection" -> new GiftCardSelection((CustomerOrder) mappingMap.get("customerOrder"));
				case "com.valvaza.rest.internal.AttendanceRest$ClockOutData" -> new AttendanceRest.ClockOutData();
				case "com.valvaza.Schedule" -> new Schedule();
				case "com.valvaza.Attendance" -> new Attendance();
				case "com.valvaza.rest.internal.StoreRest$Report" -> new StoreRest.Report();
				case "com.valvaza.Payment" -> new Payment();
				case "com.valvaza.CustomerOrderDiscount" -> new CustomerOrderDiscount();
				case "com.valvaza.RecipeGroup" -> new RecipeGroup();
				case "com.valvaza.Recipe$RecipePreparation" -> new Recipe.RecipePreparation();
				case "com.valvaza.DonationSelection" -> new DonationSelection((CustomerOrder) mappingMap.get("customerOrder"));
				case "com.valvaza.rest.internal.StoreRest.PaymentRefs" -> new StoreRest.PaymentRefs();
				case "com.valvaza.rule.CustomerOrderRecipeGroups" -> new CustomerOrderRecipeGroups();
				case "com.valvaza.rest.internal.StoreRest$CloseStore" -> new StoreRest.CloseStore();
				case "com.valvaza.rest.internal.CustomerOrderRest.GetOrderInput" -> new CustomerOrderRest.GetOrderInput();
				case "com.valvaza.rest.internal.StoreRest.Report" -> new StoreRest.Report();
				case "com.valvaza.AdditionalIngredient" -> new AdditionalIngredient();
				case "com.valvaza.CustomerOrderTax" -> new CustomerOrderTax();
				case "com.valvaza.Printer" -> new Printer();
				case "com.valvaza.security.Permission" -> new Permission();
				case "com.valvaza.DeliveryChargeSelection" -> new DeliveryChargeSelection((CustomerOrder) mappingMap.get("customerOrder"));
				case "com.valvaza.SacoaSelection" -> new SacoaSelection((CustomerOrder) mappingMap.get("customerOrder"));
				case "com.valvaza.rest.internal.TerminalRest$TerminalEnableData" -> new TerminalRest.TerminalEnableData();
				// An unrecognised name yields null, so read is skipped and create returns null to
				// the caller.
				default ->
                    null;
			};

			// Every class constructed in the switch must implement Mappable, or this cast throws
			// ClassCastException. Objects returned by the parent factory do not pass through this
			// read call.
			if (obj != null) {
				((Mappable) obj).read(this, mappingMap);
			}
		}

		// The cast to T is unchecked, so a mismatch between clazz and the type named by "@class"
		// is not detected here; it shows up as a ClassCastException where the caller uses the
		// result.
		return (T) obj;
	}

	/**
	 * Resolves a reference by id. The branches are tested in order and the first class that clazz
	 * is assignable to wins, so a subtype of, say, Item is looked up with getItem. The name
	 * argument is not used.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T> T get(Class<T> clazz, long id, String name) throws Exception {
		SerializableAdapter obj = null;

		// isAssignableFrom is true when clazz is Area itself or any subtype of it.
		if (Area.class.isAssignableFrom(clazz)) {
			obj = store.getArea(id);
		} else if (AreaLocation.class.isAssignableFrom(clazz)) {
			obj = store.getAreaLocation(id);
		} else if (AreaShape.class.isAssignableFrom(clazz)) {
			obj = store.getAreaShape(id);
		} else if (CashDrawer.class.isAssignableFrom(clazz)) {
			obj = store.getCashDrawer(id);
		} else if (ComboGroup.class.isAssignableFrom(clazz)) {
			obj = store.getComboGroup(id);
		} else if (Ingredient.class.isAssignableFrom(clazz)) {
			obj = store.getIngredient(id);
		} else if (Item.class.isAssignableFrom(clazz)) {
			obj = store.getItem(id);
		} else if (KitchenDisplay.class.isAssignableFrom(clazz)) {
			obj = store.getKitchenDisplay(id);
		} else if (PaymentTerminal.class.isAssignableFrom(clazz)) {
			obj = store.getPaymentTerminal(id);
		} else if (Preparation.class.isAssignableFrom(clazz)) {
			obj = store.getPreparation(id);
		} else if (PreparationGroup.class.isAssignableFrom(clazz)) {
			obj = store.getPreparationGroup(id);
		} else if (Printer.class.isAssignableFrom(clazz)) {
			obj = store.getPrinter(id);
		} else if (Recipe.class.isAssignableFrom(clazz)) {
			obj = store.getRecipe(id);
		} else if (RecipeGroup.class.isAssignableFrom(clazz)) {
			obj = store.getRecipeGroup(id);
		} else if (Section.class.isAssignableFrom(clazz)) {
			obj = store.getSection(id);
		} else if (Store.class.isAssignableFrom(clazz)) {
			// Only the one store this factory holds can be resolved; any other id leaves obj null,
			// and the method returns null.
			if (this.store.getId() == id) {
				return (T)this.store;
			}
		} else if (Schedule.class.isAssignableFrom(clazz)) {
			// This branch and the ones after it return the lookup result directly instead of
			// assigning obj.
			return (T)store.getSchedule(id);
		} else if (Tax.class.isAssignableFrom(clazz)) {
			return (T)store.getTax(id);
		} else if (Terminal.class.isAssignableFrom(clazz)) {
			return (T)store.getTerminal(id);
		} else if (User.class.isAssignableFrom(clazz)) {
			// Users come from userManager rather than from the store, so a user id resolves even
			// if the store has no entry for it.
			return (T)userManager.getUser(id);
		} else if (Permission.class.isAssignableFrom(clazz)) {
			// Permissions come from permissionManager, while roles in the next branch come from
			// the store.
			return (T)permissionManager.getPermission(id);
		} else if (Role.class.isAssignableFrom(clazz)) {
			return (T)store.getRole(id);
		}

		// Null when no branch matched, or when the Store branch found a different id.
		return (T)obj;
	}

	/**
	 * Accepts a textual id and delegates to the numeric overload, so both overloads follow the
	 * same class dispatch.
	 */
	@Override
	public <T> T get(Class<T> clazz, String id, String name) throws Exception {
		// Long.parseLong turns "42" into 42L. A null, empty or non-numeric id throws
		// NumberFormatException before any lookup happens.
		return get(clazz, Long.parseLong(id), name);
	}

	/**
	 * Reports the store as the root Mappable, the same instance that serves the Store branch of
	 * get when its id matches.
	 */
	@Override
	public Mappable getMainMappable() {
		return store;
	}
}
