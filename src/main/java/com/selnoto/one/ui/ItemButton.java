/*
 * Presents an Item as a button showing its name, colours, icon and a badge with its available
 * count. On a press, it copies the current seat, course and quantity from any attached selectors
 * into the shared Selection and passes it with the menu to Utilities.newSelection. If that accepts
 * it, the tracked stock drops by the quantity, the badge and enabled state are refreshed, and an
 * optional listener is told. Selectors and menu are attached through setters at any time and read
 * only at press time.
 */
package com.selnoto.one.ui;

import com.selnoto.CustomerOrder;
import com.selnoto.one.ui.desktop.Menu;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.ui.Item;
import com.selnoto.touchscreen.ui.Selection;

public class ItemButton extends SelnotoButton {

    public interface ItemAddedListener {
        void itemAdded(Item item);
    }

    /**
     * Each selector is optional; when one is null that part of the selection keeps its previous
     * value.
     */
    private CourseSeatSelector courseSelector;

    private CourseSeatSelector seatSelector;

    private CourseSeatSelector quantitySelector;

    private Menu menu;

    public ItemButton(Item item) {
        setText(item.getName());
        setBgColor(item.getBackgroundColor());
        setFontColor(item.getFontColor());
        setId(item.getId());
        setSource(item);
        updateItem();
        setTextPosition(BOTTOM);
        setIcon(item.getIconUrl());
    }

    /**
     * Only this constructor sets selection and registers press handling, with no added-item
     * listener.
     */
    public ItemButton(Item item, Selection selection) {
        this(item);
        this.selection = selection;
        addActionListener();
    }

    private Selection selection;

    public void addActionListener() {
        addItemAddedListener(null);
    }

    /**
     * Each call registers another action listener, so calling it twice runs this handling twice
     * per press.
     */
    public void addItemAddedListener(ItemAddedListener itemAddedListener) {
        addActionListener(ae -> {
            // The fields are read when the button is pressed, so selectors attached after
            // registration still take effect.
            CourseSeatSelector seatSelector = this.seatSelector;
            if (seatSelector != null) {
                selection.setSeat(seatSelector.getSelected());
            }
            CourseSeatSelector courseSelector = this.courseSelector;
            if (courseSelector != null) {
                selection.setCourse(courseSelector.getSelected());
            }
            CourseSeatSelector quantitySelector = this.quantitySelector;
            if (quantitySelector != null) {
                selection.setQuantity(quantitySelector.getSelected());
                // After its value is copied, the quantity is reset to 1 so the next press defaults
                // to a single item.
                if (Configuration.getBooleanParam("TS_QUANTITY_RESET")) {
                    this.quantitySelector.setSelected(1);
                }
            }
            if (Utilities.newSelection(selection, menu)) {
                // Stock is reduced only for items with a tracked count, and not when the
                // checked-out order is a refund. For example, 5 available minus quantity 2 shows a
                // badge of 3.
                if (getSource().getAvailable() != null && (FormManager.getCheckedOutOrder() == null || FormManager.getCheckedOutOrder().getType() != CustomerOrder.TYPE_REFUND)) {
                    setAvailable(getSource().getAvailable() - selection.getQuantity());
                    updateItem();
                }
                if (itemAddedListener != null) {
                    itemAddedListener.itemAdded(getSource());
                }
            }
        });
    }

    @Override
    public Item getSource() {
        return (Item) super.getSource();
    }

    public void setCourseSelector(CourseSeatSelector selector) {
        courseSelector = selector;
    }

    public void setSeatSelector(CourseSeatSelector selector) {
        seatSelector = selector;
    }

    public void setQuantitySelector(CourseSeatSelector selector) {
        quantitySelector = selector;
    }

    public void setMenu(Menu menu) {
        this.menu = menu;
    }

    /**
     * A null count clears the badge, as in updateItem.
     */
    public void setAvailable(Integer available) {
        getSource().setAvailable(available);
        setBadge(available != null ? String.valueOf(available) : null);
    }

    /**
     * Without a tracked count the badge is cleared and the enabled state is left unchanged.
     */
    public void updateItem() {
        Item item = getSource();
        if (item.getAvailable() != null) {
            setBadge(String.valueOf(item.getAvailable()));
            // With a tracked count, the button stays enabled at zero or below only when the
            // checked-out order is a refund.
            setEnabled(item.getAvailable() > 0 || FormManager.getCheckedOutOrder() != null && FormManager.getCheckedOutOrder().getType() == CustomerOrder.TYPE_REFUND);
        } else {
            setBadge((String) null);
        }
    }

}
