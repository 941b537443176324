/*
 * Builds the kiosk screen where one order item is configured (quantity, preparations, sides, combo
 * choices and special instructions) and then posted to the checked-out order through the web
 * service. The constructor works on a copy of the given selection, lays out the header, item box
 * and bottom bar, and calls layout() to create the button groups. layout() registers each group in
 * preparationButtonGroups or itemButtonGroups under string keys built from a group id and an item
 * id. Button listeners feed changeSelectedItems and updateAddToOrder, which keep selectionMap and
 * the look of the add button in step with the choices. saveSelection rebuilds the selection tree
 * from that state through fillSelection, posts it, and back() then returns to the menu or review
 * screen.
 */
package com.selnoto.one.ui.kiosk;

import com.codename1.components.SpanLabel;
import com.codename1.io.Log;
import com.codename1.ui.Button;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Image;
import com.codename1.ui.Label;
import com.codename1.ui.TextArea;
import com.codename1.ui.geom.Dimension;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.layouts.LayeredLayout;
import com.codename1.ui.plaf.Border;
import com.codename1.ui.plaf.RoundRectBorder;
import com.codename1.ui.plaf.Style;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableMap;
import com.selnoto.db.MappingFactory;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Keyboard;
import com.selnoto.one.ui.Notification;
import com.selnoto.one.ui.Options;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.SelnotoScrollable;
import com.selnoto.one.ui.PlainButton;
import com.selnoto.one.ui.SplitLayout;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.ComboGroup;
import com.selnoto.touchscreen.ui.Item;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.Preparation;
import com.selnoto.touchscreen.ui.PreparationGroup;
import com.selnoto.touchscreen.ui.Selection;
import com.selnoto.touchscreen.ui.SelectionMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SelectionScreen extends Container {
    /**
     * Base spacing unit, read once. Paddings, margins and column gaps below are multiples or
     * halves of it.
     */
    private final int margin = Utilities.getMargin();
    private final Container center;
    private final Container prepsAndIngrBox;
    private final TextArea specialInstructions;
    
    /**
     * Preparation button groups of each item on screen, keyed "gbId-itemId" (for example "1-42"
     * for the main item or "12-7" for its second sub item). fillSelection reads them back under
     * the same keys.
     */
    private final HashMap<String, ArrayList<ButtonGroup>> preparationButtonGroups = new HashMap<>();
    /**
     * Side and combo button groups, keyed like preparationButtonGroups. All of the main item's
     * combo groups share one list under "1-" plus its id, in the order they were added.
     */
    private final HashMap<String, ArrayList<ButtonGroup>> itemButtonGroups = new HashMap<>();
    /**
     * Chosen side or combo entries keyed gbId + position + "-" + itemId, where position is the
     * 1-based running index shared by layout, changeSelectedItems and fillSelection. Entries with
     * a null refId are sides and the rest carry their combo group id.
     */
    private final HashMap<String, Selection> selectionMap = new HashMap<>();
   
    private final Font titleFont = Utilities.font(Configuration.getKioskSelectionScreenCategoryFontSize(), "MainBold");

    /**
     * Acts as the add or save button. Its look is switched between full and dimmed by
     * updateAddToOrder, and the tap comes through the lead PlainButton set in the constructor.
     */
    private final Container addToOrder = new Container(new BorderLayout());
    private final SelnotoButton plus;
    private final SelnotoButton minus;
    private final Label quantityLabel;
    /**
     * The working copy that the quantity buttons and fillSelection change. It is assigned near the
     * end of the constructor, so methods that read it must not run before that.
     */
    private final Selection selection;
    /**
     * Second copy that is left unchanged, so back(false) can post it again if the edited selection
     * was deleted from the order during a save.
     */
    private final Selection original = new Selection();
    /**
     * Set only by saveSelection when deleting the edited selection returned a SelectionMenu. back
     * reads it to decide whether to restore original.
     */
    private boolean removed;
    private Item item;

    /**
     * True when the copy had no remote id, meaning it is not yet in the order. In that case
     * saveSelection skips the delete step.
     */
    private final boolean isNew;
    /**
     * Chooses the screen back() shows: MenuScreen when true, ReviewScreen otherwise.
     */
    private final boolean menuScreen;
    
    public SelectionScreen(Selection selection, Item item, boolean menuScreen) {
        super(new BorderLayout());
        plus = new SelnotoButton.Builder().setBgColor(0x0c0d34).setFontColor(0xffffff)
                .setIcon("plus").setMargin(0, 0, 0, margin).addActionListener(e -> incrementQuantity()).build();
        minus = new SelnotoButton.Builder().setBgColor(0x0c0d34).setFontColor(0xffffff)
                .setIcon("minus").setMargin(0, 0, margin, margin).addActionListener(e -> decrementQuantity()).build();

        // work on a copy so that cancelling leaves the original selection untouched
        Selection copy = new Selection();
        MappingFactoryAdapter mappingFactoryAdapter = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
        try {
            // The copy and original are each rebuilt by reading what selection writes with the
            // false flag, so later changes to either do not reach the caller's object. If this
            // throws, the error is logged and the constructor carries on with whatever was read.
            copy.read(mappingFactoryAdapter, selection.write(mappingFactoryAdapter, false));
            original.read(mappingFactoryAdapter, selection.write(mappingFactoryAdapter, false));
        } catch (Exception ex) {
            Log.e(ex);
        }

        Container scr = new SelnotoScrollable();
        Container layered = new Container(new LayeredLayout());
        Container hb = new Container(new BorderLayout());
        Container hbInner = new Container(new BorderLayout(2));
        Container controls = new Container(new SplitLayout(50, margin * 4));
        Container flowLayout = new Container(BoxLayout.x());
        Container q = new Container(BoxLayout.x());
        Container itemDescription = new Container(BoxLayout.yCenter());
        SpanLabel l1 =  new SpanLabel(copy.getName());
        Label l2 = new Label(Utilities.formatCurrency(copy.getCharge()));
        Label lbl = new Label(Selnoto.getResourceBundle().getString("SPECIAL_INSTRUCTIONS"));
        Label addLabel = new Label();
        Font buttonFont = Utilities.font(Configuration.getKioskSelectionScreenButtonFontSize(), "MainBold");
        Font qtyFont = Utilities.font(Configuration.getKioskSelectionScreenQuantityFontSize(), "MainBold");
        center = new Container(BoxLayout.y());
        prepsAndIngrBox = new Container(BoxLayout.y());
        specialInstructions = new TextArea();
        Button click = new PlainButton();
        // The image comes from the item as passed in, before the item may be replaced by the
        // server copy further down.
        Image image = Utilities.getImage(item.getIconUrl());

        SelnotoButton startOver = new SelnotoButton.Builder().setBgColor(0xffffff).setFontColor(0x0c0d34).setText(Selnoto.getResourceBundle().getString("START_OVER").toUpperCase())
                .setIcon("refresh").setMargin(0, 0, 0, 0).setFont(Utilities.font(Configuration.getKioskStartOverFontSize(), "MainBold"))
                .addActionListener(e -> startOver()).setMinHeight(Math.round(Utilities.getMinSide() * 0.1f)).build();
        SelnotoButton cancel = new SelnotoButton.Builder().setFontColor(0x0c0d34).setBgColor(0xd6dcdc).setText(Selnoto.getResourceBundle().getString("CANCEL").toUpperCase())
                .setMargin(0, 0, 0, margin).addActionListener(e -> back(false)).setFont(buttonFont).setMinWidth(Math.round(Utilities.getMinSide()*0.25f))
                .setMinHeight(Math.round(Utilities.getMinSide() * 0.1f)).build();
        
        // The preferred size is fixed to the width of "x999" in the quantity font, with the height
        // set equal to it. The box stays square and does not resize as the text goes from x1 to
        // higher values.
        quantityLabel = new Label("x" + copy.getQuantity()) {
            @Override
            protected Dimension calcPreferredSize() {
                Dimension dim = super.calcPreferredSize();
                dim.setWidth(qtyFont.stringWidth("x999"));
                dim.setHeight(dim.getWidth());
                return dim;
            }
        };

        hb.getAllStyles().setPadding(margin * 2, margin * 2, margin * 2, margin * 2);
        hb.getAllStyles().setBgColor(0x0c0d34);
        hb.getAllStyles().setBgTransparency(255);
        hb.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);

        center.getAllStyles().setPadding(0, margin * 4, margin * 4, margin * 4);
        center.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);

        // The left and right margins are each 5% of the display width, for example 54 pixels on a
        // 1080 pixel display.
        controls.getAllStyles().setMargin(margin, margin * 4, Display.getInstance().getDisplayWidth() * 0.05f, Display.getInstance().getDisplayWidth() * 0.05f);

        quantityLabel.getAllStyles().setFont(qtyFont);
        quantityLabel.getAllStyles().setFgColor(0x0c0d34);
        quantityLabel.getAllStyles().setMarginLeft(margin * 2);
        quantityLabel.getAllStyles().setAlignment(Component.CENTER);
        quantityLabel.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);

        q.getAllStyles().setBorder(RoundRectBorder.create().cornerRadius(Utilities.getCornerRadius()));
        q.getAllStyles().setBgColor(0xffffff);
        q.getAllStyles().setBgTransparency(200);
        q.getAllStyles().setPadding(margin/2, margin/2, margin/2, margin/2);

        l1.getTextAllStyles().setFont(Utilities.font(Configuration.getKioskItemNameFontSize(), "MainBold"));
        l1.getTextAllStyles().setFgColor(0x0c0d34);

        l2.getAllStyles().setFont(Utilities.font(Configuration.getKioskItemPriceFontSize(), "MainBold"));
        l2.getAllStyles().setFgColor(0x0c0d34);
        l2.getAllStyles().setMarginTop(margin / 2);

        itemDescription.getAllStyles().setBorder(RoundRectBorder.create().cornerRadius(Utilities.getCornerRadius()));
        itemDescription.getAllStyles().setBgColor(0xffffff);
        itemDescription.getAllStyles().setBgTransparency(200);
        itemDescription.getAllStyles().setPadding(margin, margin, margin, margin);

        lbl.getAllStyles().setFont(titleFont);
        lbl.getAllStyles().setFgColor(0x0c0d34);

        specialInstructions.getAllStyles().setFont(Utilities.font(Configuration.getKioskSpecialInstructionsFontSize()));
        specialInstructions.getAllStyles().setFgColor(0x0c0d34);
        specialInstructions.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        specialInstructions.getAllStyles().setBorder(Border.createLineBorder(1, 0x86869a));

        addToOrder.getAllStyles().setBgColor(0x50b9de);
        addToOrder.getPressedStyle().setBgColor(Utilities.manipulateColor(0x50b9de, 0.7f));
        addToOrder.getAllStyles().setBgTransparency(255);
        addToOrder.getAllStyles().setPadding(buttonFont.getHeight() / 2, buttonFont.getHeight() / 2, buttonFont.getHeight(), buttonFont.getHeight());
        addToOrder.getAllStyles().setMarginLeft(margin);
        addToOrder.getAllStyles().setBorder(RoundRectBorder.create().cornerRadius(Utilities.getCornerRadius()));

        addLabel.getAllStyles().setFgColor(0xffffff);
        addLabel.getAllStyles().setFont(buttonFont);
        addLabel.getAllStyles().setAlignment(Component.CENTER);
        
        // A copy with no remote id is being added for the first time, so the label reads ADD TO
        // ORDER. An existing selection being edited gets SAVE instead.
        if(copy.getRemoteId() == null) {
            addLabel.setText(Selnoto.getResourceBundle().getString("ADD_TO_ORDER").toUpperCase());
        } else {
            addLabel.setText(Selnoto.getResourceBundle().getString("SAVE").toUpperCase());

        }
        // Cancel and the add container get the same size so the two buttons in the bottom bar
        // match.
        setSameSize(cancel, addToOrder);
        
        // These states match what incrementQuantity and decrementQuantity maintain. Quantity 1
        // cannot go lower, and reaching the maximum or the available stock disables plus.
        if(copy.getQuantity() == 1) {
            minus.setEnabled(false);
        } else if(copy.getQuantity() == Utilities.getMaxQuantity()) {
            plus.setEnabled(false);
        }
        if(item.getAvailable() != null) {
            if (copy.getQuantity() == item.getAvailable()) {
                plus.setEnabled(false);
            }
        }

        flowLayout.addAll(minus, plus);
        q.addAll(FlowLayout.encloseMiddle(flowLayout), FlowLayout.encloseMiddle(quantityLabel));
        controls.addAll(FlowLayout.encloseMiddle(q), FlowLayout.encloseCenterMiddle(itemDescription));

        specialInstructions.setRows(3);
        specialInstructions.setGrowByContent(false);
        // The field is read-only, so text is only entered through the keyboard dialog that opens
        // on pointer release via specialInstructions().
        specialInstructions.setEditable(false);
        specialInstructions.addPointerReleasedListener(e -> specialInstructions());
        specialInstructions.getAllStyles().setMargin(0, 0, 0, 0);

        scr.addAll(layered, center);

        click.addActionListener(e ->  saveSelection());
        // With the PlainButton as lead component, a tap anywhere on addToOrder fires
        // saveSelection.
        addToOrder.setLeadComponent(click);

        addToOrder.add(BorderLayout.CENTER, addLabel);
        hb.add(BorderLayout.CENTER, hbInner);
        hbInner.add(BorderLayout.WEST, startOver);
        hbInner.add(BorderLayout.EAST, BoxLayout.encloseXCenter(cancel, addToOrder));
        add(BorderLayout.CENTER, scr);
        add(BorderLayout.SOUTH, hb);
        // A comment already stored on the selection is shown, so editing starts from it.
        if(copy.getComment() != null) {
            specialInstructions.setText(copy.getComment());
        }
        // items without a menu are loaded in full from the server
        if(item.getMenu() == null) {
            try {
                Mappable mappable = FormManager.WSSERVICE.getRequest("/ui/item/" + item.getId() + "/force").getMappable();
                if(mappable instanceof Item) {
                    // The passed item is only replaced when the response is an Item. Any other
                    // reply or an exception keeps the item given to the constructor.
                    item = (Item)mappable;
                }
            } catch (Exception e) {
                Log.e(e);
            }
        }

        // small images are shown inside the item box, large ones as a banner
        boolean inline = false;
        if (image != null) {
            int imageWidth = Display.getInstance().getDisplayWidth();
            // Scale is display width divided by image width. For example, a 1080 wide display with
            // a 600 wide image gives 1.8, so the image becomes a banner. A 400 wide image gives
            // 2.7 and is placed in the item box at its own size.
            float scale = ((float) imageWidth) / image.getWidth();
            Log.p(item.getName()+" scale : "+scale);
            if (scale < 2) {
                // The banner spans the display width and takes a quarter of the display height.
                // The image is scaled to fill it.
                Dimension dim = new Dimension(imageWidth, Math.round(Utilities.getDisplayHeight(false) * 0.25f));
                Container cnt = new Container() {
                    @Override
                    protected Dimension calcPreferredSize() {
                        return dim;
                    }
                };
                cnt.getAllStyles().setBgImage(image);
                cnt.getAllStyles().setBackgroundType(Style.BACKGROUND_IMAGE_SCALED_FILL);
                layered.add(BoxLayout.encloseY(cnt));
            } else {
                inline = true;
                Dimension dim = new Dimension(image.getWidth(), image.getHeight());
                Container cnt = new Container() {
                    @Override
                    protected Dimension calcPreferredSize() {
                        return dim;
                    }
                };
                cnt.getAllStyles().setBgImage(image);
                cnt.getAllStyles().setBackgroundType(Style.BACKGROUND_IMAGE_SCALED_FILL);
                cnt.getAllStyles().setBorder(RoundRectBorder.create().cornerRadius(Utilities.getCornerRadius()));
                itemDescription.add(BoxLayout.encloseXCenter(cnt));
            }
        }

        // Name and price are centred only when the image sits inside the box and there is no
        // description. Otherwise they are left aligned in horizontal boxes.
        if(inline && (item.getDescription() == null || item.getDescription().isEmpty())) {
            itemDescription.add(BoxLayout.encloseXCenter(l1));
        } else {
            itemDescription.add(BoxLayout.encloseX(l1));
        }

        if(inline && (item.getDescription() == null || item.getDescription().isEmpty())) {
            itemDescription.add(BoxLayout.encloseXCenter(l2));
        } else {
            itemDescription.add(BoxLayout.encloseX(l2));
        }

        if(item.getDescription() != null && !item.getDescription().isEmpty()) {
            TextArea ta = new TextArea();
            ta.setEditable(false);
            ta.setFocusable(false);
            ta.setUIID("Label");
            ta.getAllStyles().setFont(Utilities.font(Configuration.getKioskItemDescFontSize(), "MainLight"));
            ta.getAllStyles().setFgColor(0x0c0d34);
            ta.getAllStyles().setMargin(margin * 2, margin * 2, 0, 0);
            ta.setText(item.getDescription());
            center.add(ta);
        } else {
            // Without a description text area, top padding keeps the option groups from touching
            // the header.
            center.getAllStyles().setPaddingTop(margin * 4);
        }

        layered.add(controls);
        center.addAll(prepsAndIngrBox, lbl, specialInstructions);

        // Both copies take the menu of the possibly reloaded item, so a later repost of original
        // carries the same menu as the saved selection.
        copy.setMenu(item.getMenu());
        original.setMenu(item.getMenu());
        // Null lists are replaced with empty ones on the copy and on each of its direct sub
        // selections, so later code can iterate selections without null checks on those levels.
        if(copy.getSelections() == null) {
            copy.setSelections(new ArrayList<>());
        } else {
            for (Selection subRes : copy.getSelections()) {
                if(subRes.getSelections() == null) {
                    subRes.setSelections(new ArrayList<>());
                }
            }
        }
        this.selection = copy;
        this.item = item;
        isNew = this.selection.getRemoteId() == null;
        this.menuScreen = menuScreen;
        
        // layout() and updateAddToOrder read this.item and this.selection, so they can only run
        // after the assignments above. The revalidate is queued through callSerially so it runs
        // once the current work has finished.
        layout();
        updateAddToOrder();
        FormManager.getForm().resetKioskTimeout();
        Display.getInstance().invokeWithoutBlocking(() -> Display.getInstance().callSerially(() -> revalidate()));
    }

    /**
     * Finds a required preparation group with fewer picks than its minimum. Any non-null result
     * means at least one such group exists, and callers only check for null.
     */
    private PreparationGroup getUnsatisfiedPreparationGroup() {
        PreparationGroup result = null;
        for (ArrayList<ButtonGroup> buttonGroups : preparationButtonGroups.values()) {
            for (ButtonGroup buttonGroup : buttonGroups) {
                PreparationGroup preparationGroup = buttonGroup.getPreparationGroup();
                if(preparationGroup.isRequired()) {
                    // With minAllowed 2 and one preparation picked, 2 > 1 holds and the group
                    // counts as unsatisfied. A required group with minAllowed 0 never does.
                    if(preparationGroup.getMinAllowed() > buttonGroup.getSelected().size()) {
                       result = buttonGroup.getPreparationGroup();
                       break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Adds up the quantities of side entries in selectionMap. Entries with a refId belong to combo
     * groups and are left out, so with sides of quantity 2 and 1 plus one combo pick, the result
     * is 3.
     */
    private int getSideCount() {
        int result = 0;
        for (Selection r : selectionMap.values()) {
            if(r.getRefId() == null) {
                result += r.getQuantity();
            }
        }
        return result;
    }

    /**
     * Returns a combo group whose selected button quantities do not add up exactly to its item
     * count, or null when all match. Both too few and too many picks count as unsatisfied.
     */
    private ComboGroup getUnsatisfiedComboGroup() {
        ComboGroup result = null;
        for (ArrayList<ButtonGroup> buttonGroups : itemButtonGroups.values()) {
            for (ButtonGroup buttonGroup : buttonGroups) {
               ComboGroup comboGroup = buttonGroup.getComboGroup();
               if(comboGroup != null) {
                   int qty = 0;
                   for (SelectableButton button : buttonGroup.getSelectedButtons()) {
                       qty += button.getQuantity();
                   }
                   // The comparison is exact. An item count of 2 with one button at quantity 1
                   // gives qty 1, which is unsatisfied, and so is qty 3.
                   if(comboGroup.getItemCount() != qty) {
                       result = comboGroup;
                       break;
                   }
               }
            }
        }
        return result;
    }

    /**
     * The button looks ready only when no preparation or combo group is unsatisfied and the side
     * minimum is met. A null sideCount on the item means it has no side minimum.
     */
    private void updateAddToOrder() {
        if( getUnsatisfiedPreparationGroup() == null &&  getUnsatisfiedComboGroup() == null && (item.getSideCount() == null || getSideCount() >= item.getSideCount()) ) {
            addToOrder.getAllStyles().setOpacity(255);
            addToOrder.getAllStyles().setBgTransparency(255);
            addToOrder.getPressedStyle().setBgColor(Utilities.manipulateColor(0x50b9de, 0.7f));
        } else {
            // The dimmed state lowers opacity and background transparency to 100 and sets the
            // pressed colour equal to the normal one. The lead button still fires saveSelection.
            addToOrder.getAllStyles().setOpacity(100);
            addToOrder.getAllStyles().setBgTransparency(100);
            addToOrder.getPressedStyle().setBgColor(0x50b9de);
        }
    }
    
    /**
     * Opens the keyboard dialog with the current text and the configured character limit. A null
     * result leaves the field as it was.
     */
    private void specialInstructions() {
        String text =  Keyboard.comment(Selnoto.getResourceBundle().getString("SPECIAL_INSTRUCTIONS"), specialInstructions.getText(), false, Configuration.getKioskCommentCharLimit(), false);
        if(text != null) {
            specialInstructions.setText(text);
        }
    }

    private void startOver() {
        String confirm = Manager.getStore().getParam("CANCEL_ORDER_CONFIRM");
        // parseBoolean is true only for the text "true", ignoring case. So the yes/no dialog
        // appears only when CANCEL_ORDER_CONFIRM is "true", while a missing or other value cancels
        // straight away. The start screen is shown only if cancelOrder reports success.
        boolean isConfirm = !Boolean.parseBoolean(confirm);
        if (isConfirm || Options.yesNo(Selnoto.getResourceBundle().getString("CANCEL_ORDER"), Selnoto.getResourceBundle().getString("CANCEL_ORDER_CHANGES_CONFIRM"))) {
            if (FormManager.cancelOrder()) {
                FormManager.show(new StartScreen());
            }
        }
    }

    /**
     * Writes the on-screen choices into selection, recursing through sub items. gbId follows the
     * same key scheme as layout: "1" for the main item and "1" plus the 1-based sub item index,
     * such as "12", for its second sub item.
     */
    private void fillSelection(Selection selection, Item item, String gbId) {
        ArrayList<Selection> subSelection = new ArrayList<>();
        ArrayList<ButtonGroup> pgbs = preparationButtonGroups.get(gbId+"-"+item.getId());
        ArrayList<ButtonGroup> sgbs = itemButtonGroups.get(gbId+"-"+item.getId());

        if(pgbs != null) {
            ArrayList<Long> defaultGroups = new ArrayList<>();
            ArrayList<Preparation> preparations = new ArrayList<>();
            for (ButtonGroup buttonGroup : pgbs) {
                PreparationGroup pg = buttonGroup.getPreparationGroup();
                // Ids of required groups with a minimum of zero are sent as preparation group ids.
                // Every picked preparation from every group is sent as well.
                if (pg.isRequired() && pg.getMinAllowed() == 0) {
                    defaultGroups.add(pg.getId());
                }
                for (Mappable preparation : buttonGroup.getSelected()) {
                    preparations.add((Preparation) preparation);
                }
            }
            selection.setPreparationGroups(defaultGroups);
            // Preparations are replaced only when the item has preparation groups on screen.
            // Otherwise the copy keeps what it was read with.
            selection.setPreparations(preparations);
        }

        // one running index over sub items and then selectable buttons, matching the selectionMap keys
        int index = 1;
        if(item.getItems() != null && item.getSideCount() == null) {
            index = 1;
            for (Item subItem : item.getItems()) {
                Selection sub = new Selection();
                sub.setName(subItem.getName());
                sub.setMenu(this.item.getMenu());
                sub.setItem(subItem.getId());
                sub.setQuantity(1);
                // Each sub item gets a fresh Selection with quantity 1, filled from the groups
                // stored under gbId + index. The index continues past the sub items into the combo
                // buttons below.
                fillSelection(sub, subItem, gbId + index);
                subSelection.add(sub);
                index++;
            }
            
        }
        
        if(sgbs != null) {
            for (ButtonGroup buttonGroup : sgbs) {
                for (SelectableButton button : buttonGroup.getButtons()) {
                    if(buttonGroup.getSelectedButtons().contains(button)) {
                        Item selectedItem = (Item)button.getMappable();
                        // Example: with two sub items, index reaches 3 here. The buttons of the
                        // first combo group then map to keys "13-id", "14-id" and so on, the same
                        // keys layout and changeSelectedItems use.
                        String id = gbId+index+"-"+selectedItem.getId();
                        Selection subSel = selectionMap.get(id);
                        if(subSel != null) {
                            subSelection.add(subSel);
                        }
                    }
                    // The index rises for every button, picked or not, so positions line up with
                    // the per-item offsets used when the groups were built.
                    index++;
                }
            }
        }

        // The sub selection list is rebuilt on every save, so selections dropped on screen do not
        // survive from earlier data.
        selection.setSelections(subSelection);
    }

    /**
     * Sends the configured selection to the checked-out order. When editing an existing entry, it
     * first deletes that entry and then posts the rebuilt selection.
     */
    private void saveSelection() {
        // Only the side minimum is checked here. Unsatisfied preparation or combo groups are
        // reported by the server through the promptFor keys handled below.
        if(item.getSideCount() != null && getSideCount() < item.getSideCount()) {
            new Notification(Selnoto.getResourceBundle().getString("ERROR"), Selnoto.getResourceBundle().getString("NOT_ENOUGH_SIDES_MSG")).show();
        } else {
            // an edited selection is removed from the order before being posted again
            // (back(false) puts it back when the new one is not accepted)
            if(!isNew) {
                // The delete body is a map whose "selections" entry lists the single remote id of
                // the selection being edited.
                HashMap<String,Object> map = new HashMap<>();
                MappableMap mappable = new MappableMap(map);
                ArrayList<String> ids = new ArrayList<>();
                ids.add(this.selection.getRemoteId());
                map.put("selections", ids);
                try {
                    Mappable m = FormManager.WSSERVICE.deleteRequest("/ui/order/"+FormManager.getCheckedOutOrder().getRemoteId(), mappable).getMappable();
                    if (m instanceof Order) {
                        Order order = (Order) m;
                        FormManager.setOrder(order);
                    } else if (m instanceof SelectionMenu) {
                        // Only a SelectionMenu reply sets removed. An Order reply updates the
                        // stored order without setting it, and an exception leaves it unchanged.
                        removed = true;
                    }
                } catch (Exception e) {
                    Log.e(e);
                }
            }
            
            fillSelection(selection, item, "1");

            // An empty field leaves whatever comment the copy was read with.
            if (!specialInstructions.getText().isEmpty()) {
                selection.setComment(specialInstructions.getText());
            }

            try {
                // The body is an array holding just the rebuilt selection. A MappableMap reply
                // keeps this screen open with notices, while an Order reply completes the save.
                Mappable mappable = FormManager.WSSERVICE.postRequest("/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/selection", new Mappable[] {selection}).getMappable();
                if(mappable instanceof MappableMap) {
                    MappingFactory mappingFactory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
                    Map<String, Object> map = ((MappableMap) mappable).getMap();
                    // The returned selection is only parsed, its auth request status read and its
                    // name logged. It does not replace the working copy.
                    if(map.get("selection") != null) {
                        Selection res = mappingFactory.create(Selection.class, (Map<String, Object>) map.get("selection"));
                        res.getAuthRequestStatus();
                        Log.p(res.getName());
                    }

                    // Each promptFor key gets its own notice. Combo and preparation prompts name
                    // the group that lacks picks, and any other promptFor key is reported as an
                    // item set-up error.
                    for(String key : map.keySet()) {
                        if(key.equals("promptForComboGroup")) {
                            ComboGroup comboGroup = mappingFactory.create(ComboGroup.class, (Map<String, Object>) map.get(key));
                            new Notification(Selnoto.getResourceBundle().getString("ERROR"), Selnoto.getResourceBundle().getString("NOT_ENOUGH_SELECTED_MSG", new String[] {comboGroup.getName()} )).show();
                        } else if(key.equals("promptForPreparationGroup")) {
                            PreparationGroup preparationGroup = mappingFactory.create(PreparationGroup.class, (Map<String, Object>) map.get(key));
                            new Notification(Selnoto.getResourceBundle().getString("ERROR"), Selnoto.getResourceBundle().getString("NOT_ENOUGH_SELECTED_MSG", new String[] {preparationGroup.getName()})).show();
                        } else if(key.startsWith("promptFor")) {
                            new Notification(Selnoto.getResourceBundle().getString("ERROR"), "Item set up incorrectly: "+key+" not allowed on kiosk menu items.").show();
                        }
                    }
                } else if (mappable instanceof Order) {
                    FormManager.setOrder((Order) mappable);
                    back(true);
                }
            } catch (Exception e) {
                Log.e(e);
            }
        }
    }
    
    /**
     * Measures the widest option label, derives a shared grid of columns, and then creates the
     * button groups for the item. Sub items and combo groups are numbered with one running index.
     */
    private void layout() {
        Font requiredFont = Utilities.font(Configuration.getKioskSelectionScreenRequiredFontSize(), "MainBold");
        Font textFont = Utilities.font(Configuration.getKioskSelectionScreenRequiredFontSize(), "MainRegular");
        Font buttonFont = Utilities.font(Configuration.getKioskSelectionScreenButtonFontSize(), "MainBold");
        Font descFont = Utilities.font(Configuration.getKioskSelectionScreenSelDescFontSize(), "MainBold");
        // Usable width is the display width minus the horizontal margins and padding of center.
        int space = center.getStyle().getHorizontalMargins() + center.getStyle().getHorizontalPadding();
        int width = Display.getInstance().getDisplayWidth() - space;
        // One wrap unit is twelve "W" characters plus one font height. Labels longer than that are
        // given extra text lines in columnHeight.
        int extra = buttonFont.stringWidth("WWWWWWWWWWWW") + buttonFont.getHeight();
        int longest = 0;
        ButtonGroup buttonGroup;
        int index = 1;
        Selection s;

        Integer max = item.getSideCount();
        // The plain path is used when the item has a side count or no sub items, and also has no
        // combo groups. Its own preparations and sides are then shown directly. Otherwise each sub
        // item and each combo group item is measured and laid out.
        if ((max != null || item.getItems() == null || item.getItems().isEmpty()) && (item.getComboGroups() == null || item.getComboGroups().isEmpty())) {
            longest = getMaxWidth(item, buttonFont, longest, true);
        } else {
            if(item.getItems() != null && !item.getItems().isEmpty()) {
                for (Item subItem : item.getItems()) {
                    longest = getMaxWidth(subItem, buttonFont, longest, true);
                }
            }
            if(item.getComboGroups() != null && !item.getComboGroups().isEmpty()) {
                for (ComboGroup group : item.getComboGroups()) {
                    if (group.getItems() == null) {
                        continue;
                    }
                    for (Item subItem : group.getItems()) {
                        // Combo items are measured like side items: name, price when non-zero, " -
                        // WW", plus six font heights. getMaxWidth is then called with prep false,
                        // so only their own sides are added to the measurement.
                        int width2 = buttonFont.stringWidth((subItem.getPrice() != 0 ? subItem.getName() + " (" + Utilities.formatCurrency(subItem.getPrice()) + ")" : subItem.getName()) + " - WW");
                        width2 += (buttonFont.getHeight() * 6);
                        longest = Math.max(longest, width2);
                        longest = getMaxWidth(subItem, buttonFont, longest, false);
                    }
                }
            }
        }
        
        // Example: width 1000, longest 280 and margin 10 give 1000 / 300 = 3.33, so 3 columns.
        // Fewer than two is raised to two even if the labels then do not fit.
        int columns = (int) Math.floor((double) width / (longest + margin * 2));
        columns = Math.max(2, columns);
        
        // With longest 280 and extra 200, ceil gives 2 wrap lines. columnHeight is then (2 + 1)
        // font heights.
        int wrapColumns = (int) Math.ceil((float) longest / extra);
        // Column width spreads the usable width after the gaps of 2 * margin between columns. With
        // the numbers above it is (1000 - 40) / 3 = 320.
        int columnWidth = (int) ((float) ((width) - (margin * 2) * (columns - 1)) / columns);
        int columnHeight = (wrapColumns + 1) * buttonFont.getHeight();

        if ((max != null || item.getItems() == null || item.getItems().isEmpty()) && (item.getComboGroups() == null || item.getComboGroups().isEmpty())) {
            createPreparationsAndSides(item, requiredFont, textFont, descFont, columns, columnWidth, columnHeight, buttonFont, prepsAndIngrBox, selection, "1");
        } else {
            index = 1;
            if(item.getItems() != null && !item.getItems().isEmpty()) {
                for (Item subItem : item.getItems()) {
                    s = null;
                    if(selection.getSelections() != null) {
                        for (Selection r2 : selection.getSelections()) {
                            // Takes the first saved sub selection for this sub item to restore its
                            // choices. With no match s stays null and the sub item's groups start
                            // empty.
                            if(r2.getItem() == subItem.getId()) {
                                s = r2;
                                break;
                            }
                        }
                    }
                    // Each sub item uses gbId "1" + index, for example "11" or "12". fillSelection
                    // recurses with the same ids.
                    createPreparationsAndSides(subItem, requiredFont, textFont, descFont, columns, columnWidth, columnHeight, buttonFont, prepsAndIngrBox, s, "1"+index);
                    index++;
                }
            }
            
            if(item.getComboGroups() != null && !item.getComboGroups().isEmpty()) {
                final ArrayList<ButtonGroup> gbs = new ArrayList<>();
                for (ComboGroup group : item.getComboGroups()) {
                    // Groups with no required count or no items get no buttons. The running index
                    // still advances past their items further down.
                    if(group.getItemCount() > 0 && group.getItems() != null && !group.getItems().isEmpty()) {

                        // The captured index is where this group's first item sits in the running
                        // numbering. changeSelectedItems starts its count there.
                        final int count = index;
                        final ButtonGroup.Listener l = (selectedList, entry, selected, selectedQuantity, deselected) -> changeSelectedItems(new ArrayList(group.getItems()), "1", count, (Item) selected, group, selectedQuantity, item, (Item) deselected, descFont);
                        buttonGroup = new ButtonGroup(group, item, buttonFont, titleFont, columns, columnWidth, columnHeight, requiredFont);
                        buttonGroup.getAllStyles().setMarginBottom(margin * 3);
                        gbs.add(buttonGroup);
                        prepsAndIngrBox.add(buttonGroup);
                        if(selection != null && selection.getSelections() != null) {
                            buttonGroup.selectSelectionList(selection.getSelections());
                            for (int i = 0; i < group.getItems().size(); i++) {
                                Item item1 = group.getItems().get(i);
                                for (Selection res2 : selection.getSelections()) {
                                    // Only a saved sub selection whose refId equals this group's
                                    // id is restored here. Side entries of the same item are left
                                    // alone.
                                    if (res2.getItem() == item1.getId() && res2.getRefId() != null && res2.getRefId() == group.getId()) {
                                        // Restored entries are keyed "1" + (index + i) + "-" + id.
                                        // With index 3, the first item of the group maps to
                                        // "13-id", matching the keys that fillSelection looks up.
                                        selectionMap.put("1" + (index + i) + "-" + item1.getId(), res2);
                                        buttonGroup.getButton(item1.getId()).setDescription(new SelectionDescription(res2, descFont, 0xffffff));
                                        revalidate();
                                        break;
                                    }
                                }
                            }
                        }
                        // The listener is attached only after the restore, so restoring saved
                        // picks does not go through changeSelectedItems.
                        buttonGroup.setListener(l);
                    }
                    
                    // The index moves on by the group's item count so the next group's keys start
                    // after this one's.
                    index += group.getItems() != null ? group.getItems().size() : 0;
                }
                // All combo groups share the list under "1-" plus the item id. getItemButtonGroup
                // walks this list in order to find a group by position.
                itemButtonGroups.put("1-"+item.getId(), gbs);
            }
        }  
    }

    /**
     * This reacts to a button change. count is the key index of the first entry in queue and rises
     * by one per entry, so it tracks each entry's position. A positive quantity updates or creates
     * the entry's selection; zero or less removes it and clears the button description. A match on
     * deselected clears that item's entry as well.
     */
    private void changeSelectedItems(ArrayList queue, String gbId, int count, Item item, ComboGroup ref, int quantity, Item parent, Item deselected, Font descFont) {
        for (Object i : queue) {
            Item otherItem = (Item) i;
            if (otherItem.getId() == item.getId()) {
                // The key position is count at this entry. For example, a queue started at 3 makes
                // its second entry "14-id".
                String id = gbId + (count) + "-" + otherItem.getId();
                if (quantity > 0) {
                    Selection osel = selectionMap.get(id);
                    // A picked entry that already exists only has its quantity updated, so any
                    // choices made in the modal are kept.
                    if (osel != null) {
                        osel.setQuantity(quantity);
                    } else {
                        // Items with no preparation groups and no sides to pick are added straight
                        // away. Others are configured through ItemModal first.
                        if (otherItem.getPreparationGroups() == null && (otherItem.getSideCount() == null || otherItem.getItems() == null || otherItem.getItems().isEmpty())) {

                            Selection res = new Selection();
                            res.setName(otherItem.getName());
                            res.setMenu(otherItem.getMenu());
                            res.setItem(otherItem.getId());
                            res.setQuantity(1);
                            if(ref != null) {
                                res.setRefId(ref.getId());
                            }
                            selectionMap.put(id, res);
                            
                            ArrayList<ButtonGroup> buttonGroups = itemButtonGroups.get(gbId + "-" + parent.getId());
                            // Subtracting the main item's sub item count turns the running key
                            // index into a 1-based position among combo buttons. With two sub
                            // items, count 4 becomes 2. Side groups are kept as a single group, so
                            // the position does not matter for them.
                            ButtonGroup buttonGroup = getItemButtonGroup(buttonGroups, this.item.getItems() != null ? count - this.item.getItems().size() : count);
                            buttonGroup.getButton(otherItem.getId()).setDescription(new SelectionDescription(res, descFont, 0xffffff));
                        } else {
                            // items with preparations or sides are configured in a modal
                            Selection res = ItemModal.show(otherItem);
                            // A null result from the modal undoes the pick by deselecting the item
                            // in every group of the parent, and nothing is added to selectionMap.
                            if(res != null) {
                                res.setName(otherItem.getName());
                                res.setMenu(otherItem.getMenu());
                                res.setItem(otherItem.getId());
                                res.setQuantity(1);
                                if(ref != null) {
                                    res.setRefId(ref.getId());
                                }
                                selectionMap.put(id, res);
                                
                                ArrayList<ButtonGroup> buttonGroups = itemButtonGroups.get(gbId + "-" + parent.getId());
                                ButtonGroup buttonGroup = getItemButtonGroup(buttonGroups, this.item.getItems() != null ? count - this.item.getItems().size() : count);
                                buttonGroup.getButton(otherItem.getId()).setDescription(new SelectionDescription(res, descFont, 0xffffff));
                            } else {
                                ArrayList<ButtonGroup> buttonGroups = itemButtonGroups.get(gbId + "-" + parent.getId());
                                for (ButtonGroup buttonGroup : buttonGroups) {
                                   buttonGroup.deselectItem(otherItem.getId());
                                }
                            }
                        }
                        revalidate();
                    }
                } else {
                    // Zero or less removes both the button description and the map entry, so
                    // getSideCount and fillSelection no longer see it.
                    ArrayList<ButtonGroup> buttonGroups = itemButtonGroups.get(gbId + "-" + parent.getId());
                    ButtonGroup buttonGroup = getItemButtonGroup(buttonGroups, this.item.getItems() != null ? count - this.item.getItems().size() : count);
                    buttonGroup.getButton(otherItem.getId()).setDescription(null);
                    selectionMap.remove(id);
                }
            } else if (deselected != null && otherItem.getId() == deselected.getId()) {
               ArrayList<ButtonGroup> buttonGroups = itemButtonGroups.get(gbId + "-" + parent.getId());
                ButtonGroup buttonGroup = getItemButtonGroup(buttonGroups, this.item.getItems() != null ? count - this.item.getItems().size() : count);
                buttonGroup.getButton(otherItem.getId()).setDescription(null);
                selectionMap.remove(gbId + count + "-" + deselected.getId());
            }
            // count advances for every queue entry, including ones that are not touched, to keep
            // it equal to the entry's key position.
            count++;
        }
        // Runs after every change so the add button reflects the new side and combo totals.
        updateAddToOrder();
    }

    /**
     * Finds the group holding the currIndex-th button by subtracting the sizes of earlier groups.
     * With sizes 3 and 4, index 5 skips the first group (5 - 3 = 2) and returns the second. It
     * returns null when the index is past the last button.
     */
    private ButtonGroup getItemButtonGroup(ArrayList<ButtonGroup> buttonGroups, int currIndex) {
        if (buttonGroups.size() == 1) {
            return buttonGroups.get(0);
        } else {
            for (ButtonGroup bg : buttonGroups) {
                if(bg.getButtons().size() >= currIndex) {
                    return bg;
                } else {
                    currIndex = currIndex - bg.getButtons().size();
                }
            }
        }
        return null;
    }

    /**
     * Returns the larger of longest and this item's widest option. Preparation labels are counted
     * only when prep is true, and side labels only when the item has a side count and sub items.
     */
    private int getMaxWidth(Item item, Font buttonFont, int longest, boolean prep) {
        if (prep && item.getPreparationGroups() != null && !item.getPreparationGroups().isEmpty()) {
            for (PreparationGroup preparationGroup : item.getPreparationGroups()) {
                for (Preparation preparation : preparationGroup.getPreparations()) {
                    String label = preparation.getName();
                    Long price = preparation.getCharge();
                    // A null or zero charge leaves the label as the plain name. Otherwise the
                    // formatted charge is added in brackets.
                    if (price != null && price != 0) {
                        label = preparation.getName() + " (" + Utilities.formatCurrency(price) + ")";
                    }
                    // One font height is added to the text width of each preparation label.
                    longest = Math.max(longest, buttonFont.stringWidth(label) + buttonFont.getHeight());
                }
            }
        }
        if(item.getSideCount() != null && item.getItems() != null && !item.getItems().isEmpty()) {
            for (Item subItem : item.getItems()) {
                // Side labels add " - WW" and six font heights to the name and price, so side
                // buttons are measured wider than preparation buttons with the same text.
                int width = (buttonFont.stringWidth((subItem.getPrice() != 0 ? subItem.getName() + " (" + Utilities.formatCurrency(subItem.getPrice()) + ")" : subItem.getName()) + " - WW"));
                width += (buttonFont.getHeight() * 6);
                longest = Math.max(longest, width);
            }
        }
        return longest;
    }

    /**
     * Creates one preparation group. When the selection has preparations, that saved list is
     * selected in the new group.
     */
    private ButtonGroup createPreparationButtonGroup(PreparationGroup preparationGroup, Item item, Font buttonFont, Font titleFont, int columns, int columnWidth, int columnHeight, Font requiredFont, Font textFont, Selection selection) {
        ButtonGroup buttonGroup = new ButtonGroup(preparationGroup, item, buttonFont, titleFont, columns, columnWidth, columnHeight, requiredFont, textFont);
        buttonGroup.getAllStyles().setMarginBottom(margin * 3);
        if(selection != null && selection.getPreparations() != null) {
            buttonGroup.selectPreparationList(selection.getPreparations());
        }
        return buttonGroup;
    }

    /**
     * Adds the item's preparation groups and, when it has a side count and sub items, one side
     * group to the container. Both are registered under gbId-itemId, and saved picks are restored
     * from selection when it is not null.
     */
    private void createPreparationsAndSides(Item item, Font requiredFont, Font textFont, Font descFont, int columns, int columnWidth, int columnHeight, Font buttonFont, Container container, Selection selection, String gbId) {
        ButtonGroup buttonGroup;
        
        if(item.getPreparationGroups() != null) {

            ArrayList<ButtonGroup> gbs = new ArrayList<>();
            for (PreparationGroup preparationGroup : item.getPreparationGroups()) {
                // Preparation picks do not go into selectionMap. fillSelection reads them straight
                // from the groups, so the listener only refreshes the add button.
                ButtonGroup.Listener l = (selectedList, entry, selected, selectedQuantity, deselected) -> updateAddToOrder();
                buttonGroup = createPreparationButtonGroup(preparationGroup, item, buttonFont, titleFont, columns, columnWidth, columnHeight, requiredFont, textFont, selection);
                buttonGroup.setListener(l);
                gbs.add(buttonGroup);
                container.add(buttonGroup);
            }
            // An item with an empty preparation list gets no map entry, so fillSelection sees a
            // null list and leaves preparations alone.
            if(!gbs.isEmpty()) {
                preparationButtonGroups.put(gbId+"-"+item.getId(), gbs);
            }
        }

        if(item.getSideCount() != null) {
            if(item.getItems() != null && !item.getItems().isEmpty()) {
                // Side lists start counting at 1, so the first side's key is gbId + "1" + "-" +
                // id, the same as the restore below. ref is null, so new entries count toward
                // getSideCount.
                ButtonGroup.Listener l = (selectedList, entry, selected, selectedQuantity, deselected) -> changeSelectedItems(new ArrayList(item.getItems()), gbId, 1, (Item) selected, null, selectedQuantity, item, (Item) deselected, descFont);
                buttonGroup = new ButtonGroup(item, buttonFont, titleFont, columns, columnWidth, columnHeight, requiredFont);
                ArrayList<ButtonGroup> gbs = new ArrayList<>();
                gbs.add(buttonGroup);
                itemButtonGroups.put(gbId+"-"+item.getId(), gbs);
                buttonGroup.getAllStyles().setMarginBottom(margin * 3);
                container.add(buttonGroup);
                if(selection != null && selection.getSelections() != null) {
                    buttonGroup.selectSelectionList(selection.getSelections());
                    for (int i = 0; i < item.getItems().size(); i++) {
                        Item item1 = item.getItems().get(i);
                        for (Selection sel : selection.getSelections()) {
                            if(sel.getItem() == item1.getId()) {
                                // Each saved sub selection for a side is keyed by its 1-based
                                // position in the item list. For example, the third side of gbId
                                // "1" becomes "13-id".
                                selectionMap.put(gbId+(i + 1) + "-" + item1.getId(), sel);
                                buttonGroup.getButton(item1.getId()).setDescription(new SelectionDescription(sel, descFont, 0xffffff));
                                revalidate();
                                break;
                            }
                        }
                    }
                }
                // The listener is set after restoring so the restore does not run
                // changeSelectedItems.
                buttonGroup.setListener(l);
            }
        }
        
    }

    /**
     * Raises the quantity and re-enables minus. Plus is disabled once the quantity reaches the
     * item's available count or the configured maximum, whichever comes first.
     */
    private void incrementQuantity() {
        selection.setQuantity(selection.getQuantity() + 1);
        quantityLabel.setText("x" + selection.getQuantity());
        if(!minus.isEnabled()) {
            minus.setEnabled(true);
        }
        if ((item.getAvailable() != null && selection.getQuantity() == item.getAvailable()) || (selection.getQuantity() == Utilities.getMaxQuantity())) {
            plus.setEnabled(false);
        }
    }

    /**
     * Lowers the quantity and re-enables plus. Minus is disabled at 1, and since the button is
     * then off, the quantity is not taken below that by this screen.
     */
    private void decrementQuantity() {

        selection.setQuantity(selection.getQuantity() - 1);
        quantityLabel.setText("x" + selection.getQuantity());
        if(selection.getQuantity() == 1) {
            minus.setEnabled(false);
        }
        if(!plus.isEnabled()) {
            plus.setEnabled(true);
        }
    }

    /**
     * Leaves the screen. saved is true only after an Order reply to the post, and false for
     * cancel.
     */
    private void back(boolean saved) {
        // an edited selection removed by a save that was not accepted goes back as it was
        if (!saved && removed) {
            try {
                Mappable m = FormManager.WSSERVICE.postRequest("/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/selection", new Mappable[] {original}).getMappable();
                if (m instanceof Order) {
                    FormManager.setOrder((Order) m);
                }
            } catch (Exception e) {
                Log.e(e);
            }
        }
        // The flag set in the constructor decides the target, and the review screen is told
        // whether the selection was saved.
        if (menuScreen) {
            FormManager.show(new MenuScreen());
        } else {
            FormManager.show(new ReviewScreen(saved));
        }
    }
    
}
