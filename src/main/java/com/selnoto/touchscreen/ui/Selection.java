/*
 * Turns one order selection from the order model into a flat, map-serializable view record for the
 * touchscreen and kitchen display screens. The full constructor reads names, prices, charges,
 * taxes and flags from the source selection and from its cash-priced and credit-priced
 * counterparts. It then picks a background color from deletion, change, bump and display status.
 * It recurses into a combo's active selections or a main selection's active sides, and the
 * callers' updatedSelections and updatedSelectionGroups lists are shared through the whole tree.
 * read and write carry the same fields through a MappingFactory map so the record can be rebuilt
 * on the other side.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.Announcer;
import com.selnoto.ComboItem;
import com.selnoto.Ingredient;
import com.selnoto.MainSelection;
import com.selnoto.Store;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.rule.Rule;
import com.selnoto.rule.SelectionChargeRule;
import com.selnoto.touchscreen.ComboSelection;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.CustomerOrderTax;
import com.selnoto.touchscreen.DonationSelection;
import com.selnoto.touchscreen.EBeerSelection;
import com.selnoto.touchscreen.KVDControl;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.OrderBackupManager;
import com.selnoto.touchscreen.OverageSelection;
import com.selnoto.touchscreen.PercentageSelection;
import com.selnoto.touchscreen.SacoaSelection;
import com.selnoto.touchscreen.SideSelection;
import com.selnoto.touchscreen.TimeBasedSelection;
import com.selnoto.touchscreen.WineEmotionSelection;
import com.selnoto.touchscreen.rule.XForY;
import com.selnoto.util.ColorUtils;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

/**
 * View-side copy of one order selection, built from a com.selnoto.Selection and carried as a Map
 * through read and write. The nested selections hold a combo's active members or a main
 * selection's active sides.
 */
public class Selection extends MappableAdapter {
    
    /**
     * Source selection's remote id; for a deleted selection it becomes "D", the index in the
     * deleted list, a dash, then the original id.
     */
    protected String remoteId;
    protected String name;
    protected String type;
    protected String comment;
    protected String group;
    /**
     * Display text made of the complimentary name and the negated formatted amount, or null when
     * the selection is not complimentary.
     */
    protected String complimentary;
    /**
     * Name of the order's charge rule when it applies to this selection, otherwise an empty
     * string.
     */
    protected String rule;
    protected String jsonData;
    protected Long item;
    /**
     * Null when the source reference id is -1.
     */
    protected Long refId;
    protected Integer multiplier;
    protected Integer weight;
    protected boolean weightManual;
    protected boolean weighOnly;
    protected boolean weighed;
    protected long menu;
    /**
     * For a selection that belongs to a selection group, this is the group's total quantity rather
     * than the selection's own.
     */
    protected int quantity;
    protected Long price;
    protected Long priceCash;
    protected Long priceCredit;
    /**
     * Primitive, so it defaults to 0; for a side it comes from the parent's side record, and for a
     * grouped selection from the group total.
     */
    protected long charge;
    /**
     * Null when there is no cash order or no matching selection in it; chargeCredit follows the
     * same rule for the credit order.
     */
    protected Long chargeCash;
    protected Long chargeCredit;
    /**
     * Zero for anything that is not a MainSelection, unless a selection-group total replaces it.
     */
    protected long tax;
    protected Long taxCash;
    protected Long taxCredit;
    protected Integer seat;
    protected Integer course;
    /**
     * Tri-state: null means the constructor decided nothing, because fire-hold is off or the
     * backed-up copy exists and is not held.
     */
    protected Boolean hold;
    protected String fontColor;
    protected String backgroundColor;
    /**
     * Status of the most relevant authorization request for this selection, picked by the
     * precedence in the constructor, or null if none matches.
     */
    protected Integer authRequestStatus;
    protected Date created;
    protected boolean loyaltyRedemption;
    /**
     * True for system and loyalty-redemption selections and for the specific selection subtypes
     * listed in the constructor.
     */
    protected boolean singleSelect;
    protected ArrayList<Preparation> preparations;
    protected ArrayList<Long> preparationGroups;
    protected ArrayList<Selection> selections;
    protected ArrayList<String> taxExempt;
    protected ArrayList<ChangedIngredient> changedIngredients;

    /**
     * Leaves every field at its default so that read can fill it from a map.
     */
    public Selection() {
    }
    
    /**
     * Delegates to the full constructor with no remote-id set and no deleted-selection list.
     */
    public Selection(Store store, CustomerOrder cashCustomerOrder, CustomerOrder creditCustomerOrder, OrderBackupManager manager, com.selnoto.Selection selection, ArrayList<com.selnoto.Selection> updatedSelections, ArrayList<String> updatedSelectionGroups, boolean getSeat, boolean getCourse, Announcer announcer) {
        this(store, cashCustomerOrder, creditCustomerOrder, manager, selection, updatedSelections, updatedSelectionGroups, true, true, announcer, null, null);
    }
    
    /**
     * Builds the view from selection and recursively builds child views; every selection that
     * counts as updated is appended to updatedSelections, and group remote ids are appended to
     * updatedSelectionGroups. Both lists must therefore be non-null whenever manager has an order
     * set.
     */
    public Selection(Store store, CustomerOrder cashCustomerOrder, CustomerOrder creditCustomerOrder, OrderBackupManager manager, com.selnoto.Selection selection, ArrayList<com.selnoto.Selection> updatedSelections, ArrayList<String> updatedSelectionGroups, boolean getSeat, boolean getCourse, Announcer announcer, TreeSet<String> selectionRemoteIds, Vector<com.selnoto.Selection> deletedSelections) {
        // The same selection is looked up by remote id in the cash and credit versions of the
        // order so that their charges and taxes can be shown next to the base values.
        com.selnoto.Selection cashSelection = cashCustomerOrder == null ? null : cashCustomerOrder.getSelection(selection.getRemoteId(), true);
        com.selnoto.Selection creditSelection = creditCustomerOrder == null ? null : creditCustomerOrder.getSelection(selection.getRemoteId(), true);
        ResourceBundle bundle = ResourceBundle.getInstance();
        // The changed-item highlight comes from the store parameter when it is set, otherwise from
        // a fixed default; the hex string below is kept in step with it.
        int color = store.getParam("CHANGED_ITEM_BACKGROUND_COLOR") == null ? 16777164 : ColorUtils.getFromHexName(store.getParam("CHANGED_ITEM_BACKGROUND_COLOR"));
        String hexColor = store.getParam("CHANGED_ITEM_BACKGROUND_COLOR") == null ? ColorUtils.getHexName(16777164) : store.getParam("CHANGED_ITEM_BACKGROUND_COLOR");
        boolean isMainSelection = selection instanceof MainSelection;
        Rule chargeRule = isMainSelection ? ((MainSelection)selection).getOrder().getSelectionChargeRule((MainSelection)selection) : null;
        com.selnoto.Item i = selection.getItem(store, false, false);
        boolean bumped = false;
        if (announcer != null) {
            // Announcer status 4 or 5 marks the selection as bumped, which later darkens its
            // highlight or gives it the bumped color.
            int status = selection.getAnnouncerStatus(store, announcer);
            bumped = status == 5 || status == 4;
        }
        remoteId = selection.getRemoteId();
        // Without an announcer the plain name is used; with one, a selection whose recipe has the
        // same name shows the recipe's announcer name instead.
        name = announcer == null ? selection.getName() : selection.getRecipe() != null && selection.getRecipe().getName().equals(selection.getName()) ? selection.getRecipe().getAnnouncerName() : selection.getName();
        type = selection.getClass().getName();
        comment = selection.getDescription();
        group = isMainSelection ? CustomerOrder.getGroupName(store, (MainSelection)selection) : null;
        complimentary = selection.isComplimentary() ? selection.getComplimentaryName() + " (-" + Formatter.formatAmount(selection.getComplimentaryAmount()) + ")" : null;
        // The rule name is shown when the rule is an XForY that groups items or when the rule
        // reports itself applied to this selection.
        rule = chargeRule != null && (chargeRule instanceof XForY && ((XForY)chargeRule).isGroupItems() || ((SelectionChargeRule)chargeRule).isApplied(selection)) ? 
               chargeRule.getName() : "";
        jsonData = selection.getJsonData();
        item = i == null ? null : i.getId();
        refId = selection.getRefId() == -1L ? null : selection.getRefId();
        multiplier = selection.getMultiplier();
        weighOnly = selection.isWeighOnly(store);
        weighed = selection.usesScale(store);
        menu = selection.getMenuId();
        // Grouped selections report the quantity of the whole group so that the group is displayed
        // as one line.
        quantity = selection.hasSelectionGroupRemoteId() ? selection.getOrder().getSelectionGroupQuantity(selection.getSelectionGroupRemoteId()) : selection.getQuantity();
        price = selection.getPrice();
        priceCash = selection.getPriceCash();
        priceCredit = selection.getPriceCredit();
        charge = selection.getCharge();
        chargeCash = cashSelection == null ? null : cashSelection.getCharge();
        chargeCredit = creditSelection == null ? null : creditSelection.getCharge();
        tax = isMainSelection ? ((MainSelection)selection).getTax() : 0;
        taxCash = cashSelection == null || !(cashSelection instanceof MainSelection) ? null : ((MainSelection)cashSelection).getTax();
        taxCredit = creditSelection == null || !(creditSelection instanceof MainSelection) ? null : ((MainSelection)creditSelection).getTax();
        created = new Date(selection.getLocalCreated());
        loyaltyRedemption = selection.isLoyaltyRedemption();
        singleSelect = selection.isSystemSelection() || selection.isLoyaltyRedemption() || 
                       selection instanceof EBeerSelection || selection instanceof WineEmotionSelection || 
                       selection instanceof PercentageSelection || selection instanceof DonationSelection || 
                       selection instanceof OverageSelection || selection instanceof SacoaSelection;
        // With an announcer, a combo shows its combo item's announcer name, which replaces the
        // name chosen above when the combo item exists.
        if (selection instanceof ComboSelection && announcer != null) {
            ComboItem comboItem = ((ComboSelection)selection).getComboItem();
            if (comboItem != null) {
                name = comboItem.getAnnouncerName();
            }
        } else if (selection instanceof SideSelection) {
            SideSelection side = (SideSelection) selection;
            MainSelection mainSelection = (MainSelection) side.getParent();
            // A side's charge is read from the parent's side entry rather than from the selection
            // itself; the cash and credit charges are looked up the same way in their own parents.
            charge = mainSelection == null ? 0 : mainSelection.getSide(selection).getCharge();
            chargeCash = mainSelection == null || cashSelection == null ? null : ((MainSelection)cashSelection.getParent()).getSide(cashSelection).getCharge();
            chargeCredit = mainSelection == null || creditSelection == null ? null : ((MainSelection)creditSelection.getParent()).getSide(creditSelection).getCharge();
        }
        // Hold is only filled in when the fire-hold module is enabled: true if the selection is
        // held, false if it is not held and its backup copy is missing or was held.
        if (Boolean.parseBoolean(Manager.getStore().getParam("MODULE_FIRE_HOLD"))) {
            if (selection.isHold()) {
                hold = true;
            } else if (manager != null && manager.isOrderSet()) {
                com.selnoto.Selection backedUpSelection = manager.getBackupOrderSelection(selection);
                if (backedUpSelection == null || backedUpSelection.isHold()) {
                    hold = false;
                }
            }
        }
        if (getSeat) {
            seat = selection.getSeat();
        }
        if (getCourse) {
            course = selection.getCourse();
        }
        // Deleted selections get a prefixed remote id and the removed color, and they skip the
        // update and status coloring below.
        if (Order.deletedContains(deletedSelections, selection)) {
            setRemoteId("D" + Order.deletedIndexOf(deletedSelections, selection) + "-" + getRemoteId());
            setBackgroundColor(ColorUtils.getHexName(CustomerOrder.COLOR_REMOVED));
        } else {
            if (manager != null && manager.isOrderSet()) {
                // A selection counts as updated when the backup manager reports a change for it,
                // or, if it is in a selection group, for any member of that group.
                boolean updated = manager.isUpdated(selection, true, true, true, true, true, true, true, true, true);
                Integer statusIndex = announcer == null ? null : selection.getDependentAnnouncerStatus(store, announcer);
                if (!updated && selection.hasSelectionGroupRemoteId()) {
                    Vector<MainSelection> groupMembers = selection.getOrder().getSelectionGroup(selection.getSelectionGroupRemoteId());
                    if (groupMembers != null) {
                        // The group id is recorded only once, and only when the selection itself
                        // was not updated.
                        if (!updatedSelectionGroups.contains(selection.getSelectionGroupRemoteId())) {
                            updatedSelectionGroups.add(selection.getSelectionGroupRemoteId());
                        }
                        for (MainSelection groupMember : groupMembers) {
                            if (manager.isUpdated(groupMember, true, true, true, true, true, true, true, true, true)) {
                                updated = true;
                                break;
                            }
                        }
                    }
                }
                // An updated selection is appended to the shared list and gets the change
                // highlight or the display status color.
                if (updated) {
                    updatedSelections.add(selection);
                    setUpdatedSelectionBackgroundColor(bumped, color, statusIndex);
                } else {
                    if (selection.hasSelectionGroupRemoteId()) {
                        Vector<MainSelection> groupMembers = selection.getOrder().getSelectionGroup(selection.getSelectionGroupRemoteId());
                        if (groupMembers != null) {
                            for (Enumeration<MainSelection> elements = groupMembers.elements() ; elements.hasMoreElements() && !updated ;) {
                                MainSelection groupMember = elements.nextElement();                
                                updated = manager.isUpdated(groupMember, true, true, true, true, true, true, true, true, true);
                            } 
                        }
                    }
                    if (updated) {
                        updatedSelections.add(selection);
                        setUpdatedSelectionBackgroundColor(bumped, color, statusIndex);
                    } else {
                        // An unchanged selection gets the bumped color if bumped; otherwise it
                        // gets the display status color when a status exists and is not 1, and
                        // keeps no background when the status is 1 or null.
                        if (bumped) {
                            setBackgroundColor(CustomerOrder.COLOR_BUMPED);
                        } else if (statusIndex != null && statusIndex != 1) {
                            setBackgroundColor(bumped, KVDControl.getColor(statusIndex));
                        }
                    }
                }
            }
        }
        // Group totals are written after the per-selection values and the side charge, so for a
        // grouped selection they replace quantity, charge and tax, including the cash and credit
        // variants.
        if (selection.hasSelectionGroupRemoteId()) {
            Vector<MainSelection> groupMembers = selection.getOrder().getSelectionGroup(selection.getSelectionGroupRemoteId());
            if (groupMembers != null) {
                quantity = selection.getOrder().getSelectionGroupQuantity(selection.getSelectionGroupRemoteId());
                charge = selection.getOrder().getSelectionGroupCharge(selection.getSelectionGroupRemoteId());
                chargeCash = cashSelection == null ? null : cashSelection.getOrder().getSelectionGroupCharge(cashSelection.getSelectionGroupRemoteId());
                chargeCredit = creditSelection == null ? null : creditSelection.getOrder().getSelectionGroupCharge(creditSelection.getSelectionGroupRemoteId());
                tax = selection.getOrder().getSelectionGroupTax(selection.getSelectionGroupRemoteId());
                taxCash = cashSelection == null ? null : cashSelection.getOrder().getSelectionGroupTax(cashSelection.getSelectionGroupRemoteId());
                taxCredit = creditSelection == null ? null : creditSelection.getOrder().getSelectionGroupTax(creditSelection.getSelectionGroupRemoteId());
            }
        }
        // Unfinalized time-based and Sacoa selections get the unfinalized color, which replaces
        // any deleted, changed or status color chosen above.
        if (selection instanceof TimeBasedSelection && !((TimeBasedSelection)selection).isFinalized()) {
            setBackgroundColor(ColorUtils.getHexName(CustomerOrder.COLOR_UNFINALIZED));
        } else if (selection instanceof SacoaSelection && !((SacoaSelection)selection).isFinalized()) {
            setBackgroundColor(ColorUtils.getHexName(CustomerOrder.COLOR_UNFINALIZED));
        }
        // Scans the auth requests of the whole order and keeps those whose SELECTION_REMOTE_ID
        // equals this selection's remote id.
        for (Enumeration elements = Manager.getStore().getAuthRequests("ORDER_REMOTE_ID", selection.getOrder().getRemoteId()) ; elements.hasMoreElements() ; ) {
            com.selnoto.touchscreen.AuthRequest authRequest = (com.selnoto.touchscreen.AuthRequest) elements.nextElement();
            String authRequestSelectionRemoteId = authRequest.getParam("SELECTION_REMOTE_ID");
            // The first match sets the status; after that, a later match replaces it only when its
            // status is -1, or when it is -2 and the current one is 0. For matches with statuses
            // 0, -2 and 3 in that order the result is -2.
            if (authRequestSelectionRemoteId != null && authRequestSelectionRemoteId.equals(selection.getRemoteId()) && 
                    (authRequestStatus == null || authRequest.getStatus() == -1 || 
                     (authRequest.getStatus() == -2 && authRequestStatus == 0))) {
                authRequestStatus = authRequest.getStatus();
            }
        }
        // The list is created lazily, so it stays null when there are no preparations and write
        // then leaves the key out.
        for (com.selnoto.Preparation preparation : selection.getPreparations()) {
            if (preparations == null) {
                preparations = new ArrayList<Preparation>();
            }
            preparations.add(new Preparation(selection, cashSelection, creditSelection, preparation, announcer));
        }
        // Children are built with the same arguments, so their updates land in the same shared
        // lists and they are colored by the same rules.
        if (selection instanceof com.selnoto.ComboSelection) {
            com.selnoto.ComboSelection comboSelection = (com.selnoto.ComboSelection) selection;
            for (MainSelection activeSelection : comboSelection.getActiveSelections()) {
                if (selections == null) {
                    selections = new ArrayList<Selection>();
                }
                selections.add(new Selection(store, cashCustomerOrder, creditCustomerOrder, manager, activeSelection, updatedSelections, updatedSelectionGroups, getSeat, getCourse, announcer, selectionRemoteIds, deletedSelections));
            }
        } else if (isMainSelection) {
            for (MainSelection.Side side : ((MainSelection)selection).getActiveSides()) {
                if (selections == null) {
                    selections = new ArrayList<Selection>();
                }
                selections.add(new Selection(store, cashCustomerOrder, creditCustomerOrder, manager, side.getSelection(), updatedSelections, updatedSelectionGroups, getSeat, getCourse, announcer, selectionRemoteIds, deletedSelections));
            }
        }
        if (isMainSelection) {
            // Each tax exemption becomes a localized label followed by the tax name in
            // parentheses.
            for (Enumeration e = ((MainSelection)selection).getExemptions(); e.hasMoreElements();) {
                CustomerOrderTax tax = (CustomerOrderTax) e.nextElement();
                if (taxExempt == null) {
                    taxExempt = new ArrayList<String>();
                }
                taxExempt.add(bundle.getString("TAX_EXEMPTION") + " (" + tax.getName() + ")");
            }
        }
        for (Ingredient ingredient : selection.getChangedIngredients()) {
            // Only ingredients with a nonzero change type are listed; each entry also gets the
            // recipe that the selection returns for that ingredient.
            if (selection.getChangeType(ingredient) != 0) {
                if (changedIngredients == null) {
                    changedIngredients = new ArrayList<ChangedIngredient>();
                }
                changedIngredients.add(new ChangedIngredient(store, selection, cashSelection, creditSelection, ingredient, selection.getRecipe(ingredient), announcer));
            }
        } 
    }    
    
    /**
     * Uses the configured changed-item color when the display status is null or 1, otherwise the
     * display's color for that status; either way it is blended if the selection is bumped.
     */
    private void setUpdatedSelectionBackgroundColor(boolean bumped, int color, Integer statusIndex) {
        if (statusIndex == null || statusIndex == 1) {
            setBackgroundColor(bumped, color);
        } else {
            setBackgroundColor(bumped, KVDControl.getColor(statusIndex));
        }
    }
    
    /**
     * A bumped selection's color is mixed with the bumped color through ColorUtils.blend with a
     * weight of 0.3; otherwise the color is used unchanged.
     */
    private void setBackgroundColor(boolean bumped, int color) {
        int colorToSet = bumped ? ColorUtils.blend(color, CustomerOrder.COLOR_BUMPED, 0.3) : color;
        setBackgroundColor(colorToSet);
    }
    
    /**
     * Converts the int color to the hex string that is stored and serialized.
     */
    private void setBackgroundColor(int color) {
        setBackgroundColor(ColorUtils.getHexName(color));
    }

    @Override
    public void read(MappingFactory f, Map map) throws Exception {
        super.read(f, map);
        setRemoteId(f.getString(map, "remoteId"));
        setName(f.getString(map, "name"));
        setType(f.getString(map, "type"));
        setComment(f.getString(map, "comment"));
        setGroup(f.getString(map, "group"));
        setComplimentary(f.getString(map, "complimentary"));
        setRule(f.getString(map, "rule"));
        setJsonData(f.getString(map, "jsonData"));
        setItem(f.getLong(map, "item"));
        setRefId(f.getLong(map, "refId"));
        setPrice(f.getLong(map, "price"));
        setPriceCash(f.getLong(map, "priceCash"));
        setPriceCredit(f.getLong(map, "priceCredit"));
        setMultiplier(f.getInteger(map, "multiplier"));
        setWeight(f.getInteger(map, "weight"));
        setWeightManual(f.getBoolean(map, "weightManual"));
        setWeighOnly(f.getBoolean(map, "weighOnly"));
        setWeighed(f.getBoolean(map, "weighed"));
        setMenu(f.getLong(map, "menu"));
        setQuantity(f.getInteger(map, "quantity"));
        setSeat(f.getInteger(map, "seat"));
        setCourse(f.getInteger(map, "course"));
        setFontColor(f.getString(map, "fontColor"));
        setBackgroundColor(f.getString(map, "backgroundColor"));
        setAuthRequestStatus(f.getInteger(map, "authRequestStatus"));
        setLoyaltyRedemption(f.getBoolean(map, "loyaltyRedemption"));        
        setSingleSelect(f.getBoolean(map, "singleSelect"));   
        // charge and tax are primitives, so a missing key leaves the current value, 0 on a fresh
        // object, rather than setting null.
        if (map.get("charge") != null) {
            setCharge(f.getLong(map, "charge"));
        }
        setChargeCash(f.getLong(map, "chargeCash"));
        setChargeCredit(f.getLong(map, "chargeCredit"));
        if (map.get("tax") != null) {
            setTax(f.getLong(map, "tax"));
        }
        setTaxCash(f.getLong(map, "taxCash"));
        setTaxCredit(f.getLong(map, "taxCredit"));
        // hold and created are only set when present, so a missing key keeps null instead of
        // becoming false or a date.
        if (map.get("hold") != null) {
            setHold(f.getBoolean(map, "hold"));
        }
        if (map.get("created") != null) {
            setCreated(f.getDate(map, "created"));
        }
        if (map.get("preparations") != null) {
            ArrayList<Map> preparationsMap = (ArrayList<Map>) map.get("preparations");
            for (Map h : preparationsMap) {
                if (preparations == null) {
                    preparations = new ArrayList<Preparation>();
                }
                preparations.add(f.create(Preparation.class, h));    
            }
        }
        if (map.get("preparationGroups") != null) {
            // Preparation groups travel as strings and are parsed back to Long; a value that is
            // not numeric makes Long.parseLong throw, which aborts the read.
            ArrayList<String> preparationGroupsMap = (ArrayList<String>) map.get("preparationGroups");
            for (String h : preparationGroupsMap) {
                if (preparationGroups == null) {
                    preparationGroups = new ArrayList<Long>();
                }
                preparationGroups.add(Long.parseLong(h));    
            }
        }
        if (map.get("taxExempt") != null) {
            // Copied into a new list, so the map's list and this object do not share the instance.
            setTaxExempt(new ArrayList<String>((List<String>) map.get("taxExempt")));
        }
        if (map.get("changedIngredients") != null) {
            ArrayList<Map> changedIngredientsMap = (ArrayList<Map>) map.get("changedIngredients");
            for (Map h : changedIngredientsMap) {
                if (changedIngredients == null) {
                    changedIngredients = new ArrayList<ChangedIngredient>();
                }
                // Changed ingredients are read into a freshly constructed object, while
                // preparations and nested selections are built through the factory.
                ChangedIngredient changedIngredient = new ChangedIngredient();
                changedIngredient.read(f, h);
                changedIngredients.add(changedIngredient);
            }
        }
        if (map.get("selections") != null) {
            ArrayList<Map> selectionsMap = (ArrayList<Map>) map.get("selections");
            for (Map h : selectionsMap) {
                if (selections == null) {
                    selections = new ArrayList<Selection>();
                }
                // Nested selections are built through the factory from their own maps, so the read
                // recurses to any depth present in the data.
                selections.add(f.create(Selection.class, h));    
            }
        }
    }
    
    @Override
    public Map write(MappingFactory factory, boolean context) {
        Map m = super.write(factory, context);
        factory.put(m, "remoteId", getRemoteId());
        factory.put(m, "name", getName());
        factory.put(m, "type", getType());
        factory.put(m, "comment", getComment());
        factory.put(m, "group", getGroup());
        factory.put(m, "complimentary", getComplimentary());
        factory.put(m, "rule", getRule());
        factory.put(m, "jsonData", getJsonData());
        factory.put(m, "item", getItem());
        factory.put(m, "refId", getRefId());
        factory.put(m, "price", getPrice());
        factory.put(m, "priceCash", getPriceCash());
        factory.put(m, "priceCredit", getPriceCredit());
        factory.put(m, "multiplier", getMultiplier());
        factory.put(m, "weight", getWeight());
        factory.put(m, "weightManual", isWeightManual());
        factory.put(m, "weighOnly", isWeighOnly());
        factory.put(m, "weighed", isWeighed());
        factory.put(m, "menu", getMenu());
        factory.put(m, "quantity", getQuantity());
        factory.put(m, "charge", getCharge());
        factory.put(m, "chargeCash", getChargeCash());
        factory.put(m, "chargeCredit", getChargeCredit());
        factory.put(m, "tax", getTax());
        factory.put(m, "taxCash", getTaxCash());
        factory.put(m, "taxCredit", getTaxCredit());
        factory.put(m, "seat", getSeat());
        factory.put(m, "course", getCourse());
        // May be null, matching the tri-state hold field.
        factory.put(m, "hold", getHold());
        factory.put(m, "fontColor", getFontColor());
        factory.put(m, "backgroundColor", getBackgroundColor());
        factory.put(m, "authRequestStatus", getAuthRequestStatus());
        factory.put(m, "created", getCreated());
        factory.put(m, "loyaltyRedemption", isLoyaltyRedemption());
        factory.put(m, "singleSelect", isSingleSelect());
        if (preparations != null && !preparations.isEmpty()) {
            ArrayList<Map> list = new ArrayList<Map>();
            m.put("preparations", list);
            for (Preparation preparation : preparations) {
                list.add(preparation.write(factory, context));
            }
        }        
        if (preparationGroups != null && !preparationGroups.isEmpty()) {
            ArrayList<String> list = new ArrayList<String>();
            m.put("preparationGroups", list);
            for (Long preparationGroup : preparationGroups) {
                list.add(preparationGroup.toString());
            }
        }
        if (selections != null && !selections.isEmpty()) {
            ArrayList<Map> list = new ArrayList<Map>();
            m.put("selections", list);
            for (Selection selection : selections) {
                list.add(selection.write(factory, context));
            }
        }
        if (taxExempt != null && !taxExempt.isEmpty()) {
            // The field's own list is placed in the map, so later changes to it show up in the
            // map.
            m.put("taxExempt", taxExempt);
        }
        if (changedIngredients != null && !changedIngredients.isEmpty()) {
            ArrayList<Map> list = new ArrayList<Map>();
            m.put("changedIngredients", list);
            for (ChangedIngredient changedIngredient : changedIngredients) {
                list.add(changedIngredient.write(factory, context));
            }
        }
        return m;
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getComment() {
        return comment;
    }

    /**
     * Splits the comment on newlines for line-by-line display; returns null when there is no
     * comment.
     */
    public List<String> getComments() {
        return comment == null ? null : StringUtils.split(comment, "\n");
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getComplimentary() {
        return complimentary;
    }

    public void setComplimentary(String complimentary) {
        this.complimentary = complimentary;
    }

    public String getRule() {
        return rule;
    }

    public void setRule(String rule) {
        this.rule = rule;
    }

    public String getJsonData() {
        return jsonData;
    }

    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }

    public Long getItem() {
        return item;
    }

    public void setItem(Long item) {
        this.item = item;
    }

    public Long getRefId() {
        return refId;
    }

    public void setRefId(Long refId) {
        this.refId = refId;
    }

    public Long getPrice() {
        return price;
    }

    public void setPrice(Long price) {
        this.price = price;
    }

    public Long getPriceCash() {
        return priceCash;
    }

    public void setPriceCash(Long priceCash) {
        this.priceCash = priceCash;
    }

    public Long getPriceCredit() {
        return priceCredit;
    }

    public void setPriceCredit(Long priceCredit) {
        this.priceCredit = priceCredit;
    }

    public Integer getMultiplier() {
        return multiplier;
    }

    public void setMultiplier(Integer multiplier) {
        this.multiplier = multiplier;
    }

    public Integer getWeight() {
        return weight;
    }

    public void setWeight(Integer weight) {
        this.weight = weight;
    }

    public boolean isWeightManual() {
        return weightManual;
    }

    public void setWeightManual(boolean weightManual) {
        this.weightManual = weightManual;
    }

    public void setWeighOnly(boolean weighOnly) {
        this.weighOnly = weighOnly;
    }

    public boolean isWeighOnly() {
        return weighOnly;
    }

    public void setWeighed(boolean weighed) {
        this.weighed = weighed;
    }

    public boolean isWeighed() {
        return weighed;
    }

    public long getMenu() {
        return menu;
    }

    public void setMenu(long menu) {
        this.menu = menu;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public long getCharge() {
        return charge;
    }

    public void setCharge(long charge) {
        this.charge = charge;
    }

    public Long getChargeCash() {
        return chargeCash;
    }

    public void setChargeCash(Long chargeCash) {
        this.chargeCash = chargeCash;
    }

    public Long getChargeCredit() {
        return chargeCredit;
    }

    public void setChargeCredit(Long chargeCredit) {
        this.chargeCredit = chargeCredit;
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

    public Integer getSeat() {
        return seat;
    }

    public void setSeat(Integer seat) {
        this.seat = seat;
    }

    public Integer getCourse() {
        return course;
    }

    public void setCourse(Integer course) {
        this.course = course;
    }

    public Boolean getHold() {
        return hold;
    }

    public void setHold(Boolean hold) {
        this.hold = hold;
    }

    public String getFontColor() {
        return fontColor;
    }

    public void setFontColor(String fontColor) {
        this.fontColor = fontColor;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public Integer getAuthRequestStatus() {
        return authRequestStatus;
    }

    public void setAuthRequestStatus(Integer authRequestStatus) {
        this.authRequestStatus = authRequestStatus;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public ArrayList<Preparation> getPreparations() {
        return preparations;
    }

    public void setPreparations(ArrayList<Preparation> preparations) {
        this.preparations = preparations;
    }

    public ArrayList<Long> getPreparationGroups() {
        return preparationGroups;
    }

    public void setPreparationGroups(ArrayList<Long> preparationGroups) {
        this.preparationGroups = preparationGroups;
    }

    public ArrayList<ChangedIngredient> getChangedIngredients() {
        return changedIngredients;
    }

    public ArrayList<Selection> getSelections() {
        return selections;
    }

    public void setSelections(ArrayList<Selection> selections) {
        this.selections = selections;
    }

    public ArrayList<String> getTaxExempt() {
        return taxExempt;
    }

    public void setTaxExempt(ArrayList<String> taxExempt) {
        this.taxExempt = taxExempt;
    }

    public boolean isSingleSelect() {
        return singleSelect;
    }

    public void setSingleSelect(boolean singleSelect) {
        this.singleSelect = singleSelect;
    }

    public boolean isLoyaltyRedemption() {
        return loyaltyRedemption;
    }

    public void setLoyaltyRedemption(boolean loyaltyRedemption) {
        this.loyaltyRedemption = loyaltyRedemption;
    }
    
}
