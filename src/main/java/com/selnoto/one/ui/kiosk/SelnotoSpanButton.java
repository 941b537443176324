/*
 * Builds a bordered, rounded kiosk button that wraps a multi-line text label inside a
 * BorderLayout, with an optional tinted icon and an optional description component below. The
 * Builder gathers optional settings, and its constructor applies only those that were set, on top
 * of the defaults from the text-and-font constructor. One action listener is attached to the
 * container, the label, the icon and every part of the description tree, and it is swapped as a
 * whole. setSelected switches between the normal and the pressed colours, and getQuantity reports
 * the selection as 0 or 1.
 */
package com.selnoto.one.ui.kiosk;

import com.codename1.components.SpanButton;
import com.codename1.ui.Button;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Font;
import com.codename1.ui.Image;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.geom.Dimension;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.plaf.RoundRectBorder;
import com.codename1.ui.plaf.Style;
import com.selnoto.db.Mappable;
import com.selnoto.one.ui.PlainButton;
import com.selnoto.touchscreen.Configuration;

public class SelnotoSpanButton extends Container implements SelectableButton {

    /**
     * Every field is null until its setter is called, and a null field means the button keeps its
     * default. build hands the whole builder to the SelnotoSpanButton(Builder) constructor.
     */
    public static class Builder {

        private String text;
        private String iconUrl;
        private ActionListener action;
        private int[] margins;
        private Integer bgColor;
        private Integer pressedBgColor;
        private Integer fontColor;
        private Integer pressedFontColor;
        private Font font;

        /**
         * LEFT is the default, which the layout code in setIcon handles together with any unknown
         * value.
         */
        private int textPosition = LEFT;
        private Float iconScalar;
        private Mappable mappable;
        private Integer fixedWidth;
        private Integer fixedHeight;

        public Builder() {}
        
        /**
         * Copies every setting so that one builder can serve as a template for many buttons. The
         * margins array is shared, but setMargin always makes a new array, so changing the copy
         * does not change the original.
         */
        public Builder( Builder b) {
            this.action = b.action;
            this.text = b.text;
            this.iconUrl = b.iconUrl;
            this.margins = b.margins;
            this.textPosition = b.textPosition;
            this.bgColor = b.bgColor;
            this.pressedBgColor = b.pressedBgColor;
            this.fontColor = b.fontColor;
            this.pressedFontColor = b.pressedFontColor;
            this.font = b.font;
            this.iconScalar = b.iconScalar;
            this.mappable = b.mappable;
            this.fixedWidth = b.fixedWidth;
            this.fixedHeight = b.fixedHeight;
        }

        public Builder setActionListener(ActionListener action) {
            this.action = action;
            return this;
        }

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        /**
         * The values are kept in the order top, bottom, left, right, which is the argument order
         * of Style.setMargin when the builder is applied.
         */
        public Builder setMargin(int top, int bottom, int left, int right) {
            margins = new int[]{top, bottom, left, right};
            return this;
        }

        public Builder setTextPosition(int textPosition) {
            this.textPosition = textPosition;
            return this;
        }

        public Builder setIcon(String icon) {
            this.iconUrl = icon;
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

        public Builder setIconScalar(float iconScalar) {
            this.iconScalar = iconScalar;
            return this;
        }

        public Builder setMappable(Mappable mappable) {
            this.mappable = mappable;
            return this;
        }

        public Builder setFixedWidth(int fixedWidth) {
            this.fixedWidth = fixedWidth;
            return this;
        }

        public Builder setFixedHeight(int fixedHeight) {
            this.fixedHeight = fixedHeight;
            return this;
        }

        public SelnotoSpanButton build() {
            return new SelnotoSpanButton(this);
        }

    }

    private SpanButton label;
    private Button icon;
    private int bgColor = 0xffffff;
    private int fontColor = 0x0c0d34;

    /**
     * These are 0 until set, so selecting a button with no pressed colours gives it a background
     * and text colour of 0.
     */
    private int pressedBgColor;
    private int pressedFontColor;
    private Image unselectedIcon;
    private Image selectedIcon;
    private final int margin;
    private boolean selected;
    private ActionListener listener;
    private Component description;
    private Font font;
    private Mappable mappable;
    private Integer fixedWidth;
    private Integer fixedHeight;

    /**
     * Sets up the default look: a white background, a rounded border in the dark colour, dark
     * text, and the label in the WEST slot.
     */
    public SelnotoSpanButton(String text, Font font) {
        super(new BorderLayout());

        label  = new SpanButton();
        icon  = new PlainButton();
        margin = Utilities.getMargin();

        RoundRectBorder b = RoundRectBorder.create().cornerRadius(Utilities.getCornerRadius()).stroke(margin / 4, false).strokeColor(0x0c0d34);
        b.setThickness(3);

        // With no font given, the size comes from the system button font setting in Configuration,
        // and that font is kept in the font field for later spacing.
        if(font == null){
            font = Utilities.font(Configuration.getSystemButtonFontSize());
        }

        getAllStyles().setBgColor(0xffffff);
        getAllStyles().setBgTransparency(255);
        // The inner spacing is half the font height on every side; a font 24 pixels high gives 12
        // pixels of padding.
        getAllStyles().setPadding(font.getHeight() / 2, font.getHeight() / 2, font.getHeight() / 2, font.getHeight() / 2);

        getAllStyles().setBorder(b);
        label.getTextAllStyles().setFgColor(0x0c0d34);
        label.getTextAllStyles().setFont(font);
        // The label and icon padding are in pixels, so the font-height thirds that setIcon sets
        // are read as pixels.
        label.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        label.setText(text);

        icon.getAllStyles().setAlignment(Component.CENTER);
        icon.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);

        add(BorderLayout.WEST, label);
        this.font = font;
    }

    public SelnotoSpanButton(Builder builder) {
        // The text and font are applied first. The colours come before the icon because setIcon
        // tints its images with fontColor and pressedFontColor as they are at that moment.
        this(builder.text, builder.font);

        if (builder.mappable != null) {
            setMappable(builder.mappable);
        }

        if (builder.action != null) {
            setActionListener(builder.action);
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

        // The icon is only added when a URL was given; textPosition and iconScalar are ignored
        // otherwise.
        if (builder.iconUrl != null) {
            setIcon(builder.iconUrl, builder.textPosition, builder.iconScalar);
        }

        if (builder.fixedWidth != null) {
            setFixedWidth(builder.fixedWidth);
        }

        if (builder.fixedHeight != null) {
            setFixedHeight(builder.fixedHeight);
        }
    }

    @Override
    public void setText(String text) {
        label.setText(text);
    }

    @Override
    public void setSelected(boolean selected) {
        // Only a change of state does anything: selecting applies the pressed background and text
        // colours, and deselecting applies the normal ones. Only the text style is recoloured; the
        // icon keeps its current image.
        if (selected != this.selected) {
            if (selected) {
                getAllStyles().setBgColor(pressedBgColor);
                label.getTextAllStyles().setFgColor(pressedFontColor);
            } else {
                getAllStyles().setBgColor(bgColor);
                label.getTextAllStyles().setFgColor(fontColor);
            }
            repaint();
            this.selected = selected;
        }
    }
    
    public void setIcon(String iconUrl, int textPosition, Float iconScalar) {
        // With no scalar, a default is chosen by layout. Stacked text (TOP or BOTTOM) gets an icon
        // 3 times the font height, and side-by-side text gets 1.4 times.
        if (iconScalar == null) {
            if (textPosition == TOP ||textPosition == BOTTOM ) {
                iconScalar = 3f;
            } else {
                iconScalar = 1.4f;
            }
        }
        // For example, a font height of 20 pixels with a scalar of 1.4 gives an icon of 28 pixels.
        int size = Math.round(label.getTextComponent().getStyle().getFont().getHeight() * iconScalar);
        unselectedIcon  = Utilities.getIcon(iconUrl, fontColor, size);
        selectedIcon = Utilities.getIcon(iconUrl, pressedFontColor, size);

        // If the icon cannot be loaded, the current layout stays as it is.
        if (unselectedIcon != null) {
            // The icon and label are detached from their current places before being added to new
            // ones, so repeated calls do not add them twice.
            icon.remove();
            label.remove();
            // A button with no text shows the icon in the centre. removeAll also drops any
            // description component from the layout.
            if (label.getText() == null || label.getText().isEmpty()) {
                removeAll();
                add( BorderLayout.CENTER, icon);
                add( BorderLayout.SOUTH, label);
            } else {
                icon.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
                icon.getAllStyles().setPaddingLeft(font.getHeight() / 3);
                // textPosition says where the text sits, so the icon goes on the opposite side:
                // TOP puts the icon SOUTH, RIGHT puts it WEST, BOTTOM puts it NORTH. The gap
                // between them is a third of the font height, split between the two facing
                // paddings.
                switch (textPosition) {
                    case TOP:
                        icon.getAllStyles().setPadding( font.getHeight() / 3, 0, 0, 0);
                        label.getAllStyles().setPadding( 0, font.getHeight() / 3, 0, 0);
                        add(BorderLayout.SOUTH, icon);
                        break;
                    case RIGHT:
                        icon.getAllStyles().setPadding( 0, 0, 0, font.getHeight() / 3);
                        label.getAllStyles().setPadding( 0, 0, 0, font.getHeight() / 3);
                        add(BorderLayout.WEST, icon);
                        break;
                    case BOTTOM:
                        icon.getAllStyles().setPadding( 0, font.getHeight() / 3, 0, 0);
                        label.getAllStyles().setPadding( font.getHeight() / 3, 0, 0, 0);
                        add(BorderLayout.NORTH, icon);
                        break;
                    case LEFT:
                    default:
                        // LEFT and any unknown position put the text to the left, with the icon
                        // EAST.
                        icon.getAllStyles().setPadding( 0, 0, font.getHeight() / 3, 0 );
                        label.getAllStyles().setPadding( 0, 0, font.getHeight() / 3, 0 );
                        add(BorderLayout.EAST, icon);
                        break;
                }
                add(BorderLayout.CENTER, label);
            }
            // The button starts out showing the icon tinted with the normal font colour.
            icon.setIcon(unselectedIcon);
        }
    }

    @Override
    public void setDescription(Component cmp) {
        // The component is placed SOUTH. If a listener is already set, it is also wired to every
        // nested component, so tapping anywhere in the description fires it. Passing null removes
        // the earlier description.
        if (cmp != null) {
            add(BorderLayout.SOUTH, cmp);
            if (listener != null) {
                cmp.addPointerReleasedListener(listener);
                if (cmp instanceof Container) {
                    applyListener((Container)cmp);
                }
            }
            this.description = cmp;
        } else if (this.description != null) {
            this.description.remove();
            this.description = null;
        }
    }

    /**
     * getChildrenAsList returns only the direct children, so the method calls itself for each
     * nested container to reach the whole tree.
     */
    private void applyListener(Container c) {
        for(Component cmp : c.getChildrenAsList(true)) {
            cmp.addPointerReleasedListener(listener);
            if (cmp instanceof Container) {
                applyListener((Container)cmp);
            }
        }
    }

    /**
     * Mirrors applyListener. setActionListener uses it to detach the old listener from the
     * description tree.
     */
    private void removeListener(Container c) {
        for(Component cmp : c.getChildrenAsList(true)) {
            cmp.removePointerReleasedListener(listener);
            if (cmp instanceof Container) {
                removeListener((Container)cmp);
            }
        }
    }

    public void setMappable(Mappable m) {
        this.mappable = m;
    }

    @Override
    public Mappable getMappable() {
        return mappable;
    }

    public void setFixedWidth(int w) {
        this.fixedWidth = w;
    }
    
    public void setFixedHeight(int h) {
        this.fixedHeight = h;
    }

    public void setActionListener(ActionListener listener) {
        // The previous listener is detached from every place it was added, so each tap fires only
        // the current listener.
        if (this.listener != null) {
            removePointerReleasedListener(this.listener);
            label.removeActionListener(this.listener);
            icon.removeActionListener(this.listener);
            if (description != null) {
                description.removePointerReleasedListener(this.listener);
                if (description instanceof Container) {
                    removeListener((Container)description);
                }
            }
        }
        addPointerReleasedListener(listener);
        label.addActionListener(listener);
        icon.addActionListener(listener);

        // An existing description tree gets the new listener too, so the order of setDescription
        // and setActionListener does not matter.
        if (description != null) {
            description.addPointerReleasedListener(listener);
            if (description instanceof Container) {
                applyListener((Container)description);
            }
        }
        this.listener = listener;
    }

    /**
     * The normal text colour takes effect immediately, while the pressed colours below are only
     * stored until setSelected(true). An icon already loaded keeps the old tint.
     */
    public void setFontColor(int color) {
        label.getTextAllStyles().setFgColor(color);
        this.fontColor = color;
    }

    public void setPressedFontColor(int color) {
        this.pressedFontColor = color;
    }

    public void setBgColor(int color) {
        getAllStyles().setBgColor(color);
        this.bgColor = color;
    }

    public void setPressedBgColor(int color) {
        this.pressedBgColor = color;
    }

    @Override
    protected Dimension calcPreferredSize() {
        Dimension d = super.calcPreferredSize();
        if (fixedWidth != null) {
            d.setWidth(fixedWidth);
        }
        return d;
    }

    @Override
    public int getQuantity() {
        return selected ? 1 : 0;
    }

}
