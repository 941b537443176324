package com.selnoto.touchscreen;

import com.codename1.l10n.SimpleDateFormat;
import com.selnoto.Selection;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

public abstract class Reports extends com.selnoto.Reports {

	/**
	 * Totals for one report line. The fields are filled in by the populate methods of Reports,
	 * which add matching sales together.
	 */
	public static class ItemTotal {
		private String group;
		private String name;
		private long price;
		private int quantity;
		private long amount;
		
		public String getGroup() {
			return group;
		}
		
		public String getName() {
			return name;
		}
		
		public long getPrice() {
			return price;
		}
		
		public int getQuantity() {
			return quantity;
		}
		
		public long getAmount() {
			return amount;
		}
	}
	
	public static class Shift implements Comparable {
		
		public String name;
		public int start;
		public int end;
		public Vector details = new Vector();
		
		public String toString() {
			return name;
		}
		
		public boolean isInShift(Date date) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			int hours = calendar.get(Calendar.HOUR_OF_DAY);
			// A start at or after the end wraps past midnight: with 22 to 6, hours 23 and 3 are in
			// the shift and hour 6 is not. When start equals end, every hour matches. Hours come
			// from the default Calendar time zone.
			if (start >= end) {
				return hours >= start || hours < end;
			} else {
				return hours >= start && hours < end;
			}
		}
		
		public int compareTo(Object o) {
			// Shifts with the same start hour compare as equal, so the TreeSet in getShifts keeps
			// only the first shift for each start hour.
			if (!equals(o)) {
				if (start < ((Shift)o).start) {
					return -1;
				}
				if (start > ((Shift)o).start) {
					return 1;
				}
			}
			return 0;
		}		
	}
	
	private static void populateItemsSold(TreeMap map, String name, ArrayList<String> result, int width, boolean costs) {
		Iterator it = map.keySet().iterator();
		// The section title is added only when the map has keys, and the trailing blank line only
		// when at least one item was printed.
		if (it.hasNext()) {
			result.add(name);
		}
		String current = null;
		while(it.hasNext()) {
			String key = (String)it.next();
			TreeMap items = (TreeMap)map.get(key);
			for (Iterator is = items.keySet().iterator();is.hasNext();) {
				ItemTotal item = (ItemTotal)items.get(is.next());
				// Lines that net to zero, such as a sale offset by a negative one, are skipped.
				// Their group header is printed only if another item in the group has a nonzero
				// quantity.
				if (item.getQuantity() == 0) {
					continue;
				}
				// A group header is printed whenever the group changes. Keys start with the group
				// name, so the TreeMap order keeps each group's items together.
				if (current == null || !current.equals(item.group)) {
					current = item.group;
					result.add("");
					result.add(item.group);
					result.add("");
					// Below 56 columns each item takes two lines. At width 40 the name is padded
					// to 33 and followed by a 7-char quantity field, then the price is padded to
					// 29, followed by a space and a 10-char amount.
					if (width < 56) {
						result.add(Formatter.rpad("ITEM", ' ', width - 7) + "     # ");
						if (costs) {
							result.add(Formatter.lpad("PRICE     AMOUNT", ' ', width));
						}
						result.add(Formatter.rpad("", '-', width));						
					} else {
						if (costs) {
							result.add("ITEM                              PRICE     #     AMOUNT");
						} else {
							result.add("ITEM                                        #           ");
						}
						result.add("--------------------------------------------------------");					
					}
				}
				if (width < 56) {
					String qty = " " + Formatter.lpad(Integer.toString(item.getQuantity()), ' ', 5) + " ";
					result.add(Formatter.rpad(item.getName(), ' ', width - qty.length()) + qty);
					String amount = Formatter.lpad(costs ? Formatter.formatAmount(item.getAmount()) : "", ' ', 10);
					result.add(Formatter.lpad(costs ? Formatter.formatAmount(item.getPrice()) : "", ' ', width - 11) + " " + amount);
				} else {
					String amount = Formatter.lpad(costs ? Formatter.formatAmount(item.getAmount()) : "", ' ', 10);
					String totals = Formatter.lpad(Integer.toString(item.getQuantity()), ' ', 5) + " " + amount;
					totals = Formatter.lpad(costs ? Formatter.formatAmount(item.getPrice()) : "", ' ', 10) + " " + totals;
					result.add(Formatter.rpad(item.getName(), ' ', width - totals.length() - 1) + " " + totals);
				}
			}
		}
		if (current != null) {
			result.add("");
		}
	}
	
	public static Hashtable getItemsSold(Store store, OrderManager orderManager, Shift shift) {
		Hashtable result = new Hashtable();
		
		TreeMap itemsSold = new TreeMap();
		TreeMap combosSold = new TreeMap();
		TreeMap comboItemsSold = new TreeMap();
		TreeMap sidesSold = new TreeMap();
		TreeMap comboSidesSold = new TreeMap();
		TreeMap addlIngredientsSold = new TreeMap();
		TreeMap comboAddlIngredientsSold = new TreeMap();
		TreeMap preparationsSold = new TreeMap();
		TreeMap comboPreparationsSold = new TreeMap();
		TreeMap sidePreparationsSold = new TreeMap();
		TreeMap comboSidePreparationsSold = new TreeMap();
		Vector modifiedPrices = new Vector();
		
		result.put("ITEMS_SOLD", itemsSold);
		result.put("COMBOS_SOLD", combosSold);
		result.put("COMBO_ITEMS_SOLD", comboItemsSold);
		result.put("SIDES_SOLD", sidesSold);
		result.put("COMBO_SIDES_SOLD", comboSidesSold);
		result.put("ADDL_INGREDIENTS_SOLD", addlIngredientsSold);
		result.put("COMBO_ADDL_INGREDIENTS_SOLD", comboAddlIngredientsSold);
		result.put("PREPARATIONS_SOLD", preparationsSold);
		result.put("COMBO_PREPARATIONS_SOLD", comboPreparationsSold);
		result.put("SIDE_PREPARATIONS_SOLD", sidePreparationsSold);
		result.put("COMBO_SIDE_PREPARATIONS_SOLD", comboSidePreparationsSold);
				
		for (Enumeration e = orderManager.getOrders();e.hasMoreElements();) {
			CustomerOrder co = (CustomerOrder)e.nextElement();
			
			// Future orders are left out. A null shift takes every other order, and otherwise the
			// order's local creation time must fall in the shift.
			if (!co.isFutureOrder()) {

				if (shift == null || shift.isInShift(new Date(co.getLocalCreated()))) {
					for (Iterator i = co.getActiveSelections().iterator();i.hasNext();) {
						com.selnoto.MainSelection mi = (com.selnoto.MainSelection)i.next();
						 // Deposits and delivery charges are not sold items and are excluded.
						 if (!(mi instanceof com.selnoto.DepositSelection) && !(mi instanceof com.selnoto.DeliveryChargeSelection)) {
							if (mi instanceof com.selnoto.ComboSelection) {
								// The combo itself goes to combosSold and its parts go to
								// comboItemsSold, but the sides, ingredients and preparations of
								// both go into the same combo maps.
								populateMainSelectionInfo(mi, combosSold, comboSidesSold, comboAddlIngredientsSold, comboPreparationsSold, comboSidePreparationsSold, store);
								for (Iterator ci = ((ComboSelection)mi).getActiveSelections().iterator();ci.hasNext();) {
									populateMainSelectionInfo((com.selnoto.MainSelection)ci.next(), comboItemsSold, comboSidesSold, comboAddlIngredientsSold, comboPreparationsSold, comboSidePreparationsSold, store);
								}
							} else {
								populateMainSelectionInfo(mi, itemsSold, sidesSold, addlIngredientsSold, preparationsSold, sidePreparationsSold, store);
							}
						}
					}
				}
			}
		}
		return result;
	}
	
	public static ArrayList<String> getAttendanceReport(Store store, boolean includeDisabled, int width) {
		ArrayList result = new ArrayList();		
		SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd yyyy - HH:mm:ss");
	
		// The TreeSet orders entries by the natural ordering of Attendance.
		TreeSet attendance = new TreeSet(store.getAttendanceVector());		
		result.add("------ ATTENDANCE ------");
		result.add("");
		result.add("DATE: " + dateFormat.format(new Date()));

		result.add("");
		
		for (Iterator it = attendance.iterator();it.hasNext();) {
			Attendance a = (Attendance)it.next();
			if (a.getUser().isDisabled() && !includeDisabled) {
				continue;
			}			
			String start = " " + Formatter.formatDate(a.getFinalStart());
			result.add(Formatter.rpad(a.getUser().getName(), ' ', width - start.length()) + start);			
			// An open attendance prints a blank line, so every entry takes two lines.
			if (a.getFinalEnd() != null) {
				String tips = "  Tips: " + Formatter.formatAmount(a.getCashTips() + a.getNonCashTips());
				String end = Formatter.formatDate(a.getFinalEnd());
				result.add(Formatter.rpad(tips, ' ', width - end.length()) + end);			
			} else {
				result.add("");
			}			
		}
		result.add("");
		result.add("------ END ------");
		return result;
	}

	public static ArrayList<String> getCustomerBalanceReport(Store store, Customer customer, long balance, int width) {
		ResourceBundle rb = Selnoto.getResourceBundle();
		ArrayList result = new ArrayList();
		SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd yyyy - HH:mm:ss");

		// parseBoolean is false for a missing parameter or anything other than "true", ignoring
		// case.
		boolean loyaltyModule = Boolean.parseBoolean(store.getParam("MODULE_LOYALTY"));
		result.add("------ CUSTOMER BALANCE ------");
		result.add("");
		result.add("DATE: " + dateFormat.format(new Date()));

		result.add("");
		result.add(customer.getName());
		result.add("");
		// With loyalty enabled, labels are left-aligned and values right-aligned to the full
		// width. Otherwise the balance is printed inline.
		if (loyaltyModule) {
			String pt = " " + customer.getLoyaltyPoints(store);
			result.add(Formatter.rpad(rb.getString("LOYALTY_POINTS_BALANCE") + ": ", ' ', width - pt.length()) + pt);			
			result.add("");
			String bl = " " + Formatter.formatAmount(balance);
			result.add(Formatter.rpad(rb.getString("BALANCE") + ": ", ' ', width - bl.length()) + bl);			
		} else {
			result.add(rb.getString("BALANCE") + ": " + Formatter.formatAmount(balance));
		}
		result.add("");
		result.add("------ END ------");
		return result;
	}
	
	private static long populateMainSelectionInfo(com.selnoto.MainSelection mi, TreeMap attributeItemsSold, TreeMap attributeSidesSold,
			TreeMap attributeAddlIngredientsSold, TreeMap attributePreparationsSold, TreeMap attributeSidePreparationsSold, Store store) {

		String groupName = CustomerOrder.getGroupName(store, mi);
		String modifiedPrice = mi.getMultiplierToString();
		ItemTotal newItem = new ItemTotal();
		newItem.group = groupName;
		newItem.name = (modifiedPrice == null ? "" : modifiedPrice + " ") + mi.getName();
		newItem.price = (long)Math.ceil(mi.getMultiplierForCalculation() * mi.getPrice());
		// orders of type -9 count negatively
		newItem.quantity = (mi.getOrder().getType() == -9 ? -1 : 1) * mi.getAbsoluteQuantity();
		// The amount is rounded up once over the whole line rather than as price times quantity:
		// with a multiplier of 0.5, a price of 199 and 3 units, the price is ceil(99.5) = 100 but
		// the amount is ceil(298.5) = 299, not 300. The sign is applied after rounding.
		newItem.amount = (mi.getOrder().getType() == -9 ? -1 : 1) * (long)Math.ceil(mi.getMultiplierForCalculation() * mi.getPrice() * mi.getAbsoluteQuantity());			

		long amount = newItem.amount;
		
		// Keys are "group,name", and the name carries the multiplier prefix, so modified-price
		// sales are totalled apart from plain ones.
		String key = groupName + "," + newItem.name;
		TreeMap items = (TreeMap)attributeItemsSold.get(key);
		if (items == null) {
			items = new TreeMap();
			attributeItemsSold.put(key, items);
		}
		// Entries under one key are further split by unit price, so the same item sold at two
		// prices stays on two lines. Only the first entry's price, name and group are kept; later
		// ones add their quantity and amount.
		ItemTotal item = (ItemTotal)items.get(newItem.price);
		if (item == null) {
			items.put(newItem.price, newItem);
		} else {
			item.quantity += newItem.quantity;
			item.amount += newItem.amount;
		}
		amount += populateSideInfo(mi, attributeSidesSold, attributeSidePreparationsSold, store);
		amount += populateAddlIngredientsSold(mi, attributeAddlIngredientsSold, store);	
		amount += populatePreparationsSold(mi, attributePreparationsSold, store);
		return amount;
		
	}	
	
	private static long populateSideInfo(com.selnoto.MainSelection mi, TreeMap attributeSidesSold, TreeMap attributeSidePreparationsSold, Store store) {
		long amount = 0; 
		for (Iterator iter = mi.getActiveSides().iterator();iter.hasNext();) {
			com.selnoto.MainSelection.Side si = (com.selnoto.MainSelection.Side)iter.next();
			// A side is grouped by its own recipe group, not the main item's, falling back to "Non
			// Grouped".
			RecipeGroup group = si.getSelection().getRecipe() == null ? null : (RecipeGroup)store.getRecipeGroup(si.getSelection().getRecipe());
			String groupName = group == null ? "Non Grouped" : group.getName();
			String modifiedPrice = si.getSelection().getMultiplierToString();
			
			// Default sides are listed with price and amount 0 so that they count toward quantity
			// but never toward money.
			if (si.getDefaultCount() != 0) {
				ItemTotal newItem = new ItemTotal();
				newItem.group = groupName;
				newItem.name = (modifiedPrice == null ? "" : modifiedPrice + " ") + si.getSelection().getName() + " (Default)";
				newItem.price = 0;
				newItem.quantity = (si.getSelection().getOrder().getType() == -9 ? -1 : 1) * mi.getAbsoluteQuantity() * si.getDefaultCount();
				newItem.amount = 0;
				String key = groupName + "," + newItem.name;
				amount += newItem.amount;
				TreeMap items = (TreeMap)attributeSidesSold.get(key);
				if (items == null) {
					items = new TreeMap();
					attributeSidesSold.put(key, items);
				}
				ItemTotal item = (ItemTotal)items.get(newItem.price);
				if (item == null) {
					items.put(newItem.price, newItem);
				} else {
					item.quantity += newItem.quantity;
					item.amount += newItem.amount;
				}				
			}
			// The included count is what is left after default and extra are taken out: a quantity
			// of 4 with 1 default and 2 extra gives 1 included, charged at the addition price.
			if (si.getSelection().getQuantity() - si.getDefaultCount() - si.getExtraCount() != 0) {
				ItemTotal newItem = new ItemTotal();
				newItem.group = groupName;
				newItem.name = (modifiedPrice == null ? "" : modifiedPrice + " ") + si.getSelection().getName() + " (Included)";
				newItem.price = (long)Math.ceil(mi.getMultiplierForCalculation() * si.getSelection().getAdditionPrice());
				newItem.quantity = (si.getSelection().getOrder().getType() == -9 ? -1 : 1) * mi.getAbsoluteQuantity() * (si.getSelection().getQuantity() - si.getExtraCount() - si.getDefaultCount());
				newItem.amount = (si.getSelection().getOrder().getType() == -9 ? -1 : 1) * (long)Math.ceil(mi.getMultiplierForCalculation() * si.getSelection().getAdditionPrice() * newItem.quantity);
				String key = groupName + "," + newItem.name;
				amount += newItem.amount;
				TreeMap items = (TreeMap)attributeSidesSold.get(key);
				if (items == null) {
					items = new TreeMap();
					attributeSidesSold.put(key, items);
				}
				ItemTotal item = (ItemTotal)items.get(newItem.price);
				if (item == null) {
					items.put(newItem.price, newItem);
				} else {
					item.quantity += newItem.quantity;
					item.amount += newItem.amount;
				}				
			}
			if (si.getExtraCount() != 0) {
				ItemTotal newItem = new ItemTotal();
				newItem.group = groupName;
				newItem.name = (modifiedPrice == null ? "" : modifiedPrice + " ") + si.getSelection().getName() + " (Extra)";
				newItem.price = (long)Math.ceil(mi.getMultiplierForCalculation() * si.getSelection().getPrice());
				newItem.quantity = (si.getSelection().getOrder().getType() == -9 ? -1 : 1) * mi.getAbsoluteQuantity() * si.getExtraCount();
				newItem.amount = (si.getSelection().getOrder().getType() == -9 ? -1 : 1) * (long)Math.ceil(mi.getMultiplierForCalculation() * si.getSelection().getPrice() * newItem.quantity);
				String key = groupName + "," + newItem.name;
				amount += newItem.amount;
				TreeMap items = (TreeMap)attributeSidesSold.get(key);
				if (items == null) {
					items = new TreeMap();
					attributeSidesSold.put(key, items);
				}
				ItemTotal item = (ItemTotal)items.get(newItem.price);
				if (item == null) {
					items.put(newItem.price, newItem);
				} else {
					item.quantity += newItem.quantity;
					item.amount += newItem.amount;
				}				
			}	
			amount += populatePreparationsSold(si.getSelection(), attributeSidePreparationsSold, store);
		}
		return amount;
	}	

	private static long populateAddlIngredientsSold(com.selnoto.MainSelection mi, TreeMap attributeAddlIngredientsSold, Store store) {
		long amount = 0L; 
		for (Iterator iter = mi.getChanges().iterator();iter.hasNext();) {
			Selection.Change ch = (Selection.Change)iter.next();
			// Ingredient changes are grouped under the main selection's recipe group. Quantity is
			// the main quantity times the change quantity.
			RecipeGroup group = mi.getRecipe() == null ? null : (RecipeGroup)store.getRecipeGroup(mi.getRecipe());
			String groupName = group == null ? "Non Grouped" : group.getName();
			String modifiedPrice = mi.getMultiplierToString();
			ItemTotal newItem = new ItemTotal();
			newItem.group = groupName;
			newItem.name = (modifiedPrice == null ? "" : modifiedPrice + " ") + ch.getIngredient().getName();
			newItem.price = (long)Math.ceil(mi.getMultiplierForCalculation() * ch.getCharge());
			newItem.quantity = (mi.getOrder().getType() == -9 ? -1 : 1) * mi.getAbsoluteQuantity() * ch.getQuantity();
			newItem.amount = (mi.getOrder().getType() == -9 ? -1 : 1) * (long)Math.ceil(mi.getMultiplierForCalculation() * ch.getCharge() * mi.getAbsoluteQuantity() * ch.getQuantity());			
			String key = groupName + "," + newItem.name;
			amount += newItem.amount;
			TreeMap items = (TreeMap)attributeAddlIngredientsSold.get(key);
			if (items == null) {
				items = new TreeMap();
				attributeAddlIngredientsSold.put(key, items);
			}
			ItemTotal item = (ItemTotal)items.get(newItem.price);
			if (item == null) {
				items.put(newItem.price, newItem);
			} else {
				item.quantity += newItem.quantity;
				item.amount += newItem.amount;
			}			
		}
		return amount;
	}	

	private static long populatePreparationsSold(Selection mi, TreeMap attributePreparationsSold, Store store) {
		long amount = 0L;
		for (Iterator iter = mi.getPreparationCharges().iterator();iter.hasNext();) {
			Selection.PreparationCharge ch = (Selection.PreparationCharge)iter.next();
			RecipeGroup group = mi.getRecipe() == null ? null : (RecipeGroup)store.getRecipeGroup(mi.getRecipe());
			String groupName = group == null ? "Non Grouped" : group.getName();
			String modifiedPrice = mi.getMultiplierToString();
			ItemTotal newItem = new ItemTotal();
			newItem.group = groupName;
			newItem.name = (modifiedPrice == null ? "" : modifiedPrice + " ") + ch.getPreparation().getName();
			newItem.price = (long)Math.ceil(mi.getMultiplierForCalculation() * ch.getCharge());
			// Each preparation charge counts once per unit of the selection, whatever the number
			// of charges.
			newItem.quantity = (mi.getOrder().getType() == -9 ? -1 : 1) * mi.getAbsoluteQuantity();
			newItem.amount = (mi.getOrder().getType() == -9 ? -1 : 1) * (long)Math.ceil(mi.getMultiplierForCalculation() * ch.getCharge() * mi.getAbsoluteQuantity());			
			String key = groupName + "," + newItem.name;
			amount += newItem.amount;
			TreeMap items = (TreeMap)attributePreparationsSold.get(key);
			if (items == null) {
				items = new TreeMap();
				attributePreparationsSold.put(key, items);
			}
			ItemTotal item = (ItemTotal)items.get(newItem.price);
			if (item == null) {
				items.put(newItem.price, newItem);
			} else {
				item.quantity += newItem.quantity;
				item.amount += newItem.amount;
			}			
		}
		return amount;
	}	

	/**
	 * Return a collection of valid shifts defined per properties
	 */
	public static Vector<Shift> getShifts(com.selnoto.Store store) {
		TreeSet shifts = new TreeSet();
		for (String s : store.getParamKeys("SHIFT_ID_")) {
			String index = store.getParam(s);
			// Shifts missing either a start or an end are skipped. A non-numeric start or end
			// throws NumberFormatException. The result is ordered by start hour.
			if (store.getParam("SHIFT_START_" + index) != null && store.getParam("SHIFT_END_" + index) != null) {
				Shift shift = new Shift();
				shift.name = store.getParam("SHIFT_NAME_" + index);
				shift.start = Integer.parseInt(store.getParam("SHIFT_START_" + index));
				shift.end = Integer.parseInt(store.getParam("SHIFT_END_" + index));
				if (shift.name == null) {
					shift.name = "?";
				}
				shifts.add(shift);
			}
		}  
		return new Vector(shifts);
	}	

	
}
