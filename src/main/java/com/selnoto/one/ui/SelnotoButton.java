/*
 * A composite touch button: a LayeredLayout stacks a colored inner container (border layout
 * holding a text Button and an icon Label) under a right-aligned badge row. The inner Button is
 * the lead component, so touches anywhere on the composite reach it, and its overrides swap
 * between the normal and active icon as it is pressed, released or dragged. Colors, fonts, icons,
 * borders and the enabled state are kept in fields and pushed into the styles of the inner
 * container, button and icon. setBgColor and setFontColor also derive the active colors, so
 * explicit active colors must be set after them, as the Builder constructor does. Group adds
 * radio-style selection across buttons, and Builder records options and then applies only those
 * that were set.
 */
package com.selnoto.one.ui;

import com.codename1.components.InfiniteProgress;
import com.codename1.io.Log;
import com.codename1.ui.Button;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Image;
import com.codename1.ui.Label;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.geom.Dimension;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.layouts.LayeredLayout;
import com.codename1.ui.plaf.Border;
import com.codename1.ui.plaf.RoundRectBorder;
import com.codename1.ui.plaf.Style;
import com.selnoto.db.Mappable;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.Item;
import com.selnoto.touchscreen.ui.Menu;
import com.selnoto.touchscreen.ui.Preparation;
import com.selnoto.touchscreen.ui.Section;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SelnotoButton extends Container {
    
    /**
     * Horizontal box layout that centers a lone visible child, or places the first two children at
     * fixed fractions of the width.
     */
    private class Layout extends BoxLayout {
        
        public Layout() {
            super(BoxLayout.X_AXIS);
        }
        
        @Override
        public void layoutContainer(Container parent) {
            Style s = parent.getStyle();
            // Interior size after the container's gaps and padding; all positions below are
            // relative to it.
            int width = parent.getLayoutWidth() - parent.getSideGap() - s.getHorizontalPadding();
            int height = parent.getLayoutHeight() - parent.getBottomGap() - s.getVerticalPadding();

            // Only children with a positive preferred width count, so an empty label with no text
            // and no icon does not change the arrangement.
            int count = 0;
            for (int iter = 0; iter < parent.getComponentCount(); iter++) {
                Component cmp = parent.getComponentAt(iter);
                if ( cmp.getPreferredW() > 0 ) {
                    count++;
                }
                
            }
           
            // With one visible child, the first child is centered on both axes at its preferred
            // size.
            if (count == 1) {
                Component cmp = parent.getComponentAt(0);
                cmp.setSize(cmp.getPreferredSize());
                cmp.setX(width/2-cmp.getPreferredW()/2);
                cmp.setY(height/2-cmp.getPreferredH()/2);
            } else if ( count > 1) {
                // With two or more, only the first two are placed. The first child's right edge
                // ends at 37.5% of the width and the second's at 87.5%. Example: width 400, first
                // child 100 wide gets x = 150 - 100 = 50; a second child 40 wide gets x = 50 - 40
                // + 300 = 310.
                Component cmp1 = parent.getComponentAt(0);
                Component cmp2 = parent.getComponentAt(1);
                cmp1.setSize(cmp1.getPreferredSize());
                cmp2.setSize(cmp2.getPreferredSize());
                // The horizontal positions are set only when textPosition is not TOP; both
                // children are still sized to their preferred size either way.
                if ( textPosition != TOP ) {
                    cmp1.setX((int)((width*0.75)/2-cmp1.getPreferredW()));
                    cmp1.setY(height/2-cmp1.getPreferredH()/2);
                    cmp2.setX((int)((width*0.25)/2-cmp2.getPreferredW()+width*0.75));
                    cmp2.setY(height/2-cmp2.getPreferredH()/2);                    
                }
            }
        }
    }
    
    /**
     * Colors are 0xRRGGBB ints for setBgColor, setFontColor and the Builder. BLUE is the default
     * background and is the one color that setBgColor maps to ACTIVE for its pressed state.
     */
    public final static int WHITE = 0xffffff;
    public static final int BLACK = 0;
    public static final int RED = 0xd5305a;
    public static final int BLUE = 0x890c7;
    public static final int GREEN = 0x1c056;
    public static final int DARK_BLUE = 0x5a98;
    public static final int PURPLE = 0x800080;
    public static final int GOLD = 0xcccc66;
    public static final int YELLOW = 0xffff80;
    public static final int ORANGE = 0xffcc00;
    public static final int LIGHT_GREY = 0xb1b1b1;
    public static final int DARK_GREY = 0x425065;
    public static final int VERY_LIGHT_GREY = 0xECEFF4;
    public final static int LIGHT_BLUE = 0x99cc;
    public final static int ACCENT = 0xbfff;
    public final static int ACTIVE = 0xf1e43;
    public final static int TURQUOISE = 0x48c0b9;
    public final static int TEAL = 0x52cca3;

    
    /**
     * Values for textPosition, which gives the side the text sits on relative to the icon.
     * moveIcon also handles Component.BOTTOM and Component.RIGHT; every other value, LEFT
     * included, puts the icon to the east of the text.
     */
    public static final int LEFT = 1;
    public static final int TOP = 0;
    
    /**
     * processing is read and written only inside this monitor, in the released override of the
     * inner button.
     */
    protected static final Object lock = new Object();
    protected boolean processing = false;
    
    /**
     * image is the normal icon that is restored when a press ends; activeIcon is shown while the
     * button is pressed or selected.
     */
    Image image;
    private Image activeIcon;
    
    /**
     * fontColor and backgroundColor are kept so setSelected can restore the unselected look;
     * activeFontColor and activeColor are what pressed and selected states show.
     */
    private int fontColor;
    private int activeFontColor;
    private float fontSize;
    private int backgroundColor;
    private int borderColor;
    private int activeColor;
    /**
     * Half of this margin goes on each side of the composite, so two adjacent buttons are
     * separated by one full margin.
     */
    private final int margin = Utilities.getMargin();
    private boolean square;
    private boolean toggle;
    private boolean selected;
    
    /**
     * The layered layout draws container and badgeContainer over the same bounds, so the badge row
     * overlaps the button's top-right corner.
     */
    private LayeredLayout layout = new LayeredLayout();
    private BorderLayout borderLayout = new BorderLayout(BorderLayout.CENTER_BEHAVIOR_CENTER);
    /**
     * The inner container swallows key releases, so a hardware key release does nothing on it.
     */
    private Container container = new Container(borderLayout) {
        @Override
        public void keyReleased(int keyCode) {}
    };
    /**
     * Badges sit right-aligned at the top of this row, above the button face because the row is
     * added after the container.
     */
    private Container badgeContainer = new Container(new FlowLayout(Component.RIGHT, Component.TOP));
    
    /**
     * Text part of the button and the lead component of the whole composite, so it receives the
     * composite's pointer events and fires its action listeners.
     */
    Button button = new Button() {
        @Override
        public void pressed() {
            super.pressed(); 
            // Once the base class reports the pressed state, the active icon replaces the normal
            // one, if one was provided.
            if ( isEnabled() && getState()==Button.STATE_PRESSED && activeIcon != null ) {
                icon.setIcon(activeIcon);
            }            
        }
        
        @Override
        public void released(int x, int y) {
            // The lock is static, so every SelnotoButton shares one monitor, but the processing flag
            // belongs to this button. A release that arrives while this button is still handling
            // an earlier one is not forwarded. It only resets the pressed state, so no action
            // fires twice.
            boolean proceed = false;
            synchronized(lock) {
                if ( !processing ) {
                    proceed = true;
                    processing = true;
                }
            }
            if ( proceed ) {
               try {
                    // The base release is forwarded only while the button is still on a form,
                    // since listeners may have removed it from the screen.
                    if ( getComponentForm() != null ) {
                        super.released(x, y);
                    }
                    // After a completed release the state is ROLLOVER, so the normal icon is put
                    // back in place of the active one.
                    if ( isEnabled() && getState()==Button.STATE_ROLLOVER && image != null ) {
                        icon.setIcon(image);
                    }
                } finally {
                    synchronized(lock) {
                        processing = false;
                    }
                }
            } else {
                setReleased();
            }
            
            // Focus is cleared on every release, whether it was forwarded or not, so the button is
            // not left drawn as focused.
            if ( getComponentForm() != null ) {
                getComponentForm().setFocused(null);
            }

        }
        
        @Override
        public void setReleased() {
            super.setReleased();
            // Restores the normal icon whenever the pressed state is reset, including the dropped
            // release in the released override.
            if ( isEnabled() && getState()==Button.STATE_ROLLOVER && image != null ) {
                icon.setIcon(image);
            }
        }

        @Override
        protected void dragInitiated() {
            super.dragInitiated();
            // A drag that starts during a press turns into a scroll, not a click, so the active
            // icon is replaced at once instead of staying until a release.
            if ( isEnabled() && (getState()==Button.STATE_ROLLOVER || getState()==Button.STATE_DEFAULT) && image != null ) {
                icon.setIcon(image);
            }
        }

        // Key releases do nothing on the inner button as well.
        @Override
        public void keyReleased(int keyCode) {            
        }

    };
    /**
     * Icon part; setLoading swaps it out for a spinner in the same border-layout slot.
     */
    Label icon = new Label();

    
    /**
     * iconUrl is the last URL that produced an image. setFont, setTextPosition and
     * setActiveFontColor reload the icon from it at the new size or color.
     */
    private String iconUrl;
    /**
     * iconScalar, when set, overrides the position-based icon height factor used by
     * setIcon(String).
     */
    private Float scalar;
    private Float iconScalar;
    /**
     * The composite's own listener list. It survives setEnabled(false), which detaches the
     * listeners from the inner button, so enabling can attach them again.
     */
    private ArrayList<ActionListener> actions = new ArrayList<>();
    /**
     * Non-null only while setLoading(true) is in effect.
     */
    private InfiniteProgress infiniteProgress;
    
    /**
     * Entity and id the button was built from, stored for callers; nothing in this class reads
     * them.
     */
    private Mappable source;
    private long id; 

    /**
     * Zero means no minimum; both are applied in calcPreferredSize.
     */
    private int minWidth;
    private int minHeight;
    private int textPosition = LEFT;
    /**
     * When set, the configured minimum button height is skipped, but a minHeight set on this
     * button still applies.
     */
    private boolean ignoreMinHeight = false;
    /**
     * Remembered border, kept apart from the style so hideBorder and showBorder can swap it out
     * and back. Whether it is round is decided by FormManager when the button is created.
     */
    private Border border = FormManager.useRoundBorders() ? RoundRectBorder.create() : Border.createEmpty();
    /**
     * Font style name passed to Utilities.font together with fontSize whenever the font is rebuilt
     * from them.
     */
    private String fontStyle = "MainRegular";
    /**
     * Created on the first setBadge(String) with text and reused after a removal.
     */
    private Label badge;

    /**
     * Setup order matters. setBgColor runs before setFontColor because setFontColor reads the
     * background brightness to derive the active text color. All margins and paddings are in
     * pixels, since the values used later come from font heights.
     */
    public SelnotoButton(int fontSize) {
        setLayout(layout);
        setBgColor(BLUE);
        setFontColor(WHITE);
        setBorderRadius(Utilities.getCornerRadius());
        // Half the shared margin on each side; see the margin field.
        setMargin(margin/2, margin/2, margin/2, margin/2);
        container.getAllStyles().setBgTransparency(255);
        container.getDisabledStyle().setOpacity(100);
        button.getAllStyles().setBgTransparency(0);
        button.getAllStyles().setAlignment(Component.CENTER);
        button.getAllStyles().setPadding(0, 0, 0, 0);
        // The button itself draws no border or background; those come from the inner container, so
        // the pressed color covers the whole face.
        button.getAllStyles().setBorder(null);
        button.setEndsWith3Points(true);
        icon.getAllStyles().setPaddingTop(0);
        icon.getAllStyles().setPaddingBottom(0);
        icon.getAllStyles().setMarginTop(0);
        icon.getAllStyles().setMarginBottom(0);
        icon.getAllStyles().setAlignment(Component.CENTER);
        icon.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        button.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        icon.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        button.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        container.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        container.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        // fontSize is stored before setFont so that later setFontStyle calls rebuild the font at
        // this size.
        this.fontSize = fontSize;
        // setFont also sets the inner padding to half the font height and reloads any icon.
        setFont(Utilities.font(fontSize));
        // Makes the inner button the lead component, so the whole composite reacts as one button.
        setLeadComponent(button);
        // Default arrangement for the LEFT text position: text in the center, icon to the east.
        container.add(BorderLayout.CENTER, button);
        container.add(BorderLayout.EAST, icon);
        addAll(container, badgeContainer);
        repaint();
    }
    
    /**
     * Uses the configured system button font size.
     */
    public SelnotoButton() {
        this(Configuration.getSystemButtonFontSize());
    }
    
    /**
     * Applies only the builder fields that were set, meaning non-null, non-zero or true. A value
     * of 0 therefore cannot be set through the builder; for textPosition that is TOP, so the
     * default LEFT stays. The order is deliberate. Text comes before the icon, so setIcon sees it
     * and keeps the text-and-icon layout. Colors come before active colors, so explicit active
     * colors override the derived ones. The icon comes last, so it is rendered with the final
     * font, color and position.
     */
    public SelnotoButton(Builder button) {
        this();
        // The toggle listener is registered before the builder's action listener.
        if ( button.toggle ) {
            setToggle(); 
        }
        if ( button.iconScalar != null ) {
            setIconScalar(button.iconScalar); 
        }
        if ( button.action != null ) {
            addActionListener(button.action);
        }
        if ( button.text != null ) {
            setText(button.text);
        }
        if ( button.font != null ) {
            setFont(button.font); 
        }
        if ( button.margins != null ) {
            setMargin(button.margins); 
        }
        // The background is applied before the font color because setFontColor derives its active
        // color from the background brightness.
        if ( button.bgColor != null ) {
            setBgColor(button.bgColor); 
        }
        if ( button.fontColor != null ) {
            setFontColor(button.fontColor); 
        }
        if ( button.activeBgColor != null ) {
            setActiveBgColor(button.activeBgColor); 
        }
        if ( button.activeFontColor != null ) {
            setActiveFontColor(button.activeFontColor); 
        }
        // fontSize and fontStyle each rebuild the font through Utilities.font, replacing any Font
        // set just above. Unlike setFont, neither one changes the padding.
        if ( button.fontSize != 0 ) {
            setFontSize(button.fontSize); 
        }
        
        if ( button.fontStyle != null ) {
            setFontStyle(button.fontStyle); 
        }
        
        // The border color is set before the thickness, so a non-round line border built by
        // setBorderThickness uses it.
        if ( button.borderColor != null ) {
            setBorderColor(button.borderColor); 
        }
        if ( button.borderThickness != 0 ) {
            setBorderThickness(button.borderThickness); 
        }
        if ( button.radius != 0 ) {
            setBorderRadius(button.radius); 
        }
        if ( button.minWidth  != 0) {
            setMinWidth(button.minWidth); 
        }
        if ( button.minHeight != 0) {
            setMinHeight(button.minHeight);
        }
        
        if ( button.noBorder ) {
            hideBorder();
        }
        if ( button.square ) {
            setSquare();
        }
        // Disabling comes after the action listener is added, so setEnabled(false) detaches it
        // along with the rest.
        if ( button.disabled ) {
            setEnabled(false);
        }
        if ( button.id != 0 ) {
            setId(button.id);
        }
        if ( button.source != null ) {
            setSource(button.source);
        }
        
        if ( button.textPosition != 0) {
            setTextPosition(button.textPosition);
        }
        
        // A ready Image wins over an icon URL; only one of them is applied.
        if (button.icon != null) {
            setIcon(button.icon);
        } else {
            if (button.iconUrl != null) {
                setIcon(button.iconUrl);
            }
        }
    }
    
    /**
     * Builds the button at the given font size, then copies label, icon, colors and state from the
     * UI model through setButton.
     */
    public SelnotoButton(com.selnoto.touchscreen.ui.Button button, int fontSize) {
        this(fontSize);
        setButton(button);
    }
    
    /**
     * Menu, Section and Preparation are handled the same way: name as text, their colors, id, and
     * the entity kept as the source.
     */
    public SelnotoButton(Menu menu) {
        this();
        setText(menu.getName());
        setBgColor(menu.getBackgroundColor());
        setFontColor(menu.getFontColor());
        setId(menu.getId());
        setSource(menu);
    }

    public SelnotoButton(Section section) {
        this();
        setText(section.getName());
        setBgColor(section.getBackgroundColor());
        setFontColor(section.getFontColor());
        setId(section.getId());
        setSource(section);
    }

    
    /**
     * An Item yields a default button with no text, colors or source taken from it.
     */
    public SelnotoButton(Item item) {
        this();
    }

    public SelnotoButton(Preparation preparation) {
        this();
        setText(preparation.getName());
        setBgColor(preparation.getBackgroundColor());
        setFontColor(preparation.getFontColor());
        setId(preparation.getId());
        setSource(preparation);
    }
    
    /**
     * Colors are copied only when the model provides them. The icon is set before setFontColor,
     * which reloads it tinted with the new color.
     */
    public void setButton(com.selnoto.touchscreen.ui.Button b) {
        setText(b.getLabel());
        setIcon(b.getIconUrl());
        if ( b.getBackgroundColor() != null ) {
            setBgColor(b.getBackgroundColor());
        }
        if ( b.getFontColor() != null ) {
            setFontColor(b.getFontColor());
        }
        setEnabled(!b.isDisabled());
        setSelected(b.isSelected());
        // Re-applies the current position, which moves the icon to its slot and reloads it from
        // iconUrl at the matching height.
        setTextPosition(getTextPosition());
        setSource(b);
    }

    public Mappable getSource() {
        return source;
    }
    
    public final void setSource(Mappable source) {
        this.source = source;
    }

    public String getText() {
        return button.getText();
    }

    public final void setText(String text) {
        // The check runs before the new text is set. If the button was icon-only, with the icon in
        // the center and the empty text below, the icon goes back beside the text and the text
        // goes to the center.
        if ((getText() == null || getText().isEmpty()) && borderLayout.getCenter() == icon) {
            button.remove();
            moveIcon();
            container.add(BorderLayout.CENTER, button);
        }
        
        button.setText(text);
    }

    public int getTextPosition() {
        return textPosition;
    }

    /**
     * The icon is moved only when one is shown, and it is reloaded from its URL so its height
     * follows the scalar for the new position (3 for BOTTOM, 1.4 otherwise).
     */
    public final void setTextPosition(int textPosition) {
        this.textPosition = textPosition;
        if (icon.getIcon() != null) {
            moveIcon();
            String iconUrl = this.iconUrl;
            if (iconUrl != null) {
                setIcon(iconUrl);
            }
        }
        revalidate();        
    }
    
    /**
     * Each branch leaves a gap of one third of the font height between icon and text, split as
     * padding on both. Example: font height 30 gives 10 px on each.
     */
    private void moveIcon() {
        switch (textPosition) {
            // Text below, icon above: the icon goes to NORTH.
            case Component.BOTTOM:
                icon.remove();
                icon.getAllStyles().setPadding(0, getFont().getHeight() / 3, 0, 0);
                button.getAllStyles().setPadding(getFont().getHeight() / 3, 0, 0, 0);
                container.add(BorderLayout.NORTH, icon);
                break;
            // Text to the right: the icon goes to WEST.
            case Component.RIGHT:
                icon.remove();
                icon.getAllStyles().setPadding(0, 0, 0, getFont().getHeight()/3);
                button.getAllStyles().setPadding(0, 0, 0, getFont().getHeight() / 3);
                container.add(BorderLayout.WEST, icon);
                break;
            // Every other position, LEFT and TOP included, puts the icon to the EAST.
            default:
                icon.remove();
                icon.getAllStyles().setPadding(0, 0, getFont().getHeight() / 3, 0);
                button.getAllStyles().setPadding(0, 0, getFont().getHeight() / 3, 0);
                container.add(BorderLayout.EAST, icon);
                break;
        }   
        revalidate();
    }
    
    /**
     * Sum of the horizontal margins and paddings of icon, text and inner container, which is the
     * width taken up besides the content itself.
     */
    public int getHorizontalPadding() {
        Style iconStyle = icon.getStyle();
        Style textStyle = button.getStyle();
        Style containerStyle = container.getStyle();
        return iconStyle.getHorizontalMargins()+iconStyle.getHorizontalPadding()+
               textStyle.getHorizontalMargins()+textStyle.getHorizontalPadding()+
               containerStyle.getHorizontalMargins()+containerStyle.getHorizontalPadding();         
    }

    public Image getIcon() {
        return icon.getIcon();
    }

    /**
     * With text present, the icon gets a left padding of a third of the font height. With no text,
     * the inner container is rebuilt for the icon-only layout that setText later undoes.
     */
    public void setIcon(Image icon) {
        if ( getText() != null && !getText().isEmpty() ) {
            this.icon.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
            this.icon.getAllStyles().setPaddingLeft(getFont().getHeight()/3);
        } else {
            // icon-only button: icon takes the center, the (empty) text goes below
            container.removeAll();
            container.add(BorderLayout.CENTER, this.icon);
            container.add(BorderLayout.SOUTH, button);            
        }
        // Remembered as the normal icon that the press and release overrides restore.
        this.image = icon;
        this.icon.setIcon(icon);
        // The constructor's layout already fits LEFT, so the icon is relocated only for the other
        // positions, and only when there is text.
        if ( getText() != null && !getText().isEmpty() && textPosition != LEFT) {
            moveIcon();
        }
    }

    /**
     * Height factor: iconScalar if set, else 3 for BOTTOM and 1.4 otherwise. Example: font height
     * 20 gives a 60 px icon under BOTTOM and a 28 px icon beside the text.
     */
    public void setIcon(String iconUrl) {
        float scalar = iconScalar != null ? iconScalar : (textPosition == BOTTOM)? 3 : 1.4f;
        setIcon(iconUrl, scalar);
    }
    
    public void setIcon(String iconUrl, float scalar) {
        this.scalar = scalar;
        setIconWithScalar(iconUrl, scalar);
    }
    
    /**
     * The icon height is round(font height × scalar). The image is fetched tinted with the current
     * font color. If the loader returns null, nothing changes and iconUrl keeps its old value.
     */
    private void setIconWithScalar(String iconUrl, float scalar) {
        int height = Math.round(button.getStyle().getFont().getHeight()*scalar);
        Image img = Utilities.getIcon(iconUrl, fontColor, height);
        if ( img != null ) {
            this.iconUrl = iconUrl;
            setIcon(img);
            // A separately tinted copy is fetched as the active icon only when the active text
            // color differs from the normal one.
            if ( activeFontColor != fontColor ) {
                Image image = Utilities.getIcon(iconUrl, activeFontColor, height);
                if ( image != null ) {
                    setActiveIcon(image);
                }
            }
        }
    }
    
    /**
     * The spinner takes the icon's border-layout slot and copies its padding and margins, so the
     * button keeps its size while loading. Its animation is the refresh icon, tinted with the
     * current text color at the font height. Repeating a call with the same value only
     * revalidates.
     */
    public void setLoading(boolean loading) {
        if ( loading && infiniteProgress == null ) {
            Style is = icon.getStyle();
            Object c = container.getLayout().getComponentConstraint(icon);
            infiniteProgress = new InfiniteProgress();
            infiniteProgress.setAnimation(Utilities.getIcon("refresh", button.getStyle().getFgColor(), button.getStyle().getFont().getHeight()));
            infiniteProgress.getAllStyles().setPadding(is.getPaddingTop(), is.getPaddingBottom(), is.getPaddingLeftNoRTL(), is.getPaddingRightNoRTL());
            infiniteProgress.getAllStyles().setMargin(is.getMarginTop(), is.getMarginBottom(), is.getMarginLeftNoRTL(), is.getMarginRightNoRTL());

            icon.remove();
            container.add(c, infiniteProgress);
        } else if ( !loading && infiniteProgress != null ) {
            // Restores the icon to the slot the spinner occupied and drops the spinner, so a later
            // setLoading(true) creates a fresh one.
            Object c = container.getLayout().getComponentConstraint(infiniteProgress);
            infiniteProgress.remove();
            container.add(c, icon);
            infiniteProgress = null;
        }
        revalidate();
    }
    
    /**
     * Returns the first listener registered. With no listeners, ArrayList.get throws
     * IndexOutOfBoundsException, and so does removeActionListener() below.
     */
    public com.codename1.ui.events.ActionListener getActionListener() {
        return actions.get(0);
    }

    public void removeActionListener() {
        removeActionListener(actions.get(0));
    }
    
    /**
     * Returns the internal list itself. Changing it does not attach or detach anything on the
     * inner button.
     */
    public ArrayList<ActionListener> getActionListeners() {
        return actions;
    }
   
    /**
     * Always recorded, but attached to the inner button only while enabled, because
     * setEnabled(true) attaches everything in the list. Adding the same listener twice records it
     * twice.
     */
    public final void addActionListener(com.codename1.ui.events.ActionListener actionListener) {
        actions.add(actionListener);
        if ( isEnabled() ) {
            button.addActionListener(actionListener);
        }
    }
    
    /**
     * Detaches from the inner button only while enabled; when disabled, no listeners are attached
     * there.
     */
    public void removeActionListener(com.codename1.ui.events.ActionListener actionListener) {
        if ( actions.remove(actionListener) ) {
            if ( isEnabled() ) {
                button.removeActionListener(actionListener);
            }
        }
    }

    /**
     * The array order is top, bottom, left, right, and it needs at least four elements.
     */
    public void setMargin(int[] margins) {
        setMargin(margins[0], margins[1], margins[2], margins[3]);
    }
    
    public void setMargin(int top, int bottom, int left, int right) {
        getAllStyles().setMargin(top, bottom, left, right);
    }
    
    /**
     * Padding goes on the inner container, so it lies inside the colored face. setFont overwrites
     * it, so padding must be set after any font change.
     */
    public void setPadding(int top, int bottom, int left, int right) {
        container.getAllStyles().setPadding(top, bottom, left, right);
    }
    
    public void setPaddingTop(int top) {
        container.getAllStyles().setPaddingTop(top);
    }

    public void setPaddingBottom(int bottom) {
        container.getAllStyles().setPaddingBottom(bottom);
    }
    
    public void setPaddingLeft(int left) {
        container.getAllStyles().setPaddingLeft(left);
    }
    
    public void setPaddingRight(int right) {
        container.getAllStyles().setPaddingRight(right);
    }
    
    public void setPadding(int padding) {
        setPadding(padding, padding, padding, padding);
    }
   
    /**
     * Read from the inner container's current style; setFontColor relies on this for its
     * brightness test.
     */
    public int getBgColor() {
        return container.getStyle().getBgColor();
    }

    /**
     * Also re-derives the active background: BLUE maps to ACTIVE, and any other color goes through
     * Utilities.manipulateColor with factor 0.7. This replaces any active color set earlier, so
     * call setActiveBgColor afterwards.
     */
    public final void setBgColor(int bgColor) {
        backgroundColor = bgColor;
        container.getAllStyles().setBgColor(bgColor);
        setActiveBgColor(bgColor == BLUE ? ACTIVE : Utilities.manipulateColor(bgColor, 0.7f));
        container.repaint();
    }

    /**
     * The pressed style always gets the color. While selected, every style gets it, so the
     * selected look is kept through the setAllStyles call in setBgColor.
     */
    public void setActiveBgColor(int color) {
        activeColor = color;
        container.getPressedStyle().setBgColor(color);
        if (selected) {
            container.getAllStyles().setBgColor(color);
        }
        container.repaint();
    }
    
    /**
     * Parses a hex string. Unlike the Builder variant, bad input throws NumberFormatException.
     */
    public final void setBgColor(String bgColor) {
        setBgColor(Integer.parseInt(bgColor, 16));
    }
    
    /**
     * The minimum applies the next time the preferred size is calculated.
     */
    public final void setMinWidth(int minWidth) {
        this.minWidth = minWidth;
    }
    
    public final void setMinHeight(int minHeight) {
        this.minHeight = minHeight;
    }
    
    public int getFontColor() {
        return button.getStyle().getFgColor();
    }

    /**
     * Derives the active text color: when the background brightness from
     * Utilities.getColorBrightness is below 40, the color goes through manipulateColor with 0.7;
     * otherwise it is the same color. Set the background first. Through setActiveFontColor, this
     * also reloads the icon in the new color.
     */
    public final void setFontColor(int fontColor) {
        this.fontColor = fontColor;
        button.getAllStyles().setFgColor(fontColor);
        setActiveFontColor(Utilities.getColorBrightness(getBgColor()) < 40 ? Utilities.manipulateColor(fontColor, 0.7f) : fontColor);
        repaint();
    }

    /**
     * Pressed text color, and every state's text color while selected.
     */
    public void setActiveFontColor(int activeFontColor) {
        this.activeFontColor = activeFontColor;
        button.getPressedStyle().setFgColor(activeFontColor);
        if ( selected ) {
            button.getAllStyles().setFgColor(activeFontColor);
        }
        // Reloads the icon from iconUrl, so both the normal and the active icon match the current
        // colors.
        setIcon(iconUrl);
        repaint();
    }

    /**
     * Shown by the pressed override, and at once if the button is already selected.
     */
    public void setActiveIcon(Image activeIcon) {
        this.activeIcon = activeIcon;
        if ( selected ) {
            icon.setIcon(activeIcon);
        }
        repaint();
    }

    /**
     * Affects only the next setIcon(String); the current icon is not reloaded.
     */
    public void setIconScalar(float iconScalar) {
        this.iconScalar = iconScalar;
    }
    
        
    public final void setFontColor(String fontColor) {
        setFontColor(Integer.parseInt(fontColor, 16));
    }

    public Font getFont() {
        return button.getStyle().getFont();
    }
    
    /**
     * Besides the font, this resets the inner padding to half the font height on every side
     * (height 24 gives 12 px) and reloads the icon at the new size.
     */
    public void setFont(Font font) {
        button.getAllStyles().setFont(font);
        setPadding(font.getHeight()/2);
        String iconUrl = this.iconUrl;
        if (iconUrl != null) {
            setIcon(iconUrl);
        }
        repaint();
    }
    
    public float getFontSize() {
        return fontSize;
    }
    
    /**
     * Rebuilds the font from the size and the current style name. Padding and icon are left as
     * they are.
     */
    public final void setFontSize(float fontSize) {
        this.fontSize = fontSize;
        button.getAllStyles().setFont(Utilities.font(this.fontSize, fontStyle));
    }

    public String getFontStyle() {
        return fontStyle;
    }
    
    /**
     * Rebuilds the font from the current size and the new style name.
     */
    public void setFontStyle(String fontStyle) {
        this.fontStyle = fontStyle;
        button.getAllStyles().setFont(Utilities.font(fontSize, fontStyle));
    }

    @Override
    public RoundRectBorder getBorder() {
        // Returns null after hideBorder, and whenever the container border is not a
        // RoundRectBorder.
        Border b = container.getStyle().getBorder();
        return b instanceof RoundRectBorder ? (RoundRectBorder)b : null;
    }

    /**
     * Stored as the remembered border as well as applied, so showBorder brings back this border.
     */
    public void setBorder(RoundRectBorder border) {
        this.border = border;
        container.getAllStyles().setBorder(border);
    }
    
    /**
     * Stroke thickness for a round border, or the border's own thickness otherwise.
     */
    public float getBorderThickness() {
        return (border instanceof RoundRectBorder) ? ((RoundRectBorder)border).getStrokeThickness() : border.getThickness();
    }

    /**
     * A round border is stroked in place. Any other border is replaced by a line border in the
     * stored borderColor. Re-applying the border also undoes hideBorder.
     */
    public void setBorderThickness(int borderThickness) {
        if ( border instanceof RoundRectBorder ) {
            ((RoundRectBorder)border).stroke(borderThickness, false);
        } else {
            border = Border.createLineBorder(borderThickness, borderColor);
        }
        container.getAllStyles().setBorder(border);
    }

    public int getBorderColor() {
        return borderColor;
    }

    /**
     * A non-round border is rebuilt only when its thickness is above 0, so an empty border stays
     * empty. The color is stored last, for later use by setBorderThickness.
     */
    public void setBorderColor(int borderColor) {
        if ( border instanceof RoundRectBorder ) {
            ((RoundRectBorder)border).strokeColor(borderColor);
        } else {
            if ( border.getThickness() > 0 ) {
                border = Border.createLineBorder(border.getThickness(), borderColor);
            }
        }
        container.getAllStyles().setBorder(border);
        container.repaint();
        this.borderColor = borderColor;
    }
    
    public void setBorderColor(String borderColor) {
        setBorderColor(Integer.parseInt(borderColor, 16));
    }
    
    /**
     * Zero for non-round borders.
     */
    public float getBorderRadius() {
        return border instanceof RoundRectBorder ? ((RoundRectBorder)border).getCornerRadius() : 0;
    }

    /**
     * Has no effect unless the remembered border is a RoundRectBorder.
     */
    public final void setBorderRadius(float corner) {
        if ( border instanceof RoundRectBorder ) {
            ((RoundRectBorder)border).cornerRadius(corner);
            container.getAllStyles().setBorder(border);
        }
    }

    /**
     * Clears only the style; the remembered border stays for showBorder.
     */
    public final void hideBorder() {
        container.getAllStyles().setBorder(null);        
    }
    
    public final void showBorder() {
        container.getAllStyles().setBorder(border);
    }

    public boolean isSquare() {
        return square;
    }
    
    /**
     * Square sizing can only be turned on; calcPreferredSize reads it.
     */
    public final void setSquare() {
        square = true;
    }

    /**
     * Skips only the configured minimum button height in calcPreferredSize.
     */
    public void ignoreMinHeight() {
        ignoreMinHeight = true;
    } 
    
    
    public long getId() {
        return id;
    }

    public final void setId(long id) {
        this.id = id;
    }
    
    
    /**
     * A null text removes the badge label but keeps it for reuse. Any other text creates the label
     * on first use, re-adds it if it was removed, and updates its text. revalidate runs in both
     * cases.
     */
    public final void setBadge(String badge) {
        if (badge == null) {
            if ( this.badge != null ) {
                this.badge.remove();
            }
        } else {
            // The badge has a red background and white bold text at 0.9 × the system button font
            // size.
            if (this.badge == null) {
                this.badge = new Label(badge);
                Style s = this.badge.getAllStyles();
                Font f = Utilities.font(Configuration.getSystemButtonFontSize() * 0.9f, "MainBold");
                RoundRectBorder br = RoundRectBorder.create().cornerRadius(Utilities.getCornerRadius());
                br.topLeftMode(false);
                br.bottomLeftMode(false);
                br.bottomRightMode(false);
                // Only the top-right corner may be rounded, and only when the button's own border
                // is round there, so the badge fits the corner it overlaps.
                br.topRightMode(getBorder() != null && getBorder().isTopRight());
                s.setAlignment(Component.CENTER);
                s.setBgColor(RED);
                s.setBgTransparency(255);
                s.setFgColor(WHITE);
                s.setFont(f);
                s.setPaddingUnit(Style.UNIT_TYPE_PIXELS);
                // Padding is a narrow top and bottom and a wider left and right. Example: font
                // height 24 gives 3 px and 8 px.
                s.setPadding(f.getHeight() / 8, f.getHeight() / 8, f.getHeight() / 3, f.getHeight() / 3);
            }
            if ( this.badge.getParent() == null ) {
                badgeContainer.add(this.badge);
            }
            this.badge.setText(badge);
        }
        revalidate();
    }

    /**
     * Replaces everything in the badge row with the given component.
     */
    public void setBadge(Component badge) {
        removeBadge();
        badgeContainer.add(badge);
    }

    /**
     * Also removes the text badge label. The label object is kept, so a later setBadge(String)
     * adds it back.
     */
    public void removeBadge() {
        badgeContainer.removeAll();
    }

    /**
     * Acts only on a change of state. Selecting puts the active colors into the unselected styles;
     * deselecting restores the stored normal colors. Repeating the same value only repaints.
     */
    public void setSelected(boolean selected) {
        if ( !this.selected && selected ) {
            container.getUnselectedStyle().setBgColor(activeColor);
            button.getUnselectedStyle().setFgColor(activeFontColor);
        } else if (this.selected && !selected) {
            container.getUnselectedStyle().setBgColor(backgroundColor);
            button.getUnselectedStyle().setFgColor(fontColor);
        }
        this.selected = selected;
        container.repaint();
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isToggle() {
        return toggle;
    }

    public Button getButton() {
        return button;
    }
    
    /**
     * Each call adds another flip listener, so two calls flip twice per press and leave the
     * selection unchanged.
     */
    public void setToggle() {
        this.toggle = true;
        addActionListener(e -> { setSelected(!selected); });
    }

    /**
     * Enabled state is tracked on the inner container; setEnabled keeps container and button in
     * step.
     */
    @Override
    public boolean isEnabled() {
        return container.isEnabled();
    }
            
    /**
     * Acts only on a change of state. Disabling detaches every listener in actions, dims the
     * background to 100 of 255 and lowers the text opacity. Enabling reverses this and re-attaches
     * the listeners in list order.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if ( isEnabled() && !enabled ) {
            for( com.codename1.ui.events.ActionListener a : actions) {
                button.removeActionListener(a);
            }
            container.setEnabled(false);
            button.setEnabled(false);
            container.getAllStyles().setBgTransparency(100);
            button.getAllStyles().setOpacity(100);
        } else if ( !isEnabled() && enabled ) {
            container.setEnabled(true);
            button.setEnabled(true);
            container.getAllStyles().setBgTransparency(255);
            button.getAllStyles().setOpacity(255);
            for( com.codename1.ui.events.ActionListener a : actions) {
                button.addActionListener(a);
            }
        }
        repaint();
    }
    
    /**
     * Simulates a tap. The pressed state is shown at once, and the release runs 100 ms later on
     * the UI thread through callSerially. Each call creates its own Timer, which is cancelled
     * after the release. Exceptions raised while scheduling are logged.
     */
    public void press(boolean fire) {
        try {
            Timer timer = new Timer();
            button.pressed();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Display.getInstance().callSerially(()->{
                        // With fire false the button is disabled during the release, so its
                        // listeners are detached and no action fires. It is enabled again straight
                        // after if it was enabled before.
                        boolean wasEnabled = isEnabled();
                        if ( !fire ) {
                            setEnabled(false);
                        }
                        button.released();
                        // Puts the normal icon back, the same way the released override does.
                        if ( button.getState() == Button.STATE_ROLLOVER && image != null ) {
                            icon.setIcon(image);
                        }
                        if ( !fire && wasEnabled ) {
                            setEnabled(true);
                        } 
                        timer.cancel();
                    });
                }
            },100);
        } catch ( Exception e ) {Log.e(e);}
    }    
    
    /**
     * Adjustments are applied in order: minimum width, the configured minimum height unless
     * ignored, this button's own minimum height, then squaring by raising the smaller side to the
     * larger. Example: natural 120×40 with a configured minimum of 60 becomes 120×60, then 120×120
     * if square.
     */
    @Override
    protected Dimension calcPreferredSize() {
        Dimension d = super.calcPreferredSize();
        if ( d.getWidth() < minWidth) {
            d.setWidth(minWidth);
        }
        if (!ignoreMinHeight && d.getHeight()<Configuration.getMinButtonHeight())
            d.setHeight(Configuration.getMinButtonHeight());

        if (d.getHeight()<minHeight)
            d.setHeight(minHeight);
        
        if ( square ) {
            if (d.getWidth() > d.getHeight()) {
                d.setHeight(d.getWidth());
            } else {
                d.setWidth(d.getHeight());
            }
        }
        return d;
    }

    /**
     * Key releases on the composite are ignored, like those on its inner parts.
     */
    @Override
    public void keyReleased(int keyCode) {
    }

    /**
     * Radio-style selection over a list of buttons, with at most one selected and an optional
     * listener told about changes.
     */
    public static class Group {

        private final List<SelnotoButton> buttons = new ArrayList<>();
        private SelnotoButton selected;
        private boolean deselectable;
        /**
         * Null until setSelectStyle; once set, these colors are also applied to buttons added
         * later.
         */
        private Integer fgColor;
        private Integer bgColor;
        
        public interface Listener {
            void selectChanged(SelnotoButton selected);
        }
        
        /**
         * Called with the newly selected button, or with null when a selection is cleared with
         * notification.
         */
        private Listener listener;
        
        public Group(SelnotoButton... btns) {
            for ( SelnotoButton btn : btns) {
                add(btn);
            }
        }

        /**
         * Adds the buttons in the collection's iteration order.
         */
        public Group(Collection<SelnotoButton> btns) {
            this(btns.toArray(new SelnotoButton[btns.size()]));
        }
        
        /**
         * Selection is driven by the button's own action listeners, so a disabled button cannot be
         * selected by tapping. Adding a button twice gives it two entries and two listeners.
         */
        public void add(SelnotoButton btn) {
            btn.addActionListener(action->{
                setSelected(btn);
            });
            if ( fgColor != null ) {
                btn.setActiveFontColor(fgColor);
            }
            if ( bgColor != null ) {
                btn.setActiveBgColor(bgColor);
            }
            buttons.add(btn);
        }
        
        public void setSelected(SelnotoButton btn) {
            // Selecting a different button clears the old one without notifying, then notifies
            // once with the new one. Selecting the current button clears it and notifies null only
            // when deselectable; otherwise nothing happens.
            if ( btn != selected ) {
                clearSelected(false);
                btn.setSelected(true);
                selected = btn;
                if ( listener != null ) {
                    listener.selectChanged(btn);
                }
            } else if ( deselectable ) {
                clearSelected(true);
            }
        }
        
        /**
         * Throws IndexOutOfBoundsException for an index outside the list.
         */
        public void setSelected(int index) {
            setSelected(buttons.get(index));            
        }

        public SelnotoButton getSelected() {
            return selected;
        }
        
        /**
         * Returns -1 when nothing is selected.
         */
        public int getSelectedIndex() {
            return buttons.indexOf(selected);
        }

        /**
         * Does nothing when nothing is selected, and notifies only when asked to.
         */
        public void clearSelected(boolean fireListener) {
            if ( selected != null ) {
                selected.setSelected(false);
                selected = null;
                if ( listener != null && fireListener ) {
                    listener.selectChanged(null);
                }
            }
        }
        
        /**
         * Clears with notification and empties the list. The select listeners already added to
         * those buttons stay registered on them.
         */
        public void clear() {
            clearSelected(true);
            buttons.clear();
        }

        public void setDeselectable(boolean deselectable) {
            this.deselectable = deselectable;
        }
        
        /**
         * Sets the active colors on every member now. A later setBgColor or setFontColor on a
         * member re-derives and replaces them.
         */
        public void setSelectStyle(int fgColor, int bgColor) {
            this.fgColor = fgColor;
            this.bgColor = bgColor;
            for ( SelnotoButton btn : buttons) {
                btn.setActiveFontColor(fgColor);
                btn.setActiveBgColor(bgColor);
            }
        }

        public void setListener(Listener listener) {
            this.listener = listener;
        }

        public List<SelnotoButton> getButtons() {
            return buttons;
        }
        
    }
    
    /**
     * Records options for the SelnotoButton(Builder) constructor. Null, 0 and false mean not set,
     * and only set values are applied.
     */
    public static class Builder {
        /**
         * Holds a single listener, so each addActionListener call replaces the previous one.
         */
        private ActionListener action;
        private String text;
        
        private Image icon;
        private String iconUrl;
        private int[] margins;
        private int textPosition;
        
        private Integer bgColor;
        private Integer activeBgColor;
        private Integer activeFontColor;
        
        private int minWidth;
        private int minHeight;
        
        private Integer fontColor;
        private Font font;
        private int fontSize;
        private String fontStyle;
        
        private Integer borderColor;
        private int borderThickness;
        private float radius;
        private Float iconScalar;
        
        private boolean noBorder;
        private boolean square;
        private boolean disabled;
        private long id;
        private boolean toggle;

        private Mappable source;
        
        public Builder() {
        }
        
        /**
         * Copies field by field; the margins array, action, icon, font and source are shared with
         * the other builder.
         */
        public Builder(Builder other) {
            this.action = other.action;
            this.text = other.text;
            
            this.icon = other.icon;
            this.iconUrl = other.iconUrl;
            this.margins = other.margins;
            this.textPosition = other.textPosition; 
        
            this.bgColor = other.bgColor;
            this.activeBgColor = other.activeBgColor;
            this.activeFontColor = other.activeFontColor;

            this.minWidth = other.minWidth;
            this.minHeight = other.minHeight;

            this.fontColor = other.fontColor;
            this.font = other.font;
            this.fontSize = other.fontSize;
            this.fontStyle = other.fontStyle;
 
            this.borderColor = other.borderColor;
            this.borderThickness = other.borderThickness; 
            this.radius = other.radius;
            this.iconScalar = other.iconScalar;

            this.noBorder = other.noBorder;
            this.square = other.square;
            this.disabled = other.disabled;
            this.id = other.id;
            this.toggle = other.toggle;
            this.source = other.source;
        }
        
        public Builder addActionListener(ActionListener action) {
            this.action = action;
            return this;
        }
        
        public Builder setText(String text) {
            this.text = text;
            return this;
        }
        
        /**
         * Same top, bottom, left, right order that SelnotoButton.setMargin(int[]) reads.
         */
        public Builder setMargin(int top, int bottom, int left, int right) {
            margins = new int[]{top,bottom,left,right};
            return this;
        }
        
        public Builder setTextPosition(int position) {
            textPosition = position;
            return this;
        }
        
        public Builder setIcon(Image icon) {
            this.icon = icon;
            return this;
        }
        
        public Builder setIcon(String iconUrl) {
            this.iconUrl = iconUrl;
            return this;
        }
        
        public Builder setBgColor(int bgColor) {
            this.bgColor = bgColor;
            return this;
        }

        /**
         * Unparsable or null text leaves the previous background unchanged.
         */
        public Builder setBgColor(String bgColor) {
            try {
                return setBgColor(Integer.parseInt(bgColor, 16));
            } catch( Exception e ) {}
            return this;
        }
        
        public Builder setActiveBgColor(int activeBgColor) {
            this.activeBgColor = activeBgColor;
            return this;
        }

        public Builder setActiveFontColor(int activeFontColor) {
            this.activeFontColor = activeFontColor;
            return this;
        }

        public Builder setMinWidth(int minWidth) {
            this.minWidth = minWidth;
            return this;
        }

        public Builder setMinHeight(int minHeight) {
            this.minHeight = minHeight;
            return this;
        }

        /**
         * Passing null clears a color set earlier.
         */
        public Builder setFontColor(Integer fontColor) {
            this.fontColor = fontColor;
            return this;
        }
        
        
        public Builder setFontColor(String fontColor) {
            try {
                return setFontColor(Integer.parseInt(fontColor, 16));
            } catch( Exception e ) {}
            return this;
        }
        
        public Builder setFont(Font font) {
            this.font = font;
            return this;
        }
        
        /**
         * Zero means unset, so the constructor's font size stays.
         */
        public Builder setFontSize(int fontSize) {
            this.fontSize = fontSize;
            return this;
        }
        
        public Builder setFontStyle(String fontStyle) {
            this.fontStyle = fontStyle;
            return this;
        }

        public Builder setBorderColor(int borderColor) {
            this.borderColor = borderColor;
            return this;
        }

        /**
         * Unlike the color setters above, a parse error here is thrown to the caller.
         */
        public Builder setBorderColor(String borderColor) {
            return setBorderColor(Integer.parseInt(borderColor, 16));
        }

        public Builder setBorderThickness(int borderThickness) {
            this.borderThickness = borderThickness;
            return this;
        }

        public Builder setBorderRadius(float radius) {
            this.radius = radius;
            return this;
        }

        public Builder noBorder() {
            this.noBorder = true;
            return this;
        }
        
        public Builder setSquare() {
            this.square = true;
            return this;
        }
        
        public Builder disabled() {
            this.disabled = true;
            return this;
        }
        
        public Builder setId(long id) {
            this.id = id;
            return this;
        }

        public Builder setSource(Mappable source) {
            this.source = source;
            return this;
        }
        
        
        public Builder setToggle() {
            this.toggle = true;
            return this;
        }

        public Builder setIconScalar(float iconScalar) {
            this.iconScalar = iconScalar;
            return this;
        }
        
        
        
        public SelnotoButton build() {
            return new SelnotoButton(this);
        }
        
        /**
         * Preset with localized upper-case text, icon name and colors. It returns a builder, so
         * callers can adjust it before build.
         */
        public static Builder print() {
            return new Builder()
                    .setText(Selnoto.getResourceBundle().getString("PRINT").toUpperCase())
                    .setIcon("print")
                    .setBgColor(TURQUOISE)
                    .setFontColor(WHITE);
        }
        
        /**
         * The background depends on the FormManager mode at the time the builder is created.
         */
        public static Builder cancel() {
            return new Builder()
                    .setText(Selnoto.getResourceBundle().getString("CANCEL").toUpperCase())
                    .setIcon("cancel")
                    .setBgColor(FormManager.getMode() == FormManager.KIOSK ? 0x275278 : RED)
                    .setFontColor(WHITE);
        }
        
        /**
         * Same mode-dependent background as cancel, with the OK text and icon.
         */
        public static Builder ok() {
            return new Builder()
                    .setText(Selnoto.getResourceBundle().getString("OK").toUpperCase())
                    .setIcon("ok")
                    .setBgColor(FormManager.getMode() == FormManager.KIOSK ? 0x50b9de : TURQUOISE)
                    .setFontColor(WHITE);
        }
        
        /**
         * Send preset; its text comes from the ORDER_MENU_DONE resource.
         */
        public static Builder send() {
            return new Builder()
                    .setText(Selnoto.getResourceBundle().getString("ORDER_MENU_DONE").toUpperCase())
                    .setIcon("send")
                    .setBgColor(TURQUOISE)
                    .setFontColor(WHITE);
        }

        /**
         * Square, icon-only arrow button. With no text, build puts the icon in the center. The
         * border color is recorded before the thickness so a line border picks it up.
         */
        public static Builder scrollButton(boolean up) {
            String icon = up ? "arrow-up" : "arrow-down"; 
            return new Builder()
                    .setBgColor(VERY_LIGHT_GREY)
                    .setBorderColor(Utilities.FONT_COLOR)
                    .setBorderThickness(1)
                    .setFontColor(Utilities.FONT_COLOR)
                    .setIcon(icon)
                    .setSquare();
       
        }
}
    
}
