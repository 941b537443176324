/*
 * Builds the closing kiosk screen shown for a finished order: a logo band at the top, a checkmark,
 * a thank-you text and the order's name in the middle, and a close button in a bottom band that
 * returns to a new StartScreen. The middle section also holds a print-receipt button, plus an
 * email-receipt button when the store enables emailed receipts and an email manager exists.
 * print() fetches the order's payment info from the web service and posts one customer-copy print
 * request per payment. email() asks for an address, may create or update the order's customer, and
 * queues a receipt. The constructor also sets the form's kiosk timeout to the done-screen value.
 */
package com.selnoto.one.ui.kiosk;

import com.codename1.components.SpanLabel;
import com.codename1.io.Log;
import com.codename1.ui.Button;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.FontImage;
import com.codename1.ui.Image;
import com.codename1.ui.Label;
import com.codename1.ui.geom.Dimension;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.layouts.GridLayout;
import com.codename1.ui.layouts.LayeredLayout;
import com.codename1.ui.plaf.Border;
import com.codename1.ui.plaf.RoundBorder;
import com.selnoto.Printer;
import com.selnoto.db.Mappable;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.ui.AsyncModal;
import com.selnoto.one.ui.Dropdown;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Keyboard;
import com.selnoto.one.ui.Notification;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.OrderPaymentInfo;
import com.selnoto.touchscreen.ui.PaymentInfo;
import com.selnoto.touchscreen.ui.PaymentPrint;
import com.selnoto.touchscreen.ui.UpdateOrder;
import com.selnoto.util.Status;

public class DoneScreen extends Container {

    private final int margin = Utilities.getMargin();
    /**
     * Kept as a field so print() can disable it and switch its icon to "ok" once printing has been
     * attempted.
     */
    private final SelnotoButton print = new SelnotoButton.Builder()
            .setBgColor(0xD6D6DC)
            .setFontColor(0xC0D34)
            .setText(Selnoto.getResourceBundle().getString("PRINT_RECEIPT").toUpperCase())
            .setMargin(0, 0, 0, 0)
            .addActionListener(evt -> print())
            .build();
    /**
     * Stays null unless the constructor adds the email button, so only the email() path uses it.
     */
    private SelnotoButton emailButton =  null;
    private final Order order;

    public DoneScreen(Order order) {
        super(new BorderLayout());


        // Fixes the band height at 18% of the display height whatever its content is; a 1000 px
        // display gives 180 px. The south band below uses the same rule.
        Container north = new Container(new BorderLayout()) {
            @Override
            protected Dimension calcPreferredSize() {
                Dimension prefSize = super.calcPreferredSize();
                prefSize.setHeight((int) (Utilities.getDisplayHeight(false) * .18f));
                return prefSize;
            }
        };

        Container south = new Container(new BorderLayout()) {
            @Override
            protected Dimension calcPreferredSize() {
                Dimension prefSize = super.calcPreferredSize();
                prefSize.setHeight((int) (Utilities.getDisplayHeight(false) * .18f));
                return prefSize;
            }
        };

        // Two colour variants of one cancel icon, each sized at 3.5% of display height, so 35 px
        // on a 1000 px display; the close button swaps between them as it is pressed and released.
        Image cancel = Utilities.getIcon("cancel",0xC0D34, (int) (Utilities.getDisplayHeight(false) * .035f));
        Image cancel2 = Utilities.getIcon("cancel", 0xFFFFFF, (int) (Utilities.getDisplayHeight(false) * .035f));
        Border unPressedImageBorder = RoundBorder.create().color(0x50B9DE);
        Border pressedImageBorder = RoundBorder.create().color(0xFFFFFF).opacity(100);

        // Changes its look by button state number (pressed is 1, rollover 0, default 2): pressing
        // switches to the cancel icon with the translucent white border, and release or a drag
        // restores cancel2 with the coloured round border.
        Button close = new Button(cancel2) {
            @Override
            public void pressed() {
                super.pressed();
                if(getState() == 1){
                    if(cancel != null){
                        getAllStyles().setBorder(pressedImageBorder);
                        setIcon(cancel);
                    }
                }
            }

            @Override
            public void released(int x, int y) {
                super.released(x,y);
                if(getState() == 0){
                    if(cancel2 != null){
                        getAllStyles().setBorder(unPressedImageBorder);
                        setIcon(cancel2);
                    }
                }
            }

            @Override
            public void setReleased() {
                super.setReleased();
                if(getState() == 0){
                    if(cancel != null){
                        getAllStyles().setBorder(pressedImageBorder);
                        setIcon(cancel);
                    }
                }
            }

            @Override
            protected void dragInitiated() {
                super.dragInitiated();
                if(getState() == 0 || getState() == 2) {
                    if (cancel2 != null) {
                        getAllStyles().setBorder(unPressedImageBorder);
                        setIcon(cancel2);
                    }
                }
            }

            // Left empty so that releasing a key never fires the close action or changes the
            // button's look.
            @Override
            public void keyReleased(int keyCode) {}
        };


        Container center = new Container(BoxLayout.yCenter());

        Container top = new Container(new LayeredLayout());

        Image logo = Utilities.getStoreLogo();

        Label logoLabel = new Label();
        Label tickIcon = new Label(Utilities.getIcon("ok", 0x1C056, (float) Configuration.getKioskDoneCheckmarkSize()));

        // The grey circle is three times the checkmark size, converted to pixels; a checkmark size
        // of 10 gives a 30 pt circle behind the tick.
        int s = Utilities.ptToPixel(Configuration.getKioskDoneCheckmarkSize() * 3f);

        Label check = new Label(FontImage.createFixed(String.valueOf(FontImage.MATERIAL_CIRCLE), FontImage.getMaterialDesignFont(),0xD6D6DC,s, s));
        SpanLabel thankYou = new SpanLabel(Selnoto.getResourceBundle().getString("PAYMENT_PROCESSED_MESSAGE"));
        SpanLabel message = new SpanLabel(Selnoto.getResourceBundle().getString("YOUR_ORDER_NUMBER_IS") + ":");
        SpanLabel number = new SpanLabel(order.getName());

        // Ten percent of display width, used as the left and right margins of the centre column; a
        // 1080 px wide display gives 108 px.
        int borderPadding = Math.round(Display.getInstance().getDisplayWidth() * 0.1f);
        if (logo != null) {
            int imageHeight = (int) (Utilities.getDisplayHeight(false) * .1f);
            // Only scales the logo down: on a 1000 px display, a 150 px logo becomes 100 px high,
            // while an 80 px logo is kept as it is.
            logo = logo.getHeight() > imageHeight ? logo.scaledHeight(imageHeight) : logo;
            logoLabel.setIcon(logo);
            logoLabel.getAllStyles().setAlignment(Component.CENTER);
        }

        close.addActionListener(evt -> {
            // Leaves this screen by replacing it with a new StartScreen.
            FormManager.show(new StartScreen());
        });

        tickIcon.getAllStyles().setAlignment(Component.CENTER);

        check.getAllStyles().setAlignment(Component.CENTER);

        thankYou.getTextAllStyles().setFgColor(0xC0D34);
        thankYou.getTextAllStyles().setFont(Utilities.font(Configuration.getKioskDonePaymentSuccessFontSize(), "MainBold"));
        thankYou.getTextAllStyles().setAlignment(Component.CENTER);
        thankYou.getAllStyles().setMargin(margin * 2, margin * 3, 0, 0);

        message.getTextAllStyles().setFgColor(0x86869A);
        message.getTextAllStyles().setFont(Utilities.font(Configuration.getKioskDoneOrderNumberLabelFontSize(), "MainBold"));
        message.getTextAllStyles().setAlignment(Component.CENTER);
        message.getAllStyles().setMarginBottom(margin);

        number.getTextAllStyles().setFgColor(0xC0D34);
        number.getTextAllStyles().setFont(Utilities.font(Configuration.getKioskDoneOrderNumberFontSize(), "MainBold"));
        number.getTextAllStyles().setAlignment(Component.CENTER);
        number.getAllStyles().setMarginBottom(margin * 4);

        close.getAllStyles().setBorder(unPressedImageBorder);
        // Padding on every side is one fifth of the button's preferred height, so a 50 px button
        // gets 10 px of padding around its icon.
        close.getAllStyles().setPadding(close.getPreferredH() / 5, close.getPreferredH() / 5, close.getPreferredH() / 5, close.getPreferredH() / 5);

        center.getAllStyles().setMargin(0, margin * 2, borderPadding, borderPadding);

        north.getAllStyles().setBgColor(0xC0D34);
        north.getAllStyles().setBgTransparency(0xff);

        // In the LayeredLayout, later children are drawn on top, so adding the circle first puts
        // the tick over it.
        top.addAll(check, tickIcon);
        center.addAll(top, thankYou, message, number);
        south.getAllStyles().setBgColor(0xC0D34);
        south.getAllStyles().setBgTransparency(0xff);

        north.add(BorderLayout.CENTER, FlowLayout.encloseCenterMiddle(logoLabel));
        south.add(BorderLayout.CENTER, FlowLayout.encloseCenterMiddle(close));

        add(BorderLayout.NORTH, north);
        add(BorderLayout.CENTER, center);
        add(BorderLayout.SOUTH, south);

        // Boolean.parseBoolean gives true only for "true" in any letter case, so a missing or
        // other parameter value shows the print button alone.
        if (Manager.getEmailManager() != null && Boolean.parseBoolean(Manager.getStore().getParam("EMAIL_CUSTOMER_RECEIPT"))) {
            Container grid = new Container(new GridLayout(1, 2));
            emailButton = new SelnotoButton.Builder()
                    .setBgColor(0xD6D6DC)
                    .setFontColor(0xC0D34)
                    .setText(Selnoto.getResourceBundle().getString("EMAIL_RECEIPT").toUpperCase())
                    .setMargin(0, 0, 0, margin * 2)
                    .addActionListener(evt -> email())
                    .build();
            // The one-row, two-column grid gives the email and print buttons equal widths.
            grid.addAll(emailButton, print);
            center.add(grid);
        } else {
            center.add(FlowLayout.encloseCenter(print));
        }
        this.order = order;
        // Applies the done-screen timeout to the current form each time the screen is built.
        FormManager.getForm().setKioskTimeout(Configuration.getKioskDoneScreenTimeout());
    }

    /**
     * Shows a processing overlay, loads the order's payment info, and prints the order plus one
     * customer copy per payment; the finally block removes the overlay even when a request throws.
     */
    private void print() {
        AsyncModal.showProcessing();
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/order/" + order.getRemoteId() + "/paymentInfo");
            if (response.getMappable() instanceof OrderPaymentInfo) {
                OrderPaymentInfo orderPaymentInfo = (OrderPaymentInfo) response.getMappable();
                if (orderPaymentInfo.getPayments() != null) {
                    // The order itself is printed when there are several payments or the store
                    // does not ask for order details on the customer copy; a single payment with
                    // that parameter set to "true" skips this step.
                    if (orderPaymentInfo.getPayments().size() > 1 || !Boolean.parseBoolean(Manager.getStore().getParam("PRINT_CUSTOMER_COPY_ORDER_DETAILS"))) {
                        FormManager.printOrder(this.order.getRemoteId());
                    }
                    PaymentPrint paymentPrint = new PaymentPrint(Manager.getStore(), Manager.getTerminal(), false);
                    paymentPrint.setMerchantCopy(false);
                    paymentPrint.setCustomerCopy(true);

                    boolean doPrint = true;
                    // When printers are offered for selection, the user must pick one; dismissing
                    // the picker leaves doPrint false and nothing is printed.
                    if (paymentPrint.getPromptForPrinter() != null && !paymentPrint.getPromptForPrinter().isEmpty()) {
                        Printer printer = (Printer) Dropdown.pickOne(Selnoto.getResourceBundle().getString("PRINTER"), paymentPrint.getPromptForPrinter());
                        if (printer == null) {
                            doPrint = false;
                        } else {
                            paymentPrint.setPrinterConnType(printer.getConnType());
                            paymentPrint.setPrinterUrl(printer.getConnURL());
                        }
                    }
                    if (doPrint) {
                        // Each payment is posted as its own request with its remote id set on the
                        // shared PaymentPrint, so a failed payment is logged and the loop carries
                        // on with the rest.
                        for (PaymentInfo paymentInfo : orderPaymentInfo.getPayments()) {
                            paymentPrint.setRemoteId(paymentInfo.getRemoteId());
                            try {
                                FormManager.WSSERVICE.postRequest("/ui/order/" + order.getRemoteId() + "/printPayment", new Mappable[]{paymentPrint});
                            } catch (Exception ex) {
                                Log.e(ex);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(ex);
        } finally {
            AsyncModal.disposeProcessing();
        }
        // Runs after the try block whatever its outcome, so the button is disabled once printing
        // has been attempted.
        print.setEnabled(false);
        print.setIcon("ok");
        revalidate();
    }

    private void email() {
        // Pre-fills the keyboard with the customer's stored address when the checked-out order has
        // a customer.
        Customer customer = FormManager.getCheckedOutOrder().getCustomer();
        String emailAddress = Keyboard.show(Selnoto.getResourceBundle().getString("ENTER_EMAIL_FOR_RECEIPT"),
                customer == null ? null : customer.getEmailAddress(), null, null, false, false,
                new Keyboard.EmailValidator());
        // A null result means the keyboard was dismissed, and nothing further happens.
        if (emailAddress != null) {
            // Rejects an empty or malformed address, and also shows the error when the email
            // manager is gone.
            if (emailAddress.isEmpty() || !Utilities.isEmail(emailAddress) || Manager.getEmailManager() == null) {
                new Notification(Selnoto.getResourceBundle().getString("ERROR"), Selnoto.getResourceBundle().getString("INVALID_EMAIL")).show();
            } else {
                AsyncModal.showProcessing();
                try {
                    Mappable mappable;
                    // Three cases: a customer with no address gets the entered one saved; a
                    // missing customer is created from the address and attached to the order; a
                    // customer who already has an address is left unchanged.
                    if (customer != null && (customer.getEmailAddress() == null || customer.getEmailAddress().isEmpty())) {
                        customer.setEmailAddress(emailAddress);
                        AsyncModal.showProcessing();
                        try {
                            FormManager.WSSERVICE.putRequest("/ui/customer", customer);
                        } catch (Exception ex) {
                            Log.e(ex);
                        } finally {
                            AsyncModal.disposeProcessing();
                        }
                    } else if (customer == null) {
                        customer= new Customer();
                        customer.setFirstName("");
                        customer.setLastName("");
                        customer.setName(emailAddress);
                        customer.setEmailAddress(emailAddress);
                        AsyncModal.showProcessing();
                        try {
                            // The service may return the saved customer directly or wrapped in a
                            // Status, and both forms lead to the same order update.
                            mappable = FormManager.WSSERVICE.putRequest("/ui/customer", customer).getMappable();
                            if (mappable instanceof Customer) {
                                UpdateOrder updateOrder = new UpdateOrder();
                                updateOrder.setCustomer((Customer) mappable);
                                FormManager.updateOrder(updateOrder);
                            } else if (mappable instanceof Status) {
                                mappable = ((Status) mappable).getStatus();
                                if (mappable instanceof Customer) {
                                    UpdateOrder updateOrder = new UpdateOrder();
                                    updateOrder.setCustomer((Customer) mappable);
                                    FormManager.updateOrder(updateOrder);
                                }
                            }
                        } catch (Exception ex) {
                            Log.e(ex);
                        } finally {
                            AsyncModal.disposeProcessing();
                        }
                    }
                    // Queues the receipt for the entered address under the checked-out order's
                    // remote id, whichever customer branch ran.
                    Manager.getEmailManager().addOrderReceipt(emailAddress, FormManager.getCheckedOutOrder().getRemoteId());
                    Utilities.close(this);
                    emailButton.setIcon("ok");
                    revalidate();
                } finally {
                    AsyncModal.disposeProcessing();
                }
            }
        }
    }

}
