/*
 * Lets the user pick side items or combo group items for a menu, using the selection list and OK
 * button of SelectOptions. With a limit of 1 and rerun allowed, each item is a plain toggle
 * button. Otherwise each item is a quantity button, and each change of its count becomes repeated
 * ids in the selected list. A second constructor preselects earlier choices. getMappables folds
 * the ids back into Selections with counts, and show runs the view in a Modal and returns those
 * Selections when it was submitted.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Component;
import com.codename1.ui.layouts.BorderLayout;
import com.selnoto.db.Mappable;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.Item;
import com.selnoto.touchscreen.ui.Selection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SelectItems extends SelectOptions {
    private long menu;
    private QuantityButton.Group quantityButtonGroup;
    private final Long refId;
    
    public SelectItems(List<Item> items, long menu, Integer limit, boolean includeRerun, Long refId) {
        // The cap applies only when includeRerun is true. min starts at 0 and max is limit or
        // null, so without rerun the selection is unbounded and never auto-submits.
        super(null, includeRerun ? limit : null);
        this.menu = menu;

        if (refId == null) {
            ok.setText(Selnoto.getResourceBundle().getString("APPLY_SIDE_ITEMS").toUpperCase());
        } else {
            ok.setText(Selnoto.getResourceBundle().getString("APPLY_COMBO_GROUP_ITEMS").toUpperCase());
        }
        quantityButtonGroup = new QuantityButton.Group(includeRerun ? limit : null);
        if (limit != null) {                       
            String[] messageParams = {String.valueOf(limit)};
            label.setText(Selnoto.getResourceBundle().getString("SIDE_ITEMS_INCLUDED", messageParams));
        }
        ArrayList<Component> list = new ArrayList<Component>();
        // In single-choice mode max is 1, so tapping another item replaces the current one in
        // toggle, and the first selection submits at once.
        if (limit != null && limit == 1 && includeRerun) {
            for (final Item item : items) {
                final ItemButton button = new ItemButton(item);
                if (!item.isValid()) {
                    button.setEnabled(false);
                }
                button.addActionListener(evt -> { 
                    toggle(button); 
                });
                list.add(button);
            }
        } else {
            for (final Item item : items) {
                final QuantityButton button = new QuantityButton(item, includeRerun ? limit : null);
                if (!item.isValid()) {
                    button.setEnabled(false);
                }
                button.addActionListener(evt -> { 
                    quantityChange(item.getId(), ((QuantityButton) evt.getSource()).getQuantity());
                });
                list.add(button);
                quantityButtonGroup.add(button);
            }
        }
        buttonContainer.remove(); 
        // The VerticalBar takes 95% of the modal's content height, minus the label and OK rows
        // measured by getUnavailableHeight.
        buttonContainer = new VerticalBar(Modal.getContentHeightFromPercentage(0.95f) - getUnavailableHeight(), Modal.getContentWidthFromPercentage(0.95f), null, null, false, true, false, list);
        add(BorderLayout.CENTER, buttonContainer);
        
        // For combo groups min becomes max. With a limit, OK is hidden and the view submits when
        // the count reaches it; for example, limit 2 submits on the second unit. With max null,
        // min just becomes 0.
        if (refId != null) {
            setMin(max);
        }
        this.refId = refId;
    }

    public SelectItems(List<Item> items, ArrayList<Selection> selectionList, long menu, Integer limit, boolean includeRerun, Long refId) {
        this(items, menu, limit, includeRerun, refId);
        ArrayList<Component> list = new ArrayList<Component>();

        List<Component> components;
        if (buttonContainer instanceof VerticalBar) {
            components = ((VerticalBar)buttonContainer).getCmps();
        } else {
            components = buttonContainer.getChildrenAsList(true);
        }

        // Preselected ids go straight into selected instead of through add, so restoring a full
        // selection neither auto-submits nor changes OK until the check at the end.
        if (limit != null && limit == 1 && includeRerun) {
            for (Selection selection : selectionList) {
                for (Component component : components) {
                    SelnotoButton button = (SelnotoButton)component;
                    // A null refId accepts every selection for the item; otherwise only selections
                    // for this combo group count.
                    if (button.getId() == selection.getItem() && (refId == null || refId.equals(selection.getRefId()))) {
                        selected.add(selection.getItem());
                        button.setSelected(true);
                    }
                }
            }
        } else {
            for (Selection selection : selectionList) {
                for (Component component : components) {
                    QuantityButton button = (QuantityButton)component;
                    if (button.getId() == selection.getItem() && (refId == null || refId.equals(selection.getRefId()))) {
                        button.setQuantity(selection.getQuantity());
                        // selected holds one entry per unit, so quantity 3 of item 7 adds 7 three
                        // times.
                        for (int i=0; i<selection.getQuantity(); i++) {
                            selected.add(selection.getItem());
                        }
                    }
                }
            }
        }
        quantityButtonGroup.adjustMaximums();
        if (selected.size() >= min) {
            ok.setEnabled(true);
        }
    }

    /**
     * Brings the count of itemId in selected to quantity through add and remove, so OK state
     * updates and add can auto-submit at max. For example, a count of 1 changed to 3 adds two
     * copies, and each remove(Long) drops one occurrence.
     */
    private void quantityChange(Long itemId, int quantity) {
        int currentQuantity = Collections.frequency(selected, itemId);
        int difference = Math.abs(currentQuantity - quantity);
        if (currentQuantity > quantity) {
            for (int i=0; i<difference;i++) {
                remove(itemId);
            }
        } else if (currentQuantity < quantity) {
            for (int i=0; i<difference;i++) {
                add(itemId);
            }
        }
    }
    
    @Override
    public ArrayList<Mappable> getMappables() {
        ArrayList<Selection> list = new ArrayList<>();
        for (long itemId : selected) {
            boolean exist = false;
            for (Selection s : list) {
                if (s.getItem() == itemId) {
                    s.setQuantity(s.getQuantity() + 1);
                    exist = true;
                    break;
                }
            }
            if (!exist) {
                Selection selection = new Selection();
                selection.setRefId(refId);
                selection.setItem(itemId);
                selection.setMenu(menu);
                selection.setQuantity(1);
                list.add(selection);
            }
        }
        return new ArrayList(list);
    }    

    public static ArrayList<Selection> show(String title, SelectItems items) {
        new Modal(title, items).show();
        // Null means submit had not run by the time show returned.
        return items.isSubmitted() ? new ArrayList(items.getMappables()) : null;
    }
}
