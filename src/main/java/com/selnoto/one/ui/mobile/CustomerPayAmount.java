/*
 * Builds a screen for paying only part of the checked-out order by card. The constructor posts a
 * credit payment to the server for the order and takes the subtotal from the reply as the most the
 * customer may pay. It then shows the amount, gratuity, surcharge and total. Tapping the amount
 * opens a numpad, and an accepted value goes through updatePaymentInfo, which recomputes the
 * gratuity share, the surcharge and the total before updateFromPaymentInfo refreshes the labels.
 * Pay hands the payment info to a new CustomerPayment form to process, and cancel just returns to
 * CustomerPayment.
 */
package com.selnoto.one.ui.mobile;

import com.codename1.io.Log;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.GridLayout;
import com.codename1.ui.plaf.Style;
import com.selnoto.Payment;
import com.selnoto.db.Mappable;
import com.selnoto.one.ui.Divider;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Notification;
import com.selnoto.one.ui.Numpad;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.SelnotoInput;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.NewPaymentInfo;

public class CustomerPayAmount extends Container {
    private final int margin = Utilities.getMargin();
    private final SelnotoInput amount;
    private final Label surcharge;
    private final Label gratuity;
    private final Label total;
    /**
     * Not final because the constructor swaps in the server's NewPaymentInfo when the reply has
     * that type.
     */
    private NewPaymentInfo paymentInfo;
    private final Label title;
    /**
     * Set once, after the server request, so it holds the subtotal from the reply or else the
     * local instance's starting value. It caps edited amounts and is the divisor of the gratuity
     * share.
     */
    private final long maxSubTotal;
    
    public CustomerPayAmount() {
        super(new BorderLayout());
        amount = new SelnotoInput();
        title = new Label(Selnoto.getResourceBundle().getString("PARTIAL_AMOUNT").toUpperCase());
        surcharge = new Label();
        gratuity = new Label();
        total = new Label();
        paymentInfo = new NewPaymentInfo();
        
        Style s;
        Font font = Utilities.font(Configuration.getPaymentDetailFontSize());
       
        Container cont1 = new Container(new GridLayout(1, 2));
        Container cont2 = new Container(new BorderLayout());
        Container cont3 = new Container(BoxLayout.y());
       
        Container amountCont = new Container(new BorderLayout());
        Label amountLabel = new Label(Selnoto.getResourceBundle().getString("AMOUNT"));
       
        SelnotoButton cancel = SelnotoButton.Builder.cancel()
            .addActionListener(e -> {
                FormManager.show(new CustomerPayment());
            })
            .setTextPosition(Label.BOTTOM)
            .setMargin(0, 0, 0, margin/2)
            .build();
        
        SelnotoButton pay = new SelnotoButton.Builder()
            .addActionListener(e -> pay())
            .setTextPosition(Label.BOTTOM)
            .setBgColor(0x48C0B9)
            .setText(Selnoto.getResourceBundle().getString("PAY").toUpperCase())
            .setIcon("pay")
            .setMargin(0, 0, margin/2, 0)
            .build();

        getAllStyles().setMargin(margin, margin, margin, margin);
        setSafeArea(true);
        
        s = cont2.getAllStyles();
        s.setBgColor(0xF7F8FA);
        s.setBgTransparency(0xFF);
        s.setPadding(margin*2, margin*2, margin*2, margin*2);
        
        cont1.getAllStyles().setMarginTop(margin);
                
        s = title.getAllStyles();
        s.setAlignment(CENTER);
        s.setFont(Utilities.font(Configuration.getLargeFontSize()*1.5f, "MainBold"));
        s.setFgColor(Utilities.FONT_COLOR);
        
        s  = amountLabel.getAllStyles();  
        s.setFont(font);
        s.setFgColor(Utilities.FONT_COLOR);
        
        s = amount.getAllStyles();
        s.setAlignment(RIGHT);
        s.setFont(font);
        s.setPaddingRight(0);
        s.setMargin(0, 0, 0, 0);
        amount.setColumns(6);
        // Not editable as text, so the amount changes only through the numpad opened by the
        // pointer listener added below.
        amount.setEditable(false);
                
        amountCont.add(BorderLayout.WEST, amountLabel);
        amountCont.add(BorderLayout.EAST, amount);
        
        cont3.addAll(title, new Divider(), amountCont, new Divider());
        
        // The gratuity row is added only when the order has a gratuity. The gratuity label is
        // still updated otherwise, but it is never on screen.
        if (FormManager.getCheckedOutOrder().getGratuity() != 0) {
            Container c = new Container(new BorderLayout());
            Label l = new Label(Selnoto.getResourceBundle().getString("GRATUITY"));
            
            s = l.getAllStyles();
            s.setFont(font);
            s.setFgColor(Utilities.FONT_COLOR);
            
            s = gratuity.getAllStyles();
            s.setFont(font);
            s.setFgColor(Utilities.FONT_COLOR);
                           
            c.add(BorderLayout.WEST, l);
            c.add(BorderLayout.EAST, gratuity);
            cont3.addAll(c, new Divider());
        }
        
        // The surcharge row appears only when surcharges are enabled. updatePaymentInfo still
        // recomputes the surcharge and adds it into the total either way.
        if (Utilities.isSurchargeEnabled()) {
            Container c = new Container(new BorderLayout());
            Label l = new Label(Selnoto.getResourceBundle().getString("SURCHARGE"));
            
            s = l.getAllStyles();
            s.setFont(font);
            s.setFgColor(Utilities.FONT_COLOR);
            
            s = surcharge.getAllStyles();
            s.setFont(font);
            s.setFgColor(Utilities.FONT_COLOR);
                           
            c.add(BorderLayout.WEST, l);
            c.add(BorderLayout.EAST, surcharge);
            cont3.addAll(c, new Divider());
        }
        
        s = total.getAllStyles();
        s.setAlignment(CENTER);
        s.setFont(Utilities.font(Configuration.getLargeFontSize()*2.5f, "MainBold"));
        s.setFgColor(0x01C056);
        
        cont2.add(BorderLayout.NORTH, cont3);
        cont2.add(BorderLayout.CENTER, total);
        
        cont1.addAll(cancel, pay);
        
        add(BorderLayout.CENTER, cont2);
        add(BorderLayout.SOUTH, cont1);
        
        // Asks the server to fill in the amounts for a PAYMENT_CREDIT payment. If the request
        // throws, or the reply is not a NewPaymentInfo, the locally built instance is kept with
        // whatever amounts it starts with.
        paymentInfo.setType(Payment.PAYMENT_CREDIT);
        Mappable response = null;
        
        try {
            response = FormManager.WSSERVICE.postRequest("/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/paymentType", new Mappable[]{paymentInfo}).getMappable();
            
            if (response instanceof NewPaymentInfo) {
                paymentInfo = (NewPaymentInfo)response;
            }
        } catch (Exception ex) {
            Log.e(ex);
        }
        
        amount.setText(Utilities.formatCurrency(paymentInfo.getSubTotal()));
        // Before any edit, the gratuity and surcharge in the total are the values from the server
        // reply; they are recomputed only after the numpad changes the amount.
        paymentInfo.setTendered(paymentInfo.getSubTotal() + paymentInfo.getFinalSurcharge() + paymentInfo.getGratuity() + paymentInfo.getTip());
                
        amount.addPointerReleasedListener(e -> {
            editAmount();
        });
        
        // This must run after the request so the cap reflects the server's subtotal, not the
        // pre-request value.
        maxSubTotal = paymentInfo.getSubTotal();
        updateFromPaymentInfo();
    }
    
    private void editAmount() {
        // The numpad opens with the current subtotal. A null result leaves everything unchanged.
        Long l = Numpad.getAmount(Selnoto.getResourceBundle().getString("AMOUNT"), paymentInfo.getSubTotal());
        
        if (l != null) {
            // The cap is inclusive. With maxSubTotal 4000, an entry of 4000 is accepted and 4001
            // shows the error notification instead.
            if (l <= maxSubTotal) {
                paymentInfo.setSubTotal(l);
                amount.setText(Utilities.formatCurrency((long)l));
                updatePaymentInfo();
            } else {
                Notification n = new Notification(Selnoto.getResourceBundle().getString("ERROR"), 
                    Selnoto.getResourceBundle().getString("AMOUNT_GREAT_THAN_DUE", new String[]{Utilities.formatCurrency(maxSubTotal)}));
                n.show();
            }
        }
    }

    private void pay() {
        CustomerPayment payment = new CustomerPayment();
        FormManager.show(payment);

        // callSerially queues the work for a later EDT cycle, so the CustomerPayment form is on
        // screen before process runs. Once processing returns, another fresh CustomerPayment
        // replaces that form.
        Display.getInstance().invokeWithoutBlocking(() -> {
            Display.getInstance().callSerially(() -> {
                payment.updatePaymentInfo(paymentInfo);
                payment.process();
                FormManager.show(new CustomerPayment());
            });
        });
    }

    private void updatePaymentInfo() {
        // This is the gratuity still owed on the order. It is clamped at zero when more than the
        // gratuity has already been paid.
        long tempGratuity = FormManager.getCheckedOutOrder().getGratuity() - FormManager.getCheckedOutOrder().getGratuityPaid();
        
        if (tempGratuity < 0) {
            tempGratuity = 0;
        }
        
        // Gratuity is split in proportion to the part of the subtotal being paid
        double temp1 = paymentInfo.getSubTotal();
        double temp2 = maxSubTotal;
        // Example: 500 of gratuity left, maxSubTotal 4000 and a subtotal of 1000 give round(500 ×
        // 0.25) = 125. When maxSubTotal is 0 the only allowed subtotal is 0, so 0.0/0.0 is NaN and
        // Math.round returns 0.
        paymentInfo.setGratuity(Math.round(tempGratuity * (temp1/temp2)));
        
        // The surcharge is recomputed from the store settings for the new subtotal. The total then
        // sums subtotal, final surcharge, gratuity and tip, for example 1000 + 30 + 125 + 0 =
        // 1155.
        paymentInfo.setSurcharge(Payment.calculateSurcharge(Manager.getStore(), paymentInfo.getSubTotal()));
        paymentInfo.setTendered(paymentInfo.getSubTotal() + paymentInfo.getFinalSurcharge() + paymentInfo.getGratuity() + paymentInfo.getTip());
        
        updateFromPaymentInfo();
    }
    
    private void updateFromPaymentInfo() {
        gratuity.setText(Utilities.formatCurrency(paymentInfo.getGratuity()));
        surcharge.setText(Utilities.formatCurrency(paymentInfo.getSurcharge()));
        total.setText(Utilities.formatCurrency(paymentInfo.getTendered()));
        // Revalidate so the layout adjusts to the new label widths.
        revalidate();
    }
}
