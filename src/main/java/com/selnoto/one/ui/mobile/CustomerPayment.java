/*
 * Shows the amount still owed on the checked-out order and collects payment for it, either in
 * full, as an even split, as a partial amount or by item. A constructor builds the screen's own
 * order object and then asks the server for payment details through createPaymentInfo. Next, init
 * lays out a summary panel and an order view side by side, and updatePaymentInfo fills in the
 * labels. The pay, split and partial buttons all end in process, which passes the payment through
 * the tip screen and then posts the sale. The result of the sale decides whether the screen
 * refreshes, prompts again or moves on. The fields newPaymentInfo, orderObj and splitOrderInfo
 * carry the state between these steps, and newPaymentInfo is replaced whenever updatePaymentInfo
 * runs.
 */
package com.selnoto.one.ui.mobile;

import com.codename1.io.Log;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.geom.Dimension;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.layouts.GridLayout;
import com.codename1.ui.layouts.LayeredLayout;
import com.codename1.ui.plaf.Style;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableMap;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.ui.AuthKeypad;
import com.selnoto.one.ui.Divider;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Notification;
import com.selnoto.one.ui.Numpad;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.PlainButton;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.Payment;
import com.selnoto.touchscreen.ui.NewPaymentInfo;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.SplitOrderInfo;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CustomerPayment extends Container {
    
    /**
     * Fraction of the display width, after the two outer margins, that each panel's minimum width
     * takes, so the two panels side by side are wider than the screen and scroll horizontally.
     */
    private static final double SCREEN_PERCENT = 0.92;

    /**
     * Current payment details; every call to updatePaymentInfo replaces it with the object that
     * was passed in, and process and split read it from here.
     */
    private NewPaymentInfo newPaymentInfo;
  
    private final Container buttonBox = new Container(BoxLayout.yCenter());
    
    private final Label orderName = new Label();
    private final Label total = new Label();
    private final Label surcharge = new Label();
    private final Label subTotal = new Label();
    private final Label gratuityLabel = new Label();
    private final Label splitLabel = new Label();

    private final int margin = Utilities.getMargin();
    
    /**
     * Its label is rewritten by updatePaymentInfo to include the formatted total.
     */
    private final SelnotoButton pay = new SelnotoButton.Builder().
            addActionListener((e) -> pay()).
            setTextPosition(BOTTOM).
            setIconScalar(2f).
            setBgColor(0x48c0b9).
            setText(Selnoto.getResourceBundle().getString("PAY_IN_FULL").toUpperCase()).
            setIcon("pay").
            setMargin(margin, margin / 2, 0, 0).
            build();
    
    private final SelnotoButton split = new SelnotoButton.Builder().
            addActionListener((e) -> split()).
            setTextPosition(BOTTOM).
            setIconScalar(2f).
            setText(Selnoto.getResourceBundle().getString("EVEN_SPLIT").toUpperCase()).
            setIcon("split").
            setMargin(0, 0, 0, margin / 2).
            build();
    
    private final SelnotoButton amountButton = new SelnotoButton.Builder().
            addActionListener((e) -> amount()).
            setTextPosition(BOTTOM).
            setIconScalar(2f).
            setBgColor(0x0890c7).
            setText(Selnoto.getResourceBundle().getString("PARTIAL").toUpperCase()).
            setIcon("dollar-symbol").
            setMargin(0, 0, margin / 2, 0).
            build();
    
    private final SelnotoButton splitByItem = new SelnotoButton.Builder().
            setText(Selnoto.getResourceBundle().getString("ITEM_SPLIT").toUpperCase()).
            setTextPosition(BOTTOM).
            setIconScalar(2f).
            setIcon("split").
            setMargin(0, 0, margin / 2, 0).
            addActionListener(e -> FormManager.show(new CustomerSplitOrder())).
            build();
    
    /**
     * Replaces this screen with a new CustomerPayment built from the checked-out order, so it
     * leaves the split flow. It is added to buttonBox by the split constructor or by updateSplit.
     */
    private final SelnotoButton back = SelnotoButton.Builder.cancel().
            setText(Selnoto.getResourceBundle().getString("BACK").toUpperCase()).
            addActionListener(e -> FormManager.show(new CustomerPayment())).
            setTextPosition(BOTTOM).
            setIconScalar(2f).
            setMargin(margin, margin, 0, 0).
            build();

    /**
     * The order shown and paid on this screen; updateOrderObj changes this object directly.
     */
    private Order orderObj;
    /**
     * Stays null on the whole-order path, and init and process use that null to choose between the
     * plain layout and the split flow.
     */
    private SplitOrderInfo splitOrderInfo;
    private int splitNum;
    /**
     * Set by process before the split is sent, so the original order can be checked out again once
     * the split payment clears.
     */
    private String originalRemoteId;

    public CustomerPayment() {
        try {
            MappingFactoryAdapter adapter = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
            Order order = new Order();
            // Builds a new Order by reading what the checked-out order writes through the adapter,
            // so this screen works on its own Order object. If this fails, the error is logged and
            // the layout is still built.
            order.read(adapter, FormManager.getCheckedOutOrder().write(adapter, false));                
            this.orderObj = order;
            
            createPaymentInfo();
        } catch (Exception e) {
            Log.e(e);
        }
        init();
    }
    
    public CustomerPayment(SplitOrderInfo splitOrderInfo, int splitNum) {
        // The last order in the split list is the one paid here.
        this.orderObj = splitOrderInfo.getOrders().get(splitOrderInfo.getOrders().size() - 1);
        createPaymentInfo();
        // splitOrderInfo is set before init, because init shows the split and partial buttons only
        // while it is null.
        this.splitOrderInfo = splitOrderInfo;
        this.splitNum = splitNum;
        init();
        // The back button appears at once only on the split path; on the other path updateSplit
        // adds it later.
        buttonBox.add(back);
    }
    
    private void init() {
        setLayout(new LayeredLayout());
        Container container = new Container(BoxLayout.x());
        Container leftContainer = getLeftContainer();
        com.selnoto.one.ui.Order order = getOrder();
                
        PlainButton button = new PlainButton();
        // Five percent of the display width, for example 54 pixels on a 1080-pixel display,
        // applied as padding so the blank exit button has a usable touch area.
        int buttonMargin = Math.round(Display.getInstance().getDisplayWidth() * .05f);
        
        setSafeArea(true);
        button.addActionListener(e -> exit());
        button.getAllStyles().setPadding(buttonMargin, buttonMargin, buttonMargin, buttonMargin);
        button.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        // Keeps the button laid out and tappable even though it has no text or icon.
        button.setShowEvenIfBlank(true);
        container.setScrollableX(true);
        container.setScrollVisible(false);
        container.addAll(leftContainer, order);
        // The layered layout draws the exit button in a flow container over the scrolling panels.
        addAll(container, FlowLayout.encloseIn(button));
    }
    
   
    private Container getLeftContainer() {
        Container container = new Container(new BorderLayout()) {
            @Override
            protected Dimension calcPreferredSize() {
                Dimension dimension = super.calcPreferredSize();
                // Example: a 1000-pixel display with a margin of 20 gives (1000 - 40) * 0.92 =
                // 883.2, which is cast to 883 pixels as the minimum width.
                dimension.setWidth(Math.max(dimension.getWidth(), (int)((Display.getInstance().getDisplayWidth() - margin * 2) * SCREEN_PERCENT)));
                return dimension;
            }
        };
        
        Container center = new Container(new BorderLayout());
        Container info = new Container(BoxLayout.y());
        Container surchargeContainer = new Container(new BorderLayout());
        
        Container gratuityContainer = new Container(new BorderLayout());
        Container subTotalContainer = new Container(new BorderLayout());
        Container sub = new Container(new GridLayout(1, 2));
        
        Label surchargeLabel = new Label(Selnoto.getResourceBundle().getString("SURCHARGE"));
        Label gratuityLabelLeft = new Label(Selnoto.getResourceBundle().getString("GRATUITY"));
        Label subTotalLabel = new Label(Selnoto.getResourceBundle().getString("SUB_TOTAL"));
        Font font = Utilities.font(Configuration.getPaymentDetailFontSize());
        
        center.getAllStyles().setBgColor(0xf7f8fa);
        center.getAllStyles().setBgTransparency(255);
        center.getAllStyles().setPadding(margin * 2, margin * 2, margin * 2, margin * 2);
        
        surcharge.getAllStyles().setFont(font);
        surcharge.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        subTotal.getAllStyles().setFont(font);
        subTotal.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        gratuityLabel.getAllStyles().setFont(font);
        gratuityLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        
        surchargeLabel.getAllStyles().setFont(font);
        surchargeLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR); 
        subTotalLabel.getAllStyles().setFont(font);
        subTotalLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        gratuityLabelLeft.getAllStyles().setFont(font);
        gratuityLabelLeft.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        splitLabel.getAllStyles().setFont(Utilities.font(Configuration.getLargeFontSize() * 1.5f));
        splitLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        splitLabel.getAllStyles().setAlignment(CENTER);
        
        orderName.getAllStyles().setAlignment(CENTER);
        orderName.getAllStyles().setFont(Utilities.font(Configuration.getLargeFontSize() * 1.5f, "MainBold"));
        orderName.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        
        total.getAllStyles().setAlignment(CENTER);
        total.getAllStyles().setFont(Utilities.font(Configuration.getLargeFontSize() * 2.5f, "MainBold"));
        total.getAllStyles().setFgColor(0x01c056);
        
        orderName.setText(orderObj.getName());
        surchargeContainer.add(BorderLayout.WEST, surchargeLabel);
        surchargeContainer.add(BorderLayout.EAST, surcharge);
        subTotalContainer.add(BorderLayout.WEST, subTotalLabel);
        subTotalContainer.add(BorderLayout.EAST, subTotal);
        gratuityContainer.add(BorderLayout.WEST, gratuityLabelLeft);
        gratuityContainer.add(BorderLayout.EAST, gratuityLabel);
        info.addAll(orderName, new Divider());
        // Subtotal and gratuity rows appear only when the order carries a gratuity.
        if (orderObj.getGratuity() > 0L) {
            info.addAll(subTotalContainer, new Divider(), gratuityContainer, new Divider());
        } 
        
        buttonBox.setScrollableY(true);
        buttonBox.setScrollVisible(false);

        // Even-split and partial buttons are offered only when the whole order is being paid, not
        // one order from a split.
        if (splitOrderInfo == null) {
            sub.getAllStyles().setMarginTop(margin);
            sub.addAll(split, amountButton);
            // Item split is added only when the order has more than one selection and no
            // discounts; the grid then grows to three columns and the partial button gets a right
            // margin to keep the gap.
            if (FormManager.getCheckedOutOrder().getSelections().size() > 1 && (FormManager.getCheckedOutOrder().getDiscounts() == null || FormManager.getCheckedOutOrder().getDiscounts().isEmpty())) {
                sub.setLayout(new GridLayout(1, 3));
                amountButton.getAllStyles().setMarginRight(margin / 2);
                sub.add(splitByItem);
            } 
        }

        // The surcharge row is added last in the info list, and only while surcharges are enabled.
        if (Utilities.isSurchargeEnabled()) {
            info.addAll(surchargeContainer, new Divider());
        }
        center.add(BorderLayout.NORTH, info);
        center.add(BorderLayout.CENTER, total);
        center.add(BorderLayout.SOUTH, splitLabel);
        // The back button may not be in buttonBox yet, but it is sized to match the pay button
        // either way.
        setSameSize(pay, back);
        
        // On the split path sub stays empty, so only the pay button shows above any back button.
        buttonBox.addAll(sub, pay);
        
        container.add(BorderLayout.CENTER, center);
        container.add(BorderLayout.SOUTH, buttonBox);

        container.getAllStyles().setMargin(margin, margin, margin, margin);
        return container;
    }
        
    private com.selnoto.one.ui.Order getOrder() {
        // The same minimum width is passed to the order view and enforced again in
        // calcPreferredSize, so it matches the summary panel.
        com.selnoto.one.ui.Order order = new com.selnoto.one.ui.Order((int)((Display.getInstance().getDisplayWidth() - margin * 2) *  SCREEN_PERCENT), orderObj) {
            @Override
            protected Dimension calcPreferredSize() {
                Dimension dimension = super.calcPreferredSize();
                dimension.setWidth(Math.max(dimension.getWidth(), (int)((Display.getInstance().getDisplayWidth() - CustomerPayment.this.margin * 2) *  SCREEN_PERCENT)));
                return dimension;
            }
        };
        // The order is read-only here, so the view button is removed and table rows cannot be
        // selected.
        order.removeViewButton();
        order.getTable().setSelectable(false);
        order.getAllStyles().setMargin(margin, margin, margin, margin);
        return order;
    }
    
    private void createPaymentInfo() {
        NewPaymentInfo paymentInfoObj = new NewPaymentInfo();
        // Credit is the default type. It is sent to the server, and if the reply is a
        // NewPaymentInfo that reply replaces the default; on any other reply or an exception the
        // local object is kept.
        paymentInfoObj.setType(Payment.PAYMENT_CREDIT);
        try {
            Mappable rm = FormManager.WSSERVICE.postRequest("/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/paymentType", paymentInfoObj).getMappable();
            if (rm instanceof NewPaymentInfo) {
                paymentInfoObj = (NewPaymentInfo)rm;
            }

        } catch(Exception e) {
            Log.e(e);
        }
        // What is left to pay, apart from gratuity: paid includes gratuity (see updateOrderObj),
        // so adding gratuityPaid back leaves it out. Example: subtotal 4000, tax 400, paid 1000
        // including 300 gratuity gives 4000 + 400 - 1000 + 300 = 3700.
        paymentInfoObj.setSubTotal(orderObj.getSubTotal() + orderObj.getTax() - orderObj.getPaid() + orderObj.getGratuityPaid());
        // Unpaid gratuity, floored at zero; with gratuity 300 and gratuityPaid 300 it is 0.
        paymentInfoObj.setGratuity(Math.max(0L, orderObj.getGratuity() - orderObj.getGratuityPaid()));
        updatePaymentInfo(paymentInfoObj);
    }
    
    public void updatePaymentInfo(NewPaymentInfo paymentInfoObj) {
        // The surcharge is computed from the subtotal alone, before gratuity and tip are added.
        paymentInfoObj.setSurcharge(Payment.calculateSurcharge(Manager.getStore(), paymentInfoObj.getSubTotal()));
        
        // Example: subtotal 3700, final surcharge 0, gratuity 0 and tip 500 give tendered 4200.
        long newTendered = paymentInfoObj.getSubTotal() + paymentInfoObj.getFinalSurcharge() + paymentInfoObj.getGratuity() + paymentInfoObj.getTip(); 
        
        paymentInfoObj.setTendered(newTendered);
        surcharge.setText(Utilities.formatCurrency(paymentInfoObj.getFinalSurcharge()));
        subTotal.setText(Utilities.formatCurrency(paymentInfoObj.getSubTotal()));
        gratuityLabel.setText(Utilities.formatCurrency(paymentInfoObj.getGratuity()));
        total.setText(Utilities.formatCurrency(paymentInfoObj.getTendered()));
        pay.setText(Selnoto.getResourceBundle().getString("PAY_IN_FULL").toUpperCase() + " " + this.total.getText());                
        // A tendered amount of zero or less disables paying.
        if (paymentInfoObj.getTendered() <= 0L) {
            pay.setEnabled(false);
        } else {
            pay.setEnabled(true);
        }
        // The label shows only when both split fields are set. Example: splitTotal 4 with split 4
        // reads payment 1 of 4, and split 1 reads 4 of 4, so split counts the payments still to
        // make.
        if (paymentInfoObj.getSplitTotal() == null || paymentInfoObj.getSplit() == null) {
            splitLabel.setHidden(true);
        } else {
            splitLabel.setText(Selnoto.getResourceBundle().getString("PAYMENT_X_OF_Y", new String[] { Integer.toString(paymentInfoObj.getSplitTotal() - paymentInfoObj.getSplit() + 1), Integer.toString(paymentInfoObj.getSplitTotal())} ));
            splitLabel.setHidden(false);
        } 
        newPaymentInfo = paymentInfoObj;
    }
    
    
    public boolean process()  {
        boolean ret = false;

        // A null from the tip screen means nothing is sent and false is returned.
        NewPaymentInfo paymentInfoObj = CustomerTip.show(newPaymentInfo);
        if (paymentInfoObj != null) {
            
            // Only on the split path, and only while the first split order still has a balance, is
            // the split sent before the sale; if the server returns an Order it becomes the
            // checked-out order and is attached to the payment.
            if (splitOrderInfo != null && !splitOrderInfo.getOrders().isEmpty() && splitOrderInfo.getOrders().get(0).getBalanceDue() > 0) {
                splitOrderInfo.setFinalOrderIndex(1);
                originalRemoteId = FormManager.getCheckedOutOrder().getRemoteId();
                               
                try {
                    Mappable result = FormManager.WSSERVICE.postRequest("/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/split/send", splitOrderInfo).getMappable();
                    if (result instanceof Order) {
                        FormManager.setOrder((Order)result);
                        orderObj = FormManager.getCheckedOutOrder();
                        paymentInfoObj.setOrder(orderObj);
                    } 
                        
                } catch (Exception e) {
                    Log.e(e);
                }
            } 
            List<Mappable> request = new ArrayList<>();
            paymentInfoObj.setShowPayment(true);
            request.add(paymentInfoObj);
        
            // Order-change handling is turned off for the length of the sale and turned back on in
            // finally, even when the request throws.
            FormManager.setHandleOrderChange(false);
            try {
                // The timeout comes from PAYMENT_TRANSACTION_TIMEOUT and defaults to 30000 when
                // that parameter is not set.
                ResponseEventMessage rm = FormManager.WSSERVICE.postRequest("/ui/payment/sale", Configuration.getIntegerParam("PAYMENT_TRANSACTION_TIMEOUT", 30000), false, request);
                Utilities.handlePrint(rm, FormManager.getCheckedOutOrder().getRemoteId(), true);

                // Each item in the response is handled on its own: a Status drives the outcome,
                // and a NewPaymentInfo refreshes the screen.
                for(Mappable o : rm.getMappables()) {
                    if (o instanceof Status) {
                        Status status = (Status) o;
                        if (status.isSuccess()) {
                            // An approval message shows a notification. If an email manager exists
                            // and the store's EMAIL_CUSTOMER_RECEIPT parameter is true, the
                            // receipt email screen is offered too.
                            if (status.getMessage() != null) {
                                new Notification(Selnoto.getResourceBundle().getString("PAYMENT_APPROVED"), status.getMessage(), Configuration.getPaymentModalFontSize()).show();
                                if (Manager.getEmailManager() != null && Boolean.parseBoolean(Manager.getStore().getParam("EMAIL_CUSTOMER_RECEIPT"))) {
                                    new CustomerPaymentEmail().show(95, true);
                                }
                                
                            } 
                            if (status.getStatus() instanceof Order) {
                                FormManager.setOrder((Order)status.getStatus());
                                // The balance checked here is on orderObj, which setOrder does not
                                // reassign; if it is still owed, this payment is applied to it
                                // locally first.
                                if (orderObj.getBalanceDue() > 0L) {
                                    updateOrderObj();
                                }
                                if (orderObj.getBalanceDue() <= 0L) {
                                    // Once nothing is owed, the split path checks the original
                                    // order out again and returns to the split screen with
                                    // splitNum, while the whole-order path shows the done screen.
                                    if (splitOrderInfo != null && originalRemoteId != null) {
                                        if (FormManager.checkOutOrder(originalRemoteId)) {
                                            FormManager.show(new CustomerSplitOrder(splitNum));
                                        }
                                    } else {
                                        FormManager.show(new CustomerDone(rm, orderObj.getRemoteId()));
                                    }
                                }
                            } else {
                                // A successful Status with no Order moves on straight away, by the
                                // same choice as above.
                                if (splitOrderInfo != null && originalRemoteId != null) {
                                    if (FormManager.checkOutOrder(originalRemoteId)) {
                                        FormManager.show(new CustomerSplitOrder(splitNum));
                                    }
                                } else {
                                    FormManager.show(new CustomerDone(rm, orderObj.getRemoteId()));
                                }
                            }
                            ret = true;
                        } else {
                            if (status.getStatus() != null && status.getStatus() instanceof MappableMap) {
                                Map<String, Object> map = ((MappableMap)status.getStatus()).getMap();
                                if (map.get("promptForApproval") != null) {
                                    // Asks for an approval code of exactly six characters. If one
                                    // is entered, process runs again from the tip prompt; if the
                                    // prompt returns null, nothing is retried. The inner call's
                                    // result is not used and this call still returns false.
                                    String approval = Utilities.getText(Selnoto.getResourceBundle().getString("APPROVAL_CODE"), "", 6, 6, false, false);
                                    if (approval != null) {
                                        paymentInfoObj.setApproval(approval);
                                        process();    
                                    }
                                } else if (map.get("promptForAvsZipOnly") != null) {
                                    // A missing zip becomes an empty string, so the sale is
                                    // retried even when the prompt returns null.
                                    String avsZip = Utilities.getText(Selnoto.getResourceBundle().getString("ENTER_ZIP"), "", 0, 25, false, false);
                                    if (avsZip == null) {
                                        avsZip = "";
                                    }
                                    paymentInfoObj.setAvsZipOnly(avsZip);    
                                    process();    
                                } 
                            }
                        }
                    } else if (o instanceof NewPaymentInfo) {
                        // A returned NewPaymentInfo becomes the screen's state, and updateSplit
                        // then refreshes it from the server.
                        paymentInfoObj = (NewPaymentInfo)o;
                        updatePaymentInfo(paymentInfoObj);
                        updateSplit();
                        ret = true;
                    }
                }
            } catch (Exception ex) {
                Log.e(ex);
            } finally {
                FormManager.setHandleOrderChange(true);
            }
        }
        return ret;
    }
    
    private void pay() {
        process();
    }

    private void split () {
        // Asks for the number of checks, with 2 as the default; the suffix function labels the
        // number as the user types.
        Long nChecks = Numpad.getNumberWithSuffix(Selnoto.getResourceBundle().getString("EVEN_SPLIT"), 2L, 1, 2, (final String current) -> getSplitSuffix(current), 4);
        // Only two or more checks start a split. Setting split equal to splitTotal makes the label
        // read payment 1 of n.
        if (nChecks != null && nChecks > 1) {
            newPaymentInfo.setSplitTotal(nChecks.intValue());
            newPaymentInfo.setSplit(nChecks.intValue());
            updateSplit();
            process();
        }        
    }

    private String getSplitSuffix(String current) {
        // Empty input gives no suffix, 1 gives the singular CHECK text, and any other number gives
        // CHECKS.
        return !current.isEmpty() ? Long.parseLong(current) == 1 ? " " + Selnoto.getResourceBundle().getString("CHECK") : " " + Selnoto.getResourceBundle().getString("CHECKS") : "";
    }
        
    private void amount() {
        // The inline partial-amount prompt is used only when there is no surcharge and no
        // gratuity; otherwise the separate CustomerPayAmount screen handles it.
        if (!Utilities.isSurchargeEnabled() && orderObj.getGratuity() <= 0) {
            Long amount = Numpad.getAmount(Selnoto.getResourceBundle().getString("PARTIAL_AMOUNT"), orderObj.getBalanceDue());
            // Asks again until the amount is above zero and at most the balance due, or the prompt
            // returns null. Example: with a balance of 5000, 6000 is asked again and 2000 is
            // accepted.
            while (amount != null && (amount <= 0 || amount > orderObj.getBalanceDue())) {
                amount = Numpad.getAmount(Selnoto.getResourceBundle().getString("PARTIAL_AMOUNT"), orderObj.getBalanceDue());
            }
            if (amount != null) {
                newPaymentInfo.setSubTotal(amount);
                updatePaymentInfo(newPaymentInfo);
                revalidate();
                process();
                // After the sale attempt the subtotal goes back to the full remaining amount,
                // worked out as in createPaymentInfo, so the screen again offers payment in full.
                newPaymentInfo.setSubTotal(orderObj.getSubTotal() + orderObj.getTax() - orderObj.getPaid() + orderObj.getGratuityPaid());
                updatePaymentInfo(newPaymentInfo);
                revalidate();
            }
        } else {
            FormManager.show(new CustomerPayAmount());
        }
    }
    
    /**
     * Applies the payment just made to this screen's copy of the order. gratuityPaid is updated
     * first, and paid adds this payment's gratuity. Example: gratuityPaid 0 with 300 gratuity
     * and 4400 subtotal paid gives gratuityPaid 300 and paid increased by 4700.
     */
    private void updateOrderObj() {
        orderObj.setGratuityPaid(orderObj.getGratuityPaid() + newPaymentInfo.getGratuity());
        orderObj.setPaid(orderObj.getPaid() + newPaymentInfo.getSubTotal() + newPaymentInfo.getGratuity());
        // Example: subtotal 4000, gratuity 300, tax 400 and paid 4700 give a balance of 0.
        orderObj.setBalanceDue((orderObj.getSubTotal() + orderObj.getGratuity()) + orderObj.getTax() - orderObj.getPaid());
    }
    
    private void updateSplit() {
        try {
            // Sends the current payment details, including any split counts, to the server and
            // takes the server's version as the new state.
            Mappable result = FormManager.WSSERVICE.postRequest("/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/paymentType", newPaymentInfo).getMappable();
            if (result instanceof NewPaymentInfo) {
                newPaymentInfo = (NewPaymentInfo)result;
                // The server's split-disabled flag turns the even-split, partial and item-split
                // buttons on or off together.
                split.setEnabled(!newPaymentInfo.isSplitDisabled());
                amountButton.setEnabled(!newPaymentInfo.isSplitDisabled());
                splitByItem.setEnabled(!newPaymentInfo.isSplitDisabled());
                updatePaymentInfo(newPaymentInfo);
                // The contains check keeps repeated refreshes from adding the back button more
                // than once.
                if (!buttonBox.contains(back)) {
                    buttonBox.add(back);
                }
                revalidate();
            }
        } catch (Exception ex) {
            Log.e(ex);
        }        
    }
    
    private void exit() {
        // Leaving needs a successful keypad authentication. The payments list is shown if the
        // order already has payments, and the order screen otherwise.
        if (AuthKeypad.authenticate() != null) {
            if (FormManager.getCheckedOutOrder().getPaymentCount() > 0) {
                FormManager.show(new PaymentsScreen());
            } else {
                FormManager.show(new OrderScreen());
            }
        }        
    }
    
}
