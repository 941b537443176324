/*
 * A keypad that identifies a user in one of three ways and submits them as an AuthUser. Typed
 * digits are looked up on the web service as an employee number. A card swipe has its track 1
 * Base64-decoded and looked up in the local store. AuthUser events from the web service listener
 * are shown in the field on the EDT. Every path ends in submit(AuthUser), which notifies the
 * listener and, when the keypad sits in a Dialog, records the user and closes it. The event
 * listener and biometric reader are active only between initComponent and deinitialize.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Dialog;
import com.codename1.ui.Display;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.util.Base64;
import com.selnoto.db.Mappable;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.host.PaymentCardData;
import com.selnoto.terminal.TerminalClient;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.ui.AuthUser;
import com.selnoto.util.Status;

public class AuthKeypad extends Numpad implements EventMessageListener {
    
    public static interface AuthListener {
        void userFound(AuthUser authUser);
    }
    
    /**
     * Set only by submit(AuthUser), and only when the keypad is inside a Dialog; authenticate
     * reads it after the dialog returns.
     */
    private boolean submitted;
    private AuthListener listener;
    /**
     * Non-null once a user has been identified; the next key press then clears the field instead
     * of editing it.
     */
    private AuthUser authUser;
    /**
     * Shown in place of text when the identified user has no employee number; it sits in a wrapper
     * container inside fieldBox.
     */
    private Label cardIcon;
    
    public AuthKeypad(String submitButton) {
        super();
        this.submitted = false;
        submit.setText(submitButton);
        submit.setIcon("login");
        setPassword();
    }
    
    public AuthKeypad(String submitButton, AuthListener listener) {
        this(submitButton);
        this.listener = listener;
        
    }
    
    public void setListener(AuthListener listener) {
        this.listener = listener;
    }

    public String getNumber() {
        return getInput();
    } 

    @Override
    public void clearInput() {
        super.clearInput();
        this.authUser = null;
        if (cardIcon != null) {
            // The wrapper must be removed from fieldBox before the label is detached, because
            // getParent would return null afterwards.
            cardIcon.getParent().remove();
            cardIcon.remove();
            cardIcon = null;
        }
    }
    
    @Override
    protected void backInput() {
        // The field shows an identified user rather than typed digits, so backspace wipes it all
        // instead of removing one character.
        if (authUser != null) {
            clearInput();
        } else {
            super.backInput();
        }
    }
    
    @Override
    protected void appendInput(String string) {
        // Typing after a user was identified starts a fresh number.
        if (authUser != null) {
            clearInput();
        } 
        super.appendInput(string);
    }

    /**
     * Returns the cached user if there is one; otherwise asks the server, for example GET
     * /ui/user/employeeNumber/1234 for input 1234. A disabled user or a non-User response shows
     * the wrong-password notice and clears the input. An exception is only logged, and null is
     * returned. The looked-up user is not cached here; submit stores it.
     */
    public AuthUser getAuthUser() {
        AuthUser temp = authUser;
        if (temp == null) {
            try {
                Mappable entity = FormManager.WSSERVICE.getRequest("/ui/user/employeeNumber/" + getInput()).getMappable();
                boolean authenticated = false;
                if (entity instanceof User) {
                    User user = (User)entity;
                    authenticated = !user.isDisabled();
                    if (authenticated) { 
                        temp = new AuthUser(user);
                    }
                }

                if (!authenticated) {
                    Notification dialog = new Notification(submit.getText(), Selnoto.getResourceBundle().getString("WRONG_PASSWORD"));
                    dialog.show();
                    clearInput();
                }
            } catch (Exception e) {
                Log.e(e);
            } 
        }
        return temp;
    }

    
    public static AuthUser authenticate() {
        // MOBILE mode uses the AUTHENTICATE title; every other mode uses MANAGER_AUTH.
        return authenticate(Selnoto.getResourceBundle().getString(FormManager.getMode() == FormManager.MOBILE ? "AUTHENTICATE" : "MANAGER_AUTH"));
    }
    
    /**
     * The submit button is labelled with the upper-cased AUTHENTICATE text. The swipe hook is
     * attached only when a swipe terminal client exists. After show returns, a user comes back
     * only if submit ran inside the dialog; otherwise the result is null.
     */
    public static AuthUser authenticate(String title) {
        AuthKeypad authKeypad = new AuthKeypad(Selnoto.getResourceBundle().getString("AUTHENTICATE").toUpperCase());
        Modal dialog = new Modal(title, FlowLayout.encloseCenter(authKeypad));
        if (Utilities.getSwipeButtonTerminalClient() != null) {
            dialog.setSwipe(e -> {
                authKeypad.swipe();
            });
        }
        dialog.show();
        return authKeypad.isSubmitted() ? authKeypad.getAuthUser() : null;
    }
    
    @Override
    public boolean isSubmitted() {
        return submitted;
    }

    @Override
    protected void submit() {
        // May block on a network lookup; a null result leaves the dialog open.
        submit(getAuthUser());
    }
    
    private void submit(AuthUser authUser) {
        // A null user is ignored here, since getAuthUser has already shown the error.
        if (authUser != null) {
            if (listener != null) {
                listener.userFound(authUser);
            }
            // The listener is told even when the keypad is not in a Dialog, but submitted is set
            // only in a Dialog.
            if (getComponentForm() instanceof Dialog) {
                submitted = true;
                this.authUser = authUser;
                ((Dialog)getComponentForm()).dispose();
            }
        }
    }
    
    public void swipe() {
        TerminalClient swipeButtonTerminalClient = Utilities.getSwipeButtonTerminalClient();
        if (swipeButtonTerminalClient != null) {
            AsyncModal progress = AsyncModal.swipe(swipeButtonTerminalClient);
            try {
                // Holds the card data read inside the lambda. invokeAndBlock runs the read off the
                // EDT while the UI keeps painting. If the read throws, the value is never set.
                ResponseEventMessage responseMessage = new ResponseEventMessage();
                Display.getInstance().invokeAndBlock(() -> {
                    try {
                        responseMessage.setMappable(swipeButtonTerminalClient.getPaymentCardData());
                    } catch (Exception ex) {
                        Log.e(ex);
                    }
                });
                PaymentCardData pcd = (PaymentCardData)responseMessage.getMappable();
                if (pcd != null) {
                    String employeeId = pcd.getTrack1();
                    // A card with an empty track 1 is silently ignored.
                    if (employeeId != null && !employeeId.isEmpty()) {
                        User user = Manager.getStore().getUser(Base64.decode(employeeId.getBytes()));
                        if (user != null && !user.isDisabled()) {
                            this.submit(new AuthUser(user, 1));
                        } else {
                            new Notification(Selnoto.getResourceBundle().getString("ERROR"), Selnoto.getResourceBundle().getString("UNAUTHORIZED")).show();
                        }     
                    }
                }
            } finally {
                // The progress modal is disposed even if the lookup or submit throws.
                if (progress != null) {
                    progress.dispose();
                }
            }
        }
    }    
    
    private void userEvent(AuthUser authUser) {
        // A user with an employee number shows it in the field. Otherwise a card icon replaces the
        // text: "force" for METHOD_BIOMETRIC, "staff-card" for others. The icon is rebuilt only when
        // the method changes.
        if (authUser.getUser().getEmployeeNumber() != null && !authUser.getUser().getEmployeeNumber().isEmpty()) {
            setInput(authUser.getUser().getEmployeeNumber());
        } else if (this.authUser == null || (this.authUser != null && this.authUser.getMethod() != authUser.getMethod())) {
            if (cardIcon != null) {
                cardIcon.getParent().remove();
                cardIcon.remove();
            }
            // Icon size is the numpad font size in pixels plus twice the margin.
            cardIcon = new Label(Utilities.getIcon(authUser.getMethod() == AuthUser.METHOD_BIOMETRIC ? "force" : "staff-card", Utilities.FONT_COLOR, Utilities.ptToPixel(Configuration.getNumpadFontSize()) + Utilities.getMargin() * 2));
            fieldBox.add(FlowLayout.encloseCenterMiddle(cardIcon));
            fieldBox.revalidate();
            // Clears the text so only the icon shows.
            setInput("");
        }
        
        // Stored before submit so that later key presses clear the icon or number.
        this.authUser = authUser;
        submit(authUser);
    }

    @Override
    public void fireEvent(EventMessage eventMessage) {
        if (eventMessage.getMappable() instanceof AuthUser) {
            // callSerially runs userEvent on the EDT, since it changes components.
            Display.getInstance().callSerially(() -> {
                userEvent((AuthUser)eventMessage.getMappable());
            });
        } else if (eventMessage.getMappable() instanceof Status) {
            String msg = ((Status)eventMessage.getMappable()).getMessage();
            if (msg != null) {
                if (msg.isEmpty()) {
                }
            }
        }
    }

    @Override
    protected void initComponent() {
        super.initComponent();
        // Switches the card reader to user mode and starts the biometric reader whenever the
        // keypad is shown. deinitialize undoes both steps.
        Manager.setCardReaderMode(Manager.CARD_READER_MODE_USER);
        Manager.startBiometricReader();
        FormManager.WSSERVICE.addEventMessageListener(this);
    }

    @Override
    protected void deinitialize() {
        FormManager.WSSERVICE.removeEventMessageListener(this);
        Manager.stopBiometricReader();
        super.deinitialize();
    }
    
}
