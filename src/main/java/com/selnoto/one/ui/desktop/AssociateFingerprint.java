/*
 * Runs a fingerprint enrollment dialog that links the captured fingerprint template to a given
 * user through the web service. While it is displayed, initComponent registers for web-service
 * event messages and starts enrollment, and deinitialize undoes both. fireEvent passes each
 * message onto the EDT: scan images fill a 2x2 grid of numbered slots, and a template triggers
 * associate. associate may first confirm and delete the template's current owner, then posts it
 * for the new user and closes the dialog. show builds and displays the modal, then returns the
 * outcome as a FingerprintInfo.
 */
package com.selnoto.one.ui.desktop;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.EncodedImage;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.GridLayout;
import com.codename1.ui.plaf.Border;
import com.codename1.util.Base64;
import com.selnoto.User;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableMap;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.one.ui.AsyncModal;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Modal;
import com.selnoto.one.ui.Notification;
import com.selnoto.one.ui.Options;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.Utilities;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.digitalpersona.EnrollmentMessage;
import com.selnoto.touchscreen.ui.digitalpersona.Fmd;
import com.selnoto.touchscreen.ui.digitalpersona.FmdPng;
import com.selnoto.util.Status;

import java.util.HashMap;
import java.util.Map;

public class AssociateFingerprint extends Container implements EventMessageListener {

    /**
     * Four slots, indexes 0 to 3, start as numbered placeholders and are replaced one by one by
     * scan images in addImage.
     */
    private final Container container = new Container(new GridLayout(2, 2));
    private final int margin = Utilities.getMargin();
    private final User user;
    private User prevUser;
    /**
     * Count of scan images received; addImage increments it before checking, so a fifth or later
     * image changes nothing.
     */
    private int num = 0;
    /**
     * Set only when the server answers the POST in associate with a successful Status.
     */
    private boolean associated = false;

    /**
     * Cancel closes the dialog without associating, so associated stays false and prevUser stays
     * null.
     */
    private AssociateFingerprint(User user) {        
        super(new BorderLayout());
        Font font = Utilities.font(Configuration.getLargeFontSize());
        SelnotoButton after = SelnotoButton.Builder.cancel()
                .addActionListener(e->Utilities.close(this))
                .setMargin(margin, 0, 0, 0)
                .build();                      
        for (int i = 1; i <= 4; i++) {
            Label label = new Label(Integer.toString(i));
            Border border = Border.createLineBorder(1, Utilities.FONT_COLOR);
            label.getAllStyles().setAlignment(Component.CENTER);
            label.getAllStyles().setFont(font);
            label.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            label.getAllStyles().setBorder(border);
            // Margins go only on the inner sides so the four cells are separated by gaps and the
            // outer edges stay flush, e.g. slot 1 (top-left) gets bottom and right, slot 4
            // (bottom-right) gets top and left.
            if (i == 3 || i == 4) {
                label.getAllStyles().setMarginTop(margin);
            }
            if (i == 1 || i == 2) {
                label.getAllStyles().setMarginBottom(margin);
            }
            if (i == 2 || i == 4) {
                label.getAllStyles().setMarginLeft(margin);
            }
            if (i == 1 || i == 3) {
                label.getAllStyles().setMarginRight(margin);
            }
            container.add(label);
        }
        add(BorderLayout.CENTER, this.container);
        add(BorderLayout.SOUTH, BoxLayout.encloseXCenter(after));
        this.user = user;
    }
    
    /**
     * Uses the same inner-margin rule as the placeholders, e.g. the second image (num 2) replaces
     * index 1 with bottom and left margins.
     */
    private void addImage(FmdPng fmdPng) {
        num++;
        if (num <= 4) {
            EncodedImage encodedImage = EncodedImage.create(fmdPng.getPng());
            Label label = new Label(encodedImage);
            label.getAllStyles().setAlignment(Component.CENTER);
            if (num == 3 || num == 4) {
                label.getAllStyles().setMarginTop(margin);
            }
            if (num == 1 || num == 2) {
                label.getAllStyles().setMarginBottom(margin);
            }
            if (num == 2 || num == 4) {
                label.getAllStyles().setMarginLeft(margin);
            }
            if (num == 1 || num == 3) {
                label.getAllStyles().setMarginRight(margin);
            }
            // Removing and then inserting at the same index keeps the grid order; revalidate
            // re-lays out the grid so the image shows.
            container.removeComponent(container.getComponentAt(num - 1));
            container.addComponent(num - 1, label);
            container.revalidate();
        }
    }
    
    /**
     * Runs on the EDT through fireEvent. An unowned template goes straight to the POST; an owned
     * one needs a yes answer and a successful DELETE on the previous owner first, otherwise the
     * error notification is shown.
     */
    private void associate(Fmd fmd) {
        AsyncModal.showProcessing();
        try {
            // Stored even if the user later declines, so FingerprintInfo still reports who owned
            // the template.
            this.prevUser = fmd.getUser();
            Log.p("Previous User: " + (prevUser == null ? null : prevUser.getName()));
            boolean process = prevUser == null;
            if (prevUser != null) {
                process = Options.yesNo(
                    Selnoto.getResourceBundle().getString("ASSOCIATE_USER"), 
                    Selnoto.getResourceBundle().getString("FINGERPRINT_ALREADY_ASSOCIATED", 
                        new String[] { 
                            prevUser.getName(), 
                            user.getName()
                        })
                );            
                if (process) {
                    // Only a successful removal from the previous user allows the association
                    process = false;
                    try {
                        Mappable mappable = FormManager.WSSERVICE.deleteRequest("/ui/user/" + prevUser.getId() + "/fmd").getMappable();  
                        if (mappable instanceof Status) {
                            process = ((Status)mappable).isSuccess();
                            if (process) {
                                Log.p("Removed FMD from User: " + prevUser.getName());
                                // The local copy of the previous owner is cleared only after the
                                // server confirms the removal.
                                prevUser.setFmd(null);
                            }
                        }
                    } catch(Exception e) {
                        Log.e(e);
                    }   
                }
            }
            if (process) {
                Map map = new HashMap();
                // The raw template bytes travel Base64-encoded under the key "fmd" inside a single
                // MappableMap.
                map.put("fmd", Base64.encode(fmd.getFmd()));
                try {
                    Mappable mappable = FormManager.WSSERVICE.postRequest("/ui/user/" + user.getId() + "/fmd", new Mappable[] { new MappableMap(map)}).getMappable();                
                    if (mappable instanceof Status) {
                        if (((Status)mappable).isSuccess()) {
                            this.associated = true;
                            user.setFmd(fmd.getFmd());
                            Log.p("Associate User: " + user.getName());
                            new Notification( 
                                Selnoto.getResourceBundle().getString("ASSOCIATE_USER"),
                                Selnoto.getResourceBundle().getString("USER_ASSOCIATED")
                            ).show();
                        }    
                    }                    
                } catch(Exception e) {
                    Log.e(e);
                }
            } else {
                new Notification( 
                    Selnoto.getResourceBundle().getString("ASSOCIATE_USER"),
                    Selnoto.getResourceBundle().getString("ASSOCIATE_USER_ERROR")
                ).show();
            }
        } finally {
            // In finally so the processing indicator is removed even if the confirmation or a
            // request throws.
            AsyncModal.disposeProcessing();            
        }
        // Reached after success, refusal or a logged failure, so any template that arrives ends
        // the dialog.
        Utilities.close(this);
    }
    
    /**
     * True only after a confirmed server-side association in associate.
     */
    public boolean isAssociated() {
        return associated;
    }
    
    /**
     * Null when the template was unowned or when no template arrived.
     */
    public User getPreviousUser() {
        return this.prevUser;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void initComponent() {
        // Paired with deinitialize, so enrollment runs and messages arrive only while this
        // container is initialized.
        FormManager.WSSERVICE.addEventMessageListener(this); 
        Manager.startEnrollment();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void deinitialize() {
        Manager.stopEnrollment();
        FormManager.WSSERVICE.removeEventMessageListener(this); 
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void fireEvent(EventMessage eventMessage) {
        // Messages can arrive off the EDT, so every UI action is queued with callSerially, which
        // keeps their arrival order. Any other mappable type is ignored, and an EnrollmentMessage
        // closes the dialog.
        if (eventMessage.getMappable() instanceof FmdPng) { 
            final FmdPng fmdPng = (FmdPng)eventMessage.getMappable(); 
            Display.getInstance().callSerially(() -> { addImage(fmdPng); });                  
        } else if (eventMessage.getMappable() instanceof Fmd) { 
            final Fmd fmd = (Fmd)eventMessage.getMappable();
            Display.getInstance().callSerially(() -> { associate(fmd); });                                
        } else if (eventMessage.getMappable() instanceof EnrollmentMessage) {
            Display.getInstance().callSerially(() -> { Utilities.close(this); });                    
        }
    }    
    
    /**
     * The result is read from the instance once modal.show returns, so it reflects whatever
     * associate recorded before then.
     */
    public static FingerprintInfo show(User user) {
        AssociateFingerprint associateFingerprint = new AssociateFingerprint(user);
        Modal modal = new Modal(Selnoto.getResourceBundle().getString("ASSOCIATE_USER"), associateFingerprint);
        modal.show(60, 95);
        return new FingerprintInfo(associateFingerprint.isAssociated(), associateFingerprint.getPreviousUser());
    }
    
    /**
     * Snapshot of the two outcome values, created only by show.
     */
    public static class FingerprintInfo {
        boolean associated;
        User prevUser;
        
        private FingerprintInfo(boolean associated, User prevUser) {
            this.associated = associated;
            this.prevUser = prevUser;
        }
        
        public boolean isAssociated() {
            return this.associated;
        }
        
        public User getPreviousUser() {
            return this.prevUser;
        }        
    }    
}
