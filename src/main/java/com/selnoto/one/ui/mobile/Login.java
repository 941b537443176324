/*
 * Builds the mobile login screen on top of LoginAdapter: a blue header bar, a layered body holding
 * the inherited keypad and four corner buttons, and an optional card-swipe button. The constructor
 * lays everything out once. The only later change is showReset, which lazily adds a reset button
 * over the layered body and toggles its visibility. The header's buttons open the Messages and
 * Availability86 screens, and the swipe button forwards to keypad.swipe().
 */
package com.selnoto.one.ui.mobile;

import com.codename1.l10n.SimpleDateFormat;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.layouts.LayeredLayout;
import com.codename1.ui.plaf.Style;
import com.codename1.ui.util.Resources;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.LoginAdapter;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.PlainButton;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.util.StringUtils;

import java.util.Calendar;

public class Login extends LoginAdapter {

    private final int margin = Utilities.getMargin();
    private Resources res = Resources.getGlobalResources();
    /**
     * LayeredLayout stacks its children on top of each other, so the corner buttons sit over the
     * centered keypad; it is a field because showReset adds to it later.
     */
    private final Container layerBox = new Container(new LayeredLayout());
    private Container resetContainer = new Container(new FlowLayout());
    private SelnotoButton reset;

    public Login() {
        super(new BorderLayout());
        Label storeLogo = new Label(Utilities.getStoreLogo());
        Label brandLogo = new Label(res.getImage("tonic_primarylogo_login.png"));
        Label poweredByLogo = new Label(res.getImage("formerly_selnoto.png"));
        Container container = new Container(new BorderLayout());
        Container centerContainer = new Container(new BorderLayout());
        Container bottomContainer = new Container(BoxLayout.y());

        FormManager.refreshMessages();

        container.setSafeArea(true);

        layerBox.getAllStyles().setMargin(margin, margin, margin, margin);
        // Margin values on this component are read as pixels rather than the default unit.
        getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);

        keypad.setPassword();

        brandLogo.getAllStyles().setAlignment(Component.CENTER);
        brandLogo.getAllStyles().setMarginTop(margin * 3);
        poweredByLogo.getAllStyles().setAlignment(Component.CENTER);
        poweredByLogo.getAllStyles().setMarginTop(margin);

        storeLogo.getAllStyles().setAlignment(Component.CENTER);
        // setMargin takes top, bottom, left and right in that order; the bottom value is replaced
        // just below by the shared margin.
        storeLogo.getAllStyles().setMargin(0, 6, 6, 6);
        storeLogo.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        storeLogo.getAllStyles().setMarginBottom(margin);

        Label label;
        Font font = Utilities.font(Configuration.getFontSize());

        Label customerCare = new Label(Selnoto.getResourceBundle().getString("SUPPORT_NUMBER"));
        Label storeId = new Label(Selnoto.getResourceBundle().getString("STORE_ID") + ": " + Manager.getStore().getId());
        customerCare.getAllStyles().setFont(font);
        storeId.getAllStyles().setFont(font);
        customerCare.getAllStyles().setFgColor(0xffffff);
        storeId.getAllStyles().setFgColor(0xffffff);
        customerCare.getAllStyles().setAlignment(Component.RIGHT);
        storeId.getAllStyles().setAlignment(Component.RIGHT);
        String ageString = Manager.getStore().getParam("AGE_VERIFICATION");
        // Only a non-negative integer parameter adds the age line; otherwise the header's center
        // stays empty.
        if (StringUtils.isUnsignedInt(ageString)) {
            Calendar date = Calendar.getInstance();
            SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
            int age = Integer.parseInt(ageString);
            // Subtracts the age from the current year and keeps today's month and day, so a value
            // of 21 shows the date exactly 21 years ago.
            date.set(Calendar.YEAR, date.get(Calendar.YEAR) - age);
            label = new Label("Age " + age + ": " + format.format(date.getTime()));
            label.getAllStyles().setFont(font);
            label.getAllStyles().setFgColor(0xffffff);
            label.getAllStyles().setAlignment(Component.RIGHT);
            container.add(BorderLayout.CENTER, label);
        }

        brandLogo.getAllStyles().setAlignment(Component.CENTER);
        container.getAllStyles().setBgColor(0x00428c);
        // Transparency 255 makes the blue header background fully opaque.
        container.getAllStyles().setBgTransparency(255);

        PlainButton faq = new PlainButton(Utilities.getIcon("message", 0xffffff, Configuration.getStatusBarFontSize() * 3f));
        PlainButton supported86 = new PlainButton(Utilities.getIcon("86", 0xffffff, Configuration.getStatusBarFontSize() * 3f));
        // Padding order is top, bottom, left, right: one margin vertically and three horizontally,
        // read as pixels per the unit set below.
        faq.getAllStyles().setPadding(margin, margin, margin * 3, margin * 3);
        supported86.getAllStyles().setPadding(margin, margin, margin * 3, margin * 3);
        faq.setTextPosition(Component.TOP);
        supported86.setTextPosition(Component.TOP);
        faq.setText(Selnoto.getResourceBundle().getString("MESSAGES").toUpperCase());
        supported86.setText(Selnoto.getResourceBundle().getString("AVAILABLE").toUpperCase());
        faq.getAllStyles().setFont(Utilities.font(Configuration.getStatusBarFontSize()));
        supported86.getAllStyles().setFont(Utilities.font(Configuration.getStatusBarFontSize()));
        faq.getAllStyles().setFgColor(0xffffff);
        supported86.getAllStyles().setFgColor(0xffffff);
        faq.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        supported86.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        faq.addActionListener(e -> {
            Messages.show();
        });
        supported86.addActionListener(e -> {
            Availability86.show(true);
        });
        
        container.add(BorderLayout.WEST, faq);
        container.add(BorderLayout.EAST, supported86);
        
        bottomContainer.addAll(FlowLayout.encloseRight(brandLogo), FlowLayout.encloseRight(poweredByLogo));

        Container northContainer = new Container(new BorderLayout());
        PlainButton swipe = null;
        // The swipe button exists only when getSwipeButtonTerminalClient returns non-null;
        // otherwise the store logo has the north area to itself.
        if (com.selnoto.one.ui.Utilities.getSwipeButtonTerminalClient() != null) {
            int size = Utilities.ptToPixel(Configuration.getSystemButtonFontSize() * 2);
            // The icon size is at least the minimum button height, even when the system font gives
            // a smaller size.
            swipe = new PlainButton(com.selnoto.one.ui.Utilities.getIcon("credit", 0xffffff, Math.max(Configuration.getMinButtonHeight(), size)));
            // Padding scales with the size; a 64-pixel size gives 8 pixels on every side.
            int padding = size / 8;
            swipe.addActionListener(e -> {
                keypad.swipe();
            });
            swipe.getAllStyles().setBgTransparency(0);
            swipe.getAllStyles().setBgColor(0xeceff4);
            swipe.getAllStyles().setBorder(null);
            swipe.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
            swipe.getAllStyles().setPadding(padding, padding, padding, padding);
            swipe.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
            // Margins of three times the shared margin on the top and right keep the button off
            // the screen edge; left and bottom are zero.
            swipe.getAllStyles().setMargin(margin * 3, 0, 0, margin * 3);
            swipe.getPressedStyle().setBgTransparency(50);
            // Tops up a short button: with a minimum height of 60 and a preferred height of 48, 12
            // pixels are added to the left and bottom padding.
            if (swipe.getPreferredH() < Configuration.getMinButtonHeight()) {
                swipe.getAllStyles().setPaddingLeft(Configuration.getMinButtonHeight() - swipe.getPreferredH());
                swipe.getAllStyles().setPaddingBottom(Configuration.getMinButtonHeight() - swipe.getPreferredH());
            }
            northContainer.add(BorderLayout.EAST, FlowLayout.encloseRight(swipe));
        }
        northContainer.add(BorderLayout.CENTER, storeLogo);

        centerContainer.add(BorderLayout.NORTH, northContainer);
        // The nested enclosures center the keypad both horizontally and vertically between the
        // store logo and the brand logos.
        centerContainer.add(BorderLayout.CENTER, BoxLayout.encloseYCenter(BoxLayout.encloseY(FlowLayout.encloseCenter(keypad))));
        centerContainer.add(BorderLayout.SOUTH,  bottomContainer);

        layerBox.add(centerContainer);
        // encloseIn keeps the top-left position; the next three pin buttons to the top-right,
        // bottom-left and bottom-right corners of the same layer.
        layerBox.add(FlowLayout.encloseIn(topLButton));
        layerBox.add(FlowLayout.encloseRight(topRButton));
        layerBox.add(FlowLayout.encloseBottom(bottomLButton));
        layerBox.add(FlowLayout.encloseRightBottom(bottomRButton));

        add(BorderLayout.NORTH, container);
        add(BorderLayout.CENTER, layerBox);
        revalidate();
    }

    @Override
    protected void showReset(boolean show) {
        // The reset button is created at most once, on the first request to show it; a hide
        // request before that only revalidates.
        if (show && reset == null) {
            reset = new SelnotoButton.Builder()
                    .setText(Selnoto.getResourceBundle().getString("RESET").toUpperCase())
                    .setIcon("logout")
                    .setBgColor(0xd5305a)
                    .setMargin(0, 0, 0, 0)
                    .addActionListener((e) -> {
                        reset();
                    }).build();
            // Added last, it sits in the top-left corner above the earlier top-left button.
            layerBox.add(FlowLayout.encloseIn(reset));
        }
        if (reset != null) {
            reset.setVisible(show);
        }
        revalidate();
    }

}
