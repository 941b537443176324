/*
 * Builds a scrollable customer-facing summary that shows, for each order passed in, a card with
 * its totals and balance, followed by one card for each payment already recorded on it. Payment
 * cards come from a paymentInfo request to FormManager.WSSERVICE, made only for orders with at
 * least one payment. Order-change handling in FormManager is switched off for each request and
 * switched back on in a finally block. The list and a blank done button share a LayeredLayout;
 * tapping the button asks for keypad authentication before leaving to PaymentsScreen or
 * OrderScreen. Cards with a positive balance get view, split and pay buttons, and split opens a
 * modal offering even, partial and item splits.
 */
package com.selnoto.one.ui.mobile;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.layouts.GridLayout;
import com.codename1.ui.layouts.LayeredLayout;
import com.codename1.ui.plaf.Style;
import com.selnoto.db.Mappable;
import com.selnoto.one.ui.AuthKeypad;
import com.selnoto.one.ui.Divider;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Modal;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.PlainButton;
import com.selnoto.one.ui.VButtonBar;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.Payment;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.OrderPaymentInfo;
import com.selnoto.touchscreen.ui.PaymentInfo;

import java.util.ArrayList;

/**
 * Uses a LayeredLayout (set in the constructor) so the scrolling list and the done button share
 * the same area, with the later-added button stacked above the list.
 */
public class CustomerPaymentOverview extends com.codename1.ui.Container {

    /**
     * One spacing value read once per instance and reused for the padding, margins and grid gaps
     * of every card this class builds.
     */
    private final int margin = Utilities.getMargin();

    private final Font orderNameFont = Utilities.font(Configuration.getLargeFontSize() * 1.5F, "MainBold");
    private final Font totalFont = Utilities.font(Configuration.getLargeFontSize() * 2.5F, "MainBold");
    private final Font paymentNameFont = Utilities.font(Configuration.getLargeFontSize(), "MainBold");
    private final Font paymentTotalFont = Utilities.font(Configuration.getLargeFontSize() * 1.5F, "MainBold");

    /**
     * Shared by every label-and-value row in both order and payment cards, so changing the detail
     * size resizes all rows together.
     */
    private final Font font = Utilities.font(Configuration.getPaymentDetailFontSize());

    /**
     * Keeps the same list reference the caller passed; the list is not copied.
     */
    private final ArrayList<Order> orderObjs;

    /**
     * Builds the whole view eagerly, including one web-service request per order that has
     * payments, so the cost of construction grows with the number of such orders.
     */
    public CustomerPaymentOverview(ArrayList<Order> orderObjs) {
        super(new LayeredLayout());

        Container orderContainer = new Container(BoxLayout.y());
        PlainButton doneButton = new PlainButton();

        // Padding is 5% of the display width on every side; a 1080 px wide display gives 54 on
        // each side.
        int doneButtonMargin = Math.round(Display.getInstance().getDisplayWidth() * 0.05F);

        // Keeps the layered content inside the device's safe area.
        setSafeArea(true);

        // The list scrolls vertically with its scrollbar hidden, so long lists of orders and
        // payments stay reachable.
        orderContainer.getAllStyles().setPadding(margin, margin, margin, margin);
        orderContainer.setScrollableY(true);
        orderContainer.setScrollVisible(false);

        // The done button only calls exit(); any navigation happens there, after authentication.
        doneButton.addActionListener((evt) -> {
            exit();
        });

        doneButton.getAllStyles().setPadding(doneButtonMargin, doneButtonMargin, doneButtonMargin, doneButtonMargin);
        // Marks the padding values as pixels, matching how they were computed from the display
        // width in pixels.
        doneButton.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        // The button has no text or icon, so this keeps it laid out and tappable instead of
        // collapsing when blank.
        doneButton.setShowEvenIfBlank(true);

        // Each order card is added immediately before that order's payment cards, so payments
        // appear directly under the order they belong to, in list order.
        for (Order order : orderObjs) {
            orderContainer.add(getOrderContainer(order));

            // Orders with no payments skip the request entirely and show only their own card.
            if (order.getPaymentCount() > 0) {
                // Order-change handling is turned off only for the duration of the request; the
                // finally block turns it back on even when the request or the cast fails.
                FormManager.setHandleOrderChange(false);

                try {
                    // The request path embeds the order's remote id, giving
                    // /ui/order/{remoteId}/paymentInfo.
                    Mappable paymentInfoMappable = FormManager.WSSERVICE.getRequest("/ui/order/" + order.getRemoteId() + "/paymentInfo").getMappable();

                    // Any other response type is turned into an exception so it takes the same
                    // logging path as a failed request.
                    if (paymentInfoMappable instanceof OrderPaymentInfo) {
                        OrderPaymentInfo orderPaymentInfo = (OrderPaymentInfo) paymentInfoMappable;

                        for (PaymentInfo paymentInfo : orderPaymentInfo.getPayments()) {
                            orderContainer.add(getPaymentContainer(paymentInfo));
                        }
                    } else {
                        throw new Exception("Mappable not instance of OrderPaymentInfo");
                    }
                } catch (Exception e) {
                    // A failure is logged and that order's remaining payments are skipped, but the
                    // loop carries on with the next order; payment cards added before the failure
                    // stay in place.
                    Log.e(e);
                } finally {
                    FormManager.setHandleOrderChange(true);
                }
            }
        }

        // Adding the list first and the flow-wrapped button second puts the button above the list
        // in the layered stack, at its preferred size instead of stretched over the screen.
        addAll(orderContainer, FlowLayout.encloseIn(doneButton));

        // Assigned only after the view is built.
        this.orderObjs = orderObjs;
    }

    /**
     * Returns a BorderLayout card whose center holds the name, totals grid, optional surcharge row
     * and balance line, and whose south holds the action buttons when a balance is due.
     */
    private Container getOrderContainer(Order order) {
        Container orderContainer = new Container(new BorderLayout());
        Container detailsContainer = new Container(BoxLayout.y());

        Label nameLabel = new Label(order.getName());
        Label totalLabel = new Label();

        // Bottom padding separates this card from the next card in the list.
        orderContainer.getAllStyles().setPaddingBottom(margin);

        detailsContainer.getAllStyles().setPadding(margin, margin, margin, margin);
        detailsContainer.getAllStyles().setBgColor(0xf7f8fa);
        detailsContainer.getAllStyles().setBgTransparency(255);

        nameLabel.getAllStyles().setAlignment(Component.CENTER);
        nameLabel.getAllStyles().setFont(orderNameFont);
        nameLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);

        totalLabel.getAllStyles().setAlignment(Component.CENTER);
        totalLabel.getAllStyles().setFont(totalFont);
        // The balance line gets one color when the balance due is positive and another when it is
        // zero or negative.
        totalLabel.getAllStyles().setFgColor(order.getBalanceDue() > 0 ? 0xd5305a : 0x01c056);

        // The surcharge is derived from the store and the order total and is used only for display
        // below; it is not part of any order field shown in the grid.
        long surcharge = Payment.calculateSurcharge(Manager.getStore(), order.getTotal());

        // Rows are split between two vertical columns placed in a two-column grid, with a centered
        // divider layered beneath the grid.
        Container totalsContainer = new Container(new LayeredLayout());
        Container totalsLeftContainer = new Container(BoxLayout.y());
        Container totalsRightContainer = new Container(BoxLayout.y());
        Container totalsSubTotalContainer = new Container(new BorderLayout());
        Container totalsDiscountContainer = new Container(new BorderLayout());
        Container totalsTipContainer = new Container(new BorderLayout());
        Container totalsGratuityContainer = new Container(new BorderLayout());
        Container totalsGratuityPaidContainer = new Container(new BorderLayout());
        Container totalsTaxContainer = new Container(new BorderLayout());
        Container totalsPaidContainer = new Container(new BorderLayout());
        Container totalsTotalContainer = new Container(new BorderLayout());
        Divider totalDivider = new Divider(true);
        Label subTotalLabel = new Label(Selnoto.getResourceBundle().getString("SUB_TOTAL"));
        Label discountLabel = new Label(Selnoto.getResourceBundle().getString("DISCOUNT"));
        Label tipLabel = new Label(Selnoto.getResourceBundle().getString("TIP"));
        Label gratuityLabel = new Label(Selnoto.getResourceBundle().getString("GRATUITY"));
        Label gratuityPaidLabel = new Label(Selnoto.getResourceBundle().getString("GRATUITY_PAID"));
        Label taxLabel = new Label(Selnoto.getResourceBundle().getString("TAX"));
        Label paidLabel = new Label(Selnoto.getResourceBundle().getString("AMOUNT_PAID_SHORT"));
        Label totalLabel2 = new Label(Selnoto.getResourceBundle().getString("TOTAL").toUpperCase());

        Label subTotalValueLabel = new Label(Utilities.formatCurrency(Long.valueOf(order.getSubTotal())));
        Label discountValueLabel = new Label(Utilities.formatCurrency(Long.valueOf(order.getDiscount())));
        Label tipValueLabel = new Label(Utilities.formatCurrency(Long.valueOf(order.getTip())));
        Label gratuityValueLabel = new Label(Utilities.formatCurrency(Long.valueOf(order.getGratuity())));
        Label gratuityPaidValueLabel = new Label(Utilities.formatCurrency(Long.valueOf(order.getGratuityPaid())));
        Label taxValueLabel = new Label(Utilities.formatCurrency(Long.valueOf(order.getTax())));
        Label paidValueLabel = new Label(Utilities.formatCurrency(Long.valueOf(order.getPaid())));
        Label totalValueLabel = new Label(Utilities.formatCurrency(Long.valueOf(order.getTotal())));

        subTotalLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        discountLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        tipLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        gratuityLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        gratuityPaidLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        taxLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        paidLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        totalLabel2.getAllStyles().setFgColor(0x48c0b9);
        subTotalValueLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        discountValueLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        tipValueLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        gratuityValueLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        gratuityPaidValueLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        taxValueLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        paidValueLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        totalValueLabel.getAllStyles().setFgColor(0x48c0b9);

        subTotalValueLabel.getAllStyles().setFont(font);
        discountValueLabel.getAllStyles().setFont(font);
        tipValueLabel.getAllStyles().setFont(font);
        gratuityValueLabel.getAllStyles().setFont(font);
        gratuityPaidValueLabel.getAllStyles().setFont(font);
        taxValueLabel.getAllStyles().setFont(font);
        paidValueLabel.getAllStyles().setFont(font);
        totalValueLabel.getAllStyles().setFont(font);

        subTotalLabel.getAllStyles().setFont(font);
        discountLabel.getAllStyles().setFont(font);
        tipLabel.getAllStyles().setFont(font);
        gratuityLabel.getAllStyles().setFont(font);
        gratuityPaidLabel.getAllStyles().setFont(font);
        taxLabel.getAllStyles().setFont(font);
        paidLabel.getAllStyles().setFont(font);
        totalLabel2.getAllStyles().setFont(font);

        // The divider is added first so the grid, added second, is stacked above it.
        totalsContainer.addAll(BoxLayout.encloseXCenter(totalDivider), GridLayout.encloseIn(2, totalsLeftContainer, totalsRightContainer));
        // Each column keeps twice the margin away from the center, leaving a gap around the
        // centered divider.
        totalsLeftContainer.getAllStyles().setMarginRight(margin * 2);
        totalsRightContainer.getAllStyles().setMarginLeft(margin * 2);

        // Rows alternate between columns: subtotal and tip on the left, discount and tax on the
        // right, each followed by its own divider.
        totalsLeftContainer.add(totalsSubTotalContainer);
        totalsLeftContainer.add(new Divider());
        totalsRightContainer.add(totalsDiscountContainer);
        totalsRightContainer.add(new Divider());
        totalsLeftContainer.add(totalsTipContainer);
        totalsLeftContainer.add(new Divider());
        totalsRightContainer.add(totalsTaxContainer);
        totalsRightContainer.add(new Divider());

        // Boolean.parseBoolean gives false for a missing parameter or any text other than "true"
        // in any case, so gratuity rows appear only when the store parameter is explicitly true.
        if (Boolean.parseBoolean(Manager.getStore().getParam("MODULE_GRATUITY"))) {
            // With gratuity enabled, the left column adds gratuity and gratuity paid while the
            // right column adds total and paid, keeping both columns at four rows.
            totalsLeftContainer.addAll(totalsGratuityContainer, new Divider());
            totalsLeftContainer.add(totalsGratuityPaidContainer);
            totalsRightContainer.addAll(totalsTotalContainer, new Divider());
            totalsRightContainer.add(totalsPaidContainer);
        } else {
            // Without gratuity, the total goes left and paid goes right, and the gratuity rows are
            // built but never added.
            totalsLeftContainer.add(totalsTotalContainer);
            totalsRightContainer.add(totalsPaidContainer);
        }

        // Rows can be filled after being placed in the columns because the columns hold references
        // to these same containers.
        totalsSubTotalContainer.add(BorderLayout.WEST, subTotalLabel);
        totalsSubTotalContainer.add(BorderLayout.EAST, subTotalValueLabel);
        totalsDiscountContainer.add(BorderLayout.WEST, discountLabel);
        totalsDiscountContainer.add(BorderLayout.EAST, discountValueLabel);
        totalsTipContainer.add(BorderLayout.WEST, tipLabel);
        totalsTipContainer.add(BorderLayout.EAST, tipValueLabel);
        totalsTaxContainer.add(BorderLayout.WEST, taxLabel);
        totalsTaxContainer.add(BorderLayout.EAST, taxValueLabel);
        totalsPaidContainer.add(BorderLayout.WEST, paidLabel);
        totalsPaidContainer.add(BorderLayout.EAST, paidValueLabel);
        totalsGratuityContainer.add(BorderLayout.WEST, gratuityLabel);
        totalsGratuityContainer.add(BorderLayout.EAST, gratuityValueLabel);
        totalsGratuityPaidContainer.add(BorderLayout.WEST, gratuityPaidLabel);
        totalsGratuityPaidContainer.add(BorderLayout.EAST, gratuityPaidValueLabel);
        totalsTotalContainer.add(BorderLayout.WEST, totalLabel2);
        totalsTotalContainer.add(BorderLayout.EAST, totalValueLabel);

        // Details stack top to bottom as name, divider, totals grid, divider, then the optional
        // surcharge row and finally the balance line.
        detailsContainer.addAll(nameLabel, new Divider(), totalsContainer, new Divider());

        if (surcharge > 0) {
            Container surchargeContainer = new Container(new BorderLayout());
            Label surchargeLabel = new Label(Selnoto.getResourceBundle().getString("SURCHARGE"));
            Label surchargeValueLabel = new Label(Utilities.formatCurrency(Long.valueOf(surcharge)));

            surchargeLabel.getAllStyles().setFont(font);
            surchargeLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            surchargeLabel.setEndsWith3Points(true);
            surchargeValueLabel.getAllStyles().setFont(font);
            surchargeValueLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            surchargeValueLabel.setEndsWith3Points(true);

            surchargeContainer.add(BorderLayout.WEST, surchargeLabel);
            surchargeContainer.add(BorderLayout.EAST, surchargeValueLabel);

            // The surcharge row is placed after the second divider and before the balance line.
            detailsContainer.addAll(surchargeContainer);

            // With a surcharge, a positive balance shows the balance plus the surcharge as due. A
            // balance of 0 with a surcharge of 50 still shows the paid-in-full text.
            totalLabel.setText(order.getBalanceDue() > 0 ? Utilities.formatCurrency(order.getBalanceDue() + surcharge) + " Due" : Selnoto.getResourceBundle().getString("PAID_IN_FULL"));
        } else {
            // Without a surcharge, a balance of 1250 is shown as Utilities.formatCurrency(1250)
            // followed by " Due"; zero or a negative balance shows the paid-in-full text.
            totalLabel.setText(order.getBalanceDue() > 0 ? Utilities.formatCurrency(Long.valueOf(order.getBalanceDue())) + " Due" : Selnoto.getResourceBundle().getString("PAID_IN_FULL"));        
        }
        
        detailsContainer.add(totalLabel);

        orderContainer.add(BorderLayout.CENTER, detailsContainer);

        // Uses the same positive-balance test as the balance color, so only cards with money owed
        // offer actions.
        if (order.getBalanceDue() > 0) {
            // A one-row, three-column grid gives the view, split and pay buttons equal widths.
            Container buttonContainer = new Container(new GridLayout(1, 3));
            SelnotoButton viewButton = new SelnotoButton.Builder()
                    .addActionListener((evt) -> {
                        view(order);
                    })
                    .setTextPosition(Label.BOTTOM)
                    .setIconScalar(2.0f)
                    .setText(Selnoto.getResourceBundle().getString("VIEW").toUpperCase())
                    .setIcon("view")
                    .setMargin(margin, 0, 0, margin / 2)
                    .build();

            SelnotoButton splitButton = new SelnotoButton.Builder()
                    .addActionListener((evt) -> {
                        // Opens the split-options modal for this specific order, captured by the
                        // lambda.
                        split(order);
                    })
                    .setTextPosition(Label.BOTTOM)
                    .setIconScalar(2.0f)
                    .setText(Selnoto.getResourceBundle().getString("SPLIT").toUpperCase())
                    .setIcon("split")
                    .setMargin(margin, 0, margin / 2, margin / 2)
                    .build();

            SelnotoButton payButton = new SelnotoButton.Builder()
                    .addActionListener((evt) -> {
                        pay(order);
                    })
                    .setTextPosition(Label.BOTTOM)
                    .setIconScalar(2.0f)
                    .setBgColor(0x48c0b9)
                    .setText(Selnoto.getResourceBundle().getString("PAY_IN_FULL").toUpperCase())
                    .setIcon("pay")
                    .setMargin(margin, 0, margin / 2, 0)
                    .build();

            buttonContainer.addAll(viewButton, splitButton, payButton);

            orderContainer.add(BorderLayout.SOUTH, buttonContainer);
        }

        return orderContainer;
    }

    /**
     * Returns a card for one recorded payment; the amount shown as paid is subtotal + gratuity +
     * tip + surcharge, so 2000 + 0 + 300 + 50 displays Utilities.formatCurrency(2350) followed by
     * " Paid".
     */
    private Container getPaymentContainer(PaymentInfo paymentInfo) {
        long total = paymentInfo.getSubTotal() + paymentInfo.getGratuity() + paymentInfo.getTip() + paymentInfo.getSurcharge();

        Container paymentDetailsContainer = new Container(BoxLayout.y());

        Label nameLabel = new Label(paymentInfo.getName());
        Label totalLabel = new Label(Utilities.formatCurrency(Long.valueOf(total)) + " Paid");

        // Width left after removing one margin from each side of the display.
        int marginRight = (Display.getInstance().getDisplayWidth() - (margin * 2));

        // The third argument of setMargin is the left margin, so the card is pushed right by half
        // of that width; with a 1080 wide display and a margin of 20 the left margin is 520.
        paymentDetailsContainer.getAllStyles().setMargin(0.0f, margin, marginRight * 0.5f, 0.0f);
        paymentDetailsContainer.getAllStyles().setPadding(margin, margin, margin, margin);
        paymentDetailsContainer.getAllStyles().setBgColor(0xf7f8fa);
        paymentDetailsContainer.getAllStyles().setBgTransparency(255);

        nameLabel.getAllStyles().setAlignment(Component.CENTER);
        nameLabel.getAllStyles().setFont(paymentNameFont);
        nameLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        // Long payment names are cut with an ellipsis instead of wrapping.
        nameLabel.setEndsWith3Points(true);

        totalLabel.getAllStyles().setAlignment(Component.CENTER);
        totalLabel.getAllStyles().setFont(paymentTotalFont);
        totalLabel.getAllStyles().setFgColor(0x01c056);

        paymentDetailsContainer.addAll(nameLabel, new Divider());

        // The breakdown appears only when gratuity, tip and surcharge sum to more than zero; a
        // payment of subtotal alone shows just its name and paid total.
        if (paymentInfo.getSubTotal() < total) {
            Container subTotalContainer = new Container(new BorderLayout());
            Label subTotalLabel = new Label(Selnoto.getResourceBundle().getString("SUB_TOTAL"));
            Label subTotalValueLabel = new Label(Utilities.formatCurrency(Long.valueOf(paymentInfo.getSubTotal())));

            subTotalLabel.getAllStyles().setFont(font);
            subTotalLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            subTotalLabel.setEndsWith3Points(true);
            subTotalValueLabel.getAllStyles().setFont(font);
            subTotalValueLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            subTotalValueLabel.setEndsWith3Points(true);

            subTotalContainer.add(BorderLayout.WEST, subTotalLabel);
            subTotalContainer.add(BorderLayout.EAST, subTotalValueLabel);

            paymentDetailsContainer.addAll(subTotalContainer, new Divider());

            // Each extra row is added only when its own amount is positive, in the fixed order
            // gratuity, tip, surcharge, so a payment with only a tip shows subtotal and tip rows.
            if (paymentInfo.getGratuity() > 0) {
                Container paymentComponentContainer = new Container(new BorderLayout());
                Label paymentLabel = new Label(Selnoto.getResourceBundle().getString("GRATUITY"));
                Label paymentValueLabel = new Label(Utilities.formatCurrency(Long.valueOf(paymentInfo.getGratuity())));

                paymentLabel.getAllStyles().setFont(font);
                paymentLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                paymentLabel.setEndsWith3Points(true);
                paymentValueLabel.getAllStyles().setFont(font);
                paymentValueLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                paymentValueLabel.setEndsWith3Points(true);

                paymentComponentContainer.add(BorderLayout.WEST, paymentLabel);
                paymentComponentContainer.add(BorderLayout.EAST, paymentValueLabel);

                paymentDetailsContainer.addAll(paymentComponentContainer, new Divider());
            }

            if (paymentInfo.getTip() > 0) {
                Container paymentComponentContainer = new Container(new BorderLayout());
                Label paymentLabel = new Label(Selnoto.getResourceBundle().getString("TIP"));
                Label paymentValueLabel = new Label(Utilities.formatCurrency(Long.valueOf(paymentInfo.getTip())));

                paymentLabel.getAllStyles().setFont(font);
                paymentLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                paymentLabel.setEndsWith3Points(true);
                paymentValueLabel.getAllStyles().setFont(font);
                paymentValueLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                paymentValueLabel.setEndsWith3Points(true);

                paymentComponentContainer.add(BorderLayout.WEST, paymentLabel);
                paymentComponentContainer.add(BorderLayout.EAST, paymentValueLabel);

                paymentDetailsContainer.addAll(paymentComponentContainer, new Divider());
            }

            if (paymentInfo.getSurcharge() > 0) {
                Container paymentComponentContainer = new Container(new BorderLayout());
                Label paymentLabel = new Label(Selnoto.getResourceBundle().getString("SURCHARGE"));
                Label paymentValueLabel = new Label(Utilities.formatCurrency(Long.valueOf(paymentInfo.getSurcharge())));

                paymentLabel.getAllStyles().setFont(font);
                paymentLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                paymentLabel.setEndsWith3Points(true);
                paymentValueLabel.getAllStyles().setFont(font);
                paymentValueLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                paymentValueLabel.setEndsWith3Points(true);

                paymentComponentContainer.add(BorderLayout.WEST, paymentLabel);
                paymentComponentContainer.add(BorderLayout.EAST, paymentValueLabel);

                paymentDetailsContainer.addAll(paymentComponentContainer, new Divider());
            }
        }


        // The paid total is always the last line of the card, after any breakdown rows.
        paymentDetailsContainer.add(totalLabel);

        return paymentDetailsContainer;
    }

    /**
     * Navigation happens only when AuthKeypad.authenticate() returns non-null; any other result
     * leaves this screen showing.
     */
    private void exit() {
        if (AuthKeypad.authenticate() != null) {
            // The target depends on the order currently checked out in FormManager, not on the
            // orders listed here: one with payments leads to PaymentsScreen, otherwise to
            // OrderScreen.
            if (FormManager.getCheckedOutOrder().getPaymentCount() > 0) {
                FormManager.show(new PaymentsScreen());
            } else {
                FormManager.show(new OrderScreen());
            }
        }
    }

    private void view(Order order) {
    }

    /**
     * Shows a modal titled with the order name that offers even, partial and item splits, each
     * routed back to a method here with the same order.
     */
    private void split(Order order) {
        Container splitContainer = new Container(new BorderLayout());

        SelnotoButton evenSplitButton = new SelnotoButton.Builder()
                .addActionListener((evt) -> {
                    // The modal content is closed before the chosen split runs, so the next step
                    // starts with the modal dismissed.
                    Utilities.close(splitContainer);
                    evenSplit(order);
                })
                .setTextPosition(Label.BOTTOM)
                .setIconScalar(2.0f)
                .setText(Selnoto.getResourceBundle().getString("EVEN_SPLIT").toUpperCase())
                .setIcon("split")
                .setMargin(0, 0, 0, margin / 2)
                .build();

        SelnotoButton amountSplitButton = new SelnotoButton.Builder()
                .addActionListener((evt) -> {
                    // Closes the options first, then continues to the partial-amount split for
                    // this order.
                    Utilities.close(splitContainer);
                    amountSplit(order);
                })
                .setTextPosition(Label.BOTTOM)
                .setIconScalar(2.0f)
                .setBgColor(0x0890c7)
                .setText(Selnoto.getResourceBundle().getString("PARTIAL").toUpperCase())
                .setIcon("dollar-symbol")
                .setMargin(0, 0, margin / 2, 0)
                .build();

        SelnotoButton itemSplitButton = new SelnotoButton.Builder()
                .setText(Selnoto.getResourceBundle().getString("ITEM_SPLIT").toUpperCase())
                .setTextPosition(Label.BOTTOM)
                .setIconScalar(2.0f)
                .setIcon("split")
                .setMargin(0, 0, margin / 2, 0)
                .addActionListener((evt) -> {
                    // Closes the options first, then continues to the item split.
                    Utilities.close(splitContainer);
                    itemSplit(order);
                })
                .build();

        // The three buttons are stacked in the order even, partial, item.
        VButtonBar splitOptionsVButtonBar = new VButtonBar(evenSplitButton, amountSplitButton, itemSplitButton);

        splitContainer.add(BorderLayout.CENTER, splitOptionsVButtonBar);

        Modal splitOptionsModal = new Modal(order.getName(), splitContainer);

        splitOptionsModal.show();
    }

    private void evenSplit(Order order) {
    }

    private void amountSplit(Order order) {
    }

    private void itemSplit(Order order) {
        // Opens the item-split screen; the order argument is not passed to it.
        FormManager.show(new CustomerSplitOrder());
    }

    private void pay(Order order) {
    }

}
