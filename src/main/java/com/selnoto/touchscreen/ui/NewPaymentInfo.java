/*
 * Holds what the payment entry screen collects for one new payment: payment type, amounts, card
 * fields, split and seat, UI enable flags and terminal response. It checks those inputs against
 * the order and store before a payment is built, then copies them into a Payment. read and write
 * move every field to and from a map through MappingFactory. verifyPayment is meant to run first:
 * it may pick the cash drawer, which populatePayment later attaches. populatePayment converts the
 * tendered field to home currency in place. For a foreign-currency cash payment, verifyPayment and
 * populatePayment use the same rule to turn entered amounts back into home-currency values.
 */
package com.selnoto.touchscreen.ui;

import com.codename1.io.Log;
import com.codename1.util.Base64;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.host.CreditCard;
import com.selnoto.host.PaymentCardData;
import com.selnoto.net.Security;
import com.selnoto.touchscreen.ActivityEvent;
import com.selnoto.touchscreen.CashDrawer;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Payment;
import com.selnoto.touchscreen.PaymentTerminal;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.rest.internal.PaymentRest;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.Map;

/**
 * Amounts here are plain long values in the order's currency units, apart from the
 * foreign-currency cash case handled in verifyPayment and populatePayment.
 */
public class NewPaymentInfo extends MappableAdapter {
    protected int type;
    protected String name;
    protected String number;
    protected String numberFrom;
    protected String expDate;
    protected boolean manualEntry;
    protected boolean cashBack;
    protected String securityCode;
    protected String securityCodeConf;
    protected String foreignCurrencyCode;
    /**
     * Amount the customer hands over; in cash-back mode it is the cash-back amount itself, and in
     * foreign-currency cash it stays in the foreign currency until populatePayment converts it.
     */
    protected long tendered;
    protected long subTotal;
    protected long surcharge;
    protected long gratuity;
    protected long tip;
    protected Long customer;
    protected String folio;
    protected String approval;
    protected String avsZipOnly;
    /**
     * Divisor for sharing the balance and suggested gratuity; null means no split, and zero would
     * make the division in getOriginalAmount throw.
     */
    protected Integer split;
    protected Integer splitTotal;
    protected Integer seat;
    protected boolean force;
    protected boolean splitBySeatsDisabled;
    /**
     * The disabled flags below travel through read and write; of them, only surchargeDisabled is
     * read by the payment logic in this class, through getFinalSurcharge and populatePayment.
     */
    protected boolean tenderedDisabled;
    protected boolean subTotalDisabled;
    protected boolean gratuityDisabled;
    protected boolean tipDisabled;
    protected boolean infoDisabled;
    protected boolean nameDisabled;
    protected boolean numberDisabled;
    protected boolean expDateDisabled;
    protected boolean manualEntryDisabled;
    protected boolean forceDisabled;
    protected boolean securityCodeDisabled;
    protected boolean cashButtonsDisabled;
    protected boolean splitDisabled;
    protected boolean surchargeDisabled;
    protected String responseCode;
    protected String responseMsg;
    protected CashDrawer cashDrawer;
    protected PaymentTerminal paymentTerminal;
    /**
     * Written out by write when set, but read does not restore it.
     */
    protected Order order;
    protected long orderTotal;
    protected long orderTaxTotal;
    protected long orderCompTotal;
    protected long orderDiscountTotal;
    protected boolean tipAndGratuityBeforeCompAndDisc;
    protected boolean tipAndGratuityAfterTax;
    protected boolean showPayment;
    protected String qrCode;

    /**
     * When present, the card was not keyed by hand; its expiry date is held Base64-encoded and
     * encrypted, and verifyPayment decodes it before checking it.
     */
    protected PaymentCardData paymentCardData;
    /**
     * Like order, this is written by write but not rebuilt by read.
     */
    protected PaymentCardData paymentCardDataFrom;

    /**
     * True unless this type is handled by the terminal's payment device and that device's IP
     * address starts with 127.0.0. (local loopback); the device is cast from
     * terminal.getPaymentTerminal() and must exist when the type is supported.
     */
    public boolean showProcessing(Store store, Terminal terminal) {
        return !terminal.isSupportedByPaymentTerminal(store, getType()) || !((PaymentTerminal) terminal.getPaymentTerminal()).getIp().startsWith("127.0.0.");
    }

    @Override
    public void read(MappingFactory factory, Map m) throws Exception {
        // Plain fields are copied through the factory getters; only the three nested or referenced
        // values below are guarded against a missing key.
        super.read(factory, m);
        setType(factory.getInteger(m, "type"));
        setName(factory.getString(m, "name"));
        setNumber(factory.getString(m, "number"));
        setNumberFrom(factory.getString(m, "numberFrom"));
        setExpDate(factory.getString(m, "expDate"));
        setManualEntry(factory.getBoolean(m, "manualEntry"));
        setCashBack(factory.getBoolean(m, "cashBack"));
        setSecurityCode(factory.getString(m, "securityCode"));
        setSecurityCodeConf(factory.getString(m, "securityCodeConf"));
        setForeignCurrencyCode(factory.getString(m, "foreignCurrencyCode"));
        setTendered(factory.getLong(m, "tendered"));
        setSubTotal(factory.getLong(m, "subTotal"));
        setSurcharge(factory.getLong(m, "surcharge"));
        setGratuity(factory.getLong(m, "gratuity"));
        setTip(factory.getLong(m, "tip"));
        setCustomer(factory.getLong(m, "customer"));
        setFolio(factory.getString(m, "folio"));
        setApproval(factory.getString(m, "approval"));
        setAvsZipOnly(factory.getString(m, "avsZipOnly"));
        setSplit(factory.getInteger(m, "split"));
        setSplitTotal(factory.getInteger(m, "splitTotal"));
        setSeat(factory.getInteger(m, "seat"));
        setForce(factory.getBoolean(m, "force"));
        setNameDisabled(factory.getBoolean(m, "nameDisabled"));
        setNumberDisabled(factory.getBoolean(m, "numberDisabled"));
        setExpDateDisabled(factory.getBoolean(m, "expDateDisabled"));
        setManualEntryDisabled(factory.getBoolean(m, "manualEntryDisabled"));
        setForceDisabled(factory.getBoolean(m, "forceDisabled"));
        setSplitBySeatsDisabled(factory.getBoolean(m, "splitBySeatsDisabled"));
        setTenderedDisabled(factory.getBoolean(m, "tenderedDisabled"));
        setSubTotalDisabled(factory.getBoolean(m, "subTotalDisabled"));
        setGratuityDisabled(factory.getBoolean(m, "gratuityDisabled"));
        setTipDisabled(factory.getBoolean(m, "tipDisabled"));
        setSecurityCodeDisabled(factory.getBoolean(m, "securityCodeDisabled"));
        setInfoDisabled(factory.getBoolean(m, "infoDisabled"));
        setCashButtonsDisabled(factory.getBoolean(m, "cashButtonsDisabled"));
        setSplitDisabled(factory.getBoolean(m, "splitDisabled"));
        setSurchargeDisabled(factory.getBoolean(m, "surchargeDisabled"));

        setResponseCode(factory.getString(m, "responseCode"));
        setResponseMsg(factory.getString(m, "responseMsg"));

        setOrderTotal(factory.getLong(m, "orderTotal"));
        setOrderTaxTotal(factory.getLong(m, "orderTaxTotal"));
        setOrderCompTotal(factory.getLong(m, "orderCompTotal"));
        setOrderDiscountTotal(factory.getLong(m, "orderDiscountTotal"));
        setTipAndGratuityBeforeCompAndDisc(factory.getBoolean(m, "tipAndGratuityBeforeCompAndDisc"));
        setTipAndGratuityAfterTax(factory.getBoolean(m, "tipAndGratuityAfterTax"));
        setShowPayment(factory.getBoolean(m, "showPayment"));
        setQrCode(factory.getString(m, "qrCode"));

        // The drawer and payment terminal arrive as ids and are resolved through the factory,
        // which uses the map's @url entry along with the id.
        if(m.get("cashDrawer") != null) {
            setCashDrawer(factory.get(CashDrawer.class, factory.getLong(m, "cashDrawer"), factory.getString(m, "@url")));
        }
        if (m.get("paymentTerminal") != null) {
            setPaymentTerminal(factory.get(PaymentTerminal.class, factory.getLong(m, "paymentTerminal"), factory.getString(m, "@url")));
        }

        if(m.get("paymentCardData") != null) {
            // Card data comes as a nested map and is built as a new object, not looked up by id.
            setPaymentCardData(factory.create(PaymentCardData.class, (Map)m.get("paymentCardData")));
        }
    }

    @Override
    public Map write(MappingFactory factory, boolean full) {
        // Mirrors read key for key, so a new field needs a matching put here and a setter call in
        // read, or it will not survive a round trip.
        Map m = super.write(factory, full);
        factory.put(m, "type", getType());
        factory.put(m, "name", getName());
        factory.put(m, "number", getNumber());
        factory.put(m, "numberFrom", getNumberFrom());
        factory.put(m, "expDate", getExpDate());
        factory.put(m, "manualEntry", isManualEntry());
        factory.put(m, "cashBack", isCashBack());
        factory.put(m, "securityCode", getSecurityCode());
        factory.put(m, "securityCodeConf", getSecurityCodeConf());
        factory.put(m, "foreignCurrencyCode", getForeignCurrencyCode());
        factory.put(m, "tendered", getTendered());
        factory.put(m, "subTotal", getSubTotal());
        factory.put(m, "surcharge", getSurcharge());
        factory.put(m, "gratuity", getGratuity());
        factory.put(m, "tip", getTip());
        factory.put(m, "customer", getCustomer());
        factory.put(m, "folio", getFolio());
        factory.put(m, "approval", getApproval());
        factory.put(m, "avsZipOnly", getAvsZipOnly());
        factory.put(m, "split", getSplit());
        factory.put(m, "splitTotal", getSplitTotal());
        factory.put(m, "seat", getSeat());
        factory.put(m, "force", isForce());
        factory.put(m, "nameDisabled", isNameDisabled());
        factory.put(m, "numberDisabled", isNumberDisabled());
        factory.put(m, "expDateDisabled", isExpDateDisabled());
        factory.put(m, "manualEntryDisabled", isManualEntryDisabled());
        factory.put(m, "forceDisabled", isForceDisabled());
        factory.put(m, "splitBySeatsDisabled", isSplitBySeatsDisabled());
        factory.put(m, "tenderedDisabled", isTenderedDisabled());
        factory.put(m, "subTotalDisabled", isSubTotalDisabled());
        factory.put(m, "gratuityDisabled", isGratuityDisabled());
        factory.put(m, "tipDisabled", isTipDisabled());
        factory.put(m, "securityCodeDisabled", isSecurityCodeDisabled());
        factory.put(m, "infoDisabled", isInfoDisabled());
        factory.put(m, "cashButtonsDisabled", isCashButtonsDisabled());
        factory.put(m, "splitDisabled", isSplitDisabled());
        factory.put(m, "surchargeDisabled", isSurchargeDisabled());

        factory.put(m, "responseCode", getResponseCode());
        factory.put(m, "responseMsg", getResponseMsg());

        // References go out as ids only, matching the id lookups in read.
        factory.put(m, "cashDrawer", getCashDrawer() == null ? null : getCashDrawer().getId());
        factory.put(m, "paymentTerminal", getPaymentTerminal() != null ? getPaymentTerminal().getId() : null);

        factory.put(m, "orderTotal", getOrderTotal());
        factory.put(m, "orderTaxTotal", getOrderTaxTotal());
        factory.put(m, "orderCompTotal", getOrderCompTotal());
        factory.put(m, "orderDiscountTotal", getOrderDiscountTotal());
        factory.put(m, "tipAndGratuityBeforeCompAndDisc", isTipAndGratuityBeforeCompAndDisc());
        factory.put(m, "tipAndGratuityAfterTax", isTipAndGratuityAfterTax());
        factory.put(m, "showPayment", isShowPayment());
        factory.put(m, "qrCode", getQrCode());

        // Nested objects are written as full sub-maps with the same full flag; an absent one
        // leaves its key out of the map instead of writing null.
        if(order != null) {
            m.put("order", order.write(factory, full));
        }

        if(paymentCardData != null) {
            m.put("paymentCardData", paymentCardData.write(factory, full));
        }

        if(paymentCardDataFrom != null) {
            m.put("paymentCardDataFrom", paymentCardDataFrom.write(factory, full));
        }

        return m;
    }

    /**
     * Share of the balance due this payment covers, using long division, which drops the
     * remainder: a balance of 1000 split 3 ways gives 333 per share.
     */
    public long getOriginalAmount(CustomerOrder order) {
        return getSplit() == null ?
            order.getBalanceDue() :
            order.getBalanceDue() / getSplit();
    }

    /**
     * Same share taken from the balance minus tax and floored at zero: balance 1000, tax 100,
     * split 2 gives 450; balance 500 with tax 800 gives 0 instead of -300.
     */
    public long getOriginalAmountBeforeTax(CustomerOrder order) {
        long v = getSplit() == null ?
            order.getBalanceDue() - order.getTax() :
                (order.getBalanceDue() - order.getTax()) / getSplit();

        return v < 0 ? 0 : v;
    }

    public long getOriginalGratuity(CustomerOrder order) {
        // Suggested gratuity not yet applied to the order: suggested 300 with 0 applied gives 300,
        // or 150 per share when split 2.
        long gratuity = order.getGratuitySuggested() - order.getGratuity();
        long result = 0;
        if(gratuity > 0) {
            result = getSplit() == null ?
                gratuity : gratuity / getSplit();
        } else if(order.getType() == CustomerOrder.TYPE_REFUND && gratuity < 0) {
            result = getSplit() == null ?
                    -gratuity : -gratuity / getSplit();
        }

        return result;
    }

    /**
     * Cash and check never show cash back, whatever the store allows for them.
     */
    public boolean showCashBack(Store store, int type) {
        return store.allowCashBack(type) && !(type == Payment.PAYMENT_CASH || type == Payment.PAYMENT_CHECK);
    }

    /**
     * Runs the checks in a fixed order, and each later stage runs only while s still reports
     * success, so the first failure's message is the one returned. The amount checks come first,
     * then the foreign-currency conversion, balance limits, saving a new order, per-type card and
     * permission checks, and last the cash drawer check.
     */
    public Status verifyPayment(UIRequestEventMessage msg, Store store, Terminal terminal, CustomerOrder order, Long empID) throws Exception {
        Status s = new Status();
        ResourceBundle rb = ResourceBundle.getInstance();

        // Called for its effect on msg; the returned value is not used here.
        msg.getForcedByUser(store);

        // Working copies used by the limit checks further down; the foreign-currency branch may
        // replace them with home-currency values, while the first checks test the amounts as
        // entered.
        long subTotal = getSubTotal();
        long gratuity = getGratuity();
        long tip = getTip();

        if (getType() == 0) {
            s.setError(true);
            s.setMessage(rb.getString("SELECT_PAYMENT_TYPE"));

        } else if(getSubTotal() == 0 && getGratuity() == 0 && getTip() == 0) {
            s.setError(true);
            s.setMessage(rb.getString("ENTER_ONE_AMOUNT"));

        } else if (getSubTotal() < 0) {
            s.setError(true);
            s.setMessage(rb.getString("INVALID_AMOUNT"));

        } else if (getGratuity() < 0) {
            s.setError(true);
            s.setMessage(rb.getString("INVALID_GRATUITY_AMOUNT"));

        } else if (getTip() < 0) {
            s.setError(true);
            s.setMessage(rb.getString("INVALID_TIP_AMOUNT"));

        } else if (getTendered() < 0) {
            s.setError(true);
            s.setMessage(rb.getString("INVALID_TENDERED_AMOUNT"));

        } else if (!showCashBack(store, getType())) {
            // When cash back is not offered (always so for cash and check), the amount handed over
            // must cover the full payment: subtotal 1000, surcharge 30 and tip 100 give 1130, so
            // tendering 1100 fails.
            long tot = getSubTotal() + getFinalSurcharge() + getGratuity() + getTip();
            if (tendered < tot) {
                s.setError(true);
                s.setMessage(rb.getString("AMOUNT_TENDERED_LESS_THAN_TOTAL", new String[] {rb.getString("CURRENCY_SYMBOL")+ Formatter.formatAmount(tot)}));
            }
        }

        // On the first payment of a future order, a store parameter can require a minimum deposit
        // given as a percentage of the order total.
        if (s.isSuccess() && order.isFutureOrder() && order.getPaymentCount() == 0) {
            long minimumDepositPercentage = Configuration.getLongParam(store, "FUTURE_ORDER_MIN_DEPOSIT_PERCENTAGE",0);
            if (minimumDepositPercentage > 0) {
                // Rounded to the nearest unit: a total of 5000 at 25 percent needs 1250, so a
                // subtotal of 1000 fails, while a zero subtotal skips this check.
                long minimumDeposit = Math.round(order.getTotal() * minimumDepositPercentage / 100.0);
                if (minimumDeposit > 0 && getSubTotal() != 0 && minimumDeposit > getSubTotal()) {
                    s.setError(true);
                    s.setMessage(rb.getString("FUTURE_ORDER_MINIMUM_DEPOSIT_OF_X_NOT_MET_Y_PERCENTAGE", new String[]{
                            Formatter.formatAmount(minimumDeposit),
                            Formatter.formatPercentage(minimumDepositPercentage * 100)
                    }));
                }
            }
        }

        if (s.isSuccess() && getType() == Payment.PAYMENT_CASH && getForeignCurrencyCode() != null) {
            // Foreign-currency cash: the entered amounts are in the foreign currency and are
            // turned back into home currency before the balance checks below.
            Long exchangeRate = store.getExchangeRate(getForeignCurrencyCode());

            long sAmount = Payment.exchangeToForeignCurrency(exchangeRate, getOriginalAmount(order));
            long sGratuity = Payment.exchangeToForeignCurrency(exchangeRate, getOriginalGratuity(order));
            long amount = getSubTotal();
            long bGratuity = getGratuity();
            long bTip = getTip();
            // If the entered amount equals the suggested share after conversion, the exact
            // home-currency share is used instead of converting it back. This keeps accepting the
            // suggested amount equal to the balance. Any other amount is converted from the
            // foreign currency.
            subTotal = sAmount == amount ? getOriginalAmount(order) : Payment.exchangeFromForeignCurrency(exchangeRate.longValue(), amount);
            gratuity = sGratuity == bGratuity ? getOriginalGratuity(order) : Payment.exchangeFromForeignCurrency(exchangeRate.longValue(), bGratuity);
            // Tip has no suggested value to match, so it is always converted.
            tip = Payment.exchangeFromForeignCurrency(exchangeRate, bTip);
        }

        if (s.isSuccess()) {
            long dueAmount = order.getBalanceDue();
            long dueBeforeTax = order.getBalanceDue() - order.getTax();
            if(dueBeforeTax < 0) {
                dueBeforeTax = 0;
            }

            // Credit authorization only, and house bills when USE_BILL_AS_TAB is true, skip the
            // limits below entirely.
            if(getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY || (getType() == Payment.PAYMENT_BILL && Boolean.parseBoolean(store.getParam("USE_BILL_AS_TAB")))) {
                //No amount restrictions on these types
            } else if(store.beforeTaxOnly(getType()) && subTotal > dueBeforeTax && !Manager.getUser().isGranted("PAY_OVERRIDE_BEFORE_TAX_ONLY")) {
                // The message is set without marking an error here; msg.isGranted is then given s
                // and the override permission, so the outcome of this branch rests on that call.
                s.setMessage(rb.getString("AMOUNT_GREAT_THAN_DUE_BEFORE_TAX", new String[] {rb.getString("CURRENCY_SYMBOL")+ Formatter.formatAmount(dueBeforeTax)}));
                msg.isGranted(store, "PAY_OVERRIDE_BEFORE_TAX_ONLY", s);
            } else if(subTotal > dueAmount) {
                s.setError(true);
                s.setMessage(rb.getString("AMOUNT_GREAT_THAN_DUE", new String[] {rb.getString("CURRENCY_SYMBOL")+ Formatter.formatAmount(dueAmount)}));
            }
        }

        // Repeats the earlier zero check on the working values, which the foreign-currency branch
        // may have replaced.
        if (s.isSuccess() && subTotal == 0 && gratuity == 0 && tip == 0) {
            s.setError(true);
            s.setMessage(rb.getString("ENTER_ONE_AMOUNT"));
        }

        // A house bill or a future order with a customer or employee requires the order manager's
        // current order to be processed first when it is still new. Any exception is logged and
        // reported as a server communication error.
        if (s.isSuccess() && Manager.getOrderManager().getOrder().isNew() && (order.getCustomer() != null || empID != null) && (getType() == Payment.PAYMENT_BILL || order.isFutureOrder())) {
            try {
                Manager.getOrderManager().process(true);
            } catch (Exception ex) {
                s.setError(true);
                s.setMessage(rb.getString("SERVER_COMM_ERROR"));
                Log.e(ex);
            }
        }

        if (s.isSuccess()) {
            // When the terminal's payment device handles the type, no card fields are checked
            // here; only permissions are requested.
            if(terminal.isSupportedByPaymentTerminal(store, getType())) {
                if (getType() == Payment.PAYMENT_CREDIT || getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY) {
                    // The force permission is requested only when the base PAY_CREDIT request
                    // returns true and force is set.
                    if (msg.isGranted(store, "PAY_CREDIT", s) && force) {
                        msg.isGranted(store, "PAY_CREDIT_FORCE", s);
                    }
                } else if (getType() == Payment.PAYMENT_DEBIT) {
                    msg.isGranted(store, "PAY_DEBIT", s);
                } else if (getType() == Payment.PAYMENT_GIFT) {
                    msg.isGranted(store, "PAY_GIFT", s);
                }
            } else if (getType() == Payment.PAYMENT_CREDIT || getType() == Payment.PAYMENT_EXT_CREDIT || getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY) {
                // No card data means the card details were keyed in, so the number and expiry
                // fields must be checked.
                boolean manual = getPaymentCardData() == null;
                if(manual) {
                    // An empty number is an error only when Configuration.isRealCredit is true for
                    // this store and type; otherwise the empty number passes.
                    if(getNumber() == null || getNumber().length() == 0) {
                        if(Configuration.isRealCredit(store, getType())) {
                            s.setError(true);
                            s.setMessage(rb.getString("ENTER_CC_NUMBER"));
                        }
                    } else if (getNumber().length() < 6 || !CreditCard.isValid(getNumber())) {
                        s.setError(true);
                        s.setMessage(rb.getString("INVALID_CC_NUMBER"));
                    }
                    if (s.isSuccess()) {
                        // The expiry date is checked only after the number passes: empty, then
                        // format, then expired, with the same isRealCredit rule for an empty
                        // value.
                        if(getExpDate() == null || getExpDate().length() == 0) {
                            if(Configuration.isRealCredit(store, getType())) {
                                s.setError(true);
                                s.setMessage(rb.getString("ENTER_EXP_DATE"));
                            }
                        } else if (!CreditCard.isValidExpDateFormat(getExpDate())) {
                            s.setError(true);
                            s.setMessage(rb.getString("INVALID_EXP_DATE"));
                        } else if (CreditCard.isExpired(getExpDate())) {
                            s.setError(true);
                            s.setMessage(rb.getString("CC_EXPIRED"));
                        }
                    }
                } else {
                    if(getPaymentCardData().getExpDate() != null) {
                        // Reverses the stored form: Base64 decode, decrypt with the shared
                        // Security instance, then read the bytes as UTF-8 before the expiry test.
                        String expDate = new String(Security.getInstance().decrypt(Base64.decode(getPaymentCardData().getExpDate().getBytes())),  "UTF8");
                        if (CreditCard.isExpired(expDate)) {
                            s.setError(true);
                            s.setMessage(rb.getString("CC_EXPIRED"));
                        }
                    }
                }

                if(s.isSuccess() && Configuration.isRealCredit(store, getType()) && Boolean.parseBoolean(store.getParam("CREDIT_CARD_SECURITY_CODE_MANDATORY"))) {
                    // When the code is mandatory, both a non-empty security code and a
                    // confirmation value of exactly 1 are required.
                    if(getSecurityCode() == null || getSecurityCode().length() == 0  || getSecurityCodeConf() == null || !getSecurityCodeConf().equals("1")) {
                        s.setError(true);
                        s.setMessage(rb.getString("ENTER_CREDIT_CARD_SECURITY_CODE"));
                    }
                }

                // Short-circuit order matters: credit and auth-only request PAY_CREDIT, external
                // credit requests PAY_EXT_CREDIT, and each request runs only if the earlier terms
                // held. The term excluding external credit ends the chain for that type, so
                // PAY_CREDIT_MANUAL and the force permission are requested only for the two credit
                // types.
                if(s.isSuccess() && (getType() != Payment.PAYMENT_CREDIT && getType() != Payment.PAYMENT_CREDIT_AUTH_ONLY || msg.isGranted(store, "PAY_CREDIT", s)) && (getType() != Payment.PAYMENT_EXT_CREDIT || msg.isGranted(store, "PAY_EXT_CREDIT", s)) && getType() != Payment.PAYMENT_EXT_CREDIT && (!manual || msg.isGranted(store, "PAY_CREDIT_MANUAL", s)) && force) {
                    msg.isGranted(store, "PAY_CREDIT_FORCE", s);
                }
            } else {
                if (getType() == Payment.PAYMENT_BILL) {
                    // A house bill needs the employee id passed in; the order's customer alone
                    // does not satisfy this check.
                    if (empID == null) {
                        s.setError(true);
                        s.setMessage(rb.getString("ENTER_CUSTOMER"));
                    } else if (msg.isGranted(store, "PAY_BILL", s) && force) {
                        msg.isGranted(store, "PAY_BILL_FORCE", s);
                    }
                } else if (getType() == Payment.PAYMENT_CASH) {
                    msg.isGranted(store, "PAY_CASH", s);
                } else if (getType() == Payment.PAYMENT_DEBIT) {
                    msg.isGranted(store, "PAY_DEBIT", s);
                } else if (getType() == Payment.PAYMENT_EXT_DEBIT) {
                    msg.isGranted(store, "PAY_EXT_DEBIT", s);
                } else if (getType() == Payment.PAYMENT_GIFT) {
                    // A number or card data is required for gift payments only when the store has
                    // a non-empty PAYMENT_GIFT_TERMINAL_ID parameter.
                    if((store.getParam("PAYMENT_GIFT_TERMINAL_ID") != null && store.getParam("PAYMENT_GIFT_TERMINAL_ID").length() > 0) && (getNumber() == null || getNumber().length() == 0) && getPaymentCardData() == null) {
                        s.setError(true);
                        s.setMessage(rb.getString("ENTER_NUMBER"));
                    }
                    if (s.isSuccess()) {
                        msg.isGranted(store, "PAY_GIFT", s);
                    }
                } else if (getType() == Payment.PAYMENT_EXT_GIFT) {
                    msg.isGranted(store, "PAY_EXT_GIFT", s);
                } else if (getType() == Payment.PAYMENT_COUPON) {
                    msg.isGranted(store, "PAY_COUPON", s);
                } else if (getType() == Payment.PAYMENT_CHECK) {
                    msg.isGranted(store, "PAY_CHECK", s);
                } else if (getType() == Payment.PAYMENT_ROOM_CHARGE) {
                    // Room charge always needs a number before its permission is requested.
                    if (getNumber() == null || getNumber().length() == 0) {
                        s.setError(true);
                        s.setMessage(rb.getString("ENTER_NUMBER"));
                    }
                    if (s.isSuccess()) {
                        msg.isGranted(store, "PAY_ROOM_CHARGE", s);
                    }
                } else if (getType() == Payment.PAYMENT_ONLINE_CREDIT) {
                    msg.isGranted(store, "PAY_ONLINE_CREDIT", s);
                } else if (getType() == Payment.PAYMENT_PLAY_CARD) {
                    msg.isGranted(store, "PAY_PLAY_CARD", s);
                } else if (getType() == Payment.PAYMENT_NOSHER) {
                    msg.isGranted(store, "PAY_NOSHER", s);
                } else if (getType() == Payment.PAYMENT_OTHER) {
                    msg.isGranted(store, "PAY_OTHER", s);
                } else if (getType() < -1) {
                    msg.isGranted(store, "PAY_OTHER", s);
                }
            }
        }

        // With the cash in/out module on, a drawer is needed when the type is stored in a drawer,
        // or when tendered differs from the payment total, meaning money changes hands either way.
        if(s.isSuccess() && Boolean.parseBoolean(store.getParam("MODULE_CASH_IN_OUT")) && (Payment.isStoredInCashDrawer(store, getType()) || getTendered() - getSubTotal() - getFinalSurcharge() - getGratuity() - getTip() != 0)) {
            if (getCashDrawer() == null) {
                // s is replaced by the store's answer; when it succeeds and carries a CashDrawer,
                // that drawer is kept so populatePayment can attach it later.
                s = store.allowCashHandlingOnTerminal(msg, Manager.getUser(), terminal);
                if(s.isSuccess() && s.getStatus() instanceof CashDrawer) {
                    setCashDrawer((CashDrawer)s.getStatus());
                }
            } else {
                // A drawer already chosen is checked for the current user and terminal instead of
                // being picked again.
                s = store.allowCashHandling(msg, Manager.getUser(), terminal, getCashDrawer());
            }
        }

        return s;
    }

    /**
     * Copies the entered values into payment, whose order must be a CustomerOrder. The tendered
     * field is rewritten into home currency here, so this is meant to run once per entry, after
     * verifyPayment.
     */
    public void populatePayment(Store store, Terminal terminal, User user, Payment payment) {
        CustomerOrder order = (CustomerOrder)payment.getOrder();

        payment.setType(getType());
        // Foreign values are kept on the payment as entered, and home values are derived with the
        // same match-or-convert rule as verifyPayment.
        if (payment.getType() == Payment.PAYMENT_CASH && getForeignCurrencyCode() != null) {
            Long exchangeRate = store.getExchangeRate(getForeignCurrencyCode());
            long sAmount = Payment.exchangeToForeignCurrency(exchangeRate, getOriginalAmount(order));
            long sGratuity = Payment.exchangeToForeignCurrency(exchangeRate, getOriginalGratuity(order));

            payment.setForeignCurrencyCode(getForeignCurrencyCode());
            payment.setForeignCurrencySubTotal(getSubTotal());
            payment.setForeignCurrencyGratuity(getGratuity());
            payment.setForeignCurrencyTip(getTip());
            payment.setForeignCurrencyTendered(getTendered());

            if (sAmount == payment.getForeignCurrencySubTotal()) {
                payment.setSubTotal(getOriginalAmount(order));
            } else {
                payment.setSubTotal(Payment.exchangeFromForeignCurrency(exchangeRate, payment.getForeignCurrencySubTotal()));
            }

            if (sGratuity == payment.getForeignCurrencyGratuity()) {
                payment.setGratuity(getOriginalGratuity(order));
            } else {
                payment.setGratuity(Payment.exchangeFromForeignCurrency(exchangeRate, payment.getForeignCurrencyGratuity()));
            }

            payment.setTip(Payment.exchangeFromForeignCurrency(exchangeRate, payment.getForeignCurrencyTip()));
            // If the customer tendered exactly the foreign total, tendered becomes the home total,
            // so no change arises from conversion; any other amount is converted on its own.
            if (tendered == payment.getForeignCurrencySubTotal() + payment.getForeignCurrencySurcharge() + payment.getForeignCurrencyGratuity() + payment.getForeignCurrencyTip()) {
                tendered = payment.getSubTotal() + payment.getSurcharge() + payment.getGratuity() + payment.getTip();
            } else {
                tendered = Payment.exchangeFromForeignCurrency(exchangeRate, tendered);
            }

        } else {
            payment.setSubTotal(getSubTotal());
            // Card types get a surcharge computed by the store from the subtotal, not the
            // surcharge field, unless surcharge is disabled; other types leave the payment's
            // surcharge as it was.
            if (!surchargeDisabled && (payment.getType() == Payment.PAYMENT_CREDIT || payment.getType() == Payment.PAYMENT_EXT_CREDIT || payment.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY)) {
                payment.setSurcharge(Payment.calculateSurcharge(store, payment.getSubTotal()));
            }
            payment.setGratuity(getGratuity());
            payment.setTip(getTip());
        }
        // In cash-back mode on a non-cash type, the whole tendered amount is paid out as change,
        // floored at zero: tendered 2000 gives change 2000.
        if (isCashBack() && payment.getType() != Payment.PAYMENT_CASH) {
            payment.setChange(tendered < 0 ? 0 : tendered);
            if(payment.getChange() > 0) {
                Manager.fireActivity(new ActivityEvent(ActivityEvent.CHANGE_DUE_PAYMENT, payment));
            }
        } else {
            // Otherwise change arises only from overpaying a type that takes tendered cash, and
            // never for credit authorization only.
            if (tendered > payment.getSubTotal() + payment.getSurcharge() + payment.getGratuity() + payment.getTip()
                    && payment.getType() != Payment.PAYMENT_CREDIT_AUTH_ONLY
                    && (payment.getType() == Payment.PAYMENT_CASH || store.allowCashBack(payment.getType()) || store.allowTendered(payment.getType()))) {

                // For example, total 1130 with 2000 tendered gives change 870; a positive change
                // raises a change-due activity event.
                long change = tendered - payment.getSubTotal() - payment.getSurcharge() - payment.getGratuity() - payment.getTip();
                payment.setChange(change < 0 ? 0 : change);
                if(payment.getChange() > 0) {
                    Manager.fireActivity(new ActivityEvent(ActivityEvent.CHANGE_DUE_PAYMENT, payment));
                }
            }
        }
        payment.setNumber(getNumber());
        if ((payment.getType() == Payment.PAYMENT_CREDIT || payment.getType() == Payment.PAYMENT_EXT_CREDIT || payment.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY)
                && payment.getNumber() != null && payment.getNumber().length() > 0) {
            // Card type is derived from the number only for card types that have a non-empty
            // number.
            payment.setCardType(Payment.getCardType(payment.getNumber()));
        }
        payment.setExpDate(getExpDate());
        payment.setCardSecurityCode(getSecurityCode());
        payment.setCardSecurityCodeConf(getSecurityCodeConf());
        // For these types the entered number is stored as the payment's name, and the name field
        // is ignored.
        if (payment.getType() == Payment.PAYMENT_CASH
                || payment.getType() == Payment.PAYMENT_CHECK
                || payment.getType() == Payment.PAYMENT_COUPON
                || payment.getType() == Payment.PAYMENT_GIFT
                || payment.getType() == Payment.PAYMENT_EXT_GIFT
                || payment.getType() == Payment.PAYMENT_ROOM_CHARGE
                || payment.getType() == Payment.PAYMENT_OTHER
        ) {
            payment.setName(getNumber());
        } else {
            payment.setName(getName());
        }

        // Runs before the entry-mode choice, which reads the payment's track fields.
        PaymentRest.setCardData(payment, getPaymentCardData());

        // Entry mode 1 marks a keyed entry and 0 a swiped or read one; on the payment device it
        // follows the manualEntry flag, otherwise it is 1 only when all three tracks are empty.
        if(terminal.isSupportedByPaymentTerminal(store, payment.getType())) {
            if (isManualEntry()) {
                payment.setCardEntryMode(1);
            } else {
                payment.setCardEntryMode(0);
            }
        } else {
            if (payment.getTrack1() == null && payment.getTrack2() == null && payment.getTrack3() == null) {
                payment.setCardEntryMode(1);
            } else {
                payment.setCardEntryMode(0);
            }
        }
        payment.setCreatedBy(user);
        payment.setTerminal(terminal);

        // Same drawer rule as the end of verifyPayment, but tested on the built payment's change,
        // so the drawer that method chose is attached here.
        if(Boolean.parseBoolean(store.getParam("MODULE_CASH_IN_OUT")) && (Payment.isStoredInCashDrawer(store, payment.getType()) || payment.getChange() != 0)) {
            payment.setCashDrawer(getCashDrawer());
        }

        if (getSeat() != null) {
            // Seat is stored as a string value on the payment.
            payment.setValue("seat", getSeat().toString());
        }
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getNumberFrom() {
        return numberFrom;
    }

    public void setNumberFrom(String numberFrom) {
        this.numberFrom = numberFrom;
    }

    public String getExpDate() {
        return expDate;
    }

    public void setExpDate(String expDate) {
        this.expDate = expDate;
    }

    public boolean isManualEntry() {
        return manualEntry;
    }

    public void setManualEntry(boolean manualEntry) {
        this.manualEntry = manualEntry;
    }

    public boolean isCashBack() {
        return cashBack;
    }

    public void setCashBack(boolean cashBack) {
        this.cashBack = cashBack;
    }

    public String getSecurityCode() {
        return securityCode;
    }

    public void setSecurityCode(String securityCode) {
        this.securityCode = securityCode;
    }

    public String getSecurityCodeConf() {
        return securityCodeConf;
    }

    public void setSecurityCodeConf(String securityCodeConf) {
        this.securityCodeConf = securityCodeConf;
    }

    public String getForeignCurrencyCode() {
        return foreignCurrencyCode;
    }

    public void setForeignCurrencyCode(String foreignCurrencyCode) {
        this.foreignCurrencyCode = foreignCurrencyCode;
    }

    public long getTendered() {
        return tendered;
    }

    public void setTendered(long tendered) {
        this.tendered = tendered;
    }

    public long getSubTotal() {
        return subTotal;
    }

    public void setSubTotal(long subTotal) {
        this.subTotal = subTotal;
    }

    public long getSurcharge() {
        return surcharge;
    }

    /**
     * Surcharge that actually applies: zero while surcharge is disabled, even if a surcharge value
     * was entered.
     */
    public long getFinalSurcharge() {
        return isSurchargeDisabled() ? 0 : getSurcharge();
    }

    public void setSurcharge(long surcharge) {
        this.surcharge = surcharge;
    }

    public long getGratuity() {
        return gratuity;
    }

    public void setGratuity(long gratuity) {
        this.gratuity = gratuity;
    }

    public long getTip() {
        return tip;
    }

    public void setTip(long tip) {
        this.tip = tip;
    }

    public Long getCustomer() {
        return customer;
    }

    public void setCustomer(Long customer) {
        this.customer = customer;
    }

    public String getFolio() {
        return folio;
    }

    public void setFolio(String folio) {
        this.folio = folio;
    }

    public String getApproval() {
        return approval;
    }

    public void setApproval(String approval) {
        this.approval = approval;
    }

    public String getAvsZipOnly() {
        return avsZipOnly;
    }

    public void setAvsZipOnly(String avsZipOnly) {
        this.avsZipOnly = avsZipOnly;
    }

    public Integer getSplit() {
        return split;
    }

    public void setSplit(Integer split) {
        this.split = split;
    }

    public Integer getSplitTotal() {
        return splitTotal;
    }

    public void setSplitTotal(Integer splitTotal) {
        this.splitTotal = splitTotal;
    }

    public Integer getSeat() {
        return seat;
    }

    public void setSeat(Integer seat) {
        this.seat = seat;
    }

    public boolean isForce() {
        return force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public boolean isNameDisabled() {
        return nameDisabled;
    }

    public void setNameDisabled(boolean nameDisabled) {
        this.nameDisabled = nameDisabled;
    }

    public boolean isNumberDisabled() {
        return numberDisabled;
    }

    public void setNumberDisabled(boolean numberDisabled) {
        this.numberDisabled = numberDisabled;
    }

    public boolean isExpDateDisabled() {
        return expDateDisabled;
    }

    public void setExpDateDisabled(boolean expDateDisabled) {
        this.expDateDisabled = expDateDisabled;
    }

    public boolean isManualEntryDisabled() {
        return manualEntryDisabled;
    }

    public void setManualEntryDisabled(boolean manualEntryDisabled) {
        this.manualEntryDisabled = manualEntryDisabled;
    }

    public boolean isForceDisabled() {
        return forceDisabled;
    }

    public void setForceDisabled(boolean forceDisabled) {
        this.forceDisabled = forceDisabled;
    }

    public boolean isSplitBySeatsDisabled() {
        return splitBySeatsDisabled;
    }

    public void setSplitBySeatsDisabled(boolean splitBySeatsDisabled) {
        this.splitBySeatsDisabled = splitBySeatsDisabled;
    }

    public boolean isTenderedDisabled() {
        return tenderedDisabled;
    }

    public void setTenderedDisabled(boolean tenderedDisabled) {
        this.tenderedDisabled = tenderedDisabled;
    }

    public boolean isSubTotalDisabled() {
        return subTotalDisabled;
    }

    public void setSubTotalDisabled(boolean subTotalDisabled) {
        this.subTotalDisabled = subTotalDisabled;
    }

    public boolean isGratuityDisabled() {
        return gratuityDisabled;
    }

    public void setGratuityDisabled(boolean gratuityDisabled) {
        this.gratuityDisabled = gratuityDisabled;
    }

    public boolean isTipDisabled() {
        return tipDisabled;
    }

    public void setTipDisabled(boolean tipDisabled) {
        this.tipDisabled = tipDisabled;
    }

    public boolean isSecurityCodeDisabled() {
        return securityCodeDisabled;
    }

    public void setSecurityCodeDisabled(boolean securityCodeDisabled) {
        this.securityCodeDisabled = securityCodeDisabled;
    }

    public boolean isInfoDisabled() {
        return infoDisabled;
    }

    public void setInfoDisabled(boolean infoDisabled) {
        this.infoDisabled = infoDisabled;
    }

    public boolean isCashButtonsDisabled() {
        return cashButtonsDisabled;
    }

    public void setCashButtonsDisabled(boolean cashButtonsDisabled) {
        this.cashButtonsDisabled = cashButtonsDisabled;
    }

    public boolean isSplitDisabled() {
        return splitDisabled;
    }

    public void setSplitDisabled(boolean splitDisabled) {
        this.splitDisabled = splitDisabled;
    }

    public boolean isSurchargeDisabled() {
        return surchargeDisabled;
    }

    public void setSurchargeDisabled(boolean surchargeDisabled) {
        this.surchargeDisabled = surchargeDisabled;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponseMsg() {
        return responseMsg;
    }

    public void setResponseMsg(String responseMsg) {
        this.responseMsg = responseMsg;
    }

    public CashDrawer getCashDrawer() {
        return cashDrawer;
    }

    public void setCashDrawer(CashDrawer cashDrawer) {
        this.cashDrawer = cashDrawer;
    }

    public PaymentTerminal getPaymentTerminal() {
        return paymentTerminal;
    }

    public void setPaymentTerminal(PaymentTerminal paymentTerminal) {
        this.paymentTerminal = paymentTerminal;
    }

    public Order getOrder() {
        return order;
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    public PaymentCardData getPaymentCardData() {
        return paymentCardData;
    }

    public void setPaymentCardData(PaymentCardData paymentCardData) {
        this.paymentCardData = paymentCardData;
    }

    public PaymentCardData getPaymentCardDataFrom() {
        return paymentCardDataFrom;
    }

    public void setPaymentCardDataFrom(PaymentCardData paymentCardDataFrom) {
        this.paymentCardDataFrom = paymentCardDataFrom;
    }

    public long getOrderTotal() {
        return orderTotal;
    }

    public void setOrderTotal(long orderTotal) {
        this.orderTotal = orderTotal;
    }

    public long getOrderTaxTotal() {
        return orderTaxTotal;
    }

    public void setOrderTaxTotal(long orderTaxTotal) {
        this.orderTaxTotal = orderTaxTotal;
    }

    public long getOrderCompTotal() {
        return orderCompTotal;
    }

    public void setOrderCompTotal(long orderCompTotal) {
        this.orderCompTotal = orderCompTotal;
    }

    public long getOrderDiscountTotal() {
        return orderDiscountTotal;
    }

    public void setOrderDiscountTotal(long orderDiscountTotal) {
        this.orderDiscountTotal = orderDiscountTotal;
    }

    public boolean isTipAndGratuityBeforeCompAndDisc() {
        return tipAndGratuityBeforeCompAndDisc;
    }

    public void setTipAndGratuityBeforeCompAndDisc(boolean tipAndGratuityBeforeCompAndDisc) {
        this.tipAndGratuityBeforeCompAndDisc = tipAndGratuityBeforeCompAndDisc;
    }

    public boolean isTipAndGratuityAfterTax() {
        return tipAndGratuityAfterTax;
    }

    public void setTipAndGratuityAfterTax(boolean tipAndGratuityAfterTax) {
        this.tipAndGratuityAfterTax = tipAndGratuityAfterTax;
    }

    public boolean isShowPayment() {
        return showPayment;
    }

    public void setShowPayment(boolean showPayment) {
        this.showPayment = showPayment;
    }

    public String getQrCode() {
        return qrCode;
    }

    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
    }

    /**
     * Passes the four amounts, with the surcharge already zeroed if disabled, to the static
     * applyApprovedAmount of com.selnoto.Payment (a different class from the touchscreen Payment),
     * which splits the approved amount using the current store. The adjusted values are then
     * written back. The surcharge field therefore ends up holding the adjusted final surcharge,
     * not the raw value entered.
     */
    public void applyApprovedAmount(long approvedAmount) {
        com.selnoto.Payment payment = new com.selnoto.Payment();
        payment.setSubTotal(getSubTotal());
        payment.setSurcharge(getFinalSurcharge());
        payment.setGratuity(getGratuity());
        payment.setTip(getTip());

        com.selnoto.Payment.applyApprovedAmount(Manager.getStore(), payment, approvedAmount);

        setSubTotal(payment.getSubTotal());
        setSurcharge(payment.getSurcharge());
        setGratuity(payment.getGratuity());
        setTip(payment.getTip());
    }
}
