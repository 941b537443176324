/*
 * Builds the setup screen where a host URL, store id and code are entered, stores them through the
 * web service and then hands control to SelnotoOne. Sizing comes from the shorter screen side: one
 * thirtieth of it is the base font size, and margins and the title font scale from that. A
 * LayeredLayout stacks three layers: the centred scrolling form, the exit button and the website
 * link with an optional support link. Both the OK button and the done action of the code field
 * call enter, which moves on only when the reply is a Profile.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Button;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Form;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.layouts.LayeredLayout;
import com.codename1.ui.plaf.Style;
import com.codename1.ui.util.Resources;
import com.selnoto.db.MappableMap;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.SelnotoOne;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.Profile;

import java.util.HashMap;
import java.util.Map;

/**
 * Profile setup screen. It collects the host URL, store id and association code and submits them
 * as the profile named "Selnoto".
 */
public class ProfileForm extends Form {
    
    private final SelnotoInput hostURL = new SelnotoInput(0, "https://secure.pos-vendor.example/rest");
    private final SelnotoInput storeID = new SelnotoInput(2);
    private final SelnotoInput code = new SelnotoInput(2);
    /**
     * Assigned last in the constructor. It is only used by enter, which runs from listeners after
     * construction.
     */
    private final SelnotoOne selnotoOne;

    public ProfileForm(SelnotoOne selnotoOne) {
        super(new LayeredLayout());

        Container cnt = new Container(BoxLayout.yCenter());
        Container header = new Container(BoxLayout.y());
        
        Label logo = new Label(Resources.getGlobalResources().getImage("tonic_primarylogo.png"));
        Label title = new Label(Selnoto.getResourceBundle().getString("PROFILE").toUpperCase());
        
        Label hostURLLabel = new Label(Selnoto.getResourceBundle().getString("HOST_URL").toUpperCase());
        Label storeIDLabel = new Label(Selnoto.getResourceBundle().getString("STORE_ID").toUpperCase());
        Label codeLabel = new Label(Selnoto.getResourceBundle().getString("CODE").toUpperCase());

        Button webSite = new PlainButton("pos-vendor.example");
        Button supportLabel = new PlainButton(Selnoto.getResourceBundle().getString("SUPPORT_NUMBER"));

        // Base unit in pixels. For example, on a 1920x1080 landscape screen the short side 1080
        // gives 36, and the title font uses twice that, 72.
        int size = getSize();

        Font font = Utilities.fontPixels(size);
        Font bigFont = Utilities.fontPixels(size * 2, "MainBold");

        SelnotoButton ok = SelnotoButton.Builder.ok()
            .setText(Selnoto.getResourceBundle().getString("ENTER").toUpperCase())
            .addActionListener(evt->
                enter())
            .setFont(font)
            .build();
       
        SelnotoButton exit = new SelnotoButton.Builder()
            .setText(Selnoto.getResourceBundle().getString("EXIT").toUpperCase())
            .setIcon("logout")
            .setBgColor(0xd5305a)
            .addActionListener(evt->
                    Display.getInstance().exitApplication())
            .setFont(font)
            .build();
        
        setUIID("Background");
        Style cp = getContentPane().getAllStyles();
        // Style.setMargin takes top, bottom, left and right. Here each side gets a fifth of the
        // base unit, 7 px in the example.
        cp.setMargin(size/5, size/5, size/5, size/5);
        
        // Extra margin goes on the longer axis to keep the form near a square in the middle. In
        // landscape (else branch), 1920 - 1080 + 1080/2 = 1380 gives 345 px left and right and 7
        // px top and bottom. In portrait the same formula pads top and bottom instead.
        if (Utilities.getDisplayHeight(false) > Display.getInstance().getDisplayWidth()) {
            int dif = Utilities.getDisplayHeight(false) - Display.getInstance().getDisplayWidth() + Display.getInstance().getDisplayWidth()/2; 
            cnt.getAllStyles().setMargin(dif/4, dif/4, size/5, size/5);
        } else {
            int dif = Display.getInstance().getDisplayWidth() - Utilities.getDisplayHeight(false) + Utilities.getDisplayHeight(false)/2; 
            cnt.getAllStyles().setMargin(size/5, size/5, dif/4, dif/4);
        }
        logo.getAllStyles().setAlignment(Component.CENTER);
        title.getAllStyles().setFont(bigFont);
        title.getAllStyles().setFgColor(0xffffff);
        title.getAllStyles().setAlignment(Component.CENTER);

        hostURLLabel.getAllStyles().setFont(font);
        hostURLLabel.getAllStyles().setFgColor(0xffffff);
        storeIDLabel.getAllStyles().setFont(font);
        storeIDLabel.getAllStyles().setFgColor(0xffffff);
        codeLabel.getAllStyles().setFont(font);
        codeLabel.getAllStyles().setFgColor(0xffffff);

        hostURL.getAllStyles().setFont(font);
        storeID.getAllStyles().setFont(font);
        code.getAllStyles().setFont(font);
        
        webSite.getAllStyles().setFont(font);
        supportLabel.getAllStyles().setFont(font);
        
        webSite.getAllStyles().setFgColor(0x0890c7);
        webSite.getAllStyles().setTextDecoration(Style.TEXT_DECORATION_UNDERLINE);
        webSite.addActionListener((evt) ->
            Display.getInstance().execute("https://www.pos-vendor.example/"));
        
        // The support number becomes an underlined, tappable link only when the device can dial;
        // otherwise it is plain white text.
        if (Display.getInstance().canDial()) {
            supportLabel.getAllStyles().setFgColor(0x0890c7);
            supportLabel.getAllStyles().setTextDecoration(Style.TEXT_DECORATION_UNDERLINE);
            supportLabel.addActionListener((evt) ->
                Display.getInstance().dial("+1 555 010 0100"));
        } else {
            supportLabel.getAllStyles().setFgColor(0xffffff);
        }
        
        // Lets the fields stay reachable when the content is taller than the screen, with the
        // scrollbar hidden.
        cnt.setScrollableY(true);
        cnt.setScrollVisible(false);
        
        header.addAll(logo, title);
        
        // Finishing input in the code field submits the same way the OK button does.
        code.setDoneListener((evt) -> 
            enter());
        
        cnt.addAll(header, hostURLLabel,  hostURL, storeIDLabel, storeID, codeLabel, code, BoxLayout.encloseXCenter(ok));
        
        // LayeredLayout stacks each added component over the previous one, so the exit button and
        // the links paint over the form.
        add(cnt);
        add(FlowLayout.encloseIn(exit));
        
        // The support number is added only when the configuration allows it, while the website
        // link is always shown.
        if (Configuration.showSupportNumber()) {
            add(BoxLayout.encloseY(FlowLayout.encloseRight(webSite), FlowLayout.encloseRight(supportLabel)));
        } else {
            add(BoxLayout.encloseY(FlowLayout.encloseRight(webSite)));
        }
        this.selnotoOne = selnotoOne;
    }

    /**
     * The fields are sent as typed, with no checks. The body is {profiles: {Selnoto: {URL, STORE_ID,
     * ASSOCIATION_CODE}}, currentProfile: "Selnoto"}.
     */
    private void enter() {
        Map settings = new HashMap();
        Map profiles = new HashMap();
        Map config = new HashMap();
        
        settings.put("URL", hostURL.getText());
        settings.put("STORE_ID", storeID.getText());
        settings.put("ASSOCIATION_CODE", code.getText());
          
        profiles.put("Selnoto", settings);

        config.put("profiles", profiles);
        config.put("currentProfile", "Selnoto");

        try {
            ResponseEventMessage response = FormManager.WSSERVICE.putRequest("/ui/system/profile", new MappableMap(config));
            // Any other reply leaves the form in place with no message, and exceptions are only
            // logged.
            if (response.getMappable() instanceof Profile) {
                selnotoOne.showSplashUi();
                selnotoOne.load();
            }
        } catch (Exception err) {
            Log.e(err);
        }
    }

    private int getMinScreenSize() {
        return Math.min(Utilities.getDisplayHeight(false), Display.getInstance().getDisplayWidth());
    }
        
    /**
     * Integer division: a short side under 30 px gives 0, which makes every derived margin and
     * font size 0.
     */
    private int getSize() {
        return getMinScreenSize()/30;
    }

}
