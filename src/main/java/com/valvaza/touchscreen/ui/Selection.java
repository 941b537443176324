/*
 * Turns one domain order line (com.valvaza.Selection) into a flat, map-serialisable display record
 * and restores that record from a map. The main constructor reads the line's name, pricing, seat,
 * course, hold state and authorisation status. It works out a background colour from deletion,
 * changes against the backup order, bumped state and announcer status. It then builds child
 * records for combo subselections or sides by calling itself recursively, and adds preparations,
 * tax-exemption labels and changed ingredients. Changed lines and selection-group ids are appended
 * to lists the caller supplies, and the same lists are shared by every level of the recursion.
 * read and write use the same keys, and write leaves out list keys whose list is null or empty.
 */
package com.valvaza.touchscreen.ui;

import com.torberix.db.MappableAdapter;
import com.torberix.db.MappingFactory;
import com.torberix.util.ColorUtils;
import com.torberix.util.Formatter;
import com.torberix.util.ResourceBundle;
import com.valvaza.Announcer;
import com.valvaza.ComboItem;
import com.valvaza.Ingredient;
import com.valvaza.MainSelection;
import com.valvaza.Store;
import com.valvaza.rule.Rule;
import com.valvaza.rule.SelectionChargeRule;
import com.valvaza.touchscreen.ComboSelection;
import com.valvaza.touchscreen.CustomerOrder;
import com.valvaza.touchscreen.CustomerOrderTax;
import com.valvaza.touchscreen.DonationSelection;
import com.valvaza.touchscreen.EBeerSelection;
import com.valvaza.touchscreen.KVDControl;
import com.valvaza.touchscreen.Manager;
import com.valvaza.touchscreen.OrderBackupManager;
import com.valvaza.touchscreen.OverageSelection;
import com.valvaza.touchscreen.PercentageSelection;
import com.valvaza.touchscreen.SacoaSelection;
import com.valvaza.touchscreen.SideSelection;
import com.valvaza.touchscreen.TimeBasedSelection;
import com.valvaza.touchscreen.WineEmotionSelection;
import com.valvaza.touchscreen.rule.XForY;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Display record for one order line plus its nested child lines, stored through the
 * MappableAdapter map mapping.
 */
public class Selection extends MappableAdapter {
    /**
     * For a deleted line the constructor rewrites this as "D" plus the deleted index plus "-" plus
     * the domain remote id.
     */
    protected String remoteId;
    protected String name;
    protected String type;
    protected String comment;
    protected String group;
    protected String complimentary;
    /**
     * Name of the charge rule shown with the line, or an empty string when no rule applies; the
     * constructor never leaves it null.
     */
    protected String rule;
    protected Long item;
    protected Long refId;
    /**
     * Copied straight from the domain selection; charge holds the line's own or group total, so it
     * can differ from this value.
     */
    protected Long price;
    protected Integer multiplier;
    protected Integer weight;
    protected boolean weightManual;
    protected boolean weighOnly;

    protected long menu;
    protected int quantity;
    protected long charge;
    protected long tax;
    /**
     * Seat, course and hold are nullable; the constructor leaves them null unless the matching
     * flag or condition sets them.
     */
    protected Integer seat;
    protected Integer course;
    protected Boolean hold;
    /**
     * Colours are kept as hex-name strings produced by ColorUtils.getHexName.
     */
    protected String fontColor;
    protected String backgroundColor;
    /**
     * Status of the authorisation request chosen for this line, or null if no request names its
     * remote id.
     */
    protected Integer authRequestStatus;
    protected Date created;
    protected boolean loyaltyRedemption;
    /**
     * True for system, loyalty-redemption and the specialised selection types listed in the
     * constructor.
     */
    protected boolean singleSelect;

    /**
     * These lists are created lazily on first add, so an empty source leaves them null rather than
     * empty.
     */
    protected ArrayList<Preparation> preparations;
    protected ArrayList<Long> preparationGroups;
    protected ArrayList<ChangedIngredient> changedIngredients;
    protected ArrayList<Selection> selections;
    protected ArrayList<String> taxExempt;

    /**
     * Empty record meant to be filled through read.
     */
    public Selection() {
        super();
    }

    /**
     * Always passes true for both seat and course initialisation, whatever flags it receives, and
     * passes null for changed options and deleted selections.
     */
    public Selection(Store store, OrderBackupManager backupManager, com.valvaza.Selection selection, ArrayList<com.valvaza.Selection> updatedSelections, ArrayList<String> updatedSelectionGroupIds, boolean initializeSeat, boolean initializeCourse, Announcer announcer) {
        this(store, backupManager, selection, updatedSelections, updatedSelectionGroupIds, true, true, announcer, null, null);
    }

    /**
     * updatedSelections and updatedSelectionGroupIds are output lists: this constructor and every
     * recursive child call add to them. changedOptions is only handed on to children.
     * orderBackupManager and announcer may be null, which turns off change colouring and announcer
     * names and colours.
     */
    public Selection(Store store, OrderBackupManager orderBackupManager, com.valvaza.Selection selection, ArrayList<com.valvaza.Selection> updatedSelections, ArrayList<String> updatedSelectionGroupIds, boolean initializeSeat, boolean initializeCourse, Announcer announcer, TreeSet<String> changedOptions, Vector<com.valvaza.Selection> deletedSelections) {
        ResourceBundle localization = ResourceBundle.getInstance();

        // Configured changed-line colour as an int, used for blending; without the store parameter
        // it falls back to 0xFFFFCC.
        int changedIngredientColor = store.getParam("CHANGED_ITEM_BACKGROUND_COLOR") == null ? 0xFFFFCC : ColorUtils.getFromHexName(store.getParam("CHANGED_ITEM_BACKGROUND_COLOR"));
        String changedIngredientColorHex = store.getParam("CHANGED_ITEM_BACKGROUND_COLOR") == null ? ColorUtils.getHexName(0xFFFFCC) : store.getParam("CHANGED_ITEM_BACKGROUND_COLOR");

        // Only main selections can carry a selection charge rule; all other kinds get null here.
        Rule rule = selection instanceof MainSelection ? selection.getOrder().getSelectionChargeRule((MainSelection) selection) : null;
        com.valvaza.Item itemProduct = selection.getItem(store, false, false);
        boolean bumped = false;

        // bumped stays false when there is no announcer, so no bumped colouring or blending
        // happens.
        if (null != announcer) {
            int announcerStatus = selection.getAnnouncerStatus(store, announcer);
            // announcer statuses 5 and 4 count as bumped
            bumped = 5 == announcerStatus || 4 == announcerStatus;
        }

        remoteId = selection.getRemoteId();
        // With an announcer the recipe's announcer name is preferred, falling back to the plain
        // name when there is no recipe.
        name = null == announcer ? selection.getName() : (null == selection.getRecipe() ? selection.getName() : selection.getRecipe().getAnnouncerName());
        type = selection.getClass().getName();
        comment = selection.getDescription();
        group = selection instanceof MainSelection ? CustomerOrder.getGroupName(store, (MainSelection) selection) : null;
        // Builds a label such as "Manager (-2.50)" when the complimentary name is "Manager" and
        // formatAmount gives "2.50"; it is null when the line is not complimentary.
        complimentary = selection.isComplimentary() ? selection.getComplimentaryName() + " (-" + Formatter.formatAmount(selection.getComplimentaryAmount()) + ")" : null;
        // Because && binds tighter than ||, the rule name is used when the rule is an XForY that
        // groups items, or when the rule reports itself applied to this selection.
        this.rule = rule != null && (rule instanceof XForY && ((XForY) rule).isGroupItems() || ((SelectionChargeRule) rule).isApplied(selection)) ? rule.getName() : "";
        item = null == itemProduct ? null : itemProduct.getId();
        // The domain uses -1 for "no reference"; that is stored as null.
        refId = -1 == selection.getRefId() ? null : selection.getRefId();
        multiplier = selection.getMultiplier();
        weighOnly = selection.isWeighOnly(store);
        menu = selection.getMenuId();
        // A line in a selection group shows the whole group's quantity, not its own.
        quantity = selection.hasSelectionGroupRemoteId() ? selection.getOrder().getSelectionGroupQuantity(selection.getSelectionGroupRemoteId()) : selection.getQuantity();
        price = selection.getPrice();
        charge = selection.getCharge();
        // Tax is tracked only on main selections; other kinds show 0.
        tax = selection instanceof MainSelection ? ((MainSelection) selection).getTax() : 0;
        this.created = new Date(selection.getLocalCreated());
        loyaltyRedemption = selection.isLoyaltyRedemption();
        // Any one of these conditions is enough to mark the line single-select.
        singleSelect = selection.isSystemSelection() || selection.isLoyaltyRedemption() || selection instanceof EBeerSelection || selection instanceof WineEmotionSelection || selection instanceof PercentageSelection || selection instanceof DonationSelection || selection instanceof OverageSelection || selection instanceof SacoaSelection;

        // Uses the touchscreen ComboSelection type. With an announcer, the combo item's announcer
        // name overrides the name set above when a combo item exists.
        if (selection instanceof ComboSelection && null != announcer) {
            ComboItem comboItem = ((ComboSelection) selection).getComboItem();
            if (comboItem != null) {
                name = comboItem.getAnnouncerName();
            }
        } else if (selection instanceof SideSelection) {
            // A side shows the charge stored on its parent's side entry, or 0 when it has no
            // parent.
            MainSelection mainSelection = (MainSelection) selection.getParent();
            charge = mainSelection == null ? 0 : mainSelection.getSide(selection).getCharge();
        }

        // Hold is filled only when the fire/hold module is on in the global Manager store, not the
        // store argument. Held lines get true. Unheld lines get false only when a backup order
        // exists and the backup copy is missing or was held, so the line is new or has just been
        // released. Otherwise hold stays null.
        if (Boolean.parseBoolean(Manager.getStore().getParam("MODULE_FIRE_HOLD"))) {
            if (selection.isHold()) {
                hold = true;
            } else if (null != orderBackupManager && orderBackupManager.isOrderSet()) {
                com.valvaza.Selection backupSelection = orderBackupManager.getBackupOrderSelection(selection);
                if ((null == backupSelection || backupSelection.isHold())) {
                    hold = false;
                }
            }
        }

        // Seat and course are copied only on request; otherwise they stay null and are written as
        // such.
        if (initializeSeat) {
            seat = selection.getSeat();
        }

        if (initializeCourse) {
            course = selection.getCourse();
        }

        // Deleted lines take priority: they get the "D<index>-" id prefix and the removed colour,
        // and skip all update checks. For example, index 2 and id "abc" give "D2-abc".
        if (Order.deletedContains(deletedSelections, selection)) {
            setRemoteId("D" + Order.deletedIndexOf(deletedSelections, selection) + "-" + getRemoteId());
            setBackgroundColor(ColorUtils.getHexName(CustomerOrder.COLOR_REMOVED));
        } else if ((null != orderBackupManager && orderBackupManager.isOrderSet())) {
            // Every comparison flag is enabled, so any difference the backup manager checks marks
            // the line updated.
            boolean updated = orderBackupManager.isUpdated(selection, true, true, true, true, true, true, true, true, true);
            // Announcer status of the line's dependents, used below to colour lines whose
            // dependents have a status other than 1.
            Integer ingredientUpdatedAnnouncerStatus = null == announcer ? null : selection.getDependentAnnouncerStatus(store, announcer);

            // For an unchanged grouped line, this records the group id and swaps quantity, charge
            // and tax for group totals. It then marks the line updated if any group member
            // changed. Each grouped line visited adds its group id, so the list can hold
            // duplicates.
            if (!updated && selection.hasSelectionGroupRemoteId()) {
                Vector<MainSelection> selectionGroup = selection.getOrder().getSelectionGroup(selection.getSelectionGroupRemoteId());
                if (null != selectionGroup) {
                    updatedSelectionGroupIds.add(selection.getSelectionGroupRemoteId());
                    quantity = selection.getOrder().getSelectionGroupQuantity(selection.getSelectionGroupRemoteId());
                    charge = selection.getOrder().getSelectionGroupCharge(selection.getSelectionGroupRemoteId());
                    tax = selection.getOrder().getSelectionGroupTax(selection.getSelectionGroupRemoteId());

                    for (MainSelection groupSelection : selectionGroup) {
                        if (orderBackupManager.isUpdated(groupSelection, true, true, true, true, true, true, true, true, true)) {
                            updated = true;
                            break;
                        }
                    }
                }
            }

            // Updated lines are reported to the caller and coloured as changed, mixed with the
            // bumped colour when bumped.
            if (updated) {
                updatedSelections.add(selection);
                setUpdatedSelectionBackgroundColor(bumped, changedIngredientColor, ingredientUpdatedAnnouncerStatus);
            } else {
                // Checks the group members again, stopping at the first updated one, before
                // falling back to bumped or status colouring.
                if (selection.hasSelectionGroupRemoteId()) {
                    Vector<MainSelection> selectionGroup = selection.getOrder().getSelectionGroup(selection.getSelectionGroupRemoteId());

                    if (null != selectionGroup) {
                        Enumeration<MainSelection> groupSelections = selectionGroup.elements();
                        while (groupSelections.hasMoreElements() && !updated) {
                            updated = orderBackupManager.isUpdated(groupSelections.nextElement(), true, true, true, true, true, true, true, true, true);
                        }
                    }
                }

                if (updated) {
                    updatedSelections.add(selection);
                    setUpdatedSelectionBackgroundColor(bumped, changedIngredientColor, ingredientUpdatedAnnouncerStatus);
                } else if (bumped) {
                    setBackgroundColor(CustomerOrder.COLOR_BUMPED);
                } else if (null != ingredientUpdatedAnnouncerStatus && ingredientUpdatedAnnouncerStatus.intValue() != 1) {
                    setBackgroundColor(bumped, KVDControl.getColor(ingredientUpdatedAnnouncerStatus.intValue()).intValue());
                }
            }
        }

        // Runs after all earlier colouring, so an unfinalized time-based line always shows the
        // unfinalized colour, even over deleted or changed colours.
        if (selection instanceof TimeBasedSelection && !((TimeBasedSelection) selection).isFinalized()) {
            setBackgroundColor(ColorUtils.getHexName(CustomerOrder.COLOR_UNFINALIZED));
        }

        // Scans every auth request on the order for one naming this line. The first match is
        // taken. A later match replaces it when its status is -1, or when it is -2 and the current
        // value is 0. For example, statuses 0, 5, -2 in that order leave -2, because 5 is ignored
        // and -2 replaces 0.
        Enumeration authRequests = Manager.getStore().getAuthRequests("ORDER_REMOTE_ID", selection.getOrder().getRemoteId());
        while (authRequests.hasMoreElements()) {
            com.valvaza.touchscreen.AuthRequest authRequest = (com.valvaza.touchscreen.AuthRequest) authRequests.nextElement();
            String selectionRemoteId = authRequest.getParam("SELECTION_REMOTE_ID");

            if (null != selectionRemoteId && selectionRemoteId.equals(selection.getRemoteId()) && (null == authRequestStatus || -1 == authRequest.getStatus() || -2 == authRequest.getStatus() && 0 == authRequestStatus.intValue())) {
                authRequestStatus = authRequest.getStatus();
            }
        }

        // Each domain preparation is wrapped with the selection and announcer so it can resolve
        // its own display data.
        for (com.valvaza.Preparation preparationOnSelection : selection.getPreparations()) {
            if (null == preparations) {
                preparations = new ArrayList<Preparation>();
            }

            preparations.add(new Preparation(selection, preparationOnSelection, announcer));
        }

        // Uses the base com.valvaza.ComboSelection, a different type from the touchscreen
        // ComboSelection tested above. Combos recurse into their active subselections and other
        // main selections into their active sides. Every child gets the same output lists and
        // flags.
        if (selection instanceof com.valvaza.ComboSelection) {
            for (MainSelection subselection : ((com.valvaza.ComboSelection) selection).getActiveSelections()) {
                if (null == selections) {
                    selections = new ArrayList<Selection>();
                }

                selections.add(new Selection(store, orderBackupManager, subselection, updatedSelections, updatedSelectionGroupIds, initializeSeat, initializeCourse, announcer, changedOptions, deletedSelections));
            }
        } else if (selection instanceof MainSelection) {
            for (MainSelection.Side oneSelectionSide : ((MainSelection) selection).getActiveSides()) {
                if (null == selections) {
                    selections = new ArrayList<Selection>();
                }

                selections.add(new Selection(store, orderBackupManager, oneSelectionSide.getSelection(), updatedSelections, updatedSelectionGroupIds, initializeSeat, initializeCourse, announcer, changedOptions, deletedSelections));
            }
        }

        // Each exemption becomes a label made of the localised TAX_EXEMPTION text followed by the
        // exemption name in parentheses.
        if (selection instanceof MainSelection) {
            Enumeration taxExemptions = ((MainSelection) selection).getExemptions();
            while (taxExemptions.hasMoreElements()) {
                CustomerOrderTax thisTaxExemption = (CustomerOrderTax) taxExemptions.nextElement();
                if (null == this.taxExempt) {
                    this.taxExempt = new ArrayList<String>();
                }

                taxExempt.add(localization.getString("TAX_EXEMPTION") + " (" + thisTaxExemption.getName() + ")");
            }
        }

        // Only ingredients whose change type is non-zero become ChangedIngredient entries.
        for (Ingredient ingredient : selection.getChangedIngredients()) {
            if (0 != selection.getChangeType(ingredient)) {
                if (null == changedIngredients) {
                    changedIngredients = new ArrayList<ChangedIngredient>();
                }

                changedIngredients.add(new ChangedIngredient(store, selection, ingredient, selection.getRecipe(ingredient), announcer));
            }
        }
    }

    /**
     * A dependent status other than 1 decides the colour through KVDControl; otherwise the
     * configured changed-line colour is used. In both cases the colour is blended when bumped.
     */
    private void setUpdatedSelectionBackgroundColor(boolean bumped, int changedIngredientColor, Integer extra) {
        if(extra != null && extra.intValue() != 1) {
            /**** EXTRA COLOR EXISTS - must mix ****/
            setBackgroundColor(bumped, KVDControl.getColor(extra.intValue()).intValue());

        } else {
            /**** NO EXTRA COLOR EXISTS - go with default ****/
            setBackgroundColor(bumped, changedIngredientColor);
        }
    }

    /**
     * When bumped, mixes the given colour with the bumped colour at factor 0.3 before storing it.
     */
    private void setBackgroundColor(boolean bumped, int color) {
        /**** MIX FOR NORMAL BUMPED COLOR ****/
        if(bumped) {
            color = ColorUtils.blend(color, CustomerOrder.COLOR_BUMPED, 0.3);
        }
        setBackgroundColor(color);
    }

    /**
     * Converts an int RGB colour to the hex-name string the field stores.
     */
    private void setBackgroundColor(int color) {
        setBackgroundColor(ColorUtils.getHexName(color));
    }

    /**
     * The parent's fields are read first, then each scalar by key. charge, tax, hold and created
     * are set only when their key is present, so missing keys keep the defaults of 0, 0, null and
     * null.
     */
    public void read(MappingFactory mappingFactory, Map map) throws Exception {
        super.read(mappingFactory, map);

        setRemoteId(mappingFactory.getString(map, "remoteId"));
        setName(mappingFactory.getString(map, "name"));
        setType(mappingFactory.getString(map, "type"));
        setComment(mappingFactory.getString(map, "comment"));
        setGroup(mappingFactory.getString(map, "group"));
        setComplimentary(mappingFactory.getString(map, "complimentary"));
        setRule(mappingFactory.getString(map, "rule"));
        setItem(mappingFactory.getLong(map, "item"));
        setRefId(mappingFactory.getLong(map, "refId"));
        setPrice(mappingFactory.getLong(map, "price"));
        setMultiplier(mappingFactory.getInteger(map, "multiplier"));
        setWeight(mappingFactory.getInteger(map, "weight"));
        setWeightManual(mappingFactory.getBoolean(map, "weightManual"));
        setWeighOnly(mappingFactory.getBoolean(map, "weighOnly"));
        setMenu(mappingFactory.getLong(map, "menu"));
        setQuantity(mappingFactory.getInteger(map, "quantity"));
        setSeat(mappingFactory.getInteger(map, "seat"));
        setCourse(mappingFactory.getInteger(map, "course"));
        setFontColor(mappingFactory.getString(map, "fontColor"));
        setBackgroundColor(mappingFactory.getString(map, "backgroundColor"));
        setAuthRequestStatus(mappingFactory.getInteger(map, "authRequestStatus"));
        setLoyaltyRedemption(mappingFactory.getBoolean(map, "loyaltyRedemption"));
        setSingleSelect(mappingFactory.getBoolean(map, "singleSelect"));

        // charge and tax are read as Integer and widened to long.
        if (null != map.get("charge")) {
            setCharge(mappingFactory.getInteger(map, "charge").intValue());
        }

        if (null != map.get("tax")) {
            setTax(mappingFactory.getInteger(map, "tax").intValue());
        }

        if (null != map.get("hold")) {
            setHold(mappingFactory.getBoolean(map, "hold"));
        }

        if (null != map.get("created")) {
            setCreated(mappingFactory.getDate(map, "created"));
        }

        // Each nested list is read only when its key exists, and the target list is created on
        // first element, matching write, which leaves out empty lists.
        if(null != map.get("preparations")) {
            for (Map preparationMap : (ArrayList<Map>) map.get("preparations")) {
                if (null == preparations) {
                    preparations = new ArrayList<Preparation>();
                }

                preparations.add((Preparation) mappingFactory.create(Preparation.class, preparationMap));
            }
        }

        // Preparation group ids travel as strings and are parsed back to Long; a non-numeric entry
        // makes Long.parseLong throw NumberFormatException.
        if(null != map.get("preparationGroups")) {
            for (String preparationGroup : (ArrayList<String>) map.get("preparationGroups")) {
                if (null == preparationGroups) {
                    preparationGroups = new ArrayList<Long>();
                }

                preparationGroups.add(Long.parseLong(preparationGroup));
            }
        }

        // Child selections are built through the mapping factory as Selection records, so nesting
        // is restored to any depth.
        if(null != map.get("selections")) {
            for (Map selectionMap : (ArrayList<Map>) map.get("selections")) {
                if (null == selections) {
                    selections = new ArrayList<Selection>();
                }

                selections.add((Selection) mappingFactory.create(Selection.class, selectionMap));
            }
        }

        if(null != map.get("taxExempt")) {
            for (String taxExemption : (ArrayList<String>) map.get("taxExempt")) {
                if (null == taxExempt) {
                    taxExempt = new ArrayList<String>();
                }

                taxExempt.add(taxExemption);
            }
        }

        // Changed ingredients are built directly and filled with their own read, not through
        // mappingFactory.create.
        if(null != map.get("changedIngredients")) {
            for (Map changedIngredientMap : (ArrayList<Map>) map.get("changedIngredients")) {
                if (null == changedIngredients) {
                    changedIngredients = new ArrayList<ChangedIngredient>();
                }

                ChangedIngredient changedIngredient = new ChangedIngredient();
                changedIngredient.read(mappingFactory, changedIngredientMap);
                changedIngredients.add(changedIngredient);
            }
        }
    }

    /**
     * Uses the same keys as read; full is passed down unchanged to every nested write.
     */
    public Map write(MappingFactory mappingFactory, boolean full) {
        Map map = super.write(mappingFactory, full);

        mappingFactory.put(map, "remoteId", getRemoteId());
        mappingFactory.put(map, "name", getName());
        mappingFactory.put(map, "type", getType());
        mappingFactory.put(map, "comment", getComment());
        mappingFactory.put(map, "group", getGroup());
        mappingFactory.put(map, "complimentary", getComplimentary());
        mappingFactory.put(map, "rule", getRule());
        mappingFactory.put(map, "item", getItem());
        mappingFactory.put(map, "refId", getRefId());
        mappingFactory.put(map, "price", getPrice());
        mappingFactory.put(map, "multiplier", getMultiplier());
        mappingFactory.put(map, "weight", getWeight());
        mappingFactory.put(map, "weightManual", isWeightManual());
        mappingFactory.put(map, "weighOnly", isWeighOnly());
        mappingFactory.put(map, "menu", getMenu());
        mappingFactory.put(map, "quantity", getQuantity());
        mappingFactory.put(map, "charge", getCharge());
        mappingFactory.put(map, "tax", getTax());
        mappingFactory.put(map, "seat", getSeat());
        mappingFactory.put(map, "course", getCourse());
        mappingFactory.put(map, "hold", getHold());
        mappingFactory.put(map, "fontColor", getFontColor());
        mappingFactory.put(map, "backgroundColor", getBackgroundColor());
        mappingFactory.put(map, "authRequestStatus", getAuthRequestStatus());
        mappingFactory.put(map, "created", getCreated());
        mappingFactory.put(map, "loyaltyRedemption", isLoyaltyRedemption());
        mappingFactory.put(map, "singleSelect", isSingleSelect());

        // Each list is written only when non-null and non-empty, so reading the result back leaves
        // such lists null.
        if (null != preparations && !preparations.isEmpty()) {
            ArrayList<Map> preparationMaps = new ArrayList<Map>();
            map.put("preparations", preparationMaps);

            for (Preparation preparation : preparations) {
                preparationMaps.add(preparation.write(mappingFactory, full));
            }
        }

        // Group ids are turned into strings here to match the Long.parseLong step in read.
        if (null != preparationGroups && !preparationGroups.isEmpty()) {
            ArrayList<String> preparationGroupStrings = new ArrayList<String>();
            map.put("preparationGroups", preparationGroupStrings);

            for (Long preparationGroup : preparationGroups) {
                preparationGroupStrings.add(preparationGroup.toString());
            }
        }

        if (null != selections && !selections.isEmpty()) {
            ArrayList<Map> selectionMaps = new ArrayList<Map>();
            map.put("selections", selectionMaps);

            for (Selection selection : selections) {
                selectionMaps.add(selection.write(mappingFactory, full));
            }
        }

        // The map holds this record's own taxExempt list object, not a new list.
        if (null != taxExempt && !taxExempt.isEmpty()) {
            map.put("taxExempt", taxExempt);
        }

        if (null != changedIngredients && !changedIngredients.isEmpty()) {
            ArrayList<Map> changedIngredientMaps = new ArrayList<Map>();
            map.put("changedIngredients", changedIngredientMaps);

            for (ChangedIngredient changedIngredient : changedIngredients) {
                changedIngredientMaps.add(changedIngredient.write(mappingFactory, full));
            }
        }

        return map;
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

    /**
     * Menu id copied from the domain selection, stored as a primitive, so it is never null.
     */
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

    public long getTax() {
        return tax;
    }

    public void setTax(long tax) {
        this.tax = tax;
    }

    /**
     * Null when the constructor was told not to fill the seat.
     */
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

    /**
     * Three states: true when held, false when just released or new against the backup, and null
     * otherwise.
     */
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

    /**
     * Expects a hex-name colour string; the private int overloads above convert to this form.
     */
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

    /**
     * Null rather than empty when the line has no preparations.
     */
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

    /**
     * Nested child records for combo subselections or sides; null when there are none.
     */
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

    /**
     * Set from the selection's kind in the constructor, or from the singleSelect key in read.
     */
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
