/*
 * Builds a Codename One container for one kiosk choice group: a title row with a hint label above
 * a grid of buttons. It can show a combo group's items, an item's sides or a preparation group's
 * options. Each constructor lays buttons out row by row and registers them in buttonMap (by id),
 * buttons (display order) and buttonPos (source index), then sets the min/max bounds and the hint
 * text. Plain buttons toggle through setSelected, which applies max. Quantity buttons report
 * through quantityChanged. Both paths keep the selected list sorted by position and notify the
 * Listener with the whole current selection.
 */
package com.selnoto.one.ui.kiosk;

import com.codename1.components.SpanLabel;
import com.codename1.ui.Container;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.selnoto.db.Mappable;
import com.selnoto.one.ui.Notification;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.ComboGroup;
import com.selnoto.touchscreen.ui.Item;
import com.selnoto.touchscreen.ui.Preparation;
import com.selnoto.touchscreen.ui.PreparationGroup;
import com.selnoto.touchscreen.ui.Selection;
import com.selnoto.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ButtonGroup  extends Container {

    private final int margin = Utilities.getMargin();
    private final Container titleBox = new Container(new FlowLayout());
    /**
     * Kept sorted by each button's source index (see addSelected), so index 0 is always the
     * lowest-positioned selected button.
     */
    private final ArrayList<SelectableButton> selected = new ArrayList<>();
    private final HashMap<Long, SelectableButton> buttonMap = new HashMap<>();
    /**
     * Source-list index of each button, used only to order selected; every button built here has
     * an entry.
     */
    private final HashMap<SelectableButton, Integer> buttonPos = new HashMap<>();
    private final ArrayList<SelectableButton> buttons = new ArrayList<>();
    private final Label required = new Label();
    private final Container grid = new Container(BoxLayout.y());
    private final SpanLabel title = new SpanLabel();
    /**
     * Null means no upper bound; setSelected only evicts when this is set.
     */
    private Integer max;
    private Integer min;
    private Listener listener;
    private Item item;
    private ComboGroup comboGroup;
    private PreparationGroup preparationGroup;

    public PreparationGroup getPreparationGroup() {
        return preparationGroup;
    }

    public ComboGroup getComboGroup() {
        return comboGroup;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
    
    /**
     * Shared base for every other constructor: it styles and places the title row at NORTH and the
     * empty grid at SOUTH, which the others then fill.
     */
    public ButtonGroup(
        Font buttonFont,
        Font titleFont,
        int btnPerRow,
        int btnWidth, 
        int btnHeight,
        Font requiredFont
    ){
        super(new BorderLayout());
        
        title.getTextAllStyles().setFont(titleFont);
        title.getTextAllStyles().setFgColor(0x0c0d34);
        this.required.getAllStyles().setFont(requiredFont);
        this.required.getAllStyles().setFgColor(0x50b9de);
        this.required.getAllStyles().setMarginLeft(margin);
        // Centers the smaller hint font against the title font, for example title height 40 and
        // hint height 24 give a top margin of 8.
        this.required.getAllStyles().setMarginTop((titleFont.getHeight() - requiredFont.getHeight()) / 2);
        
        titleBox.add(title);
        titleBox.add(required);
        add(BorderLayout.NORTH, titleBox);
        
        add(BorderLayout.SOUTH, grid);
    }

    /**
     * Combo variant: a combo that includes one item gets toggle buttons, and a larger one gets
     * quantity buttons that share a group.
     */
    public ButtonGroup(
        ComboGroup comboGroup,
        Item item,
        Font itemFont,
        Font titleFont,
        int btnPerRow,
        int btnWidth,
        int btnHeight,
        Font requiredFont
    ){ 
        this(itemFont, titleFont, btnPerRow, btnWidth, btnHeight, requiredFont);

        List<Item> items = comboGroup.getItems();
        Container elementBox = new Container(BoxLayout.x());

        title.setText(comboGroup.getName());

        // With an item count of 1, min and max both become 1, so tapping a second button evicts
        // the first and the group behaves like radio buttons.
        if (comboGroup.getItemCount() == 1){ 
            for (int i = 0; i < items.size(); i++){
                Item subItem = items.get(i);
                
                String text = subItem.getName();
                SelnotoSpanButton btn = new SelnotoSpanButton.Builder()
                    .setText(text)
                    .setFont(itemFont)
                    .setBgColor(0xffffff)
                    .setFontColor(0x0c0d34)
                    .setPressedBgColor(0x0c0d34)
                    .setPressedFontColor(0xffffff)
                    .build();

                btn.setMappable(subItem);
                btn.setFixedWidth(btnWidth);
                btn.setActionListener(evt->{
                    setSelected(btn);
                });

                btn.getAllStyles().setMarginTop(margin * 2);
                // Every button except the first in a row gets a left gap; with 3 per row, indexes
                // 0, 3 and 6 get none.
                if ((i%btnPerRow)!=0){
                    btn.getAllStyles().setMarginLeft(margin * 2);
                }

                elementBox.add(btn);
                buttonMap.put(subItem.getId(), btn);
                buttons.add(btn);
                buttonPos.put(btn, i);
                // This runs on each pass with all buttons so far, so the last pass sizes every
                // button alike.
                setSameSize(buttonMap.values().toArray(new SelnotoSpanButton[buttonMap.size()]));

                // Closes a full row; with 3 per row, i = 2 gives (2+1) % 3 == 0, so the row is
                // added and a new one begins.
                if ((i+1) % btnPerRow ==0){
                    grid.add(elementBox);
                    elementBox = new Container(BoxLayout.x());
                }
                // Invalid items and items with zero stock cannot be tapped; a null availability
                // means no stock limit applies.
                if (!subItem.isValid() || (subItem.getAvailable() != null && subItem.getAvailable() == 0)) {
                    btn.setEnabled(false);
                }
            }
        } else {
            // The group is created with the combo's item count, and each button is added to it;
            // adjustMaximums runs only after every button has its own absolute cap.
            QuantitySpanButton.Group group = new QuantitySpanButton.Group(comboGroup.getItemCount());
            for (int i = 0; i < items.size(); i++){
                Item subItem = items.get(i);
                
                String text = subItem.getName();
                QuantitySpanButton btn = new QuantitySpanButton.Builder()
                    .setText(text)
                    .setFont(itemFont)
                    .setBgColor(0xffffff)
                    .setFontColor(0x0c0d34)
                    .setPressedBgColor(0x0c0d34)
                    .setPressedFontColor(0xffffff)
                    .build();
                btn.setMappable(subItem);
                btn.setFixedWidth(btnWidth);
                btn.addListener((oldQuantity, quantity) -> {
                    quantityChanged(btn, quantity);
                });
                btn.getAllStyles().setMarginTop(margin * 2);

                if ((i%btnPerRow)!=0){
                    btn.getAllStyles().setMarginLeft(margin * 2);
                }

                elementBox.add(btn);
                buttonMap.put(subItem.getId(), btn);
                buttons.add(btn);
                buttonPos.put(btn, i);
                setSameSize(buttonMap.values().toArray(new QuantitySpanButton[buttonMap.size()]));

                if ((i+1) % btnPerRow ==0){
                    grid.add(elementBox);
                    elementBox = new Container(BoxLayout.x());
                }
                
                group.add(btn);

                // An invalid item gets a cap of 0, and a tap on it while disabled shows an "item
                // unavailable" notification.
                if (!subItem.isValid()) {
                    btn.setDisabledListener(evt -> {
                        new Notification(
                            Selnoto.getResourceBundle().getString("ERROR"), 
                            Selnoto.getResourceBundle().getString("ITEM_UNAVAILABLE")
                        ).show();
                    });
                    btn.setAbsoluteMax(0);
                } else if (subItem.getAvailable() != null) {
                    if (subItem.getAvailable() == 0) {
                        btn.setDisabledListener(evt -> {
                            new Notification(
                                Selnoto.getResourceBundle().getString("ERROR"), 
                                Selnoto.getResourceBundle().getString("ITEM_UNAVAILABLE")
                            ).show();
                        });
                    }
                    // Stock only caps the button when it is below the combo size: item count 3
                    // with 2 available caps at 2, while 5 available leaves no cap.
                    if (subItem.getAvailable() < comboGroup.getItemCount()) {
                        btn.setAbsoluteMax(subItem.getAvailable());
                    }
                }
            }
            group.adjustMaximums();
        }
        // Adds the last, partly filled row; without this, items after the last full row would not
        // be shown.
        if (elementBox.getComponentCount() > 0){
            grid.add(elementBox);
        }
        // Hint text: the localized count message with its periods stripped, wrapped in
        // parentheses.
        required.setText("("+ StringUtils.replace(Selnoto.getResourceBundle().getString("COMBO_GROUP_ITEMS_INCLUDED", new String[] {Integer.toString(comboGroup.getItemCount())}), ".", "")+")");

        // A combo must be filled exactly, so the lower and upper bounds are equal.
        max = comboGroup.getItemCount();
        min = comboGroup.getItemCount();
        this.comboGroup = comboGroup;
    }

    /**
     * Sides variant: one quantity button per sub-item of the given item, titled with the localized
     * "SIDES" text.
     */
    public ButtonGroup(
        Item item,
        Font itemFont,
        Font titleFont,
        int btnPerRow,
        int btnWidth,
        int btnHeight,
        Font requiredFont
    ){
        this(itemFont, titleFont, btnPerRow, btnWidth, btnHeight, requiredFont);

        List<Item> items = item.getItems();
        Container elementBox = new Container(BoxLayout.x());

        title.setText(Selnoto.getResourceBundle().getString("SIDES"));
        
        for (int i = 0; i < items.size(); i++){
            Item subItem = items.get(i);
            
            // Shows the price only when it is non-zero, for example "Fries (price)" versus plain
            // "Fries".
            String text = subItem.getPrice() != 0 ? subItem.getName()+" ("+Utilities.formatCurrency(subItem.getPrice())+")" : subItem.getName();
            QuantitySpanButton btn = new QuantitySpanButton.Builder()
                .setText(text)
                .setFont(itemFont)
                .setBgColor(0xffffff)
                .setFontColor(0x0c0d34)
                .setPressedBgColor(0x0c0d34)
                .setPressedFontColor(0xffffff)
                .build();
            btn.setMappable(subItem);
            btn.setFixedWidth(btnWidth);
            btn.addListener((oldQuantity, quantity) -> {
                quantityChanged(btn, quantity);
            });
            btn.getAllStyles().setMarginTop(margin * 2);

            if ((i%btnPerRow)!=0){
                btn.getAllStyles().setMarginLeft(margin * 2);
            }

            elementBox.add(btn);
            buttonMap.put(subItem.getId(), btn);
            buttons.add(btn);
            buttonPos.put(btn, i);

            if ((i+1) % btnPerRow ==0){
                grid.add(elementBox);
                elementBox = new Container(BoxLayout.x());
            }
        }
        if (elementBox.getComponentCount() > 0){
            grid.add(elementBox);
        }

        // With a side count of 0, min and max stay null and no hint text is set, so the number of
        // sides is not bounded.
        if (item.getSideCount() > 0){
            required.setText("("+ StringUtils.replace(Selnoto.getResourceBundle().getString("SIDE_ITEMS_INCLUDED", new String[] {Integer.toString(item.getSideCount())}), ".", "")+")");

            min = item.getSideCount();
            max = item.getSideCount();
        }
        setSameSize(buttonMap.values().toArray(new QuantitySpanButton[buttonMap.size()]));
        this.item = item;
        this.listener = listener;
    }

    /**
     * Preparation variant: toggle buttons for each preparation, with an extra "optional" label
     * when the group is not required.
     */
    public ButtonGroup(
        PreparationGroup preparationGroup,
        Item item,
        Font itemFont,
        Font titleFont,
        int btnPerRow,
        int btnWidth,
        int btnHeight,
        Font requiredFont,
        Font optionalFont
    ){
        this(itemFont, titleFont, btnPerRow, btnWidth, btnHeight, requiredFont);
        List<Preparation> preparations = preparationGroup.getPreparations();
        Container elementBox = new Container(BoxLayout.x());

        title.setText(preparationGroup.getName());
        if (!preparationGroup.isRequired()) {
            Label optional = new Label(Selnoto.getResourceBundle().getString("OPTIONAL"));
            optional.getAllStyles().setFont(optionalFont);
            optional.getAllStyles().setFgColor(0x50b9de);
            optional.getAllStyles().setMarginLeft(margin);
            optional.getAllStyles().setMarginTop((titleFont.getHeight() - optionalFont.getHeight()) / 2);
            titleBox.add(optional);
        }
        for (int i = 0; i < preparations.size(); i++){
            Preparation subItem = preparations.get(i);
            
            // A null or zero charge shows the name alone.
            String text = subItem.getCharge() != null && subItem.getCharge().longValue() != 0 ?  subItem.getName()+" ("+Utilities.formatCurrency(subItem.getCharge())+")" : subItem.getName();
            SelnotoSpanButton btn = new SelnotoSpanButton.Builder()
                .setText(text)
                .setFont(itemFont)
                .setBgColor(0xffffff)
                .setFontColor(0x0c0d34)
                .setPressedBgColor(0x0c0d34)
                .setPressedFontColor(0xffffff)
                .build();
            
            btn.setMappable(subItem);
            btn.setFixedWidth(btnWidth);
            btn.setActionListener(evt->{
                setSelected(btn);
            });

            btn.getAllStyles().setMarginTop(margin * 2);
            if ((i%btnPerRow)!=0){
                btn.getAllStyles().setMarginLeft(margin * 2);
            }

            elementBox.add(btn);
            buttonMap.put(subItem.getId(), btn);
            buttons.add(btn);
            buttonPos.put(btn, i);

            if ((i+1) % btnPerRow ==0){
                grid.add(elementBox);
                elementBox = new Container(BoxLayout.x());
            }
        }
        if (elementBox.getComponentCount() > 0){
            grid.add(elementBox);
        }

        // Three cases. Min 1 and max 3 pick the range text with bounds 1..3. Min 2 with max 2 (or
        // max 0) falls to the "pick X" text. Min 0 with max 4 gives "pick up to X". Both 0 leaves
        // no hint and no bounds.
        if (preparationGroup.getMinAllowed() > 0 && preparationGroup.getMaxAllowed() > 0 &&
            preparationGroup.getMinAllowed() != preparationGroup.getMaxAllowed()) {
            required.setText("("+ StringUtils.replace(Selnoto.getResourceBundle().getString("PICK_AT_LEAST_X_UP_TO_Y",
                new String[] {
                    Integer.toString(preparationGroup.getMinAllowed()),
                    Integer.toString(preparationGroup.getMaxAllowed())
                }), ".", "")+")");
            min = preparationGroup.getMinAllowed();
            max = preparationGroup.getMaxAllowed();
        } else if (preparationGroup.getMinAllowed() > 0) {
            required.setText("("+ StringUtils.replace(Selnoto.getResourceBundle().getString("PICK_X", new String[] {Integer.toString(preparationGroup.getMinAllowed())}), ".", "")+")");
            min = preparationGroup.getMinAllowed();
            // A max of 0 here means no upper bound, so max stays null.
            if (preparationGroup.getMaxAllowed() > 0) {
                max = preparationGroup.getMaxAllowed();
            }
        } else if (preparationGroup.getMaxAllowed() > 0) {
            required.setText("("+ StringUtils.replace(Selnoto.getResourceBundle().getString("PICK_UP_TO_X", new String[] {Integer.toString(preparationGroup.getMaxAllowed())}), ".", "")+")");
            max = preparationGroup.getMaxAllowed();
        }
        setSameSize(buttonMap.values().toArray(new SelnotoSpanButton[buttonMap.size()]));
        this.preparationGroup = preparationGroup;
    }

    /**
     * Returns the mapped objects in button position order, taken from the sorted selected list.
     */
    public ArrayList<Mappable> getSelected(){
        ArrayList<Mappable> selectedItems = new ArrayList<>();
        for (SelectableButton itemBtn : selected){
            selectedItems.add(itemBtn.getMappable());
        }
        return selectedItems;
    }

    /**
     * Returns null for an id that has no button in this group.
     */
    public SelectableButton getButton(long id) {
        return buttonMap.get(id);
    }

    public ArrayList<SelectableButton> getButtons() {
        return buttons;
    }

    /**
     * Sorted insert by source index. For selected positions [1, 4], inserting position 3 stops at
     * i = 1 and gives [1, 3, 4]. The button must belong to this group, since unboxing a missing
     * position throws.
     */
    private void addSelected(SelectableButton button) {
        int buttonPos = this.buttonPos.get(button);
        int i = 0;
        while(i < selected.size() && this.buttonPos.get(selected.get(i)) < buttonPos) {
            i++;
        }
        selected.add(i, button);
    }

    public ArrayList<SelectableButton> getSelectedButtons() {
        return selected;
    }

    /**
     * Toggles a plain button. When the selection is already at max, the lowest-positioned
     * selection is dropped first and reported as removed. For example, with max 2 and positions
     * [0, 3] selected, tapping 5 leaves [3, 5] and reports 0's item.
     */
    public void setSelected(SelectableButton button){
        Mappable removed = null;
        if (!selected.contains(button)){
            if (max != null && selected.size() == max) {
                removed = selected.get(0).getMappable();
                selected.get(0).setSelected(false);
                selected.remove(0);
            }

            button.setSelected(true);
            addSelected(button);
        } else {
            button.setSelected(false);
            selected.remove(button);
        }
        if (listener != null){
            // The value is 1 when the button ended up selected and 0 when it was deselected.
            listener.selectChanged(getSelected(), buttons.indexOf(button), button.getMappable(),
                    selected.contains(button) ? 1 : 0, removed);
        }
        revalidate();
    }

    /**
     * Goes through setSelected, so the listener fires and max applies for each entry. Ids not in
     * this group are skipped, and an entry already selected is toggled off.
     */
    public void selectPreparationList(ArrayList<Preparation> items) {
        for (Preparation preparation : items) {
            SelectableButton btn = buttonMap.get(preparation.getId());
            if (btn != null) {
                setSelected(btn);
            }
        }
    }

    /**
     * Restores saved selections by item id. Plain buttons are marked directly, with no listener
     * call and no max check.
     */
    public void selectSelectionList(ArrayList<Selection> items) {
        for (Selection selection : items) {
            SelectableButton btn = buttonMap.get(selection.getItem());
            if (btn instanceof QuantitySpanButton) {
                QuantitySpanButton quantityBtn = (QuantitySpanButton) btn;
                // Raises a cap that is below the saved quantity so the restore is not clipped; for
                // example, cap 1 and quantity 2 give cap 3.
                if (quantityBtn.getAbsoluteMax() != null && quantityBtn.getAbsoluteMax() < selection.getQuantity()) {
                    quantityBtn.setAbsoluteMax(quantityBtn.getAbsoluteMax() + selection.getQuantity());
                }
                quantityBtn.setQuantity(selection.getQuantity(), true);
            } else if (btn != null) {
                btn.setSelected(true);
                addSelected(btn);
            }
        }
    }

    /**
     * Quantity buttons are zeroed through setQuantity. Plain buttons are cleared and dropped from
     * selected without notifying the listener.
     */
    public void deselectItem(long selectableItem) {
        SelectableButton btn = buttonMap.get(selectableItem);
        if (btn instanceof QuantitySpanButton) {
            QuantitySpanButton quantityBtn = (QuantitySpanButton) btn;
            quantityBtn.setQuantity(0, false);
        } else if (btn != null) {
            btn.setSelected(false);
            selected.remove(btn);
        }
    }

    /**
     * Keeps selected in step with quantities. A button joins when its quantity rises above zero
     * and leaves when it reaches zero. The listener gets the quantity as its value and never a
     * removed item, since quantity changes here do not evict.
     */
    private void quantityChanged(QuantitySpanButton button, int quantity) {
        if (selected.contains(button)) {
            if (quantity == 0) {
                selected.remove(button);
            }
        } else {
            if (quantity > 0) {
                addSelected(button);
            }
        }
        if (listener != null){
            listener.selectChanged(getSelected(), buttons.indexOf(button), button.getMappable(), quantity, null);
        }
    }

    @Override
    protected void initComponent() {
        // Lays the group out again once it is attached, so rows added during construction get
        // sized.
        this.revalidate();
    }

    /**
     * Receives the full current selection, the changed button's index in display order, its mapped
     * object, its new value (1/0 or a quantity) and any item evicted by the max rule.
     */
    public interface Listener {
        public void selectChanged(
            ArrayList<Mappable> items,
            int index,
            Mappable item,
            int value,
            Mappable removed
        );
    }
}
