/*
 * Builds the panel shown inside a Modal for customising one item. Each preparation group becomes a
 * ButtonGroup, and the item's side items share one more ButtonGroup. Preparation clicks only
 * re-check the save button. Side clicks update selectionMap, and may open a nested ItemModal
 * through show when a side needs choices of its own. Save stays disabled until every required
 * preparation group reaches its minimum and the side quantities reach the item's side count.
 * Saving assembles one Selection from the chosen preparations and side selections, then closes the
 * panel so show can hand that Selection to the caller.
 */
package com.selnoto.one.ui.kiosk;

import com.codename1.ui.Container;
import com.codename1.ui.Font;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.plaf.Style;
import com.selnoto.db.Mappable;
import com.selnoto.one.ui.Modal;
import com.selnoto.one.ui.Notification;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.SelnotoScrollable;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.ComboGroup;
import com.selnoto.touchscreen.ui.Item;
import com.selnoto.touchscreen.ui.Preparation;
import com.selnoto.touchscreen.ui.PreparationGroup;
import com.selnoto.touchscreen.ui.Selection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class ItemModal extends Container {
    private final int margin = Utilities.getMargin();
    private final SelnotoScrollable container = new SelnotoScrollable();
    private final ArrayList<ButtonGroup> preparationButtonGroups = new ArrayList<>();
    /**
     * Side selections keyed by side item id. A missing key means that side is not chosen, and the
     * summed quantities are what the side count is checked against.
     */
    private final HashMap<Long, Selection> selectionMap = new HashMap<>();
    private ButtonGroup sideButtonGroup;
    private final Item item;
    private final SelnotoButton save;
    /**
     * Set only by a successful save, so it stays null when the panel is closed with cancel; show
     * returns this value to report the outcome.
     */
    private Selection savedSelection;

    public ItemModal(Item item) {
        super(new BorderLayout());
         Font font = Utilities.font(Configuration.getKioskSelectionScreenButtonFontSize(), "MainBold");
         Font scFont = Utilities.font(Configuration.getKioskSelectionScreenCategoryFontSize(), "MainBold");
         Font bFont = Utilities.font(Configuration.getKioskSelectionScreenRequiredFontSize(), "MainBold");
         Font numFont = Utilities.font(Configuration.getKioskSelectionScreenRequiredFontSize(), "MainRegular");
         Font mwFont = Utilities.font(Configuration.getKioskSelectionScreenSelDescFontSize(), "MainBold");
		
         // Example: a content width of 1000 with margin 10 leaves 1000 - 80 = 920 pixels for the
         // buttons.
         int contentWidth = Modal.getContentWidthFromPercentage(0.95f)- margin * 8;
        // Twelve wide glyphs plus one line height; below, the widest label is divided by this to
        // get the number of lines a button needs.
        int maxWidth = (font.stringWidth("WWWWWWWWWWWW") + font.getHeight());
        
        save = new SelnotoButton.Builder().setText(Selnoto.getResourceBundle().getString("SAVE").toUpperCase())
            .setBgColor(Utilities.KIOSK_LIGHT_BLUE)
            .addActionListener(l -> saveSelection())
            .setMargin(margin, 0, margin, 0)
            .setFont(font)
            .build();
        SelnotoButton cancel = new SelnotoButton.Builder()
            .setFontColor(Utilities.KIOSK_DARK_BLUE)
            .setBgColor(Utilities.KIOSK_LIGHT_GREY)
            .setText(Selnoto.getResourceBundle().getString("CANCEL").toUpperCase())
            .setMargin(margin, 0, 0, margin)
            .addActionListener(l -> Utilities.close(this))
            .setFont(font)
            .setMinWidth(Math.round(Utilities.getMinSide()*0.20f))
            .setMinHeight(Math.round(Utilities.getMinSide()*0.075f))
            .build();
        
        container.getAllStyles().setPadding(margin * 4, margin * 4, margin * 4, margin * 4);
        container.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        // Forces cancel and save to the same size so the centred pair at the bottom matches.
        setSameSize(cancel, save);
        add(BorderLayout.CENTER, container);
        add(BorderLayout.SOUTH, BoxLayout.encloseXCenter(cancel, save));
        // widest button text among preparations and side items
        int maxTextWidth = 0;
        if (item.getPreparationGroups() != null) {
            for (PreparationGroup preparationGroup : item.getPreparationGroups()) {
                for (Preparation preparation : preparationGroup.getPreparations()) {
                    String name = preparation.getName();
                    Long charge = preparation.getCharge();
                    // A null charge is treated like zero, so free preparations are measured by
                    // name alone.
                    if (charge != null && charge != 0) {
                        name += " (" + Utilities.formatCurrency(charge) + ")";
                    }
                    maxTextWidth = Math.max(maxTextWidth, font.stringWidth(name)+font.getHeight());
                }
            }
        }
        if (item.getItems() != null) {
            for (Item item2 : item.getItems()) {
                String name = item2.getPrice() != 0 ? item2.getName() + " (" + Utilities.formatCurrency(item2.getPrice()) + ")" : item2.getName();
                // Side buttons are measured with extra room: a " - WW" suffix plus six line
                // heights on top of the name, more than preparation buttons get.
                maxTextWidth = Math.max(maxTextWidth,
                    font.stringWidth(name + " - WW")+ font.getHeight()*6);
            }
        }
        
        // Fits as many columns as the widest text allows, but never fewer than two. Example:
        // contentWidth 920, maxTextWidth 200, margin 10 gives floor(920 / 220) = 4.
        int buttonsPerColumn = Math.max(2, (int) Math.floor(contentWidth / (double)(maxTextWidth + margin * 2)));
        
        // With maxTextWidth 200 and maxWidth 300 this is ceil(0.67) = 1, so buttonHeight below
        // becomes two line heights.
        int buttonLines = (int) Math.ceil((float) maxTextWidth / maxWidth);
        // Subtracts a gap of two margins between neighbouring columns, then splits the rest
        // evenly: (920 - 20 * 3) / 4 = 215 pixels per button.
        int buttonWidth = (int) ((contentWidth - ((margin * 2) * (buttonsPerColumn - 1))) / (float) buttonsPerColumn);
        int buttonHeight = font.getHeight() * (buttonLines + 1);
        
        if (item.getPreparationGroups() != null) {
            for (PreparationGroup preparationGroup : item.getPreparationGroups()) {
                // The ButtonGroup keeps its own selection, so preparation events need no
                // bookkeeping here beyond re-checking whether saving is allowed.
                ButtonGroup.Listener listener = (selectedList, entry, selected, selectedQuantity, deselected)->updateSave();
                ButtonGroup buttonGroup = new ButtonGroup(preparationGroup, item, font, scFont, buttonsPerColumn, buttonWidth, buttonHeight,bFont, numFont);
                buttonGroup.getAllStyles().setMarginBottom(margin * 3);
                preparationButtonGroups.add(buttonGroup);
                container.add(buttonGroup);
                buttonGroup.setListener(listener);
            }
        }
        
        // The side group exists only for a non-empty side list, so sideButtonGroup stays null
        // otherwise; changeSelectedItems is reached only through this group's listener.
        if (item.getItems() != null && !item.getItems().isEmpty()) {
            
            // Uses the constructor parameter rather than the field, and every event scans a fresh
            // copy of the side list.
            ButtonGroup.Listener listener = (selectedList, entry, selected, selectedQuantity, deselected)->
                changeSelectedItems(new ArrayList<>(item.getItems()), 1, (Item) selected, null, selectedQuantity, (Item) deselected, mwFont);
            sideButtonGroup = new ButtonGroup(item, font,scFont, buttonsPerColumn, buttonWidth, buttonHeight,bFont);
            sideButtonGroup.getAllStyles().setMarginBottom(margin * 3);
            container.add(sideButtonGroup);
            sideButtonGroup.setListener(listener);
        }
        
        // Must be assigned before updateSave, which reads item through this field.
        this.item = item;
        
        // Sets the initial state, so an item with unmet requirements opens with save disabled.
        updateSave();
    }
    
    /**
     * Reconciles selectionMap and the button descriptions with one side-group event by scanning
     * for the selected and deselected ids. For the selected side, a positive quantity updates or
     * creates its entry and zero removes it. A match on the deselected id also removes its entry.
     * Save state is re-checked at the end.
     */
    private void changeSelectedItems(ArrayList<Item> items, int entry, Item selected, ComboGroup comboGroup, int selectedQuantity, Item deselected, Font mwFont) {
        for (Item item : items) {
            if (item.getId() == selected.getId()) {
                if (selectedQuantity > 0) {
                    Selection selection = selectionMap.get(item.getId());
                    if (selection != null) {
                        selection.setQuantity(selectedQuantity);
                        // The side is already chosen, so only its quantity changes, and continue
                        // skips the revalidate below.
                        continue;
                    } else if (item.getPreparationGroups() == null && (item.getSideCount() == null || item.getItems() == null || item.getItems().isEmpty())) {
                        // A side without preparation groups and without sides of its own is
                        // recorded directly with quantity 1, with no further prompt.
                        selection = new Selection();
                        selection.setName(item.getName());
                        selection.setMenu(item.getMenu());
                        selection.setItem(item.getId());
                        selection.setQuantity(1);
                        if (comboGroup != null) {
                            selection.setRefId(comboGroup.getId());
                        }
                        SelectionDescription selDesc = new SelectionDescription(selection, mwFont, Utilities.WHITE);
                        sideButtonGroup.getButton(item.getId()).setDescription(selDesc);
                        selectionMap.put(item.getId(), selection);
                    } else {
                        selection = show(item);
                        if (selection != null) { 
                            selection.setName(item.getName());
                            selection.setMenu(item.getMenu());
                            selection.setItem(item.getId());
                            selection.setQuantity(1);
                            selectionMap.put(item.getId(), selection);
                            SelectionDescription selDesc = new SelectionDescription(selection, mwFont, Utilities.WHITE);
                            sideButtonGroup.getButton(item.getId()).setDescription(selDesc);
                        }else {
                            // A cancelled nested modal yields null, so the button is unselected
                            // again and no entry is kept.
                            sideButtonGroup.deselectItem(item.getId());
                        }
                        
                    }
                    // Relays out after a description is attached or after the nested flow
                    // finishes.
                    revalidate();
                } else {
                    SelectableButton button = sideButtonGroup.getButton(item.getId());
                    button.setDescription(null);
                    selectionMap.remove(item.getId());
                }
            } else if (deselected != null && item.getId() == deselected.getId()){
                SelectableButton button = sideButtonGroup.getButton(item.getId());
                selectionMap.remove(deselected.getId());
                button.setDescription(null);
            }
        }
        updateSave();
    }
    
    /**
     * Checks preparation minimums first, then the side count. On the first failure it shows a
     * notification and leaves the panel open; only when both pass is the Selection stored and the
     * panel closed.
     */
    private void saveSelection() {
        boolean error = false;
        Selection selection = new Selection();
        List<PreparationGroup> preparationGroups = item.getPreparationGroups();
        if (preparationGroups != null) {
            PreparationGroup preparationGroup = getUnsatisfiedPreparationGroup();
            if (preparationGroup != null) {
                new Notification(Selnoto.getResourceBundle().getString("ERROR"), Selnoto.getResourceBundle().getString("NOT_ENOUGH_SELECTED_MSG", new String[]{preparationGroup.getName()})).show();
                error = true;
            } else {
                ArrayList<Long> requiredGroups = new ArrayList<>();
                ArrayList<Preparation> preparations = new ArrayList<>();
                for (ButtonGroup group : preparationButtonGroups) {
                    PreparationGroup pg = group.getPreparationGroup();
                    // Only required groups whose minimum is zero are listed by id; groups with a
                    // positive minimum are not recorded here.
                    if (pg.isRequired() && pg.getMinAllowed() == 0) {
                        requiredGroups.add(pg.getId());
                    }
                    for (Mappable selected : group.getSelected()) {
                        preparations.add((Preparation) selected);
                    }
                }
                selection.setPreparationGroups(requiredGroups);
                selection.setPreparations(preparations);
            }
        }
        if (!error) {
            if (item.getItems() != null) {
                // A null side count means no minimum. Example: a side count of 2 with two
                // selections of quantity 1 sums to 2 and passes.
                if (item.getSideCount() != null && getSideCount() < item.getSideCount()) {
                    new Notification(Selnoto.getResourceBundle().getString("ERROR"),  Selnoto.getResourceBundle().getString("NOT_ENOUGH_SIDES_MSG")).show();
                    error = true;
                } else {
                    ArrayList<Selection> selections = new ArrayList<>(selectionMap.values());
                    selection.setSelections(selections);
                }
            }
            if (!error) {
                savedSelection = selection;
                Utilities.close(this);
            }
        }
    }
    
    /**
     * Sums quantities rather than counting entries, so one side taken twice counts as 2.
     */
    private int getSideCount() {
        int count = 0;
        Collection<Selection> values = selectionMap.values();
        for (Selection s : values) {
            count += s.getQuantity();
        }
        return count;
    }
    
    /**
     * Returns the first group in display order that is required and has fewer selections than its
     * minimum, or null when none falls short.
     */
    private PreparationGroup getUnsatisfiedPreparationGroup() {
        for (ButtonGroup group : preparationButtonGroups) {
            PreparationGroup preparationGroup = group.getPreparationGroup();
            if (preparationGroup.isRequired() && preparationGroup.getMinAllowed() > group.getSelected().size()) {
                return group.getPreparationGroup();
            }
        }
        return null;
    }

    private void updateSave() {
        // Applies the same preparation and side-count checks that saveSelection enforces.
        if (getUnsatisfiedPreparationGroup() == null && (item.getSideCount() == null || getSideCount() >= item.getSideCount())) {
            save.setEnabled(true);
        } else {
            save.setEnabled(false);
        }
    }
    
    private Selection getSavedSelection() {
        return savedSelection;
    }
    
    /**
     * Returns savedSelection once Modal.show returns, which is null unless a save succeeded.
     * changeSelectedItems also calls this for sides that need their own choices.
     */
    public static Selection show(Item item) {
        ItemModal modal = new ItemModal(item);
        Modal m = new Modal(item.getName(), modal);
        m.show(95, true);
        return modal.getSavedSelection();
    }
}
