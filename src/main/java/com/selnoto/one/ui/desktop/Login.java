/*
 * Builds the desktop login screen on a layered form. A split holds a message and availability
 * panel on the left, with optional time-attendance buttons, and the logo, password keypad and
 * optional swipe button on the right. Store info, an optional age-verification date and four
 * corner buttons are layered over that split. The constructor assembles everything once and ends
 * with revalidate. The exit button is shared state: showReset changes its label, and its action
 * reads the inherited showReset flag to choose between reset and leaving. Credentials arrive
 * through userFound, which passes the user to FormManager.login and clears the keypad when that
 * fails.
 */
package com.selnoto.one.ui.desktop;

import com.codename1.l10n.SimpleDateFormat;
import com.codename1.ui.Button;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Image;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.layouts.LayeredLayout;
import com.codename1.ui.plaf.Style;
import com.codename1.ui.util.Resources;
import com.selnoto.one.ui.ButtonBar;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.LoginAdapter;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.PlainButton;
import com.selnoto.one.ui.SplitLayout;
import com.selnoto.one.ui.Utilities;
import com.selnoto.terminal.TerminalClient;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.IntegrationManager;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.AuthUser;

import java.util.Calendar;

public class Login extends LoginAdapter  {
    /**
     * Pixel margin used across the screen, often as a multiple or half (margin * 2, margin * 3,
     * margin / 2).
     */
    private final int margin = Utilities.getMargin();
    private final Resources res = Resources.getGlobalResources();
    /**
     * Right-hand pane with a layered layout, so the keypad column, the swipe button and the bottom
     * icon bar are stacked on top of one another.
     */
    private final Container right = new Container(new LayeredLayout());
    /**
     * Kept as a field so showReset can relabel it after construction, and its click goes through
     * exit().
     */
    private SelnotoButton exit = new SelnotoButton.Builder()
                                        .setText(Selnoto.getResourceBundle().getString("EXIT").toUpperCase())
                                        .setIcon("logout")
                                        .setBgColor(0xD5305A)
                                        .setMargin(0, 0, 0, 0)
                                        .addActionListener(e -> exit())
                                        .build();

    public Login() {
        super(new LayeredLayout());
        // The time-attendance bar width further down assumes the left side gets this 60 percent
        // share.
        Container split = new Container(new SplitLayout(60, margin*2));
        Container left = new Container(new BorderLayout());
        Label iconLabel = new Label();
        Label logo = new Label(res.getImage("tonic_primarylogo_login.png"));

        FormManager.refreshMessages();
        FormManager.refreshAvailability();

        // One builder is reused for all three time-attendance buttons. Each chain resets the text,
        // icon and margin, and the background color set here carries through to all three.
        SelnotoButton.Builder builder = new SelnotoButton.Builder().setBgColor(0x0890C7);
        MessageItemBox messageItemBox = new MessageItemBox();

        getAllStyles().setMargin(margin, margin, margin, margin);
        getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        messageItemBox.getAllStyles().setMarginBottom(4);
        messageItemBox.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);

        // keypad comes from LoginAdapter, and here it is put into password mode.
        keypad.setPassword();
        logo.getAllStyles().setAlignment(CENTER);
        iconLabel.getAllStyles().setAlignment(CENTER);
        iconLabel.getAllStyles().setMargin(0, 6, 6, 6);
        iconLabel.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        Image img = Utilities.getStoreLogo();
        if(img != null) {
            // Scales the store logo down only when it is taller than the main logo and the main
            // logo already has a height. For example, with a logo height of 120 and a store image
            // of 200, the image is scaled to 120. With a store image of 80, or a logo height still
            // 0, the image is used as is.
            iconLabel.setIcon(logo.getHeight() != 0 && img.getHeight() > logo.getHeight() ? img.scaledHeight(logo.getHeight()): img);
        }
        iconLabel.getAllStyles().setMarginBottom(8);

        Container topBar = new Container(new LayeredLayout());
        Font f = Utilities.font(Configuration.getFontSize());
        Button supportNumberButton = new PlainButton(Selnoto.getResourceBundle().getString("SUPPORT_NUMBER"));
        Label storeLabel = new Label(Selnoto.getResourceBundle().getString("STORE_ID") + ": " + Manager.getStore().getId());
        Container supportBox = new Container(new FlowLayout(RIGHT));

        TerminalClient swipeClient = Utilities.getSwipeButtonTerminalClient();
        supportNumberButton.getAllStyles().setFont(f);
        storeLabel.getAllStyles().setFont(f);
        storeLabel.getAllStyles().setFgColor(0xffffff);

        supportNumberButton.getAllStyles().setAlignment(RIGHT);
        storeLabel.getAllStyles().setAlignment(RIGHT);

        // On devices that can dial, the support number becomes an underlined link that places a
        // call. Otherwise it is plain text with no action.
        if (Display.getInstance().canDial()) {
            supportNumberButton.getAllStyles().setFgColor(0x0890C7);
            supportNumberButton.getAllStyles().setTextDecoration(Style.TEXT_DECORATION_UNDERLINE);
            supportNumberButton.addActionListener(e -> Display.getInstance().dial("+1 555 555 0100"));
        } else {
            supportNumberButton.getAllStyles().setFgColor(0xffffff);
        }

        topBar.add(FlowLayout.encloseIn(exit));

        // The icon label only has an icon when a store logo was found above, so an empty label is
        // never added.
        if(iconLabel.getIcon() != null) {
            topBar.add(FlowLayout.encloseCenterMiddle(iconLabel));
        }

        left.add(BorderLayout.NORTH, topBar);
        left.add(BorderLayout.CENTER, messageItemBox);

        // Boolean.parseBoolean gives false for a missing (null) parameter or any value other than
        // "true" (case ignored), so the bar is hidden unless it is explicitly enabled.
        if(Boolean.parseBoolean(Manager.getStore().getParam("MODULE_TIME_ATTENDANCE"))) {
            SelnotoButton ci = builder.setText(Selnoto.getResourceBundle().getString("CLOCK_IN").toUpperCase())
                    .setIcon("clock-in")
                    .addActionListener(e -> FormManager.show(new ClockInOut(0)))
                    .setMargin(0, 0, 0, margin / 2)
                    .build();

            SelnotoButton breakSelection = builder.setText(Selnoto.getResourceBundle().getString("BREAK").toUpperCase())
                    .setIcon("break")
                    .addActionListener(e -> clockBreak())
                    .setMargin(0, 0, margin / 2, margin / 2)
                    .build();

            SelnotoButton co = builder.setText(Selnoto.getResourceBundle().getString("CLOCK_OUT").toUpperCase())
                    .setIcon("clock-out")
                    .addActionListener(e -> FormManager.show(new ClockInOut(1)))
                    .setMargin(0, 0, margin / 2, 0)
                    .build();

            ButtonBar bar = new ButtonBar<>(ci, breakSelection, co);
            bar.getAllStyles().setMarginTop(margin / 2);
            bar.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
            // Fixed width equals the display width minus the outer margins, times the left share
            // of 0.6, minus one margin. For example, a width of 1920 and a margin of 10 give (1920
            // - 20) * 0.6 - 10 = 1130.
            bar.setFixedWidth(Math.round(((Display.getInstance().getDisplayWidth()-(margin*2)) * 0.6f) - margin));
            left.add(BorderLayout.SOUTH, bar);
        }

        // supportBox must be filled here, before the swipe button's margin reads its preferred
        // height below.
        if(Configuration.showSupportNumber()) {
            supportBox.add(BoxLayout.encloseY(supportNumberButton, storeLabel));
        } else {
            supportBox.add(BoxLayout.encloseY(storeLabel));
        }

        right.add(BoxLayout.encloseYCenter(BoxLayout.encloseY(FlowLayout.encloseCenterMiddle(logo), FlowLayout.encloseCenter(keypad))));
        if(swipeClient != null) {
            // The icon size is the larger of the minimum button height and twice the system button
            // font size converted to pixels.
            PlainButton swipeButton = new PlainButton(Utilities.getIcon("credit", 0xffffff, Math.max(Configuration.getMinButtonHeight(), Utilities.ptToPixel(Configuration.getSystemButtonFontSize() * 2))));

            // Integer division, so a font size of 24 gives 3 px of padding and anything under 8
            // gives 0.
            int pad = Configuration.getSystemButtonFontSize() / 8;

            swipeButton.addActionListener(e -> keypad.swipe());
            swipeButton.getAllStyles().setBgTransparency(0);
            swipeButton.getAllStyles().setBgColor(0xECEFF4);
            swipeButton.getAllStyles().setBorder(null);
            swipeButton.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
            swipeButton.getAllStyles().setPadding(pad, pad, pad, pad);
            swipeButton.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
            // The top margin puts the swipe button below the support box's height plus three
            // margins, so the two do not overlap in the layered pane.
            swipeButton.getAllStyles().setMargin(margin * 3 + supportBox.getPreferredH(), 0, 0, margin * 3);
            swipeButton.getPressedStyle().setBgTransparency(50);

            // If the button is still shorter than the minimum, its left and bottom padding grow by
            // the shortfall. For example, a minimum of 60 and a preferred height of 48 add 12 px
            // to each.
            if(swipeButton.getPreferredH() < Configuration.getMinButtonHeight()) {
                swipeButton.getAllStyles().setPaddingLeft(Configuration.getMinButtonHeight() - swipeButton.getPreferredH());
                swipeButton.getAllStyles().setPaddingBottom(Configuration.getMinButtonHeight() - swipeButton.getPreferredH());
            }

            right.add(FlowLayout.encloseRight(swipeButton));
        }

        setSameHeight(topBar, logo);

        split.addAll(left, right);

        // The split and the support box are layered, so the support box sits over the split rather
        // than below it.
        addAll(split, supportBox);

        Container footerTop = new Container(BoxLayout.yBottom());

        String ageVerification = Manager.getStore().getParam("AGE_VERIFICATION");
        // The label shows today's date moved back by the configured number of years, i.e. the
        // latest qualifying birth date. A blank or non-numeric value leaves the label out.
        if(ageVerification != null && isInteger(ageVerification)) {
            Calendar oldest = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
            int age = Integer.parseInt(ageVerification);
            oldest.set(Calendar.YEAR, oldest.get(Calendar.YEAR) - age);
            Label ageVerificationLabel = new Label("Age " + age + ": "  + sdf.format(oldest.getTime()));
            ageVerificationLabel.getAllStyles().setFont(f);
            ageVerificationLabel.getAllStyles().setFgColor(0xffffff);
            ageVerificationLabel.getAllStyles().setAlignment(RIGHT);
            footerTop.add(ageVerificationLabel);
        }

        add(footerTop);

        Container bottomBar = new Container(BoxLayout.yBottom());
        // Extra icons are stacked from the bottom of the right pane, one for biometric support and
        // one for the wine integration.
        if (Manager.isBiometricReaderSupported()) {
            bottomBar.add((new Label(Utilities.getIcon("force", 0xffffff, (Configuration.getLargeFontSize() * 1.4f)))));
        }

        if (IntegrationManager.useWineEmotion(Manager.getStore())) {
            bottomBar.add(new Label(res.getImage("wineemotion.png")));
        }
        right.add(bottomBar);

        // Written fully qualified because Display here would otherwise mean the imported Codename
        // One Display.
        com.selnoto.touchscreen.Display.displayGreeting();

        // The four inherited corner buttons are each wrapped to align with one corner and are
        // added last, so they sit above every other layer.
        add(FlowLayout.encloseIn(Login.this.topLButton));
        add(FlowLayout.encloseRight(Login.this.topRButton));
        add(FlowLayout.encloseBottom(Login.this.bottomLButton));
        add(FlowLayout.encloseRightBottom(Login.this.bottomRButton));

        revalidate();
    }

    /**
     * Returns false for text that Integer.parseInt rejects, including blanks and values outside
     * the int range.
     */
    private static boolean isInteger(String s) {
        try {
            Integer.parseInt(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * The inherited showReset flag decides the action: a reset while it is set, otherwise leaving
     * through FormManager.exit().
     */
    private void exit() {
        if(showReset) {
            reset();
        } else {
            FormManager.exit();
        }
    }

    @Override
    protected void showReset(boolean reset) {
        if(reset) {
            exit.setText(Selnoto.getResourceBundle().getString("RESET").toUpperCase());
        } else {
            exit.setText(Selnoto.getResourceBundle().getString("EXIT").toUpperCase());
        }

        revalidate();
    }

    @Override
    public void userFound(AuthUser user) {
        // A failed login clears the keypad entry so a new code can be typed.
        if (!FormManager.login(user.getUser(), false)) {
            keypad.clearInput();
        }
    }

}
