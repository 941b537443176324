/*
 * Shows a modal panel in the current form's layered pane. The panel is a dimmed container holding
 * an opaque box with an upper-case title, a cancel button and a component the caller supplies.
 * Callers build it, may hide or rewire the cancel button or make it movable, then call show() or
 * one of the bottom placements; dispose() takes it off again and runs the dispose listener. The
 * static position is shared by every instance, so a placement chosen with the arrow buttons
 * carries over to the next movable modal. Static helpers cover a swipe-card prompt and a single
 * shared processing spinner, whose show and dispose calls pause and resume the session timeout.
 */
package com.selnoto.one.ui;

import com.codename1.components.InfiniteProgress;
import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Form;
import com.codename1.ui.Label;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.plaf.Border;
import com.codename1.ui.plaf.RoundRectBorder;
import com.codename1.ui.plaf.Style;
import com.selnoto.terminal.TerminalClient;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Selnoto;

public class AsyncModal extends Container {
    /**
     * Placement index shared by all instances: 0 is bottom-left, 1 bottom-center and 2
     * bottom-right. The arrow buttons from setMovable keep it within 0..2.
     */
    private static int position;
    private final int margin = Utilities.getMargin();
    private Container header = new Container(new BorderLayout());
    private Font headerFont = Utilities.font(Configuration.getLargeFontSize(), "MainBold");
    private Container modal = new Container(new BorderLayout());
    private Label title = new Label();
    /**
     * The cancel icon is sized to the larger of the minimum button height and the header font
     * height.
     */
    private PlainButton x = new PlainButton(Utilities.getIcon("cancel", 0xD5305A, 
        Math.max(Configuration.getMinButtonHeight(), headerFont.getHeight())));
    /**
     * Default cancel action. setXListener swaps it out, so this field must always hold the
     * listener that is currently attached to the button.
     */
    private ActionListener xListener = e -> dispose();
    private Runnable disposeListener;
    public AsyncModal(String title, Component component) {
        super(new BorderLayout());

        // Button padding is an eighth of the header font height, for example 8 px for a 64 px
        // font.
        int pad = headerFont.getHeight() / 8;
        
        this.title.setText(title.toUpperCase());
        this.title.getAllStyles().setFont(headerFont);
        this.title.getAllStyles().setFgColor(FormManager.getMode() == FormManager.KIOSK ? 0x0C0D34 : Utilities.FONT_COLOR);
        this.title.getAllStyles().setAlignment(Component.CENTER);
        this.title.getAllStyles().setMargin(0, 0, headerFont.getHeight() / 2, headerFont.getHeight() / 2);
        
        // The outer container dims everything beneath it with semi-transparent black, while the
        // inner box stays opaque.
        getAllStyles().setBgTransparency(170);
        getAllStyles().setBgColor(0x000000);
        
        this.x.setName("ASYNC_MODAL_CANCEL");
        this.x.addActionListener(xListener);        
        
        this.x.getAllStyles().setBgTransparency(0);
        this.x.getPressedStyle().setBgTransparency(255);
        this.x.getAllStyles().setBgColor(0xECEFF4);
        this.x.getAllStyles().setBorder(null);

        this.x.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        this.x.getAllStyles().setPadding(pad, pad, pad, pad);
        // If the padded button is still shorter than the minimum touch height, the shortfall is
        // added to the left and bottom padding. For example, a minimum of 60 and a preferred
        // height of 48 adds 12 px to each.
        if(this.x.getPreferredH() < Configuration.getMinButtonHeight()) {
            this.x.getAllStyles().setPaddingLeft(Configuration.getMinButtonHeight() - this.x.getPreferredH());
            this.x.getAllStyles().setPaddingBottom(Configuration.getMinButtonHeight() - this.x.getPreferredH());
        }
        
        header.add(BorderLayout.CENTER, BoxLayout.encloseYCenter(this.title));
        header.add(BorderLayout.EAST, FlowLayout.encloseRightMiddle(x));
        
        modal.getAllStyles().setBgColor(0xF7F8FA);
        modal.getAllStyles().setBgTransparency(255);
        modal.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        modal.getAllStyles().setPadding(headerFont.getHeight() / 2, headerFont.getHeight() / 2, headerFont.getHeight() / 2, headerFont.getHeight() / 2);
        if(FormManager.getMode() == FormManager.KIOSK) {
            modal.getAllStyles().setBorder(RoundRectBorder.create().cornerRadius(Utilities.getCornerRadius()));
        }
        modal.add(BorderLayout.CENTER, component);
        modal.add(BorderLayout.NORTH, header);
        
        add(BorderLayout.CENTER, modal);
    }
    
    public void hideX(boolean hidden) {
        this.x.setHidden(hidden);
    }
    
    /**
     * Replaces the current cancel listener rather than adding another one, so the default dispose
     * no longer runs unless the new listener calls it.
     */
    public void setXListener(ActionListener xListener) {
        this.x.removeActionListener(this.xListener);
        this.x.addActionListener(xListener);
        this.xListener = xListener;
    }
    
    /**
     * Centres the box using margins. With a display 1080 px wide and a total width of 600, the
     * left and right margins are each 240; the vertical margins come from the usable display
     * height in the same way. The outer container gets zero margin so its dim background covers
     * the whole layered pane.
     */
    public void show() {    
        Container c = Display.getInstance().getCurrent().getLayeredPane(AsyncModal.class, true);
        int h = getTotalH();
        int w = getTotalW();
        int marginH = (Display.getInstance().getDisplayWidth() - w) / 2;
        int marginV = (Utilities.getDisplayHeight(false) - h) / 2;
        modal.getAllStyles().setMargin(marginV, marginV, marginH, marginH);
        getAllStyles().setMargin(0, 0, 0, 0);
        setGrabsPointerEvents(true);
        setFocusable(true);
        // Detaching first lets show be called on a modal that is already shown without adding it
        // twice. The BorderLayout.center wrapper is what dispose later removes once it is empty.
        remove();
        c.revalidate();
        c.addComponent(BorderLayout.center(this));
        c.revalidate();        
    }
    
    /**
     * Adds left and right arrow buttons to the header. Each click moves position one step, clamped
     * to 0..2, disables the arrow at the end reached and re-enables the other. It then disposes
     * the modal and shows it again in the new spot, so any dispose listener also fires on every
     * move.
     */
    @SuppressWarnings("ResultOfObjectAllocationIgnored")
    public void setMovable() {
        Container c = new Container(new FlowLayout(Component.LEFT, Component.CENTER));
        SelnotoButton l = SelnotoButton.Builder.scrollButton(true).setIcon("arrow-left").setMargin(0, 0, 0, margin / 2).build();
        SelnotoButton r = SelnotoButton.Builder.scrollButton(true).setIcon("arrow-right").setMargin(0, 0, margin / 2, 0).build();
        l.addActionListener(e -> {
            int p = position;
            if(p > 0) {
                p--;
            }
            position = p;
            if(position == 0) {
                l.setEnabled(false);
            }
            if(position < 2) {
                r.setEnabled(true);
            }
            dispose();
            showInPosition();
        });
        r.addActionListener(e -> {
            int p = position;
            if(p < 2) {
                p++;
            }
            position = p;
            if(position == 2) {
                r.setEnabled(false);
            }
            if(position > 0) {
                l.setEnabled(true);
            }
            dispose();
            showInPosition();
        });
        // The arrows start out enabled or disabled according to the position left by earlier
        // modals.
        if(position == 0) {
            l.setEnabled(false);
        }
        if(position == 2) {
            r.setEnabled(false);
        }
        c.getAllStyles().setMargin(0, margin, 0, 0);
        c.addAll(l, r);
        header.add(BorderLayout.WEST, c);
    }
    
    /**
     * A position outside 0..2 shows nothing, but setMovable never produces one.
     */
    public void showInPosition() {
        switch(position) {
            case 0:
                showBottomLeft();
                break;
            case 1:
                showBottomCenter();
                break;
            case 2:
                showBottomRight();
                break;
        }
    }
    
    /**
     * Docks the box at the bottom-left. The top margin is the usable height minus the box height,
     * and the right margin is the leftover width; with a 1080 px display and a width of 600 the
     * right margin is 480. Here the margins go on the outer container, so unlike show() there is
     * no full-screen dim, and a 2 px black line border outlines the box instead.
     */
    public void showBottomLeft() {    
        Container c = Display.getInstance().getCurrent().getLayeredPane(AsyncModal.class, true);
        int h = getTotalH();
        int w = getTotalW();
        int ww = Display.getInstance().getDisplayWidth() - w;
        int wh = Utilities.getDisplayHeight(false) - h;
        modal.getAllStyles().setMargin(0, 0, 0, 0);
        getAllStyles().setMargin(wh, 0, 0, ww);
        getAllStyles().setBorder(Border.createLineBorder(2, 0x000000));
        setGrabsPointerEvents(true);
        setFocusable(true);
        remove();
        c.revalidate();
        c.addComponent(BorderLayout.center(this));
        c.revalidate();        
    }
    
    public void showBottomCenter() {    
        Container c = Display.getInstance().getCurrent().getLayeredPane(AsyncModal.class, true);
        int h = getTotalH();
        int w = getTotalW();
        int ww = Display.getInstance().getDisplayWidth() - w;
        int wh = Utilities.getDisplayHeight(false) - h;
        modal.getAllStyles().setMargin(0, 0, 0, 0);
        // Splits the leftover width evenly between the two sides, for example 480 becomes 240 on
        // each side.
        getAllStyles().setMargin(wh, 0, ww / 2, ww / 2);
        getAllStyles().setBorder(Border.createLineBorder(2, 0x000000));
        setGrabsPointerEvents(true);
        setFocusable(true);
        remove();
        c.revalidate();
        c.addComponent(BorderLayout.center(this));
        c.revalidate();        
    }
    
    public void showBottomRight() {    
        Container c = Display.getInstance().getCurrent().getLayeredPane(AsyncModal.class, true);
        int h = getTotalH();
        int w = getTotalW();
        int ww = Display.getInstance().getDisplayWidth() - w;
        int wh = Utilities.getDisplayHeight(false) - h;
        modal.getAllStyles().setMargin(0, 0, 0, 0);
        // All the leftover width goes to the left margin, which pushes the box to the right edge.
        getAllStyles().setMargin(wh, 0, ww, 0);
        getAllStyles().setBorder(Border.createLineBorder(2, 0x000000));
        setGrabsPointerEvents(true);
        setFocusable(true);
        remove();
        c.revalidate();
        c.addComponent(BorderLayout.center(this));
        c.revalidate();        
    }
    
    /**
     * Width is the larger of two values, capped at the display width. The first is the header's
     * need: the title, the cancel button's width counted twice, and both margins. The second is
     * the box's preferred width.
     */
    private int getTotalW() {
        return Math.min(Display.getInstance().getDisplayWidth(), Math.max(x.getPreferredW() * 2 + title.getPreferredW() + x.getStyle().getHorizontalMargins() + title.getStyle().getHorizontalMargins(), modal.getPreferredW()));
    }
    
    private int getTotalH() {
        // Height is the box's preferred height, capped at the usable display height. This keeps
        // the vertical margins computed by the show methods from going negative.
        return Math.min(Utilities.getDisplayHeight(false), modal.getPreferredH() - modal.getStyle().getVerticalPadding() + modal.getStyle().getVerticalPadding());
    }
    
    /**
     * This Runnable is run by dispose after the modal is removed, and only when the modal had a
     * parent.
     */
    public void setDisposeListener(Runnable disposeListener) {
        this.disposeListener = disposeListener;
    }
    
    /**
     * Does nothing if the modal is not attached. Otherwise it removes itself, drops the wrapper if
     * it is now empty and revalidates the layered pane. If the parent has no form, only the parent
     * is removed.
     */
    public void dispose() {
        Container parent = getParent();
        if(parent != null) {
            Form parentForm = parent.getComponentForm();
            if(parentForm != null) {
                Container c = parentForm.getLayeredPane(AsyncModal.class, true);
                remove();
                if(parent.getComponentCount() == 0) {
                    parent.remove();
                }
                c.revalidate();
            } else {
                parent.remove();
            }
            if(disposeListener != null) {
                disposeListener.run();
            }
        }
    }
    
    /**
     * Shows a swipe-card prompt that cannot be cancelled, unless the payment terminal's IP lies in
     * 127.0.0.x. In that case it returns null, so callers must check the result before disposing
     * it.
     */
    public static AsyncModal swipe(TerminalClient terminalClient) {
        AsyncModal loadingModal = null;
        if(!terminalClient.getPaymentTerminal().getIp().startsWith("127.0.0.")) {
            loadingModal = new AsyncModal(Selnoto.getResourceBundle().getString("SWIPE_CARD"), new Container());
            loadingModal.x.setHidden(true);
            loadingModal.show();
        }
        return loadingModal;
    }        
    
    /**
     * Builds and shows a spinner modal with the cancel button hidden; only showProcessing uses it.
     */
    private static AsyncModal loading(String message) {
        InfiniteProgress progress = new InfiniteProgress();
        progress.setAnimation(Utilities.getIcon("refresh", Utilities.FONT_COLOR, (float) Configuration.getLargeFontSize()));
        AsyncModal loadingModal = new AsyncModal(message, FlowLayout.encloseCenter(progress));
        loadingModal.x.setHidden(true);
        loadingModal.show();        
        return loadingModal;
    }    
    
    /**
     * At most one processing modal exists at a time, and null means none is showing.
     */
    private static AsyncModal processingModal;
    
    public static AsyncModal getProcessingModal() {
        return processingModal;
    }
    
    /**
     * Repeat calls are ignored while a processing modal is showing. When a session timeout is
     * configured outside mobile mode, and the current component is a SessionTimeoutComponent on
     * the shown form, its timer is cancelled. The form-level timeout is then switched off in every
     * case.
     */
    public static void showProcessing() {
        if(processingModal == null) {
            Log.p("showProcessing()");
            processingModal = loading(Selnoto.getResourceBundle().getString("PROCESSING"));
            if(Configuration.getSessionTimeout() > 0) {
                if(FormManager.getMode() != FormManager.MOBILE) {
                    Container c = FormManager.getCurrent();
                    if(c instanceof SessionTimeoutComponent && Display.getInstance().getCurrent().contains(c)) {
                        ((SessionTimeoutComponent)FormManager.getCurrent()).cancelTimer();
                    }
                }
            }    
            FormManager.getForm().setTimeoutEnabled(false);
            Log.p("showProcessing() done");
        }
    }
    
    /**
     * Mirrors showProcessing. It clears the shared modal before restarting the session timer and
     * re-enabling the form timeout, so a later showProcessing creates a fresh modal.
     */
    public static void disposeProcessing() {
        if(processingModal != null) {
            Log.p("disposeProcessing()");
            processingModal.dispose();    
            processingModal = null;
            if(Configuration.getSessionTimeout() > 0) {
                if(FormManager.getMode() != FormManager.MOBILE) {
                    Container c = FormManager.getCurrent();
                    if(c instanceof SessionTimeoutComponent && Display.getInstance().getCurrent().contains(c)) {
                        ((SessionTimeoutComponent)FormManager.getCurrent()).startTimer();
                    }
                }
            }
            FormManager.getForm().setTimeoutEnabled(true);
            Log.p("disposeProcessing() done");
        }    
    }
    
}
