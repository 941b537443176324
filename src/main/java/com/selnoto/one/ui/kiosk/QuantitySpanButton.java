/*
 * A kiosk selection control that pairs a tappable labelled center with minus and plus buttons and
 * keeps an integer quantity. Tapping the center toggles the quantity between zero and one, and the
 * side buttons step it by one. Every change goes through setQuantity, which refreshes the label,
 * enables or disables the side buttons against the effective cap, switches the selected colours
 * and then notifies listeners. The cap is the smaller of a per-button max, which Group rewrites as
 * quantities change, and an absolute max. The enabled state decides whether taps on the lead
 * button and the label reach the toggle listener or an optional disabled listener.
 */
package com.selnoto.one.ui.kiosk;

import com.codename1.components.SpanButton;
import com.codename1.ui.Button;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Font;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.geom.Dimension;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.plaf.Border;
import com.codename1.ui.plaf.RoundRectBorder;
import com.codename1.ui.plaf.Style;
import com.selnoto.db.Mappable;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.PlainButton;
import com.selnoto.touchscreen.Configuration;

import java.util.ArrayList;

public class QuantitySpanButton extends Container implements SelectableButton {
    /**
     * Holds the label box and uses the plain button as its lead component, so a tap anywhere on
     * the center is delivered to that button.
     */
    private final Container center = new Container(new BorderLayout());
    /**
     * Centres the label vertically and stacks an optional description under it.
     */
    private final Container yBox = new Container(BoxLayout.yCenter());
    private final ArrayList<Listener> listeners = new ArrayList<>();
    private final SpanButton label = new SpanButton();
    private ActionListener disabledListener;
    /**
     * Kept as a single instance so the same listener object can be removed again by setEnabled and
     * updateEnabled.
     */
    private final ActionListener toggleListener = e -> toggle();
    /**
     * Also sets the thickness of the center border, at a quarter of this value.
     */
    private final int margin = Utilities.getMargin();
    /**
     * Stepping up goes through increment, so the effective cap is respected.
     */
    private final SelnotoButton plus = new SelnotoButton.Builder()
            .setBgColor(0x0c0d34)
            .setFontColor(0xffffff)
            .setIcon("plus")
            .setMargin(0, 0, 0, 0)
            .addActionListener(evt->{
                increment();
            }).build();
    /**
     * Starts disabled in the constructor because the quantity starts at zero.
     */
    private final SelnotoButton minus = new SelnotoButton.Builder()
            .setBgColor(0x0c0d34)
            .setFontColor(0xffffff)
            .setIcon("minus")
            .setMargin(0, 0, 0, 0)
            .addActionListener(evt->{
                decrement();
            }).build();
    private int bgColor = 0xffffff;
    /**
     * Stays 0 unless it is set, and is only applied while the control is selected.
     */
    private int pressedBgColor;
    private int fontColor = 0x0c0d34;
    private int pressedFontColor;

    private Font font;
    private boolean enabled = true;
    private int quantity;
    private String text;
    private final Button button;
    private boolean processing;
    /**
     * A null value means no cap. This field is overwritten by Group, while absoluteMax is a hard
     * limit, and getMax combines the two.
     */
    private Integer max;
    private Integer absoluteMax;
    private Mappable mappable;
    /**
     * Remembers the colour state last applied, so setSelected restyles only when the state
     * actually changes.
     */
    private boolean selected;
    /**
     * When non-null, replaces the preferred width in calcPreferredSize.
     */
    private Integer fixedWidth;
    private Component description;
    private final static Object lock = new Object();

    /**
     * A null field means the constructor default is kept. Only the non-null settings are applied
     * in the Builder constructor of the outer class.
     */
    public static class Builder {
        private ActionListener action;
        private String text;
        private int[] margins;
        private int textPosition = LEFT;
        private Integer bgColor;
        private Integer pressedBgColor;
        private Integer fontColor;
        private Integer pressedFontColor;
        private Font font;
        private Mappable mappable;

        public Builder addActionListener(ActionListener action) {
            this.action = action;
            return this;
        }

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        /**
         * Stores the values in the order top, bottom, left, right, which is the argument order
         * later passed to Style.setMargin.
         */
        public Builder setMargin(int top, int bottom, int left, int right) {
            this.margins = new int[]{top, bottom, left, right};
            return this;
        }

        public Builder setTextPosition(int textPosition) {
            this.textPosition = textPosition;
            return this;
        }

        public Builder setBgColor(int bgColor) {
            this.bgColor = bgColor;
            return this;
        }

        public Builder setFontColor(Integer fontColor) {
            this.fontColor = fontColor;
            return this;
        }

        public Builder setPressedBgColor(int pressedBgColor) {
            this.pressedBgColor = pressedBgColor;
            return this;
        }

        public Builder setPressedFontColor(Integer pressedFontColor) {
            this.pressedFontColor = pressedFontColor;
            return this;
        }

        public Builder setFont(Font font) {
            this.font = font;
            return this;
        }

        public Builder setMappable(Mappable mappable) {
            this.mappable = mappable;
            return this;
        }

        public Builder() {
        }

        /**
         * Copies the margins array reference, but setMargin always makes a new array, so setting
         * margins later on either builder does not affect the other.
         */
        public Builder(Builder builder) {
            this.action = builder.action;
            this.text = builder.text;
            this.margins = builder.margins;
            this.textPosition = builder.textPosition;
            this.bgColor = builder.bgColor;
            this.pressedBgColor = builder.pressedBgColor;
            this.fontColor = builder.fontColor;
            this.pressedFontColor = builder.pressedFontColor;
            this.font = builder.font;
            this.mappable = builder.mappable;
        }

        public QuantitySpanButton build() {
            return new QuantitySpanButton(this);
        }
    }

    /**
     * The text and font constructor builds the layout first, and each later setter then overrides
     * one default.
     */
    public QuantitySpanButton(Builder builder) {
        this(builder.text, builder.font);

        if (builder.mappable != null) {
            setMappable(builder.mappable);
        }

        if (builder.margins != null) {
            getAllStyles().setMargin(builder.margins[0], builder.margins[1], builder.margins[2], builder.margins[3]);
        }

        if (builder.bgColor != null) {
            setBgColor(builder.bgColor);
        }

        if (builder.pressedBgColor != null) {
            setPressedBgColor(builder.pressedBgColor);
        }

        if (builder.fontColor != null) {
            setFontColor(builder.fontColor);
        }

        if (builder.pressedFontColor != null) {
            setPressedFontColor(builder.pressedFontColor);
        }
    }

    public interface Listener {
        void quantityChanged(int oldQuantity, int newQuantity);
    }

    /**
     * Arranges minus on the west side, the bordered center in the middle and plus on the east
     * side. A null font falls back to the configured system button size.
     */
    public QuantitySpanButton(String text, Font f) {
        super(new BorderLayout());
        // For example, a margin of 8 gives a border 2 pixels thick.
        Border border = Border.createLineBorder(margin / 4, 0x0c0d34);
        final Font buttonFont = f != null ? f : Utilities.font(Configuration.getSystemButtonFontSize());
        getAllStyles().setBorder(RoundRectBorder.create().cornerRadius(Utilities.getCornerRadius()));
        label.getTextAllStyles().setFgColor(0x0c0d34);
        label.getTextAllStyles().setFont(buttonFont);
        label.getTextAllStyles().setAlignment(Component.LEFT);
        center.getAllStyles().setBorder(border);
        center.getAllStyles().setBgTransparency(255);
        center.getAllStyles().setBgColor(0xffffff);
        // The padding is half the font height on every side, in pixels; a font 30 pixels high
        // gives 15 pixels of padding.
        center.getAllStyles().setPadding(buttonFont.getHeight() / 2, buttonFont.getHeight() / 2, buttonFont.getHeight() / 2, buttonFont.getHeight() / 2);
        center.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        label.setText(text);

        button = new PlainButton();
        // The toggle listener is registered on both the lead button and the label, so a tap on
        // either one toggles the quantity.
        button.addActionListener(toggleListener);
        label.addActionListener(toggleListener);

        plus.setFont(buttonFont);
        minus.setFont(buttonFont);

        // Turns off the rounded corners on the side of each step button that faces the center.
        plus.getAllStyles().setBorder(plus.getBorder().bottomLeftMode(false).topLeftMode(false));
        minus.getAllStyles().setBorder(minus.getBorder().bottomRightMode(false).topRightMode(false));
        minus.setEnabled(false);

        center.setLeadComponent(button);
        yBox.add(label);
        center.add(BorderLayout.WEST, yBox);
        add(BorderLayout.WEST, minus);
        add(BorderLayout.CENTER, center);
        add(BorderLayout.EAST, plus);

        this.font = buttonFont;
        this.text = text;
    }

    @Override
    public void setSelected(boolean selected) {
        // A selected control uses the pressed colours and an unselected one the normal colours.
        // The field is updated only after the restyle.
        if (selected != this.selected) {
            if (selected) {
                center.getAllStyles().setBgColor(pressedBgColor);
                label.getTextAllStyles().setFgColor(pressedFontColor);
            } else {
                center.getAllStyles().setBgColor(bgColor);
                label.getTextAllStyles().setFgColor(fontColor);
            }
            repaint();
            this.selected = selected;
        }
    }

    /**
     * Called after the quantity field has been updated, so listeners receive the old value and the
     * current one.
     */
    protected void evokeListeners(int oldQuantity) {
        for (Listener listener : listeners) {
            listener.quantityChanged(oldQuantity, quantity);
        }
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

     public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void removeListeners() {
        listeners.clear();
   }

    /**
     * Re-evaluates which buttons are enabled but does not lower a quantity that is already above
     * the new value.
     */
    public void setMax(int max) {
        this.max = max;
        updateEnabled();
    }

    public void setAbsoluteMax(int max) {
        this.absoluteMax = max;
        updateEnabled();
    }

    public Integer getAbsoluteMax() {
        return absoluteMax;
    }

    /**
     * Returns the smaller of the two caps when both are set, or the one that is set, or null for
     * no cap. For example, absoluteMax 5 and max 3 give 3.
     */
    private Integer getMax() {
        Integer max;
        if (absoluteMax != null) {
            max = absoluteMax;
            if (this.max != null) {
                max = Math.min(absoluteMax, this.max);
            }

        } else {
            max = this.max;
        }
        return max;
    }

   /**
    * While disabled, the previous disabled listener is swapped for the new one on both targets.
    * While enabled, the listener is only stored for a later disable.
    */
   public void setDisabledListener(ActionListener disabledListener) {
        if (!isEnabled()) {
           if (this.disabledListener != null) {
                button.removeActionListener(this.disabledListener);
                label.removeActionListener(this.disabledListener);
            }
            button.addActionListener(disabledListener);
            label.addActionListener(disabledListener);
        }
        this.disabledListener = disabledListener;
    }

    @Override
    public void setDescription(Component description) {
        // A non-null description is added under the label. Null removes the stored description
        // from its parent.
        if(description != null) {
            yBox.add(description);
            this.description = description;
        } else if(this.description != null) {
            this.description.remove();
            this.description = null;
        }
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enable) {
        // Acts only on a real change of state. Disabling removes the toggle listener, installs the
        // disabled listener, locks both step buttons and dims the center to an opacity of 100 out
        // of 255.
        if (isEnabled() && !enable) {
           button.removeActionListener(toggleListener);
            label.removeActionListener(toggleListener);
            if (disabledListener != null) {
                button.addActionListener(disabledListener);
                label.addActionListener(disabledListener);
            }
            minus.setEnabled(false);
            plus.setEnabled(false);

            this.enabled = false;
            center.getAllStyles().setBgTransparency(100);
            center.getAllStyles().setOpacity(100);
            label.getTextAllStyles().setOpacity(100);
        } else if (!isEnabled() && enable) {
           if (disabledListener != null) {
                button.removeActionListener(disabledListener);
                label.removeActionListener(disabledListener);
            }

            this.enabled = true;
            updateEnabled();
            center.getAllStyles().setBgTransparency(255);
            center.getAllStyles().setOpacity(255);
            label.getTextAllStyles().setOpacity(255);
            button.addActionListener(toggleListener);
            label.addActionListener(toggleListener);
        }
        repaint();
    }

    /**
     * The minus button is enabled exactly when the quantity is positive. The plus button and the
     * tap routing depend on the cap.
     */
    private void updateEnabled() {
        if (isEnabled()) {
            Integer max = getMax();
            if (quantity > 0) {
                minus.setEnabled(true);
            } else {
                minus.setEnabled(false);
            }
            // With absoluteMax 0 and quantity 0, a toggle could never raise the quantity. Taps
            // therefore go to the disabled listener and the control looks dimmed, although the
            // enabled flag stays true.
            if (quantity == 0 && absoluteMax != null && absoluteMax == 0) {
                button.removeActionListener(toggleListener);
                label.removeActionListener(toggleListener);
                if (disabledListener != null) {
                    button.addActionListener(disabledListener);
                    label.addActionListener(disabledListener);
                }

                plus.setEnabled(false);
                center.getAllStyles().setBgTransparency(100);
                center.getAllStyles().setOpacity(100);
                label.getTextAllStyles().setOpacity(100);
                return;
            }

            // Undoes the dimmed state that the absoluteMax branch above may have applied.
            if (disabledListener != null) {
                button.removeActionListener(disabledListener);
                label.removeActionListener(disabledListener);
            }
            center.getAllStyles().setBgTransparency(255);
            center.getAllStyles().setOpacity(255);
            label.getTextAllStyles().setOpacity(255);
            button.addActionListener(toggleListener);
            label.addActionListener(toggleListener);

            // For example, with a cap of 3 the plus button is disabled once the quantity reaches
            // 3.
            if (max != null && quantity >= max) {
                plus.setEnabled(false);
            } else {
                plus.setEnabled(true);
            }
        } else {
            plus.setEnabled(false);
            minus.setEnabled(false);
        }
    }

    @Override
    public void setText(String text) {
        this.text = text;
        updateText();
    }

    /**
     * Text "Tea" at quantity 2 shows "2 - Tea", and at quantity 0 or 1 it shows just "Tea". Null
     * or empty text shows the number alone.
     */
    protected void updateText() {
        if (text != null && !text.isEmpty()) {
            if (quantity > 1) {
                label.setText(quantity +" - "+text);
            } else {
                label.setText(text);
            }
        } else {
            label.setText(String.valueOf(quantity));
        }
    }

    /**
     * The field is assigned first so that updateText and updateEnabled see the new value. The
     * selection follows quantity > 0. The value is not clamped to the cap, so callers must check
     * that themselves.
     */
    public void setQuantity(int quantity, boolean evokeListeners) {
        int quantityBefore = this.quantity;
        this.quantity = quantity;
        updateText();
        updateEnabled();
        if (quantity > 0) {
            setSelected(true);
        } else {
            setSelected(false);
        }
        if (evokeListeners) {
            evokeListeners(quantityBefore);
        }
        revalidate();
        revalidate();
    }

    @Override
    public int getQuantity() {
        return quantity;
    }

    /**
     * Steps up only while the quantity is below the effective cap. With no cap it always steps up.
     */
    protected void increment() {
        Integer max = getMax();
        if (max == null || quantity < max) {
            setQuantity(quantity + 1, true);
        }
    }

    protected void decrement() {
        if (quantity > 0) {
            setQuantity(quantity - 1, true);
        }
    }

    /**
     * Any positive quantity resets to zero. From zero it goes to one, unless the cap is 0 or
     * below.
     */
    protected void toggle() {
        Integer max = getMax();
        if (quantity > 0) {
            setQuantity(0, true);
        } else if (max == null || max > 0) {
            setQuantity(1, true);
        }
    }
    
    public void setMappable(Mappable mappable) {
        this.mappable = mappable;
    }
    
    @Override
    public Mappable getMappable() {
        return mappable;
    }
    
    /**
     * Shares one total cap among its buttons by rewriting each button's per-button max after any
     * change.
     */
    public static class Group {
        ArrayList<QuantitySpanButton> buttons = new ArrayList<QuantitySpanButton>();
        Integer max;
        
        public Group() {}
        
        public Group(Integer max) {
            this.max = max;
        }
        
        public void add(QuantitySpanButton button)  {
            // Every quantity change in any member recomputes the caps of all members.
            button.addListener((oldQuantity, newQuantity)->{
                adjustMaximums();
            });
            buttons.add(button);
        }
        
        /**
         * With max 5 and quantities 2 and 1, the remainder is 2, so the caps become 4 and 3. Each
         * button can then grow only by the amount still unused. When max is null the caps are left
         * as they are.
         */
        public void adjustMaximums() {
            if (max != null) {
                int total = 0;
                for (QuantitySpanButton button : buttons) {
                    total += button.getQuantity();
                }
                int remainder = max - total;
                for (QuantitySpanButton button : buttons) {
                    int newMax = button.getQuantity() + remainder;
                    button.setMax(newMax);
                }
            }
        }
        
        /**
         * Takes effect on the next quantity change or call to adjustMaximums, because the caps are
         * not recomputed here.
         */
        public void setMax(int max) {
            this.max = max;
        }
    }

    public void setFixedWidth(int fixedWidth) {
        this.fixedWidth = fixedWidth;
    }

    /**
     * Applied at once and also remembered as the colour to use when the control is not selected.
     */
    public void setFontColor(int fontColor) {
        label.getTextAllStyles().setFgColor(fontColor);
        this.fontColor = fontColor;
    }

    /**
     * Only stored here; it shows when the control next becomes selected.
     */
    public void setPressedFontColor(int pressedFontColor) {
        this.pressedFontColor = pressedFontColor;
   }

    /**
     * Applied to the center at once and restored whenever the control becomes unselected.
     */
    public void setBgColor(int bgColor) {
        center.getAllStyles().setBgColor(bgColor);
        this.bgColor = bgColor;
    }

    public void setPressedBgColor(int pressedBgColor) {
        this.pressedBgColor = pressedBgColor;
    }

    /**
     * Only the width is replaced. The height still comes from the layout.
     */
    @Override
    protected Dimension calcPreferredSize() {
        Dimension size = super.calcPreferredSize();
        if (fixedWidth != null) {
            size.setWidth(fixedWidth);
        }
        return size;
    }
}
