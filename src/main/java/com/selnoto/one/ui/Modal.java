/*
 * A Dialog subclass with a header holding a centered title and either a back arrow on the left or
 * a cancel icon on the right. The content container sits in the center. Each show variant turns
 * percentages, explicit margins or preferred sizes into dialog margins, then goes through
 * showAndCheckMinimized. That method hides the AsyncModal processing indicator, waits while the
 * app is minimized or has only just started, and records the dialog in currentModal for the length
 * of the blocking show. When the dialog closes, it restores the previous modal and the indicator.
 * laidOut re-centers only the axes the caller did not fix. Closing from the header button, the
 * escape key or dispose() all goes through the single xListener.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Command;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Dialog;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.animations.CommonTransitions;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.layouts.LayeredLayout;
import com.codename1.ui.plaf.RoundRectBorder;
import com.codename1.ui.plaf.Style;
import com.selnoto.one.SelnotoOne;
import com.selnoto.ordyximpl.KeyEventListener;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.util.KeyEventDispatcher;
import com.selnoto.util.StringUtils;

public class Modal extends Dialog implements KeyEventListener {
    /**
     * Points at the modal whose show call is in progress. showAndCheckMinimized saves the previous
     * value and puts it back when the dialog closes, so nested modals unwind to the outer one.
     */
    private static Modal currentModal;
    /**
     * overrideX and overrideY are set when a caller fixed the horizontal or vertical margins;
     * laidOut then leaves that axis alone. When orientationChange is true, laidOut re-centers even
     * if the size barely changed, then clears the flag.
     */
    private boolean orientationChange, overrideX, overrideY;
    private Container content;
    private Container header;
    protected Font headerFont;
    protected PlainButton x;
    protected Label title;
    /**
     * The close action shared by the header button, the escape key and dispose(); setXListener
     * swaps it.
     */
    private ActionListener xListener;

    public Modal(boolean back) {
        super(new BorderLayout());
        // Calls super.dispose rather than dispose. Modal.dispose itself invokes xListener, so
        // calling it here would recurse without end.
        xListener = (e) -> {
            super.dispose();
        };
        headerFont = Utilities.font(Configuration.getLargeFontSize(), "MainBold");
        header = new Container(new LayeredLayout());
        title = new Label();

        // With empty transitions the modal appears and disappears without any animation.
        CommonTransitions transitions = CommonTransitions.createEmpty();
        setTransitionInAnimator(transitions);
        setTransitionOutAnimator(transitions);

        Style style = getDialogStyle();
        // Each icon is at least the minimum button height, or the header font height if that is
        // larger.
        if(back) {
            x = new PlainButton(Utilities.getIcon("arrow-left", FormManager.getMode() == FormManager.KIOSK ? 0x50b9de : 0x0890c7,
                    Math.max(Configuration.getMinButtonHeight(), headerFont.getHeight())));
            x.setName("BACK");
        } else {
            x = new PlainButton(Utilities.getIcon("cancel", 0xd5305a,
                    Math.max(Configuration.getMinButtonHeight(), headerFont.getHeight())));
            x.setName("CANCEL");
        }

        style.setBgColor(0xffffff);
        style.setBgTransparency(255);
        style.setBgColor(0xf7f8fa);
        style.setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        style.setMarginUnit(Style.UNIT_TYPE_PIXELS);
        // Pads every side by half the header font height; for example, a 32 px font gives 16 px.
        style.setPadding(headerFont.getHeight() / 2, headerFont.getHeight() / 2,
                headerFont.getHeight() / 2, headerFont.getHeight() / 2);
        if (FormManager.getMode() == FormManager.KIOSK) {
            style.setBorder(RoundRectBorder.create().cornerRadius(Utilities.getCornerRadius()));
        } else {
            style.setBorder(null);
        }

        title.getAllStyles().setFont(headerFont);
        title.getAllStyles().setFgColor(FormManager.getMode() == FormManager.KIOSK ? 0x0c0d34 : Utilities.FONT_COLOR);
        title.getAllStyles().setAlignment(Component.CENTER);
        title.getAllStyles().setMargin(0, 0, headerFont.getHeight() / 2, headerFont.getHeight() / 2);


        x.addActionListener(xListener);
        x.getAllStyles().setBgTransparency(0);
        x.getAllStyles().setBgColor(0xeceff4);
        x.getAllStyles().setBorder(null);
        // Padding is an eighth of the header font height; for example, a 32 px font gives 4 px.
        int margin = headerFont.getHeight() / 8;
        x.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        x.getAllStyles().setPadding(margin, margin, margin, margin);
        x.getPressedStyle().setBgTransparency(255);
        // If the button is still shorter than the minimum height, the shortfall is added to the
        // left and bottom padding. For example, preferred 30 px against a 44 px minimum adds 14 px
        // to each.
        if (x.getPreferredH() < Configuration.getMinButtonHeight()) {
            x.getAllStyles().setPaddingLeft(Configuration.getMinButtonHeight() - x.getPreferredH());
            x.getAllStyles().setPaddingBottom(Configuration.getMinButtonHeight() - x.getPreferredH());
        }
        // LayeredLayout stacks the title and the button row over the full header width, so the
        // title stays centered while the button sits at the left (back) or right (cancel).
        if(back) {
            header.addAll(FlowLayout.encloseIn(x), title);
        } else {
            header.addAll(title, FlowLayout.encloseRight(x));
        }
        FormManager.getMode();
        add(BorderLayout.NORTH, header);
        repaint();
    }

    /**
     * A titled modal always uses the back arrow.
     */
    public Modal (String title) {
       this(true);
       setText(title);
    }

    public Modal (String title, Container container) {
        this(title);
        setContent(container);
    }

    public Modal (Container container) {
        this(true);
        setContent(container);
    }

    public static Modal getCurrentModal() {
        return currentModal;
    }

    /**
     * Takes a fraction (0 to 1), not a percentage, and subtracts one header font height. For
     * example, 0.8 of 1000 px is 800, minus a 40 px font height, giving 760.
     */
    public static int getContentWidthFromPercentage(float width) {
        return Math.round(Display.getInstance().getDisplayWidth() * width) -
                Utilities.font(Configuration.getLargeFontSize(), "MainBold").getHeight();
    }

    /**
     * Subtracts the header row (the larger of minimum button height and font height, plus a
     * quarter of the font height) and one more font height. For example, 0.5 of 1000 px is 500;
     * with a 40 px font and a 44 px minimum, 500 − (44 + 10) − 40 = 406.
     */
    public static int getContentHeightFromPercentage(float height) {
        int h = Math.round(Utilities.getDisplayHeight(true) * height);
        int absoluteHeight = Utilities.font(Configuration.getLargeFontSize(), "MainBold").getHeight();
        return h - (Math.max(Configuration.getMinButtonHeight(), absoluteHeight) + absoluteHeight / 4) - absoluteHeight;
    }

    /**
     * Adds a credit icon button styled like the header button, including the same minimum-height
     * padding rule, placed at the top right.
     */
    public void setSwipe(ActionListener l) {
        PlainButton credit = new PlainButton(Utilities.getIcon("credit", 0x0890c7,
                Math.max(Configuration.getMinButtonHeight(), headerFont.getHeight())));
        int margin = headerFont.getHeight() / 8;
        credit.addActionListener(l);
        credit.getAllStyles().setBgTransparency(0);
        credit.getAllStyles().setBgColor(0xeceff4);
        credit.getAllStyles().setBorder(null);
        credit.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        credit.getAllStyles().setPadding(margin, margin, margin, margin);
        credit.getPressedStyle().setBgTransparency(255);
        if (credit.getPreferredH() < Configuration.getMinButtonHeight()) {
            credit.getAllStyles().setPaddingLeft(Configuration.getMinButtonHeight() - credit.getPreferredH());
            credit.getAllStyles().setPaddingBottom(Configuration.getMinButtonHeight() - credit.getPreferredH());
        }
        addTopRight(credit);
    }

    /**
     * The component goes into the layered header, so it is drawn over the title row at the right
     * edge.
     */
    public void addTopRight(Component c) {
        header.add(FlowLayout.encloseRight(c));
    }

    /**
     * Each side gets half of the leftover percentage. For example, 80% width on a 1000 px display
     * gives (20 × 1000) / 200 = 100 px left and right.
     */
    public Command show(int percentageWidth, int percentageHeight) {
        overrideX = true;
        overrideY = true;
        int height = Math.round((float) (100 - percentageHeight) * Utilities.getDisplayHeight(true) / 200f);
        int width = Math.round((float) (100 - percentageWidth) * Display.getInstance().getDisplayWidth() / 200f);
        return show(height, height, width, width);
    }

    /**
     * Runs on the UI thread with the processing indicator raised. showAndCheckMinimized hides the
     * indicator while the dialog is open and re-raises it after close, and the finally block then
     * disposes it.
     */
    public void showSerially(int percentageWidth, int percentageHeight) {
        Display.getInstance().callSerially(() -> {
            AsyncModal.showProcessing();
            try {
                show(percentageWidth, percentageHeight);
            } finally {
                AsyncModal.disposeProcessing();
            }
        });
    }

    /**
     * When overrideWidth is true, the percentage sets the side margins and the height is centered
     * from the preferred size. When false, the same percentage is applied to the display height
     * and the width is centered. Only one override flag is set, so laidOut keeps re-centering the
     * other axis.
     */
    public void show(int widthPercentage, boolean overrideWidth) {
        int top, side;
        if (overrideWidth) {
            overrideX = true;
            top = getDistanceY();
            side = Math.round((float) (100 - widthPercentage) * Display.getInstance().getDisplayWidth() / 200f);
        } else {
            overrideY = true;
            top = Math.round((float) (100 - widthPercentage) * Utilities.getDisplayHeight(true) / 200f);
            side = getDistanceX();
        }
        showAndCheckMinimized(top, top, side, side);
    }

    public void showSerially(int widthPercentage, boolean overrideWidth) {
        Display.getInstance().callSerially(() -> {
            AsyncModal.showProcessing();
            try {
                show(widthPercentage, overrideWidth);
            } finally {
                AsyncModal.disposeProcessing();
            }
        });
    }

    /**
     * Explicit margins fix both axes, so laidOut will not re-center this dialog.
     */
    @Override
    public Command show(int top,int bottom,int left,int right){
        overrideX = true;
        overrideY = true;
        return showAndCheckMinimized(top, bottom, left,  right);
    }

    public void showSerially(int top,int bottom,int left,int right){
        Display.getInstance().callSerially(() -> {
            AsyncModal.showProcessing();
            try {
                show(top, bottom, left, right);
            } finally {
                AsyncModal.disposeProcessing();
            }
        });
    }

    private Command showAndCheckMinimized(int top,int bottom,int left,int right){
        // Saved so that currentModal points back to any outer modal once this one closes.
        Modal old = currentModal;
        // Records whether the processing indicator was up, so it can be restored after the dialog
        // closes.
        boolean disposeProcessing = AsyncModal.getProcessingModal() != null;
        AsyncModal.disposeProcessing();
        // Polls every 500 ms for as long as the app stays minimized.
        while(Display.getInstance().isMinimized()) {
            try {
                Log.p("showAndCheckMinimized wait 500ms");
                Thread.sleep(500);
            } catch  (Exception err) {
                Log.e(err);
            }
        }
        // If the app started less than 500 ms ago, this waits once more for 500 ms before showing.
        if (System.currentTimeMillis() - SelnotoOne.getLastStarted().getTime() < 500) {
            try {
                Log.p("lastStarted less than 500ms ago. Wait 500ms");
                Thread.sleep(500);
            } catch  (Exception err) {
                Log.e(err);
            }
        }
        currentModal = this;
        if (content != null) {
            Log.p("********  Showing modal " + content.getClass().getName() + " ********");
        }
        // super.show blocks until the dialog is closed, so everything after this line runs only
        // after dismissal.
        Command out = super.show(top, bottom, left, right);
        if (content != null) {
            Log.p("********  Disposing modal " + content.getClass().getName() + " ********");
        }
        currentModal = old;
        if (disposeProcessing) {
            AsyncModal.showProcessing();
        }
        return out;
    }

    @Override
    public void show(){
        // Both margins are centered from the preferred size.
        int top = getDistanceY();
        int left = getDistanceX();
        Log.p("Modal Distance: " + top + ", " + left);
        showAndCheckMinimized(top, top, left, left);
    }

    public void showSerially(){
        Display.getInstance().callSerially(() -> {
            AsyncModal.showProcessing();
            try {
                show();
            } finally {
                AsyncModal.disposeProcessing();
            }
        });
    }

    /**
     * The dialog width is the larger of the minimum header width and the content pane's preferred
     * width, plus horizontal padding, capped at 95% of the display; the margin is half of what
     * remains. For example, with a 1000 px display, content 600, header 300 and padding 40, the
     * width is 640 and the margin is (1000 − 640) / 2 = 180.
     */
    private int getDistanceX() {
        int width = Display.getInstance().getDisplayWidth();
        return (width - Math.min((int)(width * 0.95f),
                Math.max(getMinHeaderWidth(), getContentPane().getPreferredW()) +
                        getDialogStyle().getHorizontalPadding())) / 2;
    }

    /**
     * Subtracting and then adding the vertical padding leaves the preferred height, capped at 95%
     * of the display height. For example, 1000 px with a preferred height of 400 gives 300.
     */
    private int getDistanceY() {
        int height = Utilities.getDisplayHeight(true);
        return (height - Math.min((int)(height * 0.95f),
                getDialogComponent().getPreferredH() - getDialogStyle().getVerticalPadding() +
                        getDialogStyle().getVerticalPadding())) / 2;
    }

    @Override
    public void revalidate() {
        super.revalidate();
    }

    /**
     * Margins are written only when they change, and revalidate runs once at the end, so small
     * differences do not trigger another layout pass.
     */
    @Override
    protected void laidOut() {
        boolean revalidate = false;
        if (!overrideX){
            int containerWidth = getWidth();
            int maxWidth = (int)(containerWidth * 0.95f);
            // For example, with a 1000 px container, preferred width 500 and header plus padding
            // 300, the chosen width is 500. If the current layout width is 420, the difference of
            // 80 exceeds 5, so each side margin becomes 250.
            int chosenWidth = Math.min(Math.max(getDialogComponent().getPreferredW(),
                    getMinHeaderWidth() + getDialogStyle().getHorizontalPadding()), maxWidth);
            // only re-center when the size changed by more than a few pixels or the orientation changed
            if(Math.abs(chosenWidth - Math.min(maxWidth, getDialogComponent().getLayoutWidth())) > 5 ||
                    orientationChange) {
                int val = (containerWidth - chosenWidth) / 2;
                if(getDialogStyle().getMarginLeftNoRTL() != val) {
                    getDialogStyle().setMarginLeft(val);
                    revalidate = true;
                }
                if(getDialogStyle().getMarginRightNoRTL() != val) {
                    getDialogStyle().setMarginRight(val);
                    revalidate = true;
                }
            }
        }
        if (!overrideY){
            int containerHeight = getHeight();
            int maxWidth = (int)(containerHeight * 0.95f);
            // Despite the names, these values are heights: the height cap and the chosen dialog
            // height.
            int chosenWidth = Math.min(maxWidth, getDialogComponent().getPreferredH());

            // only re-center when the size changed by more than a few pixels or the orientation changed
            if(Math.abs(chosenWidth - Math.min(maxWidth, getDialogComponent().getLayoutHeight())) > 5 ||
                    orientationChange) {
                int val = (containerHeight - chosenWidth) / 2;
                if(getDialogStyle().getMarginTop() != val) {
                    getDialogStyle().setMarginTop(val);
                    revalidate = true;
                }
                if(getDialogStyle().getMarginBottom() != val) {
                    getDialogStyle().setMarginBottom(val);
                    revalidate = true;
                }
            }
        }
        // The orientation flag forces only a single re-center and is cleared here.
        if (orientationChange) {
            orientationChange = !orientationChange;
        }
        if (revalidate) {
            revalidate();
        }
    }

    /**
     * Detaches the container from any previous parent before adding it. The stored reference is
     * also used for the show and dispose log lines.
     */
    public void setContent(Container content) {
        this.content = content;
        content.remove();
        add(BorderLayout.CENTER, content);
    }

    /**
     * A null title is replaced through getNonNullValue. Outside kiosk mode the title is
     * upper-cased, and the same text becomes the dialog's name.
     */
    public void setText(String text) {
        text = StringUtils.getNonNullValue(text);
        if (FormManager.getMode() != FormManager.KIOSK) {
            text = text.toUpperCase();
        }
        title.setText(text);
        setName(text);
    }

    public String getTitleText() {
        return title.getText();
    }

    public void hideX (boolean hideX) {
        x.setHidden(hideX);
    }

    /**
     * Replaces the close action on the button and keeps xListener in step, so the escape key and
     * dispose() also run the new listener. The new listener then decides whether the dialog
     * actually closes.
     */
    public void setXListener (ActionListener listener) {
        x.removeActionListener(xListener);
        x.addActionListener(listener);
        xListener = listener;
    }

    /**
     * The taller of the title and the button, each including its vertical margins.
     */
    public int getMinHeaderHeight () {
        return Math.max(title.getPreferredH() + title.getStyle().getVerticalMargins(),
                x.getPreferredH() + x.getStyle().getVerticalMargins());
    }

    /**
     * Counts the button twice, so the centered title has a button's width free on both sides.
     */
    public int getMinHeaderWidth () {
        return x.getPreferredW() * 2 + title.getPreferredW() +
                x.getStyle().getHorizontalMargins() + title.getStyle().getHorizontalMargins();
    }

    @Override
    public void keyCodePressed(int keyCode) {
        // Escape runs the same close action as the header button, posted to the UI thread.
        if (keyCode == VK_ESCAPE) {
            Display.getInstance().callSerially(() -> {
                xListener.actionPerformed(new ActionEvent(x));
            });
        }
    }

    @Override
    public void keyReleased(int keyCode) {}

    @Override
    public void keyCharPressed(char ch) {}

    @Override
    protected void initComponent() {
        super.initComponent();
        // Receives keys only while initialized; the listener is removed again before
        // super.deinitialize.
        KeyEventDispatcher.getInstance().addKeyEventListener(this);
    }

    @Override
    protected void deinitialize() {
        KeyEventDispatcher.getInstance().removeKeyEventListener(this);
        super.deinitialize();
    }

    /**
     * Closes the dialog directly, skipping xListener.
     */
    public void forceDispose() {
        super.dispose();
    }

    /**
     * Rather than closing directly, this runs xListener with the dialog as source. The dialog
     * closes only if that listener closes it, as the default one does.
     */
    @Override
    public void dispose() {
        Log.p("dispose: " + getTitleText());
        xListener.actionPerformed(new ActionEvent(this));
        Log.p("dispose done: " + getTitleText());
    }
}
