/*
 * Abstract Codename One container for entering one payment against the checked-out order. The
 * constructor builds every label, input and quick button once from store settings.
 * updateFromPaymentInfo then loads a server-supplied NewPaymentInfo into them and keeps a copy in
 * origPaymentInfo for later comparisons. User edits go through setters that update the working
 * newPaymentInfo and its field together. Type changes, splits and seat splits post the info to the
 * order's paymentType endpoint and reload the screen, while process posts it to the sale endpoint
 * and retries itself after each server prompt. Card, payment card and customer messages reach
 * fireEvent only between initComponent and deinitialize, and subclasses supply the type buttons,
 * swipe prompt, order view and force or split controls through the abstract hooks.
 */
package com.selnoto.one.ui;

import com.codename1.components.SpanLabel;
import com.codename1.io.Log;
import com.codename1.io.rest.Rest;
import com.codename1.ui.CheckBox;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Label;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.Layout;
import com.codename1.util.Base64;
import com.codename1.util.regex.StringReader;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableMap;
import com.selnoto.device.CardData;
import com.selnoto.device.MagneticCard;
import com.selnoto.device.SimpleTrackReader;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.host.PaymentCardData;
import com.selnoto.host.spaysys.PaymentHandler;
import com.selnoto.net.Security;
import com.selnoto.one.SelnotoOne;
import com.selnoto.one.ui.desktop.OrderPayments;
import com.selnoto.one.ui.mobile.PaymentsScreen;
import com.selnoto.terminal.TerminalClient;
import com.selnoto.touchscreen.CashDrawer;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.FetchResult;
import com.selnoto.touchscreen.GiftClient;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.ObjectMapper;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.Payment;
import com.selnoto.touchscreen.PaymentClient;
import com.selnoto.touchscreen.RestClient;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.touchscreen.ui.NewPaymentInfo;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subclasses provide layout and the abstract hooks at the end of the class; the payment logic in
 * between drives those hooks and expects them to act on the current newPaymentInfo.
 */
public abstract class PaymentAdapter extends Container implements EventMessageListener, RequiresOrder {
    
    /**
     * Copy of the info last loaded by updateFromPaymentInfo, which modifyAmount and
     * refreshTendered use for the original type, subtotal and gratuity; it stays null until that
     * method has run once, so both need that load first.
     */
    protected NewPaymentInfo origPaymentInfo;

    /**
     * Working payment that is edited and posted; selectPaymentType, updateSplit, splitBySeats and
     * process replace it with the object the server returns.
     */
    protected NewPaymentInfo newPaymentInfo = new NewPaymentInfo();
    
    protected final int m = Utilities.getMargin();
    
    /**
     * Numeric payment type codes for this order, filled by getPaymentTypes from button actions and
     * searched by paymentCardSwiped to choose a type for a swiped card.
     */
    protected final ArrayList<Integer> paymentTypes = new ArrayList<Integer>();
    
    /**
     * From the CASH_DISCOUNT_ENABLED store param; when true the amount field shows subtotal plus
     * surcharge and getTotal leaves the surcharge out because it is already inside the amount.
     */
    protected final boolean cashDiscount;
    
    /**
     * From CC_SURCHARGE_REMOVE; it only makes the surcharge a clearable checkbox when cashDiscount
     * is false.
     */
    protected final boolean canRemoveSurcharge;
    
    protected Label nameLabel;
    
    /**
     * Holds either a plain Label or a CheckBox, chosen in the constructor; getTotal reads the
     * surcharge back from this label's text, so refreshSurcharge must keep that text in step with
     * newPaymentInfo.
     */
    protected Label surchargeLabel;
    
    protected Label numberLabel;
    
    protected Label expDateLabel;
    
    protected Label securityCodeLabel;
    
    protected Label tenderedLabel;
    
    protected Label amountLabel;
    
    protected Label gratuityLabel;
    
    protected Label tipLabel;
    
    /**
     * Customer balance text, filled asynchronously by setCustomer and cleared when card entry mode
     * is loaded.
     */
    protected Label balanceLabel;
    
    /**
     * Shows the "payment X of Y" caption built in updateFromPaymentInfo for split payments.
     */
    protected SpanLabel splitLabel;
    
    /**
     * Its selected state is copied into newPaymentInfo by process; clearPaymentCardData and swipes
     * set the model flag directly without touching the box.
     */
    protected CheckBox manualEntry;
    
    protected SelnotoInput numberField;
    
    protected SelnotoInput expDateField;
    
    protected SelnotoInput securityCodeField;
    
    protected SelnotoInput tenderedField;
    
    protected SelnotoInput amountField;
    
    protected SelnotoInput gratuityField;
    
    protected SelnotoInput tipField;

    /**
     * Card confirmation choice that process turns into the securityCodeConf code.
     */
    protected Dropdown securityCodeDropdown;
    
    /**
     * Held in a field so updateFromPaymentInfo can remove the current listener before attaching
     * the one for the new mode (card number, room number or customer search); without the removal
     * one tap would open several prompts.
     */
    protected ActionListener numberListener;
    
    /**
     * True until the first quick cash button press, so that press replaces the prefilled tendered
     * amount instead of adding to it; nothing in this class sets it back to true.
     */
    protected boolean firstAdd;
    
    /**
     * Reader mode applied to Manager in initComponent and in selectPaymentType after a type
     * change.
     */
    protected int cardReaderMode;
    
    /**
     * Three preset tip percentages read from store params, defaulting to 15, 18 and 20; they label
     * and drive tip1 to tip3.
     */
    protected int tipPercentage1;
    
    protected int tipPercentage2;
    
    protected int tipPercentage3;
    
    /**
     * Shared style builder; each quick button is built from a copy of it.
     */
    protected SelnotoButton.Builder base;

    /**
     * Quick cash buttons add whole currency units to tendered; updateFromPaymentInfo enables them
     * only when tendered is editable.
     */
    protected SelnotoButton add1;
    
    protected SelnotoButton add5;
    
    protected SelnotoButton add10;
    
    protected SelnotoButton add20;
    
    protected SelnotoButton add100;
    
    /**
     * Rounds tendered up to the next whole unit.
     */
    protected SelnotoButton nextUp;
    
    protected SelnotoButton tip1;
    
    protected SelnotoButton tip2;
    
    protected SelnotoButton tip3;
    
    /**
     * Open tip button that asks for a percentage on the numpad and passes it to tipPercent.
     */
    protected SelnotoButton tipOpen;
    
    /**
     * All components are created here but stay empty until updateFromPaymentInfo fills them;
     * placing them in the layout is left to the subclass.
     */
    public PaymentAdapter(Layout layout) {
        super(layout);
        cashDiscount = Boolean.parseBoolean(Manager.getStore().getParam("CASH_DISCOUNT_ENABLED"));
        canRemoveSurcharge = Boolean.parseBoolean(Manager.getStore().getParam("CC_SURCHARGE_REMOVE"));
        nameLabel = new Label();
        // CheckBox extends Label in Codename One, so either choice fits the field; the checkbox is
        // used only when removal is allowed and cash discount is off.
        surchargeLabel = cashDiscount || !canRemoveSurcharge ? new Label() : new CheckBox();
        numberLabel = new Label(Selnoto.getResourceBundle().getString("NUMBER"));
        expDateLabel = new Label(Selnoto.getResourceBundle().getString("EXP_DATE"));
        securityCodeLabel = new Label(Selnoto.getResourceBundle().getString("SECURITY_CODE"));
        tenderedLabel = new Label(Selnoto.getResourceBundle().getString("TENDERED"));
        amountLabel = new Label(Selnoto.getResourceBundle().getString("AMOUNT"));
        gratuityLabel = new Label(Selnoto.getResourceBundle().getString("GRATUITY"));
        tipLabel = new Label(Selnoto.getResourceBundle().getString("TIP"));
        balanceLabel = new Label();
        splitLabel = new SpanLabel();
        manualEntry = new CheckBox(Selnoto.getResourceBundle().getString("MANUAL_ENTRY"));
        numberField = new SelnotoInput();
        expDateField = new SelnotoInput();
        securityCodeField = new SelnotoInput();
        tenderedField = new SelnotoInput();
        amountField = new SelnotoInput();
        gratuityField = new SelnotoInput();
        tipField = new SelnotoInput();
        securityCodeDropdown = new Dropdown();
        // Default tap action opens the card number numpad; updateFromPaymentInfo swaps it per
        // payment type.
        numberListener = e -> getNumber();
        firstAdd = true;
        // Starts in credit mode until selectPaymentType picks another.
        cardReaderMode = Manager.CARD_READER_MODE_CREDIT;
        tipPercentage1 = Configuration.getIntegerParam(Manager.getStore(), "PAYMENT_TIP_PERCENTAGE_1", 15);
        tipPercentage2 = Configuration.getIntegerParam(Manager.getStore(), "PAYMENT_TIP_PERCENTAGE_2", 18);
        tipPercentage3 = Configuration.getIntegerParam(Manager.getStore(), "PAYMENT_TIP_PERCENTAGE_3", 20);
        base = new SelnotoButton.Builder().setBgColor(0xeceff4).setFontColor(Utilities.FONT_COLOR);
        // add1 alone sets a margin of 4 on each side here; the other quick buttons use what base
        // gives them.
        add1 = new SelnotoButton.Builder(base).setText("1.00").setMargin(4, 4, 4, 4).addActionListener(e -> addTendered(1)).build();
        add5 =  new SelnotoButton.Builder(base).setText("5.00").addActionListener(e -> addTendered(5)).build();
        add10 = new SelnotoButton.Builder(base).setText("10.00").addActionListener(e -> addTendered(10)).build();
        add20 = new SelnotoButton.Builder(base).setText("20.00").addActionListener(e -> addTendered(20)).build();
        add100 = new SelnotoButton.Builder(base).setText("100.00").addActionListener(e -> addTendered(100)).build();
        nextUp = new SelnotoButton.Builder(base).setText("NEXT UP").addActionListener(e -> nextUp()).build();
        tip1 = new SelnotoButton.Builder(base).setText(tipPercentage1 + "%").addActionListener(e -> tipPercent(tipPercentage1)).build();
        tip2 = new SelnotoButton.Builder(base).setText(tipPercentage2 + "%").addActionListener(e -> tipPercent(tipPercentage2)).build();
        tip3 = new SelnotoButton.Builder(base).setText(tipPercentage3 + "%").addActionListener(e -> tipPercent(tipPercentage3)).build();
        // The numpad text is parsed with Integer.valueOf and used as the tip percentage.
        tipOpen = new SelnotoButton.Builder(base).setText("%").addActionListener(e -> Numpad.getNumber(Selnoto.getResourceBundle().getString("NUMBER").toUpperCase(), null, 1, 3, s -> {
            tipPercent(Integer.valueOf(s));
        })).build();
        // Fixed component names let each control be found by name independently of its translated
        // label.
        manualEntry.setName("PAYMENT_MANUAL_ENTRY");
        numberField.setName("PAYMENT_NUMBER");
        expDateField.setName("PAYMENT_EXP_DATE");
        securityCodeField.setName("PAYMENT_SECURITY_CODE");
        tenderedField.setName("PAYMENT_TENDERED");
        amountField.setName("PAYMENT_AMOUNT");
        gratuityField.setName("PAYMENT_GRATUITY");
        tipField.setName("PAYMENT_TIP");
        // The checkbox starts selected, meaning the surcharge applies; clearing it marks the
        // surcharge disabled through surchargeCheckBoxChanged.
        if (!cashDiscount && canRemoveSurcharge) {
            CheckBox checkBox = (CheckBox) surchargeLabel;
            checkBox.setSelected(true);
            checkBox.setOppositeSide(false);
            checkBox.addChangeListener(e -> surchargeCheckBoxChanged());
        }
    }  
    
    /**
     * An unchecked box sets surchargeDisabled, then tendered is recomputed if it follows the total
     * and the layout is refreshed.
     */
    protected void surchargeCheckBoxChanged() {
        newPaymentInfo.setSurchargeDisabled(!((CheckBox)surchargeLabel).isSelected());
        setTenderedIfDisabled();
        revalidate();
    }
    
    /**
     * Asks for a card number on a numpad showing the current number as hint. A cancelled or empty
     * entry changes nothing. Swiped card data is cleared before the number is set, because
     * clearing also blanks the number and would erase the typed value if done afterwards.
     */
    protected void getNumber() {
        Numpad numpad = new Numpad();
        numpad.setFieldWidth(7);
        if (newPaymentInfo.getNumber() != null && !newPaymentInfo.getNumber().isEmpty()) {
            numpad.setHint(newPaymentInfo.getNumber());
        }
        String n = Numpad.getNumberStr(Selnoto.getResourceBundle().getString("NUMBER"), numpad);
        if (n != null && !n.isEmpty()) {
            clearPaymentCardData();
            setNumber(n);
        }
    }
    
    /**
     * With name entry disabled the plain number numpad is used; otherwise a keyboard asks for a
     * room number, which replaces any swiped card data in the same order as getNumber.
     */
    protected void getRoomNumber() {
        if (newPaymentInfo.isNameDisabled()) {
            getNumber();
        } else {
            String roomNumber = Keyboard.show(Selnoto.getResourceBundle().getString("ROOM_NUMBER"), false);
            if (roomNumber != null && !roomNumber.isEmpty()) {
                clearPaymentCardData();
                setNumber(roomNumber);
            }
        } 
    }
    
    /**
     * Opens the customer search; a null customer, as from a cancelled search, leaves everything
     * unchanged.
     */
    protected void getCustomer() {
        Customer customer = SearchCustomer.show().getCustomer();
        if (customer != null) {
            setCustomer(customer);
        }
    }
    
    /**
     * The number field and name label both show the customer name, and id and name go into
     * newPaymentInfo. The balance is fetched on FormManager.THREAD, off the UI thread, and written
     * back with callSerially; a null balance leaves the previous text and any exception is only
     * logged.
     */
    protected void setCustomer(Customer customer) {
        numberField.setText(customer.getName());
        nameLabel.setText(customer.getName());
        newPaymentInfo.setCustomer(customer.getId());
        newPaymentInfo.setName(customer.getName());
        FormManager.THREAD.run(() -> {
            try {
                Long balance = customer.getBalance(Manager.getStore());
                if (balance != null) {
                    Display.getInstance().callSerially(() -> {
                        balanceLabel.setText(Selnoto.getResourceBundle().getString("BALANCE") + ": " + Formatter.formatCurrency(balance));
                        revalidate();
                    });
                }
            } catch (Exception e) {
                Log.e(e);
            }
            
        });
        // Repaints at once with the name; the balance arrives later through its own revalidate.
        repaint();
    }
    
    /**
     * Runs each time the component is added to a shown form: applies the reader modes and makes
     * this the exclusive listener for card, payment card and customer messages; deinitialize
     * removes the same three registrations.
     */
    @Override
    protected void initComponent() {
        super.initComponent();
        Manager.setCardReaderMode(cardReaderMode);
        Manager.setBarCodeReaderMode(Manager.BAR_CODE_READER_MODE_CUSTOMER);
        FormManager.WSSERVICE.addExclusiveEventMessageListenerByClassname(this, CardData.class.getName());
        FormManager.WSSERVICE.addExclusiveEventMessageListenerByClassname(this, PaymentCardData.class.getName());
        FormManager.WSSERVICE.addExclusiveEventMessageListenerByClassname(this, Customer.class.getName());
    }
    
    /**
     * True only for text Integer.parseInt accepts, such as "12" or "-3"; null, "", "1.5", "abc"
     * and values outside int range give false.
     */
    protected boolean isNumeric(String strNum) {
        boolean ret = true;
        try {
            Integer.parseInt(strNum);
        } catch (NumberFormatException | NullPointerException nfe) {
            ret = false;
        }
        return ret;
    }
    
    /**
     * units are whole currency units while amounts are kept in hundredths: a first press of 5 on a
     * prefilled 12.34 gives 500 (5.00), a following press of 10 gives 1500. With
     * PROCESS_CASH_BUTTONS true every press submits the payment at once.
     */
    protected void addTendered(long units) {
        setTendered((firstAdd ? 0 : newPaymentInfo.getTendered()) + (units * 100));
        firstAdd = false;
        if (Boolean.parseBoolean(Manager.getStore().getParam("PROCESS_CASH_BUTTONS"))) {
            process(false);
        }
    }
    
    /**
     * Rounds tendered up to a multiple of 100 hundredths: 1234 becomes 1300 and an exact 1200
     * stays 1200; it may also submit, like addTendered.
     */
    protected void nextUp() {
        setTendered(((long)Math.ceil((float)newPaymentInfo.getTendered() / 100)) * 100);
        if (Boolean.parseBoolean(Manager.getStore().getParam("PROCESS_CASH_BUTTONS"))) {
            process(false);
        }
    }
    
    /**
     * The tip base starts at the payment subtotal; the proportional comps and discounts are
     * subtracted when the before-comp flag is set, and the proportional tax when tips are not on
     * the after-tax amount. Example: subtotal 10000 with tax share 800 and no comp step gives 15%
     * of 9200, which is 1380.
     */
    protected void tipPercent(int percent) {
        long subTotal = newPaymentInfo.getSubTotal();
        long after = subTotal;
        if (newPaymentInfo.isTipAndGratuityBeforeCompAndDisc()) {
            after -= getPaymentCompAndDiscountAmount(subTotal);
        }
        if (!newPaymentInfo.isTipAndGratuityAfterTax()) {
            after -= getPaymentTaxAmount(subTotal);
        }
        // Dividing by 100d keeps the fraction so Math.round rounds half up instead of truncating,
        // e.g. 18% of 9250 is 1665.0 and 15% of 9250 is 1387.5, which becomes 1388.
        double tip = (after * percent) / 100d;
        setTip(Math.round(tip));
    }
    
    /**
     * A payment equal to the order total returns the order tax exactly, with no rounding drift. A
     * partial payment gets a proportional share: order 20000 with tax 1600 and payment 5000 gives
     * 1600 * 0.25 = 400. A zero order total yields 0 rather than dividing by zero.
     */
    protected long getPaymentTaxAmount(long paymentAmount) {
        long taxAmount = 0;
        if (paymentAmount == newPaymentInfo.getOrderTotal()) {
            taxAmount = newPaymentInfo.getOrderTaxTotal();
        } else {
            if (newPaymentInfo.getOrderTotal() != 0l) {
                taxAmount = Math.round(newPaymentInfo.getOrderTaxTotal() * ((double)paymentAmount / newPaymentInfo.getOrderTotal()));
            }
        }
        return taxAmount;
    }
    
    /**
     * Same proportion as the tax method for comps plus discounts: comp 300 and discount 200 on an
     * order of 20000 give 250 for a payment of 10000.
     */
    protected long getPaymentCompAndDiscountAmount(long paymentAmount) {
        long amount = 0;
        if (paymentAmount == newPaymentInfo.getOrderTotal()) {
            amount = newPaymentInfo.getOrderCompTotal() + newPaymentInfo.getOrderDiscountTotal();
        } else {
            if (newPaymentInfo.getOrderTotal() != 0l) {
                amount = Math.round((newPaymentInfo.getOrderCompTotal() + newPaymentInfo.getOrderDiscountTotal()) * ((double)paymentAmount / newPaymentInfo.getOrderTotal()));
            }
        }
        return amount;
    }
    
    /**
     * Each setter below writes the model and its field together, so the two stay in step; changing
     * only one of them would leave getTotal, which reads the fields, disagreeing with what is
     * posted.
     */
    protected void setNumber(String number) {
        newPaymentInfo.setNumber(number);
        numberField.setText(number);
    }

    protected void setExpDate(String expDate) {
        newPaymentInfo.setExpDate(expDate);
        expDateField.setText(expDate);
    }
    
    protected void setSecurityCode(String securityCode) {
        newPaymentInfo.setSecurityCode(securityCode);
        securityCodeField.setText(securityCode);
    }
    
    /**
     * Tendered is shown formatted; the raw value in hundredths stays in the model.
     */
    protected void setTendered(long tendered) {
        newPaymentInfo.setTendered(tendered);
        tenderedField.setText(Formatter.formatCurrency(tendered));
    }
    
    /**
     * The amount is stored as the subtotal, but with cash discount the field shows subtotal plus
     * surcharge: 9700 with a surcharge of 300 shows as 100.00. Tendered then follows if it is
     * locked.
     */
    protected void setAmount(long amount) {
        newPaymentInfo.setSubTotal(amount);
        amountField.setText(Formatter.formatCurrency(amount + (cashDiscount ? newPaymentInfo.getSurcharge() : 0)));
        setTenderedIfDisabled();
    }
    
    /**
     * Like setTip below, it also recomputes a locked tendered, so the total stays current after
     * each part changes.
     */
    protected void setGratuity(long gratuity) {
        newPaymentInfo.setGratuity(gratuity);
        gratuityField.setText(Formatter.formatCurrency(gratuity));
        setTenderedIfDisabled();
    }
    
    protected void setTip(long tip) {
        newPaymentInfo.setTip(tip);
        tipField.setText(Formatter.formatCurrency(tip));
        setTenderedIfDisabled();
    }
    
    /**
     * When tendered can't be edited it is pinned to subtotal plus final surcharge plus gratuity
     * plus tip, e.g. 5000 + 150 + 500 + 0 = 5650.
     */
    protected void setTenderedIfDisabled() {
        if (newPaymentInfo.isTenderedDisabled()) {
            setTendered(newPaymentInfo.getSubTotal() + newPaymentInfo.getFinalSurcharge() +
                    newPaymentInfo.getGratuity() + newPaymentInfo.getTip());
        }
    }
    
    /**
     * Applies an edited value for one input and keeps the others consistent. Tip edits are ignored
     * unless FormManager.isGranted returns non-null for NEW_PAYMENT_TIP_ADJUST; every other input
     * is handled. The old values are read from the field texts before any setter runs, so
     * comparisons use what was on screen.
     */
    protected void modifyAmount(SelnotoInput input, long newAmount) {
        if (!input.equals(tipField) || FormManager.isGranted("NEW_PAYMENT_TIP_ADJUST") != null) {
            long oldTendered = Formatter.parseAmount(tenderedField.getText());
            long oldAmount = Formatter.parseAmount(amountField.getText());
            long oldGratuity = Formatter.parseAmount(gratuityField.getText());
            // Total as shown before the change, used below to decide whether tendered should
            // follow.
            long oldTotal = getTotal();
            if (input.equals(amountField)) {
                setAmount(newAmount);
                // For PAYMENT_CREDIT, PAYMENT_EXT_CREDIT and PAYMENT_CREDIT_AUTH_ONLY the surcharge
                // is recomputed. With cash discount, the entered value is taken as already
                // including the surcharge. The surcharge is split off and the rest stored as
                // subtotal, so the field shows the entered value again. If calculateSubTotal returned 9700 for 10000, the surcharge would be 300
                // and the subtotal 9700.
                if (origPaymentInfo.getType() == Payment.PAYMENT_CREDIT ||
                        origPaymentInfo.getType() == Payment.PAYMENT_EXT_CREDIT ||
                        origPaymentInfo.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY) {
                    long newSubTotal = Formatter.parseAmount(amountField.getText());
                    if (cashDiscount) {
                        newPaymentInfo.setSurcharge(newAmount - Payment.calculateSubTotal(Manager.getStore(), newAmount, newAmount));
                        setAmount(newAmount - newPaymentInfo.getSurcharge());
                    } else {
                        newPaymentInfo.setSurcharge(Payment.calculateSurcharge(Manager.getStore(), newSubTotal));    
                    }
                    refreshSurcharge();
                    revalidate();
                }
                // Gratuity is scaled down with a lower amount only if there was an original
                // gratuity and it is still untouched: either amount and gratuity both equal the
                // originals, or the gratuity equals the proportional value for the old amount. A
                // hand-edited gratuity is left alone. Example: original subtotal 10000 with
                // gratuity 1800 and a new amount of 5000 gives 900.
                if (origPaymentInfo.getGratuity() != 0 && newAmount < origPaymentInfo.getSubTotal() && (oldAmount == origPaymentInfo.getSubTotal() && oldGratuity == origPaymentInfo.getGratuity() || oldGratuity == getGratuity(oldAmount, origPaymentInfo.getSubTotal(), origPaymentInfo.getGratuity()))) {
                    setGratuity(getGratuity(newAmount, origPaymentInfo.getSubTotal(), origPaymentInfo.getGratuity()));
                }
            } else if (input.equals(gratuityField)) {
                // A gratuity above the original is refused with an error quoting the original
                // amount; equal or lower values are applied.
                if (newAmount > origPaymentInfo.getGratuity()) {
                    new Notification(Selnoto.getResourceBundle().getString("ERROR"), Selnoto.getResourceBundle().getString("EXCEEDED_ORIGINAL_GRATUITY", new String[] {Selnoto.getResourceBundle().getString("CURRENCY_SYMBOL") + Formatter.formatAmount(origPaymentInfo.getGratuity())})).show();
                } else {
                    setGratuity(newAmount);
                }
            } else if (input.equals(tipField)) {
                setTip(newAmount);
            }
            // Total after the edit, compared with oldTotal and the old tendered below.
            long newTotal = getTotal();
            // A typed tendered below the total, when cash back is not offered, rebuilds the
            // breakdown. With amount 5000, gratuity 500 and tip 300: tendered 5600 makes the tip
            // 100; 5200 makes the gratuity 200 and the tip 0; 4000 makes the amount 4000 with
            // gratuity and tip 0.
            if (input.equals(tenderedField)) {
                if (!origPaymentInfo.showCashBack(Manager.getStore(), origPaymentInfo.getType()) && newAmount < newTotal) { 
                    if (newAmount > oldAmount) {
                        if (newAmount > oldAmount + oldGratuity) {
                            setTip(newAmount - oldAmount - oldGratuity);
                        } else {
                            setGratuity(newAmount - oldAmount);
                            setTip(0);
                        }
                    } else {
                        setAmount(newAmount);
                        setGratuity(0);
                        setTip(0);
                    }
                }
            } else if ((oldTendered == oldTotal && oldTotal != newTotal) || oldTendered < newTotal) {
                refreshTendered();
            }
        }
    }
    
    /**
     * Gratuity in proportion to the payment's share of the order subtotal: 5000 of 10000 with 1800
     * gives 900. Doubles keep the fraction; with an orderSubTotal of 0 the division gives infinity
     * or NaN, which Math.round turns into Long.MAX_VALUE or 0.
     */
    protected long getGratuity(long paymentAmount, long orderSubTotal, long orderGratuityAmount) {
        double p = paymentAmount;
        double m = orderSubTotal;
        double g = orderGratuityAmount;
        return Math.round((p / m) * g);
    }
    
    /**
     * Sums amount, gratuity and tip parsed from the field texts, plus the surcharge parsed from
     * its label. The surcharge is left out when disabled, when the label text is empty
     * (refreshSurcharge empties it for zero) or with cash discount, where it already sits inside
     * the amount field.
     */
    protected long getTotal() {
        return Formatter.parseAmount(amountField.getText()) + Formatter.parseAmount(gratuityField.getText()) + Formatter.parseAmount(tipField.getText()) + 
                (newPaymentInfo.isSurchargeDisabled() || surchargeLabel.getText() == null || surchargeLabel.getText().isEmpty() || cashDiscount ? 0 : Formatter.parseAmount(surchargeLabel.getText()));
    }
    
    /**
     * With cash back offered tendered is what the customer hands over, so it is not overwritten
     * with the total.
     */
    protected void refreshTendered() {
        if (!origPaymentInfo.showCashBack(Manager.getStore(), origPaymentInfo.getType())) {
            setTendered(getTotal());
        }
    }
    
    /**
     * Loads a server NewPaymentInfo into the screen: the original copy, the number entry mode, the
     * enabled state of each control, the values, the order, the tendered caption and the split
     * caption. Within this class every caller passes the newPaymentInfo field itself. Any
     * exception is logged and the layout is still revalidated, possibly with only some fields
     * updated.
     */
    protected void updateFromPaymentInfo(NewPaymentInfo newPaymentInfo) {
        try {
            MappingFactoryAdapter mappingFactoryAdapter = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
            origPaymentInfo = new NewPaymentInfo();
            // origPaymentInfo is a new object filled from the written form of the loaded info, so
            // the setters below, which write to newPaymentInfo, do not alter the values
            // modifyAmount compares against.
            origPaymentInfo.read(mappingFactoryAdapter, newPaymentInfo.write(mappingFactoryAdapter, false));
            // Enabled flags are read once up front and applied after the mode branches below.
            boolean numberEnabled = !newPaymentInfo.isNumberDisabled();
            boolean expDateEnabled = !newPaymentInfo.isExpDateDisabled();
            boolean securityCodeEnabled = !newPaymentInfo.isSecurityCodeDisabled();
            boolean tenderedEnabled = !newPaymentInfo.isTenderedDisabled();
            boolean amountEnabled = !newPaymentInfo.isSubTotalDisabled();
            boolean gratuityEnabled = !newPaymentInfo.isGratuityDisabled();
            boolean tipEnabled = !newPaymentInfo.isTipDisabled();
            boolean manualEntryVisible = !newPaymentInfo.isManualEntryDisabled();
            nameLabel.setText(newPaymentInfo.getName());
            // PAYMENT_ROOM_CHARGE takes a room number and the name-enabled case picks a customer;
            // both hide expiry and security code. Otherwise card entry is used and any customer id
            // is cleared.
            if (newPaymentInfo.getType() == Payment.PAYMENT_ROOM_CHARGE) {
                numberLabel.setText(Selnoto.getResourceBundle().getString("ROOM_NUMBER"));
                // The old listener is removed before the new one is added so a tap opens exactly
                // one prompt.
                numberField.removePointerReleasedListener(numberListener);
                numberListener = e -> getRoomNumber();
                numberField.addPointerReleasedListener(numberListener);
                expDateLabel.setVisible(false);
                expDateField.setVisible(false);
                securityCodeLabel.setVisible(false);
                securityCodeField.setVisible(false);
                securityCodeDropdown.setVisible(false);
                securityCodeDropdown.setVisible(false);
                setNumber(newPaymentInfo.getNumber());
            } else if (!newPaymentInfo.isNameDisabled()) {
                numberLabel.setText(Selnoto.getResourceBundle().getString("NAME"));
                numberField.removePointerReleasedListener(numberListener);
                numberListener = e -> getCustomer();
                numberField.setFocusable(true);
                numberField.setGrabsPointerEvents(true);
                numberField.addPointerReleasedListener(numberListener);
                expDateLabel.setVisible(false);
                expDateField.setVisible(false);
                securityCodeLabel.setVisible(false);
                securityCodeField.setVisible(false);
                securityCodeDropdown.setVisible(false);
                securityCodeDropdown.setVisible(false);
                // A customer already on the checked-out order is selected at once, which also
                // fetches its balance; otherwise the stored number is shown.
                if (FormManager.getCheckedOutOrder().getCustomer() != null) {
                    setCustomer(FormManager.getCheckedOutOrder().getCustomer());
                } else {
                    setNumber(newPaymentInfo.getNumber());
                }
            } else {
                // Card mode drops any customer id kept from a name-mode type and clears the
                // balance text.
                newPaymentInfo.setCustomer(null);
                numberLabel.setText(Selnoto.getResourceBundle().getString("NUMBER"));
                numberField.removePointerReleasedListener(numberListener);
                numberListener = e -> getNumber();
                numberField.setFocusable(true);
                numberField.setGrabsPointerEvents(true);
                numberField.addPointerReleasedListener(numberListener);
                balanceLabel.setText(null);
                expDateLabel.setVisible(true);
                expDateField.setVisible(true);
                securityCodeLabel.setVisible(true);
                securityCodeField.setVisible(true);
                securityCodeDropdown.setVisible(true);
                securityCodeDropdown.setVisible(true);
                setNumber(newPaymentInfo.getNumber());
            }
            // Surcharge label is refreshed before the amounts, since setAmount reads the surcharge
            // in cash discount mode.
            refreshSurcharge();
            numberLabel.setEnabled(numberEnabled);
            numberField.setEnabled(numberEnabled);
            expDateLabel.setEnabled(expDateEnabled);
            expDateField.setEnabled(expDateEnabled);
            securityCodeLabel.setEnabled(securityCodeEnabled);
            securityCodeField.setEnabled(securityCodeEnabled);
            securityCodeDropdown.setEnabled(securityCodeEnabled);
            tenderedLabel.setEnabled(tenderedEnabled);
            tenderedField.setEnabled(tenderedEnabled);
            add1.setEnabled(tenderedEnabled);
            add5.setEnabled(tenderedEnabled);
            add10.setEnabled(tenderedEnabled);
            add20.setEnabled(tenderedEnabled);
            add100.setEnabled(tenderedEnabled);
            nextUp.setEnabled(tenderedEnabled);
            amountLabel.setEnabled(amountEnabled);
            amountField.setEnabled(amountEnabled);
            gratuityLabel.setEnabled(gratuityEnabled);
            gratuityField.setEnabled(gratuityEnabled);
            tipLabel.setEnabled(tipEnabled);
            tipField.setEnabled(tipEnabled);
            tip1.setEnabled(tipEnabled);
            tip2.setEnabled(tipEnabled);
            tip3.setEnabled(tipEnabled);
            tipOpen.setEnabled(tipEnabled);
            manualEntry.setVisible(manualEntryVisible);
            manualEntry.setOppositeSide(false);
            // Subclass hooks switch the force, split-by-seats and split controls to match the
            // server's flags.
            setForceEnabled(!newPaymentInfo.isForceDisabled());
            setSplitBySeatsEnabled(!newPaymentInfo.isSplitBySeatsDisabled());
            setSplitEnabled(!newPaymentInfo.isSplitDisabled());
            setExpDate(newPaymentInfo.getExpDate());
            setSecurityCode(newPaymentInfo.getSecurityCode());
            // Tendered is set first; setAmount, setGratuity and setTip below each recompute it
            // when it is locked, so the final value covers all parts.
            if (newPaymentInfo.isTenderedDisabled()) {
                setTendered(newPaymentInfo.getSubTotal() + newPaymentInfo.getFinalSurcharge() +
                    newPaymentInfo.getGratuity() + newPaymentInfo.getTip());
            } else {
                setTendered(newPaymentInfo.getTendered());
            }
            setAmount(newPaymentInfo.getSubTotal());
            setGratuity(newPaymentInfo.getGratuity());
            setTip(newPaymentInfo.getTip());
            // The order embedded in the info, if any, is passed to the subclass view.
            if (newPaymentInfo.getOrder() != null) {
                updateOrder(newPaymentInfo.getOrder());
            }
            // The tendered caption switches to cash back when the info says so.
            tenderedLabel.setText(newPaymentInfo.isCashBack() ? 
                Selnoto. getResourceBundle().getString("CASH_BACK") : 
                Selnoto. getResourceBundle().getString("TENDERED"));
            // The split counts down, so the caption counts up: with split total 3, split 3 shows
            // payment 1 of 3 and split 1 shows payment 3 of 3.
            if (newPaymentInfo.getSplit() != null && newPaymentInfo.getSplitTotal() != null) {
                String label = Selnoto.getResourceBundle().getString("PAYMENT_X_OF_Y", new String[] {String.valueOf(newPaymentInfo.getSplitTotal() - newPaymentInfo.getSplit() + 1), String.valueOf(newPaymentInfo.getSplitTotal())});
                splitLabel.setText(label);
            }
        } catch (Exception e) {
            Log.e(e);
        }
        // Runs even after a caught exception, so partly updated fields are still laid out.
        revalidate();
    }
    
    /**
     * Any non-zero surcharge shows the label with the formatted amount; zero both hides it and
     * empties its text, which getTotal treats as no surcharge.
     */
    protected void refreshSurcharge() {
        if (newPaymentInfo.getSurcharge() != 0) {
            surchargeLabel.setHidden(false);
            surchargeLabel.setVisible(true);
            surchargeLabel.setText(Selnoto.getResourceBundle().getString("SURCHARGE") + ": " + Formatter.formatCurrency(newPaymentInfo.getSurcharge()));
        } else {
            surchargeLabel.setHidden(true);
            surchargeLabel.setVisible(false);
            surchargeLabel.setText("");
        }
    }
    
    /**
     * Selecting the type already selected does nothing. A non-numeric string becomes PAYMENT_CASH
     * with that string as the foreign currency code. The server's returned NewPaymentInfo replaces the
     * local one.
     */
    protected void selectPaymentType(String paymentType) {
        Integer selectedType = getSelectedPaymentType();
        // Compared as strings, so a currency code never matches the numeric selection and is
        // always posted.
        if (selectedType == null || !paymentType.equals(selectedType.toString())) {
            if (isNumeric(paymentType)) {
                newPaymentInfo.setType(Integer.parseInt(paymentType));
                newPaymentInfo.setForeignCurrencyCode(null);
            } else {
                newPaymentInfo.setType(Payment.PAYMENT_CASH);
                newPaymentInfo.setForeignCurrencyCode(paymentType);
            }
            // The type is already written into newPaymentInfo; a null response or a result that is
            // not a NewPaymentInfo leaves that change in the model but does not reload the screen.
            try {
                ResponseEventMessage responseEventMessage =  FormManager.WSSERVICE.postRequest("/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/paymentType",
                        new Mappable[] {newPaymentInfo});
                if (responseEventMessage != null) {
                    Mappable mappable = responseEventMessage.getMappable();
                    if (mappable instanceof NewPaymentInfo) {
                        newPaymentInfo = (NewPaymentInfo)mappable;
                        // The reader mode is reset to CREDIT, then adjusted per type: CUSTOMER for
                        // PAYMENT_BILL, PLAIN for PAYMENT_GIFT. The swipe prompt shows only when the
                        // terminal has a payment terminal with a client.
                        cardReaderMode = Manager.CARD_READER_MODE_CREDIT;
                        // PAYMENT_CREDIT_AUTH_ONLY and every type outside isCreditOrDebit drop any
                        // swiped card data.
                        if (newPaymentInfo.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY || !isCreditOrDebit(newPaymentInfo.getType())) {
                            clearPaymentCardData();
                        }
                        if (newPaymentInfo.getType() == Payment.PAYMENT_BILL) {
                            cardReaderMode = Manager.CARD_READER_MODE_CUSTOMER;
                            if (Manager.getTerminal().getPaymentTerminal() != null && Manager.getTerminalClient(Manager.getStore(), Manager.getTerminal().getPaymentTerminal()) != null) {
                                showSwipe(true);
                            }
                        } else if (newPaymentInfo.getType() == Payment.PAYMENT_GIFT) {
                            cardReaderMode = Manager.CARD_READER_MODE_PLAIN;
                            if (Manager.getTerminal().getPaymentTerminal() != null && Manager.getTerminalClient(Manager.getStore(), Manager.getTerminal().getPaymentTerminal()) != null) {
                                showSwipe(true);
                            }
                        } else {
                            showSwipe(false);
                            cardReaderMode = Manager.CARD_READER_MODE_CREDIT;
                        }
                        if (newPaymentInfo.getType() == Payment.PAYMENT_GIFT && Manager.getGiftPaymentHandler() instanceof PaymentHandler) {
                            cardReaderMode = Manager.CARD_READER_MODE_PLAIN;
                        }
                        // The chosen mode is applied to the reader before the fields are reloaded
                        // for the new type.
                        Manager.setCardReaderMode(cardReaderMode);
                        updateFromPaymentInfo(newPaymentInfo);
                    }
                }
            } catch (Exception e) {
                Log.e(e);
            }
        }
    }
    
    /**
     * If payments already exist, this returns to the payments list: the mobile screen in MOBILE mode,
     * the desktop one otherwise. With no payments it returns to the order screen.
     */
    protected void cancel() {
        if (FormManager.getCheckedOutOrder().getPaymentCount() > 0) {
            if (FormManager.getMode() == FormManager.MOBILE) {
                FormManager.show(new PaymentsScreen());
            } else {
                FormManager.show(new OrderPayments());
            }
        } else {
            FormManager.orderScreen();
        }
    }
    
    /**
     * Submits newPaymentInfo to /ui/payment/sale with the force flag and the manual entry state.
     * The request runs inside callSerially, and postRequest returns the response directly, with
     * timeout PAYMENT_TRANSACTION_TIMEOUT defaulting to 30000.
     */
    protected void process(boolean force) {
        newPaymentInfo.setForce(force);
        newPaymentInfo.setManualEntry(manualEntry.isSelected());
        // The dropdown text is mapped: present gives "1", illegible "2", not on card "9"; not
        // provided, no selection or any other text gives "0". When the security code is disabled
        // this step is skipped and the info keeps its previous value.
        if (!newPaymentInfo.isSecurityCodeDisabled()) {
            String securityCodeConf = "0";
            if (securityCodeDropdown.getSelectedString() != null) {
                ResourceBundle bundle = ResourceBundle.getInstance();
                if (!securityCodeDropdown.getSelectedString().equals(bundle.getString("CARD_CONF_VALUE_NOT_PROVIDED"))) {
                    if (securityCodeDropdown.getSelectedString().equals(bundle.getString("CARD_CONF_VALUE_PRESENT"))) {
                        securityCodeConf = "1";
                    } else if (securityCodeDropdown.getSelectedString().equals(bundle.getString("CARD_CONF_VALUE_ILLEGIBLE"))) {
                        securityCodeConf = "2";
                    } else if (securityCodeDropdown.getSelectedString().equals(bundle.getString("CARD_CONF_VALUE_NOT_ON_CARD"))) {
                        securityCodeConf = "9";
                    }
                }
            }
            newPaymentInfo.setSecurityCodeConf(securityCodeConf);
        }
        // Order change handling is paused during the sale; the finally block restores it and
        // closes the processing modal on every outcome.
        FormManager.setHandleOrderChange(false);
        // The processing modal appears only when the info asks for it for this store and terminal.
        if (newPaymentInfo.showProcessing(Manager.getStore(), Manager.getTerminal())) {
            AsyncModal.showProcessing();
        }
        Display.getInstance().callSerially(() -> {
            try {
                ResponseEventMessage responseEventMessage =  FormManager.WSSERVICE.postRequest("/ui/payment/sale", Configuration.getIntegerParam("PAYMENT_TRANSACTION_TIMEOUT", 30000),
                        new Mappable[] {newPaymentInfo});
                Mappable mappable = responseEventMessage.getMappable();
                // Print handling runs on every response before its result is examined.
                Utilities.handlePrint(responseEventMessage, FormManager.getCheckedOutOrder().getRemoteId(), false);
                if (mappable instanceof Status) {
                    Status status = (Status)mappable;
                    if (status.isSuccess()) {
                        if (status.getMessage() != null) {
                            new Notification(Selnoto.getResourceBundle().getString("PAYMENT"), status.getMessage(), Configuration.getPaymentModalFontSize()).show();
                        }
                        // On success an Order in the status is loaded and the screen left through
                        // cancel only while the current order exists and is open; otherwise the
                        // check-in response handler takes over.
                        if (status.getStatus() instanceof com.selnoto.touchscreen.ui.Order && (Manager.getOrderManager().getOrder() != null && !Manager.getOrderManager().getOrder().isClosed())) {
                            FormManager.setOrder((com.selnoto.touchscreen.ui.Order)status.getStatus());
                            cancel();
                        } else {
                            FormManager.handleCheckInResponse(responseEventMessage, true);
                        }
                    } else {
                        // A failed Status carrying a MappableMap holds one prompt key. Each
                        // handled prompt stores the answer and calls process again with the same
                        // force, so the sale is retried with the extra data. A cancelled approval
                        // (null) stops there, while an empty or cancelled zip is sent as "" and
                        // still retries.
                        if (status.getStatus() instanceof MappableMap) {
                            Map map = ((MappableMap)status.getStatus()).getMap();
                            if (map.get("promptForApproval") != null) {
                                String approval = Utilities.getText(Selnoto.getResourceBundle().getString("APPROVAL_CODE"), "", 6, 6, false, false);
                                if (approval != null) {
                                    newPaymentInfo.setApproval(approval);
                                    process(force);
                                }
                            } else if (map.get("promptForAvsZipOnly") != null) {
                                String avsZipOnly = Utilities.getText(Selnoto.getResourceBundle().getString("ENTER_ZIP"), "", 0, 20, false, false);
                                newPaymentInfo.setAvsZipOnly(avsZipOnly == null ? "" : avsZipOnly);
                                process(force);
                            } else if (map.get("promptForCashDrawer") != null) {
                                // Cash drawer choices are raw maps turned into CashDrawer objects;
                                // if that conversion fails it is logged and no retry happens.
                                ArrayList<Map> choices = (ArrayList)map.get("promptForCashDrawer");
                                Dropdown.pickOne(Selnoto.getResourceBundle().getString("CASH_DRAWER"), Selnoto.getResourceBundle().getString("NAME"), m -> {
                                    try {
                                        MappingFactoryAdapter factory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
                                        CashDrawer cashDrawer = factory.create(CashDrawer.class, (Map)m);
                                        newPaymentInfo.setCashDrawer(cashDrawer);
                                        process(force);
                                    } catch (Exception e) {
                                        Log.e(e);
                                    }
                                }, choices);
                            } else if (map.get("promptForFolio") != null) {
                                // The folio map of id to name becomes a list of maps with "id" and
                                // "name" keys for pickOne; the chosen id is stored and the sale
                                // retried inside invokeAndBlock.
                                Map folios = (Map)map.get("promptForFolio");
                                ArrayList<Map> choices = new ArrayList<Map>();
                                for (Object _entry : folios.entrySet()) {
                                    Map.Entry entry = (Map.Entry)_entry;
                                    Map choice = new HashMap();
                                    choice.put("id", entry.getKey());
                                    choice.put("name", entry.getValue());
                                    choices.add(choice);
                                }
                                Dropdown.pickOne(Selnoto.getResourceBundle().getString("PICK_FOLIO"), Selnoto.getResourceBundle().getString("NAME"), m -> {
                                    Display.getInstance().invokeAndBlock(() -> {
                                        newPaymentInfo.setFolio((String)((Map)m).get("id"));
                                        process(force);
                                    });
                                }, choices);
                            }
                        } else if (status.getMessage().equals(Selnoto.getResourceBundle().getString("BILL_FAILED"))) {
                            long total = newPaymentInfo.getSubTotal();
                            selectPaymentTypeButton(Payment.PAYMENT_BILL);
                            setAmount(total);
                            revalidate();
                        } else  if (status.getStatus() instanceof com.selnoto.touchscreen.ui.Order) {
                            FormManager.setOrder((com.selnoto.touchscreen.ui.Order)status.getStatus());
                            cancel();
                        } else {
                            newPaymentInfo.setFolio(null);
                        }
                    }
                } else if (mappable instanceof NewPaymentInfo) {
                    if (responseEventMessage.getMappables().size() > 1 && responseEventMessage.getMappables().get(1) instanceof Status) {
                        Status status = (Status)responseEventMessage.getMappables().get(1);
                        if (status.getMessage() != null) {
                            new Notification(Selnoto.getResourceBundle().getString("PAYMENT"), status.getMessage(), Configuration.getPaymentModalFontSize()).show();
                        }
                    }
                    newPaymentInfo = (NewPaymentInfo)mappable;
                    // updateSplit posts the new info again, clears swiped card data and reloads
                    // the fields.
                    updateSplit();
                    try {
                        // The fresh order is fetched separately; a failure here is logged and
                        // leaves the new payment info in place.
                        responseEventMessage = FormManager.WSSERVICE.getRequest("/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId());
                        mappable =  responseEventMessage.getMappable();
                        if (mappable instanceof com.selnoto.touchscreen.ui.Order) {
                            com.selnoto.touchscreen.ui.Order order = (com.selnoto.touchscreen.ui.Order)mappable;
                            FormManager.setOrder(order);
                            updateOrder(order);
                        }
                    } catch (Exception e) {
                        Log.e(e);
                    }
                }
            } catch (Exception e) {
               Log.e(e); 
            } finally {
                FormManager.setHandleOrderChange(true);
                AsyncModal.disposeProcessing();
            }
        });
    }
    
    /**
     * Asks for a split count; only 2 or more starts a split. Total and current split are both set
     * to the count, so the caption reads payment 1 of N.
     */
    protected void split() {
        Long split = Numpad.getNumber(Selnoto.getResourceBundle().getString(("SPLIT")), 2L, 1, 2);
        if (split != null && split > 1) {
            newPaymentInfo.setSplitTotal(split.intValue());
            newPaymentInfo.setSplit(split.intValue());
            updateSplit();
        }
    }
    
    /**
     * Posts the info to the paymentType endpoint; a NewPaymentInfo reply replaces it, drops any
     * swiped card data and reloads the screen, and errors are only logged.
     */
    protected void updateSplit() {
        try {
            ResponseEventMessage responseEventMessage =  FormManager.WSSERVICE.postRequest("/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/paymentType",
                    new Mappable[] {newPaymentInfo});
            Mappable mappable = responseEventMessage.getMappable();
            if (mappable instanceof NewPaymentInfo) {
                newPaymentInfo = (NewPaymentInfo)mappable;
                clearPaymentCardData();
                updateFromPaymentInfo(newPaymentInfo);
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }
    
    /**
     * Swipe-button path: with no terminal client from Utilities nothing happens.
     * getPaymentCardData runs inside invokeAndBlock so the UI keeps painting while the reader
     * waits. Its result is passed out through a ResponseEventMessage holder because the lambda can
     * only capture effectively final variables.
     */
    protected void swipe() {
        TerminalClient swipeButtonTerminalClient = Utilities.getSwipeButtonTerminalClient();
        if (swipeButtonTerminalClient != null) {
            AsyncModal modal = AsyncModal.swipe(swipeButtonTerminalClient);
            try {
                ResponseEventMessage eventMessage = new ResponseEventMessage();
                Display.getInstance().invokeAndBlock(() -> {
                    try {
                        eventMessage.setMappable(swipeButtonTerminalClient.getPaymentCardData());
                    } catch (Exception e) {
                        Log.e(e);
                    }
                });
                PaymentCardData paymentCardData = (PaymentCardData)eventMessage.getMappable();
                if (paymentCardData != null) {
                    // For bills the card data is posted as JSON to the server's
                    // /customer/byCardData with basic auth of the store id and the device UDID;
                    // only a successful status sets the customer, and other statuses are ignored.
                    if (newPaymentInfo.getType() == Payment.PAYMENT_BILL) {
                        Store store = Manager.getStore();
                        int connectTimeout = Configuration.getSocketConnectTimeout();
                        int readTimeout = Configuration.getSocketReadTimeout();
                        ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
                        FetchResult result = FetchResult.fetchAsString(Rest.post(RestClient.getServerUrl(store) + "/customer/byCardData").timeout(connectTimeout).readTimeout(readTimeout)
                                .body(mapper.writeValueAsString(paymentCardData)).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
                        if (result.getStatus().isSuccess()) {
                            MappingFactoryAdapter mappingFactoryAdapter = new MappingFactoryAdapter(store, store, store);
                            setCustomer(mappingFactoryAdapter.create(Customer.class, ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()))));
                        }
                    }  else if (newPaymentInfo.getType() == Payment.PAYMENT_GIFT && paymentCardData.getTrack2() != null) {
                        String track2Data = new String(Base64.decode(paymentCardData.getTrack2().getBytes()));
                        String accountNumber;
                        if (Manager.getGiftPaymentHandler() instanceof PaymentHandler) {
                            // With this gift handler the account number is the decoded track
                            // without its first and last characters, so 20 characters give the 18
                            // in between; a track shorter than 2 characters throws and is logged
                            // by the outer catch.
                            accountNumber = track2Data.substring(1, track2Data.length() - 1); 
                        } else {
                            // Other handlers parse the decoded track as track 2 with MagneticCard,
                            // not requiring a separator, and take both track data and account
                            // number from it.
                            SimpleTrackReader simpleTrackReader = new SimpleTrackReader(null, track2Data, null);
                            MagneticCard magneticCard = new MagneticCard();
                            magneticCard.setTrackTwoSeparatorRequired(false);
                            magneticCard.read(simpleTrackReader, 2);
                            track2Data = magneticCard.getTrackTwoData();
                            accountNumber = magneticCard.getAccountNumber();
                        }
                        paymentCardData = new PaymentCardData(Security.getInstance().getPublicKey(), track2Data);
                        paymentCardData.setNumber(Security.getInstance().getPublicKey(), accountNumber);
                        numberField.setText(accountNumber);
                        newPaymentInfo.setNumber(accountNumber);
                        // Gift cards have no expiry here, so the field is blanked while the number
                        // shows the account.
                        expDateField.setText("");
                        newPaymentInfo.setPaymentCardData(paymentCardData);
                        newPaymentInfo.setManualEntry(false);
                    }
                }
            } catch (Exception e) {
                Log.e(e);
            } finally {
                // The modal is disposed on every outcome, including failures.
                if (modal != null) {
                    modal.dispose();
                }
            }
        }
    }
    
    /**
     * Opens the seat picker; a null seat, as from a cancelled picker, does nothing. Otherwise the
     * seat is posted and the returned info reloads the screen.
     */
    protected void splitBySeats() {
        Integer seat = SplitBySeats.show();
        if (seat != null) {
            newPaymentInfo.setSeat(seat);
            try {
                ResponseEventMessage responseEventMessage =  FormManager.WSSERVICE.postRequest("/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/paymentType",
                        new Mappable[] {newPaymentInfo});
                Mappable mappable = responseEventMessage.getMappable();
                if (mappable instanceof NewPaymentInfo) {
                    newPaymentInfo = (NewPaymentInfo)mappable;
                    updateFromPaymentInfo(newPaymentInfo);
                }
            } catch (Exception e) {
                Log.e(e);
            }
        } 
    }
    
    /**
     * A card swipe can change the payment type. A selected type of PAYMENT_CREDIT,
     * PAYMENT_CREDIT_AUTH_ONLY, PAYMENT_DEBIT or PAYMENT_GIFT is kept. Otherwise the first available
     * type is picked, in the order PAYMENT_CREDIT (only if handleCredit), PAYMENT_EXT_CREDIT,
     * PAYMENT_CREDIT_AUTH_ONLY, PAYMENT_DEBIT, PAYMENT_EXT_DEBIT, PAYMENT_GIFT.
     */
    protected void paymentCardSwiped(PaymentCardData paymentCardData) {
        newPaymentInfo.setPaymentCardData(paymentCardData);
        newPaymentInfo.setManualEntry(false);
        Integer selectedType = getSelectedPaymentType();
        Integer paymentType = null;
        if (selectedType != null && (selectedType == Payment.PAYMENT_CREDIT || selectedType == Payment.PAYMENT_CREDIT_AUTH_ONLY || selectedType == Payment.PAYMENT_DEBIT || selectedType == Payment.PAYMENT_GIFT)) {
            paymentType = selectedType;
        } else if (paymentTypes.contains(Payment.PAYMENT_CREDIT) && Configuration.handleCredit()) {
            paymentType = Payment.PAYMENT_CREDIT;
        } else if (paymentTypes.contains(Payment.PAYMENT_EXT_CREDIT)) {
            paymentType = Payment.PAYMENT_EXT_CREDIT;
        } else if (paymentTypes.contains(Payment.PAYMENT_CREDIT_AUTH_ONLY)) {
            paymentType = Payment.PAYMENT_CREDIT_AUTH_ONLY;
        } else if (paymentTypes.contains(Payment.PAYMENT_DEBIT)) {
            paymentType = Payment.PAYMENT_DEBIT;
        } else if (paymentTypes.contains(Payment.PAYMENT_EXT_DEBIT)) {
            paymentType = Payment.PAYMENT_EXT_DEBIT;
        } else if (paymentTypes.contains(Payment.PAYMENT_GIFT)) {
            paymentType = Payment.PAYMENT_GIFT;
        }
        // The type is switched only when a type is selected and differs from the chosen one.
        // selectPaymentTypeButton may reload the info, so the card data and manual flag are set
        // again afterwards.
        if ((paymentType != null && selectedType != null && !paymentType.equals(selectedType))) {
            selectPaymentTypeButton(paymentType);
            newPaymentInfo.setPaymentCardData(paymentCardData);
            newPaymentInfo.setManualEntry(false);
        } else if (newPaymentInfo.isNumberDisabled() || newPaymentInfo.isExpDateDisabled()) {
            newPaymentInfo.setPaymentCardData(null);
        }
        // The card is shown only when both number and expiry entry are enabled for the type now
        // loaded.
        if (!newPaymentInfo.isNumberDisabled() && !newPaymentInfo.isExpDateDisabled()) {
            boolean enteredNumber = true;
            // For credit with PAYMENT_CREDIT_PROMPT_LAST_4 on, the user must type the last four
            // characters of the masked number: a number ending 1234 needs 1234. A mismatch or
            // cancel drops the card data and asks for another swipe.
            if (paymentType != null && paymentType == Payment.PAYMENT_CREDIT && Boolean.parseBoolean(Manager.getStore().getParam("PAYMENT_CREDIT_PROMPT_LAST_4"))) {
                Numpad numpad = new Numpad();
                numpad.setMin(4);
                numpad.setMax(4);
                String last4 = Numpad.getNumberStr(Selnoto.getResourceBundle().getString("LAST_4_DIGITS"), numpad);
                if (last4 == null || last4.isEmpty() || !last4.equals(paymentCardData.getMaskedNumber().substring(paymentCardData.getMaskedNumber().length() - 4))) {
                    enteredNumber = false;
                    new Notification(Selnoto.getResourceBundle().getString("CARD_READER"), Selnoto.getResourceBundle().getString("SWIPE_AGAIN")).show();
                }
            }
            if (enteredNumber) {
                numberField.setText(paymentCardData.getMaskedNumber());
                // Expiry is masked because it travels inside the card data, not the field.
                expDateField.setText("****");
                nameLabel.setText(paymentCardData.getName());
                nameLabel.setHidden(false);
            } else {
                newPaymentInfo.setPaymentCardData(null);
            }
        }
        revalidate();
    }
    
    /**
     * Messages may arrive off the EDT, so all UI work is posted with callSerially. CardData is
     * handled only for PAYMENT_GIFT, and Customer only while name entry is enabled.
     */
    @Override
    public void fireEvent(EventMessage event) {
        if (event.getMappable() instanceof PaymentCardData) {
            PaymentCardData paymentCardData = (PaymentCardData)event.getMappable();
            Display.getInstance().callSerially(() -> paymentCardSwiped(paymentCardData));
        } else if (event.getMappable() instanceof CardData) {
            if (newPaymentInfo.getType() == Payment.PAYMENT_GIFT) {
                Display.getInstance().callSerially(() -> {
                    try {
                        PaymentClient.getPaymentTypeUrl(Manager.getStore(), Payment.PAYMENT_GIFT);
                        new GiftClient();
                        CardData magneticCard = ((CardData)event.getMappable());
                        PaymentCardData paymentCardData;
                        String accountNumber;
                        // Same track 2 rules as swipe: with this gift handler the number is the
                        // decoded track minus its first and last characters.
                        if (Manager.getGiftPaymentHandler() instanceof PaymentHandler) {
                            String track2Data = new String(Base64.decode(magneticCard.getTrack2().getBytes()));
                            accountNumber = track2Data.substring(1, track2Data.length() - 1);
                            paymentCardData = new PaymentCardData(Security.getInstance().getPublicKey(), track2Data);
                            paymentCardData.setNumber(Security.getInstance().getPublicKey(), accountNumber);
                            numberField.setText(accountNumber);
                            newPaymentInfo.setNumber(accountNumber);
                        } else {
                            MagneticCard magneticCard2 = new MagneticCard();
                            magneticCard2.setTrackTwoSeparatorRequired(false);
                            // Other handlers read track 2 from Manager's card reader rather than
                            // from the event's data.
                            magneticCard2.read(Manager.getCardReader(), 2);
                            paymentCardData = new PaymentCardData(Security.getInstance().getPublicKey(), magneticCard2.getTrackTwoData());
                            paymentCardData.setNumber(Security.getInstance().getPublicKey(), magneticCard2.getAccountNumber());
                            numberField.setText(magneticCard2.getAccountNumber());
                            newPaymentInfo.setNumber(magneticCard2.getAccountNumber());   
                        }
                        expDateField.setText("");
                        newPaymentInfo.setPaymentCardData(paymentCardData);
                        newPaymentInfo.setManualEntry(false);
                    } catch (Exception e) {
                        Log.e(e);
                    }
                    revalidate();
                });
            }
        } else if (event.getMappable() instanceof Customer) {
            if (!newPaymentInfo.isNameDisabled()) {
                Display.getInstance().callSerially(() -> setCustomer((Customer)event.getMappable()));
            }
        }
        // The form repaint is queued after the handlers above, and only when this component sits
        // on a form.
        if (getComponentForm() != null) {
            Display.getInstance().callSerially(() -> getComponentForm().repaint());
        }
    }
    
    /**
     * Removes the three exclusive registrations made in initComponent before the base class
     * deinitializes.
     */
    @Override
    protected void deinitialize() {
        FormManager.WSSERVICE.removeExclusiveEventMessageListenerByClassname(this, CardData.class.getName());
        FormManager.WSSERVICE.removeExclusiveEventMessageListenerByClassname(this, PaymentCardData.class.getName());
        FormManager.WSSERVICE.removeExclusiveEventMessageListenerByClassname(this, Customer.class.getName());
        super.deinitialize();
    }
    
    /**
     * Acts only when card data is present: it is removed, manual entry turned back on, and name,
     * expiry and number blanked. Typed values with no card data are left as they are.
     */
    protected void clearPaymentCardData() {
        if (newPaymentInfo.getPaymentCardData() != null) {
            newPaymentInfo.setPaymentCardData(null);
            newPaymentInfo.setManualEntry(true);
            nameLabel.setText(null);
            setExpDate(null);
            setNumber(null);
        }
    }
    
    /**
     * Fetches the order's payment type buttons; the list is taken only if its first mappable is a
     * Button. Each numeric action is also added to paymentTypes, while non-numeric actions are
     * returned as buttons but not recorded. Errors are logged and whatever was gathered is
     * returned.
     */
    protected ArrayList<Button> getPaymentTypes() {
        ArrayList<Button> paymentTypes = new ArrayList<Button>();
        try {
            ResponseEventMessage responseEventMessage =  FormManager.WSSERVICE.getRequest("/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/paymentTypes");
            if (responseEventMessage != null) {
                List list = responseEventMessage.getMappables();
                if (!list.isEmpty() && list.get(0) instanceof Button) {
                    // The raw list is copied into a typed list; only its first element was checked
                    // to be a Button.
                    List<Button> buttons = new ArrayList<Button>(list);
                    paymentTypes.addAll(buttons);
                    for (Button button : paymentTypes) {
                        try {
                            this.paymentTypes.add(Integer.parseInt(button.getAction()));
                        } catch (NumberFormatException nfe) {
                            //Only numeric actions are payment types
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }
        return paymentTypes;
    }

    /**
     * True for exactly five types: credit, external credit, credit auth only, debit and external
     * debit; gift, cash, bill and room charge give false.
     */
    protected static boolean isCreditOrDebit(int type) {
        return type == Payment.PAYMENT_CREDIT || type == Payment.PAYMENT_EXT_CREDIT || type == Payment.PAYMENT_CREDIT_AUTH_ONLY || type == Payment.PAYMENT_DEBIT || type == Payment.PAYMENT_EXT_DEBIT;
    }
    
    /**
     * May return null when no type is selected; selectPaymentType and paymentCardSwiped check for
     * that.
     */
    protected abstract Integer getSelectedPaymentType();
    
    /**
     * Called from process and paymentCardSwiped to select a type by its code; callers reapply any
     * data they need after it.
     */
    protected abstract void selectPaymentTypeButton(Integer paymentType);
    
    /**
     * Shows or hides the swipe prompt; selectPaymentType calls it for bill and gift types when a
     * payment terminal client exists.
     */
    protected abstract void showSwipe(boolean b);
    
    /**
     * Shows the given order; called from updateFromPaymentInfo and after a sale returns new
     * payment info.
     */
    protected abstract void updateOrder(com.selnoto.touchscreen.ui.Order order);
    
    protected abstract void setForceEnabled(boolean b);
    
    protected abstract void setSplitBySeatsEnabled(boolean b);
    
    protected abstract void setSplitEnabled(boolean b);

}
