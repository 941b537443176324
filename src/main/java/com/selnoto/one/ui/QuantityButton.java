/*
 * A counter widget that lays out a minus button, a central label button and a plus button, and
 * keeps a quantity with an optional cap and an optional stock count. Presses go through increment,
 * decrement or toggle, which adjust the stock count, call setQuantity and then notify the
 * registered listeners. setQuantity refreshes the label, which buttons are enabled and the central
 * button's selection. Group shares one cap across several of these widgets by recomputing each
 * member's max after any member changes.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Container;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.selnoto.touchscreen.ui.Item;

import java.util.ArrayList;

public class QuantityButton extends Container {
    private final int margin;
    
    private SelnotoButton.Builder base;
    private SelnotoButton left;
    private SelnotoButton right;
    
    protected SelnotoButton center;

    private ArrayList<ActionListener> listeners;
    
    protected int quantity;
    /**
     * Amount the central button sets when pressed at zero; starts at 1.
     */
    private int toggleQuantity;
    
    private boolean alwaysShowQuantity;
    
    /**
     * Null means no cap.
     */
    private Integer max;
    private String text;
    /**
     * Null when no stock is tracked; increment, decrement and toggle move units between this and
     * quantity, so their sum stays constant through those paths.
     */
    private Integer available;
    
    public static class Group {
        ArrayList<QuantityButton> buttons;
        Integer max;
        
        public Group() {
            buttons = new ArrayList<QuantityButton>();
        }
        
        public Group(Integer max) {
            this();
            this.max = max;
        }

        public void add(QuantityButton btn) {
            // Recomputation is triggered only by presses, because setQuantity called directly
            // never fires the listeners.
            btn.addActionListener(event -> adjustMaximums());
            buttons.add(btn);
        }
        
        /**
         * Each member may grow into whatever the others leave unused: with cap 10 and quantities 3
         * and 4, remaining is 3, so the maxes become 6 and 7.
         */
        public void adjustMaximums() {
            if(max != null) {
                int allocated = 0;
                for(QuantityButton btn : buttons) {
                    allocated += btn.getQuantity();
                }
                int remaining = max - allocated;
                for(QuantityButton btn : buttons) {
                    btn.setMax(remaining + btn.getQuantity());
                }
            }
        }
        
        public void setMax(int max) {
            this.max = max;
        }
    }

    public QuantityButton() {
        super(new BorderLayout());
        
        margin = Utilities.getMargin();
        
        listeners = new ArrayList<ActionListener>();
        
        quantity = 0;
        toggleQuantity = 1;
        
        alwaysShowQuantity = false;
        
        // Shared style template for the two side buttons, which each start from a copy made with
        // the Builder(base) constructor.
        base = new SelnotoButton.Builder()
                .setBgColor(0xffffff)
                .setFontColor(Utilities.FONT_COLOR)
                .setMargin(0, 0, 0, 0)
                .setSquare();
        
        left = new SelnotoButton.Builder(base)
                .addActionListener(event -> decrement())
                .setIcon("subtract")
                .build();
        
        right = new SelnotoButton.Builder(base)
                .addActionListener(event -> increment())
                .setIcon("add")
                .build();
        
        center = new SelnotoButton.Builder()
                .addActionListener(event -> toggle())
                .setMargin(0, 0, 0, 0)
                .noBorder()
                .build();
        
        // Squares the inner corners so the side buttons sit flush against the central button.
        if (FormManager.useRoundBorders()) {
            left.setBorder(left.getBorder().topRightMode(false).bottomRightMode(false));
            right.setBorder(right.getBorder().topLeftMode(false).bottomLeftMode(false));
        }
        
        getAllStyles().setMargin(margin/2, margin/2, margin/2, margin/2);
        
        // Quantity is 0 here, so the minus button starts disabled.
        updateEnabled();
        
        add(BorderLayout.WEST, left);
        add(BorderLayout.CENTER, center);
        add(BorderLayout.EAST, right);
    }
    
    /**
     * When the item reports stock, the cap is clipped to it, and the central button's badge shows
     * the remaining stock and is refreshed on every button press.
     */
    public QuantityButton(Item item, Integer max) {
        this();

        this.max = max;

        text = item.getName();
        available = item.getAvailable();
        setText(item.getName());
        center.setBgColor(item.getBackgroundColor());
        center.setFontColor(item.getFontColor());
        center.setId(item.getId());
        
        if (available != null) {
            if(max != null) {
                this.max = Math.min(available, max);
            }
            left.addActionListener(event -> updateItem());
            center.addActionListener(event -> updateItem());
            right.addActionListener(event -> updateItem());
            updateItem();
        }
        // Rerun now that max and available are set, since the no-argument constructor computed
        // states without them.
        updateEnabled();
    }
    
    @Override
    public void setEnabled(boolean enabled) {
        // The children are enabled or disabled together first; updateEnabled then re-disables any
        // that are at a limit, and when disabled it does nothing, so all stay off.
        super.setEnabled(enabled);

        left.setEnabled(enabled);
        center.setEnabled(enabled);
        right.setEnabled(enabled);
        updateEnabled();
    }

    private void updateItem() {
        setBadge(String.valueOf(available));
    }
    
    protected void increment() {
        // Only max is checked here; stock limits are enforced by updateEnabled disabling the plus
        // button.
        if(max == null || quantity < max) {
            // check to decrement 
            if (available != null) {
                available--;
            }
            setQuantity(quantity + 1);
            evokeListeners();
        }
    }
    
    protected void decrement() {
        if(quantity > 0) {
            if (available != null) {
                available++;
            }
            setQuantity(quantity - 1);
            evokeListeners();
        }
    }
    
    /**
     * From a positive quantity this resets to 0 and returns every unit to stock; from 0 it jumps
     * to toggleQuantity if the cap allows. Listeners fire even when neither branch changes
     * anything.
     */
    protected void toggle() {
        if(quantity > 0) {
            if (available != null) {
                available += quantity;
            }
            setQuantity(0);
        } else if(max == null || max > 0) {
            if (available != null) {
                available -= toggleQuantity;
            }
            setQuantity(toggleQuantity);
        }
        evokeListeners();
    }
    
    /**
     * Each listener receives its own event with this widget as the source.
     */
    protected void evokeListeners() {
        for(ActionListener listener : listeners) {
            listener.actionPerformed(new ActionEvent(this));
        }
    }
    
    private void updateEnabled() {
        if(isEnabled()) {
            // Local copy so the stock-based limit never overwrites the field.
            Integer max = this.max;
            // Effective cap is the smaller of max and available plus quantity: max 5, available 2,
            // quantity 1 gives a cap of 3, so the plus button stays enabled at 1.
            if (available != null && (max == null || (available + quantity < max))) {
                max = available + quantity;
            }
            if(quantity > 0) {
                left.setEnabled(true);
            } else {
                left.setEnabled(false);
            }
            if(max == null || quantity < max) {
                right.setEnabled(true);
            } else {
                right.setEnabled(false);
            }
            // The central button stays usable at any quantity when the cap is positive, so it can
            // also reset a nonzero quantity.
            if(max == null || max > 0) {
                center.setEnabled(true);
            } else {
                center.setEnabled(false);
            }
        }
    }
    
    public void setToggleQuantity(int toggleQuantity) {
        this.toggleQuantity = toggleQuantity;
    }
    
    public void addActionListener(ActionListener listener) {
        listeners.add(listener);
    }
    
    public void removeActionListener(ActionListener listener) {
        listeners.remove(listener);
    }
    
    public void removeActionListeners() {
        listeners.clear();
    }
    
    public int getMax() {
        return max;
    }
    
    /**
     * Used by Group; does not notify listeners.
     */
    public void setMax(int max) {
        this.max = max;
        updateEnabled();
    }
    
    public String getText() {
        return text;
    }
    
    public void setBadge(String text) {
        center.setBadge(text);
    }
    
    public void alwaysShowQuantity(boolean value) {
        this.alwaysShowQuantity = value;
        updateText();
    }
    
    /**
     * With no name the label is just the number; quantities 0 and 1 show the name alone unless
     * alwaysShowQuantity is set; otherwise 3 and "Tea" give "3 - Tea".
     */
    protected void updateText() {
        if(text == null || text.isEmpty()) {
            center.setText(String.valueOf(quantity));
        } else if(quantity <= 1 && !alwaysShowQuantity){
            center.setText(text);
        } else {
            center.setText(quantity + " - " + text);
        }
        this.revalidate();
    }
    
    public void setText(String text) {
        this.text = text;
        updateText();
    }
    
    public int getBgColor() {
        return center.getBgColor();
    }
    
    public void setBgColor(int value) {
        center.setBgColor(value);
    }
    
    public void setBgColor(String value) {
        center.setBgColor(value);
    }
    
    public int getFontColor() {
        return center.getFontColor();
    }
    
    public void setFontColor(int value) {
        center.setFontColor(value);
    }
    
    public void setFontColor(String value) {
        center.setFontColor(value);
    }
    
    public long getId() {
        return center.getId();
    }
    
    public void setId(long value) {
        center.setId(value);
    }
      
    /**
     * Adjusts neither the stock count nor the listeners; selection highlights the central button
     * whenever the quantity is nonzero.
     */
    public void setQuantity(int quantity) {
        this.quantity = quantity;
        updateText();
        updateEnabled();
        if(quantity > 0) {
            center.setSelected(true);
        } else {
            center.setSelected(false);
        }
    }
        
    public int getQuantity() {
        return quantity;
    }
    
}
