/*
 * Shows an email field and a password field above a login button, arranged in a border layout with
 * the inputs centred and the button at the bottom. The static show() builds the form, wraps it in
 * a Modal titled with the LOGIN text, and calls modal.show(). After that call returns, show()
 * passes back whatever the instance's customer field holds. The button's listener reads both
 * inputs and then closes the form through Utilities.close.
 */
package com.selnoto.one.ui.kiosk;

import com.codename1.ui.Container;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.selnoto.one.ui.Keyboard;
import com.selnoto.one.ui.Modal;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.SelnotoInput;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.Selnoto;

public class CustomerLogin extends Container {

    private Customer customer;
    /**
     * Computed once per instance; the labels and the login button use twice this value as their
     * top margin.
     */
    private final int margin = Utilities.getMargin();

    /**
     * Both inputs are fields rather than locals so that login() can read their text after the
     * constructor has finished.
     */
    private final SelnotoInput emailInput = new SelnotoInput(SelnotoInput.STRING);
    private final SelnotoInput passwordInput = new SelnotoInput(SelnotoInput.STRING);

    public CustomerLogin() {
        super(new BorderLayout());

        Container center = new Container(BoxLayout.y());

        Font font = Utilities.font(Configuration.getSystemButtonFontSize(), "MainBold");

        Label emailLabel = new Label(Selnoto.getResourceBundle().getString("EMAIL"));
        Label passwordLabel = new Label(Selnoto.getResourceBundle().getString("PASSWORD"));

        SelnotoButton done = new SelnotoButton.Builder()
                .setFont(font)
                .setBgColor(0x50B9DE)
                .setFontColor(0xFFFFFF)
                .setText(Selnoto.getResourceBundle().getString("LOGIN").toUpperCase())
                .setMargin(margin * 2, 0, 0, 0)
                .setIcon("login")
                .addActionListener(evt -> login())
                .build();

        emailLabel.getAllStyles().setFgColor(0xC0D34);
        emailLabel.getAllStyles().setFont(font);
        emailLabel.getAllStyles().setMarginTop(margin * 2);

        passwordLabel.getAllStyles().setFgColor(0xC0D34);
        passwordLabel.getAllStyles().setFont(font);
        passwordLabel.getAllStyles().setMarginTop(margin * 2);

        emailInput.setFont(font);
        emailInput.setColumns(25);
        emailInput.setName(Selnoto.getResourceBundle().getString("EMAIL"));
        // Only the email field gets a validator; the password field is masked by setPassword()
        // instead.
        emailInput.setValidator(new Keyboard.EmailValidator());

        passwordInput.setFont(font);
        passwordInput.setColumns(25);
        passwordInput.setName(Selnoto.getResourceBundle().getString("PASSWORD"));
        passwordInput.setPassword();

        // Gives both inputs one shared preferred size, so the two 25-column fields line up under
        // their labels.
        setSameSize(emailInput, passwordInput);

        // Each input is wrapped in a FlowLayout so it keeps its own width instead of stretching
        // across the BoxLayout.y column.
        center.addAll(emailLabel, FlowLayout.encloseIn(emailInput), passwordLabel, FlowLayout.encloseIn(passwordInput));

        add(BorderLayout.CENTER, center);
        add(BorderLayout.SOUTH, FlowLayout.encloseCenter(done));
    }

    public Customer getCustomer() {
        return customer;
    }

    /**
     * Reads both fields and then closes this container through Utilities.close, which ends the
     * modal opened by show().
     */
    private void login() {
        String email = emailInput.getText();
        String password = passwordInput.getText();

        Utilities.close(this);
    }

    /**
     * Builds a fresh form on every call, so no input text carries over from an earlier login.
     */
    public static Customer show() {
        CustomerLogin login = new CustomerLogin();
        Modal modal = new Modal(Selnoto.getResourceBundle().getString("LOGIN"), login);
        modal.show();
        return login.getCustomer();
    }

}
