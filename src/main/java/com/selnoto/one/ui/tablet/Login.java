/*
 * Builds the tablet login screen as a split layout. The first part holds the app logo at the top
 * and, when the store sets a numeric AGE_VERIFICATION parameter, a cutoff birth date label at the
 * bottom; the second part holds a message box. Styling, the optional store logo and the labels are
 * prepared in the constructor, and the layout is revalidated once after all children are added.
 */
package com.selnoto.one.ui.tablet;

import com.codename1.io.FileSystemStorage;
import com.codename1.io.Log;
import com.codename1.l10n.SimpleDateFormat;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.EncodedImage;
import com.codename1.ui.Font;
import com.codename1.ui.Image;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.plaf.Style;
import com.codename1.ui.util.Resources;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.SplitLayout;
import com.selnoto.one.ui.desktop.MessageItemBox;
import com.selnoto.one.ui.mobile.Utilities;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.util.StringUtils;

import java.util.Calendar;

/**
 * Everything is built once in the constructor; nothing later refreshes the age date or the store
 * logo.
 */
public class Login extends Container {
    private final int margin = Utilities.getMargin();
    private Resources res;
    
    public Login() {
        super(new SplitLayout(60, Utilities.getMargin(), 1));
        res = Resources.getGlobalResources();
        Container logoContainer = new Container(new BorderLayout(BorderLayout.CENTER_BEHAVIOR_CENTER_ABSOLUTE));
        Label storeLabel = new Label();
        Label logoLabel = new Label(res.getImage("tonic_primarylogo_login.png"));
        // One builder is reused for both buttons, so the background color set here carries into
        // each build call.
        SelnotoButton.Builder builder = new SelnotoButton.Builder().setBgColor(0x0890C7);

        builder.setText(Selnoto.getResourceBundle().getString("CLOCK_IN").toUpperCase())
                .setIcon("clock-in")
                .addActionListener(e->{
            
        })
        .setMargin(0, 0, 0, margin / 2)
        .build();

        builder.setText(Selnoto.getResourceBundle().getString("CLOCK_OUT").toUpperCase())
                .setIcon("clock-out")
                .addActionListener(e->{
            
        })
        .setMargin(0, 0, margin / 2, 0)
        .build();
        
        FormManager.refreshMessages();
        getAllStyles().setMargin(margin, margin, margin, margin);
        // Margins on this container are in pixels rather than the default unit.
        getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);

        logoLabel.getAllStyles().setAlignment(Label.CENTER);
        logoLabel.getAllStyles().setMarginTop(margin * 3);
        
        storeLabel.getAllStyles().setAlignment(Label.CENTER);
        storeLabel.getAllStyles().setMargin(0, 6, 6, 6);
        storeLabel.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        // Only a non-null, non-empty logo path triggers a load; the image is read from the app
        // home path joined with the full logo path, and any failure is logged and leaves the label
        // without an icon.
        if (null != Manager.getStore().getLogoPath() && !Manager.getStore().getLogoPath().isEmpty()) {
            try {
                storeLabel.setIcon(EncodedImage.createFromImage(Image.createImage(FileSystemStorage.getInstance().getAppHomePath() + Manager.getStore().getLogoFullPath()), true));
            } catch (Exception e) {
                Log.e(e);
            }
        }
        
        storeLabel.getAllStyles().setMarginBottom(margin);

        Font font = Utilities.font(Configuration.getFontSize());
        
        Label supportLabel = new Label(Selnoto.getResourceBundle().getString("SUPPORT_NUMBER"));
        Label storeIdLabel = new Label(Selnoto.getResourceBundle().getString("STORE_ID") + ": " + Manager.getStore().getId());
        supportLabel.getAllStyles().setFont(font);
        storeIdLabel.getAllStyles().setFont(font);
        supportLabel.getAllStyles().setFgColor(0xFFFFFF);
        storeIdLabel.getAllStyles().setFgColor(0xFFFFFF);
        supportLabel.getAllStyles().setAlignment(Component.LEFT);
        storeIdLabel.getAllStyles().setAlignment(Component.LEFT);
        
        String age = Manager.getStore().getParam("AGE_VERIFICATION");
        // Only a value that isUnsignedInt accepts adds the age label.
        if(StringUtils.isUnsignedInt(age)) {
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
            int ageInt = Integer.parseInt(age);
            // Only the year moves back, so month and day stay today's; with an age of 21 the label
            // shows today's month and day with the year 21 less, in MM/dd/yyyy, the latest birth
            // date that gives 21 full years today.
            calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - ageInt);
            Label ageVerificationLabel = new Label("Age " + ageInt + ": " + dateFormat.format(calendar.getTime()));
            ageVerificationLabel.getAllStyles().setFont(font);
            ageVerificationLabel.getAllStyles().setFgColor(0xFFFFFF);
            ageVerificationLabel.getAllStyles().setAlignment(Component.LEFT);
            logoContainer.add(BorderLayout.SOUTH, ageVerificationLabel);
        }
        logoLabel.getAllStyles().setAlignment(Label.CENTER);
        
        logoContainer.add(BorderLayout.NORTH, logoLabel);
        
        add(logoContainer);
        
        MessageItemBox box = new MessageItemBox();
        
        add(box);
        
        // Revalidates once after all children are in place, so the split layout sizes them
        // together.
        revalidate();
    }
}
